/*
 * Persists three record stores (a level grid, a small profile, and a large save slot) and rebuilds
 * the code-word tables when a save is reset. Each sync method opens its store and allocates the
 * shared cachedBytes buffer at the exact record size. A save packs static fields into that buffer
 * and overwrites record 1. A load recreates the store if record 1 has the wrong size, seeds a
 * fresh record from reset defaults when none exists, and otherwise unpacks the bytes back into the
 * same static fields. decodeBlock and copyBlockBuffer separately turn 8-byte code entries into
 * (kind, value) cell pairs and move 64-byte blocks between workBuffer and blockStore.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.rms.RecordStore;

// Game canvas: saves and loads the record stores and builds the code tables
public class GameCanvas extends Canvas implements Runnable {
    private static int[] blockTypes = {0, 1, 3};
    private static int cursorRow;
    static int cardCount;
    /**
     * Indexed by group number 0..12; buildCodeWords draws group g's random codes as baseValues[g]
     * plus an offset in 0..groupSizes[g]-1.
     */
    static int[] baseValues = new int[13];
    static int[] groupSizes = new int[13];
    static byte[] buffer;
    private static int[] hitBoxes;
    /**
     * Rows of 28 shorts, serialized row-major at 2 bytes per cell; the 14560-byte level record
     * holds exactly 260 such rows (260 * 28 * 2).
     */
    static short[][] grid;
    static short[] cellFlags3;
    static int[] cellOrder;
    static short[] queue = new short[10];
    static short[] recentTagged = new short[10];
    protected static boolean bonusEnabled;
    public static int lastScore;
    public static int curMonth;
    public static int currentYear;
    public static byte[] gameDataA;
    public static byte[] gameDataB;
    protected static int currentCard;
    protected static int tokenCount;
    protected static byte[] workBuffer;
    protected static short[] moveScores;
    static final byte[] lineGaps;
    static byte[] margins;
    static byte[] footerBytes;
    public static byte[] bitmapData;
    private static byte[] codeTable;
    private static byte[] deltaTable;
    private static byte[] offsetTable;
    static final byte[] palette;
    /**
     * Read as three entries per group index n (layoutTable[n * 3 + value]), giving the token-count
     * threshold for each of slot A, B and C.
     */
    static final byte[] layoutTable;
    public static short[] branchBounds;
    public static byte[] tailBytes;
    public static short emptyCode;
    public static short[] rowValuesA;
    public static short[] flagSlots;
    public static short[] rankSlots;
    protected static int levelA;
    public static String saveSlotName;
    public static String pageSaveName;
    public static String label;
    public static byte roundStep;
    public static short[] savedRows;
    /**
     * Holds 160 entries: eight rows of 16 codes at 0..127, filled per group by buildCodeWords,
     * then an 8-row by 4-column table at 128..159 stored as row * 4 + column.
     */
    public static short[] codeWords;
    /**
     * resetSaveData seeds index 128 with a code that buildCodeWords keeps out of its 32-entry
     * table except at slot 128 itself.
     */
    public static short[] codeLengths;
    public static short[] pairCounts;
    public static byte[] bonusBytes;
    public static byte fieldSize;
    public static short cursorPos;
    public static int roundCount;
    public static int lives;
    public static int moveCount;
    public static int baseHp;
    public static int bestTime;
    public static int panelWidth;
    public static int balance;
    public static int clock;
    public static byte[] hintBuffer;
    public static boolean soundEnabled;
    public static short overrideFlag;
    /**
     * Allocated on first use as 4608 bytes, which is 72 blocks of 64 bytes addressed by block
     * index shifted left by 6.
     */
    public static byte[] blockStore;
    /**
     * decodeBlock fills this with eight (kind, value) pairs: kind at even index 2i, value at odd
     * index 2i + 1.
     */
    public static byte[] cellFlags;
    /**
     * Set from offsetTable by decodeBlock and then changed while that block's cells are decoded,
     * so later cells in the same block see the updated value.
     */
    public static byte currentCode;
    public static boolean slotFilledA;
    public static boolean slotFilledB;
    public static boolean slotFilledC;
    public static boolean canMatch;
    public static boolean newGame;
    public static boolean extraFlag;
    static int dialogState;
    public static short[] slotFlags;
    public static boolean gameOver;
    public static boolean soundEffects;
    public static byte[] accentColors;
    private static boolean paused;
    public static short[] resultX;
    public static short[] resultY;
    public static byte[] moveLog;
    public static int randomSeed;
    /**
     * Scratch buffer shared by all three sync methods; each one allocates it at its own record
     * size and clears it to null after closing the store, so only one sync can use it at a time.
     */
    protected static byte[] cachedBytes;
    public static boolean cheatsEnabled;
    public static boolean hardMode;
    public static boolean gameOver2;
    public static byte[] inventory;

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
        try {
            RecordStore recordStore = RecordStore.openRecordStore(GameCanvas.saveSlotName, true);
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
                    Board.unpackSaveData();
                }
            }
            // Runs after both save and load, while the store is still open and cachedBytes still
            // holds the record.
            saveState(true);
            GameCanvas.cachedBytes = null;
            recordStore.closeRecordStore();
        }
        catch (Exception ex) {}
    }

    public static void packSaveData() {
        // curMonth is shifted up three bits, and dialogState plus an inverted startFlag are added
        // into the low bits; for example curMonth 2, dialogState 0 and startFlag false give 16 + 0
        // + 1 = 17.
        GameCanvas.cachedBytes[0] = (byte) ((GameCanvas.curMonth << 3) + GameCanvas.dialogState + (GameState.startFlag ? 0 : 1));
        GameCanvas.cachedBytes[1] = (byte) GameCanvas.levelA;
        GameCanvas.cachedBytes[2] = (byte) GameCanvas.currentCard;
        GameCanvas.cachedBytes[3] = GameCanvas.roundStep;
        writeShort(GameCanvas.cachedBytes, 4, GameCanvas.emptyCode);
        GameCanvas.cachedBytes[6] = (byte) (GameCanvas.soundEffects ? 1 : 0);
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
        // Copies tailBytes at its full length, so that length must not reach into the resultX area
        // that starts at 1403.
        System.arraycopy(GameCanvas.tailBytes, 0, GameCanvas.cachedBytes, 1398, GameCanvas.tailBytes.length);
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
            GameCanvas.cachedBytes[1471] = (byte) GameCanvas.rankSlots[b5];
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
        GameCanvas.cachedBytes[2321] = (byte) GameState.activeSlot;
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
        GameCanvas.cachedBytes[2393] = (byte) GameState.stageId;
        GameCanvas.cachedBytes[2394] = (byte) (GameState.extraOption ? 1 : 0);
        GameCanvas.cachedBytes[2395] = (byte) (GameState.mainOption ? 1 : 0);
        GameCanvas.cachedBytes[2396] = (byte) GameState.progress;
        writeInt(GameCanvas.cachedBytes, 2405, GameCanvas.panelWidth);
        // Stores time elapsed since GameState.timeBase rather than the raw clock value.
        writeInt(GameCanvas.cachedBytes, 2409, GameCanvas.clock - GameState.timeBase);
        for (byte b13 = 0; b13 < 3; ++b13) {
            GameCanvas.cachedBytes[b13 + 2417] = GameCanvas.accentColors[b13];
        }
        // Some offsets are written out of ascending order; each write sets only its own bytes, so
        // the later writes simply fill the gaps.
        GameCanvas.cachedBytes[2421] = (byte) GameState.stageId;
        GameCanvas.cachedBytes[2420] = (byte) (GameCanvas.bonusEnabled ? 0 : 1);
        writeInt(GameCanvas.cachedBytes, 2290, bestTime);
        GameCanvas.cachedBytes[2378] = GameState.markerByte;
        writeInt(GameCanvas.cachedBytes, 2370, GameState.recordValue);
        writeInt(GameCanvas.cachedBytes, 2374, GameState.recordExtra);
    }

    /**
     * Restores every save-slot field to its starting value and regenerates the code tables;
     * syncSaveSlot packs the result immediately afterwards.
     */
    public static void resetSaveData() {
        GameCanvas.emptyCode = -1;
        GameState.startFlag = true;
        GameCanvas.curMonth = 0;
        GameCanvas.dialogState = 0;
        GameCanvas.currentYear = 2012;
        GameCanvas.soundEffects = false;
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
        GameState.extraOption = false;
        GameState.mainOption = true;
        GameState.progress = 0;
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
        Board.arrangeCodes(array4, array3, array6, array7, array5, 5, 2);
        Board.arrangeCodes(array4, array3, array6, array7, array5, 8, 7);
        Board.arrangeCodes(array4, array3, array6, array7, array5, 16, 7);
        Board.arrangeCodes(array4, array3, array6, array7, array5, 24, 7);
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
}
