/**
 * Static helpers that run one turn and round of a match and the menu drawn between them, with all
 * shared state held in static fields of GameEngine and GameState rather than passed between calls.
 * finishTurn closes a turn: it marks the day slot, then either resolves the round at once in
 * auto-play or prepares per-mode state through prepareTurnState. resolveRound scores the pairing,
 * updates the tally tables, goal queues and morale, and runs the per-mode follow-up, which can
 * reach computeCellPairs and buildCellLayout. resolveRound and computeCellPairs both copy bufA
 * into bufB and copy it back at the end, so whatever they write to bufA in between is discarded.
 * updateListWindow, tickTimer and updateMenu keep the record list, the calendar and the two-level
 * menu up to date.
 */
public final class Actions extends GameState {

    /** Resets the per-match pending-action fields after an action resolves. */
    private static void resetTurnState() {
        GameEngine.flagS2 = false;
        // The chained assignment clears both fields, so no focus or pending action survives into
        // the next action.
        GameEngine.focusState = GameEngine.pendingAction = 0;
        // Modes 1 to 3 own the slots 0 to 2 of colourR, colourG and tableX; any other mode leaves
        // those arrays untouched.
        if (GameEngine.mode > 0 && GameEngine.mode <= 3) {
            // The cast keeps only the low 8 bits, so a pageCount above 127 is stored as a negative
            // byte.
            GameEngine.colourR[GameEngine.mode - 1] = (byte) GameEngine.pageCount;
            // A rowCount of 0 is stored as -1; otherwise count is stored, truncated to a byte.
            GameEngine.colourG[GameEngine.mode - 1] = GameEngine.rowCount == 0 ? (byte) -1 : (byte) GameEngine.count;
            GameEngine.tableX[GameEngine.mode - 1] = 0;
        }
        GameState.focusIndex = 0;
    }

    /** Advances the day counter, rolling over months and years. */
    private static void tickTimer() {
        // The day runs 0 to 7; the pre-increment reaching 8 wraps it to 0 and triggers the month
        // step. Example: day 7 becomes 8, then 0, and curMonth goes up by one.
        if (++GameEngine.curDay == 8) {
            GameEngine.curDay = 0;
            // The month is pre-incremented on every wrap, and the year advances only on the wrap
            // where the month becomes exactly 6.
            if (++GameEngine.curMonth == 6) { ++GameEngine.curYear; }
            // On a wrap that leaves the month at 0 or 6, action 119 is applied at once and action
            // 56 is queued.
            if (GameEngine.curMonth == 0 || GameEngine.curMonth == 6) {
                GameEngine.applyAction(119, -1, -1, -1, -1, -1, -1, -1, -1, -1);
                GameState.queueAction(56, 580, -1, -1, -1, -1, -1, -1, -1, -1);
            }
            // The schedule advances on every day wrap, using the month value after the increment
            // above.
            GameEngine.advanceSchedule(GameEngine.curMonth, GameEngine.depth, false, false);
        }
    }

    /** Redraws the inactive board + table previews for the current mode. Swallows errors. */
    private static void refreshBoardPreviews(boolean checkNeighbours) {
        // Any exception thrown while redrawing is caught and ignored, so an interrupted pass
        // leaves the rows already redrawn in place and skips the rest.
        try {
            GameEngine.useFirstCursor = false;
            for (int row = 0; row < 13; row++) {
                // Rows run 0 to 12; the row equal to depth is skipped, since only the rows not
                // currently shown are redrawn here.
                if (row == GameEngine.depth) { continue; }
                GameEngine.loadRow(row, true, false);
                GameEngine.syncRow(false, row, false);
                GameEngine.menuNext = row;
                MatchScreen.scrollSquad(false);
                // menuNext is read again after scrollSquad instead of reusing row, so this call
                // uses whatever value menuNext holds at that point.
                GameEngine.syncRow(false, GameEngine.menuNext, true);
                // True only for an odd depth below 10; it picks which end of the neighbour row's
                // cells gets queued below.
                boolean hasOdd = (GameEngine.depth & 1) != 0 && GameEngine.depth < 10;
                // Assigning the parameter switches neighbour checks off for this row and for every
                // later row of the loop.
                if (row >= 10) { checkNeighbours = false; }
                // Queue events for the cards of a row next to the depth row.
                if (checkNeighbours && (((GameEngine.depth & 1) == 0 && row == GameEngine.depth + 1)
                        || ((GameEngine.depth & 1) != 0 && row == GameEngine.depth - 1))) {
                    byte[] cells = GameState.cellsFor(GameEngine.counters[row], 0);
                    if (row >= 10) { continue; }
                    // Three cells are queued. With an even depth, or one of 10 or more, the row
                    // depth+1 queues event 18 for cells[0..2] with argument 0. With an odd depth
                    // below 10, the row depth-1 queues event 19 counting down from the last cell
                    // with argument 1. Example: counters[row] = 8 gives cells 7, 6 and 5.
                    for (int slot = 0; slot < 3; slot++) {
                        if (!hasOdd) {
                            if (row == GameEngine.depth + 1) {
                                GameState.queueSound(18, GameEngine.cardIds[cells[slot]], 0, -1, -1);
                            }
                        } else if (row == GameEngine.depth - 1) {
                            GameState.queueSound(19, GameEngine.cardIds[cells[GameEngine.counters[row] - 1 - slot]], 1, -1, -1);
                        }
                    }
                }
            }
            // There are 8 blocks of 16 cards; the block skipped is depth/2, because masking off
            // the low bit gives twice that block. Example: depth 5 masks to 4, so block 2 is
            // skipped.
            for (int block = 0; block < 8; block++) {
                if (block << 1 == (GameEngine.depth & 0xFFFE)) { continue; }
                GameEngine.menuNext = block;
                // Copy the 16 cardIds for this block.
                for (int col = 0; col < 16; col++) {
                    // This overwrites cardIds[0..15] with the 16-entry slice of codeTableM that
                    // starts at block*16; example block 3 copies entries 48 to 63. cardIds is not
                    // restored afterwards.
                    GameEngine.cardIds[col] = GameEngine.codeTableM[(block << 4) + col];
                }
                GameEngine.syncRow(true, block, false);
                MatchScreen.scrollSquad(true);
                GameEngine.syncRow(true, GameEngine.menuNext, true);
            }
        } catch (Exception ex) {
        }
    }

