/*
 * Runs the per-frame update and drawing for two groups of screens chosen by screenState. The match
 * menu uses codes 256 to 265, and the unit store and unit list use codes 1030 to 1037. Each update
 * reads keys through isKeyPressed and touch through hit tests, and moves cursor state kept in
 * shared static fields (selectedIndex, cursorIndex, gridLevel, touchedIndex, gameSpeed). It marks
 * changed regions with Painter.invalidate, then leaves the screen through onCommand or
 * GameCanvas.setState. Dialog flags such as confirmOpen and backRequested take over a screen's
 * input until they are cleared. The helpers at the end rank a group's unit records and draw rows
 * of status icons.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public final class GameScreen extends GameCanvas {
    public static boolean skipUpdate;

    public GameScreen(MIDlet midlet, Display display) {
        super(midlet, display);
    }

    // Returns the indices 0..count-1 of the group's records, ordered by descending rank, size and cost.
    public static byte[] expandBytes(int count, int group) {
        // ids starts as the identity order and is swapped along with the sort keys. The result
        // therefore maps each sorted position to a record index within the group.
        byte[] ids = new byte[count];
        for (int i = 0; i < count; i++) {
            ids[i] = (byte)i;
        }
        short[] ranks = new short[count];
        short[] sizes = new short[count];
        short[] costs = new short[count];
        // The records of group g are rows g*count through g*count+count-1 of cardRankTable; for
        // count 11 and group 2 that is rows 22 to 32. Bytes 1 and 7 are read unsigned as rank and
        // cost, and size is the short at offset 5.
        for (int i = 0; i < count; i++) {
            ranks[i] = (short)(GameCanvas.cardRankTable[group * count + i][1] & 0xff);
            sizes[i] = GameCanvas.readShort(GameCanvas.cardRankTable[group * count + i], 5);
            costs[i] = (short)(GameCanvas.cardRankTable[group * count + i][7] & 0xff);
        }
        // Exchange sort: each later j with a larger key is swapped into place i. Trace ranks
        // {2,5,5}, sizes {0,3,7}: i=0 swaps with j=1 (2<5), then with j=2 (equal rank, size 3<7),
        // then i=1 swaps with j=2, giving ids {2,1,0}.
        for (int i = 0; i < count; i++) {
            for (int j = i + 1; j < count; j++) {
                // Ties on rank fall through to size and then to cost. Records equal on all three
                // keys are never swapped, so they keep their original order.
                if (ranks[i] < ranks[j] || ranks[i] == ranks[j] && sizes[i] < sizes[j] || ranks[i] == ranks[j] && sizes[i] == sizes[j] && costs[i] < costs[j]) {
                    short tmpShort = ranks[i];
                    ranks[i] = ranks[j];
                    ranks[j] = tmpShort;
                    byte tmpByte = ids[i];
                    ids[i] = ids[j];
                    ids[j] = tmpByte;
                    short tmpSize = sizes[i];
                    sizes[i] = sizes[j];
                    sizes[j] = tmpSize;
                    short tmpCost = costs[i];
                    costs[i] = costs[j];
                    costs[j] = tmpCost;
                }
            }
        }
        return ids;
    }

    /**
     * Passes only if all eleven of the player's team entries hold up. Each unit must not be
     * locked, its stat 4 must not be positive, and its stat 0 must be at least 30. Menu options 0,
     * 3 and 7 call it first, and a failure shows the backRequested message instead.
     */
    private static boolean isLevelUnlocked() {
        for (int i = 0; i < 11; i++) {
            int cell;
            // Only the low 14 bits of a team entry are used as the unit id.
            if (MenuScreen.isSpecial(cell = GameCanvas.grid[GameCanvas.emptyCode][i] & 0x3fff)) {
                return false;
            }
            if (GameCanvas.getCellStat(cell, 4) > 0) {
                return false;
            }
            if (GameCanvas.getCellStat(cell, 0) < 30) {
                return false;
            }
        }
        return true;
    }

    /**
     * Runs one frame of the current match-menu screen: it draws, handles dialogs and cursor input,
     * and checks the key sequences on the main menu.
     */
    static void updateMenuState() {
        // Promoting 3 to 4 here means touch picks on menu 256 are cleared from the next update on.
        if (MenuScreen.toolMode == 3) {
            MenuScreen.toolMode = 4;
        }
        // Screen 264 polls pending input before the switch runs, so its dialog sees fresh input in
        // the same frame.
        if (MenuScreen.screenState == 264) {
            MenuScreen.pathCmWhat();
        }
        switch (MenuScreen.screenState) {
            case 256:
                opponentTeam = GameCanvas.cellCodes[GameCanvas.linkedTile];
                // The option area is repainted only when the selection moved, which avoids a full
                // redraw every frame.
                if (MenuScreen.selectedIndex != MenuScreen.lastCursor) {
                    Painter.invalidate(29, 52, 300, 161);
                    MenuScreen.lastCursor = MenuScreen.selectedIndex;
                }
                if (MenuScreen.screenState != 256) {
                    Painter.invalidate(260, 178, 60, 42);
                }
                if (MenuScreen.toolMode != 0) {
                    Painter.invalidate(274, 169, 45, 51);
                }
                MenuScreen.handleKeyAction(95, true);
                if (!MenuScreen.confirmOpen) {
                    // Both teams are loaded, home first (playerAtHome): at home the player's slot is
                    // loaded first, away the opponent's.
                    if (GameCanvas.playerAtHome) {
                        GameCanvas.getCellName(GameCanvas.cellCodes[GameCanvas.currentCard]);
                    } else {
                        GameCanvas.getCellName(GameCanvas.cellCodes[GameCanvas.linkedTile]);
                    }
                    if (GameCanvas.playerAtHome) {
                        GameCanvas.getCellName(GameCanvas.cellCodes[GameCanvas.linkedTile]);
                    } else {
                        GameCanvas.getCellName(GameCanvas.cellCodes[GameCanvas.currentCard]);
                    }
                    MenuScreen.showHint(934);
                    // With no touch active, the highlight is cleared before the options are drawn.
                    if (touchedIndex < 0) {
                        MenuScreen.selectedIndex = -1;
                    }
                    for (int i = 0; i < 3; i++) {
                        Painter.invalidate(0, 50 + i * 42, 320, 30);
                    }
                    Painter.invalidate(260, 178, 60, 70);
                    // Options sit in two columns at x 20 and 180 on rows y 56, 98 and 140. Indices
                    // 0 and 1 are on the left, 3, 4 and 5 on the right, and 6 is the lower-left
                    // row, which is why a touch on left row 2 is mapped to 6 below.
                    MenuScreen.drawMenuItem(GameCanvas.getString(477), 20, 56, MenuScreen.selectedIndex == 0);
                    MenuScreen.drawMenuItem(GameCanvas.getString(877), 180, 56, MenuScreen.selectedIndex == 3);
                    MenuScreen.drawMenuItem(GameCanvas.getString(478), 20, 98, MenuScreen.selectedIndex == 1);
                    MenuScreen.drawMenuItem(GameCanvas.getString(479), 180, 98, MenuScreen.selectedIndex == 4);
                    MenuScreen.drawMenuItem(GameCanvas.getString(484), 180, 140, MenuScreen.selectedIndex == 5);
                    MenuScreen.drawMenuButton(GameCanvas.getString(982), 20, 135, MenuScreen.selectedIndex == 6);
                    int state = MenuScreen.screenState;
                    GameCanvas.panels[9].drawFrame(graphics, 32, 20, 138, 0, 0, 0);
                }
                // The dialog is drawn and handled every frame and then returns, so menu input is
                // skipped while it is open. Choice 0 changes state to 4 and sets loading (the match
                // is simulated at once) and inputConsumed. Any other choice closes the dialog, sets
                // dirty bit 8 and clears the selection.
                if (MenuScreen.confirmOpen) {
                    MenuScreen.drawMessageBox(881, 0, -1, 2);
                    if ((touchedIndex = GameCanvas.pickDialogButton(193, 120, 14, 120, buttonY, 40)) >= 0 && MenuScreen.gameSpeed != touchedIndex) {
                        MenuScreen.gameSpeed = touchedIndex;
                    }
                    if (GameCanvas.handleEvent(256) && !MenuScreen.popupShown || touchedIndex >= 0 && GameCanvas.pointerReleased) {
                        if (MenuScreen.gameSpeed == 0) {
                            GameCanvas.setState(4);
                            MenuScreen.loading = true;
                            MenuScreen.inputConsumed = true;
                            return;
                        }
                        MenuScreen.dirtyFlags2 |= 8;
                        MenuScreen.confirmOpen = false;
                        MenuScreen.selectedIndex = -1;
                    }
                    return;
                }
                // This message repaints the whole screen and is dismissed only by a touch released
                // on the button at (94, buttonY).
                if (MenuScreen.backRequested) {
                    Painter.invalidate(0, 0, 320, 240);
                    MenuScreen.showMessage(1103, 1, 1);
                    if (GameCanvas.isOkButtonHit(buttonY) && GameCanvas.pointerReleased) {
                        MenuScreen.backRequested = false;
                        MenuScreen.selectedIndex = -1;
                        MenuScreen.dirtyFlags2 |= 8;
                    }
                    return;
                }
                // The cursor moves over seven options. Touch hits the left column (indices 0 to 2)
                // and then the right column (offset by 3). Example: the third right row gives pick
                // 2, so touchedIndex is 5, while the third left row gives 2, which is remapped to
                // 6.
                MenuScreen.selectedIndex = GameCanvas.moveCursor(1, 16, MenuScreen.selectedIndex, 7, true);
                touchedIndex = GameCanvas.pickListRow(7, 41, 153, 40, 40, 3);
                int pick = GameCanvas.pickListRow(160, 41, 153, 40, 40, 3);
                if (touchedIndex < 0 && pick >= 0) {
                    touchedIndex = pick + 3;
                }
                if (touchedIndex == 2) {
                    touchedIndex = 6;
                }
                if (MenuScreen.toolMode == 4) {
                    touchedIndex = -1;
                }
                // A touch on a different option only moves the selection. An action runs only when
                // the selection equals the touched index and either key mask 8448 is down, which
                // forces option 7, or the touch is released. Otherwise key mask 4096 issues
                // command 134, except in phase 4.
                if (MenuScreen.selectedIndex != touchedIndex) {
                    MenuScreen.selectedIndex = touchedIndex;
                } else if (!GameCanvas.handleEvent(8448) && (touchedIndex < 0 || !GameCanvas.pointerReleased)) {
                    if (MenuScreen.toolMode != 4 && GameCanvas.handleEvent(4096)) {
                        MenuScreen.onCommand(134);
                    }
                } else {
                    if (GameCanvas.handleEvent(8448)) {
                        MenuScreen.selectedIndex = 7;
                    }
                    // Options 0 and 3 check the team and open the confirmation dialog with mode 1
                    // or 0. Options 1, 4, 5 and 6 go straight to a command. Option 7 checks the
                    // team, clears the labels and changes state with autoSaveEnabled set and currentLevel
                    // 1.
                    switch (MenuScreen.selectedIndex) {
                        case 0:
                            if (!isLevelUnlocked()) {
                                MenuScreen.backRequested = true;
                                return;
                            }
                            Painter.invalidate(0, 0, 320, 240);
                            MenuScreen.confirmOpen = true;
                            MenuScreen.singleHalfMode = 1;
                            break;
                        case 1:
                            MenuScreen.onCommand(257);
                            break;
                        case 3:
                            if (!isLevelUnlocked()) {
                                MenuScreen.backRequested = true;
                                return;
                            }
                            MenuScreen.confirmOpen = true;
                            MenuScreen.singleHalfMode = 0;
                            break;
                        case 4:
                            MenuScreen.onCommand(258);
                            break;
                        case 5:
                            MenuScreen.onCommand(262);
                            break;
                        case 6:
                            MenuScreen.onCommand(0x4000003);
                            break;
                        case 7:
                            if (!isLevelUnlocked()) {
                                MenuScreen.backRequested = true;
                                return;
                            }
                            // Every label slot is emptied and its state set to -1, so the next
                            // state starts with no old labels.
                            for (int i = 0; i < MenuScreen.slotLabels.length; i++) {
                                for (int j = 0; j < MenuScreen.slotLabels[i].length; j++) {
                                    MenuScreen.slotLabels[i][j] = "";
                                    MenuScreen.slotStates[i][j] = -1;
                                }
                            }
                            GameCanvas.setState(4);
                            MenuScreen.autoSaveEnabled = true;
                            MenuScreen.singleHalfMode = 1;
                            MenuScreen.loading = false;
                            MenuScreen.currentLevel = 1;
                            break;
                    }
                }
                // Each frame the key press is recorded, then three key sequences are checked in
                // turn. scoringEnabled is checked again before each one. Any match found sets
                // GameCanvas.playerSide (win 3, draw 2, lose 1), fills both statHistory rows and issues
                // command 265.
                GameCanvas.recordKeyPress();
                if (GameCanvas.scoringEnabled) {
                    GameCanvas.drawHintBox();
                    // On the win sequence a home side writes 1 across row 0 and 0 across row 1, and
                    // an away side the reverse: row 0 is always the home side.
                    if (GameCanvas.scoringEnabled && GameCanvas.matchesSequence(GameCanvas.keyComboThird)) {
                        GameCanvas.playerSide = 3;
                        if (GameCanvas.playerAtHome) {
                            MenuScreen.statHistory[0][0] = 1;
                            MenuScreen.statHistory[1][0] = 0;
                            for (int i = 0; i < 10; i++) {
                                MenuScreen.statHistory[0][i + 1] = 1;
                                MenuScreen.statHistory[1][i + 1] = 0;
                            }
                        } else {
                            MenuScreen.statHistory[0][0] = 0;
                            MenuScreen.statHistory[1][0] = 1;
                            for (int i = 0; i < 10; i++) {
                                MenuScreen.statHistory[0][i + 1] = 0;
                                MenuScreen.statHistory[1][i + 1] = 1;
                            }
                        }
                        MenuScreen.onCommand(265);
                    }
                    if (GameCanvas.scoringEnabled && GameCanvas.matchesSequence(GameCanvas.keyComboFourth)) {
                        GameCanvas.playerSide = 2;
                        MenuScreen.statHistory[0][0] = 1;
                        MenuScreen.statHistory[1][0] = 1;
                        for (int i = 0; i < 10; i++) {
                            MenuScreen.statHistory[0][i + 1] = 1;
                            MenuScreen.statHistory[1][i + 1] = 1;
                        }
                        MenuScreen.onCommand(265);
                    }
                    // The lose sequence writes the mirror image of the win case for the same device.
                    if (GameCanvas.scoringEnabled && GameCanvas.matchesSequence(GameCanvas.keyComboFifth)) {
                        GameCanvas.playerSide = 1;
                        if (GameCanvas.playerAtHome) {
                            MenuScreen.statHistory[0][0] = 0;
                            MenuScreen.statHistory[1][0] = 1;
                            for (int i = 0; i < 10; i++) {
                                MenuScreen.statHistory[0][i + 1] = 0;
                                MenuScreen.statHistory[1][i + 1] = 1;
                            }
                        } else {
                            MenuScreen.statHistory[0][0] = 1;
                            MenuScreen.statHistory[1][0] = 0;
                            for (int i = 0; i < 10; i++) {
                                MenuScreen.statHistory[0][i + 1] = 1;
                                MenuScreen.statHistory[1][i + 1] = 0;
                            }
                        }
                        MenuScreen.onCommand(265);
                    }
                }
                return;
            case 257:
                // Screens 257 and 258 run their sub-screen each frame and go back to 256 when it
                // reports done. Key mask 1024 cancels pending work, sets transition 8 and issues
                // 0x4000003, and it is checked even in the frame the sub-screen finished.
                if (MenuScreen.updateScreen(GameCanvas.emptyCode)) {
                    MenuScreen.onCommand(256);
                }
                if (GameCanvas.handleEvent(1024)) {
                    GameCanvas.resetCounters();
                    GameCanvas.setTransitionMode(8);
                    MenuScreen.onCommand(0x4000003);
                    return;
                } else {
                    return;
                }
            case 258:
                if (MenuScreen.handleSaveMenu(GameCanvas.emptyCode)) {
                    MenuScreen.menuOpen = true;
                    MenuScreen.onCommand(256);
                }
                if (GameCanvas.handleEvent(1024)) {
                    GameCanvas.resetCounters();
                    GameCanvas.setTransitionMode(8);
                    MenuScreen.onCommand(0x4000003);
                    return;
                } else {
                    return;
                }
            default:
                return;
            case 262:
                // Screen 262 shows the opponent team through the same updateScreen and goes back
                // to 256 when done. It has no cancel key.
                if (MenuScreen.updateScreen(opponentTeam)) {
                    MenuScreen.onCommand(256);
                    return;
                }
                return;
            case 264:
                // A three-button dialog that forces a redraw each frame. It acts on key mask 8448
                // or on a touch release.
                MenuScreen.showMessage(246, 4, 2);
                MenuScreen.needsRedraw = true;
                if ((touchedIndex = GameCanvas.pickDialogButton(193, 120, 14, 120, buttonY, 40)) >= 0 && MenuScreen.gameSpeed != touchedIndex) {
                    MenuScreen.gameSpeed = touchedIndex;
                }
                if (GameCanvas.handleEvent(8448) && !MenuScreen.popupShown || touchedIndex >= 0 && GameCanvas.pointerReleased) {
                    // Choices 1 and 2 both change state to 6, and choice 0 reopens screen 257. Any
                    // other value leaves the dialog open.
                    if (MenuScreen.gameSpeed != 2 && MenuScreen.gameSpeed != 1) {
                        if (MenuScreen.gameSpeed == 1) {
                        }
                    } else {
                        GameCanvas.setState(6);
                        return;
                    }
                    if (MenuScreen.gameSpeed == 0) {
                        MenuScreen.onCommand(257);
                        return;
                    } else {
                        if (MenuScreen.gameSpeed == 1) {
                            return;
                        }
                        return;
                    }
                }
                return;
            case 265:
                MenuScreen.textDirty = true;
                MenuScreen.findActiveEntry();
                // Screen 265 keeps textDirty set and moves initStep between two positions each
                // frame. Key mask 8192 resolves the turn, with skipUpdate true only during
                // resolveTurn.
                MenuScreen.initStep = GameCanvas.moveCursor(64, 4, MenuScreen.initStep, 2, true);
                if (GameCanvas.handleEvent(8192)) {
                    MenuScreen.hoveredSlot = -1;
                    MenuScreen.levelIndex2 = -1;
                    skipUpdate = true;
                    MenuScreen.resolveTurn();
                    skipUpdate = false;
                    if (GameCanvas.playerAtHome) {
                        if (GameCanvas.playerAtHome) {
                            int bonus;
                            // Ranks 1 to 5 read sectorRates[4] down to sectorRates[0], and any other
                            // rank gives -1. Rank 4 or a missing bonus uses 30 instead.
                            switch (GameCanvas.difficulty2) {
                                case 1:
                                    bonus = MenuScreen.sectorRates[4];
                                    break;
                                case 2:
                                    bonus = MenuScreen.sectorRates[3];
                                    break;
                                case 3:
                                    bonus = MenuScreen.sectorRates[2];
                                    break;
                                case 4:
                                    bonus = MenuScreen.sectorRates[1];
                                    break;
                                case 5:
                                    bonus = MenuScreen.sectorRates[0];
                                    break;
                                default:
                                    bonus = -1;
                                    break;
                            }
                            int bonusValue = bonus;
                            if (GameCanvas.difficulty2 == 4 || bonusValue == -1) {
                                bonusValue = 30;
                            }
                            // Integer division by 1000 truncates. Example: adjusted time 2000 with
                            // bonus 45 gives 90. Rank 4 gives 2000*30/1000 = 60, which is then
                            // halved to 30.
                            MenuScreen.selectedAmount = MenuScreen.computeAdjustedTime() * bonusValue / 1000;
                            if (GameCanvas.difficulty2 == 5 || GameCanvas.difficulty2 == 4) {
                                MenuScreen.selectedAmount >>= 1;
                            }
                        }
                        // The multiplier is used only for this resolution and then reset to 1.
                        MenuScreen.selectedAmount *= MenuScreen.shopPage;
                        MenuScreen.shopPage = 1;
                        int damageCopy = MenuScreen.selectedAmount;
                        // The tally runs at home or on screens 519 and 8199. Negative damage
                        // adds its size to lastScore, so -40 adds 40. Non-negative damage is added
                        // to pendingCount and copied into drawCount2.
                        if (GameCanvas.playerAtHome || MenuScreen.screenState == 519 || MenuScreen.screenState == 8199) {
                            if (damageCopy < 0) {
                                MenuScreen.lastScore += Math.abs(damageCopy);
                            } else {
                                MenuScreen.drawCount2 = MenuScreen.pendingCount += damageCopy;
                            }
                        }
                        MenuScreen.dispatchDefault(21, MenuScreen.selectedAmount, -1, -1, -1);
                    }
                    // After resolving, event 26 is dispatched when modeIndex 3 meets scrollOffset2
                    // 4, or modeIndex 1 meets scrollOffset2 0.
                    if (GameCanvas.modeIndex == 3 && MenuScreen.scrollOffset2 == 4 || GameCanvas.modeIndex == 1 && MenuScreen.scrollOffset2 == 0) {
                        MenuScreen.dispatchDefault(26, -1, -1, -1, -1);
                        return;
                    }
                    return;
                }
                return;
        }
    }

    /**
     * Runs one frame of the current store screen: the store stage, the unit list, the pick screen
     * or the store menu.
     */
    static void updateStoreState() {
        // Phases 7 and 1 both become 10, with the starting phase kept in gameMode.
        if (MenuScreen.toolMode == 7) {
            MenuScreen.toolMode = 10;
            MenuScreen.gameMode = 7;
        }
        if (MenuScreen.toolMode == 1) {
            MenuScreen.toolMode = 10;
            MenuScreen.gameMode = 1;
        }
        switch (MenuScreen.screenState) {
            case 1030:
                // On screen 1030, key mask 4096 closes the store and issues 134, unless a dialog
                // is open or busy is set. Otherwise the store is refreshed and the stage
                // drawn each frame.
                if (!MenuScreen.confirmOpen && GameCanvas.handleEvent(4096) && !MenuScreen.busy) {
                    MenuScreen.findActiveEntry();
                    MenuScreen.onCommand(134);
                    return;
                }
                MenuScreen.updateScreen(true);
                MenuScreen.drawLevelPrompt();
                return;
            case 1031:
                // Repaint rules: a page change repaints the full screen, and moving up repaints
                // from the new row to the end of the visible rows. Moving down repaints only the
                // old and new rows at y = 70 + (index - 8*page)*20 - 6. On page 1, moving from 10
                // to 11 repaints y 104 and 124.
                if (MenuScreen.lastCursor != cursorIndex) {
                    if (MenuScreen.gridOffset != MenuScreen.gridLevel) {
                        if (MenuScreen.itemCount3 <= 8) {
                            int count = MenuScreen.itemCount3;
                        }
                        Painter.invalidate(0, 0, 320, 240);
                        MenuScreen.gridOffset = MenuScreen.gridLevel;
                    } else if (MenuScreen.lastCursor > cursorIndex) {
                        int visible = MenuScreen.itemCount3 > 8 ? 8 : MenuScreen.itemCount3;
                        Painter.invalidate(31, 70 + (cursorIndex - 8 * MenuScreen.gridLevel) * 20 - 6, 320, 22 * (visible - cursorIndex + 8 * MenuScreen.gridLevel));
                    } else {
                        Painter.invalidate(31, 70 + (MenuScreen.lastCursor - 8 * MenuScreen.gridLevel) * 20 - 6, 320, 22);
                        Painter.invalidate(31, 70 + (cursorIndex - 8 * MenuScreen.gridLevel) * 20 - 6, 320, 22);
                    }
                }
                MenuScreen.pathCmWhat();
                int rowY = 70;
                int lineY = 64;
                // The column header is drawn only when the list has entries.
                if (MenuScreen.itemCount3 != 0) {
                    GameCanvas.drawFrame(31, 44, 109, 20, 4144959);
                    GameCanvas.drawFrame(140, 44, 146, 20, 4144959);
                    graphics.setColor(16777215);
                    Painter.drawLine(graphics, 139, 44, 139, 63);
                    GameCanvas.drawTextWidth(graphics, GameCanvas.getString(10), 36, 49, 0, 1, 3);
                    GameCanvas.drawTextWidth(graphics, GameCanvas.getString(98), 140, 49, 0, 1, 3);
                }
                // An empty list shows a message instead. Three keys, or a released tap on button
                // 154, go back to previousScreen.
                if (MenuScreen.itemCount3 == 0) {
                    MenuScreen.showMessage(464, -1, 1);
                    if (GameCanvas.handleEvent(4194304) || GameCanvas.handleEvent(256) || GameCanvas.isOkButtonHit(154) && GameCanvas.pointerReleased) {
                        MenuScreen.onCommand(MenuScreen.previousScreen);
                    }
                } else {
                    // The page count is the ceiling of itemCount3 / 8, so 17 items give 3 pages.
                    // The indicator and arrows appear only with more than one page.
                    int pageCount = MenuScreen.itemCount3 / 8;
                    if (MenuScreen.itemCount3 % 8 != 0) {
                        pageCount++;
                    }
                    if (pageCount > 1) {
                        GameCanvas.drawTextWidth(graphics, new StringBuffer().append(MenuScreen.gridLevel + 1).append(" / ").append(pageCount).toString(), 264, 26, 0, 2, 0);
                        MenuScreen.drawScrollArrows(257, 20, 30, 1);
                    }
                    short[] candidates = MenuScreen.eventQueue;
                    int pageCopy = MenuScreen.gridLevel;
                    int focusCopy = cursorIndex;
                    // Draws up to eight rows of the current page. Item index is page*8 + slot, so
                    // page 2 slot 3 is item 19. Rows start at y 70 and step by 20, and a separator
                    // is drawn at lineY 84, 104 and so on.
                    for (int slot = 0; slot < 8 && (MenuScreen.gridLevel << 3) + slot < MenuScreen.itemCount3; slot++) {
                        int itemId = MenuScreen.eventQueue[(MenuScreen.gridLevel << 3) + slot] & 0x7fff;
                        short[] candidates2 = MenuScreen.eventQueue;
                        int pageCopy2 = MenuScreen.gridLevel;
                        lineY += 20;
                        Painter.invalidate(31, rowY - 5, 109, 19);
                        GameCanvas.drawFrame(31, rowY - 5, 109, 19, 16777215);
                        GameCanvas.drawFrame(140, rowY - 5, 146, 19, 6644836);
                        graphics.setColor(6644836);
                        Painter.drawLine(graphics, 31, lineY, 140, lineY);
                        graphics.setColor(16777215);
                        Painter.drawLine(graphics, 140, lineY, 285, lineY);
                        String name;
                        // Names of rows out of focus are cut to eight characters. A focused row with
                        // a name of eight or more is drawn whole, clipped into an 80-pixel box, and
                        // other rows use style 1 when focused and 0 otherwise.
                        if ((name = GameCanvas.describeCityTarget(itemId)).length() >= 8 && cursorIndex != (MenuScreen.gridLevel << 3) + slot) {
                            name = name.substring(0, 8);
                        }
                        if (name.length() >= 8 && cursorIndex == (MenuScreen.gridLevel << 3) + slot) {
                            GameCanvas.drawLabel(graphics, name, 36, rowY, 80, 15, 1, 2);
                        } else {
                            GameCanvas.drawTextWidth(graphics, name, 36, rowY, 0, 1, cursorIndex == (MenuScreen.gridLevel << 3) + slot ? 1 : 0);
                        }
                        // Status values 0 to 3 choose the row's label, and other values leave it
                        // empty. Status 3 on the slot equal to lastCursor also sets keyPressCount.
                        int status = GameCanvas.getRecentTagRank(itemId);
                        String label = "";
                        switch (status) {
                            case 0:
                                label = GameCanvas.getString(465);
                                break;
                            case 1:
                                label = GameCanvas.getString(466);
                                break;
                            case 2:
                                label = GameCanvas.getString(467);
                                break;
                            case 3:
                                if ((MenuScreen.gridLevel << 3) + slot == MenuScreen.lastCursor) {
                                    MenuScreen.keyPressCount = 1;
                                }
                                label = GameCanvas.getString(468);
                                break;
                        }
                        GameCanvas.drawTextWidth(graphics, label, 140, rowY, 0, 1, 3);
                        // The clip is a 12-by-12 cell, and the image is drawn 96 pixels higher, so
                        // only that region of backBuffer shows. Anchor 20 is the MIDP TOP|LEFT
                        // anchor.
                        Painter.setClip(graphics, 280, 70 + slot * 20, 12, 12);
                        graphics.drawImage(backBuffer, 280, 70 + slot * 20 - 96, 20);
                        rowY += 20;
                    }
                    // The clip is reset to the whole screen so later drawing is not cut to the
                    // last icon cell.
                    Painter.setClip(graphics, 0, 0, 320, 240);
                    MenuScreen.showHint(940);
                    MenuScreen.lastCursor = cursorIndex;
                    // A touch on a row moves the cursor to that row of the current page.
                    if ((touchedIndex = GameCanvas.pickListRow(7, 67, 306, 22, 20, 8)) >= 0) {
                        cursorIndex = touchedIndex + (MenuScreen.gridLevel << 3);
                    }
                    // Page keys or arrow taps come first. Key mask 64 or the left area goes back a
                    // page, and key mask 4 or the right area goes forward, both wrapping and
                    // putting the cursor on the page's first row. Otherwise keys 1 and 16 step the
                    // cursor with wrap: with 17 items, up from 0 gives 16 on page 2.
                    if (!GameCanvas.handleEvent(64) && (!GameCanvas.isPointerIn(209, 21, 28, 36) || !GameCanvas.pointerReleased)) {
                        if (!GameCanvas.handleEvent(4) && (!GameCanvas.isPointerIn(269, 21, 28, 36) || !GameCanvas.pointerReleased)) {
                            if (GameCanvas.handleEvent(1)) {
                                cursorIndex = (cursorIndex + MenuScreen.itemCount3 - 1) % MenuScreen.itemCount3;
                                MenuScreen.gridLevel = cursorIndex / 8;
                            } else if (GameCanvas.handleEvent(16)) {
                                cursorIndex = (cursorIndex + 1) % MenuScreen.itemCount3;
                                MenuScreen.gridLevel = cursorIndex / 8;
                            }
                        } else {
                            MenuScreen.gridLevel = (MenuScreen.gridLevel + 1) % pageCount;
                            cursorIndex = MenuScreen.gridLevel << 3;
                        }
                    } else {
                        MenuScreen.gridLevel = (MenuScreen.gridLevel + pageCount - 1) % pageCount;
                        cursorIndex = MenuScreen.gridLevel << 3;
                    }
                    // On confirm, history entries are scanned for one with a type byte from 1 to
                    // 6, the player at offset 1 or 23, and the chosen unit at offset 3. The first
                    // match whose unit has status 1 issues 1048598. A unit with status 2 owned by
                    // another player sets inventoryOpen and issues 1048583.
                    if (GameCanvas.handleEvent(256) || touchedIndex >= 0 && GameCanvas.pointerReleased) {
                        MenuScreen.scrollY = MenuScreen.eventQueue[cursorIndex] & 0x7fff;
                        for (int i = 0; i < MenuScreen.recordStoreSize; i++) {
                            byte[] entry;
                            short entryItem;
                            if ((entry = MenuScreen.getMessage(i))[0] > 0 && entry[0] <= 6 && ((GameCanvas.readShort(entry, 1) & 0xffff) == GameCanvas.emptyCode || (GameCanvas.readShort(entry, 23) & 0xffff) == GameCanvas.emptyCode) && (entryItem = GameCanvas.readShort(entry, 3)) == MenuScreen.scrollY) {
                                if (GameCanvas.getRecentTagRank(entryItem) == 1) {
                                    MenuScreen.onCommand(1048598);
                                    break;
                                }
                                if (GameCanvas.getRecentTagRank(entryItem) == 2 && GameCanvas.getOwnerId(entryItem) != GameCanvas.emptyCode) {
                                    MenuScreen.inventoryOpen = true;
                                    MenuScreen.onCommand(1048583);
                                    break;
                                }
                            }
                        }
                    }
                }
                // This back key works only with a non-empty list; the empty-list branch handles
                // its own exit.
                if (MenuScreen.itemCount3 != 0 && GameCanvas.handleEvent(4096)) {
                    MenuScreen.onCommand(1037);
                    return;
                }
                return;
            default:
                return;
            case 1033:
                MenuScreen.pathCmWhat();
                // With no entries, the pick screen shows an overlay message. A released tap on the
                // button at buttonY refreshes and returns to the store menu.
                if (MenuScreen.itemCount3 == 0) {
                    GameCanvas.overlayShown = true;
                    MenuScreen.pathCmWhat();
                    MenuScreen.showMessage(451, -1, 1);
                    if (GameCanvas.isOkButtonHit(buttonY) && GameCanvas.pointerReleased) {
                        MenuScreen.menuOpen = true;
                        MenuScreen.onCommand(1037);
                        return;
                    }
                    return;
                }
                // Key mask 8448 picks the unit at the cursor only when updateScreen reports
                // nothing pending. Key mask 4096 goes back to 1037.
                boolean pending = MenuScreen.updateScreen(-1);
                if (GameCanvas.handleEvent(8448) && !pending) {
                    MenuScreen.scrollY = MenuScreen.eventQueue[cursorIndex];
                    MenuScreen.onCommand(1048582);
                    return;
                } else {
                    if (GameCanvas.handleEvent(4096)) {
                        MenuScreen.onCommand(1037);
                        return;
                    }
                    return;
                }
            case 1036:
                return;
            case 1037:
                // The store menu lists three text ids. Its touch grid takes its top from
                // panelWidths[2] and its spacing from optionRowSpacing.
                if (MenuScreen.toolMode != 0) {
                    Painter.invalidate(0, 169, 45, 68);
                }
                MenuScreen.handleKeyAction(95, true);
                int[] ids = {98, 100, 101};
                if (touchedIndex < 0) {
                    MenuScreen.selectedIndex = -1;
                }
                MenuScreen.drawOptionList(ids, 97, 67, 45, 3);
                MenuScreen.showHint(1123);
                MenuScreen.selectedIndex = GameCanvas.moveCursor(1, 16, MenuScreen.selectedIndex, 3, true);
                if ((touchedIndex = GameCanvas.pickListRow(77, MenuScreen.panelWidths[2] - 3 - (MenuScreen.optionRowSpacing - 16) / 2, 166, MenuScreen.optionRowSpacing / 2, MenuScreen.optionRowSpacing, 3)) >= 0 && MenuScreen.selectedIndex != touchedIndex) {
                    MenuScreen.selectedIndex = touchedIndex;
                }
                // Only a touch release runs an option here. Keys can only use mask 4096, which
                // issues 134 and leaves selectedIndex at 4.
                if (touchedIndex < 0 || !GameCanvas.pointerReleased) {
                    if (GameCanvas.handleEvent(4096)) {
                        MenuScreen.onCommand(134);
                        MenuScreen.selectedIndex = 4;
                        return;
                    }
                    return;
                }
                // Option 0 opens list 1031. Option 1 sets leftSoftkey 1 and opens 1033. Option 2
                // sets cacheEnabled and issues 1048579.
                switch (MenuScreen.selectedIndex) {
                    case 0:
                        MenuScreen.onCommand(1031);
                        return;
                    case 1:
                        MenuScreen.leftSoftkey = 1;
                        MenuScreen.onCommand(1033);
                        return;
                    case 2:
                        MenuScreen.cacheEnabled = true;
                        MenuScreen.onCommand(1048579);
                        return;
                    default:
                        return;
                }
        }
    }

    /**
     * Icons are laid out from x 296 leftward in 12-pixel steps, so a count of 3 draws at x 296,
     * 284 and 272.
     */
    static void drawStatusIcons(int count, int y) {
        for (int i = 0; i < count; i++) {
            GameCanvas.panels[2].drawFrame(graphics, 16, 296 + i * -12, y, 0);
        }
    }

    /**
     * The start x is 160 minus half of count*12. Example: 4 icons start at 136, and 3 start at 160
     * - 18 = 142, giving x 142, 154 and 166 on row 118.
     */
    static void drawCenteredIcons(int count) {
        int x;
        if (count % 2 == 0) {
            x = 160 - 12 * (count >> 1);
        } else {
            x = 160 - (12 * (count >> 1) + 6);
        }
        for (int i = 0; i < count; i++) {
            GameCanvas.panels[2].drawFrame(graphics, 16, x + 12 * i, 118, 0);
        }
    }
}
