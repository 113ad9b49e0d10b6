/**
 * Runs a level-select map screen and records the result of a finished match. Each frame,
 * updateLevelSelect first serves whichever modal state is set: the date page, the busy prompt, the
 * confirm box, the back message or the opening prompt. Otherwise it slides a cursor between level
 * positions, draws the labels and turns touches or direction keys into a 1-based level index, and
 * a release on a level sends a command for that index. finishLevel and resolveTurn write the
 * outcome into standings, counters, points and rank, handleTurnEnd moves the current competition
 * forward by type, and computeHint builds a pairing preview. All state is shared through static
 * fields here and on GameCanvas, so calls depend on those fields being set beforehand.
 */
public final class MenuScreen extends GameCanvas {

    private static short[][] shortTable;
    private static byte[][] byteTable;
    /**
     * 1-based index of the highlighted level; entry i uses levelNames[i-1], levelIds[i-1] and the
     * x,y pair at levelPositionsXY[(i-1)<<1]. Index 9 opens the confirm box instead of a map
     * action.
     */
    static int selectedIndex;
    /**
     * Previously highlighted level; 0 means unset, and updateLevelSelect then copies selectedIndex
     * into it before animating.
     */
    static int lastCursor;
    private static boolean clockSet;
    public static int optionIndex;
    private static boolean autoPlay;
    private static boolean promptDismissed;
    private static boolean skipTurnEnd;
    public static boolean busy;
    public static boolean confirmOpen;
    public static boolean backRequested;
    private static boolean dateShown;
    private static boolean gameActive;
    private static boolean focusIndex;
    public static int choice;
    private static int initCounter;
    public static boolean enabled;
    public static int lastMenuChoice;
    private static boolean draftFinished;
    /**
     * Neighbour table read through neighborIndex; the key handling moves by 2 between rows
     * (clamped to 0..7) and toggles parity within a row, so entries sit in four rows of two. An
     * entry of 0 means there is no level in that spot.
     */
    private static byte[] levelNeighbors;
    private static byte neighborIndex;
    /**
     * Interleaved x,y pairs, two shorts per level.
     */
    private static short[] levelPositionsXY;
    private static short[] levelNames;
    private static short[] levelIds;
    /**
     * Set together with pendingLevelRef from levelNames/levelIds of the current selection whenever
     * the selection settles or a prompt is cancelled.
     */
    private static int pendingLevelId;
    private static int pendingLevelRef;
    /**
     * True while the cursor is sliding to a new level; updateLevelSelect clears it after two
     * steps.
     */
    private static boolean levelTransition;
    private static int cursorX;
    private static int cursorY;
    /**
     * Last drawn cursor position, kept to detect movement and limit repaints.
     */
    private static short lastCursorX;
    private static short lastCursorY;
    private static int transitionStep;
    public static boolean achievementEarned;
    private static boolean altLayout;
    private static int currentPanel;
    public static int tutorialStep;
    private static int gameMode;
    public static int randomPick;
    public static int hoveredSlot;
    public static boolean skipUpdate;
    private static int slotGroup;
    /**
     * Bit 2 asks for the bottom strip and level marker to be invalidated once; bit 8 is set
     * whenever a prompt or page closes.
     */
    public static byte dirtyFlags;
    public static boolean confirmReleased;
    private static boolean clearOnNext;
    private static short[] levelMarkerX;
    /**
     * resolveTurn compares only [0][0] against [1][0] to pick matchOutcome.
     */
    static short[][] choiceGrid;
    public static boolean coinMode;
    private static short[] amounts;
    private static short[] itemInfo;
    private static byte[] cacheBytes;
    private static byte[] saveBuffer;
    /**
     * Set when the selection changes so drawLevelMarker also invalidates the old level's
     * rectangle, then cleared.
     */
    private static boolean redrawPrevious;
    private static byte[] buffer;

    /**
     * Invalidates the screen areas around the old and new highlighted level so only those regions
     * repaint. delayTableB and delayTableC hold four values per level (x, y, w, h) at offset
     * (i-1)<<2; for example, level 3 reads entries 8 to 11.
     */
    private static void drawLevelMarker() {
        // Level 6's label box is invalidated on its own, sized to the text width plus 2 and 12
        // pixels high, starting 2 pixels above the label.
        if (selectedIndex > 0 && lastCursor == 6) {
            Painter.invalidate(levelPositionsXY[lastCursor - 1 << 1], levelPositionsXY[(lastCursor - 1 << 1) + 1] - 2, GameCanvas.textWidth(GameCanvas.getString(levelNames[lastCursor - 1]), 0) + 2, 12);
        }
        if (selectedIndex > 0) {
            // Tutorial steps 1 to 23 use table C; outside the tutorial table B is used, and only
            // once a previous cursor exists.
            if (tutorialStep < 24 && tutorialStep > 0) {
                if (redrawPrevious && lastCursor > 0) {
                    Painter.invalidate(LookupTables.delayTableC[lastCursor - 1 << 2], LookupTables.delayTableC[(lastCursor - 1 << 2) + 1], LookupTables.delayTableC[(lastCursor - 1 << 2) + 2], LookupTables.delayTableC[(lastCursor - 1 << 2) + 3]);
                }
                Painter.invalidate(LookupTables.delayTableC[selectedIndex - 1 << 2], LookupTables.delayTableC[(selectedIndex - 1 << 2) + 1], LookupTables.delayTableC[(selectedIndex - 1 << 2) + 2], LookupTables.delayTableC[(selectedIndex - 1 << 2) + 3]);
            } else if (lastCursor > 0) {
                if (redrawPrevious) {
                    Painter.invalidate(LookupTables.delayTableB[lastCursor - 1 << 2], LookupTables.delayTableB[(lastCursor - 1 << 2) + 1], LookupTables.delayTableB[(lastCursor - 1 << 2) + 2], LookupTables.delayTableB[(lastCursor - 1 << 2) + 3]);
                }
                Painter.invalidate(LookupTables.delayTableB[selectedIndex - 1 << 2], LookupTables.delayTableB[(selectedIndex - 1 << 2) + 1], LookupTables.delayTableB[(selectedIndex - 1 << 2) + 2], LookupTables.delayTableB[(selectedIndex - 1 << 2) + 3]);
            }
            redrawPrevious = false;
        }
    }

