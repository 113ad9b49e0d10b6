import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * A confirm dialog (MenuScreen.drawMessageBox) answered both ways as a player does: the season hub's
 * quit confirm (hub entry 9) answered "no" by a tap on its left button stays on the hub; answered
 * "yes" by the keys (left to the first button, then fire) it leaves the season for the main menu.
 */
public class DialogTest {

    @BeforeClass
    public static void start() throws Exception {
        GameDriver.startToMainMenu();
        GameDriver.newGameToSeasonHub();
    }

    private static void openQuitConfirm() throws InterruptedException {
        GameDriver.tapUntil(38, 220, () -> MenuScreen.confirmOpen);
    }

    @Test
    public void quitConfirmAnsweredNoThenYes() throws Exception {
        assertEquals(134, MenuScreen.screenState);
        openQuitConfirm();
        assertTrue(MenuScreen.confirmOpen);
        // "No", preselected, is the left button.
        GameDriver.tapUntil(70, 170, () -> !MenuScreen.confirmOpen);
        assertFalse(MenuScreen.confirmOpen);
        assertEquals(134, MenuScreen.screenState);

        openQuitConfirm();
        assertTrue(MenuScreen.confirmOpen);
        // Left selects the first button (gameSpeed 0), "yes"; fire answers it.
        GameDriver.keyUntil(-3, () -> MenuScreen.gameSpeed == 0);
        GameDriver.keyUntil(-5, () -> MenuScreen.screenState == 32);
        assertEquals(32, MenuScreen.screenState);
    }
}
