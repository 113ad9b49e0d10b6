/**
 * Keeps the game's seat, group and round state in static fields and rebuilds it from several
 * directions. prepareSelection fills the shared selection buffer for the player's seat pair, based
 * on the turn number stage * 8 + step. replayTurns and replayOthers bring every other seat and
 * group forward from lastReplayedTurn to the current turn, and swapState saves and restores state
 * around each replay. redistributeCards sorts each seat's cards, records the top two as pair
 * leaders and collects unique cards through collectUnique. resetGame clears state and writes three
 * 359-byte save blocks, while updateFlags and updateScore derive the player's flags, levels and
 * points from pairLeaders, groupCards and results.
 */
public final class MenuScreen extends GameCanvas {
    private static short[][]	shortTables;
    private static boolean		refreshNeeded;
    private static boolean		inputLocked;
    private static boolean		paused;
    private static boolean		confirmPending;
    private static String		statusText;
    private static boolean		menuVisible;
    private static boolean		roundActive;
    private static int[]		intTable;
    /**
     * Pairs of inclusive slot bounds: collectUnique reads range r from rangeBounds[2r] to
     * rangeBounds[2r+1], for ranges 0 through 4.
     */
    private static int[]		rangeBounds;
    /**
     * For each of the five ranges, how many leading uniqueCards entries collectUnique searches
     * before treating a card as new.
     */
    private static int[]		rangeLimits;
    /**
     * Only ever increased in the shown code: 10 for group level 5, 2 for pair level 5 and 5 for
     * rank 1 on each updateScore call.
     */
    public static int			bonusPoints;