    private static void updateLevelSelect() {
        // Date page: a key with mask 256 or a release anywhere on the 320x240 screen closes it.
        // The early return keeps the map from running on this frame.
        if (dateShown) {
            drawMenuBackground();
            drawMessage(966);
            dirtyFlags |= 8;
            drawLeaguePage(1, 1);
            if (GameCanvas.isKeyPressed(256) || GameCanvas.isPointerIn(0, 0, 320, 240) && GameCanvas.pointerReleased) {
                choice = 0;
                currentPanel = -1;
                setPanel(selectedIndex);
                dateShown = false;
                dirtyFlags |= 8;
                clearOnNext = false;
            }
            return;
        }
        // The map runs unless the draft is finished or this is tutorial step 0 in game mode 6;
        // that case falls through to the opening prompt further down.
        if (!draftFinished && (tutorialStep != 0 || gameMode != 6)) {
            if (tutorialStep == 5) {
                tutorialStep = 6;
            }
            // Busy prompt: choice keeps the last option touched, and the answer is confirmed by
            // key 256 (unless confirmReleased) or a release over an option.
            if (busy) {
                showMessage(236, -1, 2);
                if ((GameCanvas.selectedOption = GameCanvas.pickOption(193, 120, 14, 120, GameCanvas.optionsY, 40)) >= 0 && choice != GameCanvas.selectedOption) {
                    choice = GameCanvas.selectedOption;
                }
                if (GameCanvas.isKeyPressed(256) && !confirmReleased || GameCanvas.selectedOption >= 0 && GameCanvas.pointerReleased) {
                    GameCanvas.heldKeys = 0;
                    GameCanvas.fullRepaint = true;
                    // Option 1 cancels the prompt and keeps the current level pending. Any other
                    // option prepares the game and then routes it three ways: setup without a
                    // running match, a running match, or the default command.
                    if (choice == 1) {
                        busy = false;
                        autoPlay = false;
                        promptDismissed = true;
                        pendingLevelId = levelNames[selectedIndex - 1];
                        pendingLevelRef = levelIds[selectedIndex - 1];
                        return;
                    }
                    GameCanvas.prepareGame();
                    if (GameCanvas.setupPending && !GameCanvas.matchRunning) {
                        onCommand(256);
                        return;
                    }
                    if (GameCanvas.matchRunning) {
                        finishLevel();
                        return;
                    }
                    onCommand(136);
                }
                return;
            }
            // Option 0 sets the game flags but leaves confirmOpen set, so the box stays up; any
            // other option closes it.
            if (confirmOpen) {
                drawMessageBox(238, 10, -1, 2);
                if ((GameCanvas.selectedOption = GameCanvas.pickOption(193, 120, 14, 120, GameCanvas.optionsY, 40)) >= 0 && choice != GameCanvas.selectedOption) {
                    choice = GameCanvas.selectedOption;
                }
                if (GameCanvas.isKeyPressed(256) && !confirmReleased || GameCanvas.selectedOption >= 0 && GameCanvas.pointerReleased) {
                    GameCanvas.heldKeys = 0;
                    GameCanvas.fullRepaint = true;
                    if (choice == 0) {
                        clockSet = false;
                        gameActive = true;
                        focusIndex = true;
                        return;
                    }
                    confirmOpen = false;
                    dirtyFlags |= 8;
                    return;
                }
                return;
            }
            // The back message is confirmed by key 256 or a release inside the 120x40 button at x
            // 94.
            if (backRequested) {
                showMessage(9999, 1, 1);
                if (GameCanvas.isKeyPressed(256) || GameCanvas.isPointerIn(94, GameCanvas.optionsY, 120, 40) && GameCanvas.pointerReleased) {
                    backRequested = false;
                    onCommand(0);
                }
                return;
            }
            if (lastCursor == 0) {
                lastCursor = selectedIndex;
            }
            int savedLastCursor = lastCursor;
            int savedSelected = selectedIndex;
            if (selectedIndex <= 8) {
                // When no slide is under way, the cursor snaps to the exact position of the
                // selected level. This also corrects the rounding left by the halving steps below.
                if (!levelTransition) {
                    pendingLevelId = levelNames[selectedIndex - 1];
                    pendingLevelRef = levelIds[selectedIndex - 1];
                    transitionStep = 0;
                    cursorX = levelPositionsXY[selectedIndex - 1 << 1];
                    cursorY = levelPositionsXY[(selectedIndex - 1 << 1) + 1];
                    int selectedCopy = selectedIndex;
                    drawLevelMarker();
                } else {
                    // move the cursor halfway towards the new level each frame
                    cursorX += levelPositionsXY[selectedIndex - 1 << 1] - levelPositionsXY[lastCursor - 1 << 1] >> 1;
                    cursorY += levelPositionsXY[(selectedIndex - 1 << 1) + 1] - levelPositionsXY[(lastCursor - 1 << 1) + 1] >> 1;
                    // Two half-steps cover the whole distance. From x 40 to 120 the difference is
                    // 80, giving 40+40 = 120. An odd difference of 81 reaches only 80, and -81 >>
                    // 1 = -41 overshoots by one; the snap above fixes either case on the next
                    // frame.
                    if (++transitionStep == 2) {
                        levelTransition = false;
                    }
                }
            }
            // Repaints only when the cursor moved or when level 8 or 9 is selected. The bottom
            // strip is invalidated only when bit 2 of dirtyFlags was set, and that bit is
            // consumed.
            if (cursorX != lastCursorX || cursorY != lastCursorY || selectedIndex == 9 || selectedIndex == 8) {
                if ((dirtyFlags & 2) != 0) {
                    dirtyFlags &= ~2;
                    Painter.invalidate(0, 182, 320, 43);
                    int lastCursorCopy = lastCursor;
                    drawLevelMarker();
                }
                lastCursorX = (short) cursorX;
                lastCursorY = (short) cursorY;
            }
            // These tutorial steps are the ones that force a selection further down, plus 12; they
            // invalidate the whole screen every frame.
            if (tutorialStep == 12 || tutorialStep == 1 || tutorialStep == 2 || tutorialStep == 3 || tutorialStep == 6 || tutorialStep == 7 || tutorialStep == 8 || tutorialStep == 9) {
                Painter.invalidate(0, 0, 320, 240);
            }
            // A release in the 25x25 top-left corner forces a full repaint, because the same tap
            // toggles altLayout below and every label changes.
            if (GameCanvas.isPointerInArea(0, 0, 25, 25, true) && GameCanvas.pointerReleased) {
                Painter.invalidate(0, 0, 320, 240);
            }
            updateAnimation();
            GameCanvas.drawDate(GameCanvas.graphics, GameCanvas.currentDate, 75, 54);
            if (!confirmOpen) {
                int selectedCopy = selectedIndex;
            }
            if (GameCanvas.showStatus) {
                GameCanvas.drawText(GameCanvas.graphics, GameCanvas.matchRunning ? GameCanvas.getString(231) : GameCanvas.getString(232), 2, 40, 1, 2);
                // Difficulty 3 and 2 have their own strings; any other value uses the third.
                GameCanvas.drawText(GameCanvas.graphics, GameCanvas.difficulty == 3 ? GameCanvas.getString(233) : GameCanvas.difficulty == 2 ? GameCanvas.getString(234) : GameCanvas.getString(235), 120, 40, 1, 1);
            }
            // Labels are drawn when no modal is open or labelsVisible is set. In altLayout each
            // name gets a filled box behind it; otherwise only the hovered name below is boxed.
            if (!confirmOpen && !backRequested || GameCanvas.labelsVisible) {
                pendingLevelRef = levelIds[selectedIndex - 1];
                if (GameCanvas.isPointerInArea(0, 0, 25, 25, true) && GameCanvas.pointerReleased) {
                    altLayout = !altLayout;
                }
                for (int index = 0; index < levelNames.length; index++) {
                    if (altLayout) {
                        GameCanvas.graphics.setColor(6250335);
                        Painter.invalidate(levelPositionsXY[index << 1] - 1, levelPositionsXY[(index << 1) + 1] - 3, GameCanvas.textWidth(GameCanvas.getString(levelNames[index]), 0) + 2, 12);
                        GameCanvas.fillRect(levelPositionsXY[index << 1] - 1, levelPositionsXY[(index << 1) + 1] - 3, GameCanvas.textWidth(GameCanvas.getString(levelNames[index]), 0) + 2, 12, 6250335);
                        GameCanvas.drawText(GameCanvas.graphics, GameCanvas.getString(levelNames[index]), levelPositionsXY[index << 1], levelPositionsXY[(index << 1) + 1], 1, 3);
                    } else {
                        GameCanvas.drawText(GameCanvas.graphics, "", levelPositionsXY[index << 1], levelPositionsXY[(index << 1) + 1], 1, 2);
                    }
                }
                // Boxes the name of the level under the pointer in the same colour as altLayout
                // uses.
                if (GameCanvas.selectedOption > 0 && !altLayout) {
                    GameCanvas.graphics.setColor(6250335);
                    GameCanvas.fillRect(levelPositionsXY[GameCanvas.selectedOption - 1 << 1] - 1, levelPositionsXY[(GameCanvas.selectedOption - 1 << 1) + 1] - 3, GameCanvas.textWidth(GameCanvas.getString(levelNames[GameCanvas.selectedOption - 1]), 0) + 2, 12, 6250335);
                    GameCanvas.drawText(GameCanvas.graphics, GameCanvas.getString(levelNames[GameCanvas.selectedOption - 1]), levelPositionsXY[GameCanvas.selectedOption - 1 << 1], levelPositionsXY[(GameCanvas.selectedOption - 1 << 1) + 1], 1, 3);
                }
            }
            // Dark title strip 15 pixels high, with the formatted date on top of it.
            GameCanvas.fillRect(0, 0, 320, 15, 4079167);
            GameCanvas.drawText(GameCanvas.graphics, GameCanvas.formatDate(GameCanvas.currentDate), 178, 0, 4, 3);
            GameCanvas.drawTitleBar();
            GameCanvas.drawStatusBar();
            GameCanvas.drawSoftKeys();
            if (GameCanvas.debugEnabled) {
                GameCanvas.drawDebugInfo();
                GameCanvas.drawDebugGrid();
                GameCanvas.drawDebugTouches();
                GameCanvas.drawDebugTimers();
            }
            boolean coinModeCopy = coinMode;
            drawMessage(867);
            // Input is ignored while the cursor slides, except for selections 8 and above, which
            // have no slide.
            if (!levelTransition || selectedIndex >= 8) {
                // Adding one lines the touched region up with the 1-based level index; later on,
                // pressed > 0 means a level was hit.
                int pressed = GameCanvas.selectedOption = GameCanvas.getTouchedRegion() + 1;
                // during the tutorial the highlighted level is forced by the current step
                if (tutorialStep > 0 && tutorialStep < 24) {
                    if (tutorialStep == 1) {
                        GameCanvas.selectedOption = 2;
                    }
                    if (tutorialStep == 2) {
                        GameCanvas.selectedOption = 3;
                    }
                    if (tutorialStep == 3) {
                        GameCanvas.selectedOption = 1;
                    }
                    if (tutorialStep == 7) {
                        GameCanvas.selectedOption = 4;
                    }
                    if (tutorialStep == 8) {
                        GameCanvas.selectedOption = 5;
                    }
                    if (tutorialStep == 6) {
                        GameCanvas.selectedOption = 8;
                    }
                    if (tutorialStep == 9) {
                        GameCanvas.selectedOption = 6;
                    }
                }
                // A new selection records the old one as lastCursor for the slide. Old index 9 is
                // remapped to 1 so the slide starts from level 1's position.
                if (GameCanvas.selectedOption > 0 && selectedIndex != GameCanvas.selectedOption) {
                    if (lastCursor != selectedIndex) {
                        redrawPrevious = true;
                    }
                    if ((lastCursor = selectedIndex) == 9) {
                        lastCursor = 1;
                    }
                    selectedIndex = GameCanvas.selectedOption;
                    levelTransition = true;
                    transitionStep = 0;
                    setPanel(selectedIndex);
                }
                // setPanel is called every frame with the current selection, whether or not it
                // changed.
                setPanel(selectedIndex);
                // 85 is the union of the four key masks 1, 4, 16 and 64 tested below, so this
                // branch handles every direction key.
                if (GameCanvas.isKeyPressed(85)) {
                    dirtyFlags |= 2;
                    if (GameCanvas.isKeyPressed(1)) {
                        lastCursor = selectedIndex;
                        // Masks 1 and 16 move two entries, one row, through levelNeighbors and
                        // stop at the first row (0, 1) and last row (6, 7). From index 3, mask 1
                        // gives 1 and selects levelNeighbors[1].
                        if (neighborIndex != 0 && neighborIndex != 1) {
                            neighborIndex -= 2;
                        }
                        selectedIndex = levelNeighbors[neighborIndex];
                        levelTransition = true;
                        transitionStep = 0;
                    } else if (GameCanvas.isKeyPressed(16)) {
                        lastCursor = selectedIndex;
                        if (neighborIndex != 6 && neighborIndex != 7) {
                            neighborIndex += 2;
                        }
                        selectedIndex = levelNeighbors[neighborIndex];
                        levelTransition = true;
                        transitionStep = 0;
                    } else if (GameCanvas.isKeyPressed(64)) {
                        lastCursor = selectedIndex;
                        levelTransition = true;
                        transitionStep = 0;
                        // Mask 64 moves from an odd entry to the even one beside it, and mask 4
                        // does the reverse. On the other parity only the slide flags are set and
                        // the selection stays.
                        if (neighborIndex % 2 == 1) {
                            neighborIndex--;
                            selectedIndex = levelNeighbors[neighborIndex];
                        }
                    } else if (GameCanvas.isKeyPressed(4)) {
                        lastCursor = selectedIndex;
                        levelTransition = true;
                        transitionStep = 0;
                        if (neighborIndex % 2 == 0) {
                            neighborIndex++;
                            selectedIndex = levelNeighbors[neighborIndex];
                        }
                    }
                    // A 0 entry in levelNeighbors marks an empty spot, so the move is undone.
                    if (selectedIndex == 0) {
                        selectedIndex = lastCursor;
                    }
                    setPanel(selectedIndex);
                } else if (pressed > 0 && GameCanvas.pointerReleased) {
                    dirtyFlags |= 2;
                    switch (selectedIndex) {
                        case 1:
                            if (GameCanvas.setupPending && !GameCanvas.matchRunning) {
                                onCommand(256);
                                break;
                            }
                            autoPlay = false;
                            // autoPlay is set when the last menu choice was 1, or when key 256 is
                            // held and the busy prompt was not dismissed.
                            if (lastMenuChoice == 1) {
                                autoPlay = true;
                            }
                            if (GameCanvas.isKeyPressed(256) && !promptDismissed) {
                                autoPlay = true;
                            }
                            if (GameCanvas.setupPending && !GameCanvas.matchRunning) {
                                break;
                            }
                            if (GameCanvas.matchRunning) {
                                finishLevel();
                                break;
                            }
                            onCommand(136);
                            break;
                        case 2:
                            onCommand(1030);
                            break;
                        case 3:
                            onCommand(512);
                            break;
                        case 4:
                            onCommand(1037);
                            break;
                        case 5:
                            onCommand(8192);
                            break;
                        case 6:
                            // A started cup takes priority over a started league when syncing;
                            // with neither started the competition is reset. The 32-entry team
                            // order is then rebuilt.
                            if (GameCanvas.cupStarted) {
                                GameCanvas.syncCompetition(false, 3);
                            } else if (GameCanvas.leagueStarted) {
                                GameCanvas.syncCompetition(false, 2);
                            } else {
                                GameCanvas.resetCompetition();
                            }
                            GameCanvas.initOrder(32, GameCanvas.teamOrder);
                            onCommand(2055);
                            break;
                        case 7:
                            onCommand(16384);
                            break;
                        case 8:
                            onCommand(67108869);
                            break;
                        case 9:
                            // Opens the confirm box with option 1 preselected and hides the
                            // labels, so the confirm branch takes over on the next frame.
                            choice = 1;
                            GameCanvas.labelsVisible = false;
                            confirmOpen = true;
                            break;
                        default:
                            break;
                    }
                }
                // Any direction key clears held keys and the busy flag and makes the newly
                // selected level pending.
                if (GameCanvas.isKeyPressed(85)) {
                    GameCanvas.heldKeys = 0;
                    GameCanvas.fullRepaint = true;
                    busy = false;
                    pendingLevelId = levelNames[selectedIndex - 1];
                    pendingLevelRef = levelIds[selectedIndex - 1];
                }
            }
            return;
        }
        // initCounter makes the choice reset happen only the first time the prompt is shown.
        if (initCounter == 0) {
            choice = 0;
            initCounter++;
        }
        tutorialStep = 0;
        lastMenuChoice = -1;
        // Message 1073 is used for every game mode except 6, which uses 1074.
        drawMessageBox(gameMode != 6 ? 1073 : 1074, 10, -1, 2);
        enabled = true;
        if ((GameCanvas.selectedOption = GameCanvas.pickOption(193, 120, 14, 120, GameCanvas.optionsY, 40)) >= 0 && GameCanvas.pointerReleased) {
            choice = GameCanvas.selectedOption;
            draftFinished = false;
            dirtyFlags |= 8;
            // Picking option 1 resets gameMode to 0, so the map condition above no longer matches
            // mode 6.
            if (choice == 1) {
                gameMode = 0;
            }
        }
        // Releasing on option 0 with choice 0 advances the tutorial by one step, or jumps to step
        // 8 in mode 6.
        if (GameCanvas.selectedOption == 0 && GameCanvas.pointerReleased) {
            if (choice == 0) {
                if (gameMode != 6) {
                    tutorialStep++;
                } else {
                    tutorialStep = 8;
                }
            }
            draftFinished = false;
            dirtyFlags |= 8;
            return;
        }
        if (GameCanvas.selectedOption > 0 && GameCanvas.pointerReleased) {
            draftFinished = false;
        }
    }

