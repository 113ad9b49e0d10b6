import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * The competitions menu (2055, hub entry 6), driven as a player: each page opens from its row and
 * shows the club's league (the table, the first league round's fixtures), the bracket page opens,
 * and back leaves each page for 2055 and 2055 for the hub. No round can be played yet (the
 * player's own match is not playable), so the pages show the season's start.
 */
public class CompetitionsTest {

    @Test
    public void competitionPagesOpenAndGoBackToTheHub() throws Exception {
        GameDriver.startToMainMenu();
        GameDriver.newGameToHub();
        GameDriver.press(-5);
        GameDriver.press(-5);
        GameDriver.waitForScreen(134);
        assertEquals(134, MenuScreen.screenState);
        for (int i = 0; i < 5 && MenuScreen.screenState == 134; i++) {
            GameDriver.tap(49, 140);
            GameDriver.waitForScreen(2055);
        }
        assertEquals(2055, MenuScreen.screenState);

        // Row 0, the league page: the club's own league table, with the club in it.
        openRow(0, 4194304);
        assertEquals(GameCanvas.levelA, GameCanvas.shownTeam);
        assertTrue(GameCanvas.useDialogA);
        assertTrue(GameCanvas.currentCard >= 0);
        assertEquals(GameCanvas.emptyCode, GameCanvas.cellCodes[GameCanvas.currentCard]);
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
}
