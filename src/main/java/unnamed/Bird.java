package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * Swoops up from its tile by range px and back down, hurting the player on contact.
 */
public final class Bird extends Entity
{
    private final int homeY;
    
    public Bird(final int x, final int y, final LuntikGameCanvas game) {
        super(x, y, Tickable.sizes[6], Tickable.sizes[7], 3);
        this.homeY = y;
        this.range = 60;
        this.dir = -1;
    }
    
    @Override
    public void update() {
        this.posY += 2 * this.dir;
        if (this.posY <= this.homeY - this.range || this.posY >= this.homeY) {
            this.dir = (this.posY >= this.homeY) ? -1 : 1;
        }
        this.hurtOnTouch();
    }
    
    @Override
    public void draw(final Graphics graphics) {
        this.drawStanding(graphics, Bird.game.fallImage);
    }
}
