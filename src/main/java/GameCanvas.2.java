/*
 * Runs the game as a full-screen MIDP canvas. run() repaints about every 50 ms, and paint()
 * dispatches on gameState to the loading, title, play and menu screens, advancing startupStage
 * once per frame. Shared static state holds a grid of packed cell shorts (14-bit id plus a 2-bit
 * rank), per-column stat words in cellFlags3, and two ten-entry recent lists; the helper methods
 * read and write these bit fields. The drawing helpers build bordered panels from corner frames of
 * panels[5] and clipped filled rectangles. Screens must change through setState so that clips,
 * transitions and startupStage restart together.
 */
import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

public class GameCanvas extends Canvas implements Runnable
{
    /**
     * Loop flag for run(). shutdown clears it, and run() then leaves its loop and destroys the
     * GloftRFM3 instance.
     */
    private static boolean running;
    /**
     * Count of frames completed by run(), incremented once after each synchronous repaint.
     */
    public static long elapsedTime;
    static long lastFrameTime;
    /**
     * Screen selector read by paint(). The cases handled are 1, 2, 4, 5, 8, 9, 10 and 13; state 3
     * only clears the screen each frame.
     */
    public static int gameState;
    /**
     * Per-state frame counter. setState resets it to 0 and paint increments it after every frame
     * that completes. Loading screens use it as a step index, and the title screen uses it for
     * blinking.
     */
    public static int startupStage;
    static Graphics graphics;
    /**
     * Re-entrancy guard for paint. It is true only while a frame's state dispatch is running and
     * is cleared on both the normal and the exception path.
     */
    private static boolean paused2;
    private static int tickCounter;
    /**
     * Counts the forced full-screen frames that follow canvasReady being set.
     */
    private static int fadeCounter;
    static int cardCount;
    static String[] menuStrings;
    static byte[] dataBlock;
    static byte[] cityRecords;
    static byte[] dataBlock2;
    private static int[] hitBoxes;
    /**
     * Rows indexed below cardCount with 28 columns each. A cell's low 14 bits hold its id and its
     * top 2 bits hold its rank; -1 marks an empty cell.
     */
    static short[][] grid;
    /**
     * One packed stat word per column of the emptyCode row. getCellStat lists the bit layout.
     */
    static short[] cellFlags3;
    static int[] cellOrder;
    /**
     * Ten recent ids in insertion order. queueCount is the index of the last filled slot and is -1
     * when the queue is empty.
     */
    static short[] queue;
    static int queueCount;
    /**
     * Ten recent entries, each an id in the low 14 bits with a rank in the top 2. currentSelection
     * is the index of the last filled entry.
     */
    static short[] recentTagged;
    private static int currentSelection;
    public static InputStream resourceStream;
    public static short selectedIndex;
    public static byte[] extraBytes;
    protected static Image logoImage;
    public static Sprite[] panels;
    protected static int difficulty;
    public static boolean paused;
    public static boolean dirty;
    private static int[][] cornerX;
    protected static byte[] cellBytes;
    protected static byte[] frameOffsets;
    protected static short[] cellCodes;
    protected static int currentCard;
    protected static byte[] workBuffer;
    static byte[] footerBytes;
    public static boolean sessionActive;
    private static boolean busy;
    static final byte[] palette;
    public static short emptyCode;
    private static byte[] saveBuffer;
    public static String saveSlotName;
    public static String label;
    public static int baseHp;
    public static int bestTime;
    public static int balance;
    public static int clock;
    public static short overrideFlag;
    public static byte[] blockStore;
    public static short dirtyMask;
    static boolean forceRedraw;
    /**
     * Track number to start once trackDelay reaches zero. It is reset to -1 after the track
     * starts.
     */
    private static int fadeLevel;
    /**
     * Frame countdown for a deferred track start. paint decrements positive values and starts the
     * track at 0; -1 disables it.
     */
    private static int trackDelay;
    public static boolean playerFirst;
    public static int linkedTile;
    private static boolean hidden;
    /**
     * When set, paint forces five full-screen redraws and then clears it.
     */
    static boolean canvasReady;
    public static int levelIndex;
    public static short[] levelScale;
    /**
     * Settings bytes persisted by saveRecordStore; only the first 29 bytes are read or written.
     */
    public static byte[] adjustTable;
    private static String[] strings;
    
    /**
     * Fills Game.slots, queue and recentTagged with the -1 empty marker. This depends on the
     * static initializer having already allocated queue and recentTagged.
     */
    public GameCanvas() {
        this.setFullScreenMode(true);
        Game.selection = -1;
        for (int i = 0; i < Game.slots.length; ++i) {
            Game.slots[i] = -1;
        }
        for (int i = 0; i < GameCanvas.queue.length; ++i) {
            GameCanvas.queue[i] = -1;
        }
        for (int i = 0; i < GameCanvas.recentTagged.length; ++i) {
            GameCanvas.recentTagged[i] = -1;
        }
    }
    
