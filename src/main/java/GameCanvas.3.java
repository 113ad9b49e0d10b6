/*
 * Holds the game's shared static state and the helpers that read and change it: packed cell data,
 * owner rows, the queue, money, the date, and one open resource file. Each cell owns a 45-bit
 * field in bitData. Attributes 0–9 are base-N digits of that field looked up in symbolTable, and
 * attributes 10–26 are computed from them. Ownership comes from findCell, with the owner in bits
 * 8–23 and the slot in the low byte, and from the grid rows. attemptTransfer checks and moves a
 * cell between owners, and loadResource must run before readBlock and loadImage unless
 * cacheEnabled is set.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class GameCanvas extends Canvas implements Runnable {

    /**
     * Drawing target used by drawProgressBar; it must be assigned before any drawing helper runs.
     */
    static Graphics graphics;

    public static long elapsedTime;
    public static int gameState = 1;

    private static boolean paused2;

    private static int scratchValue;
    private static int scratchCount;

    /**
     * Only the outer array of 261 rows is allocated here; each row stays null until something
     * assigns it.
     */
    static byte[][] cellRows = new byte[261][];

    static byte[] dataBlock, cityRecords, bitData, dataBlock2;

    /**
     * Rows of cell ids per owner; findSlot scans the first 28 entries of a row, so every row it
     * searches needs at least 28 shorts.
     */
    static short[][] grid;
    static short[] cellFlags3;
    /**
     * Indexed by the slot in the low byte of findCell; getTileValue returns it as the value of
     * cells owned by emptyCode, and attemptTransfer stores goldCut there.
     */
    static int[] cellOrder;

    /**
     * Cell ids with a fixed capacity of 10; queueCount starts at -1 and attemptTransfer decrements
     * it for each copy of a cell it removes.
     */
    static short[] queue = new short[10];
    static int queueCount = -1;

    private static int currentSelection = -1;

    /**
     * Name of the file resourceStream was opened for; loadResource compares against it so that
     * asking for the same file twice does not reopen it.
     */
    public static String currentResource;

    public static InputStream resourceStream;

    public static int streamPos;

    /**
     * The first two shorts of a resource; selectedIndex is also the length of wTable, which holds
     * the shorts that follow them.
     */
    public static short headerCount;
    public static short selectedIndex;
    public static short[] wTable;
    public static int resourcePos;
    /**
     * When set, loadImage reads from whatever resource is already open and neither opens nor
     * closes one.
     */
    public static boolean cacheEnabled;
    /**
     * Adds one pixel to the thickness of the progress bar track, bar and frame.
     */
    protected static boolean highContrast;
    /**
     * Palettes decoded by loadImage, one int array per palette; they are kept only while gameState
     * is 5 or 6.
     */
    static int[][] cellValues;

    public static ResourceReader dataSource;
    public static Painter[] panels;

    public static Image backBuffer;
    /**
     * curMonth drives the proration in scaleByMonth; currentYear is used by getCityAge and
     * getNextEventYear.
     */
    public static int curMonth;
    public static int currentYear;

    public static byte[] gameDataA;
    private static int backtickCount;

    private static long[] hashTable;
    protected static byte saveFlag;
    protected static byte scoreHigh;
    public static byte columnCount;

    public static int selectedId;

    /**
     * Owner id that transfers and pricing test against; its grid row is searched by findSlot in
     * getAttribute, and its value decides which counters attemptTransfer updates.
     */
    public static short emptyCode;

    protected static int levelA;
    public static String saveSlotName;
    public static String label;
    public static byte roundStep;
    public static byte fieldSize;

    public static int baseHp;
    public static int bestTime;
    public static int balance;
    private static byte flagRaw;
    public static byte[] rawBytes;
    private static int activeIndex;
    private static int fillCount;
    public static short saveSlot;
    public static short dirtyMask;
    private static int foundIndex;
    private static int foundValue;
    private static int menuOffset;
    public static int levelIndex;

    /**
     * Money amounts are scaled by levelScale[levelIndex] * 10 / levelScale[0] before display and
     * before being added to baseHp or bestTime.
     */
    public static short[] levelScale;
    /**
     * Read at slot + 1 by getAttribute, so slot 0 uses entry 1.
     */
    public static byte[] adjustTable;

    /**
     * Maps byte 4 of a city's 5-byte record to a class value; bit 0x2000 and the value 1 change
     * attribute results.
     */
    public static int[] typeLookup;
    /**
     * Its length is the radix of the digits packed into each 45-bit field, and its entries are the
     * base values that attributes multiply by 4.
     */
    private static byte[] symbolTable;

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

        // City records are 5 bytes per cell; byte 4, read unsigned, indexes typeLookup.
        int classId = typeLookup[cityRecords[cellId * 5 + 4] & 0xFF];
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
                        retVal += GameState.attributeBonus[1];
                    } else {
                        retVal += GameState.attributeBonus[0];
                    }
                    // The class-2 bonus stacks on top of the class-1 or class-0 bonus when bit
                    // 0x2000 is set.
                    if ((classId & 0x2000) != 0) {
                        retVal += (long) GameState.attributeBonus[2];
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
     * owned by the source, 1 means the source has 16 or fewer items, and 0 means the target has 30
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
            if (countRowItems(targetOwnerId) >= 30) {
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
        for (i = GameState.filledSlots - 1; i >= 0; i--) {
            byte[] entryData = GameState.getEntry(i);
            if (entryData[0] == 4 || entryData[0] == 5 || entryData[0] == 6) {
                if (readShort(entryData, 3) == cellId) {
                    GameState.clearEntry(i);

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
            baseHp += GameLoader.keyCodeToFlag(((int) price * (int) levelScale[levelIndex] * 10) / (int) levelScale[0]);
            setCellRank(cellId, 0);
        } else if (targetOwnerId == emptyCode)
        {
            bestTime += GameLoader.keyCodeToFlag(((int) price * (int) levelScale[levelIndex] * 10) / (int) levelScale[0]);

            // goldCut is recorded at the cell's slot, and getTileValue returns it later as this
            // cell's value.
            i = findCell(cellId) & 0xff;
            cellOrder[i] = goldCut;
            GameState.needsRedraw = getMaxHealth(emptyCode);
            setCellRank(cellId, 0);

            // Remove the city from the queue
            for (i = 0; i < queue.length; i++) {
                if (queue[i] == cellId) {
                    for (int j = i; j < queue.length - 2; j++) {
                        queue[j] = queue[j + 1];
                    }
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
        if (GameState.variant == 1030 || GameState.variant == 133) {
            if (GameState.pendingTarget != -1 && GameState.pendingTarget < 65535 && handleEvent(2048))
            {
                stopTrack();
                playTrack(11);
                int partner = GameState.pendingTarget;

                ActionMenu.selectAction(1, 0);
            } else if (GameState.pendingSource != -1 && handleEvent(512))
            {
                stopTrack();
                playTrack(11);
                int partner2 = GameState.pendingSource;

                ActionMenu.selectAction(0, 0);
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
        if ((GameState.variant == 1030 || GameState.variant == 133) && !GameState.locked)
        {
            if (getOwnerId(curc) < 65535 && !GameState.readOnly) {
                if (handleEvent(1024)) {
                    stopTrack();
                    playTrack(11);
                    ActionMenu.selectAction(1, 1);
                    selectedId = -1;
                    GameState.actionArgs[0] = (short) curc;
                    GameState.actionCount = 1;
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
        return typeLookup[cityRecords[cellId * 5 + 4] & 0xff];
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
        return ((owner == emptyCode) && (GameState.variant != 36))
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
        cant = GameLoader.keyCodeToFlag(((int) cant * (int) levelScale[levelIndex] * 10) / (int) levelScale[0]);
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
        if ((GameState.variant == 8193) && (cant < 99)) {
            return new StringBuffer()
                    .append("{y").append(formatWithUnit(scant, 1, false, false))
                    .append(" { ").toString();
        } else if ((GameState.variant == 8199) && (cant < 99)) {
            return formatWithUnit(scant, 1, false, false);
        } else {
            if (GameState.variant == 1030 || GameState.variant == 133) {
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
        Painter.drawRect(graphics, x, y + 2, l, 1 + (highContrast ? 1 : 0));

        // Drawing also sets GameState.flagCount to 1 when it is 0, levelA is not -1 and emptyCode
        // is not 0xFFFF.
        if (GameState.flagCount == 0 && levelA != -1 && (emptyCode & 0xffff) != 0xFFFF) {
            GameState.flagCount = 1;
        }

        // Bar
        graphics.setColor(0xFF7700);
        if (p > q) {
            p = q;
        }
        Painter.drawRect(graphics, x, y + 2, p * l / q, 1 + (highContrast ? 1 : 0));

        // Frame
        graphics.setColor(0xCCCCCC);
        Painter.drawFrame(graphics, x - 2, y, l + 3, 4 + (highContrast ? 1 : 0));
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
            int imgWidth = GameLoader.readUnsignedShort(readStream);
            int imgHeight = GameLoader.readUnsignedShort(readStream);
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
            int packMethod = GameLoader.readUnsignedShort(readStream);
            GameLoader.readUnsignedShort(readStream);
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
}
