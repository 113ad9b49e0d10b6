/*
 * Drives a team-selection screen: a scrolling strip of 13 kits chooses a level, a 3-column grid
 * lists that level's teams, and a side panel shows the highlighted team's stats. updateMenu2 is
 * the per-frame entry point: it calls updateKits to handle cursor keys, scrolling, dirty
 * rectangles and drawing, then runs a multi-step confirm dialog that commits the chosen team into
 * GameEngine state. The shared cursor is GameEngine.homeScore, and lastCursor holds its value from
 * the previous pass, so redraw work happens only when the two differ. drawEntry, drawEntryRow and
 * drawRowBackground draw styled menu rows, while computeAverage and the openPanel forwarders are
 * helpers used by other screens.
 */
import javax.microedition.lcdui.Graphics;

public class GameState extends GameEngine {
    public static final short[][] teamTables;
    public static int screenId;
    static int scrollOffset;
    static int pageIndex;
    static int frameCount;
    public static int kitGroup;
    public static boolean setupActive;
    public static int optionIndex;
    public static boolean returnToSetup;
    public static int queueIndex;
    public static int stepCount;
    public static boolean dialogOpen;
    public static boolean menuOpen;
    public static boolean popupOpen;
    public static int confirmChoice;
    public static int highlightIndex;
    public static boolean showHints;
    public static byte[] highlightMap;
    public static boolean blinkHighlight;
    public static boolean animating;
    public static int animStep;
    public static int animTarget;
    public static int rowCount;
    public static int columnCount;
    public static boolean confirmByKey;
    /**
     * Reset to 0 when a confirmation is cancelled in updateMenu2.
     */
    public static int menuCursor;
    public static int tabIndex;
    /**
     * Set whenever the cursor moves or a confirmation step runs, and cleared at the end of a
     * complete updateKits pass; it gates drawing of the stats panel and the team grid.
     */
    public static boolean redrawPanel;
    public static int[] modeTextIds;
    /**
     * Set on a frame where a kit arrow is drawn pressed, so the next pass invalidates both arrow
     * areas and redraws them released.
     */
    public static boolean redrawArrows;
    public static int selectedTeam;
    /**
     * 0 shows the kit strip and 1 the team grid; 3 and 2 last one frame while switching into and
     * out of the grid, and updateMenu2 turns them into 1 and 0. Even values use the kit strip and
     * odd values use the grid, which is why the code tests selectMode % 2.
     */
    public static int selectMode;
    /**
     * kitScroll and cursor saved on entering the grid, so leaving it can restore the same strip
     * position and kit.
     */
    private static int savedKitScroll;
    private static int savedCursor;
    /**
     * Forces the level and stats to be recomputed on the next pass even when no key was pressed.
     */
    public static boolean refreshStats;
    /**
     * Index of the first of the four visible kits; gridScroll is the first visible row of the
     * seven-row team grid.
     */
    public static int kitScroll;
    /**
     * Reset to 0 whenever the kit strip is active, so the grid always opens at its top row.
     */
    public static int gridScroll;
    public static int lastCursor;
    /**
     * Kit column highlighted in the strip, kept so grid mode can still outline the kit its teams
     * belong to.
     */
    private static int lastKitColumn;
    /**
     * 0 means no dialog is open. 1 opens the prompt, 3 and 1 mean choice 1, 4 means choice 0, and
     * 5 commits the team.
     */
    public static int confirmStep;
    private static String promptText;
    public static int entryCount;
    public static int currentTeamShown;
    static int bestValue;
    public static int ratingSquared;
    public static boolean entriesEnabled;
    static int bonusSteps;

