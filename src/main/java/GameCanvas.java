/*
 * Holds the shared state of a full-screen canvas that can also run as a task. Every field is
 * static, so all instances and any thread running the class share one copy. Fields with
 * declaration initializers get their values first, in textual order, and then the static block
 * runs once, when the class is first initialized and before any instance exists. The block sets
 * starting values, sizes the working arrays and loads the constant tables. Any field set in
 * neither place keeps the Java default: 0, false or null.
 */
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;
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
     */
    public static long elapsedTime;
    static long lastFrameTime;
    /**
     * gameState starts at 1 rather than the int default of 0, and level starts at 3.
     */
    public static int gameState = 1;
    public static int startupStage = 0;
    static Graphics graphics;
    private static boolean paused2;
    public static boolean midiEnabled = false;
    public static boolean lost = false;
    public static int level = 3;
    /**
     * blockTypes holds 0, 1 and 3, skipping 2, so a value taken from it is never 2 unless the
     * array is changed.
     */
    private static int[] blockTypes = new int[]{0, 1, 3};
    private static int cursorRow;
    private static int pendingCount;
    private static int tickCounter;
    private static int fadeCounter = 0;
    /**
     * One StringBuffer is shared by every caller because the field is static, so whatever one
     * caller leaves in it is still there for the next.
     */
    private static StringBuffer textBuffer = new StringBuffer();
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
    static int[] baseValues = new int[13];
    static int[] groupSizes = new int[13];
    /**
     * bitIndex[i] equals i for every index from 0 to 7.
     */
    private static byte[] bitIndex = new byte[]{0, 1, 2, 3, 4, 5, 6, 7};
    /**
     * textLines has four slots, all null until strings are stored in them.
     */
    protected static String[] textLines = new String[4];
    public static int optionValue = 0;
    public static byte[] offsetBytes;
    static int loadCount = 0;
    /**
     * Only the outer array of 261 slots is created; every row stays null until a byte array is
     * stored in it, so reading cellRows[i][j] first throws NullPointerException.
     */
    static byte[][] cellRows = new byte[261][];
    static byte[] buffer;
    static int[] palette2;
    static byte[] dataBlock;
    static byte[] cityRecords;
    static byte[] bitData;
    static byte[] dataBlock2;
    private static int[] hitBoxes;
    static short[][] grid;
    static short[] cellFlags3;
    static int[] cellOrder;
    /**
     * queue has room for ten shorts, as does recentTagged on the next lines.
     */
    static short[] queue = new short[10];
    /**
     * queueCount starts at -1, not 0, so the untouched state and a count of zero are different
     * values.
     */
    static int queueCount = -1;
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
    public static String currentResource;
    /**
     * resourceStream starts null and nothing here opens it, so it must be assigned before any
     * read.
     */
    public static InputStream resourceStream;
    public static int streamPos;
    public static short headerCount;
    public static int[] headerOffsets;
    public static short selectedIndex;
    public static short[] wTable;
    public static int resourcePos;
    protected static boolean bonusEnabled;
    protected static boolean optionEnabled;
    protected static boolean optionApplied;
    public static boolean cacheEnabled;
    protected static boolean highContrast;
    protected static boolean resumePending;
    static int[][] cellValues;
    static int cellCount;
    public static byte[] extraBytes;
    public static short[] textOffsets;
    private static boolean loaded;
    public static int screenOffset;
    public static int baseValue;
    protected static Image logoImage;
    public static ResourceReader dataSource;
    /**
     * panels is sized in the static block; dataSource and backBuffer start null.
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
    public static int lastScore;
    public static boolean dirty;
    public static int curMonth;
    public static int curDay;
    public static int curWeekday;
    public static int currentYear;
    private static int[] totals;
    private static int[] counts;
    private static int[][] groupStats;
    private static int[][] groupLimits;
    private static int wobbleX;
    private static int wobbleY;
    protected static byte[][] cardRankTable;
    protected static byte[] cellBytes;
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
    protected static byte[] workBuffer;
    protected static byte[] tableK;
    protected static short[] moveScores;
    protected static int moveCount;
    protected static int moveIndex;
    protected static byte playerSide;
    protected static int sideScore;
    protected static boolean autoPlay;
    public static int scoreLeft;
    public static int scoreRight;
    protected static Random random;
    static int cursorMode;
    static String alphabet;
    static final int digitIndex;
    static final int letterIndex;
    private static String lastCountedText;
    private static int cachedLineCount;
    static int lineWidth;
    static int lineCount;
    static final byte[] lineGaps;
    static byte[] margins;
    static byte[] footerBytes;
    private static String lastWrapSource;
    private static String lastWrapped;
    public static int frameCounter;
    public static boolean quoteOpen;
    private static boolean inQuote;
    private static int backtickCount;
    protected static boolean centerText;
    static int clipLeft;
    static int clipRight;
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
    static int keyState;
    protected static int[] tallies;
    private static long[] timeStamps;
    protected static byte saveFlag;
    protected static byte scoreHigh;
    public static boolean pausedFlag;
    public static boolean menuFlag;
    private static boolean busy;
    public static boolean altKeyMode;
    public static boolean zoomed;
    static boolean redrawPending;
    public static byte[] bitmapData;
    public static byte gridWidth;
    public static byte columnCount;
    private static byte[] codeTable;
    private static byte[] deltaTable;
    private static byte[] offsetTable;
    static final byte[] palette;
    static final byte[] layoutTable;
    public static short[] branchBounds;
    public static byte[] rowLengths;
    public static int selectedId;
    public static short emptyCode;
    public static short[] rowValuesA;
    public static short[] flagSlots;
    public static short[] rankSlots;
    public static short[] rowValuesB;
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
    public static short[] codeWords;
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
    public static int rowHeight;
    public static int visibleRows;
    public static int firstRow;
    private static byte lastKeyCode;
    public static byte[] hintBuffer;
    public static boolean hintShown;
    public static int hintTimer;
    public static short overrideFlag;
    public static final int[] menuTextIds;
    private static String recordStoreName;
    public static byte[] blockStore;
    public static int boardMode;
    public static int rowsLeft;
    public static int rowsDone;
    public static int rowsTotal;
    public static int rowStep;
    public static int lastCount;
    private static int activeIndex;
    public static byte[] cellFlags;
    public static byte[] cellFlags2;
    public static byte slotCount;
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
    public static short[] slotFlags;
    public static short[] slotLabels;
    public static short maxValue;
    public static boolean canPlay;
    public static boolean markToday;
    public static short saveSlot;
    public static short dirtyMask;
    public static boolean gameOver;
    public static int cellBase;
    public static int nextMonth;
    private static int searchValue;
    private static int foundValue;
    public static boolean soundEffects;
    public static boolean inPlay;
    public static byte[] accentColors;
    static int nextTrack;
    private static boolean pendingReset;
    static int currentTrack;
    static boolean forceRedraw;
    /**
     * player starts null; a Player must be created and stored here before any call on it.
     */
    public static Player player;
    private static byte[] keyBuffer;
    static byte[][] trackTable;
    private static long trackStartTime;
    private static int fadeLevel;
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
    static boolean canvasReady;
    public static byte[] hintFlags;
    public static int hintCount;
    public static byte[][] hintHistory;
    public static int hintIndex;
    public static byte[][] hintTable;
    public static byte[] hintScratch;
    private static int hintRowLength;
    private static int columnOffset;
    public static int levelIndex;
    public static short[] levelTextIds;
    public static short[] levelSpeeds;
    private static int pendingScale;
    public static byte[] adjustTable;
    public static final int[] shapeMasks;
    private static String[] countryCodes;
    private static byte[] countryOrder;
    
    static {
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
        // panels gets eleven slots, all null, so each Painter must be stored before its slot is
        // dereferenced.
        GameCanvas.panels = new Painter[11];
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
        // groupStats and groupLimits are both 3 rows of 8 ints, and the totals and counts arrays
        // just above each hold 14 entries, all zero.
        GameCanvas.groupStats = new int[3][8];
        GameCanvas.groupLimits = new int[3][8];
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
        // rowLengths has six entries that sum to 32 (6+5+6+5+5+5), the same count as the 32-entry
        // cell arrays above.
        GameCanvas.rowLengths = new byte[] { 6, 5, 6, 5, 5, 5 };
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
        GameCanvas.cellBase = 0;
        GameCanvas.nextMonth = 0;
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
        // levelTextIds and levelSpeeds both have three entries, and levelIndex starts at 0, the
        // first position in each.
        GameCanvas.levelTextIds = new short[] { 713, 715, 714 };
        GameCanvas.levelSpeeds = new short[] { 108, 100, 140 };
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
        // countryOrder has 22 distinct values from 3 to 25, each a valid index into countryCodes;
        // 4 is not among them.
        GameCanvas.countryOrder = new byte[] { 7, 22, 17, 16, 20, 13, 19, 24, 21, 18, 23, 11, 15, 12, 10, 8, 9, 14, 25, 6, 3, 5 };
    }
}
