/*
 * Draws a paged list of up to 11 entries per page from candidateUnits, with name, level, category,
 * quality and price columns, and turns key and touch input into row selection, paging, a confirm
 * dialog or an activation command. All state is static and shared: updateItemList moves
 * listCursor, pageNumber and selectedIndex and publishes the absolute index to
 * GameCanvas.selectedEntry, and the page values collected and layoutMode2 that drawScrollArrows
 * reads to decide which arrows to show. drawItems paints a separate 20-pixel-row list from either
 * candidateUnits or a GameCanvas list with a scroll offset. The arrow helpers draw sprites and
 * record touched arrows in GameCanvas.arrowHit. resetLayout and updateLayout place a side panel
 * from choice and layoutMode.
 */
import javax.microedition.lcdui.Graphics;

public final class MenuScreen extends GameCanvas {
    private static int[] boardCells;
    private static short[][] shortTable;
    private static byte[][] byteTable;
    public static int screenState;
    /**
     * Row within the current page; -1 means focus is on the header row, where activeMode picks one
     * of the five column labels.
     */
    static int selectedIndex;
    /**
     * Row selected before the last move, used to invalidate that row's area on the next call when
     * bit value 2 of dirtyFlags is set.
     */
    static int lastCursor;
    static int activeMode;
    public static boolean confirmOpen;
    public static boolean exitRequested;
    private static boolean touchIndex;
    private static boolean focusIndex;
    private static boolean contractsDirty;
    public static int choice;
    public static boolean enabled;
    private static int[] menuItemIds;
    private static long lastTick;
    /**
     * Bit value 2 asks updateItemList to repaint the previous row and list area on its next call;
     * updateItemList otherwise resets the flags to 8 every call.
     */
    public static byte dirtyFlags;
    public static boolean hasNextPage;
    /**
     * Page shown, 1-based once the list exceeds 11 entries; layoutMode2 holds the total page
     * count, and drawScrollArrows compares the two.
     */
    public static int collected;
    public static int layoutMode2;
    private static int xpos;
    private static int ypos;
    private static int prevPanelOffset;
    private static int prevPanelTarget;
    public static boolean confirmReleased;
    private static int panelSide;
    private static int layoutMode;
    private static int cursorIndex;
    private static int actionMode;
    /**
     * Entry ids for the list; a value of -1 ends the list early even if itemCount3 is larger.
     */
    static short[] candidateUnits;
    static int itemCount3;
    /**
     * Index of the first entry on the current page; paging only ever moves it to 0 or by whole
     * pages of 11.
     */
    private static int listCursor;
    private static int pageNumber;
    private static int currentItem;
    public static boolean redraw;
    static int[] unitIds2;
    private static byte[][] recipeTable;
    public static boolean buying;