    /**
     * Handles one frame of the selection screen. The steps are: invalidate the areas the cursor
     * left and entered, read the keys, recompute the level, then draw the strip, arrows, stats and
     * grid, and finally the cursor highlight. teams holds one team id per grid cell.
     */
    private static void updateKits(short[] teams) {
        // Runs only after the cursor has moved, so still frames do not invalidate anything.
        if (GameEngine.homeScore != lastCursor) {
            redrawPanel = true;
            if (screenId == 132) {
                Archive.invalidate(3, 21, 128, 9);
                Archive.invalidate(3, 56, 51, 89);
            }
            if (selectMode % 2 == 0) {
                // The strip shows kits kitScroll..kitScroll+3. For example, cursor 5 with
                // kitScroll 1 gives 5 >= 5, so kitScroll becomes 2 and the strip shows 2..5.
                if (GameEngine.homeScore >= kitScroll + 4) {
                    kitScroll = GameEngine.homeScore - 4 + 1;
                    Archive.invalidate(25, 36, 78, 19);
                } else if (GameEngine.homeScore < kitScroll) {
                    kitScroll = GameEngine.homeScore;
                    Archive.invalidate(25, 36, 78, 19);
                } else if (GameEngine.homeScore == 0) {
                    kitScroll = 0;
                    Archive.invalidate(25, 36, 78, 19);
                } else {
                    // When the cursor moved without scrolling, only the old and new kit cells are
                    // invalidated. Each cell is 19 pixels wide, and these rects start 3 pixels
                    // left of the icon and are 21 pixels wide.
                    Archive.invalidate(28 + (GameEngine.homeScore - kitScroll) % 4 * 19 -
                              3, 36, 21, 19);
                    Archive.invalidate(28 + (lastCursor - kitScroll) % 4 * 19 - 3, 36, 21, 19);
                }
                Archive.invalidate(3, 56, 51, 182);
                gridScroll = 0;
            } else {

                // In the grid, homeScore / 3 is the row. With 7 visible rows, cursor 22 (row 7)
                // and gridScroll 0 gives gridScroll 1.
                if (GameEngine.homeScore / 3 >= gridScroll + 7) {
                    gridScroll = GameEngine.homeScore / 3 - 7 + 1;
                    Archive.invalidate(3, 56, 51, 182);
                } else if (GameEngine.homeScore / 3 < gridScroll) {
                    gridScroll = GameEngine.homeScore / 3;
                    Archive.invalidate(3, 56, 51, 182);
                } else if (GameEngine.homeScore == 0) {
                    gridScroll = 0;
                    Archive.invalidate(3, 56, 51, 182);
                }
                else {
                    // Invalidates the new and old cursor cells of the grid: 17-pixel columns and
                    // 13-pixel rows starting at (3, 58), each padded by 2 pixels.
                    Archive.invalidate(3 + GameEngine.homeScore % 3 * 17 - 2,
                              58 + GameEngine.homeScore / 3 * 13 - 2, 18,
                              13);
                    Archive.invalidate(3 + lastCursor % 3 * 17 - 2,
                              58 + lastCursor / 3 * 13 - 2, 18, 13);
                }
            }
            // Invalidates the stats panel area and records the cursor, so this block runs once per
            // move.
            Archive.invalidate(54, 57, 70, 85);
            lastCursor = GameEngine.homeScore;
        }
        // Screen 132 compares against cardIds and other screens against slotsBackup. In the grid,
        // currentTeamShown is set when the team under the cursor equals emptySlot and the shown
        // level is the current depth.
        if (((screenId != 132 &&
              GameEngine.emptySlot == GameEngine.slotsBackup[GameEngine.
                homeScore]) ||
             (screenId == 132 &&
              GameEngine.emptySlot == GameEngine.cardIds[GameEngine.homeScore])) &&
            selectMode == 1 && GameEngine.spriteCount == GameEngine.depth) {
            currentTeamShown = 1;
        }
        // Input is ignored while a confirm step, dialog, menu or popup is active.
        if (confirmStep == 0 && !dialogOpen && !menuOpen && !popupOpen) {
            if (GameEngine.handleKeyAction(4)) {
                GameEngine.homeScore++;
                // The kit strip wraps around its 13 kits (0..12). In the grid, the left and right
                // moves do not wrap here; the modulo at the next block handles that.
                if (selectMode == 0 && GameEngine.homeScore >= 13) {
                    GameEngine.homeScore = 0;
                }
            } else if (GameEngine.handleKeyAction(64)) {
                GameEngine.homeScore--;
                if (selectMode == 0 && GameEngine.homeScore < 0) {
                    GameEngine.homeScore = 12;
                }
            } else if (GameEngine.handleKeyAction(1)) {
                // Moves of a whole row (3 cells) apply only in the grid.
                if (selectMode != 0) {
                    GameEngine.homeScore -= 3;
                }
            } else if (GameEngine.handleKeyAction(16)) {
                if (selectMode != 0) {
                    GameEngine.homeScore += 3;
                }
            } else if (GameEngine.handleKeyAction(8448)) {

                // Entering the grid: the position in the strip is saved, and the cursor restarts
                // at the first team.
                if (selectMode == 0) {
                    selectMode = 3;
                    savedCursor = GameEngine.homeScore;
                    GameEngine.homeScore = 0;
                    savedKitScroll = kitScroll;
                }

            } else if (GameEngine.handleKeyAction(4096)) {
                // Leaving the grid restores the saved kit cursor and asks for a stats refresh.
                // selectedTeam is reset to 0 so the panel does not index past a shorter list.
                if (selectMode == 1) {
                    selectMode = 2;
                    refreshStats = true;
                    selectedTeam = 0;
                    GameEngine.homeScore = savedCursor;
                }
            }
            if (selectMode == 1) {
                // The team count comes from counters of the shown level, or of depth when no level
                // is set. Adding the count before the modulo keeps a cursor moved just below zero
                // positive: with 20 teams, -3 becomes 17, and 22 becomes 2.
                kitScroll = savedKitScroll;
                // wrap the cursor inside the current team grid
                GameEngine.homeScore = (GameEngine.homeScore +
                        GameEngine.counters[ (GameEngine.spriteCount != -1) ?
                        GameEngine.spriteCount : GameEngine.depth]) %
                        GameEngine.counters[ (GameEngine.spriteCount != -1) ?
                        GameEngine.spriteCount : GameEngine.depth];
            }
            // Runs in kit mode on any key, or when a refresh is forced. It turns the kit cursor
            // into a level.
            if (refreshStats ||
                (selectMode % 2 == 0 &&
                 GameEngine.anyKeyPressed())) {
                GameEngine.spriteCount = -1;
                // Both branches leave spriteCount equal to the cursor; only kitGroup differs.
                // Cursor 11 gives kitGroup 5 and spriteCount 1 + 10 = 11. Cursor 3 gives kitGroup
                // -2 and spriteCount 3.
                if (GameEngine.homeScore >= 10) {
                    kitGroup = GameEngine.homeScore / 2;
                    GameEngine.spriteCount = GameEngine.homeScore % 2 + (kitGroup << 1);
                } else {
                    kitGroup = GameEngine.homeScore - 5;
                    GameEngine.spriteCount = kitGroup + 5;
                }
                // On screen 36, choosing a kit also makes that level the current depth and
                // rebuilds its table.
                if (screenId == 36) {
                    GameEngine.buildLevelTable(GameEngine.depth = GameEngine.spriteCount,
                                               true,
                                               true);
                }

                GameEngine.copyTileRow(teams,
                                       GameEngine.spriteCount, false);
            }
            // On screens 51 and 53 the flag survives until the detail branch below has recomputed
            // balance and clears it.
            if ((GameEngine.anyKeyPressed() || refreshStats) &&
                screenId != 51 && screenId != 53) {
                refreshStats = false;
            }
        }
        // In the grid, the stats panel follows the cursor.
        if (selectMode % 2 == 1) {
            selectedTeam = GameEngine.homeScore;
        }
        if (redrawArrows) {
            redrawArrows = false;
            Archive.invalidate(2, 35, 22, 20);
            Archive.invalidate(101, 35, 22, 20);
        }
        ScreenFlow.drawBackground();
        if (screenId == 51 || screenId == 53) {
            GameEngine.menuItems[1].drawFrame(GameEngine.graphics, 3, 0, 0, 0, 0, 0);
        } else {
            // Outside screens 51 and 53, redrawPanel is forced on every frame, so the summary
            // panel and grid are always redrawn there.
            GameEngine.drawPanel(1, 37, 110, 2);
            redrawPanel = true;
        }
        for (int kit = kitScroll; kit < kitScroll + 4; kit++) {
            // Maps kit index to icon: kits 0..10 share icons in pairs (kit / 2), and kits 11 and
            // 12 get their own (kit - 5). For example, kit 4 uses frame 9 + 2 = 11, and kit 12
            // uses frame 16.
            int icon = (kit > 10) ? kit - 5 : kit / 2;
            GameEngine.menuItems[2].drawFrame(GameEngine.
                                           graphics, 9 + icon,
                                           29 + ( (kit - kitScroll) % 4 * 19),
                                           37, 0, 0, 0);
        }
        int level = GameEngine.spriteCount;
        int[] counts = GameEngine.counters;
        GameEngine.menuItems[5].drawFrame(GameEngine.graphics, 7, 3,
                                       21, 0, 0, 0);
        // On the frame the kit cursor moves, the arrow on the pressed side is drawn with its
        // alternate frame. redrawArrows makes the next frame restore both arrows.
        if (selectMode == 0 && GameEngine.homeScore != lastCursor) {
            redrawArrows = true;
            if (GameEngine.
                handleKeyAction(64)) {
                Archive.invalidate(2, 35, 22, 20);
                GameEngine.drawFilledPanel(2, 35, 22, 20, -1118486);
                GameEngine.menuItems[5].drawFrame(GameEngine.graphics, 11, 2,
                                               35, 0, 0, 0);
                GameEngine.menuItems[5].drawFrame(GameEngine.graphics, 26, 101,
                                               35, 0, 0, 0);
            } else if (GameEngine.
                       handleKeyAction(4)) {
                Archive.invalidate(101, 35, 22, 20);
                GameEngine.menuItems[5].drawFrame(GameEngine.graphics, 25, 2,
                                               35, 0, 0, 0);
                GameEngine.menuItems[5].drawFrame(GameEngine.graphics, 12, 101,
                                               35, 0, 0, 0);
            }
        } else {
            GameEngine.menuItems[5].drawFrame(GameEngine.graphics, 25, 2,
                                           35, 0, 0, 0);
            GameEngine.menuItems[5].drawFrame(GameEngine.graphics, 26, 101,
                                           35, 0, 0, 0);
        }
        // Title of the kit level currently shown.
        GameEngine.drawTextBox(GameEngine.graphics,
                               GameEngine.stringTable[level], 64, 23, 0, 2, 3);
        // On screens 51 and 53 the detail branch runs only while redrawPanel is set; otherwise
        // this branch is entered but draws nothing, because its inner test is false.
        if ( (screenId != 51 && screenId != 53) || !redrawPanel) {
            if (redrawPanel) {
                GameEngine.drawButtonFrame(54, 57, 70, 85, 5329490);
                GameEngine.drawTextBox(GameEngine.graphics, GameEngine.getString(487) + " ", 92 ,60, 0, 2, 3);
                GameEngine.drawTextBox(GameEngine.graphics, GameEngine.getTextAt(teams[selectedTeam]), 92, 70, 0, 2, 1);

                // On screen 36 the average is also stored in counterU.
                int average = computeAverage(teams[selectedTeam]);
                if (screenId == 36)  {
                    GameEngine.counterU = average;
                }
                String averageText = GameEngine.formatNumber(average);

                GameEngine.drawTextBox(GameEngine.graphics, GameEngine.getString(1071) + " ", 92 ,80, 0, 2, 3);
                GameEngine.drawTextBox(GameEngine.graphics,  "" + averageText, 92, 90, 0, 2, 1);

                GameEngine.drawTextBox(GameEngine.graphics, GameEngine.getString(490) + " ", 92 ,100, 0, 2, 3);
                Graphics g = GameEngine.graphics;
                int strength = MatchScreen.calculateTeamStrength(teams[selectedTeam]);
                String strengthText = "";
                // Strength values 1 to 3 share one label and 4 to 7 each have their own; any other
                // value leaves the label empty.
                switch (strength) {
                case 1:
                case 2:
                case 3:

                    strengthText = GameEngine.getString(491);
                    break;
                case 4:
                    strengthText = GameEngine.getString(242);
                    break;
                case 5:
                    strengthText = GameEngine.getString(243);
                    break;
                case 6:

                    strengthText = GameEngine.getString(244);
                    break;
                case 7:
                    strengthText = GameEngine.getString(492);
                    break;
                default:
                    break;
                }
                GameEngine.drawTextBox(g,  strengthText, 92, 110, 0, 2, 1);
                GameEngine.drawTextBox(GameEngine.graphics, GameEngine.getString(815) + " ", 92 ,120, 0, 2, 3);
                Actions.drawAnimatedFrames(MatchScreen.calculateTeamStrength(teams[selectedTeam]));
            }

        } else {
            // Recomputes balance as the sum of findSlotValue over the team's board cells. Cells
            // that are -1 or have bit 0x8000 set are left out, matching computeAverage.
            if (GameEngine.anyKeyPressed() || refreshStats) {
                short[] cells = new short[28];
                short team = teams[selectedTeam];
                GameEngine.balance = 0;
                for (int x = 0; x < GameEngine.countRowCells(team); x++) {
                    cells[x] = GameEngine.boards[team][x];
                    if (cells[x] != -1 && (cells[x] & 0x8000) == 0) {
                        GameEngine.balance += GameEngine.findSlotValue(cells[x], -1);
                    }
                }
                refreshStats = false;
            }

            GameEngine.drawTextBox(GameEngine.graphics, GameEngine.getString(487) + " ", 6, 59, 0, 1, 0);
            GameEngine.drawTextBox(GameEngine.graphics,
                                   GameEngine.describeEntry(teams[selectedTeam]), 123, 59, 0, 4, 1);

            GameEngine.drawTextBox(GameEngine.graphics, GameEngine.getString(431) + " ", 6, 69, 0, 1, 0);
            GameEngine.drawTextBox(GameEngine.graphics, GameEngine.getString(898) + "{y" + 16 + "{ " + GameEngine.getString(899) + "{y" + 30 + "{  ", 123, 69, 0, 4, 0);
            GameEngine.drawTextBox(GameEngine.graphics, GameEngine.getString(891) + " ", 6, 79, 0, 1, 0);
            GameEngine.drawTextBox(GameEngine.graphics,
                                   GameEngine.countRowCells(teams[selectedTeam]) +
                                   "", 123, 79, 0, 4, 1);
            GameEngine.drawTextBox(GameEngine.graphics, GameEngine.getString(900) + " ", 6, 88, 0, 1, 0);
            GameEngine.drawTextBox(GameEngine.graphics,
                                   GameEngine.getString(455) + " ", 6, 108, 0, 1, 0);
            GameEngine.drawTextBox(GameEngine.graphics,
                                   "  " + GameEngine.getString(456) + " ", 66, 108, 0, 1, 0);

            // Owner and team names are drawn only when a unit is under cursorIndex.
            if (GameEngine.cursorIndex >= 0) {
                GameEngine.drawTextBox(GameEngine.graphics, GameEngine.describeUnit(GameEngine.cursorIndex) + "",
                                       123, 98, 0, 4, 1);
                String ownerName;
                // long names go into a scrolling label slot
                if ((ownerName = GameEngine.describeEntry(GameEngine.getOwnerId(GameEngine.
                        cursorIndex))).length() > 10) {
                    GameEngine.drawLabelSlot(GameEngine.graphics, ownerName, 25, 108, 41, 5, 1, 0);

                } else {
                    GameEngine.drawTextBox(GameEngine.graphics, ownerName,
                                                66, 108, 0, 4, 1);
                }

                String teamName;
                // Names over 10 characters use a label slot instead of a plain text box, like the
                // owner name above.
                if ((teamName = GameEngine.describeEntry(teams[selectedTeam])).length() > 10) {
                    GameEngine.drawLabelSlot(GameEngine.graphics, teamName, 79, 108, 41, 5, 1, 1);
                } else {
                    GameEngine.drawTextBox(GameEngine.graphics, teamName,
                                                123, 108, 0, 4, 1);
                }
            }
        }

        int[] levelCounts = GameEngine.counters;
        if (GameEngine.spriteCount != -1) {
            int currentLevel = GameEngine.spriteCount;
        } else {
            int currentDepth = GameEngine.depth;
        }
        // Divider line between the kit area and the team grid.
        GameEngine.graphics.setColor(4079167);
        Archive.drawLine(GameEngine.graphics, 5, 55, 123, 55);


        if (redrawPanel) {
            // Draws up to 7 rows of 3 teams starting at row gridScroll, and stops at the level's
            // team count. For example, gridScroll 2 draws cells 6..26. Focus boxes are left off
            // while a confirm dialog is up.
            for (int cell = gridScroll * 3; cell < (gridScroll + 7) * 3 && cell < GameEngine.counters[level]; cell++) {
                short team = teams[cell];
                int row = cell / 3 - gridScroll;
                int column = cell % 3;
                GameEngine.drawGlyphRun(GameEngine.graphics, team, 3 + column * 17
                        , 58 + row * 13);
                if (confirmStep <= 0) {
                    GameEngine.drawFocusBox(GameEngine.graphics, 3 + column * 17,
                                               58 + row * 13);
                }
            }
        }
        // Resets the clip to the whole 128x160 area for the cursor drawing below.
        Archive.setClip(GameEngine.graphics, 0, 0, 128, 160);
        // When keys moved the cursor during this pass, the highlight, messages and the redrawPanel
        // reset are skipped. The next pass starts by handling the move.
        if (GameEngine.homeScore != lastCursor) {
            return;
        }
        GameEngine.graphics.setColor(16750899);
        if (selectMode % 2 == 0) {
            // Filled highlight on the selected kit. Its column is remembered so the grid can
            // outline it.
            int column = (GameEngine.homeScore - kitScroll) % 4;
            Archive.drawBox(GameEngine.graphics, 28 + column * 19, 37, 16, 16, true);

            lastKitColumn = column;
        } else {
            GameEngine.graphics.setColor(16777215);
            int column = lastKitColumn % 4;
            Archive.drawRect(GameEngine.graphics, 28 + column * 19, 37, 16, 16);

            // blinking cursor in the team grid
            GameEngine.graphics.setColor( (GameEngine.introTimer % 2 == 1) ? 16750899 : 16777215);
            // Grid cursor box, placed relative to the first visible row.
            int row = GameEngine.homeScore / 3 - gridScroll;
            int cell = GameEngine.homeScore % 3;

            if (confirmStep <= 0) {
                Archive.drawBox(GameEngine.graphics, 3 + cell % 3 * 17, 58 + row * 13,
                          15, 10, true);
            }

        }
        // Chooses the hint message for the current screen; no hint is set while a confirm dialog
        // is up.
        if (confirmStep <= 0) {

            if (screenId == 51) {
                if (selectMode == 0) {
                    ScreenFlow.setMessage(924);
                } else {
                    ScreenFlow.setMessage(926);
                }
            } else if (screenId == 53) {
                ScreenFlow.setMessage(926);
            } else if (screenId == 1048579) {
                ScreenFlow.setMessage(943);
            } else if (screenId != 131 && screenId != 132) {
                ScreenFlow.setMessage(927);
            } else {
                ScreenFlow.setMessage(1088);
            }
        }
        redrawPanel = false;
    }

