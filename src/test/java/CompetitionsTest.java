import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * The competitions menu (2055, hub entry 6), driven as a player after the turns up to the national
 * cup's first round day: its rows are touched. The table page (row 0) scrolls the club's league
 * down to its last club; on the fixtures page (row 1) the national cup's first round shows its
 * played ties and its rounds step to the final and back, leaving the sound setting and the squad
 * and line-up lists' cursor alone; the info page (row 2) opens; back leaves each page for 2055 and
 * 2055 for the hub, where the round's stored winners stand.
 */
public class CompetitionsTest {

    @Test
    public void tableScrollsToItsLastClubAndCupRoundsStepToTheFinal() throws Exception {
        GameDriver.startToMainMenu();
        GameDriver.newGameToSeasonHub();
        assertEquals(134, MenuScreen.screenState);
        // Turns up to the national cup's first round day (type 2, round 0), whose ties are played
        // without the club.
        for (int i = 0; i < 10 && !(GameCanvas.difficulty2 == 2 && GameCanvas.rowsLeft == 0); i++) {
            GameDriver.playTurn();
        }
        assertEquals(2, GameCanvas.difficulty2);
        assertEquals(0, GameCanvas.rowsLeft);
        openCompetitions();

        // Row 0, the table page: the club's league, six rows shown; down steps four rows until
        // the last club is in the window, and a further down leaves the table there.
        openRow(0, 4194304);
        assertEquals(GameCanvas.levelA, GameCanvas.shownTeam);
        int clubs = GameCanvas.groupSizes[GameCanvas.levelA];
        for (int i = 0; i < 8 && GameCanvas.scrollY + 6 < clubs; i++) {
            int before = GameCanvas.scrollY;
            GameDriver.press(-2);
            GameDriver.waitFor(() -> GameCanvas.scrollY != before, 2000);
        }
        assertTrue(GameCanvas.scrollY > 0);
        assertTrue(GameCanvas.scrollY + 6 >= clubs);
        int last = GameCanvas.scrollY;
        GameDriver.press(-2);
        assertEquals(last, GameCanvas.scrollY);
        backTo(2055);

        // Row 1, the fixtures page: right twice to the national cup, fire gives the arrows to its
        // rounds, right steps them to the final (round 9, two clubs) and left back from it.
        int sound = MenuScreen.soundMode;
        int listCursor = GameCanvas.cursorIndex;
        openRow(1, 4194306);
        for (int i = 0; i < 4 && GameCanvas.boardMode != 2; i++) {
            GameDriver.press(-4);
            GameDriver.waitFor(() -> GameCanvas.boardMode == 2, 2000);
        }
        assertEquals(2, GameCanvas.boardMode);
        GameDriver.keyUntil(-5, () -> MenuScreen.recordTotal == 1);
        assertEquals(1, MenuScreen.recordTotal);
        // The national cup's round 0, played today: each of its four ties has its stored score
        // (no draw) and its winner is the qualifier of its place.
        for (int i = 0; i < 4 && GameCanvas.rowsLeft > 0; i++) {
            int round = GameCanvas.rowsLeft;
            GameDriver.press(-3);
            GameDriver.waitFor(() -> GameCanvas.rowsLeft != round, 2000);
        }
        assertEquals(0, GameCanvas.rowsLeft);
        // Today's slot: month 0, day 5.
        assertEquals((GameCanvas.curMonth << 3) + GameCanvas.dialogState, GameCanvas.roundIndex);
        short[] winners = new short[4];
        for (int tie = 0; tie < 4; tie++) {
            byte[] row = GameCanvas.workBuffer;
            int home = row[tie << 2];
            int away = row[(tie << 2) + 1];
            assertTrue(home >= 0 && home < 8 && away >= 0 && away < 8 && home != away);
            assertTrue(row[(tie << 2) + 2] != row[(tie << 2) + 3]);
            int winner = row[(tie << 2) + 2] > row[(tie << 2) + 3] ? home : away;
            winners[tie] = GameCanvas.cellCodes[winner];
            assertEquals(winners[tie], GameCanvas.rowValuesA[tie]);
        }
        for (int i = 0; i < 12 && GameCanvas.rowsLeft < 9; i++) {
            int round = GameCanvas.rowsLeft;
            GameDriver.press(-4);
            GameDriver.waitFor(() -> GameCanvas.rowsLeft != round, 2000);
        }
        assertEquals(9, GameCanvas.rowsLeft);
        assertEquals(2, GameCanvas.cellCount);
        assertEquals(78, GameCanvas.roundIndex);
        GameDriver.press(-3);
        GameDriver.waitFor(() -> GameCanvas.rowsLeft == 8, 2000);
        assertEquals(8, GameCanvas.rowsLeft);
        assertEquals(2, GameCanvas.boardMode);
        assertEquals(54, GameCanvas.roundIndex);
        assertEquals(sound, MenuScreen.soundMode);
        assertEquals(listCursor, GameCanvas.cursorIndex);
        backTo(2055);

        // Row 2, the info page.
        openRow(2, 4194307);
        backTo(2055);

        // Back on the competitions menu returns to the hub; the played round is not set up again,
        // so its four winners stand and no entrant follows them.
        backTo(134);
        for (int tie = 0; tie < 4; tie++) {
            assertEquals(winners[tie], GameCanvas.rowValuesA[tie]);
        }
        assertEquals(-1, GameCanvas.rowValuesA[4]);
    }

    private static void openCompetitions() throws InterruptedException {
        for (int i = 0; i < 5 && MenuScreen.screenState == 134; i++) {
            GameDriver.tap(49, 140);
            GameDriver.waitForScreen(2055);
        }
        assertEquals(2055, MenuScreen.screenState);
    }

    /** A row of 2055 is touched: rows 45 pixels apart from y 65, 22 high, x 77 to 243. */
    private static void openRow(int row, int screen) throws InterruptedException {
        for (int i = 0; i < 5 && MenuScreen.screenState == 2055; i++) {
            GameDriver.tap(160, 76 + row * 45);
            GameDriver.waitFor(() -> MenuScreen.screenState == screen, 3000);
        }
        assertEquals(screen, MenuScreen.screenState);
        GameDriver.waitFor(() -> GameCanvas.shownTeam == GameCanvas.levelA, 3000);
    }

    private static void backTo(int screen) throws InterruptedException {
        GameDriver.press(-7);
        GameDriver.waitForScreen(screen);
        assertEquals(screen, MenuScreen.screenState);
    }
}
