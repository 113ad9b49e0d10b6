import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * Transfers, driven as a player from a new game's hub: the store menu's third row (1037) opens the
 * club grid (1048579), a club's squad list (1048580) and a player's detail page (1048582), whose
 * button opens the bid screen (1048583) on the player's asking price. A bid above the club's money
 * is refused with its notice (734). A bid for a player with an id past the 252 clubs' (club 12's
 * first, 252), typed digit by digit, is confirmed and filed as the bid message to his club; the
 * offers list (1031) names him and opens his offer (1048598), and a bid below a player's value is
 * filed too. The clubs answer on the next turn. The refusal's first option in the inbox opens a bid
 * screen typing the digits pressed, whose filed bid returns to the inbox (1030). The taken bid's
 * answer, opened in the inbox, leads to the player's contract offer (1048584) and its result page
 * (131075), whose back key returns to the inbox. A wage over the budget, offered to another player
 * of the club, files record 23; the next turn marks his offer failed and his club keeps its whole
 * squad. Once the player takes the contract and the club signs him (his message 116), the next turn
 * moves him: the money goes down by the fee, he joins the squad and leaves the other club, and his
 * bid flag is cleared. A squad of 28 takes no one more.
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

    /**
     * A key held 150 ms, as a player presses it; returns once the frames have taken its
     * release.
     */
    private static void press150(int key) throws InterruptedException {
        GloftRFM3.screen.keyPressed(key);
        Thread.sleep(150);
        GloftRFM3.screen.keyReleased(key);
        GameDriver.waitFor(() -> GameCanvas.saveFlag == GameCanvas.scoreHigh, 5000);
        GameDriver.frames(2);
    }

    /** From the club grid: the player on this row of the cursor's club, his bid screen. */
    private static int openBid(int row) throws InterruptedException {
        GameDriver.keyUntil(-5, () -> MenuScreen.screenState == 1048580);
        for (int i = 0; i < row; i++) {
            int at = GameCanvas.cursorIndex;
            GameDriver.keyUntil(-2, () -> GameCanvas.cursorIndex != at);
        }
        GameDriver.keyUntil(-5, () -> MenuScreen.screenState == 1048582);
        GameDriver.tapUntil(154, 165, () -> MenuScreen.screenState == 1048583);
        return MenuScreen.scrollY;
    }

    /**
     * On the bid or contract screen: '#' turns on digit entry, left deletes the amount, each 150 ms
     * press types its digit once and '#' again turns digit entry off.
     */
    private static void typeDigits(String typed) throws InterruptedException {
        GameDriver.keyUntil(35, () -> GameCanvas.digitEntry);
        for (int i = 0; i < 6 && GameCanvas.inputBuffer.length() > 0; i++) {
            int at = GameCanvas.inputBuffer.length();
            GameDriver.keyUntil(-3, () -> GameCanvas.inputBuffer.length() < at);
        }
        assertEquals("", GameCanvas.inputBuffer.toString());
        for (int i = 0; i < typed.length(); i++) {
            press150(typed.charAt(i));
            assertEquals(typed.substring(0, i + 1), GameCanvas.inputBuffer.toString());
        }
        GameDriver.keyUntil(35, () -> !GameCanvas.digitEntry);
    }

    /**
     * On the bid screen: the bid typed; fire asks to confirm and the confirm's first button (left
     * selects it, gameSpeed 0, then fire) files the bid.
     */
    private static void typeBid(String typed) throws InterruptedException {
        typeDigits(typed);
        GameDriver.keyUntil(-5, () -> MenuScreen.busy);
        assertTrue(MenuScreen.busy);
        GameDriver.keyUntil(-3, () -> MenuScreen.gameSpeed == 0);
        GameDriver.keyUntil(-5, () -> MenuScreen.screenState == 1048585);
        assertEquals(1048585, MenuScreen.screenState);
    }

    /** From the filed bid's page back to the store menu (1037). */
    private static void backToStore() throws InterruptedException {
        GameDriver.tap(154, 170);
        for (int i = 0; i < 4 && MenuScreen.screenState != 1037; i++) {
            int at = MenuScreen.screenState;
            GameDriver.key(-7);
            GameDriver.waitFor(() -> MenuScreen.screenState != at, 3000);
        }
        GameDriver.waitForScreen(1037);
    }

    @Test
    public void aBidTheMoneyCoversIsMadeAndOneItDoesNotIsRefused() throws Exception {
        GameDriver.startToMainMenu();
        GameDriver.newGameToSeasonHub();
        int money = money();
        int own = GameCanvas.countRowItems(GameCanvas.emptyCode);
        assertTrue(money > 0);

        // Hub entry 4, the store menu's third row, the grid's third club (club 2).
        GameDriver.tapUntil(248, 166, () -> MenuScreen.screenState == 1037);
        GameDriver.tapUntil(160, 168, () -> MenuScreen.screenState == 1048579);
        // The grid's first frames draw its touch areas; a tap before them hits the league tabs.
        GameDriver.frames(8);
        GameDriver.tapUntil(90, 125, () -> GameCanvas.cellBackup[GameCanvas.scoreLeft] == 2);
        GameDriver.keyUntil(-5, () -> MenuScreen.screenState == 1048580);
        assertEquals(2, GameCanvas.viewedTeam);
        // Its second player's detail page, then the page's button: the bid screen on his price.
        int top = GameCanvas.cursorIndex;
        GameDriver.keyUntil(-2, () -> GameCanvas.cursorIndex != top);
        GameDriver.keyUntil(-5, () -> MenuScreen.screenState == 1048582);
        int player = MenuScreen.scrollY;
        assertEquals(GameCanvas.getCellId(2, 1), player);
        GameDriver.tapUntil(154, 165, () -> MenuScreen.screenState == 1048583);
        int price = GameCanvas.getCityRating(player);
        assertEquals(String.valueOf(price), GameCanvas.inputBuffer.toString());
        assertTrue(price > money);

        // The asking price is more than the money: fire shows the refusal, no bid is filed.
        GameDriver.keyUntil(-5, () -> MenuScreen.backRequested);
        assertTrue(MenuScreen.backRequested);
        assertFalse(MenuScreen.busy);
        GameDriver.tapUntil(154, 165, () -> !MenuScreen.backRequested);
        assertFalse(MenuScreen.backRequested);
        assertEquals(null, offerFor(1, player));

        // Back to the grid, to club 12 (the slots page down by rows: 2, 8, 16, then row 3's
        // first), its first player, 252, whose price the money covers.
        GameDriver.keyUntil(-7, () -> MenuScreen.screenState == 1048580);
        GameDriver.keyUntil(-7, () -> MenuScreen.screenState == 1048579);
        GameDriver.tapUntil(90, 125, () -> GameCanvas.scoreLeft == 2);
        GameDriver.keyUntil(-2, () -> GameCanvas.scoreLeft == 8);
        GameDriver.keyUntil(-2, () -> GameCanvas.scoreLeft == 16);
        GameDriver.tapUntil(15, 126, () -> GameCanvas.scoreLeft == 12);
        GameDriver.keyUntil(-5, () -> MenuScreen.screenState == 1048580);
        assertEquals(12, GameCanvas.viewedTeam);
        GameDriver.keyUntil(-5, () -> MenuScreen.screenState == 1048582);
        player = MenuScreen.scrollY;
        assertEquals(252, player);
        GameDriver.tapUntil(154, 165, () -> MenuScreen.screenState == 1048583);
        price = GameCanvas.getCityRating(player);
        assertEquals(String.valueOf(price), GameCanvas.inputBuffer.toString());
        // A bid of a hundred above the price, typed digit by digit.
        String typed = String.valueOf(price / 100 * 100 + 100);
        int bid = Integer.parseInt(typed);
        assertTrue(bid <= money);
        typeBid(typed);
        byte[] offer = offerFor(1, player);
        assertTrue(offer != null);
        assertEquals(bid, GameCanvas.readInt(offer, 5));
        assertEquals(12, GameCanvas.readShort(offer, 23));
        assertEquals(1, GameCanvas.getRecentTagRank(player));
        // Nothing is paid before the deal.
        assertEquals(money, money());
        assertEquals(own, GameCanvas.countRowItems(GameCanvas.emptyCode));
        // The filed bid's button returns to club 12's list: a bid above its third player's price.
        GameDriver.tapUntil(154, 170, () -> MenuScreen.screenState == 1048580);
        int unpaid = openBid(2);
        typeBid(String.valueOf(GameCanvas.getCityRating(unpaid) / 100 * 100 + 100));
        assertEquals(12, GameCanvas.readShort(offerFor(1, unpaid), 23));

        backToStore();
        // The store menu's first row, the offers list: its first row is the player, whose offer
        // opens.
        GameDriver.tapUntil(160, 78, () -> MenuScreen.screenState == 1031);
        assertEquals(2, MenuScreen.itemCount3);
        assertEquals(player, MenuScreen.eventQueue[0] & 0x7fff);
        assertTrue(GameDriver.keyUntil(-5, () -> MenuScreen.screenState == 1048598));
        assertEquals(player, MenuScreen.scrollY);
        assertTrue(GameDriver.keyUntil(-7, () -> MenuScreen.screenState == 1031));
        assertTrue(GameDriver.keyUntil(-7, () -> MenuScreen.screenState == 1037));
        // The club grid after the offer: its tabs step. Club 2's second player again: a bid below
        // his value, which the money covers, is filed; the back keys leave to the store menu.
        GameDriver.tapUntil(160, 168, () -> MenuScreen.screenState == 1048579);
        GameDriver.frames(8);
        assertTrue(GameDriver.keyUntil(-4, () -> GameCanvas.scoreLeft == 1));
        GameDriver.tapUntil(90, 125, () -> GameCanvas.cellBackup[GameCanvas.scoreLeft] == 2);
        int low = openBid(1);
        assertTrue(money / 200 * 100 < GameCanvas.getCityRating(low));
        typeBid(String.valueOf(money / 200 * 100));
        assertTrue(offerFor(1, low) != null);
        backToStore();
        assertEquals(1037, MenuScreen.screenState);
        GameDriver.keyUntil(-7, () -> MenuScreen.screenState == 134);

        // The next turn: the club answers the bid (type 2); a bid at or above the player's value
        // is taken (byte 9 = 1).
        GameDriver.tapHubEntry1();
        GameDriver.waitForScreen(133);
        byte[] answer = offerFor(2, player);
        assertTrue(answer != null);
        assertEquals(bid, GameCanvas.readInt(answer, 5));
        assertEquals(1, answer[9]);
        int theirs = GameCanvas.countRowItems(12);

        // The refusal of the low bid (byte 9 = 0), read in the inbox: its first option opens the
        // bid screen on him, where a bid typed holds the digits pressed and is filed; the filed
        // bid's button returns to the inbox.
        byte[] refusal = offerFor(2, low);
        assertTrue(refusal != null);
        assertEquals(0, refusal[9]);
        GameDriver.keyUntil(-7, () -> MenuScreen.screenState == 134);
        GameDriver.openInboxOn(refusal);
        GameDriver.tapUntil(199, 200, () -> MenuScreen.screenState == 1048583);
        assertEquals(low, MenuScreen.scrollY);
        typeBid(String.valueOf(money / 300 * 100));
        assertEquals(money / 300 * 100, GameCanvas.readInt(offerFor(1, low), 5));
        GameDriver.tapUntil(154, 170, () -> MenuScreen.screenState != 1048585);
        assertEquals(1030, MenuScreen.screenState);
        GameDriver.keyUntil(-7, () -> MenuScreen.screenState == 134);

        // The third player's bid is taken too; his contract offer, a wage over the budget.
        byte[] over = offerFor(2, unpaid);
        assertEquals(1, over[9]);
        GameDriver.openInboxOn(over);
        GameDriver.tapUntil(199, 200, () -> MenuScreen.screenState == 1048584);
        assertEquals(unpaid, MenuScreen.scrollY);
        typeDigits("99999");
        // The years row chosen (down); the next contract offer opens on the wage row again.
        assertTrue(GameDriver.keyUntil(-2, () -> GameDriver.menuInt("bidRow") == 1));
        GameDriver.keyUntil(-5, () -> MenuScreen.confirmOpen);
        GameDriver.keyUntil(-3, () -> MenuScreen.gameSpeed == 0);
        GameDriver.keyUntil(-5, () -> MenuScreen.screenState == 131075);
        assertTrue(messageFor(23, unpaid) != null);
        GameDriver.keyUntil(-7, () -> MenuScreen.screenState == 1030);
        GameDriver.keyUntil(-7, () -> MenuScreen.screenState == 134);

        // The answer in the inbox: its first option opens the contract offer to the player.
        GameDriver.openInboxOn(answer);
        GameDriver.tapUntil(199, 200, () -> MenuScreen.screenState == 1048584);
        assertEquals(player, MenuScreen.scrollY);
        GameDriver.waitFor(() -> GameDriver.menuInt("bidRow") == 0, 2000);
        assertEquals(0, GameDriver.menuInt("bidRow"));
        // A wage near the budget's top, confirmed: the result page, whose back key returns to the
        // inbox.
        for (int i = 0; i < 60 && Integer.parseInt(GameCanvas.inputBuffer.toString()) < GameCanvas.maxInputValue * 2 / 3; i++) {
            String at = GameCanvas.inputBuffer.toString();
            GameDriver.key(-4);
            GameDriver.waitFor(() -> !GameCanvas.inputBuffer.toString().equals(at), 2000);
        }
        GameDriver.keyUntil(-5, () -> MenuScreen.confirmOpen);
        assertTrue(MenuScreen.confirmOpen);
        GameDriver.keyUntil(-3, () -> MenuScreen.gameSpeed == 0);
        GameDriver.keyUntil(-5, () -> MenuScreen.screenState == 131075);
        GameDriver.keyUntil(-7, () -> MenuScreen.screenState == 1030);
        assertEquals(1030, MenuScreen.screenState);
        GameDriver.keyUntil(-7, () -> MenuScreen.screenState == 134);

        // The player's answer comes with the turns; his yes is the club's message 116, to sign.
        byte[] signing = null;
        for (int i = 0; i < 4 && signing == null; i++) {
            GameDriver.playTurn();
            signing = messageFor(116, player);
        }
        assertTrue(signing != null);
        // The wage turned down marks the third player's offer failed; club 12 keeps its squad.
        assertEquals(theirs, GameCanvas.countRowItems(12));
        assertEquals(2, GameCanvas.getRecentTagRank(unpaid));
        GameDriver.openInboxOn(signing);
        byte[] sign = signing;
        GameDriver.tapUntil(199, 200, () -> sign[20] == 1);
        assertEquals(1, signing[20]);
        GameDriver.keyUntil(-7, () -> MenuScreen.screenState == 134);
        for (int i = 0; i < 3 && GameCanvas.getOwnerId(player) != GameCanvas.emptyCode; i++) {
            GameDriver.playTurn();
        }
        assertEquals(GameCanvas.emptyCode, GameCanvas.getOwnerId(player));
        assertEquals(own + 1, GameCanvas.countRowItems(GameCanvas.emptyCode));
        assertEquals(theirs - 1, GameCanvas.countRowItems(12));
        assertEquals(money - bid, money());
        assertEquals(0, GameCanvas.getPlayerFlags(player));

        // A full squad (28 players) takes no one more: the transfer is refused with code 0.
        while (GameCanvas.countRowItems(GameCanvas.emptyCode) < 28) {
            GameLoader.removeAndShift(GameCanvas.getCellId(13, 0), GameCanvas.emptyCode);
        }
        int next = GameCanvas.getCellId(12, 0);
        assertEquals(0, GameCanvas.attemptTransfer(next, 12, GameCanvas.emptyCode, 0, 0, 0));
        assertEquals(12, GameCanvas.getOwnerId(next));
    }
}