    /**
     * Sets selection and selectionCount. Mode 0 takes the partner seat's cards past its first
     * offset. Mode 1 takes the own seat's cards past its second offset, then the partner's leading
     * cards, then defaultFirst entries. Mode 2 takes 16 defaultSecond entries, or 16 blanks. Any
     * other mode only refreshes the work buffers.
     */
    private static void prepareSelection(int mode, boolean restricted) {
        // Seats 16 and up have no pair, so nothing is written.
        if (playerIndex >= 16) {
            return;
        }
        // Seats pair as even and odd neighbours. For example, playerIndex 5 and playerIndex 4 both
        // give firstSeat 4 and secondSeat 5.
        boolean			even = (playerIndex & 1) == 0;
        int			firstSeat = even ? playerIndex : playerIndex - 1;
        int			secondSeat = even ? playerIndex + 1 : playerIndex;
        // The work buffers are allocated once and then reused on every later call.
        if (workFirst == null) {
            workFirst = new short[20];
            workSecond = new short[32];
            workThird = new short[14];
        }

        // the current turn number is stage * 8 + step
        if (stage * 8 + step < 5) {
            // Turns 0 to 4 blank all three default arrays. Turns 5 and 6 keep defaultFirst, and
            // turns 7 and 8 keep defaultFirst and defaultSecond. For example, stage 0 and step 6
            // give turn 6, which blanks only the second and third arrays.
            fillShorts(defaultFirst, (short)-1);
            fillShorts(defaultSecond, (short)-1);
            fillShorts(defaultThird, (short)-1);
        } else if (stage * 8 + step < 7) {
            fillShorts(defaultSecond, (short)-1);
            fillShorts(defaultThird, (short)-1);
        } else if (stage * 8 + step < 9) {
            fillShorts(defaultThird, (short)-1);
        }

        // Seeding the work buffers from the defaults means each mode overwrites only its leading
        // entries, and the tail keeps default or -1 values.
        System.arraycopy(defaultFirst, 0, workFirst, 0, defaultFirst.length);
        System.arraycopy(defaultSecond, 0, workSecond, 0, workSecond.length);
        System.arraycopy(defaultThird, 0, workThird, 0, workThird.length);
        switch(mode) {
            case 0:
                // The count is the partner's cards from its first offset onward. For example, 12
                // cards with offset 4 give 8.
                selectionCount = seatCardCounts[secondSeat] - seatOffsets[secondSeat * 3];

                copySeatCards(selection, secondSeat, false);
                for (int index = seatOffsets[secondSeat * 3]; index < seatCardCounts[secondSeat]; index++) {
                    workFirst[index - seatOffsets[secondSeat * 3]] = selection[index];
                }
                // The whole buffer is copied, so entries past selectionCount still hold
                // defaultFirst values.
                System.arraycopy(workFirst, 0, selection, 0, workFirst.length);
                return;
            case 1: {
                // For example, 10 own cards with a second offset of 6 give 4. A partner first
                // offset of 3 adds 3. A partner count of 11 adds (11 - 3) / 2 = 4, for 11 in
                // total.
                selectionCount = seatCardCounts[firstSeat] - seatOffsets[firstSeat * 3 + 1];

                selectionCount += seatOffsets[secondSeat * 3];
                selectionCount += (seatCardCounts[secondSeat] - seatOffsets[secondSeat * 3]) / 2;
                copySeatCards(selection, firstSeat, false);
                int			from;
                // When the loop ends, from equals the own seat's card count, so from minus the
                // offset is the number of own cards written, and the partner's cards append after
                // them.
                for (from = seatOffsets[firstSeat * 3 + 1]; from < seatCardCounts[firstSeat]; from++) {
                    workSecond[from - seatOffsets[firstSeat * 3 + 1]] = selection[from];
                }

                copySeatCards(selection, secondSeat, false);
                int			next;
                for (next = 0; next < seatOffsets[secondSeat * 3]; next++) {
                    workSecond[next + from - seatOffsets[firstSeat * 3 + 1]] = selection[next];
                }

                // The shift binds looser than the subtraction, so this copies half of the
                // partner's remaining count. In restricted mode at turn 5 or earlier, that tail
                // keeps defaultSecond content instead.
                if (stage * 8 + step > 5 || !restricted) {
                    System.arraycopy(defaultFirst, 0, workSecond, next + from - seatOffsets[firstSeat * 3 + 1], seatCardCounts[secondSeat] - seatOffsets[secondSeat * 3] >> 1);
                }

                System.arraycopy(workSecond, 0, selection, 0, 32);
                return;
            }
            case 2:
                selectionCount = 16;
                // In restricted mode at turn 7 or earlier, the first 16 entries are blanked
                // instead of being copied from defaultSecond.
                if (stage * 8 + step <= 7 && restricted) {
                    for (int index = 0; index < 16; index++) {
                        selection[index] = -1;
                    }
                    break;
                }
                System.arraycopy(defaultSecond, 0, selection, 0, 16);
                return;
            default:
                break;
        }
    }

    private static void replayTurns(boolean grouped) {
        try {
            if (lastReplayedTurn >= 95) {
                return;
            }

            evaluation = -1;
            // The first turn to replay decides the starting round. For example, lastReplayedTurn
            // 10 gives turn 11 and round 1.
            loadRound(lastReplayedTurn + 1 >> 3, activeIndex, true, true);

            for (int turn = lastReplayedTurn + 1; turn <= stage * 8 + step; turn++) {
                // a new round begins every eight turns
                if ((turn & 7) == 0) {
                    // In grouped mode, a group maps to round index 2g, and groups 5 and up map to
                    // g + 5. For example, group 2 gives 4 and group 6 gives 11.
                    int			roundIndex = grouped ? activeIndex << 1 : activeIndex;
                    if (activeIndex >= 5 && grouped) {
                        roundIndex = activeIndex + 5;
                    }

                    loadRound(turn >> 3, roundIndex, true, true);
                }

                // turn & 7 is the step within the round, and turn >> 3 is the round.
                playTurn(turn & 7, true, turn >> 3, 1, -1);
                if (!grouped && actionType == 1) {
                    targetValue = actionValue;
                    applySingle(true);
                } else if (grouped && actionType == 2 && actionValue >= 3 && actionValue <= 10) {
                    cardCount = 16;
                    targetValue = (actionValue + 1 >> 1) + 1;
                    oddChoice = actionValue % 2 == 1;
                    applyGroup(true);
                }
            }

            // Recording the reached turn makes the next call replay only newer turns.
            lastReplayedTurn = (byte)(stage * 8 + step);
            loadRound(stage, playerIndex, false, false);
        } catch (Exception e) {
        }
    }

