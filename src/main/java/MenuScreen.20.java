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
import java.util.Hashtable;
import javax.microedition.rms.RecordStore;

public final class MenuScreen extends GameCanvas {
    private static short[][] shortTables;
    private static byte[][] byteTables;
    /**
     * Current screen code. onCommand copies it into previousScreen before overwriting it, except
     * when leaving 1048582, where savedCommand is recorded instead.
     */
    public static int screenState;
    static int previousScreen;
    /**
     * Cursor row. It is restored from recordCache when GameCanvas.restoreSelection is set;
     * otherwise it defaults to 0, or 1 on screen 134.
     */
    static int selectedIndex;
    /**
     * computeScrollLayout sets this to the list position of the last entry whose offset-19 high
     * nibble is clear, unless pendingFirstVisible overrides it.
     */
    private static int firstVisible;
    /**
     * One-shot override consumed by computeScrollLayout and reset to 0, so a value of 0 means no
     * override.
     */
    private static int pendingFirstVisible;
    static int activeMode;
    /**
     * When true, screen 2051 takes GameCanvas.archivedSubIndex; otherwise it takes the saved
     * sub-index and saved action screen.
     */
    private static boolean useArchivedSlot;
    public static boolean needsLayout;
    private static boolean historyOpen;
    public static boolean inMenu;
    private static boolean hasActiveRecord;
    private static boolean listFlag;
    private static short[] itemIds;
    private static short[] itemCounts;
    private static short[] championNames;
    private static short[] groupNameIds;
    private static String statusText2;
    private static int initStep;
    private static boolean overlayVisible;
    private static boolean entryMode;
    private static int activeIndex;
    private static int pageStart;
    private static int activeCount;
    private static boolean optionEnabled;
    public static boolean busy;
    public static boolean confirmOpen;
    public static boolean enabled;
    private static boolean levelTransition;
    /**
     * Seven strings cleared on every onCommand; screens 136 and 256 then fill the first three.
     */
    private static String[] labels2;
    private static boolean altLayout;
    private static int currentPanel;
    private static int itemCount;
    static String[] labelTexts;
    private static int entryCount;
    private static int emptyCount;
    private static int blankCount;
    public static byte dirtyFlags;
    private static boolean dataLoaded;
    private static int rowGroup;
    private static int savedCommand;
    /**
     * Filled by screens 1031/8197 (resource ids, with bit 0x8000 set when the matching record's
     * byte 22 is 1) and by 1033 (commander ids); itemCount3 holds how many are valid.
     */
    static short[] candidateUnits;
    static int itemCount3;
    private static int listCursor;
    private static int pageNumber;
    private static int cardIndex;
    private static int maxRecords;
    /**
     * Allocated as maxRecords rows of 20 bytes each time screen 1048598 opens; rows can then be
     * replaced by the record arrays passed to mergeRecord.
     */
    private static byte[][] cardData;
    private static int cardCount;
    private static int currentItem;
    public static boolean redraw;
    public static boolean canExit;
    private static int animStart;
    private static int rowOffset;
    private static int lastCursor2;
    private static int scrollOffset2;
    public static int pendingRedraws;
    /**
     * Maps an Integer screen code to the Integer cursor that was last saved for that screen.
     */
    private static Hashtable recordCache;
    private static int lastKeyCode;
    private static boolean editMode;
    private static boolean cancelPending;
    private static int pendingAction;
    private static boolean needsRedraw;
    /**
     * Row buffers that saveOrLoadRecords fills with 27-byte entries before handing each to
     * pushHistory.
     */
    private static byte[][] commandTemplates;
    public static int recordTotal;
    public static int homeRecordIndex;
    /**
     * Used as the RecordStore name when history records are saved or loaded.
     */
    public static String statusText;
    private static byte[] currentRecord;
    /**
     * History indexes of visible entries, newest first, stored as bytes; unused slots hold -1.
     */
    private static byte[] entryIndices;
    private static int scrollOffset3;
    private static int pendingScrollStart;
    public static boolean drawPending;
    private static int displayedValue;
    private static boolean active;
    private static int fallbackTarget;
    private static int distanceBase;
    private static int measuredHeight;
    /**
     * Computed once from distanceFor(playerId) * 12; distanceInitFlag records that this has
     * happened.
     */
    static int baseDistance;
    static int otherBaseDistance;
    private static int savedBaseDistance;
    private static int savedOtherDistance;
    static byte distanceInitFlag;
    private static boolean started;
    public static int tab;
    private static int lastIndex;
    private static int cachedNameKey;
    private static int cachedIcon;
    private static int cachedCount;

