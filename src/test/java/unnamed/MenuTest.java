package unnamed;

import static org.junit.Assert.assertEquals;
import static unnamed.Emulator.*;

import org.junit.Test;

public class MenuTest
{
    @Test
    public void logosFadeLoadingRunsAndTheMenuOpensWithMusic() {
        final LuntikGameCanvas game = start();
        waitFor("the first logo", () -> game.screenState == 112);
        waitFor("the second logo", () -> game.screenState == 115);
        waitFor("the loading bar", () -> game.screenState == 117);
        waitFor("the menu", () -> game.screenState == 1);
        System.out.println("lineHeight " + game.font.lineHeight);
        assertEquals(100, game.loadPercent);
        assertEquals(6, game.menuItems.size());
        waitFor("menu music", () -> game.sound.players[0].getState() == javax.microedition.media.Player.STARTED);
    }
}
