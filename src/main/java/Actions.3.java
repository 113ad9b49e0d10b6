/**
 * Drives a set of menu screens through static state shared on GameEngine and the inherited
 * GameState fields. scrollMenu draws either a board or a card page, then moves the shared
 * pendingAction offset in steps of nine. findMatchingIndex reads that same offset to decide which
 * columns of its eight bit rows it checks. drawTeamSlots lists result entries from bufA, starting
 * at the scroll position cursorPos. update is called repeatedly and handles saving, the blocking
 * prompts, the cursor slide between menu cells, drawing and the key input that switches screens.
 */
public final class Actions extends GameState {

    /**
     * The board is drawn for mode 2 or 3 with at least three rows, or for stage 5 in mode 3; in
     * every other case the card page is drawn. Mode 2 with count 3 rebuilds the permutation before
     * the board is drawn.
     */
    public static void scrollMenu() {
        int cardTotal = GameEngine.cardTotal;
        if ((GameEngine.rowCount >= 3 && (GameEngine.mode == 2 || GameEngine.mode == 3)) || (GameEngine.stageLevel == 5 && GameEngine.mode == 3)) {
            if (GameEngine.count == 3 && GameEngine.mode == 2) {
                GameEngine.initPermutation();
            }
            setFlags(1, true);
            GameEngine.drawBoard(true, GameEngine.cardIds, GameEngine.rowCount);
        } else {
            lastMode = GameEngine.mode;
            setFlags(1, true);
            GameEngine.drawCardPage(GameEngine.mode, true, 21);
        }
        // In mode 3 below stage 5 with fewer than three rows and marketCount not equal to 2, no
        // paging happens. The offset is reset to 0 and replayCount is driven by handleInput with
        // key codes 64 and 4 and the value 8.
        if (GameEngine.marketCount != 2 && GameEngine.rowCount < 3 && GameEngine.mode == 3 && GameEngine.stageLevel < 5) {
            GameEngine.pendingAction = 0;
            GameEngine.replayCount = GameEngine.handleInput(64, 4, GameEngine.replayCount, 8, false);
            return;
        }
        // Page up / page down in steps of 9 entries
        if (GameEngine.handleKeyAction(1)) {
            // Paging back clamps at zero: an offset of 5 minus 9 gives -4, which is set to 0.
            if ((GameEngine.pendingAction -= 9) <= 0) {
                GameEngine.pendingAction = 0;
                return;
            }
        } else if (GameEngine.handleKeyAction(16) && (GameEngine.pendingAction += 9) >= cardTotal) {
            GameEngine.pendingAction -= 9;
        }
    }

    /**
     * A cell matches when its row number times four plus its stored value equals selectedIndex;
     * for example, row 2 with a stored value of 1 matches index 9. Values are read starting at
     * pendingAction, so the page offset shifts which entries are compared. The first matching row
     * is returned, and 0 is returned when nothing matches, which looks the same as a match in row
     * 0.
     */
    public static int findMatchingIndex() {
        for (int i = 0; i < 8; i++) {
            byte[] row = GameState.readBits(4, i);
            for (int j = 0; j < 4; j++) {
                if ((i << 2) + row[j + GameEngine.pendingAction] == GameEngine.selectedIndex) {
                    return i;
                }
            }
        }
        return 0;
    }

