/**
 * Runs one step of a multi-phase update on each call to update2. The method reads the shared
 * GameState.tick counter, advances it, and runs the phase for the old value, so successive calls
 * walk through the even-numbered phases. These phases age counters and roll moods, fire scheduled
 * month and day events, generate transfer offers, process the stored byte-array records and choose
 * the closing screen. The class keeps no state of its own: it reads and writes static fields of
 * GameState and GameEngine, and hands record caching, valuation and screen changes to MatchScreen,
 * GameStateHandler and ScreenFlow. Flags link the phases: levelReady, set in phase 14, gates
 * phases 8, 10 and 12, while busy, paused, vibrationOn and needsRetry steer phase 36. Any
 * exception escaping a phase is swallowed and the call returns.
 */
public final class Actions extends GameState {

    /**
     * Only tick values 0 to 22 (even) and 36 have cases, and 0 and 16 do nothing. Odd values, 24
     * through 34 and anything past 36 reach default and return. Nothing in this method resets
     * tick, so callers must call it repeatedly to move through the phases.
     */
    public static void update2() {
        // The outer catch turns any runtime failure in a phase into a silent return. By then tick
        // has already been advanced, so the failed phase is not rerun on the next call.
        try {
            // stopPlayer is called first on every call, before the tick is read and whatever phase
            // follows.
            GameEngine.stopPlayer();
            // Post-increment means the switch sees the value before the increment. A call with
            // tick 2 runs phase 2 and leaves tick at 3, which the next call sends to default.
            switch (GameState.tick++) {
                case 0:
                    return;
                case 2:
                    if (!GameState.resetPending) {
                        // Phase 2 ages cell counters unless a reset is pending. For each cell
                        // whose flag is not -1 and whose stat 4 is 0, the low five bits of its
                        // flag word rise by 3.
                        for (int i = 0; i < GameEngine.cellFlags.length; i++) {
                            if (GameEngine.cellFlags[i] != -1 && GameEngine.getStat(i, 4) == 0) {
                                // Only the low five bits are rewritten; masking with ~0x1f keeps
                                // the upper bits of the short. For flags 0x0107 the low field 7
                                // becomes 10, giving 0x010A.
                                GameEngine.cellFlags[i] = (short) (GameEngine.cellFlags[i] & ~0x1f | (GameEngine.cellFlags[i] & 0x1f) + 3);
                                // Multiplying by 5 and comparing with 99 triggers once the field
                                // reaches 20 or more. Example: a field of 18 becomes 21, 21*5 =
                                // 105 > 99, and the next line cuts it to 21 & 0x14 = 20. A field
                                // already at 20 goes to 23 and back to 20.
                                if ((GameEngine.cellFlags[i] & 0x1f) * 5 > 99) {
                                    GameEngine.cellFlags[i] = (short) (GameEngine.cellFlags[i] & ~0x1f | GameEngine.cellFlags[i] & 0x14);
                                }
                            }
                        }
                    }
                    // The pending-reset flag is cleared after this step whether or not it was set,
                    // so it suppresses at most one aging pass.
                    GameState.resetPending = false;
                    // A fresh mood is rolled for each of the first 28 entries of GameState.moods
                    // on every phase-2 pass.
                    for (int i = 0; i < 28; i++) {
                        int rndMood = GameEngine.randomRange(0, 100);
                        // Draws under 30 give mood 0, draws over 84 give mood 2, and draws from 30
                        // to 84 give mood 1.
                        if (rndMood < 30) {
                            GameState.moods[i] = 0;
                        } else if (rndMood > 84) {
                            GameState.moods[i] = 2;
                        } else {
                            GameState.moods[i] = 1;
                        }
                    }
                    return;
                case 4:
                    // Phase 4 acts only while the engine is busy and the game is not paused.
                    if (GameEngine.busy && !GameState.paused) {
                        GameEngine.applyAction(110, GameEngine.actionTarget, GameState.selectionA, GameState.selectionB, -1, -1, -1, -1, GameEngine.mode, GameState.selectionC);
                        // The follow-up needs at least one entry, a zero in bufT at index count
                        // after a non-zero at count - 1, and mode 1. If bufT is shorter than count
                        // + 1, the index throws and the outer catch ends the call.
                        if (GameEngine.count > 0 && GameEngine.bufT[GameEngine.count] == 0 && GameEngine.bufT[GameEngine.count - 1] != 0 && GameEngine.mode == 1) {
                            // Event 50 is queued with the action target, and the phase ends at
                            // once.
                            GameState.queueEvent(50, 574, GameEngine.actionTarget, -1, -1, -1, -1, -1, -1, -1);
                            return;
                        }
                    }
                    return;
                case 6:
                    // Phase 6 first checks the roster in emptySlot. With fewer than 16 cells the
                    // flow is sent to screen 71 with nextState 4 and hasPending set, and none of
                    // the calendar events below run.
                    if (GameEngine.countRowCells(GameEngine.emptySlot) < 16) {
                        GameEngine.nextState = 4;
                        GameEngine.hasPending = true;
                        ScreenFlow.setScreen(71);
                        return;
                    }
                    // The calendar events run only when flagS2 is set, and they key off curYear,
                    // curMonth and curDay.
                    if (GameEngine.flagS2) {
                        // In month 0 of the first tested year, day 0 collects selectable pieces
                        // and day 2 releases pieces whose stat 3 is 0.
                        if (GameEngine.curYear == 2012 && GameEngine.curMonth == 0) {
                            if (GameEngine.curDay == 0) {
                                collectSelectablePieces(true);
                            } else if (GameEngine.curDay == 2) {
                                // release pieces without any bonus left
                                for (int k = 0; k < GameEngine.countRowCells(GameEngine.emptySlot); k++) {
                                    // countRowCells is evaluated again on each pass, so the loop
                                    // bound follows the row as dealCard and arrangeItems change
                                    // it.
                                    int cellId = GameEngine.getCellId(GameEngine.emptySlot, k);
                                    int bonus = GameEngine.getStat(cellId, 3);
                                    if (bonus == 0) {
                                        GameEngine.dealCard(cellId);
                                        arrangeItems(GameEngine.emptySlot);
                                    }
                                }
                            }
                        } else if (GameEngine.curMonth == 0 && GameEngine.curDay == 2
                                && (GameEngine.curYear - 2012 == 49 || GameEngine.curYear - (GameState.baseYear + 1947) == 70)) {
                            // In other years, day 2 of month 0 queues event 16 when the year is 49
                            // past the tested year, or 70 past baseYear + 1947.
                            GameState.queueEvent(16, -1, -1, -1, -1, -1, -1, -1, -1, -1);
                        }
                        // Month 10 ends phase 6 with no further action.
                        if (GameEngine.curMonth == 10) {
                            return;
                        }
                        // Month 11 runs a schedule by day. Day 1 refreshes previews, day 2 lowers
                        // stat 3 and warns about old pieces, day 3 opens screen 133, day 6 clears
                        // vibrationOn and opens screen 134, and day 7 releases pieces. Other days
                        // do nothing.
                        if (GameEngine.curMonth == 11 && GameEngine.curDay != 0) {
                            if (GameEngine.curDay == 1) {
                                refreshBoardPreviews(true);
                                return;
                            }
                            if (GameEngine.curDay == 2) {
                                for (int k = 0; k < GameEngine.countRowCells(GameEngine.emptySlot); k++) {
                                    int cellId = GameEngine.getCellId(GameEngine.emptySlot, k);
                                    // Each piece in emptySlot loses one point of stat 3, so a
                                    // piece holding 1 reaches 0 here and becomes eligible for
                                    // release on day 7.
                                    GameEngine.setStat(cellId, 3, GameEngine.getStat(cellId, 3) - 1);
                                }
                                collectSelectablePieces(true);
                                // warn when a piece has reached age 40
                                for (int k = 0; k < GameEngine.countRowCells(GameEngine.emptySlot); k++) {
                                    int cellId = GameEngine.getCellId(GameEngine.emptySlot, k);
                                    // Entries reported as -1 are skipped before their age is read.
                                    if (cellId != -1) {
                                        int age = GameEngine.getRecordAge(cellId);
                                        if (age >= 40) {
                                            GameState.queueEvent(55, 579, -1, -1, -1, cellId, -1, -1, -1, -1);
                                        }
                                    }
                                }
                                return;
                            }
                            if (GameEngine.curDay == 3) {
                                // Day 3 switches to screen 133 before advancing the timer.
                                ScreenFlow.setScreen(133);
                                tickTimer();
                                return;
                            }
                            if (GameEngine.curDay == 7) {
                                for (int k = 0; k < GameEngine.countRowCells(GameEngine.emptySlot); k++) {
                                    int cellId = GameEngine.getCellId(GameEngine.emptySlot, k);
                                    int age = GameEngine.getRecordAge(cellId);
                                    int bonus = GameEngine.getStat(cellId, 3);
                                    // A piece is released when its age is 40 or more or its stat 3
                                    // has run down to 0. These match the day-2 warning threshold
                                    // and the day-2 decrement.
                                    if (age >= 40 || bonus == 0) {
                                        GameEngine.dealCard(cellId);
                                        arrangeItems(GameEngine.emptySlot);
                                    }
                                }
                                // Screen 69 is shown once the release loop has finished.
                                ScreenFlow.setScreen(69);
                                return;
                            }
                            if (GameEngine.curDay == 6) {
                                // Clearing vibrationOn here matters later: phase 36 checks it
                                // first when choosing its closing screen.
                                GameEngine.vibrationOn = false;
                                tickTimer();
                                ScreenFlow.setScreen(134);
                                // The break leaves the switch and reaches the final return, which
                                // has the same effect as the returns used elsewhere.
                                break;
                            }
                            return;
                        }
                    }
                    return;
                case 8:
                    // Phase 8 runs only in months 1 through 10 once the level is ready. Previews
                    // are refreshed with false, unlike the month-11 day-1 call, and then the level
                    // table is rebuilt for the current depth.
                    if (GameEngine.flagS2 && GameState.levelReady && GameEngine.curMonth > 0 && GameEngine.curMonth <= 10) {
                        refreshBoardPreviews(false);
                        GameEngine.buildLevelTable(GameEngine.depth, true, false);
                        return;
                    }
                    return;
                case 10:
                    // Phase 10 advances the timer once per pass while flagS2 and levelReady are
                    // both set.
                    if (GameEngine.flagS2 && GameState.levelReady) {
                        tickTimer();
                        return;
                    }
                    return;
                case 12:
                    // Phase 12 generates transfer offers in months 0, 1 and 6 once the level is
                    // ready. Unsolicited bids come on every third day, and bids on pieces in cell
                    // state 1 come on each pass.
                    if (GameEngine.flagS2 && GameState.levelReady
                            && (GameEngine.curMonth == 0 || GameEngine.curMonth == 1 || GameEngine.curMonth == 6)) {
                        // Days 0, 3, 6 and so on pass this test.
                        if (GameEngine.curDay % 3 == 0) {
                            // random offers for free pieces
                            int[] offered = new int[30];
                            // The array is padded with -1 so that unused slots read as empty.
                            for (int n = 0; n < offered.length; n++) {
                                offered[n] = -1;
                            }
                            int offeredCount = 0;
                            // The loop bound calls randomRange again on every iteration, so the
                            // number of pieces drawn is itself random and can be zero.
                            for (int k = 0; k < GameEngine.randomRange(0, 3); k++) {
                                int player = GameEngine.getCellId(GameEngine.emptySlot, GameEngine.randomRange(1, GameEngine.countRowCells(GameEngine.emptySlot)));
                                if (player != -1) {
                                    int cellFlag = GameEngine.getCellState(player);
                                    boolean locked = GameEngine.getStat(player, 4) == 1;
                                    // Only pieces with cell state 0 and stat 4 other than 1 are
                                    // offered. The same piece can be drawn more than once.
                                    if (cellFlag == 0 && !locked) {
                                        offered[offeredCount] = player;
                                        offeredCount++;
                                    }
                                }
                            }
                            // buyers holds at most 10 slots and is filled across all offered
                            // pieces without being cleared. Later pieces therefore choose among
                            // the slots gathered for earlier ones as well.
                            int[] buyers = new int[10];
                            int buyerCount = 0;
                            int[][] madeOffers = new int[3][2];
                            for (int n = 0; n < offeredCount; n++) {
                                if (offered[n] != -1) {
                                    for (int slot = 0; slot < GameEngine.cellCount; slot++) {
                                        // A slot can bid when it is not emptySlot, holds 25 cells
                                        // or fewer, and 60% of its max value exceeds the piece
                                        // value, with integer division done first. Example: max
                                        // 1000 gives 1000/10*6 = 600, so a piece worth 590
                                        // qualifies and one worth 600 does not. Max 95 gives only
                                        // 9*6 = 54.
                                        if (slot != GameEngine.emptySlot && GameEngine.countRowCells(slot) <= 25
                                                && GameEngine.getMaxValue(slot) / 10 * 6 > GameStateHandler.computeItemValue(offered[n], false)
                                                && buyerCount < buyers.length) {
                                            buyers[buyerCount] = slot;
                                            buyerCount++;
                                        }
                                    }
                                    short team = -1;
                                    boolean makeOffer = true;
                                    if (buyerCount != 0) {
                                        // The buyer is a random pick among every slot gathered so
                                        // far.
                                        team = (short) buyers[GameEngine.randomRange(0, buyerCount - 1)];
                                        // The offer is skipped if an earlier piece in this pass
                                        // already produced the same team and piece pair, which
                                        // happens when a piece was drawn twice.
                                        for (int c = 0; c < n; c++) {
                                            if (madeOffers[c][0] == team && madeOffers[c][1] == offered[n]) {
                                                makeOffer = false;
                                            }
                                        }
                                        // No offers are made while emptySlot holds 16 cells or
                                        // fewer. This keeps its roster above the size that phase 6
                                        // checks first.
                                        if (GameEngine.countRowCells(GameEngine.emptySlot) <= 16) {
                                            makeOffer = false;
                                        }
                                    } else {
                                        // With no eligible buyer, no offer is made for this piece.
                                        makeOffer = false;
                                    }
                                    if (makeOffer) {
                                        GameState.queueAction(4, team, GameEngine.emptySlot, offered[n], 0);
                                        // madeOffers is indexed by the piece's position n, which
                                        // is what the c < n scan above reads.
                                        madeOffers[n][0] = team;
                                        madeOffers[n][1] = offered[n];
                                    }
                                }
                            }
                        }
                        // In the second pass, pieces in emptySlot with cell state 1 and stat 4
                        // other than 1 can draw bids from other slots.
                        for (int i3 = 0; i3 <= GameEngine.countRowCells(GameEngine.emptySlot); i3++) {
                            int cellId = GameEngine.getCellId(GameEngine.emptySlot, i3);
                            if (cellId != -1) {
                                int offerStatus = GameEngine.getCellState(cellId);
                                boolean lockedOffer = GameEngine.getStat(cellId, 4) == 1;
                                if (offerStatus == 1 && !lockedOffer) {
                                    // candidates and candidateCount are shared GameState fields,
                                    // rebuilt from zero for each piece.
                                    GameState.candidateCount = 0;
                                    int pieceVal = GameStateHandler.computeItemValue(cellId, false);
                                    int candidateIndex = 0;
                                    for (int slot = 0; slot < GameEngine.cellCount; slot++) {
                                        // A slot qualifies when half its max value exceeds the
                                        // piece value and a random draw from 0 to 3 comes out at 2
                                        // or below. emptySlot never bids on its own piece.
                                        // Example: max 800 gives 400, so a piece worth 350
                                        // qualifies, subject to the draw.
                                        if (GameEngine.getMaxValue(slot) / 2 > pieceVal && GameEngine.randomRange(0, 3) <= 2 && slot != GameEngine.emptySlot) {
                                            GameState.candidates[candidateIndex++] = (short) slot;
                                            GameState.candidateCount++;
                                        }
                                    }
                                    int offerCount;
                                    // A piece that already has a pending transfer gets no new bids
                                    // on this pass.
                                    if (MatchScreen.hasPendingTransfer(cellId, -1)) {
                                        offerCount = 0;
                                    } else {
                                        offerCount = GameEngine.randomRange(0, 3);
                                    }
                                    // Bids need both a positive draw and at least one candidate.
                                    if (offerCount > 0 && GameState.candidateCount > 0) {
                                        if (GameState.candidateCount > offerCount) {
                                            // With more candidates than bids, a random start picks
                                            // a run of offerCount consecutive candidates. Example:
                                            // 5 candidates and 2 bids call randomRange(0, 2), so
                                            // the run stays within indices 0 to 3.
                                            int start = GameEngine.randomRange(0, GameState.candidateCount - offerCount - 1);
                                            for (int n = 0; n < offerCount; n++) {
                                                short team = GameState.candidates[start + n];
                                                // A team that already has a matching player for this
                                                // piece is skipped. The roster floor of more than 16
                                                // cells is checked again for each bid.
                                                if (!MatchScreen.hasMatchingPlayer(team, cellId) && GameEngine.countRowCells(GameEngine.emptySlot) > 16) {
                                                    GameState.queueAction(4, team, GameEngine.emptySlot, cellId, -1);
                                                }
                                            }
                                        } else if (GameEngine.countRowCells(GameEngine.emptySlot) > 16) {
                                            for (int n = 0; n < GameState.candidateCount; n++) {
                                                GameState.queueAction(4, GameState.candidates[n], GameEngine.emptySlot, cellId, -1);
                                            }
                                        }
                                    }
                                }
                            }
                        }
                        return;
                    }
                    return;
                case 14:
                    // Phase 14 sets levelReady the first time it finds it clear and decodes the
                    // row for the current month and depth. Later passes do nothing while the flag
                    // stays set.
                    if (!GameState.levelReady) {
                        GameState.levelReady = true;
                        GameEngine.decodeRow(GameEngine.curMonth, GameEngine.depth, false, false);
                        return;
                    }
                    return;
                case 16:
                    return;
                case 18:
                    // Phase 18 closes the turn. findNext moves on, busy is cleared so phase 4
                    // stops applying actions, input is handled for the current day and month, and
                    // the state is marked dirty.
                    GameEngine.findNext();
                    GameEngine.busy = false;
                    GameEngine.handleInput(GameEngine.curDay, false, GameEngine.curMonth, 0, -1);
                    GameState.dirty = true;
                    // The current mode, count and direction are copied from the values the engine
                    // now holds, and then the per-turn state is reset.
                    GameEngine.mode = GameEngine.cellState;
                    GameEngine.count = GameEngine.rowCount;
                    GameEngine.dirB = GameEngine.dirA;
                    resetTurnState();
                    return;
                case 20:
                    if (!GameState.paused) {
                        // Phase 20 walks the stored records from the last to the first. pos and
                        // recordIndex start equal and are decremented together, so both name the
                        // current record.
                        int pos = GameState.recordCount - 1;
                        int recordIndex = GameState.recordCount - 1;
                        while (pos >= 0) {
                            // type stays -1 when reading the record throws, so the checks keyed on
                            // positive types below do not match it.
                            byte type = -1;
                            // The labelled block lets any stage end the work on this record with
                            // break checks while still reaching the index decrements after it.
                            // Each stage has its own try, so a failure in one still lets the later
                            // stages run.
                            checks: {
                                try {
                                    // The record is skipped when its index is out of range, it is
                                    // null, or byte 21 is 1, which type 3 sets once a record is
                                    // settled. The assignment inside the test also loads the
                                    // record into curRecord for the stages below.
                                    if (recordIndex >= GameState.recordCount || GameState.recordAt(recordIndex) == null
                                            || (GameState.curRecord = GameState.recordAt(recordIndex))[21] == 1) {
                                        break checks;
                                    }
                                    type = GameState.curRecord[0];
                                } catch (Exception ex) {}
                                try {
                                    // Records whose byte 16 has reached 2 or more get only this
                                    // cleanup and skip the handlers. If neither the short at
                                    // offset 1 nor the short at offset 23 is emptySlot, nothing is
                                    // done; otherwise types up to 6 are removed from the cache.
                                    // The & 0xffff turns the signed shorts into slot numbers from
                                    // 0 to 65535.
                                    if (type > 0 && GameState.curRecord[16] >= 2) {
                                        if ((GameEngine.readShort(GameState.curRecord, 1) & 0xffff) != GameEngine.emptySlot
                                                && (GameEngine.readShort(GameState.curRecord, 23) & 0xffff) != GameEngine.emptySlot) {
                                            break checks;
                                        }
                                        if (type <= 6) {
                                            MatchScreen.removeCachedRecord(recordIndex);
                                            break checks;
                                        }
                                        if (type == 2 && GameState.curRecord[9] == 1) {
                                            GameState.curRecord[9] = 0;
                                            break checks;
                                        }
                                        if (type == 5 && GameState.curRecord[9] == -1) {
                                            GameState.curRecord[9] = 0;
                                            break checks;
                                        }
                                        if (type == 4) {
                                            MatchScreen.removeCachedRecord(recordIndex);
                                        }
                                        break checks;
                                    }
                                } catch (Exception ex) {}
                                try {
                                    // A type-15 record whose byte 4 lies outside 0..2 is reset to
                                    // 1, but only while byte 17 is 3 or less.
                                    if (type == 15 && (GameState.curRecord[4] > 2 || GameState.curRecord[4] < 0) && GameState.curRecord[17] <= 3) {
                                        GameState.curRecord[4] = 1;
                                    }
                                    // A type-7 record is dropped once byte 16 is non-negative, or
                                    // when the piece at offset 3 no longer belongs to emptySlot.
                                    if (type == 7 && (GameState.curRecord[16] >= 0
                                            || GameEngine.getOwnerId(GameEngine.readShort(GameState.curRecord, 3)) != GameEngine.emptySlot)) {
                                        MatchScreen.removeCachedRecord(recordIndex);
                                        break checks;
                                    }
                                } catch (Exception ex) {}
                                try {
                                    // The per-type handlers read these offsets: the short at 1 is
                                    // the seller slot and the short at 3 the piece. The int at 5
                                    // is the price and the int at 11 the offer. Byte 15 is the
                                    // outcome, byte 16 a progress counter and byte 17 the fee.
                                    // Bytes 18 and 19 stamp the month and day, byte 20 is a step
                                    // marker, and the short at 23 is the buyer slot.
                                    switch (type) {
                                        case 1:
                                            // A type-1 record outside months 2 and 7 queues action
                                            // 2 once, since byte 20 moves from -1 to 0, and is
                                            // dropped from the cache. In months 2 and 7 only its
                                            // marker is cleared.
                                            if (GameEngine.curMonth != 2 && GameEngine.curMonth != 7) {
                                                if (GameState.curRecord[20] == -1) {
                                                    GameState.queueAction(2, -1, -1, -1, 1);
                                                    GameState.curRecord[20] = 0;
                                                }
                                                MatchScreen.removeCachedRecord(pos);
                                                break;
                                            }
                                            GameState.curRecord[20] = 0;
                                            break;
                                        case 2:
                                            // Type 2 fires once. Byte 9 is set to 99 and byte 20
                                            // to 3, so later passes no longer match.
                                            if (GameState.curRecord[10] == 1 && GameState.curRecord[9] != 99 && GameState.curRecord[20] == -1) {
                                                GameState.curRecord[20] = 3;
                                                short target = GameEngine.readShort(GameState.curRecord, 3);
                                                // The target keeps its low four state bits and gains
                                                // bits 0x20 and 0x80; any other upper bits are
                                                // cleared. Example: state 0x47 becomes 0x07 | 0xA0 =
                                                // 0xA7.
                                                GameEngine.setCellState(target, GameEngine.getCellState(target) & 0xf | 0x20 | 0x80);
                                                GameState.curRecord[9] = 99;
                                                // totalValue grows by the price stored at offset 5.
                                                GameState.totalValue += GameEngine.readInt(GameState.curRecord, 5);
                                            }
                                            break;
                                        case 3:
                                            // Type 3 is handled once byte 16 is non-zero. The
                                            // record is taken out of the cache, resolved through
                                            // processPlayerEvent, and put back with its result and
                                            // today's stamp.
                                            if (GameState.curRecord[16] != 0) {
                                                MatchScreen.removeCachedRecord(pos);
                                                if (GameState.curRecord[21] != 1) {
                                                    // The returned outcome is stored in byte 15, and
                                                    // byte 0 is rewritten with the type read at the
                                                    // start of this record.
                                                    int result = MatchScreen.processPlayerEvent(GameState.curRecord);
                                                    GameState.curRecord[15] = (byte) result;
                                                    GameState.curRecord[0] = type;
                                                    GameState.curRecord[18] = (byte) GameEngine.curMonth;
                                                    GameState.curRecord[19] = (byte) GameEngine.curDay;
                                                    // An outcome of 2 leaves the record open so that it
                                                    // can be resolved again on a later pass. Any other
                                                    // outcome marks it finished through byte 21.
                                                    if (GameState.curRecord[15] != 2) {
                                                        GameState.curRecord[21] = 1;
                                                    }
                                                    MatchScreen.cacheRecord(GameState.curRecord);
                                                }
                                            }
                                            break;
                                        case 4:
                                            // A type-4 record whose buyer is another slot is
                                            // dropped, and action 5 is queued.
                                            if ((GameEngine.readShort(GameState.curRecord, 23) & 0xffff) != GameEngine.emptySlot) {
                                                MatchScreen.removeCachedRecord(pos);
                                                GameState.queueAction(5, -1, -1, -1, 1);
                                            }
                                            break;
                                        case 5:
                                            // A type-5 record with byte 9 at -1 is held in months
                                            // 2 and 7 by setting byte 9 to 0. In other months,
                                            // once byte 16 is not -1, it is dropped and action 6
                                            // is queued.
                                            if (GameState.curRecord[9] == -1 && (GameEngine.curMonth == 2 || GameEngine.curMonth == 7)) {
                                                GameState.curRecord[9] = 0;
                                                break;
                                            }
                                            if (GameState.curRecord[9] == -1 && GameState.curRecord[16] != -1) {
                                                MatchScreen.removeCachedRecord(pos);
                                                GameState.queueAction(6, -1, -1, -1, 1);
                                            }
                                            break;
                                        case 6:
                                            // Type 6 runs until its outcome byte holds 99. An
                                            // outcome above 1, read unsigned, lets the deal go
                                            // ahead through tryAssign with the price at offset 5,
                                            // the offer and the fee.
                                            if (GameState.curRecord[15] != 99) {
                                                int seller = GameEngine.readShort(GameState.curRecord, 1) & 0xffff;
                                                int buyer = GameEngine.readShort(GameState.curRecord, 23) & 0xffff;
                                                short player = GameEngine.readShort(GameState.curRecord, 3);
                                                int offer = GameEngine.readInt(GameState.curRecord, 11);
                                                if ((GameState.curRecord[15] & 0xff) > 1) {
                                                    int result = GameEngine.tryAssign(player, buyer, seller, GameEngine.readInt(GameState.curRecord, 5), offer, GameState.curRecord[17]);
                                                    int price = GameEngine.readInt(GameState.curRecord, 5);
                                                    // After a negative result, events 63 and 61 are
                                                    // queued only when emptySlot is the buyer, and the
                                                    // record is left unchanged.
                                                    if (result < 0) {
                                                        // the buyer could not afford the transfer
                                                        if (buyer == GameEngine.emptySlot) {
                                                            GameState.queueEvent(63, 587, -1, seller, -1, player, -1, GameState.curRecord[10], price, -1);
                                                            GameState.queueEvent(61, 585, -1, -1, -1, player, -1, -1, price, -1);
                                                        }
                                                        break;
                                                    }
                                                    // A result of 0, 1 or 2 with emptySlot buying queues
                                                    // event 65 and sets byte 16 to 2. On the next pass
                                                    // that sends the record to the early cleanup above.
                                                    if (buyer == GameEngine.emptySlot && result >= 0 && result < 3) {
                                                        if (GameState.curRecord[0] == 3 && GameState.curRecord[15] == 1) {
                                                            GameState.curRecord[15] = -1;
                                                        }
                                                        GameState.queueEvent(65, type, seller, buyer, result, player, -1, -1, -1, -1);
                                                        GameState.curRecord[16] = 2;
                                                    }
                                                    // Every non-negative result gives the piece bonus
                                                    // type 2.
                                                    GameEngine.setBonusType(player, 2);
                                                    break;
                                                }
                                                // An outcome of 0 with emptySlot as buyer instead
                                                // sets state bits 0x20 and 0x80 on the piece,
                                                // keeping its low four bits.
                                                if (GameState.curRecord[15] == 0 && (GameEngine.readShort(GameState.curRecord, 23) & 0xffff) == GameEngine.emptySlot) {
                                                    GameEngine.setCellState(player, GameEngine.getCellState(player) & 0xf | 0x20 | 0x80);
                                                }
                                            }
                                            break;
                                        case 7:
                                            {
                                                // Type 7 starts with byte 16 at -1, and the funds
                                                // check runs once. Byte 16 becomes 0, or 3 with
                                                // action 23 queued and the record kept, when
                                                // emptySlot's available funds fall short of the
                                                // price minus the slot value. Example: price 500,
                                                // slot value 200 and 250 available give 250 < 300,
                                                // so handling stops here.
                                                if (GameState.curRecord[16] == -1) {
                                                    short player = GameEngine.readShort(GameState.curRecord, 3);
                                                    int price = GameEngine.readInt(GameState.curRecord, 11);
                                                    int slotValue = GameEngine.findSlotValue(player, -1);
                                                    GameState.curRecord[16] = 0;
                                                    if (GameEngine.getAvailable(GameEngine.emptySlot) < price - slotValue) {
                                                        GameState.curRecord[16] = 3;
                                                        GameState.queueAction(23, player, price, GameState.curRecord[17], 1);
                                                        break;
                                                    }
                                                }
                                                // Otherwise the deal is valued by
                                                // computeTransferValue, with the seller passed for
                                                // both slot arguments.
                                                int seller = GameEngine.readShort(GameState.curRecord, 1) & 0xffff;
                                                short player = GameEngine.readShort(GameState.curRecord, 3);
                                                int price = GameEngine.readInt(GameState.curRecord, 11);
                                                byte fee = GameState.curRecord[17];
                                                int value;
                                                // The deal is refused below 50, refused half the
                                                // time from 50 to 54 on the low random bit, and
                                                // accepted from 55 up. Example: 52 passes the first
                                                // test and then depends on the flip, 45 is always
                                                // refused, and 60 is always accepted.
                                                if ((value = MatchScreen.computeTransferValue(player, price, fee, seller, seller, false)) < 55
                                                        && (value < 50 || (GameEngine.random.nextInt() & 1) == 0)) {
                                                    // A refusal stores outcome 0 and sets stat 3 of the
                                                    // piece to 0.
                                                    GameState.curRecord[15] = 0;
                                                    GameEngine.setStat(player, 3, 0);
                                                } else {
                                                    int slotValue = GameEngine.findSlotValue(player, -1);
                                                    // Acceptance credits balance with the price minus
                                                    // the slot value, scaled through scaleByLevel, and
                                                    // stores the value as the outcome.
                                                    GameEngine.balance += GameEngine.scaleByLevel(price - slotValue);
                                                    GameState.curRecord[15] = (byte) value;
                                                    // findCellIndex packs the owner above bit 8 and the
                                                    // cell into the low eight bits, so 0x0305 gives
                                                    // owner 3 and cell 5. The price is written to
                                                    // cellExtra only when emptySlot owns the piece.
                                                    int cellIndex = GameEngine.findCellIndex(player);
                                                    int owner = cellIndex >> 8 & 0xffff;
                                                    int cell = cellIndex & 0xff;
                                                    if (owner == GameEngine.emptySlot) {
                                                        GameEngine.cellExtra[cell] = price;
                                                    }
                                                    // The fee becomes the piece's stat 3, and its cell
                                                    // state is cleared to 0.
                                                    GameEngine.setStat(player, 3, fee);
                                                    GameEngine.setCellState(player, 0);
                                                }
                                                // The record is re-cached with today's month and day
                                                // whether the deal was accepted or refused.
                                                MatchScreen.removeCachedRecord(pos);
                                                GameState.curRecord[18] = (byte) GameEngine.curMonth;
                                                GameState.curRecord[19] = (byte) GameEngine.curDay;
                                                MatchScreen.cacheRecord(GameState.curRecord);
                                                break;
                                            }
                                        case 23:
                                        case 24:
                                            // Types 23 and 24 run once while byte 20 is -1. A
                                            // type-23 piece owned by emptySlot gets cell state 2
                                            // and any other gets bonus type 2. The record is then
                                            // re-cached with today's stamp and byte 20 set to 0 so
                                            // it does not run again.
                                            if (GameState.curRecord[20] == -1) {
                                                short player = GameEngine.readShort(GameState.curRecord, 3);
                                                int ownerSlot = GameEngine.getOwnerId(player);
                                                if (type == 23 && ownerSlot == GameEngine.emptySlot) {
                                                    GameEngine.setCellState(player, 2);
                                                } else {
                                                    GameEngine.setBonusType(player, 2);
                                                }
                                                MatchScreen.removeCachedRecord(pos);
                                                GameState.curRecord[18] = (byte) GameEngine.curMonth;
                                                GameState.curRecord[19] = (byte) GameEngine.curDay;
                                                GameState.curRecord[20] = 0;
                                                MatchScreen.cacheRecord(GameState.curRecord);
                                            }
                                            break;
                                        case 116:
                                            // Type 116 acts only with byte 16 at -1 and a positive
                                            // byte 9. Byte 20 selects the step: 1 settles the deal
                                            // and 3 reopens it.
                                            if (GameState.curRecord[16] == -1 && GameState.curRecord[9] > 0) {
                                                if (GameState.curRecord[20] == 1) {
                                                    int seller = GameEngine.emptySlot & 0xffff;
                                                    int buyer = GameEngine.readShort(GameState.curRecord, 23) & 0xffff;
                                                    short player = GameEngine.readShort(GameState.curRecord, 3);
                                                    int price = GameEngine.readInt(GameState.curRecord, 5);
                                                    int offer = GameEngine.readInt(GameState.curRecord, 11);
                                                    byte fee = GameState.curRecord[17];
                                                    // A price above emptySlot's max value cancels the
                                                    // deal. Every type-3 record from emptySlot for the
                                                    // same piece gets outcome 0, and action 24 is queued
                                                    // instead.
                                                    if (price > GameEngine.getMaxValue(GameEngine.emptySlot)) {
                                                        for (int n = 0; n < GameState.recordCount; n++) {
                                                            byte[] record;
                                                            if ((record = GameState.recordAt(n))[0] == 3
                                                                    && GameEngine.emptySlot == (GameEngine.readShort(record, 1) & 0xffff)
                                                                    && player == GameEngine.readShort(record, 3)) {
                                                                record[15] = 0;
                                                            }
                                                        }
                                                        GameState.queueAction(24, seller, buyer, player, price);
                                                        break;
                                                    }
                                                    int result;
                                                    // A negative result queues event 62 and leaves the
                                                    // record unchanged.
                                                    if ((result = GameEngine.tryAssign(player, buyer, seller, GameEngine.readInt(GameState.curRecord, 5), offer, fee)) < 0) {
                                                        GameState.queueEvent(62, 586, seller, buyer, -1, player, -1, GameState.curRecord[10], price, -1);
                                                        break;
                                                    }
                                                    // A result of 0 to 2 with emptySlot on either side
                                                    // queues event 65 and moves byte 16 to 2.
                                                    if ((buyer == GameEngine.emptySlot || seller == GameEngine.emptySlot) && result >= 0 && result < 3) {
                                                        GameState.queueEvent(65, type, seller, buyer, result, player, -1, -1, -1, -1);
                                                        GameState.curRecord[16] = 2;
                                                    }
                                                    GameEngine.setBonusType(player, 2);
                                                    break;
                                                }
                                                // Step 3 returns the record to step -1 with byte 16
                                                // at -1 and re-caches it with today's stamp.
                                                if (GameState.curRecord[20] == 3) {
                                                    GameState.curRecord[20] = -1;
                                                    GameState.curRecord[16] = -1;
                                                    GameState.curRecord[18] = (byte) GameEngine.curMonth;
                                                    GameState.curRecord[19] = (byte) GameEngine.curDay;
                                                    MatchScreen.removeCachedRecord(pos);
                                                    MatchScreen.cacheRecord(GameState.curRecord);
                                                }
                                            }
                                            break;
                                        default:
                                            // Any other type stored in a 20-byte record counts
                                            // byte 17 down once per pass and is dropped when it
                                            // reaches 0 or below. Example: byte 17 at 3 lasts
                                            // three passes.
                                            if (GameState.curRecord.length == 20) {
                                                GameState.curRecord[17]--;
                                                if (GameState.curRecord[17] <= 0) {
                                                    MatchScreen.removeCachedRecord(pos);
                                                }
                                            }
                                            break;
                                    }
                                } catch (Exception ex) {}
                                try {
                                    // The counter at byte 16 advances for types 6 and up, and for
                                    // lower types only while it is 0 or below. Types 1, 2 and 3
                                    // advance again while it is not -1. Example: a type-3 record
                                    // at 1 goes to 2 in one pass, which routes it to the early
                                    // cleanup next time; at 0 it also reaches 2.
                                    if (type >= 6 || type < 6 && GameState.curRecord[16] <= 0) {
                                        GameState.curRecord[16]++;
                                    }
                                    if ((type == 1 || type == 3 || type == 2) && GameState.curRecord[16] != -1) {
                                        GameState.curRecord[16]++;
                                    }
                                    // A type-3 record with outcome 1 is forced to 2.
                                    if (GameState.curRecord[0] == 3 && GameState.curRecord[15] == 1) {
                                        GameState.curRecord[16] = 2;
                                    }
                                    // mark the record as invalid when it is no longer in the list
                                    for (int n = 0; n < GameState.recordCount && GameState.recordAt(n) != GameState.curRecord; n++) {
                                        if (n == GameState.recordCount - 1) {
                                            GameState.curRecord[0] = -1;
                                        }
                                    }
                                } catch (Exception ex) {}
                            }
                            pos--;
                            recordIndex--;
                        }
                        // On day 0 of months 2 and 7, after the record walk, every bonus id is
                        // reset to -1. Event 64 is queued only if one of them was set, and event
                        // 57 is queued either way.
                        if (GameEngine.curDay == 0 && (GameEngine.curMonth == 2 || GameEngine.curMonth == 7)) {
                            boolean hashit = false;
                            for (int n = 0; n < GameEngine.bonusIds.length; n++) {
                                if (GameEngine.bonusIds[n] != -1) {
                                    hashit = true;
                                }
                                GameEngine.bonusIds[n] = -1;
                            }
                            if (hashit) {
                                GameState.queueEvent(64, 588, -1, -1, -1, -1, -1, -1, -1, -1);
                            }
                            GameState.queueEvent(57, 581, -1, -1, -1, -1, -1, -1, -1, -1);
                            return;
                        }
                    }
                    return;
                case 22:
                    if (!GameState.paused) {
                        // Phase 22 zeroes the five counters unless the game is paused.
                        GameState.statA = 0;
                        GameState.statB = 0;
                        GameState.statC = 0;
                        GameState.statD = 0;
                        GameState.statE = 0;
                        return;
                    }
                    return;
                case 36:
                    // Phase 36 builds the end-of-turn result, and in month 0 the last selection is
                    // cleared first.
                    if (GameEngine.curMonth == 0 && GameState.lastSelection != -1) {
                        try {
                            GameState.lastSelection = -1;
                        } catch (Exception ex) {
                            GameState.lastSelection = -1;
                        }
                    }
                    // refreshed is cleared before updateListWindow runs.
                    GameState.refreshed = false;
                    updateListWindow();
                    // needsRetry survives only when no tracked record is an open type-4 bid,
                    // meaning one with byte 20 at -1 and byte 16 at 0.
                    if (GameState.needsRetry) {
                        boolean bidding = false;
                        for (int n = 0; n < GameState.trackedCount; n++) {
                            byte[] curRec = GameState.recordAt(GameState.trackedRecords[n]);
                            if (curRec[0] == 4 && curRec[20] == -1 && curRec[16] == 0) {
                                bidding = true;
                                break;
                            }
                        }
                        GameState.needsRetry = !bidding;
                    }
                    // Records are flushed before the screen is chosen.
                    GameState.flushRecords();
                    // The screen is chosen in order. vibrationOn forces screen 136 with needsRetry
                    // set. busy queues actions 12 and 25 unless paused, then shows screen 256 with
                    // the overlay when slotIndex lies strictly inside slotTable, and 133
                    // otherwise. With records present the choice depends on open transfers; with
                    // none, needsRetry picks 136 over 134.
                    if (GameEngine.vibrationOn) {
                        GameState.needsRetry = true;
                        finishTurn();
                        ScreenFlow.setScreen(136);
                    } else if (GameEngine.busy) {
                        if (!GameState.paused) {
                            GameState.queueAction(12, -1, -1, -1, -1);
                            GameState.queueAction(25, -1, -1, -1, -1);
                        }
                        if (GameState.slotIndex > 0 && GameState.slotIndex < GameState.slotTable.length) {
                            GameState.showOverlay = true;
                            GameState.needsRetry = true;
                            ScreenFlow.setScreen(256);
                        } else {
                            GameState.needsRetry = false;
                            ScreenFlow.setScreen(133);
                        }
                    } else if (GameState.recordCount > 0) {
                        finishTurn();
                        boolean hasTransfers = false;
                        for (int n = GameState.recordCount - 1; n >= 0; n--) {
                            // A record counts as an open transfer when the high nibble of byte 19
                            // is zero and isOpenTransfer accepts it. The scan starts at the newest
                            // record, stops at the first hit, and leaves that record in curRecord.
                            if (((GameState.curRecord = GameState.recordAt(n))[19] & 0xf0) == 0 && isOpenTransfer(GameState.curRecord)) {
                                hasTransfers = true;
                                break;
                            }
                        }
                        // Without a pending retry, open transfers lead to screen 133 only when
                        // slotIndex exceeds the table length, and to 134 otherwise. With a retry
                        // pending, open transfers give 133 and none give 136.
                        if (!GameState.needsRetry) {
                            if (hasTransfers && GameState.slotIndex > GameState.slotTable.length) {
                                ScreenFlow.setScreen(133);
                            } else {
                                ScreenFlow.setScreen(134);
                            }
                        } else if (hasTransfers) {
                            ScreenFlow.setScreen(133);
                        } else {
                            ScreenFlow.setScreen(136);
                        }
                    } else {
                        finishTurn();
                        if (!GameState.needsRetry) {
                            ScreenFlow.setScreen(134);
                        } else {
                            ScreenFlow.setScreen(136);
                        }
                    }
                    // Whichever screen was chosen, the pause flag is cleared and findPrevious runs
                    // last.
                    GameState.paused = false;
                    GameEngine.findPrevious();
                    return;
                default:
                    return;
            }
            return;
        } catch (Exception err) {
            return;
        }
    }
}
