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
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

// Game screen: hand scoring, the tile and result panels, slot loading,
// and the key-sequence and lock checks.
public class GameCanvas extends Canvas implements Runnable
{
    static Graphics graphics;
    private static int cursorRow;
    private static boolean paused2;
    public static boolean midiEnabled = false;
    public static boolean lost = false;
    private static int fadeCounter = 0;
    /**
     * Indexed by slot number (0 to 12) in loadSlot; with a few slots, drawResultPanel also uses it
     * to get the row count of a level.
     */
    static int[]groupSizes = new int[13];
    static byte[]buffer;
    /**
     * Up to six key codes gathered by recordKeyPress; -1 marks an empty place.
     */
    static short[]queue = new short[10];
    static int[][]cellValues;
    public static Painter[] panels;
    public static long elapsedTime;
    protected static int difficulty;
    protected static int scrollOffset;
    public static boolean dirty;
    protected static byte[][]cardRankTable;
    /**
     * Per-tile score rows. Byte 0 is a stat from readStatByte and byte 1 is points. Bytes 2 to 4
     * count results, bytes 5 and 6 are read as one short tie-break key, and byte 7 is shown as an
     * unsigned count.
     */
    protected static byte[]cellBytes;
    /**
     * Bracket entries as tile indices. Entries 0 to 15 hold the first round, filled in pairs (2p,
     * 2p+1); later rounds start at the indices given by frameOffsets.
     */
    protected static byte[]frameOffsets;
    static short[]levelWeights;
    protected static short[]cellCodes;
    protected static int phase;
    protected static int currentCard;
    protected static byte[]workBuffer;
    protected static byte[]tableK;
    protected static int logPos;
    protected static int cellCount;
    protected static boolean hasSelection;
    protected static int eventFlagsExtra;
    public static byte gridWidth;
    public static byte columnCount;
    protected static int levelA;
    protected static int levelB;
    public static byte fieldSize;
    public static int clock;
    public static int boardMode;
    public static int rowsLeft;
    public static int difficulty2;
    public static int lastCount;
    /**
     * Per-tile fixture code: -1 means no fixture. The low six bits give the opponent's tile index,
     * and bit 6 set means this tile is the away side.
     */
    public static byte[]cellFlags;
    public static byte[]cellFlags2;
    public static byte currentCode;
    public static boolean canMatch;
    public static boolean newGame;
    public static byte savedSlot;
    public static short dirtyMask;
    public static byte[]accentColors;
    static int mode;
    private static boolean pendingReset;
    public static boolean flagZ;
    public static boolean finalRound;
    public static short[]resultX;
    public static short[]resultY;
    public static byte[]moveLog;
    public static int linkedTile;
    public static byte[]pathBytes;
    private static int animFrames;
    private static int animX;
    private static int animStep;
    private static int animWidth;
    private static int animHeight;
    private static int[]labelKeys;
    public static String message;
    public static int activeBoard;
    protected static byte[]cachedBytes;
    public static boolean cheatsEnabled;
    public static boolean hardMode;
    public static boolean gameOver2;
    public static boolean useDialogA;
    public static byte[]saveHeader;
    /**
     * Save records of 292 bytes per slot, laid out as loadSlot reads them.
     */
    public static byte[]cardFlags;
    public static byte[]inventory;
    public static boolean scoringEnabled;
    private static long lastKeyTime;
    private static int keyCount;
    private static int[]lockSeqA;
    private static int[]lockSeqB;
    private static int[]keySequence;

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
        if (level > 6 || level < 0) {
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

    public static void scaleByMonth(final int action) {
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
        else if (GameCanvas.difficulty2 == 3 && (GameCanvas.hasSelection || GameCanvas.flagZ)) {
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
            GameCanvas.animFrames = 3;
            GameCanvas.animX = 184;
        }
        else {
            GameCanvas.animFrames = 5;
            GameCanvas.animStep = 22;
            GameCanvas.animX = 162;
        }
        try {
            // The panel shows 4 rows unless it is type 1, or type 2 with rowsLeft at most 2. In
            // those cases the row count comes from groupSizes for levelA or levelB, depending on
            // useDialogA.
            final int rows = (panelType != 1 && (panelType != 2 || GameCanvas.rowsLeft > 2)) ? 4 : GameCanvas.groupSizes[GameCanvas.useDialogA ? GameCanvas.levelA : GameCanvas.levelB];
            GameCanvas.dirty = true;
            if (GameState.currentScreen == 3 && GameState.screenStep == 0 && GameState.buildVariant != 4194304) {
                Controller.handleEvent(263);
            }
            final byte[] items = GameState.rankingOrder(rows, GameCanvas.activeBoard);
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
            final int wide = (GameState.buildVariant == 137 && (GameCanvas.mode == 1 || GameCanvas.mode == 2)) ? 1 : 0;
            int unused = 0;
            // The visible window is 10 rows on the wide layout and 6 otherwise. The arrow checks
            // use this window, while the row loop below picks its window from offset.
            final int visibleRows = (wide != 0) ? 10 : 6;
            if (rows != 4) {
                // 1: arrow up, 2: arrow down, 3: both
                int arrows = 0;
                final int arrowWidth = GameCanvas.panels[2].frameWidth();
                // The up arrow shows once scrollOffset is past visibleRows - 1, and the down arrow
                // shows while rows remain below the window.
                if (GameCanvas.scrollOffset > visibleRows - 1) {
                    ++arrows;
                }
                if (GameCanvas.scrollOffset < rows - visibleRows) {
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
                        GameCanvas.panels[2].drawSprite(GameCanvas.graphics, 30, arrowX, 116, 0);
                        break;
                    }
                    case 2: {
                        GameCanvas.panels[2].drawSprite(GameCanvas.graphics, 31, arrowX, 285, 0);
                        break;
                    }
                    case 3: {
                        GameCanvas.panels[2].drawSprite(GameCanvas.graphics, 30, arrowX, 116, 0);
                        GameCanvas.panels[2].drawSprite(GameCanvas.graphics, 31, arrowX, 285, 0);
                        break;
                    }
                }
            }
            else if (panelType == 3) {
                GameState.drawBubble(117, 75 - ((rows > 4) ? 32 : 0) - ((offset > 0) ? 7 : -50), (measureWidth(GameCanvas.message, 0) >> 1) + 10, 1);
            }
            GameCanvas.graphics.setColor(0);
            for (int i = 0; i < 7; ++i) {
                // Seven column headers, 23 pixels apart from x 75; the sixth is moved 2 pixels
                // left.
                drawTextWidth(GameCanvas.graphics, getString(GameCanvas.labelKeys[i]), 75 + i * 23 - ((i == 5) ? 2 : 0), 122 - offset, 0, 2, 1);
            }
            // Keeps a type-1 list on difficulty 1 from scrolling past its last four rows.
            if (panelType == 1 && clampScroll && GameCanvas.difficulty == 1 && GameCanvas.scrollOffset > rows - 4) {
                GameCanvas.scrollOffset = rows - 4;
            }
            GameCanvas.graphics.setColor(0);
            for (int i = 0; i < GameCanvas.animFrames; ++i) {
                Painter.drawLine(GameCanvas.graphics, GameCanvas.animHeight + 1, GameCanvas.animX + i * GameCanvas.animStep, GameCanvas.animWidth + GameCanvas.animHeight, GameCanvas.animX + i * GameCanvas.animStep);
            }
            // For long lists, draws a full window or only the rows left. For example, 20 rows with
            // a 10-row window at scrollOffset 14 draws 6 rows.
            for (int j = 0; j < ((rows > 4) ? ((((offset > 0) ? 10 : 6) + GameCanvas.scrollOffset > rows) ? (rows - GameCanvas.scrollOffset) : ((offset > 0) ? 10 : 6)) : 4); ++j) {
                final int rowY = 140 + j * 22 + 3 - offset;
                // Each board's tiles are a contiguous block of rows entries, so activeBoard * rows
                // plus the ranked index from rankingOrder picks the tile.
                drawCard(GameCanvas.graphics, GameCanvas.cellCodes[GameCanvas.activeBoard * rows + items[j + GameCanvas.scrollOffset]], 16, rowY - 3);
                final StringBuffer sb2 = new StringBuffer();
                drawTextWidth(GameCanvas.graphics, sb2.append("").append(j + 1 + GameCanvas.scrollOffset).toString(), 75, rowY, 0, 2, 0);
                final StringBuffer sb3 = new StringBuffer();
                drawTextWidth(GameCanvas.graphics, sb3.append("").append(getItemName(GameCanvas.cellCodes[GameCanvas.activeBoard * rows + items[j + GameCanvas.scrollOffset]])).toString(), 34, rowY, 0, 1, 0);
                // Columns 2 to 4 of the score row, the result counts, are shown 23 pixels apart.
                for (int i = 1; i < 4; ++i) {
                    final StringBuffer sb4 = new StringBuffer();
                    drawTextWidth(GameCanvas.graphics, sb4.append("").append(GameCanvas.cardRankTable[GameCanvas.activeBoard * rows + items[j + GameCanvas.scrollOffset]][i + 1]).toString(), 75 + i * 23, rowY, 0, 2, 0);
                }
                final StringBuffer sb5 = new StringBuffer();
                // Byte 7 and the points byte are masked with 0xFF, so values above 127 show as
                // positive numbers.
                drawTextWidth(GameCanvas.graphics, sb5.append("").append(GameCanvas.cardRankTable[GameCanvas.activeBoard * rows + items[j + GameCanvas.scrollOffset]][7] & 0xFF).toString(), 167, rowY, 0, 2, 0);
                final short short1 = readShort(GameCanvas.cardRankTable[GameCanvas.activeBoard * rows + items[j + GameCanvas.scrollOffset]], 5);
                final StringBuffer sb6 = new StringBuffer();
                drawTextWidth(GameCanvas.graphics, sb6.append("").append(short1).toString(), 190, rowY, 0, 2, 0);
                final StringBuffer sb7 = new StringBuffer();
                drawTextWidth(GameCanvas.graphics, sb7.append("").append(GameCanvas.cardRankTable[GameCanvas.activeBoard * rows + items[j + GameCanvas.scrollOffset]][1] & 0xFF).toString(), 213, rowY, 0, 2, 0);
            }
        }
        catch (Exception ex) {}
    }

