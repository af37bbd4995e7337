package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A moving object on the map. posX and posY are the middle of its feet; its box is width wide and
 * height tall above that point.
 */
public abstract class Entity implements Tickable
{
    public static LuntikGameCanvas game;
    public int posX;
    public int posY;
    public int width;
    public int height;
    public int state;
    public int dir;
    public int range;
    public int screenX;
    public int screenY;
    public int offsetX;
    public int offsetY;
    public int shakeTimer;
    public boolean dead;
    public int energy;
    public long nextFireTime;
    
    public Entity(final int posX, final int posY, final int width, final int height, final int type) {
        this.posX = posX;
        this.posY = posY;
        this.width = width;
        this.height = height;
        this.energy = 100;
    }
    
    public void setState(final int state) {
        this.state = state;
    }
    
    /**
     * Screen point test against the box from the last draw: centred on screenX, bottom at screenY.
     */
    public boolean contains(final int x, final int y) {
        return x > this.screenX - this.width / 2 && x < this.screenX + this.width / 2 && y > this.screenY - this.height && y < this.screenY;
    }
    
    /**
     * Hurts the player while the middle of this entity's box is inside his.
     */
    protected void hurtOnTouch() {
        if (Entity.game.luntik.contains(this.screenX, this.screenY - this.height / 2)) {
            Entity.game.luntik.setAction(1);
        }
    }
    
    /**
     * Draws image standing on the feet point and keeps the screen position that contains reads.
     */
    protected void drawStanding(final Graphics graphics, final Image image) {
        this.screenX = this.posX - Entity.game.cameraX;
        this.screenY = this.posY - Entity.game.cameraY;
        graphics.setClip(0, 0, 240, 320);
        graphics.drawImage(image, this.screenX - this.width / 2, this.screenY - this.height, 0);
    }
}
