/*
 * Runs moving objects that act on the player held in game.luntik. Type 0 is a projectile that
 * flies sideways 4 px per tick; it is removed when it leaves the 0..240 range or hits the player,
 * and a hit costs 2 energy and may knock the player back. Type 1 is a carrier that stays put until
 * the player comes just above it, then speeds up sideways, grabs the player on contact, lowers
 * them, then carries them across again and lets go. update moves each object one step per tick,
 * draw picks the image from type and state, and dead marks an object as finished.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class Collectible implements Tickable
{
    public int posX;
    public int posY;
    public int dir;
    public LuntikGameCanvas game;
    public boolean dead;
    public int type;
    public int state;
    public int velocity;
    public int acceleration;
    public int frame;
    
    /**
     * For type 1 the comparison that sets dir uses the already scaled x, so x 2 becomes 200 and
     * gets dir -1. update reads dir only for type 0.
     */
    public Collectible(final int posX, final int posY, final int type, final LuntikGameCanvas game) {
        this.dead = false;
        this.state = 0;
        this.velocity = 0;
        this.acceleration = 10;
        this.frame = 0;
        this.posX = posX;
        // type 1 keeps its horizontal position in hundredths of a pixel
        if (type == 1) {
            this.posX *= 100;
        }
        this.posY = posY;
        this.game = game;
        // Sends the object toward the middle of the 240 px wide screen: x 50 moves right, x 180
        // moves left.
        this.dir = ((this.posX < 120) ? 1 : -1);
        this.type = type;
    }
    
    public void update() {
        if (this.type == 0) {
            this.posX += 4 * this.dir;
            if (this.posX < 0 || this.posX > 240) {
                this.dead = true;
            }
            // The player's box runs from luntik.posX - 22 to that plus luntik.width, and from
            // luntik.posY - 49 to that plus luntik.height. All bounds are strict, so a point on an
            // edge misses.
            if (this.posX > this.game.luntik.posX - 22 && this.posX < this.game.luntik.posX - 22 + this.game.luntik.width && this.posY > this.game.luntik.posY - 49 && this.posY < this.game.luntik.posY - 49 + this.game.luntik.height) {
                this.dead = true;
                this.game.luntik.energy -= 2;
                // Knockback happens only in player states 1 and 2. Energy is lost in every state.
                if (this.game.luntik.state == 2 || this.game.luntik.state == 1) {
                    this.game.luntik.bump(-5);
                }
            }
        }
        else {
            // Starts the slide when posY is strictly between luntik.posY - 40 and luntik.posY.
            // With the player at y 200 that means y 161 to 199.
            if (this.state == 0 && this.posY < this.game.luntik.posY && this.posY > this.game.luntik.posY - 40) {
                this.state = 1;
            }
            if (this.state == 1) {
                this.velocity += this.acceleration;
                // Once velocity reaches 1000 it is held there, so the slide caps at 1000
                // hundredths, or 10 px, per tick. With acceleration 10 the cap is reached after
                // 100 ticks.
                if (this.velocity / 100 >= 10) {
                    this.velocity = 1000;
                }
                this.posX += this.velocity;
                // A carried player is kept 38 px to the right of the carrier's pixel x.
                if (this.game.luntik.grabbed == this) {
                    this.game.luntik.posX = this.posX / 100 + 38;
                }
                // Tests one point: the carrier's horizontal middle (pixel x plus half the
                // groundImage width), at posY + groundImage height - 10. The point must lie
                // strictly inside the box from luntik.posX to posX + width and from posY - height
                // to posY.
                if (this.posX / 100 + this.game.groundImage.getWidth() / 2 > this.game.luntik.posX && this.posX / 100 + this.game.groundImage.getWidth() / 2 < this.game.luntik.posX + this.game.luntik.width && this.posY + this.game.groundImage.getHeight() - 10 < this.game.luntik.posY && this.posY + this.game.groundImage.getHeight() - 10 > this.game.luntik.posY - this.game.luntik.height) {
                    this.game.luntik.grabbed = this;
                    this.game.luntik.setAction(2);
                }
                // Past 265 px a carrier holding the player starts to descend, and an empty one is
                // removed.
                if (this.posX / 100 > 265) {
                    if (this.game.luntik.grabbed == this) {
                        this.state = 2;
                    }
                    else {
                        this.dead = true;
                    }
                }
            }
            if (this.state == 2) {
                // Lowers the carrier and the player together by 20 px per tick until the carrier
                // reaches (mapHeight - 7) * 20. It then moves to x -5000 hundredths, which is -50
                // px, just left of the screen.
                if (this.posY < (this.game.mapHeight - 7) * 20) {
                    this.posY += 20;
                    this.game.luntik.posY += 20;
                }
                else {
                    this.state = 3;
                    this.posX = -5000;
                }
            }
            if (this.state == 3) {
                // The player's x is taken from the carrier's position before this tick's 10 px
                // step.
                if (this.game.luntik.grabbed == this) {
                    this.game.luntik.posX = this.posX / 100 + 38;
                }
                // Moves 10 px per tick. It drops the player it holds past 120 px and is removed
                // past 264 px.
                this.posX += 1000;
                if (this.posX / 100 > 120 && this.game.luntik.grabbed == this) {
                    this.game.luntik.grabbed = null;
                    this.game.luntik.platform = null;
                    this.game.luntik.setState(0);
                }
                if (this.posX / 100 > 264) {
                    this.dead = true;
                }
            }
        }
    }
    
    public void draw(final Graphics graphics) {
        // Resets the clip to the whole 240 by 320 screen, so an earlier narrow clip cannot crop
        // these images.
        graphics.setClip(0, 0, 240, 320);
        if (this.type == 0) {
            graphics.drawImage(this.game.plat1Image, this.posX - 4 - this.game.cameraX, this.posY - 4 - this.game.cameraY, 0);
        }
        if (this.type == 1) {
            graphics.drawImage(this.game.groundImage, this.posX / 100 - this.game.cameraX, this.posY - this.game.cameraY, 0);
            if (this.state != 0) {
                // The animation advances here, on every draw, and not in update. After each
                // increment frame is 50, 100, 150, then 200, which resets to 0, so the fly shows
                // for three draws and the spider for one.
                this.frame += 50;
                if (this.frame / 100 == 2) {
                    this.frame = 0;
                }
                graphics.drawImage((this.frame == 0) ? this.game.spiderImage : this.game.flyImage, this.posX / 100 - this.game.cameraX - 24, this.posY - this.game.cameraY + 9, 0);
            }
        }
    }
}
