/*
 * Plays the game's levels through the emulator. Each test starts a level, moves Luntik by keys or
 * by placing him at coordinates, waits until fields of the canvas, its entities and its platforms
 * reach expected values, and then quits to the menu. The canvas comes from toMenu in a field
 * initializer, and JUnit 4 makes a new instance for each test method, so each test starts from the
 * menu. The block and entity helpers look up level objects, and hurtBy repeats the start, place,
 * wait and quit cycle for one enemy touch.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static unnamed.Emulator.*;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Playing the levels: each test starts a level from the menu and quits back to it.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PlayTest
{
    private final LuntikGameCanvas game = toMenu();
    
    /**
     * Returns the first platform in blocks with the given type. If the level has none, an
     * AssertionError fails the test with a message instead of a later null dereference.
     */
    private Platform block(final int type) {
        for (int i = 0; i < this.game.blocks.size(); ++i) {
            final Platform block = (Platform)this.game.blocks.elementAt(i);
            if (block.type == type) {
                return block;
            }
        }
        throw new AssertionError("no platform of type " + type);
    }
    
    /**
     * nth counts from 0 among instances of kind only, because found++ == nth compares before
     * incrementing; for entities [Walker, other, Walker] and nth 1, the match is index 2.
     */
    private Entity entity(final Class<?> kind, final int nth) {
        int found = 0;
        for (int i = 0; i < this.game.entities.size(); ++i) {
            if (kind.isInstance(this.game.entities.elementAt(i)) && found++ == nth) {
                return (Entity)this.game.entities.elementAt(i);
            }
        }
        throw new AssertionError("no " + kind);
    }
    
    @Test
    public void aLevelLoadsWithItsHud() {
        startLevel(this.game, 3);
        assertTrue(this.game.hasTimer);
        // Level 3 runs on a timer that starts above 230, with Luntik at full energy of 100.
        assertTrue(this.game.levelTimer > 230L);
        assertEquals(100, this.game.luntik.energy);
        // Luntik must be the last element of entities, after all of the level's other entities.
        assertEquals(this.game.luntik, this.game.entities.lastElement());
        assertTrue(this.game.blocks.size() > 20 && this.game.bonuses.size() > 3);
        place(this.game, 90, 10);
        waitFor("the exit hint", () -> this.game.exitVisible);
        quit(this.game);
    }
    
    @Test
    public void walksJumpsLandsFallsAndTheCameraFollows() {
        startLevel(this.game, 0);
        final Luntik luntik = this.game.luntik;
        // posY 780 is where he rests on the level 0 floor.
        waitFor("the floor to spring back", () -> luntik.posY == 780);
        key(LEFT, () -> luntik.posX <= 70);
        key(UP, () -> luntik.posY < 760);
        waitFor("landing on the floor", () -> luntik.state == 1 && luntik.posY == 780);
        // Keys 51 and 49 each give a jump with a sideways move, one ending right of 74 and the
        // other left of 70, both rising above 770.
        key(51, () -> luntik.posX > 74 && luntik.posY < 770);
        waitFor("landing", () -> luntik.state == 1);
        key(49, () -> luntik.posX < 70 && luntik.posY < 770);
        waitFor("landing", () -> luntik.state == 1);
        place(this.game, 140, 720);
        waitFor("landing on the platform above", () -> luntik.state == 1 && luntik.posY == 740 && luntik.platform != null);
        // Walking RIGHT off the platform must switch him to state 0, and he must land back on the
        // floor at 780.
        key(RIGHT, () -> luntik.state == 0);
        waitFor("falling to the floor", () -> luntik.state == 1 && luntik.posY == 780);
        assertEquals(480, this.game.cameraY);
        place(this.game, 65, 490);
        // After a landing near y 490, the camera is expected at 500 - 160, which is 340.
        waitFor("the camera", () -> this.game.cameraY == 500 - 160);
        quit(this.game);
    }
    
    @Test
    public void platformsCarryHimAndOneCrumblesAndComesBack() {
        startLevel(this.game, 0);
        final Luntik luntik = this.game.luntik;
        final Platform sideways = this.block(1);
        // Placing him 5 pixels above a platform's topY lets him land on it.
        place(this.game, sideways.centerX, sideways.topY - 5);
        waitFor("riding sideways", () -> luntik.platform == sideways);
        final int x = luntik.posX;
        // A drift of more than 12 pixels while he stays on the platform shows that the platform
        // carried him.
        waitFor("being carried", () -> Math.abs(luntik.posX - x) > 12 && luntik.platform == sideways);
        final Platform lift = this.block(3);
        place(this.game, lift.centerX, lift.topY - 5);
        waitFor("riding the lift", () -> luntik.platform == lift);
        final int y = luntik.posY;
        // While riding, his posY must equal the lift's topY at each check, not only once at the
        // start.
        waitFor("being lifted", () -> Math.abs(luntik.posY - y) > 12 && luntik.platform == lift && luntik.posY == lift.topY);
        final Platform crumbling = this.block(2);
        place(this.game, 145, crumbling.topY - 10);
        // The crumbling platform goes from state 1 (shaking under him) through a drop of over 20
        // pixels to state 2, then back to 0.
        waitFor("the crumbling platform to shake", () -> crumbling.state == 1 && luntik.platform == crumbling);
        waitFor("the drop", () -> luntik.posY > crumbling.topY + 20);
        waitFor("it to crumble", () -> crumbling.state == 2);
        final long gone = this.game.now;
        waitFor("it to come back", () -> crumbling.state == 0);
        // The gap is measured in game time (now), and it must be at least 5000 ms.
        assertTrue(this.game.now - gone >= 5000L);
        quit(this.game);
    }
    
    @Test
    public void pickupsScoreJumpHigherAndAddTime() {
        startLevel(this.game, 0);
        final Luntik luntik = this.game.luntik;
        place(this.game, 105, 690);
        waitFor("+50", () -> this.game.scoreTotal == 50);
        // shownScore counts up toward scoreTotal rather than jumping to it, so a value strictly
        // between 0 and 50 must be seen.
        waitFor("the score counting up", () -> this.game.shownScore > 0 && this.game.shownScore < 50);
        waitFor("the count to end", () -> this.game.shownScore == 50);
        place(this.game, 105, 610);
        waitFor("+100", () -> this.game.scoreTotal == 150);
        place(this.game, 65, 490);
        waitFor("+500", () -> this.game.scoreTotal == 650);
        place(this.game, 165, 410);
        // The jump pickup sets countdown to 10, and the next jump from y 420 must rise more than
        // 60 pixels.
        waitFor("the jump pickup", () -> this.game.countdown == 10L);
        waitFor("landing", () -> luntik.state == 1);
        key(UP, () -> luntik.posY < 420 - 60);
        waitFor("landing", () -> luntik.state == 1 && luntik.posY == 420);
        Creature jump = null;
        // The loop keeps overwriting jump, so it ends on the last bonus of kind 1; it is copied to
        // a final variable for the lambda.
        for (int i = 0; i < this.game.bonuses.size(); ++i) {
            if (((Creature)this.game.bonuses.elementAt(i)).kind == 1) {
                jump = (Creature)this.game.bonuses.elementAt(i);
            }
        }
        final Creature taken = jump;
        assertTrue(!taken.visible);
        waitFor("the jump pickup to come back", () -> taken.visible);
        quit(this.game);
        startLevel(this.game, 3);
        place(this.game, 130, 730);
        // On level 3, the pickup at (130, 730) must push levelTimer above 240.
        waitFor("a minute more", () -> this.game.levelTimer > 240L);
        quit(this.game);
    }
    
    /** Drops him where a Helper, Flyer or Bird passes and waits for its touch. */
    private void hurtBy(final int level, final int x, final int y) {
        startLevel(this.game, level);
        place(this.game, x, y);
        // Any touch that takes at least 10 energy and starts hurtTimer counts as a hit.
        waitFor("an enemy's touch on level " + level, () -> this.game.luntik.energy <= 90 && this.game.luntik.hurtTimer > 0);
        quit(this.game);
    }
    
    @Test
    public void spikesShotsAndEnemiesCostEnergyAndKnockHimBack() {
        startLevel(this.game, 5);
        place(this.game, 90, 650);
        // A spike costs exactly 10 energy and puts him in state 4, the same state a shot gives.
        waitFor("the spikes' sharp frame", () -> this.game.luntik.energy == 90 && this.game.luntik.state == 4);
        quit(this.game);
        startLevel(this.game, 1);
        final Walker walker = (Walker)this.entity(Walker.class, 0);
        // The walker is set 20 pixels above Luntik, and nextFireTime 0 makes its shot due at once;
        // a hit costs 2 energy, bringing 100 down to 98.
        whilePaused(this.game, () -> {
            this.game.luntik.posX = 130;
            this.game.luntik.posY = 180;
            walker.posY = 160;
            walker.nextFireTime = 0L;
        });
        waitFor("a shot", () -> this.game.luntik.energy == 98 && this.game.luntik.state == 4);
        quit(this.game);
        this.hurtBy(3, 90, 210);
        this.hurtBy(2, 130, 250);
        this.hurtBy(6, 40, 570);
    }
    
    @Test
    public void walkersSnapToASideAndPatrolAndOneOnLevel1DoesNotShoot() {
        startLevel(this.game, 1);
        // The first five entities on level 1 are walkers whose x alternates between 157 and 19,
        // and only index 3 has canShoot false.
        for (int i = 0; i < 5; ++i) {
            final Walker walker = (Walker)this.game.entities.elementAt(i);
            assertEquals((i % 2 == 0) ? 157 : 19, walker.posX);
            assertEquals(i != 3, walker.canShoot);
        }
        final Walker walker = (Walker)this.game.entities.elementAt(0);
        final int dir = walker.dir;
        // A turn shows as dir changing sign; posY must stay within the patrol range, allowing 3
        // pixels of slack.
        waitFor("the walker to turn", () -> walker.dir == -dir);
        assertTrue(walker.posY >= walker.minY - 3 && walker.posY <= walker.maxY + 3);
        quit(this.game);
    }
    
    @Test
    public void theCarrierGrabsLowersCarriesBackAndLetsGo() {
        startLevel(this.game, 3);
        // Level 3's first pickup is the carrier. It grabs him (state 6), lowers him (carrier state
        // 2) below y 600, carries back (state 3) and releases him, and he then lands below y 860.
        final Collectible carrier = (Collectible)this.game.pickups.elementAt(0);
        place(this.game, 90, 450);
        waitFor("the grab", () -> this.game.luntik.grabbed == carrier && this.game.luntik.state == 6);
        waitFor("lowering", () -> carrier.state == 2 && this.game.luntik.posY > 600);
        waitFor("carrying back", () -> carrier.state == 3);
        waitFor("letting go", () -> this.game.luntik.grabbed == null);
        waitFor("landing", () -> this.game.luntik.state == 1 && this.game.luntik.posY > 860);
        quit(this.game);
    }
    
    @Test
    public void aMarkerOpensItsDialogOverThePlay() {
        startLevel(this.game, 0);
        // Walking RIGHT on level 0 reaches a marker that opens dialog state 120 at choice 0.
        key(RIGHT, () -> this.game.screenState == 120);
        assertEquals(0, this.game.dialogChoice);
        assertNotNull(this.game.dialogImage);
        final int entry = this.game.dialogIndex;
        key(FIRE, () -> this.game.dialogIndex == entry + 2);
        assertTrue("the second entry is long", this.game.scrollStep > 0);
        // One DOWN step moves dialogScroll by exactly one negative font line and scrollOffset to
        // 1; UP returns both to 0.
        key(DOWN, () -> this.game.dialogScroll == -this.game.font.lineHeight && this.game.scrollOffset == 1);
        key(UP, () -> this.game.dialogScroll == 0 && this.game.scrollOffset == 0);
        key(BACK, () -> this.game.screenState == 2);
        final int x = this.game.luntik.posX;
        // After BACK returns to play, a LEFT move proves input reaches Luntik again.
        key(LEFT, () -> this.game.luntik.posX < x);
        quit(this.game);
        startLevel(this.game, 1);
        key(RIGHT, () -> this.game.screenState == 120);
        final Walker walker = (Walker)this.entity(Walker.class, 0);
        // The shot is set due 1000 ms after the dialog's frame time, and the dialog is then kept
        // open for over 1500 ms of game time before nextFireTime is compared with now.
        walker.nextFireTime = this.game.lastFrameTime + 1000L;
        final long opened = this.game.lastFrameTime;
        waitFor("time to pass", () -> this.game.now > opened + 1500L);
        key(FIRE, () -> this.game.screenState == 2);
        assertTrue("the shot is still 1 s away", walker.nextFireTime <= this.game.now + 1000L);
        quit(this.game);
    }
    
    @Test
    public void pauseHoldsTheTimersAndAsksBeforeQuitting() {
        startLevel(this.game, 3);
        final Walker walker = (Walker)this.entity(Walker.class, 0);
        // BACK pauses into state 119. During at least 1500 ms of pause, levelTimer must not
        // change, and after resuming, the walker's nextFireTime must have moved forward by at
        // least that much.
        key(BACK, () -> this.game.screenState == 119);
        final long timer = this.game.levelTimer;
        final long fire = walker.nextFireTime;
        final long pausedAt = this.game.now;
        waitFor("time to pass", () -> this.game.now > pausedAt + 1500L);
        assertEquals(timer, this.game.levelTimer);
        key(BACK, () -> this.game.screenState == 2);
        assertTrue(walker.nextFireTime - fire >= 1500L);
        key(BACK, () -> this.game.screenState == 119);
        // OK in the pause screen opens state 333, and BACK from there resumes play.
        key(OK, () -> this.game.screenState == 333);
        key(BACK, () -> this.game.screenState == 2);
        quit(this.game);
    }
    
    @Test
    public void theExitFinishesTheLevelAndUnlocksTheNext() {
        // Setting settings[2] to 1 makes unlocking level 2 show as that value becoming 2.
        this.game.saveData.settings[2] = 1;
        startLevel(this.game, 1);
        place(this.game, 70, 10);
        waitFor("the exit hint", () -> this.game.exitVisible && this.game.luntik.state == 1);
        key(FIRE, () -> this.game.levelDone);
        // Finishing level 1 from this position scores 10.
        assertEquals(10, this.game.scoreTotal);
        waitFor("a hop", () -> this.game.luntik.posY < 15);
        // After the hop, FIRE opens the end dialog with dialogChoice equal to dialogCount.
        key(FIRE, () -> this.game.screenState == 120 && this.game.dialogChoice == this.game.dialogCount);
        // Each FIRE waits for either a new dialog entry or the switch to level 2, so the press
        // that loads the next level still ends its wait.
        while (this.game.levelIndex == 1) {
            final int entry = this.game.dialogIndex;
            key(FIRE, () -> this.game.dialogIndex != entry || this.game.levelIndex == 2);
        }
        waitFor("level 2", () -> this.game.screenState == 2);
        assertEquals(2, this.game.saveData.settings[2]);
        quit(this.game);
        // Back at the menu, FIRE opens level select, which now reports maxLevel 2.
        key(FIRE, () -> this.game.screenState == 110 && this.game.maxLevel == 2);
        key(BACK, () -> this.game.screenState == 1);
    }
    
    @Test
    public void everyLevelLoadsTheImagesItUses() {
        for (int n = 0; n < 8; ++n) {
            startLevel(this.game, n);
            final long frame = this.game.tickCount;
            // Waiting more than 10 ticks lets the level's images load before their sizes are
            // checked.
            waitFor("frames of level " + n, () -> this.game.tickCount > frame + 10);
            assertEquals(44, this.game.bushImages[0].getWidth());
            assertEquals(245, this.game.iconFrames[1].getWidth());
            assertEquals(40, this.game.luntikStandImage.getWidth());
            assertEquals(8, this.game.plat1Image.getWidth());
            // each image has its own size, so a read that lands on the wrong chunk shows
            assertEquals((n < 3) ? 180 : ((n < 6) ? 120 : 240), ((n < 3) ? this.game.fonImage : ((n < 6) ? this.game.nightImage : this.game.skyImage)).getWidth());
            assertTrue(n < 5 || this.game.plat2Frames[3].getHeight() == 26);
            assertTrue(n < 3 || n > 5 || this.game.groundImage.getHeight() == 20);
            // Each unlockFlags entry that is 0 skips the check for its optional image.
            assertTrue(this.game.unlockFlags[1] == 0 || this.game.jumpImage.getWidth() == 40);
            assertTrue(this.game.unlockFlags[2] == 0 || this.game.platFrames[1].getWidth() == 490);
            assertTrue(this.game.unlockFlags[3] == 0 || this.game.fallImage.getWidth() == 36);
            assertTrue(this.game.unlockFlags[4] == 0 || this.game.creatureFrames[1].getWidth() == 266);
            quit(this.game);
        }
    }
}
