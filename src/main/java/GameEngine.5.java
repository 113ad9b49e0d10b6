/*
 * Keeps the game's state in static fields and saves it as a single 2422-byte record in a
 * RecordStore. syncRecord either packs the state and overwrites record 1, or loads and validates
 * that record. If no valid record exists, it calls resetState2, which calls buildTables to fill
 * the randomized code tables, and then writes a fresh record. decodeRow unpacks one row of packed
 * card data into cardsD and sets some flags. drawCalendar, findPrevious and findNext call
 * decodeRow for other months while they scan. findPrevious and findNext then decode curMonth
 * again, because cardsD and currentTier are shared state.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.rms.RecordStore;

public class GameEngine extends Canvas implements Runnable {
	
	/**
	 * Resets the per-cell tables to 28 entries with flag 20 and extra 0. It sets every playerX and
	 * bonusIds slot to -1 and clears current. playerX and bonusIds are allocated where they are
	 * declared, so only their contents change here.
	 */
	public static void initTables() {
        cellFlags = new short[28];
        cellExtra = new int[28];
        for (int i = 0; i < cellFlags.length; i++) {
            cellFlags[i] = 20;
            cellExtra[i] = 0;
        }
        for (int i = 0; i < playerX.length; i++) {
            playerX[i] = -1;
        }
        for (int i = 0; i < bonusIds.length; i++) {
            bonusIds[i] = -1;
        }
        highScores = new int[2];
        current = 0;
    }

    /**
     * When save is true, packs the state and overwrites record 1. Otherwise it loads record 1, or
     * creates it when it is absent or the wrong size. Both paths then call accessSettings(true).
     * Any exception is swallowed, and the finally block closes the store only if it is still open.
     */
    public static void syncRecord(boolean save) {
        RecordStore store = null;
        try {
            store = RecordStore.openRecordStore(recordName, true);
            // The buffer lives only for the length of one sync and is dropped again before the
            // store closes.
            saveBuffer = new byte[2422];
            if (save) {
                packState();
                // setRecord needs record 1 to exist already; the addRecord on the load path
                // creates it on first run.
                store.setRecord(1, saveBuffer, 0, 2422);
            } else {
                // A record of the wrong size is discarded and rebuilt
                if (store.getNumRecords() > 0 && store.getRecordSize(1) != saveBuffer.length) {
                    // MIDP refuses to delete a store that is still open, so it is closed before
                    // deleteRecordStore.
                    store.closeRecordStore();
                    RecordStore.deleteRecordStore(recordName);
                    store = RecordStore.openRecordStore(recordName, true);
                }
                // After the store is recreated it has no records, so control falls through to the
                // else branch and a fresh record is written.
                if (store.getNumRecords() > 0 && store.getRecordSize(1) == saveBuffer.length) {
                    store.getRecord(1, saveBuffer, 0);
                    KeyInput.loadSaveData();
                } else {
                    // Fresh defaults are built and written at once, so the next load finds a
                    // correctly sized record 1 in the new store.
                    resetState2();
                    packState();
                    store.addRecord(saveBuffer, 0, 2422);
                }
            }
            accessSettings(true);
            saveBuffer = null;
            store.closeRecordStore();
            // Setting store to null after a normal close stops the finally block from closing it a
            // second time.
            store = null;
        } catch (Exception ignored) {
        } finally {
            if (store != null) {
                try {
                    store.closeRecordStore();
                } catch (Exception ignored) {
                }
            }
        }
    }

    // Serializes the game state into saveBuffer at fixed offsets
    public static void packState() {
        // Month is shifted left by three bits and day is added, plus 1 unless this is a fresh
        // start. For example, month 2, day 5 and not fresh give 16 + 5 + 1 = 22.
        saveBuffer[0] = (byte) ((curMonth << 3) + curDay + (GameState.freshStart ? 0 : 1));
        saveBuffer[1] = (byte) depth;
        saveBuffer[2] = (byte) selectedIndex;
        saveBuffer[3] = flagR;
        writeShort(saveBuffer, 4, emptySlot);
        saveBuffer[6] = (byte) (flagS2 ? 1 : 0);
        saveBuffer[7] = (byte) (allowSound ? 1 : 0);
        // The year is stored as an offset from 2012 so that it fits in a byte; 2015 is saved as 3.
        saveBuffer[8] = (byte) (curYear - 2012);
        saveBuffer[10] = currentTier;
        // The booleans are packed as bit values: I=1, J=2, K=4, N=8, Z=16, Y=32, Ba=64.
        byte flags = (byte) (flagI ? 1 : 0);
        if (flagJ) {
            flags = (byte) (flags | 2);
        }
        if (flagK) {
            flags = (byte) (flags | 4);
        }
        if (flagN) {
            flags = (byte) (flags | 8);
        }
        if (flagZ) {
            flags = (byte) (flags | 16);
        }
        if (flagBa) {
            flags = (byte) (flags | 64);
        }
        if (flagY) {
            flags = (byte) (flags | 32);
        }
        saveBuffer[11] = flags;
        saveBuffer[12] = (byte) (allowExit ? 1 : 0);
        saveBuffer[13] = (byte) contractCount;
        // Each short takes two bytes, so the blocks sit end to end. The 96 cell entries fill
        // 14..205, the 260 events fill 206..725, the two 160-entry code tables fill 726..1045 and
        // 1046..1365, and the 16 starts fill 1366..1397.
        for (int i = 0; i < 96; i++) {
            writeShort(saveBuffer, 14 + (i << 1), cellTable[i]);
        }
        for (int i = 0; i < 260; i++) {
            writeShort(saveBuffer, 206 + (i << 1), eventTable[i]);
        }
        for (int i = 0; i < 160; i++) {
            writeShort(saveBuffer, 726 + (i << 1), codeTableM[i]);
        }
        for (int i = 0; i < 160; i++) {
            writeShort(saveBuffer, 1046 + (i << 1), codeTableN[i]);
        }
        for (int i = 0; i < 16; i++) {
            writeShort(saveBuffer, 1366 + (i << 1), eventStarts[i]);
        }
        System.arraycopy(statusBytes, 0, saveBuffer, 1398, 5);
        for (int i = 0; i < leftScores.length; i++) {
            writeShort(saveBuffer, 1403 + (i << 1), leftScores[i]);
        }
        for (int i = 0; i < rightScores.length; i++) {
            writeShort(saveBuffer, 1415 + (i << 1), rightScores[i]);
        }
        for (int i = 0; i < 20; i++) {
            // Only the low byte of each day flag is kept, so -1 is stored as 0xFF.
            saveBuffer[i + 1419] = (byte) dayFlagsF[i];
        }
        for (int i = 0; i < 32; i++) {
            saveBuffer[i + 1439] = (byte) dayFlagsG[i];
        }
        for (int i = 0; i < 14; i++) {
            saveBuffer[i + 1471] = (byte) dayFlagsH[i];
        }
        for (int i = 0; i < dayEntries.length; i++) {
            writeShort(saveBuffer, 1485 + (i << 1), dayEntries[i]);
        }
        for (int i = 0; i < codeTableO.length; i++) {
            writeShort(saveBuffer, 2253 + (i << 1), codeTableO[i]);
        }
        saveBuffer[2271] = flagS;
        for (int i = 0; i < actionBuffer.length; i++) {
            saveBuffer[i + 2272] = actionBuffer[i];
        }
        writeShort(saveBuffer, 2280, stateG);
        saveBuffer[2282] = (byte) selectedIndex;
        saveBuffer[2283] = (byte) counterK;
        saveBuffer[2284] = (byte) counterP;
        saveBuffer[2285] = (byte) counterL;
        // The offsets step by four bytes, matching one int per writeInt call.
        writeInt(saveBuffer, 2286, bonusBase);
        writeInt(saveBuffer, 2290, counterR);
        writeInt(saveBuffer, 2294, balance);
        for (int i = 0; i < cacheBytesC.length; i++) {
            saveBuffer[i + 2298] = cacheBytesC[i];
        }
        saveBuffer[2321] = (byte) GameState.optionIndex;
        for (int i = 0; i < 48; i++) {
            saveBuffer[i + 2322] = bufT[i];
        }
        for (int i = 0; i < 3; i++) {
            saveBuffer[i + 2379] = colourR[i];
        }
        for (int i = 0; i < 3; i++) {
            saveBuffer[i + 2382] = colourG[i];
        }
        // hasPending is stored inverted: the byte is 0 when something is pending.
        saveBuffer[2385] = (byte) (hasPending ? 0 : 1);
        writeShort(saveBuffer, 2386, lastEvent);
        for (int i = 0; i < 4; i++) {
            saveBuffer[i + 2388] = contractBytes[i];
        }
        saveBuffer[2392] = (byte) (paused ? 1 : 0);
        saveBuffer[2393] = (byte) GameState.teamIndex;
        saveBuffer[2394] = (byte) (GameState.vibrationOn ? 1 : 0);
        saveBuffer[2395] = (byte) (GameState.hintsOn ? 1 : 0);
        saveBuffer[2396] = (byte) GameState.speedLevel;
        writeInt(saveBuffer, 2405, counterS);
        writeInt(saveBuffer, 2409, counterU);
        for (int i = 0; i < 3; i++) {
            saveBuffer[i + 2417] = tableX[i];
        }
        saveBuffer[2421] = (byte) GameState.teamIndex;
        writeInt(saveBuffer, 2290, counterR);
        // The GameState score fields take bytes 2370..2378, between the bufT block and the colour
        // blocks.
        saveBuffer[2378] = GameState.lastOutcome;
        writeInt(saveBuffer, 2370, GameState.bestScore);
        writeInt(saveBuffer, 2374, GameState.totalScore);
    }

    /**
     * Restores new-game defaults and then rebuilds the code tables. counters and rangeBase are not
     * set here, so they must already hold valid ranges before buildTables reads them.
     */
    public static void resetState2() {
        emptySlot = -1;
        GameState.freshStart = true;
        curMonth = 0;
        curDay = 0;
        curYear = 2012;
        flagS2 = false;
        flagZ = false;
        flagBa = false;
        allowSound = true;
        // Sound starts switched off only when both depth is 10 or more and selectedIndex is 16 or
        // more.
        if (depth >= 10 && selectedIndex >= 16) {
            allowSound = false;
        }
        flagY = false;
        flagI = false;
        flagJ = false;
        flagK = false;
        allowExit = true;
        // The event table starts as the identity order, with entry i equal to i.
        for (int i = 0; i < eventTable.length; i++) {
            eventTable[i] = (short) i;
        }
        fillShorts(dayFlagsF, (short) -1);
        fillShorts(dayFlagsG, (short) -1);
        eventStarts = new short[]{
            0, 2, 44, 53, 86, 98, 128, 160, 168, 177, 204, 205, 220, 221, 240, 241};
        fillShorts(dayEntries, (short) 0);
        fillShorts(cellTable, (short) -1);
        fillShorts(codeTableO, (short) 0);
        fillBytes(actionBuffer, (byte) 0);
        flagS = 0;
        stateG = 0;
        // codeTableN[128] is the code that buildTables pins at codeTableM[128] and leaves out of
        // the six rows it copies.
        codeTableN[0] = 7;
        codeTableN[16] = 45;
        codeTableN[32] = 95;
        codeTableN[48] = 129;
        codeTableN[64] = 169;
        codeTableN[80] = 209;
        codeTableN[128] = 0;
        codeTableN[129] = 1;
        buildTables();
        counterK = 0;
        counterP = 0;
        counterL = 0;
        bonusBase = 0;
        counterR = 0;
        counterS = 0;
        balance = 0;
        for (int i = 0; i < cacheBytesC.length; i++) {
            cacheBytesC[i] = 0;
        }
        fillBytes(bufT, (byte) -1);
        fillBytes(colourR, (byte) -1);
        fillBytes(colourG, (byte) -1);
        fillBytes(contractBytes, (byte) -1);
        hasPending = false;
        lastEvent = -1;
        paused = false;
        GameState.vibrationOn = false;
        GameState.hintsOn = true;
        GameState.speedLevel = 0;
        contractCount = randomRange(0, 16);
        fillBytes(tableX, (byte) 0);
    }

    /**
     * Fills codeTableM in two parts. Entries 0..127 are eight groups of 16 codes. Entries 128..159
     * form an 8-row by 4-column grid, where row r and column c sit at 128 + r*4 + c.
     */
    public static void buildTables() {
        short[] rowBuffer = new short[32];
        for (int row = 0; row < 8; row++) {
            int group = row;
            short[] tiles = rowBuffer;
            // Groups 5 to 7 copy 16 codes straight from tile rows 10 to 12.
            if (group >= 5) {
                copyTileRow(tiles, group + 5, false);
                for (int i = 0; i < 16; i++) {
                    codeTableM[(group << 4) + i] = tiles[i];
                }
            } else {
                // For groups 0 to 4, eight codes come from tile row 2g, six random codes follow,
                // and then the first two codes of row 2g+1. For group 2, row 4 fills 32..39, the
                // random codes fill 40..45 and row 5 fills 46..47.
                copyTileRow(tiles, group << 1, false);
                for (int i = 0; i < 8; i++) {
                    codeTableM[(group << 4) + i] = tiles[i];
                }
                // Fill six more distinct random codes
                int added = 0;
                while (added < 6) {
                    int candidate;
                    if (group >= 5) {
                        candidate = randomRange(0, counters[group + 5] - 1) + rangeBase[group + 5];
                    } else {
                        // Candidates are drawn from rangeBase[2g] plus a random offset within
                        // counters[2g]. The loop keeps drawing until six codes are found that
                        // differ from the ones already placed, so the range must hold that many.
                        candidate = randomRange(0, counters[group << 1] - 1) + rangeBase[group << 1];
                    }
                    short code = (short) candidate;
                    boolean duplicate = false;
                    for (int j = 0; j < added + 8; j++) {
                        if (codeTableM[(group << 4) + j] == code) {
                            duplicate = true;
                        }
                    }
                    if (!duplicate) {
                        codeTableM[(group << 4) + 8 + added] = code;
                        added++;
                    }
                }
                copyTileRow(tiles, (group << 1) + 1, false);
                codeTableM[(group << 4) + 14] = tiles[0];
                codeTableM[(group << 4) + 15] = tiles[1];
            }
        }
        for (int i = 0; i < 32; i++) {
            codeTableM[i + 128] = (short) i;
        }
        short[] pool = rowBuffer;
        // The row counts add up to 32. The row that levelHalf assigns to the pinned code gives one
        // code fewer, so slot 128 plus 31 copied codes fill 128..159.
        byte[] perRow = {
            6, 5, 6, 5, 5, 5
        };
        codeTableM[128] = codeTableN[128];
        byte offset = 1;
        for (int row = 0; row < 6; row++) {
            copyTileRow(pool, row << 1, false);
            if (levelHalf(codeTableN[128]) == row) {
                byte[] counts = perRow;
                int slot = row;
                counts[slot]--;
            }
            int placed = 0;
            int source = 0;
            while (placed < perRow[row]) {
                // The pinned code is skipped wherever it appears in a row, so it is never placed
                // twice.
                if (codeTableN[128] != pool[source]) {
                    codeTableM[offset + 128 + placed] = pool[source];
                    placed++;
                }
                source++;
            }
            offset += perRow[row];
        }
        short[] order = new short[32];
        System.arraycopy(codeTableM, 128, order, 0, 32);
        short[] picks = new short[32];
        short[] topShorts = new short[8];
        byte[] topFlags = new byte[8];
        byte[] slotFlags = new byte[32];
        // Team t picks the event at the start of range 2t, where that start is the sum of
        // counters[0..2t-1]. For team 2, that sum is counters[0] through counters[3].
        for (int team = 0; team < 5; team++) {
            short start = 0;
            for (int i = 0; i < team << 1; i++) {
                start += counters[i];
            }
            picks[team] = eventTable[start];
        }
        // The four merge calls share the picks, order, flag and scratch arrays, and each call
        // passes a different start position.
        KeyInput.mergeTopEntries(picks, order, topFlags, slotFlags, topShorts, 5, 2);
        KeyInput.mergeTopEntries(picks, order, topFlags, slotFlags, topShorts, 8, 7);
        KeyInput.mergeTopEntries(picks, order, topFlags, slotFlags, topShorts, 16, 7);
        KeyInput.mergeTopEntries(picks, order, topFlags, slotFlags, topShorts, 24, 7);
        // Bit mask of picks already placed, 8 bits per column
        int usedMask = 0;
        // Column 0 copies picks 0..7 straight down. Columns 1 to 3 each take their eight
        // candidates from picks[column*8..column*8+7], and odd columns fill the rows from bottom
        // to top.
        for (int column = 0; column < 4; column++) {
            for (int slotIndex = 0; slotIndex < 8; slotIndex++) {
                if (column != 0) {
                    int target = slotIndex;
                    if ((column & 1) != 0) {
                        target = 7 - slotIndex;
                    }
                    boolean placed = false;
                    int lastFree = 0;
                    int candidate;
                    for (candidate = 0; candidate < 8; candidate++) {
                        // Each column c from 1 to 3 owns bits 8*(c-1) to 8*(c-1)+7, so a pick is
                        // never used twice within its column.
                        if ((usedMask & 1 << 8 * (column - 1) + candidate) == 0) {
                            short code = picks[(column << 3) + candidate];
                            lastFree = candidate;
                            // A candidate is accepted only when its levelHalf differs from that of
                            // the row's column-0 pick.
                            if (levelHalf(code) != levelHalf(picks[target])) {
                                order[(target << 2) + column] = code;
                                usedMask |= 1 << 8 * (column - 1) + candidate;
                                placed = true;
                                break;
                            }
                        }
                    }
                    // If every unused candidate shares the row's levelHalf, the last unused one is
                    // placed anyway.
                    if (candidate == 8 && !placed) {
                        order[(target << 2) + column] = picks[(column << 3) + lastFree];
                        usedMask |= 1 << 8 * (column - 1) + lastFree;
                    }
                } else {
                    order[(slotIndex << 2) + column] = picks[slotIndex];
                }
            }
        }
        System.arraycopy(order, 0, codeTableM, 128, 32);
    }

    /**
     * Copies one 64-byte block between bufA and blockStore. The store holds 72 blocks and is
     * allocated on first use. The kind offsets are 3 to 0, 1 to 13, 4 to 24 and 2 to 61, so kind 2
     * with index 3 uses block 64, which is bytes 4096..4159. Any other kind always uses block 0.
     */
    public static void copyBlock(int kind, boolean store, int index) {
        int block;
        if (blockStore == null) {
            blockStore = new byte[4608];
        }
        block = 0;
        switch (kind) {
            case 1:
                block = index + 13;
                break;
            case 2:
                block = index + 61;
                break;
            case 3:
                block = index;
                break;
            case 4:
                block = index + 24;
                break;
        }
        if (store) {
            for (int i = 0; i < 64; i++) {
                blockStore[(block << 6) + i] = bufA[i];
            }
        } else {
            for (int i = 0; i < 64; i++) {
                bufA[i] = blockStore[(block << 6) + i];
            }
        }
    }

    // Each packed byte holds a 2-bit type and a 6-bit value
    public static void decodeRow(int row, int level, boolean live, boolean preview) {
        try {
            // The row's tier is read first, and the adjustments below both use and change it.
            currentTier = dataD7[row];
            byte[] packed = new byte[8];
            // Each row takes eight bytes, starting at row*8 in dataB10.
            System.arraycopy(dataB10, row << 3, packed, 0, 8);

            for (int i = 0; i < 8; i++) {
                // The signed shift is masked with 3, so for example byte 0x85 splits into type 2
                // and value 5. The locals type and value keep these raw values for every later
                // check.
                cardsD[i << 1] = (byte) (packed[i] >> 6 & 3);
                byte type = cardsD[i << 1];
                cardsD[(i << 1) + 1] = (byte) (packed[i] & 63);
                byte value = cardsD[(i << 1) + 1];

                // Above 20, each extra count adds two to a cap on how far type-1 values are
                // shifted. With counters at 23 the cap is 6: tier 4 adds 4, and tier 9 adds only
                // 6.
                if (counters[level] > 20 && type == 1) {
                    if (currentTier <= (counters[level] - 20 << 1)) {
                        cardsD[(i << 1) + 1] += currentTier;
                    } else {
                        cardsD[(i << 1) + 1] += counters[level] - 20 << 1;
                    }
                }

                // A type-0 value between 2 and cap+1 becomes a type-1 card taken from dataC8.
                // currentTier is set to value-1 here, which changes the tier used for the later
                // cards in the row.
                if (counters[level] > 20 && type == 0 && value <= ((counters[level] - 20 << 1) + 1) && value >= 2) {
                    if (currentTier <= counters[level] - 20 << 1) {
                        currentTier = (byte) (value - 1);
                        cardsD[(i << 1) + 1] = dataC8[currentTier - 1];
                        cardsD[i << 1] = 1;
                    }
                }

                // The check uses the raw value, not the shifted one. With counters at 12, any
                // type-1 card of value 22 or more is cleared.
                if (type == 1 && value >= (counters[level] - 1 << 1)) {
                    cardsD[i << 1] = 0;
                    cardsD[(i << 1) + 1] = 0;
                }

                if (type == 2 && level >= 6 && value == 2) {
                    cardsD[i << 1] = 0;
                    cardsD[(i << 1) + 1] = 0;
                }

                // Preview decoding has none of the flag side effects below.
                if (!preview) {
                    if (row <= 2 && type == 2 && value < 3) {
                        // lookupTable holds three thresholds per level, one for each of the values
                        // 0 to 2.
                        if (animFrame < lookupTable[level * 3 + value]) {
                            switch (value) {
                                case 0:
                                    flagI = true;
                                    break;
                                case 1:
                                    flagJ = true;
                                    break;
                                case 2:
                                    flagK = true;
                                    break;
                            }
                        }
                    }
                }

                if (!preview && live && !allowExit) {
                    if (type == 3) {
                        contractBytes[2] = -2;
                    }
                }

                if (type == 2 && value < 3 && level >= 10) {
                    cardsD[i << 1] = 0;
                    cardsD[(i << 1) + 1] = 0;
                }
            }
        } catch (Exception ignore) {
        }
    }

    /**
     * Draws six day cells in two columns and three rows. Cell c sits at x = 4 + (c % 2) * 62 and y
     * = 25 + (c / 2) * 39, so cell 3 is at 66, 64. The selected cell gets the other outline
     * colour.
     */
    public static void drawCalendar(int selected, int month) {
	    cardCode = 0;
        height = 0;
        drawFramedBox(0, 19, 128, 129, 5329490);
        drawInnerBox(1, 20, 126, 127);
        for (int cell = 0; cell < 6; cell++) {
            if (selected == cell) {
                drawOutline(4 + cell % 2 * 62, 25 + cell / 2 * 39, 15667730);
            } else {
                drawOutline(4 + cell % 2 * 62, 25 + cell / 2 * 39, 4079167);
            }
        }
        if (allowSave) {
            menuItems[2].drawFrame(graphics, 37, 60, 21, 0);
        }
        if (allowLoad) {
            menuItems[2].drawFrame(graphics, 38, 60, 143, 0);
        }
        // index runs from firstCell for six cells, and slot is the screen position from 0 to 5.
        for (int index = firstCell, slot = 0; index < 6 + firstCell; index++, slot++) {
            int day = index;
            // Days past the eighth belong to the following month
            if (index >= 8) {
                day = index - 8;
                // The month changed here carries over to the later cells and to the header value
                // set below.
                month = goalCount + 1;
                decodeRow(month, depth, true, false);
            }
            // The cellState tested below is whatever value handleInput leaves behind for this day.
            handleInput(day, true, month, 0, -1);
            // The label shows (month + 6) % 12 + 1 as two digits, then a slash and monthDays[day],
            // also two digits. Month 7 gives "02".
            String label = new StringBuffer().append((month + 6) % 12 + 1 < 10 ? "0" : "").append((month + 6) % 12 + 1).append("/").append(monthDays[day] < 10 ? "0" : "").append(monthDays[day]).toString();
            drawTextBox(graphics, label, 3 + slot % 2 * 61 + 18, 34 + (slot >> 1) * 39 + 4 - 12, 0, 1, 1);
            if (cellState != 0) {
                // Cells that are current or in the future are highlighted, as are state-3 cells at
                // depth 6 or more. A past cell is drawn only if its entry is not -2, or if flagN
                // is set and its state is 4.
                if (month >= curMonth && (month != curMonth || curDay <= day) || depth >= 6 && cellState == 3) {
                    KeyInput.drawHighlight(slot);
                } else if (dayEntries[(month << 5) + (day << 2)] != -2 || flagN && cellState == 4) {
                    // dayEntries stores four shorts per day and 32 per month: two codes and two
                    // numbers. Month 1, day 2 starts at entry 40.
                    cardCode = (short) dayEntries[(month << 5) + (day << 2)];
                    height = (short) dayEntries[(month << 5) + (day << 2) + 1];
                    drawGlyphRun(graphics, cardCode, 3 + slot % 2 * 61 + 5, 34 + (slot >> 1) * 39 + 11);
                    drawGlyphRun(graphics, height, 3 + slot % 2 * 61 + 37, 34 + (slot >> 1) * 39 + 11);
                    drawTextBox(graphics, new StringBuffer().append(dayEntries[(month << 5) + (day << 2) + 2]).append(":").append(dayEntries[(month << 5) + (day << 2) + 3]).toString(), 3 + slot % 2 * 61 + 28, 34 + (slot >> 1) * 39 + 14, 0, 2, 1);
                    drawTextBox(graphics, describeEntry(cardCode), 3 + slot % 2 * 61 + 5 + 7, 34 + (slot >> 1) * 39 + 21, 0, 2, 2);
                    drawTextBox(graphics, describeEntry(height), 3 + slot % 2 * 61 + 37 + 7, 34 + (slot >> 1) * 39 + 21, 0, 2, 2);
                }
            }
            if (cellState != 0 && (depth < 11 || cellState != 3) && (depth <= 10 || cellState != 4)) {
                drawTextLine(wrapText(getString(cellIcons[cellState]), 0, 51), 3 + slot % 2 * 61 + 10 + 20, 34 + (slot >> 1) * 39 + 4 - 5, 5, 2, 1);
            }
            if (selected == slot) {
                // Only the selected slot updates cellActive and cellFuture, so they describe the
                // cursor cell.
                cellActive = cellState != 0 && cellState != 5 && cellState != 4;
                if (depth >= 11 && cellState == 3) {
                    cellActive = false;
                }
                // cellFuture is true only for a future cell whose state is 0 and whose month is 0.
                cellFuture = month > curMonth || month == curMonth && curDay < day ? cellState == 0 && month == 0 : false;
            }
        }
        FlowMessage.setMessage(cellFuture ? 630 : 932);
        GameState.headerVisible = true;
        GameState.headerValue = month + 1;
        GameState.headerType = 13;
    }

    /**
     * Scans forward from the current day for the first cell where input ends up blocked after
     * handleInput. cursorRow is set to that distance, counting each month as eight days. From
     * month 2, day 5, a match at month 3, day 1 gives 8 - 4 = 4. cursorRow stays -1 when paused,
     * in month 11, or when nothing is found before month 11.
     */
    public static void findPrevious() {
        cursorRow = -1;
        if (paused) {
            return;
        }
        int month = curMonth;
        int day = curDay;
        if (month == 11) {
            return;
        }
        while (cursorRow == -1) {
            boolean found = false;
            decodeRow(month, depth, false, false);
            for (; day < 8; day++) {
                handleInput(day, false, month, 1, -2);
                int state = cellState;
                if (KeyInput.isInputBlocked()) {
                    cursorRow = (month - curMonth << 3) + (day - curDay);
                    found = true;
                    break;
                }
            }
            if (found) {
                break;
            }
            month++;
            day = 0;
            if (month >= 11) {
                break;
            }
        }
        // The scan overwrote cardsD, so the current month is decoded again before returning.
        decodeRow(curMonth, depth, false, false);
    }

    /**
     * Finds the first upcoming cell where handleInput sets dirA, and stores cardIds[dirA] in
     * ageLimit. ageLimit stays -1 when paused or when nothing is found before month 11.
     */
    public static void findNext() {
        if (paused) {
            return;
        }
        ageLimit = -1;
        dirA = -1;
        int month = curMonth;
        int day = curDay;
        // Day 8 is one past the last of the month's eight days, so the scan starts at day 0 of the
        // next month.
        if (day == 8) {
            day = 0;
            month++;
        }
        if (curMonth == 1 && month == 0) {
            month = 1;
            day = 2;
        }
        if (month == 11) {
            return;
        }
        // cardIds is backed up because each handleInput call may rewrite it; it is restored after
        // the scan.
        System.arraycopy(cardIds, 0, slotsBackup, 0, 32);
        while (ageLimit == -1) {
            boolean found = false;
            decodeRow(month, depth, false, false);
            for (; day < 8; day++) {
                handleInput(day, false, month, 0, -1);
                if (dirA != -1) {
                    ageLimit = cardIds[dirA];
                    found = true;
                    break;
                }
            }
            if (found) {
                break;
            }
            month++;
            day = 0;
            if (month >= 11) {
                break;
            }
        }
        System.arraycopy(slotsBackup, 0, cardIds, 0, 32);
        decodeRow(curMonth, depth, false, false);
    }

    /**
     * Target that drawCalendar draws into.
     */
    static Graphics graphics;
    private static boolean busy;
    private static int[] stepOffsets = {0, 1, 3};
    static int[] rangeBase = new int[13];
    static int[] counters = new int[13];
    private static int[] highScores;
    static short[] cellFlags;
    static int[] cellExtra;
    static short[] playerX = new short[10];
    static short[] bonusIds = new short[10];
    public static final int[] monthDays;
    public static short markerValue;
    private static boolean dirty;
    /**
     * drawCalendar uses menuItems[2] for the save and load markers.
     */
    public static Archive[] menuItems;
    public static int current;
    public static int curMonth;
    public static int curYear;
    /**
     * The first 32 entries are saved and restored around findNext's scan.
     */
    protected static short[] cardIds;
    protected static short[] slotsBackup;
    public static byte[] colourR;
    public static byte[] colourG;
    protected static int selectedIndex;
    protected static int animFrame;
    protected static byte[] bufA;
    protected static byte[] auxBuffer;
    protected static short[] dayEntries;
    static final byte[] digitMasks;
    static byte[] buttonSize;
    static byte[] footerOffsets;
    public static byte[] adjacency;
    private static byte[] dataB10;
    private static byte[] dataC8;
    private static byte[] dataD7;
    static final byte[] kitCodes;
    static final byte[] lookupTable;
    public static short[] eventStarts;
    public static byte[] statusBytes;
    public static short emptySlot;
    public static short[] dayFlagsF;
    public static short[] dayFlagsG;
    public static short[] dayFlagsH;
    protected static int depth;
    public static String recordName;
    public static byte flagR;
    public static short[] eventTable;
    /**
     * Entries 0..127 are the code groups; entries 128..159 are the 8-by-4 grid that buildTables
     * builds.
     */
    public static short[] codeTableM;
    public static short[] codeTableN;
    public static short[] codeTableO;
    public static byte[] actionBuffer;
    public static byte flagS;
    public static short stateG;
    public static int counterK;
    public static int counterL;
    public static int counterP;
    public static int bonusBase;
    public static int counterR;
    public static int counterS;
    public static int balance;
    public static int counterU;
    public static byte[] bufT;
    public static boolean hasPending;
    public static short lastEvent;
    /**
     * 72 blocks of 64 bytes, addressed by copyBlock.
     */
    public static byte[] blockStore;
    public static int cellState;
    /**
     * Pairs of type and value for the eight cards of the last decoded row.
     */
    public static byte[] cardsD;
    public static byte[] bufW;
    public static byte currentTier;
    public static boolean allowSave;
    public static boolean allowLoad;
    public static boolean flagI;
    public static boolean flagJ;
    public static boolean flagK;
    public static boolean allowExit;
    public static boolean allowSound;
    public static boolean flagN;
    static int curDay;
    public static short[] cellTable;
    public static short[] cellIcons;
    public static boolean cellActive;
    public static boolean cellFuture;
    public static short cardCode;
    public static short height;
    public static boolean paused;
    /**
     * Index of the day shown in the first calendar slot; indices of 8 and above fall in the
     * following month.
     */
    public static int firstCell;
    public static int goalCount;
    /**
     * Distance in days to the cell found by findPrevious, or -1 when none was found.
     */
    private static int cursorRow;
    private static int ageLimit;
    public static boolean flagS2;
    public static byte[] tableX;
    private static boolean soundOn;
    public static short[] leftScores;
    public static short[] rightScores;
    public static byte[] contractBytes;
    public static int dirA;
    public static int contractCount;
    /**
     * Holds the 2422-byte record only while syncRecord runs.
     */
    protected static byte[] saveBuffer;
    public static boolean flagY;
    public static boolean flagZ;
    public static boolean flagBa;
    public static byte[] cacheBytesC;

}