    /** Builds the list of cards on the current board eligible for selection and queues event 8 when notify is set. */
    private static void collectSelectablePieces(boolean notify) {
        // The selection list is rebuilt from scratch on each call; count and selectableCount rise
        // together, so the list is packed from index 0.
        GameState.selectableCount = 0;
        int count = 0;
        for (int idx = 0; idx < GameEngine.slotCount(GameEngine.emptySlot); idx++) {
            int cell;
            // Slot entries equal to -1 are empty and are skipped.
            if ((cell = GameEngine.slotEntry(GameEngine.emptySlot, idx)) == -1) { continue; }
            int stat = GameEngine.entryStat(cell, 3);
            int age = GameEngine.entryAge(cell);
            // A cell is selectable only if stat 3 is zero or negative and its age is below 40.
            if (stat > 0 || age >= 40) { continue; }
            GameState.selectableSlots[count++] = (short) cell;
            GameState.selectableCount++;
        }
        // Event 8 is queued only when notify is set and at least one cell qualified; an empty list
        // queues nothing.
        if (GameState.selectableCount != 0 && notify) {
            GameState.queueSound(8, -1, -1, -1, -1);
        }
    }

    /** Computes visible-entry indices into {@code sortOrder[]}; sets scroll + focus indices. */
    static void updateListWindow() {
        GameState.focusIndex = GameState.scrollOffset = GameState.activeCount = GameState.heldCount = 0;
        // Positions of sortOrder that are not filled below stay at -1, which marks the end of the
        // visible list.
        for (int k = 0; k < GameState.sortOrder.length; k++) {
            GameState.sortOrder[k] = -1;
        }
        int lastHeld = -1;
        // Records are walked from the highest index down, so sortOrder lists the actionable
        // records newest first.
        int idx = GameState.recordCount - 1;
        int out = 0;
        while (idx >= 0) {
            GameState.currentRecord = GameState.getRecord(idx);
            if (isActionableEntry(GameState.currentRecord)) {
                // The index is narrowed to a byte, so a record index above 127 is stored as a
                // negative value.
                GameState.sortOrder[out++] = (byte) idx;
                GameState.activeCount++;
                // A kind-8 record sets sentinelIndex; because the walk descends, the
                // lowest-indexed kind-8 record is the one left there.
                if (GameState.currentRecord[0] == 8) { GameState.sentinelIndex = idx; }
                // A record counts as held when the upper nibble of byte 19 is zero. lastHeld is
                // its position in sortOrder, and because the walk descends it ends as the
                // lowest-indexed held record.
                if ((GameState.currentRecord[19] & 0xF0) == 0) {
                    GameState.heldCount++;
                    lastHeld = GameState.activeCount - 1;
                }
            }
            idx--;
        }
        // Up to 4 entries fit without scrolling, and focus goes to position heldCount-1, or 0 when
        // nothing is held. Example: 3 held entries put focus on position 2.
        if (GameState.activeCount <= 4) {
            GameState.scrollOffset = 0;
            GameState.focusIndex = 0;
            GameState.focusIndex += GameState.heldCount + (GameState.heldCount > 0 ? -1 : 0);
        } else if (lastHeld == -1) {
            GameState.scrollOffset = 0;
            GameState.focusIndex = 0;
        } else {
            // A lastHeld of 3 or less needs no scroll; otherwise the offset is (lastHeld+1)/4
            // rounded down, times 4, minus 1. Example: lastHeld 6 gives 7/4 = 1, then 4-1 = 3;
            // lastHeld 9 gives 2, then 7.
            GameState.scrollOffset = lastHeld - 4 + 1 <= 0 ? 0 : ((lastHeld + 1) / 4 << 2) - 1;
            GameState.focusIndex = lastHeld;
        }
        if (GameState.scrollOffset < 0) { GameState.scrollOffset = 0; }
        // Pending focus and scroll values override the computed ones once and are then cleared; a
        // value of 0 counts as no request.
        if (GameState.pendingFocus != 0) {
            GameState.focusIndex = GameState.pendingFocus;
            GameState.pendingFocus = 0;
        }
        if (GameState.pendingScroll != 0) {
            GameState.scrollOffset = GameState.pendingScroll;
            GameState.pendingScroll = 0;
        }
    }

