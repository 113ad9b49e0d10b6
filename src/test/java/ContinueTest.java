import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.util.Arrays;

import org.junit.Test;

/**
 * A game saved by the season hub's quit confirm (hub entry 9, yes) continues from the main menu at
 * once, and again after the game is started again. The game's state is static, so the first session
 * runs in a child JVM (this class's main); both sessions keep their record stores in files under
 * target/continue-home (MicroEmulator's file store lives in user.home/.microemulator).
 */
public class ContinueTest {

    private static final File HOME = new File("target/continue-home").getAbsoluteFile();

    /**
     * First session: a new game, a turn on the season hub, the game left by the hub's quit confirm
     * and continued at once; prints what was left and what came back.
     */
    public static void main(String[] args) throws Exception {
        start();
        GameDriver.newGameToSeasonHub();
        // The turn moves the date to the first match day, which 133 announces; its right soft key
        // goes back to the hub. The next turn plays that match.
        GameDriver.tap(137, 117);
        GameDriver.waitForScreen(133);
        GameDriver.press(-7);
        GameDriver.waitForScreen(134);
        GameDriver.playTurn();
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
        String savedLine = null;
        String atLine = null;
        String continuedLine = null;
        BufferedReader out = new BufferedReader(new InputStreamReader(first.getInputStream()));
        while ((line = out.readLine()) != null) {
            if (line.startsWith("SAVED ")) {
                savedLine = line.substring(6);
            } else if (line.startsWith("AT ")) {
                atLine = line.substring(3);
            } else if (line.startsWith("CONTINUED ")) {
                continuedLine = line.substring(10);
            }
        }
        first.waitFor();
        assertNotNull("the first session reached the hub", savedLine);
        assertEquals("the quit confirm returns to the main menu", "32", atLine);
        assertEquals("continued at once", savedLine, continuedLine);

        // The game started again on the same stores.
        System.setProperty("user.home", HOME.getPath());
        start();
        continueToHub();
        assertEquals(134, MenuScreen.screenState);
        assertNotNull("the squads are loaded", GameCanvas.grid);
        assertEquals(savedLine, saved());
    }

    // "Continue" from the main menu, to the hub.
    private static void continueToHub() throws InterruptedException {
        for (int i = 0; i < 5 && MenuScreen.screenState == 32; i++) {
            GameDriver.tap(100, 15);
            GameDriver.waitFor(() -> MenuScreen.screenState != 32, 1000);
        }
        GameDriver.waitForScreen(134);
    }

    // The club, the date (month, week, year), the money and the club's squad.
    private static String saved() {
        return GameCanvas.emptyCode + " " + GameCanvas.curMonth + " " + GameCanvas.dialogState + " "
                + GameCanvas.currentYear + " " + GameCanvas.balance + " "
                + Arrays.toString(GameCanvas.grid[GameCanvas.emptyCode]);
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
