/**
 * Draws and drives menu screens on a 320x240 canvas: a message box with an optional two- or
 * three-choice panel or a single button, a save-slot browser that snapshots progress and can
 * restore it, a main screen with three actions and a cycling setting, and a text screen that can
 * remove a list entry. All state is held in static fields that persist between frames, and each
 * drawing or update method is meant to be called once per frame. A frame reads input from
 * GameCanvas, marks changed rectangles with Painter.invalidate, then draws. updateMenuState2
 * dispatches on screenState, hands the save screen to handleSaveMenu, and moves between screens
 * through onCommand. The save browser takes a byte snapshot of progress on entry, compares it
 * every frame against a fresh copy, and writes it back through loadData when the first choice of
 * its confirmation dialog is taken.
 */
public final class MenuScreen extends GameCanvas {

    private static int[] menuItemIds;
    private static short[][] shortTable;
    private static byte[][] byteTable;
    /**
     * Current screen code; updateMenuState2 switches on it, and drawMessageBox compares it against
     * fixed codes to pick title and label variants.
     */
    public static int screenState;
    static int previousScreen;
    static int selectedIndex;
    static int lastCursor;
    static int activeMode;
    /**
     * While true, handleSaveMenu shows only the two-button confirmation box and returns before
     * drawing the slot lists.
     */
    public static boolean busy;
    public static boolean confirmOpen;
    /**
     * Set every frame by handleSaveMenu to true when the live progress data differs from the
     * snapshot in savedData.
     */
    private static boolean touchIndex;
    /**
     * Index of the highlighted message-box button: 0 is left, 1 is right, and layouts 3 and 4 also
     * allow 2; the sliding panel moves toward it.
     */
    public static int choice;
    /**
     * Together with pendingLevelRef, supplies the two text ids that drawMessageBox joins when
     * asked for text id 9999.
     */
    private static int pendingLevelId;
    private static int pendingLevelRef;
    private static boolean altLayout;
    public static int phase2;
    private static int gameMode;
    private static short[] labelIds3;
    private static int[] choiceTitlesA;
    private static int blankCount;
    /**
     * Bit set of areas to repaint in the save browser: 1 right pane, 2 cursor rows, 4 list column,
     * 8 whole screen; handleSaveMenu clears bits 1, 2 and 4 after use and leaves 8 set.
     */
    public static byte dirtyFlags;
    /**
     * savedTextY, battleOver and savedScroll keep this box's own scroll position, scrolling flag
     * and scroll amount, swapped in and out of the GameCanvas globals around each text draw.
     */
    private static int savedTextY;
    private static boolean battleOver;
    private static int savedScroll;
    public static boolean inputConsumed;
    /**
     * When true, drawMessageBox repaints the whole screen and restarts its scrolling text state.
     */
    private static boolean firstFrame;
    /**
     * Current x of the sliding selection panel, moved each frame by drawMessageBox until it
     * reaches the target for choice.
     */
    private static int currentX;
    private static int currentY;
    private static int prevPanelOffset;
    private static int prevPanelTarget;
    /**
     * While true the panel is still sliding, and keys do not change choice.
     */
    public static boolean confirmReleased;
    /**
     * Choice at which the panel last came to rest; the slide step is the difference between choice
     * and this value.
     */
    private static int panelSide;

    private static short[] itemOffsets;
    private static short[] rowOffsets;
    private static short[] labelIds5;
    private static int layoutMode;
    public static boolean shopOpen;


    /**
     * lastTextId and currentText2 cache the resolved text so lookup and placeholder replacement
     * happen only when the requested id changes.
     */
    private static int lastTextId;
    private static String currentText2;

    /**
     * One-shot substitution: nameKey is the placeholder to replace and lastKey the id of its
     * replacement; both are cleared after one use.
     */
    private static String nameKey;
    private static int lastKey;
    private static int cursorIndex;
    /**
     * savedData holds the snapshot and compareData a scratch copy; both use the 116-byte layout
     * written by saveData.
     */
    private static byte[] savedData;
    private static byte[] compareData;
    private static boolean dataLoaded;
    /**
     * -1 shows the list of slot groups; any other value is the index of the group of three slots
     * being shown.
     */
    private static int pageIndex2;
    private static int subMenuMode;
    static short[] candidateUnits;
    static int itemCount3;
    private static int currentItem;
    private static int[] labelIds;
    private static String statusText3;
    private static int firstRowIndex;
    public static boolean compactMode;
    public static boolean coinMode;
    private static short[] itemInfo;
    private static byte[] buffer;


