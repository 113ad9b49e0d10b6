/**
 * Runs several menu screens on a static, frame-driven canvas: a paged grid of entries, a
 * three-option list, a profile entry form with a review list, and a two-table info page. Each
 * frame, processScreenInput branches on screenState, reads touch and key state, moves a cursor and
 * turns keys into numeric commands through onCommand, while the draw methods both paint and handle
 * input for their own screens. All state lives in static fields shared across frames, so fields
 * such as lastCursor, lastSlotIndex and loaderDone hold the previous frame's value and drive
 * partial redraws through Painter.markDirty and the dirtyFlags bits. The form writes its texts
 * into defaultDateParts, which drawFieldList later reads back for display.
 */
public final class MenuScreen extends GameCanvas {

    /**
     * Scratch values; only index 2 is read here, as the vertical anchor of the option list hit
     * test in state 2055.
     */
    private static int[] scratchInts;
    private static short[][] shortTable;
    private static byte[][] byteTable;

    // --- Menu state machine ---
    public static int screenState;
    static int selectedIndex;
    /**
     * Cursor of the previous frame; it is compared with cursor so that only the two changed grid
     * cells are repainted, and it is restored when scrolling reaches either end.
     */
    static int lastCursor;
    /**
     * When not -1, leaving the grid restores the saved team, page and entry, and leaving the
     * option list opens the main menu instead of issuing command 134.
     */
    static int cursorZone;
    private static boolean compact;
    private static boolean clockSet;
    /**
     * Selects which page drawSubScreen paints: 0 for the two tables, 1 for the detail panel.
     */
    private static int initStep;

    // --- Action flags ---
    public static boolean busy;
    private static boolean touchIndex;
    /**
     * Set once the form passes validation and is committed with command 36.
     */
    private static boolean draftFinished;
    private static boolean altLayout;
    /**
     * A value of 9 is turned into 10 at the start of input processing, which also sets gameMode to
     * 9.
     */
    public static int phase2;
    private static int gameMode;

    // --- Text id tables ---
    private static short[] labelIds3;
    private static int[] firstNameIds;
    private static int[] lastNameIds;
    private static int[] labelIds6;
    private static int[] headerIds;
    private static int[] clubIndex;
    private static int[] nationIndex;
    /**
     * Form field texts indexed by row: 0 and 1 hold the two names, 5 the nation text and 6 the
     * club text; the reset branch refills the leading entries from a fixed defaults array.
     */
    static String[] defaultDateParts;

    private static int clubSlot;
    /**
     * Index of the highlighted tile in the eight-tile grid, also used as the index into
     * nationIndex.
     */
    private static int infoCodeB;
    /**
     * Value of infoCodeB when the tile area was last cleared, so that area is repainted only when
     * the selection changes.
     */
    private static int lastSlotIndex;
    /**
     * Copy of active from the previous frame; a difference requests a redraw through dirty bit
     * 0x08.
     */
    private static boolean loaderDone;
    private static int baseYear;
    private static int infoMonthOffset;
    private static int dayValue;
    /**
     * Day counts per month, indexed by infoMonthOffset; used to clamp the random day, which is
     * kept zero based.
     */
    private static int[] daysInMonth;
    private static int[] choiceIdsA;
    private static int[] choiceIdsB;
    private static int[] choiceTitlesA;
    private static int[] choiceTitlesB;
    private static String[] percentTexts;
    private static String[] rowTitlesB;

    // --- Redraw / input counters ---
    public static byte dirtyFlags;
    public static boolean hasNextPage;
    public static int collected;
    public static int layoutMode2;
    private static int blinkCounter2;
    private static boolean editing;

    /**
     * Reference tick for the tile highlight animation; animOffset is (tick - animStart) % 4, so
     * the second rectangle steps through four positions.
     */
    private static int animStart;
    private static int animOffset;