    /** Finalises turn processing and switches to screen 136. */
    private static void finishTurn() {
        // && binds tighter than ||, so the reset runs in quick mode, or in mode 2 when rowCount is
        // at most 2.
        if (GameEngine.quickMode || GameEngine.mode == 2 && GameEngine.rowCount <= 2) { resetTurnState(); }
        // Each month owns 32 dayEntries, 4 per day, and the first of the current day's four is
        // marked -2. Example: month 1, day 3 gives 32 + 12 = 44.
        GameEngine.dayEntries[(GameEngine.curMonth << 5) + 4 * GameEngine.curDay] = -2;
        GameEngine.flagS2 = true;
        // In quick mode with autoResolve, the round resolves at once, but only when something is
        // selected. autoPlay stays set only for that call, and chosenRow and chosenCol are cleared
        // first so prepareTurnState can pick a random row.
        if (GameEngine.quickMode && GameEngine.autoResolve) {
            if (GameEngine.selectedIndex != -1) {
                GameState.autoPlay = true;
                GameState.chosenRow = GameState.chosenCol = -1;
                resolveRound();
                GameState.autoPlay = false;
            }
        } else if (!GameState.busyFlag) {
            prepareTurnState(true);
        }
        ScreenFlow.setScreen(136);
        // Modes other than 0, 4 and 5 mark their tableX slot at index mode-1.
        if (GameEngine.mode != 0 && GameEngine.mode != 4 && GameEngine.mode != 5) {
            GameEngine.tableX[GameEngine.mode - 1] = 1;
        }
    }

    /**
     * Decides whether a record belongs in the list built by updateListWindow, from its kind byte
     * at offset 0 and its unsigned 16-bit fields at offsets 1 and 23 compared with emptySlot.
     */
    private static boolean isActionableEntry(byte[] rec) {
        byte kind;
        // True in any of these cases: kind 7 with byte 16 at most 0; a kind above 7 other than 23
        // and 24; kind 23 with byte 20 equal to 0; kind 24 with byte 20 equal to -1. Also true for
        // a positive kind other than 1 whose field 1 or field 23 equals emptySlot, with byte 16 of
        // GameState.currentRecord at 0 or 1; kind 5 is excluded from this case when its field 23
        // matches. That case reads currentRecord, not rec, so the caller must set currentRecord to
        // the record first, as updateListWindow does.
        if ((kind = rec[0]) == 7 && rec[16] <= 0 || kind > 7 && kind != 23 && kind != 24
                || (kind != 5 || (GameEngine.readShort(rec, 23) & 0xFFFF) != GameEngine.emptySlot) && kind > 0 && kind != 1
                    && ((GameEngine.readShort(rec, 1) & 0xFFFF) == GameEngine.emptySlot
                        || (GameEngine.readShort(rec, 23) & 0xFFFF) == GameEngine.emptySlot)
                    && GameState.currentRecord[16] >= 0 && GameState.currentRecord[16] < 2
                || kind == 23 && rec[20] == 0 || kind == 24 && rec[20] == -1) { return true; }
        return false;
    }

    /** Switches the model state when the requested screen differs. */
    public static void setInputMode(int screen) {
        // Asking for the current screen again does nothing, so the model state is not set twice.
        if (screen == GameState.currentScreen) { return; }
        GameState.currentScreen = screen;
        // Screens 1 to 8 map to model states 0 to 7 in a fixed but non-sequential order, such as
        // screen 4 to state 5 and screen 5 to state 2.
        switch (screen) {
        case 1: GameEngine.gameModel.setState(0); return;
        case 2: GameEngine.gameModel.setState(1); return;
        case 3: GameEngine.gameModel.setState(3); return;
        case 4: GameEngine.gameModel.setState(5); return;
        case 5: GameEngine.gameModel.setState(2); return;
        case 6: GameEngine.gameModel.setState(4); return;
        case 7: GameEngine.gameModel.setState(7); return;
        case 8: GameEngine.gameModel.setState(6); return;
        // An unmapped screen stores -1, so the next call with any mapped screen always switches.
        default: GameState.currentScreen = -1; return;
        }
    }

