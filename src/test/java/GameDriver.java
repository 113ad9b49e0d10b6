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
        keyUntil(42, () -> !"".equals(MenuScreen.dateParts[0]));
        keyUntil(-6, () -> MenuScreen.screenState == 36);
        // The club choice: fire opens the league's clubs (scrollSpeed 1), fire asks to confirm the
        // first (maxMoney 1), left selects yes (4), fire starts the loader, which ends on the summary.
        keyUntil(-5, () -> menuInt("scrollSpeed") == 1);
        keyUntil(-5, () -> MenuScreen.maxMoney == 1);
        keyUntil(-3, () -> MenuScreen.maxMoney == 4);
        keyUntil(-5, () -> MenuScreen.screenState != 36);
        waitForScreen(67);
    }

    /**
     * From the main menu: newGameToHub, then the summary's fire, which runs the first day's turn
     * (136) and ends on the season hub 134. Fire is pressed again only while the summary stays, as
     * on the hub it would open the hub's entry.
     */
    public static void newGameToSeasonHub() throws Exception {
        newGameToHub();
        keyUntil(-5, () -> MenuScreen.screenState != 67);
        waitForScreen(134);
        org.junit.Assert.assertEquals(134, MenuScreen.screenState);
    }

    public static void press(int key) throws InterruptedException {
        GloftRFM3.screen.keyPressed(key);
        Thread.sleep(150);
        GloftRFM3.screen.keyReleased(key);
        Thread.sleep(850);
    }

    /**
     * A key pressed and released as a player does; returns once the game's frames have taken both
     * from its key queue and run on, without press's fixed sleep. Callers wait on the state the key sets.
     */
    public static void key(int key) throws InterruptedException {
        GloftRFM3.screen.keyPressed(key);
        waitFor(() -> GameCanvas.saveFlag == GameCanvas.scoreHigh, 5000);
        frames(1);
        GloftRFM3.screen.keyReleased(key);
        waitFor(() -> GameCanvas.saveFlag == GameCanvas.scoreHigh, 5000);
        frames(2);
    }

    /** The key, pressed again while it has not set cond (a key taken in a screen's opening frames is lost). */
    public static boolean keyUntil(int key, java.util.function.BooleanSupplier cond) throws InterruptedException {
        for (int i = 0; i < 5 && !cond.getAsBoolean(); i++) {
            key(key);
            waitFor(cond, 3000);
        }
        return cond.getAsBoolean();
    }

    /**
     * The tap, repeated while it has not set cond; returns once a frame has taken its release, so
     * the next step does not find the release landing on the screen the tap opened.
     */
    public static boolean tapUntil(int x, int y, java.util.function.BooleanSupplier cond) throws InterruptedException {
        for (int i = 0; i < 5 && !cond.getAsBoolean(); i++) {
            tap(x, y);
            waitFor(cond, 3000);
            waitFor(() -> !releasePending(), 3000);
        }
        return cond.getAsBoolean();
    }

    /** A pointer release not yet taken by a frame (GameCanvas's private releasePending). */
    static boolean releasePending() {
        try {
            java.lang.reflect.Field f = GameCanvas.class.getDeclaredField("releasePending");
            f.setAccessible(true);
            return f.getBoolean(null);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** Waits until the game has run n more frames (or started its frame count afresh). */
    public static void frames(int n) throws InterruptedException {
        long start = GameCanvas.elapsedTime;
        waitFor(() -> GameCanvas.elapsedTime >= start + n || GameCanvas.elapsedTime < start, 30000);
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

    /**
     * A private field of MenuScreen, e.g. the inbox's own list state: its rows' records, their
     * count and the cursor row.
     */
    static Object menuField(String name) {
        try {
            java.lang.reflect.Field f = MenuScreen.class.getDeclaredField(name);
            f.setAccessible(true);
            return f.get(null);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** A private int field of MenuScreen. */
    static int menuInt(String name) {
        try {
            java.lang.reflect.Field f = MenuScreen.class.getDeclaredField(name);
            f.setAccessible(true);
            return f.getInt(null);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** From the hub: the inbox (1030) with the cursor on this record's row. */
    public static void openInboxOn(byte[] record) throws Exception {
        tapUntil(284, 98, () -> MenuScreen.screenState == 1030);
        waitFor(() -> menuInt("entryCount") > 0, 3000);
        byte[] rows = (byte[]) menuField("recordFlags");
        int row = -1;
        for (int i = 0; i < (Integer) menuField("entryCount"); i++) {
            if (MenuScreen.getMessage(rows[i]) == record) {
                row = i;
            }
        }
        org.junit.Assert.assertTrue(row >= 0);
        for (int i = 0; i < 10 && (Integer) menuField("menuState") != row; i++) {
            int at = menuInt("menuState");
            key(at > row ? -1 : -2);
            waitFor(() -> menuInt("menuState") != at, 2000);
        }
        org.junit.Assert.assertEquals(row, menuField("menuState"));
    }

    /** Waits until cond holds, at most ms; returns whether it holds. */
    public static boolean waitFor(java.util.function.BooleanSupplier cond, long ms) throws InterruptedException {
        long end = System.currentTimeMillis() + ms;
        while (!cond.getAsBoolean() && System.currentTimeMillis() < end) {
            Thread.sleep(50);
        }
        return cond.getAsBoolean();
    }

    /** The program's own date step, day by day up to the given day of the season. */
    public static void advanceTo(int day) throws Exception {
        java.lang.reflect.Method advanceFrame = MenuScreen.class.getDeclaredMethod("advanceFrame");
        advanceFrame.setAccessible(true);
        while ((GameCanvas.curMonth << 3) + GameCanvas.dialogState < day) {
            advanceFrame.invoke(null);
        }
    }

    /** A byte of the champions cup's saved state, the third 359-byte block of saveHeader. */
    public static int championsCup(int offset) {
        return GameCanvas.saveHeader[718 + offset];
    }

    /** Hub entry 1: the day's turn, or on a match day the match menu; tapped again while the hub stays. */
    public static void tapHubEntry1() throws InterruptedException {
        for (int i = 0; i < 5 && MenuScreen.screenState == 134; i++) {
            tap(137, 117);
            waitFor(() -> MenuScreen.screenState != 134, 3000);
        }
    }

    /**
     * One turn from the hub, ending on the hub: the day's turn, or on a match day its match by the quick
     * result, recorded on the result page.
     */
    public static void playTurn() throws InterruptedException {
        int day = (GameCanvas.curMonth << 3) + GameCanvas.dialogState;
        tapHubEntry1();
        waitFor(() -> MenuScreen.screenState == 256 || MenuScreen.screenState == 133
                || MenuScreen.screenState == 134 && (GameCanvas.curMonth << 3) + GameCanvas.dialogState != day, 15000);
        if (MenuScreen.screenState == 256) {
            quickResult();
            for (int i = 0; i < 15 && MenuScreen.screenState == 265; i++) {
                key(-6);
                waitFor(() -> MenuScreen.screenState != 265, 1000);
            }
        }
        for (int i = 0; i < 4 && MenuScreen.screenState != 134; i++) {
            int at = MenuScreen.screenState;
            // After a line-up change the announcement (133) first shows the league page, which fire closes.
            boolean page = at == 133 && leaguePageOpen();
            key(page ? -5 : -7);
            waitFor(() -> MenuScreen.screenState != at || page && !leaguePageOpen(), 3000);
        }
        waitForScreen(134);
    }

    /** The announcement's league page (MenuScreen.paused, set while the line-up differs from the saved one). */
    private static boolean leaguePageOpen() {
        try {
            java.lang.reflect.Field f = MenuScreen.class.getDeclaredField("paused");
            f.setAccessible(true);
            return f.getBoolean(null);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * On the match menu (256): the quick result (right column, first row) and its confirm, ending on the
     * result page (265). A line-up player unfit to play stops the match with message 1103; he is first
     * swapped for a fit substitute on the line-up (257).
     */
    public static void quickResult() throws InterruptedException {
        for (int i = 0; i < 5 && MenuScreen.screenState == 256; i++) {
            tap(240, 60);
            waitFor(() -> MenuScreen.selectedIndex == 3 || MenuScreen.confirmOpen, 2000);
            if (!MenuScreen.confirmOpen) {
                tap(240, 60);
            }
            waitFor(() -> MenuScreen.confirmOpen || MenuScreen.backRequested, 2000);
            if (MenuScreen.backRequested) {
                tap(154, GameCanvas.buttonY + 20);
                waitFor(() -> !MenuScreen.backRequested, 2000);
                swapUnfitPlayers();
            } else if (MenuScreen.confirmOpen) {
                tap(250, 170);
                waitForScreen(265);
            }
        }
        org.junit.Assert.assertEquals(265, MenuScreen.screenState);
    }

    /** The match menu's own test of a line-up player (its first eleven rows). */
    private static boolean unfit(int row) {
        int player = GameCanvas.grid[GameCanvas.emptyCode][row] & 0x3fff;
        return MenuScreen.isSpecial(player) || GameCanvas.getCellStat(player, 4) > 0 || GameCanvas.getCellStat(player, 0) < 30;
    }

    /** From the match menu: on the line-up (257) each unfit player of the eleven swaps with a fit one. */
    private static void swapUnfitPlayers() throws InterruptedException {
        // A tap selects the row, and its release on the selected row opens it.
        tapUntil(60, 98, () -> MenuScreen.screenState == 257);
        // The list's first frames put the cursor on its row.
        frames(3);
        int sub = 11;
        for (int row = 0; row < 11; row++) {
            if (unfit(row)) {
                while (unfit(sub)) {
                    sub++;
                }
                moveCursorTo(row);
                keyUntil(-5, () -> GameCanvas.markedIndex == GameCanvas.cursorIndex);
                moveCursorTo(sub++);
                keyUntil(-5, () -> GameCanvas.markedIndex == -1);
            }
        }
        keyUntil(-7, () -> MenuScreen.screenState == 256);
    }

    private static void moveCursorTo(int row) throws InterruptedException {
        for (int i = 0; i < 30 && GameCanvas.cursorIndex != row; i++) {
            int at = GameCanvas.cursorIndex;
            key(at < row ? -2 : -1);
            waitFor(() -> GameCanvas.cursorIndex != at, 2000);
        }
        org.junit.Assert.assertEquals(row, GameCanvas.cursorIndex);
    }
}
