import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

/**
 * A new game as a player makes it: the profile form (34) is left by its back key, and the main
 * menu's other rows still answer (options 39, help 40, each left by back); on the form opened again
 * the empty form is refused with its notice; the first and last names are typed with the on-screen
 * keypad, by digit keys and by a tapped letter, and the nation is tapped (no '*' fill); the club is
 * chosen from another group's tab on the club choice (36), whose confirm answers a tap on No and on
 * Yes; the season hub then runs with that name and that club and its players. With the squad let
 * go under 16 the hub's turn ends the game (71) with the reason's text and wipes its save, so back
 * leads to a main menu without Continue, where a new game starts, its default pair from its
 * division.
 */
public class NewGameTest {

    private static boolean keypadOpen() {
        return (Boolean) GameDriver.menuField("purchasePending");
    }

    // The text last laid out for drawing (GameCanvas's private lastWrapSource).
    private static String wrappedText() {
        try {
            Field f = GameCanvas.class.getDeclaredField("lastWrapSource");
            f.setAccessible(true);
            return (String) f.get(null);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    // The club of the save slot's record (its short at 4), as the game last stored it.
    private static int savedClub() throws Exception {
        RecordStore store = RecordStore.openRecordStore(GameCanvas.saveSlotName, false);
        try {
            return GameCanvas.readShort(store.getRecord(1), 4);
        } finally {
            store.closeRecordStore();
        }
    }

    // Centre of a cell of the form's letter keypad (7 columns of 42 px from 9,65), tapped until
    // cond holds.
    private static void tapKeypadCell(int cell, java.util.function.BooleanSupplier cond)
            throws Exception {
        assertTrue(GameDriver.tapUntil(30 + cell % 7 * 42, 86 + cell / 7 * 42, cond));
    }

    // The new-game row, tapped until the profile form opens.
    private static void openForm() throws Exception {
        for (int i = 0; i < 5 && MenuScreen.screenState == 32; i++) {
            GameDriver.tap(100, 15);
            GameDriver.waitForScreen(34);
        }
        assertEquals(34, MenuScreen.screenState);
    }

    // Taps a name row until the keypad opens, then clears what the field holds.
    private static void openKeypadOnRow(int y) throws Exception {
        GameDriver.tapUntil(100, y, NewGameTest::keypadOpen);
        assertTrue("a tap on the selected name row opens the keypad", keypadOpen());
        // A key in the keypad's first frames is not typed.
        GameDriver.frames(3);
        for (int i = 0; i < 8 && GameCanvas.inputBuffer.length() > 0; i++) {
            GameDriver.press(-3);
        }
    }

    @Test
    public void typedNameAndChosenClubReachTheHub() throws Exception {
        GameDriver.startToMainMenu();
        openForm();
        // Back to the main menu, whose other rows then open their screens, each left by back.
        assertTrue(GameDriver.keyUntil(-7, () -> MenuScreen.screenState == 32));
        assertTrue("options", GameDriver.tapUntil(125, 87, () -> MenuScreen.screenState == 39));
        assertTrue(GameDriver.keyUntil(-7, () -> MenuScreen.screenState == 32));
        assertTrue("help", GameDriver.tapUntil(290, 220, () -> MenuScreen.screenState == 40));
        assertTrue(GameDriver.keyUntil(-7, () -> MenuScreen.screenState == 32));
        openForm();
        // The empty form is refused with its notice, which fire closes.
        assertTrue("the empty form shows its notice",
                GameDriver.keyUntil(-6, () -> MenuScreen.busy));
        assertTrue(GameDriver.keyUntil(-5, () -> !MenuScreen.busy));

        // Key 2, held as press holds it, types its first letter, a tap on cell 25 adds Z; cell 27
        // closes the keypad.
        openKeypadOnRow(60);
        GameDriver.press(50);
        assertTrue(GameDriver.waitFor(() -> "A".equals(MenuScreen.dateParts[0]), 2000));
        tapKeypadCell(25, () -> "AZ".equals(MenuScreen.dateParts[0]));
        tapKeypadCell(27, () -> !keypadOpen());
        assertFalse("the close cell closes the keypad", keypadOpen());
        assertEquals("AZ", MenuScreen.dateParts[0]);
        // The last name: key 3 types D.
        openKeypadOnRow(93);
        GameDriver.press(51);
        assertTrue(GameDriver.waitFor(() -> "D".equals(MenuScreen.dateParts[1]), 2000));
        tapKeypadCell(27, () -> !keypadOpen());
        assertEquals("D", MenuScreen.dateParts[1]);
        // The nation: the second tile of the top row.
        assertTrue(GameDriver.tapUntil(122, 159, () -> GameDriver.menuInt("nationChoice") == 1));

        GameDriver.keyUntil(-6, () -> MenuScreen.screenState == 36);
        assertEquals(36, MenuScreen.screenState);
        assertEquals("AZ", MenuScreen.dateParts[0]);
        // The next group's tab, its first club: fire opens the grid, fire asks; a tap on No (the
        // left button) closes the box, fire asks again and a tap on Yes (the right one) starts the
        // game.
        GameDriver.keyUntil(-4, () -> GameCanvas.scoreLeft == 1);
        GameDriver.keyUntil(-5, () -> GameDriver.menuInt("scrollSpeed") == 1);
        GameDriver.keyUntil(-5, () -> MenuScreen.maxMoney == 1);
        assertEquals(1, MenuScreen.maxMoney);
        GameDriver.tap(70, GameCanvas.buttonY + 16);
        assertTrue("No closes the confirm", GameDriver.waitFor(() -> MenuScreen.maxMoney == 0, 2000));
        assertEquals(36, MenuScreen.screenState);
        GameDriver.keyUntil(-5, () -> MenuScreen.maxMoney == 1);
        assertEquals(1, MenuScreen.maxMoney);
        GameDriver.tap(250, GameCanvas.buttonY + 16);
        GameDriver.waitForScreen(67);
        // As newGameToSeasonHub ends: the summary's fire, again only while the summary stays.
        GameDriver.keyUntil(-5, () -> MenuScreen.screenState != 67);
        GameDriver.waitForScreen(134);
        assertEquals(134, MenuScreen.screenState);

        assertEquals("AZ", MenuScreen.dateParts[0]);
        assertEquals(20, GameCanvas.emptyCode);
        // Group 1's first club has its own 21 players, numbered from 20 * 21 (group 0 has 20
        // clubs).
        for (int i = 0; i < 21; i++) {
            assertEquals(20 * 21 + i, GameCanvas.grid[GameCanvas.emptyCode][i]);
        }

        // Turns up to the national cup's first round day, whose draw puts the club at place 12;
        // the club then lets players go (the game's own release to another club) until 15 are
        // left; the hub's turn then ends the game on screen 71 with reason 4's text, 701.
        assertEquals(20, savedClub());
        for (int i = 0; i < 8 && GameCanvas.difficulty2 != 2; i++) {
            GameDriver.playTurn();
        }
        assertEquals("the national cup's first round day", 2, GameCanvas.difficulty2);
        while (GameCanvas.countRowItems(GameCanvas.emptyCode) >= 16) {
            GameCanvas.dealRandomCard(GameCanvas.getCellId(GameCanvas.emptyCode, 15));
        }
        GameDriver.tapHubEntry1();
        GameDriver.waitForScreen(71);
        assertEquals(71, MenuScreen.screenState);
        assertTrue("71 shows text 701",
                GameDriver.waitFor(() -> GameCanvas.getString(701).equals(wrappedText()), 3000));
        // Its first frame wiped the lost game's save: the slot holds no club once that frame ends.
        GameDriver.frames(2);
        assertEquals(-1, savedClub());
        // Back goes to the main menu, whose first row is then the new game, not Continue.
        assertTrue(GameDriver.keyUntil(-5, () -> MenuScreen.screenState == 32));
        openForm();
        GameDriver.newGameToHub();
        assertEquals(67, MenuScreen.screenState);
        // Its confirm took the default pair from the chosen division's pair, not the draw place.
        assertEquals(GameCanvas.levelA | 1, GameCanvas.indexOfValue(GameCanvas.slotFlags[1]));
    }
}