    /** End-of-round handler for the current game mode. */
    public static void resolveRound() {
        GameEngine.flagS2 = true;
        // Side 0 leading gives result 1 and side 1 leading gives 3; flagX swaps the two, and equal
        // scores give 2.
        if (GameState.scoreTable[0][0] != GameState.scoreTable[1][0]) {
            if (GameState.scoreTable[0][0] > GameState.scoreTable[1][0]) {
                if (GameEngine.flagX) { GameEngine.matchResult = 3; } else { GameEngine.matchResult = 1; }
            } else {
                if (GameEngine.flagX) { GameEngine.matchResult = 1; } else { GameEngine.matchResult = 3; }
            }
        } else if (GameState.scoreTable[0][0] == GameState.scoreTable[1][0]) { GameEngine.matchResult = 2; }

        // flagX also swaps which of selectedIndex and dirB is passed to resolvePair first.
        int first = GameEngine.flagX ? GameEngine.selectedIndex : GameEngine.dirB;
        int second = GameEngine.flagX ? GameEngine.dirB : GameEngine.selectedIndex;
        byte packed;
        // resolvePair returns a byte with dirType in the high nibble and points in the low nibble;
        // the mask and shift pull them apart. Example: 0x32 gives dirType 3 and points 2.
        GameEngine.dirType = (packed = GameEngine.resolvePair(first, second, true, true, true, GameEngine.cellState - 1)) & 0xF0;
        GameEngine.dirType >>= 4;
        int points = packed & 0xF;
        // Each side bumps one outcome column, 5-points for first and points+1 for second. Example:
        // points 3 bumps first[2] and second[4].
        GameEngine.cellTable2[first][5 - points]++;
        GameEngine.cellTable2[second][points + 1]++;
        // Column 1 gets 3 for first when points is 3, 1 for each side when points is 2, and 3 for
        // second in any other case.
        if (points == 3) {
            GameEngine.cellTable2[first][1] += 3;
        } else if (points == 2) {
            GameEngine.cellTable2[first][1]++;
            GameEngine.cellTable2[second][1]++;
        } else { GameEngine.cellTable2[second][1] += 3; }

        // In mode 2 with count at most 2, the raw points replace the dirType taken from the high
        // nibble.
        if (GameEngine.mode == 2 && GameEngine.count <= 2) { GameEngine.dirType = points; }
        // false keeps bufA as it is; the state is recomputed here, and nothing is pressed or
        // copied in modes 2 and 3.
        prepareTurnState(false);
        // The match is resolved early only in mode 3, with flagV set, at count 5, and while
        // orderReady is still false.
        if (GameEngine.mode == 3 && GameEngine.flagV && GameEngine.count == 5 && !GameEngine.orderReady) {
            GameEngine.resolveMatch();
        }

        int slot = points;
        int side = 1;
        int dirLocal = GameEngine.dirType;
        // With flagX clear, slot and dirLocal are mirrored to 4-x to view the result from side 1.
        // Example: points 1 becomes slot 3.
        if (GameEngine.flagX) { side = 0; } else {
            slot = 3 - slot + 1;
            dirLocal = 3 - GameEngine.dirType + 1;
        }
        // Mode 4, mode 2 with pageCount at most 2, and mode 3 at count 12 use the third row of
        // codeTableO whatever flagX is.
        if (GameEngine.mode == 4 || GameEngine.mode == 2 && GameEngine.pageCount <= 2 || GameEngine.mode == 3 && GameEngine.count == 12) {
            side = 2;
        }
        // Index side*3 + 3 - slot; example side 1, slot 2 gives 4.
        GameEngine.codeTableO[side * 3 + 3 - slot]++;
        int modeIdx = GameEngine.mode;
        boolean hasLeftCell = (GameEngine.depth & 1) != 0 && GameEngine.depth < 10 ? true : false;
        // Mode 1 with an odd depth below 10, and mode 5, both read coachBytes as mode 0 would.
        if (GameEngine.mode == 1 && hasLeftCell) { modeIdx = 0; }
        if (modeIdx == 5) { modeIdx = 0; }
        // coachBytes holds 5 entries per (3-slot) row, indexed by modeIdx. Example: mode 2, slot 1
        // gives 2 + 10 = 12.
        GameEngine.stateG += GameEngine.coachBytes[modeIdx + (3 - slot) * 5];
        if (GameEngine.mode == 1) {
            // In mode 1 the position of the selected cell among the board cells is recorded; if no
            // cell matches, contractBytes[0] and bufT[count] keep their old values.
            byte[] cells = GameState.cellsFor(GameEngine.cardTotal, 0);
            for (int j = 0; j < cells.length; j++) {
                if (cells[j] == GameEngine.selectedIndex) {
                    GameEngine.contractBytes[0] = (byte) j;
                    GameEngine.bufT[GameEngine.count] = (byte) j;
                    break;
                }
            }
            // Shift binds looser than minus, so the target is (counters[depth]-1)*2 - 1. Example:
            // counters[depth] = 5 gives 7.
            if (GameEngine.colourG[0] == (GameEngine.counters[GameEngine.depth] - 1 << 1) - 1) {
                // Position 0 scores. The queued action ids are 50+held and 574+held, so 2 held
                // pieces give 52 and 576; the game also pauses and bumps the even actionBuffer
                // slot for the mode. Position 1 bumps the odd slot instead.
                if (GameEngine.bufT[GameEngine.count] == 0) {
                    GameState.goalScored = true;
                    int held;
                    GameState.queueAction((held = countHeldPieces()) + 51 - 1, held + 575 - 1,
                            -1, -1, -1, -1, -1, -1, -1, GameEngine.cellState);
                    GameEngine.paused = true;
                    GameEngine.actionBuffer[GameEngine.mode - 1 << 1]++;
                } else if (GameEngine.bufT[GameEngine.count] == 1) {
                    GameEngine.actionBuffer[(GameEngine.mode - 1 << 1) + 1]++;
                }
                // Three sounds are queued, mirroring refreshBoardPreviews: an even depth queues
                // event 19 on the last three cells with argument 0, and an odd one queues event 18
                // on the first three with argument 1.
                if (GameEngine.depth < 10) {
                    for (int j = 0; j < 3; j++) {
                        if (!hasLeftCell) {
                            GameState.queueSound(19, GameEngine.cardIds[cells[GameEngine.counters[GameEngine.depth] - 1 - j]], 0, -1, -1);
                        } else {
                            GameState.queueSound(18, GameEngine.cardIds[cells[j]], 1, -1, -1);
                        }
                    }
                }
            }
        } else if (GameEngine.mode == 2 && GameEngine.count == 10 || GameEngine.mode == 4
                || GameEngine.mode == 3 && GameEngine.count == 12) {
            // A dirLocal of 3 scores for the mode: contract flag, morale delta at modeIdx+8, even
            // actionBuffer slot and the goal action pair. Any other value bumps the odd slot.
            if (dirLocal == 3) {
                GameEngine.contractBytes[GameEngine.mode - 1] = 1;
                GameEngine.stateG += GameEngine.moraleDeltas[modeIdx + 8];
                GameEngine.actionBuffer[GameEngine.mode - 1 << 1]++;
                GameState.goalScored = true;
                int held;
                GameState.queueAction((held = countHeldPieces()) + 51 - 1, held + 575 - 1,
                        -1, -1, -1, -1, -1, -1, -1, GameEngine.cellState);
            } else {
                GameEngine.actionBuffer[(GameEngine.mode - 1 << 1) + 1]++;
            }
        }
        GameEngine.updateChoice(dirLocal);
        byte prevFlag = GameEngine.moraleLevel;
        // Thresholds are checked from index 4 down, and the highest one stateG strictly exceeds
        // sets moraleLevel; if none is exceeded, the level stays as it was.
        for (int j = 4; j >= 0; j--) {
            if (GameEngine.stateG > GameEngine.moraleLevels[j]) {
                GameEngine.moraleLevel = (byte)(j);
                break;
            }
        }
        // Modes 4 and 5 skip the menu press and the tableX mark.
        if (GameEngine.mode != 5 && GameEngine.mode != 4) {
            GameEngine.pressMenuItem(true, GameEngine.mode);
            if (GameEngine.mode != 0) { GameEngine.tableX[GameEngine.mode - 1] = 1; }
        }
        if (GameEngine.mode == 1 && GameEngine.progressFlag == 0) { GameEngine.progressFlag = 1; }
        GameEngine.prevMode = GameEngine.mode;
        GameEngine.prevCount = GameEngine.count;
        // Mode 4 records its count as 0.
        if (GameEngine.mode == 4) { GameEngine.prevCount = 0; }
        if (GameEngine.mode != 0 && GameEngine.mode != 5 && GameEngine.mode != 4) {
            GameEngine.copyBlock(GameEngine.prevMode, true, GameEngine.prevCount);
        }
        // bufA is saved to bufB and copied back once the follow-up below has run, so what that
        // follow-up writes to bufA is discarded.
        System.arraycopy(GameEngine.bufA, 0, GameEngine.bufB, 0, 64);
        // The follow-up covers mode 2 with count 0 to 9 and mode 3 with count below 12.
        if (GameEngine.mode == 2 && GameEngine.count < 10 && GameEngine.count >= 0 || GameEngine.mode == 3 && GameEngine.count < 12) {
            if (GameEngine.mode == 2) {
                if (GameEngine.allowSound) {
                    // Depth>>1 of 2 or less means depth 0 to 5; the branch taken depends on that
                    // half and on rowCount.
                    if (GameEngine.rowCount == 2 && GameEngine.depth >> 1 <= 2 || GameEngine.rowCount == 1 && GameEngine.depth >> 1 > 2) {
                        // Below depth 10 the tile block is depth/2; from 10 up it is depth-5, so
                        // depth 11 uses block 6.
                        if (GameEngine.depth < 10) {
                            GameEngine.copyTileBlock(GameEngine.grid, GameEngine.depth >> 1, false);
                        } else {
                            GameEngine.copyTileBlock(GameEngine.grid, GameEngine.depth - 5, false);
                        }
                        GameEngine.fillResults(3, true, GameEngine.grid);
                    } else if (GameEngine.flipped) {
                        GameEngine.fillResults(GameEngine.colourR[1] + 1, true, GameEngine.cardIds);
                    } else if (GameEngine.rowCount >= 0
                            && (GameEngine.rowCount < 2 && GameEngine.depth >> 1 <= 2
                                || GameEngine.rowCount <= 0 && GameEngine.depth >> 1 > 2)) {
                        // computeCellPairs saves selectedIndex into animFrame at its start, and
                        // the next line copies it back afterwards.
                        computeCellPairs();
                        GameEngine.selectedIndex = GameEngine.animFrame;
                    }
                }
            } else if (GameEngine.allowExit) {
                if (GameEngine.count == 5) {
                    GameEngine.fillResults(3, false, GameEngine.cardIds);
                } else if (GameEngine.flipped) {
                    GameEngine.fillResults(GameEngine.colourR[2] + 1, false, GameEngine.cardIds);
                } else if (GameEngine.count < 5) {
                    // Four cells form a lineup, so index selectedIndex/4 chooses the group, and
                    // its cells are reset to 0, 1, 2 and 3.
                    GameState.lineupIndex = GameEngine.selectedIndex >> 2;
                    byte[] lineCells = GameState.cellsFor(4, GameState.lineupIndex);
                    for (int j = 0; j < 4; j++) { lineCells[j] = (byte)(j); }
                    for (int j = 0; j < 4; j++) {
                        int selected = GameEngine.selectedIndex;
                        int lineup = GameState.lineupIndex;
                    }
                }
            }
        }
        System.arraycopy(GameEngine.bufB, 0, GameEngine.bufA, 0, 64);
        ScreenFlow.setScreen(136);
    }

