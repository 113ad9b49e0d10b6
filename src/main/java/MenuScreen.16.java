/**
 * Runs one frame of a tabbed item menu. Across the top is a strip that shows four of 13 tabs,
 * below it is a grid of two rows by four slots, and beside them is a detail panel for the focused
 * item. The single method reads touch and key input, moves the shared cursor and marks only the
 * changed screen rectangles dirty. It reloads the chosen group's items into the caller's array,
 * then draws. blinkCounter2 works as a mode: even values drive the tab strip and odd values drive
 * the slot grid. lastCursor2, canExit and buttonHeld carry redraw state from one call to the next,
 * so the method is meant to run once per frame.
 */
public final class MenuScreen extends GameCanvas {
    private static short[][] shortTable;
    /**
     * Selects the layout and help text. States 51 and 53 show the cost comparison view, 36 commits
     * each group choice at once, 132 reads altEntryIds, and 1048579, 131 and 132 pick other help
     * messages.
     */
    public static int screenState;
    private static int pageIndex;
    public static boolean busy;
    public static boolean confirmOpen;
    public static boolean backRequested;
    public static boolean enabled;
    private static int[] itemCosts;
    /**
     * Set whenever something visible changed this frame. The detail panel and grid are drawn only
     * while it is true, and it is cleared at the end of every call.
     */
    public static boolean canExit;
    private static int pageIndex3;
    private static int itemCount2;
    /**
     * Index into the items array whose details the panel shows; it follows the cursor only in grid
     * mode.
     */
    private static int focusIndex3;
    /**
     * Input mode: 0 means tab navigation, 1 means grid navigation, 2 is set on leaving the grid
     * and 3 on entering it by touch or key 8448.
     */
    private static int blinkCounter2;
    /**
     * Tab scroll position saved while the grid is active, restored each grid-mode frame.
     */
    private static int savedScroll2;
    /**
     * Tab cursor saved while the cursor is used for grid slots.
     */
    private static int savedCursor;
    /**
     * One-shot flag that forces a group reload, and in states 51/53 a cost recount, on the next
     * pass.
     */
    private static boolean editing;
    /**
     * Index of the leftmost of the four visible tabs.
     */
    private static int animStart;
    /**
     * Index of the first visible grid row; the grid shows rows rowOffset and rowOffset + 1.
     */
    private static int rowOffset;
    /**
     * Cursor value at the last dirty-marking pass; a mismatch means the highlight moved.
     */
    private static int lastCursor2;
    private static int animOffset;
    /**
     * While nonzero, input is ignored and the cursor, lock marks and help message are not drawn.
     */
    public static int pendingRedraws;
    private static int pendingAction;
    /**
     * True when an arrow button was drawn pressed, so the next frame erases that highlight.
     */
    private static boolean buttonHeld;