    /**
     * Runs once per frame. It returns true when this frame's input was taken (exit already
     * requested, dialog open, or an entry activated) and false when nothing was acted on.
     */
    private static boolean updateItemList() {
        // Repaints the previous row and the whole panel once, then clears only bit value 2 (the -3
        // mask); for lastCursor 3 the row area starts at y 69 + 36 = 105.
        if ((dirtyFlags & 2) != 0) {
            Painter.invalidate(12, 69 + 12 * lastCursor, 106, 41);
            Painter.invalidate(5, 29, 310, 212);
            dirtyFlags = (byte) (dirtyFlags & -3);
        }
        // The left column is invalidated on every call, and the flags are overwritten with 8, so
        // bits other than 8 never last past this point.
        Painter.invalidate(12, 24, 106, 240);
        dirtyFlags = (byte) 8;
        handleKeyAction(1, false);
        GameCanvas.drawBox(5, 29, 212, 2);
        // A header label uses style 1 only while no row is selected and activeMode points at that
        // column.
        GameCanvas.drawString(GameCanvas.screenGraphics, GameCanvas.getText(10), 46, 58, 2, selectedIndex == -1 && activeMode == 0 ? 1 : 0);
        GameCanvas.drawString(GameCanvas.screenGraphics, GameCanvas.getText(383), 130, 58, 2, selectedIndex == -1 && activeMode == 1 ? 1 : 0);
        GameCanvas.drawString(GameCanvas.screenGraphics, GameCanvas.getText(386), 173, 58, 2, selectedIndex == -1 && activeMode == 2 ? 1 : 0);
        GameCanvas.drawString(GameCanvas.screenGraphics, GameCanvas.getText(897), 214, 58, 2, selectedIndex == -1 && activeMode == 3 ? 1 : 0);
        GameCanvas.drawString(GameCanvas.screenGraphics, GameCanvas.getText(876), 313, 58, 4, selectedIndex == -1 && activeMode == 4 ? 1 : 0);
        int ruyKy;
        // Page count is itemCount3 / 11 rounded up: 23 entries give 2 + 1 = 3 pages, 22 give
        // exactly 2.
        layoutMode2 = (itemCount3 % 11 == 0 ? itemCount3 / 11 : (itemCount3 / 11) + 1);
        collected = pageNumber;
        // On the last page index, soLuong is the rows left: with 25 entries and listCursor 22 it
        // is (25 - 22) % 11 = 3; on any other page it is 11.
        int soLuong = pageNumber == itemCount3 / 11 ? (itemCount3 - listCursor) % 11 : 11;
        if (itemCount3 > 11) {
            hasNextPage = true;
            layoutMode2 = (itemCount3 % 11 == 0 ? itemCount3 / 11 : (itemCount3 / 11) + 1);
            collected = pageNumber + 1;
        }
        int cao = 12;
        // Row i sits at y 71 + 12 * i; the loop stops after 11 rows, at the end of the list or at
        // a -1 entry.
        for (int i = 0; i < (itemCount3 > 11 ? 11 : itemCount3) && i + listCursor < itemCount3; i++) {
            short temp;
            if ((temp = candidateUnits[i + listCursor]) == -1) {
                break;
            }
            // Touching a row selects it directly and records it as the touched option.
            if (GameCanvas.isTouched(7, (71 + (cao * i)) - 3, 306, 12)) {
                GameCanvas.touchedIndex = i;
                selectedIndex = i;
            }
            Graphics graphics = GameCanvas.screenGraphics;
            String tenkhuvuc2 = GameCanvas.entryName(temp);
            // Names of 8 or more characters are cut to 8 unless the row is selected; a selected
            // long name scrolls in a 101-pixel marquee instead.
            if (tenkhuvuc2.length() >= 8 && selectedIndex != i) {
                tenkhuvuc2 = tenkhuvuc2.substring(0, 8);
            }
            if (tenkhuvuc2.length() < 8 || selectedIndex != i) {
                GameCanvas.drawString(graphics, tenkhuvuc2, 12, 71 + (i * cao), 1, selectedIndex == i ? 1 : 0);
            } else {
                GameCanvas.drawMarquee(graphics, tenkhuvuc2, 12, 69 + (cao * i), 101, 8, 1, 2);
            }
            int capDo = GameCanvas.levelOf(temp);
            GameCanvas.drawString(GameCanvas.screenGraphics, "" + capDo, 130, 71 + (i * cao), 2, 0);
            String tenTheLoai = categoryName(GameCanvas.typeOf(temp));
            GameCanvas.drawString(GameCanvas.screenGraphics, tenTheLoai, 173, 71 + (i * cao), 2, 0);
            int j;
            // Quality picks the text style: above 89 gives 2, 70 to 89 gives 0, 69 or less gives
            // 1; so 95 draws with 2, 75 with 0 and 60 with 1.
            int star_thien = ((j = qualityOf(temp)) > 89 ? 2 : j > 79 ? 0 : j > 69 ? 0 : 1);
            GameCanvas.drawString(GameCanvas.screenGraphics, "" + j, 214, 71 + (i * cao), 2, star_thien);
            // prices above 1000 are shown with a thousands separator
            GameCanvas.drawString(GameCanvas.screenGraphics, "" + ((ruyKy = GameCanvas.priceOf(temp)) > 1000
                    ? "" + (ruyKy / 1000) + "," + String.valueOf(ruyKy).substring(String.valueOf(ruyKy).length() - 3)
                    : "" + ruyKy), 273, 71 + (i * cao), 2, 0);
        }
        drawMessage(359);
        // Once exit is requested, every later call returns after drawing and before any input is
        // read.
        if (exitRequested) {
            return true;
        }
        boolean xulykhac = false;
        // The confirm dialog exists only outside screenState 72; it opens when the key tested with
        // 512 is down together with a tap.
        if (screenState != 72) {
            if (GameCanvas.isKeyDown(512) && wasTapped()) {
                confirmOpen = true;
            }
            if (confirmOpen) {
                showMessage(screenState == 1033 ? 392 : 393, -1, 2);
                // A touched option replaces choice only when it differs, so the highlight stays
                // put while the pointer is still on it.
                if (((GameCanvas.touchedIndex = GameCanvas.pickOption(193, 120, 14, 120, GameCanvas.optionLabels, 40)) >= 0) && GameCanvas.touchedIndex != choice) {
                    choice = GameCanvas.touchedIndex;
                }
                // Confirming with choice 0 acts on candidateUnits at GameCanvas.selectedEntry, the
                // absolute index set on an earlier frame; screenState 1033 routes through
                // onCommand, any other state uses the item. Any other choice just closes the
                // dialog.
                if (GameCanvas.isKeyDown(8448) || (GameCanvas.touchedIndex >= 0 && GameCanvas.pointerReleased)) {
                    if (choice == 0) {
                        currentItem = candidateUnits[GameCanvas.selectedEntry];
                        if (screenState == 1033) {
                            onCommand(1033);
                        } else {
                            GameCanvas.useItem(currentItem);
                        }
                    }
                    confirmOpen = false;
                }
                // While the dialog is open the method returns true here, so navigation and
                // activation below are skipped.
                xulykhac = true;
            }
        }
        if (xulykhac) {
            return true;
        }
        // Stamps lastTick, which holds off drawItems' marquee for five ticks, and asks for a
        // repaint of the previous row on the next call.
        if (GameCanvas.isKeyDown(85)) {
            lastTick = GameCanvas.tickCount;
            dirtyFlags = (byte) (dirtyFlags | 2);
        }
        // Up and down wrap within the visible page: with 4 rows, moving back from row 0 goes to
        // row 3, and moving on from row 3 goes to row 0. On a single page, soLuong is recomputed
        // as the smaller of itemCount3 and 11.
        if (GameCanvas.isKeyDown(1)) {
            if (layoutMode2 == 1) {
                boolean duslietom = itemCount3 < 11;
                soLuong = duslietom ? itemCount3 : 11;
            }
            lastCursor = selectedIndex;
            selectedIndex = (selectedIndex == 0 ? soLuong - 1 : selectedIndex - 1);

        } else if (GameCanvas.isKeyDown(16)) {
            if (layoutMode2 == 1) {
                boolean duslietom = itemCount3 < 11;
                soLuong = duslietom ? itemCount3 : 11;
            }
            lastCursor = selectedIndex;
            selectedIndex = (selectedIndex == soLuong - 1 ? 0 : selectedIndex + 1);
        }
        // Sprite frames 23 and 24 mark the top and bottom paging targets that the touch tests
        // below check.
        GameCanvas.sprites[2].drawFrame(GameCanvas.screenGraphics, 23, 160, 30, 0);
        GameCanvas.sprites[2].drawFrame(GameCanvas.screenGraphics, 24, 160, 205, 0);
        // Paging happens only with a row selected and more than 11 entries. Each page change
        // resets the row to 0 and recomputes pageNumber from listCursor.
        if (selectedIndex != -1) {
            if (itemCount3 > 11) {
                // This branch handles the key tested with 64 or a released touch on the bottom
                // target. From 0 it wraps to the start of the last page (25 entries give 25 - 3 =
                // 22, 22 entries give 22 - 11 = 11), a cursor of 1 to 10 snaps to 0, and anything
                // else steps back 11.
                if ((!GameCanvas.isKeyDown(4) && (!GameCanvas.isTouched(160, 21, 40, 40) || !GameCanvas.pointerReleased))) {
                    if (GameCanvas.isKeyDown(64) || (GameCanvas.isTouched(160, 197, 40, 40) && GameCanvas.pointerReleased)) {
                        dirtyFlags = (byte) (dirtyFlags | 8);
                        if (listCursor < 11 && listCursor > 0) {
                            listCursor = 0;
                        } else if (listCursor == 0) {
                            listCursor = (itemCount3 <= 11 ? 0 : (itemCount3 % 11 == 0 ? itemCount3 - 11 : itemCount3 - (itemCount3 % 11)));
                        } else {
                            listCursor = listCursor - 11;
                        }
                        selectedIndex = 0;
                    }
                } else {
                    // The key tested with 4 or a released touch on the top target moves forward a
                    // page and wraps to 0 when the next page would start at or past the end; with
                    // 25 entries listCursor goes 0, 11, 22, 0.
                    dirtyFlags = (byte) (dirtyFlags | 8);
                    if (listCursor > itemCount3 - 11) {
                        listCursor = 0;
                    } else if (listCursor + 11 >= itemCount3) {
                        listCursor = 0;
                    } else {
                        listCursor = listCursor + 11;
                    }
                    selectedIndex = 0;
                }
                pageNumber = listCursor / 11;
            }
            // Publishes the absolute index; listCursor 11 with row 2 gives 13, which is also what
            // the dialog above uses.
            cursorIndex = (GameCanvas.selectedEntry = listCursor + selectedIndex);
        }
        if (selectedIndex == -1) {
            // While the header row has focus, GameCanvas.cycleIndex updates activeMode instead of
            // moving a row.
            activeMode = GameCanvas.cycleIndex(64, 4, activeMode, 5, true);
        }
        // Returns false on this frame; the early exitRequested check makes every later call return
        // true.
        if (screenState != 72 && GameCanvas.isKeyDown(1024)) {
            exitRequested = true;
            return false;
        }
        // Nothing is activated if a released touch landed on an entry other than
        // GameCanvas.lastSelectedEntry, so the first tap only selects. Nothing is activated either
        // if neither the activation key (256 in state 1048586, 8448 otherwise) nor a released
        // touch is present.
        if ((GameCanvas.touchedIndex >= 0 && GameCanvas.selectedEntry != GameCanvas.lastSelectedEntry) && GameCanvas.pointerReleased
                || !GameCanvas.isKeyDown(screenState == 1048586 ? 256 : 8448)
                && (GameCanvas.touchedIndex < 0 || !GameCanvas.pointerReleased)) {
            return false;
        }
        // Activation needs a non-empty list outside state 72; it sets actionMode 2 and sends
        // command 1048582 for the entry under the cursor.
        if (screenState != 72 && itemCount3 != 0) {
            actionMode = 2;
            currentItem = (candidateUnits[listCursor + selectedIndex]);
            onCommand(1048582);
            return true;
        }
        return false;
    }