    /** Recomputes the round state for the current mode; in auto-play, picks a random row first. */
    private static void prepareTurnState(boolean save) {
        // With save set, bufA is cleared to -1 before the mode-specific work.
        if (save) { GameEngine.fillBytes(GameEngine.bufA, (byte) -1); }
        // Auto-play chooses a random row for every mode except 4.
        if (GameState.autoPlay && GameEngine.mode != 4) { GameState.chosenRow = GameEngine.randomRange(0, 15); }
        // Modes 3 and 2 with count above 2 both refresh stats and compute the round; they differ
        // only in the flag passed to computeRound, and with save set they also press the menu item
        // and copy the block.
        if (GameEngine.mode == 3) {
            GameEngine.refreshStats2();
            GameEngine.computeRound(false);
            if (save) {
                GameEngine.pressMenuItem(true, 3);
                GameEngine.copyBlock(GameEngine.mode, true, GameEngine.count);
            }
        } else if (GameEngine.mode == 2) {
            if (GameEngine.count <= 2) {
                // Mode 2 with count at most 2 uses computeResult instead, passing save straight
                // through.
                GameEngine.computeResult(GameEngine.count, save);
            } else {
                GameEngine.refreshStats2();
                GameEngine.computeRound(true);
                if (save) {
                    GameEngine.pressMenuItem(true, 2);
                    GameEngine.copyBlock(GameEngine.mode, true, GameEngine.count);
                }
            }
        } else if (GameEngine.mode == 1) {
            GameEngine.refreshStats2();
            GameEngine.tallyPairs(false);
        } else if (GameEngine.mode == 4 && !GameEngine.pairResolved) {
            GameEngine.cursorC = 0;
            GameEngine.resolvePair(0, 1, false, false, false, -1);
        }
    }

