package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * Something the play loop updates and draws once per frame.
 */
public interface Tickable
{
    /**
     * Width and height per entity type, two entries each: 0 Luntik, 1 Flyer, 2 Helper, 3 Bird, 4
     * Walker.
     */
    int[] sizes = { 44, 49, 40, 30, 70, 52, 36, 28, 38, 53 };
    
    void update();
    
    void draw(Graphics graphics);
}
