/*
 * Runs two per-frame screen updates. One serves the lobby screens chosen by currentKey: it marks
 * changed screen regions for repaint, draws tabs, team tables and descriptions, handles scrolling,
 * and moves to the next flow state. The other serves the in-match menu and its option, info and
 * confirmation sub-screens. Both share many static fields with GameEngine and with the other
 * screens. They decide what to repaint by comparing a current value with the copy last drawn, such
 * as menuIndex against dragOffset or listCursor against shownListCursor. They then set needsRedraw
 * so the costly draw calls run only in that frame. Every screen change goes through
 * FlowScreen.setState. In the menu, each confirmation dialog is a flag, and the flags are checked
 * before the normal rows so only one dialog shows at a time.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

/**
 * Unqualified helpers and fields used here but not declared here, such as navigate, isKeyPressed,
 * drawTitleBar, listCursor, teamIds and modeProgress, come from GameEngine.
 */
public class GameState extends GameEngine {

    public static final byte[][] codeSetSizes;

    /**
     * Chooses the sub-screen that each update method handles: updateLobby acts on 0x400000,
     * 0x400002 and 0x400003, and updateMenuState acts on 0x800000 and the 0x8000xx screens.
     */
    public static int currentKey;
    static int bestSlot;
    static int menuIndex;
    /**
     * Holds the menuIndex value last drawn in the lobby, so a difference means the tab selection
     * changed and the tab cells must be invalidated.
     */
    static int dragOffset;
    static int flashTimer;
    static int menuLevel;
    static boolean inSubMenu;
    public static int cursorRow2;
    public static int cursorCol2;
    public static int optionValue;
    public static boolean exitRequested2;
    public static int loadStep;
    public static int coins;
    public static boolean inputLockA;
    public static boolean showMenuTitle;
    public static boolean inputLockB;
    public static boolean inputLockC;
    public static boolean canMove;
    public static boolean roundActive;
    /**
     * Read by every menu dialog: 0 confirms and any other value cancels; opening a dialog sets it
     * to 1, so the cancel choice is selected first.
     */
    public static int confirmChoice;
    public static boolean dirty2;
    public static int bannerY;
    public static int focusIndex;
    public static int scoreLimit;
    public static boolean statsPending;
    public static int maxItems;
    public static int difficultyLevel;
    public static int queueCount;
    /**
     * Bit 8 is set when the reset or leave dialog is cancelled.
     */
    public static byte dirtyFlags;
    public static int fillX;
    private static boolean menuDrawn;
    static int countTimer;
    /**
     * Picks which scroll arrows the 0x400003 screen paints: 0 shows the upper arrow only (cursor
     * on the last item), 1 shows the lower arrow only (cursor on the first item), 2 shows both,
     * and -1 shows none.
     */
    public static int repeatCount;
    /**
     * Set whenever a region is invalidated, so the expensive draws run in that frame; it is
     * cleared at the end of updateLobby.
     */
    public static boolean needsRedraw;
    public static int lastMenu;
    private static boolean confirmExit;
    /**
     * Cached from the URL-SUPPORT application property each frame while a game is in progress; it
     * decides whether the link row exists and how rows map to actions.
     */
    private static boolean urlSupported;
    /**
     * One of three row sets for the in-match menu: mainMenuItems when a game is running with the
     * link row, plainMenuItems when running without it, and fallbackMenuItems otherwise.
     */
    private static int[] plainMenuItems;
    private static int[] mainMenuItems;
    private static int[] fallbackMenuItems;
    private static boolean menuScrolled;
    public static int dataDirty;
    public static int optionCursor;
    public static boolean isLoading2;
    /**
     * Lobby sub-step, only ever set to 0 through 3 here: 1 lets a panel take input, a press of key
     * mask 4096 moves it to 2, 3 falls back to 1 on the next frame, and 0 allows the end-of-frame
     * transition.
     */
    public static int subState;
    /**
     * Index of the first of the four tab slots shown in the lobby tab row.
     */
    public static int firstVisibleTab;
    public static int tabCount;
    static int savedIndex;
    public static int unlockCount;
    public static int anchorX;
    static int bannerTimer;
    static int effectTimer;
    static int accumulatedScore;
    static boolean recordActive;
    static int leftRuns;
    static int rightRuns;
    static int leftKills;
    static int rightKills;
    /**
     * boardA[0][0] and boardA[1][0] are printed as the two sides of the score line; a confirmed
     * reset zeroes every cell.
     */
    static short[][] boardA;
    /**
     * A confirmed reset fills this array with -1 rather than 0.
     */
    static int[] boardB;
    static byte recordState;
    static int leftTotal;
    static int rightTotal;
    static int recordWins;
    static int recordDraws;
    static int recordLosses;
    static int recordGoals;
    public static int elapsedMillis;
    public static int previousMode;
    public static int lastSpeedIndex;
    public static long lastUpdateTime;
    /**
     * A confirmed reset sets every name to the empty string and the matching nameOffsets entry to
     * -1.
     */
    public static String[][] playerNames;
    public static byte[][] nameOffsets;
    public static byte leftFlag;
    public static byte rightFlag;

