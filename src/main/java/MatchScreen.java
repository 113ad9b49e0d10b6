/**
 * Draws and drives the match-side screens: an amount-entry panel, a transfer-record detail view, a
 * selector strip over league, cup and knockout views with its fixture panel, and a phase-by-phase
 * match simulation. It also keeps a 50-entry ring buffer of 27-byte records, scores transfer
 * offers from them and fills message templates from their fields. cursorPos, zone and actionState
 * carry state between handleMatchInput and setNoticeText from frame to frame, while scrollCursor
 * and stepCursor walk day indexes 0 to 95, built as week * 8 + day. runMatchSimulation keeps its
 * progress in static fields, so a later call resumes where the last one stopped.
 */
public final class MatchScreen extends GameState {
    /**
     * Draws the amount-entry panel for the player at selectedIndex and applies its keys each
     * frame. The entered amount lives as digits in GameEngine.inputBuffer. saveProgress steps it
     * while keys are held. Key 8448 hands it to GameState.runMatchSetup before leaving for screen
     * 133. Key 4096 returns to mainScreen without using it.
     */
    static void drawPlayerStatus() {
        GameEngine.drawFrame(2, 24, 120, 0);
        GameEngine.drawText(GameEngine.graphics, GameEngine.getPlayerName(selectedIndex), 64, 31, 0, 2, 1);
        GameEngine.drawText(GameEngine.graphics, "Player Value:", 8, 40, 0, 1, 0);
        GameEngine.drawText(GameEngine.graphics, GameEngine.formatNumber(GameStateHandler.computeItemValue(selectedIndex, false), false), 96, 40, 0, 2, 0);
        GameEngine.drawText(GameEngine.graphics, GameEngine.getText(555), 8, 50, 0, 1, 0);
        // The wage shown below is the int stored at byte offset 5 of playerStats.
        int wage = GameEngine.readInt(playerStats, 5);
        GameEngine.drawText(GameEngine.graphics, GameEngine.getText(569), 8, 60, 0, 1, 0);
        GameEngine.drawText(GameEngine.graphics, GameEngine.formatNumber(wage, false), 96, 60, 0, 2, 0);
        GameEngine.drawText(GameEngine.graphics, GameEngine.getText(457), 8, 70, 0, 1, 0);
        GameEngine.drawText(GameEngine.graphics, GameEngine.getText(375), 96, 70, 0, 2, 0);
        GameEngine.drawText(GameEngine.graphics, GameEngine.getText(570), 8, 80, 0, 1, 0);
        // An empty buffer displays as 0, because Integer.parseInt on an empty string would throw
        // NumberFormatException.
        Actions.drawValueRow(GameEngine.getText(454), GameEngine.formatNumber(GameEngine.inputBuffer.length() == 0 ? 0 : Integer.parseInt(GameEngine.inputBuffer.toString()), false), 8, 90, 96, true);
        ScreenFlow.setMessage(266);
        // The cap must be set before saveProgress runs, because that method wraps the amount at
        // it. Stepping above 150000 restarts at 0, and stepping below 0 jumps to 150000.
        GameEngine.maxMoney = 150000;
        // Passing false leaves budgetRemaining untouched, so this panel only edits the buffer.
        MatchScreen.saveProgress(false);
        // The amount is read before the buffer is cleared, and an empty buffer yields a salary of
        // 0.
        if (GameEngine.isKeyDown(8448)) {
            int salary;
            if (GameEngine.inputBuffer.length() > 0) {
                salary = Integer.parseInt(GameEngine.inputBuffer.toString());
            } else {
                salary = 0;
            }
            // Clearing the buffer and both flags makes the next entry start from an empty field.
            // playerStats[20] is also zeroed before the setup call.
            GameEngine.inputBuffer.setLength(0);
            GameEngine.amountConfirmed = false;
            GameEngine.amountEdited = false;
            playerStats[20] = 0;
            GameState.runMatchSetup(5, -1, -1, salary, -1);
            ScreenFlow.setScreen(133);
            return;
        }
        // Only reached when key 8448 was not handled, since that branch returns.
        if (GameEngine.isKeyDown(4096)) {
            ScreenFlow.setScreen(mainScreen);
        }
    }

    /**
     * Shows the transfer record at GameState.records[recordIndex]. The player argument only feeds
     * the name, owner, age and squad figures. Everything else comes from the record bytes: kind at
     * 0, an unsigned club id at 1, an int at 5, a status byte at 10, an int at 11 and a count at
     * 17. Nothing is drawn when the slot is null.
     */
    static void drawPlayerDetail(int player) {
        if (GameState.records[recordIndex] == null) {
            return;
        }
        // Masking with 65535 reads the short as unsigned, so ids from 32768 to 65535 stay
        // positive.
        int club = GameEngine.readShort(GameState.records[recordIndex], 1) & 65535;
        byte[][] allRecords = GameState.records;
        int currentIndex = recordIndex;
        byte kind = GameState.records[recordIndex][0];
        GameEngine.drawFrame(2, 27, 101, 2);
        GameEngine.drawText(GameEngine.graphics, GameEngine.getPlayerName(player), 64, 28, 0, 2, 2);
        GameEngine.drawText(GameEngine.graphics, new StringBuffer().append(GameEngine.getText(705)).append(":").toString(), 8, 35, 0, 1, 0);
        GameEngine.drawText(GameEngine.graphics, GameEngine.getClubName(GameEngine.getOwner(player)), 105, 35, 0, 4, 2);
        GameEngine.drawText(GameEngine.graphics, new StringBuffer().append(GameEngine.getText(706)).append(":").toString(), 8, 43, 0, 1, 0);
        GameEngine.drawText(GameEngine.graphics, GameEngine.getClubName(club), 105, 43, 0, 4, 2);
        GameEngine.graphics.setColor(16777215);
        ScreenFlow.drawHorizontalLines(8, 51, 117, 3, 2);
        GameEngine.drawText(GameEngine.graphics, new StringBuffer().append(GameEngine.getText(707)).append(":").toString(), 8, 55, 0, 1, 0);
        GameEngine.drawText(GameEngine.graphics, new StringBuffer().append(GameEngine.getText(497)).append(" ").toString(), 8, 63, 0, 1, 0);
        GameEngine.drawText(GameEngine.graphics, GameEngine.formatMoney(GameEngine.getPlayerAge(player)), 115, 63, 0, 4, 2);
        // Kinds up to 3 label this row with text 419, and higher kinds with text 569.
        GameEngine.drawText(GameEngine.graphics, kind <= 3 ? GameEngine.getText(419) : GameEngine.getText(569), 8, 71, 0, 1, 0);
        GameEngine.drawText(GameEngine.graphics, new StringBuffer().append("").append(GameEngine.formatFee(GameEngine.readInt(GameState.records[recordIndex], 5))).toString(), 115, 71, 0, 4, 2);
        GameEngine.drawText(GameEngine.graphics, GameEngine.getText(457), 8, 79, 0, 1, 0);
        byte status = GameState.records[recordIndex][10];
        // Status values map onto consecutive texts starting at 375: status 1 gives text 375,
        // status 2 gives text 376.
        GameEngine.drawText(GameEngine.graphics, GameEngine.getText(status + 375 - 1), 115, 79, 0, 4, 2);
        // Only kinds 3 and 6 draw the extra block. Both of its money rows show a stored value
        // multiplied by 12, so an int of 500 at offset 11 is shown as formatFee(6000).
        if (kind == 3 || kind == 6) {
            ScreenFlow.drawHorizontalLines(8, 89, 117, 3, 2);
            GameEngine.drawText(GameEngine.graphics, new StringBuffer().append(GameEngine.getText(708)).append(":").toString(), 8, 94, 0, 1, 0);
            int numMatches = GameEngine.getSquadIndex(player, -1);
            GameEngine.drawText(GameEngine.graphics, new StringBuffer().append(GameEngine.getText(709)).append(":").toString(), 8, 102, 0, 1, 0);
            GameEngine.drawText(GameEngine.graphics, GameEngine.formatMoney(numMatches * 12), 115, 102, 0, 4, 2);
            GameEngine.drawText(GameEngine.graphics, new StringBuffer().append(GameEngine.getText(710)).append(":").toString(), 8, 110, 0, 1, 0);
            GameEngine.drawText(GameEngine.graphics, GameEngine.formatFee(GameEngine.readInt(GameState.records[recordIndex], 11) * 12), 115, 110, 0, 4, 2);
            GameEngine.drawText(GameEngine.graphics, GameEngine.getText(564), 8, 118, 0, 1, 0);
            // A count of exactly 1 gets text 420 as is. Any other count, including 0, gets the
            // same text with "S" appended.
            if (GameState.records[recordIndex][17] == 1) {
                GameEngine.drawText(GameEngine.graphics, new StringBuffer().append(GameState.records[recordIndex][17]).append(" ").append(GameEngine.getText(420)).toString(), 115, 118, 0, 4, 2);
            } else {
                GameEngine.drawText(GameEngine.graphics, new StringBuffer().append(GameState.records[recordIndex][17]).append(" ").append(GameEngine.getText(420)).append("S").toString(), 115, 118, 0, 4, 2);
            }
        }
        // Kinds 4, 5 and 6 can be paged, but only while more than one record is stored.
        if ((kind == 4 || kind == 6 || kind == 5) && recordCount > 1) {
            ScreenFlow.setMessage(311);
            // recordIndex changes after this frame's values were drawn, so the newly chosen record
            // appears on the next frame.
            recordIndex = GameEngine.cycleIndex(64, 4, recordIndex, recordCount, true);
            // The counter is 1-based: recordIndex 0 of 3 records reads "1 / 3".
            GameEngine.drawText(GameEngine.graphics, new StringBuffer().append(recordIndex + 1).append(" / ").append(recordCount).toString(), 195, 48, 0, 2, 0);
        }
    }

    /**
     * Returns true as soon as one cached record has a kind from 1 to 6, byte 20 other than 2, and
     * the given player at offset 3. With an empty cache the loop does not run and the result is
     * false.
     */
    static boolean isPlayerInSquad(int player) {
        boolean result = false;
        for (int i = 0; i < cacheCount; ++i) {
            int kind;
            byte[] record;
            // The kind test runs first, so slots holding kind 0 or below are rejected before their
            // other bytes are read.
            if ((kind = (record = GameState.getCachedRecord(i))[0]) <= 0 || kind > 6 || record[20] == 2 || GameEngine.readShort(record, 3) != player) continue;
            result = true;
            break;
        }
        return result;
    }

    /**
     * Scans the cached records for one whose unsigned club at offset 1 equals club and whose
     * player at offset 3 equals player, then applies that record's kind rule. A record that
     * matches the ids but fails its kind rule does not end the scan, so a later record can still
     * return true. No qualifying record gives false.
     */
    public static boolean hasMatchingPlayer(int club, int player) {
        for (int i = 0; i < cacheCount; ++i) {
            byte[] record;
            int kind;
            if ((kind = (record = GameState.getCachedRecord(i))[0]) <= 0 || club != (GameEngine.readShort(record, 1) & 65535) || player != GameEngine.readShort(record, 3)) continue;
            // Kinds 1 and 4 count unconditionally. Kinds 3 and 6 need byte 15 equal to 1, and
            // kinds 2 and 5 need byte 9 equal to 1.
            if (kind == 1) {
                return true;
            }
            if (kind == 3 && record[15] == 1) {
                return true;
            }
            if (kind == 2 && record[9] == 1) {
                return true;
            }
            if (kind == 4) {
                return true;
            }
            if (kind == 5 && record[9] == 1) {
                return true;
            }
            if (kind != 6 || record[15] != 1) continue;
            return true;
        }
        return false;
    }