    /**
     * Replays every seat from 0 to 12 except the player's own, then every group except the one
     * holding the player's pair. If withPartner is set, it also queues actions built from three
     * cards at one end of the partner's sorted hand.
     */
    private static void replayOthers(boolean withPartner) {
        try {
            syncPending = false;

            for (int seat = 0; seat < 13; seat++) {
                if (seat != playerIndex) {
                    selectSeat(seat, true, false);
                    swapState(false, seat, false);
                    // activeIndex must be set before replayTurns, because that method loads rounds
                    // for activeIndex.
                    activeIndex = seat;

                    replayTurns(false);

                    swapState(false, activeIndex, true);
                    boolean			oddSeat = (playerIndex & 1) != 0 && playerIndex < 10;
                    // The parameter is overwritten here, and seats are visited in increasing
                    // order, so once seat 10 is reached no partner actions are queued for the rest
                    // of the loop.
                    if (seat >= 10) {
                        withPartner = false;
                    }

                    // the partner of an even seat is the next one, of an odd seat the previous one
                    if (withPartner && ((playerIndex & 1) == 0 && seat == playerIndex + 1 || (playerIndex & 1) != 0 && seat == playerIndex - 1)) {
                        // When the player is even, action 18 gets the partner's first three sorted
                        // cards. When the player is odd, action 19 gets the last three.
                        byte[]			order = sortOrder(seatCardCounts[seat], 0);
                        if (seat < 10) {
                            for (int index = 0; index < 3; index++) {
                                if (!oddSeat) {
                                    if (seat == playerIndex + 1) {
                                        queueAction(18, cards[order[index]], 0, -1, -1);
                                    }
                                } else if (seat == playerIndex - 1) {
                                    queueAction(19, cards[order[seatCardCounts[seat] - 1 - index]], 1, -1, -1);
                                }
                            }
                        }
                    }
                }
            }

            for (int group = 0; group < 8; group++) {
                // The player's own group is skipped. For example, playerIndex 7 gives 6 and skips
                // group 3, and playerIndex 11 gives 10 and skips group 5.
                if (group << 1 != (playerIndex & 0xfffe)) {
                    activeIndex = group;

                    for (int index = 0; index < 16; index++) {
                        // Group g's 16 cards start at groupCards[16 * g].
                        cards[index] = groupCards[(group << 4) + index];
                    }

                    swapState(true, group, false);
                    replayTurns(true);

                    swapState(true, activeIndex, true);
                }
            }
        } catch (Exception e) {
        }
    }

