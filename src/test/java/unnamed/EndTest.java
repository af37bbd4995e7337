/*
 * Drives the real game through the emulator to check how a run ends. Each case starts at the menu,
 * reaches a loss, time-out or win by pausing and editing game fields, then walks the end screens
 * back to the menu. Screens are told apart by the screenState values waited on, such as 2 play,
 * 119 pause, 120 dialog, 121 game over, 201 name entry, 202 score table and 1 menu. All cases
 * share one MIDlet and its saved record, so each sets saveData.scores before it plays.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static unnamed.Emulator.*;

import javax.microedition.lcdui.Form;
import javax.microedition.media.Player;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import Container.GameMIDlet;

/**
 * How a game ends: time-out, lost energy, victory, the name entry and the score table.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class EndTest
{
    /**
     * Each instance reaches the menu when it is built; toMenu also quits a run that an earlier
     * case left in play.
     */
    private final LuntikGameCanvas game = toMenu();
    
    /** Loses level 0 with the given score; the run's score starts at 0 from the menu. */
    private void loseWith(final int score) {
        startLevel(this.game, 0);
        // Both writes happen while paused so no frame runs between them; with energy 0, the
        // player's next update sets the game to state 121.
        whilePaused(this.game, () -> {
            this.game.scoreTotal = score;
            this.game.luntik.energy = 0;
        });
        // won false tells the loss apart from a victory, which also ends in state 121.
        waitFor("game over", () -> this.game.screenState == 121 && !this.game.won);
    }
    
    /** The last name typed stays in the entry. */
    private void eraseName() {
        while (this.game.nameInput.length() > 0) {
            final int length = this.game.nameInput.length();
            // One letter per press, waiting for the length to drop, so each press takes effect
            // before the next.
            key(BACK, () -> this.game.nameInput.length() == length - 1);
        }
    }
    
    private void saveNameToTheMenu() {
        // OK in the name entry saves and shows the table; BACK from the table returns to the menu.
        key(OK, () -> this.game.screenState == 202);
        key(BACK, () -> this.game.screenState == 1);
    }
    
    @Test
    public void theClockCountsDownAndTimeOutEndsTheGame() {
        // With all five scores at 0, any score ranks, so the end below passes through the name
        // entry.
        this.game.saveData.scores = new int[5];
        startLevel(this.game, 3);
        final long timer = this.game.levelTimer;
        waitFor("a second", () -> this.game.levelTimer == timer - 1);
        final long second = this.game.now;
        waitFor("another second", () -> this.game.levelTimer == timer - 2);
        // The two ticks must be at least a second of game time apart.
        assertTrue(this.game.now - second >= 1000L);
        // Two seconds left, set while paused, runs out soon after resuming.
        whilePaused(this.game, () -> this.game.levelTimer = 2L);
        // A time-out first opens dialog 1 with timedOut set; FIRE closes it into game over.
        waitFor("the time-out dialog", () -> this.game.screenState == 120 && this.game.dialogChoice == 1 && this.game.timedOut);
        key(FIRE, () -> this.game.screenState == 121);
        key(OK, () -> this.game.screenState == 201);
        this.saveNameToTheMenu();
    }
    
    @Test
    public void runningOutOfEnergyEndsTheGame() {
        this.game.saveData.scores = new int[5];
        this.loseWith(0);
        key(OK, () -> this.game.screenState == 201);
        this.saveNameToTheMenu();
    }
    
    @Test
    public void aScoreBelowTheFifthGoesStraightToTheTable() {
        // 50 is below the fifth score, 100, so saveScore keeps place 5 and OK skips the name
        // entry.
        this.game.saveData.scores = new int[] { 500, 400, 300, 200, 100 };
        this.loseWith(50);
        key(OK, () -> this.game.screenState == 202);
        key(FIRE, () -> this.game.screenState == 1);
    }
    
    @Test
    public void nameEntryTypesDeletesAndSavesAmongTheFiveBest() {
        this.game.saveData.scores = new int[] { 500, 400, 300, 200, 100 };
        // 250 passes 100 and 200 but not 300, so it takes place 3 and 100 drops out.
        this.loseWith(250);
        key(OK, () -> this.game.screenState == 201);
        waitFor("the grid", () -> this.game.maxRow == 3);
        key(LEFT, () -> !this.game.leftHeld);
        key(UP, () -> !this.game.upHeld);
        // LEFT and UP from the start leave the cursor at column 0, row 0; the wait is on the held
        // flag, since the cursor may not move.
        assertEquals(0, this.game.cursorCol + this.game.cursorRow);
        key(RIGHT, () -> this.game.cursorCol == 1);
        key(DOWN, () -> this.game.cursorRow == 1);
        this.eraseName();
        for (int i = 0; i < 11; ++i) {
            final int length = Math.min(10, i + 1);
            // The expected length stops at 10, so the eleventh press adds nothing: names hold at
            // most ten letters.
            key(FIRE, () -> this.game.nameInput.length() == length);
        }
        assertEquals("КККККККККК", this.game.nameInput);
        key(BACK, () -> this.game.nameInput.length() == 9);
        key(OK, () -> this.game.screenState == 202);
        assertArrayEquals(new int[] { 500, 400, 300, 250, 200 }, this.game.saveData.scores);
        // A fresh SaveData reads the record back, showing that save wrote the table and the
        // nine-letter name.
        final SaveData restarted = new SaveData();
        restarted.load();
        assertArrayEquals(this.game.saveData.scores, restarted.scores);
        assertArrayEquals(new byte[] { 11, 11, 11, 11, 11, 11, 11, 11, 11 }, restarted.names[3]);
        key(BACK, () -> this.game.screenState == 1);
        this.loseWith(300);
        key(OK, () -> this.game.screenState == 201);
        this.eraseName();
        key(OK, () -> this.game.screenState == 202);
        // 300 ties the third score; an equal score goes above the stored one, so it takes place 2,
        // 250 moves to place 4 and 200 drops out.
        assertArrayEquals(new int[] { 500, 400, 300, 300, 250 }, this.game.saveData.scores);
        // An emptied entry is saved as the one code 33, not as an empty name.
        assertArrayEquals(new byte[] { 33 }, this.game.saveData.names[2]);
        key(BACK, () -> this.game.screenState == 1);
    }
    
    @Test
    public void theLastLevelLeadsToVictoryAndTheWinText() {
        this.game.saveData.scores = new int[5];
        startLevel(this.game, 7);
        place(this.game, 90, 10);
        waitFor("the exit", () -> this.game.exitVisible && this.game.luntik.state == 1);
        // FIRE at the exit ends the level; the next FIRE opens the closing dialog, stepped through
        // one entry per press.
        key(FIRE, () -> this.game.levelDone);
        key(FIRE, () -> this.game.screenState == 120);
        while (this.game.screenState == 120) {
            final int entry = this.game.dialogIndex;
            key(FIRE, () -> this.game.dialogIndex != entry || this.game.screenState != 120);
        }
        waitFor("victory", () -> this.game.screenState == 121 && this.game.won);
        // OK from victory shows the win text, state 500, as more than five rows; FIRE moves on to
        // the name entry.
        key(OK, () -> this.game.screenState == 500 && this.game.textPage != null && this.game.textPage.length > 5);
        key(FIRE, () -> this.game.screenState == 201);
        this.saveNameToTheMenu();
    }
    
    @Test
    public void closingDialog17ArmsTheBonusCueWhichPlaysOnceWithSoundOn() {
        for (int sound = 0; sound <= 100; sound += 100) {
            this.game.saveData.settings[0] = (byte)sound;
            startLevel(this.game, 0);
            place(this.game, 90, 50);
            waitFor("dialog 17", () -> this.game.screenState == 120 && this.game.dialogChoice == 17);
            // Closing dialog 17 arms bonusDeadline; the game sets it to -1 when the cue fires, at
            // least 2900 ms of game time later.
            key(FIRE, () -> this.game.screenState == 2 && this.game.bonusDeadline > 0L);
            final long armed = this.game.now;
            waitFor("the cue", () -> this.game.bonusDeadline == -1L);
            assertTrue(this.game.now - armed >= 2900L);
            // Slot 1 is the cue, started only with sound on.
            assertEquals(sound != 0, this.game.sound.players[1].getState() == Player.STARTED);
            quit(this.game);
        }
    }
    
    @Test
    public void leavingTheScreenDuringPlayReturnsToTheMenuWithMusicIfSoundIsOn() {
        for (int sound = 100; sound >= 0; sound -= 100) {
            this.game.saveData.settings[0] = (byte)sound;
            startLevel(this.game, 0);
            // hideNotify sets the menu cursor last
            this.game.menuSelection = 1;
            // Showing another screen hides the canvas, as an incoming call would.
            GameMIDlet.getInstance().setDisplayable(new Form("call"));
            waitFor("the menu", () -> this.game.screenState == 1 && this.game.menuSelection == 0);
            // Slot 0, the menu music, plays only with sound on.
            assertEquals(sound != 0, this.game.sound.players[0].getState() == Player.STARTED);
            GameMIDlet.getInstance().setDisplayable(this.game);
        }
    }
}
