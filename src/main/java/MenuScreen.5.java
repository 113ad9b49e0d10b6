/*
 * Draws menu backgrounds and drives step-by-step sequences for title loading, new-game reset and
 * season setup. getLoadingText, pathCmAction and runInitStep each read the shared static counter
 * TD, act on the current step and advance it. A caller must invoke them repeatedly, and each call
 * does one slice of the work. Steps with no case of their own only collect garbage or do nothing.
 * rebuildSlotTable walks the schedule pages to fill cup and league pairings, rebuilds the matches
 * and sets TD back to zero, ready for runInitStep's first step. The background helpers layer tiles
 * from GameCore.TI_MENU_BACK, and every drawing path calls pathCmH first as the base layer.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.rms.RecordStore;

// Menu and game-flow screen: background drawing, data reset, loading steps and season initialisation.
public final class MenuScreen extends GameCore {
    private static int[] initList;
    private static short[][] menuData;
    private static byte[][] menuBytes;
    public static int screenID;
    static int major_disp;
    private static boolean titleAnimShown;
    public static boolean needRefresh;
    private static boolean init_back;
    private static boolean titleAnimDone;
    private static String menuTitle;
    private static boolean retHomeFlag;
    /**
     * Step counter shared by the three stepped routines. Each reads its value in a switch and then
     * increments it. rebuildSlotTable resets it to 0.
     */
    private static int TD;
    private static boolean menuPromoted;
    private static boolean loadingDone;
    private static boolean init_sure;
    private static boolean movedLeftRight;
    private static boolean hasFormation;
    private static boolean lastPlayerToMenu;
    private static boolean lastScreenA;
    private static boolean lastScreenB;
    public static boolean s_back;
    private static boolean needReinitToTitle;
    public static int pendingCount;
    /**
     * Text ids for random first names. Step 8 of pathCmAction indexes this with
     * GameCore.randomInt(0, 4).
     */
    private static int[] firstNameIds;
    private static int[] lastNameIds;
    private static int[] clubIndex;
    private static int[] nationIndex;
    /**
     * Display strings indexed by slot. The new-game code writes slots 0 and 1 with the name parts,
     * 6 with the club text and 5 with the nation text.
     */
    static String[] DISP_STRING;
    private static int clubChoice;
    private static int nationChoice;
    private static boolean drawLine;
    private static int yearIndex;
    private static int monthIndex;
    private static int dayIndex;
    /**
     * Per-month day counts indexed by monthIndex. The random day is capped at one less than the
     * entry, as a zero-based index.
     */
    private static int[] daysInMonth;
    private static int nameEditMode;
    private static short[] menuLabelIds;
    private static short[] menuItemCounts;
    private static short[] dispTable;
    private static short[] keyTable;
    private static short[] toMenuTable;
    private static boolean selectInit;
    public static int selectedIndex;
    public static String gameDataStoreName;
    private static byte[] rowValueData;
    private static byte[] ratingData;
    private static byte[] adjustedRatingData;
    private static short[] formationXs;
    private static byte[] systemData;
    public static int drawCount;
    public static int lastScore;
    public static int drawCount2;
    private static int roundScore;
    private static int baseValue;
    /**
     * pathCmAction writes baseValue into entries 0 to 4, so the array needs at least five entries.
     */
    private static int[] bonusTable;
    public static int bestScore;
    public static boolean coinMode;
    /**
     * Layout as read by pathCmAction: byte 0 is the shop kind, byte 1 the currency type and a
     * GameCore.readInt from offset 2 the cash amount. It is replaced by 61 zero bytes on a new
     * game.
     */
    private static byte[] shopData;
    public static int cashBase;
    public static int coinBase;
    private static byte currencyType;
    private static byte shopKind;
    public static byte[] cellFlags;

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
            for (byte j = 0; j < DrawUtil.getClipCount(0, i, height, 1); j++) {
                DrawUtil.setClip(g, j);
                g.setColor(rgbColor);
                DrawUtil.fillRect(g, 0, i, height, 1);
                DrawUtil.fillRect(g, 0, i, height, 1);
            }
        }
    }

    /**
     * Always paints tile 0 as the full background. Tile 6 is layered on top in game state 9 or on
     * any screen id above 32 except 136, which gets the base tile alone.
     */
    public static void pathCmH() {
        GameCore.TI_MENU_BACK[0].drawTile(GameCore.g, 0, 0, 0, 0, 0, 0);
        if (GameCore.gamestate == 9 || (screenID > 32 && screenID != 136)) {
            GameCore.TI_MENU_BACK[6].drawTile(GameCore.g, 1, 0, 0, 0, 0, 0);
        }
    }

    /**
     * Draws the base background, then a per-key overlay only when isDisplay is true. Key 95 adds
     * nothing, 0 adds tile 1, 100 calls GameCore.update and 110 draws a panel. Any other key value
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
            GameCore.TI_MENU_BACK[1].drawTile(GameCore.g, 4, 0, 0, 0, 0, 0);
            return;
        }

        if (keyCode == 100) {
            GameCore.update(6, 50, 75, 2);
            return;
        }

        if (keyCode == 110) {
            // While nameEditMode is non-zero, a white frame and a black line are drawn over the
            // panel as well.
            GameCore.drawPanel(2, 44, 167, 200, -1);
            if (nameEditMode != 0) {
                GameCore.drawFrame(107, 174, 44, 143, 175, 16777215);
                GameCore.g.setColor(0);
                DrawUtil.drawLine(GameCore.g, 180, 57, 314, 57);
            }
            return;
        }
    }

    /**
     * Because isDisplay is false, pathCmC returns right after pathCmH. This therefore paints only
     * the base background, and only when GameCore.read is set or the skin is 1.
     */
    private static void pathCmWhat() {
        if (GameCore.read || GameCore.MY_SKIN == 1) {
            pathCmC(0, false);
        }
    }

    // Runs one title loading step per call; TD holds the current step.
    private static void getLoadingText() {
        try {
            // Post-increment: the switch sees the old step and TD is already advanced. Steps 0, 3,
            // 5, 7 and anything above 8 fall to the default and only request garbage collection.
            // The full sequence therefore needs TD to start at or below 1 and about eight calls.
            switch (TD++) {
                case 1:
                    // Reads the persisted record, ranking and shop data, all with false, before
                    // any later step uses them. titleAnimShown stays true until step 8 clears it.
                    persistRecord(false);
                    GameCore.setRanking(false);
                    loadOrSaveShopData(false);
                    if (GameCore.pageIndex == 0) {
                        int currentSlot = GameCore.slotIndex;
                    }
                    titleAnimShown = true;
                    break;

                case 2:
                    // The audio resource is loaded once and kept. Later steps and pathCmAction
                    // reuse it if it is already present.
                    if (GameCore.sequencesGraphData == null) {
                        GameCore.sequencesGraphData = GameCore.loadAudioFromRes("/3");
                    }
                    break;

                case 4:
                    GameCore.playAudio(7);
                    break;

                case 6:
                    GameCore.drawGame(GameCore.currentLeague, !GameCore.newGame, false);
                    break;

                case 8:
                    // Last step: switches to command 136, builds the intro page view from
                    // background tile 7, sets the audio effect with sound off, and sets
                    // loadingDone so callers can stop stepping.
                    init_sure = true;
                    onCommand(136);
                    GameCore.introAnim = new PageView(GameCore.TI_MENU_BACK[7]);
                    GameCore.introAnim.setData(2);
                    PageView intro = GameCore.introAnim;
                    GameCore.setAudioEffect();
                    GameCore.playSound = false;
                    titleAnimShown = false;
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
            switch (TD++) {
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
                        RecordStore recordStore2 = RecordStore.openRecordStore(GameCore.userDataStoreName, true);
                        if (recordStore2.getNumRecords() > 0) {
                            // User, main and csd data are not zero-filled. Their prepare and write
                            // helpers fill GameCore.recordBuffer, which is saved and then released
                            // by setting it to null.
                            GameCore.prepareUserData();
                            GameCore.recordBuffer = new byte[2430];
                            GameCore.writeUserData();
                            recordStore2.setRecord(1, GameCore.recordBuffer, 0, 2430);
                            GameCore.recordBuffer = null;
                        }
                        recordStore2.closeRecordStore();

                        RecordStore recordStore3 = RecordStore.openRecordStore(GameCore.teamStoreName, true);
                        if (recordStore3.getNumRecords() > 0) {
                            GameCore.teamData = new byte[1077];
                            recordStore3.setRecord(1, GameCore.teamData, 0, GameCore.teamData.length);
                        }
                        recordStore3.closeRecordStore();

                        RecordStore recordStore4 = RecordStore.openRecordStore("ct", true);
                        if (recordStore4.getNumRecords() > 0) {
                            GameCore.ctData = new byte[4608];
                            recordStore4.setRecord(1, GameCore.ctData, 0, GameCore.ctData.length);
                        }
                        recordStore4.closeRecordStore();

                        // reset CupLeagueRMS
                        RecordStore recordStore5 = RecordStore.openRecordStore("otherCupLeagueData", true);
                        if (recordStore5.getNumRecords() > 0) {
                            GameCore.cupLeagueData = new byte[6132];
                            recordStore5.setRecord(1, GameCore.cupLeagueData, 0, GameCore.cupLeagueData.length);
                        }
                        recordStore5.closeRecordStore();

                        // reset rm
                        RecordStore recordStore6 = RecordStore.openRecordStore("rm", true);
                        // The rm buffer and cellFlags are reallocated even when the store holds no
                        // record, so the in-memory state is cleared either way.
                        GameCore.rmData = new byte[29];
                        cellFlags = new byte[3];
                        if (recordStore6.getNumRecords() > 0) {
                            recordStore6.setRecord(1, GameCore.rmData, 0, 29);
                        }
                        recordStore6.closeRecordStore();

                        // reset Game Data
                        RecordStore recordStore7 = RecordStore.openRecordStore(gameDataStoreName, true);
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

                        RecordStore recordStore9 = RecordStore.openRecordStore(GameCore.mainStoreName, true);
                        if (recordStore9.getNumRecords() > 0) {
                            GameCore.prepareMainData();
                            GameCore.recordBuffer = new byte[14560];
                            GameCore.writeMainData();
                            recordStore9.setRecord(1, GameCore.recordBuffer, 0, 14560);
                            GameCore.recordBuffer = null;
                        }
                        recordStore9.closeRecordStore();

                        // reset csd
                        RecordStore recordStore10 = RecordStore.openRecordStore(GameCore.csdStoreName, true);
                        if (recordStore10.getNumRecords() > 0) {
                            GameCore.prepareCsdData();
                            GameCore.recordBuffer = new byte[220];
                            GameCore.writeCsdData();
                            recordStore10.setRecord(1, GameCore.recordBuffer, 0, 220);
                            GameCore.recordBuffer = null;
                        }
                        recordStore10.closeRecordStore();
                    } catch (Exception e) {
                    }

                    // In-memory profile reset: scores, costs, date indexes and name state are
                    // cleared, and bestScore is set back to its starting value of 100000.
                    while (i <= 4) {
                        bonusTable[i] = baseValue;
                        i++;
                    }
                    roundScore = 0;
                    drawCount2 = 0;
                    lastScore = 0;
                    drawCount = 0;
                    bestScore = 100000;
                    DISP_STRING[0] = "";
                    DISP_STRING[1] = "";
                    GameCore.transferCost = 0;
                    GameCore.playerValue = 0;
                    dayIndex = 0;
                    monthIndex = 0;
                    yearIndex = 0;
                    nationChoice = 0;
                    GameCore.nameEdited = false;
                    GameCore.nameBuffer.setLength(0);
                    GameCore.nameBuffer.append("");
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
                        shopKind = shopData[0];
                        currencyType = shopData[1];
                        coinBase = 0;
                        cashBase = GameCore.readInt(shopData, 2);
                        // clear purchase data
                        GameCore.fillBytes(shopData = new byte[61], (byte) 0);
                        // The balance has a floor of 5 in coin mode and 25 otherwise. For example,
                        // a cash value of 10 gives 10 in coin mode and 25 otherwise.
                        setCoinBalance(coinMode ? Math.max(cashBase, 5) : Math.max(cashBase, 25));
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
                    GameCore.resetState(false, 0);
                    saveOrLoadRecords(false);
                    GameCore.refreshData(false);
                    return;

                case 8:
                    GameCore.currentLeague = -1;
                    if (GameCore.sequencesGraphData == null) {
                        GameCore.sequencesGraphData = GameCore.loadAudioFromRes("/3");
                    }
                    // returnToGame makes this step skip profile creation and clears the flag, so
                    // the next run builds a profile again.
                    if (!GameCore.returnToGame) {
                        if (retHomeFlag) {
                            int firstPick = GameCore.randomInt(0, 4);
                            String fName = GameCore.getText(firstNameIds[firstPick]).toUpperCase();
                            DISP_STRING[0] = fName;

                            int lastPick = GameCore.randomInt(0, 4);
                            String lName = GameCore.getText(lastNameIds[lastPick]).toUpperCase();
                            DISP_STRING[1] = lName;
                            // major_disp picks which random name part seeds nameBuffer: 0 uses the
                            // first name and 1 the last name. Any other value leaves nameBuffer as
                            // the earlier reset left it.
                            if (major_disp == 0) {
                                GameCore.nameBuffer = new StringBuffer(fName);
                            } else if (major_disp == 1) {
                                GameCore.nameBuffer = new StringBuffer(lName);
                            }

                            // year
                            yearIndex = GameCore.randomInt(0, 30);
                            // month
                            monthIndex = GameCore.randomInt(0, 11);
                            // day, kept within the month's length
                            dayIndex = GameCore.randomInt(0, 30);
                            // Caps the day at the month's last index. For example, if
                            // daysInMonth[monthIndex] is 28 and the draw is 30, dayIndex becomes
                            // 27.
                            if (dayIndex > daysInMonth[monthIndex] - 1) {
                                dayIndex = daysInMonth[monthIndex] - 1;
                            }

                            clubChoice = GameCore.randomInt(0, 8);
                            DISP_STRING[6] = GameCore.getText(clubIndex[clubChoice]);

                            nationChoice = GameCore.randomInt(0, 7);
                            DISP_STRING[5] = GameCore.getText(nationIndex[nationChoice]);
                            // Only after the random profile is complete does this update the menu
                            // state, switch to command 36 and start a new game.
                            updateMenuState(true, true);
                            needReinitToTitle = false;
                            onCommand(36);
                            selectInit = true;
                            GameCore.onNewGame();
                        } else {
                            onCommand(48);
                        }
                    } else {
                        GameCore.returnToGame = false;
                    }
                    // These assignments run on every path through step 8, whatever branch was
                    // taken above.
                    yearIndex = 30;
                    selectedIndex = -1;
                    menuPromoted = false;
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
        GameCore.pairingEnabled = true;
        // The firstTeam test uses whatever pairing is currently loaded, before any slot in the
        // loop is read.
        if (GameCore.currentLeague >= 10 && GameCore.firstTeam >= 16) {
            GameCore.pairingEnabled = false;
        }

        // Starts at page 0, slot 3. Because the slot is pre-incremented, the loop reads 37 slots:
        // slots 4 to 7 of page 0, all of pages 1 to 4, and slot 0 of page 5. Each wrap from 8 back
        // to 0 loads the next page first.
        GameCore.slotIndex = 3;
        GameCore.pageIndex = 0;
        GameCore.loadPage(0, GameCore.currentLeague, false, false);
        for (int i = 3; i < 40; i++) {
            if (++GameCore.slotIndex == 8) {
                GameCore.slotIndex = 0;
                GameCore.loadPage(++GameCore.pageIndex, GameCore.currentLeague, false, false);
            }
            GameCore.loadSlot(GameCore.slotIndex, false, GameCore.pageIndex, 3, 3);

            // Cup slots in rounds 0 to 2 store a pair at indexes round*2 and round*2+1. For
            // example, round 1 writes cupPairs[2] and cupPairs[3]. The second team goes first when
            // firstTeam mod 4 is 1 in round 0, 2 in rounds 1 and 2, or 3 in any round. For
            // example, firstTeam 5 in round 0 puts teamIds[secondTeam] at index 0.
            if (GameCore.slotType == 3 && GameCore.slotRound < 3 && GameCore.cupActive) {
                if ((GameCore.firstTeam % 4 == 1 && GameCore.slotRound == 0)
                        || (GameCore.firstTeam % 4 == 2 && (GameCore.slotRound == 1 || GameCore.slotRound == 2))
                        || GameCore.firstTeam % 4 == 3) {
                    GameCore.cupPairs[GameCore.slotRound << 1] = GameCore.teamIds[GameCore.secondTeam];
                    GameCore.cupPairs[(GameCore.slotRound << 1) + 1] = GameCore.teamIds[GameCore.firstTeam];
                } else {
                    GameCore.cupPairs[GameCore.slotRound << 1] = GameCore.teamIds[GameCore.firstTeam];
                    GameCore.cupPairs[(GameCore.slotRound << 1) + 1] = GameCore.teamIds[GameCore.secondTeam];
                }
            } else if (GameCore.slotType == 2
                    && (!GameCore.leagueStarted && GameCore.slotRound == 0
                            || GameCore.currentLeague >= 10 && GameCore.slotRound == 3)
                    && GameCore.pairingEnabled) {
                // The slot is reloaded with a different final argument before its teams are read.
                // A firstTeam of -1 leaves leaguePair unchanged.
                GameCore.loadSlot(GameCore.slotIndex, false, GameCore.pageIndex, 3, 2);
                if (GameCore.firstTeam != -1) {
                    // A first team above half the team count goes second. For example, with
                    // teamCount 20 the half is 10, so firstTeam 11 lands in leaguePair[1].
                    if (GameCore.firstTeam > GameCore.teamCount >> 1) {
                        GameCore.leaguePair[1] = GameCore.teamIds[GameCore.firstTeam];
                        GameCore.leaguePair[0] = GameCore.teamIds[GameCore.secondTeam];
                    } else {
                        GameCore.leaguePair[0] = GameCore.teamIds[GameCore.firstTeam];
                        GameCore.leaguePair[1] = GameCore.teamIds[GameCore.secondTeam];
                    }
                }
            }
        }
        onCommand(136);
        GameCore.buildMatches();
        // After the matches are built, every match flag is set to -1. Sorting and initialising
        // then run from page 0, slot 0, and that slot is loaded last.
        GameCore.fillBytes(GameCore.matchFlags, (byte) -1);

        GameCore.pageIndex = 0;
        GameCore.slotIndex = 0;
        GameCore.sortMatches();
        GameCore.initMatches();
        GameCore.loadPage(GameCore.pageIndex, GameCore.currentLeague, false, false);
        GameCore.loadSlot(GameCore.slotIndex % 8, false, GameCore.pageIndex, 0, -1);

        // Sets TD back to zero so the next runInitStep call begins at step 0.
        TD = 0;
    }

    // Draws the season loading screen and runs one initialisation step per call.
    private static void runInitStep() {
        // Up to step 10 the heading is a progress bar showing TD out of 10, with -1 drawn as 0.
        // From step 11 on it shows the league name and a season label of the form Y-(Y+1) built
        // from seasonYear.
        if (TD >= 11) {
            GameCore.drawText(GameCore.g, GameCore.leagueNames[GameCore.currentLeague], 160, 78, 18, 1);
            GameCore.drawText(GameCore.g, new StringBuffer().append(GameCore.seasonYear).append("-")
                    .append(GameCore.seasonYear + 1).append("  ").append(GameCore.getText(186)).toString(),
                    160, 93, 18, 1);
        } else if (TD < 11) {
            GameCore.drawText(GameCore.g, GameCore.getText(32), 160, 81, 18, 0);
            GameCore.drawProgressBar(87, 93, 146, TD == -1 ? 0 : TD, 10);
        }
        switch (TD) {
            case 0:
                // A pending player becomes the current player and their league becomes the current
                // league. The previous league is recorded on both paths.
                if (GameCore.pendingPlayer != -1) {
                    GameCore.currentPlayer = GameCore.pendingPlayer;
                    GameCore.previousLeague = GameCore.currentLeague;
                    GameCore.currentLeague = GameCore.leagueOf(GameCore.currentPlayer);
                    int play_year = GameCore.seasonYear;
                    drawCount2 = 0;
                    lastScore = 0;
                    drawCount = 0;
                    bestScore = 100000;
                    int age;
                    // The age byte is read unsigned and values under 60 are raised by 256. For
                    // example, 40 becomes 296, giving a roundScore of 87616.
                    if ((age = GameCore.getAge(GameCore.currentPlayer) & 0xFF) < 60) {
                        age += 256;
                    }
                    int pending = pendingCount;
                    roundScore = age * age;
                } else {
                    GameCore.previousLeague = GameCore.currentLeague;
                }
                initRound();
                break;

            // Steps 2, 9, 10 and the data pass in 11 run only when seasonYear is above 2012. Step
            // 1 has no case and only advances TD.
            case 2:
                if (GameCore.seasonYear > 2012) {
                    refineSlotTable();
                }
                break;

            case 3:
            case 4:
            case 5:
            case 6:
            case 7:
                // Steps 3 to 7 apply stages 0 to 4 in order. Step 7 also applies stages 5, 6 and
                // 7, so all eight stages are done by the end of step 7.
                applyStage(TD - 3);
                if ((TD - 3) == 4) {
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
                if (GameCore.seasonYear > 2012) {
                    // The loop covers the whole player table but acts only on the entry equal to
                    // currentPlayer.
                    for (int i = 0; i < GameCore.playerTable.length; i++) {
                        short plidx = (short) i;
                        if (plidx == GameCore.currentPlayer) {
                            // Values above 550000 set both costs directly: 600000 or more gives 0,
                            // and anything in between gives 10000. For example, 575000 sets both
                            // to 10000.
                            if ((GameCore.currentValue = GameCore.getPlayerValue(plidx)) > 550000) {
                                if (GameCore.currentValue >= 600000) {
                                    GameCore.playerValue = 0;
                                    GameCore.transferCost = 0;
                                } else {
                                    GameCore.playerValue = 10000;
                                    GameCore.transferCost = 10000;
                                }
                            } else {
                                byte lope;
                                short zentekisei;
                                // Base value by rating: 66 or less gives 100. From 67 to 75 it is
                                // 1000 minus 100 per point below 75, so 70 gives 500. Above 75 it
                                // is 50000 minus 2000 per point below 100, so 90 gives 30000.
                                if ((lope = GameCore.getRating(plidx)) <= 66) {
                                    zentekisei = 100;
                                } else if (lope <= 75) {
                                    zentekisei = (short) (1000 - (75 - lope) * 100);
                                } else {
                                    zentekisei = (short) (50000 - (100 - lope) * 2000);
                                }
                                GameCore.playerValue = Math.abs(zentekisei);

                                // The transfer cost is recomputed only when no player is pending.
                                // It is ten times the sum of the rating and row values plus a term
                                // from the adjusted rating.
                                if (GameCore.pendingPlayer == -1) {
                                    int s1 = ratingFor(plidx, true) + rowValue(plidx, true);

                                    short carerate = plidx;
                                    int club = GameCore.leagueOf(plidx);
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
                                    GameCore.transferCost = (s1 + s2) * 10;
                                }
                            }
                            // The contract bonus is 2000 unless the player's contract value
                            // exceeds GameCore.baseContract. Either way, the paid and due bonuses
                            // start at zero.
                            if (GameCore.getContractValue(GameCore.currentPlayer) - GameCore.baseContract > 0) {
                                GameCore.contractBonus = 0;
                            } else {
                                GameCore.contractBonus = 2000;
                            }
                            GameCore.bonusPaid = 0;
                            GameCore.bonusDue = 0;
                        }
                    }
                }
                break;

            case 10:
                if (GameCore.seasonYear > 2012) {
                    // Swaps the row entries and then updates the ids, in that order.
                    swapRowEntries();
                    GameCore.updateIds();
                }
                break;

            case 11:
                if (GameCore.seasonYear > 2012) {
                    // For every player, this calls the contract value, adjusted rating, row value
                    // and rating helpers with false, before finishLoading runs.
                    for (int index = 0; index < GameCore.playerTable.length; index++) {
                        short plidx = (short) index;
                        GameCore.getContractValue(plidx);
                        adjustedRating(plidx, GameCore.leagueOf(plidx));
                        byte[] adjusted = adjustedRatingData;
                        rowValue(plidx, false);
                        byte[] rows = rowValueData;
                        ratingFor(plidx, false);
                        byte[] ratings = ratingData;
                    }
                    finishLoading();
                }
                // Runs on every season year. It completes the initialisation and flags the screen
                // for redraw.
                completeInit();
                needRefresh = true;
                break;

            default:
                break;
        }

        // TD advances after every call, including steps with no case, so calls after step 11 fall
        // to the default and only redraw the league and season heading.
        TD++;
    }
}
