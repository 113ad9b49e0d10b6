/*
 * Static helpers for a team list screen: arrangeItems reorders a team's cells so each of the first
 * 11 slots holds an entry of that slot's group and pulls stronger entries up from rows 11 onward,
 * and drawItemList renders the visible rows. updateMenu2, handlePrompt and runScreen are per-frame
 * input handlers driven by GameState flags (promptOpen, confirmOpen, pendingDialog) and
 * handleKeyAction codes. writeState, loadState and isKeyMatching serialize the 28 cells of the
 * emptySlot board plus GameEngine.current into byte buffers. savedBuf is the snapshot that
 * recordBuf is compared against. Because writeState sets stateSaved, saveIfNeeded fills savedBuf
 * only if no earlier write, including one made by isKeyMatching, has run.
 */
import javax.microedition.lcdui.Graphics;

public final class Actions extends GameState {

    public static void arrangeItems(int team) {
        // Each entry holds a cell id, its record flags and the group index its slot must hold;
        // slot 0 always takes group 0.
        int[][] entries = new int[11][3];
        int count = 0;
        entries[0][0] = GameEngine.getCellId(team, 0);
        entries[0][1] = GameEngine.getRecordFlags(entries[0][0]);
        entries[0][2] = 0;
        for (int k = 0; k < 21; k++) {
            // Only groups enabled in levelScale get a slot, and the slot keeps group k+1. The
            // index for teamOf 1, pageIndex 2 and k 3 is 21 + 8 + 3 = 32.
            if (GameEngine.levelScale[GameState.teamOf(team)*21 + (GameEngine.pageIndex<<2) + k] == 1) {
                entries[count + 1][0] = GameEngine.getCellId(team, count + 1);
                entries[count + 1][1] = GameEngine.getRecordFlags(entries[count + 1][0]);
                entries[count + 1][2] = k + 1;
                count++;
            }
        }
        // Column 2 stays with the slot while id and flags move, so a swap here puts both entries
        // into matching slots at once.
        for (int k = 0; k < entries.length; k++) {
            if (!GameState.sameGroup(entries[k][0], entries[k][2])) {
                for (int j = 0; j < entries.length; j++) {
                    // A swap happens only when each entry fits the other's slot group, so a
                    // mismatch with no partner stays where it is.
                    if (GameState.sameGroup(entries[k][0], entries[j][2]) && GameState.sameGroup(entries[j][0], entries[k][2])) {
                        int tmpId = entries[k][0];
                        int tmpFlags = entries[k][1];
                        entries[k][0] = entries[j][0];
                        entries[k][1] = entries[j][1];
                        entries[j][0] = tmpId;
                        entries[j][1] = tmpFlags;
                        // The board is swapped alongside the local copy so later getCellId calls
                        // agree with entries.
                        GameEngine.swapCells(team, k, team, j);
                    }
                }
            }
        }
        for (int k = 0; k < entries.length; k++) {
            // Rows from 11 up act as the reserve pool scanned for each of the first 11 slots.
            for (int j = 11; j < GameEngine.countRowCells(team); j++) {
                // Replacement happens either when the slot's entry is active or has a positive
                // stat 4 and row j is not locked, or when the reserve cell shares the slot's group
                // and has a higher stat 0. After a swap the old occupant sits at j, so later rows
                // are compared against the new occupant.
                if (((GameState.isActive(entries[k][0]) || GameEngine.getStat(entries[k][0], 4) > 0) && !GameState.isLocked(j, 1)) || (GameState.sameGroup(GameEngine.getCellId(team, j), entries[k][2]) && GameEngine.getStat(GameEngine.getCellId(team, j), 0) > GameEngine.getStat(entries[k][0], 0))) {
                    entries[k][0] = GameEngine.getCellId(team, j);
                    entries[k][1] = GameEngine.getRecordFlags(entries[k][0]);
                    GameEngine.swapCells(team, k, team, j);
                }
            }
        }
    }

