import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * Transfers, driven as a player from a new game's hub: the store menu's third row (1037) opens the
 * club grid (1048579), a club's squad list (1048580) and a player's detail page (1048582), whose
 * button opens the bid screen (1048583) on the player's asking price. A bid above the club's money
 * is refused with its notice (734); one the money covers is confirmed, filed as the bid message
 * to the player's club, and the club answers it on the next turn.
 * The answer, opened in the inbox, leads to the player's contract offer (1048584) and its result page
 * (131075), whose back key returns to the inbox; once the player takes the contract and the club
 * signs him (his message 116), the next turn moves him: the money goes down by the fee, he joins
 * the squad and leaves the other club.
 */
public class TransferTest {

    private static int money() {
        return GameCanvas.getMaxHealth(GameCanvas.emptyCode);
    }

    /** The bid record (type 1) or the club's answer (type 2) for this player, or null. */
    private static byte[] offerFor(int type, int player) {
        for (int i = 0; i < MenuScreen.recordStoreSize; i++) {
            byte[] r = MenuScreen.getMessage(i);
            if (r[0] == type && GameCanvas.readShort(r, 3) == player
                    && (GameCanvas.readShort(r, 1) & 0xFFFF) == GameCanvas.emptyCode) {
                return r;
            }
        }
        return null;
    }

    /** A record of this type for this player, or null. */
    private static byte[] messageFor(int type, int player) {
        for (int i = 0; i < MenuScreen.recordStoreSize; i++) {
            byte[] r = MenuScreen.getMessage(i);
            if (r[0] == type && GameCanvas.readShort(r, 3) == player) {
                return r;
            }
        }
        return null;
    }