    /**
     * Per-frame handler for the team-selection screen, working on GameEngine.cardIds. Until the
     * confirm dialog opens, it draws the selection through updateKits. It then consumes the
     * one-frame switching modes, handles the back key, and steps the confirm dialog until the team
     * is committed.
     */
    public static void updateMenu2() {
        // While a confirmation is in progress, the selection beneath is not updated or redrawn.
        if (confirmStep <= 0) {
            updateKits(GameEngine.cardIds);
        }
        // The switching modes end here without reaching the dialog code. The key that switched
        // mode therefore cannot also start a confirmation in the same frame.
        if (selectMode == 3) {
            selectMode = 1;
            return;
        }
        if (selectMode == 2) {
            selectMode = 0;
            return;
        }

        if (confirmStep > 0) {
            // Steps 1 and 3 show choice 1 and step 4 shows choice 0; the dialog outline is drawn
            // on every frame of a confirmation.
            if (confirmStep == 1 || confirmStep == 3) confirmChoice = 1;
            if (confirmStep == 4) confirmChoice = 0;
            if (!GameEngine.fixedSize) drawOutline(10000, 3, 2);
            else drawOutline(681, 3, 2);
        }
        // By Java precedence this reads (!confirmByKey && !key 8448) || (fixedSize && the chosen
        // team is already emptySlot). When it holds, only the back key is handled; otherwise the
        // dialog advances.
        if (!confirmByKey && !GameEngine.handleKeyAction(8448) || GameEngine.fixedSize && GameEngine.cardIds[selectedTeam] == GameEngine.emptySlot) {
            // Back from the idle kit strip. The target screen depends on fixedSize, then on
            // returnToSetup, and each of those flags is cleared when used.
            if (confirmStep == 0 && selectMode == 0 && GameEngine.handleKeyAction(4096)) {
                if (GameEngine.fixedSize) {
                    ScreenFlow.setScreen(2051);
                    GameEngine.fixedSize = false;
                } else if (!returnToSetup) {
                    ScreenFlow.setScreen(34);
                } else {
                    returnToSetup = false;
                    ScreenFlow.setScreen(32);
                    setupActive = false;
                }
                GameEngine.homeScore = 0;
            }

        } else {
            // Key 256 advances the step. Without confirmByKey, reaching this branch already
            // required key 8448, so the step advances anyway.
            if (GameEngine.handleKeyAction(256) || !confirmByKey) confirmStep++;
            // Builds the prompt once: template 493 with KEY_TEAM replaced by the team name in
            // backquotes.
            if (confirmStep == 1) {
                String quoted = "`" + GameEngine.getTextAt(GameEngine.cardIds[selectedTeam]) + "`";
                promptText = GameEngine.fillTemplate(
                    GameEngine.getString(493), "KEY_TEAM", quoted, "",
                    "");
            }

            // Key 256 reaches step 5 only from step 4 (choice 0), so that choice commits. From
            // step 3 (choice 1) the same key gives step 4 and falls to the cancel branch below.
            if (confirmStep == 5 && GameEngine.handleKeyAction(256)) {
                promptText = "";
                // In fixedSize mode, the card under the cursor goes into slot ballX + ballOwner *
                // 8 of slotAssignments (ballX 2 and ballOwner 3 give slot 26). The level is
                // reloaded and the normal commit is skipped.
                if (GameEngine.fixedSize) {
                    GameEngine.slotAssignments[GameEngine.ballX + (GameEngine.ballOwner << 3)] = GameEngine.cardIds[GameEngine.homeScore];
                    GameEngine.fixedSize = false;
                    GameEngine.loadLevel(GameEngine.depth, true, false);
                    ScreenFlow.setScreen(2051);
                    return;
                }
                // The chosen team becomes the cursor, selected and confirmed index, and its id
                // becomes emptySlot.
                int team = selectedTeam;
                GameEngine.homeScore = team;
                GameEngine.selectedIndex = team;
                GameEngine.confirmedIndex = team;
                GameEngine.emptySlot = GameEngine.cardIds[GameEngine.selectedIndex];
                // Reads the last value of the team's 10-value block that starts at offset 26. Team
                // 4 gives 26 + 40 + 9 = 75.
                int dataIndex = 26 + 10 * GameEngine.emptySlot + 9;
                GameEngine.current = GameEngine.teamData[dataIndex];

                int rating;
                // low ratings are stored wrapped past 255
                if ((rating = GameEngine.getRating(GameEngine.cardIds[GameEngine.homeScore]) & 0xff) < 60) {
                    rating += 256;
                }

                ratingSquared = rating * rating;
                bestValue = GameEngine.findBestValue(GameEngine.cardIds[GameEngine.homeScore]);

                GameEngine.adjustTeamBonus();

                int index = GameEngine.selectedIndex;

                byte[] teamSlots = new byte[GameEngine.innerSize];
                System.arraycopy(GameEngine.adjacency,
                                 index * GameEngine.innerSize,
                                 teamSlots, 0,
                                 GameEngine.innerSize);
                // Both sides are reloaded for the current depth before the random numbers are
                // picked.
                GameEngine.loadSide(1, GameEngine.depth, false, false);
                GameEngine.loadSide(0, GameEngine.depth, false, false);

                MatchScreen.pickRandomNumbers();

                GameEngine.balance = 0;
                // For each player on the chosen team, sets stat 3 to 2012 plus the low 3 bits of
                // the player's first bufferB byte, minus curYear. Bits 3 with curYear 2014 give 1.
                // It also stores each cell's slot value and sums the values into balance.
                for (int x = 0; x < GameEngine.countRowCells(GameEngine.emptySlot); x++) {
                    int player = GameEngine.playerAt(GameEngine.emptySlot, x);
                    GameEngine.setStat(player, 3, 2012 +
                                       (GameEngine.bufferB[player * 5] & 7) -
                                       GameEngine.curYear);
                    int value = GameEngine.findSlotValue(GameEngine.boards[GameEngine.emptySlot][x], -1);
                    GameEngine.slotValues[x] = value;
                    GameEngine.balance += value;
                }

                // After squad rebuild, record sync and save, the screen changes and both state
                // machines return to idle, so the next visit starts in the kit strip.
                GameEngine.rebuildSquad();
                GameEngine.syncRecord(true);
                ScreenFlow.saveProgress(true);

                ScreenFlow.setScreen(43);
                selectMode = 0;
                confirmStep = 0;

            } else if (confirmStep != 1 && GameEngine.handleKeyAction(256)) {
                Archive.setCards();

                confirmStep = 0;
                menuCursor = 0;
            }
            redrawPanel = true;
        }
        // Left and right switch between the two choices. Returning right after moving to step 4
        // keeps this frame's key from being seen again by the right-key test.
        if (confirmStep > 0) {
            if (GameEngine.handleKeyAction(64)) {
                if (confirmStep == 3 || confirmStep == 1) {
                    confirmStep = 4;
                    return;
                }
            } else if (GameEngine.handleKeyAction(4) && confirmStep == 4) {
                confirmStep = 3;
            }
        }
    }

