/*
 * Entry point of the MIDlet. It keeps the one instance in a static field for other code to reach,
 * builds and starts the game canvas on the first startApp, and lets callers switch the current
 * screen or end the application.
 */
package Container;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;

import unnamed.LuntikGameCanvas;

/**
 * The start: makes the game canvas once and runs it.
 */
public final class GameMIDlet extends MIDlet
{
    /**
     * Set by the constructor and null until the platform has built the MIDlet, which the emulator
     * helper polls for.
     */
    private static GameMIDlet instance;
    private LuntikGameCanvas canvas;
    
    public GameMIDlet() {
        GameMIDlet.instance = this;
    }
    
    public static GameMIDlet getInstance() {
        return GameMIDlet.instance;
    }
    
    public void setDisplayable(final Displayable displayable) {
        Display.getDisplay(this).setCurrent(displayable);
    }
    
    public void quit() {
        this.notifyDestroyed();
    }
    
    protected void startApp() {
        // startApp runs again after every resume, so this check keeps a second canvas from being
        // made and started.
        if (this.canvas == null) {
            this.canvas = new LuntikGameCanvas(this);
            this.canvas.start();
        }
    }
    
    protected void pauseApp() {
    }
    
    protected void destroyApp(final boolean unconditional) {
    }
}
