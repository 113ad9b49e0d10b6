/*
 * Holds the game's shared state as static fields only: the class declares no methods, so every
 * class that reads or writes GameState members touches one single copy for as long as the class
 * stays loaded. The fields fall into groups by prefix, such as menu, battle, map, dialog, text,
 * sprite, sound, palette, save and string. Other code passes values through these fields instead
 * of through parameters. Until something assigns them, numbers read 0, booleans false, and every
 * array, String, StringBuffer and Hashtable reference reads null, so code must check references
 * before indexing or calling them.
 */
import java.util.Hashtable;

/**
 * A static field declared here hides any static field of the same name in GameEngine when it is
 * reached through GameState, so the two names stay separate variables.
 */
public class GameState extends GameEngine
{

    /**
     * This is a blank static final, so it gets its value exactly once during class initialization
     * and can never be reassigned. Its inner short arrays and their elements stay writable, and
     * the rows may differ in length.
     */
    public static final short[][] codeSets;
    /**
     * Byte elements span -128 to 127, so a size of 200 stored with a cast reads back as -56.
     * Reading it as 200 again needs masking with & 0xFF.
     */
    public static final byte[][] codeSetSizes;
    public static int currentKey;
    static int bestSlot;
    static int menuIndex;
    static int dragOffset;
    static int pendingEvents;
    static int flashTimer;
    static int gaugeLevel;
    static int cursorIndex2;
    static int menuLevel;
    static boolean inSubMenu;
    /**
     * pauseRequested, exitRequested and exitRequested2 are independent flags, and setting one
     * never changes another, so any code that polls them must check each one it cares about.
     */
    public static boolean pauseRequested;
    public static int tickCount;
    public static int cursorRow2;
    public static boolean isReady;
    public static int cursorCol2;
    private static int pendingCount;
    public static boolean exitRequested;
    public static boolean repaintNeeded;
    private static String[] keyNames;
    private static boolean textDirty;
    private static int indexT;
    private static int linesPerPage;
    private static int height2;
    public static int optionValue;
    public static int selectedIndex2;
    public static String label;
    public static String actionName;
    public static int itemId;
    public static boolean exitRequested2;
    public static boolean menuReady;
    public static boolean fromStart;
    public static byte[] sizeCodes;
    public static byte[] shortSizeCodes;
    /**
     * Short elements span -32768 to 32767, so a price of 40000 stored with a cast wraps to -25536
     * (40000 - 65536). Values above 32767 need widening with & 0xFFFF when read.
     */
    public static short[] priceCodesA;
    public static short[] priceCodesB;
    public static short[] priceCodesC;
    public static short[] priceCodesD;
    public static String message;
    public static int loadStep;
    public static boolean isHighlighted;
    public static boolean isFocused;
    public static boolean fadeOut;
    public static int columnCount;
    public static int lives;
    public static int coins;
    public static boolean showHelp;
    public static boolean canMove;
    public static boolean canJump;
    public static boolean canAttack;
    public static boolean soundEnabled;
    public static boolean vibrationEnabled;
    public static boolean musicEnabled;
    public static boolean gamePaused;
    public static boolean levelComplete;
    public static boolean gameOver;
    public static boolean showIntro;
    private static boolean initialized;
    public static int score;
    public static int highScore;
    public static boolean newHighScore;
    public static int levelIndex;
    public static boolean levelLoaded;
    public static byte[] levelData;
    public static boolean mapDirty;
    /**
     * This one shared reference is seen by every reader, so replacing it changes the object for
     * all code at once. It stays null until some code assigns it.
     */
    public static GameObject activeObject;
    /**
     * Being a byte, currentDirection starts at 0 and holds only -128 to 127. Any table indexed by
     * it needs a non-negative value first.
     */
    private static byte currentDirection;
    public static int cameraX;
    public static int cameraY;
    public static boolean scrolling;
    public static byte[] tileFlags;
    public static byte gameMode;
    /**
     * These four blank final arrays are declared separately. Code that reads them with one shared
     * index needs them to be the same length, or the shortest one throws
     * ArrayIndexOutOfBoundsException.
     */
    public static final short[] frameOffsetsX;
    public static final short[] frameOffsetsY;
    public static final short[] frameWidths;
    public static final short[] frameHeights;
    public static int viewWidth;
    public static int viewHeight;
    public static boolean touchEnabled;
    public static int touchX;
    public static int touchY;
    public static short selectedItem;
    public static short equippedItem;
    public static int itemCount;
    public static String[] itemNames;
    public static boolean inventoryOpen;
    public static int inventoryCursor;
    public static boolean dialogOpen;
    public static int dialogIndex;
    public static boolean dialogWaiting;
    public static short[] dialogQueue;
    public static int dialogLine;
    public static int dialogChar;
    public static int dialogTimer;
    public static int dialogSpeed;
    public static boolean questActive;
    public static int questId;
    public static short[] questProgress;
    public static boolean mapOpen;
    public static boolean mapVisited;
    public static int mapCursor;
    /**
     * The final modifier fixes only the array references. Elements of the offset, direction, color
     * and shade tables can still be overwritten by any code in the same package.
     */
    static final int[] xOffsets;
    static final int[] yOffsets;
    static final int[] directionDx;
    static final int[] directionDy;
    static final int[] colorTable;
    static final int[] shadeTable;
    static String[] menuLabels;
    public static int menuCount;
    public static int menuScroll;
    public static int menuTop;
    public static int[] slotX;
    public static int[] slotY;
    public static int[] slotWidth;
    public static int[] slotHeight;
    public static String[] slotLabels;
    public static String[] slotHints;
    public static int slotCount;
    private static int animFrame;
    private static int[] animFrames;
    public static int animTimer;
    private static int blinkTimer;
    private static int shakeTimer;
    private static int shakeAmount;
    private static boolean shaking;
    public static int fadeLevel;
    public static int fadeStep;
    public static int fadeColor;
    public static final short[] enemyHealth;
    public static final short[] enemyAttack;
    public static final short[] enemyDefense;
    public static final short[] enemyReward;
    public static final byte[] enemyTypes;
    /**
     * Reads and writes of a non-volatile long are not guaranteed atomic across threads in Java. If
     * lastTickTime is updated on one thread and read on another, a read can mix halves of two
     * writes.
     */
    public static long lastTickTime;
    public static int frameDelay;
    /**
     * A byte state value starts at 0. Arithmetic on it promotes to int and needs a cast to store
     * back, and that cast wraps anything outside -128 to 127.
     */
    public static byte battleState;
    public static int battleTurn;
    public static int battleTimer;
    public static boolean battleActive;
    public static int damageDealt;
    public static int damageTaken;
    public static byte[] battleLog;
    private static boolean battleWon;
    public static boolean battleFled;
    private static int battleReward;
    private static boolean rewardShown;
    private static int rewardTimer;
    public static boolean levelUp;
    private static boolean levelUpShown;
    public static int experience;
    public static int nextLevelExperience;
    public static int playerLevel;
    public static int playerGold;
    public static boolean shopOpen;
    public static int shopCursor;
    private static short[] shopItems;
    private static short[] shopPrices;
    private static short[] shopStock;
    private static int shopScroll;
    public static boolean saveAvailable;
    public static int saveSlot;
    private static String saveName;
    public static String statusText;
    public static int statusTimer;
    public static int statusX;
    public static int statusY;
    public static byte[] playerStats;
    public static byte[] playerBaseStats;
    public static boolean statsChanged;
    public static int statCursor;
    static int tileCount;
    static boolean tilesLoaded;
    static int tileSize;
    static boolean tilesDirty;
    static int mapWidth;
    static short[] mapTiles;
    static int mapHeight;
    static int mapLayer;
    static int mapOffset;
    private static int mapTimer;
    static int scrollX;
    static int scrollY;
    static int scrollSpeed;
    /**
     * This is a jagged array: each layer row is its own array that may be null or differ in
     * length. layerCount is a separate int that nothing ties to layerData.length.
     */
    static byte[][] layerData;
    static int layerCount;
    static int layerIndex;
    public static int npcCount;
    public static boolean npcsActive;
    public static final int[] npcColors;
    public static int npcIndex;
    private static boolean npcTalking;
    private static boolean npcMoving;
    private static int[] npcX;
    private static int[] npcY;
    private static int[] npcState;
    private static boolean npcsLoaded;
    public static boolean hudVisible;
    public static int[] hudValues;
    public static boolean hudDirty;
    public static int hudX;
    public static int hudY;
    private static int hudTimer;
    private static int hudBlink;
    public static boolean cutsceneActive;
    public static int cutsceneId;
    public static int cutsceneStep;
    public static int cutsceneTimer;
    private static int cutsceneFrame;
    public static boolean cutsceneSkippable;
    public static int effectType;
    public static int effectX;
    public static int effectY;
    private static String effectText;
    public static int effectTimer;
    public static int particleCount;
    public static int particleX;
    public static int particleY;
    public static int particleSpeed;
    public static int particleLife;
    public static final int[] particleColors;
    public static final int[] particleSizes;
    /**
     * Hashtable methods are synchronized, and a null key or value makes put throw
     * NullPointerException. Because the type is raw, get returns Object and needs a cast.
     * Hashtable never updates cacheSize, so code that adds or removes entries must adjust that
     * count itself for the two to agree.
     */
    public static Hashtable resourceCache;
    public static int cacheSize;
    public static boolean cacheEnabled;
    public static boolean resourcesLoaded;
    public static boolean loadingFailed;
    public static int loadProgress;
    public static boolean loadComplete;
    /**
     * Each resource's bytes are a separate inner array. resourceCount, resourceIndex, bytesLoaded
     * and bytesTotal are plain ints, and nothing keeps them consistent with this array or with
     * each other.
     */
    public static byte[][] resourceData;
    public static int resourceCount;
    public static int resourceIndex;
    public static int bytesLoaded;
    public static int bytesTotal;
    public static String resourceName;
    public static int resourceId;
    /**
     * readOffset and writeOffset are plain ints with no link to the buffers' lengths. Code that
     * indexes with them must keep each offset within 0 to length - 1 itself.
     */
    static byte[] readBuffer;
    public static byte[] writeBuffer;
    public static int readOffset;
    public static int writeOffset;
    public static String[] textLines;
    public static String[] textPages;
    static int[] lineWidths;
    static int[] lineStarts;
    static int lineCount;
    static String currentText;
    public static byte textColor;
    public static int textX;
    public static int textY;
    public static boolean textScrolling;
    public static boolean textFinished;
    public static int textSpeed;
    public static int textTimer;
    public static int[] choiceIds;
    public static int choiceCursor;
    public static boolean choiceOpen;
    public static boolean choiceMade;
    static String promptText;
    static int promptX;
    static int promptY;
    static boolean promptVisible;
    static int keyCode;
    static int keyRepeat;
    static int keyHoldTime;
    static int keyState;
    static int keyPressed;
    static int keyReleased;
    static int lastKey;
    static int softKeyLeft;
    static int softKeyRight;
    static byte inputMode;
    public static short[] spriteIds;
    public static byte[] spriteWidths;
    public static byte[] spriteHeights;
    public static short[] spriteOffsets;
    public static byte[] spriteFlags;
    public static byte[] spriteFrames;
    public static byte[] spriteAnchorX;
    public static byte[] spriteAnchorY;
    public static final byte[] fontWidths;
    public static final byte[] fontHeights;
    /**
     * Each inner char array is its own object and may differ in length. final here fixes only the
     * outer reference.
     */
    static final char[][] charTables;
    static int fontHeight;
    static int fontSpacing;
    /**
     * startTime is a long that starts at 0 until assigned. A time difference taken before it is
     * set measures from 0, not from any real start.
     */
    static long startTime;
    static boolean timerRunning;
    public static final short[] soundIds;
    public static final short[] soundLengths;
    public static boolean soundPlaying;
    public static byte[] soundData;
    public static int soundIndex;
    public static int soundVolume;
    public static int musicIndex;
    public static int musicVolume;
    public static int musicLoop;
    /**
     * This is a blank final jagged byte table. The per-tile attribute, color and animation arrays
     * next to it are separate arrays, so index agreement between them rests on code outside these
     * declarations.
     */
    public static final byte[][] tileSets;
    public static final byte[] tileAttributes;
    public static final byte[] tileColors;
    public static final byte[] tileAnimations;
    public static final int[] paletteColors;
    /**
     * paletteSize is a blank final, so it is not a compile-time constant. Other classes read it at
     * run time instead of inlining it, and it cannot be used as a switch case label.
     */
    public static final int paletteSize;
    public static int[] paletteBuffer;
    public static int[] paletteBackup;
    public static int paletteIndex;
    static int[] pixelBuffer;
    public static boolean pixelsDirty;
    static int clipX;
    static int clipY;
    static int clipWidth;
    static boolean clipping;
    static int clipHeight;
    static int drawX;
    static int drawY;
    static int drawWidth;
    static int drawHeight;
    static int drawAnchor;
    static int drawColor;
    static int drawAlpha;
    static short[][] frameTables;
    static int[] frameDurations;
    static short[] frameSequence;
    static byte frameDirection;
    static byte frameMode;
    static int frameIndex;
    static int frameTimer;
    static int[] rowOffsets;
    static int rowCount;
    static int columnIndex;
    static int rowIndex;
    static int gridSize;
    public static boolean gridVisible;
    public static boolean gridDirty;
    /**
     * A StringBuffer's methods are synchronized. This one is null until some code creates it, and
     * textBufferReady is a separate flag that nothing sets automatically.
     */
    static StringBuffer textBuffer;
    public static boolean textBufferReady;
    public static final byte[][] glyphData;
    private static int glyphIndex;
    private static int glyphCount;
    public static int glyphWidth;
    public static int glyphHeight;
    public static int glyphSpacing;
    private static int[] glyphOffsets;
    public static boolean glyphsLoaded;
    /**
     * Like lastTickTime, this long is not guaranteed to be written atomically across threads.
     */
    public static long saveTime;
    public static byte saveVersion;
    public static byte saveFlags;
    /**
     * A checksum kept in a short wraps on overflow: (short)(32767 + 1) is -32768. Any sum must be
     * computed and compared with the same casts to match.
     */
    public static short saveChecksum;
    /**
     * Both tables are jagged, so each language row may have its own length or be null. language
     * and languageCount are bytes, which limits them to 127 languages.
     */
    public static String[][] localizedStrings;
    public static byte[][] localizedData;
    public static byte language;
    public static byte languageCount;
    private static int stringIndex;
    private static boolean stringsLoaded;
    private static StringBuffer stringBuffer;
    private static int[] stringOffsets;
    private static short[] stringLengths;
    private static byte[] stringData;
    private static byte[] stringFlags;
    private static byte[] stringStyles;
    public static byte[] achievementFlags;
    public static int achievementCount;
    public static int achievementIndex;
    private static byte achievementState;
    public static byte difficulty;
    public static byte gameSpeed;
    private static int bonusTimer;
    private static byte[] bonusData;
    private static boolean bonusActive;
    private static int bonusX;
    private static int bonusY;
    private static int bonusValue;
    public static byte[] unlockFlags;
    public static int unlockCount;
    /**
     * allUnlocked, unlockCount and unlockFlags are independent variables. Nothing in the language
     * keeps the flag or the count in step with the array's contents.
     */
    public static boolean allUnlocked;
}