    protected static void drawTileGrid(final boolean showAll, final short[] names, final int stage) {
        final boolean noNames = names == null;
        int top = 125;
        // On every variant except 4194304 a title is drawn and the grid starts at y 80 instead of
        // y 125.
        if (GameState.buildVariant != 4194304) {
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
            if (!showAll && (noNames || !Board.isRevealed(names[GameCanvas.cellBytes[i]]))) {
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
            if (!showAll && (noNames || !Board.isRevealed(names[GameCanvas.cellBytes[i + 8]]))) {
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
        if (4194304 == GameState.buildVariant) {
            // On variant 4194304 the trophy frame comes from styleIndex instead of boardMode.
            frame = GameState.styleIndex - 13 + 61;
        }
        GameCanvas.panels[2].drawSpriteTransformed(GameCanvas.graphics, frame, 108, trophyY, 0, 0, 0);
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
            Board.startMode(competition);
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
            Board.startMode(competition);
        }
        else {
            Board.resumeMode(competition);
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
                Board.openSlot(slot);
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
                Board.openSlot(slot);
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
            Painter.setRepaintRegion(0, 0, 60, 22);
            drawFrame(0, 0, 60, 22, 4539717);
            drawTextWidth(GameCanvas.graphics, getString(232), 2, 5, 0, 1, 3);
        }
    }

    public static void completeLockChallenge() {
        if (GameCanvas.scoringEnabled && matchesSequence(GameCanvas.lockSeqA)) {
            // Clearing scoringEnabled also stops both sequence checks and the hint box from
            // running again.
            GameCanvas.scoringEnabled = false;
            GameState.flags |= 0x8;
            GameCanvas.lost = false;
            GameCanvas.midiEnabled = false;
        }
    }

    public static void rewardSequence() {
        if (GameCanvas.scoringEnabled && matchesSequence(GameCanvas.lockSeqB)) {
            // scoringEnabled is left set, so entering lockSeqB again adds another 10000 to clock.
            GameCanvas.clock += 10000;
            GameState.flags |= 0x8;
        }
    }
}
