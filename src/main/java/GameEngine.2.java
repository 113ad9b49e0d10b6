/*
 * Holds shared static game state and helpers on a Canvas: deriving player stats from packed bit
 * data, moving players between owners while keeping the balance and a queue in step, formatting
 * money, numbers and dates, reading chunks from a resource stream, decoding run-length palette
 * images, and turning packed character codes into text. Players are 5-byte records in bufferB plus
 * 45-bit fields in bitData. Strings come from eventShorts offsets into charData, mapped through
 * alphabet. openDataSource must run before readChunk; loadImage does this itself unless cached is
 * set. getString and decodeBytes share textBuffer, so each call overwrites the previous call's
 * text.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class GameEngine extends Canvas implements Runnable {
	public static long clock;

    public static int screenMode = 1;

    static Graphics graphics;

    private static boolean busy2;

    private static int[] bonusWeights = {0, 1, 3};

    private static int chosen;
    private static int cacheCount;
    /**
     * Shared scratch buffer for getString and decodeBytes; each call clears it before use, so
     * neither call may be nested inside the other.
     */
    private static StringBuffer textBuffer = new StringBuffer();

    static byte[][] chunks = new byte[261][];
    /**
     * Player records of 5 bytes each: bytes 2-3 hold a short read by getRecordTime, and byte 4 is
     * an unsigned index into flagMasks.
     */
    static byte[] bufferB;
    /**
     * Packed attributes, 45 bits per player, laid out back to back across byte boundaries;
     * computeStat extracts them.
     */
    static byte[] bitData;

    static byte[] buffer;
    static int[] cellExtra;

    /**
     * Queue of player ids, kept packed to the front and padded with -1 when an entry is removed in
     * tryAssign.
     */
    static short[] playerX = new short[10];

    /**
     * Counts entries in playerX; tryAssign decrements it for each removal.
     */
    static int queueSize = -1;

    public static String dataUrl;
    /**
     * Stream left open by openDataSource and released by closeStream; readChunk reads from it.
     */
    public static InputStream dataStream;
    public static int scrollOffset;
    public static short headerCount;
    public static short cameraX;
    public static short[] cameraY;
    public static int cursor;
    public static boolean cached;

    protected static boolean menuOpened;
    /**
     * Palettes filled by loadImage, one int array of ARGB colours per palette; it is released
     * after decoding except in screen modes 5 and 6.
     */
    static int[][] formationMap;
    public static byte[] charData;
    /**
     * Pairs of adjacent entries bound each string: string n occupies charData from eventShorts[n]
     * up to eventShorts[n + 1], both read unsigned.
     */
    public static short[] eventShorts;

    private static boolean loaded;

    public static Sprite gameModel;

    public static Archive[] menuItems;

    public static int curMonth;
    public static int curYear;

    private static int[] slotWidths;
    private static int lastSlot;

    protected static byte fontWidth;

    protected static Random random;

    static String alphabet;

    protected static byte focusRow;
    protected static byte focusCol;
    private static boolean cheerPending;

    public static byte cardLimit;
    public static byte innerSize;
    static final byte[] lookupTable;
    public static int pendingAction2;
    public static short emptySlot;
    public static String statusText;
    public static byte flagR;
    public static byte flagS;

    public static int bonusBase;
    public static int counterR;
    public static int balance;
    private static int lastAction;
    private static int markCount;
    public static short cardCode;
    public static short cardValue;
    private static int ageLimit;
    private static int fitnessMin;
    private static int actionPoints;
    public static int scaleIndex;
    /**
     * Indexed by scaleIndex; money is shown as amount * levelScale[scaleIndex] * 10 /
     * levelScale[0] before divideRounded.
     */
    public static short[] levelScale;

    public static byte[] eventFlags;
    public static final int[] flagMasks;
    /**
     * Its length is the radix of the digits packed into bitData, and each digit indexes this
     * table.
     */
    private static byte[] countryOrder;

    /**
     * Stats 0 to 9 are read directly from packed data, while stats 10 to 26 are built only from
     * those base stats. Stat 8 can exceed 127 and wrap when cast to byte, which is why callers
     * mask it with & 255.
     */
    public static byte computeStat(int player, int stat) {
        int value;
        int flags = flagMasks[bufferB[player * 5 + 4] & 255];
        // The flags value must equal exactly 1, not merely have bit 0 set; several derived stats
        // are halved on this condition.
        boolean isKeeper = flags == 1;
        boolean bonusFlag = (flags & 0x2000) != 0;
        switch (stat) {
            case 0:
            case 1:
            case 2:
            case 3:
            case 4:
            case 5:
            case 6:
            case 7:
            case 8:
            case 9:
                // Byte offset of the player's 45-bit field, for example player 3 starts at bit
                // 135, which is byte 16 with 7 bits left over.
                int offset = player * 45 / 8;
                long bits = GameStateHandler.readLong(bitData, offset);
                // Shifting left by the leftover bits (7 in that example) aligns the field to bit
                // 63, and the unsigned shift by 19 then keeps its top 45 bits.
                bits <<= player * 45 - (offset << 3);
                bits >>>= 19;
                // The 45 bits form a number in base countryOrder.length, and dividing stat times
                // before the modulo picks digit number stat.
                for(int k = 0; k < stat; ++k) bits /= (long)countryOrder.length;

                bits %= (long)countryOrder.length;
                long result = (byte)(stat == 8?
                    100 + (countryOrder[(int)bits] << 2) + GameStateHandler.seedToBucket((long)(countryOrder[(int)bits] << 2))
                        : (countryOrder[(int)bits] << 2) + GameStateHandler.seedToBucket((long)(countryOrder[(int)bits] << 2)));
                int cell = indexOfCell(emptySlot, player);
                // Event and status bonuses apply only when the player is found in emptySlot and
                // never to stats 8 and 9; the clamp to 99 also applies only on this path.
                if(stat != 8 && stat != 9 && cell != -1) {
                    result += (long)eventFlags[cell + 1];
                    if(isKeeper) result += (long)GameState.statBonuses[1];
                    else result += (long)GameState.statBonuses[0];

                    if(bonusFlag) result += (long)GameState.statBonuses[2];

                    if(result > 99L) result = 99L;

                }

                return (byte)(int)result;
            case 10:
                if(isKeeper) return (byte)(GameStateHandler.weightedAverage(computeStat(player, 0), computeStat(player, 5), computeStat(player, 4)) / 2);
                    else return (byte)GameStateHandler.weightedAverage(computeStat(player, 0), computeStat(player, 5), computeStat(player, 4));
            case 11:
                if(isKeeper) return (byte)(GameStateHandler.scaledAverage(computeStat(player, 4), computeStat(player, 8) & 255, computeStat(player, 0), computeStat(player, 1)) / 2);
                    else return (byte)GameStateHandler.scaledAverage(computeStat(player, 4), computeStat(player, 8) & 255, computeStat(player, 0), computeStat(player, 1));
            case 12:
                if(isKeeper) return (byte)(computeStat(player, 5) * 6 / 7 / 2);
                    else return (byte)(computeStat(player, 5) * 6 / 7);
            case 13:
                // Works out to (6 * s5 + s0 + s0) / 8, with the first s0 dropped when isKeeper;
                // for example s5 80 and s0 60 give (480 + 60 + 60) >> 3 = 75.
                return (byte)(((computeStat(player, 5) << 3) * 3 >> 2) + ((isKeeper?0:computeStat(player, 0)) << 3 >> 3) + (computeStat(player, 0) << 3 >> 3) >> 3);
            case 14: {
                int base = computeStat(player, 5) << 2;
                value = (isKeeper?0:computeStat(player, 0)) << 2;
                int other = computeStat(player, 1) << 2;
                // With s5 80, s0 60 and s1 70: 240 from the first term plus the larger of 280 and
                // 240 shifted down to 70, then 310 >> 2 = 77.
                return (byte)((base * 3 >> 2) + ((other >= value?other:value) >> 2) >> 2);
            }
            case 15:
                value = (computeStat(player, 1) >> 1) + computeStat(player, 2) / 3 + computeStat(player, 0) / 6;
                return (byte)(isKeeper?value >> 1:value);
            case 16:
                value = (computeStat(player, 1) << 1) / 3 + computeStat(player, 2) / 3;
                return (byte)(isKeeper?value >> 1:value);
            case 17:
                return (byte)computeStat(player, 7);
            case 18:
                return (byte)((computeStat(player, 2) + computeStat(player, 6) + 150 - computeStat(player, 9)) / 3);
            case 19:
                return (byte)(((computeStat(player, 4) << 1) + computeStat(player, 2)) / 3);
            case 20:
                value = computeStat(player, 6) / 10;
                byte secondary = computeStat(player, 7);
                // The tens digit comes from stat 6 and the units digit from stat 7; for example 74
                // and 63 give 73, and any stat 6 from 100 to 109 gives 99.
                return (byte)(value == 10?99:value * 10 + secondary % 10);
            case 21:
                return (byte)((computeStat(player, 5) >> 1) + computeStat(player, 1) / 3);
            case 22:
                return (byte)(computeStat(player, 5) * 6 / 7);
            case 23:
                byte first = computeStat(player, 5);
                byte second = computeStat(player, 4);
                return (byte)(first / 3 + (second >> 2) + 30);
            case 24:
                return isKeeper?computeStat(player, 1):(byte)(computeStat(player, 1) >> 1);
            case 25:
                // Cases 25 and 26 halve the result for players that are not isKeeper, the reverse
                // of the cases above.
                if(!isKeeper) return (byte)(GameStateHandler.weightedAverageOffset(computeStat(player, 1), computeStat(player, 0), computeStat(player, 8) & 255) / 2);
                    else return (byte)GameStateHandler.weightedAverageOffset(computeStat(player, 1), computeStat(player, 0), computeStat(player, 8) & 255);
            case 26:
                if(!isKeeper) return (byte)(GameStateHandler.combineQuarter(computeStat(player, 1), computeStat(player, 2)) / 2);
                    else return (byte)GameStateHandler.combineQuarter(computeStat(player, 1), computeStat(player, 2));
            default:
                return 0;

        }
    }

    /**
     * Maps 0-56 to 0, each band of seven from 57 to 98 to 1 through 6, and 99 and above to 7; for
     * example 70 gives (70 - 57) / 7 + 1 = 2.
     */
    private static byte toLevelBucket(int value) {
        return (byte)(value >= 99?7:(value < 57?0:(value - 57) / 7 + 1));
    }

    /**
     * Returns -1 on success or a code: 6 owner mismatch, 1 source too small, 0 target full, 2
     * target max value below price, 3 target funds short, 7 player not found among 30 cells.
     * Values at or above 0xFFFF for from or to skip the row-size checks.
     */
    public static int tryAssign(int player, int from, int to, int minValue, int scaledMinValue, int tag) {
        if(getOwnerId(player) != from) return 6;
        
        int price;
        // from at or above 0xFFFF, with a target other than emptySlot compared on its low 16 bits,
        // makes the price twelve times scaledMinValue instead of minValue.
        if(from >= '\uffff' && to != (emptySlot & '\uffff')) {
            price = scaledMinValue * 12;
        } else {
            price = minValue;
        }

        if(from < '\uffff' && countRowCells(from) <= 16) return 1;
        else if(to < '\uffff' && countRowCells(to) >= 30) return 0;
        else if(getMaxValue(to) < price) return 2;
       else if(getAvailable(to) < scaledMinValue) return 3;
        else {
            int k;
            if(from < '\uffff') {
                for(k = 0; k < countRowCells(from); ++k) {
                    if(getCellId(from, k) == player) break;

                    // Code 7 is returned only when the loop reaches the thirtieth cell without
                    // finding the player, so a shorter row never yields it.
                    if(k == 29) return 7;
                }
            }

            // Scans newest first and removes at most one pending event of type 4, 5 or 6 whose
            // short at byte 3 names this player.
            for(k = GameState.eventCount - 1; k >= 0; --k) {
                byte[] event;
                if(((event = GameState.getEvent(k))[0] == 4 || event[0] == 5 || event[0] == 6) && readShort(event, 3) == player) {
                    GameState.removeEvent(k);
                    break;
                }
            }

            // The balance changes by the value scaled to the rest of the year: it drops when
            // buying out of emptySlot and rises when selling into it.
            if(from == emptySlot) balance -= scaleByLevel(findSlotValue(player, -1));
            else if(to == emptySlot) balance += scaleByLevel(scaledMinValue);

            GameStateHandler.moveSlotItem(player, to);
            if(from == emptySlot) {
                // Same conversion as formatMoney, so bonusBase and counterR accumulate amounts in
                // displayed money.
                bonusBase += GameStateHandler.divideRounded(price * levelScale[scaleIndex] * 10 / levelScale[0]);
                setCellState(player, 0);
            } else if(to == emptySlot) {
                counterR += GameStateHandler.divideRounded(price * levelScale[scaleIndex] * 10 / levelScale[0]);
                // Read after moveSlotItem, so the low byte is the player's new slot inside
                // emptySlot, where the agreed value is stored for findSlotValue.
                k = findCellIndex(player) & 255;
                cellExtra[k] = scaledMinValue;
                GameState.teamMaxValue = getMaxValue(emptySlot);
                setCellState(player, 0);

                for(int index = 0; index < playerX.length; ++index) {
                    if(playerX[index] == player) {
                        // Shifts later entries left over the removed one and pads the end with -1
                        // so the queue stays contiguous.
                        for(int shift = index; shift < playerX.length - 1; ++shift) {
                            playerX[shift] = playerX[shift + 1];
                        }
                        playerX[playerX.length - 1] = -1;

                        --queueSize;
                    }
                }

                setBonusType(player, 3);
                setStat(player, 3, tag);
            }

            return -1;
        }
    }

    /**
     * On screens 1030 and 133, building the label also polls keys 2048 and 512 and raises the
     * matching notice, so input is handled whenever the label is drawn.
     */
    public static String describeEntry(int entry) {
        if(GameState.screenId == 1030 || GameState.screenId == 133) {
            if(GameState.secondTeam != -1 && GameState.secondTeam < '\uffff' && handleKeyAction(2048)) {
                resetKeys();
                playTrack(11);
                int team = GameState.secondTeam;
                MatchScreen.setNotice(1, 0);
            } else if(GameState.firstTeam != -1 && handleKeyAction(512)) {
                resetKeys();
                playTrack(11);
                int team = GameState.firstTeam;
                MatchScreen.setNotice(0, 0);
            }

            // The closing marker differs according to whether the entry is emptySlot.
            return new StringBuffer().append("{Y").append(getLabel(entry, 0)).append("{ ").append(entry == emptySlot?"~#":"~*").toString();
        } else {
            return getLabel(entry, 0);
        }
    }

    /**
     * On screens 1030 and 133, when not viewOnly and offers are allowed for an owner below 0xFFFF,
     * key 1024 starts an offer for this entry as a side effect of building its label.
     */
    public static String describeUnit(int entry) {
        if((GameState.screenId == 1030 || GameState.screenId == 133) && !GameState.viewOnly) {
            if(getOwnerId(entry) < '\uffff' && !GameState.offersBlocked) {
                if(handleKeyAction(1024)) {
                    resetKeys();
                    playTrack(11);
                    MatchScreen.setNotice(1, 1);
                    pendingAction2 = -1;
                    // The offer targets this entry in offerPlayers[0] and moves offerState to 1,
                    // with pendingAction2 cleared to -1.
                    GameState.offerPlayers[0] = (short)entry;
                    GameState.offerState = 1;
                }

                return new StringBuffer().append("{O").append(getLabel(entry, 1)).append("{ ").append("~0").toString();
            } else {
                return new StringBuffer().append("{O").append(getLabel(entry, 1)).append("{ ").toString();
            }
        } else {
            return getLabel(entry, 1);
        }
    }

    public static int getRecordTime(int record) {
        return readShort(bufferB, record * 5 + 2);
    }

    public static int getRecordAge(int record) {
        // The bits above 9 of the record time are treated as years after 1970, and the age cycles
        // through 18 to 39 while the modulo argument is non-negative. For example curYear 2000 and
        // a value of 10 give 18 + 2 = 20.
        return 18 + (curYear - 1970 - (getRecordTime(record) >> 9) - 18) % 22;
    }

    public static int getRecordFlags(int record) {
        return flagMasks[bufferB[record * 5 + 4] & 255];
    }

    public static String describeFlags(int record) {
        String text = "";
        int flags = getRecordFlags(record);

        for(int bit = 0; bit < 4; ++bit) {
            // The shift binds looser than the subtraction, so bit 0 tests 1 << -1, which Java
            // treats as bit 31; bits 1 to 3 test flag bits 0 to 2. Only the first match adds text.
            if((flags & 1 << bit - 1) != 0) {
                text = new StringBuffer().append(text).append(getString(bit + 695)).toString();
                break;
            }
        }

        return text;
    }

    public static int getReleaseYear(int record) {
        return curYear + getStat(record, 3);
    }

    public static int getOwnerId(int record) {
        // findCellIndex packs the owner into bits 8 to 23 and the slot into the low 8 bits; this
        // keeps the owner.
        return findCellIndex(record) >> 8 & '\uffff';
    }

    /**
     * A cell of -1, or a player not found in the given cell, falls back to the player's own owner
     * and slot. In emptySlot, outside screen 36, the stored agreed value is returned instead of a
     * computed one.
     */
    public static int findSlotValue(int player, int cell) {
        int owner = cell;
        int slot = 0;
        if(cell != -1) slot = indexOfCell(cell, player);

        if(slot == -1 || cell == -1) {
            int packed;
            owner = (packed = findCellIndex(player)) >> 8 & '\uffff';
            slot = packed & 255;
        }

        if(owner == emptySlot && GameState.screenId != 36) {
            return cellExtra[slot];
        } else {
            return GameStateHandler.computeItemValue(player, true);
        }
    }

    public static int scaleByLevel(int value) {
        // Scales by (11 - curMonth) / 12, for example 1200 with curMonth 5 gives 1200 * 6 / 12 =
        // 600; curMonth 11 gives 0.
        return value * (12 - curMonth - 1) / 12;
    }

    public static int getPrice(int record) {
        return GameStateHandler.computeItemValue(record, false);
    }

    public static int computeValue(int record) {
        int base = GameStateHandler.computeItemValue(record, false);
        int ageLevel;
        int value;
        // Under 30 the value rises by (32 - age) / 20 of base, for example base 1000 at age 22
        // gives 1000 + 500 = 1500.
        if((ageLevel = getRecordAge(record)) < 30) {
            value = base + base * (30 - ageLevel + 7 - 5) / 20;
        } else {
            byte[] stats = new byte[8];
            int statSum = 0;

            for(int i = 0; i <= 7; ++i) {
                stats[i] = (byte)(computeStat(record, i) & 127);
                if(i > 1) statSum += stats[i];
            }

            // Otherwise base is scaled by stats 2-7 plus the larger of stats 0 and 1 over 700,
            // then by 30 / age. For example base 1000, total 420, age 33: 600 * 30 / 33 = 545.
            value = base * (statSum + (stats[0] > stats[1] ? stats[0] : stats[1])) / 700 * 30 / ageLevel;
        }

        return value;
    }

    public static int computeRating(int record) {
        int total = 0;

        // Sums squared buckets (1 to 64 each) over the 24 stats other than 8 and 9.
        for(int i = 0; i < 26; ++i) {
            if(i != 8 && i != 9) {
                int value;
                total += (value = toLevelBucket(computeStat(record, i) & 127) + 1) * value;
            }
        }

        // the rating never drops below 1
        return (total = (total = total * ((40 - getRecordAge(record) << 2) / 3) / 15 >> 2) <= 0?1:total);
    }

    public static String formatMoney(int amount) {
        return formatAmount(GameStateHandler.divideRounded(amount * levelScale[scaleIndex] * 10 / levelScale[0]), false);
    }

    public static String formatNumber(int value) {
        return formatAmount(value, false);
    }

    /**
     * Sums of 1000 or more are shown in thousands with the hundreds and tens digits as decimals,
     * unless both are zero. For example 12345 gives "12.34", 12050 gives "12.05" and 12000 gives
     * "12".
     */
    public static String formatAmount(int amount, boolean withSuffix) {
        int unitLevel = 1;
        boolean negative;
        // The sign is stripped here and only put back in the branch for screens other than 1030
        // and 133.
        if((negative = amount < 0)) amount = -amount;

        String text;
        if(amount >= 1000) {
            text = String.valueOf(amount);
            // The third- and second-last digits; the units digit is always dropped.
            String decimals = text.substring(text.length() - 3, text.length() - 1);
            int nonZero = 0;
            int length = decimals.length();

            for(int k = 0; k < length; ++k) {
                if(decimals.charAt(k) != 48) {
                    ++nonZero;
                }
            }

            if(nonZero != 0) {
                String fraction;
                if(nonZero == 1) {
                    fraction = decimals.substring(0, nonZero + 1);
                } else {
                    fraction = decimals.substring(0, nonZero);
                }

                text = new StringBuffer().append(amount / 1000).append(".").append(fraction).toString();
            } else {
                text = new StringBuffer().append("").append(amount / 1000).toString();
            }

            // Level 2 makes formatSuffix attach the thousands suffix string.
            unitLevel = 2;
        } else {
            text = new StringBuffer().append("").append(amount).toString();
        }

        if(withSuffix) {
            return new StringBuffer().append("{y").append(formatSuffix(text, unitLevel, true, withSuffix)).append("{ ").toString();
        } else {
            // On screens 8193 and 8199, small amounts get no suffix and skip the usual form; 8199
            // also returns no markers.
            if(GameState.screenId == 8193 && amount < 99) return new StringBuffer().append("{y").append(formatSuffix(text, 1, false, false)).append(" { ").toString();

            else if(GameState.screenId == 8199 && amount < 99) return formatSuffix(text, 1, false, false);
            else if(GameState.screenId != 1030 && GameState.screenId != 133) return negative?new StringBuffer().append("{y").append(formatSuffix(new StringBuffer().append("-").append(text).toString(), unitLevel, true, false)).append("{ ").toString():new StringBuffer().append("{y").append(formatSuffix(text, unitLevel, true, false)).append("{ ").toString();
            else return new StringBuffer().append("{y").append(formatSuffix(text, unitLevel, true, false)).append("{ ").toString();
        }
    }

    /**
     * Level 1 gets its suffix only when the text parses to a positive number, so "0" and "-5" get
     * none. Level 2 always gets its suffix when withSuffix is set.
     */
    private static String formatSuffix(String text, int level, boolean withSuffix, boolean bare) {
        String suffix = "";
        if(withSuffix) {
            if(level == 1 && Integer.parseInt(text) > 0) {
                suffix = getString(150);
            } else if(level == 2) {
                suffix = getString(222);
            }
        }

        if(bare) {
            return new StringBuffer().append(text).append(suffix).toString();
        } else {
            return new StringBuffer().append(getString(151)).append(text).append("\u00fe").append(suffix).toString();
        }
    }

    public static String formatDate(String day, String month, String year) {
        // A one-character month is padded here, and the later check pads it again only if it was
        // empty; the day is padded once.
        String monthText = month.length() > 1?month:new StringBuffer().append("0").append(month).toString();
        String dayText = day;
        String separator = "/";
        if(monthText.length() < 2) {
            monthText = new StringBuffer().append("0").append(monthText).toString();
        }

        if(dayText.length() < 2) {
            dayText = new StringBuffer().append("0").append(dayText).toString();
        }

        // != compares references, so the year is left out only when the argument is the same
        // object as the empty literal. The output order is month, day, year.
        return year != ""?new StringBuffer().append(monthText).append(separator).append(dayText).append(separator).append(year).toString():new StringBuffer().append(monthText).append(separator).append(dayText).toString();
    }

    static void openDataSource(String url) {
        // Reopens only for a different url, closing the old stream first; it then reads a header
        // short, a count, and that many shorts into cameraY.
        if(dataUrl == null || url.compareTo(dataUrl) != 0) {
            closeStream();
            dataUrl = url;
            dataStream = GameStateHandler.openResource(url);
            headerCount = (short)GameStateHandler.readShortFromRecord();
            cameraY = new short[cameraX = (short)GameStateHandler.readShortFromRecord()];

            for(int i = 0; i < cameraX; ++i) {
                cameraY[i] = (short)GameStateHandler.readShortFromRecord();
            }

            cursor = 0;
            GameStateHandler.readOffsetTable();
        }

    }

    static void closeStream() {
        if(dataStream != null) {
            try {
                dataStream.close();
            } catch (Exception ignored) {}

            dataStream = null;
        }

        scrollOffset = 0;
        // Runs after every close so the released stream buffers can be reclaimed.
        System.gc();
    }

    static byte[] readChunk(int count) {
        short len = headerCount;
        // The chunk length comes from selectRecord for the given index, and exactly that many
        // bytes are read into a new array.
        byte[] data = new byte[GameStateHandler.selectRecord(count)];
        byte[] buffer = data;
        GameStateHandler.readFully(data, data.length);
        return buffer;
    }

    /**
     * Fills the share value * width / maxValue, so maxValue must not be 0. For example width 40,
     * value 30, max 60 fills 20 pixels; values above max are clamped first.
     */
    protected static void drawBar(int x, int y, int width, int value, int maxValue) {
        Archive.setClip(graphics, 0, 0, 128, 160);
        graphics.setColor(1515606);
        // Thickness grows from 1 to 2 pixels while menuOpened is set.
        Archive.fillRect(graphics, x, y + 2, width, 1 + (menuOpened?1:0));
        graphics.setColor(16742144);
        if(value > maxValue) value = maxValue;

        Archive.fillRect(graphics, x, y + 2, value * width / maxValue, 1 + (menuOpened?1:0));
        graphics.setColor(13421772);
        Archive.drawRect(graphics, x - 2, y, width + 3, 4 + (menuOpened?1:0));
    }

    public static Image loadImage(String resource) {
        try {
            if(!cached) openDataSource(resource);

            byte[] imageBuf = readChunk(3);
            if(!cached) closeStream();

            DataInputStream dis = new DataInputStream(new ByteArrayInputStream(imageBuf));
            // Width and height are little-endian shorts between fixed skips of 9 and 10 bytes.
            dis.skipBytes(9); // skip header
            int imgWidth = GameStateHandler.readShortLE(dis);
            int imgHeight = GameStateHandler.readShortLE(dis);
            dis.skipBytes(10);
            int[] rgb = new int[imgHeight * imgWidth];

            int numPalettes = dis.readUnsignedByte();
            int numColors = dis.readUnsignedByte();
            int palBits = numColors - 1;
            int bitDepth = 0;
            int mask = 1;
            // bitDepth becomes the number of bits needed for numColors - 1, and mask gets that
            // many low bits set; for example 16 colours give 4 bits and mask 15.
            while(palBits != 0) {
                palBits >>= 1;
                mask <<= 1;
                bitDepth++;
            }
            mask--;
            // In screen mode 5 the existing palettes are overwritten in place, so formationMap
            // must already hold enough arrays of sufficient size.
            if(GameEngine.screenMode != 5) formationMap = new int[numPalettes][];
            for(int p = 0; p < numPalettes; p++) {
                if (GameEngine.screenMode != 5) formationMap[p] = new int[numColors];
                for(int j = 0; j < numColors; j++) {
                    int b = dis.readByte() & 0xFF;
                    // Each colour is four bytes, least significant first.
                    b |= (dis.readByte() & 0xFF) << 8;
                    b |= (dis.readByte() & 0xFF) << 16;
                    b |= (dis.readByte() & 0xFF) << 24;
                    // colours without alpha become fully transparent
                    if((b & 0xFF000000) == 0) b = 0x0;

                    formationMap[p][j] = b;
                }
            }
            int magicShort = GameStateHandler.readShortLE(dis);
            GameStateHandler.readShortLE(dis);
            int i = 0;
            int pxCount = imgWidth * imgHeight;
            // Any other marker leaves rgb all zero, which gives a fully transparent image.
            if(magicShort == 0x64F0) {
                // run-length encoded pixels: low bits pick the colour, high bits the repeat count
                while(i < pxCount) {
                    int b = dis.readUnsignedByte();
                    b &= 255;
                    int pxIndex = b & mask;
                    // The pixel count is copies + 1, since the do-while writes once before
                    // counting down. For example with 4 bits, byte 0x35 writes colour 5 four
                    // times.
                    int copies = b >> bitDepth;
                    // Pixels are decoded with palette 0 only; the other palettes are stored for
                    // later use.
                    int argb = formationMap[0][pxIndex];
                    int ci = copies;
                    do {
                        rgb[i++] = argb;
                    } while(--ci >= 0);
                }
            }

            if(GameEngine.screenMode != 5 && GameEngine.screenMode != 6) formationMap = null;

            dis.close();
            Image img = Image.createRGBImage(rgb, imgWidth, imgHeight, true);
            System.gc();

            return img;

        } catch (Throwable exc) {
            // Any failure, including a run that overflows rgb, is passed to rethrowUnchecked and
            // thrown from its result.
            throw rethrowUnchecked(exc);
        }
    }

    static String getString(int index) {
        if(index == 966) loaded = true;
        try {
            int len;
            // An empty span gives "" without touching the shared buffer; a bad index fails inside
            // the try and also gives "".
            if((len = (eventShorts[index + 1] & '\uffff') - (eventShorts[index] & '\uffff')) == 0) {
                return "";
            } else {
                textBuffer.setLength(0);
                int channel = eventShorts[index] & '\uffff';

                for(index = 0; index < len; ++index) {
                    int code;
                    // Codes below alphabet.length index it directly; the next six map to space, ^,
                    // |, `, ~ and _, and anything above maps to a space. For example with 60
                    // letters, code 62 gives '|'.
                    if((code = charData[index + channel] & 255) == alphabet.length()) {
                        textBuffer.append(' ');
                    } else if(code == alphabet.length() + 1) {
                        textBuffer.append('^');
                    } else if(code == alphabet.length() + 2) {
                        textBuffer.append('|');
                    } else if(code == alphabet.length() + 3) {
                        textBuffer.append('`');
                    } else if(code == alphabet.length() + 4) {
                        textBuffer.append('~');
                    } else if(code == alphabet.length() + 5) {
                        textBuffer.append('_');
                    } else if(code > alphabet.length() + 5) {
                        textBuffer.append(' ');
                    } else {
                        textBuffer.append(alphabet.charAt(code));
                    }
                }

                return textBuffer.toString();
            }
        } catch (Exception ex) {
            return "";
        }
    }

    /**
     * Uses the same code mapping as getString, but reads an arbitrary slice and does not catch
     * out-of-range indexes.
     */
    private static String decodeBytes(byte[] buffer, int offset, int length) {
        textBuffer.setLength(0);

        for(int index = offset; index < offset + length; ++index) {
            int b;
            if((b = buffer[index] & 255) == alphabet.length()) {
                textBuffer.append(' ');
            } else if(b == alphabet.length() + 1) {
                textBuffer.append('^');
            } else if(b == alphabet.length() + 2) {
                textBuffer.append('|');
            } else if(b == alphabet.length() + 3) {
                textBuffer.append('`');
            } else if(b == alphabet.length() + 4) {
                textBuffer.append('~');
            } else if(b == alphabet.length() + 5) {
                textBuffer.append('_');
            } else if(b > alphabet.length() + 5) {
                textBuffer.append(' ');
            } else {
                textBuffer.append(alphabet.charAt(b));
            }
        }

        return textBuffer.toString();
    }

    public static void ensureSlot(int slot) {
        // Created only on first use, with resourceId slot + 50 and loaded from "/3"; later calls
        // reuse it.
        if(menuItems[slot] == null) {
            menuItems[slot] = new Archive();
            menuItems[slot].resourceId = slot + 50;
            menuItems[slot].load("/3", slot);
        }

    }

    /**
     * Big-endian: 0x1234 stores 0x12 then 0x34.
     */
    public static void writeShort(byte[] buffer, int index, short value) {
        buffer[index] = (byte)(value >> 8);
        buffer[index + 1] = (byte)value;
    }

    /**
     * Big-endian: the most significant byte goes first, at index.
     */
    public static void writeInt(byte[] buffer, int index, int value) {
        buffer[index] = (byte)(value >> 24);
        buffer[index + 1] = (byte)(value >> 16);
        buffer[index + 2] = (byte)(value >> 8);
        buffer[index + 3] = (byte)value;
    }

}