    /**
     * Settles the current fixture after play. It marks the player's fixture slot, scores the match
     * through resolveTurn when a match is running and set up, or otherwise ends the turn through
     * handleTurnEnd, and then sends command 136.
     */
    private static void finishLevel() {
        if (GameCanvas.matchRunning || GameCanvas.competitionType == 2 && GameCanvas.phaseIndex <= 2) {
            resetCursor();
        }
        // Fixture results hold 32 entries per player slot and 4 per match slot; playerSlot 1 and
        // matchSlot 2 write index 32 + 8 = 40.
        GameCanvas.fixtureResults[(GameCanvas.playerSlot << 5) + 4 * GameCanvas.matchSlot] = -2;
        GameCanvas.resultsDirty = true;
        if (GameCanvas.matchRunning && GameCanvas.setupPending) {
            if (GameCanvas.currentTeam != -1) {
                // skipUpdate is raised only for the resolveTurn call so that the handleTurnEnd
                // called inside it draws randomPick. randomPick and hoveredSlot are cleared first.
                skipUpdate = true;
                randomPick = -1;
                hoveredSlot = -1;
                resolveTurn();
                skipUpdate = false;
            }
        } else if (!skipTurnEnd) {
            handleTurnEnd(true);
        }
        onCommand(136);
        // Competition types 1 to 3 set their played flag at index type-1; types 0, 4 and 5 are
        // left out.
        if (GameCanvas.competitionType != 0 && GameCanvas.competitionType != 4 && GameCanvas.competitionType != 5) {
            GameCanvas.competitionPlayed[GameCanvas.competitionType - 1] = 1;
        }
    }

