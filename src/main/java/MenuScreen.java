/*
 * Keeps the shared state for menus, tool selection, popups, keypad text entry, money and
 * statistics, stage progress, save slots and a product shop in static fields. A single static
 * initializer sets every starting value once, when the class is first initialized. Most tables
 * hold numeric text or icon ids rather than strings, and several arrays share a length so they
 * line up index by index. Because every field is static, all instances and callers see one copy,
 * and other classes can change the public ones directly. Some tables are built from others, so the
 * order of the initializer's assignments matters.
 */
import java.util.Hashtable;

/**
 * Declared final, so it cannot be subclassed. Every member is static, so instances of this class
 * carry no per-object fields of their own.
 */
public final class MenuScreen extends GameCanvas {
    /**
     * Paired by index with panelHeights, and both hold ten entries. For example, index 3 gives a
     * panel of 87 by 15, and index 9 gives one of 22 by 15.
     */
    private static int[] panelWidths;
    private static int[] panelHeights;
    /**
     * Twenty-two rows of text ids, with the same row count as menuItemFlags. Rows 10, 19 and 20
     * are empty in both tables, so a caller must check a row's length before reading its first
     * entry. Several rows contain -1 among the positive ids.
     */
    private static short[][] menuItemTexts;
    /**
     * Every entry is between 0 and 3, and the rows that are empty in menuItemTexts are empty here
     * too.
     */
    private static byte[][] menuItemFlags;
    /**
     * Starts at 0 with menuOpen false, so the class begins with no menu showing and the selection
     * and scroll both at the top.
     */
    private static int menuState;
    private static boolean menuOpen;
    private static int menuSelection;
    private static int menuScroll;
    private static boolean drawBackground;
    private static boolean drawOverlay;
    private static boolean drawFrame;
    private static int lineOffset;
    /**
     * Starts at 12 pixels, while rowSpacing starts at 25, one more than twice this height.
     */
    private static int lineHeight;
    private static int rowSpacing;
    /**
     * Starts at -1, which is below any array index, so it cannot be mistaken for a real row until
     * it is assigned.
     */
    private static int highlightedRow;
    /**
     * Starts as an empty string, so it can be concatenated or measured at once. promptText starts
     * null, so anything that reads it must test for null first.
     */
    private static String inputText;
    private static String promptText;
    /**
     * Starts at -1 with promptVisible false.
     */
    private static int promptId;
    private static boolean promptVisible;
    /**
     * Five entries: -1 first, then the falling values 10, 6, 3 and 1. speedLevelsShort repeats the
     * first four, so any index valid in the short table reads the same value from either table.
     */
    public static byte[] speedLevels;
    public static byte[] speedLevelsShort;
    /**
     * Has five ids while optionTextsAlt has four. The two tables share 188 and 189 at indices 1
     * and 2.
     */
    private static short[] optionTexts;
    private static short[] optionTextsAlt;
    /**
     * settingsTexts and settingsTextsAlt both hold six ids and differ only at index 0, where they
     * hold 640 and 641.
     */
    private static short[] settingsTexts;
    private static short[] settingsTextsAlt;
    /**
     * Starts null with statusVisible false and the timer and position at 0.
     */
    private static String statusMessage;
    private static boolean statusVisible;
    private static int statusTimer;
    private static int statusX;
    private static int statusY;
    /**
     * Starts true and is public, so other classes can clear it.
     */
    public static boolean firstRun;
    private static boolean paused;
    /**
     * Starts at 1. frameDelay starts at 20, and both are public.
     */
    public static int gameSpeed;
    private static int tickCount;
    public static boolean loading;
    public static int frameDelay;
    /**
     * A permutation of 1 to 8, so stepping through it visits each of those values exactly once.
     */
    private static byte[] categoryOrder;
    private static byte categoryIndex;
    /**
     * Eighteen entries, some of them repeated, such as 106, 6 and 210.
     */
    private static short[] iconOffsets;
    /**
     * Nine ids, paired by index with the nine entries of toolIcons.
     */
    private static short[] toolTexts;
    private static short[] toolIcons;
    /**
     * Set from index 0 of toolTexts and toolIcons, so they start as 223 and 225.
     */
    private static int currentToolText;
    private static int currentToolIcon;
    /**
     * Eight slots that are all null until something fills them.
     */
    private static String[] toolLabels;
    public static boolean toolActive;
    private static boolean toolLocked;
    /**
     * Starts at -1, so it cannot be read as an array index until it is assigned.
     */
    private static int toolTarget;
    public static int toolMode;
    private static short[] actionTexts;
    private static int actionIndex;
    private static short[] tabTexts;
    private static int tabIndex;
    /**
     * rankTexts and rankDescTexts both hold five ids and line up by index.
     */
    private static int[] rankTexts;
    private static int[] rankDescTexts;
    private static int[] statTexts;
    private static int[] difficultyTexts;
    private static int[] helpTexts;
    private static int[] menuOrderTexts;
    /**
     * Eight strings in which entries 2 to 5 are fixed-width digit strings (four digits, then three
     * of two digits) and the rest are empty.
     */
    static String[] dateParts;
    /**
     * Twelve month lengths that add up to 365. The second entry is fixed at 28, so any leap-day
     * handling has to happen outside this table.
     */
    private static int[] daysInMonth;
    static int dateIndex;
    private static int[] confirmTexts;
    private static int[] resultTexts;
    private static int[] backTexts;
    private static int[] pauseTexts;
    /**
     * Sixteen and eight String slots respectively, all null until filled.
     */
    private static String[] lineBuffer;
    private static String[] wrappedLines;
    private static int[] softkeyTexts;
    private static boolean softkeysVisible;
    private static int leftSoftkey;
    private static int rightSoftkey;
    private static int centerSoftkey;
    /**
     * infoTexts, infoTextsAlt, infoIcons and infoIconsAlt each hold seventeen entries and line up
     * by index. The plain and alternate tables agree at several positions, such as index 1 (948)
     * and the last four positions.
     */
    private static short[] infoTexts;
    private static short[] infoTextsAlt;
    private static short[] infoIcons;
    private static short[] infoIconsAlt;
    /**
     * Eleven strictly increasing values from 1 to 40.
     */
    private static byte[] stepSizes;
    /**
     * Starts at -1, with popupShown false and the result and timer at 0.
     */
    private static int popupId;
    private static int popupX;
    private static int popupY;
    public static boolean popupShown;
    public static int popupResult;
    public static int popupTimer;
    /**
     * Twenty-eight bytes, all zero on creation.
     */
    private static byte[] keyStates;
    private static int cursorX;
    private static int cursorY;
    public static boolean cursorVisible;
    private static boolean cursorBlink;
    /**
     * barX, barY and barTextY hold three entries each. Each barTextY value is 11 below the
     * matching barY value; for example 165 − 11 = 154 and 147 − 11 = 136.
     */
    private static short[] barX;
    private static short[] barY;
    private static short[] barTextY;
    /**
     * selectedSlot and slotIndex start at -1. slotName starts empty, while slotInfo starts null.
     */
    private static int selectedSlot;
    private static String slotName;
    private static String slotInfo;
    private static int slotIndex;
    /**
     * itemCounts and itemFlags both have 116 zeroed entries, so an item index is valid for both
     * only while it is between 0 and 115.
     */
    private static byte[] itemCounts;
    private static byte[] itemFlags;
    /**
     * Starts at -1, with itemChanged and inventoryOpen false and the scroll at 0.
     */
    private static int selectedItem;
    private static boolean itemChanged;
    private static boolean inventoryOpen;
    private static int inventoryScroll;
    /**
     * A queue of 100 shorts, all zero when created, while eventCapacity starts at 10.
     */
    static short[] eventQueue;
    private static int eventCapacity;
    /**
     * Ten rows of twenty bytes, all zero on creation.
     */
    private static byte[][] gridCells;
    private static int gridLevel;
    private static int gridOffset;
    public static boolean musicEnabled;
    /**
     * Holds the same eight ids as menuOrderTexts in a different order. Both tables start with 157,
     * but after that the order differs: this one runs 158, 159, 160, 161, 300, 304, 303.
     */
    private static int[] mainMenuTexts;
    public static boolean soundEnabled;
    private static int[] buildTexts;
    private static int[] buildTextsExtended;
    private static int[] buildTextsAlt;
    private static boolean buildAllowed;
    /**
     * Its first two ids, 293 and 294, match the first two entries of helpTexts.
     */
    private static int[] helpTopicTexts;
    private static int helpPage;
    private static boolean helpShown;
    private static int scrollX;
    private static int scrollY;
    private static int scrollSpeed;
    public static int score;
    private static String scoreText;
    /**
     * The phase constants are 0, 1, 2, 4 and 5, with no phase set to 3. currentPhase starts at 0,
     * the same value as phaseIdle.
     */
    private static int phaseIdle;
    private static int phaseIntro;
    private static int phasePlay;
    private static int phaseResult;
    private static int phaseExit;
    private static int currentPhase;
    /**
     * Ten values, all between 0 and 31, which are the bit positions of a Java int.
     */
    private static int[] bitRanges;
    /**
     * Each entry equals 1 shifted left by its own index: 1, 2, 4, 8 and 16.
     */
    private static int[] bitMasks;
    /**
     * A raw Hashtable that starts empty. Because it is a Hashtable, it rejects null keys and
     * values with a NullPointerException. cachedResourceId starts at -1.
     */
    private static Hashtable resourceCache;
    private static int cachedResourceId;
    private static boolean cacheEnabled;
    /**
     * Fifty records of 27 bytes each, which matches the fifty entries of recordFlags. recordCount
     * and recordIndex start at 0.
     */
    private static byte[][] recordData;
    private static int recordCount;
    private static int recordIndex;
    public static int recordStoreSize;
    /**
     * Starts at -1 and is public.
     */
    public static int lastRecordId;
    private static byte[] recordFlags;
    private static int messageCount;
    private static int messageIndex;
    /**
     * messageTitles and messageBodies each hold twenty null slots that line up by index, with
     * messageCount at 0.
     */
    private static String[] messageTitles;
    private static String[] messageBodies;
    private static int[] messageTexts;
    private static int[] tutorialTexts;
    /**
     * tutorialStep and tutorialTarget start at -1, while tutorialEnabled starts true.
     */
    public static int tutorialStep;
    public static int tutorialTarget;
    private static int[] questionTexts;
    public static boolean tutorialEnabled;
    private static boolean hintsEnabled;
    /**
     * Starts empty, with nameCursor at 0 and nameEditing false.
     */
    private static String playerName;
    private static int nameCursor;
    private static boolean nameEditing;
    private static int keyRepeatCount;
    /**
     * Each entry is half the one before it: 16, 8, 4, 2. fadeSteps follows the same rule from 32
     * down to 2.
     */
    private static byte[] blinkPeriods;
    private static byte[] fadeSteps;
    /**
     * Ten rows indexed by digit. Each row lists that key's letters followed by the digit itself,
     * so row 2 is A, B, C, 2, and rows 0 and 1 hold only their digit. Rows 7 and 9 hold five
     * characters, and the others with letters hold four. A cycling index must therefore wrap by
     * the row's own length.
     */
    private static char[][] keypadChars;
    /**
     * The 26 capital letters in order, so alphabet[i] equals 'A' + i.
     */
    private static char[] alphabet;
    private static int lastKey;
    private static int keyPressCount;
    /**
     * Set to the clock time at class initialization rather than 0. Any interval measured from it
     * therefore starts at that moment instead of covering the whole span since the epoch.
     */
    private static long lastKeyTime;
    private static boolean keyHeld;
    /**
     * amountSteps and priceSteps each hold nine strictly increasing values. The largest, 1000 and
     * 10000, fit within the range of a short.
     */
    private static short[] amountSteps;
    private static short[] priceSteps;
    /**
     * selectedAmount and selectedPrice start at -1, with purchasePending and purchaseDone false.
     */
    private static int selectedAmount;
    private static int selectedPrice;
    private static boolean purchasePending;
    public static boolean purchaseDone;
    /**
     * Forty-five zeroed flag bytes.
     */
    private static byte[] achievementFlags;
    /**
     * A three-by-three table whose rows each hold values from 0 to 3.
     */
    private static byte[][] rewardTable;
    /**
     * Four increasing values from 5 to 40. capacityLevels rises in steps of 5 from 25 to 50.
     */
    private static byte[] levelThresholds;
    private static byte[] capacityLevels;
    private static byte[] bonusLevels;
    /**
     * Holds 17, 34 and 50. currentGrowthRate and every entry of sectorRates start at index 1,
     * which is 34.
     */
    private static int[] growthRates;
    private static int currentGrowthRate;
    /**
     * Five entries, all set to 1 and lined up with the five entries of sectorRates.
     */
    private static int[] sectorLevels;
    private static int[] sectorRates;
    /**
     * Starts at 100000 and is public.
     */
    public static int maxMoney;
    private static int[] moneyTexts;
    private static int moneyDelta;
    static int incomeTotal;
    private static int expenseTotal;
    /**
     * Starts false, with every income and cost total at 0.
     */
    static boolean bankrupt;
    private static int taxIncome;
    private static int tradeIncome;
    private static int serviceCost;
    private static int buildCost;
    private static int upkeepCost;
    private static int bonusIncome;
    /**
     * Two rows of thirteen shorts. historyValues holds twenty ints and chartValues ten shorts, all
     * zero on creation.
     */
    static short[][] statHistory;
    private static int[] historyValues;
    private static short[] chartValues;
    private static byte chartMode;
    private static byte chartPage;
    /**
     * chartMax and chartMin both start at 0, along with chartMode and chartPage.
     */
    private static int chartMax;
    private static int chartMin;
    /**
     * Three counters, all zero, alongside four population, housing, jobs and happiness totals that
     * also start at 0.
     */
    static int[] counters;
    static int populationTotal;
    static int housingTotal;
    static int jobsTotal;
    static int happinessTotal;
    private static boolean statsDirty;
    private static boolean statsShown;
    /**
     * Starts empty with textDirty false. StringBuffer methods are synchronized.
     */
    private static StringBuffer textBuffer;
    private static boolean textDirty;
    /**
     * Twenty-two rows, each holding one or two values between 0 and 13. Rows 1 and 5 are the only
     * rows with two values: {2, 4} and {3, 5}.
     */
    private static byte[][] stageLinks;
    private static int stageIndex;
    private static int stageProgress;
    public static int stageTimer;
    /**
     * currentLevel and maxLevel both start at 1.
     */
    public static int currentLevel;
    public static int maxLevel;
    /**
     * Five values starting at 0: 15, 30, 60 and 120 follow, each after 15 being double the one
     * before.
     */
    private static int[] timeLimits;