    /**
     * Delegates to handleKeyAction with 95 and true.
     */
    private static void openMenu() {
        int val = screenState;
        handleKeyAction(95, true);
    }

    /**
     * Clears the panel, draws a divider at x 136 and lays out count rows 20 pixels apart from y
     * 52. A startIndex of -1 takes rows from candidateUnits without scrolling; any other value
     * reads GameCanvas.entryAt(startIndex, i + scrollOffset).
     */
    private static void drawItems(Graphics graphics, int startIndex, int count) {
        GameCanvas.fillBox(2, 25, 316, 200, 0);
        graphics.setColor(4079167);
        Painter.drawLine(graphics, 136, 30, 136, 214);
        int cao = 20;
        int y = 52;

        for (int i = 0; i < count; i++) {
            int mx = 23;
            int my = y + (cao * i);
            int index = startIndex == -1 ? candidateUnits[i] : GameCanvas.entryAt(startIndex, (i + GameCanvas.scrollOffset));
            // Unless redraw is set, only the row whose absolute index equals selectedEntry is
            // drawn.
            if (redraw || GameCanvas.selectedEntry == GameCanvas.scrollOffset + i) {
                String picture = GameCanvas.nameOf(index, 1);
                int flag = 0;
                // For absolute rows 0 to 10 of a GameCanvas list, row 0 gets flag 1. Any other row
                // n uses the n-th j whose owned flag at regionIndex * 21 + zoneIndex * 4 + j is 1,
                // with flag 1 << recipeTable[j + 1][0]. For example, with owned flags at j 0 and
                // 3, row 2 stops at j 3 and reads recipeTable[4][0].
                if ((i + GameCanvas.scrollOffset) <= 10 && startIndex != -1) {
                    if (i + GameCanvas.scrollOffset == 0) {
                        flag = 1;
                    } else {
                        int dem = 0;

                        for (int j = 0; j < recipeTable.length; j++) {
                            if (GameCanvas.ownedFlags[(GameCanvas.regionIndex * 21) + (GameCanvas.zoneIndex << 2) + j] == 1 && ++dem == i + GameCanvas.scrollOffset) {
                                flag = 1 << recipeTable[j + 1][0];
                                break;
                            }
                        }
                    }
                } else {
                    // Other rows take the flag from rankMasks, indexed by the fifth byte of the
                    // entry's 5-byte unitData record, read as unsigned.
                    flag = GameCanvas.rankMasks[GameCanvas.unitData[(index * 5) + 4] & 0xFF];
                }
                String capDo = categoryName(flag);
                // Marked entries get either sprite frame 103 (owned-list source with stat 4 above
                // 0) or a filled box with an outline (entry found in the owned list and special).
                if (GameCanvas.findEntry(GameCanvas.ownedListId, index) != -1 && isSpecial(index) || (startIndex == GameCanvas.ownedListId && GameCanvas.statOf(index, 4) > 0)) {
                    System.out.println("BAOTRAN --------------------------");
                    if (startIndex == GameCanvas.ownedListId && GameCanvas.statOf(index, 4) > 0) {
                        GameCanvas.sprites[5].drawFrameTransformed(graphics, 103, mx - 12, 51 + (cao * i) - 6, 0, 0, 0);
                    } else {
                        int top = 51 + (cao * i) - 2;
                        GameCanvas.fillRect(mx - 11, top, 16, 10, 16711680);
                        GameCanvas.screenGraphics.setColor(16568840);
                        Painter.drawRect(GameCanvas.screenGraphics, mx - 12, top - 1, 17, 11);
                    }
                } else if (screenState == 513 || screenState == 257 || screenState == 8388615) {
                    if (GameCanvas.hitTest(0, my - 6, 35, 16, false)) {
                        Painter.invalidate(4, my - 7, 119, 18);
                        GameCanvas.sprites[1].drawFrameTransformed(graphics, 33, 5, my - 6, 0, 0, 0);
                        if (GameCanvas.pointerReleased) {
                            dirtyFlags = (byte) (dirtyFlags | 1);
                            dirtyFlags = (byte) (dirtyFlags | 2);
                        }
                    } else {
                        GameCanvas.sprites[1].drawFrameTransformed(graphics, 32, 5, my - 6, 0, 0, 0);
                    }
                    GameCanvas.drawString(graphics, GameCanvas.getText(1046), 18, my, 2, GameCanvas.markedEntry != -1 && GameCanvas.markedEntry == GameCanvas.scrollOffset + i ? 2 : 3);
                    GameCanvas.drawString(graphics, capDo, mx + 20, my, 2, GameCanvas.selectedEntry == GameCanvas.scrollOffset + i ? 1 : 0);
                } else {
                    int ayy = mx;
                    GameCanvas.drawString(graphics, capDo, ayy, my, 2, GameCanvas.selectedEntry == GameCanvas.scrollOffset + i ? 1 : 0);
                }
                // Unselected names are cut to 7 characters. A selected longer name scrolls in a
                // marquee only once more than 5 ticks have passed since lastTick; before that it
                // is cut to 7 as well.
                if (picture != null && picture.length() > 7
                        && GameCanvas.selectedEntry != GameCanvas.scrollOffset + i) {
                    picture = picture.substring(0, 7);
                }
                if (picture.length() > 7 && GameCanvas.tickCount - lastTick > 5L) {
                    drawSelectionBox(56, (52 + (cao * i)) - 4 - 3, 66, 21);
                    GameCanvas.drawMarquee(graphics, picture, 60, 52 + i * cao - 4, 60, 15,
                            (GameCanvas.markedEntry != -1) && (GameCanvas.markedEntry == GameCanvas.scrollOffset + i) ? 2 : 1, 2);
                } else {
                    if (picture.length() > 7) {
                        picture = picture.substring(0, 7);
                    }
                    // The marker sprite and label for a marked row are skipped when the row is an
                    // owned-list entry with stat 4 above 0.
                    if ((GameCanvas.markedEntry != -1) && (GameCanvas.markedEntry == GameCanvas.scrollOffset + i)) {
                        if (startIndex != GameCanvas.ownedListId || GameCanvas.statOf(index, 4) <= 0) {
                            GameCanvas.sprites[1].drawFrameTransformed(graphics, 33, mx - 18, my - 6, (0), 0, 0);
                            GameCanvas.drawString(graphics, GameCanvas.getText(1046), 18, my, 2, 2);
                        }
                        GameCanvas.drawString(graphics, picture, mx + 37, my, 1, 2);
                    }
                    int ayy = mx + 37;
                    if (GameCanvas.selectedEntry == GameCanvas.scrollOffset + i) {
                        drawSelectionBox(56, (52 + (cao * i)) - 4 - 3, 66, 21);
                    }
                    GameCanvas.drawString(graphics, picture, ayy, my, 1, GameCanvas.selectedEntry == GameCanvas.scrollOffset + i ? 1 : 0);
                    // Drawing the marked name again after the normal pass keeps style 2 on top of
                    // the selection style.
                    if ((GameCanvas.markedEntry != -1) && (GameCanvas.markedEntry == GameCanvas.scrollOffset + i)) {
                        GameCanvas.drawString(graphics, picture, ayy, my, 1, 2);
                    }
                }
            }
        }
    }