    /** Builds the cell pairings for the current layout and records the selected cell's pairing. */
    public static void computeCellPairs() {
        // bufA is saved here and copied back at the end, so the pairing table built in bufA is
        // temporary and only rightScores keeps a result.
        System.arraycopy(GameEngine.bufA, 0, GameEngine.bufB, 0, 64);
        GameEngine.animFrame = GameEngine.selectedIndex;
        // The layout is rowCount+1, so rowCount -1, 0 and 1 pick layouts 0, 1 and 2; keep is
        // false.
        buildCellLayout(GameEngine.rowCount + 1, false);
        // The squad arrays are released here, so the next buildCellLayout allocates fresh ones.
        if (GameEngine.squadMorale != null) {
            GameEngine.squadMorale = null;
            GameEngine.squadGoals = null;
            GameEngine.squadCards = null;
        }
        GameEngine.prepareGrid(32, GameEngine.grid);
        // With nothing selected, the method returns before bufA is touched.
        if (GameEngine.selectedIndex == -1) { return; }
        short partner = -1;
        for (int j = 0; j < 64; j++) { GameEngine.bufA[j] = -1; }
        // Pair p links cell p with cell cellCount-1-p, stored at bufA[4p] and bufA[4p+1]. Example:
        // 6 cells give (0,5), (1,4) and (2,3). The modulo leaves pair unchanged, since pair is
        // always below cellCount.
        for (int pair = 0; pair < GameEngine.cellCount >> 1; pair++) {
            GameEngine.bufA[pair << 2] = (byte)(pair % GameEngine.cellCount);
            GameEngine.bufA[(pair << 2) + 1] = (byte)(GameEngine.cellCount - pair - 1);
            if (GameEngine.bufA[pair << 2] == GameEngine.selectedIndex) {
                partner = (short) GameEngine.bufA[(pair << 2) + 1];
            } else if (GameEngine.selectedIndex == GameEngine.bufA[(pair << 2) + 1]) {
                partner = (short) GameEngine.bufA[pair << 2];
            }
        }
        // The scores are copied only when the selected cell has a partner; a middle cell left over
        // from an odd cellCount gets none.
        if (partner >= 0) {
            GameEngine.rightScores[0] = GameEngine.grid[GameEngine.selectedIndex];
            GameEngine.rightScores[1] = GameEngine.grid[partner];
        }
        System.arraycopy(GameEngine.bufB, 0, GameEngine.bufA, 0, 64);
    }

