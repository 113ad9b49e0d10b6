/*
 * Runs one frame of the menu interface and draws its shared overlays. mainGameLoop splits
 * screenState into a group bit and a 5-bit sub-index, then calls the update routine for that
 * group. After that it draws the tutorial prompt with a blinking cursor (drawLevelPrompt), the top
 * hint bar (drawHint) and the action buttons, and then decides whether to request a repaint. While
 * gameActive is set, the loop instead runs a four-step teardown over successive frames. All state
 * lives in static fields that persist between frames, and initStep is reused by many screens as
 * their own step or page counter.
 */
import java.util.Hashtable;

public final class MenuScreen extends GameCanvas {

    /**
     * The static tables below are read by index and never resized in this code; shortTable is
     * indexed [group][sub] and holds a text id, or -1 for no hint.
     */
    private static int[] menuItemIds;
    private static short[][] shortTable;
    private static byte[][] byteTable;
    /**
     * Packs the screen group as a single bit at position 5 or above, plus a sub-screen index in
     * the low 5 bits; for example 67 is group 0x40 with sub 3, and 8388608 is group 0x800000 with
     * sub 0.
     */
    public static int screenState;
    static int previousScreen;
    static int selectedIndex;
    static int activeMode;
    /**
     * Despite the names, lastHintX and lastHintY hold the group and sub index last passed to
     * drawHint, so a cancelled frame can redraw the same hint.
     */
    private static int lastHintX;
    private static int lastHintY;
    /**
     * Cycles 0..7 and advances once per drawCursor call, giving the pointer its bobbing offset.
     */
    private static int blinkCounter;
    private static boolean clockSet;
    public static boolean needsRedraw;
    private static String title;
    /**
     * Shared step counter: the teardown uses it as a progress step, screen 66 waits for it to pass
     * 11, and screen 4100 uses it as a page index of 0 or 1.
     */
    private static int initStep;
    public static boolean busy;
    public static boolean backRequested;
    private static boolean dateShown;
    private static boolean gameActive;
    private static boolean focusIndex;
    private static boolean draftFinished;
    /**
     * Holds x,y pairs: even indices are x and odd indices are y, for example [2],[3] for prompt 1
     * and [14],[15] for prompt 6.
     */
    private static short[] levelPositionsXY;
    private static String[] labels2;
    /**
     * Selects which tutorial prompt drawLevelPrompt shows, 1 to 14; any other value draws nothing.
     */
    public static int phase2;
    private static int gameMode;
    private static short[] labelIds2;
    private static short[] labelIds3;
    private static int lastRenderedStep;
    private static int chosenMode;
    private static short[] bannerXs;
    private static short[] altLabelKeys;
    private static short[] bannerWs;
    private static short[] altStatIndices;
    /**
     * On screen 72, 0 shows the paged item list and 1 shows the grid; it toggles between these two
     * values.
     */
    private static int blankCount;
    /**
     * Bit 8 asks the next frame to reset the clip to the full 320x240 screen and repaint.
     */
    public static byte dirtyFlags;
    /**
     * drawHint shows the page counter and clears this flag again, so a screen must set it every
     * frame it wants the counter.
     */
    public static boolean hasNextPage;
    /**
     * collected and layoutMode2 are printed as the "collected/layoutMode2" page counter in the
     * hint bar.
     */
    public static int collected;
    public static int layoutMode2;
    /**
     * Cleared at the start of each frame and read after the group update to set firstFrame to its
     * negation.
     */
    public static boolean inputConsumed;
    private static boolean firstFrame;
    private static short[] itemOffsets;
    private static short[] labelIds4;
    private static short[] labelIds5;
    private static boolean musicPaused;
    private static boolean badgeAwarded;
    static short[] candidateUnits;
    /**
     * listCursor is the first index of an 11-item page and selectedIndex is the offset within it,
     * so listCursor + selectedIndex equals GameCanvas.cursorIndex.
     */
    private static int listCursor;
    private static int currentItem;
    public static boolean redraw;
    public static boolean alternateLayout;
    private static boolean frozen;
    public static boolean canExit;
    private static Hashtable recordCache;
    /**
     * When set, the next drawHint reuses the stored hint pair and the frame skips its repaint
     * logic once.
     */
    private static boolean cancelPending;
    /**
     * Set at the end of every frame, including when the frame throws, and checked before the hint
     * bar and action buttons are drawn.
     */
    private static boolean clearOnNext;
    private static boolean hintEnabled;
    private static boolean detailsShown;
    private static short[] lookupTable;
    private static short[] levelMarkerX;
    private static short[] denominations;
    private static boolean active;
    public static boolean compactMode;
    private static boolean bonusPending;
    private static boolean forcedWin;
    public static boolean coinMode;
    /**
     * Remembers the screen that was active when a coin or payment button was pressed.
     */
    private static int defaultScreen;
    private static boolean optionFlag;
    private static boolean codeAccepted;