    private static int firstRowIndex;
    private static int pendingAction;
    private static int focusIndex2;
    private static int hoverIndex;
    /**
     * True while a name field is in text entry; the keypad is drawn and key navigation of the rows
     * is suspended.
     */
    private static boolean active;
    private static boolean forcedWin;
    private static boolean flagBu;
    private static boolean flagBv;

    private static byte[] buffer;
    private static boolean hasUpdate;

    /**
     * Handles one frame of input for the screen named by screenState, updating cursor, paging and
     * dirty areas and turning confirm and back keys into onCommand calls; other states return
     * without doing anything.
     */
    private static void processScreenInput() {
        // --- Handle pending auto-advance from previous state ---
        if (phase2 == 9) {
            phase2 = 10;
            gameMode = 9;
        }

        switch (screenState) {
        case 2051: {
            if (dirtyFlags != 0) {
                if ((dirtyFlags & 0x02) != 0) {
                    // The 0x02 bit, set after a confirm, repaints the whole current cell (160 by
                    // 71, two columns per row) and is then cleared so the repaint happens once.
                    Painter.markDirty(0 + (cursor % 2) * 160, 58 + (cursor / 2) * 71, 160, 71);
                }
                dirtyFlags &= ~0x02;
            }

            // Moving past the last cell scrolls the grid by three entries
            while (cursor >= 4) {
                // At page 11 with an offset of 5 or more, forward scrolling stops and the previous
                // cursor is restored.
                if (page == 11 && pageOffset >= 5) {
                    cursor = lastCursor;
                    continue;
                }
                // Example: page 0, offset 6, cursor 4 gives offset 9, which wraps to offset 0 on
                // page 1 with cursor 1.
                pageOffset += 3;
                cursor -= 3;
                if (pageOffset >= 8) {
                    pageOffset = 0;
                    page++;
                }
            }

            // Scrolling back mirrors this: page 2, offset 0, cursor -1 becomes offset -3, wrapped
            // to offset 6 on page 1 with cursor 2; at page 0 offset 0 the cursor just returns to
            // lastCursor.
            if (cursor < 0) {
                if (page == 0 && pageOffset == 0) {
                    cursor = lastCursor;
                } else {
                    pageOffset -= 3;
                    cursor += 3;
                    if (pageOffset < 0) {
                        pageOffset = 6;
                        page--;
                    }
                }
            }

            // Cell interiors are inset by one pixel so their borders stay; both the newly and the
            // previously selected cell are repainted, plus the strip at y 25.
            if (lastCursor != cursor) {
                Painter.markDirty(0 + (cursor % 2) * 160 + 1, 58 + (cursor / 2) * 71 + 1, 159, 70);
                Painter.markDirty(0 + (lastCursor % 2) * 160 + 1, 58 + (lastCursor / 2) * 71 + 1, 159, 70);
                Painter.markDirty(0, 25, 230, 10);
            }

            // Must come after the comparison above, otherwise the old cell would never be
            // repainted.
            lastCursor = cursor;

            handleKeyAction(1, false);

            shownPage = page;

            if (cursor + pageOffset < 3) {
            }

            if (cursor + pageOffset >= 4) {
            }

            // Refreshes the page data and the preview for the cell under the cursor every frame,
            // after scrolling has settled the page.
            selectPage(page, teamIndex, true, false);
            updatePreview(cursor, page);

            if (!pickMode && !browseMode) {
                pendingAction = 1;
            }

            // The upper row hit test gives 0 or 1; a lower row hit adds 2, so touched cells are
            // numbered row-major like the cursor, 0 to 3.
            touchHit = hitTestGrid(0, 160, 160, 160, 55, 65);
            int lowerHit;
            if ((lowerHit = hitTestGrid(0, 160, 160, 160, 120, 65)) >= 0) {
                touchHit = lowerHit + 2;
            }
            if (touchHit >= 0) {
                cursor = touchHit;
            }
            if (touchHit >= 0) {
                dirtyFlags |= 0x08;
            }

            // Bits 1 and 16 move by a whole step of three entries; an out-of-range cursor is
            // folded into page and offset by the scroll code on the next frame.
            if (isKeyPressed(1)) {
                cursor -= 3;
                dirtyFlags |= 0x08;
            } else if (isKeyPressed(16)) {
                cursor += 3;
                dirtyFlags |= 0x08;
            }

            // Sideways keys move by one and end the frame early, so they cannot also confirm in
            // the same frame.
            if (isKeyPressed(64)) {
                dirtyFlags |= 0x08;
                if (--cursor >= 5 || cursor == 4) {
                }
                if (cursor <= 0 || cursor == 1) {
                }
                dirtyFlags |= 0x08;
                return;
            }
            if (isKeyPressed(4)) {
                dirtyFlags |= 0x08;
                cursor++;
                dirtyFlags |= 0x08;
                return;
            }
            // With neither confirm key down, only the back key (4096) is handled, and it restores
            // the saved team, page and entry when cursorZone is set.
            if (!isKeyPressed(256) && !isKeyPressed(8192)) {
                if (isKeyPressed(4096)) {
                    compact = false;
                    onCommand(512);
                    if (cursorZone != -1) {
                        applyTeam(teamIndex, true, false);
                        selectPage(savedPage, teamIndex, false, false);
                        selectEntry(savedEntry % 8, false, savedPage, 0, -1);
                        dispatch(32, eventTarget);
                    }
                    cursor = 0;
                }
                return;
            }

            touchHit = -1;

            // The absolute entry is offset plus cursor; if it reaches 8 it belongs to the next
            // page, e.g. offset 6 and cursor 3 give entry 1 of page + 1.
            if (browseMode) {
                int hRow = page;
                int nAf;
                if (pageOffset + cursor >= 8) {
                    nAf = pageOffset + cursor - 8;
                    hRow++;
                } else {
                    nAf = cursor + pageOffset;
                }

                selectPage(hRow, teamIndex, false, false);
                selectEntry(nAf, true, hRow, 2, -1);

                compact = true;
                savedCursor = cursor;
                onCommand(4194306);
                // pendingValue is read and zeroed before awardsAction, so the same value is not
                // passed twice.
                int tmpF = pendingValue;
                pendingValue = 0;

                // The entry id is page times 8 plus entry plus 1, so page 2, entry 1 gives 18.
                awardsAction(true, (hRow << 3) + nAf + 1, tmpF, true);
            } else if (pickMode) {
                // Unlike browse mode, this does not carry into the next page.
                pickedEntry = pageOffset + cursor;
                pickConfirmed = true;
                editing = true;
                blinkCounter2 = 0;
                tick = 0;
                onCommand(132);
            }

            // Requests a full repaint of the current cell on the next frame through the check at
            // the top of this case.
            dirtyFlags |= 0x02;
            return;
        }
        case 2053:
            return;
        case 2055: {
            if (phase2 == 9) {
                phase2 = 10;
            }

            if (phase2 != 0) {
                Painter.markDirty(0, 169, 45, 70);
            }

            handleKeyAction(95, true);

            int[] ids2055 = new int[] {
                    106, 110, 111
            };
            // Without a touch the highlight is cleared before drawing; the navigate call below
            // then reapplies key movement over the three rows.
            if (touchHit < 0) {
                selectedIndex = -1;
            }
            drawOptionList(ids2055, 0x61, 0x43, 45, 3);
            int previousIndex = selectedIndex;

            // The list's vertical position comes from scratchInts[2] and the row spacing from
            // firstRowIndex, so the hit areas follow the layout drawOptionList produced.
            if ((touchHit = hitTestList(0x4d, scratchInts[2] - 3 - (firstRowIndex -
                    16) / 2, 0xA6, firstRowIndex / 2, firstRowIndex, 3)) >= 0) {
                if (selectedIndex != touchHit) {
                    selectedIndex = touchHit;
                }
            }

            drawMessage(1124);

            selectedIndex = navigate(1, 0x10, selectedIndex, 3, true);

            // Only a released touch on a row acts; keys alone change the highlight but dispatch
            // nothing here.
            if (touchHit >= 0 && touchReleased) {
                // --- Selection action ---
                editing = true;
                scrollOffset = 0;
                lastCursor = 0;
                // Each row maps to its own command; rows 1 and 2 reset fewer positions than row 0.
                switch (selectedIndex) {
                case 0:
                    cursor = 0;
                    subCursor = 0;
                    onCommand(4194304);
                    return;
                case 1:
                    subCursor = 0;
                    onCommand(4194306);
                    return;
                case 2:
                    listTop = 0;
                    listPos = 0;
                    subCursor = 0;
                    onCommand(4194307);
                    break;
                default:
                    break;
                }
                return;
            }
            if (isKeyPressed(4096)) {
                if (cursorZone != -1) {
                    openMainMenu();
                } else {
                    onCommand(134);
                }
                cursor = 0;
                scrollOffset = 0;
            }
            break;
        }
        default:
            break;
        }
    }