    /**
     * Resolves the text, slides the choice panel, draws the window, buttons, body text and title
     * bar, and steps choice from input when mode is 2. Mode 2 draws two buttons, 99 draws none, 97
     * and 98 use fixed text placements, and other modes draw one centred button.
     */
    public static void drawMessageBox(int textId, int offsetY, int lineHint, int mode) {
        if (textId == -1) {
            return;
        }

        // Resolving only on a change keeps the one-shot name substitution below from being lost on
        // later frames.
        if (textId != MenuScreen.lastTextId) {
            switch (textId) {
                case 10000: {
                    MenuScreen.currentText2 = MenuScreen.statusText3;
                    break;
                }

                case 9999: {
                    // Joins two texts from pendingLevelId and pendingLevelRef with markup
                    // characters that drawText is expected to interpret.
                    MenuScreen.currentText2 = new StringBuffer().append("{R").append(GameCanvas.getText(MenuScreen.pendingLevelId)).append('{').append("^").append(GameCanvas.getText(MenuScreen.pendingLevelRef)).toString();
                    break;
                }

                default: {
                    MenuScreen.currentText2 = GameCanvas.getText(textId);
                    // The placeholder is replaced once and then cleared, so the cached result in
                    // currentText2 keeps the substituted name on later frames.
                    if (MenuScreen.lastKey != -1 && MenuScreen.nameKey != null) {
                        MenuScreen.currentText2 = GameCanvas.replace(MenuScreen.currentText2, MenuScreen.nameKey, MenuScreen.nameKey.equals("PLAYER_NAME") ? GameCanvas.getPlayerName(MenuScreen.lastKey) : GameCanvas.getText(MenuScreen.lastKey));
                        MenuScreen.nameKey = null;
                        MenuScreen.lastKey = -1;
                    }

                }

            }

            MenuScreen.lastTextId = textId;
        }

        final String text = MenuScreen.currentText2;
        MenuScreen.shopOpen = true;

        if (firstFrame) {
            Painter.invalidate(0, 0, 320, 240);
        }

        MenuScreen.layoutMode = mode;

        // sizeIndex picks the row used from labelIds5, rowOffsets and itemOffsets; with lineHint 5
        // and offsetY 13 it becomes 2 and offsetY becomes -4.
        int sizeIndex = 1;

        if (lineHint > 4) {
            sizeIndex = 2;

            if (offsetY >= -10) {
                offsetY -= 17;
            }
        }

        if (MenuScreen.confirmReleased) {
            // The step is 24 pixels per frame times the distance in choices: from panelSide 0 to
            // choice 1 it is +24 toward target 258, and the panel snaps once currentX reaches or
            // passes the target.
            int step = (choice - MenuScreen.panelSide) * 24;
            int target = (choice == 0) ? 92 : 258;

            if (MenuScreen.layoutMode == 3 || MenuScreen.layoutMode == 4) {
                if (choice == 0) {
                    target = (MenuScreen.layoutMode == 3) ? 86 : 50;
                } else if (choice == 1) {
                    target = (MenuScreen.layoutMode == 3) ? 160 : 90;
                } else {
                    target = (MenuScreen.layoutMode == 3) ? 233 : 130;
                }

            }


            MenuScreen.currentX += step;
            // Three targets exist here; the outer ones snap when reached or passed, and the middle
            // one snaps when closer than one step. For example, moving from 0 to 1 in layout 3
            // snaps once currentX is within 24 of 160.
            if (MenuScreen.layoutMode == 3 || MenuScreen.layoutMode == 4) {
                int absStep = step;

                if (step < 0) {
                    absStep = -step;
                }

                int distance;
                if ((distance = MenuScreen.currentX - target) < 0) {
                    distance = -distance;
                }

                if (MenuScreen.currentX <= target && choice == 0 || MenuScreen.currentX >= target && choice == 2 || distance < absStep && choice == 1) {
                    MenuScreen.currentX = target;

                    MenuScreen.panelSide = choice;
                    MenuScreen.confirmReleased = false;
                }
            } else if (MenuScreen.currentX <= target && choice == 0 || MenuScreen.currentX >= target && choice == 1) {
                MenuScreen.currentX = target;

                MenuScreen.panelSide = choice;
                MenuScreen.confirmReleased = false;
            }
        }

        // The button rectangles are repainted only after the panel moved and only once it has come
        // to rest on choice.
        if (MenuScreen.currentX != MenuScreen.prevPanelOffset || MenuScreen.currentY != MenuScreen.prevPanelTarget) {
            MenuScreen.prevPanelOffset = MenuScreen.currentX;
            MenuScreen.prevPanelTarget = MenuScreen.currentY;

            if (choice == MenuScreen.panelSide && !MenuScreen.confirmReleased) {
                if (GameCanvas.screenLayout == 9) {
                    Painter.invalidate(115, 130, 125, 26);
                    Painter.invalidate(11, 130, 125, 26);
                } else {
                    Painter.invalidate(32, 154, 125, 26);
                    Painter.invalidate(198, 154, 125, 26);
                }
            }
        }

        // Line count after wrapping to width 280 decides between a single centred line and the
        // scrolling-text path.
        final int textLines = GameCanvas.lineCount(GameCanvas.wrapText(text, 40, 280));
        MenuScreen.drawMenuBackground();

        Painter.setClip(GameCanvas.graphics, 0, 0, 320, 240);

        if (GameCanvas.screenLayout == 9) {
            GameCanvas.drawPanel(21, 45, 157, 1);
        } else {
            Painter.invalidate(0, 0, 320, 240);
            GameCanvas.drawPanel(21, 45, 142, 1);
        }

        if (mode == 2) {
            GameCanvas.buttonY = MenuScreen.labelIds5[sizeIndex] + offsetY;

            final int selected = MenuScreen.choice;
            int iconY;
            int labelY;
            if (GameCanvas.screenLayout == 9) {
                iconY = MenuScreen.rowOffsets[sizeIndex] + offsetY + 5;
                labelY = MenuScreen.rowOffsets[sizeIndex] + offsetY;
            } else {
                iconY = 154;
                labelY = 161;
            }

            // For mode 2 the button row sits 7 above the label row, which is fixed at 161 outside
            // layout 9.
            GameCanvas.buttonY = labelY - 7;

            if (GameCanvas.screenLayout == 9) {
                Painter.invalidate(0, GameCanvas.buttonY + 12, 320, 45);
                GameCanvas.pickButton(193, 120, 14, 120, GameCanvas.buttonY + 12, 40);

                // Each button shows a highlighted frame while the pointer is inside its 120x40 hit
                // rectangle.
                if (GameCanvas.isPointerIn(14, GameCanvas.buttonY + 12, 120, 40, false)) {
                    GameCanvas.sprites[5].drawFrame(GameCanvas.graphics, 62, 32, iconY + 9, 0, 0, 0);
                } else {
                    GameCanvas.sprites[5].drawFrame(GameCanvas.graphics, 57, 32, iconY + 9, 0, 0, 0);
                }

                if (GameCanvas.isPointerIn(193, GameCanvas.buttonY + 12, 120, 40, false)) {
                    GameCanvas.sprites[5].drawFrame(GameCanvas.graphics, 61, 198, iconY + 9, 0, 0, 0);
                } else {
                    GameCanvas.sprites[5].drawFrame(GameCanvas.graphics, 56, 198, iconY + 9, 0, 0, 0);
                }

            } else {
                Painter.invalidate(0, GameCanvas.buttonY, 320, 45);
                if (GameCanvas.isPointerIn(14, GameCanvas.buttonY, 120, 40, false)) {
                    GameCanvas.sprites[5].drawFrame(GameCanvas.graphics, 65, 21, iconY + 3, 0, 0, 0);
                } else {
                    GameCanvas.sprites[5].drawFrame(GameCanvas.graphics, 3, 21, iconY + 3, 0, 0, 0);
                }

                if (GameCanvas.isPointerIn(193, GameCanvas.buttonY, 120, 40, false)) {
                    GameCanvas.sprites[5].drawFrame(GameCanvas.graphics, 63, 210, iconY + 3, 0, 0, 0);
                } else {
                    GameCanvas.sprites[5].drawFrame(GameCanvas.graphics, 1, 210, iconY + 3, 0, 0, 0);
                }
            }

            if (MenuScreen.screenState == 264) {
                GameCanvas.drawText(GameCanvas.graphics, GameCanvas.getText(1075), 258, labelY, 2, 3);
            }

        } else if (mode != 99) {
            GameCanvas.buttonY = MenuScreen.labelIds5[sizeIndex] + offsetY;

            Painter.invalidate(0, GameCanvas.buttonY - 3, 320, 40);
            if (GameCanvas.isPointerIn(94, GameCanvas.buttonY, 120, 40, false)) {
                GameCanvas.sprites[5].drawFrame(GameCanvas.graphics, 75, 160, MenuScreen.labelIds5[sizeIndex] + offsetY + 4, 0, 0, 0);
            } else {
                GameCanvas.sprites[5].drawFrame(GameCanvas.graphics, 21, 160, MenuScreen.labelIds5[sizeIndex] + offsetY + 4, 0, 0, 0);
            }

            GameCanvas.getText(473);
            if (mode == 98) {
                GameCanvas.drawText(GameCanvas.graphics, GameCanvas.getText(216), 158, MenuScreen.rowOffsets[sizeIndex] + offsetY + 3 + 6 - 7, 2, 3);
            } else if (mode == 97) {
                if (MenuScreen.screenState == 67108864) {
                    GameCanvas.drawText(GameCanvas.graphics, GameCanvas.getText(216), 158, 159, 2, 3);
                } else {
                    GameCanvas.drawText(GameCanvas.graphics, GameCanvas.getText(216), 158, 159, 2, 3);
                }
            } else {
                GameCanvas.drawText(GameCanvas.graphics, GameCanvas.getText(216), 158, MenuScreen.rowOffsets[sizeIndex] + offsetY + 3, 2, 3);
            }
        } else if (mode == 99) {
            // Mode 99 has no buttons, so the text is placed at a fixed offset instead of the
            // caller's.
            offsetY = 19;
        }
        // Layout 9 shifts the body text 15 pixels lower, after button placement has already used
        // offsetY.
        if (GameCanvas.screenLayout == 9) {
            offsetY += 15;
        }

        if (textLines == 1 && mode != 98) {
            GameCanvas.drawText(GameCanvas.graphics, text, 160, offsetY + 98, 2, 0);
        } else {
            // Saves the shared GameCanvas scroll globals, loads this box's own values, draws, then
            // copies the results back and restores the globals, so other scrolling text keeps its
            // position.
            final boolean savedScrolling = GameCanvas.textScrolling;
            if (firstFrame) {
                MenuScreen.savedTextY = offsetY;
                MenuScreen.battleOver = true;
            }

            GameCanvas.textScrolling = MenuScreen.battleOver;

            final int savedOffset = GameCanvas.textOffsetY;
            GameCanvas.textOffsetY = MenuScreen.savedTextY;
            final int savedScrollValue = GameCanvas.textScroll;
            GameCanvas.textScroll = MenuScreen.savedScroll;

            int textY = 84;
            // Text of 5 to 8 lines is centred vertically; 8 lines are treated as 5, so for 6 lines
            // textY is 84 plus half of (itemOffsets[sizeIndex] - 36 - 48).
            if (textLines > 4) {
                if (textLines <= 8) {
                    textY += (MenuScreen.itemOffsets[sizeIndex] - 36 - (((textLines == 8) ? 5 : textLines) << 3)) / 2;
                }
            }

            // In mode 98, 1 line gives 24, 2 to 4 lines give 30, and 5 to 9 lines give lines times
            // 6 (30 to 54); 10 or more keep the earlier value.
            if (mode == 98) {
                if (textLines < 3) {
                    textY = 18 + textLines * 6;
                } else if (textLines < 4) {
                    textY = 12 + textLines * 6;
                } else if (textLines < 5) {
                    textY = 6 + textLines * 6;
                } else if (textLines < 10) {
                    textY = textLines * 6;
                }

                // The frame drawn behind the text depends on buffer indexed by the current menu
                // cursor.
                GameCanvas.sprites[19].drawFrame(GameCanvas.graphics, 0 + buffer[GameCanvas.menuCursor], 160, 80, 0, 0, 0);

                if (MenuScreen.screenState != 67108867) {
                    final int state = MenuScreen.screenState;
                }

                GameCanvas.drawWrappedText(text, 160, 81 + textY - 10, 8, 2, 0);
            } else if (mode == 97) {
                GameCanvas.drawScrollingText(text, 160, 280, 79, 10, 5, 2);
            } else {
                GameCanvas.drawScrollingText(text, 160, 280, offsetY + textY, 10, 5, 2);
            }

            MenuScreen.savedTextY = GameCanvas.textOffsetY;
            GameCanvas.textOffsetY = savedOffset;

            MenuScreen.battleOver = GameCanvas.textScrolling;
            GameCanvas.textScrolling = savedScrolling;

            MenuScreen.savedScroll = GameCanvas.textScroll;
            GameCanvas.textScroll = savedScrollValue;
        }

        if (mode == 2) {
            if (MenuScreen.confirmReleased);
            else {
                // choice is stepped only after the panel has stopped, so a key press cannot change
                // the target mid-slide.
                MenuScreen.choice = GameCanvas.stepSelection(64, 4, MenuScreen.choice, 2, false);
            }
        }

        MenuScreen.inputConsumed = true;

        // Title text defaults to 718 for mode 2, or 882 when screen 256 has its confirmation open;
        // mode 100 uses 963 and all other modes 721.
        int titleId = 718;
        if (mode != 2) {
            if (mode == 100) {
                titleId = 963;
            } else {
                titleId = 721;
            }
        } else if (256 == MenuScreen.screenState && MenuScreen.confirmOpen) {
            titleId = 882;
        }

        // No title bar is drawn on screen 65538 or for mode 99.
        if (MenuScreen.screenState != 65538) {
            if (mode != 99) {
                final int state = MenuScreen.screenState;
                GameCanvas.drawTitleBar(22, 46);

                if (GameCanvas.screenLayout == 9) {
                    GameCanvas.drawText(GameCanvas.graphics, GameCanvas.getText(titleId), 160, 52, 2, 3);
                } else {
                    GameCanvas.drawText(GameCanvas.graphics, GameCanvas.getText(titleId), 160, 52, 2, 3);
                }
            }
        }
    }


