import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * A match day's match, driven as a player: from a new game's hub the turns run to the first league
 * match day (the pre-season friendlies on the way are played too); there the match menu's quick
 * result (256, option 877, confirmed) plays the match, the result page 265 shows its score, and its
 * soft key records it: the league table counts the match for both clubs. A line-up player unfit to
 * play is first swapped out on the line-up. Before the match, a visit to the store's club grid
 * leaves the day's clubs as they were.
 */
public class MatchTest {

    @Test
    public void leagueMatchIsPlayedToItsResultAndTheTableChanges() throws Exception {
        GameDriver.startToMainMenu();
        GameDriver.newGameToSeasonHub();

        // Turns until a match day of the league (competition 1); friendlies are played on the way.
        for (int i = 0; i < 40 && !(GameCanvas.inPlay && GameCanvas.boardMode == 1); i++) {
            GameDriver.playTurn();
        }
        assertTrue(GameCanvas.inPlay);
        assertEquals(1, GameCanvas.boardMode);

        int own = GameCanvas.currentCard;
        int other = GameCanvas.linkedTile;
        boolean home = GameCanvas.playerAtHome;
        short opponent = GameCanvas.cellCodes[other];

        // The store's club grid (1037, 1048579) on another league's tab, and back to the hub: the
        // day's clubs stay, so the match menu names the same opponent.
        GameDriver.tapUntil(248, 166, () -> MenuScreen.screenState == 1037);
        GameDriver.tapUntil(160, 168, () -> MenuScreen.screenState == 1048579);
        GameDriver.frames(8);
        int tab = GameCanvas.scoreLeft;
        GameDriver.keyUntil(-4, () -> GameCanvas.scoreLeft != tab);
        GameDriver.keyUntil(-7, () -> MenuScreen.screenState == 1037);
        GameDriver.keyUntil(-7, () -> MenuScreen.screenState == 134);
        assertEquals(GameCanvas.emptyCode, GameCanvas.cellCodes[own]);
        assertEquals(opponent, GameCanvas.cellCodes[other]);
        byte[] ownRow = GameCanvas.cardRankTable[own].clone();
        byte[] otherRow = GameCanvas.cardRankTable[other].clone();
        GameDriver.playTurn();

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
}
