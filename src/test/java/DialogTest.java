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
        GameDriver.newGameToHub();
        GameDriver.press(-5);
        GameDriver.press(-5);
        GameDriver.waitForScreen(134);
    }

    private static void openQuitConfirm() throws InterruptedException {
        for (int i = 0; i < 5 && !MenuScreen.confirmOpen; i++) {
            GameDriver.tap(38, 220);
            Thread.sleep(800);
        }
    }

    @Test
    public void quitConfirmAnsweredNoThenYes() throws Exception {
        assertEquals(134, MenuScreen.screenState);
        openQuitConfirm();
        assertTrue(MenuScreen.confirmOpen);
        // "No", preselected, is the left button.
        GameDriver.tap(70, 170);
        Thread.sleep(800);
        assertFalse(MenuScreen.confirmOpen);
        assertEquals(134, MenuScreen.screenState);

        openQuitConfirm();
        assertTrue(MenuScreen.confirmOpen);
        GameDriver.press(-3);
        GameDriver.press(-5);
        GameDriver.waitForScreen(32);
        assertEquals(32, MenuScreen.screenState);
    }
}
