/*
 * Reads keypad and touch input into a shared text buffer of up to six characters, and draws the
 * on-screen keypad, labelled value rows and the entry field with its blinking cursor. It also
 * saves and loads settings in a record store and scales a time value by the current game mode.
 * updateTextInput consumes the hoverIndex that drawKeypad sets while drawing, so a tap on a keypad
 * cell takes effect on the next input update. drawEntry, drawEntryText and drawTitleRow all choose
 * their layout from the shared screenState. syncRecords moves levelIndex and the counters through
 * saveBuffer, advanceLevel keeps bonusTable in step with levelIndex, and computeAdjustedTime reads
 * bonusTable.
 */
import javax.microedition.rms.RecordStore;

// Text entry and keypad drawing, labelled value rows, the saved settings record
// and the time adjustment for the current game mode.
// expandBytes and setLevelIndex are declared elsewhere in this class.
public final class MenuScreen
extends GameCanvas {
    private static int[] scratchInts;
    private static int[] menuItemIds;
    private static short[][] shortTable;
    private static byte[][] byteTable;
    /**
     * Layout selector read by drawEntry, drawEntryText and drawTitleRow; each recognised value
     * picks its own sprite frames and offsets, and any other value falls through to the default
     * layout.
     */
    public static int screenState;
    /**
     * Indexes labelIds6 and defaultDateParts together when drawKeypad draws the text field, so
     * both arrays need an entry for every value it takes.
     */
    static int selectedIndex;
    private static short[] itemIds;
    public static int levelCount;
    private static int[] labelIds6;
    static String[] defaultDateParts;
    /**
     * Pixel width of the value string last drawn for a selected row by drawLabeledField or
     * drawEntryText.
     */
    static int measuredWidth;
    private static boolean menuFlag;
    private static int currentItem;
    /**
     * Set by updateTextInput to referenceDistance minus the value stepped to; see there.
     */
    static int baseDistance;
    static int referenceDistance;
    /**
     * One character array per digit key. Repeated presses cycle through every entry but the last,
     * and the last entry is what a press in digit entry appends.
     */
    private static char[][] charSets;
    /**
     * Characters appended when a keypad cell is tapped, indexed by hoverIndex.
     */
    private static char[] alphabet;
    /**
     * Key bits of the last accepted press, or -1 after a rejected one, so that the next press can
     * be recognised as a repeat.
     */
    private static int lastKey2;
    private static int charCycle;
    /**
     * Time of the last entry press; the 200 ms and 1200 ms repeat windows and the cursor rule in
     * drawTextField all measure from it.
     */
    private static long lastKeyTime;
    /**
     * Set after a deletion so drawTextField shows the cursor without waiting out the 1200 ms idle
     * time; cleared once that time has passed.
     */
    private static boolean charCommitted;
    private static int focusIndex2;
    /**
     * Keypad cell under the pointer, set by drawKeypad: 0 or more for a cell, -1 for none, and -2
     * or -3 for letter cells 26 and 27, which updateTextInput treats as delete and close.
     */
    private static int hoverIndex;
    private static boolean active;
    public static boolean drawingCursor;
    /**
     * Image of record 1, 45 bytes long; each saved int takes a 4-byte slot at an offset from 0 to
     * 40.
     */
    private static byte[] saveBuffer;
    public static int drawCount;
    public static int lastScore;
    public static int drawCount2;
    private static int roundScore;
    /**
     * Indexed in mode 1 by the rows of the active id and the target id; each row index runs from 0
     * to 2.
     */
    private static byte[][] transitionTable;
    /**
     * Thresholds indexed by the level computed in computeAdjustedTime; this table serves every
     * mode other than 2 and 3.
     */
    private static byte[] easyThresholds;
    /**
     * Threshold table used by computeAdjustedTime in game mode 3.
     */
    private static byte[] hardThresholds;
    /**
     * Threshold table used by computeAdjustedTime in game mode 2.
     */
    private static byte[] altThresholds;
    private static int[] levelTable;
    /**
     * Per-slot index into levelTable; the five slots are saved at byte offsets 0 to 16 of the
     * record.
     */
    private static int[] levelIndex;
    /**
     * Holds levelTable[levelIndex[slot]] for each slot, refreshed by advanceLevel.
     * computeAdjustedTime picks the slot by mode: mode 5 uses 0, 4 uses 1, 3 uses 2, 2 uses 3, and
     * mode 1 and all others use 4.
     */
    private static int[] bonusTable;
    public static int bestScore;
    public static boolean compactMode;
    /**
     * Id searched for in modes 1 and 5 when activeId is -1.
     */
    static int defaultKey;

    /**
     * Runs once per update. When the flag argument is false and digit entry is off, the buffer is
     * a number stepped up or down by held keys; otherwise presses and keypad taps append, cycle or
     * delete characters. Key 512 toggles digit entry first, so the toggle already applies in this
     * same call.
     */
    private static void updateTextInput(boolean obfuscate) {
        if (GameCanvas.checkKeyPressed(512)) {
            GameCanvas.digitEntry = !GameCanvas.digitEntry;
        }
        if (!obfuscate) {
            boolean digits = GameCanvas.digitEntry;
        }
        int n = 0;
        if (!obfuscate && !GameCanvas.digitEntry) {
            int n2;
            int n3;
            int n4;
            if (GameCanvas.inputBuffer.length() > 0) {
                n = Integer.parseInt(GameCanvas.inputBuffer.toString());
            }
            // The step is a quarter of the buffer's leading place value, with a minimum of 5. For
            // example "250" gives 100 / 4 = 25, while an empty buffer or a single digit gives 0,
            // which is raised to 5.
            n2 = 1;
            for (n3 = 0; n3 < GameCanvas.inputBuffer.length() - 1; ++n3) {
                n2 *= 10;
            }
            n3 = n2 / 4;
            if (n3 < 5) {
                n3 = 5;
            }
            if (GameCanvas.inputBuffer.length() > 0) {
                n = Integer.parseInt(GameCanvas.inputBuffer.toString());
            }
            if (GameCanvas.pressedKeys != 0 || GameCanvas.inputActive) {
                // n4 cancels out, so baseDistance ends as referenceDistance minus the new value;
                // for example 1000 - 250 = 750.
                n4 = GameCanvas.lookupItemValue(currentItem, -1) * 12;
                baseDistance = referenceDistance - n4;
                if (GameCanvas.checkKeyHeld(32772)) {
                    // Stepping above maxInputValue wraps to 0 and stepping below 0 wraps to
                    // maxInputValue, and setLevelIndex receives the wrapped value.
                    if ((n += n3) > GameCanvas.maxInputValue) {
                        n = 0;
                    }
                    MenuScreen.setLevelIndex(n);
                } else if (GameCanvas.checkKeyHeld(131136)) {
                    if ((n -= n3) < 0) {
                        n = GameCanvas.maxInputValue;
                    }
                    MenuScreen.setLevelIndex(n);
                }
                baseDistance -= n - n4;
            }
        } else if ((GameCanvas.pressedKeys != 0 || hoverIndex >= 0) && GameCanvas.inputBuffer.length() <= 6) {
            // findPressedKey returns -2 when no digit key is down, which fails every range test
            // below, so only a hovered cell can let such a call through.
            int n2 = MenuScreen.findPressedKey(GameCanvas.pressedKeys);
            // l is the gap since the previous press handled here, and lastKeyTime is renewed even
            // when the press is rejected.
            long l = System.currentTimeMillis() - lastKeyTime;
            lastKeyTime = System.currentTimeMillis();
            // Accepted input is a digit in digit entry without the flag, or a digit or tapped cell
            // with the flag; nothing is accepted while inputFull is set.
            if ((n2 >= 0 && n2 <= 9 && !obfuscate && GameCanvas.digitEntry || n2 >= 0 && n2 <= 14 && obfuscate || hoverIndex >= 0 && obfuscate) && !GameCanvas.inputFull) {
                GameCanvas.triggerFeedback(11);
                if (GameCanvas.pressedKeys == lastKey2 && obfuscate && hoverIndex < 0) {
                    // Repeated presses of the same key cycle through its letters
                    if (GameCanvas.pressedKeys == lastKey2 && l > 200L) {
                        if (l < 1200L) {
                            if (obfuscate) {
                                // charCycle wraps over all entries except the last; with a 4-entry
                                // set it runs 0, 1, 2, 0. The new character replaces the buffer's
                                // last one instead of adding another.
                                charCycle = ++charCycle % (charSets[n2].length - 1);
                                int n4 = GameCanvas.inputBuffer.length();
                                GameCanvas.inputBuffer.setCharAt(n4 == 0 ? 0 : n4 - 1, charSets[n2][charCycle]);
                            }
                        } else if (GameCanvas.inputBuffer.length() == 6) {
                            GameCanvas.inputFull = true;
                        } else {
                            charCycle = 0;
                            if (obfuscate) {
                                GameCanvas.inputBuffer.append(charSets[n2][0]);
                            } else {
                                GameCanvas.inputBuffer.append(charSets[n2][charSets[n2].length - 1]);
                            }
                        }
                    } else {
                        // A repeat within 200 ms changes nothing in the buffer.
                        GameCanvas.pressedKeys = lastKey2;
                    }
                } else if (GameCanvas.inputBuffer.length() < 6) {
                    // A different key or a tap always starts a new character at cycle position 0.
                    charCycle = 0;
                    if (hoverIndex >= 0) {
                        GameCanvas.inputBuffer.append(alphabet[hoverIndex]);
                    } else if (obfuscate) {
                        GameCanvas.inputBuffer.append(charSets[n2][0]);
                    } else {
                        GameCanvas.inputBuffer.append(charSets[n2][charSets[n2].length - 1]);
                    }
                } else {
                    GameCanvas.inputFull = true;
                }
                lastKey2 = GameCanvas.pressedKeys;
            } else {
                // Clearing lastKey2 makes the next press start a new character, even if it is the
                // same key.
                lastKey2 = -1;
            }
        }
        // Deletion by key or by the -2 cell removes the last character, clears inputFull so typing
        // can resume, and sets charCommitted so the cursor shows at once. The early return skips
        // the close and idle checks.
        if ((!obfuscate && GameCanvas.digitEntry || obfuscate) && (GameCanvas.checkKeyPressed(134217792) || hoverIndex == -2) && GameCanvas.inputBuffer.length() > 0) {
            GameCanvas.inputFull = false;
            GameCanvas.inputBuffer.deleteCharAt(GameCanvas.inputBuffer.length() - 1);
            charCommitted = true;
            return;
        }
        // The -3 cell hides the keypad and resets focus and hover, so the next drawKeypad starts
        // fresh.
        if (hoverIndex == -3) {
            active = false;
            GameCanvas.keypadVisible = false;
            focusIndex2 = -1;
            hoverIndex = -1;
            GameCanvas.keypadState = 0;
            return;
        }
        if (System.currentTimeMillis() - lastKeyTime > 1200L) {
            charCommitted = false;
        }
    }

    /**
     * Draws an n5-by-n6 grid of n7 cells from origin (n, n2), with cells n3 wide and n4 high, and
     * records the cell under the pointer. n8 picks the layout: 1 shows letters and two icon cells,
     * any other value shows digits plus a separate button, and 2 also skips the background panel
     * and text field.
     */
    private static void drawKeypad(int n, int n2, int n3, int n4, int n5, int n6, int n7, int n8) {
        focusIndex2 = -1;
        GameCanvas.keypadState = 0;
        if (n8 != 2) {
            GameCanvas.graphics.setColor(2452069);
            GameCanvas.fillRect(0, n2 - 7, 320, 240 - n2 + 7, 2452069);
            GameCanvas.fillRect(0, 26, 320, 40, 16777215);
            MenuScreen.drawTextField(GameCanvas.getText(labelIds6[selectedIndex]), defaultDateParts[selectedIndex], 39, true);
        }
        focusIndex2 = GameCanvas.hitTestGrid(n + 5, n2 + 5, n3, n4 + 20, n3, n4 + 20, focusIndex2, n6, n7);
        hoverIndex = focusIndex2 >= 0 && GameCanvas.keypadVisible ? focusIndex2 : -1;
        // Cells 26 and 27 become -2 and -3 (24 - 26 and 24 - 27), the codes updateTextInput
        // handles.
        if (hoverIndex > 25) {
            hoverIndex = 24 - hoverIndex;
        }
        // Drawing starts at the centre of the first cell; n9 steps by the cell width along a row
        // and is reset from n11 for each new row.
        int n9 = n + (n3 >> 1);
        int n10 = n2 + (n4 >> 1);
        int n11 = n9;
        for (int i = 0; i < n5; ++i) {
            for (int j = 0; j < n6; ++j) {
                int n12;
                // When the grid has more places than n7 cells, this return also skips the extra
                // button drawn after the loops.
                if ((n12 = i * n6 + j) > n7 - 1) return;
                int n13 = GameCanvas.glyphWidth(Painter.fonts[0], n12) + GameCanvas.glyphSpacing[1];
                int n14 = Painter.fonts[0].glyphHeight(n12);
                int n15 = focusIndex2;
                GameCanvas.sprites[5].drawFrame(GameCanvas.graphics, n12 == focusIndex2 ? 109 : 108, n9 - 9, n10 - 9 + 10, 0, 0, 0);
                if (n8 == 1) {
                    if (n12 > 25) {
                        // Icon cells use two frames each, starting at 19: cell 26 uses 19, or 20
                        // when focused, and cell 27 uses 21 or 22.
                        GameCanvas.sprites[1].drawFrame(GameCanvas.graphics, n12 == focusIndex2 ? 20 + (n12 - 26 << 1) : 19 + (n12 - 26 << 1), n9 - 9, n10 + 15 - 9, 0, 0, 0);
                    } else {
                        Painter.fonts[0].setColorIndex(0);
                        Painter.fonts[0].drawFrame(GameCanvas.graphics, n12, n9 - (n13 >> 1) + 5, n10 + 19 - (n14 >> 1), 0, 0, 0);
                    }
                } else if (n12 > 9) {
                    GameCanvas.sprites[1].drawFrame(GameCanvas.graphics, 19, n9 - 9, n10 - 9 + 16, 0, 0, 0);
                } else {
                    Painter.fonts[0].setColorIndex(0);
                    // Digit cells draw font glyph n12 + 26, after the 26 glyphs that the letter
                    // layout uses for cells 0 to 25.
                    Painter.fonts[0].drawFrame(GameCanvas.graphics, n12 + 26, n9 - (n13 >> 1) + 6, n10 - (n14 >> 1) + 10 + 9, 0, 0, 0);
                }
                n9 += n3;
            }
            n9 = n11;
            if (n8 == 1) {
                // Letter rows are spaced 21 pixels beyond the cell height and digit rows 15.
                n10 += n4 + 10 + 11;
                continue;
            }
            n10 += n4 + 10 + 5;
        }
        if (n8 != 1) {
            // The extra button, 60 by 40 at (246, 92), sets hoverIndex to 10 while the pointer is
            // over it and is drawn with frame 111 instead of 110.
            if (GameCanvas.pointerOver(246, 92, 60, 40, false) && GameCanvas.keypadVisible) {
                GameCanvas.sprites[5].drawFrame(GameCanvas.graphics, 111, 256, 99, 0, 0, 0);
                hoverIndex = 10;
                GameCanvas.sprites[1].drawFrame(GameCanvas.graphics, 19, 261, 102, 0, 0, 0);
            } else {
                GameCanvas.sprites[5].drawFrame(GameCanvas.graphics, 110, 256, 99, 0, 0, 0);
                GameCanvas.sprites[1].drawFrame(GameCanvas.graphics, 19, 261, 102, 0, 0, 0);
            }
        }
    }

    // Maps the digit key bits to 0..9, or -2 when no digit key is down
    private static int findPressedKey(int n) {
        // Bits are tested in order from 0 to 9, so when several digit keys are down the lowest
        // digit wins.
        if ((n & 0x400) != 0) {
            return 0;
        }
        if ((n & 0x40000) != 0) {
            return 1;
        }
        if ((n & 0x80000) != 0) {
            return 2;
        }
        if ((n & 0x100000) != 0) {
            return 3;
        }
        if ((n & 0x200000) != 0) {
            return 4;
        }
        if ((n & 0x400000) != 0) {
            return 5;
        }
        if ((n & 0x800000) != 0) {
            return 6;
        }
        if ((n & 0x1000000) != 0) {
            return 7;
        }
        if ((n & 0x2000000) != 0) {
            return 8;
        }
        if ((n & 0x4000000) != 0) {
            return 9;
        }
        return -2;
    }

    /**
     * Draws a label at x 20 and its value; a selected row (bl) also gets tappable arrows. Rows
     * labelled with text 454 or 563 centre the value at x 240 and get a left arrow that sets
     * arrowChoice to 0 and a right arrow that sets it to 1. Other rows get only the right arrow
     * beside n2.
     */
    private static void drawLabeledField(String string, String string2, int n, int n2, boolean bl) {
        GameCanvas.drawText(GameCanvas.graphics, string, 20, n, 1, bl ? 1 : 0);
        int n3 = GameCanvas.stringWidth(string2, 0);
        if (bl) {
            measuredWidth = n3;
        }
        GameCanvas.graphics.setColor(6842729);
        if (bl) {
            if (string.equals(GameCanvas.getText(454)) || string.equals(GameCanvas.getText(563))) {
                n2 = 240;
                // Each tap box is 30 by 30 around its icon. With a 40-pixel value the right icon
                // sits at 240 + 20 + 2 = 262, and its box starts at 247.
                if (GameCanvas.tappedIn(240 + (n3 >> 1) + 2 - 15, n + 11 - 15 - 10, 30, 30)) {
                    GameCanvas.arrowChoice = 1;
                } else if (GameCanvas.tappedIn(240 - (n3 >> 1) - 13 - 15, n + 11 - 15 - 10, 30, 30)) {
                    GameCanvas.arrowChoice = 0;
                }
                if (string.equals(GameCanvas.getText(563))) {
                    GameCanvas.sprites[2].drawIcon(GameCanvas.graphics, 22, 240 - (n3 >> 1) - 13, n - 2 - 7, 0);
                    GameCanvas.sprites[2].drawIcon(GameCanvas.graphics, 21, 240 + (n3 >> 1) + 2, n - 2 - 7, 0);
                } else {
                    GameCanvas.sprites[2].drawIcon(GameCanvas.graphics, 22, 240 - (n3 >> 1) - 13, n - 2 - 4, 0);
                    GameCanvas.sprites[2].drawIcon(GameCanvas.graphics, 21, 240 + (n3 >> 1) + 2, n - 2 - 4, 0);
                }
            } else {
                if (GameCanvas.tappedIn(n2 + (n3 >> 1) + 2, n, 30, 30)) {
                    GameCanvas.arrowChoice = 1;
                }
                GameCanvas.sprites[2].drawIcon(GameCanvas.graphics, 21, n2 + (n3 >> 1) + 2, n, 0);
            }
        }
        // The value's x matches the arrows: 240 for the two special labels and n2 for the rest.
        if (string.equals(GameCanvas.getText(454)) || string.equals(GameCanvas.getText(563))) {
            if (string.equals(GameCanvas.getText(563))) {
                GameCanvas.drawText(GameCanvas.graphics, string2, 240, n, 2, bl ? 1 : 0);
            } else {
                GameCanvas.drawText(GameCanvas.graphics, string2, 240, n, 2, bl ? 1 : 0);
            }
        } else {
            GameCanvas.drawText(GameCanvas.graphics, string2, n2, n, 2, 0);
        }
    }

    /**
     * Draws a label at x 53 and the value at x 158. When bl is set it also draws six entry slots,
     * underlining each empty one, with a cursor that shows for 6 of every 9 frames.
     */
    private static void drawTextField(String string, String string2, int n, boolean bl) {
        int n2;
        int n3;
        int n4;
        GameCanvas.drawText(GameCanvas.graphics, string, 53, n, 1, bl ? 1 : 0);
        GameCanvas.stringWidth(string, 0);
        GameCanvas.graphics.setColor(0xFF0000);
        if (!bl) {
            GameCanvas.drawText(GameCanvas.graphics, string2, 158, n, 1, 0);
            return;
        }
        long l = System.currentTimeMillis() - lastKeyTime;
        // bl2 becomes true once typing has paused for over 1200 ms or after a deletion; then a
        // full buffer shows no underlines and an empty one blinks only slot 0.
        boolean bl2 = l > 1200L || charCommitted;
        int n5 = string2.length();
        int n6 = 0;
        while (n6 < 6) {
            // A slot stays without an underline while it holds a character or the blinking cursor
            n4 = 0;
            if (!bl2) {
                n4 = n6 == n5 && GameCanvas.frameCount % 9 <= 5 || n6 < n5 ? 1 : 0;
            } else if (n5 == 0 && GameCanvas.frameCount % 9 <= 5 && n6 == 0) {
                n4 = 1;
            } else if (n5 == 6) {
                n4 = 1;
            } else if ((n6 < n5 || n6 == n5 && GameCanvas.frameCount % 9 <= 5) && n5 != 0) {
                n4 = 1;
            }
            if (n4 == 0) {
                // Underlines start at the end of the text and sit 13 pixels apart, each 10 long;
                // with two characters typed, slot 4 begins 26 pixels past the text.
                n3 = 158 + (n5 == 0 ? 0 : GameCanvas.stringWidth(string2.substring(0, n5), 0) - GameCanvas.textOffset);
                n2 = 158 + (n5 == 0 ? 0 : GameCanvas.stringWidth(string2.substring(0, n5), 0) - GameCanvas.textOffset);
                Painter.drawLine(GameCanvas.graphics, n3 + (n6 - string2.length()) * 13, n + 7, n2 + (n6 - string2.length()) * 13 + 10, n + 7);
            }
            ++n6;
        }
        // drawingCursor is true only during this drawText call, so the text drawing can tell this
        // field apart.
        drawingCursor = true;
        GameCanvas.drawText(GameCanvas.graphics, string2, 158, n, 1, 1);
        drawingCursor = false;
    }

    /**
     * Draws a row background and then its text. For screenState 512 and 16384 both are placed
     * relative to (n, n2); every other state fixes the background at x 36. bl picks the
     * highlighted frame, and drawEntryText is always told to keep the value on the same line.
     */
    private static void drawEntry(String string, String string2, int n, int n2, int n3, boolean bl, boolean bl2) {
        if (screenState == 512) {
            if (!bl) {
                GameCanvas.sprites[5].drawFrame(GameCanvas.graphics, 73, n, n2 + 5 + 1, 0, 0, 0);
            } else {
                GameCanvas.sprites[5].drawFrame(GameCanvas.graphics, 74, n, n2 + 5 + 1, 0, 0, 0);
            }
        } else if (screenState == 16384) {
            if (!bl) {
                GameCanvas.sprites[5].drawFrame(GameCanvas.graphics, 49, n + 5, n2 + 5 + 1, 0, 0, 0);
            } else {
                GameCanvas.sprites[5].drawFrame(GameCanvas.graphics, 60, n + 5, n2 + 5 + 1, 0, 0, 0);
            }
        } else if (!bl) {
            GameCanvas.sprites[5].drawFrame(GameCanvas.graphics, 49, 36, n2 - 5, 0, 0, 0);
        } else {
            GameCanvas.sprites[5].drawFrame(GameCanvas.graphics, 60, 36, n2 - 5, 0, 0, 0);
        }
        if (screenState == 512) {
            MenuScreen.drawEntryText(string, string2, n + 32, n2 + 5 + 2, n3, bl, false, bl2);
            return;
        }
        if (screenState == 16384) {
            MenuScreen.drawEntryText(string, string2, n + 24, n2 + 5 + 1, n3, bl, false, bl2);
            return;
        }
        MenuScreen.drawEntryText(string, string2, n, n2, n3, bl, false, bl2);
    }

    /**
     * The label's x is n + 51 plus a per-state shift n4, and the value's position also depends on
     * screenState. bl2 moves the value to a second line at x 160, one line height plus 4 lower. bl
     * stores the value width in measuredWidth and, in most states, passes 1 instead of 3 as the
     * last drawText argument.
     */
    private static void drawEntryText(String string, String string2, int n, int n2, int n3, boolean bl, boolean bl2, boolean bl3) {
        GameCanvas.getText(564);
        int n4 = 0;
        if (screenState == 34) {
            n4 = -5;
        }
        if (screenState == 8388612) {
            n4 = 20;
        }
        if (screenState == 512) {
            n4 = 12;
        }
        if (screenState == 16384) {
            n4 = 12;
        }
        if (screenState == 1048584 || screenState == 73) {
            n4 = 24;
        }
        GameCanvas.drawText(GameCanvas.graphics, string, n + 51 + n4, n2, 2, bl3 ? 1 : 0);
        if (bl2) {
            n3 = 160;
            n2 += GameCanvas.lineHeights[0] - -4;
        }
        int n5 = GameCanvas.stringWidth(string2, 0);
        GameCanvas.getText(564);
        if (bl) {
            measuredWidth = n5;
        }
        GameCanvas.graphics.setColor(6842729);
        if (screenState == 512 || screenState == 16384) {
            if (screenState == 512) {
                GameCanvas.drawText(GameCanvas.graphics, string2, n3 + 111 + 23 + 32, n2 + 30, 2, bl ? 1 : 3);
            } else {
                GameCanvas.drawText(GameCanvas.graphics, string2, n3 + 111 + 23, n2, 2, bl ? 1 : 3);
            }
        } else if (screenState == 34) {
            GameCanvas.drawText(GameCanvas.graphics, string2, n3 - 68, n2, 1, bl ? 1 : 0);
        } else if (screenState == 73) {
            GameCanvas.drawText(GameCanvas.graphics, string2, n3 + 111 - 30, n2 - 13, 2, 1);
        } else if (screenState == 1048584) {
            GameCanvas.drawText(GameCanvas.graphics, string2, n3 + 111 - 28, n2 - 14, 2, bl ? 1 : 0);
        } else if (screenState == 39 || screenState == 8388612) {
            GameCanvas.drawText(GameCanvas.graphics, string2, n3 + 111 + 16, n2, 2, bl ? 1 : 3);
        } else {
            GameCanvas.drawText(GameCanvas.graphics, string2, n3 + 111, n2, 2, bl ? 1 : 3);
        }
    }

    /**
     * In state 4097 the value goes at x 240 on the label's row; in 4100 it goes at the label's x;
     * in any other state it also drops 10 pixels. bl first moves the value down one line plus 4.
     */
    private static void drawTitleRow(String string, String string2, int n, int n2, boolean bl) {
        if (screenState == 4097) {
            GameCanvas.drawText(GameCanvas.graphics, string, n, n2, 1, 0);
        } else {
            GameCanvas.drawText(GameCanvas.graphics, string, n, n2, 2, 0);
        }
        if (bl) {
            n2 += GameCanvas.lineHeights[0] + 4;
        }
        GameCanvas.stringWidth(string, 0);
        if (screenState != 4097) {
            int n3 = screenState;
        }
        if (screenState == 4097) {
            GameCanvas.drawText(GameCanvas.graphics, string2, 240, n2, 4, 1);
        } else if (screenState == 4100) {
            GameCanvas.drawText(GameCanvas.graphics, string2, n, n2, 2, 1);
        } else {
            GameCanvas.drawText(GameCanvas.graphics, string2, n, n2 + 10, 2, 1);
        }
    }

    // Loads the saved settings when bl is false, stores them when it is true
    private static void syncRecords(boolean bl) {
        int n;
        // The buffer is allocated once and then kept, so a save after a load writes back unchanged
        // every byte that has no field, as it was read.
        if (saveBuffer == null) {
            saveBuffer = new byte[45];
        }
        try {
            RecordStore recordStore = RecordStore.openRecordStore("newDBSystem", true);
            // An empty store only gets the buffer added as its first record; in that call no
            // fields are read or written, whichever way bl is set.
            if (recordStore.getNumRecords() > 0) {
                int n2;
                if (!bl) {
                    recordStore.getRecord(1, saveBuffer, 0);
                    for (n2 = 0; n2 <= 4; ++n2) {
                        // Slots 0 to 4 sit at byte offsets 0, 4, 8, 12 and 16.
                        n = 0 + (n2 << 2);
                        levelIndex[n2] = GameCanvas.readInt(saveBuffer, n);
                    }
                    roundScore = GameCanvas.readInt(saveBuffer, 20);
                    drawCount2 = GameCanvas.readInt(saveBuffer, 24);
                    // lastScore sits at offset 32 and drawCount at 28, and the save branch uses
                    // the same offsets.
                    lastScore = GameCanvas.readInt(saveBuffer, 32);
                    drawCount = GameCanvas.readInt(saveBuffer, 28);
                    bestScore = GameCanvas.readInt(saveBuffer, 40);
                } else {
                    MenuScreen.writeSlot(0, levelIndex[0]);
                    MenuScreen.writeSlot(4, levelIndex[1]);
                    MenuScreen.writeSlot(8, levelIndex[2]);
                    MenuScreen.writeSlot(12, levelIndex[3]);
                    MenuScreen.writeSlot(16, levelIndex[4]);
                    MenuScreen.writeSlot(20, roundScore);
                    MenuScreen.writeSlot(24, drawCount2);
                    MenuScreen.writeSlot(32, lastScore);
                    MenuScreen.writeSlot(28, drawCount);
                    MenuScreen.writeSlot(40, bestScore);
                    recordStore.setRecord(1, saveBuffer, 0, saveBuffer.length);
                }
            } else {
                recordStore.addRecord(saveBuffer, 0, saveBuffer.length);
            }
            recordStore.closeRecordStore();
            return;
        }
        catch (Exception exception) {
            return;
        }
    }

    /**
     * Writes n2 into saveBuffer at byte offset n; nothing reaches the store until syncRecords
     * calls setRecord.
     */
    private static void writeSlot(int n, int n2) {
        GameCanvas.writeInt(saveBuffer, n, n2);
    }

    /**
     * Returns roundScore reduced in proportion to how far the mode's bonusTable entry exceeds a
     * threshold for level n, which runs from 0 to 3. Mode 4, and modes 2 or 3 at level 4 or 5,
     * return roundScore unchanged.
     */
    private static int computeAdjustedTime() {
        int n = 0;
        long l = roundScore;
        int n2 = -1;
        int n3 = -1;
        int n4 = 0;
        int n5 = bonusTable[4];
        switch (GameCanvas.gameMode) {
            case 1: 
            case 5: {
                n5 = bonusTable[GameCanvas.gameMode == 5 ? 0 : 4];
                byte[] byArray = MenuScreen.expandBytes(24, GameCanvas.levelSeed);
                int n6 = byArray.length;
                // A missing id leaves its index at -1, which divides to row 0.
                int n7 = GameCanvas.activeId == -1 ? MenuScreen.defaultKey : GameCanvas.activeId;
                // The search stops once both ids are found; mode 5 stops as soon as the active id
                // is found.
                for (int i = 0; i < n6 && (n2 == -1 || n3 == -1); ++i) {
                    if (byArray[i] == n7) {
                        n2 = i;
                        if (GameCanvas.gameMode == 5) break;
                    }
                    if (GameCanvas.gameMode != 1 || byArray[i] != GameCanvas.targetId) continue;
                    n3 = i;
                }
                // Positions fall in rows of 8: index 10 gives row 1, and clampRow turns any index
                // of 24 or more into row 2.
                int n8 = n2 / 8;
                int n9 = n3 / 8;
                int n10 = MenuScreen.clampRow(n2, n8);
                int n11 = MenuScreen.clampRow(n3, n9);
                if (GameCanvas.gameMode == 1) {
                    n = transitionTable[n10][n11];
                    break;
                }
                // Mode 5 counts rows from the other end: row 0 gives level 3 and row 2 gives level
                // 1.
                n = 3 - n10;
                break;
            }
            case 2: 
            case 3: {
                n5 = bonusTable[GameCanvas.gameMode == 3 ? 2 : 3];
                // In mode 3, stages 0 to 5 give 0 and later ones climb every two stages, so stage
                // 9 gives (3 >> 1) + 1 = 2. In mode 2, stages up to 2 give 0 and later ones give
                // (stage - 1) >> 1, so stage 7 gives 3.
                int n6 = GameCanvas.gameMode == 3 ? (GameCanvas.stageIndex > 5 ? (GameCanvas.stageIndex - 6 >> 1) + 1 : GameCanvas.stageIndex / 6) : (GameCanvas.stageIndex > 2 ? GameCanvas.stageIndex - 1 >> 1 : 0);
                // Values above 5 match no case and keep level 0 with the reduction still applied.
                switch (n6) {
                    case 0: 
                    case 1: 
                    case 2: 
                    case 3: {
                        n = n6;
                        break;
                    }
                    case 4: 
                    case 5: {
                        n4 = 1;
                        break;
                    }
                }
                break;
            }
            case 4: {
                n4 = 1;
                n5 = bonusTable[1];
            }
        }
        if (n4 == 0) {
            // Mode 3 uses hardThresholds, mode 2 uses altThresholds and every other mode uses
            // easyThresholds.
            byte by = easyThresholds[n];
            if (GameCanvas.gameMode == 3) {
                by = hardThresholds[n];
            } else if (GameCanvas.gameMode == 2) {
                by = altThresholds[n];
            }
            // Reduce the time in proportion to how far the bonus exceeds the threshold
            if (n5 > by) {
                // (n5 - by) * 1000 / n5 is the excess in truncated thousandths. For roundScore
                // 60000, bonus 50 and threshold 40 it is 200; then 200 * 60000 * 100 / 100000 =
                // 12000, leaving 48000.
                l -= (n5 - by) * 1000 / n5 * l * 100L / 100000L;
            }
        }
        return (int)l;
    }

    /**
     * Returns row 2 for any index of 24 or more and otherwise the row passed in, so index 26,
     * which divides to row 3, is folded into row 2.
     */
    private static int clampRow(int n, int n2) {
        if (n >= 24) {
            return 2;
        }
        return n2;
    }

    /**
     * Moves slot n's levelIndex through levelTable with cycleIndex and copies the new table value
     * into bonusTable[n]; slot 5 leaves both unchanged.
     */
    private static void advanceLevel(int n) {
        if (n == 5) {
            return;
        }
        levelIndex[n] = GameCanvas.cycleIndex(64, 4, levelIndex[n], levelTable.length, true);
        bonusTable[n] = levelTable[levelIndex[n]];
    }

    /**
     * Puts the item cursor back on the first item and clears editIndex and compactMode.
     */
    private static void resetState2() {
        currentItem = 0;
        GameCanvas.editIndex = -1;
        compactMode = false;
    }

    /**
     * Points currentItem at activeId within itemGroup; updateTextInput reads currentItem through
     * lookupItemValue.
     */
    public static void refreshCursor() {
        currentItem = GameCanvas.findItemIndex(GameCanvas.activeId, GameCanvas.itemGroup);
    }
}