    /**
     * With vertical 1 it handles left and right arrows at x - offset and x + offset, setting
     * arrowHit 0 or 1 on release; otherwise it handles up and down arrows at y - offset and y +
     * offset, setting 2 or 3. The left or up target is tested first, so it wins when both match.
     */
    public static void drawScrollArrows(int x, int y, int offset, int vertical) {
        if (vertical == 1) {
            // Touch on the horizontal arrows is ignored in states 257, 513, 8388615, 1030, 4194304
            // and 262.
            if (((screenState != 262 || screenState != 8388618) && screenState != 257 && screenState != 513 && screenState != 8388615 && screenState != 1030 && screenState != 513 && screenState != 4194304 && screenState != 262)) {
                if (GameCanvas.isTouched(x - offset - 15, y - 15, 30, 60) && GameCanvas.pointerReleased) {
                    GameCanvas.arrowHit = 0;
                } else if (GameCanvas.isTouched(x + offset - 15, y - 15, 30, 60) && GameCanvas.pointerReleased) {
                    GameCanvas.arrowHit = 1;
                }
            }
            if ((screenState != 4100 && screenState != 8192)) {
                // In states 67108867 and 67108869 when not buying, the left arrow shows only past
                // page 1 and the right only before the last page, for example pages 1 of 3 show
                // only the right arrow.
                if ((screenState == 67108869 || screenState == 67108867) && !buying) {
                    if (screenState == 67108867 || screenState == 67108869) {
                        if (collected > 1) {
                            GameCanvas.sprites[2].drawFrame(GameCanvas.screenGraphics, 22, x - offset, y, 0);
                        }
                        if (collected < layoutMode2) {
                            GameCanvas.sprites[2].drawFrame(GameCanvas.screenGraphics, 21, x + offset, y, 0);
                        }
                    }
                    return;
                }
                GameCanvas.sprites[2].drawFrame(GameCanvas.screenGraphics, 21, x + offset, y, 0);
                GameCanvas.sprites[2].drawFrame(GameCanvas.screenGraphics, 22, x - offset, y, 0);
            } else {
                // States 4100 and 8192 hide the right arrow on the last page and the left arrow on
                // page 1.
                if (collected != layoutMode2) {
                    GameCanvas.sprites[2].drawFrame(GameCanvas.screenGraphics, 21, x + offset, y, 0);
                }
                if (collected != 1) {
                    GameCanvas.sprites[2].drawFrame(GameCanvas.screenGraphics, 22, x - offset, y, 0);
                }
            }
        } else {
            if (screenState == 2051) {
                // In grid state 2051, up is disabled at row 0, column 0 when selectedEntry is 0 or
                // 1, and down is disabled at row 11, column 5; the sprites below follow the same
                // rules.
                if ((GameCanvas.gridRow != 0 || GameCanvas.gridColumn != 0 || GameCanvas.selectedEntry != 0 && GameCanvas.selectedEntry != 1) && GameCanvas.isTouched((x - 15) - 10, ((y - offset) - 15) - 10, 40, 40) && GameCanvas.pointerReleased) {
                    GameCanvas.arrowHit = 2;
                }
                if (((GameCanvas.gridRow != 11 || GameCanvas.gridColumn != 5)) && GameCanvas.isTouched((x - 15) - 10, ((y + offset) - 10), 40, 40) && GameCanvas.pointerReleased) {
                    GameCanvas.arrowHit = 3;
                }
            } else if (screenState != 1048580 && screenState != 1030 && screenState != 36 || screenState == 1048580) {
                if (GameCanvas.isTouched(x - 15, y - offset - 15, 50, 30) && GameCanvas.pointerReleased) {
                    GameCanvas.arrowHit = 2;
                } else if (GameCanvas.isTouched(x - 15, y + offset, 50, 30) && GameCanvas.pointerReleased) {
                    GameCanvas.arrowHit = 3;
                }
            }
            if (screenState == 2051) {
                if (GameCanvas.gridRow != 0 || GameCanvas.gridColumn != 0 || GameCanvas.selectedEntry != 0 && GameCanvas.selectedEntry != 1) {
                    GameCanvas.sprites[2].drawFrame(GameCanvas.screenGraphics, 23, x, y - offset - 3, 0);
                }
                if ((GameCanvas.gridRow != 11 || GameCanvas.gridColumn != 5)) {
                    GameCanvas.sprites[2].drawFrame(GameCanvas.screenGraphics, 24, x, y + offset + 4, 0);
                }
            } else {
                GameCanvas.sprites[2].drawFrame(GameCanvas.screenGraphics, 24, x, y + offset + 4, 0);
                GameCanvas.sprites[2].drawFrame(GameCanvas.screenGraphics, 23, x, y - offset - 3, 0);
            }
        }
    }