    /**
     * Draws the profile form and handles its input in the same frame: two name fields, a nation
     * picker made of eight tiles, a notice for missing fields, and the reset, commit and
     * random-fill keys.
     */
    private static void drawProfileForm() {
        int k = 0;
        for (k = 0; k < 3; k++) {
            // Three input panels, 33 pixels apart from y 47.
            drawPanel(0x31, 0x28 + (7 + (k * 33)), 231, 27, 1);
        }

        Painter.markDirty(283, 46, 0x1E, 0x1E);
        // The button at 283,46 shows frame 76 while touched and frame 37 otherwise.
        if (isTouched(283, 46, 0x1E, 0x1E, false)) {
            sprites[5].drawFrame(graphics, 76, 240, 27, 0, 0, 0);
        } else {
            sprites[5].drawFrame(graphics, 37, 240, 27, 0, 0, 0);
        }

        // --- Redraw when infoCodeB changes ---
        if (infoCodeB != lastSlotIndex) {
            // Clears the lower tile area and the strip at 149,114 once per change of infoCodeB.
            Painter.markDirty(0x00, 0x88, 320, 104);
            Painter.markDirty(149, 0x72, 0x7F, 0x10);
            fillRect(149, 0x72, 0x7F, 0x10, 0xEEEEEA);
            lastSlotIndex = infoCodeB;
        }

        if (loaderDone != active) {
            dirtyFlags |= 0x08;
            loaderDone = active;
        }

        // Two rows of four selectable tiles
        for (k = 0; k < 8; k++) {
            if (k < 4) {
                // Top row tiles sit at x 20, 100, 180 and 260 at y 144; tiles 4 to 7 use the same
                // x values at y 185.
                if (infoCodeB == k) {
                    Painter.markDirty(((20 + (k * 80)) - 3), 0x8D, 52, 35);
                }

                graphics.setColor(0);
                sprites[5].drawFrame(graphics, 39 + k, (20 + (k * 80)), 0x90, 0, 0, 0);
            } else {
                if (infoCodeB == k) {
                    Painter.markDirty(((20 + (80 * (k - 4))) - 2), 0xB7, 52, 35);
                }

                graphics.setColor(0);
                sprites[5].drawFrame(graphics, 39 + k, (20 + (80 * (k - 4))), 0xB9, 0, 0, 0);
            }
            graphics.setColor(0xFF0000);
            // The highlight colour alternates every frame, which makes the selection blink; it
            // replaces the colour set just before.
            graphics.setColor((frameCount % 2 == 1) ? 0xFF9933 : 0xFFFFFF);
            if (infoCodeB == k) {
                if (k < 4) {
                    Painter.drawRect(graphics, (20 + (k * 80)), 0x90, 46, 29, true);
                    if (blinkCounter2 % 2 == 0) {
                        // The second rectangle moves 53 pixels per tick over four positions and is
                        // drawn only on even blinkCounter2 values.
                        animOffset = (tick - animStart) % 4;
                        Painter.drawRect(graphics, (((20 + (k * 80)) - 1) +
                                (animOffset * 53)), 0xB8, 47, 30, true);
                    }
                } else {
                    Painter.drawRect(graphics, (20 + (80 * (k - 4))), 0xB9, 46, 29, true);
                    if (blinkCounter2 % 2 == 0) {
                        animOffset = (tick - animStart) % 4;
                        Painter.drawRect(graphics, ((20 + (80 * (k - 4))) +
                                (animOffset * 53)), 0xB9, 46, 29, true);
                    }
                }
            }
        }

        // While busy, the notice covers the screen and all other input is ignored until key 256 or
        // a released touch on the notice.
        if (busy) {
            Painter.markDirty(0x00, 0x00, 320, 240);

            showMessage(284, -1, 1);
            if (isKeyPressed(256) || touchReleased && isHit(lastTouch)) {
                clearInput();
                busy = false;
                dirtyFlags |= 0x08;
                return;
            }
            return;
        }
        k = 0;
        // The condition on k reduces to k equal 2, so only rows 0, 1 and 2 are drawn: the two name
        // fields and the nation entry labelled by labelIds6[5].
        for (k = 0; k < (labelIds6.length - 2); k++) {
            int previousIndex = selectedIndex;

            if (k < 2) {
                drawTextField(text(labelIds6[k]), defaultDateParts[k], (56 + (k *
                        33)), k == selectedIndex);
            } else if (k >= 2 && k <= 4 && k != 3 && k == 2) {
                drawEntryText(text(labelIds6[5]), text(nationIndex[infoCodeB]),
                        0x32, 122, 226, k == selectedIndex, false, k ==
                                selectedIndex);
            }
        }

        // In text entry the buffer is copied back into its field every frame, so defaultDateParts
        // always holds the typed text.
        if (selectedIndex < 2 && active) {
            Painter.markDirty(0x00, 0x00, 320, 240);

            drawKeypad(4, 0x3C, 42, 22, 4, 7, 28, 1);

            pendingAction = 0;

            updateTextInput(selectedIndex <= 1);

            defaultDateParts[selectedIndex] = inputBuffer.toString();
        } else {
            // Otherwise a touched tile or the navigation keys change infoCodeB, wrapping across
            // nationIndex.length entries, and the matching nation text is written to field 5.
            for (k = 0; k < 8; k++) {
                if (k < 4) {
                    if (isTouchedIn((20 + (k * 80)), 0x90, 45, 30)) {
                        infoCodeB = k;
                    }
                } else if (isTouchedIn((20 + (80 * (k - 4))), 0xB9, 45, 0x1E)) {
                    infoCodeB = k;
                }
            }

            infoCodeB = navigate(0x200040, 0x800004, infoCodeB, nationIndex.length,
                    true);
            defaultDateParts[5] = text(nationIndex[infoCodeB]);
        }

        if (!active) {
            // Three touch rows, 33 pixels high, starting at y 45.
            touchHit = hitTestList(65, 45, 190, 33, 33, 3);

            int previousIndex = selectedIndex;
            if (touchHit >= 0) {
                // A hit of 4 selects row 5; any other hit selects row 2 unless the selection is
                // already within 2 to 4.
                if (touchHit == 0 || touchHit == 1) {
                    selectedIndex = touchHit;
                } else if (touchHit == 4) {
                    selectedIndex = 5;
                } else if (selectedIndex >= 2 && selectedIndex <= 4) {
                } else {
                    selectedIndex = 2;
                }
            }

            // A second tap on a name field starts text entry
            if (previousIndex < 2 && previousIndex == selectedIndex && touchHit >= 0 && touchReleased)
            {
                active = true;
                focusIndex2 = -1;
                hoverIndex = -1;
            }
            // When row 2 is selected, the key masks also include bits 524288 and 33554432.
            selectedIndex = navigate(1 | ((selectedIndex > 1 &&
                    selectedIndex < 3) ? 524288 : 0), 0x10 | ((selectedIndex > 1 &&
                            selectedIndex < 3) ? 33554432 : 0), selectedIndex, 3, true);
        }

        // After an input reset the buffer is reloaded from the stored field, so editing resumes
        // from the saved text.
        if (inputReset && selectedIndex < 2) {
            inputBuffer.setLength(0);
            inputBuffer.append(defaultDateParts[selectedIndex]);
            inputDirty = false;
        }

        if (isKeyPressed(4096) && !active)
        {
            // The back key outside text entry resets every form value, copies the defaults over
            // the leading entries of defaultDateParts and then issues command 32.
            baseYear = 30;
            dayValue = 0;
            infoMonthOffset = 0;
            infoCodeB = 0;
            inputBuffer.setLength(0);
            inputBuffer.append("");
            String defaults[] = new String[] {
                    "", "", "1970", "01", "01", "00"
            };
            for (k = 0; k < (defaultDateParts.length - 2); k++) {
                defaultDateParts[k] = defaults[k];
            }

            onCommand(32);
            clockSet = false;
        } else if (!active && isKeyPressed(8192)) {
            // Every field except the last must be non-empty; one empty field sets busy, which
            // shows the notice from the next frame on.
            for (k = 0; k < (defaultDateParts.length - 1); k++) {
                if (defaultDateParts[k].equals("")) {
                    busy = true;
                    clearInput();
                    return;
                }
            }
            inputBuffer.setLength(0);
            inputBuffer.append("");
            inputDirty = false;
            // Commits the form and sends command 36.
            syncInfoRecord(true, true);
            draftFinished = true;
            onCommand(36);
            editing = true;
            clearInput();
        } else if (isKeyPressed(2048) || isSoftKey(4, 0)) {
            // Fill the form with random values
            active = false;
            // Names are drawn from the first-name and last-name tables and upper-cased before
            // being stored.
            int firstPick = random(0, 4);
            defaultDateParts[0] = text(firstNameIds[firstPick]).toUpperCase();
            int lastPick = random(0, 4);
            defaultDateParts[1] = text(lastNameIds[lastPick]).toUpperCase();
            if (selectedIndex == 0) {
                // The buffer is replaced to match the selected name field, so any following text
                // entry starts from the new name.
                inputBuffer = new StringBuffer(defaultDateParts[0]);
            } else if (selectedIndex == 1) {
                inputBuffer = new StringBuffer(defaultDateParts[1]);
            }
            baseYear = random(0, 30);

            infoMonthOffset = random(0, 11);
            // The day is clamped to one below the month length; if that month held 28 days, a draw
            // of 30 would become 27.
            if ((dayValue = random(0, 30)) > (daysInMonth[infoMonthOffset] - 1)) {
                dayValue = (daysInMonth[infoMonthOffset] - 1);
            }
            clubSlot = random(0, 8);
            defaultDateParts[6] = text(clubIndex[clubSlot]);

            infoCodeB = random(0, 7);
            defaultDateParts[5] = text(nationIndex[infoCodeB]);
            // Ends with a sound effect and a redraw request.
            playEffect(8);

            dirtyFlags |= 0x08;
        }

        // Hint message 922 is hidden during text entry, when the keypad takes the screen.
        if (selectedIndex < 2 && active) {
        } else {
            drawMessage(922);
        }
    }