    /**
     * Draws a message box at the fixed vertical offset 13.
     */
    public static void showMessage(int messageId, int lines, int mode) {
        drawMessageBox(messageId, 13, lines, mode);
    }


    /**
     * Takes the snapshot only while dataLoaded is false; saveData itself sets the flag.
     */
    private static void ensureDataLoaded() {
        if (!dataLoaded) {
            saveData(savedData);
        }
    }


    /**
     * Writes 28 interleaved pairs of shorts (progressTable row for the current profile, then
     * progressValues), 4 bytes per index, followed by selectedSlot as an int at offset 112, for
     * 116 bytes. It sets dataLoaded whichever buffer it writes to.
     */
    private static void saveData(byte[] dest) {
        dataLoaded = true;
        int offset = 0;
        for (int i = 0; i < 28; i++) {
            GameCanvas.writeShort(dest, offset, GameCanvas.progressTable[GameCanvas.profileIndex][i]);
            offset += 2;
            GameCanvas.writeShort(dest, offset, GameCanvas.progressValues[i]);
            offset += 2;
        }
        GameCanvas.writeInt(dest, offset, GameCanvas.selectedSlot);
    }


    /**
     * Refreshes compareData from live data and compares it byte by byte with the snapshot; the
     * loop ends early on the first difference.
     */
    private static boolean matchesSavedData() {
        saveData(compareData);
        int i;
        for (i = 0; i != compareData.length; i++) {
            if (compareData[i] != savedData[i]) {
                break;
            }
        }
        if (i == compareData.length) {
            return true;
        }
        return false;
    }


