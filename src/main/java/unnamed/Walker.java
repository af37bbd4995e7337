/*
 * Runs an enemy built on Entity that sits at the left or right edge, faces inward and walks up and
 * down 3 px per tick between minY and maxY. When game.now passes nextFireTime, it adds a type 0
 * Collectible projectile to game.pickups, on its facing side, and then waits a random 2000 to 5500
 * units before the next shot. While cooldown is above zero, movement, firing and animation stop;
 * when cooldown runs out, a new random direction is chosen. draw crops one frame of
 * creatureFrames[facing].
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class Walker extends Entity implements Tickable
{
    public int timer;
    public int step;
    public int frameLimit;
    public int width;
    public int height;
    public int minY;
    public int maxY;
    public int facing;
    public boolean canShoot;
    public int cooldown;
    
    public Walker(final int x, final int y, final LuntikGameCanvas game) {
        super(x, y, Tickable.sizes[8], Tickable.sizes[9], 4);
        this.timer = 0;
        this.step = 0;
        this.frameLimit = 4;
        this.width = 38;
        this.height = 53;
        this.facing = 0;
        this.canShoot = true;
        // snap to the left or right edge and face inwards
        if (this.posX < 60) {
            this.posX = this.width / 2;
            this.facing = 0;
            this.offsetX = -32;
        }
        else {
            this.posX = 208 - this.width / 2 - 32;
            this.facing = 1;
            this.offsetX = 32;
        }
        this.range = 40;
        this.setState(2);
        this.chooseDirection();
    }
    
    private void chooseDirection() {
        // randomInt(2) - 1 == 0 gives dir 1; any other result gives -1.
        this.dir = ((LuntikGameCanvas.randomInt(2) - 1 == 0) ? 1 : -1);
    }
    
    @Override
    public void draw(final Graphics graphics) {
        this.screenX = this.posX - Walker.game.cameraX;
        this.screenY = this.posY - Walker.game.cameraY;
        switch (this.state) {
            case 2: {
                // Frame n is timer / 100, capped at 6. The 38 by 53 clip shows it, and the strip
                // shifts left by n times 38.
                int n = this.timer / 100;
                if (n > 6) {
                    n = 6;
                }
                graphics.setClip(this.screenX - this.width / 2 + this.offsetX, this.screenY - this.height + this.offsetY, this.width, this.height);
                graphics.drawImage(Walker.game.creatureFrames[this.facing], this.screenX - this.width / 2 - n * this.width + this.offsetX, this.screenY - this.height + this.offsetY, 0);
                break;
            }
        }
        graphics.setClip(0, 0, 240, 320);
    }
    
    @Override
    public void update() {
        // Counts the cooldown down and picks a new direction as it reaches zero. Holding timer at
        // 0 keeps the first frame showing meanwhile.
        if (this.cooldown > 0) {
            --this.cooldown;
            if (this.cooldown == 0) {
                this.chooseDirection();
            }
            this.timer = 0;
        }
        switch (this.state) {
            case 2: {
                this.step = 50;
                if (this.shakeTimer == 0) {
                    this.timer += this.step;
                }
                // With step 50 and frameLimit 4, the walk cycle wraps every 8 ticks.
                if (this.timer / 100 == this.frameLimit) {
                    this.timer = 0;
                }
                this.patrol(this.dir);
                break;
            }
        }
    }
    
    @Override
    public void setState(final int state) {
        this.timer = 0;
        super.setState(state);
    }
    
    private void fireProjectile() {
        if (this.canShoot) {
            // Spawns the projectile at the body x plus offsetX, 5 px above posY. The Collectible
            // sets its own direction from that x.
            Walker.game.pickups.addElement(new Collectible(this.posX + this.offsetX, this.posY - 5, 0, Walker.game));
        }
    }
    
    private void patrol(final int dir) {
        if (dir == 0 || this.shakeTimer > 0 || this.cooldown > 0) {
            return;
        }
        if (Walker.game.now > this.nextFireTime) {
            this.fireProjectile();
            // The next delay is 2000 plus randomInt(8) times 500.
            this.nextFireTime = Walker.game.now + LuntikGameCanvas.randomInt(8) * 500 + 2000L;
        }
        // Leaving the range 0 to mapPixelHeight flips dir before the minY and maxY tests run.
        if (this.posY < 0 || this.posY > Walker.game.mapPixelHeight) {
            this.dir = -this.dir;
        }
        // Vertical travel is bounded by minY and maxY. On reaching a bound it turns without moving
        // that tick.
        if (this.posY < this.minY && this.dir == -1) {
            this.dir = 1;
            return;
        }
        if (this.posY > this.maxY && this.dir == 1) {
            this.dir = -1;
            return;
        }
        this.posY += 3 * this.dir;
    }
}
