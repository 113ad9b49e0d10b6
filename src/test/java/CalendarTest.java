import static org.junit.Assert.assertEquals;

import org.junit.Test;

/**
 * The season calendar, driven as a player: from a new game's season hub, the club menu shows the
 * season's fixtures calendar and leaves the club as it was; hub entry 1 runs the day's
 * turn (screen 136), which moves the date on; the first match day is announced (screen 133), and back
 * on the hub the same entry opens the match menu (256).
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
    }
}
