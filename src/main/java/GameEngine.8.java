/*
 * Picks commentary phrases after a game action. applyAction clears actionFlags and aiLookup, then
 * sets numbered flags from the action code and the current standings, wrapping each check in
 * CursorHistory undo calls. It then matches each aiLookup row against the pattern rows of
 * scoreTable and passes each chosen phrase index to Game.addComment. getPhraseText decodes a
 * phrase's text from the same table. setUnitIndex switches the measuring unit, either at once or
 * by deferring the first request and rescaling distance fields shared with Game on the next.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.rms.RecordStore;

public class GameEngine extends Canvas implements Runnable {
    public static long time;
    private static boolean paused;
    private static int frameCount;
    static RecordStore recordStore = null;
    static int firstCount;
    static int secondCount;
    /**
     * Indexed by depth; counters[depth] is both the argument to Game.getRanking and the entry
     * count that applyAction subtracts from when it indexes the ranking and bufT.
     */
    static int[] counters = new int[13];
    private static byte[] slotOrder = { 0, 1, 2, 3, 4, 5, 6, 7 };
    /**
     * Rows indexed by entry number; column 1 is always read as an unsigned byte (& 0xff) and
     * compared between currentEntry, rivalIndex and ranked entries.
     */
    protected static byte[][] cellTable2;
    protected static int currentEntry;
    public static short emptySlot;
    protected static int depth;
    public static int selectedIndex;
    public static int bonusBase;
    public static int balance;
    public static int scaledValue;
    public static int baseOffset;
    public static int counterU;
    /**
     * Indexed by rowCount and rowCount - 1, so the previous row's value is read next to the
     * current one; values are compared with 3 and with counters[depth] - 1.
     */
    public static byte[] bufT;
    public static int playMode;
    public static int rowCount;
    public static int mode;
    private static int pendingIndex;
    private static boolean soundOn;
    public static int rivalIndex;
    private static int queuedValue;
    /**
     * Cleared at the start of every applyAction call; each index set to 1 marks one condition
     * found for the current action.
     */
    public static byte[] actionFlags;
    public static int aiIndex;
    public static int aiTableIndex;
    public static byte[][] aiLookup;
    /**
     * Flat table of 54 pattern rows of rowSize bytes each, followed by text bytes. Within a row,
     * bytes 0 to columnOffset - 3 are the pattern, columnOffset - 2 is a category value,
     * columnOffset - 1 a mode filter, then a 16-bit text offset and an 8-bit text length.
     */
    public static byte[] scoreTable;
    private static int rowSize;
    private static int columnOffset;
    public static int unitIndex;
    public static short[] unitScales;
    /**
     * -1 means no unit change is waiting; any other value is the unit that the next setUnitIndex
     * call switches to.
     */
    private static int pendingUnit;

    /**
     * Derives flags for one action, then turns the lookup rows into phrase choices. Each nested
     * check calls peekUndo before setting flags and recordPosition after, and every pushUndo
     * within a case has a matching popUndo, so adding or moving a check must keep these calls
     * paired. Arguments other than action, slot and ai are only forwarded to Game.addComment. slot
     * and ai may be overwritten before forwarding.
     */
    public static void applyAction(int action, int a, int b, int c, int d, int slot, int g, int h, int cellState, int ai) {
        aiTableIndex = aiIndex = 0;

        // Reset all the flags in the actionFlags array
        for (int i = 0; i < actionFlags.length; i++) {
            actionFlags[i] = 0;
        }

        // Reset all entries in the aiLookup table
        for (int i = 0; i < GameEngine.aiLookup.length; i++) {
            for (int j = 0; j < GameEngine.aiLookup[i].length; j++) {
                GameEngine.aiLookup[i][j] = 0;
            }
        }

        // True only for an odd depth below 10: depth 3 gives true, while depth 4 or 11 gives
        // false. The result chooses oddOrder or evenOrder. A selectedIndex of 0 or less reads
        // position 0, otherwise position selectedIndex - 1, so selectedIndex 3 reads element 2.
        boolean addPrefix = (depth & 1) != 0 && depth < 10;
        // The ranking is read at indices 0, 2, counters[depth] - 3 and counters[depth] - 4. The
        // tenth-row checks therefore need at least four ranked entries, or an index goes negative.
        byte[] triplets = Game.getRanking(counters[depth], 0);
        byte selectedSlot = addPrefix
                ? Game.oddOrder[selectedIndex > 0 ? selectedIndex - 1 : 0]
                : Game.evenOrder[selectedIndex > 0 ? selectedIndex - 1 : 0];
        int rival = GameEngine.rivalIndex;
        byte bestCell = 0, aiCell = 0;

        // Only action 110 fills these. When the current player is emptySlot, bestCell takes
        // scores[0][0] and aiCell takes scores[1][0]. Otherwise the two are swapped. For every
        // other action both stay 0.
        if (action == 110) {
            bestCell = (byte) (Game.currentPlayer == emptySlot ? Game.scores[0][0] : Game.scores[1][0]);
            aiCell = (byte) (Game.currentPlayer != emptySlot ? Game.scores[0][0] : Game.scores[1][0]);
        }

        // Example: minor 4, major 7, baseOffset 5 and endMark - startMark = 6 give 4 + 2*12 + 6 =
        // 34. leftLevel is then 84, and 34 < 42 marks the state urgent. Only action 119 reads the
        // result.
        int aiCalc = getMinorUnits(emptySlot) + (getMajorUnits(emptySlot) - baseOffset) * 12
                + (Game.endMark - Game.startMark);
        int leftLevel = getMajorUnits(emptySlot) * 12;
        boolean aiIsUrgent = aiCalc < leftLevel >> 1 || aiCalc < counterU >> 1;

        switch (action) {
            case 109 -> {
                actionFlags[0] = 1;
                CursorHistory.pushUndo();

                // Runs on rows 5, 10, 15 and so on, never on row 0. Flags 7 and 5 are set when the
                // current entry's column-1 value is below the rival's.
                if (rowCount % 5 == 0 && rowCount > 0) {
                    CursorHistory.peekUndo();
                    if ((cellTable2[currentEntry][1] & 0xff) < (cellTable2[rival][1] & 0xff)) {
                        actionFlags[7] = 1;
                        actionFlags[5] = 1;
                        CursorHistory.pushUndo();
                        CursorHistory.popUndo();
                    }
                }

                // Every tenth row also tests whether ranked entries sit 1 or 2 points from the
                // current entry. The paired > 0 and < 3 bounds allow only those two gaps: 12
                // against 10 passes, 13 against 10 fails.
                if (rowCount % 10 == 0 && rowCount > 0) {
                    CursorHistory.peekUndo();
                    actionFlags[5] = 1;
                    CursorHistory.pushUndo();

                    if ((cellTable2[currentEntry][1] & 0xff)
                            - (cellTable2[triplets[counters[depth] - 3]][1] & 0xff) < 3
                            && (cellTable2[currentEntry][1] & 0xff)
                            - (cellTable2[triplets[counters[depth] - 3]][1] & 0xff) > 0
                            && rowCount % 10 == 0 && rowCount > 0) {
                        CursorHistory.peekUndo();
                        actionFlags[15] = 1;
                        CursorHistory.recordPosition();
                    }
                    // Flag 14 is set when the entry ranked first, third or at selectedSlot leads
                    // the current entry by 1 or 2. selectedSlot is used only when selectedIndex is
                    // not -1 and selectedSlot is not -1.
                    if (((cellTable2[triplets[0]][1] & 0xff) - (cellTable2[currentEntry][1] & 0xff) < 3
                            && (cellTable2[triplets[0]][1] & 0xff) - (cellTable2[currentEntry][1] & 0xff) > 0
                            || (cellTable2[triplets[2]][1] & 0xff) - (cellTable2[currentEntry][1] & 0xff) < 3
                            && (cellTable2[triplets[2]][1] & 0xff) - (cellTable2[currentEntry][1] & 0xff) > 0
                            || selectedIndex != -1 && selectedSlot != -1
                            && (cellTable2[triplets[selectedSlot]][1] & 0xff)
                            - (cellTable2[currentEntry][1] & 0xff) < 3
                            && (cellTable2[triplets[selectedSlot]][1] & 0xff)
                            - (cellTable2[currentEntry][1] & 0xff) > 0)
                            && rowCount % 10 == 0 && rowCount > 0) {
                        CursorHistory.peekUndo();
                        actionFlags[14] = 1;
                        CursorHistory.recordPosition();
                    }

                    if ((cellTable2[currentEntry][1] & 0xff)
                            - (cellTable2[triplets[counters[depth] - 4]][1] & 0xff) < 3
                            && (cellTable2[currentEntry][1] & 0xff)
                            - (cellTable2[triplets[counters[depth] - 3]][1] & 0xff) > 0
                            && rowCount % 10 == 0 && rowCount > 0) {
                        CursorHistory.peekUndo();
                        actionFlags[5] = 1;
                        actionFlags[13] = 1;
                        CursorHistory.recordPosition();
                    }
                    CursorHistory.popUndo();
                }
                CursorHistory.popUndo();
            }
            // Splits on the score comparison: ahead (bestCell > aiCell), level, or behind. Each
            // branch sets flag 5 plus its own flag 2, 4 or 3.
            case 110 -> {
                actionFlags[1] = 1;
                CursorHistory.pushUndo();

                // Rows ending in 9 (9, 19, ...) in playMode 1 with bufT below 3 set flag 8,
                // whatever the scores.
                if (bufT[rowCount] < 3 && rowCount % 10 == 9 && playMode == 1) {
                    CursorHistory.peekUndo();
                    actionFlags[8] = 1;
                    CursorHistory.recordPosition();
                }
                // Example: bestCell 3 and aiCell 1 enter here. A gap of 2 fails the > 2 test but
                // passes < 3, giving flag 39, and aiCell == 1 adds flag 49. These two gap tests
                // split every lead: a gap of 3 or more gives 38, and 1 or 2 gives 39.
                if (bestCell > aiCell) {
                    CursorHistory.peekUndo();
                    actionFlags[2] = 1;
                    actionFlags[5] = 1;
                    CursorHistory.pushUndo();

                    // The rowCount >= 3 test keeps rowCount - 1 a valid index.
                    if (rowCount > 1 && bufT[rowCount - 1] >= 3 && bufT[rowCount] < 3 && rowCount >= 3) {
                        actionFlags[8] = 1;
                        CursorHistory.recordPosition();
                    }
                    // Example: counters[depth] 8, previous bufT 5 and current bufT 3 give gaps of
                    // 2 (< 3) then 4 (>= 3), so flag 11 is set on a row ending in 9.
                    if (rowCount > 1 && counters[depth] - 1 - bufT[rowCount - 1] < 3
                            && counters[depth] - 1 - bufT[rowCount] >= 3 && rowCount % 10 == 9) {
                        CursorHistory.peekUndo();
                        actionFlags[11] = 1;
                        CursorHistory.recordPosition();
                    }
                    if (aiCell == 1) {
                        CursorHistory.peekUndo();
                        actionFlags[49] = 1;
                        CursorHistory.recordPosition();
                    }
                    if (bestCell - aiCell > 2) {
                        CursorHistory.peekUndo();
                        actionFlags[38] = 1;
                        if (aiCell == 1) {
                            actionFlags[49] = 1;
                        }
                        CursorHistory.recordPosition();
                    }
                    if (bestCell - aiCell < 3) {
                        CursorHistory.peekUndo();
                        actionFlags[39] = 1;
                        CursorHistory.pushUndo();
                        // A 1-0 score adds flag 40 inside the close-lead level.
                        if (bestCell == 1 && aiCell == 0) {
                            CursorHistory.peekUndo();
                            actionFlags[40] = 1;
                            CursorHistory.recordPosition();
                        }
                        CursorHistory.popUndo();
                    }
                    // Example: counters[depth] 6 gives (6 - 1) << 1 = 10, which matches only
                    // rowCount 9. bufT must then not exceed selectedSlot, unless selectedSlot is
                    // -1.
                    if (playMode == 1 && (counters[depth] - 1) << 1 == rowCount + 1
                            && (selectedSlot == -1 || selectedSlot != -1 && bufT[rowCount] <= selectedSlot)) {
                        CursorHistory.peekUndo();
                        actionFlags[58] = 1;
                        CursorHistory.recordPosition();
                    }

                    CursorHistory.popUndo();
                } else if (bestCell == aiCell) {
                    CursorHistory.peekUndo();
                    actionFlags[4] = 1;
                    actionFlags[5] = 1;
                    CursorHistory.pushUndo();
                    if ((cellTable2[currentEntry][1] & 0xff) < (cellTable2[rival][1] & 0xff) && rowCount % 10 == 9) {
                        CursorHistory.peekUndo();
                        actionFlags[7] = 1;
                        CursorHistory.recordPosition();
                    }
                    if ((cellTable2[triplets[2]][1] & 0xff) - (cellTable2[currentEntry][1] & 0xff) > 0
                            && (cellTable2[triplets[2]][1] & 0xff) - (cellTable2[currentEntry][1] & 0xff) < 3
                            && rowCount >= 3 && rowCount % 10 == 9) {
                        CursorHistory.peekUndo();
                        actionFlags[14] = 1;
                        CursorHistory.recordPosition();
                    }
                    // Flag 12 marks an unchanged bufT value between the previous row and this one.
                    if (rowCount > 1 && bufT[rowCount] == bufT[rowCount - 1] && rowCount % 10 == 9 && rowCount % 10 == 9) {
                        CursorHistory.peekUndo();
                        actionFlags[12] = 1;
                        CursorHistory.recordPosition();
                    }
                    // Example: counters[depth] 8 and bufT 5 give 8 - 1 - 5 = 2, below 4, so flag 9
                    // is set from row 3 on.
                    if (counters[depth] - 1 - bufT[rowCount] < 4 && rowCount >= 3) {
                        CursorHistory.peekUndo();
                        actionFlags[9] = 1;
                        CursorHistory.recordPosition();
                    }

                    CursorHistory.popUndo();
                } else if (bestCell < aiCell) {

                    CursorHistory.peekUndo();

                    actionFlags[3] = 1;
                    actionFlags[5] = 1;
                    CursorHistory.pushUndo();

                    if (counters[depth] - 1 - bufT[rowCount] < 4 && rowCount >= 3) {
                        CursorHistory.peekUndo();
                        actionFlags[9] = 1;
                        CursorHistory.recordPosition();
                    }

                    // Example: bestCell 2 and aiCell 3 trail by 1, giving flag 39. Their sum of 5
                    // exceeds 4, adding flag 41.
                    if (aiCell - bestCell < 2) {
                        CursorHistory.peekUndo();
                        actionFlags[39] = 1;
                        if (bestCell + aiCell > 4) {
                            actionFlags[41] = 1;
                        }
                        CursorHistory.recordPosition();
                    }
                    if (bestCell < 2) {
                        CursorHistory.peekUndo();
                        actionFlags[45] = 1;
                        CursorHistory.recordPosition();
                    }
                    if (aiCell == 1) {
                        CursorHistory.peekUndo();
                        actionFlags[49] = 1;
                        CursorHistory.recordPosition();
                    }
                    if ((cellTable2[currentEntry][1] & 0xff) < (cellTable2[rival][1] & 0xff)) {
                        CursorHistory.peekUndo();
                        actionFlags[7] = 1;
                        CursorHistory.recordPosition();
                    }
                    // Flag 10 marks bufT rising from 0 or less on the previous row to above 0.
                    if (rowCount > 1 && bufT[rowCount - 1] <= 0 && bufT[rowCount] > 0 && rowCount % 10 == 9) {
                        CursorHistory.peekUndo();
                        actionFlags[10] = 1;
                        CursorHistory.recordPosition();
                    }

                    CursorHistory.popUndo();
                }
                CursorHistory.popUndo();
            }

            case 113 -> {
                actionFlags[20] = 1;
                actionFlags[24] = 1;
                actionFlags[16] = 1;
                actionFlags[5] = 1;
                // ai 0 adds flag 25 and ai 2 adds flag 26. Resetting ai to -1 means the addComment
                // calls below receive -1 for this action.
                if (ai != -1) {
                    if (ai == 0) {
                        actionFlags[25] = 1;
                    } else if (ai == 2) {
                        actionFlags[26] = 1;
                    }
                    ai = -1;
                }
                CursorHistory.recordPosition();
            }
            // Actions 116 and 117 set the same flags except 51 and 52.
            case 116 -> {
                actionFlags[16] = 1;
                actionFlags[5] = 1;
                actionFlags[21] = 1;
                actionFlags[24] = 1;
                actionFlags[51] = 1;
                CursorHistory.recordPosition();
            }
            case 117 -> {
                actionFlags[16] = 1;
                actionFlags[5] = 1;
                actionFlags[21] = 1;
                actionFlags[24] = 1;
                actionFlags[52] = 1;
                CursorHistory.recordPosition();
            }
            // When the state is not urgent, no flags are set for this action.
            case 119 -> {
                if (aiIsUrgent) {
                    actionFlags[23] = 1;
                    actionFlags[24] = 1;
                    actionFlags[56] = 1;
                    CursorHistory.recordPosition();
                }
            }
            case 115 -> {
                actionFlags[22] = 1;
                actionFlags[24] = 1;
                actionFlags[16] = 1;
                CursorHistory.recordPosition();
            }
            // Other action codes set no flags, but the lookup rows are still matched below.
            default -> {
            }
        }

        // Match each lookup row against the 54 patterns of the score table
        byte[][] highlights = GameEngine.aiLookup;
        // Holds at most one (pattern, category) pair per lookup row, filled with -1, so no more
        // than 10 rows may match. safePos holds the extra matches of the row being scanned.
        int[][] wrapped = new int[10][2];
        int[][] safePos = new int[10][2];

        for (int n = 0; n < wrapped.length; n++) {
            for (int m = 0; m < wrapped[n].length; m++) {
                wrapped[n][m] = -1;
            }
        }

        int count = 0;
        for (int i2 = 0; i2 < highlights.length; i2++) {
            boolean matched = false;
            int count3 = 0;
            for (int pos = 0; pos < 54; pos++) {
                int index2 = pos * rowSize;
                // Mode filter byte: 1 always applies, 2 only in mode 1, 3 in any mode but 5, 4 in
                // modes 2 and 3. Any other value never applies.
                if (scoreTable[index2 + columnOffset - 1] == 1
                        || scoreTable[index2 + columnOffset - 1] == 2 && mode == 1
                        || scoreTable[index2 + columnOffset - 1] == 3 && mode != 5
                        || scoreTable[index2 + columnOffset - 1] == 4 && (mode == 2 || mode == 3)) {
                    // The loop only advances while bytes are equal. Reaching j2 == columnOffset -
                    // 3 therefore means bytes 0 to columnOffset - 3 all matched; with columnOffset
                    // 6 that is bytes 0 to 3.
                    for (int j2 = 0; j2 < columnOffset - 2 && highlights[i2][j2] == scoreTable[index2 + j2]; j2++) {
                        if (j2 == columnOffset - 3) {
                            // The first matching pattern of a row is stored directly. Later
                            // matches of the same row become alternatives.
                            if (!matched) {
                                wrapped[count][0] = pos;
                                wrapped[count][1] = scoreTable[index2 + columnOffset - 2];
                                matched = true;
                                count++;
                            } else {
                                safePos[count3][0] = pos;
                                safePos[count3][1] = scoreTable[index2 + columnOffset - 2];
                                count3++;
                            }
                        }
                    }
                }
            }

            // If there are alternatives, pick one at random; 0 keeps the first match
            int which;
            // count3 is non-zero only after a first match, so count - 1 is valid here. A result k
            // other than 0 replaces the stored pair with alternative k - 1.
            if (count3 != 0 && (which = randomRange(0, count3)) != 0) {
                wrapped[count - 1][0] = safePos[which - 1][0];
                wrapped[count - 1][1] = safePos[which - 1][1];
            }
        }

        // Trims the table to the count pairs actually filled, dropping the -1 padding.
        int[][] highlightPositions = new int[count][2];
        System.arraycopy(wrapped, 0, highlightPositions, 0, highlightPositions.length);

        int[][] newBoardPositions = highlightPositions;
        boolean hasOne = false, hasFive = false;
        boolean[] hasGeneratedInside = {false, false, false, false};
        int times = 0;

        for (int x = 0; x < newBoardPositions.length; x++) {
            // For action 110, slot is forced to -1, and categories 1 and 5 are passed on at most
            // once each.
            if (action == 110) {
                slot = -1;
                if (newBoardPositions[x][1] == 1) {
                    if (hasOne) {
                        continue;
                    }
                    hasOne = true;
                } else if (newBoardPositions[x][1] == 5) {
                    if (hasFive) {
                        continue;
                    }
                    hasFive = true;
                }

                if (newBoardPositions[x][1] == 2) {
                    // keep stepping until a slot that hasn't been assigned is found
                    for (slot = (byte) randomRange(0, 3); hasGeneratedInside[slot] && times < 4; slot = (slot + 1) % 4) {
                    }
                    times++;
                    hasGeneratedInside[slot] = true;
                }
            }

            // Each pair's pattern number is the phrase index, and its category goes last. Other
            // actions pass slot through unchanged.
            Game.addComment(action, newBoardPositions[x][0], a, b, c, d, -1, slot,
                    g, h, cellState, ai, newBoardPositions[x][1]);
        }
    }

    /**
     * Reads an unsigned 16-bit offset and an 8-bit length from the phrase's row. The text starts
     * after the 54 pattern rows: with rowSize 8 and offset 20 it begins at byte 452. Any exception
     * while decoding yields an empty string.
     */
    public static String getPhraseText(int index) {
        int offset = readShort(scoreTable, index * rowSize + columnOffset) & 0xffff;
        int length = scoreTable[index * rowSize + columnOffset + 2] & 0xff;
        try {
            // The text data follows the 54 pattern rows
            return decodeString(scoreTable, offset + rowSize * 54, length);
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * A repeat of the current unit with nothing pending does nothing. When (Game.state & ~0x1f) is
     * 32, meaning state 32 to 63, the unit switches with no rescaling. Otherwise the first call
     * only records the unit. The next call rescales every distance to the recorded unit and
     * ignores its own argument.
     */
    public static void setUnitIndex(int unitIndex) {
        if (unitIndex == GameEngine.unitIndex && GameEngine.pendingUnit == -1) {
            return;
        }
        if ((Game.state & ~0x1f) == 32) {
            GameEngine.unitIndex = unitIndex;
            return;
        }
        if (GameEngine.pendingUnit == -1) {
            GameEngine.pendingUnit = unitIndex;
            return;
        }
        int pendingUnit = GameEngine.pendingUnit;
        GameEngine.pendingUnit = -1;
        for (int i = 0; i < firstCount; i++) {}
        for (int i = 0; i < secondCount; i++) {}
        // Rescale the stored distances from the current unit to the pending one
        bonusBase = MathUtil.roundScaled(bonusBase * unitScales[pendingUnit] * 10 / unitScales[GameEngine.unitIndex]);
        balance = MathUtil.roundScaled(balance * unitScales[pendingUnit] * 10 / unitScales[GameEngine.unitIndex]);
        scaledValue = MathUtil.roundScaled(scaledValue * unitScales[pendingUnit] * 10 / unitScales[GameEngine.unitIndex]);
        counterU = MathUtil.roundScaled(counterU * unitScales[pendingUnit] * 10 / unitScales[GameEngine.unitIndex]);
        Game.targetDistance = MathUtil.roundScaled(Game.targetDistance * unitScales[pendingUnit] * 10 / unitScales[GameEngine.unitIndex]);
        Game.endMark = MathUtil.roundScaled(Game.endMark * unitScales[pendingUnit] * 10 / unitScales[GameEngine.unitIndex]);
        Game.startMark = MathUtil.roundScaled(Game.startMark * unitScales[pendingUnit] * 10 / unitScales[GameEngine.unitIndex]);
        Game.markDistance = MathUtil.roundScaled(Game.markDistance * unitScales[pendingUnit] * 10 / unitScales[GameEngine.unitIndex]);
        Game.rangeDistance = MathUtil.roundScaled(Game.rangeDistance * unitScales[pendingUnit] * 10 / unitScales[GameEngine.unitIndex]);
        baseOffset = (short) MathUtil.roundScaled(baseOffset * unitScales[pendingUnit] * 10 / unitScales[GameEngine.unitIndex]);
        Game.layoutChanged = true;
        // Assigned last because every line above divides by the old unit's scale, still held in
        // unitIndex.
        GameEngine.unitIndex = pendingUnit;
    }

    /**
     * The unchecked cast to the type variable lets a checked Throwable leave without a throws
     * clause. It never returns normally, so callers can write throw sneakyThrow(e).
     */
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