    /**
     * Draws up to rows lines starting at the scroll offset screenId. With team -1 the ids come
     * from choiceIds rather than a board, and row y is 36 + row * 11, so row 2 sits at y 58.
     */
    public static void drawItemList(Graphics graphics, int team, int rows) {
        GameEngine.drawFramedBox(1, 24, 126, 133);
        graphics.setColor(0x3E3E3F);
        // Vertical divider at x 52 separates the icon column from the labels.
        Archive.drawLine(graphics, 1 + 51, 24 + 3, 1 + 51, 24 + 120);
        for (int row = 0; row < rows; row++) {
            int id = (team == -1) ? (int)GameState.choiceIds[row + GameEngine.screenId] : GameEngine.getCellId(team, row + GameEngine.screenId);
            // Unless pendingPrompt is set, only the focused row is drawn.
            if (GameState.pendingPrompt || GameEngine.focusState == GameEngine.screenId + row) {
                String label = GameEngine.getLabel(id, 1);
                int flagMask = 0;
                // Within the first 11 rows of a real team, the flag comes from the slot's group
                // rather than from the unit's own data.
                if (row + GameEngine.screenId <= 10 && team != -1) {
                    if (row + GameEngine.screenId == 0) {
                        flagMask = 1;
                    } else {
                        int seen = 0;
                        // Finds the n-th enabled levelScale entry for the current team, where n is
                        // the row. Row 3 takes the third enabled entry m and uses bit levelCodes[m
                        // + 1][0].
                        for (int m = 0; m < GameState.levelCodes.length - 1; m++) {
                            if (GameEngine.levelScale[GameEngine.current * 21 + (GameEngine.pageIndex<<2) + m] == 1) {
                                seen++;
                                if (seen == row + GameEngine.screenId) {
                                    flagMask = 1 << GameState.levelCodes[m + 1][0];
                                    break;
                                }
                            }
                        }
                    }
                } else {
                    // The masked byte is read as an unsigned index 0 to 255 into flagMasks.
                    flagMask = GameEngine.flagMasks[GameEngine.bufferB[id*5 + 4] & 0xFF];
                }
                String firstName = firstFlagName(flagMask);
                // A unit that is on the emptySlot board and active gets a red and yellow marker
                // instead of the icon and flag name.
                if (GameEngine.indexOfCell(GameEngine.emptySlot, id) != -1 && GameState.isActive(id)) {
                    int y = 2 + (36 + row * 11);
                    GameEngine.drawFilledPanel(1 + 5, y, 6, 7, 0xFF0000);
                    GameEngine.graphics.setColor(0xFCD208);
                    Archive.fillRect(GameEngine.graphics, 5, y - 1, 7, 8);
                } else {
                    GameEngine.menuItems[5].drawIcon(graphics, 20, 1, 36 + row * 11, 0, 0, 0);
                    GameEngine.drawTextBox(graphics, firstName, 1 + 7, 1 + (36 + row * 11), 0, 2, (GameEngine.focusState == GameEngine.screenId + row) ? 1 : 0);
                }
                // Rows without focus always show at most 6 characters.
                if (label != null && label.length() > 6 && GameEngine.focusState != GameEngine.screenId + row) {
                    label = label.substring(0, 6);
                }
                // A focused label longer than 6 characters is drawn through drawLabelSlot in a
                // 34-pixel box once more than 5 clock ticks have passed since lastTick. Until then
                // it is cut to 6 characters like the others.
                if (label.length() > 6 && GameEngine.clock - GameState.lastTick > 5L) {
                    GameState.fillBox(15 + 1, (37 + row * 11) - 3, 42 - 8, 11);
                    GameEngine.drawLabelSlot(graphics, label, 13 + 1, (37 + row * 11) - 2, 42 - 8, 5, (GameEngine.lastKey != -1 && GameEngine.lastKey == GameEngine.screenId + row) ? 2 : 1, 2);
                } else {
                    if (label.length() > 6) {
                        label = label.substring(0, 6);
                    }
                    // The row matching lastKey gets an extra style-2 text pass before and after
                    // the normal one.
                    if (GameEngine.lastKey != -1 && GameEngine.lastKey == GameEngine.screenId + row) {
                        GameEngine.drawTextBox(graphics, label, 16 + 1, 1 + (36 + row * 11), 0, 1, 2);
                    }
                    if (GameEngine.focusState == GameEngine.screenId + row) {
                        GameState.fillBox(15 + 1, (37 + row * 11) - 3, 42 - 8, 11);
                    }
                    GameEngine.drawTextBox(graphics, label, 16 + 1, 1 + (36 + row * 11), 0, 1, (GameEngine.focusState == GameEngine.screenId + row) ? 1 : 0);
                    if (GameEngine.lastKey != -1 && GameEngine.lastKey == GameEngine.screenId + row) {
                        GameEngine.drawTextBox(graphics, label, 16 + 1, 1 + (36 + row * 11), 0, 1, 2);
                    }
                }
            }
        }
    }