    /** Lays out the grid cells for the given layout. */
    public static void buildCellLayout(int layout, boolean keep) {
        // Only depths 0 to 15 are laid out.
        if (GameEngine.depth >= 16) { return; }
        boolean even;
        // left and right are the even/odd row pair that holds depth; depth 6 and depth 7 both give
        // 6 and 7.
        int left = ((even = (GameEngine.depth & 1) == 0) ? GameEngine.depth : GameEngine.depth - 1);
        int right = even ? GameEngine.depth + 1 : GameEngine.depth;
        // The squad arrays are allocated lazily, with 20, 32 and 14 entries.
        if (GameEngine.squadMorale == null) {
            GameEngine.squadMorale = new short[20];
            GameEngine.squadGoals = new short[32];
            GameEngine.squadCards = new short[14];
        }
        // curMonth*8 + curDay indexes the date. Below 5, all three flag tables are cleared to -1;
        // below 7, only G and H; below 9, only H. Example: month 0, day 6 gives 6 and clears G and
        // H.
        if ((GameEngine.curMonth << 3) + GameEngine.curDay < 5) {
            GameEngine.fillShorts(GameEngine.dayFlagsF, (short) -1);
            GameEngine.fillShorts(GameEngine.dayFlagsG, (short) -1);
            GameEngine.fillShorts(GameEngine.dayFlagsH, (short) -1);
        } else if ((GameEngine.curMonth << 3) + GameEngine.curDay < 7) {
            GameEngine.fillShorts(GameEngine.dayFlagsG, (short) -1);
            GameEngine.fillShorts(GameEngine.dayFlagsH, (short) -1);
        } else if ((GameEngine.curMonth << 3) + GameEngine.curDay < 9) {
            GameEngine.fillShorts(GameEngine.dayFlagsH, (short) -1);
        }
        // dayFlagsF is copied at its own length, so it must not exceed 20; G and H are copied at
        // the squad lengths, so they must hold at least 32 and 14 entries.
        System.arraycopy(GameEngine.dayFlagsF, 0, GameEngine.squadMorale, 0, GameEngine.dayFlagsF.length);
        System.arraycopy(GameEngine.dayFlagsG, 0, GameEngine.squadGoals, 0, GameEngine.squadGoals.length);
        System.arraycopy(GameEngine.dayFlagsH, 0, GameEngine.squadCards, 0, GameEngine.squadCards.length);
        switch (layout) {
        case 0:
            // The cells are the tail of the right row, from lookupTable[right*3] up to
            // counters[right]. Example: counter 10 and offset 4 give 6 cells, moved to
            // squadMorale[0..5].
            GameEngine.cellCount = GameEngine.counters[right] - GameEngine.lookupTable[right * 3];
            GameEngine.copyTileRow(GameEngine.grid, right, false);
            for (int k = GameEngine.lookupTable[right * 3]; k < GameEngine.counters[right]; k++) {
                GameEngine.squadMorale[k - GameEngine.lookupTable[right * 3]] = GameEngine.grid[k];
            }
            // All 20 entries go to grid, so positions past cellCount get the dayFlagsF values
            // copied in earlier.
            System.arraycopy(GameEngine.squadMorale, 0, GameEngine.grid, 0, GameEngine.squadMorale.length);
            break;
        case 1: {
            // The layout joins the left row's tail from lookupTable[left*3+1], the first
            // lookupTable[right*3] cells of the right row, and half of the right row's remainder.
            // Example: left 8 with offset 5, right 10 with offset 4 give 3 + 4 + 3 = 10.
            GameEngine.cellCount = GameEngine.counters[left] - GameEngine.lookupTable[left * 3 + 1]
                    + GameEngine.lookupTable[right * 3]
                    + (GameEngine.counters[right] - GameEngine.lookupTable[right * 3]) / 2;
            GameEngine.copyTileRow(GameEngine.grid, left, false);
            int k;
            for (k = GameEngine.lookupTable[left * 3 + 1]; k < GameEngine.counters[left]; k++) {
                GameEngine.squadGoals[k - GameEngine.lookupTable[left * 3 + 1]] = GameEngine.grid[k];
            }
            GameEngine.copyTileRow(GameEngine.grid, right, false);
            int m;
            for (m = 0; m < GameEngine.lookupTable[right * 3]; m++) {
                GameEngine.squadGoals[m + k - GameEngine.lookupTable[left * 3 + 1]] = GameEngine.grid[m];
            }
            // After the loops, m + k - offset is the next free slot. The half-length run from
            // dayFlagsF fills it when the date index is past 5 or keep is false.
            if ((GameEngine.curMonth << 3) + GameEngine.curDay > 5 || !keep) {
                System.arraycopy(GameEngine.dayFlagsF, 0, GameEngine.squadGoals,
                        m + k - GameEngine.lookupTable[left * 3 + 1],
                        GameEngine.counters[right] - GameEngine.lookupTable[right * 3] >> 1);
            }
            System.arraycopy(GameEngine.squadGoals, 0, GameEngine.grid, 0, 32);
            break;
        }
        case 2:
            GameEngine.cellCount = 16;
            // With keep set and a date index of 7 or less, all 16 cells are blanked to -1 instead
            // of being taken from dayFlagsG.
            if ((GameEngine.curMonth << 3) + GameEngine.curDay <= 7 && keep) {
                for (int k = 0; k < 16; k++) { GameEngine.grid[k] = -1; }
                break;
            }
            System.arraycopy(GameEngine.dayFlagsG, 0, GameEngine.grid, 0, 16);
            break;
        default: break;
        }
    }

    /** Counts the contract slots 2..4 holding an odd value other than -1. */
    private static int countHeldPieces() {
        int count = 0;
        for (int slot = 2; slot <= 4; slot++) {
            // The slots checked are contractBytes[1..3], so the count is 0 to 3. -1 has its low
            // bit set, so it has to be excluded by name.
            if ((GameEngine.contractBytes[slot - 1] & 1) != 0 && GameEngine.contractBytes[slot - 1] != -1) { count++; }
        }
        return count;
    }

