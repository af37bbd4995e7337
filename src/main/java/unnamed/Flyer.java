package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * Flies from wall to wall across the nine columns and hurts the player on contact.
 */
public final class Flyer extends Entity
{
    public Flyer(final int x, final int y, final LuntikGameCanvas game) {
        super(x, y, Tickable.sizes[2], Tickable.sizes[3], 1);
        this.dir = 1;
    }
    
    @Override
    public void update() {
        this.posX += 3 * this.dir;
        if ((this.posX <= 0 && this.dir == -1) || (this.posX >= 180 && this.dir == 1)) {
            this.dir = -this.dir;
        }
        this.hurtOnTouch();
    }
    
    @Override
    public void draw(final Graphics graphics) {
        this.drawStanding(graphics, Flyer.game.jumpImage);
    }
}
