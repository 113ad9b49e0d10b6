/*
 * Holds the game's shared static state and the canvas that feeds key input into it. It draws
 * '^'-separated wrapped text, replaces tokens in strings, turns key codes into bit flags and plays
 * tracks when events match. It also fills cellCodes for each screen action, builds a round-robin
 * pairing table in bitmapData, copies values between the grouped savedRows or blocked codeWords
 * and working arrays, and keeps three bytes in a record store. Nearly every method reads or writes
 * the same static fields (cellCount, currentCard, hasSelection, phase), so the order of calls
 * decides what later methods see.
 */
import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

public class GameCanvas extends Canvas implements Runnable {
    public static long elapsedTime;
    public static int gameState = 1;
    public static int startupStage = 0;
    static Graphics graphics;
    private static boolean stateFlag;
    /**
     * Scratch buffer shared by replaceSpaces and replaceAll; each call clears it first, so the two
     * must never run nested or at the same time.
     */
    private static StringBuffer textBuffer = new StringBuffer();
    static int[] baseValues = new int[13];
    /**
     * Sizes of the consecutive groups stored back to back in savedRows; entries 0..9 pair up into
     * five groups and entries 10..12 stand alone, as getGroupSize and getGroupValue read them.
     */
    static int[] groupSizes = new int[13];
    private static byte[] orderIndices = {0, 1, 2, 3, 4, 5, 6, 7};
    static byte[] dataBytes;
    static short[] shortValues = new short[10];
    public static InputStream resourceStream;
    public static short selectedIndex;
    public static short[] lookupTable;
    private static boolean loaded;
    private static int[] intTable;
    protected static byte[][] cardRankTable;
    protected static byte[] cellBytes;
    protected static short[] cellCodes;
    public static short[] boardCells;
    protected static int phase;
    protected static int currentCard;
    protected static byte[] extraBytes;
    protected static byte[] spareBytes;
    protected static int logPos;
    protected static int logStart;
    protected static int cellCount;
    protected static boolean hasSelection;
    private static int clipTop;
    private static String versionString;
    private static long[] hashTable;
    public static int idleTicks;
    public static int eventFlags;
    protected static int eventFlagsExtra;
    static int keyTimer;
    static int keyRepeatCount;
    static int keyHoldCount;
    /**
     * Bit set built from keyCodeToFlag results: keyPressed ORs a key's flag in and keyReleased
     * clears it.
     */
    static int keyState;
    protected static int[] keyCounters;
    private static long[] cellPositions;
    protected static byte scoreHigh;
    protected static byte saveFlag;
    public static boolean pausedFlag;
    public static boolean menuFlag;
    private static boolean busy;
    /**
     * When true, digit keys 1 to 9 map to their own bits 2^18..2^26 instead of sharing flags with
     * the direction keys.
     */
    public static boolean altKeyMode;
    /**
     * Pairing table of gridWidth rows by columnCount rounds, filled by buildGrid; the low six bits
     * of an entry hold an opponent row and 0x40 is a marker bit.
     */
    public static byte[] bitmapData;
    public static byte gridWidth;
    public static byte columnCount;
    /**
     * Read in triples per column: entry column*3+1 is the start offset inside boardCells, and
     * entry column*3+2 is compared with groupSizes[column].
     */
    static final byte[] layoutTable;
    public static short[] branchBounds;
    public static short emptyCode;
    public static short[] rowValuesA;
    public static short[] flagSlots;
    public static short[] rankSlots;
    private static byte[] permutationOrder;
    static boolean initDone;
    protected static int levelA;
    public static byte roundStep;
    public static short[] savedRows;
    /**
     * Blocks of 16 values, block b starting at 16*b; block 8 is read as 32 values.
     */
    public static short[] codeWords;
    public static short[] codeLengths;
    private static byte flagRaw;
    private static String recordStoreName;
    public static byte[] byteData;
    private static int activeIndex;
    /**
     * One entry per entrant for the round chosen by fillRow, or -1 where that entrant's pairing
     * belongs to a lower row.
     */
    public static byte[] cellFlags2;
    public static boolean slotFilledA;
    public static boolean slotFilledB;
    public static boolean slotFilledC;
    public static boolean extraFlag;
    public static short maxValue;
    public static byte[] tempBytes;
    private static boolean pendingReset;
    static boolean forceRedraw;
    private static byte[] keyBuffer;
    private static int menuOffset;
    public static int moveResult;
    public static boolean flagZ;
    public static boolean flagBb;
    public static int pendingIndex;
    public static int linkedTile;
    public static int randomSeed;
    protected static byte[] cachedBytes;
    public static boolean cheatsEnabled;
    public static int levelIndex;