    /**
     * Reverses saveData's layout, restoring the profile row, progressValues and selectedSlot from
     * the snapshot.
     */
    private static void loadData() {
        int offset = 0;
        for (int i = 0; i < 28; i++) {
            GameCanvas.progressTable[GameCanvas.profileIndex][i] = GameCanvas.readShort(savedData, offset);
            offset += 2;
            GameCanvas.progressValues[i] = GameCanvas.readShort(savedData, offset);
            offset += 2;
        }
        GameCanvas.selectedSlot = GameCanvas.readInt(savedData, offset);
    }


    /**
     * Runs one frame of the save browser for the given sequence index. It returns true when the
     * caller should leave: either after a confirmed restore or when key 4096 is pressed.
     */
    private static boolean handleSaveMenu(int currentSaveSlot) {

        ensureDataLoaded();

        if (busy) {
            showMessage(382, -1, 2);
            // Touching either button makes it the current choice even before release.
            if ((GameCanvas.touchedItem = GameCanvas.pickButton(193, 120, 14, 120, GameCanvas.buttonY, 40)) >= 0 && GameCanvas.touchedItem != choice) {
                choice = GameCanvas.touchedItem;
            }

            // Releasing on a button closes the dialog and requests a full repaint through bit 8.
            if (GameCanvas.touchedItem >= 0 && GameCanvas.pointerReleased) {

                MenuScreen.busy = false;
                MenuScreen.dirtyFlags |= 8;

                // Choice 0 resets the cursor, scroll and page, then writes the snapshot back over
                // the live progress.
                if (MenuScreen.choice == 0) {
                    MenuScreen.choice = 0;
                    GameCanvas.menuCursor = 0;
                    GameCanvas.scrollOffset = 0;
                    MenuScreen.pageIndex2 = -1;

                    loadData();

                    return true;
                } else {
                    MenuScreen.choice = 1;
                }

            }

            return false;
        }

        int row;
        // Repaints only the areas whose bits are set; the cursor rectangles depend on whether the
        // group list (20-pixel rows) or a slot page (37-pixel rows) is shown.
        if (dirtyFlags != 0) {
            Painter.invalidate(0, 189, 44, 15);
            if ((dirtyFlags & 1) != 0) {
                Painter.invalidate(138, 31, 189, 188);
            }

            if ((dirtyFlags & 2) != 0) {
                if (pageIndex2 == -1) {
                    Painter.invalidate(18, 57 + 20 * GameCanvas.menuCursor - 10, 109, 22);
                    Painter.invalidate(22, 57 + 20 * lastCursor - 5, 109, 17);
                } else {
                    Painter.invalidate(22, 82 + 37 * GameCanvas.menuCursor - 5, 109, 17);
                    Painter.invalidate(22, 82 + 37 * lastCursor - 5, 109, 17);
                }

            }

            if ((dirtyFlags & 4) != 0) {
                Painter.invalidate(18, 42, 105, 170);
            }

            if ((dirtyFlags & 8) != 0) {
                Painter.invalidate(0, 0, 320, 240);
            }

            dirtyFlags = (byte) (dirtyFlags & -2);
            dirtyFlags = (byte) (dirtyFlags & -3);
            dirtyFlags = (byte) (dirtyFlags & -5);
        }

        openMenu();
        GameCanvas.drawWindow(2, 25, 316, 200, 0);
        GameCanvas.graphics.setColor(4079167);
        Painter.drawLine(GameCanvas.graphics, 136, 35, 136, 209);
        GameCanvas.sprites[2].drawFrame(GameCanvas.graphics, 0, 166, 45, 0, 0, 0);
        GameCanvas.sprites[2].drawSequence(GameCanvas.graphics, currentSaveSlot, -1);
        if (coinMode) {
            drawMessage(931);
        } else {
            drawMessage(1106);
        }

        // Group view: one row per three slots, so 12 slots give 4 rows drawn at y 57, 77, 97 and
        // 117.
        if (pageIndex2 == -1) {
            for (row = 0; row < GameCanvas.slotCount / 3; row++) {

                // 绘制存档名称
                GameCanvas.drawText(GameCanvas.graphics, formatCode(row, true), 72, 57 + row * 20, 2, GameCanvas.menuCursor == row ? 3 : 0);
                if (GameCanvas.menuCursor == row) {
                    drawSelectionBox(44, 59 + 20 * row - 4 - 4, 56, 18);
                }
                GameCanvas.drawText(GameCanvas.graphics, formatCode(row, true), 72, 57 + row * 20, 2, GameCanvas.menuCursor == row ? 3 : 0);

                if (GameCanvas.menuCursor == row) {
                    GameCanvas.sprites[2].drawIcon(GameCanvas.graphics, 21, 106, 55 + row * 20 - 4, 0);
                }

            }

            if (!busy) {
                GameCanvas.menuCursor = GameCanvas.cycleSelection(1, 16, GameCanvas.menuCursor, GameCanvas.slotCount / 3, true);
                if ((GameCanvas.touchedItem = GameCanvas.pickListItem(26, 52, 97, 20, 20, GameCanvas.slotCount / 3)) >= 0 && GameCanvas.menuCursor != GameCanvas.touchedItem) {
                    // row is reused here as a slot number; touching group 2 selects slot 6, the
                    // first slot of that group.
                    row = (GameCanvas.menuCursor = GameCanvas.touchedItem) * 3;

                    GameCanvas.selectedSlot = row;
                }

                // Key 260 or a release on a row opens that group's page and moves the cursor to
                // the selected slot's row within it, so slot 7 lands on row 1.
                if (GameCanvas.isKeyPressed(260) || (GameCanvas.touchedItem >= 0 && GameCanvas.pointerReleased)) {
                    pageIndex2 = GameCanvas.menuCursor;

                    GameCanvas.menuCursor = GameCanvas.selectedSlot % 3;
                    dirtyFlags = (byte) (dirtyFlags | 4);
                } else if (GameCanvas.isKeyPressed(17) || GameCanvas.touchedItem >= 0) {
                    GameCanvas.selectedSlot = GameCanvas.menuCursor * 3;
                    dirtyFlags = (byte) (dirtyFlags | 1 | 2);
                    dirtyFlags = (byte) (dirtyFlags | 8);
                }
            }
        } else {
            // Page view: the three slots of group pageIndex2, 37 pixels apart.
            for (row = 0; row < 3; row++) {

                GameCanvas.drawText(GameCanvas.graphics, formatCode(pageIndex2 * 3 + row, false), 72, 82 + row * 37, 2, GameCanvas.menuCursor == row ? 1 : 0);
                if (GameCanvas.menuCursor == row) {
                    drawSelectionBox(44, 84 + row * 37 - 4 - 4, 56, 18);
                }
                GameCanvas.drawText(GameCanvas.graphics, formatCode(pageIndex2 * 3 + row, false), 72, 82 + row * 37, 2, GameCanvas.menuCursor == row ? 3 : 0);

                if (GameCanvas.menuCursor == row) {
                    GameCanvas.sprites[2].drawIcon(GameCanvas.graphics, 22, 26, 80 + row * 37 - 4, 0);
                }
            }

            if (!busy) {
                GameCanvas.menuCursor = GameCanvas.cycleSelection(1, 16, GameCanvas.menuCursor, 3, true);
                if ((GameCanvas.touchedItem = GameCanvas.pickListItem(16, 69, 74, 37, 37, 3)) >= 0 && GameCanvas.menuCursor != GameCanvas.touchedItem) {
                    GameCanvas.menuCursor = GameCanvas.touchedItem;

                    GameCanvas.selectedSlot = pageIndex2 * 3 + GameCanvas.menuCursor;
                }

                // Key 320, button 2 or a release on a row returns to the group list with the
                // cursor on the group that was open.
                if (GameCanvas.isKeyPressed(320) || (GameCanvas.isButtonDown(2, 0)) || (GameCanvas.touchedItem >= 0 && GameCanvas.pointerReleased)) {
                    GameCanvas.menuCursor = pageIndex2;

                    pageIndex2 = -1;
                    dirtyFlags = (byte) (dirtyFlags | 4);
                } else if (GameCanvas.isKeyPressed(17) || GameCanvas.touchedItem >= 0) {
                    dirtyFlags = (byte) (dirtyFlags | 1 | 2);
                    dirtyFlags = (byte) (dirtyFlags | 8);

                    GameCanvas.selectedSlot = pageIndex2 * 3 + GameCanvas.menuCursor;
                }
            }
        }

        // Recomputed every frame, so the flag goes back to false when the data matches the
        // snapshot again.
        MenuScreen.touchIndex = !matchesSavedData();

        if (GameCanvas.isKeyPressed(4096)) {
            GameCanvas.menuCursor = 0;
            return true;
        }

        return false;
    }