    /**
     * Draws the selector strip of a competition screen and moves its cursor. Positions run as rows
     * 0 to max_rows - 1, then one single cell at max_rows, then max_cols columns, then optionally
     * one more cell. Only four positions are visible, starting at scrollOffset. A move, or
     * selectionDirty, reloads the slot tables for the new position. Confirming only sets
     * actionState to 3; setNoticeText turns that into 1, and this method ignores cursor keys while
     * it is 1.
     */
    public static void handleMatchInput() {
        int max_rows = 13;
        int max_cols = 8;
        int cursorOffset = 1;
        // On screen 4194306 the strip collapses to one row and one column, both standing for
        // GameEngine.activeSlot.
        if (GameState.screenId == 4194306) {
            max_rows = 1;
            max_cols = 1;
            if (!GameEngine.hasExtraPage) {
                cursorOffset = 0;
            }
        }
        // The defaults give 13 + 8 + 1 = 22 positions, and screens 4194306 and 4194307 add one
        // more, making 23. Screen 4194306 instead has 1 + 1 + cursorOffset plus one: 4 positions,
        // or 3 when there is no extra page.
        int maxCursor = max_rows + max_cols + cursorOffset;
        if (GameState.screenId == 4194306 || GameState.screenId == 4194307) {
            ++maxCursor;
        }
        // holdRepeat marks that the last frame drew pressed arrows. Both arrow areas are wiped
        // here so this frame can draw normal or pressed arrows afresh.
        if (holdRepeat) {
            holdRepeat = false;
            Archive.drawBox(3, 34, 22, 20);
            Archive.drawBox(101, 34, 22, 20);
        }
        // Pressed arrows appear only while actionState is not 1 and a further move in that
        // direction exists. When no key is down, a focus frame marks the end reached on either
        // side. Screen 4194306 repeats this below, differing in some arrow x positions and in
        // which boxes it wipes.
        if (GameState.screenId == 4194304 || GameState.screenId == 4194307) {
            if (GameEngine.isKeyDown(64) && cursorPos - 1 >= 0 && actionState != 1) {
                holdRepeat = true;
                Archive.drawBox(3, 34, 22, 20);
                Archive.drawBox(101, 34, 22, 20);
                GameEngine.sprites[5].paint(GameEngine.graphics, 11, 1, 34, 0, 0, 0);
                GameEngine.sprites[5].paint(GameEngine.graphics, 26, 101, 34, 0, 0, 0);
            } else if (GameEngine.isKeyDown(4) && cursorPos + 1 < maxCursor && actionState != 1) {
                holdRepeat = true;
                Archive.drawBox(3, 34, 22, 20);
                Archive.drawBox(101, 34, 22, 20);
                GameEngine.sprites[5].paint(GameEngine.graphics, 25, 3, 34, 0, 0, 0);
                GameEngine.sprites[5].paint(GameEngine.graphics, 12, 101, 34, 0, 0, 0);
            } else {
                if (cursorPos - 1 >= 0) {
                    GameEngine.sprites[5].paint(GameEngine.graphics, 25, 1, 34, 0, 0, 0);
                }
                if (cursorPos + 1 < maxCursor) {
                    GameEngine.sprites[5].paint(GameEngine.graphics, 26, 101, 34, 0, 0, 0);
                }
                GameEngine.graphics.setColor(-1118486);
                if (cursorPos == 0) {
                    Archive.drawFocus(GameEngine.graphics, 3, 34, 22, 20);
                }
                if (cursorPos + 1 == maxCursor) {
                    Archive.drawFocus(GameEngine.graphics, 101, 34, 22, 20);
                }
            }
        }
        if (GameState.screenId == 4194306) {
            if (GameEngine.isKeyDown(64) && cursorPos - 1 >= 0 && actionState != 1) {
                holdRepeat = true;
                Archive.drawBox(3, 34, 22, 20);
                GameEngine.sprites[5].paint(GameEngine.graphics, 11, 3, 34, 0, 0, 0);
                GameEngine.sprites[5].paint(GameEngine.graphics, 26, 101, 34, 0, 0, 0);
            } else if (GameEngine.isKeyDown(4) && cursorPos + 1 < maxCursor && actionState != 1) {
                holdRepeat = true;
                Archive.drawBox(101, 34, 22, 20);
                GameEngine.sprites[5].paint(GameEngine.graphics, 25, 3, 34, 0, 0, 0);
                GameEngine.sprites[5].paint(GameEngine.graphics, 12, 101, 34, 0, 0, 0);
            } else {
                if (cursorPos - 1 >= 0) {
                    GameEngine.sprites[5].paint(GameEngine.graphics, 25, 3, 34, 0, 0, 0);
                }
                if (cursorPos + 1 < maxCursor) {
                    GameEngine.sprites[5].paint(GameEngine.graphics, 26, 101, 34, 0, 0, 0);
                }
                GameEngine.graphics.setColor(-1118486);
                if (cursorPos == 0) {
                    Archive.drawFocus(GameEngine.graphics, 3, 34, 22, 20);
                }
                if (cursorPos + 1 == maxCursor) {
                    Archive.drawFocus(GameEngine.graphics, 101, 34, 22, 20);
                }
            }
        }
        // Draws at most four cells, starting at scrollOffset and never past maxCursor. Each cell's
        // x comes from its offset inside that window, 19 pixels apart.
        for (int i = scrollOffset; i < scrollOffset + 4 && i < maxCursor; ++i) {
            if (i < max_rows) {
                // Row sprites pair up below 10: positions 0 and 1 share frame 9, and 2 and 3 share
                // frame 10. From 10 on each position has its own frame, so 10 gives frame 14 and
                // 12 gives frame 16.
                int frame = 9 + (i < 10 ? i / 2 : i - 5);
                if (max_rows == 1) {
                    frame = 9 + (GameEngine.activeSlot < 10 ? GameEngine.activeSlot / 2 : GameEngine.activeSlot - 5);
                }
                GameEngine.sprites[2].paint(GameEngine.graphics, frame, 29 + (i - scrollOffset) % 4 * 19, 37, 0, 0, 0);
                continue;
            }
            // Column cells use frames from 49 upward: position max_rows gets 49 and the next
            // position gets 50.
            int frame = i - max_rows + 49;
            // On single-column screens the column cell shows the active slot's group frame plus
            // one. A cell past the last column, present only when cursorOffset is 1, shows frame
            // 58.
            if (max_cols == 1 && i - max_rows > 0) {
                if (cursorOffset != 0 && i >= max_rows + max_cols + cursorOffset) {
                    frame = 58;
                } else {
                    frame = 49 + (GameEngine.activeSlot < 10 ? GameEngine.activeSlot / 2 : GameEngine.activeSlot - 5) + 1;
                }
            }
            // Screen 4194306 with no extra page has only three positions (1 + 1 + 0 is below 3),
            // and its spacing widens from 19 to 28 pixels. The cursor below uses the same rule, so
            // it stays under its cell.
            int gap = 0;
            if (GameState.screenId == 4194306 && max_rows + max_cols + cursorOffset < 3) {
                gap = 9;
            }
            GameEngine.sprites[2].paint(GameEngine.graphics, frame, 29 + (i - scrollOffset) % 4 * (19 + gap), 37, 0, 0, 0);
        }
        GameEngine.sprites[5].paint(GameEngine.graphics, 7, 3, 21, 0, 0, 0);
        // The title shows the highlighted slot's label. The checks below may draw another title at
        // the same spot for the single cell and for column positions.
        if (GameEngine.highlightedSlot >= 0) {
            int highlighted = GameEngine.highlightedSlot;
            int[] sizes = GameEngine.slotSizes;
            GameEngine.drawText(GameEngine.graphics, new StringBuffer().append(GameEngine.slotLabels[highlighted]).append(" ").toString(), 64, 23, 0, 2, 3);
        }
        // Title text ids: the single cell at max_rows uses 218, and the cell after the columns
        // uses 220. Column k, counted from 0, uses 115 + k; with 13 rows, cursorPos 15 is column 1
        // and shows text 116.
        if (cursorPos == max_rows) {
            GameEngine.drawText(GameEngine.graphics, GameEngine.getText(218), 64, 23, 0, 2, 3);
        } else if (cursorPos > max_rows) {
            if (cursorPos > max_rows + max_cols) {
                GameEngine.drawText(GameEngine.graphics, GameEngine.getText(220), 64, 23, 0, 2, 3);
            } else {
                GameEngine.drawText(GameEngine.graphics, GameEngine.getText(115 + (max_rows == 1 ? (GameEngine.activeSlot < 10 ? GameEngine.activeSlot / 2 : GameEngine.activeSlot - 5) : cursorPos - max_rows - 1)), 64, 23, 0, 2, 3);
            }
        }
        // The cursor is solid white while browsing is locked or active. Otherwise it alternates
        // colours on odd and even blinkCounter values.
        if (!inputLocked && actionState == 1 || inputLocked) {
            GameEngine.graphics.setColor(16777215);
        } else {
            GameEngine.graphics.setColor(GameEngine.blinkCounter % 2 == 1 ? 16750899 : 16777215);
        }
        // The cursor's x follows the same window offset as the cells. For example, cursorPos 6
        // with scrollOffset 4 sits in the third box, at x 28 + 2 * 19 = 66.
        int i = (cursorPos - scrollOffset) % 4;
        int gap = 0;
        if (GameState.screenId == 4194306 && max_rows + max_cols + cursorOffset < 3) {
            gap = 9;
        }
        Archive.drawCursor(GameEngine.graphics, 28 + i * (19 + gap), 36, 16, 17, true);
        // While actionState is 1, setNoticeText owns the keys, so cursor movement and reloading
        // stop here.
        if (actionState == 1) {
            return;
        }
        // State 2, set by setNoticeText when browsing is left, returns to idle here. The keys
        // below are then read in this same frame.
        if (actionState == 2) {
            actionState = 0;
        }
        // pageEnd uses the zone kept from the previous frame, since zone is only recomputed
        // further down. It holds from day index 41 on, or at index 40 once dayComplete is set;
        // week 5 day 0 is index 40.
        boolean pageEnd = zone == 3 && ((GameEngine.currentWeek << 3) + GameEngine.currentDay > 40 || (GameEngine.currentWeek << 3) + GameEngine.currentDay == 40 && GameEngine.dayComplete);
        // Moves clamp at both ends. Only a real move sets cursorMoved and resets scrollTicks and
        // cursorIndex, so pressing past either end reloads nothing.
        if (GameEngine.isKeyDown(4)) {
            GameEngine.idleTicks = 0;
            keyRepeatState = 1;
            if (++cursorPos >= maxCursor) {
                cursorPos = maxCursor - 1;
            } else {
                cursorMoved = true;
                GameEngine.scrollTicks = 0;
                GameEngine.cursorIndex = 0;
            }
        } else if (GameEngine.isKeyDown(64)) {
            GameEngine.idleTicks = 0;
            keyRepeatState = 1;
            if (--cursorPos < 0) {
                cursorPos = 0;
            } else {
                cursorMoved = true;
                GameEngine.scrollTicks = 0;
                GameEngine.cursorIndex = 0;
            }
        } else if (GameEngine.isKeyDown(1)) {
            GameEngine.idleTicks = 0;
        } else if (GameEngine.isKeyDown(16)) {
            GameEngine.idleTicks = 0;
        } else if ((GameState.screenId == 4194304 && GameEngine.isKeyDown(256) && zone == 3 || GameState.screenId != 4194304 && GameEngine.isKeyDown(256)) && (!pageEnd || GameState.screenId == 4194306) && (GameState.screenId == 4194306 && cursorPos <= max_rows + max_cols || GameState.screenId == 4194304 && (cursorPos < max_rows + 1 || cursorPos > max_rows + max_cols)) && actionState == 0) {
            actionState = 3;
            GameEngine.confirmPressed = true;
        }
        // Rows are zone 1, the single cell at max_rows is zone 3, the columns are zone 2 and
        // anything after them is zone 4. With 13 rows and 8 columns, 0–12 is zone 1, 13 is zone 3,
        // 14–21 is zone 2 and 22 is zone 4.
        zone = cursorPos < max_rows ? 1 : (cursorPos < max_rows + 1 ? 3 : (cursorPos > max_rows + max_cols ? 4 : 2));
        if (selectionDirty || cursorMoved) {
            GameEngine.highlightedSlot = -1;
            // Both branches leave highlightedSlot equal to cursorPos and differ only in
            // cursorGroup. For 12, cursorGroup is 6 and the slot is 0 + 12; for 3, cursorGroup is
            // -2 and the slot is -2 + 5.
            if (cursorPos < max_rows) {
                if (cursorPos >= 10) {
                    cursorGroup = cursorPos / 2;
                    GameEngine.highlightedSlot = cursorPos % 2 + (cursorGroup << 1);
                } else {
                    cursorGroup = cursorPos - 5;
                    GameEngine.highlightedSlot = cursorGroup + 5;
                }
                if (max_rows == 1) {
                    GameEngine.highlightedSlot = GameEngine.activeSlot;
                }
                // The active slot reloads its own standings. Any other slot is rebuilt by
                // selectSlot and a catch-up run of scrollSquad(false). That run is bracketed by
                // two setSlotIndex calls whose last argument goes from false to true.
                if (GameEngine.activeSlot == GameEngine.highlightedSlot) {
                    GameEngine.loadStandings(false, 1);
                    GameEngine.setSlot(GameEngine.slotTeams, GameEngine.activeSlot, false);
                    GameEngine.fillSlotTable(32, GameEngine.slotTeams);
                    GameEngine.slotIsCurrent = true;
                } else {
                    GameEngine.slotIsCurrent = false;
                    GameEngine.selectSlot(GameEngine.highlightedSlot, true, false);
                    GameEngine.setSlotIndex(false, GameEngine.highlightedSlot, false);
                    GameEngine.selectedGroup = GameEngine.highlightedSlot;
                    MatchScreen.scrollSquad(false);
                    GameEngine.setSlotIndex(false, GameEngine.selectedGroup, true);
                }
            } else if (cursorPos > max_rows && cursorPos <= max_rows + max_cols) {
                // A column matches the active slot when it equals activeSlot / 2 for slots below
                // 10, or activeSlot - 5 from 10 on. For example, slot 7 matches column 3 and slot
                // 11 matches column 6.
                if (GameEngine.activeSlot >> 1 == cursorPos - 1 - max_rows && GameEngine.activeSlot < 10 || GameEngine.activeSlot - 5 == cursorPos - 1 - max_rows && GameEngine.activeSlot >= 10) {
                    GameEngine.slotIsCurrent = true;
                    if (GameEngine.groupCached) {
                        GameEngine.loadStandings(false, 2);
                    } else {
                        GameEngine.clearSlots();
                        if (GameEngine.activeSlot < 10) {
                            GameEngine.loadGroup(GameEngine.slotTeams, GameEngine.activeSlot >> 1, false);
                        } else {
                            GameEngine.loadGroup(GameEngine.slotTeams, GameEngine.activeSlot - 5, false);
                        }
                    }
                } else {
                    GameEngine.slotIsCurrent = false;
                    // Other columns copy their 16 team ids from groupTable, which stores 16
                    // entries per column; column 2 reads entries 32 to 47.
                    for (int k = 0; k < 16; ++k) {
                        GameEngine.slotTeams[k] = GameEngine.groupTable[(cursorPos - 1 - max_rows << 4) + k];
                    }
                    GameEngine.selectedGroup = cursorPos - 1 - max_rows;
                    // From day index 9 on, the column's slot is simulated up to today; earlier,
                    // only its group list is loaded. The slot passed is column * 2 when that is
                    // below 10, else column + 5: column 2 gives slot 4, column 5 gives 10 and
                    // column 6 gives 11.
                    if ((GameEngine.currentWeek << 3) + GameEngine.currentDay >= 9) {
                        GameEngine.selectSlot(GameEngine.selectedGroup << 1 < 10 ? GameEngine.selectedGroup << 1 : GameEngine.selectedGroup - 5 + 10, true, false);
                        GameEngine.setSlotIndex(true, cursorPos - 1 - max_rows, false);
                        MatchScreen.scrollSquad(true);
                        GameEngine.setSlotIndex(true, GameEngine.selectedGroup, true);
                    } else {
                        GameEngine.clearSlots();
                        GameEngine.loadGroup(GameEngine.slotTeams, GameEngine.selectedGroup, false);
                    }
                }
            } else if (cursorPos > max_rows + max_cols) {
                GameEngine.setMode(4, 0);
            } else {
                // The single cell counts as current unless seasonResults[2] is -2. Group 8 then
                // comes either from cached standings or from a fresh load.
                GameEngine.slotIsCurrent = GameEngine.seasonResults[2] != -2;
                if (GameEngine.leagueCached) {
                    GameEngine.loadStandings(false, 3);
                } else {
                    GameEngine.clearSlots();
                    GameEngine.loadGroup(GameEngine.slotTeams, 8, false);
                }
                GameEngine.fillSlotTable(32, GameEngine.slotTeams);
            }
            // Screen 4194306 also re-applies the active slot for this week and moves the fixture
            // view to a matching day, then unlocks browsing. On that screen, zone 4 switches mode
            // instead.
            if (GameState.screenId == 4194306) {
                if (zone != 4) {
                    if (zone != 3) {
                        GameEngine.selectSlot(GameEngine.activeSlot, true, true);
                    }
                    GameEngine.applySlot(GameEngine.currentWeek, GameEngine.activeSlot, false, false);
                    GameEngine.viewType = 0;
                    GameEngine.resetView();
                    // Starting from tomorrow's index with rightDir true, scrollCursor first steps
                    // to today and keeps stepping back until the view type equals zone. If the
                    // view type already equals zone, it does not move at all.
                    MatchScreen.scrollCursor(true, (GameEngine.currentWeek << 3) + GameEngine.currentDay + 1, zone, true);
                    inputLocked = false;
                } else {
                    GameEngine.setMode(4, GameEngine.activeSlot < 10 ? GameEngine.activeSlot / 2 : GameEngine.activeSlot - 5);
                    GameEngine.secondLeg = false;
                }
            }
            // Both flags clear here, so the reload runs once per change.
            selectionDirty = false;
            cursorMoved = false;
        }
    }

