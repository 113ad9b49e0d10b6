/**
 * Runs one frame of a paged item shop: it reads key and touch input, updates static selection
 * state shared with GameCanvas (currentPage, pageCount, selectedItem, touchIndex), buys or uses
 * items, and repaints. stepScreen works as a priority chain of modal states, and each one draws
 * itself and returns early: backRequested (cash shortfall dialog), then confirmOpen (payment
 * confirmation), then contractsDirty (item message), then buying (polling processPurchase). Only
 * when none of these is set does the four-per-page grid take navigation, exit and purchase input
 * and draw itself. On the first frame, initStep 0 chooses which item list the grid shows.
 * hasItemFlag checks inventory slots and is used when a bonus item is granted after a purchase.
 */
public final class MenuScreen extends GameCanvas {

    private static short[][] shortTable;
    /**
     * Compared against 67108867 and 67108869 to choose the help text, the exit command, whether
     * owned items are used instead of bought, and how prices are shown.
     */
    public static int screenState;
    static int previousScreen;
    /**
     * Selected slot on the current page, from 0 to 3; the row is activeMode / 2 and the column is
     * activeMode % 2.
     */
    static int activeMode;
    private static String title;
    private static int pendingItemId;
    private static short[] itemCounts;
    /**
     * Zero until the first frame's setup has run; navigation and slot selection only happen while
     * it is positive.
     */
    private static int initStep;
    public static boolean busy;
    public static boolean confirmOpen;
    public static boolean backRequested;
    public static boolean awaitingPurchase;
    private static boolean contractsDirty;
    /**
     * Button index in the shortfall dialog (0 or 1); it also receives touchedButton results, which
     * are negative when nothing is hit.
     */
    public static int choice;
    public static int phase2;
    private static int[] firstNameIds;
    public static byte dirtyFlags;
    public static boolean canExit;
    private static boolean hasSelection;
    private static int pendingAction;
    private static boolean clearOnNext;
    public static boolean coinMode;
    private static String[] cashLabels;
    private static int[] candidates;
    private static short[] amounts;
    /**
     * Three shorts per item: [i*3] is the id passed to addItem/useItem, [i*3+1] is the name text
     * key (the key after it is the description), and [i*3+2] is the price.
     */
    private static short[] itemInfo;
    private static byte[] fixedItems;
    private static byte[] extraItems;
    private static byte[] standardItems;
    /**
     * Current cash: compared with item prices, and lowered through setCash on a purchase.
     */
    public static int cashBase;
    private static byte selectedIndex2;
    private static byte currencyType;
    private static byte nextSlot;
    private static int defaultScreen;
    private static int lastKind;
    /**
     * Index of the top-up pack chosen for a shortfall; it indexes amounts, cashLabels and text key
     * 1040+page.
     */
    private static byte page;
    private static boolean buttonHeld;
    private static boolean selectionChanged;
    public static int tab;
    private static int lastIndex;
    private static int cursor;
    private static boolean pointerActive;
    /**
     * The three cached* fields are reused for the side panel while they are not -1 and the pointer
     * is inactive; touch input refreshes them from the current slot.
     */
    private static int cachedNameKey;
    private static int cachedIcon;
    private static int cachedCount;
    /**
     * Item ids shown in the grid; the entry for page p and slot s is at (p - 1) * 4 + s.
     */
    private static byte[] buffer;
    private static boolean hasUpdate;
    private static int cashLeft;
    /**
     * Text key given to drawHelpText at the end of the frame.
     */
    private static int nextState;
    private static int prevSlot;
    private static int maxSlot;
    public static boolean buying;

