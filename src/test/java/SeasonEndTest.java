import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import java.util.Arrays;

import org.junit.Test;

/**
 * The season's end, driven as a player: a new game is set to the season's last days by the program's
 * own date step (MenuScreen.advanceFrame); the hub's turns reach the season report (69), fire opens the
 * new-season loader (66), which moves three clubs each way between the country's two divisions and
 * ends on the season start (67), and fire there starts the next season back on the hub.
 */
public class SeasonEndTest {

    /** The clubs of one division, in the club table's order of the moment, sorted by number. */
    private static short[] division(int group) {
        short[] clubs = Arrays.copyOfRange(GameCanvas.savedRows, GameCanvas.baseValues[group],
                GameCanvas.baseValues[group] + GameCanvas.groupSizes[group]);
        Arrays.sort(clubs);
        return clubs;
    }

    /** The program's own date step, day by day up to the given day of the season. */
    private static void advanceTo(int day) throws Exception {
        java.lang.reflect.Method advanceFrame = MenuScreen.class.getDeclaredMethod("advanceFrame");
        advanceFrame.setAccessible(true);
        while ((GameCanvas.curMonth << 3) + GameCanvas.dialogState < day) {
            advanceFrame.invoke(null);
        }
    }

    @Test
    public void seasonEndLeadsIntoTheNextSeason() throws Exception {
        GameDriver.startToMainMenu();
        GameDriver.newGameToHub();
        GameDriver.press(-5);
        GameDriver.press(-5);
        GameDriver.waitForScreen(134);
        // The day before the last league day, whose turn announces its match; the match by the
        // quick result; then the season's last week.
        advanceTo(86);
        GameDriver.playTurn();
        GameDriver.playTurn();
        advanceTo(94);
        short club = GameCanvas.emptyCode;
        int first = GameCanvas.levelA & 0xfe;
        short[] top = division(first);
        short[] lower = division(first + 1);

        // The last turns end on the season report, whose fire opens the new-season loader.
        for (int i = 0; i < 4 && MenuScreen.screenState != 69; i++) {
            int day = (GameCanvas.curMonth << 3) + GameCanvas.dialogState;
            GameDriver.tapHubEntry1();
            GameDriver.waitFor(() -> MenuScreen.screenState == 69 || MenuScreen.screenState == 133
                    || MenuScreen.screenState == 134 && (GameCanvas.curMonth << 3) + GameCanvas.dialogState != day, 15000);
            if (MenuScreen.screenState == 133) {
                GameDriver.press(-7);
                GameDriver.waitFor(() -> MenuScreen.screenState == 134 || MenuScreen.screenState == 69, 15000);
            }
        }
        assertEquals(69, MenuScreen.screenState);
        GameDriver.press(-5);
        GameDriver.waitForScreen(66);
        GameDriver.waitForScreen(67);
        assertEquals(67, MenuScreen.screenState);

        // Three clubs went down from the first division and three came up, and the player's
        // division is the one that now holds his club.
        short[] topAfter = division(first);
        short[] lowerAfter = division(first + 1);
        short[] both = Arrays.copyOf(top, top.length + lower.length);
        System.arraycopy(lower, 0, both, top.length, lower.length);
        short[] bothAfter = Arrays.copyOf(topAfter, topAfter.length + lowerAfter.length);
        System.arraycopy(lowerAfter, 0, bothAfter, topAfter.length, lowerAfter.length);
        Arrays.sort(both);
        Arrays.sort(bothAfter);
        assertEquals(Arrays.toString(both), Arrays.toString(bothAfter));
        int stayed = 0;
        for (short c : topAfter) {
            if (Arrays.binarySearch(top, c) >= 0) {
                stayed++;
            }
        }
        assertEquals(top.length - 3, stayed);
        assertEquals(GameCanvas.indexOfValue(club), GameCanvas.levelA);

        // Fire starts the new season: its first day, in the next year, on the hub.
        GameDriver.press(-5);
        GameDriver.waitFor(() -> MenuScreen.screenState == 134 || MenuScreen.screenState == 133, 20000);
        assertNotEquals(67, MenuScreen.screenState);
        assertEquals(0, GameCanvas.curMonth);
        assertEquals(2013, GameCanvas.currentYear);
        assertEquals(club, GameCanvas.emptyCode);
    }
}