    /**
     * Advances the active competition after a match. With commit set it first clears every pairing
     * to -1, then it prepares the next stage of the type: bracket for 3, group round or bracket
     * for 2, league for 1, a simulated friendly for 4.
     */
    private static void handleTurnEnd(boolean commit) {
        if (commit) {
            GameCanvas.fillArray(GameCanvas.pairings, (byte) -1);
        }
        if (skipUpdate && GameCanvas.competitionType != 4) {
            // randomInt(0, 15) is drawn only while skipUpdate is raised and the type is not 4.
            randomPick = GameCanvas.randomInt(0, 15);
        }
        if (GameCanvas.competitionType == 3) {
            GameCanvas.resetMatchState();
            GameCanvas.prepareBracket(false);
            if (commit) {
                GameCanvas.syncCompetition(true, 3);
                GameCanvas.recordProgress(GameCanvas.competitionType, true, GameCanvas.roundIndex);
                return;
            }
        } else if (GameCanvas.competitionType == 2) {
            // Rounds 0 to 2 of type 2 are played as group rounds and return early; later rounds
            // switch to the bracket.
            if (GameCanvas.roundIndex <= 2) {
                GameCanvas.playGroupRound(GameCanvas.roundIndex, commit);
                return;
            }
            GameCanvas.resetMatchState();
            GameCanvas.prepareBracket(true);
            if (commit) {
                GameCanvas.syncCompetition(true, 2);
                GameCanvas.recordProgress(GameCanvas.competitionType, true, GameCanvas.roundIndex);
                return;
            }
        } else {
            if (GameCanvas.competitionType == 1) {
                GameCanvas.resetMatchState();
                GameCanvas.prepareLeague(false);
                return;
            }
            // A friendly is simulated only when friendlyLocked is clear, after friendlyState is
            // reset.
            if (GameCanvas.competitionType == 4 && !GameCanvas.friendlyLocked) {
                GameCanvas.friendlyState = 0;
                GameCanvas.simulateMatch(0, 1, false, false, false, -1);
            }
        }
    }

