/*
 * Runs one frame of the menu front end, steered by the screen code in currentKey. While inGame is
 * set it runs a staged teardown spread over several calls; otherwise it clears stale screen areas,
 * advances the scripted highlight sequence held in menuLayout, and dispatches on the screen group
 * to per-screen handlers. Afterwards it draws help text and the cursor overlay. The branches share
 * static fields: menuIndex against dragOffset spots selection changes, the last* fields spot value
 * changes for partial repaints, and inputLockA/B/C pick the open confirm dialog. loadStep counts
 * steps of multi-frame loads, and repaint requests gather in repaintNeeded before becoming
 * GameEngine.dirty.
 */
import java.util.Hashtable;
import java.util.Vector;
import javax.microedition.midlet.MIDlet;

// This part of the GameState class holds the key-driven update step:
// menu navigation, option and difficulty screens, and the drawing that follows each input.
// Members used here but declared in other parts of the class:
//   static void prepareScreen(int value)
//   static void refreshBackdrop()
//   static int rowOffset(int index)
//   static void drawMenu(int anchor, int tickA, int part, int kind)
//   static void drawHighlightBox(int x, int y, int w, int h)
//   static void drawHeading(int y, boolean selected)
//   static void drawMessage(int first, int second, int third)
//   static void drawEntry(String text, int row, boolean selected)
//   static void resetChoices()
//   static void updateScreens8192()
//   by name only: handleState, updateLobby, updateMenuState, updateSubMenu, updateSelectScreen
public class GameState extends GameEngine {