    /**
     * Draws the review list of form values as label and value rows, skipping rows 2 to 4 and
     * showing only rows that fall between y 48 and 150.
     */
    private static void drawFieldList() {
        drawTitleBar(3, 0x2B, 0x8C, 1);

        // --- Field list: label + value rows ---
        rowY = scrollY;

        Painter.drawLine(graphics, 0x50, 0x6E, 240, 110);
        int k = 0;
        // Rows start at y 61 and step 16; row 2 is fixed at 93 and rows 6 and 7 move 16 lower. For
        // example row 5 sits at 141 and row 6 at 173, which is outside the window and skipped.
        for (k = 0; k < (labelIds6.length - 2); k++) {
            if (k == 2) {
                rowY = 93;
            } else {
                rowY = (45 + (16 * (k + 1)));
            }
            if (k == 7 || k == 6) {
                rowY = (rowY + 16);
            }
            if (k >= 6 && k == 7) {
            }
            // Row 7 is tested at its position minus 16, the place it would sit without the extra
            // shift.
            if (rowY > 48 && rowY < 150 && k != 7 || k == 7 && ((rowY - 16) > 48 &&
                    rowY < 150)) {
                if (k >= 2 && k <= 4) {
                } else if (k != 7) {
                    if (k == 6) {
                        drawTitleRow(text(labelIds6[k]), "", 30, rowY, true);
                    } else if (k == 5) {
                        // Row 5 is drawn 48 higher, at 93 for its default position, and adds a
                        // caption, the formatted dateValue and the current team name below it.
                        drawTitleRow(text(labelIds6[k]), defaultDateParts[k], 30,
                                (rowY - 48), false);

                        drawString(graphics, text(289), 30, 117, 1, 2);
                        drawString(graphics, formatValue(dateValue), 260, 131, 4, 2);
                        drawString(graphics, teamNames[teamIndex], 30, 131, 1, 2);
                    } else {
                        drawTitleRow(text(labelIds6[k]), defaultDateParts[k], 30,
                                rowY, false);
                    }
                }
            }
        }

    }

