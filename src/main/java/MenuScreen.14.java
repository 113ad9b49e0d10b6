/**
 * Paints and drives three menu screens, chosen by screenState, on each call of paintScreen,
 * keeping all its state in static fields shared with GameCanvas and SpriteSheet. Each call first
 * compares the cursor, page and repaint flags with their last painted values, marks the changed
 * rectangles through SpriteSheet.invalidate and sets redraw, which gates the costlier bracket,
 * table and wrapped-text drawing further down. It then draws the current screen and reads keys and
 * touches to change the option, page or scroll position, and it may rebuild and store
 * GameCanvas.roster. drawMatchup is the shared helper that shows a title, a score line and two
 * flagged team names. At the end of the call, key 4096 leaves the screen through onCommand.
 */
public final class MenuScreen extends GameCanvas {

    private static int[] intBuffer;
    private static short[][] shortTables;
    private static byte[][] byteTables;
    /**
     * Chooses the screen paintScreen draws: 0x400000, 0x400002 or 0x400003. Any other value still
     * runs the shared invalidation and the exit-key handling.
     */
    public static int screenState;
    /**
     * Current cursor position in the item list. Each frame it is compared with lastCursor to see
     * whether the cursor moved.
     */
    static int selectedIndex;
    /**
     * The selectedIndex that was last painted; any difference triggers invalidation, after which
     * the two are synced again.
     */
    static int lastCursor;
    /**
     * Picks the content shown (values 1 to 4 are handled). On screen 0x400000, zones 2 and 3 also
     * index roundProgress and stageResults at cursorZone - 1.
     */
    static int cursorZone;
    /**
     * On screen 0x400002 this selects the reduced layout, and it turns the exit key into command
     * 2051 instead of 2055.
     */
    private static boolean compact;
    private static boolean altLayout;
    public static boolean enabled;
    private static boolean flagShown;
    private static short[] shortBuffer;
    private static int[] intTable;
    private static boolean flagReady;
    private static short[] shortValues;
    private static short[] shortData;
    /**
     * Page-arrow mode on screen 0x400003: 0 draws the upper arrow, 1 the lower, 2 both, and -1
     * blanks both arrow spots.
     */
    private static int arrowState;
    /**
     * optionIndex as last seen; on screen 0x400000 a mismatch forces a full-screen invalidation.
     */
    private static int lastMode;
    /**
     * Set whenever this frame invalidated a region; brackets, tables, the matchup and wrapped
     * descriptions are drawn only while it is true.
     */
    public static boolean redraw;
    /**
     * Maps optionIndex to the text id used as the drawMatchup title outside screen 0x400002.
     */
    private static int[] itemCosts;
    /**
     * When true, screen 0x400000 runs the block that advances the stage or rebuilds the roster for
     * zones 2 and 3.
     */
    private static boolean hasSelection;
    /**
     * Small state for the zone-4 option scroller: 1 lets scrollSelect change the option, 3 becomes
     * 1 on the next frame, and 0x400003 and the exit key reset it to 0.
     */
    public static int phase3;
    /**
     * Index of the first item in the four-slot visible window of the list.
     */
    private static int scrollOffset2;
    private static int phase1;
    private static boolean flagBusy;
    private static boolean flagDone;