    /**
     * Called once per frame; the order inside matters because region clears happen before the
     * handlers draw, and the dirty flag is decided only after every handler has had its say.
     */
    public static void resetKeyBuffer()
    {
        // Any exception thrown by a handler ends this frame's work silently, but the cursor
        // overlay after the catch still runs because it sits outside the try.
        try {
            // inGame is raised by the options exit dialog with loadStep 0, and each call then
            // performs one stage. With loadStep 0 no case matches and the step becomes 1; calls
            // with steps 1 to 4 run the cases below, and step 4 clears inGame.
            if (inGame) {

                Archive.Canvas(0, 0, 128, 160);
                ScreenFlow.drawBackground();
                prepareScreen(1);
                int width = 106;
                // The bar is drawn with the value before the increment, so it shows the stage
                // being run this call, out of 4.
                GameEngine.drawBar(10, 112, width, loadStep, 4);


                switch (loadStep++) {
                case 1:
                    if (GameEngine.menuItems[7] != null) {
                        // gameModel was built over menuItems[7] in the screen-43 loading branch,
                        // so the sprite is detached and dropped before its slot is released; this
                        // assumes gameModel is set whenever slot 7 is loaded.
                        GameEngine.gameModel.source = null;

                        GameEngine.gameModel = null;
                        GameEngine.menuItems[7].release();
                        GameEngine.menuItems[7] = null;
                    }
                    break;
                case 2:
                    // Records are saved only if a round was started, which happens when the exit
                    // dialog was confirmed with choice 0.
                    if (roundActive) {
                        ScreenFlow.saveAllRecords(true);
                    }
                    roundActive = false;
                    GameEngine.boards = null;

                    break;
                case 3:
                    // Slots 0 and 8 are the ones the menu screens draw from, so they are reloaded
                    // before control returns to screen 32.
                    GameEngine.ensureSlot(0);

                    GameEngine.ensureSlot(8);
                    break;
                case 4:
                    // Final stage: back to screen 32 with track 0, and inGame cleared so the next
                    // call takes the normal path; cacheTable is emptied as well.
                    ScreenFlow.setScreen(32);

                    GameEngine.playTrack(0);
                    exitRequested = false;
                    inGame = false;
                    cacheTable.clear();
                    break;
                }
                // Returning here also skips the cursor overlay after the catch, so nothing is
                // drawn over the progress bar.
                return; }
            int lastKey;
            // Bit value 8 of dirtyFlags is a one-shot request, set when a dialog closes, to clear
            // the whole screen; the mask 0xFFFFFFF7 removes only that bit.
            if ((dirtyFlags & 8) != 0) {
                Archive.Canvas(0, 0, 128, 160);
                dirtyFlags &= 0xFFFFFFF7;
                needsRedraw = true;
            }
            // The screen code splits into a group (low 5 bits cleared) and a screen within it. For
            // example, 36 gives group 32 and action 4, and 67108869 gives group 67108864 and
            // action 5.
            int baseKey = currentKey & 0xFFFFFFE0;
            int actionKey = currentKey & 0x1F;
            // Scripted sequence: bookmarkIndex walks menuLayout and each entry names the only
            // action allowed. An entry of 0 or more is a menu row confirmed with action 256, -1
            // needs action 4096, and -2 needs action 8192. For -3, choice 0 steps forward and
            // choice 1 steps back. For the other entries any failed check calls resetState, and
            // reaching entry 13 switches the sequence off.
            if (bookmarkIndex < menuLayout.length && bookmarkIndex >= 0 && highlightEnabled) {
                // On screen 134 the animated cursor drawn at menuX-15, bannerY is erased here each
                // frame before it is drawn again in the overlay.
                if (menuLayout[bookmarkIndex] >= 0 && currentKey == 134 && bookmarkIndex != 13) {
                    confirmFlag2 = 0;
                    Archive.Canvas(menuX - 15, bannerY, 20, 20);
                }
                if (currentKey == 67108869)
                    Archive.Canvas(40, 20, 10, 14);
                if (bookmarkIndex == 13) {
                    highlightEnabled = false;
                }
                else {
                    int tmp = bookmarkIndex;
                    // Erases last frame's cursor glyph: x 115 for -1 entries and x 10 otherwise,
                    // matching the cursorX choice in the overlay.
                    Archive.Canvas(menuLayout[bookmarkIndex] == -1 ? 115 : 10, 135, 10, 14);
                    if (menuLayout[bookmarkIndex] >= 0) {
                        // The selection is forced to the scripted row, so only that row can be
                        // confirmed.
                        menuIndex = menuLayout[bookmarkIndex];
                        if (GameEngine.handleKeyAction(256)) {
                            bookmarkIndex++;
                        }
                        else
                            GameEngine.resetState();
                    }
                    else if (menuLayout[bookmarkIndex] == -1) {
                        if (GameEngine.handleKeyAction(4096))
                            bookmarkIndex++;
                        else
                            GameEngine.resetState();
                    }
                    else if (menuLayout[bookmarkIndex] == -2) {
                        if (GameEngine.handleKeyAction(8192))
                            bookmarkIndex++;
                        else
                            GameEngine.resetState();
                    }
                    else if (menuLayout[bookmarkIndex] == -3) {
                        if ((GameEngine.handleKeyAction(256)) && (confirmChoice == 0))
                            bookmarkIndex++;
                        else if ((GameEngine.handleKeyAction(256)) && (confirmChoice == 1))
                            bookmarkIndex--;
                    }
                    // Stores the step just taken: +1 after advancing, -1 after stepping back, 0
                    // otherwise. A positive value hides the cursor for one frame while the overlay
                    // counts it back down.
                    cursorMoveDelay = ((byte)(bookmarkIndex - tmp));
                }
            }
            // Cleared every frame; while it stays false, drawBackground is set at the end and the
            // cursor overlay is allowed to run.
            flagJ2 = false;

            switch (baseKey) {
            case 1048576:
                handleState(); break;
            case 4194304:
                updateLobby();
                break;
            case 8388608:
                updateMenuState();
                break;
            case 67108864:
                // Only screens 67108867 and 67108869 of this group have a handler; the others do
                // nothing here.
                switch (currentKey) {
                case 67108867:
                case 67108869:
                    updateSubMenu();
                    break;
                }
                break;
            case 256:
                ScreenFlow.updateMainMenu();

                break;
            case 512:
                ScreenFlow.updateScreens512();
                break;
            case 1024:
                ScreenFlow.updateScreens1024();
                break;
            case 2048:
                ScreenFlow.updateScreens2048();
                break;
            case 4096:
                ScreenFlow.updateScreens4096();
                break;
            case 8192:
                updateScreens8192();
                break;
            case 16384:
                // Options screen: a change of difficultyLevel or scaleIndex since the last frame
                // triggers one full clear, then the stored values catch up.
                if ((currentKey == 16384) && ((difficultyLevel != lastDifficulty) || (GameEngine.scaleIndex != lastLanguage))) {
                    Archive.Canvas(0, 0, 128, 160);
                    lastDifficulty = difficultyLevel;
                    lastLanguage = GameEngine.scaleIndex;
                }
                // Rows sit 15 px apart from y 32, and the rectangle starts 4 px above the row. For
                // example, menuIndex 2 clears y 58 for the new row, and the old row dragOffset is
                // cleared with a taller 20 px band.
                if (menuIndex != dragOffset) {
                    Archive.Canvas(2, 32 + 15 * menuIndex - 4, 128, 16);
                    Archive.Canvas(2, 32 + 15 * dragOffset - 4, 128, 20);
                    dragOffset = menuIndex;
                }
                if (optionValue != lastOption) {
                    // The bottom strip from y 144 is cleared only when optionValue has changed.
                    Archive.Canvas(0, 144, 128, 15);
                    lastOption = optionValue;
                }
                int stringIdx2 = 95;

                drawHeading(stringIdx2, true);

                switch (currentKey) {
                case 16384:
                    // The first two rows (actions) use message 933; the value rows 2 to 4 use
                    // message 870.
                    ScreenFlow.setMessage(menuIndex < 2 ? 933 : 870);
                    // inputLockA is a two-stage dialog driven by confirmStep: the question at
                    // stage 0, then the notice shown at stage 1.
                    if (inputLockA) {
                        if (confirmStep == 0) {
                            drawMessage(330, 3, 2);
                            if (GameEngine.handleKeyAction(256)) {
                                // Choice 0 acts by row: row 0 moves to stage 1, and row 1 saves
                                // records, sets showHelp and jumps to screen 136. Any other choice
                                // closes the dialog and asks for a full clear.
                                if (confirmChoice == 0) {
                                    if (menuIndex == 0) {
                                        confirmStep = 1;
                                        flagJ2 = false;
                                    } else if (menuIndex == 1) {
                                        ScreenFlow.saveAllRecords(false);
                                        showHelp = true;

                                        fadeOut = false;
                                        ScreenFlow.setScreen(136);

                                    }
                                }
                                else {
                                    inputLockA = false;
                                    dirtyFlags |= 8;
                                }
                            }
                        }
                        else {
                            // Stage 1 shows its message for one frame and hands over to the
                            // inputLockC dialog, with pendingRedraw set so that dialog saves once.
                            drawMessage(740, 1, 99);


                            flagJ2 = false;
                            inputLockC = true;
                            inputLockA = false;
                            pendingRedraw = true;
                        } break;
                    }
                    // Exit dialog: choices 0 and 1 both start the staged teardown (inGame with
                    // loadStep 0), but only choice 0 marks the round active so that the teardown
                    // saves records.
                    if (inputLockB) {
                        drawMenu(917, 0, -1, 4);
                        if (GameEngine.handleKeyAction(256)) {
                            GameEngine.passTimer = 0;
                            GameEngine.moneyChanged = true;
                            if ((confirmChoice == 0) || (confirmChoice == 1)) {
                                loadStep = 0;
                                inGame = true;
                                if (confirmChoice == 0) roundActive = true;
                            } else {
                                dirtyFlags |= 8;
                                inputLockB = false;
                            }
                        } break;
                    }
                    if (inputLockC) {
                        // pendingRedraw makes saveAllRecords(true) run only on the first frame of
                        // this dialog, not on every frame it stays open.
                        if (pendingRedraw) {
                            ScreenFlow.saveAllRecords(true);
                            pendingRedraw = false;
                        }
                        drawMessage(741, 1, 1);
                        if (GameEngine.handleKeyAction(256)) {
                            // Resetting confirmStep to 0 makes the next opening of inputLockA
                            // start again at the question.
                            if (confirmStep != 0) {
                                confirmStep = 0;
                                inputLockC = false;
                                dirtyFlags |= 8;
                            }
                        } break;
                    }
                    // Rows are drawn at y 32, 47, 62, 77 and 92, the same 15 px pitch that the
                    // clear rectangles above assume.
                    drawEntry(GameEngine.getString(322), 32, menuIndex == 0);
                    drawEntry(GameEngine.getString(323), 47, menuIndex == 1);
                    drawTitledRow(GameEngine.getString(324), GameEngine.getString(difficultyKeys[difficultyLevel]), 14, 62, 90, menuIndex == 2, menuIndex == 2);

                    drawTitledRow(new StringBuffer().append(GameEngine.getString(326)).append(" ").toString(), GameEngine.getString(GameEngine.scoreShortsA[GameEngine.scaleIndex]), 14, 77, 90, menuIndex == 3, menuIndex == 3);

                    drawTitledRow(new StringBuffer().append(GameEngine.getString(842)).append(" ").toString(), GameEngine.getString(13 + optionValue), 14, 92, 90, menuIndex == 4, menuIndex == 4);
                    if (menuIndex == 3) {
                        GameEngine.handleKeyAction(68);
                    }

                    // The row returned by stepWrapped decides what the same frame's keys adjust.
                    // Row 3 steps scaleIndex with a count of 3, row 4 steps optionValue with a
                    // count of 2, and row 2 toggles sound while key 68 is held.
                    if ((menuIndex = GameEngine.stepWrapped(1, 16, menuIndex, 5, true)) == 3)
                    {
                        int tmp2 = GameEngine.scaleIndex;
                        GameEngine.setScaleIndex(GameEngine.stepWrapped(64, 4, GameEngine.scaleIndex, 3, true));
                    } else if (menuIndex == 4) {
                        int tmp = optionValue;
                        optionValue = GameEngine.stepWrapped(64, 4, optionValue, 2, true);
                    } else if ((menuIndex == 2) && (GameEngine.isKeyHeld(68))) {
                        // difficultyLevel is taken from the sound state before toggling it. If
                        // sound is on, the level becomes 3 and sound is switched off; if sound is
                        // off, the level becomes 0 and track 8 starts. So 0 means sound on and 3
                        // means off.
                        difficultyLevel = GameEngine.audioEnabled ? 3 : 0;
                        try {
                            if (difficultyLevel != 3) {
                                GameEngine.audioEnabled = true;
                                GameEngine.playTrack(8);
                            }
                            else {
                                GameEngine.audioEnabled = false;
                                // State 400 is Player.STARTED in the MIDP media API, so the player
                                // is stopped only while it is playing. Exceptions are swallowed,
                                // which leaves audioEnabled already changed even if the player
                                // call fails.
                                if ((GameEngine.currentTrack != -1) && (GameEngine.player.getState() == 400))
                                    GameEngine.stopPlayer();
                            }
                        }
                        catch (Exception e) {
                        }
                    }

                    // Rows 0 and 1 open the two-stage dialog with a preselected choice of 0 and 1
                    // respectively; row 2 enters the switch but has no case and does nothing.
                    if ((menuIndex < 3) && (GameEngine.handleKeyAction(256))) {
                        switch (menuIndex) {
                        case 0:
                            confirmChoice = 0;

                            inputLockA = true;
                            break;
                        case 1:
                            confirmChoice = 1;
                            resetChoices();
                            inputLockA = true;
                            break;
                        } break;
                    }
                    // Action 4096 leaves the options screen for screen 134.
                    if (GameEngine.handleKeyAction(4096)) {
                        ScreenFlow.setScreen(134);
                    }

                    break;
                }
                break;
            case 131072:
                // Screens 131072 and 131073 force a repaint every frame; 131075 draws the confirm
                // dialog after the backdrop.
                if ((currentKey == 131072) || (currentKey == 131073)) {
                    GameEngine.dirty = true;
                }
                refreshBackdrop();
                switch (currentKey) {
                case 131075:
                    boolean bFlagCopy = flagN2;

                    ScreenFlow.drawConfirmDialog();
                    break;
                }
                break;
            case 128:
                // Entering group 128 switches the scripted highlight back on.
                highlightEnabled = true;
                ScreenFlow.updateOverlayScreens();
                break;
            case 32:
                // Group-32 prelude: each screen clears only its own stale areas before its handler
                // draws, keyed on the exact screen code.
                if (currentKey == 36) {
                    if ((GameEngine.handleKeyAction(64)) || (GameEngine.handleKeyAction(4)))
                        Archive.Canvas(3, 21, 128, 9);
                }
                if ((currentKey == 39) && (difficultyLevel != lastDifficulty)) {
                    Archive.Canvas(63, 52, 51, 18);
                    lastDifficulty = difficultyLevel;
                }
                // dribbleTimer is zeroed when the text screen 40 opens, so a mismatch with
                // fadeTarget clears the text area once and raises needsRedraw.
                if ((currentKey == 40) && (GameEngine.dribbleTimer != GameEngine.fadeTarget)) {
                    Archive.Canvas(0, 28, 128, 113);
                    GameEngine.fadeTarget = GameEngine.dribbleTimer;
                    needsRedraw = true;
                }
                if (currentKey == 43) {
                    Archive.Canvas(0, 0, 128, 160);
                }
                if ((currentKey == 48) && (menuIndex != dragOffset)) {
                    Archive.Canvas(8, 82, 108, 58);
                }
                // Skipped for screens 36, 43 and 32, and for 35 while loadStep is 1, since those
                // either clear fully or redraw on their own.
                if ((currentKey != 36) && (currentKey != 43) && (32 != currentKey) && ((loadStep != 1) || (currentKey != 35))) {
                    if (menuIndex != dragOffset) {
                        if (currentKey == 39) {
                            // Screen 39 rows start at y 52 with a 15 px pitch, so both the newly
                            // selected and the previously selected row bands are wiped.
                            Archive.Canvas(14, 52 + 15 * (menuIndex - 3), 97, 18);
                            Archive.Canvas(14, 52 + 15 * (dragOffset - 2), 97, 18);

                            Archive.Canvas(14, 52 + 15 * dragOffset, 97, 18);

                            dragOffset = menuIndex;
                        }
                    }

                    if (optionValue != lastOption) {
                        Archive.Canvas(0, 144, 128, 15);
                        lastOption = optionValue;
                    }
                    if (currentKey == 34) {
                        int tmp = menuIndex;

                        int tmp2 = dragOffset;
                        if (menuIndex >= 2) {
                            int tmp3 = menuIndex;
                        }
                        if (dragOffset >= 2) {
                            int tmp4 = dragOffset;
                        }
                        if (menuIndex > 4) {
                            int tmp3 = menuIndex;
                        }
                        if (dragOffset > 4) {
                            int tmp4 = dragOffset;
                        }
                        // On screen 34 a changed selection clears the list band; afterwards the
                        // rectangle depends on whether menuIndex is past row 4.
                        if (dragOffset != menuIndex) {
                            int tmp4 = dragOffset;
                            Archive.Canvas(-8, 44, 128, 72);
                            dragOffset = menuIndex;
                        }
                        if (menuIndex > 4) {
                            Archive.Canvas(-8, 44, 128, 72);
                        }
                        else
                            Archive.Canvas(-8, 32, 320, 90);
                    }

                    refreshBackdrop();
                }
                switch (currentKey) {
                case 32:
                {
                    // Screen 32 is the main menu. Its inputLockA dialog with choice 0 starts
                    // loading through exitRequested; any other choice restores the menu screen and
                    // asks for the menu frames to be redrawn. When loading was chosen the code
                    // falls through so the menu and progress bar are drawn this same frame.
                    if (inputLockA) {
                        drawMenu(36, 0, -1, 2);
                        if (GameEngine.handleKeyAction(256)) {
                            inputLockA = false;
                            if (confirmChoice == 0) {
                                exitRequested = true;
                                dirty2 = true; } else {
                                Archive.MenuScreen();
                                exitRequested2 = true;
                            }
                        }
                        if (!exitRequested)
                            break;
                    }
                    // Quit dialog: choice 0 calls GameEngine.stop. Otherwise the selection returns
                    // to row 0 when depth is -1, or to row 1, before the menu is restored.
                    if (inputLockB) {
                        drawMenu(237, -10, -1, 2);
                        if (GameEngine.handleKeyAction(256)) {
                            GameEngine.passTimer = 0;
                            GameEngine.moneyChanged = true;
                            if (confirmChoice == 0) {
                                GameEngine.stop();
                            } else {
                                if (GameEngine.depth == -1)
                                    menuIndex = 0; else
                                    menuIndex = 1;
                                inputLockB = false;
                                Archive.MenuScreen();
                                exitRequested2 = true;
                            }
                        }
                        break;
                    }
                    // After a dialog the background frames of slots 8 and 6 are redrawn once, and
                    // slot 8 is reloaded first if it had been released.
                    if ((exitRequested2) && (menuReady)) {
                        if (GameEngine.menuItems[8] == null)
                            GameEngine.ensureSlot(8);
                        GameEngine.menuItems[8].drawFrame(GameEngine.graphics, 1, 0, 0, 0, 0, 0);
                        GameEngine.menuItems[6].drawFrame(GameEngine.graphics, 0, 0, 0, 0, 0, 0);
                        exitRequested2 = false;
                    }
                    // Rows 5 and 6 sit at fixed y 120 and 135. The other rows lie on a diagonal:
                    // with r = rowOffset(index), x = 28 - 13r and y = 4 + 13r. Both the new and
                    // the old selection are cleared before the frames are redrawn.
                    if (menuIndex != dragOffset) {
                        if (menuIndex == 5)
                            Archive.Canvas(0, 120, 94, 18);
                        else if (menuIndex == 6)
                            Archive.Canvas(0, 135, 94, 18);
                        else
                            Archive.Canvas(28 - rowOffset(menuIndex) * 13, 11 + rowOffset(menuIndex) * 13 - 7, 94, 18);

                        if (dragOffset == 5)
                            Archive.Canvas(0, 120, 94, 18);
                        else if (dragOffset == 6)
                            Archive.Canvas(0, 135, 94, 18);
                        else
                            Archive.Canvas(28 - rowOffset(dragOffset) * 13, 11 + rowOffset(dragOffset) * 13 - 7, 94, 18);

                        GameEngine.menuItems[8].drawFrame(GameEngine.graphics, 1, 0, 0, 0, 0, 0);
                        GameEngine.menuItems[6].drawFrame(GameEngine.graphics, 0, 0, 0, 0, 0, 0);
                        dragOffset = menuIndex;
                    }
                    int tmp = 0;
                    GameEngine.menuItems[5].drawFrame(GameEngine.graphics, 9, 100, 145, 0, 0, 0);
                    // Seven rows, some hidden. Row 1 is hidden when depth is -1 or the low 16 bits
                    // of emptySlot are all ones, row 0 is hidden in the opposite case, row 6 is
                    // hidden outside a match, and row 5 is always hidden. tmp counts the hidden
                    // rows so that later rows close the gap; for example, with depth -1, row 2
                    // takes slot k = 1 at x 73, y 24.
                    for (int row = 0; row < 7; row++) {
                        if (((row == 1) && ((GameEngine.depth == -1) || ((GameEngine.emptySlot & 0xFFFF) == 65535))) || ((row == 0) && (GameEngine.depth != -1) && ((GameEngine.emptySlot & 0xFFFF) != 65535)) || ((!GameEngine.inMatch) && (row == 6)) || (row == 5)) {
                            tmp++;
                        }
                        else if (row == 6) {
                            GameEngine.menuItems[5].drawFrame(GameEngine.graphics, row == menuIndex ? 54 : 53, 0, 140, 0, 0, 0);

                            // Row labels come from string id 175 plus the row number, so row 6
                            // uses id 181.
                            GameEngine.drawTextBox(GameEngine.graphics, GameEngine.getString(row + 175), 32, 143, 0, 2, 2);
                        }
                        else if (row == 5) {
                            GameEngine.menuItems[5].drawFrame(GameEngine.graphics, row == menuIndex ? 57 : 55, 0, 124, 0, 0, 0);

                            GameEngine.drawTextBox(GameEngine.graphics, GameEngine.getString(row + 175), 21, 126, 0, 2, 2);
                        }
                        else
                        {
                            // Rows above 2 are pushed 8 px further right, and their text box is
                            // offset by 5 px instead of 6.
                            if (row > 2)
                                GameEngine.menuItems[5].drawFrame(GameEngine.graphics, row == menuIndex ? 28 : 6, 86 - (row - tmp) * 13 + 8, 11 + (row - tmp) * 13, 0, 0, 0);
                            else {
                                GameEngine.menuItems[5].drawFrame(GameEngine.graphics, row == menuIndex ? 27 : 5, 86 - (row - tmp) * 13, 11 + (row - tmp) * 13, 0, 0, 0);
                            }

                            if (row > 2) {
                                GameEngine.drawTextBox(GameEngine.graphics, GameEngine.getString(row + 175), 86 - (row - tmp) * 13 + 8 - 5, 11 + (row - tmp) * 13, 0, 2, row == menuIndex ? 1 : 3);
                            }
                            else
                                GameEngine.drawTextBox(GameEngine.graphics, GameEngine.getString(row + 175), 86 - (row - tmp) * 13 - 6, 11 + (row - tmp) * 13, 0, 2, row == menuIndex ? 1 : 3);
                        }
                    }
                    repaintNeeded = true;

                    // Loading path. The first frame, at loadStep 0, frees slot 8 and the boards
                    // and clears the screen; later frames clear only the area around the bar. A
                    // loadStep of -1 is drawn as 0 of 8. Rows 0 and 2 run the storage step, with
                    // fromStart set only for row 0, and every other row runs the record step.
                    if (exitRequested) {
                        if (loadStep == 0) {
                            if (GameEngine.menuItems[8] != null) {
                                GameEngine.menuItems[8].release();
                                GameEngine.menuItems[8] = null;
                            }
                            accessBoards(false);
                            Archive.Canvas(0, 0, 128, 160);
                        } else {
                            Archive.Canvas(32, 77, 65, 19);
                        }

                        ScreenFlow.drawBackground();
                        prepareScreen(1);
                        int progress = loadStep == -1 ? 0 : loadStep;
                        int steps = 8;
                        int barWidth = 106;
                        GameEngine.drawBar(10, 112, barWidth, progress, steps);
                        GameEngine.stopPlayer();
                        if ((menuIndex == 2) || (menuIndex == 0)) {
                            if (menuIndex == 0)
                                fromStart = true;
                            else
                                fromStart = false;
                            ScreenFlow.runStorageStep(); break;
                        }
                        ScreenFlow.runRecordStep(); break;
                    }

                    // Action 4096 opens the quit dialog with choice 1 preselected; menuIndex 7
                    // matches none of the seven drawn rows, so no row is highlighted behind it.
                    if (GameEngine.handleKeyAction(4096)) {
                        confirmChoice = 1;
                        inputLockB = true;
                        menuIndex = 7;
                    }
                    // After moving, hidden rows are skipped in the direction of travel: action 1
                    // goes backwards, with 0 wrapping to 6 through (0 - 1 + 7) % 7, and action 16
                    // goes forwards. Rows 2 to 4 are never hidden, so both loops end.
                    if (GameEngine.handleKeyAction(17)) {
                        menuIndex = GameEngine.stepWrapped(1, 16, menuIndex, 7, true);

                        if (GameEngine.handleKeyAction(1)) {
                            while (((menuIndex == 1) && ((GameEngine.depth == -1) || ((GameEngine.emptySlot & 0xFFFF) == 65535))) || ((menuIndex == 0) && (GameEngine.depth != -1) && ((GameEngine.emptySlot & 0xFFFF) != 65535)) || (menuIndex == 5) || ((!GameEngine.inMatch) && (menuIndex == 6))) {
                                menuIndex = (--menuIndex + 7) % 7;
                            }
                            break;
                        }
                        if (GameEngine.handleKeyAction(16))
                            while (((menuIndex == 0) && (GameEngine.depth != -1) && ((GameEngine.emptySlot & 0xFFFF) != 65535)) || ((menuIndex == 1) && ((GameEngine.depth == -1) || ((GameEngine.emptySlot & 0xFFFF) == 65535))) || ((!GameEngine.inMatch) && (menuIndex == 6)) || (menuIndex == 5)) {
                                menuIndex = (++menuIndex + 7) % 7;
                            } break;
                    }
                    // Rows 0 and 2 ask for confirmation first when a save exists (depth not -1 and
                    // the low half of emptySlot not all ones), and otherwise start loading at
                    // once. The final else covers row 1, which loads only when depth is not -1.
                    if (GameEngine.handleKeyAction(256)) {
                        if ((menuIndex == 2) || (menuIndex == 0)) {
                            if ((GameEngine.depth != -1) && ((GameEngine.emptySlot & 0xFFFF) != 65535) && (!exitRequested)) {
                                confirmChoice = 1;
                                inputLockA = true;
                            } else {
                                exitRequested = true;
                            }
                        }
                        else if (menuIndex == 4) {
                            // Split the text on "^" and wrap each piece to the line width;
                            // a leading "`" marks a line and is carried to every wrapped line.
                            String text = GameEngine.getString(183);
                            Vector vector = new Vector();
                            String separator = "^";
                            // Each pass takes the text before the first "^" and keeps the
                            // remainder in text, so after the loop text holds the last piece,
                            // which is handled by the copy of the same wrapping code below.
                            for (int pos = text.indexOf(separator); pos >= 0; pos = (text = text.substring(pos + separator.length())).indexOf(separator)) {
                                String line;
                                // "%S0" is replaced by a space followed by the MIDlet-Version
                                // application property.
                                if ((line = text.substring(0, pos)).indexOf("%S0") != -1)
                                    line = GameEngine.replaceTokens(line, "%S0", new StringBuffer().append(" ").append(((MIDlet)GloftRFM3.instance).getAppProperty("MIDlet-Version")).toString());
                                // height2 is the maximum number of characters per line; a line
                                // carrying the "`" marker may be one longer because the marker is
                                // stripped before wrapping and added back to each piece.
                                if (line.length() <= height2 + (line.indexOf("`") != -1 ? 1 : 0)) {
                                    vector.addElement(line);
                                } else {
                                    int quoted;
                                    if ((quoted = line.indexOf("`") != -1 ? 1 : 0) != 0) {
                                        line = line.substring(1);

                                    }

                                    // The search goes back from index height2 to the nearest
                                    // space, cuts there, and sets cut to 0 to end the search. For
                                    // example, with height2 10, "aaaa bbbb cccc" finds the space
                                    // at 9, emits "aaaa bbbb", and leaves "cccc" for the final
                                    // add.
                                    for (int length = line.length(); length > height2; length = line.length()) {
                                        for (int cut = height2; cut > 0; cut--)
                                            if (line.charAt(cut) == ' ') {
                                                vector.addElement(new StringBuffer().append(quoted != 0 ? "`" : "").append(line.substring(0, cut)).toString());

                                                line = line.substring(cut + 1);
                                                cut = 0;
                                            }
                                    }
                                    vector.addElement(new StringBuffer().append(quoted != 0 ? "`" : "").append(line).toString());
                                }
                            }

                            String line = text;
                            if (text.length() <= height2 + (line.indexOf("`") != -1 ? 1 : 0)) {
                                vector.addElement(line);
                            } else {
                                int quoted;
                                if ((quoted = line.indexOf("`") != -1 ? 1 : 0) != 0) {
                                    line = line.substring(1);

                                }

                                for (int length = line.length(); length > height2; length = line.length()) {
                                    for (int cut = height2; cut > 0; cut--)
                                        if (line.charAt(cut) == ' ') {
                                            vector.addElement(new StringBuffer().append(quoted != 0 ? "`" : "").append(line.substring(0, cut)).toString());

                                            line = line.substring(cut + 1);
                                            cut = 0;
                                        }
                                }
                                vector.addElement(new StringBuffer().append(quoted != 0 ? "`" : "").append(line).toString());
                            }

                            // Vector contents are copied into a String array because the text
                            // screen indexes keyNames directly.
                            String[] lines = new String[vector.size()];
                            if (vector.size() > 0) {
                                for (int index = 0; index < vector.size(); index++) {
                                    lines[index] = (String)vector.elementAt(index);
                                }
                            }
                            // Opens text screen 40 at its first line, with textDirty and
                            // needsRedraw set so the first frame paints a page.
                            keyNames = lines;
                            indexT = 0;
                            textDirty = true;
                            needsRedraw = true;
                            ScreenFlow.setScreen(40);
                            GameEngine.passTimer = -65;
                            GameEngine.dribbleTimer = 0;
                        }
                        else if (menuIndex == 6) {
                            // The link opened comes from the URL-OPERATOR application property of
                            // the running MIDlet.
                            Browser.openUrl(((MIDlet)GloftRFM3.instance).getAppProperty("URL-OPERATOR"));

                        } else if (menuIndex == 3) {
                            // Screen 39 is the settings sub-screen; when it is left, menuIndex is
                            // set back to 3 so that this row stays selected.
                            ScreenFlow.setScreen(39);
                        } else if (menuIndex == 7) {
                            confirmChoice = 1;
                            inputLockB = true;
                        } else if (GameEngine.depth != -1) {
                            exitRequested = true;
                        }
                    }break;
                }
                case 34:
                    repaintNeeded = true;
                    ScreenFlow.drawTeamMenu();
                    break;
                case 36:
                    updateSelectScreen();
                    break;
                case 39:
                    // Screen 39 shows only the three value rows, starting at y 52; menuIndex is
                    // kept within 2 to 4 by stepping menuIndex - 2 with a count of 3 and adding 2
                    // back.
                    if (menuIndex < 2)
                        menuIndex = 2;
                    ScreenFlow.setMessage(menuIndex < 2 ? 933 : 870);

                    drawTitledRow(GameEngine.getString(324), GameEngine.getString(difficultyKeys[difficultyLevel]), 14, 52, 90, menuIndex == 2, menuIndex == 2);
                    int stringIdx = 326;

                    drawTitledRow(new StringBuffer().append(GameEngine.getString(stringIdx)).append(" ").toString(), GameEngine.getString(GameEngine.scoreShortsA[GameEngine.scaleIndex]), 14, 67, 90, menuIndex == 3, menuIndex == 3);
                    stringIdx = 842;
                    drawTitledRow(new StringBuffer().append(GameEngine.getString(stringIdx)).append(" ").toString(), GameEngine.getString(13 + optionValue), 14, 82, 90, menuIndex == 4, menuIndex == 4);

                    if ((menuIndex = GameEngine.stepWrapped(1, 16, menuIndex - 2, 3, true) + 2) == 3)
                    {
                        int tmp2 = GameEngine.scaleIndex;
                        GameEngine.setScaleIndex(GameEngine.stepWrapped(64, 4, GameEngine.scaleIndex, 3, true));
                    }
                    else if (menuIndex == 4) {
                        int tmp = optionValue;
                        optionValue = GameEngine.stepWrapped(64, 4, optionValue, 2, true);
                    } else if (((menuIndex == 2) && (GameEngine.isKeyHeld(68)))) {
                        // Here sound is toggled first and the level then follows it, with 0 for on
                        // and 3 for off, the same mapping the options screen uses.
                        GameEngine.audioEnabled = !GameEngine.audioEnabled;
                        difficultyLevel = GameEngine.audioEnabled ? 0 : 3;

                        try {
                            if (GameEngine.audioEnabled)
                                GameEngine.playTrack(8);
                            else if ((GameEngine.currentTrack >= 0) && (GameEngine.player.getState() == 400))
                                GameEngine.stopPlayer();
                        }
                        catch (Exception e) {
                        }
                    }
                    if (GameEngine.handleKeyAction(4096)) {
                        ScreenFlow.setScreen(32);
                        menuIndex = 3;
                    }
                    break;
                case 40:
                    // Screen 40 pages through keyNames, drawing lines from indexT onwards for up
                    // to linesPerPage lines, 9 px apart from y 31, centred at x 64.
                    if (needsRedraw) {
                        GameEngine.drawPanel(4, 23, 147, 2);
                        if (textDirty) {
                            int row = 0;

                            Archive.Canvas(0, 28, 128, 113);
                            GameEngine.drawPanel(4, 23, 147, 2);
                            for (int i = indexT; (i < indexT + linesPerPage) && (i < keyNames.length); i++) {
                                // Balances the "`" markers so that every line either starts and
                                // ends with one or has neither, since wrapping can leave the
                                // marker at only one end.
                                if ((keyNames[i].startsWith("`")) && (!keyNames[i].endsWith("`"))) {
                                    keyNames[i] = new StringBuffer().append(keyNames[i]).append("`").toString();

                                } else if ((!keyNames[i].startsWith("`")) && (keyNames[i].endsWith("`"))) {
                                    keyNames[i] = new StringBuffer().append("`").append(keyNames[i]).toString();
                                }

                                GameEngine.drawTextBox(GameEngine.graphics, keyNames[i], 64, 31 + row++ * 9, 0, 2, 0);
                            }
                        }
                        repaintNeeded = true;
                    }
                    drawHighlightBox(61, 81, 53, 0);
                    // Action 16 moves to the next page and wraps to 0 at the end; action 1 moves
                    // back and wraps to the tail. For example, with 20 lines and 8 per page,
                    // indexT goes 0, 8, 16, 0, and going back from 0 gives 12.
                    if (GameEngine.handleKeyAction(16)) {
                        if (indexT + linesPerPage < keyNames.length)
                            indexT += linesPerPage; else
                            indexT = 0;
                        textDirty = true;
                        needsRedraw = true;
                    }
                    else if (GameEngine.handleKeyAction(1)) {
                        if (indexT - linesPerPage < 0)
                            indexT = keyNames.length - linesPerPage; else
                            indexT -= linesPerPage;
                        textDirty = true;
                        needsRedraw = true;
                    }
                    if (GameEngine.handleKeyAction(4096))
                        ScreenFlow.setScreen(32);
                    // menuIndex is held at 4 so the main menu reopens with the text row selected.
                    menuIndex = 4;
              break;
                case 48:
                    ScreenFlow.setScreen(34);
                    break;
                case 43:
                    try {
                        refreshBackdrop();
                    } catch (Exception ignored) {
                    }
                    // Screen 43 loads over several frames. Step 0 allocates the temp arrays, and
                    // steps 1 to 8 each build ranks for index step - 1. Step 4 also builds indices
                    // 5 to 7, and the switch on the pre-increment value adds work at steps 5 to 9.
                    // At step 9 no ranks are built; records are loaded and control moves to screen
                    // 67.
                    if (loadStep == 0) {
                        ScreenFlow.allocTempArrays();

                        loadStep += 1;
                    }
                    if (loadStep > 0) {
                        prepareScreen(1);
                        GameEngine.drawBar(10, 112, 106, loadStep, 8);
                        if (loadStep <= 8) {
                            ScreenFlow.buildPlayerRanks(loadStep - 1);
                        }
                        if (loadStep == 4) {
                            ScreenFlow.buildPlayerRanks(5);

                            ScreenFlow.buildPlayerRanks(6);

                            ScreenFlow.buildPlayerRanks(7);
                        }
                        switch (loadStep++) {
                        case 1:
                            Archive.Canvas(0, 0, 128, 160);
                            break;
                        case 9:
                            GameEngine.accessRecords(true, 2);
                            GameEngine.syncRecord(true);
                            ScreenFlow.setScreen(67);
                            break;

                        case 5:
                            GameEngine.ensureSlot(7);
                            // gameModel is created over slot 7 here; the teardown path detaches it
                            // before releasing that slot.
                            GameEngine.gameModel = new Sprite(GameEngine.menuItems[7]);
                            GameEngine.gameModel.setAnimation(3);

                            GameEngine.gameModel.setPosition(0, 0);

                            GameEngine.cached = false;
                            ScreenFlow.computeRanks();
                            ScreenFlow.computeRanksPerTeam();
                            break;
                        case 6:
                            // formBand is clamped to 1 through 5, treating 0 or below as 1.
                            // skillBand maps only 0 to 1 and caps at 5.
                            if ((GameEngine.formBand = MatchScreen.computeFormBand(GameEngine.emptySlot)) <= 0)
                                GameEngine.formBand = 1;
                            else if (GameEngine.formBand > 5)
                                GameEngine.formBand = 5;
                            GameEngine.playerGrade = MatchScreen.computePlayerGrade(GameEngine.emptySlot);
                            if ((GameEngine.skillBand = MatchScreen.computeSkillBand(GameEngine.emptySlot)) == 0)
                                GameEngine.skillBand = 1;
                            else if (GameEngine.skillBand > 5)
                                GameEngine.skillBand = 5;
                            break;
                        case 7:
                            GameEngine.scrollRow = 0;
                            GameEngine.scrollCol = 0;
                            ScreenFlow.refreshFlags();
                            break;
                        case 8:
                            ScreenFlow.clearTempArrays();
                        }
                    }
                  }
                break;
            case 64:
                ScreenFlow.drawCardScreens();

                break;
            }

            // lastKey comes from ScreenFlow.floorLog2Shifted on baseKey, with a shift of 16, 8 or
            // 5 chosen by the range baseKey falls in; together with actionKey it selects the help
            // text and the slot cell.
            if (baseKey >> 16 > 0) {
                lastKey = ScreenFlow.floorLog2Shifted(baseKey, 16);
            }
            else if (baseKey >> 8 > 0) {
                lastKey = ScreenFlow.floorLog2Shifted(baseKey, 8);
            } else {
                lastKey = ScreenFlow.floorLog2Shifted(baseKey, 5);
            }
            if (!flagJ2)
                drawBackground = true;
            else {
                drawBackground = false;
            }
            // flagX3 becomes true only at the end of a call, so the first call after it is cleared
            // draws no help text or slot cell.
            if ((currentKey != 139) && (32 != currentKey) && (flagX3)) {
                ScreenFlow.drawHelpText(lastKey, actionKey);
            }

            if ((flagX3) && (GameEngine.menuItems[2] != null)) {
                ScreenFlow.drawSlotCell(lastKey, actionKey);
            }

            // Screen 32 and groups 256, 512 and 8388608 do not force a repaint here; screen 32,
            // for one, sets repaintNeeded itself when it draws.
            if ((32 != currentKey) && ((currentKey & 0xFFFFFFE0) != 256) && ((currentKey & 0xFFFFFFE0) != 512) && ((currentKey & 0xFFFFFFE0) != 8388608)) {
                repaintNeeded = true;
            }

            // skipNextUpdate leaves the dirty flag untouched for exactly one frame.
            if (skipNextUpdate) {
                skipNextUpdate = false;

            }
            else
            {
                // dirty ends up true only if this frame requested a repaint or
                // GameEngine.needsRepaint reports one; otherwise the previous frame's value is
                // cleared.
                if (GameEngine.dirty)
                    GameEngine.dirty = false;
                if (repaintNeeded) {
                    GameEngine.dirty = true;
                    repaintNeeded = false;
                }

                if (GameEngine.needsRepaint())
                    GameEngine.dirty = true;

            }

        }
        catch (Exception ignored)
        {
        }

        // The cursor overlay runs after the try, so it still draws when a handler threw, but only
        // while the scripted sequence is active and in range.
        if ((!flagJ2) && (bookmarkIndex < menuLayout.length) && (bookmarkIndex >= 0) && (highlightEnabled)) {
            if (cursorMoveDelay > 0) {
                cursorMoveDelay -= 1; } else {
                // The cursor bobs between y 135 and 139 as introTimer advances.
                int cursorY = introTimer % 5 + 135;
                if (bookmarkIndex == 12) {
                    GameEngine.menuItems[5].drawFrame(GameEngine.graphics, 47, 40, introTimer % 5 + 20, 0, 0, 0);
                }
                int cursorX;
                if (menuLayout[bookmarkIndex] == -1) {
                    cursorX = 115;
                } else if (menuLayout[bookmarkIndex] == -2) {
                    cursorX = 10;
                } else { if ((menuLayout[bookmarkIndex] >= 0) && (currentKey == 134) && (bookmarkIndex != 13)) {
                        int tmp3 = bookmarkIndex;
                        cursorAnimation.setPosition(menuX - 15, bannerY);

                        cursorAnimation.draw(GameEngine.graphics);
                        Sprite sprite;
                        (sprite = cursorAnimation).nextFrame();
                        if (sprite.animationDone) {
                            sprite.setAnimation(0);
                        }
                    }
                    flagX3 = true;
                    return;
                }
                // At step 1 the cursor moves 2 px left and 10 px up, and a 12 by 18 filled panel
                // is painted behind it first.
                if (bookmarkIndex == 1) {
                    cursorX -= 2;
                    cursorY -= 10;
                    Archive.Canvas(cursorX, cursorY - 1, 12, 18);
                    GameEngine.graphics.setColor(-1118486);
                    GameEngine.drawFilledPanel(cursorX, cursorY - 1, 12, 18, -1118486);
                }

                GameEngine.menuItems[5].drawFrame(GameEngine.graphics, 47, cursorX, cursorY, 0, 0, 0);
            }
        }
        // Marks that one full frame has run, which enables the help text and slot cell from the
        // next call on.
        flagX3 = true;
    }