    /**
     * Paints one page of the info screen chosen by initStep, then publishes paging values:
     * hasNextPage, collected as initStep plus 1, and layoutMode2 as 2.
     */
    private static void drawSubScreen() {

        drawMessage(923);

        int j = 0;
        switch (initStep) {
        case 0:

            // Two header bars side by side, the left 172 wide and the right 143 wide.
            fillRect(3, 0x37, 172, 0x13, 8912896);
            fillRect(175, 0x37, 0x8F, 0x13, 136);

            // Header row first, then four white rows with separators
            for (j = 0; j < 5; j++) {
                // Row 0 is the shaded header at y 74; rows 1 to 4 start at 92, 110, 128 and 146,
                // each with a separator line one pixel above it.
                if (j == 0) {
                    fillRect(3, 74, 315, 17, -
                            7829368);
                    continue;
                }

                fillRect(3, (74 + (j * 18)), 315, 17, 16777215);
                graphics.setColor(4079167);
                Painter.drawLine(graphics, 3, ((74 + (j *
                        18)) - 1), 317, ((74 + (j * 18)) - 1));
            }
            Painter.drawLine(graphics, 3, 163, 317, 163);

            drawString(graphics, text(headerIds[2]), 177, 60, 1, 3);
            // The right table has two columns, labels plus one value, and the left has five,
            // matching the cell arrays passed with them.
            drawChoiceRow(177, 146, 2, choiceTitlesA, choiceTitlesB, rowTitlesB);
            drawString(graphics, text(headerIds[1]), 88, 60, 2, 3);
            drawChoiceRow(6, 141, 5, choiceIdsA, choiceIdsB, percentTexts);

            graphics.setColor(4079167);

            // Vertical divider between the two tables at x 175.
            Painter.drawLine(graphics, 175, 0x4A, 175, 163);
            break;
        case 1:

            fillRect(34, 88, 251, 15, 10357519);
            fillRect(34, 0x67, 251, 30, -12171706);

            // Detail page: the label from headerIds[0] and the name from labelIds3 at detailIndex,
            // followed by detailIndex plus 1 icons.
            drawTitleRow((text(headerIds[0]) + ":"), text(labelIds3[detailIndex]), 160,
                    93, true);

            drawCenteredIcons(detailIndex + 1);

            break;
        default:
            break;
        }

        hasNextPage = true;
        collected = (initStep + 1);
        layoutMode2 = 2;

    }

