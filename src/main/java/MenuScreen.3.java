/**
 * Draws the bottom soft-key buttons and a vertical option list, both driven by static screen state
 * held on this class (currentScreenId, selection indices, modal flags). drawActionButtons reads a
 * flag byte for a cell from droneStates and masks it with pendingAction. For each bit that
 * survives, it calls Sprite.setArea and picks one of two sprite frames depending on hitTest.
 * drawOptionList lays labels out in one or two columns and calls Sprite.setArea only for rows
 * whose highlight changed. It then stores the selection in activeRow so the next call can compare
 * against it.
 */
public final class MenuScreen extends GameCanvas {
    private static int[] savedValues;
    private static short[][] shortTable;
    /**
     * Indexed [x][y] by drawActionButtons; bit 0x1 enables the left button and bit 0x2 the right
     * one.
     */
    private static byte[][] droneStates;
    public static int currentScreenId;
    static int currentSelection;
    /**
     * Selection seen on the previous drawOptionList call; it differs from currentSelection only
     * when the highlight moved.
     */
    static int activeRow;
    public static boolean busy;
    public static boolean confirmOpen;
    public static boolean backRequested;
    public static boolean awaitingPurchase;
    private static boolean dateShown;
    public static boolean exitRequested;
    private static boolean touchIndex;
    private static short[] shortList;
    public static boolean shopOpen;
    private static int firstSavedValue;
    /**
     * ANDed with the cell flags, so -1 passes every bit. For example, flags 3 with pendingAction
     * -1 draws both buttons, while pendingAction 1 draws only the left.
     */
    private static int pendingAction;
    public static boolean compactMode;

    private static void drawActionButtons(int x, int y) {
        try {
            // Returning here, or at any later return, skips the reset at the end, so pendingAction
            // keeps its mask for the next call.
            if ((currentScreenId == 133 || currentScreenId == 134) && dateShown) {
                return;
            }
            // A null table or an out-of-range x or y throws here. The empty catch swallows it,
            // nothing is drawn, and pendingAction is still reset.
            byte flags = droneStates[x][y];
            if (currentScreenId == 8388608) {
                flags = 0;
            }
            // Fixed cells override the table entry, and later assignments win, so cell (15,4) ends
            // with both bits set.
            if (x == 15 && y == 4) {
                flags = 1;
            }
            if (x == 15 && y == 4) {
                flags = 3;
            }
            if (x == 15 && y == 6) {
                flags = 1;
            }
            if (x == 21 && y == 5) {
                flags = 1;
            }
            // && binds tighter than ||, so confirmOpen hides the buttons only outside screens
            // 67108869 and 67108867. busy, backRequested, awaitingPurchase, shopOpen and
            // exitRequested hide them on every screen.
            if (busy || confirmOpen && currentScreenId != 67108869 && currentScreenId != 67108867 || backRequested || awaitingPurchase || shopOpen || exitRequested) {
                return;
            }
            // bit 1: left button
            if ((flags & pendingAction & 0x1) != 0) {
                // The left button covers x 0–60 and y 218–248; frame 67 is drawn when hitTest
                // reports a hit and frame 5 otherwise, both at (0,225).
                Sprite.setArea(0, 218, 60, 30);
                if (hitTest(0, 218, 60, 30, false)) {
                    sprites[5].draw(gfx, 67, 0, 225, 0, 0, 0);
                } else {
                    if (currentScreenId == 513 && compactMode) {
                        drawMessage(1108);
                    }
                    sprites[5].draw(gfx, 5, 0, 225, 0, 0, 0);
                }
            }
            // bit 2: right button
            if ((flags & pendingAction & 0x2) != 0 && sprites[5] != null) {
                // Under the right bit, screen 134 draws a pair of buttons, one on the right and
                // one on the left, each with its own frame pair.
                if (currentScreenId == 134) {
                    Sprite.setArea(260, 218, 90, 30);
                    if (hitTest(260, 218, 60, 30, false)) {
                        sprites[5].draw(gfx, 81, 266, 225, 0, 0, 0);
                    } else {
                        sprites[5].draw(gfx, 34, 264, 225, 0, 0, 0);
                    }
                    Sprite.setArea(0, 218, 60, 30);
                    if (MenuScreen.hitTest(0, 218, 60, 30, false)) {
                        sprites[5].draw(gfx, 82, 0, 225, 0, 0, 0);
                    } else {
                        sprites[5].draw(gfx, 35, 0, 225, 0, 0, 0);
                    }
                } else {
                    if ((currentScreenId == 513 || (currentScreenId == 257)) && !compactMode) {
                        Sprite.setArea(260, 218, 120, 30);
                        if (MenuScreen.hitTest(260, 218, 120, 30, false)) {
                            sprites[5].draw(gfx, 78, 266, 225, 0, 0, 0);
                        } else {
                            sprites[5].draw(gfx, 53, 266, 225, 0, 0, 0);
                        }
                        MenuScreen.drawText(gfx, MenuScreen.text(1075), 315, 229, 4, 3);
                    } else {
                        if (currentScreenId == 1048580) {
                            // No button is drawn while levelTransition is -1 or already equals
                            // currentLevel.
                            if (MenuScreen.levelTransition == -1 || (MenuScreen.levelTransition == MenuScreen.currentLevel)) {
                                return;
                            }
                            Sprite.setArea(260, 218, 60, 30);
                            if (MenuScreen.hitTest(260, 218, 60, 30, false)) {
                                sprites[5].draw(gfx, 78, 266, 225, 0, 0, 0);
                            } else {
                                sprites[5].draw(gfx, 53, 266, 225, 0, 0, 0);
                            }
                            MenuScreen.drawText(gfx, MenuScreen.text(154), 281, 229, 1, 3);
                        } else {
                            if (currentScreenId == 256) {
                                Sprite.setArea(260, 178, 60, 70);
                                if (MenuScreen.hitTest(260, 218, 60, 30, false)) {
                                    sprites[5].draw(gfx, 69, 266, 225, 0, 0, 0);
                                } else {
                                    sprites[5].draw(gfx, 7, 266, 225, 0, 0, 0);
                                }
                                // Frame 31 from sprites[1] is drawn over the button after
                                // whichever frame was chosen.
                                sprites[1].draw(gfx, 31, 266, 225, 0, 0, 0);
                            } else if (((currentScreenId == 513 && touchIndex) || (currentScreenId != 513 && currentScreenId != 1037 && currentScreenId != 1031 && currentScreenId != 2055 && currentScreenId != 512 && currentScreenId != 8192)) && ((currentScreenId != 4194306) || (GameCanvas.inputFlags != 0))) {
                                Sprite.setArea(260, 218, 60, 30);
                                if (MenuScreen.hitTest(260, 218, 60, 30, false)) {
                                    sprites[5].draw(gfx, 69, 266, 225, 0, 0, 0);
                                } else {
                                    sprites[5].draw(gfx, 7, 266, 225, 0, 0, 0);
                                }
                            }
                            if (currentScreenId == 256) {
                                MenuScreen.drawStage();
                            }
                        }
                    }
                }
            }
        } catch (Exception e) {
        }
        pendingAction = -1;
    }