    // Initial values of the shared state
    static {
        int[] cornerTexts = {283, 278, 272, 266};
        panelWidths = new int[]{82, 82, 82, 87, 62, 52, 88, 42, 42, 22};
        panelHeights = new int[]{45, 45, 45, 15, 15, 15, 15, 14, 14, 15};
        menuItemTexts = new short[][]{{37, 38, 39, 40, 41, 97, 181, 178, 179, 182, -1, 42, 43, 44, 45, 97, 753, 754, 833, 883, 892,
                883}, {46, 47, 48, 49, 50, 51, 52, 53, 88, 54, 55, 96},
                {47, 54, 55, 40, 41, 60, 56, 57, 58, 59, 40, 60}, {61, 478, 479, 480, 481, 482, 484, -1, 62, -1},
                {63, 478, 479, 481, 482, 47, 480, 481, 821, 821, 822, 820, 823},
                {224, 64, 65, 66, 820, 820, 60, 98, 99, 100, -1, 820, 102, 83, 66},
                {69, 70, 71, 72, 110, 70, 73, 69, 74}, {75, 80, 76, 82, 81},
                {42, 207, 77, 78, 79, 83, -1, 818, 816, 817, 819}, {178, 61, 84}, new short[0], {821, 47, 85, 86, 87},
                {67, 88, 54, 55}, {820, 54, 55}, {114, 447, 70, 64, 64, 54, 55, 97, 97, 89, 64, 453},
                {824, 102, 70, 73, 64, 99, 90, 91, 92, 55, 64, 64, 93, 94, 95, 97, 89, 96, 100, 98, 103, 104, 98},
                {54, 105, 54, 105, -1}, {106, 107, 110, 111}, {880, 481, 482, 480, 178, 112, 47, 478, 480, 113, 484},
                new short[0], new short[0], {1051, 1084, 1071, 982, 1004, 962, 1037}};
        menuItemFlags = new byte[][]{{0, 1, 3, 0, 3, 3, 2, 1, 1, 0, 3, 0, 1, 1, 0, 3, 0, 3, 3, 2, 2, 2},
                {3, 2, 0, 0, 1, 2, 1, 2, 3, 3, 1, 0, 3, 1, 2}, {3, 3, 1, 3, 3, 1, 3, 1, 0, 1, 3, 1},
                {3, 3, 1, 1, 2, 1, 1, 2, 1, 2}, {3, 3, 1, 1, 0, 0, 0, 0, 3, 3, 3, 3, 3},
                {3, 3, 2, 3, 3, 3, 1, 3, 2, 3, 3, 3, 3, 3, 3}, {3, 3, 3, 3, 2, 3, 2, 3, 3}, {3, 1, 2, 2, 1},
                {3, 1, 1, 2, 2, 2, 2, 3, 3, 2, 2}, {1, 3, 2, 2}, new byte[0], {3, 2, 3, 3, 1}, {3, 3, 3, 1},
                {3, 3, 1, 3}, {3, 3, 3, 1, 2, 3, 1, 2, 3, 3, 3, 0},
                {3, 3, 3, 3, 3, 2, 3, 3, 3, 0, 3, 3, 1, 3, 3, 3, 1, 0, 3, 2, 0, 3, 1}, {3, 1, 2, 1, 2},
                {1, 2, 3, 1, 2, 2}, {1, 0, 1, 1, 1, 0, 0, 1, 0, 1, 1}, new byte[0], new byte[0], {3, 1, 1, 1, 3, 3}};
        int[] titleTexts = {115, 116, 117, 118, 119};
        menuState = 0;
        menuOpen = false;
        menuSelection = 0;
        menuScroll = 0;
        int[] mainMenuOrder = {157, 158, 159, 160, 161, 300, 304, 303};
        drawBackground = true;
        drawOverlay = false;
        drawFrame = true;
        lineOffset = 0;
        lineHeight = 12;
        rowSpacing = 25;
        highlightedRow = -1;
        inputText = "";
        promptText = null;
        promptId = -1;
        int[] panelColors = {4412527, 2832462, 4735855, 3156814, 6177647, 4270926, 7291754, 5122889, 7291732, 5122871, 2435892,
                9942719, 7302723, 5129003, 5795651, 4673067, 4550467, 9424996, 4419434, 2838077, 7381210, 11591905};
        int[] panelColorsLight = {4412527, 4735855, 6177647, 7291754, 7291732, 2435892, 7302723, 5795651, 4550467, 4419434};
        promptVisible = false;
        speedLevels = new byte[]{-1, 10, 6, 3, 1};
        speedLevelsShort = new byte[]{-1, 10, 6, 3};
        optionTexts = new short[]{187, 188, 189, 190, 255};
        optionTextsAlt = new short[]{191, 188, 189, 192};
        settingsTexts = new short[]{640, 193, 194, 195, 196, 255};
        settingsTextsAlt = new short[]{641, 193, 194, 195, 196, 255};
        int[] pauseOptionTexts = {217, 218, 219, 220};
        statusMessage = null;
        statusVisible = false;
        statusTimer = 0;
        statusX = 0;
        statusY = 0;
        firstRun = true;
        paused = false;
        gameSpeed = 1;
        tickCount = 0;
        loading = false;
        frameDelay = 20;
        categoryOrder = new byte[]{5, 2, 3, 4, 6, 1, 7, 8};
        categoryIndex = 0;
        iconOffsets = new short[]{106, 117, 266, 99, 180, 56, 225, 150, 22, 86, 6, 159, 262, 210, 106, 172, 6, 210};
        toolTexts = new short[]{223, 60, 63, 83, 42, 69, 178, 962, 56};
        toolIcons = new short[]{225, 889, 226, 886, 228, 227, 229, 1070, 230};
        short[] toolHintTexts = {1097, 1101, 1094, 1096, 1100, 1095, 1102, 229, 1098};
        // This must run after toolTexts and toolIcons are assigned. Reading either table first
        // would throw a NullPointerException, because a static array field is null until it is
        // set.
        currentToolText = toolTexts[0];
        currentToolIcon = toolIcons[0];
        toolLabels = new String[8];
        toolActive = false;
        byte[] toolOrder = {2, 3, 1, 8, 4, 5, 6, 7};
        toolLocked = false;
        toolTarget = -1;
        toolMode = 0;
        actionTexts = new short[]{63, 239, 11, 12};
        actionIndex = 0;
        tabTexts = new short[]{241, 242, 243, 244, 245};
        short[] exitOptionTexts = {217, 218, 220};
        byte[] exitOptionWidths = {2, 2, 5};
        tabIndex = 0;
        int[] countdown = {3, 2, 1};
        rankTexts = new int[]{274, 275, 276, 277, 278};
        rankDescTexts = new int[]{279, 280, 281, 282, 283};
        statTexts = new int[]{285, 286, 287, 678, 678, 288, 678, 678};
        difficultyTexts = new int[]{290, 291, 292};
        helpTexts = new int[]{293, 294, 295, 651, 650, 296, 297, 298, 299};
        menuOrderTexts = new int[]{157, 160, 161, 158, 159, 304, 303, 300};
        int[] foodSaturations = {500, 400, 300, 200, 150, 100, 10, 50};
        dateParts = new String[]{"", "", "1970", "01", "01", "00", "", ""};
        daysInMonth = new int[]{31, 28, 31, 30, 31, 30, 31, 31, 30, 31, 30, 31};
        int[] yesNoTexts = {310, 311};
        dateIndex = 0;
        confirmTexts = new int[]{233, 234, 235, 312};
        resultTexts = new int[]{313, 314, 315, 316};
        backTexts = new int[]{255, 317};
        pauseTexts = new int[]{627, 217, 218, 220};
        lineBuffer = new String[16];
        wrappedLines = new String[8];
        int[] softkeyLayout = {1, 15, 0, 2};
        int[] softkeyTextIds = {1075, 319, 320, 321};
        softkeyTexts = new int[]{13, 755, 756, 14};
        softkeysVisible = false;
        leftSoftkey = 0;
        rightSoftkey = 0;
        centerSoftkey = 0;
        short[] infoTextsBase = {333, 948, 340, 7, 338, 808, 809, 806, 644, 9, 335, 337, 645, 333, 334, 807, 810};
        short[] infoTextsBaseAlt = {333, 948, 7, 367, 808, 809, 806, 811, 644, 9, 335, 337, 812, 333, 334, 807, 810};
        infoTexts = new short[]{339, 948, 340, 7, 338, 808, 809, 806, 644, 9, 335, 337, 645, 333, 334, 807, 810};
        infoTextsAlt = new short[]{339, 948, 7, 367, 808, 809, 806, 811, 644, 9, 335, 337, 812, 333, 334, 807, 810};
        infoIcons = new short[]{18, 22, 13, 21, 11, 17, 19, 15, 14, 23, 4, 6, 10, 2, 3, 16, 20};
        infoIconsAlt = new short[]{18, 22, 21, 24, 17, 19, 15, 25, 14, 23, 4, 6, 26, 2, 3, 16, 20};
        short[] statNameTexts = {341, 342, 343, 344, 345, 346, 347, 348};
        short[] detailTexts = {351, 340, 352, 353, 648};
        short[] detailTextsAlt = {354, 351, 355, 356, 357, 191};
        short[] quitTexts = {627, 217, 218};
        stepSizes = new byte[]{1, 2, 4, 6, 8, 10, 12, 16, 24, 32, 40};
        short[] barPositions = {14, 130, 173, 273, 202, 306};
        short[] barWidths = {104, 32, 32, 52, 32, 32};
        popupId = -1;
        popupX = 0;
        popupY = 0;
        popupShown = false;
        popupResult = 0;
        popupTimer = 0;
        keyStates = new byte[28];
        int[] highlightColor = {145, 208, 3};
        int[] frameColor = {217, 255, 185};
        int[] shadowColor = {84, 84, 84};
        int[] fillColor = {150, 150, 150};
        byte[] bounceOffsets = {2, 1, 0, 1, 2, 3, 4, 3};
        cursorX = 0;
        cursorY = 0;
        cursorVisible = false;
        cursorBlink = false;
        short[] barHeights = {14, 14, 14};
        barX = new short[]{66, 48, 74};
        barY = new short[]{165, 147, 173};
        short[] barTextOffsets = {10, -8, 18};
        barTextY = new short[]{154, 136, 162};
        selectedSlot = -1;
        slotName = "";
        slotInfo = null;
        slotIndex = -1;
        int[] slotColumns = {5, 6, 7, 8, 9, 11, 11, 11, 11};
        int[] infoPageTexts = {395, 396, 397, 398, 807, 806, 855, 856, 399, 7, 6, 400, 401};
        int[] housingTexts = {849, 403, 850, 404};
        int[] industryTexts = {849, 210, 851, 405, 852, 853, 854};
        int[] parkTexts = {857, 351, 858};
        int[] roadTexts = {859, 351, 860};
        int[] serviceTexts = {408, 351, 402};
        int[] disasterTexts = {861, 862};
        int[] reportTexts = {332, 395, 396, 397, 845, 406, 340, 652, 407, 846, 647, 847, 848};
        int[] reportIcons = {11, -1, 6, 7, -1, 13, 16, 14, 15, -1, -1, -1, -1};
        int[] policeTexts = {849, 863, 864};
        int[] healthTexts = {849, 865, 866, 405};
        itemCounts = new byte[116];
        itemFlags = new byte[116];
        selectedItem = -1;
        int[] itemWeights = {1, 1, 1, 1};
        itemChanged = false;
        inventoryOpen = false;
        inventoryScroll = 0;
        int[] itemMenuTexts = {679, 351, 375, 377};
        int[] itemMenuOrder = {4, 0, 1, 3};
        int[] eventTexts = {10, 371, 459, 460, 365, 454, 455, 456, 457, 458, 459, 460};
        int[] newsTexts = {679, 388, 793, 794, 795, 796, 797, 798, 373, 800, 801, 802, 803, 804, 805};
        int[] awardTexts = {839, 840, 841};
        eventQueue = new short[100];
        // The queue allocated above holds 100 entries, while this capacity starts at 10.
        eventCapacity = 10;
        gridCells = new byte[10][20];
        gridLevel = 1;
        gridOffset = 0;
        musicEnabled = true;
        mainMenuTexts = new int[]{157, 158, 159, 160, 161, 300, 304, 303};
        soundEnabled = true;
        buildTexts = new int[]{476, 478, 479, 484, 485, 56};
        buildTextsExtended = new int[]{1072, 476, 478, 479, 484, 485, 56};
        buildTextsAlt = new int[]{477, 478, 479, 484, 485, 56};
        buildAllowed = true;
        helpTopicTexts = new int[]{293, 294, 817};
        helpPage = 0;
        helpShown = false;
        scrollX = 0;
        scrollY = 0;
        scrollSpeed = 0;
        score = 0;
        scoreText = "";
        phaseIdle = 0;
        phaseIntro = 1;
        phasePlay = 2;
        phaseResult = 4;
        phaseExit = 5;
        currentPhase = 0;
        bitRanges = new int[]{31, 31, 28, 29, 24, 27, 16, 23, 0, 15};
        bitMasks = new int[]{1, 2, 4, 8, 16};
        short[] arrowOffsets = {10, -5, 12, 5, 16, 8, 18, 0};
        // The diamond form creates an empty table that is stored in the raw-typed field.
        resourceCache = new Hashtable<>();
        cachedResourceId = -1;
        cacheEnabled = true;
        recordData = new byte[50][27];
        recordCount = 0;
        recordIndex = 0;
        recordStoreSize = 0;
        lastRecordId = -1;
        (new byte[1])[0] = 0;
        int[][] scoreRanges = {{0, 15}, {16, 20}, {21, 25}, {26, 30}, {31, 56}};
        int[] gradeThresholds = {65, 70, 75, 80, 85, 99};
        recordFlags = new byte[50];
        messageCount = 0;
        messageIndex = 0;
        messageTitles = new String[20];
        messageBodies = new String[20];
        messageTexts = new int[]{501, 502, 503};
        tutorialTexts = new int[]{504, 505, 506, 507, 505, 508, 509, 505, 510};
        tutorialStep = -1;
        tutorialTarget = -1;
        questionTexts = new int[]{723, 522};
        tutorialEnabled = true;
        hintsEnabled = true;
        playerName = "";
        nameCursor = 0;
        nameEditing = false;
        (new int[1])[0] = 83;
        keyRepeatCount = 0;
        blinkPeriods = new byte[]{16, 8, 4, 2};
        fadeSteps = new byte[]{32, 16, 8, 4, 2};
        keypadChars = new char[][]{{'0'}, {'1'}, {'A', 'B', 'C', '2'}, {'D', 'E', 'F', '3'}, {'G', 'H', 'I', '4'},
                {'J', 'K', 'L', '5'}, {'M', 'N', 'O', '6'}, {'P', 'Q', 'R', 'S', '7'}, {'T', 'U', 'V', '8'},
                {'W', 'X', 'Y', 'Z', '9'}};
        alphabet = new char[]{'A', 'B', 'C', 'D', 'E', 'F', 'G', 'H', 'I', 'J', 'K', 'L', 'M', 'N', 'O', 'P', 'Q', 'R', 'S',
                'T', 'U', 'V', 'W', 'X', 'Y', 'Z'};
        lastKey = 0;
        keyPressCount = 0;
        // Reads the system clock once, when the class is initialized.
        lastKeyTime = System.currentTimeMillis();
        keyHeld = false;
        amountSteps = new short[]{1, 2, 5, 10, 25, 100, 250, 500, 1000};
        priceSteps = new short[]{1, 3, 10, 25, 100, 500, 2000, 5000, 10000};
        selectedAmount = -1;
        selectedPrice = -1;
        purchasePending = false;
        int[] pageSizes = {3, 3, 3, 3, 3, 4, 3, 4};
        purchaseDone = false;
        achievementFlags = new byte[45];
        rewardTable = new byte[][]{{3, 2, 1}, {2, 1, 1}, {3, 1, 0}};
        levelThresholds = new byte[]{5, 15, 30, 40};
        capacityLevels = new byte[]{25, 30, 35, 40, 45, 50};
        bonusLevels = new byte[]{15, 20, 25, 35, 40};
        // Assigns growthRates and then indexes the new array in one expression, so
        // currentGrowthRate becomes 34.
        currentGrowthRate = (growthRates = new int[]{17, 34, 50})[1];
        sectorLevels = new int[]{1, 1, 1, 1, 1};
        // Depends on the assignment above, since each of the five slots copies growthRates[1],
        // which is 34.
        sectorRates = new int[]{growthRates[1], growthRates[1], growthRates[1], growthRates[1], growthRates[1]};
        maxMoney = 100000;
        moneyTexts = new int[]{735, 736, 155};
        moneyDelta = 0;
        incomeTotal = 0;
        expenseTotal = 0;
        bankrupt = false;
        taxIncome = 0;
        tradeIncome = 0;
        serviceCost = 0;
        buildCost = 0;
        upkeepCost = 0;
        bonusIncome = 0;
        statHistory = new short[2][13];
        historyValues = new int[20];
        chartValues = new short[10];
        chartMode = 0;
        chartPage = 0;
        chartMax = 0;
        chartMin = 0;
        counters = new int[3];
        populationTotal = 0;
        housingTotal = 0;
        jobsTotal = 0;
        happinessTotal = 0;
        statsDirty = false;
        statsShown = false;
        textBuffer = new StringBuffer();
        textDirty = false;
        stageLinks = new byte[][]{{0}, {2, 4}, {1}, {1}, {1}, {3, 5}, {6}, {6}, {6}, {8}, {7}, {7}, {7}, {9}, {11}, {10},
                {10}, {10}, {12}, {13}, {13}, {13}};
        byte[][] tileOrder = {{11, 12, 10, 7, 9, 8, 6}, {11, 12, 10, 7, 9, 8, 6}};
        byte[][] tileOrderAlt = {{9, 7, 8, 12, 11, 10, 13}, {9, 8, 7, 6, 2, 3, 1}};
        byte[][] tileOrderShort = {{12, 11, 10, 13}, {6, 3, 2, 1}};
        stageIndex = 0;
        stageProgress = 0;
        stageTimer = 0;
        currentLevel = 1;
        maxLevel = 1;
        timeLimits = new int[]{0, 15, 30, 60, 120};
        autoSaveEnabled = true;
        saveTime = 0L;
        saveSlot = 0;
        saveCount = 0;
        loadState = 0;
        // slotLabels and slotStates are both two rows of three. The labels start null and the
        // states start at 0.
        slotLabels = new String[2][3];
        slotStates = new byte[2][3];
        syncState = 0;
        syncStep = 0;
        syncRetries = 0;
        syncEnabled = true;
        syncError = 0;
        // requestBuffer and responseBuffer both start empty. responseText starts as an empty
        // string, and responseReady starts false.
        requestBuffer = new StringBuffer();
        responseBuffer = new StringBuffer();
        int[] priceLimits = {20, 50};
        responseText = "";
        responseReady = false;
        int[] deviceKeyCodes = {256, 260, 261, 259, 257, 258, 263, 264, 262, 265, 512, 513, 514, 517, 515, 518, 516, 519, 520,
                521, 522, 523, 524, 1024, 1025, 1030, 1026, 1027, 1028, 1029, 1030, 1037, 8193, 8199, 65536, 65537,
                65538, 65539, 65540, 1048579};
        commandCodes = new int[]{32, 34, 35, 36, 45, 46, 37, 47, 43, 44, 39, 40, 48, 49, 51, 52, 53, 133, 136, 1030, 2049, 2050,
                2051, 2052, 2053, 2054, 2055, 4096, 4097, 4098, 4099, 4100, 8192, 8194, 8195, 8196, 8197, 8193, 8203,
                16384, 8388612, 67};
        coinPackAmounts = new short[]{10, 25, 50, 100};
        moneyPackAmounts = new int[]{5000, 12000, 25000, 50000};
        String[] coinPackPrices = {"0.99", "1.99", "2.99", "4.99"};
        String[] moneyPackPrices = {"0.99", "1.99", "2.99", "4.99"};
        // Read in steps of three, the first value of each triple counts 0 to 16, so triple k
        // starts at offset 3k. For example, triple 16 sits at offsets 48 to 50 and holds 16, 1091
        // and 200.
        productTable = new short[]{0, 1005, 5, 1, 1007, 5, 2, 1009, 3, 3, 1011, 5, 4, 1013, 5, 5, 1025, 3, 6, 1021, 3, 7, 1023, 10,
                8, 1079, 5, 9, 1019, 3, 10, 1077, 5, 11, 1054, 10, 12, 1056, 30, 13, 1058, 30, 14, 1060, 30, 15, 1062,
                30, 16, 1091, 200};
        // Lists all seventeen triple numbers, 0 to 16.
        productIndices = new byte[]{0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16};
        // The coin indices 0 to 10 and the special indices 11 to 16 do not overlap, and together
        // they cover every entry of productIndices.
        coinProductIndices = new byte[]{0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10};
        specialProductIndices = new byte[]{11, 12, 13, 14, 15, 16};
        // Sixty-one zeroed bytes.
        ownedProducts = new byte[61];
        shopPage = 0;
        shopSelection = 0;
        shopOpen = false;
        shopBusy = false;
        shopScroll = 0;
        // pendingProduct, pendingPrice and the last-result fields start at -1, and
        // purchaseConfirmed starts false.
        pendingProduct = -1;
        pendingPrice = -1;
        purchaseConfirmed = false;
        lastProduct = -1;
        lastPrice = -1;
        lastResult = -1;
        offerIndex = 0;
        offerTarget = -1;
        offerTimer = 0;
        offerCount = 0;
        offerFlags = new byte[3];
        // Starts at 1, while offerTarget starts at -1 and the three offerFlags bytes start at
        // zero.
        offerMultiplier = 1;
        offerActive = false;
        // The banner starts hidden and unlocked, with its timer and index at 0.
        bannerTimer = 0;
        bannerVisible = false;
        bannerIndex = 0;
        bannerLocked = false;
    }
}
