import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import org.junit.Test;

/**
 * A new game as a player makes it: on the profile form (34) the name is typed with the on-screen
 * keypad, by a digit key and by a tapped letter; the club is chosen from another group's tab on
 * the club choice (36); the season hub then runs with that name and that club and its players.
 */
public class NewGameTest {

    private static boolean keypadOpen() throws Exception {
        Field f = MenuScreen.class.getDeclaredField("purchasePending");
        f.setAccessible(true);
        return f.getBoolean(null);
    }

    // Centre of a cell of the form's letter keypad (7 columns of 42 px from 9,65).
    private static void tapKeypadCell(int cell) throws InterruptedException {
        GameDriver.tap(30 + cell % 7 * 42, 86 + cell / 7 * 42);
        Thread.sleep(500);
    }

    @Test
    public void typedNameAndChosenClubReachTheHub() throws Exception {
        GameDriver.startToMainMenu();
        for (int i = 0; i < 5 && MenuScreen.screenState == 32; i++) {
            GameDriver.tap(100, 15);
            GameDriver.waitForScreen(34);
        }
        assertEquals(34, MenuScreen.screenState);
        // '*' fills the whole form; the first name is then typed over.
        GameDriver.press(42);
        for (int i = 0; i < 5 && !keypadOpen(); i++) {
            GameDriver.tap(100, 60);
            Thread.sleep(500);
        }
        assertTrue("a tap on the selected name row opens the keypad", keypadOpen());
        for (int i = 0; i < 8 && GameCanvas.inputBuffer.length() > 0; i++) {
            GameDriver.press(-3);
        }
        // Key 2 types its first letter, a tap on cell 25 adds Z; cell 27 closes the keypad.
        GameDriver.press(50);
        tapKeypadCell(25);
        tapKeypadCell(27);
        assertFalse("the close cell closes the keypad", keypadOpen());
        assertEquals("AZ", MenuScreen.dateParts[0]);

        GameDriver.press(-6);
        GameDriver.waitForScreen(36);
        assertEquals(36, MenuScreen.screenState);
        // The next group's tab, its first club: fire opens the grid, fire asks, left and fire say yes.
        GameDriver.press(-4);
        GameDriver.press(-5);
        GameDriver.press(-5);
        GameDriver.press(-3);
        GameDriver.press(-5);
        GameDriver.waitForScreen(67);
        GameDriver.press(-5);
        GameDriver.press(-5);
        GameDriver.waitForScreen(134);
        assertEquals(134, MenuScreen.screenState);

        assertEquals("AZ", MenuScreen.dateParts[0]);
        assertEquals(20, GameCanvas.emptyCode);
        // Group 1's first club has its own 21 players, numbered from 20 * 21 (group 0 has 20 clubs).
        for (int i = 0; i < 21; i++) {
            assertEquals(20 * 21 + i, GameCanvas.grid[GameCanvas.emptyCode][i]);
        }
    }
}