    /**
     * Each bufA entry holds four ints: two card indices in the low six bits, then the two scores.
     * Up to eight entries from cursorPos are visited, and each one is drawn as a line.
     */
    protected static void drawTeamSlots() {
        GameEngine.drawTextBox(GameEngine.graphics, GameEngine.getString(240), 64, 30, 0, 18, 1);
        GameEngine.getString(627);
        // Count the filled result entries (4 values per entry, -1 marks the end)
        GameEngine.tackleTimer = 0;
        while (GameEngine.tackleTimer < (GameEngine.cardTotal >> 1) && GameEngine.bufA[GameEngine.tackleTimer << 2] != -1) {
            GameEngine.tackleTimer++;
        }
        // shotTimer serves as the y coordinate. It starts at 30 and gains 10 before each entry, so
        // the first entry gets y 40; a line is only drawn when y lies between 72 and 179.
        GameEngine.shotTimer = 30;
        for (int slot = GameState.cursorPos; slot < GameEngine.tackleTimer && slot < GameState.cursorPos + 8; slot++) {
            GameEngine.shotTimer += 10;
            if (GameEngine.shotTimer > 71 && GameEngine.shotTimer < 180) {
                // The left name gets style 1 when the left score is higher. The right name gets
                // style 1 only when the right score is strictly higher, so in a draw neither name
                // is highlighted.
                boolean isTaller = GameEngine.bufA[(slot << 2) + 2] > GameEngine.bufA[(slot << 2) + 3];
                boolean isEqual = GameEngine.bufA[(slot << 2) + 2] == GameEngine.bufA[(slot << 2) + 3];
                // The selected team blinks
                if (((GameEngine.bufA[slot << 2] & 0x3F) != GameEngine.selectedIndex) || (GameEngine.introTimer % 10 < 5)) {
                    GameEngine.drawGlyphRun(GameEngine.graphics, GameEngine.cardIds[(GameEngine.bufA[slot << 2] & 0x3F)], 18, GameEngine.shotTimer + 1);
                    GameEngine.drawFocusBox(GameEngine.graphics, 18, GameEngine.shotTimer + 1);
                }
                GameEngine.drawTextBox(GameEngine.graphics, GameEngine.getTextAt(GameEngine.cardIds[(GameEngine.bufA[slot << 2] & 0x3F)]), 29, GameEngine.shotTimer + 1, 0, 1, isTaller ? 1 : 0);
                if (((GameEngine.bufA[(slot << 2) + 1] & 0x3F) != GameEngine.selectedIndex) || (GameEngine.introTimer % 10 < 5)) {
                    GameEngine.drawGlyphRun(GameEngine.graphics, GameEngine.cardIds[(GameEngine.bufA[(slot << 2) + 1] & 0x3F)], 95, GameEngine.shotTimer + 1);
                    GameEngine.drawFocusBox(GameEngine.graphics, 95, GameEngine.shotTimer + 1);
                }
                GameEngine.drawTextBox(GameEngine.graphics, GameEngine.getTextAt(GameEngine.cardIds[(GameEngine.bufA[(slot << 2) + 1] & 0x3F)]), 99, GameEngine.shotTimer + 1, 0, 4, ((isTaller == false && isEqual == false) ? 1 : 0));
                GameEngine.drawTextBox(GameEngine.graphics, GameEngine.bufA[(slot << 2) + 2] + " : " + GameEngine.bufA[(slot << 2) + 3], 65, GameEngine.shotTimer + 1, 0, 2, 0);
            }
        }
        // The scroll position is recomputed from the entry count with a window of eight lines, so
        // the next draw starts from the adjusted cursorPos.
        GameState.cursorPos = GameEngine.findScrollStop(GameState.cursorPos, GameEngine.tackleTimer, 0, 8);
        int defenderCount = GameEngine.tackleTimer;
    }