    /**
     * Works as a per-frame step: invalidation first, then the per-screen drawing and input, then
     * the exit key. Everything drawn afterwards depends on the redraw flag and the rectangles
     * marked here.
     */
    private static void paintScreen() {

        // The cursor moved, so the header strip and the list area are marked for repainting.
        if (lastCursor != selectedIndex) {
            SpriteSheet.invalidate(0, 31, 320, 12);
            SpriteSheet.invalidate(56, 35, 292 - 79, 118 - 59);
            redraw = true;
            // Keeps the cursor inside a window of four. With scrollOffset2 = 3 and selectedIndex =
            // 7, 7 >= 7 holds, so the offset becomes 4 and the window covers items 4..7.
            if (selectedIndex >= scrollOffset2 + 4) {
                scrollOffset2 = selectedIndex - 3;
                SpriteSheet.invalidate(56, 35, 292 - 79, 118 - 59);
            } else if (selectedIndex < scrollOffset2) {
                scrollOffset2 = selectedIndex;
                SpriteSheet.invalidate(56, 35, 292 - 79, 118 - 59);
            } else if (selectedIndex == 0) {
                scrollOffset2 = 0;
                SpriteSheet.invalidate(56, 35, 292 - 79, 118 - 59);
            } else {
                if (screenState == 0x400002) {
                    int j = 2;
                    // The pitch widens to 79 (53 + 26) on screen 0x400002 when threeColumns is
                    // false, spreading two columns over the same width.
                    if (GameCanvas.threeColumns) {
                        j = 3;
                    }
                    int i1;
                    if (j < 3) {
                        i1 = 26;
                    } else {
                        i1 = 0;
                    }
                    int k1 = 56 + (53 + i1) * ((selectedIndex - scrollOffset2) % 4);
                    SpriteSheet.invalidate(k1, 43, 110 - 56, 100 - 43);
                    k1 = 56 + (53 + i1) * ((lastCursor - scrollOffset2) % 4);
                    SpriteSheet.invalidate(k1, 43, 110 - 56, 100 - 43);
                } else {
                    int l = 56 + 53 * ((selectedIndex - scrollOffset2) % 4);
                    SpriteSheet.invalidate(l, 43, 110 - 56, 100 - 43);
                    l = 56 + 53 * ((lastCursor - scrollOffset2) % 4);
                    SpriteSheet.invalidate(l, 43, 110 - 56, 100 - 43);
                }
            }
            // The whole content area of the current screen is invalidated as well, so every known
            // screen repaints its full list region when the cursor moves.
            if (screenState == 0x400000) {
                SpriteSheet.invalidate(10, 30, 310 - 10, 220 - 30);
            } else if (screenState == 0x400002) {
                SpriteSheet.invalidate(0, 30, 320 - 0, 290 - 30);
            } else if (screenState == 0x400003) {
                SpriteSheet.invalidate(0, 23, 320 - 0, 235 - 23);
            }
            // Syncing here means the next frame repaints only if the cursor moves again.
            lastCursor = selectedIndex;
        }
        // A page change repaints everything below y = 88 and records the shown page.
        if (GameCanvas.pageIndex != GameCanvas.shownPageIndex) {
            SpriteSheet.invalidate(0, 88, 320 - 0, 240 - 88);
            GameCanvas.shownPageIndex = GameCanvas.pageIndex;
            redraw = true;
        }
        // needsRepaint is consumed here. Setting it later in the frame, as the scroll keys do,
        // takes effect on the next call.
        if (GameCanvas.needsRepaint) {
            SpriteSheet.invalidate(10, 30, 310 - 10, 220 - 30);
            GameCanvas.needsRepaint = false;
            redraw = true;
        }
        switch (screenState) {
            case 0x400000:
                // A menu change, a forced refresh or a new option repaints the whole screen.
                // Setting needsRepaint also invalidates the content area again on the following
                // frame.
                if (GameCanvas.shownMenuId != GameCanvas.menuId || GameCanvas.forceRefresh || lastMode != GameCanvas.optionIndex) {
                    SpriteSheet.invalidate(0, 0, 320 - 0, 240 - 0);
                    GameCanvas.needsRepaint = true;
                    lastMode = GameCanvas.optionIndex;
                }
                handleKeyAction(94, true);
                GameCanvas.drawPanel(2, 50, 166, 2);
                GameCanvas.graphics.setColor(0x3e3e3f);
                SpriteSheet.drawLine(GameCanvas.graphics, 10 + 1, 90, 309, 90);
                drawItemList();
                if (hasSelection) {
                    // The zone-2 threshold is 1 when entryCount >> 1 exceeds 2 (entryCount >= 6)
                    // and 2 otherwise. For example, entryCount 8 gives 4 > 2, so the threshold is
                    // 1. Zone 3 needs progress above 3.
                    if (cursorZone == 3 && GameCanvas.roundProgress[cursorZone - 1] > 3 || cursorZone == 2 && GameCanvas.roundProgress[cursorZone - 1] >= (GameCanvas.entryCount >> 1 > 2 ? 1 : 2)) {
                        // Exactly at the threshold, the round is reset before moving to stage 2.
                        if (cursorZone == 2 && GameCanvas.roundProgress[cursorZone - 1] == (GameCanvas.entryCount >> 1 > 2 ? 1 : 2)) {
                            GameCanvas.resetRound();
                        }
                        GameCanvas.nextStage = 2;
                    } else if (cursorZone == 2 && (GameCanvas.roundProgress[cursorZone - 1] < (GameCanvas.entryCount >> 1 > 2 ? 1 : 2) || GameCanvas.roundProgress[cursorZone - 1] == 2 && GameCanvas.stageResults[cursorZone - 1] == 0)) {
                        short aword0[] = new short[32];
                        // Outside custom mode the count comes from levelIndex: 2 * level below
                        // level 5, and level + 5 from level 5 on. Level 3 gives 6 and level 6
                        // gives 11.
                        int l2 = GameCanvas.entryCount;
                        if (!GameCanvas.customMode) {
                            l2 = GameCanvas.levelIndex << 1;
                            if (GameCanvas.levelIndex >= 5) {
                                l2 = GameCanvas.levelIndex + 5;
                            }
                        }
                        // Counts below 10 are rounded down to even, so 7 becomes 6. Larger counts
                        // are passed unchanged.
                        if (l2 < 10) {
                            GameCanvas.fillRoster(aword0, (l2 >> 1) << 1, false);
                        } else {
                            GameCanvas.fillRoster(aword0, l2, false);
                        }
                        // Copies the first rosterSizes[l2 >> 1] entries into both roster and
                        // baseRoster. The temporary array holds 32 entries, so that size cannot
                        // exceed 32.
                        for (int k4 = 0; k4 < GameCanvas.rosterSizes[l2 >> 1]; k4++) {
                            GameCanvas.roster[k4] = GameCanvas.baseRoster[k4] = aword0[k4];
                        }

                        // Custom mode marks the unused slots up to 16 with -1. When the roster
                        // already has 16 or more entries, nothing changes.
                        if (GameCanvas.customMode) {
                            for (int l4 = GameCanvas.rosterSizes[l2 >> 1]; l4 < 16; l4++) {
                                GameCanvas.roster[l4] = -1;
                            }

                        }
                        GameCanvas.resetRound();
                        GameCanvas.nextStage = GameCanvas.roundProgress[cursorZone - 1];
                    }
                    // Runs whenever hasSelection is set in custom mode, even if neither branch
                    // above changed the roster.
                    if (GameCanvas.customMode) {
                        GameCanvas.storeRoster(32, GameCanvas.roster);
                    }
                }
                // Stage progress is measured as stageIndex * 8 + stageStep. Zone 3 shows the
                // finished bracket past 40, or at exactly 40 once the stage is finished (for
                // example stageIndex 5, step 0). Zone 2 uses 9 in the same way.
                if (cursorZone == 3 && ((GameCanvas.stageIndex << 3) + GameCanvas.stageStep > 40 || ((GameCanvas.stageIndex << 3) + GameCanvas.stageStep == 40) && GameCanvas.stageFinished) || cursorZone == 2 && ((GameCanvas.stageIndex << 3) + GameCanvas.stageStep == 9 && GameCanvas.stageFinished || (GameCanvas.stageIndex << 3) + GameCanvas.stageStep > 9)) {
                    if (redraw) {
                        // Zone 2 before 33 resets the round and draws the bracket at level 2.
                        // Later stages draw at the zone's recorded progress.
                        if (cursorZone == 2 && (GameCanvas.stageIndex << 3) + GameCanvas.stageStep < 33) {
                            GameCanvas.resetRound();
                            GameCanvas.drawBracket(true, GameCanvas.roster, 2);
                        } else {
                            GameCanvas.drawBracket(true, GameCanvas.roster, GameCanvas.roundProgress[cursorZone - 1]);
                        }
                    }
                } else if (cursorZone == 2 && (GameCanvas.stageIndex << 3) + GameCanvas.stageStep <= 9) {
                    if (redraw) {
                        GameCanvas.resetRound();
                        GameCanvas.drawBracket(false, GameCanvas.roster, 2);
                    }
                } else if (cursorZone == 4) {
                    if (redraw) {
                        drawMatchup();
                    }
                    if (phase3 == 1) {
                        int i3 = 0;
                        // The setting is stored and the screen marked dirty only when scrollSelect
                        // returns a different option.
                        if ((i3 = GameCanvas.scrollSelect(64, 4, GameCanvas.optionIndex, 8, true)) != GameCanvas.optionIndex) {
                            GameCanvas.optionIndex = i3;
                            GameCanvas.setSetting(4, GameCanvas.optionIndex);
                            GameCanvas.dirty = true;
                        }
                        // The same key check at the end of paintScreen also runs in this frame, so
                        // phase3 is put back to 0 there and the exit command follows.
                        if (GameCanvas.isKeyDown(4096)) {
                            GameCanvas.optionIndex = 0;
                            phase3 = 2;
                            GameCanvas.setSetting(4, GameCanvas.optionIndex);
                            GameCanvas.dirty = true;
                        }
                    } else if (phase3 == 3) {
                        phase3 = 1;
                    }
                } else {
                    if (redraw) {
                        // The vertical offset is -22 for zone 3 and -3 for the other zones.
                        GameCanvas.drawTable(cursorZone, GameCanvas.customMode, cursorZone != 3 ? -3 : -22);
                    }
                    if (cursorZone == 3) {
                        int j3 = 0;
                        // The raw scrolled value is recorded in lastMode before clamping, so the
                        // full-repaint check at the top compares against the unclamped value.
                        GameCanvas.optionIndex = j3 = GameCanvas.scrollSelect(64, 4, GameCanvas.optionIndex, 8, false);
                        lastMode = j3;
                        GameCanvas.optionIndex = GameCanvas.clampOption(j3);
                        drawMessage(875);
                    }
                    // This overwrites the option chosen above unless the cursor is on item 13.
                    if (selectedIndex != 13) {
                        GameCanvas.optionIndex = 0;
                    }
                    if (phase3 == 3) {
                        phase3 = 1;
                    }
                }
                // up key or upper arrow scrolls back, down key or lower arrow scrolls forward
                if (!(GameCanvas.isKeyDown(1) || GameCanvas.isTouchIn(146, 86, 28, 36) && GameCanvas.touchReleased)) {
                    if (GameCanvas.isKeyDown(16) || GameCanvas.isTouchIn(146, 184, 28, 36) && GameCanvas.touchReleased) {
                        GameCanvas.needsRepaint = true;
                        // Stepping back when the limit is reached keeps scrollY below scrollMax.
                        // With scrollMax 12 and scrollY 8, the step to 12 is undone and scrollY
                        // stays 8.
                        GameCanvas.scrollY += 4;
                        if (GameCanvas.scrollY >= GameCanvas.scrollMax) {
                            GameCanvas.scrollY -= 4;
                        }
                    }
                } else {
                    GameCanvas.needsRepaint = true;
                    GameCanvas.scrollY -= 4;
                    // Scrolling up is clamped at 0 rather than undone.
                    if (GameCanvas.scrollY <= 0) {
                        GameCanvas.scrollY = 0;
                    }
                }
                drawMessage(875);
                break;

            case 0x400002:
                // Consumes forceRefresh and records the shown menu id, so this repaint happens
                // once per change.
                if (GameCanvas.shownMenuId != GameCanvas.menuId || GameCanvas.forceRefresh) {
                    SpriteSheet.invalidate(0, 30, 320 - 0, 290 - 30);
                    GameCanvas.shownMenuId = GameCanvas.menuId;
                    if (GameCanvas.forceRefresh) {
                        GameCanvas.forceRefresh = false;
                    }
                }
                // This screen marks the canvas dirty on every frame.
                GameCanvas.dirty = true;
                if (compact) {
                    phase1 = 1;
                }
                if (!compact) {
                    handleKeyAction(93, true);
                    GameCanvas.drawPanel(6, 50, 193, 2);
                    GameCanvas.graphics.setColor(0x3e3e3f);
                    SpriteSheet.drawLine(GameCanvas.graphics, 10 + 1, 90 + 1, 309, 90 + 1);
                    drawItemList();
                    if (cursorZone == 4) {
                        drawMatchup();
                    } else {
                        drawStatusBar(cursorZone, 20 + 7);
                    }
                } else {
                    drawMenuBackground();
                    GameCanvas.drawPanel(6, 50 + 12, 156, 2);
                    if (cursorZone == 4) {
                        drawMatchup();
                    } else {
                        drawStatusBar(GameCanvas.modeIndex, 20);
                    }
                }
                // Uses isKeyHit rather than the isKeyDown check at the end of the method. The
                // roster is regenerated for the zone: zone 2 passes entryCount >> 1 below 10
                // entries and entryCount - 5 otherwise, so 8 gives 4 and 12 gives 7.
                if (GameCanvas.isKeyHit(4096)) {
                    if (compact) {
                        GameCanvas.fillRoster(GameCanvas.roster, GameCanvas.entryCount, false);
                        GameCanvas.storeRoster(32, GameCanvas.roster);
                    } else {
                        switch (cursorZone) {
                            case 1:
                                GameCanvas.fillRoster(GameCanvas.roster, GameCanvas.entryCount, false);
                                break;

                            case 2:
                                if (GameCanvas.entryCount < 10) {
                                    GameCanvas.fillGroupRoster(GameCanvas.roster, GameCanvas.entryCount >> 1, false);
                                } else {
                                    GameCanvas.fillGroupRoster(GameCanvas.roster, GameCanvas.entryCount - 5, false);
                                }
                                break;

                            case 3:
                                GameCanvas.fillGroupRoster(GameCanvas.roster, 8, false);
                                break;
                        }
                    }
                    // The three caches are always cleared together, keyed on tableCache alone.
                    if (GameCanvas.tableCache != null) {
                        GameCanvas.tableCache = null;
                        GameCanvas.nameCache = null;
                        GameCanvas.imageCache = null;
                    }
                }
                if (!compact) {
                    drawMessage(1125);
                }
                break;

            case 0x400003:
                GameCanvas.dirty = true;
                handleKeyAction(94, true);
                // The arrow x position is (320 - k3) >> 1, because subtraction binds tighter than
                // the shift. With k3 = 20 that is 150, and the touch boxes start 14 pixels left of
                // it.
                int k3 = GameCanvas.sprites[2].getWidth();
                GameCanvas.drawPanel(3, 51, 191, 2);
                GameCanvas.graphics.setColor(0x3e3e3f);
                SpriteSheet.drawLine(GameCanvas.graphics, 10 + 1 - 3, 90 - 1, 309, 90 - 1);
                drawItemList();
                // offset of the description text for the current zone
                int textIndex;
                if (cursorZone == 1) {
                    textIndex = 1;
                } else if (cursorZone == 3) {
                    textIndex = 0;
                } else if (cursorZone == 4) {
                    textIndex = 3;
                } else {
                    textIndex = 2;
                }
                // Items 10 to 12 always use description 3, whatever the zone.
                if (selectedIndex >= 10 && selectedIndex < 13) {
                    textIndex = 3;
                }
                // Cleared on every frame, so the zone-4 scroller on screen 0x400000 starts from 0
                // after this screen.
                phase3 = 0;
                if (GameCanvas.isKeyDown(16) || GameCanvas.isTouchIn((320 - k3 - 0 >> 1) - 14, 189, 28, 36) && GameCanvas.touchReleased) {
                    if (GameCanvas.shownPageIndex < GameCanvas.pageCount - 1) {
                        GameCanvas.pageIndex = GameCanvas.shownPageIndex + 1;
                    } else {
                        GameCanvas.pageIndex = GameCanvas.shownPageIndex;
                    }
                    // With three pages, page 2 shows only the upper arrow, page 0 only the lower
                    // arrow, and page 1 both.
                    if (GameCanvas.pageIndex == GameCanvas.pageCount - 1) {
                        arrowState = 0;
                    } else if (GameCanvas.pageIndex == 0) {
                        arrowState = 1;
                    } else if (GameCanvas.pageIndex < GameCanvas.pageCount - 1 && GameCanvas.pageIndex > 0) {
                        arrowState = 2;
                    }
                }
                // Moving up never goes below page 0, and it leaves pageIndex unchanged on the
                // first page.
                if (GameCanvas.isKeyDown(1) || GameCanvas.isTouchIn((320 - k3 - 0 >> 1) - 14, 72, 28, 36) && GameCanvas.touchReleased) {
                    if (GameCanvas.shownPageIndex > 0) {
                        GameCanvas.pageIndex = GameCanvas.shownPageIndex - 1;
                    }
                    if (GameCanvas.pageIndex == GameCanvas.pageCount - 1) {
                        arrowState = 0;
                    } else if (GameCanvas.pageIndex == 0) {
                        arrowState = 1;
                    } else if (GameCanvas.pageIndex < GameCanvas.pageCount - 1 && GameCanvas.pageIndex > 0) {
                        arrowState = 2;
                    }
                }
                // Descriptions are text ids 25 to 28, chosen by textIndex.
                String s = GameCanvas.getText(textIndex + 25);
                // Description 2 gets a team count: 16 by default, 8 for items 14 to 16, 2 for item
                // 17 and 4 for item 18.
                if (textIndex == 2) {
                    int i2 = 16;
                    if (selectedIndex == 14) {
                        i2 = 8;
                    } else if (selectedIndex == 15 || selectedIndex == 16) {
                        i2 = 8;
                    } else if (selectedIndex == 17) {
                        i2 = 2;
                    } else if (selectedIndex == 18) {
                        i2 = 4;
                    }
                    s = GameCanvas.replace(s, "TEAM_NUM", (new StringBuffer()).append("").append(i2).toString());
                }
                // When the current team's name matches text 172, 173 or 174, description 29
                // replaces the chosen text.
                if (GameCanvas.teamIndex >= 0 && (GameCanvas.teamNames[GameCanvas.teamIndex].equals(GameCanvas.getText(172)) || GameCanvas.teamNames[GameCanvas.teamIndex].equals(GameCanvas.getText(173)) || GameCanvas.teamNames[GameCanvas.teamIndex].equals(GameCanvas.getText(174)))) {
                    s = GameCanvas.getText(29);
                }
                if (redraw) {
                    // Items 14 to 18 ignore s and draw text 30 with their own team count. Odd
                    // items from 1 to 9 draw text 31 instead.
                    if (selectedIndex == 14 || selectedIndex == 15 || selectedIndex == 16 || selectedIndex == 17 || selectedIndex == 18) {
                        String s1 = GameCanvas.getText(30);
                        if (selectedIndex == 14 || selectedIndex == 15 || selectedIndex == 16) {
                            s1 = GameCanvas.replace(s1, "TEAM_NUM", "8");
                        } else if (selectedIndex == 17) {
                            s1 = GameCanvas.replace(s1, "TEAM_NUM", "2");
                        } else if (selectedIndex == 18) {
                            s1 = GameCanvas.replace(s1, "TEAM_NUM", "4");
                        }
                        GameCanvas.drawWrapped(s1, 13, 316 - 0, 108, 10, 8);
                    } else {
                        if (selectedIndex == 1 || selectedIndex == 3 || selectedIndex == 5 || selectedIndex == 7 || selectedIndex == 9) {
                            s = GameCanvas.getText(31);
                        }
                        GameCanvas.drawWrapped(s, 13, 316 - 0, 108, 10, 8);
                    }
                }
                // These checks run after the key handling and override it: no pages blanks both
                // arrows, the first page shows only the lower arrow, and the second of exactly two
                // pages shows only the upper arrow.
                if (GameCanvas.pageCount == 0) {
                    arrowState = -1;
                }
                if (GameCanvas.pageCount > 0 && GameCanvas.pageIndex == 0) {
                    arrowState = 1;
                }
                if (GameCanvas.pageCount == 2 && GameCanvas.pageIndex == 1) {
                    arrowState = 0;
                }
                // Frame 23 is the upper arrow at y = 90 and frame 24 the lower arrow at y = 207,
                // both at the centred x computed from k3.
                switch (arrowState) {
                    case 0:
                        GameCanvas.sprites[2].drawFrame(GameCanvas.graphics, 23, 320 - k3 >> 1, 90, 0);
                        break;

                    case 1:
                        GameCanvas.sprites[2].drawFrame(GameCanvas.graphics, 24, 320 - k3 >> 1, 207, 0);
                        break;

                    case 2:
                        GameCanvas.sprites[2].drawFrame(GameCanvas.graphics, 23, 320 - k3 >> 1, 90, 0);
                        GameCanvas.sprites[2].drawFrame(GameCanvas.graphics, 24, 320 - k3 >> 1, 207, 0);
                        break;

                    case -1:
                        GameCanvas.graphics.setColor(0xffeeeeea);
                        SpriteSheet.fillRect(GameCanvas.graphics, 320 - k3 >> 1, 90, 10, 10);
                        SpriteSheet.fillRect(GameCanvas.graphics, 320 - k3 >> 1, 207, 10, 10);
                        break;
                }
                break;

            default:
                break;
        }
        // The exit key first clears phase3. The compact variant of screen 0x400002 sends 2051 and
        // returns before menuId is reset. Every other case resets menuId, sends 2055, and for zone
        // 3, or zone 2 in custom mode, regenerates and stores the roster.
        if (GameCanvas.isKeyDown(4096)) {
            if (phase3 != 0) {
                phase3 = 0;
            }
            if (compact && screenState == 0x400002) {
                onCommand(2051);
                return;
            }
            GameCanvas.menuId = 0;
            onCommand(2055);
            if (cursorZone == 3) {
                GameCanvas.fillGroupRoster(GameCanvas.roster, 8, false);
                GameCanvas.storeRoster(32, GameCanvas.roster);
            }
            if (cursorZone == 2 && GameCanvas.customMode) {
                if (GameCanvas.entryCount < 10) {
                    GameCanvas.fillGroupRoster(GameCanvas.roster, GameCanvas.entryCount >> 1, false);
                } else {
                    GameCanvas.fillGroupRoster(GameCanvas.roster, GameCanvas.entryCount - 5, false);
                }
                GameCanvas.storeRoster(32, GameCanvas.roster);
            }
        }

    }