    @Test
    public void aBidTheMoneyCoversIsMadeAndOneItDoesNotIsRefused() throws Exception {
        GameDriver.startToMainMenu();
        GameDriver.newGameToHub();
        GameDriver.press(-5);
        GameDriver.press(-5);
        GameDriver.waitForScreen(134);
        Thread.sleep(1000);
        int money = money();
        int own = GameCanvas.countRowItems(GameCanvas.emptyCode);
        assertTrue(money > 0);

        // Hub entry 4, the store menu's third row, the grid's third club (club 2).
        GameDriver.tap(248, 166);
        GameDriver.waitForScreen(1037);
        GameDriver.tap(160, 168);
        GameDriver.waitForScreen(1048579);
        for (int i = 0; i < 5 && GameCanvas.cellCodes[GameCanvas.scoreLeft] != 2; i++) {
            GameDriver.tap(90, 125);
            GameDriver.waitFor(() -> GameCanvas.cellCodes[GameCanvas.scoreLeft] == 2, 2000);
        }
        GameDriver.press(-5);
        GameDriver.waitForScreen(1048580);
        assertEquals(2, GameCanvas.viewedTeam);
        // Its second player's detail page, then the page's button: the bid screen on his price.
        GameDriver.press(-2);
        GameDriver.press(-5);
        GameDriver.waitForScreen(1048582);
        int player = MenuScreen.scrollY;
        assertEquals(GameCanvas.getCellId(2, 1), player);
        GameDriver.tap(154, 165);
        GameDriver.waitForScreen(1048583);
        int price = GameCanvas.getCityRating(player);
        assertEquals(String.valueOf(price), GameCanvas.inputBuffer.toString());
        assertTrue(price > money);

        // The asking price is more than the money: fire shows the refusal, no bid is filed.
        GameDriver.press(-5);
        assertTrue(MenuScreen.backRequested);
        assertFalse(MenuScreen.busy);
        GameDriver.tap(154, 165);
        Thread.sleep(300);
        assertFalse(MenuScreen.backRequested);
        assertEquals(null, offerFor(1, player));

        // Back to the player, to the bid again, four steps down the price: 3150 gives 2150.
        GameDriver.press(-7);
        GameDriver.waitForScreen(1048580);
        GameDriver.press(-5);
        GameDriver.waitForScreen(1048582);
        GameDriver.tap(154, 165);
        GameDriver.waitForScreen(1048583);
        for (int i = 0; i < 4; i++) {
            GameDriver.press(-3);
        }
        int bid = Integer.parseInt(GameCanvas.inputBuffer.toString());
        assertTrue(bid <= money && bid < price);
        GameDriver.press(-5);
        assertTrue(MenuScreen.busy);
        // The confirm's first button (left, then fire) files the bid.
        GameDriver.press(-3);
        GameDriver.press(-5);
        GameDriver.waitForScreen(1048585);
        byte[] offer = offerFor(1, player);
        assertTrue(offer != null);
        assertEquals(bid, GameCanvas.readInt(offer, 5));
        assertEquals(2, GameCanvas.readShort(offer, 23));
        assertEquals(1, GameCanvas.getRecentTagRank(player));
        // Nothing is paid before the deal.
        assertEquals(money, money());
        assertEquals(own, GameCanvas.countRowItems(GameCanvas.emptyCode));

        // The next turn: the club answers the bid (type 2); a bid of 2150 against a value the club
        // sets below it is taken (byte 9 = 1).
        GameDriver.tap(154, 170);
        for (int i = 0; i < 4 && MenuScreen.screenState != 1037; i++) {
            GameDriver.press(-7);
        }
        GameDriver.waitForScreen(1037);
        GameDriver.press(-7);
        GameDriver.waitForScreen(134);
        GameDriver.tapHubEntry1();
        GameDriver.waitForScreen(133);
        byte[] answer = offerFor(2, player);
        assertTrue(answer != null);
        assertEquals(bid, GameCanvas.readInt(answer, 5));
        assertEquals(1, answer[9]);
        int theirs = GameCanvas.countRowItems(2);

        // The answer in the inbox: its first option opens the contract offer to the player.
        GameDriver.press(-7);
        GameDriver.waitForScreen(134);
        Thread.sleep(500);
        GameDriver.openInboxOn(answer);
        GameDriver.tap(199, 200);
        GameDriver.waitForScreen(1048584);
        assertEquals(player, MenuScreen.scrollY);
        // A wage near the budget's top, confirmed: the result page, whose back key returns to the inbox.
        for (int i = 0; i < 60 && Integer.parseInt(GameCanvas.inputBuffer.toString()) < GameCanvas.maxInputValue * 2 / 3; i++) {
            GameDriver.press(-4);
        }
        GameDriver.press(-5);
        assertTrue(MenuScreen.confirmOpen);
        GameDriver.press(-3);
        GameDriver.press(-5);
        GameDriver.waitForScreen(131075);
        GameDriver.press(-7);
        GameDriver.waitForScreen(1030);
        assertEquals(1030, MenuScreen.screenState);
        GameDriver.press(-7);
        GameDriver.waitForScreen(134);

        // The player's answer comes with the turns; his yes is the club's message 116, to sign.
        byte[] signing = null;
        for (int i = 0; i < 4 && signing == null; i++) {
            GameDriver.playTurn();
            signing = messageFor(116, player);
        }
        assertTrue(signing != null);
        GameDriver.openInboxOn(signing);
        GameDriver.tap(199, 200);
        Thread.sleep(500);
        assertEquals(1, signing[20]);
        GameDriver.press(-7);
        GameDriver.waitForScreen(134);
        for (int i = 0; i < 3 && GameCanvas.getOwnerId(player) != GameCanvas.emptyCode; i++) {
            GameDriver.playTurn();
        }
        assertEquals(GameCanvas.emptyCode, GameCanvas.getOwnerId(player));
        assertEquals(own + 1, GameCanvas.countRowItems(GameCanvas.emptyCode));
        assertEquals(theirs - 1, GameCanvas.countRowItems(2));
        assertEquals(money - bid, money());
    }
}