    /**
     * Draws the score line of the fixture in slotTeams[0] and slotTeams[1], with the user's club
     * on the left. When slotTeams[0] is GameEngine.myClub it goes left; otherwise slotTeams[1]
     * does, even when neither is the user's club. The header is text 196 on screen 4194306 and the
     * current mode's text elsewhere, and the score row sits at y 90 or 100 to match.
     */
    public static void handleOverlayInput() {
        int y_coord;
        if (GameState.screenId == 4194306) {
            GameEngine.headerText = GameEngine.getText(196);
            y_coord = 90;
        } else {
            GameEngine.headerText = GameEngine.getText(GameState.modeTextIds[GameEngine.modeIndex]);
            y_coord = 100;
        }
        GameEngine.drawText(GameEngine.graphics, new StringBuffer().append(GameEngine.headerText).append("").toString(), 64, 61, 0, 2, 1);
        int screen = GameState.screenId;
        // week * 32 + day * 4 is four times the day index, so scores appear from index 12 on. Week
        // 1 day 4 gives 48, which is over 44; before that only the separator is drawn.
        if (GameState.screenId == 4194306 && (GameEngine.currentWeek << 5) + (GameEngine.currentDay << 2) > 44) {
            GameEngine.drawText(GameEngine.graphics, new StringBuffer().append(GameEngine.scoreLabels[46]).append("  :  ").append(GameEngine.scoreLabels[47]).toString(), 64, y_coord, 0, 2, 1);
        } else {
            GameEngine.drawText(GameEngine.graphics, "  :  ", 64, y_coord, 0, 2, 1);
        }
        // Badges and short names use the same left/right choice, with each badge drawn 2 pixels
        // above its name row.
        GameEngine.drawDigit(GameEngine.graphics, GameEngine.slotTeams[0] == GameEngine.myClub ? (int)GameEngine.slotTeams[0] : (int)GameEngine.slotTeams[1], 26, y_coord - 2);
        GameEngine.drawText(GameEngine.graphics, new StringBuffer().append("").append(GameEngine.getClubShortName(GameEngine.slotTeams[0] == GameEngine.myClub ? (int)GameEngine.slotTeams[0] : (int)GameEngine.slotTeams[1])).toString(), 23, y_coord, 0, 4, 1);
        GameEngine.drawDigit(GameEngine.graphics, GameEngine.slotTeams[0] == GameEngine.myClub ? (int)GameEngine.slotTeams[1] : (int)GameEngine.slotTeams[0], 85, y_coord - 2);
        GameEngine.drawText(GameEngine.graphics, new StringBuffer().append("").append(GameEngine.getClubShortName(GameEngine.slotTeams[0] == GameEngine.myClub ? (int)GameEngine.slotTeams[1] : (int)GameEngine.slotTeams[0])).toString(), 102, y_coord, 0, 1, 1);
    }

    /**
     * Draws the round title over the fixture cells and, while browsing, moves between days of the
     * given zone. The zone argument hides the static zone field. After drawing, it probes one
     * matching day back and one forward with stepCursor to choose which arrows the box gets.
     */
    public static void setNoticeText(int zone, int y_coord) {
        if (actionState == 1) {
            cursorHold = 1;
        }
        // View type 1 titles read text 685 plus the round number, counted from 1. View type 2 and
        // the other types get their titles and optional subtitles below.
        String text = new StringBuffer().append(GameEngine.getText(GameEngine.viewType == 1 ? 685 : GameEngine.viewTextIds[GameEngine.viewType])).append(" ").toString();
        String subText = "";
        if (GameEngine.viewType == 1) {
            text = new StringBuffer().append(text).append(GameEngine.viewRound + 1).append("").toString();
        } else if (GameEngine.viewType == 2) {
            if (GameEngine.viewRound <= 2) {
                text = GameEngine.getText(641);
            } else {
                // Rounds 3 and 4 both read entry 1, from (3 - 1) >> 1 and (4 - 1) >> 1. They are
                // told apart by the subtitle: 884 for odd rounds, 885 for even ones.
                text = GameEngine.getText(cupStageTextIds[GameEngine.viewRound - 1 >> 1]);
                if (GameEngine.viewRound % 2 == 1) {
                    subText = GameEngine.getText(884);
                } else if (GameEngine.viewRound % 2 == 0) {
                    subText = GameEngine.getText(885);
                }
            }
        } else if (GameEngine.viewRound <= 5) {
            // Early league rounds up to 5 read text 685 with the round number from 1, so round 5
            // reads as 6.
            text = new StringBuffer().append(GameEngine.getText(685)).append(" ").append(GameEngine.viewRound + 1).toString();
        } else {
            // Round 6 gives entry 1 with subtitle 884, and round 7 gives entry 1 with subtitle
            // 885. Round 12 gives entry 4 with no subtitle, because subtitles stop at round 12.
            text = GameEngine.getText(leagueStageTextIds[(GameEngine.viewRound - 6 >> 1) + 1]);
            if (GameEngine.viewRound < 12) {
                if (GameEngine.viewRound % 2 == 0) {
                    subText = GameEngine.getText(884);
                } else if (GameEngine.viewRound % 2 == 1) {
                    subText = GameEngine.getText(885);
                }
            }
        }
        // With a subtitle, the title moves up to y + 41 and the subtitle sits at y + 48. A title
        // alone sits at y + 46.
        if (subText != "") {
            GameEngine.drawText(GameEngine.graphics, text, 64, y_coord + 35 - -1 + 5, 0, 2, 1);
            GameEngine.drawText(GameEngine.graphics, subText, 64, y_coord + 43 + 5, 0, 2, 1);
        } else {
            GameEngine.drawText(GameEngine.graphics, text, 64, y_coord + 35 + 11, 0, 2, 1);
        }
        // A played knockout view (zone 2 after round 2, or zone 3 after round 5) passes
        // activeColumn, and other played views pass their view type. Unplayed views pass
        // defaultColumn. The count is halved, so 32 cells pass as 16.
        if (GameEngine.roundPlayed) {
            if (zone == 2 && GameEngine.viewRound > 2 || zone == 3 && GameEngine.viewRound > 5) {
                Actions.drawSlotCell(GameEngine.cellTeams, GameEngine.cellCount >> 1, GameState.activeColumn, y_coord);
            } else {
                Actions.drawSlotCell(GameEngine.cellTeams, GameEngine.cellCount >> 1, GameEngine.viewType, y_coord);
            }
        } else {
            Actions.drawSlotCell(GameEngine.cellTeams, GameEngine.cellCount >> 1, GameState.defaultColumn, y_coord);
        }
        // While locked or browsing, a key matched by mask 68 is split by the 64 and 4 tests: 64
        // steps the view to the previous matching day and 4 to the next. Key 4096 sets actionState
        // 2, which handleMatchInput returns to idle.
        if (inputLocked || actionState == 1) {
            if (GameEngine.isKeyDown(68)) {
                GameEngine.keyHandled = true;
                if (GameEngine.isKeyDown(64)) {
                    MatchScreen.scrollCursor(true, GameEngine.cursorIndex, zone, false);
                } else if (GameEngine.isKeyDown(4)) {
                    MatchScreen.scrollCursor(false, GameEngine.cursorIndex, zone, false);
                }
            } else if (GameEngine.isKeyDown(4096)) {
                GameEngine.keyHandled = true;
                actionState = 2;
            }
        } else if (actionState == 3) {
            actionState = 1;
        }
        // A locked view never keeps a pending action state.
        if (inputLocked) {
            actionState = 0;
        }
        // r selects the arrows drawn on the box: 3 for both, 1 when the backward probe lands on
        // the same day, and 2 when the forward probe does. The forward test runs last, so it wins
        // if both hold.
        int r = 3;
        // stepCursor applies slots and cells as it searches. After a backward probe that found
        // another day, a forward step from that day sets cursorIndex back on the shown day. The
        // later forward probe is followed by a backward step in the same way.
        int scanStartVal = MatchScreen.stepCursor(true, GameEngine.cursorIndex, zone);
        if (GameEngine.cursorIndex == scanStartVal) {
            r = 1;
        } else {
            GameEngine.cursorIndex = scanStartVal;
            GameEngine.cursorIndex = MatchScreen.stepCursor(false, scanStartVal, zone);
        }
        int scanEndVal = MatchScreen.stepCursor(false, GameEngine.cursorIndex, zone);
        if (GameEngine.cursorIndex == scanEndVal) {
            r = 2;
        } else {
            MatchScreen.stepCursor(true, scanEndVal, zone);
        }
        if (!inputLocked && actionState == 1 || inputLocked) {
            // The box is drawn only while locked or browsing. Its half-width is half of the wider
            // of title and subtitle, plus 10.
            GameState.setBox(61, y_coord + 35 + 10, ((GameEngine.getWidth(text, 0) > GameEngine.getWidth(subText, 0) ? GameEngine.getWidth(text, 0) : GameEngine.getWidth(subText, 0)) >> 1) + 10, 1, r);
        }
    }

    /**
     * Sums the low 7 bits of ratings 0 and 1 for each listed player in the team's squad, then maps
     * the total onto levels 1 to 7. Entries of -1 and entries with bit 32768 set are skipped.
     */
    public static int calculateTeamStrength(short team) {
        int rating = 0;
        for (int i = 0; i < GameEngine.getSquadSize(team); ++i) {
            int player = GameEngine.getSquadPlayer(team, i);
            if (player == -1 || (player & 32768) != 0) continue;
            rating += (GameEngine.readPlayerRating(player, 0) & 127) + (GameEngine.readPlayerRating(player, 1) & 127);
        }
        if (rating < 2300) {
            return 1;
        }
        if (rating >= 3050) {
            return 7;
        }
        // Between 2300 and 3049, each 150 points adds one level: 2300 gives 2, 2600 gives 4 and
        // 3049 gives 6. Totals of 3050 and above give 7, and totals below 2300 give 1.
        return (rating - 2300) / 150 + 2;
    }

    /**
     * Catches the engine up day by day, from lastProcessedDay + 1 to today, replaying each day's
     * cells for GameEngine.selectedGroup. With dir false it replays league rounds while the view
     * type is 1; with dir true it replays cup rounds 3 to 10 while the view type is 2. Any
     * exception is swallowed before lastProcessedDay is updated, so a later call starts again from
     * the same day.
     */
    public static void scrollSquad(boolean dir) {
        try {
            // Day index 95 is the last, so nothing remains once it has been processed.
            if (GameEngine.lastProcessedDay >= 95) {
                return;
            }
            GameEngine.selectedFixture = -1;
            GameEngine.applySlot(GameEngine.lastProcessedDay + 1 >> 3, GameEngine.selectedGroup, true, true);
            for (int cursor = GameEngine.lastProcessedDay + 1; cursor <= (GameEngine.currentWeek << 3) + GameEngine.currentDay; ++cursor) {
                // Each week start, a day index divisible by 8, re-applies the slot for that week.
                // With dir true the group maps to group * 2, or to group + 5 from group 5 on, so
                // group 2 gives slot 4 and group 6 gives slot 11. With dir false the group itself
                // is used.
                if ((cursor & 7) == 0) {
                    int newY = dir ? GameEngine.selectedGroup << 1 : GameEngine.selectedGroup;
                    if (GameEngine.selectedGroup >= 5 && dir) {
                        newY = GameEngine.selectedGroup + 5;
                    }
                    GameEngine.applySlot(cursor >> 3, newY, true, true);
                }
                // The day index splits into the day within the week (index & 7) and the week
                // (index >> 3); index 19 is week 2, day 3.
                GameEngine.setCell(cursor & 7, true, cursor >> 3, 1, -1);
                if (!dir && GameEngine.viewType == 1) {
                    GameEngine.processRound = GameEngine.viewRound;
                    GameEngine.simulateLeagueRound(true);
                    continue;
                }
                // For cup rounds, round 3 gives processRound 3 with secondLeg true, round 4 gives
                // processRound 3 with secondLeg false, and round 10 gives processRound 6 with
                // secondLeg false.
                if (!dir || GameEngine.viewType != 2 || GameEngine.viewRound < 3 || GameEngine.viewRound > 10) continue;
                GameEngine.roundSize = 16;
                GameEngine.processRound = (GameEngine.viewRound + 1 >> 1) + 1;
                GameEngine.secondLeg = GameEngine.viewRound % 2 == 1;
                GameEngine.simulateCupRound(true);
            }
            // Marks today as done so the next call starts tomorrow, then re-applies the active
            // slot for the current week.
            GameEngine.lastProcessedDay = (byte)((GameEngine.currentWeek << 3) + GameEngine.currentDay);
            GameEngine.applySlot(GameEngine.currentWeek, GameEngine.activeSlot, false, false);
        }
        catch (Exception exception) {
        }
    }