    public static boolean isReady() {
        // Ready only when a command is queued and readyFlag is exactly 1.
        if (GameState.pendingCommand == 0 || GameState.readyFlag != 1) {
            return false;
        }
        return true;
    }

    // packed as year offset from 1970 (bits 9-15), month (bits 5-8) and day (bits 0-4)
    static String formatDate(int packed) {
        // For packed (30 << 9) | (6 << 5) | 15, this yields year 2000, month 6 and day 15.
        int year = (packed >> 9 & 0x7F) + 1970;
        // Years 40 or more behind curYear are shifted forward by 22. With curYear 2020, a decoded
        // 1980 becomes 2002.
        if (GameEngine.curYear - year >= 40) {
            year += 22;
        }
        // Passes month, day and year as decimal strings in that order.
        return GameEngine.formatDate(new StringBuffer().append("").append(packed >> 5 & 0xF).toString(), new StringBuffer().append("").append(packed & 0x1F).toString(), new StringBuffer().append("").append(year).toString());
    }

    public static void updateMenu2(int team) {
        // detail is 1 when the team's cell state is 1. It picks label 738 or 739 for the first
        // option and decides which state a confirm toggles to.
        int detail = GameEngine.getCellState(team) == 1 ? 1 : 0;
        MatchScreen.drawHeader();
        for (int i = 0; i < 2; i++) {
            int y = 48 + (i * 15) + 15;
            int labelId = GameState.tabIds[i];
            if (i == 0) {
                labelId = detail == 0 ? 738 : 739;
            }
            GameState.drawOption(GameEngine.replacePair(GameEngine.getString(labelId), "KEY_TRANS", GameEngine.getString(735), "", ""), y, GameState.tabIndex == i);
        }
        ScreenFlow.drawSlotCell(0, 3);
        // While the prompt is open, the tab cannot move and the method returns after handling the
        // confirm key.
        if (GameState.promptOpen) {
            int localTeam = team;
            int localDetail = detail;
            int hintId = -1;
            if (GameState.singleMatch) {
                hintId = 838;
            } else if (GameState.tabIndex == 0) {
                hintId = 414 + (localDetail != 0 ? 0 : 1);
            } else if (GameState.tabIndex == 1) {
                // With 16 or fewer cells on emptySlot, the second tab shows hint 689 with hint
                // mode 1, and confirming does nothing beyond closing.
                if (GameEngine.countRowCells(GameEngine.emptySlot) <= 16) {
                    hintId = 689;
                } else {
                    hintId = 416;
                }
            }
            int hintA;
            int hintB;
            int hintC;
            if (GameState.singleMatch) {
                hintA = hintId;
                hintB = -1;
                hintC = 1;
            } else {
                hintA = hintId;
                hintB = -1;
                hintC = (GameState.tabIndex == 1 && GameEngine.countRowCells(GameEngine.emptySlot) <= 16) ? 1 : 2;
            }
            GameState.showHint(hintA, hintB, hintC);
            // actionState 0 means confirm. Any other value just closes the prompt, and the code
            // after it always sets actionState back to 1.
            if (GameEngine.handleKeyAction(256)) {
                if (GameState.actionState == 0) {
                    if (GameState.tabIndex == 0) {
                        if (localDetail != 0) {
                            GameEngine.setCellState(localTeam, 0);
                        } else {
                            GameEngine.setCellState(localTeam, 1);
                        }
                    } else if (GameState.tabIndex == 1 && GameEngine.countRowCells(GameEngine.emptySlot) > 16) {
                        // Deals the focused emptySlot cell, then rearranges that board and resets
                        // focus and scroll because the row count changed.
                        GameEngine.dealCard(GameEngine.getCellId(GameEngine.emptySlot, GameEngine.focusState));
                        arrangeItems(GameEngine.emptySlot);
                        GameEngine.focusState = 0;
                        GameEngine.screenId = 0;
                    }
                }
                GameState.promptOpen = false;
                GameState.dirtyFlags |= 8;
                MatchScreen.resetSelection();
                GameState.actionState = 1;
            }
            return;
        }
        // Moves the highlight over the 2 options with wrap-around.
        GameState.tabIndex = GameEngine.stepWrapped(1, 16, GameState.tabIndex, 2, true);
        if (GameEngine.handleKeyAction(4096)) {
            MatchScreen.resetSelection();
            GameState.dirtyFlags |= 8;
        }
        if (GameEngine.handleKeyAction(8448)) {
            switch (GameState.tabIndex) {
                case 0:
                case 1:
                    if (GameState.tabIndex == 0) {
                        GameState.singleMatch = false;
                        // singleMatch is set when the team's record has bit 0 and at most one
                        // emptySlot cell out of 28 has bit 0. It swaps the hint to 838 with mode
                        // 1.
                        if ((GameEngine.getRecordFlags(team) & 1) != 0) {
                            int count = 0;
                            boolean ok = true;
                            for (int j = 0; j < 28; j++) {
                                int cell;
                                if ((cell = GameEngine.getCellId(GameEngine.emptySlot, j)) != -1 && (GameEngine.getRecordFlags(cell) & 1) != 0) {
                                    count++;
                                }
                                if (count > 1) {
                                    ok = false;
                                }
                            }
                            if (ok) {
                                GameState.singleMatch = true;
                            }
                        }
                    }
                    GameState.promptOpen = true;
                    break;
                case 2:
                    MatchScreen.resetSelection();
                    GameState.dirtyFlags |= 8;
                    break;
                default:
                    break;
            }
        }
    }

