import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * The home gate and the match menu's items screen, driven as a player from a new game's hub: the
 * turns run to the first home match, whose result files the gate message (21) with the gate it paid;
 * on the next match day the match menu's items button (left column, third row) opens the items
 * screen (0x4000003), whose back key returns to the match menu (256).
 */
public class GateTest {

    /** The gate message (type 21) in the message queue, or null. */
    private static byte[] gateMessage() {
        for (int i = 0; i < MenuScreen.recordStoreSize; i++) {
            byte[] r = MenuScreen.getMessage(i);
            if (r[0] == 21) {
                return r;
            }
        }
        return null;
    }

    @Test
    public void firstHomeGateIsPaidAndTheItemsScreenReturnsToTheMatchMenu() throws Exception {
        GameDriver.startToMainMenu();
        GameDriver.newGameToSeasonHub();

        byte[] gate = null;
        for (int i = 0; i < 40 && gate == null; i++) {
            GameDriver.playTurn();
            gate = gateMessage();
        }
        assertTrue("a home match files its gate message", gate != null);
        assertTrue("gate " + GameCanvas.readInt(gate, 1), GameCanvas.readInt(gate, 1) > 0);

        for (int i = 0; i < 40 && !GameCanvas.inPlay; i++) {
            GameDriver.playTurn();
        }
        GameDriver.tapHubEntry1();
        GameDriver.waitForScreen(256);
        GameDriver.tapUntil(80, 141, () -> MenuScreen.screenState == 0x4000003);
        assertEquals(0x4000003, MenuScreen.screenState);
        // The back key is taken once the screen has set up its list.
        GameDriver.keyUntil(-7, () -> MenuScreen.screenState != 0x4000003);
        assertEquals(256, MenuScreen.screenState);
    }
}