    public void run() {
        GameCanvas.lastFrameTime = System.currentTimeMillis();
        while (GameCanvas.running) {
            // While hidden, no frame is painted and elapsedTime does not advance.
            if (GameCanvas.hidden) {
                continue;
            }
            // Busy-wait until 50 ms have passed since the last frame
            while (System.currentTimeMillis() >= GameCanvas.lastFrameTime && System.currentTimeMillis() < 50L + GameCanvas.lastFrameTime) {}
            // The frame start is taken after the wait. repaint followed by serviceRepaints runs
            // paint synchronously, so each tick finishes its frame before elapsedTime is counted.
            GameCanvas.lastFrameTime = System.currentTimeMillis();
            this.repaint();
            this.serviceRepaints();
            ++GameCanvas.elapsedTime;
        }
        // Reached only after shutdown has cleared running. The static instance is dropped after
        // destroyApp.
        GloftRFM3.instance.destroyApp(true);
        GloftRFM3.instance = null;
    }
    
    /**
     * Any exception from stopTrack is swallowed so that running is always cleared.
     */
    protected static void shutdown() {
        try {
            stopTrack();
        }
        catch (Exception ex) {}
        GameCanvas.running = false;
    }
    
    /**
     * Clip state and the transition are reset before the state changes. Entering state 8 also
     * requests a full title redraw.
     */
    public static void setState(final int gameState) {
        Sprite.resetClips();
        final int n = GameCanvas.gameState;
        Transition.reset();
        GameCanvas.gameState = gameState;
        GameCanvas.startupStage = 0;
        if (gameState == 8) {
            Game.redrawTitle = true;
        }
    }
    
    /**
     * Fills the rectangle once for each clip region that Sprite.clipCount reports for it, applying
     * clip b before each fill. If the count is zero, nothing is drawn.
     */
    public static void drawFrame(final int n, final int n2, final int n3, final int n4, final int n5) {
        for (byte b = 0; b < Sprite.clipCount(n, n2, n3, n4); ++b) {
            Sprite.applyClip(GameCanvas.graphics, b);
            GameCanvas.graphics.setColor(n5);
            Sprite.fillRect(GameCanvas.graphics, n, n2, n3, n4);
        }
    }
    
    /**
     * Draws a panel centred on a 240-pixel-wide screen, with width 240 - 2n; a left margin of 20
     * gives width 200. The corners come from frame 1 of panels[5], which is b pixels square. When
     * n4 is 1, a larger bottom-right corner (frame 0, width b2) is used instead.
     */
    public static void drawPanel(final int n, final int n2, final int n3, final int n4) {
        final int n5 = 240 - (n << 1);
        final byte b = GameCanvas.panels[5].frameWidths[1];
        byte b2;
        if (n4 != 1) {
            b2 = GameCanvas.panels[5].frameWidths[1];
        }
        else {
            b2 = GameCanvas.panels[5].frameWidths[0];
        }
        GameCanvas.panels[5].paintFrame(GameCanvas.graphics, 1, n, n2, 1);
        GameCanvas.panels[5].paintFrame(GameCanvas.graphics, 1, n + n5 - b, n2, 0);
        GameCanvas.panels[5].paintFrame(GameCanvas.graphics, 1, n, n2 + n3 - b, 6);
        drawFrame(n + b, n2, n5 - (b << 1), b, -1118486);
        // The middle band's height is n3 - (b2 + b). It therefore stops at the bottom strip, which
        // is b2 high when the large corner is used and b high otherwise.
        drawFrame(n, n2 + b, n5, n3 - (b2 + b), -1118486);
        drawFrame(n + b, n2 + n3 - b, n5 - (b2 + b), b, -1118486);
        if (n4 != 1) {
            GameCanvas.panels[5].paintFrame(GameCanvas.graphics, 1, n + n5 - b, n2 + n3 - b, 2);
            return;
        }
        // The large corner sits b2 in from the right and bottom edges, and the next fill closes
        // the gap between the b-high bottom strip and that corner.
        GameCanvas.panels[5].paintFrame(GameCanvas.graphics, 0, n + n5 - b2, n2 + n3 - b2, 3);
        drawFrame(n, n2 + n3 - b2, n5 - b2, b2 - b, -1118486);
    }
    
    /**
     * Works like drawPanel with an explicit width n3 and always the small corner. Both b and b2
     * read frameWidths[1], so the middle band is n4 - 2b high.
     */
    public static void drawBorder(final int n, final int n2, final int n3, final int n4) {
        final byte b = GameCanvas.panels[5].frameWidths[1];
        final byte b2 = GameCanvas.panels[5].frameWidths[1];
        GameCanvas.panels[5].paintFrame(GameCanvas.graphics, 1, n, n2, 1);
        GameCanvas.panels[5].paintFrame(GameCanvas.graphics, 1, n + n3 - b, n2, 0);
        GameCanvas.panels[5].paintFrame(GameCanvas.graphics, 1, n, n2 + n4 - b, 6);
        drawFrame(n + b, n2, n3 - (b << 1), b, -1118486);
        drawFrame(n, n2 + b, n3, n4 - (b2 + b), -1118486);
        drawFrame(n + b, n2 + n4 - b, n3 - (b2 + b), b, -1118486);
        GameCanvas.panels[5].paintFrame(GameCanvas.graphics, 1, n + n3 - b, n2 + n4 - b, 2);
        if (Game.mode == 1048579) {
            GameCanvas.panels[5].paintAnimation(GameCanvas.graphics, 27, 146, 194, 0, 0, 0);
        }
    }
    