    /**
     * Returns the number of '^'-separated lines in the text, counting lines that fall outside the
     * visible window too, so callers can use it to size scrolling. Only a line's position on
     * screen decides whether it is drawn.
     */
    protected static int drawWrappedText(String text, int x, int y, int lineSpacing, int anchor, int style, int maxLines, boolean exactSpacing, int maxWidth, boolean wrapOption) {
        if (GameState.screenId == 1030 || GameState.screenId == 133) {
            maxWidth = 225;
        }
        if (GameState.screenId == 4194307) {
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
        String wrapped = GameState.screenId == 40 ? text : wrapText(text, left, maxWidth == -1 ? 232 : maxWidth, wrapOption);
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
                } else if (y >= clipTop && y <= clipTop + lineSpacing * (maxLines - 1)) {
                    String line = wrapped.substring(start, end);
                    if (GameState.screenId == 40 && wrapped.length() > 200 && line != null && line.length() > 1 && line.indexOf("%S0") != -1) {
                        // The MIDlet-Version application property is fetched on first use and kept
                        // in versionString for later calls.
                        if (versionString == null) {
                            versionString = ((MIDlet) GloftRFM3.midlet).getAppProperty("MIDlet-Version");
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
     * Clears all key and event state; keyCounters and cellPositions must already exist with at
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
            keyCounters[i] = 0;
            cellPositions[i] = 0L;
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
        // While GameState.locked is set, nothing is played and menuFlag and pausedFlag keep their
        // values.
        if (GameState.locked) {
            return false;
        }
        if ((gameState == 2 || gameState == 9 || gameState == 4) && (eventFlags & mask) != 0 && !busy) {
            if ((eventFlags & 0x1000) != 0 && gameState == 4) {
                playTrack(11);
            } else if ((eventFlags & 0x2000) != 0 && gameState == 4) {
                stopTrack();
                playTrack(8);
            } else if ((eventFlags & 0x1000) != 0 && GameState.screenId != 38) {
                playTrack(9);
            } else if ((eventFlags & 0x3c055) != 0) {
                playTrack(-1);
            } else if ((eventFlags & 0x2100) != 0) {
                // The loaded flag forces track 11 and is consumed here, so it affects at most one
                // event.
                if ((eventFlags & 0x2000) != 0 && GameState.screenId == 134 || loaded) {
                    playTrack(11);
                    loaded = false;
                } else {
                    // A pending reset is raised only from state 9 with modeValue 0, and the lines
                    // below clear it again in the same branch.
                    if (gameState == 9 && GameState.modeValue == 0) {
                        pendingReset = true;
                        forceRedraw = true;
                    }
                    if (!GameState.flagP && !GameState.flagQ && !GameState.flagR && !GameState.flagS && !GameState.flagU && !GameState.flagK || GameState.modeValue != 1) {
                        if (GameState.screenId == 256) {
                            stopTrack();
                        }
                        if (GameState.screenId != 4194304 && GameState.screenId != 4194307 && GameState.screenId != 262 && GameState.screenId != 38) {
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
     * Key presses are ignored until startupStage passes 3 and while GameState.locked is set; a
     * code with no mapping adds a zero flag and leaves keyState unchanged.
     */
    protected void keyPressed(int keyCode) {
        if (startupStage <= 3) {
            return;
        }
        if (GameState.locked) {
            return;
        }
        int flag = keyCodeToFlag(keyCode);
        keyState |= keyCodeToFlag(keyCode);
        if (idleTicks == 0) {
            Board.updateKeyState(keyState);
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
        Board.updateKeyState(keyState &= ~flag);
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
                    Board.selectItem(value);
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
                    Board.refreshBoard();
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
                    Board.refreshBoard();
                }

                // Without a selection, tiles are swapped pairwise (0 with 1 up to 30 with 31)
                // across all 32 positions.
                if (value >= 2 && !hasSelection) {
                    for (i = 0; i < 16; ++i) {
                        Board.swapTiles(i << 1, (i << 1) + 1);
                    }
                }
                break;
            case 3:
                cellCount = 32;
                if (value == 0) {
                    phase = 0;
                    flagZ = false;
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
                        flagZ = value % 2 == 1;
                    }

                    if (value >= 5 && !hasSelection) {
                        for (i = 0; i < 16; ++i) {
                            Board.swapTiles(i << 1, (i << 1) + 1);
                        }
                    }

                    if (value == 12) {
                        hasSelection = true;
                    }
                }

                findValueIndex(cellCount, cellCodes);
                Board.refreshBoard();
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
                if (GameState.screenId != 136 && activeIndex != 0 && activeIndex != 5 && activeIndex != 4) {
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
        // Pair i is rebuilt from the two slots starting at permutationOrder[i], so the order
        // entries are slot indices into the 16-slot copy.
        for (int i = 0; i < 8; i++) {
            cellBytes[i << 1] = copy[permutationOrder[i]];
            cellBytes[(i << 1) + 1] = copy[permutationOrder[i] + 1];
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
                // linked tile's code when exactly one of moveResult==3 and flagBb holds, otherwise
                // by the current card's code.
                rowValuesA[logStart] = moveResult == 3 ^ flagBb ? cellCodes[linkedTile] : cellCodes[currentCard];
            } else {
                GameLogic.refresh();
            }
        } else if (side == 1) {
            for (int i = 0; i < flagSlots.length; i++) {
                flagSlots[i] = -1;
            }

            System.arraycopy(winners, 0, flagSlots, 0, cellCount >> 1);
            if (!slotFilledB && logStart != -1) {
                flagSlots[logStart] = moveResult == 3 ^ flagBb ? cellCodes[linkedTile] : cellCodes[currentCard];
            } else {
                GameLogic.refresh();
            }

            // The board column is rebuilt for side 1 only when the layout size matches the group
            // size, but always for the last side. The column comes from savedRows, and the side's
            // slots overwrite it from the layout offset up to position 16.
            if (layoutTable[column * 3 + 2] == groupSizes[column]) {
                copyRowValues(boardCells, column, false);
                System.arraycopy(flagSlots, 0, boardCells, layoutTable[column * 3 + 1], 16 - layoutTable[column * 3 + 1]);
                Board.commitColumn(column);
            }
        } else {
            for (int i = 0; i < rankSlots.length; i++) {
                rankSlots[i] = -1;
            }

            System.arraycopy(winners, 0, rankSlots, 0, cellCount >> 1);
            if (!slotFilledC && logStart != -1) {
                rankSlots[logStart] = moveResult == 3 ^ flagBb ? cellCodes[linkedTile] : cellCodes[currentCard];
            }

            copyRowValues(boardCells, column, false);
            System.arraycopy(rankSlots, 0, boardCells, layoutTable[column * 3 + 1], 16 - layoutTable[column * 3 + 1]);
            Board.commitColumn(column);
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
                    bitmapData[i] = (byte) ((round >> 1) + 1 + ((round & 1) == 0 ? (columnCount >> 1) - 1 : 0));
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

    /**
     * Only values below 10 are looked up; the parity of the stored group index decides the result,
     * and larger values always give 0.
     */
    public static int getGroupParity(int value) {
        if (value < 10) {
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
     * Keeps flagRaw, levelIndex and GameState.storedCount in a 4-byte record 1, with the fourth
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
            data[2] = (byte) GameState.storedCount;
            if (write) {
                store.setRecord(1, data, 0, data.length);
            } else if (store.getNumRecords() > 0) {
                store.getRecord(1, data, 0);
                flagRaw = data[0];
                levelIndex = data[1];
                GameState.storedCount = data[2];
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

}