    /**
     * Sorts the selected seat's cards, stores the first two as its pair leaders and writes them
     * back. It then collects unique cards for the seat's group and for the whole table, and
     * repeats the sort and leader update for the other seats and groups. reportProgress marks
     * stages 1 to 3.
     */
    private static void redistributeCards() {
        reportProgress(false, 1);

        byte[]		order = sortOrder(cardCount, 0);

        short[]			picked = new short[cardCount];

        for (int index = 0; index < order.length; index++) {
            picked[index] = cards[order[index]];
        }

        int			pairIndex;
        // Seats below 10 use the even seat of their pair, so 7 gives 6. Seats 10 to 12 get two
        // entries each from index 10, so 11 gives 12.
        if (selectedSeat >= 10) {
            pairIndex = 10 + (selectedSeat - 10 << 1);
        } else {
            pairIndex = selectedSeat & 0xfe;
        }

        pairLeaders[pairIndex] = picked[0];
        pairLeaders[pairIndex + 1] = picked[1];

        copySeatCards(picked, selectedSeat, true);

        reportProgress(false, 2);

        // Seats below 10 belong to group seat >> 1, and seats 10 to 12 belong to groups 5 to 7.
        int		group = selectedSeat >> 1;
        if (selectedSeat >= 10) {
            group = selectedSeat - 5;
        }

        collectUnique(group << 4);
        short first;
        // If the group's first unique card differs from the first leader, it replaces the second
        // leader.
        if ((first = uniqueCards[group << 4]) != pairLeaders[pairIndex]) {
            pairLeaders[pairIndex + 1] = first;
        }

        reportProgress(false, 3);
        // The table-wide unique list fills entries 128 to 143, and the next loop blanks entries
        // 144 to 159.
        collectUnique(128);
        for (int index = 16; index < 32; index++) {
            uniqueCards[index + 128] = -1;
        }

        // append the cards not yet listed after the first sixteen entries
        int			added = 0;
        // Each of the 32 cards is checked against the first 16 entries plus those already
        // appended. A card that is not found is appended at 144 + added.
        for (int index = 0; index < 32; index++) {
            boolean			found = false;

            for (int other = 0; other < added + 16 && other < 32; other++) {
                if (cards[index] == uniqueCards[other + 128]) {
                    found = true;
                    break;
                }
            }

            if (!found) {
                uniqueCards[added + 144] = cards[index];
                added++;
            }
        }

        syncPending = false;

        for (int seat = 0; seat < 13; seat++) {
            if (seat != selectedSeat) {
                selectSeat(seat, true, false);
                swapState(false, seat, false);
                activeIndex = seat;
                byte[]			seatOrder = sortOrder(cardCount, 0);
                short[]			seatPicked = new short[cardCount];

                for (int index = 0; index < seatOrder.length; index++) {
                    seatPicked[index] = cards[seatOrder[index]];
                }

                // Only even seats and seats 10 to 12 write leaders. Each pair's two entries
                // therefore come from its even member's sorted cards.
                boolean			oddSeat = (activeIndex & 1) != 0 && activeIndex < 10;

                if (!oddSeat) {
                    int			leaderIndex;
                    if (activeIndex >= 10) {
                        leaderIndex = 10 + (activeIndex - 10 << 1);
                    } else {
                        leaderIndex = activeIndex;
                    }

                    pairLeaders[leaderIndex] = seatPicked[0];
                    pairLeaders[leaderIndex + 1] = seatPicked[1];
                }

                copySeatCards(seatPicked, activeIndex, true);
            }
        }

        for (int other = 0; other < 8; other++) {
            // For a selected seat below 10, its pair's group is skipped. For seats 10 and up,
            // group seat - 5 is skipped.
            if (other << 1 != (selectedSeat & 0xfffe) && selectedSeat < 10 || other + 5 != selectedSeat && selectedSeat >= 10) {
                activeIndex = other;

                for (int index = 0; index < 16; index++) {
                    cards[index] = groupCards[(other << 4) + index];
                }

                swapState(true, other, false);
                collectUnique(activeIndex << 4);

                // For groups 5 to 7 this gives 10, 12 and 14, which matches the seat mapping 10 +
                // (seat - 10) * 2 with seat = group + 5.
                int		leaderIndex = activeIndex << 1;
                if (uniqueCards[activeIndex << 4] != pairLeaders[leaderIndex]) {
                    pairLeaders[leaderIndex + 1] = uniqueCards[activeIndex << 4];
                }
            }
        }
    }

    /**
     * Blanks 16 entries at offset, then walks the five slot ranges. Each filled slot's card is
     * appended unless it already appears among the first rangeLimits[range] entries. Unused
     * entries stay -1.
     */
    private static void collectUnique(int offset) {
        int			count = 0;

        for (int index = 0; index < 16; index++) {
            uniqueCards[offset + index] = -1;
        }

        for (int range = 0; range <= 4; range++) {
            for (int slot = rangeBounds[range << 1]; slot <= rangeBounds[(range << 1) + 1]; slot++) {
                // A negative slot index marks an empty slot and is skipped.
                if (slotIndices[slot] >= 0) {
                    short		card = cards[slotIndices[slot]];
                    boolean		found = false;

                    for (int index = 0; index < rangeLimits[range]; index++) {
                        if (card == uniqueCards[offset + index]) {
                            found = true;
                            break;
                        }
                    }

                    if (!found) {
                        uniqueCards[offset + count] = card;
                        count++;
                    }
                }
            }
        }
    }