    // srow: bit 2 shows the left/up arrow, bit 1 the right/down arrow
    private static void drawSideArrows(int x, int y, int offset, int vertical, int srow) {
        // Unlike drawScrollArrows, a touch sets arrowHit without waiting for release, using
        // 30-by-30 boxes whose top-left corner is the arrow position.
        if (vertical == 1) {
            if (GameCanvas.isTouched(x - offset, y - 0, 30, 30)) {
                GameCanvas.arrowHit = 0;
            } else if (GameCanvas.isTouched(x + offset, y - 0, 30, 30)) {
                GameCanvas.arrowHit = 1;
            }
            if ((srow & 2) != 0) {
                GameCanvas.sprites[2].drawFrame(GameCanvas.screenGraphics, 22, x - offset, y, 0);
            }
            if ((srow & 1) != 0) {
                GameCanvas.sprites[2].drawFrame(GameCanvas.screenGraphics, 21, x + offset, y, 0);
            }
        } else {
            if (GameCanvas.isTouched(x - 0, y - offset, 30, 30)) {
                GameCanvas.arrowHit = 2;
            } else if (GameCanvas.isTouched(x - 0, y + offset, 30, 30)) {
                GameCanvas.arrowHit = 3;
            }
            if ((srow & 2) != 0) {
                GameCanvas.sprites[2].drawFrame(GameCanvas.screenGraphics, 23, x, y - offset, 0);
            }
            if ((srow & 1) != 0) {
                GameCanvas.sprites[2].drawFrame(GameCanvas.screenGraphics, 24, x, y + offset + 1, 0);
            }
        }
    }

