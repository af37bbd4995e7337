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
    
    private Platform block(final int type) {
        for (int i = 0; i < this.game.blocks.size(); ++i) {
            final Platform block = (Platform)this.game.blocks.elementAt(i);
            if (block.type == type) {
                return block;
            }
        }
        throw new AssertionError("no platform of type " + type);
    }
    
    @Test
    public void job1_aLevelLoadsWithItsHud() {
        startLevel(this.game, 3);
        assertTrue(this.game.hasTimer);
        assertTrue(this.game.levelTimer > 230L);
        assertEquals(100, this.game.luntik.energy);
        assertEquals(this.game.luntik, this.game.entities.lastElement());
        assertTrue(this.game.blocks.size() > 20 && this.game.bonuses.size() > 3);
        place(this.game, 90, 10);
        waitFor("the exit hint", () -> this.game.exitVisible);
        quit(this.game);
    }
    
    @Test
    public void job2_walksJumpsLandsFallsAndTheCameraFollows() {
        startLevel(this.game, 0);
        final Luntik luntik = this.game.luntik;
        waitFor("the floor to spring back", () -> luntik.posY == 780);
        key(LEFT, () -> luntik.posX <= 70);
        key(UP, () -> luntik.posY < 760);
        waitFor("landing on the floor", () -> luntik.state == 1 && luntik.posY == 780);
        key(51, () -> luntik.posX > 74 && luntik.posY < 770);
        waitFor("landing", () -> luntik.state == 1);
        key(49, () -> luntik.posX < 70 && luntik.posY < 770);
        waitFor("landing", () -> luntik.state == 1);
        place(this.game, 140, 720);
        waitFor("landing on the platform above", () -> luntik.state == 1 && luntik.posY == 740 && luntik.platform != null);
        key(RIGHT, () -> luntik.state == 0);
        waitFor("falling to the floor", () -> luntik.state == 1 && luntik.posY == 780);
        assertEquals(480, this.game.cameraY);
        place(this.game, 65, 490);
        waitFor("the camera", () -> this.game.cameraY == 500 - 160);
        quit(this.game);
    }
    
    @Test
    public void job2_platformsCarryHimAndOneCrumblesAndComesBack() {
        startLevel(this.game, 0);
        final Luntik luntik = this.game.luntik;
        final Platform sideways = this.block(1);
        place(this.game, sideways.centerX, sideways.topY - 5);
        waitFor("riding sideways", () -> luntik.platform == sideways);
        final int x = luntik.posX;
        waitFor("being carried", () -> Math.abs(luntik.posX - x) > 12 && luntik.platform == sideways);
        final Platform lift = this.block(3);
        place(this.game, lift.centerX, lift.topY - 5);
        waitFor("riding the lift", () -> luntik.platform == lift);
        final int y = luntik.posY;
        waitFor("being lifted", () -> Math.abs(luntik.posY - y) > 12 && luntik.platform == lift && luntik.posY == lift.topY);
        final Platform crumbling = this.block(2);
        place(this.game, 145, crumbling.topY - 10);
        waitFor("the crumbling platform to shake", () -> crumbling.state == 1 && luntik.platform == crumbling);
        waitFor("the drop", () -> luntik.posY > crumbling.topY + 20);
        waitFor("it to crumble", () -> crumbling.state == 2);
        final long gone = this.game.now;
        waitFor("it to come back", () -> crumbling.state == 0);
        assertTrue(this.game.now - gone >= 5000L);
        quit(this.game);
    }
    
    @Test
    public void job3_pickupsScoreJumpHigherAndAddTime() {
        startLevel(this.game, 0);
        final Luntik luntik = this.game.luntik;
        place(this.game, 105, 690);
        waitFor("+50", () -> this.game.scoreTotal == 50);
        waitFor("the score counting up", () -> this.game.bestScore > 0 && this.game.bestScore < 50);
        waitFor("the count to end", () -> this.game.bestScore == 50);
        place(this.game, 105, 610);
        waitFor("+100", () -> this.game.scoreTotal == 150);
        place(this.game, 65, 490);
        waitFor("+500", () -> this.game.scoreTotal == 650);
        place(this.game, 165, 410);
        waitFor("the jump pickup", () -> this.game.countdown == 10L);
        waitFor("landing", () -> luntik.state == 1);
        key(UP, () -> luntik.posY < 420 - 60);
        waitFor("landing", () -> luntik.state == 1 && luntik.posY == 420);
        Creature jump = null;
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
        waitFor("a minute more", () -> this.game.levelTimer > 240L);
        quit(this.game);
    }
}