    /**
     * For each of the five groups, swaps the three seatTable entries at groupOffsets[2g + 1] with
     * the three just before them. playerIndex drops by one when ownId moves back and rises by one
     * when ownId moves forward.
     */
    private static void swapGroups() {
        for (int group = 0; group < 5; group++) {
            int offset = groupOffsets[(group << 1) + 1];

            for (int index = 0; index < 3; index++) {
                short held;
                if ((held = seatTable[offset + index]) == ownId) {
                    playerIndex--;
                }

                seatTable[offset + index] = seatTable[offset - 3 + index];
                if (seatTable[offset + index] == ownId) {
                    playerIndex++;
                }

                seatTable[offset - 3 + index] = held;
            }
        }
    }

    /**
     * Clears turn, board and result state, then writes three save blocks. After that it reloads
     * the player's seat, adds the rating and saves every record.
     */
    private static void resetGame() {
        fillBytes(turnMarks, (byte)-1);
        elapsed = 0;
        stage = 0;
        step = 0;
        finished = false;
        waiting = false;
        locked = false;
        announced = false;
        confirmed = false;
        skipped = false;
        passed = false;
        inGroup = false;
        fillShorts(defaultFirst, (short)-1);
        fillShorts(defaultSecond, (short)-1);
        fillShorts(scores, (short)0);
        fillShorts(history, (short)-1);
        fillShorts(scores, (short)0);
        clearBoard();
        fillBytes(recordBuffer, (byte)0);

        for (int index = 0; index < counters.length; index++) {
            counters[index] = 0;
        }

        fillBytes(slotOwners, (byte)-1);
        fillBytes(slotStates, (byte)-1);
        fillBytes(results, (byte)-1);
        updateFlags();
        dirty = false;
        selectedItem = -1;
        done = false;
        waitingInput = false;
        startOffset = randomRange(0, 16);
        roundActive = false;

        stage = 0;
        step = 0;

        int			part = 1;
        try {
            // three blocks of 359 bytes: the seat, its group and the whole table
            for (; part <= 3; part++) {
                // Each block is laid out as: byte 0 owner, 1 evaluation, 2 size, 3 zero, 4 to 259
                // thirty-two 8-byte cards, 260 to 291 slot indices, 292 to 355 thirty-two shorts,
                // and 356 to 358 zeros. Part 3 starts at 718.
                int base = (part - 1) * 359;
                saveData[base] = slotOwners[part - 1];
                int size = 0;
                switch(part) {
                    case 1:
                        copySeatCards(cards, playerIndex, false);
                        size = seatCardCounts[playerIndex];
                        break;
                    case 2:
                        // This uses the same seat-to-group mapping as redistributeCards. Part 3
                        // instead uses group 8, which holds the 32-card table set.
                        if (playerIndex < 10) {
                            copyGroupCards(cards, playerIndex >> 1, false);
                        } else {
                            copyGroupCards(cards, playerIndex - 5, false);
                        }

                        size = 16;
                        break;
                    case 3:
                        copyGroupCards(cards, 8, false);
                        size = 32;
                        break;
                    default:
                        break;
                }

                // The evaluation always covers 32 entries, whatever the block's size.
                evaluate(32, cards);

                saveData[base + 1] = (byte)evaluation;

                saveData[base + 2] = (byte)size;
                saveData[base + 3] = 0;

                for (int index = 0; index < 32; index++) {
                    System.arraycopy(cardBytes[index], 0, saveData, base + 4 + (index << 3), 8);
                }

                // computeSlots fills slotIndices, which are stored right after the card bytes.
                computeSlots();

                System.arraycopy(slotIndices, 0, saveData, base + 260, 32);

                for (int index = 0; index < 32; index++) {
                    writeShort(saveData, base + 292 + (index << 1), cards[index]);
                }

                saveData[base + 356] = 0;
                saveData[base + 357] = 0;

                recordPosition = 0;

                saveData[base + 358] = 0;

                recordFlags = 0;
            }

            fillBytes(saveHeader, (byte)0);
            recordBuffer = new byte[6132];
        } catch (Exception e) {
        }

        // The player's seat is reselected here so that cards and evaluation describe the player
        // again after the blocks were written.
        selectSeat(playerIndex, true, false);
        evaluate(32, cards);

        totalRating += averageRating(ownId);

        saveAllRecords(true);

        resetting = false;
    }