    /**
     * Puts the panel and its previous position at (258, 165), the same x that updateLayout gives
     * choice 1 in layout mode 4 or any non-zero choice outside modes 3 and 4.
     */
    public static void resetLayout() {
        xpos = 258;
        ypos = 165;
        prevPanelOffset = 258;
        prevPanelTarget = 165;
        choice = 1;
        panelSide = 1;
        confirmReleased = false;
    }

    /**
     * Modes 3 and 4 map choices 0, 1 and 2 to x 86, 160, 233 or 50, 258, 130; mode 4's order is
     * not left to right, since choice 1 is the rightmost. Other modes use 92 for choice 0 and 258
     * otherwise. A choice outside 0 to 2 in modes 3 and 4 leaves xpos unchanged, and panelSide
     * always copies choice.
     */
    public static void updateLayout() {
        if (layoutMode == 3 || layoutMode == 4) {
            switch (choice) {
                case 0:
                    xpos = layoutMode == 3 ? 86 : 50;
                    break;
                case 1:
                    xpos = layoutMode == 3 ? 160 : 258;
                    break;
                case 2:
                    xpos = layoutMode == 3 ? 233 : 130;
                    break;
            }
        } else {
            boolean left = choice == 0;
            xpos = left ? 92 : 258;
        }
        confirmReleased = false;
        panelSide = choice;
    }
}