    public static boolean isKeyMatching() {
        // Side effect: writeState also sets stateSaved, so a later saveIfNeeded will not refresh
        // savedBuf.
        writeState(GameState.recordBuf);
        int i;
        // The loop stops at the first differing byte, and a full pass means the current state
        // equals the snapshot.
        for (i = 0; i != GameState.recordBuf.length && GameState.recordBuf[i] == GameState.savedBuf[i]; i++) {
        }
        if (i == GameState.recordBuf.length) {
            return true;
        }
        return false;
    }

    public static void loadState() {
        int offset = 0;
        // Reads the layout writeState produces: cell j's board value at offset 4j, its flags at 4j
        // + 2, then current at offset 112.
        for (int j = 0; j < 28; j++) {
            GameEngine.boards[GameEngine.emptySlot][j] = GameEngine.readShort(GameState.savedBuf, offset);
            offset += 2;
            GameEngine.cellFlags[j] = GameEngine.readShort(GameState.savedBuf, offset);
            offset += 2;
        }
        GameEngine.current = GameEngine.readInt(GameState.savedBuf, offset);
    }

    public static boolean handlePrompt() {
        // Screen 72 never takes this prompt.
        if (GameState.currentScreen == 72) {
            return false;
        }
        // Key 512 opens the confirm only when ScreenFlow is idle.
        if (GameEngine.handleKeyAction(512) && ScreenFlow.isIdle()) {
            GameState.confirmOpen = true;
        }
        // Returns true while the confirm is open, so callers can skip their own input for that
        // frame.
        if (GameState.confirmOpen) {
            GameState.showHint(GameState.currentScreen == 1033 ? 392 : 393, -1, 2);
            if (GameEngine.handleKeyAction(8448)) {
                if (GameState.actionState == 0) {
                    // The choice is read at focusState, so focus must index a valid choiceIds
                    // entry when confirming.
                    GameState.selectedChoice = GameState.choiceIds[GameEngine.focusState];
                    if (GameState.currentScreen == 1033) {
                        ScreenFlow.setScreen(1033);
                    } else {
                        GameEngine.addRecent(GameState.selectedChoice);
                    }
                }
                GameState.confirmOpen = false;
            }
            return true;
        }
        return false;
    }

    public static void resetLayout() {
        // Left equals right and top equals bottom, collapsing the view to the single point (88,
        // 126).
        GameState.viewLeft = 88;
        GameState.viewTop = 126;
        GameState.viewRight = 88;
        GameState.viewBottom = 126;
        GameState.actionState = 1;
        GameState.cursorMode = 1;
        GameState.redrawNeeded = false;
    }

    public static void saveIfNeeded() {
        if (!GameState.stateSaved) {
            writeState(GameState.savedBuf);
        }
    }

    // each of the 28 cells is stored as two shorts, followed by the current index
    private static void writeState(byte[] buf) {
        GameState.stateSaved = true;
        int offset = 0;
        for (int j = 0; j < 28; j++) {
            GameEngine.writeShort(buf, offset, GameEngine.boards[GameEngine.emptySlot][j]);
            offset += 2;
            GameEngine.writeShort(buf, offset, GameEngine.cellFlags[j]);
            offset += 2;
        }
        GameEngine.writeInt(buf, offset, GameEngine.current);
    }