    /**
     * Order matters: touch bookkeeping and page setup run first, then the modal states each return
     * early, then grid navigation, first-frame setup, exit handling, touch purchase and finally
     * the grid drawing, which therefore happens only when no modal state is active.
     */
    private static void stepScreen() {
        int redraw = 0;
        int spare1 = 0;
        int spare2 = 0;

        // A first release on a new item only records lastIndex and leaves buttonHeld true, so it
        // selects without buying; a second release on the same item clears buttonHeld and lets the
        // purchase check further down go ahead.
        if (!buying && !contractsDirty && GameCanvas.pointerReleased && GameCanvas.touchIndex != -1) {
            buttonHeld = true;
            if (lastIndex >= 0 && lastIndex == GameCanvas.selectedItem) {
                if (lastIndex == GameCanvas.selectedItem) buttonHeld = false;
            } else {
                lastIndex = GameCanvas.selectedItem;
                selectionChanged = true;
            }
        }

        if (!buying && !contractsDirty) {
            // While a purchase or message is active, cursor is forced to -1 so touch cannot change
            // the slot underneath it.
            cursor = GameCanvas.touchIndex;
        } else {
            cursor = -1;
        }

        if (initStep > 0) {
            int slots;
            // Uses buffer.length % 4 on the last page and 4 otherwise; touched slots past that
            // limit are ignored.
            if (GameCanvas.currentPage == GameCanvas.pageCount) {
                slots = buffer.length % 4;
            } else {
                slots = 4;
            }
            if (cursor < slots && activeMode != cursor && cursor != -1) {
                activeMode = cursor;
                redraw = 1;
                dirtyFlags |= 8;
            }
            if (activeMode == slots - 1) dirtyFlags |= 8;
        }

        // Before setup has run, every frame is a full redraw.
        if (initStep <= 0) redraw = 1;

        // four items per page
        if (canExit && initStep > 0) {
            // canExit is a one-shot reset: the page count rounds up, so 10 items give 10 / 4 = 2
            // plus one for the remainder, which makes 3 pages; the flag is then cleared.
            GameCanvas.currentPage = 1;
            GameCanvas.pageCount = buffer.length / 4;
            if (buffer.length % 4 != 0) GameCanvas.pageCount++;
            activeMode = 0;
            Painter.invalidate(0, 0, 320, 240);
            canExit = false;
        }

        // Shortfall dialog. hasUpdate forces a single full repaint on its first frame, and later
        // frames only repaint for key input.
        if (backRequested) {
            pendingAction = 1;
            if (hasUpdate) {
                Painter.invalidate(0, 0, 320, 240);
                hasUpdate = false;
            } else {
                pointerActive = false;
                if (coinMode) {
                    if (GameCanvas.isKeyPressed(64) || GameCanvas.isKeyPressed(4)) {
                        Painter.invalidate(0, 123, 320, 81);
                    }
                    if (GameCanvas.isKeyPressed(4096)) {
                        dirtyFlags |= 8;
                    }
                }
            }

            if (coinMode) {
                choice = GameCanvas.navigate(64, 4, choice, 2, true);
                dirtyFlags |= 8;

                // A release on either of the two buttons (x 41 and 192) ends the dialog: with a
                // pending payment it goes to command 67108868, otherwise button 0 opens the
                // confirmation panel and button 1 issues 67108865.
                if ((choice = GameCanvas.touchedButton(41, 95, 192, 95, 123, 90)) >= 0 && GameCanvas.pointerReleased) {
                    if (!hasPendingPayment()) {
                        if (choice == 0) {
                            dirtyFlags |= 8;
                            confirmOpen = true;
                            Painter.invalidate(0, 0, 320, 240);
                            drawMenuBackground();
                        } else {
                            onCommand(67108865);
                        }
                    } else {
                        onCommand(67108868);
                    }
                    backRequested = false;
                    return;
                }

                // Key 4096 closes the dialog, but this frame still draws it; only the right soft
                // button is skipped.
                if (GameCanvas.isKeyPressed(4096)) backRequested = false;
                drawMenuBackground();

                if (GameCanvas.isTouched(0, 218, 60, 30, false)) {
                    GameCanvas.sprites[5].drawFrame(GameCanvas.graphics, 67, 0, 225, 0, 0, 0);
                } else {
                    GameCanvas.sprites[5].drawFrame(GameCanvas.graphics, 5, 0, 225, 0, 0, 0);
                }

                if (!backRequested) {
                    if (GameCanvas.isTouched(260, 218, 60, 30, false)) {
                        GameCanvas.sprites[5].drawFrame(GameCanvas.graphics, 69, 266, 225, 0, 0, 0);
                    } else {
                        GameCanvas.sprites[5].drawFrame(GameCanvas.graphics, 7, 266, 225, 0, 0, 0);
                    }
                }

                GameCanvas.sprites[18].drawFrame(GameCanvas.graphics, 14, 9, 54, 0, 0, 0);
                GameCanvas.drawText(GameCanvas.graphics, GameCanvas.getText(1084), 160, 50, 2, 3);
                String template = GameCanvas.getText(1044);
                // The shortfall is price minus cash, for example 300 - 120 = 180, and it is
                // substituted for KEY_CASH in text 1044.
                cashLeft = itemInfo[selectedIndex2 * 3 + 2] - cashBase;
                String cashText;
                GameCanvas.layoutText(cashText = GameCanvas.replaceKey(template, "KEY_CASH",
                        new StringBuffer().append("").append(cashLeft).toString()), 0, 273);
                GameCanvas.drawWrapped(cashText, 160, 75, 75, 10, 5, 2);
                Painter.invalidate(58, 124, 70, 15);
                Painter.invalidate(58, 124, 70, 20);
                GameCanvas.sprites[18].drawFrame(GameCanvas.graphics, choice == 0 ? 17 : 15, 41, 123, 0, 0, 0);
                // Shows the pack chosen by the covering-pack search; pack names longer than 9
                // characters scroll instead of being drawn statically.
                GameCanvas.sprites[18].drawFrame(GameCanvas.graphics, 3 + page, 78, 150, 0, 0, 0);
                String packName;
                if ((packName = GameCanvas.getText(1040 + page)).length() > 9) {
                    GameCanvas.drawScrolling(GameCanvas.graphics, packName, 58, 124, 75, 15, 3, 4);
                } else {
                    GameCanvas.drawText(GameCanvas.graphics, packName, 93, 132, 2, 3);
                }
                GameCanvas.drawText(GameCanvas.graphics, new StringBuffer().append("").append(amounts[page]).toString(), 93, 141, 2, 3);
                GameCanvas.drawText(GameCanvas.graphics, cashLabels[page], 93, 186, 2, 3);
                Painter.invalidate(210, 124, 70, 20);
                GameCanvas.sprites[18].drawFrame(GameCanvas.graphics, choice == 1 ? 18 : 16, 192, 123, 0, 0, 0);
                GameCanvas.sprites[18].drawFrame(GameCanvas.graphics, 7, 230, 150, 0, 0, 0);
                String label;
                // Labels over 11 characters scroll only while button 1 is selected; otherwise they
                // are cut to 11 characters.
                if ((label = GameCanvas.getText(1049)).length() > 11 && choice == 1) {
                    GameCanvas.drawScrolling(GameCanvas.graphics, label, 210, 128, 75, 9, 3, 1);
                    return;
                }
                if (label.length() > 11) {
                    label = label.substring(0, 11);
                }
                GameCanvas.drawText(GameCanvas.graphics, label, 245, 132, 2, 3);
                return;
            } else {
                // Without coin mode there is no top-up, only message 1085 with an OK button that
                // clears the dialog.
                showMessage(1085, -1, 1);
                if (GameCanvas.isTouched(94, GameCanvas.okButtonY, 120, 40, false) && GameCanvas.pointerReleased) {
                    backRequested = false;
                    dirtyFlags |= 8;
                }
                return;
            }
        }

        // Confirmation panel: key 4096 returns to the shortfall dialog, key 8192 starts a payment
        // for the 1-based pack number page + 1 and remembers screenState in defaultScreen, and key
        // 256 or a tap issues command 67108870.
        if (confirmOpen) {
            drawMenuBackground();
            pendingAction = -1;
            dirtyFlags |= 8;
            if (GameCanvas.isTouched(0, 218, 60, 30, false)) {
                GameCanvas.sprites[5].drawFrame(GameCanvas.graphics, 67, 0, 225, 0, 0, 0);
            } else {
                GameCanvas.sprites[5].drawFrame(GameCanvas.graphics, 5, 0, 225, 0, 0, 0);
            }
            if (GameCanvas.isTouched(260, 218, 60, 30, false)) {
                GameCanvas.sprites[5].drawFrame(GameCanvas.graphics, 69, 266, 225, 0, 0, 0);
            } else {
                GameCanvas.sprites[5].drawFrame(GameCanvas.graphics, 7, 266, 225, 0, 0, 0);
            }
            if (GameCanvas.isKeyPressed(4096)) {
                dirtyFlags |= 8;
                backRequested = true;
                confirmOpen = false;
            } else if (GameCanvas.isKeyPressed(8192)) {
                nextSlot = (byte) (page + 1);
                currencyType = 1;
                defaultScreen = screenState;
                startPayment();
                confirmOpen = false;
            } else if (GameCanvas.isKeyPressed(256) || GameCanvas.isTapped(98, 124, 146, 30) && GameCanvas.pointerReleased) {
                onCommand(67108870);
            }
            GameCanvas.drawBox(12, 45, 120, 1);
            GameCanvas.drawIcon(13, 46);
            GameCanvas.drawText(GameCanvas.graphics, GameCanvas.getText(718), 160, 52, 2, 3);
            GameCanvas.drawWrapped(GameCanvas.getText(1064), 160, 438, 80, 9, 5, 2);
            Painter.invalidate(110, 123, 127, 30);
            drawButton(110, 123, 2);
            GameCanvas.drawScrolling(GameCanvas.graphics, GameCanvas.getText(1037), 110, 129, 127, 15, 3, 6);
            return;
        }

        if (contractsDirty) {
            Painter.invalidate(0, 0, 320, 240);
            // Rebuilds the absolute index from page and slot, for example page 2 slot 1 gives 4 +
            // 1 = 5, and shows the description key (name key + 1).
            GameCanvas.selectedItem = (GameCanvas.currentPage - 1 << 2) + activeMode;
            showMessage(itemInfo[buffer[GameCanvas.selectedItem] * 3 + 1] + 1, 1, 98);
            if (GameCanvas.isKeyPressed(256) || GameCanvas.isTouched(94, GameCanvas.okButtonY, 120, 40, false) && GameCanvas.pointerReleased) {
                // Closing resets to the first slot and sets touchIndex to -1 so the closing tap is
                // not read as a grid tap on the next frame.
                activeMode = 0;
                GameCanvas.selectedItem = 0;
                cursor = 0;
                buttonHeld = true;
                GameCanvas.touchIndex = -1;
                dirtyFlags |= 8;
                contractsDirty = false;
            }
            return;
        }

        if (buying) {
            pendingAction = 1;
            // processPurchase is polled every frame until it reports completion; then a bonus item
            // the player already holds (mask -1 tests presence only) gets 5 added at
            // inventoryData[bonusItem + 1], the item is granted and its message is shown.
            if (processPurchase(GameCanvas.inventory)) {
                GameCanvas.selectedItem = 0;
                buying = false;
                if (GameCanvas.bonusItem != -1 && hasItemFlag(GameCanvas.bonusItem, -1)) {
                    GameCanvas.inventoryData[GameCanvas.bonusItem + 1] += 5;
                }
                GameCanvas.bonusItem = -1;
                addItem(itemInfo[selectedIndex2 * 3], false);
                contractsDirty = true;
            }
            // Key 4096 abandons the wait and restores the help text for the current screenState.
            if (GameCanvas.isKeyPressed(4096)) {
                buying = false;
                dirtyFlags |= 8;
                if (screenState == 67108867) {
                    nextState = 1003;
                    return;
                }
                nextState = 1087;
            }
            return;
        }

        // The selection survives only when coming back from previousScreen 67108870, which is the
        // confirmation-panel command.
        if (previousScreen != 67108870) {
            selectedIndex2 = 0;
        }

        if (initStep > 0) {
            if (!pointerActive) {
                if (screenState == 67108867) {
                    nextState = 1003;
                } else {
                    nextState = 1087;
                }
            }
            // maxSlot is the last valid slot on this page; for example, 10 items on page 3 give 10
            // % 4 - 1 = 1.
            if (GameCanvas.currentPage == GameCanvas.pageCount && buffer.length % 4 != 0) {
                maxSlot = buffer.length % 4 - 1;
            } else {
                maxSlot = 3;
            }
            // Key 1 or a release on the upper arrow moves up a row: slots 2 and 3 subtract 2, the
            // top row of a later page moves to the bottom row of the previous page, and the top
            // row of page 1 stays put.
            if (!GameCanvas.isKeyPressed(1) && (!GameCanvas.isTouched(194, 24, 40, 40, false) || !GameCanvas.pointerReleased)) {
                // Key 16 or the lower arrow moves down a row; the arrow touch is ignored while
                // phase2 is 13. From the bottom row it moves to the next page's top row and is
                // clamped to maxSlot, and on the last page it does nothing.
                if (!GameCanvas.isKeyPressed(16) && (phase2 == 13 || !GameCanvas.isTouched(194, 190, 40, 40, false) || !GameCanvas.pointerReleased)) {
                    // Key 64 steps back one slot and wraps to slot 3 of the previous page; key 4
                    // steps forward, wraps to slot 0 of the next page and is clamped on the last
                    // page; key 512 opens the item message instead.
                    if (GameCanvas.isKeyPressed(64)) {
                        if (activeMode > 0) {
                            prevSlot = activeMode;
                            activeMode--;
                        } else if (GameCanvas.currentPage > 1) {
                            prevSlot = activeMode;
                            activeMode = 3;
                            GameCanvas.currentPage--;
                            redraw = 1;
                        }
                    } else if (GameCanvas.isKeyPressed(4)) {
                        if (activeMode < 3) {
                            prevSlot = activeMode;
                            activeMode++;
                        } else if (GameCanvas.currentPage < GameCanvas.pageCount) {
                            prevSlot = activeMode;
                            activeMode = 0;
                            GameCanvas.currentPage++;
                            redraw = 1;
                        }
                        if (GameCanvas.currentPage == GameCanvas.pageCount && activeMode > maxSlot) {
                            activeMode = maxSlot;
                        }
                    } else if (GameCanvas.isKeyPressed(512)) {
                        GameCanvas.playSound(11);
                        contractsDirty = true;
                        return;
                    }
                } else {
                    pointerActive = false;
                    if (GameCanvas.currentPage < GameCanvas.pageCount && activeMode < 2) {
                        prevSlot = activeMode;
                        activeMode += 2;
                    } else if (GameCanvas.currentPage < GameCanvas.pageCount && activeMode >= 2) {
                        GameCanvas.currentPage++;
                        prevSlot = activeMode;
                        activeMode -= 2;
                        if (GameCanvas.currentPage == GameCanvas.pageCount && buffer.length % 4 != 0) {
                            maxSlot = buffer.length % 4 - 1;
                        } else {
                            maxSlot = 3;
                        }
                        if (activeMode > maxSlot) {
                            activeMode = maxSlot;
                        }
                        redraw = 1;
                    }
                }
            } else {
                pointerActive = false;
                if (GameCanvas.currentPage == 1 && activeMode < 2) {
                    prevSlot = activeMode;
                } else if (activeMode >= 2) {
                    prevSlot = activeMode;
                    activeMode -= 2;
                } else if (GameCanvas.currentPage > 1 && activeMode < 2) {
                    GameCanvas.currentPage--;
                    prevSlot = activeMode;
                    activeMode += 2;
                    redraw = 1;
                }
            }
            // Recomputed because the branches above may have changed the page.
            if (GameCanvas.currentPage == GameCanvas.pageCount && buffer.length % 4 != 0) {
                maxSlot = buffer.length % 4 - 1;
            } else {
                maxSlot = 3;
            }
        }

        if (initStep > 0) {
            // For example, page 3 slot 1 reads buffer[8 + 1].
            selectedIndex2 = buffer[(GameCanvas.currentPage - 1 << 2) + activeMode];
        }
        if (GameCanvas.isKeyPressed(8448) || choice >= 0 && GameCanvas.pointerReleased) {
            redraw = 1;
        }
        // The selected cell's label strip sits at x = 110 + 105 * column and y = 49 + 75 * row;
        // slot 3 gives (215, 124).
        Painter.invalidate(120 + 105 * (activeMode % 2) - 10, 54 + 75 * (activeMode / 2) - 5, 118, 20);
        // A page change repaints everything; otherwise a slot change repaints only the old and new
        // cells, the side panel and the arrows, using prevSlot for the old cell.
        if (redraw != 0) {
            Painter.invalidate(0, 0, 320, 240);
        } else {
            if (phase2 == 13) {
                Painter.invalidate(109, 0, 102, 119);
            }
            if (prevSlot != activeMode) {
                if (GameCanvas.isKeyPressed(16) || GameCanvas.isKeyPressed(1) || GameCanvas.isKeyPressed(64) || GameCanvas.isKeyPressed(4)) {
                    Painter.invalidate(187, 34, 50, 80);
                    Painter.invalidate(187, 183, 34, 17);
                    Painter.invalidate(4, 54, 106, 173);
                    Painter.invalidate(120 + 105 * (activeMode % 2) - 10, 44 + 75 * (activeMode / 2), 118, 92);
                    Painter.invalidate(120 + 105 * (prevSlot % 2) - 10, 44 + 75 * (prevSlot / 2), 118, 92);
                }
                if (GameCanvas.isKeyPressed(16) || GameCanvas.isTouched(194, 190, 40, 40, false) && GameCanvas.pointerReleased) {
                    Painter.invalidate(187, 29, 50, 33);
                    Painter.invalidate(187, 183, 34, 17);
                }
                if (GameCanvas.isKeyPressed(1) || GameCanvas.isTouched(194, 24, 40, 40, false) && GameCanvas.pointerReleased) {
                    Painter.invalidate(187, 29, 50, 33);
                    Painter.invalidate(187, 183, 34, 17);
                }
            }
        }

        // first frame: pick the item list for the current shop
        if (initStep == 0) {
            GameCanvas.playSound(5);
            // Returning from the confirmation-panel command reopens that panel, and initStep
            // becomes 4 after the increment below.
            if (previousScreen == 67108870) {
                confirmOpen = true;
                backRequested = false;
                initStep = 3;
            }
            choice = 0;
            initStep++;
            if (screenState == 67108869) {
                buffer = fixedItems;
            } else {
                // lastKind keeps the last previousScreen that is not one of these command values,
                // so returning from a dialog or payment keeps the earlier list choice; lastKind
                // 256 selects extraItems.
                if (previousScreen != 67108865 && previousScreen != 67108866 && previousScreen != 67108868
                        && previousScreen != 67108870 && previousScreen != 67108864) {
                    lastKind = previousScreen;
                }
                if (lastKind == 256) {
                    buffer = extraItems;
                } else {
                    buffer = standardItems;
                }
            }
            if (screenState == 67108867) {
                nextState = 1003;
            } else {
                nextState = 1087;
            }
        }

        // Exit runs only when no dialog or purchase is pending; clearKeys stops the same key from
        // being handled again by the next screen.
        if (phase2 != 13 && GameCanvas.isKeyPressed(4096) && !backRequested && !awaitingPurchase && !busy) {
            closeShop(true);
            GameCanvas.clearKeys();
            if (screenState == 67108869) {
                onCommand(134);
                return;
            }
            if (screenState == 67108867) {
                onCommand(lastKind);
            }
            return;
        }

        int lowerRowTouch = -1;
        if (!buying && !contractsDirty) {
            // Two rows of two touch buttons, at y 50 and 120; lower-row hits are shifted by 2 so
            // they match the slot numbering 0 to 3.
            GameCanvas.touchIndex = GameCanvas.touchedButton(110, 103, 213, 103, 50, 70);
            lowerRowTouch = GameCanvas.touchedButton(110, 103, 213, 103, 120, 70);
        }
        if (lowerRowTouch >= 0 || GameCanvas.touchIndex >= 0) {
            pointerActive = true;
        }
        if (lowerRowTouch >= 0) {
            GameCanvas.touchIndex = lowerRowTouch + 2;
        }
        if (!buying && !contractsDirty && GameCanvas.touchIndex >= 0) {
            // A tap on an empty cell of a partial last page is discarded.
            if (GameCanvas.touchIndex + (GameCanvas.currentPage - 1 << 2) > buffer.length - 1) {
                GameCanvas.touchIndex = -1;
            }
            // Swaps touch indices 1 and 2 (3 - 1 = 2 and 3 - 2 = 1) and keeps 0 and 3. A non-zero
            // tab adds tab * 4, so tab 1 with touch 1 gives 6.
            if (tab == 0) {
                GameCanvas.selectedItem = tab * 3
                        + (GameCanvas.touchIndex != 1 && GameCanvas.touchIndex != 2 ? GameCanvas.touchIndex : 3 - GameCanvas.touchIndex);
            } else {
                GameCanvas.selectedItem = tab * 3 + tab
                        + (GameCanvas.touchIndex != 1 && GameCanvas.touchIndex != 2 ? GameCanvas.touchIndex : 3 - GameCanvas.touchIndex);
            }
        }
        // While phase2 is 13, only the first cell accepts touch.
        if (GameCanvas.touchIndex > 0 && phase2 == 13) {
            GameCanvas.touchIndex = -1;
        }

        if (GameCanvas.touchIndex >= 0 && GameCanvas.pointerReleased) {
            short price = itemInfo[selectedIndex2 * 3 + 2];
            int owned = countOwned(selectedIndex2);
            // Outside screens 67108869 and 67108867 a tap always uses the item; in 67108867 it is
            // used only when already owned. Item 11 is used without being granted or announced.
            if (screenState != 67108869 && (screenState != 67108867 || owned != 0)) {
                short itemId;
                useItem(itemId = itemInfo[selectedIndex2 * 3]);
                if (itemId != 11) {
                    addItem(itemId, false);
                    contractsDirty = true;
                }
                return;
            }
            if (!buttonHeld) {
                // On a shortfall, coin mode either resumes a pending payment or picks a pack; then
                // the dialog opens with button 0 selected.
                if (cashBase < price) {
                    if (coinMode) {
                        if (hasPendingPayment()) {
                            defaultScreen = screenState;
                            onCommand(67108868);
                            return;
                        }
                        // smallest pack that covers the price
                        for (byte index = 0; index < candidates.length; index++) {
                            page = (byte) (candidates[index] - 1);
                            if (cashBase + amounts[page] >= price) {
                                break;
                            }
                        }
                    }
                    choice = 0;
                    backRequested = true;
                    hasUpdate = true;
                    return;
                }
                Painter.invalidate(233, 2, 53, 11);
                // Deducts the price, grants the item, switches to help text 986 and re-arms
                // buttonHeld, so another purchase needs a fresh select-then-tap.
                setCash(cashBase - price);
                addItem(itemInfo[selectedIndex2 * 3], true);
                nextState = 986;
                title = "BUY_ITEM";
                pendingItemId = itemInfo[selectedIndex2 * 3 + 1];
                selectionChanged = true;
                Painter.invalidate(253, 0, 320, 30);
                buttonHeld = true;
                if (phase2 != 0) {
                    phase2 = 0;
                }
            }
        }

        // phase2 6 moves to 13, which from the next frame limits touch to the first cell and
        // disables the lower arrow.
        if (phase2 == 6) {
            phase2 = 13;
        }
        drawMenuBackground();
        Painter.invalidate(-5, 31, 128, 180);
        GameCanvas.sprites[18].drawFrame(GameCanvas.graphics, 0, 10, 38, 0, 0, 0);

        String name;
        // Side panel: name, owned count, icon and description come from the cache unless the
        // pointer is active, in which case they are refreshed from the current slot.
        if (cachedNameKey != -1 && !pointerActive) {
            name = GameCanvas.getText(cachedNameKey);
        } else {
            name = GameCanvas.getText(itemInfo[buffer[(GameCanvas.currentPage - 1 << 2) + activeMode] * 3 + 1]);
            cachedNameKey = itemInfo[buffer[(GameCanvas.currentPage - 1 << 2) + activeMode] * 3 + 1];
        }
        if (name.length() > 11) {
            GameCanvas.drawScrolling(GameCanvas.graphics, name, 5, 38, 97, 15, 0, 5);
        } else {
            GameCanvas.drawText(GameCanvas.graphics, name, 5, 42, 1, 0);
        }

        int count;
        if (cachedCount != -1 && !pointerActive) {
            count = countOwned(cachedCount);
        } else {
            count = countOwned(buffer[(GameCanvas.currentPage - 1 << 2) + activeMode]);
            cachedCount = buffer[(GameCanvas.currentPage - 1 << 2) + activeMode];
        }
        String countText = new StringBuffer().append("x").append(count).toString();
        // Counts above 10 are capped in the label, for example 12 shows as "x10+".
        if (count > 10) {
            countText = "x10+";
        }
        GameCanvas.drawText(GameCanvas.graphics, countText, 85, 65, 2, 0);

        byte icon;
        if (cachedIcon != -1 && !pointerActive) {
            // cachedIcon holds an index into buffer, whereas cachedCount holds the item id itself.
            icon = buffer[cachedIcon];
        } else {
            icon = buffer[(GameCanvas.currentPage - 1 << 2) + activeMode];
            cachedIcon = (GameCanvas.currentPage - 1 << 2) + activeMode;
        }
        GameCanvas.sprites[19].drawFrame(GameCanvas.graphics, icon, 53, 65, 0, 0, 0);

        String description;
        if (cachedNameKey != -1 && !pointerActive) {
            description = GameCanvas.getText(cachedNameKey + 1);
        } else {
            description = GameCanvas.getText(itemInfo[buffer[(GameCanvas.currentPage - 1 << 2) + activeMode] * 3 + 1] + 1);
            cachedNameKey = itemInfo[buffer[(GameCanvas.currentPage - 1 << 2) + activeMode] * 3 + 1];
        }
        GameCanvas.layoutText(description, 0, 106);
        GameCanvas.drawWrapped(description, 56, 53, 93, 8, 10, 2);

        int slotsOnPage;
        // Full pages and a last page with no remainder draw 4 cells; otherwise the last page draws
        // length % 4 cells.
        if (GameCanvas.currentPage != GameCanvas.pageCount || (slotsOnPage = buffer.length % 4) == 0) {
            slotsOnPage = 4;
        }
        int slot = 0;
        // Cells form a 2 by 2 grid with cellX = 113 + 105 * column and rowY = 54 + 75 * row; slot
        // 3 is at (218, 129).
        for (int row = 0; row < 2; row++) {
            int rowY = 54 + row * 75;
            int column = 0;
            for (; column < 2 && slot < slotsOnPage; slot++, column++) {
                int ownedCount = countOwned(buffer[(GameCanvas.currentPage - 1 << 2) + slot]);
                int cellX = 10 + column * 105 + 110 - 7;
                // The highlight frame 13 appears only after touch input, except on the last page
                // of screen 67108869 when the touch was not on the first cell.
                if (pointerActive && (GameCanvas.currentPage != GameCanvas.pageCount || screenState != 67108869 || GameCanvas.touchIndex == 0)) {
                    GameCanvas.sprites[18].drawFrame(GameCanvas.graphics, slot == activeMode ? 13 : 1, cellX, rowY, 0, 0, 0);
                } else {
                    GameCanvas.sprites[18].drawFrame(GameCanvas.graphics, 1, cellX, rowY, 0, 0, 0);
                }
                GameCanvas.sprites[19].drawFrame(GameCanvas.graphics, 0 + buffer[(GameCanvas.currentPage - 1 << 2) + slot],
                        cellX + 65 - 14, rowY + 27 + 4, 0, 0, 0);
                // The selected cell's name scrolls, except in that same last-page case, where it
                // is cut to 11 characters like the other cells.
                if (slot == activeMode && pointerActive) {
                    if (GameCanvas.currentPage == GameCanvas.pageCount && screenState == 67108869 && GameCanvas.touchIndex != 0) {
                        String shortName;
                        if ((shortName = GameCanvas.getText(itemInfo[buffer[(GameCanvas.currentPage - 1 << 2) + slot] * 3 + 1])).length() > 11) {
                            shortName = shortName.substring(0, 11);
                        }
                        GameCanvas.drawText(GameCanvas.graphics, shortName, cellX - 12 + 15, rowY + 5, 1, 0);
                    } else {
                        GameCanvas.drawScrolling(GameCanvas.graphics,
                                GameCanvas.getText(itemInfo[buffer[(GameCanvas.currentPage - 1 << 2) + slot] * 3 + 1]),
                                cellX - 12 + 15, rowY + 5 - 6, 97, 15, 3, slot);
                    }
                } else {
                    String shortName;
                    if ((shortName = GameCanvas.getText(itemInfo[buffer[(GameCanvas.currentPage - 1 << 2) + slot] * 3 + 1])).length() > 11) {
                        shortName = shortName.substring(0, 11);
                    }
                    GameCanvas.drawText(GameCanvas.graphics, shortName, cellX - 12 + 15, rowY + 5, 1, 0);
                }
                // Owned items outside screen 67108869 show text 985 in place of the price and its
                // sprite.
                if (screenState != 67108869 && ownedCount != 0) {
                    GameCanvas.drawText(GameCanvas.graphics, GameCanvas.getText(985), cellX + 82 - 34, rowY + 54, 2, 0);
                } else {
                    GameCanvas.drawText(GameCanvas.graphics,
                            new StringBuffer().append("").append(itemInfo[buffer[(GameCanvas.currentPage - 1 << 2) + slot] * 3 + 2]).toString(),
                            cellX + 82 - 23, rowY + 54, 2, 0);
                    GameCanvas.sprites[18].drawFrame(GameCanvas.graphics, 24, cellX + 24, rowY + 52, 0, 0, 0);
                }
                int slotCount = countOwned(buffer[(GameCanvas.currentPage - 1 << 2) + slot]);
                String countLabel = new StringBuffer().append("x").append(slotCount).toString();
                if (slotCount > 10) {
                    countLabel = "x10+";
                }
                GameCanvas.drawText(GameCanvas.graphics, countLabel, cellX + 20, rowY + 25, 2, 0);
            }
        }

        // Arrows appear only when an earlier or later page exists.
        if (GameCanvas.currentPage != 1) {
            GameCanvas.sprites[2].drawFrameAt(GameCanvas.graphics, 23, 204, 34, 0);
        }
        if (GameCanvas.currentPage < GameCanvas.pageCount) {
            GameCanvas.sprites[2].drawFrameAt(GameCanvas.graphics, 24, 204, 200, 0);
        }
        if (screenState == 67108867) {
            GameCanvas.sprites[5].drawFrame(GameCanvas.graphics, 9, 27, 225, 0, 0, 0);
        }
        // nextState was set by the branches above, so the help line reflects this frame's action.
        drawHelpText(nextState);
    }

    /**
     * Returns false when the item is not in the inventory, true on mere presence when mask is -1,
     * and otherwise whether any bit of mask is set in that slot's flags.
     */
    private static boolean hasItemFlag(int itemId, int mask) {
        int slot;
        if ((slot = GameCanvas.findSlot(GameCanvas.inventory, itemId)) == -1) {
            return false;
        }
        if (mask == -1) {
            return true;
        }
        if ((GameCanvas.slotFlags(slot) & mask) != 0) {
            return true;
        }
        return false;
    }
}