    /**
     * The title comes from text 196 on screen 0x400002 and from itemCosts[optionIndex] otherwise.
     * The title row and the matchup row are at y = 103 and 135 on that screen, and 91 and 150
     * elsewhere.
     */
    private static void drawMatchup() {

        int i1;
        int k1;
        if (screenState == 0x400002) {
            GameCanvas.title = GameCanvas.getText(196);
            i1 = 88 + 15;
            k1 = 43 + 4 + 88;
        } else {
            GameCanvas.title = GameCanvas.getText(itemCosts[GameCanvas.optionIndex]);
            i1 = 79 + 12;
            k1 = 47 + 4 + 99;
        }
        GameCanvas.drawString(GameCanvas.graphics, (new StringBuffer()).append(GameCanvas.title).append("").toString(), 160, i1, 2, 1);
        // Stage progress here is stageIndex * 32 + 4 * stageStep. With stageIndex 1 and step 4
        // that gives 48 > 44, so labels 46 and 47 appear around the colon. Otherwise only the bare
        // separator is drawn.
        if (screenState == 0x400002 && (GameCanvas.stageIndex << 5) + 4 * GameCanvas.stageStep > 44) {
            GameCanvas.drawString(GameCanvas.graphics, (new StringBuffer()).append(GameCanvas.labels[46]).append("  :  ").append(GameCanvas.labels[47]).toString(), 160, k1 + 16, 2, 1);
        } else {
            GameCanvas.drawString(GameCanvas.graphics, "  :  ", 160, k1 + 16, 2, 1);
        }
        // The left side shows roster[0] when it equals playerTeam and roster[1] otherwise. The
        // right side uses the opposite test, so the two sides never show the same roster entry.
        GameCanvas.drawFlag(GameCanvas.graphics, GameCanvas.roster[0] != GameCanvas.playerTeam ? ((int) (GameCanvas.roster[1])) : ((int) GameCanvas.roster[0]), -29 + 101, k1 + 12);
        GameCanvas.drawString(GameCanvas.graphics, (new StringBuffer()).append("").append(GameCanvas.getTeamName(GameCanvas.roster[0] != GameCanvas.playerTeam ? ((int) (GameCanvas.roster[1])) : ((int) GameCanvas.roster[0]))).toString(), 86 - 19, k1 + 15, 4, 1);
        GameCanvas.drawFlag(GameCanvas.graphics, GameCanvas.roster[0] == GameCanvas.playerTeam ? ((int) (GameCanvas.roster[1])) : ((int) GameCanvas.roster[0]), 226, k1 + 12);
        GameCanvas.drawString(GameCanvas.graphics, (new StringBuffer()).append("").append(GameCanvas.getTeamName(GameCanvas.roster[0] == GameCanvas.playerTeam ? ((int) (GameCanvas.roster[1])) : ((int) GameCanvas.roster[0]))).toString(), 224 + 27, k1 + 15, 1, 1);

    }
}