    /**
     * Picks a row style from selection and whether the text equals string 982. The styles are 1
     * for selected, 2 for unselected, 4 for selected 982 and 3 for unselected 982.
     */
    public static void drawEntry(String text, int y, boolean selected) {
        if (selected) {
            if (text.equals(GameEngine.getString(982))) {
                GameState.drawEntryRow(text, y, selected, 4);
            } else {
                GameState.drawEntryRow(text, y, selected, 1);
            }
        } else {
            if (text.equals(GameEngine.getString(982))) {
                GameState.drawEntryRow(text, y, selected, 3);
            } else {
                GameState.drawEntryRow(text, y, selected, 2);
            }

        }

    }

    /**
     * Draws one menu row: the background at y - 3, then the text centred at x 64 on screen 1037
     * and at x 67 elsewhere. Selected rows use text style 1.
     */
    private static void drawEntryRow(String text, int y, boolean state, int mode) {
        if (state && !entriesEnabled) {
            int screen = screenId;
        }

        drawRowBackground(y - 3, mode);
        // Case-insensitive matches on strings 479 and 481 add a status suffix. For 479 it is the
        // formatted current value, shown only when current is not negative. For 481 it is the
        // label that eventFlags[0] selects through modeTextIds.
        if (text.toUpperCase().equals(GameEngine.getString(479).toUpperCase()) && GameEngine.current >= 0) {
            text += " (" + ScreenFlow.formatCode(GameEngine.current, false) + ")";
        }
        else if (text.toUpperCase().equals(GameEngine.getString(481).toUpperCase())) {
            text += " (" + GameEngine.getString(modeTextIds[GameEngine.eventFlags[0]]) + ")";
        }

        if (screenId == 1037) {
            GameEngine.drawTextBox(GameEngine.graphics, text,
                                64, y, 0, 2, state ? 1 : 0);
            return;
        }
        GameEngine.drawTextBox(GameEngine.graphics, text,
                                67, y, 0, 2, state ? 1 : 0);
    }