    /**
     * Rows with index ≥ firstBlueRow move to a second column at anchorX + 160 and restart from
     * startY. With startY 40, rowSpacing 30 and firstBlueRow 3, row 4 sits at y 70 in the right
     * column and row 1 at y 70 in the left.
     */
    private static void drawOptionList(int[] labels, int anchorX, int startY, int rowSpacing, int firstBlueRow) {
        int optionCount = labels.length;
        for (int i = 0; i < optionCount; i++) {
            // Only the row that lost the highlight and the row that gained it get an area set, so
            // an unchanged selection sets no area. Each area starts 5 pixels above the row and is
            // 305×41.
            if (currentSelection != activeRow && (i == activeRow || i == currentSelection)) {
                if (i > firstBlueRow - 1) {
                    Sprite.setArea(150, (startY + rowSpacing * (i - firstBlueRow)) - 5, 305, 41);
                } else {
                    Sprite.setArea(anchorX - 30, (startY + rowSpacing * i) - 5, 305, 41);
                }
            }
            if (i > firstBlueRow - 1) {
                // On screen 512 the selected row gets background frame 59 and an icon chosen by
                // matching its text against strings 478, 479 or 483. Its label is then drawn 65
                // pixels to the right; other rows go through drawHighlightedLabel with the
                // selected flag.
                if (currentScreenId == 512 && currentSelection == i) {
                    Sprite.setArea(anchorX + 160, ((startY + rowSpacing * (i - firstBlueRow)) + 5), 70, 15);
                    sprites[5].draw(gfx, 59, anchorX + 160, ((startY + rowSpacing * (i - firstBlueRow)) - 5), 0, 0, 0);
                    if (text(labels[i]).equals(MenuScreen.text(478))) {
                        sprites[9].draw(gfx, 20, anchorX + 160, (((startY + rowSpacing * (i - firstBlueRow)) + 5) + 3), 0, 0, 0);
                    }
                    if (text(labels[i]).equals(MenuScreen.text(479))) {
                        sprites[9].draw(gfx, 21, anchorX + 160, (((startY + rowSpacing * (i - firstBlueRow)) + 5) + 3), 0, 0, 0);
                    }
                    if (text(labels[i]).equals(MenuScreen.text(483))) {
                        sprites[9].draw(gfx, 23, anchorX + 160, ((startY + rowSpacing * (i - firstBlueRow)) + 5 - 7), 0, 0, 0);
                    }
                    drawText(gfx, text(labels[i]), anchorX + 160 + 65, (startY + rowSpacing * (i - firstBlueRow)) + 5, 2, 1);
                } else {
                    drawHighlightedLabel(text(labels[i]), anchorX + 160, startY + rowSpacing * (i - firstBlueRow), currentSelection == i);
                }
            } else if (currentScreenId == 512 && currentSelection == i) {
                Sprite.setArea(anchorX, (startY + rowSpacing * i) + 3, 70, 16);
                sprites[5].draw(gfx, 59, anchorX, (startY + rowSpacing * i) - 5, 0, 0, 0);
                if (text(labels[i]).equals(MenuScreen.text(478))) {
                    sprites[9].draw(gfx, 20, anchorX, ((startY + rowSpacing * i) - 5 + 3), 0, 0, 0);
                }
                if (text(labels[i]).equals(MenuScreen.text(479))) {
                    sprites[9].draw(gfx, 21, anchorX, ((startY + rowSpacing * i) - 5 + 3), 0, 0, 0);
                }
                if (text(labels[i]).equals(MenuScreen.text(483))) {
                    sprites[9].draw(gfx, 23, anchorX, (startY + rowSpacing * i) - 5, 0, 0, 0);
                }
                drawText(gfx, text(labels[i]), anchorX + 65, (startY + rowSpacing * i) + 5, 2, 1);
            } else {
                drawHighlightedLabel(text(labels[i]), anchorX, startY + rowSpacing * i, currentSelection == i);
            }
        }
        // Recording the selection here lets the next call detect which rows changed.
        activeRow = currentSelection;
        // savedValues must be non-null and non-empty, or this line throws after the list has
        // already been drawn.
        firstSavedValue = savedValues[0];
    }

}
