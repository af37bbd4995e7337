package unnamed;

import static org.junit.Assert.fail;

import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Display;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

import Container.GameMIDlet;

/**
 * Runs the MIDlet in MicroEmulator's Headless host, once per test JVM, and works its keys.
 */
public final class Emulator
{
    public static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, OK = -6, BACK = -7;
    private static LuntikGameCanvas game;
    
    public static LuntikGameCanvas start() {
        if (GameMIDlet.getInstance() == null) {
            Headless.main(new String[] { "--appclassloader", "system", "--resizableDevice", "240", "320", "Container.GameMIDlet" });
        }
        waitFor("the game canvas", () -> GameMIDlet.getInstance() != null
                && Display.getDisplay(GameMIDlet.getInstance()).getCurrent() instanceof LuntikGameCanvas);
        Emulator.game = (LuntikGameCanvas)Display.getDisplay(GameMIDlet.getInstance()).getCurrent();
        return Emulator.game;
    }
    
    /** Starts the MIDlet, skipping each logo with a key, or quits play, and waits for the menu. */
    public static LuntikGameCanvas toMenu() {
        final LuntikGameCanvas game = start();
        if (game.screenState == 108 || game.screenState == 112) {
            key(FIRE, () -> game.screenState != 112 && game.screenState != 108);
        }
        if (game.screenState == 115) {
            key(FIRE, () -> game.screenState != 115);
        }
        if (game.screenState == 2) {
            quit(game);
        }
        waitFor("the menu", () -> game.screenState == 1);
        return game;
    }
    
    /** From the menu: unlocks level n through the saved settings and starts it. */
    public static void startLevel(final LuntikGameCanvas game, final int n) {
        game.saveData.settings[2] = (byte)Math.max(n, game.saveData.settings[2]);
        select(game, 0);
        key(FIRE, () -> game.screenState == 110);
        for (int i = 0; i < n; ++i) {
            final int cursor = i + 1;
            key(DOWN, () -> game.levelCursor == cursor);
        }
        key(FIRE, () -> game.screenState == 2 && game.levelIndex == n && game.luntik != null);
        waitFor("him to land", () -> game.luntik.state == 1);
    }
    
    /** Moves the menu cursor down to item i. */
    public static void select(final LuntikGameCanvas game, final int i) {
        while (game.menuSelection != i) {
            final int selection = game.menuSelection;
            key(DOWN, () -> game.menuSelection != selection);
        }
    }
    
    /** Quits play to the menu through the pause screen. */
    public static void quit(final LuntikGameCanvas game) {
        key(BACK, () -> game.screenState == 119);
        key(OK, () -> game.screenState == 333);
        key(OK, () -> game.screenState == 1);
    }
    
    /** Pauses, runs the change while nothing moves, and resumes. */
    public static void whilePaused(final LuntikGameCanvas game, final Runnable change) {
        key(BACK, () -> game.screenState == 119);
        change.run();
        key(BACK, () -> game.screenState == 2);
    }
    
    /** Drops the player from x, y. */
    public static void place(final LuntikGameCanvas game, final int x, final int y) {
        whilePaused(game, () -> {
            game.luntik.posX = x;
            game.luntik.posY = y;
            game.luntik.speedY = 0;
            game.luntik.setState(0);
        });
    }
    
    /** Holds the key until the game shows what it should do. */
    public static void key(final int code, final BooleanSupplier done) {
        final DisplayAccess display = MIDletBridge.getMIDletAccess().getDisplayAccess();
        display.keyPressed(code);
        try {
            waitFor("key " + code + " on screen " + Emulator.game.screenState, done);
            // lets the frame that saw the key finish before the next one comes
            final long frame = Emulator.game.tickCount;
            waitFor("the next frame", () -> Emulator.game.tickCount > frame || Emulator.game.gameThread == null);
        }
        finally {
            display.keyReleased(code);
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
