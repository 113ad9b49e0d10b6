/*
 * Runs game setup and teardown in steps, turns raw key bits into per-frame press, release and
 * double-tap events, reads records from chaptered resource files, and computes slot and item
 * values for teams. loadStage and releaseStage each do one step of work per value of the shared
 * state counter, so calling them again as state rises walks through a whole load or teardown
 * sequence. Record reads go through selectRecord, which picks the chapter file that holds a record
 * index and moves the shared resourceStream to that record. streamPos tracks the stream position,
 * and readByte, readFully and skipBytes each advance it by the amount requested. The slot helpers
 * share slotGrid, while slotPrices and slotAges hold data for the player's team only.
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.midlet.MIDlet;

public final class GameStateHandler extends GameEngine {

    /**
     * Divides by ten and rounds half up for non-negative input, so 47 gives 5, 45 gives 5 and 44
     * gives 4. A negative input has a negative remainder and is never rounded up, so -47 gives -4.
     */
    public static int divideRounded(int value) {
        return (value / 10) + (value % 10 > 4 ? 1 : 0);
    }

    /**
     * Builds a big-endian 64-bit value from the byte at offset and the seven after it, most
     * significant first. Each byte is masked with 255 so its sign does not spread into the higher
     * bits. The bytes from offset to offset + 7 must all lie in the array.
     */
    public static long readLong(byte[] data, int offset) {
        return (((long) (data[offset] & 255)) << 56) | (((long) (data[offset + 1] & 255)) << 48) | (((long) (data[offset + 2] & 255)) << 40) | (((long) (data[offset + 3] & 255)) << 32) | (((long) (data[offset + 4] & 255)) << 24) | (((long) (data[offset + 5] & 255)) << 16) | (((long) (data[offset + 6] & 255)) << 8) | ((long) (data[offset + 7] & 255));
    }

    protected static final void clearScreen() {
        // Covers the same 128 by 160 area that render sets as its clip.
        GameEngine.fillRect(0, 0, 128, 160, 0);
    }

    protected static void updateKeyState() {
        // When the game is over, this ends the game and does no input handling for the frame.
        if (GameState.gameOver) {
            GameEngine.endGame();
            return;
        }
        int keys = KeyInput.readKeys();
        // Keys held now but not last frame count as pressed, and keys held last frame but not now
        // count as released. For example, previous 0110 and current 0011 give pressed 0001 and
        // released 0100.
        pressedKeys = (~prevKeys) & keys;
        releasedKeys = prevKeys & (~keys);
        prevKeys = keys;
        holdFrames++;
        if (pressedKeys != 0) {
            // A second press of the same key within a few frames counts as a double tap
            if (lastKey != 0 && (pressedKeys == 256 && holdFrames < 5 || holdFrames < 5) && lastKey == pressedKeys) {
                // A double tap needs the same key set pressed again while holdFrames is still
                // below 5. Clearing lastKey means a third quick press starts a new pair instead of
                // repeating the double tap.
                doubleTapKey = pressedKeys;
                lastKey = 0;
            } else {
                // Any other new press restarts the frame count and stores this key set so the next
                // press can be compared with it.
                holdFrames = 0;
                doubleTapKey = 0;
                lastKey = pressedKeys;
            }
        } else if (doubleTapKey != 0) {
            // doubleTapKey lasts only for the frame of the second press, and the first later frame
            // with no new press clears it.
            doubleTapKey = 0;
        }
        inputCounter++;
        inputCounter = 0;
        idleTimer++;
        // On these screens from stage 6 on, idleTimer counts consecutive frames with key bit 256
        // held, and letting go resets it. With holdDelay 10 the limit is 17, so saveSelection runs
        // when the count reaches 18. After that, flagSent blocks further runs until some other
        // code clears it.
        if (GameState.stage >= 6 && (GameState.screenId == 513 || GameState.screenId == 518 || GameState.screenId == 257)) {
            if (!GameEngine.isHeld(256)) {
                idleTimer = 0;
                return;
            }
            if (idleTimer > holdDelay + 2 + 5 && !GameState.flagSent) {
                GameFlow.saveSelection();
                GameState.timerCounter = 0;
                GameState.flagSent = true;
                return;
            }
        } else {
            idleTimer = 0;
        }
    }

    /**
     * Runs one loading step for the current state. Any exception ends that step quietly, so a
     * failed step just returns and the next call carries on with the next state.
     */
    protected static void loadStage() {
        try {
            switch (state) {
                case 1:
                    stageOffsets = null;
                    stageData = null;
                    stringCount = 0;
                    GameEngine.setResourcePath("/5");
                    // Record 0 of the "/5" resource holds the counted text table that is read into
                    // stageOffsets and stageData.
                    selectRecord(0);
                    readCountedTextTable(resourceStream);
                    GameEngine.releaseCache();
                    GameState.textValue = GameEngine.getText(495);
                    GameState.labels[6] = GameEngine.getText(293);
                    stageLoaded = true;
                    return;
                case 2:
                    GameEngine.loadPart(0);
                    GameEngine.loadPart(8);
                    return;
                case 3:
                    return;
                case 4:
                    GameEngine.loadPart(9);
                    GameEngine.loadPart(10);
                    return;
                case 5:
                    // Creates the single archive entry at offset 0 only once, so the load in step
                    // 13 has an entry to use. If step 13 runs without this step, the null access
                    // is caught by the outer handler.
                    if (Archive.entries == null) {
                        Archive.entries = new Archive[1];
                        for (int i = 0; i <= 0; i++) {
                            Archive.entries[0] = new Archive();
                            Archive.entries[0].offset = 0;
                        }
                    }
                    GameEngine.setResourcePath("/2");
                    loading = true;
                    return;
                case 6:
                case 7:
                case 8:
                case 9:
                case 10:
                case 11:
                case 12:
                    return;
                case 13:
                    Archive.entries[0].load("/2", 0);
                    // levelMax is four thirds of the first payload byte and levelMin is a third of
                    // it. A payload of 30 gives 40 and 10. The byte cast cuts off results above
                    // 127.
                    levelMax[0] = (byte) ((Archive.entries[0].payload[0] * 4) / 3);
                    levelMin[0] = (byte) (levelMax[0] - Archive.entries[0].payload[0]);
                    return;
                case 14:
                    GameEngine.releaseCache();
                    loading = false;
                    return;
                case 15:
                    GameEngine.setResourcePath("/1");
                    try {
                        selectRecord(5);
                        recordCount = readByte();
                        // Each record takes 21 + 4 = 25 bytes, so 4 records need a 100-byte
                        // buffer. If readByte returns -1 at the end of the stream, the size is
                        // negative and the caught exception ends the step.
                        byte[] h2 = new byte[(recordCount * 21) + (recordCount << 2)];
                        gameData = h2;
                        readFully(h2, h2.length);
                        return;
                    } catch (Exception e) {
                        return;
                    }
                case 16:
                    // The section table from resource 4 is read before the cache is released, then
                    // split into info text and item costs by loadSection.
                    byte[] h3 = GameEngine.loadBytes(4);
                    GameEngine.releaseCache();
                    loadSection(h3, 0);
                    loadSection(h3, 1);
                    return;
                case 17:
                    loadResourceTable();
                    return;
                case 18:
                    reloadState(false);
                    return;
                case 19:
                    try {
                        // getAppProperty returns null for a missing property, and the resulting
                        // exception is caught, so operatorFlag is false unless the property exists
                        // and is not "0".
                        if (((MIDlet) GloftRFM3.app).getAppProperty("URL-OPERATOR").equals("0")) {
                            operatorFlag = false;
                            return;
                        }
                        operatorFlag = true;
                        return;
                    } catch (Exception e2) {
                        operatorFlag = false;
                        return;
                    }
                case 20:
                    GameEngine.setState(5);
                    stageReady = 1;
                    return;
                default:
                    // Any state with no case of its own, including 0 and values above 20, only
                    // asks for garbage collection.
                    System.gc();
                    return;
            }
        } catch (Exception e3) {
            return;
        }
    }

    /**
     * Runs the second stepped sequence on the same state counter. It drops the cached archive,
     * loads team, rank, group and shop data, then chooses the screen to continue on. Exceptions
     * end the current step quietly.
     */
    protected static void releaseStage() {
        try {
            switch (state) {
                case 1:
                    GameState.menuIndex = -1;
                    try {
                        GameEngine.cachedBuffer = null;
                        // Archive 7 and cachedArchive are cleared only when that archive is open.
                        // Their references are set to null before gc so that their memory can be
                        // reclaimed.
                        if (archives[7] != null) {
                            cachedArchive.entries = null;
                            cachedArchive = null;
                            archives[7].close();
                            archives[7] = null;
                        }
                        System.gc();
                        return;
                    } catch (Exception e) {
                        return;
                    }
                case 2:
                    lookupTable = new int[4][256];
                    return;
                case 3:
                    GameEngine.setResourcePath("/3");
                    loading = true;
                    return;
                case 4:
                    GameEngine.loadPart(5);
                    GameEngine.loadPart(6);
                    return;
                case 5:
                    GameEngine.loadPart(2);
                    GameEngine.loadPart(1);
                    return;
                case 6:
                case 7:
                case 8:
                    return;
                case 9:
                    // An already loaded buffer is reused instead of being read again.
                    if (GameEngine.cachedBuffer == null) {
                        GameEngine.cachedBuffer = GameEngine.loadStream("/3");
                    }
                    GameEngine.releaseCache();
                    loading = false;
                    return;
                case 10:
                    try {
                        int i2 = 0;
                        int k = 0;
                        GameEngine.setResourcePath("/1");
                        try {
                            if (dataA == null) {
                                dataA = GameEngine.loadBytes(0);
                            }
                        } catch (Exception e2) {
                        }
                        try {
                            if (dataD == null) {
                                dataD = GameEngine.loadBytes(3);
                            }
                        } catch (Exception e3) {
                        }
                        teamCount = 0;
                        teamTotal = 0;
                        // dataA starts with 13 two-byte pairs, so k ends at 26. That is where the
                        // 10-byte slot records read by getSlotLevel and getSlotValue begin.
                        // teamCount is the sum of the second byte of each pair.
                        for (int i3 = 0; i3 < 13; i3++) {
                            nameIds[i3] = GameEngine.getText(i3 + 162);
                            slotsX[i3] = dataA[k] & 255;
                            int k2 = k + 1;
                            slotsY[i3] = dataA[k2] & 255;
                            k = k2 + 1;
                            teamCount += slotsY[i3];
                        }
                        // Every team has 21 grid entries, so a teamCount of 20 gives 420.
                        teamTotal = teamCount * 21;
                        teamSize = teamCount * 21;
                        try {
                            if (dataB == null) {
                                dataB = GameEngine.loadBytes(1);
                            }
                            if (dataC == null) {
                                dataC = GameEngine.loadBytes(2);
                            }
                        } catch (Exception e4) {
                        }
                        groupCount = 0;
                        byte[] rankData = GameEngine.loadBytes(7);
                        // Bytes left over after the last full group of three are ignored.
                        rankScores = new int[(rankData.length / 3)];
                        int rank = 0;
                        int k3 = 0;
                        // Each score is stored as a 24-bit big-endian value
                        while (rank < rankScores.length) {
                            // The new array starts at zero, so the three additions build the
                            // value. Bytes 1, 2 and 3 give 0x010203, which is 66051.
                            rankScores[rank] = rankScores[rank] + ((rankData[k3] & 255) << 16);
                            rankScores[rank] = rankScores[rank] + ((rankData[k3 + 1] & 255) << 8);
                            rankScores[rank] = rankScores[rank] + (rankData[k3 + 2] & 255);
                            rank++;
                            k3 += 3;
                        }
                        weightTable = GameEngine.loadBytes(9);
                        byte[] recordIds = GameEngine.loadBytes(8);
                        int idx = 0;
                        int cnt = 0;
                        // Split the records into groups whose weights add up to 150
                        for (int t = 0; t < recordIds.length; t++) {
                            // Only the low four bits of each record's weight count. The closing
                            // test holds only when idx is exactly 150, for example ten records of
                            // weight 15. i2 marks where the current group starts in recordIds, and
                            // records after the last closed group are not put in any group.
                            idx += weightTable[recordIds[t] & 255] & 15;
                            cnt++;
                            if (idx / 15 == 10 && idx % 15 == 0 && idx != 0) {
                                groups[groupCount] = new byte[cnt];
                                System.arraycopy(recordIds, i2, groups[groupCount], 0, groups[groupCount].length);
                                i2 = t + 1;
                                groupCount++;
                                idx = 0;
                                cnt = 0;
                            }
                        }
                        System.gc();
                        if (slotPrices == null) {
                            slotPrices = new short[28];
                        }
                        if (slotAges == null) {
                            slotAges = new int[28];
                        }
                        // Every one of the 28 player slot prices is reset to 20 before buildSlots
                        // runs.
                        for (int i7 = 0; i7 < 28; i7++) {
                            slotPrices[i7] = 20;
                        }
                        buildSlots();
                        if (shopData == null) {
                            try {
                                if (shopData == null) {
                                    shopData = GameEngine.loadBytes(6);
                                }
                            } catch (Exception e5) {
                            }
                        }
                        GameEngine.releaseCache();
                    } catch (Exception e5) {
                    }
                    // finishLoad is reached even when one of the steps above threw, because the
                    // wider catch sits inside this case.
                    GameEngine.finishLoad(false);
                    return;
                case 11:
                    return;
                case 12:
                    return;
                case 13:
                    lookupTable = null;
                    return;
                case 14:
                    // Portraits are reloaded here only when no transition is running.
                    if (!transitioning) {
                        loadResourceTable();
                        return;
                    }
                    return;
                case 20:
                    pendingExit = false;
                    // During a transition, this step moves to state 10 and drops the cached image
                    // instead of returning to normal play.
                    if (transitioning) {
                        GameEngine.setState(10);
                        cachedImage = null;
                        transitioning = false;
                        System.gc();
                        return;
                    }
                    if (pendingScreen == 106) {
                        ScreenFlow.setScreen(265);
                    }
                    pendingScreen = -1;
                    GameEngine.setState(2);
                    if (GameState.screenId == 32) {
                        GameEngine.openMenu(0);
                        return;
                    }
                    return;
                default:
                    System.gc();
                    return;
            }
        } catch (Exception e6) {
            return;
        }
    }

    protected static void render() {
        if (state != 0) {
            // Resets the clip to the full 128 by 160 area before drawing the progress display.
            graphics.setClip(0, 0, 128, 160);
            if (transitioning) {
                // While a transition runs, only a progress panel is drawn, with a value offset by
                // 20 from state.
                GameEngine.drawPanel(42, 120, 44, state + 20, 40);
                return;
            }
            if (needsClear) {
                // needsClear makes the screen clear happen only once, not on every frame.
                clearScreen();
                needsClear = false;
            }
            ScreenFlow.drawBackground();
            GameEngine.drawBitmap(graphics, GameEngine.getText(32), 64, 90, 0, 18, 1);
            if (state != 0) {
                GameEngine.drawPanel(34, 80, 60, state, 20);
            }
        }
    }

    /**
     * Searches down from the last chapter to find the last chapter whose starting index is at or
     * below index. With chapterOffsets {0, 40, 90}, index 55 falls in chapter 1 at relative record
     * 15. The return value is the record's length in bytes, less the one leading byte this method
     * reads.
     */
    static int selectRecord(int index) {
        short records = totalLength;
        int newChapter = chapterCount - 1;
        while (newChapter >= 0 && chapterOffsets[newChapter] > index) {
            newChapter--;
        }
        if (chapterIndex != newChapter) {
            chapterIndex = newChapter;
            GameEngine.releaseCache();
            if (chapterIndex == 0) {
                // The name is moved into a local, and the field is cleared before the name is
                // passed on, so setResourcePath starts with baseName at null.
                String tmp = baseName;
                baseName = null;
                GameEngine.setResourcePath(tmp);
            } else {
                resourceStream = openResource(baseName + "." + chapterIndex);
                // A newly opened chapter file starts with its offset table, and reading that table
                // refreshes recordOffsets for the chapter.
                readOffsetTable();
            }
        } else if (resourceStream == null) {
            if (chapterIndex == 0) {
                String tmp2 = baseName;
                baseName = null;
                GameEngine.setResourcePath(tmp2);
            } else {
                resourceStream = openResource(baseName + "." + chapterIndex);
            }
        }
        int relative = index - chapterOffsets[chapterIndex];
        // Record offsets are stream positions in the chapter file, and the next entry in the table
        // marks where this record ends.
        int length = recordOffsets[relative];
        int recLen = recordOffsets[relative + 1] - recordOffsets[relative];
        if (streamPos != length) {
            // Streams cannot seek backwards, so reopen the file and skip forward from the start
            if (streamPos > length) {
                GameEngine.releaseCache();
                if (chapterIndex == 0) {
                    resourceStream = openResource(baseName);
                } else {
                    resourceStream = openResource(baseName + "." + chapterIndex);
                }
                if (resourceStream == null) {
                }
            } else {
                // When moving forward, only the gap between the current position and the record is
                // skipped.
                length -= streamPos;
            }
            skipBytes(length);
        }
        if (recLen > 0) {
            // Reads and drops the first byte of a non-empty record, so callers receive only the
            // bytes after it.
            readByte();
            recLen--;
        }
        return recLen;
    }

    /**
     * Returns -1 at the end of the stream and 0 if the read throws. streamPos goes up by one
     * either way, so it counts calls, not bytes actually read.
     */
    private static int readByte() {
        int result = 0;
        try {
            result = resourceStream.read();
        } catch (Exception e) {
        }
        streamPos++;
        return result;
    }

    /**
     * Loops because a single read may fill only part of the buffer. streamPos and the return value
     * always grow by the full length requested.
     */
    static int readFully(byte[] buffer, int length) {
        int offset = 0;
        int remaining = length;
        int readCount = 0;
        try {
            while (remaining > 0) {
                int read = resourceStream.read(buffer, offset, remaining);
                remaining -= read;
                offset += read;
            }
        } catch (Exception e) {
        }
        streamPos += length;
        return length;
    }

    public static short getSlotLevel(int slot) {
        // Reads the 16-bit value at byte 7 of the slot's 10-byte record after the 26-byte header,
        // so slot 2 reads from byte 53.
        return GameEngine.readShort(dataA, 26 + (slot * 10) + 7);
    }

    public static short getSlotValue(int slot) {
        // Reads byte 5 of the record. For the player's team, bonus is added and the sum is cut
        // down to a short.
        int j = 26 + (slot * 10) + 5;
        if (slot == playerTeam) {
            return (short) (GameEngine.readShort(dataA, j) + bonus);
        }
        return GameEngine.readShort(dataA, j);
    }

    /**
     * The grid is created only once, sized by teamCount at that moment. In each row, the first 21
     * columns get ids that keep counting across teams, so team 1 starts at 21. The last 7 columns
     * hold -1 to mark them empty.
     */
    public static void initSlotGrid() {
        if (slotGrid == null) {
            slotGrid = new short[teamCount][28];
        }
        short cnt = 0;
        for (int i = 0; i < teamCount; i++) {
            for (int j = 0; j < 28; j++) {
                if (j < 21) {
                    slotGrid[i][j] = cnt;
                    cnt = (short) (cnt + 1);
                } else {
                    slotGrid[i][j] = -1;
                }
            }
        }
    }

    // One step of a 48-bit linear congruential generator, reduced to a value from 0 to 2
    public static byte seedToBucket(long seed) {
        // The seed is mixed with the multiplier, kept to 48 bits, and stepped once. Shifting right
        // by 40 keeps the top 8 of the 48 bits, a value from 0 to 255.
        long j3 = ((((seed ^ 25214903917L) & 281474976710655L) * 25214903917L) + 11) & 281474976710655L;
        return (byte) ((int) ((j3 >>> 40) % 3));
    }

    public static int weightedAverage(int statA, int statB, int statC) {
        // Weights the three stats 3, 2 and 1 over 6 and truncates the result. 80, 60 and 40 give
        // 400 / 6 = 66.
        return ((statA * 3) + (statB << 1) + statC) / 6;
    }

    public static int scaledAverage(int statA, int statB, int statC, int statD) {
        // Scales how far statB is above 150 by 2.2, adds the larger of statC and statD, then
        // averages that with statA. 60, 170, 50 and 70 give (44 + 70 + 60) / 3 = 58.
        int def = (((statB - 150) * 220) / 100) + (statD >= statC ? statD : statC);
        return (def + statA) / 3;
    }

    public static int weightedAverageOffset(int statA, int statB, int statC) {
        // Works like weightedAverage, but statC counts only the amount above 150. 80, 60 and 190
        // give 400 / 6 = 66.
        return ((statA * 3) + (statB << 1) + (statC - 150)) / 6;
    }

    public static int combineQuarter(int statA, int statB) {
        // Takes three quarters of statA plus one quarter of statB, with each part rounded down on
        // its own. 10 and 10 give 7 + 2 = 9.
        return ((statA * 3) >> 2) + (statB >> 2);
    }

    public static void moveSlotItem(int itemId, int toTeam) {
        int loc = findSlot(itemId);
        // findSlot packs the team into the bits from 8 up and the position into the low 8 bits.
        // The item is then appended after the last filled position of the destination team.
        int fx = (loc >> 8) & 65535;
        int fy = loc & 255;
        setSlot(toTeam, getSlotCount(toTeam), fx, fy);
        // Close the gap left in the source team
        if (fy + 1 <= 27 && slotGrid[fx][fy] == -1 && slotGrid[fx][fy + 1] != -1) {
            for (int k = fy; k < 27; k++) {
                slotGrid[fx][k] = slotGrid[fx][k + 1];
                if (fx == playerTeam) {
                    slotPrices[k] = slotPrices[k + 1];
                    slotAges[k] = slotAges[k + 1];
                }
            }
            slotGrid[fx][27] = -1;
            if (fx == playerTeam) {
                slotPrices[27] = 20;
                slotAges[27] = 0;
            }
        }
        if (toTeam == playerTeam) {
            // The moved item is now in the player's last filled position, so that entry gets the
            // default price of 20 and a fast-sell value.
            slotPrices[getSlotCount(toTeam) - 1] = 20;
            slotAges[getSlotCount(toTeam) - 1] = computeItemValue(itemId, true);
        }
    }

    /**
     * Sums the low 7 bits of stats 0 to 7, but counts only the larger of stats 0 and 1. A stat 1
     * higher than the running total replaces stat 0, and otherwise it is dropped, so 60 and 70
     * count as 70. getPlayerAge must not return 0, or the division throws.
     */
    public static int computeItemValue(int itemId, boolean fastSell) {
        int totalStats = 0;
        for (int i = 0; i <= 7; i++) {
            int stat = getPlayerStat(itemId, i) & 127;
            if (i == 1) {
                if (stat > totalStats) {
                    totalStats = 0;
                } else {
                    stat = 0;
                }
            }
            totalStats += stat;
        }
        long value = totalStats * totalStats * 30 / getPlayerAge(itemId);
        long result;
        if (fastSell) {
            // A fast sale keeps a quarter of the base value. A total of 100 at age 20 gives 15000,
            // which becomes 3750 and then 3 after division by 1000, before the price ratio is
            // applied.
            result = value * 3L / 12L;
        } else {
            long boosted = value / 2L + value;
            // The normal value is 1.5 times the base, scaled by total / 100. From a total of 490
            // on, it is also multiplied by (total - 390) / 100, so a total of 500 gives 5.5 times
            // the boosted value.
            if (totalStats >= 490) {
                result = boosted * totalStats / 100L * (totalStats - 390) / 100L;
            } else {
                result = boosted * totalStats / 100L;
            }
        }
        // Scales the result by how priceTable[priceIndex] compares with priceTable[0].
        return (int) (result / 1000L * priceTable[priceIndex] / priceTable[0]);
    }

    static int readShortLE(DataInputStream stream) {
        try {
            // Little-endian, low byte first, so the bytes 0x34 and 0x12 give 0x1234. Any Throwable
            // is rethrown unchecked, so callers do not need to declare IOException.
            return (stream.readByte() & 255) | ((stream.readByte() & 255) << 8);
        } catch (Throwable th) {
            throw sneakyThrow(th);
        }
    }

    private static int readCountedByte(InputStream stream) throws IOException {
        int read = stream.read();
        // byteCount goes up only for bytes that were actually returned, not for -1 at the end of
        // the stream.
        if (read >= 0) {
            byteCount++;
        }
        return read;
    }

    private static int readCountedShort(InputStream si) throws IOException {
        // Little-endian. A -1 at the end of the stream is masked to 255.
        return (readCountedByte(si) & 255) | ((readCountedByte(si) & 255) << 8);
    }

    private static int readCountedFully(InputStream stream, byte[] buffer, int length) {
        int offset = 0;
        int remaining = length;
        int readCount = 0;
        try {
            while (remaining > 0) {
                int read = stream.read(buffer, offset, remaining);
                remaining -= read;
                offset += read;
            }
        } catch (Exception e) {
        }
        // byteCount grows by the full length requested, whatever the reads returned.
        byteCount += length;
        return length;
    }

    public static InputStream openResource(String string) {
        // Looks the path up as a classpath resource and gives null if it does not exist.
        return "".getClass().getResourceAsStream(string);
    }

    static int readShortFromRecord() {
        // Goes through readByte, so streamPos advances by two.
        return (readByte() & 255) | ((readByte() & 255) << 8);
    }

    public static void readOffsetTable() {
        int i;
        // The last chapter runs up to totalLength, and every other chapter runs up to the start of
        // the next one.
        if (chapterIndex == chapterCount - 1) {
            i = totalLength - chapterOffsets[chapterIndex];
        } else {
            i = chapterOffsets[chapterIndex + 1] - chapterOffsets[chapterIndex];
        }
        // Reads one more 32-bit little-endian offset than there are records, so selectRecord can
        // get every record's length as a difference. Chapter 1 of {0, 40} with totalLength 70
        // holds 30 records, so 31 offsets and 124 bytes are read.
        recordOffsets = new int[(i + 1)];
        for (int i2 = 0; i2 < i + 1; i2++) {
            recordOffsets[i2] = (readByte() & 255) | ((readByte() & 255) << 8) | ((readByte() & 255) << 16) | ((readByte() & 255) << 24);
        }
    }

    private static void skipBytes(int length) {
        if (length != 0) {
            // streamPos is advanced up front by the full amount. The loop repeats because skip may
            // pass over fewer bytes than asked.
            streamPos += length;
            try {
                while (length > 0) {
                    length = (int) (length - resourceStream.skip(length));
                }
            } catch (Exception e) {
            }
        }
    }

    private static void loadSection(byte[] data, int offset) {
        // The data starts with a count N followed by N short offsets, so section 0 begins right
        // after the 2 + 2N header. Section k starts at the header end plus entry k - 1. With N =
        // 2, section 1 is at 6 plus the short at byte 2.
        int pos = 2 + (GameEngine.readShort(data, 0) << 1);
        if (offset != 0) {
            pos += GameEngine.readShort(data, 2 + ((offset - 1) << 1));
        }
        if (offset == 0) {
            // Section 0 is a string with a length prefix, kept as raw bytes in infoText.
            byte str_len = data[pos++];
            byte[] b_str = new byte[str_len];
            System.arraycopy(data, pos, b_str, 0, str_len);
            if (offset == 0) {
                infoText = b_str;
                return;
            }
        } else if (offset == 1) {
            // Section 1 is a count byte followed by that many shorts, read into itemCosts.
            byte num_items = data[pos++];
            itemCosts = new short[num_items];
            for (int i = 0; i < num_items; i++) {
                itemCosts[i] = GameEngine.readShort(data, pos);
                pos += 2;
            }
        }
    }

    private static void loadResourceTable() {
        GameEngine.setResourcePath("/4");
        try {
            if (portraits == null) {
                portraits = new byte[14][];
            }
            for (int i = 0; i < 14; i++) {
                // Indexes for which portraitIndex gives -1 are skipped. The cache is released even
                // if loading throws.
                if (GameEngine.portraitIndex(i) != -1) {
                    portraits[GameEngine.portraitIndex(i)] = GameEngine.loadBytes(i);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        GameEngine.releaseCache();
    }

    private static int readCountedTextTable(InputStream stream) {
        try {
            // Reads a little-endian count and then that many 16-bit end offsets, with entry 0 left
            // at 0 as the first start. Entry i up to entry i + 1 spans text i.
            stringCount = readCountedShort(stream);
            stageOffsets = new short[(stringCount + 1)];
            for (int i = 1; i < stringCount + 1; i++) {
                stageOffsets[i] = (short) readCountedShort(stream);
            }
            // The last end offset, read unsigned up to 65535, is the size of the text data. End
            // offsets of 5, 9 and 14 give 14 bytes.
            stageData = new byte[(stageOffsets[stringCount] & 65535)];
            readCountedFully(stream, stageData, stageData.length);
        } catch (Exception e) {
        }
        // With 3 texts and 14 bytes of data, this returns 14 + 16 = 30.
        return stageData.length + ((stringCount + 1) << 2);
    }

    // Rethrows a checked exception without declaring it
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast to T is unchecked, so the compiler accepts the throw without it being declared.
        // The RuntimeException return type lets callers write throw sneakyThrow(...).
        throw (T) thrown;
    }
}
