/*
 * Defines a MIDP Canvas that also implements Runnable and keeps its whole game state in static
 * fields. That state covers timing and key input, record-store handles, resource and sprite
 * tables, text and font data, pointer coordinates, squad and fixture arrays, finances, match
 * progress, sound buffers and tactics buffers. Because every field is static, all instances share
 * one copy of it, and the non-private fields can be reached from other classes without an
 * instance. The static initializer runs once at class load, before any instance exists. It gives
 * fields their starting values, allocates the fixed-size arrays and fills the constant lookup
 * tables.
 */
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;

/**
 * Subclassing Canvas lets the platform deliver painting and key events to an instance, and
 * Runnable lets an instance be handed to a Thread. The state those callbacks work on lives in the
 * static fields below rather than in the instance.
 */
public class GameEngine extends Canvas implements Runnable {
  /**
   * Declaration initializers such as this one run in source order before the static block at the
   * end of the class, so any value the block assigns to the same field replaces the one given
   * here.
   */
  private static boolean isRunning = true;
  public static long currentTime;
  static long lastUpdateTime;
  /**
   * Starts at 1 rather than the default 0, so code that reads screenState before any assignment
   * sees state 1.
   */
  public static int screenState = 1;
  public static int locationIndex = 0;
  static Graphics graphics;
  private static boolean isInCombat;
  public static boolean isReviewLost = false;
  public static boolean isReviewWin = false;
  public static int settingsLevel = 3;
  /**
   * Holds three fixed values in ascending order; being private, it can be read only from inside
   * this class.
   */
  private static int[] levelSteps = {0, 1, 3};
  private static int keyCode;
  private static int keyState;
  private static int keyRepeat;
  private static long lastFrameTime = 0L;
  /**
   * A single buffer shared through a static field, so text built in it by one caller is still
   * there, or overwritten, when the next caller uses it.
   */
  private static StringBuffer textBuffer = new StringBuffer();
  /**
   * Null until a store is assigned; recordId, recordCount and recordSize keep the default 0 until
   * then.
   */
  static RecordStore recordStore = null;
  static int recordId;
  static int recordCount;
  static int recordSize;
  /**
   * labels, labelX and labelY are parallel arrays of 13 entries each, and index i in all three
   * refers to the same label. Resizing one of them needs the same change to the other two.
   */
  static String[] labels = new String[13];
  static int[] labelX = new int[13];
  static int[] labelY = new int[13];
  /**
   * Holds 0 through 7 in order, so until it is rearranged slotOrder[i] equals i at each of its
   * eight positions.
   */
  private static byte[] slotOrder = {0, 1, 2, 3, 4, 5, 6, 7};
  protected static String[] menuItems = new String[4];
  public static int menuSelection = 0;
  public static byte[] resourceData;
  static int resourceCount = 0;
  /**
   * Only the outer dimension is allocated, giving 261 row references that stay null until each row
   * is assigned. Reading resourceBlocks[i][j] before row i is set throws NullPointerException.
   */
  static byte[][] resourceBlocks = new byte[261][];
  static byte[] spriteFlags;
  static int[] spriteOffsets;
  static byte[] spriteWidths;
  static byte[] spriteHeights;
  static byte[] spriteOriginX;
  static byte[] spriteOriginY;
  private static int[] palette;
  static short[][] frameData;
  static short[] frameIndices;
  static int[] animationOffsets;
  /**
   * loadQueue and unloadQueue each hold 10 shorts. Their top indices start at -1, one below the
   * first valid index, and the array positions they can address run from 0 to 9.
   */
  static short[] loadQueue = new short[10];
  static int loadQueueTop = -1;
  static short[] unloadQueue = new short[10];
  static int unloadQueueTop = -1;
  public static int currentMenu;
  /**
   * Declared final without an initializer, so the static block must assign it exactly once or
   * compilation fails. final fixes only the array reference; its elements can still be changed.
   */
  public static final int[] scoreThresholds;
  public static int gameMode;
  public static String languageCode;
  public static InputStream inputStream;
  public static int streamPosition;
  public static short textCount;
  public static int[] textOffsets;
  public static short textIndex;
  public static short[] textIds;
  public static int fontHeight;
  protected static boolean isPaused;
  public static boolean isSoundOn;
  protected static boolean isVibrationOn;
  protected static boolean isRepaintNeeded;
  static int[][] layoutTable;
  static int layoutCount;
  public static byte[] teamData;
  public static short[] teamNames;
  private static boolean isLoaded;
  public static int loadingStep;
  public static int loadingTotal;
  protected static Image backgroundImage;
  public static GameManager manager;
  public static GameObject[] objects;
  public static Image bufferImage;
  protected static int scrollX;
  protected static int scrollY;
  protected static int scrollSpeed;
  public static int screenWidth;
  protected static int screenHeight;
  protected static boolean isScrolling;
  protected static boolean isDragging;
  static int selectedItem;
  public static int itemCount;
  protected static int pointerX;
  protected static int pointerY;
  protected static int pressX;
  protected static int pressY;
  protected static int releaseX;
  protected static int releaseY;
  public static boolean isPointerPressed;
  public static int pointerDragDistance;
  public static boolean isPointerReleased;
  public static int day;
  public static int month;
  public static int week;
  public static int year;
  private static int[] fixtureHome;
  private static int[] fixtureAway;
  private static int[][] groupTeams;
  private static int[][] groupPoints;
  private static int panelWidth;
  private static int panelHeight;
  /**
   * Allocated in the static block together with playerPositions, playerValues, playerWages and
   * playerContracts, all with 32 entries (here 32 rows of 8 bytes), so one index addresses the
   * same entry across them. playerRoles and playerNames get no array there and stay null until
   * assigned.
   */
  protected static byte[][] playerAttributes;
  protected static byte[] playerPositions;
  protected static byte[] playerRoles;
  static short[] playerNames;
  protected static short[] playerValues;
  protected static short[] playerWages;
  public static int playerCount;
  public static short[] playerContracts;
  protected static int squadCount;
  public static byte[] formationSlots;
  public static byte[] tacticSlots;
  protected static int formationIndex;
  protected static int tacticIndex;
  protected static byte[] transferList;
  protected static byte[] transferPrices;
  protected static short[] matchSchedule;
  protected static int scheduleIndex;
  protected static int scheduleCount;
  protected static byte matchDay;
  protected static int matchCount;
  protected static boolean isMatchRunning;
  public static int homeScore;
  public static int awayScore;
  protected static Random random;
  static int difficulty;
  static String alphabet;
  static final int zeroCharIndex;
  static final int letterACharIndex;
  private static String currentText;
  private static int textLength;
  static int textWidth;
  static int textLineCount;
  /**
   * Gets { 1, 1, 1 } in the static block, while trackSelected and trackPlayed get three zeros
   * each, so all three arrays share the same length.
   */
  static final byte[] trackCompleted;
  static byte[] trackSelected;
  static byte[] trackPlayed;
  private static String titleText;
  private static String messageText;
  public static int messageTimer;
  public static boolean isMessageShown;
  private static boolean isConfirmShown;
  private static int confirmSelection;
  protected static boolean isReaderMenuAvailable;
  static int softKeyLeft;
  static int softKeyRight;
  private static int softKeyState;
  private static String inputText;
  static StringBuffer lineBuffer;
  private static long[] buttonColor;
  public static int selectedPerk;
  public static int budget;
  protected static int income;
  public static int expenses;
  public static int ticketPrice;
  public static int stadiumLevel;
  static int sponsorIndex;
  static int sponsorMoney;
  static int fanCount;
  static int morale;
  static int reputation;
  static int boardConfidence;
  protected static int[] finances;
  private static long[] financeHistory;
  protected static byte leagueIndex;
  protected static byte cupIndex;
  public static boolean isCupActive;
  public static boolean isLeagueActive;
  private static boolean isGamePaused2;
  public static boolean isSeasonOver;
  public static boolean isNewSeason;
  static boolean isInitialized;
  public static byte[] leagueTable;
  public static byte leaguePosition;
  public static byte cupRound;
  private static byte[] animFrameHolder;
  private static byte[] roundDays;
  private static byte[] numDirtySprites;
  static final byte[] roundSizes;
  static final byte[] roundTeams;
  public static short[] roundOffsets;
  public static byte[] economy;
  public static int economyIndex;
  public static short lastLeaderPicIndex;
  public static short[] missionReward;
  public static short[] missionContext1;
  public static short[] missionContext2;
  public static short[] newsItems;
  public static short[] newsParams;
  public static short[] newsDates;
  private static byte[] monsterSize;
  static boolean isNewsUnread;
  protected static int particleUpdateCounter;
  protected static int username;
  protected static int absolutePassword;
  public static String loggedInUserName;
  public static String username_;
  public static String password;
  public static byte competitionType;
  public static short[] teamRatings;
  public static short[] ads;
  public static short[] ads_;
  public static int selectedTeam;
  public static int rivalTeam;
  public static short[] ads__;
  public static byte[] enemyAppearsLevel;
  public static byte playerTeam;
  public static short clubIndex;
  public static int statGoals;
  public static int statWins;
  public static int statDraws;
  public static int statLosses;
  public static int statGoalsFor;
  public static int statGoalsAgainst;
  public static int statTrophies;
  public static int statLeagueTitles;
  public static int statCupWins;
  public static int statMatches;
  public static int statSeasons;
  public static int statPoints;
  public static int statHighestRank;
  public static int statTransfers;
  public static int statEarnings;
  private static byte saveVersion;
  public static byte[] selCount;
  public static boolean isSaveAvailable;
  public static int saveSlot;
  public static short selectedCountry;
  public static final int[] menuTextIds;
  private static String setupRecordName;
  public static byte[] setupData;
  public static int setupStep;
  public static int setupOption;
  public static int setupValue;
  public static int setupMin;
  public static int setupMax;
  public static int setupPage;
  private static int lastSetupOption;
  public static byte[] optionValues;
  public static byte[] optionLimits;
  public static byte optionIndex;
  public static boolean showHints;
  public static boolean showTutorial;
  public static boolean autoSave;
  public static boolean fastMatch;
  public static boolean showReplays;
  public static boolean showCommentary;
  public static boolean showStats;
  public static boolean showInjuries;
  public static boolean showWeather;
  public static byte tutorialStep;
  public static final short[] tutorialTextIds;
  static int tutorialTimer;
  private static int tutorialPage;
  public static short[] matchEvents;
  public static short[] resultTextIds;
  public static short eventCount;
  public static boolean isHomeMatch;
  public static boolean isExtraTime;
  public static short homeTeam;
  public static short awayTeam;
  public static boolean isPenalties;
  public static int matchMinute;
  public static int matchSecond;
  private static int lastEventMinute;
  private static int lastEventType;
  public static boolean isHalfTime;
  public static boolean isFullTime;
  public static byte[] matchStats;
  static int soundVolume;
  private static boolean isReaderMenuReset;
  static int currentSound;
  static boolean isBusy;
  public static Player player;
  private static byte[] soundData;
  static byte[][] soundBank;
  private static long lastKeyPressTime;
  private static boolean isSoundLoaded;
  public static int quoteTime;
  public static boolean isVibrating;
  public static boolean isBacklightOn;
  public static boolean isReaderWorking;
  public static short[] gemType;
  public static short[] gemsForSet;
  public static byte[] trophies;
  public static int trainingType;
  public static int trainingLevel;
  public static int trainingProgress;
  public static int goldForSet;
  public static byte[] trainingEffects;
  public static short[] moneyChanges;
  public static short[] upgradeCosts;
  private static int gridColumns;
  private static int gridCellWidth;
  private static int isFollowerLeading;
  private static int gridCellHeight;
  private static int isFollowerDisturbing;
  private static int[] shopTextIds;
  public static String shopTitle;
  public static int collectedReplays_;
  public static short[] collectedReplays;
  public static int replayCount;
  protected static byte[] replayData;
  public static boolean isOnline;
  public static boolean isPurchased;
  public static boolean isPurchasePending;
  public static boolean isPurchaseFailed;
  public static String countryCode;
  public static byte[] buf;
  public static byte[] buf_;
  public static byte[] buf__;
  public static boolean isBufferDirty;
  private static long lastUserActionTime;
  private static int buf_pos;
  /**
   * Each of the eight pattern arrays below has six entries drawn only from 2, 8, 32 and 128. These
   * are distinct powers of two, so each keeps its own bit when values are combined with bitwise
   * OR.
   */
  public static final int[] attackPattern;
  public static final int[] defencePattern;
  public static final int[] leftWingPattern;
  public static final int[] rightWingPattern;
  public static final int[] counterPattern;
  public static final int[] pressPattern;
  public static final int[] longBallPattern;
  public static final int[] possessionPattern;
  private static int[] patternState;
  private static boolean isPatternActive;
  protected static boolean isAutoPlay;
  protected static boolean isGamePaused;
  public static byte[] tacticsData;
  public static int tacticsCount;
  public static byte[][] tacticsPresets;
  public static int savedTacticsCount;
  public static byte[][] savedTactics;
  public static byte[] tacticsBackup;
  private static int tacticsRecordSize;
  private static int tacticsDataSize;
  public static int selectedHotkey;
  public static short[] hotkey;
  public static short[] hotkey_;
  private static int selectedEnemyIndex;
  public static byte[] orderedTeams;
  /**
   * Final like the pattern tables; the static block fills it with a long fixed list of int values,
   * and its elements stay writable.
   */
  public static final int[] teamMasks;
  private static String[] countryCodes;
  private static byte[] countryOrder;