    /**
     * Moves the fixture view to a day whose cells have view type zone, then loads that day's teams
     * into cellTeams. rightDir true steps to lower day indexes and false to higher ones; the walk
     * turns around at 0 and 95. With centerNeeded true and the view already matching zone, the
     * walk is skipped and cursor is used as given. The final view type decides how the 32 cells
     * and cellCount are filled.
     */
    public static void scrollCursor(boolean rightDir, int cursor, int zone, boolean centerNeeded) {
        GameState.scrollDelay = 0;
        // Each step applies the week's slot on entering a new week: landing on day 0 going
        // forward, or on day 7 going back. It then calls setCell, which changes viewType, and the
        // loop ends on the first day where viewType equals zone.
        if (GameEngine.viewType != zone || !centerNeeded) {
            do {
                if (rightDir) {
                    if (--cursor < 0) {
                        cursor = 0;
                        rightDir = false;
                    }
                } else if (++cursor > 95) {
                    cursor = 95;
                    rightDir = true;
                }
                if (!rightDir && cursor % 8 == 0 || rightDir && cursor % 8 == 7) {
                    GameEngine.applySlot(cursor >> 3, GameEngine.activeSlot, true, false);
                }
                GameEngine.setCell(cursor % 8, true, cursor >> 3, 2, -1);
            } while (GameEngine.viewType != zone);
            GameEngine.cursorIndex = cursor;
        }
        // roundPlayed is true for days after today, and for today only while roundStates for this
        // view type is 0. Other days get setCellState instead of loaded fixtures or standings.
        GameEngine.roundPlayed = cursor > (GameEngine.currentWeek << 3) + GameEngine.currentDay || cursor == (GameEngine.currentWeek << 3) + GameEngine.currentDay && GameEngine.roundStates[GameEngine.viewType - 1] == 0;
        if (!GameEngine.roundPlayed) {
            GameEngine.setCellState(GameEngine.viewType, false, GameEngine.viewRound);
        } else if (GameEngine.viewType == 1) {
            GameEngine.loadRoundFixtures(GameEngine.viewRound, GameEngine.viewRound >= GameEngine.firstReturnRound);
        } else if (GameEngine.viewType == 3) {
            if (GameEngine.viewRound > 5) {
                GameEngine.loadStandings(false, 3);
            }
        } else if (GameEngine.viewType == 2 && GameEngine.viewRound > 2 && GameEngine.activeSlot < 10) {
            GameEngine.loadStandings(false, 2);
        }
        // All 32 team cells and every score cell are reset to -1 first, so cells the chosen fill
        // does not touch read as empty.
        for (int i = 0; i < 32; ++i) {
            GameEngine.cellTeams[i] = -1;
        }
        for (int i = 0; i < GameEngine.cellScores.length; ++i) {
            GameEngine.cellScores[i] = -1;
        }
        switch (GameEngine.viewType) {
            case 1: {
                // League view: the cells list the active slot's teams, and the count comes from
                // slotSizes.
                GameEngine.setSlot(GameEngine.cellTeams, GameEngine.activeSlot, false);
                GameEngine.cellCount = GameEngine.slotSizes[GameEngine.activeSlot];
                return;
            }
            case 2: {
                // Cup rounds 1 and 2 of slots below 10 only set a slot flag. Later unplayed rounds
                // show the whole group, with the cell count halving every two rounds: rounds 3–4
                // give 16, 5–6 give 8, 7–8 give 4 and 9–10 give 2.
                if (GameEngine.viewRound <= 2 && GameEngine.activeSlot < 10) {
                    Actions.setSlotFlag(GameEngine.viewRound, true);
                } else if (!GameEngine.roundPlayed) {
                    if (GameEngine.activeSlot < 10) {
                        GameEngine.loadGroup(GameEngine.cellTeams, GameEngine.activeSlot >> 1, false);
                    } else {
                        GameEngine.loadGroup(GameEngine.cellTeams, GameEngine.activeSlot - 5, false);
                    }
                    GameEngine.cellCount = 16 >> (GameEngine.viewRound - 2 - 1 >> 1);
                } else {
                    int r;
                    boolean pos;
                    short[] slot = new short[32];
                    // Rounds after 4 fill pairings with fillSlots at stage (round + 1) / 2 + 1;
                    // even rounds put the first team of a pair on the odd cell. The two fillSlots
                    // calls are exclusive. The first needs secondLeg false and roundProgress equal
                    // to that stage; the second needs secondLeg true.
                    if (GameEngine.viewRound != 3 && GameEngine.viewRound != 4) {
                        if (GameEngine.roundProgress[GameEngine.viewType - 1] == (GameEngine.viewRound + 1 >> 1) + 1 && !GameEngine.secondLeg) {
                            r = (GameEngine.viewRound + 1 >> 1) + 1;
                            pos = GameEngine.viewRound % 2 != 1;
                            if (GameEngine.activeSlot < 10) {
                                MatchScreen.fillSlots(r, slot, GameEngine.activeSlot >> 1, pos);
                            } else {
                                MatchScreen.fillSlots(r, slot, GameEngine.activeSlot - 5, pos);
                            }
                        }
                        GameEngine.cellCount = 16 >> (GameEngine.viewRound - 2 - 1 >> 1);
                        try {
                            if (GameEngine.secondLeg) {
                                r = (GameEngine.viewRound + 1 >> 1) + 1;
                                pos = GameEngine.viewRound % 2 != 1;
                                if (GameEngine.activeSlot < 10) {
                                    MatchScreen.fillSlots(r, slot, GameEngine.activeSlot >> 1, pos);
                                } else {
                                    MatchScreen.fillSlots(r, slot, GameEngine.activeSlot - 5, pos);
                                }
                            }
                        }
                        catch (Exception ignored) {
                        }
                    } else {
                        // Rounds 3 and 4 always show 16 cells. The slot's teams go on odd cells in
                        // round 3 and on even cells in round 4. Pairings overwrite them for slots
                        // from 10, or when roundProgress equals 3 (2 for slots from 6), each
                        // target being one less when roundStates is 1.
                        GameEngine.cellCount = 16;
                        if (GameEngine.activeSlot >= 10) {
                            GameEngine.setSlot(slot, GameEngine.activeSlot, false);
                        } else {
                            GameEngine.setSlot(slot, GameEngine.activeSlot >> 1 << 1, false);
                        }
                        for (int i = 0; i < GameEngine.groupSizes[GameEngine.activeSlot >> 1]; ++i) {
                            GameEngine.cellTeams[(i << 1) + (GameEngine.viewRound == 3 ? 1 : 0)] = slot[i];
                        }
                        if (GameEngine.roundProgress[GameEngine.viewType - 1] == (GameEngine.activeSlot >= 6 ? 2 : 3) - (GameEngine.roundStates[GameEngine.viewType - 1] == 1 ? 1 : 0) || GameEngine.activeSlot >= 10) {
                            r = (GameEngine.viewRound + 1 >> 1) + 1;
                            pos = GameEngine.viewRound != 3;
                            if (GameEngine.activeSlot >= 10) {
                                MatchScreen.fillSlots(r, slot, GameEngine.activeSlot - 5, pos);
                            } else {
                                MatchScreen.fillSlots(r, slot, GameEngine.activeSlot >> 1, pos);
                            }
                        }
                    }
                }
                GameEngine.fillSlotTable(32, GameEngine.cellTeams);
                return;
            }
            case 3: {
                // A played league knockout view (round above 5) fills pairings for stage round / 2
                // when roundProgress equals that stage and secondLeg is false; other views load
                // group 8. Odd rounds put the first team of each pair on the odd cell.
                if (GameEngine.viewRound > 5 && GameEngine.roundPlayed) {
                    if (GameEngine.roundProgress[GameEngine.viewType - 1] == GameEngine.viewRound >> 1 && !GameEngine.secondLeg) {
                        short[] slot = new short[32];
                        MatchScreen.fillSlots(GameEngine.viewRound >> 1, slot, 8, GameEngine.viewRound % 2 == 1);
                    }
                } else {
                    GameEngine.loadGroup(GameEngine.cellTeams, 8, false);
                }
                // Rounds up to 5 show 32 cells. From round 6 the count halves every two rounds:
                // 6–7 give 16, 8–9 give 8 and 10–11 give 4.
                if (GameEngine.viewRound <= 5) {
                    GameEngine.cellCount = 32;
                } else {
                    GameEngine.cellCount = 16 >> (GameEngine.viewRound - 5 - 1 >> 1);
                    if (GameEngine.roundPlayed) {
                        try {
                            // Once competitionRound reaches 5, a played knockout view refills its
                            // pairings, and exceptions from that fill are ignored.
                            if (GameEngine.competitionRound >= 5) {
                                short[] slot = new short[32];
                                MatchScreen.fillSlots(GameEngine.viewRound >> 1, slot, 8, GameEngine.viewRound % 2 == 1);
                            }
                        }
                        catch (Exception ignored) {
                        }
                    }
                }
                GameEngine.fillSlotTable(32, GameEngine.cellTeams);
                break;
            }
            default:
                break;
        }
    }

    /**
     * Picks two teams for a scheduled fixture from the active slot's pair of slots. Slots below 10
     * use the odd slot of the pair for the lineup and the even slot for the opponent offset, so
     * slot 5 uses slots 5 and 4. Slots from 10 use the active slot for both. The first team is the
     * last one listed, or the one before it when the last is the user's club.
     */
    public static void buildSquadLineup() {
        int i1 = (GameEngine.activeSlot >> 1 << 1) + 1;
        int i2 = GameEngine.activeSlot >> 1 << 1;
        if (GameEngine.activeSlot >= 10) {
            i1 = GameEngine.activeSlot;
            i2 = GameEngine.activeSlot;
        }
        GameEngine.setSlot(GameEngine.lineupTeams, i1, false);
        short player = GameEngine.lineupTeams[GameEngine.slotSizes[i1] - 1];
        if (player == GameEngine.myClub) {
            player = GameEngine.lineupTeams[GameEngine.slotSizes[i1] - 2];
        }
        GameEngine.fixtureTeams[1] = player;
        // The opponent value is slotSizes[i2] + r rather than an entry of lineupTeams, and the
        // loop keeps drawing r while that value equals the first pick or myClub.
        int opponent;
        // draw a random opponent that is neither the first pick nor the user's club
        for (int r = GameEngine.randomRange(0, GameEngine.slotSizes[i1] - 1); (opponent = GameEngine.slotSizes[i2] + r) == player || opponent == GameEngine.myClub; r = GameEngine.randomRange(0, GameEngine.slotSizes[i1] - 1)) {
        }
        GameEngine.fixtureTeams[6] = (short)opponent;
        GameEngine.scheduleFixtures(true);
    }

    /**
     * Does the same walk as scrollCursor on a local copy and returns the next day index in the
     * given direction whose setCell leaves viewType equal to z. It does not store cursorIndex, but
     * its applySlot and setCell calls leave the engine on the returned day.
     */
    private static int stepCursor(boolean dir, int c, int z) {
        int t = c;
        boolean q = dir;
        do {
            if (q) {
                if (--t < 0) {
                    t = 0;
                    q = false;
                }
            } else if (++t > 95) {
                t = 95;
                q = true;
            }
            if (!q && t % 8 == 0 || q && t % 8 == 7) {
                GameEngine.applySlot(t >> 3, GameEngine.activeSlot, true, false);
            }
            GameEngine.setCell(t % 8, true, t >> 3, 2, -1);
        } while (GameEngine.viewType != z);
        return t;
    }

    /**
     * Writes the pairings of one knockout stage into cellTeams. pairTable holds indexes into the
     * group list that is loaded into out. Rows below 3 count as 3: row 3 reads from pairOffsets[0]
     * with getPairCount(3) pairs, and row 4 reads from pairOffsets[1] with getPairCount(2) pairs.
     * The first -1 in the table ends the fill early.
     */
    private static void fillSlots(int row, short[] out, int team, boolean align) {
        GameEngine.loadGroup(out, team, false);
        if (row < 3) {
            row = 3;
        }
        for (int i = 0; i < GameEngine.getPairCount(6 - row); ++i) {
            if (GameEngine.pairTable[GameEngine.pairOffsets[row - 3] + (i << 1)] == -1) {
                return;
            }
            // align true puts each pair's first team on the odd cell and its second on the even
            // cell; false does the reverse.
            GameEngine.cellTeams[(i << 1) + (align ? 1 : 0)] = out[GameEngine.pairTable[GameEngine.pairOffsets[row - 3] + (i << 1)]];
            GameEngine.cellTeams[(i << 1) + (align ? 0 : 1)] = out[GameEngine.pairTable[GameEngine.pairOffsets[row - 3] + (i << 1) + 1]];
        }
    }

    /**
     * Rebuilds the 16 entries of lineupBuffer at offset from five ranges of pairTable. Each
     * non-negative entry is mapped through slotTeams and appended at position p. An entry is left
     * out when it equals one of the first lineupCounts[r] entries already in the buffer. The
     * buffer is set to -1 first, so unused places read as empty.
     */
    public static void fillLineup(int offset) {
        int p = 0;
        for (int i = 0; i < 16; ++i) {
            GameEngine.lineupBuffer[offset + i] = -1;
        }
        for (int r = 0; r <= 4; ++r) {
            // Range r spans lineupRanges[2r] to lineupRanges[2r + 1] with both ends included, so r
            // = 1 reads the bounds at entries 2 and 3 of lineupRanges.
            for (int j = GameState.lineupRanges[(r << 1)]; j <= GameState.lineupRanges[(r << 1) + 1]; ++j) {
                if (GameEngine.pairTable[j] < 0) continue;
                short team = GameEngine.slotTeams[GameEngine.pairTable[j]];
                boolean unique = true;
                for (int i = 0; i < GameState.lineupCounts[r]; ++i) {
                    if (team != GameEngine.lineupBuffer[offset + i]) continue;
                    unique = false;
                    break;
                }
                if (!unique) continue;
                GameEngine.lineupBuffer[offset + p] = team;
                ++p;
            }
        }
    }

    /**
     * Updates league position, cup stage and continental stage from seasonResults, keeping the old
     * values. boardConfidence and formBonus are then adjusted by how those values moved.
     */
    public static void updateFormStatus() {
        if ((GameEngine.activeSlot & 1) != 0) {
            int slot = GameEngine.activeSlot;
        }
        GameEngine.previousLeaguePosition = GameEngine.leaguePosition;
        GameEngine.previousContinentalStage = GameEngine.continentalStage;
        GameEngine.previousCupStage = GameEngine.cupStage;
        // seasonResults[0] is zero-based, so 0 becomes position 1.
        GameEngine.leaguePosition = GameEngine.seasonResults[0] + 1;
        byte status;
        // Both stage mappings work alike: -1 and -2 give 0, 1 gives 5, and other values give
        // status - 2 floored at 0. So 4 gives 2, and 2 gives 0.
        if ((status = GameEngine.seasonResults[1]) == -1 || status == -2) {
            GameEngine.cupStage = 0;
        } else if (status == 1) {
            GameEngine.cupStage = 5;
        } else {
            GameEngine.cupStage = Math.max(0, status - 2);
        }
        if ((status = GameEngine.seasonResults[2]) == -1 || status == -2) {
            GameEngine.continentalStage = 0;
        } else if (status == 1) {
            GameEngine.continentalStage = 5;
        } else {
            GameEngine.continentalStage = Math.max(0, status - 2);
        }
        // teamIdx is 1 for odd slots below 10, and it chooses between two deltas for the league
        // move.
        int teamIdx = (GameEngine.activeSlot & 1) != 0 && GameEngine.activeSlot < 10 ? 1 : 0;
        // An equal or better league position, or a first update with previous position 0, adds
        // confidenceDeltas[0] when teamIdx is 1 and [1] otherwise; a drop adds [4] or [5]. The
        // continental and cup stages add [3] or [7] and [2] or [6] respectively, the first of each
        // pair when the stage did not fall.
        if (GameEngine.leaguePosition <= GameEngine.previousLeaguePosition || GameEngine.previousLeaguePosition == 0) {
            GameEngine.boardConfidence += GameEngine.confidenceDeltas[(teamIdx != 0 ? 0 : 1)];
        } else {
            GameEngine.boardConfidence += GameEngine.confidenceDeltas[(4 + (teamIdx != 0 ? 0 : 1))];
        }
        if (GameEngine.continentalStage >= GameEngine.previousContinentalStage) {
            GameEngine.boardConfidence += GameEngine.confidenceDeltas[3];
        } else {
            GameEngine.boardConfidence += GameEngine.confidenceDeltas[7];
        }
        if (GameEngine.cupStage >= GameEngine.previousCupStage) {
            GameEngine.boardConfidence += GameEngine.confidenceDeltas[2];
        } else {
            GameEngine.boardConfidence += GameEngine.confidenceDeltas[6];
        }
        // Confidence is kept at 0 or above; no upper limit applies here.
        if (GameEngine.boardConfidence < 0) {
            GameEngine.boardConfidence = 0;
        }
        // formBonus grows by 10 for continental stage 5, by 2 for cup stage 5 and by 5 for first
        // place in the league, so all three together add 17.
        switch (GameEngine.continentalStage) {
            case 5: {
                formBonus += 10;
                break;
            }
            default:
                break;
        }
        switch (GameEngine.cupStage) {
            case 5: {
                formBonus += 2;
                break;
            }
            default:
                break;
        }
        if (GameEngine.leaguePosition == 1) {
            formBonus += 5;
        }
    }

    /**
     * Clears both event clubs to -1 so recordMatchEvent can fill them again, and sets both
     * replacement flags to true.
     */
    public static void resetMatchState() {
        GameState.firstEventClub = -1;
        GameState.secondEventClub = -1;
        GameState.clubReplaced = true;
        GameState.teamReplaced = true;
        GameState.noticeId = 0;
    }

    /**
     * Adds a record reference to GameState.records. When the array is full, the record is dropped.
     * When a stored record has the same unsigned club at offset 1, only its int at offset 11 is
     * overwritten from the new record, and the new array is not kept.
     */
    public static void addPlayerRecord(byte[] record) {
        if (recordCount == GameState.recordCapacity) {
            return;
        }
        for (int i1 = 0; i1 < recordCount; ++i1) {
            if ((GameEngine.readShort(GameState.records[i1], 1) & 65535) != (GameEngine.readShort(record, 1) & 65535)) continue;
            GameEngine.writeInt(GameState.records[i1], 11, GameEngine.readInt(record, 11));
            return;
        }
        GameState.records[recordCount++] = record;
    }

    /**
     * Empties the ring buffer by resetting its indexes and count. The stored arrays stay in place
     * until later cacheRecord calls overwrite them.
     */
    public static void resetCacheIndex() {
        GameState.cacheHead = 0;
        GameState.cacheTail = 0;
        GameState.cacheCount = 0;
    }

