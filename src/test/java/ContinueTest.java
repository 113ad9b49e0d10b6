import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.util.Arrays;

import org.junit.Test;

/**
 * A game saved on a day without a match by the season options' save row comes back on that day when
 * the options' load row loads it, and when it is continued from the main menu after the next day's
 * live match is left by its pause menu's quit. A game saved by the season hub's quit confirm (hub
 * entry 9, yes) on the day of the national cup's first round, which the day pass played without the
 * club, continues from the main menu at once, and again after the game is started again, with the
 * round's winners and the competitions' tables as saved (the day is not played again). In the
 * continued game the club's national-cup second leg of the last 16 leads from its result page back
 * to the hub.
 * The game's state is static, so the first session runs in a child JVM (this class's main); both
 * sessions keep their record stores in files under target/continue-home (MicroEmulator's file
 * store lives in user.home/.microemulator).
 */
public class ContinueTest {

    private static final File HOME = new File("target/continue-home").getAbsoluteFile();

    /**
     * First session: a new game saved by the options on its first day (no match) and loaded back by
     * them, then continued after the next day's live match is left by its pause menu's quit; then a
     * turn on the season hub, the game left by the hub's quit confirm and continued at once; prints
     * what was left and what came back.
     */
    public static void main(String[] args) throws Exception {
        start();
        newGameToSeasonHub();
        System.out.println("PLAIN " + date());
        optionsRow(49);
        // The notice after the save, closed by its button; the load row then loads the save (the
        // day pass that opened the hub has run, as after any turn).
        GameDriver.tapUntil(154, GameCanvas.buttonY + 20, () -> !MenuScreen.backRequested);
        optionsRow(79);
        GameDriver.waitFor(() -> MenuScreen.screenState == 134 || MenuScreen.screenState == 133,
                30000);
        System.out.println("LOADED " + date());
        // The turn moves the date to the first match day, which 133 announces (playTurn goes back
        // to the hub). The match menu's fire plays the match live, its left soft key opens the
        // pause menu, whose quit (right column, third row) asks; Yes returns to the main menu.
        GameDriver.playTurn();
        GameDriver.tapHubEntry1();
        GameDriver.waitForScreen(256);
        GameDriver.frames(3);
        GameDriver.keyUntil(-5, () -> GameCanvas.gameState == 4);
        GameDriver.keyUntil(-6, () -> MenuScreen.screenState == 8388608);
        GameDriver.tapUntil(240, 150, () -> MenuScreen.confirmOpen);
        GameDriver.tapUntil(250, GameCanvas.buttonY + 16, () -> MenuScreen.screenState == 32);
        continueToHub();
        System.out.println("RESUMED " + date());
        // The turn to the match day, the turn that plays its match, then turns to the national
        // cup's first round (0/5), which the day pass plays without the club.
        for (int i = 0; i < 8 && (GameCanvas.curMonth << 3) + GameCanvas.dialogState < 5; i++) {
            GameDriver.playTurn();
        }
        System.out.println("SAVED " + saved());
        // Hub entry 9 asks; a tap on Yes (the right button) saves the game and returns to the main menu.
        for (int i = 0; i < 5 && !MenuScreen.confirmOpen; i++) {
            GameDriver.tap(38, 220);
            GameDriver.waitFor(() -> MenuScreen.confirmOpen, 1000);
        }
        GameDriver.tap(250, GameCanvas.buttonY + 16);
        GameDriver.waitForScreen(32);
        System.out.println("AT " + MenuScreen.screenState);
        continueToHub();
        System.out.println("CONTINUED " + saved());
        System.exit(0);
    }

    @Test
    public void continuedGameComesBackWithItsDateAndMoney() throws Exception {
        deleteTree(HOME);
        Process first = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(),
                "-Duser.home=" + HOME, "-cp", System.getProperty("java.class.path"), "ContinueTest")
                .redirectErrorStream(true).start();
        String line;
        String plainLine = null;
        String loadedLine = null;
        String resumedLine = null;
        String savedLine = null;
        String atLine = null;
        String continuedLine = null;
        BufferedReader out = new BufferedReader(new InputStreamReader(first.getInputStream()));
        while ((line = out.readLine()) != null) {
            if (line.startsWith("PLAIN ")) {
                plainLine = line.substring(6);
            } else if (line.startsWith("LOADED ")) {
                loadedLine = line.substring(7);
            } else if (line.startsWith("RESUMED ")) {
                resumedLine = line.substring(8);
            } else if (line.startsWith("SAVED ")) {
                savedLine = line.substring(6);
            } else if (line.startsWith("AT ")) {
                atLine = line.substring(3);
            } else if (line.startsWith("CONTINUED ")) {
                continuedLine = line.substring(10);
            }
        }
        first.waitFor();
        assertEquals("0 0 2012 134 [6, 5, 6, 5, 5, 5]", plainLine);
        assertEquals("the options' load row keeps the saved day", plainLine, loadedLine);
        assertEquals("a continue after the pause menu's quit keeps the saved day", plainLine,
                resumedLine);
        assertNotNull("the first session reached the hub", savedLine);
        assertTrue("saved on the national cup's first round (0/5)", savedLine.matches("\\d+ 0 5 .*"));
        assertEquals("the quit confirm returns to the main menu", "32", atLine);
        assertEquals("continued at once", savedLine, continuedLine);