    public static void update() {
        try {
            // saveRequested is raised on the last level, or on level 12 in the endgame. The save
            // itself runs only after levelIndex has moved on to levels.length, or to 13 in the
            // endgame. Clearing the flag afterwards makes syncRecord run once per pass. Any
            // exception is only printed, so the menu keeps working.
            if ((levelIndex == levels.length - 1) || (levelIndex == 12 && endgame)) {
                saveRequested = true;
            }
            if (saveRequested && ((levelIndex == levels.length) || (levelIndex == 13 && endgame))) {
                GameEngine.syncRecord(true);
                saveRequested = false;
            }
        } catch (Exception e) {
            System.out.println("Error when save team");
        }
        int value;
        // A blocking screen is shown while paused, before the first level (-1), or at level 13 in
        // the endgame. menuTimer resets menuMode to 0 only once per entry.
        if (paused || (levelIndex == -1) || ((levelIndex == 13) && endgame)) {
            if (menuTimer == 0) {
                menuMode = 0;
                menuTimer++;
            }
            // String 1073 is used before the first level and 1074 after it.
            value = 1073;
            if (levelIndex != -1) {
                value = 1074;
            }
            showButton(value, -10, -1, 2);
            showMenu = true;
            // On key 256, menuMode 1 jumps straight past all levels and saves. Any other menuMode
            // advances one level and starts a sprite from menuItems[5].
            if (GameEngine.handleKeyAction(256)) {
                menuTimer = 0;
                if (menuMode == 1) {
                    levelIndex = levels.length;
                    GameEngine.syncRecord(true);
                } else {
                    levelIndex++;
                    activeSprite = new Sprite(GameEngine.menuItems[5]);
                    activeSprite.play(0);
                }
                paused = false;
                dirtyFlags |= 8;
            }
        } else if (confirmPending) {
            showHint(236, -1, 2);
            if (GameEngine.handleKeyAction(256)) {
                GameEngine.passTimer = 0;
                GameEngine.moneyChanged = true;
                // cursorPos counts from 1, so the key arrays are indexed with cursorPos - 1.
                if (menuMode == 1) {
                    confirmPending = false;
                    replayFlag = false;
                    firstPlay = true;
                    portraitKey = portraitKeys[cursorPos - 1];
                    nameKey = nameKeys[cursorPos - 1];
                } else {
                    GameEngine.stopPlayer();
                    // busy without vibrationOn leads to screen 256, vibrationOn leads to
                    // finishTurn, and anything else leads to screen 136. The same three-way choice
                    // is repeated for cell 1 and for key 8192.
                    if (GameEngine.busy && !GameEngine.vibrationOn) {
                        ScreenFlow.setScreen(256);
                    } else if (GameEngine.vibrationOn) {
                        finishTurn();
                    } else {
                        ScreenFlow.setScreen(136);
                    }
                }
            }
        } else if (quitPending) {
            showButton(238, -10, -1, 2);
            if (GameEngine.handleKeyAction(256)) {
                GameEngine.passTimer = 0;
                GameEngine.moneyChanged = true;
                // In menuMode 0, confirming the quit prompt sets the reload flags; in any other
                // mode it only closes the prompt and sets bit 8 of dirtyFlags.
                if (menuMode == 0) {
                    teamDirty = false;
                    reloadPending = true;
                    reloadNow = true;
                } else {
                    quitPending = false;
                    dirtyFlags |= 8;
                }
            }
        } else if (resetPending) {
            showHint(9999, 1, 1);
            if (GameEngine.handleKeyAction(256)) {
                resetPending = false;
                ScreenFlow.setScreen(0);
            }
        } else {
            // A prevPos of 0 means it is unset. It is seeded with cursorPos so the first slide
            // starts from the current cell.
            if (prevPos == 0) {
                prevPos = cursorPos;
            }
            int old = prevPos;
            int target = cursorPos;
            // Cells 1 to 8 keep x,y pairs in cellCoords at index (pos-1)*2. Position 9 has no
            // entry there, so it is never animated.
            if (cursorPos <= 8) {
                if (moving) {
                    // Slide the cursor halfway towards the new cell on each step
                    cursorX += (cellCoords[(cursorPos - 1) << 1] - cellCoords[(old - 1) << 1]) >> 1;
                    cursorY += (cellCoords[((cursorPos - 1) << 1) + 1] - cellCoords[((old - 1) << 1) + 1]) >> 1;
                    moveStep++;
                    if (moveStep == 2) {
                        moving = false;
                    }
                } else {
                    portraitKey = portraitKeys[cursorPos - 1];
                    nameKey = nameKeys[cursorPos - 1];
                    moveStep = 0;
                    cursorX = cellCoords[(cursorPos - 1) << 1];
                    cursorY = cellCoords[((cursorPos - 1) << 1) + 1];
                    // After a cell change the previous cell is reloaded on up to four more calls,
                    // while retryCount runs from 0 to 3; after that, lastPos catches up.
                    if (lastPos != cursorPos) {
                        if (retryCount <= 3) {
                            loadCell(lastPos);
                            retryCount++;
                        } else {
                            lastPos = cursorPos;
                            retryCount = 0;
                        }
                    }
                    loadCell(cursorPos);
                }
            }
            // The old and new 20x18 cursor areas are cleared when the cursor moved, and always at
            // positions 8 and 9. When bit 2 of dirtyFlags is set by input, the bottom strip from y
            // 121 to 151 is also cleared and the cell at prevPos is reloaded.
            if (cursorX != drawnX || cursorY != drawnY || cursorPos == 9 || cursorPos == 8) {
                Archive.fillRect(cursorX, cursorY, 20, 18);
                Archive.fillRect(drawnX, drawnY, 20, 18);
                if ((dirtyFlags & 2) != 0) {
                    dirtyFlags &= ~2;
                    Archive.fillRect(0, 121, 128, 31);
                    loadCell(prevPos);
                }
                drawnX = (short) cursorX;
                drawnY = (short) cursorY;
            }
            if (screenId == 134) {
                GameEngine.menuItems[7].draw(GameEngine.graphics, 0, 0, 0, 0, 0, 0);
            }
            // A pendingId of -1 means no model is shown. Once the model is ready, its current
            // action is set again, but only for actions 0, 7, 4 and 5.
            if (pendingId != -1) {
                GameEngine.gameModel.draw(GameEngine.graphics);
                GameEngine.gameModel.update();
                if (GameEngine.gameModel.ready) {
                    if (GameEngine.gameModel.action == 0) {
                        GameEngine.gameModel.setAction(0);
                    } else if (GameEngine.gameModel.action == 7) {
                        GameEngine.gameModel.setAction(7);
                    } else if (GameEngine.gameModel.action == 4) {
                        GameEngine.gameModel.setAction(4);
                    } else if (GameEngine.gameModel.action == 5) {
                        GameEngine.gameModel.setAction(5);
                    }
                }
            }
            GameEngine.drawGlyphRun(GameEngine.graphics, GameEngine.emptySlot, 42, 14);
            GameEngine.drawSmallPanel(0, 122, 57);
            int index = 123;
            GameEngine.drawHeaderBar(index, 57);
            if (!quitPending && cursorPos <= 8) {
                GameEngine.menuItems[2].draw(GameEngine.graphics, 2, cursorX, cursorY, 0, 0, 0);
            }
            if (GameEngine.altScoring) {
                GameEngine.drawTextBox(GameEngine.graphics, GameEngine.vibrationOn ? GameEngine.getString(231) : GameEngine.getString(232), 2, 40, 0, 1, 2);
                GameEngine.drawTextBox(GameEngine.graphics, GameEngine.difficulty == 3 ? GameEngine.getString(233) : GameEngine.difficulty == 2 ? GameEngine.getString(234) : GameEngine.getString(235), 120, 40, 0, 1, 1);
            }
            // The info panel is skipped while a quit or reset prompt is open, unless
            // GameEngine.dirty forces it.
            if ((quitPending == false && resetPending == false) || GameEngine.dirty) {
                nameKey = nameKeys[cursorPos - 1];
                Archive.fillRect(1, 123, 59, 7);
                GameEngine.drawFilledPanel(1, 123, 49, 7, -1118486);
                GameEngine.drawFilledPanel(1, 123, 59, 10, -1118486);
                GameEngine.drawTextBox(GameEngine.graphics, GameEngine.getString(portraitKey), 3, 123, 0, 1, 2);
                short descKey;
                // While levels remain, the text comes from trackIds[cursorPos]. Cell 1 instead
                // takes trackIds[0] when swapped and trackIds[1] otherwise. Once every level is
                // done, the name text is shown.
                if (levelIndex < levels.length) {
                    descKey = trackIds[cursorPos];
                    if (cursorPos == 1 && swapped) {
                        descKey = trackIds[0];
                    } else if (cursorPos == 1 && !swapped) {
                        descKey = trackIds[1];
                    }
                    GameEngine.drawWrappedText(GameEngine.getString(descKey), 3, 128, 131, 7, 3, 1);
                } else {
                    GameEngine.drawWrappedText(GameEngine.getString(nameKey), 3, 128, 131, 7, 3, 1);
                }
            }
            GameEngine.drawFilledPanel(0, 0, 128, 12, 4079167);
            GameEngine.drawTextBox(GameEngine.graphics, GameEngine.getShortName(GameEngine.emptySlot), 24, 3, 0, 4, 3);
            // The latest key is recorded first, so the key sequence checks below also see this
            // call's input.
            GameEngine.recordKey();
            // Hidden key sequences unlock the debug header and its options
            if (!GameEngine.showHeader && GameEngine.matchKeySequence(GameEngine.formationWeights)) {
                GameEngine.showHeader = true;
            }
            GameEngine.drawBanner();
            if (GameEngine.showHeader) {
                // While the header is shown, further sequences do one of four things: flip
                // vibrationOn and altScoring together, hide the header and reset both, add 10000
                // credits, or add 200 to bonusAmount.
                if (GameEngine.matchKeySequence(GameEngine.foulWeights)) {
                    GameEngine.vibrationOn = !GameEngine.vibrationOn;
                    GameEngine.altScoring = !GameEngine.altScoring;
                }
                if (GameEngine.showHeader && GameEngine.matchKeySequence(GameEngine.positionWeights)) {
                    GameEngine.showHeader = false;
                    dirtyFlags |= 8;
                    GameEngine.vibrationOn = false;
                    GameEngine.altScoring = false;
                }
                if (GameEngine.showHeader && GameEngine.matchKeySequence(GameEngine.dribbleWeights)) {
                    GameEngine.credits += 10000;
                    dirtyFlags |= 8;
                }
                if (GameEngine.showHeader && GameEngine.matchKeySequence(GameEngine.saveWeights)) {
                    bonusAmount += 200;
                    dirtyFlags |= 8;
                }
            }
            if (levelIndex >= levels.length) {
                ScreenFlow.setMessage(867);
            }
            // Input is ignored while the cursor slides, except at positions 8 and 9, which never
            // animate.
            if (!moving || cursorPos >= 8) {
                setInputMode(cursorPos);
                // The value 85 is the union of the key codes 1, 4, 16 and 64 that are tested
                // below.
                if (GameEngine.handleKeyAction(85)) {
                    dirtyFlags |= 2;
                    // Cells form a grid of two columns; moveIndex walks it
                    if (GameEngine.handleKeyAction(1)) {
                        prevPos = cursorPos;
                        // Indices 0 and 1 form the top row and stay where they are; any other
                        // index moves up one row, for example from 5 to 3.
                        if (moveIndex == 0 || moveIndex == 1) {
                        } else {
                            moveIndex -= 2;
                        }
                        cursorPos = moveTargets[moveIndex];
                        moving = true;
                        moveStep = 0;
                    } else if (GameEngine.handleKeyAction(16)) {
                        prevPos = cursorPos;
                        // Indices 6 and 7 form the bottom row and stay where they are; any other
                        // index moves down one row.
                        if (moveIndex == 6 || moveIndex == 7) {
                        } else {
                            moveIndex += 2;
                        }
                        cursorPos = moveTargets[moveIndex];
                        moving = true;
                        moveStep = 0;
                    } else if (GameEngine.handleKeyAction(64)) {
                        prevPos = cursorPos;
                        moving = true;
                        moveStep = 0;
                        // Key 64 moves only from an odd index to the even index beside it. moving
                        // is still set when nothing changes, and the slide then covers zero
                        // distance.
                        if (moveIndex % 2 == 1) {
                            moveIndex--;
                            cursorPos = moveTargets[moveIndex];
                        }
                    } else if (GameEngine.handleKeyAction(4)) {
                        prevPos = cursorPos;
                        moving = true;
                        moveStep = 0;
                        // Key 4 moves only from an even index to the odd index beside it.
                        if (moveIndex % 2 == 0) {
                            moveIndex++;
                            cursorPos = moveTargets[moveIndex];
                        }
                    }
                    // A moveTargets entry of 0 names no cell, so the cursor falls back to prevPos.
                    if (cursorPos == 0) {
                        cursorPos = prevPos;
                    }
                    setInputMode(cursorPos);
                } else if (GameEngine.handleKeyAction(256)) {
                    dirtyFlags |= 2;
                    // Key 256 opens the screen for the cell under the cursor. Cell 9 instead opens
                    // the quit prompt with menuMode 1.
                    switch (cursorPos) {
                        case 1:
                            if (GameEngine.busy && !GameEngine.vibrationOn) {
                                ScreenFlow.setScreen(256);
                            } else {
                                replayFlag = false;
                                // replayFlag is set on level 1, or when key 256 is reported again
                                // and firstPlay is false.
                                if (levelIndex == 1) {
                                    replayFlag = true;
                                }
                                if (GameEngine.handleKeyAction(256) && firstPlay == false) {
                                    replayFlag = true;
                                }
                                if (!GameEngine.busy || GameEngine.vibrationOn) {
                                    if (GameEngine.vibrationOn) {
                                        finishTurn();
                                    } else {
                                        ScreenFlow.setScreen(136);
                                    }
                                }
                            }
                            break;
                        case 2:
                            ScreenFlow.setScreen(1030);
                            break;
                        case 3:
                            ScreenFlow.setScreen(512);
                            break;
                        case 4:
                            ScreenFlow.setScreen(1037);
                            break;
                        case 5:
                            ScreenFlow.setScreen(8192);
                            break;
                        case 6:
                            // Before screen 2055 opens, cell 6 presses menu item 3 or 2 according
                            // to the active menu mode, or clears the stats when neither mode is
                            // set, and then calls findTileIndex with 32.
                            if (GameEngine.menuModeThree) {
                                GameEngine.pressMenuItem(false, 3);
                            } else if (GameEngine.menuModeTwo) {
                                GameEngine.pressMenuItem(false, 2);
                            } else {
                                GameEngine.clearStats();
                            }
                            GameEngine.findTileIndex(32, GameEngine.cardIds);
                            ScreenFlow.setScreen(2055);
                            break;
                        case 7:
                            ScreenFlow.setScreen(16384);
                            break;
                        case 8:
                            ScreenFlow.setScreen(67108869);
                            break;
                        case 9:
                            menuMode = 1;
                            GameEngine.dirty = false;
                            quitPending = true;
                            break;
                    }
                } else if (GameEngine.handleKeyAction(8192)) {
                    if (GameEngine.busy && !GameEngine.vibrationOn) {
                        ScreenFlow.setScreen(256);
                    } else {
                        replayFlag = false;
                        if (GameEngine.handleKeyAction(256) && firstPlay == false) {
                            replayFlag = true;
                        }
                        if (!GameEngine.busy || GameEngine.vibrationOn) {
                            if (GameEngine.vibrationOn) {
                                finishTurn();
                            } else {
                                ScreenFlow.setScreen(136);
                            }
                        }
                    }
                } else if (GameEngine.handleKeyAction(4096)) {
                    // Key 4096 resets Archive and stops the slide. After all levels are done, it
                    // also opens the quit prompt.
                    Archive.reset();
                    if (levelIndex >= levels.length) {
                        quitPending = true;
                    }
                    moving = false;
                }
                // Any of the direction keys also closes the confirm prompt and refreshes the
                // portrait and name keys for the new cell.
                if (GameEngine.handleKeyAction(85)) {
                    GameEngine.passTimer = 0;
                    GameEngine.moneyChanged = true;
                    confirmPending = false;
                    portraitKey = portraitKeys[cursorPos - 1];
                    nameKey = nameKeys[cursorPos - 1];
                }
            }
        }
    }
}
