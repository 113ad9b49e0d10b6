import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * A player sold, driven as a player from a new game's hub: in the first months other clubs bid for
 * players of the user's club (message 4); the bid, opened in the inbox on its day, leads to the
 * sale page (1048590) on the bid's amount, whose fire asks that price. On the next turns the club
 * takes it and the player moves: the money goes up by the price, he leaves the squad and joins the
 * bidding club.
 */
public class SaleTest {

    private static int money() {
        return GameCanvas.getMaxHealth(GameCanvas.emptyCode);
    }

    /** Another club's bid, of this day, for a player of the user's club, not answered yet. */
    private static byte[] freshBid() {
        for (int i = 0; i < MenuScreen.recordStoreSize; i++) {
            byte[] r = MenuScreen.getMessage(i);
            if (r[0] == 4 && (GameCanvas.readShort(r, 23) & 0xFFFF) == GameCanvas.emptyCode && r[16] == 0 && r[20] == -1) {
                return r;
            }
        }
        return null;
    }

    @Test
    public void anotherClubsBidIsTakenAndThePlayerMoves() throws Exception {
        GameDriver.startToMainMenu();
        GameDriver.newGameToSeasonHub();

        byte[] bid = null;
        for (int i = 0; i < 14 && bid == null; i++) {
            GameDriver.playTurn();
            bid = freshBid();
        }
        assertTrue(bid != null);
        int player = GameCanvas.readShort(bid, 3);
        int club = GameCanvas.readShort(bid, 1);
        int price = GameCanvas.readInt(bid, 5);
        int money = money();
        int own = GameCanvas.countRowItems(GameCanvas.emptyCode);
        assertEquals(GameCanvas.emptyCode, GameCanvas.getOwnerId(player));

        // The bid's first option opens the sale page on its amount; fire asks that price.
        GameDriver.openInboxOn(bid);
        GameDriver.tapUntil(199, 200, () -> MenuScreen.screenState == 1048590);
        assertEquals(String.valueOf(price), GameCanvas.inputBuffer.toString());
        GameDriver.keyUntil(-5, () -> MenuScreen.screenState == 133);
        GameDriver.keyUntil(-7, () -> MenuScreen.screenState == 134);

        for (int i = 0; i < 4 && GameCanvas.getOwnerId(player) == GameCanvas.emptyCode; i++) {
            GameDriver.playTurn();
        }
        assertEquals(club, GameCanvas.getOwnerId(player));
        assertEquals(own - 1, GameCanvas.countRowItems(GameCanvas.emptyCode));
        assertEquals(money + price, money());
    }
}
