import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * The season calendar, driven as a player: from a new game's season hub, the club menu shows the
 * season's fixtures calendar (2051), where a free pre-season day opens the club list (132) for a
 * friendly against the club chosen there, and leaves the club as it was; hub entry 1 runs the day's
 * turn (screen 136), which moves the date on; the first match day is announced (screen 133), and back
 * on the hub the same entry opens the match menu (256). The friendly is played against the chosen
 * club, and a played day picked on the calendar opens its preview (4194306), whose back leaves the
 * day and the round's winners as they were.
 */
public class CalendarTest {

    @Test
    public void turnsMoveTheDateToTheFirstMatchDay() throws Exception {
        GameDriver.startToMainMenu();
        GameDriver.newGameToSeasonHub();
        assertEquals(134, MenuScreen.screenState);
        assertEquals(0, GameCanvas.curMonth);
        assertEquals(0, GameCanvas.dialogState);
        assertEquals(2012, GameCanvas.currentYear);

        // The club menu (hub entry 3, 512) opens the season's fixtures calendar (its third row,
        // 2051); leaving it keeps the player's club and the date.
        short club = GameCanvas.emptyCode;
        GameDriver.tapUntil(205, 66, () -> MenuScreen.screenState == 512);
        GameDriver.tapUntil(245, 60, () -> MenuScreen.screenState == 2051);

        // Fire on the free pre-season day 0/2 opens the club list; a club other than ours (the
        // list's sixth), asked and answered yes, is the day's friendly.
        pickDay(2);
        GameDriver.waitFor(() -> MenuScreen.screenState == 132, 3000);
        assertEquals(132, MenuScreen.screenState);
        GameDriver.tapUntil(48, 168, () -> MenuScreen.scrollY == 5);
        short chosen = GameCanvas.teamSlots[MenuScreen.scrollY];
        assertNotEquals(club, chosen);
        GameDriver.keyUntil(-5, () -> MenuScreen.maxMoney == 1);
        GameDriver.keyUntil(-3, () -> MenuScreen.maxMoney == 4);
        GameDriver.keyUntil(-5, () -> MenuScreen.screenState == 2051);
        assertEquals(chosen, GameCanvas.slotFlags[2]);
        GameDriver.keyUntil(-7, () -> MenuScreen.screenState == 512);
        GameDriver.keyUntil(-7, () -> MenuScreen.screenState == 134);
        assertEquals(club, GameCanvas.emptyCode);
        assertEquals(0, GameCanvas.dialogState);

        // The new game's first day has no match: its turn moves the date one day on, to the
        // pre-season friendly, which the turn announces.
        GameDriver.tapHubEntry1();
        GameDriver.waitForScreen(133);
        assertEquals(133, MenuScreen.screenState);
        assertEquals(0, GameCanvas.curMonth);
        assertEquals(1, GameCanvas.dialogState);
        assertEquals(true, GameCanvas.inPlay);

        // The right soft key goes back to the hub, where entry 1 now opens the match menu.
        GameDriver.keyUntil(-7, () -> MenuScreen.screenState == 134);
        GameDriver.tapHubEntry1();
        GameDriver.waitForScreen(256);
        assertEquals(256, MenuScreen.screenState);
        assertEquals(1, GameCanvas.dialogState);

        // Day 1's match, then day 2's friendly, which the calendar records against the chosen
        // club; two turns on, the national cup's first round has been played on 0/5.
        GameDriver.playTurn();
        GameDriver.playTurn();
        assertEquals(3, GameCanvas.dialogState);
        assertEquals(club, GameCanvas.moveScores[8]);
        assertEquals(chosen, GameCanvas.moveScores[9]);
        GameDriver.playTurn();
        GameDriver.playTurn();
        assertEquals(5, GameCanvas.dialogState);
        short[] winners = GameCanvas.rowValuesA.clone();

        // Picked on the calendar, the played day opens its preview, which lists the round's clubs,
        // its winners among them; back on the hub the day and the winners kept for the next draw
        // are unchanged.
        GameDriver.tapUntil(205, 66, () -> MenuScreen.screenState == 512);
        GameDriver.tapUntil(245, 60, () -> MenuScreen.screenState == 2051);
        pickDay(5);
        GameDriver.waitFor(() -> MenuScreen.screenState == 4194306, 3000);
        assertEquals(4194306, MenuScreen.screenState);
        assertTrue(GameCanvas.cellCount >= 2);
        java.util.List<Short> listed = new java.util.ArrayList<>();
        for (int i = 0; i < GameCanvas.cellCount; i++) {
            assertNotEquals(-1, GameCanvas.cellCodes[i]);
            listed.add(GameCanvas.cellCodes[i]);
        }
        for (int i = 0; i < GameCanvas.cellCount >> 1; i++) {
            assertTrue(listed.contains(winners[i]));
        }
        GameDriver.keyUntil(-7, () -> MenuScreen.screenState == 2051);
        GameDriver.keyUntil(-7, () -> MenuScreen.screenState == 512);
        GameDriver.keyUntil(-7, () -> MenuScreen.screenState == 134);
        assertEquals(134, MenuScreen.screenState);
        assertEquals(0, GameCanvas.curMonth);
        assertEquals(5, GameCanvas.dialogState);
        assertArrayEquals(winners, GameCanvas.rowValuesA);
    }

    /**
     * On the calendar, the cursor moved by the side keys onto the given day of month 0 (page,
     * offset and cursor together name the day), then fire on it.
     */
    private static void pickDay(int day) throws InterruptedException {
        for (int i = 0; i < 20 && shownDay() != day; i++) {
            int at = shownDay();
            GameDriver.key(at < day ? -4 : -3);
            GameDriver.waitFor(() -> shownDay() != at, 1000);
        }
        assertEquals(day, shownDay());
        GameDriver.key(-5);
    }

    private static int shownDay() {
        return (GameCanvas.currentPage << 3) + GameCanvas.pageOffset + GameCanvas.scoreLeft;
    }
}