    /**
     * Builds a window from the four corner frames of frame 31, using width b and height b2. It
     * fills the top strip, the bottom strip and the middle band in color, then draws black edge
     * lines and four diagonals across the cut corners.
     */
    public static void drawWindow(final int n, final int n2, final int n3, final int n4, final int color) {
        final byte b = GameCanvas.panels[5].frameWidths[31];
        final byte b2 = GameCanvas.panels[5].frameHeights[31];
        GameCanvas.panels[5].paintFrame(GameCanvas.graphics, 31, n, n2, 0);
        GameCanvas.panels[5].paintFrame(GameCanvas.graphics, 31, n + n3 - b, n2, 1);
        drawFrame(n + b, n2, n3 - (b << 1), b2, color);
        GameCanvas.graphics.setColor(0);
        Sprite.drawLine(GameCanvas.graphics, n + b, n2, n3 - (b << 1) + n + b, n2);
        GameCanvas.panels[5].paintFrame(GameCanvas.graphics, 31, n, n2 + n4 - b2, 2);
        GameCanvas.panels[5].paintFrame(GameCanvas.graphics, 31, n + n3 - b, n2 + n4 - b2, 3);
        drawFrame(n + b, n2 + n4 - b2, n3 - (b << 1), b2, color);
        GameCanvas.graphics.setColor(0);
        Sprite.drawLine(GameCanvas.graphics, n + b, n2 + n4 - 1, n3 - (b << 1) + n + b, n2 + n4 - 1);
        // The middle band starts b below the top but has height n4 - 2*b2, so it meets the strips
        // only when frame 31 is square.
        drawFrame(n, n2 + b, n3, n4 - (b2 << 1), color);
        GameCanvas.graphics.setColor(0);
        Sprite.drawLine(GameCanvas.graphics, n, n2 + b, n, n2 + b + n4 - (b2 << 1));
        Sprite.drawLine(GameCanvas.graphics, n + n3 - 1, n2 + b, n + n3 - 1, n2 + b + n4 - (b2 << 1));
        Sprite.drawLine(GameCanvas.graphics, n, n2 + b, n + b, n2);
        Sprite.drawLine(GameCanvas.graphics, n + n3 - 1, n2 + b, n3 - (b << 1) + n + b, n2);
        Sprite.drawLine(GameCanvas.graphics, n + b, n2 + n4 - 1, n, n2 + b + n4 - (b2 << 1));
        Sprite.drawLine(GameCanvas.graphics, n3 - (b << 1) + n + b, n2 + n4 - 1, n + n3 - 1, n2 + b + n4 - (b2 << 1));
    }
    
    /**
     * Draws a fixed header at x = 8, 224 pixels wide, starting at y = 58. The bands are 26, 74 and
     * 57 high, each followed by a 1-pixel step, then a 55-pixel band. With corner b they start at
     * 58+b, 85+b, 160+b and 218+b, and the bottom edge lies at 273+b.
     */
    public static void drawHeader() {
        final byte b = GameCanvas.panels[5].frameWidths[1];
        final byte b2 = GameCanvas.panels[5].frameWidths[0];
        GameCanvas.panels[5].paintFrame(GameCanvas.graphics, 1, 8, 58, 1);
        GameCanvas.panels[5].paintFrame(GameCanvas.graphics, 1, 232 - b, 58, 0);
        drawFrame(b + 8, 58, 224 - (b << 1), b, -1118486);
        GameCanvas.graphics.setColor(-1118486);
        int n = b + 58;
        drawFrame(8, n, 224, 26, -1118486);
        n += 27;
        drawFrame(8, n, 224, 74, -1118486);
        n += 75;
        drawFrame(8, n, 224, 57, -1118486);
        n += 58;
        drawFrame(8, n, 224, 55, -1118486);
        n += 55;
        drawFrame(8, n, 224 - b2, b2 - b, -1118486);
        GameCanvas.panels[5].paintFrame(GameCanvas.graphics, 0, 232 - b2, n, 3);
        GameCanvas.panels[5].paintFrame(GameCanvas.graphics, 1, 8, n, 6);
    }
    
    /**
     * Draws only the top corners and the body, so the body height is n3 - 2b and no bottom corners
     * are painted. The width follows drawPanel's rule, 240 - 2n.
     */
    public static void drawDialog(final int n, final int n2, final int n3) {
        final int n4 = 240 - (n << 1);
        final byte b = GameCanvas.panels[5].frameWidths[31];
        GameCanvas.panels[5].paintFrame(GameCanvas.graphics, 31, n, n2, 0);
        GameCanvas.panels[5].paintFrame(GameCanvas.graphics, 31, n + n4 - b, n2, 1);
        drawFrame(n + b, n2, n4 - (b << 1), b, 5329490);
        drawFrame(n, n2 + b, n4, n3 - (b + b), 5329490);
    }
    
    /**
     * Same layout as drawDialog, but with corner frame 1 and the panel fill colour.
     */
    public static void drawCard(final int n, final int n2, final int n3) {
        final int n4 = 240 - (n << 1);
        final byte b = GameCanvas.panels[5].frameWidths[1];
        GameCanvas.panels[5].paintFrame(GameCanvas.graphics, 1, n, n2, 1);
        GameCanvas.panels[5].paintFrame(GameCanvas.graphics, 1, n + n4 - b, n2, 0);
        drawFrame(n + b, n2, n4 - (b << 1), b, -1118486);
        drawFrame(n, n2 + b, n4, n3 - (b + b), -1118486);
    }
    