    /**
     * Row backgrounds by style. Styles 1 and 4 use a triple outline, style 2 a single grey
     * outline, and style 3 a single outline one pixel shorter. Styles 3 and 4 add icon frame 56 on
     * the left.
     */
    private static void drawRowBackground(int y, int mode) {
        switch (mode) {
        case 1:
            ScreenFlow.drawGradientBar(GameEngine.graphics, y, 16777215, 11186095);

            // The selected row blinks with introTimer parity only when blinkHighlight is set and
            // highlightMap has a non-negative entry at highlightIndex. The row area is invalidated
            // so the blink repaints each frame.
            if (highlightIndex < highlightMap.length && highlightIndex >= 0 && highlightMap[highlightIndex] >= 0 && blinkHighlight) {
                GameEngine.graphics.setColor(GameEngine.introTimer % 2 == 1 ? 16750899 : 16777215);
                Archive.invalidate(8, y - 2,
                          112, 14);
            }
            else {
                GameEngine.graphics.setColor(16750899);
            }
            Archive.drawRect(GameEngine.graphics, 9, y - 1,
                             109, 13);
            Archive.drawRect(GameEngine.graphics, 10, y,
                             107, 11);
            Archive.drawRect(GameEngine.graphics, 11, y + 1,
                             105, 9);
            return;
        case 2:
            ScreenFlow.drawGradientBar(GameEngine.graphics,
                                       y, 10066329, 5855577);
            GameEngine.graphics.setColor(5921370);
            Archive.drawRect(GameEngine.graphics, 9,
                             y - 1,
                             109, 13);
            return;
        case 3:
            ScreenFlow.drawGradientBar(GameEngine.graphics,
                                       y, 16708158, 15587126);
            GameEngine.graphics.setColor(16750899);
            Archive.drawRect(GameEngine.graphics, 9, y - 1,
                             109, 12);
            GameEngine.menuItems[5].drawFrame(GameEngine.graphics, 56, 13, y - 3, 0, 0, 0);
            return;
        case 4:
            ScreenFlow.drawGradientBar(GameEngine.graphics,
                                       y, 16708158, 15587126);
            GameEngine.graphics.setColor(16750899);
            Archive.drawRect(GameEngine.graphics, 9, y - 1,
                             109, 13);
            Archive.drawRect(GameEngine.graphics, 10, y,
                             107, 11);
            Archive.drawRect(GameEngine.graphics, 11, y + 1,
                             105, 9);
            GameEngine.menuItems[5].drawFrame(GameEngine.graphics, 56, 13, y - 3, 0, 0, 0);
            break;
        default:
            break;
        }
    }

