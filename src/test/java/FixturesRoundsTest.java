import static org.junit.Assert.assertEquals;

import org.junit.Test;

/**
 * The fixtures page (competitions row 1, 4194306), driven as a player: left/right first move
 * between the competitions; fire gives the arrows to the shown competition's rounds, so left/right
 * then step through the league's rounds and the competition stays; the sound setting is left as it
 * was.
 */
public class FixturesRoundsTest {

    @Test
    public void fireGivesTheArrowsToTheRounds() throws Exception {
        GameDriver.startToMainMenu();
        GameDriver.newGameToSeasonHub();
        assertEquals(134, MenuScreen.screenState);
        int sound = MenuScreen.soundMode;
        int listCursor = GameCanvas.cursorIndex;
        for (int i = 0; i < 5 && MenuScreen.screenState == 134; i++) {
            GameDriver.tap(49, 140);
            GameDriver.waitForScreen(2055);
        }
        assertEquals(2055, MenuScreen.screenState);
        // Row 1 of the menu, touched (rows 45 pixels apart from y 65, 22 high, x 77 to 243).
        for (int i = 0; i < 5 && MenuScreen.screenState == 2055; i++) {
            GameDriver.tap(160, 121);
            GameDriver.waitFor(() -> MenuScreen.screenState == 4194306 && GameCanvas.roundIndex == 13, 3000);
        }
        assertEquals(4194306, MenuScreen.screenState);

        // The club's league, its first round (week 1, day 5).
        assertEquals(0, MenuScreen.selectedIndex);
        assertEquals(1, GameCanvas.boardMode);
        assertEquals(13, GameCanvas.roundIndex);

        // Without fire, right moves to the next competition and left back to the league.
        GameDriver.press(-4);
        assertEquals(1, MenuScreen.selectedIndex);
        GameDriver.press(-3);
        assertEquals(0, MenuScreen.selectedIndex);
        assertEquals(1, GameCanvas.boardMode);
        assertEquals(13, GameCanvas.roundIndex);

        // Fire, then right: the league's second round; left: its first again.
        GameDriver.press(-5);
        GameDriver.press(-4);
        assertEquals(0, MenuScreen.selectedIndex);
        assertEquals(1, GameCanvas.boardMode);
        assertEquals(1, GameCanvas.rowsLeft);
        assertEquals(17, GameCanvas.roundIndex);
        GameDriver.press(-3);
        assertEquals(0, MenuScreen.selectedIndex);
        assertEquals(0, GameCanvas.rowsLeft);
        assertEquals(13, GameCanvas.roundIndex);
        assertEquals(sound, MenuScreen.soundMode);
        // The rounds leave the squad and line-up lists' cursor alone.
        assertEquals(listCursor, GameCanvas.cursorIndex);

        GameDriver.press(-7);
        GameDriver.waitForScreen(2055);
        assertEquals(2055, MenuScreen.screenState);
    }
}