    /**
     * Outlines a 105 by 64 box whose top-left and bottom-right corners are cut diagonally by 20
     * pixels. The other two corners stay square.
     */
    private static void drawOutline(final int n, final int n2, final int n3) {
        final int bevel = 20;
        GameCanvas.graphics.setColor(n3);
        Sprite.drawLine(GameCanvas.graphics, n + bevel, n2, n + 105, n2);
        Sprite.drawLine(GameCanvas.graphics, n + bevel, n2, n, n2 + bevel);
        Sprite.drawLine(GameCanvas.graphics, n, n2 + bevel, n, n2 + 64);
        Sprite.drawLine(GameCanvas.graphics, n, n2 + 64, n + 105 - bevel, n2 + 64);
        Sprite.drawLine(GameCanvas.graphics, n + 105 - bevel, n2 + 64, n + 105, n2 + 64 - bevel);
        Sprite.drawLine(GameCanvas.graphics, n + 105, n2 + 64 - bevel, n + 105, n2);
    }
    
    /**
     * Fills a bar 28 pixels high and n3 wide, cutting its top-left corner with a 14-pixel
     * triangle, then outlines the same shape.
     */
    public static void drawTitleBar(final int n, final int n2, final int n3) {
        GameCanvas.graphics.setColor(-1118486);
        Sprite.fillTriangle(GameCanvas.graphics, n, n2 + 14, n + 14, n2, n + 14, n2 + 14);
        Sprite.fillRect(GameCanvas.graphics, n, n2 + 14, 14, 14);
        Sprite.fillRect(GameCanvas.graphics, n + 14, n2, n3 - 14, 28);
        GameCanvas.graphics.setColor(5329490);
        Sprite.drawLine(GameCanvas.graphics, n, n2 + 14, n + 14, n2);
        Sprite.drawLine(GameCanvas.graphics, n, n2 + 14, n, n2 + 28);
        Sprite.drawLine(GameCanvas.graphics, n, n2 + 28, n + n3, n2 + 28);
        Sprite.drawLine(GameCanvas.graphics, n + 14, n2, n + n3, n2);
        Sprite.drawLine(GameCanvas.graphics, n + n3, n2, n + n3, n2 + 28);
    }
    
