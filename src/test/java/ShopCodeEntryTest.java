import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The shop's code entry (screen 67108868) opens only while a sent purchase message waits for its
 * code. The SMS stand-in never sends one, so no player path reaches it: the hub's coin buttons open
 * the top-up lists instead, and a pack picked there leaves nothing pending and nothing paid.
 */
public class ShopCodeEntryTest {

    @BeforeClass
    public static void start() throws Exception {
        GameDriver.startToMainMenu();
        GameDriver.newGameToHub();
        GameDriver.press(-5);
        GameDriver.press(-5);
        GameDriver.waitForScreen(134);
    }

    @Test
    public void coinButtonsOpenTopUpWhileNothingIsPending() throws Exception {
        assertEquals(134, MenuScreen.screenState);
        int cash = MenuScreen.cashBase;
        int money = MenuScreen.coinBase;
        // '*' is the money-pack button; fire buys the first pack, whose message is not sent.
        GameDriver.press(42);
        GameDriver.waitForScreen(67108866);
        assertEquals(67108866, MenuScreen.screenState);
        GameDriver.press(-5);
        assertTrue(GameDriver.waitFor(() -> SmsState.productId == 1 && SmsState.errorCode == -1, 20000));
        assertFalse(SmsState.sending);
        GameDriver.press(-7);
        GameDriver.waitForScreen(134);
        assertEquals(134, MenuScreen.screenState);
        // With nothing pending, '#' opens the coin packs, not the code entry.
        GameDriver.press(35);
        GameDriver.waitForScreen(67108865);
        assertEquals(67108865, MenuScreen.screenState);
        assertEquals(cash, MenuScreen.cashBase);
        assertEquals(money, MenuScreen.coinBase);
    }
}