    /**
     * isLeader is true when ownId is one of the player's two pair-leader entries. canPlay is false
     * for seats 10 and up with an evaluation of 16 or more. inGroup requires ownId among the
     * table's 32 group entries, and if it is absent, results[2] becomes -2.
     */
    private static void updateFlags() {
        isLeader = false;
        for (int index = 0; index < 2; index++) {
            // For example, playerIndex 7 checks entries 6 and 7, and playerIndex 11 checks entries
            // 12 and 13.
            int			leaderIndex = index + (playerIndex >> 1 << 1);
            if (playerIndex >= 10) {
                leaderIndex = index + 10 + (playerIndex - 10 << 1);
            }

            if (ownId == pairLeaders[leaderIndex]) {
                isLeader = true;
                break;
            }
        }

        canPlay = true;
        if (playerIndex >= 10 && evaluation >= 16) {
            canPlay = false;
        }

        inGroup = false;

        for (int index = 0; index < 32; index++) {
            // Only the low byte of each entry is compared with ownId.
            if ((short)(groupCards[index + 128] & 0xff) == ownId) {
                inGroup = true;
                break;
            }
        }

        if (!inGroup) {
            results[2] = -2;
        }
    }

    private static void updateScore() {
        if ((playerIndex & 1) != 0) {
            int			oddSeat = playerIndex;
        }

        // The previous values are kept so that the comparisons below can tell whether rank and
        // levels held or fell.
        previousRank = rank;
        previousGroupLevel = groupLevel;
        previousPairLevel = pairLevel;
        // A result of -1 gives rank 0.
        rank = results[0] + 1;

        byte			pairResult;
        // A result of 1 gives level 5. A result of -1 or -2 gives 0. Any other result r gives
        // max(0, r - 2), so 4 gives 2 and 2 gives 0.
        if ((pairResult = results[1]) != -1 && pairResult != -2) {
            if (pairResult == 1) {
                pairLevel = 5;
            } else {
                pairLevel = Math.max(0, pairResult - 2);
            }
        } else {
            pairLevel = 0;
        }

        byte			groupResult;
        if ((groupResult = results[2]) != -1 && groupResult != -2) {
            if (groupResult == 1) {
                groupLevel = 5;
            } else {
                groupLevel = Math.max(0, groupResult - 2);
            }
        } else {
            groupLevel = 0;
        }

        boolean			oddSeat = (playerIndex & 1) != 0 && playerIndex < 10;

        // When the value held or rose, pointDeltas uses indices 0 to 3, and when it fell, indices
        // 4 to 7. Rank uses 0 or 1 depending on whether the seat is odd, pair uses 2 and group
        // uses 3, and each fallen index is offset by four.
        if (rank >= previousRank) {
            points += pointDeltas[oddSeat ? 0 : 1];
        } else {
            points += pointDeltas[4 + (oddSeat ? 0 : 1)];
        }

        if (groupLevel >= previousGroupLevel) {
            points += pointDeltas[3];
        } else {
            points += pointDeltas[7];
        }

        if (pairLevel >= previousPairLevel) {
            points += pointDeltas[2];
        } else {
            points += pointDeltas[6];
        }

        // The total is clamped so that points never go below zero after this update.
        if (points < 0) {
            points = 0;
        }

        switch(groupLevel) {
            case 5:
                bonusPoints += 10;
                break;
            default:
                break;
        }

        switch(pairLevel) {
            case 5:
                bonusPoints += 2;
                break;
            default:
                break;
        }

        if (rank == 1) {
            bonusPoints += 5;
        }
    }

}