    /**
     * Scores how willing the player given as owner is to move from srcClub to dstClub. The age
     * term is base at 30 and over, 5 - base at 21 and under, and 5 otherwise. A player whose owner
     * id is 65535 or more gets 40 more. Otherwise the score gets a club-level term from 0 to 10
     * plus 15 per division step.
     */
    public static int computeOfferScore(int owner, int srcClub, int dstClub, int base) {
        int score = 0;
        int age = GameEngine.getAge(owner);
        if (age >= 30) {
            score = base;
        } else if (age <= 21) {
            score = 0 + (5 - base);
        } else {
            score += 5;
        }
        if (GameEngine.getOwner(owner) >= 65535) {
            score += 10;
            score += 30;
        } else {
            int diff;
            // The level difference is clamped to -5..5 and shifted to 0..10, so a dstClub at level
            // 12 against a srcClub at level 10 adds 7. Moving from division 2 to division 1 adds
            // (2 - 1 + 1) * 15 = 30.
            if ((diff = GameEngine.getClubLevel(dstClub) - GameEngine.getClubLevel(srcClub)) < -5) {
                diff = -5;
            }
            if (diff > 5) {
                diff = 5;
            }
            diff += 5;
            score = score + diff + (GameEngine.getClubDivision(srcClub) - GameEngine.getClubDivision(dstClub) + 1) * 15;
        }
        // The player gets 5 more when their info field 3 equals the source club's nation text.
        // When srcClub is the user's club, twice the reputation is added.
        if (GameEngine.getPlayerInfo(owner, 3).equals(GameEngine.getText(GameEngine.nationTextIds[GameEngine.getClubNation(srcClub)]))) {
            score += 5;
        }
        if (srcClub == GameEngine.myClub) {
            score += GameEngine.reputation << 1;
        }
        return score;
    }

    /**
     * Stores a 27-byte copy of newRecord at cacheTail. Below 50 entries, the tail and the count
     * advance. At 50, the tail index coincides with the head, so the copy replaces the oldest
     * record and head and tail advance together, keeping the count at 50.
     */
    public static void cacheRecord(byte[] newRecord) {
        if (cacheCount < 50) {
            cache[cacheTail] = new byte[27];
            System.arraycopy(newRecord, 0, cache[cacheTail], 0, 27);
            cacheTail = (cacheTail + 1) % 50;
            cacheCount++;
            return;
        }
        cache[cacheTail] = new byte[27];
        System.arraycopy(newRecord, 0, cache[cacheTail], 0, 27);
        cacheTail = cacheHead = (cacheHead + 1) % 50;
    }