    public void paint(final Graphics graphics) {
        // Counts down the deferred track start once per frame. When it reaches 0, the stored track
        // plays and both values are set to -1, so the track starts once.
        if (GameCanvas.trackDelay > 0) {
            --GameCanvas.trackDelay;
        }
        if (GameCanvas.trackDelay == 0) {
            playTrack(GameCanvas.fadeLevel);
            GameCanvas.fadeLevel = -1;
            GameCanvas.trackDelay = -1;
        }
        try {
            // If the previous frame is still marked active, this frame is skipped entirely,
            // including endPaint and flushPaint.
            if (GameCanvas.paused2) {
                return;
            }
            GameCanvas.paused2 = true;
            GameCanvas.busy = false;
            GameCanvas.graphics = graphics;
            // Resource updates and beginPaint run before every state dispatch, in this order.
            Resources.update();
            Sprite.beginPaint();
            switch (GameCanvas.gameState) {
                // Drops the logo image and goes straight to the title screen with track 0.
                case 10: {
                    if (GameCanvas.logoImage != null) {
                        GameCanvas.logoImage = null;
                    }
                    ++GameCanvas.tickCounter;
                    Resources.clearScreen();
                    GameCanvas.forceRedraw = true;
                    Game.menuCursor = 0;
                    setState(8);
                    playTrack(0);
                    break;
                }
                case 1: {
                    // The logo is redrawn only on the first frame of this state or when dirty is
                    // set. It is anchored at horizontal centre 120 (anchor 17 is HCENTER | TOP)
                    // and centred vertically in 320 rows. Image failures are ignored.
                    if (GameCanvas.startupStage == 0 || GameCanvas.dirty) {
                        GameCanvas.dirty = false;
                        Resources.clearScreen();
                        try {
                            if (GameCanvas.logoImage == null) {
                                GameCanvas.logoImage = Image.createImage("/lg");
                            }
                            Sprite.drawImage(GameCanvas.graphics, GameCanvas.logoImage, 120, (320 - GameCanvas.logoImage.getHeight()) / 2, 17);
                        }
                        catch (Exception ex2) {}
                    }
                    if (Game.mode != 0) {
                        drawProgressBar(79, 240, 82, GameCanvas.startupStage, 40);
                    }
                    // Only stages 1, 2, 5, 13 and 14 load the next resource, and stage 4 loads the
                    // images. The other stages just advance the counter and the progress bar.
                    switch (GameCanvas.startupStage) {
                        case 1:
                        case 2:
                        case 5:
                        case 13:
                        case 14: {
                            Resources.loadNext();
                            break;
                        }
                        case 4: {
                            Resources.loadImages();
                            break;
                        }
                    }
                    
                    // Once stage 14 has run, the next frame switches to the title screen and
                    // starts track 0.
                    if (GameCanvas.startupStage > 14) {
                        GameCanvas.forceRedraw = true;
                        Game.menuCursor = 0;
                        setState(8);
                        try {
                            GameCanvas.forceRedraw = true;
                            playTrack(0);
                        }
                        catch (Exception ex3) {
                            System.out.println(new StringBuffer().append("---").append(ex3).toString());
                        }
                    }
                    Game.idleTicks = 0;
                    break;
                }
                case 2: {
                    Game.update();
                    ++GameCanvas.difficulty;
                    break;
                }
                case 4: {
                    // A finished game posts event 32 once and clears finishPending, which skips
                    // the rest of that frame.
                    if (Game.finished && Game.finishPending) {
                        Game.postEvent(32, 1, 99);
                        Game.finishPending = false;
                        break;
                    }
                    // The match is resolved when the time limit in seconds is reached or the game
                    // has finished. playerFirst decides which of currentCard and linkedTile is
                    // passed first.
                    if (Game.elapsedMillis / 1000 >= Game.timeLimit || Game.finished) {
                        if (GameCanvas.playerFirst) {
                            Match.resolve(GameCanvas.cellCodes[GameCanvas.currentCard], GameCanvas.cellCodes[GameCanvas.linkedTile]);
                        }
                        else {
                            Match.resolve(GameCanvas.cellCodes[GameCanvas.linkedTile], GameCanvas.cellCodes[GameCanvas.currentCard]);
                        }
                    }
                    if (!Game.finished) {
                        Game.tick();
                        // Event 8192 leaves play for state 2 with menu 8388608 open. It saves the
                        // score into lastScore, then zeroes it.
                        if (handleEvent(8192)) {
                            GameCanvas.sessionActive = false;
                            setState(2);
                            Menu.open(8388608);
                            Game.lastScore = Game.score;
                            Game.score = 0;
                            GameCanvas.paused = true;
                        }
                        break;
                    }
                    break;
                }
                case 5: {
                    Menu.reset();
                    Game.prepare(1);
                    // The progress value is offset by 20, so this loader's bar continues from 20
                    // onward.
                    drawProgressBar(20, 220, 200, GameCanvas.startupStage + 20, 40);
                    Resources.loadImages();
                    if (Game.mode != 0) {
                        Resources.loadExtras();
                    }
                    break;
                }
                case 8: {
                    if (Game.redrawTitle) {
                        // Both title animation layers are painted only when a title redraw was
                        // requested, not every frame.
                        GameCanvas.panels[10].paintAnimation(GameCanvas.graphics, 0, 0, 0, 0, 0, 0);
                        GameCanvas.panels[10].paintAnimation(GameCanvas.graphics, 1, 0, 0, 0, 0, 0);
                        Game.redrawTitle = false;
                    }
                    drawTextWidth(GameCanvas.graphics, "\u00a9 2012 NORTHWIND STUDIO", 120, 320 + GameCanvas.footerBytes[0] - 3, 0, 10, 3);
                    // The 18-pixel strip at y = 286 is marked dirty and refilled every frame, so
                    // the blinking prompt is cleared before it is redrawn.
                    Sprite.addDirtyRect(0, 286, 240, 18);
                    Sprite.setClip(GameCanvas.graphics, 0, 0, 240, 320);
                    GameCanvas.graphics.setColor(9276308);
                    Sprite.fillRect(GameCanvas.graphics, 0, 286, 240, 18);
                    // Blinking prompt
                    if (GameCanvas.startupStage % 10 < 5) {
                        // The prompt shows while startupStage % 10 is below 5. That gives five
                        // frames on and five off, about 250 ms each at 50 ms per frame.
                        drawTextWidth(GameCanvas.graphics, getString(966), 120, 292, 0, 2, 3);
                    }
                    // Event 256 opens menu 32 and the main menu in state 13.
                    if (handleEvent(256)) {
                        setState(13);
                        Menu.open(32);
                        openMainMenu();
                        break;
                    }
                    break;
                }
                // Returns to the title on the first frame regardless of input; event 256 only
                // affects forceRedraw when input is not locked.
                case 9: {
                    if (handleEvent(256) && !Game.inputLocked) {
                        GameCanvas.forceRedraw = true;
                    }
                    setState(8);
                    try {
                        GameCanvas.forceRedraw = true;
                        playTrack(0);
                    }
                    catch (Exception ex4) {
                        System.out.println(new StringBuffer().append("---").append(ex4).toString());
                    }
                    break;
                }
                case 13: {
                    Menu.reset();
                    Game.prepare(1);
                    drawProgressBar(20, 220, 200, GameCanvas.startupStage, 40);
                    Resources.loadNext();
                    break;
                }
            }
            // Cleared every frame after dispatch, whatever the state.
            Game.frameHandled = false;
            if (GameCanvas.gameState == 3) {
                Resources.clearScreen();
            }
            // Runs after any setState in this frame, so a new state's first paint sees
            // startupStage at 1, not 0.
            ++GameCanvas.startupStage;
            GameCanvas.paused2 = false;
        }
        catch (Exception ex) {
            // An exception skips the stage increment, so the stage that failed is retried on the
            // next frame.
            GameCanvas.paused2 = false;
        }
        
        // Reached after normal and exception paths, but not after the early return for an active
        // frame.
        Sprite.endPaint();
        
        if (GameCanvas.graphics != null) {
            final Graphics current = GameCanvas.graphics;
            Sprite.flushPaint();
        }
        
        // Force full-screen repaints for a few frames
        if (GameCanvas.canvasReady) {
            // fadeCounter runs from 0 to 4, giving five frames with a full 240 by 320 clip and
            // dirty rectangle. The sixth frame clears canvasReady and resets the counter.
            if (GameCanvas.fadeCounter < 5) {
                ++GameCanvas.fadeCounter;
                GameCanvas.graphics.setClip(0, 0, 240, 320);
                Sprite.addDirtyRect(0, 0, 240, 320);
                Game.fullRedraw = true;
            }
            else {
                GameCanvas.canvasReady = false;
                GameCanvas.fadeCounter = 0;
            }
        }
        return;
    }
    
