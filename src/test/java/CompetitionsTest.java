import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assume.assumeFalse;

import org.junit.Test;

/**
 * The competitions menu (2055, hub entry 6), driven as a player: each page opens from its row and
 * shows the club's league (the table, the first league round's fixtures), the bracket page opens,
 * and back leaves each page for 2055 and 2055 for the hub. Then the turns run (the cup draw on the
 * way) to the first league match day, the match is played, and the league page shows the round:
 * the club's row has the match's points and every club of the league has played once.
 */
public class CompetitionsTest {

    @Test
    public void competitionPagesOpenAndShowThePlayedRound() throws Exception {
        GameDriver.startToMainMenu();
        GameDriver.newGameToHub();
        GameDriver.press(-5);
        GameDriver.press(-5);
        GameDriver.waitForScreen(134);
        assertEquals(134, MenuScreen.screenState);
        openCompetitions();

        // Row 0, the league page: the club's own league table, with the club in it, no points yet.
        openRow(0, 4194304);
        assertEquals(GameCanvas.levelA, GameCanvas.shownTeam);
        assertTrue(GameCanvas.useDialogA);
        assertTrue(GameCanvas.currentCard >= 0);
        assertEquals(GameCanvas.emptyCode, GameCanvas.cellCodes[GameCanvas.currentCard]);
        assertEquals(0, tableSum(1));
        backTo(2055);

        // Row 1, the fixtures page: the club's league, on its first round (week 1, day 5), all
        // of its clubs paired.
        openRow(1, 4194306);
        assertEquals(1, GameCanvas.boardMode);
        assertEquals(13, GameCanvas.cursorIndex);
        assertEquals(GameCanvas.groupSizes[GameCanvas.levelA], GameCanvas.cellCount);
        backTo(2055);

        // Row 2, the bracket page.
        openRow(2, 4194307);
        backTo(2055);

        // Back on the competitions menu returns to the hub.
        backTo(134);

        // Turns until the league's first match day (friendlies are played on the way), and its match.
        for (int i = 0; i < 40 && !(MenuScreen.screenState == 133 && GameCanvas.boardMode == 1); i++) {
            if (MenuScreen.screenState == 133) {
                playMatch();
            } else {
                runTurn();
            }
        }
        assertEquals(133, MenuScreen.screenState);
        assertEquals(1, GameCanvas.boardMode);
        boolean home = GameCanvas.flagBb;
        playMatch();
        int ownGoals = MenuScreen.statHistory[home ? 0 : 1][0];
        int otherGoals = MenuScreen.statHistory[home ? 1 : 0][0];
        int ownPoints = ownGoals > otherGoals ? 3 : ownGoals == otherGoals ? 1 : 0;
        assertEquals(134, MenuScreen.screenState);

        // The league page after the round: the club's row has the match's points and goals, each
        // of the league's clubs has one match (won, drawn or lost) in its row, and the table holds
        // the round's points (3 a won match, 2 a drawn one).
        openCompetitions();
        openRow(0, 4194304);
        assertEquals(GameCanvas.emptyCode, GameCanvas.cellCodes[GameCanvas.currentCard]);
        assertEquals(ownPoints, GameCanvas.cardRankTable[GameCanvas.currentCard][1]);
        assertEquals(ownGoals, GameCanvas.cardRankTable[GameCanvas.currentCard][7]);
        assertEquals(GameCanvas.groupSizes[GameCanvas.levelA], tableSum(2) + tableSum(3) + tableSum(4));
        assertTrue(tableSum(1) >= GameCanvas.groupSizes[GameCanvas.levelA]);
        backTo(2055);
        backTo(134);
    }

    /** The sum of one column over the shown league table's rows. */
    private static int tableSum(int column) {
        int sum = 0;
        for (int row = 0; row < GameCanvas.groupSizes[GameCanvas.levelA]; row++) {
            sum += GameCanvas.cardRankTable[row][column];
        }
        return sum;
    }

    private static void openCompetitions() throws InterruptedException {
        for (int i = 0; i < 5 && MenuScreen.screenState == 134; i++) {
            GameDriver.tap(49, 140);
            GameDriver.waitForScreen(2055);
        }
        assertEquals(2055, MenuScreen.screenState);
    }

    private static void openRow(int row, int screen) throws InterruptedException {
        for (int i = 0; i < 5 && MenuScreen.selectedIndex != row; i++) {
            GameDriver.press(MenuScreen.selectedIndex < row ? -2 : -1);
        }
        GameDriver.press(-5);
        GameDriver.waitForScreen(screen);
        assertEquals(screen, MenuScreen.screenState);
        Thread.sleep(500);
    }

    private static void backTo(int screen) throws InterruptedException {
        GameDriver.press(-7);
        GameDriver.waitForScreen(screen);
        assertEquals(screen, MenuScreen.screenState);
    }

    /** Hub entry 1: the day's turn, or on a match day the match menu. */
    private static void tapHubEntry1() throws InterruptedException {
        for (int i = 0; i < 5 && MenuScreen.screenState == 134; i++) {
            GameDriver.tap(137, 117);
            Thread.sleep(1000);
        }
    }

    private static void runTurn() throws InterruptedException {
        int day = (GameCanvas.curMonth << 3) + GameCanvas.dialogState;
        tapHubEntry1();
        long end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end && MenuScreen.screenState != 133
                && (MenuScreen.screenState != 134 || (GameCanvas.curMonth << 3) + GameCanvas.dialogState == day)) {
            Thread.sleep(100);
        }
    }

    /** From the match-day news 133: the match menu, its quick result confirmed, the result page, back to the hub. */
    private static void playMatch() throws InterruptedException {
        GameDriver.press(-7);
        GameDriver.waitForScreen(134);
        tapHubEntry1();
        GameDriver.waitForScreen(256);
        GameDriver.tap(240, 60);
        Thread.sleep(300);
        GameDriver.tap(240, 60);
        Thread.sleep(800);
        GameDriver.tap(250, 170);
        Thread.sleep(1000);
        // A rare injury in an earlier match (a player of the line-up out for some matches) stops
        // the match with message 1103 until the line-up is changed; the test leaves that case.
        assumeFalse(MenuScreen.backRequested);
        GameDriver.waitForScreen(265);
        assertEquals(265, MenuScreen.screenState);
        for (int i = 0; i < 5 && MenuScreen.screenState == 265; i++) {
            Thread.sleep(500);
            GameDriver.press(-6);
        }
        GameDriver.waitForScreen(134);
    }
}
