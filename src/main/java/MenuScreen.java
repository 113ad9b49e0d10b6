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
import java.util.Vector;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

/**
 * Declared final, so it cannot be subclassed. Every member is static, so instances of this class
 * carry no per-object fields of their own.
 */
public final class MenuScreen extends GameCanvas {
    /**
     * State the main class reads and writes directly: pause and resume, the title and prompt
     * flags, the match and season values it checks each frame, and the save-slot values it packs.
     * The round slot tables hold one entry per round.
     */
    static int activeSetting;
    static int storedSetting;
    static int backMode;
    static boolean resetBackMode;
    static int menuIndex;
    static int selection;
    static byte[] slots = new byte[12];
    static byte[] altSlots = new byte[12];
    static int limit;
    static int gain;
    static int loss;
    static int reserve;
    static int bonusAmount;
    static int bonusFlags;
    static boolean gameFinished;
    static boolean finishPending;
    static boolean frameHandled;
    static int idleCount;
    static boolean inputLocked;
    static boolean layoutDirty;
    static boolean pauseDisabled;
    static boolean pauseRequested;
    static boolean suspended;
    static boolean promptActive;
    static boolean redrawTitle;
    static boolean refreshPending;
    static int soundState;
    static int teamMaxValue;
    static int[] attributeBonus = new int[3];
    static int[] stats = new int[3];
    static int pendingSource;
    static int pendingTarget;
    static boolean lockedInput;
    static boolean readOnly;
    static int flagCount;
    static int flags;
    static int storedCount;
    static boolean startFlag;
    static int progress;
    static int stageId;
    static int activeSlot;
    static byte markerByte;
    static int recordValue;
    static int recordExtra;
    static int timeBase;
    static int trackedCell;
    static int trackedOpponent;
    static int trackedScore;
    static boolean trackingMatch;
    static int currentScreen;
    static int screenStep;
    static int gameIndex;
    static boolean holdHandled;
    static int panelCursor;
    static String titleText;
    static boolean centerLast;

    /**
     * Keeps the player under the cursor in the player team's squad as the viewed item.
     */
    static void saveSelection() {
        scrollY = GameCanvas.getCellId(GameCanvas.emptyCode, GameCanvas.cursorIndex);
    }

    /**
     * Paired by index with panelHeights, and both hold ten entries. For example, index 3 gives a
     * panel of 87 by 15, and index 9 gives one of 22 by 15.
     */
    static int[] panelWidths;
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
     * Packs the screen group as a single bit at position 5 or above, plus a sub-screen index in
     * the low 5 bits; for example 67 is group 0x40 with sub 3, and 8388608 is group 0x800000 with
     * sub 0.
     */
    public static int screenState;
    /**
     * Highlighted item, with -1 meaning none; on the main menu it is the item number 0 to 6 before
     * hidden items are skipped, and on the options screen it is 2 to 4.
     */
    static int previousScreen;
    /**
     * Menu option under focus, where -1 means none. Screen 256 overwrites it with the touched
     * index whenever the two differ, so it ends at -1 when no option is touched.
     */
    static int selectedIndex;
    /**
     * Cursor value from the previous frame. Comparing it with the current cursor lets only rows
     * that changed be repainted.
     */
    static int lastCursor;
    /**
     * Starts at 0 with menuOpen false, so the class begins with no menu showing and the selection
     * and scroll both at the top.
     */
    private static int menuState;
    /**
     * Value of firstVisible at the last repaint; when the two differ, the list pane and the detail
     * pane are marked dirty.
     */
    private static int lastHintY;
    /**
     * Set by the state-54 loader once sprite 1 is loaded, which sends control back to the main
     * menu.
     */
    static boolean menuOpen;
    /**
     * Cycles 0..7 and advances once per drawCursor call, giving the pointer its bobbing offset.
     */
    private static int menuSelection;
    /**
     * When not -1, leaving the grid restores the saved team, page and entry, and leaving the
     * option list opens the main menu instead of issuing command 134.
     */
    static int activeMode;
    private static int menuScroll;
    /**
     * Set once the player accepts starting a session; from then on every main-menu frame draws the
     * loading screen and hands off to startNewSession or startSavedSession.
     */
    private static boolean drawBackground;
    /**
     * Set when an entry turns read, when a long message switches to scrolled text, and after every
     * pass through the action row.
     */
    public static boolean needsRedraw;
    /**
     * One-shot request to clear selection and touchedItem at the start of the next main-menu
     * update.
     */
    private static boolean drawOverlay;
    public static boolean inMenu;
    private static boolean drawFrame;
    /**
     * Makes the IAP property and IapManager checks run only once per run.
     */
    private static boolean iapChecked;
    /**
     * Wrapped lines for the text screen, built by splitLines; a line that starts and ends with a
     * backtick is drawn highlighted.
     */
    private static String[] textLines;
    /**
     * Set when the visible page changes, so the state-40 branch redraws the lines and not only the
     * panel.
     */
    private static boolean listFlag;
    public static int optionIndex;
    /**
     * Index of the top line on the current text page; paging moves it by linesPerPage.
     */
    private static int lineOffset;
    /**
     * Starts at 12 pixels, while rowSpacing starts at 25, one more than twice this height.
     */
    private static int lineHeight;
    /**
     * Wrap width in characters used by splitLines; a piece that holds a backtick may be one
     * character longer, so the marker does not count.
     */
    private static int rowSpacing;
    /**
     * When 0 or less, showHint draws the hint text; otherwise only the bar frame is drawn. It also
     * picks the label text 13 + hintMode on the options screen.
     */
    public static int hintMode;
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
    private static boolean holdFlag;
    /**
     * One-shot substitution: the next time a new hint is loaded, this placeholder is replaced by
     * text hintReplacementId, and both fields are then cleared.
     */
    private static String promptText;
    /**
     * Starts at -1 with promptVisible false.
     */
    private static int promptId;
    /**
     * When set together with backgroundEnabled, the main menu paints background sprites 8 and 6
     * once and clears it.
     */
    public static boolean fullRedraw;
    private static boolean promptVisible;
    /**
     * Records whether the saved session was started from item 0 rather than item 2.
     */
    private static boolean loadingDone;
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
    /**
     * Used in place of leagueRankingIds when the league index is odd and below 10, with the same
     * rank indexing.
     */
    private static short[] optionTextsAlt;
    /**
     * settingsTexts and settingsTextsAlt both hold six ids and differ only at index 0, where they
     * hold 640 and 641.
     */
    private static short[] settingsTexts;
    /**
     * Read at regionIndex, with 0 mapped to 1 everywhere except the mode 2 report rows.
     */
    private static short[] settingsTextsAlt;
    /**
     * Starts null with statusVisible false and the timer and position at 0.
     */
    private static String statusMessage;
    /**
     * Shared step counter: the teardown uses it as a progress step, screen 66 waits for it to pass
     * 11, and screen 4100 uses it as a page index of 0 or 1.
     */
    static int initStep;
    /**
     * Shows the dialog that asks before a new game replaces an existing save.
     */
    public static boolean busy;
    /**
     * While true, menu 256 runs only its confirmation dialog and returns early. It also stops the
     * leave key on store screen 1030.
     */
    public static boolean confirmOpen;
    /**
     * Set when GameScreen.isLevelUnlocked fails for a menu option. Its message stays until its
     * button is tapped and released.
     */
    public static boolean backRequested;
    public static boolean awaitingPurchase;
    /**
     * Set at step 36 of handleTick, and read there on the next pass to choose between the summary
     * screen 136 and the record or level screens.
     */
    private static boolean statusVisible;
    private static boolean gameActive;
    private static boolean editMode;
    /**
     * Highlighted dialog option; 0 confirms. Both dialogs open with 1, so a quick confirm cancels.
     */
    public static int dialogChoice;
    /**
     * pageStart, activeIndex and activeCount are written only by findActiveEntry when it finds a
     * record that needs action.
     */
    private static int statusTimer;
    private static int statusX;
    private static int statusY;
    /**
     * Set together with startRequested when the new-game dialog is confirmed.
     */
    private static boolean focusIndex;
    /**
     * Starts true and is public, so other classes can clear it.
     */
    public static boolean firstRun;
    private static boolean contractsDirty;
    public static boolean buyLocked;
    /**
     * Set every frame by handleSaveMenu to true when the live progress data differs from the
     * snapshot in savedData.
     */
    private static boolean paused;
    /**
     * Starts at 1. frameDelay starts at 20, and both are public.
     */
    public static int gameSpeed;
    /**
     * Index of the detail tab (0 to 5) drawn on the right; team -1 maps 0 to 4 and 5 to 1.
     */
    static int tickCount;
    public static boolean loading;
    public static int frameDelay;
    /**
     * Set once the form passes validation and is committed with command 36.
     */
    private static boolean draftFinished;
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
    static String[] toolLabels;
    /**
     * Facility figures: the page shows budget minus expenses as the net amount, and the same
     * difference feeds the total funds.
     */
    public static int pendingCount;
    public static boolean toolActive;
    public static boolean enabled2;
    /**
     * True while the cursor is sliding to a new level; updateLevelSelect clears it after two
     * steps.
     */
    private static boolean toolLocked;
    /**
     * Starts at -1, so it cannot be read as an array index until it is assigned.
     */
    private static int toolTarget;
    /**
     * One-shot phase code promoted by the updates. GameScreen.updateMenuState turns 3 into 4, and
     * while it is 4 menu 256 ignores touch picks. GameScreen.updateStoreState turns 1 and 7 into 10
     * and records the old value in gameMode.
     */
    public static int toolMode;
    static int gameMode;
    public static int levelIndex2;
    public static int hoveredSlot;
    public static int levelCount;
    private static short[] actionTexts;
    private static int actionIndex;
    // --- Text id tables ---
    private static short[] tabTexts;
    private static int tabIndex;
    /**
     * rankTexts and rankDescTexts both hold five ids and line up by index.
     */
    private static int[] rankTexts;
    private static long lastTick;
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
    private static int blankCount;
    /**
     * Bit value 2 asks updateItemList to repaint the previous row and list area on its next call;
     * updateItemList otherwise resets the flags to 8 every call.
     */
    public static byte dirtyFlags;
    /**
     * When true, confirmStep only advances on key 256 or a released touch, not on any key in the
     * 8448 mask.
     */
    public static boolean confirmQuit;
    /**
     * Index of the highlighted tile in the eight-tile grid, also used as the index into
     * nationIndex.
     */
    private static int nationChoice;
    /**
     * Value of infoCodeB when the tile area was last cleared, so that area is repainted only when
     * the selection changes.
     */
    private static int lastSlotIndex;
    /**
     * Copy of active from the previous frame; a difference requests a redraw through dirty bit
     * 0x08.
     */
    private static boolean drawLine;
    private static int baseYear;
    /**
     * Set once the confirm dialog has used a confirm key or touch in this frame.
     */
    public static boolean inputConsumed;
    static int monthIndex;
    private static int dayIndex;
    /**
     * Twelve month lengths that add up to 365. The second entry is fixed at 28, so any leap-day
     * handling has to happen outside this table.
     */
    private static int[] daysInMonth;
    /**
     * 0 while sound is on and 3 while it is off, as set by the options toggle.
     */
    public static int soundMode;
    public static int layoutMode2;
    /**
     * Pixel width of the value string last drawn for a selected row by drawLabeledField or
     * drawEntryText.
     */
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
    /**
     * When true, drawMessageBox repaints the whole screen and restarts its scrolling text state.
     */
    private static boolean softkeysVisible;
    /**
     * Current x of the sliding selection panel, moved each frame by drawMessageBox until it
     * reaches the target for choice.
     */
    static int leftSoftkey;
    /**
     * List-type identifiers compared with the listType argument of drawResultList to choose how
     * rows map to teams.
     */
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
    /**
     * Bit flags. Bit 8 is set when menu 256 closes a dialog.
     */
    public static byte dirtyFlags2;
    private static boolean extraToggled;
    private static short[] infoIconsAlt;
    /**
     * Eleven strictly increasing values from 1 to 40.
     */
    private static byte[] stepSizes;
    private static Hashtable recordCache;
    /**
     * Starts at -1, with popupShown false and the result and timer at 0.
     */
    private static int popupId;
    /**
     * Bit 8 asks the next frame to reset the clip to the full 320x240 screen and repaint.
     */
    public static byte dirtyFlags3;
    /**
     * optionIndex as last seen; on screen 0x400000 a mismatch forces a full-screen invalidation.
     */
    private static int popupX;
    /**
     * Extra vertical offset for every row, nonzero only when rowCount is zero or negative.
     */
    private static int popupY;
    /**
     * drawHint shows the page counter and clears this flag again, so a screen must set it every
     * frame it wants the counter.
     */
    public static boolean popupShown;
    /**
     * collected and layoutMode2 are printed as the "collected/layoutMode2" page counter in the
     * hint bar.
     */
    public static int popupResult;
    public static int popupTimer;
    private static byte[] currentRecord;
    /**
     * Twenty-eight bytes, all zero on creation.
     */
    private static byte[] keyStates;
    /**
     * Set by updateTextInput to referenceDistance minus the value stepped to; see there.
     */
    static int baseDistance;
    static int secondCounter;
    /**
     * Choice at which the panel last came to rest; the slide step is the difference between choice
     * and this value.
     */
    private static int cursorX;
    private static int cursorY;
    /**
     * Last drawn cursor position, kept to detect movement and limit repaints.
     */
    private static short lastCursorX;
    private static short lastCursorY;
    static byte counterByte;
    /**
     * Cleared at the start of each frame and read after the group update to set firstFrame to its
     * negation.
     */
    public static boolean cursorVisible;
    private static boolean cursorBlink;
    /**
     * barX, barY and barTextY hold three entries each. Each barTextY value is 11 below the
     * matching barY value; for example 165 − 11 = 154 and 147 − 11 = 136.
     */
    private static short[] barX;
    public static int selectedLevel;
    private static short[] barY;
    private static short[] barTextY;
    /**
     * selectedSlot and slotIndex start at -1. slotName starts empty, while slotInfo starts null.
     */
    private static int selectedSlot;
    private static String slotName;
    private static String slotInfo;
    /**
     * Values 3 and 2 each make updateConfirmDialog return at once, stepping to 1 and 0. A value of
     * 1 is not skipped but still blocks the back key, which needs 0.
     */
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
    /**
     * One-shot flag: the default branch of state 1048585 clears it and then picks command 1031
     * instead of 1033.
     */
    static boolean inventoryOpen;
    /**
     * Last previousScreen seen by drawItemDetail that was not 0x4000004, restored on the back key.
     */
    private static int inventoryScroll;
    /**
     * A queue of 100 shorts, all zero when created, while eventCapacity starts at 10.
     */
    static short[] eventQueue;
    static int itemCount3;
    /**
     * listCursor is the first index of an 11-item page and selectedIndex is the offset within it,
     * so listCursor + selectedIndex equals GameCanvas.cursorIndex.
     */
    private static int eventCapacity;
    /**
     * Ten rows of twenty bytes, all zero on creation.
     */
    private static byte[][] gridCells;
    /**
     * Page of eight rows shown on screen 1031. After a cursor step it is always cursorIndex / 8.
     */
    static int gridLevel;
    /**
     * Last pageNumber that state 1048586 fully repainted, so a full-screen repaint happens once
     * per page change rather than every frame.
     */
    static int gridOffset;
    /**
     * Set while a dirty bit is pending; tabs 1, 3, 4 and 5 draw their body only when it is set, and it
     * is cleared at the end of each tick.
     */
    public static boolean musicEnabled;
    /**
     * Holds the same eight ids as menuOrderTexts in a different order. Both tables start with 157,
     * but after that the order differs: this one runs 158, 159, 160, 161, 300, 304, 303.
     */
    private static int[] mainMenuTexts;
    /**
     * Set whenever something visible changed this frame. The detail panel and grid are drawn only
     * while it is true, and it is cleared at the end of every call.
     */
    public static boolean soundEnabled;
    /**
     * Pairs of inclusive slot bounds: collectUnique reads range r from rangeBounds[2r] to
     * rangeBounds[2r+1], for ranges 0 through 4.
     */
    private static int[] buildTexts;
    /**
     * For each of the five ranges, how many leading uniqueCards entries collectUnique searches
     * before treating a card as new.
     */
    private static int[] buildTextsExtended;
    private static int[] buildTextsAlt;
    private static boolean buildAllowed;
    /**
     * Its first two ids, 293 and 294, match the first two entries of helpTexts.
     */
    private static int[] helpTopicTexts;
    /**
     * lastTextId and currentText2 cache the resolved text so lookup and placeholder replacement
     * happen only when the requested id changes.
     */
    private static int helpPage;
    /**
     * Allocated as maxRecords rows of 20 bytes each time screen 1048598 opens; rows can then be
     * replaced by the record arrays passed to mergeRecord.
     */
    private static byte[][] cardData;
    private static boolean helpShown;
    private static int scrollX;
    /**
     * Index into the items array whose details the panel shows; it follows the cursor only in grid
     * mode.
     */
    static int scrollY;
    /**
     * Frame counter seen with values 0 to 3. A 3 becomes 1 and a 2 becomes 0, each consuming a
     * frame, and team selection is accepted only while it is 1.
     */
    private static int scrollSpeed;
    /**
     * Only ever increased in the shown code: 10 for group level 5, 2 for pair level 5 and 5 for
     * rank 1 on each updateScore call.
     */
    public static int score;
    private static String scoreText;
    /**
     * The phase constants are 0, 1, 2, 4 and 5, with no phase set to 3. currentPhase starts at 0,
     * the same value as phaseIdle.
     */
    private static int phaseIdle;
    /**
     * Tab cursor saved while the cursor is used for grid slots.
     */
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
    /**
     * One-shot flag that forces a group reload, and in states 51/53 a cost recount, on the next
     * pass.
     */
    static boolean cacheEnabled;
    /**
     * Fifty records of 27 bytes each, which matches the fifty entries of recordFlags. recordCount
     * and recordIndex start at 0.
     */
    private static byte[][] recordData;
    private static int recordCount;
    private static int recordIndex;
    /**
     * Number of history entries scanned when a unit is confirmed on screen 1031.
     */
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
    private static int gameMode2;
    public static int tutorialTarget;
    public static int hoveredSlot2;
    private static int[] questionTexts;
    public static boolean tutorialEnabled;
    private static int slotGroup;
    /**
     * Bit 2 asks for the bottom strip and level marker to be invalidated once; bit 8 is set
     * whenever a prompt or page closes.
     */
    public static byte dirtyFlags4;
    public static boolean canExit;
    /**
     * When true, screen 0x400000 runs the block that advances the stage or rebuilds the roster for
     * zones 2 and 3.
     */
    static boolean hintsEnabled;
    /**
     * Starts empty, with nameCursor at 0 and nameEditing false.
     */
    private static String playerName;
    /**
     * Reference tick for the tile highlight animation; animOffset is (tick - animStart) % 4, so
     * the second rectangle steps through four positions.
     */
    private static int nameCursor;
    private static boolean nameEditing;
    /**
     * Index of the first visible grid row; the grid shows rows rowOffset and rowOffset + 1.
     */
    private static int keyRepeatCount;
    /**
     * Each entry is half the one before it: 16, 8, 4, 2. fadeSteps follows the same rule from 32
     * down to 2.
     */
    private static byte[] blinkPeriods;
    private static byte[] fadeSteps;
    // Season loader work arrays (initRound .. completeInit) and the cup list read by ratingFor/rowValue
    private static byte[] teamStrength;
    private static short[] overallRank;
    private static byte[] divisionRanks;
    private static short[] rankBuffer;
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
    /**
     * Cursor value at the last dirty-marking pass; a mismatch means the highlight moved.
     */
    static int lastKey;
    /**
     * Set to 3 just before commands 1048583 and 1048588 are issued.
     */
    static int keyPressCount;
    /**
     * Set to the clock time at class initialization rather than 0. Any interval measured from it
     * therefore starts at that moment instead of covering the whole span since the epoch.
     */
    private static long lastKeyTime;
    /**
     * Set when offers were loaded and the IAP language was set to "EN".
     */
    static boolean keyHeld;
    /**
     * amountSteps and priceSteps each hold nine strictly increasing values. The largest, 1000 and
     * 10000, fit within the range of a short.
     */
    private static short[] amountSteps;
    private static byte[] systemData;
    private static short[] priceSteps;
    /**
     * selectedAmount and selectedPrice start at -1, with purchasePending and purchaseDone false.
     */
    static int selectedAmount;
    private static Hashtable recordCache2;
    /**
     * Action code read from the selected record; 0 or less hides the action row. The values 1, 20
     * and 22 change the first option's label, and 2, 3, 4, 20 and 22 choose what option 0 does.
     */
    private static int selectedPrice;
    /**
     * True while a name field is in text entry; the keypad is drawn and key navigation of the rows
     * is suspended.
     */
    private static boolean purchasePending;
    public static boolean purchaseDone;
    /**
     * Image of record 1, 45 bytes long; each saved int takes a 4-byte slot at an offset from 0 to
     * 40.
     */
    private static byte[] saveBuffer;
    /**
     * Small state for the zone-4 option scroller: 1 lets scrollSelect change the option, 3 becomes
     * 1 on the next frame, and 0x400003 and the exit key reset it to 0.
     */
    public static int recordTotal;
    public static String statusText;
    /**
     * Sum of the sizes of negative damage values. recordTotal and drawCount2 add up the
     * non-negative ones.
     */
    public static int lastScore;
    public static int drawCount2;
    /**
     * Index of the first item in the four-slot visible window of the list.
     */
    static int scrollOffset2;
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
    private static boolean switchFlag;
    /**
     * Threshold table used by computeAdjustedTime in game mode 3.
     */
    private static byte[] capacityLevels;
    /**
     * Threshold table used by computeAdjustedTime in game mode 2.
     */
    private static byte[] bonusLevels;
    private static int subMenuMode;
    static short[] candidateUnits;
    /**
     * Per-row text buffers indexed by the row within the page (0..6), so they are rewritten for
     * each visible entry.
     */
    private static String[] rowTitles;
    private static String[] rowSubtitles;
    /**
     * Holds 17, 34 and 50. currentGrowthRate and every entry of sectorRates start at index 1,
     * which is 34.
     */
    private static int[] growthRates;
    /**
     * -1 shows the list of slot groups; any other value is the index of the group of three slots
     * being shown.
     */
    private static int currentGrowthRate;
    /**
     * Five entries, all set to 1 and lined up with the five entries of sectorRates.
     */
    private static int[] sectorLevels;
    /**
     * Rank bonuses read in reverse: rank 1 reads index 4 and rank 5 reads index 0.
     */
    static int[] sectorRates;
    /**
     * Starts at 100000 and is public.
     */
    public static int maxMoney;
    /**
     * Maps an Integer screen code to the Integer cursor that was last saved for that screen.
     */
    private static Hashtable recordCache3;
    private static int[] moneyTexts;
    private static int moneyDelta;
    /**
     * Grows by the value at offset 5 of each rejected command whose first owner is the player.
     */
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
    static int defaultKey;
    private static int moveCount;
    /**
     * Two rows of thirteen shorts. historyValues holds twenty ints and chartValues ten shorts, all
     * zero on creation.
     */
    static short[][] statHistory;
    /**
     * Packed entries as decoded in drawResults; a value of -1 ends the list.
     */
    private static int[] historyValues;
    /**
     * Status line holding the member's name between backquotes; set at step 1 and cleared when step
     * 5 is reached.
     */
    private static String statusText3;
    /**
     * Players added by simulateEvent, counted by moveCount2; isSpecial treats every one of them as
     * special.
     */
    static short[] chartValues;
    /**
     * Read only in state 1048580: 0 makes viewedTeam follow lastCardIndex, 1 clears viewedTeam to
     * -1.
     */
    static byte chartMode;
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
    /**
     * Row and column saved earlier, restored when the dialog is confirmed in screenState 8388615 or
     * 8388618.
     */
    static int jobsTotal;
    static int happinessTotal;
    private static boolean statsDirty;
    /**
     * When set, the next drawHint reuses the stored hint pair and the frame skips its repaint
     * logic once.
     */
    private static boolean statsShown;
    /**
     * Starts empty with textDirty false. StringBuffer methods are synchronized.
     */
    private static StringBuffer textBuffer;
    /**
     * Set at the end of every frame, including when the frame throws, and checked before the hint
     * bar and action buttons are drawn.
     */
    static boolean textDirty;
    /**
     * Twenty-two rows, each holding one or two values between 0 and 13. Rows 1 and 5 are the only
     * rows with two values: {2, 4} and {3, 5}.
     */
    private static byte[][] stageLinks;
    private static int stageIndex;
    private static int stageProgress;
    /**
     * firstSideId and lastCardIndex are filled only while they hold -1: the own team's id goes
     * into firstSideId and the other party's id into lastCardIndex.
     */
    public static int stageTimer;
    public static boolean compactMode;
    /**
     * currentLevel and maxLevel both start at 1.
     */
    public static int currentLevel;
    static int levelTransition = -1;
    public static int maxLevel;
    /**
     * Five values starting at 0: 15, 30, 60 and 120 follow, each after 15 being double the one
     * before.
     */
    private static int[] timeLimits;
    public static boolean drawPending;
    /**
     * Set once a message has been handed to the scroller; it keeps the text block running on
     * frames where drawPending is false.
     */
    static boolean autoSaveEnabled;
    private static String messageText;
    private static long saveTime;
    private static byte saveSlot;
    private static byte saveCount;
    private static short lastMoveTarget;
    private static int loadState;
    /**
     * slotLabels and slotStates are reset to "" and -1 before menu option 7 starts play.
     */
    static String[][] slotLabels;
    /**
     * Row buffers that saveOrLoadRecords fills with 27-byte entries before handing each to
     * pushHistory.
     */
    static byte[][] slotStates;
    public static int syncState;
    public static int syncStep;
    /**
     * Running sum of the amounts (int at offset 5) of type-2 records answered with option 1.
     */
    static int syncRetries;
    private static boolean syncEnabled;
    /**
     * buttonState and buttonStatePrev hold how many entries of labels[0] and labels[1] are filled.
     */
    private static byte syncError;
    private static byte buttonStatePrev;
    private static StringBuffer requestBuffer;
    private static StringBuffer responseBuffer;
    /**
     * Used as the RecordStore name when history records are saved or loaded.
     */
    public static String responseText;
    /**
     * True only when the "IAP-EnableIAP" app property trims to "1" and IapManager.isAvailable()
     * also returns true: coin mode, where the shop offers a top-up pack on a shortfall.
     */
    public static boolean responseReady;
    private static String[] cashLabels;
    /**
     * The top-up offers: 1-based pack numbers into coinPackAmounts and cashLabels, cheapest first.
     */
    private static int[] offerPacks;
    private static int[] commandCodes;
    private static short[] coinPackAmounts;
    private static int[] moneyPackAmounts;
    private static String[] coinPackPrices;
    /**
     * Three shorts per item: [i*3] is the id passed to addItem/useItem, [i*3+1] is the name text
     * key (the key after it is the description), and [i*3+2] is the price.
     */
    private static short[] productTable;
    private static short[] denominations;
    /**
     * History indexes of visible entries, newest first, stored as bytes; unused slots hold -1.
     */
    private static byte[] productIndices;
    private static byte[] coinProductIndices;
    private static byte[] specialProductIndices;
    /**
     * Current cash: compared with item prices, and lowered through setCash on a purchase.
     */
    public static int cashBase;
    private static byte selectedIndex2;
    public static int coinBase;
    private static byte currencyType;
    private static byte shopKind;
    /**
     * Pending command code copied from screenState by start; zero means nothing is pending, and
     * consumeSelection resets it to zero after use.
     */
    private static int defaultScreen;
    /**
     * Layout as read by pathCmAction: byte 0 is the shop kind, byte 1 the currency type and a
     * GameCanvas.readInt from offset 2 the cash amount. It is replaced by 61 zero bytes on a new
     * game.
     */
    public static byte[] ownedProducts;
    /**
     * Multiplier applied to damage once on screen 265 and then reset to 1.
     */
    static int shopPage;
    /**
     * Index of the top-up pack chosen for a shortfall; it indexes amounts, cashLabels and text key
     * 1040+page.
     */
    private static byte shopSelection;
    public static boolean shopOpen;
    private static String cashCode;
    private static String coinCode;
    private static int displayedValue;
    /**
     * Set when the selection changes so drawLevelMarker also invalidates the old level's
     * rectangle, then cleared.
     */
    private static boolean shopBusy;
    /**
     * ANDed with the cell flags, so -1 passes every bit. For example, flags 3 with pendingAction
     * -1 draws both buttons, while pendingAction 1 draws only the left.
     */
    private static int shopScroll;
    private static int pendingProduct;
    private static int pendingPrice;
    public static boolean purchaseConfirmed;
    /**
     * Computed once from distanceFor(playerId) * 12; distanceInitFlag records that this has
     * happened.
     */
    static int lastProduct;
    static int lastPrice;
    private static int lastResult;
    private static int offerIndex;
    static byte offerTarget;
    private static boolean started;
    public static int offerTimer;
    private static int offerCount;
    private static byte[] offerFlags;
    private static int offerMultiplier;
    private static boolean offerActive;
    /**
     * The three cached* fields are reused for the side panel while they are not -1 and the pointer
     * is inactive; touch input refreshes them from the current slot.
     */
    private static int cachedNameKey;
    private static int bannerTimer;
    public static boolean bannerVisible;
    /**
     * Remembers the screen that was active when a coin or payment button was pressed.
     */
    private static int bannerIndex;
    /**
     * Item ids shown in the grid; the entry for page p and slot s is at (p - 1) * 4 + s.
     */
    private static byte[] buffer;
    private static boolean bannerLocked;
    private static int cashLeft;
    /**
     * Text key given to drawHelpText at the end of the frame.
     */
    private static int nextState;
    private static int prevSlot;
    private static int maxSlot;
    public static boolean buying;
    private static boolean codeAccepted;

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
        drawOverlay = true;
        drawFrame = false;
        listFlag = true;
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
        coinPackPrices = new String[]{"0.99", "1.99", "2.99", "4.99"};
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

    /*
     * Runs one frame of the menu interface and draws its shared overlays. mainGameLoop splits
     * screenState into a group bit and a 5-bit sub-index, then calls the update routine for that
     * group. After that it draws the tutorial prompt with a blinking cursor (drawLevelPrompt), the top
     * hint bar (drawHint) and the action buttons, and then decides whether to request a repaint. While
     * gameActive is set, the loop instead runs a four-step teardown over successive frames. All state
     * lives in static fields that persist between frames, and initStep is reused by many screens as
     * their own step or page counter.
     */

    /**
     * Called once per frame. Either one teardown step runs, or the screen is updated and the
     * overlays are drawn. Any exception ends the frame's work silently, but clearOnNext is still
     * set afterwards.
     */
    public static void mainGameLoop() {
        try {
            // Teardown: the progress bar shows initStep out of 4, and the post-increment means the
            // switch sees the value from before the increment. If initStep starts at 1, four
            // frames run cases 1 to 4, and the last case switches to screen 32 and clears
            // gameActive. An initStep of 0 spends one frame on no case.
            if (gameActive) {
                Painter.invalidate(0, 0, 320, 240);
                drawMenuBackground();
                drawMenu(1);
                GameCanvas.drawProgressBar(26, 165, 266, initStep, 4);

                switch (initStep++) {
                    case 1:
                        if (GameCanvas.panels[7] != null) {
                            // The overlay is detached from its owner before the sprite that backs
                            // it is released.
                            GameCanvas.pageView.animation = null;
                            GameCanvas.pageView = null;
                            GameCanvas.panels[7].release();
                            GameCanvas.panels[7] = null;
                        }
                        break;
                    case 2:
                        // Records are saved only when focusIndex is set, and the flag is cleared
                        // so a repeated step cannot save twice.
                        if (focusIndex) {
                            MenuScreen.saveAllRecords(true);
                        }
                        focusIndex = false;
                        GameCanvas.dialog = null;
                        break;
                    case 3:
                        GameCanvas.loadPainter(0);
                        GameCanvas.loadPainter(8);
                        break;
                    case 4:
                        // Final step: switch to screen 32, reset slot 0, clear the clock flag and
                        // the record cache, and end the teardown so later frames take the normal
                        // path.
                        onCommand(32);
                        GameCanvas.playTrack(0);
                        drawBackground = false;
                        gameActive = false;
                        recordCache3.clear();
                        break;
                }
                return;
            }

            // Bit 8 is consumed here, so the full clip and repaint happen only once for each
            // request.
            if ((dirtyFlags3 & 8) != 0) {
                Painter.invalidate(0, 0, 320, 240);
                dirtyFlags3 &= ~8;
                tutorialEnabled = true;
            }

            int state = screenState & 0xFFFFFFE0;  // Маска 0xFFFFFFE0 - это ~0x1F, то есть убираем младшие 5 бит.
            int low = screenState & 0x1F; // Берём только первые 5 бит и превращаем их в обычное число.
            cursorVisible = false;
            // Example: screenState 72 gives state 0x40 and low 8, so the case for 0x40 runs and
            // then the inner switch on screen 72 runs.
            switch (state) {
                case 0x20:
                    updateMenu();
                    break;
                case 0x40:
                    // Each sub-screen adjusts its clip or requests a redraw before the shared
                    // input check.
                    if (screenState == 67) {
                        Painter.invalidate(0, 0, 320, 320);
                    }
                    if (screenState == 73) {
                        Painter.invalidate(20, 132, 300, 123);
                    }
                    if (screenState == 69) {
                        GameCanvas.dirty = true;
                    }
                    // This branch is taken only on screen 69 at step 1, where a key action
                    // replaces the usual pending-input check for that frame.
                    if (74 != screenState && initStep == 1 && 69 == screenState) {
                        handleKeyAction(2, true);
                    } else {
                        checkPendingInput();
                    }
                    switch (screenState) {
                        case 66:
                            needsRedraw = true;
                            drawRecords();
                            // The record page stays up until initStep passes 11, then moves on to
                            // the summary screen 67.
                            if (initStep > 11) {
                                onCommand(67);
                            }
                            break;
                        case 67:
                            purchaseDone = false;
                            needsRedraw = true;
                            drawSummary();
                            // Runs whenever initStep is 2, which a confirm key or a pointer press
                            // below forces. The time limit becomes 0 once the elapsed value
                            // exceeds startTime; otherwise it is 2000.
                            if (initStep == 2) {
                                if (GameCanvas.currentYear == 2012) {
                                    syncRecords(true);
                                }
                                rebuildSlotTable();
                                if (GameCanvas.currentYear == 2012) {
                                    if (GameCanvas.getMaxHealth(GameCanvas.emptyCode)
                                            - GameCanvas.balance > 0) {
                                        GameCanvas.contractBonus = 0;

                                    } else {
                                        GameCanvas.contractBonus = 2000;
                                    }
                                    GameCanvas.syncSaveSlot(true);
                                }
                            }
                            if (GameCanvas.handleEvent(8448) || GameCanvas.pointerPressed) {
                                initStep = 2;
                            }
                            // The prompt text blinks by showing on 5 of every 10 frames, for
                            // frameCounter % 10 from 0 to 4.
                            if (GameCanvas.frameCounter % 10 < 5) {
                                GameCanvas.drawTextWidth(
                                        GameCanvas.graphics,
                                        GameCanvas.getString(34),
                                        160,
                                        211, 0,
                                        2,
                                        1
                                );
                            }
                            break;
                        case 69:
                            drawLeaguePage(2, initStep);
                            if (GameCanvas.handleEvent(8448)) {
                                // In fastMode the confirm key skips the records page 66 and goes
                                // straight to screen 71.
                                if (GameCanvas.fastMode) {
                                    onCommand(71);
                                } else {
                                    onCommand(66);
                                }
                            }
                            break;
                        case 71: {
                            GameCanvas.drawBorder(8, 26, 193, 2);
                            // Text 684 is used in mode 3, 701 in mode 4, and 683 otherwise.
                            int textId = (GameCanvas.mode == 3) ? 684 : (GameCanvas.mode == 4) ? 701 : 683;

                            GameCanvas.drawWrappedText(
                                    GameCanvas.getString(textId),
                                    24,
                                    67,
                                    GameCanvas.margins[0],
                                    1,
                                    0,
                                    -1,
                                    true,
                                    299,
                                    false
                            );

                            // Moving initStep from 0 to 1 makes loadGameData run only on the first
                            // frame of this screen.
                            if (initStep == 0) {
                                initStep++;
                                GameLoader.loadGameData();
                            }
                            if (GameCanvas.handleEvent(8448)) {
                                onCommand(32);
                                drawBackground = false;
                            }
                            break;
                        }
                        case 72:
                            if (popupId == 0) {
                                updateItemList();
                            } else {
                                updateGrid(-1);
                            }
                            if (popupId != 0 && GameCanvas.handleEvent(4096)) {
                                dirtyFlags3 |= 8;
                                // Moves the grid cursor back to the list page. For example,
                                // cursorIndex 25 gives listCursor 22 and selectedIndex 3.
                                eventCapacity = GameCanvas.cursorIndex / 11 * 11;
                                selectedIndex = GameCanvas.cursorIndex % 11;
                                popupId = 0;
                            }
                            if (GameCanvas.handleEvent(2048) || GameCanvas.pointerReleased && GameCanvas.isPointerIn(0, 218, 60, 30, false)) {
                                dirtyFlags3 |= 8;
                                // Toggles blankCount between 0 and 1. Entering the grid copies the
                                // list position into the canvas cursor, and leaving it turns the
                                // cursor back into a page start and offset.
                                popupId = ++popupId % 2;
                                leftSoftkey = 1;
                                if (popupId == 1) {
                                    GameCanvas.cursorIndex = eventCapacity + selectedIndex;
                                    GameCanvas.cursorRow = eventCapacity;
                                } else {
                                    eventCapacity = GameCanvas.cursorIndex / 11 * 11;
                                    selectedIndex = GameCanvas.cursorIndex % 11;
                                }
                            } else if (GameCanvas.handleEvent(8448)) {
                                // The confirm key stores the candidate unit under the grid cursor
                                // and opens screen 73.
                                scrollY = eventQueue[GameCanvas.cursorIndex];
                                onCommand(73);
                            } else if (GameCanvas.handleEvent(4096)) {
                                onCommand(133);
                            }
                            break;
                        case 73:
                            updateDateScreen();
                            break;
                        case 74: {
                            boolean paused = itemChanged;
                            updateTextScreen();
                            break;
                        }
                    }
                    break;
                case 0x80:
                    updateState();
                    break;
                case 0x100:
                    GameScreen.updateMenuState();
                    break;
                case 0x200:
                    updateMenuState2();
                    break;
                case 0x400:
                    GameScreen.updateStoreState();
                    break;
                case 0x800:
                    processScreenInput();
                    break;
                case 0x1000:
                    switch (screenState) {
                        case 4097:
                            checkPendingInput();
                            drawFieldList();
                            if (GameCanvas.handleEvent(4096)) {
                                onCommand(8192);
                            }
                            break;
                        case 4100:
                            // The two clip areas are set only when the page index changes, so a
                            // static page is not repainted every frame.
                            if (initStep != tabIndex) {
                                Painter.invalidate(0, 54, 154, 194);
                                Painter.invalidate(3, 55, 320, 168);
                                tabIndex = initStep;
                            }
                            checkPendingInput();
                            drawSubScreen();
                            // initStep takes the value returned by pickIndex, so the page index
                            // follows its input handling.
                            initStep = GameCanvas.advanceCursor(64, 4, initStep, 2, true);
                            if (GameCanvas.handleEvent(4096)) {
                                onCommand(8192);
                            }
                            break;
                    }
                    break;
                case 0x2000:
                    updateScreen3();
                    break;
                case 0x4000:
                    updateOptionsScreen();
                    break;
                case 0x20000:
                    // The first two sub-screens of this group, 131072 and 131073, always request a
                    // redraw.
                    if (screenState == 131072 || screenState == 131073) {
                        GameCanvas.dirty = true;
                    }
                    checkPendingInput();
                    switch (screenState) {
                        case 131075: {
                            boolean paused = itemChanged;
                            updateTextScreen();
                            break;
                        }
                    }
                    break;
                case 0x100000:
                    updateScreen4();
                    break;
                case 0x400000:
                    paintScreen();
                    break;
                case 0x800000:
                    updateGameMenu();
                    break;
                case 0x4000000:
                    stepScreen();
                    break;
            }
            int group;
            // The group is the bit position of state minus 5, and the shift choice only shortens
            // the loop. Examples: 0x40 gives 1, 0x100 gives 3, 0x800000 gives 18. State 0, used by
            // screens below 32, gives 0, the same as 0x20.
            if (state >> 16 > 0) {
                group = highBitIndex(state, 16);
            } else if (state >> 8 > 0) {
                group = highBitIndex(state, 8);
            } else {
                group = highBitIndex(state, 5);
            }

            if (!cursorVisible) {
                cursorBlink = true;
            } else {
                cursorBlink = false;
            }
            // Screens 0, 32, 38 and 139 get none of the overlays below.
            if (screenState != 139 && 32 != screenState && screenState != 38 && screenState != 0) {
                // Coin buttons are excluded on the six payment screens themselves. A key or a tap
                // in the top-right boxes saves the current screen in defaultScreen, and a pending
                // payment always opens 67108868.
                if (isSlotFree(screenState) && responseReady && screenState != 67108867 && screenState != 67108869 && screenState != 67108868 && screenState != 67108866 && screenState != 67108865 && screenState != 67108870) {
                    // Because && binds tighter than ||, the test is keyHit OR (pointer inside the
                    // box AND pressed).
                    if (GameCanvas.handleEvent(2048) || GameCanvas.isPointerIn(198, -2, 47, 30) && GameCanvas.pointerPressed) {
                        bannerIndex = screenState;
                        if (hasPendingPayment()) {
                            onCommand(67108868);
                        } else {
                            onCommand(67108866);
                        }
                    } else if (GameCanvas.handleEvent(512) || GameCanvas.isPointerIn(263, -2, 47, 30) && GameCanvas.pointerPressed) {
                        bannerIndex = screenState;
                        if (hasPendingPayment()) {
                            onCommand(67108868);
                        } else {
                            onCommand(67108865);
                        }
                    }
                }
                if (screenState == 513) {
                    // On screen 513, tutorial phase 11 moves on to 12, and phase 3 hides the
                    // prompt.
                    if (toolMode == 11) {
                        toolMode = 12;
                    }

                    if (toolMode != 3) {
                        drawLevelPrompt();
                    }
                }

                if (screenState == 1037 || screenState == 2055 || screenState == 8192 || screenState == 67108869 || screenState == 16384) {
                    drawLevelPrompt();
                }

                if (screenState == 134) {
                    // Maps gameMode to a tutorial phase on screen 134. The checks run in order on
                    // updated values, so gameMode 2 becomes phase 3 and gameMode 3, and a phase of
                    // 6 sets gameMode to 6.
                    if (gameMode == 1) {
                        toolMode = 2;
                    }

                    if (gameMode == 2) {
                        toolMode = 3;
                        gameMode = 3;
                    }

                    if (toolMode == 6) {
                        gameMode = 6;
                    }

                    if (gameMode == 8) {
                        toolMode = 7;
                    }

                    if (gameMode == 7) {
                        toolMode = 9;
                    }

                    if (gameMode == 9) {
                        toolMode = 12;
                    }

                    if (!backRequested && !backRequested) {
                        drawLevelPrompt();
                    }
                    drawClock();
                } else {
                    // Every screen except 134 shows the hint bar for its group and sub index;
                    // screen 134 shows the clock bar instead.
                    if (textDirty) {
                        drawHint(group, low);
                    }
                }
            }

            // Action buttons are skipped on screens 38 and 136, and on 32 when it was entered from
            // 38 with subState 5. They are also skipped on 43 after step 0, on 8388608 without the
            // extended layout, and on 34 while active is set. Sprite 2 must be loaded.
            if (screenState != 38 && (screenState != 32 || previousScreen != 38 || GameCanvas.subState != 5) && screenState != 136 && (initStep <= 0 || screenState != 43) && (GameCanvas.extendedLayout || screenState != 8388608) && (screenState != 34 || !shopBusy) && textDirty) {
                if (GameCanvas.panels[2] != null) {
                    drawActionButtons(group, low);
                }
            }

            // Screen 32 and the groups 0x100, 0x200 and 0x800000 control needsRedraw themselves;
            // every other screen repaints every frame.
            if (32 != screenState && (screenState & 0xFFFFFFE0) != 0x100 && (screenState & 0xFFFFFFE0) != 0x200 && (screenState & 0xFFFFFFE0) != 0x800000) {
                needsRedraw = true;
            }
            if (!statsShown) {
                // A request made earlier this frame is cleared here and survives only if
                // needsRedraw or a pending canvas redraw raises it again. Group 0x40 always does,
                // because of the block above.
                if (GameCanvas.dirty) {
                    GameCanvas.dirty = false;
                }
                if (needsRedraw) {
                    GameCanvas.dirty = true;
                    needsRedraw = false;
                }
                if (GameCanvas.dirty) {
                    GameCanvas.dirty = true;
                }
            } else {
                // A cancelled frame skips the repaint decision once and then resumes normal
                // handling.
                statsShown = false;
            }
        } catch (Exception e) {
        }
        textDirty = true;
    }

    // Index of the highest set bit of value, counted from bit 5
    private static int highBitIndex(int value, int shift) {
        // Example: value 0x20000 with shift 16 gives rest 2 and shift 11. The loop shifts rest to
        // 1 and adds one, giving 12, which is bit 17 minus 5.
        int rest = value >> shift;
        shift -= 5;
        while ((rest >>= 1) > 0) {
            shift++;
        }
        return shift;
    }

    private static String getLabel(int i) {
        // Maps a label index to a text id offset by 123, so index 1 gives text 124.
        return GameCanvas.getString(i + 124 - 1);
    }

    private static String getStatusText(int i) {
        // Index 28 is redirected to text 148; every other index uses the same mapping as getLabel.
        if (i == 28) {
            return GameCanvas.getString(148);
        }
        return GameCanvas.getString(i + 124 - 1);
    }

    private static void drawClock() {
        // When draftFinished is set only the credits are drawn. Otherwise the top bar, the team
        // name and the date strip are drawn, and statusVisible shifts the name from x 40 to 44 and
        // adds the team badge.
        if (!draftFinished) {
            updateColor(GameCanvas.graphics, 320, 0x777777, 0x333333);
            if (statusVisible) {
                GameCanvas.drawCells(GameCanvas.graphics, GameCanvas.emptyCode, 22, 1);

                GameCanvas.drawTextWidth(GameCanvas.graphics, GameCanvas.getCellName(GameCanvas.emptyCode),
                        44,
                        7, 0,
                        1,
                        2);

            } else {
                GameCanvas.drawTextWidth(GameCanvas.graphics, GameCanvas.getCellName(GameCanvas.emptyCode),
                        40,
                        7, 0,
                        1,
                        2);
            }

            if (!statusVisible) {
                updateColor(GameCanvas.graphics, 20, 0x599EE8, 0x0F114C);

                // The hour shown is (hour + 6) % 12 + 1, zero-padded to two digits. For example,
                // hour 7 gives "02" and hour 5 gives "12".
                GameCanvas.drawTextWidth(GameCanvas.graphics,
                        GameCanvas.formatDate(
                                ((GameCanvas.curMonth + 6) % 12 + 1 < 10 ? "0" : "") + ((GameCanvas.curMonth + 6) % 12 + 1) + "",
                                "" + GameCanvas.monthDays[GameCanvas.dialogState] + "",
                                GameCanvas.currentYear + ""
                        ),
                        124,
                        7, 0,
                        2,
                        3);
                GameCanvas.panels[5].drawFrame(GameCanvas.graphics, 58, 0, 0, 0, 0, 0);
            }
            // The icon sits 11 pixels left of the date text, which is centred on x 120, so it
            // moves with the width of the formatted date.
            GameCanvas.panels[5].drawFrame(GameCanvas.graphics,
                    87,
                    120 - GameCanvas.measureWidth(
                            GameCanvas.formatDate(
                                    ((GameCanvas.curMonth + 6) % 12 + 1 < 10 ? "0" : "") + ((GameCanvas.curMonth + 6) % 12 + 1) + "",
                                    "" + GameCanvas.monthDays[GameCanvas.dialogState] + "",
                                    GameCanvas.currentYear + ""
                            ),
                            0) / 2 - 11,
                    -2,
                    0,
                    0,
                    0);
            GameCanvas.panels[5].drawFrame(GameCanvas.graphics, 87, 163, -2, 0, 0, 0);
        }
        drawCredits();
    }

    // The coin balance in the top-right corner panel, where the other screens show the date
    private static void drawCredits() {
        GameCanvas.panels[5].drawFrame(GameCanvas.graphics, 22, 234, 2, 0, 0, 0);
        GameCanvas.drawTextWidth(GameCanvas.graphics, "" + cashBase, 277, 8, 0, 2, 3);
    }

    private static void drawCursor(int i, int i2, int i3) {
        // The counter wraps after 7, so the cursor offset moves from 0 to 7 pixels and jumps back.
        if (menuSelection > 7) {
            menuSelection = 0;
        }
        // An i3 of -1 or -2 draws frame 80 moved 30 to the right and bobbing vertically from 26
        // above i2. Any other value draws frame 79 bobbing horizontally and passes i3 to the
        // sprite.
        if (i3 != -1 && i3 != -2) {
            GameCanvas.panels[5].drawFrame(GameCanvas.graphics, 79, i + menuSelection, i2, i3, 0, 0);
        } else {
            GameCanvas.panels[5].drawFrame(GameCanvas.graphics, 80, i + 30, i2 + menuSelection - 26, 0, 0, 0);
        }
        menuSelection++;
    }

    static void drawLevelPrompt() {
        // Only one branch can match, since phase2 holds a single value. Text prompts fill a white
        // panel, wrap the text inside it, and point the cursor at an entry of levelPositionsXY.
        if (toolMode == 1) {
            Painter.invalidate(0, 0, 320, 240);
            GameCanvas.drawFrame(5, 160,
                    310,
                    60, 0xffffff);
            GameCanvas.drawText(GameCanvas.getString(1094),
                    20,
                    300,
                    167,
                    10,
                    5,
                    1);
            drawCursor(iconOffsets[2] - 23, iconOffsets[3] - 32, 0);
        }
        if (toolMode == 2) {
            Painter.invalidate(0, 0, 320, 240);
            GameCanvas.drawFrame(5, 160,
                    310,
                    60, 0xffffff);
            GameCanvas.drawText(GameCanvas.getString(1096),
                    20,
                    300,
                    167,
                    10,
                    5,
                    1);
            drawCursor(iconOffsets[4] - 58, iconOffsets[5], 0);
        }
        if (toolMode == 3) {
            Painter.invalidate(0, 0, 320, 240);
            GameCanvas.drawFrame(5, 160,
                    310,
                    60, 0xffffff);
            GameCanvas.drawText(GameCanvas.getString(1097),
                    20,
                    300,
                    167,
                    10,
                    5,
                    1);
            drawCursor(iconOffsets[0] + 126, iconOffsets[1] - 16, 1);
        }
        if (toolMode == 4) {
            // Phases 4, 5 and 10 to 14 draw only the cursor, at fixed screen positions.
            drawCursor(
                    270,
                    225,
                    -2);
        }
        if (toolMode == 5) {
            Painter.invalidate(20, 61, 50, 50);
            // Phase 5 places the cursor at y 55 on the standard layout, 95 on the alternate
            // extended layout, and 56 on the extended one.
            if (!GameCanvas.extendedLayout) {
                drawCursor(180, 55, 1);
            } else if (MenuScreen.canExit) {
                drawCursor(180, 95, 1);
            } else {
                drawCursor(180, 56, 1);
            }
        }
        if (toolMode == 6) {
            Painter.invalidate(0, 0, 320, 240);
            GameCanvas.drawFrame(5, 58,
                    310,
                    60, 0xffffff);
            GameCanvas.drawText(GameCanvas.getString(1098),
                    20,
                    300,
                    63,
                    10,
                    5,
                    1);
            drawCursor(iconOffsets[14] - 20, 0 + iconOffsets[15], 0);
        }
        if (toolMode == 7) {
            Painter.invalidate(0, 0, 320, 240);
            GameCanvas.drawFrame(5, 64,
                    310,
                    60, 0xffffff);
            GameCanvas.drawText(GameCanvas.getString(1100),
                    20,
                    300,
                    73,
                    10,
                    5,
                    1);
            drawCursor(iconOffsets[6] - 32, iconOffsets[7] + 8, 0);
        }
        if (toolMode == 8) {
            Painter.invalidate(0, 0, 320, 240);
            GameCanvas.drawFrame(5, 160,
                    310,
                    60, 0xffffff);
            GameCanvas.drawText(GameCanvas.getString(1095),
                    20,
                    300,
                    167,
                    10,
                    5,
                    1);
            drawCursor(iconOffsets[8] + 62, iconOffsets[9] - 27, 1);
        }

        if (toolMode == 9) {
            Painter.invalidate(0, 0, 320, 240);
            GameCanvas.drawFrame(5, 19,
                    310,
                    50, 0xffffff);
            GameCanvas.drawText(GameCanvas.getString(1102),
                    20,
                    300,
                    28,
                    10,
                    5,
                    1);
            drawCursor(iconOffsets[10] + 48, iconOffsets[11] - 47, 1);
        }
        if (toolMode == 10) {
            Painter.invalidate(0, 0, 320, 240);
            drawCursor(
                    -3,
                    196,
                    -2);
        }
        if (toolMode == 11) {
            Painter.invalidate(0, 0, 320, 240);
            drawCursor(50, 50, -2);
        }
        if (toolMode == 12) {
            Painter.invalidate(0, 0, 320, 240);
            drawCursor(
                    269,
                    203,
                    -2);
        }
        if (toolMode == 13) {
            Painter.invalidate(0, 0, 320, 240);
            drawCursor(
                    130,
                    45,
                    -2);
        }
        if (toolMode == 14) {
            Painter.invalidate(0, 0, 320, 240);
            drawCursor(
                    162,
                    53,
                    0);
        }

    }

    private static void drawHint(int item, int sub) {
        // On screens 133 and 134 the hint bar is skipped when dateShown is set.
        if (screenState != 133 && screenState != 134 || !statusVisible) {
            // A cancelled frame redraws the previous hint pair, unless the previous screen was
            // 139. Otherwise the new pair is stored for the next cancel.
            if (statsShown && previousScreen != 139) {
                item = menuState;
                sub = lastHintY;
            } else {
                menuState = item;
                lastHintY = sub;
            }

            // Group 0 with sub 0, which covers screens 0 and 32, has no hint bar at all.
            if (item == 0 && sub == 0) {
                return;
            }

            try {
                String hint = "";
                // Pair 2/6 is screen 134, 3/9 is screen 265, and 18/0 is screen 8388608. These and
                // the code-entry state use their own text; everything else falls back to
                // shortTable, where -1 means an empty hint.
                if (2 == item && sub == 6) {
                    hint = toolLabels[7];
                } else if (3 == item && sub == 9) {
                    hint = GameCanvas.getString(GameCanvas.messageIds[GameCanvas.resultIndex]);
                } else if (18 == item && sub == 0 && !busy) {
                    hint = GameCanvas.getString(612);
                    if (screenState != 8388608) {
                    }
                } else if (137 == screenState && GameCanvas.codeState == 1) {
                    if (GameCanvas.resultIndex == 1) {
                        hint = GameCanvas.getString(78);
                    } else {
                        hint = GameCanvas.getString(GameCanvas.messageIds[GameCanvas.resultIndex]);
                    }
                } else if (screenState == 67108870) {
                    hint = GameCanvas.getString(1037);
                } else if (menuItemTexts[item][sub] != -1) {
                    hint = GameCanvas.getString(menuItemTexts[item][sub]);
                }

                Painter.setClip(GameCanvas.graphics, 0, 0, 320, 240);
                if (screenState == 72 && screenState == 73 && previousScreen == 72 && GameCanvas.handleEvent(8448)) {
                    return;
                }
                if (screenState == 8195) {
                    int step = initStep;
                }

                // This reads as 43, or 67, or (136 and text 289 begins with the hint). On those
                // screens the hint is blanked, and an empty hint always matches on 136.
                if (screenState == 43 || screenState == 67 || screenState == 136 && GameCanvas.getString(289).indexOf(hint) == 0) {
                    hint = "    ";
                }

                if (screenState != 134) {
                    String hintText = hint;
                    // A hint made only of whitespace is not drawn, so blanked hints leave the bar
                    // empty.
                    if (hint.trim().length() > 0 && hintText != null) {
                        if (screenState == 265) {
                            Painter.invalidate(31, 2, 150, 14);
                        }
                        if (screenState == 8388608) {
                            Painter.invalidate(0, 0, 320, 15);
                        }

                        GameCanvas.panels[5].drawFrame(GameCanvas.graphics, 22, 46, 2, 0, 0, 0);
                        GameCanvas.drawTextWidth(GameCanvas.graphics, hintText, 93, 8, 0, 2, 3);
                    }
                }

                if (popupShown) {
                    Painter.invalidate(238, 27, 69, 15);
                    GameCanvas.graphics.setColor(0x3E3B3F);
                    if (screenState != 4100 && screenState != 2051 && screenState != 73 && screenState != 72 && screenState != 256 && screenState != 8192 && screenState != 512 && screenState != 67108867 && screenState != 8388608 && screenState != 1048579 && screenState != 132 && screenState != 1048582 && screenState != 1037 && screenState != 4194306 && screenState != 67108868) {
                        Painter.drawRect(GameCanvas.graphics, 258, 31, 59, 11);
                    }

                    if (screenState == 513 || screenState == 1048580 || screenState == 257 || screenState == 262 || screenState == 1033 || screenState == 67108867 || screenState == 8388615 || screenState == 8388618) {

                        // These screens show the page counter at the top right with scroll arrows.
                        // Screen 4100 shows it lower down, with a single page arrow.
                        GameCanvas.drawTextWidth(GameCanvas.graphics, popupResult + "/" + popupTimer, 290, 33, 0, 2, 2);

                        drawScrollArrows(221, 120, 84, 1);

                    } else if (screenState != 2051 && screenState == 4100) {
                        GameCanvas.drawTextWidth(GameCanvas.graphics, popupResult + "/" + popupTimer, 160, 188, 0, 2, 2);
                        if (initStep == 0) {
                            // On screen 4100, tapping the right arrow moves from page 0 to 1 and
                            // the left arrow moves back, because the page index is initStep.
                            if (GameCanvas.isPointerIn(182, 170, 40, 40, false) && GameCanvas.pointerPressed) {
                                ++initStep;
                            }
                            GameCanvas.panels[2].drawFrame(GameCanvas.graphics, 21, 192, 180, 0);
                        } else if (initStep == 1) {
                            if (GameCanvas.isPointerIn(106, 170, 40, 40, false) && GameCanvas.pointerPressed) {
                                --initStep;
                            }
                            GameCanvas.panels[2].drawFrame(GameCanvas.graphics, 22, 116, 180, 0);
                        }
                    }
                    popupShown = false;
                    if (initStep != 0) {
                        int step = initStep;
                    }
                }

                // The full-screen clip is set again for screens from 43 up, except 48, 49 and 51 to 53.
                if (screenState >= 43 && screenState != 48 && screenState != 49 && screenState != 51 && screenState != 52 && screenState != 53) {
                    Painter.setClip(GameCanvas.graphics, 0, 0, 320, 240);
                }

                // Screen 8388617 stops here, without the button or the clock corner.
                if (screenState == 8388617) {
                    return;
                }

                if (screenState == 513 || screenState == 514 || screenState == 257 || screenState == 258) {
                    // During tutorial phases 10 and 12 the button with text 982 is always drawn
                    // and cannot be tapped. Otherwise a tap inside the area 144..250 by 16..46,
                    // outside compactMode, opens screen 67108867.
                    if (toolMode == 12 || toolMode == 10) {
                        GameCanvas.panels[5].drawFrame(GameCanvas.graphics, 107, 154, 26, 0, 0, 0);
                        GameCanvas.panels[9].drawFrame(GameCanvas.graphics, 32, 230, 33, 0, 0, 0);
                        GameCanvas.drawTextWidth(GameCanvas.graphics, GameCanvas.getString(982), 188, 36, 0, 18, 3);
                    } else {
                        if (!purchaseConfirmed) {
                            Painter.invalidate(144, 16, 106, 30);
                        }
                        if (GameCanvas.isPointerIn(144, 16, 106, 30, false)) {
                            GameCanvas.panels[5].drawFrame(GameCanvas.graphics, 107, 154, 26, 0, 0, 0);
                            GameCanvas.panels[9].drawFrame(GameCanvas.graphics, 32, 230, 33, 0, 0, 0);
                            GameCanvas.drawTextWidth(GameCanvas.graphics, GameCanvas.getString(982), 188, 36, 0, 18, 3);
                            if (!purchaseConfirmed && GameCanvas.pointerPressed) {
                                onCommand(67108867);
                            }
                        } else {
                            if (!purchaseConfirmed || !busy) {
                                GameCanvas.panels[5].drawFrame(GameCanvas.graphics, 107, 154, 26, 0, 0, 0);
                                GameCanvas.panels[9].drawFrame(GameCanvas.graphics, 32, 230, 33, 0, 0, 0);
                                GameCanvas.drawTextWidth(GameCanvas.graphics, GameCanvas.getString(982), 188, 36, 0, 18, 3);
                            }
                        }
                    }
                }

                // The top-right corner shows either the credits or the formatted date, using the
                // same hour rule as drawClock.
                if (isSlotFree(screenState)) {
                    drawCredits();
                } else {
                    GameCanvas.panels[5].drawFrame(GameCanvas.graphics, 22, 234, 2, 0, 0, 0);
                    GameCanvas.drawTextWidth(GameCanvas.graphics,
                            GameCanvas.formatDate(
                                    ((GameCanvas.curMonth + 6) % 12 + 1 < 10 ? "0" : "") + ((GameCanvas.curMonth + 6) % 12 + 1) + "",
                                    "" + GameCanvas.monthDays[GameCanvas.dialogState] + "",
                                    GameCanvas.currentYear + ""
                            ),
                            277,
                            8, 0,
                            2,
                            3);
                }

            } catch (Exception error_id) {
            }
        }
    }

    /**
     * Draws the bottom soft-key buttons and a vertical option list, both driven by static screen state
     * held on this class (currentScreenId, selection indices, modal flags). drawActionButtons reads a
     * flag byte for a cell from droneStates and masks it with pendingAction. For each bit that
     * survives, it calls Sprite.setArea and picks one of two sprite frames depending on hitTest.
     * drawOptionList lays labels out in one or two columns and calls Sprite.setArea only for rows
     * whose highlight changed. It then stores the selection in activeRow so the next call can compare
     * against it.
     */

    private static void drawActionButtons(int x, int y) {
        try {
            // Returning here, or at any later return, skips the reset at the end, so pendingAction
            // keeps its mask for the next call.
            if ((screenState == 133 || screenState == 134) && statusVisible) {
                return;
            }
            // A null table or an out-of-range x or y throws here. The empty catch swallows it,
            // nothing is drawn, and pendingAction is still reset.
            byte flags = menuItemFlags[x][y];
            if (screenState == 8388608) {
                flags = 0;
            }
            // Fixed cells override the table entry, and later assignments win, so cell (15,4) ends
            // with both bits set.
            if (x == 15 && y == 4) {
                flags = 1;
            }
            if (x == 15 && y == 4) {
                flags = 3;
            }
            if (x == 15 && y == 6) {
                flags = 1;
            }
            if (x == 21 && y == 5) {
                flags = 1;
            }
            // && binds tighter than ||, so confirmOpen hides the buttons only outside screens
            // 67108869 and 67108867. busy, backRequested, awaitingPurchase, shopOpen and
            // exitRequested hide them on every screen.
            if (busy || confirmOpen && screenState != 67108869 && screenState != 67108867 || backRequested || awaitingPurchase || shopOpen || firstRun) {
                return;
            }
            // bit 1: left button
            if ((flags & shopScroll & 0x1) != 0) {
                // The left button covers x 0–60 and y 218–248; frame 67 is drawn when hitTest
                // reports a hit and frame 5 otherwise, both at (0,225).
                Painter.invalidate(0, 218, 60, 30);
                if (GameCanvas.isPointerIn(0, 218, 60, 30, false)) {
                    GameCanvas.panels[5].drawFrame(GameCanvas.graphics, 67, 0, 225, 0, 0, 0);
                } else {
                    if (screenState == 513 && purchaseConfirmed) {
                        drawMessage(1108);
                    }
                    GameCanvas.panels[5].drawFrame(GameCanvas.graphics, 5, 0, 225, 0, 0, 0);
                }
            }
            // bit 2: right button
            if ((flags & shopScroll & 0x2) != 0 && GameCanvas.panels[5] != null) {
                // Under the right bit, screen 134 draws a pair of buttons, one on the right and
                // one on the left, each with its own frame pair.
                if (screenState == 134) {
                    Painter.invalidate(260, 218, 90, 30);
                    if (GameCanvas.isPointerIn(260, 218, 60, 30, false)) {
                        GameCanvas.panels[5].drawFrame(GameCanvas.graphics, 81, 266, 225, 0, 0, 0);
                    } else {
                        GameCanvas.panels[5].drawFrame(GameCanvas.graphics, 34, 264, 225, 0, 0, 0);
                    }
                    Painter.invalidate(0, 218, 60, 30);
                    if (GameCanvas.isPointerIn(0, 218, 60, 30, false)) {
                        GameCanvas.panels[5].drawFrame(GameCanvas.graphics, 82, 0, 225, 0, 0, 0);
                    } else {
                        GameCanvas.panels[5].drawFrame(GameCanvas.graphics, 35, 0, 225, 0, 0, 0);
                    }
                } else {
                    if ((screenState == 513 || (screenState == 257)) && !purchaseConfirmed) {
                        Painter.invalidate(260, 218, 120, 30);
                        if (GameCanvas.isPointerIn(260, 218, 120, 30, false)) {
                            GameCanvas.panels[5].drawFrame(GameCanvas.graphics, 78, 266, 225, 0, 0, 0);
                        } else {
                            GameCanvas.panels[5].drawFrame(GameCanvas.graphics, 53, 266, 225, 0, 0, 0);
                        }
                        GameCanvas.drawTextWidth(GameCanvas.graphics, GameCanvas.getString(1075), 315, 229, 0, 4, 3);
                    } else {
                        if (screenState == 1048580) {
                            // No button is drawn while levelTransition is -1 or already equals
                            // currentLevel.
                            if (MenuScreen.levelTransition == -1 || (MenuScreen.levelTransition == MenuScreen.currentLevel)) {
                                return;
                            }
                            Painter.invalidate(260, 218, 60, 30);
                            if (GameCanvas.isPointerIn(260, 218, 60, 30, false)) {
                                GameCanvas.panels[5].drawFrame(GameCanvas.graphics, 78, 266, 225, 0, 0, 0);
                            } else {
                                GameCanvas.panels[5].drawFrame(GameCanvas.graphics, 53, 266, 225, 0, 0, 0);
                            }
                            GameCanvas.drawTextWidth(GameCanvas.graphics, GameCanvas.getString(154), 281, 229, 0, 1, 3);
                        } else {
                            if (screenState == 256) {
                                Painter.invalidate(260, 178, 60, 70);
                                if (GameCanvas.isPointerIn(260, 218, 60, 30, false)) {
                                    GameCanvas.panels[5].drawFrame(GameCanvas.graphics, 69, 266, 225, 0, 0, 0);
                                } else {
                                    GameCanvas.panels[5].drawFrame(GameCanvas.graphics, 7, 266, 225, 0, 0, 0);
                                }
                                // Frame 31 from sprites[1] is drawn over the button after
                                // whichever frame was chosen.
                                GameCanvas.panels[1].drawFrame(GameCanvas.graphics, 31, 266, 225, 0, 0, 0);
                            } else if (((screenState == 513 && paused) || (screenState != 513 && screenState != 1037 && screenState != 1031 && screenState != 2055 && screenState != 512 && screenState != 8192)) && ((screenState != 4194306) || (GameCanvas.inputFlags != 0))) {
                                Painter.invalidate(260, 218, 60, 30);
                                if (GameCanvas.isPointerIn(260, 218, 60, 30, false)) {
                                    GameCanvas.panels[5].drawFrame(GameCanvas.graphics, 69, 266, 225, 0, 0, 0);
                                } else {
                                    GameCanvas.panels[5].drawFrame(GameCanvas.graphics, 7, 266, 225, 0, 0, 0);
                                }
                            }
                            if (screenState == 256) {
                                MenuScreen.drawLevelPrompt();
                            }
                        }
                    }
                }
            }
        } catch (Exception e) {
        }
        shopScroll = -1;
    }

    /**
     * Rows with index ≥ firstBlueRow move to a second column at anchorX + 160 and restart from
     * startY. With startY 40, rowSpacing 30 and firstBlueRow 3, row 4 sits at y 70 in the right
     * column and row 1 at y 70 in the left.
     */
    static void drawOptionList(int[] labels, int anchorX, int startY, int rowSpacing, int firstBlueRow) {
        int optionCount = labels.length;
        for (int i = 0; i < optionCount; i++) {
            // Only the row that lost the highlight and the row that gained it get an area set, so
            // an unchanged selection sets no area. Each area starts 5 pixels above the row and is
            // 305×41.
            if (previousScreen != selectedIndex && (i == selectedIndex || i == previousScreen)) {
                if (i > firstBlueRow - 1) {
                    Painter.invalidate(150, (startY + rowSpacing * (i - firstBlueRow)) - 5, 305, 41);
                } else {
                    Painter.invalidate(anchorX - 30, (startY + rowSpacing * i) - 5, 305, 41);
                }
            }
            if (i > firstBlueRow - 1) {
                // On screen 512 the selected row gets background frame 59 and an icon chosen by
                // matching its text against strings 478, 479 or 483. Its label is then drawn 65
                // pixels to the right; other rows go through drawHighlightedLabel with the
                // selected flag.
                if (screenState == 512 && previousScreen == i) {
                    Painter.invalidate(anchorX + 160, ((startY + rowSpacing * (i - firstBlueRow)) + 5), 70, 15);
                    GameCanvas.panels[5].drawFrame(GameCanvas.graphics, 59, anchorX + 160, ((startY + rowSpacing * (i - firstBlueRow)) - 5), 0, 0, 0);
                    if (GameCanvas.getString(labels[i]).equals(GameCanvas.getString(478))) {
                        GameCanvas.panels[9].drawFrame(GameCanvas.graphics, 20, anchorX + 160, (((startY + rowSpacing * (i - firstBlueRow)) + 5) + 3), 0, 0, 0);
                    }
                    if (GameCanvas.getString(labels[i]).equals(GameCanvas.getString(479))) {
                        GameCanvas.panels[9].drawFrame(GameCanvas.graphics, 21, anchorX + 160, (((startY + rowSpacing * (i - firstBlueRow)) + 5) + 3), 0, 0, 0);
                    }
                    if (GameCanvas.getString(labels[i]).equals(GameCanvas.getString(483))) {
                        GameCanvas.panels[9].drawFrame(GameCanvas.graphics, 23, anchorX + 160, ((startY + rowSpacing * (i - firstBlueRow)) + 5 - 7), 0, 0, 0);
                    }
                    drawTextWidth(GameCanvas.graphics, GameCanvas.getString(labels[i]), anchorX + 160 + 65, (startY + rowSpacing * (i - firstBlueRow)) + 5, 0, 2, 1);
                } else {
                    drawMenuItem(GameCanvas.getString(labels[i]), anchorX + 160, startY + rowSpacing * (i - firstBlueRow), previousScreen == i);
                }
            } else if (screenState == 512 && previousScreen == i) {
                Painter.invalidate(anchorX, (startY + rowSpacing * i) + 3, 70, 16);
                GameCanvas.panels[5].drawFrame(GameCanvas.graphics, 59, anchorX, (startY + rowSpacing * i) - 5, 0, 0, 0);
                if (GameCanvas.getString(labels[i]).equals(GameCanvas.getString(478))) {
                    GameCanvas.panels[9].drawFrame(GameCanvas.graphics, 20, anchorX, ((startY + rowSpacing * i) - 5 + 3), 0, 0, 0);
                }
                if (GameCanvas.getString(labels[i]).equals(GameCanvas.getString(479))) {
                    GameCanvas.panels[9].drawFrame(GameCanvas.graphics, 21, anchorX, ((startY + rowSpacing * i) - 5 + 3), 0, 0, 0);
                }
                if (GameCanvas.getString(labels[i]).equals(GameCanvas.getString(483))) {
                    GameCanvas.panels[9].drawFrame(GameCanvas.graphics, 23, anchorX, (startY + rowSpacing * i) - 5, 0, 0, 0);
                }
                drawTextWidth(GameCanvas.graphics, GameCanvas.getString(labels[i]), anchorX + 65, (startY + rowSpacing * i) + 5, 0, 2, 1);
            } else {
                drawMenuItem(GameCanvas.getString(labels[i]), anchorX, startY + rowSpacing * i, previousScreen == i);
            }
        }
        // Recording the selection here lets the next call detect which rows changed.
        selectedIndex = previousScreen;
        // savedValues must be non-null and non-empty, or this line throws after the list has
        // already been drawn.
        displayedValue = panelWidths[0];
    }

    /*
     * Runs the front-end screens of the game from one per-frame update: the main menu with its
     * new-game and exit dialogs, an options screen, a paged text screen, an extra-content screen, and
     * two loaders that each do one step per call. The static state value picks the branch in
     * updateMenu. Each branch reads input from GameCanvas, paints into GameCanvas.graphics, and
     * marks changed rectangles with RepaintManager. Selection, sound and hint fields are compared with
     * their "last" copies to decide what to repaint. splitLines builds the wrapped lines for the text
     * screen, and showHint draws the bottom hint bar from a cached string.
     */

    /**
     * Per-frame update for every menu state: first marks dirty rectangles from input and changed
     * values, then runs the branch for state. Most branches return right after acting on input, so
     * the effect of a state change shows on the next call.
     */
    private static void updateMenu() {
        // Mark the screen regions that need repainting for the current state.
        if (screenState == 36 && (GameCanvas.handleEvent(64) || GameCanvas.handleEvent(4))) {
            Painter.invalidate(8, 36, 320, 14);
        }
        if (screenState == 39 && soundMode != leftSoftkey) {
            // Repaint the sound value only on a change, and record it so the repaint happens once
            // per change.
            Painter.invalidate(158, 78, 160, 14);
            leftSoftkey = soundMode;
        }
        // A scroll repaints the whole text area and asks the text screen to redraw its panel.
        if (screenState == 40 && GameCanvas.scrollOffset != GameCanvas.lastScrollOffset) {
            Painter.invalidate(0, 55, 320, 168);
            GameCanvas.lastScrollOffset = GameCanvas.scrollOffset;
            cursorVisible = true;
        }
        if (screenState == 43) {
            Painter.invalidate(0, 0, 320, 240);
        }
        if (screenState == 48 && previousScreen != selectedIndex) {
            Painter.invalidate(21, 125, 270, 87);
        }
        // Row, hint and soft-key repaints are skipped in states 32, 36, 38 and 43, and in state 35
        // while loadProgress is 1.
        if (screenState != 36 && screenState != 43 && 32 != screenState && screenState != 38 && (initStep != 1 || screenState != 35) && screenState != 38) {
            if (previousScreen != selectedIndex && screenState == 39) {
                // Options rows are 30 pixels apart starting at y 78; for example, selection 4
                // after 3 marks rectangles at y 108, 108 and 168.
                Painter.invalidate(67, 78 + 30 * (previousScreen - 3), 228, 14);
                Painter.invalidate(67, 78 + 30 * (selectedIndex - 2), 228, 14);
                Painter.invalidate(67, 78 + 30 * selectedIndex, 228, 14);
                selectedIndex = previousScreen;
            }
            if (hintMode != rightSoftkey) {
                Painter.invalidate(0, 216, 320, 25);
                rightSoftkey = hintMode;
            }
            // Rows in state 34 are 33 pixels apart starting at y 51 (56 + 33 * row - 5); the old
            // and new rows repaint on a change, and a 70-pixel block at the selection repaints
            // every frame.
            if (screenState == 34) {
                int selectionCopy = previousScreen;
                int lastSelectionCopy = selectedIndex;
                if (previousScreen >= 2) {
                    int clampedSelection = previousScreen;
                }
                if (selectedIndex >= 2) {
                    int clampedLast = selectedIndex;
                }
                if (previousScreen > 4) {
                    int clampedSelection = previousScreen;
                }
                if (selectedIndex > 4) {
                    int clampedLast = selectedIndex;
                }
                if (selectedIndex != previousScreen) {
                    Painter.invalidate(12, 56 + 33 * previousScreen - 5, 320, 28);
                    Painter.invalidate(12, 56 + 33 * selectedIndex - 5, 320, 28);
                    selectedIndex = previousScreen;
                }
                Painter.invalidate(98, 56 + 33 * previousScreen - 5, 320, 70);
            }
            pathCmWhat();
        }
        switch (screenState) {
            // Main menu: dialogs first, then the background, the corner button, the item list, the
            // loading hand-off and finally the actions on a touch release.
            case 32:
                {
                    // Runs once after the exit dialog closes, so no item stays highlighted or
                    // touched.
                    if (drawOverlay) {
                        previousScreen = -1;
                        drawOverlay = false;
                        GameCanvas.touchedIndex = -1;
                    }
                    // While the new-game dialog is open, a touched row becomes dialogChoice;
                    // select or a release confirms. Choice 0 starts a new session, and any other
                    // choice closes the dialog with a full redraw.
                    if (busy) {
                        MenuScreen.drawMessageBox(36, 10, -1, 2);
                        if ((GameCanvas.touchedIndex = GameCanvas.pickDialogButton(193, 120, 14, 120, GameCanvas.buttonY, 40)) >= 0 && dialogChoice != GameCanvas.touchedIndex) {
                            dialogChoice = GameCanvas.touchedIndex;
                        }
                        if (GameCanvas.handleEvent(256) && !popupShown || GameCanvas.touchedIndex >= 0 && GameCanvas.pointerReleased) {
                            busy = false;
                            GameCanvas.touchedIndex = -1;
                            GameCanvas.pointerReleased = false;
                            if (dialogChoice == 0) {
                                drawBackground = true;
                                focusIndex = true;
                            } else {
                                Painter.resetClips();
                                fullRedraw = true;
                            }
                        }
                        // The dialog stays modal until a start is accepted; after that, the code
                        // below goes on to show loading.
                        if (!drawBackground) {
                            return;
                        }
                    }
                    // Exit dialog: choice 0 exits; otherwise the highlight returns to the first
                    // visible item, 0 with no save and 1 with a save.
                    if (confirmOpen) {
                        MenuScreen.drawMessageBox(237, 10, -1, 2);
                        if ((GameCanvas.touchedIndex = GameCanvas.pickDialogButton(193, 120, 14, 120, GameCanvas.buttonY, 40)) >= 0 && dialogChoice != GameCanvas.touchedIndex) {
                            dialogChoice = GameCanvas.touchedIndex;
                        }
                        if (GameCanvas.handleEvent(256) && !popupShown || GameCanvas.touchedIndex >= 0 && GameCanvas.pointerReleased) {
                            drawOverlay = true;
                            GameCanvas.stateTimer = 0;
                            GameCanvas.forceRedraw = true;
                            if (dialogChoice == 0) {
                                GameCanvas.shutdown();
                                return;
                            }
                            if (GameCanvas.levelA == -1) {
                                previousScreen = 0;
                            } else {
                                previousScreen = 1;
                            }
                            confirmOpen = false;
                            Painter.resetClips();
                            fullRedraw = true;
                            return;
                        }
                        return;
                    }
                    // Background is painted only on a requested full redraw, loading sprite 8
                    // first if it was released.
                    if (fullRedraw && promptVisible) {
                        if (GameCanvas.panels[8] == null) {
                            GameCanvas.loadPainter(8);
                        }
                        GameCanvas.panels[8].drawFrame(GameCanvas.graphics, 1, 0, 0, 0, 0, 0);
                        GameCanvas.panels[6].drawFrame(GameCanvas.graphics, 0, 0, 0, 0, 0, 0);
                        fullRedraw = false;
                    }
                    // A changed selection repaints the whole screen and its background before the
                    // items are drawn again on top.
                    if (previousScreen != selectedIndex) {
                        Painter.invalidate(0, 0, 320, 240);
                        GameCanvas.panels[8].drawFrame(GameCanvas.graphics, 1, 0, 0, 0, 0, 0);
                        GameCanvas.panels[6].drawFrame(GameCanvas.graphics, 0, 0, 0, 0, 0, 0);
                        selectedIndex = previousScreen;
                    }
                    if (previousScreen == 6 && selectedIndex == 6) {
                        GameCanvas.touchedIndex = -1;
                    }
                    // Count of hidden items so far; each shown item is placed at row item -
                    // skipped, so the list has no gaps.
                    int skipped = 0;
                    // Corner button at the bottom right: frame 83 while the pointer is in its
                    // area, otherwise frame 24.
                    Painter.invalidate(260, 178, 60, 45);
                    Painter.invalidate(290, 210, 40, 40);
                    if (GameCanvas.isPointerIn(260, 203, 60, 45, false)) {
                        GameCanvas.panels[5].drawFrame(GameCanvas.graphics, 83, 290, 210, 0, 0, 0);
                    } else {
                        GameCanvas.panels[5].drawFrame(GameCanvas.graphics, 24, 290, 210, 0, 0, 0);
                    }
                    // A new press clears the highlight until the hit test below finds a row.
                    if (screenState == 32 && GameCanvas.pointerPressed) {
                        previousScreen = -1;
                        GameCanvas.touchedIndex = -1;
                    }
                    // Menu items that are unavailable are skipped and the rest move up.
                    for (int item = 0; item < 7; item++) {
                        // Visibility rules: item 1 needs a saved level whose low 16 bits of
                        // emptyCode are not 0xFFFF, item 0 is hidden when such a save exists,
                        // item 4 needs extraItemEnabled and item 5 needs linkItemEnabled. For
                        // example, with a save and both flags off, items 0, 4 and 5 are hidden and
                        // item 1 sits on row 0.
                        if (item == 1 && (GameCanvas.levelA == -1 || (GameCanvas.emptyCode & 0xffff) == 65535)
                                || item == 0 && GameCanvas.levelA != -1 && (GameCanvas.emptyCode & 0xffff) != 65535 || !GameCanvas.extraItemEnabled && item == 4
                                || !GameCanvas.linkItemEnabled && item == 5) {
                            skipped++;
                        } else {
                            // Row r is hit-tested at y 1 + 32 * r (4 + 33r - r - 3), so row 2
                            // starts at y 65. A release selects the item and plays sound 8, with
                            // items 1 and 2 stopping the current sound first; a touch without
                            // release only highlights.
                            if (!busy && GameCanvas.isPointerIn(2, 4 + (item - skipped) * 33 - (item - skipped) - 3, 224, 33)) {
                                if (GameCanvas.pointerReleased) {
                                    previousScreen = item;
                                    GameCanvas.touchedIndex = item;
                                    if (previousScreen == 1 || previousScreen == 2) {
                                        GameCanvas.stopTrack();
                                    }
                                    GameCanvas.resetCounters();
                                    GameCanvas.playTrack(8);
                                    GameCanvas.resetCounters();
                                } else {
                                    GameCanvas.touchedIndex = -1;
                                    previousScreen = item;
                                }
                            }
                            // Rows step 34 pixels left as they go down, from x 180. Items after 2
                            // sit 28 pixels further right, except item 4 with extraItemEnabled,
                            // which sits 27 back: row 3 gives x 106, or 79 for that item.
                            if (item > 2) {
                                if (item + 175 == 179 && GameCanvas.extraItemEnabled) {
                                    GameCanvas.panels[5]
                                            .drawFrame(GameCanvas.graphics, item == previousScreen ? 55 : 20, 180 - (item - skipped) * 34 + 18 - -10 - 27,
                                            4 + (item - skipped) * 33, 0, 0, 0);
                                } else {
                                    GameCanvas.panels[5]
                                            .drawFrame(GameCanvas.graphics, item == previousScreen ? 54 : 21, 180 - (item - skipped) * 34 + 18 - -10,
                                            4 + (item - skipped) * 33 + 11 - 11, 0, 0, 0);
                                }
                            } else {
                                GameCanvas.panels[5]
                                        .drawFrame(GameCanvas.graphics, item == previousScreen ? 55 : 20, 180 - (item - skipped) * 34,
                                        4 + (item - skipped) * 33 + 11 - 11, 0, 0, 0);
                            }
                            // Labels use text id item + 175. For items after 2, a text equal to
                            // text 178 is drawn as is; item 4 shows 181 or 182 depending on
                            // extraItemEnabled, and item 6 always shows 182. The others show 180
                            // when linkItemEnabled, otherwise 182. The last argument is 1 for the
                            // selected item and 2 or 3 otherwise.
                            if (item > 2) {
                                if (GameCanvas.getString(item + 175).equals(GameCanvas.getString(178))) {
                                    GameCanvas.drawTextWidth(GameCanvas.graphics, GameCanvas.getString(item + 175), 180 - (item - skipped) * 34 + 18 - 5, 4 + (item - skipped) * 33 + 11, 0,
                                            2, item == previousScreen ? 1 : 3);
                                } else {
                                    int textId;
                                    if ((textId = item + 175) == 179 && GameCanvas.extraItemEnabled) {
                                        GameCanvas.drawTextWidth(GameCanvas.graphics, GameCanvas.getString(181), 180 - (item - skipped) * 34 + 18 - 27, 4 + (item - skipped) * 33 + 11, 0,
                                                2, item == previousScreen ? 1 : 2);
                                    } else if (textId == 179 && !GameCanvas.extraItemEnabled) {
                                        GameCanvas.drawTextWidth(GameCanvas.graphics, GameCanvas.getString(182), 180 - (item - skipped) * 34 + 18, 4 + (item - skipped) * 33 + 11, 0, 2,
                                                item == previousScreen ? 1 : 3);
                                    } else if (textId == 181) {
                                        GameCanvas.drawTextWidth(GameCanvas.graphics, GameCanvas.getString(182), 180 - (item - skipped) * 34 + 18, 4 + (item - skipped) * 33 + 11, 0, 2,
                                                item == previousScreen ? 1 : 3);
                                    } else if (GameCanvas.linkItemEnabled) {
                                        GameCanvas.drawTextWidth(GameCanvas.graphics, GameCanvas.getString(180), 180 - (item - skipped) * 34 + 18, 4 + (item - skipped) * 33 + 11, 0, 2,
                                                item == previousScreen ? 1 : 2);
                                    } else {
                                        GameCanvas.drawTextWidth(GameCanvas.graphics, GameCanvas.getString(182), 180 - (item - skipped) * 34 + 18, 4 + (item - skipped) * 33 + 11, 0, 2,
                                                item == previousScreen ? 1 : 3);
                                    }
                                }
                            } else {
                                GameCanvas.drawTextWidth(GameCanvas.graphics, GameCanvas.getString(item + 175), 180 - (item - skipped) * 34 + 2, 4 + (item - skipped) * 33 + 11, 0, 2,
                                        item == previousScreen ? 1 : 3);
                            }
                        }
                    }
                    needsRedraw = true;
                    // The first loading frame (loadProgress 0) releases background sprite 8,
                    // checks IAP once and repaints the whole screen; later frames repaint only the
                    // progress area.
                    if (drawBackground) {
                        if (initStep == 0) {
                            if (GameCanvas.panels[8] != null) {
                                GameCanvas.panels[8].release();
                                GameCanvas.panels[8] = null;
                            }
                            if (!iapChecked) {
                                try {
                                    // getAppProperty returns null for a missing property, so trim
                                    // throws and the catch leaves IAP off.
                                    responseReady = ((MIDlet) GloftRFM3.instance).getAppProperty("IAP-EnableIAP").trim().compareTo("1")
                                            == 0;
                                } catch (Exception e) {
                                    responseReady = false;
                                }
                                // The assignment keeps iapEnabled only if IapManager reports
                                // itself available. Defaults are used when no offers load;
                                // otherwise the language is fixed to "EN".
                                if (responseReady && (responseReady = IapManager.isAvailable())) {
                                    loadOffers(false);
                                    if (getOfferCount() == 0) {
                                        useDefaultOffers();
                                    } else {
                                        IapManager.setLanguage("EN");
                                        keyHeld = true;
                                    }
                                    rowTitles = new String[7];
                                    rowSubtitles = new String[7];
                                    buildOfferTexts();
                                }
                                iapChecked = true;
                            }
                            Painter.invalidate(0, 0, 320, 240);
                        } else {
                            Painter.invalidate(80, 115, 160, 29);
                        }
                        drawMenuBackground();
                        drawMenu(1);
                        GameCanvas.drawProgressBar(26, 165, 266, initStep == -1 ? 0 : initStep, 8);
                        // Items 0 and 2 start the saved-session path, with item 0 marking
                        // continueSelected; any other selection starts a new session.
                        if (previousScreen != 2 && previousScreen != 0) {
                            getLoadingText();
                            return;
                        }
                        if (previousScreen == 0) {
                            loadingDone = true;
                        } else {
                            loadingDone = false;
                        }
                        pathCmAction();
                        return;
                    }
                    // Releasing on the corner button opens the text screen with text 183 at its
                    // first line.
                    if (GameCanvas.isPointerIn(260, 203, 60, 45, false) && GameCanvas.pointerReleased) {
                        textLines = splitLines(GameCanvas.getString(183));
                        lineOffset = 0;
                        listFlag = true;
                        cursorVisible = true;
                        GameCanvas.playTrack(8);
                        GameCanvas.resetCounters();
                        onCommand(40);
                        return;
                    }
                    // Actions on a touch release, taken from selection; items 0 and 2 fall through
                    // to the new-game check at the end.
                    if (GameCanvas.touchedIndex >= 0 && GameCanvas.pointerReleased) {
                        if (previousScreen != 2 && previousScreen != 0) {
                            if (previousScreen == 7) {
                                textLines = splitLines(GameCanvas.getString(183));
                                lineOffset = 0;
                                listFlag = true;
                                cursorVisible = true;
                                onCommand(40);
                                GameCanvas.stateTimer = -97;
                                GameCanvas.scrollOffset = 0;
                                return;
                            }
                            // Item 4 stops sound and opens the extra screen; on the first visit,
                            // the visited flag is saved between two saveRecords calls.
                            if (previousScreen == 4) {
                                GameCanvas.stopTrack();
                                GameCanvas.setTransitionMode(1);
                                onCommand(38);
                                ExtraScreen.open(GameCanvas.getString(32));
                                if (!GameCanvas.extraItemVisited) {
                                    GameCanvas.syncSaveSlot(false);
                                    GameCanvas.extraItemVisited = true;
                                    GameCanvas.syncSaveSlot(true);
                                    return;
                                }
                                break;
                            }
                            if (previousScreen == 5) {
                                ExtraScreen.launch();
                                previousScreen = -1;
                                return;
                            }
                            if (previousScreen == 3) {
                                onCommand(39);
                                return;
                            }
                            if (previousScreen == 6) {
                                dialogChoice = 1;
                                confirmOpen = true;
                                return;
                            }
                            // Item 1 starts loading only when a saved level exists.
                            if (GameCanvas.levelA != -1) {
                                drawBackground = true;
                                return;
                            }
                            break;
                        }
                        // A new game over an existing valid save asks first through the new-game
                        // dialog; otherwise loading starts at once.
                        if (GameCanvas.levelA != -1 && (GameCanvas.emptyCode & 0xffff) != 65535 && !drawBackground) {
                            dialogChoice = 1;
                            busy = true;
                            return;
                        }
                        drawBackground = true;
                        return;
                    }
                    break;
                }
            case 34:
                needsRedraw = true;
                updateSelectScreen();
                return;
            case 36:
                updateInputScreen();
                return;
            // Extra screen: key masks are turned into the codes ExtraScreen expects, and a true
            // result from handleKey moves to the state-54 loader with its progress reset.
            case 38:
                {
                    int keyCode = 0;
                    if (GameCanvas.handleEvent(1)) {
                        keyCode = 21;
                    } else if (GameCanvas.handleEvent(16)) {
                        keyCode = 32;
                    } else if (GameCanvas.handleEvent(64)) {
                        keyCode = 23;
                    } else if (GameCanvas.handleEvent(4)) {
                        keyCode = 24;
                    } else if (GameCanvas.handleEvent(4096)) {
                        keyCode = 26;
                    }
                    if (ExtraScreen.handleKey(keyCode)) {
                        GameCanvas.transitionMode = 2;
                        onCommand(54);
                        GameCanvas.loadingPending = false;
                        menuOpen = false;
                        menuSelection = 0;
                    }
                    ExtraScreen.paint(GameCanvas.graphics);
                    return;
                }
            case 39:
                // Options hints: text 933 while selection is below 2, otherwise 870.
                showHint(previousScreen < 2 ? 933 : 870);
                // Three option rows, drawn at y 106, 136 and 166 for selections 2, 3 and 4.
                MenuScreen.drawEntry(GameCanvas.getString(324), GameCanvas.getString(daysInMonth[soundMode]), 67, 106, 75, previousScreen == 2, previousScreen == 2);
                MenuScreen.drawEntry(new StringBuffer().append(GameCanvas.getString(326)).append(" ").toString(), GameCanvas.getString(GameCanvas.levelTextIds[GameCanvas.levelIndex]), 67, 136, 75,
                        previousScreen == 3, previousScreen == 3);
                MenuScreen.drawEntry(new StringBuffer().append(GameCanvas.getString(842)).append(" ").toString(), GameCanvas.getString(13 + hintMode), 67, 166, 75, previousScreen == 4,
                        previousScreen == 4);
                // cycleValue and the touch test work on the 0-based row, so 2 is subtracted here
                // and added back below; touching row 1 gives selection 3.
                previousScreen = GameCanvas.advanceCursor(1, 16, previousScreen - 2, 3, true);
                if ((GameCanvas.touchedIndex = GameCanvas.pickListRow(47, 98, 222, 22, 30, 3)) >= 0 && previousScreen != GameCanvas.touchedIndex) {
                    previousScreen = GameCanvas.touchedIndex;
                }
                if ((previousScreen += 2) == 3) {
                    int previousSetting = GameCanvas.levelIndex;
                    // A pointer release on the value area steps the setting 0 to 1 to 2 and back
                    // to 0.
                    GameCanvas.rescaleLayout(GameCanvas.advanceCursor(64, 4, GameCanvas.levelIndex, 3, true));
                    int newSetting = GameCanvas.levelIndex;
                    if (GameCanvas.isPointerIn(160, 131, 100, 20, false) && GameCanvas.pointerReleased) {
                        if (newSetting < 2) {
                            newSetting++;
                        } else {
                            newSetting = 0;
                        }
                    }
                    GameCanvas.rescaleLayout(newSetting);
                } else if (previousScreen == 4) {
                    int previousHintMode = hintMode;
                    // A pointer release on the value area flips hintMode between 0 and 1.
                    hintMode = GameCanvas.advanceCursor(64, 4, hintMode, 2, true);
                    if (GameCanvas.isPointerIn(160, 161, 100, 20, false) && GameCanvas.pointerReleased) {
                        if (hintMode <= 0) {
                            hintMode++;
                        } else {
                            hintMode = 0;
                        }
                    }
                } else if (previousScreen == 2 && (GameCanvas.handleEvent(68) || GameCanvas.isPointerIn(165, 97, 100, 20) && GameCanvas.pointerReleased)) {
                    // Flipping sound sets soundMode to 0 for on and 3 for off. Turning on plays
                    // sound 8 as feedback, and turning off stops playback only while the player is
                    // in state 400 (Player.STARTED); player exceptions are ignored.
                    soundMode = (GameCanvas.soundEnabled = !GameCanvas.soundEnabled) ? 0 : 3;
                    try {
                        if (GameCanvas.soundEnabled) {
                            GameCanvas.playTrack(8);
                        } else if (GameCanvas.currentSound >= 0 && GameCanvas.player.getState() == 400) {
                            GameCanvas.stopTrack();
                        }
                    } catch (Exception e) {}
                }
                // Back key returns to the main menu with item 3 highlighted.
                if (GameCanvas.handleEvent(4096)) {
                    onCommand(32);
                    previousScreen = 3;
                    return;
                }
                break;
            // Text screen: key 16 moves forward a page and wraps to the top after the end, and key
            // 1 moves back and wraps to the last page. With 25 lines and 10 per page, firstLine
            // goes 0, 10, 20, 0, and back from 0 gives 15.
            case 40:
                if (cursorVisible) {
                    GameCanvas.drawPanel(8, 26, 193, 2);
                    if (listFlag) {
                        int row = 0;
                        Painter.invalidate(0, 55, 320, 168);
                        GameCanvas.drawPanel(8, 26, 193, 2);
                        // Lines are drawn 9 pixels apart starting at y 64, stopping at the page
                        // size or the end of the text.
                        for (int line = lineOffset; line < lineOffset + lineHeight && line < textLines.length; line++) {
                            // A backtick marks a highlighted line; keep it on both ends.
                            if (textLines[line].startsWith("`") && !textLines[line].endsWith("`")) {
                                StringBuffer buffer = new StringBuffer();
                                String[] lines = textLines;
                                lines[line] = buffer.append(lines[line]).append("`").toString();
                            } else if (!textLines[line].startsWith("`") && textLines[line].endsWith("`")) {
                                textLines[line] = new StringBuffer().append("`").append(textLines[line]).toString();
                            }
                            drawCentered(GameCanvas.graphics, textLines[line], 64 + row++ * 9);
                        }
                    }
                    needsRedraw = true;
                }
                drawScrollArrows(160, 114, 85, 0);
                if (GameCanvas.handleEvent(16)) {
                    if (lineOffset + lineHeight < textLines.length) {
                        lineOffset += lineHeight;
                    } else {
                        lineOffset = 0;
                    }
                    listFlag = true;
                    cursorVisible = true;
                } else if (GameCanvas.handleEvent(1)) {
                    if (lineOffset - lineHeight < 0) {
                        lineOffset = textLines.length - lineHeight;
                    } else {
                        lineOffset -= lineHeight;
                    }
                    listFlag = true;
                    cursorVisible = true;
                }
                if (GameCanvas.handleEvent(4096)) {
                    onCommand(32);
                }
                // Keeps item 7 highlighted for the return to the main menu.
                previousScreen = 7;
                return;
            // Game loader: each call does one step and advances loadProgress by one, with the bar
            // showing the step. Steps 1 to 8 load asset step - 1, and step 4 also loads assets 5,
            // 6 and 7.
            case 43:
                try {
                    pathCmWhat();
                } catch (Exception e) {}
                if (initStep == 0) {
                    initRound();
                    initStep++;
                }
                if (initStep > 0) {
                    drawMenu(1);
                    GameCanvas.drawProgressBar(26, 165, 266, initStep, 8);
                    if (initStep <= 8) {
                        applyStage(initStep - 1);
                    }
                    if (initStep == 4) {
                        applyStage(5);
                        applyStage(6);
                        applyStage(7);
                    }
                    // The switch sees the value before the increment, so case n runs on the same
                    // call as the asset load for step n. Case 9 prepares the race, saves and moves
                    // to state 67.
                    switch (initStep++) {
                        case 1:
                            Painter.invalidate(0, 0, 320, 240);
                            return;
                        case 5:
                            {
                                GameCanvas.loadPainter(7);
                                (GameCanvas.pageView = new Painter(GameCanvas.panels[7])).setSequence(2);
                                Painter animatorRef = GameCanvas.pageView;
                                GameCanvas.animationDone = false;
                                loadPlayers();
                                updateOrder();
                                return;
                            }
                        case 6:
                            loadLevelData();
                            // The user team's nation, league and champions objectives, after the
                            // ranks of step 5.
                            GameCanvas.leagueRank = toSlotIndex(GameCanvas.emptyCode);
                            initLevel();
                            return;
                        case 7:
                            GameCanvas.elapsedTime = 0;
                            score = 0;
                            updateFlags();
                            return;
                        case 8:
                            completeInit();
                            return;
                        case 9:
                            GameCanvas.resetStage(true, 2);
                            GameCanvas.syncSaveSlot(true);
                            onCommand(67);
                            break;
                        default:
                            break;
                    }
                }
                break;
            case 48:
                onCommand(34);
                return;
            case 49:
                return;
            case 51:
                return;
            case 52:
                return;
            case 53:
                return;
            // Resource loader: clears the screen and loads sprites 0, 2 and 1, one per call,
            // skipping any already present. After sprite 1 it restarts the menu track 0, which
            // opening the extra screen stopped, and returns to the main menu.
            case 54:
                GameCanvas.graphics.fillRect(0, 0, 240, 320);
                GameCanvas.drawProgressBar(26, 165, 266, 1, 8);
                if (!menuOpen) {
                    switch (menuSelection) {
                        case 0:
                            if (GameCanvas.panels[0] == null) {
                                GameCanvas.loadPainter(0);
                                GameCanvas.drawProgressBar(26, 165, 266, 3, 8);
                            }
                            menuSelection++;
                            break;
                        case 1:
                            if (GameCanvas.panels[2] == null) {
                                GameCanvas.loadPainter(2);
                                GameCanvas.drawProgressBar(26, 165, 266, 7, 8);
                            }
                            menuSelection++;
                            break;
                        case 2:
                            if (GameCanvas.panels[1] == null) {
                                GameCanvas.loadPainter(1);
                                GameCanvas.drawProgressBar(26, 165, 266, 8, 8);
                                GameCanvas.playTrack(0);
                                menuOpen = true;
                            }
                            break;
                        default:
                            break;
                    }
                }
                if (menuOpen) {
                    GameCanvas.transitionMode = 2;
                    onCommand(32);
                    GameCanvas.loadingPending = false;
                    return;
                }
                break;
            default:
                break;
        }
    }

    // Scrolls the text across the footer bar from x over width, in its own marquee slot 7
    private static void drawFooterText(String text, int x, int width) {
        GameCanvas.drawLabel(GameCanvas.graphics, text, x, 221, width, 15, 3, 7);
    }

    /**
     * Screen 38, opened by main-menu item 4 (item 5 calls launch). No build holds its content, and
     * both items show only with extraItemEnabled and linkItemEnabled, which nothing sets. It shows
     * the title it was opened with and closes on the back code 26.
     */
    static class ExtraScreen {
        private static String title = "";

        static void open(String text) {
            title = text;
        }

        static void launch() {
        }

        static boolean handleKey(int keyCode) {
            return keyCode == 26;
        }

        static void paint(Graphics g) {
            g.setColor(0);
            g.fillRect(0, 0, 320, 240);
            GameCanvas.drawTextWidth(g, title, 160, 120, 0, 2, 0);
        }
    }

    /**
     * Draws text centred on x 160 (anchor 2) in colour 0.
     */
    private static void drawCentered(Graphics graphics, String text, int y) {
        GameCanvas.drawTextWidth(graphics, text, 160, y, 0, 2, 0);
    }

    // Splits text at '^' markers, then wraps each part at spaces to fit maxLineLength.
    private static String[] splitLines(String text) {
        Vector vector = new Vector<>();
        String separator = "^";
        // Each pass drops the text up to and including the separator, so after the loop text holds
        // only the part after the last '^'.
        for (int index = text.indexOf(separator); index >= 0; index = (text = text.substring(index + separator.length()))
                .indexOf(separator)) {
            String line;
            if ((line = text.substring(0, index)).indexOf("%S0") != -1) {
                line = GameCanvas.replaceAll(line, "%S0",
                        new StringBuffer().append(" ").append(((MIDlet) GloftRFM3.instance).getAppProperty("MIDlet-Version"))
                        .toString());
            }
            // The extra character is allowed for the backtick marker.
            if (line.length() <= rowSpacing + (line.indexOf("`") != -1 ? 1 : 0)) {
                vector.addElement(line);
            } else {
                int quoted;
                if ((quoted = line.indexOf("`") != -1 ? 1 : 0) != 0) {
                    line = line.substring(1);
                }
                for (int length = line.length(); length > rowSpacing; length = line.length()) {
                    for (int cut = rowSpacing; cut > 0; cut--) {
                        if (line.charAt(cut) == ' ') {
                            vector.addElement(new StringBuffer().append(quoted != 0 ? "`" : "").append(line.substring(0, cut))
                                    .toString());
                            line = line.substring(cut + 1);
                            cut = 0;
                        }
                    }
                }
                vector.addElement(new StringBuffer().append(quoted != 0 ? "`" : "").append(line).toString());
            }
        }
        // The remainder after the last '^', or the whole text when there is none, is wrapped by
        // the same rules.
        String line = text;
        if (text.length() <= rowSpacing + (line.indexOf("`") != -1 ? 1 : 0)) {
            vector.addElement(line);
        } else {
            int quoted;
            if ((quoted = line.indexOf("`") != -1 ? 1 : 0) != 0) {
                line = line.substring(1);
            }
            for (int length = line.length(); length > rowSpacing; length = line.length()) {
                for (int cut = rowSpacing; cut > 0; cut--) {
                    if (line.charAt(cut) == ' ') {
                        vector.addElement(new StringBuffer().append(quoted != 0 ? "`" : "").append(line.substring(0, cut))
                                .toString());
                        line = line.substring(cut + 1);
                        cut = 0;
                    }
                }
            }
            vector.addElement(new StringBuffer().append(quoted != 0 ? "`" : "").append(line).toString());
        }
        // Copies the collected lines into an array of exact size; the result has at least one
        // entry, since the remainder is always added.
        String[] lines = new String[vector.size()];
        if (vector.size() > 0) {
            for (int i = 0; i < vector.size(); i++) {
                lines[i] = (String) vector.elementAt(i);
            }
        }
        return lines;
    }

    /**
     * Draws the bottom hint bar. Hint id -1 leaves it untouched, and a new id reloads and
     * substitutes the cached text. The repaint covers the whole screen in states 39 and 49 and
     * otherwise only the bar. The frame sprite is always drawn, while the text appears only when
     * hintMode is 0 or less and the new-game dialog is closed.
     */
    public static void showHint(int hintId) {
        if (hintId == -1) {
            return;
        }
        if (hintId != highlightedRow) {
            inputText = GameCanvas.getString(hintId);
            if (promptId != -1 && promptText != null) {
                inputText = GameCanvas.replaceAll(inputText, promptText, GameCanvas.getString(promptId));
                promptText = null;
                promptId = -1;
            }
            highlightedRow = hintId;
        }
        String text = inputText;
        if (screenState != 39 && screenState != 49) {
            Painter.invalidate(54, 217, 212, 30);
        } else {
            Painter.invalidate(0, 0, 320, 240);
        }
        if (screenState == 36) {
            Painter.invalidate(0, 188, 204, 15);
        }
        if (screenState != 16384 || screenState == 16384) {
            GameCanvas.panels[5].drawFrame(GameCanvas.graphics, 9, 27, 225, 0, 0, 0);
        }
        if (hintMode <= 0 && !busy) {
            // In state 134 the hint box is narrower, 179 instead of 212 wide, and hints 966 and
            // 1104 both show text 966 blinking for 5 of every 10 frames.
            if (screenState == 134) {
                if (hintId != 966 && hintId != 1104) {
                    GameCanvas.drawLabel(GameCanvas.graphics, text, 54, 221, 179, 15, 3, 6);
                    return;
                }
                // Blink this hint every few frames.
                if (GameCanvas.frameCounter % 10 < 5) {
                    GameCanvas.drawTextWidth(GameCanvas.graphics, GameCanvas.getString(966), 160, 226, 0, 2, 1);
                    return;
                }
            } else {
                GameCanvas.drawLabel(GameCanvas.graphics, text, 54, 221, 212, 15, 3, 6);
            }
            return;
        }
    }

    /*
     * Draws menu backgrounds and drives step-by-step sequences for title loading, new-game reset and
     * season setup. getLoadingText, pathCmAction and runInitStep each read the shared static counter
     * TD, act on the current step and advance it. A caller must invoke them repeatedly, and each call
     * does one slice of the work. Steps with no case of their own only collect garbage or do nothing.
     * rebuildSlotTable walks the schedule pages to fill cup and league pairings, rebuilds the matches
     * and sets TD back to zero, ready for runInitStep's first step. The background helpers layer tiles
     * from GameCanvas.panels, and every drawing path calls pathCmH first as the base layer.
     */

    // Menu and game-flow screen: background drawing, data reset, loading steps and season initialisation.

    // Fills 18 one-pixel rows with a colour gradient from color1 to color2.
    private static void updateColor(Graphics g, int height, int color1, int color2) {
        // Splits each packed 0xRRGGBB colour into 8-bit channels so each one can be stepped
        // separately.
        int r1 = (color1 >> 16) & 0xFF;
        int g1 = (color1 >> 8) & 0xFF;
        int b1 = color1 & 0xFF;
        int r2 = (color2 >> 16) & 0xFF;
        int g2 = (color2 >> 8) & 0xFF;
        int b2 = color2 & 0xFF;

        // The per-row step uses integer division, so it truncates toward zero. For example, a red
        // channel going from 0 to 100 steps by 5 per row, and row 17 ends at 85 rather than 100.
        // color2 is never reached exactly.
        int r1_i = (r2 - r1) / 18;
        int g1_i = (g2 - g1) / 18;
        int b1_i = (b2 - b1) / 18;

        for (int i = 0; i < 18; i++) {
            int currentR = r1 + r1_i * i;
            int currentG = g1 + g1_i * i;
            int currentB = b1 + b1_i * i;

            // Channels stay within 0 to 255 because each value lies between its two endpoints, so
            // repacking needs no masking.
            int rgbColor = (currentR << 16) | (currentG << 8) | currentB;

            // DrawUtil.getClipCount gives how many clip regions cover this row. The row is filled
            // once under each clip, and height is passed as the row's width argument.
            for (byte j = 0; j < Painter.clipCount(0, i, height, 1); j++) {
                Painter.applyClip(g, j);
                g.setColor(rgbColor);
                Painter.fillRect(g, 0, i, height, 1);
                Painter.fillRect(g, 0, i, height, 1);
            }
        }
    }

    /**
     * Always paints tile 0 as the full background. Tile 6 is layered on top in game state 9 or on
     * any screen id above 32 except 136, which gets the base tile alone.
     */
    public static void pathCmH() {
        GameCanvas.panels[0].drawFrame(GameCanvas.graphics, 0, 0, 0, 0, 0, 0);
        if (GameCanvas.gamestate == 9 || (screenState > 32 && screenState != 136)) {
            GameCanvas.panels[6].drawFrame(GameCanvas.graphics, 1, 0, 0, 0, 0, 0);
        }
    }

    /**
     * Draws the base background, then a per-key overlay only when isDisplay is true. Key 95 adds
     * nothing, 0 adds tile 1, 100 calls GameCanvas.update and 110 draws a panel. Any other key value
     * leaves just the base.
     */
    private static void pathCmC(int keyCode, boolean isDisplay) {
        pathCmH();
        if (!isDisplay) {
            return;
        }

        if (keyCode == 95) {
            return;
        }

        if (keyCode == 0) {
            GameCanvas.panels[1].drawFrame(GameCanvas.graphics, 4, 0, 0, 0, 0, 0);
            return;
        }

        if (keyCode == 100) {
            GameCanvas.drawPanel(6, 50, 75, 2);
            return;
        }

        if (keyCode == 110) {
            // While nameEditMode is non-zero, a white frame and a black line are drawn over the
            // panel as well.
            GameCanvas.drawBorder(2, 44, 167, 200);
            if (leftSoftkey != 0) {
                GameCanvas.drawFrame(174, 44, 143, 175, 16777215);
                GameCanvas.graphics.setColor(0);
                Painter.drawLine(GameCanvas.graphics, 180, 57, 314, 57);
            }
            return;
        }
    }

    /**
     * Because isDisplay is false, pathCmC returns right after pathCmH. This therefore paints only
     * the base background, and only when GameCanvas.read is set or the skin is 1.
     */
    static void pathCmWhat() {
        if (GameCanvas.read || GameCanvas.MY_SKIN == 1) {
            pathCmC(0, false);
        }
    }

    // Runs one title loading step per call; TD holds the current step.
    private static void getLoadingText() {
        try {
            // Post-increment: the switch sees the old step and TD is already advanced. Steps 0, 3,
            // 5, 7 and anything above 8 fall to the default and only request garbage collection.
            // The full sequence therefore needs TD to start at or below 1 and about eight calls.
            switch (promptId++) {
                case 1:
                    // Reads the persisted record, ranking and shop data, all with false, before
                    // any later step uses them. titleAnimShown stays true until step 8 clears it.
                    GameCanvas.syncSaveSlot(false);
                    GameCanvas.saveRecordStore(false);
                    loadOrSaveShopData(false);
                    if (GameCanvas.curMonth == 0) {
                        int currentSlot = GameCanvas.dialogState;
                    }
                    menuOpen = true;
                    break;

                case 2:
                    // The audio resource is loaded once and kept. Later steps and pathCmAction
                    // reuse it if it is already present.
                    if (GameCanvas.backBuffer == null) {
                        GameCanvas.backBuffer = GameCanvas.loadImage("/3");
                    }
                    break;

                case 4:
                    GameCanvas.playTrack(7);
                    break;

                case 6:
                    GameCanvas.setLayout(GameCanvas.levelA, !GameCanvas.newGame, false);
                    break;

                case 8:
                    // Last step: switches to command 136, builds the intro page view from
                    // background tile 7, loads the saved day's slot, turns redraw off, and sets
                    // loadingDone so callers can stop stepping.
                    statusVisible = true;
                    onCommand(136);
                    GameCanvas.pageView = new Painter(GameCanvas.panels[7]);
                    GameCanvas.pageView.setSequence(2);
                    Painter intro = GameCanvas.pageView;
                    GameCanvas.startSeason();
                    GameCanvas.forceRedraw = false;
                    menuOpen = false;
                    loadingDone = true;
                    break;

                default:
                    System.gc();
                    break;
            }
        } catch (Exception e) {
        }
    }

    // Runs one step of a new game per call: clears saved data, restores the shop and sets up a random profile.
    private static void pathCmAction() {
        try {
            // Same stepping scheme as getLoadingText, with work only on steps 1, 4, 6 and 8. The
            // steps in between only collect garbage.
            switch (promptId++) {
                case 1:
                    int i = 0;
                    Object obj = null;
                    // Each store is opened with create set to true. Record 1 is overwritten with a
                    // zeroed or freshly written buffer only if the store already holds records, so
                    // an empty store stays empty. If any store operation throws, the remaining
                    // stores are not reset, but the in-memory resets below still run.
                    try {
                        // reset system data
                        RecordStore recordStore = RecordStore.openRecordStore("newDBSystem", true);
                        if (recordStore.getNumRecords() > 0) {
                            systemData = new byte[45];
                            recordStore.setRecord(1, systemData, 0, systemData.length);
                        }
                        recordStore.closeRecordStore();

                        // reset user data
                        RecordStore recordStore2 = RecordStore.openRecordStore(GameCanvas.saveSlotName, true);
                        if (recordStore2.getNumRecords() > 0) {
                            // User, main and csd data are not zero-filled. Their prepare and write
                            // helpers fill GameCanvas.cachedBytes, which is saved and then released
                            // by setting it to null.
                            GameCanvas.resetSaveData();
                            GameCanvas.cachedBytes = new byte[2430];
                            GameCanvas.packSaveData();
                            recordStore2.setRecord(1, GameCanvas.cachedBytes, 0, 2430);
                            GameCanvas.cachedBytes = null;
                        }
                        recordStore2.closeRecordStore();

                        RecordStore recordStore3 = RecordStore.openRecordStore(GameCanvas.campaignSaveName, true);
                        if (recordStore3.getNumRecords() > 0) {
                            GameCanvas.dataBlock = new byte[1077];
                            recordStore3.setRecord(1, GameCanvas.dataBlock, 0, GameCanvas.dataBlock.length);
                        }
                        recordStore3.closeRecordStore();

                        RecordStore recordStore4 = RecordStore.openRecordStore("ct", true);
                        if (recordStore4.getNumRecords() > 0) {
                            GameCanvas.ctData = new byte[4608];
                            recordStore4.setRecord(1, GameCanvas.ctData, 0, GameCanvas.ctData.length);
                        }
                        recordStore4.closeRecordStore();

                        // reset CupLeagueRMS
                        RecordStore recordStore5 = RecordStore.openRecordStore("otherCupLeagueData", true);
                        if (recordStore5.getNumRecords() > 0) {
                            GameCanvas.cupLeagueData = new byte[6132];
                            recordStore5.setRecord(1, GameCanvas.cupLeagueData, 0, GameCanvas.cupLeagueData.length);
                        }
                        recordStore5.closeRecordStore();

                        // reset rm
                        RecordStore recordStore6 = RecordStore.openRecordStore("rm", true);
                        // The rm buffer and cellFlags are reallocated even when the store holds no
                        // record, so the in-memory state is cleared either way.
                        GameCanvas.adjustTable = new byte[29];
                        attributeBonus = new int[3];
                        if (recordStore6.getNumRecords() > 0) {
                            recordStore6.setRecord(1, GameCanvas.adjustTable, 0, 29);
                        }
                        recordStore6.closeRecordStore();

                        // reset Game Data
                        RecordStore recordStore7 = RecordStore.openRecordStore(responseText, true);
                        if (recordStore7.getNumRecords() > 0) {
                            recordStore7.setRecord(1, new byte[1378], 0, 1378);
                        }
                        recordStore7.closeRecordStore();

                        // minfo
                        RecordStore recordStore8 = RecordStore.openRecordStore("minfo", true);
                        if (recordStore8.getNumRecords() > 0) {
                            recordStore8.setRecord(1, new byte[60], 0, 60);
                        }
                        recordStore8.closeRecordStore();

                        RecordStore recordStore9 = RecordStore.openRecordStore(GameCanvas.pageSaveName, true);
                        if (recordStore9.getNumRecords() > 0) {
                            GameCanvas.resetLevelGrid();
                            GameCanvas.cachedBytes = new byte[14560];
                            GameCanvas.packLevelGrid();
                            recordStore9.setRecord(1, GameCanvas.cachedBytes, 0, 14560);
                            GameCanvas.cachedBytes = null;
                        }
                        recordStore9.closeRecordStore();

                        // reset csd
                        RecordStore recordStore10 = RecordStore.openRecordStore(GameCanvas.label, true);
                        if (recordStore10.getNumRecords() > 0) {
                            GameCanvas.resetProfile();
                            GameCanvas.cachedBytes = new byte[220];
                            GameCanvas.packProfile();
                            recordStore10.setRecord(1, GameCanvas.cachedBytes, 0, 220);
                            GameCanvas.cachedBytes = null;
                        }
                        recordStore10.closeRecordStore();
                    } catch (Exception e) {
                    }

                    // In-memory profile reset: scores, costs, date indexes and name state are
                    // cleared, and bestScore is set back to its starting value of 100000.
                    while (i <= 4) {
                        sectorRates[i] = currentGrowthRate;
                        i++;
                    }
                    scrollOffset2 = 0;
                    drawCount2 = 0;
                    lastScore = 0;
                    recordTotal = 0;
                    stageTimer = 100000;
                    dateParts[0] = "";
                    dateParts[1] = "";
                    GameCanvas.prizeMoney = 0;
                    GameCanvas.ticketIncome = 0;
                    dayIndex = 0;
                    monthIndex = 0;
                    baseYear = 0;
                    nationChoice = 0;
                    GameCanvas.nameEdited = false;
                    GameCanvas.nameBuffer.setLength(0);
                    GameCanvas.nameBuffer.append("");
                    pendingCount = 0;
                    return;

                case 4:
                    // With a saved shop record, the kind, currency and cash are read first, and
                    // then the purchase bytes are zeroed and saved back. The store is closed
                    // before loadOrSaveShopData runs in both branches.
                    RecordStore shopRecord = RecordStore.openRecordStore("rfm_shop", true);
                    if (shopRecord.getNumRecords() > 0) {
                        shopRecord.closeRecordStore();
                        loadOrSaveShopData(false);
                        shopKind = ownedProducts[0];
                        currencyType = ownedProducts[1];
                        coinBase = 0;
                        cashBase = GameCanvas.readInt(ownedProducts, 2);
                        // clear purchase data
                        GameCanvas.fillBytes(ownedProducts = new byte[61], (byte) 0);
                        // The balance has a floor of 5 in coin mode and 25 otherwise. For example,
                        // a cash value of 10 gives 10 in coin mode and 25 otherwise.
                        MenuScreen.setCoinBalance(responseReady ? Math.max(cashBase, 5) : Math.max(cashBase, 25));
                        setSelection(shopKind, currencyType);
                        loadOrSaveShopData(true);
                        return;
                    }
                    shopRecord.closeRecordStore();
                    loadOrSaveShopData(false);
                    return;

                case 6:
                    // Resets the core state and reloads the saved records and derived data, all
                    // with false.
                    GameCanvas.resetStage(false, 0);
                    saveOrLoadRecords(false);
                    GameCanvas.syncSaveSlot(false);
                    return;

                case 8:
                    GameCanvas.levelA = -1;
                    if (GameCanvas.backBuffer == null) {
                        GameCanvas.backBuffer = GameCanvas.loadImage("/3");
                    }
                    // returnToGame makes this step skip profile creation and clears the flag, so
                    // the next run builds a profile again.
                    if (!GameCanvas.returnToGame) {
                        if (holdFlag) {
                            int firstPick = GameCanvas.randomRange(0, 4);
                            String fName = GameCanvas.getString(rankTexts[firstPick]).toUpperCase();
                            dateParts[0] = fName;

                            int lastPick = GameCanvas.randomRange(0, 4);
                            String lName = GameCanvas.getString(rankDescTexts[lastPick]).toUpperCase();
                            dateParts[1] = lName;
                            // major_disp picks which random name part seeds nameBuffer: 0 uses the
                            // first name and 1 the last name. Any other value leaves nameBuffer as
                            // the earlier reset left it.
                            if (previousScreen == 0) {
                                GameCanvas.nameBuffer = new StringBuffer(fName);
                            } else if (previousScreen == 1) {
                                GameCanvas.nameBuffer = new StringBuffer(lName);
                            }

                            // year
                            baseYear = GameCanvas.randomRange(0, 30);
                            // month
                            monthIndex = GameCanvas.randomRange(0, 11);
                            // day, kept within the month's length
                            dayIndex = GameCanvas.randomRange(0, 30);
                            // Caps the day at the month's last index. For example, if
                            // daysInMonth[monthIndex] is 28 and the draw is 30, dayIndex becomes
                            // 27.
                            if (dayIndex > daysInMonth[monthIndex] - 1) {
                                dayIndex = daysInMonth[monthIndex] - 1;
                            }

                            blankCount = GameCanvas.randomRange(0, 8);
                            dateParts[6] = GameCanvas.getString(helpTexts[blankCount]);

                            nationChoice = GameCanvas.randomRange(0, 7);
                            dateParts[5] = GameCanvas.getString(menuOrderTexts[nationChoice]);
                            // Only after the random profile is complete does this update the menu
                            // state, switch to command 36 and start a new game.
                            syncInfoRecord(true, true);
                            draftFinished = false;
                            onCommand(36);
                            itemChanged = true;
                            GameCanvas.resetCounters();
                        } else {
                            onCommand(48);
                        }
                    } else {
                        GameCanvas.returnToGame = false;
                    }
                    // These assignments run on every path through step 8, whatever branch was
                    // taken above.
                    baseYear = 30;
                    score = -1;
                    promptVisible = false;
                    System.gc();
                    return;

                default:
                    System.gc();
                    break;
            }
        } catch (Exception e) {
        }
    }

    // Walks the schedule slots and fills the cup and league pairings, then resets the match view.
    private static void rebuildSlotTable() {
        GameCanvas.pairingEnabled = true;
        // The firstTeam test uses whatever pairing is currently loaded, before any slot in the
        // loop is read.
        if (GameCanvas.levelA >= 10 && GameCanvas.firstTeam >= 16) {
            GameCanvas.pairingEnabled = false;
        }

        // Starts at page 0, slot 3. Because the slot is pre-incremented, the loop reads 37 slots:
        // slots 4 to 7 of page 0, all of pages 1 to 4, and slot 0 of page 5. Each wrap from 8 back
        // to 0 loads the next page first.
        GameCanvas.dialogState = 3;
        GameCanvas.curMonth = 0;
        GameCanvas.decodeBlock(0, GameCanvas.levelA, false, false);
        for (int i = 3; i < 40; i++) {
            if (++GameCanvas.dialogState == 8) {
                GameCanvas.dialogState = 0;
                GameCanvas.decodeBlock(++GameCanvas.curMonth, GameCanvas.levelA, false, false);
            }
            GameCanvas.setSlot(GameCanvas.dialogState, false, GameCanvas.curMonth, 3, 3);

            // Cup slots in rounds 0 to 2 store a pair at indexes round*2 and round*2+1. For
            // example, round 1 writes cupPairs[2] and cupPairs[3]. The second team goes first when
            // firstTeam mod 4 is 1 in round 0, 2 in rounds 1 and 2, or 3 in any round. For
            // example, firstTeam 5 in round 0 puts teamIds[secondTeam] at index 0.
            if (GameCanvas.slotType == 3 && GameCanvas.slotRound < 3 && GameCanvas.cupActive) {
                if ((GameCanvas.firstTeam % 4 == 1 && GameCanvas.slotRound == 0)
                        || (GameCanvas.firstTeam % 4 == 2 && (GameCanvas.slotRound == 1 || GameCanvas.slotRound == 2))
                        || GameCanvas.firstTeam % 4 == 3) {
                    GameCanvas.cupPairs[GameCanvas.slotRound << 1] = GameCanvas.cellCodes[GameCanvas.secondTeam];
                    GameCanvas.cupPairs[(GameCanvas.slotRound << 1) + 1] = GameCanvas.cellCodes[GameCanvas.firstTeam];
                } else {
                    GameCanvas.cupPairs[GameCanvas.slotRound << 1] = GameCanvas.cellCodes[GameCanvas.firstTeam];
                    GameCanvas.cupPairs[(GameCanvas.slotRound << 1) + 1] = GameCanvas.cellCodes[GameCanvas.secondTeam];
                }
            } else if (GameCanvas.slotType == 2
                    && (!GameCanvas.leagueStarted && GameCanvas.slotRound == 0
                            || GameCanvas.levelA >= 10 && GameCanvas.slotRound == 3)
                    && GameCanvas.pairingEnabled) {
                // The slot is reloaded with a different final argument before its teams are read.
                // A firstTeam of -1 leaves leaguePair unchanged.
                GameCanvas.setSlot(GameCanvas.dialogState, false, GameCanvas.curMonth, 3, 2);
                if (GameCanvas.firstTeam != -1) {
                    // A first team above half the team count goes second. For example, with
                    // teamCount 20 the half is 10, so firstTeam 11 lands in leaguePair[1].
                    if (GameCanvas.firstTeam > GameCanvas.cellCount >> 1) {
                        GameCanvas.leaguePair[1] = GameCanvas.cellCodes[GameCanvas.firstTeam];
                        GameCanvas.leaguePair[0] = GameCanvas.cellCodes[GameCanvas.secondTeam];
                    } else {
                        GameCanvas.leaguePair[0] = GameCanvas.cellCodes[GameCanvas.firstTeam];
                        GameCanvas.leaguePair[1] = GameCanvas.cellCodes[GameCanvas.secondTeam];
                    }
                }
            }
        }
        onCommand(136);
        GameCanvas.buildPairTable();
        // After the matches are built, every match flag is set to -1. The user's line and place
        // in the draw are then taken from page 0, slot 0, and that slot is loaded last.
        GameCanvas.fillBytes(GameCanvas.hintBuffer, (byte) -1);

        GameCanvas.curMonth = 0;
        GameCanvas.dialogState = 0;
        GameCanvas.prepareStats();
        GameCanvas.findValueIndex(32, GameCanvas.cellCodes);
        GameCanvas.decodeBlock(GameCanvas.curMonth, GameCanvas.levelA, false, false);
        GameCanvas.setSlot(GameCanvas.dialogState % 8, false, GameCanvas.curMonth, 0, -1);

        // Sets TD back to zero so the next runInitStep call begins at step 0.
        promptId = 0;
    }

    // Draws the season loading screen and runs one initialisation step per call.
    private static void runInitStep() {
        // Up to step 10 the heading is a progress bar showing TD out of 10, with -1 drawn as 0.
        // From step 11 on it shows the league name and a season label of the form Y-(Y+1) built
        // from seasonYear.
        if (promptId >= 11) {
            GameCanvas.drawTextWidth(GameCanvas.graphics, GameCanvas.menuStrings[GameCanvas.levelA], 160, 78, 0, 18, 1);
            GameCanvas.drawTextWidth(GameCanvas.graphics, new StringBuffer().append(GameCanvas.currentYear).append("-")
                    .append(GameCanvas.currentYear + 1).append("  ").append(GameCanvas.getString(186)).toString(),
                    160, 93, 0, 18, 1);
        } else if (promptId < 11) {
            GameCanvas.drawTextWidth(GameCanvas.graphics, GameCanvas.getString(32), 160, 81, 0, 18, 0);
            GameCanvas.drawProgressBar(87, 93, 146, promptId == -1 ? 0 : promptId, 10);
        }
        switch (promptId) {
            case 0:
                // A pending player becomes the current player and their league becomes the current
                // league. The previous league is recorded on both paths.
                if (GameCanvas.pendingPlayer != -1) {
                    GameCanvas.emptyCode = (short) GameCanvas.pendingPlayer;
                    GameCanvas.previousLeague = GameCanvas.levelA;
                    GameCanvas.levelA = GameCanvas.indexOfValue(GameCanvas.emptyCode);
                    int play_year = GameCanvas.currentYear;
                    drawCount2 = 0;
                    lastScore = 0;
                    recordTotal = 0;
                    stageTimer = 100000;
                    int age;
                    // The age byte is read unsigned and values under 60 are raised by 256. For
                    // example, 40 becomes 296, giving a roundScore of 87616.
                    if ((age = GameCanvas.readStatByte(GameCanvas.emptyCode) & 0xFF) < 60) {
                        age += 256;
                    }
                    int pending = pendingCount;
                    scrollOffset2 = age * age;
                } else {
                    GameCanvas.previousLeague = GameCanvas.levelA;
                }
                initRound();
                break;

            // Steps 2, 9, 10 and the data pass in 11 run only when seasonYear is above 2012. Step
            // 1 has no case and only advances TD.
            case 2:
                if (GameCanvas.currentYear > 2012) {
                    redistributeCards();
                }
                break;

            case 3:
            case 4:
            case 5:
            case 6:
            case 7:
                // Steps 3 to 7 apply stages 0 to 4 in order. Step 7 also applies stages 5, 6 and
                // 7, so all eight stages are done by the end of step 7.
                applyStage(promptId - 3);
                if ((promptId - 3) == 4) {
                    applyStage(5);
                    applyStage(6);
                    applyStage(7);
                }
                break;

            case 8:
                loadPlayers();
                updateOrder();
                clearSlots();
                updateLeague();
                finalizeDraft();
                break;

            case 9:
                if (GameCanvas.currentYear > 2012) {
                    // The loop covers the whole player table but acts only on the entry equal to
                    // currentPlayer.
                    for (int i = 0; i < GameCanvas.savedRows.length; i++) {
                        short plidx = (short) i;
                        if (plidx == GameCanvas.emptyCode) {
                            // Values above 550000 set both costs directly: 600000 or more gives 0,
                            // and anything in between gives 10000. For example, 575000 sets both
                            // to 10000.
                            if ((GameCanvas.currentValue = GameCanvas.getBaseValue(plidx)) > 550000) {
                                if (GameCanvas.currentValue >= 600000) {
                                    GameCanvas.ticketIncome = 0;
                                    GameCanvas.prizeMoney = 0;
                                } else {
                                    GameCanvas.ticketIncome = 10000;
                                    GameCanvas.prizeMoney = 10000;
                                }
                            } else {
                                byte lope;
                                short zentekisei;
                                // Base value by rating: 66 or less gives 100. From 67 to 75 it is
                                // 1000 minus 100 per point below 75, so 70 gives 500. Above 75 it
                                // is 50000 minus 2000 per point below 100, so 90 gives 30000.
                                if ((lope = GameCanvas.getItemType(plidx)) <= 66) {
                                    zentekisei = 100;
                                } else if (lope <= 75) {
                                    zentekisei = (short) (1000 - (75 - lope) * 100);
                                } else {
                                    zentekisei = (short) (50000 - (100 - lope) * 2000);
                                }
                                GameCanvas.ticketIncome = Math.abs(zentekisei);

                                // The transfer cost is recomputed only when no player is pending.
                                // It is ten times the sum of the rating and row values plus a term
                                // from the adjusted rating.
                                if (GameCanvas.pendingPlayer == -1) {
                                    int s1 = ratingFor(plidx, true) + rowValue(plidx, true);

                                    short carerate = plidx;
                                    int club = GameCanvas.indexOfValue(plidx);
                                    short a2 = adjustedRating(carerate, club);

                                    short s2;
                                    // Odd league numbers below 10 use the lower scale: 5 at 18 or
                                    // more, 5 + 5*(18 - a2) from 2 to 17, and 150 at 1 or less.
                                    // Other leagues use ten times those figures. For example, a2
                                    // of 10 gives 45 on the lower scale and 450 on the other.
                                    if ((club & 1) != 0 && club < 10) {
                                        if (a2 >= 18) {
                                            s2 = 5;
                                        } else if (a2 > 1) {
                                            s2 = (short) (5 + 5 * (18 - a2));
                                        } else {
                                            s2 = 150;
                                        }
                                    } else {
                                        if (a2 >= 18) {
                                            s2 = 50;
                                        } else if (a2 > 1) {
                                            s2 = (short) (50 + 50 * (18 - a2));
                                        } else {
                                            s2 = 1500;
                                        }
                                    }
                                    GameCanvas.prizeMoney = (s1 + s2) * 10;
                                }
                            }
                            // The contract bonus is 2000 unless the player's contract value
                            // exceeds GameCanvas.balance. Either way, the paid and due bonuses
                            // start at zero.
                            if (GameCanvas.getMaxHealth(GameCanvas.emptyCode) - GameCanvas.balance > 0) {
                                GameCanvas.contractBonus = 0;
                            } else {
                                GameCanvas.contractBonus = 2000;
                            }
                            GameCanvas.bonusPaid = 0;
                            GameCanvas.bonusDue = 0;
                        }
                    }
                }
                break;

            case 10:
                if (GameCanvas.currentYear > 2012) {
                    // Swaps the row entries and then updates the ids, in that order.
                    MenuScreen.swapGroups();
                    GameCanvas.buildCodeWords();
                }
                break;

            case 11:
                if (GameCanvas.currentYear > 2012) {
                    // For every player, this calls the contract value, adjusted rating, row value
                    // and rating helpers with false, before finishLoading runs.
                    for (int index = 0; index < GameCanvas.savedRows.length; index++) {
                        short plidx = (short) index;
                        GameCanvas.getMaxHealth(plidx);
                        adjustedRating(plidx, GameCanvas.indexOfValue(plidx));
                        byte[] adjusted = fadeSteps;
                        rowValue(plidx, false);
                        byte[] rows = recordFlags;
                        ratingFor(plidx, false);
                        byte[] ratings = blinkPeriods;
                    }
                    resetGame();
                }
                // Runs on every season year. It completes the initialisation and flags the screen
                // for redraw.
                completeInit();
                needsRedraw = true;
                break;

            default:
                break;
        }

        // TD advances after every call, including steps with no case, so calls after step 11 fall
        // to the default and only redraw the league and season heading.
        promptId++;
    }

    // Work arrays of the season loader, indexed by team; completeInit releases them
    private static void initRound() {
        teamStrength = new byte[GameCanvas.savedRows.length];
        overallRank = new short[GameCanvas.savedRows.length];
        divisionRanks = new byte[GameCanvas.savedRows.length];
    }

    // Strength and an identity rank for every team of the group; loadPlayers replaces the rank
    private static void applyStage(int group) {
        for (int n = 0; n < GameCanvas.getGroupSize(group); n++) {
            int team = GameCanvas.savedRows[n + GameCanvas.getGroupStart(group)];
            teamStrength[team] = GameCanvas.readStatByte(team);
            overallRank[team] = (short) team;
        }
    }

    // Rank is 1 plus the number of stronger teams, so ties share a rank
    private static void loadPlayers() {
        int length = GameCanvas.savedRows.length;
        for (int n = 0; n < length; n++) {
            short rank = 1;
            byte strength = teamStrength[n];
            for (int other = 0; other < length; other++) {
                if (teamStrength[other] > strength) {
                    rank++;
                }
            }
            overallRank[n] = rank;
        }
    }

    // The same ranking within each of the 8 groups
    private static void updateOrder() {
        for (int group = 0; group < 8; group++) {
            int size = GameCanvas.getGroupSize(group);
            for (int n = 0; n < size; n++) {
                short rank = 1;
                byte strength = teamStrength[GameCanvas.savedRows[GameCanvas.getGroupStart(group) + n]];
                for (int other = 0; other < size; other++) {
                    if (teamStrength[GameCanvas.savedRows[GameCanvas.getGroupStart(group) + other]] > strength) {
                        rank++;
                    }
                }
                divisionRanks[GameCanvas.savedRows[n + GameCanvas.getGroupStart(group)]] = (byte) rank;
            }
        }
    }

    private static void completeInit() {
        teamStrength = null;
        overallRank = null;
        divisionRanks = null;
    }

    // Nation objective of every team: halfway from its block 8 tier toward its group-rank band
    private static void clearSlots() {
        recordFlags = new byte[GameCanvas.savedRows.length];
        for (int n = 0; n < GameCanvas.savedRows.length; n++) {
            byte current = (byte) rowValue((short) n, false);
            byte target = nationTarget((short) n);
            recordFlags[n] = (byte) ((target - current >> 1) + current);
        }
        GameCanvas.regionIndex = recordFlags[GameCanvas.emptyCode];
    }

    private static void updateLeague() {
        fadeSteps = new byte[GameCanvas.savedRows.length];
        for (int n = 0; n < GameCanvas.savedRows.length; n++) {
            fadeSteps[n] = toSlotIndex((short) n);
        }
        GameCanvas.leagueRank = fadeSteps[GameCanvas.emptyCode];
    }

    // Champions objective of every team: halfway from its cup tier toward its overall-rank band
    private static void finalizeDraft() {
        blinkPeriods = new byte[GameCanvas.savedRows.length];
        for (int n = 0; n < GameCanvas.savedRows.length; n++) {
            byte current = (byte) ratingFor((short) n, false);
            byte target = championTarget((short) n);
            blinkPeriods[n] = (byte) ((target - current >> 1) + current);
        }
        GameCanvas.cupIndex = blinkPeriods[GameCanvas.emptyCode];
    }

    // Band 1..5 of the team's rank in its group: one more for each of levelThresholds it does not exceed
    private static byte nationTarget(short team) {
        short rank = (short) (divisionRanks[team] & 255);
        int band = 1;
        for (int i = 0; i < 4; ++i) {
            if (rank > levelThresholds[i]) continue;
            ++band;
        }
        return (byte) band;
    }

    // Band 0..5 of the team's overall rank over the five bonusLevels
    private static byte championTarget(short team) {
        short rank = overallRank[team];
        int band = 0;
        for (int i = 0; i < 5; ++i) {
            if (rank > bonusLevels[i]) continue;
            ++band;
        }
        return (byte) band;
    }

    // Game loader step 6: objectives of the user's team, clamped to 1..5
    private static void loadLevelData() {
        if ((GameCanvas.regionIndex = nationTarget(GameCanvas.emptyCode)) <= 0) {
            GameCanvas.regionIndex = 1;
        } else if (GameCanvas.regionIndex > 5) {
            GameCanvas.regionIndex = 5;
        }
    }

    private static void initLevel() {
        if ((GameCanvas.cupIndex = championTarget(GameCanvas.emptyCode)) == 0) {
            GameCanvas.cupIndex = 1;
        } else if (GameCanvas.cupIndex > 5) {
            GameCanvas.cupIndex = 5;
        }
    }

    // League objective grade of the team: halfway from its league-position grade toward the grade
    // of its strength rank among the league's teams
    private static byte toSlotIndex(short team) {
        int league = GameCanvas.indexOfValue(team);
        int slotGrade = -1;
        short slotRank = adjustedRating(team, league);
        byte[] ratings = new byte[32];
        int cnt = GameCanvas.groupSizes[league];
        if (rankBuffer == null) {
            rankBuffer = new short[32];
        }
        GameCanvas.fillShorts(rankBuffer, (short) -1);
        GameCanvas.copyRowValues(rankBuffer, league, false);
        for (int i = 0; i < cnt; ++i) {
            ratings[i] = GameCanvas.readStatByte(rankBuffer[i]);
        }
        for (int i = 0; i < cnt; ++i) {
            byte rating = ratings[i];
            int position = 1;
            for (int j = 0; j < cnt; ++j) {
                if (ratings[j] > rating) {
                    ++position;
                }
            }
            // rank in the upper bits, team id in the lower 10 bits
            rankBuffer[i] = (short) (position << 10 | rankBuffer[i] & 1023);
        }
        byte strengthRank = 32;
        for (int i = 0; i < rankBuffer.length; ++i) {
            if (team == (short) (rankBuffer[i] & 1023)) {
                strengthRank = (byte) (rankBuffer[i] >> 10);
                break;
            }
        }
        int strengthGrade;
        // Odd leagues below 10 use four grades, the others a fifth for the top places.
        if ((league & 1) != 0 && league < 10) {
            if (slotRank >= 10) {
                slotGrade = 1;
            } else if (slotRank >= 7) {
                slotGrade = 2;
            } else if (slotRank >= 3) {
                slotGrade = 3;
            } else {
                slotGrade = 4;
            }
            if (strengthRank >= 15) {
                strengthGrade = 1;
            } else if (strengthRank >= 10) {
                strengthGrade = 2;
            } else if (strengthRank >= 7) {
                strengthGrade = 3;
            } else {
                strengthGrade = 4;
            }
        } else {
            if (slotRank >= 10) {
                slotGrade = 1;
            } else if (slotRank >= 7) {
                slotGrade = 2;
            } else if (slotRank >= 4) {
                slotGrade = 3;
            } else if (slotRank >= 2) {
                slotGrade = 4;
            } else if (slotRank == 1) {
                slotGrade = 5;
            }
            if (strengthRank >= 15) {
                strengthGrade = 1;
            } else if (strengthRank >= 10) {
                strengthGrade = 2;
            } else if (strengthRank >= 7) {
                strengthGrade = 3;
            } else if (strengthRank >= 4) {
                strengthGrade = 4;
            } else {
                strengthGrade = 5;
            }
        }
        return (byte) ((strengthGrade - slotGrade >> 1) + slotGrade);
    }

    // Cup of the team's league (leagues below 10 pair up, later ones are cup league - 5): fee or
    // tier 0..5 by position in its 16 entries; not found returns 0
    private static short ratingFor(short team, boolean asFee) {
        int position = GameCanvas.indexOfValue(team);
        if (rankBuffer == null) {
            rankBuffer = new short[32];
        }
        GameCanvas.fillShorts(rankBuffer, (short) -1);
        if (position < 10) {
            GameCanvas.copyBlockValues(rankBuffer, position >> 1, false);
        } else {
            GameCanvas.copyBlockValues(rankBuffer, position - 5, false);
        }
        boolean found = false;
        for (int i = 0; i < 16; ++i) {
            if (rankBuffer[i] != team) continue;
            position = (short) (i + 1);
            found = true;
            break;
        }
        if (!found) {
            return 0;
        }
        if (position > 8) {
            return (short) (asFee ? 0 : 1);
        }
        if (position > 4) {
            return (short) (asFee ? 100 : 2);
        }
        if (position > 2) {
            return (short) (asFee ? 200 : 3);
        }
        if (position == 2) {
            return (short) (asFee ? 300 : 4);
        }
        return (short) (asFee ? 500 : 5);
    }

    // The same over the 32 entries of block 8: price or tier 0..5
    private static short rowValue(short team, boolean demand) {
        if (rankBuffer == null) {
            rankBuffer = new short[32];
        }
        GameCanvas.copyBlockValues(rankBuffer, 8, false);
        short position = 0;
        boolean found = false;
        for (int i = 0; i < 32; ++i) {
            if (rankBuffer[i] != team) continue;
            position = (short) (i + 1);
            found = true;
            break;
        }
        if (!found) {
            return 0;
        }
        if (position > 16) {
            return (short) (demand ? 200 : 0);
        }
        if (position > 8) {
            return (short) (demand ? 400 : 1);
        }
        if (position > 4) {
            return (short) (demand ? 800 : 2);
        }
        if (position > 2) {
            return (short) (demand ? 1200 : 3);
        }
        if (position == 2) {
            return (short) (demand ? 1600 : 4);
        }
        return (short) (demand ? 3000 : 5);
    }

    // Position + 1 of the team in league c of savedRows; a team not in it gives 0
    private static short adjustedRating(short team, int c) {
        short offset = 0;
        short position = -1;
        for (int i = 0; i < c; ++i) {
            offset += GameCanvas.groupSizes[i];
        }
        for (int i = 0; i < GameCanvas.groupSizes[c]; ++i) {
            if (GameCanvas.savedRows[offset + i] != team) continue;
            position = (short) i;
            break;
        }
        return (short) (position + 1);
    }

    /*
     * Renders the report screens of a menu canvas and a separate summary panel, turning numeric game
     * state into text through static tables of text ids for league ranks, alternate rank titles,
     * regions and cups. drawReport first picks a frame from menuState and then draws one page:
     * standings, finances, a comparison with the last season, the facility budget, or a list of
     * upgrade options whose cursor it moves while drawing. drawSummary draws a fixed panel with the
     * team name, rank, region and cup. Both read state held outside this class and draw into the
     * shared graphics context, which must be ready before either is called. Localized names are
     * spliced into template texts by replacing placeholder tokens.
     */

    /**
     * mode changes labels and layout (0, 2 and other values differ); page selects which screen is
     * drawn, and pages outside 0 to 5 draw only the frame.
     */
    private static void drawReport(int mode, int page) {
        // 1 only for odd league indices below 10; for example leagueIndex 3 gives 1, while 4 and
        // 11 give 0, choosing between the two rank-title tables.
        int altTitles = (GameCanvas.leagueIndex & 1) != 0 && GameCanvas.leagueIndex < 10 ? 1 : 0;
        if (screenState == 8194) {
            GameCanvas.drawPanel(3, 41, 170, 1);
            graphics.setColor(0x94979A);
            Painter.drawLine(graphics, 43, 86, 274, 86);
        } else if (screenState != 69) {
            drawMenuBackground();
        } else {
            drawFrame(3, 29, 314, 184, 0xFFFFFF);
        }
        switch (page) {
            case 0: {
                if (screenState == 8194) {
                    drawTextWidth(graphics, mode != 2 ? GameCanvas.getString(197) : GameCanvas.getString(198), 160, 75, 0, 18, 1);
                } else {
                    drawTextWidth(graphics, mode != 2 ? GameCanvas.getString(197) : GameCanvas.getString(198), 160, 37, 0, 18, 1);
                }
                drawTextWidth(graphics, GameCanvas.getString(199), 33, 91, 0, 1, 0);
                // Rank -1 shows a fixed text; any nonzero mode shows the numeric label from
                // rankLabel; mode 0 looks up a title, so leagueRank 3 reads table entry 2.
                drawTextWidth(graphics,
                        GameCanvas.leagueRank == -1 ? GameCanvas.getString(200)
                        : mode != 0 ? getLabel(GameCanvas.leagueRank)
                        : altTitles != 0 ? GameCanvas.getString(optionTextsAlt[GameCanvas.leagueRank > 0 ? GameCanvas.leagueRank - 1 : 0])
                        : GameCanvas.getString(optionTexts[GameCanvas.leagueRank > 0 ? GameCanvas.leagueRank - 1 : 0]), 300, 91, 0, 4, 1);
                // The region row is hidden only when progressLevel is at least 16 and leagueIndex
                // is at least 10 together.
                if (GameCanvas.progressLevel < 16 || GameCanvas.leagueIndex < 10) {
                    drawTextWidth(graphics, GameCanvas.getString(201), 33, 118, 0, 1, 0);
                    // Mode 2 indexes regionIds with regionIndex as is, so 0 reads entry 0; other
                    // modes map 0 to 1.
                    drawTextWidth(graphics, GameCanvas.getString(settingsTextsAlt[mode == 2 ? regionIndex : regionIndex > 0 ? regionIndex : 1]), 300, 118, 0, 4, 1);
                }
                // The cup row appears while in a cup, or in mode 2 whenever the cupResults entry
                // differs from -2.
                if (GameCanvas.inCup || mode == 2 && GameCanvas.cupResults[2] != -2) {
                    drawTextWidth(graphics, GameCanvas.getString(202), 33, 145, 0, 1, 0);
                    drawTextWidth(graphics, GameCanvas.getString(settingsTexts[GameCanvas.cupIndex]), 193, 157, 0, 1, 1);
                }
                if (mode != 2) {
                    // Build the rank summary text.
                    String summary = replaceAll(GameCanvas.getString(203), "LEAGUE_RANK", "`" + replaceAll(GameCanvas.replaceSpaces(altTitles != 0 ? GameCanvas.getString(optionTextsAlt[GameCanvas.leagueRank > 0 ? GameCanvas.leagueRank - 1 : 0]) : GameCanvas.getString(optionTexts[GameCanvas.leagueRank > 0 ? GameCanvas.leagueRank - 1 : 0]), "``"), "``", "` `") + "`");
                    summary = replaceAll(summary, "NATION_LEAGUE", "`" + replaceAll(GameCanvas.replaceSpaces(GameCanvas.getString(settingsTextsAlt[regionIndex > 0 ? regionIndex : 1]), "``"), "``", "` `") + "`");
                    // In a cup the 203 template result is discarded and rebuilt from template 204,
                    // which also has a CHAMPION_RANK slot for the cup name.
                    if (GameCanvas.inCup) {
                        summary = replaceAll(GameCanvas.getString(204), "LEAGUE_RANK", "`" + replaceAll(GameCanvas.replaceSpaces(altTitles != 0 ? GameCanvas.getString(optionTextsAlt[GameCanvas.leagueRank > 0 ? GameCanvas.leagueRank - 1 : 0]) : GameCanvas.getString(optionTexts[GameCanvas.leagueRank > 0 ? GameCanvas.leagueRank - 1 : 0]), "``"), "``", "` `") + "`");
                        summary = replaceAll(summary, "NATION_LEAGUE", "`" + replaceAll(GameCanvas.replaceSpaces(GameCanvas.getString(settingsTextsAlt[regionIndex > 0 ? regionIndex : 1]), "``"), "``", "` `") + "`");
                        summary = replaceAll(summary, "CHAMPION_RANK", "`" + replaceAll(GameCanvas.replaceSpaces(GameCanvas.getString(settingsTexts[GameCanvas.cupIndex]), "``"), "``", "` `") + "`");
                    }
                    if (GameCanvas.currentYear == 2012) {
                        summary += " " + GameCanvas.getString(687);
                        return;
                    }
                }
                break;
            }
            case 1: {
                drawTextWidth(graphics, GameCanvas.getString(489), 20, 52, 0, 1, 0);
                // Stored into a field outside this method, so other code sees the latest sum; for
                // example funds 1000, income 300, expenses 200, budget 50 and facility expenses 20
                // give 1130.
                GameCanvas.totalFunds = GameCanvas.funds + GameCanvas.income - GameCanvas.expenses + levelIndex2 - toolMode;
                drawTextWidth(graphics, formatMoney(GameCanvas.totalFunds), 286, 52, 0, 4, 1);
                drawTextWidth(graphics, GameCanvas.getString(1071), 20, 73, 0, 1, 0);
                drawTextWidth(graphics, formatMoney(GameCanvas.funds), 286, 73, 0, 4, 1);
                // Any nonzero mode draws the detailed breakdown and returns, so the mode 0 layout
                // below is never reached in that case.
                if (mode != 0) {
                    drawTextWidth(graphics, mode == 2 ? GameCanvas.getString(206) : "", 160, 45, 0, 18, 1);
                    drawTextWidth(graphics, GameCanvas.getString(208), 20, 85, 0, 1, 0);
                    drawTextWidth(graphics, formatMoney(GameCanvas.expenses), 286, 85, 0, 4, 1);
                    drawTextWidth(graphics, GameCanvas.getString(209), 20, 97, 0, 1, 0);
                    drawTextWidth(graphics, formatMoney(GameCanvas.income), 286, 97, 0, 4, 1);
                    drawTextWidth(graphics, GameCanvas.getString(210), 20, 109, 0, 1, 0);
                    drawTextWidth(graphics, formatMoney(GameCanvas.funds + GameCanvas.income - GameCanvas.expenses), 286, 109, 0, 4, 1);
                    drawTextWidth(graphics, GameCanvas.getString(211), 20, 127, 0, 1, 0);
                    // Salary rows are yearly figures, monthly values times 12; a monthly salary of
                    // 500 shows as 6000.
                    drawTextWidth(graphics, formatMoney(GameCanvas.getMaxHealth(GameCanvas.emptyCode) * 12), 286, 127, 0, 4, 1);
                    drawTextWidth(graphics, GameCanvas.getString(208), 20, 140, 0, 1, 0);
                    drawTextWidth(graphics, formatMoney(GameCanvas.balance * 12), 286, 140, 0, 4, 1);
                    drawTextWidth(graphics, GameCanvas.getString(210), 20, 153, 0, 1, 0);
                    // The shortfall amount is drawn only when the salary exceeds what was paid;
                    // otherwise its label stands with no value.
                    if (GameCanvas.getMaxHealth(GameCanvas.emptyCode) - GameCanvas.balance > 0) {
                        drawTextWidth(graphics, formatMoney((GameCanvas.getMaxHealth(GameCanvas.emptyCode) - GameCanvas.balance) * 12), 286, 153, 0, 4, 1);
                    }
                    drawTextWidth(graphics, GameCanvas.getString(726), 20, 170, 0, 1, 0);
                    drawTextWidth(graphics, formatMoney(levelIndex2), 286, 170, 0, 4, 1);
                    drawTextWidth(graphics, GameCanvas.getString(209), 20, 183, 0, 1, 0);
                    drawTextWidth(graphics, formatMoney(pendingCount), 286, 183, 0, 4, 1);
                    drawTextWidth(graphics, GameCanvas.getString(210), 20, 195, 0, 1, 0);
                    drawTextWidth(graphics, formatMoney(levelIndex2 - toolMode), 286, 195, 0, 4, 1);
                    graphics.setColor(55, 227, 108);
                    return;
                }
                // Mode 0 layout: income sources first, then salary rows, split by the two white
                // lines drawn at the end.
                drawTextWidth(graphics, GameCanvas.getString(207), 160, 45, 0, 18, 1);
                drawTextWidth(graphics, GameCanvas.getString(212), 20, 79, 0, 1, 0);
                drawTextWidth(graphics, formatMoney(GameCanvas.ticketIncome), 286, 79, 0, 4, 1);
                drawTextWidth(graphics, GameCanvas.getString(213), 20, 87, 0, 1, 0);
                drawTextWidth(graphics, formatMoney(GameCanvas.prizeMoney), 286, 87, 0, 4, 1);
                drawTextWidth(graphics, GameCanvas.getString(214), 20, 96, 0, 1, 0);
                drawTextWidth(graphics, formatMoney(GameCanvas.sponsorIncome), 286, 96, 0, 4, 1);
                drawTextWidth(graphics, GameCanvas.getString(211), 20, 114, 0, 1, 0);
                drawTextWidth(graphics, formatMoney(GameCanvas.getMaxHealth(GameCanvas.emptyCode) * 12), 286, 114, 0, 4, 1);
                drawTextWidth(graphics, GameCanvas.getString(208), 20, 123, 0, 1, 0);
                drawTextWidth(graphics, formatMoney(GameCanvas.balance * 12), 286, 123, 0, 4, 1);
                drawTextWidth(graphics, GameCanvas.getString(210), 20, 140, 0, 1, 0);
                // Unlike the detailed breakdown, this difference is drawn even when zero or
                // negative.
                drawTextWidth(graphics, formatMoney((GameCanvas.getMaxHealth(GameCanvas.emptyCode) - GameCanvas.balance) * 12), 286, 140, 0, 4, 1);
                graphics.setColor(0xFFFFFF);
                Painter.drawLine(graphics, 3, 69, 316, 69);
                Painter.drawLine(graphics, 3, 110, 316, 110);
                return;
            }
            // Page 2 leaves only the frame drawn.
            case 2:
                return;
            // Two-column comparison: current values are right-aligned at x 300, and the last
            // season's values are placed at x 157.
            case 3: {
                drawTextWidth(graphics, mode != 2 ? GameCanvas.getString(197) : GameCanvas.getString(198), 225, 75, 0, 17, 2);
                graphics.setColor(0x94979A);
                Painter.drawLine(graphics, 43, 141, 274, 141);
                drawTextWidth(graphics, GameCanvas.getString(199), 24, 97, 0, 1, 0);
                drawTextWidth(graphics,
                        GameCanvas.leagueRank == -1 ? GameCanvas.getString(200)
                        : mode != 0 ? getLabel(GameCanvas.leagueRank)
                        : altTitles != 0 ? GameCanvas.getString(optionTextsAlt[GameCanvas.leagueRank > 0 ? GameCanvas.leagueRank - 1 : 0])
                        : GameCanvas.getString(optionTexts[GameCanvas.leagueRank > 0 ? GameCanvas.leagueRank - 1 : 0]), 300, 97, 0, 4, 0);
                if (GameCanvas.progressLevel < 16 || GameCanvas.leagueIndex < 10) {
                    drawTextWidth(graphics, GameCanvas.getString(201), 24, 112, 0, 1, 0);
                    drawTextWidth(graphics, GameCanvas.getString(settingsTextsAlt[mode == 2 ? regionIndex : regionIndex > 0 ? regionIndex : 1]), 300, 112, 0, 4, 0);
                }
                if (GameCanvas.inCup || mode == 2 && GameCanvas.cupResults[2] != -2) {
                    drawTextWidth(graphics, GameCanvas.getString(202), 24, 127, 0, 1, 0);
                    drawTextWidth(graphics, GameCanvas.getString(settingsTexts[GameCanvas.cupIndex]), 181, 127, 0, 2, 1);
                }
                if (mode != 2) {
                    // Build the rank summary text.
                    String summary = replaceAll(GameCanvas.getString(203), "LEAGUE_RANK", "`" + replaceAll(GameCanvas.replaceSpaces(altTitles != 0 ? GameCanvas.getString(optionTextsAlt[GameCanvas.leagueRank > 0 ? GameCanvas.leagueRank - 1 : 0]) : GameCanvas.getString(optionTexts[GameCanvas.leagueRank > 0 ? GameCanvas.leagueRank - 1 : 0]), "``"), "``", "` `") + "`");
                    summary = replaceAll(summary, "NATION_LEAGUE", "`" + replaceAll(GameCanvas.replaceSpaces(GameCanvas.getString(settingsTextsAlt[regionIndex > 0 ? regionIndex : 1]), "``"), "``", "` `") + "`");
                    if (GameCanvas.inCup) {
                        summary = replaceAll(GameCanvas.getString(204), "LEAGUE_RANK", "`" + replaceAll(GameCanvas.replaceSpaces(altTitles != 0 ? GameCanvas.getString(optionTextsAlt[GameCanvas.leagueRank > 0 ? GameCanvas.leagueRank - 1 : 0]) : GameCanvas.getString(optionTexts[GameCanvas.leagueRank > 0 ? GameCanvas.leagueRank - 1 : 0]), "``"), "``", "` `") + "`");
                        summary = replaceAll(summary, "NATION_LEAGUE", "`" + replaceAll(GameCanvas.replaceSpaces(GameCanvas.getString(settingsTextsAlt[regionIndex > 0 ? regionIndex : 1]), "``"), "``", "` `") + "`");
                        summary = replaceAll(summary, "CHAMPION_RANK", "`" + replaceAll(GameCanvas.replaceSpaces(GameCanvas.getString(settingsTexts[GameCanvas.cupIndex]), "``"), "``", "` `") + "`");
                    }
                    if (GameCanvas.currentYear == 2012) {
                        summary += " " + GameCanvas.getString(687);
                    }
                }
                drawTextWidth(graphics, GameCanvas.getString(215), 140, 75, 0, 18, 2);
                // lastLeagueRank is passed to rankLabel plus one, while leagueRank is passed
                // unchanged; so a stored 0 is shown as rankLabel(1).
                drawTextWidth(graphics, GameCanvas.lastLeagueRank == -1 ? GameCanvas.getString(200) : getLabel(GameCanvas.lastLeagueRank + 1) + "",
                        157, 97, 0, 2, 1);
                if (GameCanvas.progressLevel < 16 || GameCanvas.leagueIndex < 10) {
                    drawTextWidth(graphics, GameCanvas.getString(settingsTextsAlt[GameCanvas.lastRegionIndex]), 157, 112, 0, 2, 1);
                    drawTextWidth(graphics, GameCanvas.getString(902), 24, 157, 0, 1, 1);
                    drawTextWidth(graphics, GameCanvas.menuStrings[GameCanvas.leagueIndex], 24, 172, 0, 1, 1);
                }
                // The last cup name depends only on the cupResults entry, not on mode or inCup.
                if (GameCanvas.cupResults[2] != -2) {
                    drawTextWidth(graphics, GameCanvas.getString(settingsTexts[GameCanvas.lastCupIndex]), 24, 187, 0, 1, 1);
                }
                break;
            }
            // Facility budget page; net equals budget minus expenses, so 500 and 120 show 380.
            case 4: {
                drawTextWidth(graphics, GameCanvas.getString(725), 20, 52, 0, 1, 0);
                drawDashedLine(20, 64, 286, 3, 2);
                drawTextWidth(graphics, GameCanvas.getString(726), 20, 73, 0, 1, 0);
                drawTextWidth(graphics, formatMoney(levelIndex2), 286, 73, 0, 4, 1);
                drawTextWidth(graphics, GameCanvas.getString(727), 160, 45, 0, 18, 1);
                drawTextWidth(graphics, GameCanvas.getString(208), 20, 85, 0, 1, 0);
                drawTextWidth(graphics, formatMoney(toolMode), 286, 85, 0, 4, 1);
                drawTextWidth(graphics, GameCanvas.getString(209), 20, 97, 0, 1, 0);
                drawTextWidth(graphics, formatMoney(pendingCount), 286, 97, 0, 4, 1);
                drawTextWidth(graphics, GameCanvas.getString(210), 20, 109, 0, 1, 0);
                drawTextWidth(graphics, formatMoney(levelIndex2 - toolMode), 286, 109, 0, 4, 1);
                return;
            }
            case 5: {
                // Input is applied inside the draw, so every repaint can move the cursor before
                // the rows are drawn with the new selection.
                selectedIndex = GameCanvas.advanceCursor(1, 16, selectedIndex, 6, true);
                drawTextWidth(graphics, GameCanvas.getString(729), 20, 52, 0, 1, 0);
                drawDashedLine(20, 64, 286, 3, 2);
                drawTextWidth(graphics, GameCanvas.getString(818), 160, 45, 0, 18, 1);
                // Shared labels for all rows, indexed by each row's level in optionLevels.
                int[] labels = {813, 351, 814};
                // The selected flag is passed twice so the chosen row is both highlighted and
                // marked active.
                drawEntryText(GameCanvas.getString(628), GameCanvas.getString(labels[sectorLevels[0]]), 20, 73, 253, selectedIndex == 0, false, selectedIndex == 0);
                drawEntryText(GameCanvas.getString(220), GameCanvas.getString(labels[sectorLevels[1]]), 20, 85, 253, selectedIndex == 1, false, selectedIndex == 1);
                drawEntryText(GameCanvas.getString(218), GameCanvas.getString(labels[sectorLevels[2]]), 20, 97, 253, selectedIndex == 2, false, selectedIndex == 2);
                drawEntryText(GameCanvas.getString(217), GameCanvas.getString(labels[sectorLevels[3]]), 20, 109, 253, selectedIndex == 3, false, selectedIndex == 3);
                drawEntryText(GameCanvas.getString(627), GameCanvas.getString(labels[sectorLevels[4]]), 20, 121, 253, selectedIndex == 4, false, selectedIndex == 4);
                drawDashedLine(0, 131, 0, 0, 0);
                // Details for the current cursor row are drawn beneath the separator.
                advanceLevel(selectedIndex);
                drawTextWidth(graphics, GameCanvas.getString(730), 20, 145, 0, 1, 0);
                String cost = GameCanvas.getString(766);
                // From level 2 on, text 766 replaces the cost; for example at level 1 the
                // formatted upgradeCost is shown.
                if (dialogChoice < 2) {
                    cost = formatMoney(soundMode);
                }
                // The value starts after the label's width plus a space, so it follows the label
                // whatever its length.
                drawTextWidth(graphics, cost, 20 + measureWidth(GameCanvas.getString(730) + " ", 0), 145, 0, 1, 1);
                if (selectedIndex != 5) {
                    GameCanvas.panels[1].drawFrame(graphics, 4, 0, -37, 0, 0, 0);
                }
                drawTextWidth(graphics, GameCanvas.getString(488), 20, 133, 0, 1, 0);
                // One icon per reached upgrade level.
                for (int i = 0; i <= dialogChoice; i++) {
                    GameCanvas.panels[2].drawFrame(graphics, 16,
                            20 + measureWidth(GameCanvas.getString(488) + " ", 0) + i * 24,
                            129, 0);
                }
                // The hint text follows the cursor, with its own text when value 5 is selected.
                showHint(selectedIndex == 5 ? 872 : 870);
                return;
            }
            default:
                break;
        }
    }

    /**
     * Panel showing the current team's name, rank, region and cup, framed according to menuState.
     */
    private static void drawSummary() {
        int rect_h = 136;
        // Same odd-index rule as altTitles in drawReport, choosing between the two rank-title
        // tables.
        boolean format = ((GameCanvas.leagueIndex & 1) != 0 && GameCanvas.leagueIndex < 10);
        {
            Graphics g = graphics;
            // For this state the white box gets two dark bands 17 pixels high at y 41 and y 109;
            // other states use the frame box.
            if (screenState == 8194) {
                GameCanvas.drawFrame(3, 41, 314, rect_h, 0xFFFFFF);
                GameCanvas.drawFrame(3, 41, 314, 17, 0xFF464646);
                GameCanvas.drawFrame(3, 109, 314, 17, 0xFF464646);

            } else {
                GameCanvas.drawPanel(5, 45, 142, 1);
            }
            GameCanvas.drawDialog(8, 46, 28);
            drawTextWidth(g, GameCanvas.getString(963), 160, 52, 0, 2, 3);

            drawText(GameCanvas.getString(964), 160 + 5, 374, 70, 8, 2, 2);

            Painter.drawLine(g, 8, 89, 310, 89);
            drawTextWidth(g, getCellName(GameCanvas.emptyCode), 160, 103, 0, 18, 2);
            {
                int y = 120;
                // Always uses rankLabel here, with no special text for rank -1 as drawReport has.
                String val = getLabel(GameCanvas.leagueRank);
                drawTextWidth(g, GameCanvas.getString(199), 20, y, 0, 1, 0);
                drawTextWidth(g, val, 305, y, 0, 4, 2);
            }

            if (GameCanvas.progressLevel < 16 || GameCanvas.leagueIndex < 10) {
                // Sits 18 pixels below the rank row.
                int y = 120 + 18;
                String val = GameCanvas.getString(settingsTextsAlt[regionIndex > 0 ? regionIndex : 1]);
                drawTextWidth(g, GameCanvas.getString(201), 20, y, 0, 1, 0);
                drawTextWidth(g, val, 305, y, 0, 4, 2);
            }

            if (GameCanvas.inCup) {
                // Fixed at y 156 even when the region row above is hidden, leaving a gap in that
                // case.
                int y = 156;
                String val = GameCanvas.getString(settingsTexts[GameCanvas.cupIndex]);
                drawTextWidth(g, GameCanvas.getString(202), 20, y, 0, 1, 0);
                drawTextWidth(g, val, 305, y, 0, 4, 2);

            }

            {
                // Build the rank summary text.
                String text = GameCanvas.getString(203);
                // Same backtick splicing as in drawReport, with the 204 template replacing 203
                // when in a cup.
                text = replaceAll(text, "LEAGUE_RANK", "`" + replaceAll(GameCanvas.replaceSpaces(format ? GameCanvas.getString(optionTextsAlt[(GameCanvas.leagueRank > 0) ? (GameCanvas.leagueRank - 1) : 0]) : GameCanvas.getString(optionTexts[(GameCanvas.leagueRank > 0) ? (GameCanvas.leagueRank - 1) : 0]), "``"), "``", "` `") + "`");
                text = replaceAll(text, "NATION_LEAGUE", "`" + replaceAll(GameCanvas.replaceSpaces(GameCanvas.getString(settingsTextsAlt[regionIndex > 0 ? regionIndex : 1]), "``"), "``", "` `") + "`");

                if (GameCanvas.inCup) {
                    text = replaceAll(GameCanvas.getString(204), "LEAGUE_RANK", "`" + replaceAll(GameCanvas.replaceSpaces(format ? GameCanvas.getString(optionTextsAlt[(GameCanvas.leagueRank > 0) ? (GameCanvas.leagueRank - 1) : 0]) : GameCanvas.getString(optionTexts[(GameCanvas.leagueRank > 0) ? (GameCanvas.leagueRank - 1) : 0]), "``"), "``", "` `") + "`");
                    text = replaceAll(text, "NATION_LEAGUE", "`" + replaceAll(GameCanvas.replaceSpaces(GameCanvas.getString(settingsTextsAlt[regionIndex > 0 ? regionIndex : 1]), "``"), "``", "` `") + "`");
                    text = replaceAll(text, "CHAMPION_RANK", "`" + replaceAll(GameCanvas.replaceSpaces(GameCanvas.getString(settingsTexts[GameCanvas.cupIndex]), "``"), "``", "` `") + "`");

                }

                if (GameCanvas.currentYear == 2012) {
                    text += " " + GameCanvas.getString(687);
                }
            }
        }
    }

    // Draws a horizontal dashed line from x to endX.
    private static void drawDashedLine(int x, int y, int endX, int dash, int gap) {
        // Dashes start every dash + gap pixels while x is below endX, so the last one may pass
        // endX: from 20 to 286 with dash 3 and gap 2 there are 54 dashes, the last spanning 285 to
        // 288. When endX is not above x nothing is drawn, as with the all-zero call on the upgrade
        // page, and otherwise dash + gap must be positive for the loop to end.
        for (; x < endX; x += dash + gap) {
            Painter.drawLine(graphics, x, y, x + dash, y);
        }
    }

    /*
     * Runs the menu screens of the game canvas. updateState is called each frame and branches on
     * screenState to draw and handle input for item detail, stage menu, record list, level select, the
     * turn-processing screen and the results pages, moving between screens through onCommand.
     * handleTick does one step of turn processing per call, using initStep as the step index, and its
     * last step picks the next screen. findActiveEntry finds the newest history record that still
     * needs action. setPanel and updateAnimation choose and step the pageView animation. All state is
     * held in static fields shared with GameCanvas, so each method depends on values left by earlier
     * calls.
     */

   private static void updateState() {
      // Taken together these clauses skip the pending-input check on screens 132, 133, 134, 136
      // and 137. Every other screen runs checkPendingInput when inputCheckEnabled is set.
      if (132 != screenState
         && screenState != 133
         && (screenState != 134 || screenState == 134 && previousScreen != screenState)
         && 136 != screenState
         && 139 != screenState
         && 137 != screenState
         && 134 != screenState) {
         if (GameCanvas.inputCheckEnabled) {
            int stateSnapshot = screenState;
            checkPendingInput();
         }
      }

      switch (screenState) {
         case 129:
            drawItemDetail();
            break;
         case 132:
            updateConfirmDialog();
            break;
         case 133:
            // Both phases run on every frame, because initStep is set back to 1 at the end. The
            // background is redrawn with dirty bit 8, then the league page is drawn over it. Key
            // 256, or a touch anywhere in the 320 by 240 area, closes the view and flags a redraw.
            if (paused) {
               if (initStep == 1) {
                  dirtyFlags2 = (byte)(dirtyFlags2 | 8);
                  drawMenuBackground();
                  initStep = 2;
               }

               if (initStep == 2) {
                  drawLeaguePage(1, 1);
                  if (GameCanvas.handleEvent(256) || GameCanvas.isPointerIn(0, 0, 320, 240, false)) {
                     paused = false;
                     dirtyFlags2 = (byte)(dirtyFlags2 | 8);
                  }
               }

               initStep = 1;
            } else if (GameCanvas.handleEvent(4096) && !buyLocked) {
               findActiveEntry();
               onCommand(134);
            } else {
               updateScreen(false);
            }
            break;
         case 134:
            if (popupResult == 0) {
               // When there are no history records, dispatchDefault(34) is called before the level
               // screen is drawn.
               dispatchDefault(34, -1, -1, -1, -1);
            }

            updateLevelSelect();
            break;
         case 136:
            Painter.invalidate(26, 43, 266, 2);
            drawMenuBackground();
            // handleTick advances initStep once per frame here. Past 36 it wraps to 0.
            // labels2[initStep / 19] shows label 0 for steps 0 to 18 and label 1 for steps 19 to
            // 36; for example, step 25 gives label 1.
            if (initStep > 36) {
               initStep = 0;
            }

            drawFooterText(toolLabels[initStep / 19], 0, 316);
            drawMenu(0);
            handleTick();
            // Key 1024 clears summaryActive. Step 36 reads this flag when it chooses the next
            // screen.
            if (GameCanvas.handleEvent(1024)) {
               GameCanvas.summaryActive = false;
            }
            break;
         case 137:
            if (GameCanvas.resultPage == 0) {
               handleKeyAction(1, true);
               drawTextWidth(graphics, GameCanvas.getString(240), 160, 45, 0, 18, 1);
               GameCanvas.getString(627);
               GameCanvas.rowCount = 0;

               // fixtureData holds four values per fixture: home team (low 6 bits), away team (low
               // 6 bits), home score and away score. Fixture 3 uses indices 12 to 15. Counting
               // stops at listLength / 2 fixtures or at the first home value of -1.
               while(GameCanvas.rowCount < GameCanvas.listLength >> 1 && GameCanvas.workBuffer[GameCanvas.rowCount << 2] != -1) {
                  ++GameCanvas.rowCount;
               }

               GameCanvas.rowY = 45;
               // At most 8 rows are considered, starting at selectedIndex. rowY starts at 45 and
               // increases by 16 before each row, and only rows with y between 75 and 235 are
               // drawn. So the row at selectedIndex lands at 61 and is skipped, and drawing starts
               // at 77.
               for(int row = selectedIndex; row < GameCanvas.rowCount && row < selectedIndex + 8; ++row) {
                  if ((GameCanvas.rowY += 16) > 74 && GameCanvas.rowY < 236) {
                     int homeWon = GameCanvas.workBuffer[(row << 2) + 2] > GameCanvas.workBuffer[(row << 2) + 3] ? 1 : 0;
                     int drawn = GameCanvas.workBuffer[(row << 2) + 2] == GameCanvas.workBuffer[(row << 2) + 3] ? 1 : 0;
                     // The player's own team badge blinks: it is hidden whenever frameCounter % 10
                     // is 5 or more, which gives 5 frames on and 5 frames off.
                     if ((GameCanvas.workBuffer[row << 2] & 63) != GameCanvas.currentCard || frameCounter % 10 < 5) {
                        drawCells(graphics, GameCanvas.cellCodes[GameCanvas.workBuffer[row << 2] & 63], 45, GameCanvas.rowY + 1);
                        drawFrame(graphics, 45, GameCanvas.rowY + 1);
                     }

                     // The last argument highlights the winner. The home name is highlighted when
                     // its score is higher, and the away name when the home team neither won nor
                     // drew.
                     drawTextWidth(graphics, getCellName(GameCanvas.cellCodes[GameCanvas.workBuffer[row << 2] & 63]), 74, GameCanvas.rowY + 2, 0, 1, homeWon != 0 ? 1 : 0);
                     if ((GameCanvas.workBuffer[(row << 2) + 1] & 63) != GameCanvas.currentCard || frameCounter % 10 < 5) {
                        drawCells(graphics, GameCanvas.cellCodes[GameCanvas.workBuffer[(row << 2) + 1] & 63], 254, GameCanvas.rowY + 1);
                        drawFrame(graphics, 254, GameCanvas.rowY + 1);
                     }

                     drawTextWidth(graphics, getCellName(GameCanvas.cellCodes[GameCanvas.workBuffer[(row << 2) + 1] & 63]), 246, GameCanvas.rowY + 2, 0, 4, homeWon == 0 && drawn == 0 ? 1 : 0);
                     drawTextWidth(graphics, String.valueOf(new StringBuffer().append(GameCanvas.workBuffer[(row << 2) + 2]).append(" : ").append(GameCanvas.workBuffer[(row << 2) + 3])), 161, GameCanvas.rowY + 2, 0, 2, 0);
                  }
               }

               // scrollList moves selectedIndex within rowCount, using a window of 8 rows.
               selectedIndex = GameCanvas.snapCursor(selectedIndex, GameCanvas.rowCount, 0);
               int shownRows = GameCanvas.rowCount;
               GameCanvas.scrollY = 0;
               selectedRow = 0;
               MenuScreen.needsRedraw = true;
            } else if (GameCanvas.resultPage == 1 || GameCanvas.resultPage == 2) {
               inputCheckEnabled = true;
               MenuScreen.needsRedraw = true;
               int scrollLimit = GameCanvas.listLength;
               // The bracket is shown once stageProgress reaches 3 in competition 2 or 3, or in
               // competition 3 at pendingRound 5. Otherwise the group or league standings are
               // shown.
               if (GameCanvas.stageProgress >= 3 && (GameCanvas.difficulty2 == 2 || GameCanvas.difficulty2 == 3) || GameCanvas.pendingRound == 5 && GameCanvas.difficulty2 == 3) {
                  if (GameCanvas.rowsLeft == 3 && GameCanvas.difficulty2 == 2) {
                     GameCanvas.buildPermutation();
                  }

                  handleKeyAction(1, true);
                  GameCanvas.drawTileGrid(true, GameCanvas.cellCodes, GameCanvas.stageProgress);
               } else {
                  activeMode = GameCanvas.difficulty2;
                  handleKeyAction(1, true);
                  GameCanvas.drawResultPanel(GameCanvas.difficulty2, true, 31);
               }

               // During the group stage of competition 3, page 1 cycles selectedGroup over 8
               // groups instead of scrolling. Otherwise keys 1 and 16 move scrollY by 8, kept at 0
               // or more and below listLength. For example, with listLength 20, scrollY 16 goes to
               // 24 and is set back to 16.
               if (GameCanvas.resultPage != 2 && GameCanvas.stageProgress < 3 && GameCanvas.difficulty2 == 3 && GameCanvas.pendingRound < 5) {
                  GameCanvas.scrollY = 0;
                  selectedGroup = GameCanvas.advanceCursor(64, 4, selectedGroup, 8, false);
               } else if (GameCanvas.handleEvent(1)) {
                  if ((GameCanvas.scrollY -= 8) <= 0) {
                     GameCanvas.scrollY = 0;
                  }
               } else if (GameCanvas.handleEvent(16) && (GameCanvas.scrollY += 8) >= scrollLimit) {
                  GameCanvas.scrollY -= 8;
               }
            }

            // Key 8448 moves to the next page. Competition 2 up to round 2 has only one page, and
            // page 2 wraps to 0. In both cases the screen goes to 136. In competition 3 the next
            // page opens on the group that holds the player's team.
            if (GameCanvas.handleEvent(8448)) {
               GameCanvas.scrollY = 0;
               ++GameCanvas.resultPage;
               if (GameCanvas.difficulty2 == 2 && GameCanvas.rowsLeft <= 2 || GameCanvas.resultPage == 2) {
                  GameCanvas.resultPage = 0;
                  onCommand(136);
               } else if (GameCanvas.difficulty2 == 3) {
                  selectedGroup = findSlotIndex();
               }
            }
      }
   }

   /**
    * Returns the first of 8 groups in which a member value from expandBytes(4, group), read at
    * offset scrollY, plus group * 4 equals playerTeamIndex. For example, group 2 with member value
    * 1 matches team 9. Returns 0 when no group matches.
    */
   private static int findSlotIndex() {
      for(int group = 0; group < 8; ++group) {
         byte[] members = GameScreen.expandBytes(4, group);

         for(int slot = 0; slot < 4; ++slot) {
            if ((group << 2) + members[slot + GameCanvas.scrollY] == GameCanvas.currentCard) {
               return group;
            }
         }
      }

      return 0;
   }

   /**
    * Mode 0 draws the finance summary with the turn progress bar. Any other mode draws a status
    * text that is chosen at random once and kept in statusText2.
    */
   static void drawMenu(int mode) {
      GameCanvas.drawPanel(8, 43, 150, 1);
      GameCanvas.drawDialog(9, 44, 28);
      if (mode == 0) {
         drawTextWidth(graphics, GameCanvas.getString(207), 160, 51, 0, 2, 3);
         drawTextWidth(graphics, GameCanvas.getString(1071), 20, 73, 0, 1, 0);
         drawTextWidth(graphics, formatAmount(balance, false), 286, 73, 0, 4, 1);
         drawTextWidth(graphics, GameCanvas.getString(208), 20, 85, 0, 1, 0);
         drawTextWidth(graphics, formatAmount(GameCanvas.spending, false), 286, 85, 0, 4, 1);
         drawTextWidth(graphics, GameCanvas.getString(209), 20, 97, 0, 1, 0);
         drawTextWidth(graphics, formatAmount(GameCanvas.revenue, false), 286, 97, 0, 4, 1);
         drawTextWidth(graphics, GameCanvas.getString(210), 20, 109, 0, 1, 0);
         // Projected balance is balance + revenue - spending. For example, 1000 + 300 - 200 gives
         // 1100.
         drawTextWidth(graphics, formatAmount(balance + GameCanvas.revenue - GameCanvas.spending, false), 286, 109, 0, 4, 1);
         drawTextWidth(graphics, GameCanvas.getString(211), 20, 127, 0, 1, 0);
         // Wage figures are multiplied by 12, so the monthly budget and spending are shown as
         // yearly totals.
         drawTextWidth(graphics, formatAmount(GameCanvas.getMaxHealth(GameCanvas.emptyCode) * 12, false), 286, 127, 0, 4, 1);
         drawTextWidth(graphics, GameCanvas.getString(208), 20, 140, 0, 1, 0);
         drawTextWidth(graphics, formatAmount(GameCanvas.balance * 12, false), 286, 140, 0, 4, 1);
         drawTextWidth(graphics, GameCanvas.getString(210), 20, 153, 0, 1, 0);
         // The remaining wage budget is shown only when it is positive. When there is no headroom,
         // the row is left empty.
         if (GameCanvas.getMaxHealth(GameCanvas.emptyCode) - GameCanvas.balance > 0) {
            drawTextWidth(graphics, formatAmount(
                  (GameCanvas.getMaxHealth(GameCanvas.emptyCode) - GameCanvas.balance) * 12,
                  false
               ),
               286,
               153, 0,
               4, 1
            );
         }

         // The bar is measured against 36, the last step of handleTick. An initStep of -1 is drawn
         // as 0.
         drawProgressBar(26, 165, 266, initStep == -1 ? 0 : initStep, 36);
      } else {
         drawTextWidth(graphics, GameCanvas.getString(720), 160, 51, 0, 2, 3);
         // The text stays cached until statusText2 is set back to null. In coinMode the random
         // pick starts one text id lower, at 1119.
         if (statusMessage == null) {
            if (responseReady) {
               statusMessage = GameCanvas.getString(GameCanvas.randomRange(1119, 1121));
            } else {
               statusMessage = GameCanvas.getString(GameCanvas.randomRange(1120, 1121));
            }
         }

         drawText(statusMessage, 160, 418, 73, 9, 5, 2);
      }
   }

   /**
    * For competitions 1 to 3, stores the stage, round and flags in slot competition - 1. The round
    * is stored as -1 when pendingRound is 0.
    */
   private static void resetCursor() {
      GameCanvas.dayStarted = false;
      selectedRow = 0;
      GameCanvas.scrollY = 0;
      if (GameCanvas.difficulty2 > 0 && GameCanvas.difficulty2 <= 3) {
         GameCanvas.savedProgress[GameCanvas.difficulty2 - 1] = (byte)GameCanvas.stageProgress;
         GameCanvas.savedRounds[GameCanvas.difficulty2 - 1] = GameCanvas.pendingRound == 0 ? (byte)-1 : (byte)GameCanvas.rowsLeft;
         GameCanvas.savedFlags[GameCanvas.difficulty2 - 1] = 0;
      }

      menuState = 0;
   }

   /**
    * Each month has 8 weeks. For example, week 7 of month 5 becomes week 0 of month 6, which
    * increases year. Entering month 0 or 6 queues event 119 and dispatches 56. The calendar is
    * refreshed at every month change.
    */
   private static void advanceFrame() {
      if (++GameCanvas.dialogState == 8) {
         GameCanvas.dialogState = 0;
         if (++GameCanvas.curMonth == 6) {
            GameCanvas.currentYear++;
         }

         if (GameCanvas.curMonth == 0 || GameCanvas.curMonth == 6) {
            MenuScreen.dispatchWithOffsets(119, -1, -1, -1, -1, -1, -1, -1, -1, -1);
            dispatchWithOffsets(56, 580, -1, -1, -1, -1, -1, -1, -1, -1);
         }

         GameCanvas.decodeBlock(GameCanvas.curMonth, GameCanvas.curDay, false, false);
      }
   }

   // Runs one step of the turn processing per call; initStep selects the step.
   private static void handleTick() {
      // initStep++ means each call runs the case for the old value, so one full pass takes 37
      // calls. Odd and unlisted steps do nothing. Returns inside a case still leave initStep
      // advanced. Exceptions are swallowed, so a failing step does not stop the sequence. endBusy
      // runs only at step 36.
      try {
         GameCanvas.stopTrack();
         switch(initStep++) {
            case 0:
               return;
            case 2:
               if (!contractsDirty) {
                  for(int slot = 0; slot < GameCanvas.cellFlags3.length; ++slot) {
                     if (GameCanvas.cellFlags3[slot] != -1) {
                        if (GameCanvas.getCellStat(slot, 4) == 0) {
                           // The low 5 bits of each state hold a value that rises by 3 while the
                           // upper bits are kept. Once value * 5 passes 99 (value 20 or more), the
                           // value is masked with 20. For example, 18 becomes 21, which masks to
                           // 20. This happens only when confirmPending is clear and stat 4 is 0.
                           GameCanvas.cellFlags3[slot] = (short)(GameCanvas.cellFlags3[slot] & -32 | (GameCanvas.cellFlags3[slot] & 31) + 3);
                           if ((GameCanvas.cellFlags3[slot] & 31) * 5 > 99) {
                              GameCanvas.cellFlags3[slot] = (short)(GameCanvas.cellFlags3[slot] & -32 | GameCanvas.cellFlags3[slot] & 20);
                           }
                        }
                     }
                  }
               }

               contractsDirty = false;

               // A roll below 30 gives 0, a roll above 84 gives 2, and anything between gives 1.
               for(int row = 0; row < 28; ++row) {
                  int roll;
                  if ((roll = GameCanvas.randomRange(0, 100)) < 30) {
                     keyStates[row] = 0;
                  } else if (roll > 84) {
                     keyStates[row] = 2;
                  } else {
                     keyStates[row] = 1;
                  }
               }
               break;
            case 4:
               // When the player has a match and events are not suppressed, event 110 is queued.
               // In competition 1, dispatch 50 is added when the current round's result is 0 and
               // the previous round's result is not.
               if (GameCanvas.playerMatchToday && !focusIndex) {
                  GameCanvas.buildHints(110, GameCanvas.opponentId, levelIndex2,
                     hoveredSlot, -1, -1, -1, -1, GameCanvas.difficulty2, levelCount
                  );
                  if (GameCanvas.rowsLeft > 0
                     && GameCanvas.hintBuffer[GameCanvas.rowsLeft] == 0
                     && GameCanvas.hintBuffer[GameCanvas.rowsLeft - 1] != 0
                     && GameCanvas.difficulty2 == 1) {
                     dispatchWithOffsets(
                        50, 574, GameCanvas.opponentId, -1, -1, -1, -1, -1, -1, -1
                     );
                  }
               }
               break;
            case 6:
               // A squad smaller than 16 ends the game with reason 4 and command 71, before any
               // calendar work.
               if (GameCanvas.countRowItems(GameCanvas.emptyCode) < 16) {
                  GameCanvas.gameOverReason = 4;
                  gameOver = true;
                  onCommand(71);
               } else if (GameCanvas.dayStarted) {
                  // In month 0 of the year this branch checks, week 0 collects idle units and week
                  // 2 releases every squad player whose stat 3 is 0.
                  if (GameCanvas.currentYear == 2012 && GameCanvas.curMonth == 0) {
                     if (GameCanvas.dialogState == 0) {
                        collectIdleUnits(true);
                     } else if (GameCanvas.dialogState == 2) {
                        for(int index = 0; index < GameCanvas.countRowItems(GameCanvas.emptyCode); ++index) {
                           int playerId;
                           if (GameCanvas.getCellStat(playerId = GameCanvas.getCellId(GameCanvas.emptyCode, index), 3) == 0) {
                              GameCanvas.dealRandomCard(playerId);
                              reorderSlots(GameCanvas.emptyCode);
                           }
                        }
                     }
                  } else if (GameCanvas.curMonth == 0
                     && GameCanvas.dialogState == 2
                     && (GameCanvas.currentYear - 2012 == 49
                        || GameCanvas.currentYear - (baseYear + 1947) == 70)) {
                     dispatchWithOffsets(
                        16, -1, -1, -1, -1, -1, -1, -1, -1, -1
                     );
                  }

                  // Month 10 returns straight away, so the month 11 schedule below never runs
                  // then.
                  if (GameCanvas.curMonth == 10) {
                     if (GameCanvas.dialogState != 2 && GameCanvas.dialogState == 7) {
                        return;
                     }

                     return;
                  }

                  // Month 11 runs a fixed weekly schedule. Week 1 evaluates candidates. Week 2
                  // decrements stat 3 and flags players aged 40 or more. Week 3 goes to 133. Week
                  // 6 goes to 134. Week 7 releases players and sends command 69.
                  if (GameCanvas.curMonth == 11 && GameCanvas.dialogState != 0) {
                     if (GameCanvas.dialogState == 1) {
                        replayOthers(true);
                        return;
                     }

                     if (GameCanvas.dialogState == 2) {
                        int playerId;
                        int index;
                        for(index = 0; index < GameCanvas.countRowItems(GameCanvas.emptyCode); ++index) {
                           // Stat 3 goes down by one here. A player at 1 therefore reaches 0 and
                           // is released in week 7 by the check below.
                           GameCanvas.setCellStat(playerId = GameCanvas.getCellId(GameCanvas.emptyCode, index), 3,
                              GameCanvas.getCellStat(playerId, 3) - 1);
                        }

                        collectIdleUnits(true);

                        for(index = 0; index < GameCanvas.countRowItems(GameCanvas.emptyCode); ++index) {
                           if ((playerId = GameCanvas.getCellId(GameCanvas.emptyCode, index))
                                 != -1
                              && GameCanvas.getCityAge(playerId) >= 40) {
                              dispatchWithOffsets(
                                 55, 579, -1, -1, -1, playerId, -1, -1, -1, -1
                              );
                           }
                        }

                        return;
                     }

                     if (GameCanvas.dialogState == 3) {
                        onCommand(133);
                        advanceFrame();
                        return;
                     }

                     if (GameCanvas.dialogState == 7) {
                        for(int index = 0; index < GameCanvas.countRowItems(GameCanvas.emptyCode); ++index) {
                           int playerId;
                           int age =
                              GameCanvas.getCityAge(playerId = GameCanvas.getCellId(GameCanvas.emptyCode, index));
                           int yearsLeft = GameCanvas.getCellStat(playerId, 3);
                           if (age >= 40 || yearsLeft == 0) {
                              GameCanvas.dealRandomCard(playerId);
                              reorderSlots(GameCanvas.emptyCode);
                           }
                        }

                        onCommand(69);
                        return;
                     }

                     if (GameCanvas.dialogState == 6) {
                        GameCanvas.summaryActive = false;
                        advanceFrame();
                        onCommand(134);
                        break;
                     }
                  }
               }
               break;
            case 8:
               // Steps 8, 10 and 12 act only when dayStarted and clockSet are both set. Step 14
               // sets clockSet later in the same pass, so on the first pass these steps do
               // nothing.
               if (GameCanvas.dayStarted && drawFrame && GameCanvas.curMonth > 0 && GameCanvas.curMonth <= 10) {
                  replayOthers(false);
                  GameCanvas.buildGrid(GameCanvas.curDay, true, false);
               }
               break;
            case 10:
               if (GameCanvas.dayStarted && drawFrame) {
                  advanceFrame();
               }
               break;
            case 12:
               if (GameCanvas.dayStarted
                  && drawFrame
                  && (GameCanvas.curMonth == 0 || GameCanvas.curMonth == 1 || GameCanvas.curMonth == 6)) {
                  planActions();
               }
               break;
            case 14:
               if (!drawFrame) {
                  drawFrame = true;
                  GameCanvas.decodeBlock(GameCanvas.curMonth, GameCanvas.curDay, false, false);
               }
               break;
            case 16:
            default:
               break;
            case 18:
               // playerMatchToday is cleared before playMatches runs, so step 36 and the next
               // pass's step 4 do not read a value left from an earlier turn. The pending
               // competition, round and fixture then become current, and resetCursor saves
               // progress for them.
               GameCanvas.probeNextCell();
               GameCanvas.playerMatchToday = false;
               GameCanvas.setSlot(GameCanvas.dialogState, false, GameCanvas.curMonth, 0, -1);
               if (GameCanvas.playerMatchToday) {
                  boolean suppressed = focusIndex;
               }

               firstRun = true;
               GameCanvas.difficulty2 = GameCanvas.pendingCompetition;
               GameCanvas.rowsLeft = GameCanvas.pendingRound;
               GameCanvas.currentFixture = GameCanvas.pendingFixture;
               resetCursor();
               break;
            case 20:
               if (!focusIndex) {
                  int weekBefore = GameCanvas.dialogState;
                  processRecords();
                  // In week 0 of months 2 and 7, all transfer offers are reset to -1. Dispatch 64
                  // is sent only if at least one offer existed, and dispatch 57 is always sent.
                  if (GameCanvas.dialogState == 0 && (GameCanvas.curMonth == 2 || GameCanvas.curMonth == 7)) {
                     int hadOffers = 0;

                     for(int index = 0; index < GameCanvas.transferOffers.length; ++index) {
                        if (GameCanvas.transferOffers[index] != -1) {
                           hadOffers = 1;
                        }

                        GameCanvas.transferOffers[index] = -1;
                     }

                     if (hadOffers != 0) {
                        dispatchWithOffsets(
                           64, 588, -1,
                           -1, -1, -1, -1, -1, -1, -1
                        );
                     }

                     dispatchWithOffsets(
                        57, 581, -1, -1, -1, -1, -1, -1, -1, -1
                     );
                  }
               }
               break;
            case 22:
               if (!focusIndex) {
                  baseDistance = 0;
                  secondCounter = 0;
                  cursorX = 0;
                  cursorY = 0;
                  counterByte = 0;
               }
               break;
            case 36:
               if (GameCanvas.curMonth == 0 && popupTimer != -1) {
                  try {
                     popupTimer = -1;
                  } catch (Exception e) {
                     popupTimer = -1;
                  }
               }

               gameActive = false;
               computeScrollLayout();
               // returnToSummary stays true only when no entry is a type-4 record with byte 20
               // equal to -1 and byte 16 equal to 0.
               if (statusVisible) {
                  boolean found = false;

                  for(int entry = 0; !found && entry < leftSoftkey; ++entry) {
                     byte[] record;
                     if ((record = MenuScreen.getMessage(recordFlags[entry]))[0] == 4
                        && record[20] == -1
                        && record[16] == 0) {
                        found = true;
                     }
                  }

                  statusVisible = !found;
               }

               findActiveEntry();
               // The next screen is chosen in order. With summaryActive set, it is 136. With a
               // player match, it is 256 for phase2 from 1 to 13 and 133 otherwise. With records,
               // the newest record whose byte 19 has a zero high nibble and that isRecordVisible
               // accepts decides the screen. Otherwise it is 134, or 136 when returnToSummary is
               // set.
               if (GameCanvas.summaryActive) {
                  statusVisible = true;
                  finishLevel();
                  onCommand(136);
               } else if (GameCanvas.playerMatchToday) {
                  if (!focusIndex) {
                     dispatchDefault(12, -1, -1, -1, -1);
                     dispatchDefault(25, -1, -1, -1, -1);
                  }

                  if (toolMode > 0 && toolMode < 14) {
                     statusVisible = true;
                     onCommand(256);
                  } else {
                     statusVisible = false;
                     onCommand(133);
                  }
               } else if (popupResult > 0) {
                  finishLevel();
                  boolean found = false;

                  for(int entry = popupResult - 1; !found && entry >= 0; --entry) {
                     if (((currentRecord = MenuScreen.getMessage(entry))[19]
                              & 240)
                           == 0
                        && isRecordVisible(currentRecord)) {
                        found = true;
                     }
                  }

                  boolean hasOpenRecord = found;
                  if (!statusVisible) {
                     if (hasOpenRecord && toolMode <= 0 && toolMode > 14) {
                        onCommand(133);
                     } else {
                        onCommand(134);
                     }
                  } else if (hasOpenRecord) {
                     onCommand(133);
                  } else {
                     onCommand(136);
                  }
               } else {
                  finishLevel();
                  if (!statusVisible) {
                     onCommand(134);
                  } else {
                     onCommand(136);
                  }
               }

               // Only this step clears eventsSuppressed and ends the busy state begun at the start
               // of each call.
               focusIndex = false;
               GameCanvas.searchNextSlot();
         }
      } catch (Exception e) {
         ;
      }

   }

   /**
    * Scans entries from the newest back to the oldest. A marker is derived from record type byte
    * 0, and the first record with a marker of 0 or more and byte 20 equal to -1 sets editMode and
    * its page. Type 4 reads the club id at offset 23 as an unsigned short. When nothing qualifies,
    * editMode stays false.
    */
   static void findActiveEntry() {
      editMode = false;
      if (popupResult > 0) {
         for(int entry = leftSoftkey - 1; entry >= 0; --entry) {
            if (recordFlags[entry] != -1) {
               byte[] record = MenuScreen.getMessage(recordFlags[entry]);
               byte marker = -1;
               switch(record[0]) {
                  case 2:
                     marker = record[9];
                     break;
                  case 3:
                     if (record[15] == 2) {
                        marker = 3;
                     }
                     break;
                  case 4:
                     int clubId = readShort(record, 23) & '\uffff';
                     if (record[16] == 0) {
                        if (clubId == GameCanvas.emptyCode) {
                           marker = 4;
                        }
                     } else if (clubId == GameCanvas.emptyCode) {
                        marker = -1;
                     }
                     break;
                  case 5:
                  case 116:
                     marker = record[9];
                     break;
                  case 8:
                     marker = 22;
               }

               if (marker >= 0 && record[20] == -1) {
                  editMode = true;
                  // Entries 0 to 6 map to page start 0. Later entries map to (entry + 1) / 7 * 7 -
                  // 1; for example, entry 9 gives 6 and entry 13 gives 13.
                  statusTimer = entry < 7 ? 0 : (entry + 1) / 7 * 7 - 1;
                  statusX = entry;
                  statusY = leftSoftkey;
                  return;
               }
            }
         }
      }

   }

   /**
    * On screen 134, sprite 7 is drawn at the origin. For an active panel, the page frame is drawn
    * while overlayTimer is running, unless altLayout is set, and the animation then steps forward.
    */
   private static void updateAnimation() {
      if (screenState == 134) {
         if (toolMode != 0 && screenState == 8192) {
            Painter.invalidate(0, 169, 45, 48);
         }

         GameCanvas.panels[7].drawFrame(graphics, 0, 0, 0, 0, 0, 0);
      }

      if (toolTarget != -1) {
         int delay;
         if (GameCanvas.overlayTimer > 0 && !toolLocked) {
            Painter view = GameCanvas.pageView;
            Graphics g = graphics;
            Painter target = view;
            if (view.animation != null) {
               target.animation.drawSequence(g, target.sequence, target.frame);
            }
         }

         Painter current = GameCanvas.pageView;
         current.finished = false;
         if (current.animation != null
            && (delay = current.animation.getFrameDelay(current.sequence, current.frame)) != 0) {
            ++current.frameTicks;
            if (delay <= current.frameTicks) {
               current.frameTicks = 0;
               ++current.frame;
               boolean wrapped = false;
               // Passing lastFrame always sets finished. If loopsLeft has run out, the frame holds
               // on the sequence's final frame. Otherwise it wraps to 0 and one loop is used up; a
               // loopsLeft of -1 loops forever.
               if (current.frame > current.lastFrame) {
                  if (current.loopsLeft != -1 && current.loopsLeft <= 0) {
                     current.frame = current.animation.getFrameCount(current.sequence) - 1;
                  } else {
                     current.frame = 0;
                     wrapped = true;
                  }

                  current.finished = true;
               }

               if (wrapped && current.loopsLeft != -1) {
                  --current.loopsLeft;
               }
            }
         }

         // Sequences 0, 7, 6 and 4 restart themselves through setSequence when they finish. Other
         // sequences stay on their final state.
         if (GameCanvas.pageView.finished) {
            if (GameCanvas.pageView.sequence == 0) {
               GameCanvas.pageView.setSequence(0);
            } else if (GameCanvas.pageView.sequence == 7) {
               GameCanvas.pageView.setSequence(7);
            } else if (GameCanvas.pageView.sequence == 6) {
               GameCanvas.pageView.setSequence(6);
            } else if (GameCanvas.pageView.sequence == 4) {
               GameCanvas.pageView.setSequence(4);
            }
         }
      }

   }

   /**
    * Maps panels 1 to 8 to sequences 0, 3, 2, 4, 1, 6, 7 and 5. Passing the current panel again
    * does nothing, so a running sequence is not restarted. Any other value sets currentPanel to
    * -1, which stops updateAnimation.
    */
   private static void setPanel(int panel) {
      if (panel != toolTarget) {
         switch(toolTarget = panel) {
            case 1:
               GameCanvas.pageView.setSequence(0);
               break;
            case 2:
               GameCanvas.pageView.setSequence(3);
               break;
            case 3:
               GameCanvas.pageView.setSequence(2);
               break;
            case 4:
               GameCanvas.pageView.setSequence(4);
               break;
            case 5:
               GameCanvas.pageView.setSequence(1);
               break;
            case 6:
               GameCanvas.pageView.setSequence(6);
               break;
            case 7:
               GameCanvas.pageView.setSequence(7);
               break;
            case 8:
               GameCanvas.pageView.setSequence(5);
               break;
            default:
               toolTarget = -1;
         }
      }

   }

    /**
     * Runs a level-select map screen and records the result of a finished match. Each frame,
     * updateLevelSelect first serves whichever modal state is set: the date page, the busy prompt, the
     * confirm box, the back message or the opening prompt. Otherwise it slides a cursor between level
     * positions, draws the labels and turns touches or direction keys into a 1-based level index, and
     * a release on a level sends a command for that index. finishLevel and resolveTurn write the
     * outcome into standings, counters, points and rank, handleTurnEnd moves the current competition
     * forward by type, and computeHint builds a pairing preview. All state is shared through static
     * fields here and on GameCanvas, so calls depend on those fields being set beforehand.
     */

    /**
     * Invalidates the screen areas around the old and new highlighted level so only those regions
     * repaint. delayTableB and delayTableC hold four values per level (x, y, w, h) at offset
     * (i-1)<<2; for example, level 3 reads entries 8 to 11.
     */
    private static void drawLevelMarker() {
        // Level 6's label box is invalidated on its own, sized to the text width plus 2 and 12
        // pixels high, starting 2 pixels above the label.
        if (selectedIndex > 0 && lastCursor == 6) {
            Painter.invalidate(iconOffsets[lastCursor - 1 << 1], iconOffsets[(lastCursor - 1 << 1) + 1] - 2, GameCanvas.measureWidth(GameCanvas.getString(toolTexts[lastCursor - 1]), 0) + 2, 12);
        }
        if (selectedIndex > 0) {
            // Tutorial steps 1 to 23 use table C; outside the tutorial table B is used, and only
            // once a previous cursor exists.
            if (tutorialStep < 24 && tutorialStep > 0) {
                if (shopBusy && lastCursor > 0) {
                    Painter.invalidate(LookupTables.delayTableC[lastCursor - 1 << 2], LookupTables.delayTableC[(lastCursor - 1 << 2) + 1], LookupTables.delayTableC[(lastCursor - 1 << 2) + 2], LookupTables.delayTableC[(lastCursor - 1 << 2) + 3]);
                }
                Painter.invalidate(LookupTables.delayTableC[selectedIndex - 1 << 2], LookupTables.delayTableC[(selectedIndex - 1 << 2) + 1], LookupTables.delayTableC[(selectedIndex - 1 << 2) + 2], LookupTables.delayTableC[(selectedIndex - 1 << 2) + 3]);
            } else if (lastCursor > 0) {
                if (shopBusy) {
                    Painter.invalidate(LookupTables.delayTableB[lastCursor - 1 << 2], LookupTables.delayTableB[(lastCursor - 1 << 2) + 1], LookupTables.delayTableB[(lastCursor - 1 << 2) + 2], LookupTables.delayTableB[(lastCursor - 1 << 2) + 3]);
                }
                Painter.invalidate(LookupTables.delayTableB[selectedIndex - 1 << 2], LookupTables.delayTableB[(selectedIndex - 1 << 2) + 1], LookupTables.delayTableB[(selectedIndex - 1 << 2) + 2], LookupTables.delayTableB[(selectedIndex - 1 << 2) + 3]);
            }
            shopBusy = false;
        }
    }

    private static void updateLevelSelect() {
        // Date page: a key with mask 256 or a release anywhere on the 320x240 screen closes it.
        // The early return keeps the map from running on this frame.
        if (statusVisible) {
            drawMenuBackground();
            drawMessage(966);
            dirtyFlags4 |= 8;
            drawLeaguePage(1, 1);
            if (GameCanvas.handleEvent(256) || GameCanvas.isPointerIn(0, 0, 320, 240) && GameCanvas.pointerReleased) {
                gameSpeed = 0;
                helpPage = -1;
                setPanel(selectedIndex);
                statusVisible = false;
                dirtyFlags4 |= 8;
                hintsEnabled = false;
            }
            return;
        }
        // The map runs unless the draft is finished or this is tutorial step 0 in game mode 6;
        // that case falls through to the opening prompt further down.
        if (!draftFinished && (tutorialStep != 0 || gameMode2 != 6)) {
            if (tutorialStep == 5) {
                tutorialStep = 6;
            }
            // Busy prompt: choice keeps the last option touched, and the answer is confirmed by
            // key 256 (unless confirmReleased) or a release over an option.
            if (busy) {
                showMessage(236, -1, 2);
                if ((GameCanvas.touchedIndex = GameCanvas.pickDialogButton(193, 120, 14, 120, GameCanvas.buttonY, 40)) >= 0 && gameSpeed != GameCanvas.touchedIndex) {
                    gameSpeed = GameCanvas.touchedIndex;
                }
                if (GameCanvas.handleEvent(256) && !canExit || GameCanvas.touchedIndex >= 0 && GameCanvas.pointerReleased) {
                    GameCanvas.keyState = 0;
                    GameCanvas.fullRepaint = true;
                    // Option 1 cancels the prompt and keeps the current level pending. Any other
                    // option prepares the game and then routes it three ways: setup without a
                    // running match, a running match, or the default command.
                    if (gameSpeed == 1) {
                        busy = false;
                        holdFlag = false;
                        promptVisible = true;
                        currentToolText = toolTexts[selectedIndex - 1];
                        currentToolIcon = toolIcons[selectedIndex - 1];
                        return;
                    }
                    GameCanvas.stopTrack();
                    if (GameCanvas.setupPending && !GameCanvas.matchRunning) {
                        onCommand(256);
                        return;
                    }
                    if (GameCanvas.matchRunning) {
                        finishLevel();
                        return;
                    }
                    onCommand(136);
                }
                return;
            }
            // Option 0 sets the game flags but leaves confirmOpen set, so the box stays up; any
            // other option closes it.
            if (confirmOpen) {
                drawMessageBox(238, 10, -1, 2);
                if ((GameCanvas.touchedIndex = GameCanvas.pickDialogButton(193, 120, 14, 120, GameCanvas.buttonY, 40)) >= 0 && gameSpeed != GameCanvas.touchedIndex) {
                    gameSpeed = GameCanvas.touchedIndex;
                }
                if (GameCanvas.handleEvent(256) && !canExit || GameCanvas.touchedIndex >= 0 && GameCanvas.pointerReleased) {
                    GameCanvas.keyState = 0;
                    GameCanvas.fullRepaint = true;
                    if (gameSpeed == 0) {
                        drawFrame = false;
                        gameActive = true;
                        focusIndex = true;
                        return;
                    }
                    confirmOpen = false;
                    dirtyFlags4 |= 8;
                    return;
                }
                return;
            }
            // The back message is confirmed by key 256 or a release inside the 120x40 button at x
            // 94.
            if (backRequested) {
                showMessage(9999, 1, 1);
                if (GameCanvas.handleEvent(256) || GameCanvas.isPointerIn(94, GameCanvas.buttonY, 120, 40) && GameCanvas.pointerReleased) {
                    backRequested = false;
                    onCommand(0);
                }
                return;
            }
            if (lastCursor == 0) {
                lastCursor = selectedIndex;
            }
            int savedLastCursor = lastCursor;
            int savedSelected = selectedIndex;
            if (selectedIndex <= 8) {
                // When no slide is under way, the cursor snaps to the exact position of the
                // selected level. This also corrects the rounding left by the halving steps below.
                if (!toolLocked) {
                    currentToolText = toolTexts[selectedIndex - 1];
                    currentToolIcon = toolIcons[selectedIndex - 1];
                    selectedSlot = 0;
                    cursorX = iconOffsets[selectedIndex - 1 << 1];
                    cursorY = iconOffsets[(selectedIndex - 1 << 1) + 1];
                    int selectedCopy = selectedIndex;
                    drawLevelMarker();
                } else {
                    // move the cursor halfway towards the new level each frame
                    cursorX += iconOffsets[selectedIndex - 1 << 1] - iconOffsets[lastCursor - 1 << 1] >> 1;
                    cursorY += iconOffsets[(selectedIndex - 1 << 1) + 1] - iconOffsets[(lastCursor - 1 << 1) + 1] >> 1;
                    // Two half-steps cover the whole distance. From x 40 to 120 the difference is
                    // 80, giving 40+40 = 120. An odd difference of 81 reaches only 80, and -81 >>
                    // 1 = -41 overshoots by one; the snap above fixes either case on the next
                    // frame.
                    if (++selectedSlot == 2) {
                        toolLocked = false;
                    }
                }
            }
            // Repaints only when the cursor moved or when level 8 or 9 is selected. The bottom
            // strip is invalidated only when bit 2 of dirtyFlags was set, and that bit is
            // consumed.
            if (cursorX != lastCursorX || cursorY != lastCursorY || selectedIndex == 9 || selectedIndex == 8) {
                if ((dirtyFlags4 & 2) != 0) {
                    dirtyFlags4 &= ~2;
                    Painter.invalidate(0, 182, 320, 43);
                    int lastCursorCopy = lastCursor;
                    drawLevelMarker();
                }
                lastCursorX = (short) cursorX;
                lastCursorY = (short) cursorY;
            }
            // These tutorial steps are the ones that force a selection further down, plus 12; they
            // invalidate the whole screen every frame.
            if (tutorialStep == 12 || tutorialStep == 1 || tutorialStep == 2 || tutorialStep == 3 || tutorialStep == 6 || tutorialStep == 7 || tutorialStep == 8 || tutorialStep == 9) {
                Painter.invalidate(0, 0, 320, 240);
            }
            // A release in the 25x25 top-left corner forces a full repaint, because the same tap
            // toggles altLayout below and every label changes.
            if (GameCanvas.isPointerIn(0, 0, 25, 25, true) && GameCanvas.pointerReleased) {
                Painter.invalidate(0, 0, 320, 240);
            }
            updateAnimation();
            GameCanvas.drawCells(GameCanvas.graphics, GameCanvas.emptyCode, 75, 54);
            if (!confirmOpen) {
                int selectedCopy = selectedIndex;
            }
            if (GameCanvas.showStatus) {
                GameCanvas.drawTextWidth(GameCanvas.graphics, GameCanvas.matchRunning ? GameCanvas.getString(231) : GameCanvas.getString(232), 2, 40, 0, 1, 2);
                // Difficulty 3 and 2 have their own strings; any other value uses the third.
                GameCanvas.drawTextWidth(GameCanvas.graphics, GameCanvas.difficulty == 3 ? GameCanvas.getString(233) : GameCanvas.difficulty == 2 ? GameCanvas.getString(234) : GameCanvas.getString(235), 120, 40, 0, 1, 1);
            }
            // Labels are drawn when no modal is open or labelsVisible is set. In altLayout each
            // name gets a filled box behind it; otherwise only the hovered name below is boxed.
            if (!confirmOpen && !backRequested || GameCanvas.labelsVisible) {
                currentToolIcon = toolIcons[selectedIndex - 1];
                if (GameCanvas.isPointerIn(0, 0, 25, 25, true) && GameCanvas.pointerReleased) {
                    buildAllowed = !buildAllowed;
                }
                for (int index = 0; index < toolTexts.length; index++) {
                    if (buildAllowed) {
                        GameCanvas.graphics.setColor(6250335);
                        Painter.invalidate(iconOffsets[index << 1] - 1, iconOffsets[(index << 1) + 1] - 3, GameCanvas.measureWidth(GameCanvas.getString(toolTexts[index]), 0) + 2, 12);
                        GameCanvas.drawFrame(iconOffsets[index << 1] - 1, iconOffsets[(index << 1) + 1] - 3, GameCanvas.measureWidth(GameCanvas.getString(toolTexts[index]), 0) + 2, 12, 6250335);
                        GameCanvas.drawTextWidth(GameCanvas.graphics, GameCanvas.getString(toolTexts[index]), iconOffsets[index << 1], iconOffsets[(index << 1) + 1], 0, 1, 3);
                    } else {
                        GameCanvas.drawTextWidth(GameCanvas.graphics, "", iconOffsets[index << 1], iconOffsets[(index << 1) + 1], 0, 1, 2);
                    }
                }
                // Boxes the name of the level under the pointer in the same colour as altLayout
                // uses.
                if (GameCanvas.touchedIndex > 0 && !buildAllowed) {
                    GameCanvas.graphics.setColor(6250335);
                    GameCanvas.drawFrame(iconOffsets[GameCanvas.touchedIndex - 1 << 1] - 1, iconOffsets[(GameCanvas.touchedIndex - 1 << 1) + 1] - 3, GameCanvas.measureWidth(GameCanvas.getString(toolTexts[GameCanvas.touchedIndex - 1]), 0) + 2, 12, 6250335);
                    GameCanvas.drawTextWidth(GameCanvas.graphics, GameCanvas.getString(toolTexts[GameCanvas.touchedIndex - 1]), iconOffsets[GameCanvas.touchedIndex - 1 << 1], iconOffsets[(GameCanvas.touchedIndex - 1 << 1) + 1], 0, 1, 3);
                }
            }
            // Dark title strip 15 pixels high, with the club's name on top of it.
            GameCanvas.drawFrame(0, 0, 320, 15, 4079167);
            GameCanvas.drawTextWidth(GameCanvas.graphics, GameCanvas.getCellName(GameCanvas.emptyCode), 178, 0, 0, 4, 3);
            GameCanvas.recordKeyPress();
            GameCanvas.unlockSequence();
            GameCanvas.drawHintBox();
            if (GameCanvas.debugEnabled) {
                GameCanvas.drawDebugInfo();
                GameCanvas.drawDebugGrid();
                GameCanvas.drawDebugTouches();
                GameCanvas.drawDebugTimers();
            }
            boolean coinModeCopy = responseReady;
            drawMessage(867);
            // Input is ignored while the cursor slides, except for selections 8 and above, which
            // have no slide.
            if (!toolLocked || selectedIndex >= 8) {
                // Adding one lines the touched region up with the 1-based level index; later on,
                // pressed > 0 means a level was hit.
                int pressed = GameCanvas.touchedIndex = GameCanvas.getTouchedRegion() + 1;
                // during the tutorial the highlighted level is forced by the current step
                if (tutorialStep > 0 && tutorialStep < 24) {
                    if (tutorialStep == 1) {
                        GameCanvas.touchedIndex = 2;
                    }
                    if (tutorialStep == 2) {
                        GameCanvas.touchedIndex = 3;
                    }
                    if (tutorialStep == 3) {
                        GameCanvas.touchedIndex = 1;
                    }
                    if (tutorialStep == 7) {
                        GameCanvas.touchedIndex = 4;
                    }
                    if (tutorialStep == 8) {
                        GameCanvas.touchedIndex = 5;
                    }
                    if (tutorialStep == 6) {
                        GameCanvas.touchedIndex = 8;
                    }
                    if (tutorialStep == 9) {
                        GameCanvas.touchedIndex = 6;
                    }
                }
                // A new selection records the old one as lastCursor for the slide. Old index 9 is
                // remapped to 1 so the slide starts from level 1's position.
                if (GameCanvas.touchedIndex > 0 && selectedIndex != GameCanvas.touchedIndex) {
                    if (lastCursor != selectedIndex) {
                        shopBusy = true;
                    }
                    if ((lastCursor = selectedIndex) == 9) {
                        lastCursor = 1;
                    }
                    selectedIndex = GameCanvas.touchedIndex;
                    toolLocked = true;
                    selectedSlot = 0;
                    setPanel(selectedIndex);
                }
                // setPanel is called every frame with the current selection, whether or not it
                // changed.
                setPanel(selectedIndex);
                // 85 is the union of the four key masks 1, 4, 16 and 64 tested below, so this
                // branch handles every direction key.
                if (GameCanvas.handleEvent(85)) {
                    dirtyFlags4 |= 2;
                    if (GameCanvas.handleEvent(1)) {
                        lastCursor = selectedIndex;
                        // Masks 1 and 16 move two entries, one row, through levelNeighbors and
                        // stop at the first row (0, 1) and last row (6, 7). From index 3, mask 1
                        // gives 1 and selects levelNeighbors[1].
                        if (categoryIndex != 0 && categoryIndex != 1) {
                            categoryIndex -= 2;
                        }
                        selectedIndex = categoryOrder[categoryIndex];
                        toolLocked = true;
                        selectedSlot = 0;
                    } else if (GameCanvas.handleEvent(16)) {
                        lastCursor = selectedIndex;
                        if (categoryIndex != 6 && categoryIndex != 7) {
                            categoryIndex += 2;
                        }
                        selectedIndex = categoryOrder[categoryIndex];
                        toolLocked = true;
                        selectedSlot = 0;
                    } else if (GameCanvas.handleEvent(64)) {
                        lastCursor = selectedIndex;
                        toolLocked = true;
                        selectedSlot = 0;
                        // Mask 64 moves from an odd entry to the even one beside it, and mask 4
                        // does the reverse. On the other parity only the slide flags are set and
                        // the selection stays.
                        if (categoryIndex % 2 == 1) {
                            categoryIndex--;
                            selectedIndex = categoryOrder[categoryIndex];
                        }
                    } else if (GameCanvas.handleEvent(4)) {
                        lastCursor = selectedIndex;
                        toolLocked = true;
                        selectedSlot = 0;
                        if (categoryIndex % 2 == 0) {
                            categoryIndex++;
                            selectedIndex = categoryOrder[categoryIndex];
                        }
                    }
                    // A 0 entry in levelNeighbors marks an empty spot, so the move is undone.
                    if (selectedIndex == 0) {
                        selectedIndex = lastCursor;
                    }
                    setPanel(selectedIndex);
                } else if (pressed > 0 && GameCanvas.pointerReleased) {
                    dirtyFlags4 |= 2;
                    switch (selectedIndex) {
                        case 1:
                            if (GameCanvas.setupPending && !GameCanvas.matchRunning) {
                                onCommand(256);
                                break;
                            }
                            holdFlag = false;
                            // autoPlay is set when the last menu choice was 1, or when key 256 is
                            // held and the busy prompt was not dismissed.
                            if (frameDelay == 1) {
                                holdFlag = true;
                            }
                            if (GameCanvas.handleEvent(256) && !promptVisible) {
                                holdFlag = true;
                            }
                            if (GameCanvas.setupPending && !GameCanvas.matchRunning) {
                                break;
                            }
                            if (GameCanvas.matchRunning) {
                                finishLevel();
                                break;
                            }
                            onCommand(136);
                            break;
                        case 2:
                            onCommand(1030);
                            break;
                        case 3:
                            onCommand(512);
                            break;
                        case 4:
                            onCommand(1037);
                            break;
                        case 5:
                            onCommand(8192);
                            break;
                        case 6:
                            // A started cup takes priority over a started league when syncing;
                            // with neither started the competition is reset. The 32-entry team
                            // order is then rebuilt.
                            if (GameCanvas.cupStarted) {
                                GameCanvas.chooseAction(false, 3);
                            } else if (GameCanvas.leagueStarted) {
                                GameCanvas.chooseAction(false, 2);
                            } else {
                                GameCanvas.clearScoreTable();
                            }
                            GameCanvas.findValueIndex(32, GameCanvas.boardCells);
                            onCommand(2055);
                            break;
                        case 7:
                            onCommand(16384);
                            break;
                        case 8:
                            onCommand(67108869);
                            break;
                        case 9:
                            // Opens the confirm box with option 1 preselected and hides the
                            // labels, so the confirm branch takes over on the next frame.
                            gameSpeed = 1;
                            GameCanvas.labelsVisible = false;
                            confirmOpen = true;
                            break;
                        default:
                            break;
                    }
                }
                // Any direction key clears held keys and the busy flag and makes the newly
                // selected level pending.
                if (GameCanvas.handleEvent(85)) {
                    GameCanvas.keyState = 0;
                    GameCanvas.fullRepaint = true;
                    busy = false;
                    currentToolText = toolTexts[selectedIndex - 1];
                    currentToolIcon = toolIcons[selectedIndex - 1];
                }
            }
            return;
        }
        // initCounter makes the choice reset happen only the first time the prompt is shown.
        if (tickCount == 0) {
            gameSpeed = 0;
            tickCount++;
        }
        tutorialStep = 0;
        frameDelay = -1;
        // Message 1073 is used for every game mode except 6, which uses 1074.
        drawMessageBox(gameMode2 != 6 ? 1073 : 1074, 10, -1, 2);
        loading = true;
        if ((GameCanvas.touchedIndex = GameCanvas.pickDialogButton(193, 120, 14, 120, GameCanvas.buttonY, 40)) >= 0 && GameCanvas.pointerReleased) {
            gameSpeed = GameCanvas.touchedIndex;
            draftFinished = false;
            dirtyFlags4 |= 8;
            // Picking option 1 resets gameMode to 0, so the map condition above no longer matches
            // mode 6.
            if (gameSpeed == 1) {
                gameMode2 = 0;
            }
        }
        // Releasing on option 0 with choice 0 advances the tutorial by one step, or jumps to step
        // 8 in mode 6.
        if (GameCanvas.touchedIndex == 0 && GameCanvas.pointerReleased) {
            if (gameSpeed == 0) {
                if (gameMode2 != 6) {
                    tutorialStep++;
                } else {
                    tutorialStep = 8;
                }
            }
            draftFinished = false;
            dirtyFlags4 |= 8;
            return;
        }
        if (GameCanvas.touchedIndex > 0 && GameCanvas.pointerReleased) {
            draftFinished = false;
        }
    }

    /**
     * Settles the current fixture after play. It marks the player's fixture slot, scores the match
     * through resolveTurn when a match is running and set up, or otherwise ends the turn through
     * handleTurnEnd, and then sends command 136.
     */
    private static void finishLevel() {
        if (GameCanvas.matchRunning || GameCanvas.difficulty2 == 2 && GameCanvas.phaseIndex <= 2) {
            resetCursor();
        }
        // Fixture results hold 32 entries per player slot and 4 per match slot; playerSlot 1 and
        // matchSlot 2 write index 32 + 8 = 40.
        GameCanvas.moveScores[(GameCanvas.playerSlot << 5) + 4 * GameCanvas.matchSlot] = -2;
        GameCanvas.resultsDirty = true;
        if (GameCanvas.matchRunning && GameCanvas.setupPending) {
            if (GameCanvas.currentCard != -1) {
                // skipUpdate is raised only for the resolveTurn call so that the handleTurnEnd
                // called inside it draws randomPick. randomPick and hoveredSlot are cleared first.
                tutorialEnabled = true;
                tutorialTarget = -1;
                hoveredSlot2 = -1;
                resolveTurn();
                tutorialEnabled = false;
            }
        } else if (!loadingDone) {
            handleTurnEnd(true);
        }
        onCommand(136);
        // Competition types 1 to 3 set their played flag at index type-1; types 0, 4 and 5 are
        // left out.
        if (GameCanvas.difficulty2 != 0 && GameCanvas.difficulty2 != 4 && GameCanvas.difficulty2 != 5) {
            GameCanvas.accentColors[GameCanvas.difficulty2 - 1] = 1;
        }
    }

    /**
     * Advances the active competition after a match. With commit set it first clears every pairing
     * to -1, then it prepares the next stage of the type: bracket for 3, group round or bracket
     * for 2, league for 1, a simulated friendly for 4.
     */
    private static void handleTurnEnd(boolean commit) {
        if (commit) {
            GameCanvas.fillBytes(GameCanvas.workBuffer, (byte) -1);
        }
        if (tutorialEnabled && GameCanvas.difficulty2 != 4) {
            // randomInt(0, 15) is drawn only while skipUpdate is raised and the type is not 4.
            tutorialTarget = GameCanvas.randomRange(0, 15);
        }
        if (GameCanvas.difficulty2 == 3) {
            GameCanvas.initScoreRows();
            GameCanvas.runRound(false);
            if (commit) {
                GameCanvas.chooseAction(true, 3);
                GameCanvas.copyBlockBuffer(GameCanvas.difficulty2, true, GameCanvas.rowsLeft);
                return;
            }
        } else if (GameCanvas.difficulty2 == 2) {
            // Rounds 0 to 2 of type 2 are played as group rounds and return early; later rounds
            // switch to the bracket.
            if (GameCanvas.rowsLeft <= 2) {
                GameCanvas.updateCardLayout(GameCanvas.rowsLeft, commit);
                return;
            }
            GameCanvas.initScoreRows();
            GameCanvas.runRound(true);
            if (commit) {
                GameCanvas.chooseAction(true, 2);
                GameCanvas.copyBlockBuffer(GameCanvas.difficulty2, true, GameCanvas.rowsLeft);
                return;
            }
        } else {
            if (GameCanvas.difficulty2 == 1) {
                GameCanvas.initScoreRows();
                GameCanvas.computeScores(false);
                return;
            }
            // A friendly is simulated only when friendlyLocked is clear, after friendlyState is
            // reset.
            if (GameCanvas.difficulty2 == 4 && !GameCanvas.friendlyLocked) {
                GameCanvas.friendlyState = 0;
                GameCanvas.matchCells(0, 1, false, false, false, -1);
            }
        }
    }

    /**
     * Scores one finished match. It sets matchOutcome from the player's choices, simulates the
     * match, updates standings and statistics, awards points and rank, records progress, and may
     * preload the next fixtures before sending command 136.
     */
    static void resolveTurn() {
        GameCanvas.resultsDirty = true;
        // A higher first-row value is a home win (3) when the player is home and a loss (1) when
        // away, and the reverse when it is lower; equal values give 2.
        if (statHistory[0][0] != statHistory[1][0]) {
            if (statHistory[0][0] > statHistory[1][0]) {
                if (GameCanvas.playerFirst) {
                    GameCanvas.matchOutcome = 3;
                } else {
                    GameCanvas.matchOutcome = 1;
                }
            } else if (GameCanvas.playerFirst) {
                GameCanvas.matchOutcome = 1;
            } else {
                GameCanvas.matchOutcome = 3;
            }
        } else if (statHistory[0][0] == statHistory[1][0]) {
            GameCanvas.matchOutcome = 2;
        }
        // from is always the home side and to the away side, whichever of them the player
        // controls.
        int from = GameCanvas.playerFirst ? GameCanvas.currentCard : GameCanvas.opponentTeam;
        int to = GameCanvas.playerFirst ? GameCanvas.opponentTeam : GameCanvas.currentCard;
        // high nibble and low nibble of the simulated result are stored separately
        byte packed;
        // simulateMatch packs two values into one byte: the high nibble becomes aggregateResult
        // and the low nibble the outcome. For example, 0x23 gives aggregate 2 and outcome 3.
        GameCanvas.moveResult = ((packed = GameCanvas.matchCells(from, to, true, true, true, GameCanvas.seasonIndex - 1)) & 0xf0) >> 4;
        int outcome = packed & 0xf;
        // Outcome 3 counts in column 2 for from and column 4 for to, outcome 1 the other way
        // round, and a draw counts in column 3 for both; column 1 gets 3 points for a win and 1
        // each for a draw.
        GameCanvas.cardRankTable[from][5 - outcome]++;
        GameCanvas.cardRankTable[to][outcome + 1]++;
        if (outcome == 3) {
            GameCanvas.cardRankTable[from][1] += 3;
        } else if (outcome == 2) {
            GameCanvas.cardRankTable[from][1]++;
            GameCanvas.cardRankTable[to][1]++;
        } else {
            GameCanvas.cardRankTable[to][1] += 3;
        }
        // In group rounds 0 to 2 of type 2 the aggregate is replaced by the plain outcome.
        if (GameCanvas.difficulty2 == 2 && GameCanvas.rowsLeft <= 2) {
            GameCanvas.moveResult = outcome;
        }
        // The turn is ended without commit, so the pairings are not cleared here.
        handleTurnEnd(false);
        if (GameCanvas.difficulty2 == 3 && GameCanvas.flagZ && GameCanvas.rowsLeft == 5 && !GameCanvas.resultPending) {
            GameCanvas.buildPairTable();
        }
        // Results are turned to the player's view: away values become 4 - x, swapping 3 and 1 and
        // keeping 2. side is 0 at home and 1 away, or 2 for friendlies, group stage and cup round
        // 12.
        int adjOutcome = outcome;
        int side = 1;
        int adjBz = GameCanvas.moveResult;
        if (GameCanvas.playerFirst) {
            side = 0;
        } else {
            adjOutcome = 3 - adjOutcome + 1;
            adjBz = 3 - GameCanvas.moveResult + 1;
        }
        if (GameCanvas.difficulty2 == 4 || GameCanvas.difficulty2 == 2 && GameCanvas.stageLevel <= 2 || GameCanvas.difficulty2 == 3 && GameCanvas.rowsLeft == 12) {
            side = 2;
        }
        // Three counters per side; an away win (side 1, adjOutcome 3) goes to index 3, and the
        // range is 0 to 8.
        GameCanvas.pairCounts[side * 3 + 3 - adjOutcome]++;
        int screen = GameCanvas.difficulty2;
        // altFlag is set for odd cup levels below 10, and type 1 then uses point column 0, as type
        // 5 always does.
        int altFlag = (GameCanvas.levelA & 1) != 0 && GameCanvas.levelA < 10 ? 1 : 0;
        if (GameCanvas.difficulty2 == 1 && altFlag != 0) {
            screen = 0;
        }
        if (screen == 5) {
            screen = 0;
        }
        // pointTable has 5 columns per outcome row; screen 2 with adjOutcome 1 reads index 2 + 2*5
        // = 12.
        GameCanvas.cursorPos += GameCanvas.pointTable[screen + (3 - adjOutcome) * 5];
        if (GameCanvas.difficulty2 == 1) {
            byte[] levelBytes = GameScreen.expandBytes(GameCanvas.cellCount, 0);
            // Finds the player's team in the expanded group order and stores its slot as the final
            // and per-round placing.
            for (int slot = 0; slot < levelBytes.length; slot++) {
                if (levelBytes[slot] == GameCanvas.currentCard) {
                    GameCanvas.moveLog[0] = (byte) slot;
                    GameCanvas.hintBuffer[GameCanvas.rowsLeft] = (byte) slot;
                    break;
                }
            }
            // The season-end test compares progress[0] with ((teamsPerLevel - 1) << 1) - 1; with 4
            // teams that is (3 << 1) - 1 = 5.
            if (GameCanvas.gameDataB[0] == (GameCanvas.teamsPerLevel[GameCanvas.levelA] - 1 << 1) - 1) {
                if (GameCanvas.hintBuffer[GameCanvas.rowsLeft] == 0) {
                    musicEnabled = true;
                    int activeCount;
                    // The two dispatch codes are offset by the active slot count; 3 active slots
                    // give 53 and 577.
                    dispatchWithOffsets((activeCount = countActiveSlots()) + 51 - 1, activeCount + 575 - 1, -1, -1, -1, -1, -1, -1, -1, GameCanvas.seasonIndex);
                    GameCanvas.trophyWon = true;
                    GameCanvas.bonusBytes[GameCanvas.difficulty2 - 1 << 1]++;
                } else if (GameCanvas.hintBuffer[GameCanvas.rowsLeft] == 1) {
                    GameCanvas.bonusBytes[(GameCanvas.difficulty2 - 1 << 1) + 1]++;
                }
                if (GameCanvas.levelA < 10) {
                    // Without altFlag the last three teams in the group order (with 8 teams,
                    // positions 7, 6, 5) are sent with code 19; with altFlag the first three are
                    // sent with code 18.
                    for (int slot = 0; slot < 3; slot++) {
                        if (altFlag == 0) {
                            dispatchDefault(19, GameCanvas.boardCells[levelBytes[GameCanvas.teamsPerLevel[GameCanvas.levelA] - 1 - slot]], 0, -1, -1);
                        } else {
                            dispatchDefault(18, GameCanvas.boardCells[levelBytes[slot]], 1, -1, -1);
                        }
                    }
                }
            }
        } else if (GameCanvas.difficulty2 == 2 && GameCanvas.rowsLeft == 10 || GameCanvas.difficulty2 == 4 || GameCanvas.difficulty2 == 3 && GameCanvas.rowsLeft == 12) {
            // In a final round, only an aggregate of 3 from the player's view counts as the win
            // and earns the bonus points and achievement.
            if (adjBz == 3) {
                GameCanvas.moveLog[GameCanvas.difficulty2 - 1] = 1;
                GameCanvas.cursorPos += GameCanvas.finalBonus[screen + 8];
                GameCanvas.bonusBytes[GameCanvas.difficulty2 - 1 << 1]++;
                musicEnabled = true;
                int activeCount;
                dispatchWithOffsets((activeCount = countActiveSlots()) + 51 - 1, activeCount + 575 - 1, -1, -1, -1, -1, -1, -1, -1, GameCanvas.seasonIndex);
            } else {
                GameCanvas.bonusBytes[(GameCanvas.difficulty2 - 1 << 1) + 1]++;
            }
        }
        GameCanvas.updateMoveLog(adjBz);
        byte prevFlag = GameCanvas.rankLevel;
        // Rank becomes the highest slot, searching down from 4, whose threshold the total strictly
        // exceeds. If none is exceeded the old rank is kept.
        for (int slot = 4; slot >= 0; slot--) {
            if (GameCanvas.cursorPos > GameCanvas.rankThresholds[slot]) {
                GameCanvas.rankLevel = (byte) slot;
                break;
            }
        }
        if (GameCanvas.difficulty2 != 5 && GameCanvas.difficulty2 != 4) {
            GameCanvas.chooseAction(true, GameCanvas.difficulty2);
            GameCanvas.accentColors[GameCanvas.difficulty2 - 1] = 1;
        }
        if (GameCanvas.difficulty2 == 1 && GameCanvas.leagueUnlocked == 0) {
            GameCanvas.leagueUnlocked = 1;
        }
        GameCanvas.lastCompetition = GameCanvas.difficulty2;
        GameCanvas.lastRound = GameCanvas.rowsLeft;
        // Friendlies always record round 0 as the last round.
        if (GameCanvas.difficulty2 == 4) {
            GameCanvas.lastRound = 0;
        }
        if (GameCanvas.difficulty2 != 0 && GameCanvas.difficulty2 != 5 && GameCanvas.difficulty2 != 4) {
            GameCanvas.copyBlockBuffer(GameCanvas.lastCompetition, true, GameCanvas.lastRound);
        }
        // The pairings are backed up here and restored at the end, so anything the fixture loading
        // below writes into them is undone.
        System.arraycopy(GameCanvas.workBuffer, 0, GameCanvas.tableK, 0, 64);
        if (GameCanvas.difficulty2 == 2 && GameCanvas.rowsLeft < 10 && GameCanvas.rowsLeft >= 0 || GameCanvas.difficulty2 == 3 && GameCanvas.rowsLeft < 12) {
            if (GameCanvas.difficulty2 == 2) {
                if (GameCanvas.leagueInProgress) {
                    // cupLevel >> 1 picks the group tier used to decide which phase loads group
                    // fixtures. A level of 10 or more uses cupLevel - 5 instead, so 7 gives 3 and
                    // 11 gives 6.
                    if (GameCanvas.phaseIndex == 2 && GameCanvas.levelA >> 1 <= 2 || GameCanvas.phaseIndex == 1 && GameCanvas.levelA >> 1 > 2) {
                        if (GameCanvas.levelA < 10) {
                            GameCanvas.copyBlockValues(GameCanvas.boardCells, GameCanvas.levelA >> 1, false);
                        } else {
                            GameCanvas.copyBlockValues(GameCanvas.boardCells, GameCanvas.levelA - 5, false);
                        }
                        GameCanvas.computeHandScores(3, true, GameCanvas.boardCells);
                    } else if (GameCanvas.useFixedPairing) {
                        GameCanvas.computeHandScores(GameCanvas.gameDataA[1] + 1, true, GameCanvas.boardCells);
                    } else if (GameCanvas.phaseIndex >= 0 && (GameCanvas.phaseIndex < 2 && GameCanvas.levelA >> 1 <= 2 || GameCanvas.phaseIndex <= 0 && GameCanvas.levelA >> 1 > 2)) {
                        computeHint();
                        // computeHint saved currentTeam into savedTeam on entry; copying it back
                        // undoes any change its setup calls made.
                        GameCanvas.currentCard = GameCanvas.savedTeam;
                    }
                }
            } else if (GameCanvas.canMatch) {
                if (GameCanvas.rowsLeft == 5) {
                    GameCanvas.computeHandScores(3, false, GameCanvas.boardCells);
                } else if (GameCanvas.useFixedPairing) {
                    GameCanvas.computeHandScores(GameCanvas.gameDataA[2] + 1, false, GameCanvas.boardCells);
                } else if (GameCanvas.rowsLeft < 5) {
                    // Teams are grouped in fours, so team 13 is in group 3.
                    slotGroup = GameCanvas.currentCard >> 2;
                    byte[] levelBytes = GameScreen.expandBytes(4, slotGroup);
                    for (int slot = 0; slot < 4; slot++) {
                        levelBytes[slot] = (byte) slot;
                    }
                    for (int slot = 0; slot < 4; slot++) {
                        int currentAy = GameCanvas.currentCard;
                        int currentCh = slotGroup;
                    }
                }
            }
        }
        System.arraycopy(GameCanvas.tableK, 0, GameCanvas.workBuffer, 0, 64);
        onCommand(136);
    }

    /** Counts the results of competitions 2 to 4 holding an odd value other than -1. */
    private static int countActiveSlots() {
        int count = 0;
        for (int slot = 2; slot <= 4; slot++) {
            // -1 is odd in two's complement, so it needs its own exclusion.
            if ((GameCanvas.moveLog[slot - 1] & 1) != 0 && GameCanvas.moveLog[slot - 1] != -1) {
                count++;
            }
        }
        return count;
    }

    /**
     * True when the history holds a record of the team (unsigned short at 1) about the player
     * (short at 3) that is still open: kinds 1 and 4 always, 2 and 5 with byte 9 set to 1, 3 and 6
     * with byte 15 set to 1.
     */
    private static boolean isCardUsable(int team, int player) {
        for (int i = 0; i < recordStoreSize; ++i) {
            byte[] record;
            int kind;
            if ((kind = (record = getMessage(i))[0]) <= 0 || team != (GameCanvas.readShort(record, 1) & 65535) || player != GameCanvas.readShort(record, 3)) continue;
            if (kind == 1) {
                return true;
            }
            if (kind == 3 && record[15] == 1) {
                return true;
            }
            if (kind == 2 && record[9] == 1) {
                return true;
            }
            if (kind == 4) {
                return true;
            }
            if (kind == 5 && record[9] == 1) {
                return true;
            }
            if (kind != 6 || record[15] != 1) continue;
            return true;
        }
        return false;
    }

    /**
     * Record 1 of store "minfo" is 60 bytes long. It holds both names' byte lengths, then both
     * names as big-endian UTF-16 pairs, then five bytes at base = 2 + nameLen1 + nameLen2.
     */
    static void syncInfoRecord(boolean save, boolean openOnly) {
        // Any exception is swallowed, so a failed save or load is silent.
        try {
            RecordStore db = RecordStore.openRecordStore("minfo", true);
            int nameLen1;
            int nameLen2;
            if (save) {
                nameLen1 = dateParts[0].toCharArray().length << 1;
                nameLen2 = dateParts[1].toCharArray().length << 1;
                GameCanvas.cachedBytes = new byte[60];
                GameCanvas.cachedBytes[0] = (byte) nameLen1;
                GameCanvas.cachedBytes[1] = (byte) nameLen2;
                for (int i = 0; i < nameLen1 >> 1; i++) {
                    GameCanvas.cachedBytes[2 + (i << 1)] = (byte) (dateParts[0].charAt(i) >> 8);
                    GameCanvas.cachedBytes[2 + (i << 1) + 1] = (byte) dateParts[0].charAt(i);
                }
                for (int i = 0; i < nameLen2 >> 1; i++) {
                    GameCanvas.cachedBytes[2 + (i << 1) + nameLen1] = (byte) (dateParts[1].charAt(i) >> 8);
                    GameCanvas.cachedBytes[2 + (i << 1) + 1 + nameLen1] = (byte) dateParts[1].charAt(i);
                }
                // Only the two choice bytes are written after the names; base to base + 2 stay 0.
                GameCanvas.cachedBytes[2 + nameLen1 + nameLen2 + 3] = (byte) blankCount;
                GameCanvas.cachedBytes[2 + nameLen1 + nameLen2 + 4] = (byte) nationChoice;
                if (db.getNumRecords() <= 0) {
                    db.addRecord(GameCanvas.cachedBytes, 0, 60);
                }
                db.setRecord(1, GameCanvas.cachedBytes, 0, 60);
            } else if (!openOnly) {
                GameCanvas.cachedBytes = new byte[60];
                db.getRecord(1, GameCanvas.cachedBytes, 0);
                nameLen1 = GameCanvas.cachedBytes[0];
                nameLen2 = GameCanvas.cachedBytes[1];
                char[] chars1 = new char[nameLen1 >> 1];
                for (int i = 0; i < nameLen1 >> 1; i++) {
                    chars1[i] = (char) (GameCanvas.cachedBytes[2 + (i << 1)] << 8 | GameCanvas.cachedBytes[2 + (i << 1) + 1] & 0xff);
                }
                dateParts[0] = new String(chars1);
                char[] chars2 = new char[nameLen2 >> 1];
                for (int i = 0; i < nameLen2 >> 1; i++) {
                    chars2[i] = (char) (GameCanvas.cachedBytes[2 + (i << 1) + nameLen1] << 8 | GameCanvas.cachedBytes[2 + (i << 1) + 1 + nameLen1] & 0xff);
                }
                dateParts[1] = new String(chars2);
                // The year is 1947 plus the stored byte; the next two bytes are one less than
                // shown and padded to two digits.
                dateParts[2] = (1947 + GameCanvas.cachedBytes[2 + nameLen1 + nameLen2]) + "";
                String d = (GameCanvas.cachedBytes[2 + nameLen1 + nameLen2 + 1] + 1) + "";
                if (d.length() == 1) {
                    d = "0" + d;
                }
                dateParts[3] = d;
                d = (GameCanvas.cachedBytes[2 + nameLen1 + nameLen2 + 2] + 1) + "";
                if (d.length() == 1) {
                    d = "0" + d;
                }
                dateParts[4] = d;
                dateParts[6] = GameCanvas.getString(helpTexts[GameCanvas.cachedBytes[2 + nameLen1 + nameLen2 + 3]]);
                dateParts[5] = GameCanvas.getString(menuOrderTexts[GameCanvas.cachedBytes[2 + nameLen1 + nameLen2 + 4]]);
                blankCount = GameCanvas.cachedBytes[2 + nameLen1 + nameLen2 + 3];
                nationChoice = GameCanvas.cachedBytes[2 + nameLen1 + nameLen2 + 4];
            }
            db.closeRecordStore();
            GameCanvas.cachedBytes = null;
        } catch (Exception e) {
        }
    }

    /**
     * Builds a preview of the player's next opponent. It saves pairings and currentTeam, sets up
     * row slots for the next phase, drops any cached preview, rebuilds the 32-entry group order,
     * fills matchTeams from a fresh pairing, and restores the pairings.
     */
    public static void computeHint() {
        System.arraycopy(GameCanvas.workBuffer, 0, GameCanvas.tableK, 0, 64);
        GameCanvas.savedTeam = GameCanvas.currentCard;
        prepareSelection(GameCanvas.phaseIndex + 1, false);
        if (GameCanvas.workFirst != null) {
            GameCanvas.workFirst = null;
            GameCanvas.workSecond = null;
            GameCanvas.workThird = null;
        }
        GameCanvas.findValueIndex(32, GameCanvas.boardCells);
        // With no current team it returns before the pairings are rewritten here.
        if (GameCanvas.currentCard == -1) {
            return;
        }
        short pairedIndex = -1;
        for (int idx = 0; idx < 64; idx++) {
            GameCanvas.workBuffer[idx] = -1;
        }
        // pair the first half of the teams with the second half in reverse order
        for (int idx = 0; idx < GameCanvas.cellCount >> 1; idx++) {
            GameCanvas.workBuffer[idx << 2] = (byte) (idx % GameCanvas.cellCount);
            GameCanvas.workBuffer[(idx << 2) + 1] = (byte) (GameCanvas.cellCount - idx - 1);
            if (GameCanvas.workBuffer[idx << 2] == GameCanvas.currentCard) {
                pairedIndex = (short) GameCanvas.workBuffer[(idx << 2) + 1];
            } else if (GameCanvas.currentCard == GameCanvas.workBuffer[(idx << 2) + 1]) {
                pairedIndex = (short) GameCanvas.workBuffer[idx << 2];
            }
        }
        // With an odd count the middle team has no pair (teams 2 of 5), so pairedIndex stays -1
        // and matchTeams is left unchanged.
        if (pairedIndex >= 0) {
            GameCanvas.matchTeams[0] = GameCanvas.boardCells[GameCanvas.currentCard];
            GameCanvas.matchTeams[1] = GameCanvas.boardCells[pairedIndex];
        }
        // Only matchTeams, groupOrder and savedTeam keep their new values; the pairing table goes
        // back to the copy taken on entry.
        System.arraycopy(GameCanvas.tableK, 0, GameCanvas.workBuffer, 0, 64);
    }

    /**
     * Runs several menu screens on a static, frame-driven canvas: a paged grid of entries, a
     * three-option list, a profile entry form with a review list, and a two-table info page. Each
     * frame, processScreenInput branches on screenState, reads touch and key state, moves a cursor and
     * turns keys into numeric commands through onCommand, while the draw methods both paint and handle
     * input for their own screens. All state lives in static fields shared across frames, so fields
     * such as lastCursor, lastSlotIndex and loaderDone hold the previous frame's value and drive
     * partial redraws through Painter.markDirty and the dirtyFlags bits. The form writes its texts
     * into defaultDateParts, which drawFieldList later reads back for display.
     */

    /**
     * Handles one frame of input for the screen named by screenState, updating cursor, paging and
     * dirty areas and turning confirm and back keys into onCommand calls; other states return
     * without doing anything.
     */
    private static void processScreenInput() {
        // --- Handle pending auto-advance from previous state ---
        if (toolMode == 9) {
            toolMode = 10;
            gameMode = 9;
        }

        switch (screenState) {
        case 2051: {
            if (dirtyFlags2 != 0) {
                if ((dirtyFlags2 & 0x02) != 0) {
                    // The 0x02 bit, set after a confirm, repaints the whole current cell (160 by
                    // 71, two columns per row) and is then cleared so the repaint happens once.
                    Painter.invalidate(0 + (GameCanvas.scoreLeft % 2) * 160, 58 + (GameCanvas.scoreLeft / 2) * 71, 160, 71);
                }
                dirtyFlags2 &= ~0x02;
            }

            // Moving past the last cell scrolls the grid by three entries
            while (GameCanvas.scoreLeft >= 4) {
                // At page 11 with an offset of 5 or more, forward scrolling stops and the previous
                // cursor is restored.
                if (GameCanvas.currentPage == 11 && pageOffset >= 5) {
                    GameCanvas.scoreLeft = lastCursor;
                    continue;
                }
                // Example: page 0, offset 6, cursor 4 gives offset 9, which wraps to offset 0 on
                // page 1 with cursor 1.
                pageOffset += 3;
                GameCanvas.scoreLeft -= 3;
                if (pageOffset >= 8) {
                    pageOffset = 0;
                    GameCanvas.currentPage++;
                }
            }

            // Scrolling back mirrors this: page 2, offset 0, cursor -1 becomes offset -3, wrapped
            // to offset 6 on page 1 with cursor 2; at page 0 offset 0 the cursor just returns to
            // lastCursor.
            if (GameCanvas.scoreLeft < 0) {
                if (GameCanvas.currentPage == 0 && pageOffset == 0) {
                    GameCanvas.scoreLeft = lastCursor;
                } else {
                    pageOffset -= 3;
                    GameCanvas.scoreLeft += 3;
                    if (pageOffset < 0) {
                        pageOffset = 6;
                        GameCanvas.currentPage--;
                    }
                }
            }

            // Cell interiors are inset by one pixel so their borders stay; both the newly and the
            // previously selected cell are repainted, plus the strip at y 25.
            if (lastCursor != GameCanvas.scoreLeft) {
                Painter.invalidate(0 + (GameCanvas.scoreLeft % 2) * 160 + 1, 58 + (GameCanvas.scoreLeft / 2) * 71 + 1, 159, 70);
                Painter.invalidate(0 + (lastCursor % 2) * 160 + 1, 58 + (lastCursor / 2) * 71 + 1, 159, 70);
                Painter.invalidate(0, 25, 230, 10);
            }

            // Must come after the comparison above, otherwise the old cell would never be
            // repainted.
            lastCursor = GameCanvas.scoreLeft;

            handleKeyAction(1, false);

            GameCanvas.shownPageIndex = GameCanvas.currentPage;

            if (GameCanvas.scoreLeft + pageOffset < 3) {
            }

            if (GameCanvas.scoreLeft + pageOffset >= 4) {
            }

            // Refreshes the page data and the preview for the cell under the cursor every frame,
            // after scrolling has settled the page.
            GameCanvas.decodeBlock(GameCanvas.currentPage, teamIndex, true, false);
            GameCanvas.drawMonthPanel(GameCanvas.scoreLeft, GameCanvas.currentPage);

            if (!GameCanvas.pickMode && !GameCanvas.browseMode) {
                keyPressCount = 1;
            }

            // The upper row hit test gives 0 or 1; a lower row hit adds 2, so touched cells are
            // numbered row-major like the cursor, 0 to 3.
            GameCanvas.touchedIndex = GameCanvas.pickDialogButton(0, 160, 160, 160, 55, 65);
            int lowerHit;
            if ((lowerHit = GameCanvas.pickDialogButton(0, 160, 160, 160, 120, 65)) >= 0) {
                GameCanvas.touchedIndex = lowerHit + 2;
            }
            if (GameCanvas.touchedIndex >= 0) {
                GameCanvas.scoreLeft = GameCanvas.touchedIndex;
            }
            if (GameCanvas.touchedIndex >= 0) {
                dirtyFlags2 |= 0x08;
            }

            // Bits 1 and 16 move by a whole step of three entries; an out-of-range cursor is
            // folded into page and offset by the scroll code on the next frame.
            if (GameCanvas.handleEvent(1)) {
                GameCanvas.scoreLeft -= 3;
                dirtyFlags2 |= 0x08;
            } else if (GameCanvas.handleEvent(16)) {
                GameCanvas.scoreLeft += 3;
                dirtyFlags2 |= 0x08;
            }

            // Sideways keys move by one and end the frame early, so they cannot also confirm in
            // the same frame.
            if (GameCanvas.handleEvent(64)) {
                dirtyFlags2 |= 0x08;
                if (--GameCanvas.scoreLeft >= 5 || GameCanvas.scoreLeft == 4) {
                }
                if (GameCanvas.scoreLeft <= 0 || GameCanvas.scoreLeft == 1) {
                }
                dirtyFlags2 |= 0x08;
                return;
            }
            if (GameCanvas.handleEvent(4)) {
                dirtyFlags2 |= 0x08;
                GameCanvas.scoreLeft++;
                dirtyFlags2 |= 0x08;
                return;
            }
            // With neither confirm key down, only the back key (4096) is handled, and it restores
            // the saved team, page and entry when cursorZone is set.
            if (!GameCanvas.handleEvent(256) && !GameCanvas.handleEvent(8192)) {
                if (GameCanvas.handleEvent(4096)) {
                    drawBackground = false;
                    onCommand(512);
                    if (activeMode != -1) {
                        GameCanvas.buildGrid(teamIndex, true, false);
                        GameCanvas.decodeBlock(GameCanvas.savedPage, teamIndex, false, false);
                        GameCanvas.setSlot(savedEntry % 8, false, GameCanvas.savedPage, 0, -1);
                        GameCanvas.findValueIndex(32, GameCanvas.boardCells);
                    }
                    GameCanvas.scoreLeft = 0;
                }
                return;
            }

            GameCanvas.touchedIndex = -1;

            // The absolute entry is offset plus cursor; if it reaches 8 it belongs to the next
            // page, e.g. offset 6 and cursor 3 give entry 1 of page + 1.
            if (GameCanvas.browseMode) {
                int hRow = GameCanvas.currentPage;
                int nAf;
                if (pageOffset + GameCanvas.scoreLeft >= 8) {
                    nAf = pageOffset + GameCanvas.scoreLeft - 8;
                    hRow++;
                } else {
                    nAf = GameCanvas.scoreLeft + pageOffset;
                }

                GameCanvas.decodeBlock(hRow, teamIndex, false, false);
                GameCanvas.setSlot(nAf, true, hRow, 2, -1);

                drawBackground = true;
                GameCanvas.savedCursor = GameCanvas.scoreLeft;
                onCommand(4194306);
                // pendingValue is read and zeroed before awardsAction, so the same value is not
                // passed twice.
                int tmpF = GameCanvas.pendingValue;
                GameCanvas.pendingValue = 0;

                // The entry id is page times 8 plus entry plus 1, so page 2, entry 1 gives 18.
                changeRound(true, (hRow << 3) + nAf + 1, tmpF, true);
            } else if (GameCanvas.pickMode) {
                // Unlike browse mode, this does not carry into the next page.
                GameCanvas.pickedEntry = pageOffset + GameCanvas.scoreLeft;
                GameCanvas.swapMode = true;
                cacheEnabled = true;
                scrollSpeed = 0;
                MenuScreen.tickCount = 0;
                onCommand(132);
            }

            // Requests a full repaint of the current cell on the next frame through the check at
            // the top of this case.
            dirtyFlags2 |= 0x02;
            return;
        }
        case 2053:
            return;
        case 2055: {
            if (toolMode == 9) {
                toolMode = 10;
            }

            if (toolMode != 0) {
                Painter.invalidate(0, 169, 45, 70);
            }

            handleKeyAction(95, true);

            int[] ids2055 = new int[] {
                    106, 110, 111
            };
            // Without a touch the highlight is cleared before drawing; the navigate call below
            // then reapplies key movement over the three rows.
            if (GameCanvas.touchedIndex < 0) {
                selectedIndex = -1;
            }
            drawOptionList(ids2055, 0x61, 0x43, 45, 3);
            int previousIndex = selectedIndex;

            // The list's vertical position comes from scratchInts[2] and the row spacing from
            // firstRowIndex, so the hit areas follow the layout drawOptionList produced.
            if ((GameCanvas.touchedIndex = GameCanvas.pickListRow(0x4d, panelWidths[2] - 3 - (lastKey -
                    16) / 2, 0xA6, lastKey / 2, lastKey, 3)) >= 0) {
                if (selectedIndex != GameCanvas.touchedIndex) {
                    selectedIndex = GameCanvas.touchedIndex;
                }
            }

            drawMessage(1124);

            selectedIndex = GameCanvas.advanceCursor(1, 0x10, selectedIndex, 3, true);

            // Only a released touch on a row acts; keys alone change the highlight but dispatch
            // nothing here.
            if (GameCanvas.touchedIndex >= 0 && GameCanvas.pointerReleased) {
                // --- Selection action ---
                cacheEnabled = true;
                scrollOffset = 0;
                lastCursor = 0;
                // Each row maps to its own command; rows 1 and 2 reset fewer positions than row 0.
                switch (selectedIndex) {
                case 0:
                    GameCanvas.scoreLeft = 0;
                    GameCanvas.subCursor = 0;
                    onCommand(4194304);
                    return;
                case 1:
                    GameCanvas.subCursor = 0;
                    onCommand(4194306);
                    return;
                case 2:
                    GameCanvas.listTop = 0;
                    GameCanvas.listPos = 0;
                    GameCanvas.subCursor = 0;
                    onCommand(4194307);
                    break;
                default:
                    break;
                }
                return;
            }
            if (GameCanvas.handleEvent(4096)) {
                if (activeMode != -1) {
                    openMainMenu();
                } else {
                    onCommand(134);
                }
                GameCanvas.scoreLeft = 0;
                scrollOffset = 0;
            }
            break;
        }
        default:
            break;
        }
    }

    /**
     * Draws the profile form and handles its input in the same frame: two name fields, a nation
     * picker made of eight tiles, a notice for missing fields, and the reset, commit and
     * random-fill keys.
     */
    private static void drawProfileForm() {
        int k = 0;
        for (k = 0; k < 3; k++) {
            // Three input panels, 33 pixels apart from y 47.
            drawBorder(0x31, 0x28 + (7 + (k * 33)), 231, 27);
        }

        Painter.invalidate(283, 46, 0x1E, 0x1E);
        // The button at 283,46 shows frame 76 while touched and frame 37 otherwise.
        if (GameCanvas.isPointerIn(283, 46, 0x1E, 0x1E, false)) {
            GameCanvas.panels[5].drawFrame(graphics, 76, 240, 27, 0, 0, 0);
        } else {
            GameCanvas.panels[5].drawFrame(graphics, 37, 240, 27, 0, 0, 0);
        }

        // --- Redraw when infoCodeB changes ---
        if (nationChoice != lastSlotIndex) {
            // Clears the lower tile area and the strip at 149,114 once per change of infoCodeB.
            Painter.invalidate(0x00, 0x88, 320, 104);
            Painter.invalidate(149, 0x72, 0x7F, 0x10);
            GameCanvas.drawFrame(149, 0x72, 0x7F, 0x10, 0xEEEEEA);
            lastSlotIndex = nationChoice;
        }

        if (drawLine != purchasePending) {
            dirtyFlags2 |= 0x08;
            drawLine = purchasePending;
        }

        // Two rows of four selectable tiles
        for (k = 0; k < 8; k++) {
            if (k < 4) {
                // Top row tiles sit at x 20, 100, 180 and 260 at y 144; tiles 4 to 7 use the same
                // x values at y 185.
                if (nationChoice == k) {
                    Painter.invalidate(((20 + (k * 80)) - 3), 0x8D, 52, 35);
                }

                graphics.setColor(0);
                GameCanvas.panels[5].drawFrame(graphics, 39 + k, (20 + (k * 80)), 0x90, 0, 0, 0);
            } else {
                if (nationChoice == k) {
                    Painter.invalidate(((20 + (80 * (k - 4))) - 2), 0xB7, 52, 35);
                }

                graphics.setColor(0);
                GameCanvas.panels[5].drawFrame(graphics, 39 + k, (20 + (80 * (k - 4))), 0xB9, 0, 0, 0);
            }
            graphics.setColor(0xFF0000);
            // The highlight colour alternates every frame, which makes the selection blink; it
            // replaces the colour set just before.
            graphics.setColor((GameCanvas.frameCounter % 2 == 1) ? 0xFF9933 : 0xFFFFFF);
            if (nationChoice == k) {
                if (k < 4) {
                    Painter.drawCursor(graphics, (20 + (k * 80)), 0x90, 46, 29, true);
                    if (scrollSpeed % 2 == 0) {
                        // The second rectangle moves 53 pixels per tick over four positions and is
                        // drawn only on even blinkCounter2 values.
                        keyRepeatCount = (MenuScreen.tickCount - nameCursor) % 4;
                        Painter.drawCursor(graphics, (((20 + (k * 80)) - 1) +
                                (keyRepeatCount * 53)), 0xB8, 47, 30, true);
                    }
                } else {
                    Painter.drawCursor(graphics, (20 + (80 * (k - 4))), 0xB9, 46, 29, true);
                    if (scrollSpeed % 2 == 0) {
                        keyRepeatCount = (MenuScreen.tickCount - nameCursor) % 4;
                        Painter.drawCursor(graphics, ((20 + (80 * (k - 4))) +
                                (keyRepeatCount * 53)), 0xB9, 46, 29, true);
                    }
                }
            }
        }

        // While busy, the notice covers the screen and all other input is ignored until key 256 or
        // a released touch on the notice.
        if (busy) {
            Painter.invalidate(0x00, 0x00, 320, 240);

            showMessage(284, -1, 1);
            if (GameCanvas.handleEvent(256) || GameCanvas.pointerReleased && GameCanvas.isPointerIn(94, GameCanvas.buttonY, 120, 40)) {
                GameCanvas.resetCounters();
                busy = false;
                dirtyFlags2 |= 0x08;
                return;
            }
            return;
        }
        k = 0;
        // The condition on k reduces to k equal 2, so only rows 0, 1 and 2 are drawn: the two name
        // fields and the nation entry labelled by labelIds6[5].
        for (k = 0; k < (statTexts.length - 2); k++) {
            int previousIndex = selectedIndex;

            if (k < 2) {
                drawTextField(GameCanvas.getString(statTexts[k]), dateParts[k], (56 + (k *
                        33)), k == selectedIndex);
            } else if (k >= 2 && k <= 4 && k != 3 && k == 2) {
                drawEntryText(GameCanvas.getString(statTexts[5]), GameCanvas.getString(menuOrderTexts[nationChoice]),
                        0x32, 122, 226, k == selectedIndex, false, k ==
                                selectedIndex);
            }
        }

        // In text entry the buffer is copied back into its field every frame, so defaultDateParts
        // always holds the typed text.
        if (selectedIndex < 2 && purchasePending) {
            Painter.invalidate(0x00, 0x00, 320, 240);

            drawKeypad(4, 0x3C, 42, 22, 4, 7, 28, 1);

            keyPressCount = 0;

            updateTextInput(selectedIndex <= 1);

            dateParts[selectedIndex] = inputBuffer.toString();
        } else {
            // Otherwise a touched tile or the navigation keys change infoCodeB, wrapping across
            // nationIndex.length entries, and the matching nation text is written to field 5.
            for (k = 0; k < 8; k++) {
                if (k < 4) {
                    if (GameCanvas.isPointerIn((20 + (k * 80)), 0x90, 45, 30)) {
                        nationChoice = k;
                    }
                } else if (GameCanvas.isPointerIn((20 + (80 * (k - 4))), 0xB9, 45, 0x1E)) {
                    nationChoice = k;
                }
            }

            nationChoice = GameCanvas.advanceCursor(0x200040, 0x800004, nationChoice, menuOrderTexts.length,
                    true);
            dateParts[5] = GameCanvas.getString(menuOrderTexts[nationChoice]);
        }

        if (!purchasePending) {
            // Three touch rows, 33 pixels high, starting at y 45.
            GameCanvas.touchedIndex = GameCanvas.pickListRow(65, 45, 190, 33, 33, 3);

            int previousIndex = selectedIndex;
            if (GameCanvas.touchedIndex >= 0) {
                // A hit of 4 selects row 5; any other hit selects row 2 unless the selection is
                // already within 2 to 4.
                if (GameCanvas.touchedIndex == 0 || GameCanvas.touchedIndex == 1) {
                    selectedIndex = GameCanvas.touchedIndex;
                } else if (GameCanvas.touchedIndex == 4) {
                    selectedIndex = 5;
                } else if (selectedIndex >= 2 && selectedIndex <= 4) {
                } else {
                    selectedIndex = 2;
                }
            }

            // A second tap on a name field starts text entry
            if (previousIndex < 2 && previousIndex == selectedIndex && GameCanvas.touchedIndex >= 0 && GameCanvas.pointerReleased)
            {
                purchasePending = true;
                selectedAmount = -1;
                selectedPrice = -1;
            }
            // When row 2 is selected, the key masks also include bits 524288 and 33554432.
            selectedIndex = GameCanvas.advanceCursor(1 | ((selectedIndex > 1 &&
                    selectedIndex < 3) ? 524288 : 0), 0x10 | ((selectedIndex > 1 &&
                            selectedIndex < 3) ? 33554432 : 0), selectedIndex, 3, true);
        }

        // After an input reset the buffer is reloaded from the stored field, so editing resumes
        // from the saved text.
        if (GameCanvas.inputReset && selectedIndex < 2) {
            inputBuffer.setLength(0);
            inputBuffer.append(dateParts[selectedIndex]);
            GameCanvas.inputDirty = false;
        }

        if (GameCanvas.handleEvent(4096) && !purchasePending)
        {
            // The back key outside text entry resets every form value, copies the defaults over
            // the leading entries of defaultDateParts and then issues command 32.
            baseYear = 30;
            dayIndex = 0;
            monthIndex = 0;
            nationChoice = 0;
            inputBuffer.setLength(0);
            inputBuffer.append("");
            String defaults[] = new String[] {
                    "", "", "1970", "01", "01", "00"
            };
            for (k = 0; k < (dateParts.length - 2); k++) {
                dateParts[k] = defaults[k];
            }

            onCommand(32);
            drawFrame = false;
        } else if (!purchasePending && GameCanvas.handleEvent(8192)) {
            // Every field except the last must be non-empty; one empty field sets busy, which
            // shows the notice from the next frame on.
            for (k = 0; k < (dateParts.length - 1); k++) {
                if (dateParts[k].equals("")) {
                    busy = true;
                    GameCanvas.resetCounters();
                    return;
                }
            }
            inputBuffer.setLength(0);
            inputBuffer.append("");
            GameCanvas.inputDirty = false;
            // Commits the form and sends command 36.
            syncInfoRecord(true, true);
            draftFinished = true;
            onCommand(36);
            cacheEnabled = true;
            GameCanvas.resetCounters();
        } else if (GameCanvas.handleEvent(2048) || GameCanvas.pointerReleased && GameCanvas.isPointerIn(283, 46, 0x1E, 0x1E, false)) {
            // Fill the form with random values
            purchasePending = false;
            // Names are drawn from the first-name and last-name tables and upper-cased before
            // being stored.
            int firstPick = GameCanvas.randomRange(0, 4);
            dateParts[0] = GameCanvas.getString(rankTexts[firstPick]).toUpperCase();
            int lastPick = GameCanvas.randomRange(0, 4);
            dateParts[1] = GameCanvas.getString(rankDescTexts[lastPick]).toUpperCase();
            if (selectedIndex == 0) {
                // The buffer is replaced to match the selected name field, so any following text
                // entry starts from the new name.
                inputBuffer = new StringBuffer(dateParts[0]);
            } else if (selectedIndex == 1) {
                inputBuffer = new StringBuffer(dateParts[1]);
            }
            baseYear = GameCanvas.randomRange(0, 30);

            monthIndex = GameCanvas.randomRange(0, 11);
            // The day is clamped to one below the month length; if that month held 28 days, a draw
            // of 30 would become 27.
            if ((dayIndex = GameCanvas.randomRange(0, 30)) > (daysInMonth[monthIndex] - 1)) {
                dayIndex = (daysInMonth[monthIndex] - 1);
            }
            blankCount = GameCanvas.randomRange(0, 8);
            dateParts[6] = GameCanvas.getString(helpTexts[blankCount]);

            nationChoice = GameCanvas.randomRange(0, 7);
            dateParts[5] = GameCanvas.getString(menuOrderTexts[nationChoice]);
            // Ends with a sound effect and a redraw request.
            GameCanvas.playTrack(8);

            dirtyFlags2 |= 0x08;
        }

        // Hint message 922 is hidden during text entry, when the keypad takes the screen.
        if (selectedIndex < 2 && purchasePending) {
        } else {
            drawMessage(922);
        }
    }

    /**
     * Draws the review list of form values as label and value rows, skipping rows 2 to 4 and
     * showing only rows that fall between y 48 and 150.
     */
    private static void drawFieldList() {
        drawPanel(3, 0x2B, 0x8C, 1);

        // --- Field list: label + value rows ---
        GameCanvas.rowY = GameCanvas.scrollY;

        Painter.drawLine(graphics, 0x50, 0x6E, 240, 110);
        int k = 0;
        // Rows start at y 61 and step 16; row 2 is fixed at 93 and rows 6 and 7 move 16 lower. For
        // example row 5 sits at 141 and row 6 at 173, which is outside the window and skipped.
        for (k = 0; k < (statTexts.length - 2); k++) {
            if (k == 2) {
                GameCanvas.rowY = 93;
            } else {
                GameCanvas.rowY = (45 + (16 * (k + 1)));
            }
            if (k == 7 || k == 6) {
                GameCanvas.rowY = (GameCanvas.rowY + 16);
            }
            if (k >= 6 && k == 7) {
            }
            // Row 7 is tested at its position minus 16, the place it would sit without the extra
            // shift.
            if (GameCanvas.rowY > 48 && GameCanvas.rowY < 150 && k != 7 || k == 7 && ((GameCanvas.rowY - 16) > 48 &&
                    GameCanvas.rowY < 150)) {
                if (k >= 2 && k <= 4) {
                } else if (k != 7) {
                    if (k == 6) {
                        drawTitleRow(GameCanvas.getString(statTexts[k]), "", 30, GameCanvas.rowY, true);
                    } else if (k == 5) {
                        // Row 5 is drawn 48 higher, at 93 for its default position, and adds a
                        // caption, the formatted dateValue and the current team name below it.
                        drawTitleRow(GameCanvas.getString(statTexts[k]), dateParts[k], 30,
                                (GameCanvas.rowY - 48), false);

                        drawTextWidth(graphics, GameCanvas.getString(289), 30, 117, 0, 1, 2);
                        drawTextWidth(graphics, formatAmount(GameCanvas.dateValue, false), 260, 131, 0, 4, 2);
                        drawTextWidth(graphics, teamNames[teamIndex], 30, 131, 0, 1, 2);
                    } else {
                        drawTitleRow(GameCanvas.getString(statTexts[k]), dateParts[k], 30,
                                GameCanvas.rowY, false);
                    }
                }
            }
        }

    }

    /**
     * Paints one page of the info screen chosen by initStep, then publishes paging values:
     * hasNextPage, collected as initStep plus 1, and layoutMode2 as 2.
     */
    private static void drawSubScreen() {

        drawMessage(923);

        int j = 0;
        switch (initStep) {
        case 0:

            // Two header bars side by side, the left 172 wide and the right 143 wide.
            GameCanvas.drawFrame(3, 0x37, 172, 0x13, 8912896);
            GameCanvas.drawFrame(175, 0x37, 0x8F, 0x13, 136);

            // Header row first, then four white rows with separators
            for (j = 0; j < 5; j++) {
                // Row 0 is the shaded header at y 74; rows 1 to 4 start at 92, 110, 128 and 146,
                // each with a separator line one pixel above it.
                if (j == 0) {
                    GameCanvas.drawFrame(3, 74, 315, 17, -
                            7829368);
                    continue;
                }

                GameCanvas.drawFrame(3, (74 + (j * 18)), 315, 17, 16777215);
                graphics.setColor(4079167);
                Painter.drawLine(graphics, 3, ((74 + (j *
                        18)) - 1), 317, ((74 + (j * 18)) - 1));
            }
            Painter.drawLine(graphics, 3, 163, 317, 163);

            drawTextWidth(graphics, GameCanvas.getString(difficultyTexts[2]), 177, 60, 0, 1, 3);
            // The right table has two columns, labels plus one value, and the left has five,
            // matching the cell arrays passed with them.
            drawChoiceRow(177, 146, 2, backTexts, pauseTexts, wrappedLines);
            drawTextWidth(graphics, GameCanvas.getString(difficultyTexts[1]), 88, 60, 0, 2, 3);
            drawChoiceRow(6, 141, 5, confirmTexts, resultTexts, lineBuffer);

            graphics.setColor(4079167);

            // Vertical divider between the two tables at x 175.
            Painter.drawLine(graphics, 175, 0x4A, 175, 163);
            break;
        case 1:

            GameCanvas.drawFrame(34, 88, 251, 15, 10357519);
            GameCanvas.drawFrame(34, 0x67, 251, 30, -12171706);

            // Detail page: the label from headerIds[0] and the name from labelIds3 at detailIndex,
            // followed by detailIndex plus 1 icons.
            drawTitleRow((GameCanvas.getString(difficultyTexts[0]) + ":"), GameCanvas.getString(tabTexts[GameCanvas.detailIndex]), 160,
                    93, true);

            GameScreen.drawCenteredIcons(GameCanvas.detailIndex + 1);

            break;
        default:
            break;
        }

        popupShown = true;
        popupResult = (initStep + 1);
        popupTimer = 2;

    }

    /**
     * Draws a small table: four row labels at the left edge, columns minus 1 header texts, and
     * four rows of cells read row-major from cells, each row holding columns minus 1 entries.
     */
    private static void drawChoiceRow(int x, int width, int columns, int[] columnIds, int[]
            rowIds, String[] cells) {

        // Resets the clip to the full 320 by 240 screen before drawing.
        Painter.setClip(graphics, 0, 0, 320, 240);

        int k = 0;
        // Column pitch; for the left table, 141 / 5 gives 28.
        k = (width / columns);
        int l = 0;

        // Row labels
        for (l = 1; l < 5; l++) {
            // Row labels at y 96, 114, 132 and 150, aligned with the table rows drawn by
            // drawSubScreen.
            drawTextWidth(graphics, GameCanvas.getString(rowIds[l - 1]), x, (78 + (l * 18)), 0, 1, 0);
        }

        // Column headers, some nudged sideways by text id
        for (l = 1; l < columns; l++) {
            int shift = 0;
            // Header texts with these ids get fixed sideways offsets.
            if (columnIds[l - 1] == 0xFF) {
                shift = -15;
            }

            if (columnIds[l - 1] == 0xE9) {
                shift = 10;
            }

            if (columnIds[l - 1] == 234) {
                shift = 8;
            }

            if (columnIds[l - 1] == 235) {
                shift = 5;
            }
            // Header x is x - 4 + l*(k+14), plus 16 (4 for column 4) with four or more columns,
            // else plus 37; the left table's first header lands at 2 + 42 + 16 = 60.
            drawTextWidth(graphics, GameCanvas.getString(columnIds[l - 1]), shift + x - 4 +
                    l * (k + 14) + (columns >= 4 ? l == 4 ? 4 : 16 : 37), 0x4E, 0,
                    4, 1);
        }

        for (l = 1; l < 5; l++) {
            for (int column = 1; column < columns; column++) {
                // All columns but the last use a narrower pitch of k + 9, with extra offsets of
                // 15, 10 and 7 for columns 1 to 3; the left table's first cell lands at 2 + 15 +
                // 37 + 18 = 72.
                if (column < columns - 1) {
                    if (column == 1) {
                        // Cell index example: five columns, row 2, column 3 gives 1*4 + 2 = 6.
                        drawTextWidth(graphics, cells[(l - 1) * (columns - 1) + column -
                                1], x - 4 + 15 + column * (k + 14 - 5) +
                                        (columns >= 4 ? column == 4 ? 6 : 18 : 37),
                                (78 + (l * 18)), 0, 4, 2);
                    } else if (column == 2) {
                        drawTextWidth(graphics, cells[(l - 1) * (columns - 1) + column -
                                1], x - 4 + 10 + column * (k + 14 - 5) +
                                        (columns >= 4 ? column == 4 ? 6 : 18 : 37),
                                (78 + (l * 18)), 0, 4, 2);
                    } else if (column == 3) {
                        drawTextWidth(graphics, cells[(l - 1) * (columns - 1) + column -
                                1], x - 4 + 7 + column * (k + 14 - 5) +
                                        (columns >= 4 ? column == 4 ? 6 : 18 : 37),
                                (78 + (l * 18)), 0, 4, 2);
                    } else {
                        drawTextWidth(graphics, cells[(l - 1) * (columns - 1) + column -
                                1], x - 4 + column * (k + 14 - 5) +
                                        (columns >= 4 ? column == 4 ? 6 : 18 : 37),
                                (78 + (l * 18)), 0, 4, 2);
                    }
                } else {
                    // The last column uses the header's pitch and offset, so its values line up
                    // under the last header; in the two-column right table, with k = 73, both land
                    // at 173 + 87 + 37 = 297.
                    drawTextWidth(graphics, cells[(l - 1) * (columns - 1) + column -
                            1], x - 4 + column * (k + 14) +
                                    (columns >= 4 ? column == 4 ? 4 : 16 : 37), (78 + (l
                                                    * 18)), 0, 4, 2);
                }
            }
        }

    }

    /**
     * Draws a unit list screen: up to eight rows of a team, or of the candidateUnits list when team is
     * -1, on the left, and a detail panel for the unit under the cursor on the right. The detail panel
     * is one of six tabs chosen by currentMode. updateScreen runs once per tick. It handles a
     * confirmation dialog, redraws only the regions named by dirtyFlags, moves the cursor and page by
     * key or touch, marks and swaps units, handles the back key and changes tabs. It returns true when
     * the screen should be left. All state is held in static fields here and in GameCanvas, so values
     * carry over from one tick to the next. drawItemInfo is called only from the inspect tab.
     */

// Draws the overview tab of the selected item and, when one is marked, of the marked item
static private void drawItemInfo(int team) {
    // dw2 and itemId2 stay -1 unless a second unit is marked for comparison.
    int dw2 = -1;
    int itemId2 = -1;
    if (GameCanvas.markedIndex != -1) {
		dw2 = GameCanvas.getCellId(team, GameCanvas.markedIndex);
		// Byte 4 of a unit's 5-byte itemData record, read unsigned, indexes itemTypeIds.
		itemId2 = GameCanvas.shapeMasks[GameCanvas.cityRecords[(dw2 * 5) + 4] & 0xff];
    }

	// With team -1 the cursor indexes candidateUnits instead of the team's roster.
	int ability = (team == -1) ? eventQueue[GameCanvas.cursorIndex] : GameCanvas.getCellId(team, GameCanvas.cursorIndex);
	int itemId = GameCanvas.shapeMasks[GameCanvas.cityRecords[(ability * 5) + 4] & 0xff];

	if (screenState == 1048586) {
		int tempint = blankCount;
	}

	String text2 = GameCanvas.describePositions(itemId);
	if (itemId2 != -1) {
		GameCanvas.describePositions(itemId2);
	}

	GameCanvas.drawTextWidth(graphics, GameCanvas.getString(365), 150, 97, 0, 1, 0);
	graphics.setColor(0xEEEEEA);
	Painter.fillRect(graphics, 153, 104, 163, 15);
	GameCanvas.drawTextWidth(graphics, new StringBuffer().append("").append(text2).toString(), 316, 109, 0, 4, 1);

	byte[] b = new byte[8];
	int tempValue = 0;
	// Overall is the mean of seven values: the higher of attributes 0 and 1, plus attributes 2 to
	// 7. Example: 60, 70, then six 80s gives 70 + 480 = 550, and 550 / 7 = 78.
	for (int i = 0; i <= 7; i++) {
		b[i] = (GameCanvas.getAttribute(ability, i));
		// the first two attributes count only by the higher one
		if (i > 0) {
			if (i == 1) tempValue += b[0] > b[1] ? b[0] : b[1];
			else tempValue += b[i];
		}
	}
	int overall = tempValue / 7;

	GameCanvas.drawTextWidth(graphics, GameCanvas.getString(879), 150, 73, 0, 1, 0);
	String tempString = Integer.toString(overall);// draw Overall
	// Colour style by overall: above 89 gives 2, 80 to 89 gives 0, 70 to 79 gives 2, and lower
	// values give 1; 78 gets style 2.
	GameCanvas.drawTextWidth(graphics, tempString, 316, 73, 0, 4, overall > 89? 2:(overall > 79? 0 : (overall > 69? 2 : 1)));

	// The marked unit's overall is computed the same way and drawn one row lower, at y 85.
	if (GameCanvas.markedIndex != -1) {
		int markedValue = 0;
		for (int i = 0; i <= 7; i++) {
			b[i] = (GameCanvas.getAttribute(dw2, i));
			if (i > 0) {
				if (i == 1) markedValue += b[0] > b[1] ? b[0] : b[1];
				else markedValue += b[i];
			}
		}
		int markedOverall = markedValue / 7;

		GameCanvas.drawTextWidth(graphics, new StringBuffer().append("").append(markedOverall).toString(), 316, 85, 0, 4, markedOverall > 89? 2:(markedOverall > 79? 0 : (markedOverall > 69? 2 : 1)));
	}

	// Only the player's own units show status 0; other teams always show 99. Values below 10 get a
	// leading zero, so 5 becomes "05%".
	int arrow = 99;
	if(team == GameCanvas.emptyCode) {
		arrow = GameCanvas.getCellStat(ability,0);
	}
	String titleString = new StringBuffer().append(arrow < 10 ? "0" : "").append(arrow).append("%").toString();
	String markedTitle = null;
	if (GameCanvas.markedIndex != -1) {
		int markedArrow = 99;
		if(team == GameCanvas.emptyCode)  {
			markedArrow = GameCanvas.getCellStat(dw2, 0);
		}
		markedTitle = new StringBuffer().append(markedArrow < 10 ? "0" : "").append(markedArrow).append("%").toString();
	}

	GameCanvas.drawTextWidth(graphics, GameCanvas.getString(366), 150, 49, 0, 1, 0);
	GameCanvas.drawTextWidth(graphics, titleString, 316, 49, 0, 4, 1);
	if(markedTitle != null) {
		GameCanvas.drawTextWidth(graphics, new StringBuffer().append("").append(markedTitle).toString(), 316, 61, 0, 4, 1);
	}
}

//This method is called on each tick; returns true when the screen is left
static boolean updateScreen(int team) {

	// A cursor of -1 would be used as an index below, so it is set to 0 first.
	if (GameCanvas.cursorIndex == -1) GameCanvas.cursorIndex = 0;

	if (toolMode == 10) dirtyFlags2 |= 2;
	if (toolMode == 12) dirtyFlags2 |= 1;

	// In screenState 8388615 and 8388618, x starts again at 1 once it passes tabLimit.
	if ((screenState == 8388615 || screenState == 8388618) && popupResult > popupTimer)
		popupResult = 1;

	int itemIndex = (team == -1)? eventQueue[GameCanvas.cursorIndex] : GameCanvas.getCellId(team, GameCanvas.cursorIndex);

	// While the main menu is open over the player's own team, only the bottom strip is marked
	// dirty and redrawn, and the list is not handled.
	if (team == GameCanvas.emptyCode && canExit)
	{
		Painter.invalidate(0, 225, 320, 22);
		drawMainMenu(itemIndex);
	 return false;
	}

	if(busy && screenState != 1025 && screenState != 1048586 && screenState != 1048580){
	    //show confirmation message
		showMessage(382, -1, 2);
		//the dialog navigation
		GameCanvas.touchedIndex = GameCanvas.pickDialogButton(193, 120, 14, 120, GameCanvas.buttonY, 40);
		// Touching a dialog button selects it; a release on a button then acts on choice.
		if (GameCanvas.touchedIndex >= 0 && GameCanvas.touchedIndex != gameSpeed) gameSpeed = GameCanvas.touchedIndex;

		//handle the user response
		if (GameCanvas.touchedIndex >= 0 && GameCanvas.pointerReleased) {
			dirtyFlags2 |= 8;

			// Confirming resets cursor, mark and scroll, reloads data with loadData and clears
			// busy, dirtyFlags and currentMode before leaving.
			if (gameSpeed == 0) {
				if (screenState == 8388615 || screenState == 8388618) {
					populationTotal = jobsTotal;
					housingTotal = happinessTotal;
				}

				gameSpeed = 0;
				GameCanvas.markedIndex = -1;
				GameCanvas.cursorIndex = 0;
				GameCanvas.scrollOffset = 0; //return to the start scroll position
				loadData();
				busy = false;
				tickCount = 0;
				dirtyFlags2 = 0;
				return true;
			} else {
				busy = false;
				gameSpeed = 1;
				return false;
			}
		}
		return false;
	}

	// Each pending region bit marks its screen area dirty and sets redraw; bits 1 and 2 are then
	// cleared and bit 8 is kept.
	if (dirtyFlags2 != 0) {
		if ((dirtyFlags2 & 2) != 0) {
			Painter.invalidate(5, 44, 127, 165);
			musicEnabled = true;
		}

		if ((dirtyFlags2 & 1) != 0) {
			musicEnabled = true;
			Painter.invalidate(138, 31, 189, 188);
		}

		dirtyFlags2 &= ~0x1;
		dirtyFlags2 &= ~0x2;
	}

	// openMenu runs before the checks below, so it still runs on a tick that returns early because
	// there are no candidates.
	openMenu();
    //ensure the currentMode is valid
	if (team == -1) {
		if (tickCount == 5) {
            tickCount = 1;
        }
		if (tickCount == 0) {
            tickCount = 4;
        }
        // With no candidates nothing is drawn and the screen stays open.
        if (itemCount3 == 0) {
            return false;
        }
	}
	if (team == GameCanvas.emptyCode)
	{
		ensureDataLoaded();
	}
	// Key 8192 sorts the player's team only when nothing is marked, the view is not compact and
	// the screen is not 67108867, 8388615 or 8388618. Afterwards dirtyFlags holds only bit 8.
	if (team == GameCanvas.emptyCode && screenState != 67108867 && GameCanvas.handleEvent(8192) && GameCanvas.markedIndex == -1 && !isArmySelectedInViewMode() && screenState != 8388615 && screenState != 8388618) {
		if (toolMode == 12) toolMode = 10;
		reorderSlots(GameCanvas.emptyCode);
		dirtyFlags2 = 0;
		dirtyFlags2 = 0x08;
	}

	// The whole panel is cleared, then the divider is drawn at x 136 between list and details.
	GameCanvas.drawFrame(2, 25, 316, 200, 0);

	GameCanvas.graphics.setColor(0x3E3E3F);
	Painter.drawLine(graphics, 136, 35, 136, 209);

	int numberOfItems = (team == -1)? itemCount3 : GameCanvas.countRowItems(team);
	// At most eight rows are visible; scrollOffset chooses which eight.
	int displayCount = numberOfItems < 8 ? numberOfItems : 8;

	drawItems(graphics, team, displayCount);

	if (numberOfItems > 8 && !isArmySelectedInViewMode())
		drawScrollArrows(63, 117, 86, 0);

	if (!canExit) {
		// tabs hidden at the start and in total for this screen
		int item = (screenState != 1048586 && team != -1)? 0 : 1;
		int hidden = item;
		if ((screenState == 8388615 || screenState == 8388618) && GameCanvas.reducedTabs) {
			hidden = 2;
		}
		popupX = hidden;
		popupId = item;
		popupShown = true;
		popupResult = tickCount + 1 - popupId;
		popupTimer = 6 - popupId - popupX;
	}

	if (GameCanvas.cursorIndex == -1) GameCanvas.cursorIndex = 0;

	int dw = -1;
	// Bit 0 of the career flags chooses the alternative attribute label and slot set in tab 1 and
	// is passed to drawSilhouette.
	boolean ability = (GameCanvas.getCityType(itemIndex) & 0x01) != 0;
	byte mainRow = GameCanvas.getAttribute(itemIndex, 9);
	byte subRow = GameCanvas.getAttribute(itemIndex, 8);

	if(GameCanvas.markedIndex != -1){
		dw = GameCanvas.getCellId(team, GameCanvas.markedIndex);
	}

	// Picks a hint message from screenState and whether a unit is marked; screenState 1033 and
	// 1035 show none.
	if (screenState != 1033 && screenState != 1035) {
		if (screenState != 1025 && screenState != 8388618 && screenState != 262 && screenState != 1048596) {
			if (isArmyUnselected()) {
				if (screenState == 1048580) {
					if (!isArmyUnselected()) {
					}
				} else if (GameCanvas.markedIndex == -1 && screenState != 8388615 && screenState != 8388618) {
					if (screenState == 67108867) {
						drawMessage(1082);
					} else if ((screenState != 257 && screenState != 513) || !compactMode) {
						drawMessage(1108);
					} else {
						drawMessage(1107);
					}
				} else if (GameCanvas.markedIndex == -1 && screenState == 8388615) {
					drawMessage(1110);
				} else if (GameCanvas.markedIndex >= 0 && screenState == 257) {
					drawMessage(1107);
				} else if (GameCanvas.markedIndex >= 0 && (screenState == 8388615 || screenState == 513)) {
					drawMessage(1111);
				}
			} else if (!isArmySelectedInViewMode() && team == GameCanvas.emptyCode) {
				drawMessage(873);
			}
		} else if (screenState == 1025) {
			drawMessage(362);
		}
	}

	// Switching tabs forces the right panel to repaint on the next tick.
	if (nationChoice != tickCount) {
		dirtyFlags2 |= 1;
		nationChoice = tickCount;
	}

	if ((screenState == 8388615 || screenState == 8388618) && tickCount > popupTimer)
		tickCount = 0;

	 //drawing the details for the selected tab
	 switch (tickCount) {
		case 0: {
			// Marks a 27 by 17 box around the current animation frame of sprite 2, offset by -6
			// and -5, so the moving frame is repainted.
			Painter.invalidate(166 + GameCanvas.panels[2].getFrameX(Painter.animationFrame) - 6,
					45 + GameCanvas.panels[2].getFrameY(Painter.animationFrame) - 5, 27, 17);
			GameCanvas.panels[2].drawFrame(GameCanvas.graphics, 0, 166, 45, 0, 0, 0);
			GameCanvas.panels[2].drawDetail(GameCanvas.graphics, team, itemIndex);
			break;
		}

		//attributes
		case 1: {
			if (musicEnabled) {
				if (screenState != 513)
					GameCanvas.drawFrame(155, 45, 186, 176, 0);

				//draw each attribute
				int order = 0;
				// Labels and values go in rows 10 pixels apart from y 45. When a unit is marked,
				// the cursor unit's value moves to x 282 and the marked unit's value takes x 256.
				for (int i = 0; order < toolIcons.length; i++, order++)
				{
					int markedAlt = 0;
					if (GameCanvas.markedIndex != -1) {
						// The alternative set is chosen from the cursor unit's flag even when a
						// unit is marked, and is then used for both units.
						markedAlt = (GameCanvas.getCityType(itemIndex) & 1) != 0 ? 1 : 0;
					}

				   //draw the attributes NAME
				   if ((markedAlt != 0 && GameCanvas.markedIndex != -1) || (GameCanvas.markedIndex == -1 && ability)) {
					   String label = GameCanvas.getString(toolTexts[i]);
					   GameCanvas.drawTextWidth(graphics, label, 157,
							   45 + order * 10, 0, 1, 0);
				   } else {
					   String label = GameCanvas.getString(iconOffsets[i]);
					   GameCanvas.drawTextWidth(graphics, label, 157,
							   45 + order * 10, 0, 1, 0);
				   }

				   byte primaryRate = GameCanvas.getAttribute(itemIndex, (markedAlt != 0 && GameCanvas.markedIndex != -1) || (GameCanvas.markedIndex == -1 && ability) ? actionTexts[i] : toolIcons[i]);
				   GameCanvas.drawTextWidth(graphics, primaryRate+"", GameCanvas.markedIndex != -1 ? 282 : 256, 45 + order * 10, 0,
						   1, primaryRate > 89 ? 2 : (primaryRate > 79 ? 1 : (primaryRate > 69 ? 1 : 0)));

				   if (GameCanvas.markedIndex != -1) {
					   byte rate = GameCanvas.getAttribute(dw, (markedAlt != 0 && GameCanvas.markedIndex != -1) || (GameCanvas.markedIndex == -1 && ability) ? actionTexts[i] : toolIcons[i]);
					   GameCanvas.drawTextWidth(graphics, rate+"", 256, 45 + order * 10, 0, 1,
							   rate > 89 ? 2 : (rate > 79 ? 1 : (rate > 69 ? 1 : 0)));
				   }
			   }
			}
			break;
		}
		//closeup - inspect
		case 2: {
			if (screenState != 513)
				GameCanvas.drawFrame(155, 45, 186, 176, 0);

			drawItemInfo(team);

			GameCanvas.drawSoftKeys(ability);

			GameCanvas.panels[2].drawFrame(graphics, 1, 205, 150, 0, 0, 0);
			if (GameCanvas.markedIndex != -1)
				GameCanvas.drawPolygon(dw, 2, 0xFD1111);
			GameCanvas.drawPolygon(itemIndex, 1, (GameCanvas.markedIndex != -1 ? 0xff : 0xFD1111));
			break;
		}
		case 3: {
			if (musicEnabled) {
				// Bytes 2 and 3 of the unit's record are read as an unsigned 16-bit value and
				// passed to formatDate.
				int creationDate = GameCanvas.readShort(GameCanvas.cityRecords, (itemIndex * 5) + 2) & 0xFFFF;
				if (screenState != 513)
					GameCanvas.drawFrame(155, 45, 186, 176, 0);

				GameCanvas.drawTextWidth(graphics, GameCanvas.getString(287),	157, 52, 0, 1, 0);
				GameCanvas.drawTextWidth(graphics, formatDate(creationDate), 297, 64, 0, 4, 0);

				GameCanvas.drawTextWidth(graphics, GameCanvas.getString(371)+" "+ GameCanvas.getCityTypeName(itemIndex), 157, 76, 0, 1, 0);
				GameCanvas.drawTextWidth(graphics, GameCanvas.getString(384)+": "+mainRow+" "+GameCanvas.getString(372), 157, 100, 0, 1, 0);
				// subRow is shown unsigned through the 0xFF mask, while mainRow is shown as a
				// signed byte.
				GameCanvas.drawTextWidth(graphics, GameCanvas.getString(385)+": "+((subRow & 0xFF))+" "+GameCanvas.getString(373), 157, 88, 0, 1, 0);

				GameCanvas.drawTextWidth(graphics, GameCanvas.getString(250)+" "+GameCanvas.describeCityBrief(itemIndex), 157, 136, 0, 1, 0);

			}
			break;
		}
		//financial
		case 4: {
			if (musicEnabled) {
				String s;
				int level = GameCanvas.getRecentTagRank(itemIndex);
				// Levels 0 to 2 have their own string; any other level uses string 351.
				switch (level) {
					case 0:{ s = GameCanvas.getString(465);break;}
					case 1:{ s = GameCanvas.getString(466);break;}
					case 2:{ s = GameCanvas.getString(467);break;}
					default:
						s = GameCanvas.getString(351);
						break;
				}

				if (screenState != 513)
					GameCanvas.drawFrame(155, 45, 186, 176, 0);
				GameCanvas.drawTextWidth(graphics, GameCanvas.getString(98)+":", 157, 52, 0, 1, 0);
				GameCanvas.drawTextWidth(graphics, s, 297, 64, 0, 4, 0);


				GameCanvas.drawTextWidth(graphics, GameCanvas.getString(380), 157,76, 0, 1, 0);

				GameCanvas.drawTextWidth(graphics, " "+GameCanvas.formatMoney(GameCanvas.getCityRating(itemIndex)), 223, 88, 0, 1, 0);

				GameCanvas.drawTextWidth(graphics, GameCanvas.getString(843), 157, 100, 0, 1, 0);
				GameCanvas.drawTextWidth(graphics, GameCanvas.formatMoney(GameCanvas.getCityRating(itemIndex)), 223, 112, 0, 1, 0);

				// yearly cost, none when the contract has no end
				int ali = GameCanvas.getNextEventYear(itemIndex) >= 0xFFFF ? 0
						: (GameCanvas.getCityValue(itemIndex) * 12);
				GameCanvas.drawTextWidth(graphics, GameCanvas.getString(470), 157, 124, 0, 1, 0);
				GameCanvas.drawTextWidth(graphics, GameCanvas.formatMoney(ali), 223, 136, 0, 1, 0);


				GameCanvas.drawTextWidth(graphics, GameCanvas.getString(381)+" ", 157,148, 0, 1, 0);
				int yearOffset, year;
			    // The player's own units take the year from status 3 added to baseYear; other
			    // units use the low three bits of record byte 0 added to 2012.
			    if((GameCanvas.emptyCode!=-1 &&  GameCanvas.findSlot(GameCanvas.emptyCode,itemIndex) != -1)){
					yearOffset = GameCanvas.getCellStat(itemIndex, 3);
					year = GameCanvas.baseYear + yearOffset;
			     }else{
					yearOffset = GameCanvas.cityRecords[(itemIndex * 5)] & 7;
					year = yearOffset+2012;
			    }

				if (yearOffset != -1) {
					GameCanvas.drawTextWidth(graphics, GameCanvas.formatDate(new StringBuffer().append("").append(7).toString(),
							new StringBuffer().append("").append(1).toString(),
							 new StringBuffer().append("").append(year).toString()), 297, 160, 0, 4, 0);
				} else {
					GameCanvas.drawTextWidth(graphics, "----.--.--", 297, 160, 0, 4, 0);
				}

				// The contract end row appears only when the end value is below 0xFFFF, the same
				// test as the yearly cost.
				if(GameCanvas.getNextEventYear(itemIndex) < 0xFFFF) {
				GameCanvas.drawTextWidth(graphics, GameCanvas.getString(469), 157, 172, 0, 1, 0);
				GameCanvas.drawTextWidth(graphics, GameCanvas.formatDate("1", "7", "" + GameCanvas.getNextEventYear(itemIndex)), 297, 184, 0, 4, 0);
			}
			}
			break;
		}
		case 5: {
			if (musicEnabled) {
				if (screenState != 513)
					GameCanvas.drawFrame(155, 45, 186, 176, 0);

				// In compact view only the first visible row is listed.
				if(isArmySelectedInViewMode()) displayCount = 1;

				// Rows are 20 pixels apart from y 52. positions is indexed by the absolute list
				// index i, not by the visible row.
				for (int i = GameCanvas.scrollOffset; i < GameCanvas.scrollOffset + displayCount; i++){
					int dw2 = 99;
					int index = GameCanvas.getCellId(team, i);
					if(team==GameCanvas.emptyCode) dw2 =  GameCanvas.getCellStat(index,0);


					String s_over = (dw2 < 10) ? "0" : "";


					GameCanvas.drawTextWidth(graphics,
							" "+s_over+dw2+"%", 189,
							52 + (20* (i - GameCanvas.scrollOffset)), 0, 1, 0);

				    // The icon is drawn only for the player's own units with a status 4 above 0.
				    if((team==GameCanvas.emptyCode)&&GameCanvas.getCellStat(index, 4) > 0){
				    	//draw injury
					    Painter.drawRegion(graphics, GameCanvas.iconImage, 1, 38, 10, 10, 174,
									52 + (20* (i - GameCanvas.scrollOffset)) + 7);
				    }

                    //draw flag
					GameCanvas.panels[5].drawFrame(graphics,  104 + keyStates[i], 242, 52 + (20* (i - GameCanvas.scrollOffset)), 0, 0, 0);

					GameCanvas.drawTextWidth(graphics,
							" "+s_over+dw2+"%", 189,
							52 + (20* (i - GameCanvas.scrollOffset)), 0, 1, 0);
				}
			}
			break;
		}
		default:
			break;
	}

	paused = false;
	if (team == GameCanvas.emptyCode && screenState != 52) {
	  // touchIndex is true when the player's data no longer matches the saved data; screenState 52
	  // skips this check.
	  paused = !matchesSavedData();
	}

	GameCanvas.previousCursorIndex = GameCanvas.cursorIndex;
	int startCursor = GameCanvas.cursorIndex;

	// Maps a touch to one of eight visible rows, 116 pixels wide; acBu is a narrower 35-pixel
	// column used only in screenState 513, 257 and 8388615.
	GameCanvas.touchedIndex = GameCanvas.pickListRow(0, 42, 116, 20, 20, 8);

	int acBu = -1;

	if(screenState == 513 || screenState == 257 || screenState == 8388615)
	acBu = GameCanvas.pickListRow(0, 42, 35, 20, 20, 8);

	// A touched row beyond the list length is still accepted unless screenState is 1033 or
	// 1048580.
	if (GameCanvas.touchedIndex >= 0 && (GameCanvas.touchedIndex < (team == -1 ? itemCount3
			: GameCanvas.countRowItems(team)) || screenState != 1033 && screenState != 1048580)) {
		GameCanvas.highlightActive = true;
		GameCanvas.cursorIndex = GameCanvas.scrollOffset + GameCanvas.touchedIndex;

		// Moving to a new row repaints both regions once, and lastCursorIndex remembers the row
		// for the next comparison.
		if (GameCanvas.lastCursorIndex != GameCanvas.cursorIndex) {
			dirtyFlags2 |= 1;
			dirtyFlags2 |= 2;
			GameCanvas.lastCursorIndex = GameCanvas.cursorIndex;
		}
		lastTick = GameCanvas.currentTime;
	} else if (GameCanvas.pointerDown) {
		GameCanvas.highlightActive = false;
	}

	//move using right keypad
	if (GameCanvas.handleEvent(16)) {
		dirtyFlags2 |= 2;
		// Candidate list pages by eight: stepping down from index 7 sets scrollOffset to 8.
		// Stepping from the last item returns to page 0.
		if (team == -1) {
			if (GameCanvas.cursorIndex == itemCount3 - 1) {
				 GameCanvas.scrollOffset = 0;
			} else if (((GameCanvas.cursorIndex + 1) % 8) == 0) {
				GameCanvas.scrollOffset+=8;
			}
		} else {
			// Team lists scroll one row when the cursor leaves the bottom of the window, and
			// return to the top when the window already shows the last eight.
			if (GameCanvas.cursorIndex == GameCanvas.scrollOffset + 8 - 1) {
				if (GameCanvas.scrollOffset == numberOfItems - 8) {
					GameCanvas.scrollOffset = 0;
				} else {
					GameCanvas.scrollOffset++;
				}
			}

		}

		// The step is skipped on an empty list, which is passed to wrap as its bound.
		if (numberOfItems != 0) {
			GameCanvas.cursorIndex = GameCanvas.wrapIndex(++GameCanvas.cursorIndex, numberOfItems);
        }
		GameCanvas.dirty = true;
		if (tickCount != 0) {
			dirtyFlags2 |= 1;
		}
		//move using left keypad
	} else if (GameCanvas.handleEvent(1)) {
		dirtyFlags2 |= 2;
		if (team == -1) {
			if (GameCanvas.cursorIndex == 0) {
				// Stepping up from index 0 with more than eight candidates jumps to the last page
				// start: 19 items give 16, and 16 items give 8.
				if (itemCount3 > 8) {
					GameCanvas.scrollOffset = itemCount3 % 8 == 0 ? itemCount3 - 8
							: itemCount3 - (itemCount3 % 8);
				}
			} else if (((GameCanvas.cursorIndex + 1)%8 )== 1) {
				GameCanvas.scrollOffset-=8;
			}

		} else {

			// At the top of a team window the view scrolls up one row, or from 0 jumps to
			// numberOfItems - 8, which is kept at 0 or more; 5 items give -3, which becomes 0.
			if (GameCanvas.cursorIndex == GameCanvas.scrollOffset) {
				if (GameCanvas.scrollOffset == 0) {
					GameCanvas.scrollOffset = numberOfItems - 8;
				} else {
					GameCanvas.scrollOffset--;
				}
				if (GameCanvas.scrollOffset < 0) {
					GameCanvas.scrollOffset = 0;
				}
			}

		}

		if (numberOfItems != 0) {
			GameCanvas.cursorIndex = GameCanvas.wrapIndex(--GameCanvas.cursorIndex, numberOfItems);
		}

		GameCanvas.dirty = true;

		if (tickCount != 0) {
			dirtyFlags2 |= 0x1;
		}
	} else if((team!= -1 && GameCanvas.handleEvent(256)) || (team != -1 && (GameCanvas.cursorIndex == GameCanvas.scrollOffset+acBu || GameCanvas.cursorIndex == GameCanvas.scrollOffset+GameCanvas.touchedIndex) && GameCanvas.pointerReleased)
			||(team!=-1 && screenState !=513 && screenState != 257 && screenState != 8388615&& screenState != 67108867 && GameCanvas.handleEvent(8192))){
		// In screenState 1048580 a confirm leaves the screen at once.
		if (screenState == 1048580) {
			dirtyFlags2 = 0;
			return true;
		}

	    // In screenState 52 a confirm starts editing the cursor unit from zero and hands over to
	    // command 53 without leaving.
	    if (screenState == 52) {
			scrollX = 0;
			GameCanvas.editValue = 0;
			helpPage = 0;
			cacheEnabled = true;
			GameCanvas.editedItem = itemIndex;
			dirtyFlags2 = 0x0;
			onCommand(53);
			return false;
		}

		if (team == GameCanvas.emptyCode && screenState != 1048580) {
			if (screenState == 67108867) {
				// In screenState 67108867 the chosen row is stored as the mark and the screen is
				// left.
				GameCanvas.markedIndex = GameCanvas.cursorIndex;
				return true;
			}
			dirtyFlags2 |= 2;

			if (GameCanvas.markedIndex == -1) {
					// Key 8192 alone never starts a mark; only a press or a touch release does.
					if(!GameCanvas.handleEvent(8192)){
					   GameCanvas.markedIndex = GameCanvas.cursorIndex;
					}

			} else if (GameCanvas.markedIndex != GameCanvas.cursorIndex) {
				// A swap that moves a unit for which isSpecial holds to or from index 0 in 8388615
				// swaps without clearing the mark or setting dirty bits. Any other swap clears the
				// mark and repaints both regions.
				if (((isSpecial(GameCanvas.markedIndex)&&GameCanvas.cursorIndex==0)|| (isSpecial(GameCanvas.cursorIndex)&&GameCanvas.markedIndex ==0))&&screenState == 8388615) {
					GameCanvas.swapCells(team, GameCanvas.cursorIndex, team, GameCanvas.markedIndex);
				} else {

					GameCanvas.swapCells(team, GameCanvas.cursorIndex, team, GameCanvas.markedIndex);

					int creen = GameCanvas.markedIndex;
					dirtyFlags2 |=1;
					dirtyFlags2 |=2;
					GameCanvas.markedIndex = -1;

				}
			} else if (GameCanvas.markedIndex == GameCanvas.cursorIndex) {

				// Confirming the marked row again clears the mark only on a touch release.
				if(GameCanvas.pointerReleased){
					GameCanvas.markedIndex = -1;
				}

				GameCanvas.dirty = true;
			}

		}
	}

	//If the player chooses to go back
	if(GameCanvas.handleEvent(4096) && screenState != 67108867  &&  toolMode != 12) {
		MenuScreen.inMenu = false;
		GameCanvas.markedIndex = -1;
		GameCanvas.cursorIndex = 0;
		int creen = screenState;
		GameCanvas.highlightActive = false;
		GameCanvas.scrollOffset = 0; //return to the start scroll position
		dirtyFlags2 = 0;
		return true;
	}

		//if any item can be changed
	   if (numberOfItems > 0) {
		// Tabs step with keys 64 and 4 over 4 tabs when reducedTabs is set, else 6; the touch
		// areas at x 121 and 279 step back and forward on release.
		tickCount = GameCanvas.advanceCursor(64, 4, tickCount, GameCanvas.reducedTabs ? 4 : 6, true);

		if (GameCanvas.handleEvent(64)
				|| GameCanvas.handleEvent(4))
			dirtyFlags2 |= 1;

			//change the tab by touch
		if (GameCanvas.isPointerIn(121, 118, 53, 36)) {
			dirtyFlags2 |= 0x1;
			dirtyFlags2 |= 0x2;

			boolean lastPressedPointerState = GameCanvas.pointerDown;

	     if (GameCanvas.pointerReleased) {
			GameCanvas.dirty = true;
			tickCount = GameCanvas.wrapIndex(--tickCount, GameCanvas.reducedTabs ? 4 : 6);
		}

		}else if (GameCanvas.isPointerIn(279, 118, 53, 36)) {
			dirtyFlags2 |= 0x1;
			dirtyFlags2 |= 0x2;

			boolean lastPressedPointerState = GameCanvas.pointerDown;

	     if (GameCanvas.pointerReleased) {
			GameCanvas.dirty = true;
			tickCount = GameCanvas.wrapIndex(++tickCount, GameCanvas.reducedTabs ? 4 : 6);
		}

		}
	}

	// Clearing redraw here means tab bodies are drawn again only after a dirty bit is set.
	tutorialEnabled = true;
	musicEnabled = false;
	return false;
}

    /*
     * Draws a paged list of up to 11 entries per page from candidateUnits, with name, level, category,
     * quality and price columns, and turns key and touch input into row selection, paging, a confirm
     * dialog or an activation command. All state is static and shared: updateItemList moves
     * listCursor, pageNumber and selectedIndex and publishes the absolute index to
     * GameCanvas.selectedEntry, and the page values collected and layoutMode2 that drawScrollArrows
     * reads to decide which arrows to show. drawItems paints a separate 20-pixel-row list from either
     * candidateUnits or a GameCanvas list with a scroll offset. The arrow helpers draw sprites and
     * record touched arrows in GameCanvas.arrowHit. resetLayout and updateLayout place a side panel
     * from choice and layoutMode.
     */

    /**
     * Runs once per frame. It returns true when this frame's input was taken (exit already
     * requested, dialog open, or an entry activated) and false when nothing was acted on.
     */
    private static boolean updateItemList() {
        // Repaints the previous row and the whole panel once, then clears only bit value 2 (the -3
        // mask); for lastCursor 3 the row area starts at y 69 + 36 = 105.
        if ((dirtyFlags & 2) != 0) {
            Painter.invalidate(12, 69 + 12 * lastCursor, 106, 41);
            Painter.invalidate(5, 29, 310, 212);
            dirtyFlags = (byte) (dirtyFlags & -3);
        }
        // The left column is invalidated on every call, and the flags are overwritten with 8, so
        // bits other than 8 never last past this point.
        Painter.invalidate(12, 24, 106, 240);
        dirtyFlags = (byte) 8;
        handleKeyAction(1, false);
        GameCanvas.drawBorder(5, 29, 212, 2);
        // A header label uses style 1 only while no row is selected and activeMode points at that
        // column.
        GameCanvas.drawTextWidth(GameCanvas.graphics, GameCanvas.getString(10), 46, 58, 0, 2, selectedIndex == -1 && activeMode == 0 ? 1 : 0);
        GameCanvas.drawTextWidth(GameCanvas.graphics, GameCanvas.getString(383), 130, 58, 0, 2, selectedIndex == -1 && activeMode == 1 ? 1 : 0);
        GameCanvas.drawTextWidth(GameCanvas.graphics, GameCanvas.getString(386), 173, 58, 0, 2, selectedIndex == -1 && activeMode == 2 ? 1 : 0);
        GameCanvas.drawTextWidth(GameCanvas.graphics, GameCanvas.getString(897), 214, 58, 0, 2, selectedIndex == -1 && activeMode == 3 ? 1 : 0);
        GameCanvas.drawTextWidth(GameCanvas.graphics, GameCanvas.getString(876), 313, 58, 0, 4, selectedIndex == -1 && activeMode == 4 ? 1 : 0);
        int ruyKy;
        // Page count is itemCount3 / 11 rounded up: 23 entries give 2 + 1 = 3 pages, 22 give
        // exactly 2.
        layoutMode2 = (itemCount3 % 11 == 0 ? itemCount3 / 11 : (itemCount3 / 11) + 1);
        soundMode = gridLevel;
        // On the last page index, soLuong is the rows left: with 25 entries and listCursor 22 it
        // is (25 - 22) % 11 = 3; on any other page it is 11.
        int soLuong = gridLevel == itemCount3 / 11 ? (itemCount3 - eventCapacity) % 11 : 11;
        if (itemCount3 > 11) {
            confirmQuit = true;
            layoutMode2 = (itemCount3 % 11 == 0 ? itemCount3 / 11 : (itemCount3 / 11) + 1);
            soundMode = gridLevel + 1;
        }
        int cao = 12;
        // Row i sits at y 71 + 12 * i; the loop stops after 11 rows, at the end of the list or at
        // a -1 entry.
        for (int i = 0; i < (itemCount3 > 11 ? 11 : itemCount3) && i + eventCapacity < itemCount3; i++) {
            short temp;
            if ((temp = eventQueue[i + eventCapacity]) == -1) {
                break;
            }
            // Touching a row selects it directly and records it as the touched option.
            if (GameCanvas.isPointerIn(7, (71 + (cao * i)) - 3, 306, 12)) {
                GameCanvas.touchedIndex = i;
                selectedIndex = i;
            }
            Graphics graphics = GameCanvas.graphics;
            String tenkhuvuc2 = GameCanvas.getCellText(temp, 1);
            // Names of 8 or more characters are cut to 8 unless the row is selected; a selected
            // long name scrolls in a 101-pixel marquee instead.
            if (tenkhuvuc2.length() >= 8 && selectedIndex != i) {
                tenkhuvuc2 = tenkhuvuc2.substring(0, 8);
            }
            if (tenkhuvuc2.length() < 8 || selectedIndex != i) {
                GameCanvas.drawTextWidth(graphics, tenkhuvuc2, 12, 71 + (i * cao), 0, 1, selectedIndex == i ? 1 : 0);
            } else {
                GameCanvas.drawLabel(graphics, tenkhuvuc2, 12, 69 + (cao * i), 101, 8, 1, 2);
            }
            int capDo = GameCanvas.getCityAge(temp);
            GameCanvas.drawTextWidth(GameCanvas.graphics, "" + capDo, 130, 71 + (i * cao), 0, 2, 0);
            String tenTheLoai = GameCanvas.getCityTypeName(GameCanvas.getCityType(temp));
            GameCanvas.drawTextWidth(GameCanvas.graphics, tenTheLoai, 173, 71 + (i * cao), 0, 2, 0);
            int j;
            // Quality picks the text style: above 89 gives 2, 70 to 89 gives 0, 69 or less gives
            // 1; so 95 draws with 2, 75 with 0 and 60 with 1.
            int star_thien = ((j = GameCanvas.getCityScore(temp)) > 89 ? 2 : j > 79 ? 0 : j > 69 ? 0 : 1);
            GameCanvas.drawTextWidth(GameCanvas.graphics, "" + j, 214, 71 + (i * cao), 0, 2, star_thien);
            // prices above 1000 are shown with a thousands separator
            GameCanvas.drawTextWidth(GameCanvas.graphics, "" + ((ruyKy = GameCanvas.getCityRating(temp)) > 1000
                    ? "" + (ruyKy / 1000) + "," + String.valueOf(ruyKy).substring(String.valueOf(ruyKy).length() - 3)
                    : "" + ruyKy), 273, 71 + (i * cao), 0, 2, 0);
        }
        drawMessage(359);
        // Once exit is requested, every later call returns after drawing and before any input is
        // read.
        if (backRequested) {
            return true;
        }
        boolean xulykhac = false;
        // The confirm dialog exists only outside screenState 72; it opens when the key tested with
        // 512 is down together with a tap.
        if (screenState != 72) {
            if (GameCanvas.handleEvent(512) && GameCanvas.pointerReleased) {
                confirmOpen = true;
            }
            if (confirmOpen) {
                showMessage(screenState == 1033 ? 392 : 393, -1, 2);
                // A touched option replaces choice only when it differs, so the highlight stays
                // put while the pointer is still on it.
                if (((GameCanvas.touchedIndex = GameCanvas.pickDialogButton(193, 120, 14, 120, GameCanvas.buttonY, 40)) >= 0) && GameCanvas.touchedIndex != gameSpeed) {
                    gameSpeed = GameCanvas.touchedIndex;
                }
                // Confirming with choice 0 acts on candidateUnits at GameCanvas.selectedEntry, the
                // absolute index set on an earlier frame; screenState 1033 routes through
                // onCommand, any other state uses the item. Any other choice just closes the
                // dialog.
                if (GameCanvas.handleEvent(8448) || (GameCanvas.touchedIndex >= 0 && GameCanvas.pointerReleased)) {
                    if (gameSpeed == 0) {
                        scrollY = eventQueue[GameCanvas.selectedEntry];
                        if (screenState == 1033) {
                            onCommand(1033);
                        } else {
                            GameCanvas.addRecentItem(scrollY);
                        }
                    }
                    confirmOpen = false;
                }
                // While the dialog is open the method returns true here, so navigation and
                // activation below are skipped.
                xulykhac = true;
            }
        }
        if (xulykhac) {
            return true;
        }
        // Stamps lastTick, which holds off drawItems' marquee for five ticks, and asks for a
        // repaint of the previous row on the next call.
        if (GameCanvas.handleEvent(85)) {
            lastTick = GameCanvas.elapsedTime;
            dirtyFlags = (byte) (dirtyFlags | 2);
        }
        // Up and down wrap within the visible page: with 4 rows, moving back from row 0 goes to
        // row 3, and moving on from row 3 goes to row 0. On a single page, soLuong is recomputed
        // as the smaller of itemCount3 and 11.
        if (GameCanvas.handleEvent(1)) {
            if (layoutMode2 == 1) {
                boolean duslietom = itemCount3 < 11;
                soLuong = duslietom ? itemCount3 : 11;
            }
            lastCursor = selectedIndex;
            selectedIndex = (selectedIndex == 0 ? soLuong - 1 : selectedIndex - 1);

        } else if (GameCanvas.handleEvent(16)) {
            if (layoutMode2 == 1) {
                boolean duslietom = itemCount3 < 11;
                soLuong = duslietom ? itemCount3 : 11;
            }
            lastCursor = selectedIndex;
            selectedIndex = (selectedIndex == soLuong - 1 ? 0 : selectedIndex + 1);
        }
        // Sprite frames 23 and 24 mark the top and bottom paging targets that the touch tests
        // below check.
        GameCanvas.panels[2].drawFrame(GameCanvas.graphics, 23, 160, 30, 0);
        GameCanvas.panels[2].drawFrame(GameCanvas.graphics, 24, 160, 205, 0);
        // Paging happens only with a row selected and more than 11 entries. Each page change
        // resets the row to 0 and recomputes pageNumber from listCursor.
        if (selectedIndex != -1) {
            if (itemCount3 > 11) {
                // This branch handles the key tested with 64 or a released touch on the bottom
                // target. From 0 it wraps to the start of the last page (25 entries give 25 - 3 =
                // 22, 22 entries give 22 - 11 = 11), a cursor of 1 to 10 snaps to 0, and anything
                // else steps back 11.
                if ((!GameCanvas.handleEvent(4) && (!GameCanvas.isPointerIn(160, 21, 40, 40) || !GameCanvas.pointerReleased))) {
                    if (GameCanvas.handleEvent(64) || (GameCanvas.isPointerIn(160, 197, 40, 40) && GameCanvas.pointerReleased)) {
                        dirtyFlags = (byte) (dirtyFlags | 8);
                        if (eventCapacity < 11 && eventCapacity > 0) {
                            eventCapacity = 0;
                        } else if (eventCapacity == 0) {
                            eventCapacity = (itemCount3 <= 11 ? 0 : (itemCount3 % 11 == 0 ? itemCount3 - 11 : itemCount3 - (itemCount3 % 11)));
                        } else {
                            eventCapacity = eventCapacity - 11;
                        }
                        selectedIndex = 0;
                    }
                } else {
                    // The key tested with 4 or a released touch on the top target moves forward a
                    // page and wraps to 0 when the next page would start at or past the end; with
                    // 25 entries listCursor goes 0, 11, 22, 0.
                    dirtyFlags = (byte) (dirtyFlags | 8);
                    if (eventCapacity > itemCount3 - 11) {
                        eventCapacity = 0;
                    } else if (eventCapacity + 11 >= itemCount3) {
                        eventCapacity = 0;
                    } else {
                        eventCapacity = eventCapacity + 11;
                    }
                    selectedIndex = 0;
                }
                gridLevel = eventCapacity / 11;
            }
            // Publishes the absolute index; listCursor 11 with row 2 gives 13, which is also what
            // the dialog above uses.
            slotIndex = (GameCanvas.selectedEntry = eventCapacity + selectedIndex);
        }
        if (selectedIndex == -1) {
            // While the header row has focus, GameCanvas.advanceCursor updates activeMode instead of
            // moving a row.
            activeMode = GameCanvas.advanceCursor(64, 4, activeMode, 5, true);
        }
        // Returns false on this frame; the early exitRequested check makes every later call return
        // true.
        if (screenState != 72 && GameCanvas.handleEvent(1024)) {
            backRequested = true;
            return false;
        }
        // Nothing is activated if a released touch landed on an entry other than
        // GameCanvas.lastSelectedEntry, so the first tap only selects. Nothing is activated either
        // if neither the activation key (256 in state 1048586, 8448 otherwise) nor a released
        // touch is present.
        if ((GameCanvas.touchedIndex >= 0 && GameCanvas.selectedEntry != GameCanvas.lastSelectedEntry) && GameCanvas.pointerReleased
                || !GameCanvas.handleEvent(screenState == 1048586 ? 256 : 8448)
                && (GameCanvas.touchedIndex < 0 || !GameCanvas.pointerReleased)) {
            return false;
        }
        // Activation needs a non-empty list outside state 72; it sets actionMode 2 and sends
        // command 1048582 for the entry under the cursor.
        if (screenState != 72 && itemCount3 != 0) {
            selectedItem = 2;
            scrollY = (eventQueue[eventCapacity + selectedIndex]);
            onCommand(1048582);
            return true;
        }
        return false;
    }

    /**
     * Delegates to handleKeyAction with 95 and true.
     */
    private static void openMenu() {
        int val = screenState;
        handleKeyAction(95, true);
    }

    /**
     * Clears the panel, draws a divider at x 136 and lays out count rows 20 pixels apart from y
     * 52. A startIndex of -1 takes rows from candidateUnits without scrolling; any other value
     * reads GameCanvas.getCellId(startIndex, i + scrollOffset).
     */
    private static void drawItems(Graphics graphics, int startIndex, int count) {
        GameCanvas.drawFrame(2, 25, 316, 200, 0);
        graphics.setColor(4079167);
        Painter.drawLine(graphics, 136, 30, 136, 214);
        int cao = 20;
        int y = 52;

        for (int i = 0; i < count; i++) {
            int mx = 23;
            int my = y + (cao * i);
            int index = startIndex == -1 ? eventQueue[i] : GameCanvas.getCellId(startIndex, (i + GameCanvas.scrollOffset));
            // Unless redraw is set, only the row whose absolute index equals selectedEntry is
            // drawn.
            if (tutorialEnabled || GameCanvas.selectedEntry == GameCanvas.scrollOffset + i) {
                String picture = GameCanvas.getCellText(index, 1);
                int flag = 0;
                // For absolute rows 0 to 10 of a GameCanvas list, row 0 gets flag 1. Any other row
                // n uses the n-th j whose owned flag at regionIndex * 21 + zoneIndex * 4 + j is 1,
                // with flag 1 << recipeTable[j + 1][0]. For example, with owned flags at j 0 and
                // 3, row 2 stops at j 3 and reads recipeTable[4][0].
                if ((i + GameCanvas.scrollOffset) <= 10 && startIndex != -1) {
                    if (i + GameCanvas.scrollOffset == 0) {
                        flag = 1;
                    } else {
                        int dem = 0;

                        for (int j = 0; j < stageLinks.length; j++) {
                            if (GameCanvas.ownedFlags[(GameCanvas.regionIndex * 21) + (GameCanvas.zoneIndex << 2) + j] == 1 && ++dem == i + GameCanvas.scrollOffset) {
                                flag = 1 << stageLinks[j + 1][0];
                                break;
                            }
                        }
                    }
                } else {
                    // Other rows take the flag from rankMasks, indexed by the fifth byte of the
                    // entry's 5-byte unitData record, read as unsigned.
                    flag = GameCanvas.shapeMasks[GameCanvas.cityRecords[(index * 5) + 4] & 0xFF];
                }
                String capDo = GameCanvas.getCityTypeName(flag);
                // Marked entries get either sprite frame 103 (owned-list source with stat 4 above
                // 0) or a filled box with an outline (entry found in the owned list and special).
                if (GameCanvas.findSlot(GameCanvas.ownedListId, index) != -1 && isSpecial(index) || (startIndex == GameCanvas.ownedListId && GameCanvas.getCellStat(index, 4) > 0)) {
                    System.out.println("BAOTRAN --------------------------");
                    if (startIndex == GameCanvas.ownedListId && GameCanvas.getCellStat(index, 4) > 0) {
                        GameCanvas.panels[5].drawFrame(graphics, 103, mx - 12, 51 + (cao * i) - 6, 0, 0, 0);
                    } else {
                        int top = 51 + (cao * i) - 2;
                        GameCanvas.drawFrame(mx - 11, top, 16, 10, 16711680);
                        GameCanvas.graphics.setColor(16568840);
                        Painter.drawRect(GameCanvas.graphics, mx - 12, top - 1, 17, 11);
                    }
                } else if (screenState == 513 || screenState == 257 || screenState == 8388615) {
                    if (GameCanvas.isPointerIn(0, my - 6, 35, 16, false)) {
                        Painter.invalidate(4, my - 7, 119, 18);
                        GameCanvas.panels[1].drawFrame(graphics, 33, 5, my - 6, 0, 0, 0);
                        if (GameCanvas.pointerReleased) {
                            dirtyFlags = (byte) (dirtyFlags | 1);
                            dirtyFlags = (byte) (dirtyFlags | 2);
                        }
                    } else {
                        GameCanvas.panels[1].drawFrame(graphics, 32, 5, my - 6, 0, 0, 0);
                    }
                    GameCanvas.drawTextWidth(graphics, GameCanvas.getString(1046), 18, my, 0, 2, GameCanvas.markedIndex != -1 && GameCanvas.markedIndex == GameCanvas.scrollOffset + i ? 2 : 3);
                    GameCanvas.drawTextWidth(graphics, capDo, mx + 20, my, 0, 2, GameCanvas.selectedEntry == GameCanvas.scrollOffset + i ? 1 : 0);
                } else {
                    int ayy = mx;
                    GameCanvas.drawTextWidth(graphics, capDo, ayy, my, 0, 2, GameCanvas.selectedEntry == GameCanvas.scrollOffset + i ? 1 : 0);
                }
                // Unselected names are cut to 7 characters. A selected longer name scrolls in a
                // marquee only once more than 5 ticks have passed since lastTick; before that it
                // is cut to 7 as well.
                if (picture != null && picture.length() > 7
                        && GameCanvas.selectedEntry != GameCanvas.scrollOffset + i) {
                    picture = picture.substring(0, 7);
                }
                if (picture.length() > 7 && GameCanvas.elapsedTime - lastTick > 5L) {
                    drawSelectionBox(56, (52 + (cao * i)) - 4 - 3, 66, 21);
                    GameCanvas.drawLabel(graphics, picture, 60, 52 + i * cao - 4, 60, 15,
                            (GameCanvas.markedIndex != -1) && (GameCanvas.markedIndex == GameCanvas.scrollOffset + i) ? 2 : 1, 2);
                } else {
                    if (picture.length() > 7) {
                        picture = picture.substring(0, 7);
                    }
                    // The marker sprite and label for a marked row are skipped when the row is an
                    // owned-list entry with stat 4 above 0.
                    if ((GameCanvas.markedIndex != -1) && (GameCanvas.markedIndex == GameCanvas.scrollOffset + i)) {
                        if (startIndex != GameCanvas.ownedListId || GameCanvas.getCellStat(index, 4) <= 0) {
                            GameCanvas.panels[1].drawFrame(graphics, 33, mx - 18, my - 6, (0), 0, 0);
                            GameCanvas.drawTextWidth(graphics, GameCanvas.getString(1046), 18, my, 0, 2, 2);
                        }
                        GameCanvas.drawTextWidth(graphics, picture, mx + 37, my, 0, 1, 2);
                    }
                    int ayy = mx + 37;
                    if (GameCanvas.selectedEntry == GameCanvas.scrollOffset + i) {
                        drawSelectionBox(56, (52 + (cao * i)) - 4 - 3, 66, 21);
                    }
                    GameCanvas.drawTextWidth(graphics, picture, ayy, my, 0, 1, GameCanvas.selectedEntry == GameCanvas.scrollOffset + i ? 1 : 0);
                    // Drawing the marked name again after the normal pass keeps style 2 on top of
                    // the selection style.
                    if ((GameCanvas.markedIndex != -1) && (GameCanvas.markedIndex == GameCanvas.scrollOffset + i)) {
                        GameCanvas.drawTextWidth(graphics, picture, ayy, my, 0, 1, 2);
                    }
                }
            }
        }
    }

    /**
     * With vertical 1 it handles left and right arrows at x - offset and x + offset, setting
     * arrowHit 0 or 1 on release; otherwise it handles up and down arrows at y - offset and y +
     * offset, setting 2 or 3. The left or up target is tested first, so it wins when both match.
     */
    public static void drawScrollArrows(int x, int y, int offset, int vertical) {
        if (vertical == 1) {
            // Touch on the horizontal arrows is ignored in states 257, 513, 8388615, 1030, 4194304
            // and 262.
            if (((screenState != 262 || screenState != 8388618) && screenState != 257 && screenState != 513 && screenState != 8388615 && screenState != 1030 && screenState != 513 && screenState != 4194304 && screenState != 262)) {
                if (GameCanvas.isPointerIn(x - offset - 15, y - 15, 30, 60) && GameCanvas.pointerReleased) {
                    GameCanvas.arrowHit = 0;
                } else if (GameCanvas.isPointerIn(x + offset - 15, y - 15, 30, 60) && GameCanvas.pointerReleased) {
                    GameCanvas.arrowHit = 1;
                }
            }
            if ((screenState != 4100 && screenState != 8192)) {
                // In states 67108867 and 67108869 when not buying, the left arrow shows only past
                // page 1 and the right only before the last page, for example pages 1 of 3 show
                // only the right arrow.
                if ((screenState == 67108869 || screenState == 67108867) && !shopOpen) {
                    if (screenState == 67108867 || screenState == 67108869) {
                        if (soundMode > 1) {
                            GameCanvas.panels[2].drawFrame(GameCanvas.graphics, 22, x - offset, y, 0);
                        }
                        if (soundMode < layoutMode2) {
                            GameCanvas.panels[2].drawFrame(GameCanvas.graphics, 21, x + offset, y, 0);
                        }
                    }
                    return;
                }
                GameCanvas.panels[2].drawFrame(GameCanvas.graphics, 21, x + offset, y, 0);
                GameCanvas.panels[2].drawFrame(GameCanvas.graphics, 22, x - offset, y, 0);
            } else {
                // States 4100 and 8192 hide the right arrow on the last page and the left arrow on
                // page 1.
                if (soundMode != layoutMode2) {
                    GameCanvas.panels[2].drawFrame(GameCanvas.graphics, 21, x + offset, y, 0);
                }
                if (soundMode != 1) {
                    GameCanvas.panels[2].drawFrame(GameCanvas.graphics, 22, x - offset, y, 0);
                }
            }
        } else {
            if (screenState == 2051) {
                // In grid state 2051, up is disabled at row 0, column 0 when selectedEntry is 0 or
                // 1, and down is disabled at row 11, column 5; the sprites below follow the same
                // rules.
                if ((GameCanvas.gridRow != 0 || GameCanvas.gridColumn != 0 || GameCanvas.selectedEntry != 0 && GameCanvas.selectedEntry != 1) && GameCanvas.isPointerIn((x - 15) - 10, ((y - offset) - 15) - 10, 40, 40) && GameCanvas.pointerReleased) {
                    GameCanvas.arrowHit = 2;
                }
                if (((GameCanvas.gridRow != 11 || GameCanvas.gridColumn != 5)) && GameCanvas.isPointerIn((x - 15) - 10, ((y + offset) - 10), 40, 40) && GameCanvas.pointerReleased) {
                    GameCanvas.arrowHit = 3;
                }
            } else if (screenState != 1048580 && screenState != 1030 && screenState != 36 || screenState == 1048580) {
                if (GameCanvas.isPointerIn(x - 15, y - offset - 15, 50, 30) && GameCanvas.pointerReleased) {
                    GameCanvas.arrowHit = 2;
                } else if (GameCanvas.isPointerIn(x - 15, y + offset, 50, 30) && GameCanvas.pointerReleased) {
                    GameCanvas.arrowHit = 3;
                }
            }
            if (screenState == 2051) {
                if (GameCanvas.gridRow != 0 || GameCanvas.gridColumn != 0 || GameCanvas.selectedEntry != 0 && GameCanvas.selectedEntry != 1) {
                    GameCanvas.panels[2].drawFrame(GameCanvas.graphics, 23, x, y - offset - 3, 0);
                }
                if ((GameCanvas.gridRow != 11 || GameCanvas.gridColumn != 5)) {
                    GameCanvas.panels[2].drawFrame(GameCanvas.graphics, 24, x, y + offset + 4, 0);
                }
            } else {
                GameCanvas.panels[2].drawFrame(GameCanvas.graphics, 24, x, y + offset + 4, 0);
                GameCanvas.panels[2].drawFrame(GameCanvas.graphics, 23, x, y - offset - 3, 0);
            }
        }
    }

    // srow: bit 2 shows the left/up arrow, bit 1 the right/down arrow
    private static void drawSideArrows(int x, int y, int offset, int vertical, int srow) {
        // Unlike drawScrollArrows, a touch sets arrowHit without waiting for release, using
        // 30-by-30 boxes whose top-left corner is the arrow position.
        if (vertical == 1) {
            if (GameCanvas.isPointerIn(x - offset, y - 0, 30, 30)) {
                GameCanvas.arrowHit = 0;
            } else if (GameCanvas.isPointerIn(x + offset, y - 0, 30, 30)) {
                GameCanvas.arrowHit = 1;
            }
            if ((srow & 2) != 0) {
                GameCanvas.panels[2].drawFrame(GameCanvas.graphics, 22, x - offset, y, 0);
            }
            if ((srow & 1) != 0) {
                GameCanvas.panels[2].drawFrame(GameCanvas.graphics, 21, x + offset, y, 0);
            }
        } else {
            if (GameCanvas.isPointerIn(x - 0, y - offset, 30, 30)) {
                GameCanvas.arrowHit = 2;
            } else if (GameCanvas.isPointerIn(x - 0, y + offset, 30, 30)) {
                GameCanvas.arrowHit = 3;
            }
            if ((srow & 2) != 0) {
                GameCanvas.panels[2].drawFrame(GameCanvas.graphics, 23, x, y - offset, 0);
            }
            if ((srow & 1) != 0) {
                GameCanvas.panels[2].drawFrame(GameCanvas.graphics, 24, x, y + offset + 1, 0);
            }
        }
    }

    /**
     * Puts the panel and its previous position at (258, 165), the same x that updateLayout gives
     * choice 1 in layout mode 4 or any non-zero choice outside modes 3 and 4.
     */
    public static void resetLayout() {
        leftSoftkey = 258;
        rightSoftkey = 165;
        centerSoftkey = 258;
        popupId = 165;
        gameSpeed = 1;
        cursorX = 1;
        popupShown = false;
    }

    /**
     * Modes 3 and 4 map choices 0, 1 and 2 to x 86, 160, 233 or 50, 258, 130; mode 4's order is
     * not left to right, since choice 1 is the rightmost. Other modes use 92 for choice 0 and 258
     * otherwise. A choice outside 0 to 2 in modes 3 and 4 leaves xpos unchanged, and panelSide
     * always copies choice.
     */
    public static void updateLayout() {
        if (selectedSlot == 3 || selectedSlot == 4) {
            switch (gameSpeed) {
                case 0:
                    leftSoftkey = selectedSlot == 3 ? 86 : 50;
                    break;
                case 1:
                    leftSoftkey = selectedSlot == 3 ? 160 : 258;
                    break;
                case 2:
                    leftSoftkey = selectedSlot == 3 ? 233 : 130;
                    break;
            }
        } else {
            boolean left = gameSpeed == 0;
            leftSoftkey = left ? 92 : 258;
        }
        popupShown = false;
        cursorX = gameSpeed;
    }

    /**
     * Draws and drives menu screens on a 320x240 canvas: a message box with an optional two- or
     * three-choice panel or a single button, a save-slot browser that snapshots progress and can
     * restore it, a main screen with three actions and a cycling setting, and a text screen that can
     * remove a list entry. All state is held in static fields that persist between frames, and each
     * drawing or update method is meant to be called once per frame. A frame reads input from
     * GameCanvas, marks changed rectangles with Painter.invalidate, then draws. updateMenuState2
     * dispatches on screenState, hands the save screen to handleSaveMenu, and moves between screens
     * through onCommand. The save browser takes a byte snapshot of progress on entry, compares it
     * every frame against a fresh copy, and writes it back through loadData when the first choice of
     * its confirmation dialog is taken.
     */

    /**
     * Resolves the text, slides the choice panel, draws the window, buttons, body text and title
     * bar, and steps choice from input when mode is 2. Mode 2 draws two buttons, 99 draws none, 97
     * and 98 use fixed text placements, and other modes draw one centred button.
     */
    public static void drawMessageBox(int textId, int offsetY, int lineHint, int mode) {
        if (textId == -1) {
            return;
        }

        // Resolving only on a change keeps the one-shot name substitution below from being lost on
        // later frames.
        if (textId != MenuScreen.helpPage) {
            switch (textId) {
                case 10000: {
                    MenuScreen.scoreText = MenuScreen.statusText3;
                    break;
                }

                case 9999: {
                    // Joins two texts from pendingLevelId and pendingLevelRef with markup
                    // characters that drawText is expected to interpret.
                    MenuScreen.scoreText = new StringBuffer().append("{R").append(GameCanvas.getString(MenuScreen.currentToolText)).append('{').append("^").append(GameCanvas.getString(MenuScreen.currentToolIcon)).toString();
                    break;
                }

                default: {
                    MenuScreen.scoreText = GameCanvas.getString(textId);
                    // The placeholder is replaced once and then cleared, so the cached result in
                    // currentText2 keeps the substituted name on later frames.
                    if (MenuScreen.lastKey != -1 && MenuScreen.playerName != null) {
                        MenuScreen.scoreText = GameCanvas.replaceAll(MenuScreen.scoreText, MenuScreen.playerName, MenuScreen.playerName.equals("PLAYER_NAME") ? GameCanvas.getCellText(MenuScreen.lastKey, 1) : GameCanvas.getString(MenuScreen.lastKey));
                        MenuScreen.playerName = null;
                        MenuScreen.lastKey = -1;
                    }

                }

            }

            MenuScreen.helpPage = textId;
        }

        final String text = MenuScreen.scoreText;
        MenuScreen.musicEnabled = true;

        if (softkeysVisible) {
            Painter.invalidate(0, 0, 320, 240);
        }

        MenuScreen.selectedSlot = mode;

        // sizeIndex picks the row used from labelIds5, rowOffsets and itemOffsets; with lineHint 5
        // and offsetY 13 it becomes 2 and offsetY becomes -4.
        int sizeIndex = 1;

        if (lineHint > 4) {
            sizeIndex = 2;

            if (offsetY >= -10) {
                offsetY -= 17;
            }
        }

        if (MenuScreen.popupShown) {
            // The step is 24 pixels per frame times the distance in choices: from panelSide 0 to
            // choice 1 it is +24 toward target 258, and the panel snaps once currentX reaches or
            // passes the target.
            int step = (gameSpeed - MenuScreen.cursorX) * 24;
            int target = (gameSpeed == 0) ? 92 : 258;

            if (MenuScreen.selectedSlot == 3 || MenuScreen.selectedSlot == 4) {
                if (gameSpeed == 0) {
                    target = (MenuScreen.selectedSlot == 3) ? 86 : 50;
                } else if (gameSpeed == 1) {
                    target = (MenuScreen.selectedSlot == 3) ? 160 : 90;
                } else {
                    target = (MenuScreen.selectedSlot == 3) ? 233 : 130;
                }

            }


            MenuScreen.leftSoftkey += step;
            // Three targets exist here; the outer ones snap when reached or passed, and the middle
            // one snaps when closer than one step. For example, moving from 0 to 1 in layout 3
            // snaps once currentX is within 24 of 160.
            if (MenuScreen.selectedSlot == 3 || MenuScreen.selectedSlot == 4) {
                int absStep = step;

                if (step < 0) {
                    absStep = -step;
                }

                int distance;
                if ((distance = MenuScreen.leftSoftkey - target) < 0) {
                    distance = -distance;
                }

                if (MenuScreen.leftSoftkey <= target && gameSpeed == 0 || MenuScreen.leftSoftkey >= target && gameSpeed == 2 || distance < absStep && gameSpeed == 1) {
                    MenuScreen.leftSoftkey = target;

                    MenuScreen.cursorX = gameSpeed;
                    MenuScreen.popupShown = false;
                }
            } else if (MenuScreen.leftSoftkey <= target && gameSpeed == 0 || MenuScreen.leftSoftkey >= target && gameSpeed == 1) {
                MenuScreen.leftSoftkey = target;

                MenuScreen.cursorX = gameSpeed;
                MenuScreen.popupShown = false;
            }
        }

        // The button rectangles are repainted only after the panel moved and only once it has come
        // to rest on choice.
        if (MenuScreen.leftSoftkey != MenuScreen.centerSoftkey || MenuScreen.rightSoftkey != MenuScreen.popupId) {
            MenuScreen.centerSoftkey = MenuScreen.leftSoftkey;
            MenuScreen.popupId = MenuScreen.rightSoftkey;

            if (gameSpeed == MenuScreen.cursorX && !MenuScreen.popupShown) {
                if (GameCanvas.screenLayout == 9) {
                    Painter.invalidate(115, 130, 125, 26);
                    Painter.invalidate(11, 130, 125, 26);
                } else {
                    Painter.invalidate(32, 154, 125, 26);
                    Painter.invalidate(198, 154, 125, 26);
                }
            }
        }

        // Line count after wrapping to width 280 decides between a single centred line and the
        // scrolling-text path.
        final int textLines = GameCanvas.countLines(GameCanvas.wrapText(text, 40, 280));
        MenuScreen.drawMenuBackground();

        Painter.setClip(GameCanvas.graphics, 0, 0, 320, 240);

        if (GameCanvas.screenLayout == 9) {
            GameCanvas.drawPanel(21, 45, 157, 1);
        } else {
            Painter.invalidate(0, 0, 320, 240);
            GameCanvas.drawPanel(21, 45, 142, 1);
        }

        if (mode == 2) {
            GameCanvas.buttonY = MenuScreen.barTextY[sizeIndex] + offsetY;

            final int selected = MenuScreen.gameSpeed;
            int iconY;
            int labelY;
            if (GameCanvas.screenLayout == 9) {
                iconY = MenuScreen.barY[sizeIndex] + offsetY + 5;
                labelY = MenuScreen.barY[sizeIndex] + offsetY;
            } else {
                iconY = 154;
                labelY = 161;
            }

            // For mode 2 the button row sits 7 above the label row, which is fixed at 161 outside
            // layout 9.
            GameCanvas.buttonY = labelY - 7;

            if (GameCanvas.screenLayout == 9) {
                Painter.invalidate(0, GameCanvas.buttonY + 12, 320, 45);
                GameCanvas.pickDialogButton(193, 120, 14, 120, GameCanvas.buttonY + 12, 40);

                // Each button shows a highlighted frame while the pointer is inside its 120x40 hit
                // rectangle.
                if (GameCanvas.isPointerIn(14, GameCanvas.buttonY + 12, 120, 40, false)) {
                    GameCanvas.panels[5].drawFrame(GameCanvas.graphics, 62, 32, iconY + 9, 0, 0, 0);
                } else {
                    GameCanvas.panels[5].drawFrame(GameCanvas.graphics, 57, 32, iconY + 9, 0, 0, 0);
                }

                if (GameCanvas.isPointerIn(193, GameCanvas.buttonY + 12, 120, 40, false)) {
                    GameCanvas.panels[5].drawFrame(GameCanvas.graphics, 61, 198, iconY + 9, 0, 0, 0);
                } else {
                    GameCanvas.panels[5].drawFrame(GameCanvas.graphics, 56, 198, iconY + 9, 0, 0, 0);
                }

            } else {
                Painter.invalidate(0, GameCanvas.buttonY, 320, 45);
                if (GameCanvas.isPointerIn(14, GameCanvas.buttonY, 120, 40, false)) {
                    GameCanvas.panels[5].drawFrame(GameCanvas.graphics, 65, 21, iconY + 3, 0, 0, 0);
                } else {
                    GameCanvas.panels[5].drawFrame(GameCanvas.graphics, 3, 21, iconY + 3, 0, 0, 0);
                }

                if (GameCanvas.isPointerIn(193, GameCanvas.buttonY, 120, 40, false)) {
                    GameCanvas.panels[5].drawFrame(GameCanvas.graphics, 63, 210, iconY + 3, 0, 0, 0);
                } else {
                    GameCanvas.panels[5].drawFrame(GameCanvas.graphics, 1, 210, iconY + 3, 0, 0, 0);
                }
            }

            if (MenuScreen.screenState == 264) {
                GameCanvas.drawTextWidth(GameCanvas.graphics, GameCanvas.getString(1075), 258, labelY, 0, 2, 3);
            }

        } else if (mode != 99) {
            GameCanvas.buttonY = MenuScreen.barTextY[sizeIndex] + offsetY;

            Painter.invalidate(0, GameCanvas.buttonY - 3, 320, 40);
            if (GameCanvas.isPointerIn(94, GameCanvas.buttonY, 120, 40, false)) {
                GameCanvas.panels[5].drawFrame(GameCanvas.graphics, 75, 160, MenuScreen.barTextY[sizeIndex] + offsetY + 4, 0, 0, 0);
            } else {
                GameCanvas.panels[5].drawFrame(GameCanvas.graphics, 21, 160, MenuScreen.barTextY[sizeIndex] + offsetY + 4, 0, 0, 0);
            }

            GameCanvas.getString(473);
            if (mode == 98) {
                GameCanvas.drawTextWidth(GameCanvas.graphics, GameCanvas.getString(216), 158, MenuScreen.barY[sizeIndex] + offsetY + 3 + 6 - 7, 0, 2, 3);
            } else if (mode == 97) {
                if (MenuScreen.screenState == 67108864) {
                    GameCanvas.drawTextWidth(GameCanvas.graphics, GameCanvas.getString(216), 158, 159, 0, 2, 3);
                } else {
                    GameCanvas.drawTextWidth(GameCanvas.graphics, GameCanvas.getString(216), 158, 159, 0, 2, 3);
                }
            } else {
                GameCanvas.drawTextWidth(GameCanvas.graphics, GameCanvas.getString(216), 158, MenuScreen.barY[sizeIndex] + offsetY + 3, 0, 2, 3);
            }
        } else if (mode == 99) {
            // Mode 99 has no buttons, so the text is placed at a fixed offset instead of the
            // caller's.
            offsetY = 19;
        }
        // Layout 9 shifts the body text 15 pixels lower, after button placement has already used
        // offsetY.
        if (GameCanvas.screenLayout == 9) {
            offsetY += 15;
        }

        if (textLines == 1 && mode != 98) {
            GameCanvas.drawTextWidth(GameCanvas.graphics, text, 160, offsetY + 98, 0, 2, 0);
        } else {
            // Saves the shared GameCanvas scroll globals, loads this box's own values, draws, then
            // copies the results back and restores the globals, so other scrolling text keeps its
            // position.
            final boolean savedScrolling = GameCanvas.textScrolling;
            if (softkeysVisible) {
                MenuScreen.nationChoice = offsetY;
                MenuScreen.drawLine = true;
            }

            GameCanvas.textScrolling = MenuScreen.drawLine;

            final int savedOffset = GameCanvas.textOffsetY;
            GameCanvas.textOffsetY = MenuScreen.nationChoice;
            final int savedScrollValue = GameCanvas.textScroll;
            GameCanvas.textScroll = MenuScreen.baseYear;

            int textY = 84;
            // Text of 5 to 8 lines is centred vertically; 8 lines are treated as 5, so for 6 lines
            // textY is 84 plus half of (itemOffsets[sizeIndex] - 36 - 48).
            if (textLines > 4) {
                if (textLines <= 8) {
                    textY += (MenuScreen.barX[sizeIndex] - 36 - (((textLines == 8) ? 5 : textLines) << 3)) / 2;
                }
            }

            // In mode 98, 1 line gives 24, 2 to 4 lines give 30, and 5 to 9 lines give lines times
            // 6 (30 to 54); 10 or more keep the earlier value.
            if (mode == 98) {
                if (textLines < 3) {
                    textY = 18 + textLines * 6;
                } else if (textLines < 4) {
                    textY = 12 + textLines * 6;
                } else if (textLines < 5) {
                    textY = 6 + textLines * 6;
                } else if (textLines < 10) {
                    textY = textLines * 6;
                }

                // The frame drawn behind the text depends on buffer indexed by the current menu
                // cursor.
                GameCanvas.panels[19].drawFrame(GameCanvas.graphics, 0 + offerFlags[selectedIndex], 160, 80, 0, 0, 0);

                if (MenuScreen.screenState != 67108867) {
                    final int state = MenuScreen.screenState;
                }

                GameCanvas.measureText(text, 160, 81 + textY - 10, 8, 2, 0);
            } else if (mode == 97) {
                GameCanvas.drawText(text, 160, 280, 79, 10, 5, 2);
            } else {
                GameCanvas.drawText(text, 160, 280, offsetY + textY, 10, 5, 2);
            }

            MenuScreen.nationChoice = GameCanvas.textOffsetY;
            GameCanvas.textOffsetY = savedOffset;

            MenuScreen.drawLine = GameCanvas.textScrolling;
            GameCanvas.textScrolling = savedScrolling;

            MenuScreen.baseYear = GameCanvas.textScroll;
            GameCanvas.textScroll = savedScrollValue;
        }

        if (mode == 2) {
            if (MenuScreen.popupShown);
            else {
                // choice is stepped only after the panel has stopped, so a key press cannot change
                // the target mid-slide.
                MenuScreen.gameSpeed = GameCanvas.advanceCursor(64, 4, MenuScreen.gameSpeed, 2, false);
            }
        }

        MenuScreen.inputConsumed = true;

        // Title text defaults to 718 for mode 2, or 882 when screen 256 has its confirmation open;
        // mode 100 uses 963 and all other modes 721.
        int titleId = 718;
        if (mode != 2) {
            if (mode == 100) {
                titleId = 963;
            } else {
                titleId = 721;
            }
        } else if (256 == MenuScreen.screenState && MenuScreen.confirmOpen) {
            titleId = 882;
        }

        // No title bar is drawn on screen 65538 or for mode 99.
        if (MenuScreen.screenState != 65538) {
            if (mode != 99) {
                final int state = MenuScreen.screenState;
                GameCanvas.drawDialog(22, 46, 28);

                if (GameCanvas.screenLayout == 9) {
                    GameCanvas.drawTextWidth(GameCanvas.graphics, GameCanvas.getString(titleId), 160, 52, 0, 2, 3);
                } else {
                    GameCanvas.drawTextWidth(GameCanvas.graphics, GameCanvas.getString(titleId), 160, 52, 0, 2, 3);
                }
            }
        }
    }

    /**
     * Draws a message box at the fixed vertical offset 13.
     */
    public static void showMessage(int messageId, int lines, int mode) {
        drawMessageBox(messageId, 13, lines, mode);
    }

    /**
     * Takes the snapshot only while dataLoaded is false; saveData itself sets the flag.
     */
    private static void ensureDataLoaded() {
        if (!switchFlag) {
            saveData(achievementFlags);
        }
    }

    /**
     * Writes 28 interleaved pairs of shorts (progressTable row for the current profile, then
     * progressValues), 4 bytes per index, followed by selectedSlot as an int at offset 112, for
     * 116 bytes. It sets dataLoaded whichever buffer it writes to.
     */
    private static void saveData(byte[] dest) {
        switchFlag = true;
        int offset = 0;
        for (int i = 0; i < 28; i++) {
            GameCanvas.writeShort(dest, offset, GameCanvas.grid[GameCanvas.emptyCode][i]);
            offset += 2;
            GameCanvas.writeShort(dest, offset, GameCanvas.cellFlags3[i]);
            offset += 2;
        }
        GameCanvas.writeInt(dest, offset, GameCanvas.selectedSlot);
    }

    /**
     * Refreshes compareData from live data and compares it byte by byte with the snapshot; the
     * loop ends early on the first difference.
     */
    private static boolean matchesSavedData() {
        saveData(levelThresholds);
        int i;
        for (i = 0; i != levelThresholds.length; i++) {
            if (levelThresholds[i] != achievementFlags[i]) {
                break;
            }
        }
        if (i == levelThresholds.length) {
            return true;
        }
        return false;
    }

    /**
     * Reverses saveData's layout, restoring the profile row, progressValues and selectedSlot from
     * the snapshot.
     */
    private static void loadData() {
        int offset = 0;
        for (int i = 0; i < 28; i++) {
            GameCanvas.grid[GameCanvas.emptyCode][i] = GameCanvas.readShort(achievementFlags, offset);
            offset += 2;
            GameCanvas.cellFlags3[i] = GameCanvas.readShort(achievementFlags, offset);
            offset += 2;
        }
        GameCanvas.selectedSlot = GameCanvas.readInt(achievementFlags, offset);
    }

    /**
     * Runs one frame of the save browser for the given sequence index. It returns true when the
     * caller should leave: either after a confirmed restore or when key 4096 is pressed.
     */
    static boolean handleSaveMenu(int currentSaveSlot) {

        ensureDataLoaded();

        if (busy) {
            showMessage(382, -1, 2);
            // Touching either button makes it the current choice even before release.
            if ((GameCanvas.touchedIndex = GameCanvas.pickDialogButton(193, 120, 14, 120, GameCanvas.buttonY, 40)) >= 0 && GameCanvas.touchedIndex != gameSpeed) {
                gameSpeed = GameCanvas.touchedIndex;
            }

            // Releasing on a button closes the dialog and requests a full repaint through bit 8.
            if (GameCanvas.touchedIndex >= 0 && GameCanvas.pointerReleased) {

                MenuScreen.busy = false;
                MenuScreen.dirtyFlags |= 8;

                // Choice 0 resets the cursor, scroll and page, then writes the snapshot back over
                // the live progress.
                if (MenuScreen.gameSpeed == 0) {
                    MenuScreen.gameSpeed = 0;
                    selectedIndex = 0;
                    GameCanvas.scrollOffset = 0;
                    MenuScreen.currentGrowthRate = -1;

                    loadData();

                    return true;
                } else {
                    MenuScreen.gameSpeed = 1;
                }

            }

            return false;
        }

        int row;
        // Repaints only the areas whose bits are set; the cursor rectangles depend on whether the
        // group list (20-pixel rows) or a slot page (37-pixel rows) is shown.
        if (dirtyFlags != 0) {
            Painter.invalidate(0, 189, 44, 15);
            if ((dirtyFlags & 1) != 0) {
                Painter.invalidate(138, 31, 189, 188);
            }

            if ((dirtyFlags & 2) != 0) {
                if (currentGrowthRate == -1) {
                    Painter.invalidate(18, 57 + 20 * selectedIndex - 10, 109, 22);
                    Painter.invalidate(22, 57 + 20 * lastCursor - 5, 109, 17);
                } else {
                    Painter.invalidate(22, 82 + 37 * selectedIndex - 5, 109, 17);
                    Painter.invalidate(22, 82 + 37 * lastCursor - 5, 109, 17);
                }

            }

            if ((dirtyFlags & 4) != 0) {
                Painter.invalidate(18, 42, 105, 170);
            }

            if ((dirtyFlags & 8) != 0) {
                Painter.invalidate(0, 0, 320, 240);
            }

            dirtyFlags = (byte) (dirtyFlags & -2);
            dirtyFlags = (byte) (dirtyFlags & -3);
            dirtyFlags = (byte) (dirtyFlags & -5);
        }

        openMenu();
        GameCanvas.drawWindow(2, 25, 316, 200, 0);
        GameCanvas.graphics.setColor(4079167);
        Painter.drawLine(GameCanvas.graphics, 136, 35, 136, 209);
        GameCanvas.panels[2].drawFrame(GameCanvas.graphics, 0, 166, 45, 0, 0, 0);
        GameCanvas.panels[2].drawSequence(GameCanvas.graphics, currentSaveSlot, -1);
        if (responseReady) {
            drawMessage(931);
        } else {
            drawMessage(1106);
        }

        // Group view: one row per three slots, so 12 slots give 4 rows drawn at y 57, 77, 97 and
        // 117.
        if (currentGrowthRate == -1) {
            for (row = 0; row < GameCanvas.slotCount / 3; row++) {

                // 绘制存档名称
                GameCanvas.drawTextWidth(GameCanvas.graphics, formatCode(row, true), 72, 57 + row * 20, 0, 2, selectedIndex == row ? 3 : 0);
                if (selectedIndex == row) {
                    drawSelectionBox(44, 59 + 20 * row - 4 - 4, 56, 18);
                }
                GameCanvas.drawTextWidth(GameCanvas.graphics, formatCode(row, true), 72, 57 + row * 20, 0, 2, selectedIndex == row ? 3 : 0);

                if (selectedIndex == row) {
                    GameCanvas.panels[2].drawFrame(GameCanvas.graphics, 21, 106, 55 + row * 20 - 4, 0);
                }

            }

            if (!busy) {
                selectedIndex = GameCanvas.advanceCursor(1, 16, selectedIndex, GameCanvas.slotCount / 3, true);
                if ((GameCanvas.touchedIndex = GameCanvas.pickListRow(26, 52, 97, 20, 20, GameCanvas.slotCount / 3)) >= 0 && selectedIndex != GameCanvas.touchedIndex) {
                    // row is reused here as a slot number; touching group 2 selects slot 6, the
                    // first slot of that group.
                    row = (selectedIndex = GameCanvas.touchedIndex) * 3;

                    GameCanvas.selectedSlot = row;
                }

                // Key 260 or a release on a row opens that group's page and moves the cursor to
                // the selected slot's row within it, so slot 7 lands on row 1.
                if (GameCanvas.handleEvent(260) || (GameCanvas.touchedIndex >= 0 && GameCanvas.pointerReleased)) {
                    currentGrowthRate = selectedIndex;

                    selectedIndex = GameCanvas.selectedSlot % 3;
                    dirtyFlags = (byte) (dirtyFlags | 4);
                } else if (GameCanvas.handleEvent(17) || GameCanvas.touchedIndex >= 0) {
                    GameCanvas.selectedSlot = selectedIndex * 3;
                    dirtyFlags = (byte) (dirtyFlags | 1 | 2);
                    dirtyFlags = (byte) (dirtyFlags | 8);
                }
            }
        } else {
            // Page view: the three slots of group pageIndex2, 37 pixels apart.
            for (row = 0; row < 3; row++) {

                GameCanvas.drawTextWidth(GameCanvas.graphics, formatCode(currentGrowthRate * 3 + row, false), 72, 82 + row * 37, 0, 2, selectedIndex == row ? 1 : 0);
                if (selectedIndex == row) {
                    drawSelectionBox(44, 84 + row * 37 - 4 - 4, 56, 18);
                }
                GameCanvas.drawTextWidth(GameCanvas.graphics, formatCode(currentGrowthRate * 3 + row, false), 72, 82 + row * 37, 0, 2, selectedIndex == row ? 3 : 0);

                if (selectedIndex == row) {
                    GameCanvas.panels[2].drawFrame(GameCanvas.graphics, 22, 26, 80 + row * 37 - 4, 0);
                }
            }

            if (!busy) {
                selectedIndex = GameCanvas.advanceCursor(1, 16, selectedIndex, 3, true);
                if ((GameCanvas.touchedIndex = GameCanvas.pickListRow(16, 69, 74, 37, 37, 3)) >= 0 && selectedIndex != GameCanvas.touchedIndex) {
                    selectedIndex = GameCanvas.touchedIndex;

                    GameCanvas.selectedSlot = currentGrowthRate * 3 + selectedIndex;
                }

                // Key 320, button 2 or a release on a row returns to the group list with the
                // cursor on the group that was open.
                if (GameCanvas.handleEvent(320) || (GameCanvas.pointerReleased && GameCanvas.isPointerIn(0, 218, 60, 30)) || (GameCanvas.touchedIndex >= 0 && GameCanvas.pointerReleased)) {
                    selectedIndex = currentGrowthRate;

                    currentGrowthRate = -1;
                    dirtyFlags = (byte) (dirtyFlags | 4);
                } else if (GameCanvas.handleEvent(17) || GameCanvas.touchedIndex >= 0) {
                    dirtyFlags = (byte) (dirtyFlags | 1 | 2);
                    dirtyFlags = (byte) (dirtyFlags | 8);

                    GameCanvas.selectedSlot = currentGrowthRate * 3 + selectedIndex;
                }
            }
        }

        // Recomputed every frame, so the flag goes back to false when the data matches the
        // snapshot again.
        MenuScreen.paused = !matchesSavedData();

        if (GameCanvas.handleEvent(4096)) {
            selectedIndex = 0;
            return true;
        }

        return false;
    }

    /**
     * One frame of the main screen (512), the screen reached by its first action (513) and the
     * save browser (514). Phase 2 is converted to 11 on entry and sets gameMode to 2; phases 10,
     * 11 and 12 disable parts of the input below.
     */
    private static void updateMenuState2() {

        if (toolMode == 2) {
            toolMode = 11;
            gameMode = 2;
        }

        switch (screenState) {

            case 512:
                if (toolMode != 0) {
                    Painter.invalidate(0, 169, 45, 48);
                    Painter.invalidate(0, 0, 160, 94);
                }
                handleKeyAction(95, true);

                int[] optionIds = {478, 479, 483};
                if (GameCanvas.touchedIndex < 0) {
                    selectedIndex = -1;
                }
                drawOptionList(optionIds, 20, 67, 45, 2);
                drawMessage(1122);
                // Rows 0 to 2 are the actions and row 3 is the cycling setting, so four rows are
                // cycled.
                selectedIndex = GameCanvas.advanceCursor(1, 16, selectedIndex, 4, true);

                if (selectedIndex == 3) {
                    // While row 3 is focused, keys step settings[0] through its three values.
                    GameCanvas.adjustTable[0] = (byte) GameCanvas.advanceCursor(64, 4, GameCanvas.adjustTable[0], 3, true);
                }
                int option = GameCanvas.adjustTable[0];

                // A tap on the setting area cycles it 0 to 1 to 2 and back to 0, except in phases
                // 10 and 11.
                if (toolMode != 11 && toolMode != 10 && GameCanvas.isPointerIn(167, 134, 150, 20, false) && GameCanvas.pointerReleased) {
                    if (option < 2) {
                        ++option;
                    } else {
                        option = 0;
                    }
                }

                GameCanvas.adjustTable[0] = (byte) option;

                if ((selectedIndex != lastCursor) && (selectedIndex == 3 || lastCursor == 3)) {
                    Painter.invalidate(-46, 197, 305, 41);
                }

                Painter.invalidate(-36, 107, 305, 41);
                if (MenuScreen.screenState == 512) {
                    Painter.invalidate(160, 106, 250, 55);

                    drawEntry(GameCanvas.getString(481), GameCanvas.getString(historyValues[GameCanvas.adjustTable[0]]), 160, 108, 78, selectedIndex == 3, selectedIndex == 3);
                    GameCanvas.panels[9].drawFrame(GameCanvas.graphics, 22, 180, 113, 0, 0, 0);
                } else {
                    drawEntry(GameCanvas.getString(481), GameCanvas.getString(historyValues[GameCanvas.adjustTable[0]]), 40, 202, 131, selectedIndex == 3, selectedIndex == 3);
                }
                Painter.invalidate(76, 180, 200, 40);

                if (GameCanvas.isPointerIn(93, 185, 120, 40, false)) {
                    if (toolMode != 11 && toolMode != 10) {
                        MenuScreen.drawMenuButton(GameCanvas.getString(982), 93, 185, true);
                    }
                } else {
                    MenuScreen.drawMenuButton(GameCanvas.getString(982), 93, 185, false);
                }

                GameCanvas.panels[9].drawFrame(GameCanvas.graphics, 32, 93, 188, 0, 0, 0);

                if (toolMode != 11 && toolMode != 10 && GameCanvas.isPointerIn(93, 185, 120, 40, false) && GameCanvas.pointerReleased) {
                    onCommand(67108867);
                }

                drawLevelPrompt();
                // Two touch columns of two rows each; hits in the right column are offset by 2, so
                // its second row becomes item 3.
                GameCanvas.touchedIndex = GameCanvas.pickListRow(10, 56, 150, (chartMax + 20) / 2, 45, 2);
                if ((option = GameCanvas.pickListRow(170, 56, 150, (chartMax + 20) / 2, 45, 2)) >= 0) {
                    GameCanvas.touchedIndex = option + 2;
                }

                // Phases 10 and 11 ignore every item except 0, and phase 10 ignores item 0 too.
                if (GameCanvas.touchedIndex > 0 && (toolMode == 11 || toolMode == 10)) {
                    GameCanvas.touchedIndex = -1;
                }

                if (GameCanvas.touchedIndex == 0 && toolMode == 10) {
                    GameCanvas.touchedIndex = -1;
                }

                // Focus is kept only on the setting row; otherwise it comes from this frame's
                // touch alone.
                if (selectedIndex != 3) {
                    selectedIndex = -1;
                }

                if (GameCanvas.touchedIndex >= 0 && selectedIndex != GameCanvas.touchedIndex) {
                    selectedIndex = GameCanvas.touchedIndex;
                }

                if (GameCanvas.handleEvent(256) || (GameCanvas.touchedIndex >= 0 && GameCanvas.pointerReleased)) {
                    switch (selectedIndex) {
                        case 0:
                            // Clears the save browser's repaint bits before switching to screen
                            // 513.
                            MenuScreen.dirtyFlags = 0;
                            onCommand(513);
                            return;
                        case 1:
                            onCommand(514);
                            // Places the save cursor for the view being restored: group view uses
                            // selectedSlot / 3 and page view uses selectedSlot % 3, so slot 7
                            // gives 2 or 1.
                            if (currentGrowthRate == -1) {
                                selectedIndex = GameCanvas.selectedSlot / 3;
                            } else {
                                selectedIndex = GameCanvas.selectedSlot % 3;
                            }

                            // Clamps scrolling so the last page stays full: with 20 slots, any
                            // slot above 9 sets scrollOffset to 9.
                            if (GameCanvas.selectedSlot > GameCanvas.slotCount - 10 - 1) {
                                GameCanvas.scrollOffset = GameCanvas.slotCount - 10 - 1;
                            }
                            return;
                        case 2:
                            // Resets the game and loads, initialises and starts level data before
                            // switching to screen 2051.
                            GameCanvas.resetSaveData();
                            GameCanvas.decodeBlock(0, GameCanvas.levelA, true, false);
                            GameCanvas.copyRowValues(GameCanvas.boardCells, GameCanvas.levelA, false);
                            GameCanvas.findValueIndex(32, GameCanvas.boardCells);
                            onCommand(2051);
                            return;
                    }

                } else {
                    if (toolMode != 11 && GameCanvas.handleEvent(4096)) {
                        onCommand(134);
                    }
                }
                return;
            case 513:
                // Returns to the main screen when updateScreen reports it is done, unless input is
                // blocked.
                if (updateScreen(GameCanvas.emptyCode)) {
                    if (!KeyInput.isInputBlocked()) {
                        needsRedraw = true;
                        onCommand(512);
                    }
                }

                // Key 1024 or a release on the top-right area leaves to 67108867, except in
                // compact mode; taps are ignored in phases 10 and 12.
                if ((GameCanvas.handleEvent(1024) || (GameCanvas.isPointerIn(144, 16, 35, 30) && GameCanvas.pointerReleased && toolMode != 12 && toolMode != 10)) && !MenuScreen.compactMode) {
                    GameCanvas.resetCounters();
                    GameCanvas.playTrack(8);
                    onCommand(67108867);
                }
                return;
            case 514:

                // On exit from the save browser, forces a full redraw through needsRedraw and bit
                // 8 before returning to the main screen.
                if (handleSaveMenu(GameCanvas.emptyCode)) {
                    needsRedraw = true;
                    dirtyFlags |= 8;

                    onCommand(512);
                }

                if (GameCanvas.handleEvent(1024) || (GameCanvas.isPointerIn(144, 16, 35, 30) && GameCanvas.pointerReleased)) {
                    GameCanvas.resetCounters();
                    GameCanvas.playTrack(8);
                    onCommand(67108867);
                }
                return;
        }
    }

    /**
     * The repainted area is larger than the box so that the 1-pixel outline drawn just outside it
     * is included.
     */
    private static void drawSelectionBox(final int x, final int y, final int width, final int height) {
        Painter.invalidate(x - 1, y - 5, width + 5, height + 5);
        GameCanvas.drawFrame(x, y, width, height, 3355443);

        GameCanvas.graphics.setColor(11184810);
        Painter.drawRect(GameCanvas.graphics, x - 1, y - 1, width + 1, height + 1);
    }

    /**
     * Shows a panel with text chosen by subMenuMode (4 or 5), with the name of currentItem put in
     * for KEY_PLAYER; the title is always empty. Key 4096 acts on it.
     */
    private static void updateTextScreen() {
        String text = "";
        final String title = "";
        final String playerName = new StringBuffer().append(GameCanvas.getCellText(expenseTotal, 1)).append(" ").toString();

        if (subMenuMode == 4) {
            text = new StringBuffer().append(text).append(GameCanvas.replaceTokens(GameCanvas.getString(432), "KEY_PLAYER", playerName, "", "")).toString();
        } else if (subMenuMode == 5) {
            text = new StringBuffer().append(text).append(GameCanvas.replaceTokens(GameCanvas.getString(433), "KEY_PLAYER", playerName, "", "")).toString();
        }

        GameCanvas.drawPanel(8, 35, 60, 2);
        GameCanvas.drawTextWidth(GameCanvas.graphics, title, 160, 45, 0, 2, 0);

        GameCanvas.measureText(text, 160, 67, 10, 2, 0);

        if (GameCanvas.handleEvent(4096)) {
            // Mode 4 moves on to 1037; on screen 74 the entry at cursorIndex is removed from
            // candidateUnits.
            if (subMenuMode == 4) {
                onCommand(1037);
            } else if (screenState == 74) {
                if (incomeTotal > 0) {
                    // remove the entry at cursorIndex by shifting the rest down
                    System.arraycopy(candidateUnits, keyPressCount + 1, candidateUnits, keyPressCount, incomeTotal - keyPressCount - 1);
                }

                // The count is decremented before the test: with 3 entries and cursorIndex 0, two
                // shorts move down, the count becomes 2 and screen 72 follows; when it drops to 0
                // or below, 133 follows.
                onCommand(--incomeTotal <= 0 ? 133 : 72);

                // Moves selection back one row, but never below 0, after the list shrinks.
                if (selectedIndex > 0) {
                    --selectedIndex;
                }

                MenuScreen.blankCount = 0;
            } else if (!KeyInput.isInputBlocked()) {
                onCommand(131072);
            }
        }

    }

    /*
     * Draws and runs one frame of a family of menu screens selected by screenState. updateScreen4
     * first decides which screen regions must be repainted, then switches on the state to draw a squad
     * list, a confirmation dialog, item and card detail panels or a numeric entry form, and to react
     * to keys and pointer releases. Screens change only through onCommand with a new state code.
     * previousScreen, savedCommand, actionMode, currentItem and the confirmOpen, busy and
     * backRequested flags carry context between frames, so a later screen knows where to return and
     * which dialog to show.
     */

    /**
     * Called once per frame. The repaint requests must come before the switch, because the switch
     * draws into the areas just marked.
     */
    private static void updateScreen4() {
        // States 1048579 and 1048586 repaint only selected areas and skip checkPendingInput; every
        // other state goes through the else branch.
        if (screenState == 1048579 || screenState == 1048586) {
            if (screenState == 1048579
                    && (GameCanvas.handleEvent(64) || GameCanvas.handleEvent(4))) {
                // The strip is repainted only in frames where key mask 64 or 4 is pressed.
                Painter.invalidate(8, 36, 320, 14);
            }
            if (screenState == 1048586 && gridLevel != gridOffset) {
                Painter.invalidate(0, 0, 320, 240);
                gridOffset = gridLevel;
            }
        }
        else {
            // These states set fullRedraw, and some of them also queue a specific rectangle below.
            if (screenState == 1048577
                    || screenState == 1048584
                    || screenState == 1048589
                    || screenState == 1048583
                    || screenState == 1048588
                    || screenState == 1048590
                    || screenState == 1048582) {
                fullRedraw = true;
            }
            if (screenState == 1048583 || screenState == 1048588) {
                Painter.invalidate(26, 128, 320, 82);
            }
            if (screenState == 1048584 || screenState == 1048589) {
                // The top edge is 135 for state 1048584 and 140 for state 1048589, with the same
                // height of 123.
                Painter.invalidate(20, 142 - (screenState == 1048584 ? 7 : 2), 300, 123);
            }
            if (screenState == 1048590) {
                Painter.invalidate(20, 130, 307, 30);
            }
            checkPendingInput();
        }
        switch (screenState) {
            case 1048579: {
                // updateItemMenu runs every frame, before the counter steps below can return
                // early.
                updateItemMenu(GameCanvas.cellCodes);
                // Values 3 and 2 each use up one frame. Only a counter of 1 lets the selection
                // below be accepted.
                if (scrollSpeed == 3) {
                    scrollSpeed = 1;
                    return;
                }
                if (scrollSpeed == 2) {
                    scrollSpeed = 0;
                    return;
                }
                // Entering a team's list needs key mask 8448, a cursor team other than ownTeam,
                // and the counter at 1.
                if (GameCanvas.handleEvent(8448)
                        && GameCanvas.ownTeam != GameCanvas.cellCodes[GameCanvas.teamCursor]
                        && scrollSpeed == 1) {
                    GameCanvas.viewedTeam = GameCanvas.cellCodes[GameCanvas.teamCursor];
                    short species = GameCanvas.cellCodes[GameCanvas.teamCursor];
                    int count = 0;
                    // Builds candidateUnits from the squad of the cursor team, skipping -1 slots.
                    for (int i1 = 0; i1 < GameCanvas.countRowItems(species); i1++) {
                        int v;
                        if ((v = GameCanvas.getCellId(species, i1)) != -1) {
                            // Entries with bit 32768 set are left out; for example v = 32773 is
                            // skipped, while v = 5 is kept.
                            boolean hidden = (32768 & v) != 0;
                            if (!hidden) {
                                eventQueue[count] = (short) v;
                                count++;
                                // Stops at 100 kept entries, even if the squad holds more.
                                if (count >= 100) {
                                    break;
                                }
                            }
                        }
                    }
                    itemCount3 = count;
                    // The cursor is reset before switching to the list state, so a shorter new
                    // list is never indexed past its end.
                    eventCapacity = 0;
                    onCommand(1048580);
                    return;
                }
                if (GameCanvas.handleEvent(4096)) {
                    scrollSpeed = 0;
                    onCommand(1037);
                    GameCanvas.teamCursor = 0;
                    return;
                }
                break;
            }
            case 1048580: {
                // Applies only when hasPendingCard is false and lastCardIndex is set; inputMode
                // then chooses between following the card and clearing viewedTeam.
                if (isArmyUnselected() && currentLevel != -1 && chartMode == 0) {
                    GameCanvas.viewedTeam = currentLevel;
                }
                else if (isArmyUnselected() && currentLevel != -1 && chartMode == 1) {
                    GameCanvas.viewedTeam = -1;
                }
                // While the dialog is open, the frame returns here, so list navigation and the key
                // checks below are suspended.
                if (confirmOpen) {
                    showMessage(393, -1, 2);
                    if ((GameCanvas.touchedIndex = GameCanvas.pickDialogButton(193, 120, 14, 120, GameCanvas.buttonY, 40)) >= 0) {
                        gameSpeed = GameCanvas.touchedIndex;
                        popupShown = true;
                    }
                    // A release on a new listIndex only records it. A second release on the same
                    // index commits the choice, so two taps on one row are needed.
                    if (GameCanvas.touchedIndex >= 0 && GameCanvas.listIndex != GameCanvas.lastListIndex && GameCanvas.pointerReleased) {
                        GameCanvas.lastListIndex = GameCanvas.listIndex;
                        return;
                    }
                    else if  (GameCanvas.touchedIndex >= 0 && GameCanvas.listIndex == GameCanvas.lastListIndex && GameCanvas.pointerReleased) {
                        // Choice 0 applies the action to the player at listIndex of viewedTeam;
                        // any other choice just closes the dialog.
                        if (gameSpeed == 0) {
                            GameCanvas.addRecentItem(GameCanvas.getCellId(GameCanvas.viewedTeam, GameCanvas.listIndex));
                        }
                        confirmOpen=false;
                        gameSpeed=1;
                        dirtyFlags3 = (byte)(((int) dirtyFlags3) | 8);
                    }
                    return;
                }
                if (updateScreen(GameCanvas.viewedTeam)) {
                    if (GameCanvas.handleEvent(8448)) {
                                        // actionMode 1 makes the button in state 1048585 lead back
                                        // to this list state.
                                        selectedItem = 1;
                                        scrollY = GameCanvas.getCellId(GameCanvas.viewedTeam, GameCanvas.listIndex);
                                        onCommand(1048582);
                        return;
                    }
                    // Leaving the list is blocked while isCardLocked returns true.
                    if (GameCanvas.handleEvent(4096) && !consumeSelection()) {
                        onCommand(1048579);
                    }
                }
                // A player found in lockedPlayers never opens the dialog; the frame returns before
                // confirmOpen is set.
                if (GameCanvas.handleEvent(8192) || (GameCanvas.touchedIndex >= 0 && GameCanvas.pointerReleased)) {
                    for (int cnt = 0; cnt < GameCanvas.lockedPlayers.length; cnt++) {
                        if (GameCanvas.lockedPlayers[cnt] == GameCanvas.getCellId(GameCanvas.viewedTeam, GameCanvas.listIndex)) {
                            return;
                        }
                    }
                    confirmOpen = true;
                }
                // Message 1109 is shown for another team's squad, and 257 for the own team or when
                // viewedTeam is -1.
                if (GameCanvas.viewedTeam != -1 && GameCanvas.viewedTeam != GameCanvas.ownTeam) {
                    drawMessage(1109);
                    return;
                }
                drawMessage(257);
                return;
            }
            case 1048582: {
                drawItemDetail();
                return;
            }
            case 1048583:
            case 1048588: {
                updateTransferScreen();
                return;
            }
            case 1048584:
            case 1048589: {
                updateDateScreen();
                return;
            }
            case 1048585: {
                GameCanvas.drawPanel(0x15, 0x2d, 0x8e, 1);
                Painter.invalidate(94, GameCanvas.buttonY, 120, 40);
                if (GameCanvas.isPointerIn(94, GameCanvas.buttonY, 120, 40, false)) {
                    // The sprite is drawn at x 75 while the pointer is over the button and at x 21
                    // otherwise.
                    GameCanvas.panels[5].drawFrame(GameCanvas.graphics, 75, 160, barTextY[1] + 13 + 7, 0, 0, 0);
                }
                else {
                    GameCanvas.panels[5].drawFrame(GameCanvas.graphics, 21, 160, barTextY[1] + 13 + 7, 0, 0, 0);
                }
                GameCanvas.drawTextWidth(GameCanvas.graphics, GameCanvas.getString(0xd8), 0x9e, 165, 0, 2, 3);
                GameCanvas.drawTextWidth(GameCanvas.graphics, GameCanvas.getString(0x1c0), 0xa0, 60, 0, 2, 0);
                GameCanvas.drawTextWidth(GameCanvas.graphics, GameCanvas.getCellName(scrollY), 0xa0, 75, 0, 2, 1);
                // Text 0x1c1 is used when coming from state 1048582 or when actionMode is 5, and
                // 0x1c2 in every other case.
                if (previousScreen == 1048582 || selectedItem == 5) {
                    GameCanvas.measureText(GameCanvas.wrapText(GameCanvas.getString(0x1c1), 0, 0x13c), 0xa0, 110, 8, 2, 0);
                }
                else {
                    GameCanvas.measureText(GameCanvas.wrapText(GameCanvas.getString(0x1c2), 0, 0x13c), 0xa0, 110, 8, 2, 0);
                }
                // On a release over the button, actionMode picks the next command. actionMode is
                // reset to 0 even when isCardLocked blocks navigation.
                if (GameCanvas.isPointerIn(94, GameCanvas.buttonY, 120, 40, false) && GameCanvas.pointerReleased) {
                    if (!consumeSelection()) {
                        switch (selectedItem) {
                            case 1: {
                                onCommand(1048580);
                                break;
                            }
                            case 3: {
                                onCommand(1030);
                                break;
                            }
                            case 4: {
                                onCommand(133);
                                break;
                            }
                            default: {
                                if (inventoryOpen) {
                                    inventoryOpen = false;
                                    onCommand(1031);
                                }
                                else {
                                    onCommand(1033);
                                }
                                break;
                            }
                        }
                    }
                    selectedItem = 0;
                }
                return;
            }
            case 1048586: {
                return;
            }
            // Shows the player value and record amount and reads a number into inputBuffer, capped
            // by inputLimit.
            case 1048590: {
                GameCanvas.drawPanel(6, 30, 180, 0);
                GameCanvas.drawTextWidth(GameCanvas.graphics, GameCanvas.getCellName(scrollY), 160, 46, 0, 2, 1);
                GameCanvas.drawTextWidth(GameCanvas.graphics, "Player Value:", 20, 60, 0, 1, 0);
                GameCanvas.drawTextWidth(GameCanvas.graphics, GameCanvas.formatAmount(GameLoader.computePrice(scrollY, false), false), 240, 60, 0, 2, 0);
                GameCanvas.drawTextWidth(GameCanvas.graphics, GameCanvas.getString(555), 20, 75, 0, 1, 0);
                int amount = GameCanvas.readInt(achievementFlags, 5);
                GameCanvas.drawTextWidth(GameCanvas.graphics, GameCanvas.getString(569), 20, 90, 0, 1, 0);
                GameCanvas.drawTextWidth(GameCanvas.graphics, GameCanvas.formatAmount(amount, false), 240, 90, 0, 2, 0);
                GameCanvas.drawTextWidth(GameCanvas.graphics, GameCanvas.getString(457), 20, 105, 0, 1, 0);
                GameCanvas.drawTextWidth(GameCanvas.graphics, GameCanvas.getString(375), 240, 105, 0, 2, 0);
                GameCanvas.drawTextWidth(GameCanvas.graphics, GameCanvas.getString(570), 20, 120, 0, 1, 0);
                // An empty buffer is shown as 0, because Integer.parseInt would throw
                // NumberFormatException on an empty string.
                drawTitleRow(GameCanvas.getString(454),
                        GameCanvas.formatAmount(GameCanvas.inputBuffer.length() == 0 ? 0 : Integer.parseInt(GameCanvas.inputBuffer.toString()), false),
                        135, 240, true);
                drawMessage(266);
                // The limit is set again every frame, before enableInput.
                GameCanvas.maxInputValue = 150000;
                updateTextInput(false);
                // Confirming turns the buffer into the offer (for example "12000" gives 12000, and
                // empty gives 0), clears and deactivates input, resets byte 20 and dispatches,
                // then moves to state 133.
                if (GameCanvas.handleEvent(8448)) {
                    int offer;
                    if (GameCanvas.inputBuffer.length() > 0) {
                        offer = Integer.parseInt(GameCanvas.inputBuffer.toString());
                    }
                    else {
                        offer = 0;
                    }
                    GameCanvas.inputBuffer.setLength(0);
                    GameCanvas.inputActive = false;
                    achievementFlags[20] = 0;
                    dispatchDefault(5, -1, -1, offer, -1);
                    onCommand(133);
                    return;
                }
                if (GameCanvas.handleEvent(4096)) {
                    onCommand(previousScreen);
                }
                return;
            }
            case 1048592: {
                return;
            }
            case 1048593: {
                return;
            }
            case 1048594: {
                // With no active slot, only a message is shown. Confirming it sets returnRequested
                // and leaves to command 1037.
                if (activeSlot == -1) {
                    fullRedraw = true;
                    checkPendingInput();
                    showMessage(451, -1, 1);
                    if (GameCanvas.handleEvent(8448) || GameCanvas.pointerReleased && GameCanvas.isOkButtonHit(GameCanvas.buttonY)) {
                        GameCanvas.returnRequested = true;
                        onCommand(1037);
                    }
                    return;
                }
                // The result limits pointer selection to frames where updateScreen returned false.
                // Key 8448 selects in every frame.
                boolean listed = updateScreen(-1);
                if (GameCanvas.handleEvent(8448)
                        || (GameCanvas.touchedIndex >= 0 && GameCanvas.pointerReleased && !listed)) {
                    // listIndex indexes candidateUnits, so it must stay below itemCount3.
                    scrollY = eventQueue[GameCanvas.listIndex];
                    onCommand(1048582);
                    return;
                }
                if (GameCanvas.handleEvent(4096)) {
                    onCommand(1037);
                }
                return;
            }
            case 1048598: {
                drawCardDetails(scrollY);
                if (GameCanvas.handleEvent(4096)) {
                    onCommand(1031);
                }
                return;
            }
        }
    }

    /**
     * Scans the recordTotal history entries for a type 1 to 6 record whose short at offset 3
     * equals targetType, ignoring records whose byte 20 is 2. Returns false when recordTotal is 0,
     * and stops at the first match.
     */
    private static boolean hasCardOfType(int targetType) {
        boolean found = false;
        for (int j = 0; j < recordTotal; j++) {
            byte[] rec = MenuScreen.getMessage(j);
            byte type = rec[0];
            if (type > 0 && type <= 6) {
                if (rec[20] == 2) {
                    continue;
                }
                int potionValue = GameCanvas.readShort(rec, 3);
                if (potionValue == targetType) {
                    found = true;
                    break;
                }
            }
        }
        return found;
    }

    /**
     * Draws cardData[cardIndex] for playerId and does nothing when that slot is null. Byte 0 is
     * the card type, and it decides which extra rows appear.
     */
    private static void drawCardDetails(int playerId) {
        byte[] card = cardData[helpPage];
        if (card == null) {
         return;
        }
        // The mask makes the value unsigned, so a stored -2 is read as 65534.
        int exp = GameCanvas.readShort(card, 1) & '\uffff';

        // Card type
        byte cardType = card[0];
       
        GameCanvas.drawPanel(12, 49, 135, 2);
        GameCanvas.drawTextWidth(GameCanvas.graphics, GameCanvas.getCellName(playerId), 160, 31, 0, 2, 2);

        GameCanvas.drawTextWidth(GameCanvas.graphics, GameCanvas.getString(705) + ":", 20, 62, 0, 1, 0);
        int team = GameCanvas.getOwnerId(playerId);
        GameCanvas.drawTextWidth(GameCanvas.graphics, GameCanvas.getCellName(team), 293, 62, 0, 4, 2);

        GameCanvas.drawTextWidth(GameCanvas.graphics, GameCanvas.getString(706) + ":", 20, 74, 0, 1, 0);
        GameCanvas.drawTextWidth(GameCanvas.graphics, GameCanvas.getCellName(exp), 293, 74, 0, 4, 2);

        GameCanvas.graphics.setColor(0xFFFFFF);
        MenuScreen.drawDashedLine(20, 84, 293, 3, 2);

        GameCanvas.drawTextWidth(GameCanvas.graphics, GameCanvas.getString(707) + ":", 20, 92, 0, 1, 0);
        int price = GameCanvas.getBaseValue2(playerId);
        GameCanvas.drawTextWidth(GameCanvas.graphics, GameCanvas.getString(497) + " ", 20, 104, 0, 1, 0);
        GameCanvas.drawTextWidth(GameCanvas.graphics, GameCanvas.formatMoney(price), 293, 104, 0, 4, 2);

        // Types up to 3 use label 419; types 4 to 6 use label 569.
        GameCanvas.drawTextWidth(GameCanvas.graphics, (cardType <= 3) ? GameCanvas.getString(419) : GameCanvas.getString(569), 20, 116, 0, 1, 0);
        int amount = GameCanvas.readInt(card, 5);
        GameCanvas.drawTextWidth(GameCanvas.graphics, "" + GameCanvas.formatAmount(amount, false), 293, 116, 0, 4, 2);

        GameCanvas.drawTextWidth(GameCanvas.graphics, GameCanvas.getString(457), 20, 128, 0, 1, 0);
        byte status = card[10];
        // Status byte 1 maps to text 375 and status 2 to text 376, since the index is status +
        // 374.
        GameCanvas.drawTextWidth(GameCanvas.graphics, GameCanvas.getString(status + 375 - 1), 293, 128, 0, 4, 2);

        // Types 3 and 6 add a contract block. Monthly figures are shown multiplied by 12, for
        // example a wage of 1000 is shown as 12000.
        if (cardType == 3 || cardType == 6) {
         MenuScreen.drawDashedLine(20, 133, 293, 3, 2);
         GameCanvas.drawTextWidth(GameCanvas.graphics, GameCanvas.getString(708) + ":", 20, 141, 0, 1, 0);
         int wage = GameCanvas.getTileValue(playerId, -1);
         GameCanvas.drawTextWidth(GameCanvas.graphics, GameCanvas.getString(709) + ":", 20, 153, 0, 1, 0);
         GameCanvas.drawTextWidth(GameCanvas.graphics, GameCanvas.formatMoney(wage * 12), 293, 153, 0, 4, 2);
         GameCanvas.drawTextWidth(GameCanvas.graphics, GameCanvas.getString(710) + ":", 20, 165, 0, 1, 0);
         amount = GameCanvas.readInt(card, 11);
         GameCanvas.drawTextWidth(GameCanvas.graphics, GameCanvas.formatAmount(amount * 12, false), 293, 165, 0, 4, 2);
         GameCanvas.drawTextWidth(GameCanvas.graphics, GameCanvas.getString(564), 20, 177, 0, 1, 0);
         byte months = card[17];
         // Any month count other than 1, including 0, gets the "S" suffix.
         if (months == 1) {
          GameCanvas.drawTextWidth(GameCanvas.graphics, months + " " + GameCanvas.getString(420), 293, 177, 0, 4, 2);
         } else {
          GameCanvas.drawTextWidth(GameCanvas.graphics, months + " " + GameCanvas.getString(420) + "S", 293, 177, 0, 4, 2);
         }
        }

        // Types 4, 5 and 6 let the user cycle when more than one card exists. The counter is
        // one-based, so cardIndex 0 of 3 shows "1 / 3".
        if ((cardType == 4 || cardType == 6 || cardType == 5) && scrollX > 1) {
         drawMessage(311);
         helpPage = GameCanvas.advanceCursor(64, 4, helpPage, scrollX, true);
         GameCanvas.drawTextWidth(GameCanvas.graphics, (helpPage + 1) + " / " + scrollX, 195, 48, 0, 2, 0);
        }
    }

    /**
     * Draws the detail panel for currentItem and handles its input. When screenState is 129 only
     * the confirm and back keys are checked; otherwise a chain of modal messages and button rules
     * applies.
     */
    private static void drawItemDetail() {
        int item = scrollY;
        drawMessage(265);
        GameCanvas.drawPanel(12, 49, 135, 2);
        GameCanvas.drawTextWidth(GameCanvas.graphics, GameCanvas.getCellName(item), 160, 57, 0, 2, 1);

        GameCanvas.drawTextWidth(GameCanvas.graphics, GameCanvas.getString(469), 20, 70, 0, 1, 0);
        int srcItem = GameCanvas.getOwnerId(item);
        // A team value of 0xFFFF or more shows text 643, and the wage is then forced to 0.
        String hpStr = (srcItem >= 0xFFFF) ? GameCanvas.getString(643) : GameCanvas.getCellName(srcItem);
        GameCanvas.drawTextWidth(GameCanvas.graphics, hpStr, 240, 70, 0, 2, 1);

        int y1 = GameCanvas.getCityFlags(item);

        GameCanvas.drawTextWidth(GameCanvas.graphics, GameCanvas.getString(287) , 20, 81, 0, 1, 0);
        GameCanvas.drawTextWidth(GameCanvas.graphics,formatDate(y1), 240, 81, 0, 2, 1);

        int y5 = GameCanvas.getCityAge(item);
        GameCanvas.drawTextWidth(GameCanvas.graphics, GameCanvas.getString(371) , 20, 92, 0, 1, 0);
        GameCanvas.drawTextWidth(GameCanvas.graphics,""+y5, 240, 92, 0, 2, 1);

        int y6 = GameCanvas.getCityType(item);
        GameCanvas.drawTextWidth(GameCanvas.graphics, GameCanvas.getString(365) , 20, 103, 0, 1, 0);
        GameCanvas.drawTextWidth(GameCanvas.graphics,GameCanvas.getCityTypeName(y6), 240, 103, 0, 2, 1);

        int y3;
        if (srcItem >= 0xFFFF) {
            y3 = 0;
        }
        else {
            y3 = GameCanvas.getTileValue(item, -1) * 12;
        }
        GameCanvas.drawTextWidth(GameCanvas.graphics, GameCanvas.getString(470) , 20, 114, 0, 1, 0);
        GameCanvas.drawTextWidth(GameCanvas.graphics,GameCanvas.formatMoney(y3), 240, 114, 0, 2, 1);

        int y4 = GameCanvas.getNextEventYear(item);
        GameCanvas.drawTextWidth(GameCanvas.graphics, GameCanvas.getString(471) , 20, 125, 0, 1, 0);
        // -1 is shown as a blank date placeholder.
        GameCanvas.drawTextWidth(GameCanvas.graphics,(y4==-1) ? "--/--/----": (""+GameCanvas.formatDate("1", "7", ""+y4)), 240, 125, 0, 2, 1);

        int w = GameCanvas.getBaseValue2(item);
        GameCanvas.drawTextWidth(GameCanvas.graphics, GameCanvas.getString(380) , 20, 136, 0, 1, 0);
        GameCanvas.drawTextWidth(GameCanvas.graphics,GameCanvas.formatMoney(w), 240, 136, 0, 2, 1);

        // Location
        String locStr = "";
        // Becomes false only when status bit 1 is clear and the player's team equals the low 16
        // bits of ownTeam. It then disables the button actions and enables the blinking text.
        boolean partyIndicator=true;
        if ((GameCanvas.getPlayerFlags(item) & 1) != 0) {
            locStr = locStr + GameCanvas.getString(375);
        }
        else {
              if( srcItem == (GameCanvas.ownTeam&0xFFFF) ) {
                 partyIndicator=false;
                 locStr = GameCanvas.getString(378);
              }
        }
        if( locStr == "" ) {
           locStr = GameCanvas.getString(351);
        }
        // Status 2 overrides any location text chosen above.
        if (GameCanvas.getPlayerFlags(item) == 2) {
            locStr = GameCanvas.getString(377);
        }
        GameCanvas.drawTextWidth(GameCanvas.graphics, GameCanvas.getString(457), 20, 147, 0, 1, 0);
        GameCanvas.drawTextWidth(GameCanvas.graphics, locStr, 240, 147, 0, 2, 1);

        if (partyIndicator == false) {
            // The text is drawn on two frames out of every three, which makes it blink.
            if (GameCanvas.frameCounter % 3 != 0) {
                GameCanvas.measureText(GameCanvas.getString(0x1d8), 160, 176, 9, 2, 2);
            }
        }

        Painter.invalidate(94, GameCanvas.buttonY, 120, 40);
        if (GameCanvas.isPointerIn(94, GameCanvas.buttonY, 120, 40, false)) {
            GameCanvas.panels[5].drawFrame(GameCanvas.graphics, 75, 160, barTextY[1] + 13 + 7, 0, 0, 0);
        }
        else {
            GameCanvas.panels[5].drawFrame(GameCanvas.graphics, 21, 160, barTextY[1] + 13 + 7, 0, 0, 0);
        }
        GameCanvas.drawTextWidth(GameCanvas.graphics, GameCanvas.getString(0x9a), 0xa2, 164, 0, 2, 3);

        if (screenState == 129) {
            if (GameCanvas.handleEvent(8448) && partyIndicator == true) {
                busy = true;
                return;
            }
            if (GameCanvas.handleEvent(4096)) {
                popupId = 0;
                gridLevel = 0;
                eventCapacity = 0;
                onCommand(previousScreen);
                return;
            }
        }
        else {
            // Dialogs are checked in order: busy, then confirmOpen, then backRequested. Only
            // confirmOpen does not return, so the button and back-key checks below still run in
            // the same frame.
            if (busy) {
                showMessage(473, -1, 1);
                if (GameCanvas.isOkButtonHit(GameCanvas.buttonY) && GameCanvas.pointerReleased) {
                    busy = false;
                    dirtyFlags3 = (byte)(((int) dirtyFlags3) | 8);
                }
                return;
            }
            if (confirmOpen) {
                showMessage(474, -1, 1);
                if (GameCanvas.handleEvent(8448) || GameCanvas.pointerReleased && GameCanvas.isOkButtonHit(GameCanvas.buttonY)) {
                    if( gameSpeed == 0 ) {
                        onCommand(previousScreen);
                    }else confirmOpen=false;
                }
            }
            else if (backRequested) {
                showMessage(589, -1, 1);
                if (GameCanvas.handleEvent(8448) || (GameCanvas.pointerReleased && GameCanvas.isOkButtonHit(GameCanvas.buttonY)))
                    backRequested = false;
                return;
            }
            // Keeps the last real return target, so that a previousScreen of 0x4000004 can be
            // replaced on back.
            if( previousScreen != 0x4000004) inventoryScroll = previousScreen;
            if (GameCanvas.isOkButtonHit(150) && GameCanvas.pointerReleased && partyIndicator == true) {
                // The checks are ordered: a squad of 30 or more shows the backRequested message; a
                // seasonPhase other than 0, 1 or 6 shows the busy message; only then does
                // isCardUsable choose state 1048585 over state 1048583.
                if( GameCanvas.countRowItems(GameCanvas.ownTeam)>=0x1E ) {
                    backRequested=true;
                    return;
                }
                if ((GameCanvas.seasonPhase != 0) && (GameCanvas.seasonPhase != 1) && (GameCanvas.seasonPhase != 6)) {
                    busy=true;
                    return;
                }
                if( isCardUsable(GameCanvas.ownTeam,scrollY) ) {
                    onCommand(1048585);
                    return;
                }
                onCommand(1048583);
                return;
            }
            // Paging is reset unless the return target is state 1048586. previousScreen is tested
            // against 0x85 only after onCommand has run.
            if (GameCanvas.handleEvent(4096)) {
                if (previousScreen != 1048586) {
                    gridLevel = eventCapacity = 0;
                }
                if( previousScreen == 0x4000004) previousScreen = inventoryScroll;
                onCommand(previousScreen);
                if( previousScreen == 0x85 ) confirmOpen=true;
            }
        }
    }

	// Date is packed as years since 1970 (7 bits), month (4 bits) and day (5 bits)
	private static String formatDate(int encodedDate) {
	        // For example, encodedDate 15567 = (30 << 9) | (6 << 5) | 15 gives d = 15, m = 6 and y
	        // = 2000. The month and day are not range-checked.
	        int d = encodedDate & 31;
	        int m = (encodedDate >> 5) & 15;
            int y = ((encodedDate >> 9) & 127) + 1970;
	        // Years 40 or more before currentYear are moved 22 years later; for example y = 2000
	        // with currentYear 2045 becomes 2022.
	        if( ((int) GameCanvas.currentYear-y) >=  40 )
	           y = ((encodedDate >> 9) & 127) + 1970 + 22;

	        return GameCanvas.formatDate("" + m, // mesiac
	                "" + d, // den
	                y + ""); // rok
	    }

    /**
     * Paints and drives three menu screens, chosen by screenState, on each call of paintScreen,
     * keeping all its state in static fields shared with GameCanvas and SpriteSheet. Each call first
     * compares the cursor, page and repaint flags with their last painted values, marks the changed
     * rectangles through SpriteSheet.invalidate and sets redraw, which gates the costlier bracket,
     * table and wrapped-text drawing further down. It then draws the current screen and reads keys and
     * touches to change the option, page or scroll position, and it may rebuild and store
     * GameCanvas.cellCodes. drawMatchup is the shared helper that shows a title, a score line and two
     * flagged team names. At the end of the call, key 4096 leaves the screen through onCommand.
     */

    /**
     * Works as a per-frame step: invalidation first, then the per-screen drawing and input, then
     * the exit key. Everything drawn afterwards depends on the redraw flag and the rectangles
     * marked here.
     */
    private static void paintScreen() {

        // The cursor moved, so the header strip and the list area are marked for repainting.
        if (lastCursor != selectedIndex) {
            Painter.invalidate(0, 31, 320, 12);
            Painter.invalidate(56, 35, 292 - 79, 118 - 59);
            musicEnabled = true;
            // Keeps the cursor inside a window of four. With scrollOffset2 = 3 and selectedIndex =
            // 7, 7 >= 7 holds, so the offset becomes 4 and the window covers items 4..7.
            if (selectedIndex >= scrollOffset2 + 4) {
                scrollOffset2 = selectedIndex - 3;
                Painter.invalidate(56, 35, 292 - 79, 118 - 59);
            } else if (selectedIndex < scrollOffset2) {
                scrollOffset2 = selectedIndex;
                Painter.invalidate(56, 35, 292 - 79, 118 - 59);
            } else if (selectedIndex == 0) {
                scrollOffset2 = 0;
                Painter.invalidate(56, 35, 292 - 79, 118 - 59);
            } else {
                if (screenState == 0x400002) {
                    int j = 2;
                    // The pitch widens to 79 (53 + 26) on screen 0x400002 when threeColumns is
                    // false, spreading two columns over the same width.
                    if (GameCanvas.threeColumns) {
                        j = 3;
                    }
                    int i1;
                    if (j < 3) {
                        i1 = 26;
                    } else {
                        i1 = 0;
                    }
                    int k1 = 56 + (53 + i1) * ((selectedIndex - scrollOffset2) % 4);
                    Painter.invalidate(k1, 43, 110 - 56, 100 - 43);
                    k1 = 56 + (53 + i1) * ((lastCursor - scrollOffset2) % 4);
                    Painter.invalidate(k1, 43, 110 - 56, 100 - 43);
                } else {
                    int l = 56 + 53 * ((selectedIndex - scrollOffset2) % 4);
                    Painter.invalidate(l, 43, 110 - 56, 100 - 43);
                    l = 56 + 53 * ((lastCursor - scrollOffset2) % 4);
                    Painter.invalidate(l, 43, 110 - 56, 100 - 43);
                }
            }
            // The whole content area of the current screen is invalidated as well, so every known
            // screen repaints its full list region when the cursor moves.
            if (screenState == 0x400000) {
                Painter.invalidate(10, 30, 310 - 10, 220 - 30);
            } else if (screenState == 0x400002) {
                Painter.invalidate(0, 30, 320 - 0, 290 - 30);
            } else if (screenState == 0x400003) {
                Painter.invalidate(0, 23, 320 - 0, 235 - 23);
            }
            // Syncing here means the next frame repaints only if the cursor moves again.
            lastCursor = selectedIndex;
        }
        // A page change repaints everything below y = 88 and records the shown page.
        if (GameCanvas.pageIndex != GameCanvas.shownPageIndex) {
            Painter.invalidate(0, 88, 320 - 0, 240 - 88);
            GameCanvas.shownPageIndex = GameCanvas.pageIndex;
            musicEnabled = true;
        }
        // needsRepaint is consumed here. Setting it later in the frame, as the scroll keys do,
        // takes effect on the next call.
        if (GameCanvas.dirty) {
            Painter.invalidate(10, 30, 310 - 10, 220 - 30);
            GameCanvas.dirty = false;
            musicEnabled = true;
        }
        switch (screenState) {
            case 0x400000:
                // A menu change, a forced refresh or a new option repaints the whole screen.
                // Setting needsRepaint also invalidates the content area again on the following
                // frame.
                if (GameCanvas.shownMenuId != GameCanvas.menuId || GameCanvas.forceRefresh || popupX != MenuScreen.optionIndex) {
                    Painter.invalidate(0, 0, 320 - 0, 240 - 0);
                    GameCanvas.dirty = true;
                    popupX = MenuScreen.optionIndex;
                }
                handleKeyAction(94, true);
                GameCanvas.drawPanel(2, 50, 166, 2);
                GameCanvas.graphics.setColor(0x3e3e3f);
                Painter.drawLine(GameCanvas.graphics, 10 + 1, 90, 309, 90);
                drawItemList();
                if (hintsEnabled) {
                    // The zone-2 threshold is 1 when entryCount >> 1 exceeds 2 (entryCount >= 6)
                    // and 2 otherwise. For example, entryCount 8 gives 4 > 2, so the threshold is
                    // 1. Zone 3 needs progress above 3.
                    if (activeMode == 3 && GameCanvas.roundProgress[activeMode - 1] > 3 || activeMode == 2 && GameCanvas.roundProgress[activeMode - 1] >= (GameCanvas.entryCount >> 1 > 2 ? 1 : 2)) {
                        // Exactly at the threshold, the round is reset before moving to stage 2.
                        if (activeMode == 2 && GameCanvas.roundProgress[activeMode - 1] == (GameCanvas.entryCount >> 1 > 2 ? 1 : 2)) {
                            GameCanvas.buildPermutation();
                        }
                        GameCanvas.nextStage = 2;
                    } else if (activeMode == 2 && (GameCanvas.roundProgress[activeMode - 1] < (GameCanvas.entryCount >> 1 > 2 ? 1 : 2) || GameCanvas.roundProgress[activeMode - 1] == 2 && GameCanvas.stageResults[activeMode - 1] == 0)) {
                        short aword0[] = new short[32];
                        // Outside custom mode the count comes from levelIndex: 2 * level below
                        // level 5, and level + 5 from level 5 on. Level 3 gives 6 and level 6
                        // gives 11.
                        int l2 = GameCanvas.entryCount;
                        if (!GameCanvas.customMode) {
                            l2 = GameCanvas.levelIndex << 1;
                            if (GameCanvas.levelIndex >= 5) {
                                l2 = GameCanvas.levelIndex + 5;
                            }
                        }
                        // Counts below 10 are rounded down to even, so 7 becomes 6. Larger counts
                        // are passed unchanged.
                        if (l2 < 10) {
                            GameCanvas.copyRowValues(aword0, (l2 >> 1) << 1, false);
                        } else {
                            GameCanvas.copyRowValues(aword0, l2, false);
                        }
                        // Copies the first rosterSizes[l2 >> 1] entries into both roster and
                        // baseRoster. The temporary array holds 32 entries, so that size cannot
                        // exceed 32.
                        for (int k4 = 0; k4 < GameCanvas.rosterSizes[l2 >> 1]; k4++) {
                            GameCanvas.cellCodes[k4] = GameCanvas.baseRoster[k4] = aword0[k4];
                        }

                        // Custom mode marks the unused slots up to 16 with -1. When the roster
                        // already has 16 or more entries, nothing changes.
                        if (GameCanvas.customMode) {
                            for (int l4 = GameCanvas.rosterSizes[l2 >> 1]; l4 < 16; l4++) {
                                GameCanvas.cellCodes[l4] = -1;
                            }

                        }
                        GameCanvas.buildPermutation();
                        GameCanvas.nextStage = GameCanvas.roundProgress[activeMode - 1];
                    }
                    // Runs whenever hasSelection is set in custom mode, even if neither branch
                    // above changed the roster.
                    if (GameCanvas.customMode) {
                        GameCanvas.findValueIndex(32, GameCanvas.cellCodes);
                    }
                }
                // Stage progress is measured as stageIndex * 8 + stageStep. Zone 3 shows the
                // finished bracket past 40, or at exactly 40 once the stage is finished (for
                // example stageIndex 5, step 0). Zone 2 uses 9 in the same way.
                if (activeMode == 3 && ((GameCanvas.curMonth << 3) + GameCanvas.dialogState > 40 || ((GameCanvas.curMonth << 3) + GameCanvas.dialogState == 40) && GameCanvas.stageCleared) || activeMode == 2 && ((GameCanvas.curMonth << 3) + GameCanvas.dialogState == 9 && GameCanvas.stageCleared || (GameCanvas.curMonth << 3) + GameCanvas.dialogState > 9)) {
                    if (musicEnabled) {
                        // Zone 2 before 33 resets the round and draws the bracket at level 2.
                        // Later stages draw at the zone's recorded progress.
                        if (activeMode == 2 && (GameCanvas.curMonth << 3) + GameCanvas.dialogState < 33) {
                            GameCanvas.buildPermutation();
                            GameCanvas.drawTileGrid(true, GameCanvas.cellCodes, 2);
                        } else {
                            GameCanvas.drawTileGrid(true, GameCanvas.cellCodes, GameCanvas.roundProgress[activeMode - 1]);
                        }
                    }
                } else if (activeMode == 2 && (GameCanvas.curMonth << 3) + GameCanvas.dialogState <= 9) {
                    if (musicEnabled) {
                        GameCanvas.buildPermutation();
                        GameCanvas.drawTileGrid(false, GameCanvas.cellCodes, 2);
                    }
                } else if (activeMode == 4) {
                    if (musicEnabled) {
                        drawMatchup();
                    }
                    if (recordTotal == 1) {
                        int i3 = 0;
                        // The setting is stored and the screen marked dirty only when scrollSelect
                        // returns a different option.
                        if ((i3 = GameCanvas.advanceCursor(64, 4, MenuScreen.optionIndex, 8, true)) != MenuScreen.optionIndex) {
                            MenuScreen.optionIndex = i3;
                            MenuScreen.writeSlot(4, MenuScreen.optionIndex);
                            GameCanvas.dirty = true;
                        }
                        // The same key check at the end of paintScreen also runs in this frame, so
                        // phase3 is put back to 0 there and the exit command follows.
                        if (GameCanvas.handleEvent(4096)) {
                            MenuScreen.optionIndex = 0;
                            recordTotal = 2;
                            MenuScreen.writeSlot(4, MenuScreen.optionIndex);
                            GameCanvas.dirty = true;
                        }
                    } else if (recordTotal == 3) {
                        recordTotal = 1;
                    }
                } else {
                    if (musicEnabled) {
                        // The vertical offset is -22 for zone 3 and -3 for the other zones.
                        GameCanvas.drawResultPanel(activeMode, GameCanvas.customMode, activeMode != 3 ? -3 : -22);
                    }
                    if (activeMode == 3) {
                        int j3 = 0;
                        // The raw scrolled value is recorded in lastMode before clamping, so the
                        // full-repaint check at the top compares against the unclamped value.
                        MenuScreen.optionIndex = j3 = GameCanvas.advanceCursor(64, 4, MenuScreen.optionIndex, 8, false);
                        popupX = j3;
                        MenuScreen.optionIndex = j3;
                        drawMessage(875);
                    }
                    // This overwrites the option chosen above unless the cursor is on item 13.
                    if (selectedIndex != 13) {
                        MenuScreen.optionIndex = 0;
                    }
                    if (recordTotal == 3) {
                        recordTotal = 1;
                    }
                }
                // up key or upper arrow scrolls back, down key or lower arrow scrolls forward
                if (!(GameCanvas.handleEvent(1) || GameCanvas.isPointerIn(146, 86, 28, 36) && GameCanvas.pointerReleased)) {
                    if (GameCanvas.handleEvent(16) || GameCanvas.isPointerIn(146, 184, 28, 36) && GameCanvas.pointerReleased) {
                        GameCanvas.dirty = true;
                        // Stepping back when the limit is reached keeps scrollY below scrollMax.
                        // With scrollMax 12 and scrollY 8, the step to 12 is undone and scrollY
                        // stays 8.
                        GameCanvas.scrollY += 4;
                        if (GameCanvas.scrollY >= GameCanvas.scrollMax) {
                            GameCanvas.scrollY -= 4;
                        }
                    }
                } else {
                    GameCanvas.dirty = true;
                    GameCanvas.scrollY -= 4;
                    // Scrolling up is clamped at 0 rather than undone.
                    if (GameCanvas.scrollY <= 0) {
                        GameCanvas.scrollY = 0;
                    }
                }
                drawMessage(875);
                break;

            case 0x400002:
                // Consumes forceRefresh and records the shown menu id, so this repaint happens
                // once per change.
                if (GameCanvas.shownMenuId != GameCanvas.menuId || GameCanvas.forceRefresh) {
                    Painter.invalidate(0, 30, 320 - 0, 290 - 30);
                    GameCanvas.shownMenuId = GameCanvas.menuId;
                    if (GameCanvas.forceRefresh) {
                        GameCanvas.forceRefresh = false;
                    }
                }
                // This screen marks the canvas dirty on every frame.
                GameCanvas.dirty = true;
                if (drawBackground) {
                    currentGrowthRate = 1;
                }
                if (!drawBackground) {
                    handleKeyAction(93, true);
                    GameCanvas.drawPanel(6, 50, 193, 2);
                    GameCanvas.graphics.setColor(0x3e3e3f);
                    Painter.drawLine(GameCanvas.graphics, 10 + 1, 90 + 1, 309, 90 + 1);
                    drawItemList();
                    if (activeMode == 4) {
                        drawMatchup();
                    } else {
                        drawRoundScreen(activeMode, 20 + 7);
                    }
                } else {
                    drawMenuBackground();
                    GameCanvas.drawPanel(6, 50 + 12, 156, 2);
                    if (activeMode == 4) {
                        drawMatchup();
                    } else {
                        drawRoundScreen(GameCanvas.modeIndex, 20);
                    }
                }
                // Uses isKeyHit rather than the isKeyDown check at the end of the method. The
                // roster is regenerated for the zone: zone 2 passes entryCount >> 1 below 10
                // entries and entryCount - 5 otherwise, so 8 gives 4 and 12 gives 7.
                if (GameCanvas.isFlagSet(4096)) {
                    if (drawBackground) {
                        GameCanvas.copyRowValues(GameCanvas.cellCodes, GameCanvas.entryCount, false);
                        GameCanvas.findValueIndex(32, GameCanvas.cellCodes);
                    } else {
                        switch (activeMode) {
                            case 1:
                                GameCanvas.copyRowValues(GameCanvas.cellCodes, GameCanvas.entryCount, false);
                                break;

                            case 2:
                                if (GameCanvas.entryCount < 10) {
                                    GameCanvas.copyBlockValues(GameCanvas.cellCodes, GameCanvas.entryCount >> 1, false);
                                } else {
                                    GameCanvas.copyBlockValues(GameCanvas.cellCodes, GameCanvas.entryCount - 5, false);
                                }
                                break;

                            case 3:
                                GameCanvas.copyBlockValues(GameCanvas.cellCodes, 8, false);
                                break;
                        }
                    }
                    // The three caches are always cleared together, keyed on tableCache alone.
                    if (GameCanvas.tableCache != null) {
                        GameCanvas.tableCache = null;
                        GameCanvas.nameCache = null;
                        GameCanvas.imageCache = null;
                    }
                }
                if (!drawBackground) {
                    drawMessage(1125);
                }
                break;

            case 0x400003:
                GameCanvas.dirty = true;
                handleKeyAction(94, true);
                // The arrow x position is (320 - k3) >> 1, because subtraction binds tighter than
                // the shift. With k3 = 20 that is 150, and the touch boxes start 14 pixels left of
                // it.
                int k3 = GameCanvas.panels[2].frameWidth();
                GameCanvas.drawPanel(3, 51, 191, 2);
                GameCanvas.graphics.setColor(0x3e3e3f);
                Painter.drawLine(GameCanvas.graphics, 10 + 1 - 3, 90 - 1, 309, 90 - 1);
                drawItemList();
                // offset of the description text for the current zone
                int textIndex;
                if (activeMode == 1) {
                    textIndex = 1;
                } else if (activeMode == 3) {
                    textIndex = 0;
                } else if (activeMode == 4) {
                    textIndex = 3;
                } else {
                    textIndex = 2;
                }
                // Items 10 to 12 always use description 3, whatever the zone.
                if (selectedIndex >= 10 && selectedIndex < 13) {
                    textIndex = 3;
                }
                // Cleared on every frame, so the zone-4 scroller on screen 0x400000 starts from 0
                // after this screen.
                recordTotal = 0;
                if (GameCanvas.handleEvent(16) || GameCanvas.isPointerIn((320 - k3 - 0 >> 1) - 14, 189, 28, 36) && GameCanvas.pointerReleased) {
                    if (GameCanvas.shownPageIndex < GameCanvas.pageCount - 1) {
                        GameCanvas.pageIndex = GameCanvas.shownPageIndex + 1;
                    } else {
                        GameCanvas.pageIndex = GameCanvas.shownPageIndex;
                    }
                    // With three pages, page 2 shows only the upper arrow, page 0 only the lower
                    // arrow, and page 1 both.
                    if (GameCanvas.pageIndex == GameCanvas.pageCount - 1) {
                        popupId = 0;
                    } else if (GameCanvas.pageIndex == 0) {
                        popupId = 1;
                    } else if (GameCanvas.pageIndex < GameCanvas.pageCount - 1 && GameCanvas.pageIndex > 0) {
                        popupId = 2;
                    }
                }
                // Moving up never goes below page 0, and it leaves pageIndex unchanged on the
                // first page.
                if (GameCanvas.handleEvent(1) || GameCanvas.isPointerIn((320 - k3 - 0 >> 1) - 14, 72, 28, 36) && GameCanvas.pointerReleased) {
                    if (GameCanvas.shownPageIndex > 0) {
                        GameCanvas.pageIndex = GameCanvas.shownPageIndex - 1;
                    }
                    if (GameCanvas.pageIndex == GameCanvas.pageCount - 1) {
                        popupId = 0;
                    } else if (GameCanvas.pageIndex == 0) {
                        popupId = 1;
                    } else if (GameCanvas.pageIndex < GameCanvas.pageCount - 1 && GameCanvas.pageIndex > 0) {
                        popupId = 2;
                    }
                }
                // Descriptions are text ids 25 to 28, chosen by textIndex.
                String s = GameCanvas.getString(textIndex + 25);
                // Description 2 gets a team count: 16 by default, 8 for items 14 to 16, 2 for item
                // 17 and 4 for item 18.
                if (textIndex == 2) {
                    int i2 = 16;
                    if (selectedIndex == 14) {
                        i2 = 8;
                    } else if (selectedIndex == 15 || selectedIndex == 16) {
                        i2 = 8;
                    } else if (selectedIndex == 17) {
                        i2 = 2;
                    } else if (selectedIndex == 18) {
                        i2 = 4;
                    }
                    s = GameCanvas.replaceAll(s, "TEAM_NUM", (new StringBuffer()).append("").append(i2).toString());
                }
                // When the current team's name matches text 172, 173 or 174, description 29
                // replaces the chosen text.
                if (GameCanvas.teamIndex >= 0 && (GameCanvas.teamNames[GameCanvas.teamIndex].equals(GameCanvas.getString(172)) || GameCanvas.teamNames[GameCanvas.teamIndex].equals(GameCanvas.getString(173)) || GameCanvas.teamNames[GameCanvas.teamIndex].equals(GameCanvas.getString(174)))) {
                    s = GameCanvas.getString(29);
                }
                if (musicEnabled) {
                    // Items 14 to 18 ignore s and draw text 30 with their own team count. Odd
                    // items from 1 to 9 draw text 31 instead.
                    if (selectedIndex == 14 || selectedIndex == 15 || selectedIndex == 16 || selectedIndex == 17 || selectedIndex == 18) {
                        String s1 = GameCanvas.getString(30);
                        if (selectedIndex == 14 || selectedIndex == 15 || selectedIndex == 16) {
                            s1 = GameCanvas.replaceAll(s1, "TEAM_NUM", "8");
                        } else if (selectedIndex == 17) {
                            s1 = GameCanvas.replaceAll(s1, "TEAM_NUM", "2");
                        } else if (selectedIndex == 18) {
                            s1 = GameCanvas.replaceAll(s1, "TEAM_NUM", "4");
                        }
                        GameCanvas.drawText(s1, 13, 316 - 0, 108, 10, 8, 0);
                    } else {
                        if (selectedIndex == 1 || selectedIndex == 3 || selectedIndex == 5 || selectedIndex == 7 || selectedIndex == 9) {
                            s = GameCanvas.getString(31);
                        }
                        GameCanvas.drawText(s, 13, 316 - 0, 108, 10, 8, 0);
                    }
                }
                // These checks run after the key handling and override it: no pages blanks both
                // arrows, the first page shows only the lower arrow, and the second of exactly two
                // pages shows only the upper arrow.
                if (GameCanvas.pageCount == 0) {
                    popupId = -1;
                }
                if (GameCanvas.pageCount > 0 && GameCanvas.pageIndex == 0) {
                    popupId = 1;
                }
                if (GameCanvas.pageCount == 2 && GameCanvas.pageIndex == 1) {
                    popupId = 0;
                }
                // Frame 23 is the upper arrow at y = 90 and frame 24 the lower arrow at y = 207,
                // both at the centred x computed from k3.
                switch (popupId) {
                    case 0:
                        GameCanvas.panels[2].drawFrame(GameCanvas.graphics, 23, 320 - k3 >> 1, 90, 0);
                        break;

                    case 1:
                        GameCanvas.panels[2].drawFrame(GameCanvas.graphics, 24, 320 - k3 >> 1, 207, 0);
                        break;

                    case 2:
                        GameCanvas.panels[2].drawFrame(GameCanvas.graphics, 23, 320 - k3 >> 1, 90, 0);
                        GameCanvas.panels[2].drawFrame(GameCanvas.graphics, 24, 320 - k3 >> 1, 207, 0);
                        break;

                    case -1:
                        GameCanvas.graphics.setColor(0xffeeeeea);
                        Painter.fillRect(GameCanvas.graphics, 320 - k3 >> 1, 90, 10, 10);
                        Painter.fillRect(GameCanvas.graphics, 320 - k3 >> 1, 207, 10, 10);
                        break;
                }
                break;

            default:
                break;
        }
        // The exit key first clears phase3. The compact variant of screen 0x400002 sends 2051 and
        // returns before menuId is reset. Every other case resets menuId, sends 2055, and for zone
        // 3, or zone 2 in custom mode, regenerates and stores the roster.
        if (GameCanvas.handleEvent(4096)) {
            if (recordTotal != 0) {
                recordTotal = 0;
            }
            if (drawBackground && screenState == 0x400002) {
                onCommand(2051);
                return;
            }
            GameCanvas.menuId = 0;
            onCommand(2055);
            if (activeMode == 3) {
                GameCanvas.copyBlockValues(GameCanvas.cellCodes, 8, false);
                GameCanvas.findValueIndex(32, GameCanvas.cellCodes);
            }
            if (activeMode == 2 && GameCanvas.customMode) {
                if (GameCanvas.entryCount < 10) {
                    GameCanvas.copyBlockValues(GameCanvas.cellCodes, GameCanvas.entryCount >> 1, false);
                } else {
                    GameCanvas.copyBlockValues(GameCanvas.cellCodes, GameCanvas.entryCount - 5, false);
                }
                GameCanvas.findValueIndex(32, GameCanvas.cellCodes);
            }
        }

    }

    /**
     * The title comes from text 196 on screen 0x400002 and from itemCosts[optionIndex] otherwise.
     * The title row and the matchup row are at y = 103 and 135 on that screen, and 91 and 150
     * elsewhere.
     */
    private static void drawMatchup() {

        int i1;
        int k1;
        if (screenState == 0x400002) {
            GameCanvas.title = GameCanvas.getString(196);
            i1 = 88 + 15;
            k1 = 43 + 4 + 88;
        } else {
            GameCanvas.title = GameCanvas.getString(mainMenuTexts[MenuScreen.optionIndex]);
            i1 = 79 + 12;
            k1 = 47 + 4 + 99;
        }
        GameCanvas.drawTextWidth(GameCanvas.graphics, (new StringBuffer()).append(GameCanvas.title).append("").toString(), 160, i1, 0, 2, 1);
        // Stage progress here is stageIndex * 32 + 4 * stageStep. With stageIndex 1 and step 4
        // that gives 48 > 44, so the goals of record 11 (moveScores 46 and 47, written by the
        // result store at (curMonth << 5) + (dialogState << 2)) appear around the colon. Otherwise only the bare
        // separator is drawn.
        if (screenState == 0x400002 && (GameCanvas.curMonth << 5) + 4 * GameCanvas.dialogState > 44) {
            GameCanvas.drawTextWidth(GameCanvas.graphics, (new StringBuffer()).append(GameCanvas.moveScores[46]).append("  :  ").append(GameCanvas.moveScores[47]).toString(), 160, k1 + 16, 0, 2, 1);
        } else {
            GameCanvas.drawTextWidth(GameCanvas.graphics, "  :  ", 160, k1 + 16, 0, 2, 1);
        }
        // The left side shows roster[0] when it equals emptyCode and roster[1] otherwise. The
        // right side uses the opposite test, so the two sides never show the same roster entry.
        GameCanvas.drawCells(GameCanvas.graphics, GameCanvas.cellCodes[0] != GameCanvas.emptyCode ? ((int) (GameCanvas.cellCodes[1])) : ((int) GameCanvas.cellCodes[0]), -29 + 101, k1 + 12);
        GameCanvas.drawTextWidth(GameCanvas.graphics, (new StringBuffer()).append("").append(GameCanvas.getCellName(GameCanvas.cellCodes[0] != GameCanvas.emptyCode ? ((int) (GameCanvas.cellCodes[1])) : ((int) GameCanvas.cellCodes[0]))).toString(), 86 - 19, k1 + 15, 0, 4, 1);
        GameCanvas.drawCells(GameCanvas.graphics, GameCanvas.cellCodes[0] == GameCanvas.emptyCode ? ((int) (GameCanvas.cellCodes[1])) : ((int) GameCanvas.cellCodes[0]), 226, k1 + 12);
        GameCanvas.drawTextWidth(GameCanvas.graphics, (new StringBuffer()).append("").append(GameCanvas.getCellName(GameCanvas.cellCodes[0] == GameCanvas.emptyCode ? ((int) (GameCanvas.cellCodes[1])) : ((int) GameCanvas.cellCodes[0]))).toString(), 224 + 27, k1 + 15, 0, 1, 1);

    }

    /*
     * Runs one frame of the in-game menu: updateMenu switches on screenState, draws that screen, reads
     * keys and pointer through GameCore, and then either changes screenState through onCommand,
     * changes the game state through GameCanvas.setState, or raises one of the modal flags
     * (awaitingPurchase, confirmOpen, backRequested). Each later frame checks those flags before
     * drawing the menu. All dialogs share choice and GameCanvas.touchedIndex as the highlighted option,
     * and closing a dialog without acting ORs 8 into dirtyFlags. hasUrlSupport reads the URL-SUPPORT
     * application property to pick the menu layout, and launchUrl opens that address and ends the
     * application.
     */

    // Menu screen: per-state menu updates and the support URL helpers.

   private static void updateGameMenu() {
      int previousLevel = 0;
      switch(screenState) {
      case 8388608:
         // The purchase dialog is checked first. While it is open it returns early every frame
         // until it is confirmed.
         if(awaitingPurchase) {
            // Makes the menu repaint the full screen once the dialog closes.
            hintsEnabled = true;
            drawMessageBox(237, 10, -1, 2);
            // pickDialogOption gives the hovered option or a negative value, and only a
            // non-negative result updates choice, so the last highlighted option survives when
            // nothing is hovered.
            if((GameCanvas.touchedIndex = GameCanvas.pickDialogButton(193, 120, 14, 120, GameCanvas.buttonY, 40)) >= 0) {
               if(gameSpeed != GameCanvas.touchedIndex) {
                  gameSpeed = GameCanvas.touchedIndex;
               }
            }

            // The dialog stays open unless key 256 is pressed while confirmReleased is false, or
            // an option is hovered and the pointer has been released.
            if((!GameCanvas.handleEvent(256) || popupShown) && (GameCanvas.touchedIndex < 0 || !GameCanvas.pointerReleased)) {
               return;
            }

            GameCanvas.pointerReleased = false;
            GameCanvas.keyTimer = 0;
            MenuScreen.inputConsumed = true;
            // Choice 0 quits the game. Any other choice closes the dialog and falls through into
            // the rest of this frame.
            if(gameSpeed != 0) {
               awaitingPurchase = false;
               dirtyFlags2 |= 8;
            } else {
               GameCanvas.shutdown();
               return;
            }
         }

         if(confirmOpen) {
            selectedIndex = -1;
            drawMessageBox(238, 10, -1, 2);
            if((GameCanvas.touchedIndex = GameCanvas.pickDialogButton(193, 120, 14, 120, GameCanvas.buttonY, 40)) >= 0) {
               if(gameSpeed != GameCanvas.touchedIndex) {
                  gameSpeed = GameCanvas.touchedIndex;
               }
            }

            // Same confirmation test as the purchase dialog, but without the confirmReleased
            // guard.
            if(!GameCanvas.handleEvent(256) && (GameCanvas.touchedIndex < 0 || !GameCanvas.pointerReleased)) {
               return;
            }

            GameCanvas.keyTimer = 0;
            MenuScreen.inputConsumed = true;
            // A non-zero choice only closes the dialog. Choice 0 wipes all match state below.
            if(gameSpeed != 0) {
               confirmOpen = false;
               dirtyFlags2 |= 8;
               return;
            }

            // Clears timers and backups, then the match data, then sets needsInit so setup runs
            // again on the next pass.
            stageTimer = 0;
            saveTime = 0L;
            incomeTotal = 0;
            housingTotal = 0;
            populationTotal = 0;
            happinessTotal = 0;
            jobsTotal = 0;
            confirmQuit = false;
            bankrupt = false;

            int row;
            int col;
            // choiceGrid[0][0] and [1][0] are the two numbers drawn as "a   :   b" in the header,
            // so this resets them to 0.
            for(row = 0; row < statHistory.length; ++row) {
               for(col = 0; col < statHistory[row].length; ++col) {
                  statHistory[row][col] = 0;
               }
            }

            // -1 marks an empty moveLog entry, and logSize goes back to 0 to match.
            for(row = 0; row < historyValues.length; ++row) {
               historyValues[row] = -1;
            }

            chartPage = 0;
            chartMax = 0;
            chartMin = 0;
            defaultKey = 0;
            moveCount = 0;
            taxIncome = 0;
            tradeIncome = 0;
            syncError = 0;
            buttonStatePrev = 0;
            gameActive = true;
            focusIndex = false;
            fullRedraw = true;

            // Assumes labelState has the same shape as labels, because both are indexed with the
            // same row and column.
            for(row = 0; row < slotLabels.length; ++row) {
               for(col = 0; col < slotLabels[row].length; ++col) {
                  slotLabels[row][col] = "";
                  slotStates[row][col] = -1;
               }
            }

            return;
         } else if(backRequested) {
            drawMessageBox(881, 0, -1, 2);
            if((GameCanvas.touchedIndex = GameCanvas.pickDialogButton(193, 120, 14, 120, GameCanvas.buttonY, 40)) >= 0) {
               if(gameSpeed != GameCanvas.touchedIndex) {
                  gameSpeed = GameCanvas.touchedIndex;
               }
            }

            // A key 256 press without confirmReleased acts directly on choice. Otherwise a hovered
            // option plus a pointer release is needed.
            if(!GameCanvas.handleEvent(256) || popupShown) {
               if(GameCanvas.touchedIndex >= 0 && GameCanvas.pointerReleased) {
                  if(gameSpeed != 0) {
                     backRequested = false;
                     dirtyFlags2 |= 8;
                     return;
                  }

                  // Choice 0 leaves to state 4 with no level selected and inGame cleared.
                  GameCanvas.setState(4);
                  selectedLevel = -1;
                  GameCanvas.inGame = false;
                  backRequested = false;
                  return;
               }

               return;
            }

            if(gameSpeed == 0) {
               GameCanvas.setState(4);
               selectedLevel = -1;
               GameCanvas.inGame = false;
               backRequested = false;
               return;
            }

            backRequested = false;
            dirtyFlags2 |= 8;
            return;
         } else {
            // A full-screen invalidate after a dialog or a navigation key. Otherwise only the
            // central area is repainted.
            if(hintsEnabled) {
               Painter.invalidate(0, 0, 320, 240);
               hintsEnabled = false;
            } else {
               Painter.invalidate(140, 55, 50, 85);
            }

            drawMenuBackground();
            int yOffset = 0;
            // While a dialog flag is set, handleKeyAction(96, true) runs and the flags and side
            // names move down 15 pixels.
            if(busy || awaitingPurchase) {
               handleKeyAction(96, true);
               yOffset = 15;
            }

            // Outside a match, the 60x30 button at 260,218 is drawn in its hover or normal frame.
            // The same rectangle is hit-tested later to leave the menu.
            if(!GameCanvas.inGame) {
               drawMessage(934);
               Painter.invalidate(260, 218, 60, 30);
               if(GameCanvas.isPointerIn(260, 218, 60, 30, false)) {
                  GameCanvas.panels[5].drawFrame(GameCanvas.graphics, 78, 266, 225, 0, 0, 0);
               } else {
                  GameCanvas.panels[5].drawFrame(GameCanvas.graphics, 53, 266, 225, 0, 0, 0);
               }

               GameCanvas.panels[1].drawFrame(GameCanvas.graphics, 31, 266, 225, 0, 0, 0);
            }

            // The 60x30 corner button at 0,218 is drawn in every mode.
            Painter.invalidate(0, 218, 60, 30);
            if(GameCanvas.isPointerIn(0, 218, 60, 30, false)) {
               GameCanvas.panels[5].drawFrame(GameCanvas.graphics, 85, 0, 225, 0, 0, 0);
            } else {
               GameCanvas.panels[5].drawFrame(GameCanvas.graphics, 84, 0, 225, 0, 0, 0);
            }

            // playerOnLeft decides the sides: when true the player's team is drawn at x 73 and the
            // opponent's at x 220, otherwise they swap.
            GameCanvas.drawCells(GameCanvas.graphics, GameCanvas.playerOnLeft?(int)GameCanvas.emptyCode:GameCanvas.opponentTeam, 73, yOffset + 32 - 6);
            GameCanvas.drawFrame(GameCanvas.graphics, 73, yOffset + 32 - 6);
            GameCanvas.drawCells(GameCanvas.graphics, GameCanvas.playerOnLeft?GameCanvas.opponentTeam:(int)GameCanvas.emptyCode, 220, yOffset + 32 - 6);
            GameCanvas.drawFrame(GameCanvas.graphics, 220, yOffset + 32 - 6);
            GameCanvas.drawTextWidth(GameCanvas.graphics, GameCanvas.getCellName(GameCanvas.playerOnLeft?(int)GameCanvas.emptyCode:GameCanvas.opponentTeam), 68, 46 + GameCanvas.fontHeights[0] - 8, 0, 12, 2);
            GameCanvas.drawTextWidth(GameCanvas.graphics, GameCanvas.getCellName(GameCanvas.playerOnLeft?GameCanvas.opponentTeam:(int)GameCanvas.emptyCode), 245, 46 + GameCanvas.fontHeights[0] - 8, 0, 9, 2);
            GameCanvas.drawTextWidth(GameCanvas.graphics, "" + statHistory[0][0] + "   :   " + statHistory[1][0], 160, 46 + GameCanvas.fontHeights[0] - 8, 0, 10, 2);
            GameCanvas.drawTextWidth(GameCanvas.graphics, GameCanvas.sideNames[GameCanvas.playerOnLeft?0:1], 92, yOffset + 33, 0, 4, 1);
            GameCanvas.drawTextWidth(GameCanvas.graphics, GameCanvas.sideNames[GameCanvas.playerOnLeft?1:0], 228, yOffset + 33, 0, 1, 1);
            Painter.invalidate(0, 0, 320, 240);
            if(lineOffset == 0) {
               ++lineOffset;
               selectedIndex = 0;
            }

            int[] icons;
            // Three icon sets: iconsOn in a match with URL support, iconsOff in a match without
            // it, and iconsDisabled outside a match. alternateLayout is stored here for the slot
            // mapping below.
            if(GameCanvas.inGame) {
               if(!(musicEnabled = hasUrlSupport())) {
                  icons = mainMenuTexts;
               } else {
                  if(lineOffset == 1 || GameCanvas.resetFocus) {
                     GameCanvas.resetFocus = false;
                     selectedIndex = 1;
                     ++lineOffset;
                  }

                  icons = buildTexts;
               }
            } else {
               icons = buildTextsExtended;
            }

            // hoverIndex is still the value from the previous frame's pick. A negative value
            // clears the highlight.
            if(GameCanvas.touchedIndex < 0) {
               selectedIndex = -1;
            }

            drawOptionList(icons, 20, 61, 39, 3);

            // Phase 4 moves to 5, after which only one slot can be picked.
            if(toolMode == 4) {
               toolMode = 5;
            }

            drawLevelPrompt();

            int item;
            int temp;
            if(!backRequested) {
               // There are two grids of 40x40 cells. The left grid has 3 cells, or 4 when
               // selectedLevel is at least 2. A right-grid hit is offset by the left count, so
               // with 3 left cells, right cell 1 becomes hoverIndex 4.
               item = selectedLevel >= 2?4:3;
               GameCanvas.touchedIndex = GameCanvas.pickListRow(7, 50, 158, 40, 40, item);
               temp = GameCanvas.pickListRow(165, 50, 158, 40, 40, 4);
               if(GameCanvas.touchedIndex < 0 && temp >= 0) {
                  GameCanvas.touchedIndex = temp + item;
               }
            }

            // In phase 5 only slot 1 under the URL layout in a match, or slot 0 otherwise, stays
            // hoverable; any other hover is dropped.
            if(toolMode == 5) {
               if(GameCanvas.inGame) {
                  if(musicEnabled) {
                     if(GameCanvas.touchedIndex != 1) {
                        GameCanvas.touchedIndex = -1;
                     }
                  } else if(GameCanvas.touchedIndex != 0) {
                     GameCanvas.touchedIndex = -1;
                  }
               } else if(GameCanvas.touchedIndex != 0) {
                  GameCanvas.touchedIndex = -1;
               }
            }

            if(selectedIndex != GameCanvas.touchedIndex) {
               selectedIndex = GameCanvas.touchedIndex;
            }

            // Keys 1 and 16 step the highlight across 7 slots.
            selectedIndex = GameCanvas.advanceCursor(1, 16, selectedIndex, 7, true);
            GameCanvas.handleEvent(4096);
            // Navigation keys force a full repaint on the next frame.
            if(GameCanvas.handleEvent(1) || GameCanvas.handleEvent(16)) {
               hintsEnabled = true;
            }

            // Key 4096 opens the purchase dialog with choice 1 preselected, so confirming at once
            // closes it instead of quitting.
            if(GameCanvas.handleEvent(4096)) {
               awaitingPurchase = true;
               gameSpeed = 1;
            }

            if(GameCanvas.touchedIndex >= 0 && GameCanvas.pointerReleased || !GameCanvas.inGame && toolMode != 5 && GameCanvas.handleEvent(8192) && !GameCanvas.isPointerIn(260, 218, 60, 30, false)) {
               // Shift the selected slot to a menu action; the visible slots depend on the layout.
               item = selectedIndex;
               // Worked example in a match without URL support: slot 0 maps to 1, slot 1 maps to 2
               // and is bumped to 3, and slot 2 maps to 4. With URL support, slot 0 maps to 0 and
               // slot 2 maps to 3. Outside a match, key 8192 maps to 1 and then 2.
               if(GameCanvas.inGame && item >= 2) {
                  ++item;
               }

               if(!GameCanvas.inGame) {
                  if(GameCanvas.handleEvent(8192)) {
                     item = 1;
                  } else {
                     ++item;
                  }
               }

               if(!GameCanvas.inGame || !musicEnabled) {
                  ++item;
               }

               if(GameCanvas.inGame && !musicEnabled && item == 2) {
                  ++item;
               }

               // Case 7 opens the confirm dialog and falls through to case 8, so choice starts at
               // 1.
               switch(item) {
               case 0:
                  selectedIndex = 1;
                  launchUrl();
                  break;
               case 1:
                  GameCanvas.playTrack(-1);
                  GameCanvas.setState(4);
                  confirmQuit = false;
                  // activeSide takes bestLevel, and bestLevel takes the old activeSide only when
                  // it was 0. For example, activeSide 2 and bestLevel 0 become activeSide 0 and
                  // bestLevel 2.
                  previousLevel = selectedLevel;
                  temp = currentLevel;
                  currentLevel = maxLevel;
                  if(maxLevel == 0) {
                     maxLevel = temp;
                  }

                  selectedLevel = -1;
                  lineOffset = 0;
                  GameCanvas.inGame = false;
                  break;
               case 2:
                  backRequested = true;
                  confirmQuit = true;
                  break;
               case 3:
                  onCommand(8388615);
                  break;
               case 4:
                  onCommand(8388611);
                  break;
               case 5:
                  onCommand(8388618);
                  break;
               case 6:
                  onCommand(8388612);
                  break;
               case 7:
                  confirmOpen = true;
               case 8:
                  gameSpeed = 1;
               }

               // Clears the hover so the same release is not acted on again next frame.
               GameCanvas.touchedIndex = -1;
               return;
            }

            // Outside a match, when isPointerOver reports the 260,218 button, the menu is left
            // exactly as in case 1.
            if(toolMode != 5 && !GameCanvas.inGame && GameCanvas.isPointerIn(260, 218, 60, 30, false)) {
               GameCanvas.playTrack(-1);
               GameCanvas.setState(4);
               confirmQuit = false;
               previousLevel = selectedLevel;
               temp = currentLevel;
               currentLevel = maxLevel;
               if(maxLevel == 0) {
                  maxLevel = temp;
               }

               selectedLevel = -1;
               lineOffset = 0;
               GameCanvas.inGame = false;
               return;
            }
            break;
         }
      case 8388611:
         // handleSaveMenu returns true when its screen is finished, and control goes back to the
         // main menu.
         if(handleSaveMenu(GameCanvas.emptyCode)) {
            onCommand(8388608);
            return;
         }
         break;
      case 8388612:
         Painter.invalidate(28, 73, 266, 70);
         checkPendingInput();
         drawEntry(GameCanvas.getString(324), GameCanvas.soundEnabled?GameCanvas.getString(13):GameCanvas.getString(14), 42, 86, 75, selectedIndex == 0, selectedIndex == 0);
         drawEntry("" + GameCanvas.getString(842) + " ", GameCanvas.getString(13 + optionIndex), 42, 116, 75, selectedIndex == 1, selectedIndex == 1);
         // With row 0 highlighted, key 68 or a pointer release on either arrow (x 163 or 245)
         // toggles sound. animFrame2 becomes 0 when on and 3 when off, and music 8 starts again
         // when turning on.
         if(selectedIndex == 0 && (GameCanvas.handleEvent(68) || GameCanvas.isPointerIn(163, 71, 14, 30) && GameCanvas.pointerReleased || GameCanvas.isPointerIn(245, 71, 14, 30) && GameCanvas.pointerReleased)) {
            GameCanvas.soundEnabled = !GameCanvas.soundEnabled;
            soundMode = GameCanvas.soundEnabled?0:3;
            if(GameCanvas.soundEnabled) {
               GameCanvas.playTrack(8);
            } else {
               GameCanvas.stopTrack();
            }
         } else if(selectedIndex == 1) {
            int previousOption = optionIndex;
            // Keys 64 and 4 step optionIndex between two values, then dragSlider may override it
            // from the pointer. The row's label is text 13 + optionIndex.
            optionIndex = GameCanvas.advanceCursor(64, 4, optionIndex, 2, true);
            optionIndex = GameCanvas.dragSlider(170, 252, 108, optionIndex, 2);
         }

         // Hovering a row selects it, so the pointer and the keys share selectedIndex.
         if(GameCanvas.isPointerIn(67, 71, 253, 30)) {
            selectedIndex = 0;
         } else if(GameCanvas.isPointerIn(67, 101, 253, 30)) {
            selectedIndex = 1;
         }

         // Key 4096 returns to the main menu, as it also does on screen 8388613.
         if(GameCanvas.handleEvent(4096)) {
            onCommand(8388608);
            return;
         }
         break;
      case 8388613:
         if(GameCanvas.handleEvent(4096)) {
            onCommand(8388608);
         }
         break;
      case 8388615:
         // Screens 8388615 and 8388618 share updateScreen, passing the player's or the opponent's
         // team.
         if(updateScreen(GameCanvas.emptyCode)) {
            onCommand(8388608);
            return;
         }
         break;
      case 8388618:
         if(updateScreen(GameCanvas.opponentTeam)) {
            onCommand(8388608);
            return;
         }
      }

   }

   /**
    * Does nothing when URL-SUPPORT is absent. Otherwise it opens the address and always ends the
    * application afterward.
    */
   private static void launchUrl() {
      String url;
      if((url = ((MIDlet)GloftRFM3.instance).getAppProperty("URL-SUPPORT")) != null) {
         if(!url.toLowerCase().startsWith("http://")) {
            url = "http://" + url;
         }

         // A failed request is only printed, and the application is still destroyed below.
         try {
            ((MIDlet)GloftRFM3.instance).platformRequest(url);
            Thread.sleep(100L);
         } catch (Exception e) {
            e.printStackTrace();
         }

         try {
            // Pauses before destroyApp(true), and an interrupted sleep is ignored.
            Thread.sleep(1000L);
         } catch (Exception e) {
         }

         GloftRFM3.instance.destroyApp(true);
      }

   }

   /**
    * True only when the property exists and is not exactly "0". For example, "1", "00" and "false"
    * all give true.
    */
   private static boolean hasUrlSupport() {
      String value;
      if((value = ((MIDlet)GloftRFM3.instance).getAppProperty("URL-SUPPORT")) != null && !value.equals("0")) {
         return true;
      } else {
         return false;
      }
   }

    /**
     * Runs one frame of a tabbed item menu. Across the top is a strip that shows four of 13 tabs,
     * below it is a grid of two rows by four slots, and beside them is a detail panel for the focused
     * item. The single method reads touch and key input, moves the shared cursor and marks only the
     * changed screen rectangles dirty. It reloads the chosen group's items into the caller's array,
     * then draws. blinkCounter2 works as a mode: even values drive the tab strip and odd values drive
     * the slot grid. lastCursor2, canExit and buttonHeld carry redraw state from one call to the next,
     * so the method is meant to run once per frame.
     */

    private static void updateItemMenu(short[] items) {
        int newRating;
        // In tab mode the grid always starts from its first page.
        if (scrollSpeed % 2 == 0) {
            helpPage = 0;
        }
        if (GameCanvas.scoreLeft != lastKey) {
            soundEnabled = true;
            if (screenState == 132) {
                Painter.invalidate(8, 36, 320, 14);
            }
            if (scrollSpeed % 2 == 0) {
                // Scroll the tab strip so the cursor becomes the rightmost visible tab. For
                // example, with animStart 0 and cursor 4 the result is animStart 1, which shows
                // tabs 1 to 4.
                if (GameCanvas.scoreLeft >= nameCursor + 4) {
                    nameCursor = GameCanvas.scoreLeft - 4 + 1;
                    Painter.invalidate(55, 35, 214, 40);
                } else if (GameCanvas.scoreLeft < nameCursor) {
                    nameCursor = GameCanvas.scoreLeft;
                    Painter.invalidate(55, 35, 214, 40);
                } else if (GameCanvas.scoreLeft == 0) {
                    nameCursor = 0;
                    Painter.invalidate(55, 35, 214, 40);
                } else {
                    // When no scrolling is needed, only the old and new tab cells are redrawn.
                    // Each tab is 53 pixels wide starting at x 58, with a 3 pixel margin.
                    Painter.invalidate(58 + (GameCanvas.scoreLeft - nameCursor) % 4 * 53 - 3, 35, 55, 40);
                    Painter.invalidate(58 + (lastKey - nameCursor) % 4 * 53 - 3, 35, 55, 40);
                }
                Painter.invalidate(3, 118, 144, 108);
                keyRepeatCount = 0;
            } else {
                // Same scrolling rule for the two visible grid rows. Cursor 9 is in row 2, so with
                // rowOffset 0 the test 2 >= 2 holds and rowOffset becomes 1.
                if (GameCanvas.scoreLeft / 4 >= keyRepeatCount + 2) {
                    keyRepeatCount = GameCanvas.scoreLeft / 4 - 2 + 1;
                    Painter.invalidate(3, 118, 144, 108);
                } else if (GameCanvas.scoreLeft / 4 < keyRepeatCount) {
                    keyRepeatCount = GameCanvas.scoreLeft / 4;
                    Painter.invalidate(3, 118, 144, 108);
                } else if (GameCanvas.scoreLeft == 0) {
                    keyRepeatCount = 0;
                    Painter.invalidate(3, 118, 144, 108);
                } else {
                    Painter.invalidate(5 + GameCanvas.scoreLeft % 4 * 36 - 2, 120 + (GameCanvas.scoreLeft / 4 - (helpPage << 1)) * 33 - 2, 24, 17);
                    Painter.invalidate(5 + lastKey % 4 * 36 - 2, 120 + (lastKey / 4 - (helpPage << 1)) * 33 - 2, 24, 17);
                }
            }
            Painter.invalidate(180, 101, 136, 106);
            lastKey = GameCanvas.scoreLeft;
        }
        // Flags pendingAction when, in grid mode with the group unchanged, the entry under the
        // cursor matches emptyCode.
        if ((screenState != 132 && GameCanvas.emptyCode == GameCanvas.cellBackup[GameCanvas.scoreLeft] || screenState == 132 && GameCanvas.emptyCode == GameCanvas.cellCodes[GameCanvas.scoreLeft]) && scrollSpeed == 1 && selectedGroup == GameCanvas.levelA) {
            stageIndex = 1;
        }
        int tabHit = -1;
        int slotHit = -1;
        boolean tabChanged = false;
        // Input is read only when no redraws are pending and no busy, confirm or back state is
        // active.
        if (maxMoney == 0 && !busy && !confirmOpen && !backRequested) {
            for (int tab = 0; tab < 4; tab++) {
                if (GameCanvas.isPointerIn(58 + tab * 53, 35, 53, 33, false)) {
                    tabHit = tab;
                    Painter.invalidate(0, 0, 320, 214);
                    soundEnabled = true;
                }
            }
            if (tabHit >= 0) {
                tabHit += nameCursor;
            }
            // Touching a tab while in the grid leaves it: mode 2, editing forces a reload, and the
            // saved tab cursor comes back.
            if (tabHit >= 0 && scrollSpeed == 1) {
                scrollSpeed = 2;
                cacheEnabled = true;
                scrollY = 0;
                GameCanvas.scoreLeft = phaseIntro;
            }
            int[] curItems = groupSizes;
            int selectedIndex = selectedGroup != -1 ? selectedGroup : GameCanvas.levelA;
            for (int row = 0; row < 2; row++) {
                for (int col = 0; col < 4; col++) {
                    // Slot boxes are 36 by 33 from x -3, y 110, and slotHit = row * 4 + col. With
                    // rowOffset 1, touching row 0, column 2 gives 2 + 4 = 6.
                    if (GameCanvas.isPointerIn(-3 + col * 36, 110 + row * 33, 36, 33, false)) {
                        slotHit = (row << 2) + col;
                    }
                }
            }
            if (slotHit >= 0) {
                slotHit += keyRepeatCount << 2;
            }
            // Touching a slot from tab mode enters mode 3 and saves the tab cursor and scroll so
            // they can be restored.
            if (slotHit >= 0 && scrollSpeed == 0) {
                scrollSpeed = 3;
                phaseIntro = GameCanvas.scoreLeft;
                GameCanvas.scoreLeft = 0;
                phaseIdle = nameCursor;
            }
            // In tab mode the cursor follows a touched tab; in any other mode it follows a touched
            // slot.
            if (scrollSpeed == 0) {
                if (tabHit >= 0 && GameCanvas.scoreLeft != tabHit) {
                    GameCanvas.scoreLeft = tabHit;
                    tabChanged = true;
                }
            } else if (slotHit >= 0 && GameCanvas.scoreLeft != slotHit) {
                GameCanvas.scoreLeft = slotHit;
            }
            // keys 4 and 64 step through the tabs, keys 1 and 16 page through the slots
            if (GameCanvas.handleEvent(4) || GameCanvas.isPointerIn(280, 44, 30, 30, false) && pointerReleased) {
                Painter.invalidate(0, 0, 320, 214);
                soundEnabled = true;
                if (scrollSpeed == 1) {
                    scrollSpeed = 0;
                    cacheEnabled = true;
                    scrollY = 0;
                    GameCanvas.scoreLeft = phaseIntro;
                }
                // Tabs wrap from 12 to 0 here and from 0 to 12 below.
                if (scrollSpeed == 0) {
                    GameCanvas.scoreLeft++;
                    tabChanged = true;
                    if (GameCanvas.scoreLeft >= 13) {
                        GameCanvas.scoreLeft = 0;
                    }
                }
            } else if (GameCanvas.handleEvent(64) || GameCanvas.isPointerIn(5, 44, 30, 30, false) && pointerReleased) {
                Painter.invalidate(0, 0, 320, 214);
                soundEnabled = true;
                if (scrollSpeed == 1) {
                    scrollSpeed = 0;
                    cacheEnabled = true;
                    scrollY = 0;
                    GameCanvas.scoreLeft = phaseIntro;
                }
                if (scrollSpeed == 0) {
                    GameCanvas.scoreLeft--;
                    tabChanged = true;
                    if (GameCanvas.scoreLeft < 0) {
                        GameCanvas.scoreLeft = 12;
                    }
                }
            } else if (GameCanvas.handleEvent(1) || isPointerIn(52, 80, 40, 40) && pointerReleased) {
                if (scrollSpeed != 0) {
                    // In the grid, page keys move one page of eight slots and put the cursor on
                    // that page's first slot. With 20 items the pages are 0 to 2, so paging up
                    // from 0 goes to 2.
                    scrollX = groupSizes[selectedGroup != -1 ? selectedGroup : GameCanvas.levelA];
                    if (helpPage > 0) {
                        helpPage--;
                    } else if (scrollX / 8 != 0) {
                        helpPage = scrollX / 8;
                    } else {
                        helpPage = scrollX / 8 - 1;
                    }
                    GameCanvas.scoreLeft = 8 * helpPage;
                    if (helpPage != 0) {
                        keyRepeatCount = (helpPage << 1) + 1;
                    } else {
                        keyRepeatCount = 0;
                    }
                }
                MenuScreen.keyRepeatCount = 0;
                // From tab mode, either page key enters grid mode 1 at slot 0, saving the current
                // group as the tab to return to.
                if (scrollSpeed == 0) {
                    Painter.invalidate(58, 35, 424, 40);
                    scrollSpeed = 1;
                    phaseIntro = GameCanvas.levelA;
                    GameCanvas.scoreLeft = 0;
                    phaseIdle = nameCursor;
                }
            } else if (GameCanvas.handleEvent(16) || GameCanvas.isPointerIn(52, 186, 40, 40, false) && pointerReleased) {
                if (scrollSpeed != 0) {
                    scrollX = groupSizes[selectedGroup != -1 ? selectedGroup : GameCanvas.levelA];
                    if (helpPage < scrollX / 8) {
                        helpPage++;
                    } else {
                        helpPage = 0;
                    }
                    GameCanvas.scoreLeft = 8 * helpPage;
                    if (helpPage != 0) {
                        keyRepeatCount = (helpPage << 1) + 1;
                    } else {
                        keyRepeatCount = 0;
                    }
                }
                MenuScreen.keyRepeatCount = 0;
                if (scrollSpeed == 0) {
                    Painter.invalidate(58, 35, 424, 40);
                    scrollSpeed = 1;
                    phaseIntro = GameCanvas.levelA;
                    GameCanvas.scoreLeft = 0;
                    phaseIdle = nameCursor;
                }
            } else if (GameCanvas.handleEvent(8448)) {
                if (scrollSpeed == 0) {
                    scrollSpeed = 3;
                    phaseIntro = GameCanvas.scoreLeft;
                    GameCanvas.scoreLeft = 0;
                    phaseIdle = nameCursor;
                }
            } else if (GameCanvas.handleEvent(4096) && scrollSpeed == 1) {
                scrollSpeed = 2;
                cacheEnabled = true;
                scrollY = 0;
                GameCanvas.scoreLeft = phaseIntro;
            }
            // Keeps the grid cursor inside the group. With 6 items, cursor -1 becomes (-1 + 6) % 6
            // = 5 and cursor 6 becomes 0.
            if (scrollSpeed == 1) {
                nameCursor = phaseIdle;
                GameCanvas.scoreLeft = (GameCanvas.scoreLeft + groupSizes[selectedGroup != -1 ? selectedGroup : GameCanvas.levelA]) % groupSizes[selectedGroup != -1 ? selectedGroup : GameCanvas.levelA];
            }
            // Both branches give selectedGroup equal to the cursor. Cursor 11 gives pageIndex 5
            // and group 1 + 10 = 11, and cursor 3 gives pageIndex -2 and group 3.
            if (cacheEnabled || scrollSpeed % 2 == 0 && (GameCanvas.pointerReleased || tabChanged)) {
                selectedGroup = -1;
                if (GameCanvas.scoreLeft >= 10) {
                    menuState = GameCanvas.scoreLeft / 2;
                    selectedGroup = GameCanvas.scoreLeft % 2 + (menuState << 1);
                } else {
                    menuState = GameCanvas.scoreLeft - 5;
                    selectedGroup = menuState + 5;
                }
                if (screenState == 36) {
                    GameCanvas.levelA = selectedGroup;
                    GameCanvas.buildGrid(GameCanvas.levelA, true, true);
                }
                // Refills items with the selected group's entries; everything drawn below indexes
                // this array.
                GameCanvas.copyRowValues(items, selectedGroup, false);
            }
            // Clears editing at once, except in states 51/53, where the cost block below consumes
            // and clears it.
            if ((GameCanvas.pointerReleased || cacheEnabled) && screenState != 51 && screenState != 53) {
                cacheEnabled = false;
            }
        }
        // Odd modes are grid modes, so the detail panel tracks the slot under the cursor.
        if (scrollSpeed % 2 == 1) {
            scrollY = GameCanvas.scoreLeft;
        }
        drawMenuBackground();
        if (screenState == 51 || screenState == 53) {
            GameCanvas.panels[1].drawFrame(graphics, 4, 0, 0, 0, 0, 0);
        } else {
            drawWindow(2, 20, 316, 192, 16777215);
        }
        // Draws the four visible tabs; tab n uses frame n + 54.
        for (int tab = nameCursor; tab < nameCursor + 4; tab++) {
            GameCanvas.panels[2].drawFrame(graphics, tab + 54, 58 + 8 + (tab - nameCursor) % 4 * 53, 35 + 2, 0, 0, 0);
        }
        int selectorIndex = selectedGroup;
        int[] countTable = groupSizes;
        // Erases last frame's pressed arrow highlights and title area before the buttons are
        // redrawn.
        if (shopBusy) {
            Painter.invalidate(5, 44, 35, 36);
            Painter.invalidate(280, 44, 35, 36);
            Painter.invalidate(30 + 60, 20, 140, 14);
            graphics.setColor(16777215);
            Painter.fillRect(graphics, 30 + 61, 20 + 1, 138, 12);
            shopBusy = false;
        }
        GameCanvas.panels[2].drawFrame(graphics, 51, 280, 44, 0, 0, 0);
        GameCanvas.panels[2].drawFrame(graphics, 50, 5, 44, 0, 0, 0);
        // A held arrow is drawn with its pressed frame, and buttonHeld makes sure the next frame
        // restores it.
        if (GameCanvas.isPointerIn(5, 44, 30, 30, false)) {
            Painter.invalidate(5, 44, 35, 36);
            GameCanvas.panels[2].drawFrame(graphics, 52, 5, 44, 0, 0, 0);
            shopBusy = true;
        } else if (GameCanvas.isPointerIn(280, 44, 30, 30, false)) {
            Painter.invalidate(280, 44, 35, 36);
            GameCanvas.panels[2].drawFrame(graphics, 53, 280, 44, 0, 0, 0);
            shopBusy = true;
        }
        drawTextWidth(graphics, GameCanvas.menuStrings[selectorIndex], 160, 23, 0, 2, 2);
        // Ordinary states draw the rating panel only on a changed frame. States 51/53 take the
        // else branch only when canExit is set, so the cost view is also drawn only on changed
        // frames.
        if ((screenState != 51 && screenState != 53) || !soundEnabled) {
            if (soundEnabled) {
                drawWindow(141, 86, 175, 122, 5329490);
                drawTextWidth(graphics, new StringBuffer().append(GameCanvas.getString(487)).append(" ").toString(), 146, 105, 0, 1, 3);
                drawTextWidth(graphics, GameCanvas.getCellName(items[scrollY]), 308, 105, 0, 4, 1);
                int mapId = averageRating(items[scrollY]);
                if (screenState == 36) {
                    GameCanvas.selectedRank = mapId;
                }
                String epText = GameCanvas.formatNumber(mapId);
                drawTextWidth(graphics, new StringBuffer().append(GameCanvas.getString(1071)).append(" ").toString(), 146, 131, 0, 1, 3);
                drawTextWidth(graphics, new StringBuffer().append("").append(epText).toString(), 308, 131, 0, 4, 1);
                drawTextWidth(graphics, new StringBuffer().append(GameCanvas.getString(490)).append(" ").toString(), 146, 157, 0, 1, 3);
                drawTextWidth(graphics, MenuScreen.describeBattleFloor(items[scrollY]), 308, 157, 0, 4, 1);
                drawTextWidth(graphics, new StringBuffer().append(GameCanvas.getString(815)).append(" ").toString(), 146, 185, 0, 1, 3);
                // Ratings above 5 take two icon rows. A rating of 7 draws 5 icons at y 180 and 2
                // at y 193.
                if ((newRating = MenuScreen.computeFloor(items[scrollY])) > 5) {
                    GameScreen.drawStatusIcons(5, 180);
                    GameScreen.drawStatusIcons(newRating - 5, 193);
                } else {
                    GameScreen.drawStatusIcons(newRating, 180);
                }
            }
        } else {
            // The total cost is recounted only on a tap or a forced reload, not every frame.
            if (GameCanvas.pointerReleased || cacheEnabled) {
                short[] parts = new short[28];
                short item = items[scrollY];
                GameCanvas.totalCost = 0;
                // Copies the item's parts into a 28-entry buffer and sums partCost over entries
                // that are not -1.
                for (int i = 0; i < GameCanvas.countRowItems(item); i++) {
                    parts[i] = GameCanvas.grid[item][i];
                    // entries with the high bit set are not counted
                    if (parts[i] != -1 && (parts[i] & 0x8000) == 0) {
                        GameCanvas.totalCost += GameCanvas.getTileValue(parts[i], -1);
                    }
                }
                cacheEnabled = false;
            }
            drawTextWidth(graphics, new StringBuffer().append(GameCanvas.getString(487)).append(" ").toString(), 17, 104, 0, 1, 0);
            drawTextWidth(graphics, GameCanvas.describeCityAction(items[scrollY]), 309, 104, 0, 4, 1);
            drawTextWidth(graphics, new StringBuffer().append(GameCanvas.getString(431)).append(" ").toString(), 17, 130, 0, 1, 0);
            drawTextWidth(graphics, new StringBuffer().append(GameCanvas.getString(898)).append("{y").append(16).append("{ ").append(GameCanvas.getString(899)).append("{y").append(30).append("{  ").toString(), 309, 130, 0, 4, 0);
            drawTextWidth(graphics, new StringBuffer().append(GameCanvas.getString(891)).append(" ").toString(), 17, 156, 0, 1, 0);
            drawTextWidth(graphics, new StringBuffer().append(GameCanvas.countRowItems(items[scrollY])).append("").toString(), 309, 156, 0, 4, 1);
            drawTextWidth(graphics, new StringBuffer().append(GameCanvas.getString(900)).append(" ").toString(), 17, 180, 0, 1, 0);
            drawTextWidth(graphics, new StringBuffer().append(GameCanvas.getString(455)).append(" ").toString(), 17, 232, 0, 1, 0);
            drawTextWidth(graphics, new StringBuffer().append("  ").append(GameCanvas.getString(456)).append(" ").toString(), 169, 232, 0, 1, 0);
            // The comparison lines appear only when compareIndex is not negative. Titles longer
            // than 10 characters are wrapped instead of drawn on one line.
            if (GameCanvas.compareIndex >= 0) {
                drawTextWidth(graphics, new StringBuffer().append(GameCanvas.describeCityTarget(GameCanvas.compareIndex)).append("").toString(), 309, 206, 0, 4, 1);
                String str = GameCanvas.describeCityAction(GameCanvas.getOwnerId(GameCanvas.compareIndex));
                if (str.length() > 10) {
                    GameCanvas.drawLabel(graphics, str, 65, 232, 104, 7, 1, 0);
                } else {
                    drawTextWidth(graphics, str, 169, 232, 0, 4, 1);
                }
                str = GameCanvas.describeCityAction(items[scrollY]);
                if (str.length() > 10) {
                    GameCanvas.drawLabel(graphics, str, 203, 232, 104, 7, 1, 1);
                } else {
                    drawTextWidth(graphics, str, 309, 232, 0, 4, 1);
                }
            }
        }
        countTable = groupSizes;
        GameCanvas.panels[2].drawFrame(graphics, 23 + 1, 62, 106 + 30 + 60, 0);
        GameCanvas.panels[2].drawFrame(graphics, 23, 62, 90, 0);
        Painter.drawLine(graphics, 5, 76, 315, 76);
        graphics.setColor(4079167);
        if (soundEnabled) {
            int slot = keyRepeatCount << 2;
            // Draws the visible grid slots, from rowOffset * 4 up to (rowOffset + 2) * 4 and
            // capped by the group size. With rowOffset 1 and 10 items that is slots 4 to 9.
            while (slot < keyRepeatCount + 2 << 2 && slot < groupSizes[selectorIndex]) {
                short item = items[slot];
                int row = slot / 4 - keyRepeatCount;
                int col = slot % 4;
                drawCells(graphics, item, 5 + col * 36, 120 + row * 33);
                drawTextWidth(graphics, getItemName(item), 5 + col * 36, 120 + row * 33 + 16 + 1, 0, 1, 0);
                if (maxMoney <= 0) {
                    drawFrame(graphics, 5 + col * 36, 120 + row * 33);
                }
                slot++;
            }
        }
        Painter.setClip(graphics, 0, 0, 320, 240);
        // lastCursor2 was updated during input, so this returns only when input moved the cursor
        // after that update. The highlight is then drawn on the next frame.
        if (GameCanvas.scoreLeft != lastKey) {
            return;
        }
        // The highlight color alternates between two colors on odd and even frames to make it
        // blink.
        graphics.setColor(frameCounter % 2 == 1 ? 16750899 : 16777215);
        int tabOffset;
        int row;
        int col;
        // In tab mode the highlighted tab is drawn with frame 77 plus the cursor, and its position
        // is kept in animOffset.
        if (scrollSpeed % 2 == 0) {
            keyPressCount = (GameCanvas.scoreLeft - nameCursor) % 4;
            GameCanvas.panels[2].drawFrame(graphics, 77 + GameCanvas.scoreLeft, 58 + 8 + (GameCanvas.scoreLeft - nameCursor) % 4 * 53, 35 + 2, 0, 0, 0);
        } else {
            // In grid mode the tab remembered in animOffset stays highlighted while the slot
            // cursor is drawn over the grid.
            graphics.setColor(16777215);
            tabOffset = keyPressCount % 4;
            row = GameCanvas.scoreLeft / 4 - keyRepeatCount;
            col = GameCanvas.scoreLeft % 4;
            Painter.invalidate(0, 0, 320, 240);
            graphics.setColor(frameCounter % 2 == 1 ? 16750899 : 16777215);
            GameCanvas.panels[2].drawFrame(graphics, 77 + 1 + (tabOffset + nameCursor - 1), 58 + 8 + (tabOffset + nameCursor - nameCursor) % 4 * 53, 35 + 2, 0, 0, 0);
            if (maxMoney <= 0) {
                Painter.drawCursor(graphics, 5 + col % 4 * 36, 120 + row * 33, 21, 14, true);
            }
        }
        // Each screen state shows its own help message, and state 51 also switches message by
        // mode.
        if (maxMoney <= 0) {
            if (screenState == 51) {
                if (scrollSpeed == 0) {
                    drawMessage(924);
                } else {
                    drawMessage(926);
                }
            } else if (screenState == 53) {
                drawMessage(926);
            } else if (screenState == 1048579) {
                drawMessage(943);
            } else if (screenState == 131 || screenState == 132) {
                drawMessage(1088);
            } else {
                drawMessage(927);
            }
        }
        // Clearing this means the panel and grid are redrawn again only after the next change.
        soundEnabled = false;
    }

    /**
     * Draws and drives menu screens: a scrolling strip of team, pair and extra entries with a cursor,
     * a team strength rating, a yes/no dialog that commits the chosen leader or finishes a swap, and
     * menu entries drawn with matching icons. drawItemList reads the keys and touch each frame, moves
     * selectedIndex and, only after a change, loads the chosen team into GameCanvas state.
     * updateConfirmDialog moves confirmStep through its steps; at step 5 it sets up the leader, fills
     * the default pair through pickDefaultPair and commits the match. All state is static and shared
     * across frames, so each method expects to be called once per frame and picks up where the
     * previous frame left off.
     */

   /**
    * Draws the team and pair entries of the list, handles the cursor and loads the selected team.
    */
   private static void drawItemList() {
      // In state 4194306 this collects, in drawing order, the frame id of each entry drawn; the
      // cursor later reads order[selectedIndex] and adds 23. That state has at most four entries,
      // so four slots are enough.
      int[] order = new int[4];
      int selectableStart = 0;
      // Default strip: 13 team, 8 pair and 1 extra entry, 22 in all.
      int teamEntries = 13;
      int pairEntries = 8;
      int extraEntries = 1;
      // State 4194306 shows only one team and one pair entry, and drops the extra entry when there
      // is no bonus entry.
      if(screenState == 4194306) {
         teamEntries = 1;
         pairEntries = 1;
         if(!GameCanvas.hasBonusEntry) {
            extraEntries = 0;
         }
      }
      int entryCount = teamEntries + pairEntries + extraEntries;
      // Both of these states get one more entry; for example 4194306 with a bonus entry has 1 + 1
      // + 1 + 1 = 4 entries, and 3 without one.
      if(screenState == 4194306 || screenState == 4194307) {
         entryCount++;
      }
      if(screenState == 4194304 || screenState == 4194307) {
         // lastArrow records which 30-pixel arrow the pointer is over, 0 for the left one at x 14
         // and 1 for the right one at x 280; hovered arrows use frames 52 and 53 instead of 50 and
         // 51.
         if(GameCanvas.isPointerIn(14, 59, 30, 30, false)) {
            GameCanvas.lastArrow = 0;
         } else if(GameCanvas.isPointerIn(280, 59, 30, 30, false)) {
            GameCanvas.lastArrow = 1;
         }
         Painter.invalidate(14, 59, 320, 30);
         if(GameCanvas.isPointerIn(14, 59, 30, 30, false)) {
            GameCanvas.panels[2].drawFrame(GameCanvas.graphics, 52, 14, 59, 0, 0, 0);
         } else {
            GameCanvas.panels[2].drawFrame(GameCanvas.graphics, 50, 14, 59, 0, 0, 0);
         }
         if(GameCanvas.isPointerIn(280, 59, 30, 30, false)) {
            GameCanvas.panels[2].drawFrame(GameCanvas.graphics, 53, 280, 59, 0, 0, 0);
         } else {
            GameCanvas.panels[2].drawFrame(GameCanvas.graphics, 51, 280, 59, 0, 0, 0);
         }
      }
      if(screenState == 4194306) {
         if(screenState != 4194306) {
            GameCanvas.panels[5].drawFrame(GameCanvas.graphics, 29, 14, 59, 0, 0, 0);
         }
         if(screenState != 4194306) {
            GameCanvas.panels[5].drawFrame(GameCanvas.graphics, 30, 280, 59, 0, 0, 0);
         }
      }
      GameCanvas.graphics.setColor(-1118486);
      // Boxes frame the left end when the first entry is selected and the right end when the last
      // one is.
      if(selectedIndex == 0) {
         Painter.drawRect(GameCanvas.graphics, 14, 59, 42, 26);
      }
      if(selectedIndex + 1 == entryCount) {
         Painter.drawRect(GameCanvas.graphics, 272, 59, 43, 26);
      }
      // at most four entries are visible, starting at the scroll offset
      for(int i = scrollOffset2; i < scrollOffset2 + 4 && i < entryCount; i++) {
         if(i < teamEntries) {
            // Team entries use frame 54 + i; columns are 53 pixels apart from x 66, so i = 5 with
            // offset 4 is drawn in column 1 at x 119.
            int frameId = i + 54;
            GameCanvas.panels[2].drawFrame(GameCanvas.graphics, frameId, 66 + (i - scrollOffset2) % 4 * 53, 52, 0, 0, 0);
            if(screenState == 4194306) {
               order[selectableStart] = frameId;
               selectableStart++;
            }
         } else {
            // Pair entries use frame 67 plus their pair index. With a single pair entry, the entry
            // at teamEntries keeps frame 67 and later entries show the current team's pair frame,
            // for example team 7 gives 3 + 1 + 67 = 71; an entry past the counted ones gets frame
            // 76 when extraEntries is set.
            int squadIndex = i - teamEntries + 67;
            if(pairEntries == 1 && i - teamEntries > 0) {
               if(extraEntries != 0 && i >= teamEntries + pairEntries + extraEntries) {
                  squadIndex = 76;
               } else {
                  squadIndex = (GameCanvas.currentCard >= 10?GameCanvas.currentCard - 5:GameCanvas.currentCard / 2) + 1 + 67;
               }
            }
            int widen;
            // With fewer than three counted entries (1 + 1 + 0 without a bonus entry) the columns
            // widen by 26 to 79 pixels, which matches the three-column touch grid below.
            if(screenState == 4194306 && teamEntries + pairEntries + extraEntries < 3) {
               widen = 26;
            } else {
               widen = 0;
            }
            GameCanvas.panels[2].drawFrame(GameCanvas.graphics, squadIndex, 66 + (i - scrollOffset2) % 4 * (widen + 53), 52, 0, 0, 0);
            if(screenState == 4194306) {
               order[selectableStart] = squadIndex;
               selectableStart++;
            }
         }
      }
      if(GameCanvas.shownTeam >= 0) {
         GameCanvas.drawTextWidth(GameCanvas.graphics, GameCanvas.teamNames[GameCanvas.shownTeam] + " ", 160, 34, 0, 2, 2);
      }
      // Header text: text 218 for the entry after the teams, text 220 past the pairs, and text 115
      // plus the pair index for pairs. For example, with 13 team entries, selectedIndex 16 gives
      // title 2, which is text 117; a single-team list uses the current team's pair index instead.
      if(selectedIndex == teamEntries) {
         GameCanvas.drawTextWidth(GameCanvas.graphics, GameCanvas.getString(218), 160, 34, 0, 2, 2);
      } else if(selectedIndex > teamEntries) {
         if(selectedIndex > teamEntries + pairEntries) {
            GameCanvas.drawTextWidth(GameCanvas.graphics, GameCanvas.getString(220), 160, 34, 0, 2, 2);
         } else {
            int title = teamEntries == 1?(GameCanvas.currentCard >= 10?GameCanvas.currentCard - 5:GameCanvas.currentCard / 2):selectedIndex - teamEntries - 1;
            GameCanvas.drawTextWidth(GameCanvas.graphics, GameCanvas.getString(115 + title), 160, 34, 0, 2, 2);
         }
      }
      if(screenState == 4194306) {
         if(teamEntries + pairEntries + extraEntries < 3) {
            // The grid cell size and column count must match the column spacing used for drawing,
            // or taps would select the wrong entry.
            GameCanvas.touchedIndex = GameCanvas.pickGridCell(58, 56, 79, 33, 79, 33, -1, 3, 3);
         } else {
            GameCanvas.touchedIndex = GameCanvas.pickGridCell(58, 56, 53, 33, 53, 33, -1, 4, 4);
         }
      } else {
         GameCanvas.touchedIndex = GameCanvas.pickGridCell(58, 56, 53, 33, 53, 33, -1, 4, 4);
      }
      if(GameCanvas.touchedIndex >= 0) {
         // Grid cells count from the first visible column, so the offset turns a cell into a list
         // index.
         GameCanvas.touchedIndex = GameCanvas.touchedIndex + scrollOffset2;
      }
      // Tapping a different entry selects it, asks for a reload through hasSelection, restarts
      // text scrolling and unlocks phase3.
      if(GameCanvas.touchedIndex >= 0 && selectedIndex != GameCanvas.touchedIndex) {
         selectedIndex = GameCanvas.touchedIndex;
         hintsEnabled = true;
         GameCanvas.scrollPos = 0;
         GameCanvas.scrollTick = 0;
         recordTotal = 0;
      }
      // the cursor blinks unless it is fixed
      if(!drawBackground && recordTotal == 1 || drawBackground) {
         GameCanvas.graphics.setColor(16777215);
      } else {
         // On odd frames the cursor switches to the second color, which makes it blink.
         GameCanvas.graphics.setColor(GameCanvas.frameCounter % 2 == 1?16750899:16777215);
      }
      if(screenState == 4194306) {
         int widen;
         if(teamEntries + pairEntries + extraEntries < 3) {
            widen = 26;
         } else {
            widen = 0;
         }
         // The highlighted frame is the drawn entry's frame plus 23 in state 4194306, and 77 +
         // selectedIndex otherwise.
         GameCanvas.panels[2].drawFrame(GameCanvas.graphics, order[selectedIndex] + 23, 66 + (selectedIndex - scrollOffset2) % 4 * (widen + 53), 52, 0, 0, 0);
      } else {
         int frameId = 77 + selectedIndex;
         GameCanvas.panels[2].drawFrame(GameCanvas.graphics, frameId, 66 + (selectedIndex - scrollOffset2) % 4 * 53, 52, 0, 0, 0);
      }
      // While locked, the cursor is drawn but keys and reloading are skipped.
      if(recordTotal == 1) {
         return;
      }
      if(recordTotal == 2) {
         recordTotal = 0;
      }
      // Blocks confirming when the previous zone was 3 and progress, chapter times 8 plus stage,
      // is past 40, or is exactly 40 with the stage cleared; for example chapter 5 stage 0 gives
      // 40.
      boolean active = activeMode == 3 && ((GameCanvas.curMonth << 3) + GameCanvas.dialogState > 40 || (GameCanvas.curMonth << 3) + GameCanvas.dialogState == 40 && GameCanvas.stageCleared);
      // Keys 4 and 64 move right and left, clamped to the list ends; a reload is asked for only
      // when the index actually changed. Keys 1 and 16 only reset key repeat.
      if(GameCanvas.handleEvent(4)) {
         GameCanvas.keyRepeatCount = 0;
         lastSlotIndex = 1;
         selectedIndex++;
         dirtyFlags |= 8;
         if(selectedIndex >= entryCount) {
            selectedIndex = entryCount - 1;
         } else {
            hintsEnabled = true;
            GameCanvas.scrollPos = 0;
            GameCanvas.scrollTick = 0;
         }
      } else if(GameCanvas.handleEvent(64)) {
         GameCanvas.keyRepeatCount = 0;
         lastSlotIndex = 1;
         selectedIndex--;
         dirtyFlags |= 8;
         if(selectedIndex < 0) {
            selectedIndex = 0;
         } else {
            hintsEnabled = true;
            GameCanvas.scrollPos = 0;
            GameCanvas.scrollTick = 0;
         }
      } else if(GameCanvas.handleEvent(1)) {
         GameCanvas.keyRepeatCount = 0;
      } else if(GameCanvas.handleEvent(16)) {
         GameCanvas.keyRepeatCount = 0;
      } else if(GameCanvas.handleEvent(8448) && screenState != 4194304) {
         dirtyFlags |= 8;
         if((!active || screenState == 4194306)
               && (screenState == 4194306 && selectedIndex <= teamEntries + pairEntries || screenState == 4194304 && (selectedIndex < teamEntries + 1 || selectedIndex > teamEntries + pairEntries))
               && recordTotal == 0) {
            recordTotal = 3;
            GameCanvas.confirmPending = true;
         }
      }
      // For example, with 13 team and 8 pair entries: 0 to 12 are zone 1, 13 is zone 3, 14 to 21
      // are zone 2, and 22 or more are zone 4.
      activeMode = selectedIndex < teamEntries?1:(selectedIndex < teamEntries + 1?3:(selectedIndex > teamEntries + pairEntries?4:2));
      if(cacheEnabled || hintsEnabled) {
         GameCanvas.shownTeam = -1;
         if(selectedIndex < teamEntries) {
            // Both branches end with shownTeam equal to selectedIndex: 11 gives group 5 and 1 + 10
            // = 11, and 3 gives group -2 and 3.
            if(selectedIndex >= 10) {
               lineOffset = selectedIndex / 2;
               GameCanvas.shownTeam = selectedIndex % 2 + (lineOffset << 1);
            } else {
               lineOffset = selectedIndex - 5;
               GameCanvas.shownTeam = lineOffset + 5;
            }
            if(teamEntries == 1) {
               GameCanvas.shownTeam = GameCanvas.currentCard;
            }
            // The player's own team comes from preset 1 and is marked with 32. Other teams are
            // loaded and set up, with scanPositions run between the two setupTeam calls once
            // activeIndex is set.
            if(GameCanvas.currentCard == GameCanvas.shownTeam) {
               GameCanvas.chooseAction(false, 1);
               GameCanvas.copyRowValues(GameCanvas.teamSlots, GameCanvas.currentCard, false);
               GameCanvas.findValueIndex(32, GameCanvas.teamSlots);
               GameCanvas.isOwnTeam = true;
            } else {
               GameCanvas.isOwnTeam = false;
               GameCanvas.setLayout(GameCanvas.shownTeam, true, false);
               GameCanvas.loadSlot(false, GameCanvas.shownTeam, false);
               GameCanvas.activeIndex = GameCanvas.shownTeam;
               replayTurns(false);
               GameCanvas.loadSlot(false, GameCanvas.activeIndex, true);
            }
         } else if(selectedIndex > teamEntries && selectedIndex <= teamEntries + pairEntries) {
            // A pair is the player's own when it matches currentTeam / 2 for teams below 10, or
            // currentTeam - 5 from 10 up; for example team 7 gives pair 3 and team 12 gives pair
            // 7.
            if(GameCanvas.currentCard >> 1 == selectedIndex - 1 - teamEntries && GameCanvas.currentCard < 10 || GameCanvas.currentCard - 5 == selectedIndex - 1 - teamEntries && GameCanvas.currentCard >= 10) {
               GameCanvas.isOwnTeam = true;
               if(GameCanvas.usePresetPair) {
                  GameCanvas.chooseAction(false, 2);
               } else {
                  GameCanvas.clearScoreTable();
                  if(GameCanvas.currentCard < 10) {
                     GameCanvas.copyRowValues(GameCanvas.teamSlots, GameCanvas.currentCard >> 1, false);
                  } else {
                     GameCanvas.copyRowValues(GameCanvas.teamSlots, GameCanvas.currentCard - 5, false);
                  }
               }
            } else {
               GameCanvas.isOwnTeam = false;
               // Each pair keeps 16 slots in pairSlots starting at pair index times 16.
               for(int j = 0; j < 16; j++) {
                  GameCanvas.teamSlots[j] = GameCanvas.pairSlots[(selectedIndex - 1 - teamEntries << 4) + j];
               }
               GameCanvas.activeIndex = selectedIndex - 1 - teamEntries;
               // From progress 9 onward the pair's full team is loaded: id pair * 2 when that is
               // below 10, otherwise pair - 5 + 10. For example pair 3 gives 6 and pair 6 gives
               // 11. Before that, only the pair roster is loaded.
               if((GameCanvas.curMonth << 3) + GameCanvas.dialogState >= 9) {
                  GameCanvas.setLayout(GameCanvas.activeIndex << 1 < 10?GameCanvas.activeIndex << 1:GameCanvas.activeIndex - 5 + 10, true, false);
                  GameCanvas.loadSlot(true, selectedIndex - 1 - teamEntries, false);
                  replayTurns(true);
                  GameCanvas.loadSlot(true, GameCanvas.activeIndex, true);
               } else {
                  GameCanvas.clearScoreTable();
                  GameCanvas.copyRowValues(GameCanvas.teamSlots, GameCanvas.activeIndex, false);
               }
            }
         } else if(selectedIndex > teamEntries + pairEntries) {
            GameCanvas.setScreenState(4, 0);
         } else {
            GameCanvas.isOwnTeam = GameCanvas.teamFlags[2] != -2;
            if(GameCanvas.usePresetAll) {
               GameCanvas.chooseAction(false, 3);
            } else {
               GameCanvas.clearScoreTable();
               GameCanvas.copyRowValues(GameCanvas.teamSlots, 8, false);
            }
            GameCanvas.findValueIndex(32, GameCanvas.teamSlots);
         }
         // In state 4194306 a selection rebuilds the stage for the chosen zone right away, loading
         // the current team first except for zone 3. Zone 4 instead opens screen 4 with the
         // current team's pair index.
         if(screenState == 4194306) {
            if(activeMode != 4) {
               if(activeMode != 3) {
                  GameCanvas.setLayout(GameCanvas.currentCard, true, true);
               }
               GameCanvas.decodeBlock(GameCanvas.curMonth, GameCanvas.currentCard, false, false);
               GameCanvas.boardMode = 0;
               GameCanvas.rowsLeft = 0;
               changeRound(true, (GameCanvas.curMonth << 3) + GameCanvas.dialogState + 1, activeMode, true);
               drawBackground = false;
            } else {
               GameCanvas.setScreenState(4, GameCanvas.currentCard >= 10?GameCanvas.currentCard - 5:GameCanvas.currentCard / 2);
               GameCanvas.pendingScreen = false;
            }
         }
         cacheEnabled = false;
         hintsEnabled = false;
      }
   }

   /**
    * Rates a team from 1 to 7 by the summed first two stats of its members.
    */
   private static int computeFloor(short team) {
      int sum = 0;
      for(int i = 0; i < GameCanvas.countRowItems(team); i++) {
         int unitId;
         // Empty slots (-1) and ids with the top bit set are skipped, and each stat is cut to 7
         // bits, so each member adds 0 to 254.
         if((unitId = GameCanvas.getCellId(team, i)) != -1 && (unitId & 0x8000) == 0) {
            sum += (GameCanvas.getCellStat(unitId, 0) & 0x7f) + (GameCanvas.getCellStat(unitId, 1) & 0x7f);
         }
      }
      // Bands are 150 wide: below 2300 is 1, 2300 to 2449 is 2, and so on up to 2900 to 3049 at 6,
      // and 3050 or more is 7. For example a sum of 2600 gives 300 / 150 + 2 = 4.
      if(sum < 2300) {
         return 1;
      } else if(sum >= 3050) {
         return 7;
      } else {
         return ((sum - 2300) / 150) + 2;
      }
   }

   /**
    * Returns the text describing the rating of a team.
    */
   private static String describeBattleFloor(short team) {
      int band = computeFloor(team);
      String label = "";
      // computeFloor only returns 1 to 7, and bands 1 to 3 share one text.
      switch(band) {
      case 1:
      case 2:
      case 3:
         label = GameCanvas.getString(491);
         break;
      case 4:
         label = GameCanvas.getString(242);
         break;
      case 5:
         label = GameCanvas.getString(243);
         break;
      case 6:
         label = GameCanvas.getString(244);
         break;
      case 7:
         label = GameCanvas.getString(492);
         break;
      default:
         break;
      }
      return label;
   }

   /**
    * Fills the match slots 1 and 6 with members of the current team and its partner.
    */
   private static void pickDefaultPair() {
      // Pairs teams by their low bit: team 6 gives even 6 and odd 7. Teams 10 and up use
      // themselves for both.
      int odd = (GameCanvas.currentCard >> 1 << 1) + 1;
      int even = GameCanvas.currentCard >> 1 << 1;
      if(GameCanvas.currentCard >= 10) {
         odd = GameCanvas.currentCard;
         even = GameCanvas.currentCard;
      }
      GameCanvas.copyRowValues(GameCanvas.rosterBuffer, odd, false);
      // The first pick is the last member within teamBounds[odd]; if that is the leader, the
      // member before it is used.
      short firstBeast = GameCanvas.rosterBuffer[GameCanvas.groupSizes[odd] - 1];
      if(firstBeast == GameCanvas.emptyCode) {
         firstBeast = GameCanvas.rosterBuffer[GameCanvas.groupSizes[odd] - 2];
      }
      GameCanvas.slotFlags[1] = firstBeast;
      int beastId;
      // draw again until neither the first pick nor the leader comes up
      for(int roll = GameCanvas.randomRange(0, GameCanvas.groupSizes[odd] - 1); (beastId = GameCanvas.groupSizes[even] + roll) == firstBeast || beastId == GameCanvas.emptyCode; roll = GameCanvas.randomRange(0, GameCanvas.groupSizes[odd])) {
         ;
      }
      GameCanvas.slotFlags[6] = (short)beastId;
      // Both slots are filled before the match is committed.
      GameCanvas.syncSaveSlot(true);
   }

   /**
    * Runs the yes/no dialog that confirms the chosen leader or swap.
    */
   private static void updateConfirmDialog() {
      // The team is prepared every frame while the dialog is idle.
      if(maxMoney <= 0) {
         updateItemMenu(GameCanvas.teamSlots);
      }
      // These two early returns skip a frame while skipFrames counts down.
      if(scrollSpeed == 3) {
         scrollSpeed = 1;
         return;
      }
      if(scrollSpeed == 2) {
         scrollSpeed = 0;
         return;
      }
      GameCanvas.touchedIndex = -1;
      if(maxMoney > 0) {
         // Step 4 means row 0 (yes) is highlighted, and steps 1 and 3 mean row 1; the message
         // depends on swap mode.
         if(maxMoney == 1 || maxMoney == 3) {
            gameSpeed = 1;
         }
         if(maxMoney == 4) {
            gameSpeed = 0;
         }
         if(!GameCanvas.swapMode) {
            showMessage(10000, 3, 2);
         } else {
            showMessage(681, 3, 2);
         }
         // Tapping row 0 gives step 4 and row 1 gives step 3; the touch release below then
         // advances the step in the same frame.
         if((GameCanvas.touchedIndex = GameCanvas.pickDialogButton(193, 120, 14, 120, GameCanvas.rowHeight, 40)) >= 0 && gameSpeed != GameCanvas.touchedIndex) {
            gameSpeed = GameCanvas.touchedIndex;
            maxMoney = gameSpeed == 0?4:3;
         }
      }
      // In swap mode, confirming is refused while the selected slot holds the leader.
      if((GameCanvas.handleEvent(8448) || GameCanvas.touchedIndex >= 0 && GameCanvas.pointerReleased)
            && (!GameCanvas.swapMode || GameCanvas.teamSlots[scrollY] != GameCanvas.emptyCode)) {
         if(GameCanvas.handleEvent(256) || !confirmQuit || GameCanvas.touchedIndex >= 0 && GameCanvas.pointerReleased) {
            maxMoney++;
         }
         // Tracing key 256: from step 4 a press reaches 5 and commits; from steps 1 or 3 it
         // reaches 2 or 4 and the dialog is dismissed below.
         if(maxMoney == 1) {
            String name = "`" + GameCanvas.getCellName(GameCanvas.teamSlots[scrollY]) + "`";
            statusText3 = GameCanvas.replaceTokens(GameCanvas.getString(493), "KEY_TEAM", name, "", "");
         }
         if(maxMoney == 5 && (GameCanvas.handleEvent(256) || GameCanvas.touchedIndex >= 0 && GameCanvas.pointerReleased)) {
            statusText3 = "";
            if(GameCanvas.swapMode) {
               // A swap writes the chosen member into the swap team's block of eight match slots,
               // then reloads the team.
               GameCanvas.slotFlags[GameCanvas.pickedEntry + (GameCanvas.swapTeam << 3)] = GameCanvas.teamSlots[GameCanvas.leaderSlot];
               GameCanvas.swapMode = false;
               GameCanvas.setLayout(GameCanvas.levelA, true, false);
               onCommand(2051);
               return;
            }
            int slot = scrollY;
            GameCanvas.leaderSlot = slot;
            GameCanvas.focusSlot = slot;
            GameCanvas.cursorSlot = slot;
            GameCanvas.emptyCode = GameCanvas.teamSlots[GameCanvas.focusSlot];
            // unitData holds ten values per unit from offset 26; this reads the last one for the
            // leader.
            int dataIndex = 26 + 10 * GameCanvas.emptyCode + 9;
            GameCanvas.leaderClass = GameCanvas.cityRecords[dataIndex];
            int stat;
            // Low stat bytes below 60 are raised by 256 before squaring: 50 becomes 306, giving
            // 93636, while 200 gives 40000.
            if((stat = GameCanvas.readStatByte(GameCanvas.teamSlots[GameCanvas.leaderSlot]) & 0xff) < 60) {
               stat += 256;
            }
            stageIndex = stat * stat;
            populationTotal = GameCanvas.ratingOf(GameCanvas.teamSlots[GameCanvas.leaderSlot]);
            GameCanvas.resetBattle();
            int focus = GameCanvas.focusSlot;
            byte[] record = new byte[GameCanvas.columnCount];
            System.arraycopy(GameCanvas.bitmapData, focus * GameCanvas.columnCount, record, 0, GameCanvas.columnCount);
            // Stages 1 and 0 are set up before the default pair is picked and the match is
            // committed.
            GameCanvas.decodeBlock(1, GameCanvas.levelA, false, false);
            GameCanvas.decodeBlock(0, GameCanvas.levelA, false, false);
            pickDefaultPair();
            GameCanvas.balance = 0;
            // For each leader member, value 3 is set to 2012 plus the low three bits of its first
            // unitInfo entry minus yearOffset. Its hp is stored per position and added to totalHp.
            for(int pos = 0; pos < GameCanvas.countRowItems(GameCanvas.emptyCode); pos++) {
               int beastId = GameCanvas.getCellId(GameCanvas.emptyCode, pos);
               GameCanvas.setCellStat(beastId, 3, 2012 + (GameCanvas.cityRecords[beastId * 5] & 7) - GameCanvas.currentYear);
               int deltaHp = GameCanvas.getTileValue(GameCanvas.grid[GameCanvas.emptyCode][pos], -1);
               GameCanvas.cellOrder[pos] = deltaHp;
               GameCanvas.balance += deltaHp;
            }
            GameCanvas.loadStats();
            GameCanvas.syncSaveSlot(true);
            syncRecords(true);
            onCommand(43);
            scrollSpeed = 0;
            maxMoney = 0;
         } else if(maxMoney != 1 && (GameCanvas.handleEvent(256) || GameCanvas.touchedIndex >= 0 && GameCanvas.pointerReleased)) {
            Painter.markAllDirty();
            maxMoney = 0;
            nationChoice = 0;
         }
         inputConsumed = true;
      } else if(maxMoney == 0 && scrollSpeed == 0 && GameCanvas.handleEvent(4096)) {
         if(GameCanvas.swapMode) {
            onCommand(2051);
            GameCanvas.swapMode = false;
         } else if(!promptVisible) {
            onCommand(34);
         } else {
            promptVisible = false;
            onCommand(32);
            holdFlag = false;
         }
         GameCanvas.leaderSlot = 0;
      }
      if(maxMoney > 0) {
         // Key 64 moves the highlight to row 0 (step 4) and ends the frame; key 4 moves it back to
         // row 1 (step 3).
         if(GameCanvas.handleEvent(64)) {
            if(maxMoney == 3 || maxMoney == 1) {
               maxMoney = 4;
               return;
            }
         } else if(GameCanvas.handleEvent(4) && maxMoney == 4) {
            maxMoney = 3;
         }
      }
   }

   /**
    * Selected entries get background style 1 and others style 2.
    */
   static void drawMenuItem(String label, int x, int y, boolean selected) {
      if(selected) {
         drawMenuItemStyled(label, x, y, selected, 1);
         return;
      }
      drawMenuItemStyled(label, x, y, selected, 2);
   }

   /**
    * Draws a menu entry with its background, the icon matching its text and the text itself.
    */
   private static void drawMenuItemStyled(String label, int x, int y, boolean selected, int style) {
      // The background sits 5 pixels above the text's y.
      GameCanvas.panels[5].drawFrame(GameCanvas.graphics, style == 1 ? 101 : 100, x, y - 5, 0, 0, 0);
      // Matched without regard to case, so the setting is added whatever case the label uses.
      if(label.toUpperCase().equals(GameCanvas.getString(481).toUpperCase())) {
         label = label + " (" + GameCanvas.getString(daysInMonth[GameCanvas.adjustTable[0]]) + ")";
      }
      // State 1037 draws icons 3 pixels lower and always puts the text 70 pixels right.
      if(screenState == 1037) {
         if(label.equals(GameCanvas.getString(98))) {
            GameCanvas.panels[9].drawFrame(GameCanvas.graphics, 11, x, y + 3, 0, 0, 0);
         }
         if(label.equals(GameCanvas.getString(100))) {
            GameCanvas.panels[9].drawFrame(GameCanvas.graphics, 14, x, y + 3, 0, 0, 0);
         }
         if(label.equals(GameCanvas.getString(101))) {
            GameCanvas.panels[9].drawFrame(GameCanvas.graphics, 12, x, y + 3, 0, 0, 0);
         }
         if(label.equals(GameCanvas.getString(102))) {
            GameCanvas.panels[9].drawFrame(GameCanvas.graphics, 13, x, y + 3, 0, 0, 0);
         }
         if(screenState == 1037) {
            GameCanvas.drawTextWidth(GameCanvas.graphics, label, x + 70, y + 5, 0, 2, selected?1:0);
            return;
         }
         GameCanvas.drawTextWidth(GameCanvas.graphics, label, x + 70, y + 5, 0, 2, selected?1:0);
         return;
      }
      // State 512 draws the text first, at 65 pixels right, then an icon for three labels.
      if(screenState == 512) {
         GameCanvas.drawTextWidth(GameCanvas.graphics, label, x + 65, y + 5, 0, 2, selected?1:0);
         if(label.equals(GameCanvas.getString(479))) {
            GameCanvas.panels[9].drawFrame(GameCanvas.graphics, 21, x, y - 2, 0, 0, 0);
         }
         if(label.equals(GameCanvas.getString(478))) {
            GameCanvas.panels[9].drawFrame(GameCanvas.graphics, 20, x, y - 2, 0, 0, 0);
         }
         if(label.equals(GameCanvas.getString(483))) {
            GameCanvas.panels[9].drawFrame(GameCanvas.graphics, 23, x, y - 2, 0, 0, 0);
            return;
         }
      } else {
         // State 16384 draws text only, with style argument 4.
         if(screenState == 16384) {
            GameCanvas.drawTextWidth(GameCanvas.graphics, label, x + 65, y + 5, 0, 4, selected?1:0);
            return;
         }
         if(label.equals(GameCanvas.getString(77))) {
            GameCanvas.panels[9].drawFrame(GameCanvas.graphics, 0, x, y - 2, 0, 0, 0);
         }
         if(label.equals(GameCanvas.getString(80))) {
            GameCanvas.panels[9].drawFrame(GameCanvas.graphics, 1, x, y - 2, 0, 0, 0);
         }
         if(label.equals(GameCanvas.getString(81))) {
            GameCanvas.panels[9].drawFrame(GameCanvas.graphics, 2, x, y - 2, 0, 0, 0);
         }
         if(label.equals(GameCanvas.getString(816))) {
            GameCanvas.panels[9].drawFrame(GameCanvas.graphics, 4, x, y - 2, 0, 0, 0);
         }
         if(label.equals(GameCanvas.getString(877))) {
            GameCanvas.panels[9].drawFrame(GameCanvas.graphics, 26, x, y + 3, 0, 0, 0);
         }
         if(label.equals(GameCanvas.getString(477))) {
            GameCanvas.panels[9].drawFrame(GameCanvas.graphics, 27, x, y + 3, 0, 0, 0);
         }
         if(label.equals(GameCanvas.getString(478))) {
            GameCanvas.panels[9].drawFrame(GameCanvas.graphics, 20, x, y - 2, 0, 0, 0);
         }
         // Label 484 takes precedence; otherwise any label containing text 479 gets icon 22.
         if(label.equals(GameCanvas.getString(484))) {
            GameCanvas.panels[9].drawFrame(GameCanvas.graphics, 29, x - 2, y + 3, 0, 0, 0);
         } else if(label.indexOf(GameCanvas.getString(479)) != -1) {
            GameCanvas.panels[9].drawFrame(GameCanvas.graphics, 22, x, y - 2, 0, 0, 0);
         }
         if(label.equals(GameCanvas.getString(485))) {
            GameCanvas.panels[9].drawFrame(GameCanvas.graphics, 28, x, y - 2, 0, 0, 0);
         }
         if(label.equals(GameCanvas.getString(486))) {
            GameCanvas.panels[9].drawFrame(GameCanvas.graphics, 25, x, y - 2, 0, 0, 0);
         }
         if(label.equals(GameCanvas.getString(476))) {
            GameCanvas.panels[9].drawFrame(GameCanvas.graphics, 24, x, y - 2, 0, 0, 0);
         }
         if(label.equals(GameCanvas.getString(106))) {
            GameCanvas.panels[9].drawFrame(GameCanvas.graphics, 5, x, y - 2, 0, 0, 0);
         }
         if(label.equals(GameCanvas.getString(110))) {
            GameCanvas.panels[9].drawFrame(GameCanvas.graphics, 7, x, y - 2, 0, 0, 0);
         }
         if(label.equals(GameCanvas.getString(111))) {
            GameCanvas.panels[9].drawFrame(GameCanvas.graphics, 10, x, y - 2, 0, 0, 0);
         }
         if(label.equals(GameCanvas.getString(982))) {
            GameCanvas.panels[9].drawFrame(GameCanvas.graphics, 32, x, y - 2, 0, 0, 0);
         }
         // Labels ending in a parenthesis, such as the setting label built above, are cut to nine
         // characters after their icon is matched.
         if(label.endsWith(")")) {
            label = label.substring(0, 9);
         }
         // The text offset from x is 64 for label 1072, 65 in state 2055, 63 in state 513 and 70
         // otherwise.
         if(label.equals(GameCanvas.getString(1072))) {
            GameCanvas.drawTextWidth(GameCanvas.graphics, label, x + 70 - 6, y + 5, 0, 2, selected?1:0);
            return;
         }
         if(screenState == 2055) {
            GameCanvas.drawTextWidth(GameCanvas.graphics, label, x + 70 - 5, y + 5, 0, 2, selected?1:0);
            return;
         }
         if(screenState == 513) {
            GameCanvas.drawTextWidth(GameCanvas.graphics, label, x + 70 - 7, y + 5, 0, 2, selected?1:0);
            return;
         }
         GameCanvas.drawTextWidth(GameCanvas.graphics, label, x + 70, y + 5, 0, 2, selected?1:0);
      }
   }

   /**
    * Frame 101 marks the selected button and 100 the others; the label is drawn 65 pixels right
    * and 10 pixels down.
    */
   static void drawMenuButton(String label, int x, int y, boolean selected) {
      if(selected) {
         GameCanvas.panels[5].drawFrame(GameCanvas.graphics, 101, x, y, 0, 0, 0);
      } else {
         GameCanvas.panels[5].drawFrame(GameCanvas.graphics, 100, x, y, 0, 0, 0);
      }
      GameCanvas.drawTextWidth(GameCanvas.graphics, label, x + 65, y + 5 + 5, 0, 2, selected?1:0);
   }

    /**
     * Draws a round-by-round schedule screen for one competition: a stage title with an optional leg
     * subtitle, a scrollable list of up to four matches, and arrows that step to the previous or next
     * round of the same competition. drawRoundScreen runs once per frame. It draws the list through
     * drawResultList, reads keys and touches, and then probes the neighbouring rounds with findRound
     * to decide which arrows to show. changeRound performs the actual move and rebuilds
     * GameCanvas.pairTeams, teamCount and results for the new round. Round slots number 96, in 12
     * blocks of 8, and walking them replays schedule state held in GameCanvas, so competition, stage,
     * roundIndex and roundPlayed are shared across all these methods together with the static
     * scrollOffset and arrowState.
     */

    // Draws one of the two navigation icons; the frame depends on the game mode.
    private static void drawArrowIcon(int x, int y, int direction) {
        // Only directions 1 and 2 draw anything. Mode 16384 shifts the frame 3 pixels left, and
        // modes 2055 and 1037 share their own frames, with direction 2 drawn 5 pixels higher.
        switch (direction) {
            case 1:
                if (screenState == 16384) {
                    GameCanvas.panels[5].drawFrame(GameCanvas.graphics, 52, x - 3, y, 0, 0, 0);
                    return;
                }
                if (screenState != 2055 && screenState != 1037) {
                    GameCanvas.panels[5].drawFrame(GameCanvas.graphics, 59, x, y, 0, 0, 0);
                    return;
                }
                GameCanvas.panels[5].drawFrame(GameCanvas.graphics, 71, x, y, 0, 0, 0);
                return;
            case 2:
                if (screenState == 16384) {
                    GameCanvas.panels[5].drawFrame(GameCanvas.graphics, 51, x - 3, y, 0, 0, 0);
                    return;
                }
                if (screenState != 2055 && screenState != 1037) {
                    GameCanvas.panels[5].drawFrame(GameCanvas.graphics, 72, x, y, 0, 0, 0);
                    break;
                }
                GameCanvas.panels[5].drawFrame(GameCanvas.graphics, 50, x, y - 5, 0, 0, 0);
                return;
            default:
                break;
        }
    }

    // Averages the values of the team's available players, scaled by 3/2.
    private static int averageRating(int team) {
        int count = 0;
        int skillSum = 0;
        int valueSum = 0;
        for (int slot = 0; slot < 28; slot++) {
            // A slot counts when it is not -1 and lacks the 0x8000 flag; its low 14 bits are the
            // player id passed to both lookups.
            if (GameCanvas.grid[team][slot] != -1 && (GameCanvas.grid[team][slot] & 0x8000) == 0) {
                skillSum += GameCanvas.getTileValue(GameCanvas.grid[team][slot] & 0x3fff, team);
                valueSum += GameLoader.computePrice(GameCanvas.grid[team][slot] & 0x3fff, false);
                count++;
            }
        }
        // Skill and value totals are added and then divided by the count before the 3/2 scaling,
        // so truncation comes first: skills 50 and 40 with values 30 and 20 give 140 / 2 = 70,
        // then 70 * 3 / 2 = 105.
        return (skillSum + valueSum) / count * 3 / 2;
    }

    /**
     * Draws up to four rows starting at scrollOffset, 15 pixels apart, with the left team's flag
     * at x 72 and name at x 67, the right team's at x 226 and 251, and a colon between them.
     * listType chooses how rows map to teams. When arrows are active and there are more than four
     * rows, it then draws scroll arrows and lets GameCanvas.snapCursor move scrollOffset.
     */
    private static void drawResultList(short[] teams, int rowCount, int listType, int y) {
        int top = y + 81;
        if (rowCount <= 0) {
            // rowCount 0 moves the rows down 7 pixels and -1 moves them down 14; any positive
            // count leaves them unshifted.
            popupY = (1 - rowCount) * 7;
        } else {
            popupY = 0;
        }
        int row = leftSoftkey;
        int pairIndex = leftSoftkey;
        // The bound scrollOffset + 4 limits drawing to four rows; every layout that runs out of
        // data falls through to the break at the end of the loop.
        while (row < leftSoftkey + 1 + 3) {
            if (popupX == listType) {
                // Each fixture takes four bytes: left index, right index, then the two numbers
                // shown either side of the colon, with the indices looked up in teams. A row is
                // drawn only while it lies inside the array, its first byte isn't -1 and row does
                // not exceed rowCount.
                if (row < GameCanvas.workBuffer.length >> 2 && GameCanvas.workBuffer[row << 2] != -1 && row <= rowCount) {
                    if (teams[GameCanvas.workBuffer[row << 2]] != GameCanvas.emptyCode || GameCanvas.frameCounter % 9 <= 8) {
                        GameCanvas.drawCells(GameCanvas.graphics, teams[GameCanvas.workBuffer[row << 2]], 72, popupY + top - -15 + 17 + (row - leftSoftkey) * 15);
                    }
                    if (teams[GameCanvas.workBuffer[(row << 2) + 1]] != GameCanvas.emptyCode || GameCanvas.frameCounter % 9 <= 8) {
                        GameCanvas.drawCells(GameCanvas.graphics, teams[GameCanvas.workBuffer[(row << 2) + 1]], 226, popupY + top - -15 + 17 + (row - leftSoftkey) * 15);
                    }
                    if (GameCanvas.workBuffer[(row << 2) + 2] <= GameCanvas.workBuffer[(row << 2) + 3]) {
                        byte[] fixtureData = GameCanvas.workBuffer;
                        byte[] fixtureCopy = GameCanvas.workBuffer;
                    }
                    GameCanvas.drawTextWidth(GameCanvas.graphics, GameCanvas.getCellName(teams[GameCanvas.workBuffer[(row << 2) + 1]]), 251, popupY + top - -18 + 17 + (row - leftSoftkey) * 15, 0, 1, 1);
                    GameCanvas.drawTextWidth(GameCanvas.graphics, GameCanvas.getCellName(teams[GameCanvas.workBuffer[row << 2]]), 67, popupY + top - -18 + 17 + (row - leftSoftkey) * 15, 0, 4, 1);
                    GameCanvas.drawTextWidth(GameCanvas.graphics, ":", 165, popupY + top - -18 + 17 + (row - leftSoftkey) * 15, 0, 2, 1);
                    GameCanvas.drawTextWidth(GameCanvas.graphics, new StringBuffer().append(GameCanvas.workBuffer[(row << 2) + 2]).append("").toString(), 155,
                            popupY + top - -18 + 17 + (row - leftSoftkey) * 15, 0, 2, 1);
                    GameCanvas.drawTextWidth(GameCanvas.graphics, new StringBuffer().append(GameCanvas.workBuffer[(row << 2) + 3]).append("").toString(), 175,
                            popupY + top - -18 + 17 + (row - leftSoftkey) * 15, 0, 2, 1);
                    row++;
                    continue;
                }
            } else if (rightSoftkey == listType) {
                // Pairings are indexed by slot. A -1 entry is skipped without using up a display
                // row, so row and pairIndex advance separately.
                if (pairIndex <= GameCanvas.cellFlags2.length - 1) {
                    if (GameCanvas.cellFlags2[pairIndex] == -1) {
                        pairIndex++;
                        continue;
                    }
                    int homeFirst;
                    // The low six bits hold the opponent slot. Bit 0x40 clear puts this slot on
                    // the left, set puts the opponent there: entry 0x45 at slot 2 shows slot 5
                    // left and slot 2 right.
                    int home = (homeFirst = (GameCanvas.cellFlags2[pairIndex] & 0x40) == 0 ? 1 : 0) != 0 ? pairIndex : GameCanvas.cellFlags2[pairIndex] & 0x3f;
                    int away = homeFirst != 0 ? GameCanvas.cellFlags2[pairIndex] & 0x3f : pairIndex;
                    if (teams[home] != GameCanvas.emptyCode || GameCanvas.frameCounter % 9 <= 8) {
                        GameCanvas.drawCells(GameCanvas.graphics, teams[home], 72, popupY + 17 + top - -15 + (row - leftSoftkey) * 15);
                    }
                    if (teams[away] != GameCanvas.emptyCode || GameCanvas.frameCounter % 9 <= 8) {
                        GameCanvas.drawCells(GameCanvas.graphics, teams[away], 226, popupY + top - -15 + 17 + (row - leftSoftkey) * 15);
                    }
                    GameCanvas.drawTextWidth(GameCanvas.graphics, GameCanvas.getCellName(teams[home]), 67, popupY + top - -18 + 17 + (row - leftSoftkey) * 15, 0, 4, 1);
                    GameCanvas.drawTextWidth(GameCanvas.graphics, GameCanvas.getCellName(teams[away]), 251, popupY + top - -18 + 17 + (row - leftSoftkey) * 15, 0, 1, 1);
                    GameCanvas.drawTextWidth(GameCanvas.graphics, ":", 165, popupY + top - -18 + 17 + (row - leftSoftkey) * 15, 0, 2, 1);
                    row++;
                    pairIndex++;
                    continue;
                }
            } else if (centerSoftkey == listType) {
                // Row r pairs slot r with slot 2*rowCount-1-r, so rowCount 4 gives rows 0-7, 1-6,
                // 2-5 and 3-4.
                if (row < rowCount) {
                    int left = row;
                    int right = (rowCount << 1) - 1 - row;
                    // The player's team is always moved into the left column.
                    if (teams[right] == GameCanvas.emptyCode) {
                        int swap = left;
                        left = right;
                        right = swap;
                    }
                    // An empty -1 side is left blank, but the colon is still drawn.
                    if (teams[left] != -1) {
                        if (teams[left] != GameCanvas.emptyCode || GameCanvas.frameCounter % 9 <= 8) {
                            GameCanvas.drawCells(GameCanvas.graphics, teams[left], 72, popupY + top - -15 + 17 + (row - leftSoftkey) * 15);
                        }
                        GameCanvas.drawTextWidth(GameCanvas.graphics, teams[left] == -1 ? GameCanvas.getString(494) : GameCanvas.getCellName(teams[left]), 67,
                                popupY + top + 17 + (row - leftSoftkey) * 15 - -18 - 2, 0, 4, 1);
                    }
                    if (teams[right] != -1) {
                        if (teams[right] != GameCanvas.emptyCode || GameCanvas.frameCounter % 9 <= 8) {
                            GameCanvas.drawCells(GameCanvas.graphics, teams[right], 226, popupY + top - -15 + 17 + (row - leftSoftkey) * 15);
                        }
                        GameCanvas.drawTextWidth(GameCanvas.graphics, teams[right] != -1 && teams[right] != 65535 ? GameCanvas.getCellName(teams[right]) : GameCanvas.getString(494), 251,
                                popupY + top + 17 + (row - leftSoftkey) * 15 - -18 - 2, 0, 1, 1);
                    }
                    GameCanvas.drawTextWidth(GameCanvas.graphics, ":", 165, popupY + top + 17 + (row - leftSoftkey) * 15 - -18, 0, 2, 1);
                    row++;
                    continue;
                }
            } else {
                if (popupId != listType) {
                    // Reads GameCanvas.pairTeams in groups of four rather than the teams argument.
                    // Two rows cover one group, row & 1 picks which of its two matches, and even
                    // stages put the first listed slot on the left.
                    int homeLeft = (GameCanvas.rowsLeft & 1) == 0 ? 1 : 0;
                    int block = row >> 1;
                    int half = row & 1;
                    int offset;
                    // offset runs 0, 1, 2 for stages 0-2 and 2, 1, 0 for stages 3-5, so stages 3-5
                    // repeat stages 2-0 with sides flipped by parity. Stage 0 pairs slots 0-1 and
                    // 2-3 of each group, stage 1 pairs 0-2 and 1-3, and stage 2 pairs 0-3 and 1-2.
                    if ((offset = GameCanvas.rowsLeft) >= 3) {
                        offset = 5 - offset;
                    }
                    short leftTeam;
                    short rightTeam;
                    if (half == 0) {
                        // Stops once either slot reaches 2*rowCount, the number of teams listed.
                        if (block << 2 >= rowCount << 1 || (block << 2) + offset + 1 >= rowCount << 1) {
                            break;
                        }
                        leftTeam = homeLeft != 0 ? GameCanvas.pairTeams[block << 2] : GameCanvas.pairTeams[(block << 2) + offset + 1];
                        rightTeam = homeLeft == 0 ? GameCanvas.pairTeams[block << 2] : GameCanvas.pairTeams[(block << 2) + offset + 1];
                    } else {
                        if ((block << 2) + (4 - offset >> 1) >= rowCount << 1 || (block << 2) + 3 - (offset >> 1) >= rowCount << 1) {
                            break;
                        }
                        leftTeam = homeLeft != 0 ? GameCanvas.pairTeams[(block << 2) + (4 - offset >> 1)] : GameCanvas.pairTeams[(block << 2) + 3 - (offset >> 1)];
                        rightTeam = homeLeft == 0 ? GameCanvas.pairTeams[(block << 2) + (4 - offset >> 1)] : GameCanvas.pairTeams[(block << 2) + 3 - (offset >> 1)];
                    }
                    if (leftTeam != GameCanvas.emptyCode || GameCanvas.frameCounter % 9 <= 8) {
                        GameCanvas.drawCells(GameCanvas.graphics, leftTeam, 72, popupY + top - -15 + 17 + (row - leftSoftkey) * 15);
                    }
                    if (rightTeam != GameCanvas.emptyCode || GameCanvas.frameCounter % 9 <= 8) {
                        GameCanvas.drawCells(GameCanvas.graphics, rightTeam, 226, popupY + top - -15 + 17 + (row - leftSoftkey) * 15);
                    }
                    GameCanvas.drawTextWidth(GameCanvas.graphics, GameCanvas.getCellName(leftTeam), 67, popupY + top - -18 + 17 + (row - leftSoftkey) * 15, 0, 4, 1);
                    GameCanvas.drawTextWidth(GameCanvas.graphics, GameCanvas.getCellName(rightTeam), 251, popupY + top - -18 + 17 + (row - leftSoftkey) * 15, 0, 1, 1);
                    GameCanvas.drawTextWidth(GameCanvas.graphics, ":", 165, popupY + top - -18 + 17 + (row - leftSoftkey) * 15, 0, 2, 1);
                    row++;
                    continue;
                }
                // Sequential layout: row r shows slots 2r and 2r+1, the layout fillPairings
                // writes.
                if (row < rowCount) {
                    int leftSlot = row << 1;
                    int rightSlot = (row << 1) + 1;
                    if (teams[row << 1] != -1) {
                        if (teams[leftSlot] != GameCanvas.emptyCode || GameCanvas.frameCounter % 9 <= 8) {
                            GameCanvas.drawCells(GameCanvas.graphics, teams[row << 1], 72, popupY + top - -15 + 17 + (row - leftSoftkey) * 15);
                        }
                        GameCanvas.drawTextWidth(GameCanvas.graphics, teams[row << 1] == -1 ? GameCanvas.getString(494) : GameCanvas.getCellName(teams[row << 1]), 67,
                                popupY + top - -18 + 17 + (row - leftSoftkey) * 15, 0, 4, 1);
                    }
                    if (teams[(row << 1) + 1] != -1) {
                        if (teams[rightSlot] != GameCanvas.emptyCode || GameCanvas.frameCounter % 9 <= 8) {
                            GameCanvas.drawCells(GameCanvas.graphics, teams[(row << 1) + 1], 226, popupY + top - -15 + 17 + (row - leftSoftkey) * 15);
                        }
                        GameCanvas.drawTextWidth(GameCanvas.graphics, teams[(row << 1) + 1] == -1 ? GameCanvas.getString(494) : GameCanvas.getCellName(teams[(row << 1) + 1]), 251,
                                popupY + 17 + top - -18 + (row - leftSoftkey) * 15, 0, 1, 1);
                    }
                    GameCanvas.drawTextWidth(GameCanvas.graphics, ":", 162, popupY + 17 + top - -18 + (row - leftSoftkey) * 15, 0, 1, 1);
                    row++;
                    continue;
                }
            }
            break;
        }
        // Scrolling runs only in pointer mode or with arrowState 1 and more than four rows; mode
        // 4194306 gets the compact arrows.
        if (!menuOpen && soundMode == 1 || menuOpen) {
            boolean savedPointerMode = menuOpen;
            if (rowCount > 4) {
                if (screenState != 4194306) {
                    boolean pointerModeCopy = menuOpen;
                    boolean pointerModeCheck = menuOpen;
                    drawSideArrows(5, y + 98 + 21 + 5, 56, 0, GameCanvas.arrowStyle);
                } else {
                    boolean pointerModeCopy = menuOpen;
                    boolean pointerModeCheck = menuOpen;
                    MenuScreen.drawScrollArrows(155, y + 98 + 21 + 13, 41, 0);
                }
                int oldOffset = leftSoftkey;
                boolean pointerModeCopy = menuOpen;
                // scrollList receives the old offset, the row count, the list type and a page size
                // of 4, and returns the new first row.
                leftSoftkey = GameCanvas.snapCursor(oldOffset, rowCount, listType);
                // Skip empty pairing slots in the scroll direction.
                if (rightSoftkey == listType) {
                    // Key code 1 walks the offset back and 16 walks it forward past -1 entries, so
                    // the first shown row holds a pairing.
                    if (GameCanvas.handleEvent(1)) {
                        while (GameCanvas.cellFlags2[leftSoftkey] == -1) {
                            leftSoftkey--;
                        }
                    } else if (GameCanvas.handleEvent(16)) {
                        while (GameCanvas.cellFlags2[leftSoftkey] == -1) {
                            leftSoftkey++;
                        }
                    }
                }
            }
        }
    }

    /**
     * Draws one frame of the round screen and handles its input. The competition argument chooses
     * which competition's rounds the arrows step through, while titles read GameCanvas.competition
     * and GameCanvas.stage as left by the last schedule walk.
     */
    private static void drawRoundScreen(int competition, int y) {
        if (soundMode == 1) {
            cursorX = 1;
        }
        // prefix is only used for competition 1, whose title becomes text 685 plus the 1-based
        // stage: stage 4 shows 5.
        String prefix = new StringBuffer().append(GameCanvas.getString(GameCanvas.boardMode == 1 ? 685 : (int) GameCanvas.competitionNames[GameCanvas.boardMode])).append(" ").toString();
        String subtitle = "";
        String title;
        if (GameCanvas.boardMode == 1) {
            title = new StringBuffer().append(prefix).append(GameCanvas.rowsLeft + 1).append("").toString();
        } else if (GameCanvas.boardMode == 2) {
            // Stages 0-2 share text 641. Later stages pair up on one secondRoundTexts title, with
            // odd stages subtitled 884 and even ones 885: stages 3 and 4 read index 1, stages 5
            // and 6 index 2.
            if (GameCanvas.rowsLeft <= 2) {
                title = GameCanvas.getString(641);
            } else {
                title = GameCanvas.getString(optionTextsAlt[GameCanvas.rowsLeft - 1 >> 1]);
                if (GameCanvas.rowsLeft % 2 == 1) {
                    subtitle = GameCanvas.getString(884);
                } else if (GameCanvas.rowsLeft % 2 == 0) {
                    subtitle = GameCanvas.getString(885);
                }
            }
        } else if (GameCanvas.rowsLeft <= 5) {
            // Other competitions number their first six stages the same way.
            title = new StringBuffer().append(GameCanvas.getString(685)).append(" ").append(GameCanvas.rowsLeft + 1).toString();
        } else {
            // From stage 6, stages pair on thirdRoundTexts starting at index 1, so 6-7 use 1 and
            // 8-9 use 2. Before stage 12 even stages get 884 and odd ones 885; from stage 12 there
            // is no subtitle.
            title = GameCanvas.getString(optionTexts[(GameCanvas.rowsLeft - 6 >> 1) + 1]);
            if (GameCanvas.rowsLeft < 12) {
                if (GameCanvas.rowsLeft % 2 == 0) {
                    subtitle = GameCanvas.getString(884);
                } else if (GameCanvas.rowsLeft % 2 == 1) {
                    subtitle = GameCanvas.getString(885);
                }
            }
        }
        // The title sits at y+67 in both branches; a subtitle adds a second line at y+79.
        if (subtitle != "") {
            GameCanvas.drawTextWidth(GameCanvas.graphics, title, 160, y + 52 + 5 + 10, 0, 2, 1);
            GameCanvas.drawTextWidth(GameCanvas.graphics, subtitle, 160, y + 64 + 5 + 10, 0, 2, 1);
        } else {
            GameCanvas.drawTextWidth(GameCanvas.graphics, title, 160, y + 52 + 29 - 14, 0, 2, 1);
        }
        // roundPlayed, set in changeRound, is true for rounds after today or today's unfinished
        // one, and those list pairings without numbers. Knockout stages (competition 2 after stage
        // 2, competition 3 after stage 5) use the sequential layout, while others pass
        // GameCanvas.competition as the list type, 5 pixels higher. Remaining rounds use
        // fixtureList with numbers.
        if (GameCanvas.roundPlayed) {
            if (competition == 2 && GameCanvas.rowsLeft > 2 || competition == 3 && GameCanvas.rowsLeft > 5) {
                drawResultList(GameCanvas.pairTeams, GameCanvas.cellCount >> 1, popupId, y);
            } else {
                drawResultList(GameCanvas.pairTeams, GameCanvas.cellCount >> 1, GameCanvas.boardMode, y - 5);
            }
        } else {
            drawResultList(GameCanvas.pairTeams, GameCanvas.cellCount >> 1, popupX, y);
        }
        // Without pointer mode and with arrowState other than 1 no input is read; state 3 becomes
        // 1 so the arrows appear on the next frame.
        if (!menuOpen && soundMode != 1) {
            if (soundMode == 3) {
                soundMode = 1;
            }
        } else if (!GameCanvas.handleEvent(68) && (!GameCanvas.isPointerIn(13, y - 6 - 18 + 150, 28, 36) || !GameCanvas.pointerDown)
                && (!GameCanvas.isPointerIn(279, y - 6 - 18 + 150, 28, 36) || !GameCanvas.pointerDown)) {
            // Neither arrow was pressed or touched, so key 4096 confirms the screen.
            if (GameCanvas.handleEvent(4096)) {
                GameCanvas.confirmed = true;
                soundMode = 2;
            }
        } else if (!GameCanvas.handleEvent(64) && !GameCanvas.isPointerIn(13, y - 6 - 18 + 150, 28, 36)) {
            // Forward: key 4 or a tap on the right box at x 279, y+126, 28 by 36.
            if (GameCanvas.handleEvent(4) || GameCanvas.isPointerIn(279, y - 6 - 18 + 150, 28, 36, false)) {
                changeRound(false, GameCanvas.cursorIndex, competition, false);
            }
        } else {
            // Reached by key 64 or a touch on the left box at x 13, so step back to the previous
            // round of this competition.
            changeRound(true, GameCanvas.cursorIndex, competition, false);
        }
        // In pointer mode the arrows are drawn regardless, so arrowState is cleared every frame.
        if (menuOpen) {
            soundMode = 0;
        }
        // 3: both directions available, 1: no earlier round, 2: no later round
        int arrows = 3;
        // findRound changes GameCanvas state as it walks, so each probe is followed by a walk
        // back. After finding the previous round it steps forward again to restore the current
        // one, and after finding the next it steps back. A search with no other round that way
        // bounces off slot 0 or 95 and ends on the current index, which is how a missing neighbour
        // is detected.
        int previous = findRound(true, GameCanvas.cursorIndex, competition);
        if (GameCanvas.cursorIndex == previous) {
            arrows = 1;
        } else {
            GameCanvas.cursorIndex = previous;
            GameCanvas.cursorIndex = findRound(false, previous, competition);
        }
        int next = findRound(false, GameCanvas.cursorIndex, competition);
        if (GameCanvas.cursorIndex == next) {
            arrows = 2;
        } else {
            // Only restores GameCanvas to the current round's data; the returned index is not
            // needed.
            findRound(true, next, competition);
        }
        if (!menuOpen && soundMode == 1 || menuOpen) {
            // Arrows are centred at x 157 and spread by half the shown line's width plus 10, so
            // they clear the subtitle when there is one and the title otherwise.
            if (screenState != 4194306) {
                if (subtitle != "") {
                    drawSideArrows(157, y + 52 + 15, (GameCanvas.measureWidth(subtitle, 0) >> 1) + 10, 1, arrows);
                    return;
                }
                drawSideArrows(157, y + 52 + 15, (GameCanvas.measureWidth(title, 0) >> 1) + 10, 1, arrows);
                return;
            }
            // Mode 4194306 draws fixed button sprites at the touch boxes' x positions. When
            // arrowState is 1 and roundIndex is one of the listed slots, it outlines each button
            // with a box at fixed y 150.
            GameCanvas.panels[2].drawFrame(GameCanvas.graphics, 22, 13, y - 6 - 18 + 150, 0);
            if (soundMode == 1 && (GameCanvas.cursorIndex == 13 || GameCanvas.cursorIndex == 18 || GameCanvas.cursorIndex == 5)) {
                GameCanvas.graphics.setColor(-1118486);
                Painter.drawRect(GameCanvas.graphics, 9, 150, 26, 26);
            }
            GameCanvas.panels[2].drawFrame(GameCanvas.graphics, 21, 289, y - 6 - 18 + 150, 0);
            if (soundMode == 1 && (GameCanvas.cursorIndex == 87 || GameCanvas.cursorIndex == 86 || GameCanvas.cursorIndex == 81)) {
                GameCanvas.graphics.setColor(-1118486);
                Painter.drawRect(GameCanvas.graphics, 285, 150, 26, 26);
            }
        }
    }

    // Steps through the 96 round slots until one of the given competition is reached.
    private static int findRound(boolean backwards, int index, int competition) {
        // Each step moves one slot and reverses direction at 0 or 95. A search ends on the
        // starting index when no other slot of the competition lies in either direction, provided
        // the start belongs to it.
        do {
            if (backwards) {
                if (--index < 0) {
                    index = 0;
                    backwards = false;
                }
            } else if (++index > 95) {
                index = 95;
                backwards = true;
            }
            // index >> 3 is the block and index % 8 the position in it. Block data is reloaded on
            // entering a block, at position 0 going forward or 7 going back: moving from 15 to 16
            // loads block 2.
            if (!backwards && index % 8 == 0 || backwards && index % 8 == 7) {
                GameCanvas.decodeBlock(index >> 3, GameCanvas.levelA, true, false);
            }
            // advanceSchedule replays the slot, and the loop ends only when
            // GameCanvas.competition, as these calls leave it, equals the wanted competition.
            GameCanvas.setSlot(index % 8, true, index >> 3, 2, -1);
        } while (GameCanvas.boardMode != competition);
        return index;
    }

    /**
     * Moves to the previous or next round of the competition using the same walk as findRound and
     * stores it in roundIndex. It then rebuilds GameCanvas.pairTeams, teamCount and results for
     * that round. With skipIfCurrent set and GameCanvas already on that competition, the walk is
     * skipped and index is used as given.
     */
    private static void changeRound(boolean backwards, int index, int competition, boolean skipIfCurrent) {
        // A changed round always reopens its list at the top.
        leftSoftkey = 0;
        if (GameCanvas.boardMode != competition || !skipIfCurrent) {
            do {
                if (backwards) {
                    if (--index < 0) {
                        index = 0;
                        backwards = false;
                    }
                } else if (++index > 95) {
                    index = 95;
                    backwards = true;
                }
                if (!backwards && index % 8 == 0 || backwards && index % 8 == 7) {
                    GameCanvas.decodeBlock(index >> 3, GameCanvas.levelA, true, false);
                }
                GameCanvas.setSlot(index % 8, true, index >> 3, 2, -1);
            } while (GameCanvas.boardMode != competition);
            GameCanvas.cursorIndex = index;
        }
        // Today's slot is currentWeek * 8 + currentDay, so week 3 day 2 is slot 26. roundPlayed is
        // true for slot 27, or for slot 26 while this competition's stageFinished entry is 0.
        // Other rounds are rebuilt with setupStage, while rounds flagged true get
        // competition-specific preparation.
        if (!(GameCanvas.roundPlayed = index > (GameCanvas.curMonth << 3) + GameCanvas.dialogState || index == (GameCanvas.curMonth << 3) + GameCanvas.dialogState && GameCanvas.gameDataB[GameCanvas.boardMode - 1] == 0)) {
            GameCanvas.copyBlockBuffer(GameCanvas.boardMode, false, GameCanvas.rowsLeft);
        } else if (GameCanvas.boardMode == 1) {
            GameCanvas.fillRow(GameCanvas.rowsLeft, GameCanvas.rowsLeft >= GameCanvas.columnCount);
        } else if (GameCanvas.boardMode == 3) {
            if (GameCanvas.rowsLeft > 5) {
                GameCanvas.chooseAction(false, 3);
            }
        } else if (GameCanvas.boardMode == 2 && GameCanvas.rowsLeft > 2 && GameCanvas.levelA < 10) {
            GameCanvas.chooseAction(false, 2);
        }
        // All 32 pair slots and the results are reset to -1 first, so slots the fill leaves alone
        // read as empty.
        for (int slot = 0; slot < 32; slot++) {
            GameCanvas.pairTeams[slot] = -1;
        }
        for (int slot = 0; slot < GameCanvas.results.length; slot++) {
            GameCanvas.results[slot] = -1;
        }
        switch (GameCanvas.boardMode) {
            case 1:
                // League: the tournament's teams in table order with teamCount from teamCounts;
                // this branch returns without calling storePairs.
                GameCanvas.copyRowValues(GameCanvas.pairTeams, GameCanvas.levelA, false);
                GameCanvas.cellCount = GameCanvas.teamCounts[GameCanvas.levelA];
                return;
            case 2:
                // Below tournament 10, stages 0-2 use prepareCupRound. Tournament ids of 10 and up
                // map to team group tournamentId - 5, the others to tournamentId >> 1.
                if (GameCanvas.rowsLeft <= 2 && GameCanvas.levelA < 10) {
                    prepareSelection(GameCanvas.rowsLeft, true);
                } else if (!GameCanvas.roundPlayed) {
                    if (GameCanvas.levelA < 10) {
                        GameCanvas.copyRowValues(GameCanvas.pairTeams, GameCanvas.levelA >> 1, false);
                    } else {
                        GameCanvas.copyRowValues(GameCanvas.pairTeams, GameCanvas.levelA - 5, false);
                    }
                    // The knockout size halves every two stages: stages 3-4 give 16 >> 0 = 16,
                    // stages 5-6 give 8 and stages 7-8 give 4.
                    GameCanvas.cellCount = 16 >> (GameCanvas.rowsLeft - 2 - 1 >> 1);
                } else {
                    short[] buffer = new short[32];
                    if (GameCanvas.rowsLeft != 3 && GameCanvas.rowsLeft != 4) {
                        // An upcoming leg refills the bracket only when stagesPlayed equals the
                        // level (stage+1)/2+1, which is 4 for stage 5, and the game isn't resumed;
                        // even stages fill with sides swapped.
                        if (GameCanvas.gameDataA[GameCanvas.boardMode - 1] == (GameCanvas.rowsLeft + 1 >> 1) + 1 && !GameCanvas.oddChoice) {
                            if (GameCanvas.levelA < 10) {
                                fillPairings((GameCanvas.rowsLeft + 1 >> 1) + 1, buffer, GameCanvas.levelA >> 1, GameCanvas.rowsLeft % 2 != 1);
                            } else {
                                fillPairings((GameCanvas.rowsLeft + 1 >> 1) + 1, buffer, GameCanvas.levelA - 5, GameCanvas.rowsLeft % 2 != 1);
                            }
                        }
                        GameCanvas.cellCount = 16 >> (GameCanvas.rowsLeft - 2 - 1 >> 1);
                        // After a resume the bracket is refilled unconditionally, and any
                        // exception is swallowed, leaving pairTeams cleared or partly filled.
                        try {
                            if (GameCanvas.oddChoice) {
                                if (GameCanvas.levelA < 10) {
                                    fillPairings((GameCanvas.rowsLeft + 1 >> 1) + 1, buffer, GameCanvas.levelA >> 1, GameCanvas.rowsLeft % 2 != 1);
                                } else {
                                    fillPairings((GameCanvas.rowsLeft + 1 >> 1) + 1, buffer, GameCanvas.levelA - 5, GameCanvas.rowsLeft % 2 != 1);
                                }
                            }
                        } catch (Exception ignored) {}
                    } else {
                        // Stages 3 and 4 start from the group's teams, groupSizes of them, placed
                        // in every other slot: odd slots for stage 3 and even slots for stage 4,
                        // so the legs swap sides.
                        GameCanvas.cellCount = 16;
                        if (GameCanvas.levelA >= 10) {
                            GameCanvas.copyRowValues(buffer, GameCanvas.levelA, false);
                        } else {
                            GameCanvas.copyRowValues(buffer, GameCanvas.levelA >> 1 << 1, false);
                        }
                        for (int slot = 0; slot < GameCanvas.groupSizes[GameCanvas.levelA >> 1]; slot++) {
                            GameCanvas.pairTeams[(slot << 1) + (GameCanvas.rowsLeft == 3 ? 1 : 0)] = buffer[slot];
                        }
                        // The bracket overwrites those slots when stagesPlayed equals 2
                        // (tournaments 6 and up) or 3, less 1 once the stage is finished, and
                        // always for tournaments 10 and up. Stage 3 fills unswapped and stage 4
                        // swapped.
                        if (GameCanvas.gameDataA[GameCanvas.boardMode - 1] == (GameCanvas.levelA >= 6 ? 2 : 3) - (GameCanvas.gameDataB[GameCanvas.boardMode - 1] == 1 ? 1 : 0) || GameCanvas.levelA >= 10) {
                            if (GameCanvas.levelA >= 10) {
                                fillPairings((GameCanvas.rowsLeft + 1 >> 1) + 1, buffer, GameCanvas.levelA - 5, GameCanvas.rowsLeft != 3);
                            } else {
                                fillPairings((GameCanvas.rowsLeft + 1 >> 1) + 1, buffer, GameCanvas.levelA >> 1, GameCanvas.rowsLeft != 3);
                            }
                        }
                    }
                }
                // Competitions 2 and 3 store all 32 pair slots; the league branch returned
                // earlier.
                GameCanvas.findValueIndex(32, GameCanvas.pairTeams);
                return;
            case 3:
                // Upcoming legs after stage 5 refill the bracket from group 8 at level stage >> 1
                // (3 for stages 6-7), swapping sides on odd stages. Other rounds load group 8
                // straight into pairTeams.
                if (GameCanvas.rowsLeft > 5 && GameCanvas.roundPlayed) {
                    if (GameCanvas.gameDataA[GameCanvas.boardMode - 1] == GameCanvas.rowsLeft >> 1 && !GameCanvas.oddChoice) {
                        short[] buffer = new short[32];
                        fillPairings(GameCanvas.rowsLeft >> 1, buffer, 8, GameCanvas.rowsLeft % 2 == 1);
                    }
                } else {
                    GameCanvas.copyRowValues(GameCanvas.pairTeams, 8, false);
                }
                if (GameCanvas.rowsLeft <= 5) {
                    GameCanvas.cellCount = 32;
                } else {
                    // Stages 0-5 list 32 teams. From stage 6 the count halves every two stages:
                    // 6-7 give 16 and 8-9 give 8.
                    GameCanvas.cellCount = 16 >> (GameCanvas.rowsLeft - 5 - 1 >> 1);
                    if (GameCanvas.roundPlayed) {
                        try {
                            // Once stageProgress reaches 5 the bracket is refilled again, with any
                            // exception ignored.
                            if (GameCanvas.stageProgress >= 5) {
                                short[] buffer = new short[32];
                                fillPairings(GameCanvas.rowsLeft >> 1, buffer, 8, GameCanvas.rowsLeft % 2 == 1);
                            }
                        } catch (Exception ignored) {}
                    }
                }
                GameCanvas.findValueIndex(32, GameCanvas.pairTeams);
                break;
            default:
                break;
        }
    }

    /**
     * Loads the group's teams into buffer and copies them into GameCanvas.pairTeams in bracket
     * order. bracketOffsets[level - 3] selects the level's run in bracketOrder, whose consecutive
     * pairs of buffer indices become slots 2p and 2p+1. swapSides writes the first index of each
     * pair to the odd slot instead. Levels below 3 count as 3, and a -1 entry stops the copy,
     * leaving later slots unchanged.
     */
    private static void fillPairings(int level, short[] buffer, int group, boolean swapSides) {
        GameCanvas.copyRowValues(buffer, group, false);
        if (level < 3) {
            level = 3;
        }
        // The number of pairs copied is bounded by pairCount(6 - level): level 3 asks for
        // pairCount(3) and level 4 for pairCount(2).
        for (int pair = 0; pair < GameCanvas.powerOfTwo(6 - level); pair++) {
            if (GameCanvas.cellBytes[GameCanvas.frameOffsets[level - 3] + (pair << 1)] == -1) {
                return;
            }
            GameCanvas.pairTeams[(pair << 1) + (swapSides ? 1 : 0)] = buffer[GameCanvas.cellBytes[GameCanvas.frameOffsets[level - 3] + (pair << 1)]];
            GameCanvas.pairTeams[(pair << 1) + (swapSides ? 0 : 1)] = buffer[GameCanvas.cellBytes[GameCanvas.frameOffsets[level - 3] + (pair << 1) + 1]];
        }
    }

    /**
     * Keeps the game's seat, group and round state in static fields and rebuilds it from several
     * directions. prepareSelection fills the shared selection buffer for the player's seat pair, based
     * on the turn number stage * 8 + step. replayTurns and replayOthers bring every other seat and
     * group forward from lastReplayedTurn to the current turn, and swapState saves and restores state
     * around each replay. redistributeCards sorts each seat's cards, records the top two as pair
     * leaders and collects unique cards through collectUnique. resetGame clears state and writes three
     * 359-byte save blocks, while updateFlags and updateScore derive the player's flags, levels and
     * points from boardSlots, codeWords and results.
     */

    /**
     * Sets selection and selectionCount. Mode 0 takes the partner seat's cards past its first
     * offset. Mode 1 takes the own seat's cards past its second offset, then the partner's leading
     * cards, then defaultFirst entries. Mode 2 takes 16 defaultSecond entries, or 16 blanks. Any
     * other mode only refreshes the work buffers.
     */
    private static void prepareSelection(int mode, boolean restricted) {
        // Seats 16 and up have no pair, so nothing is written.
        if (playerIndex >= 16) {
            return;
        }
        // Seats pair as even and odd neighbours. For example, playerIndex 5 and playerIndex 4 both
        // give firstSeat 4 and secondSeat 5.
        boolean			even = (playerIndex & 1) == 0;
        int			firstSeat = even ? playerIndex : playerIndex - 1;
        int			secondSeat = even ? playerIndex + 1 : playerIndex;
        // The work buffers are allocated once and then reused on every later call.
        if (GameCanvas.workFirst == null) {
            GameCanvas.workFirst = new short[20];
            GameCanvas.workSecond = new short[32];
            GameCanvas.workThird = new short[14];
        }

        // the current turn number is stage * 8 + step
        if (GameCanvas.curMonth * 8 + GameCanvas.dialogState < 5) {
            // Turns 0 to 4 blank all three default arrays. Turns 5 and 6 keep defaultFirst, and
            // turns 7 and 8 keep defaultFirst and defaultSecond. For example, stage 0 and step 6
            // give turn 6, which blanks only the second and third arrays.
            fillShorts(GameCanvas.rowValuesA, (short)-1);
            fillShorts(GameCanvas.flagSlots, (short)-1);
            fillShorts(GameCanvas.rankSlots, (short)-1);
        } else if (GameCanvas.curMonth * 8 + GameCanvas.dialogState < 7) {
            fillShorts(GameCanvas.flagSlots, (short)-1);
            fillShorts(GameCanvas.rankSlots, (short)-1);
        } else if (GameCanvas.curMonth * 8 + GameCanvas.dialogState < 9) {
            fillShorts(GameCanvas.rankSlots, (short)-1);
        }

        // Seeding the work buffers from the defaults means each mode overwrites only its leading
        // entries, and the tail keeps default or -1 values.
        System.arraycopy(GameCanvas.rowValuesA, 0, GameCanvas.workFirst, 0, GameCanvas.rowValuesA.length);
        System.arraycopy(GameCanvas.flagSlots, 0, GameCanvas.workSecond, 0, GameCanvas.workSecond.length);
        System.arraycopy(GameCanvas.rankSlots, 0, GameCanvas.workThird, 0, GameCanvas.workThird.length);
        switch(mode) {
            case 0:
                // The count is the partner's cards from its first offset onward. For example, 12
                // cards with offset 4 give 8.
                GameCanvas.cellCount = GameCanvas.groupSizes[secondSeat] - GameCanvas.layoutTable[secondSeat * 3];

                GameCanvas.copyRowValues(GameCanvas.boardCells, secondSeat, false);
                for (int index = GameCanvas.layoutTable[secondSeat * 3]; index < GameCanvas.groupSizes[secondSeat]; index++) {
                    GameCanvas.workFirst[index - GameCanvas.layoutTable[secondSeat * 3]] = GameCanvas.boardCells[index];
                }
                // The whole buffer is copied, so entries past selectionCount still hold
                // defaultFirst values.
                System.arraycopy(GameCanvas.workFirst, 0, GameCanvas.boardCells, 0, GameCanvas.workFirst.length);
                return;
            case 1: {
                // For example, 10 own cards with a second offset of 6 give 4. A partner first
                // offset of 3 adds 3. A partner count of 11 adds (11 - 3) / 2 = 4, for 11 in
                // total.
                GameCanvas.cellCount = GameCanvas.groupSizes[firstSeat] - GameCanvas.layoutTable[firstSeat * 3 + 1];

                GameCanvas.cellCount += GameCanvas.layoutTable[secondSeat * 3];
                GameCanvas.cellCount += (GameCanvas.groupSizes[secondSeat] - GameCanvas.layoutTable[secondSeat * 3]) / 2;
                GameCanvas.copyRowValues(GameCanvas.boardCells, firstSeat, false);
                int			from;
                // When the loop ends, from equals the own seat's card count, so from minus the
                // offset is the number of own cards written, and the partner's cards append after
                // them.
                for (from = GameCanvas.layoutTable[firstSeat * 3 + 1]; from < GameCanvas.groupSizes[firstSeat]; from++) {
                    GameCanvas.workSecond[from - GameCanvas.layoutTable[firstSeat * 3 + 1]] = GameCanvas.boardCells[from];
                }

                GameCanvas.copyRowValues(GameCanvas.boardCells, secondSeat, false);
                int			next;
                for (next = 0; next < GameCanvas.layoutTable[secondSeat * 3]; next++) {
                    GameCanvas.workSecond[next + from - GameCanvas.layoutTable[firstSeat * 3 + 1]] = GameCanvas.boardCells[next];
                }

                // The shift binds looser than the subtraction, so this copies half of the
                // partner's remaining count. In restricted mode at turn 5 or earlier, that tail
                // keeps defaultSecond content instead.
                if (GameCanvas.curMonth * 8 + GameCanvas.dialogState > 5 || !restricted) {
                    System.arraycopy(GameCanvas.rowValuesA, 0, GameCanvas.workSecond, next + from - GameCanvas.layoutTable[firstSeat * 3 + 1], GameCanvas.groupSizes[secondSeat] - GameCanvas.layoutTable[secondSeat * 3] >> 1);
                }

                System.arraycopy(GameCanvas.workSecond, 0, GameCanvas.boardCells, 0, 32);
                return;
            }
            case 2:
                GameCanvas.cellCount = 16;
                // In restricted mode at turn 7 or earlier, the first 16 entries are blanked
                // instead of being copied from defaultSecond.
                if (GameCanvas.curMonth * 8 + GameCanvas.dialogState <= 7 && restricted) {
                    for (int index = 0; index < 16; index++) {
                        GameCanvas.boardCells[index] = -1;
                    }
                    break;
                }
                System.arraycopy(GameCanvas.flagSlots, 0, GameCanvas.boardCells, 0, 16);
                return;
            default:
                break;
        }
    }

    private static void replayTurns(boolean grouped) {
        try {
            if (GameCanvas.lastReplayedTurn >= 95) {
                return;
            }

            GameCanvas.currentCard = -1;
            // The first turn to replay decides the starting round. For example, lastReplayedTurn
            // 10 gives turn 11 and round 1.
            GameCanvas.decodeBlock(GameCanvas.lastReplayedTurn + 1 >> 3, activeIndex, true, true);

            for (int turn = GameCanvas.lastReplayedTurn + 1; turn <= GameCanvas.curMonth * 8 + GameCanvas.dialogState; turn++) {
                // a new round begins every eight turns
                if ((turn & 7) == 0) {
                    // In grouped mode, a group maps to round index 2g, and groups 5 and up map to
                    // g + 5. For example, group 2 gives 4 and group 6 gives 11.
                    int			roundIndex = grouped ? activeIndex << 1 : activeIndex;
                    if (activeIndex >= 5 && grouped) {
                        roundIndex = activeIndex + 5;
                    }

                    GameCanvas.decodeBlock(turn >> 3, roundIndex, true, true);
                }

                // turn & 7 is the step within the round, and turn >> 3 is the round.
                GameCanvas.setSlot(turn & 7, true, turn >> 3, 1, -1);
                if (!grouped && GameCanvas.boardMode == 1) {
                    GameCanvas.targetValue = GameCanvas.rowsLeft;
                    GameCanvas.computeScores(true);
                } else if (grouped && GameCanvas.boardMode == 2 && GameCanvas.rowsLeft >= 3 && GameCanvas.rowsLeft <= 10) {
                    cardCount = 16;
                    GameCanvas.targetValue = (GameCanvas.rowsLeft + 1 >> 1) + 1;
                    GameCanvas.oddChoice = GameCanvas.rowsLeft % 2 == 1;
                    GameCanvas.runRound(true);
                }
            }

            // Recording the reached turn makes the next call replay only newer turns.
            GameCanvas.lastReplayedTurn = (byte)(GameCanvas.curMonth * 8 + GameCanvas.dialogState);
            GameCanvas.decodeBlock(GameCanvas.curMonth, playerIndex, false, false);
        } catch (Exception e) {
        }
    }

    /**
     * Replays every seat from 0 to 12 except the player's own, then every group except the one
     * holding the player's pair. If withPartner is set, it also queues actions built from three
     * cards at one end of the partner's sorted hand.
     */
    private static void replayOthers(boolean withPartner) {
        try {
            GameCanvas.syncPending = false;

            for (int seat = 0; seat < 13; seat++) {
                if (seat != playerIndex) {
                    GameCanvas.setLayout(seat, true, false);
                    GameCanvas.loadSlot(false, seat, false);
                    // activeIndex must be set before replayTurns, because that method loads rounds
                    // for activeIndex.
                    activeIndex = seat;

                    replayTurns(false);

                    GameCanvas.loadSlot(false, activeIndex, true);
                    boolean			oddSeat = (playerIndex & 1) != 0 && playerIndex < 10;
                    // The parameter is overwritten here, and seats are visited in increasing
                    // order, so once seat 10 is reached no partner actions are queued for the rest
                    // of the loop.
                    if (seat >= 10) {
                        withPartner = false;
                    }

                    // the partner of an even seat is the next one, of an odd seat the previous one
                    if (withPartner && ((playerIndex & 1) == 0 && seat == playerIndex + 1 || (playerIndex & 1) != 0 && seat == playerIndex - 1)) {
                        // When the player is even, action 18 gets the partner's first three sorted
                        // cards. When the player is odd, action 19 gets the last three.
                        byte[]			order = GameScreen.expandBytes(GameCanvas.groupSizes[seat], 0);
                        if (seat < 10) {
                            for (int index = 0; index < 3; index++) {
                                if (!oddSeat) {
                                    if (seat == playerIndex + 1) {
                                        dispatchDefault(18, GameCanvas.cellCodes[order[index]], 0, -1, -1);
                                    }
                                } else if (seat == playerIndex - 1) {
                                    dispatchDefault(19, GameCanvas.cellCodes[order[GameCanvas.groupSizes[seat] - 1 - index]], 1, -1, -1);
                                }
                            }
                        }
                    }
                }
            }

            for (int group = 0; group < 8; group++) {
                // The player's own group is skipped. For example, playerIndex 7 gives 6 and skips
                // group 3, and playerIndex 11 gives 10 and skips group 5.
                if (group << 1 != (playerIndex & 0xfffe)) {
                    activeIndex = group;

                    for (int index = 0; index < 16; index++) {
                        // Group g's 16 cards start at codeWords[16 * g].
                        GameCanvas.cellCodes[index] = GameCanvas.codeWords[(group << 4) + index];
                    }

                    GameCanvas.loadSlot(true, group, false);
                    replayTurns(true);

                    GameCanvas.loadSlot(true, activeIndex, true);
                }
            }
        } catch (Exception e) {
        }
    }

    /**
     * Sorts the selected seat's cards, stores the first two as its pair leaders and writes them
     * back. It then collects unique cards for the seat's group and for the whole table, and
     * repeats the sort and leader update for the other seats and groups. reportProgress marks
     * stages 1 to 3.
     */
    private static void redistributeCards() {
        GameCanvas.chooseAction(false, 1);

        byte[]		order = GameScreen.expandBytes(cardCount, 0);

        short[]			picked = new short[cardCount];

        for (int index = 0; index < order.length; index++) {
            picked[index] = GameCanvas.cellCodes[order[index]];
        }

        int			pairIndex;
        // Seats below 10 use the even seat of their pair, so 7 gives 6. Seats 10 to 12 get two
        // entries each from index 10, so 11 gives 12.
        if (GameCanvas.levelA >= 10) {
            pairIndex = 10 + (GameCanvas.levelA - 10 << 1);
        } else {
            pairIndex = GameCanvas.levelA & 0xfe;
        }

        GameCanvas.boardSlots[pairIndex] = picked[0];
        GameCanvas.boardSlots[pairIndex + 1] = picked[1];

        GameCanvas.copyRowValues(picked, GameCanvas.levelA, true);

        GameCanvas.chooseAction(false, 2);

        // Seats below 10 belong to group seat >> 1, and seats 10 to 12 belong to groups 5 to 7.
        int		group = GameCanvas.levelA >> 1;
        if (GameCanvas.levelA >= 10) {
            group = GameCanvas.levelA - 5;
        }

        collectUnique(group << 4);
        short first;
        // If the group's first unique card differs from the first leader, it replaces the second
        // leader.
        if ((first = GameCanvas.codeLengths[group << 4]) != GameCanvas.boardSlots[pairIndex]) {
            GameCanvas.boardSlots[pairIndex + 1] = first;
        }

        GameCanvas.chooseAction(false, 3);
        // The table-wide unique list fills entries 128 to 143, and the next loop blanks entries
        // 144 to 159.
        collectUnique(128);
        for (int index = 16; index < 32; index++) {
            GameCanvas.codeLengths[index + 128] = -1;
        }

        // append the cards not yet listed after the first sixteen entries
        int			added = 0;
        // Each of the 32 cards is checked against the first 16 entries plus those already
        // appended. A card that is not found is appended at 144 + added.
        for (int index = 0; index < 32; index++) {
            boolean			found = false;

            for (int other = 0; other < added + 16 && other < 32; other++) {
                if (GameCanvas.cellCodes[index] == GameCanvas.codeLengths[other + 128]) {
                    found = true;
                    break;
                }
            }

            if (!found) {
                GameCanvas.codeLengths[added + 144] = GameCanvas.cellCodes[index];
                added++;
            }
        }

        GameCanvas.syncPending = false;

        for (int seat = 0; seat < 13; seat++) {
            if (seat != GameCanvas.levelA) {
                GameCanvas.setLayout(seat, true, false);
                GameCanvas.loadSlot(false, seat, false);
                activeIndex = seat;
                byte[]			seatOrder = GameScreen.expandBytes(cardCount, 0);
                short[]			seatPicked = new short[cardCount];

                for (int index = 0; index < seatOrder.length; index++) {
                    seatPicked[index] = GameCanvas.cellCodes[seatOrder[index]];
                }

                // Only even seats and seats 10 to 12 write leaders. Each pair's two entries
                // therefore come from its even member's sorted cards.
                boolean			oddSeat = (activeIndex & 1) != 0 && activeIndex < 10;

                if (!oddSeat) {
                    int			leaderIndex;
                    if (activeIndex >= 10) {
                        leaderIndex = 10 + (activeIndex - 10 << 1);
                    } else {
                        leaderIndex = activeIndex;
                    }

                    GameCanvas.boardSlots[leaderIndex] = seatPicked[0];
                    GameCanvas.boardSlots[leaderIndex + 1] = seatPicked[1];
                }

                GameCanvas.copyRowValues(seatPicked, activeIndex, true);
            }
        }

        for (int other = 0; other < 8; other++) {
            // For a selected seat below 10, its pair's group is skipped. For seats 10 and up,
            // group seat - 5 is skipped.
            if (other << 1 != (GameCanvas.levelA & 0xfffe) && GameCanvas.levelA < 10 || other + 5 != GameCanvas.levelA && GameCanvas.levelA >= 10) {
                activeIndex = other;

                for (int index = 0; index < 16; index++) {
                    GameCanvas.cellCodes[index] = GameCanvas.codeWords[(other << 4) + index];
                }

                GameCanvas.loadSlot(true, other, false);
                collectUnique(activeIndex << 4);

                // For groups 5 to 7 this gives 10, 12 and 14, which matches the seat mapping 10 +
                // (seat - 10) * 2 with seat = group + 5.
                int		leaderIndex = activeIndex << 1;
                if (GameCanvas.codeLengths[activeIndex << 4] != GameCanvas.boardSlots[leaderIndex]) {
                    GameCanvas.boardSlots[leaderIndex + 1] = GameCanvas.codeLengths[activeIndex << 4];
                }
            }
        }
    }

    /**
     * Blanks 16 entries at offset, then walks the five slot ranges. Each filled slot's card is
     * appended unless it already appears among the first rangeLimits[range] entries. Unused
     * entries stay -1.
     */
    private static void collectUnique(int offset) {
        int			count = 0;

        for (int index = 0; index < 16; index++) {
            GameCanvas.codeLengths[offset + index] = -1;
        }

        for (int range = 0; range <= 4; range++) {
            for (int slot = buildTexts[range << 1]; slot <= buildTexts[(range << 1) + 1]; slot++) {
                // A negative slot index marks an empty slot and is skipped.
                if (GameCanvas.cellBytes[slot] >= 0) {
                    short		card = GameCanvas.cellCodes[GameCanvas.cellBytes[slot]];
                    boolean		found = false;

                    for (int index = 0; index < buildTextsExtended[range]; index++) {
                        if (card == GameCanvas.codeLengths[offset + index]) {
                            found = true;
                            break;
                        }
                    }

                    if (!found) {
                        GameCanvas.codeLengths[offset + count] = card;
                        count++;
                    }
                }
            }
        }
    }

    /**
     * For each of the five groups, swaps the three seatTable entries at groupOffsets[2g + 1] with
     * the three just before them. playerIndex drops by one when ownId moves back and rises by one
     * when ownId moves forward.
     */
    private static void swapGroups() {
        for (int group = 0; group < 5; group++) {
            int offset = GameCanvas.groupOffsets[(group << 1) + 1];

            for (int index = 0; index < 3; index++) {
                short held;
                if ((held = GameCanvas.savedRows[offset + index]) == GameCanvas.emptyCode) {
                    playerIndex--;
                }

                GameCanvas.savedRows[offset + index] = GameCanvas.savedRows[offset - 3 + index];
                if (GameCanvas.savedRows[offset + index] == GameCanvas.emptyCode) {
                    playerIndex++;
                }

                GameCanvas.savedRows[offset - 3 + index] = held;
            }
        }
    }

    /**
     * Clears turn, board and result state, then writes three save blocks. After that it reloads
     * the player's seat, adds the rating and saves every record.
     */
    private static void resetGame() {
        fillBytes(GameCanvas.turnMarks, (byte)-1);
        GameCanvas.elapsed = 0;
        GameCanvas.curMonth = 0;
        GameCanvas.dialogState = 0;
        GameCanvas.finished = false;
        GameCanvas.waiting = false;
        GameCanvas.locked = false;
        GameCanvas.announced = false;
        confirmed = false;
        GameCanvas.skipped = false;
        GameCanvas.passed = false;
        GameCanvas.inGroup = false;
        fillShorts(GameCanvas.rowValuesA, (short)-1);
        fillShorts(GameCanvas.flagSlots, (short)-1);
        fillShorts(GameCanvas.scores, (short)0);
        fillShorts(GameCanvas.history, (short)-1);
        fillShorts(GameCanvas.scores, (short)0);
        GameCanvas.buildPairTable();
        fillBytes(GameCanvas.cachedBytes, (byte)0);

        for (int index = 0; index < counters.length; index++) {
            counters[index] = 0;
        }

        fillBytes(GameCanvas.slotOwners, (byte)-1);
        fillBytes(GameCanvas.gameDataB, (byte)-1);
        fillBytes(GameCanvas.moveLog, (byte)-1);
        updateFlags();
        dirty = false;
        GameCanvas.selectedItem = -1;
        GameCanvas.done = false;
        GameCanvas.waitingInput = false;
        GameCanvas.randomSeed = randomRange(0, 16);
        inventoryOpen = false;

        GameCanvas.curMonth = 0;
        GameCanvas.dialogState = 0;

        int			part = 1;
        try {
            // three blocks of 359 bytes: the seat, its group and the whole table
            for (; part <= 3; part++) {
                // Each block is laid out as: byte 0 owner, 1 evaluation, 2 size, 3 zero, 4 to 259
                // thirty-two 8-byte cards, 260 to 291 slot indices, 292 to 355 thirty-two shorts,
                // and 356 to 358 zeros. Part 3 starts at 718.
                int base = (part - 1) * 359;
                GameCanvas.dataBlock[base] = GameCanvas.slotOwners[part - 1];
                int size = 0;
                switch(part) {
                    case 1:
                        GameCanvas.copyRowValues(GameCanvas.cellCodes, playerIndex, false);
                        size = GameCanvas.groupSizes[playerIndex];
                        break;
                    case 2:
                        // This uses the same seat-to-group mapping as redistributeCards. Part 3
                        // instead uses group 8, which holds the 32-card table set.
                        if (playerIndex < 10) {
                            GameCanvas.copyBlockValues(GameCanvas.cellCodes, playerIndex >> 1, false);
                        } else {
                            GameCanvas.copyBlockValues(GameCanvas.cellCodes, playerIndex - 5, false);
                        }

                        size = 16;
                        break;
                    case 3:
                        GameCanvas.copyBlockValues(GameCanvas.cellCodes, 8, false);
                        size = 32;
                        break;
                    default:
                        break;
                }

                // The evaluation always covers 32 entries, whatever the block's size.
                GameCanvas.findValueIndex(32, GameCanvas.cellCodes);

                GameCanvas.dataBlock[base + 1] = (byte)GameCanvas.currentCard;

                GameCanvas.dataBlock[base + 2] = (byte)size;
                GameCanvas.dataBlock[base + 3] = 0;

                for (int index = 0; index < 32; index++) {
                    System.arraycopy(GameCanvas.cardRankTable[index], 0, GameCanvas.dataBlock, base + 4 + (index << 3), 8);
                }

                // computeSlots fills slotIndices, which are stored right after the card bytes.
                GameCanvas.buildPermutation();

                System.arraycopy(GameCanvas.cellBytes, 0, GameCanvas.dataBlock, base + 260, 32);

                for (int index = 0; index < 32; index++) {
                    writeShort(GameCanvas.dataBlock, base + 292 + (index << 1), GameCanvas.cellCodes[index]);
                }

                GameCanvas.dataBlock[base + 356] = 0;
                GameCanvas.dataBlock[base + 357] = 0;

                GameCanvas.scoreLeft = 0;

                GameCanvas.dataBlock[base + 358] = 0;

                GameCanvas.scoreRight = 0;
            }

            fillBytes(saveHeader, (byte)0);
            GameCanvas.cachedBytes = new byte[6132];
        } catch (Exception e) {
        }

        // The player's seat is reselected here so that cards and evaluation describe the player
        // again after the blocks were written.
        GameCanvas.setLayout(playerIndex, true, false);
        GameCanvas.findValueIndex(32, GameCanvas.cellCodes);

        GameCanvas.totalRating += averageRating(GameCanvas.emptyCode);

        MenuScreen.saveAllRecords(true);

        GameCanvas.resetting = false;
    }

    /**
     * isLeader is true when ownId is one of the player's two pair-leader entries. canPlay is false
     * for seats 10 and up with an evaluation of 16 or more. inGroup requires ownId among the
     * table's 32 group entries, and if it is absent, results[2] becomes -2.
     */
    private static void updateFlags() {
        GameCanvas.isLeader = false;
        for (int index = 0; index < 2; index++) {
            // For example, playerIndex 7 checks entries 6 and 7, and playerIndex 11 checks entries
            // 12 and 13.
            int			leaderIndex = index + (playerIndex >> 1 << 1);
            if (playerIndex >= 10) {
                leaderIndex = index + 10 + (playerIndex - 10 << 1);
            }

            if (GameCanvas.emptyCode == GameCanvas.boardSlots[leaderIndex]) {
                GameCanvas.isLeader = true;
                break;
            }
        }

        canPlay = true;
        if (playerIndex >= 10 && GameCanvas.currentCard >= 16) {
            canPlay = false;
        }

        GameCanvas.inGroup = false;

        for (int index = 0; index < 32; index++) {
            // Only the low byte of each entry is compared with ownId.
            if ((short)(GameCanvas.codeWords[index + 128] & 0xff) == GameCanvas.emptyCode) {
                GameCanvas.inGroup = true;
                break;
            }
        }

        if (!GameCanvas.inGroup) {
            GameCanvas.results[2] = -2;
        }
    }

    private static void updateScore() {
        if ((playerIndex & 1) != 0) {
            int			oddSeat = playerIndex;
        }

        // The previous values are kept so that the comparisons below can tell whether rank and
        // levels held or fell.
        GameCanvas.previousRank = GameCanvas.rank;
        GameCanvas.previousGroupLevel = GameCanvas.groupLevel;
        GameCanvas.previousPairLevel = GameCanvas.pairLevel;
        // A result of -1 gives rank 0.
        GameCanvas.rank = GameCanvas.results[0] + 1;

        byte			pairResult;
        // A result of 1 gives level 5. A result of -1 or -2 gives 0. Any other result r gives
        // max(0, r - 2), so 4 gives 2 and 2 gives 0.
        if ((pairResult = GameCanvas.results[1]) != -1 && pairResult != -2) {
            if (pairResult == 1) {
                GameCanvas.pairLevel = 5;
            } else {
                GameCanvas.pairLevel = Math.max(0, pairResult - 2);
            }
        } else {
            GameCanvas.pairLevel = 0;
        }

        byte			groupResult;
        if ((groupResult = GameCanvas.results[2]) != -1 && groupResult != -2) {
            if (groupResult == 1) {
                GameCanvas.groupLevel = 5;
            } else {
                GameCanvas.groupLevel = Math.max(0, groupResult - 2);
            }
        } else {
            GameCanvas.groupLevel = 0;
        }

        boolean			oddSeat = (playerIndex & 1) != 0 && playerIndex < 10;

        // When the value held or rose, pointDeltas uses indices 0 to 3, and when it fell, indices
        // 4 to 7. Rank uses 0 or 1 depending on whether the seat is odd, pair uses 2 and group
        // uses 3, and each fallen index is offset by four.
        if (GameCanvas.rank >= GameCanvas.previousRank) {
            GameCanvas.points += GameCanvas.pointDeltas[oddSeat ? 0 : 1];
        } else {
            GameCanvas.points += GameCanvas.pointDeltas[4 + (oddSeat ? 0 : 1)];
        }

        if (GameCanvas.groupLevel >= GameCanvas.previousGroupLevel) {
            GameCanvas.points += GameCanvas.pointDeltas[3];
        } else {
            GameCanvas.points += GameCanvas.pointDeltas[7];
        }

        if (GameCanvas.pairLevel >= GameCanvas.previousPairLevel) {
            GameCanvas.points += GameCanvas.pointDeltas[2];
        } else {
            GameCanvas.points += GameCanvas.pointDeltas[6];
        }

        // The total is clamped so that points never go below zero after this update.
        if (GameCanvas.points < 0) {
            GameCanvas.points = 0;
        }

        switch(GameCanvas.groupLevel) {
            case 5:
                score += 10;
                break;
            default:
                break;
        }

        switch(GameCanvas.pairLevel) {
            case 5:
                score += 2;
                break;
            default:
                break;
        }

        if (GameCanvas.rank == 1) {
            score += 5;
        }
    }

    /*
     * Switches a menu system between numbered screens and keeps its list of history records. onCommand
     * resets shared scroll, cursor, timer and cache state, then records where the user came from. It
     * saves the old screen's cursor in recordCache and picks a key mode. It then stores the new screen
     * code, restores or defaults the cursor, runs per-screen setup and finally calls resetLayout.
     * Helpers build the visible-entry list from history records (computeScrollLayout with
     * isRecordVisible) and gather card records (mergeRecord). Others persist the history to a
     * RecordStore named by statusText and forward to buildCommand. All state is static and shared with
     * GameCanvas.
     */

    /**
     * Ordering matters: the old screenState is read for previousScreen, the selection cache and
     * the key-mode groups before it is replaced. Cached selection is restored only after the
     * replacement, and resetLayout always runs last. Screens 136 and 256 may recurse into 1030 and
     * return early.
     */
    public static void onCommand(int screen) {
        GameCanvas.pointerReleased = false;
        statusMessage = null;
        shopOpen = true;
        autoSaveEnabled = false;
        canExit = true;
        // -1 marks the cached name, icon and count as unknown so they are looked up again on the
        // next draw.
        bannerTimer = -1;
        cachedNameKey = -1;
        bannerIndex = -1;

        if (screen == 67108869 || screen == 67108867) {
            cachedNameKey = -1;
            offerCount = -1;
        }

        if (screen == 32) {
            drawOverlay = true;
        }

        // leaving screen 32 clears the flag
        if (screenState == 32 && screen != 32) {
            drawOverlay = false;
        }

        GameCanvas.pendingSeed = 0;

        if (screen == 134) {
            toolLocked = false;
            toolTarget = -1;
            dirtyFlags3 = (byte) (dirtyFlags3 | 8);
            draftFinished = false;
        }

        GameCanvas.resetCounters();

        tutorialEnabled = true;

        stageIndex = -1;
        nameCursor = 0;
        keyRepeatCount = 0;
        scrollOffset2 = 0;

        Painter.resetClips();

        shopScroll = 0;
        GameCanvas.drawnTextLength = 0;

        GameCanvas.dirty = true;

        popupId = 0;
        gameMode = 0;

        // nothing more to do when re-entering screen 265
        if (265 == screen && screenState == 265) {
            return;
        }

        if (screen == 51) {
            GameCanvas.mapOffset = 0;
        }

        int nScreen = screenState;

        statsShown = true;

        // previousScreen is taken from screenState here because the assignment that replaces it
        // comes later; leaving 1048582 records savedCommand so a return skips that screen.
        if (screenState != 1048582) {
            previousScreen = screenState;
        } else {
            previousScreen = inventoryScroll;
        }

        // remember the selection of the screen being left
        if (GameCanvas.cacheSelection) {
            // screenState still names the screen being left at this point, so the cursor is filed
            // under the old screen.
            Integer key = new Integer(screenState);
            Integer selectedIdx = new Integer(selectedIndex);
            recordCache3.put(key, selectedIdx);

            GameCanvas.cacheSelection = false;
        }

        // masking off the lower 5 bits gives the screen group
        int screenMask = screenState & -32;
        // -32 clears the low five bits: 265 & -32 = 256 and 258 & -32 = 256, so they share a
        // group, while 134 & -32 = 128.
        int testMask = screen & -32;
        // Screens 133 and 1030 reset the entry list and use key mode 2, unless previousScreen is
        // 513, which sends them through the ordinary checks. Otherwise, moving from 134 (group
        // 128) to 258 (group 256) picks mode 4, while 258 to 256 stays in one group and changes
        // nothing.
        if (screen != 133 && screen != 1030 || previousScreen == 513) {
            if (screen == 134) {
                GameCanvas.setTransitionMode(1);
            } else if (screen == 2055 && 134 == previousScreen) {
                GameCanvas.setTransitionMode(4);
            } else if (testMask != screenMask && screen != 265 && testMask == 256
                    && previousScreen != 67108867) {
                GameCanvas.setTransitionMode(4);
            }
        } else {
            findActiveEntry();
            GameCanvas.setTransitionMode(2);
        }

        GameCanvas.abilityFilter = 0;

        // Sub-index and viewed result are kept when moving into or out of any of these four
        // screens, so those screens keep their position.
        if (screenState != 1048582 && screen != 1048582
                && screenState != 131072 && screen != 131072
                && screenState != 1048598 && screen != 1048598
                && screenState != 131074 && screen != 131074) {
            GameCanvas.subIndex = 0;
            GameCanvas.viewedResult = 0;
        }

        gridOffset = 0;

        screenState = screen;

        // try to restore the selection cached for this screen
        boolean usedDefault = true;
        // usedDefault stays true unless the cache held an entry for the new screen; the restore
        // flag is one-shot and cleared either way.
        if (GameCanvas.restoreSelection) {
            Integer s = new Integer(screenState);
            Object obj = recordCache3.get(s);
            if (obj != null) {
                selectedIndex = ((Integer) obj).intValue();
                usedDefault = false;
            } else {
                usedDefault = true;
            }
            GameCanvas.restoreSelection = false;
        }

        if (usedDefault) {
            selectedIndex = 0;
            if (screenState == 134) {
                selectedIndex = 1;
            }
        }

        menuState = 0;
        needsRedraw = true;
        GameCanvas.dirty = true;
        moneyDelta = -1;
        statsDirty = false;
        cursorBlink = false;
        initStep = 0;
        shopBusy = false;
        GameCanvas.scrollPosition = 0;
        GameCanvas.scrollOffset = 0;
        firstRun = false;
        buyLocked = false;

        // listCursor survives moves among 1048580, 1048585 and 1048586 and is zeroed for any other
        // transition.
        if (previousScreen != 1048580 && screen != 1048585 && screen != 1048586 && previousScreen != 1048586) {
            eventCapacity = 0;
        }

        maxMoney = 0;

        // labels2 must hold at least seven strings.
        for (int i = 0; i < 7; i++) {
            toolLabels[i] = "";
        }

        GameCanvas.refillHome = false;
        GameCanvas.idleTime = 0;
        GameCanvas.forceRedraw = true;
        GameCanvas.dialogTimer = 0;
        if (screen == 1030 || screen == 133) {
            activeMode = 0;
        }

        if (screen == 136 || screen == 256) {
            // In entry mode with an unlocked list, the recursive call runs the full setup for
            // 1030, including computeScrollLayout. The saved page position and entry count from
            // activeIndex, pageStart and activeCount are then copied back over its results.
            if (gameActive && !GameCanvas.listLocked) {
                onCommand(1030);
                if (screenState != 136) {
                    defaultScreen = statusTimer;
                    menuState = statusX;
                }
                leftSoftkey = statusY;
                return;
            }

            GameCanvas.prepareStats();

            // Odd levels below 10 select the itemCounts table instead of itemIds: level 3 gives
            // true, while 4 or 11 give false.
            boolean showMillions = (GameCanvas.levelNumber & 1) != 0 && GameCanvas.levelNumber < 10;
            String trRecent = null;
            if ((GameCanvas.statsType == 1 && GameCanvas.itemStatEnabled)
                    || (GameCanvas.statsType == 3 && GameCanvas.championStatEnabled)
                    || (GameCanvas.statsType == 2 && GameCanvas.newGame && GameCanvas.selectedGroup != -1)) {

                if (GameCanvas.statsType == 1) {
                    // leagueRank is one-based, so ranks 0 and 1 both use table entry 0, rank 3 uses
                    // entry 2, and -1 shows string 200; on the group line below, regionIndex 0
                    // falls back to entry 1.
                    trRecent = new StringBuffer().append(GameCanvas.getString(906)).append(GameCanvas.leagueRank == -1 ? GameCanvas.getString(200) : (showMillions ? GameCanvas.getString(optionTextsAlt[GameCanvas.leagueRank > 0 ? GameCanvas.leagueRank - 1 : 0]) : GameCanvas.getString(optionTexts[GameCanvas.leagueRank > 0 ? GameCanvas.leagueRank - 1 : 0]))).toString();
                } else if (GameCanvas.statsType == 2) {
                    trRecent = new StringBuffer().append(GameCanvas.getString(907)).append(GameCanvas.getString(settingsTextsAlt[GameCanvas.regionIndex > 0 ? GameCanvas.regionIndex : 1])).toString();
                } else if (GameCanvas.statsType == 3) {
                    trRecent = new StringBuffer().append(GameCanvas.getString(908)).append(GameCanvas.getString(settingsTexts[GameCanvas.cupIndex])).toString();
                }
            }
            toolLabels[0] = new StringBuffer().append(GameCanvas.getString(1071)).append(GameCanvas.formatMoney(GameCanvas.funds)).toString();
            // Remaining time is scaled by 12: a total of 10 with 4 used gives 72.
            toolLabels[1] = new StringBuffer().append(GameCanvas.getString(909)).append(GameCanvas.formatMoney((GameCanvas.getBaseValue(GameCanvas.emptyCode) - GameCanvas.balance) * 12)).toString();
            if (toolLabels[2] == "") {
                toolLabels[2] = toolLabels[0];
            } else {
                toolLabels[0] = toolLabels[GameCanvas.randomRange(0, 2)];
                toolLabels[1] = toolLabels[GameCanvas.randomRange(2, 4)];
                toolLabels[2] = toolLabels[GameCanvas.randomRange(4, 6)];
            }

            initStep = 0;
        }

        switch (screen) {

            case 32:
                inMenu = true;
                drawFrame = true;
                // On screen 32 the cursor moves to row 1 when a level is set and the low 16 bits
                // of emptyCode are not all ones, unless the user came from 39; coming from 40 puts
                // it on row 7 instead.
                if (GameCanvas.levelNumber != -1 && (GameCanvas.emptyCode & '\uffff') != '\uffff'
                        && previousScreen != 39) {
                    selectedIndex = 1;
                }
                if (previousScreen == 40) {
                    selectedIndex = 7;
                }
                GameCanvas.returnTarget = -1;
                MenuScreen.clearQueue();
                break;

            case 36:
            case 1048579:
                canExit = true;
                maxMoney = 0;
                GameCanvas.mapOffset = 0;
                lastKey = 0;
                break;

            case 40:
                GameCanvas.setTransitionMode(0);
                break;

            case 69:
                updateScore();
                break;

            case 70:
            case 4097:
            case 4098:
                GameCanvas.dialogTimer = 45;
                break;

            case 73:
            case 131074:
            case 1048584:
            case 1048589: {
                pendingProduct = 0;
                // the base distances are computed only once
                if (lastProduct == 0 && offerTarget == 0) {
                    // Both distances start equal, and once distanceInitFlag is 1 they are never
                    // recomputed here; the saved copies let later code compare against the values
                    // at entry.
                    lastPrice = lastProduct = GameCanvas.getItemValue(GameCanvas.emptyCode) * 12;
                    offerTarget = 1;
                }
                lastResult = lastProduct;
                offerIndex = lastPrice;
                int itemId = -1;
                int reserveId = -1;
                int unitId = -1;
                // Screens 73 and 131074 use the player as both reserve and unit with currentItem.
                // Screens 1048584 and 1048589 use currentItem with the record's ids at offsets 1
                // and 23. Others take all three from currentRecord at offsets 3, 1 and 23. Without
                // a record the missing ids stay -1.
                if (screen != 131074 && screen != 73) {
                    if (screen != 1048584 && screen != 1048589) {
                        if (currentRecord != null) {
                            itemId = GameCanvas.readShort(currentRecord, 3);
                            reserveId = GameCanvas.readShort(currentRecord, 1) & '\uffff';
                            unitId = GameCanvas.readShort(currentRecord, 23) & '\uffff';
                        }
                    } else {
                        itemId = scrollY;
                        if (currentRecord != null) {
                            reserveId = GameCanvas.readShort(currentRecord, 1) & '\uffff';
                            unitId = GameCanvas.readShort(currentRecord, 23) & '\uffff';
                        }
                    }
                } else {
                    unitId = reserveId = GameCanvas.emptyCode;
                    itemId = scrollY;
                }
                // Bands on tempFuel: above 40 gives 88888. From 30 to 40 it scales 100–200% of the
                // rate: 35 with rate 80 gives (100 + 50) * 80 / 100 = 120. From 0 to 29 it scales
                // 25% up to just under 100%: 12 with rate 80 gives (25 + 30) * 80 / 100 = 44.
                // Negative values give 25%.
                int tempFuel = 60 - evaluateUnitFit(itemId, unitId, reserveId, pendingProduct + 1);
                int resourceRate = GameCanvas.getBaseValue2(itemId);
                if (tempFuel > 40) {
                    pendingPrice = 88888;
                } else if (tempFuel >= 30) {
                    pendingPrice = (100 + (tempFuel - 30) * 100 / 10) * resourceRate / 100;
                } else if (tempFuel >= 0) {
                    pendingPrice = (25 + tempFuel * 75 / 30) * resourceRate / 100;
                } else {
                    pendingPrice = resourceRate * 25 / 100;
                }
                GameCanvas.textBuffer.setLength(0);
                // The buffer stays empty when the count is zero or negative.
                if (GameCanvas.getCityValue(scrollY) > 0) {
                    GameCanvas.textBuffer.append(GameCanvas.getCityValue(scrollY) * 12);
                }
                break;
            }

            case 133:
            case 1030:
                computeScrollLayout();
                break;

            case 134:
                // Returning from 133 with the cursor past row 9 puts it back on row 2 and panel 2.
                if (previousScreen == 133 && selectedIndex > 9) {
                    selectedIndex = 2;
                    setPanel(2);
                }
                MenuScreen.popupShown = false;
                GameCanvas.dialogTimer = 0;
                break;

            case 256:
                if (134 == previousScreen) {
                    GameCanvas.setTransitionMode(4);
                }
                break;

            case 258:
            case 514:
            case 8388611:
                // grid of three columns
                selectedSlot = GameCanvas.selectedSlot / 3;
                // gridIndex 7 gives rowGroup 2 and subIndex 1.
                GameCanvas.subIndex = GameCanvas.selectedSlot % 3;
                break;

            case 265:
                for (int i = 0; i < 2; i++) {
                    boolean held = GameCanvas.holdFlag;
                }
                statusVisible = false;
                break;

            case 512:
                if (134 == previousScreen) {
                    GameCanvas.setTransitionMode(2);
                }
                break;

            case 1031:
            case 8197: {
                gridLevel = 0;
                itemCount3 = 0;
                int slot = 0;
                // Entries of -1 are empty slots, and the low 14 bits hold the resource id. A card
                // in state 1 for which hasCardOfType is false is removed. Any other card is listed
                // only if some history record involves the player at offset 1 or 23 with that id
                // at offset 3, and only the first such record is used.
                for (int k2 = 0; k2 < GameCanvas.ownedCards.length; k2++) {
                    if (GameCanvas.ownedCards[k2] != -1) {
                        int resourceId = GameCanvas.ownedCards[k2] & 0x3FFF;
                        int levelMastered = GameCanvas.getCellRank(resourceId);
                        if (levelMastered == 1 && (levelMastered != 1 || !hasCardOfType(resourceId))) {
                            GameLoader.removeItem(resourceId);
                        } else {
                            int index4 = 0;
                            while (index4 < syncState) {
                                byte[] recordentry = MenuScreen.getMessage(index4);
                                if (((GameCanvas.readShort(recordentry, 1) & '\uffff') != GameCanvas.emptyCode && (GameCanvas.readShort(recordentry, 23) & '\uffff') != GameCanvas.emptyCode) || GameCanvas.readShort(recordentry, 3) != resourceId) {
                                    index4++;
                                } else {
                                    eventQueue[slot] = (short) resourceId;

                                    if (recordentry[22] == 1) {
                                        eventQueue[slot] = (short) (eventQueue[slot] | '\u8000');
                                    }
                                    slot++;
                                    itemCount3++;

                                    break;
                                }
                            }
                        }
                    }
                }
                break;
            }

            case 1033:
                itemCount3 = 0;
                // Copies non-empty commander ids in reverse: {5, -1, 9} yields candidateUnits {9,
                // 5} and itemCount3 2.
                for (int k3 = GameCanvas.commanderIds.length - 1, index5 = 0; k3 >= 0; k3--) {
                    if (GameCanvas.commanderIds[k3] != -1) {
                        eventQueue[index5++] = GameCanvas.commanderIds[k3];
                        itemCount3++;
                    }
                }
                break;

            case 1037:
                if (134 == previousScreen) {
                    GameCanvas.setTransitionMode(1);
                }
                break;

            case 2051:
                // scrollIndex is kept only when arriving from 132 or 4194306.
                if (previousScreen != 132 && previousScreen != 4194306) {
                    GameCanvas.scrollIndex = 0;
                }
                if (!drawBackground) {
                    GameCanvas.subIndex = GameCanvas.savedSubIndex;
                    GameCanvas.actionScreen = GameCanvas.savedActionScreen;
                    drawBackground = false;
                } else {
                    GameCanvas.subIndex = GameCanvas.archivedSubIndex;
                }
                GameCanvas.decodeBlock(GameCanvas.actionScreen, GameCanvas.levelNumber, true, false);
                break;

            case 8192:
                if (134 == previousScreen) {
                    GameCanvas.setTransitionMode(3);
                }
                break;

            case 8193:
                if (134 == previousScreen) {
                    GameCanvas.setTransitionMode(4);
                }
                break;

            case 8194: {
                // leftFrame is panelFrames[2] minus 2 when the panel length is at least 5 (else 0)
                // for a custom panel, or the state minus 2 otherwise. State 4 gives 2, and states
                // -1 and 1 override with 0 and 5.
                GameCanvas.panelBase = GameCanvas.panelStates[0];
                byte newReserve = GameCanvas.panelStates[2];
                if (GameCanvas.leftCustom) {
                    GameCanvas.leftFrame = GameCanvas.panelFrames[2];
                    if (5 <= GameCanvas.panelLengths[2]) {
                        GameCanvas.leftFrame -= 2;
                    } else {
                        GameCanvas.leftFrame = 0;
                    }
                } else {
                    GameCanvas.leftFrame = newReserve - 2;
                }
                if (newReserve == -1) {
                    GameCanvas.leftFrame = 0;
                } else if (newReserve == 1) {
                    GameCanvas.leftFrame = 5;
                }
                // The right side mirrors the left with a step of 1 and a length threshold of 2. A
                // short custom panel shows frame 1 only when all three parts are done.
                byte newUnit = GameCanvas.panelStates[1];
                if (GameCanvas.rightCustom) {
                    GameCanvas.rightFrame = GameCanvas.panelFrames[1];
                    if (2 <= GameCanvas.panelLengths[1]) {
                        GameCanvas.rightFrame--;
                    } else {
                        GameCanvas.rightFrame = 0;
                        if (GameCanvas.firstPartDone && GameCanvas.secondPartDone && GameCanvas.thirdPartDone) {
                            GameCanvas.rightFrame = 1;
                        }
                    }
                } else {
                    GameCanvas.rightFrame = newUnit - 2;
                }
                if (newUnit == -1) {
                    GameCanvas.rightFrame = 0;
                } else if (newUnit == 1) {
                    GameCanvas.rightFrame = 5;
                }
                break;
            }

            case 1048583:
            case 1048588:
                selectedIndex = 1;
                // The price is preloaded into the text buffer so the edit field starts with it.
                displayedValue = GameCanvas.getCityRating(scrollY);
                GameCanvas.textBuffer.setLength(0);
                GameCanvas.textBuffer.append(displayedValue);
                break;

            case 1048598:
                scrollX = 0;
                gridOffset = 0;
                // Rows are reallocated on each visit. A type 1–3 record for currentItem involving
                // the player replaces row 0 and ends the scan without changing cardCount, while
                // types 4–6 go through mergeRecord until maxRecords rows are filled.
                cardData = new byte[helpPage][20];
                for (int index2 = 0; index2 < syncState; index2++) {
                    byte[] recordentry = MenuScreen.getMessage(index2);
                    byte recordType = recordentry[0];
                    if (recordType > 0 && recordType <= 6 && GameCanvas.readShort(recordentry, 3) == scrollY && ((GameCanvas.readShort(recordentry, 1) & '\uffff') == GameCanvas.emptyCode || (GameCanvas.readShort(recordentry, 23) & '\uffff') == GameCanvas.emptyCode)) {
                        if (recordType == 1 || recordType == 2 || recordType == 3) {
                            cardData[0] = recordentry;
                            gridOffset = 0;
                            break;
                        }

                        if (recordType == 4 || recordType == 5 || recordType == 6) {
                            mergeRecord(recordentry);
                            if (scrollX == helpPage) {
                                break;
                            }
                        }
                    }
                }
                break;

            case 67108867:
            case 67108869:
                offerTimer = 0;
                offerCount = -1;
                break;

            default:
                break;
        }

        // Layout reset comes after all per-screen setup so it sees the values chosen above.
        resetLayout();
        initStep = 0;
        GameCanvas.animState = -1;
        started = false;
    }

    /**
     * Rebuilds entryIndices by scanning history from the newest index down to 0. Each scanned
     * record is assigned to currentRecord before isRecordVisible runs, because that check reads
     * currentRecord. After the loop currentRecord is left on the record at index 0.
     */
    private static void computeScrollLayout() {
        menuState = 0;
        defaultScreen = 0;
        leftSoftkey = 0;
        rightSoftkey = 0;

        for (int iii = 0; iii < recordFlags.length; iii++) {
            recordFlags[iii] = -1;
        }

        // position of the last visible entry whose high nibble at offset 19 is clear
        int lastEmpty = -1;
        // Because the scan runs downward, the last type-8 match written to homeRecordIndex is the
        // lowest history index.
        int index = syncState - 1;
        int slot = 0;
        for (; index >= 0; index--) {
            if (isRecordVisible(currentRecord = MenuScreen.getMessage(index))) {
                recordFlags[slot++] = (byte) index;
                leftSoftkey++;
                if (currentRecord[0] == 8) {
                    syncStep = index;
                }
                if ((currentRecord[19] & 0xf0) == 0) {
                    rightSoftkey++;
                    // lastEmpty counts positions in the visible list, not history indexes.
                    lastEmpty = leftSoftkey - 1;
                }
            }
        }

        // pages hold seven entries
        if (leftSoftkey <= 7) {
            // With seven or fewer entries there is one page, and the cursor goes to the last empty
            // entry: 5 entries with 3 empty gives firstVisible 2, and none empty gives 0.
            defaultScreen = 0;
            menuState = 0 + rightSoftkey + (rightSoftkey > 0 ? -1 : 0);
        } else if (lastEmpty == -1) {
            defaultScreen = 0;
            menuState = 0;
        } else {
            // The page start snaps to a multiple of 7 minus 1: lastEmpty 10 gives 11 / 7 * 7 - 1 =
            // 6, lastEmpty 5 gives 0, and lastEmpty 20 gives 20.
            defaultScreen = lastEmpty - 7 + 1 <= 0 ? 0 : (lastEmpty + 1) / 7 * 7 - 1;
            menuState = lastEmpty;
        }
        if (defaultScreen < 0) {
            defaultScreen = 0;
        }

        // Non-zero pending values override the computed positions once and are then cleared.
        if (menuSelection != 0) {
            menuState = menuSelection;
            menuSelection = 0;
        }
        if (shopPage != 0) {
            defaultScreen = shopPage;
            shopPage = 0;
        }
    }

    /**
     * Visible cases: type 7 with byte 16 at most 0, or any type above 7 except 23 and 24. Also
     * positive types other than 1 that involve the player at offset 1 or 23, when currentRecord
     * byte 16 is 0 or 1, except type 5 whose offset-23 id is the player. Type 23 counts with byte
     * 20 equal to 0, and type 24 with byte 20 equal to -1.
     */
    private static boolean isRecordVisible(byte[] ai) {
        byte b = ai[0];
        if ((b == 7 && ai[16] <= 0)
                || (b > 7 && b != 23 && b != 24)
                || ((b != 5 || (GameCanvas.readShort(ai, 23) & '\uffff') != GameCanvas.emptyCode)
                    && b > 0 && b != 1
                    && ((GameCanvas.readShort(ai, 1) & '\uffff') == GameCanvas.emptyCode
                        || (GameCanvas.readShort(ai, 23) & '\uffff') == GameCanvas.emptyCode)
                    && currentRecord[16] >= 0
                    && currentRecord[16] < 2)
                || (b == 23 && ai[20] == 0)
                || (b == 24 && ai[20] == -1)) {
            return true;
        }
        return false;
    }

    // adds the record, or adds its value at offset 11 to an entry with the same id
    private static void mergeRecord(byte[] wbyte0) {
        // Once maxRecords rows are filled, further records are ignored.
        if (scrollX == helpPage) {
            return;
        }
        for (int ii = 0; ii <= scrollX; ii++) {
            // Rows are matched on the unsigned short at offset 1; a match writes the offset-11
            // field into that row and stops without adding a row.
            if ((GameCanvas.readShort(cardData[ii], 1) & '\uffff') == (GameCanvas.readShort(wbyte0, 1) & '\uffff')) {
                GameCanvas.writeInt(cardData[ii], 11, GameCanvas.readInt(wbyte0, 11));
                return;
            }
        }

        // The row takes the passed array itself.
        cardData[scrollX++] = wbyte0;
    }

    // record 1 holds the entry count followed by 27-byte entries
    private static void saveOrLoadRecords(boolean save) {
        // The buffer is 1 + 51 * 27 bytes. Any exception ends the operation silently, and the
        // store is closed only on the normal path.
        try {
            RecordStore rs = null;
            byte[] data = new byte[1378];
            if (save) {
                int ppp = syncState;
                short offset = 1;
                for (int k = 0; k < ppp; k++) {
                    byte[] recordentry = MenuScreen.getMessage(k);
                    // Only entries with a non-zero type are written, and only while the next block
                    // fits: after 50 entries the offset is 1351 and the next would reach 1378, so
                    // at most 50 are stored.
                    if (recordentry[0] != 0 && ((int) offset) + 27 < 1378) {
                        System.arraycopy(recordentry, 0, data, (int) offset, 27);
                        offset = (short) (offset + 27);
                    }
                }
                // The count byte holds recordTotal truncated to a byte.
                data[0] = (byte) ppp;
                rs = RecordStore.openRecordStore(MenuScreen.responseText, true);
                rs.setRecord(1, data, 0, data.length);
            } else {
                rs = RecordStore.openRecordStore(MenuScreen.responseText, true);
                // The count is read unsigned, clearHistory runs before reloading, and each 27-byte
                // block is copied into a template row before pushHistory receives it.
                if (rs.getNumRecords() > 0) {
                    rs.getRecord(1, data, 0);
                    int ppp = data[0] & 255;
                    short offset2 = 1;
                    MenuScreen.clearQueue();
                    for (int k2 = 0; k2 < ppp; k2++) {
                        System.arraycopy(data, offset2, slotStates[k2], 0, 27);
                        MenuScreen.enqueueMessage(slotStates[k2]);
                        offset2 = (short) (offset2 + 27);
                    }
                } else {
                    // A new store gets a zeroed record so that record id 1 exists for a later
                    // setRecord.
                    rs.addRecord(data, 0, data.length);
                }
            }
            rs.closeRecordStore();
        } catch (Exception e) {
        }
    }

    /**
     * The eight trailing arguments of buildCommand are all -1.
     */
    static void dispatchDefault(int screen, int pageIdx, int unitId, int targetCount, int stage) {
        buildCommand(screen, pageIdx, unitId, targetCount, stage, -1, -1, -1, -1, -1, -1, -1, -1);
    }

    /**
     * index1–index3 fill the fifth to seventh slots and index4–index6 the ninth to eleventh; the
     * eighth and the last two slots get -1.
     */
    public static void dispatchWithOffsets(int screen, int pageIdx, int unitId, int targetCount, int index1, int index2, int index3, int index4, int index5, int index6) {
        buildCommand(screen, pageIdx, unitId, targetCount, index1, index2, index3, -1, index4, index5, index6, -1, -1);
    }

    /*
     * Builds, scores and files 27-byte command records for unit and faction actions, all through
     * static state shared with GameCanvas. buildCommand takes a record, either new or cleared from the
     * history, and fills it by command code. The usual layout is owner shorts at offsets 1 and 23, the
     * unit at 3, an int value at 5, and result bytes at 9 or 15. Phase and turn go at 18 and 19, and
     * then the record is pushed onto the history. computeScore and evaluateUnitFit rate a unit against
     * odds and factions. Case 6 and applyCommandResult turn those ratings into outcomes, and
     * hasMatchingCommand scans the history to skip repeats. planActions and collectIdleUnits pick
     * player units and candidate factions and issue code 4 and code 8 commands through
     * dispatchDefault.
     */

	/**
	 * Builds a 27-byte command record, fills it according to its code and
	 * pushes it onto the history.
	 */
	public static void buildCommand(int code, int x, int y, int senderId,
			int targetId, int serialId, int resultCode, int cmdTargetLow,
			int cmdTargetHigh, int extraFlag, int actionType, int subValue,
			int extra) {
		// A fresh array starts all zero; only a record taken from the history below is filled with
		// -1 first.
		byte[] record = new byte[27];
		while (recordTotal >= 80) {
			GameCanvas.fillBytes(record = MenuScreen.pollMessage(), (byte) -1);
		}
		// A record cleared to -1 gets template contents copied in before its fields are written; a
		// fresh all-zero record keeps its zeros.
		for (int i = 0; i < 50; i++) {
			if (record[0] == -1) {
				System.arraycopy(recordData[i], 0, record, 0,
						record.length);
				break;
			}
		}

		// Byte 20 defaults to -1 for every code; only code 23 with targetId 1 sets it to 0.
		record[0] = (byte) code;
		record[20] = -1;
		// A value of -1 means no attacker slot, and codes 12, 25 and 26 then leave their side
		// fields unset.
		final int currentPlayer = GameCanvas.attackerSlot;
		switch (code) {
		case 1: {
			record[20] = -1;
			GameCanvas.writeShort(record, 1, (short) GameCanvas.emptyCode);
			GameCanvas.writeShort(record, 23,
					(short) GameCanvas.getOwnerId(scrollY));
			GameCanvas.writeShort(record, 3, (short) scrollY);
			GameCanvas.writeInt(record, 5, currentGrowthRate);
			// The result byte is 0 only on screen state 0x100007 and 1 on every other screen.
			if (screenState == 0x100007) {
				record[9] = 0;
			} else {
				record[9] = 1;
			}
			record[10] = 1;

			// The unit is reset before command 113 is posted to its owner, so the owner sees it in
			// its reset state.
			GameCanvas.setCellRank(scrollY, 0);
			GameCanvas.addRecentTagged(scrollY);
			GameCanvas.resetUnit(scrollY);
			GameCanvas.setPlayerFlags(scrollY, 1);

			buildCommand(113, -1, GameCanvas.readShort(record, 23), -1,
					x, scrollY, -1, -1, -1, -1, -1, -1, -1);
			break;
		}
		case 2: {
			System.arraycopy(achievementFlags, 1, record, 1, 26);
			final short unitId = GameCanvas.readShort(record, 3);
			// An unsigned owner of 65535 means no owner, so the result is forced to 1 and the
			// rating below is skipped.
			if ((GameCanvas.readShort(record, 23) & 0xFFFF) >= 65535) {
				record[9] = 1;
				break;
			}
			int primaryValue = GameCanvas.readInt(record, 5);
			final int unitValue = GameCanvas.getItemValue(unitId);
			// A given senderId replaces the value stored at offset 5 and is the value rated below.
			if (senderId != -1) {
				primaryValue = senderId;
				GameCanvas.writeInt(record, 5, (short) senderId);
			}
			if (record[10] == 1) {
				// For example, with a unit value of 200 a value of 185 is above 180 and, if the
				// earlier result was 2, gets a coin flip. A value of 170 gets 0, and 200 or more
				// gets 1.
				if (primaryValue >= unitValue) {
					record[9] = 1;
				} else if (record[9] == 2) {
					if (primaryValue > unitValue * 9 / 10) {
						record[9] = (byte) ((GameCanvas.random.nextInt() & 1) == 0 ? 0
								: 1);
					} else {
						record[9] = 0;
					}
				} else {
					record[9] = 0;
				}
			}
			// The unit state is set to 2 when the result is 0 and to 1 otherwise.
			int scoreInfo = 1;
			if (record[9] == 0) {
				scoreInfo = 2;
			}
			GameCanvas.setRecentTagRank(unitId, scoreInfo);
			record[20] = -1;
			break;
		}
		case 3: {
			int scoreInfo = 0;
			int targetValue = 0;
			// With x at -1 the copied record keeps its fields, but score and target start at 0, so
			// byte 17 and bytes 11 to 14 are cleared.
			if (x == -1) {
				System.arraycopy(achievementFlags, 1, record, 1, 26);
			} else {
				GameCanvas.writeShort(record, 1, (short) GameCanvas.emptyCode);
				GameCanvas.writeShort(record, 23, (short) GameCanvas.getOwnerId(x));
				GameCanvas.writeShort(record, 3, (short) x);
				targetValue = y;
				scoreInfo = senderId;
				if (serialId != -1) {
					record[10] = (byte) serialId;
				} else {
					record[10] = 1;
				}
				if (resultCode != -1) {
					GameCanvas.writeInt(record, 5, resultCode);
				}
			}
			record[17] = (byte) scoreInfo;
			GameCanvas.writeInt(record, 11, targetValue);
			record[20] = -1;
			break;
		}
		case 4: {
			int power = 0;
			if (y == GameCanvas.emptyCode) {
				record[10] = 1;
				// When the player is the target, power is half the unit cost capped at faction x's
				// power; a cost of 300 gives 150, which a faction power of 100 cuts to 100.
				final int neighborhood = GameCanvas.getCityRating(senderId) / 2;
				if (record[10] == 1) {
					if (neighborhood > GameCanvas.getMaxHealth(x)) {
						power = GameCanvas.getMaxHealth(x);
					} else {
						power = neighborhood;
					}
				}

				// Keeps the low four status bits and sets bits 0x10 and 0x80.
				GameCanvas.setPlayerFlags(senderId,
						GameCanvas.getPlayerFlags(senderId) & 0xF | 0x10 | 0x80);
			} else {
				power = GameCanvas.getItemValue(senderId);
			}

			GameCanvas.writeShort(record, 1, (short) x);
			GameCanvas.writeShort(record, 23, (short) y);
			GameCanvas.writeShort(record, 3, (short) senderId);
			GameCanvas.writeInt(record, 5, power);
			record[9] = -1;
			record[20] = -1;
			break;
		}
		case 5: {
			System.arraycopy(achievementFlags, 1, record, 1, 26);
			final int unitId = GameCanvas.readShort(record, 23) & 0xFFFF;
			final short unitSpec = GameCanvas.readShort(record, 3);
			int unitCost = GameCanvas.getCityRating(unitSpec);
			// Raises the cost by 30 percent with integer math, for example 100 becomes 130.
			unitCost += (unitCost * 3) / 10;

			final int value = GameCanvas.readInt(record, 5);
			// For the player's own unit the result byte is 0xFF (-1) when the value is at or below
			// the raised cost, and 0 otherwise.
			if (unitId == GameCanvas.emptyCode) {
				int finalValue = value;
				if (senderId != -1) {
					finalValue = senderId;
				}
				GameCanvas.writeInt(record, 5, finalValue);

				if (record[10] == 1) {
					if (finalValue <= unitCost) {
						record[9] = (byte) 0xFF;
					} else {
						record[9] = 0;
					}
				}
			} else {
				if (record[10] == 1) {
					// For other owners the result byte is 0xFF at or above the cost and a coin
					// flip from 80 percent of it upward. With a cost of 130, the coin flip starts
					// at 104.
					if (value >= unitCost) {
						record[9] = (byte) 0xFF;
					} else if (value >= (unitCost * 8) / 10) {
						record[9] = (byte) ((GameCanvas.random.nextInt() & 1) == 0 ? 0
								: 0xFF);
					} else {
						record[9] = 0;
					}
				}
			}

			if ((GameCanvas.readShort(record, 23) & 0xFFFF) == GameCanvas.emptyCode) {
				GameCanvas.setRecentTagRank(unitSpec, 1);
			}
			break;
		}
		case 6: {
			System.arraycopy(achievementFlags, 1, record, 1, 26);
			final short unitSpec = GameCanvas.readShort(record, 3);
			final int selfItem = GameCanvas.readShort(record, 1) & 0xFFFF;
			final int unitId = GameCanvas.readShort(record, 23) & 0xFFFF;
			// Strength is drawn at random and stored in byte 17 on both paths below. The unit's
			// odds go at offset 11.
			final int strength = GameCanvas.randomRange(1, 5);
			final int localOdds = GameLoader.computePrice(unitSpec, true);
			GameCanvas.writeInt(record, 11, localOdds);

			// If another owner already holds a positively scored code 6 for this unit, the
			// player's record gets result 0 without scoring.
			if (unitId == GameCanvas.emptyCode
					&& hasMatchingCommand(unitSpec, selfItem)) {
				record[15] = 0;
				record[17] = (byte) strength;
				break;
			}
			if (record[10] == 1) {
				final int score = computeScore(unitSpec, localOdds, strength,
						GameCanvas.readShort(record, 23) & 0xFFFF,
						GameCanvas.readShort(record, 1) & 0xFFFF, false);
				// A score of 45 or more is stored as the result, 40 to 44 is stored or zeroed on a
				// coin flip, and anything lower gives 0.
				if (score >= 45) {
					record[15] = (byte) score;
				} else {
					if (score >= 40) {
						record[15] = (GameCanvas.random.nextInt() & 1) == 0 ? (byte) score
								: (byte) 0;
					} else {
						record[15] = 0;
					}
				}
			}
			record[17] = (byte) strength;
			if (unitId == GameCanvas.emptyCode) {
				GameCanvas.setRecentTagRank(unitSpec, 3);
			}
			break;
		}
		case 7: {
			int id = GameCanvas.getOwnerId(x);
			GameCanvas.writeShort(record, 1, (short) id);
			GameCanvas.writeShort(record, 23, (short) id);
			GameCanvas.writeShort(record, 3, (short) x);
			// A zero fallbackTarget falls through to primaryTarget.
			int value = expenseTotal;
			if ((value) == 0) {
				value = taxIncome;
			}
			GameCanvas.writeInt(record, 11, value);
			record[17] = (byte) (tradeIncome + 1);
			break;
		}
		case 12: {
			record[1] = (byte) GameCanvas.battleSetting;
			record[2] = (byte) GameCanvas.battleOption;
			record[17] = 4;

			if (currentPlayer != -1) {
				int firstOffset, secondOffset;
				// attackerFirst decides which of offsets 3 and 5 holds the attacker's faction, and
				// the defender takes the other.
				if (GameCanvas.attackerFirst) {
					firstOffset = 3;
					secondOffset = 5;
				} else {
					firstOffset = 5;
					secondOffset = 3;
				}
				GameCanvas.writeShort(record, firstOffset,
						GameCanvas.slotFactions[currentPlayer]);
				GameCanvas.writeShort(record, secondOffset,
						GameCanvas.slotFactions[GameCanvas.defenderSlot]);
				GameCanvas.lastDefender = GameCanvas.slotFactions[GameCanvas.defenderSlot];
			}
			break;
		}
		case 15:
			GameCanvas.writeShort(record, 1, (short) x);
			record[3] = (byte) GameCanvas.randomRange(0, 2);
			record[17] = 4;
			break;
		case 18:
		case 19:
			GameCanvas.writeShort(record, 1, (short) x);
			break;
		case 21:
			record[0] = (byte) code;
			GameCanvas.writeInt(record, 1, x);
			record[17] = 4;
			break;
		case 23: {
			record[0] = (byte) code;
			int selfItem;
			if ((selfItem = GameCanvas.getOwnerId(x)) >= 65535) {
				selfItem = GameCanvas.emptyCode;
			}
			GameCanvas.writeShort(record, 1, (short) selfItem);
			GameCanvas.writeShort(record, 23, (short) selfItem);
			GameCanvas.writeShort(record, 3, (short) x);
			record[17] = 4;
			if (targetId == 1) {
				if (code == 23 && selfItem == GameCanvas.emptyCode) {
					GameCanvas.setCellRank(x, 2);
				} else {
					GameCanvas.setRecentTagRank(x, 2);
				}
				record[20] = 0;
			}
			break;
		}
		case 24:
			GameCanvas.writeShort(record, 1, (short) x);
			GameCanvas.writeShort(record, 23, (short) y);
			GameCanvas.writeShort(record, 3, (short) senderId);
			GameCanvas.writeInt(record, 5, targetId);
			record[17] = 4;
			GameCanvas.setPlayerFlags(senderId,
					(GameCanvas.getPlayerFlags(senderId) & 0xF | 0x20) & 0x7F);
			break;
		case 25: {
			if (currentPlayer != -1) {
				GameCanvas.writeShort(record, 1,
						GameCanvas.slotFactions[currentPlayer]);
				GameCanvas.writeShort(record, 3,
						GameCanvas.slotFactions[GameCanvas.defenderSlot]);

				byte myRule = GameCanvas
						.getItemType(GameCanvas.slotFactions[currentPlayer]);
				byte odds = GameCanvas
						.getItemType(GameCanvas.slotFactions[GameCanvas.defenderSlot]);
				// The side that moves first gets a fifth more level, with integer division, so 12
				// becomes 14.
				if (GameCanvas.attackerFirst) {
					myRule += myRule / 5;
				} else {
					odds += odds / 5;
				}
				int rule = 2;
				// rate the two sides against each other
				if (odds > myRule + 6) {
					rule = 4;
				} else if (odds > myRule + 3) {
					rule = 3;
				} else if (myRule > odds + 6) {
					rule = 0;
				} else if (myRule > odds + 3) {
					rule = 1;
				}
				scrollOffset2 = rule;
				record[5] = (byte) rule;

				// The defender's faction picks a byte from factionTable with a stride of 10 per
				// faction, starting at index 35.
				int tableIndex = 35 + 10 * GameCanvas.slotFactions[GameCanvas.defenderSlot];
				record[6] = GameCanvas.dataBlock[tableIndex];
				record[7] = (byte) GameCanvas.battleSetting;
			}
			break;
		}
		case 26: {
			if (currentPlayer != -1) {
				GameCanvas.writeShort(record, 1,
						GameCanvas.slotFactions[currentPlayer]);
				GameCanvas.writeShort(record, 3,
						GameCanvas.slotFactions[GameCanvas.defenderSlot]);

				// Only the extreme ratings are turned into byte 5 here. A 4 becomes 0 and a 0
				// becomes 1, and other values leave byte 5 as it was.
				if (scrollOffset2 == 4) {
					record[5] = 0;
				} else if (scrollOffset2 == 0) {
					record[5] = 1;
				}

				record[6] = (byte) GameCanvas.battleSetting;

				byte v;
				// The first column of choiceGrid rows 0 and 1 is written to bytes 7 and 8, with
				// the order swapped by attackerFirst.
				if (GameCanvas.attackerFirst) {
					v = (byte) statHistory[0][0];
				} else {
					v = (byte) statHistory[1][0];
				}
				record[7] = v;
				if (GameCanvas.attackerFirst) {
					v = (byte) statHistory[1][0];
				} else {
					v = (byte) statHistory[0][0];
				}
				record[8] = v;
			}
			break;
		}
		case 27:
		case 28:
		case 29:
			break;
		case 34:
			record[0] = (byte) code;
			record[20] = -1;
			break;
		case 61:
		case 62:
		case 63:
			record[0] = (byte) code;
			GameCanvas.writeShort(record, 1, (short) x);
			GameCanvas.writeShort(record, 3, (short) serialId);
			GameCanvas.writeInt(record, 5, extraFlag);
			record[15] = (byte) resultCode;
			GameCanvas.writeShort(record, 23, (short) senderId);
			GameCanvas.writeShort(record, 25, (short) y);
			record[10] = (byte) cmdTargetHigh;
			record[17] = 4;
			break;
		case 116:
			record[0] = (byte) code;
			GameCanvas.writeShort(record, 1, (short) x);
			GameCanvas.writeShort(record, 23, (short) y);
			GameCanvas.writeShort(record, 3, (short) senderId);
			record[25] = -1;
			record[26] = 0;
			GameCanvas.writeInt(record, 5, extraFlag);
			record[9] = (byte) cmdTargetLow;
			record[10] = (byte) cmdTargetHigh;
			GameCanvas.writeInt(record, 11, actionType);
			record[17] = (byte) subValue;
			break;
		default: {
			// build 'record' according to layout.
			record[0] = (byte) code;
			GameCanvas.writeShort(record, 1, (short) x);
			GameCanvas.writeShort(record, 23, (short) y);
			GameCanvas.writeShort(record, 3, (short) senderId);
			GameCanvas.writeShort(record, 25, (short) targetId);
			GameCanvas.writeShort(record, 5, (short) serialId);

			record[7] = (byte) resultCode;
			// resultCode is stored low byte first across bytes 7 and 8.
			record[8] = (byte) (resultCode >> 8);
			record[9] = (byte) cmdTargetLow;
			record[10] = (byte) cmdTargetHigh;
			// extraFlag is stored divided by 10, so 1234 becomes 123.
			GameCanvas.writeShort(record, 11, (short) (extraFlag / 10));
			record[13] = (byte) actionType;
			record[15] = (byte) subValue;
			record[17] = 4;
			break;
		}
		}
		// Byte 16 is decided by the checks below in order, and later checks override earlier ones.
		// For example, a code 3 record in phase 2 ends at 2 even when targetId is 1.
		if (targetId == 1 && code > 0 && code <= 6) {
			record[16] = 0;
		} else {
			record[16] = (byte) 0xff;
		}
		if (code == 5 && x != -1) {
			record[16] = 0x0;
		}
		if (code == 3
				&& (GameCanvas.gamePhase == 2 || GameCanvas.gamePhase == 7)) {
			record[16] = 0x2;
		}
		if (code == 3 && record[15] == 1 && x < GameCanvas.baseUnitCount) {
			record[16] = 0x2;
		}
		record[18] = (byte) GameCanvas.gamePhase;
		record[19] = (byte) GameCanvas.turnCount;
		// Byte 22 carries the extra argument only for codes 108 to 119.
		if (code >= 108 && code <= 119) {
			record[22] = (byte) extra;
		}
		MenuScreen.enqueueMessage(record);
		// The layout is recomputed only when the push leaves exactly 50 records and screen state
		// 0x85 or 0x406 is showing.
		if (recordTotal == 50) {
			if ((screenState == 0x85) || (screenState == 0x406)) {
				computeScrollLayout();
			}
		}
	}

	/**
	 * Whether the history holds a code 6 command for the unit with a positive
	 * score, sent by another owner than the given one (any owner for -1).
	 */
	private static boolean hasMatchingCommand(int unitId, int ownerId) {
		// Checks every history entry and returns on the first code 6 record for the unit whose
		// score byte, read unsigned, is above zero.
		for (int i = 0; i < recordTotal; i++) {
			byte[] cmd;
			byte cmdType = (cmd = MenuScreen.getMessage(i))[0];
			final short target = GameCanvas.readShort(cmd, 3);
			if (cmdType != 6 || target != unitId) {
				continue;
			}
			final short mCur = GameCanvas.readShort(cmd, 1);
			// An ownerId of -1 accepts any sender; otherwise the sender at offset 1 must differ
			// from it.
			if ((ownerId == -1 || ownerId != -1 && mCur != ownerId)
					&& ((cmd[15] & 0xFF) > 0)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Lists the player's units with no passenger count above zero and fatigue under 40 into
	 * candidateUnits from index 0. When any are found and noWait is set, it dispatches code 8.
	 */
	private static void collectIdleUnits(boolean noWait) {
		itemCount3 = 0;
		int r = 0;
		for (int j = 0; j < GameCanvas.countRowItems(GameCanvas.emptyCode); j++) {
			int idx;
			if ((idx = GameCanvas.getCellId(GameCanvas.emptyCode, j)) == -1) {
				continue;
			}
			final int passenger = GameCanvas.getCellStat(idx, 3);
			final int fatigue = GameCanvas.getCityAge(idx);
			if (passenger > 0 || fatigue >= 40) {
				continue;
			}
			eventQueue[r++] = (short) idx;
			itemCount3++;
		}
		if (itemCount3 != 0 && noWait) {
			dispatchDefault(8, -1, -1, -1, -1);
		}
	}

	/** Returns 0 when forced, otherwise the odds part plus the unit fit. */
	private static int computeScore(int unitId, int odds, int strength,
			int ownerId, int senderId, boolean force) {
		// Scores as zero when force is set, so callers that pass force get 0 whatever the odds.
		int count = 0;
		final int t = (ownerId & 0xFFFF);
		final int r = (senderId & 0xFFFF);
		if (!force) {
			int w;
			// The odds are taken as a percentage of the unit's strength and mapped to 0 to 40
			// points. For example, 150 gives 35 and 70 gives 18, while 200 or more gives 40 and
			// under 25 gives 0.
			if ((w = (odds * 100 / GameLoader.computePrice(unitId, true))) >= 200) {
				w = 40;
			} else if (w >= 100) {
				w = 30 + (w - 100) * 10 / 100;
			} else if (w >= 25) {
				w = (w - 25) * 30 / 75;
			} else {
				w = 0;
			}
			count += w;
			count += evaluateUnitFit(unitId, t, r, strength);
		}
		return count;
	}

	/**
	 * Decides the result of a pending command record and sends the follow-up
	 * command.
	 *
	 * @return the decided result: 0, 1 or 2.
	 */
	private static int applyCommandResult(final byte command[]) {
		int suppressed = 0;
		final int t = GameCanvas.readShort(command, 1) & 0xFFFF;
		final int r = GameCanvas.readShort(command, 23) & 0xFFFF;
		final int limitIdx = GameCanvas.readInt(command, 11);
		final int value1 = GameCanvas.readInt(command, 5);
		final int delayIdx = command[17];
		final short self = GameCanvas.readShort(command, 3);
		// Records with no owner at offset 23 are always rated by score.
		if (r >= 65535) {
			command[10] = 1;
		}
		int delay;
		if (command[10] == 1) {
			final int score = computeScore(self, limitIdx, delayIdx, r, t, false);
			// A score of 55 accepts with result 1. With an earlier result of 2, a score of 53 or
			// 54 is a coin flip. Otherwise 50 to 54 gives a tentative 2, and anything lower gives
			// 0.
			if (score >= 55) {
				command[15] = 1;
				delay = 1;
			} else {
				if (command[15] == 2) {
					if (score >= 53) {
						command[15] = (byte) ((GameCanvas.random.nextInt() & 1) == 0 ? 0
								: 1);
						delay = command[15];
					} else {
						command[15] = 0;
						delay = 0;
					}
				} else {
					if (score >= 50) {
						command[15] = 2;
						delay = 2;
					} else {
						command[15] = 0;
						delay = 0;
					}
				}
			}
			// Phases 2 and 7 force a rejection and set suppressed, which stops the follow-up
			// command and the unit state change below.
			if (GameCanvas.gamePhase == 2 || GameCanvas.gamePhase == 7) {
				command[15] = 0;
				delay = 0;
				suppressed = 1;
			}
		} else {
			GameCanvas.getPlayerFlags(self);
			final int score = computeScore(self, -1, -1, t, r, true);
			if (score >= 100) {
				command[15] = 1;
				delay = 1;
			} else {
				command[15] = 0;
				delay = 0;
			}
			if (GameCanvas.gamePhase == 2 || GameCanvas.gamePhase == 7) {
				command[15] = 0;
				delay = 0;
				suppressed = 1;
			}
		}
		// An accepted record posts command 116 to the owner at offset 23; result 2 posts nothing.
		if (command[15] == 1) {
			buildCommand(116, -1, r, self, -1, -1, -1, 1, command[10], value1,
					limitIdx, delayIdx, -1);
		} else if (command[15] == 0) {
			if (suppressed == 0) {
				GameCanvas.setRecentTagRank(self, 2);
				buildCommand(115, -1, t, -1, -1, self, -1, -1, -1, limitIdx,
						-1, -1, -1);
			}
			// The damage is added for a rejection from the player even when the follow-up is
			// suppressed.
			if (t == GameCanvas.emptyCode) {
				incomeTotal += value1;
			}
		}
		return delay;
	}

	/**
	 * Adds points for fatigue, the ownership gap between the two factions, a text match and a
	 * player bonus, which computeScore adds to its odds points.
	 */
	private static int evaluateUnitFit(final int myCur, final int mCur,
			final int mShown, final int strength) {
		int count = 0;
		final int fatigue = GameCanvas.getCityAge(myCur);
		// Tired units score their strength and fresh ones score 5 minus it; fatigue of 22 to 29
		// scores a flat 5.
		if (fatigue >= 30) {
			count += strength;
		} else if (fatigue <= 21) {
			count += (5 - strength);
		} else {
			count += 5;
		}

		// A unit with no owner gets a flat 40 in place of the faction comparison.
		if (GameCanvas.getOwnerId(myCur) >= 65535) {
			count += 10;
			count += 30;
		} else {
			int w;
			// The level gap is clamped to -5 to 5 and then shifted, so it adds 0 to 10.
			if ((w = GameCanvas.getItemType(mShown)
					- GameCanvas.getItemType(mCur)) < -5) {
				w = -5;
			}
			if (w > 5) {
				w = 5;
			}
			count += w + 5;

			// Each step of rank difference is worth 15. For example, rank 4 against rank 3 gives
			// (1 + 1) × 15 = 30, and rank 2 against 3 gives 0.
			int d = GameCanvas.getGroupParity(mCur)
					- GameCanvas.getGroupParity(mShown) + 1;
			count += d * 15;
		}
		if (GameCanvas.getCellText(myCur, 3).equals(
				GameCanvas.getString(GameCanvas.menuTextIds[GameCanvas
						.getGroupHalf(mCur)]))) {
			count += 5;
		}
		if (mCur == GameCanvas.emptyCode) {
			count += (GameCanvas.tallyY << 1);
		}
		return count;
	}

	private static void planActions() {
		// Random probing runs only on turns divisible by 3, including turn 0.
		final boolean wait = GameCanvas.turnCount % 3 == 0;
		if (wait) {
			int x = 0;
			final int[] listEn = new int[30];
			for (int k = 0; k < listEn.length; ++k) {
				listEn[k] = -1;
			}
			// pick a few random idle units of the player
			for (int enemy = 0; enemy < GameCanvas.randomRange(0, 3); ++enemy) {
				int idx;
				if ((idx = GameCanvas.getCellId(GameCanvas.emptyCode,
						GameCanvas.randomRange(1,
								GameCanvas.countRowItems(GameCanvas.emptyCode)))) == -1) {
					continue;
				}
				final int fatigue = GameCanvas.getPlayerFlags(idx);
				final boolean flag = GameCanvas.getCellStat(idx, 4) == 1;
				if (fatigue != 0 || flag) {
					continue;
				}
				listEn[x] = idx;
				++x;
			}
			final int[] availUnitList = new int[10];
			// r is not reset between units, so factions found for earlier units stay in the pool
			// for later ones.
			int r = 0;
			int[][] commandList = new int[3][2];
			for (int ally = 0; ally < x; ++ally) {
				if (listEn[ally] == -1) {
					continue;
				}
				// other factions with few units and enough power
				for (int j = 0; j < GameCanvas.factionCount; ++j) {
					if (j != GameCanvas.emptyCode
							&& GameCanvas.countRowItems(j) <= 25) {
						// A faction qualifies when six tenths of its power, taken after integer
						// division by 10, beats the unit's strength. For example, power 95 gives
						// 54.
						if (GameCanvas.getMaxHealth(j)
								/ 10
								* 6 > GameLoader.computePrice(listEn[ally],
								false)) {
							if (r < availUnitList.length) {
								availUnitList[r] = j;
								++r;
							}
						}
					}
				}
				short selected = -1;
				boolean flag = true;
				if (r == 0) {
					flag = false;
				} else {
					selected = (short) availUnitList[GameCanvas
							.randomRange(0, r - 1)];
					// skip pairs that were already sent
					for (int k = 0; k < ally; ++k) {
						if (commandList[k][0] == selected
								&& commandList[k][1] == listEn[ally]) {
							flag = false;
						}
					}
					// Nothing is dispatched while the player has 16 units or fewer.
					if (GameCanvas.countRowItems(GameCanvas.emptyCode) <= 16) {
						flag = false;
					}
				}
				if (flag) {
					dispatchDefault(4, selected, GameCanvas.emptyCode,
							listEn[ally], 0);
					commandList[ally][0] = selected;
					commandList[ally][1] = listEn[ally];
				}
			}
		}
		for (int i = 0; i <= GameCanvas.countRowItems(GameCanvas.emptyCode); ++i) {
			int idx;
			if ((idx = GameCanvas.getCellId(GameCanvas.emptyCode, i)) == -1) {
				continue;
			}

			final int fatigue = GameCanvas.getPlayerFlags(idx);
			final boolean flag = GameCanvas.getCellStat(idx, 4) == 1;
			// Only units with status 1 whose info 4 is not 1 are handled in this loop.
			if (fatigue != 1 || flag) {
				continue;
			}
			itemCount3 = 0;
			final int mad = GameLoader.computePrice(idx, false);
			int r = 0;
			for (int myCur = 0; myCur < GameCanvas.factionCount; ++myCur) {
				// A faction other than the player qualifies with at least half its power above the
				// unit's strength and passes a random draw of 0 to 3 only when the draw is at most
				// 2.
				if (GameCanvas.getMaxHealth(myCur) / 2 > mad) {
					if (GameCanvas.randomRange(0, 3) <= 2
							&& myCur != GameCanvas.emptyCode) {
						eventQueue[r++] = (short) myCur;
						itemCount3++;
					}
				}
			}

			int n2;
			// Any positively scored code 6 for the unit, from any sender, stops new commands for
			// it.
			if (hasMatchingCommand(idx, -1)) {
				n2 = 0;
			} else {
				n2 = GameCanvas.randomRange(0, 3);
			}
			if (n2 > 0 && itemCount3 > 0) {
				if (itemCount3 > n2) {
					// a random run of n2 candidates
					final int start = GameCanvas.randomRange(0, itemCount3 - n2 - 1);
					for (int j = 0; j < n2; ++j) {
						short ally;
						if (!isCardUsable(ally = eventQueue[start + j], idx)
								&& GameCanvas.countRowItems(GameCanvas.emptyCode) > 16) {
							dispatchDefault(4, ally, GameCanvas.emptyCode, idx,
									-1);
						}
					}
				} else {
					// With n2 or fewer candidates, all of them are sent, still only when the
					// player has more than 16 units.
					if (GameCanvas.countRowItems(GameCanvas.emptyCode) > 16) {
						for (int j = 0; j < itemCount3; ++j) {
							dispatchDefault(4, eventQueue[j],
									GameCanvas.emptyCode, idx, -1);
						}
					}
				}
			}
		}
	}

    /*
     * Runs a repeated pass over a shared history of byte-array records and keeps a small
     * pending-selection state for the menu. processRecords walks the history from the highest index
     * down and sends each record through four guarded stages. The first removes settled records, the
     * second checks type-specific fields, the third is a per-type switch that may resolve battles,
     * change cell flags, scores or totals and re-queue the record, and the last advances the record's
     * step counter. start stores a view mode and copies screenState into armySelected, and
     * consumeSelection later forwards that value to onCommand once and clears it.
     */

    /**
     * Record layout as read here: byte 0 is the type, shorts at 1 and 23 are two player indices,
     * short at 3 is a cell, ints at 5 and 11 are amounts, byte 15 is a result, byte 16 a step
     * counter, byte 17 a status, bytes 18 and 19 a game-state snapshot, byte 20 a sub-step and
     * byte 21 a final flag.
     */
    private static void processRecords()
    {
        // i and j start equal and drop together, so they always name the same index; removals use
        // either one.
        int i = recordStoreSize - 1;
        // percorre os registros do histórico do último para o primeiro
        for(int j = recordStoreSize - 1; i >= 0; i--, j--)
        {
            // Stays -1 when the first stage throws, so that record falls to the default case of
            // the switch.
            byte byte0 = -1;
            int flag = 0;
            // Each stage has its own try block, so an exception only ends that stage and the next
            // stage still runs on the same record.
            try
            {
                // Skips indices that are now outside the history or hold no record.
                if(j >= recordStoreSize || MenuScreen.getMessage(j) == null)
                    continue;
                systemData = MenuScreen.getMessage(j);
                // Records flagged final by case 3 are left alone on every later pass.
                if(systemData[21] == 1)
                    continue;
                byte0 = systemData[0];
            }
            catch(Exception exception) { }
            try
            {
                // A record whose step counter has reached 2 leaves the pass here; when either of
                // its players is the local player it may be removed, and in every case the
                // continue skips the switch and the counter update.
                if(byte0 > 0 && systemData[16] >= 2)
                {
                    if((GameCanvas.readShort(systemData, 1) & 0xffff) == GameCanvas.emptyCode || (GameCanvas.readShort(systemData, 23) & 0xffff) == GameCanvas.emptyCode)
                    {
                        if(byte0 <= 6)
                        {
                            MenuScreen.removeMessage(j);
                        }
                        else
                        if(byte0 == 2 && systemData[9] == 1)
                        {
                            systemData[9] = 0;
                        }
                        else
                        if(byte0 == 5 && systemData[9] == -1)
                        {
                            systemData[9] = 0;
                        }
                        else
                        if(byte0 == 4)
                        {
                            MenuScreen.removeMessage(j);
                        }
                    }
                    continue;
                }
            }
            catch(Exception exception1) { }
            try
            {
                // Type-15 records with byte 4 outside 0..2 and status at most 3 get byte 4 reset
                // to 1.
                if(byte0 == 15 && (systemData[4] > 2 || systemData[4] < 0) && systemData[17] <= 3)
                {
                    systemData[4] = 1;
                }
                
                if(byte0 == 7)
                {
                    // Type-7 records survive only while their counter is negative and their cell
                    // belongs to the local player.
                    if(systemData[16] >= 0 || GameCanvas.getOwnerId(GameCanvas.readShort(systemData, 3)) != GameCanvas.emptyCode)
                    {
                        MenuScreen.removeMessage(j);
                        continue;
                    }
                }
                if(GameCanvas.gameState != 0 && GameCanvas.gameState != 1)
                {
                    int i1 = GameCanvas.gameState;
                }
            }
            catch(Exception exception2) { }
            try
            {
                switch(byte0)
                {
                case 1:
                    // In game states 2 and 7 the record is kept and its sub-step cleared; in any
                    // other state it is removed, and it sends command 2 first when its sub-step
                    // was -1.
                    if(GameCanvas.gameState == 2 || GameCanvas.gameState == 7)
                    {
                        systemData[20] = 0;
                    }
                    else
                    {
                        if(systemData[20] == -1)
                        {
                            dispatchDefault(2, -1, -1, -1, 1);
                            systemData[20] = 0;
                        }
                        MenuScreen.removeMessage(i);
                    }
                    break;
                case 2:
                    if(systemData[10] == 1)
                    { 
                        // Writing 99 into byte 9 makes this branch run once per record. The flag
                        // update keeps the low nibble and sets bits 0x20 and 0x80, e.g. 0x3A
                        // becomes 0xAA.
                        if(systemData[9] != 99 && systemData[20] == -1)
                        {
                            systemData[20] = 3;
                            short unit = GameCanvas.readShort(systemData, 3);
                            GameCanvas.setPlayerFlags(unit, GameCanvas.getPlayerFlags(unit) & 0xf | 0x20 | 0x80);
                            systemData[9] = 99;
                            lastProduct += GameCanvas.readInt(systemData, 5);
                        }
                    }
                    break;
                case 3:
                    if(systemData[16] != 0)
                    {
                        // The record is removed first; a final one is dropped for good, otherwise
                        // it is stamped with a result and game-state snapshot and pushed back.
                        MenuScreen.removeMessage(i);
                        if(systemData[21] == 1)
                            break;
                        int i1 = applyCommandResult(systemData);
                        systemData[15] = (byte)i1;
                        systemData[0] = (byte)byte0;
                        systemData[18] = (byte)GameCanvas.gameState;
                        systemData[19] = (byte)GameCanvas.gameSubState;
                        if(systemData[15] != 2)
                            systemData[21] = 1;
                        MenuScreen.enqueueMessage(systemData);
                    }
                    break;
                case 4:
                    // Removed and answered with command 5 only when the second player is someone
                    // other than the local player.
                    if((GameCanvas.readShort(systemData, 23) & 0xffff) != GameCanvas.emptyCode)
                    {
                        MenuScreen.removeMessage(i);
                        dispatchDefault(5, -1, -1, -1, 1);
                    }
                    break;
                case 5:
                    // A pending byte 9 of -1 is cleared in game states 2 and 7; in other states,
                    // with a counter other than -1, the record is removed and command 6 is sent.
                    if(systemData[9] == -1 && (GameCanvas.gameState == 2 || GameCanvas.gameState == 7))
                    {
                        systemData[9] = 0;
                    }
                    else
                    if(systemData[9] == -1 && systemData[16] != -1)
                    {
                        MenuScreen.removeMessage(i);
                        dispatchDefault(6, -1, -1, -1, 1);
                    }
                    break;
                case 6:
                    if(systemData[15] != 99)
                    {
                        int i1 = GameCanvas.readShort(systemData, 1) & 0xffff;
                        int j1 = GameCanvas.readShort(systemData, 23) & 0xffff;
                        short unit = GameCanvas.readShort(systemData, 3);
                        int l1 = GameCanvas.readInt(systemData, 11);
                        // Only results above 1 are resolved as a battle; a result of 0 for the
                        // local player just sets the cell flags the same way as case 2.
                        if((systemData[15] & 0xff) > 1)
                        {
                            int 
                            i2 = GameCanvas.attemptTransfer(unit, j1, i1, GameCanvas.readInt(systemData, 5), l1, systemData[17]);
                            int currAxcumulade = GameCanvas.readInt(systemData, 5);
                            // A negative battle result sends two notices when the second player is
                            // local; a result of 0, 1 or 2 sends command 65 and sets the counter
                            // to 2, so the first stage handles the record on the next pass.
                            if(i2 < 0)
                            {
                                if(j1 == GameCanvas.emptyCode)
                                {
                                    dispatchWithOffsets(63, 587, -1, i1, -1, unit, -1, systemData[10], currAxcumulade, -1);
                                    dispatchWithOffsets(61, 585, -1, -1, -1, unit, -1, -1, currAxcumulade, -1);
                                }
                            } else
                            {
                                if(j1 == GameCanvas.emptyCode && i2 >= 0 && i2 < 3)
                                {
                                    if(systemData[0] == 3 && systemData[15] == 1)
                                    {
                                        systemData[15] = -1;
                                    }
                                    dispatchWithOffsets(65, byte0, i1, j1, i2, unit, -1, -1, -1, -1);
                                    systemData[16] = 2;
                                }
                                GameCanvas.setCellRank(unit, 2);
                            }
                        }
                        else
                        if(systemData[15] == 0 && (GameCanvas.readShort(systemData, 23) & 0xffff) == GameCanvas.emptyCode)
                        {
                            GameCanvas.setPlayerFlags(unit, GameCanvas.getPlayerFlags(unit) & 0xf | 0x20 | 0x80);
                        }
                    }
                    break;
                case 7:
                {
                    // First visit only: the counter moves from -1 to 0. When the local reserve
                    // cannot cover the power minus the cell's strength, for example power 10,
                    // strength 4 and reserve 5, since 5 < 6, the counter is set to 3, command 23
                    // is sent and the record stays unchanged.
                    if(systemData[16] == -1)
                    {
                        short unit =  GameCanvas.readShort(systemData, 3);
                        int power = GameCanvas.readInt(systemData, 11);
                        int k3 = GameCanvas.getTileValue(unit, -1);
                        systemData[16] = 0;
                         
                        if(GameCanvas.getItemValue(GameCanvas.emptyCode) < power - k3)                             
                        {
                            systemData[16] = 3;
                            dispatchDefault(23, unit, power, systemData[17], 1);
                            break;
                        }
                    }
                    int j3 = GameCanvas.readShort(systemData, 1) & 0xffff;
                    short unit2 = GameCanvas.readShort(systemData, 3);
                    int power2 = GameCanvas.readInt(systemData, 11);
                    byte status = systemData[17];
                    int k4 = computeScore(unit2, power2, status, j3, j3, false);
                    // abaixo de 50 falha sempre; entre 50 e 54 falha em metade dos casos
                    if(k4 < 55 && (k4 < 50 || (GameCanvas.random.nextInt() & 1) == 0))
                    {
                        systemData[15] = 0;
                        GameCanvas.setCellStat(unit2, 3, 0);
                    }
                    else
                    {
                        int k5 = GameCanvas.getTileValue(unit2, -1);
                        // On success the score gains scoreFor of the power added beyond the cell's
                        // strength, and the score itself is kept as the result.
                        score += GameCanvas.scaleByMonth(power2 - k5);
                        systemData[15] = (byte)k4;
                        int cellInfo;
                        // The owner sits in bits 8 to 23 and the slot in the low byte: 0x050203
                        // gives owner 0x502 and slot 3.
                        int i6 = (cellInfo = GameCanvas.findCell(unit2)) >> 8 & 0xffff;
                        int j6 = cellInfo & 0xff;
                        if(i6 == GameCanvas.emptyCode)
                            GameCanvas.storedPower[j6] = power2;
                        GameCanvas.setCellStat(unit2, 3, status);
                        GameCanvas.setPlayerFlags(unit2, 0);
                    }
                    // Whatever the outcome, the record is removed, stamped with the current game
                    // state and pushed back.
                    MenuScreen.removeMessage(i);
                    systemData[18] = (byte)GameCanvas.gameState;
                    systemData[19] = (byte)GameCanvas.gameSubState;
                    MenuScreen.enqueueMessage(systemData);
                    break;
                }
                case 23:
                case 24:
                    // Runs once per record, guarded by sub-step -1 and closed by setting it to 0.
                    // Type 23 on a local cell sets flag value 2; anything else refreshes the cell.
                    if(systemData[20] == -1)
                    {
                        int k3 = GameCanvas.getOwnerId(GameCanvas.readShort(systemData, 3));
                        if(byte0 == 23 && k3 == GameCanvas.emptyCode)
                        {
                            GameCanvas.setPlayerFlags(GameCanvas.readShort(systemData, 3), 2);
                        } else
                        {
                            GameCanvas.setCellRank(GameCanvas.readShort(systemData, 3), 2);
                        }
                        MenuScreen.removeMessage(i);
                        systemData[18] = (byte)GameCanvas.gameState;
                        systemData[19] = (byte)GameCanvas.gameSubState;
                        systemData[20] = 0;
                        MenuScreen.enqueueMessage(systemData);
                    }
                    break;
                case 116:
                    if(systemData[16] == -1 && systemData[9] > 0)
                    {
                        if(systemData[20] == 1)
                        {
                            int i3 = GameCanvas.emptyCode & 0xffff;
                            int j4 = GameCanvas.readShort(systemData, 23) & 0xffff;
                            short unit = GameCanvas.readShort(systemData, 3);
                            int k4 = GameCanvas.readInt(systemData, 5);
                            int l4 = GameCanvas.readInt(systemData, 11);
                            byte l6 = systemData[17];
                            // When the amount exceeds the local funds, every type-3 record of the
                            // local player on the same cell has its result cleared, and command 24
                            // is sent instead of a battle.
                            if(k4 > GameCanvas.getMaxHealth(GameCanvas.emptyCode))
                            {
                                int i5 = 0;
                                do
                                {
                                    if(i5 >= recordStoreSize)
                                        break;
                                    byte[] entry = MenuScreen.getMessage(i5);
                                    byte byte2;
                                    if((byte2 = entry[0]) == 3 && GameCanvas.emptyCode == (GameCanvas.readShort(entry, 1) & 0xffff) && unit == GameCanvas.readShort(entry, 3))
                                    {
                                        entry[15] = 0;
                                    }
                                    i5++;
                                } while(true);
                                dispatchDefault(24, i3, j4, unit, k4);
                            } else
                            {
                                int k5 = GameCanvas.attemptTransfer(unit, j4, i3, GameCanvas.readInt(systemData, 5), l4, l6);
                                // A negative battle result sends notice 62 and leaves the record
                                // without the cell refresh.
                                if(k5 < 0)
                                {
                                    dispatchWithOffsets(62, 586, i3, j4, -1, unit, -1, systemData[10], k4, -1);
                                    break;
                                }
                                if((j4 == GameCanvas.emptyCode || i3 == GameCanvas.emptyCode) && k5 >= 0 && k5 < 3)
                                {
                                    dispatchWithOffsets(65, byte0, i3, j4, k5, unit, -1, -1, -1, -1);
                                    systemData[16] = 2;
                                }
                                GameCanvas.setCellRank(unit, 2);
                            }
                        } else if(systemData[20] == 3)
                        {
                            systemData[20] = -1;
                            systemData[16] = -1;
                            systemData[18] = (byte)GameCanvas.gameState;
                            systemData[19] = (byte)GameCanvas.gameSubState;
                            MenuScreen.removeMessage(i);
                            MenuScreen.enqueueMessage(systemData);
                        }
                    }
                    break;
                default:
                    // Only 20-byte records count down their status byte and are removed when it
                    // reaches zero or below.
                    if(systemData.length == 20)
                    {
                        systemData[17]--;
                        if(systemData[17] <= 0)
                        {
                            MenuScreen.removeMessage(i);
                        }
                    }
                    break;
                }
            }
            catch(Exception exception3) { }
            try
            {
                // For types below 6 the counter only rises while it is not positive; types 1, 2
                // and 3 may rise twice, e.g. 0 goes to 1 then 2, while -1 goes to 0 then 1.
                if(byte0 >= 6 || byte0 < 6 && systemData[16] <= 0)
                {
                    systemData[16]++;
                }
                if(byte0 == 1 || byte0 == 3 || byte0 == 2)
                {
                    if(systemData[16] != -1)
                    {
                        systemData[16]++;
                    }
                }
                // A type-3 record with result 1 is forced to counter 2, so the first stage settles
                // it next time.
                if(systemData[0] == 3 && systemData[15] == 1)
                {
                    systemData[16] = 2;
                }
                // registro que não está mais no histórico fica marcado como inválido
                for(int k1 = 0; k1 < recordStoreSize && MenuScreen.getMessage(k1) != systemData; k1++)
                {
                    if(k1 == recordStoreSize - 1)
                    {
                        systemData[0] = -1;
                    }
                }
            }
            catch(Exception exception4) { }
        }

    }

    /**
     * Restores defaults: no player to act, no battle count, both timer and list flags on, view
     * mode 0.
     */
    private static void resetState()
    {
        stageTimer = -1;
        currentLevel = -1;
        autoSaveEnabled = true;
        syncEnabled = true;
        chartMode = 0;
    }

    /**
     * Stores j as the view mode and queues screenState as the pending selection, then sends one of
     * two fixed command codes depending on whether i is 1.
     */
    public static void start(int i, int j)
    {
        chartMode = (byte)j;
        defaultScreen = screenState;
        if(i == 1)
            onCommand(1048580);
        else
            onCommand(513);
    }

    private static boolean isArmyUnselected()
    {
        if(defaultScreen == 0)
            return true;
        else
            return false;
    }

    private static boolean isArmySelectedInViewMode()
    {
        if(defaultScreen != 0 && chartMode == 1)
            return true;
        else
            return false;
    }

    /**
     * Sends the pending selection to onCommand at most once; the return tells whether one was
     * pending.
     */
    private static boolean consumeSelection()
    {
        if(defaultScreen != 0)
        {
            onCommand(defaultScreen);
            int i = defaultScreen;
            defaultScreen = 0;
            return true;
        } else
        {
            return false;
        }
    }

    /*
     * Draws and drives a two-pane list screen: a paged list of up to seven entries fetched with
     * getHistoryEntry on the left, and the selected entry's detail text with an action row on the
     * right. updateScreen runs once per frame. It marks dirty regions, then either runs a modal dialog
     * and returns (the three-option pick while buyLocked, the confirm dialog while confirmOpen), or
     * draws the list, builds up to five text slots from the selected record's bytes, and handles list
     * navigation and the action row. All state is static and carries across frames: firstVisible and
     * scrollOffset3 hold the selection and the page, lastKeyCode and catalogLoaded choose which action
     * row appears, and each record's byte 20 keeps the response picked for it, with -1 meaning none
     * yet.
     */

	// The record's option buttons, side by side in the action row (175,188,145,28): the selected or
	// touched one in font 1. Returns the touched index, -1 when none.
	private static int drawOptions(Graphics g, int[] labels, int selected, int type) {
		int touched = -1;
		for (int i = 0; i < labels.length; i++) {
			if (GameCanvas.isPointerIn(175 + i * 48, 188, 48, 28)) {
				touched = i;
			}
			GameCanvas.drawTextWidth(g, GameCanvas.getString(labels[i]), 199 + i * 48, 197, 0, 2, i == selected || i == touched ? 1 : 0);
		}
		return touched;
	}

	/**
	 * forceUpdate only matters for an empty list: with it, an empty-list text is drawn; without
	 * it, command 134 is issued. Each call handles one frame, so input checks and drawing share
	 * the same pass.
	 */
	static void updateScreen(boolean forceUpdate) {
		// Set at entry, so the detail heading and text blocks below are drawn on this pass.
		drawPending = true;
		if (!GameCanvas.forceRedraw) {
			int phase = GameCanvas.drawPhase;
		}
		// Cleared on every frame; only record types 2 and 3 below set it again, so the two-option
		// row shows only while such a record is selected.
		purchasePending = false;
		if (toolMode != 0) {
			Painter.invalidate(0, 169, 45, 70);
		}
		Painter.invalidate(175, 60, 140, 156);
		if (activeMode != GameCanvas.lastDrawnSelection) {
			Painter.invalidate(0, 204, 320, 82);
			GameCanvas.lastDrawnSelection = activeMode;
		}
		// A page flip repaints both panes whole and consumes the flag; otherwise a plain selection
		// move repaints the list and detail areas once.
		if ((dirtyFlags2 & 0x2) != 0) {
			Painter.invalidate(2, 76, 170, 156);
			Painter.invalidate(170, 47, 156, 178);
			dirtyFlags2 &= 0xfffffffd;
		} else if (menuState != lastHintY) {
			Painter.invalidate(0, 0, 160, 240);
			Painter.invalidate(173, 44, 144, 240);
			int scroll = currentGrowthRate;
			lastHintY = menuState;
		}
		pathCmC(110, true);
		showHint(936);
		int sd = recordTotal;
		String strSd = null;
		byte id = 0;
		byte[] file = null;
		if (busy) {
			int y = 46;
			// drawWrapped returns the number of lines drawn, so each option box sits below the
			// text by that many 9-pixel lines plus a 4-pixel gap that grows per option.
			int offensiveCards = GameCanvas.measureText(statusText3, 180, 46, 8, 1, 1);
			y += 4;
			for (int i = 0; i < 3; i++) {
				GameCanvas.graphics.setColor(16711680);
				Painter.drawRect(GameCanvas.graphics, 20, y + offensiveCards * 9, 13, 13);
				offensiveCards += GameCanvas.measureText(new StringBuffer().append(i + 1).append(". ").append(GameCanvas.getString(sectorLevels[i + moneyDelta * 3])).toString(), 40, y + offensiveCards * 9, 8, 1, 0);
				y += 4;
			}
			showHint(511);
			selectedIndex = GameCanvas.advanceCursor(1, 16, selectedIndex, 3, true);
			// Either key closes the dialog, but only key 256 stores the pick, so the other key
			// leaves byte 4 unchanged.
			if ((GameCanvas.handleEvent(256)) || GameCanvas.handleEvent(4096)) {
				drawPending = true;
				busy = false;
				if (GameCanvas.handleEvent(256)) {
					achievementFlags[4] = (byte) selectedIndex;
				}
			}
			return;
		}
		if (confirmOpen) {
			Painter.invalidate(0, 0, 320, 240);
			MenuScreen.getMessage(recordFlags[menuState]);
			playerName = "PLAYER_NAME";
			lastKey = selectedAmount;
			showMessage(690, 3, 2);
			// A touched option replaces choice only when it differs, so a keyboard choice survives
			// frames with no touch.
			if ((GameCanvas.touchedIndex = GameCanvas.pickDialogButton(193, 120, 14, 120, dialogState, 40)) >= 0 && GameCanvas.touchedIndex != gameSpeed) {
				gameSpeed = GameCanvas.touchedIndex;
			}
			if (GameCanvas.handleEvent(256) || (GameCanvas.touchedIndex >= 0 && pointerReleased)) {
				// Confirming option 0 marks byte 20 of the selected record with 1 and issues the
				// default dispatch; any confirm closes the dialog and forces a full repaint.
				if (gameSpeed == 0) {
					achievementFlags = MenuScreen.getMessage(recordFlags[menuState]);
					achievementFlags[20] = 1;
					if (menuState < 0) {
						menuState = 0;
					}
					if (currentGrowthRate < 0) {
						currentGrowthRate = 0;
					}
					dispatchDefault(5, 0, -1, -1, -1);
					selectedPrice = -1;
					purchasePending = false;
				}
				confirmOpen = false;
				Painter.markAllDirty();
			}
			return;
		}
		if ((drawPending) && (((GameCanvas.forceRedraw) || (GameCanvas.drawPhase == 1)))) {
			strSd = new StringBuffer().append(GameCanvas.getString(512)).append(" ").append(leftSoftkey).toString();
			// With no entries, nothing of the list is drawn and the detail section below is
			// skipped too, because it also requires entryCount > 0.
			if (leftSoftkey == 0) {
				if (!forceUpdate) {
					onCommand(134);
					return;
				}
				GameCanvas.measureText(GameCanvas.getString(513), 160, 32, 8, 2, 0);
				return;
			}
			// Arrows appear only when the list is longer than one page: bit 2 when the selection
			// is not on the first entry, bit 1 when it is not on the last. For example,
			// firstVisible 0 of 10 entries gives flags 1.
			if (leftSoftkey > 7) {
				int arrowFlags = 0;
				if (menuState > 0) {
					arrowFlags = 2;
				}
				if (menuState < leftSoftkey - 1) {
					arrowFlags |= 1;
				}
				Painter.invalidate(75, 28, 33, 23);
				drawSideArrows(75, 116, 88, 0, arrowFlags);
			}
			Painter.invalidate(0, 0, 170, 240);

			GameCanvas.drawFrame(6, 48, 160, 16, -3618616);
			drawTextWidth(GameCanvas.graphics, new StringBuffer().append(GameCanvas.getString(514)).append(" ").append(menuState + 1).append("/").append(leftSoftkey).toString(), 18, 48 + 5, 0, Graphics.HCENTER, 0);
			int unusedOption = 0;
			int i = currentGrowthRate;
			int row = 0;
			// Draws rows from scrollOffset3 up to min(scrollOffset3 + 7, entryCount); for example,
			// an offset of 7 with 10 entries draws entries 7..9 as rows 0..2.
			while (i < (currentGrowthRate + 7 >= leftSoftkey ? leftSoftkey : currentGrowthRate + 7)) {
				int unusedColumn = 0;
				if (recordFlags[i] == -1) {
					break;
				}
				file = MenuScreen.getMessage(recordFlags[i]);
				byte month = file[18];
				// Byte 19 holds the week in its low nibble and the read state in its high nibble;
				// any high bit counts as read, but opening an entry sets only 0x10.
				byte week = (byte) ((file[19]) & 0xF);
				int wRead = (file[19] & 0xF0) != 0 ? 1 : 0;
				// opening an unread entry marks it as read
				if (wRead == 0 && menuState == i) {
					// Happens only once per entry, because wRead becomes true and the bit stays in
					// the record for later frames.
					file[19] = (byte) ((file[19]) | 0x10);
					rightSoftkey -= 1;
					needsRedraw = true;
					wRead = 1;
				}
				// An entry from the current month and week shows text 515 instead of its month and
				// week.
				if ((month == GameCanvas.curMonth) && (week == currentWeek)) {
					rowSubtitles[row] = GameCanvas.getString(515);
				} else {
					rowSubtitles[row] = new StringBuffer().append(GameCanvas.getString(GameCanvas.monthNameIds[month])).append(" ").append(getStatusText(GameCanvas.monthDays[week])).toString();
				}
				// The record type in byte 0 picks the row title; types 27 to 29 leave whatever the
				// row buffer already holds.
				switch ((id = file[0])) {
					case 8:
						rowTitles[row] = GameCanvas.getString(54);
						break;
					case 12:
						rowTitles[row] = GameCanvas.getString(223);
						break;
					case 15:
						rowTitles[row] = GameCanvas.getString(522);
						break;
					case 16:
						rowTitles[row] = GameCanvas.getString(517);
						break;
					case 18:
						rowTitles[row] = GameCanvas.getString(702);
						break;
					case 19:
						rowTitles[row] = GameCanvas.getString(703);
						break;
					case 21:
						rowTitles[row] = GameCanvas.getString(722);
						break;
					case 25:
						rowTitles[row] = GameCanvas.getString(778);
						break;
					case 26:
						rowTitles[row] = GameCanvas.getString(785);
						break;
					case 27:
					case 28:
					case 29:
						break;
					case 34:
						rowTitles[row] = GameCanvas.getString(38);
						break;
					case 50:
					case 51:
					case 52:
					case 110:
						rowTitles[row] = GameCanvas.getString(105);
						break;
					case 54:
					case 108:
						rowTitles[row] = GameCanvas.getString(516);
						break;
					case 55:
						rowTitles[row] = GameCanvas.getString(517);
						break;
					case 65:
					case 113:
					case 115:
					case 116:
					case 117:
						rowTitles[row] = GameCanvas.getString(42);
						break;
					case 109:
						rowTitles[row] = GameCanvas.getString(223);
						break;
					default:
						rowTitles[row] = GameCanvas.getString(83);
						break;
				}
				if (i == menuState) {
					GameCanvas.drawFrame(6, 80 + row * 18 - 9 - 5, 160, 16, -486371);
				} else {
					GameCanvas.drawFrame(6, 80 + row * 18 - 9 - 5, 160, 16, -3618616);
				}
				Painter painter;
				Graphics graphics;
				int iconId;
				int iconX;
				int iconY;
				int iconDy;
				// A read type-4 entry with no response yet gets frame 3 at the row baseline; all
				// others get frame 19 when read or 20 when unread, drawn one pixel higher when
				// read.
				if ((wRead != 0) && (file[20] == -1) && (id == 4)) {
					painter = GameCanvas.panels[2];
					graphics = GameCanvas.graphics;
					iconId = 3;
					iconX = 7;
					iconY = 80 + row * 18;
					iconDy = 11;
				} else {
					painter = GameCanvas.panels[2];
					graphics = GameCanvas.graphics;
					iconId = wRead != 0 ? 19 : 20;
					iconX = 7;
					iconY = 80 + row * 18 - 9 - 2;
					iconDy = wRead != 0 ? 1 : 0;
				}
				painter.drawFrame(graphics, iconId, iconX, iconY - iconDy, 0);

				if (i == menuState) {
					Painter.invalidate(26, 80 + row * 18 - 9, 70, 16);
					GameCanvas.graphics.setColor(16290845);
					GameCanvas.drawLabel(GameCanvas.graphics, rowTitles[row], 26, 80 + row * 18 - 9 - 2 - 3, 62, 15, 1, 2);
				} else {
					String label;
					// Rows that are not selected show titles of 9 or more characters cut to their
					// first 7; for example, "ABCDEFGHI" becomes "ABCDEFG". The selected row is
					// clipped to 62 pixels instead.
					if (rowTitles[row].length() < 9) {
						label = rowTitles[row];
					} else {
						label = rowTitles[row].substring(0, 7);
					}
					drawTextWidth(GameCanvas.graphics, label, 26, 80 + row * 18 - 9, 0, 1, i == menuState ? 0x1 : 0x0);
				}
				drawTextWidth(GameCanvas.graphics, rowSubtitles[row], 157, 80 + row * 18 - 9, 0, 4, i == menuState ? 0x1 : 0x0);
				i++;
				row++;
			}
		}
		// Slots 0 to 4 hold detail lines; which slots each record type fills decides how they are
		// laid out further down.
		String[] text = new String[5];
		int hasExtraOption = 1;
		if ((GameCanvas.forceRedraw) || (GameCanvas.drawPhase == 1)) {
			GameCanvas.graphics.setColor(40, 86, 255);
			if (leftSoftkey > 0) {
				new StringBuffer().append(strSd).append("-").append(menuState + 1);
				achievementFlags = file = MenuScreen.getMessage(recordFlags[menuState]);
				// Reading the short with & 0xFFFF lets it be compared as an unsigned id against
				// playerTeamId.
				purchaseDone = file[0] == 4 && (readShort(file, 23) & 0xFFFF) == GameCanvas.emptyCode;
				int playerA = -1;
				int playerB = -1;
				int key = 0;
				String tname = "";
				String tname2 = "";
				String pname2 = "";

				// Types 1 to 6 share one layout: shorts at offsets 1 and 23 are the two teams and
				// the short at offset 3 is the player.
				if (((id = file[0]) > 0) && (id <= 6)) {
					playerA = readShort(file, 1) & 0xFFFF;
					playerB = readShort(file, 23) & 0xFFFF;
					short playerId = readShort(file, 3);
					tname = GameCanvas.getCellName(playerA);
					tname2 = GameCanvas.getCellName(playerB);
					pname2 = GameCanvas.getCellName(playerId);
					if (drawPending) {
						// A stored -1 reads as 65535 after masking, so text 526 is used only when
						// the short at offset 23 holds -1.
						if (playerB >= 65535) {
							text[0] = GameCanvas.getString(526);
							text[0] = GameCanvas.replaceAll(text[0], "PLAYER_NAME", pname2);
							text[0] = GameCanvas.replaceAll(text[0], "TEAM_B", tname);
						}
						if ((id == 3) || (id == 6)) {
							// Types 3 and 6 add text 470 followed by the int at offset 11 times
							// 12; for example, 1500 is shown as the money value of 18000.
							text[2] = new StringBuffer().append(GameCanvas.getString(470)).append(" ").append(formatMoney(readInt(file, 11) * 12)).toString();
						}
					}
				}

				switch (id) {
					case 0:
						if (drawPending) {
							text[0] = GameCanvas.getString(463);
						}
						break;
					case 2:
						// Byte 9 picks the text: 1 or 99 use text 527 plus a status from byte 20
						// (2 gives 533, 3 gives 547, otherwise 54). Other values use text 528, and
						// when byte 20 is still -1 they turn on the two-option row.
						selectedPrice = file[9];
						if ((selectedPrice == 1) || (selectedPrice == 99)) {
							text[3] = GameCanvas.getString(527);
							text[3] = GameCanvas.replaceAll(text[3], "BIDDING_PRICE", formatMoney(readInt(file, 5)));
							text[3] = GameCanvas.replaceAll(text[3], "TEAM_B", tname2);
							text[3] = GameCanvas.replaceAll(text[3], "PLAYER_NAME", pname2);
							if (file[20] != -1) {
								String msg4 = GameCanvas.getString(54);
								if (file[20] == 2) {
									msg4 = GameCanvas.getString(533);
								} else if (file[20] == 3) {
									msg4 = GameCanvas.getString(547);
								}
								text[4] = new StringBuffer().append("{Y").append(msg4).append("{ ").toString();
							}
						} else {
							text[3] = GameCanvas.replaceAll(GameCanvas.getString(528), "PLAYER_NAME", pname2);
							text[3] = GameCanvas.replaceAll(text[3], "BIDDING_PRICE", formatMoney(readInt(file, 5)));
							text[3] = GameCanvas.replaceAll(text[3], "TEAM_B", tname2);
							text[3] = GameCanvas.replaceAll(text[3], "PLAYER_NAME", pname2);
							if (file[20] != -1) {
								if (file[20] == 0) {
									text[4] = new StringBuffer().append("{Y").append(GameCanvas.getString(551)).append("{ ").toString();
								} else {
									text[4] = new StringBuffer().append("{Y").append(GameCanvas.getString(533)).append("{ ").toString();
								}
							} else {
								text[4] = GameCanvas.getString(546);
							}
							purchasePending = file[20] == -1;
						}
						break;
					case 3:
						// Type 3 shows the two-option row only while byte 15 is not 1 and no
						// response is stored; a byte 15 of 2 cancels the row again and sets action
						// code 3 instead.
						purchasePending = file[15] != 1 && file[20] == -1;
						text[3] = file[15] == 1 ? GameCanvas.getString(534) : GameCanvas.getString(535);
						text[3] = GameCanvas.replaceAll(text[3], "BIDDING_PRICE", formatMoney(readInt(file, 5)));
						text[3] = GameCanvas.replaceAll(text[3], "TEAM_B", tname2);
						text[3] = GameCanvas.replaceAll(text[3], "PLAYER_NAME", pname2);
						if (file[20] != -1) {
							if (file[20] == 0) {
								text[4] = new StringBuffer().append("{Y").append(GameCanvas.getString(551)).append("{ ").toString();
							} else {
								text[4] = new StringBuffer().append("{Y").append(GameCanvas.getString(552)).append("{ ").toString();
							}
						}
						if (file[15] == 2) {
							selectedPrice = 3;
							purchasePending = false;
						}
						if (purchasePending) {
							text[4] = GameCanvas.getString(546);
						}
						break;
					case 4:
						if (playerB < 65535) {
							text[0] = GameCanvas.getString(529);
							text[0] = GameCanvas.replaceAll(text[0], "BIDDING_PRICE", formatMoney(readInt(file, 5)));
							text[0] = GameCanvas.replaceAll(text[0], "PLAYER_NAME", pname2);
							text[0] = GameCanvas.replaceAll(text[0], "TEAM_B", tname);
						}
						// For the own team, byte 16 of 0 enables action code 4. Otherwise the
						// first view stores response 3 and rewrites the player flags to keep the
						// low nibble plus bits 0x20 and 0x80; for example, 0x35 becomes 0xA5.
						if (file[16] == 0) {
							if (playerB == GameCanvas.emptyCode) {
								selectedPrice = 4;
							}
						} else if (playerB == GameCanvas.emptyCode) {
							selectedPrice = -1;
							if (file[20] == -1) {
								file[20] = 3;
								short playerId = readShort(file, 3);
								setPlayerFlags(playerId, getPlayerFlags(playerId) & 0xF | 0x20 | 0x80);
							}
						}
						if (file[20] != -1) {
							// The status text is 530 plus the stored response, except response 3,
							// which uses text 547.
							text[3] = GameCanvas.getString(530 + file[20]);
							if (file[20] == 3) {
								text[3] = GameCanvas.getString(547);
							}
						}
						break;
					case 5:
						// A byte 9 of -1 selects text 527 filled with the first team; any other
						// value selects text 528 with the second team. The value also becomes the
						// action code.
						if ((selectedPrice = file[9]) == -1) {
							text[3] = GameCanvas.getString(527);
							text[3] = GameCanvas.replaceAll(text[3], "TEAM_B", tname);
						} else {
							text[3] = GameCanvas.replaceAll(GameCanvas.getString(528), "PLAYER_NAME", pname2);
							text[3] = GameCanvas.replaceAll(text[3], "TEAM_B", tname2);
						}
						text[3] = GameCanvas.replaceAll(text[3], "BIDDING_PRICE", formatMoney(readInt(file, 5)));
						text[3] = GameCanvas.replaceAll(text[3], "PLAYER_NAME", pname2);
						break;
					case 6:
						selectedPrice = -1;
						text[3] = (file[15] & 0xFF) > 0 ? GameCanvas.getString(949) : GameCanvas.getString(951);
						text[3] = GameCanvas.replaceAll(text[3], "PLAYER_NAME", pname2);
						text[3] = GameCanvas.replaceAll(text[3], "TEAM_B", tname);
						break;
					case 7: {
						short playerId = readShort(file, 3);
						String pname = GameCanvas.getCellName(playerId);
						boolean visible = drawPending;
						// Type 7 has three texts: byte 16 of -1 gives text 959, byte 15 of 50 or
						// more gives texts 543 and 544 with the contract year, and anything else
						// gives text 545.
						if (file[16] == -1) {
							text[0] = GameCanvas.getString(959);
							text[0] = GameCanvas.replaceAll(text[0], "PLAYER_NAME", pname);
							break;
						}
						if (file[15] >= 50) {
							text[0] = GameCanvas.getString(543);
							text[0] = GameCanvas.replaceAll(text[0], "PLAYER_NAME", pname);
							text[0] = new StringBuffer().append(text[0]).append(" ").append(GameCanvas.getString(544)).toString();
							text[0] = GameCanvas.replaceTokens(text[0], "KEY_YEAR", new StringBuffer().append("").append(GameCanvas.getNextEventYear(playerId)).toString(), "", "");
							break;
						}
						text[0] = GameCanvas.getString(545);
						text[0] = GameCanvas.replaceAll(text[0], "PLAYER_NAME", pname);
						break;
					}
					case 8:
						// Action code 22 gives the action row the label 54, and its option 0 leads
						// to undoHistory and command 72.
						selectedPrice = 22;
						text[0] = GameCanvas.getString(539);
						break;
					case 12:
						playerA = readShort(file, 3);
						playerB = readShort(file, 5);
						GameCanvas.getCellName(playerA);
						GameCanvas.getCellName(playerB);
						if (drawPending) {
							text[0] = GameCanvas.getString(542);
							// Type 12 draws both team names and text 660 straight onto the detail
							// pane instead of putting them in the text slots.
							drawTextWidth(GameCanvas.graphics, GameCanvas.getCellName(playerA), 258, 89, 0, 0x4, 1);
							drawTextWidth(GameCanvas.graphics, GameCanvas.getCellName(playerB), 219, 105 + 8, 0, 0x1, 1);
							drawTextWidth(GameCanvas.graphics, GameCanvas.getString(660), 241, 89 + 12, 0, 0x2, 1);
						}
						break;
					case 15: {
						short playerId = readShort(file, 1);
						String pname = GameCanvas.getCellName(playerId);
						boolean visible = drawPending;
						moneyDelta = file[3];
						text[0] = GameCanvas.getString(growthRates[moneyDelta]);
						StringBuffer recordBuf = new StringBuffer(GameCanvas.getString(growthRates[moneyDelta]));
						// the player's name goes where the '#' stands
						int startIdx = GameCanvas.getString(growthRates[moneyDelta]).indexOf('#');
						// Requires the text to contain '#', because the index found is passed
						// directly to deleteCharAt and insert.
						recordBuf.deleteCharAt(startIdx);
						recordBuf.insert(startIdx, pname);
						statusText3 = text[0] = recordBuf.toString();
						selectedAmount = playerId;
						// A byte 4 in 0..2 means an option was already picked; its text is shown
						// as the second detail line, and otherwise the prompt further down
						// appears.
						if ((file[4] >= 0) && (file[4] <= 2)) {
							text[1] = GameCanvas.getString(sectorLevels[moneyDelta * 3 + file[4]]);
						}
						break;
					}
					case 16:
						if (drawPending) {
							text[0] = GameCanvas.getString(682);
						}
						break;
					case 18: {
						GameCanvas.getCellName(playerA = readShort(file, 1));
						boolean visible = drawPending;
						// The own club's name is wrapped in backticks and any other club's name in
						// the "{Y" ... "{ " markup, so the two are drawn differently.
						text[0] = GameCanvas.replaceAll(GameCanvas.getString(699), "TEAM_A", playerA == GameCanvas.emptyCode ? new StringBuffer().append('`').append(GameCanvas.getCellName(playerA)).append('`').toString() : new StringBuffer().append("{Y").append(GameCanvas.getCellName(playerA)).append("{ ").toString());
						break;
					}
					case 19: {
						GameCanvas.getCellName(playerA = readShort(file, 1));
						boolean visible = drawPending;
						text[0] = GameCanvas.replaceAll(GameCanvas.getString(700), "TEAM_A", playerA == GameCanvas.emptyCode ? new StringBuffer().append('`').append(GameCanvas.getCellName(playerA)).append('`').toString() : new StringBuffer().append("{Y").append(GameCanvas.getCellName(playerA)).append("{ ").toString());
						break;
					}
					case 21: {
						boolean hiddenWords = drawPending;
						int monthValue = readInt(file, 1);
						String msg2 = GameCanvas.replaceTokens(GameCanvas.getString(731), "KEY_MONEY", formatMoney(monthValue), "", "");
						text[0] = new StringBuffer().append("").append(msg2).toString();
						break;
					}
					case 23:
					case 24: {
						GameCanvas.getCellName(readShort(file, 3));
						boolean candidates = drawPending;
						text[0] = GameCanvas.replaceTokens(GameCanvas.getString(762), "KEY_PLAYER", GameCanvas.getCellName(readShort(file, 3)), "", "");
						break;
					}
					case 25: {
						playerA = readShort(file, 1);
						playerB = readShort(file, 3);
						GameCanvas.getCellName(playerA);
						GameCanvas.getCellName(playerB);
						if (drawPending) {
							String formation = formatCode(GameCanvas.currentFormation, false);
							byte eo = file[5];
							// Byte 5 picks caption 780 + byte 5. HOME_TEAM and AWAY_TEAM swap with
							// playerFirst, RESULT_A is filled only for byte 5 values 0, 1, 3 and 4,
							// and any other value leaves that placeholder in place.
							String caption = new StringBuffer().append(GameCanvas.getString(779)).append(" ").append(GameCanvas.getString(eo + 780)).toString();
							String homeKey = GameCanvas.playerFirst ? "HOME_TEAM" : "AWAY_TEAM";
							short ownTeam = GameCanvas.emptyCode;
							text[0] = GameCanvas.replaceAll(caption, homeKey, GameCanvas.getCellName(playerA));
							String firstPass = text[0];
							String awayKey = GameCanvas.playerFirst ? "AWAY_TEAM" : "HOME_TEAM";
							short ownTeam2 = GameCanvas.emptyCode;
							text[0] = GameCanvas.replaceAll(firstPass, awayKey, GameCanvas.getCellName(playerB));
							String secondPass = text[0];
							short ownTeam3 = GameCanvas.emptyCode;
							text[0] = GameCanvas.replaceAll(secondPass, "OPPONENT_TEAM", GameCanvas.getCellName(playerB));
							text[0] = GameCanvas.replaceAll(text[0], "FORMATION_A", new StringBuffer().append("{O").append(formation).append("{ ").toString());
							text[0] = GameCanvas.replaceAll(text[0], "RESULT_TEAM", GameCanvas.getCellName(playerA));
							text[0] = GameCanvas.replaceAll(text[0], "KEY_MATCH_TYPE", GameCanvas.getString(GameCanvas.slotLabels[file[7]]));
							if ((eo == 4) || (eo == 3)) {
								text[0] = GameCanvas.replaceAll(text[0], "RESULT_A", GameCanvas.getString(235));
							} else if ((eo == 0) || (eo == 1)) {
								text[0] = GameCanvas.replaceAll(text[0], "RESULT_A", GameCanvas.getString(233));
							}
						}
						break;
					}
					case 26: {
						playerA = readShort(file, 1);
						playerB = readShort(file, 3);
						GameCanvas.getCellName(playerA);
						GameCanvas.getCellName(playerB);
						boolean msg5 = drawPending;
						byte offensiveCards = file[5];
						byte eo = file[6];
						// The score is built from bytes 7 and 8; for example, 2 and 1 give "2 :
						// 1", wrapped in "{O" markup.
						String str5 = new StringBuffer().append(file[7]).append(" : ").append(file[8]).toString();
						text[0] = GameCanvas.replaceAll(GameCanvas.getString(offensiveCards + 786), "PLAYER_TEAM", GameCanvas.getCellName(playerA));
						text[0] = GameCanvas.replaceAll(text[0], "OPPONENT_TEAM", GameCanvas.getCellName(playerB));
						text[0] = GameCanvas.replaceAll(text[0], "PLAYER_LEAGUE", GameCanvas.getString(GameCanvas.slotLabels[eo]));
						text[0] = GameCanvas.replaceAll(text[0], "MATCH_RESULT", new StringBuffer().append("{O").append(str5).append("{ ").toString());
						break;
					}
					case 34:
						text[0] = GameCanvas.getString(1115);
						text[0] = GameCanvas.replaceAll(text[0], "TEAM_NAME", new StringBuffer().append("{Y").append(GameCanvas.getCellName(GameCanvas.emptyCode)).append("{").toString());
						break;
					case 116:
						selectedPrice = file[9];
						if (file[20] == 1) {
							text[3] = GameCanvas.getString(950);
						} else if (file[20] == 2) {
							text[3] = GameCanvas.getString(533);
						} else if (file[20] == 3) {
							text[3] = GameCanvas.getString(956);
						}
						// After more than two uses (byte 26 > 2) the third option disappears; it
						// is also hidden in week 7 of months 1 and 6.
						if (file[26] > 2) {
							hasExtraOption = 0;
						} else if ((GameCanvas.curMonth == 1) || (GameCanvas.curMonth == 6)) {
							if (currentWeek == 7) {
								hasExtraOption = 0;
							}
						}
						break;
					default:
						break;
				}
				// Both fields are filled only while they hold -1, so the first entry shown after
				// they are reset decides their values.
				if (stageTimer == -1) {
					if (playerA == GameCanvas.emptyCode) {
						stageTimer = playerA;
					} else {
						stageTimer = playerB;
					}
				}
				if (currentLevel == -1) {
					if (playerA == GameCanvas.emptyCode) {
						currentLevel = playerB;
					} else {
						currentLevel = playerA;
					}
				}
			}
		}
		// Types 50 and above get their text from formatMessage plus a player name for types 110,
		// 115 and 116; a RuntimeException anywhere in this leaves an empty text instead.
		if (id >= 50) {
			try {
				text[0] = formatMessage(id, file);
				if (id == 110) {
					short opponentCaption;
					if ((opponentCaption = readShort(file, 5)) != -1) {
						text[0] = GameCanvas.replaceAll(text[0], "KEY_PLAYER", GameCanvas.getCellName(opponentCaption));
					}
				} else if (id == 115) {
					short playerId = readShort(file, 5);
					text[0] = GameCanvas.replaceAll(text[0], "KEY_PLAYER", GameCanvas.getCellName(playerId));
				} else if ((id == 116) && (file[20] == 4)) {
					short playerId = readShort(file, 3);
					text[0] = GameCanvas.replaceAll(text[0], "KEY_PLAYER", GameCanvas.getCellName(playerId));
				}
			} catch (RuntimeException e) {
				text[0] = "";
			}
		}
		if (drawPending) {
			if ((file[0] != 25) && (file[0] != 26)) {
				// Types 108 to 119 add heading text 911 + byte 22 - 1, so a byte 22 of 1 gives
				// text 911.
				if ((id >= 108) && (id <= 119)) {
					drawTextWidth(GameCanvas.graphics, new StringBuffer().append(GameCanvas.getString(761)).append(GameCanvas.getString(911 + file[22] - 1)).toString(), 180, 48, 0, 1, 0);
				} else {
					drawTextWidth(GameCanvas.graphics, new StringBuffer().append(GameCanvas.getString(761)).append(file[0] == 15 ? GameCanvas.getString(timeLimits[1]) : GameCanvas.getString(timeLimits[0])).toString(), 180, 48, 0, 1, 2);
				}
			} else {
				drawTextWidth(GameCanvas.graphics, new StringBuffer().append(GameCanvas.getString(761)).append(GameCanvas.getString(timeLimits[0])).toString(), 180, 48, 0, 1, 2);
			}
		}
		if ((drawPending) || (autoSaveEnabled)) {
			// Types 1 to 6 and 116 stack every filled slot, leaving one blank line before each;
			// slot 3 of type 4 is drawn with style 1.
			if ((id > 0 && id <= 6) || (id == 116)) {
				int lines = 0;
				for (int i = 0; i <= 4; i++) {
					if (text[i] != null) {
						lines++;
						lines += GameCanvas.measureText(text[i], 180, 67 + lines * 12, 10, 1, (i == 3) && (id == 4) ? 1 : 0);
					}
				}
			} else if (id == 15) {
				int lines = 0;
				for (int i = 0; i < 2; i++) {
					if (text[i] != null) {
						lines += GameCanvas.measureText(text[i], 180, 64 + lines * 12, 8, 1, i == 1 ? 1 : 0);
					}
				}
			} else if ((id >= 50) || (id == 25) || (id == 26) || (id == 27) || (id == 28) || (id == 29) || (id == 12)
					|| (id == 21) || (id == 23) || (id == 24) || (id == 18) || (id == 19) || (id == 7) || (id == 8)
					|| (id == 34)) {
				// Short messages are drawn directly each frame. Longer ones are wrapped once,
				// their lines counted, handed to the scroller, and kept running through
				// hintEnabled.
				if (loadState <= 12) {
					wrapText(text[0], 180, 300);
					GameCanvas.drawText(text[0], 180, 300, 65, 11, 9, 1);
				} else {
					needsRedraw = true;
					loadState = countLines(messageText = wrapText(text[0], 180, 310));
					GameCanvas.drawText(messageText, 180, 310, 65, 11, 9, 1);
					autoSaveEnabled = true;
				}
			}
		}
		if ((GameCanvas.touchedIndex = GameCanvas.pickListRow(2, 64, 170, 18, 18, 7)) >= 0) {
			// A touched row selects page start + row, unless it is already selected or the slot
			// behind it is empty; the action highlight and the text scroll reset.
			if ((menuState != currentGrowthRate + GameCanvas.touchedIndex) && (recordFlags[currentGrowthRate + GameCanvas.touchedIndex] != -1)) {
				menuState = currentGrowthRate + GameCanvas.touchedIndex;
				activeMode = 0;
				textScroll = 0;
				GameCanvas.scrollReset = true;
				resetState();
			}
		}
		if (GameCanvas.handleEvent(1)) {
			if (menuState != 0) {
				if (menuState > currentGrowthRate) {
					menuState -= 1;
				} else if (currentGrowthRate + 1 - 7 > 0) {
					currentGrowthRate -= 7;
					menuState -= 1;
					dirtyFlags2 = ((byte) (dirtyFlags2 | 0x2));
				} else if (currentGrowthRate + 1 - 7 == 0) {
					currentGrowthRate = 0;
					menuState -= 1;
					dirtyFlags2 = ((byte) (dirtyFlags2 | 0x2));
				}
			}
			activeMode = 0;
			textScroll = 0;
			GameCanvas.scrollReset = true;
			resetState();
			drawPending = true;
		} else if (GameCanvas.handleEvent(16)) {
			if (menuState < leftSoftkey - 1) {
				if (menuState < currentGrowthRate + 7 - 1) {
					menuState += 1;
				} else if (currentGrowthRate + 7 < leftSoftkey) {
					currentGrowthRate += 7;
					menuState += 1;
					dirtyFlags2 = ((byte) (dirtyFlags2 | 0x2));
				}
			}
			activeMode = 0;
			textScroll = 0;
			GameCanvas.scrollReset = true;
			resetState();
			drawPending = true;
		}
		// The two-option row: option 0 stores response 0 and issues command 1048584 when the
		// player's team reads 65535, otherwise command 1048583 with actionMode 3. Option 1 stores
		// response 2. The method always returns here.
		if (purchasePending) {
			int[] options4 = {216, 547};
			activeMode = GameCanvas.advanceCursor(64, 4, activeMode, options4.length, true);
			int picked = drawOptions(GameCanvas.graphics, options4, activeMode, id);
			GameCanvas.touchedIndex = picked;
			activeMode = picked;
			if (((picked >= 0) && (GameCanvas.handleEvent(256))) || ((GameCanvas.touchedIndex >= 0) && (pointerReleased))) {
				GameCanvas.playTrack(9);
				achievementFlags = MenuScreen.getMessage(recordFlags[menuState]);
				if (menuState < 0) {
					menuState = 0;
				}
				if (currentGrowthRate < 0) {
					currentGrowthRate = 0;
				}
				if (activeMode == 0) {
					file[20] = 0;
					if (GameCanvas.getOwnerId(selectedAmount = readShort(achievementFlags, 3)) >= 65535) {
						onCommand(1048584);
					} else {
						keyPressCount = 3;
						onCommand(1048583);
					}
				} else {
					file[20] = 2;
				}
				selectedPrice = -1;
				purchasePending = false;
				drawPending = true;
			}
			activeMode = GameCanvas.advanceCursor(64, 4, activeMode, 2, true);
			return;
		}
		// A type-15 record with no option picked shows prompt 548; key 256 rebuilds the '#' text
		// and opens the pick dialog with the first option highlighted.
		if ((id == 15) && ((achievementFlags[4] < 0) || (achievementFlags[4] > 2))) {
			drawTextWidth(GameCanvas.graphics, GameCanvas.getString(548), 40, 217, 0, 1, 1);
			if (GameCanvas.handleEvent(256)) {
				busy = true;
				short playerId = readShort(file, 1);
				moneyDelta = file[3];
				text[0] = GameCanvas.getString(growthRates[moneyDelta]);
				StringBuffer recordBuf = new StringBuffer(GameCanvas.getString(growthRates[moneyDelta]));
				int startIdx = GameCanvas.getString(growthRates[moneyDelta]).indexOf('#');
				recordBuf.deleteCharAt(startIdx);
				recordBuf.insert(startIdx, GameCanvas.getCellName(playerId));
				statusText3 = text[0] = recordBuf.toString();
				selectedIndex = 0;
			}
			return;
		}
		// Only types 1 to 6, 8 and 116 get an action row, and only while the action code is
		// positive.
		if (((id > 6) && (id != 8) && (id != 116)) || (selectedPrice <= 0)) {
			return;
		}

		// Types 2, 3, 4 and 116 show the row only while no response is stored in byte 20; the
		// other types always show it.
		if (((id != 116) && (id != 4) && (id != 3) && (id != 2)) || (file[20] == -1)) {
			int unusedIndex = 0;
			if (id == 116) {
				// Type 116 offers texts 957 and 547, plus 958 unless it is hidden; picking them
				// stores responses 1, 2 and 3, and the third also counts a use in byte 26.
				int[] options = new int[hasExtraOption != 0 ? 3 : 2];
				options[0] = 957;
				options[1] = 547;
				if (hasExtraOption != 0) {
					options[2] = 958;
				}
				activeMode = GameCanvas.advanceCursor(64, 4, activeMode, options.length, true);

				if (((GameCanvas.touchedIndex = drawOptions(GameCanvas.graphics, options, activeMode, id)) >= 0) && (activeMode != GameCanvas.touchedIndex)) {
					activeMode = GameCanvas.touchedIndex;
				}
				if (((activeMode >= 0) && (GameCanvas.handleEvent(256))) || ((GameCanvas.touchedIndex >= 0) && (pointerReleased))) {
					drawPending = true;
					if (activeMode == 0) {
						file[20] = 1;
						return;
					} else if (activeMode == 1) {
						file[20] = 2;
						return;
					} else {
						file[20] = 3;
						file[26]++;
						return;
					}
				} else if (GameCanvas.handleEvent(64)) {
					activeMode = GameCanvas.wrapIndex(--activeMode, hasExtraOption != 0 ? 3 : 2);
					return;
				} else if (GameCanvas.handleEvent(4)) {
					activeMode = GameCanvas.wrapIndex(++activeMode, hasExtraOption != 0 ? 3 : 2);
					return;
				} else {
					return;
				}
			} else {
				Painter.invalidate(175, 188, 145, 28);

				// Option 0's label depends on the action code: 54 for codes 1 and 22, 550 for code
				// 20, 551 for the rest. With hasBidRights it is 54 for code 1 and 551 otherwise,
				// followed by 216 and 552.
				int[] options5 = new int[purchaseDone ? 3 : 2];
				if (purchaseDone) {
					options5[0] = selectedPrice == 1 ? 54 : 551;
					options5[1] = 216;
					options5[2] = 552;
				} else {
					if (selectedPrice == 1 || selectedPrice == 22) {
						options5[0] = 54;
					} else if (selectedPrice == 20) {
						options5[0] = 550;
					} else {
						options5[0] = 551;
					}
					options5[1] = 547;
				}
				// Reset to -1 before drawOptions, so the highlight comes only from what
				// drawOptions returns on this frame.
				activeMode = -1;
				int picked = drawOptions(GameCanvas.graphics, options5, activeMode, id);
				GameCanvas.touchedIndex = picked;
				activeMode = picked;
				if (((picked >= 0) && (GameCanvas.handleEvent(256)))
						|| (pointerReleased && GameCanvas.isPointerIn(0, 218, 60, 30)) || (GameCanvas.touchedIndex >= 0) && (pointerReleased)) {
					GameCanvas.playTrack(9);
					drawPending = true;
					// For types 1 to 6, currentItem is taken from the freshly fetched record
					// before any option is acted on.
					if ((achievementFlags = MenuScreen.getMessage(recordFlags[menuState]))[0] > 0 && (achievementFlags[0] <= 6)) {
						selectedAmount = readShort(achievementFlags, 3);
					}
					int selectedRow = menuState;
					if (activeMode == 0) {
						// Code 20 removes the entry. It records the short at offset 2 as
						// removedRecordId, marks byte 0 with -1, steps both the selection and the
						// page start back one (clamped at 0), then issues command 133.
						if (selectedPrice == 20) {
							GameCanvas.removedRecordId = readShort(achievementFlags, 2);
							MenuScreen.removeMessage(recordFlags[menuState]);
							achievementFlags[0] = -1;
							if (--menuState < 0) {
								menuState = 0;
							}
							if (--currentGrowthRate < 0) {
								currentGrowthRate = 0;
							}
							for (int i = recordTotal - 1; i >= 0; i--) {
								achievementFlags = MenuScreen.getMessage(i);
							}
							onCommand(133);
							selectedPrice = -1;
							purchasePending = false;
						} else if (selectedPrice == 22) {
							undoHistory(recordFlags[menuState]);
							collectIdleUnits(false);
							onCommand(72);
						} else {
							// Byte 14 is cleared except for types 3 and 4, and byte 20 except for
							// type 4. Then the action code picks the command; for code 4 the input
							// buffer is first set to the amount at offset 5.
							achievementFlags = MenuScreen.getMessage(recordFlags[menuState]);
							if ((id != 3) && (id != 4)) {
								achievementFlags[14] = 0;
							}
							if (id != 4) {
								achievementFlags[20] = 0;
							}
							selectedAmount = readShort(achievementFlags, 3);
							if (selectedPrice == 2) {
								keyPressCount = 3;
								onCommand(1048588);
							} else if (selectedPrice == 3) {
								selectedAmount = readShort(achievementFlags, 3);
								onCommand(1048589);
							} else if (selectedPrice == 4) {
								selectedAmount = readShort(achievementFlags, 3);
								byte[] record = achievementFlags;
								inputBuffer.setLength(0);
								inputBuffer.append(readInt(achievementFlags, 5));
								menuSelection = menuState;
								subMenuMode = currentGrowthRate;
								onCommand(1048590);
							} else {
								selectedAmount = readShort(achievementFlags, 3);
								onCommand(1048584);
							}
						}
					} else if (activeMode == 1) {
						// With hasBidRights, option 1 only opens the confirm dialog, and the
						// record is changed there.
						if (purchaseDone) {
							helpPage = 0;
							confirmOpen = true;
							return;
						}
						if (id != 8) {
							file[20] = 2;
							if (id == 2) {
								// A type-2 record answered this way adds its amount to
								// accumulatedDamage, and its byte 9 becomes 99, so later views
								// take the text-527 branch.
								syncRetries += readInt(file, 5);
								file[9] = 99;
							}
							setPlayerFlags(selectedAmount, getPlayerFlags(selectedAmount) & 0xF | 0x20 | 0x80);
							if (menuState < 0) {
								menuState = 0;
							}
							if (currentGrowthRate < 0) {
								currentGrowthRate = 0;
							}
							selectedPrice = -1;
							purchasePending = false;
						} else {
							undoHistory(recordFlags[menuState]);
						}
						computeScrollLayout();
					} else if ((activeMode == 2)
							&& (purchaseDone)) {
						file[20] = 2;
						// Player flags are rewritten only when hasCardOfType reports nothing for
						// this player.
						if (!hasCardOfType(selectedAmount)) {
							setPlayerFlags(selectedAmount, getPlayerFlags(selectedAmount) & 0xF | 0x20 | 0x80);
						}
						if (menuState < 0) {
							menuState = 0;
						}
						activeMode = 0;
						if (currentGrowthRate < 0) {
							currentGrowthRate = 0;
						}
						selectedPrice = -1;
						purchasePending = false;
					}
				} else if (GameCanvas.handleEvent(64)) {
					activeMode = GameCanvas.wrapIndex(--activeMode, purchaseDone ? 3 : 2);
				} else if (GameCanvas.handleEvent(4)) {
					activeMode = GameCanvas.wrapIndex(++activeMode, purchaseDone ? 3 : 2);
				}
				// After any pass through the action row, the action code is cleared and a full
				// redraw is requested, so the next frame reads the code again from the selected
				// record.
				selectedPrice = -1;
				needsRedraw = true;
				GameCanvas.forceRedraw = true;
			}
		}
	}

    /*
     * Formats queued news messages and drives the transfer-offer screen. Messages are fixed 27-byte
     * records held in a 50-slot ring buffer. formatMessage picks a template text for a record and
     * fills its tokens from fields read at fixed byte offsets. While doing so it records whether club
     * and opponent tokens were actually substituted, and linkTeams uses those flags to fill the linked
     * team ids once. updateTransferScreen runs once per frame and shows at most one of three modal
     * dialogs or the offer panel. Dialog visibility, the typed amount and the chosen screen are
     * carried between frames in static fields.
     */

    /**
     * Links a team only if its slot is still -1 and the last formatMessage call actually
     * substituted the matching token; an opponent of -1 is never stored.
     */
    private static void linkTeams(int club, int opponent) {
        if (maxMoney == -1 && autoSaveEnabled) {
            maxMoney = club;
        }

        if (stageTimer == -1 && opponent != -1 && syncEnabled) {
            stageTimer = opponent;
        }

    }

    /**
     * Builds the display string for message record data, in three steps. First it chooses a
     * template: ids below 100 map to text id + 524, so id 62 gives text 586. Id 113 with a short
     * of 1 at offset 25 gives text 874, and anything else uses the label id at offset 1. Second,
     * it replaces tokens according to the id. Third, it updates the linked teams. A 16-bit field
     * of 65535 marks an absent value, so each such field is masked with 0xffff and checked before
     * it is used.
     */
    private static String formatMessage(int messageId, byte[] data) {
        String text;
        if (messageId < 100) {
            text = GameCanvas.getString(messageId + 574 - 50);
        } else if (messageId == 113 && GameCanvas.readShort(data, 25) == 1) {
            text = GameCanvas.getString(874);
        } else {
            text = GameCanvas.getCellText(GameCanvas.readShort(data, 1), 1);
        }

        // Transfer messages: a missing team at offset 23 swaps in text 716. KEY_CLUB uses the club
        // at offset 25 when present, otherwise the player's own team, and the fee is the int at
        // offset 5.
        if (messageId == 62 || messageId == 63) {
            if ((GameCanvas.readShort(data, 23) & 0xffff) >= 65535) {
                text = GameCanvas.getString(716);
            }

            if ((GameCanvas.readShort(data, 25) & 0xffff) < 65535) {
                text = GameCanvas.replaceAll(text, "KEY_CLUB",
                        GameCanvas.getCellName(GameCanvas.readShort(data, 25) & 0xffff));
            } else {
                text = GameCanvas.replaceAll(text, "KEY_CLUB", GameCanvas.getCellName(GameCanvas.currentCard));
            }

            text = GameCanvas.replaceAll(text, "PLAYER_NAME", GameCanvas.getCellText(GameCanvas.readShort(data, 3), 1));
            text = GameCanvas.replaceAll(text, "COACH_NAME", dateParts[1]);
            if ((GameCanvas.readShort(data, 23) & 0xffff) < 65535) {
                text = GameCanvas.replaceAll(text, "TEAM_C",
                        GameCanvas.getCellName(GameCanvas.readShort(data, 23) & 0xffff));
            }

            text = GameCanvas.replaceAll(text, "TRANSFER_FEE", GameCanvas.formatMoney(GameCanvas.readInt(data, 5)));
            linkTeams(GameCanvas.currentCard, GameCanvas.readShort(data, 23) & 0xffff);
        } else if (messageId == 61) {
            text = GameCanvas.replaceAll(text, "KEY_CLUB", GameCanvas.getCellName(GameCanvas.currentCard));
            text = GameCanvas.replaceAll(text, "PLAYER_NAME", GameCanvas.getCellText(GameCanvas.readShort(data, 3), 1));
            text = GameCanvas.replaceAll(text, "COACH_NAME", dateParts[1]);
            linkTeams(GameCanvas.currentCard, -1);
        } else if (messageId == 65 && GameCanvas.readShort(data, 25) >= 0 && GameCanvas.readShort(data, 25) <= 3) {
            String prefix = GameCanvas.getString(589 + GameCanvas.readShort(data, 25));
            text = new StringBuffer().append(prefix).append(GameCanvas.getString(593)).toString();
            int secondClub = GameCanvas.readShort(data, 23) & 0xffff;
            int firstClub = GameCanvas.readShort(data, 3) & 0xffff;
            text = GameCanvas.replaceAll(text, "PLAYER_NAME", GameCanvas.getCellText(GameCanvas.readShort(data, 5), 1));
            // Kind 1 names the first club (offset 3) as TEAM_B; kinds 0, 2 and 3 name the second
            // club (offset 23).
            if (GameCanvas.readShort(data, 25) == 1) {
                text = GameCanvas.replaceAll(text, "TEAM_B", GameCanvas.getCellName(firstClub));
            } else if (GameCanvas.readShort(data, 25) == 0 || GameCanvas.readShort(data, 25) == 2
                    || GameCanvas.readShort(data, 25) == 3) {
                text = GameCanvas.replaceAll(text, "TEAM_B", GameCanvas.getCellName(secondClub));
            }

            // Whichever of the two clubs is the player's team becomes the club, and the other
            // becomes the opponent. If neither is the player's team, both stay the first club
            // except that the opponent becomes the second.
            int club = firstClub;
            int opponent = firstClub;
            if (secondClub == GameCanvas.currentCard) {
                club = secondClub;
            } else {
                opponent = secondClub;
            }

            linkTeams(club, opponent);
        } else if (messageId == 116 || messageId == 108) {
            text = GameCanvas.replaceAll(text, "KEY_PLAYER", GameCanvas.getCellText(GameCanvas.readShort(data, 3), 1));
            text = GameCanvas.replaceAll(text, "KEY_CLUB", GameCanvas.getCellName(GameCanvas.currentCard));
        } else {
            // Kept so the replacement below can be compared with the template; an unchanged string
            // means the template had no KEY_CLUB token.
            String original = text;
            if (messageId == 109) {
                text = GameCanvas.replaceAll(text, "KEY_CLUB", GameCanvas.getCellName(GameCanvas.readShort(data, 3)));
            } else {
                text = GameCanvas.replaceAll(text, "KEY_CLUB", GameCanvas.getCellName(GameCanvas.currentCard));
            }

            if (original.equals(text)) {
                autoSaveEnabled = false;
            } else {
                autoSaveEnabled = true;
            }

            text = GameCanvas.replaceAll(text, "COACH_NAME", dateParts[1]);
            byte rawCompetition;
            byte competition;
            // Remaps the competition byte at offset 13 before the text lookup: 1→3, 2→1, 3→2,
            // other values unchanged. For example raw 2 becomes 1 and selects text 217.
            switch (rawCompetition = data[13]) {
                case 1:
                    competition = 3;
                    break;
                case 2:
                    competition = 1;
                    break;
                case 3:
                    competition = 2;
                    break;
                default:
                    competition = rawCompetition;
                    break;
            }

            text = GameCanvas.replaceAll(text, "KEY_COMPETITION", GameCanvas.getString(217 + competition - 1));
            text = GameCanvas.replaceAll(text, "KEY_NATION", GameCanvas.getString(GameCanvas.menuTextIds[
                    GameCanvas.getGroupHalf(GameCanvas.currentCard)]));
            // opponentReplaced is only updated when offset 23 holds a team; with 65535 there it
            // keeps its earlier value.
            if ((GameCanvas.readShort(data, 23) & 0xffff) < 65535) {
                String beforeTeam = text;
                text = GameCanvas.replaceAll(text, "TEAM_B",
                        GameCanvas.getCellName(GameCanvas.readShort(data, 23) & 0xffff));
                if (beforeTeam.equals(text)) {
                    syncEnabled = false;
                } else {
                    syncEnabled = true;
                }
            }

            if ((GameCanvas.readShort(data, 3) & 0xffff) < 65535) {
                // Offsets 3 and 25 are shown as numbers wrapped in the same marker strings used
                // elsewhere for emphasis, not as club names.
                text = GameCanvas.replaceAll(text, "TEAM_C", new StringBuffer().append("{Y").append(
                        GameCanvas.getCellText(GameCanvas.readShort(data, 3) & 0xffff, 0)).append("{ ").toString());
            }

            if ((GameCanvas.readShort(data, 25) & 0xffff) < 65535) {
                text = GameCanvas.replaceAll(text, "TEAM_D", new StringBuffer().append("{Y").append(
                        GameCanvas.getCellText(GameCanvas.readShort(data, 25) & 0xffff, 0)).append("{ ").toString());
            }

            // Byte 15 packs two scores, high nibble and low nibble: 0x21 gives "2 : 1". Byte 16
            // must also be set for this form to be used.
            if (data[15] != -1 && data[16] != -1) {
                text = GameCanvas.replaceAll(text, "SCORE_MATCH",
                        new StringBuffer().append(data[15] >> 4).append(" : ").append(data[15] & 0xf).toString());
            }

            // A player id at offset 5 feeds six different player tokens, so one record serves any
            // template that names a player.
            if (GameCanvas.readShort(data, 5) != -1) {
                text = GameCanvas.replaceAll(text, "PLAYER_NAME",
                        GameCanvas.getCellText(GameCanvas.readShort(data, 5), 1));
                text = GameCanvas.replaceAll(text, "KEY_PLAYER",
                        GameCanvas.getCellText(GameCanvas.readShort(data, 5), 1));
                text = GameCanvas.replaceAll(text, "PLAYER_NAT",
                        GameCanvas.getCellText(GameCanvas.readShort(data, 5), 3));
                text = GameCanvas.replaceAll(text, "STAR_PLAYER",
                        GameCanvas.getCellText(GameCanvas.readShort(data, 5), 1));
                text = GameCanvas.replaceAll(text, "PLAYER_POSITION",
                        GameCanvas.getCityTypeName(GameCanvas.readShort(data, 5)));
                text = GameCanvas.replaceAll(text, "LAST_MATCH_SCORER",
                        GameCanvas.getCellText(GameCanvas.readShort(data, 5), 1));
            }

            // Second source for SCORE_MATCH: bytes 7 and 8 read as unsigned values, for example 3
            // and 0 give "3 : 0".
            if (data[7] != -1) {
                text = GameCanvas.replaceAll(text, "SCORE_MATCH",
                        new StringBuffer().append(data[7] & 0xff).append(" : ").append(data[8] & 0xff).toString());
            }

            // Durations below 4 always read as "1" plus text 553; larger ones are halved and use
            // text 369, so 6 gives "3" and 7 also gives "3".
            if (data[9] >= 0 && data[9] < stepSizes.length) {
                byte duration;
                if ((duration = stepSizes[data[9]]) < 4) {
                    text = GameCanvas.replaceAll(text, "INJURY_TIME",
                            new StringBuffer().append("1 ").append(GameCanvas.getString(553)).toString());
                } else {
                    text = GameCanvas.replaceAll(text, "INJURY_TIME",
                            new StringBuffer().append(duration / 2).append(" ").append(GameCanvas.getString(369)).toString());
                }
            }

            if (data[10] != -1) {
                text = GameCanvas.replaceAll(text, "MATCH_NUMBER",
                        new StringBuffer().append(data[10] & 0xff).append("").toString());
            }

            if (data[11] != -1) {
                // The fee at offset 11 is stored divided by 10; a stored 250 is formatted as 2500.
                text = GameCanvas.replaceAll(text, "TRANSFER_FEE",
                        GameCanvas.formatMoney(GameCanvas.readShort(data, 11) * 10));
            }

            linkTeams(GameCanvas.currentCard, GameCanvas.readShort(data, 23) & 0xffff);
        }

        return text;
    }

    /**
     * Only resets the counters; old slot arrays stay in place and are replaced as new messages
     * arrive.
     */
    private static void clearQueue() {
        recordCount = 0;
        recordIndex = 0;
        recordStoreSize = 0;
    }

    // Ring buffer of 50 messages; when full the oldest entry is overwritten.
    private static void enqueueMessage(byte[] message) {
        // Not full: copy into the tail slot and grow. Exactly 27 bytes are copied, so a shorter
        // source array would throw.
        if (recordStoreSize < 50) {
            recordData[recordIndex] = new byte[27];
            System.arraycopy(message, 0, recordData[recordIndex], 0, 27);
            recordIndex = (recordIndex + 1) % 50;
            ++recordStoreSize;
            return;
        }

        // Full: the tail equals the head, so this overwrites the oldest entry. Both indices then
        // advance together and the count stays at 50.
        recordData[recordIndex] = new byte[27];
        System.arraycopy(message, 0, recordData[recordIndex], 0, 27);
        recordIndex = recordCount = (recordCount + 1) % 50;
    }

    /**
     * Logical index 0 is the oldest message. The index is not range-checked, and values at or
     * above queueCount return stale or null slots.
     */
    public static byte[] getMessage(int index) {
        int slot = (index + recordCount) % 50;
        return recordData[slot];
    }

    // Removes an entry by shifting whichever side of the queue is shorter.
    private static void removeMessage(int index) {
        if (index == 0) {
            recordCount = (recordCount + 1) % 50;
        } else if (index != recordStoreSize - 1) {
            if (recordStoreSize - 1 - index > index) {
                for (; index > 0; --index) {
                    int target = (index + recordCount) % 50;
                    int source = (target - 1 + 50) % 50;
                    // A fresh array is allocated per slot so that no two slots share one record
                    // after the shift.
                    recordData[target] = new byte[27];
                    System.arraycopy(recordData[source], 0, recordData[target], 0, 27);
                }

                recordCount = (recordCount + 1) % 50;
            } else {
                for (; index < recordStoreSize - 1; ++index) {
                    int target = (index + recordCount) % 50;
                    int source = (target + 1) % 50;
                    recordData[target] = new byte[27];
                    System.arraycopy(recordData[source], 0, recordData[target], 0, 27);
                }

                recordIndex = (recordIndex - 1 + 50) % 50;
            }
        } else {
            recordIndex = (recordIndex - 1 + 50) % 50;
        }

        --recordStoreSize;
        dirtyFlags3 |= 8;
    }

    /**
     * Returns the head record before removing it; the reference stays valid because removal only
     * moves indices and never clears the old slot.
     */
    private static byte[] pollMessage() {
        if (recordStoreSize == 0) {
            return null;
        } else {
            byte[] message = recordData[recordCount];
            removeMessage(0);
            return message;
        }
    }

    public static void deleteMessage(int index) {
        removeMessage(index);
    }

    /**
     * Removes the newest pending type 4, 5 or 6 entry naming this player, as a transfer does in
     * GameCanvas before it moves the player.
     */
    static void undoHistory(int player) {
        for (int i = recordStoreSize - 1; i >= 0; i--) {
            byte[] entryData = getMessage(i);
            if ((entryData[0] == 4 || entryData[0] == 5 || entryData[0] == 6) && GameCanvas.readShort(entryData, 3) == player) {
                deleteMessage(i);
                break;
            }
        }
    }

    /**
     * Per-frame handler. The three modal flags are checked in priority order, and each returns
     * early, so the offer panel and the back key are only handled when no dialog is up.
     */
    private static void updateTransferScreen() {
        if (menuState == 0 && purchaseConfirmed && previousScreen != 67108864 && previousScreen != 67108868
                && previousScreen != 67108866 && previousScreen != 67108865 && previousScreen != 67108870) {
            shopScroll = previousScreen;
        }

        if (needsRedraw) {
            // Confirm dialog: shows the typed amount, or 0 for empty input. A pointer hit on one
            // of the two buttons moves dialogChoice, and confirm or a tap then acts on it.
            GameCanvas.altKeyMode = true;
            showMessage(556, -1, 2);
            GameCanvas.drawTextWidth(GameCanvas.graphics, GameCanvas.inputBuffer.length() == 0
                    ? GameCanvas.formatAmount(0, false)
                    : GameCanvas.formatAmount(Integer.parseInt(GameCanvas.inputBuffer.toString()), false),
                    160, 135, 0, 2, 1);
            if ((GameCanvas.touchedIndex = GameCanvas.pickDialogButton(193, 120, 14, 120, GameCanvas.buttonY, 40)) >= 0
                    && dialogChoice != GameCanvas.touchedIndex) {
                dialogChoice = GameCanvas.touchedIndex;
            }

            if (GameCanvas.handleEvent(256) || GameCanvas.touchedIndex >= 0 && GameCanvas.pointerPressed) {
                // Choice 0 confirms: posts event 1, then goes to screen 1048585 if the current
                // screen is 1048583, or to 133 otherwise. Any other choice just hides the dialog.
                if (dialogChoice == 0) {
                    if (previousScreen == 133 || previousScreen == 1030) {
                        achievementFlags[20] = 0;
                    }

                    MenuScreen.dispatchDefault(1, -1, -1, -1, -1);
                    if (screenState == 1048583) {
                        onCommand(1048585);
                        return;
                    }

                    onCommand(133);
                    return;
                }

                needsRedraw = false;
                dirtyFlags3 |= 8;
            }
            return;
        }

        // Exit dialog: choice 0 leaves to screen 133, and any other choice hides it and marks a
        // redraw.
        if (inMenu) {
            GameCanvas.altKeyMode = true;
            showMessage(474, -1, 2);
            if ((GameCanvas.touchedIndex = GameCanvas.pickDialogButton(193, 120, 14, 120, GameCanvas.buttonY, 40)) >= 0
                    && GameCanvas.touchedIndex != dialogChoice) {
                dialogChoice = GameCanvas.touchedIndex;
            }

            if (GameCanvas.handleEvent(8448) || GameCanvas.touchedIndex >= 0 && GameCanvas.pointerPressed) {
                if (dialogChoice == 0) {
                    onCommand(133);
                    return;
                }

                inMenu = false;
                dirtyFlags3 |= 8;
            }
            return;
        }

        // The only way out of this notice is its single button; it restores the last accepted
        // amount into the input field.
        if (fullRedraw) {
            showMessage(734, -1, 1);
            if (GameCanvas.isPointerIn(94, GameCanvas.buttonY, 120, 40, false) && GameCanvas.pointerPressed) {
                GameCanvas.inputBuffer.setLength(0);
                GameCanvas.inputBuffer.append(defaultScreen);
                fullRedraw = false;
                dirtyFlags3 |= 8;
            }
            return;
        }

        GameCanvas.drawPanel(6, 30, 180, 0);
        GameCanvas.drawTextWidth(GameCanvas.graphics, GameCanvas.getCellText(popupY, 1), 142, 38, 0, 1, 1);
        showHint(1131);
        GameCanvas.drawTextWidth(GameCanvas.graphics,
                new StringBuffer().append(GameCanvas.getString(554)).append(" ").toString(), 20, 52, 0, 1, 0);
        GameCanvas.drawTextWidth(GameCanvas.graphics,
                GameCanvas.formatNumber(GameCanvas.getMaxHealth(GameCanvas.currentCard)), 308, 52, 0, 4, 0);
        GameCanvas.graphics.setColor(11579568);
        Painter.drawLine(GameCanvas.graphics, 6, 64, 312, 64);
        GameCanvas.drawTextWidth(GameCanvas.graphics,
                new StringBuffer().append(GameCanvas.getString(555)).append(" ").toString(), 20, 70, 0, 1, 0);
        // Incoming-offer view on screen 1048588, until the counter option switches to the
        // amount-entry view below.
        if (screenState == 1048588 && !shopBusy) {
            GameCanvas.drawTextWidth(GameCanvas.graphics, GameCanvas.getString(419), 20, 75, 0, 1, 0);
            GameCanvas.drawTextWidth(GameCanvas.graphics,
                    new StringBuffer().append("").append(GameCanvas.formatMoney(
                            GameCanvas.readInt(achievementFlags, 5))).toString(), 253, 75, 0, 2, 0);
            String label = GameCanvas.getString(375);
            GameCanvas.drawTextWidth(GameCanvas.graphics, GameCanvas.getString(457), 26, 90, 0, 1, 0);
            GameCanvas.drawTextWidth(GameCanvas.graphics, label, 253, 90, 0, 2, 0);
            GameCanvas.drawTextWidth(GameCanvas.graphics,
                    new StringBuffer().append(GameCanvas.getString(557)).append(" ").toString(),
                    20, 105, 0, 1, 0);
            GameCanvas.drawTextWidth(GameCanvas.graphics, GameCanvas.formatNumber(GameCanvas.getCityRating(popupY)),
                    253, 105, 0, 2, 0);
            drawMenuItem(GameCanvas.getString(558), 90, 190, selectedIndex == 0);
            drawMenuItem(GameCanvas.getString(550), 160, 190, selectedIndex == 1);
            drawMenuItem(GameCanvas.getString(559), 210, 190, selectedIndex == 2);
            // Three options: 0 switches to counter-offer entry, 1 accepts by posting event 2 with
            // the slot value and going to 1048585, and 2 leaves to screen 133.
            selectedIndex = GameCanvas.moveCursor(64, 4, selectedIndex, 3, true);
            if (GameCanvas.handleEvent(256)) {
                if (selectedIndex == 0) {
                    shopBusy = true;
                } else if (selectedIndex == 1) {
                    MenuScreen.dispatchDefault(2, -1, -1, GameCanvas.getCityRating(popupY), -1);
                    onCommand(1048585);
                } else {
                    onCommand(133);
                }
            }
        } else {
            String amountText = GameCanvas.inputBuffer.length() == 0 ? GameCanvas.formatNumber(0)
                    : GameCanvas.formatNumber(Integer.parseInt(GameCanvas.inputBuffer.toString()));
            GameCanvas.drawTextWidth(GameCanvas.graphics,
                    new StringBuffer().append(GameCanvas.getString(497)).append(" ").toString(),
                    20, 82, 0, 1, 0);
            GameCanvas.drawTextWidth(GameCanvas.graphics, GameCanvas.formatNumber(GameCanvas.getCityValue(popupY)),
                    308, 82, 0, 4, 0);
            Painter.drawLine(GameCanvas.graphics, 6, 97, 312, 97);
            GameCanvas.drawTextWidth(GameCanvas.graphics,
                    new StringBuffer().append(GameCanvas.getString(419)).append(" ").toString(),
                    20, 105, 0, 1, 0);
            boolean wasCounterOffer = shopBusy;
            drawLabeledField(GameCanvas.getString(454), amountText, 135, 253, true);
            GameCanvas.timeoutMs = 150000;
            updateTextInput(false);
            boolean overBudget = false;
            if (GameCanvas.inputBuffer.length() > 0) {
                // The typed amount is converted by priceTable[0] / priceTable[currencyIndex]
                // before the budget check. For example 1000 with 100 and 50 becomes 2000, which is
                // then compared with the team value.
                overBudget = Integer.parseInt(GameCanvas.inputBuffer.toString()) * GameCanvas.levelScale[0]
                        / GameCanvas.levelScale[GameCanvas.currencyIndex] > GameCanvas
                        .getMaxHealth(GameCanvas.currentCard);
            }

            // An over-budget amount opens the insufficient-funds notice; otherwise the converted
            // amount, or 0 for empty input, is stored and the confirm dialog opens on a later
            // frame.
            if (GameCanvas.handleEvent(8192) || GameCanvas.handleEvent(256)) {
                if (overBudget) {
                    fullRedraw = true;
                    return;
                }

                if (GameCanvas.inputBuffer.length() > 0) {
                    defaultScreen = Integer.parseInt(GameCanvas.inputBuffer.toString()) * GameCanvas.levelScale[0]
                            / GameCanvas.levelScale[GameCanvas.currencyIndex];
                } else {
                    defaultScreen = 0;
                }

                GameCanvas.altKeyMode = false;
                needsRedraw = true;
                return;
            }
        }

        // Back key: the saved screen takes priority when restoreSavedScreen is set. Returning to
        // 133 first asks for confirmation, while any other target navigates at once and clears the
        // step counter, input and modal state.
        if (GameCanvas.handleEvent(4096)) {
            if (purchaseConfirmed) {
                previousScreen = shopScroll;
            }

            if (previousScreen == 133) {
                inMenu = true;
                return;
            }

            onCommand(previousScreen);
            popupX = 0;
            GameCanvas.inputBuffer.setLength(0);
            GameCanvas.altKeyMode = false;
        }
    }

    /*
     * Reads keypad and touch input into a shared text buffer of up to six characters, and draws the
     * on-screen keypad, labelled value rows and the entry field with its blinking cursor. It also
     * saves and loads settings in a record store and scales a time value by the current game mode.
     * updateTextInput consumes the hoverIndex that drawKeypad sets while drawing, so a tap on a keypad
     * cell takes effect on the next input update. drawEntry, drawEntryText and drawTitleRow all choose
     * their layout from the shared screenState. syncRecords moves levelIndex and the counters through
     * saveBuffer, advanceLevel keeps bonusTable in step with levelIndex, and computeAdjustedTime reads
     * bonusTable.
     */

    // Text entry and keypad drawing, labelled value rows, the saved settings record
    // and the time adjustment for the current game mode.
    // expandBytes and setLevelIndex are declared elsewhere in this class.

    // The number entry's buffer now holds value.
    static void setLevelIndex(int value) {
        GameCanvas.inputBuffer.setLength(0);
        GameCanvas.inputBuffer.append(value);
    }

    /**
     * Runs once per update. When the flag argument is false and digit entry is off, the buffer is
     * a number stepped up or down by held keys; otherwise presses and keypad taps append, cycle or
     * delete characters. Key 512 toggles digit entry first, so the toggle already applies in this
     * same call.
     */
    private static void updateTextInput(boolean obfuscate) {
        if (GameCanvas.handleEvent(512)) {
            GameCanvas.digitEntry = !GameCanvas.digitEntry;
        }
        if (!obfuscate) {
            boolean digits = GameCanvas.digitEntry;
        }
        int n = 0;
        if (!obfuscate && !GameCanvas.digitEntry) {
            int n2;
            int n3;
            int n4;
            if (GameCanvas.inputBuffer.length() > 0) {
                n = Integer.parseInt(GameCanvas.inputBuffer.toString());
            }
            // The step is a quarter of the buffer's leading place value, with a minimum of 5. For
            // example "250" gives 100 / 4 = 25, while an empty buffer or a single digit gives 0,
            // which is raised to 5.
            n2 = 1;
            for (n3 = 0; n3 < GameCanvas.inputBuffer.length() - 1; ++n3) {
                n2 *= 10;
            }
            n3 = n2 / 4;
            if (n3 < 5) {
                n3 = 5;
            }
            if (GameCanvas.inputBuffer.length() > 0) {
                n = Integer.parseInt(GameCanvas.inputBuffer.toString());
            }
            if (GameCanvas.idleTicks != 0 || GameCanvas.inputActive) {
                // n4 cancels out, so baseDistance ends as referenceDistance minus the new value;
                // for example 1000 - 250 = 750.
                n4 = GameCanvas.getTileValue(leftSoftkey, -1) * 12;
                baseDistance = secondCounter - n4;
                if (GameCanvas.isFlagSet(32772)) {
                    // Stepping above maxInputValue wraps to 0 and stepping below 0 wraps to
                    // maxInputValue, and setLevelIndex receives the wrapped value.
                    if ((n += n3) > GameCanvas.maxInputValue) {
                        n = 0;
                    }
                    MenuScreen.setLevelIndex(n);
                } else if (GameCanvas.isFlagSet(131136)) {
                    if ((n -= n3) < 0) {
                        n = GameCanvas.maxInputValue;
                    }
                    MenuScreen.setLevelIndex(n);
                }
                baseDistance -= n - n4;
            }
        } else if ((GameCanvas.idleTicks != 0 || selectedPrice >= 0) && GameCanvas.inputBuffer.length() <= 6) {
            // findPressedKey returns -2 when no digit key is down, which fails every range test
            // below, so only a hovered cell can let such a call through.
            int n2 = MenuScreen.findPressedKey(GameCanvas.idleTicks);
            // l is the gap since the previous press handled here, and lastKeyTime is renewed even
            // when the press is rejected.
            long l = System.currentTimeMillis() - lastKeyTime;
            lastKeyTime = System.currentTimeMillis();
            // Accepted input is a digit in digit entry without the flag, or a digit or tapped cell
            // with the flag; nothing is accepted while inputFull is set.
            if ((n2 >= 0 && n2 <= 9 && !obfuscate && GameCanvas.digitEntry || n2 >= 0 && n2 <= 14 && obfuscate || selectedPrice >= 0 && obfuscate) && !GameCanvas.inputFull) {
                GameCanvas.playTrack(11);
                if (GameCanvas.idleTicks == lastKey && obfuscate && selectedPrice < 0) {
                    // Repeated presses of the same key cycle through its letters
                    if (GameCanvas.idleTicks == lastKey && l > 200L) {
                        if (l < 1200L) {
                            if (obfuscate) {
                                // charCycle wraps over all entries except the last; with a 4-entry
                                // set it runs 0, 1, 2, 0. The new character replaces the buffer's
                                // last one instead of adding another.
                                keyPressCount = ++keyPressCount % (keypadChars[n2].length - 1);
                                int n4 = GameCanvas.inputBuffer.length();
                                GameCanvas.inputBuffer.setCharAt(n4 == 0 ? 0 : n4 - 1, keypadChars[n2][keyPressCount]);
                            }
                        } else if (GameCanvas.inputBuffer.length() == 6) {
                            GameCanvas.inputFull = true;
                        } else {
                            keyPressCount = 0;
                            if (obfuscate) {
                                GameCanvas.inputBuffer.append(keypadChars[n2][0]);
                            } else {
                                GameCanvas.inputBuffer.append(keypadChars[n2][keypadChars[n2].length - 1]);
                            }
                        }
                    } else {
                        // A repeat within 200 ms changes nothing in the buffer.
                        GameCanvas.idleTicks = lastKey;
                    }
                } else if (GameCanvas.inputBuffer.length() < 6) {
                    // A different key or a tap always starts a new character at cycle position 0.
                    keyPressCount = 0;
                    if (selectedPrice >= 0) {
                        GameCanvas.inputBuffer.append(alphabet[selectedPrice]);
                    } else if (obfuscate) {
                        GameCanvas.inputBuffer.append(keypadChars[n2][0]);
                    } else {
                        GameCanvas.inputBuffer.append(keypadChars[n2][keypadChars[n2].length - 1]);
                    }
                } else {
                    GameCanvas.inputFull = true;
                }
                lastKey = GameCanvas.idleTicks;
            } else {
                // Clearing lastKey2 makes the next press start a new character, even if it is the
                // same key.
                lastKey = -1;
            }
        }
        // Deletion by key or by the -2 cell removes the last character, clears inputFull so typing
        // can resume, and sets charCommitted so the cursor shows at once. The early return skips
        // the close and idle checks.
        if ((!obfuscate && GameCanvas.digitEntry || obfuscate) && (GameCanvas.handleEvent(134217792) || selectedPrice == -2) && GameCanvas.inputBuffer.length() > 0) {
            GameCanvas.inputFull = false;
            GameCanvas.inputBuffer.deleteCharAt(GameCanvas.inputBuffer.length() - 1);
            keyHeld = true;
            return;
        }
        // The -3 cell hides the keypad and resets focus and hover, so the next drawKeypad starts
        // fresh.
        if (selectedPrice == -3) {
            purchasePending = false;
            GameCanvas.keypadVisible = false;
            selectedAmount = -1;
            selectedPrice = -1;
            GameCanvas.keypadState = 0;
            return;
        }
        if (System.currentTimeMillis() - lastKeyTime > 1200L) {
            keyHeld = false;
        }
    }

    /**
     * Draws an n5-by-n6 grid of n7 cells from origin (n, n2), with cells n3 wide and n4 high, and
     * records the cell under the pointer. n8 picks the layout: 1 shows letters and two icon cells,
     * any other value shows digits plus a separate button, and 2 also skips the background panel
     * and text field.
     */
    private static void drawKeypad(int n, int n2, int n3, int n4, int n5, int n6, int n7, int n8) {
        selectedAmount = -1;
        GameCanvas.keypadState = 0;
        if (n8 != 2) {
            GameCanvas.graphics.setColor(2452069);
            GameCanvas.drawFrame(0, n2 - 7, 320, 240 - n2 + 7, 2452069);
            GameCanvas.drawFrame(0, 26, 320, 40, 16777215);
            MenuScreen.drawTextField(GameCanvas.getString(statTexts[selectedIndex]), dateParts[selectedIndex], 39, true);
        }
        selectedAmount = GameCanvas.pickGridCell(n + 5, n2 + 5, n3, n4 + 20, n3, n4 + 20, selectedAmount, n6, n7);
        selectedPrice = selectedAmount >= 0 && GameCanvas.keypadVisible ? selectedAmount : -1;
        // Cells 26 and 27 become -2 and -3 (24 - 26 and 24 - 27), the codes updateTextInput
        // handles.
        if (selectedPrice > 25) {
            selectedPrice = 24 - selectedPrice;
        }
        // Drawing starts at the centre of the first cell; n9 steps by the cell width along a row
        // and is reset from n11 for each new row.
        int n9 = n + (n3 >> 1);
        int n10 = n2 + (n4 >> 1);
        int n11 = n9;
        for (int i = 0; i < n5; ++i) {
            for (int j = 0; j < n6; ++j) {
                int n12;
                // When the grid has more places than n7 cells, this return also skips the extra
                // button drawn after the loops.
                if ((n12 = i * n6 + j) > n7 - 1) return;
                int n13 = (Painter.fonts[0].frameWidths[n12] & 0xFF) + GameCanvas.glyphSpacing[1];
                int n14 = Painter.fonts[0].glyphHeight(n12);
                int n15 = selectedAmount;
                GameCanvas.panels[5].drawFrame(GameCanvas.graphics, n12 == selectedAmount ? 109 : 108, n9 - 9, n10 - 9 + 10, 0, 0, 0);
                if (n8 == 1) {
                    if (n12 > 25) {
                        // Icon cells use two frames each, starting at 19: cell 26 uses 19, or 20
                        // when focused, and cell 27 uses 21 or 22.
                        GameCanvas.panels[1].drawFrame(GameCanvas.graphics, n12 == selectedAmount ? 20 + (n12 - 26 << 1) : 19 + (n12 - 26 << 1), n9 - 9, n10 + 15 - 9, 0, 0, 0);
                    } else {
                        Painter.fonts[0].setMode(0);
                        Painter.fonts[0].drawFrame(GameCanvas.graphics, n12, n9 - (n13 >> 1) + 5, n10 + 19 - (n14 >> 1), 0, 0, 0);
                    }
                } else if (n12 > 9) {
                    GameCanvas.panels[1].drawFrame(GameCanvas.graphics, 19, n9 - 9, n10 - 9 + 16, 0, 0, 0);
                } else {
                    Painter.fonts[0].setMode(0);
                    // Digit cells draw font glyph n12 + 26, after the 26 glyphs that the letter
                    // layout uses for cells 0 to 25.
                    Painter.fonts[0].drawFrame(GameCanvas.graphics, n12 + 26, n9 - (n13 >> 1) + 6, n10 - (n14 >> 1) + 10 + 9, 0, 0, 0);
                }
                n9 += n3;
            }
            n9 = n11;
            if (n8 == 1) {
                // Letter rows are spaced 21 pixels beyond the cell height and digit rows 15.
                n10 += n4 + 10 + 11;
                continue;
            }
            n10 += n4 + 10 + 5;
        }
        if (n8 != 1) {
            // The extra button, 60 by 40 at (246, 92), sets hoverIndex to 10 while the pointer is
            // over it and is drawn with frame 111 instead of 110.
            if (GameCanvas.isPointerIn(246, 92, 60, 40, false) && GameCanvas.keypadVisible) {
                GameCanvas.panels[5].drawFrame(GameCanvas.graphics, 111, 256, 99, 0, 0, 0);
                selectedPrice = 10;
                GameCanvas.panels[1].drawFrame(GameCanvas.graphics, 19, 261, 102, 0, 0, 0);
            } else {
                GameCanvas.panels[5].drawFrame(GameCanvas.graphics, 110, 256, 99, 0, 0, 0);
                GameCanvas.panels[1].drawFrame(GameCanvas.graphics, 19, 261, 102, 0, 0, 0);
            }
        }
    }

    // Maps the digit key bits to 0..9, or -2 when no digit key is down
    private static int findPressedKey(int n) {
        // Bits are tested in order from 0 to 9, so when several digit keys are down the lowest
        // digit wins.
        if ((n & 0x400) != 0) {
            return 0;
        }
        if ((n & 0x40000) != 0) {
            return 1;
        }
        if ((n & 0x80000) != 0) {
            return 2;
        }
        if ((n & 0x100000) != 0) {
            return 3;
        }
        if ((n & 0x200000) != 0) {
            return 4;
        }
        if ((n & 0x400000) != 0) {
            return 5;
        }
        if ((n & 0x800000) != 0) {
            return 6;
        }
        if ((n & 0x1000000) != 0) {
            return 7;
        }
        if ((n & 0x2000000) != 0) {
            return 8;
        }
        if ((n & 0x4000000) != 0) {
            return 9;
        }
        return -2;
    }

    /**
     * Draws a label at x 20 and its value; a selected row (bl) also gets tappable arrows. Rows
     * labelled with text 454 or 563 centre the value at x 240 and get a left arrow that sets
     * arrowChoice to 0 and a right arrow that sets it to 1. Other rows get only the right arrow
     * beside n2.
     */
    private static void drawLabeledField(String string, String string2, int n, int n2, boolean bl) {
        GameCanvas.drawTextWidth(GameCanvas.graphics, string, 20, n, 0, 1, bl ? 1 : 0);
        int n3 = GameCanvas.measureWidth(string2, 0);
        if (bl) {
            dateIndex = n3;
        }
        GameCanvas.graphics.setColor(6842729);
        if (bl) {
            if (string.equals(GameCanvas.getString(454)) || string.equals(GameCanvas.getString(563))) {
                n2 = 240;
                // Each tap box is 30 by 30 around its icon. With a 40-pixel value the right icon
                // sits at 240 + 20 + 2 = 262, and its box starts at 247.
                if (GameCanvas.isPointerIn(240 + (n3 >> 1) + 2 - 15, n + 11 - 15 - 10, 30, 30)) {
                    GameCanvas.arrowChoice = 1;
                } else if (GameCanvas.isPointerIn(240 - (n3 >> 1) - 13 - 15, n + 11 - 15 - 10, 30, 30)) {
                    GameCanvas.arrowChoice = 0;
                }
                if (string.equals(GameCanvas.getString(563))) {
                    GameCanvas.panels[2].drawFrame(GameCanvas.graphics, 22, 240 - (n3 >> 1) - 13, n - 2 - 7, 0);
                    GameCanvas.panels[2].drawFrame(GameCanvas.graphics, 21, 240 + (n3 >> 1) + 2, n - 2 - 7, 0);
                } else {
                    GameCanvas.panels[2].drawFrame(GameCanvas.graphics, 22, 240 - (n3 >> 1) - 13, n - 2 - 4, 0);
                    GameCanvas.panels[2].drawFrame(GameCanvas.graphics, 21, 240 + (n3 >> 1) + 2, n - 2 - 4, 0);
                }
            } else {
                if (GameCanvas.isPointerIn(n2 + (n3 >> 1) + 2, n, 30, 30)) {
                    GameCanvas.arrowChoice = 1;
                }
                GameCanvas.panels[2].drawFrame(GameCanvas.graphics, 21, n2 + (n3 >> 1) + 2, n, 0);
            }
        }
        // The value's x matches the arrows: 240 for the two special labels and n2 for the rest.
        if (string.equals(GameCanvas.getString(454)) || string.equals(GameCanvas.getString(563))) {
            if (string.equals(GameCanvas.getString(563))) {
                GameCanvas.drawTextWidth(GameCanvas.graphics, string2, 240, n, 0, 2, bl ? 1 : 0);
            } else {
                GameCanvas.drawTextWidth(GameCanvas.graphics, string2, 240, n, 0, 2, bl ? 1 : 0);
            }
        } else {
            GameCanvas.drawTextWidth(GameCanvas.graphics, string2, n2, n, 0, 2, 0);
        }
    }

    /**
     * Draws a label at x 53 and the value at x 158. When bl is set it also draws six entry slots,
     * underlining each empty one, with a cursor that shows for 6 of every 9 frames.
     */
    private static void drawTextField(String string, String string2, int n, boolean bl) {
        int n2;
        int n3;
        int n4;
        GameCanvas.drawTextWidth(GameCanvas.graphics, string, 53, n, 0, 1, bl ? 1 : 0);
        GameCanvas.measureWidth(string, 0);
        GameCanvas.graphics.setColor(0xFF0000);
        if (!bl) {
            GameCanvas.drawTextWidth(GameCanvas.graphics, string2, 158, n, 0, 1, 0);
            return;
        }
        long l = System.currentTimeMillis() - lastKeyTime;
        // bl2 becomes true once typing has paused for over 1200 ms or after a deletion; then a
        // full buffer shows no underlines and an empty one blinks only slot 0.
        boolean bl2 = l > 1200L || keyHeld;
        int n5 = string2.length();
        int n6 = 0;
        while (n6 < 6) {
            // A slot stays without an underline while it holds a character or the blinking cursor
            n4 = 0;
            if (!bl2) {
                n4 = n6 == n5 && GameCanvas.frameCounter % 9 <= 5 || n6 < n5 ? 1 : 0;
            } else if (n5 == 0 && GameCanvas.frameCounter % 9 <= 5 && n6 == 0) {
                n4 = 1;
            } else if (n5 == 6) {
                n4 = 1;
            } else if ((n6 < n5 || n6 == n5 && GameCanvas.frameCounter % 9 <= 5) && n5 != 0) {
                n4 = 1;
            }
            if (n4 == 0) {
                // Underlines start at the end of the text and sit 13 pixels apart, each 10 long;
                // with two characters typed, slot 4 begins 26 pixels past the text.
                n3 = 158 + (n5 == 0 ? 0 : GameCanvas.measureWidth(string2.substring(0, n5), 0) - GameCanvas.lineGaps[0]);
                n2 = 158 + (n5 == 0 ? 0 : GameCanvas.measureWidth(string2.substring(0, n5), 0) - GameCanvas.lineGaps[0]);
                Painter.drawLine(GameCanvas.graphics, n3 + (n6 - string2.length()) * 13, n + 7, n2 + (n6 - string2.length()) * 13 + 10, n + 7);
            }
            ++n6;
        }
        // drawingCursor is true only during this drawText call, so the text drawing can tell this
        // field apart.
        purchaseDone = true;
        GameCanvas.drawTextWidth(GameCanvas.graphics, string2, 158, n, 0, 1, 1);
        purchaseDone = false;
    }

    /**
     * Draws a row background and then its text. For screenState 512 and 16384 both are placed
     * relative to (n, n2); every other state fixes the background at x 36. bl picks the
     * highlighted frame, and drawEntryText is always told to keep the value on the same line.
     */
    private static void drawEntry(String string, String string2, int n, int n2, int n3, boolean bl, boolean bl2) {
        if (screenState == 512) {
            if (!bl) {
                GameCanvas.panels[5].drawFrame(GameCanvas.graphics, 73, n, n2 + 5 + 1, 0, 0, 0);
            } else {
                GameCanvas.panels[5].drawFrame(GameCanvas.graphics, 74, n, n2 + 5 + 1, 0, 0, 0);
            }
        } else if (screenState == 16384) {
            if (!bl) {
                GameCanvas.panels[5].drawFrame(GameCanvas.graphics, 49, n + 5, n2 + 5 + 1, 0, 0, 0);
            } else {
                GameCanvas.panels[5].drawFrame(GameCanvas.graphics, 60, n + 5, n2 + 5 + 1, 0, 0, 0);
            }
        } else if (!bl) {
            GameCanvas.panels[5].drawFrame(GameCanvas.graphics, 49, 36, n2 - 5, 0, 0, 0);
        } else {
            GameCanvas.panels[5].drawFrame(GameCanvas.graphics, 60, 36, n2 - 5, 0, 0, 0);
        }
        if (screenState == 512) {
            MenuScreen.drawEntryText(string, string2, n + 32, n2 + 5 + 2, n3, bl, false, bl2);
            return;
        }
        if (screenState == 16384) {
            MenuScreen.drawEntryText(string, string2, n + 24, n2 + 5 + 1, n3, bl, false, bl2);
            return;
        }
        MenuScreen.drawEntryText(string, string2, n, n2, n3, bl, false, bl2);
    }

    /**
     * The label's x is n + 51 plus a per-state shift n4, and the value's position also depends on
     * screenState. bl2 moves the value to a second line at x 160, one line height plus 4 lower. bl
     * stores the value width in measuredWidth and, in most states, passes 1 instead of 3 as the
     * last drawText argument.
     */
    private static void drawEntryText(String string, String string2, int n, int n2, int n3, boolean bl, boolean bl2, boolean bl3) {
        GameCanvas.getString(564);
        int n4 = 0;
        if (screenState == 34) {
            n4 = -5;
        }
        if (screenState == 8388612) {
            n4 = 20;
        }
        if (screenState == 512) {
            n4 = 12;
        }
        if (screenState == 16384) {
            n4 = 12;
        }
        if (screenState == 1048584 || screenState == 73) {
            n4 = 24;
        }
        GameCanvas.drawTextWidth(GameCanvas.graphics, string, n + 51 + n4, n2, 0, 2, bl3 ? 1 : 0);
        if (bl2) {
            n3 = 160;
            n2 += GameCanvas.margins[0] - -4;
        }
        int n5 = GameCanvas.measureWidth(string2, 0);
        GameCanvas.getString(564);
        if (bl) {
            dateIndex = n5;
        }
        GameCanvas.graphics.setColor(6842729);
        if (screenState == 512 || screenState == 16384) {
            if (screenState == 512) {
                GameCanvas.drawTextWidth(GameCanvas.graphics, string2, n3 + 111 + 23 + 32, n2 + 30, 0, 2, bl ? 1 : 3);
            } else {
                GameCanvas.drawTextWidth(GameCanvas.graphics, string2, n3 + 111 + 23, n2, 0, 2, bl ? 1 : 3);
            }
        } else if (screenState == 34) {
            GameCanvas.drawTextWidth(GameCanvas.graphics, string2, n3 - 68, n2, 0, 1, bl ? 1 : 0);
        } else if (screenState == 73) {
            GameCanvas.drawTextWidth(GameCanvas.graphics, string2, n3 + 111 - 30, n2 - 13, 0, 2, 1);
        } else if (screenState == 1048584) {
            GameCanvas.drawTextWidth(GameCanvas.graphics, string2, n3 + 111 - 28, n2 - 14, 0, 2, bl ? 1 : 0);
        } else if (screenState == 39 || screenState == 8388612) {
            GameCanvas.drawTextWidth(GameCanvas.graphics, string2, n3 + 111 + 16, n2, 0, 2, bl ? 1 : 3);
        } else {
            GameCanvas.drawTextWidth(GameCanvas.graphics, string2, n3 + 111, n2, 0, 2, bl ? 1 : 3);
        }
    }

    /**
     * In state 4097 the value goes at x 240 on the label's row; in 4100 it goes at the label's x;
     * in any other state it also drops 10 pixels. bl first moves the value down one line plus 4.
     */
    private static void drawTitleRow(String string, String string2, int n, int n2, boolean bl) {
        if (screenState == 4097) {
            GameCanvas.drawTextWidth(GameCanvas.graphics, string, n, n2, 0, 1, 0);
        } else {
            GameCanvas.drawTextWidth(GameCanvas.graphics, string, n, n2, 0, 2, 0);
        }
        if (bl) {
            n2 += GameCanvas.margins[0] + 4;
        }
        GameCanvas.measureWidth(string, 0);
        if (screenState != 4097) {
            int n3 = screenState;
        }
        if (screenState == 4097) {
            GameCanvas.drawTextWidth(GameCanvas.graphics, string2, 240, n2, 0, 4, 1);
        } else if (screenState == 4100) {
            GameCanvas.drawTextWidth(GameCanvas.graphics, string2, n, n2, 0, 2, 1);
        } else {
            GameCanvas.drawTextWidth(GameCanvas.graphics, string2, n, n2 + 10, 0, 2, 1);
        }
    }

    // Loads the saved settings when bl is false, stores them when it is true
    private static void syncRecords(boolean bl) {
        int n;
        // The buffer is allocated once and then kept, so a save after a load writes back unchanged
        // every byte that has no field, as it was read.
        if (saveBuffer == null) {
            saveBuffer = new byte[45];
        }
        try {
            RecordStore recordStore = RecordStore.openRecordStore("newDBSystem", true);
            // An empty store only gets the buffer added as its first record; in that call no
            // fields are read or written, whichever way bl is set.
            if (recordStore.getNumRecords() > 0) {
                int n2;
                if (!bl) {
                    recordStore.getRecord(1, saveBuffer, 0);
                    for (n2 = 0; n2 <= 4; ++n2) {
                        // Slots 0 to 4 sit at byte offsets 0, 4, 8, 12 and 16.
                        n = 0 + (n2 << 2);
                        sectorLevels[n2] = GameCanvas.readInt(saveBuffer, n);
                    }
                    scrollOffset2 = GameCanvas.readInt(saveBuffer, 20);
                    drawCount2 = GameCanvas.readInt(saveBuffer, 24);
                    // lastScore sits at offset 32 and drawCount at 28, and the save branch uses
                    // the same offsets.
                    lastScore = GameCanvas.readInt(saveBuffer, 32);
                    recordTotal = GameCanvas.readInt(saveBuffer, 28);
                    stageTimer = GameCanvas.readInt(saveBuffer, 40);
                } else {
                    MenuScreen.writeSlot(0, sectorLevels[0]);
                    MenuScreen.writeSlot(4, sectorLevels[1]);
                    MenuScreen.writeSlot(8, sectorLevels[2]);
                    MenuScreen.writeSlot(12, sectorLevels[3]);
                    MenuScreen.writeSlot(16, sectorLevels[4]);
                    MenuScreen.writeSlot(20, scrollOffset2);
                    MenuScreen.writeSlot(24, drawCount2);
                    MenuScreen.writeSlot(32, lastScore);
                    MenuScreen.writeSlot(28, recordTotal);
                    MenuScreen.writeSlot(40, stageTimer);
                    recordStore.setRecord(1, saveBuffer, 0, saveBuffer.length);
                }
            } else {
                recordStore.addRecord(saveBuffer, 0, saveBuffer.length);
            }
            recordStore.closeRecordStore();
            return;
        }
        catch (Exception exception) {
            return;
        }
    }

    /**
     * Writes n2 into saveBuffer at byte offset n; nothing reaches the store until syncRecords
     * calls setRecord.
     */
    private static void writeSlot(int n, int n2) {
        GameCanvas.writeInt(saveBuffer, n, n2);
    }

    /**
     * Returns roundScore reduced in proportion to how far the mode's bonusTable entry exceeds a
     * threshold for level n, which runs from 0 to 3. Mode 4, and modes 2 or 3 at level 4 or 5,
     * return roundScore unchanged.
     */
    static int computeAdjustedTime() {
        int n = 0;
        long l = scrollOffset2;
        int n2 = -1;
        int n3 = -1;
        int n4 = 0;
        int n5 = sectorRates[4];
        switch (GameCanvas.difficulty2) {
            case 1: 
            case 5: {
                n5 = sectorRates[GameCanvas.difficulty2 == 5 ? 0 : 4];
                byte[] byArray = GameScreen.expandBytes(24, GameCanvas.levelSeed);
                int n6 = byArray.length;
                // A missing id leaves its index at -1, which divides to row 0.
                int n7 = GameCanvas.activeId == -1 ? MenuScreen.syncRetries : GameCanvas.activeId;
                // The search stops once both ids are found; mode 5 stops as soon as the active id
                // is found.
                for (int i = 0; i < n6 && (n2 == -1 || n3 == -1); ++i) {
                    if (byArray[i] == n7) {
                        n2 = i;
                        if (GameCanvas.difficulty2 == 5) break;
                    }
                    if (GameCanvas.difficulty2 != 1 || byArray[i] != GameCanvas.targetId) continue;
                    n3 = i;
                }
                // Positions fall in rows of 8: index 10 gives row 1, and clampRow turns any index
                // of 24 or more into row 2.
                int n8 = n2 / 8;
                int n9 = n3 / 8;
                int n10 = MenuScreen.clampRow(n2, n8);
                int n11 = MenuScreen.clampRow(n3, n9);
                if (GameCanvas.difficulty2 == 1) {
                    n = rewardTable[n10][n11];
                    break;
                }
                // Mode 5 counts rows from the other end: row 0 gives level 3 and row 2 gives level
                // 1.
                n = 3 - n10;
                break;
            }
            case 2: 
            case 3: {
                n5 = sectorRates[GameCanvas.difficulty2 == 3 ? 2 : 3];
                // In mode 3, stages 0 to 5 give 0 and later ones climb every two stages, so stage
                // 9 gives (3 >> 1) + 1 = 2. In mode 2, stages up to 2 give 0 and later ones give
                // (stage - 1) >> 1, so stage 7 gives 3.
                int n6 = GameCanvas.difficulty2 == 3 ? (GameCanvas.curMonth > 5 ? (GameCanvas.curMonth - 6 >> 1) + 1 : GameCanvas.curMonth / 6) : (GameCanvas.curMonth > 2 ? GameCanvas.curMonth - 1 >> 1 : 0);
                // Values above 5 match no case and keep level 0 with the reduction still applied.
                switch (n6) {
                    case 0: 
                    case 1: 
                    case 2: 
                    case 3: {
                        n = n6;
                        break;
                    }
                    case 4: 
                    case 5: {
                        n4 = 1;
                        break;
                    }
                }
                break;
            }
            case 4: {
                n4 = 1;
                n5 = sectorRates[1];
            }
        }
        if (n4 == 0) {
            // Mode 3 uses hardThresholds, mode 2 uses altThresholds and every other mode uses
            // easyThresholds.
            byte by = levelThresholds[n];
            if (GameCanvas.difficulty2 == 3) {
                by = capacityLevels[n];
            } else if (GameCanvas.difficulty2 == 2) {
                by = bonusLevels[n];
            }
            // Reduce the time in proportion to how far the bonus exceeds the threshold
            if (n5 > by) {
                // (n5 - by) * 1000 / n5 is the excess in truncated thousandths. For roundScore
                // 60000, bonus 50 and threshold 40 it is 200; then 200 * 60000 * 100 / 100000 =
                // 12000, leaving 48000.
                l -= (n5 - by) * 1000 / n5 * l * 100L / 100000L;
            }
        }
        return (int)l;
    }

    /**
     * Returns row 2 for any index of 24 or more and otherwise the row passed in, so index 26,
     * which divides to row 3, is folded into row 2.
     */
    private static int clampRow(int n, int n2) {
        if (n >= 24) {
            return 2;
        }
        return n2;
    }

    /**
     * Moves slot n's levelIndex through levelTable with cycleIndex and copies the new table value
     * into bonusTable[n]; slot 5 leaves both unchanged.
     */
    private static void advanceLevel(int n) {
        if (n == 5) {
            return;
        }
        sectorLevels[n] = GameCanvas.advanceCursor(64, 4, sectorLevels[n], growthRates.length, true);
        sectorRates[n] = growthRates[sectorLevels[n]];
    }

    /**
     * Puts the item cursor back on the first item and clears editIndex and compactMode.
     */
    private static void resetState2() {
        leftSoftkey = 0;
        GameCanvas.editIndex = -1;
        compactMode = false;
    }

    /**
     * Points currentItem at activeId within itemGroup; updateTextInput reads currentItem through
     * lookupItemValue.
     */
    /**
     * Called by showNotify when the canvas is shown again: bit 8 asks for the whole menu screen to
     * be drawn anew.
     */
    static void reloadResources() {
        dirtyFlags |= 8;
    }

    public static void refreshCursor() {
        leftSoftkey = GameCanvas.findSlot(GameCanvas.activeId, GameCanvas.itemGroup);
    }

    /**
     * Draws a two-item option menu with a confirmation dialog, and runs a step-by-step simulation of a
     * two-sided match. updateBattle is the match entry point: it resets the match when needed, checks
     * the half-time and full-time tick limits, then repeatedly dispatches on phase. Phase 0 is handled
     * inline; phase 1 goes to planAttack and phase 2 to planDefense. Each step adds 40 to elapsedTicks
     * and updates the statistics in choiceGrid. cursorX2 holds the side with the ball and cursorY2 the
     * other side, and the handlers pass possession by setting phase and swapping these two. Goals are
     * packed into moveLog, and the final scores and percentages are read back from row 0 (side key1)
     * and row 1 (side key2) of choiceGrid.
     */

    private static void drawMainMenu(int col) {
        // isCompete is 1 only when getMode(col) returns 1; it chooses item 0's label, its dialog
        // hint and which mode a confirm switches to.
        int isCompete = (GameCanvas.getCellRank(col) == 1) ? 1 : 0;

        // The full-screen clip is set before narrowing to the panel rectangle, so the panel clip
        // never stacks on a clip left by an earlier draw.
        Painter.invalidate(0, 0, 400, 240);

        Painter.invalidate(9, 94, 302, 122);
        GameCanvas.drawWindow(9, 94, 302, 122, 4079167);
        GameCanvas.drawPanel(10, 95, 120, 2);
        GameCanvas.drawTextWidth(GameCanvas.graphics, GameCanvas.getString(763), 36, 100, 0, 1, 0x1);

        for (int i = 0; i < 2; i++) {
            // The two rows sit 40 pixels apart, at y 127 and 167, which matches the 40-pixel row
            // step passed to pickMenuItem below.
            int itemY = 87 + 40 + i * 40;
            int textId = mainMenuTexts[i];
            // Item 0's text depends on the current mode (739 when competing, 738 otherwise); item
            // 1 keeps its text from menuIds.
            if (i == 0) textId = isCompete != 0 ? 739 : 738;
            drawMenuItem(GameCanvas.replaceTokens(GameCanvas.getString(textId),
                    "KEY_TRANS", GameCanvas.getString(735), "", ""), 102, itemY, selectedIndex == i);
        }
        drawActionButtons(0, 3);

        // While busy, the confirmation dialog takes all input and the method returns before normal
        // menu navigation runs, so the menu cursor cannot move under an open dialog.
        if (busy) {
            boolean canEditMy = true;
            int hintId = -1;
            // The blocked case is checked first, so it overrides the per-item hints and turns the
            // dialog into a notice that can only be acknowledged.
            if (statusVisible) {
                hintId = 838;
                canEditMy = false;
            } else if (selectedIndex == 0) {
                boolean hasCompete = isCompete != 0;
                hintId = hasCompete ? 414 : 415;
            } else if (selectedIndex == 1) {
                // Item 1 needs more than 16 team members; with 16 or fewer, hint 689 is shown as a
                // notice and nothing is changed.
                if (GameCanvas.countRowItems(GameCanvas.emptyCode) <= 16) {
                    hintId = 689;
                    canEditMy = false;
                } else {
                    hintId = 416;
                }
            }
            // The last argument is 2 when the player may pick an answer (canEditMy) and 1 for a
            // notice; the close test below matches this split.
            showMessage(hintId, -1, canEditMy ? 2 : 1);
            // A pointer over a dialog button moves choice to it; pointerHit keeps the hit index
            // for the press test that follows.
            if (canEditMy
                    && (GameCanvas.touchedIndex = GameCanvas.pickDialogButton(193, 120,
                    14,
                    120, GameCanvas.buttonY, 40)) >= 0
                    && GameCanvas.touchedIndex != gameSpeed)
                gameSpeed = GameCanvas.touchedIndex;
            // The dialog closes either on a press over a button when choosing is allowed, or on
            // the dialog's confirm when it is only a notice.
            if ((GameCanvas.touchedIndex >= 0 && GameCanvas.pointerReleased && canEditMy)
                    || (GameCanvas.isOkButtonHit(GameCanvas.buttonY) && GameCanvas.pointerReleased && !canEditMy)) {
                // Only choice 0 applies a change; any other choice just closes the dialog. choice
                // is set back to 1 afterwards, so every new dialog opens on the second button.
                if (gameSpeed == 0) {
                    if (selectedIndex == 0) {
                        // Confirming item 0 flips col's mode between 0 and 1.
                        if (isCompete != 0)
                            GameCanvas.setCellRank(col, 0);
                        else
                            GameCanvas.setCellRank(col, 1);
                    } else if (selectedIndex == 1 && GameCanvas.countRowItems(GameCanvas.emptyCode) > 16) {
                        // The formation of the member in selectedSlot is stored before the team is
                        // re-sorted. Selection and scroll are then zeroed because the slot order
                        // has changed.
                        GameCanvas.dealRandomCard(GameCanvas.getCellId(GameCanvas.emptyCode, GameCanvas.selectedSlot));
                        reorderSlots(GameCanvas.emptyCode);

                        GameCanvas.selectedSlot = 0;
                        GameCanvas.scrollOffset = 0;
                    }
                }
                busy = false;
                // Every exit path sets bit value 8 in dirtyFlags and calls resetState2 together,
                // so callers see one consistent signal that the menu closed.
                dirtyFlags2 |= 8;
                resetState2();
                gameSpeed = 1;
            }

            return;
        }

        // Keyboard navigation wraps selectedIndex over the two visible items.
        selectedIndex = GameCanvas.advanceCursor(1, 16, selectedIndex, 2, true);

        // Key mask bit 12, or a press of key 213, leaves the menu in the same way as choosing the
        // third entry.
        if (GameCanvas.handleEvent(1 << 12)
                || (GameCanvas.pointerReleased && GameCanvas.isPointerIn(260, 218, 60, 30))) {
            resetState2();
            dirtyFlags2 |= 8;
        }

        // pickMenuItem is given menuIds.length - 1 rows, and a pointer hit replaces the keyboard
        // selection.
        if ((GameCanvas.touchedIndex = GameCanvas.pickListRow(102, 117, 116,
                39, 40,
                mainMenuTexts.length - 1))
                >= 0 && selectedIndex != GameCanvas.touchedIndex)
            selectedIndex = GameCanvas.touchedIndex;

        if ((GameCanvas.pointerReleased && GameCanvas.isPointerIn(0, 218, 60, 30))
                || (GameCanvas.touchedIndex >= 0 && GameCanvas.pointerReleased)) {
            // Items 0 and 1 open the confirmation dialog by setting busy; index 2 closes the menu
            // directly.
            switch (selectedIndex) {
                case 0:
                case 1: {
                    // leagueDirty is cleared and recomputed only for item 0. Among the 28 team
                    // slots it counts members whose flag bit 0 is set. For example, if col is the
                    // only flagged member, activeCount is 1 and the toggle is blocked.
                    if (selectedIndex == 0) {
                        // Blocked when this is the only team member with flag bit 0 set
                        statusVisible = false;
                        if ((GameCanvas.getCityType(col) & 1) != 0) {
                            int activeCount = 0;
                            for (int ci = 0; ci < 28; ci++) {
                                int ch;
                                if ((ch = GameCanvas.getCellId(
                                        GameCanvas.emptyCode, ci)) != -1
                                        && (GameCanvas.getCityType(ch) & 1) != 0)
                                    activeCount++;
                            }
                            if (activeCount <= 1)
                                statusVisible = true;
                        }
                    }
                    busy = true;
                    break;
                }
                case 2:
                    resetState2();
                    dirtyFlags2 |= 8;
                    break;
            }
        }
    }

    public static void updateBattle(int key1, int key2) {
        // key1 and key2 are the two side ids. They are kept in fields so that the full-time code
        // can compare them with emptyCode, and so that row 0 of choiceGrid always belongs to
        // key1.
        defaultKey = key1;
        moveCount = key2;
        // The condition is true when simulating instantly or after needsReset was raised, so a
        // reset happens at the start of a half.
        if (loading
                || (!loading && autoSaveEnabled)) {
            // gameOver being true here means the first half has finished. The second half kicks
            // off with the side that received at the start: savedA holds the original cursorY2.
            // For example, if side 5 started against side 9, side 9 starts the second half.
            if (bankrupt) {
                resetRound();
                helpPage = 0;
                taxIncome = chartMin;
                tradeIncome = chartMax;
            } else {
                // A new match clears the tick counters, every choiceGrid statistic and the goal
                // log. moveLog uses -1 to mark unused entries.
                stageTimer = 0; saveTime = 0L; chartMode = 0;
                for (int i = 0; i < statHistory.length; i++) for (int j = 0; j < statHistory[i].length; j++) statHistory[i][j] = 0;
                for (int i = 0; i < historyValues.length; i++) historyValues[i] = -1;
                chartPage = 0;
                // A coin toss on randomRange decides which side starts with the ball.
                if (GameCanvas.randomRange(0, 100) % 2 == 0) {
                    taxIncome = key1; tradeIncome = key2;
                } else {
                    taxIncome = key2; tradeIncome = key1;
                }
                chartMax = taxIncome; chartMin = tradeIncome;
                resetRound();
                helpPage = 0;
            }
            autoSaveEnabled = false;
        }

        do {
            int ticks = incomeTotal;

            // After tick 4800, the bonus check arms only once per match (bonusPending) and only
            // for certain rounds. Type 3 needs an odd round above 5 or round 12, type 2 needs an
            // even round above 3, and type 4 always qualifies. For example, type 3 round 7
            // qualifies while round 8 does not.
            if (ticks >= 4800
                    && !statsDirty
                    && (GameCanvas.difficulty2 == 3
                    && GameCanvas.roundNumber > 5
                    && (GameCanvas.roundNumber % 2 == 1 || GameCanvas.roundNumber == 12)
                    || GameCanvas.difficulty2 == 2
                    && GameCanvas.roundNumber > 3
                    && GameCanvas.roundNumber % 2 == 0
                    || GameCanvas.difficulty2 == 4)) {
                statsDirty = true;
                short ownTeam = GameCanvas.emptyCode;
                int type = GameCanvas.difficulty2;
                int firstIndex = GameCanvas.roundNumber - 1;
                int j = ownTeam;
                int i = ownTeam;
                // For type 3, j is remapped to the position of the team's id in teamIndexTable,
                // counted from entry 128.
                if (type == 3)
                    for (int k = 128; k < GameCanvas.teamIndexTable.length; k++)
                        if (GameCanvas.teamIndexTable[k] == j)
                            j = k - 128;
                // For type 2, the fixture row index is moved by 61 rows.
                if (type == 2)
                    firstIndex += 61;
                // Each fixture row has 64 entries, scanned in groups of 4; i becomes the offset of
                // the group where either of the first two entries matches j.
                for (int a = 0; a < 64; a += 4)
                    if (GameCanvas.fixtureTable[(firstIndex << 6) + a] == j
                            || GameCanvas.fixtureTable[(firstIndex << 6) + a + 1] == j) {
                        i = a;
                        a += firstIndex << 6;
                    }
                int valA, valB;
                // valA and valB are read in swapped order depending on whether key1 is the
                // player's team, so each value lines up with the right row of choiceGrid.
                if (defaultKey != GameCanvas.emptyCode) {
                    valA = getTableValue(GameCanvas.difficulty2,
                            GameCanvas.roundNumber - 1, i);
                    valB = getTableValue(GameCanvas.difficulty2,
                            GameCanvas.roundNumber - 1, i + 1);
                } else {
                    valA = getTableValue(GameCanvas.difficulty2,
                            GameCanvas.roundNumber - 1, i + 1);
                    valB = getTableValue(GameCanvas.difficulty2,
                            GameCanvas.roundNumber - 1, i);
                }
                // For type 4, or type 3 round 12, a level score sets forcedWin outright. Otherwise
                // forcedWin is set when the current scores plus the table values are equal. For
                // example, scores 1-0 with valA 2 and valB 1 give 1+1 == 0+2.
                if (GameCanvas.difficulty2 != 4 && (GameCanvas.difficulty2 != 3 || GameCanvas.roundNumber != 12)
                        || statHistory[0][0] != statHistory[1][0]) {
                    if (statHistory[0][0] + valB == statHistory[1][0] + valA) {
                        statsShown = true;
                    }
                } else {
                    statsShown = true;
                }
            }

            boolean finished;
            // Full time is reached at 5400 ticks plus nextEventDelay, and only in the second half.
            if (ticks >= 5400 + expenseTotal && bankrupt) {
                // Second half over: wrap up the match
                if (!loading) {
                    GameCanvas.playTrack(12);
                    try {
                        // The pause only happens in live play; instant simulation never sleeps.
                        Thread.sleep(2000L);
                    } catch (Exception e) {
                    }
                }
                GameCanvas.setState(2);
                onCommand(265);
                // Each of the first 11 characters whose attribute 4 is zero loses a random 4 to 8
                // from the low five bits of its stats, floored at zero. For example, 20 with a
                // loss of 6 becomes 14, while 5 with a loss of 6 becomes 0.
                for (int k = 0; k < 11; k++) {
                    if (GameCanvas.getAttribute(k, 4) == 0) {
                        byte loss = (byte) GameCanvas.randomRange(4, 8);
                        if ((GameCanvas.characterStats[k] & 0x1f) - loss > 0) {
                            GameCanvas.characterStats[k] = (short) (GameCanvas.characterStats[k] & ~0x1f
                                    | (GameCanvas.characterStats[k] & 0x1f) - loss);
                        } else {
                            GameCanvas.characterStats[k] = (short) (GameCanvas.characterStats[k] & ~0x1f);
                        }
                    }
                }
                // Turn the raw counters into percentages
                statHistory[0][8] = (short) (statHistory[0][8] * 100 / (statHistory[0][8] + statHistory[1][8]));
                // Side 1's share is derived as 100 minus side 0's, so the two always add to 100
                // despite truncation. For example, 1000 and 2000 give 33 and 67.
                statHistory[1][8] = (short) (100 - statHistory[0][8]);
                // Columns 9 and 11 give a success rate. Column 11 counts 2 per attempt and column
                // 9 keeps those 2 unless the ball was lost. For example, 30 over 50 gives 60.
                statHistory[0][9] = (short) (statHistory[0][9] * 100 / statHistory[0][11]);
                statHistory[1][9] = (short) (statHistory[1][9] * 100 / statHistory[1][11]);
                statHistory[0][10] = (short) (statHistory[0][10] * 100 / statHistory[0][12]);
                statHistory[1][10] = (short) (statHistory[1][10] * 100 / statHistory[1][12]);
                // Every team member has attribute 2 zeroed and the current season's bit cleared
                // from attribute 1. A positive attribute 4 counts down by one, for example 3
                // becomes 2.
                for (int k = 0; k < 28; k++) {
                    int member;
                    if ((member = GameCanvas.getCellId(GameCanvas.emptyCode, k)) != -1) {
                        GameCanvas.setCellStat(member, 2, 0);
                        GameCanvas.setCellStat(member, 1,
                                GameCanvas.getAttribute(member, 1) & ~(1 << GameCanvas.currentSeason - 1));
                        if (GameCanvas.getAttribute(member, 4) > 0) {
                            GameCanvas.setCellStat(member, 4, GameCanvas.getAttribute(member, 4) - 1);
                        }
                    }
                }
                // This runs after the clearing loop, so the season bit is set again only for
                // pendingIds still on the player's team; in the other order the bit would be
                // wiped.
                for (int k = 0; k < chartMode; k++) {
                    if (GameCanvas.findSlot(GameCanvas.emptyCode, chartValues[k]) != -1) {
                        GameCanvas.setCellStat(chartValues[k], 2, 0);
                        GameCanvas.setCellStat(chartValues[k], 1,
                                GameCanvas.getAttribute(chartValues[k], 1) | 1 << GameCanvas.currentSeason - 1);
                    }
                }
                for (int k = 0; k < attributeBonus.length; k++) {
                    attributeBonus[k] = 0;
                }
                // All per-match state is cleared and needsReset is raised, so the next call starts
                // a fresh match.
                bankrupt = false;
                autoSaveEnabled = true;
                stageTimer = 0;
                incomeTotal = 0;
                housingTotal = 0;
                populationTotal = 0;
                happinessTotal = 0;
                jobsTotal = 0;
                chartMode = 0;
                for (int k = 0; k < slotLabels.length; k++) {
                    for (int m = 0; m < slotLabels[k].length; m++) {
                        slotLabels[k][m] = "";
                        slotStates[k][m] = -1;
                    }
                }
                syncError = 0;
                buttonStatePrev = 0;
                // A draw plays sound 6. Otherwise sound 7 plays if the player's side has more
                // goals and sound 6 if it has fewer; no sound plays when the player's team is not
                // one of the two sides.
                if (statHistory[0][0] == statHistory[1][0]) {
                    GameCanvas.playTrack(6);
                    finished = true;
                } else {
                    boolean won = false;
                    if (defaultKey == GameCanvas.emptyCode || moveCount == GameCanvas.emptyCode) {
                        if (defaultKey == GameCanvas.emptyCode && statHistory[0][0] > statHistory[1][0]
                                || moveCount == GameCanvas.emptyCode && statHistory[0][0] < statHistory[1][0]) {
                            won = true;
                        }
                        if (won) {
                            GameCanvas.playTrack(7);
                        } else {
                            GameCanvas.playTrack(6);
                        }
                    }
                    finished = true;
                }
            } else if (ticks >= 2700 + expenseTotal && !bankrupt) {
                // First half over
                if (!loading) {
                    GameCanvas.playTrack(13);
                    try {
                        Thread.sleep(1000L);
                    } catch (Exception e) {
                    }
                }
                // The clock is set to exactly 2700 ticks, and elapsedTicks2 to the same value
                // times 1000, which drops any overshoot and keeps the loop's ticks × 1000
                // comparison lined up.
                maxLevel = 1;
                currentLevel = 1;
                bankrupt = true;
                stageTimer = 2700000;
                incomeTotal = 2700;
                // With singleHalfMode 1, the match ends after the first half and control passes to
                // screen 2.
                if (currentToolText == 1) {
                    autoSaveEnabled = true;
                    maxLevel = currentLevel;
                    currentLevel = 0;
                    GameCanvas.setState(2);
                    onCommand(8388608);
                }
                // The method returns right after a half boundary, so one call handles at most one
                // boundary.
                finished = true;
            } else {
                finished = false;
            }
            if (finished) {
                return;
            }

            // Phase 0 is a midfield duel, phase 1 is handled by planAttack and phase 2 by
            // planDefense. Each step ends by choosing the next phase and the sides in possession.
            switch (helpPage) {
                case 0: {
                    int i = taxIncome;
                    int j = tradeIncome;
                    serviceCost = 0;
                    upkeepCost = 0;
                    buildCost = 0;
                    bonusIncome = 0;
                    incomeTotal += 40;
                    // Column 8 gains 40 per step for the side with the ball (plus 40 more if it
                    // keeps it). Columns 9/11 count that side's attempts and columns 10/12 the
                    // opponent's.
                    statHistory[i == key1 ? 0 : 1][8] += 40;
                    statHistory[i == key1 ? 0 : 1][9] += 2;
                    statHistory[i == key1 ? 0 : 1][11] += 2;
                    statHistory[j == key1 ? 0 : 1][10] += 2;
                    statHistory[j == key1 ? 0 : 1][12] += 2;

                    int sel = GameCanvas.randomRange(3, 8);
                    int attackerId = GameCanvas.lineups[i][sel] & 0x3fff;
                    // The attacker's skill 0 counts in full and the defender's skill 1 at half
                    // weight; a special player contributes nothing.
                    serviceCost += GameCanvas.getAttribute(attackerId, 0) * 100 / 100;
                    upkeepCost += GameCanvas.getAttribute(attackerId, 0);
                    if (isSpecial(attackerId)) {
                        serviceCost = 0;
                        upkeepCost = 0;
                    }

                    int defSel = GameCanvas.randomRange(3, 8);
                    int defenderId = GameCanvas.lineups[j][defSel] & 0x3fff;
                    buildCost += GameCanvas.getAttribute(defenderId, 1) * 50 / 100;
                    bonusIncome += GameCanvas.getAttribute(defenderId, 1);
                    if (isSpecial(defenderId)) {
                        bonusIncome = 0;
                        buildCost = 0;
                    }

                    // A roll above valueA loses the ball. For example, valueA 60 and valueB 30
                    // with a roll of 70 give 70 - 60 > 0, so the other side takes over in phase 0.
                    if (GameCanvas.adjustValue(serviceCost + buildCost, i, 1) - serviceCost > 0) {
                        // Ball lost: the other side attacks
                        statHistory[i == key1 ? 0 : 1][9] -= 2;
                        helpPage = 0;
                        taxIncome = j;
                        tradeIncome = i;
                        saveSlot = 2;
                        lastMoveTarget = (short) j;
                        saveCount = 0;
                        break;
                    }
                    statHistory[j == key1 ? 0 : 1][10] -= 2;
                    statHistory[i == key1 ? 0 : 1][8] += 40;

                    // A second roll uses the unweighted skills. If it fails, a round event is
                    // recorded and phase 0 repeats with the same possession; if it succeeds, play
                    // moves to phase 2.
                    if (GameCanvas.adjustValue(upkeepCost + bonusIncome, i, 2) - upkeepCost > 0) {
                        simulateEvent(0, i, j, key1, key2);
                        helpPage = 0;
                        taxIncome = i;
                        tradeIncome = j;
                        break;
                    }
                    helpPage = 2;
                    taxIncome = i;
                    tradeIncome = j;
                    saveSlot = 1;
                    lastMoveTarget = (short) i;
                    saveCount = 0;
                    break;
                }
                case 1: {
                    planAttack(
                            taxIncome,
                            tradeIncome,
                            key1,
                            key2);
                    break;
                }
                case 2: {
                    planDefense(taxIncome,
                            tradeIncome,
                            key1,
                            key2);
                    break;
                }
                default:
                    break;
            }

        } while (loading
                || incomeTotal * 1000 <= stageTimer);
    }

    private static void planAttack(int i, int j,
                                   int defaultKey, int moveCount) {
        serviceCost = 0;
        upkeepCost = 0;
        buildCost = 0;
        bonusIncome = 0;
        int a = 0;
        int b = 0;
        incomeTotal += 40;
        statHistory[i == defaultKey ? 0 : 1][8] += 40;
        statHistory[i == defaultKey ? 0 : 1][9] += 2;
        statHistory[i == defaultKey ? 0 : 1][11] += 2;
        statHistory[j == defaultKey ? 0 : 1][10] += 2;
        statHistory[j == defaultKey ? 0 : 1][12] += 2;

        int sel = GameCanvas.randomRange(3, 8);
        int attackerId = GameCanvas.lineups[i][sel] & 0x3fff;
        // The attacker uses skill 16 at 1.5 times weight, and the defender is drawn from lineup
        // slots 1 to 4 using skill 14 in full.
        serviceCost += GameCanvas.getAttribute(attackerId, 16) * 15 / 10;
        upkeepCost += GameCanvas.getAttribute(attackerId, 0);
        if (isSpecial(attackerId)) {
            upkeepCost = 0;
            serviceCost = 0;
        }
        int attackerSum;
        // a and b add up skills 11, 4 and 3 of each player; they are used only in the even-roll
        // duel further down.
        if ((attackerSum = GameCanvas.getAttribute(attackerId, 11) + GameCanvas.getAttribute(attackerId, 4)
                + GameCanvas.getAttribute(attackerId, 3)) > 0) {
            a = attackerSum;
        }

        int defSel = GameCanvas.randomRange(1, 4);
        int defenderId = GameCanvas.lineups[j][defSel] & 0x3fff;
        buildCost += GameCanvas.getAttribute(defenderId, 14);
        bonusIncome += GameCanvas.getAttribute(defenderId, 1);
        if (isSpecial(defenderId)) {
            bonusIncome = 0;
            buildCost = 0;
        }
        int defenderSum;
        if ((defenderSum = GameCanvas.getAttribute(defenderId, 11) + GameCanvas.getAttribute(defenderId, 4)
                + GameCanvas.getAttribute(defenderId, 3)) > 0) {
            b = defenderSum;
        }

        // Losing the ball here hands the opponent phase 2 directly.
        if (GameCanvas.adjustValue(serviceCost + buildCost, i, 1) - serviceCost > 0) {
            statHistory[i == defaultKey ? 0 : 1][9] -= 2;
            helpPage = 2;
            taxIncome = j;
            tradeIncome = i;
            saveSlot = 2;
            lastMoveTarget = (short) j;
            saveCount = 0;
            return;
        }
        statHistory[j == defaultKey ? 0 : 1][10] -= 2;
        statHistory[i == defaultKey ? 0 : 1][8] += 40;

        int roll;
        // The rare injury needs randomRange to hit 30 and strikes a slot 1 to 4 member with
        // attribute 4 at zero. Only player-team members with attribute 0 above 40 have it cut to
        // 30 to 40, with attribute 4 set to 2 to 5.
        if ((roll = GameCanvas.adjustValue(upkeepCost + bonusIncome, i, 2)) - upkeepCost > 0) {
            // Rare injury of a team member
            int al;
            if (GameCanvas.randomRange(0, 50) == 30
                    && GameCanvas.getAttribute(al = GameCanvas.getCellId(i, GameCanvas.randomRange(1, 4)), 4) == 0
                    && !isSpecial(al)) {
                addMessage(i == defaultKey ? 0 : 1,
                        new StringBuffer().append("").append(incomeTotal / 60).append("'")
                                .append(GameCanvas.getCellText(al, 0x1)).toString(),
                        3);
                if (GameCanvas.findSlot(GameCanvas.emptyCode, al) != -1 && GameCanvas.getAttribute(al, 0) > 40) {
                    GameCanvas.setCellStat(al, 0, (byte) GameCanvas.randomRange(30, 40));
                    GameCanvas.setCellStat(al, 4, GameCanvas.randomRange(2, 5));
                }
            }
            simulateEvent(1, i, j, defaultKey, moveCount);
            helpPage = 1;
            taxIncome = i;
            tradeIncome = j;
            return;
        }
        // An even roll starts a duel between a and b: a result above b lets side i go on to phase
        // 2, otherwise the opponent gets phase 2. An odd roll returns play to phase 0 with the
        // same possession.
        if (roll % 2 == 0) {
            if (GameCanvas.adjustValue(b + a, i, 3) - b > 0) {
                helpPage = 2;
                taxIncome = i;
                tradeIncome = j;
                return;
            }
            helpPage = 2;
            taxIncome = j;
            tradeIncome = i;
            return;
        }
        helpPage = 0;
        taxIncome = i;
        tradeIncome = j;
        saveSlot = 1;
        lastMoveTarget = (short) i;
        saveCount = 0;
    }

    private static void planDefense(int i, int j,
                                    int defaultKey, int moveCount) {
        serviceCost = 0;
        upkeepCost = 0;
        buildCost = 0;
        bonusIncome = 0;
        incomeTotal += 40;
        statHistory[i == defaultKey ? 0 : 1][8] += 40;
        statHistory[i == defaultKey ? 0 : 1][9] += 2;
        statHistory[i == defaultKey ? 0 : 1][11] += 2;
        statHistory[j == defaultKey ? 0 : 1][10] += 2;
        statHistory[j == defaultKey ? 0 : 1][12] += 2;

        int sel = GameCanvas.randomRange(3, 8);
        int shooterId = GameCanvas.lineups[i][sel] & 0x3fff;
        // Both the shooter's skill 0 and the keeper's skill 1 count at 75 percent in the
        // possession roll.
        serviceCost += GameCanvas.getAttribute(shooterId, 0) * 75 / 100;
        upkeepCost += GameCanvas.getAttribute(shooterId, 0);
        if (isSpecial(shooterId)) {
            serviceCost = 0;
            upkeepCost = 0;
        }
        // a (the shooter's skill 10) and b (the keeper's skill 1) drive the shot roll below.
        int a = 0 + GameCanvas.getAttribute(shooterId, 10);

        int defSel = GameCanvas.randomRange(1, 4);
        int keeperId = GameCanvas.lineups[j][defSel] & 0x3fff;
        buildCost += GameCanvas.getAttribute(keeperId, 1) * 75 / 100;
        bonusIncome += GameCanvas.getAttribute(keeperId, 1);
        if (isSpecial(keeperId)) {
            bonusIncome = 0;
            buildCost = 0;
        }
        int b = 0 + GameCanvas.getAttribute(keeperId, 1);

        // forcedWin skips both of the ways to lose the ball, so play always reaches the shot.
        if (GameCanvas.adjustValue(serviceCost + buildCost, i, 1) - serviceCost > 0 && !statsShown) {
            // A lost ball gives the opponent phase 1.
            statHistory[i == defaultKey ? 0 : 1][9] -= 2;
            helpPage = 1;
            taxIncome = j;
            tradeIncome = i;
            saveSlot = 2;
            lastMoveTarget = (short) j;
            saveCount = 0;
            return;
        }
        statHistory[j == defaultKey ? 0 : 1][10] -= 2;
        statHistory[i == defaultKey ? 0 : 1][8] += 40;

        if (GameCanvas.adjustValue(upkeepCost + bonusIncome, i, 2) - upkeepCost > 0 && !statsShown) {
            // Rare injury of a team member
            int al;
            // Unlike planAttack, the injury needs a draw of 0, picks from slots 5 to 10, and
            // applies to any player-team member whatever its attribute 0.
            if (GameCanvas.randomRange(0, 50) == 0
                    && GameCanvas.getAttribute(al = GameCanvas.getCellId(i, GameCanvas.randomRange(5, 10)), 4) == 0
                    && !isSpecial(al)) {
                StringBuffer code = new StringBuffer().append("").append(incomeTotal / 60).append("'");
                int injured = al;
                addMessage(i == defaultKey ? 0 : 1,
                        code.append(GameCanvas.getCellText(al, 0x1)).toString(),
                        3);
                if (GameCanvas.findSlot(GameCanvas.emptyCode, injured) != -1) {
                    GameCanvas.setCellStat(al, 0, (byte) GameCanvas.randomRange(30, 40));
                    GameCanvas.setCellStat(al, 4, GameCanvas.randomRange(2, 5));
                }
            }
            simulateEvent(2, i, j, defaultKey, moveCount);
            helpPage = 2;
            taxIncome = i;
            tradeIncome = j;
            return;
        }

        // Shot on goal
        statHistory[i == defaultKey ? 0 : 1][1]++;
        // The shift binds looser than the multiply, so goals already scored add (a/10 × goals) × 4
        // to the roll. For example, a 57 with 2 goals adds 40, which makes shot - a < 0, and so a
        // goal, harder.
        int shot = GameCanvas.adjustValue(a + b, i, 4)
                + (a / 10 * statHistory[i == defaultKey ? 0 : 1][0] << 2);
        int scorer = GameCanvas.getCellId(i, GameCanvas.randomRange(5, 10));
        // Because && binds tighter than ||, once bonusPending is set a goal can only come from
        // forcedWin, and each goal uses up forcedWin.
        if (shot - a < 0 && !isSpecial(scorer) && !statsDirty || statsShown) {
            statsShown = false;
            statHistory[i == defaultKey ? 0 : 1][0]++;
            if (!loading) {
                GameCanvas.playTrack(10);
            }
            // Column 2 grows on every goal and on odd-valued misses.
            statHistory[i == defaultKey ? 0 : 1][2]++;
            // Goal record: scorer, both scores, minute and side
            historyValues[chartPage++] = scorer << 16
                    | statHistory[0][0] << 12
                    | statHistory[1][0] << 8
                    | incomeTotal / 60 << 1
                    | (i == defaultKey ? 0 : 1);
            // After a goal, the conceding side restarts in phase 0 with the ball.
            helpPage = 0;
            taxIncome = j;
            tradeIncome = i;
            saveSlot = 3;
            // The packed record holds scorer << 16 | score0 << 12 | score1 << 8 | minute << 1 |
            // side. For example, scorer 37 at 2-1 in minute 63 for side 1 gives 37 << 16 | 2 << 12
            // | 1 << 8 | 126 | 1; shifting right by 16 gives the scorer back.
            lastMoveTarget = (short) (historyValues[chartPage - 1] >> 16);
            saveCount = 0;
            addMessage(i == defaultKey ? 0 : 1,
                    new StringBuffer().append("").append(incomeTotal / 60).append("'")
                            .append(GameCanvas.getCellText(historyValues[chartPage - 1] >> 16, 0x1)).toString(),
                    0);
            return;
        }
        if (shot % 2 == 1) {
            statHistory[i == defaultKey ? 0 : 1][2]++;
        }
        // An even miss gives a rebound shot, whose goal penalty is doubled (<< 1) rather than
        // quadrupled, and which also counts in columns 1 and 3.
        if (shot % 2 == 0) {
            // Second chance on the rebound
            statHistory[i == defaultKey ? 0 : 1][1]++;
            statHistory[i == defaultKey ? 0 : 1][3]++;
            int rebound;
            if ((rebound = GameCanvas.adjustValue(a + b, i, 4)
                    + (a / 10 * statHistory[i == defaultKey ? 0 : 1][0] << 1)) - a < 0
                    && !isSpecial(scorer) && !statsDirty
                    || statsShown) {
                statsShown = false;
                statHistory[i == defaultKey ? 0 : 1][0]++;
                if (!loading) {
                    GameCanvas.playTrack(10);
                }
                statHistory[i == defaultKey ? 0 : 1][2]++;
                historyValues[chartPage++] = scorer << 16
                        | statHistory[0][0] << 12
                        | statHistory[1][0] << 8
                        | incomeTotal / 60 << 1
                        | (i == defaultKey ? 0 : 1);
                helpPage = 0;
                taxIncome = j;
                tradeIncome = i;
                saveSlot = 3;
                lastMoveTarget = (short) (historyValues[chartPage - 1] >> 16);
                saveCount = 0;
                addMessage(i == defaultKey ? 0 : 1,
                        new StringBuffer().append("").append(incomeTotal / 60).append("'")
                                .append(GameCanvas.getCellText(historyValues[chartPage - 1] >> 16, 0x1)).toString(),
                        0);
                return;
            }
            if (rebound % 4 == 1) {
                statHistory[i == defaultKey ? 0 : 1][2]++;
            }
            // After a miss, an even first draw gives the opponent phase 1. Otherwise an even
            // second draw gives the opponent phase 0, and an odd one lets the shooting side keep
            // the ball in phase 0.
            if (GameCanvas.randomRange(0, 100) % 2 == 0) {
                helpPage = 1;
                taxIncome = j;
                tradeIncome = i;
                return;
            }
            if (GameCanvas.randomRange(0, 100) % 2 == 0) {
                helpPage = 0;
                taxIncome = j;
                tradeIncome = i;
                return;
            }
            helpPage = 0;
            taxIncome = i;
            tradeIncome = j;
            return;
        }
        // The same three-way split of possession follows a miss that had no rebound.
        if (GameCanvas.randomRange(0, 100) % 2 == 0) {
            helpPage = 1;
            taxIncome = j;
            tradeIncome = i;
            return;
        }
        if (GameCanvas.randomRange(0, 100) % 2 == 0) {
            helpPage = 0;
            taxIncome = j;
            tradeIncome = i;
            return;
        }
        helpPage = 0;
        taxIncome = i;
        tradeIncome = j;
    }

    /**
     * Runs a match-screen simulation and draws its live and result views from shared static state.
     * simulateEvent picks a player from one side, may record a one- or two-step event for him, and
     * updates per-side counters in choiceGrid. addMessage keeps a short newest-last list of event
     * texts per side. updateAndDraw is called every frame: it advances a millisecond clock scaled by
     * the current speed and draws either the event panel or the statistics view. drawResults shows the
     * final counters on one page and the move log on another. reorderSlots, fed by canMatch and
     * isSpecial, moves each team's players onto slots their position mask allows.
     */

	/**
	 * Each table row spans 64 entries, and tableId adds a fixed row offset. Example: tableId 2,
	 * row 3, col 5 gives index 64 and reads tableData[(64 << 6) + 5 + 2] = tableData[4103]. Any
	 * other tableId reads row 0, whatever row is passed.
	 */
	private static int getTableValue(int tableId, int row, int col) {
		int index = 0;
		switch (tableId) {
		case 1:
			index = row + 13;
			break;
		case 2:
			index = row + 61;
			break;
		case 3:
			index = row;
			break;
		case 4:
			index = row + 24;
			break;
		}
		return GameCanvas.tableData[(index << 6) + col + 2];
	}

	private static void resetRound() {
		statsDirty = false;

		// next event
		expenseTotal = 60 * Math.abs(GameCanvas.random.nextInt() % 5);
		// The clock and the four backups are cleared only when sides are not swapped; a swapped
		// round keeps counting from where it was.
		if (!bankrupt) {
			incomeTotal = 0;
			housingTotal = populationTotal = happinessTotal = jobsTotal = 0;
		}
	}

	static public int getSlotValue2(int id) {
		// Teams other than the user's read field 9 of a 10-entry record that starts at index 26.
		// For id 3 that is teamData[26 + 30 + 9] = teamData[65].
		if (id != GameCanvas.emptyCode) return GameCanvas.dataBlock[26 + id * 10 + 9];
		else return GameCanvas.userSlotValue;
	}

	private static String formatCode(int p1, boolean side) {
		// buffer2 is shared and is emptied on every call, so it must be set up before the first
		// call.
		textBuffer.delete(0, textBuffer.length());

		// The true case reads three bytes starting at p1 * 12 and builds "A-B-C". The false case
		// reads four bytes starting at p1 * 4 and builds "A-B-C D", because position 5 gets a
		// space instead of a dash.
		if (side) {
			for (int i = 0; i < 5; i++)
				if (i % 2 == 1) textBuffer.append('-');
				else textBuffer.append((char) GameCanvas.byteData[(p1 << 2) * 3 + i / 2]);
		} else {
			for (int i = 0; i < 7; i++)
				if (i % 2 == 1) {
					if (i == 5) textBuffer.append(' ');
					else textBuffer.append('-');
				}
				else textBuffer.append((char) GameCanvas.byteData[(p1 << 2) + i / 2]);
		}

		return textBuffer.toString();
	}

	/**
	 * recipeTable[dmg] lists bit numbers, and the result is true if the player's position mask has
	 * any of them set. An empty row always gives false.
	 */
	public static boolean canMatch(int p1, int dmg) {
		for (int i = 0; i < stageLinks[dmg].length; i++)
			if ((GameCanvas.getCityType(p1) & (1 << stageLinks[dmg][i])) != 0) return true;

		return false;
	}

	// puts every player on a slot his position mask allows, then brings in better or fit substitutes
	private static void reorderSlots(int team) {
		// Each row holds player id, position mask and slot code. Row 0 is always player 0 with
		// code 0; the other rows are filled in flag order.
		int[][] slots = new int[11][3];
		int count = 0;
		slots[0][0] = GameCanvas.getCellId(team, 0);
		slots[0][1] = GameCanvas.getCityType(slots[0][0]);
		slots[0][2] = 0;
		for (int i = 0; i < 21; i++) {
			// A flag of 1 among the 21 entries picked by the team's slot value and layoutIndex
			// assigns the next player the code i + 1. More than ten flags would overrun the 11
			// rows.
			if (GameCanvas.byteData[getSlotValue2(team) * 21 + (GameCanvas.currentPage << 2) + i] == 1) {
				slots[count + 1][0] = GameCanvas.getCellId(team, count + 1);
				slots[count + 1][1] = GameCanvas.getCityType(slots[count + 1][0]);
				slots[count + 1][2] = i + 1;
				count++;
			}
		}
		for (int i = 0; i < slots.length; i++) {
			// A player who does not fit his slot is swapped with any j where both fit each other's
			// slot. Only players move between rows while the codes stay put, and the search
			// carries on after a swap.
			if (!canMatch(slots[i][0], slots[i][2])) {
				for (int j = 0; j < slots.length; j++) {
					if (canMatch(slots[i][0], slots[j][2]) && canMatch(slots[j][0], slots[i][2])) {
						int player = slots[i][0];
						int mask = slots[i][1];
						slots[i][0] = slots[j][0];
						slots[i][1] = slots[j][1];
						slots[j][0] = player;
						slots[j][1] = mask;
						GameCanvas.swapCells(team, i, team, j);
					}
				}
			}
		}
		for (int i = 0; i < slots.length; i++) {
			for (int j = 11; j < GameCanvas.countRowItems(team); j++) {
				// Because && binds tighter than ||, a bench player j replaces the starter if the
				// starter is special or has stat 4 above zero and hasItemFlag(j, 1) is false, or if
				// j fits the slot and has a higher stat 0. The starter moves to bench index j.
				if ((isSpecial(slots[i][0]) || GameCanvas.getCellStat(slots[i][0], 4) > 0) && !hasItemFlag(j, 1)
						|| canMatch(GameCanvas.getCellId(team, j), slots[i][2])
								&& GameCanvas.getCellStat(GameCanvas.getCellId(team, j), 0) > GameCanvas.getCellStat(slots[i][0], 0)) {
					slots[i][0] = GameCanvas.getCellId(team, j);
					slots[i][1] = GameCanvas.getCityType(slots[i][0]);
					GameCanvas.swapCells(team, i, team, j);
				}
			}
		}
	}

	static public boolean isSpecial(int p2) {
		// A player counts as special if stat 1 has bit flagBitIndex - 1 set, or if he is among the
		// first moveCount2 entries of pendingIds.
		if ((GameCanvas.getCellStat(p2, 1) & (1 << (GameCanvas.flagBitIndex - 1))) != 0) return true;

		for (int i = 0; i < chartMode; i++)
			if ((p2) == chartValues[i]) return true;

		return false;
	}

	private static void simulateEvent(int line, int attackTeam, int foulTeam, int homeTeam, int awayTeam) {
		int slot = 0;
		// The line value picks the slot range: 0 uses randomRange(3, 8), 1 uses randomRange(1, 5),
		// 2 uses randomRange(5, 10), and any other value leaves slot 0.
		switch (line) {
		case 0:
			slot = GameCanvas.randomRange(3, 8);
			break;
		case 1:
			slot = GameCanvas.randomRange(1, 5);
			break;
		case 2:
			slot = GameCanvas.randomRange(5, 10);
			break;
		}
		int player = GameCanvas.getCellId(foulTeam == homeTeam ? homeTeam : awayTeam, slot);
		boolean eligible = !isSpecial(player);
		// side is 0 when the fouling team is the home team. Both choiceGrid rows and the message
		// list are chosen by it.
		int side = foulTeam == homeTeam ? 0 : 1;
		if (GameCanvas.randomRange(0, 30) == 0 && eligible) {
			// A player whose stat 2 is already above zero takes the second step. He gets a type 2
			// message, stat 2 is cleared and he joins pendingIds, which makes isSpecial true and
			// so stops later events for him. Once row 7 reaches 2 the row 6 count is lowered
			// instead.
			if (GameCanvas.getCellStat(player, 2) > 0) {
				if (statHistory[side][7] < 2) {
					// The prefix is the whole minute, elapsedTicks / 60; at 1830 ticks the text
					// starts with "30'".
					addMessage(side, "" + incomeTotal / 60 + "'" + GameCanvas.getCellText(player, 1), 2);
					statHistory[side][7]++;
					GameCanvas.setCellStat(player, 2, 0);
					chartValues[chartMode++] = (short) player;
				} else {
					statHistory[side][6]--;
				}
			} else {
				statHistory[side][6]++;
				addMessage(side, "" + incomeTotal / 60 + "'" + GameCanvas.getCellText(player, 1), 1);
				GameCanvas.setCellStat(player, 2, GameCanvas.getCellStat(player, 2) + 1);
			}
		} else if (GameCanvas.randomRange(0, 99) == 0 && eligible && statHistory[side][7] < 2) {
			addMessage(side, "" + incomeTotal / 60 + "'" + GameCanvas.getCellText(player, 1), 2);
			statHistory[side][7]++;
			GameCanvas.setCellStat(player, 2, 0);
			chartValues[chartMode++] = (short) player;
		}
		// Only eligible players add to the fouling side's row 5 and the attacking side's row 4.
		if (eligible) {
			statHistory[side][5]++;
			statHistory[attackTeam == homeTeam ? 0 : 1][4]++;
		}
	}

	private static void addMessage(int side, String text, int type) {
		// count is the number of entries already in this side's list.
		byte count = side == 0 ? syncError : buttonStatePrev;

		// list full: drop the oldest entry
		if (count >= slotLabels[side].length) {
			// Entries shift one step left, so with length 3 the list a, b, c becomes b, c, d when
			// d is added. The count is held at the length.
			for (int i = 0; i < slotLabels[side].length - 1; i++) {
				slotLabels[side][i] = slotLabels[side][i + 1];
				slotStates[side][i] = slotStates[side][i + 1];
			}
			if (side == 0) syncError = (byte) slotLabels[side].length;
			else buttonStatePrev = (byte) slotLabels[side].length;

			slotLabels[side][slotLabels[side].length - 1] = text;

			slotStates[side][slotLabels[side].length - 1] = (byte) type;
			return;
		}
		slotLabels[side][count] = text;
		slotStates[side][count] = (byte) type;

		if (side == 0) syncError++;
		else buttonStatePrev++;
	}

	private static void drawResults() {
		// Changing page marks the whole 320x240 screen for redraw once, and lastRenderedStep
		// remembers which page was drawn.
		if (lineOffset != tabIndex) {
			Painter.invalidate(0, 0, 320, 240);
			tabIndex = lineOffset;
		}

		// Paging is only used on the log page, when both scores together exceed 10 and the entries
		// no longer fit in ten rows.
		boolean multiPage = (lineOffset == 1 && (statHistory[0][0] + statHistory[1][0]) > 10);

		handleKeyAction(1, true);

		int tid, cid;
		// cid is always the home side, drawn on the left, so when the user plays away the user's
		// team goes to tid on the right.
		if (GameCanvas.playerFirst) {
			cid = GameCanvas.emptyCode;
			tid = GameCanvas.opponentTeam;
		} else {
			tid = GameCanvas.emptyCode;
			cid = GameCanvas.opponentTeam;
		}

		// title
		GameCanvas.panels[5].drawFrame(GameCanvas.graphics, 17, 10, 35, 0, 0, 0);
		GameCanvas.panels[5].drawFrame(GameCanvas.graphics, 17, 150, 35, 0, 0, 0);

		// This frame's name area is marked dirty only when the previous frame drew a scrolling
		// name.
		if (textDirty) {
			textDirty = false;
			Painter.invalidate(101, 88, 144, 69);
		}
		GameCanvas.drawFrame(10, 59, 300, 153, 0xffffff);

		// flags
		GameCanvas.drawCells(GameCanvas.graphics, cid, 81, 61);
		GameCanvas.drawCells(GameCanvas.graphics, tid, 218, 61);
		GameCanvas.drawFrame(GameCanvas.graphics, 81, 61);
		GameCanvas.drawTextWidth(GameCanvas.graphics, GameCanvas.getCellName(cid), 23, 75 + GameCanvas.fontHeights[0] - 2, 0, 9, 1);

		GameCanvas.drawFrame(GameCanvas.graphics, 218, 61);
		GameCanvas.drawTextWidth(GameCanvas.graphics, GameCanvas.getCellName(tid), 297, 75 + GameCanvas.fontHeights[0] - 2, 0, 12, 1);
		GameCanvas.drawTextWidth(GameCanvas.graphics, "" + statHistory[0][0] + "      " + statHistory[1][0], 160, 75 + GameCanvas.fontHeights[0] - 2, 0, 10, 1);
		GameCanvas.drawTextWidth(GameCanvas.graphics, " : ", 160, 75 + GameCanvas.fontHeights[0] - 2, 0, 10, 1);
		drawScrollArrows(152, 36, 60, 1);
		switch (lineOffset) {
		case 0:
			GameCanvas.drawTextWidth(GameCanvas.graphics, GameCanvas.getString(81), 160, 48, 0, 18, 1);

			for (int i = 0; i < 10; i++) {
				String message = GameCanvas.getString(i + 15);

				short val = statHistory[0][i + 1], val2 = statHistory[1][i + 1];

				// Rows 8 to 10 get a '%' suffix. The last argument is 1 for whichever side has the
				// larger value, and 0 when both are equal.
				GameCanvas.drawTextWidth(GameCanvas.graphics, String.valueOf(val) + (i >= 7 ? '%' : ' '), 29, i * 12 + 78, 0, 1, (val > val2 ? 1 : 0));
				GameCanvas.drawTextWidth(GameCanvas.graphics, String.valueOf(val2) + (i >= 7 ? '%' : ' '), 291, i * 12 + 78, 0, 4, (val < val2 ? 1 : 0));

				GameCanvas.drawTextWidth(GameCanvas.graphics, message, 160, i * 12 + 78, 0, 2, 0);
			}
			showHint(935);
			break;
		case 1:
			GameCanvas.drawTextWidth(GameCanvas.graphics, GameCanvas.getString(878), 160, 48, 0, 18, 1);

			GameCanvas.drawTextWidth(GameCanvas.graphics, GameCanvas.getString(actionTexts[0]), 33, 78, 0, 2, 1);
			GameCanvas.drawTextWidth(GameCanvas.graphics, GameCanvas.getString(actionTexts[1]), 73, 78, 0, 2, 1);
			GameCanvas.drawTextWidth(GameCanvas.graphics, GameCanvas.getString(actionTexts[2]), 160, 78, 0, 2, 1);
			GameCanvas.drawTextWidth(GameCanvas.graphics, GameCanvas.getString(actionTexts[3]), 260, 78, 0, 2, 1);

			// Without paging, only the first ten entries are drawn.
			for (int i = 10 * (actionIndex); i < (multiPage ? (actionIndex + 1) * 10 : 10); i++) {
				int ii = i - 10 * (actionIndex);
				if (historyValues[i] == -1) break;

				// entry layout: bit 0 side, bits 1-7 minute, bits 8-15 score, bits 16+ player
				String player = "" + ((historyValues[i] & 1) == 0 ? GameCanvas.getCellName(cid) : GameCanvas.getCellName(tid));
				String dmg = "" + ((historyValues[i] & 0xfe) >> 1) + "'";
				String skill = GameCanvas.getCellText(historyValues[i] >> 16, 1);
				// The score is two 4-bit fields, so each side shows 0 to 15. Example: (5 << 16) |
				// (2 << 12) | (1 << 8) | (34 << 1) | 1 draws the tid team, "34'", player 5 and
				// "2:1".
				String moveTypes = "" + ((historyValues[i] & 0xf000) >> 12) + ":" + ((historyValues[i] & 0xf00) >> 8);

				GameCanvas.drawTextWidth(GameCanvas.graphics, player, 33, 91 + ii * 12, 0, 2, 0);
				GameCanvas.drawTextWidth(GameCanvas.graphics, dmg, 73, 91 + ii * 12, 0, 2, 0);
				// Names over 12 characters scroll inside a 75-pixel box, and clearNameArea gets
				// that box redrawn on the next frame.
				if (skill.length() > 12) {
					textDirty = true;
					GameCanvas.drawLabel(GameCanvas.graphics, skill, 106, 91 + ii * 12 - 5, 75, 15, 0, ii);
				}
				else GameCanvas.drawTextWidth(GameCanvas.graphics, skill, 160, 91 + ii * 12, 0, 2, 0);
				GameCanvas.drawTextWidth(GameCanvas.graphics, moveTypes, 260, 91 + ii * 12, 0, 2, 0);
			}
			showHint(935);
			break;
		}
		if (multiPage) {
			actionIndex = GameCanvas.moveCursor(1, 16, actionIndex, 2, true);
		}
	}

	// The match clock stageTimer (milliseconds) as zero-padded mm:ss beside the score: 754000 gives
	// "12:34".
	private static void drawMatchClock() {
		GameCanvas.drawTextWidth(GameCanvas.graphics, new StringBuffer().append(stageTimer / 60000 < 10 ? "0" : "").append(stageTimer / 60000).append(':').append(stageTimer / 1000 % 60 < 10 ? "0" : "").append(stageTimer / 1000 % 60).toString(), 86, 7, 0, 18, 3);
	}

	public static void updateAndDraw() {
		// The post-increment compare lets animDivider count 0..5 - activeSide, so with activeSide
		// 0 animFrame advances once every six frames. At speed 0 neither counter moves.
		if (timeLimits[currentLevel] != 0 && stageProgress++ == 5 - currentLevel) {
			stageIndex++;
			stageProgress = 0;
		}
		// Gaps of a second or more, and the first frame after timerReset, add nothing, so a long
		// pause does not jump the clock forward. Example: a 40 ms frame at speed 30 adds 1200.
		if (!GameCanvas.timerReset && GameCanvas.currentTime - saveTime < 1000L) {
			stageTimer += (GameCanvas.currentTime - saveTime) * timeLimits[currentLevel];
		}
		if (GameCanvas.timerReset) GameCanvas.timerReset = false;
		saveTime = GameCanvas.currentTime;

		Painter.invalidate(271, 18, 20, 20);
		Painter.invalidate(296, 224, 41, 12);
		Painter.invalidate(73, 23, 274, 129);

		Painter.invalidate(0, 5, 320, 20);

		// Bit 3 asks for a full redraw on the next frame, and handling it clears every flag.
		if ((dirtyFlags2 & 1 << 3) != 0) {
			Painter.invalidate(0, 0, 320, 240);
			dirtyFlags2 = 0;
		}

		if (shopBusy) {
			Painter.invalidate(0, 154, 320, 88);
			drawMenuBackground();

			GameCanvas.panels[5].drawFrame(GameCanvas.graphics, 26, 5, 0, 0, 0, 0);
			GameCanvas.drawFrame(2, 153, 316, 168, 0xffffff);
			Painter.setClip(GameCanvas.graphics, 0, 0, 320, 240);
			GameCanvas.graphics.setColor(0);
			Painter.drawLine(GameCanvas.graphics, 160, 180, 160, 218);

			GameCanvas.drawTextWidth(GameCanvas.graphics, statHistory[0][0] + ":" + statHistory[1][0], 38, 7, 0, 2, 1);

			// With sides swapped the two flags trade places, but the team names stay put.
			GameCanvas.drawCells(GameCanvas.graphics, bankrupt ? moveCount : defaultKey, 40, 83);
			GameCanvas.drawCells(GameCanvas.graphics, bankrupt ? defaultKey : moveCount, 259, 83);
			GameCanvas.drawFrame(GameCanvas.graphics, 40, 83);
			GameCanvas.drawTextWidth(GameCanvas.graphics, GameCanvas.getCellName(defaultKey), 26, 18, 0, 12, 3);
			GameCanvas.drawFrame(GameCanvas.graphics, 259, 83);
			GameCanvas.drawTextWidth(GameCanvas.graphics, GameCanvas.getCellName(moveCount), 53, 18, 0, 9, 3);

			// speed selector
			int tab = GameCanvas.advanceCursor(64, 4, defaultScreen, 3, true);
			GameCanvas.adjustTable[0] = (byte) GameCanvas.advanceCursor(64, 4, GameCanvas.adjustTable[0], 3, true);
			if (GameCanvas.isPointerIn(199, 0, 80, 50, false) && GameCanvas.pointerReleased) {
				tab = defaultScreen = (defaultScreen + 1) % 3;
				GameCanvas.adjustTable[0] = (byte) tab;
			}
			if (tab != defaultScreen) {
				defaultScreen = tab;
				Painter.invalidate(175, 0, 265, 17);
			}
			GameCanvas.panels[5].drawFrame(GameCanvas.graphics, 48, 175, 0, 0, 0, 0);
			GameCanvas.panels[5].drawFrame(GameCanvas.graphics, 33, 276, 18, 0, 0, 0);
			GameCanvas.drawTextWidth(GameCanvas.graphics, GameCanvas.getString(helpTopicTexts[GameCanvas.adjustTable[0]]), 244, 19, 0, 10, 3);

			if (bankrupt) {
				GameCanvas.panels[2].drawFrame(GameCanvas.graphics, 20 + stageIndex % 30, 160, 86, 1, 0, 0);
			} else {
				GameCanvas.panels[2].drawFrame(GameCanvas.graphics, 20 + stageIndex % 30, 160, 86, 0, 0, 0);
			}

			for (int j = 0; j < slotLabels.length; j++) {
				for (int k = 0; k < slotLabels[j].length; k++) {
					if (slotLabels[j][k] == null) continue;
					// Side 0 is drawn on the left half unless sides are swapped.
					boolean right = (bankrupt && j == 0) || (!bankrupt && j != 0);

					GameCanvas.drawTextWidth(GameCanvas.graphics, slotLabels[j][k], right ? 165 : 5, 167 + k * 14 + 5 + 10, 0, 1, 1);
					Painter.setClip(GameCanvas.graphics, right ? 304 : 144, 167 + k * 14 + 10, 14, 14);
					// The icon image is a vertical strip of 14-pixel cells; shifting it up by
					// labelState * 14 inside the 14x14 clip shows the cell for that entry's type.
					Painter.drawImage(GameCanvas.graphics, GameCanvas.iconImage, right ? 304 : 144, 177 + k * 14 - slotStates[j][k] * 14 + 53, 0);
				}
			}

			switch (saveSlot) {
			case 1:
			case 2:
			case 3:
				// Banner types 1 to 3 use text 951 + type. Types 1 and 2 fill in a team name and
				// type 3 a key name, and the banner stays for 20 frames before lastMoveType is
				// cleared.
				String witId = GameCanvas.getString(951 + saveSlot);

				if (saveSlot == 2 || saveSlot == 1) witId = GameCanvas.replaceAll(witId, "TEAM", GameCanvas.getCellName(lastMoveTarget));
				else witId = GameCanvas.replaceAll(witId, "KEY_NAME", GameCanvas.getCellText(lastMoveTarget, 1));

				saveCount++;
				GameCanvas.measureText(witId, 160, 157, 9, 2, 1);
				if ((saveCount) == 20) {
					saveSlot = 0;
					saveCount = 0;
				}
				break;
			}

			Painter.invalidate(71, 149, 178, 3);

			// The bar splits 178 pixels by the shown side's share of row 8. Example: 30 against 70
			// gives len = 30 * 178 / 100 = 53.
			int len = (statHistory[bankrupt ? 1 : 0][8] * 178) / (statHistory[0][8] + statHistory[1][8]);
			GameCanvas.drawFrame(70, 148, 180, 5, 0);
			GameCanvas.drawFrame(71, 149, 178, 3, bankrupt ? 0xed540c : 0xd3d0cd);
			GameCanvas.drawFrame(71 + len, 149, 178 - len, 3, bankrupt ? 0xd3d0cd : 0xed540c);
		} else {
			Painter.invalidate(11, 41, 298, 176);
			drawMenuBackground();

			GameCanvas.panels[5].drawFrame(GameCanvas.graphics, 26, 5, 0, 0, 0, 0);

			GameCanvas.drawTextWidth(GameCanvas.graphics, statHistory[0][0] + ":" + statHistory[1][0], 38, 7, 0, 2, 1);
			GameCanvas.drawTextWidth(GameCanvas.graphics, GameCanvas.getCellName(defaultKey), 26, 18, 0, 12, 3);
			GameCanvas.drawTextWidth(GameCanvas.graphics, GameCanvas.getCellName(moveCount), 53, 18, 0, 9, 3);
			GameCanvas.drawTextWidth(GameCanvas.graphics, GameCanvas.getCellName(defaultKey), 26, 18, 0, 12, 3);

			// speed selector
			int tab = GameCanvas.advanceCursor(64, 4, defaultScreen, 3, true);
			GameCanvas.adjustTable[0] = (byte) GameCanvas.advanceCursor(64, 4, GameCanvas.adjustTable[0], 3, true);
			if (GameCanvas.isPointerIn(199, 0, 80, 50, false) && GameCanvas.pointerReleased) {
				tab = defaultScreen = (defaultScreen + 1) % 3;
				GameCanvas.adjustTable[0] = (byte) tab;
			}
			if (tab != defaultScreen) {
				defaultScreen = tab;
				Painter.invalidate(175, 0, 265, 17);
			}
			GameCanvas.panels[5].drawFrame(GameCanvas.graphics, 48, 175, 0, 0, 0, 0);
			GameCanvas.panels[5].drawFrame(GameCanvas.graphics, 33, 276, 18, 0, 0, 0);
			GameCanvas.drawTextWidth(GameCanvas.graphics, GameCanvas.getString(helpTopicTexts[GameCanvas.adjustTable[0]]), 244, 19, 0, 10, 3);

			GameCanvas.drawBorder(11, 41, 176, 2);

			Painter.invalidate(71, 149, 178, 3);

			int len = (statHistory[0][8] * 178) / (statHistory[0][8] + statHistory[1][8]);
			GameCanvas.drawFrame(77, 69, 180, 5, 0);
			GameCanvas.drawFrame(78, 70, 178, 3, 0xd3d0cd);
			GameCanvas.drawFrame(78 + len, 70, 178 - len, 3, 0xed540c);

			// flags
			GameCanvas.drawCells(GameCanvas.graphics, defaultKey, 23, 50);
			GameCanvas.drawCells(GameCanvas.graphics, moveCount, 277, 50);
			GameCanvas.drawFrame(GameCanvas.graphics, 23, 50);
			GameCanvas.drawTextWidth(GameCanvas.graphics, GameCanvas.getCellName(defaultKey), 81, 50, 0, 1, 1);
			GameCanvas.drawFrame(GameCanvas.graphics, 277, 50);
			GameCanvas.drawTextWidth(GameCanvas.graphics, GameCanvas.getCellName(moveCount), 218, 50, 0, 1, 1);
			GameCanvas.drawTextWidth(GameCanvas.graphics, "" + statHistory[0][0] + "      " + statHistory[1][0], 160, 75 + GameCanvas.fontHeights[0] - 2 - 11, 0, 10, 1);
			GameCanvas.drawTextWidth(GameCanvas.graphics, " : ", 160, 75 + GameCanvas.fontHeights[0] - 2 - 11, 0, 10, 1);

			// Any exception in the stats rows is printed, and the remaining rows are not drawn for
			// that frame.
			try {
				for (int i = 1; i <= 10; i++) {
					String stats = GameCanvas.getString(i + 15 - 1);

					int score1 = statHistory[0][i];
					int score2 = statHistory[1][i];

					// row 8 is shown as a share, later rows as a ratio to the row two below
					if (i == 8) {
						score1 = score1 * 100 / (score1 + score2);
						score2 = 100 - score1;
					} else if (i > 8) {
						// A zero value is shown as 0 without dividing.
						score1 = score1 > 0 ? score1 * 100 / statHistory[0][i + 2] : score1;
						score2 = score2 > 0 ? score2 * 100 / statHistory[1][i + 2] : score2;
					}

					GameCanvas.drawTextWidth(GameCanvas.graphics, "" + score1 + (i >= 8 ? '%' : ' '), 29, i * 12 + 78 - 11, 0, 1, (score1 > score2 ? 1 : 0));
					GameCanvas.drawTextWidth(GameCanvas.graphics, "" + score2 + (i >= 8 ? '%' : ' '), 293, i * 12 + 78 - 11, 0, 4, (score1 < score2 ? 1 : 0));
					// Rows 7 and 6 draw a red or a yellow square in the middle column instead of
					// their label text.
					if (i == 7) {
						Painter.setClip(GameCanvas.graphics, 153, i * 12 + 78 - 11, 10, 10);
						GameCanvas.drawFrame(160, i * 12 + 78 - 11, 10, 10, 0xff0000);
					} else if (i == 6) {
						Painter.setClip(GameCanvas.graphics, 153, i * 12 + 78 - 11, 10, 10);
						GameCanvas.drawFrame(160, i * 12 + 78 - 11, 10, 10, 0xfbd10a);
					} else GameCanvas.drawTextWidth(GameCanvas.graphics, stats, 160, i * 12 + 78 - 11, 0, 2, 0);
				}
			} catch (Exception e) {
				Exception e2 = e;
				e.printStackTrace();
				System.out.println(e2);
			}
		}

		if (currentLevel == 0) {
			if (GameCanvas.highlightEnabled && shopScroll == 3) {
				GameCanvas.panels[1].drawFrame(GameCanvas.graphics, 11, 257, 225, 0, 0, 0);
			} else {
				GameCanvas.panels[1].drawFrame(GameCanvas.graphics, 10, 257, 225, 0, 0, 0);
			}
		}
		if (GameCanvas.isPointerIn(0, 221, 40, 40, false)) {
			GameCanvas.panels[5].drawFrame(GameCanvas.graphics, 95, 0, 221, 0, 0, 0);
		} else {
			GameCanvas.panels[5].drawFrame(GameCanvas.graphics, 32, 0, 221, 0, 0, 0);
		}

		drawMessage(currentLevel == 0 ? 966 : 955);

		// animFrame is only used modulo 30 for the sprite frame, so it is wrapped back to 0 here
		// to keep it small.
		if (stageIndex > 10000) stageIndex = 0;

		drawMatchClock();
		GameCanvas.panels[5].drawFrame(GameCanvas.graphics, 31, 318, 225, 0, 0, 0);
		// The speed is shown as multiples of 15, so an interval of 30 reads "2x".
		GameCanvas.drawTextWidth(GameCanvas.graphics, timeLimits[currentLevel] / 15 + "x", 306, 229, 0, 2, 3);
		GameCanvas.graphics.setColor(0xffffff);

		if (GameCanvas.isPointerIn(276, 18, 80, 20, false)) {
			GameCanvas.panels[5].drawFrame(GameCanvas.graphics, 94, 276, 18, 0, 0, 0);
		}

		// toggle between the event panel and the statistics view
		if (GameCanvas.handleEvent(2048) || GameCanvas.isPointerIn(276, 18, 80, 20, false) && GameCanvas.pointerReleased) {
			GameCanvas.playTrack(11);
			shopBusy = !shopBusy;
			dirtyFlags2 |= 1 << 3;
		}
	}

    /**
     * Runs one frame of a paged item shop: it reads key and touch input, updates static selection
     * state shared with GameCanvas (currentPage, pageCount, selectedItem, touchIndex), buys or uses
     * items, and repaints. stepScreen works as a priority chain of modal states, and each one draws
     * itself and returns early: backRequested (cash shortfall dialog), then confirmOpen (payment
     * confirmation), then contractsDirty (item message), then buying (polling processPurchase). Only
     * when none of these is set does the four-per-page grid take navigation, exit and purchase input
     * and draw itself. On the first frame, initStep 0 chooses which item list the grid shows.
     * hasItemFlag checks inventory slots and is used when a bonus item is granted after a purchase.
     */

    /**
     * Order matters: touch bookkeeping and page setup run first, then the modal states each return
     * early, then grid navigation, first-frame setup, exit handling, touch purchase and finally
     * the grid drawing, which therefore happens only when no modal state is active.
     */
    private static void stepScreen() {
        int redraw = 0;
        int spare1 = 0;
        int spare2 = 0;

        // A first release on a new item only records lastIndex and leaves buttonHeld true, so it
        // selects without buying; a second release on the same item clears buttonHeld and lets the
        // purchase check further down go ahead.
        if (!buying && !contractsDirty && GameCanvas.pointerReleased && GameCanvas.touchedIndex != -1) {
            shopBusy = true;
            if (offerCount >= 0 && offerCount == GameCanvas.selectedItem) {
                if (offerCount == GameCanvas.selectedItem) shopBusy = false;
            } else {
                offerCount = GameCanvas.selectedItem;
                started = true;
            }
        }

        if (!buying && !contractsDirty) {
            // While a purchase or message is active, cursor is forced to -1 so touch cannot change
            // the slot underneath it.
            offerMultiplier = GameCanvas.touchedIndex;
        } else {
            offerMultiplier = -1;
        }

        if (initStep > 0) {
            int slots;
            // Uses buffer.length % 4 on the last page and 4 otherwise; touched slots past that
            // limit are ignored.
            if (GameCanvas.currentPage == GameCanvas.pageCount) {
                slots = buffer.length % 4;
            } else {
                slots = 4;
            }
            if (offerMultiplier < slots && activeMode != offerMultiplier && offerMultiplier != -1) {
                activeMode = offerMultiplier;
                redraw = 1;
                dirtyFlags2 |= 8;
            }
            if (activeMode == slots - 1) dirtyFlags2 |= 8;
        }

        // Before setup has run, every frame is a full redraw.
        if (initStep <= 0) redraw = 1;

        // four items per page
        if (canExit && initStep > 0) {
            // canExit is a one-shot reset: the page count rounds up, so 10 items give 10 / 4 = 2
            // plus one for the remainder, which makes 3 pages; the flag is then cleared.
            GameCanvas.currentPage = 1;
            GameCanvas.pageCount = buffer.length / 4;
            if (buffer.length % 4 != 0) GameCanvas.pageCount++;
            activeMode = 0;
            Painter.invalidate(0, 0, 320, 240);
            canExit = false;
        }

        // Shortfall dialog. hasUpdate forces a single full repaint on its first frame, and later
        // frames only repaint for key input.
        if (backRequested) {
            keyPressCount = 1;
            if (bannerLocked) {
                Painter.invalidate(0, 0, 320, 240);
                bannerLocked = false;
            } else {
                offerActive = false;
                if (responseReady) {
                    if (GameCanvas.handleEvent(64) || GameCanvas.handleEvent(4)) {
                        Painter.invalidate(0, 123, 320, 81);
                    }
                    if (GameCanvas.handleEvent(4096)) {
                        dirtyFlags2 |= 8;
                    }
                }
            }

            if (responseReady) {
                gameSpeed = GameCanvas.advanceCursor(64, 4, gameSpeed, 2, true);
                dirtyFlags2 |= 8;

                // A release on either of the two buttons (x 41 and 192) ends the dialog: with a
                // pending payment it goes to command 67108868, otherwise button 0 opens the
                // confirmation panel and button 1 issues 67108865.
                if ((gameSpeed = GameCanvas.pickDialogButton(41, 95, 192, 95, 123, 90)) >= 0 && GameCanvas.pointerReleased) {
                    if (!hasPendingPayment()) {
                        if (gameSpeed == 0) {
                            dirtyFlags2 |= 8;
                            confirmOpen = true;
                            Painter.invalidate(0, 0, 320, 240);
                            drawMenuBackground();
                        } else {
                            onCommand(67108865);
                        }
                    } else {
                        onCommand(67108868);
                    }
                    backRequested = false;
                    return;
                }

                // Key 4096 closes the dialog, but this frame still draws it; only the right soft
                // button is skipped.
                if (GameCanvas.handleEvent(4096)) backRequested = false;
                drawMenuBackground();

                if (GameCanvas.isPointerIn(0, 218, 60, 30, false)) {
                    GameCanvas.panels[5].drawFrame(GameCanvas.graphics, 67, 0, 225, 0, 0, 0);
                } else {
                    GameCanvas.panels[5].drawFrame(GameCanvas.graphics, 5, 0, 225, 0, 0, 0);
                }

                if (!backRequested) {
                    if (GameCanvas.isPointerIn(260, 218, 60, 30, false)) {
                        GameCanvas.panels[5].drawFrame(GameCanvas.graphics, 69, 266, 225, 0, 0, 0);
                    } else {
                        GameCanvas.panels[5].drawFrame(GameCanvas.graphics, 7, 266, 225, 0, 0, 0);
                    }
                }

                GameCanvas.panels[18].drawFrame(GameCanvas.graphics, 14, 9, 54, 0, 0, 0);
                GameCanvas.drawTextWidth(GameCanvas.graphics, GameCanvas.getString(1084), 160, 50, 0, 2, 3);
                String template = GameCanvas.getString(1044);
                // The shortfall is price minus cash, for example 300 - 120 = 180, and it is
                // substituted for KEY_CASH in text 1044.
                cashLeft = productTable[selectedIndex2 * 3 + 2] - cashBase;
                String cashText;
                GameCanvas.wrapText(cashText = GameCanvas.replaceAll(template, "KEY_CASH",
                        new StringBuffer().append("").append(cashLeft).toString()), 0, 273);
                GameCanvas.drawText(cashText, 160, 75, 75, 10, 5, 2);
                Painter.invalidate(58, 124, 70, 15);
                Painter.invalidate(58, 124, 70, 20);
                GameCanvas.panels[18].drawFrame(GameCanvas.graphics, gameSpeed == 0 ? 17 : 15, 41, 123, 0, 0, 0);
                // Shows the pack chosen by the covering-pack search; pack names longer than 9
                // characters scroll instead of being drawn statically.
                GameCanvas.panels[18].drawFrame(GameCanvas.graphics, 3 + shopSelection, 78, 150, 0, 0, 0);
                String packName;
                if ((packName = GameCanvas.getString(1040 + shopSelection)).length() > 9) {
                    GameCanvas.drawLabel(GameCanvas.graphics, packName, 58, 124, 75, 15, 3, 4);
                } else {
                    GameCanvas.drawTextWidth(GameCanvas.graphics, packName, 93, 132, 0, 2, 3);
                }
                GameCanvas.drawTextWidth(GameCanvas.graphics, new StringBuffer().append("").append(coinPackAmounts[shopSelection]).toString(), 93, 141, 0, 2, 3);
                GameCanvas.drawTextWidth(GameCanvas.graphics, cashLabels[shopSelection], 93, 186, 0, 2, 3);
                Painter.invalidate(210, 124, 70, 20);
                GameCanvas.panels[18].drawFrame(GameCanvas.graphics, gameSpeed == 1 ? 18 : 16, 192, 123, 0, 0, 0);
                GameCanvas.panels[18].drawFrame(GameCanvas.graphics, 7, 230, 150, 0, 0, 0);
                String label;
                // Labels over 11 characters scroll only while button 1 is selected; otherwise they
                // are cut to 11 characters.
                if ((label = GameCanvas.getString(1049)).length() > 11 && gameSpeed == 1) {
                    GameCanvas.drawLabel(GameCanvas.graphics, label, 210, 128, 75, 9, 3, 1);
                    return;
                }
                if (label.length() > 11) {
                    label = label.substring(0, 11);
                }
                GameCanvas.drawTextWidth(GameCanvas.graphics, label, 245, 132, 0, 2, 3);
                return;
            } else {
                // Without coin mode there is no top-up, only message 1085 with an OK button that
                // clears the dialog.
                showMessage(1085, -1, 1);
                if (GameCanvas.isPointerIn(94, GameCanvas.buttonY, 120, 40, false) && GameCanvas.pointerReleased) {
                    backRequested = false;
                    dirtyFlags2 |= 8;
                }
                return;
            }
        }

        // Confirmation panel: key 4096 returns to the shortfall dialog, key 8192 starts a payment
        // for the 1-based pack number page + 1 and remembers screenState in defaultScreen, and key
        // 256 or a tap issues command 67108870.
        if (confirmOpen) {
            drawMenuBackground();
            keyPressCount = -1;
            dirtyFlags2 |= 8;
            if (GameCanvas.isPointerIn(0, 218, 60, 30, false)) {
                GameCanvas.panels[5].drawFrame(GameCanvas.graphics, 67, 0, 225, 0, 0, 0);
            } else {
                GameCanvas.panels[5].drawFrame(GameCanvas.graphics, 5, 0, 225, 0, 0, 0);
            }
            if (GameCanvas.isPointerIn(260, 218, 60, 30, false)) {
                GameCanvas.panels[5].drawFrame(GameCanvas.graphics, 69, 266, 225, 0, 0, 0);
            } else {
                GameCanvas.panels[5].drawFrame(GameCanvas.graphics, 7, 266, 225, 0, 0, 0);
            }
            if (GameCanvas.handleEvent(4096)) {
                dirtyFlags2 |= 8;
                backRequested = true;
                confirmOpen = false;
            } else if (GameCanvas.handleEvent(8192)) {
                shopKind = (byte) (shopSelection + 1);
                currencyType = 1;
                defaultScreen = screenState;
                startPayment();
                confirmOpen = false;
            } else if (GameCanvas.handleEvent(256) || GameCanvas.isPointerIn(98, 124, 146, 30) && GameCanvas.pointerReleased) {
                onCommand(67108870);
            }
            GameCanvas.drawPanel(12, 45, 120, 1);
            GameCanvas.drawDialog(13, 46, 28);
            GameCanvas.drawTextWidth(GameCanvas.graphics, GameCanvas.getString(718), 160, 52, 0, 2, 3);
            GameCanvas.drawText(GameCanvas.getString(1064), 160, 438, 80, 9, 5, 2);
            Painter.invalidate(110, 123, 127, 30);
            GameCanvas.panels[5].drawFrame(GameCanvas.graphics, 115, 110, 123, 0, 0, 0);
            GameCanvas.drawLabel(GameCanvas.graphics, GameCanvas.getString(1037), 110, 129, 127, 15, 3, 6);
            return;
        }

        if (contractsDirty) {
            Painter.invalidate(0, 0, 320, 240);
            // Rebuilds the absolute index from page and slot, for example page 2 slot 1 gives 4 +
            // 1 = 5, and shows the description key (name key + 1).
            GameCanvas.selectedItem = (GameCanvas.currentPage - 1 << 2) + activeMode;
            showMessage(productTable[buffer[GameCanvas.selectedItem] * 3 + 1] + 1, 1, 98);
            if (GameCanvas.handleEvent(256) || GameCanvas.isPointerIn(94, GameCanvas.buttonY, 120, 40, false) && GameCanvas.pointerReleased) {
                // Closing resets to the first slot and sets touchIndex to -1 so the closing tap is
                // not read as a grid tap on the next frame.
                activeMode = 0;
                GameCanvas.selectedItem = 0;
                offerMultiplier = 0;
                shopBusy = true;
                GameCanvas.touchedIndex = -1;
                dirtyFlags2 |= 8;
                contractsDirty = false;
            }
            return;
        }

        if (buying) {
            keyPressCount = 1;
            // processPurchase is polled every frame until it reports completion; then a bonus item
            // the player already holds (mask -1 tests presence only) gets 5 added at
            // inventoryData[bonusItem + 1], the item is granted and its message is shown.
            if (processPurchase(GameCanvas.inventory)) {
                GameCanvas.selectedItem = 0;
                buying = false;
                if (GameCanvas.bonusItem != -1 && hasItemFlag(GameCanvas.bonusItem, -1)) {
                    GameCanvas.inventory[GameCanvas.bonusItem + 1] += 5;
                }
                GameCanvas.bonusItem = -1;
                addItem(productTable[selectedIndex2 * 3], false);
                contractsDirty = true;
            }
            // Key 4096 abandons the wait and restores the help text for the current screenState.
            if (GameCanvas.handleEvent(4096)) {
                buying = false;
                dirtyFlags2 |= 8;
                if (screenState == 67108867) {
                    nextState = 1003;
                    return;
                }
                nextState = 1087;
            }
            return;
        }

        // The selection survives only when coming back from previousScreen 67108870, which is the
        // confirmation-panel command.
        if (previousScreen != 67108870) {
            selectedIndex2 = 0;
        }

        if (initStep > 0) {
            if (!offerActive) {
                if (screenState == 67108867) {
                    nextState = 1003;
                } else {
                    nextState = 1087;
                }
            }
            // maxSlot is the last valid slot on this page; for example, 10 items on page 3 give 10
            // % 4 - 1 = 1.
            if (GameCanvas.currentPage == GameCanvas.pageCount && buffer.length % 4 != 0) {
                maxSlot = buffer.length % 4 - 1;
            } else {
                maxSlot = 3;
            }
            // Key 1 or a release on the upper arrow moves up a row: slots 2 and 3 subtract 2, the
            // top row of a later page moves to the bottom row of the previous page, and the top
            // row of page 1 stays put.
            if (!GameCanvas.handleEvent(1) && (!GameCanvas.isPointerIn(194, 24, 40, 40, false) || !GameCanvas.pointerReleased)) {
                // Key 16 or the lower arrow moves down a row; the arrow touch is ignored while
                // phase2 is 13. From the bottom row it moves to the next page's top row and is
                // clamped to maxSlot, and on the last page it does nothing.
                if (!GameCanvas.handleEvent(16) && (toolMode == 13 || !GameCanvas.isPointerIn(194, 190, 40, 40, false) || !GameCanvas.pointerReleased)) {
                    // Key 64 steps back one slot and wraps to slot 3 of the previous page; key 4
                    // steps forward, wraps to slot 0 of the next page and is clamped on the last
                    // page; key 512 opens the item message instead.
                    if (GameCanvas.handleEvent(64)) {
                        if (activeMode > 0) {
                            prevSlot = activeMode;
                            activeMode--;
                        } else if (GameCanvas.currentPage > 1) {
                            prevSlot = activeMode;
                            activeMode = 3;
                            GameCanvas.currentPage--;
                            redraw = 1;
                        }
                    } else if (GameCanvas.handleEvent(4)) {
                        if (activeMode < 3) {
                            prevSlot = activeMode;
                            activeMode++;
                        } else if (GameCanvas.currentPage < GameCanvas.pageCount) {
                            prevSlot = activeMode;
                            activeMode = 0;
                            GameCanvas.currentPage++;
                            redraw = 1;
                        }
                        if (GameCanvas.currentPage == GameCanvas.pageCount && activeMode > maxSlot) {
                            activeMode = maxSlot;
                        }
                    } else if (GameCanvas.handleEvent(512)) {
                        GameCanvas.playTrack(11);
                        contractsDirty = true;
                        return;
                    }
                } else {
                    offerActive = false;
                    if (GameCanvas.currentPage < GameCanvas.pageCount && activeMode < 2) {
                        prevSlot = activeMode;
                        activeMode += 2;
                    } else if (GameCanvas.currentPage < GameCanvas.pageCount && activeMode >= 2) {
                        GameCanvas.currentPage++;
                        prevSlot = activeMode;
                        activeMode -= 2;
                        if (GameCanvas.currentPage == GameCanvas.pageCount && buffer.length % 4 != 0) {
                            maxSlot = buffer.length % 4 - 1;
                        } else {
                            maxSlot = 3;
                        }
                        if (activeMode > maxSlot) {
                            activeMode = maxSlot;
                        }
                        redraw = 1;
                    }
                }
            } else {
                offerActive = false;
                if (GameCanvas.currentPage == 1 && activeMode < 2) {
                    prevSlot = activeMode;
                } else if (activeMode >= 2) {
                    prevSlot = activeMode;
                    activeMode -= 2;
                } else if (GameCanvas.currentPage > 1 && activeMode < 2) {
                    GameCanvas.currentPage--;
                    prevSlot = activeMode;
                    activeMode += 2;
                    redraw = 1;
                }
            }
            // Recomputed because the branches above may have changed the page.
            if (GameCanvas.currentPage == GameCanvas.pageCount && buffer.length % 4 != 0) {
                maxSlot = buffer.length % 4 - 1;
            } else {
                maxSlot = 3;
            }
        }

        if (initStep > 0) {
            // For example, page 3 slot 1 reads buffer[8 + 1].
            selectedIndex2 = buffer[(GameCanvas.currentPage - 1 << 2) + activeMode];
        }
        if (GameCanvas.handleEvent(8448) || gameSpeed >= 0 && GameCanvas.pointerReleased) {
            redraw = 1;
        }
        // The selected cell's label strip sits at x = 110 + 105 * column and y = 49 + 75 * row;
        // slot 3 gives (215, 124).
        Painter.invalidate(120 + 105 * (activeMode % 2) - 10, 54 + 75 * (activeMode / 2) - 5, 118, 20);
        // A page change repaints everything; otherwise a slot change repaints only the old and new
        // cells, the side panel and the arrows, using prevSlot for the old cell.
        if (redraw != 0) {
            Painter.invalidate(0, 0, 320, 240);
        } else {
            if (toolMode == 13) {
                Painter.invalidate(109, 0, 102, 119);
            }
            if (prevSlot != activeMode) {
                if (GameCanvas.handleEvent(16) || GameCanvas.handleEvent(1) || GameCanvas.handleEvent(64) || GameCanvas.handleEvent(4)) {
                    Painter.invalidate(187, 34, 50, 80);
                    Painter.invalidate(187, 183, 34, 17);
                    Painter.invalidate(4, 54, 106, 173);
                    Painter.invalidate(120 + 105 * (activeMode % 2) - 10, 44 + 75 * (activeMode / 2), 118, 92);
                    Painter.invalidate(120 + 105 * (prevSlot % 2) - 10, 44 + 75 * (prevSlot / 2), 118, 92);
                }
                if (GameCanvas.handleEvent(16) || GameCanvas.isPointerIn(194, 190, 40, 40, false) && GameCanvas.pointerReleased) {
                    Painter.invalidate(187, 29, 50, 33);
                    Painter.invalidate(187, 183, 34, 17);
                }
                if (GameCanvas.handleEvent(1) || GameCanvas.isPointerIn(194, 24, 40, 40, false) && GameCanvas.pointerReleased) {
                    Painter.invalidate(187, 29, 50, 33);
                    Painter.invalidate(187, 183, 34, 17);
                }
            }
        }

        // first frame: pick the item list for the current shop
        if (initStep == 0) {
            GameCanvas.loadPainter(18);
            GameCanvas.loadPainter(19);
            GameCanvas.playTrack(5);
            // Returning from the confirmation-panel command reopens that panel, and initStep
            // becomes 4 after the increment below.
            if (previousScreen == 67108870) {
                confirmOpen = true;
                backRequested = false;
                initStep = 3;
            }
            gameSpeed = 0;
            initStep++;
            if (screenState == 67108869) {
                buffer = productIndices;
            } else {
                // lastKind keeps the last previousScreen that is not one of these command values,
                // so returning from a dialog or payment keeps the earlier list choice; lastKind
                // 256 selects extraItems.
                if (previousScreen != 67108865 && previousScreen != 67108866 && previousScreen != 67108868
                        && previousScreen != 67108870 && previousScreen != 67108864) {
                    shopPage = previousScreen;
                }
                if (shopPage == 256) {
                    buffer = coinProductIndices;
                } else {
                    buffer = specialProductIndices;
                }
            }
            if (screenState == 67108867) {
                nextState = 1003;
            } else {
                nextState = 1087;
            }
        }

        // Exit runs only when no dialog or purchase is pending; clearKeys stops the same key from
        // being handled again by the next screen.
        if (toolMode != 13 && GameCanvas.handleEvent(4096) && !backRequested && !awaitingPurchase && !busy) {
            loadOrSaveShopData(true);
            GameCanvas.resetCounters();
            if (screenState == 67108869) {
                onCommand(134);
                return;
            }
            if (screenState == 67108867) {
                onCommand(shopPage);
            }
            return;
        }

        int lowerRowTouch = -1;
        if (!buying && !contractsDirty) {
            // Two rows of two touch buttons, at y 50 and 120; lower-row hits are shifted by 2 so
            // they match the slot numbering 0 to 3.
            GameCanvas.touchedIndex = GameCanvas.pickDialogButton(110, 103, 213, 103, 50, 70);
            lowerRowTouch = GameCanvas.pickDialogButton(110, 103, 213, 103, 120, 70);
        }
        if (lowerRowTouch >= 0 || GameCanvas.touchedIndex >= 0) {
            offerActive = true;
        }
        if (lowerRowTouch >= 0) {
            GameCanvas.touchedIndex = lowerRowTouch + 2;
        }
        if (!buying && !contractsDirty && GameCanvas.touchedIndex >= 0) {
            // A tap on an empty cell of a partial last page is discarded.
            if (GameCanvas.touchedIndex + (GameCanvas.currentPage - 1 << 2) > buffer.length - 1) {
                GameCanvas.touchedIndex = -1;
            }
            // Swaps touch indices 1 and 2 (3 - 1 = 2 and 3 - 2 = 1) and keeps 0 and 3. A non-zero
            // tab adds tab * 4, so tab 1 with touch 1 gives 6.
            if (offerTimer == 0) {
                GameCanvas.selectedItem = offerTimer * 3
                        + (GameCanvas.touchedIndex != 1 && GameCanvas.touchedIndex != 2 ? GameCanvas.touchedIndex : 3 - GameCanvas.touchedIndex);
            } else {
                GameCanvas.selectedItem = offerTimer * 3 + offerTimer
                        + (GameCanvas.touchedIndex != 1 && GameCanvas.touchedIndex != 2 ? GameCanvas.touchedIndex : 3 - GameCanvas.touchedIndex);
            }
        }
        // While phase2 is 13, only the first cell accepts touch.
        if (GameCanvas.touchedIndex > 0 && toolMode == 13) {
            GameCanvas.touchedIndex = -1;
        }

        if (GameCanvas.touchedIndex >= 0 && GameCanvas.pointerReleased) {
            short price = productTable[selectedIndex2 * 3 + 2];
            int owned = countOwned(selectedIndex2);
            // Outside screens 67108869 and 67108867 a tap always uses the item; in 67108867 it is
            // used only when already owned. Item 11 is used without being granted or announced.
            if (screenState != 67108869 && (screenState != 67108867 || owned != 0)) {
                short itemId;
                applyItem(itemId = productTable[selectedIndex2 * 3]);
                if (itemId != 11) {
                    addItem(itemId, false);
                    contractsDirty = true;
                }
                return;
            }
            if (!shopBusy) {
                // On a shortfall, coin mode either resumes a pending payment or picks a pack; then
                // the dialog opens with button 0 selected.
                if (cashBase < price) {
                    if (responseReady) {
                        if (hasPendingPayment()) {
                            defaultScreen = screenState;
                            onCommand(67108868);
                            return;
                        }
                        // smallest pack that covers the price
                        for (byte index = 0; index < offerPacks.length; index++) {
                            shopSelection = (byte) (offerPacks[index] - 1);
                            if (cashBase + coinPackAmounts[shopSelection] >= price) {
                                break;
                            }
                        }
                    }
                    gameSpeed = 0;
                    backRequested = true;
                    bannerLocked = true;
                    return;
                }
                Painter.invalidate(233, 2, 53, 11);
                // Deducts the price, grants the item, switches to help text 986 and re-arms
                // buttonHeld, so another purchase needs a fresh select-then-tap.
                MenuScreen.setCoinBalance(cashBase - price);
                addItem(productTable[selectedIndex2 * 3], true);
                nextState = 986;
                inputText = "BUY_ITEM";
                promptId = productTable[selectedIndex2 * 3 + 1];
                started = true;
                Painter.invalidate(253, 0, 320, 30);
                shopBusy = true;
                if (toolMode != 0) {
                    toolMode = 0;
                }
            }
        }

        // phase2 6 moves to 13, which from the next frame limits touch to the first cell and
        // disables the lower arrow.
        if (toolMode == 6) {
            toolMode = 13;
        }
        drawMenuBackground();
        Painter.invalidate(-5, 31, 128, 180);
        GameCanvas.panels[18].drawFrame(GameCanvas.graphics, 0, 10, 38, 0, 0, 0);

        String name;
        // Side panel: name, owned count, icon and description come from the cache unless the
        // pointer is active, in which case they are refreshed from the current slot.
        if (cachedNameKey != -1 && !offerActive) {
            name = GameCanvas.getString(cachedNameKey);
        } else {
            name = GameCanvas.getString(productTable[buffer[(GameCanvas.currentPage - 1 << 2) + activeMode] * 3 + 1]);
            cachedNameKey = productTable[buffer[(GameCanvas.currentPage - 1 << 2) + activeMode] * 3 + 1];
        }
        if (name.length() > 11) {
            GameCanvas.drawLabel(GameCanvas.graphics, name, 5, 38, 97, 15, 0, 5);
        } else {
            GameCanvas.drawTextWidth(GameCanvas.graphics, name, 5, 42, 0, 1, 0);
        }

        int count;
        if (bannerIndex != -1 && !offerActive) {
            count = countOwned(bannerIndex);
        } else {
            count = countOwned(buffer[(GameCanvas.currentPage - 1 << 2) + activeMode]);
            bannerIndex = buffer[(GameCanvas.currentPage - 1 << 2) + activeMode];
        }
        String countText = new StringBuffer().append("x").append(count).toString();
        // Counts above 10 are capped in the label, for example 12 shows as "x10+".
        if (count > 10) {
            countText = "x10+";
        }
        GameCanvas.drawTextWidth(GameCanvas.graphics, countText, 85, 65, 0, 2, 0);

        byte icon;
        if (bannerTimer != -1 && !offerActive) {
            // cachedIcon holds an index into buffer, whereas cachedCount holds the item id itself.
            icon = buffer[bannerTimer];
        } else {
            icon = buffer[(GameCanvas.currentPage - 1 << 2) + activeMode];
            bannerTimer = (GameCanvas.currentPage - 1 << 2) + activeMode;
        }
        GameCanvas.panels[19].drawFrame(GameCanvas.graphics, icon, 53, 65, 0, 0, 0);

        String description;
        if (cachedNameKey != -1 && !offerActive) {
            description = GameCanvas.getString(cachedNameKey + 1);
        } else {
            description = GameCanvas.getString(productTable[buffer[(GameCanvas.currentPage - 1 << 2) + activeMode] * 3 + 1] + 1);
            cachedNameKey = productTable[buffer[(GameCanvas.currentPage - 1 << 2) + activeMode] * 3 + 1];
        }
        GameCanvas.wrapText(description, 0, 106);
        GameCanvas.drawText(description, 56, 53, 93, 8, 10, 2);

        int slotsOnPage;
        // Full pages and a last page with no remainder draw 4 cells; otherwise the last page draws
        // length % 4 cells.
        if (GameCanvas.currentPage != GameCanvas.pageCount || (slotsOnPage = buffer.length % 4) == 0) {
            slotsOnPage = 4;
        }
        int slot = 0;
        // Cells form a 2 by 2 grid with cellX = 113 + 105 * column and rowY = 54 + 75 * row; slot
        // 3 is at (218, 129).
        for (int row = 0; row < 2; row++) {
            int rowY = 54 + row * 75;
            int column = 0;
            for (; column < 2 && slot < slotsOnPage; slot++, column++) {
                int ownedCount = countOwned(buffer[(GameCanvas.currentPage - 1 << 2) + slot]);
                int cellX = 10 + column * 105 + 110 - 7;
                // The highlight frame 13 appears only after touch input, except on the last page
                // of screen 67108869 when the touch was not on the first cell.
                if (offerActive && (GameCanvas.currentPage != GameCanvas.pageCount || screenState != 67108869 || GameCanvas.touchedIndex == 0)) {
                    GameCanvas.panels[18].drawFrame(GameCanvas.graphics, slot == activeMode ? 13 : 1, cellX, rowY, 0, 0, 0);
                } else {
                    GameCanvas.panels[18].drawFrame(GameCanvas.graphics, 1, cellX, rowY, 0, 0, 0);
                }
                GameCanvas.panels[19].drawFrame(GameCanvas.graphics, 0 + buffer[(GameCanvas.currentPage - 1 << 2) + slot],
                        cellX + 65 - 14, rowY + 27 + 4, 0, 0, 0);
                // The selected cell's name scrolls, except in that same last-page case, where it
                // is cut to 11 characters like the other cells.
                if (slot == activeMode && offerActive) {
                    if (GameCanvas.currentPage == GameCanvas.pageCount && screenState == 67108869 && GameCanvas.touchedIndex != 0) {
                        String shortName;
                        if ((shortName = GameCanvas.getString(productTable[buffer[(GameCanvas.currentPage - 1 << 2) + slot] * 3 + 1])).length() > 11) {
                            shortName = shortName.substring(0, 11);
                        }
                        GameCanvas.drawTextWidth(GameCanvas.graphics, shortName, cellX - 12 + 15, rowY + 5, 0, 1, 0);
                    } else {
                        GameCanvas.drawLabel(GameCanvas.graphics,
                                GameCanvas.getString(productTable[buffer[(GameCanvas.currentPage - 1 << 2) + slot] * 3 + 1]),
                                cellX - 12 + 15, rowY + 5 - 6, 97, 15, 3, slot);
                    }
                } else {
                    String shortName;
                    if ((shortName = GameCanvas.getString(productTable[buffer[(GameCanvas.currentPage - 1 << 2) + slot] * 3 + 1])).length() > 11) {
                        shortName = shortName.substring(0, 11);
                    }
                    GameCanvas.drawTextWidth(GameCanvas.graphics, shortName, cellX - 12 + 15, rowY + 5, 0, 1, 0);
                }
                // Owned items outside screen 67108869 show text 985 in place of the price and its
                // sprite.
                if (screenState != 67108869 && ownedCount != 0) {
                    GameCanvas.drawTextWidth(GameCanvas.graphics, GameCanvas.getString(985), cellX + 82 - 34, rowY + 54, 0, 2, 0);
                } else {
                    GameCanvas.drawTextWidth(GameCanvas.graphics,
                            new StringBuffer().append("").append(productTable[buffer[(GameCanvas.currentPage - 1 << 2) + slot] * 3 + 2]).toString(),
                            cellX + 82 - 23, rowY + 54, 0, 2, 0);
                    GameCanvas.panels[18].drawFrame(GameCanvas.graphics, 24, cellX + 24, rowY + 52, 0, 0, 0);
                }
                int slotCount = countOwned(buffer[(GameCanvas.currentPage - 1 << 2) + slot]);
                String countLabel = new StringBuffer().append("x").append(slotCount).toString();
                if (slotCount > 10) {
                    countLabel = "x10+";
                }
                GameCanvas.drawTextWidth(GameCanvas.graphics, countLabel, cellX + 20, rowY + 25, 0, 2, 0);
            }
        }

        // Arrows appear only when an earlier or later page exists.
        if (GameCanvas.currentPage != 1) {
            GameCanvas.panels[2].drawFrame(GameCanvas.graphics, 23, 204, 34, 0);
        }
        if (GameCanvas.currentPage < GameCanvas.pageCount) {
            GameCanvas.panels[2].drawFrame(GameCanvas.graphics, 24, 204, 200, 0);
        }
        if (screenState == 67108867) {
            GameCanvas.panels[5].drawFrame(GameCanvas.graphics, 9, 27, 225, 0, 0, 0);
        }
        // nextState was set by the branches above, so the help line reflects this frame's action.
        MenuScreen.showHint(nextState);
    }

    /**
     * Returns false when the item is not in the inventory, true on mere presence when mask is -1,
     * and otherwise whether any bit of mask is set in that slot's flags.
     */
    private static boolean hasItemFlag(int itemId, int mask) {
        int slot;
        if ((slot = GameCanvas.getCellId(GameCanvas.emptyCode, itemId)) == -1) {
            return false;
        }
        if (mask == -1) {
            return true;
        }
        if ((GameCanvas.getCityType(slot) & mask) != 0) {
            return true;
        }
        return false;
    }

    // Owned count of an item: the short of its 3-byte group from byte 7 of the shop record.
    private static int countOwned(int slot) {
        return GameCanvas.readShort(ownedProducts, 6 + slot * 3 + 1);
    }

    // One more (bought) or one less (used) of the item, in the shop record only.
    private static void addItem(int slot, boolean increase) {
        int current = countOwned(slot);
        GameCanvas.writeShort(ownedProducts, 6 + slot * 3 + 1, (short) (increase ? ++current : --current));
    }

    // Applies the effect of a purchased item to the party or the game state.
    private static void applyItem(int action) {
        switch (action) {
            case 0:
                for (int i = 0; i < 28; i++) {
                    int slot = GameCanvas.getCellId(GameCanvas.emptyCode, i);
                    if (slot != -1) {
                        GameCanvas.setCellStat(slot, 2, 0);
                        GameCanvas.setCellStat(slot, 1, 0);
                    }
                }
                GameCanvas.loadStats();
                GameCanvas.syncProfile(true);
                return;
            case 1:
                for (int i2 = 0; i2 < 28; i2++) {
                    int slot2 = GameCanvas.getCellId(GameCanvas.emptyCode, i2);
                    if (slot2 != -1) {
                        GameCanvas.setCellStat(slot2, 4, 0);
                    }
                }
                GameCanvas.loadStats();
                GameCanvas.syncProfile(true);
                return;
            case 2:
                for (int i3 = 0; i3 < 28; i3++) {
                    int slot3 = GameCanvas.getCellId(GameCanvas.emptyCode, i3);
                    if (slot3 != -1) {
                        GameCanvas.setCellStat(slot3, 0, GameCanvas.getCellStat(slot3, 0) + 30);
                    }
                }
                GameCanvas.loadStats();
                GameCanvas.syncProfile(true);
                return;
            case 3:
                for (int i4 = 0; i4 < 28; i4++) {
                    int slot4 = GameCanvas.getCellId(GameCanvas.emptyCode, i4);
                    if (slot4 != -1) {
                        GameCanvas.setCellStat(slot4, 0, 99);
                    }
                }
                GameCanvas.loadStats();
                GameCanvas.syncProfile(true);
                return;
            case 4:
                for (int i5 = 0; i5 < 28; i5++) {
                    if (GameCanvas.getCellId(GameCanvas.emptyCode, i5) != -1) {
                        keyStates[i5] = 2;
                    }
                }
                break;
            case 5:
                for (int i6 = 0; i6 < 28; i6++) {
                    if (hasItemFlag(i6, 1)) {
                        attributeBonus[1] = (byte) (attributeBonus[1] + 15);
                        if (attributeBonus[1] > 99) {
                            attributeBonus[1] = 99;
                        }
                    }
                }
                break;
            case 6:
                attributeBonus[0] = (byte) (attributeBonus[0] + 15);
                if (attributeBonus[0] > 99) {
                    attributeBonus[0] = 99;
                    return;
                }
                return;
            case 7:
                attributeBonus[0] = (byte) (attributeBonus[0] + 30);
                if (attributeBonus[0] > 99) {
                    attributeBonus[0] = 99;
                    return;
                }
                return;
            case 8:
                for (int i7 = 0; i7 < 28; i7++) {
                    if (hasItemFlag(i7, 8192)) {
                        attributeBonus[2] = (byte) (attributeBonus[2] + 15);
                        if (attributeBonus[2] > 99) {
                            attributeBonus[2] = 99;
                        }
                    }
                }
                break;
            case 9:
                shopPage <<= 1;
                return;
            case 10:
                shopPage *= 3;
                return;
            case 11:
                shopOpen = true;
                dirtyFlags2 |= 8;
                return;
            case 12:
                for (int i8 = 0; i8 < 28; i8++) {
                    int expBase = i8 + 1;
                    if (hasItemFlag(i8, 1)) {
                        GameCanvas.adjustTable[expBase] = (byte) (GameCanvas.adjustTable[expBase] + 5);
                    }
                }
                GameCanvas.saveRecordStore(true);
                return;
            case 13:
                for (int i9 = 0; i9 < 28; i9++) {
                    int expBase2 = i9 + 1;
                    if (hasItemFlag(i9, 62)) {
                        GameCanvas.adjustTable[expBase2] = (byte) (GameCanvas.adjustTable[expBase2] + 5);
                    }
                }
                GameCanvas.saveRecordStore(true);
                return;
            case 14:
                for (int i10 = 0; i10 < 28; i10++) {
                    int expBase3 = i10 + 1;
                    if (hasItemFlag(i10, 8128)) {
                        GameCanvas.adjustTable[expBase3] = (byte) (GameCanvas.adjustTable[expBase3] + 5);
                    }
                }
                GameCanvas.saveRecordStore(true);
                return;
            case 15:
                for (int i11 = 0; i11 < 28; i11++) {
                    int expBase4 = i11 + 1;
                    if (hasItemFlag(i11, 8192)) {
                        GameCanvas.adjustTable[expBase4] = (byte) (GameCanvas.adjustTable[expBase4] + 5);
                    }
                }
                GameCanvas.saveRecordStore(true);
                return;
            case 16:
                for (int i12 = 0; i12 < 28; i12++) {
                    if (GameCanvas.getCellId(GameCanvas.emptyCode, i12) != -1) {
                        GameCanvas.adjustTable[i12 + 1] = 99;
                    }
                }
                return;
            default:
                return;
        }
    }

    private static void drawInfoScreen() {
        if (initStep == 0) {
            initStep = 1;
            GameCanvas.currentPage = 0;
        }
        if (GameCanvas.handleEvent(4096)) {
            onCommand(previousScreen);
        }
        if (GameCanvas.previousPage != GameCanvas.currentPage) {
            Painter.invalidate(8, 26, 304, 193);
        }
        drawMenuBackground();
        GameCanvas.drawPanel(8, 26, 193, 2);
        String info = "";
        for (int i = 0; i < 4; i++) {
            if (i == 0) {
                if (coinCode != null) {
                    if (coinCode.equals("http_2d")) {
                        info = new StringBuffer().append(info).append(GameCanvas.getString(1132)).toString();
                    } else {
                        info = new StringBuffer().append(info).append(GameCanvas.getString(1065)).toString();
                    }
                }
            } else {
                info = new StringBuffer().append(info).append(GameCanvas.getString(i + 1065)).toString();
            }
            info = new StringBuffer().append(info).append("^^").toString();
        }
        if (cashCode != null && !cashCode.equals("")) {
            info = new StringBuffer().append(info).append(GameCanvas.getString(1118)).append(" ").append(cashCode).toString();
        }
        drawScrollArrows(160, 114, 85, 0);
        drawPagedText(info, 18, 302, 65, 8, 13);
        if (GameCanvas.handleEvent(16)) {
            GameCanvas.previousPage = GameCanvas.currentPage;
            GameCanvas.currentPage = (GameCanvas.currentPage + 1) % pageCount;
        } else if (GameCanvas.handleEvent(1)) {
            GameCanvas.previousPage = GameCanvas.currentPage;
            GameCanvas.currentPage = (GameCanvas.currentPage - 1) % pageCount;
            if (GameCanvas.currentPage < 0) {
                GameCanvas.currentPage = pageCount - 1;
            }
        }
        GameCanvas.panels[5].drawFrame(graphics, 5, 0, 225, 0, 0, 0);
    }

    // A cancelled code entry leaves as the back key does.
    private static void resetPhase() {
        busy = false;
        confirmOpen = false;
        backRequested = false;
        onCommand(defaultScreen);
        statusText3 = "";
    }

    private static void updateCodeEntry() {
        if (initStep == 0) {
            initStep = 1;
            statusText3 = "";
            GameCanvas.scoreLeft = 0;
        }
        if (statusVisible) {
            if (statusText3.length() < 5) {
                showMessage(1134, 1, 1);
            } else {
                showMessage(1133, 1, 1);
            }
            if (isPointerIn(94, GameCanvas.buttonY, 120, 40, false) && pointerReleased) {
                statusVisible = false;
                shopBusy = true;
                statusText3 = "";
                started = true;
                return;
            }
            return;
        }
        if (awaitingPurchase) {
            if (GameCanvas.handleEvent(4194304) || GameCanvas.handleEvent(256) || (isPointerIn(94, GameCanvas.buttonY, 120, 40, false) && pointerReleased)) {
                awaitingPurchase = false;
                onCommand(defaultScreen);
            }
            if (currencyType == 2) {
                playerName = GameCanvas.replaceAll(GameCanvas.getString(1053), "KEY_COIN", formatAmount(GameLoader.roundDiv10((((moneyPackAmounts[shopScroll - 1] * GameCanvas.exchangeRates[currencyIndex]) * 10) / GameCanvas.exchangeRates[0])), true));
            } else {
                playerName = GameCanvas.replaceAll(GameCanvas.getString(1052), "KEY_CASH", new StringBuffer().append("{R").append((int) coinPackAmounts[shopScroll - 1]).append("{").toString());
            }
            showMessage(10000, 1, 100);
            return;
        }
        if (shopBusy) {
            shopBusy = false;
            dirtyFlags2 = (byte) (dirtyFlags2 | 8);
        }
        if (isPointerIn(101, 192, 150, 31, false) && pointerReleased) {
            GameCanvas.scoreLeft = 1;
        }
        if (GameCanvas.handleEvent(4096)) {
            busy = false;
            confirmOpen = false;
            backRequested = false;
            onCommand(defaultScreen);
            statusText3 = "";
            return;
        }
        if (GameCanvas.handleEvent(8192) || ((isPointerIn(101, 192, 150, 31, false) && pointerReleased) || codeLength == 7)) {
            if (GameCanvas.scoreLeft != 1 || codeLength == 7) {
                boolean validCode = false;
                if (codeLength != 7) {
                    validCode = SmsState.verify(Integer.parseInt(statusText3));
                }
                if (validCode || codeLength == 7) {
                    SmsState.confirm();
                    awaitingPurchase = true;
                    byte b = ownedProducts[0];
                    shopScroll = b;
                    helpPage = 0;
                    if (currencyType == 2) {
                        setTotalSpent(coinBase + GameLoader.roundDiv10(((moneyPackAmounts[b - 1] * GameCanvas.exchangeRates[currencyIndex]) * 10) / GameCanvas.exchangeRates[0]));
                        GameCanvas.coinsBought += GameLoader.roundDiv10(((moneyPackAmounts[b - 1] * GameCanvas.exchangeRates[currencyIndex]) * 10) / GameCanvas.exchangeRates[0]);
                    } else {
                        MenuScreen.setCoinBalance(cashBase + coinPackAmounts[b - 1]);
                    }
                    SmsState.save();
                    setSelection(0, 0);
                    GameCanvas.syncSaveSlot(true);
                    return;
                }
                statusVisible = true;
            } else {
                SmsState.cancel();
                resetPhase();
                return;
            }
        } else if (GameCanvas.handleEvent(1)) {
            GameCanvas.scoreLeft = 0;
            Painter.invalidate(66, 90, 199, 97);
        } else if (GameCanvas.handleEvent(16)) {
            GameCanvas.scoreLeft = 1;
            Painter.invalidate(66, 90, 199, 97);
        } else if (GameCanvas.handleEvent(64)) {
            if (statusText3.length() > 0) {
                statusText3 = statusText3.substring(0, statusText3.length() - 1);
            }
            Painter.invalidate(53, 65, 160, 20);
        }
        if (GameCanvas.scoreLeft == 0 && GameCanvas.idleTicks != 0) {
            int digit = findPressedKey(GameCanvas.idleTicks);
            if (digit >= 0 && digit <= 9 && statusText3.length() < 5) {
                statusText3 = new StringBuffer().append(statusText3).append(digit).toString();
                Painter.invalidate(53, 65, 160, 20);
            }
        }
        if (started) {
            Painter.invalidate(0, 0, 320, 240);
            started = false;
        }
        drawMenuBackground();
        drawMessage(1112);
        GameCanvas.drawPanel(21, 45, 142, 1);
        GameCanvas.drawDialog(22, 46, 28);
        drawTextWidth(graphics, GameCanvas.getString(1004), 160, 52, 0, 2, 3);
        if (GameCanvas.scoreLeft == 0) {
            GameCanvas.drawFrame(80, 65, 160, 20, 4079167);
            graphics.setColor(11513775);
            Painter.drawRect(graphics, 79, 64, 161, 21);
            graphics.setColor(16750899);
            Painter.drawRect(graphics, 79, 64, 161, 21);
            Painter.drawRect(graphics, 80, 65, 159, 19);
            GameCanvas.panels[5].drawFrame(graphics, 115, 108, 196, 0, 0, 0);
        }
        if (GameCanvas.scoreLeft == 1) {
            GameCanvas.panels[5].drawFrame(graphics, 115, 108, 196, 0, 0, 0);
            graphics.setColor(16750899);
            Painter.drawRect(graphics, 112, 189, 107, 21);
            Painter.drawRect(graphics, 113, 190, 105, 19);
            GameCanvas.drawFrame(80, 65, 160, 20, 4079167);
            graphics.setColor(11513775);
            Painter.drawRect(graphics, 79, 64, 161, 21);
        }
        drawTextWidth(graphics, GameCanvas.getString(1126), 160, 200, 0, 2, 0);
        Painter.invalidate(0, 0, 320, 240);
        drawKeypad(19, 82, 44, 30, 2, 5, 11, 2);
        // On-screen keypad: 0-9 append a digit, higher indices delete the last one
        if (scrollOffset2 >= 0 && statusText3.length() < 5 && scrollOffset2 < 10) {
            graphics.setColor(0);
            statusText3 = new StringBuffer().append(statusText3).append(String.valueOf(scrollOffset2)).toString();
        } else if (scrollOffset2 >= 10 && statusText3.length() > 0) {
            String code = statusText3.substring(0, statusText3.length() - 1);
            statusText3 = code;
            if (code.length() == 0) {
                dirtyFlags2 = (byte) (dirtyFlags2 | 8);
            }
        }
        GameCanvas.drawFrame(80, 65, 160, 20, 4079167);
        if (statusText3.equals("") && GameCanvas.scoreLeft == 0) {
            keyPressCount = 1;
        } else {
            keyPressCount = -1;
        }
        drawTextWidth(graphics, statusText3, 160, 70, 0, 2, 3);
    }

    private static boolean updateOptionMenu() {
        if (canExit) {
            Painter.invalidate(0, 0, 320, 240);
            drawMenuBackground();
            GameCanvas.scoreLeft = 0;
            canExit = false;
        }
        if (GameCanvas.handleEvent(1)) {
            GameCanvas.scoreLeft = 0;
            Painter.invalidate(103, 138, 142, 165);
        } else if (GameCanvas.handleEvent(16)) {
            GameCanvas.scoreLeft = 1;
            Painter.invalidate(103, 138, 142, 165);
        } else if (GameCanvas.handleEvent(256)) {
            return true;
        }
        if (isPointerIn(96, 141, 145, 27, false) && pointerReleased) {
            GameCanvas.scoreLeft = 0;
            return true;
        } else if (!isPointerIn(96, 171, 145, 27, false) || !pointerReleased) {
            GameCanvas.drawPanel(12, 45, 165, 2);
            GameCanvas.drawDialog(13, 46, 28);
            drawTextWidth(graphics, GameCanvas.getString(1127), 160, 52, 0, 2, 3);
            GameCanvas.wrapText(GameCanvas.getString(1128), 24, 288);
            GameCanvas.drawText(GameCanvas.getString(1128), 160, 438, 80, 9, 5, 2);
            Painter.invalidate(108, 143, 127, 90);
            if (GameCanvas.scoreLeft == 0) {
                GameCanvas.panels[5].drawFrame(graphics, 115, 108, 143, 0, 0, 0);
                graphics.setColor(16750899);
                GameCanvas.panels[5].drawFrame(graphics, 115, 108, 180, 0, 0, 0);
            } else {
                GameCanvas.panels[5].drawFrame(graphics, 115, 108, 143, 0, 0, 0);
                GameCanvas.panels[5].drawFrame(graphics, 115, 108, 180, 0, 0, 0);
                graphics.setColor(16750899);
            }
            drawTextWidth(graphics, GameCanvas.getString(1129), 160, 149, 0, 2, 0);
            drawTextWidth(graphics, GameCanvas.getString(1130), 160, 186, 0, 2, 0);
            return false;
        } else {
            GameCanvas.scoreLeft = 1;
            return true;
        }
    }

    /*
     * Handlers that mainGameLoop and the screen pieces call under these names. Several are the same
     * routines other pieces hold under another name: those forward to them.
     */

    // Menu background: tile 0, and tile 6 over it on the screens past 32.
    static void drawMenuBackground() {
        pathCmH();
    }

    // Background with the overlay of the given key (95 none, 0 tile 1, 100 and 110 panels).
    static void handleKeyAction(int keyCode, boolean isDisplay) {
        pathCmC(keyCode, isDisplay);
    }

    // Redraws the background behind a screen before it draws itself.
    private static void checkPendingInput() {
        pathCmWhat();
    }

    // Screen 66: one season-loading step per frame, initStep counting the steps.
    private static void drawRecords() {
        runInitStep();
    }

    // Bottom hint bar with the given text id.
    private static void drawMessage(int textId) {
        showHint(textId);
    }

    // The report pages: mode picks the labels, page the page (screens 69, 8193, 8194).
    private static void drawLeaguePage(int mode, int page) {
        drawReport(mode, page);
    }

    // Player list and detail of screen 72; team -1 lists candidateUnits.
    private static boolean updateGrid(int team) {
        return updateScreen(team);
    }

    // Screen 34: the manager profile form.
    private static void updateSelectScreen() {
        drawProfileForm();
    }

    // Screen 36: team choice and its confirm dialog.
    private static void updateInputScreen() {
        updateConfirmDialog();
    }

    /**
     * The shop and payment screens (group 0x4000000) show the credits in the top-right corner, where
     * the other screens show the date, and take the coin buttons there.
     */
    private static boolean isSlotFree(int screen) {
        return (screen & 0xFFFFFFE0) == 0x4000000;
    }

    /*
     * The billing service's offers, read once IapManager reports itself available. The stand-in
     * lists no offers of its own, so none load and the shop uses the packs the initializer defines.
     */
    private static void loadOffers(boolean refresh) {
        offerPacks = new int[0];
    }

    private static int getOfferCount() {
        return offerPacks.length;
    }

    // The four packs of coinPackAmounts, priced from the initializer's price table.
    private static void useDefaultOffers() {
        offerPacks = new int[]{1, 2, 3, 4};
        cashLabels = coinPackPrices;
    }

    // Four entries: each offer's pack name (text 1040 + pack) and its price label.
    private static void buildOfferTexts() {
        for (int i = 0; i < 4; i++) {
            rowTitles[i] = GameCanvas.getString(1040 + offerPacks[i] - 1);
            rowSubtitles[i] = cashLabels[offerPacks[i] - 1];
        }
    }

    /**
     * Whether a payment was started and not yet confirmed. Purchases here are never paid, so there
     * is none.
     */
    private static boolean hasPendingPayment() {
        return false;
    }

    private static SmsSendTask smsTask;
    private static int codeLength;

    /**
     * Polled by the shop while buying: the first poll starts the SMS send for pack shopKind, and
     * only a successful send reports true. A failed send stops buying; nothing is granted.
     */
    private static boolean processPurchase(byte[] inventory) {
        if (smsTask == null) {
            SmsState.productId = shopKind;
            SmsState.sent = false;
            SmsState.timedOut = false;
            SmsState.errorCode = 0;
            (smsTask = new SmsSendTask()).start();
            return false;
        }
        if (smsTask.isAlive()) {
            return false;
        }
        smsTask = null;
        if (SmsState.sent) {
            return true;
        }
        buying = false;
        dirtyFlags2 |= 8;
        return false;
    }

    private static void startPayment() {
        buying = true;
    }

    /**
     * Screens 8192 to 8200: the season menu (8192), the season report (8193) and the three-page
     * player report (8194).
     */
    private static void updateScreen3() {
        // On a page change outside screen 8194, the cup label is redrawn once and tabIndex
        // catches up.
        if ((initStep != tabIndex) && (screenState != 8194)) {
            Painter.invalidate(255, 18, 50, 27);

            Painter.invalidate(207, 100, 105, 17);
            GameCanvas.drawLabel(GameCanvas.graphics, GameCanvas.getString(settingsTexts[GameCanvas.lives]), 207, 96, 98, 17, 1, 3);
            tabIndex = initStep;
        }

        if ((screenState == 8192) || (screenState == 8200)) {
            handleKeyAction(95, true);
        } else if (screenState == 8193) {
            handleKeyAction(2, true);
        } else if (screenState != 8196) {
            checkPendingInput();
        }

        switch (screenState) {
            case 8192: {
                int[] ids = {77, 80, 81, 816};
                if (GameCanvas.touchedIndex < 0) {
                    selectedIndex = -1;
                }
                drawOptionList(ids, 20, 67, 45, 2);
                drawMessage(928);

                // selectedIndex moves over the four entries with wrapping; rows 0 and 1 stand in
                // the left column and rows 2 and 3 in the right one.
                selectedIndex = GameCanvas.advanceCursor(1, 16, selectedIndex, 4, true);
                if ((GameCanvas.touchedIndex = GameCanvas.pickListRow(0, 62, 150, 41, 45, 2)) < 0
                        && (GameCanvas.touchedIndex = GameCanvas.pickListRow(160, 62, 150, 41, 45, 2)) >= 0) {
                    GameCanvas.touchedIndex += 2;
                }
                if (GameCanvas.touchedIndex >= 0 && selectedIndex != GameCanvas.touchedIndex) {
                    selectedIndex = GameCanvas.touchedIndex;
                }

                if (GameCanvas.handleEvent(8448) || GameCanvas.touchedIndex >= 0 && GameCanvas.pointerReleased) {
                    switch (selectedIndex) {
                        case 0:
                            onCommand(8194);
                            break;
                        case 1:
                            syncInfoRecord(false, false);
                            onCommand(4097);
                            break;
                        case 2:
                            short points[] = new short[16];

                            // wrappedLines receives every even-indexed element of bonusBytes as text.
                            for (int i = 0; i < GameCanvas.bonusBytes.length / 2; i++) {
                                wrappedLines[i] = new StringBuffer().append(GameCanvas.bonusBytes[i << 1]).append("").toString();
                            }

                            // i + i / 3 places the nine values at 0-2, 4-6 and 8-10, leaving every
                            // fourth cell for a percentage.
                            for (int i = 0; i < 9; i++) {
                                points[i + (i / 3)] = GameCanvas.pairCounts[i];
                            }

                            for (int i = 0; i < lineBuffer.length; i++) {
                                // The fourth cell of each row is the first value's share of the
                                // row: 6, 3, 1 gives 600 / 10 = 60%; a zero sum shows 0%.
                                if ((i % 4) == 3) {
                                    int value4 = points[i - 3] + points[i - 2] + points[i - 1];
                                    if (value4 == 0) {
                                        lineBuffer[i] = "0%";
                                    } else {
                                        lineBuffer[i] = new StringBuffer()
                                                .append((points[i - 3] * 100) / value4).append("%")
                                                .toString();
                                    }
                                } else if (i >= 12 && i <= 14) {
                                    // Cells 12 to 14 hold the column totals of the three rows
                                    // above.
                                    points[i] = (short) (points[i - 4] + points[i - 8] + points[i - 12]);
                                    lineBuffer[i] = new StringBuffer().append(points[i]).append("").toString();
                                } else {
                                    lineBuffer[i] = new StringBuffer().append(points[i]).append("").toString();
                                }
                            }

                            onCommand(4100);
                            break;
                        case 3:
                            onCommand(8193);
                            break;

                    }
                } else if (GameCanvas.handleEvent(4096)) {
                    onCommand(134);
                    GameCanvas.buildGrid(GameCanvas.levelA, true, false);
                    GameCanvas.decodeBlock(GameCanvas.curMonth, GameCanvas.levelA, false, false);
                    GameCanvas.setSlot(GameCanvas.dialogState % 8, false, GameCanvas.curMonth, 0, -1);
                    GameCanvas.findValueIndex(32, GameCanvas.boardCells);
                }
                break;
            }
            case 8193:
                drawLeaguePage(1, 1);

                if (GameCanvas.handleEvent(4096)) {
                    onCommand(8192);
                }
                break;
            case 8194:
                // Page 0 shows report (1, 3), page 1 (0, 0) and page 2 (0, 2).
                drawLeaguePage((initStep == 0) ? 1 : 0, (initStep == 1) ? 0 : ((initStep == 0) ? 3 : 2));
                initStep = GameCanvas.advanceCursor(64, 4, initStep, 2, true);
                drawMessage(929);

                if (GameCanvas.handleEvent(4096)) {
                    onCommand(8192);

                    return;
                }
                break;
            case 8195:

                return;

            case 8199:

                return;

            default:
                break;
        }
    }

    /**
     * Screen 16384, the options opened from the season hub: rows 0 and 1 are actions (a save with a
     * notice, and save and quit), rows 2 to 4 the settings of screen 39. busy, confirmOpen and
     * backRequested are its three dialogs, checked in that order.
     */
    private static void updateOptionsScreen() {
        if ((screenState == 16384) && ((soundMode != leftSoftkey) || (GameCanvas.levelIndex != lastSettingValue))) {
            Painter.invalidate(0, 0, 320, 240);
            leftSoftkey = soundMode;
            lastSettingValue = GameCanvas.levelIndex;
        }
        if (hintMode != rightSoftkey) {
            Painter.invalidate(54, 217, 212, 30);
            rightSoftkey = hintMode;
        }

        handleKeyAction(95, true);

        switch (screenState) {
            case 16384:
                // The two action rows use hint 933; the value rows 2 to 4 use hint 870.
                showHint(selectedIndex < 2 ? 933 : 870);
                // busy is a two-stage dialog driven by optionsStep: the question at stage 0, then
                // the notice shown at stage 1.
                if (busy) {
                    if (optionsStep == 0) {
                        showMessage(330, 3, 2);
                        if ((GameCanvas.touchedIndex = GameCanvas.pickDialogButton(193, 120, 14, 120, GameCanvas.buttonY, 40)) >= 0 && dialogChoice != GameCanvas.touchedIndex) {
                            dialogChoice = GameCanvas.touchedIndex;
                        }
                        if (GameCanvas.handleEvent(256) || GameCanvas.touchedIndex >= 0 && GameCanvas.pointerReleased) {
                            // Choice 0 acts by row: row 0 moves to stage 1, and row 1 saves the
                            // records and goes to screen 136. Any other dialogChoice closes the dialog.
                            if (dialogChoice == 0) {
                                if (selectedIndex == 0) {
                                    optionsStep = 1;
                                } else if (selectedIndex == 1) {
                                    MenuScreen.saveAllRecords(false);
                                    onCommand(136);

                                }
                            }
                            else {
                                busy = false;
                                dirtyFlags3 |= 8;
                            }
                        }
                    }
                    else {
                        // Stage 1 shows its notice for one frame and hands over to the
                        // backRequested dialog, with optionsSavePending set so that it saves once.
                        showMessage(740, 1, 99);


                        backRequested = true;
                        busy = false;
                        optionsSavePending = true;
                    } break;
                }
                // Exit dialog: choices 0 and 1 both start the teardown (gameActive with initStep
                // 0), but only dialogChoice 0 sets focusIndex so that the teardown saves the records.
                if (confirmOpen) {
                    MenuScreen.drawMessageBox(917, 0, -1, 4);
                    if ((GameCanvas.touchedIndex = GameCanvas.pickDialogButton(193, 120, 14, 120, GameCanvas.buttonY, 40)) >= 0 && dialogChoice != GameCanvas.touchedIndex) {
                        dialogChoice = GameCanvas.touchedIndex;
                    }
                    if (GameCanvas.handleEvent(256) || GameCanvas.touchedIndex >= 0 && GameCanvas.pointerReleased) {
                        GameCanvas.stateTimer = 0;
                        GameCanvas.forceRedraw = true;
                        if ((dialogChoice == 0) || (dialogChoice == 1)) {
                            initStep = 0;
                            gameActive = true;
                            if (dialogChoice == 0) focusIndex = true;
                        } else {
                            dirtyFlags3 |= 8;
                            confirmOpen = false;
                        }
                    } break;
                }
                if (backRequested) {
                    // optionsSavePending makes saveAllRecords(true) run only on the first frame of
                    // this notice.
                    if (optionsSavePending) {
                        MenuScreen.saveAllRecords(true);
                        optionsSavePending = false;
                    }
                    showMessage(741, 1, 1);
                    if (GameCanvas.handleEvent(256) || GameCanvas.isPointerIn(94, GameCanvas.buttonY, 120, 40, false) && GameCanvas.pointerReleased) {
                        // Resetting optionsStep to 0 makes the next opening of busy start again at
                        // the question.
                        if (optionsStep != 0) {
                            optionsStep = 0;
                            backRequested = false;
                            dirtyFlags3 |= 8;
                        }
                    } break;
                }
                // Rows are drawn 30 pixels apart from y 46; rows 2 to 4 are the rows of screen 39,
                // moved up by 60.
                MenuScreen.drawMenuButton(GameCanvas.getString(322), 93, 41, selectedIndex == 0);
                MenuScreen.drawMenuButton(GameCanvas.getString(323), 93, 71, selectedIndex == 1);
                MenuScreen.drawEntry(GameCanvas.getString(324), GameCanvas.getString(daysInMonth[soundMode]), 67, 106, 75, selectedIndex == 2, selectedIndex == 2);
                MenuScreen.drawEntry(new StringBuffer().append(GameCanvas.getString(326)).append(" ").toString(), GameCanvas.getString(GameCanvas.levelTextIds[GameCanvas.levelIndex]), 67, 136, 75,
                        selectedIndex == 3, selectedIndex == 3);
                MenuScreen.drawEntry(new StringBuffer().append(GameCanvas.getString(842)).append(" ").toString(), GameCanvas.getString(13 + hintMode), 67, 166, 75, selectedIndex == 4,
                        selectedIndex == 4);

                // The row returned by stepCursor decides what the same frame's keys adjust. Row 3
                // steps the setting with a count of 3, row 4 steps hintMode with a count of 2, and
                // row 2 toggles sound while key 68 is held.
                selectedIndex = GameCanvas.advanceCursor(1, 16, selectedIndex, 5, true);
                if ((GameCanvas.touchedIndex = GameCanvas.pickListRow(47, 38, 222, 22, 30, 5)) >= 0 && selectedIndex != GameCanvas.touchedIndex) {
                    selectedIndex = GameCanvas.touchedIndex;
                }
                if (selectedIndex == 3) {
                    int newSetting = GameCanvas.advanceCursor(64, 4, GameCanvas.levelIndex, 3, true);
                    if (GameCanvas.isPointerIn(160, 131, 100, 20, false) && GameCanvas.pointerReleased) {
                        if (newSetting < 2) {
                            newSetting++;
                        } else {
                            newSetting = 0;
                        }
                    }
                    GameCanvas.rescaleLayout(newSetting);
                } else if (selectedIndex == 4) {
                    hintMode = GameCanvas.advanceCursor(64, 4, hintMode, 2, true);
                    if (GameCanvas.isPointerIn(160, 161, 100, 20, false) && GameCanvas.pointerReleased) {
                        if (hintMode <= 0) {
                            hintMode++;
                        } else {
                            hintMode = 0;
                        }
                    }
                } else if (selectedIndex == 2 && (GameCanvas.isFlagSet(68) || GameCanvas.isPointerIn(165, 97, 100, 20, false) && GameCanvas.pointerReleased)) {
                    // soundMode follows the sound screenState, 0 for on and 3 for off.
                    soundMode = (GameCanvas.soundEnabled = !GameCanvas.soundEnabled) ? 0 : 3;
                    try {
                        if (GameCanvas.soundEnabled) {
                            GameCanvas.playTrack(8);
                        } else if (GameCanvas.currentTrack >= 0 && GameCanvas.player.getState() == 400) {
                            GameCanvas.stopTrack();
                        }
                    } catch (Exception e) {}
                }

                // Rows 0 and 1 open the two-stage dialog with dialogChoice 0 and 1 preselected.
                if ((selectedIndex < 2) && (GameCanvas.handleEvent(256) || GameCanvas.touchedIndex >= 0 && GameCanvas.pointerReleased)) {
                    switch (selectedIndex) {
                        case 0:
                            dialogChoice = 0;

                            busy = true;
                            break;
                        case 1:
                            dialogChoice = 1;
                            busy = true;
                            break;
                    } break;
                }
                // The back key leaves the options for screen 134.
                if (GameCanvas.handleEvent(4096)) {
                    onCommand(134);
                }

                break;
        }
    }

    private static int optionsStep;
    private static boolean optionsSavePending;
    private static int lastSettingValue;

    /**
     * Screen 73 (and the offer screens 1048584 and 1048589): the bid for the player currentItem, a
     * yearly amount typed in and a contract length of one to five years. Its dialogs are the offer
     * confirmation (confirmOpen), the leave notice (busy) and the budget notice (statusVisible).
     */
    private static void updateDateScreen() {
        GameCanvas.dirty = true;
        int ownWage = 0;
        if (GameCanvas.getOwnerId(scrollY) == GameCanvas.emptyCode) {
            ownWage = GameCanvas.getTileValue(scrollY, -1) * 12;
        }
        Painter.invalidate(163, 90, 150, 21);
        checkPendingInput();
        drawMessage(264);
        GameCanvas.drawPanel(12, 49, 135, 2);
        GameCanvas.drawTextWidth(GameCanvas.graphics, GameCanvas.getCellName(scrollY), 160, 57, 0, 2, 1);
        GameCanvas.drawTextWidth(GameCanvas.graphics, GameCanvas.getString(560), 20, 70, 0, 1, 0);
        GameCanvas.drawTextWidth(GameCanvas.graphics, GameCanvas.formatAmount(GameCanvas.getItemValue(GameCanvas.emptyCode) * 12, false), 300, 70, 0, 4, 1);
        GameCanvas.drawTextWidth(GameCanvas.graphics, GameCanvas.getString(561), 20, 81, 0, 1, 0);
        int wage = GameCanvas.getTileValue(scrollY, -1);
        if (GameCanvas.getOwnerId(scrollY) >= 65535) {
            wage = 0;
        }
        GameCanvas.drawTextWidth(GameCanvas.graphics, GameCanvas.getString(470), 20, 92, 0, 1, 0);
        GameCanvas.drawTextWidth(GameCanvas.graphics, GameCanvas.formatAmount(wage * 12, false), 300, 92, 0, 4, 1);
        GameCanvas.drawTextWidth(GameCanvas.graphics, GameCanvas.getString(562), 20, 103, 0, 1, 0);
        GameCanvas.drawTextWidth(GameCanvas.graphics, GameCanvas.getString(470), 20, 114, 0, 1, 0);
        if (pendingPrice == 88888) {
            GameCanvas.drawLabel(GameCanvas.graphics, GameCanvas.getString(565), 163, 108, 150, 18, 3, 9);
        } else {
            GameCanvas.drawTextWidth(GameCanvas.graphics, GameCanvas.formatAmount(pendingPrice * 12, false), 300, 114, 0, 4, 1);
        }
        GameCanvas.graphics.setColor(16777215);
        if (!confirmOpen && !busy) {
            GameCanvas.drawTextWidth(GameCanvas.graphics, GameCanvas.getString(419), 20, 130, 0, 1, 0);
        }
        drawEntry(GameCanvas.getString(563), GameCanvas.inputBuffer.length() == 0 ? GameCanvas.formatAmount(0, false) : GameCanvas.formatAmount(Integer.parseInt(GameCanvas.inputBuffer.toString()), false), 20, 141, 280,
                bidRow == 0, bidRow == 0);
        drawEntry(GameCanvas.getString(564),
                new StringBuffer().append(String.valueOf(pendingProduct + 1)).append(" ").append(GameCanvas.getString(pendingProduct > 0 ? 421 : 420))
                .toString(), 20, 168, 250, bidRow == 1, bidRow == 1);
        int affordable = 1;
        if (GameCanvas.inputBuffer.length() > 0) {
            // The bid is affordable if a year of budget plus the player's own wage covers it.
            affordable = GameCanvas.getItemValue(GameCanvas.emptyCode) * 12 + ownWage >= Integer.parseInt(GameCanvas.inputBuffer.toString()) ? 1 : 0;
        }
        if (confirmOpen) {
            showMessage(566, -1, 2);
            GameCanvas.drawTextWidth(GameCanvas.graphics, GameCanvas.formatMoney(bidUnits * 12 + bidRemainder), 160, 147, 0, 2, 1);
            GameCanvas.inputActive = false;
            if ((GameCanvas.touchedIndex = GameCanvas.pickDialogButton(193, 120, 14, 120, GameCanvas.buttonY, 40)) >= 0 && gameSpeed != GameCanvas.touchedIndex) {
                gameSpeed = GameCanvas.touchedIndex;
            }
            if (GameCanvas.handleEvent(256) || GameCanvas.touchedIndex >= 0 && GameCanvas.pointerReleased) {
                if (gameSpeed == 0) {
                    currentRecord[20] = 0;
                    GameCanvas.inputBuffer.setLength(0);
                    GameCanvas.inputFull = true;
                    if (screenState == 131074) {
                        if (affordable == 0) {
                            MenuScreen.dispatchDefault(23, scrollY, bidUnits, pendingProduct + 1, -1);
                        } else {
                            MenuScreen.dispatchDefault(7, scrollY, bidUnits, pendingProduct + 1, -1);
                        }
                        GameCanvas.resultIndex = 5;
                        itemChanged = true;
                        onCommand(131075);
                        return;
                    }
                    byte offerStage = -1;
                    int offerFee = -1;
                    if (currentRecord != null && currentRecord[0] <= 6) {
                        offerStage = currentRecord[10];
                        if (scrollY == GameCanvas.readShort(currentRecord, 3)) {
                            offerFee = GameCanvas.readInt(currentRecord, 5);
                        }
                        if (scrollY >= GameCanvas.suitCount) {
                            offerFee = -1;
                        }
                    }
                    if (affordable == 0) {
                        MenuScreen.dispatchWithOffsets(23, scrollY, bidUnits, pendingProduct + 1, -1, offerStage, offerFee, -1, -1, -1);
                    } else {
                        if (offerFee == -1) {
                            GameCanvas.setPlayerFlags(scrollY, (GameCanvas.getPlayerFlags(scrollY) & 0xf | 0x10) & 0x7f);
                        }
                        MenuScreen.dispatchWithOffsets(3, scrollY, bidUnits, pendingProduct + 1, -1, offerStage, offerFee, -1, -1, -1);
                    }
                    GameCanvas.resultIndex = 5;
                    itemChanged = true;
                    int back;
                    if (previousScreen == 1031) {
                        back = 1031;
                    } else {
                        back = 1030;
                    }
                    if (previousScreen != 1048586) {
                        defaultScreen = back;
                    }
                    onCommand(131075);
                    return;
                }
                confirmOpen = false;
                Painter.invalidate(0, 0, 320, 240);
            }
            return;
        }
        if (busy) {
            showMessage(474, -1, 2);
            GameCanvas.inputFull = true;
            GameCanvas.inputActive = false;
            if ((GameCanvas.touchedIndex = GameCanvas.pickDialogButton(193, 120, 14, 120, GameCanvas.buttonY, 40)) >= 0 && gameSpeed != GameCanvas.touchedIndex) {
                gameSpeed = GameCanvas.touchedIndex;
            }
            if (GameCanvas.handleEvent(8448) || GameCanvas.touchedIndex >= 0 && GameCanvas.pointerReleased) {
                if (gameSpeed == 0) {
                    onCommand(previousScreen);
                    return;
                }
                busy = false;
                Painter.invalidate(0, 0, 320, 240);
            }
            return;
        }
        if (statusVisible) {
            showMessage(734, -1, 1);
            if (GameCanvas.handleEvent(8448) || GameCanvas.isPointerIn(94, GameCanvas.buttonY, 120, 40, false) && GameCanvas.pointerReleased) {
                dirtyFlags3 |= 8;
                statusVisible = false;
            }
            return;
        }
        if (GameCanvas.isPointerIn(20, 136, 280, 22, false) && GameCanvas.pointerReleased) {
            bidRow = 0;
        } else if (GameCanvas.isPointerIn(20, 163, 280, 22, false) && GameCanvas.pointerReleased) {
            bidRow = 1;
        }
        if (bidRow == 0) {
            GameCanvas.maxInputValue = GameCanvas.getItemValue(GameCanvas.emptyCode) * 12;
            if (GameCanvas.getOwnerId(scrollY) == GameCanvas.emptyCode) {
                int extraWage = GameCanvas.getTileValue(scrollY, -1);
                GameCanvas.maxInputValue += extraWage * 12;
            }
            updateTextInput(false);
        } else if (bidRow == 1) {
            int previousYears = pendingProduct;
            pendingProduct = GameCanvas.advanceCursor(64, 4, pendingProduct, 5, true);
            if (previousYears != pendingProduct) {
                int player;
                int toTeam;
                int fromTeam;
                if (screenState != 131074 && screenState != 73) {
                    if (screenState != 1048584 && currentRecord != null && currentRecord[0] > 0 && currentRecord[0] <= 6) {
                        player = GameCanvas.readShort(currentRecord, 3);
                        fromTeam = GameCanvas.readShort(currentRecord, 1) & 0xffff;
                        toTeam = GameCanvas.readShort(currentRecord, 23) & 0xffff;
                    } else {
                        toTeam = GameCanvas.getOwnerId(player = scrollY);
                        fromTeam = GameCanvas.emptyCode;
                    }
                } else {
                    player = scrollY;
                    fromTeam = toTeam = GameCanvas.emptyCode;
                }
                int score = 60 - evaluateUnitFit(player, toTeam, fromTeam, pendingProduct + 1);
                int price = GameCanvas.getBaseValue2(player);
                if (score > 40) {
                    pendingPrice = 88888;
                } else if (score >= 30) {
                    pendingPrice = (100 + (score - 30) * 100 / 10) * price / 100;
                } else if (score >= 0) {
                    pendingPrice = (25 + score * 75 / 30) * price / 100;
                } else {
                    pendingPrice = price * 25 / 100;
                }
            }
        }
        bidRow = GameCanvas.advanceCursor(1, 16, bidRow, 2, true);
        if (GameCanvas.handleEvent(8448)) {
            if (GameCanvas.inputBuffer.length() > 0) {
                // The bid is split into twelve monthly units plus a remainder.
                bidUnits = Integer.parseInt(GameCanvas.inputBuffer.toString()) / 12;
                bidRemainder = Integer.parseInt(GameCanvas.inputBuffer.toString()) % 12;
            } else {
                bidUnits = 0;
            }
            if (screenState == 73) {
                MenuScreen.dispatchDefault(7, scrollY, bidUnits, pendingProduct + 1, -1);
                GameCanvas.resultIndex = 5;
                itemChanged = true;
                onCommand(74);
                return;
            }
            confirmOpen = true;
            return;
        }
        if (GameCanvas.handleEvent(4096)) {
            if (screenState == 131074) {
                if (!KeyInput.isInputBlocked()) {
                    onCommand(131072);
                    return;
                }
            } else {
                if (screenState == 1048584 || screenState == 1048589) {
                    busy = true;
                    return;
                }
                popupId = 0;
                onCommand(72);
            }
        }
    }

    private static int bidRow;
    private static int bidUnits;
    private static int bidRemainder;

    // shop balance (setCash and setCoinBalance callers); callers store it (loadOrSaveShopData / persistRecord)
    static void setCoinBalance(int amount) {
        GameCanvas.writeInt(ownedProducts, 2, amount);
        MenuScreen.cashBase = amount;
    }

    // The 61-byte shop record in store "rfm_shop": cash at byte 2, item counts from byte 7. An
    // empty store gets a record holding 25 cash.
    static void loadOrSaveShopData(boolean save) {
        try {
            RecordStore store = RecordStore.openRecordStore("rfm_shop", true);
            if (save) {
                if (store.getNumRecords() == 0) {
                    setCoinBalance(25);
                    store.addRecord(ownedProducts, 0, 61);
                }
                store.setRecord(1, ownedProducts, 0, 61);
            } else if (store.getNumRecords() > 0) {
                store.getRecord(1, ownedProducts, 0);
                cashBase = GameCanvas.readInt(ownedProducts, 2);
            } else {
                setCoinBalance(25);
                store.addRecord(ownedProducts, 0, 61);
            }
            store.closeRecordStore();
        } catch (Exception e) {
        }
    }

    // The shop record's first two bytes: pack kind and currency type.
    static void setSelection(int kind, int currency) {
        ownedProducts[0] = (byte) kind;
        ownedProducts[1] = (byte) currency;
    }

    // money pack bought in the code entry screen (currencyType 2)
    static void setTotalSpent(int amount) {
        MenuScreen.coinBase = amount;
    }

    // Loads or saves every store, as build B's ScreenFlow.saveAllRecords. A missing record is created from the current buffer.
    // Doubts: B clears its playAnim flag first when loading (P twin not identified, left out);
    // B's Actions.syncProfile(false, save) ("minfo" record) has no P member yet (syncInfoRecord, see uresult_02.tsv).
    static void saveAllRecords(boolean save) {
        GameCanvas.resetStage(save, 1);
        GameCanvas.resetStage(save, 2);
        MenuScreen.syncRecords(save);
        GameCanvas.syncSaveSlot(save);
        if (GameCanvas.ctData == null) {
            GameCanvas.ctData = new byte[4608];
        }
        try {
            RecordStore store;
            if ((store = RecordStore.openRecordStore("ct", true)).getNumRecords() > 0) {
                if (!save) {
                    store.getRecord(1, GameCanvas.ctData, 0);
                } else {
                    store.setRecord(1, GameCanvas.ctData, 0, GameCanvas.ctData.length);
                }
            } else {
                store.addRecord(GameCanvas.ctData, 0, GameCanvas.ctData.length);
            }
            store.closeRecordStore();
        } catch (Exception ex) {}
        try {
            RecordStore store;
            if ((store = RecordStore.openRecordStore(GameCanvas.campaignSaveName, true)).getNumRecords() > 0) {
                if (!save) {
                    store.getRecord(1, GameCanvas.dataBlock, 0);
                } else {
                    store.setRecord(1, GameCanvas.dataBlock, 0, GameCanvas.dataBlock.length);
                }
            } else {
                store.addRecord(GameCanvas.dataBlock, 0, GameCanvas.dataBlock.length);
            }
            store.closeRecordStore();
        } catch (Exception ex) {}
        try {
            RecordStore store;
            if ((store = RecordStore.openRecordStore("otherCupLeagueData", true)).getNumRecords() > 0) {
                if (!save) {
                    store.getRecord(1, GameCanvas.cupLeagueData, 0);
                } else {
                    store.setRecord(1, GameCanvas.cupLeagueData, 0, GameCanvas.cupLeagueData.length);
                }
            } else {
                store.addRecord(GameCanvas.cupLeagueData, 0, GameCanvas.cupLeagueData.length);
            }
            store.closeRecordStore();
        } catch (Exception ex) {}
        MenuScreen.saveOrLoadRecords(save);
    }
}