    /**
     * With b true, 29 bytes of adjustTable are written to record 1 of store "rm". With b false,
     * record 1 is read into adjustTable if the store has records. Otherwise the current
     * adjustTable is added as the first record, so later loads find it. All exceptions are
     * swallowed.
     */
    public static void saveRecordStore(final boolean b) {
        try {
            RecordStore recordStore;
            if (b) {
                recordStore = RecordStore.openRecordStore("rm", true);
                recordStore.setRecord(1, GameCanvas.adjustTable, 0, 29);
            }
            else if ((recordStore = RecordStore.openRecordStore("rm", true)).getNumRecords() > 0) {
                recordStore.getRecord(1, GameCanvas.adjustTable, 0);
            }
            else {
                recordStore.addRecord(GameCanvas.adjustTable, 0, 29);
            }
            recordStore.closeRecordStore();
        }
        catch (Exception ex) {}
    }
    
    /**
     * Allocates the two-entry cache on first use, then refreshes it with emptyCode's health and
     * base value.
     */
    public static void loadStats() {
        if (GameCanvas.hitBoxes == null) {
            GameCanvas.hitBoxes = new int[2];
        }
        GameCanvas.hitBoxes[0] = Resources.healthOf(GameCanvas.emptyCode);
        GameCanvas.hitBoxes[1] = Resources.baseValueOf(GameCanvas.emptyCode);
    }
    
    // Top two bits of a grid cell hold its rank
    public static int getCellRank(final int n) {
        // findCell packs row << 8 | column, so a result of 0x205 means row 2, column 5. The shift
        // keeps the two rank bits: a cell 0xC123 has rank 3.
        final int n2 = findCell((short)n);
        return (GameCanvas.grid[n2 >> 8][n2 & 0xFF] & 0xFFFF) >>> 14;
    }
    
    /**
     * Keeps the cell's 14-bit id and replaces its rank. n2 must be 0 to 3, since wider values do
     * not fit in the short. For example, id 0x123 with rank 2 is stored as 0x8123, which is
     * negative as a short.
     */
    public static void setCellRank(final int n, final int n2) {
        final int n3 = findCell((short)n) & 0xFFFF;
        final int n4 = getCellId(n3 >> 8, n3 & 0xFF);
        GameCanvas.grid[n3 >> 8][n3 & 0xFF] = (short)(n4 | n2 << 14);
    }
    
    // Returns row << 8 | column, or -1 when not found
    public static int findCell(final int n) {
        // Scans rows 0 to cardCount - 1 and all 28 columns, returning the first match. A column
        // always fits in the low byte.
        for (int i = 0; i < GameCanvas.cardCount; ++i) {
            for (int j = 0; j < 28; ++j) {
                if (getCellId(i, j) == n) {
                    return i << 8 | j;
                }
            }
        }
        return -1;
    }
    
    public static int countRowItems(final int n) {
        int i;
        // Counts leading cells up to the first empty cell or the first cell with rank 2, at most
        // 28.
        for (i = 0; i < 28 && GameCanvas.grid[n][i] != -1 && (GameCanvas.grid[n][i] & 0xFFFF) >>> 14 != 2; ++i) {}
        return i;
    }
    
    public static int getCellId(final int n, final int n2) {
        // Checked before masking because -1 masked with 0x3FFF would give 0x3FFF and look like a
        // real id.
        if (GameCanvas.grid[n][n2] == -1) {
            return -1;
        }
        return GameCanvas.grid[n][n2] & 0x3FFF;
    }
    
    public static void addRecentItem(final int n) {
        // Ids already present are ignored, so each id appears at most once.
        for (int i = 0; i < GameCanvas.queue.length; ++i) {
            if (GameCanvas.queue[i] == n) {
                return;
            }
        }
        // When the queue is full, the pre-increment reaches 10. Every entry then shifts one place
        // toward the front, dropping the oldest, and the count returns to 9, so the new id lands
        // in slot 9.
        if (++GameCanvas.queueCount > 9) {
            for (int j = 0; j < GameCanvas.queue.length - 1; ++j) {
                GameCanvas.queue[j] = GameCanvas.queue[j + 1];
            }
            --GameCanvas.queueCount;
        }
        GameCanvas.queue[GameCanvas.queueCount] = (short)n;
    }
    
    /**
     * Matches on the 14-bit id only, so an existing entry with any rank blocks the add. New
     * entries get rank 1 (0x4000), and a full list drops its oldest entry as in addRecentItem.
     */
    public static void addRecentTagged(final int n) {
        for (int i = 0; i < GameCanvas.recentTagged.length; ++i) {
            if ((GameCanvas.recentTagged[i] & 0x3FFF) == n) {
                return;
            }
        }
        if (++GameCanvas.currentSelection > 9) {
            for (int j = 0; j < GameCanvas.recentTagged.length - 1; ++j) {
                GameCanvas.recentTagged[j] = GameCanvas.recentTagged[j + 1];
            }
            --GameCanvas.currentSelection;
        }
        GameCanvas.recentTagged[GameCanvas.currentSelection] = (short)(n | 0x4000);
    }
    
    /**
     * Returns the top two bits of the first entry whose id matches, or -1 if no entry matches.
     */
    public static int getRecentTagRank(final int n) {
        for (int i = 0; i < GameCanvas.recentTagged.length; ++i) {
            if ((GameCanvas.recentTagged[i] & 0x3FFF) == n) {
                return (GameCanvas.recentTagged[i] & 0xFFFF) >>> 14;
            }
        }
        return -1;
    }

