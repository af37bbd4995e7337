package unnamed;

import static org.junit.Assert.fail;

import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Display;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

import Container.GameMIDlet;

/**
 * Runs the MIDlet in MicroEmulator's Headless host, once per test JVM, and works its keys.
 */
public final class Emulator
{
    public static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, OK = -6, BACK = -7;
    
    public static LuntikGameCanvas start() {
        if (GameMIDlet.getInstance() == null) {
            Headless.main(new String[] { "--appclassloader", "system", "--resizableDevice", "240", "320", "Container.GameMIDlet" });
        }
        waitFor("the game canvas", () -> GameMIDlet.getInstance() != null
                && Display.getDisplay(GameMIDlet.getInstance()).getCurrent() instanceof LuntikGameCanvas);
        return (LuntikGameCanvas)Display.getDisplay(GameMIDlet.getInstance()).getCurrent();
    }
    
    /** Starts the MIDlet and skips both logos with a key each. */
    public static LuntikGameCanvas toMenu() {
        final LuntikGameCanvas game = start();
        key(FIRE, () -> game.screenState != 112 && game.screenState != 108);
        key(FIRE, () -> game.screenState != 115);
        waitFor("the menu", () -> game.screenState == 1);
        return game;
    }
    
    /** Holds the key until the game shows what it should do. */
    public static void key(final int code, final BooleanSupplier done) {
        MIDletBridge.getMIDletAccess().getDisplayAccess().keyPressed(code);
        try {
            waitFor("key " + code, done);
        }
        finally {
            MIDletBridge.getMIDletAccess().getDisplayAccess().keyReleased(code);
        }
    }
    
    public static void waitFor(final String what, final BooleanSupplier condition) {
        final long deadline = System.currentTimeMillis() + 20000L;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > deadline) {
                fail("timed out waiting for " + what);
            }
            try {
                Thread.sleep(5L);
            }
            catch (InterruptedException e) {
                fail("interrupted");
            }
        }
    }
}