    /**
     * Scores one finished match. It sets matchOutcome from the player's choices, simulates the
     * match, updates standings and statistics, awards points and rank, records progress, and may
     * preload the next fixtures before sending command 136.
     */
    private static void resolveTurn() {
        GameCanvas.resultsDirty = true;
        // A higher first-row value is a home win (3) when the player is home and a loss (1) when
        // away, and the reverse when it is lower; equal values give 2.
        if (choiceGrid[0][0] != choiceGrid[1][0]) {
            if (choiceGrid[0][0] > choiceGrid[1][0]) {
                if (GameCanvas.playerIsHome) {
                    GameCanvas.matchOutcome = 3;
                } else {
                    GameCanvas.matchOutcome = 1;
                }
            } else if (GameCanvas.playerIsHome) {
                GameCanvas.matchOutcome = 1;
            } else {
                GameCanvas.matchOutcome = 3;
            }
        } else if (choiceGrid[0][0] == choiceGrid[1][0]) {
            GameCanvas.matchOutcome = 2;
        }
        // from is always the home side and to the away side, whichever of them the player
        // controls.
        int from = GameCanvas.playerIsHome ? GameCanvas.currentTeam : GameCanvas.opponentTeam;
        int to = GameCanvas.playerIsHome ? GameCanvas.opponentTeam : GameCanvas.currentTeam;
        // high nibble and low nibble of the simulated result are stored separately
        byte packed;
        // simulateMatch packs two values into one byte: the high nibble becomes aggregateResult
        // and the low nibble the outcome. For example, 0x23 gives aggregate 2 and outcome 3.
        GameCanvas.aggregateResult = ((packed = GameCanvas.simulateMatch(from, to, true, true, true, GameCanvas.seasonIndex - 1)) & 0xf0) >> 4;
        int outcome = packed & 0xf;
        // Outcome 3 counts in column 2 for from and column 4 for to, outcome 1 the other way
        // round, and a draw counts in column 3 for both; column 1 gets 3 points for a win and 1
        // each for a draw.
        GameCanvas.standings[from][5 - outcome]++;
        GameCanvas.standings[to][outcome + 1]++;
        if (outcome == 3) {
            GameCanvas.standings[from][1] += 3;
        } else if (outcome == 2) {
            GameCanvas.standings[from][1]++;
            GameCanvas.standings[to][1]++;
        } else {
            GameCanvas.standings[to][1] += 3;
        }
        // In group rounds 0 to 2 of type 2 the aggregate is replaced by the plain outcome.
        if (GameCanvas.competitionType == 2 && GameCanvas.roundIndex <= 2) {
            GameCanvas.aggregateResult = outcome;
        }
        // The turn is ended without commit, so the pairings are not cleared here.
        handleTurnEnd(false);
        if (GameCanvas.competitionType == 3 && GameCanvas.bonusAvailable && GameCanvas.roundIndex == 5 && !GameCanvas.bonusUnlocked) {
            GameCanvas.unlockBonus();
        }
        // Results are turned to the player's view: away values become 4 - x, swapping 3 and 1 and
        // keeping 2. side is 0 at home and 1 away, or 2 for friendlies, group stage and cup round
        // 12.
        int adjOutcome = outcome;
        int side = 1;
        int adjBz = GameCanvas.aggregateResult;
        if (GameCanvas.playerIsHome) {
            side = 0;
        } else {
            adjOutcome = 3 - adjOutcome + 1;
            adjBz = 3 - GameCanvas.aggregateResult + 1;
        }
        if (GameCanvas.competitionType == 4 || GameCanvas.competitionType == 2 && GameCanvas.stageLevel <= 2 || GameCanvas.competitionType == 3 && GameCanvas.roundIndex == 12) {
            side = 2;
        }
        // Three counters per side; an away win (side 1, adjOutcome 3) goes to index 3, and the
        // range is 0 to 8.
        GameCanvas.resultCounts[side * 3 + 3 - adjOutcome]++;
        int screen = GameCanvas.competitionType;
        // altFlag is set for odd cup levels below 10, and type 1 then uses point column 0, as type
        // 5 always does.
        int altFlag = (GameCanvas.cupLevel & 1) != 0 && GameCanvas.cupLevel < 10 ? 1 : 0;
        if (GameCanvas.competitionType == 1 && altFlag != 0) {
            screen = 0;
        }
        if (screen == 5) {
            screen = 0;
        }
        // pointTable has 5 columns per outcome row; screen 2 with adjOutcome 1 reads index 2 + 2*5
        // = 12.
        GameCanvas.totalPoints += GameCanvas.pointTable[screen + (3 - adjOutcome) * 5];
        if (GameCanvas.competitionType == 1) {
            byte[] levelBytes = expandBytes(GameCanvas.groupSize, 0);
            // Finds the player's team in the expanded group order and stores its slot as the final
            // and per-round placing.
            for (int slot = 0; slot < levelBytes.length; slot++) {
                if (levelBytes[slot] == GameCanvas.currentTeam) {
                    GameCanvas.finalPlacing[0] = (byte) slot;
                    GameCanvas.placings[GameCanvas.roundIndex] = (byte) slot;
                    break;
                }
            }
            // The season-end test compares progress[0] with ((teamsPerLevel - 1) << 1) - 1; with 4
            // teams that is (3 << 1) - 1 = 5.
            if (GameCanvas.progress[0] == (GameCanvas.teamsPerLevel[GameCanvas.cupLevel] - 1 << 1) - 1) {
                if (GameCanvas.placings[GameCanvas.roundIndex] == 0) {
                    achievementEarned = true;
                    int activeCount;
                    // The two dispatch codes are offset by the active slot count; 3 active slots
                    // give 53 and 577.
                    dispatchWithOffsets((activeCount = countActiveSlots()) + 51 - 1, activeCount + 575 - 1, -1, -1, -1, -1, -1, -1, -1, GameCanvas.seasonIndex);
                    GameCanvas.trophyWon = true;
                    GameCanvas.winLossCounts[GameCanvas.competitionType - 1 << 1]++;
                } else if (GameCanvas.placings[GameCanvas.roundIndex] == 1) {
                    GameCanvas.winLossCounts[(GameCanvas.competitionType - 1 << 1) + 1]++;
                }
                if (GameCanvas.cupLevel < 10) {
                    // Without altFlag the last three teams in the group order (with 8 teams,
                    // positions 7, 6, 5) are sent with code 19; with altFlag the first three are
                    // sent with code 18.
                    for (int slot = 0; slot < 3; slot++) {
                        if (altFlag == 0) {
                            dispatchDefault(19, GameCanvas.teamOrder[levelBytes[GameCanvas.teamsPerLevel[GameCanvas.cupLevel] - 1 - slot]], 0, -1, -1);
                        } else {
                            dispatchDefault(18, GameCanvas.teamOrder[levelBytes[slot]], 1, -1, -1);
                        }
                    }
                }
            }
        } else if (GameCanvas.competitionType == 2 && GameCanvas.roundIndex == 10 || GameCanvas.competitionType == 4 || GameCanvas.competitionType == 3 && GameCanvas.roundIndex == 12) {
            // In a final round, only an aggregate of 3 from the player's view counts as the win
            // and earns the bonus points and achievement.
            if (adjBz == 3) {
                GameCanvas.finalPlacing[GameCanvas.competitionType - 1] = 1;
                GameCanvas.totalPoints += GameCanvas.bonusPoints[screen + 8];
                GameCanvas.winLossCounts[GameCanvas.competitionType - 1 << 1]++;
                achievementEarned = true;
                int activeCount;
                dispatchWithOffsets((activeCount = countActiveSlots()) + 51 - 1, activeCount + 575 - 1, -1, -1, -1, -1, -1, -1, -1, GameCanvas.seasonIndex);
            } else {
                GameCanvas.winLossCounts[(GameCanvas.competitionType - 1 << 1) + 1]++;
            }
        }
        GameCanvas.applyResult(adjBz);
        byte prevFlag = GameCanvas.rank;
        // Rank becomes the highest slot, searching down from 4, whose threshold the total strictly
        // exceeds. If none is exceeded the old rank is kept.
        for (int slot = 4; slot >= 0; slot--) {
            if (GameCanvas.totalPoints > GameCanvas.rankThresholds[slot]) {
                GameCanvas.rank = (byte) slot;
                break;
            }
        }
        if (GameCanvas.competitionType != 5 && GameCanvas.competitionType != 4) {
            GameCanvas.syncCompetition(true, GameCanvas.competitionType);
            GameCanvas.competitionPlayed[GameCanvas.competitionType - 1] = 1;
        }
        if (GameCanvas.competitionType == 1 && GameCanvas.leagueUnlocked == 0) {
            GameCanvas.leagueUnlocked = 1;
        }
        GameCanvas.lastCompetition = GameCanvas.competitionType;
        GameCanvas.lastRound = GameCanvas.roundIndex;
        // Friendlies always record round 0 as the last round.
        if (GameCanvas.competitionType == 4) {
            GameCanvas.lastRound = 0;
        }
        if (GameCanvas.competitionType != 0 && GameCanvas.competitionType != 5 && GameCanvas.competitionType != 4) {
            GameCanvas.recordProgress(GameCanvas.lastCompetition, true, GameCanvas.lastRound);
        }
        // The pairings are backed up here and restored at the end, so anything the fixture loading
        // below writes into them is undone.
        System.arraycopy(GameCanvas.pairings, 0, GameCanvas.pairingsBackup, 0, 64);
        if (GameCanvas.competitionType == 2 && GameCanvas.roundIndex < 10 && GameCanvas.roundIndex >= 0 || GameCanvas.competitionType == 3 && GameCanvas.roundIndex < 12) {
            if (GameCanvas.competitionType == 2) {
                if (GameCanvas.leagueInProgress) {
                    // cupLevel >> 1 picks the group tier used to decide which phase loads group
                    // fixtures. A level of 10 or more uses cupLevel - 5 instead, so 7 gives 3 and
                    // 11 gives 6.
                    if (GameCanvas.phaseIndex == 2 && GameCanvas.cupLevel >> 1 <= 2 || GameCanvas.phaseIndex == 1 && GameCanvas.cupLevel >> 1 > 2) {
                        if (GameCanvas.cupLevel < 10) {
                            GameCanvas.buildGroup(GameCanvas.groupOrder, GameCanvas.cupLevel >> 1, false);
                        } else {
                            GameCanvas.buildGroup(GameCanvas.groupOrder, GameCanvas.cupLevel - 5, false);
                        }
                        GameCanvas.loadFixtures(3, true, GameCanvas.groupOrder);
                    } else if (GameCanvas.useFixedPairing) {
                        GameCanvas.loadFixtures(GameCanvas.fixedPairing[1] + 1, true, GameCanvas.teamOrder);
                    } else if (GameCanvas.phaseIndex >= 0 && (GameCanvas.phaseIndex < 2 && GameCanvas.cupLevel >> 1 <= 2 || GameCanvas.phaseIndex <= 0 && GameCanvas.cupLevel >> 1 > 2)) {
                        computeHint();
                        // computeHint saved currentTeam into savedTeam on entry; copying it back
                        // undoes any change its setup calls made.
                        GameCanvas.currentTeam = GameCanvas.savedTeam;
                    }
                }
            } else if (GameCanvas.cupInProgress) {
                if (GameCanvas.roundIndex == 5) {
                    GameCanvas.loadFixtures(3, false, GameCanvas.teamOrder);
                } else if (GameCanvas.useFixedPairing) {
                    GameCanvas.loadFixtures(GameCanvas.fixedPairing[2] + 1, false, GameCanvas.teamOrder);
                } else if (GameCanvas.roundIndex < 5) {
                    // Teams are grouped in fours, so team 13 is in group 3.
                    slotGroup = GameCanvas.currentTeam >> 2;
                    byte[] levelBytes = expandBytes(4, slotGroup);
                    for (int slot = 0; slot < 4; slot++) {
                        levelBytes[slot] = (byte) slot;
                    }
                    for (int slot = 0; slot < 4; slot++) {
                        int currentAy = GameCanvas.currentTeam;
                        int currentCh = slotGroup;
                    }
                }
            }
        }
        System.arraycopy(GameCanvas.pairingsBackup, 0, GameCanvas.pairings, 0, 64);
        onCommand(136);
    }