    public static final short[][] codeSets;
    /**
     * Screen code: the bits above the low five give the group that is dispatched on, and the low
     * five bits pick the screen within that group.
     */
    public static int currentKey;
    static int bestSlot;
    /**
     * Selected row on the current screen; it is compared with dragOffset to find which row bands
     * need clearing.
     */
    static int menuIndex;
    static int dragOffset;
    static int flashTimer;
    public static int cursorRow2;
    public static int cursorCol2;
    public static boolean exitRequested;
    public static boolean repaintNeeded;
    /**
     * Wrapped lines of the text screen, built from string 183 and paged by indexT.
     */
    private static String[] keyNames;
    private static boolean textDirty;
    private static int indexT;
    private static int linesPerPage;
    /**
     * Maximum number of characters per wrapped line of the text screen.
     */
    private static int height2;
    public static int optionValue;
    public static int selectedIndex2;
    public static int itemId;
    public static boolean exitRequested2;
    public static boolean menuReady;
    public static boolean fromStart;
    /**
     * Step counter shared by the teardown stages, the main-menu loading bar and the screen-43
     * loading sequence; each user resets it to 0 before starting.
     */
    public static int loadStep;
    public static boolean fadeOut;
    public static int columnCount;
    public static int lives;
    public static int coins;
    public static boolean showHelp;
    /**
     * inputLockA, inputLockB and inputLockC mark which confirm dialog is open; they are checked in
     * that order, and each open dialog ends the frame's menu handling.
     */
    public static boolean inputLockA;
    public static boolean inputLockB;
    public static boolean inputLockC;
    public static boolean paused2;
    public static boolean inGame;
    public static boolean roundActive;
    /**
     * Preselected or answered dialog choice: 0 confirms, and other values usually close the
     * dialog.
     */
    public static int confirmChoice;
    public static boolean isPaused;
    public static int bookmarkIndex;
    public static boolean dirty2;
    /**
     * Scripted steps for bookmarkIndex: 0 or more is a menu row to confirm, and -1, -2 and -3 are
     * special key actions.
     */
    public static byte[] menuLayout;
    public static boolean highlightEnabled;
    public static Sprite cursorAnimation;
    /**
     * Frames to hide the cursor after a step forward; positive values count down by one per frame.
     */
    private static byte cursorMoveDelay;
    public static boolean busy3;
    public static int menuX;
    public static int bannerY;
    public static int itemIndex;
    /**
     * Stage of the inputLockA dialog: 0 for the question, nonzero once the first row was
     * confirmed.
     */
    private static int confirmStep;
    /**
     * String ids indexed by difficultyLevel, used to show the value of the sound row.
     */
    private static int[] difficultyKeys;
    /**
     * Set to 0 when sound is on and to 3 when it is off by the toggles in this method.
     */
    public static int difficultyLevel;
    /**
     * lastDifficulty, lastOption and lastLanguage hold the values from the last draw, so that only
     * changes trigger clears.
     */
    private static int lastDifficulty;
    private static int lastOption;
    private static int lastLanguage;
    private static boolean pendingRedraw;
    public static int countQ;
    /**
     * Only bit value 8 is used here, as a one-shot full-screen clear request.
     */
    public static byte dirtyFlags;
    public static boolean flagJ2;
    private static boolean drawBackground;
    static boolean flagN2;
    static int frameTicks;
    static int lastTicks;
    public static boolean needsRedraw;
    public static int dataDirty;
    public static int axA;
    /**
     * Emptied at the last teardown stage.
     */
    public static Hashtable cacheTable;
    public static boolean skipNextUpdate;
    public static int confirmFlag2;

    /**
     * False until the first frame completes; it gates the help text and slot-cell drawing.
     */
    public static boolean flagX3;
    public static int animFrame3;
    }