    /**
     * Called once per frame for the lobby. It invalidates first, then draws and reads input for
     * the current screen, then handles the confirm key. needsRedraw is cleared at the end unless
     * the method returned early.
     */
    private static void updateLobby() {
        // The tab selection changed, so the strip above the tabs is repainted and the four-slot
        // window may scroll.
        if (dragOffset != menuIndex) {
            Archive.invalidate(0, 21, 128, 8);
            needsRedraw = true;
            // Keeps the selected tab inside the window. For example, with firstVisibleTab 0 and
            // menuIndex 4, firstVisibleTab becomes 4 - 4 + 1 = 1, so tabs 1 to 4 show and the
            // whole tab row is repainted.
            if (menuIndex >= firstVisibleTab + 4) {
                firstVisibleTab = menuIndex - 4 + 1;
                Archive.invalidate(27, 36, 77, 18);
            } else if (menuIndex < firstVisibleTab) {
                firstVisibleTab = menuIndex;
                Archive.invalidate(27, 36, 77, 18);
            } else if (menuIndex == 0) {
                firstVisibleTab = 0;
                Archive.invalidate(27, 36, 77, 18);
            } else if (currentKey == 0x400002) {
                byte pitch = 0;
                int count = 2;
                if (extendedLayout) count = 3;
                if (count < 3) {
                    pitch = 9;
                } else {
                    pitch = 0;
                }
                Archive.invalidate(27 + (menuIndex - firstVisibleTab) % 4 * (19 + pitch), 36, 20, 18);
                Archive.invalidate(27 + (dragOffset - firstVisibleTab) % 4 * (pitch + 19), 36, 20, 18);
            } else {
                // Other screens use a stride of 19, so menuIndex 1 with firstVisibleTab 0 repaints
                // the cell at x = 46.
                Archive.invalidate(27 + (menuIndex - firstVisibleTab) % 4 * 19, 36, 20, 18);
                Archive.invalidate(27 + (dragOffset - firstVisibleTab) % 4 * 19, 36, 20, 18);
            }
            // The content area under the tabs changes with the tab, and its size depends on which
            // screen is active.
            if (currentKey == 0x400000) {
                Archive.invalidate(1, 55, 126, 105);
            } else if (currentKey == 0x400002) {
                Archive.invalidate(0, 39, 128, 121);
            } else if (currentKey == 0x400003) {
                Archive.invalidate(0, 59, 128, 106);
            }
            // Records the drawn selection so the same change is not invalidated again next frame.
            dragOffset = menuIndex;
        }
        if (listCursor != shownListCursor) {
            Archive.invalidate(0, 45, 128, 120);
            shownListCursor = listCursor;
            needsRedraw = true;
        }
        // listDirty is consumed here. It is set by scrolling and by sub-state changes so the list
        // area is repainted on the following frame.
        if (listDirty) {
            Archive.invalidate(1, 55, 126, 105);
            listDirty = false;
            needsRedraw = true;
        }
        switch (currentKey) {
            case 0x400000:
                drawTitleBar(94, true);
                drawFrame(-2, 34, 116, 2);
                graphics.setColor(0x3E3E3F);
                Archive.drawLine(graphics, 7, 54, 121, 54);
                MatchScreen.drawHeader();
                if (isLoading2) {
                    // The progress threshold is 1 when levelIndex >> 1 exceeds 2 and 2 otherwise,
                    // so levelIndex 4 needs 2 and levelIndex 6 needs 1. Stage 2 is chosen when
                    // menuLevel 3 has progress above 3, or menuLevel 2 has reached the threshold.
                    // Reaching it exactly resets the tournament first.
                    if ((menuLevel == 3 && modeProgress[menuLevel - 1] > 3) || (menuLevel == 2 && modeProgress[menuLevel - 1] >= (levelIndex >> 1 > 2 ? 1 : 2))) {
                        if (menuLevel == 2 && modeProgress[menuLevel - 1] == (levelIndex >> 1 > 2 ? 1 : 2)) {
                            resetTournament();
                        }
                        tournamentStage = 2;
                    } else if (menuLevel == 2 && (modeProgress[menuLevel - 1] < (levelIndex >> 1 > 2 ? 1 : 2) || (modeProgress[menuLevel - 1] == 2 && modeFlags[menuLevel - 1] == 0))) {
                        int i = 0;
                        short[] gridArr = new short[32];
                        // Grid size comes from levelIndex when a level was picked. Otherwise it is
                        // baseLevel * 2, or baseLevel + 5 from baseLevel 5 upward, so baseLevel 3
                        // gives 6 and baseLevel 6 gives 11.
                        int gridW = levelIndex;
                        if (!levelSelected) {
                            gridW = baseLevel << 1;
                            if (baseLevel >= 5)
                                gridW = baseLevel + 5;
                        }
                        int gridH = gridW;
                        // Sizes below 10 are rounded down to even by the shift pair, so 7 becomes
                        // 6.
                        if (gridH < 10) {
                            fillTeams(gridArr, gridH >> 1 << 1, false);
                        } else fillTeams(gridArr, gridH, false);
                        // Copies teamCounts[gridH >> 1] generated ids into both the live and the
                        // saved team arrays, so the two start identical.
                        for (i = 0; i < teamCounts[gridH >> 1]; i++) teamIds[i] = savedTeamIds[i] = gridArr[i];
                        // With a chosen level, the unused slots up to 16 are marked -1 as empty.
                        if (levelSelected)
                            for (i = teamCounts[gridH >> 1]; i < 16; i++) teamIds[i] = -1;
                        resetTournament();
                        tournamentStage = modeProgress[menuLevel - 1];
                    }
                    if (levelSelected) prepareTeams(32, teamIds);
                }
                // (roundIndex << 3) + matchIndex counts matches at 8 per round, so round 1, match
                // 1 is 9 and round 5, match 0 is 40. The full table is shown for menuLevel 3 past
                // 40, or at 40 once played, and for menuLevel 2 past 9, or at 9 once played.
                if ((menuLevel == 3 && ((roundIndex << 3) + matchIndex > 40 || ((roundIndex << 3) + matchIndex == 40 && matchPlayed)))
                        || (menuLevel == 2 && (((roundIndex << 3) + matchIndex == 9 && matchPlayed) || (roundIndex << 3) + matchIndex > 9))) {
                    // The else pairs with the inner menuLevel test, so both table draws happen
                    // only when needsRedraw is set.
                    if (needsRedraw) if (menuLevel == 2 && (roundIndex << 3) + matchIndex < 33) {
                        resetTournament();
                        drawTeamTable(true, teamIds, 2);
                    } else drawTeamTable(true, teamIds, modeProgress[menuLevel - 1]);
                } else if (menuLevel == 2 && (roundIndex << 3) + matchIndex <= 9) {
                    if (needsRedraw) {
                        resetTournament();
                        drawTeamTable(false, teamIds, 2);
                    }
                } else if (menuLevel == 4) {
                    if (needsRedraw) MatchScreen.drawCustomPanel();
                    if (subState == 1) {
                        int k;
                        // The setting is stored and the screen marked dirty only when navigate
                        // returns a different cursor.
                        if ((k = navigate(64, 4, subCursor, 8, true)) != subCursor) {
                            subCursor = k;
                            storeSetting(4, subCursor);
                            screenDirty = true;
                        }
                        if (isKeyPressed(4096)) {
                            subCursor = 0;
                            subState = 2;
                            storeSetting(4, subCursor);
                            screenDirty = true;
                        }
                    } else if (subState == 3) subState = 1;
                } else {
                    if (needsRedraw) drawModeList(menuLevel, levelSelected, menuLevel == 3 ? -15 : -2);
                    if (subState == 1) {
                        // Only menuLevel 3 moves the sub cursor here. Other levels just wait for
                        // the 4096 key.
                        if (menuLevel == 3) {
                            subCursor = navigate(64, 4, subCursor, 8, false);
                            FlowScreen.drawSoftKeys(875);
                        }
                        if (isKeyPressed(4096)) {
                            subCursor = 0;
                            subState = 2;
                            scrollOffset = 0;
                            listDirty = true;
                        }
                        // This return skips scrolling, the soft keys, the end-of-frame transition
                        // and the clearing of needsRedraw.
                        return;
                    }
                    if (subState == 3) subState = 1;
                }
                // Scrolls in steps of 5 and clamps at 0. A step down that reaches scrollLimit is
                // undone, so with scrollLimit 12, offset 10 goes to 15 and back to 10. menuLevel 3
                // cannot scroll down here.
                if (isKeyPressed(1)) {
                    listDirty = true;
                    scrollOffset -= 5;
                    if (scrollOffset <= 0) {
                        scrollOffset = 0;
                    }
                } else if (isKeyPressed(16) && menuLevel != 3) {
                    listDirty = true;
                    if ((scrollOffset += 5) >= scrollLimit) {
                        scrollOffset -= 5;
                    }
                }
                FlowScreen.drawSoftKeys(875);
                break;
            case 0x400002:
                // A page change or an explicit pageDirty repaints the whole content area once.
                // screenDirty below is set on every frame of this screen.
                if (shownPage != page || pageDirty) {
                    Archive.invalidate(0, 39, 128, 121);
                    shownPage = page;
                    if (pageDirty) {
                        pageDirty = false;
                    }
                }
                screenDirty = true;
                // Outside the sub menu the full tab layout is drawn. Inside it only a framed panel
                // over the background shows, keyed by currentMode instead of menuLevel.
                if (!inSubMenu) {
                    drawTitleBar(93, true);
                    drawFrame(2, 34, 116, 2);
                    graphics.setColor(0x3E3E3F);
                    Archive.drawLine(graphics, 7, 55, 121, 55);
                    MatchScreen.drawHeader();
                    if (menuLevel == 4) MatchScreen.drawCustomPanel();
                    else MatchScreen.drawModePanel(menuLevel, 15);
                } else {
                    FlowScreen.drawBackground();
                    drawFrame(2, 52, 101, 2);
                    if (menuLevel == 4) MatchScreen.drawCustomPanel();
                    else MatchScreen.drawModePanel(currentMode, 20);
                }
                // On release of mask 4096 the teams are rebuilt for the level. For menuLevel 2 the
                // group argument is levelIndex >> 1 below 10 and levelIndex - 5 otherwise, so 8
                // gives 4 and 12 gives 7.
                if (isKeyReleased(4096)) {
                    if (!inSubMenu) {
                        switch (menuLevel) {
                            case 1:
                                fillTeams(teamIds, levelIndex, false);
                                break;
                            case 2:
                                if (levelIndex < 10) fillGroupTeams(teamIds, levelIndex >> 1, false);
                                else fillGroupTeams(teamIds, levelIndex - 5, false);
                                break;
                            case 3:
                                fillGroupTeams(teamIds, 8, false);
                                break;
                        }
                    } else {
                        fillTeams(teamIds, levelIndex, false);
                        prepareTeams(32, teamIds);
                    }
                    // The three caches are dropped together, and only the first is tested.
                    if (cacheFirst != null) {
                        cacheFirst = null;
                        cacheSecond = null;
                        cacheThird = null;
                    }
                }
                if (!inSubMenu) FlowScreen.drawSoftKeys(875);
                break;
            case 0x400003:
                screenDirty = true;
                drawTitleBar(94, true);
                // Used to centre the arrow frames horizontally as (128 - arrowWidth) >> 1.
                int arrowWidth = sprites[2].getWidth();
                drawFrame(-1, 34, 116, 2);
                graphics.setColor(0x3E3E3F);
                Archive.drawLine(graphics, 4, 55, 121, 55);
                MatchScreen.drawHeader();
                int roomLevel;
                // Maps menuLevel 1, 3 and 4 to description variants 1, 0 and 3, and any other
                // level to 2. Menu entries 10 to 12 always use variant 3. The variant selects text
                // 25 + roomLevel.
                if (menuLevel == 1) roomLevel = 1;
                else if (menuLevel == 3) roomLevel = 0;
                else if (menuLevel == 4) roomLevel = 3;
                else roomLevel = 2;
                if (menuIndex >= 10 && menuIndex < 13) {
                    roomLevel = 3;
                }
                // Forced to 0 every frame on this screen, so the confirm check at the end can
                // always act.
                subState = 0;
                // Moves from shownListCursor, the value last drawn, clamped to the range 0 to
                // listSize - 1, and recomputes which arrows apply.
                if (isKeyPressed(16)) {
                    int i = listCursor;
                    if (shownListCursor < listSize - 1) listCursor = shownListCursor + 1;
                    else listCursor = shownListCursor;
                    if (listCursor == listSize - 1) repeatCount = 0;
                    else if (listCursor == 0) repeatCount = 1;
                    else if (listCursor < listSize - 1 && listCursor > 0) repeatCount = 2;
                } else if (isKeyPressed(1)) {
                    if (shownListCursor > 0) listCursor = shownListCursor - 1;
                    if (listCursor == listSize - 1) repeatCount = 0;
                    else if (listCursor == 0) repeatCount = 1;
                    else if (listCursor < listSize - 1 && listCursor > 0) repeatCount = 2;
                }
                String s = getText(25 + roomLevel);
                // Variant 2 fills TEAM_NUM with a team count: 16 by default, 8 for entries 14 to
                // 16, 2 for entry 17 and 4 for entry 18.
                if (roomLevel == 2) {
                    int teamSize = 16;
                    if (menuIndex == 14) teamSize = 8;
                    else if (menuIndex == 15 || menuIndex == 16) teamSize = 8;
                    else if (menuIndex == 17) teamSize = 2;
                    else if (menuIndex == 18) teamSize = 4;
                    s = replaceToken(s, "TEAM_NUM", teamSize + "");
                }
                // Competitions whose name equals text 172, 173 or 174 replace the description with
                // text 29.
                if (competitionIndex >= 0 && (competitionNames[competitionIndex].equals(getText(172)) || competitionNames[competitionIndex].equals(getText(173)) || competitionNames[competitionIndex].equals(getText(174))))
                    s = getText(29);
                if (needsRedraw) {
                    // Entries 14 to 18 draw text 30 with their own count, so the description
                    // chosen above is only drawn for other entries, and odd entries 1 to 9 switch
                    // it to text 31.
                    if (menuIndex == 14 || menuIndex == 15 || menuIndex == 16 || menuIndex == 17 || menuIndex == 18) {
                        String s2 = getText(30);
                        if (menuIndex == 14 || menuIndex == 15 || menuIndex == 16) s2 = replaceToken(s2, "TEAM_NUM", "8");
                        else if (menuIndex == 17) s2 = replaceToken(s2, "TEAM_NUM", "2");
                        else if (menuIndex == 18) s2 = replaceToken(s2, "TEAM_NUM", "4");
                        drawParagraph(s2, 4, 64);
                    } else {
                        if (menuIndex == 1 || menuIndex == 3 || menuIndex == 5 || menuIndex == 7 || menuIndex == 9)
                            s = getText(31);
                        drawParagraph(s, 4, 64);
                    }
                }
                // These overrides win over the key handling above: an empty list hides both
                // arrows, and a cursor on the first item shows only the lower arrow.
                if (listSize == 0) repeatCount = -1;
                if (listSize > 0 && listCursor == 0) repeatCount = 1;
                switch (repeatCount) {
                    case 0:
                        sprites[2].paintFrame(graphics, 37, (128 - arrowWidth) >> 1, 56, 0);
                        break;
                    case 1:
                        sprites[2].paintFrame(graphics, 38, (128 - arrowWidth) >> 1, 141, 0);
                        break;
                    case 2:
                        sprites[2].paintFrame(graphics, 37, (128 - arrowWidth) >> 1, 56, 0);
                        sprites[2].paintFrame(graphics, 38, (128 - arrowWidth) >> 1, 141, 0);
                        break;
                }
                break;
        }

        // The transition needs a 4096 press while subState is 0. From the 0x400002 sub menu it
        // goes to state 2051, and everywhere else to 2055. For menuLevel 3, and for menuLevel 2
        // with a chosen level, it first rebuilds the teams and prepares them with 32.
        if (!isKeyPressed(4096) || subState != 0) {
        } else if ((!inSubMenu) || (!(currentKey == 0x400002))) {
            page = 0;
            FlowScreen.setState(2055);
            if (menuLevel == 3) {
                fillGroupTeams(teamIds, 8, false);
                prepareTeams(32, teamIds);
            }
            if (menuLevel == 2) if (levelSelected) {
                if (levelIndex < 10) fillGroupTeams(teamIds, levelIndex >> 1, false);
                else fillGroupTeams(teamIds, levelIndex - 5, false);
                prepareTeams(32, teamIds);
            }
        } else {
            FlowScreen.setState(2051);
        }
        needsRedraw = false;
    }