    /**
     * Averages the team's playable board cells: all 28 slots, skipping -1 and cells with bit
     * 0x8000. Each counted cell adds two values, both taken from its low 14 bits. The average is
     * then scaled by 3/2 in integer steps; sums of 600 over 10 cells give 60 * 3 / 2 = 90.
     */
    public static int computeAverage(int sel) {
        int count = 0;
        int sum_ = 0;
        int sum_200 = 0;
        for (int x = 0; x < 28; x++) {
            if (GameEngine.boards[sel][x] != -1 && (GameEngine.boards[sel][x] & 0x8000) == 0) {
                sum_ += GameEngine.findSlotValue(GameEngine.boards[sel][x] & 0x3fff, sel);
                sum_200 += GameStateHandler.computeItemValue(GameEngine.boards[sel][x] & 0x3fff, false);
                count++;
            }
        }
        return (sum_ + sum_200) / count * 3 / 2;
    }

    /**
     * Opens a panel with five arguments and -1 for the eight optional ones.
     */
    public static void openPanel(int first, int second, int third, int fourth, int fifth) {
        openPanelFull(first, second, third, fourth, fifth, -1, -1, -1, -1, -1, -1, -1, -1);
    }

    /**
     * Passes sixth and seventh as arguments 6 and 7, eighth to tenth as arguments 9 to 11, and -1
     * for arguments 8, 12 and 13.
     */
    public static void openPanelExtended(int first, int second, int third, int fourth, int fifth,
                                         int sixth, int seventh, int eighth, int ninth, int tenth) {
        openPanelFull(first, second, third, fourth, fifth, sixth, seventh, -1, eighth, ninth, tenth, -1, -1);
    }
}