        // The game started again on the same stores.
        System.setProperty("user.home", HOME.getPath());
        start();
        continueToHub();
        assertEquals(134, MenuScreen.screenState);
        assertNotNull("the squads are loaded", GameCanvas.grid);
        assertEquals(savedLine, saved());

        // The club's national-cup tie of the last 16: its first leg on 4/0, then the second leg on
        // 4/6, which the club, given a ten-goal lead, wins through; its result page leads back to
        // the hub, and the next tie shown is the club's.
        GameDriver.advanceTo(31);
        GameDriver.playTurn();
        GameDriver.playTurn();
        GameDriver.advanceTo(37);
        GameDriver.playTurn();
        assertTrue(GameCanvas.hasSelection);
        GameCanvas.cardRankTable[GameCanvas.currentCard][6] = 10;
        GameCanvas.cardRankTable[GameCanvas.currentCard][5] = 0;
        GameCanvas.cardRankTable[GameCanvas.pendingIndex][6] = -10;
        GameCanvas.cardRankTable[GameCanvas.pendingIndex][5] = -1;
        GameDriver.playTurn();
        assertEquals(134, MenuScreen.screenState);
        assertEquals("4 7", GameCanvas.curMonth + " " + GameCanvas.dialogState);
        assertEquals(GameCanvas.emptyCode, GameCanvas.resultY[0]);
    }

    // GameDriver.newGameToSeasonHub with the first club of the second division tab (club 0, the
    // first tab's, is the number every unset slot holds).
    private static void newGameToSeasonHub() throws Exception {
        for (int i = 0; i < 5 && MenuScreen.screenState == 32; i++) {
            GameDriver.tap(100, 15);
            GameDriver.waitForScreen(34);
        }
        GameDriver.keyUntil(42, () -> !"".equals(MenuScreen.dateParts[0]));
        GameDriver.keyUntil(-6, () -> MenuScreen.screenState == 36);
        GameDriver.key(-4);
        GameDriver.keyUntil(-5, () -> GameDriver.menuInt("scrollSpeed") == 1);
        GameDriver.keyUntil(-5, () -> MenuScreen.maxMoney == 1);
        GameDriver.keyUntil(-3, () -> MenuScreen.maxMoney == 4);
        GameDriver.keyUntil(-5, () -> MenuScreen.screenState != 36);
        GameDriver.waitForScreen(67);
        GameDriver.keyUntil(-5, () -> MenuScreen.screenState != 67);
        GameDriver.waitForScreen(134);
    }

    // "Continue" from the main menu, to the hub.
    private static void continueToHub() throws InterruptedException {
        for (int i = 0; i < 5 && MenuScreen.screenState == 32; i++) {
            GameDriver.tap(100, 15);
            GameDriver.waitFor(() -> MenuScreen.screenState != 32, 1000);
        }
        GameDriver.waitForScreen(134);
    }

    // The season options (hub entry 7) unless open, then a row (y 49 save, 79 load) and its
    // confirm's Yes.
    private static void optionsRow(int y) throws InterruptedException {
        GameDriver.tapUntil(282, 220, () -> MenuScreen.screenState == 16384);
        GameDriver.tapUntil(150, y, () -> MenuScreen.busy);
        GameDriver.tapUntil(250, GameCanvas.buttonY + 16,
                () -> !MenuScreen.busy || MenuScreen.screenState != 16384);
    }

    // The date (month, week, year), the screen and tailBytes.
    private static String date() {
        return GameCanvas.curMonth + " " + GameCanvas.dialogState + " " + GameCanvas.currentYear
                + " " + MenuScreen.screenState + " " + Arrays.toString(GameCanvas.tailBytes);
    }

    // The club, the date (month, week, year), the money, the club's squad, the competitions'
    // tables, the national cup's first-round winners and the knockout slots (rankSlots).
    private static String saved() {
        return GameCanvas.emptyCode + " " + GameCanvas.curMonth + " " + GameCanvas.dialogState + " "
                + GameCanvas.currentYear + " " + GameCanvas.balance + " "
                + Arrays.toString(GameCanvas.grid[GameCanvas.emptyCode]) + " "
                + Arrays.toString(GameCanvas.saveHeader) + " " + Arrays.toString(GameCanvas.rowValuesA)
                + " " + Arrays.toString(GameCanvas.rankSlots);
    }

    // GameDriver.startToMainMenu with the record stores in files instead of memory.
    private static void start() throws Exception {
        System.setProperty("java.awt.headless", "true");
        org.microemu.app.Headless.main(new String[] {"--appclassloader", "system", "--rms", "file",
                "--resizableDevice", "320", "320", "--propertiesjad", "rfm3.jad", "GloftRFM3"});
        long end = System.currentTimeMillis() + 60000;
        while (System.currentTimeMillis() < end && !(GameCanvas.gameState == 2 && MenuScreen.screenState == 32)) {
            if (GameCanvas.gameState == 8) {
                GloftRFM3.screen.keyPressed(-5);
                Thread.sleep(100);
                GloftRFM3.screen.keyReleased(-5);
            }
            Thread.sleep(100);
        }
    }

    private static void deleteTree(File f) {
        File[] children = f.listFiles();
        if (children != null) {
            for (File c : children) {
                deleteTree(c);
            }
        }
        f.delete();
    }
}
