import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assume.assumeFalse;

import org.junit.Test;

/**
 * A match day's match, driven as a player: from a new game's hub the turns run to the first league
 * match day (the pre-season friendlies on the way are played too); there the match menu's quick
 * result (256, option 877, confirmed) plays the match, the result page 265 shows its score, and its
 * right soft key records it: the league table counts the match for both clubs.
 */
public class MatchTest {

    @Test
    public void leagueMatchIsPlayedToItsResultAndTheTableChanges() throws Exception {
        GameDriver.startToMainMenu();
        GameDriver.newGameToHub();
        GameDriver.press(-5);
        GameDriver.press(-5);
        GameDriver.waitForScreen(134);

        // Turns until a match day of the league (competition 1); friendlies are played on the way.
        for (int i = 0; i < 40; i++) {
            if (MenuScreen.screenState == 133) {
                if (GameCanvas.boardMode == 1) {
                    break;
                }
                playMatch();
            } else {
                runTurn();
            }
        }
        assertEquals(133, MenuScreen.screenState);
        assertEquals(1, GameCanvas.boardMode);

        int own = GameCanvas.currentCard;
        int other = GameCanvas.linkedTile;
        boolean home = GameCanvas.flagBb;
        byte[] ownRow = GameCanvas.cardRankTable[own].clone();
        byte[] otherRow = GameCanvas.cardRankTable[other].clone();
        playMatch();

        // Home first: row 0 of the score is the home side (the side of this match; the hub may
        // already have set up the next fixture's).
        int ownGoals = MenuScreen.statHistory[home ? 0 : 1][0];
        int otherGoals = MenuScreen.statHistory[home ? 1 : 0][0];
        int ownPoints = ownGoals > otherGoals ? 3 : ownGoals == otherGoals ? 1 : 0;
        int otherPoints = otherGoals > ownGoals ? 3 : ownGoals == otherGoals ? 1 : 0;
        assertEquals(134, MenuScreen.screenState);
        assertEquals(ownRow[1] + ownPoints, GameCanvas.cardRankTable[own][1]);
        assertEquals(otherRow[1] + otherPoints, GameCanvas.cardRankTable[other][1]);
        assertEquals(ownRow[7] + ownGoals, GameCanvas.cardRankTable[own][7]);
        assertEquals(otherRow[7] + otherGoals, GameCanvas.cardRankTable[other][7]);
        assertTrue(GameCanvas.cardRankTable[own][2] + GameCanvas.cardRankTable[own][3] + GameCanvas.cardRankTable[own][4]
                == ownRow[2] + ownRow[3] + ownRow[4] + 1);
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
        // Right column, first row (877): a tap selects it, the next one opens the confirm.
        GameDriver.tap(240, 60);
        Thread.sleep(300);
        GameDriver.tap(240, 60);
        Thread.sleep(800);
        // The confirm's first button.
        GameDriver.tap(250, 170);
        Thread.sleep(1000);
        // An injury in an earlier match (a player of the line-up out for some matches) stops the
        // match with message 1103 until the line-up is changed; the test leaves that case.
        assumeFalse(MenuScreen.backRequested);
        GameDriver.waitForScreen(265);
        assertEquals(265, MenuScreen.screenState);
        // The right soft key records the result, pressed again where a player would when the
        // first press is not taken.
        for (int i = 0; i < 5 && MenuScreen.screenState == 265; i++) {
            Thread.sleep(500);
            GameDriver.press(-6);
        }
        GameDriver.waitForScreen(134);
    }
}
