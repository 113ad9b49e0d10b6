import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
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

    // Named to run last: from a new game's season hub into the shop, where buying an item the
    // cash does not cover offers a top-up pack; its confirm starts the SMS purchase, which is
    // answered not paid, and so does a pack picked from the top-up list the dialog opens. Back on
    // the hub, with nothing pending, its coin buttons open the top-up lists, not the code entry.
    @Test
    public void thenShopPurchaseIsAnsweredNotPaid() throws Exception {
        GameDriver.newGameToSeasonHub();
        // Hub entry 8 opens the shop, whose second frame puts the list on its first page.
        GameDriver.tapUntil(146, 181, () -> MenuScreen.screenState == 67108869);
        assertTrue(GameDriver.waitFor(() -> MenuScreen.initStep > 0 && !MenuScreen.canExit, 5000));
        // Each purchase takes its own select and tap: the second item's first tap selects it and
        // the next buys it; a tap after the purchase only selects it again, and so does the first
        // tap on that place once the right key has moved on to the second page (item 6). Each
        // select is waited on until the frame that took the tap's release has run to its end.
        int coins = MenuScreen.cashBase;
        GameDriver.tap(265, 85);
        assertTrue(selected(2));
        assertEquals(coins, MenuScreen.cashBase);
        GameDriver.tap(265, 85);
        assertTrue(GameDriver.waitFor(() -> MenuScreen.cashBase < coins, 3000));
        int left = MenuScreen.cashBase;
        GameDriver.tap(265, 85);
        assertTrue(selected(2));
        assertEquals(left, MenuScreen.cashBase);
        for (int i = 0; i < 4; i++) {
            GameDriver.key(-4);
        }
        assertEquals(2, GameCanvas.currentPage);
        assertEquals(1, MenuScreen.activeMode);
        GameDriver.tap(265, 85);
        assertTrue(selected(6));
        assertEquals(left, MenuScreen.cashBase);
        GameDriver.tap(265, 85);
        assertTrue(GameDriver.waitFor(() -> MenuScreen.cashBase < left, 3000));
        int cash = MenuScreen.cashBase;
        int money = MenuScreen.coinBase;
        byte[] inventory = (byte[]) GameCanvas.inventory.clone();
        // The last page holds the dearest item: pick it (first tap selects, second buys).
        for (int i = 0; i < 30 && GameCanvas.currentPage != GameCanvas.pageCount; i++) {
            GameDriver.key(-4);
        }
        assertEquals(GameCanvas.pageCount, GameCanvas.currentPage);
        for (int i = 0; i < 10 && !MenuScreen.backRequested; i++) {
            GameDriver.tap(160, 85);
            GameDriver.waitFor(() -> MenuScreen.backRequested, 800);
        }
        assertTrue(MenuScreen.backRequested);
        // The top-up offer, then its confirm with the left soft key.
        assertTrue(GameDriver.tapUntil(88, 168, () -> MenuScreen.confirmOpen));
        GameDriver.keyUntil(-6, () -> !MenuScreen.confirmOpen);
        assertTrue(GameDriver.waitFor(() -> !MenuScreen.confirmOpen && SmsState.errorCode == -1, 20000));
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
        assertTrue(GameDriver.tapUntil(240, 160, () -> MenuScreen.screenState == 67108865));
        int pack = SmsState.productId == 4 ? 1 : 4;
        GameDriver.tap(pack == 4 ? 240 : 88, pack == 4 ? 170 : 80);
        assertTrue(GameDriver.waitFor(() -> SmsState.productId == pack && SmsState.errorCode == -1, 20000));
        assertEquals(cash, MenuScreen.cashBase);
        assertArrayEquals(inventory, GameCanvas.inventory);
        assertTrue(GameDriver.keyUntil(-7, () -> MenuScreen.screenState == 67108869));
        // The hub's '*' opens the money packs and '#' the coin packs; back returns to the hub.
        assertTrue(GameDriver.keyUntil(-7, () -> MenuScreen.screenState == 134));
        assertTrue(GameDriver.keyUntil(42, () -> MenuScreen.screenState == 67108866));
        assertTrue(GameDriver.keyUntil(-7, () -> MenuScreen.screenState == 134));
        assertTrue(GameDriver.keyUntil(35, () -> MenuScreen.screenState == 67108865));
        assertEquals(cash, MenuScreen.cashBase);
        assertEquals(money, MenuScreen.coinBase);
    }

    /** Whether a frame took the tap's release and the shop's selected item (offerCount) is item. */
    private static boolean selected(int item) throws InterruptedException {
        boolean taken = GameDriver.waitFor(() -> !GameDriver.releasePending()
                && GameDriver.menuInt("offerCount") == item, 3000);
        GameDriver.frames(1);
        return taken;
    }
}