    /**
     * Builds a preview of the player's next opponent. It saves pairings and currentTeam, sets up
     * row slots for the next phase, drops any cached preview, rebuilds the 32-entry group order,
     * fills matchTeams from a fresh pairing, and restores the pairings.
     */
    public static void computeHint() {
        System.arraycopy(GameCanvas.pairings, 0, GameCanvas.pairingsBackup, 0, 64);
        GameCanvas.savedTeam = GameCanvas.currentTeam;
        buildRowSlots(GameCanvas.phaseIndex + 1, false);
        if (GameCanvas.previewImage != null) {
            GameCanvas.previewImage = null;
            GameCanvas.previewData = null;
            GameCanvas.previewLabels = null;
        }
        GameCanvas.initOrder(32, GameCanvas.groupOrder);
        // With no current team it returns before the pairings are rewritten here.
        if (GameCanvas.currentTeam == -1) {
            return;
        }
        short pairedIndex = -1;
        for (int idx = 0; idx < 64; idx++) {
            GameCanvas.pairings[idx] = -1;
        }
        // pair the first half of the teams with the second half in reverse order
        for (int idx = 0; idx < GameCanvas.teamCount >> 1; idx++) {
            GameCanvas.pairings[idx << 2] = (byte) (idx % GameCanvas.teamCount);
            GameCanvas.pairings[(idx << 2) + 1] = (byte) (GameCanvas.teamCount - idx - 1);
            if (GameCanvas.pairings[idx << 2] == GameCanvas.currentTeam) {
                pairedIndex = (short) GameCanvas.pairings[(idx << 2) + 1];
            } else if (GameCanvas.currentTeam == GameCanvas.pairings[(idx << 2) + 1]) {
                pairedIndex = (short) GameCanvas.pairings[idx << 2];
            }
        }
        // With an odd count the middle team has no pair (teams 2 of 5), so pairedIndex stays -1
        // and matchTeams is left unchanged.
        if (pairedIndex >= 0) {
            GameCanvas.matchTeams[0] = GameCanvas.groupOrder[GameCanvas.currentTeam];
            GameCanvas.matchTeams[1] = GameCanvas.groupOrder[pairedIndex];
        }
        // Only matchTeams, groupOrder and savedTeam keep their new values; the pairing table goes
        // back to the copy taken on entry.
        System.arraycopy(GameCanvas.pairingsBackup, 0, GameCanvas.pairings, 0, 64);
    }
}