    /**
     * Rewrites the rank of every entry with this id, keeping the id bits.
     */
    public static void setRecentTagRank(final int n, final int n2) {
        for (int i = 0; i < GameCanvas.recentTagged.length; ++i) {
            if ((GameCanvas.recentTagged[i] & 0x3FFF) == n) {
                GameCanvas.recentTagged[i] = (short)((GameCanvas.recentTagged[i] & 0x3FFF) | n2 << 14);
            }
        }
    }
    
    /**
     * Compares the whole short including rank bits, so n must be the tagged value, such as id |
     * 0x4000 for rank 1. Later entries shift forward and the count drops.
     */
    public static void removeRecentTagged(final int n) {
        for (int i = 0; i < GameCanvas.recentTagged.length; ++i) {
            if (GameCanvas.recentTagged[i] == n) {
                for (int j = i; j < GameCanvas.recentTagged.length - 2; ++j) {
                    GameCanvas.recentTagged[j] = GameCanvas.recentTagged[j + 1];
                }
                --GameCanvas.currentSelection;
            }
        }
    }
    
    // Stat bit fields: 0 = bits 0-4 (times 5), 1 = bits 5-8, 2 = bits 9-10, 3 = bits 11-13, 4 = bits 14-15
    public static int getCellStat(final int n, final int n2) {
        int n3 = 0;
        // The stat word is indexed by the cell's column, so stats belong to a column position.
        // This is why swapCells moves cellFlags3 along with the cell.
        final int n4 = findCell(n) & 0xFF;
        if (n2 == 0) {
            // Field 0 is stored in units of 5. A raw value of 20 reads as 100 and is clamped to
            // 99. An unknown field number returns 0.
            n3 = (GameCanvas.cellFlags3[n4] & 0x1F) * 5;
            if (n3 >= 100) {
                n3 = 99;
            }
        }
        else if (n2 == 1) {
            n3 = (GameCanvas.cellFlags3[n4] & 0x1E0) >> 5;
        }
        else if (n2 == 2) {
            n3 = (GameCanvas.cellFlags3[n4] & 0x600) >> 9;
        }
        else if (n2 == 3) {
            n3 = (GameCanvas.cellFlags3[n4] & 0x3800) >> 11;
        }
        else if (n2 == 4) {
            n3 = (GameCanvas.cellFlags3[n4] & 0xC000) >> 14;
        }
        return n3;
    }
    
    public static void setCellStat(final int n, final int n2, int n3) {
        final int n4 = findCell(n) & 0xFF;
        if (n2 == 0) {
            // Field 0 is saved in units of 5, rounded down. Input 99 becomes 100 and is stored as
            // 20, reading back as 99, while 47 is stored as 9 and reads back as 45.
            if (n3 >= 99) {
                n3 = 100;
            }
            n3 /= 5;
            // Each mask clears only its field: -32 is ~0x1F, -481 is ~0x1E0, -1537 is ~0x600,
            // -14337 is ~0x3800 and -49153 is ~0x3FFF.
            GameCanvas.cellFlags3[n4] &= (short)(-32);
            GameCanvas.cellFlags3[n4] |= (short)n3;
        }
        else if (n2 == 1) {
            GameCanvas.cellFlags3[n4] &= -481;
            GameCanvas.cellFlags3[n4] |= (short)(n3 << 5);
        }
        else if (n2 == 2) {
            GameCanvas.cellFlags3[n4] &= -1537;
            GameCanvas.cellFlags3[n4] |= (short)(n3 << 9);
        }
        else if (n2 == 3) {
            GameCanvas.cellFlags3[n4] &= -14337;
            GameCanvas.cellFlags3[n4] |= (short)(n3 << 11);
        }
        else if (n2 == 4) {
            GameCanvas.cellFlags3[n4] &= -49153;
            GameCanvas.cellFlags3[n4] |= (short)(n3 << 14);
        }
    }
    
    /**
     * Swaps cell (n, n2) with cell (n3, n4). In modes 8388615 and 8388618, within the emptyCode
     * row, a locked cell may not move past column 10.
     */
    public static void swapCells(final int n, final int n2, final int n3, final int n4) {
        if (n == n3 && n == GameCanvas.emptyCode && (Game.mode == 8388615 || Game.mode == 8388618)) {
            if (Game.isLocked(getCellId(n, n2)) && n4 > 10) {
                return;
            }
            if (Game.isLocked(getCellId(n3, n4)) && n2 > 10) {
                return;
            }
        }
        // In those modes, a swap across the column-10 boundary is refused once swapCount exceeds
        // 2, so only three are allowed. It is also refused if the cell on the higher-column side
        // is already recorded. The cell from the lower side is recorded, so an id that has crossed
        // upward cannot cross back. The counts are mirrored into the saved copies.
        if ((Game.mode == 8388615 || Game.mode == 8388618) && ((n2 > 10 && n4 <= 10) || (n4 > 10 && n2 <= 10))) {
            if (Game.swapCount > 2) {
                return;
            }
            for (int i = 0; i < Game.swappedCount; ++i) {
                if (n4 > n2) {
                    if (Game.swappedIds[i] == getCellId(n3, n4)) {
                        return;
                    }
                }
                else if (Game.swappedIds[i] == getCellId(n, n2)) {
                    return;
                }
            }
            Game.swappedIds[Game.swappedCount] = (n4 > n2) ? getCellId(n, n2) : getCellId(n3, n4);
            ++Game.swappedCount;
            ++Game.swapCount;
            Game.savedSwappedCount = Game.swappedCount;
            Game.savedSwapCount = Game.swapCount;
        }
        // The whole short moves, so the rank travels with the id.
        final short n5 = GameCanvas.grid[n][n2];
        GameCanvas.grid[n][n2] = GameCanvas.grid[n3][n4];
        GameCanvas.grid[n3][n4] = (short)n5;
        // For the emptyCode row, stat words and cellOrder swap too, keeping them aligned with the
        // moved cells.
        if (n == n3 && n == GameCanvas.emptyCode) {
            final short n6 = GameCanvas.cellFlags3[n2];
            GameCanvas.cellFlags3[n2] = GameCanvas.cellFlags3[n4];
            GameCanvas.cellFlags3[n4] = (short)n6;
            final int n7 = GameCanvas.cellOrder[n2];
            GameCanvas.cellOrder[n2] = GameCanvas.cellOrder[n4];
            GameCanvas.cellOrder[n4] = n7;
        }
    }
    