  static {
    int[] readerLeaderNums = {594, 354, 351, 595, 596};
    // Starts at -1 instead of the default 0, a value no array index can take.
    currentMenu = -1;
    scoreThresholds = new int[] { 2, 6, 9, 12, 16, 20, 23, 28 };
    byte[] defaultRoles = {0, 0, 0, 0, 1, 0, 1, 4, 1, 2, 3, 1, 2, 2, 2, 1, 5, 2};
    gameMode = 0;
    isVibrationOn = true;
    isRepaintNeeded = false;
    int[] buttonXs = {109, 142, 114, 132, 113, 133, 116, 134};
    int[] buttonYs = {125, 168, 124, 155, 129, 151, 128, 161};
    // isLoaded starts false and loadingTotal at 101, while loadingStep keeps the default 0.
    isLoaded = false;
    loadingTotal = 101;
    // Eleven GameObject slots, each null until an object is stored in it.
    objects = new GameObject[11];
    // Set to -1, which lies outside every array index, unlike the default 0.
    selectedItem = -1;
    pointerX = 0;
    pointerY = 0;
    pressX = 0;
    pressY = 0;
    releaseX = 0;
    releaseY = 0;
    int[] titleTextIds = {597, 294, 2, 293, 598};
    isPointerPressed = false;
    pointerDragDistance = 0;
    isPointerReleased = false;
    year = 2012;
    // fixtureHome and fixtureAway are both sized 14, so index i of one pairs with index i of the
    // other.
    fixtureHome = new int[14];
    fixtureAway = new int[14];
    // groupTeams and groupPoints share the 3 by 8 shape, which gives one points entry for each
    // team entry.
    groupTeams = new int[3][8];
    groupPoints = new int[3][8];
    panelWidth = 151;
    panelHeight = 250;
    playerAttributes = new byte[32][8];
    playerPositions = new byte[32];
    playerValues = new short[32];
    playerWages = new short[32];
    playerCount = 0;
    playerContracts = new short[32];
    squadCount = 0;
    // formationSlots and tacticSlots hold three bytes each, and formationIndex and tacticIndex
    // both start at 0.
    formationSlots = new byte[3];
    tacticSlots = new byte[3];
    formationIndex = 0;
    tacticIndex = 0;
    // transferList and transferPrices both have 64 entries, so an index into the list also indexes
    // its price. The prices are bytes, so each stays within -128 to 127.
    transferList = new byte[64];
    transferPrices = new byte[64];
    // Holds 384 shorts, and scheduleIndex and scheduleCount both begin at 0.
    matchSchedule = new short[384];
    scheduleIndex = 0;
    scheduleCount = 0;
    matchDay = 0;
    matchCount = 0;
    // The no-argument Random constructor picks a seed that differs from run to run, so sequences
    // cannot be repeated unless a seed is set later.
    random = new Random();
    difficulty = 1;
    // Ordered character set that begins with the 26 letters A to Z, then the digits 0 to 9, then
    // further symbols and letters written as Unicode escapes. The two final indices below are
    // positions within this string.
    GameEngine.alphabet = "ABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789,.;:!?+-/>\"'%#*=\u00c4\u00d6\u00dc\u00df\u00a1\u00bf\u00c1\u00c0\u00c3\u00c8\u00c9\u00ca\u00ce\u00cf\u00cd\u00d3\u00d4\u00d5\u00da\u00d9\u00d1\u00c7\u00d2\u00a9@&\u0410\u0411\u0412\u0413\u0414\u0415\u00cb\u0416\u0417\u0418\u0419\u041a\u041b\u041c\u041d\u041e\u041f\u0420\u0421\u0422\u0423\u0424\u0425\u0426\u0427\u0428\u0429\u042a\u042b\u042c\u042d\u042e\u042f()\u20ac\u00a3$\u00b0\u00cc\u015e";
    // indexOf(48) looks for the character '0'. The 26 letters come first, at positions 0 to 25, so
    // the result is 26, and digit d sits at zeroCharIndex + d (for example '7' at 33).
    zeroCharIndex = "ABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789,.;:!?+-/>\"'%#*=\u00c4\u00d6\u00dc\u00df\u00a1\u00bf\u00c1\u00c0\u00c3\u00c8\u00c9\u00ca\u00ce\u00cf\u00cd\u00d3\u00d4\u00d5\u00da\u00d9\u00d1\u00c7\u00d2\u00a9@&\u0410\u0411\u0412\u0413\u0414\u0415\u00cb\u0416\u0417\u0418\u0419\u041a\u041b\u041c\u041d\u041e\u041f\u0420\u0421\u0422\u0423\u0424\u0425\u0426\u0427\u0428\u0429\u042a\u042b\u042c\u042d\u042e\u042f()\u20ac\u00a3$\u00b0\u00cc\u015e"
        .indexOf(48);
    // indexOf(65) looks for 'A', which is the first character, so letterACharIndex is 0. A capital
    // letter's position is therefore its offset from 'A'.
    letterACharIndex = GameEngine.alphabet.indexOf(65);
    String alphabetCopy = GameEngine.alphabet;
    textLineCount = 0;
    trackCompleted = new byte[] { 1, 1, 1 };
    trackSelected = new byte[3];
    trackPlayed = new byte[3];
    isReaderMenuAvailable = false;
    softKeyState = 0;
    lineBuffer = new StringBuffer("");
    // Twenty-eight longs, all starting at zero.
    buttonColor = new long[28];
    selectedPerk = 0;
    budget = 0;
    income = 0;
    stadiumLevel = 3;
    sponsorIndex = 0;
    int[] rewardSteps = {5, 12, 100, 120, 1000, 1200};
    // sponsorMoney starts at 150000 while budget and income begin at 0 and stadiumLevel at 3.
    sponsorMoney = 150000;
    // finances and financeHistory both get six entries, the second held as longs.
    finances = new int[6];
    financeHistory = new long[6];
    isGamePaused2 = false;
    isInitialized = false;
    int[] colors_ = {0, 310, 0, 310, 0, 307, 0, 306, 0, 305, 0, 305, 0, 306, 0, 309};
    int[] extraTextIds = {607, 608, 609};
    animFrameHolder = new byte[] { 0, 0, 0, 0, 0, -128, 0, -127, 0, -126, 0, 1, 0, 64, 2, 3, 0, 65, -64, 66, 0, 67, -63, 68, 4, 69, 5, 70, -62, 71, -61, 72, -125, 73, 0, 74, -60, 75, -124, 76, -59, 77, 6, 78, 7, 79, 0, 0, -123, 80, -122, 81, -121, 82, -120, 83, 8, 84, 9, 85, -58, 86, 0, 87, -57, 88, 0, 89, -56, 90, 0, 91, -55, 92, 93, 94, -54, 95, -119, 96, -53, -118, 97, 98, 99, 100, -52, 101, 0, 0, 0, 0, 0, 0, 0, 0 };
    // Eight ascending values from 1 to 28, the same count as roundSizes two lines below.
    roundDays = new byte[] { 1, 2, 7, 9, 18, 20, 26, 28 };
    numDirtySprites = new byte[] { 0, 0, 2, 2, 4, 4, 6, 6, 8, 8, 8, 8 };
    roundSizes = new byte[] { 8, 7, 7, 2, 4, 16, 16, 16 };
    roundTeams = new byte[] { 20, 8, 8, 16, 0, 0, 20, 8, 8, 18, 0, 0, 20, 8, 8, 18, 0, 0, 20, 2, 20, 0, 0, 20, 18, 4, 18, 2, 0, 18, 16, 16, 16, 16, 16, 16, 16, 16, 16 };
    // Sixteen ascending values from 0 to 241, several of them in adjacent pairs such as 44 and 45
    // or 240 and 241.
    roundOffsets = new short[] { 0, 7, 44, 45, 86, 95, 128, 129, 168, 169, 204, 205, 220, 221, 240, 241 };
    economy = new byte[] { 6, 5, 6, 5, 5, 5 };
    // A short holding -1 rather than the default 0.
    lastLeaderPicIndex = -1;
    missionReward = new short[20];
    missionContext1 = new short[32];
    missionContext2 = new short[14];
    monsterSize = new byte[] { 0, 8, 12, 4, 14, 6, 2, 10 };
    particleUpdateCounter = -1;
    username = -1;
    absolutePassword = -1;
    loggedInUserName = "cm";
    username_ = "td";
    password = "tdata";
    // teamRatings holds 260 shorts; ads and ads_ hold 160 each and ads__ holds 9.
    teamRatings = new short[260];
    ads = new short[160];
    ads_ = new short[160];
    ads__ = new short[9];
    enemyAppearsLevel = new byte[8];
    selCount = new byte[48];
    selectedCountry = -1;
    menuTextIds = new int[] { 157, 158, 159, 160, 161, 300, 304, 303 };
    setupRecordName = "gameSetup";
    lastSetupOption = -1;
    // optionValues gets 16 bytes here, while optionLimits is not allocated in this block and stays
    // null.
    optionValues = new byte[16];
    // showHints, showTutorial, showCommentary and showStats start true. autoSave, fastMatch and
    // the other show flags keep the default false.
    showHints = true;
    showTutorial = true;
    showCommentary = true;
    showStats = true;
    // tutorialStep is a byte set to -1, while tutorialTimer and tutorialPage keep 0.
    tutorialStep = -1;
    tutorialTextIds = new short[] { 614, 615, 616, 617, 618, 619, 620, 621, 622, 623, 624, 625 };
    // Room for 96 shorts, with eventCount starting at 0.
    matchEvents = new short[96];
    int[] textColors = {16777215, 65280, 255, 16776960, 16724855, 1114163, 13073};
    resultTextIds = new short[] { 626, 627, 217, 254, 220, 628 };
    matchMinute = 0;
    matchSecond = 0;
    // lastEventMinute and lastEventType both start at -1, which matchMinute cannot equal while it
    // counts up from 0.
    lastEventMinute = -1;
    lastEventType = -1;
    matchStats = new byte[3];
    String[] soundNames = {"TITLE", "MAP", "NEWS", "CLUB", "COMPETITION", "IAP", "LOSE_MATCH", "WIN_MATCH", "CONFIRM",
        "BACK", "GOAL", "CLICK", "WHISTLE_LONG", "WHISTLE_MEDIUM"};
    isReaderMenuReset = false;
    // currentSound and lastKeyPressTime both start at -1 instead of 0.
    currentSound = -1;
    isBusy = false;
    int[] readerExitTime = {30000, 11000, 5000, 11000, 10000, 13000, 6000, 9000, 11000, 1000, 1000};
    lastKeyPressTime = -1L;
    quoteTime = 0;
    isReaderWorking = true;
    gemType = new short[6];
    gemsForSet = new short[2];
    trophies = new byte[4];
    goldForSet = 0;
    // Fifteen entries that mix positive, zero and negative values in the range -2 to 4.
    trainingEffects = new byte[] { 2, 3, 2, 4, 2, 0, 1, 1, 2, 1, -2, -1, 0, 0, 0 };
    // Thirteen entries: the first four (50, 100, 50, 150) are matched by their negatives in the
    // next four, followed by five more positive values.
    moneyChanges = new short[] { 50, 100, 50, 150, -50, -100, -50, -150, 50, 200, 100, 300, 50 };
    // Five ascending costs from 0 to 2000, held as shorts, so any value put here must stay at or
    // below 32767.
    upgradeCosts = new short[] { 0, 250, 600, 1000, 2000 };
    // gridColumns is 5 with cells 81 wide and 120 high. isFollowerLeading and isFollowerDisturbing
    // are plain ints set to 11 and 3.
    gridColumns = 5;
    gridCellWidth = 81;
    isFollowerLeading = 11;
    gridCellHeight = 120;
    isFollowerDisturbing = 3;
    shopTextIds = new int[] { 273, 634, 635, 573, 636, 637, 638 };
    collectedReplays_ = 0;
    collectedReplays = new short[16];
    countryCode = "ca";
    // Fixed-size byte buffers of 1077, 6132 and 21 bytes, with buf_pos starting at 0.
    buf = new byte[1077];
    buf_ = new byte[6132];
    buf__ = new byte[21];
    lastUserActionTime = 0L;
    buf_pos = 0;
    attackPattern = new int[] { 32, 8, 128, 2, 2, 128 };
    defencePattern = new int[] { 2, 128, 8, 32, 32, 8 };
    leftWingPattern = new int[] { 32, 128, 128, 2, 2, 32 };
    rightWingPattern = new int[] { 32, 2, 2, 128, 128, 32 };
    counterPattern = new int[] { 32, 8, 8, 2, 2, 32 };
    pressPattern = new int[] { 32, 8, 128, 128, 2, 2 };
    longBallPattern = new int[] { 32, 8, 2, 2, 128, 128 };
    possessionPattern = new int[] { 2, 32, 8, 128, 2, 2 };
    // Six entries, the same length as each pattern array, all starting at -1.
    patternState = new int[] { -1, -1, -1, -1, -1, -1 };
    isGamePaused = false;
    byte[][] chanceTable = {
        { 0, 50, 100, 3, 5 }, { 0, 75, 100, 3, 7 }, { 75, 100, 0, -7, -3 }, { 50, 100, 0, -5, -3 }, { 25, 75, 100, -7, 7 }, { 0, 50, 100, 3, 7 }, { 50, 75, 100, -7, 15 }, { 25, 75, 100, -7, 10 }, { 50, 100, 0, -7, 0 }, { 0, 50, 100, 3, 1 }, { 25, 75, 100, -5, 10 }, { 50, 75, 100, -10, 5 }
    };
    // tacticsData is 61 bytes, and every row of tacticsPresets (7 rows) and savedTactics (10 rows)
    // is also 61 bytes, so a row and tacticsData can be copied into each other whole.
    tacticsData = new byte[61];
    tacticsCount = 0;
    tacticsPresets = new byte[7][61];
    savedTacticsCount = 0;
    savedTactics = new byte[10][61];
    // record holds the tactics data plus a 3-byte header
    tacticsRecordSize = tacticsData.length + 3;
    // Equals 61, so with the 3 header bytes added above, tacticsRecordSize is 64.
    tacticsDataSize = tacticsData.length;
    selectedHotkey = 0;
    // hotkey and hotkey_ each hold three shorts, and selectedHotkey starts at 0.
    hotkey = new short[] { 713, 715, 714 };
    hotkey_ = new short[] { 108, 100, 140 };
    selectedEnemyIndex = -1;
    // Twenty-nine bytes, all zero until filled.
    orderedTeams = new byte[29];
    int[] teamsLen556 = {806, 339, 809, 807, 338, 645, 811, 334, 340, 644, 646, 643};
    int[] teamsLen57 = {653, 446, 123, 658, 656, 654, 655, 657};
    byte[][] aitems = {
        { 1, 10, 2, 10, 2, 1, 8, 10, 16 }, { 2, 10, 6, 10, 6, 6, 8, 6, 0 }, { 5, 5, 8, 8, 6, 8, 8, 6, 0 }, { 10, 1, 5, 8, 6, 10, 8, 6, 0 }
    };
    byte[][] rules = {
        { 1, 1, 0, 0, 0, 1, 0, 5, 1, 1 }, { 2, 2, 2, 1, 0, 5, 3, 0, 1, 1 }, { 5, 3, 5, 5, 2, 2, 5, 0, 1, 1 }, { 3, 5, 3, 5, 5, 1, 2, 0, 1, 1 }
    };
    byte[] mods = { -50, -40, -30, -20, -10, 0, 10, 20, 30, 40, 50 };
    byte[][] groups = {
        { 0 }, { 1 }, { 2 }, { 1, 2 }, { 3 }, { 1, 3 }, { 2, 3 }, { 1, 2, 3 }
    };
    teamMasks = new int[] {
        1, 14, 6, 2, 6204, 7936, 194, 5760, 12288, 15360, 10, 2324, 3968, 8192, 8064, 13312, 2076, 4138, 7296, 1216, 198, 6912, 10240, 14336, 384, 1664, 9218, 202, 704, 2068, 78, 960, 1152, 1920, 15616, 192, 5096, 12, 7424, 4140, 16128, 9408, 4648, 74, 3456, 204, 16256, 128, 9216, 4736, 9280, 5824, 4992, 15104, 4202, 452, 7040, 4780, 4640, 11776, 4652, 4136, 5032, 712, 9344, 3328, 7680, 200, 4, 2436, 256, 4142, 4608, 10496, 7872, 2334, 2070, 66, 1728, 2332, 13952, 2448, 2304, 520, 648, 5632, 4334, 14848, 5248, 2518, 6144, 4840, 7808, 1984, 896, 640, 3840, 6972, 1536, 8, 6656, 13824, 1024, 11520, 7552, 4650, 12800, 64, 2432, 972, 12330, 206, 5312, 14592, 9984, 138, 4288, 134, 5152, 7976, 16320, 7568, 3332, 6920, 448, 8128, 2452, 4776, 6192, 1412, 6206, 15872, 7940, 3072, 5856, 10112, 1408, 4328, 2320, 4800, 3200, 7168, 2326, 15488, 4844, 4712, 4654, 3520, 3348, 6460, 16000, 6016, 1218, 2078, 6712, 1472, 2132, 2134, 3028, 4832, 11264, 320, 4096, 768, 262, 4644, 258, 512, 5672, 10624, 1280, 4618, 2496, 2516, 7092, 4864, 1224, 8194, 2512, 70, 6400, 6932, 578, 4842, 2388, 5888, 9856, 13440, 4330, 5800, 6716, 6384, 1792, 7956, 6960, 2048, 5120, 450, 7108, 1410, 7360, 4200, 4204, 2498, 12840, 2196, 3344, 5696, 2260, 11648, 14888, 11392, 706, 5352, 15232, 6196, 12846, 7856, 1856, 2262, 6524, 2322, 5768, 1090, 514, 8384, 1478, 962, 14398, 14462, 4616, 780, 6272, 11012, 5928, 76, 14944, 4392, 6152, 322, 5128, 4904, 13568, 2952, 4968, 6544, 5288, 3476, 3536, 10178, 13992, 10512, 12844, 1736, 454, 196
    };
    // Two-letter uppercase code strings held in a private array. Position is the only key, so
    // inserting an entry shifts the index of every later one.
    countryCodes = new String[] { "AL", "DZ", "AO", "AR", "AU", "AT", "BE", "BA", "BR", "BG", "CM", "CN", "CO", "CG", "CR",
        "CD", "HR", "CZ", "DE", "PO", "UK", "SE", "RS", "NL", "PT", "IT", "FR", "CH", "ES", "UA", "DK", "GR",
        "IE", "RO", "TR", "IL", "RU", "FI", "SC", "NO", "HU", "SK", "LV", "NI", "IR", "JP", "KR", "SA", "UZ",
        "IQ", "EC", "PY", "MX", "US", "UY", "PE", "CI", "GH", "TG", "TU", "ZA", "NG", "MA", "EG", "GA", "GD",
        "GE", "GN", "HN", "IS", "JM", "ML", "PL", "SI", "SN", "TT", "BB", "CA", "EE", "FO", "NZ", "TN", "CL",
        "LI", "LT", "ME", "MK", "AD", "KE", "SL", "BF", "BN", "HT", "PF", "ZW", "GW", "BY", "IC", "VE", "BO",
        "MO", "LB", "NA", "MW", "ZM", "CV", "PA", "WA", "AM", "YU", "PR", "SM", "BJ", "NE", "GM", "GT", "SV",
        "CU", "KP", "PR", "IN", "MZ", "QA" };
    // Twenty-two distinct values, each between 3 and 25.
    countryOrder = new byte[] { 7, 22, 17, 16, 20, 13, 19, 24, 21, 18, 23, 11, 15, 12, 10, 8, 9, 14, 25, 6, 3, 5 };
  }
}
