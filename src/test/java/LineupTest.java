import static org.junit.Assert.assertEquals;

import org.junit.Test;

/**
 * The line-up before a match, driven as a player: on the first match day the match menu's line-up
 * option (256, left column second row) opens the squad list (257); fire marks a player, fire on
 * another swaps the two (as a player takes an injured one out of the eleven), and back returns to
 * the match menu.
 */
public class LineupTest {

    @Test
    public void twoPlayersAreSwappedInTheLineUp() throws Exception {
        GameDriver.startToMainMenu();
        GameDriver.newGameToSeasonHub();
        for (int i = 0; i < 8 && MenuScreen.screenState != 256; i++) {
            if (MenuScreen.screenState == 133) {
                GameDriver.keyUntil(-7, () -> MenuScreen.screenState == 134);
            }
            int day = (GameCanvas.curMonth << 3) + GameCanvas.dialogState;
            GameDriver.tapHubEntry1();
            GameDriver.waitFor(() -> MenuScreen.screenState == 256 || MenuScreen.screenState == 133
                    || MenuScreen.screenState == 134 && (GameCanvas.curMonth << 3) + GameCanvas.dialogState != day, 15000);
        }
        assertEquals(256, MenuScreen.screenState);

        // A tap selects the row, and its release on the selected row opens it.
        GameDriver.tapUntil(60, 98, () -> MenuScreen.screenState == 257);
        assertEquals(257, MenuScreen.screenState);
        // The list's first frames put the cursor on its row.
        GameDriver.frames(3);
        short[] before = GameCanvas.grid[GameCanvas.emptyCode].clone();
        int first = GameCanvas.cursorIndex;
        GameDriver.keyUntil(-5, () -> GameCanvas.markedIndex != -1);
        assertEquals(first, GameCanvas.markedIndex);
        for (int i = 0; i < 12; i++) {
            int at = GameCanvas.cursorIndex;
            GameDriver.keyUntil(-2, () -> GameCanvas.cursorIndex != at);
        }
        int second = GameCanvas.cursorIndex;
        GameDriver.keyUntil(-5, () -> GameCanvas.markedIndex == -1);
        assertEquals(-1, GameCanvas.markedIndex);
        assertEquals(before[first], GameCanvas.grid[GameCanvas.emptyCode][second]);
        assertEquals(before[second], GameCanvas.grid[GameCanvas.emptyCode][first]);

        GameDriver.keyUntil(-7, () -> MenuScreen.screenState == 256);
        assertEquals(256, MenuScreen.screenState);
    }
}