    /**
     * Called once per frame. Either one teardown step runs, or the screen is updated and the
     * overlays are drawn. Any exception ends the frame's work silently, but clearOnNext is still
     * set afterwards.
     */
    public static void mainGameLoop() {
        try {
            // Teardown: the progress bar shows initStep out of 4, and the post-increment means the
            // switch sees the value from before the increment. If initStep starts at 1, four
            // frames run cases 1 to 4, and the last case switches to screen 32 and clears
            // gameActive. An initStep of 0 spends one frame on no case.
            if (gameActive) {
                Painter.setClip(0, 0, 320, 240);
                drawMenuBackground();
                drawMenu(1);
                GameCanvas.drawProgress(26, 165, 266, initStep, 4);

                switch (initStep++) {
                    case 1:
                        if (GameCanvas.sprites[7] != null) {
                            // The overlay is detached from its owner before the sprite that backs
                            // it is released.
                            GameCanvas.overlay.owner = null;
                            GameCanvas.overlay = null;
                            GameCanvas.sprites[7].release();
                            GameCanvas.sprites[7] = null;
                        }
                        break;
                    case 2:
                        // Records are saved only when focusIndex is set, and the flag is cleared
                        // so a repeated step cannot save twice.
                        if (focusIndex) {
                            saveAllRecords(true);
                        }
                        focusIndex = false;
                        GameCanvas.dialog = null;
                        break;
                    case 3:
                        GameCanvas.clearSlot(0);
                        GameCanvas.clearSlot(8);
                        break;
                    case 4:
                        // Final step: switch to screen 32, reset slot 0, clear the clock flag and
                        // the record cache, and end the teardown so later frames take the normal
                        // path.
                        onCommand(32);
                        GameCanvas.resetSlot(0);
                        clockSet = false;
                        gameActive = false;
                        recordCache.clear();
                        break;
                }
                return;
            }

            // Bit 8 is consumed here, so the full clip and repaint happen only once for each
            // request.
            if ((dirtyFlags & 8) != 0) {
                Painter.setClip(0, 0, 320, 240);
                dirtyFlags &= ~8;
                redraw = true;
            }

            int state = screenState & 0xFFFFFFE0;  // Маска 0xFFFFFFE0 - это ~0x1F, то есть убираем младшие 5 бит.
            int low = screenState & 0x1F; // Берём только первые 5 бит и превращаем их в обычное число.
            inputConsumed = false;
            // Example: screenState 72 gives state 0x40 and low 8, so the case for 0x40 runs and
            // then the inner switch on screen 72 runs.
            switch (state) {
                case 0x20:
                    updateScreen();
                    break;
                case 0x40:
                    // Each sub-screen adjusts its clip or requests a redraw before the shared
                    // input check.
                    if (screenState == 67) {
                        Painter.setClip(0, 0, 320, 320);
                    }
                    if (screenState == 73) {
                        Painter.setClip(20, 132, 300, 123);
                    }
                    if (screenState == 69) {
                        GameCanvas.redrawRequested = true;
                    }
                    // This branch is taken only on screen 69 at step 1, where a key action
                    // replaces the usual pending-input check for that frame.
                    if (74 != screenState && initStep == 1 && 69 == screenState) {
                        handleKeyAction(2, true);
                    } else {
                        checkPendingInput();
                    }
                    switch (screenState) {
                        case 66:
                            needsRedraw = true;
                            drawRecords();
                            // The record page stays up until initStep passes 11, then moves on to
                            // the summary screen 67.
                            if (initStep > 11) {
                                onCommand(67);
                            }
                            break;
                        case 67:
                            canExit = false;
                            needsRedraw = true;
                            drawSummary();
                            // Runs whenever initStep is 2, which a confirm key or a pointer press
                            // below forces. The time limit becomes 0 once the elapsed value
                            // exceeds startTime; otherwise it is 2000.
                            if (initStep == 2) {
                                if (GameCanvas.year == 2012) {
                                    syncRecords(true);
                                }
                                rebuildSlotTable();
                                if (GameCanvas.year == 2012) {
                                    if (GameCanvas.elapsedSince(GameCanvas.clockValue)
                                            - GameCanvas.startTime > 0) {
                                        GameCanvas.timeLimit = 0;

                                    } else {
                                        GameCanvas.timeLimit = 2000;
                                    }
                                    GameCanvas.setTimerRunning(true);
                                }
                            }
                            if (GameCanvas.keyHit(8448) || GameCanvas.pointerPressed) {
                                initStep = 2;
                            }
                            // The prompt text blinks by showing on 5 of every 10 frames, for
                            // frameCounter % 10 from 0 to 4.
                            if (GameCanvas.frameCounter % 10 < 5) {
                                GameCanvas.drawText(
                                        GameCanvas.graphics,
                                        GameCanvas.getText(34),
                                        160,
                                        211,
                                        2,
                                        1
                                );
                            }
                            break;
                        case 69:
                            drawLeaguePage(2, initStep);
                            if (GameCanvas.keyHit(8448)) {
                                // In fastMode the confirm key skips the records page 66 and goes
                                // straight to screen 71.
                                if (GameCanvas.fastMode) {
                                    onCommand(71);
                                } else {
                                    onCommand(66);
                                }
                            }
                            break;
                        case 71: {
                            GameCanvas.drawBox(8, 26, 193, 2);
                            // Text 684 is used in mode 3, 701 in mode 4, and 683 otherwise.
                            int textId = (GameCanvas.mode == 3) ? 684 : (GameCanvas.mode == 4) ? 701 : 683;

                            GameCanvas.drawPanel(
                                    GameCanvas.getText(textId),
                                    24,
                                    67,
                                    GameCanvas.ints[0],
                                    1,
                                    0,
                                    -1,
                                    true,
                                    299,
                                    false
                            );

                            // Moving initStep from 0 to 1 makes loadGameData run only on the first
                            // frame of this screen.
                            if (initStep == 0) {
                                initStep++;
                                loadGameData();
                            }
                            if (GameCanvas.keyHit(8448)) {
                                onCommand(32);
                                clockSet = false;
                            }
                            break;
                        }
                        case 72:
                            if (blankCount == 0) {
                                updateItemList();
                            } else {
                                updateGrid(-1);
                            }
                            if (blankCount != 0 && GameCanvas.keyHit(4096)) {
                                dirtyFlags |= 8;
                                // Moves the grid cursor back to the list page. For example,
                                // cursorIndex 25 gives listCursor 22 and selectedIndex 3.
                                listCursor = GameCanvas.cursorIndex / 11 * 11;
                                selectedIndex = GameCanvas.cursorIndex % 11;
                                blankCount = 0;
                            }
                            if (GameCanvas.keyHit(2048) || GameCanvas.keyMaskHeld(4, 4)) {
                                dirtyFlags |= 8;
                                // Toggles blankCount between 0 and 1. Entering the grid copies the
                                // list position into the canvas cursor, and leaving it turns the
                                // cursor back into a page start and offset.
                                blankCount = ++blankCount % 2;
                                chosenMode = 1;
                                if (blankCount == 1) {
                                    GameCanvas.cursorIndex = listCursor + selectedIndex;
                                    GameCanvas.cursorRow = listCursor;
                                } else {
                                    listCursor = GameCanvas.cursorIndex / 11 * 11;
                                    selectedIndex = GameCanvas.cursorIndex % 11;
                                }
                            } else if (GameCanvas.keyHit(8448)) {
                                // The confirm key stores the candidate unit under the grid cursor
                                // and opens screen 73.
                                currentItem = candidateUnits[GameCanvas.cursorIndex];
                                onCommand(73);
                            } else if (GameCanvas.keyHit(4096)) {
                                onCommand(133);
                            }
                            break;
                        case 73:
                            updateDateScreen();
                            break;
                        case 74: {
                            boolean paused = musicPaused;
                            updateTextScreen();
                            break;
                        }
                    }
                    break;
                case 0x80:
                    updateState();
                    break;
                case 0x100:
                    updateMenuState();
                    break;
                case 0x200:
                    updateMenuState2();
                    break;
                case 0x400:
                    updateStoreState();
                    break;
                case 0x800:
                    processScreenInput();
                    break;
                case 0x1000:
                    switch (screenState) {
                        case 4097:
                            checkPendingInput();
                            drawFieldList();
                            if (GameCanvas.keyHit(4096)) {
                                onCommand(8192);
                            }
                            break;
                        case 4100:
                            // The two clip areas are set only when the page index changes, so a
                            // static page is not repainted every frame.
                            if (initStep != lastRenderedStep) {
                                Painter.setClip(0, 54, 154, 194);
                                Painter.setClip(3, 55, 320, 168);
                                lastRenderedStep = initStep;
                            }
                            checkPendingInput();
                            drawSubScreen();
                            // initStep takes the value returned by pickIndex, so the page index
                            // follows its input handling.
                            initStep = GameCanvas.pickIndex(64, 4, initStep, 2, true);
                            if (GameCanvas.keyHit(4096)) {
                                onCommand(8192);
                            }
                            break;
                    }
                    break;
                case 0x2000:
                    updateScreen3();
                    break;
                case 0x4000:
                    updateOptionsScreen();
                    break;
                case 0x20000:
                    // The first two sub-screens of this group, 131072 and 131073, always request a
                    // redraw.
                    if (screenState == 131072 || screenState == 131073) {
                        GameCanvas.redrawRequested = true;
                    }
                    checkPendingInput();
                    switch (screenState) {
                        case 131075: {
                            boolean paused = musicPaused;
                            updateTextScreen();
                            break;
                        }
                    }
                    break;
                case 0x100000:
                    updateScreen4();
                    break;
                case 0x400000:
                    paintScreen();
                    break;
                case 0x800000:
                    updateMenu();
                    break;
                case 0x4000000:
                    updateScreen5();
                    break;
            }
            int group;
            // The group is the bit position of state minus 5, and the shift choice only shortens
            // the loop. Examples: 0x40 gives 1, 0x100 gives 3, 0x800000 gives 18. State 0, used by
            // screens below 32, gives 0, the same as 0x20.
            if (state >> 16 > 0) {
                group = highBitIndex(state, 16);
            } else if (state >> 8 > 0) {
                group = highBitIndex(state, 8);
            } else {
                group = highBitIndex(state, 5);
            }

            if (!inputConsumed) {
                firstFrame = true;
            } else {
                firstFrame = false;
            }
            // Screens 0, 32, 38 and 139 get none of the overlays below.
            if (screenState != 139 && 32 != screenState && screenState != 38 && screenState != 0) {
                // Coin buttons are excluded on the six payment screens themselves. A key or a tap
                // in the top-right boxes saves the current screen in defaultScreen, and a pending
                // payment always opens 67108868.
                if (isSlotFree(screenState) && coinMode && screenState != 67108867 && screenState != 67108869 && screenState != 67108868 && screenState != 67108866 && screenState != 67108865 && screenState != 67108870) {
                    // Because && binds tighter than ||, the test is keyHit OR (pointer inside the
                    // box AND pressed).
                    if (GameCanvas.keyHit(2048) || GameCanvas.pointerIn(198, -2, 47, 30) && GameCanvas.pointerPressed) {
                        defaultScreen = screenState;
                        if (hasPendingPayment()) {
                            onCommand(67108868);
                        } else {
                            onCommand(67108866);
                        }
                    } else if (GameCanvas.keyHit(512) || GameCanvas.pointerIn(263, -2, 47, 30) && GameCanvas.pointerPressed) {
                        defaultScreen = screenState;
                        if (hasPendingPayment()) {
                            onCommand(67108868);
                        } else {
                            onCommand(67108865);
                        }
                    }
                }
                if (screenState == 513) {
                    // On screen 513, tutorial phase 11 moves on to 12, and phase 3 hides the
                    // prompt.
                    if (phase2 == 11) {
                        phase2 = 12;
                    }

                    if (phase2 != 3) {
                        drawLevelPrompt();
                    }
                }

                if (screenState == 1037 || screenState == 2055 || screenState == 8192 || screenState == 67108869 || screenState == 16384) {
                    drawLevelPrompt();
                }

                if (screenState == 134) {
                    // Maps gameMode to a tutorial phase on screen 134. The checks run in order on
                    // updated values, so gameMode 2 becomes phase 3 and gameMode 3, and a phase of
                    // 6 sets gameMode to 6.
                    if (gameMode == 1) {
                        phase2 = 2;
                    }

                    if (gameMode == 2) {
                        phase2 = 3;
                        gameMode = 3;
                    }

                    if (phase2 == 6) {
                        gameMode = 6;
                    }

                    if (gameMode == 8) {
                        phase2 = 7;
                    }

                    if (gameMode == 7) {
                        phase2 = 9;
                    }

                    if (gameMode == 9) {
                        phase2 = 12;
                    }

                    if (!backRequested && !backRequested) {
                        drawLevelPrompt();
                    }
                    drawClock();
                } else {
                    // Every screen except 134 shows the hint bar for its group and sub index;
                    // screen 134 shows the clock bar instead.
                    if (clearOnNext) {
                        drawHint(group, low);
                    }
                }
            }

            // Action buttons are skipped on screens 38 and 136, and on 32 when it was entered from
            // 38 with subState 5. They are also skipped on 43 after step 0, on 8388608 without the
            // extended layout, and on 34 while active is set. Sprite 2 must be loaded.
            if (screenState != 38 && (screenState != 32 || previousScreen != 38 || GameCanvas.subState != 5) && screenState != 136 && (initStep <= 0 || screenState != 43) && (GameCanvas.extendedLayout || screenState != 8388608) && (screenState != 34 || !active) && clearOnNext) {
                if (GameCanvas.sprites[2] != null) {
                    drawActionButtons(group, low);
                }
            }

            // Screen 32 and the groups 0x100, 0x200 and 0x800000 control needsRedraw themselves;
            // every other screen repaints every frame.
            if (32 != screenState && (screenState & 0xFFFFFFE0) != 0x100 && (screenState & 0xFFFFFFE0) != 0x200 && (screenState & 0xFFFFFFE0) != 0x800000) {
                needsRedraw = true;
            }
            if (!cancelPending) {
                // A request made earlier this frame is cleared here and survives only if
                // needsRedraw or a pending canvas redraw raises it again. Group 0x40 always does,
                // because of the block above.
                if (GameCanvas.redrawRequested) {
                    GameCanvas.redrawRequested = false;
                }
                if (needsRedraw) {
                    GameCanvas.redrawRequested = true;
                    needsRedraw = false;
                }
                if (GameCanvas.hasPendingRedraw()) {
                    GameCanvas.redrawRequested = true;
                }
            } else {
                // A cancelled frame skips the repaint decision once and then resumes normal
                // handling.
                cancelPending = false;
            }
        } catch (Exception e) {
        }
        clearOnNext = true;
    }