    /**
     * Mode 0 returns an item name, 2 a menu string, and 3 a string chosen by byte 1 of the 5-byte
     * record. Other modes decode text from dataBlock2 that starts after every card name. Earlier
     * records are skipped by adding each one's length, taken from the top 5 bits of its byte 0;
     * 0x50 means 10. A decoding failure returns an empty string.
     */
    public static String getCellText(final int n, final int n2) {
        int n3 = 0;
        if (n2 == 0 || n2 == 2) {
            return (n2 == 0) ? getItemName(n) : GameCanvas.menuStrings[n];
        }
        if (n2 == 3) {
            return GameCanvas.strings[GameCanvas.cityRecords[n * 5 + 1]];
        }
        for (int i = 0; i < GameCanvas.cardCount; ++i) {
            n3 += GameCanvas.dataBlock[26 + i * 10];
        }
        final byte[] array = GameCanvas.cityRecords;
        for (int j = 0; j < n; ++j) {
            n3 += (GameCanvas.cityRecords[j * 5] & 0xFF) >> 3;
        }
        try {
            return decodeText(GameCanvas.dataBlock2, n3, (GameCanvas.cityRecords[n * 5] & 0xFF) >> 3);
        }
        catch (Exception ex) {
            ex.printStackTrace();
            return "";
        }
    }
    
    /**
     * Records in dataBlock are 10 bytes each, starting at offset 26, and byte 0 holds the name
     * length. The name's offset in dataBlock2 is the sum of all earlier lengths.
     */
    public static String getCellName(final int n) {
        int n2 = 0;
        for (int i = 0; i < n; ++i) {
            n2 += GameCanvas.dataBlock[26 + i * 10];
        }
        return decodeText(GameCanvas.dataBlock2, n2, (int)GameCanvas.dataBlock[26 + n * 10]);
    }
    
    /**
     * Three bytes from offset 1 of the item's 10-byte record.
     */
    public static String getItemName(final int n) {
        return decodeText(GameCanvas.dataBlock, 26 + n * 10 + 1, 3);
    }
    
    public static int getMaxHealth(final int n) {
        // emptyCode's maximum is derived as clock - bestTime + baseHp, except in mode 36 or when
        // overrideFlag is set. Every other code uses its health times 10.
        if (n == GameCanvas.emptyCode && Game.mode != 36 && GameCanvas.overrideFlag == -1) {
            return GameCanvas.clock - GameCanvas.bestTime + GameCanvas.baseHp;
        }
        return (Resources.healthOf(n) & 0xFFFF & 0xFFFF) * 10;
    }
    
    public static int getBaseValue(final int n) {
        // Multiplies before dividing to keep precision, then keeps the low 16 bits. A base of 50
        // with levelScale values 120 and 100 gives 60.
        return Resources.baseValueOf(n) * GameCanvas.levelScale[GameCanvas.levelIndex] / GameCanvas.levelScale[0] & 0xFFFF;
    }
    
    public static int getItemValue(final int n) {
        if (n == GameCanvas.emptyCode) {
            // emptyCode's value is its base value minus balance.
            return getBaseValue(n) - GameCanvas.balance;
        }
        int n2 = getBaseValue(n);
        // n is used both as the item code and as a grid row. Each filled cell before countRowItems
        // stops subtracts its tile value.
        for (int i = 0; i < countRowItems(n); ++i) {
            final int cellId;
            if ((cellId = getCellId(n, i)) != -1) {
                n2 -= getTileValue(cellId, -1);
            }
        }
        return n2;
    }
    
    public static byte getItemType(final int n) {
        // Byte 4 of the item's 10-byte record.
        return GameCanvas.dataBlock[26 + n * 10 + 4];
    }
    
    static {
        // The game starts in state 1, the loading screen. Queue counts start at -1, meaning empty,
        // and the constructor later fills the arrays with -1.
        GameCanvas.running = true;
        GameCanvas.gameState = 1;
        GameCanvas.startupStage = 0;
        GameCanvas.fadeCounter = 0;
        GameCanvas.menuStrings = new String[13];
        GameCanvas.queue = new short[10];
        GameCanvas.queueCount = -1;
        GameCanvas.recentTagged = new short[10];
        GameCanvas.currentSelection = -1;
    }
}
