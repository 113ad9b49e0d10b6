/**
 * Test helper: starts GloftRFM3 in MicroEmulator without a window, the way the README's start does, and
 * drives it as a player through the canvas's key and pointer calls. Each test class runs in its own JVM
 * (surefire reuseForks false), so each starts the game afresh.
 */
public final class GameDriver {

    private GameDriver() {
    }

    /** Starts the game and follows its own loop through the logo and the title to the main menu. */
    public static void startToMainMenu() throws Exception {
        System.setProperty("java.awt.headless", "true");
        org.microemu.app.Headless.main(new String[] {"--appclassloader", "system", "--rms", "memory",
                "--resizableDevice", "320", "320", "--propertiesjad", "rfm3.jad", "GloftRFM3"});
        long end = System.currentTimeMillis() + 60000;
        while (System.currentTimeMillis() < end && !(GameCanvas.gameState == 2 && MenuScreen.screenState == 32)) {
            // The title waits for a key, as a player presses fire.
            if (GameCanvas.gameState == 8) {
                GloftRFM3.screen.keyPressed(-5);
                Thread.sleep(100);
                GloftRFM3.screen.keyReleased(-5);
            }
            Thread.sleep(100);
        }
    }

    /** From the main menu: new game (row 0), the profile filled by '*', the first club: ends on the hub 67. */
    public static void newGameToHub() throws Exception {
        for (int i = 0; i < 5 && MenuScreen.screenState == 32; i++) {
            tap(100, 15);
            waitForScreen(34);
        }
        press(42);
        press(-6);
        waitForScreen(36);
        // The club choice: fire, fire, left, fire starts the loader, which ends on the season hub.
        press(-5);
        press(-5);
        press(-3);
        press(-5);
        waitForScreen(67);
    }

    public static void press(int key) throws InterruptedException {
        GloftRFM3.screen.keyPressed(key);
        Thread.sleep(150);
        GloftRFM3.screen.keyReleased(key);
        Thread.sleep(850);
    }

    public static void tap(int x, int y) throws InterruptedException {
        GloftRFM3.screen.pointerPressed(x, y);
        Thread.sleep(150);
        GloftRFM3.screen.pointerReleased(x, y);
    }

    public static void waitForScreen(int screen) throws InterruptedException {
        long end = System.currentTimeMillis() + 30000;
        while (MenuScreen.screenState != screen && System.currentTimeMillis() < end) {
            Thread.sleep(100);
        }
    }

    /** The inbox's own (private) list state: its rows' records, their count and the cursor row. */
    private static Object inbox(String name) throws Exception {
        java.lang.reflect.Field f = MenuScreen.class.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(null);
    }

    /** From the hub: the inbox (1030) with the cursor on this record's row. */
    public static void openInboxOn(byte[] record) throws Exception {
        tap(284, 98);
        waitForScreen(1030);
        Thread.sleep(500);
        byte[] rows = (byte[]) inbox("recordFlags");
        int row = -1;
        for (int i = 0; i < (Integer) inbox("entryCount"); i++) {
            if (MenuScreen.getMessage(rows[i]) == record) {
                row = i;
            }
        }
        org.junit.Assert.assertTrue(row >= 0);
        for (int i = 0; i < 10 && (Integer) inbox("menuState") != row; i++) {
            press((Integer) inbox("menuState") > row ? -1 : -2);
        }
        org.junit.Assert.assertEquals(row, inbox("menuState"));
    }

    /** One turn from the hub; a match day's match is played through its quick result. */
    public static void playTurn() throws InterruptedException {
        int day = (GameCanvas.curMonth << 3) + GameCanvas.dialogState;
        for (int i = 0; i < 5 && MenuScreen.screenState == 134; i++) {
            tap(137, 117);
            Thread.sleep(1500);
        }
        if (MenuScreen.screenState == 256) {
            tap(240, 60);
            Thread.sleep(300);
            tap(240, 60);
            Thread.sleep(800);
            tap(250, 170);
            Thread.sleep(1000);
            // An injury stops the match until the line-up is changed (message 1103), as in MatchTest.
            org.junit.Assume.assumeFalse(MenuScreen.backRequested);
            waitForScreen(265);
            for (int i = 0; i < 5 && MenuScreen.screenState == 265; i++) {
                Thread.sleep(500);
                press(-6);
            }
        }
        for (int i = 0; i < 3 && MenuScreen.screenState != 134; i++) {
            press(-7);
        }
        waitForScreen(134);
        Thread.sleep(500);
    }
}