    // Index of the highest set bit of value, counted from bit 5
    private static int highBitIndex(int value, int shift) {
        // Example: value 0x20000 with shift 16 gives rest 2 and shift 11. The loop shifts rest to
        // 1 and adds one, giving 12, which is bit 17 minus 5.
        int rest = value >> shift;
        shift -= 5;
        while ((rest >>= 1) > 0) {
            shift++;
        }
        return shift;
    }

    private static String getLabel(int i) {
        // Maps a label index to a text id offset by 123, so index 1 gives text 124.
        return GameCanvas.getText(i + 124 - 1);
    }

    private static String getStatusText(int i) {
        // Index 28 is redirected to text 148; every other index uses the same mapping as getLabel.
        if (i == 28) {
            return GameCanvas.getText(148);
        }
        return GameCanvas.getText(i + 124 - 1);
    }

    private static void drawClock() {
        // When draftFinished is set only the credits are drawn. Otherwise the top bar, the clock
        // and the date strip are drawn, and dateShown shifts the clock text from x 40 to 44 and
        // adds the time icon.
        if (!draftFinished) {
            drawBar(GameCanvas.graphics, 320, 0x777777, 0x333333);
            if (dateShown) {
                GameCanvas.drawTime(GameCanvas.graphics, GameCanvas.clockValue, 22, 1);

                GameCanvas.drawText(GameCanvas.graphics, GameCanvas.formatClock(GameCanvas.clockValue),
                        44,
                        7,
                        1,
                        2);

            } else {
                GameCanvas.drawText(GameCanvas.graphics, GameCanvas.formatClock(GameCanvas.clockValue),
                        40,
                        7,
                        1,
                        2);
            }

            if (!dateShown) {
                drawBar(GameCanvas.graphics, 20, 0x599EE8, 0x0F114C);

                // The hour shown is (hour + 6) % 12 + 1, zero-padded to two digits. For example,
                // hour 7 gives "02" and hour 5 gives "12".
                GameCanvas.drawText(GameCanvas.graphics,
                        GameCanvas.formatDate(
                                ((GameCanvas.hour + 6) % 12 + 1 < 10 ? "0" : "") + ((GameCanvas.hour + 6) % 12 + 1) + "",
                                "" + GameCanvas.dayNames[GameCanvas.dayIndex] + "",
                                GameCanvas.year + ""
                        ),
                        124,
                        7,
                        2,
                        3);
                GameCanvas.sprites[5].draw(GameCanvas.graphics, 58, 0, 0, 0, 0, 0);
            }
            // The icon sits 11 pixels left of the date text, which is centred on x 120, so it
            // moves with the width of the formatted date.
            GameCanvas.sprites[5].draw(GameCanvas.graphics,
                    87,
                    120 - GameCanvas.textWidth(
                            GameCanvas.formatDate(
                                    ((GameCanvas.hour + 6) % 12 + 1 < 10 ? "0" : "") + ((GameCanvas.hour + 6) % 12 + 1) + "",
                                    "" + GameCanvas.dayNames[GameCanvas.dayIndex] + "",
                                    GameCanvas.year + ""
                            ),
                            0) / 2 - 11,
                    -2,
                    0,
                    0,
                    0);
            GameCanvas.sprites[5].draw(GameCanvas.graphics, 87, 163, -2, 0, 0, 0);
        }
        drawCredits();
    }

