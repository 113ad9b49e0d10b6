import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Starts GloftRFM3 in MicroEmulator without a window, the way the README's start does, and follows
 * the game's own loop from the logo and loading through the title to the main menu.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class GameStartTest {

    @BeforeClass
    public static void start() throws Exception {
        GameDriver.startToMainMenu();
    }

    @Test
    public void startReachesMainMenu() {
        assertEquals(2, GameCanvas.gameState);
        assertEquals(32, MenuScreen.screenState);
    }

    // Named to run last: from a new game's season hub into the shop, where buying an item the cash
    // does not cover offers a top-up pack; its confirm starts the SMS purchase, which is answered not
    // paid, and so does a pack picked from the top-up list the dialog opens.
    @Test
    public void thenShopPurchaseIsAnsweredNotPaid() throws Exception {
        GameDriver.newGameToSeasonHub();
        // Hub entry 8 opens the shop.
        for (int i = 0; i < 5 && MenuScreen.screenState == 134; i++) {
            GameDriver.tap(146, 181);
            GameDriver.waitForScreen(67108869);
        }
        int cash = MenuScreen.cashBase;
        byte[] inventory = (byte[]) GameCanvas.inventory.clone();
        // The last page holds the dearest item: pick it (first tap selects, second buys).
        for (int i = 0; i < 16; i++) {
            GameDriver.press(-4);
        }
        for (int i = 0; i < 10 && !MenuScreen.backRequested; i++) {
            GameDriver.tap(160, 85);
            Thread.sleep(800);
        }
        assertTrue(MenuScreen.backRequested);
        // The top-up offer, then its confirm with the left soft key.
        for (int i = 0; i < 10 && !MenuScreen.confirmOpen; i++) {
            GameDriver.tap(88, 168);
            Thread.sleep(500);
        }
        assertTrue(MenuScreen.confirmOpen);
        GameDriver.press(-6);
        long end = System.currentTimeMillis() + 20000;
        while (SmsState.errorCode == 0 && System.currentTimeMillis() < end) {
            Thread.sleep(100);
        }
        Thread.sleep(500);
        assertEquals(-1, SmsState.errorCode);
        assertFalse(SmsState.sent);
        assertFalse(MenuScreen.buying);
        assertEquals(cash, MenuScreen.cashBase);
        assertArrayEquals(inventory, GameCanvas.inventory);
        assertEquals(67108869, MenuScreen.screenState);
        // The dialog's second button opens the coin-pack list; a pack other than the one the
        // dialog's confirm sent (the first or the fourth) is picked, its purchase is answered not
        // paid, and back returns to the shop.
        for (int i = 0; i < 10 && !MenuScreen.backRequested; i++) {
            GameDriver.tap(160, 85);
            GameDriver.waitFor(() -> MenuScreen.backRequested, 800);
        }
        assertTrue(MenuScreen.backRequested);
        GameDriver.tap(240, 160);
        GameDriver.waitForScreen(67108865);
        assertEquals(67108865, MenuScreen.screenState);
        int pack = SmsState.productId == 4 ? 1 : 4;
        GameDriver.tap(pack == 4 ? 240 : 88, pack == 4 ? 170 : 80);
        assertTrue(GameDriver.waitFor(() -> SmsState.productId == pack && SmsState.errorCode == -1, 20000));
        assertFalse(SmsState.sending);
        assertEquals(cash, MenuScreen.cashBase);
        assertArrayEquals(inventory, GameCanvas.inventory);
        GameDriver.press(-7);
        GameDriver.waitForScreen(67108869);
        assertEquals(67108869, MenuScreen.screenState);
        assertEquals(cash, MenuScreen.cashBase);
    }
}