    /**
     * Draws a small table: four row labels at the left edge, columns minus 1 header texts, and
     * four rows of cells read row-major from cells, each row holding columns minus 1 entries.
     */
    private static void drawChoiceRow(int x, int width, int columns, int[] columnIds, int[]
            rowIds, String[] cells) {

        // Resets the clip to the full 320 by 240 screen before drawing.
        Painter.setClip(graphics, 0, 0, 320, 240);

        int k = 0;
        // Column pitch; for the left table, 141 / 5 gives 28.
        k = (width / columns);
        int l = 0;

        // Row labels
        for (l = 1; l < 5; l++) {
            // Row labels at y 96, 114, 132 and 150, aligned with the table rows drawn by
            // drawSubScreen.
            drawString(graphics, text(rowIds[l - 1]), x, (78 + (l * 18)), 1, 0);
        }

        // Column headers, some nudged sideways by text id
        for (l = 1; l < columns; l++) {
            int shift = 0;
            // Header texts with these ids get fixed sideways offsets.
            if (columnIds[l - 1] == 0xFF) {
                shift = -15;
            }

            if (columnIds[l - 1] == 0xE9) {
                shift = 10;
            }

            if (columnIds[l - 1] == 234) {
                shift = 8;
            }

            if (columnIds[l - 1] == 235) {
                shift = 5;
            }
            // Header x is x - 4 + l*(k+14), plus 16 (4 for column 4) with four or more columns,
            // else plus 37; the left table's first header lands at 2 + 42 + 16 = 60.
            drawString(graphics, text(columnIds[l - 1]), shift + x - 4 +
                    l * (k + 14) + (columns >= 4 ? l == 4 ? 4 : 16 : 37), 0x4E,
                    4, 1);
        }

        for (l = 1; l < 5; l++) {
            for (int column = 1; column < columns; column++) {
                // All columns but the last use a narrower pitch of k + 9, with extra offsets of
                // 15, 10 and 7 for columns 1 to 3; the left table's first cell lands at 2 + 15 +
                // 37 + 18 = 72.
                if (column < columns - 1) {
                    if (column == 1) {
                        // Cell index example: five columns, row 2, column 3 gives 1*4 + 2 = 6.
                        drawString(graphics, cells[(l - 1) * (columns - 1) + column -
                                1], x - 4 + 15 + column * (k + 14 - 5) +
                                        (columns >= 4 ? column == 4 ? 6 : 18 : 37),
                                (78 + (l * 18)), 4, 2);
                    } else if (column == 2) {
                        drawString(graphics, cells[(l - 1) * (columns - 1) + column -
                                1], x - 4 + 10 + column * (k + 14 - 5) +
                                        (columns >= 4 ? column == 4 ? 6 : 18 : 37),
                                (78 + (l * 18)), 4, 2);
                    } else if (column == 3) {
                        drawString(graphics, cells[(l - 1) * (columns - 1) + column -
                                1], x - 4 + 7 + column * (k + 14 - 5) +
                                        (columns >= 4 ? column == 4 ? 6 : 18 : 37),
                                (78 + (l * 18)), 4, 2);
                    } else {
                        drawString(graphics, cells[(l - 1) * (columns - 1) + column -
                                1], x - 4 + column * (k + 14 - 5) +
                                        (columns >= 4 ? column == 4 ? 6 : 18 : 37),
                                (78 + (l * 18)), 4, 2);
                    }
                } else {
                    // The last column uses the header's pitch and offset, so its values line up
                    // under the last header; in the two-column right table, with k = 73, both land
                    // at 173 + 87 + 37 = 297.
                    drawString(graphics, cells[(l - 1) * (columns - 1) + column -
                            1], x - 4 + column * (k + 14) +
                                    (columns >= 4 ? column == 4 ? 4 : 16 : 37), (78 + (l
                                                    * 18)), 4, 2);
                }
            }
        }

    }

}
