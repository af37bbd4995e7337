package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * One entry of the main menu; kind tells the run loop what choosing it does.
 */
public final class MenuItem
{
    public LuntikGameCanvas game;
    public String text;
    public int kind;
    
    public MenuItem(final LuntikGameCanvas game, final String text, final int kind) {
        this.game = game;
        this.text = text;
        this.kind = kind;
    }
    
    /**
     * The text, then the caption if there is one, as one line centred on x below y.
     */
    public void draw(final Graphics graphics, final int x, final int y, final String caption) {
        graphics.setClip(0, 0, 240, 320);
        this.game.font.drawString((caption.length() > 0) ? (this.text + ": " + caption) : this.text, x, y, Graphics.TOP | Graphics.HCENTER);
    }
}
