/*
 * Runs the front-end screens of the game from one per-frame update: the main menu with its
 * new-game and exit dialogs, an options screen, a paged text screen, an extra-content screen, and
 * two loaders that each do one step per call. The static state value picks the branch in
 * updateMenu. Each branch reads input from GameCanvas, paints into GameCanvas.screenGraphics, and
 * marks changed rectangles with RepaintManager. Selection, sound and hint fields are compared with
 * their "last" copies to decide what to repaint. splitLines builds the wrapped lines for the text
 * screen, and showHint draws the bottom hint bar from a cached string.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

public final class MenuScreen extends GameCanvas {

    private static short[][] shortTables;

    private static byte[][] byteTables;

    /**
     * Screen id that picks the branch in updateMenu; the values handled here include 32 main menu,
     * 34, 36, 38 extra screen, 39 options, 40 text pages, 43 game loader and 54 resource loader.
     */
    public static int state;

    /**
     * Highlighted item, with -1 meaning none; on the main menu it is the item number 0 to 6 before
     * hidden items are skipped, and on the options screen it is 2 to 4.
     */
    static int selection;

    /**
     * Selection as of the last repaint; any difference from selection makes the affected rows
     * repaint, and the value is then brought up to date.
     */
    static int lastSelection;

    /**
     * Set by the state-54 loader once sprite 1 is loaded, which sends control back to the main
     * menu.
     */
    private static boolean resourcesLoaded;

    /**
     * Step of the state-54 loader: 0 loads sprite 0, 1 loads sprite 2, 2 loads sprite 1, one step
     * per call.
     */
    private static int loadStage;

    /**
     * Set once the player accepts starting a session; from then on every main-menu frame draws the
     * loading screen and hands off to startNewSession or startSavedSession.
     */
    private static boolean startRequested;

    public static boolean menuDrawn;

    /**
     * One-shot request to clear selection and touchedItem at the start of the next main-menu
     * update.
     */
    private static boolean resetSelection;

    /**
     * Makes the IAP property and IapManager checks run only once per run.
     */
    private static boolean iapChecked;

    /**
     * Wrapped lines for the text screen, built by splitLines; a line that starts and ends with a
     * backtick is drawn highlighted.
     */
    private static String[] textLines;

    /**
     * Set when the visible page changes, so the state-40 branch redraws the lines and not only the
     * panel.
     */
    private static boolean textDirty;

    /**
     * Index of the top line on the current text page; paging moves it by linesPerPage.
     */
    private static int firstLine;

    private static int linesPerPage;

    /**
     * Wrap width in characters used by splitLines; a piece that holds a backtick may be one
     * character longer, so the marker does not count.
     */
    private static int maxLineLength;

    /**
     * When 0 or less, showHint draws the hint text; otherwise only the bar frame is drawn. It also
     * picks the label text 13 + hintMode on the options screen.
     */
    public static int hintMode;

    /**
     * Id of the hint held in hintText, so the text is looked up and substituted only when a
     * different id is shown.
     */
    private static int currentHintId;

    private static String hintText;

    /**
     * One-shot substitution: the next time a new hint is loaded, this placeholder is replaced by
     * text hintReplacementId, and both fields are then cleared.
     */
    private static String hintPlaceholder;

    private static int hintReplacementId;

    /**
     * When set together with backgroundEnabled, the main menu paints background sprites 8 and 6
     * once and clears it.
     */
    public static boolean fullRedraw;

    private static boolean backgroundEnabled;

    /**
     * Records whether the saved session was started from item 0 rather than item 2.
     */
    private static boolean continueSelected;

    /**
     * Step counter of the state-43 loader and the value shown on its progress bar; on the main
     * menu, 0 marks the first loading frame and -1 is drawn as 0.
     */
    private static int loadProgress;

    /**
     * Shows the dialog that asks before a new game replaces an existing save.
     */
    public static boolean confirmNewGame;

    /**
     * Shows the exit dialog on the main menu.
     */
    public static boolean confirmExit;

    private static boolean initDone;

    private static boolean dataReady;

    private static boolean layoutReady;

    /**
     * Highlighted dialog option; 0 confirms. Both dialogs open with 1, so a quick confirm cancels.
     */
    public static int dialogChoice;

    /**
     * Set together with startRequested when the new-game dialog is confirmed.
     */
    private static boolean restartRequested;

    private static boolean assetsReady;

    private static boolean levelReady;

    private static int[] valueTable;

    private static boolean audioReady;

    /**
     * Text ids for the sound value, indexed by soundMode.
     */
    private static int[] soundTextIds;

    /**
     * 0 while sound is on and 3 while it is off, as set by the options toggle.
     */
    public static int soundMode;

    private static int lastSoundMode;

    private static int lastHintMode;

    private static short[] primaryOffsets;

    private static short[] secondaryOffsets;

    private static short[] primaryValues;

    private static short[] secondaryValues;

    /**
     * While set, the select key (mask 256) does not confirm a dialog; a touch release still does.
     */
    public static boolean selectKeyBlocked;

    /**
     * The text screen repaints its panel only on frames where this is set.
     */
    public static boolean textRedraw;

    private static boolean offersReady;

    private static boolean catalogReady;

    private static char[][] charTables;

    /**
     * Set when offers were loaded and the IAP language was set to "EN".
     */
    private static boolean defaultLanguage;

    /**
     * True only when the "IAP-EnableIAP" app property trims to "1" and IapManager.isAvailable()
     * also returns true.
     */
    public static boolean iapEnabled;

    /**
     * Four entries, filled by buildOfferTexts together with offerDescriptions.
     */
    private static String[] offerNames;

    private static String[] offerDescriptions;

    /**
     * Per-frame update for every menu state: first marks dirty rectangles from input and changed
     * values, then runs the branch for state. Most branches return right after acting on input, so
     * the effect of a state change shows on the next call.
     */
    private static void updateMenu() {
        // Mark the screen regions that need repainting for the current state.
        if (state == 36 && (GameCanvas.isKeyPressed(64) || GameCanvas.isKeyPressed(4))) {
            RepaintManager.markDirty(8, 36, 320, 14);
        }
        if (state == 39 && soundMode != lastSoundMode) {
            // Repaint the sound value only on a change, and record it so the repaint happens once
            // per change.
            RepaintManager.markDirty(158, 78, 160, 14);
            lastSoundMode = soundMode;
        }
        // A scroll repaints the whole text area and asks the text screen to redraw its panel.
        if (state == 40 && GameCanvas.scrollOffset != GameCanvas.lastScrollOffset) {
            RepaintManager.markDirty(0, 55, 320, 168);
            GameCanvas.lastScrollOffset = GameCanvas.scrollOffset;
            textRedraw = true;
        }
        if (state == 43) {
            RepaintManager.markDirty(0, 0, 320, 240);
        }
        if (state == 48 && selection != lastSelection) {
            RepaintManager.markDirty(21, 125, 270, 87);
        }
        // Row, hint and soft-key repaints are skipped in states 32, 36, 38 and 43, and in state 35
        // while loadProgress is 1.
        if (state != 36 && state != 43 && 32 != state && state != 38 && (loadProgress != 1 || state != 35) && state != 38) {
            if (selection != lastSelection && state == 39) {
                // Options rows are 30 pixels apart starting at y 78; for example, selection 4
                // after 3 marks rectangles at y 108, 108 and 168.
                RepaintManager.markDirty(67, 78 + 30 * (selection - 3), 228, 14);
                RepaintManager.markDirty(67, 78 + 30 * (lastSelection - 2), 228, 14);
                RepaintManager.markDirty(67, 78 + 30 * lastSelection, 228, 14);
                lastSelection = selection;
            }
            if (hintMode != lastHintMode) {
                RepaintManager.markDirty(0, 216, 320, 25);
                lastHintMode = hintMode;
            }
            // Rows in state 34 are 33 pixels apart starting at y 51 (56 + 33 * row - 5); the old
            // and new rows repaint on a change, and a 70-pixel block at the selection repaints
            // every frame.
            if (state == 34) {
                int selectionCopy = selection;
                int lastSelectionCopy = lastSelection;
                if (selection >= 2) {
                    int clampedSelection = selection;
                }
                if (lastSelection >= 2) {
                    int clampedLast = lastSelection;
                }
                if (selection > 4) {
                    int clampedSelection = selection;
                }
                if (lastSelection > 4) {
                    int clampedLast = lastSelection;
                }
                if (lastSelection != selection) {
                    RepaintManager.markDirty(12, 56 + 33 * selection - 5, 320, 28);
                    RepaintManager.markDirty(12, 56 + 33 * lastSelection - 5, 320, 28);
                    lastSelection = selection;
                }
                RepaintManager.markDirty(98, 56 + 33 * selection - 5, 320, 70);
            }
            updateSoftKeys();
        }
        switch (state) {
            // Main menu: dialogs first, then the background, the corner button, the item list, the
            // loading hand-off and finally the actions on a touch release.
            case 32:
                {
                    // Runs once after the exit dialog closes, so no item stays highlighted or
                    // touched.
                    if (resetSelection) {
                        selection = -1;
                        resetSelection = false;
                        GameCanvas.touchedItem = -1;
                    }
                    // While the new-game dialog is open, a touched row becomes dialogChoice;
                    // select or a release confirms. Choice 0 starts a new session, and any other
                    // choice closes the dialog with a full redraw.
                    if (confirmNewGame) {
                        showDialog(36, 10, -1, 2);
                        if ((GameCanvas.touchedItem = GameCanvas.getTouchedRow(193, 120, 14, 120, GameCanvas.dialogOptionCount, 40)) >= 0 && dialogChoice != GameCanvas.touchedItem) {
                            dialogChoice = GameCanvas.touchedItem;
                        }
                        if (GameCanvas.isKeyPressed(256) && !selectKeyBlocked || GameCanvas.touchedItem >= 0 && GameCanvas.pointerReleased) {
                            confirmNewGame = false;
                            GameCanvas.touchedItem = -1;
                            GameCanvas.pointerReleased = false;
                            if (dialogChoice == 0) {
                                startRequested = true;
                                restartRequested = true;
                            } else {
                                RepaintManager.resetAll();
                                fullRedraw = true;
                            }
                        }
                        // The dialog stays modal until a start is accepted; after that, the code
                        // below goes on to show loading.
                        if (!startRequested) {
                            return;
                        }
                    }
                    // Exit dialog: choice 0 exits; otherwise the highlight returns to the first
                    // visible item, 0 with no save and 1 with a save.
                    if (confirmExit) {
                        showDialog(237, 10, -1, 2);
                        if ((GameCanvas.touchedItem = GameCanvas.getTouchedRow(193, 120, 14, 120, GameCanvas.dialogOptionCount, 40)) >= 0 && dialogChoice != GameCanvas.touchedItem) {
                            dialogChoice = GameCanvas.touchedItem;
                        }
                        if (GameCanvas.isKeyPressed(256) && !selectKeyBlocked || GameCanvas.touchedItem >= 0 && GameCanvas.pointerReleased) {
                            resetSelection = true;
                            GameCanvas.stateTimer = 0;
                            GameCanvas.redrawAll = true;
                            if (dialogChoice == 0) {
                                GameCanvas.exitGame();
                                return;
                            }
                            if (GameCanvas.savedLevel == -1) {
                                selection = 0;
                            } else {
                                selection = 1;
                            }
                            confirmExit = false;
                            RepaintManager.resetAll();
                            fullRedraw = true;
                            return;
                        }
                        return;
                    }
                    // Background is painted only on a requested full redraw, loading sprite 8
                    // first if it was released.
                    if (fullRedraw && backgroundEnabled) {
                        if (GameCanvas.sprites[8] == null) {
                            GameCanvas.loadSprite(8);
                        }
                        GameCanvas.sprites[8].paintFrame(GameCanvas.screenGraphics, 1, 0, 0, 0, 0, 0);
                        GameCanvas.sprites[6].paintFrame(GameCanvas.screenGraphics, 0, 0, 0, 0, 0, 0);
                        fullRedraw = false;
                    }
                    // A changed selection repaints the whole screen and its background before the
                    // items are drawn again on top.
                    if (selection != lastSelection) {
                        RepaintManager.markDirty(0, 0, 320, 240);
                        GameCanvas.sprites[8].paintFrame(GameCanvas.screenGraphics, 1, 0, 0, 0, 0, 0);
                        GameCanvas.sprites[6].paintFrame(GameCanvas.screenGraphics, 0, 0, 0, 0, 0, 0);
                        lastSelection = selection;
                    }
                    if (selection == 6 && lastSelection == 6) {
                        GameCanvas.touchedItem = -1;
                    }
                    // Count of hidden items so far; each shown item is placed at row item -
                    // skipped, so the list has no gaps.
                    int skipped = 0;
                    // Corner button at the bottom right: frame 83 while the pointer is in its
                    // area, otherwise frame 24.
                    RepaintManager.markDirty(260, 178, 60, 45);
                    RepaintManager.markDirty(290, 210, 40, 40);
                    if (GameCanvas.isPointerInArea(260, 203, 60, 45, false)) {
                        GameCanvas.sprites[5].paintFrame(GameCanvas.screenGraphics, 83, 290, 210, 0, 0, 0);
                    } else {
                        GameCanvas.sprites[5].paintFrame(GameCanvas.screenGraphics, 24, 290, 210, 0, 0, 0);
                    }
                    // A new press clears the highlight until the hit test below finds a row.
                    if (state == 32 && GameCanvas.pointerPressed) {
                        selection = -1;
                        GameCanvas.touchedItem = -1;
                    }
                    // Menu items that are unavailable are skipped and the rest move up.
                    for (int item = 0; item < 7; item++) {
                        // Visibility rules: item 1 needs a saved level whose low 16 bits of
                        // savedEntry are not 0xFFFF, item 0 is hidden when such a save exists,
                        // item 4 needs extraItemEnabled and item 5 needs linkItemEnabled. For
                        // example, with a save and both flags off, items 0, 4 and 5 are hidden and
                        // item 1 sits on row 0.
                        if (item == 1 && (GameCanvas.savedLevel == -1 || (GameCanvas.savedEntry & 0xffff) == 65535)
                                || item == 0 && GameCanvas.savedLevel != -1 && (GameCanvas.savedEntry & 0xffff) != 65535 || !GameCanvas.extraItemEnabled && item == 4
                                || !GameCanvas.linkItemEnabled && item == 5) {
                            skipped++;
                        } else {
                            // Row r is hit-tested at y 1 + 32 * r (4 + 33r - r - 3), so row 2
                            // starts at y 65. A release selects the item and plays sound 8, with
                            // items 1 and 2 stopping the current sound first; a touch without
                            // release only highlights.
                            if (!confirmNewGame && GameCanvas.isPointerInRect(2, 4 + (item - skipped) * 33 - (item - skipped) - 3, 224, 33)) {
                                if (GameCanvas.pointerReleased) {
                                    selection = item;
                                    GameCanvas.touchedItem = item;
                                    if (selection == 1 || selection == 2) {
                                        GameCanvas.stopSound();
                                    }
                                    GameCanvas.clearInput();
                                    GameCanvas.playSound(8);
                                    GameCanvas.clearInput();
                                } else {
                                    GameCanvas.touchedItem = -1;
                                    selection = item;
                                }
                            }
                            // Rows step 34 pixels left as they go down, from x 180. Items after 2
                            // sit 28 pixels further right, except item 4 with extraItemEnabled,
                            // which sits 27 back: row 3 gives x 106, or 79 for that item.
                            if (item > 2) {
                                if (item + 175 == 179 && GameCanvas.extraItemEnabled) {
                                    GameCanvas.sprites[5]
                                            .paintFrame(GameCanvas.screenGraphics, item == selection ? 55 : 20, 180 - (item - skipped) * 34 + 18 - -10 - 27,
                                            4 + (item - skipped) * 33, 0, 0, 0);
                                } else {
                                    GameCanvas.sprites[5]
                                            .paintFrame(GameCanvas.screenGraphics, item == selection ? 54 : 21, 180 - (item - skipped) * 34 + 18 - -10,
                                            4 + (item - skipped) * 33 + 11 - 11, 0, 0, 0);
                                }
                            } else {
                                GameCanvas.sprites[5]
                                        .paintFrame(GameCanvas.screenGraphics, item == selection ? 55 : 20, 180 - (item - skipped) * 34,
                                        4 + (item - skipped) * 33 + 11 - 11, 0, 0, 0);
                            }
                            // Labels use text id item + 175. For items after 2, a text equal to
                            // text 178 is drawn as is; item 4 shows 181 or 182 depending on
                            // extraItemEnabled, and item 6 always shows 182. The others show 180
                            // when linkItemEnabled, otherwise 182. The last argument is 1 for the
                            // selected item and 2 or 3 otherwise.
                            if (item > 2) {
                                if (GameCanvas.getText(item + 175).equals(GameCanvas.getText(178))) {
                                    GameCanvas.drawString(GameCanvas.screenGraphics, GameCanvas.getText(item + 175), 180 - (item - skipped) * 34 + 18 - 5, 4 + (item - skipped) * 33 + 11,
                                            2, item == selection ? 1 : 3);
                                } else {
                                    int textId;
                                    if ((textId = item + 175) == 179 && GameCanvas.extraItemEnabled) {
                                        GameCanvas.drawString(GameCanvas.screenGraphics, GameCanvas.getText(181), 180 - (item - skipped) * 34 + 18 - 27, 4 + (item - skipped) * 33 + 11,
                                                2, item == selection ? 1 : 2);
                                    } else if (textId == 179 && !GameCanvas.extraItemEnabled) {
                                        GameCanvas.drawString(GameCanvas.screenGraphics, GameCanvas.getText(182), 180 - (item - skipped) * 34 + 18, 4 + (item - skipped) * 33 + 11, 2,
                                                item == selection ? 1 : 3);
                                    } else if (textId == 181) {
                                        GameCanvas.drawString(GameCanvas.screenGraphics, GameCanvas.getText(182), 180 - (item - skipped) * 34 + 18, 4 + (item - skipped) * 33 + 11, 2,
                                                item == selection ? 1 : 3);
                                    } else if (GameCanvas.linkItemEnabled) {
                                        GameCanvas.drawString(GameCanvas.screenGraphics, GameCanvas.getText(180), 180 - (item - skipped) * 34 + 18, 4 + (item - skipped) * 33 + 11, 2,
                                                item == selection ? 1 : 2);
                                    } else {
                                        GameCanvas.drawString(GameCanvas.screenGraphics, GameCanvas.getText(182), 180 - (item - skipped) * 34 + 18, 4 + (item - skipped) * 33 + 11, 2,
                                                item == selection ? 1 : 3);
                                    }
                                }
                            } else {
                                GameCanvas.drawString(GameCanvas.screenGraphics, GameCanvas.getText(item + 175), 180 - (item - skipped) * 34 + 2, 4 + (item - skipped) * 33 + 11, 2,
                                        item == selection ? 1 : 3);
                            }
                        }
                    }
                    menuDrawn = true;
                    // The first loading frame (loadProgress 0) releases background sprite 8,
                    // checks IAP once and repaints the whole screen; later frames repaint only the
                    // progress area.
                    if (startRequested) {
                        if (loadProgress == 0) {
                            if (GameCanvas.sprites[8] != null) {
                                GameCanvas.sprites[8].release();
                                GameCanvas.sprites[8] = null;
                            }
                            if (!iapChecked) {
                                try {
                                    // getAppProperty returns null for a missing property, so trim
                                    // throws and the catch leaves IAP off.
                                    iapEnabled = ((MIDlet) GloftRFM3.instance).getAppProperty("IAP-EnableIAP").trim().compareTo("1")
                                            == 0;
                                } catch (Exception e) {
                                    iapEnabled = false;
                                }
                                // The assignment keeps iapEnabled only if IapManager reports
                                // itself available. Defaults are used when no offers load;
                                // otherwise the language is fixed to "EN".
                                if (iapEnabled && (iapEnabled = IapManager.isAvailable())) {
                                    loadOffers(false);
                                    if (getOfferCount() == 0) {
                                        useDefaultOffers();
                                    } else {
                                        IapManager.setLanguage("EN");
                                        defaultLanguage = true;
                                    }
                                    offerNames = new String[4];
                                    offerDescriptions = new String[4];
                                    buildOfferTexts();
                                }
                                iapChecked = true;
                            }
                            RepaintManager.markDirty(0, 0, 320, 240);
                        } else {
                            RepaintManager.markDirty(80, 115, 160, 29);
                        }
                        drawLoadingBackground();
                        drawLoadingFrame(1);
                        GameCanvas.drawProgressBar(26, 165, 266, loadProgress == -1 ? 0 : loadProgress, 8);
                        // Items 0 and 2 start the saved-session path, with item 0 marking
                        // continueSelected; any other selection starts a new session.
                        if (selection != 2 && selection != 0) {
                            startNewSession();
                            return;
                        }
                        if (selection == 0) {
                            continueSelected = true;
                        } else {
                            continueSelected = false;
                        }
                        startSavedSession();
                        return;
                    }
                    // Releasing on the corner button opens the text screen with text 183 at its
                    // first line.
                    if (GameCanvas.isPointerInArea(260, 203, 60, 45, false) && GameCanvas.pointerReleased) {
                        textLines = splitLines(GameCanvas.getText(183));
                        firstLine = 0;
                        textDirty = true;
                        textRedraw = true;
                        GameCanvas.playSound(8);
                        GameCanvas.clearInput();
                        setState(40);
                        return;
                    }
                    // Actions on a touch release, taken from selection; items 0 and 2 fall through
                    // to the new-game check at the end.
                    if (GameCanvas.touchedItem >= 0 && GameCanvas.pointerReleased) {
                        if (selection != 2 && selection != 0) {
                            if (selection == 7) {
                                textLines = splitLines(GameCanvas.getText(183));
                                firstLine = 0;
                                textDirty = true;
                                textRedraw = true;
                                setState(40);
                                GameCanvas.stateTimer = -97;
                                GameCanvas.scrollOffset = 0;
                                return;
                            }
                            // Item 4 stops sound and opens the extra screen; on the first visit,
                            // the visited flag is saved between two saveRecords calls.
                            if (selection == 4) {
                                GameCanvas.stopSound();
                                GameCanvas.setInputMode(1);
                                setState(38);
                                ExtraScreen.open(GameCanvas.getText(32));
                                if (!GameCanvas.extraItemVisited) {
                                    GameCanvas.saveRecords(false);
                                    GameCanvas.extraItemVisited = true;
                                    GameCanvas.saveRecords(true);
                                    return;
                                }
                                break;
                            }
                            if (selection == 5) {
                                ExtraScreen.launch();
                                selection = -1;
                                return;
                            }
                            if (selection == 3) {
                                setState(39);
                                return;
                            }
                            if (selection == 6) {
                                dialogChoice = 1;
                                confirmExit = true;
                                return;
                            }
                            // Item 1 starts loading only when a saved level exists.
                            if (GameCanvas.savedLevel != -1) {
                                startRequested = true;
                                return;
                            }
                            break;
                        }
                        // A new game over an existing valid save asks first through the new-game
                        // dialog; otherwise loading starts at once.
                        if (GameCanvas.savedLevel != -1 && (GameCanvas.savedEntry & 0xffff) != 65535 && !startRequested) {
                            dialogChoice = 1;
                            confirmNewGame = true;
                            return;
                        }
                        startRequested = true;
                        return;
                    }
                    break;
                }
            case 34:
                menuDrawn = true;
                updateSelectScreen();
                return;
            case 36:
                updateInputScreen();
                return;
            // Extra screen: key masks are turned into the codes ExtraScreen expects, and a true
            // result from handleKey moves to the state-54 loader with its progress reset.
            case 38:
                {
                    int keyCode = 0;
                    if (GameCanvas.isKeyPressed(1)) {
                        keyCode = 21;
                    } else if (GameCanvas.isKeyPressed(16)) {
                        keyCode = 32;
                    } else if (GameCanvas.isKeyPressed(64)) {
                        keyCode = 23;
                    } else if (GameCanvas.isKeyPressed(4)) {
                        keyCode = 24;
                    } else if (GameCanvas.isKeyPressed(4096)) {
                        keyCode = 26;
                    }
                    if (ExtraScreen.handleKey(keyCode)) {
                        GameCanvas.transitionMode = 2;
                        setState(54);
                        GameCanvas.loadingPending = false;
                        resourcesLoaded = false;
                        loadStage = 0;
                    }
                    ExtraScreen.paint(GameCanvas.screenGraphics);
                    return;
                }
            case 39:
                // Options hints: text 933 while selection is below 2, otherwise 870.
                showHint(selection < 2 ? 933 : 870);
                // Three option rows, drawn at y 106, 136 and 166 for selections 2, 3 and 4.
                drawSettingRow(GameCanvas.getText(324), GameCanvas.getText(soundTextIds[soundMode]), 67, 106, 75, selection == 2, selection == 2);
                drawSettingRow(new StringBuffer().append(GameCanvas.getText(326)).append(" ").toString(), GameCanvas.getText(GameCanvas.settingTextIds[GameCanvas.settingValue]), 67, 136, 75,
                        selection == 3, selection == 3);
                drawSettingRow(new StringBuffer().append(GameCanvas.getText(842)).append(" ").toString(), GameCanvas.getText(13 + hintMode), 67, 166, 75, selection == 4,
                        selection == 4);
                // cycleValue and the touch test work on the 0-based row, so 2 is subtracted here
                // and added back below; touching row 1 gives selection 3.
                selection = GameCanvas.cycleValue(1, 16, selection - 2, 3, true);
                if ((GameCanvas.touchedItem = GameCanvas.getTouchedOption(47, 98, 222, 22, 30, 3)) >= 0 && selection != GameCanvas.touchedItem) {
                    selection = GameCanvas.touchedItem;
                }
                if ((selection += 2) == 3) {
                    int previousSetting = GameCanvas.settingValue;
                    // A pointer release on the value area steps the setting 0 to 1 to 2 and back
                    // to 0.
                    GameCanvas.setSettingValue(GameCanvas.cycleValue(64, 4, GameCanvas.settingValue, 3, true));
                    int newSetting = GameCanvas.settingValue;
                    if (GameCanvas.isPointerInArea(160, 131, 100, 20, false) && GameCanvas.pointerReleased) {
                        if (newSetting < 2) {
                            newSetting++;
                        } else {
                            newSetting = 0;
                        }
                    }
                    GameCanvas.setSettingValue(newSetting);
                } else if (selection == 4) {
                    int previousHintMode = hintMode;
                    // A pointer release on the value area flips hintMode between 0 and 1.
                    hintMode = GameCanvas.cycleValue(64, 4, hintMode, 2, true);
                    if (GameCanvas.isPointerInArea(160, 161, 100, 20, false) && GameCanvas.pointerReleased) {
                        if (hintMode <= 0) {
                            hintMode++;
                        } else {
                            hintMode = 0;
                        }
                    }
                } else if (selection == 2 && (GameCanvas.isKeyDown(68) || GameCanvas.isPointerInRect(165, 97, 100, 20) && GameCanvas.pointerReleased)) {
                    // Flipping sound sets soundMode to 0 for on and 3 for off. Turning on plays
                    // sound 8 as feedback, and turning off stops playback only while the player is
                    // in state 400 (Player.STARTED); player exceptions are ignored.
                    soundMode = (GameCanvas.soundEnabled = !GameCanvas.soundEnabled) ? 0 : 3;
                    try {
                        if (GameCanvas.soundEnabled) {
                            GameCanvas.playSound(8);
                        } else if (GameCanvas.currentSound >= 0 && GameCanvas.player.getState() == 400) {
                            GameCanvas.stopSound();
                        }
                    } catch (Exception e) {}
                }
                // Back key returns to the main menu with item 3 highlighted.
                if (GameCanvas.isKeyPressed(4096)) {
                    setState(32);
                    selection = 3;
                    return;
                }
                break;
            // Text screen: key 16 moves forward a page and wraps to the top after the end, and key
            // 1 moves back and wraps to the last page. With 25 lines and 10 per page, firstLine
            // goes 0, 10, 20, 0, and back from 0 gives 15.
            case 40:
                if (textRedraw) {
                    GameCanvas.drawPanel(8, 26, 193, 2);
                    if (textDirty) {
                        int row = 0;
                        RepaintManager.markDirty(0, 55, 320, 168);
                        GameCanvas.drawPanel(8, 26, 193, 2);
                        // Lines are drawn 9 pixels apart starting at y 64, stopping at the page
                        // size or the end of the text.
                        for (int line = firstLine; line < firstLine + linesPerPage && line < textLines.length; line++) {
                            // A backtick marks a highlighted line; keep it on both ends.
                            if (textLines[line].startsWith("`") && !textLines[line].endsWith("`")) {
                                StringBuffer buffer = new StringBuffer();
                                String[] lines = textLines;
                                lines[line] = buffer.append(lines[line]).append("`").toString();
                            } else if (!textLines[line].startsWith("`") && textLines[line].endsWith("`")) {
                                textLines[line] = new StringBuffer().append("`").append(textLines[line]).toString();
                            }
                            drawCentered(GameCanvas.screenGraphics, textLines[line], 64 + row++ * 9);
                        }
                    }
                    menuDrawn = true;
                }
                drawScrollArrows(160, 114, 85, 0);
                if (GameCanvas.isKeyPressed(16)) {
                    if (firstLine + linesPerPage < textLines.length) {
                        firstLine += linesPerPage;
                    } else {
                        firstLine = 0;
                    }
                    textDirty = true;
                    textRedraw = true;
                } else if (GameCanvas.isKeyPressed(1)) {
                    if (firstLine - linesPerPage < 0) {
                        firstLine = textLines.length - linesPerPage;
                    } else {
                        firstLine -= linesPerPage;
                    }
                    textDirty = true;
                    textRedraw = true;
                }
                if (GameCanvas.isKeyPressed(4096)) {
                    setState(32);
                }
                // Keeps item 7 highlighted for the return to the main menu.
                selection = 7;
                return;
            // Game loader: each call does one step and advances loadProgress by one, with the bar
            // showing the step. Steps 1 to 8 load asset step - 1, and step 4 also loads assets 5,
            // 6 and 7.
            case 43:
                try {
                    updateSoftKeys();
                } catch (Exception e) {}
                if (loadProgress == 0) {
                    beginLoading();
                    loadProgress++;
                }
                if (loadProgress > 0) {
                    drawLoadingFrame(1);
                    GameCanvas.drawProgressBar(26, 165, 266, loadProgress, 8);
                    if (loadProgress <= 8) {
                        loadAsset(loadProgress - 1);
                    }
                    if (loadProgress == 4) {
                        loadAsset(5);
                        loadAsset(6);
                        loadAsset(7);
                    }
                    // The switch sees the value before the increment, so case n runs on the same
                    // call as the asset load for step n. Case 9 prepares the race, saves and moves
                    // to state 67.
                    switch (loadProgress++) {
                        case 1:
                            RepaintManager.markDirty(0, 0, 320, 240);
                            return;
                        case 5:
                            {
                                GameCanvas.loadSprite(7);
                                (GameCanvas.animator = new Animator(GameCanvas.sprites[7])).setAnimation(2);
                                Animator animatorRef = GameCanvas.animator;
                                GameCanvas.animationDone = false;
                                initAnimations();
                                initActors();
                                return;
                            }
                        case 6:
                            loadLevelData();
                            // The slot index is derived from savedEntry after the level data is
                            // loaded and before the level is set up.
                            GameCanvas.savedSlot = toSlotIndex(GameCanvas.savedEntry);
                            initLevel();
                            return;
                        case 7:
                            GameCanvas.elapsedTime = 0;
                            GameCanvas.score = 0;
                            resetRaceState();
                            return;
                        case 8:
                            finishLoading();
                            return;
                        case 9:
                            GameCanvas.prepareRace(true, 2);
                            GameCanvas.saveRecords(true);
                            setState(67);
                            break;
                        default:
                            break;
                    }
                }
                break;
            case 48:
                setState(34);
                return;
            case 49:
                return;
            case 51:
                return;
            case 52:
                return;
            case 53:
                return;
            // Resource loader: clears the screen and loads sprites 0, 2 and 1, one per call,
            // skipping any already present. After sprite 1 it notifies GameCanvas and returns to
            // the main menu.
            case 54:
                GameCanvas.screenGraphics.fillRect(0, 0, 240, 320);
                GameCanvas.drawProgressBar(26, 165, 266, 1, 8);
                if (!resourcesLoaded) {
                    switch (loadStage) {
                        case 0:
                            if (GameCanvas.sprites[0] == null) {
                                GameCanvas.loadSprite(0);
                                GameCanvas.drawProgressBar(26, 165, 266, 3, 8);
                            }
                            loadStage++;
                            break;
                        case 1:
                            if (GameCanvas.sprites[2] == null) {
                                GameCanvas.loadSprite(2);
                                GameCanvas.drawProgressBar(26, 165, 266, 7, 8);
                            }
                            loadStage++;
                            break;
                        case 2:
                            if (GameCanvas.sprites[1] == null) {
                                GameCanvas.loadSprite(1);
                                GameCanvas.drawProgressBar(26, 165, 266, 8, 8);
                                GameCanvas.onResourcesLoaded();
                                resourcesLoaded = true;
                            }
                            break;
                        default:
                            break;
                    }
                }
                if (resourcesLoaded) {
                    GameCanvas.transitionMode = 2;
                    setState(32);
                    GameCanvas.loadingPending = false;
                    return;
                }
                break;
            default:
                break;
        }
    }

    /**
     * Draws text centred on x 160 (anchor 2) in colour 0.
     */
    private static void drawCentered(Graphics graphics, String text, int y) {
        GameCanvas.drawString(graphics, text, 160, y, 2, 0);
    }

    // Splits text at '^' markers, then wraps each part at spaces to fit maxLineLength.
    private static String[] splitLines(String text) {
        Vector vector = new Vector<>();
        String separator = "^";
        // Each pass drops the text up to and including the separator, so after the loop text holds
        // only the part after the last '^'.
        for (int index = text.indexOf(separator); index >= 0; index = (text = text.substring(index + separator.length()))
                .indexOf(separator)) {
            String line;
            if ((line = text.substring(0, index)).indexOf("%S0") != -1) {
                line = GameCanvas.replaceText(line, "%S0",
                        new StringBuffer().append(" ").append(((MIDlet) GloftRFM3.instance).getAppProperty("MIDlet-Version"))
                        .toString());
            }
            // The extra character is allowed for the backtick marker.
            if (line.length() <= maxLineLength + (line.indexOf("`") != -1 ? 1 : 0)) {
                vector.addElement(line);
            } else {
                int quoted;
                if ((quoted = line.indexOf("`") != -1 ? 1 : 0) != 0) {
                    line = line.substring(1);
                }
                for (int length = line.length(); length > maxLineLength; length = line.length()) {
                    for (int cut = maxLineLength; cut > 0; cut--) {
                        if (line.charAt(cut) == ' ') {
                            vector.addElement(new StringBuffer().append(quoted != 0 ? "`" : "").append(line.substring(0, cut))
                                    .toString());
                            line = line.substring(cut + 1);
                            cut = 0;
                        }
                    }
                }
                vector.addElement(new StringBuffer().append(quoted != 0 ? "`" : "").append(line).toString());
            }
        }
        // The remainder after the last '^', or the whole text when there is none, is wrapped by
        // the same rules.
        String line = text;
        if (text.length() <= maxLineLength + (line.indexOf("`") != -1 ? 1 : 0)) {
            vector.addElement(line);
        } else {
            int quoted;
            if ((quoted = line.indexOf("`") != -1 ? 1 : 0) != 0) {
                line = line.substring(1);
            }
            for (int length = line.length(); length > maxLineLength; length = line.length()) {
                for (int cut = maxLineLength; cut > 0; cut--) {
                    if (line.charAt(cut) == ' ') {
                        vector.addElement(new StringBuffer().append(quoted != 0 ? "`" : "").append(line.substring(0, cut))
                                .toString());
                        line = line.substring(cut + 1);
                        cut = 0;
                    }
                }
            }
            vector.addElement(new StringBuffer().append(quoted != 0 ? "`" : "").append(line).toString());
        }
        // Copies the collected lines into an array of exact size; the result has at least one
        // entry, since the remainder is always added.
        String[] lines = new String[vector.size()];
        if (vector.size() > 0) {
            for (int i = 0; i < vector.size(); i++) {
                lines[i] = (String) vector.elementAt(i);
            }
        }
        return lines;
    }

    /**
     * Draws the bottom hint bar. Hint id -1 leaves it untouched, and a new id reloads and
     * substitutes the cached text. The repaint covers the whole screen in states 39 and 49 and
     * otherwise only the bar. The frame sprite is always drawn, while the text appears only when
     * hintMode is 0 or less and the new-game dialog is closed.
     */
    public static void showHint(int hintId) {
        if (hintId == -1) {
            return;
        }
        if (hintId != currentHintId) {
            hintText = GameCanvas.getText(hintId);
            if (hintReplacementId != -1 && hintPlaceholder != null) {
                hintText = GameCanvas.replaceText(hintText, hintPlaceholder, GameCanvas.getText(hintReplacementId));
                hintPlaceholder = null;
                hintReplacementId = -1;
            }
            currentHintId = hintId;
        }
        String text = hintText;
        if (state != 39 && state != 49) {
            RepaintManager.markDirty(54, 217, 212, 30);
        } else {
            RepaintManager.markDirty(0, 0, 320, 240);
        }
        if (state == 36) {
            RepaintManager.markDirty(0, 188, 204, 15);
        }
        if (state != 16384 || state == 16384) {
            GameCanvas.sprites[5].paintFrame(GameCanvas.screenGraphics, 9, 27, 225, 0, 0, 0);
        }
        if (hintMode <= 0 && !confirmNewGame) {
            // In state 134 the hint box is narrower, 179 instead of 212 wide, and hints 966 and
            // 1104 both show text 966 blinking for 5 of every 10 frames.
            if (state == 134) {
                if (hintId != 966 && hintId != 1104) {
                    GameCanvas.drawTextBox(GameCanvas.screenGraphics, text, 54, 221, 179, 15, 3, 6);
                    return;
                }
                // Blink this hint every few frames.
                if (GameCanvas.frameCounter % 10 < 5) {
                    GameCanvas.drawString(GameCanvas.screenGraphics, GameCanvas.getText(966), 160, 226, 2, 1);
                    return;
                }
            } else {
                GameCanvas.drawTextBox(GameCanvas.screenGraphics, text, 54, 221, 212, 15, 3, 6);
            }
            return;
        }
    }
}