    /**
     * One frame of the main screen (512), the screen reached by its first action (513) and the
     * save browser (514). Phase 2 is converted to 11 on entry and sets gameMode to 2; phases 10,
     * 11 and 12 disable parts of the input below.
     */
    private static void updateMenuState2() {

        if (phase2 == 2) {
            phase2 = 11;
            gameMode = 2;
        }

        switch (screenState) {

            case 512:
                if (phase2 != 0) {
                    Painter.invalidate(0, 169, 45, 48);
                    Painter.invalidate(0, 0, 160, 94);
                }
                handleKeyAction(95, true);

                int[] optionIds = {478, 479, 483};
                if (GameCanvas.touchedItem < 0) {
                    selectedIndex = -1;
                }
                drawOptionList(optionIds, 20, 67, 45, 2);
                drawMessage(1122);
                // Rows 0 to 2 are the actions and row 3 is the cycling setting, so four rows are
                // cycled.
                selectedIndex = GameCanvas.cycleSelection(1, 16, selectedIndex, 4, true);

                if (selectedIndex == 3) {
                    // While row 3 is focused, keys step settings[0] through its three values.
                    GameCanvas.settings[0] = (byte) GameCanvas.cycleSelection(64, 4, GameCanvas.settings[0], 3, true);
                }
                int option = GameCanvas.settings[0];

                // A tap on the setting area cycles it 0 to 1 to 2 and back to 0, except in phases
                // 10 and 11.
                if (phase2 != 11 && phase2 != 10 && GameCanvas.isPointerIn(167, 134, 150, 20, false) && GameCanvas.pointerReleased) {
                    if (option < 2) {
                        ++option;
                    } else {
                        option = 0;
                    }
                }

                GameCanvas.settings[0] = (byte) option;

                if ((selectedIndex != lastCursor) && (selectedIndex == 3 || lastCursor == 3)) {
                    Painter.invalidate(-46, 197, 305, 41);
                }

                Painter.invalidate(-36, 107, 305, 41);
                if (MenuScreen.screenState == 512) {
                    Painter.invalidate(160, 106, 250, 55);

                    drawEntry(GameCanvas.getText(481), GameCanvas.getText(labelIds[GameCanvas.settings[0]]), 160, 108, 78, selectedIndex == 3, selectedIndex == 3);
                    GameCanvas.sprites[9].drawFrame(GameCanvas.graphics, 22, 180, 113, 0, 0, 0);
                } else {
                    drawEntry(GameCanvas.getText(481), GameCanvas.getText(labelIds[GameCanvas.settings[0]]), 40, 202, 131, selectedIndex == 3, selectedIndex == 3);
                }
                Painter.invalidate(76, 180, 200, 40);

                if (GameCanvas.isPointerIn(93, 185, 120, 40, false)) {
                    if (phase2 != 11 && phase2 != 10) {
                        drawSelectableRow(GameCanvas.getText(982), 93, 185, true);
                    }
                } else {
                    drawSelectableRow(GameCanvas.getText(982), 93, 185, false);
                }

                GameCanvas.sprites[9].drawFrame(GameCanvas.graphics, 32, 93, 188, 0, 0, 0);

                if (phase2 != 11 && phase2 != 10 && GameCanvas.isPointerIn(93, 185, 120, 40, false) && GameCanvas.pointerReleased) {
                    onCommand(67108867);
                }

                drawStage();
                // Two touch columns of two rows each; hits in the right column are offset by 2, so
                // its second row becomes item 3.
                GameCanvas.touchedItem = GameCanvas.pickListItem(10, 56, 150, (firstRowIndex + 20) / 2, 45, 2);
                if ((option = GameCanvas.pickListItem(170, 56, 150, (firstRowIndex + 20) / 2, 45, 2)) >= 0) {
                    GameCanvas.touchedItem = option + 2;
                }

                // Phases 10 and 11 ignore every item except 0, and phase 10 ignores item 0 too.
                if (GameCanvas.touchedItem > 0 && (phase2 == 11 || phase2 == 10)) {
                    GameCanvas.touchedItem = -1;
                }

                if (GameCanvas.touchedItem == 0 && phase2 == 10) {
                    GameCanvas.touchedItem = -1;
                }

                // Focus is kept only on the setting row; otherwise it comes from this frame's
                // touch alone.
                if (selectedIndex != 3) {
                    selectedIndex = -1;
                }

                if (GameCanvas.touchedItem >= 0 && selectedIndex != GameCanvas.touchedItem) {
                    selectedIndex = GameCanvas.touchedItem;
                }

                if (GameCanvas.isKeyPressed(256) || (GameCanvas.touchedItem >= 0 && GameCanvas.pointerReleased)) {
                    switch (selectedIndex) {
                        case 0:
                            // Clears the save browser's repaint bits before switching to screen
                            // 513.
                            MenuScreen.dirtyFlags = 0;
                            onCommand(513);
                            return;
                        case 1:
                            onCommand(514);
                            // Places the save cursor for the view being restored: group view uses
                            // selectedSlot / 3 and page view uses selectedSlot % 3, so slot 7
                            // gives 2 or 1.
                            if (pageIndex2 == -1) {
                                GameCanvas.menuCursor = GameCanvas.selectedSlot / 3;
                            } else {
                                GameCanvas.menuCursor = GameCanvas.selectedSlot % 3;
                            }

                            // Clamps scrolling so the last page stays full: with 20 slots, any
                            // slot above 9 sets scrollOffset to 9.
                            if (GameCanvas.selectedSlot > GameCanvas.slotCount - 10 - 1) {
                                GameCanvas.scrollOffset = GameCanvas.slotCount - 10 - 1;
                            }
                            return;
                        case 2:
                            // Resets the game and loads, initialises and starts level data before
                            // switching to screen 2051.
                            GameCanvas.resetGame();
                            GameCanvas.loadLevel(0, GameCanvas.levelData, true, false);
                            GameCanvas.initLevel(GameCanvas.levelIndex, GameCanvas.levelData, false);
                            GameCanvas.startLevel(32, GameCanvas.levelIndex);
                            onCommand(2051);
                            return;
                    }

                } else {
                    if (phase2 != 11 && GameCanvas.isKeyPressed(4096)) {
                        onCommand(134);
                    }
                }
                return;
            case 513:
                // Returns to the main screen when updateScreen reports it is done, unless input is
                // blocked.
                if (updateScreen(GameCanvas.profileIndex)) {
                    if (!isInputBlocked()) {
                        GameCanvas.needsRedraw = true;
                        onCommand(512);
                    }
                }

                // Key 1024 or a release on the top-right area leaves to 67108867, except in
                // compact mode; taps are ignored in phases 10 and 12.
                if ((GameCanvas.isKeyPressed(1024) || (GameCanvas.isPointerOver(144, 16, 35, 30) && GameCanvas.pointerReleased && phase2 != 12 && phase2 != 10)) && !MenuScreen.compactMode) {
                    GameCanvas.resetInput();
                    GameCanvas.playSound(8);
                    onCommand(67108867);
                }
                return;
            case 514:

                // On exit from the save browser, forces a full redraw through needsRedraw and bit
                // 8 before returning to the main screen.
                if (handleSaveMenu(GameCanvas.profileIndex)) {
                    GameCanvas.needsRedraw = true;
                    dirtyFlags |= 8;

                    onCommand(512);
                }

                if (GameCanvas.isKeyPressed(1024) || (GameCanvas.isPointerOver(144, 16, 35, 30) && GameCanvas.pointerReleased)) {
                    GameCanvas.resetInput();
                    GameCanvas.playSound(8);
                    onCommand(67108867);
                }
                return;
        }
    }