    /**
     * Called once per frame for the in-match menu screens chosen by currentKey. Every sub-screen
     * returns to 0x800000 when it finishes.
     */
    private static void updateMenuState() {
        switch (currentKey) {
            case 0x800000:
                // Dialogs are checked in a fixed order, exit first, then reset, then leave, so an
                // open dialog takes all input before the menu rows.
                if (confirmExit) {
                    drawMenu(237, -10, -1, 2);
                    if (isKeyPressed(256)) {
                        dialogCursor = 0;
                        refreshAll = true;
                        // Choice 0 quits. Otherwise the dialog closes, the whole screen is
                        // invalidated to remove it, and exitRequested2 is raised.
                        if (confirmChoice == 0) {
                            quitGame();
                        } else {
                            confirmExit = false;
                            Archive.invalidateAll();
                            exitRequested2 = true;
                        }
                    }
                } else if (inputLockB) {
                    drawMenu(238, -10, -1, 2);
                    if (isKeyPressed(256)) {
                        dialogCursor = 0;
                        refreshAll = true;
                        // A confirmed reset clears timing, totals, both boards and all names. It
                        // also reenables movement and sets inputLockA.
                        if (confirmChoice == 0) {
                            elapsedMillis = 0;
                            lastUpdateTime = 0L;
                            accumulatedScore = 0;
                            recordDraws = 0;
                            recordWins = 0;
                            recordGoals = 0;
                            recordLosses = 0;
                            statsPending = false;
                            recordActive = false;
                            for (int j = 0; j < boardA.length; j++) {
                                for (int k = 0; k < boardA[j].length; k++) {
                                    boardA[j][k] = 0;
                                }
                            }
                            for (int l = 0; l < boardB.length; l++) {
                                boardB[l] = -1;
                            }
                            recordState = 0;
                            leftTotal = 0;
                            rightTotal = 0;
                            leftKills = 0;
                            rightKills = 0;
                            leftRuns = 0;
                            rightRuns = 0;
                            leftFlag = 0;
                            rightFlag = 0;
                            canMove = true;
                            roundActive = false;
                            inputLockA = true;
                            for (int i1 = 0; i1 < playerNames.length; i1++) {
                                for (int j1 = 0; j1 < playerNames[i1].length; j1++) {
                                    playerNames[i1][j1] = "";
                                    nameOffsets[i1][j1] = -1;
                                }

                            }
                        } else {
                            // A cancelled reset closes the dialog and sets bit 8 of dirtyFlags.
                            inputLockB = false;
                            dirtyFlags |= 8;
                        }
                    }
                } else if (inputLockC) {
                    drawMenu(881, 0, -1, 2);
                    if (isKeyPressed(256)) {
                        // A confirmed leave switches to game mode 4, clears lastMenu and ends the
                        // running game.
                        if (confirmChoice == 0) {
                            setGameMode(4);
                            lastMenu = -1;
                            gameInProgress = false;
                            inputLockC = false;
                        } else {
                            inputLockC = false;
                            dirtyFlags |= 8;
                        }
                    }
                } else {
                    FlowScreen.drawBackground();
                    int i = 0;
                    // The title bar pushes the badges and labels down by 15 pixels.
                    if (showMenuTitle) {
                        drawTitleBar(96, true);
                        i = 15;
                    }
                    // playerIsHome decides which team appears on the left at x 29. The other team
                    // appears at x 82, and the same choice orders the names and side labels.
                    drawTeamBadge(graphics, playerIsHome ? (int) playerTeam : opponentTeam, 29, i + 24);
                    drawBadgeFrame(graphics, 29, i + 24);
                    drawTeamBadge(graphics, playerIsHome ? opponentTeam : (int) playerTeam, 82, i + 24);
                    drawBadgeFrame(graphics, 82, i + 24);
                    drawText(graphics, getTeamName(playerIsHome ? (int) playerTeam : opponentTeam), 9, fontHeights[0] + 34 - 2, 0, 9, 3);
                    drawText(graphics, getTeamName(playerIsHome ? opponentTeam : (int) playerTeam), 102, fontHeights[0] + 34 - 2, 0, 9, 3);
                    drawText(graphics, "" + boardA[0][0] + "   :   " + boardA[1][0], 67, fontHeights[0] + 34 - 2, 0, 10, 3);
                    drawText(graphics, sideLabels[playerIsHome ? 0 : 1], 36, i + 22, 0, 4, 1);
                    drawText(graphics, sideLabels[playerIsHome ? 1 : 0], 91, i + 22, 0, 1, 1);
                    Object obj;
                    // On the first frame (loadStep 0) focus starts at row 0 and loadStep becomes
                    // 1.
                    if (loadStep == 0) {
                        loadStep++;
                        menuIndex = 0;
                    }
                    if (gameInProgress) {
                        String s;
                        // With the link row present, focus moves to row 1 once, at loadStep 1 or
                        // when resetMenuFocus is set, and loadStep becomes 2. The property is
                        // reread every frame while a game is running.
                        if ((urlSupported = (s = ((MIDlet) GloftRFM3.instance).getAppProperty("URL-SUPPORT")) != null && !s.equals("0"))) {
                            if (loadStep == 1 || resetMenuFocus) {
                                resetMenuFocus = false;
                                menuIndex = 1;
                                loadStep++;
                            }
                            obj = mainMenuItems;
                        } else {
                            obj = plainMenuItems;
                        }
                    } else {
                        obj = fallbackMenuItems;
                    }
                    menuDrawn = true;
                    if (menuScrolled) {
                        drawRowSet((int[]) obj, 62);
                    }
                    if (urlSupported) {
                        // Passes 8 when the link row exists and 7 when it does not.
                        menuIndex = navigate(1, 16, menuIndex, 8, true);
                    } else {
                        menuIndex = navigate(1, 16, menuIndex, 7, true);
                    }
                    isKeyPressed(4096);
                    if (isKeyPressed(1) || isKeyPressed(16)) {
                        menuScrolled = true;
                    }
                    // Accepted when mask 8448 reads as pressed but mask 8192 does not.
                    if (isKeyPressed(8448) && !isKeyPressed(8192)) {
                        // Map the visible row to a fixed action, skipping rows hidden in this menu
                        int k = menuIndex;
                        // Worked mappings: in a game with the link row, rows 0, 1, 2 map to 0, 1,
                        // 3. In a game without it they map to 1, 3, 4. Outside a game row 1 maps
                        // to 2, so action 2 is only reachable there.
                        if (gameInProgress && k >= 2) {
                            k++;
                        }
                        if (!gameInProgress || !urlSupported) {
                            k++;
                        }
                        if (gameInProgress && !urlSupported && k == 2) {
                            k++;
                        }
                        switch (k) {
                            default:
                                break;

                            // Opens the link from the same application property and leaves focus
                            // on row 1.
                            case 0:
                                menuIndex = 1;
                                Browser.openUrl(((MIDlet) GloftRFM3.instance).getAppProperty("URL-SUPPORT"));
                                break;

                            // Leaves the match after playMusic(-1) and switching to mode 4.
                            // previousMode takes lastSpeedIndex, and lastSpeedIndex takes the old
                            // previousMode only if it was 0. For example, previousMode 2 with
                            // lastSpeedIndex 0 gives previousMode 0 and lastSpeedIndex 2.
                            case 1:
                                playMusic(-1);
                                setGameMode(4);
                                statsPending = false;
                                int j1 = lastMenu;
                                int i2 = previousMode;
                                previousMode = lastSpeedIndex;
                                if (lastSpeedIndex == 0) {
                                    lastSpeedIndex = i2;
                                }
                                lastMenu = -1;
                                loadStep = 0;
                                gameInProgress = false;
                                break;

                            case 2:
                                // Opens the leave dialog and marks the statistics as pending.
                                inputLockC = true;
                                statsPending = true;
                                break;

                            case 3:
                                FlowScreen.setState(8388615);
                                break;

                            case 4:
                                FlowScreen.setState(8388611);
                                break;

                            case 5:
                                FlowScreen.setState(8388618);
                                break;

                            case 6:
                                FlowScreen.setState(8388612);
                                break;

                            case 7:
                                // Actions 7 and 8 open the reset and exit dialogs. Actions 3 to 6
                                // above jump straight to other flow states.
                                inputLockB = true;
                                confirmChoice = 1;
                                break;

                            case 8:
                                confirmExit = true;
                                confirmChoice = 1;
                                break;

                        }
                    }
                }
                break;

            case 0x800003:
                // The info screen runs until its update reports completion, then control returns
                // to the menu.
                if (TeamInfoScreen.update(playerTeam)) {
                    FlowScreen.setState(0x800000);
                }
                break;

            case 0x800004:
                Archive.invalidate(5, 42, 122, 60);
                drawPanelBackground();
                // Two option rows: sound on row 0 and a two-valued option on row 1, whose label is
                // text 13 + optionValue.
                drawTitledRow(getText(324), soundEnabled ? getText(13) : getText(14), 14, 47, 90, menuIndex == 0, menuIndex == 0);
                drawTitledRow(getText(842) + " ", getText(13 + optionValue), 14, 62, 90, menuIndex == 1, menuIndex == 1);
                menuIndex = navigate(1, 16, menuIndex, 2, true);
                // Releasing mask 68 on row 0 toggles sound. difficultyLevel becomes 0 when sound
                // is on and 3 when off, and music starts or stops to match.
                if (isKeyReleased(68) && menuIndex == 0) {
                    soundEnabled = !soundEnabled;
                    difficultyLevel = soundEnabled ? 0 : 3;
                    if (soundEnabled) {
                        playMusic(8);
                    } else {
                        stopMusic();
                    }
                } else {
                    if (menuIndex == 1) {
                        int i = optionValue;
                        optionValue = navigate(64, 4, optionValue, 2, true);
                    }
                }
                if (isKeyPressed(4096)) {
                    FlowScreen.setState(0x800000);
                }
                break;

            case 0x800005:
                if (isKeyPressed(4096)) {
                    FlowScreen.setState(0x800000);
                }
                break;

            case 0x800007:
                // 0x800007 shows the player's team and 0x80000A the opponent's. Each returns to
                // the menu when the view reports completion.
                if (FlowScreen.updateTeamView(playerTeam)) {
                    FlowScreen.setState(0x800000);
                }
                break;

            case 0x80000A:
                if (FlowScreen.updateTeamView(opponentTeam)) {
                    FlowScreen.setState(0x800000);
                }
                break;
        }
    }

}