    private static void drawCursor(int i, int i2, int i3) {
        // The counter wraps after 7, so the cursor offset moves from 0 to 7 pixels and jumps back.
        if (blinkCounter > 7) {
            blinkCounter = 0;
        }
        // An i3 of -1 or -2 draws frame 80 moved 30 to the right and bobbing vertically from 26
        // above i2. Any other value draws frame 79 bobbing horizontally and passes i3 to the
        // sprite.
        if (i3 != -1 && i3 != -2) {
            GameCanvas.sprites[5].draw(GameCanvas.graphics, 79, i + blinkCounter, i2, i3, 0, 0);
        } else {
            GameCanvas.sprites[5].draw(GameCanvas.graphics, 80, i + 30, i2 + blinkCounter - 26, 0, 0, 0);
        }
        blinkCounter++;
    }

    private static void drawLevelPrompt() {
        // Only one branch can match, since phase2 holds a single value. Text prompts fill a white
        // panel, wrap the text inside it, and point the cursor at an entry of levelPositionsXY.
        if (phase2 == 1) {
            Painter.setClip(0, 0, 320, 240);
            GameCanvas.fillPanel(107, 5, 160,
                    310,
                    60, 0xffffff);
            GameCanvas.drawWrappedText(GameCanvas.getText(1094),
                    20,
                    300,
                    167,
                    10,
                    5,
                    1);
            drawCursor(levelPositionsXY[2] - 23, levelPositionsXY[3] - 32, 0);
        }
        if (phase2 == 2) {
            Painter.setClip(0, 0, 320, 240);
            GameCanvas.fillPanel(107, 5, 160,
                    310,
                    60, 0xffffff);
            GameCanvas.drawWrappedText(GameCanvas.getText(1096),
                    20,
                    300,
                    167,
                    10,
                    5,
                    1);
            drawCursor(levelPositionsXY[4] - 58, levelPositionsXY[5], 0);
        }
        if (phase2 == 3) {
            Painter.setClip(0, 0, 320, 240);
            GameCanvas.fillPanel(107, 5, 160,
                    310,
                    60, 0xffffff);
            GameCanvas.drawWrappedText(GameCanvas.getText(1097),
                    20,
                    300,
                    167,
                    10,
                    5,
                    1);
            drawCursor(levelPositionsXY[0] + 126, levelPositionsXY[1] - 16, 1);
        }
        if (phase2 == 4) {
            // Phases 4, 5 and 10 to 14 draw only the cursor, at fixed screen positions.
            drawCursor(
                    270,
                    225,
                    -2);
        }
        if (phase2 == 5) {
            Painter.setClip(20, 61, 50, 50);
            // Phase 5 places the cursor at y 55 on the standard layout, 95 on the alternate
            // extended layout, and 56 on the extended one.
            if (!GameCanvas.extendedLayout) {
                drawCursor(180, 55, 1);
            } else if (MenuScreen.alternateLayout) {
                drawCursor(180, 95, 1);
            } else {
                drawCursor(180, 56, 1);
            }
        }
        if (phase2 == 6) {
            Painter.setClip(0, 0, 320, 240);
            GameCanvas.fillPanel(107, 5, 58,
                    310,
                    60, 0xffffff);
            GameCanvas.drawWrappedText(GameCanvas.getText(1098),
                    20,
                    300,
                    63,
                    10,
                    5,
                    1);
            drawCursor(levelPositionsXY[14] - 20, 0 + levelPositionsXY[15], 0);
        }
        if (phase2 == 7) {
            Painter.setClip(0, 0, 320, 240);
            GameCanvas.fillPanel(107, 5, 64,
                    310,
                    60, 0xffffff);
            GameCanvas.drawWrappedText(GameCanvas.getText(1100),
                    20,
                    300,
                    73,
                    10,
                    5,
                    1);
            drawCursor(levelPositionsXY[6] - 32, levelPositionsXY[7] + 8, 0);
        }
        if (phase2 == 8) {
            Painter.setClip(0, 0, 320, 240);
            GameCanvas.fillPanel(107, 5, 160,
                    310,
                    60, 0xffffff);
            GameCanvas.drawWrappedText(GameCanvas.getText(1095),
                    20,
                    300,
                    167,
                    10,
                    5,
                    1);
            drawCursor(levelPositionsXY[8] + 62, levelPositionsXY[9] - 27, 1);
        }

        if (phase2 == 9) {
            Painter.setClip(0, 0, 320, 240);
            GameCanvas.fillPanel(107, 5, 19,
                    310,
                    50, 0xffffff);
            GameCanvas.drawWrappedText(GameCanvas.getText(1102),
                    20,
                    300,
                    28,
                    10,
                    5,
                    1);
            drawCursor(levelPositionsXY[10] + 48, levelPositionsXY[11] - 47, 1);
        }
        if (phase2 == 10) {
            Painter.setClip(0, 0, 320, 240);
            drawCursor(
                    -3,
                    196,
                    -2);
        }
        if (phase2 == 11) {
            Painter.setClip(0, 0, 320, 240);
            drawCursor(50, 50, -2);
        }
        if (phase2 == 12) {
            Painter.setClip(0, 0, 320, 240);
            drawCursor(
                    269,
                    203,
                    -2);
        }
        if (phase2 == 13) {
            Painter.setClip(0, 0, 320, 240);
            drawCursor(
                    130,
                    45,
                    -2);
        }
        if (phase2 == 14) {
            Painter.setClip(0, 0, 320, 240);
            drawCursor(
                    162,
                    53,
                    0);
        }

    }