    private static void updateItemMenu(short[] items) {
        int newRating;
        // In tab mode the grid always starts from its first page.
        if (blinkCounter2 % 2 == 0) {
            pageIndex3 = 0;
        }
        if (cursor != lastCursor2) {
            canExit = true;
            if (screenState == 132) {
                DrawUtil.markDirty(8, 36, 320, 14);
            }
            if (blinkCounter2 % 2 == 0) {
                // Scroll the tab strip so the cursor becomes the rightmost visible tab. For
                // example, with animStart 0 and cursor 4 the result is animStart 1, which shows
                // tabs 1 to 4.
                if (cursor >= animStart + 4) {
                    animStart = cursor - 4 + 1;
                    DrawUtil.markDirty(55, 35, 214, 40);
                } else if (cursor < animStart) {
                    animStart = cursor;
                    DrawUtil.markDirty(55, 35, 214, 40);
                } else if (cursor == 0) {
                    animStart = 0;
                    DrawUtil.markDirty(55, 35, 214, 40);
                } else {
                    // When no scrolling is needed, only the old and new tab cells are redrawn.
                    // Each tab is 53 pixels wide starting at x 58, with a 3 pixel margin.
                    DrawUtil.markDirty(58 + (cursor - animStart) % 4 * 53 - 3, 35, 55, 40);
                    DrawUtil.markDirty(58 + (lastCursor2 - animStart) % 4 * 53 - 3, 35, 55, 40);
                }
                DrawUtil.markDirty(3, 118, 144, 108);
                rowOffset = 0;
            } else {
                // Same scrolling rule for the two visible grid rows. Cursor 9 is in row 2, so with
                // rowOffset 0 the test 2 >= 2 holds and rowOffset becomes 1.
                if (cursor / 4 >= rowOffset + 2) {
                    rowOffset = cursor / 4 - 2 + 1;
                    DrawUtil.markDirty(3, 118, 144, 108);
                } else if (cursor / 4 < rowOffset) {
                    rowOffset = cursor / 4;
                    DrawUtil.markDirty(3, 118, 144, 108);
                } else if (cursor == 0) {
                    rowOffset = 0;
                    DrawUtil.markDirty(3, 118, 144, 108);
                } else {
                    DrawUtil.markDirty(5 + cursor % 4 * 36 - 2, 120 + (cursor / 4 - (pageIndex3 << 1)) * 33 - 2, 24, 17);
                    DrawUtil.markDirty(5 + lastCursor2 % 4 * 36 - 2, 120 + (lastCursor2 / 4 - (pageIndex3 << 1)) * 33 - 2, 24, 17);
                }
            }
            DrawUtil.markDirty(180, 101, 136, 106);
            lastCursor2 = cursor;
        }
        // Flags pendingAction when, in grid mode with the group unchanged, the entry under the
        // cursor matches activeEntry.
        if ((screenState != 132 && activeEntry == entryIds[cursor] || screenState == 132 && activeEntry == altEntryIds[cursor]) && blinkCounter2 == 1 && selectedGroup == currentGroup) {
            pendingAction = 1;
        }
        int tabHit = -1;
        int slotHit = -1;
        boolean tabChanged = false;
        // Input is read only when no redraws are pending and no busy, confirm or back state is
        // active.
        if (pendingRedraws == 0 && !busy && !confirmOpen && !backRequested) {
            for (int tab = 0; tab < 4; tab++) {
                if (isTouched(58 + tab * 53, 35, 53, 33, false)) {
                    tabHit = tab;
                    DrawUtil.markDirty(0, 0, 320, 214);
                    canExit = true;
                }
            }
            if (tabHit >= 0) {
                tabHit += animStart;
            }
            // Touching a tab while in the grid leaves it: mode 2, editing forces a reload, and the
            // saved tab cursor comes back.
            if (tabHit >= 0 && blinkCounter2 == 1) {
                blinkCounter2 = 2;
                editing = true;
                focusIndex3 = 0;
                cursor = savedCursor;
            }
            int[] curItems = groupSizes;
            int selectedIndex = selectedGroup != -1 ? selectedGroup : currentGroup;
            for (int row = 0; row < 2; row++) {
                for (int col = 0; col < 4; col++) {
                    // Slot boxes are 36 by 33 from x -3, y 110, and slotHit = row * 4 + col. With
                    // rowOffset 1, touching row 0, column 2 gives 2 + 4 = 6.
                    if (isTouched(-3 + col * 36, 110 + row * 33, 36, 33, false)) {
                        slotHit = (row << 2) + col;
                    }
                }
            }
            if (slotHit >= 0) {
                slotHit += rowOffset << 2;
            }
            // Touching a slot from tab mode enters mode 3 and saves the tab cursor and scroll so
            // they can be restored.
            if (slotHit >= 0 && blinkCounter2 == 0) {
                blinkCounter2 = 3;
                savedCursor = cursor;
                cursor = 0;
                savedScroll2 = animStart;
            }
            // In tab mode the cursor follows a touched tab; in any other mode it follows a touched
            // slot.
            if (blinkCounter2 == 0) {
                if (tabHit >= 0 && cursor != tabHit) {
                    cursor = tabHit;
                    tabChanged = true;
                }
            } else if (slotHit >= 0 && cursor != slotHit) {
                cursor = slotHit;
            }
            // keys 4 and 64 step through the tabs, keys 1 and 16 page through the slots
            if (isKeyPressed(4) || isTouched(280, 44, 30, 30, false) && pointerReleased) {
                DrawUtil.markDirty(0, 0, 320, 214);
                canExit = true;
                if (blinkCounter2 == 1) {
                    blinkCounter2 = 0;
                    editing = true;
                    focusIndex3 = 0;
                    cursor = savedCursor;
                }
                // Tabs wrap from 12 to 0 here and from 0 to 12 below.
                if (blinkCounter2 == 0) {
                    cursor++;
                    tabChanged = true;
                    if (cursor >= 13) {
                        cursor = 0;
                    }
                }
            } else if (isKeyPressed(64) || isTouched(5, 44, 30, 30, false) && pointerReleased) {
                DrawUtil.markDirty(0, 0, 320, 214);
                canExit = true;
                if (blinkCounter2 == 1) {
                    blinkCounter2 = 0;
                    editing = true;
                    focusIndex3 = 0;
                    cursor = savedCursor;
                }
                if (blinkCounter2 == 0) {
                    cursor--;
                    tabChanged = true;
                    if (cursor < 0) {
                        cursor = 12;
                    }
                }
            } else if (isKeyPressed(1) || isPointerIn(52, 80, 40, 40) && pointerReleased) {
                if (blinkCounter2 != 0) {
                    // In the grid, page keys move one page of eight slots and put the cursor on
                    // that page's first slot. With 20 items the pages are 0 to 2, so paging up
                    // from 0 goes to 2.
                    itemCount2 = groupSizes[selectedGroup != -1 ? selectedGroup : currentGroup];
                    if (pageIndex3 > 0) {
                        pageIndex3--;
                    } else if (itemCount2 / 8 != 0) {
                        pageIndex3 = itemCount2 / 8;
                    } else {
                        pageIndex3 = itemCount2 / 8 - 1;
                    }
                    cursor = 8 * pageIndex3;
                    if (pageIndex3 != 0) {
                        rowOffset = (pageIndex3 << 1) + 1;
                    } else {
                        rowOffset = 0;
                    }
                }
                repeatDelay = 0;
                // From tab mode, either page key enters grid mode 1 at slot 0, saving the current
                // group as the tab to return to.
                if (blinkCounter2 == 0) {
                    DrawUtil.markDirty(58, 35, 424, 40);
                    blinkCounter2 = 1;
                    savedCursor = currentGroup;
                    cursor = 0;
                    savedScroll2 = animStart;
                }
            } else if (isKeyPressed(16) || isTouched(52, 186, 40, 40, false) && pointerReleased) {
                if (blinkCounter2 != 0) {
                    itemCount2 = groupSizes[selectedGroup != -1 ? selectedGroup : currentGroup];
                    if (pageIndex3 < itemCount2 / 8) {
                        pageIndex3++;
                    } else {
                        pageIndex3 = 0;
                    }
                    cursor = 8 * pageIndex3;
                    if (pageIndex3 != 0) {
                        rowOffset = (pageIndex3 << 1) + 1;
                    } else {
                        rowOffset = 0;
                    }
                }
                repeatDelay = 0;
                if (blinkCounter2 == 0) {
                    DrawUtil.markDirty(58, 35, 424, 40);
                    blinkCounter2 = 1;
                    savedCursor = currentGroup;
                    cursor = 0;
                    savedScroll2 = animStart;
                }
            } else if (isKeyPressed(8448)) {
                if (blinkCounter2 == 0) {
                    blinkCounter2 = 3;
                    savedCursor = cursor;
                    cursor = 0;
                    savedScroll2 = animStart;
                }
            } else if (isKeyPressed(4096) && blinkCounter2 == 1) {
                blinkCounter2 = 2;
                editing = true;
                focusIndex3 = 0;
                cursor = savedCursor;
            }
            // Keeps the grid cursor inside the group. With 6 items, cursor -1 becomes (-1 + 6) % 6
            // = 5 and cursor 6 becomes 0.
            if (blinkCounter2 == 1) {
                animStart = savedScroll2;
                cursor = (cursor + groupSizes[selectedGroup != -1 ? selectedGroup : currentGroup]) % groupSizes[selectedGroup != -1 ? selectedGroup : currentGroup];
            }
            // Both branches give selectedGroup equal to the cursor. Cursor 11 gives pageIndex 5
            // and group 1 + 10 = 11, and cursor 3 gives pageIndex -2 and group 3.
            if (editing || blinkCounter2 % 2 == 0 && (wasPointerTapped() || tabChanged)) {
                selectedGroup = -1;
                if (cursor >= 10) {
                    pageIndex = cursor / 2;
                    selectedGroup = cursor % 2 + (pageIndex << 1);
                } else {
                    pageIndex = cursor - 5;
                    selectedGroup = pageIndex + 5;
                }
                if (screenState == 36) {
                    currentGroup = selectedGroup;
                    selectGroup(currentGroup, true, true);
                }
                // Refills items with the selected group's entries; everything drawn below indexes
                // this array.
                loadGroupItems(items, selectedGroup, false);
            }
            // Clears editing at once, except in states 51/53, where the cost block below consumes
            // and clears it.
            if ((wasPointerTapped() || editing) && screenState != 51 && screenState != 53) {
                editing = false;
            }
        }
        // Odd modes are grid modes, so the detail panel tracks the slot under the cursor.
        if (blinkCounter2 % 2 == 1) {
            focusIndex3 = cursor;
        }
        drawMenuBackground();
        if (screenState == 51 || screenState == 53) {
            sprites[1].drawFrame(graphics, 4, 0, 0, 0, 0, 0);
        } else {
            drawPanel(107, 2, 20, 316, 192, 16777215);
        }
        // Draws the four visible tabs; tab n uses frame n + 54.
        for (int tab = animStart; tab < animStart + 4; tab++) {
            sprites[2].drawFrame(graphics, tab + 54, 58 + 8 + (tab - animStart) % 4 * 53, 35 + 2, 0, 0, 0);
        }
        int selectorIndex = selectedGroup;
        int[] countTable = groupSizes;
        // Erases last frame's pressed arrow highlights and title area before the buttons are
        // redrawn.
        if (buttonHeld) {
            DrawUtil.markDirty(5, 44, 35, 36);
            DrawUtil.markDirty(280, 44, 35, 36);
            DrawUtil.markDirty(30 + 60, 20, 140, 14);
            graphics.setColor(16777215);
            DrawUtil.fillRect(graphics, 30 + 61, 20 + 1, 138, 12);
            buttonHeld = false;
        }
        sprites[2].drawFrame(graphics, 51, 280, 44, 0, 0, 0);
        sprites[2].drawFrame(graphics, 50, 5, 44, 0, 0, 0);
        // A held arrow is drawn with its pressed frame, and buttonHeld makes sure the next frame
        // restores it.
        if (isTouched(5, 44, 30, 30, false)) {
            DrawUtil.markDirty(5, 44, 35, 36);
            sprites[2].drawFrame(graphics, 52, 5, 44, 0, 0, 0);
            buttonHeld = true;
        } else if (isTouched(280, 44, 30, 30, false)) {
            DrawUtil.markDirty(280, 44, 35, 36);
            sprites[2].drawFrame(graphics, 53, 280, 44, 0, 0, 0);
            buttonHeld = true;
        }
        drawText(graphics, groupNames[selectorIndex], 160, 23, 2, 2);
        // Ordinary states draw the rating panel only on a changed frame. States 51/53 take the
        // else branch only when canExit is set, so the cost view is also drawn only on changed
        // frames.
        if ((screenState != 51 && screenState != 53) || !canExit) {
            if (canExit) {
                drawPanel(74, 141, 86, 175, 122, 5329490);
                drawText(graphics, new StringBuffer().append(getText(487)).append(" ").toString(), 146, 105, 1, 3);
                drawText(graphics, itemName(items[focusIndex3]), 308, 105, 4, 1);
                int mapId = averageRating(items[focusIndex3]);
                if (screenState == 36) {
                    selectedRank = mapId;
                }
                String epText = rankText(mapId);
                drawText(graphics, new StringBuffer().append(getText(1071)).append(" ").toString(), 146, 131, 1, 3);
                drawText(graphics, new StringBuffer().append("").append(epText).toString(), 308, 131, 4, 1);
                drawText(graphics, new StringBuffer().append(getText(490)).append(" ").toString(), 146, 157, 1, 3);
                drawText(graphics, rateLabel(items[focusIndex3]), 308, 157, 4, 1);
                drawText(graphics, new StringBuffer().append(getText(815)).append(" ").toString(), 146, 185, 1, 3);
                // Ratings above 5 take two icon rows. A rating of 7 draws 5 icons at y 180 and 2
                // at y 193.
                if ((newRating = rateDeck(items[focusIndex3])) > 5) {
                    drawStatusIcons(5, 180);
                    drawStatusIcons(newRating - 5, 193);
                } else {
                    drawStatusIcons(newRating, 180);
                }
            }
        } else {
            // The total cost is recounted only on a tap or a forced reload, not every frame.
            if (wasPointerTapped() || editing) {
                short[] parts = new short[28];
                short item = items[focusIndex3];
                totalCost = 0;
                // Copies the item's parts into a 28-entry buffer and sums partCost over entries
                // that are not -1.
                for (int i = 0; i < partCount(item); i++) {
                    parts[i] = itemParts[item][i];
                    // entries with the high bit set are not counted
                    if (parts[i] != -1 && (parts[i] & 0x8000) == 0) {
                        totalCost += partCost(parts[i]);
                    }
                }
                editing = false;
            }
            drawText(graphics, new StringBuffer().append(getText(487)).append(" ").toString(), 17, 104, 1, 0);
            drawText(graphics, itemTitle(items[focusIndex3]), 309, 104, 4, 1);
            drawText(graphics, new StringBuffer().append(getText(431)).append(" ").toString(), 17, 130, 1, 0);
            drawText(graphics, new StringBuffer().append(getText(898)).append("{y").append(16).append("{ ").append(getText(899)).append("{y").append(30).append("{  ").toString(), 309, 130, 4, 0);
            drawText(graphics, new StringBuffer().append(getText(891)).append(" ").toString(), 17, 156, 1, 0);
            drawText(graphics, new StringBuffer().append(partCount(items[focusIndex3])).append("").toString(), 309, 156, 4, 1);
            drawText(graphics, new StringBuffer().append(getText(900)).append(" ").toString(), 17, 180, 1, 0);
            drawText(graphics, new StringBuffer().append(getText(455)).append(" ").toString(), 17, 232, 1, 0);
            drawText(graphics, new StringBuffer().append("  ").append(getText(456)).append(" ").toString(), 169, 232, 1, 0);
            // The comparison lines appear only when compareIndex is not negative. Titles longer
            // than 10 characters are wrapped instead of drawn on one line.
            if (compareIndex >= 0) {
                drawText(graphics, new StringBuffer().append(compareValue(compareIndex)).append("").toString(), 309, 206, 4, 1);
                String str = itemTitle(compareItem(compareIndex));
                if (str.length() > 10) {
                    drawWrappedText(graphics, str, 65, 232, 104, 7, 1, 0);
                } else {
                    drawText(graphics, str, 169, 232, 4, 1);
                }
                str = itemTitle(items[focusIndex3]);
                if (str.length() > 10) {
                    drawWrappedText(graphics, str, 203, 232, 104, 7, 1, 1);
                } else {
                    drawText(graphics, str, 309, 232, 4, 1);
                }
            }
        }
        countTable = groupSizes;
        sprites[2].drawTile(graphics, 23 + 1, 62, 106 + 30 + 60, 0);
        sprites[2].drawTile(graphics, 23, 62, 90, 0);
        DrawUtil.drawLine(graphics, 5, 76, 315, 76);
        graphics.setColor(4079167);
        if (canExit) {
            int slot = rowOffset << 2;
            // Draws the visible grid slots, from rowOffset * 4 up to (rowOffset + 2) * 4 and
            // capped by the group size. With rowOffset 1 and 10 items that is slots 4 to 9.
            while (slot < rowOffset + 2 << 2 && slot < groupSizes[selectorIndex]) {
                short item = items[slot];
                int row = slot / 4 - rowOffset;
                int col = slot % 4;
                drawItemIcon(graphics, item, 5 + col * 36, 120 + row * 33);
                drawText(graphics, itemLabel(item), 5 + col * 36, 120 + row * 33 + 16 + 1, 1, 0);
                if (pendingRedraws <= 0) {
                    drawLockMark(graphics, 5 + col * 36, 120 + row * 33);
                }
                slot++;
            }
        }
        DrawUtil.setClip(graphics, 0, 0, 320, 240);
        // lastCursor2 was updated during input, so this returns only when input moved the cursor
        // after that update. The highlight is then drawn on the next frame.
        if (cursor != lastCursor2) {
            return;
        }
        // The highlight color alternates between two colors on odd and even frames to make it
        // blink.
        graphics.setColor(frameCounter % 2 == 1 ? 16750899 : 16777215);
        int tabOffset;
        int row;
        int col;
        // In tab mode the highlighted tab is drawn with frame 77 plus the cursor, and its position
        // is kept in animOffset.
        if (blinkCounter2 % 2 == 0) {
            animOffset = (cursor - animStart) % 4;
            sprites[2].drawFrame(graphics, 77 + cursor, 58 + 8 + (cursor - animStart) % 4 * 53, 35 + 2, 0, 0, 0);
        } else {
            // In grid mode the tab remembered in animOffset stays highlighted while the slot
            // cursor is drawn over the grid.
            graphics.setColor(16777215);
            tabOffset = animOffset % 4;
            row = cursor / 4 - rowOffset;
            col = cursor % 4;
            DrawUtil.markDirty(0, 0, 320, 240);
            graphics.setColor(frameCounter % 2 == 1 ? 16750899 : 16777215);
            sprites[2].drawFrame(graphics, 77 + 1 + (tabOffset + animStart - 1), 58 + 8 + (tabOffset + animStart - animStart) % 4 * 53, 35 + 2, 0, 0, 0);
            if (pendingRedraws <= 0) {
                DrawUtil.drawCursor(graphics, 5 + col % 4 * 36, 120 + row * 33, 21, 14, true);
            }
        }
        // Each screen state shows its own help message, and state 51 also switches message by
        // mode.
        if (pendingRedraws <= 0) {
            if (screenState == 51) {
                if (blinkCounter2 == 0) {
                    drawMessage(924);
                } else {
                    drawMessage(926);
                }
            } else if (screenState == 53) {
                drawMessage(926);
            } else if (screenState == 1048579) {
                drawMessage(943);
            } else if (screenState == 131 || screenState == 132) {
                drawMessage(1088);
            } else {
                drawMessage(927);
            }
        }
        // Clearing this means the panel and grid are redrawn again only after the next change.
        canExit = false;
    }

}