    /** Per-frame update and draw of the two-level selection menu; returns true when the menu closes. */
    public static boolean updateMenu(int item) {
        // saveIfNeeded runs on every frame, before the settings overlay and the menu are handled.
        saveIfNeeded();
        boolean autoKey;
        // While the settings overlay is open, effect 382 is queued each frame, and a match on key
        // mask 256 closes it. Page 0 resets focus and team, reloads state and returns true; any
        // other page moves to page 1 and keeps the menu open.
        if (GameState.settingsOpen) {
            GameState.queueEffect(382, -1, 2);
            if (GameEngine.isKeyMatching(256) || !GameState.settingsOpen && GameEngine.isKeyMatching(8448)) {
                GameState.settingsOpen = false;
                // Setting 0x8 requests a full-screen invalidate on the next frame the overlay is
                // not open.
                GameState.overlayFlags |= 0x8;
                if (GameState.settingsPage == 0) {
                    GameState.settingsPage = 0;
                    GameEngine.focusState = 0;
                    GameEngine.cheerPending = 0;
                    GameState.selectedTeam = -1;
                    loadState();
                    autoKey = true;
                } else {
                    GameState.settingsPage = 1;
                    autoKey = false;
                }
            } else { autoKey = false; }
        } else {
            // Each overlay bit invalidates one region. Bit 0x2 covers the old and new row
            // highlights, 10 px apart on the team list and 15 px on the second level. Bits 0x1,
            // 0x2 and 0x4 are cleared afterwards, but this method leaves 0x8 set.
            if (GameState.overlayFlags != 0) {
                Archive.invalidate(0, 189, 44, 15);
                if ((GameState.overlayFlags & 0x1) != 0) { Archive.invalidate(52, 21, 74, 129); }
                if ((GameState.overlayFlags & 0x2) != 0) {
                    if (GameState.selectedTeam == -1) {
                        Archive.invalidate(1, 45 + 10 * GameEngine.focusState - 1 - 10, 58, 19);
                        Archive.invalidate(7, 45 + 10 * GameState.cursorSlot - 5, 58, 13);
                    } else {
                        Archive.invalidate(3, 55 + 15 * GameEngine.focusState - 5, 58, 13);
                        Archive.invalidate(3, 55 + 15 * GameState.cursorSlot - 5, 58, 13);
                    }
                }
                if ((GameState.overlayFlags & 0x4) != 0) { Archive.invalidate(4, 28, 46, 98); }
                if ((GameState.overlayFlags & 0x8) != 0) { Archive.invalidate(0, 0, 128, 160); }
                GameState.overlayFlags &= ~0x1 & ~0x2 & ~0x4;
            }
            refreshScreen();
            GameEngine.drawFramedBox(1, 22, 126, 127);
            GameEngine.graphics.setColor(4079167);
            Archive.drawLine(GameEngine.graphics, 52, 32, 52, 139);
            // The extra frame and text 1138 are drawn unless colourMark equals this exact value.
            if (GameState.colourMark != 8388611) {
                GameEngine.menuItems[5].drawFrame(GameEngine.graphics, 46, 62, 28, 0, 0, 0);
                GameEngine.drawTextBox(GameEngine.graphics, GameEngine.getString(1138), 81, 32, 0, 2, 0);
            }
            GameEngine.menuItems[2].drawFrame(GameEngine.graphics, 0, 54, 45, 0, 0, 0);
            GameEngine.menuItems[2].drawValue(GameEngine.graphics, item, -1);
            ScreenFlow.setMessage(1106);
            // The first level lists pageIndex/3 teams, 10 px apart from y 45, and focus wraps over
            // that count.
            if (GameState.selectedTeam == -1) {
                for (int row = 0; row < GameEngine.pageIndex / 3; row++) {
                    GameEngine.drawTextBox(GameEngine.graphics, ScreenFlow.formatCode(row, true), 28,
                            45 + row * 10, 0, 2, GameEngine.focusState == row ? 3 : 0);
                    if (GameEngine.focusState == row) {
                        GameState.drawIndicator(15, 49 + row * 10 - 4, 26, 7);
                    }
                    GameEngine.drawTextBox(GameEngine.graphics, ScreenFlow.formatCode(row, true), 28,
                            45 + row * 10, 0, 2, GameEngine.focusState == row ? 3 : 0);
                    if (GameEngine.focusState == row) {
                        GameEngine.menuItems[2].drawMarker(GameEngine.graphics, 35, 43, 45 + row * 10 - 1, 0);
                    }
                }
                if (!GameState.settingsOpen) {
                    GameEngine.focusState = GameEngine.stepWrapped(1, 16, GameEngine.focusState, GameEngine.pageIndex / 3, true);
                    // Key 260 opens the second level for the focused team, starting focus at
                    // current mod 3; key 17 sets current to the team's first entry, focus*3.
                    if (GameEngine.isKeyMatching(260)) {
                        GameState.selectedTeam = GameEngine.focusState;
                        GameEngine.focusState = GameEngine.current % 3;
                        GameState.overlayFlags |= 0x4;
                    } else if (GameEngine.isKeyMatching(17)) {
                        GameEngine.current = GameEngine.focusState * 3;
                        GameState.overlayFlags |= 0x1 | 0x2;
                    }
                }
            } else {
                // The second level shows the selected team's 3 entries, at indices team*3 + row,
                // 15 px apart from y 55.
                for (int row = 0; row < 3; row++) {
                    GameEngine.drawTextBox(GameEngine.graphics, ScreenFlow.formatCode(GameState.selectedTeam * 3 + row, false), 28,
                            55 + row * 15, 0, 2, GameEngine.focusState == row ? 1 : 0);
                    if (GameEngine.focusState == row) {
                        GameState.drawIndicator(11, 55 + row * 15 - 4 + 4, 32, 7);
                    }
                    GameEngine.drawTextBox(GameEngine.graphics, ScreenFlow.formatCode(GameState.selectedTeam * 3 + row, false), 28,
                            55 + row * 15, 0, 2, GameEngine.focusState == row ? 3 : 0);
                    if (GameEngine.focusState == row) {
                        GameEngine.menuItems[2].drawMarker(GameEngine.graphics, 36, 4, 55 + row * 15 - 1, 0);
                    }
                }
                if (!GameState.settingsOpen) {
                    GameEngine.focusState = GameEngine.stepWrapped(1, 16, GameEngine.focusState, 3, true);
                    // Key 320 goes back to the team list with focus on that team; key 17 picks
                    // entry team*3 + focus. Example: team 2, row 1 gives 7.
                    if (GameEngine.isKeyMatching(320)) {
                        GameEngine.focusState = GameState.selectedTeam;
                        GameState.selectedTeam = -1;
                        GameState.overlayFlags |= 0x4;
                    } else if (GameEngine.isKeyMatching(17)) {
                        GameState.overlayFlags |= 0x1 | 0x2;
                        GameEngine.current = GameState.selectedTeam * 3 + GameEngine.focusState;
                    }
                }
            }
            finishFrame();
            // Key 4096 closes the menu: the method returns true and focus resets to 0.
            if (GameEngine.isKeyMatching(4096)) {
                autoKey = true;
                GameEngine.focusState = 0;
            } else { autoKey = false; }
        }
        return autoKey;
    }
}
