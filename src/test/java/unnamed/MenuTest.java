/*
 * Drives the game's menu flow through the emulator helpers, with one scenario per test, and checks
 * fields of the live canvas after each key press or wait. NAME_ASCENDING runs the tests in their
 * numeric-prefix order. test1 calls start and watches the launch sequence, while the others begin
 * from the menu that toMenu reaches. Settings changes are checked by loading a separate SaveData,
 * which shows they reached storage and not just memory. test7 ends the MIDlet, and its name sorts
 * last.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static unnamed.Emulator.*;

import javax.microedition.media.Player;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;

import Container.GameMIDlet;

/**
 * The menu side: logos, loading, the menu and its screens, in the order a player meets them.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MenuTest
{
    @Test
    public void test1_logosFadeLoadingRunsAndTheMenuOpensWithMusic() {
        final LuntikGameCanvas game = start();
        waitFor("the first logo", () -> game.screenState == 112);
        // The alpha is sampled before waiting, so the fade check passes only once fadeAlpha
        // actually differs from this value.
        final int alpha = game.fadeAlpha;
        waitFor("the fade", () -> game.fadeAlpha != alpha);
        waitFor("the second logo", () -> game.screenState == 115);
        waitFor("the loading bar", () -> game.screenState == 117);
        waitFor("the menu", () -> game.screenState == 1);
        // Once the menu is up, loading must have reached 100 and six items must exist; the
        // 240-pixel width confirms the menu background image was read.
        assertEquals(100, game.loadPercent);
        assertEquals(6, game.menuItems.size());
        assertEquals(240, game.background.getWidth());
        waitFor("menu music", () -> game.sound.players[0].getState() == Player.STARTED);
    }
    
    @Test
    public void test2_upAndDownMoveThroughTheItemsAndWrap() {
        final LuntikGameCanvas game = toMenu();
        // From item 0, UP wraps to the last index, 5, because there are six items; DOWN from 5
        // then wraps back to 0.
        key(UP, () -> game.menuSelection == 5);
        key(DOWN, () -> game.menuSelection == 0);
        key(DOWN, () -> game.menuSelection == 1);
        key(UP, () -> game.menuSelection == 0);
    }
    
    @Test
    public void test3_rulesScrollAndAboutIsCentred() {
        final LuntikGameCanvas game = toMenu();
        key(DOWN, () -> game.menuSelection == 1);
        key(FIRE, () -> game.screenState == 103);
        // visibleRows is set when the page is laid out; the rules must need more than those 16
        // rows for the scroll steps to mean anything.
        waitFor("the page", () -> game.visibleRows == 16);
        assertTrue("the rules are longer than the page", game.textPage.length > game.visibleRows);
        assertEquals(0, game.pageMode);
        // Scrolling down must move scrollPos off zero, and scrollOffset must follow it exactly.
        key(DOWN, () -> game.scrollPos > 0 && game.scrollOffset == game.scrollPos);
        key(UP, () -> game.scrollPos == 0);
        key(BACK, () -> game.screenState == 1);
        key(UP, () -> game.menuSelection == 0);
        key(UP, () -> game.menuSelection == 5);
        // Two wraps up from item 0 reach item 4, whose page uses pageMode 1 where the rules used
        // 0.
        key(UP, () -> game.menuSelection == 4);
        key(FIRE, () -> game.screenState == 104 && game.pageMode == 1);
        key(FIRE, () -> game.screenState == 1);
    }
    
    @Test
    public void test4_soundTogglesTheMusicAndIsSavedAtOnce() {
        final LuntikGameCanvas game = toMenu();
        select(game, 2);
        // Item 2 flips settings[0] between 100 and 0, and the music player follows it.
        key(FIRE, () -> game.saveData.settings[0] == 0);
        waitFor("the music to stop", () -> game.sound.players[0].getState() != Player.STARTED);
        // A fresh SaveData read from storage proves the toggle was written at once rather than on
        // exit.
        final SaveData restarted = new SaveData();
        restarted.load();
        assertEquals(0, restarted.settings[0]);
        key(FIRE, () -> game.saveData.settings[0] == 100);
        waitFor("the music", () -> game.sound.players[0].getState() == Player.STARTED);
        restarted.load();
        assertEquals(100, restarted.settings[0]);
    }
    
    @Test
    public void test5_highScoresShowTheTable() {
        final LuntikGameCanvas game = toMenu();
        select(game, 3);
        key(FIRE, () -> game.screenState == 202);
        key(FIRE, () -> game.screenState == 1);
        key(FIRE, () -> game.screenState == 202);
        // The high-score screen closes on either FIRE or BACK.
        key(BACK, () -> game.screenState == 1);
    }
    
    @Test
    public void test6_levelSelectStartsOnlyReachedLevels() {
        final LuntikGameCanvas game = toMenu();
        select(game, 0);
        key(FIRE, () -> game.screenState == 110);
        assertEquals(0, game.maxLevel);
        // With eight levels, UP from cursor 0 wraps to 7.
        key(UP, () -> game.levelCursor == 7);
        // FIRE on a level beyond maxLevel keeps the level-select screen; the step only waits for
        // the key to be released.
        key(FIRE, () -> !game.fireHeld);
        key(DOWN, () -> game.levelCursor == 0);
        key(DOWN, () -> game.levelCursor == 1);
        // OK on the locked level 1 is consumed, but the screen must stay at 110.
        key(OK, () -> !game.okPressed);
        assertEquals(110, game.screenState);
        key(BACK, () -> game.screenState == 1);
    }
    
    @Test
    public void test7_exitAsksThenSavesAndEndsTheMidlet() {
        final LuntikGameCanvas game = toMenu();
        key(UP, () -> game.menuSelection == 5);
        key(FIRE, () -> game.screenState == 203);
        key(BACK, () -> game.screenState == 1);
        key(FIRE, () -> game.screenState == 203);
        // A distinctive value in settings[2] lets the reload below prove that the exit path saved.
        game.saveData.settings[2] = 3;
        // Confirming the exit prompt with OK must leave gameThread null.
        key(OK, () -> game.gameThread == null);
        final SaveData restarted = new SaveData();
        restarted.load();
        assertEquals(3, restarted.settings[2]);
        waitFor("the MIDlet to end", () -> MIDletBridge.getMIDletContext(GameMIDlet.getInstance()) == null);
    }
}