    private static void drawHint(int item, int sub) {
        // On screens 133 and 134 the hint bar is skipped when dateShown is set.
        if (screenState != 133 && screenState != 134 || !dateShown) {
            // A cancelled frame redraws the previous hint pair, unless the previous screen was
            // 139. Otherwise the new pair is stored for the next cancel.
            if (cancelPending && previousScreen != 139) {
                item = lastHintX;
                sub = lastHintY;
            } else {
                lastHintX = item;
                lastHintY = sub;
            }

            // Group 0 with sub 0, which covers screens 0 and 32, has no hint bar at all.
            if (item == 0 && sub == 0) {
                return;
            }

            try {
                String hint = "";
                // Pair 2/6 is screen 134, 3/9 is screen 265, and 18/0 is screen 8388608. These and
                // the code-entry state use their own text; everything else falls back to
                // shortTable, where -1 means an empty hint.
                if (2 == item && sub == 6) {
                    hint = labels2[7];
                } else if (3 == item && sub == 9) {
                    hint = GameCanvas.getText(GameCanvas.messageIds[GameCanvas.resultIndex]);
                } else if (18 == item && sub == 0 && !busy) {
                    hint = GameCanvas.getText(612);
                    if (screenState != 8388608) {
                    }
                } else if (137 == screenState && GameCanvas.codeState == 1) {
                    if (GameCanvas.resultIndex == 1) {
                        hint = GameCanvas.getText(78);
                    } else {
                        hint = GameCanvas.getText(GameCanvas.messageIds[GameCanvas.resultIndex]);
                    }
                } else if (screenState == 67108870) {
                    hint = GameCanvas.getText(1037);
                } else if (shortTable[item][sub] != -1) {
                    hint = GameCanvas.getText(shortTable[item][sub]);
                }

                Painter.drawBackground(GameCanvas.graphics, 0, 0, 320, 240);
                if (screenState == 72 && screenState == 73 && previousScreen == 72 && GameCanvas.keyHit(8448)) {
                    return;
                }
                if (screenState == 8195) {
                    int step = initStep;
                }

                // This reads as 43, or 67, or (136 and text 289 begins with the hint). On those
                // screens the hint is blanked, and an empty hint always matches on 136.
                if (screenState == 43 || screenState == 67 || screenState == 136 && GameCanvas.getText(289).indexOf(hint) == 0) {
                    hint = "    ";
                }

                if (screenState != 134) {
                    String hintText = hint;
                    // A hint made only of whitespace is not drawn, so blanked hints leave the bar
                    // empty.
                    if (hint.trim().length() > 0 && hintText != null) {
                        if (screenState == 265) {
                            Painter.setClip(31, 2, 150, 14);
                        }
                        if (screenState == 8388608) {
                            Painter.setClip(0, 0, 320, 15);
                        }

                        GameCanvas.sprites[5].draw(GameCanvas.graphics, 22, 46, 2, 0, 0, 0);
                        GameCanvas.drawText(GameCanvas.graphics, hintText, 93, 8, 2, 3);
                    }
                }

                if (hasNextPage) {
                    Painter.setClip(238, 27, 69, 15);
                    GameCanvas.graphics.setColor(0x3E3B3F);
                    if (screenState != 4100 && screenState != 2051 && screenState != 73 && screenState != 72 && screenState != 256 && screenState != 8192 && screenState != 512 && screenState != 67108867 && screenState != 8388608 && screenState != 1048579 && screenState != 132 && screenState != 1048582 && screenState != 1037 && screenState != 4194306 && screenState != 67108868) {
                        Painter.drawFrame(GameCanvas.graphics, 258, 31, 59, 11);
                    }

                    if (screenState == 513 || screenState == 1048580 || screenState == 257 || screenState == 262 || screenState == 1033 || screenState == 67108867 || screenState == 8388615 || screenState == 8388618) {

                        // These screens show the page counter at the top right with scroll arrows.
                        // Screen 4100 shows it lower down, with a single page arrow.
                        GameCanvas.drawText(GameCanvas.graphics, collected + "/" + layoutMode2, 290, 33, 2, 2);

                        drawScrollArrows(221, 120, 84, 1);

                    } else if (screenState != 2051 && screenState == 4100) {
                        GameCanvas.drawText(GameCanvas.graphics, collected + "/" + layoutMode2, 160, 188, 2, 2);
                        if (initStep == 0) {
                            // On screen 4100, tapping the right arrow moves from page 0 to 1 and
                            // the left arrow moves back, because the page index is initStep.
                            if (GameCanvas.pointerHit(182, 170, 40, 40, false) && GameCanvas.pointerPressed) {
                                ++initStep;
                            }
                            GameCanvas.sprites[2].drawAt(GameCanvas.graphics, 21, 192, 180, 0);
                        } else if (initStep == 1) {
                            if (GameCanvas.pointerHit(106, 170, 40, 40, false) && GameCanvas.pointerPressed) {
                                --initStep;
                            }
                            GameCanvas.sprites[2].drawAt(GameCanvas.graphics, 22, 116, 180, 0);
                        }
                    }
                    hasNextPage = false;
                    if (initStep != 0) {
                        int step = initStep;
                    }
                }

                // A second background pass covers screens from 43 up, except 48, 49 and 51 to 53.
                if (screenState >= 43 && screenState != 48 && screenState != 49 && screenState != 51 && screenState != 52 && screenState != 53) {
                    Painter.drawBackground(GameCanvas.graphics, 0, 0, 320, 240);
                }

                // Screen 8388617 stops here, without the button or the clock corner.
                if (screenState == 8388617) {
                    return;
                }

                if (screenState == 513 || screenState == 514 || screenState == 257 || screenState == 258) {
                    // During tutorial phases 10 and 12 the button with text 982 is always drawn
                    // and cannot be tapped. Otherwise a tap inside the area 144..250 by 16..46,
                    // outside compactMode, opens screen 67108867.
                    if (phase2 == 12 || phase2 == 10) {
                        GameCanvas.sprites[5].draw(GameCanvas.graphics, 107, 154, 26, 0, 0, 0);
                        GameCanvas.sprites[9].draw(GameCanvas.graphics, 32, 230, 33, 0, 0, 0);
                        GameCanvas.drawText(GameCanvas.graphics, GameCanvas.getText(982), 188, 36, 18, 3);
                    } else {
                        if (!compactMode) {
                            Painter.setClip(144, 16, 106, 30);
                        }
                        if (GameCanvas.pointerHit(144, 16, 106, 30, false)) {
                            GameCanvas.sprites[5].draw(GameCanvas.graphics, 107, 154, 26, 0, 0, 0);
                            GameCanvas.sprites[9].draw(GameCanvas.graphics, 32, 230, 33, 0, 0, 0);
                            GameCanvas.drawText(GameCanvas.graphics, GameCanvas.getText(982), 188, 36, 18, 3);
                            if (!compactMode && GameCanvas.pointerPressed) {
                                onCommand(67108867);
                            }
                        } else {
                            if (!compactMode || !busy) {
                                GameCanvas.sprites[5].draw(GameCanvas.graphics, 107, 154, 26, 0, 0, 0);
                                GameCanvas.sprites[9].draw(GameCanvas.graphics, 32, 230, 33, 0, 0, 0);
                                GameCanvas.drawText(GameCanvas.graphics, GameCanvas.getText(982), 188, 36, 18, 3);
                            }
                        }
                    }
                }

                // The top-right corner shows either the credits or the formatted date, using the
                // same hour rule as drawClock.
                if (isSlotFree(screenState)) {
                    drawCredits();
                } else {
                    GameCanvas.sprites[5].draw(GameCanvas.graphics, 22, 234, 2, 0, 0, 0);
                    GameCanvas.drawText(GameCanvas.graphics,
                            GameCanvas.formatDate(
                                    ((GameCanvas.hour + 6) % 12 + 1 < 10 ? "0" : "") + ((GameCanvas.hour + 6) % 12 + 1) + "",
                                    "" + GameCanvas.dayNames[GameCanvas.dayIndex] + "",
                                    GameCanvas.year + ""
                            ),
                            277,
                            8,
                            2,
                            3);
                }

            } catch (Exception error_id) {
            }
        }
    }

}