    /**
     * Ordering matters: the old screenState is read for previousScreen, the selection cache and
     * the key-mode groups before it is replaced. Cached selection is restored only after the
     * replacement, and resetLayout always runs last. Screens 136 and 256 may recurse into 1030 and
     * return early.
     */
    public static void onCommand(int screen) {
        GameCanvas.keyPressed = false;
        statusText2 = null;
        drawPending = true;
        needsRedraw = false;
        canExit = true;
        // -1 marks the cached name, icon and count as unknown so they are looked up again on the
        // next draw.
        cachedIcon = -1;
        cachedNameKey = -1;
        cachedCount = -1;

        if (screen == 67108869 || screen == 67108867) {
            cachedNameKey = -1;
            lastIndex = -1;
        }

        if (screen == 32) {
            historyOpen = true;
        }

        // leaving screen 32 clears the flag
        if (screenState == 32 && screen != 32) {
            historyOpen = false;
        }

        GameCanvas.pendingSeed = 0;

        if (screen == 134) {
            altLayout = false;
            currentPanel = -1;
            dirtyFlags = (byte) (dirtyFlags | 8);
            levelTransition = false;
        }

        GameCanvas.refreshText();

        redraw = true;

        pendingAction = -1;
        animStart = 0;
        rowOffset = 0;
        scrollOffset2 = 0;

        Painter.reset();

        fallbackTarget = 0;
        GameCanvas.drawnTextLength = 0;

        GameCanvas.updateScreen = true;

        blankCount = 0;
        itemCount = 0;

        // nothing more to do when re-entering screen 265
        if (265 == screen && screenState == 265) {
            return;
        }

        if (screen == 51) {
            GameCanvas.mapOffset = 0;
        }

        int nScreen = screenState;

        cancelPending = true;

        // previousScreen is taken from screenState here because the assignment that replaces it
        // comes later; leaving 1048582 records savedCommand so a return skips that screen.
        if (screenState != 1048582) {
            previousScreen = screenState;
        } else {
            previousScreen = savedCommand;
        }

        // remember the selection of the screen being left
        if (GameCanvas.cacheSelection) {
            // screenState still names the screen being left at this point, so the cursor is filed
            // under the old screen.
            Integer key = new Integer(screenState);
            Integer selectedIdx = new Integer(selectedIndex);
            recordCache.put(key, selectedIdx);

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
                GameCanvas.setKeyMode(1);
            } else if (screen == 2055 && 134 == previousScreen) {
                GameCanvas.setKeyMode(4);
            } else if (testMask != screenMask && screen != 265 && testMask == 256
                    && previousScreen != 67108867) {
                GameCanvas.setKeyMode(4);
            }
        } else {
            resetEntryList();
            GameCanvas.setKeyMode(2);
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

        cardIndex = 0;

        screenState = screen;

        // try to restore the selection cached for this screen
        boolean usedDefault = true;
        // usedDefault stays true unless the cache held an entry for the new screen; the restore
        // flag is one-shot and cleared either way.
        if (GameCanvas.restoreSelection) {
            Integer s = new Integer(screenState);
            Object obj = recordCache.get(s);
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

        firstVisible = 0;
        needsLayout = true;
        GameCanvas.updateScreen = true;
        lastKeyCode = -1;
        editMode = false;
        dataLoaded = false;
        initStep = 0;
        active = false;
        GameCanvas.scrollPosition = 0;
        GameCanvas.scrollOffset = 0;
        busy = false;
        confirmOpen = false;

        // listCursor survives moves among 1048580, 1048585 and 1048586 and is zeroed for any other
        // transition.
        if (previousScreen != 1048580 && screen != 1048585 && screen != 1048586 && previousScreen != 1048586) {
            listCursor = 0;
        }

        pendingRedraws = 0;

        // labels2 must hold at least seven strings.
        for (int i = 0; i < 7; i++) {
            labels2[i] = "";
        }

        GameCanvas.refillHome = false;
        GameCanvas.idleTime = 0;
        GameCanvas.renderUpdate = true;
        GameCanvas.dialogTimer = 0;
        if (screen == 1030 || screen == 133) {
            activeMode = 0;
        }

        if (screen == 136 || screen == 256) {
            // In entry mode with an unlocked list, the recursive call runs the full setup for
            // 1030, including computeScrollLayout. The saved page position and entry count from
            // activeIndex, pageStart and activeCount are then copied back over its results.
            if (entryMode && !GameCanvas.listLocked) {
                onCommand(1030);
                if (screenState != 136) {
                    scrollOffset3 = activeIndex;
                    firstVisible = pageStart;
                }
                entryCount = activeCount;
                return;
            }

            GameCanvas.prepareStats();

            // Odd levels below 10 select the itemCounts table instead of itemIds: level 3 gives
            // true, while 4 or 11 give false.
            boolean showMillions = (GameCanvas.levelNumber & 1) != 0 && GameCanvas.levelNumber < 10;
            String trRecent = null;
            if ((GameCanvas.statsType == 1 && GameCanvas.itemStatEnabled)
                    || (GameCanvas.statsType == 3 && GameCanvas.championStatEnabled)
                    || (GameCanvas.statsType == 2 && GameCanvas.groupStatEnabled && GameCanvas.selectedGroup != -1)) {

                if (GameCanvas.statsType == 1) {
                    // itemRank is one-based, so ranks 0 and 1 both use table entry 0, rank 3 uses
                    // entry 2, and -1 shows string 200; on the group line below, groupIndex 0
                    // falls back to entry 1.
                    trRecent = new StringBuffer().append(GameCanvas.getString(906)).append(GameCanvas.itemRank == -1 ? GameCanvas.getString(200) : (showMillions ? GameCanvas.getString(itemCounts[GameCanvas.itemRank > 0 ? GameCanvas.itemRank - 1 : 0]) : GameCanvas.getString(itemIds[GameCanvas.itemRank > 0 ? GameCanvas.itemRank - 1 : 0]))).toString();
                } else if (GameCanvas.statsType == 2) {
                    trRecent = new StringBuffer().append(GameCanvas.getString(907)).append(GameCanvas.getString(groupNameIds[GameCanvas.groupIndex > 0 ? GameCanvas.groupIndex : 1])).toString();
                } else if (GameCanvas.statsType == 3) {
                    trRecent = new StringBuffer().append(GameCanvas.getString(908)).append(GameCanvas.getString(championNames[GameCanvas.championIndex])).toString();
                }
            }
            labels2[0] = new StringBuffer().append(GameCanvas.getString(1071)).append(GameCanvas.intToString(GameCanvas.statValue)).toString();
            // Remaining time is scaled by 12: a total of 10 with 4 used gives 72.
            labels2[1] = new StringBuffer().append(GameCanvas.getString(909)).append(GameCanvas.intToString((GameCanvas.totalTime(GameCanvas.playerId) - GameCanvas.usedTime) * 12)).toString();
            if (labels2[2] == "") {
                labels2[2] = labels2[0];
            } else {
                labels2[0] = labels2[GameCanvas.randomBetween(0, 2)];
                labels2[1] = labels2[GameCanvas.randomBetween(2, 4)];
                labels2[2] = labels2[GameCanvas.randomBetween(4, 6)];
            }

            initStep = 0;
        }

        switch (screen) {

            case 32:
                inMenu = true;
                hasActiveRecord = true;
                // On screen 32 the cursor moves to row 1 when a level is set and the low 16 bits
                // of playerId are not all ones, unless the user came from 39; coming from 40 puts
                // it on row 7 instead.
                if (GameCanvas.levelNumber != -1 && (GameCanvas.playerId & '\uffff') != '\uffff'
                        && previousScreen != 39) {
                    selectedIndex = 1;
                }
                if (previousScreen == 40) {
                    selectedIndex = 7;
                }
                GameCanvas.returnTarget = -1;
                clearHistory();
                break;

            case 36:
            case 1048579:
                canExit = true;
                pendingRedraws = 0;
                GameCanvas.mapOffset = 0;
                lastCursor2 = 0;
                break;

            case 40:
                GameCanvas.setKeyMode(0);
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
                distanceBase = 0;
                // the base distances are computed only once
                if (baseDistance == 0 && distanceInitFlag == 0) {
                    // Both distances start equal, and once distanceInitFlag is 1 they are never
                    // recomputed here; the saved copies let later code compare against the values
                    // at entry.
                    otherBaseDistance = baseDistance = GameCanvas.distanceFor(GameCanvas.playerId) * 12;
                    distanceInitFlag = 1;
                }
                savedBaseDistance = baseDistance;
                savedOtherDistance = otherBaseDistance;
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
                        itemId = currentItem;
                        if (currentRecord != null) {
                            reserveId = GameCanvas.readShort(currentRecord, 1) & '\uffff';
                            unitId = GameCanvas.readShort(currentRecord, 23) & '\uffff';
                        }
                    }
                } else {
                    unitId = reserveId = GameCanvas.playerId;
                    itemId = currentItem;
                }
                // Bands on tempFuel: above 40 gives 88888. From 30 to 40 it scales 100–200% of the
                // rate: 35 with rate 80 gives (100 + 50) * 80 / 100 = 120. From 0 to 29 it scales
                // 25% up to just under 100%: 12 with rate 80 gives (25 + 30) * 80 / 100 = 44.
                // Negative values give 25%.
                int tempFuel = 60 - evaluateUnitFit(itemId, unitId, reserveId, distanceBase + 1);
                int resourceRate = GameCanvas.rateFor(itemId);
                if (tempFuel > 40) {
                    measuredHeight = 88888;
                } else if (tempFuel >= 30) {
                    measuredHeight = (100 + (tempFuel - 30) * 100 / 10) * resourceRate / 100;
                } else if (tempFuel >= 0) {
                    measuredHeight = (25 + tempFuel * 75 / 30) * resourceRate / 100;
                } else {
                    measuredHeight = resourceRate * 25 / 100;
                }
                GameCanvas.textBuffer.setLength(0);
                // The buffer stays empty when the count is zero or negative.
                if (GameCanvas.countFor(currentItem) > 0) {
                    GameCanvas.textBuffer.append(GameCanvas.countFor(currentItem) * 12);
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
                GameCanvas.popupShown = false;
                GameCanvas.dialogTimer = 0;
                break;

            case 256:
                if (134 == previousScreen) {
                    GameCanvas.setKeyMode(4);
                }
                break;

            case 258:
            case 514:
            case 8388611:
                // grid of three columns
                rowGroup = GameCanvas.gridIndex / 3;
                // gridIndex 7 gives rowGroup 2 and subIndex 1.
                GameCanvas.subIndex = GameCanvas.gridIndex % 3;
                break;

            case 265:
                for (int i = 0; i < 2; i++) {
                    boolean held = GameCanvas.holdFlag;
                }
                overlayVisible = false;
                break;

            case 512:
                if (134 == previousScreen) {
                    GameCanvas.setKeyMode(2);
                }
                break;

            case 1031:
            case 8197: {
                pageNumber = 0;
                itemCount3 = 0;
                int slot = 0;
                // Entries of -1 are empty slots, and the low 14 bits hold the resource id. A card
                // in state 1 for which hasCardOfType is false is removed. Any other card is listed
                // only if some history record involves the player at offset 1 or 23 with that id
                // at offset 3, and only the first such record is used.
                for (int k2 = 0; k2 < GameCanvas.ownedCards.length; k2++) {
                    if (GameCanvas.ownedCards[k2] != -1) {
                        int resourceId = GameCanvas.ownedCards[k2] & 0x3FFF;
                        int levelMastered = GameCanvas.cardState(resourceId);
                        if (levelMastered == 1 && (levelMastered != 1 || !hasCardOfType(resourceId))) {
                            GameCanvas.removeCard(resourceId);
                        } else {
                            int index4 = 0;
                            while (index4 < recordTotal) {
                                byte[] recordentry = getHistoryEntry(index4);
                                if (((GameCanvas.readShort(recordentry, 1) & '\uffff') != GameCanvas.playerId && (GameCanvas.readShort(recordentry, 23) & '\uffff') != GameCanvas.playerId) || GameCanvas.readShort(recordentry, 3) != resourceId) {
                                    index4++;
                                } else {
                                    candidateUnits[slot] = (short) resourceId;

                                    if (recordentry[22] == 1) {
                                        candidateUnits[slot] = (short) (candidateUnits[slot] | '\u8000');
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
                        candidateUnits[index5++] = GameCanvas.commanderIds[k3];
                        itemCount3++;
                    }
                }
                break;

            case 1037:
                if (134 == previousScreen) {
                    GameCanvas.setKeyMode(1);
                }
                break;

            case 2051:
                // scrollIndex is kept only when arriving from 132 or 4194306.
                if (previousScreen != 132 && previousScreen != 4194306) {
                    GameCanvas.scrollIndex = 0;
                }
                if (!useArchivedSlot) {
                    GameCanvas.subIndex = GameCanvas.savedSubIndex;
                    GameCanvas.actionScreen = GameCanvas.savedActionScreen;
                    useArchivedSlot = false;
                } else {
                    GameCanvas.subIndex = GameCanvas.archivedSubIndex;
                }
                GameCanvas.openAction(GameCanvas.actionScreen, GameCanvas.levelNumber, true, false);
                break;

            case 8192:
                if (134 == previousScreen) {
                    GameCanvas.setKeyMode(3);
                }
                break;

            case 8193:
                if (134 == previousScreen) {
                    GameCanvas.setKeyMode(4);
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
                displayedValue = GameCanvas.priceFor(currentItem);
                GameCanvas.textBuffer.setLength(0);
                GameCanvas.textBuffer.append(displayedValue);
                break;

            case 1048598:
                cardCount = 0;
                cardIndex = 0;
                // Rows are reallocated on each visit. A type 1–3 record for currentItem involving
                // the player replaces row 0 and ends the scan without changing cardCount, while
                // types 4–6 go through mergeRecord until maxRecords rows are filled.
                cardData = new byte[maxRecords][20];
                for (int index2 = 0; index2 < recordTotal; index2++) {
                    byte[] recordentry = getHistoryEntry(index2);
                    byte recordType = recordentry[0];
                    if (recordType > 0 && recordType <= 6 && GameCanvas.readShort(recordentry, 3) == currentItem && ((GameCanvas.readShort(recordentry, 1) & '\uffff') == GameCanvas.playerId || (GameCanvas.readShort(recordentry, 23) & '\uffff') == GameCanvas.playerId)) {
                        if (recordType == 1 || recordType == 2 || recordType == 3) {
                            cardData[0] = recordentry;
                            cardIndex = 0;
                            break;
                        }

                        if (recordType == 4 || recordType == 5 || recordType == 6) {
                            mergeRecord(recordentry);
                            if (cardCount == maxRecords) {
                                break;
                            }
                        }
                    }
                }
                break;

            case 67108867:
            case 67108869:
                tab = 0;
                lastIndex = -1;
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
        firstVisible = 0;
        scrollOffset3 = 0;
        entryCount = 0;
        emptyCount = 0;

        for (int iii = 0; iii < entryIndices.length; iii++) {
            entryIndices[iii] = -1;
        }

        // position of the last visible entry whose high nibble at offset 19 is clear
        int lastEmpty = -1;
        // Because the scan runs downward, the last type-8 match written to homeRecordIndex is the
        // lowest history index.
        int index = recordTotal - 1;
        int slot = 0;
        for (; index >= 0; index--) {
            if (isRecordVisible(currentRecord = getHistoryEntry(index))) {
                entryIndices[slot++] = (byte) index;
                entryCount++;
                if (currentRecord[0] == 8) {
                    homeRecordIndex = index;
                }
                if ((currentRecord[19] & 0xf0) == 0) {
                    emptyCount++;
                    // lastEmpty counts positions in the visible list, not history indexes.
                    lastEmpty = entryCount - 1;
                }
            }
        }

        // pages hold seven entries
        if (entryCount <= 7) {
            // With seven or fewer entries there is one page, and the cursor goes to the last empty
            // entry: 5 entries with 3 empty gives firstVisible 2, and none empty gives 0.
            scrollOffset3 = 0;
            firstVisible = 0 + emptyCount + (emptyCount > 0 ? -1 : 0);
        } else if (lastEmpty == -1) {
            scrollOffset3 = 0;
            firstVisible = 0;
        } else {
            // The page start snaps to a multiple of 7 minus 1: lastEmpty 10 gives 11 / 7 * 7 - 1 =
            // 6, lastEmpty 5 gives 0, and lastEmpty 20 gives 20.
            scrollOffset3 = lastEmpty - 7 + 1 <= 0 ? 0 : (lastEmpty + 1) / 7 * 7 - 1;
            firstVisible = lastEmpty;
        }
        if (scrollOffset3 < 0) {
            scrollOffset3 = 0;
        }

        // Non-zero pending values override the computed positions once and are then cleared.
        if (pendingFirstVisible != 0) {
            firstVisible = pendingFirstVisible;
            pendingFirstVisible = 0;
        }
        if (pendingScrollStart != 0) {
            scrollOffset3 = pendingScrollStart;
            pendingScrollStart = 0;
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
                || ((b != 5 || (GameCanvas.readShort(ai, 23) & '\uffff') != GameCanvas.playerId)
                    && b > 0 && b != 1
                    && ((GameCanvas.readShort(ai, 1) & '\uffff') == GameCanvas.playerId
                        || (GameCanvas.readShort(ai, 23) & '\uffff') == GameCanvas.playerId)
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
        if (cardCount == maxRecords) {
            return;
        }
        for (int ii = 0; ii <= cardCount; ii++) {
            // Rows are matched on the unsigned short at offset 1; a match writes the offset-11
            // field into that row and stops without adding a row.
            if ((GameCanvas.readShort(cardData[ii], 1) & '\uffff') == (GameCanvas.readShort(wbyte0, 1) & '\uffff')) {
                GameCanvas.writeField(cardData[ii], 11, GameCanvas.readField(wbyte0, 11));
                return;
            }
        }

        // The row takes the passed array itself.
        cardData[cardCount++] = wbyte0;
    }

    // record 1 holds the entry count followed by 27-byte entries
    private static void saveOrLoadRecords(boolean save) {
        // The buffer is 1 + 51 * 27 bytes. Any exception ends the operation silently, and the
        // store is closed only on the normal path.
        try {
            RecordStore rs = null;
            byte[] data = new byte[1378];
            if (save) {
                int ppp = recordTotal;
                short offset = 1;
                for (int k = 0; k < ppp; k++) {
                    byte[] recordentry = getHistoryEntry(k);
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
                rs = RecordStore.openRecordStore(MenuScreen.statusText, true);
                rs.setRecord(1, data, 0, data.length);
            } else {
                rs = RecordStore.openRecordStore(MenuScreen.statusText, true);
                // The count is read unsigned, clearHistory runs before reloading, and each 27-byte
                // block is copied into a template row before pushHistory receives it.
                if (rs.getNumRecords() > 0) {
                    rs.getRecord(1, data, 0);
                    int ppp = data[0] & 255;
                    short offset2 = 1;
                    clearHistory();
                    for (int k2 = 0; k2 < ppp; k2++) {
                        System.arraycopy(data, offset2, commandTemplates[k2], 0, 27);
                        pushHistory(commandTemplates[k2]);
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
    private static void dispatchDefault(int screen, int pageIdx, int unitId, int targetCount, int stage) {
        buildCommand(screen, pageIdx, unitId, targetCount, stage, -1, -1, -1, -1, -1, -1, -1, -1);
    }

    /**
     * index1–index3 fill the fifth to seventh slots and index4–index6 the ninth to eleventh; the
     * eighth and the last two slots get -1.
     */
    public static void dispatchWithOffsets(int screen, int pageIdx, int unitId, int targetCount, int index1, int index2, int index3, int index4, int index5, int index6) {
        buildCommand(screen, pageIdx, unitId, targetCount, index1, index2, index3, -1, index4, index5, index6, -1, -1);
    }
}
