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
        GameDriver.newGameToHub();
        GameDriver.press(-5);
        GameDriver.press(-5);
        GameDriver.waitForScreen(134);
        for (int i = 0; i < 8 && MenuScreen.screenState != 256; i++) {
            if (MenuScreen.screenState == 133) {
                GameDriver.press(-7);
                GameDriver.waitForScreen(134);
            }
            GameDriver.tap(137, 117);
            Thread.sleep(2000);
        }
        assertEquals(256, MenuScreen.screenState);

        GameDriver.tap(60, 98);
        Thread.sleep(400);
        GameDriver.tap(60, 98);
        GameDriver.waitForScreen(257);
        assertEquals(257, MenuScreen.screenState);
        Thread.sleep(500);
        short[] before = GameCanvas.grid[GameCanvas.emptyCode].clone();
        int first = GameCanvas.cursorIndex;
        GameDriver.press(-5);
        assertEquals(first, GameCanvas.markedIndex);
        for (int i = 0; i < 12; i++) {
            GameDriver.press(-2);
        }
        int second = GameCanvas.cursorIndex;
        GameDriver.press(-5);
        assertEquals(-1, GameCanvas.markedIndex);
        assertEquals(before[first], GameCanvas.grid[GameCanvas.emptyCode][second]);
        assertEquals(before[second], GameCanvas.grid[GameCanvas.emptyCode][first]);

        GameDriver.press(-7);
        GameDriver.waitForScreen(256);
        assertEquals(256, MenuScreen.screenState);
    }
}