    public static boolean handlePendingCommand() {
        if (GameState.pendingCommand != 0) {
            ScreenFlow.setScreen(GameState.pendingCommand);
            int command = GameState.pendingCommand;
            // Clearing the command after switching makes it fire only once.
            GameState.pendingCommand = 0;
            return true;
        }
        return false;
    }

    static void runScreen() {
        // Only one state is handled per frame, checked in this order: amount prompt, confirm,
        // over-limit dialog, then the main form.
        if (GameState.promptOpen) {
            GameEngine.redrawNeeded = true;
            GameState.showHint(556, -1, 2);
            // An empty input buffer is shown as amount 0, since parseInt would throw on an empty
            // string.
            GameEngine.drawTextBox(GameEngine.graphics, GameEngine.outputBuffer.length() == 0 ? GameEngine.formatAmount(0, false) : GameEngine.formatAmount(Integer.parseInt(GameEngine.outputBuffer.toString()), false), 64, 100, 0, 2, 1);
            if (GameEngine.handleKeyAction(256)) {
                if (GameState.actionState == 0) {
                    // Screen targets 133 and 1030 clear stat slot 20 before the state is applied.
                    if (GameState.screenTarget == 133 || GameState.screenTarget == 1030) {
                        GameState.statValues[20] = 0;
                    }
                    GameState.setState(1, -1, -1, -1, -1);
                    if (GameState.currentScreen == 1048583) {
                        ScreenFlow.setScreen(1048585);
                    } else {
                        ScreenFlow.setScreen(133);
                    }
                } else {
                    GameState.promptOpen = false;
                    GameState.dirtyFlags |= 8;
                }
            }
        } else if (GameState.confirmOpen) {
            GameEngine.redrawNeeded = true;
            GameEngine.altLayout = false;
            GameState.showHint(474, -1, 2);
            if (GameEngine.handleKeyAction(8448)) {
                if (GameState.actionState == 0) {
                    ScreenFlow.setScreen(133);
                } else {
                    GameState.confirmOpen = false;
                    GameState.dirtyFlags |= 8;
                }
            }
        } else if (GameState.pendingDialog) {
            GameState.showHint(734, -1, 1);
            if (GameEngine.handleKeyAction(256)) {
                GameEngine.outputBuffer.setLength(0);
                GameEngine.outputBuffer.append(GameState.pendingAmount);
                GameState.pendingDialog = false;
                GameState.dirtyFlags |= 8;
            }
        } else {
            GameEngine.drawPanel(2, 24, 120, 0);
            GameEngine.drawTextBox(GameEngine.graphics, GameEngine.describeUnit(GameState.selectedChoice), 64, 28, 0, 2, 1);
            ScreenFlow.setMessage(870);
            GameEngine.drawTextBox(GameEngine.graphics, new StringBuffer().append(GameEngine.getString(554)).append(" ").toString(), 8, 35, 0, 1, 0);
            GameEngine.drawTextBox(GameEngine.graphics, GameEngine.formatNumber(GameEngine.getMaxValue(GameEngine.emptySlot)), 105, 35, 0, 2, 0);
            GameEngine.graphics.setColor(0xB0B0B0);
            Archive.drawLine(GameEngine.graphics, 2, 43, 125, 43);
            GameEngine.drawTextBox(GameEngine.graphics, new StringBuffer().append(GameEngine.getString(555)).append(" ").toString(), 8, 47, 0, 1, 0);
            // Screen 1048588 first shows a summary with three options. Option 0 sets detailShown
            // so the entry form appears from the next frame.
            if (GameState.currentScreen == 1048588 && !GameState.detailShown) {
                GameEngine.drawTextBox(GameEngine.graphics, GameEngine.getString(419), 8, 50, 0, 1, 0);
                GameEngine.drawTextBox(GameEngine.graphics, new StringBuffer().append("").append(GameEngine.formatMoney(GameEngine.readStat(GameState.statValues, 5))).toString(), 101, 50, 0, 2, 0);
                String txt = GameEngine.getString(375);
                GameEngine.drawTextBox(GameEngine.graphics, GameEngine.getString(457), 10, 60, 0, 1, 0);
                GameEngine.drawTextBox(GameEngine.graphics, txt, 101, 60, 0, 2, 0);
                GameEngine.drawTextBox(GameEngine.graphics, new StringBuffer().append(GameEngine.getString(557)).append(" ").toString(), 8, 70, 0, 1, 0);
                GameEngine.drawTextBox(GameEngine.graphics, GameEngine.formatNumber(GameEngine.computeValue(GameState.selectedChoice)), 101, 70, 0, 2, 0);
                GameState.drawOption(GameEngine.getString(558), 190, GameState.detailTab == 0);
                GameState.drawOption(GameEngine.getString(550), 190, GameState.detailTab == 1);
                GameState.drawOption(GameEngine.getString(559), 190, GameState.detailTab == 2);
                GameState.detailTab = GameEngine.stepWrapped(64, 4, GameState.detailTab, 3, true);
                if (GameEngine.handleKeyAction(256)) {
                    if (GameState.detailTab == 0) {
                        GameState.detailShown = true;
                    } else if (GameState.detailTab == 1) {
                        // Option 1 applies the computed value of the selected choice as state 2
                        // and moves on without using the entry form.
                        GameState.setState(2, -1, -1, GameEngine.computeValue(GameState.selectedChoice), -1);
                        ScreenFlow.setScreen(1048585);
                    } else {
                        ScreenFlow.setScreen(133);
                    }
                }
            } else {
                String s;
                if (GameEngine.outputBuffer.length() == 0) {
                    s = GameEngine.formatNumber(0);
                } else {
                    s = GameEngine.formatNumber(Integer.parseInt(GameEngine.outputBuffer.toString()));
                }
                GameEngine.drawTextBox(GameEngine.graphics, new StringBuffer().append(GameEngine.getString(497)).append(" ").toString(), 8, 55, 0, 1, 0);
                GameEngine.drawTextBox(GameEngine.graphics, GameEngine.formatNumber(GameEngine.getPrice(GameState.selectedChoice)), 105, 55, 0, 2, 0);
                Archive.drawLine(GameEngine.graphics, 2, 65, 125, 65);
                GameEngine.drawTextBox(GameEngine.graphics, new StringBuffer().append(GameEngine.getString(419)).append(" ").toString(), 8, 70, 0, 1, 0);
                boolean wasDetailShown = GameState.detailShown;
                drawLabeledRow(GameEngine.getString(454), s, 8, 90, 101, true);
                // The transfer budget is set to 150000 each frame before text input is handled.
                GameEngine.transferBudget = 150000;
                handleTextInput(false);
                int over = 0;
                if (GameEngine.outputBuffer.length() > 0) {
                    // entered amount converted back with the active exchange rate
                    int val = Integer.parseInt(GameEngine.outputBuffer.toString()) * GameEngine.exchangeRates[0] / GameEngine.exchangeRates[GameEngine.scaleIndex];
                    // With entered 300, exchangeRates[0] 100 and exchangeRates[scaleIndex] 150,
                    // val is 300 * 100 / 150 = 200. The input is multiplied before dividing so
                    // integer division loses less, and it is over only if val exceeds getMaxValue.
                    if (val > GameEngine.getMaxValue(GameEngine.emptySlot)) {
                        over = 1;
                    }
                }
                if (GameEngine.handleKeyAction(8192) || GameEngine.handleKeyAction(256)) {
                    // An amount within the limit is stored in base units and opens the confirm
                    // prompt. An amount over the limit opens pendingDialog instead.
                    if (over == 0) {
                        if (GameEngine.outputBuffer.length() > 0) {
                            GameState.pendingAmount = Integer.parseInt(GameEngine.outputBuffer.toString()) * GameEngine.exchangeRates[0] / GameEngine.exchangeRates[GameEngine.scaleIndex];
                        } else {
                            GameState.pendingAmount = 0;
                        }
                        GameEngine.altLayout = false;
                        GameEngine.redrawNeeded = false;
                        GameState.promptOpen = true;
                        return;
                    }
                    GameState.pendingDialog = true;
                    return;
                }
            }
            if (GameEngine.handleKeyAction(4096)) {
                // Going back to target 133 asks for confirmation first. Other targets leave at
                // once and clear the input and vibration.
                if (GameState.screenTarget == 133) {
                    GameState.confirmOpen = true;
                } else {
                    ScreenFlow.setScreen(GameState.screenTarget);
                    GameState.vibrationLevel = 0;
                    GameEngine.outputBuffer.setLength(0);
                    GameEngine.altLayout = false;
                    GameEngine.redrawNeeded = false;
                }
            }
        }
    }
}
