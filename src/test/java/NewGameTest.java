import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import org.junit.Test;

/**
 * A new game as a player makes it: the empty profile form (34) is refused with its notice; the first
 * and last names are typed with the on-screen keypad, by digit keys and by a tapped letter, and the
 * nation is tapped (no '*' fill); the club is chosen from another group's tab on the club choice
 * (36), whose confirm answers a tap on No and on Yes; the season hub then runs with that name and
 * that club and its players.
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

    // Taps a name row until the keypad opens, then clears what the field holds.
    private static void openKeypadOnRow(int y) throws Exception {
        for (int i = 0; i < 5 && !keypadOpen(); i++) {
            GameDriver.tap(100, y);
            Thread.sleep(500);
        }
        assertTrue("a tap on the selected name row opens the keypad", keypadOpen());
        for (int i = 0; i < 8 && GameCanvas.inputBuffer.length() > 0; i++) {
            GameDriver.press(-3);
        }
    }

    @Test
    public void typedNameAndChosenClubReachTheHub() throws Exception {
        GameDriver.startToMainMenu();
        for (int i = 0; i < 5 && MenuScreen.screenState == 32; i++) {
            GameDriver.tap(100, 15);
            GameDriver.waitForScreen(34);
        }
        assertEquals(34, MenuScreen.screenState);
        // The empty form is refused with its notice, which fire closes.
        GameDriver.press(-6);
        assertTrue("the empty form shows its notice", GameDriver.waitFor(() -> MenuScreen.busy, 2000));
        GameDriver.press(-5);
        assertTrue(GameDriver.waitFor(() -> !MenuScreen.busy, 2000));

        // Key 2 types its first letter, a tap on cell 25 adds Z; cell 27 closes the keypad.
        openKeypadOnRow(60);
        GameDriver.press(50);
        tapKeypadCell(25);
        tapKeypadCell(27);
        assertFalse("the close cell closes the keypad", keypadOpen());
        assertEquals("AZ", MenuScreen.dateParts[0]);
        // The last name: key 3 types D.
        openKeypadOnRow(93);
        GameDriver.press(51);
        tapKeypadCell(27);
        assertEquals("D", MenuScreen.dateParts[1]);
        // The nation: the second tile of the top row.
        GameDriver.tap(122, 159);
        Thread.sleep(500);

        GameDriver.press(-6);
        GameDriver.waitForScreen(36);
        assertEquals(36, MenuScreen.screenState);
        assertEquals("AZ", MenuScreen.dateParts[0]);
        // The next group's tab, its first club: fire opens the grid, fire asks; a tap on No (the
        // left button) closes the box, fire asks again and a tap on Yes (the right one) starts the game.
        GameDriver.press(-4);
        GameDriver.press(-5);
        GameDriver.press(-5);
        assertEquals(1, MenuScreen.maxMoney);
        GameDriver.tap(70, GameCanvas.buttonY + 16);
        assertTrue("No closes the confirm", GameDriver.waitFor(() -> MenuScreen.maxMoney == 0, 2000));
        assertEquals(36, MenuScreen.screenState);
        GameDriver.press(-5);
        assertEquals(1, MenuScreen.maxMoney);
        GameDriver.tap(250, GameCanvas.buttonY + 16);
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