    /**
     * The repainted area is larger than the box so that the 1-pixel outline drawn just outside it
     * is included.
     */
    private static void drawSelectionBox(final int x, final int y, final int width, final int height) {
        Painter.invalidate(x - 1, y - 5, width + 5, height + 5);
        GameCanvas.fillRect(x, y, width, height, 3355443);

        GameCanvas.graphics.setColor(11184810);
        Painter.drawRect(GameCanvas.graphics, x - 1, y - 1, width + 1, height + 1);
    }


    /**
     * Shows a panel with text chosen by subMenuMode (4 or 5), with the name of currentItem put in
     * for KEY_PLAYER; the title is always empty. Key 4096 acts on it.
     */
    private static void updateTextScreen() {
        String text = "";
        final String title = "";
        final String playerName = new StringBuffer().append(GameCanvas.getPlayerName(currentItem)).append(" ").toString();

        if (subMenuMode == 4) {
            text = new StringBuffer().append(text).append(GameCanvas.formatText(GameCanvas.getText(432), "KEY_PLAYER", playerName, "", "")).toString();
        } else if (subMenuMode == 5) {
            text = new StringBuffer().append(text).append(GameCanvas.formatText(GameCanvas.getText(433), "KEY_PLAYER", playerName, "", "")).toString();
        }

        GameCanvas.drawPanel(8, 35, 60, 2);
        GameCanvas.drawText(GameCanvas.graphics, title, 160, 45, 2, 0);

        GameCanvas.drawWrappedText(text, 160, 67, 10, 2, 0);

        if (GameCanvas.isKeyPressed(4096)) {
            // Mode 4 moves on to 1037; on screen 74 the entry at cursorIndex is removed from
            // candidateUnits.
            if (subMenuMode == 4) {
                onCommand(1037);
            } else if (screenState == 74) {
                if (itemCount3 > 0) {
                    // remove the entry at cursorIndex by shifting the rest down
                    System.arraycopy(candidateUnits, cursorIndex + 1, candidateUnits, cursorIndex, itemCount3 - cursorIndex - 1);
                }

                // The count is decremented before the test: with 3 entries and cursorIndex 0, two
                // shorts move down, the count becomes 2 and screen 72 follows; when it drops to 0
                // or below, 133 follows.
                onCommand(--itemCount3 <= 0 ? 133 : 72);

                // Moves selection back one row, but never below 0, after the list shrinks.
                if (selectedIndex > 0) {
                    --selectedIndex;
                }

                MenuScreen.blankCount = 0;
            } else if (!isInputBlocked()) {
                onCommand(131072);
            }
        }

    }
}
