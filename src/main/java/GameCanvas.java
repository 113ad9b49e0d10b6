/*
 * Holds the shared state of a full-screen canvas that can also run as a task. Every field is
 * static, so all instances and any thread running the class share one copy. Fields with
 * declaration initializers get their values first, in textual order, and then the static block
 * runs once, when the class is first initialized and before any instance exists. The block sets
 * starting values, sizes the working arrays and loads the constant tables. Any field set in
 * neither place keeps the Java default: 0, false or null.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

/**
 * Extends Canvas for drawing and key input, and implements Runnable so an instance can be passed
 * to a Thread and driven from its run method.
 */
public class GameCanvas
extends Canvas
implements Runnable {
    /**
     * startupFlag is the only flag in this opening group that starts true; paused2 relies on the
     * default false, and midiEnabled and lost are set to false explicitly.
     */
    private static boolean startupFlag = true;
    /**
     * elapsedTime and lastFrameTime have no initializer, so both start at 0L.
     * Count of frames completed by run(), incremented once after each synchronous repaint.
     */
    public static long elapsedTime;
    static long lastFrameTime;
    /**
     * gameState starts at 1 rather than the int default of 0, and level starts at 3.
     * Screen selector read by paint(). The cases handled are 1, 2, 4, 5, 8, 9, 10 and 13; state 3
     * only clears the screen each frame.
     */
    public static int gameState = 1;
    /**
     * Per-state frame counter. setState resets it to 0 and paint increments it after every frame
     * that completes. Loading screens use it as a step index, and the title screen uses it for
     * blinking.
     */
    public static int startupStage = 0;
    /**
     * Drawing target used by drawProgressBar; it must be assigned before any drawing helper runs.
     */
    static Graphics graphics;
    /**
     * Re-entrancy guard for paint. It is true only while a frame's state dispatch is running and
     * is cleared on both the normal and the exception path.
     */
    private static boolean paused2;
    public static boolean midiEnabled = false;
    public static boolean lost = false;
    public static int level = 3;
    /**
     * blockTypes holds 0, 1 and 3, skipping 2, so a value taken from it is never 2 unless the
     * array is changed.
     * Read at level - 1 and 3 - level in matchCells, so level must stay from 1 to 3; with the
     * default level 3 these give 3 and 0.
     */
    private static int[] blockTypes = new int[]{0, 1, 3};
    static int cursorRow;
    private static int pendingCount;
    private static int tickCounter;
    /**
     * Counts the forced full-screen frames that follow canvasReady being set.
     */
    private static int fadeCounter = 0;
    /**
     * One StringBuffer is shared by every caller because the field is static, so whatever one
     * caller leaves in it is still there for the next.
     * Scratch buffer shared by getString and decodeText; each decode resets it first and returns a
     * copy via toString, so a result stays valid after the next decode.
     * Scratch buffer shared by replaceSpaces and replaceAll; each call clears it first, so the two
     * must never run nested or at the same time.
     */
    static StringBuffer textBuffer = new StringBuffer();
    /**
     * recordStore starts null, so any RecordStore call through it before a store is assigned
     * throws NullPointerException.
     */
    static RecordStore recordStore = null;
    static int cardCount;
    static int suitCount;
    static int entryCount;
    /**
     * menuStrings, baseValues and groupSizes are all sized 13; menuStrings entries start null and
     * the int entries start at 0.
     */
    static String[] menuStrings = new String[13];
    /**
     * Indexed by group number 0..12; buildCodeWords draws group g's random codes as baseValues[g]
     * plus an offset in 0..groupSizes[g]-1.
     */
    static int[] baseValues = new int[13];
    /**
     * Sizes of the consecutive groups stored back to back in savedRows; entries 0..9 pair up into
     * five groups and entries 10..12 stand alone, as getGroupSize and getGroupValue read them.
     * Indexed by slot number (0 to 12) in loadSlot; with a few slots, drawResultPanel also uses it
     * to get the row count of a level.
     */
    static int[] groupSizes = new int[13];
    /**
     * bitIndex[i] equals i for every index from 0 to 7.
     */
    private static byte[] bitIndex = new byte[]{0, 1, 2, 3, 4, 5, 6, 7};
    /**
     * textLines has four slots, all null until strings are stored in them.
     */
    protected static String[] textLines = new String[4];
    /**
     * The formation count and table (/1 entry 5): optionValue * 4 characters, then 21 position flags
     * a formation.
     */
    public static int optionValue = 0;
    public static byte[] offsetBytes;
    static int loadCount = 0;
    /**
     * Only the outer array of 261 slots is created; every row stays null until a byte array is
     * stored in it, so reading cellRows[i][j] first throws NullPointerException.
     * Only the outer array of 261 rows is allocated here; each row stays null until something
     * assigns it.
     * Run-length rows read by drawCells, one byte array per image index; each byte is an index
     * into buffer.
     */
    static byte[][] cellRows = new byte[261][];
    static byte[] buffer;
    static int[] palette2;
    static byte[] dataBlock;
    static byte[] cityRecords;
    static byte[] bitData;
    static byte[] dataBlock2;
    private static int[] hitBoxes;
    /**
     * Rows indexed below cardCount with 28 columns each. A cell's low 14 bits hold its id and its
     * top 2 bits hold its rank; -1 marks an empty cell.
     * Rows of cell ids per owner; findSlot scans the first 28 entries of a row, so every row it
     * searches needs at least 28 shorts.
     * Rows of 28 shorts, serialized row-major at 2 bytes per cell; the 14560-byte level record
     * holds exactly 260 such rows (260 * 28 * 2).
     */
    static short[][] grid;
    /**
     * One packed stat word per column of the emptyCode row. getCellStat lists the bit layout.
     */
    static short[] cellFlags3;
    /**
     * Indexed by the slot in the low byte of findCell; getTileValue returns it as the value of
     * cells owned by emptyCode, and attemptTransfer stores goldCut there.
     */
    static int[] cellOrder;
    /**
     * queue has room for ten shorts, as does recentTagged on the next lines.
     * Ten recent ids in insertion order. queueCount is the index of the last filled slot and is -1
     * when the queue is empty.
     * Cell ids with a fixed capacity of 10; queueCount starts at -1 and attemptTransfer decrements
     * it for each copy of a cell it removes.
     * Up to six key codes gathered by recordKeyPress; -1 marks an empty place.
     */
    static short[] queue = new short[10];
    /**
     * queueCount starts at -1, not 0, so the untouched state and a count of zero are different
     * values.
     */
    static int queueCount = -1;
    /**
     * Ten recent entries, each an id in the low 14 bits with a rank in the top 2. currentSelection
     * is the index of the last filled entry.
     */
    static short[] recentTagged = new short[10];
    /**
     * currentSelection starts at -1, the same start value the initializer gives selectedSlot,
     * lastKey and several other indices; -1 matches no array position.
     */
    private static int currentSelection = -1;
    public static int selectedSlot;
    /**
     * monthDays is a blank final, so the language requires the static block to assign it exactly
     * once; the reference can never change, but its entries still can.
     */
    public static final int[] monthDays;
    public static int modeIndex;
    /**
     * Name of the file resourceStream was opened for; loadResource compares against it so that
     * asking for the same file twice does not reopen it.
     */
    public static String currentResource;
    /**
     * resourceStream starts null and nothing here opens it, so it must be assigned before any
     * read.
     */
    public static InputStream resourceStream;
    public static int streamPos;
    /**
     * The first two shorts of a resource; selectedIndex is also the length of wTable, which holds
     * the shorts that follow them.
     */
    public static short headerCount;
    public static int[] headerOffsets;
    public static short selectedIndex;
    public static short[] wTable;
    public static int resourcePos;
    protected static boolean bonusEnabled;
    protected static boolean optionEnabled;
    protected static boolean optionApplied;
    /**
     * When set, loadImage reads from whatever resource is already open and neither opens nor
     * closes one.
     */
    public static boolean cacheEnabled;
    /**
     * Adds one pixel to the thickness of the progress bar track, bar and frame.
     */
    protected static boolean highContrast;
    protected static boolean resumePending;
    /**
     * Palettes decoded by loadImage, one int array per palette; they are kept only while gameState
     * is 5 or 6.
     */
    static int[][] cellValues;
    static int cellCount;
    public static byte[] extraBytes;
    /**
     * Entries i and i+1, read unsigned, bound string i inside extraBytes, so the table needs one
     * more entry than there are strings.
     */
    public static short[] textOffsets;
    private static boolean loaded;
    public static int screenOffset;
    public static int baseValue;
    protected static Image logoImage;
    public static GameLoader dataSource;
    /**
     * panels is sized in the static block; dataSource and backBuffer start null.
     * Filled lazily by loadPainter; a null slot means not yet loaded.
     */
    public static Painter[] panels;
    public static Image backBuffer;
    protected static int difficulty;
    protected static int hintLevel;
    protected static int choiceIndex;
    public static int itemIndex;
    protected static int scrollOffset;
    protected static boolean cursorMoved;
    protected static boolean cursorLocked;
    static int lastKey;
    public static int selectedRow;
    protected static int cursorColumn;
    protected static int cursorLine;
    protected static int scrollRow;
    protected static int currentPage;
    protected static int pageCount;
    protected static int pageOffset;
    public static boolean paused;
    /**
     * The player's formation, an index into offsetBytes' table; saved with the profile.
     */
    public static int lastScore;
    public static boolean dirty;
    /**
     * curMonth drives the proration in scaleByMonth; currentYear is used by getCityAge and
     * getNextEventYear.
     */
    public static int curMonth;
    public static int curWeekday;
    public static int currentYear;
    /**
     * Per-slot x position of the scrolling label drawn by drawLabel, kept between calls.
     */
    private static int[] totals;
    /**
     * Per-slot width of the text last drawn by drawLabel.
     */
    private static int[] counts;
    /**
     * Eight corner points per polygon slot, written by drawPolygon; the drawing loop takes the
     * point count from row 0.
     */
    private static int[][] cornerX;
    private static int[][] cornerY;
    /**
     * Scale factors for drawSoftKeys and drawPolygon; drawSoftKeys divides by 256 and drawPolygon
     * by 512 after multiplying.
     */
    private static int wobbleX;
    private static int wobbleY;
    /**
     * One row per cell: index 0 is the rank used for odds, 1 the points (3 for a win, 1 each for a
     * draw), 2 to 4 the win, draw and loss tallies, 5 and 6 a big-endian short of scored minus
     * conceded, and 7 the running scored total.
     * Indexed by card; column 1 holds the rank byte, which the hint code masks with 255 so it
     * compares as unsigned.
     */
    protected static byte[][] cardRankTable;
    /**
     * Per-tile score rows. Byte 0 is a stat from readStatByte and byte 1 is points. Bytes 2 to 4
     * count results, bytes 5 and 6 are read as one short tie-break key, and byte 7 is shown as an
     * unsigned count.
     */
    protected static byte[] cellBytes;
    /**
     * Start offsets into cellBytes for each knockout round
     * Bracket entries as tile indices. Entries 0 to 15 hold the first round, filled in pairs (2p,
     * 2p+1); later rounds start at the indices given by frameOffsets.
     */
    protected static byte[] frameOffsets;
    static short[] levelWeights;
    protected static short[] cellCodes;
    protected static short[] cellBackup;
    public static int cellTotal;
    public static short[] boardCells;
    protected static int phase;
    public static byte[] gameDataA;
    public static byte[] gameDataB;
    protected static int currentCard;
    protected static int cardIndex;
    /**
     * Four bytes per log entry at logPos << 2: first cell, second cell, first score, second score.
     */
    protected static byte[] workBuffer;
    protected static byte[] tableK;
    /**
     * Four shorts per day and eight days per month at (month << 5) + (day << 2): two cell codes,
     * then the two scores. A first entry of -2 means no result, and drawMonthPanel checks for that.
     */
    protected static short[] moveScores;
    protected static int moveCount;
    protected static int moveIndex;
    protected static byte playerSide;
    protected static int sideScore;
    protected static boolean autoPlay;
    public static int scoreLeft;
    public static int scoreRight;
    protected static Random random;
    /**
     * Set by snapCursor: 1 at the first position, 2 at the last reachable page, 3 in between.
     */
    static int cursorMode;
    static String alphabet;
    static final int digitIndex;
    static final int letterIndex;
    /**
     * Cache for countLines; it is compared by reference, not by content.
     */
    private static String lastCountedText;
    private static int cachedLineCount;
    static int lineWidth;
    static int lineCount;
    /**
     * Extra spacing per font, added after every glyph in measureWidth and removed once at the end.
     */
    static final byte[] lineGaps;
    static byte[] margins;
    static byte[] footerBytes;
    /**
     * Cache for layoutWrapped, keyed on the String reference only.
     */
    private static String lastWrapSource;
    private static String lastWrapped;
    public static int frameCounter;
    public static boolean quoteOpen;
    /**
     * Wrapping state: whether the line being emitted sits inside a backtick-quoted span, and how
     * many backticks that line holds.
     */
    private static boolean inQuote;
    private static int backtickCount;
    protected static boolean centerText;
    static int clipLeft;
    static int clipRight;
    /**
     * Remembers the y passed to drawTextAt or drawPagedText before any scroll or page offset is
     * applied.
     */
    private static int baseY;
    private static String appVersion;
    static StringBuffer textScratch;
    private static long[] hashTable;
    public static int idleTicks;
    public static int eventFlags;
    protected static int eventFlagsExtra;
    public static int eventCode;
    public static int eventParam;
    public static int retryCount;
    static int bonusPoints;
    static int targetScore;
    static int tallyW;
    static int tallyX;
    static int tallyY;
    /**
     * Bit set built from keyCodeToFlag results: keyPressed ORs a key's flag in and keyReleased
     * clears it.
     */
    static int keyState;
    protected static int[] tallies;
    private static long[] timeStamps;
    protected static byte saveFlag;
    protected static byte scoreHigh;
    public static boolean pausedFlag;
    public static boolean menuFlag;
    private static boolean busy;
    /**
     * When true, digit keys 1 to 9 map to their own bits 2^18..2^26 instead of sharing flags with
     * the direction keys.
     */
    public static boolean altKeyMode;
    public static boolean zoomed;
    static boolean redrawPending;
    /**
     * Pairing table of gridWidth rows by columnCount rounds, filled by buildGrid; the low six bits
     * of an entry hold an opponent row and 0x40 is a marker bit.
     */
    public static byte[] bitmapData;
    public static byte gridWidth;
    public static byte columnCount;
    private static byte[] codeTable;
    private static byte[] deltaTable;
    private static byte[] offsetTable;
    static final byte[] palette;
    /**
     * Read in triples per column: entry column*3+1 is the start offset inside boardCells, and
     * entry column*3+2 is compared with groupSizes[column].
     * Read as three entries per group index n (layoutTable[n * 3 + value]), giving the token-count
     * threshold for each of slot A, B and C.
     */
    static final byte[] layoutTable;
    public static short[] branchBounds;
    public static byte[] tailBytes;
    public static int selectedId;
    /**
     * Owner id that transfers and pricing test against; its grid row is searched by findSlot in
     * getAttribute, and its value decides which counters attemptTransfer updates.
     */
    public static short emptyCode;
    public static short[] rowValuesA;
    public static short[] flagSlots;
    public static short[] rankSlots;
    public static short[] rowValuesC;
    public static short[] rowValuesD;
    private static byte[] saveBuffer;
    static boolean initDone;
    protected static int levelA;
    protected static int levelC;
    protected static int levelB;
    public static String saveSlotName;
    public static String pageSaveName;
    public static String label;
    public static byte roundStep;
    public static short[] savedRows;
    /**
     * Blocks of 16 values, block b starting at 16*b; block 8 is read as 32 values.
     * Holds 160 entries: eight rows of 16 codes at 0..127, filled per group by buildCodeWords,
     * then an 8-row by 4-column table at 128..159 stored as row * 4 + column.
     */
    public static short[] codeWords;
    /**
     * resetSaveData seeds index 128 with a code that buildCodeWords keeps out of its 32-entry
     * table except at slot 128 itself.
     */
    public static short[] codeLengths;
    public static int pairTotal;
    public static int pairIndex;
    public static short[] pairCounts;
    public static byte[] bonusBytes;
    public static byte stepIndex;
    public static short stepValue;
    public static int layoutX;
    public static int layoutY;
    public static int layoutWidth;
    public static int layoutHeight;
    public static int panelX;
    public static int panelY;
    public static int panelWidth;
    public static int panelHeight;
    public static int listX;
    public static int listY;
    public static int listWidth;
    public static int listHeight;
    public static int visibleRows;
    public static int firstRow;
    private static byte lastKeyCode;
    public static byte[] hintBuffer;
    public static boolean hintShown;
    public static int hintTimer;
    public static short overrideFlag;
    public static final int[] menuTextIds;
    private static String recordStoreName;
    /**
     * Allocated on first use as 4608 bytes, which is 72 blocks of 64 bytes addressed by block
     * index shifted left by 6.
     */
    public static byte[] blockStore;
    public static int boardMode;
    public static int rowsLeft;
    public static int rowsDone;
    public static int rowsTotal;
    public static int rowStep;
    public static int lastCount;
    static int activeIndex;
    /**
     * decodeBlock fills this with eight (kind, value) pairs: kind at even index 2i, value at odd
     * index 2i + 1.
     * Mode and value pairs, one pair per slot
     * Per-tile fixture code: -1 means no fixture. The low six bits give the opponent's tile index,
     * and bit 6 set means this tile is the away side.
     */
    public static byte[] cellFlags;
    /**
     * One entry per entrant for the round chosen by fillRow, or -1 where that entrant's pairing
     * belongs to a lower row.
     */
    public static byte[] cellFlags2;
    public static boolean showLeft;
    public static boolean showRight;
    public static boolean slotFilledA;
    public static boolean slotFilledB;
    public static boolean slotFilledC;
    public static boolean canMatch;
    public static boolean newGame;
    public static boolean extraFlag;
    public static boolean slotLocked;
    public static byte savedSlot;
    public static final short[] monthNameIds;
    static int listCount;
    private static int fillCount;
    /**
     * Read at (gameMode << 3) + slot; -1 means the slot has no value.
     */
    public static short[] slotFlags;
    public static short[] slotLabels;
    public static short maxValue;
    public static boolean canPlay;
    public static boolean markToday;
    public static short saveSlot;
    public static short dirtyMask;
    public static boolean gameOver;
    private static int searchValue;
    private static int foundValue;
    public static boolean inPlay;
    public static byte[] accentColors;
    static int nextTrack;
    private static boolean pendingReset;
    static int currentTrack;
    /**
     * Sound on: playTrack plays nothing while it is false. The options' sound row toggles it.
     */
    static boolean forceRedraw;
    /**
     * player starts null; a Player must be created and stored here before any call on it.
     */
    public static Player player;
    private static byte[] keyBuffer;
    /**
     * Rows are read at the indexes toTrackIndex returns (8, 9 and 11), so it needs at least twelve
     * rows.
     */
    static byte[][] trackTable;
    private static long trackStartTime;
    /**
     * Track number to start once menuOffset reaches zero. It is reset to -1 after the track
     * starts.
     */
    private static int fadeLevel;
    /**
     * Frame countdown for a deferred track start. paint decrements positive values and starts the
     * track at 0; -1 disables it.
     */
    private static int menuOffset;
    private static boolean lastMoveFailed;
    public static int moveResult;
    public static boolean resultShown;
    public static boolean resultSaved;
    public static boolean resultPending;
    public static short[] resultX;
    public static short[] resultY;
    public static byte[] moveLog;
    public static int pendingIndex;
    public static int linkedTile;
    public static int linkedCount;
    public static int randomSeed;
    public static byte[] pathBytes;
    public static short[] scoreDeltas;
    public static short[] scoreLevels;
    private static int boxColumns;
    private static int boxX;
    private static int boxY;
    private static int boxWidth;
    private static int boxHeight;
    private static int[] optionTextIds;
    public static String statusText;
    public static int activeBoard;
    public static short[] boardSlots;
    public static int boardCount;
    protected static byte[] extraData;
    public static boolean saveRequested;
    public static boolean loadRequested;
    public static boolean saveFailed;
    public static boolean loadFailed;
    public static String campaignSaveName;
    public static byte[] saveHeader;
    /**
     * Save records of 292 bytes per slot, laid out as loadSlot reads them.
     */
    public static byte[] cardFlags;
    public static byte[] inventory;
    public static boolean saveDirty;
    private static long lastSaveTime;
    private static int saveCounter;
    public static final int[] keyComboFirst;
    private static int[] keyComboSecond;
    public static final int[] keyComboThird;
    public static final int[] keyComboFourth;
    public static final int[] keyComboFifth;
    private static int[] keyComboSixth;
    private static int[] keyComboSeventh;
    static int[] keyComboEighth;
    private static int[] keySequence;
    private static boolean comboMatched;
    protected static boolean comboActive;
    protected static boolean showRequested;
    /**
     * When set, paint forces five full-screen redraws and then clears it.
     */
    static boolean canvasReady;
    public static byte[] hintFlags;
    public static int hintCount;
    public static byte[][] hintHistory;
    public static int hintIndex;
    public static byte[][] hintTable;
    /**
     * Holds 54 rule rows of hintRowLength bytes, followed by a text area. Each row has pattern bytes
     * in 0..columnOffset-3, a rule type at columnOffset-2 and a difficulty gate at columnOffset-1.
     * It also holds a 16-bit text offset at columnOffset and a text length byte at columnOffset+2.
     */
    public static byte[] dataTable;
    private static int hintRowLength;
    private static int columnOffset;
    public static int levelIndex;
    public static short[] levelTextIds;
    /**
     * Money amounts are scaled by levelScale[levelIndex] * 10 / levelScale[0] before display and
     * before being added to baseHp or bestTime.
     */
    public static short[] levelScale;
    /**
     * A value of -1 means no rescale is waiting; any other value is the index that rescaleLayout
     * will apply on its next call.
     */
    private static int pendingScale;
    /**
     * Settings bytes persisted by saveRecordStore; only the first 29 bytes are read or written.
     * Read at slot + 1 by getAttribute, so slot 0 uses entry 1.
     */
    public static byte[] adjustTable;
    /**
     * Maps byte 4 of a city's 5-byte record to a class value; bit 0x2000 and the value 1 change
     * attribute results.
     */
    public static final int[] shapeMasks;
    private static String[] countryCodes;
    /**
     * Its length is the radix of the digits packed into each 45-bit field, and its entries are the
     * base values that attributes multiply by 4.
     */
    private static byte[] symbolTable;
    /**
     * Loop flag for run(). shutdown clears it, and run() then leaves its loop and destroys the
     * GloftRFM3 instance.
     */
    private static boolean running;
    public static boolean sessionActive;
    public static int baseHp;
    public static int bestTime;
    public static int balance;
    public static int clock;
    private static volatile boolean hidden;
    public static Display display;

    private static int scratchValue;
    private static int scratchCount;
    public static byte fieldSize;
    private static byte flagRaw;
    public static byte[] rawBytes;
    /**
     * Counts slots ahead of the current one: ((month - curMonth) << 3) + (slot - dialogState), and
     * stays -1 if none is found.
     */
    private static int foundIndex;

    public static long timeStamp;
    private static boolean active;
    private static int[] stepTable = {0, 1, 3};
    private static int[] intTable;
    static short[][] shortTable;
    static short[] shortSlots = new short[10];
    public static short primaryId;
    public static short secondaryId;
    public static byte[] byteFlags;
    /**
     * While clipping is true, text drawing is limited to the horizontal band clipLeft..clipRight;
     * drawLabel sets and clears it around one draw.
     */
    protected static boolean clipping;
    public static short activeCode;
    private static boolean pending;
    private static boolean stateFlag;
    private static byte[] orderIndices = {0, 1, 2, 3, 4, 5, 6, 7};
    static byte[] dataBytes;
    static short[] shortValues = new short[10];
    public static short[] lookupTable;
    protected static byte[] spareBytes;
    /**
     * workBuffer position
     */
    protected static int logPos;
    protected static int logStart;
    protected static boolean hasSelection;
    private static String versionString;
    static int keyTimer;
    static int keyRepeatCount;
    static int keyHoldCount;
    public static byte[] tempBytes;
    // The group round's second pass over a pairing, which swaps home and away.
    public static boolean returnPass;
    // The player's club plays at home (drawn on the left).
    public static boolean playerAtHome;
    /**
     * Scratch buffer shared by all three sync methods; each one allocates it at its own record
     * size and clears it to null after closing the store, so only one sync can use it at a time.
     */
    protected static byte[] cachedBytes;
    public static boolean cheatsEnabled;
    protected static int tokenCount;
    public static short cursorPos;
    public static int roundCount;
    public static int lives;
    public static boolean soundEnabled;
    /**
     * Set from offsetTable by decodeBlock and then changed while that block's cells are decoded,
     * so later cells in the same block see the updated value.
     */
    public static byte currentCode;
    static int dialogState;
    public static boolean hardMode;
    public static boolean gameOver2;
  public static int difficulty2;
  public static boolean finalRound;
  private static int[] lockSeqA;
    static int mode;
    public static String message;
    public static boolean useDialogA;
    public static boolean scoringEnabled;
    private static long lastKeyTime;
    private static int keyCount;
    private static int[]lockSeqB;
	public static long timestamp;
	private static int[] selectionIndices;
	protected static boolean hideRequested;
    
    static {
        // The game starts in state 1, the loading screen. Queue counts start at -1, meaning empty,
        // and the constructor later fills the arrays with -1.
        GameCanvas.running = true;
        int[] iconIds = { 594, 354, 351, 595, 596 };
        // selectedSlot gets -1 here because its declaration has no initializer; it matches no
        // array index until changed.
        GameCanvas.selectedSlot = -1;
        // monthDays holds eight ascending values from 2 to 28.
        monthDays = new int[] { 2, 6, 9, 12, 16, 20, 23, 28 };
        byte[] stageBytes = { 0, 0, 0, 0, 1, 0, 1, 4, 1, 2, 3, 1, 2, 2, 2, 1, 5, 2 };
        GameCanvas.modeIndex = 0;
        GameCanvas.bonusEnabled = false;
        GameCanvas.highContrast = true;
        GameCanvas.resumePending = false;
        int[] leftCoords = { 109, 142, 114, 132, 113, 133, 116, 134 };
        int[] rightCoords = { 125, 168, 124, 155, 129, 151, 128, 161 };
        GameCanvas.loaded = false;
        GameCanvas.baseValue = 101;
        // panels gets twenty slots (sheets 0-9 of /3, 10-19 of /4), all null, so each Painter must
        // be stored before its slot is dereferenced.
        GameCanvas.panels = new Painter[20];
        GameCanvas.lastKey = -1;
        GameCanvas.cursorColumn = 0;
        GameCanvas.cursorLine = 0;
        GameCanvas.scrollRow = 0;
        GameCanvas.currentPage = 0;
        GameCanvas.pageCount = 0;
        GameCanvas.pageOffset = 0;
        int[] stringIds = { 597, 294, 2, 293, 598 };
        GameCanvas.paused = false;
        GameCanvas.lastScore = 0;
        GameCanvas.dirty = false;
        GameCanvas.currentYear = 2012;
        GameCanvas.totals = new int[14];
        GameCanvas.counts = new int[14];
        // cornerX and cornerY are both 3 rows of 8 ints, and the totals and counts arrays
        // just above each hold 14 entries, all zero.
        GameCanvas.cornerX = new int[3][8];
        GameCanvas.cornerY = new int[3][8];
        GameCanvas.wobbleX = 151;
        GameCanvas.wobbleY = 250;
        // cardRankTable is 32 rows of 8 bytes; cellBytes, cellCodes, cellBackup and boardCells
        // that follow are each sized 32 as well.
        GameCanvas.cardRankTable = new byte[32][8];
        GameCanvas.cellBytes = new byte[32];
        GameCanvas.cellCodes = new short[32];
        GameCanvas.cellBackup = new short[32];
        GameCanvas.cellTotal = 0;
        GameCanvas.boardCells = new short[32];
        GameCanvas.phase = 0;
        GameCanvas.gameDataA = new byte[3];
        GameCanvas.gameDataB = new byte[3];
        GameCanvas.currentCard = 0;
        GameCanvas.cardIndex = 0;
        // workBuffer and tableK are 64 bytes each, moveScores holds 384 shorts, and moveCount and
        // moveIndex start at 0.
        GameCanvas.workBuffer = new byte[64];
        GameCanvas.tableK = new byte[64];
        GameCanvas.moveScores = new short[384];
        GameCanvas.moveCount = 0;
        GameCanvas.moveIndex = 0;
        GameCanvas.playerSide = 0;
        GameCanvas.sideScore = 0;
        // The no-argument Random constructor picks its own seed, so the sequence differs between
        // runs; nothing in this block seeds it from randomSeed, which starts at 0.
        GameCanvas.random = new Random();
        GameCanvas.cursorMode = 1;
        // The string begins with the 26 letters A to Z, followed by the ten digits, punctuation
        // and further characters written as Unicode escapes; the two index constants set next are
        // taken from this order.
        GameCanvas.alphabet = "ABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789,.;:!?+-/<>\"'%#*=\u00c4\u00d6\u00dc\u00df\u00a1\u00bf\u00c1\u00c0\u00c3\u00c8\u00c9\u00ca\u00ce\u00cf\u00cd\u00d3\u00d4\u00d5\u00da\u00d9\u00d1\u00c7\u00d2\u00a9@&\u00c2_()\u20ac\u00a3$\u00b0\u00cc\u0130\u00aa";
        // This must follow the assignment of alphabet, or indexOf would run on null and class
        // initialization would fail. indexOf returns the first match, so digitIndex is 26, the
        // position right after the letters, and letterIndex on the next line is 0.
        digitIndex = GameCanvas.alphabet.indexOf("0".charAt(0));
        letterIndex = GameCanvas.alphabet.indexOf("A".charAt(0));
        String alphabetCopy = GameCanvas.alphabet;
        GameCanvas.lineCount = 0;
        // lineGaps is final with three entries, 1, 0 and 0; margins and footerBytes are also three
        // bytes each, all zero.
        lineGaps = new byte[] { 1, 0, 0 };
        GameCanvas.margins = new byte[3];
        GameCanvas.footerBytes = new byte[3];
        GameCanvas.centerText = false;
        GameCanvas.baseY = 0;
        GameCanvas.textScratch = new StringBuffer("");
        // hashTable holds 28 longs, all zero.
        GameCanvas.hashTable = new long[28];
        GameCanvas.idleTicks = 0;
        GameCanvas.eventFlags = 0;
        GameCanvas.eventFlagsExtra = 0;
        // retryCount starts at 3, bonusPoints at 0, and targetScore on the next lines at 150000.
        GameCanvas.retryCount = 3;
        GameCanvas.bonusPoints = 0;
        int[] scoreThresholds = { 5, 12, 100, 120, 1000, 1200 };
        GameCanvas.targetScore = 150000;
        // tallies and timeStamps both hold six zeroed entries.
        GameCanvas.tallies = new int[6];
        GameCanvas.timeStamps = new long[6];
        GameCanvas.busy = false;
        GameCanvas.redrawPending = false;
        int[] pairOffsets = { 0, 310, 0, 310, 0, 307, 0, 306, 0, 305, 0, 305, 0, 306, 0, 309 };
        int[] menuIds = { 607, 608, 609 };
        GameCanvas.codeTable = new byte[]{ 0,0,0,0,0,-128,0,-127,0,-126,0,1,0,64,2,3,0,65,-64,66,0,67,-63,68,4,69,5,70,-62,71,-61,72,-125,73,0,74,-60,75,-124,76,-59,77,6,78,7,79,0,0,-123,80,-122,81,-121,82,-120,83,8,84,9,85,-58,86,0,87,-57,88,0,89,-56,90,0,91,-55,92,93,94,-54,95,-119,96,-53,-118,97,98,99,100,-52,101,0,0,0,0,0,0,0,0 };
        // deltaTable is strictly ascending, from 1 to 28.
        GameCanvas.deltaTable = new byte[] { 1, 2, 7, 9, 18, 20, 26, 28 };
        // For index i from 0 to 8 the entry is i rounded down to an even number; for example,
        // index 5 gives 4. Indexes 9 to 11 stay at 8, and index 12 or higher is out of bounds.
        GameCanvas.offsetTable = new byte[] { 0, 0, 2, 2, 4, 4, 6, 6, 8, 8, 8, 8 };
        palette = new byte[] { 8, 7, 7, 2, 4, 16, 16, 16 };
        layoutTable = new byte[] { 20, 8, 8, 16, 0, 0, 20, 8, 8, 18, 0, 0, 20, 8, 8, 18, 0, 0, 20, 2, 20, 0, 0, 20, 18, 4, 18, 2, 0, 18, 16, 16, 16, 16, 16, 16, 16, 16, 16 };
        // branchBounds holds sixteen strictly ascending values from 0 to 241, so an edited entry
        // must stay between its neighbours to keep that order.
        GameCanvas.branchBounds = new short[]{ 0,7,44,45,86,95,128,129,168,169,204,205,220,221,240,241 };
        // tailBytes has six entries that sum to 32 (6+5+6+5+5+5), the same count as the 32-entry
        // cell arrays above.
        GameCanvas.tailBytes = new byte[] { 6, 5, 6, 5, 5, 5 };
        GameCanvas.emptyCode = -1;
        GameCanvas.rowValuesA = new short[20];
        GameCanvas.flagSlots = new short[32];
        GameCanvas.rankSlots = new short[14];
        // saveBuffer holds each even number from 0 to 14 exactly once, in a shuffled order.
        GameCanvas.saveBuffer = new byte[] { 0, 8, 12, 4, 14, 6, 2, 10 };
        // levelA, levelC and levelB all start at -1.
        GameCanvas.levelA = -1;
        GameCanvas.levelC = -1;
        GameCanvas.levelB = -1;
        // These four names are plain strings held in non-final fields, so code elsewhere can
        // reassign them at run time.
        GameCanvas.saveSlotName = "cm";
        GameCanvas.pageSaveName = "td";
        GameCanvas.label = "tdata";
        // savedRows holds 260 shorts, and codeWords and codeLengths hold 160 each.
        GameCanvas.savedRows = new short[260];
        GameCanvas.codeWords = new short[160];
        GameCanvas.codeLengths = new short[160];
        GameCanvas.pairCounts = new short[9];
        GameCanvas.bonusBytes = new byte[8];
        GameCanvas.hintBuffer = new byte[48];
        GameCanvas.overrideFlag = -1;
        // menuTextIds and monthNameIds hold numeric identifiers rather than text; monthNameIds has
        // twelve consecutive values from 614 to 625.
        menuTextIds = new int[] { 157, 158, 159, 160, 161, 300, 304, 303 };
        GameCanvas.recordStoreName = "gameSetup";
        GameCanvas.activeIndex = -1;
        // cellFlags gets 16 bytes, while cellFlags2 is not allocated in this block and stays null.
        GameCanvas.cellFlags = new byte[16];
        // showLeft, showRight, canMatch and newGame start true, the opposite of the boolean
        // default.
        GameCanvas.showLeft = true;
        GameCanvas.showRight = true;
        GameCanvas.canMatch = true;
        GameCanvas.newGame = true;
        // savedSlot is a byte set to -1, like the int indices above.
        GameCanvas.savedSlot = -1;
        monthNameIds = new short[] { 614, 615, 616, 617, 618, 619, 620, 621, 622, 623, 624, 625 };
        // slotFlags holds 96 shorts; slotLabels just below holds six identifiers.
        GameCanvas.slotFlags = new short[96];
        int[] textColors = { 16777215, 65280, 255, 16776960, 16724855, 1114163, 13073 };
        GameCanvas.slotLabels = new short[] { 626, 627, 217, 254, 220, 628 };
        // searchValue and foundValue both start at -1.
        GameCanvas.searchValue = -1;
        GameCanvas.foundValue = -1;
        GameCanvas.accentColors = new byte[3];
        String[] soundNames = { "TITLE", "MAP", "NEWS", "CLUB", "COMPETITION", "IAP", "LOSE_MATCH", "WIN_MATCH", "CONFIRM", "BACK", "GOAL", "CLICK", "WHISTLE_LONG", "WHISTLE_MEDIUM" };
        GameCanvas.pendingReset = false;
        // currentTrack, trackStartTime, fadeLevel and menuOffset all start at -1.
        GameCanvas.currentTrack = -1;
        GameCanvas.forceRedraw = false;
        int[] soundDurations = { 30000, 11000, 5000, 11000, 10000, 13000, 6000, 9000, 11000, 1000, 1000 };
        GameCanvas.trackStartTime = -1L;
        GameCanvas.fadeLevel = -1;
        GameCanvas.menuOffset = -1;
        GameCanvas.moveResult = 0;
        // resultPending starts true while resultShown and resultSaved keep the default false;
        // resultX, resultY and moveLog hold 6, 2 and 4 entries.
        GameCanvas.resultPending = true;
        GameCanvas.resultX = new short[6];
        GameCanvas.resultY = new short[2];
        GameCanvas.moveLog = new byte[4];
        GameCanvas.randomSeed = 0;
        // pathBytes contains -2 and -1; Java bytes are signed, so they read back as negatives, and
        // masking with 0xFF would turn them into 254 and 255.
        GameCanvas.pathBytes = new byte[] { 2, 3, 2, 4, 2, 0, 1, 1, 2, 1, -2, -1, 0, 0, 0 };
        // The first four deltas (50, 100, 50, 150) reappear negated as the next four, followed by
        // five more positive values.
        GameCanvas.scoreDeltas = new short[] { 50, 100, 50, 150, -50, -100, -50, -150, 50, 200, 100, 300, 50 };
        // scoreLevels rises from 0 through 250, 600 and 1000 to 2000.
        GameCanvas.scoreLevels = new short[] { 0, 250, 600, 1000, 2000 };
        // boxColumns, boxX, boxY, boxWidth and boxHeight are fixed integers set only here, in
        // private non-final fields.
        GameCanvas.boxColumns = 5;
        GameCanvas.boxX = 162;
        GameCanvas.boxY = 22;
        GameCanvas.boxWidth = 215;
        GameCanvas.boxHeight = 14;
        GameCanvas.optionTextIds = new int[] { 273, 634, 635, 573, 636, 637, 638 };
        GameCanvas.activeBoard = 0;
        // boardSlots holds 16 shorts, and activeBoard starts at 0.
        GameCanvas.boardSlots = new short[16];
        GameCanvas.campaignSaveName = "ca";
        // These three buffers are allocated when the class loads: 1077 + 6132 + 21 = 7230 bytes,
        // held for as long as the class stays loaded.
        GameCanvas.saveHeader = new byte[1077];
        GameCanvas.cardFlags = new byte[6132];
        GameCanvas.inventory = new byte[21];
        // lastSaveTime and saveCounter both start at zero.
        GameCanvas.lastSaveTime = 0L;
        GameCanvas.saveCounter = 0;
        // The eight combo arrays each hold six values drawn from 2, 8, 32 and 128, the same length
        // as keySequence. The first, third, fourth and fifth are final references; the rest can be
        // reassigned.
        keyComboFirst = new int[] { 32, 8, 128, 2, 2, 128 };
        GameCanvas.keyComboSecond = new int[] { 2, 128, 8, 32, 32, 8 };
        keyComboThird = new int[] { 32, 128, 128, 2, 2, 32 };
        keyComboFourth = new int[] { 32, 2, 2, 128, 128, 32 };
        keyComboFifth = new int[] { 32, 8, 8, 2, 2, 32 };
        GameCanvas.keyComboSixth = new int[] { 32, 8, 128, 128, 2, 2 };
        GameCanvas.keyComboSeventh = new int[] { 32, 8, 2, 2, 128, 128 };
        GameCanvas.keyComboEighth = new int[] { 2, 32, 8, 128, 2, 2 };
        // keySequence starts as six -1 entries, a value none of the combo arrays contains, so an
        // untouched sequence matches no combo position by position.
        GameCanvas.keySequence = new int[] { -1, -1, -1, -1, -1, -1 };
        GameCanvas.showRequested = false;
        GameCanvas.canvasReady = false;
        byte[][] chanceTable = { { 0, 50, 100, 3, 5 }, { 0, 75, 100, 3, 7 }, { 75, 100, 0, -7, -3 }, { 50, 100, 0, -5, -3 }, { 25, 75, 100, -7, 7 }, { 0, 50, 100, 3, 7 }, { 50, 75, 100, -7, 15 }, { 25, 75, 100, -7, 10 }, { 50, 100, 0, -7, 0 }, { 0, 50, 100, 3, 1 }, { 25, 75, 100, -5, 10 }, { 50, 75, 100, -10, 5 } };
        // hintFlags holds 61 bytes; hintHistory has 7 rows and hintTable 10 rows, each row also 61
        // wide.
        GameCanvas.hintFlags = new byte[61];
        GameCanvas.hintCount = 0;
        GameCanvas.hintHistory = new byte[7][61];
        GameCanvas.hintIndex = 0;
        GameCanvas.hintTable = new byte[10][61];
        // This must come after hintFlags is allocated, or reading its length would throw
        // NullPointerException during class initialization. It gives hintRowLength 61 + 3 = 64 and
        // columnOffset 61.
        GameCanvas.hintRowLength = GameCanvas.hintFlags.length + 3;
        GameCanvas.columnOffset = GameCanvas.hintFlags.length;
        GameCanvas.levelIndex = 0;
        // levelTextIds and levelScale both have three entries, and levelIndex starts at 0, the
        // first position in each.
        GameCanvas.levelTextIds = new short[] { 713, 715, 714 };
        GameCanvas.levelScale = new short[] { 108, 100, 140 };
        // pendingScale starts at -1.
        GameCanvas.pendingScale = -1;
        // adjustTable holds 29 zeroed bytes.
        GameCanvas.adjustTable = new byte[29];
        int[] labelIds = { 806, 339, 809, 807, 338, 645, 811, 334, 340, 644, 646, 643 };
        int[] iconTextIds = { 653, 446, 123, 658, 656, 654, 655, 657 };
        byte[][] weightTable = { { 1, 10, 2, 10, 2, 1, 8, 10, 16 }, { 2, 10, 6, 10, 6, 6, 8, 6, 0 }, { 5, 5, 8, 8, 6, 8, 8, 6, 0 }, { 10, 1, 5, 8, 6, 10, 8, 6, 0 } };
        byte[][] ratingTable = { { 1, 1, 0, 0, 0, 1, 0, 5, 1, 1 }, { 2, 2, 2, 1, 0, 5, 3, 0, 1, 1 }, { 5, 3, 5, 5, 2, 2, 5, 0, 1, 1 }, { 3, 5, 3, 5, 5, 1, 2, 0, 1, 1 } };
        byte[] percentSteps = { -50, -40, -30, -20, -10, 0, 10, 20, 30, 40, 50 };
        byte[][] slotCombos = { { 0 }, { 1 }, { 2 }, { 1, 2 }, { 3 }, { 1, 3 }, { 2, 3 }, { 1, 2, 3 } };
        // Every entry is below 16384, so each value fits in the low 14 bits. The reference is
        // final, but its entries can still be changed.
        shapeMasks = new int[] { 1, 14, 6, 2, 6204, 7936, 194, 5760, 12288, 15360, 10, 2324, 3968, 8192, 8064, 13312, 2076, 4138, 7296, 1216, 198, 6912, 10240, 14336, 384, 1664, 9218, 202, 704, 2068, 78, 960, 1152, 1920, 15616, 192, 5096, 12, 7424, 4140, 16128, 9408, 4648, 74, 3456, 204, 16256, 128, 9216, 4736, 9280, 5824, 4992, 15104, 4202, 452, 7040, 4780, 4640, 11776, 4652, 4136, 5032, 712, 9344, 3328, 7680, 200, 4, 2436, 256, 4142, 4608, 10496, 7872, 2334, 2070, 66, 1728, 2332, 13952, 2448, 2304, 520, 648, 5632, 4334, 14848, 5248, 2518, 6144, 4840, 7808, 1984, 896, 640, 3840, 6972, 1536, 8, 6656, 13824, 1024, 11520, 7552, 4650, 12800, 64, 2432, 972, 12330, 206, 5312, 14592, 9984, 138, 4288, 134, 5152, 7976, 16320, 7568, 3332, 6920, 448, 8128, 2452, 4776, 6192, 1412, 6206, 15872, 7940, 3072, 5856, 10112, 1408, 4328, 2320, 4800, 3200, 7168, 2326, 15488, 4844, 4712, 4654, 3520, 3348, 6460, 16000, 6016, 1218, 2078, 6712, 1472, 2132, 2134, 3028, 4832, 11264, 320, 4096, 768, 262, 4644, 258, 512, 5672, 10624, 1280, 4618, 2496, 2516, 7092, 4864, 1224, 8194, 2512, 70, 6400, 6932, 578, 4842, 2388, 5888, 9856, 13440, 4330, 5800, 6716, 6384, 1792, 7956, 6960, 2048, 5120, 450, 7108, 1410, 7360, 4200, 4204, 2498, 12840, 2196, 3344, 5696, 2260, 11648, 14888, 11392, 706, 5352, 15232, 6196, 12846, 7856, 1856, 2262, 6524, 2322, 5768, 1090, 514, 8384, 1478, 962, 14398, 14462, 4616, 780, 6272, 11012, 5928, 76, 14944, 4392, 6152, 322, 5128, 4904, 13568, 2952, 4968, 6544, 5288, 3476, 3536, 10178, 13992, 10512, 12844, 1736, 454, 196 };
        // countryCodes holds two-letter strings in a private non-final array.
        GameCanvas.countryCodes = new String[] { "AL", "DZ", "AO", "AR", "AU", "AT", "BE", "BA", "BR", "BG", "CM", "CN", "CO", "CG", "CR", "CD", "HR", "CZ", "DE", "PO", "UK", "SE", "RS", "NL", "PT", "IT", "FR", "CH", "ES", "UA", "DK", "GR", "IE", "RO", "TR", "IL", "RU", "FI", "SC", "NO", "HU", "SK", "LV", "NI", "IR", "JP", "KR", "SA", "UZ", "IQ", "EC", "PY", "MX", "US", "UY", "PE", "CI", "GH", "TG", "TU", "ZA", "NG", "MA", "EG", "GA", "GD", "GE", "GN", "HN", "IS", "JM", "ML", "PL", "SI", "SN", "TT", "BB", "CA", "EE", "FO", "NZ", "TN", "CL", "LI", "LT", "ME", "MK", "AD", "KE", "SL", "BF", "BN", "HT", "PF", "ZW", "GW", "BY", "IC", "VE", "BO", "MO", "LB", "NA", "MW", "ZM", "CV", "PA", "WA", "AM", "YU", "PR", "SM", "BJ", "NE", "GM", "GT", "SV", "CU", "KP", "PR", "IN", "MZ", "QA" };
        // symbolTable has 22 distinct values from 3 to 25, each a valid index into countryCodes;
        // 4 is not among them.
        GameCanvas.symbolTable = new byte[] { 7, 22, 17, 16, 20, 13, 19, 24, 21, 18, 23, 11, 15, 12, 10, 8, 9, 14, 25, 6, 3, 5 };
    }

    /*
     * Runs the game as a full-screen MIDP canvas. run() repaints about every 50 ms, and paint()
     * dispatches on gameState to the loading, title, play and menu screens, advancing startupStage
     * once per frame. Shared static state holds a grid of packed cell shorts (14-bit id plus a 2-bit
     * rank), per-column stat words in cellFlags3, and two ten-entry recent lists; the helper methods
     * read and write these bit fields. The drawing helpers build bordered panels from corner frames of
     * panels[5] and clipped filled rectangles. Screens must change through setState so that clips,
     * transitions and startupStage restart together.
     */
    
    /**
     * Fills MenuScreen.slots, queue and recentTagged with the -1 empty marker. This depends on the
     * static initializer having already allocated queue and recentTagged.
     */
    public GameCanvas() {
        this.setFullScreenMode(true);
        MenuScreen.selection = -1;
        for (int i = 0; i < MenuScreen.slots.length; ++i) {
            MenuScreen.slots[i] = -1;
        }
        for (int i = 0; i < GameCanvas.queue.length; ++i) {
            GameCanvas.queue[i] = -1;
        }
        for (int i = 0; i < GameCanvas.recentTagged.length; ++i) {
            GameCanvas.recentTagged[i] = -1;
        }
    }
    
    public GameCanvas(MIDlet midlet, Display display) {
        this();
        GameCanvas.display = display;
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
            takePointerEvents();
            this.repaint();
            this.serviceRepaints();
            clearPointerEvents();
            ++GameCanvas.elapsedTime;
        }
        // Reached only after shutdown has cleared running. notifyDestroyed tells the host that the
        // MIDlet has ended; the static instance is dropped after it.
        GloftRFM3.instance.destroyApp(true);
        GloftRFM3.instance.notifyDestroyed();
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
        Painter.resetClips();
        final int n = GameCanvas.gameState;
        setTransitionMode(0);
        GameCanvas.gameState = gameState;
        GameCanvas.startupStage = 0;
        if (gameState == 8) {
            MenuScreen.redrawTitle = true;
        }
    }
    
    /**
     * Opens the menu class at the main menu, screen 32.
     */
    static void openMainMenu() {
        MenuScreen.onCommand(32);
    }
    
    /**
     * Fills the rectangle once for each clip region that Sprite.clipCount reports for it, applying
     * clip b before each fill. If the count is zero, nothing is drawn. The clip is then the whole
     * screen again.
     */
    public static void drawFrame(final int n, final int n2, final int n3, final int n4, final int n5) {
        for (byte b = 0; b < Painter.clipCount(n, n2, n3, n4); ++b) {
            Painter.applyClip(GameCanvas.graphics, b);
            GameCanvas.graphics.setColor(n5);
            Painter.fillRect(GameCanvas.graphics, n, n2, n3, n4);
        }
        Painter.setClip(GameCanvas.graphics, 0, 0, 320, 320);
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
        GameCanvas.panels[5].drawFrame(GameCanvas.graphics, 1, n, n2, 1);
        GameCanvas.panels[5].drawFrame(GameCanvas.graphics, 1, n + n5 - b, n2, 0);
        GameCanvas.panels[5].drawFrame(GameCanvas.graphics, 1, n, n2 + n3 - b, 6);
        drawFrame(n + b, n2, n5 - (b << 1), b, -1118486);
        // The middle band's height is n3 - (b2 + b). It therefore stops at the bottom strip, which
        // is b2 high when the large corner is used and b high otherwise.
        drawFrame(n, n2 + b, n5, n3 - (b2 + b), -1118486);
        drawFrame(n + b, n2 + n3 - b, n5 - (b2 + b), b, -1118486);
        if (n4 != 1) {
            GameCanvas.panels[5].drawFrame(GameCanvas.graphics, 1, n + n5 - b, n2 + n3 - b, 2);
            return;
        }
        // The large corner sits b2 in from the right and bottom edges, and the next fill closes
        // the gap between the b-high bottom strip and that corner.
        GameCanvas.panels[5].drawFrame(GameCanvas.graphics, 0, n + n5 - b2, n2 + n3 - b2, 3);
        drawFrame(n, n2 + n3 - b2, n5 - b2, b2 - b, -1118486);
    }
    
    /**
     * Works like drawPanel with an explicit width n3 and always the small corner. Both b and b2
     * read frameWidths[1], so the middle band is n4 - 2b high.
     */
    public static void drawBorder(final int n, final int n2, final int n3, final int n4) {
        final byte b = GameCanvas.panels[5].frameWidths[1];
        final byte b2 = GameCanvas.panels[5].frameWidths[1];
        GameCanvas.panels[5].drawFrame(GameCanvas.graphics, 1, n, n2, 1);
        GameCanvas.panels[5].drawFrame(GameCanvas.graphics, 1, n + n3 - b, n2, 0);
        GameCanvas.panels[5].drawFrame(GameCanvas.graphics, 1, n, n2 + n4 - b, 6);
        drawFrame(n + b, n2, n3 - (b << 1), b, -1118486);
        drawFrame(n, n2 + b, n3, n4 - (b2 + b), -1118486);
        drawFrame(n + b, n2 + n4 - b, n3 - (b2 + b), b, -1118486);
        GameCanvas.panels[5].drawFrame(GameCanvas.graphics, 1, n + n3 - b, n2 + n4 - b, 2);
        if (MenuScreen.screenState == 1048579) {
            GameCanvas.panels[5].drawFrame(GameCanvas.graphics, 27, 146, 194, 0, 0, 0);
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
        GameCanvas.panels[5].drawFrame(GameCanvas.graphics, 31, n, n2, 0);
        GameCanvas.panels[5].drawFrame(GameCanvas.graphics, 31, n + n3 - b, n2, 1);
        drawFrame(n + b, n2, n3 - (b << 1), b2, color);
        GameCanvas.graphics.setColor(0);
        Painter.drawLine(GameCanvas.graphics, n + b, n2, n3 - (b << 1) + n + b, n2);
        GameCanvas.panels[5].drawFrame(GameCanvas.graphics, 31, n, n2 + n4 - b2, 2);
        GameCanvas.panels[5].drawFrame(GameCanvas.graphics, 31, n + n3 - b, n2 + n4 - b2, 3);
        drawFrame(n + b, n2 + n4 - b2, n3 - (b << 1), b2, color);
        GameCanvas.graphics.setColor(0);
        Painter.drawLine(GameCanvas.graphics, n + b, n2 + n4 - 1, n3 - (b << 1) + n + b, n2 + n4 - 1);
        // The middle band starts b below the top but has height n4 - 2*b2, so it meets the strips
        // only when frame 31 is square.
        drawFrame(n, n2 + b, n3, n4 - (b2 << 1), color);
        GameCanvas.graphics.setColor(0);
        Painter.drawLine(GameCanvas.graphics, n, n2 + b, n, n2 + b + n4 - (b2 << 1));
        Painter.drawLine(GameCanvas.graphics, n + n3 - 1, n2 + b, n + n3 - 1, n2 + b + n4 - (b2 << 1));
        Painter.drawLine(GameCanvas.graphics, n, n2 + b, n + b, n2);
        Painter.drawLine(GameCanvas.graphics, n + n3 - 1, n2 + b, n3 - (b << 1) + n + b, n2);
        Painter.drawLine(GameCanvas.graphics, n + b, n2 + n4 - 1, n, n2 + b + n4 - (b2 << 1));
        Painter.drawLine(GameCanvas.graphics, n3 - (b << 1) + n + b, n2 + n4 - 1, n + n3 - 1, n2 + b + n4 - (b2 << 1));
    }
    
    /**
     * Draws a fixed header at x = 8, 224 pixels wide, starting at y = 58. The bands are 26, 74 and
     * 57 high, each followed by a 1-pixel step, then a 55-pixel band. With corner b they start at
     * 58+b, 85+b, 160+b and 218+b, and the bottom edge lies at 273+b.
     */
    public static void drawHeader() {
        final byte b = GameCanvas.panels[5].frameWidths[1];
        final byte b2 = GameCanvas.panels[5].frameWidths[0];
        GameCanvas.panels[5].drawFrame(GameCanvas.graphics, 1, 8, 58, 1);
        GameCanvas.panels[5].drawFrame(GameCanvas.graphics, 1, 232 - b, 58, 0);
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
        GameCanvas.panels[5].drawFrame(GameCanvas.graphics, 0, 232 - b2, n, 3);
        GameCanvas.panels[5].drawFrame(GameCanvas.graphics, 1, 8, n, 6);
    }
    
    /**
     * Draws only the top corners and the body, so the body height is n3 - 2b and no bottom corners
     * are painted. The width follows drawPanel's rule, 240 - 2n.
     */
    public static void drawDialog(final int n, final int n2, final int n3) {
        final int n4 = 240 - (n << 1);
        final byte b = GameCanvas.panels[5].frameWidths[31];
        GameCanvas.panels[5].drawFrame(GameCanvas.graphics, 31, n, n2, 0);
        GameCanvas.panels[5].drawFrame(GameCanvas.graphics, 31, n + n4 - b, n2, 1);
        drawFrame(n + b, n2, n4 - (b << 1), b, 5329490);
        drawFrame(n, n2 + b, n4, n3 - (b + b), 5329490);
    }
    
    /**
     * Same layout as drawDialog, but with corner frame 1 and the panel fill colour.
     */
    public static void drawCard(final int n, final int n2, final int n3) {
        final int n4 = 240 - (n << 1);
        final byte b = GameCanvas.panels[5].frameWidths[1];
        GameCanvas.panels[5].drawFrame(GameCanvas.graphics, 1, n, n2, 1);
        GameCanvas.panels[5].drawFrame(GameCanvas.graphics, 1, n + n4 - b, n2, 0);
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
        Painter.drawLine(GameCanvas.graphics, n + bevel, n2, n + 105, n2);
        Painter.drawLine(GameCanvas.graphics, n + bevel, n2, n, n2 + bevel);
        Painter.drawLine(GameCanvas.graphics, n, n2 + bevel, n, n2 + 64);
        Painter.drawLine(GameCanvas.graphics, n, n2 + 64, n + 105 - bevel, n2 + 64);
        Painter.drawLine(GameCanvas.graphics, n + 105 - bevel, n2 + 64, n + 105, n2 + 64 - bevel);
        Painter.drawLine(GameCanvas.graphics, n + 105, n2 + 64 - bevel, n + 105, n2);
    }
    
    /**
     * Fills a bar 28 pixels high and n3 wide, cutting its top-left corner with a 14-pixel
     * triangle, then outlines the same shape.
     */
    public static void drawTitleBar(final int n, final int n2, final int n3) {
        GameCanvas.graphics.setColor(-1118486);
        Painter.fillTriangle(GameCanvas.graphics, n, n2 + 14, n + 14, n2, n + 14, n2 + 14);
        Painter.fillRect(GameCanvas.graphics, n, n2 + 14, 14, 14);
        Painter.fillRect(GameCanvas.graphics, n + 14, n2, n3 - 14, 28);
        GameCanvas.graphics.setColor(5329490);
        Painter.drawLine(GameCanvas.graphics, n, n2 + 14, n + 14, n2);
        Painter.drawLine(GameCanvas.graphics, n, n2 + 14, n, n2 + 28);
        Painter.drawLine(GameCanvas.graphics, n, n2 + 28, n + n3, n2 + 28);
        Painter.drawLine(GameCanvas.graphics, n + 14, n2, n + n3, n2);
        Painter.drawLine(GameCanvas.graphics, n + n3, n2, n + n3, n2 + 28);
    }
    
    public void paint(final Graphics graphics) {
        // Counts down the deferred track start once per frame. When it reaches 0, the stored track
        // plays and both values are set to -1, so the track starts once.
        if (GameCanvas.menuOffset > 0) {
            --GameCanvas.menuOffset;
        }
        if (GameCanvas.menuOffset == 0) {
            playTrack(GameCanvas.fadeLevel);
            GameCanvas.fadeLevel = -1;
            GameCanvas.menuOffset = -1;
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
            GameLoader.update();
            Painter.beginPaint();
            switch (GameCanvas.gameState) {
                // Drops the logo image and goes straight to the title screen with track 0.
                case 10: {
                    if (GameCanvas.logoImage != null) {
                        GameCanvas.logoImage = null;
                    }
                    ++GameCanvas.tickCounter;
                    GameLoader.resetKeySequence();
                    GameCanvas.forceRedraw = true;
                    MenuScreen.selectedIndex = 0;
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
                        GameLoader.resetKeySequence();
                        try {
                            if (GameCanvas.logoImage == null) {
                                GameCanvas.logoImage = Image.createImage("/lg");
                            }
                            Painter.drawImage(GameCanvas.graphics, GameCanvas.logoImage, 120, (320 - GameCanvas.logoImage.getHeight()) / 2, 17);
                        }
                        catch (Exception ex2) {}
                    }
                    if (MenuScreen.screenState != 0) {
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
                            GameLoader.enterState();
                            break;
                        }
                        case 4: {
                            GameLoader.exitState();
                            break;
                        }
                    }
                    
                    // Once stage 14 has run, the next frame switches to the title screen and
                    // starts track 0.
                    if (GameCanvas.startupStage > 14) {
                        GameCanvas.forceRedraw = true;
                        MenuScreen.selectedIndex = 0;
                        setState(8);
                        try {
                            GameCanvas.forceRedraw = true;
                            playTrack(0);
                        }
                        catch (Exception ex3) {
                            System.out.println(new StringBuffer().append("---").append(ex3).toString());
                        }
                    }
                    MenuScreen.idleCount = 0;
                    break;
                }
                case 2: {
                    MenuScreen.mainGameLoop();
                    ++GameCanvas.difficulty;
                    break;
                }
                case 4: {
                    // A finished game posts event 32 once and clears finishPending, which skips
                    // the rest of that frame.
                    if (MenuScreen.gameFinished && MenuScreen.finishPending) {
                        MenuScreen.showMessage(32, 1, 99);
                        MenuScreen.finishPending = false;
                        break;
                    }
                    // The match is resolved when the time limit in seconds is reached or the game
                    // has finished. playerAtHome (home first) decides which of currentCard and
                    // linkedTile is passed first.
                    if (MenuScreen.stageTimer / 1000 >= MenuScreen.incomeTotal || MenuScreen.gameFinished) {
                        if (GameCanvas.playerAtHome) {
                            MenuScreen.updateBattle(GameCanvas.cellCodes[GameCanvas.currentCard], GameCanvas.cellCodes[GameCanvas.linkedTile]);
                        }
                        else {
                            MenuScreen.updateBattle(GameCanvas.cellCodes[GameCanvas.linkedTile], GameCanvas.cellCodes[GameCanvas.currentCard]);
                        }
                    }
                    if (!MenuScreen.gameFinished) {
                        MenuScreen.updateAndDraw();
                        // Event 8192 leaves play for state 2 with menu 8388608 open. It saves the
                        // score into lastScore, then zeroes it.
                        if (handleEvent(8192)) {
                            GameCanvas.sessionActive = false;
                            setState(2);
                            MenuScreen.onCommand(8388608);
                            MenuScreen.lastScore = MenuScreen.score;
                            MenuScreen.score = 0;
                            GameCanvas.paused = true;
                        }
                        break;
                    }
                    break;
                }
                case 5: {
                    MenuScreen.drawMenuBackground();
                    MenuScreen.drawMenu(1);
                    // The progress value is offset by 20, so this loader's bar continues from 20
                    // onward.
                    drawProgressBar(20, 220, 200, GameCanvas.startupStage + 20, 40);
                    GameLoader.exitState();
                    if (MenuScreen.screenState != 0) {
                        GameLoader.paint2();
                    }
                    break;
                }
                case 8: {
                    if (MenuScreen.redrawTitle) {
                        // Both title animation layers are painted only when a title redraw was
                        // requested, not every frame.
                        GameCanvas.panels[10].drawFrame(GameCanvas.graphics, 0, 0, 0, 0, 0, 0);
                        GameCanvas.panels[10].drawFrame(GameCanvas.graphics, 1, 0, 0, 0, 0, 0);
                        MenuScreen.redrawTitle = false;
                    }
                    drawTextWidth(GameCanvas.graphics, "\u00a9 2012 NORTHWIND STUDIO", 120, 320 + GameCanvas.footerBytes[0] - 3, 0, 10, 3);
                    // The 18-pixel strip at y = 286 is marked dirty and refilled every frame, so
                    // the blinking prompt is cleared before it is redrawn.
                    Painter.invalidate(0, 286, 240, 18);
                    Painter.setClip(GameCanvas.graphics, 0, 0, 240, 320);
                    GameCanvas.graphics.setColor(9276308);
                    Painter.fillRect(GameCanvas.graphics, 0, 286, 240, 18);
                    // Blinking prompt
                    if (GameCanvas.startupStage % 10 < 5) {
                        // The prompt shows while startupStage % 10 is below 5. That gives five
                        // frames on and five off, about 250 ms each at 50 ms per frame.
                        drawTextWidth(GameCanvas.graphics, getString(966), 120, 292, 0, 2, 3);
                    }
                    // Event 256 opens menu 32 and the main menu in state 13.
                    if (handleEvent(256)) {
                        setState(13);
                        MenuScreen.onCommand(32);
                        openMainMenu();
                        break;
                    }
                    break;
                }
                // Returns to the title on the first frame regardless of input; event 256 only
                // affects forceRedraw when input is not locked.
                case 9: {
                    if (handleEvent(256) && !MenuScreen.inputLocked) {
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
                    MenuScreen.drawMenuBackground();
                    MenuScreen.drawMenu(1);
                    drawProgressBar(20, 220, 200, GameCanvas.startupStage, 40);
                    GameLoader.enterState();
                    break;
                }
            }
            // Cleared every frame after dispatch, whatever the state.
            MenuScreen.frameHandled = false;
            if (GameCanvas.gameState == 3) {
                GameLoader.resetKeySequence();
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
        Painter.endPaint();
        
        if (GameCanvas.graphics != null) {
            final Graphics current = GameCanvas.graphics;
            Painter.flushPaint();
        }
        
        // Force full-screen repaints for a few frames
        if (GameCanvas.canvasReady) {
            // fadeCounter runs from 0 to 4, giving five frames with a full 240 by 320 clip and
            // dirty rectangle. The sixth frame clears canvasReady and resets the counter.
            if (GameCanvas.fadeCounter < 5) {
                ++GameCanvas.fadeCounter;
                GameCanvas.graphics.setClip(0, 0, 240, 320);
                Painter.invalidate(0, 0, 240, 320);
                MenuScreen.fullRedraw = true;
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
        RecordStore recordStore = null;
        try {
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
        catch (Exception ex) {
            try {
                if (recordStore != null) {
                    recordStore.closeRecordStore();
                }
            }
            catch (Exception ex2) {}
        }
    }
    
    /**
     * Allocates the two-entry cache on first use, then refreshes it with emptyCode's health and
     * base value.
     */
    public static void loadStats() {
        if (GameCanvas.hitBoxes == null) {
            GameCanvas.hitBoxes = new int[2];
        }
        GameCanvas.hitBoxes[0] = GameLoader.getCellValue(GameCanvas.emptyCode);
        GameCanvas.hitBoxes[1] = GameLoader.getCellBonus(GameCanvas.emptyCode);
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
                for (int j = i; j < GameCanvas.recentTagged.length - 1; ++j) {
                    GameCanvas.recentTagged[j] = GameCanvas.recentTagged[j + 1];
                }
                GameCanvas.recentTagged[GameCanvas.recentTagged.length - 1] = -1;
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
        if (n == n3 && n == GameCanvas.emptyCode && (MenuScreen.screenState == 8388615 || MenuScreen.screenState == 8388618)) {
            if (MenuScreen.isSpecial(getCellId(n, n2)) && n4 > 10) {
                return;
            }
            if (MenuScreen.isSpecial(getCellId(n3, n4)) && n2 > 10) {
                return;
            }
        }
        // In those modes, a swap across the column-10 boundary is refused once swapCount exceeds
        // 2, so only three are allowed. It is also refused if the cell on the higher-column side
        // is already recorded. The cell from the lower side is recorded, so an id that has crossed
        // upward cannot cross back. The counts are mirrored into the saved copies.
        if ((MenuScreen.screenState == 8388615 || MenuScreen.screenState == 8388618) && ((n2 > 10 && n4 <= 10) || (n4 > 10 && n2 <= 10))) {
            if (MenuScreen.housingTotal > 2) {
                return;
            }
            for (int i = 0; i < MenuScreen.populationTotal; ++i) {
                if (n4 > n2) {
                    if (MenuScreen.counters[i] == getCellId(n3, n4)) {
                        return;
                    }
                }
                else if (MenuScreen.counters[i] == getCellId(n, n2)) {
                    return;
                }
            }
            MenuScreen.counters[MenuScreen.populationTotal] = (n4 > n2) ? getCellId(n, n2) : getCellId(n3, n4);
            ++MenuScreen.populationTotal;
            ++MenuScreen.housingTotal;
            MenuScreen.jobsTotal = MenuScreen.populationTotal;
            MenuScreen.happinessTotal = MenuScreen.housingTotal;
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
            return GameCanvas.countryCodes[GameCanvas.cityRecords[n * 5 + 1]];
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
        if (n == GameCanvas.emptyCode && MenuScreen.screenState != 36 && GameCanvas.overrideFlag == -1) {
            return GameCanvas.clock - GameCanvas.bestTime + GameCanvas.baseHp;
        }
        return (GameLoader.getCellValue(n) & 0xFFFF & 0xFFFF) * 10;
    }
    
    public static int getBaseValue(final int n) {
        // Multiplies before dividing to keep precision, then keeps the low 16 bits. A base of 50
        // with levelScale values 120 and 100 gives 60.
        return GameLoader.getCellBonus(n) * GameCanvas.levelScale[GameCanvas.levelIndex] / GameCanvas.levelScale[0] & 0xFFFF;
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

    /*
     * Holds the game's shared static state and the helpers that read and change it: packed cell data,
     * owner rows, the queue, money, the date, and one open resource file. Each cell owns a 45-bit
     * field in bitData. Attributes 0–9 are base-N digits of that field looked up in symbolTable, and
     * attributes 10–26 are computed from them. Ownership comes from findCell, with the owner in bits
     * 8–23 and the slot in the low byte, and from the grid rows. attemptTransfer checks and moves a
     * cell between owners, and loadResource must run before readBlock and loadImage unless
     * cacheEnabled is set.
     */

    /**
     * For each of the 11 entries listed for cityId, skips ids of -1 and ids with bit 15 set,
     * decodes that cell's 45-bit field and adds four digit-derived values. The total is shifted
     * right by 6 (divided by 64) and truncated to a byte.
     */
    public static byte readStatByte(int cityId)
    {
        byte[] data = bitData;
        int bitIdx, oldByteIdx;
        int result = 0;
        long shiftedData;

        int i, j;
        for (i = 0; i < 11; i++)
        {
            short bitPos = (short) getCellId(cityId, i);
            if (bitPos != -1 &&
                    (bitPos & 0x8000) == 0)
            {
                // Each entry takes 45 bits of the packed data
                oldByteIdx = (bitPos * 45 / 8);
                // Bit offset inside the starting byte. For example, bitPos 3 starts at bit 135,
                // which is byte 16, bit 7.
                bitIdx = bitPos * 45 - (oldByteIdx * 8);
                // Shifting left drops the bits before this entry; the unsigned shift right by 19
                // then leaves the 45 bits (64 - 19) right-aligned with zeros above.
                shiftedData = GameLoader.readLong(data, oldByteIdx) << bitIdx;
                shiftedData = shiftedData >>> 19;

                for (j = 0; j < 4; j++)
                {
                    // The division comes before each lookup, so the four passes use digits 1 to 4
                    // of the field.
                    shiftedData /= symbolTable.length;
                    result += (symbolTable[(int) (shiftedData % symbolTable.length)] << 2) +
                            GameLoader.hashToByte((long) (symbolTable[(int) (shiftedData % symbolTable.length)] << 2));
                }
            }
        }


        return (byte) (result >> 6);
    }

    /**
     * Returns the column (0–27) in grid row searchResult that holds cellValue, or -1 if the row id
     * is -1 or the value is absent. When a value appears twice, the first column wins.
     */
    public static int findSlot(int searchResult, int cellValue) {
        int i;
        int limit = cellValue;

        if (searchResult == -1) {
            return -1;
        }

        for (i = 0; i < 28; i++) {
            if (limit == grid[searchResult][i]) {
                return i;
            }
        }

        return -1;
    }

    /**
     * Returns attribute attrId of a cell as a byte. Ids 0–9 are decoded from the cell's 45-bit
     * field and may get bonuses when the cell sits in emptyCode's row; ids 10–26 are formulas over
     * ids 0–9, mostly halved for class 1. Because derived cases only recurse into ids 0–9,
     * recursion is at most one level deep. Any other id returns 0.
     */
    public static byte getAttribute(int cellId, int attrId) {
        long index;
        int entryIndex;
        int shifts, shiftCount;
        int attrIdForType = attrId;
        long retVal;
        int IdToIndex;
        byte[] data = bitData;

        // City records are 5 bytes per cell; byte 4, read unsigned, indexes shapeMasks.
        int classId = shapeMasks[cityRecords[cellId * 5 + 4] & 0xFF];
        // Cities of type 1 get other bonuses and halved derived values
        int sOrT = classId == 1 ? 1 : 0;

        switch (attrIdForType) {
            case 0, 1, 2, 3, 4, 5, 6, 7, 8, 9: // Stored attributes, packed 45 bits per cell
                // Same 45-bit extraction as readStatByte: byte offset cellId*45/8, then the
                // remaining bit offset.
                entryIndex = cellId * 45 / 8;

                shifts = 8;
                shiftCount = cellId * 45 - (entryIndex * shifts);
                index = GameLoader.readLong(data, entryIndex) << shiftCount;
                index = index >>> 19;
                // Takes the attrId-th base-N digit by dividing attrId times and then taking the
                // remainder. For example, with a table of length 10 and a field of 4721, attrId 2
                // gives 4721/10/10 = 47, and 47 % 10 = 7.
                for (shiftCount = 0; shiftCount < attrId; shiftCount++) {
                    index = (long) (index / symbolTable.length);
                }

                index %= (long) symbolTable.length;

                // The symbol times 4, plus hashToByte of it, plus 100 for attribute 8. The cast to
                // byte wraps anything above 127 to a negative value, which is why callers mask
                // attribute 8 with 0xff.
                retVal = (byte) ((symbolTable[(int) index] << 2) + ((attrId == 8) ? 100 : 0) +
                        GameLoader.hashToByte((long) (symbolTable[(int) index] << 2)));

                // Bonuses apply only when the cell appears in emptyCode's row, and never to
                // attributes 8 and 9.
                IdToIndex = findSlot((int) emptyCode, cellId);

                if (!((attrId == 8) || (attrId == 9)) && IdToIndex != -1) {
                    retVal += adjustTable[IdToIndex + 1];
                    if (sOrT == 1)
                    {
                        retVal += MenuScreen.attributeBonus[1];
                    } else {
                        retVal += MenuScreen.attributeBonus[0];
                    }
                    // The class-2 bonus stacks on top of the class-1 or class-0 bonus when bit
                    // 0x2000 is set.
                    if ((classId & 0x2000) != 0) {
                        retVal += (long) MenuScreen.attributeBonus[2];
                    }

                    // The cap of 99 applies only inside this bonus branch; values that get no
                    // bonus are returned unclamped.
                    if (retVal > 99) {
                        retVal = 99;
                    }
                }


                return (byte) retVal;

            // Derived attributes
            case 10:
                if (sOrT == 1) {
                    return (byte) (GameLoader.drawOutline(GameCanvas.getAttribute(cellId, 0),
                            GameCanvas.getAttribute(cellId, 5),
                            GameCanvas.getAttribute(cellId, 4)) / 2);
                }

                return (byte) (GameLoader.drawOutline(GameCanvas.getAttribute(cellId, 0),
                        GameCanvas.getAttribute(cellId, 5),
                        GameCanvas.getAttribute(cellId, 4)));

            case 11:
                if (sOrT == 1) {
                    return (byte) (GameLoader.computeScore(GameCanvas.getAttribute(cellId, 4),
                            GameCanvas.getAttribute(cellId, 8) & 0xff,
                            GameCanvas.getAttribute(cellId, 0),
                            GameCanvas.getAttribute(cellId, 1)) / 2);
                }
                return (byte) GameLoader.computeScore(GameCanvas.getAttribute(cellId, 4),
                        GameCanvas.getAttribute(cellId, 8) & 0xff,
                        GameCanvas.getAttribute(cellId, 0),
                        GameCanvas.getAttribute(cellId, 1));

            case 12:

                if (sOrT == 1) {
                    // Example: attribute 5 of 70 gives 70*6/7 = 60, halved to 30 for class 1.
                    retVal = ((GameCanvas.getAttribute(cellId, 5) * 6) / 7) / 2;
                } else {
                    retVal = ((GameCanvas.getAttribute(cellId, 5) * 6) / 7);
                }

                return (byte) retVal;

            case 13:
                // Example: attribute 5 of 40 becomes 320, then 240 after *3>>2. With attribute 0
                // of 20, other classes add 20 twice and give 280>>3 = 35; class 1 adds it once and
                // gives 260>>3 = 32.
                retVal = GameCanvas.getAttribute(cellId, 5) << 3;
                retVal = (retVal * 3) >> 2;

                int tempIndex = (sOrT == 1) ? 0 : GameCanvas.getAttribute(cellId, 0) << 3;
                retVal += (tempIndex >> 3) + ((GameCanvas.getAttribute(cellId, 0) << 3) >> 3);
                retVal = retVal >> 3;

                return (byte) retVal;

            case 14:
                int varVal1;
                int varVal2;
                int varVal3;
                varVal1 = GameCanvas.getAttribute(cellId, 5);
                varVal2 = (sOrT == 1) ? 0 : GameCanvas.getAttribute(cellId, 0);
                varVal3 = GameCanvas.getAttribute(cellId, 1);

                varVal1 = varVal1 << 2;
                varVal2 = varVal2 << 2;
                varVal3 = varVal3 << 2;

                // 3/4 of the first value plus 1/4 of the larger of the other two
                varVal1 = (varVal1 * 3) >> 2;
                retVal = (varVal3 >= varVal2) ? varVal3 : varVal2;
                retVal = retVal >> 2;
                varVal1 = varVal1 + (int) retVal;
                retVal = varVal1 >> 2;

                return (byte) retVal;

            case 15:
                int infraV1 = GameCanvas.getAttribute(cellId, 1);
                int maxCap = GameCanvas.getAttribute(cellId, 2);
                int squareStart = GameCanvas.getAttribute(cellId, 0);
                // Half of attribute 1, a third of attribute 2 and a sixth of attribute 0. For
                // example, 60, 45 and 36 give 30 + 15 + 6 = 51, or 25 for class 1.
                infraV1 = infraV1 >> 1;
                maxCap = maxCap / 3;
                squareStart = squareStart / 6;

                infraV1 = infraV1 + maxCap + squareStart;
                return (byte) (((sOrT == 1) ? (infraV1 >> 1) : infraV1));

            case 16:

                int phase1 = GameCanvas.getAttribute(cellId, 1);
                maxCap = GameCanvas.getAttribute(cellId, 2);

                maxCap = maxCap / 3;
                // Two thirds of attribute 1 plus a third of attribute 2. For example, 60 and 30
                // give 40 + 10 = 50.
                phase1 = (phase1 << 1) / 3;
                phase1 = phase1 + maxCap;

                return (byte) (((sOrT == 1) ? (phase1 >> 1) : phase1));

            case 17:
                return (byte) GameCanvas.getAttribute(cellId, 7);

            case 18:


                retVal = GameCanvas.getAttribute(cellId, 2);
                retVal += GameCanvas.getAttribute(cellId, 6);
                // Attribute 9 counts inversely, so a higher attribute 9 lowers this value. For
                // example, 60 + 60 + (150 - 90) = 180, divided by 3 gives 60.
                retVal += (150 - GameCanvas.getAttribute(cellId, 9));
                retVal = (retVal / 3);

                return (byte) retVal;
            case 19:
                // Attribute 4 has twice the weight of attribute 2: (2*a4 + a2)/3.
                retVal = (GameCanvas.getAttribute(cellId, 4) << 1) + GameCanvas.getAttribute(cellId, 2);
                retVal = (retVal / 3);

                return (byte) retVal;
            case 20:

                // Takes the tens digit from attribute 6 and the units digit from attribute 7. For
                // example, 73 and 58 give 70 + 8 = 78; attribute 6 in 100–109 returns 99 instead.
                int auxInt = GameCanvas.getAttribute(cellId, 6);
                auxInt /= 10;
                int leftA = GameCanvas.getAttribute(cellId, 7);
                if (auxInt == 10) {
                    return 99;
                } else {
                    return (byte) ((auxInt * 10) + (leftA % 10));
                }

            case 21:
                int infraV2 = GameCanvas.getAttribute(cellId, 5);
                maxCap = GameCanvas.getAttribute(cellId, 1);

                // Half of attribute 5 plus a third of attribute 1, with no class-1 halving.
                infraV2 = infraV2 >> 1;
                maxCap = maxCap / 3;

                infraV2 = infraV2 + maxCap;
                return (byte) (infraV2);

            case 22:
                phase1 = GameCanvas.getAttribute(cellId, 5);
                phase1 = (phase1 * 6) / 7;

                return (byte) (phase1);

            case 23:
                phase1 = GameCanvas.getAttribute(cellId, 5);
                maxCap = GameCanvas.getAttribute(cellId, 4);

                // Example: attribute 5 of 60 and attribute 4 of 40 give 20 + 30 + 10 = 60.
                maxCap = (maxCap >> 2);
                phase1 = phase1 / 3;

                phase1 = phase1 + 30 + maxCap;

                return (byte) (phase1);

            case 24:
                // Here class 1 gets attribute 1 unchanged while other classes get half of it; case
                // 25 and case 26 follow the same pattern.
                return (byte) (sOrT == 1 ?
                        GameCanvas.getAttribute(cellId, 1) : ((GameCanvas.getAttribute(cellId, 1) >> 1)));

            case 25:
                return (byte) (sOrT == 1 ?
                        GameLoader.weightedAverageShifted(GameCanvas.getAttribute(cellId, 1),
                                GameCanvas.getAttribute(cellId, 0),
                                GameCanvas.getAttribute(cellId, 8) & 0xff) :
                        GameLoader.weightedAverageShifted(GameCanvas.getAttribute(cellId, 1),
                                GameCanvas.getAttribute(cellId, 0),
                                GameCanvas.getAttribute(cellId, 8) & 0xff) / 2);

            case 26:
                return (byte) (sOrT == 1 ?
                        GameLoader.combineScores(GameCanvas.getAttribute(cellId, 1),
                                GameCanvas.getAttribute(cellId, 2)) : GameLoader.combineScores(GameCanvas.getAttribute(cellId, 1),
                                GameCanvas.getAttribute(cellId, 2)) / 2);
        }


        return 0;
    }


    /**
     * Maps a 7-bit attribute to a level from 0 to 7. Values below 57 give 0, each further 7 adds
     * one, and 99 and above give 7. For example, 78 gives (21/7) + 1 = 4.
     */
    private static byte toLevel(int r) {
        return ((r >= 99) ? (byte) 7 :
                ((r < 57) ? 0 : (byte) (((r - 57) / 7) + 1)));
    }

    /**
     * Returns -1 on success, otherwise the code of the first failed check. 6 means the cell is not
     * owned by the source, 1 means the source has 16 or fewer items, and 0 means the target has 28
     * or more. 2 means price exceeds getMaxHealth of the target, and 3 means goldCut exceeds
     * getItemValue. Every check returns before any state changes.
     */
    public static int attemptTransfer(int cellId, int sourceOwnerId, int targetOwnerId,
                                      int price, int goldCut, int forcePrice) {
        int i;

        // Check city is owned by sourceOwnerId
        if (getOwnerId(cellId) != sourceOwnerId) {
            return 6;
        }

        // Owner ids of 65535 and above skip the row-size checks. When such a source trades with a
        // target other than emptyCode, the price becomes 12 times goldCut.
        if (sourceOwnerId >= 65535) {
            if (targetOwnerId != (emptyCode & 0xffff)) {
                price = goldCut * 12;
            }
        }

        if (sourceOwnerId < 65535) {
            if (countRowItems(sourceOwnerId) <= 16) {
                return 1;
            }
        }

        if (targetOwnerId < 65535) {
            if (countRowItems(targetOwnerId) >= 28) {
                return 0;
            }
        }

        if (getMaxHealth(targetOwnerId) < price) {
            return 2;
        }

        if (getItemValue(targetOwnerId) < goldCut) {
            return 3;
        }

        // Check the city is still listed for the source
        if (sourceOwnerId < 65535) {
            i = 0;
            while (i < countRowItems(sourceOwnerId)) {
                if (getCellId(sourceOwnerId, i) == cellId) {
                    break;
                }
                if (i == 29) {
                    return 7;
                }
                i++;
            }
        }

        // Delete pending entries involving the city (if any)
        for (i = MenuScreen.recordStoreSize - 1; i >= 0; i--) {
            byte[] entryData = MenuScreen.getMessage(i);
            if (entryData[0] == 4 || entryData[0] == 5 || entryData[0] == 6) {
                if (readShort(entryData, 3) == cellId) {
                    MenuScreen.deleteMessage(i);

                    break;
                }
            }
        }

        // Balance moves by a prorated amount: taking a cell from emptyCode charges its prorated
        // value, and giving one to emptyCode credits the prorated goldCut.
        if (sourceOwnerId == emptyCode) {
            balance -= scaleByMonth(getTileValue(cellId, -1));
        } else if (targetOwnerId == emptyCode) {
            balance += scaleByMonth(goldCut);
        }

        GameLoader.removeAndShift(cellId, targetOwnerId);

        if (sourceOwnerId == emptyCode)
        {
            // Uses the same levelScale scaling as formatMoney, so the counter grows in the units
            // shown on screen.
            baseHp += GameLoader.roundDiv10(((int) price * (int) levelScale[levelIndex] * 10) / (int) levelScale[0]);
            setCellRank(cellId, 0);
            setPlayerFlags(cellId, 0);
        } else if (targetOwnerId == emptyCode)
        {
            bestTime += GameLoader.roundDiv10(((int) price * (int) levelScale[levelIndex] * 10) / (int) levelScale[0]);

            // goldCut is recorded at the cell's slot, and getTileValue returns it later as this
            // cell's value.
            i = findCell(cellId) & 0xff;
            cellOrder[i] = goldCut;
            MenuScreen.teamMaxValue = getMaxHealth(emptyCode);
            setCellRank(cellId, 0);
            setPlayerFlags(cellId, 0);

            // Remove the city from the queue
            for (i = 0; i < queue.length; i++) {
                if (queue[i] == cellId) {
                    for (int j = i; j < queue.length - 1; j++) {
                        queue[j] = queue[j + 1];
                    }
                    queue[queue.length - 1] = -1;
                    queueCount--;
                }
            }

            setRecentTagRank(cellId, 3);
            setCellStat(cellId, 3, forcePrice);

        }
        return -1; // Successful transaction
    }

    /**
     * Variants 1030 and 133 wrap text form 0 in markup, with a suffix that depends on whether the
     * cell is emptyCode; other variants return the plain text. As a side effect, it may play track
     * 11 and pick an action. The pending target is checked before the pending source, so at most
     * one action fires per call.
     */
    public static String describeCityAction(int curc) {
        if (MenuScreen.screenState == 1030 || MenuScreen.screenState == 133) {
            if (MenuScreen.pendingTarget != -1 && MenuScreen.pendingTarget < 65535 && handleEvent(2048))
            {
                stopTrack();
                playTrack(11);
                int partner = MenuScreen.pendingTarget;

                MenuScreen.start(1, 0);
            } else if (MenuScreen.pendingSource != -1 && handleEvent(512))
            {
                stopTrack();
                playTrack(11);
                int partner2 = MenuScreen.pendingSource;

                MenuScreen.start(0, 0);
            }

            return new StringBuffer()
                    .append("{Y").append(getCellText(curc, 0)).append("{ ")
                    .append((curc == emptyCode) ? "~#" : "~*").toString();
        }
        return getCellText(curc, 0);
    }

    /**
     * Adds markup only for variants 1030 and 133 while not locked. A cell owned below 65535 also
     * gets a suffix when not readOnly, and an accepted event 1024 stores the cell as the single
     * action argument and clears selectedId.
     */
    public static String describeCityTarget(int curc) {
        if ((MenuScreen.screenState == 1030 || MenuScreen.screenState == 133) && !MenuScreen.lockedInput)
        {
            if (getOwnerId(curc) < 65535 && !MenuScreen.readOnly) {
                if (handleEvent(1024)) {
                    stopTrack();
                    playTrack(11);
                    MenuScreen.start(1, 1);
                    selectedId = -1;
                    MenuScreen.chartValues[0] = (short) curc;
                    MenuScreen.chartMode = 1;
                }
                return new StringBuffer()
                        .append("{O").append(getCellText(curc, 1)).append("{ ")
                        .append("~0")
                        .toString();
            }
            return new StringBuffer()
                    .append("{O").append(getCellText(curc, 1)).append("{ ")
                    .toString();
        }

        return getCellText(curc, 1);
    }


    public static String describeCityBrief(int curc) {
        return getCellText(curc, 3);
    }

    public static int getCityFlags(int cellId) {
        // The short at offset 2 of the cell's 5-byte record.
        return readShort(cityRecords, cellId * 5 + 2);
    }

    public static int getCityAge(int cellId) {
        // Uses the flag bits from 9 upward as a year offset. For example, if currentYear - 1970
        // minus that offset is 25, the age is 18 + (7 % 22) = 25; ages cycle through 18–39 while
        // the difference stays at least 18.
        return 18 + (currentYear - 1970 - (getCityFlags(cellId) >> 9) - 18) % 22;
    }

    public static int getCityType(int cellId) {
        return shapeMasks[cityRecords[cellId * 5 + 4] & 0xff];
    }


    public static String getCityTypeName(int curc) {
        String str = "";
        int type = getCityType(curc);

        // Appends string i + 695 for the first type bit found, so the result holds at most one
        // name, or stays empty when no bit tested matches.
        for (int i = 0; i < 4; i++) {
            if ((type & (1 << (i - 1))) != 0) {
                str = new StringBuffer().append(str).append(getString(i + 695)).toString();
                break;
            }
        }

        return str;
    }

    public static int getNextEventYear(int rank) {
        return currentYear + getCellStat(rank, 3);
    }


    public static int getOwnerId(int curc) {
        return (findCell(curc) >> 8) & 0xFFFF;
    }

    public static int getCityValue(int curc) {
        return getTileValue(curc, -1);
    }

    /**
     * A sender of -1 uses the stored owner and slot; otherwise the slot comes from the sender's
     * row, falling back to the stored values when the cell is not there. Cells owned by emptyCode
     * return cellOrder, except in variant 36; all others use computePrice.
     */
    public static int getTileValue(int included, int sender) {
        int owner = sender;
        int slot = 0;
        if (sender != -1) {
            slot = findSlot(sender, included);
        }

        // Fall back to the owner and slot stored for the cell
        if (slot == -1 || sender == -1) {
            int cell = findCell(included);
            owner = (cell >> 8) & 0xFFFF;
            slot = cell & 0xFF;
        }

        // Value depends on whether city was bought or is for sale
        return ((owner == emptyCode) && (MenuScreen.screenState != 36))
                ? (cellOrder[slot]) :
                (GameLoader.computePrice(included, true));
    }

    /**
     * Scales by the months left after curMonth. For example, curMonth 2 turns 1200 into 1200*9/12
     * = 900, and curMonth 11 gives 0. The multiply comes first, so very large values can exceed
     * int range.
     */
    public static int scaleByMonth(int value) {
        value *= (12 - curMonth - 1);
        value /= 12;
        return value;
    }

    public static int getBaseValue2(int cellId) {
        return (GameLoader.computePrice(cellId, false));
    }

    /**
     * Under age 30, adds (32 - age)/20 of the base: a base of 1000 at age 22 gives 1000 +
     * 10*1000/20 = 1500. Otherwise it sums attributes 2–7 and the larger of attributes 0 and 1,
     * masked to 7 bits, then scales as base*sum/700*30/age. For example, 1000 and 350 at age 35
     * give 500*30/35 = 428.
     */
    public static int getCityRating(int cellId) {
        int baseValue = GameLoader.computePrice(cellId, false);
        int calcAux;
        int calcAux2;
        byte[] structs = new byte[8];

        int age = getCityAge(cellId);
        if (age < 30) {
            return (baseValue + ((30 - age + 7 - 5) * baseValue) / 20);
        } else {
            calcAux = 0;

            for (calcAux2 = 0; calcAux2 <= 7; calcAux2++) {
                structs[calcAux2] = (byte) (getAttribute(cellId, calcAux2) & 127);

                if (calcAux2 > 1) {
                    calcAux += structs[calcAux2];
                }
            }

            return (baseValue * (calcAux + ((structs[0] > structs[1]) ? structs[0] : structs[1])) / 700 * 30 / age);
        }
    }

    /**
     * Sums the squares of (level + 1) over attributes 0–25 except 8 and 9, then weights the sum by
     * age. For example, all 24 levels at 0 give 24, and at age 25 the factor is 60/3 = 20, so
     * 24*20/15 = 32 and 32>>2 = 8. Ages of 40 and above make the factor zero or negative, so the
     * minimum of 1 applies.
     */
    public static int getCityScore(int cellId) {

        int levels;
        int score;
        levels = 0;

        for (int i = 0; i < 26; i++) {
            if ((i == 8) || (i == 9)) {
                continue;
            }
            score = toLevel(getAttribute(cellId, i) & 0x7f) + 1;
            levels += score * score;
        }

        int score1;
        int constantval = (40 - getCityAge(cellId)) << 2;
        constantval = constantval / 3;
        score1 = (levels * constantval) / 15;
        score1 = score1 >> 2;
        if (score1 <= 0) {
            score1 = 1;
        }

        return score1;
    }

    public static String formatMoney(int cant) {
        cant = GameLoader.roundDiv10(((int) cant * (int) levelScale[levelIndex] * 10) / (int) levelScale[0]);
        return formatAmount(cant, false);
    }

    public static String formatNumber(int cant) {
        return formatAmount(cant, false);
    }

    /**
     * Amounts of 1000 and above are shown in thousands with up to two decimals, followed by unit
     * string 222. Smaller amounts are shown whole, followed by unit string 150 when positive. Only
     * the final default branch adds a minus sign, so negative values lose their sign in the
     * formatted and variant-specific paths.
     */
    public static String formatAmount(int cant, boolean format) {

        boolean neg;
        String scant;
        int norm;
        int count;
        int count2;
        int cor;

        // Check if result is negative
        neg = cant < 0;
        if (neg) {
            cant = -cant;
        }

        if (cant >= 1000) {
            scant = String.valueOf(cant);
            // Keeps only the hundreds and tens digits; the units digit is dropped. For example,
            // 12340 gives "34".
            scant = scant.substring(scant.length() - 3, scant.length() - 1);
            norm = 2;

            // Count the non-zero digits among the hundreds and tens
            cor = 0;
            count = scant.length();
            for (count2 = 0; count2 < count; count2++) {
                if (scant.charAt(count2) != '0') {
                    cor++;
                }
            }
            // Examples: 12340 gives "12.34", 12030 gives "12.03", 12300 gives "12.30", and 12000
            // gives "12".
            if (cor != 0) {
                if (cor == 1) {
                    scant = scant.substring(0, cor + 1);
                } else {
                    scant = scant.substring(0, cor);
                }
                scant = new StringBuffer().append((cant / 1000)).append(".").append(scant).toString();
            } else {
                scant = new StringBuffer().append("").append(((cant / 1000))).toString();
            }
        } else {
            norm = 1;
            scant = new StringBuffer().append("").append((cant)).toString();

        }

        if (format) {
            return new StringBuffer()
                    .append("{y").append(formatWithUnit(scant, norm, true, format))
                    .append("{ ").toString();
        }

        // Variants 8193 and 8199 show amounts below 99 with size 1 and no unit.
        if ((MenuScreen.screenState == 8193) && (cant < 99)) {
            return new StringBuffer()
                    .append("{y").append(formatWithUnit(scant, 1, false, false))
                    .append(" { ").toString();
        } else if ((MenuScreen.screenState == 8199) && (cant < 99)) {
            return formatWithUnit(scant, 1, false, false);
        } else {
            if (MenuScreen.screenState == 1030 || MenuScreen.screenState == 133) {
                return new StringBuffer()
                        .append("{y").append(formatWithUnit(scant, norm, true, false))
                        .append("{ ").toString();
            } else if (neg) {
                return new StringBuffer()
                        .append("{y").append(formatWithUnit(new StringBuffer().append("-").append(scant).toString(), norm, true, false))
                        .append("{ ").toString();
            } else {
                return new StringBuffer()
                        .append("{y").append(formatWithUnit(scant, norm, true, false))
                        .append("{ ").toString();
            }
        }

    }

    private static String formatWithUnit(String floor, int size, boolean fine, boolean number) {
        String staircase = "";
        if (fine) {
            if ((size == 1) && (Integer.parseInt(floor) > 0)) {
                staircase = getString(150);
            } else if (size == 2) {
                staircase = getString(222);
            }
        }

        return (number) ? new StringBuffer()
                .append(floor)
                .append(staircase).toString()
                :
                new StringBuffer()
                .append(getString(151))
                .append(floor)
                .append("\u00fe")
                .append(staircase).toString();
    }

    /**
     * Pads faseIndex and turno to two characters with a leading zero and joins them as
     * faseIndex/turno, adding subet after another slash. For example, ("7","3",…) starts with
     * "03/07".
     */
    public static String formatDate(String turno, String faseIndex, String subet) {
        return new StringBuffer()
                .append(((faseIndex.length() > 1) ? faseIndex : new StringBuffer().append("0").append(faseIndex).toString()).length() < 2 ?
                        new StringBuffer().append("0").append(((faseIndex.length() > 1) ? faseIndex : new StringBuffer().append("0").append(faseIndex).toString())).toString() :
                        ((faseIndex.length() > 1) ? faseIndex : new StringBuffer().append("0").append(faseIndex).toString()))
                .append("/")
                .append(((turno.length() < 2) ? new StringBuffer()
                        .append("0").append(turno).toString() : turno))
                .append((subet != "") ? new StringBuffer().append("/").append(subet).toString() : "")
                .toString();
    }

    /**
     * Opening a different file always closes the current one first; the header shorts are read in
     * order before GameLoader.loadOffsetTable, which then continues from the same stream.
     */
    static void loadResource(String file) {
        int i;

        if (currentResource != null && file.compareTo(currentResource) == 0) {
            return;
        }

        closeResource();

        currentResource = file;
        resourceStream = GameLoader.openResource(file);
        headerCount = (short) GameLoader.readBufferShort();
        selectedIndex = (short) GameLoader.readBufferShort();

        wTable = new short[selectedIndex];
        for (i = 0; i < selectedIndex; i++) {
            wTable[i] = (short) GameLoader.readBufferShort();
        }

        resourcePos = 0;

        GameLoader.loadOffsetTable();
    }

    /**
     * Errors while closing are ignored, and streamPos is reset even when no stream was open.
     */
    static void closeResource() {
        if (resourceStream != null) {
            try {
                resourceStream.close();
            } catch (Exception e) {
            }
            resourceStream = null;
        }
        streamPos = 0;
    }

    static byte[] readBlock(int index) {
        short count = headerCount;
        // The block size comes from GameLoader.seekEntry, which also positions the stream, so a
        // resource must be open; headerCount is read but not used.
        byte[] data = new byte[GameLoader.seekEntry(index)];
        GameLoader.readFully(data, data.length);
        return data;
    }

    /**
     * Mode 0 drops only the back buffer; any nonzero mode also drops the data arrays, and mode 1
     * also releases panels 0, 2 and 1. Exceptions are swallowed, so a failure partway leaves the
     * later steps undone.
     */
    protected static void releaseAssets(int mode) {
        try {
            backBuffer = null;


            // Release game data from memory
            if (mode != 0) {
                dataBlock = null;
                cityRecords = null;
                bitData = null;
                dataBlock2 = null;
            }

            // Release the panels
            if (mode == 1) {
                panels[0].release();
                panels[0] = null;

                panels[2].release();
                panels[2] = null;

                panels[1].release();
                panels[1] = null;
            }

        } catch (Exception e) {
        }
    }

    protected static void drawProgressBar(int x, int y, int l, int p, int q) {
        // Clears a 240×320 area, then draws the track at full length l and the bar at p*l/q with p
        // clamped to q. q must not be zero.
        Painter.fillRect(graphics, 0, 0, 240, 320);

        // Track
        graphics.setColor(0x172056);
        Painter.fillRect(graphics, x, y + 2, l, 1 + (highContrast ? 1 : 0));

        // Drawing also sets MenuScreen.flagCount to 1 when it is 0, levelA is not -1 and emptyCode
        // is not 0xFFFF.
        if (MenuScreen.flagCount == 0 && levelA != -1 && (emptyCode & 0xffff) != 0xFFFF) {
            MenuScreen.flagCount = 1;
        }

        // Bar
        graphics.setColor(0xFF7700);
        if (p > q) {
            p = q;
        }
        Painter.fillRect(graphics, x, y + 2, p * l / q, 1 + (highContrast ? 1 : 0));

        // Frame
        graphics.setColor(0xCCCCCC);
        Painter.drawRect(graphics, x - 2, y, l + 3, 4 + (highContrast ? 1 : 0));
    }

    public static Image loadImage(String fileName) {
        try {
            if (!cacheEnabled) {
                loadResource(fileName);
            }
            // Block 3 holds the image: 9 skipped bytes, width and height, 10 more skipped bytes,
            // the palette count and colours per palette, the palettes, and then pixel data.
            byte[] readBlock = readBlock(3);
            if (!cacheEnabled) {
                closeResource();
            }
            DataInputStream readStream = new DataInputStream(new ByteArrayInputStream(readBlock));
            readStream.skipBytes(9);
            int imgWidth = GameLoader.drawTick(readStream);
            int imgHeight = GameLoader.drawTick(readStream);
            readStream.skipBytes(10);
            int[] allocate = new int[imgHeight * imgWidth];
            int nPal = (int) readStream.readUnsignedByte();
            int numColsCanvas = readStream.readUnsignedByte();
            // Mask and shift for the colour index held in the low bits of each run byte
            int b = numColsCanvas;
            b--;
            int bitsToread = 1;
            int colorsShift = 0;
            while (b != 0) {
                b = b >> 1;
                bitsToread = bitsToread << 1;
                colorsShift++;
            }
            bitsToread--;
            // In game state 5 the existing palette arrays are reused and overwritten, so they must
            // already exist with matching sizes.
            if (gameState != 5) {
                cellValues = new int[nPal][];
            }
            for (int i = 0; i < nPal; i++) {
                if (gameState != 5) {
                    cellValues[i] = new int[numColsCanvas];
                }
                for (int j = 0; j < numColsCanvas; j++) {
                    short red = readStream.readByte();
                    short g = readStream.readByte();
                    short blue = readStream.readByte();
                    short alpha = readStream.readByte();
                    red = (short) (red & 255);
                    g = (short) (g & 255);
                    blue = (short) (blue & 255);
                    alpha = (short) (alpha & 255);
                    // The first byte goes into the low 8 bits and the fourth into the top 8 bits,
                    // which createRGBImage reads as alpha.
                    int col = ((int) red);
                    col = col | (g << 8);
                    col = col | (blue << 16);
                    col = col | (alpha << 24);
                    // Fully transparent colours become 0
                    if ((col & 0xFF000000) == 0) {
                        col = 0;
                    }
                    cellValues[i][j] = col;
                }
            }
            int packMethod = GameLoader.drawTick(readStream);
            GameLoader.drawTick(readStream);
            int cc = 0;

            int totalPixels = imgWidth * imgHeight;
            // Only this pack method fills pixels, and only palette 0 is used; with any other
            // method the int array stays zero, so the image is fully transparent.
            if (packMethod == 25840) {
                // Run-length data: low bits pick the colour, high bits give the run length minus one
                while (cc < totalPixels) {
                    int packSize = ((int) readStream.readUnsignedByte());
                    packSize &= 255;
                    int col = cellValues[0][packSize & bitsToread];
                    int numPixels = packSize >> colorsShift;
                    // The do-while writes at least one pixel, so a run byte whose high bits are 0
                    // still paints one pixel.
                    do {
                        allocate[cc++] = col;
                    } while (--numPixels >= 0);
                }
            }
            if (gameState != 5 && gameState != 6) {
                cellValues = null;
            }
            readStream.close();
            return Image.createRGBImage(allocate, imgWidth, imgHeight, true);
        } catch (Throwable thrown) {
            // Any failure, including I/O errors, propagates through sneakyThrow without being
            // declared.
            throw sneakyThrow(thrown);
        }
    }

    /**
     * The unchecked cast lets any Throwable leave without being declared. Callers can write throw
     * sneakyThrow(e) to satisfy flow analysis.
     */
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    /*
     * Static helpers behind a Canvas. They decode packed strings, pack and unpack big-endian numbers,
     * draw random numbers, move list and grid cursors, draw run-length cell images and radar-like
     * polygons, and lay out text. Text takes one path: getString decodes bytes through alphabet,
     * layoutWrapped breaks them into '^'-separated lines, countLines counts them, and drawTextAt or
     * drawPagedText scrolls or pages them before handing off to drawWrappedText. All state is static
     * and shared, so calls are not independent of each other. random must be set before randomRange,
     * and alphabet, extraBytes and textOffsets before getString, or the calls fail or return "".
     */

    /**
     * Returns string i by mapping each byte between textOffsets[i] and textOffsets[i+1] through
     * alphabet. Reading index 966 also sets loaded. Any exception, such as an index out of range
     * or a table not yet set, yields "" rather than propagating.
     */
    static String getString(int i) {
        if (i == 966)
            loaded = true;
        try {
            int length;
            // Offsets are masked to unsigned 16 bits so tables past 32767 bytes still work; for
            // example, offsets 10 and 13 give a 3-byte string, and equal offsets give "".
            if ((length = (textOffsets[i + 1] & 0xffff)
                    - (textOffsets[i] & 0xffff)) == 0)
                return "";
            textBuffer.setLength(0);
            int start = textOffsets[i] & 0xffff;
            for (int idx = 0; idx < length; idx++) {
                int code;
                // codes past the alphabet stand for space and markup characters
                if ((code = extraBytes[idx + start] & 0xff) == alphabet.length())
                    textBuffer.append(' ');
                else if (code == alphabet.length() + 1)
                    textBuffer.append('^');
                else if (code == alphabet.length() + 2)
                    textBuffer.append('|');
                else if (code == alphabet.length() + 3)
                    textBuffer.append('`');
                else if (code == alphabet.length() + 4)
                    textBuffer.append('~');
                else if (code == alphabet.length() + 5)
                    textBuffer.append('_');
                else if (code > alphabet.length() + 5)
                    textBuffer.append(' ');
                else
                    textBuffer.append(alphabet.charAt(code));
            }
            return textBuffer.toString();
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * Same byte-to-character mapping as getString, but over an explicit range of any array and
     * with no exception handling; bad bounds throw.
     */
    private static String decodeText(byte[] bytes, int off, int len) {
        textBuffer.setLength(0);
        for (int idx = off; idx < off + len; idx++) {
            int code;

            if ((code = bytes[idx] & 0xFF) == alphabet.length()) {
                textBuffer.append(' ');
            } else if (code == alphabet.length() + 1) {
                textBuffer.append('^');
            } else if (code == alphabet.length() + 2) {
                textBuffer.append('|');
            } else if (code == alphabet.length() + 3) {
                textBuffer.append('`');
            } else if (code == alphabet.length() + 4) {
                textBuffer.append('~');
            } else if (code == alphabet.length() + 5) {
                textBuffer.append('_');
            } else if (code > alphabet.length() + 5) {
                textBuffer.append(' ');
            } else {
                textBuffer.append(alphabet.charAt(code));
            }
        }

        return textBuffer.toString();
    }

    /**
     * Creates and loads painter i only once. Indices 10 and up load from resource "/4" with index
     * i-10, lower ones from "/3"; for example, i=12 loads "/4" entry 2 and gets id 62.
     */
    public static void loadPainter(int i) {
        if (panels[i] == null) {
            panels[i] = new Painter();
            panels[i].id = i + 50;
            if (i >= 10)
                panels[i].load("/4", i - 10);
            else
                panels[i].load("/3", i);
        }
    }

    /**
     * Stores val big-endian, high byte first; 0x1234 becomes 0x12, 0x34.
     */
    public static void writeShort(byte[] bytes, int i, short val) {
        bytes[i] = (byte) (val >> 8);
        bytes[i + 1] = (byte) val;
    }

    /**
     * Big-endian, most significant byte first, matching readInt.
     */
    public static void writeInt(byte[] bytes, int i, int val) {
        bytes[i] = (byte) (val >> 24);
        bytes[i + 1] = (byte) (val >> 16);
        bytes[i + 2] = (byte) (val >> 8);
        bytes[i + 3] = (byte) val;
    }

    public static int readInt(byte[] bytes, int i) {
        // Each byte is masked with 255 so negative bytes don't sign-extend into the higher bits.
        return (bytes[i] & 255) << 24 | (bytes[i + 1] & 255) << 16
                | (bytes[i + 2] & 255) << 8 | bytes[i + 3] & 255;
    }

    public static short readShort(byte[] bytes, int i) {
        // Inverse of writeShort; the cast back to short means bytes 0xFF 0xFF read as -1.
        return (short) (((bytes[i] & 255) << 8) | (bytes[(i + 1)] & 255));
    }

    /**
     * Rolls a value in [0, max], then diff picks a random adjustment: stats[0] divided by a random
     * 1..5 for diff 1 or 3, by 1..10 for diff 2, and for diff 4 stats[2] when subtracting or
     * stats[1] when adding. side equal to emptyCode subtracts; anything else adds. The result is
     * clamped to [0, max]. Example: max 100, roll 40, diff 1, bonus roll 24 / 3 = 8, so the result
     * is 48, or 32 on the emptyCode side.
     */
    public static int adjustValue(int max, int side, int diff) {
        int value = randomRange(0, max);
        if (diff == 1) {
            if (side == emptyCode)
                value -= randomRange(0, MenuScreen.stats[0])
                        / randomRange(1, 5);
            else
                value += randomRange(0, MenuScreen.stats[0])
                        / randomRange(1, 5);
        } else if (diff == 2) {
            if (side == emptyCode)
                value -= randomRange(0, MenuScreen.stats[0])
                        / randomRange(1, 10);
            else
                value += randomRange(0, MenuScreen.stats[0])
                        / randomRange(1, 10);
        }
        // This starts a separate if-chain from the one above, so diff 3 and 4 are tested even
        // after the first chain ran; only one chain can match a given diff.
        if (diff == 3) {
            if (side == emptyCode)
                value -= randomRange(0, MenuScreen.stats[0])
                        / randomRange(1, 5);
            else
                value += randomRange(0, MenuScreen.stats[0])
                        / randomRange(1, 5);
        } else if (diff == 4) {
            if (side == emptyCode)
                value -= randomRange(0, MenuScreen.stats[2])
                        / randomRange(1, 5);
            else
                value += randomRange(0, MenuScreen.stats[1])
                        / randomRange(1, 5);
        }
        // Clamping keeps the adjusted value inside the same range as the initial roll.
        if (value > max)
            return max;
        if (value < 0)
            return 0;
        else
            return value;
    }

    /**
     * Returns an integer in [low, high] inclusive, swapping the bounds if they arrive reversed;
     * (3, 5) gives nextInt modulo 3 plus 3, so 3, 4 or 5.
     */
    public static int randomRange(int low, int high) {
        if (high == low)
            return low;
        if (high < low) {
            int i = low;
            low = high;
            high = i;
        }
        return Math.abs(random.nextInt()) % (high - low + 1) + low;
    }

    /**
     * Computes 2 to the power bits by repeated shifting; 0 gives 1 and 3 gives 8.
     */
    protected static int powerOfTwo(int bits) {
        int result = 1;
        for (int i = 0; i < bits; i++)
            result <<= 1;
        return result;
    }

    /**
     * Maps offsets from -size up to size-1 into [0, size); for example, -1 with size 5 gives 4.
     */
    protected static int wrapIndex(int offset, int size) {
        return (offset + size) % size;
    }

    /**
     * Wrap-around cursor step. When either key is reported by handleEvent, it saves the old cursor
     * to MenuScreen.lastCursor and moves one place. The previous key takes priority if both are
     * reported. dirty is only ever set, never cleared, here.
     */
    protected static int advanceCursor(int prevKey, int nextKey,
            int cursor, int count, boolean markDirty) {
        if (handleEvent(prevKey) || handleEvent(nextKey)) {
            MenuScreen.lastCursor = cursor;
            // Adding count before the modulo keeps the dividend non-negative: cursor 0 of 4
            // stepping back gives (-1 + 4) % 4 = 3.
            cursor = ((handleEvent(prevKey) ? --cursor : ++cursor) + count)
                    % count;
            dirty = markDirty ? true : dirty;
        }
        return cursor;
    }

    /**
     * Clamped cursor step within [0, count-1]. Unlike advanceCursor, previousCursor is saved and
     * dirty is set even when no key moved the cursor.
     */
    protected static int moveCursor(int prevKey, int nextKey, int cursor,
            int count, boolean markDirty) {
        MenuScreen.lastCursor = cursor;
        if (handleEvent(prevKey) && cursor > 0)
            cursor--;
        else if (handleEvent(nextKey) && cursor < count - 1)
            cursor++;
        dirty = markDirty ? true : dirty;
        return cursor;
    }

    /**
     * Pages the cursor by page rows when event 1 or 16 is reported. With direction 1 it walks
     * cellFlags2 and counts only entries that are not -1, so skipped cells don't use up a step.
     * Otherwise it moves by plain arithmetic. It then recomputes cursorMode for the new position
     * and always sets dirty.
     */
    protected static int snapCursor(int pos, int size, int direction, int page) {
        cursorMode = 3;
        if (handleEvent(1)) {
            if (direction == 1) {
                int idx = pos;
                for (int step = 0; step < page; step++) {
                    // Skips backwards over -1 entries; reaching index 0 snaps to the start with
                    // cursorMode 1.
                    for (; idx > 0 && cellFlags2[idx] == -1; idx--) {
                    }
                    if (idx <= 0) {
                        cursorMode = 1;
                        return 0;
                    }
                    idx--;
                }
                pos = idx;
            } else if (pos - page >= 0)
                pos -= page;
            else
                pos = 0;
            cursorMoved = true;
        } else if (handleEvent(16)) {
            if (direction == 1) {
                int idx = pos;
                for (int step = 0; step < page; step++) {
                    for (; idx < cellFlags2.length
                            && cellFlags2[idx] == -1; idx++) {
                    }
                    // Running off the array, or reaching twice size, leaves pos unchanged and
                    // marks the end with cursorMode 2.
                    if (idx == cellFlags2.length || idx + 1 >= size << 1) {
                        cursorMode = 2;
                        return pos;
                    }
                    idx++;
                }
                for (; idx < cellFlags2.length && cellFlags2[idx] == -1;
                        idx++) {
                }
                if (idx >= size << 1) {
                    cursorMode = 2;
                    return pos;
                }
                pos = idx;
            } else if (pos + page <= size - 1)
                pos += page;
            else
                pos = (size - 1) / page * page;
            cursorMoved = true;
        }
        // Re-derives the mode whether or not a key moved the cursor, so callers can read
        // cursorMode after every call.
        if (pos == 0)
            cursorMode = 1;
        else if (direction == 1) {
            int idx = pos;
            for (int step = 0; step < page; step++) {
                for (; idx < cellFlags2.length && cellFlags2[idx] == -1;
                        idx++) {
                }
                if (idx == cellFlags2.length || idx + 1 >= size << 1) {
                    cursorMode = 2;
                    cursorMode = 2;
                }
                idx++;
            }
            for (; idx < cellFlags2.length && cellFlags2[idx] == -1; idx++) {
            }
            if (idx >= size << 1)
                cursorMode = 2;
        } else if (pos + page >= size)
            cursorMode = 2;
        dirty = true;
        return pos;
    }

    public static void fillShorts(short[] values, short value) {
        for (int i = 0; i < values.length; i++)
            values[i] = value;
    }

    public static void fillBytes(byte[] bytes, byte value) {
        for (int i = 0; i < bytes.length; i++)
            bytes[i] = value;
    }

    public static void noOp() {
    }

    /**
     * Draws image index as run-length cells on a 15-cell-wide grid, once for each clip pass
     * Painter reports for a 15x10 area. Each row byte indexes buffer, where the low nibble is the
     * run length and the high nibble picks a palette2 colour. A byte 0x35 draws 5 cells in
     * palette2[3]. cell counts cells in reading order to give column cell % 15 and row cell / 15.
     */
    static void drawCells(Graphics g, int index, int offsetX, int offsetY) {
        for (byte pass = 0; pass < Painter.clipCount(offsetX, offsetY, 15, 10); pass++) {
            Painter.applyClip(g, pass);
            if (index == 65535)
                return;
            int cell = 0;
            int row = 0;
            for (int j = 0; j < cellRows[index].length; j++) {
                int runLength = buffer[cellRows[index][j] & 0xff] & 0xf;
                g.setColor(palette2[((buffer[cellRows[index][j] & 0xff])
                        & 0xff) >>> 4]);
                Painter.fillRect(g, offsetX + cell % 15, offsetY + cell / 15, runLength, 1);
                cell += runLength;
            }
        }
    }

    protected static void drawCellsAt(Graphics g, int index, int x, int y) {
        drawCells(g, index, x, y);
    }

    /**
     * Border of 19x15 around a black 17x12 area, one cell larger on each side than the 15x10 grid
     * drawn by drawCells at the same x, y.
     */
    static void drawFrame(Graphics g, int x, int y) {
        Painter.drawRect(g, x - 2, y - 3, 19, 15);
        g.setColor(0);
        Painter.fillRect(g, x - 1, y - 1, 17, 12);
    }

    /**
     * Places eight labels around the point (155, 220), each pushed out by 25 times the wobble
     * value divided by 256; wobbleX 256 gives 25 pixels. alt switches the top label between
     * strings 606 and 605.
     */
    public static void drawSoftKeys(boolean alt) {
        int xLeft = 155 + (25 * wobbleX >> 8);
        int xRight = 155 - (25 * wobbleX >> 8);
        int xLowLeft = 155 + (25 * wobbleY >> 8);
        int xLowRight = 155 - (25 * wobbleY >> 8);
        int yUp = 220 + (25 * wobbleX >> 8);
        int yDown = 220 - (25 * wobbleX >> 8);
        int yLow = 220 + (25 * wobbleY >> 8);
        int yHigh = 220 - (25 * wobbleY >> 8);

        drawTextWidth(graphics, getString(alt ? 606 : 605),
                155, yHigh - margins[0], 0, 2, 0);
        drawTextWidth(graphics, getString(599),
                155, yLow, 0, 2, 0);

        drawTextWidth(graphics, getString(600),
                xLeft + margins[0] / 2, yDown - margins[0] / 2, 0, 17, 0);
        drawTextWidth(graphics, getString(601),
                xLowLeft, 220, 0, 16, 0);
        drawTextWidth(graphics, getString(662),
                xLeft + margins[0] / 2, yUp, 0, 1, 0);

        drawTextWidth(graphics, getString(602),
                xRight - margins[0] / 2, yUp, 0, 4, 0);
        drawTextWidth(graphics, getString(603),
                xLowRight, 220, 0, 20, 0);
        drawTextWidth(graphics, getString(604),
                xRight - margins[0] / 2, yDown - margins[0] / 2, 0, 20, 0);
    }

    /**
     * Draws an eight-pointed outline around (155, 220). Each radius is (toLevel of an attribute +
     * 1) * 5 * wobble / 512, so level value 3 with wobbleY 512 gives 15 pixels. Corners go top,
     * upper-right, right, lower-right, bottom, lower-left, left, upper-left, taking attributes 0,
     * 2, 4, 3, 1, 7, 6, 5. Diagonal corners scale by wobbleX, axis corners by wobbleY. Results
     * stay in cornerX/cornerY slot idx after drawing.
     */
    public static void drawPolygon(int index, int idx, int color) {
        byte[] arr = bitIndex;

        int b0 = (toLevel(getAttribute(index, 0)) + 1);
        int b1 = (toLevel(getAttribute(index, 1)) + 1);
        int b2 = (toLevel(getAttribute(index, 2)) + 1);
        int b6 = (toLevel(getAttribute(index, 3)) + 1);
        int b4 = (toLevel(getAttribute(index, 4)) + 1);
        int b7 = (toLevel(getAttribute(index, 5)) + 1);
        int b5 = (toLevel(getAttribute(index, 6)) + 1);
        int b3 = (toLevel(getAttribute(index, 7)) + 1);

        cornerX[idx][0] = 155;
        cornerY[idx][0] = 220 - (b0 * 5 * wobbleY >> 9);
        cornerX[idx][1] = 155 + (b2 * 5 * wobbleX >> 9);
        cornerY[idx][1] = 220 - (b2 * 5 * wobbleX >> 9);
        cornerX[idx][2] = 155 + (b4 * 5 * wobbleY >> 9);
        cornerY[idx][2] = 220;
        cornerX[idx][3] = 155 + (b6 * 5 * wobbleX >> 9);
        cornerY[idx][3] = 220 + (b6 * 5 * wobbleX >> 9);
        cornerX[idx][4] = 155;
        cornerY[idx][4] = 220 + (b1 * 5 * wobbleY >> 9);
        cornerX[idx][5] = 155 - (b3 * 5 * wobbleX >> 9);
        cornerY[idx][5] = 220 + (b3 * 5 * wobbleX >> 9);
        cornerX[idx][6] = 155 - (b5 * 5 * wobbleY >> 9);
        cornerY[idx][6] = 220;
        cornerX[idx][7] = 155 - (b7 * 5 * wobbleX >> 9);
        cornerY[idx][7] = 220 - (b7 * 5 * wobbleX >> 9);
        graphics.setColor(color);

        // The modulo on i + 1 joins the last corner back to the first, closing the outline.
        for (int i = 0; i < cornerX[0].length; i++)
            Painter.drawLine(graphics,
                    cornerX[idx][i % cornerX[0].length],
                    cornerY[idx][i % cornerX[0].length],
                    cornerX[idx][(i + 1) % cornerX[0].length],
                    cornerY[idx][(i + 1) % cornerX[0].length]);
    }

    /**
     * Returns the width reported by Board.drawString, which drawLabel uses to detect when text has
     * scrolled off; a null string draws nothing and returns 0.
     */
    protected static int drawTextWidth(Graphics g, String s, int x, int y,
            int type, int flags, int len) {
        if (s == null)
            return 0;
        return KeyInput.drawFormattedText(g, s, s.length(), x, y, flags, type,
                len);
    }

    /**
     * Counts lines as one more than the number of '^' separators, so "a^b^c" gives 3 and "" gives
     * 1. The result is cached for the same String object.
     */
    public static int countLines(String s) {
        if (lastCountedText == s && lastCountedText != null)
            return cachedLineCount;
        int idx = 1;
        int pos = -1;

        while ((pos = s.indexOf('^', pos + 1)) >= 0)
            idx++;
        cachedLineCount = idx;
        lastCountedText = s;
        return idx;
    }

    /**
     * Sums glyph widths for font offset plus that font's gap per glyph, then removes the final
     * gap. Backticks, '{' and the character right after a '{' add no width. A '~' with no glyph
     * counts 22 and also skips the next character. Any other unknown character counts 4 plus the
     * gap. Example: glyphs of width 5 and 6 with gap 1 give 6 + 7 - 1 = 12.
     */
    protected static int measureWidth(String str, int offset) {
        int width = 0;
        int len = str.length();
        Painter painter = Painter.fonts[offset];

        for (int i = 0; i < len; i++) {
            char chr;

            if ((chr = str.charAt(i)) != '`' && chr != '{'
                    && (i <= 0 || str.charAt(i - 1) != '{')) {
                int idx;

                if ((idx = KeyInput.charToIndex(chr)) == -1) {
                    if (chr == '~') {
                        width += 22;
                        i++;
                    } else {
                        width += 4 + lineGaps[offset];
                    }
                } else {
                    width += KeyInput.glyphAdvance(painter, idx) + lineGaps[offset];
                }
            }
        }

        return width - lineGaps[offset];
    }

    /**
     * Non-paged wrapping, so single '^' breaks in the text are kept as they are.
     */
    static String wrapText(String text, int offset, int width) {
        return layoutWrapped(text, offset, width, false);
    }

    // Breaks the text into '^'-separated lines that fit the width; the last result is cached.
    private static String layoutWrapped(String text, int offset, int width,
            boolean paged) {
        int maxWidth = 0;
        int cur = 0;

        // Because only the reference is compared, calling again with the same String object
        // returns the earlier layout even if offset or width differ.
        if (lastWrapSource == text)
            return lastWrapped;
        lastWrapSource = text;

        String source = text;

        int startPos = 0;
        int tmpHeight = 0;
        boolean singleLine = source.indexOf('^') == -1;

        // maxWidth becomes the widest existing line, measured with font 0, and decides below
        // whether any wrapping is needed.
        if (singleLine)
            maxWidth = measureWidth(source, 0);
        else {
            while (cur < source.length()) {
                if (source.charAt(cur) == '^' || cur == source.length() - 1) {
                    String line = "";
                    if (startPos < cur)
                        line = source.substring(startPos, cur);
                    int lineWidth = measureWidth(line, 0);
                    if (tmpHeight < lineWidth)
                        tmpHeight = lineWidth;
                    cur++;
                    startPos = cur;
                } else
                    cur++;
            }
            maxWidth = tmpHeight;
        }

        // Wraps only when the widest line overflows; each line then gets width - offset pixels, so
        // width 232 with offset 10 allows 222.
        if (offset + maxWidth > width) {
            boolean padStarted = paged;
            int lineWidth = width - offset;
            String padBuf = text;
            int mark = 0;
            int i = 1;
            String padPart = "";
            inQuote = false;

            // single line breaks are joined back into running text
            int j = 0;
            // Runs only when paged is true. A double '^' is left alone, so blank lines between
            // paragraphs survive.
            while (j < padBuf.length() && padStarted) {
                if (j != 0 && j != padBuf.length() - 1
                        && padBuf.charAt(j - 1) != '^'
                        && padBuf.charAt(j) == '^'
                        && padBuf.charAt(j + 1) != '^') {
                    String head = padBuf.substring(0, j);
                    String tail = padBuf.substring(j + 1, padBuf.length());
                    String joiner = "";
                    // A space is inserted only when neither neighbour is already one, and j steps
                    // past it so the scan continues after the join.
                    if (padBuf.charAt(j - 1) != ' '
                            && padBuf.charAt(j + 1) != ' ') {
                        joiner = " ";
                        j++;
                    }
                    padBuf = head + joiner + tail;
                    continue;
                }
                j++;
            }

            int braceDepth = 0;

            do {
                int newWidth = measureWidth(padBuf.substring(mark, i), 0);

                if (padBuf.charAt(i) == '{' && braceDepth == 0)
                    braceDepth = 1;

                // Grows the candidate line [mark, i) one character at a time until it reaches the
                // line width or an explicit '^'.
                if (newWidth < lineWidth && padBuf.charAt(i) != '^')
                    i++;
                else {
                    // An overflow inside a word backs i up to the last space in the line. If the
                    // line has no space at all, it breaks at the current position. When the
                    // overflow lands on a space or '|', the first step back happens without
                    // testing.
                    if (padBuf.charAt(i) != '^') {
                        boolean doWork = true;
                        if (padBuf.charAt(i) == ' '
                                || padBuf.charAt(i) == '|')
                            doWork = false;
                        do {
                            if (doWork) {
                                if (i < 0
                                        || padBuf.charAt(i) == ' '
                                        || padBuf.substring(mark, i)
                                                .indexOf(' ') == -1)
                                    break;
                                i--;
                                doWork = true;

                            } else {
                                i--;
                                doWork = true;
                            }
                        } while (true);

                        int oI = i;

                        // If a '{' was met while measuring this line, the break moves back to
                        // before that '{' so the brace group starts the next line; if the
                        // character after that point is a space or backtick, the space break found
                        // above is kept.
                        if (braceDepth != 0) {
                            while (i >= 0
                                    && padBuf.charAt(i) != '{'
                                    && padBuf.substring(mark, i).indexOf('{') != -1)
                                i--;
                            if (padBuf.charAt(i + 1) != ' '
                                    && padBuf.charAt(i + 1) != '`') {
                                if (padBuf.charAt(i) == '{')
                                    i--;
                            } else
                                i = oI;
                        }

                        // An odd backtick count means a quote opens or closes inside this line.
                        // Lines inside a quote get a backtick at each end so each wrapped line is
                        // balanced on its own. For example, "say `hi" opens a quote and is emitted
                        // as "say `hi`^", and the next line starts with "`".
                        int k = mark;
                        while (k < i) {
                            if (padBuf.charAt(k) == '`')
                                backtickCount++;
                            k++;
                        }

                        if (backtickCount % 2 != 0) {
                            if (inQuote) {
                                inQuote = false;
                                padPart += "`"
                                        + padBuf.substring(mark, i) + "^";
                            } else {
                                inQuote = true;
                                padPart += padBuf.substring(mark, i) + "`^";
                            }
                        } else if (inQuote) {
                            padPart += "`"
                                    + padBuf.substring(mark, i) + "`^";
                        } else {
                            inQuote = false;
                            padPart += padBuf.substring(mark, i) + "^";
                        }

                        backtickCount = 0;

                    } else {
                        if (inQuote) {
                            inQuote = false;
                            padPart += "`"
                                    + padBuf.substring(mark, i)
                                    + "^";
                        } else
                            padPart += padBuf.substring(mark, i) + "^";
                        backtickCount = 0;
                    }

                    // mark skips the break character, a space or '^'; i advances by two so the
                    // next measured substring is never empty.
                    mark = i + 1;
                    i++;
                    i++;

                    braceDepth = 0;
                }
            } while (i < padBuf.length());

            // Appends whatever remains after the last break, closing a quote still open with a
            // leading backtick.
            if (inQuote)
                padPart = padPart + "`"
                        + padBuf.substring(mark, i) + "^";
            else {
                inQuote = false;
                padPart = padPart
                        + padBuf.substring(mark, padBuf.length());
            }
            text = padPart;
        }
        lastWrapped = text;
        return text;
    }

    public static void drawText(String s, int x, int maxX, int y,
            int lineHeight, int maxLines, int style) {
        drawTextAt(s, x, maxX, y, lineHeight, maxLines, style, 1);
    }

    public static void drawTextAt(String s, int x, int maxX, int y,
            int lineHeight, int maxLines, int style, int align) {
        // The wrapped layout is used here only to count lines; the drawing call receives the
        // original string.
        baseY = y;
        int width = maxX;
        int left = x;
        String source = s;
        String wrapped = layoutWrapped(s, left, width, false);
        Object unused = null;
        int lines = countLines(wrapped);
        int spare = 0;
        // text longer than the box scrolls up and back every 110 frames
        if (lines > maxLines) {
            // Scroll distance is maxLines times four thirds of lineHeight: 3 lines of height 12
            // give 3 * 16 = 48 pixels, applied during frames 56 to 109 of each 110-frame cycle.
            int scroll = maxLines * ((lineHeight << 2) / 3);
            frameCounter++;
            if (frameCounter % 110 > 55)
                y -= scroll;
            if (frameCounter > 10000)
                frameCounter = 0;
        }
        drawWrappedText(s, x, y, lineHeight, align,
                style, maxLines, false, maxX, false);
    }

    /**
     * Draws wrapped text one page of textOffset lines at a time, using panelWidth as the line
     * height. pageCount = ceil(lines / textOffset), so 7 lines at 3 per page give 3 pages, and 0
     * when everything fits. The text is shifted up by currentPage pages of textOffset * 4/3 *
     * panelWidth pixels each.
     */
    public static void drawPagedText(String text, int offset, int totalWidth,
            int y, int panelWidth, int textOffset) {
        baseY = y;
        int maxWidth = totalWidth;
        int reserve = offset;
        String wrapped;
        int lines;
        if ((lines = countLines(wrapped = layoutWrapped(text, reserve,
                maxWidth, false))) > textOffset) {
            pageCount = lines / textOffset;
            pageCount += lines % textOffset == 0 ? 0 : 1;
            int stepY = textOffset * ((panelWidth << 2) / 3);
            y -= currentPage * stepY;
        } else
            pageCount = 0;
        int mode = 1;
        if (MenuScreen.screenState == 40 || MenuScreen.screenState == 67108870) {
            // Shift binds looser than plus, so this is (offset + totalWidth) / 2, the centre of
            // the box, drawn with mode 2 for those two game states.
            offset = offset + totalWidth >> 1;
            mode = 2;
        }
        drawWrappedText(wrapped, offset, y, panelWidth, mode, 0,
                textOffset, false, totalWidth, false);
    }

    /**
     * Horizontal marquee. Each call draws s at the slot's stored x, clipped to textOffset+1 ..
     * textOffset+flip-2, then moves it 3 pixels left. Once the text's right edge passes the left
     * edge, it restarts 10 pixels inside the right edge. With textOffset 20 and flip 100, that is
     * x 110.
     */
    protected static void drawLabel(Graphics g, String s, int textOffset, int y,
            int flip, int height, int color,
            int fontIndex) {
        int i = totals[fontIndex];
        int[] widths = counts;
        clipLeft = textOffset + 1;
        clipRight = textOffset + flip - 2;
        clipping = true;
        int textWidth = drawTextWidth(g, s, i, y + height / 2 + 2, 0, 17, color);
        clipping = false;
        i -= 3;
        // once the text has scrolled out on the left it restarts at the right edge
        if (i + textWidth < textOffset)
            i = textOffset + flip - 10;
        // Only slots 0 to 13 are written back, so a fontIndex outside that range draws but never
        // advances.
        for (int slot = 0; slot < 14; slot++) {
            if (fontIndex == slot) {
                totals[fontIndex] = i;
                counts[fontIndex] = textWidth;
            }
        }
    }

    /**
     * Calls drawWrappedText with no line limit (-1), a fixed width of 232 and a final true flag,
     * and returns its result.
     */
    protected static int measureText(String str, int x, int y, int lineHeight, int align, int style) {
        return drawWrappedText(str, x, y, lineHeight, align, style, -1, false, 232, true);
    }

    /*
     * Holds the game's shared static state and the canvas that feeds key input into it. It draws
     * '^'-separated wrapped text, replaces tokens in strings, turns key codes into bit flags and plays
     * tracks when events match. It also fills cellCodes for each screen action, builds a round-robin
     * pairing table in bitmapData, copies values between the grouped savedRows or blocked codeWords
     * and working arrays, and keeps three bytes in a record store. Nearly every method reads or writes
     * the same static fields (cellCount, currentCard, hasSelection, phase), so the order of calls
     * decides what later methods see.
     */

    /**
     * Returns the number of '^'-separated lines in the text, counting lines that fall outside the
     * visible window too, so callers can use it to size scrolling. Only a line's position on
     * screen decides whether it is drawn.
     */
    protected static int drawWrappedText(String text, int x, int y, int lineSpacing, int anchor, int style, int maxLines, boolean exactSpacing, int maxWidth, boolean wrapOption) {
        if (MenuScreen.screenState == 1030 || MenuScreen.screenState == 133) {
            maxWidth = 225;
        }
        if (MenuScreen.screenState == 4194307) {
            maxWidth = 236;
        }
        int left = x;
        // Anchor bits 4 and 2 move the wrap origin left of x: with bit 2, x=120 and maxWidth=200,
        // width=(200-120)<<1=160 and left=120-80=40. With bit 4 alone, width stays 240 and
        // left=x-240.
        if ((anchor & 6) != 0) {
            int width = 240;
            if ((anchor & 2) != 0) {
                width = maxWidth - x << 1;
            }
            if ((anchor & 4) != 0) {
                left = x - width;
            } else if ((anchor & 2) != 0) {
                left = x - (width >> 1);
            }
        }
        // The left edge is clamped to 8 only when no width limit was passed; a passed maxWidth
        // leaves a negative or small left as is.
        if (left < 8 && maxWidth == -1) {
            left = 8;
        }
        // Text for screen 40 is drawn as given, without wrapText; elsewhere the default wrap limit
        // is 232.
        String wrapped = MenuScreen.screenState == 40 ? text : layoutWrapped(text, left, maxWidth == -1 ? 232 : maxWidth, wrapOption);
        if (!exactSpacing) {
            // Spacing given in the short form is scaled by 4/3, so 12 becomes 16 and 9 becomes 12.
            lineSpacing = (lineSpacing << 2) / 3;
        }
        int length = wrapped.length();
        int start = 0;
        int lines = 0;
        while (start < length) {
            // '^' separates the lines of the wrapped text
            int end;
            // With no '^' left, the rest of the string is the last line; start=end+1 then moves
            // past the separator, or past the end, which stops the loop.
            if ((end = wrapped.indexOf(94, start)) == -1) {
                end = length;
            }
            // Only lines whose baseline lies strictly between 0 and 320 are drawn, yet y still
            // advances for every line.
            if (y > 0 && y < 320) {
                if (maxLines == -1) {
                    String line = wrapped.substring(start, end);
                    drawTextWidth(graphics, line, x, y, 0, anchor, style);
                } else if (y >= baseY && y <= baseY + lineSpacing * (maxLines - 1)) {
                    String line = wrapped.substring(start, end);
                    if (MenuScreen.screenState == 40 && wrapped.length() > 200 && line != null && line.length() > 1 && line.indexOf("%S0") != -1) {
                        // The MIDlet-Version application property is fetched on first use and kept
                        // in versionString for later calls.
                        if (versionString == null) {
                            versionString = ((MIDlet) GloftRFM3.instance).getAppProperty("MIDlet-Version");
                        }
                        line = replaceAll(line, "%S0", new StringBuffer().append(" ").append(versionString).toString());
                    }
                    drawTextWidth(graphics, line, x, y, 0, anchor, style);
                }
            }
            y += lineSpacing;
            start = end + 1;
            lines++;
        }
        return lines;
    }

    /**
     * Each pass removes the first remaining space and puts the replacement in its place, then
     * searches the rebuilt string again, so "a b c" with "_" gives "a_b_c".
     */
    public static String replaceSpaces(String text, String replacement) {
        textBuffer.setLength(0);
        textBuffer.append(text);

        int index;
        while ((index = text.indexOf(32)) != -1) {
            textBuffer.deleteCharAt(index);
            text = textBuffer.insert(index, replacement).toString();
        }

        return text;
    }

    /**
     * Works in two phases: first it removes every occurrence and records each position in the text
     * as it is after the earlier removals, then it inserts the replacements. Returns the input
     * itself when the token never occurs.
     */
    public static String replaceAll(String text, String token, String replacement) {
        textBuffer.setLength(0);
        textBuffer.append(text);
        int tokenLength = token.length();
        int[] positions = new int[15];

        // remove every occurrence first, remembering where each one was
        for (int i = 0; (positions[i] = textBuffer.toString().indexOf(token)) != -1; i++) {
            for (int j = 0; j < tokenLength; j++) {
                textBuffer.deleteCharAt(positions[i]);
            }
        }

        int i = 0;
        while (positions[i] != -1) {
            textBuffer.insert(positions[i++], replacement);
            if (positions[i] != -1) {
                // A recorded position lacks the i replacements already inserted before it, so it
                // shifts by i times the replacement length. Tracing "x%Ay%A" with "%A" to "12":
                // the positions recorded are 1 and 2, the text shrinks to "xy", and the second
                // insert lands at 2+2*1=4, giving "x12y12".
                positions[i] += replacement.length() * i;
            }
        }

        if (positions[0] != -1) {
            return textBuffer.toString();
        }
        return text;
    }

    /**
     * Applies the two replacements in order, so the second token is also looked for in text
     * produced by the first replacement.
     */
    public static String replaceTokens(String text, String token1, String replacement1, String token2, String replacement2) {
        if (token1 != "") {
            text = replaceAll(text, token1, replacement1);
        }
        if (token2 != "") {
            text = replaceAll(text, token2, replacement2);
        }
        return text;
    }

    /**
     * Clears all key and event state; tallies and timeStamps must already exist with at
     * least six entries, or this throws.
     */
    static void resetCounters() {
        idleTicks = 0;
        eventFlags = 0;
        eventFlagsExtra = 0;
        keyHoldCount = 0;
        keyRepeatCount = 0;
        keyTimer = 0;
        keyState = 0;

        for (int i = 0; i < 6; i++) {
            tallies[i] = 0;
            timeStamps[i] = 0L;
        }

        saveFlag = 0;
        scoreHigh = 0;
    }

    /**
     * Tests the given bits against idleTicks, not against eventFlags as the other checks do.
     */
    static boolean hasFlag(int mask) {
        if ((idleTicks & mask) != 0) {
            return true;
        }
        return false;
    }

    static boolean hasEvents() {
        if (eventFlags != 0) {
            return true;
        }
        return false;
    }

    /**
     * When the game state is 2, 9 or 4, the mask matches eventFlags and busy is false, this plays
     * one track picked by the first test that holds in the chain below, then sets busy so no
     * further track plays while busy stays set. The return value and the menu and pause flags are
     * computed apart from that, so they still update while busy is set.
     */
    static boolean handleEvent(int mask) {
        // While MenuScreen.lockedInput is set, nothing is played and menuFlag and pausedFlag keep their
        // values.
        if (MenuScreen.lockedInput) {
            return false;
        }
        if ((gameState == 2 || gameState == 9 || gameState == 4) && (eventFlags & mask) != 0 && !busy) {
            if ((eventFlags & 0x1000) != 0 && gameState == 4) {
                playTrack(11);
            } else if ((eventFlags & 0x2000) != 0 && gameState == 4) {
                stopTrack();
                playTrack(8);
            } else if ((eventFlags & 0x1000) != 0 && MenuScreen.screenState != 38) {
                playTrack(9);
            } else if ((eventFlags & 0x3c055) != 0) {
                playTrack(-1);
            } else if ((eventFlags & 0x2100) != 0) {
                // The loaded flag forces track 11 and is consumed here, so it affects at most one
                // event.
                if ((eventFlags & 0x2000) != 0 && MenuScreen.screenState == 134 || loaded) {
                    playTrack(11);
                    loaded = false;
                } else {
                    // A pending reset is raised only from state 9 with modeValue 0, and the lines
                    // below clear it again in the same branch.
                    if (gameState == 9 && MenuScreen.activeSetting == 0) {
                        pendingReset = true;
                        forceRedraw = true;
                    }
                    if (!MenuScreen.busy && !MenuScreen.confirmOpen && !MenuScreen.backRequested && !MenuScreen.awaitingPurchase && !MenuScreen.shopOpen && !MenuScreen.firstRun || MenuScreen.activeSetting != 1) {
                        if (MenuScreen.screenState == 256) {
                            stopTrack();
                        }
                        if (MenuScreen.screenState != 4194304 && MenuScreen.screenState != 4194307 && MenuScreen.screenState != 262 && MenuScreen.screenState != 38) {
                            playTrack(8);
                        }
                    } else {
                        playTrack(9);
                    }
                    pendingReset = false;
                }
            }
            busy = true;
        }

        boolean set;
        if (set = (eventFlags & mask) != 0) {
            // menuFlag and pausedFlag follow the mask the caller asked about, not the bits
            // actually set in eventFlags.
            if ((mask & 0x2100) != 0) {
                menuFlag = true;
            } else {
                menuFlag = false;
            }
            if (mask == 4096) {
                pausedFlag = true;
            } else {
                pausedFlag = false;
            }
        }
        return set;
    }

    static boolean isFlagSet(int mask) {
        if ((eventFlags & mask) != 0) {
            return true;
        }
        return false;
    }

    /**
     * Key presses are ignored until startupStage passes 3 and while MenuScreen.lockedInput is set; a
     * code with no mapping adds a zero flag and leaves keyState unchanged.
     */
    protected void keyPressed(int keyCode) {
        if (startupStage <= 3) {
            return;
        }
        if (MenuScreen.lockedInput) {
            return;
        }
        int flag = keyCodeToFlag(keyCode);
        keyState |= keyCodeToFlag(keyCode);
        if (idleTicks == 0) {
            KeyInput.enqueue(keyState);
            // binary search for the index of the highest set bit of the key state
            int state = keyState;
            int bit;
            int bound;
            if (state >= 65536) {
                bit = 16;
                bound = 16777216;
            } else {
                bit = 0;
                bound = 256;
            }
            if (state >= bound) {
                bit += 8;
                bound <<= 4;
            } else {
                bound >>= 4;
            }
            if (state >= bound) {
                bit += 4;
                bound <<= 2;
            } else {
                bound >>= 2;
            }
            if (state >= bound) {
                bit += 2;
                bound <<= 1;
            } else {
                bound >>= 1;
            }
            if (state >= bound) {
                bit++;
            }
            hashTable[bit] = 0L;
        }
        // These two flags are released at once, so they never stay set in keyState after the press
        // is handled.
        if (flag == 8192 || flag == 4096) {
            keyReleased(keyCode);
        }
    }

    protected void keyReleased(int keyCode) {
        int flag = keyCodeToFlag(keyCode);
        // Clears only this key's bit, so other keys still held stay in keyState passed to the
        // Board.
        KeyInput.enqueue(keyState &= ~flag);
    }

    /**
     * Digits use the standard MIDP key codes 48 to 57, with 35 for '#' and 42 for '*'. Without
     * altKeyMode, digits 2, 4, 5, 6 and 8 return the same flags as codes -1, -3, -5, -4 and -2, so
     * both key sets act alike. Unknown codes return 0.
     */
    private static int keyCodeToFlag(int keyCode) {
        switch (keyCode) {
            case -7:
                return 4096;
            case -6:
                return 8192;
            case -5:
                return 256;
            case -4:
                return 4;
            case -3:
                return 64;
            case -2:
                return 16;
            case -1:
                return 1;
            case 35:
                return 512;
            case 42:
                return 2048;
            case 48:
                return 1024;
            case 49:
                if (altKeyMode) {
                    return 262144;
                }
                return 128;
            case 50:
                if (altKeyMode) {
                    return 524288;
                }
                return 1;
            case 51:
                if (altKeyMode) {
                    return 1048576;
                }
                return 2;
            case 52:
                if (altKeyMode) {
                    return 2097152;
                }
                return 64;
            case 53:
                if (altKeyMode) {
                    return 4194304;
                }
                return 256;
            case 54:
                if (altKeyMode) {
                    return 8388608;
                }
                return 4;
            case 55:
                if (altKeyMode) {
                    return 16777216;
                }
                return 32;
            case 56:
                if (altKeyMode) {
                    return 33554432;
                }
                return 16;
            case 57:
                if (altKeyMode) {
                    return 67108864;
                }
                return 8;
            default:
                return 0;
        }
    }

    /**
     * Fills cellCodes and cellCount for one screen action and sets currentCard, through
     * findValueIndex, to the first cell holding emptyCode. Every action except 2 then runs
     * initScoreRows at the end; action 2 calls it inside its own branches.
     */
    public static void setScreenState(int action, int value) {
        int i;
        switch (action) {
            case 1:
                hasSelection = false;
                // Row values come from the savedRows group given by value unless a round step is
                // pending before initialisation, in which case chooseAction supplies them instead.
                if (roundStep == 0 || initDone) {
                    copyRowValues(cellCodes, value, false);
                } else {
                    chooseAction(false, 1);
                }

                cellCount = gridWidth;
                findValueIndex(cellCount, cellCodes);
                break;
            case 2:
                if (value <= 2 && levelA < 10) {
                    KeyInput.selectMode(value);
                } else if (value == 3) {
                    if (levelA < 10) {
                        // Below level 10, two levels share one 16-value block (levelA 6 reads
                        // block 3); from level 10 on, the block is levelA-5.
                        copyBlockValues(cellCodes, levelA >> 1, false);
                    } else {
                        copyBlockValues(cellCodes, levelA - 5, false);
                    }

                    cellCount = 16;
                    findValueIndex(cellCount, cellCodes);
                    buildPermutation();
                    hasSelection = false;
                    clearScoreTable();
                    phase = 3;
                    KeyInput.buildMoveList();
                    if (levelA >= 10) {
                        chooseAction(false, 2);
                    }

                    chooseAction(true, 2);
                    initScoreRows();
                } else {
                    initScoreRows();
                    chooseAction(false, 2);
                }

                if (value > 3) {
                    // Even values above 3 select and odd ones do not; phase is ((value+1)>>1)+1,
                    // so value 4 gives phase 3 and value 5 gives phase 4.
                    hasSelection = value % 2 == 0;
                    findValueIndex(cellCount, cellCodes);
                    phase = (value + 1 >> 1) + 1;
                    KeyInput.buildMoveList();
                }

                // Without a selection, tiles are swapped pairwise (0 with 1 up to 30 with 31)
                // across all 32 positions.
                if (value >= 2 && !hasSelection) {
                    for (i = 0; i < 16; ++i) {
                        KeyInput.clearSlotFlags(i << 1, (i << 1) + 1);
                    }
                }
                break;
            case 3:
                cellCount = 32;
                if (value == 0) {
                    phase = 0;
                    returnPass = false;
                    // Value 0 loads block 8, the only block that holds 32 values.
                    copyBlockValues(cellCodes, 8, false);
                    clearScoreTable();
                    hasSelection = false;
                } else {
                    chooseAction(false, 3);
                    // For value 7, phase is 3 and hasSelection is true because value is above 5
                    // and odd; value 12 turns selection on after the swap step whatever its
                    // parity.
                    phase = value >> 1;
                    if (value > 5) {
                        hasSelection = value % 2 == 1;
                    } else {
                        hasSelection = false;
                        returnPass = value % 2 == 1;
                    }

                    // The knockout's first legs (6, 8, 10) and the final (12) start with goal
                    // difference and goals cleared; the group rounds 0 to 5 add to them.
                    if (value > 5 && !hasSelection) {
                        for (i = 0; i < 16; ++i) {
                            KeyInput.clearSlotFlags(i << 1, (i << 1) + 1);
                        }
                    }

                    if (value == 12) {
                        hasSelection = true;
                    }
                }

                findValueIndex(cellCount, cellCodes);
                KeyInput.buildMoveList();
                break;
            case 4:
                cellCount = 2;
                // Each branch occupies two entries of branchBounds, so branch 3 reads entries 6
                // and 7.
                cellCodes[0] = branchBounds[value << 1];
                cellCodes[1] = branchBounds[(value << 1) + 1];
                if (extraFlag) {
                    // With extraFlag set, currentCard points at the cell equal to emptyCode, or at
                    // cell 1 when cell 0 is not emptyCode, and pendingIndex points at the other
                    // cell.
                    if (cellCodes[0] == emptyCode) {
                        currentCard = 0;
                        pendingIndex = 1;
                        logStart = 0;
                    } else {
                        currentCard = 1;
                        pendingIndex = 0;
                        logStart = 0;
                    }
                } else {
                    currentCard = -1;
                }

                hasSelection = true;
                break;
            case 5:
                if (MenuScreen.screenState != 136 && activeIndex != 0 && activeIndex != 5 && activeIndex != 4) {
                    chooseAction(true, activeIndex);
                }

                hasSelection = false;
                cellCount = 2;
                cellCodes[0] = emptyCode;
                cellCodes[1] = maxValue;
                currentCard = 0;
                pendingIndex = 1;
                logStart = 0;
        }

        if (action != 2) {
            initScoreRows();
        }

    }

    /**
     * Fills the first 16 of 32 slots with eight pairs and leaves slots 16..31 at -1. The pairs
     * start as (0,15),(2,13),(4,11),(6,9),(8,7),(10,5),(12,3),(14,1); the last four are then
     * reversed to (7,8),(5,10),(3,12),(1,14).
     */
    public static void buildPermutation() {
        cellBytes = new byte[32];
        for (int i = 0; i < 32; i++) {
            cellBytes[i] = -1;
        }
        for (int i = 0; i < 8; i++) {
            cellBytes[i << 1] = (byte) (i << 1);
            cellBytes[(i << 1) + 1] = (byte) (16 - ((i << 1) + 1));
        }
        for (int i = 0; i < 4; i++) {
            byte swap = cellBytes[(i << 1) + 8];
            cellBytes[(i << 1) + 8] = cellBytes[(i << 1) + 8 + 1];
            cellBytes[(i << 1) + 8 + 1] = swap;
        }
        byte[] copy = new byte[32];
        for (int i = 0; i < 16; i++) {
            copy[i] = cellBytes[i];
        }
        // Pair i is rebuilt from the two slots starting at saveBuffer[i], so the order
        // entries are slot indices into the 16-slot copy.
        for (int i = 0; i < 8; i++) {
            cellBytes[i << 1] = copy[saveBuffer[i]];
            cellBytes[(i << 1) + 1] = copy[saveBuffer[i] + 1];
        }
    }

    /**
     * Sets currentCard to the first index below count whose value is emptyCode, or to -1 if there is none.
     *
     * @param count  the number of values to search
     * @param values the values to search
     */
    public static void findValueIndex(int count, short[] values) {
        currentCard = -1;

        for (int i = 0; i < count; i++) {
            if (values[i] == emptyCode) {
                currentCard = i;
                return;
            }
        }
    }

    /**
     * The user's line for the day screen: statsType is the kind of today's slot in the decoded month
     * (1 league, 2 nation cup, 3 champions cup), itemStatEnabled holds while the user runs a club and
     * championStatEnabled while the user's club has a place in the 32-club draw (currentCard).
     */
    static void prepareStats() {
        statsType = cellFlags[dialogState << 1];
        itemStatEnabled = emptyCode != -1;
        championStatEnabled = currentCard != -1;
    }

    // Continuing a saved season: decodes the saved month and loads its current slot, as a new
    // season does after its draw; a played day (dayStarted) is only previewed, as the hub's
    // return loads it, so its round is not set up again over the results it stored.
    static void startSeason() {
        decodeBlock(curMonth, levelA, false, false);
        setSlot(dialogState % 8, dayStarted, curMonth, 0, -1);
    }

    /**
     * Scores each pairing of cell i against the cell mirrored from the end (first against last,
     * second against second to last) and gathers the winning codes in pair order. It then writes
     * them to the row for the given side. Levels 16 and above change nothing.
     */
    public static void updateCardLayout(int side, boolean isStartOfTurn) {
        if (levelA >= 16) {
            return;
        }

        // Odd levels share the column of the even level just below, so levels 4 and 5 both use
        // column 4.
        int column = (levelA & 1) == 0 ? levelA : levelA - 1;

        logPos = 0;
        short[] winners = new short[cellCount >> 1];
        int winnerCount = 0;

        for (int i = 0; i < cellCount >> 1; i++) {
            int result = matchCells(i, cellCount - i - 1, false, false, false, 2) & 0xf;

            // Column 1 holds points: 3 to the first cell when the result is 3, 1 to each cell when
            // it is 2, otherwise 3 to the second cell. The other column indexes mirror the result:
            // with result 3, the first cell counts in column 2 and the second in column 4.
            cardRankTable[i][5 - result]++;
            cardRankTable[cellCount - i - 1][result + 1]++;
            if (result == 3) {
                cardRankTable[i][1] += 3;
                winners[winnerCount] = cellCodes[i];
                winnerCount++;
            } else if (result == 2) {
                cardRankTable[i][1]++;
                cardRankTable[cellCount - i - 1][1]++;
            } else {
                cardRankTable[cellCount - i - 1][1] += 3;
                winners[winnerCount] = cellCodes[cellCount - i - 1];
                winnerCount++;
            }
        }

        if (side == 0) {
            for (int i = 0; i < rowValuesA.length; i++) {
                rowValuesA[i] = -1;
            }

            System.arraycopy(winners, 0, rowValuesA, 0, cellCount >> 1);
            if (!slotFilledA && logStart != -1) {
                // Unless the side's slot is already filled, entry logStart is replaced by the
                // linked tile's code when exactly one of moveResult==3 and playerAtHome holds,
                // otherwise by the current card's code.
                rowValuesA[logStart] = moveResult == 3 ^ playerAtHome ? cellCodes[linkedTile] : cellCodes[currentCard];
            } else {
                MenuScreen.computeHint();
            }
        } else if (side == 1) {
            for (int i = 0; i < flagSlots.length; i++) {
                flagSlots[i] = -1;
            }

            System.arraycopy(winners, 0, flagSlots, 0, cellCount >> 1);
            if (!slotFilledB && logStart != -1) {
                flagSlots[logStart] = moveResult == 3 ^ playerAtHome ? cellCodes[linkedTile] : cellCodes[currentCard];
            } else {
                MenuScreen.computeHint();
            }

            // The board column is rebuilt for side 1 only when the layout size matches the group
            // size, but always for the last side. The column comes from savedRows, and the side's
            // slots overwrite it from the layout offset up to position 16.
            if (layoutTable[column * 3 + 2] == groupSizes[column]) {
                copyRowValues(boardCells, column, false);
                System.arraycopy(flagSlots, 0, boardCells, layoutTable[column * 3 + 1], 16 - layoutTable[column * 3 + 1]);
                KeyInput.renderSelection(column);
            }
        } else {
            for (int i = 0; i < rankSlots.length; i++) {
                rankSlots[i] = -1;
            }

            System.arraycopy(winners, 0, rankSlots, 0, cellCount >> 1);
            if (!slotFilledC && logStart != -1) {
                rankSlots[logStart] = moveResult == 3 ^ playerAtHome ? cellCodes[linkedTile] : cellCodes[currentCard];
            }

            copyRowValues(boardCells, column, false);
            System.arraycopy(rankSlots, 0, boardCells, layoutTable[column * 3 + 1], 16 - layoutTable[column * 3 + 1]);
            KeyInput.renderSelection(column);
        }

        if (isStartOfTurn) {
            copyBlockBuffer(2, true, side);
        }
    }

    /**
     * Sets the grid size from the group's size; columnCount is taken as size-1 only before
     * initDone, and layoutOnly stops before round setup. A pending round step (roundStep 1) is set
     * only when cheats are enabled and skipRound is false, and it makes setScreenState action 1
     * use chooseAction instead of the saved row.
     */
    public static void setLayout(int index, boolean skipRound, boolean layoutOnly) {
        gridWidth = (byte) groupSizes[index];
        cellCount = (byte) groupSizes[index];
        if (!initDone) {
            columnCount = (byte) (gridWidth - 1);
        }
        if (layoutOnly) {
            return;
        }
        if (cheatsEnabled && !skipRound) {
            roundStep = 1;
        } else {
            roundStep = 0;
        }

        setScreenState(1, index);
    }

    public static void buildGrid(int index, boolean skipRound, boolean layoutOnly) {
        try {
            setLayout(index, skipRound, layoutOnly);
            // Unlike setLayout, this sets columnCount to gridWidth-1 every time, so the table
            // always has gridWidth rows of gridWidth-1 rounds.
            bitmapData = new byte[(columnCount = (byte) (gridWidth - 1)) * gridWidth];
            cellFlags2 = new byte[gridWidth];
        } catch (Exception e) {
        }

        // Each row lists, round by round, the opponent of one entrant; bit 0x40 marks one side of a pairing.
        try {
            for (int i = 0; i < bitmapData.length; i++) {
                byte round = (byte) (i % columnCount);
                // Row 0 meets entrant round+1 in each round. Other rows take a cyclic offset, and
                // an entry that would name the row itself is replaced by columnCount: with 8
                // entrants (columnCount 7), row 4 at round 0 gets 7+0-4+1=4, which is its own
                // number, so it becomes 7.
                if (i < columnCount) {
                    bitmapData[i] = (byte) (round + 1);
                } else if (i >= columnCount * columnCount) {
                    bitmapData[i] = (byte) (round == columnCount - 1 ? 0 : (round >> 1) + 1 + ((round & 1) == 0 ? (columnCount >> 1) : 0));
                } else {
                    int row = i / columnCount;
                    if (round < row - 1) {
                        bitmapData[i] = (byte) (round + columnCount - row + 1);
                    } else {
                        bitmapData[i] = (byte) (round - row + 1);
                    }
                    if (bitmapData[i] == row) {
                        bitmapData[i] = columnCount;
                    }
                }
            }
        } catch (Exception e) {
        }

        try {
            // Each row is scanned from the last round back; lastIndex records the round in which
            // the row meets entrant columnCount, and only pairings with an opponent at or above
            // the row are marked.
            bitmapData[bitmapData.length - 1] = 0;
            for (int row = 0; row < gridWidth; row++) {
                int lastIndex = -1;
                for (int round = columnCount - 1; round >= 0; round--) {
                    byte opponent;
                    // Masking with 0x3f drops a 0x40 marker left by an earlier row so the opponent
                    // number compares correctly.
                    if ((opponent = (byte) (bitmapData[row * columnCount + round] & 0x3f)) == columnCount) {
                        lastIndex = round;
                    }
                    if (opponent >= row) {
                        if (!(opponent == columnCount && (row & 1) == 0 || (round > lastIndex || row == 0) && (round & 1) == 0
                                || round < lastIndex && row != 0 && (round & 1) != 0)) {
                            for (int j = 0; j < columnCount; j++) {
                                if (bitmapData[opponent * columnCount + j] == row) {
                                    bitmapData[opponent * columnCount + j] = (byte) (bitmapData[opponent * columnCount + j] | 0x40);
                                    break;
                                }
                            }
                        } else {
                            // The marker goes on this row's own entry when the condition holds;
                            // otherwise it goes on the opponent's entry that names this row.
                            bitmapData[row * columnCount + round] = (byte) (opponent | 0x40);
                        }
                    }
                }
            }
        } catch (Exception e) {
        }
    }

    /**
     * Picks round (offset+randomSeed) % columnCount, so with columnCount 7, offset 3 and seed 5 it
     * reads round 1. invert flips the 0x40 marker on every kept entry.
     */
    public static void fillRow(int offset, boolean invert) {
        int round = (offset + randomSeed) % columnCount;

        for (int i = 0; i < gridWidth; i++) {
            cellFlags2[i] = bitmapData[round + i * columnCount];
            if ((cellFlags2[i] & 0x3f) < i) {
                cellFlags2[i] = -1;
            } else if (invert) {
                if ((cellFlags2[i] & 0x40) == 0) {
                    cellFlags2[i] = (byte) (cellFlags2[i] | 0x40);
                } else {
                    cellFlags2[i] = (byte) (cellFlags2[i] & 0x3f);
                }
            }
        }
    }

    /**
     * Group g starts at the sum of the sizes before it: with sizes 4 and 6, group 1 covers
     * savedRows[4..9]. store copies values into savedRows, and false copies the other way.
     */
    public static void copyRowValues(short[] values, int group, boolean store) {
        short start = 0;

        for (int i = 0; i < group; i++) {
            start += groupSizes[i];
        }

        for (int i = 0; i < groupSizes[group]; i++) {
            if (store) {
                savedRows[i + start] = values[i];
            } else {
                values[i] = savedRows[i + start];
            }
        }
    }

    /**
     * Block b covers codeWords[16b..16b+15]; block 8 copies 32 values, codeWords[128..159].
     */
    public static void copyBlockValues(short[] values, int block, boolean store) {
        for (int i = 0; i < (block == 8 ? 32 : 16); i++) {
            if (store) {
                codeWords[i + (block << 4)] = values[i];
            } else {
                values[i] = codeWords[i + (block << 4)];
            }
        }
    }

    /**
     * Uses the same block layout as copyBlockValues but reads from codeLengths and only into
     * values.
     */
    public static void loadDefaultBlock(short[] values, int block) {
        for (int i = 0; i < (block == 8 ? 32 : 16); i++) {
            values[i] = codeLengths[i + (block << 4)];
        }
    }

    /**
     * Finds the first savedRows slot among 260 whose unsigned 16-bit value equals value, then
     * turns that slot into its group through a running total of sizes. With sizes 4 and 6, slot 5
     * gives group 1. When no slot matches, the slot is taken as 0 and the answer is group 0.
     */
    public static int indexOfValue(int value) {
        int index = 0;
        for (int i = 0; i < 260; i++) {
            if (value == (savedRows[i] & 0xffff)) {
                index = i;
                break;
            }
        }

        short total = 0;
        for (int i = 0; i < 260; i++) {
            if ((total += groupSizes[i]) > index) {
                index = i;
                break;
            }
        }

        return index;
    }

    /**
     * Groups 0 to 4 read the even entries (group 2 reads baseValues[4]); groups 5 and up read
     * entry group+5 (group 5 reads baseValues[10]).
     */
    public static int getGroupValue(int group) {
        if (group >= 5) {
            group += 5;
            return baseValues[group];
        }
        return baseValues[group << 1];
    }

    public static int getGroupSize(int group) {
        if (group >= 5) {
            return groupSizes[group + 5];
        }
        // Groups 0 to 4 span two stored sizes: group 1 is groupSizes[2]+groupSizes[3].
        return 0 + groupSizes[group << 1] + groupSizes[(group << 1) + 1];
    }

    // First savedRows position of the group getGroupSize counts
    public static int getGroupStart(int group) {
        int start = 0;
        for (int i = 0; i < (group >= 5 ? group + 5 : group << 1); i++) {
            start += groupSizes[i];
        }
        return start;
    }

    /**
     * The parity of the stored group index decides the result; groups from 10 on always give 0.
     */
    public static int getGroupParity(int value) {
        if (indexOfValue(value) < 10) {
            if (indexOfValue(value) % 2 == 0) {
                return 0;
            }
            return 1;
        }
        return 0;
    }

    /**
     * Maps a stored group index back to the numbering of getGroupValue: index 7 gives 3 and index
     * 11 gives 6.
     */
    public static int getGroupHalf(int value) {
        int index;
        if ((index = indexOfValue(value)) >= 10) {
            return index - 5;
        }
        return indexOfValue(value) >> 1;
    }

    /**
     * Keeps flagRaw, levelIndex and MenuScreen.storedCount in a 4-byte record 1, with the fourth
     * byte always 0. Reading an empty store instead adds a record holding the current values,
     * which becomes record 1 in a new store. Each value is stored as one byte, so only values from
     * -128 to 127 come back unchanged. Any failure is swallowed.
     */
    public static void saveState(boolean write) {
        try {
            RecordStore store = RecordStore.openRecordStore(recordStoreName, true);
            byte[] data;
            (data = new byte[4])[0] = flagRaw;
            data[1] = (byte) levelIndex;
            data[2] = (byte) MenuScreen.storedCount;
            if (write) {
                store.setRecord(1, data, 0, data.length);
            } else if (store.getNumRecords() > 0) {
                store.getRecord(1, data, 0);
                flagRaw = data[0];
                levelIndex = data[1];
                MenuScreen.storedCount = data[2];
            } else {
                store.addRecord(data, 0, data.length);
            }
            store.closeRecordStore();
        } catch (Exception e) {
        }
    }

    /**
     * Target 0 syncs both the grid and the profile, 1 only the grid and 2 only the profile; any
     * other value syncs nothing. cachedBytes is dropped in every case.
     */
    public static void resetStage(boolean store, int target) {
        if (target == 0) {
            syncLevelGrid(store);
            syncProfile(store);
        } else if (target == 1) {
            syncLevelGrid(store);
        } else if (target == 2) {
            syncProfile(store);
        }

        cachedBytes = null;
    }

    /*
     * Persists three record stores (a level grid, a small profile, and a large save slot) and rebuilds
     * the code-word tables when a save is reset. Each sync method opens its store and allocates the
     * shared cachedBytes buffer at the exact record size. A save packs static fields into that buffer
     * and overwrites record 1. A load recreates the store if record 1 has the wrong size, seeds a
     * fresh record from reset defaults when none exists, and otherwise unpacks the bytes back into the
     * same static fields. decodeBlock and copyBlockBuffer separately turn 8-byte code entries into
     * (kind, value) cell pairs and move 64-byte blocks between workBuffer and blockStore.
     */
    // Game canvas: saves and loads the record stores and builds the code tables

    /**
     * With save true, packs grid into the buffer and overwrites record 1, which therefore must
     * already exist; a prior load guarantees that. With save false, loads the grid from record 1
     * or creates that record from a reset grid.
     */
    private static void syncLevelGrid(boolean save) {
        try {
            RecordStore recordStore = RecordStore.openRecordStore(pageSaveName, true);
            // Sized to match the stored record; the size comparison below depends on this exact
            // length.
            cachedBytes = new byte[14560];
            if (save) {
                packLevelGrid();
                recordStore.setRecord(1, cachedBytes, 0, 14560);
            }
            else {
                // A record of the wrong size cannot be read field by field, so the whole store is
                // deleted and reopened empty; the next test then takes the create branch.
                if (recordStore.getNumRecords() > 0 && recordStore
                        .getRecordSize(1) != cachedBytes.length) {
                    recordStore.closeRecordStore();
                    RecordStore.deleteRecordStore(pageSaveName);
                    recordStore = RecordStore.openRecordStore(pageSaveName, true);
                }
                // This also catches an empty store on first run; addRecord on an empty store
                // creates the record that later setRecord(1, ...) calls overwrite.
                if (recordStore.getNumRecords() <= 0 || recordStore
                        .getRecordSize(1) != cachedBytes.length) {
                    GameCanvas.resetLevelGrid();
                    packLevelGrid();
                    recordStore.addRecord(cachedBytes, 0, 14560);
                }
                else {
                    recordStore.getRecord(1, cachedBytes, 0);
                    if (cachedBytes != null) {
                        // grid is only created here when still null, so an existing grid keeps its
                        // shape and the loop reads as many shorts as it has cells.
                        if (GameCanvas.grid == null) {
                            GameLoader.initGrid();
                        }
                        int n = 0;
                        // Mirrors packLevelGrid's row-major order exactly; changing either loop
                        // without the other shifts every later cell.
                        for (int i = 0; i < GameCanvas.grid.length; ++i) {
                            for (int j = 0; j < GameCanvas.grid[i].length; ++j) {
                                GameCanvas.grid[i][j] = readShort(cachedBytes, n);
                                n += 2;
                            }
                        }
                    }
                }
            }
            // Dropping the buffer lets the next sync allocate its own size; any exception is
            // caught and ignored below, so callers get no signal that loading or saving failed.
            cachedBytes = null;
            recordStore.closeRecordStore();
        }
        catch (Exception ex) {}
    }

    /**
     * Same open, validate, create-or-read pattern as syncLevelGrid, for a 220-byte record keyed by
     * label.
     */
    public static void syncProfile(boolean save) {
        try {
            RecordStore recordStore = RecordStore.openRecordStore(GameCanvas.label, true);
            // 220 bytes equals the packed layout: cellFlags3 28 shorts (56), queue 10 shorts (20),
            // recentTagged 10 shorts (20), hitBoxes 2 ints (8), lastScore (4) and cellOrder 28
            // ints (112).
            cachedBytes = new byte[220];
            if (save) {
                packProfile();
                recordStore.setRecord(1, cachedBytes, 0, 220);
            }
            else {
                if (recordStore.getNumRecords() > 0 && recordStore
                        .getRecordSize(1) != cachedBytes.length) {
                    recordStore.closeRecordStore();
                    RecordStore.deleteRecordStore(GameCanvas.label);
                    recordStore = RecordStore.openRecordStore(GameCanvas.label, true);
                }
                if (recordStore.getNumRecords() <= 0 || recordStore
                        .getRecordSize(1) != cachedBytes.length) {
                    GameCanvas.resetProfile();
                    packProfile();
                    recordStore.addRecord(cachedBytes, 0, 220);
                }
                else {
                    recordStore.getRecord(1, cachedBytes, 0);
                    if (cachedBytes != null) {
                        // Reads into the existing arrays, so cellFlags3, hitBoxes and cellOrder
                        // must already be allocated; they have no initializer and are created in
                        // resetProfile. A null array throws here and the catch below swallows it.
                        int n = 0;
                        for (int i = 0; i < GameCanvas.cellFlags3.length; ++i) {
                            GameCanvas.cellFlags3[i] = readShort(cachedBytes, n);
                            n += 2;
                        }
                        for (int j = 0; j < GameCanvas.queue.length; ++j) {
                            GameCanvas.queue[j] = readShort(cachedBytes, n);
                            n += 2;
                        }
                        for (int k = 0; k < GameCanvas.recentTagged.length; ++k) {
                            GameCanvas.recentTagged[k] = readShort(cachedBytes, n);
                            n += 2;
                        }
                        // The read order and element widths must match packProfile field for
                        // field: shorts advance the offset by 2 and ints by 4.
                        for (int l = 0; l < GameCanvas.hitBoxes.length; ++l) {
                            GameCanvas.hitBoxes[l] = readInt(cachedBytes, n);
                            n += 4;
                        }
                        GameCanvas.lastScore = readInt(cachedBytes, n);
                        n += 4;
                        for (int n2 = 0; n2 < GameCanvas.cellOrder.length; ++n2) {
                            GameCanvas.cellOrder[n2] = readInt(cachedBytes, n);
                            n += 4;
                        }
                    }
                }
            }
            cachedBytes = null;
            recordStore.closeRecordStore();
        }
        catch (Exception ex) {}
    }

    /**
     * Allocates only when cachedBytes is null; called from a sync method it reuses the buffer that
     * method already sized.
     */
    public static void packLevelGrid() {
        if (cachedBytes == null) {
            cachedBytes = new byte[14560];
        }
        int n = 0;
        for (int i = 0; i < GameCanvas.grid.length; ++i) {
            for (int j = 0; j < GameCanvas.grid[i].length; ++j) {
                writeShort(cachedBytes, n, GameCanvas.grid[i][j]);
                n += 2;
            }
        }
    }

    /**
     * Writes the profile in the fixed order that syncProfile reads back; any field added here must
     * also be added there and counted in the 220-byte size.
     */
    public static void packProfile() {
        if (cachedBytes == null) {
            cachedBytes = new byte[220];
        }
        int n = 0;
        for (int i = 0; i < GameCanvas.cellFlags3.length; ++i) {
            writeShort(cachedBytes, n, GameCanvas.cellFlags3[i]);
            n += 2;
        }
        for (int j = 0; j < GameCanvas.queue.length; ++j) {
            writeShort(cachedBytes, n, GameCanvas.queue[j]);
            n += 2;
        }
        for (int k = 0; k < GameCanvas.recentTagged.length; ++k) {
            writeShort(cachedBytes, n, GameCanvas.recentTagged[k]);
            n += 2;
        }
        for (int l = 0; l < GameCanvas.hitBoxes.length; ++l) {
            writeInt(cachedBytes, n, GameCanvas.hitBoxes[l]);
            n += 4;
        }
        writeInt(cachedBytes, n, GameCanvas.lastScore);
        n += 4;
        for (int n2 = 0; n2 < GameCanvas.cellOrder.length; ++n2) {
            writeInt(cachedBytes, n, GameCanvas.cellOrder[n2]);
            n += 4;
        }
    }

    public static void resetLevelGrid() {
        // Fresh rows of 28 cells each; the 14560-byte record only matches when cardCount is 260.
        GameCanvas.grid = new short[GameCanvas.cardCount][28];
        GameLoader.initGrid();
    }

    public static void resetProfile() {
        GameCanvas.cellFlags3 = new short[28];
        GameCanvas.cellOrder = new int[28];
        for (int i = 0; i < GameCanvas.cellFlags3.length; ++i) {
            // Each of the 28 cellFlags3 entries starts at 20 and each cellOrder entry at 0.
            GameCanvas.cellFlags3[i] = 20;
            GameCanvas.cellOrder[i] = 0;
        }
        for (int j = 0; j < GameCanvas.queue.length; ++j) {
            // -1 marks an empty slot in both ten-entry lists.
            GameCanvas.queue[j] = -1;
        }
        for (int k = 0; k < GameCanvas.recentTagged.length; ++k) {
            GameCanvas.recentTagged[k] = -1;
        }
        GameCanvas.hitBoxes = new int[2];
        GameCanvas.lastScore = 0;
    }

    /**
     * Same pattern for the 2422-byte save slot; on load, decoding of the bytes is left to
     * Board.unpackSaveData, which reads the shared buffer before it is cleared.
     */
    public static void syncSaveSlot(boolean b) {
        RecordStore recordStore = null;
        try {
            recordStore = RecordStore.openRecordStore(GameCanvas.saveSlotName, true);
            GameCanvas.cachedBytes = new byte[2422];
            if (b) {
                packSaveData();
                recordStore.setRecord(1, GameCanvas.cachedBytes, 0, 2422);
            }
            else {
                if (recordStore.getNumRecords() > 0 && recordStore
                        .getRecordSize(1) != GameCanvas.cachedBytes.length) {
                    recordStore.closeRecordStore();
                    RecordStore.deleteRecordStore(GameCanvas.saveSlotName);
                    recordStore = RecordStore.openRecordStore(GameCanvas.saveSlotName, true);
                }
                if (recordStore.getNumRecords() <= 0 || recordStore
                        .getRecordSize(1) != GameCanvas.cachedBytes.length) {
                    GameCanvas.resetSaveData();
                    packSaveData();
                    recordStore.addRecord(GameCanvas.cachedBytes, 0, 2422);
                }
                else {
                    recordStore.getRecord(1, GameCanvas.cachedBytes, 0);
                    KeyInput.loadSaveData();
                }
            }
            // Runs after both save and load, while the store is still open and cachedBytes still
            // holds the record.
            saveState(true);
            GameCanvas.cachedBytes = null;
            recordStore.closeRecordStore();
        }
        catch (Exception ex) {
            try {
                if (recordStore != null) {
                    recordStore.closeRecordStore();
                }
            }
            catch (Exception ex2) {}
        }
    }

    public static void packSaveData() {
        // curMonth is shifted up three bits, and dialogState plus an inverted startFlag are added
        // into the low bits; for example curMonth 2, dialogState 0 and startFlag false give 16 + 0
        // + 1 = 17.
        GameCanvas.cachedBytes[0] = (byte) ((GameCanvas.curMonth << 3) + GameCanvas.dialogState + (MenuScreen.startFlag ? 0 : 1));
        GameCanvas.cachedBytes[1] = (byte) GameCanvas.levelA;
        GameCanvas.cachedBytes[2] = (byte) GameCanvas.currentCard;
        GameCanvas.cachedBytes[3] = GameCanvas.roundStep;
        writeShort(GameCanvas.cachedBytes, 4, GameCanvas.emptyCode);
        GameCanvas.cachedBytes[6] = (byte) (GameCanvas.dayStarted ? 1 : 0);
        GameCanvas.cachedBytes[7] = (byte) (GameCanvas.newGame ? 1 : 0);
        // Stored as an offset from the year that resetSaveData assigns, so it fits a single byte.
        GameCanvas.cachedBytes[8] = (byte) (GameCanvas.currentYear - 2012);
        GameCanvas.cachedBytes[10] = GameCanvas.currentCode;
        // Pack the boolean flags into one byte
        byte b = (byte) (GameCanvas.slotFilledA ? 1 : 0);
        if (GameCanvas.slotFilledB) {
            // Bit layout of byte 11: slotFilledA 0x1, slotFilledB 0x2, slotFilledC 0x4, extraFlag
            // 0x8, hardMode 0x10, cheatsEnabled 0x20, gameOver2 0x40.
            b |= 0x2;
        }
        if (GameCanvas.slotFilledC) {
            b |= 0x4;
        }
        if (GameCanvas.extraFlag) {
            b |= 0x8;
        }
        if (GameCanvas.hardMode) {
            b |= 0x10;
        }
        if (GameCanvas.gameOver2) {
            b |= 0x40;
        }
        if (GameCanvas.cheatsEnabled) {
            b |= 0x20;
        }
        GameCanvas.cachedBytes[11] = b;
        GameCanvas.cachedBytes[12] = (byte) (GameCanvas.canMatch ? 1 : 0);
        GameCanvas.cachedBytes[13] = (byte) GameCanvas.randomSeed;
        // Each short array occupies a fixed range: slotFlags 96 shorts at 14..205, savedRows 260
        // at 206..725, codeWords 160 at 726..1045, codeLengths 160 at 1046..1365 and branchBounds
        // 16 at 1366..1397.
        for (byte b2 = 0; b2 < 96; ++b2) {
            writeShort(GameCanvas.cachedBytes, 14 + (b2 << 1), GameCanvas.slotFlags[b2]);
        }
        for (int i = 0; i < 260; ++i) {
            writeShort(GameCanvas.cachedBytes, 206 + (i << 1), GameCanvas.savedRows[i]);
        }
        for (int j = 0; j < 160; ++j) {
            writeShort(GameCanvas.cachedBytes, 726 + (j << 1), GameCanvas.codeWords[j]);
        }
        for (int k = 0; k < 160; ++k) {
            writeShort(GameCanvas.cachedBytes, 1046 + (k << 1), GameCanvas.codeLengths[k]);
        }
        for (int l = 0; l < 16; ++l) {
            writeShort(GameCanvas.cachedBytes, 1366 + (l << 1), GameCanvas.branchBounds[l]);
        }
        // Bytes 1398..1402 hold the first five tailBytes entries; resultX starts at 1403, so the
        // sixth is not stored and keeps its initial value.
        System.arraycopy(GameCanvas.tailBytes, 0, GameCanvas.cachedBytes, 1398, 5);
        for (int n = 0; n < GameCanvas.resultX.length; ++n) {
            writeShort(GameCanvas.cachedBytes, 1403 + (n << 1), GameCanvas.resultX[n]);
        }
        for (int n2 = 0; n2 < GameCanvas.resultY.length; ++n2) {
            writeShort(GameCanvas.cachedBytes, 1415 + (n2 << 1), GameCanvas.resultY[n2]);
        }
        for (byte b3 = 0; b3 < 20; ++b3) {
            GameCanvas.cachedBytes[b3 + 1419] = (byte) GameCanvas.rowValuesA[b3];
        }
        for (byte b4 = 0; b4 < 32; ++b4) {
            GameCanvas.cachedBytes[b4 + 1439] = (byte) GameCanvas.flagSlots[b4];
        }
        for (byte b5 = 0; b5 < 14; ++b5) {
            GameCanvas.cachedBytes[b5 + 1471] = (byte) GameCanvas.rankSlots[b5];
        }
        // moveScores starts at 1485 and pairCounts at 2253, which leaves room for 384 shorts of
        // moveScores.
        for (int b6 = 0; b6 < GameCanvas.moveScores.length; ++b6) {
            writeShort(GameCanvas.cachedBytes, 1485 + (b6 << 1), GameCanvas.moveScores[b6]);
        }
        for (int n3 = 0; n3 < GameCanvas.pairCounts.length; ++n3) {
            writeShort(GameCanvas.cachedBytes, 2253 + (n3 << 1), GameCanvas.pairCounts[n3]);
        }
        GameCanvas.cachedBytes[2271] = GameCanvas.fieldSize;
        for (byte b7 = 0; b7 < GameCanvas.bonusBytes.length; ++b7) {
            GameCanvas.cachedBytes[b7 + 2272] = GameCanvas.bonusBytes[b7];
        }
        writeShort(GameCanvas.cachedBytes, 2280, GameCanvas.cursorPos);
        GameCanvas.cachedBytes[2282] = (byte) GameCanvas.currentCard;
        GameCanvas.cachedBytes[2283] = (byte) GameCanvas.roundCount;
        GameCanvas.cachedBytes[2284] = (byte) GameCanvas.moveCount;
        GameCanvas.cachedBytes[2285] = (byte) GameCanvas.lives;
        writeInt(GameCanvas.cachedBytes, 2286, GameCanvas.baseHp);
        writeInt(GameCanvas.cachedBytes, 2290, GameCanvas.bestTime);
        writeInt(GameCanvas.cachedBytes, 2294, GameCanvas.balance);
        for (byte b8 = 0; b8 < GameCanvas.inventory.length; ++b8) {
            GameCanvas.cachedBytes[b8 + 2298] = GameCanvas.inventory[b8];
        }
        GameCanvas.cachedBytes[2321] = (byte) MenuScreen.activeSlot;
        for (byte b9 = 0; b9 < 48; ++b9) {
            GameCanvas.cachedBytes[b9 + 2322] = GameCanvas.hintBuffer[b9];
        }
        for (byte b10 = 0; b10 < 3; ++b10) {
            GameCanvas.cachedBytes[b10 + 2379] = GameCanvas.gameDataA[b10];
        }
        for (byte b11 = 0; b11 < 3; ++b11) {
            GameCanvas.cachedBytes[b11 + 2382] = GameCanvas.gameDataB[b11];
        }
        // Stored inverted: 0 means sound is on, 1 means off; byte 2420 stores bonusEnabled the
        // same way.
        GameCanvas.cachedBytes[2385] = (byte) (GameCanvas.soundEnabled ? 0 : 1);
        writeShort(GameCanvas.cachedBytes, 2386, GameCanvas.overrideFlag);
        for (byte b12 = 0; b12 < 4; ++b12) {
            GameCanvas.cachedBytes[b12 + 2388] = GameCanvas.moveLog[b12];
        }
        GameCanvas.cachedBytes[2392] = (byte) (GameCanvas.gameOver ? 1 : 0);
        GameCanvas.cachedBytes[2393] = (byte) MenuScreen.stageId;
        GameCanvas.cachedBytes[2394] = (byte) (MenuScreen.toolActive ? 1 : 0);
        GameCanvas.cachedBytes[2395] = (byte) (MenuScreen.hintsEnabled ? 1 : 0);
        GameCanvas.cachedBytes[2396] = (byte) MenuScreen.progress;
        writeInt(GameCanvas.cachedBytes, 2405, GameCanvas.panelWidth);
        // Stores time elapsed since MenuScreen.timeBase rather than the raw clock value.
        writeInt(GameCanvas.cachedBytes, 2409, GameCanvas.clock - MenuScreen.timeBase);
        for (byte b13 = 0; b13 < 3; ++b13) {
            GameCanvas.cachedBytes[b13 + 2417] = GameCanvas.accentColors[b13];
        }
        // Some offsets are written out of ascending order; each write sets only its own bytes, so
        // the later writes simply fill the gaps.
        GameCanvas.cachedBytes[2421] = (byte) MenuScreen.stageId;
        GameCanvas.cachedBytes[2420] = (byte) (GameCanvas.bonusEnabled ? 0 : 1);
        writeInt(GameCanvas.cachedBytes, 2290, bestTime);
        GameCanvas.cachedBytes[2378] = MenuScreen.markerByte;
        writeInt(GameCanvas.cachedBytes, 2370, MenuScreen.recordValue);
        writeInt(GameCanvas.cachedBytes, 2374, MenuScreen.recordExtra);
    }

    /**
     * Restores every save-slot field to its starting value and regenerates the code tables;
     * syncSaveSlot packs the result immediately afterwards.
     */
    public static void resetSaveData() {
        GameCanvas.emptyCode = -1;
        MenuScreen.startFlag = true;
        GameCanvas.curMonth = 0;
        GameCanvas.dialogState = 0;
        GameCanvas.currentYear = 2012;
        GameCanvas.dayStarted = false;
        GameCanvas.hardMode = false;
        GameCanvas.gameOver2 = false;
        GameCanvas.newGame = true;
        // newGame ends up false only when levelA is at least 10 and currentCard at least 16.
        if (GameCanvas.levelA >= 10 && GameCanvas.currentCard >= 16) {
            GameCanvas.newGame = false;
        }
        GameCanvas.cheatsEnabled = false;
        GameCanvas.slotFilledA = false;
        GameCanvas.slotFilledB = false;
        GameCanvas.slotFilledC = false;
        GameCanvas.canMatch = true;
        for (int i = 0; i < GameCanvas.savedRows.length; ++i) {
            // Identity order: entry i holds i.
            GameCanvas.savedRows[i] = (short) i;
        }
        fillShorts(GameCanvas.rowValuesA, (short) -1);
        fillShorts(GameCanvas.flagSlots, (short) -1);
        // Sixteen ascending bounds written as 16 shorts at offset 1366 of the save record.
        GameCanvas.branchBounds = new short[]{0, 2, 44, 53, 86, 98, 128, 160, 168, 177, 204, 205, 220, 221, 240, 241};
        fillShorts(GameCanvas.moveScores, (short) 0);
        fillShorts(GameCanvas.slotFlags, (short) -1);
        fillShorts(GameCanvas.pairCounts, (short) 0);
        fillBytes(GameCanvas.bonusBytes, (byte) 0);
        GameCanvas.fieldSize = 0;
        GameCanvas.cursorPos = 0;
        GameCanvas.codeLengths[0] = 7;
        GameCanvas.codeLengths[16] = 45;
        GameCanvas.codeLengths[32] = 95;
        GameCanvas.codeLengths[48] = 129;
        GameCanvas.codeLengths[64] = 169;
        GameCanvas.codeLengths[80] = 209;
        // buildCodeWords reads codeLengths[128] as the code it reserves for slot 128, so these
        // assignments must come before the call below.
        GameCanvas.codeLengths[128] = 0;
        GameCanvas.codeLengths[129] = 1;

        buildCodeWords();

        GameCanvas.roundCount = 0;
        GameCanvas.moveCount = 0;
        GameCanvas.lives = 0;
        GameCanvas.baseHp = 0;
        GameCanvas.bestTime = 0;
        GameCanvas.panelWidth = 0;
        GameCanvas.balance = 0;
        for (int j = 0; j < GameCanvas.inventory.length; ++j) {
            GameCanvas.inventory[j] = 0;
        }
        fillBytes(GameCanvas.hintBuffer, (byte) -1);
        fillBytes(GameCanvas.gameDataA, (byte) -1);
        fillBytes(GameCanvas.gameDataB, (byte) -1);
        fillBytes(GameCanvas.moveLog, (byte) -1);
        GameCanvas.soundEnabled = false;
        GameCanvas.overrideFlag = -1;
        GameCanvas.gameOver = false;
        MenuScreen.toolActive = false;
        MenuScreen.hintsEnabled = true;
        MenuScreen.progress = 0;
        GameCanvas.randomSeed = randomRange(0, 16);
        fillBytes(GameCanvas.accentColors, (byte) 0);
    }

    /**
     * Rebuilds codeWords from the group tables. Rows 0..7 each get 16 codes, and the 32 entries at
     * 128 become an 8 by 4 table arranged by Board.arrangeCodes and a column pass that mixes group
     * halves. randomRange supplies the random picks, so each call can give a different layout.
     */
    public static void buildCodeWords() {
        final short[] sourceRow = new short[32];
        for (byte b = 0; b < 8; ++b) {
            final byte b2 = b;
            final short[] array = sourceRow;
            // Rows 5, 6 and 7 copy 16 values straight from groups 10, 11 and 12 (b2 + 5).
            if (b2 >= 5) {
                copyRowValues(array, b2 + 5, false);
                for (int i = 0; i < 16; ++i) {
                    GameCanvas.codeWords[(b2 << 4) + i] = array[i];
                }
            }
            else {
                // Rows 0..4 take 8 values from the even group 2*b2, then 6 random distinct ones
                // from the same group, then 2 from the odd group 2*b2 + 1.
                copyRowValues(array, b2 << 1, false);
                for (int j = 0; j < 8; ++j) {
                    GameCanvas.codeWords[(b2 << 4) + j] = array[j];
                }
                // Add six distinct random codes from the group
                for (int k = 0; k < 6; ++k) {
                    int n;
                    if (b2 >= 5) {
                        n = randomRange(0, GameCanvas.groupSizes[b2 + 5] - 1) + GameCanvas.baseValues[b2 + 5];
                    }
                    else {
                        n = randomRange(0, GameCanvas.groupSizes[b2 << 1] - 1) + GameCanvas.baseValues[b2 << 1];
                    }
                    boolean b3 = false;
                    // Checks the 8 copied values plus the k random ones already placed; on a match
                    // k is decremented, so the same position is drawn again.
                    for (int l = 0; l < k + 8; ++l) {
                        if (GameCanvas.codeWords[(b2 << 4) + l] == (short) n) {
                            b3 = true;
                        }
                    }
                    if (b3) {
                        --k;
                    }
                    else {
                        GameCanvas.codeWords[(b2 << 4) + 8 + k] = (short) n;
                    }
                }
                copyRowValues(array, (b2 << 1) + 1, false);
                // Positions 14 and 15 of each of rows 0..4 take the first two values of the odd
                // group.
                GameCanvas.codeWords[(b2 << 4) + 14] = array[0];
                GameCanvas.codeWords[(b2 << 4) + 15] = array[1];
            }
        }
        // Placeholder values 0..31; every position is overwritten by the group pass below.
        for (int n2 = 0; n2 < 32; ++n2) {
            GameCanvas.codeWords[n2 + 128] = (short) n2;
        }
        final short[] sourceRow2 = sourceRow;
        // Per-group counts that sum to 32; together with slot 128 and the one decrement below,
        // exactly 32 entries are filled.
        final byte[] array2 = {6, 5, 6, 5, 5, 5};
        GameCanvas.codeWords[128] = GameCanvas.codeLengths[128];
        byte b5 = 1;
        for (byte b6 = 0; b6 < 6; ++b6) {
            copyRowValues(sourceRow2, b6 << 1, false);
            // The group containing the reserved code gives one value fewer, since that code
            // already sits at slot 128. For example, if getGroupHalf returns 0 for it, group 0
            // fills 129..133, then the following groups fill 134..138, 139..144, 145..149,
            // 150..154 and 155..159.
            if (getGroupHalf(GameCanvas.codeLengths[128]) == b6) {
                final int n3 = b6;
                --array2[n3];
            }
            int n4 = 0;
            for (int n5 = 0; n5 < array2[b6]; ++n5) {
                // Skips the reserved code so that it appears only at slot 128.
                while (GameCanvas.codeLengths[128] == sourceRow2[n4]) {
                    ++n4;
                }
                GameCanvas.codeWords[b5 + 128 + n5] = sourceRow2[n4];
                ++n4;
            }
            b5 += array2[b6];
        }
        final short[] array3 = new short[32];
        System.arraycopy(GameCanvas.codeWords, 128, array3, 0, 32);
        final short[] array4 = new short[32];
        final short[] array5 = new short[8];
        final byte[] array6 = new byte[8];
        final byte[] array7 = new byte[32];
        // array4[n] for n 0..4 is the savedRows entry at the start of group 2n; for n 1 that is
        // savedRows[groupSizes[0] + groupSizes[1]].
        for (int n6 = 0; n6 < 5; ++n6) {
            short n7 = 0;
            for (int n8 = 0; n8 < n6 << 1; ++n8) {
                n7 += (short) GameCanvas.groupSizes[n8];
            }
            array4[n6] = GameCanvas.savedRows[n7];
        }
        KeyInput.mergeTopEntries(array4, array3, array6, array7, array5, 5, 2);
        KeyInput.mergeTopEntries(array4, array3, array6, array7, array5, 8, 7);
        KeyInput.mergeTopEntries(array4, array3, array6, array7, array5, 16, 7);
        KeyInput.mergeTopEntries(array4, array3, array6, array7, array5, 24, 7);
        // Fill the remaining columns, preferring an unused code from another group half than the first column's
        int n9 = 0;
        for (int n10 = 0; n10 < 4; ++n10) {
            for (int n11 = 0; n11 < 8; ++n11) {
                if (n10 == 0) {
                    array3[(n11 << 2) + n10] = array4[n11];
                }
                else {
                    int n12 = n11;
                    // Odd columns visit the rows in reverse, from 7 down to 0.
                    if ((n10 & 0x1) != 0x0) {
                        n12 = 7 - n11;
                    }
                    boolean b7 = true;
                    int n15 = 0;
                    for (int n16 = 0; n16 < 8; ++n16) {
                        if ((n9 & 1 << 8 * (n10 - 1) + n16) == 0x0) {
                            final short n17 = array4[(n10 << 3) + n16];
                            n15 = n16;
                            // Takes the first unused candidate whose group half differs from the
                            // row's column-0 value; if none does, the code after the loop falls
                            // back to the last unused candidate scanned.
                            if (getGroupHalf(n17) != getGroupHalf(array4[n12])) {
                                array3[(n12 << 2) + n10] = n17;
                                n9 |= 1 << 8 * (n10 - 1) + n16;
                                b7 = false;
                                break;
                            }
                        }
                    }
                    if (!b7) {
                        continue;
                    }
                    array3[(n12 << 2) + n10] = array4[(n10 << 3) + n15];
                    n9 |= 1 << 8 * (n10 - 1) + n15;
                }
            }
        }
        // Writes the finished 8 by 4 table back over entries 128..159.
        System.arraycopy(array3, 0, GameCanvas.codeWords, 128, 32);
    }

    /**
     * Moves one 64-byte block between workBuffer and blockStore; b true stores workBuffer into the
     * block, false loads the block into workBuffer.
     */
    public static void copyBlockBuffer(final int n, final boolean b, final int n2) {
        if (GameCanvas.blockStore == null) {
            GameCanvas.blockStore = new byte[4608];
        }
        int n3 = 0;
        // The kind n picks a base block index: 1 gives 13, 2 gives 61, 3 gives 0, 4 gives 24, and
        // any other value gives 0. For example n 2 with n2 3 is block 64, bytes 4096..4159; the
        // block index must stay below 72.
        switch (n) {
            case 1: {
                n3 = n2 + 13;
                break;
            }
            case 2: {
                n3 = n2 + 61;
                break;
            }
            case 3: {
                n3 = n2;
                break;
            }
            case 4: {
                n3 = n2 + 24;
                break;
            }
        }
        if (b) {
            for (int i = 0; i < 64; ++i) {
                GameCanvas.blockStore[(n3 << 6) + i] = GameCanvas.workBuffer[i];
            }
        }
        else {
            for (int j = 0; j < 64; ++j) {
                GameCanvas.workBuffer[j] = GameCanvas.blockStore[(n3 << 6) + j];
            }
        }
    }

    /**
     * Decodes code entry index into eight (kind, value) pairs in cellFlags, adjusting them by the
     * size of group n. When b2 is false it may also set the slot flags or moveLog[2].
     */
    public static void decodeBlock(int index, final int n, boolean b, final boolean b2) {
        try {
            GameCanvas.currentCode = GameCanvas.offsetTable[index];
            final byte[] array = new byte[8];
            // Each code entry is 8 bytes at index * 8 in codeTable.
            System.arraycopy(GameCanvas.codeTable, index << 3, array, 0, 8);
            for (int i = 0; i < 8; ++i) {
                // The top two bits give the kind (0..3) and the low six give the value (0..63);
                // the mask clears sign extension, so byte 0x85 gives kind 2 and value 5.
                GameCanvas.cellFlags[i << 1] = (byte) (array[i] >> 6 & 0x3);
                GameCanvas.cellFlags[(i << 1) + 1] = (byte) (array[i] & 0x3F);
                // Keeps the original kind and value; every test below uses these, not the pair as
                // already modified.
                final byte b3 = GameCanvas.cellFlags[i << 1];
                final byte b4 = GameCanvas.cellFlags[(i << 1) + 1];
                if (GameCanvas.groupSizes[n] > 20 && b3 == 1) {
                    // The cap is (groupSizes[n] - 20) * 2, since shift binds looser than minus;
                    // with group size 23 the cap is 6, so currentCode 4 adds 4 and currentCode 9
                    // adds 6.
                    if (GameCanvas.currentCode <= GameCanvas.groupSizes[n] - 20 << 1) {
                        final byte[] cellFlags = GameCanvas.cellFlags;
                        final int n2 = (i << 1) + 1;
                        cellFlags[n2] += GameCanvas.currentCode;
                    }
                    else {
                        final byte[] cellFlags2 = GameCanvas.cellFlags;
                        final int n3 = (i << 1) + 1;
                        cellFlags2[n3] += GameCanvas.groupSizes[n] - 20 << 1;
                    }
                }
                // A kind-0 value in 2..cap+1 turns into a kind-1 pair: currentCode becomes value -
                // 1 and the value is replaced from deltaTable. With cap 6, value 4 sets
                // currentCode to 3 and reads deltaTable[2].
                if (GameCanvas.groupSizes[n] > 20 && b3 == 0 && b4 <= (GameCanvas.groupSizes[n] - 20 << 1) + 1 && b4 >= 2 && GameCanvas.currentCode <= GameCanvas.groupSizes[n] - 20 << 1) {
                    GameCanvas.currentCode = (byte) (b4 - 1);
                    GameCanvas.cellFlags[(i << 1) + 1] = GameCanvas.deltaTable[GameCanvas.currentCode - 1];
                    GameCanvas.cellFlags[i << 1] = 1;
                }
                // Kind-1 values at or above (groupSizes[n] - 1) * 2 are cleared to an empty (0, 0)
                // pair.
                if (b3 == 1 && b4 >= GameCanvas.groupSizes[n] - 1 << 1) {
                    GameCanvas.cellFlags[i << 1] = 0;
                    GameCanvas.cellFlags[(i << 1) + 1] = 0;
                }
                if (b3 == 2 && n >= 6 && b4 == 2) {
                    GameCanvas.cellFlags[i << 1] = 0;
                    GameCanvas.cellFlags[(i << 1) + 1] = 0;
                }
                // Only entries 0..2 outside b2 mode raise a slot flag: value 0, 1 or 2 selects
                // slot A, B or C, and only while tokenCount is below that slot's layoutTable
                // threshold.
                if (!b2 && index <= 2 && b3 == 2 && b4 < 3 && GameCanvas.tokenCount < GameCanvas.layoutTable[n * 3 + b4]) {
                    switch (b4) {
                        case 0: {
                            GameCanvas.slotFilledA = true;
                            break;
                        }
                        case 1: {
                            GameCanvas.slotFilledB = true;
                            break;
                        }
                        case 2: {
                            GameCanvas.slotFilledC = true;
                            break;
                        }
                    }
                }
                // Records -2 in moveLog[2] when a kind-3 cell appears with b set and canMatch
                // false.
                if (!b2 && b && !GameCanvas.canMatch && b3 == 3) {
                    GameCanvas.moveLog[2] = -2;
                }
                // This comes after the slot-flag step, so for groups 10 and up the flag is still
                // raised before the pair is cleared; any exception in the loop leaves the
                // remaining cells undecoded.
                if (b3 == 2 && b4 < 3 && n >= 10) {
                    GameCanvas.cellFlags[i << 1] = 0;
                    GameCanvas.cellFlags[(i << 1) + 1] = 0;
                }
            }
        }
        catch (Exception ex) {}
    }

    /*
     * Runs a season of slots and a tournament on static state. drawMonthPanel draws six day cells from
     * the slot pairs in cellFlags and the results saved in moveScores. setSlot reads one slot pair
     * into boardMode and rowsLeft and acts on it. searchNextSlot and probeNextCell scan later slots
     * and months, then call decodeBlock again for the current month. matchCells settles one match,
     * either at random or from MenuScreen.statHistory, and updates cardRankTable and the workBuffer
     * log; runRound pairs cells for the group and knockout phases. playTrack and stopTrack share one
     * Player, and every field is shared, so each call overwrites what the last one left.
     */

  public
  static void drawMonthPanel(int selectedDay, int gameMode) {
    // These hold the two cell codes of the last drawn result, so they start at zero for each
    // panel.
    saveSlot = 0;
    dirtyMask = 0;
    int nchar = 5329490;
    GameCanvas.drawWindow(1, 41, 238, 247, nchar);
    GameCanvas.drawBorder(2, 42, 236, 245);

    // Two columns of three rows: x = 4 + (i % 2) * 124 and y = 56 + (i / 2) * 70, so i = 3 lands
    // at 128, 126. Only the selected cell gets a different last argument.
    for (int i = 0; i < 6; i++) {
      if (selectedDay == i) {
        GameCanvas.drawOutline(4 + i % 2 * 124, 56 + i / 2 * 70, 15667730);
      } else {
        GameCanvas.drawOutline(4 + i % 2 * 124, 56 + i / 2 * 70, 4079167);
      }
    }

    if (showLeft) {
      panels[2].drawFrame(graphics, 30, 114, 47, 0);
    }
    if (showRight) {
      panels[2].drawFrame(graphics, 31, 113, 262, 0);
    }
    int next;
    // next keeps the unfolded day, so the loop still steps by one after day is folded back below
    // 8. With pageOffset 5 the days run 5, 6, 7, 0, 1, 2. decodeBlock runs again for each folded
    // day.
    for (int day = pageOffset; day < 6 + pageOffset; day = next + 1) {
      int cell = day - pageOffset;
      next = day;
      // days past the eighth belong to the following month
      if (day >= 8) {
        day -= 8;
        gameMode = shownPageIndex + 1;
        decodeBlock(gameMode, levelA, true, false);
      }
      setSlot(day, true, gameMode, 0, -1);
      // Builds MM/DD with leading zeros. The month shown is (gameMode + 6) % 12 + 1, so gameMode 0
      // shows 07, 5 shows 12 and 6 shows 01.
      String dateText = new StringBuffer().append((gameMode + 6) % 12 + 1 < 10 ? "0" : "").
          append((gameMode + 6) % 12 + 1).append("/").append(monthDays[day] < 10 ? "0" : "").
          append(monthDays[day]).toString();
      drawTextWidth(graphics, dateText, 10 + cell % 2 * 124 + 10, 69 + (cell >> 1) * 70 + 8 - 13, 0, 1, 1);

      if (boardMode != 0) {
        // A cell is drawn locked when it is at or after the current position (a later month, or
        // the same month with dialogState <= day). Mode 3 from levelA 6 up is also locked.
        if (gameMode >= curMonth && (gameMode != curMonth || dialogState <= day) ||
            levelA >= 6 && boardMode == 3) {
          KeyInput.drawHighlight(cell);
        } else if (moveScores[(gameMode << 5) + (day << 2)] != -2 || extraFlag && boardMode == 4) {
          saveSlot = (short) moveScores[(gameMode << 5) + (day << 2)];
          dirtyMask = (short) moveScores[(gameMode << 5) + (day << 2) + 1];
          drawCells(graphics, saveSlot, 10 + cell % 2 * 124 + 7, 69 + (cell >> 1) * 70 + 25);
          drawCells(graphics, dirtyMask, 10 + cell % 2 * 124 + 60, 69 + (cell >> 1) * 70 + 25);
          drawTextWidth(graphics, new StringBuffer().append(moveScores[(gameMode << 5) + (day << 2) + 2]).append(":").append(moveScores[(gameMode << 5) + (day << 2) + 3]).toString(), 10 + cell % 2 * 124 + 41, 69 + (cell >> 1) * 70 + 27, 0, 2, 1);
          drawTextWidth(graphics, describeCityAction(saveSlot), 10 + cell % 2 * 124 + 7 + 7, 69 + (cell >> 1) * 70 + 40, 0, 2, 2);
          drawTextWidth(graphics, describeCityAction(dirtyMask), 10 + cell % 2 * 124 + 60 + 7, 69 + (cell >> 1) * 70 + 40, 0, 2, 2);
        }
      }

      // The label is skipped for mode 0, for mode 3 from levelA 11 and for mode 4 above levelA 10.
      if ( (boardMode != 0 && (levelA < 11 || boardMode != 3) && (levelA <= 10 || boardMode != 4))) {
        String tstr = wrapText(getString(slotLabels[boardMode]), 0, 114);
        measureText(tstr, 10 + cell % 2 * 124 + 10 + 37, 69 + (cell >> 1) * 70 + 8 + 3, 10, 2, 1);
      }

      if (selectedDay == cell) {
        // Only the selected cell sets these. canPlay holds for modes 1 to 3 but not for mode 3
        // from levelA 11, and markToday only for a future slot in mode 0 with gameMode 0.
        canPlay = boardMode != 0 && boardMode != 5 && boardMode != 4;

        if (levelA >= 11 && boardMode == 3) {
          canPlay = false;
        }
        markToday = (gameMode > curMonth || gameMode == curMonth && dialogState < day) &&
            boardMode == 0 && gameMode == 0;
      }

    }
    // gameMode may have moved on to the next month while folded days were drawn, so the page
    // number follows the last month drawn.
    MenuScreen.showHint(markToday ? 630 : 932);
    MenuScreen.popupShown = true;
    MenuScreen.popupResult = gameMode + 1;
    MenuScreen.popupTimer = 12;
  }

  public
  static void searchNextSlot() {
    foundIndex = -1;
    if (gameOver) {
      return;
    }
    int month = curMonth;
    int playerColor = dialogState;

    if (month == 11) {
      return;
    }

    // setSlot with isActStart -2 only sorts the slot into a mode and returns. Months scan from the
    // current slot forward, and month 11 is never scanned. Example: curMonth 3, dialogState 6, a
    // hit at month 4 slot 1 gives (1 << 3) + (1 - 6) = 3.
    while (foundIndex == -1) {
      boolean foundflg = false;

      decodeBlock(month, levelA, false, false);

      for (; playerColor < 8; playerColor++) {
        setSlot(playerColor, false, month, 1, -2);
        int slotMode = boardMode;
        if (KeyInput.isInputBlocked()) {
          foundIndex = ( (month - curMonth) << 3) + (playerColor - dialogState);
          foundflg = true;
          break;
        }
      }
      if (foundflg) {
        break;
      }

      month++;
      playerColor = 0;
      if (month >= 11) {
        break;
      }

    }
    // Scanning decoded other months, so the current month is decoded again. boardMode and rowsLeft
    // keep the values of the last slot probed.
    decodeBlock(curMonth, levelA, false, false);

  }

  public
  static void probeNextCell() {
    if (gameOver) {
      return;
    }
    foundValue = -1;
    pendingIndex = -1;
    int i = curMonth;
    int m = dialogState;

    // Slot 8 is past the last of eight slots, so the scan starts at slot 0 of the next month.
    if (m == 8) {
      m = 0;
      i++;
    }

    if (curMonth == 1 && i == 0) {
      i = 1;
      m = 2;
    }

    if (i == 11) {
      return;
    }

    // the search below overwrites the cell codes, so keep a copy
    System.arraycopy(cellCodes, 0, cellBackup, 0, 32);

    // Each slot gets full processing with preview false. The scan stops at the first slot after
    // which pendingIndex is no longer -1 and takes the cell code at that index.
    while (foundValue == -1) {
      boolean foundflg = false;

      decodeBlock(i, levelA, false, false);

      for (; m < 8; m++) {
        setSlot(m, false, i, 0, -1);
        if (pendingIndex != -1) {
          foundValue = cellCodes[pendingIndex];
          foundflg = true;
          break;
        }
      }
      if (foundflg) {
        break;
      }

      i++;
      m = 0;
      if (i >= 11) {
        break;
      }

    }

    // Puts back the 32 codes saved before the scan, then decodes the current month again.
    System.arraycopy(cellBackup, 0, cellCodes, 0, 32);
    decodeBlock(curMonth, levelA, false, false);
  }

  /**
   * Loads the slot's pair into boardMode and rowsLeft and keeps the previous mode in activeIndex.
   * isActStart -2 only sorts the mode: 0 becomes 4 when the value is 1, or 5 when slotFlags has an
   * entry, unless foOpenFlag is 2. foOpenFlag 1 clears the score table and stops, and 2 stops. Any
   * other isActStart stops unless it equals the mode. Any exception, such as a slot past
   * cellFlags, ends the call silently.
   */
  public static void setSlot(int slot, boolean preview, int gameMode, int foOpenFlag, int isActStart) {
    try {
      activeIndex = boardMode;
      boardMode = cellFlags[slot << 1];
      rowsLeft = cellFlags[ (slot << 1) + 1];

      if (isActStart == -2) {
        if (foOpenFlag != 2) {
          if (boardMode == 0) {
            if (rowsLeft == 1) {
              boardMode = 4;
              return;
            } else if (slotFlags[ (gameMode << 3) + slot] != -1) {
              boardMode = 5;
              return;
            }

          }
        }

        return;
      }

      if (foOpenFlag == 1) {
        initScoreRows();
        return;
      } else if (foOpenFlag == 2) {
        return;
      }
      if (isActStart != -1 && boardMode != isActStart) {
        return;
      }

      // Score rows are set up again only when the mode changes between calls.
      if (activeIndex != boardMode) {
        initScoreRows();
      }

      playerAtHome = true;
      if (boardMode == 0) {

        if (rowsLeft == 1) {
          boardMode = 4;
        } else {
          if (slotFlags[ (gameMode << 3) + slot] != -1) {
            boardMode = 5;
            maxValue = slotFlags[ (gameMode << 3) + slot];
            if (!preview) {
              // Counts the non -1 slotFlags entries from index 0 through this slot. fillCount is
              // never reset here, so it grows with each call.
              for (int i = 0; i <= (gameMode << 3) + slot; i++) {
                if (slotFlags[i] != -1) {
                  fillCount++;
                }
              }
            }
          }
        }

        if (!preview && boardMode != 0) {
          // stage is levelA >> 1 below 10 and levelA - 5 from 10, so levelA 7 gives 3 and levelA
          // 12 gives 7. Mode 4 passes stage, other modes pass rowsLeft.
          int stage = levelA >> 1;
          if (levelA >= 10) {
            stage = levelA - 5;
          }
          setScreenState(boardMode, (boardMode == 4) ? stage : rowsLeft);
        }
      } else if (boardMode == 1) {
        playerAtHome = false;

        // A preview rebuilds the row from boardCells and does not decode the block. playerAtHome
        // ends up true only when rowsLeft reaches columnCount.
        if (! (preview)) {
          setLayout(levelA, false, false);
        } else {
          copyRowValues(boardCells, levelA, false);
          findValueIndex(32, boardCells);
        }

        KeyInput.toLevelBucket(rowsLeft);
        if (rowsLeft >= columnCount) {
          playerAtHome = ! (playerAtHome);
        }

      } else if ((boardMode == 2 || boardMode == 3) && !preview) {
        setScreenState(boardMode, rowsLeft);
      }

      if (KeyInput.isInputBlocked()) {
        inPlay = true;
        // In month 11, slots 1, 6 and 7 show a message and return before inPlay is final for the
        // caller.
        if (curMonth == 11 &&
            (dialogState == 1 || dialogState == 6 || dialogState == 7) && !preview) {
          MenuScreen.dispatchWithOffsets(53, 577, pendingIndex, -1, -1, -1, -1, -1, -1, boardMode);
          return;
        }
      } else {
        inPlay = false;
      }

      return;
    } catch (Exception ex) {
      return;
    }
  }

  public
  static byte toTrackIndex(int track) {
    // Only 8, 9 and 11 map to cached trackTable rows. -1 sends playTrack to read the track from a
    // resource.
    switch (track) {
      case 8:
      case 9:
      case 11: {
        return (byte) track;
      }
      default: {
        return -1;
      }
    }
  }

  public
  static void playTrack(int bgm) {
    loaded = false;
    // A request for track 0 while fadeLevel is -1 only records fadeLevel 0 and menuOffset 3;
    // paint counts menuOffset down and plays the track three frames later.
    if (bgm == 0 && fadeLevel == -1) {
      fadeLevel = bgm;
      menuOffset = 3;
      return;
    }

    if (bgm == -1) {
      return;
    }
    if (!forceRedraw) {
      return;
    }
    // Tracks 0 to 7 replace any other track; 12 and 13 stop a track numbered above 7.
    if ( (bgm <= 7 && bgm != currentTrack) ||
        ( (bgm == 12 || bgm == 13) && currentTrack > 7)) {
      stopTrack();
    }

    // 400 is Player.STARTED
    if (player != null &&
        ( (bgm > 7 && currentTrack > 7 && (System.currentTimeMillis() - trackStartTime < 1000) &&
         trackStartTime != -1) || (bgm > 7 && currentTrack == 10 && player.getState() == 400))) {
      return;
    }
    // A started player keeps playing when the current track is 0 to 7 or the request is 14 or
    // above.
    if (player != null && currentTrack != -1 && player.getState() == 400 &&
        (currentTrack <= 7 || bgm >= 14)) {
      return;
    }
    trackStartTime = System.currentTimeMillis();
    // Asking for the same track restarts the existing player and does not load the data again.
    if (bgm == currentTrack && player != null) {
      try {
        player.start();
      } catch (Exception exception) {
        exception.printStackTrace();
      }
      return;
    }
    stopTrack();
    // The cached row is used unless pendingReset is set. Otherwise the data comes from readBlock
    // between loadResource and closeResource, and a read failure is ignored.
    if (toTrackIndex(bgm) != -1 && pendingReset == false) {
      keyBuffer = trackTable[toTrackIndex(bgm)];
    } else {
      loadResource("/5");
      try {
        keyBuffer = readBlock(bgm);
      } catch (Exception exception) {

      }
      closeResource();
    }
    // pick the content type from the first byte of the data
    String contentType = "";
    // An unrecognised first byte leaves contentType empty.
    if (keyBuffer[0] == 'M') {
      contentType = "audio/midi";
    } else if ((keyBuffer[0]) == ((byte) (-1))) {
      contentType = "audio/mpeg";
    } else if (keyBuffer[0] == 'R') {
      contentType = "audio/x-wav";
    } else if (keyBuffer[0] == '#') {
      contentType = "audio/amr";
    }

    try {
      player = Manager.createPlayer(new ByteArrayInputStream(keyBuffer), contentType);
    } catch (Exception exception) {
      exception.printStackTrace();
    }
    // The data is dropped once a Player exists.
    keyBuffer = null;
    if (player != null && bgm >= 0) {
      try {
        // realize, prefetch and start run in the order the Player state model requires.
        player.realize();
        player.prefetch();
        player.start();
      } catch (Exception exception) {
        exception.printStackTrace();
      }
      currentTrack = bgm;
    }
  }

  public
  static void stopTrack() {
    if (player != null && currentTrack >= 0) {
      try {
        player.stop();
        player.deallocate();
        player.close();
        player = null;
      } catch (Exception exception) {
        exception.printStackTrace();
      }
      currentTrack = -1;
    }
  }

  /**
   * Plays one match between two cells.
   *
   * @return result in the low nibble (3 first side wins, 2 draw, 1 second side wins)
   *         and an outcome flag in the high nibble
   */
  protected static byte matchCells(
      int cellA, int cellB, boolean matchflg, boolean prettyflg,
      boolean cardDrawn, int colFlag) {

    // Both cells are filled, so the match is simulated.
    if (cellCodes[cellA] != emptyCode && cellCodes[cellB] != emptyCode) {
      lastMoveFailed = false;

      // Skips one log entry while a card is active and nothing has been logged since logStart.
      // That keeps logStart free for the player's own match, which the manual branch writes there.
      if (currentCard != -1 && logStart == logPos) {
        logPos++;
      }

      int[] rank = new int[2];
      rank[0] = cardRankTable[cellA][0];
      if (prettyflg) {
        rank[0] += 4;
      }
      rank[1] = cardRankTable[cellB][0];
      // left picks the stronger side; prettyflg adds 4 to the first side's rank before the
      // compare.
      int left = (rank[0] >= rank[1]) ? 0 : 1;

      int diff = rank[left] - rank[1 - left];
      int drawChance = 20;
      int proc;
      int base;
      // base is the stronger side's win band and drawChance the draw band after it. diff 5 gives
      // 45 and 20. diff 12 gives 66 and 14: rolls up to 66 give 3, up to 80 give 2, and only a
      // roll above 80 could give 1.
      if (diff <= 10) {
        proc = 0;
        base = 30 + diff * 3;
      } else if (diff <= 16) {
        proc = 1;
        drawChance = 20 - (diff - 10) * 3;
        base = 30 + diff * 3;
      } else {
        proc = 2;
        base = 80;
        drawChance = 0;
      }

      byte rsur;
      int r1;
      if ( (r1 = randomRange(1, 80)) <= base) {
        rsur = 3;
      } else if (r1 <= base + drawChance) {
        rsur = 2;
      } else {
        rsur = 1;
      }

      // rsur was worked out for the stronger side; 4 - rsur swaps 3 and 1 so the result is from
      // the first side's view.
      if (left == 1) {
        rsur = (byte) (4 - rsur);
      }

      int r1_name;
      int r1_point;
      // r1_point is the smaller score: 0 up to 80, 1 up to 160, 2 up to 170, 3 up to 172, and 4
      // above that.
      if ( (r1_name = randomRange(1, 173)) <= 80) {
        r1_point = 0;
      } else if (r1_name <= 160) {
        r1_point = 1;
      } else if (r1_name <= 170) {
        r1_point = 2;
      } else if (r1_name <= 172) {
        r1_point = 3;
      } else {
        r1_point = 4;
      }

      // Margins 7 and 8 need an r2 of 198 or more, which the 197 bound used for close ranks never
      // gives.
      int r2;
      if (proc == 2) {
        r2 = randomRange(1, 200);
      } else if (proc == 1) {
        r2 = randomRange(1, 199);
      } else {
        r2 = randomRange(1, 197);
      }

      int r2_name;
      if (r2 <= 80) {
        r2_name = 1;
      } else if (r2 <= 160) {
        r2_name = 2;
      } else if (r2 <= 180) {
        r2_name = 3;
      } else if (r2 <= 190) {
        r2_name = 4;
      } else if (r2 <= 194) {
        r2_name = 5;
      } else if (r2 <= 197) {
        r2_name = 6;
      } else if (r2 <= 199) {
        r2_name = 7;
      } else {
        r2_name = 8;
      }

      // The winner scores r1_point plus a margin of at least 1; in a draw both sides score
      // r1_point.
      int rank_master;
      if (rsur == 2) {
        rank_master = r1_point;
      } else {
        rank_master = r2_name + r1_point;
      }

      boolean superRank = false;
      int failed = 0;
      // A draw with no card drawn is always broken. The second test breaks it in some knockout
      // cases, when the new scores equal each side's index-7 total. Breaking it gives the stronger
      // side one more, so 1:1 becomes 2:1.
      if (rank_master == r1_point && !cardDrawn) {
        superRank = true;
      } else if ( ( (colFlag == 2 && rowsLeft > 5 && rowsLeft < 12) ||
          (colFlag == 1 && rowsLeft > 2)) && hasSelection &&
          (rsur >= 2 ? rank_master : r1_point) == cardRankTable[cellB][7] &&
          (rsur >= 2 ? r1_point : rank_master) == cardRankTable[cellA][7]) {
        superRank = true;
      }

      if (superRank) {
        rank_master++;
        if (rsur == 2) {
          rsur = (byte) (left == 0 ? 3 : 1);
        } else if (rank_master == r1_point) {
          rsur = 2;
        }
      }

      int conceded = (rsur == 3) ? r1_point : rank_master;

      // Each side's short at 5 and 6 gains its own score minus what it conceded, and index 7 gains
      // its own score.
      short ath = readShort(cardRankTable[cellA], 5);
      int bth = (rsur == 3) ? ath + (rank_master - r1_point) : ath + (r1_point - rank_master);
      writeShort(cardRankTable[cellA], 5, (short) bth);
      int atx = (rsur == 3) ? rank_master : r1_point;

      byte goalsBefore = cardRankTable[cellA][7];
      cardRankTable[cellA][7] = (byte) (goalsBefore + atx);

      short scoreB = readShort(cardRankTable[cellB], 5);
      int newScoreB = (rsur == 3) ? scoreB + (r1_point - rank_master) : scoreB + (rank_master - r1_point);
      writeShort(cardRankTable[cellB], 5, (short) newScoreB);

      int goalsB = (rsur == 3) ? r1_point : rank_master;
      cardRankTable[cellB][7] = (byte) (cardRankTable[cellB][7] + goalsB);

      workBuffer[logPos << 2] = (byte) cellA;
      workBuffer[ (logPos << 2) + 1] = (byte) cellB;
      workBuffer[ (logPos << 2) + 2] = (byte) ( (rsur == 3) ? rank_master : r1_point);
      workBuffer[ (logPos << 2) + 3] = (byte) ( (rsur == 3) ? r1_point : rank_master);

      if (MenuScreen.trackingMatch &&
          (cellA == MenuScreen.trackedCell || cellB == MenuScreen.trackedCell)) {
        MenuScreen.trackedCell = cellCodes[cellA];
        MenuScreen.trackedOpponent = cellCodes[cellB];
        // Packs the score as first << 4 plus second, so 3:1 becomes 49.
        MenuScreen.trackedScore = (workBuffer[ ( (logPos) << 2) + 2] << 4) +
            workBuffer[ (logPos << 2) + 3];
      }

      logPos++;

      if (hasSelection && ( (colFlag == 2 && rowsLeft > 5) ||
          (colFlag == 1 && rowsLeft > 2))) {
        // 1 when the first side's running difference is negative, or zero with goalsBefore not
        // above what it conceded; otherwise 3. It goes out in the high nibble, where runRound
        // reads 3 as the first side going through.
        failed = (readShort(cardRankTable[cellA], 5) <= 0) &&
            ( (readShort(cardRankTable[cellA], 5) != 0) || (goalsBefore <= conceded)) ? 1 : 3;
        KeyInput.clearSlotFlags(cellA, cellB);
      }

      return (byte) ( (failed << 4) | rsur);
    }

    // One cell is empty and no match is asked for. Nothing is logged, and the return is 3 when the
    // first cell is empty, else 1.
    if (!matchflg) {
      lastMoveFailed = true;
      return (byte) (cellCodes[cellA] == emptyCode ? 3 : 1);
    }

    // the player's own match: the score comes from GameState
    lastMoveFailed = false;
    if (midiEnabled) {
      // Overwrites MenuScreen.statHistory with fixed scores from blockTypes, 3 and 0 at level 3.
      cursorRow = blockTypes[level - 1];
      pendingCount = blockTypes[3 - level];
      int row = cursorRow;
      int count = pendingCount;
      MenuScreen.statHistory[0][0] = (short) cursorRow;
      MenuScreen.statHistory[1][0] = (short) pendingCount;
    }
    // Writes at the entry kept free at logStart and saves the codes and scores for drawMonthPanel.
    // curMonth 2 with dialogState 5 fills moveScores 84 to 87.
    logPos = logStart;
    workBuffer[logPos << 2] = (byte) cellA;
    moveScores[(curMonth << 5) + (dialogState << 2)] = cellCodes[cellA];
    workBuffer[ (logPos << 2) + 1] = (byte) cellB;
    moveScores[(curMonth << 5) + (dialogState << 2) + 1] = cellCodes[cellB];
    short ath = readShort(cardRankTable[cellA], 5);
    moveScores[(curMonth << 5) + (dialogState << 2) + 2] =
        (short) (workBuffer[ (logPos << 2) + 2] = (byte) MenuScreen.statHistory[0][0]);
    moveScores[(curMonth << 5) + (dialogState << 2) + 3] =
        (short) (workBuffer[ (logPos << 2) + 3] = (byte) MenuScreen.statHistory[1][0]);
    int scoreA = ath + (MenuScreen.statHistory[0][0] - MenuScreen.statHistory[1][0]);
    // The short is written by hand, high byte at 5 and low at 6, the same layout readShort reads.
    cardRankTable[cellA][5] = (byte) (scoreA >> 8);
    cardRankTable[cellA][6] = (byte) scoreA;
    byte goalsBefore = cardRankTable[cellA][7];
    cardRankTable[cellA][7] += (byte) MenuScreen.statHistory[0][0];
    int scoreB = readShort(cardRankTable[cellB], 5) +
        (MenuScreen.statHistory[1][0] - MenuScreen.statHistory[0][0]);
    cardRankTable[cellB][5] = (byte) (scoreB >> 8);
    cardRankTable[cellB][6] = (byte) scoreB;
    cardRankTable[cellB][7] += (byte) MenuScreen.statHistory[1][0];
    logPos++;
    moveResult = 0;
    if (hasSelection) {
      // Same rule as the simulated outcome flag. runRound also reads moveResult for matches where
      // no game was played.
      moveResult = readShort(cardRankTable[cellA], 5) <= 0 &&
          (readShort(cardRankTable[cellA], 5) != 0 ||
          goalsBefore <= (cellCodes[cellA] == emptyCode ? MenuScreen.statHistory[1][0] :
          MenuScreen.statHistory[0][0])) ? 1 : 3;
    }
    // The low nibble is playerSide, or 4 - playerSide when the first cell is filled.
    return (byte) (moveResult << 4 | (cellCodes[cellA] == emptyCode ? (int) playerSide : 4 - playerSide));
  }

  /**
   * logPos starts at 0 each round. Phases 0 to 2 play group pairings unless simulate is set, and
   * phases 3 to 6 play knockout pairs.
   */
  protected static void runRound(boolean simulate) {
    logPos = 0;
    int i, j;
    if (!simulate && phase < 3) {
      // group stage: two pairings in each group of four
      int slr = (phase << 1) + (returnPass ? 1 : 0);

      if (slr >= 3) {
        slr = 5 - slr;
      }
      for (i = 0; i < cellCount >> 2; i++) {
        int a = (returnPass) ? (i << 2) + slr + 1 : i << 2;
        int b = (returnPass) ? (i << 2) : (i << 2) + slr + 1;
        byte ke = matchCells(a, b, false, false, true, 2);
        // fx is from the first side's view, so index 5 - fx counts that side's win, draw or loss
        // and fx + 1 the other side's.
        int fx = ke & 0x0f;

        if (!lastMoveFailed) {
          cardRankTable[a][5 - fx] = (byte) (cardRankTable[a][5 - fx] + 1);
          cardRankTable[b][ (fx + 1)] = (byte) (cardRankTable[b][ (fx + 1)] + 1);

          if (fx == 3) {
            cardRankTable[a][1] += 3;
          } else if (fx == 2) {
            cardRankTable[a][1] += 1;
            cardRankTable[b][1] += 1;
          } else {
            cardRankTable[b][1] += 3;
          }
        }

        int c = (returnPass) ? (i << 2) + 3 - (slr >> 1) : (i << 2) + (4 - slr >> 1);
        int d = (returnPass) ? (i << 2) + (4 - slr >> 1) : (i << 2) + 3 - (slr >> 1);

        ke = matchCells(c, d, false, false, true, 2);
        fx = ke & 0x0f;
        if (!lastMoveFailed) {
          cardRankTable[c][5 - fx] = (byte) (cardRankTable[c][5 - fx] + 1);
          cardRankTable[d][ (fx + 1)] = (byte) (cardRankTable[d][ (fx + 1)] + 1);
          if (fx == 3) {
            cardRankTable[c][1] += 3;
          } else if (fx == 2) {
            cardRankTable[c][1] += 1;
            cardRankTable[d][1] += 1;
          } else {
            cardRankTable[d][1] += 3;
          }
        }

      }

      // After the last group pairing of the closing phase the group stage is finished, and the
      // round stops there.
      if (phase == 2 && returnPass && !finalRound) {
        buildPairTable();
        return;
      }

    }
    else if (phase < 7) {
      // knockout: each winner moves to its slot in the next round
      for (j = 0; j < powerOfTwo(6 - phase); j++) {
        // Pair j is read from cellBytes at frameOffsets[phase - 3] + 2j, and the winner goes to
        // frameOffsets[phase - 2] + j. Phase 6 writes through frameOffsets[4].
        byte first = cellBytes[frameOffsets[phase - 3] + (j << 1) + 1];
        byte second = cellBytes[frameOffsets[phase - 3] + (j << 1)];

        byte left = hasSelection ? first : second;
        byte right = hasSelection ? second : first;

        // A card counts as drawn unless difficulty2 is 3 and rowsLeft is 12. colFlag is 1 when
        // simulating and 2 otherwise.
        int res = matchCells(left, right, false, true, difficulty2 != 3 || rowsLeft != 12,
                             simulate ? 1 : 2);
        int nebu = (res & 0xf0) >> 4;

        // Winners are placed only when hasSelection is set; otherwise the next round's slots are
        // left as they were.
        if (nebu == 3) {
          if (!lastMoveFailed && hasSelection) {
            cellBytes[frameOffsets[phase - 2] + j] = (byte) (left);
          }
        } else {
          if (!lastMoveFailed && hasSelection) {
            cellBytes[frameOffsets[phase - 2] + j] = (byte) (right);
          }
        }

        // When no match was played, moveResult decides who goes through: 3 puts left through,
        // anything else right.
        if (lastMoveFailed && hasSelection) {
          if (moveResult == 3) {
            cellBytes[frameOffsets[phase - 2] + j] = (byte) (left);
          } else {
            cellBytes[frameOffsets[phase - 2] + j] = (byte) (right);
          }
        }
      }
    }

  }

    /*
     * Runs a small competition game: it orders each four-tile group by its score row, draws a
     * sixteen-entry knockout from the top two of each group, scores fixtures into per-tile rows, and
     * draws the ranking table and bracket from that data. All state is static and shared.
     * cardRankTable holds one 8-byte score row per tile, cellBytes holds bracket entries as tile
     * indices, and cellCodes maps tile indices to item codes for names and drawing. Rows are reset
     * with clearScoreTable and seeded with initScoreRows before computeScores adds results.
     * buildPairTable needs finished group rows, and the drawing methods read whatever those steps last
     * left behind. A separate path gathers six key presses per tick and compares them with fixed
     * sequences.
     */
    // Game screen: hand scoring, the tile and result panels, slot loading,
    // and the key-sequence and lock checks.

    // Picks the top two of each group of four, then draws the knockout pairings.
    public static void buildPairTable() {
        // Tile index is group * 4 + slot, so eight groups cover rows 0 to 31.
        for (int group = 0; group < 8; ++group) {
            final byte[] handRanks = new byte[4];
            final short[] handKeys = new short[4];
            for (int slot = 0; slot < 4; ++slot) {
                handRanks[slot] = GameCanvas.cardRankTable[(group << 2) + slot][1];
                handKeys[slot] = readShort(GameCanvas.cardRankTable[(group << 2) + slot], 5);
            }
            // order keeps each entry's original slot, so it still says which tile is where after
            // handRanks and handKeys are swapped.
            final byte[] order = { 0, 1, 2, 3 };
            for (int slot = 0; slot < 4; ++slot) {
                for (int other = slot + 1; other < 4; ++other) {
                    // Exchange sort into descending points, with the key breaking ties. For
                    // example, ranks {3,7,7,1} with keys 2 and 5 on the two 7s end as order
                    // {2,1,0,3}, because the higher key wins the tie.
                    if (handRanks[slot] < handRanks[other] || (handRanks[slot] == handRanks[other] && handKeys[slot] < handKeys[other])) {
                        final byte tmpByte = handRanks[slot];
                        handRanks[slot] = handRanks[other];
                        handRanks[other] = tmpByte;
                        final byte tmpOrder = order[slot];
                        order[slot] = order[other];
                        order[other] = tmpOrder;
                        final short tmpShort = handKeys[slot];
                        handKeys[slot] = handKeys[other];
                        handKeys[other] = tmpShort;
                    }
                }
            }
            // Only the group that holds currentCard gets the tie adjustment and sets canMatch;
            // groups without it leave canMatch as it was.
            if (group << 2 <= GameCanvas.currentCard && GameCanvas.currentCard <= (group << 2) + 3) {
                // a current card tied with second place takes that place
                if (order[3] + (group << 2) == GameCanvas.currentCard) {
                    // A current card that is level on both points and key with the second-placed
                    // tile is moved into second place, and that tile is pushed down.
                    if (handRanks[3] == handRanks[1] && handKeys[3] == handKeys[1]) {
                        final byte tmpOrder = order[3];
                        order[3] = order[1];
                        order[1] = tmpOrder;
                    }
                }
                else if (order[2] + (group << 2) == GameCanvas.currentCard && handRanks[2] == handRanks[1] && handKeys[2] == handKeys[1]) {
                    final byte tmpOrder = order[2];
                    order[2] = order[1];
                    order[1] = tmpOrder;
                }
                if (order[0] + (group << 2) == GameCanvas.currentCard || order[1] + (group << 2) == GameCanvas.currentCard) {
                    GameCanvas.canMatch = true;
                }
                else {
                    GameCanvas.canMatch = false;
                }
            }
            // The winner goes to the even entry and the runner-up to the odd entry, each stored as
            // an absolute tile index.
            GameCanvas.cellBytes[group << 1] = (byte)(order[0] + (group << 2));
            GameCanvas.cellBytes[(group << 1) + 1] = (byte)(order[1] + (group << 2));
        }
        // Snapshot of the 16 qualifiers taken before cellBytes 0 to 15 are cleared to -1. Even
        // indices are group winners and odd indices are runners-up.
        final byte[] faceValues = new byte[16];
        final byte[] usedFaces = new byte[16];
        for (int face = 0; face < 16; ++face) {
            faceValues[face] = GameCanvas.cellBytes[face];
            GameCanvas.cellBytes[face] = -1;
            usedFaces[face] = -1;
        }
        int usedCount = 0;
        // Each of the eight pairings takes an unused group winner into a random column (0 or 1),
        // then an unused runner-up into the other column.
        for (int side = 0; side < 8; ++side) {
            final int column = GameCanvas.randomRange(0, 1);
            boolean duplicate = true;
            while (duplicate) {
                duplicate = false;
                // Only even snapshot indices are drawn, so this loop only ever picks winners, and
                // it repeats until it finds one not yet in usedFaces[0..7].
                final byte candidate = faceValues[GameCanvas.randomRange(0, 7) << 1];
                // The check also reads usedFaces[usedCount], which is still -1 at this point and
                // cannot equal a tile index.
                for (int idx = 0; idx <= usedCount && !duplicate; ++idx) {
                    if (usedFaces[idx] == candidate) {
                        duplicate = true;
                    }
                }
                if (!duplicate) {
                    final byte[] cells = GameCanvas.cellBytes;
                    // The pair index is usedCount before the increment. For example, usedCount 2
                    // with column 1 writes cellBytes[5].
                    final int slot = (usedCount << 1) + column;
                    final byte face = candidate;
                    usedFaces[usedCount] = face;
                    cells[slot] = face;
                    ++usedCount;
                }
            }
            boolean sameGroup = false;
            int attempts = 0;
            byte candidate = 0;
            // Up to 300 random tries to find a runner-up that is not in usedFaces[8..] and whose
            // getGroupHalf differs from that of the winner just placed.
            while (attempts < 300) {
                candidate = faceValues[(GameCanvas.randomRange(0, 7) << 1) + 1];
                sameGroup = false;
                for (int idx = 0; idx <= usedCount - 1; ++idx) {
                    if (usedFaces[idx + 8] == candidate || getGroupHalf(GameCanvas.cellCodes[candidate]) == getGroupHalf(GameCanvas.cellCodes[usedFaces[usedCount - 1]])) {
                        sameGroup = true;
                        break;
                    }
                }
                if (!sameGroup) {
                    break;
                }
                ++attempts;
            }
            // If every try failed, the group-half rule is dropped and any unused runner-up is
            // accepted, so each pairing still gets a second entry.
            if (attempts == 300 && sameGroup) {
                do {
                    sameGroup = false;
                    candidate = faceValues[(GameCanvas.randomRange(0, 7) << 1) + 1];
                    for (int idx = 0; idx <= usedCount - 1; ++idx) {
                        if (usedFaces[idx + 8] == candidate) {
                            sameGroup = true;
                            break;
                        }
                    }
                } while (sameGroup);
            }
            if (!sameGroup) {
                // usedCount has already been incremented, so usedCount - 1 is the current pair.
                // The runner-up takes the column the winner left free and is recorded in
                // usedFaces[8 + pair].
                GameCanvas.cellBytes[(usedCount - 1 << 1) + (1 - column)] = (usedFaces[usedCount + 8 - 1] = candidate);
            }
        }
        // Repair pass: a pair whose two entries share a group half swaps its second entry with
        // that of the first earlier pair in which neither entry shares that half.
        for (int col = 0; col < 8; ++col) {
            if (getGroupHalf(GameCanvas.cellCodes[GameCanvas.cellBytes[col << 1]]) == getGroupHalf(GameCanvas.cellCodes[GameCanvas.cellBytes[(col << 1) + 1]])) {
                for (int earlier = 0; earlier < col; ++earlier) {
                    if (getGroupHalf(GameCanvas.cellCodes[GameCanvas.cellBytes[earlier << 1]]) != getGroupHalf(GameCanvas.cellCodes[GameCanvas.cellBytes[col << 1]]) && getGroupHalf(GameCanvas.cellCodes[GameCanvas.cellBytes[(earlier << 1) + 1]]) != getGroupHalf(GameCanvas.cellCodes[GameCanvas.cellBytes[col << 1]])) {
                        final byte tmpByte = GameCanvas.cellBytes[(earlier << 1) + 1];
                        GameCanvas.cellBytes[(earlier << 1) + 1] = GameCanvas.cellBytes[(col << 1) + 1];
                        GameCanvas.cellBytes[(col << 1) + 1] = tmpByte;
                        break;
                    }
                }
            }
        }
        GameCanvas.finalRound = true;
    }

    public static void computeHandScores(final int level, final boolean isA, final short[] cellNames) {
        // The first 64 bytes of workBuffer are saved here and copied back at the end, so the pair
        // search below leaves workBuffer unchanged for callers.
        System.arraycopy(GameCanvas.workBuffer, 0, GameCanvas.tableK, 0, 64);
        short partner = 0;
        if (level > 6 || level < 3) {
            return;
        }
        final int savedCard = GameCanvas.currentCard;
        // The pair search uses whatever findValueIndex leaves in currentCard, and the saved value
        // is written back before returning.
        findValueIndex(32, cellNames);
        GameCanvas.logPos = 0;
        // Copies each pair of the round that starts at frameOffsets[level - 3] into workBuffer at
        // 4 * logPos, and stops at the pair that holds currentCard. If no pair holds it, partner
        // stays 0 and the result shows tile 0's name.
        for (int pair = 0; pair < powerOfTwo(6 - level); ++pair) {
            GameCanvas.workBuffer[GameCanvas.logPos << 2] = GameCanvas.cellBytes[GameCanvas.frameOffsets[level - 3] + (pair << 1)];
            GameCanvas.workBuffer[(GameCanvas.logPos << 2) + 1] = GameCanvas.cellBytes[GameCanvas.frameOffsets[level - 3] + (pair << 1) + 1];
            if (GameCanvas.workBuffer[GameCanvas.logPos << 2] == GameCanvas.currentCard) {
                partner = GameCanvas.workBuffer[(GameCanvas.logPos << 2) + 1];
                break;
            }
            if (GameCanvas.workBuffer[(GameCanvas.logPos << 2) + 1] == GameCanvas.currentCard) {
                partner = GameCanvas.workBuffer[GameCanvas.logPos << 2];
                break;
            }
            ++GameCanvas.logPos;
        }
        // isA selects the resultY array and any other call fills resultX; index 0 gets the current
        // card's name and index 1 gets its opponent's.
        if (isA) {
            GameCanvas.resultY[0] = cellNames[GameCanvas.currentCard];
            GameCanvas.resultY[1] = cellNames[partner];
        }
        else {
            GameCanvas.resultX[0] = cellNames[GameCanvas.currentCard];
            GameCanvas.resultX[1] = cellNames[partner];
        }
        System.arraycopy(GameCanvas.tableK, 0, GameCanvas.workBuffer, 0, 64);
        GameCanvas.currentCard = savedCard;
    }

    public static void updateMoveLog(final int action) {
        // Writes moveLog[difficulty2 - 1] only for difficulty2 2 or 3. For 2 it works from
        // rowsLeft and lastCount against threshold 2, and for 3 it works from lastCount against
        // threshold 5.
        if (GameCanvas.difficulty2 == 2) {
            if (GameCanvas.lastCount > 2 && !GameCanvas.hasSelection) {
                return;
            }
            if (action == 1) {
                GameCanvas.newGame = false;
                if (!GameCanvas.hasSelection) {
                    return;
                }
                if (GameCanvas.rowsLeft <= 2) {
                    GameCanvas.moveLog[GameCanvas.difficulty2 - 1] = -1;
                }
                else {
                    // For rowsLeft 7 this gives ((7 - 3) >> 1) + 3 = 5, and for rowsLeft 3 or 4 it
                    // gives 3.
                    GameCanvas.moveLog[GameCanvas.difficulty2 - 1] = (byte)((GameCanvas.rowsLeft + -2 - 1 >> 1) + 3);
                }
            }
            else if (GameCanvas.lastCount > 2) {
                GameCanvas.moveLog[GameCanvas.difficulty2 - 1] = (byte)((GameCanvas.rowsLeft + -2 - 1 >> 1) + 3);
                if (GameCanvas.hasSelection) {
                    final byte[] log = GameCanvas.moveLog;
                    final int index = GameCanvas.difficulty2 - 1;
                    ++log[index];
                }
            }
            else if (GameCanvas.lastCount == 2) {
                GameCanvas.moveLog[GameCanvas.difficulty2 - 1] = 3;
            }
        }
        else if (GameCanvas.difficulty2 == 3 && (GameCanvas.hasSelection || GameCanvas.returnPass)) {
            if (action == 1) {
                if (GameCanvas.rowsLeft > 5) {
                    GameCanvas.canMatch = false;
                    // For lastCount 9 this gives ((9 - 6) >> 1) + 3 = 4. canMatch is cleared
                    // first, so the check at the end of the method can then set -1 when lastCount
                    // is 5.
                    GameCanvas.moveLog[GameCanvas.difficulty2 - 1] = (byte)((GameCanvas.lastCount + -5 - 1 >> 1) + 3);
                }
                else if (!GameCanvas.canMatch) {
                    GameCanvas.moveLog[GameCanvas.difficulty2 - 1] = -1;
                }
            }
            else if (GameCanvas.lastCount > 5) {
                GameCanvas.moveLog[GameCanvas.difficulty2 - 1] = (byte)((GameCanvas.lastCount + -5 - 1 >> 1) + 3);
                if (GameCanvas.hasSelection) {
                    final byte[] log = GameCanvas.moveLog;
                    final int index = GameCanvas.difficulty2 - 1;
                    ++log[index];
                }
            }
            else if (GameCanvas.lastCount == 5) {
                GameCanvas.moveLog[GameCanvas.difficulty2 - 1] = 3;
            }
            // Runs after all the branches above, so with lastCount 5 and no match it replaces
            // whatever they wrote with -1.
            if (GameCanvas.lastCount == 5 && !GameCanvas.canMatch) {
                GameCanvas.moveLog[GameCanvas.difficulty2 - 1] = -1;
            }
        }
    }

    protected static void clearScoreTable() {
        // Zeroes all eight bytes of every row, whatever the row count, including the stat byte
        // that initScoreRows fills.
        for (int row = 0; row < GameCanvas.cardRankTable.length; ++row) {
            for (int col = 0; col < 8; ++col) {
                GameCanvas.cardRankTable[row][col] = 0;
            }
        }
    }

    protected static void computeScores(final boolean includeAll) {
        if ((GameCanvas.levelA & 0x1) != 0x0) {
            int level = GameCanvas.levelA;
        }
        if ((GameCanvas.levelB & 0x1) != 0x0) {
            int level = GameCanvas.levelB;
        }
        // logPos is reset before fillRow, which is passed the column (phase % columnCount) and
        // whether phase has passed the first columnCount steps.
        GameCanvas.logPos = 0;
        fillRow(GameCanvas.phase % GameCanvas.columnCount, GameCanvas.phase >= GameCanvas.columnCount);
        for (int tile = 0; tile < GameCanvas.cellCount; ++tile) {
            if (GameCanvas.cellFlags2[tile] != -1) {
                final byte partner = (byte)(GameCanvas.cellFlags2[tile] & 0x3F);
                final boolean isHome = (GameCanvas.cellFlags2[tile] & 0x40) == 0x0;
                // Fixtures that involve currentCard or linkedTile are skipped unless includeAll is
                // set.
                if ((tile != GameCanvas.currentCard && tile != GameCanvas.linkedTile) || includeAll) {
                    // matchCells is always given the home tile first, whichever side the loop
                    // index is on.
                    final byte matchResult = matchCells(isHome ? tile : partner, isHome ? partner : tile, false, true, true, 0);
                    // For results 1 to 3, the home row counts in column 5 - result and the away
                    // row in column result + 1. A result of 3 therefore counts a home win in
                    // column 2 and an away loss in column 4, and 2 counts a draw in column 3 for
                    // both sides.
                    ++GameCanvas.cardRankTable[isHome ? tile : partner][5 - matchResult];
                    ++GameCanvas.cardRankTable[isHome ? partner : tile][matchResult + 1];
                    // Result 3 gives the home side 3 points, 2 gives each side 1 point, and
                    // anything else gives the away side 3 points.
                    if (matchResult == 3) {
                        GameCanvas.cardRankTable[isHome ? tile : partner][1] += 3;
                    }
                    else if (matchResult == 2) {
                        ++GameCanvas.cardRankTable[isHome ? tile : partner][1];
                        ++GameCanvas.cardRankTable[isHome ? partner : tile][1];
                    }
                    else {
                        GameCanvas.cardRankTable[isHome ? partner : tile][1] += 3;
                    }
                }
            }
        }
    }

    public static void initScoreRows() {
        // Stops at cellCount or at the first tile whose code is -1, whichever comes first.
        for (int tile = 0; tile < GameCanvas.cellCount && GameCanvas.cellCodes[tile] != -1; ++tile) {
            GameCanvas.cardRankTable[tile][0] = readStatByte(GameCanvas.cellCodes[tile]);
        }
    }

    protected static void drawResultPanel(final int panelType, final boolean clampScroll, final int rowShift) {
        // Panel type 3 draws three column separators starting at x 184; the other types draw five,
        // 22 pixels apart, starting at x 162.
        if (panelType == 3) {
            GameCanvas.boxColumns = 3;
            GameCanvas.boxX = 184;
        }
        else {
            GameCanvas.boxColumns = 5;
            GameCanvas.boxY = 22;
            GameCanvas.boxX = 162;
        }
        try {
            // The panel shows 4 rows unless it is type 1, or type 2 with rowsLeft at most 2. In
            // those cases the row count comes from groupSizes for levelA or levelB, depending on
            // useDialogA.
            final int rows = (panelType != 1 && (panelType != 2 || GameCanvas.rowsLeft > 2)) ? 4 : GameCanvas.groupSizes[GameCanvas.useDialogA ? GameCanvas.levelA : GameCanvas.levelB];
            GameCanvas.dirty = true;
            if (MenuScreen.currentScreen == 3 && MenuScreen.screenStep == 0 && MenuScreen.screenState != 4194304) {
                MenuScreen.onCommand(263);
            }
            final byte[] items = GameScreen.expandBytes(rows, GameCanvas.activeBoard);
            // A long list doubles the shift. For example, rowShift 5 with 20 rows moves everything
            // up by 10 pixels.
            final int offset = (rows > 4) ? (rowShift << 1) : rowShift;
            if (offset > 0 || panelType == 3) {
                switch (panelType) {
                    case 1: {
                        GameCanvas.message = "";
                        break;
                    }
                    case 2: {
                        GameCanvas.message = new StringBuffer().append(getString(641)).append(" ").append(GameCanvas.rowsLeft).toString();
                        break;
                    }
                    case 3: {
                        GameCanvas.message = new StringBuffer().append(getString(640)).append(" ").append((char)(65 + GameCanvas.activeBoard)).toString();
                        break;
                    }
                }
                final StringBuffer sb = new StringBuffer();
                // With 4 rows, no offset and type 3, the title y is 77 - 0 + 50 + 3 = 130. A
                // positive offset instead lifts the title 7 pixels above the base of 77.
                drawTextWidth(GameCanvas.graphics, sb.append(GameCanvas.message).append("").toString(), 120, 77 - ((rows > 4) ? 32 : 0) - ((offset > 0) ? 7 : -50) + ((panelType == 3) ? 3 : 0), 0, 2, 1);
            }
            final int wide = (MenuScreen.screenState == 137 && (GameCanvas.mode == 1 || GameCanvas.mode == 2)) ? 1 : 0;
            int unused = 0;
            // The visible window is 10 rows on the wide layout and 6 otherwise. The arrow checks
            // use this window, while the row loop below picks its window from offset.
            final int visibleRows = (wide != 0) ? 10 : 6;
            if (rows != 4) {
                // 1: arrow up, 2: arrow down, 3: both
                int arrows = 0;
                final int arrowWidth = GameCanvas.panels[2].frameWidth();
                // The up arrow shows once scrollY is past visibleRows - 1, and the down arrow
                // shows while rows remain below the window.
                if (GameCanvas.scrollY > visibleRows - 1) {
                    ++arrows;
                }
                if (GameCanvas.scrollY < rows - visibleRows) {
                    if (arrows == 1) {
                        arrows = 3;
                    }
                    else {
                        arrows = 2;
                    }
                }
                // Centers the arrow frame on the 240-pixel-wide screen.
                final int arrowX = 240 - arrowWidth >> 1;
                switch (arrows) {
                    case 1: {
                        GameCanvas.panels[2].drawFrame(GameCanvas.graphics, 30, arrowX, 116, 0);
                        break;
                    }
                    case 2: {
                        GameCanvas.panels[2].drawFrame(GameCanvas.graphics, 31, arrowX, 285, 0);
                        break;
                    }
                    case 3: {
                        GameCanvas.panels[2].drawFrame(GameCanvas.graphics, 30, arrowX, 116, 0);
                        GameCanvas.panels[2].drawFrame(GameCanvas.graphics, 31, arrowX, 285, 0);
                        break;
                    }
                }
            }
            else if (panelType == 3) {
                MenuScreen.drawScrollArrows(117, 75 - ((rows > 4) ? 32 : 0) - ((offset > 0) ? 7 : -50), (measureWidth(GameCanvas.message, 0) >> 1) + 10, 1);
            }
            GameCanvas.graphics.setColor(0);
            for (int i = 0; i < 7; ++i) {
                // Seven column headers, 23 pixels apart from x 75; the sixth is moved 2 pixels
                // left.
                drawTextWidth(GameCanvas.graphics, getString(GameCanvas.optionTextIds[i]), 75 + i * 23 - ((i == 5) ? 2 : 0), 122 - offset, 0, 2, 1);
            }
            // Keeps a type-1 list on difficulty 1 from scrolling past its last four rows.
            if (panelType == 1 && clampScroll && GameCanvas.difficulty == 1 && GameCanvas.scrollY > rows - 4) {
                GameCanvas.scrollY = rows - 4;
            }
            GameCanvas.graphics.setColor(0);
            for (int i = 0; i < GameCanvas.boxColumns; ++i) {
                Painter.drawLine(GameCanvas.graphics, GameCanvas.boxHeight + 1, GameCanvas.boxX + i * GameCanvas.boxY, GameCanvas.boxWidth + GameCanvas.boxHeight, GameCanvas.boxX + i * GameCanvas.boxY);
            }
            // For long lists, draws a full window or only the rows left. For example, 20 rows with
            // a 10-row window at scrollY 14 draws 6 rows.
            for (int j = 0; j < ((rows > 4) ? ((((offset > 0) ? 10 : 6) + GameCanvas.scrollY > rows) ? (rows - GameCanvas.scrollY) : ((offset > 0) ? 10 : 6)) : 4); ++j) {
                final int rowY = 140 + j * 22 + 3 - offset;
                // Each board's tiles are a contiguous block of rows entries, so activeBoard * rows
                // plus the ranked index from rankingOrder picks the tile.
                drawCells(GameCanvas.graphics, GameCanvas.cellCodes[GameCanvas.activeBoard * rows + items[j + GameCanvas.scrollY]], 16, rowY - 3);
                final StringBuffer sb2 = new StringBuffer();
                drawTextWidth(GameCanvas.graphics, sb2.append("").append(j + 1 + GameCanvas.scrollY).toString(), 75, rowY, 0, 2, 0);
                final StringBuffer sb3 = new StringBuffer();
                drawTextWidth(GameCanvas.graphics, sb3.append("").append(getItemName(GameCanvas.cellCodes[GameCanvas.activeBoard * rows + items[j + GameCanvas.scrollY]])).toString(), 34, rowY, 0, 1, 0);
                // Columns 2 to 4 of the score row, the result counts, are shown 23 pixels apart.
                for (int i = 1; i < 4; ++i) {
                    final StringBuffer sb4 = new StringBuffer();
                    drawTextWidth(GameCanvas.graphics, sb4.append("").append(GameCanvas.cardRankTable[GameCanvas.activeBoard * rows + items[j + GameCanvas.scrollY]][i + 1]).toString(), 75 + i * 23, rowY, 0, 2, 0);
                }
                final StringBuffer sb5 = new StringBuffer();
                // Byte 7 and the points byte are masked with 0xFF, so values above 127 show as
                // positive numbers.
                drawTextWidth(GameCanvas.graphics, sb5.append("").append(GameCanvas.cardRankTable[GameCanvas.activeBoard * rows + items[j + GameCanvas.scrollY]][7] & 0xFF).toString(), 167, rowY, 0, 2, 0);
                final short short1 = readShort(GameCanvas.cardRankTable[GameCanvas.activeBoard * rows + items[j + GameCanvas.scrollY]], 5);
                final StringBuffer sb6 = new StringBuffer();
                drawTextWidth(GameCanvas.graphics, sb6.append("").append(short1).toString(), 190, rowY, 0, 2, 0);
                final StringBuffer sb7 = new StringBuffer();
                drawTextWidth(GameCanvas.graphics, sb7.append("").append(GameCanvas.cardRankTable[GameCanvas.activeBoard * rows + items[j + GameCanvas.scrollY]][1] & 0xFF).toString(), 213, rowY, 0, 2, 0);
            }
        }
        catch (Exception ex) {}
    }

    protected static void drawTileGrid(final boolean showAll, final short[] names, final int stage) {
        final boolean noNames = names == null;
        int top = 125;
        // On every variant except 4194304 a title is drawn and the grid starts at y 80 instead of
        // y 125.
        if (MenuScreen.screenState != 4194304) {
            drawTextWidth(GameCanvas.graphics, getString(642), 120, 65, 0, 2, 1);
            top = 80;
        }
        // Eight rows 18 pixels apart. The left column shows cellBytes[i] and the right column
        // shows cellBytes[i + 8].
        for (int i = 0; i < 8; ++i) {
            final int rowY = top + 7 + i * 18;
            Painter.setClip(GameCanvas.graphics, 0, 0, 240, 320);
            short leftCode = -1;
            String itemName;
            // A hidden entry leaves leftCode at -1, so the block below draws nothing for it.
            if (!showAll && (noNames || !KeyInput.containsCode(names[GameCanvas.cellBytes[i]]))) {
                itemName = getString(494);
            }
            else {
                itemName = getItemName(leftCode = names[GameCanvas.cellBytes[i]]);
            }
            if (leftCode != -1) {
                drawTextWidth(GameCanvas.graphics, itemName, 43, rowY, 0, 4, 0);
                if (!itemName.equals(getString(494))) {
                    drawCells(GameCanvas.graphics, leftCode, 50, rowY - 2);
                }
            }
            Painter.setClip(GameCanvas.graphics, 0, 0, 240, 320);
            short rightCode = -1;
            String itemName2;
            if (!showAll && (noNames || !KeyInput.containsCode(names[GameCanvas.cellBytes[i + 8]]))) {
                itemName2 = getString(494);
            }
            else {
                itemName2 = getItemName(rightCode = names[GameCanvas.cellBytes[i + 8]]);
            }
            if (rightCode != -1) {
                drawTextWidth(GameCanvas.graphics, itemName2, 200, rowY, 0, 1, 0);
                if (!itemName2.equals(getString(494))) {
                    drawCells(GameCanvas.graphics, rightCode, 179, rowY - 2);
                }
            }
        }
        // bracket lines, yellow where a winner has moved on
        for (int j = 4; j > 0; --j) {
            // Level j has 2^j line segments: 16 for the first round and 2 for the final.
            for (int k = 0; k < 2 << j - 1; ++k) {
                final int dir = (k % 4 <= 1) ? 1 : -1;
                final int side = k % 2;
                final int sign = (side << 1) - 1;
                // Lines in yellow (16776960) are used when the first two entries of that round's
                // block in cellBytes differ; all other lines use 3368550.
                if (GameCanvas.cellBytes[GameCanvas.frameOffsets[4 - j]] != GameCanvas.cellBytes[GameCanvas.frameOffsets[4 - j] + 1]) {
                    if (j == 1) {
                        GameCanvas.graphics.setColor(16776960);
                        // The final's stubs turn yellow only when that side's entry, cellBytes[28]
                        // or cellBytes[29], equals cellBytes[30] and stage is at least 6.
                        if (GameCanvas.cellBytes[side + 28] != GameCanvas.cellBytes[30] || stage < 6) {
                            GameCanvas.graphics.setColor(3368550);
                        }
                    }
                    else {
                        GameCanvas.graphics.setColor(16776960);
                    }
                }
                else {
                    GameCanvas.graphics.setColor(3368550);
                }
                // The y offset comes from the levelWeights spacing of this level, plus the row
                // step times the pair index k / 2.
                final int startY = 10 * (GameCanvas.levelWeights[4 - j] - 1) + k / 2 * GameCanvas.levelWeights[4 + (4 - j)];
                final int endY = 10 * (GameCanvas.levelWeights[4 - (j - 1)] - 1) + k / 2 / 2 * GameCanvas.levelWeights[4 + (4 - (j - 1))];
                // Multiplying by 18 * 10 and dividing by 18 and then 10 is exact integer
                // arithmetic, so the result equals startY as long as the product does not
                // overflow.
                final int scaledStart = startY * 18 * 10 / 18 / 10;
                final int scaledEnd = endY * 18 * 10 / 18 / 10;
                for (int l = 0; l < 2; ++l) {
                    // A 10-pixel horizontal stub drawn twice, one pixel apart, for thickness. For
                    // j = 4 the left side runs from x 67 to 78 and the right side from x 174 to
                    // 163.
                    Painter.drawLine(GameCanvas.graphics, 33 + side * 175 - sign * 35 - 10 * (4 - j) * sign + sign, top + 16 - 4 + scaledStart + l * dir, 33 + side * 175 - sign * 35 - 10 * (4 - j + 1) * sign, top + 16 - 4 + scaledStart + l * dir);
                }
                if (j != 1) {
                    // The vertical connector turns yellow when the entry at the next level matches
                    // this pair's entry and the next round's block has started.
                    if (GameCanvas.cellBytes[16 + (4 - j) * (10 - 2 * (4 - j)) + side * GameCanvas.levelWeights[j - 2] + k / 2 / 2] == GameCanvas.cellBytes[((4 - j) * (10 - 2 * (4 - j)) << 1) + side * GameCanvas.levelWeights[j - 1] + k / 2] && GameCanvas.cellBytes[GameCanvas.frameOffsets[5 - j]] != GameCanvas.cellBytes[GameCanvas.frameOffsets[5 - j] + 1]) {
                        GameCanvas.graphics.setColor(16776960);
                    }
                    else {
                        GameCanvas.graphics.setColor(3368550);
                    }
                    for (int m = 0; m < 2; ++m) {
                        Painter.drawLine(GameCanvas.graphics, 33 + side * 175 - sign * 35 - 10 * (4 - j + 1) * sign + m * sign, top + 16 - 4 + scaledStart, 33 + side * 175 - sign * 35 - 10 * (4 - j + 1) * sign + m * sign, top + 16 - 4 + scaledEnd);
                    }
                }
            }
        }
        // The trophy sits above the centre of the bracket, placed with the same spacing formula as
        // the final's stubs.
        final int trophyY = top + 14 - 4 + 10 * (GameCanvas.levelWeights[3] - 1) * 18 * 10 / 18 / 10 - 11;
        int frame = (GameCanvas.boardMode == 3) ? 61 : 62;
        if (4194304 == MenuScreen.screenState) {
            // On variant 4194304 the trophy frame comes from styleIndex instead of boardMode.
            frame = MenuScreen.menuIndex - 13 + 61;
        }
        GameCanvas.panels[2].drawFrame(GameCanvas.graphics, frame, 108, trophyY, 0, 0, 0);
    }

    protected static void chooseAction(final boolean record, final int competition) {
        if (record) {
            // Recording marks a competition the first time it is chosen and then starts it. The
            // first time competition 2 is chosen at phase 3 or later, it is only marked and not
            // started.
            if (!GameCanvas.hardMode && competition == 3) {
                GameCanvas.hardMode = true;
            }
            else if (!GameCanvas.cheatsEnabled && competition == 1) {
                GameCanvas.cheatsEnabled = true;
            }
            else if (!GameCanvas.gameOver2 && competition == 2 && GameCanvas.phase >= 3) {
                GameCanvas.gameOver2 = true;
                return;
            }
            KeyInput.saveSnapshot(competition);
        }
        else if ((!GameCanvas.hardMode && competition == 3) || (!GameCanvas.cheatsEnabled && competition == 1) || (!GameCanvas.gameOver2 && competition == 2)) {
            clearScoreTable();
            if (competition == 1) {
                copyRowValues(GameCanvas.cellCodes, GameCanvas.levelA, false);
                GameCanvas.cellCount = GameCanvas.gridWidth;
            }
            else if (competition == 2) {
                // Competition 2 picks its value block from levelA - 5 when levelA is 10 or more,
                // and from levelA / 2 below that.
                if (GameCanvas.levelA >= 10) {
                    copyBlockValues(GameCanvas.cellCodes, GameCanvas.levelA - 5, false);
                }
                else {
                    copyBlockValues(GameCanvas.cellCodes, GameCanvas.levelA >> 1, false);
                }
                GameCanvas.cellCount = 16;
            }
            else {
                copyBlockValues(GameCanvas.cellCodes, 8, false);
                GameCanvas.cellCount = 32;
            }
            KeyInput.saveSnapshot(competition);
        }
        else {
            KeyInput.restoreSnapshot(competition);
        }
    }

    public static void loadSlot(final boolean bonusSlot, int slot, final boolean createOnly) {
        try {
            if (bonusSlot) {
                // Bonus slots come after the 13 regular slots, so bonus slot 0 uses record 13.
                slot += 13;
            }
            if (createOnly) {
                // createOnly only marks the slot as present and opens it; no record is read.
                if (GameCanvas.inventory[slot] == 0) {
                    GameCanvas.inventory[slot] = 1;
                }
                KeyInput.backupSlot(slot);
                return;
            }
            // An empty slot gets a fresh state and is opened, then falls through to the record
            // read below, which overwrites phase, the score rows and cellBytes from cardFlags.
            if (GameCanvas.inventory[slot] == 0) {
                clearScoreTable();
                GameCanvas.savedSlot = -1;
                GameCanvas.currentCode = 0;
                GameCanvas.cellCount = 16;
                buildPermutation();
                KeyInput.backupSlot(slot);
            }
            int index = slot;
            try {
                // each slot record is 292 bytes: 3 header bytes, 32 rows of 8, then 32 cell bytes
                GameCanvas.phase = GameCanvas.cardFlags[index * 292];
                // Slot 2, for example, starts at byte 584, and its cell bytes start at 584 + 259 =
                // 843.
                GameCanvas.savedSlot = GameCanvas.cardFlags[index * 292 + 1];
                GameCanvas.currentCode = GameCanvas.cardFlags[index * 292 + 2];
                for (int i = 0; i < 32; ++i) {
                    System.arraycopy(GameCanvas.cardFlags, index * 292 + 3 + (i << 3), GameCanvas.cardRankTable[i], 0, 8);
                }
                System.arraycopy(GameCanvas.cardFlags, index * 292 + 259, GameCanvas.cellBytes, 0, 32);
            }
            catch (Exception ex) {}
            if (!bonusSlot) {
                // Regular slots take their tile count from groupSizes; bonus slots always use 16.
                GameCanvas.cellCount = GameCanvas.groupSizes[slot];
            }
            else {
                GameCanvas.cellCount = 16;
            }
        }
        catch (Exception ex2) {}
    }

    private static void resetKeySequence() {
        for (int i = 0; i < 6; ++i) {
            GameCanvas.keySequence[i] = -1;
        }
        GameCanvas.keyCount = 0;
        // Resetting also restarts the idle timer, so another reset needs a further 50 ticks
        // without input.
        GameCanvas.lastKeyTime = GameCanvas.elapsedTime;
    }

    // Collects up to six key presses; a pause longer than 50 ticks clears them.
    public static void recordKeyPress() {
        // A nonzero eventFlagsExtra counts as a key press. When six are already stored, the old
        // sequence is dropped and this key starts a new one.
        if (GameCanvas.eventFlagsExtra != 0) {
            if (GameCanvas.keyCount < 6) {
                GameCanvas.lastKeyTime = GameCanvas.elapsedTime;
                GameCanvas.keySequence[GameCanvas.keyCount++] = GameCanvas.eventFlagsExtra;
            }
            else {
                resetKeySequence();
                GameCanvas.lastKeyTime = GameCanvas.elapsedTime;
                GameCanvas.keySequence[GameCanvas.keyCount++] = GameCanvas.eventFlagsExtra;
            }
        }
        else if (GameCanvas.elapsedTime - GameCanvas.lastKeyTime > 50L) {
            resetKeySequence();
        }
    }

    public static boolean matchesSequence(final int[] sequence) {
        // Only a full six-key sequence is compared. On a match the keys are cleared, so the same
        // presses report true only once. The sequence argument must have at least six entries.
        if (GameCanvas.keyCount == 6) {
            for (int i = 0; i < 6; ++i) {
                if (GameCanvas.keySequence[i] != sequence[i]) {
                    return false;
                }
            }
            resetKeySequence();
            return true;
        }
        return false;
    }

    public static void drawHintBox() {
        if (GameCanvas.scoringEnabled) {
            // Marks the 60 by 22 corner as needing a repaint before drawing the box there.
            Painter.invalidate(0, 0, 60, 22);
            drawFrame(0, 0, 60, 22, 4539717);
            drawTextWidth(GameCanvas.graphics, getString(232), 2, 5, 0, 1, 3);
        }
    }

    public static void unlockSequence() {
        if (!GameCanvas.scoringEnabled && matchesSequence(GameCanvas.keyComboFirst)) {
            GameCanvas.scoringEnabled = true;
        }
    }

    public static void completeLockChallenge() {
        if (GameCanvas.scoringEnabled && matchesSequence(GameCanvas.lockSeqA)) {
            // Clearing scoringEnabled also stops both sequence checks and the hint box from
            // running again.
            GameCanvas.scoringEnabled = false;
            MenuScreen.flags |= 0x8;
            GameCanvas.lost = false;
            GameCanvas.midiEnabled = false;
        }
    }

    public static void rewardSequence() {
        if (GameCanvas.scoringEnabled && matchesSequence(GameCanvas.lockSeqB)) {
            // scoringEnabled is left set, so entering lockSeqB again adds another 10000 to clock.
            GameCanvas.clock += 10000;
            MenuScreen.flags |= 0x8;
        }
    }

    /*
     * A J2ME canvas that keeps the game's shared state in static fields and reacts to the platform's
     * hide and show notifications by pausing, swapping settings and resetting interface state.
     * buildHints sets numbered flags in hintFlags for one key code and opens and closes HintTree
     * levels around them. findMatchingRules then compares each hintTable row with the fixed rule rows
     * in dataTable, and every match goes to MenuScreen.buildCommand. readString reads a rule's text from the same
     * table. rescaleLayout rescales stored quantities by the ratio of two levelScale entries, and
     * outside one screen range it needs two calls before it applies.
     */

	/** Adds a bonus to the score and sets a flag if scoring is enabled and the selection matches. */
	public static void addBonusIfSelected() {
		if (scoringEnabled) {
			if (matchesSequence(selectionIndices)) {
				MenuScreen.score += 200;
				MenuScreen.bonusFlags |= 8;
			}
		}
	}

	protected void hideNotify() {
		MenuScreen.suspended = true;
		MenuScreen.pauseRequested = true;
		// In state 4 the stored setting takes the active one, and the active setting only gets the
		// old stored value if it was 0. showNotify copies the stored value back.
		stopTrack();
		if (gameState == 4) {
			int saved = MenuScreen.storedSetting;
			MenuScreen.storedSetting = MenuScreen.activeSetting;
			if (MenuScreen.activeSetting == 0) {
				MenuScreen.activeSetting = saved;
			}
		}

		hidden = true;
		hideRequested = true;
		idleTicks = 0;
		// This uses the same screen id that showNotify checks when it resets menuIndex, so a
		// resumed pause menu starts at its first entry.
		if (gameState == 4 && !MenuScreen.pauseDisabled) {
			setState(2);
			MenuScreen.onCommand(8388608);
			paused = true;
		}

	}

	protected void showNotify() {
		MenuScreen.refreshPending = true;
		showRequested = true;
		hidden = false;
		MenuScreen.layoutDirty = true;
		resetCounters();
		MenuScreen.fullRedraw = true;
		MenuScreen.needsRedraw = true;
		dirty = true;
		if (gameState == 4) {
			MenuScreen.activeSetting = MenuScreen.storedSetting;
		}

		if (gameState == 5 && !highContrast) {
			resumePending = true;
		}

		if (MenuScreen.screenState != 521 && MenuScreen.screenState != 513 && MenuScreen.screenState != 8388618 && MenuScreen.screenState != 262 && MenuScreen.screenState != 514 && MenuScreen.screenState != 1048580 && MenuScreen.screenState != 4194306 && MenuScreen.screenState != 257 && MenuScreen.screenState != 258 && MenuScreen.screenState != 8388615 && MenuScreen.screenState != 8388611 && MenuScreen.screenState != 52) {
			// The listed screens keep their hint level. The state checks further down run after
			// this clearing, so states 1 and 9 always end with hintLevel 1.
			hintLevel = 0;
		}

		if (MenuScreen.promptActive) {
			MenuScreen.progress = 2;
		}

		if (MenuScreen.screenState == 8388608) {
			MenuScreen.menuIndex = 0;
		}

		// Back mode is 0 only on the first entry of screen 16384 or on screen 0. A pending
		// resetBackMode below overrides this once and then clears itself.
		if (MenuScreen.screenState == 16384 && MenuScreen.menuIndex == 0 || MenuScreen.screenState == 0) {
			MenuScreen.backMode = 0;
		} else {
			MenuScreen.backMode = 1;
		}

		if (MenuScreen.screenState != 513 && MenuScreen.screenState != 257 && MenuScreen.screenState != 8388615 && MenuScreen.screenState != 1048580 && MenuScreen.screenState != 8388618 && MenuScreen.screenState != 262 && MenuScreen.screenState != 52) {
			selectedRow = 0;
		}

		if (gameState == 1) {
			hintLevel = 1;
		}

		if (gameState == 9) {
			hintLevel = 1;
		}

		if (MenuScreen.resetBackMode) {
			MenuScreen.backMode = 0;
			MenuScreen.resetBackMode = false;
		}

		MenuScreen.keyHeld = false;
		if (MenuScreen.soundState == 4) {
			MenuScreen.soundState = 3;
		}

		MenuScreen.tickCount = 0;
		MenuScreen.reloadResources();
		// State 8 is entered again through setState so that its setup runs after resources reload.
		if (gameState == 8) {
			setState(8);
		}

		Painter.invalidate(0, 0, 240, 320);
		// This is set last, after the layout region is fixed.
		canvasReady = true;
	}

	public static void dealRandomCard(int target) {
		int card;
		// The loop redraws until a card has fewer than 28 row items and differs from emptyCode. At
		// least one card must qualify, or the loop never ends.
		for (card = randomRange(0, cardCount - 1); countRowItems(card) >= 28 || card == emptyCode; card = randomRange(0, cardCount - 1)) {
		}

		GameLoader.removeAndShift(target, card);
	}

	public static void buildHints(int keyCode, int posX, int posY, int endX, int endY, int variant, int delay, int duration, int tileIndex, int col) {
		hintCount = 0;
		hintIndex = 0;

		for (int n = 0; n < hintFlags.length; ++n) {
			hintFlags[n] = 0;
		}

		// The pattern table is cleared on every call so rows from an earlier key code cannot match
		// again.
		for (int row = 0; row < hintTable.length; ++row) {
			for (int n = 0; n < hintTable[row].length; ++n) {
				hintTable[row][n] = 0;
			}
		}

		// Odd levels below 10 read their slot from MenuScreen.altSlots instead of MenuScreen.slots.
		int useAlt = (levelA & 1) != 0 && levelA < 10 ? 1 : 0;
		byte[] order = GameScreen.expandBytes(groupSizes[levelA], 0);
		// The slot comes from the previous round and is clamped to index 0. For example,
		// roundCount 3 reads entry 2, and roundCount 0 reads entry 0.
		byte slot = (byte) (useAlt != 0 ? MenuScreen.altSlots[roundCount > 0 ? roundCount - 1 : 0] : MenuScreen.slots[roundCount > 0 ? roundCount - 1 : 0]);
		int linked = linkedTile;
		byte ownTally = 0;
		byte otherTally = 0;
		if (keyCode == 110) {
			// Which tally counts as own depends on whether the current owner equals emptyCode;
			// otherTally always takes the other row.
			ownTally = (byte) (MenuScreen.defaultKey == emptyCode ? MenuScreen.statHistory[0][0] : MenuScreen.statHistory[1][0]);
			otherTally = (byte) (MenuScreen.defaultKey != emptyCode ? MenuScreen.statHistory[0][0] : MenuScreen.statHistory[1][0]);
		}

		// Example: max health 30, base value 10, balance 4 and gain minus loss of -6 give margin
		// 30+72-6=96 and full 120. With clock 250, 96 is below 125, so low is true even though 96
		// is not below 60.
		int margin = getMaxHealth(emptyCode) + (getBaseValue(emptyCode) - balance) * 12 + (MenuScreen.gain - MenuScreen.loss);
		int full = getBaseValue(emptyCode) * 12;
		boolean low = false;
		if (margin < full >> 1 || margin < clock >> 1) {
			low = true;
		}

		// HintTree.push/pop open and close a level, begin/commit bracket an entry
		switch (keyCode) {
			case 109:
				hintFlags[0] = 1;
				KeyInput.pushUndo();
				// Any positive multiple of 10 is also a multiple of 5, so on those rows both
				// blocks run.
				if (rowsLeft % 5 == 0 && rowsLeft > 0) {
					KeyInput.peekUndo();
					if ((cardRankTable[currentCard][1] & 255) < (cardRankTable[linked][1] & 255)) {
						hintFlags[7] = 1;
						hintFlags[5] = 1;
						KeyInput.pushUndo();
						KeyInput.popUndo();
					}
				}

				if (rowsLeft % 10 == 0 && rowsLeft > 0) {
					KeyInput.peekUndo();
					hintFlags[5] = 1;
					KeyInput.pushUndo();
					// This fires when the current rank exceeds the rank at order[size-3] by 1 or
					// 2. For example, 12 against 10 gives 2 and sets flag 15.
					if ((cardRankTable[currentCard][1] & 255) - (cardRankTable[order[groupSizes[levelA] - 3]][1] & 255) < 3 && (cardRankTable[currentCard][1] & 255) - (cardRankTable[order[groupSizes[levelA] - 3]][1] & 255) > 0 && rowsLeft % 10 == 0 && rowsLeft > 0) {
						KeyInput.peekUndo();
						hintFlags[15] = 1;
						KeyInput.recordPosition();
					}

					// Flag 14 is set if the order[0], order[2] or order[slot] rank is 1 or 2 above
					// the current card. The slot term only counts when both roundCount and slot
					// are not -1.
					if ((cardRankTable[order[0]][1] & 255) - (cardRankTable[currentCard][1] & 255) < 3 && (cardRankTable[order[0]][1] & 255) - (cardRankTable[currentCard][1] & 255) > 0 || (cardRankTable[order[2]][1] & 255) - (cardRankTable[currentCard][1] & 255) < 3 && (cardRankTable[order[2]][1] & 255) - (cardRankTable[currentCard][1] & 255) > 0 || roundCount != -1 && slot != -1 && (cardRankTable[order[slot]][1] & 255) - (cardRankTable[currentCard][1] & 255) < 3 && (cardRankTable[order[slot]][1] & 255) - (cardRankTable[currentCard][1] & 255) > 0) {
						if (rowsLeft % 10 == 0 && rowsLeft > 0) {
							KeyInput.peekUndo();
							hintFlags[14] = 1;
							KeyInput.recordPosition();
						}
					}

					if ((cardRankTable[currentCard][1] & 255) - (cardRankTable[order[groupSizes[levelA] - 4]][1] & 255) < 3 && (cardRankTable[currentCard][1] & 255) - (cardRankTable[order[groupSizes[levelA] - 3]][1] & 255) > 0 && rowsLeft % 10 == 0 && rowsLeft > 0) {
						KeyInput.peekUndo();
						hintFlags[5] = 1;
						hintFlags[13] = 1;
						KeyInput.recordPosition();
					}

					KeyInput.popUndo();
				}

				KeyInput.popUndo();
				break;
			case 110:
				hintFlags[1] = 1;
				KeyInput.pushUndo();
				// In board mode 1, rows whose index ends in 9 get flag 8 while their block value
				// is below 3.
				if (hintBuffer[rowsLeft] < 3 && rowsLeft % 10 == 9 && boardMode == 1) {
					KeyInput.peekUndo();
					hintFlags[8] = 1;
					KeyInput.recordPosition();
				}

				if (ownTally > otherTally) {
					KeyInput.peekUndo();
					hintFlags[2] = 1;
					hintFlags[5] = 1;
					KeyInput.pushUndo();
					if (rowsLeft > 1 && hintBuffer[rowsLeft - 1] >= 3 && hintBuffer[rowsLeft] < 3 && rowsLeft >= 3) {
						hintFlags[8] = 1;
						KeyInput.recordPosition();
					}

					if (rowsLeft > 1 && groupSizes[levelA] - 1 - hintBuffer[rowsLeft - 1] < 3 && groupSizes[levelA] - 1 - hintBuffer[rowsLeft] >= 3 && rowsLeft % 10 == 9) {
						KeyInput.peekUndo();
						hintFlags[11] = 1;
						KeyInput.recordPosition();
					}

					if (otherTally == 1) {
						KeyInput.peekUndo();
						hintFlags[49] = 1;
						KeyInput.recordPosition();
					}

					// Since own leads here, the lead is at least 1. A lead of 1 or 2 reaches the
					// flag 39 branch below, and a lead of 3 or more sets flag 38, so exactly one
					// of the two fires.
					if (ownTally - otherTally > 2) {
						KeyInput.peekUndo();
						hintFlags[38] = 1;
						if (otherTally == 1) {
							hintFlags[49] = 1;
						}

						KeyInput.recordPosition();
					}

					if (ownTally - otherTally < 3) {
						KeyInput.peekUndo();
						hintFlags[39] = 1;
						KeyInput.pushUndo();
						if (ownTally == 1 && otherTally == 0) {
							KeyInput.peekUndo();
							hintFlags[40] = 1;
							KeyInput.recordPosition();
						}

						KeyInput.popUndo();
					}

					// The shift binds more loosely than the subtraction, so this is (size-1)*2 ==
					// rowsLeft+1. For example, a group size of 6 needs rowsLeft 9.
					if (boardMode == 1 && groupSizes[levelA] - 1 << 1 == rowsLeft + 1 && (slot == -1 || slot != -1 && hintBuffer[rowsLeft] <= slot)) {
						KeyInput.peekUndo();
						hintFlags[58] = 1;
						KeyInput.recordPosition();
					}

					KeyInput.popUndo();
				} else if (ownTally == otherTally) {
					KeyInput.peekUndo();
					hintFlags[4] = 1;
					hintFlags[5] = 1;
					KeyInput.pushUndo();
					if ((cardRankTable[currentCard][1] & 255) < (cardRankTable[linked][1] & 255) && rowsLeft % 10 == 9) {
						KeyInput.peekUndo();
						hintFlags[7] = 1;
						KeyInput.recordPosition();
					}

					if ((cardRankTable[order[2]][1] & 255) - (cardRankTable[currentCard][1] & 255) > 0 && (cardRankTable[order[2]][1] & 255) - (cardRankTable[currentCard][1] & 255) < 3 && rowsLeft >= 3 && rowsLeft % 10 == 9) {
						KeyInput.peekUndo();
						hintFlags[14] = 1;
						KeyInput.recordPosition();
					}

					if (rowsLeft > 1 && hintBuffer[rowsLeft] == hintBuffer[rowsLeft - 1] && rowsLeft % 10 == 9 && rowsLeft % 10 == 9) {
						KeyInput.peekUndo();
						hintFlags[12] = 1;
						KeyInput.recordPosition();
					}

					if (groupSizes[levelA] - 1 - hintBuffer[rowsLeft] < 4 && rowsLeft >= 3) {
						KeyInput.peekUndo();
						hintFlags[9] = 1;
						KeyInput.recordPosition();
					}

					KeyInput.popUndo();
				} else if (ownTally < otherTally) {
					KeyInput.peekUndo();
					hintFlags[3] = 1;
					hintFlags[5] = 1;
					KeyInput.pushUndo();
					if (groupSizes[levelA] - 1 - hintBuffer[rowsLeft] < 4 && rowsLeft >= 3) {
						KeyInput.peekUndo();
						hintFlags[9] = 1;
						KeyInput.recordPosition();
					}

					if (otherTally - ownTally < 2) {
						KeyInput.peekUndo();
						hintFlags[39] = 1;
						if (ownTally + otherTally > 4) {
							hintFlags[41] = 1;
						}

						KeyInput.recordPosition();
					}

					if (ownTally < 2) {
						KeyInput.peekUndo();
						hintFlags[45] = 1;
						KeyInput.recordPosition();
					}

					if (otherTally == 1) {
						KeyInput.peekUndo();
						hintFlags[49] = 1;
						KeyInput.recordPosition();
					}

					if ((cardRankTable[currentCard][1] & 255) < (cardRankTable[linked][1] & 255)) {
						KeyInput.peekUndo();
						hintFlags[7] = 1;
						KeyInput.recordPosition();
					}

					if (rowsLeft > 1 && hintBuffer[rowsLeft - 1] <= 0 && hintBuffer[rowsLeft] > 0 && rowsLeft % 10 == 9) {
						KeyInput.peekUndo();
						hintFlags[10] = 1;
						KeyInput.recordPosition();
					}

					KeyInput.popUndo();
				}

				KeyInput.popUndo();
				break;
			case 113:
				// Key codes 113 to 119 set fixed flag groups and add one entry each. Key 119 adds
				// nothing unless margin is low, and any unlisted key code sets no flags.
				hintFlags[20] = 1;
				hintFlags[24] = 1;
				hintFlags[16] = 1;
				hintFlags[5] = 1;
				if (col != -1) {
					// Column 0 adds flag 25 and column 2 adds flag 26; other columns add neither.
					if (col == 0) {
						hintFlags[25] = 1;
					} else if (col == 2) {
						hintFlags[26] = 1;
					}

					col = -1;
				}

				KeyInput.recordPosition();
				break;
			case 115:
				hintFlags[22] = 1;
				hintFlags[24] = 1;
				hintFlags[16] = 1;
				KeyInput.recordPosition();
				break;
			case 116:
				hintFlags[16] = 1;
				hintFlags[5] = 1;
				hintFlags[21] = 1;
				hintFlags[24] = 1;
				hintFlags[51] = 1;
				KeyInput.recordPosition();
				break;
			case 117:
				hintFlags[16] = 1;
				hintFlags[5] = 1;
				hintFlags[21] = 1;
				hintFlags[24] = 1;
				hintFlags[52] = 1;
				KeyInput.recordPosition();
				break;
			case 119:
				if (low) {
					hintFlags[23] = 1;
					hintFlags[24] = 1;
					hintFlags[56] = 1;
					KeyInput.recordPosition();
				}
		}

		int[][] rules = findMatchingRules(hintTable);
		boolean haveType1 = false;
		boolean haveType5 = false;
		boolean[] usedVariants = new boolean[] { false, false, false, false };
		int tries = 0;

		for (int r = 0; r < rules.length; ++r) {
			// For key 110 only the first rule of type 1 and the first of type 5 are passed on.
			// Rules of other types get variant -1, and other key codes keep the caller's variant.
			if (keyCode == 110) {
				variant = -1;
				if (rules[r][1] == 1) {
					if (haveType1) {
						continue;
					}

					haveType1 = true;
				} else if (rules[r][1] == 5) {
					if (haveType5) {
						continue;
					}

					haveType5 = true;
				}

				if (rules[r][1] == 2) {
					// Each type-2 rule starts at a random variant and steps to the next unused one
					// modulo 4. After four type-2 rules, tries stops the stepping, so variants may
					// repeat.
					for (variant = (byte) randomRange(0, 3); usedVariants[variant] && tries < 4; variant = (variant + 1) % 4) {
					}

					++tries;
					usedVariants[variant] = true;
				}
			}

			MenuScreen.buildCommand(keyCode, rules[r][0], posX, posY, endX, endY, -1, variant, delay, duration, tileIndex, col, rules[r][1]);
		}

	}

	/** Collects the first matching rule for each pattern row; a random further match may replace it. */
	private static int[][] findMatchingRules(byte[][] patterns) {
		// Each pattern row adds at most one entry, and the ten slots bound how many rows can
		// produce a match.
		int[][] matches = new int[10][2];
		int[][] alternatives = new int[10][2];

		for (int n = 0; n < matches.length; ++n) {
			for (int m = 0; m < matches[n].length; ++m) {
				matches[n][m] = -1;
			}
		}

		int count = 0;
		int pick = 0;

		for (int row = 0; row < patterns.length; ++row) {
			boolean found = false;
			int altCount = 0;

			for (int rule = 0; rule < 54; ++rule) {
				int base = rule * hintRowLength;
				// The gate byte admits a rule always for 1, for 2 only at difficulty2 1, for 3
				// unless difficulty2 is 5, and for 4 at difficulty2 2 or 3.
				if (dataTable[base + columnOffset - 1] == 1 || dataTable[base + columnOffset - 1] == 2 && difficulty2 == 1 || dataTable[base + columnOffset - 1] == 3 && difficulty2 != 5 || dataTable[base + columnOffset - 1] == 4 && (difficulty2 == 2 || difficulty2 == 3)) {
					// The inner loop stops at the first differing byte. Reaching pos
					// columnOffset-3 means all columnOffset-2 pattern bytes matched, and the byte
					// after them is the rule type.
					for (int pos = 0; pos < columnOffset - 2 && patterns[row][pos] == dataTable[base + pos]; ++pos) {
						if (pos == columnOffset - 3) {
							if (!found) {
								matches[count][0] = rule;
								matches[count][1] = dataTable[base + columnOffset - 2];
								found = true;
								++count;
							} else {
								alternatives[altCount][0] = rule;
								alternatives[altCount][1] = dataTable[base + columnOffset - 2];
								++altCount;
							}
						}
					}
				}
			}

			if (altCount != 0) {
				// A pick of 0 keeps the first match, and a pick of k replaces it with the k-th
				// later match. For example, three matching rules give two alternatives and a pick
				// from randomRange(0, 2).
				pick = randomRange(0, altCount);
				if (pick != 0) {
					matches[count - 1][0] = alternatives[pick - 1][0];
					matches[count - 1][1] = alternatives[pick - 1][1];
				}
			}
		}

		int[][] result = new int[count][2];
		// The result holds references to the same inner arrays as matches, trimmed to the number
		// of rows that matched.
		System.arraycopy(matches, 0, result, 0, result.length);
		return result;
	}

	public static String readString(int rule) {
		// The text offset is read as unsigned 16 bits and counted from the end of the 54 rule
		// rows, that is from hintRowLength*54.
		int offset = readShort(dataTable, rule * hintRowLength + columnOffset) & '\uffff';
		int length = dataTable[rule * hintRowLength + columnOffset + 2] & 255;

		try {
			return decodeText(dataTable, offset + hintRowLength * 54, length);
		} catch (Exception ex) {
			return "";
		}
	}

	public static void rescaleLayout(int index) {
		if (index != levelIndex || pendingScale != -1) {
			// Masking with -32 clears the low five bits, so screen ids 32 to 63 switch the index
			// at once without rescaling.
			if ((MenuScreen.screenState & -32) == 32) {
				levelIndex = index;
			} else {
				if (pendingScale == -1) {
					pendingScale = index;
				} else {
					// On the second call the index saved by the first call is used, and the
					// argument of this call is dropped.
					index = pendingScale;
					pendingScale = -1;

					for (int n = 0; n < cardCount; ++n) {
						;
					}

					for (int n = 0; n < suitCount; ++n) {
						;
					}

					// Multiplying before the integer division keeps precision. For example, baseHp
					// 40 with scales 150 and 100 gives 40*150*10/100 = 600 before
					// Rules.keyCodeToFlag is applied.
					baseHp = GameLoader.roundDiv10(baseHp * levelScale[index] * 10 / levelScale[levelIndex]);
					bestTime = GameLoader.roundDiv10(bestTime * levelScale[index] * 10 / levelScale[levelIndex]);
					panelWidth = GameLoader.roundDiv10(panelWidth * levelScale[index] * 10 / levelScale[levelIndex]);
					clock = GameLoader.roundDiv10(clock * levelScale[index] * 10 / levelScale[levelIndex]);
					MenuScreen.limit = GameLoader.roundDiv10(MenuScreen.limit * levelScale[index] * 10 / levelScale[levelIndex]);
					MenuScreen.gain = GameLoader.roundDiv10(MenuScreen.gain * levelScale[index] * 10 / levelScale[levelIndex]);
					MenuScreen.loss = GameLoader.roundDiv10(MenuScreen.loss * levelScale[index] * 10 / levelScale[levelIndex]);
					MenuScreen.reserve = GameLoader.roundDiv10(MenuScreen.reserve * levelScale[index] * 10 / levelScale[levelIndex]);
					MenuScreen.bonusAmount = GameLoader.roundDiv10(MenuScreen.bonusAmount * levelScale[index] * 10 / levelScale[levelIndex]);
					balance = GameLoader.roundDiv10(balance * levelScale[index] * 10 / levelScale[levelIndex]);
					MenuScreen.needsRedraw = true;
					// The new index is stored only after every value has been scaled against the
					// old one.
					levelIndex = index;
				}

			}
		}
	}

    // Fields of the 320x240 main class that the menus read and write.
    static byte[] playerFlags;
    static int removedRecordId;
    static boolean resetting;
    static int resultPage;
    static int revenue;
    static int roundIndex;
    static int rowCount;
    static int rowY;
    static int savedCursor;
    static boolean scrollReset;
    static int spending;
    static int sponsorIncome;
    static int subCursor;
    static boolean summaryActive;
    static boolean syncPending;
    static int ticketIncome;
    static String title;
    static int totalCost;
    static int totalFunds;
    static int totalRating;
    static boolean waitingInput;
    static short[] workFirst;
    static short[] workSecond;
    static short[] workThird;
    static int coinsBought;
    static int compareIndex = -1;
    static int cupIndex;
    static int dateValue;
    static boolean dayStarted;
    static int detailIndex;
    static boolean done;
    static int drawPhase;
    static int elapsed;
    static int[] exchangeRates;
    static int gameOverReason;
    static int groupLevel;
    static boolean inGroup;
    static boolean inputDirty;
    static boolean isLeader;
    static int lastCupIndex;
    static int lastDrawnSelection;
    static int lastLeagueRank;
    static int lastRegionIndex;
    static int leagueIndex;
    static int leagueRank;
    static int listPos;
    static int listTop;
    static int overlayTimer;
    static Painter pageView;
    static int pairLevel;
    static int pickedEntry;
    static int points;
    static int previousGroupLevel;
    static int previousPage;
    static int previousPairLevel;
    static int previousRank;
    static int prizeMoney;
    static int progressLevel;
    static int rank;
    static int MY_SKIN;
    static boolean read;
    static int abilityFilter;
    static int actionScreen;
    static int activeId;
    static int animState;
    static boolean animationDone;
    static int archivedSubIndex;
    static int arrowChoice;
    static int arrowHit;
    static int arrowStyle;
    static short[] baseRoster;
    static int baseUnitCount;
    static int battleOption;
    static int battleSetting;
    static int bonusDue;
    static int bonusItem;
    static int bonusPaid;
    static boolean cacheSelection;
    static boolean championStatEnabled;
    static int codeState;
    static boolean confirmPending;
    static boolean confirmed;
    static int contractBonus;
    static boolean cupStarted;
    static int currencyIndex;
    static int currentTime;
    static int currentValue;
    static int currentWeek;
    static int cursorIndex;
    static int cursorSlot;
    static boolean customMode;
    static boolean debugEnabled;
    static Object dialog;
    static int dialogTimer;
    static boolean digitEntry;
    static int drawnTextLength;
    static int editValue;
    static int editedItem;
    static boolean extendedLayout;
    static boolean extraItemEnabled;
    static boolean extraItemVisited;
    static boolean fastMode;
    static boolean firstPartDone;
    static int focusIndex;
    static int focusSlot;
    static boolean forceRefresh;
    static boolean friendlyLocked;
    static int friendlyState;
    static boolean fullRepaint;
    static int gamestate;
    static int gridColumn;
    static int gridRow;
    static boolean hasBonusEntry;
    static boolean highlightActive;
    static boolean highlightEnabled;
    static boolean holdFlag;
    static int idleTime;
    static Image[] imageCache;
    static boolean inputActive;
    static boolean inputCheckEnabled;
    static int inputFlags;
    static boolean inputFull;
    static int itemGroup;
    static boolean itemStatEnabled;
    static int keypadState;
    static boolean labelsVisible;
    static int lastArrow;
    static int lastCompetition;
    static int lastCursorIndex;
    static int lastDefender;
    static int lastListIndex;
    static int lastRound;
    static int lastScrollOffset;
    static int lastSelectedEntry;
    static int leaderSlot;
    static boolean leagueStarted;
    static int leagueUnlocked;
    static int leftFrame;
    static int levelNumber;
    static int levelSeed;
    static boolean linkItemEnabled;
    static boolean listLocked;
    static boolean loadingPending;
    static int mapOffset;
    static boolean matchRunning;
    static short[] matchTeams = new short[2];
    static int menuId;
    static String[] nameCache;
    static boolean nameEdited;
    static int nextStage;
    static int opponentTeam;
    static boolean overlayShown;
    static int pageIndex;
    static byte panelBase;
    static int pendingPlayer = -1;
    static boolean pendingScreen;
    static int pendingSeed;
    static int previousCursorIndex;
    static int previousLeague;
    static byte rankLevel;
    static boolean reducedTabs;
    static boolean refillHome;
    static int regionIndex;
    static boolean resetFocus;
    static boolean restoreSelection;
    static int resultIndex;
    static boolean returnRequested;
    static int returnTarget;
    static boolean returnToGame;
    static int rightFrame;
    static short[] rosterBuffer = new short[32];
    static int[] rosterSizes;
    static boolean roundPlayed;
    static int savedActionScreen;
    static int savedSubIndex;
    static int screenLayout;
    static int scrollIndex;
    static int scrollPosition;
    static int scrollTick;
    static int scrollY;
    static boolean secondPartDone;
    static int selectedGroup;
    static int selectedItem;
    static boolean showStatus;
    static int shownMenuId;
    static int shownPageIndex;
    static int shownTeam;
    static String[] sideNames = new String[2];
    static boolean stageCleared;
    static int[] stageResults;
    static int stateTimer;
    static int statsType;
    static int subIndex;
    static int subState;
    static boolean swapMode;
    static int swapTeam;
    static byte[] tableCache;
    static int targetId;
    static int teamIndex;
    static short[] teamSlots = new short[32];
    static int textOffsetY;
    static int textScroll;
    static boolean textScrolling;
    static boolean thirdPartDone;
    static boolean threeColumns;
    static boolean timerReset;
    static boolean trophyWon;
    static int viewedResult;
    static int viewedTeam;

    // pointer state the 320x240 menus read; pointerPressed/pointerReleased hold for one frame
    public static boolean pointerPressed;
    public static boolean pointerReleased;
    public static boolean pointerDown;
    public static int pointerX = -1;
    public static int pointerY = -1;
    public static int pressX = -1;
    public static int pressY = -1;
    // last pointer hit index of a dialog/list pick, -1 none
    public static int touchedIndex = -1;
    // y of the dialog button row passed to pickDialogButton
    public static int buttonY;
    public static StringBuffer inputBuffer = new StringBuffer();
    public static int maxInputValue;
    public static int markedIndex = -1;

    // a press or release from the event thread waits here for the start of the next frame
    private static boolean pressPending;
    private static boolean releasePending;
    private static int releaseX = -1;
    private static int releaseY = -1;

    protected void pointerPressed(int x, int y) {
        pointerX = pressX = x;
        pointerY = pressY = y;
        pointerDown = true;
        pressPending = true;
    }

    protected void pointerDragged(int x, int y) {
        pointerX = x;
        pointerY = y;
    }

    protected void pointerReleased(int x, int y) {
        releaseX = x;
        releaseY = y;
        pointerDown = false;
        releasePending = true;
    }

    // called at the start of each frame of run(), so no press or release is cleared unseen
    static void takePointerEvents() {
        if (pressPending) {
            pressPending = false;
            pointerPressed = true;
        }
        if (releasePending) {
            releasePending = false;
            pointerReleased = true;
            pointerX = releaseX;
            pointerY = releaseY;
        }
    }

    // called once at the end of each frame of run(): a press or release is seen for one frame
    static void clearPointerEvents() {
        pointerPressed = false;
        pointerReleased = false;
        if (!pointerDown) {
            pointerX = -1;
            pointerY = -1;
        }
    }

    static boolean isPointerIn(int x, int y, int w, int h) {
        return isPointerIn(x, y, w, h, false);
    }

    static boolean isPointerIn(int x, int y, int w, int h, boolean atPress) {
        int px = atPress ? pressX : pointerX;
        int py = atPress ? pressY : pointerY;
        if (px >= x && px < x + w && py >= y && py < y + h) {
            return true;
        }
        return false;
    }

    static boolean isOkButtonHit(int y) {
        return isPointerIn(94, y, 120, 40);
    }

    static int pickDialogButton(int x0, int w0, int x1, int w1, int y, int h) {
        if (isPointerIn(x0, y, w0, h)) {
            return 0;
        }
        if (isPointerIn(x1, y, w1, h)) {
            return 1;
        }
        return -1;
    }

    // Hub area under the pointer, 0 to 8, from the areas' rectangles (x, y, w, h per level) that
    // the hub also repaints; -1 for none.
    static int getTouchedRegion() {
        for (int i = 0; i < 9; i++) {
            if (isPointerIn(LookupTables.delayTableB[i << 2], LookupTables.delayTableB[(i << 2) + 1], LookupTables.delayTableB[(i << 2) + 2], LookupTables.delayTableB[(i << 2) + 3])) {
                return i;
            }
        }
        return -1;
    }

    static int pickListRow(int x, int y, int w, int h, int step, int count) {
        for (int i = 0; i < count; i++) {
            if (isPointerIn(x, y + i * step, w, h)) {
                return i;
            }
        }
        return -1;
    }

    static int pickGridCell(int x, int y, int w, int h, int stepX, int stepY, int current, int cols, int rows) {
        for (int row = 0; row < rows; row++) {
            for (int col = 0; col < cols; col++) {
                if (isPointerIn(x + col * stepX, y + row * stepY, w, h)) {
                    return row * cols + col;
                }
            }
        }
        return current;
    }

    // option row arrows at x0 and x1: a tap on one steps value down or up over count
    static int dragSlider(int x0, int x1, int y, int value, int count) {
        if (pointerReleased) {
            if (isPointerIn(x0 - 7, y - 7, 14, 30)) {
                return (value + count - 1) % count;
            }
            if (isPointerIn(x1 - 7, y - 7, 14, 30)) {
                return (value + 1) % count;
            }
        }
        return value;
    }

    public static int transitionMode;

    public static void setTransitionMode(int mode) {
        GameCanvas.transitionMode = mode;
    }


    // position letters of a player type mask
    static String describePositions(int state)
    {
        String out = "";
        if((state & 1) != 0)
            out = out + getString(388);
        int codes[];
        (codes = new int[4])[0] = 256;
        int k;
        for(k = 1; k < 4; k++)
            if((state & 1 << k) != 0)
                codes[0] |= 1 << ((k - 1) % 4) & 0xff;

        codes[1] = 512;
        for(k = 4; k < 6; k++)
            if((state & 1 << k) != 0)
                codes[1] |= 1 << ((k - 3) % 7) & 0xff;

        codes[2] = 1024;
        for(k = 7; k < 10; k++)
            if((state & 1 << k) != 0)
                codes[2] |= 1 << ((k - 7) % 7) & 0xff;

        codes[3] = 2048;
        for(k = 11; k < 13; k++)
            if((state & 1 << k) != 0)
                codes[3] |= 1 << ((k - 10) % 7) & 0xff;

        for(k = 1; k < codes.length; k++)
        {
            for(int j = 0; j < codes.length - k; j++)
                if((codes[j] & 0xff) == (codes[j + k] & 0xff))
                {
                    codes[j + k] |= codes[j] & 0xff00;
                    codes[j] = 0;
                }

        }

        int prefix;
        String buffer;
        if((prefix = codes[0] & 0xff) != 0)
        {
            buffer = getString(793).substring(1);
            if((prefix & 1) != 0)
                buffer = getString(793).substring(0, 1) + buffer;
            if((prefix & 2) != 0)
                buffer = getString(794).substring(0, 1) + buffer;
            if((prefix & 4) != 0)
                buffer = getString(795).substring(0, 1) + buffer;
            out = out + buffer + " ";
        }
        if((prefix = codes[1] & 0xff) != 0)
        {
            buffer = getString(796).substring(1);
            if((codes[1] >> 8 & 0xff & 1) != 0)
                buffer = getString(793).substring(1) + "/" + buffer;
            if((prefix & 2) != 0)
                buffer = getString(796).substring(0, 1) + buffer;
            if((prefix & 4) != 0)
                buffer = getString(797).substring(0, 1) + buffer;
            out = out + buffer + " ";
        }
        if((state & 0x40) != 0)
            out = out + getString(798) + " ";
        if((prefix = codes[2] & 0xff) != 0)
        {
            buffer = getString(799).substring(1);
            if((codes[2] >> 8 & 0xff & 2) != 0)
                buffer = getString(796).substring(1) + "/" + buffer;
            if((codes[2] >> 8 & 0xff & 1) != 0)
                buffer = getString(793).substring(1) + "/" + buffer;
            if((prefix & 1) != 0)
                buffer = getString(799).substring(0, 1) + buffer;
            if((prefix & 2) != 0)
                buffer = getString(800).substring(0, 1) + buffer;
            if((prefix & 4) != 0)
                buffer = getString(801).substring(0, 1) + buffer;
            out = out + buffer + " ";
        }
        if((state & 0x400) != 0)
            out = out + getString(802) + " ";
        if((prefix = codes[3] & 0xff) != 0)
        {
            buffer = getString(803).substring(1);
            if((codes[3] >> 8 & 0xff & 4) != 0)
                buffer = getString(799).substring(1) + "/" + buffer;
            if((codes[3] >> 8 & 0xff & 2) != 0)
                buffer = getString(796).substring(1) + "/" + buffer;
            if((codes[3] >> 8 & 0xff & 1) != 0)
                buffer = getString(793).substring(1) + "/" + buffer;
            if((prefix & 2) != 0)
                buffer = getString(803).substring(0, 1) + buffer;
            if((prefix & 4) != 0)
                buffer = getString(804).substring(0, 1) + buffer;
            out = out + buffer + " ";
        }
        if((state & 0x2000) != 0)
            out = out + getString(805) + " ";
        return out.trim();
    }

    // name of the first position bit of a player type mask: bits in the order 13, 6 to 12, 1 to 5,
    // then 0, "ERR" when none is set
    static String categoryName(int state)
    {
        int picker = 0;
        for(int i = 0; i < 14; i++)
        {
            if(i == 0)
                picker = 13;
            else
            if(i == 1)
                picker = 6;
            else
            if(i == 8)
                picker = 1;
            else
            if(i == 13)
                picker = 0;
            if((state & 1 << picker) != 0)
                return getString(picker + 792);
            picker++;
        }

        return "ERR";
    }

    /**
     * Status byte of a player (one per 5-byte player record): the low nibble is its state (1, 2),
     * 0x10 and 0x20 the kind of offer made for it, 0x80 a pending notice.
     */
    static int getPlayerFlags(int player) {
        return playerFlags[player] & 0xff;
    }

    static void setPlayerFlags(int player, int flags) {
        playerFlags[player] = (byte) flags;
    }

    // A released player's status byte is cleared before its new flags are set.
    static void resetUnit(int player) {
        setPlayerFlags(player, 0);
    }

    // The highest player value in a team's squad.
    static int ratingOf(int team) {
        int best = 0;
        for (int i = 0; i < countRowItems(team); i++) {
            int value = getTileValue(getCellId(team, i), -1);
            if (value > best) {
                best = value;
            }
        }
        return best;
    }

    // A new career starts the user team's bonus adjustment (added by getCellBonus) from zero.
    static void resetBattle() {
        panelWidth = 0;
    }

    // Debug overlays of the hub screen, drawn only while debugEnabled is set; they draw nothing.
    static void drawDebugInfo() {
    }

    static void drawDebugGrid() {
    }

    static void drawDebugTouches() {
    }

    static void drawDebugTimers() {
    }
}
