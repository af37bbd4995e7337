package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * The player. States: 0 in the air, 1 stands, 2 walks, 4 knocked back (no jump), 6 held by the
 * carrier (direction keys ignored, no gravity).
 */
public final class Luntik extends Entity
{
    public int facing;
    public Platform platform;
    public Collectible grabbed;
    public int hurtTimer;
    public int speedX;
    public int speedY;
    
    public Luntik(final int x, final int y, final int type, final LuntikGameCanvas game) {
        super(x, y, Tickable.sizes[type * 2], Tickable.sizes[type * 2 + 1], type);
        this.setState(0);
    }
    
    @Override
    public void update() {
        if (this.hurtTimer > 0) {
            --this.hurtTimer;
        }
        if (this.dir != 0) {
            this.facing = (this.dir > 0) ? 1 : 0;
        }
        if (this.energy <= 0) {
            Luntik.game.setState(121);
            return;
        }
        if (this.state == 6) {
            return;
        }
        this.posX += 4 * this.dir + this.speedX;
        // stays inside the nine columns
        if (this.posX < 0) {
            this.posX = 0;
        }
        if (this.posX > 180) {
            this.posX = 180;
        }
        if (this.onGround()) {
            // A platform builds its box before it moves, so the box of a rising one trails his feet
            // by 2 px.
            this.platform = Luntik.game.findBlockAt(this.posX, this.posY + 2);
            this.setState((this.platform == null) ? 0 : ((this.dir == 0) ? 1 : 2));
            return;
        }
        // falls at most 15 px per frame, less than a platform's 20 px box, so none is passed over
        if (this.speedY < 15) {
            ++this.speedY;
        }
        this.posY += this.speedY;
        final Platform block;
        if (this.speedY > 0 && (block = Luntik.game.findBlockAt(this.posX, this.posY)) != null) {
            this.posY = block.topY;
            this.speedX = 0;
            this.speedY = 0;
            this.platform = block;
            this.setState((this.dir == 0) ? 1 : 2);
            block.bounce();
        }
    }
    
    /**
     * Standing or walking: the states where he can jump and hazards knock him back.
     */
    private boolean onGround() {
        return this.state == 1 || this.state == 2;
    }
    
    /**
     * Jumps with vertical speed v; only from the ground.
     */
    public void impulse(final int v) {
        if (this.onGround()) {
            this.speedY = v;
            this.platform = null;
            this.setState(0);
        }
    }
    
    /**
     * Knocked up by v and back against the facing.
     */
    public void bump(final int v) {
        this.speedY = v;
        this.speedX = (this.facing == 1) ? -3 : 3;
        this.platform = null;
        this.setState(4);
    }
    
    /**
     * 1: an enemy touched him, which costs energy once per 16 frames. 2: the carrier holds him
     * until it sets state 0.
     */
    public void setAction(final int action) {
        if (action == 2) {
            this.platform = null;
            this.speedY = 0;
            this.setState(6);
            return;
        }
        if (this.hurtTimer == 0) {
            this.hurtTimer = 16;
            this.energy -= 10;
            if (this.onGround()) {
                this.bump(-5);
            }
        }
    }
    
    @Override
    public void draw(final Graphics graphics) {
        this.screenX = this.posX - Luntik.game.cameraX;
        this.screenY = this.posY - Luntik.game.cameraY;
        // blinks while hurt
        if ((this.hurtTimer & 2) != 0) {
            return;
        }
        graphics.setClip(0, 0, 240, 320);
        graphics.drawImage(Luntik.game.bushImages[this.facing + (this.onGround() ? 0 : 2)], this.screenX - this.width / 2, this.screenY - this.height, 0);
    }
}
