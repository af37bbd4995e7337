/*
 * Runs an enemy built on Entity that walks sideways 2 px per tick between minX and maxX and turns
 * around when its body reaches a bound. A timer in hundredths moves it through a horizontal strip
 * of frames. It calls luntik.setAction(1) when either of two side points lies inside the player.
 * draw works out screenX and screenY, which update then uses for that test, and a shake from
 * shakeTimer freezes both walking and animation.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class Helper extends Entity implements Tickable
{
    public int timer;
    public int step;
    public int frameLimit;
    public int width;
    public int height;
    public int minX;
    public int maxX;
    public int facing;
    public int nextX;
    
    public Helper(final int x, final int y, final LuntikGameCanvas game) {
        super(x, y, Tickable.sizes[4], Tickable.sizes[5], 2);
        this.timer = 0;
        this.step = 0;
        this.frameLimit = 4;
        this.width = 70;
        this.height = 52;
        this.facing = 0;
        this.nextX = 0;
        this.range = 75;
        this.setState(2);
        // randomInt(2) - 1 == 0 gives dir 1; any other result gives -1.
        this.dir = ((LuntikGameCanvas.randomInt(2) - 1 == 0) ? 1 : -1);
    }
    
    @Override
    public void draw(final Graphics graphics) {
        this.screenX = this.posX - Helper.game.cameraX;
        this.screenY = this.posY - Helper.game.cameraY;
        this.offsetX = 0;
        this.offsetY = 0;
        // While shakeTimer is above zero, each draw shifts the sprite by randomInt(3) - 1 on each
        // axis and counts the timer down. The shake therefore lasts a number of draws, not of
        // updates.
        if (this.shakeTimer > 0) {
            this.offsetX = LuntikGameCanvas.randomInt(3) - 1;
            this.offsetY = LuntikGameCanvas.randomInt(3) - 1;
            --this.shakeTimer;
        }
        switch (this.state) {
            case 2: {
                // Frame n is timer / 100, capped at 6. The clip shows one frame 70 by 52 px, and
                // the strip shifts left by n times width: timer 150 gives n 1, and the strip is
                // drawn 70 px further left.
                int n = this.timer / 100;
                if (n > 6) {
                    n = 6;
                }
                graphics.setClip(this.screenX - this.width / 2 + this.offsetX, this.screenY - this.height + this.offsetY, this.width, this.height);
                graphics.drawImage(Helper.game.platFrames[this.facing], this.screenX - this.width / 2 - n * this.width + this.offsetX, this.screenY - this.height + this.offsetY, 0);
                break;
            }
        }
        graphics.setClip(0, 0, 240, 320);
    }
    
    @Override
    public void update() {
        if (this.dir == -1) {
            this.facing = 0;
        }
        if (this.dir == 1) {
            this.facing = 1;
        }
        switch (this.state) {
            case 2: {
                this.step = 50;
                // The test points lie 32 px to each side of centre and 27 px above the base. They
                // use screenX and screenY from the last draw, not the current world position.
                if (Helper.game.luntik.contains(this.screenX - 32, this.screenY - 27) || Helper.game.luntik.contains(this.screenX + 32, this.screenY - 27)) {
                    Helper.game.luntik.setAction(1);
                }
                if (this.shakeTimer == 0) {
                    this.timer += this.step;
                }
                // At step 50 and frameLimit 4, the timer wraps every 8 ticks. On that tick the
                // break skips patrol, so the helper does not move. Only a frameLimit above 5 turns
                // the wrap into death with state 4.
                if (this.timer / 100 == this.frameLimit) {
                    if (this.frameLimit > 5) {
                        this.dead = true;
                        this.setState(4);
                    }
                    this.timer = 0;
                    break;
                }
                this.patrol(this.dir);
                break;
            }
        }
    }
    
    @Override
    public void setState(final int state) {
        // Resets the timer so any new state starts on its first frame.
        this.timer = 0;
        super.setState(state);
    }
    
    // walks sideways and turns around at the bounds
    private void patrol(final int dir) {
        if (dir == 0 || this.shakeTimer > 0) {
            return;
        }
        // Holds the candidate x position. When the candidate reaches minX or maxX the helper turns
        // without moving that tick.
        this.nextX = this.posX;
        this.nextX += 2 * this.dir;
        // The bound tests use half the width, so with width 70 the centre turns 35 px before maxX
        // or after minX.
        if (this.nextX + this.width / 2 >= this.maxX && this.dir == 1) {
            this.dir = -1;
            return;
        }
        if (this.nextX - this.width / 2 <= this.minX && this.dir == -1) {
            this.dir = 1;
            return;
        }
        this.posX = this.nextX;
    }
}