    /**
     * True when some cached kind-6 record for player has a non-zero byte 15, read unsigned, and a
     * buyer at offset 1 that differs from club. A club of -1 waives the buyer test.
     */
    static boolean hasPendingTransfer(int player, int club) {
        for (int i1 = 0; i1 < cacheCount; ++i1) {
            byte[] rec = GameState.getCachedRecord(i1);
            byte kind = rec[0];
            short owner = GameEngine.readShort(rec, 3);
            if (kind == 6 && owner == player) {
                short buyer = GameEngine.readShort(rec, 1);
                if ((club == -1 || club != -1 && buyer != club) && (rec[15] & 255) > 0) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Scores only when placeBid is false; with placeBid true it returns 0. The fee is taken as a
     * percentage of computeItemValue(player, true), which must not be 0 for the integer division.
     * That percentage becomes a bonus from 0 to 40, which is added to computeOfferScore.
     */
    public static int computeTransferValue(int player, int fee, int budget, int seller, int buyer, boolean placeBid) {
        int score = 0;
        int sellerClub = seller & 65535;
        int buyerClub = buyer & 65535;
        if (!placeBid) {
            int pct;
            int bonus;
            // At 200% or more the bonus is 40. From 100% to 199% it is 30 + (pct - 100) / 10, so
            // 150% gives 35. From 25% to 99% it is (pct - 25) * 30 / 75, so 70% gives 18. Below
            // 25% it is 0.
            if ((pct = fee * 100 / GameStateHandler.computeItemValue(player, true)) >= 200) {
                bonus = 40;
            } else if (pct >= 100) {
                bonus = 30 + (pct - 100) * 10 / 100;
            } else if (pct >= 25) {
                bonus = (pct - 25) * 30 / 75;
            } else {
                bonus = 0;
            }
            score = bonus + MatchScreen.computeOfferScore(player, sellerClub, buyerClub, budget);
        }
        return score;
    }

    /**
     * Decides the outcome of a transfer record and writes it to byte 15, returning the same value:
     * 1 accepted, 2 undecided, 0 refused. It reads the club at offset 1, the player at 3, a base
     * fee at 5, a value at 11, the byte at 17 and srcClub at 23. An accepted record adds news 116.
     * A refused record marks the player's transfer state 2 and adds news 115, and a refusal for
     * the user's club adds the base fee to transferIncome.
     */
    public static int processPlayerEvent(byte[] rec) {
        int skipNews = 0;
        int club = GameEngine.readShort(rec, 1) & 65535;
        int srcClub = GameEngine.readShort(rec, 23) & 65535;
        int playerValue = GameEngine.readInt(rec, 11);
        int baseFee = GameEngine.readInt(rec, 5);
        byte aggression = rec[17];
        short owner = GameEngine.readShort(rec, 3);
        // A source id of 65535 or more forces the scored branch by setting byte 10 to 1.
        if (srcClub >= 65535) {
            rec[10] = 1;
        }
        byte result;
        // A score of 55 or more accepts at once. A record already at 2 gets one more try: at 53 or
        // 54 a random bit accepts or refuses it, and below that it is refused. Otherwise 50 to 54
        // makes the record undecided, and below 50 refuses it.
        if (rec[10] == 1) {
            int offerScore;
            if ((offerScore = MatchScreen.computeTransferValue(owner, playerValue, aggression, srcClub, club, false)) >= 55) {
                rec[15] = 1;
                result = 1;
            } else if (rec[15] == 2) {
                if (offerScore >= 53) {
                    result = rec[15] = (byte)((GameEngine.random.nextInt() & 1) == 0 ? 0 : 1);
                } else {
                    rec[15] = 0;
                    result = 0;
                }
            } else if (offerScore >= 50) {
                rec[15] = 2;
                result = 2;
            } else {
                rec[15] = 0;
                result = 0;
            }
            // In weeks 2 and 7 every offer is refused, and skipNews suppresses the news and the
            // transfer state; the transferIncome step still runs.
            if (GameEngine.currentWeek == 2 || GameEngine.currentWeek == 7) {
                rec[15] = 0;
                result = 0;
                skipNews = 1;
            }
        } else {
            GameEngine.refreshPlayer(owner);
            if (MatchScreen.computeTransferValue(owner, -1, -1, club, srcClub, true) >= 100) {
                rec[15] = 1;
                result = 1;
            } else {
                rec[15] = 0;
                result = 0;
            }
            if (GameEngine.currentWeek == 2 || GameEngine.currentWeek == 7) {
                rec[15] = 0;
                result = 0;
                skipNews = 1;
            }
        }
        // Result 2 adds no news and changes nothing else.
        if (rec[15] == 1) {
            GameEngine.addNews(116, srcClub, owner, -1, -1, 1, rec[10], baseFee, playerValue, aggression);
        } else if (rec[15] == 0) {
            if (skipNews == 0) {
                GameEngine.setTransferState(owner, 2);
                GameEngine.addNews(115, club, -1, -1, owner, -1, -1, playerValue, -1, -1);
            }
            if (club == GameEngine.myClub) {
                transferIncome += baseFee;
            }
        }
        return result;
    }

    /**
     * Removes the record at position idx, counted from cacheHead. Removing the first or last
     * record only moves the head or the tail. For a middle record, the shorter side shifts by one
     * slot over the gap. With 10 records and idx 2, the two records before it move up and the head
     * advances; with idx 7, the two after it move down and the tail steps back. Flag 8 is then set
     * in dirtyFlags.
     */
    public static void removeCachedRecord(int idx) {
        if (idx == 0) {
            cacheHead = (cacheHead + 1) % 50;
        } else if (idx != cacheCount - 1) {
            if (cacheCount - 1 - idx > idx) {
                while (idx > 0) {
                    // Indexes wrap modulo 50, so stepping back from slot 0 lands on slot 49. Each
                    // moved record gets a fresh 27-byte array.
                    int cur = (idx + cacheHead) % 50;
                    int cur_low = (cur - 1 + 50) % 50;
                    cache[cur] = new byte[27];
                    System.arraycopy(cache[cur_low], 0, cache[cur], 0, 27);
                    --idx;
                }
                cacheHead = (cacheHead + 1) % 50;
            } else {
                while (idx < cacheCount - 1) {
                    int cur = (idx + cacheHead) % 50;
                    int cur_up = (cur + 1) % 50;
                    cache[cur] = new byte[27];
                    System.arraycopy(cache[cur_up], 0, cache[cur], 0, 27);
                    ++idx;
                }
                cacheTail = (cacheTail - 1 + 50) % 50;
            }
        } else {
            cacheTail = (cacheTail - 1 + 50) % 50;
        }
        --cacheCount;
        dirtyFlags |= 8;
    }

    /**
     * Stores notice as a byte in noticeId and remembers the current screen in previousScreen. It
     * then switches to screen 1048580 for mode 1, or to screen 513 for any other mode.
     */
    public static void setNotice(int mode, int notice) {
        noticeId = (byte)notice;
        previousScreen = GameState.screenId;
        if (mode == 1) {
            ScreenFlow.setScreen(1048580);
            return;
        }
        ScreenFlow.setScreen(513);
    }

    /**
     * Builds a message from kind and a record by replacing placeholder words in a template. Kinds
     * below 100 use text kind + 524, so kind 62 uses 586. Kind 113 with 1 at offset 25 uses text
     * 874. Other kinds use getName of the id at offset 1. Kinds 61 to 63, kind 65 with a sub-type
     * from 0 to 3, and kinds 108 and 116 return early with their own substitutions; everything
     * else goes through the general list.
     */
    public static String buildMessageText(int kind, byte[] rec) {
        String s;
        String s2;
        if (kind < 100) {
            s = GameEngine.getText(kind + 574 - 50);
        } else if (kind == 113 && GameEngine.readShort(rec, 25) == 1) {
            s = GameEngine.getText(874);
        } else {
            s = GameEngine.getName(GameEngine.readShort(rec, 1));
        }
        // For kinds 62 and 63, a source id of 65535 or more at offset 23 swaps in template 716.
        // KEY_CLUB names the club at offset 25 when that id is valid, and the user's club
        // otherwise.
        if (kind == 62 || kind == 63) {
            if ((GameEngine.readShort(rec, 23) & 65535) >= 65535) {
                s = GameEngine.getText(716);
            }
            s2 = (GameEngine.readShort(rec, 25) & 65535) < 65535 ? GameEngine.replace(s, "KEY_CLUB", GameEngine.getClubName(GameEngine.readShort(rec, 25) & 65535)) : GameEngine.replace(s, "KEY_CLUB", GameEngine.getClubName(GameEngine.myClub));
            s2 = GameEngine.replace(GameEngine.replace(s2, "PLAYER_NAME", GameEngine.getPlayerName(GameEngine.readShort(rec, 3))), "COACH_NAME", GameState.managerNames[1]);
            if (kind == 62 || kind == 63) {
                if ((GameEngine.readShort(rec, 23) & 65535) < 65535) {
                    s2 = GameEngine.replace(s2, "TEAM_C", GameEngine.getClubName(GameEngine.readShort(rec, 23) & 65535));
                }
                s2 = GameEngine.replace(s2, "TRANSFER_FEE", GameEngine.formatFee(GameEngine.readInt(rec, 5)));
            }
            MatchScreen.recordMatchEvent(GameEngine.myClub, GameEngine.readShort(rec, 23) & 65535);
            return s2;
        }
        if (kind == 61) {
            String s3 = GameEngine.replace(s, "KEY_CLUB", GameEngine.getClubName(GameEngine.myClub));
            s3 = GameEngine.replace(s3, "PLAYER_NAME", GameEngine.getPlayerName(GameEngine.readShort(rec, 3)));
            s2 = GameEngine.replace(s3, "COACH_NAME", GameState.managerNames[1]);
            MatchScreen.recordMatchEvent(GameEngine.myClub, -1);
            return s2;
        }
        // Kind 65 with sub-type 0 to 3 at offset 25 joins text 589 + sub-type with text 593.
        // Sub-type 1 names the club at offset 3 as TEAM_B; the others name the club at offset 23.
        if (kind == 65 && GameEngine.readShort(rec, 25) >= 0 && GameEngine.readShort(rec, 25) <= 3) {
            String s4 = GameEngine.getText(589 + GameEngine.readShort(rec, 25));
            s4 = new StringBuffer().append(s4).append(GameEngine.getText(593)).toString();
            int teamC = GameEngine.readShort(rec, 23) & 65535;
            int teamD = GameEngine.readShort(rec, 3) & 65535;
            s4 = GameEngine.replace(s4, "PLAYER_NAME", GameEngine.getPlayerName(GameEngine.readShort(rec, 5)));
            if (GameEngine.readShort(rec, 25) == 1) {
                s4 = GameEngine.replace(s4, "TEAM_B", GameEngine.getClubName(teamD));
            } else if (GameEngine.readShort(rec, 25) == 0 || GameEngine.readShort(rec, 25) == 2 || GameEngine.readShort(rec, 25) == 3) {
                s4 = GameEngine.replace(s4, "TEAM_B", GameEngine.getClubName(teamC));
            }
            // The event pair puts the club at offset 23 first when it is the user's club, and the
            // club at offset 3 first otherwise; the other club takes second place.
            int first = teamD;
            int second = teamD;
            if (teamC == GameEngine.myClub) {
                first = teamC;
            } else {
                second = teamC;
            }
            MatchScreen.recordMatchEvent(first, second);
            return s4;
        }
        // Kinds 116 and 108 fill only the player and the user's club, and they record no event.
        if (kind == 116 || kind == 108) {
            String s5 = GameEngine.replace(s, "KEY_PLAYER", GameEngine.getPlayerName(GameEngine.readShort(rec, 3)));
            return GameEngine.replace(s5, "KEY_CLUB", GameEngine.getClubName(GameEngine.myClub));
        }
        // Kind 109 names the club at offset 3, and other kinds name the user's club. clubReplaced
        // records whether the text changed, and recordMatchEvent stores the first club only while
        // it is true.
        String s6 = kind == 109 ? GameEngine.replace(s, "KEY_CLUB", GameEngine.getClubName(GameEngine.readShort(rec, 3))) : GameEngine.replace(s, "KEY_CLUB", GameEngine.getClubName(GameEngine.myClub));
        if (s.equals(s6)) {
            GameState.clubReplaced = false;
        } else {
            GameState.clubReplaced = true;
        }
        s6 = GameEngine.replace(s6, "COACH_NAME", GameState.managerNames[1]);
        byte competition = rec[13];
        byte competitionKey;
        // The competition byte is remapped as 1 to 3, 2 to 1 and 3 to 2, with other values
        // unchanged. The text is 216 + key, so byte 2 reads text 217.
        switch (competition) {
            case 1: {
                competitionKey = 3;
                break;
            }
            case 2: {
                competitionKey = 1;
                break;
            }
            case 3: {
                competitionKey = 2;
                break;
            }
            default: {
                competitionKey = competition;
                break;
            }
        }
        s6 = GameEngine.replace(s6, "KEY_COMPETITION", GameEngine.getText(217 + competitionKey - 1));
        s6 = GameEngine.replace(s6, "KEY_NATION", GameEngine.getText(GameEngine.nationTextIds[GameEngine.getClubNation(GameEngine.myClub)]));
        // TEAM_B is replaced, and teamReplaced updated, only for a valid club at offset 23;
        // otherwise teamReplaced keeps its previous value.
        if ((GameEngine.readShort(rec, 23) & 65535) < 65535) {
            String s7 = s6;
            s6 = GameEngine.replace(s6, "TEAM_B", GameEngine.getClubName(GameEngine.readShort(rec, 23) & 65535));
            if (s7.equals(s6)) {
                GameState.teamReplaced = false;
            } else {
                GameState.teamReplaced = true;
            }
        }
        // TEAM_C and TEAM_D insert info field 0 of the ids at offsets 3 and 25, wrapped in the
        // markers "{Y" and "{ ".
        if ((GameEngine.readShort(rec, 3) & 65535) < 65535) {
            s6 = GameEngine.replace(s6, "TEAM_C", new StringBuffer().append("{Y").append(GameEngine.getPlayerInfo(GameEngine.readShort(rec, 3) & 65535, 0)).append("{ ").toString());
        }
        if ((GameEngine.readShort(rec, 25) & 65535) < 65535) {
            s6 = GameEngine.replace(s6, "TEAM_D", new StringBuffer().append("{Y").append(GameEngine.getPlayerInfo(GameEngine.readShort(rec, 25) & 65535, 0)).append("{ ").toString());
        }
        // This score packs one side into the high nibble of byte 15 and the other into the low
        // nibble, so 33 reads "2 : 1". A separate pair in bytes 7 and 8 is read unsigned further
        // down.
        if (rec[15] != -1 && rec[16] != -1) {
            s6 = GameEngine.replace(s6, "SCORE_MATCH", new StringBuffer().append(rec[15] >> 4).append(" : ").append(rec[15] & 15).toString());
        }
        if (GameEngine.readShort(rec, 5) != -1) {
            s6 = GameEngine.replace(s6, "PLAYER_NAME", GameEngine.getPlayerName(GameEngine.readShort(rec, 5)));
            s6 = GameEngine.replace(s6, "KEY_PLAYER", GameEngine.getPlayerName(GameEngine.readShort(rec, 5)));
            s6 = GameEngine.replace(s6, "PLAYER_NAT", GameEngine.getPlayerInfo(GameEngine.readShort(rec, 5), 3));
            s6 = GameEngine.replace(s6, "STAR_PLAYER", GameEngine.getPlayerName(GameEngine.readShort(rec, 5)));
            s6 = GameEngine.replace(s6, "PLAYER_POSITION", GameEngine.getPositionName(GameEngine.readShort(rec, 5)));
            s6 = GameEngine.replace(s6, "LAST_MATCH_SCORER", GameEngine.getPlayerName(GameEngine.readShort(rec, 5)));
        }
        if (rec[7] != -1) {
            s6 = GameEngine.replace(s6, "SCORE_MATCH", new StringBuffer().append(rec[7] & 255).append(" : ").append(rec[8] & 255).toString());
        }
        // The injury length comes from injuryDurations, and only indexes inside that table are
        // used. Values below 4 read "1" with text 553; others read half the value with text 369,
        // so 6 reads "3".
        if (rec[9] >= 0 && rec[9] < injuryDurations.length) {
            byte weeks;
            if ((weeks = injuryDurations[rec[9]]) < 4) {
                s6 = GameEngine.replace(s6, "INJURY_TIME", new StringBuffer().append("1 ").append(GameEngine.getText(553)).toString());
            } else {
                s6 = GameEngine.replace(s6, "INJURY_TIME", new StringBuffer().append(weeks / 2).append(" ").append(GameEngine.getText(369)).toString());
            }
        }
        if (rec[10] != -1) {
            s6 = GameEngine.replace(s6, "MATCH_NUMBER", new StringBuffer().append(rec[10] & 255).append("").toString());
        }
        // The fee short at offset 11 is stored in tens, so 250 is shown as formatFee(2500).
        if (rec[11] != -1) {
            s6 = GameEngine.replace(s6, "TRANSFER_FEE", GameEngine.formatFee(GameEngine.readShort(rec, 11) * 10));
        }
        MatchScreen.recordMatchEvent(GameEngine.myClub, GameEngine.readShort(rec, 23) & 65535);
        return s6;
    }

    /**
     * Keeps only the first club and the first opponent seen since resetMatchState. Each is taken
     * only while its replacement flag is true, and an opponent of -1 is never stored.
     */
    private static void recordMatchEvent(int us, int them) {
        if (firstEventClub == -1 && clubReplaced) {
            firstEventClub = us;
        }
        if (secondEventClub == -1 && them != -1 && teamReplaced) {
            secondEventClub = them;
        }
    }

    /**
     * Syncs amountConfirmed with amountFixed. While the amount is editable and input is active, it
     * steps the buffer by the held key and, when scroll is true, updates budgetRemaining. The two
     * budget steps combine to budgetRemaining = budgetTotal - r, because scval is subtracted once
     * and added back once.
     */
    public static void saveProgress(boolean scroll) {
        if (GameEngine.amountFixed) {
            GameEngine.amountConfirmed = true;
        } else {
            GameEngine.amountConfirmed = false;
        }
        int r = 0;
        if (!GameEngine.amountFixed) {
            if (GameEngine.inputBuffer.length() > 0) {
                r = Integer.parseInt(GameEngine.inputBuffer.toString());
            }
            if (GameEngine.inputActive != 0) {
                // scval is the squad figure times 12, the same value drawPlayerDetail shows for a
                // player.
                int scval = GameEngine.getSquadIndex(selectedIndex, -1) * 12;
                if (scroll) {
                    budgetRemaining = budgetTotal - scval;
                }
                // Key 32772 adds the increment for the amount's step and wraps to 0 past maxMoney.
                // Key 131136 subtracts it and wraps to maxMoney below 0. The new value is written
                // back as text, so the next frame parses it again.
                if (GameEngine.isKeyHeld(32772)) {
                    GameEngine.stepIndex = MatchScreen.findValueIndex(r, true);
                    if ((r += valueIncrements[GameEngine.stepIndex]) > GameEngine.maxMoney) {
                        r = 0;
                    }
                    MatchScreen.setNumberText(r);
                } else if (GameEngine.isKeyHeld(131136)) {
                    GameEngine.stepIndex = MatchScreen.findValueIndex(r, false);
                    if ((r -= valueIncrements[GameEngine.stepIndex]) < 0) {
                        r = GameEngine.maxMoney;
                    }
                    MatchScreen.setNumberText(r);
                }
                int diff = r - scval;
                if (scroll) {
                    budgetRemaining -= diff;
                }
            }
        }
    }

    /**
     * Grades the team passed as player from 1 to 5 by blending two ranks inside its competition
     * slot: its listed position from calculateSlotRank and its rating rank among the slot's teams.
     * Odd slots below 10 use a four-level scale, and all others use five levels. The blend is the
     * midpoint rounded down: grades 2 and 5 give 2 + (3 >> 1) = 3, while grades 4 and 1 give 4 +
     * (-3 >> 1) = 2. rankBuffer and gradeRatings are overwritten on every call.
     */
    public static byte computePlayerGrade(short player) {
        int competition = GameEngine.getCompetitionOf(player);
        int slotGrade = -1;
        short slotRank = MatchScreen.calculateSlotRank(player, competition);
        int slot = competition;
        gradeRatings = new byte[32];
        int cnt = GameEngine.slotSizes[slot];
        if (rankBuffer == null) {
            rankBuffer = new short[32];
        }
        GameEngine.fillShorts(rankBuffer, (short)-1);
        GameEngine.setSlot(rankBuffer, slot, false);
        for (int i = 0; i < cnt; ++i) {
            gradeRatings[i] = GameEngine.getTeamRating(rankBuffer[i]);
        }
        // A rank counts the teams with a strictly higher rating, plus one, so tied teams share a
        // rank: ratings 80, 75, 75 and 70 give ranks 1, 2, 2 and 4.
        for (int i = 0; i < cnt; ++i) {
            byte rating = gradeRatings[i];
            int position = 1;
            for (int j = 0; j < cnt; ++j) {
                if (gradeRatings[j] > rating) {
                    ++position;
                }
            }
            // rank in the upper bits, team id in the lower 10 bits
            rankBuffer[i] = (short)(position << 10 | rankBuffer[i] & 1023);
        }
        short[] ranks = rankBuffer;
        short target = player;
        int index = 0;
        byte ratingRank;
        // A team not found among the 32 entries gets rank 32, which grades as 1.
        while (true) {
            if (index >= ranks.length) {
                ratingRank = 32;
                break;
            }
            if (target == (short)(ranks[index] & 1023)) {
                ratingRank = (byte)(ranks[index] >> 10);
                break;
            }
            ++index;
        }
        byte strengthRank = ratingRank;
        int strengthGrade;
        // A slot rank of 0, meaning the team is not listed, gives grade 4 on the four-level scale
        // but leaves the five-level grade at -1.
        if ((competition & 1) != 0 && competition < 10) {
            if (slotRank >= 10) {
                slotGrade = 1;
            } else if (slotRank >= 7) {
                slotGrade = 2;
            } else if (slotRank >= 3) {
                slotGrade = 3;
            } else {
                slotGrade = 4;
            }
            if (strengthRank >= 15) {
                strengthGrade = 1;
            } else if (strengthRank >= 10) {
                strengthGrade = 2;
            } else if (strengthRank >= 7) {
                strengthGrade = 3;
            } else {
                strengthGrade = 4;
            }
        } else {
            if (slotRank >= 10) {
                slotGrade = 1;
            } else if (slotRank >= 7) {
                slotGrade = 2;
            } else if (slotRank >= 4) {
                slotGrade = 3;
            } else if (slotRank >= 2) {
                slotGrade = 4;
            } else if (slotRank == 1) {
                slotGrade = 5;
            }
            if (strengthRank >= 15) {
                strengthGrade = 1;
            } else if (strengthRank >= 10) {
                strengthGrade = 2;
            } else if (strengthRank >= 7) {
                strengthGrade = 3;
            } else if (strengthRank >= 4) {
                strengthGrade = 4;
            } else {
                strengthGrade = 5;
            }
        }
        return (byte)((strengthGrade - slotGrade >> 1) + slotGrade);
    }

    /**
     * Returns the 1-based position of player in competition c's block of competitionTeams, or 0
     * when it is not in the block. The block starts at the sum of the sizes of slots 0 to c - 1,
     * so sizes 20 and 18 with c = 2 start at entry 38.
     */
    public static short calculateSlotRank(short player, int c) {
        short offset = 0;
        short position = -1;
        for (int i = 0; i < c; ++i) {
            offset += GameEngine.slotSizes[i];
        }
        for (int i = 0; i < GameEngine.slotSizes[c]; ++i) {
            if (GameEngine.competitionTeams[offset + i] != player) continue;
            position = (short)i;
            break;
        }
        return (short)(position + 1);
    }

    /**
     * Looks the team up in competition 8's list of 32 entries and returns a tier by position, as
     * an amount (demand true) or a level from 0 to 5. Positions above 16 give 200 or 0, 9–16 give
     * 400 or 1, 5–8 give 800 or 2, 3–4 give 1200 or 3, 2 gives 1600 or 4, and 1 gives 3000 or 5.
     * An absent team gives 0 either way.
     */
    public static short computeSlotPrice(short player, boolean demand) {
        if (rankBuffer == null) {
            rankBuffer = new short[32];
        }
        GameEngine.loadCompetitionTeams(rankBuffer, 8);
        short position = 0;
        boolean found = false;
        for (int i = 0; i < 32; ++i) {
            if (rankBuffer[i] != player) continue;
            position = (short)(i + 1);
            found = true;
            break;
        }
        if (!found) {
            return 0;
        }
        if (position > 16) {
            return (short)(demand ? 200 : 0);
        }
        if (position > 8) {
            return (short)(demand ? 400 : 1);
        }
        if (position > 4) {
            return (short)(demand ? 800 : 2);
        }
        if (position > 2) {
            return (short)(demand ? 1200 : 3);
        }
        if (position == 2) {
            return (short)(demand ? 1600 : 4);
        }
        return (short)(demand ? 3000 : 5);
    }

    /**
     * Does the same lookup over the team's own group. The competition index maps to index / 2
     * below 10 and to index - 5 from 10, and only the first 16 entries are searched. Positions 9
     * and beyond give 0 or level 1, 5–8 give 100 or 2, 3–4 give 200 or 3, 2 gives 300 or 4, and 1
     * gives 500 or 5. An absent team gives 0. The variable position holds the competition index
     * until the search reuses it.
     */
    public static short computeFeeTier(short team, boolean asFee) {
        int position = GameEngine.getCompetitionOf(team);
        if (rankBuffer == null) {
            rankBuffer = new short[32];
        }
        GameEngine.fillShorts(rankBuffer, (short)-1);
        if (position < 10) {
            GameEngine.loadCompetitionTeams(rankBuffer, position >> 1);
        } else {
            GameEngine.loadCompetitionTeams(rankBuffer, position - 5);
        }
        boolean found = false;
        for (int i = 0; i < 16; ++i) {
            if (rankBuffer[i] != team) continue;
            position = (short)(i + 1);
            found = true;
            break;
        }
        if (!found) {
            return 0;
        }
        if (position > 8) {
            return (short)(asFee ? 0 : 1);
        }
        if (position > 4) {
            return (short)(asFee ? 100 : 2);
        }
        if (position > 2) {
            return (short)(asFee ? 200 : 3);
        }
        if (position == 2) {
            return (short)(asFee ? 300 : 4);
        }
        return (short)(asFee ? 500 : 5);
    }

    /**
     * The band is 1 plus the number of the four formThresholds that the low byte of
     * formValues[player] does not exceed, so it ranges from 1 to 5.
     */
    public static byte computeFormBand(short player) {
        short status = (short)(formValues[player] & 255);
        int band = 1;
        for (int i = 0; i < 4; ++i) {
            if (status > formThresholds[i]) continue;
            ++band;
        }
        return (byte)band;
    }

    /**
     * The band is the number of the five skillThresholds that skill does not exceed, so it ranges
     * from 0 to 5.
     */
    public static byte computeSkillBand(short player) {
        short skill = skillValues[player];
        int band = 0;
        for (int i = 0; i < 5; ++i) {
            if (skill > skillThresholds[i]) continue;
            ++band;
        }
        return (byte)band;
    }

    /**
     * Returns an index into valueSteps, whose entries are compared against value / 10. An exact
     * match (value a multiple of 10 and its tenth found in the table) returns its own index. The
     * search covers the first four entries when the tenth is below 100, and the rest otherwise.
     * Any other value returns the first index i with valueSteps[i - 1] * 10 <= value <
     * valueSteps[i] * 10, using 0 as the floor for i = 0, or the last index when none fits.
     */
    private static int findValueIndex(int value, boolean alignOther) {
        int idx = -1;
        if (value % 10 == 0) {
            int tens = value / 10;
            int length = valueSteps.length;
            boolean small = tens < 100;
            int start = small ? 0 : 4;
            int end = small ? 4 : length;
            for (int i = start; i < end; ++i) {
                if (tens != valueSteps[i]) continue;
                idx = i;
                break;
            }
        }
        // saveProgress passes alignOther true when adding, so an amount that sits exactly on a
        // step uses the next step's increment, if there is one.
        if (idx != -1) {
            if (alignOther && idx + 1 < valueSteps.length) {
                return idx + 1;
            }
            return idx;
        }
        for (int i = 0; i < valueSteps.length; ++i) {
            int floor = i - 1 < 0 ? 0 : valueSteps[i - 1] * 10;
            boolean aboveFloor = value >= floor;
            boolean belowCeiling = value < valueSteps[i] * 10;
            if (!(aboveFloor & belowCeiling)) continue;
            return i;
        }
        return valueSteps.length - 1;
    }

    public static void setNumberText(int value) {
        GameEngine.inputBuffer.setLength(0);
        GameEngine.inputBuffer.append(value);
    }

    /**
     * Writes val as an int at byte offset idx of settings.
     */
    public static void storeSetting(int idx, int val) {
        GameEngine.writeInt(settings, idx, val);
    }

    /**
     * Ages of 24 and over always give 2, and younger ages give base.
     */
    public static int selectByAge(int age, int base) {
        if (age >= 24) {
            return 2;
        }
        return base;
    }

    /**
     * Clears the selection: index 0, no highlighted player (-1), and inactive.
     */
    public static void resetSelection() {
        selectedIndex = 0;
        GameEngine.highlightedPlayer = -1;
        selectionActive = false;
    }

    /**
     * selectedIndex takes the squad entry at the list cursor, which is a player id rather than a
     * list position.
     */
    public static void saveSelection() {
        selectedIndex = GameEngine.getSquadPlayer(GameEngine.myClub, GameEngine.cursorIndex);
    }

    /**
     * Clears the panel area, then draws its frame and title text 763.
     */
    public static void drawHeader() {
        Archive.drawBox(3, 37, 122, 82);
        GameEngine.fillRect(3, 37, 122, 82, 4079167);
        GameEngine.drawFrame(4, 38, 80, 2);
        GameEngine.drawText(GameEngine.graphics, GameEngine.getText(763), 17, 43, 0, 1, 1);
    }

    /**
     * Simulates a match between home and away in 40-second steps that move through three play
     * phases. Quick mode runs to half time or full time in one call; otherwise the call stops once
     * matchSeconds passes matchClock / 1000. matchStats[0] holds the home side and [1] the away
     * side. Goals go in slot 0, counters bumped around shots in slots 1 to 3, possession seconds
     * in slot 8, and per-phase counters in slots 9 to 12, which become percentages at full time.
     */
    public static void runMatchSimulation(int home, int away) {
        homeTeam = home;
        awayTeam = away;
        // Setup runs on every quick call. Otherwise it runs only while matchStarting is set, which
        // full time and the half-time screen switch set again.
        if (quickSim || !quickSim && matchStarting) {
            halfTimeReached = false;
            // The first half's kickoff side follows the parity of randomRange(0, 100), and the
            // second half is kicked off by the other team.
            if (!secondHalf) {
                matchClock = 0;
                matchTimestamp = 0L;
                substitutionCount = 0;
                for (int i = 0; i < matchStats.length; ++i) {
                    for (int j = 0; j < matchStats[i].length; ++j) {
                        matchStats[i][j] = 0;
                    }
                }
                for (int i = 0; i < goalEvents.length; ++i) {
                    goalEvents[i] = -1;
                }
                goalCount = 0;
                if (GameEngine.randomRange(0, 100) % 2 == 0) {
                    attackingTeam = home;
                    defendingTeam = away;
                } else {
                    attackingTeam = away;
                    defendingTeam = home;
                }
                kickoffTeam = attackingTeam;
                kickoffOpponent = defendingTeam;
                MatchScreen.resetMatchTimer();
                playPhase = 0;
            } else {
                MatchScreen.resetMatchTimer();
                playPhase = 0;
                attackingTeam = kickoffOpponent;
                defendingTeam = kickoffTeam;
            }
            matchStarting = false;
        }
        // Each pass first checks half time and full time, returning before any phase is played.
        // The loop continues while quickSim is set or matchSeconds * 1000 has not passed
        // matchClock; a clock of 90000 allows steps until matchSeconds exceeds 90.
        do {
            int seconds;
            // in a deciding knockout leg, decide late whether a goal must be forced to level the tie
            if ((seconds = matchSeconds) >= 4800 && !tieChecked && (GameEngine.competitionType == 3 && GameEngine.competitionRound > 5 && (GameEngine.competitionRound % 2 == 1 || GameEngine.competitionRound == 12) || GameEngine.competitionType == 2 && GameEngine.competitionRound > 3 && GameEngine.competitionRound % 2 == 0 || GameEngine.competitionType == 4)) {
                // After 4800 seconds the tie is checked once per half. forceGoal is set when this
                // match's goals plus the aggregates of the two fixture entries are level. In a
                // one-off match (type 4, or type 3 round 12) it is set when the score itself is
                // level. Once tieChecked is set, ordinary shots can no longer score and only
                // forceGoal produces a goal.
                tieChecked = true;
                short club = GameEngine.myClub;
                int type = GameEngine.competitionType;
                int round = GameEngine.competitionRound - 1;
                int compType = type;
                int clubKey = club;
                int pairSlot = club;
                // In type 3 the club is located from entry 128 of groupTable onward, and its
                // offset from 128 is what the fixture table holds. Type 2 uses fixture rows from
                // 61 onward.
                if (compType == 3) {
                    for (int k = 128; k < GameEngine.groupTable.length; ++k) {
                        if (GameEngine.groupTable[k] == clubKey) {
                            clubKey = k - 128;
                        }
                    }
                }
                if (compType == 2) {
                    round += 61;
                }
                // Each fixture row holds 64 entries in groups of 4, with the two teams first.
                // pairSlot keeps the offset k of the group that holds the club.
                for (int k = 0; k < 64; k += 4) {
                    if (GameEngine.fixtureTable[(round << 6) + k] == clubKey || GameEngine.fixtureTable[(round << 6) + k + 1] == clubKey) {
                        pairSlot = k;
                        k += round << 6;
                    }
                }
                int firstSlot = pairSlot;
                int homeAggregate;
                int awayAggregate;
                // The aggregates are swapped when the user's club plays at home, and the sum below
                // pairs each side's goals with the other entry's aggregate. A 1–0 score with
                // awayAggregate 1 and homeAggregate 2 gives 1 + 1 = 0 + 2, which forces a goal.
                if (homeTeam != GameEngine.myClub) {
                    homeAggregate = GameState.getAggregateGoals(GameEngine.competitionType, GameEngine.competitionRound - 1, firstSlot);
                    awayAggregate = GameState.getAggregateGoals(GameEngine.competitionType, GameEngine.competitionRound - 1, firstSlot + 1);
                } else {
                    homeAggregate = GameState.getAggregateGoals(GameEngine.competitionType, GameEngine.competitionRound - 1, firstSlot + 1);
                    awayAggregate = GameState.getAggregateGoals(GameEngine.competitionType, GameEngine.competitionRound - 1, firstSlot);
                }
                if (GameEngine.competitionType != 4 && (GameEngine.competitionType != 3 || GameEngine.competitionRound != 12) || matchStats[0][0] != matchStats[1][0]) {
                    if (matchStats[0][0] + awayAggregate == matchStats[1][0] + homeAggregate) {
                        forceGoal = true;
                    }
                } else {
                    forceGoal = true;
                }
            }
            int finished;
            // Full time falls at 5400 seconds plus stoppageTime, which is 0 to 240 seconds in
            // steps of 60.
            if (seconds >= 5400 + stoppageTime && secondHalf) {
                if (!quickSim) {
                    GameEngine.playSound(12);
                    try {
                        Thread.sleep(2000L);
                    }
                    catch (Exception e) {
                    }
                }
                GameEngine.stopSound(2);
                ScreenFlow.setScreen(265);
                // Each of the first 11 lineup entries with stat 4 at 0 loses 4 to 8 from the low 5
                // bits of lineupFitness, floored at 0, with the upper bits kept. So 20 with a drop
                // of 6 becomes 14, and 5 with a drop of 7 becomes 0.
                for (int i = 0; i < 11; ++i) {
                    if (GameEngine.getPlayerStat(i, 4) == 0) {
                        byte drop = (byte)GameEngine.randomRange(4, 8);
                        if ((GameEngine.lineupFitness[i] & 31) - drop > 0) {
                            GameEngine.lineupFitness[i] = (short)(GameEngine.lineupFitness[i] & ~31 | (GameEngine.lineupFitness[i] & 31) - drop);
                        } else {
                            GameEngine.lineupFitness[i] = (short)(GameEngine.lineupFitness[i] & ~31);
                        }
                    }
                }
                // Possession seconds become shares that sum to 100, so 2400 against 1600 gives 60
                // and 40. Counters 9 and 10 become percentages of counters 11 and 12.
                matchStats[0][8] = (short)(matchStats[0][8] * 100 / (matchStats[0][8] + matchStats[1][8]));
                matchStats[1][8] = (short)(100 - matchStats[0][8]);
                matchStats[0][9] = (short)(matchStats[0][9] * 100 / matchStats[0][11]);
                matchStats[1][9] = (short)(matchStats[1][9] * 100 / matchStats[1][11]);
                matchStats[0][10] = (short)(matchStats[0][10] * 100 / matchStats[0][12]);
                matchStats[1][10] = (short)(matchStats[1][10] * 100 / matchStats[1][12]);
                // Every filled place among the 28 squad entries has stat 2 cleared and the view
                // type's bit cleared in stat 1, and stat 4 counts down by one. Substituted players
                // get the bit back afterwards, so the second loop's bits survive because it runs
                // after this one.
                for (int i = 0; i < 28; ++i) {
                    int squadPlayer;
                    if ((squadPlayer = GameEngine.getSquadPlayer(GameEngine.myClub, i)) != -1) {
                        GameEngine.setPlayerStat(squadPlayer, 2, 0);
                        GameEngine.setPlayerStat(squadPlayer, 1, GameEngine.getPlayerStat(squadPlayer, 1) & ~(1 << GameEngine.viewType - 1));
                        if (GameEngine.getPlayerStat(squadPlayer, 4) > 0) {
                            GameEngine.setPlayerStat(squadPlayer, 4, GameEngine.getPlayerStat(squadPlayer, 4) - 1);
                        }
                    }
                }
                for (int i = 0; i < substitutionCount; ++i) {
                    if (GameEngine.findSquadSlot(GameEngine.myClub, substitutedPlayers[i]) != -1) {
                        GameEngine.setPlayerStat(substitutedPlayers[i], 2, 0);
                        GameEngine.setPlayerStat(substitutedPlayers[i], 1, GameEngine.getPlayerStat(substitutedPlayers[i], 1) | 1 << GameEngine.viewType - 1);
                    }
                }
                for (int i = 0; i < matchCounters.length; ++i) {
                    matchCounters[i] = 0;
                }
                secondHalf = false;
                matchStarting = true;
                matchClock = 0;
                matchSeconds = 0;
                homePossession = 0;
                awayPossession = 0;
                homeChances = 0;
                awayChances = 0;
                substitutionCount = 0;
                for (int i = 0; i < commentaryLines.length; ++i) {
                    for (int j = 0; j < commentaryLines[i].length; ++j) {
                        commentaryLines[i][j] = "";
                        commentaryKinds[i][j] = -1;
                    }
                }
                commentaryCount = 0;
                commentaryScroll = 0;
                // A draw, or a loss for the user's club, plays sound 6, and a win for the user's
                // club plays sound 7. A match without the user's club plays a sound only when
                // drawn.
                if (matchStats[0][0] == matchStats[1][0]) {
                    GameEngine.playSound(6);
                    finished = 1;
                } else {
                    boolean isWin = false;
                    if (homeTeam == GameEngine.myClub || awayTeam == GameEngine.myClub) {
                        if (homeTeam == GameEngine.myClub && matchStats[0][0] > matchStats[1][0] || awayTeam == GameEngine.myClub && matchStats[0][0] < matchStats[1][0]) {
                            isWin = true;
                        }
                        if (isWin) {
                            GameEngine.playSound(7);
                        } else {
                            GameEngine.playSound(6);
                        }
                    }
                    finished = 1;
                }
            } else if (seconds >= 2700 + stoppageTime && !secondHalf) {
                // Half time pins the clock to exactly 2700 seconds, so first-half stoppage does
                // not carry over. With displayMode 1 the flags are handed over and the screen
                // switches to 8388608; the call returns either way.
                halfTimeReached = true;
                if (!quickSim) {
                    GameEngine.playSound(13);
                    try {
                        Thread.sleep(1000L);
                    }
                    catch (Exception e) {
                    }
                }
                halfTimeFlag = 1;
                halfTimeResume = 1;
                secondHalf = true;
                matchClock = 2700000;
                matchSeconds = 2700;
                if (displayMode == 1) {
                    matchStarting = true;
                    halfTimeFlag = halfTimeResume;
                    halfTimeResume = 0;
                    GameEngine.stopSound(2);
                    ScreenFlow.setScreen(8388608);
                }
                finished = 1;
            } else {
                finished = 0;
            }
            if (finished != 0) {
                return;
            }
            // Every phase step adds 40 seconds. It credits the attacker with 40 possession seconds
            // and 2 each to counters 9 and 11, and the defender with 2 each to counters 10 and 12.
            // A first roll over attackPower means a turnover, which takes back the attacker's 2 in
            // counter 9. Otherwise the defender gives back its 2 in counter 10, the attacker gets
            // 40 more possession seconds, and a second roll over attackSkill chooses what follows.
            int defender;
            int attacker;
            switch (playPhase) {
                case 0: {
                    int current = attackingTeam;
                    defender = defendingTeam;
                    attacker = current;
                    attackPower = 0;
                    attackSkill = 0;
                    defensePower = 0;
                    defenseSkill = 0;
                    matchSeconds += 40;
                    matchStats[attacker == home ? 0 : 1][8] += 40;
                    matchStats[attacker == home ? 0 : 1][9] += 2;
                    matchStats[attacker == home ? 0 : 1][11] += 2;
                    matchStats[defender == home ? 0 : 1][10] += 2;
                    matchStats[defender == home ? 0 : 1][12] += 2;
                    int pick = GameEngine.randomRange(3, 8);
                    // Lineup entries keep the player id in their low 14 bits. Phase 0 draws the
                    // attacker from lineup places 3 to 8 at full rating 0, and the defender from
                    // the same places at half of rating 1. An unavailable player contributes 0.
                    int attackerPlayer = GameEngine.teamLineups[attacker][pick] & 16383;
                    attackPower += GameEngine.readPlayerRating(attackerPlayer, 0) * 100 / 100;
                    attackSkill += GameEngine.readPlayerRating(attackerPlayer, 0);
                    if (GameState.isUnavailable(attackerPlayer)) {
                        attackPower = 0;
                        attackSkill = 0;
                    }
                    int pick2 = GameEngine.randomRange(3, 8);
                    int defenderPlayer = GameEngine.teamLineups[defender][pick2] & 16383;
                    defensePower += GameEngine.readPlayerRating(defenderPlayer, 1) * 50 / 100;
                    defenseSkill += GameEngine.readPlayerRating(defenderPlayer, 1);
                    if (GameState.isUnavailable(defenderPlayer)) {
                        defenseSkill = 0;
                        defensePower = 0;
                    }
                    // A turnover swaps the sides, and phase 0 starts again for the other team.
                    if (GameEngine.rollChance(attackPower + defensePower, attacker, 1) - attackPower > 0) {
                        matchStats[attacker == home ? 0 : 1][9] -= 2;
                        playPhase = 0;
                        attackingTeam = defender;
                        defendingTeam = attacker;
                        eventType = 2;
                        eventPlayer = (short)defender;
                        eventTimer = 0;
                        continue;
                    }
                    matchStats[defender == home ? 0 : 1][10] -= 2;
                    matchStats[attacker == home ? 0 : 1][8] += 40;
                    // A second roll over attackSkill resolves a chance of type 0, and the break
                    // then restarts phase 0 with the same attacker. Otherwise play moves on to
                    // phase 2.
                    if (GameEngine.rollChance(attackSkill + defenseSkill, attacker, 2) - attackSkill > 0) {
                        GameState.resolveChance(0, attacker, defender, home, away);
                        break;
                    }
                    playPhase = 2;
                    attackingTeam = attacker;
                    defendingTeam = defender;
                    eventType = 1;
                    eventPlayer = (short)attacker;
                    eventTimer = 0;
                    continue;
                }
                case 1: {
                    int current = attackingTeam;
                    int defenderTeam = defendingTeam;
                    int attackerTeam = current;
                    attackPower = 0;
                    attackSkill = 0;
                    defensePower = 0;
                    defenseSkill = 0;
                    int attackBonus = 0;
                    int defenseBonus = 0;
                    matchSeconds += 40;
                    matchStats[attackerTeam == home ? 0 : 1][8] += 40;
                    matchStats[attackerTeam == home ? 0 : 1][9] += 2;
                    matchStats[attackerTeam == home ? 0 : 1][11] += 2;
                    matchStats[defenderTeam == home ? 0 : 1][10] += 2;
                    matchStats[defenderTeam == home ? 0 : 1][12] += 2;
                    int pick = GameEngine.randomRange(3, 8);
                    int attackerPlayer = GameEngine.teamLineups[attackerTeam][pick] & 16383;
                    // Phase 1 rates the attacker from places 3 to 8 at one and a half times rating
                    // 16, and the defender from places 1 to 4 at rating 14. The bonuses add
                    // ratings 11, 4 and 3 of each player when that sum is positive.
                    attackPower += GameEngine.readPlayerRating(attackerPlayer, 16) * 15 / 10;
                    attackSkill += GameEngine.readPlayerRating(attackerPlayer, 0);
                    if (GameState.isUnavailable(attackerPlayer)) {
                        attackSkill = 0;
                        attackPower = 0;
                    }
                    byte vision = GameEngine.readPlayerRating(attackerPlayer, 11);
                    int visionExtra = 0;
                    int attackSum;
                    if ((attackSum = vision + GameEngine.readPlayerRating(attackerPlayer, 4) + GameEngine.readPlayerRating(attackerPlayer, 3)) > 0) {
                        attackBonus = attackSum;
                    }
                    int pick2 = GameEngine.randomRange(1, 4);
                    int defenderPlayer = GameEngine.teamLineups[defenderTeam][pick2] & 16383;
                    defensePower += GameEngine.readPlayerRating(defenderPlayer, 14);
                    defenseSkill += GameEngine.readPlayerRating(defenderPlayer, 1);
                    if (GameState.isUnavailable(defenderPlayer)) {
                        defenseSkill = 0;
                        defensePower = 0;
                    }
                    int defenseSum;
                    if ((defenseSum = GameEngine.readPlayerRating(defenderPlayer, 11) + GameEngine.readPlayerRating(defenderPlayer, 4) + GameEngine.readPlayerRating(defenderPlayer, 3)) > 0) {
                        defenseBonus = defenseSum;
                    }
                    // A turnover here sends the other side straight into phase 2.
                    if (GameEngine.rollChance(attackPower + defensePower, attackerTeam, 1) - attackPower > 0) {
                        matchStats[attackerTeam == home ? 0 : 1][9] -= 2;
                        playPhase = 2;
                        attackingTeam = defenderTeam;
                        defendingTeam = attackerTeam;
                        eventType = 2;
                        eventPlayer = (short)defenderTeam;
                        eventTimer = 0;
                        continue;
                    }
                    matchStats[defenderTeam == home ? 0 : 1][10] -= 2;
                    matchStats[attackerTeam == home ? 0 : 1][8] += 40;
                    int shot;
                    if ((shot = GameEngine.rollChance(attackSkill + defenseSkill, attackerTeam, 2)) - attackSkill > 0) {
                        int injured;
                        // When randomRange(0, 50) returns exactly 30, an attacker from places 1 to
                        // 4 with stat 4 at 0 gets a type-3 commentary line. If that player belongs
                        // to the user's club and has stat 0 above 40, stat 0 drops to 30–40 and
                        // stat 4 becomes 2–5.
                        if (GameEngine.randomRange(0, 50) == 30 && GameEngine.getPlayerStat(injured = GameEngine.getSquadPlayer(attackerTeam, GameEngine.randomRange(1, 4)), 4) == 0 && !GameState.isUnavailable(injured)) {
                            GameState.addCommentary(attackerTeam == home ? 0 : 1, new StringBuffer().append("").append(matchSeconds / 60).append("'").append(GameEngine.getPlayerInfo(injured, 1)).toString(), 3);
                            if (GameEngine.findSquadSlot(GameEngine.myClub, injured) != -1 && GameEngine.getPlayerStat(injured, 0) > 40) {
                                GameEngine.setPlayerStat(injured, 0, (byte)GameEngine.randomRange(30, 40));
                                GameEngine.setPlayerStat(injured, 4, GameEngine.randomRange(2, 5));
                            }
                        }
                        GameState.resolveChance(1, attackerTeam, defenderTeam, home, away);
                        playPhase = 1;
                        attackingTeam = attackerTeam;
                        defendingTeam = defenderTeam;
                        continue;
                    }
                    // With no chance resolved, an even roll sends phase 2 to the attacker when a
                    // third roll beats defenseBonus, and to the defender otherwise. An odd roll
                    // restarts phase 0 for the attacker.
                    if (shot % 2 == 0) {
                        if (GameEngine.rollChance(defenseBonus + attackBonus, attackerTeam, 3) - defenseBonus > 0) {
                            playPhase = 2;
                            attackingTeam = attackerTeam;
                            defendingTeam = defenderTeam;
                            continue;
                        }
                        playPhase = 2;
                        attackingTeam = defenderTeam;
                        defendingTeam = attackerTeam;
                        continue;
                    }
                    playPhase = 0;
                    attackingTeam = attackerTeam;
                    defendingTeam = defenderTeam;
                    eventType = 1;
                    eventPlayer = (short)attackerTeam;
                    eventTimer = 0;
                    continue;
                }
                case 2: {
                    int current = attackingTeam;
                    defender = defendingTeam;
                    attacker = current;
                    attackPower = 0;
                    attackSkill = 0;
                    defensePower = 0;
                    defenseSkill = 0;
                    matchSeconds += 40;
                    matchStats[attacker == home ? 0 : 1][8] += 40;
                    matchStats[attacker == home ? 0 : 1][9] += 2;
                    matchStats[attacker == home ? 0 : 1][11] += 2;
                    matchStats[defender == home ? 0 : 1][10] += 2;
                    matchStats[defender == home ? 0 : 1][12] += 2;
                    int pick = GameEngine.randomRange(3, 8);
                    int attackerPlayer = GameEngine.teamLineups[attacker][pick] & 16383;
                    int attackExtra = 0;
                    int defenseExtra = 0;
                    attackPower += GameEngine.readPlayerRating(attackerPlayer, 0) * 75 / 100;
                    attackSkill += GameEngine.readPlayerRating(attackerPlayer, 0);
                    if (GameState.isUnavailable(attackerPlayer)) {
                        attackPower = 0;
                        attackSkill = 0;
                    }
                    // Phase 2 sets three-quarters of rating 0 against three-quarters of rating 1.
                    // The shot then uses finishing (the attacker's rating 10) against keeping (the
                    // defender's rating 1). While forceGoal is set, both early rolls are skipped,
                    // so the attack always reaches the shot.
                    int finishing = 0 + GameEngine.readPlayerRating(attackerPlayer, 10);
                    int pick2 = GameEngine.randomRange(1, 4);
                    int defenderPlayer = GameEngine.teamLineups[defender][pick2] & 16383;
                    defensePower += GameEngine.readPlayerRating(defenderPlayer, 1) * 75 / 100;
                    defenseSkill += GameEngine.readPlayerRating(defenderPlayer, 1);
                    if (GameState.isUnavailable(defenderPlayer)) {
                        defenseSkill = 0;
                        defensePower = 0;
                    }
                    int keeping = 0 + GameEngine.readPlayerRating(defenderPlayer, 1);
                    if (GameEngine.rollChance(attackPower + defensePower, attacker, 1) - attackPower > 0 && !forceGoal) {
                        matchStats[attacker == home ? 0 : 1][9] -= 2;
                        playPhase = 1;
                        attackingTeam = defender;
                        defendingTeam = attacker;
                        eventType = 2;
                        eventPlayer = (short)defender;
                        eventTimer = 0;
                        continue;
                    }
                    matchStats[defender == home ? 0 : 1][10] -= 2;
                    matchStats[attacker == home ? 0 : 1][8] += 40;
                    // When randomRange(0, 50) returns 0, a player from places 5 to 10 may get the
                    // same commentary and stat change as in phase 1, and phase 2 stays with the
                    // attacker.
                    if (GameEngine.rollChance(attackSkill + defenseSkill, attacker, 2) - attackSkill > 0 && !forceGoal) {
                        int injured;
                        if (GameEngine.randomRange(0, 50) == 0 && GameEngine.getPlayerStat(injured = GameEngine.getSquadPlayer(attacker, GameEngine.randomRange(5, 10)), 4) == 0 && !GameState.isUnavailable(injured)) {
                            StringBuffer buffer = new StringBuffer().append("").append(matchSeconds / 60).append("'");
                            int injuredPlayer = injured;
                            GameState.addCommentary(attacker == home ? 0 : 1, buffer.append(GameEngine.getPlayerInfo(injured, 1)).toString(), 3);
                            if (GameEngine.findSquadSlot(GameEngine.myClub, injuredPlayer) != -1) {
                                GameEngine.setPlayerStat(injuredPlayer, 0, (byte)GameEngine.randomRange(30, 40));
                                GameEngine.setPlayerStat(injuredPlayer, 4, GameEngine.randomRange(2, 5));
                            }
                        }
                        GameState.resolveChance(2, attacker, defender, home, away);
                        playPhase = 2;
                        attackingTeam = attacker;
                        defendingTeam = defender;
                        continue;
                    }
                    matchStats[attacker == home ? 0 : 1][1]++;
                    // The shot roll adds finishing / 10 times the goals already scored, times
                    // four, so each goal makes the next one harder: finishing 75 after 2 goals
                    // adds 7 * 2 * 4 = 56. A goal needs the roll minus finishing below 0, an
                    // available scorer from places 5 to 10 and no tie check yet, unless forceGoal
                    // is set.
                    int shotRoll = GameEngine.rollChance(finishing + keeping, attacker, 4) + (finishing / 10 * matchStats[attacker == home ? 0 : 1][0] << 2);
                    int scorer = GameEngine.getSquadPlayer(attacker, GameEngine.randomRange(5, 10));
                    if (shotRoll - finishing < 0 && !GameState.isUnavailable(scorer) && !tieChecked || forceGoal) {
                        forceGoal = false;
                        matchStats[attacker == home ? 0 : 1][0]++;
                        if (!quickSim) {
                            GameEngine.playSound(10);
                        }
                        matchStats[attacker == home ? 0 : 1][2]++;
                        // scorer, both scores, minute and scoring side packed into one entry
                        goalEvents[goalCount++] = scorer << 16 | matchStats[0][0] << 12 | matchStats[1][0] << 8 | matchSeconds / 60 << 1 | (attacker == home ? 0 : 1);
                        // After a goal, the other side restarts in phase 0, and the event shows
                        // the scorer taken from the top bits of the packed entry. For example,
                        // scorer 300 at 2–1 in minute 63 for the away side packs as 300 << 16 | 2
                        // << 12 | 1 << 8 | 126 | 1.
                        playPhase = 0;
                        attackingTeam = defender;
                        defendingTeam = attacker;
                        eventType = 3;
                        eventPlayer = (short)(goalEvents[goalCount - 1] >> 16);
                        eventTimer = 0;
                        GameState.addCommentary(attacker == home ? 0 : 1, new StringBuffer().append("").append(matchSeconds / 60).append("'").append(GameEngine.getPlayerInfo(goalEvents[goalCount - 1] >> 16, 1)).toString(), 0);
                        continue;
                    }
                    // A missed first shot with an odd roll bumps counter 2. An even roll gives a
                    // second attempt whose goal term is doubled instead of quadrupled.
                    if (shotRoll % 2 == 1) {
                        matchStats[attacker == home ? 0 : 1][2]++;
                    }
                    if (shotRoll % 2 == 0) {
                        matchStats[attacker == home ? 0 : 1][1]++;
                        matchStats[attacker == home ? 0 : 1][3]++;
                        int reboundRoll;
                        if ((reboundRoll = GameEngine.rollChance(finishing + keeping, attacker, 4) + (finishing / 10 * matchStats[attacker == home ? 0 : 1][0] << 1)) - finishing < 0 && !GameState.isUnavailable(scorer) && !tieChecked || forceGoal) {
                            forceGoal = false;
                            matchStats[attacker == home ? 0 : 1][0]++;
                            if (!quickSim) {
                                GameEngine.playSound(10);
                            }
                            matchStats[attacker == home ? 0 : 1][2]++;
                            goalEvents[goalCount++] = scorer << 16 | matchStats[0][0] << 12 | matchStats[1][0] << 8 | matchSeconds / 60 << 1 | (attacker == home ? 0 : 1);
                            playPhase = 0;
                            attackingTeam = defender;
                            defendingTeam = attacker;
                            eventType = 3;
                            eventPlayer = (short)(goalEvents[goalCount - 1] >> 16);
                            eventTimer = 0;
                            GameState.addCommentary(attacker == home ? 0 : 1, new StringBuffer().append("").append(matchSeconds / 60).append("'").append(GameEngine.getPlayerInfo(goalEvents[goalCount - 1] >> 16, 1)).toString(), 0);
                            continue;
                        }
                        // After a missed second attempt, two coin flips choose between phase 1 for
                        // the defender, phase 0 for the defender, and phase 0 again for the
                        // attacker.
                        if (reboundRoll % 4 == 1) {
                            matchStats[attacker == home ? 0 : 1][2]++;
                        }
                        if (GameEngine.randomRange(0, 100) % 2 == 0) {
                            playPhase = 1;
                            attackingTeam = defender;
                            defendingTeam = attacker;
                            continue;
                        }
                        if (GameEngine.randomRange(0, 100) % 2 == 0) {
                            playPhase = 0;
                            attackingTeam = defender;
                            defendingTeam = attacker;
                            continue;
                        }
                        playPhase = 0;
                        attackingTeam = attacker;
                        defendingTeam = defender;
                        continue;
                    }
                    // The same two flips follow an odd first miss, and if both fail, the break
                    // leads to phase 0 for the attacker.
                    if (GameEngine.randomRange(0, 100) % 2 == 0) {
                        playPhase = 1;
                        attackingTeam = defender;
                        defendingTeam = attacker;
                        continue;
                    }
                    if (GameEngine.randomRange(0, 100) % 2 == 0) {
                        playPhase = 0;
                        attackingTeam = defender;
                        defendingTeam = attacker;
                        continue;
                    }
                    break;
                }
                // An unknown phase value plays nothing and only rechecks the loop condition.
                default:
                    continue;
            }
            // Reached by break from phases 0 and 2, so phase 0 restarts with the same attacker.
            playPhase = 0;
            attackingTeam = attacker;
            defendingTeam = defender;
        } while (quickSim || matchSeconds * 1000 <= matchClock);
    }

    /**
     * Resets the tie check and draws a new stoppage time for each half. The possession and chance
     * counters are only zeroed before the first half.
     */
    private static void resetMatchTimer() {
        tieChecked = false;
        // Math.abs of nextInt() % 5 gives 0 to 4, so stoppage is 0, 60, 120, 180 or 240 seconds.
        stoppageTime = 60 * Math.abs(GameEngine.random.nextInt() % 5);
        halfTimeReached = false;
        if (!secondHalf) {
            matchSeconds = 0;
            homePossession = 0;
            awayPossession = 0;
            homeChances = 0;
            awayChances = 0;
        }
    }
}
