/*
 * Runs platforms placed on a 20 px grid and tracked by centerX and topY; type picks hitbox and
 * motion. Type 1 moves sideways and type 3 up and down between minPos and maxPos. Either carries
 * the player when luntik.platform is this platform. Type 2 is armed by bounce, waits, plays its
 * frames, then is not drawn for 5000 units of game.now before it resets. Types 0 and 6 stay still.
 * All platforms share the static game field, which must be set before any update, bounce or draw,
 * or they throw NullPointerException.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class Platform implements Tickable
{
    public int col;
    public int row;
    public int minPos;
    public int maxPos;
    public int centerX;
    public int topY;
    public int speed;
    public int type;
    public int direction;
    public int jitterX;
    public int jitterY;
    public int animTick;
    public int state;
    public int hitboxX;
    public int hitboxY;
    public int hitboxW;
    public int hitboxH;
    public int shake;
    public long stateTime;
    public static LuntikGameCanvas game;
    
    public Platform(final int col, final int row, final int minTile, final int maxTile, final int speed, final int type) {
        this.direction = 1;
        this.animTick = 0;
        this.state = 0;
        this.shake = 0;
        this.stateTime = 0L;
        this.col = col;
        this.row = row;
        // Turns tile indices into the pixel centre of each tile: tile 3 becomes 70.
        this.minPos = minTile * 20 + 10;
        this.maxPos = maxTile * 20 + 10;
        this.type = type;
        this.speed = speed;
        // centerX is the middle of the column and topY the top of the row: col 5 gives centerX
        // 110.
        this.centerX = this.col * 20 + 10;
        this.topY = this.row * 20;
        this.state = 0;
    }
    
    @Override
    public void update() {
        switch (this.type) {
            case 0: {
                // Hitboxes are rebuilt on every update from the current position, so they follow
                // moving platforms. For a type 0 at centerX 110 the box spans x 90 to 130.
                this.hitboxX = this.centerX - 20;
                this.hitboxY = this.topY;
                this.hitboxW = 40;
                this.hitboxH = 20;
                break;
            }
            case 1: {
                this.hitboxX = this.centerX - 14;
                this.hitboxY = this.topY;
                this.hitboxW = 29;
                this.hitboxH = 20;
                this.moveHorizontal();
                break;
            }
            case 2: {
                this.hitboxX = this.centerX - 20;
                this.hitboxY = this.topY;
                this.hitboxW = 40;
                this.hitboxH = 20;
                this.updateLaunch();
                break;
            }
            case 3: {
                this.hitboxX = this.centerX - 14;
                this.hitboxY = this.topY;
                this.hitboxW = 29;
                this.hitboxH = 30;
                this.moveVertical();
                break;
            }
            case 6: {
                // The type 6 hitbox is pinned at x 0 whatever its centerX is.
                this.hitboxX = 0;
                this.hitboxY = this.topY;
                this.hitboxW = 26;
                this.hitboxH = 20;
                break;
            }
        }
        // spring back after a bounce, carrying the player standing on it
        if (this.shake > 0) {
            // The 3 px drop from bounce is undone 1 px per tick over three ticks.
            --this.topY;
            --this.shake;
            if (Platform.game.luntik.platform == this) {
                --Platform.game.luntik.posY;
            }
        }
    }
    
    private void moveHorizontal() {
        // The platform moves first and checks bounds after, so it can overshoot by up to speed
        // before turning. With maxPos 130 and half width 14, it turns once centerX reaches 116. A
        // player standing on it moves by the same step.
        this.centerX += this.speed * this.direction;
        if (Platform.game.luntik.platform == this) {
            Platform.game.luntik.posX += this.speed * this.direction;
        }
        if (this.direction == 1) {
            if (this.centerX + this.hitboxW / 2 >= this.maxPos) {
                this.direction = -1;
            }
        }
        else if (this.centerX - this.hitboxW / 2 <= this.minPos) {
            this.direction = 1;
        }
        this.animTick += 50;
        if (this.animTick / 100 == 4) {
            this.animTick = 0;
        }
    }
    
    private void moveVertical() {
        this.topY += this.speed * this.direction;
        if (Platform.game.luntik.platform == this) {
            // The rider's y is snapped to topY rather than moved by a delta.
            Platform.game.luntik.posY = this.topY;
        }
        if (this.direction == 1) {
            // The bounds use topY plus or minus half of hitboxH (15 for type 3).
            if (this.topY + this.hitboxH / 2 >= this.maxPos) {
                this.direction = -1;
            }
        }
        else if (this.topY - this.hitboxH / 2 <= this.minPos) {
            this.direction = 1;
        }
        this.animTick += 50;
        if (this.animTick / 100 == 4) {
            this.animTick = 0;
        }
    }
    
    private void updateLaunch() {
        // In state 1, nothing happens until stateTime passes. A rider not in state 0 then gets
        // hurtTimer reset to 0 on every tick. The frame count is the width of iconFrames[1]
        // divided by the 49 px frame width. When animTick reaches it, state 2 begins and its start
        // time is stored.
        if (this.state == 1 && this.stateTime <= Platform.game.now) {
            if (Platform.game.luntik.platform == this && Platform.game.luntik.state != 0) {
                Platform.game.luntik.hurtTimer = 0;
            }
            this.animTick += 50;
            if (this.animTick / 100 == Platform.game.iconFrames[1].getWidth() / 49) {
                this.state = 2;
                this.stateTime = Platform.game.now;
            }
        }
        if (this.state == 2) {
            ++this.animTick;
            // After 5000 units in state 2, the platform returns to state 0 with animTick back at
            // 0.
            if (Platform.game.now - this.stateTime > 5000L) {
                this.state = 0;
                this.animTick = 0;
            }
        }
    }
    
    public void bounce() {
        // Ignored while a spring-back is still running and always for type 6, so overlapping
        // bounces do not stack.
        if (this.shake > 0 || this.type == 6) {
            return;
        }
        this.topY += 3;
        this.shake += 3;
        if (Platform.game.luntik.platform == this) {
            Platform.game.luntik.posY += 3;
        }
        // A type 2 platform arms with an 800 unit delay, unless the level is done.
        if (this.type == 2 && !Platform.game.levelDone) {
            this.state = 1;
            this.stateTime = Platform.game.now + 800L;
        }
    }
    
    @Override
    public void draw(final Graphics graphics) {
        switch (this.type) {
            case 0: {
                // Levels below index 6 draw the first 49 by 31 frame of iconFrames[1]; later
                // levels use kukaImage.
                if (Platform.game.levelIndex < 6) {
                    graphics.setClip(this.centerX - Platform.game.cameraX - 24, this.topY - Platform.game.cameraY, 49, 31);
                    graphics.drawImage(Platform.game.iconFrames[1], this.centerX - Platform.game.cameraX - 24, this.topY - Platform.game.cameraY, 0);
                    break;
                }
                graphics.setClip(0, 0, 240, 320);
                graphics.drawImage(Platform.game.kukaImage, this.centerX - Platform.game.cameraX - 30, this.topY - Platform.game.cameraY - 4, 0);
                break;
            }
            case 1: {
                graphics.setClip(this.centerX - Platform.game.cameraX - 25, this.topY - Platform.game.cameraY, 50, 23);
                // Frames are 23 px rows of a vertical strip: animTick 250 gives row 2, drawn 46 px
                // higher.
                graphics.drawImage(Platform.game.iconFrames[2], this.centerX - Platform.game.cameraX - 25, this.topY - Platform.game.cameraY - this.animTick / 100 * 23, 0);
                break;
            }
            case 3: {
                graphics.setClip(this.centerX - Platform.game.cameraX - 25, this.topY - Platform.game.cameraY, 50, 23);
                graphics.drawImage(Platform.game.iconFrames[2], this.centerX - Platform.game.cameraX - 25, this.topY - Platform.game.cameraY - this.animTick / 100 * 23, 0);
                break;
            }
            case 2: {
                // A type 2 platform in state 2 is not drawn. Before that it shakes by randomInt(2)
                // - 1 only while armed and waiting, and only when screenState is 2.
                if (this.state < 2) {
                    this.jitterX = 0;
                    this.jitterY = 0;
                    if (this.stateTime > Platform.game.now && this.state == 1 && Platform.game.screenState == 2) {
                        this.jitterX = LuntikGameCanvas.randomInt(2) - 1;
                        this.jitterY = LuntikGameCanvas.randomInt(2) - 1;
                    }
                    graphics.setClip(this.centerX - Platform.game.cameraX - 24 + this.jitterX, this.topY - Platform.game.cameraY + this.jitterY, 49, 31);
                    graphics.drawImage(Platform.game.iconFrames[1], this.centerX - Platform.game.cameraX - 24 - this.animTick / 100 * 49 + this.jitterX, this.topY - Platform.game.cameraY + this.jitterY, 0);
                    break;
                }
                break;
            }
            case 6: {
                graphics.setClip(0, 0, 240, 320);
                graphics.drawImage(Platform.game.luntikImage, this.centerX - Platform.game.cameraX - 10 - 32, this.topY - Platform.game.cameraY, 0);
                break;
            }
        }
    }
}
