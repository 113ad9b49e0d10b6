/**
 * Draws a round-by-round schedule screen for one competition: a stage title with an optional leg
 * subtitle, a scrollable list of up to four matches, and arrows that step to the previous or next
 * round of the same competition. drawRoundScreen runs once per frame. It draws the list through
 * drawResultList, reads keys and touches, and then probes the neighbouring rounds with findRound
 * to decide which arrows to show. changeRound performs the actual move and rebuilds
 * GameCanvas.pairTeams, teamCount and results for the new round. Round slots number 96, in 12
 * blocks of 8, and walking them replays schedule state held in GameCanvas, so competition, stage,
 * roundIndex and roundPlayed are shared across all these methods together with the static
 * scrollOffset and arrowState.
 */
public final class MenuScreen extends GameCanvas {
    private static short[][] tableData;
    /**
     * Mode code compared against fixed values to pick sprite frames; 4194306 switches to compact
     * arrows and fixed touch buttons.
     */
    public static int gameMode;
    static int menuValue;
    /**
     * When set, arrows are drawn and input is read whatever arrowState holds, and drawRoundScreen
     * clears arrowState to 0 each frame.
     */
    private static boolean pointerMode;
    private static short[] thirdRoundTexts;
    private static short[] secondRoundTexts;
    public static boolean active;
    private static int[] valueTable;
    /**
     * Navigation state: 1 shows the arrows and allows list scrolling, 3 is promoted to 1 on the
     * next frame without pointer mode, and confirming with key 4096 sets 2.
     */
    public static int arrowState;
    /**
     * First list row shown; changeRound resets it to 0 and GameCanvas.scrollList moves it.
     */
    private static int scrollOffset;
    /**
     * List-type identifiers compared with the listType argument of drawResultList to choose how
     * rows map to teams.
     */
    private static int pairingList;
    private static int mirroredList;
    private static int sequentialList;
    private static int fixtureList;
    /**
     * Extra vertical offset for every row, nonzero only when rowCount is zero or negative.
     */
    private static int rowShift;
    /**
     * Set to 1 by drawRoundScreen while arrowState is 1 and never cleared in this class's shown
     * methods.
     */
    private static int redrawFlag;

    // Draws one of the two navigation icons; the frame depends on the game mode.
    private static void drawArrowIcon(int x, int y, int direction) {
        // Only directions 1 and 2 draw anything. Mode 16384 shifts the frame 3 pixels left, and
        // modes 2055 and 1037 share their own frames, with direction 2 drawn 5 pixels higher.
        switch (direction) {
            case 1:
                if (gameMode == 16384) {
                    GameCanvas.spriteSets[5].drawFrame(GameCanvas.graphics, 52, x - 3, y, 0, 0, 0);
                    return;
                }
                if (gameMode != 2055 && gameMode != 1037) {
                    GameCanvas.spriteSets[5].drawFrame(GameCanvas.graphics, 59, x, y, 0, 0, 0);
                    return;
                }
                GameCanvas.spriteSets[5].drawFrame(GameCanvas.graphics, 71, x, y, 0, 0, 0);
                return;
            case 2:
                if (gameMode == 16384) {
                    GameCanvas.spriteSets[5].drawFrame(GameCanvas.graphics, 51, x - 3, y, 0, 0, 0);
                    return;
                }
                if (gameMode != 2055 && gameMode != 1037) {
                    GameCanvas.spriteSets[5].drawFrame(GameCanvas.graphics, 72, x, y, 0, 0, 0);
                    break;
                }
                GameCanvas.spriteSets[5].drawFrame(GameCanvas.graphics, 50, x, y - 5, 0, 0, 0);
                return;
            default:
                break;
        }
    }

    // Averages the values of the team's available players, scaled by 3/2.
    private static int averageRating(int team) {
        int count = 0;
        int skillSum = 0;
        int valueSum = 0;
        for (int slot = 0; slot < 28; slot++) {
            // A slot counts when it is not -1 and lacks the 0x8000 flag; its low 14 bits are the
            // player id passed to both lookups.
            if (GameCanvas.squads[team][slot] != -1 && (GameCanvas.squads[team][slot] & 0x8000) == 0) {
                skillSum += GameCanvas.playerSkill(GameCanvas.squads[team][slot] & 0x3fff, team);
                valueSum += GameCanvas.playerValue(GameCanvas.squads[team][slot] & 0x3fff, false);
                count++;
            }
        }
        // Skill and value totals are added and then divided by the count before the 3/2 scaling,
        // so truncation comes first: skills 50 and 40 with values 30 and 20 give 140 / 2 = 70,
        // then 70 * 3 / 2 = 105.
        return (skillSum + valueSum) / count * 3 / 2;
    }

    /**
     * Draws up to four rows starting at scrollOffset, 15 pixels apart, with the left team's flag
     * at x 72 and name at x 67, the right team's at x 226 and 251, and a colon between them.
     * listType chooses how rows map to teams. When arrows are active and there are more than four
     * rows, it then draws scroll arrows and lets GameCanvas.scrollList move scrollOffset.
     */
    private static void drawResultList(short[] teams, int rowCount, int listType, int y) {
        int top = y + 81;
        if (rowCount <= 0) {
            // rowCount 0 moves the rows down 7 pixels and -1 moves them down 14; any positive
            // count leaves them unshifted.
            rowShift = (1 - rowCount) * 7;
        } else {
            rowShift = 0;
        }
        int row = scrollOffset;
        int pairIndex = scrollOffset;
        // The bound scrollOffset + 4 limits drawing to four rows; every layout that runs out of
        // data falls through to the break at the end of the loop.
        while (row < scrollOffset + 1 + 3) {
            if (fixtureList == listType) {
                // Each fixture takes four bytes: left index, right index, then the two numbers
                // shown either side of the colon, with the indices looked up in teams. A row is
                // drawn only while it lies inside the array, its first byte isn't -1 and row does
                // not exceed rowCount.
                if (row < GameCanvas.fixtures.length >> 2 && GameCanvas.fixtures[row << 2] != -1 && row <= rowCount) {
                    if (teams[GameCanvas.fixtures[row << 2]] != GameCanvas.playerTeam || GameCanvas.frameCount % 9 <= 8) {
                        GameCanvas.drawTeamFlag(GameCanvas.graphics, teams[GameCanvas.fixtures[row << 2]], 72, rowShift + top - -15 + 17 + (row - scrollOffset) * 15);
                    }
                    if (teams[GameCanvas.fixtures[(row << 2) + 1]] != GameCanvas.playerTeam || GameCanvas.frameCount % 9 <= 8) {
                        GameCanvas.drawTeamFlag(GameCanvas.graphics, teams[GameCanvas.fixtures[(row << 2) + 1]], 226, rowShift + top - -15 + 17 + (row - scrollOffset) * 15);
                    }
                    if (GameCanvas.fixtures[(row << 2) + 2] <= GameCanvas.fixtures[(row << 2) + 3]) {
                        byte[] fixtureData = GameCanvas.fixtures;
                        byte[] fixtureCopy = GameCanvas.fixtures;
                    }
                    GameCanvas.drawText(GameCanvas.graphics, GameCanvas.teamName(teams[GameCanvas.fixtures[(row << 2) + 1]]), 251, rowShift + top - -18 + 17 + (row - scrollOffset) * 15, 1, 1);
                    GameCanvas.drawText(GameCanvas.graphics, GameCanvas.teamName(teams[GameCanvas.fixtures[row << 2]]), 67, rowShift + top - -18 + 17 + (row - scrollOffset) * 15, 4, 1);
                    GameCanvas.drawText(GameCanvas.graphics, ":", 165, rowShift + top - -18 + 17 + (row - scrollOffset) * 15, 2, 1);
                    GameCanvas.drawText(GameCanvas.graphics, new StringBuffer().append(GameCanvas.fixtures[(row << 2) + 2]).append("").toString(), 155,
                            rowShift + top - -18 + 17 + (row - scrollOffset) * 15, 2, 1);
                    GameCanvas.drawText(GameCanvas.graphics, new StringBuffer().append(GameCanvas.fixtures[(row << 2) + 3]).append("").toString(), 175,
                            rowShift + top - -18 + 17 + (row - scrollOffset) * 15, 2, 1);
                    row++;
                    continue;
                }
            } else if (pairingList == listType) {
                // Pairings are indexed by slot. A -1 entry is skipped without using up a display
                // row, so row and pairIndex advance separately.
                if (pairIndex <= GameCanvas.pairings.length - 1) {
                    if (GameCanvas.pairings[pairIndex] == -1) {
                        pairIndex++;
                        continue;
                    }
                    int homeFirst;
                    // The low six bits hold the opponent slot. Bit 0x40 clear puts this slot on
                    // the left, set puts the opponent there: entry 0x45 at slot 2 shows slot 5
                    // left and slot 2 right.
                    int home = (homeFirst = (GameCanvas.pairings[pairIndex] & 0x40) == 0 ? 1 : 0) != 0 ? pairIndex : GameCanvas.pairings[pairIndex] & 0x3f;
                    int away = homeFirst != 0 ? GameCanvas.pairings[pairIndex] & 0x3f : pairIndex;
                    if (teams[home] != GameCanvas.playerTeam || GameCanvas.frameCount % 9 <= 8) {
                        GameCanvas.drawTeamFlag(GameCanvas.graphics, teams[home], 72, rowShift + 17 + top - -15 + (row - scrollOffset) * 15);
                    }
                    if (teams[away] != GameCanvas.playerTeam || GameCanvas.frameCount % 9 <= 8) {
                        GameCanvas.drawTeamFlag(GameCanvas.graphics, teams[away], 226, rowShift + top - -15 + 17 + (row - scrollOffset) * 15);
                    }
                    GameCanvas.drawText(GameCanvas.graphics, GameCanvas.teamName(teams[home]), 67, rowShift + top - -18 + 17 + (row - scrollOffset) * 15, 4, 1);
                    GameCanvas.drawText(GameCanvas.graphics, GameCanvas.teamName(teams[away]), 251, rowShift + top - -18 + 17 + (row - scrollOffset) * 15, 1, 1);
                    GameCanvas.drawText(GameCanvas.graphics, ":", 165, rowShift + top - -18 + 17 + (row - scrollOffset) * 15, 2, 1);
                    row++;
                    pairIndex++;
                    continue;
                }
            } else if (mirroredList == listType) {
                // Row r pairs slot r with slot 2*rowCount-1-r, so rowCount 4 gives rows 0-7, 1-6,
                // 2-5 and 3-4.
                if (row < rowCount) {
                    int left = row;
                    int right = (rowCount << 1) - 1 - row;
                    // The player's team is always moved into the left column.
                    if (teams[right] == GameCanvas.playerTeam) {
                        int swap = left;
                        left = right;
                        right = swap;
                    }
                    // An empty -1 side is left blank, but the colon is still drawn.
                    if (teams[left] != -1) {
                        if (teams[left] != GameCanvas.playerTeam || GameCanvas.frameCount % 9 <= 8) {
                            GameCanvas.drawTeamFlag(GameCanvas.graphics, teams[left], 72, rowShift + top - -15 + 17 + (row - scrollOffset) * 15);
                        }
                        GameCanvas.drawText(GameCanvas.graphics, teams[left] == -1 ? GameCanvas.text(494) : GameCanvas.teamName(teams[left]), 67,
                                rowShift + top + 17 + (row - scrollOffset) * 15 - -18 - 2, 4, 1);
                    }
                    if (teams[right] != -1) {
                        if (teams[right] != GameCanvas.playerTeam || GameCanvas.frameCount % 9 <= 8) {
                            GameCanvas.drawTeamFlag(GameCanvas.graphics, teams[right], 226, rowShift + top - -15 + 17 + (row - scrollOffset) * 15);
                        }
                        GameCanvas.drawText(GameCanvas.graphics, teams[right] != -1 && teams[right] != 65535 ? GameCanvas.teamName(teams[right]) : GameCanvas.text(494), 251,
                                rowShift + top + 17 + (row - scrollOffset) * 15 - -18 - 2, 1, 1);
                    }
                    GameCanvas.drawText(GameCanvas.graphics, ":", 165, rowShift + top + 17 + (row - scrollOffset) * 15 - -18, 2, 1);
                    row++;
                    continue;
                }
            } else {
                if (sequentialList != listType) {
                    // Reads GameCanvas.pairTeams in groups of four rather than the teams argument.
                    // Two rows cover one group, row & 1 picks which of its two matches, and even
                    // stages put the first listed slot on the left.
                    int homeLeft = (GameCanvas.stage & 1) == 0 ? 1 : 0;
                    int block = row >> 1;
                    int half = row & 1;
                    int offset;
                    // offset runs 0, 1, 2 for stages 0-2 and 2, 1, 0 for stages 3-5, so stages 3-5
                    // repeat stages 2-0 with sides flipped by parity. Stage 0 pairs slots 0-1 and
                    // 2-3 of each group, stage 1 pairs 0-2 and 1-3, and stage 2 pairs 0-3 and 1-2.
                    if ((offset = GameCanvas.stage) >= 3) {
                        offset = 5 - offset;
                    }
                    short leftTeam;
                    short rightTeam;
                    if (half == 0) {
                        // Stops once either slot reaches 2*rowCount, the number of teams listed.
                        if (block << 2 >= rowCount << 1 || (block << 2) + offset + 1 >= rowCount << 1) {
                            break;
                        }
                        leftTeam = homeLeft != 0 ? GameCanvas.pairTeams[block << 2] : GameCanvas.pairTeams[(block << 2) + offset + 1];
                        rightTeam = homeLeft == 0 ? GameCanvas.pairTeams[block << 2] : GameCanvas.pairTeams[(block << 2) + offset + 1];
                    } else {
                        if ((block << 2) + (4 - offset >> 1) >= rowCount << 1 || (block << 2) + 3 - (offset >> 1) >= rowCount << 1) {
                            break;
                        }
                        leftTeam = homeLeft != 0 ? GameCanvas.pairTeams[(block << 2) + (4 - offset >> 1)] : GameCanvas.pairTeams[(block << 2) + 3 - (offset >> 1)];
                        rightTeam = homeLeft == 0 ? GameCanvas.pairTeams[(block << 2) + (4 - offset >> 1)] : GameCanvas.pairTeams[(block << 2) + 3 - (offset >> 1)];
                    }
                    if (leftTeam != GameCanvas.playerTeam || GameCanvas.frameCount % 9 <= 8) {
                        GameCanvas.drawTeamFlag(GameCanvas.graphics, leftTeam, 72, rowShift + top - -15 + 17 + (row - scrollOffset) * 15);
                    }
                    if (rightTeam != GameCanvas.playerTeam || GameCanvas.frameCount % 9 <= 8) {
                        GameCanvas.drawTeamFlag(GameCanvas.graphics, rightTeam, 226, rowShift + top - -15 + 17 + (row - scrollOffset) * 15);
                    }
                    GameCanvas.drawText(GameCanvas.graphics, GameCanvas.teamName(leftTeam), 67, rowShift + top - -18 + 17 + (row - scrollOffset) * 15, 4, 1);
                    GameCanvas.drawText(GameCanvas.graphics, GameCanvas.teamName(rightTeam), 251, rowShift + top - -18 + 17 + (row - scrollOffset) * 15, 1, 1);
                    GameCanvas.drawText(GameCanvas.graphics, ":", 165, rowShift + top - -18 + 17 + (row - scrollOffset) * 15, 2, 1);
                    row++;
                    continue;
                }
                // Sequential layout: row r shows slots 2r and 2r+1, the layout fillPairings
                // writes.
                if (row < rowCount) {
                    int leftSlot = row << 1;
                    int rightSlot = (row << 1) + 1;
                    if (teams[row << 1] != -1) {
                        if (teams[leftSlot] != GameCanvas.playerTeam || GameCanvas.frameCount % 9 <= 8) {
                            GameCanvas.drawTeamFlag(GameCanvas.graphics, teams[row << 1], 72, rowShift + top - -15 + 17 + (row - scrollOffset) * 15);
                        }
                        GameCanvas.drawText(GameCanvas.graphics, teams[row << 1] == -1 ? GameCanvas.text(494) : GameCanvas.teamName(teams[row << 1]), 67,
                                rowShift + top - -18 + 17 + (row - scrollOffset) * 15, 4, 1);
                    }
                    if (teams[(row << 1) + 1] != -1) {
                        if (teams[rightSlot] != GameCanvas.playerTeam || GameCanvas.frameCount % 9 <= 8) {
                            GameCanvas.drawTeamFlag(GameCanvas.graphics, teams[(row << 1) + 1], 226, rowShift + top - -15 + 17 + (row - scrollOffset) * 15);
                        }
                        GameCanvas.drawText(GameCanvas.graphics, teams[(row << 1) + 1] == -1 ? GameCanvas.text(494) : GameCanvas.teamName(teams[(row << 1) + 1]), 251,
                                rowShift + 17 + top - -18 + (row - scrollOffset) * 15, 1, 1);
                    }
                    GameCanvas.drawText(GameCanvas.graphics, ":", 162, rowShift + 17 + top - -18 + (row - scrollOffset) * 15, 1, 1);
                    row++;
                    continue;
                }
            }
            break;
        }
        // Scrolling runs only in pointer mode or with arrowState 1 and more than four rows; mode
        // 4194306 gets the compact arrows.
        if (!pointerMode && arrowState == 1 || pointerMode) {
            boolean savedPointerMode = pointerMode;
            if (rowCount > 4) {
                if (gameMode != 4194306) {
                    boolean pointerModeCopy = pointerMode;
                    boolean pointerModeCheck = pointerMode;
                    drawArrows(5, y + 98 + 21 + 5, 56, 0, GameCanvas.arrowStyle);
                } else {
                    boolean pointerModeCopy = pointerMode;
                    boolean pointerModeCheck = pointerMode;
                    drawArrowsCompact(155, y + 98 + 21 + 13, 41, 0);
                }
                int oldOffset = scrollOffset;
                boolean pointerModeCopy = pointerMode;
                // scrollList receives the old offset, the row count, the list type and a page size
                // of 4, and returns the new first row.
                scrollOffset = GameCanvas.scrollList(oldOffset, rowCount, listType, 4);
                // Skip empty pairing slots in the scroll direction.
                if (pairingList == listType) {
                    // Key code 1 walks the offset back and 16 walks it forward past -1 entries, so
                    // the first shown row holds a pairing.
                    if (GameCanvas.keyPressed(1)) {
                        while (GameCanvas.pairings[scrollOffset] == -1) {
                            scrollOffset--;
                        }
                    } else if (GameCanvas.keyPressed(16)) {
                        while (GameCanvas.pairings[scrollOffset] == -1) {
                            scrollOffset++;
                        }
                    }
                }
            }
        }
    }

    /**
     * Draws one frame of the round screen and handles its input. The competition argument chooses
     * which competition's rounds the arrows step through, while titles read GameCanvas.competition
     * and GameCanvas.stage as left by the last schedule walk.
     */
    private static void drawRoundScreen(int competition, int y) {
        if (arrowState == 1) {
            redrawFlag = 1;
        }
        // prefix is only used for competition 1, whose title becomes text 685 plus the 1-based
        // stage: stage 4 shows 5.
        String prefix = new StringBuffer().append(GameCanvas.text(GameCanvas.competition == 1 ? 685 : (int) GameCanvas.competitionNames[GameCanvas.competition])).append(" ").toString();
        String subtitle = "";
        String title;
        if (GameCanvas.competition == 1) {
            title = new StringBuffer().append(prefix).append(GameCanvas.stage + 1).append("").toString();
        } else if (GameCanvas.competition == 2) {
            // Stages 0-2 share text 641. Later stages pair up on one secondRoundTexts title, with
            // odd stages subtitled 884 and even ones 885: stages 3 and 4 read index 1, stages 5
            // and 6 index 2.
            if (GameCanvas.stage <= 2) {
                title = GameCanvas.text(641);
            } else {
                title = GameCanvas.text(secondRoundTexts[GameCanvas.stage - 1 >> 1]);
                if (GameCanvas.stage % 2 == 1) {
                    subtitle = GameCanvas.text(884);
                } else if (GameCanvas.stage % 2 == 0) {
                    subtitle = GameCanvas.text(885);
                }
            }
        } else if (GameCanvas.stage <= 5) {
            // Other competitions number their first six stages the same way.
            title = new StringBuffer().append(GameCanvas.text(685)).append(" ").append(GameCanvas.stage + 1).toString();
        } else {
            // From stage 6, stages pair on thirdRoundTexts starting at index 1, so 6-7 use 1 and
            // 8-9 use 2. Before stage 12 even stages get 884 and odd ones 885; from stage 12 there
            // is no subtitle.
            title = GameCanvas.text(thirdRoundTexts[(GameCanvas.stage - 6 >> 1) + 1]);
            if (GameCanvas.stage < 12) {
                if (GameCanvas.stage % 2 == 0) {
                    subtitle = GameCanvas.text(884);
                } else if (GameCanvas.stage % 2 == 1) {
                    subtitle = GameCanvas.text(885);
                }
            }
        }
        // The title sits at y+67 in both branches; a subtitle adds a second line at y+79.
        if (subtitle != "") {
            GameCanvas.drawText(GameCanvas.graphics, title, 160, y + 52 + 5 + 10, 2, 1);
            GameCanvas.drawText(GameCanvas.graphics, subtitle, 160, y + 64 + 5 + 10, 2, 1);
        } else {
            GameCanvas.drawText(GameCanvas.graphics, title, 160, y + 52 + 29 - 14, 2, 1);
        }
        // roundPlayed, set in changeRound, is true for rounds after today or today's unfinished
        // one, and those list pairings without numbers. Knockout stages (competition 2 after stage
        // 2, competition 3 after stage 5) use the sequential layout, while others pass
        // GameCanvas.competition as the list type, 5 pixels higher. Remaining rounds use
        // fixtureList with numbers.
        if (GameCanvas.roundPlayed) {
            if (competition == 2 && GameCanvas.stage > 2 || competition == 3 && GameCanvas.stage > 5) {
                drawResultList(GameCanvas.pairTeams, GameCanvas.teamCount >> 1, sequentialList, y);
            } else {
                drawResultList(GameCanvas.pairTeams, GameCanvas.teamCount >> 1, GameCanvas.competition, y - 5);
            }
        } else {
            drawResultList(GameCanvas.pairTeams, GameCanvas.teamCount >> 1, fixtureList, y);
        }
        // Without pointer mode and with arrowState other than 1 no input is read; state 3 becomes
        // 1 so the arrows appear on the next frame.
        if (!pointerMode && arrowState != 1) {
            if (arrowState == 3) {
                arrowState = 1;
            }
        } else if (!GameCanvas.keyPressed(68) && (!GameCanvas.isTouched(13, y - 6 - 18 + 150, 28, 36) || !GameCanvas.pointerDown)
                && (!GameCanvas.isTouched(279, y - 6 - 18 + 150, 28, 36) || !GameCanvas.pointerDown)) {
            // Neither arrow was pressed or touched, so key 4096 confirms the screen.
            if (GameCanvas.keyPressed(4096)) {
                GameCanvas.confirmed = true;
                arrowState = 2;
            }
        } else if (!GameCanvas.keyPressed(64) && !GameCanvas.isTouched(13, y - 6 - 18 + 150, 28, 36)) {
            // Forward: key 4 or a tap on the right box at x 279, y+126, 28 by 36.
            if (GameCanvas.keyPressed(4) || GameCanvas.isTapped(279, y - 6 - 18 + 150, 28, 36, false)) {
                changeRound(false, GameCanvas.roundIndex, competition, false);
            }
        } else {
            // Reached by key 64 or a touch on the left box at x 13, so step back to the previous
            // round of this competition.
            changeRound(true, GameCanvas.roundIndex, competition, false);
        }
        // In pointer mode the arrows are drawn regardless, so arrowState is cleared every frame.
        if (pointerMode) {
            arrowState = 0;
        }
        // 3: both directions available, 1: no earlier round, 2: no later round
        int arrows = 3;
        // findRound changes GameCanvas state as it walks, so each probe is followed by a walk
        // back. After finding the previous round it steps forward again to restore the current
        // one, and after finding the next it steps back. A search with no other round that way
        // bounces off slot 0 or 95 and ends on the current index, which is how a missing neighbour
        // is detected.
        int previous = findRound(true, GameCanvas.roundIndex, competition);
        if (GameCanvas.roundIndex == previous) {
            arrows = 1;
        } else {
            GameCanvas.roundIndex = previous;
            GameCanvas.roundIndex = findRound(false, previous, competition);
        }
        int next = findRound(false, GameCanvas.roundIndex, competition);
        if (GameCanvas.roundIndex == next) {
            arrows = 2;
        } else {
            // Only restores GameCanvas to the current round's data; the returned index is not
            // needed.
            findRound(true, next, competition);
        }
        if (!pointerMode && arrowState == 1 || pointerMode) {
            // Arrows are centred at x 157 and spread by half the shown line's width plus 10, so
            // they clear the subtitle when there is one and the title otherwise.
            if (gameMode != 4194306) {
                if (subtitle != "") {
                    drawArrows(157, y + 52 + 15, (GameCanvas.textWidth(subtitle, 0) >> 1) + 10, 1, arrows);
                    return;
                }
                drawArrows(157, y + 52 + 15, (GameCanvas.textWidth(title, 0) >> 1) + 10, 1, arrows);
                return;
            }
            // Mode 4194306 draws fixed button sprites at the touch boxes' x positions. When
            // arrowState is 1 and roundIndex is one of the listed slots, it outlines each button
            // with a box at fixed y 150.
            GameCanvas.spriteSets[2].drawFrameAt(GameCanvas.graphics, 22, 13, y - 6 - 18 + 150, 0);
            if (arrowState == 1 && (GameCanvas.roundIndex == 13 || GameCanvas.roundIndex == 18 || GameCanvas.roundIndex == 5)) {
                GameCanvas.graphics.setColor(-1118486);
                Painter.drawBox(GameCanvas.graphics, 9, 150, 26, 26);
            }
            GameCanvas.spriteSets[2].drawFrameAt(GameCanvas.graphics, 21, 289, y - 6 - 18 + 150, 0);
            if (arrowState == 1 && (GameCanvas.roundIndex == 87 || GameCanvas.roundIndex == 86 || GameCanvas.roundIndex == 81)) {
                GameCanvas.graphics.setColor(-1118486);
                Painter.drawBox(GameCanvas.graphics, 285, 150, 26, 26);
            }
        }
    }

    // Steps through the 96 round slots until one of the given competition is reached.
    private static int findRound(boolean backwards, int index, int competition) {
        // Each step moves one slot and reverses direction at 0 or 95. A search ends on the
        // starting index when no other slot of the competition lies in either direction, provided
        // the start belongs to it.
        do {
            if (backwards) {
                if (--index < 0) {
                    index = 0;
                    backwards = false;
                }
            } else if (++index > 95) {
                index = 95;
                backwards = true;
            }
            // index >> 3 is the block and index % 8 the position in it. Block data is reloaded on
            // entering a block, at position 0 going forward or 7 going back: moving from 15 to 16
            // loads block 2.
            if (!backwards && index % 8 == 0 || backwards && index % 8 == 7) {
                GameCanvas.loadRoundData(index >> 3, GameCanvas.tournamentId, true, false);
            }
            // advanceSchedule replays the slot, and the loop ends only when
            // GameCanvas.competition, as these calls leave it, equals the wanted competition.
            GameCanvas.advanceSchedule(index % 8, true, index >> 3, 2, -1);
        } while (GameCanvas.competition != competition);
        return index;
    }

    /**
     * Moves to the previous or next round of the competition using the same walk as findRound and
     * stores it in roundIndex. It then rebuilds GameCanvas.pairTeams, teamCount and results for
     * that round. With skipIfCurrent set and GameCanvas already on that competition, the walk is
     * skipped and index is used as given.
     */
    private static void changeRound(boolean backwards, int index, int competition, boolean skipIfCurrent) {
        // A changed round always reopens its list at the top.
        scrollOffset = 0;
        if (GameCanvas.competition != competition || !skipIfCurrent) {
            do {
                if (backwards) {
                    if (--index < 0) {
                        index = 0;
                        backwards = false;
                    }
                } else if (++index > 95) {
                    index = 95;
                    backwards = true;
                }
                if (!backwards && index % 8 == 0 || backwards && index % 8 == 7) {
                    GameCanvas.loadRoundData(index >> 3, GameCanvas.tournamentId, true, false);
                }
                GameCanvas.advanceSchedule(index % 8, true, index >> 3, 2, -1);
            } while (GameCanvas.competition != competition);
            GameCanvas.roundIndex = index;
        }
        // Today's slot is currentWeek * 8 + currentDay, so week 3 day 2 is slot 26. roundPlayed is
        // true for slot 27, or for slot 26 while this competition's stageFinished entry is 0.
        // Other rounds are rebuilt with setupStage, while rounds flagged true get
        // competition-specific preparation.
        if (!(GameCanvas.roundPlayed = index > (GameCanvas.currentWeek << 3) + GameCanvas.currentDay || index == (GameCanvas.currentWeek << 3) + GameCanvas.currentDay && GameCanvas.stageFinished[GameCanvas.competition - 1] == 0)) {
            GameCanvas.setupStage(GameCanvas.competition, false, GameCanvas.stage);
        } else if (GameCanvas.competition == 1) {
            GameCanvas.prepareLeagueRound(GameCanvas.stage, GameCanvas.stage >= GameCanvas.leagueSplit);
        } else if (GameCanvas.competition == 3) {
            if (GameCanvas.stage > 5) {
                GameCanvas.simulateStage(false, 3);
            }
        } else if (GameCanvas.competition == 2 && GameCanvas.stage > 2 && GameCanvas.tournamentId < 10) {
            GameCanvas.simulateStage(false, 2);
        }
        // All 32 pair slots and the results are reset to -1 first, so slots the fill leaves alone
        // read as empty.
        for (int slot = 0; slot < 32; slot++) {
            GameCanvas.pairTeams[slot] = -1;
        }
        for (int slot = 0; slot < GameCanvas.results.length; slot++) {
            GameCanvas.results[slot] = -1;
        }
        switch (GameCanvas.competition) {
            case 1:
                // League: the tournament's teams in table order with teamCount from teamCounts;
                // this branch returns without calling storePairs.
                GameCanvas.fillTeams(GameCanvas.pairTeams, GameCanvas.tournamentId, false);
                GameCanvas.teamCount = GameCanvas.teamCounts[GameCanvas.tournamentId];
                return;
            case 2:
                // Below tournament 10, stages 0-2 use prepareCupRound. Tournament ids of 10 and up
                // map to team group tournamentId - 5, the others to tournamentId >> 1.
                if (GameCanvas.stage <= 2 && GameCanvas.tournamentId < 10) {
                    prepareCupRound(GameCanvas.stage, true);
                } else if (!GameCanvas.roundPlayed) {
                    if (GameCanvas.tournamentId < 10) {
                        GameCanvas.loadTeams(GameCanvas.pairTeams, GameCanvas.tournamentId >> 1, false);
                    } else {
                        GameCanvas.loadTeams(GameCanvas.pairTeams, GameCanvas.tournamentId - 5, false);
                    }
                    // The knockout size halves every two stages: stages 3-4 give 16 >> 0 = 16,
                    // stages 5-6 give 8 and stages 7-8 give 4.
                    GameCanvas.teamCount = 16 >> (GameCanvas.stage - 2 - 1 >> 1);
                } else {
                    short[] buffer = new short[32];
                    if (GameCanvas.stage != 3 && GameCanvas.stage != 4) {
                        // An upcoming leg refills the bracket only when stagesPlayed equals the
                        // level (stage+1)/2+1, which is 4 for stage 5, and the game isn't resumed;
                        // even stages fill with sides swapped.
                        if (GameCanvas.stagesPlayed[GameCanvas.competition - 1] == (GameCanvas.stage + 1 >> 1) + 1 && !GameCanvas.resumed) {
                            if (GameCanvas.tournamentId < 10) {
                                fillPairings((GameCanvas.stage + 1 >> 1) + 1, buffer, GameCanvas.tournamentId >> 1, GameCanvas.stage % 2 != 1);
                            } else {
                                fillPairings((GameCanvas.stage + 1 >> 1) + 1, buffer, GameCanvas.tournamentId - 5, GameCanvas.stage % 2 != 1);
                            }
                        }
                        GameCanvas.teamCount = 16 >> (GameCanvas.stage - 2 - 1 >> 1);
                        // After a resume the bracket is refilled unconditionally, and any
                        // exception is swallowed, leaving pairTeams cleared or partly filled.
                        try {
                            if (GameCanvas.resumed) {
                                if (GameCanvas.tournamentId < 10) {
                                    fillPairings((GameCanvas.stage + 1 >> 1) + 1, buffer, GameCanvas.tournamentId >> 1, GameCanvas.stage % 2 != 1);
                                } else {
                                    fillPairings((GameCanvas.stage + 1 >> 1) + 1, buffer, GameCanvas.tournamentId - 5, GameCanvas.stage % 2 != 1);
                                }
                            }
                        } catch (Exception ignored) {}
                    } else {
                        // Stages 3 and 4 start from the group's teams, groupSizes of them, placed
                        // in every other slot: odd slots for stage 3 and even slots for stage 4,
                        // so the legs swap sides.
                        GameCanvas.teamCount = 16;
                        if (GameCanvas.tournamentId >= 10) {
                            GameCanvas.fillTeams(buffer, GameCanvas.tournamentId, false);
                        } else {
                            GameCanvas.fillTeams(buffer, GameCanvas.tournamentId >> 1 << 1, false);
                        }
                        for (int slot = 0; slot < GameCanvas.groupSizes[GameCanvas.tournamentId >> 1]; slot++) {
                            GameCanvas.pairTeams[(slot << 1) + (GameCanvas.stage == 3 ? 1 : 0)] = buffer[slot];
                        }
                        // The bracket overwrites those slots when stagesPlayed equals 2
                        // (tournaments 6 and up) or 3, less 1 once the stage is finished, and
                        // always for tournaments 10 and up. Stage 3 fills unswapped and stage 4
                        // swapped.
                        if (GameCanvas.stagesPlayed[GameCanvas.competition - 1] == (GameCanvas.tournamentId >= 6 ? 2 : 3) - (GameCanvas.stageFinished[GameCanvas.competition - 1] == 1 ? 1 : 0) || GameCanvas.tournamentId >= 10) {
                            if (GameCanvas.tournamentId >= 10) {
                                fillPairings((GameCanvas.stage + 1 >> 1) + 1, buffer, GameCanvas.tournamentId - 5, GameCanvas.stage != 3);
                            } else {
                                fillPairings((GameCanvas.stage + 1 >> 1) + 1, buffer, GameCanvas.tournamentId >> 1, GameCanvas.stage != 3);
                            }
                        }
                    }
                }
                // Competitions 2 and 3 store all 32 pair slots; the league branch returned
                // earlier.
                GameCanvas.storePairs(32, GameCanvas.pairTeams);
                return;
            case 3:
                // Upcoming legs after stage 5 refill the bracket from group 8 at level stage >> 1
                // (3 for stages 6-7), swapping sides on odd stages. Other rounds load group 8
                // straight into pairTeams.
                if (GameCanvas.stage > 5 && GameCanvas.roundPlayed) {
                    if (GameCanvas.stagesPlayed[GameCanvas.competition - 1] == GameCanvas.stage >> 1 && !GameCanvas.resumed) {
                        short[] buffer = new short[32];
                        fillPairings(GameCanvas.stage >> 1, buffer, 8, GameCanvas.stage % 2 == 1);
                    }
                } else {
                    GameCanvas.loadTeams(GameCanvas.pairTeams, 8, false);
                }
                if (GameCanvas.stage <= 5) {
                    GameCanvas.teamCount = 32;
                } else {
                    // Stages 0-5 list 32 teams. From stage 6 the count halves every two stages:
                    // 6-7 give 16 and 8-9 give 8.
                    GameCanvas.teamCount = 16 >> (GameCanvas.stage - 5 - 1 >> 1);
                    if (GameCanvas.roundPlayed) {
                        try {
                            // Once stageProgress reaches 5 the bracket is refilled again, with any
                            // exception ignored.
                            if (GameCanvas.stageProgress >= 5) {
                                short[] buffer = new short[32];
                                fillPairings(GameCanvas.stage >> 1, buffer, 8, GameCanvas.stage % 2 == 1);
                            }
                        } catch (Exception ignored) {}
                    }
                }
                GameCanvas.storePairs(32, GameCanvas.pairTeams);
                break;
            default:
                break;
        }
    }

    /**
     * Loads the group's teams into buffer and copies them into GameCanvas.pairTeams in bracket
     * order. bracketOffsets[level - 3] selects the level's run in bracketOrder, whose consecutive
     * pairs of buffer indices become slots 2p and 2p+1. swapSides writes the first index of each
     * pair to the odd slot instead. Levels below 3 count as 3, and a -1 entry stops the copy,
     * leaving later slots unchanged.
     */
    private static void fillPairings(int level, short[] buffer, int group, boolean swapSides) {
        GameCanvas.loadTeams(buffer, group, false);
        if (level < 3) {
            level = 3;
        }
        // The number of pairs copied is bounded by pairCount(6 - level): level 3 asks for
        // pairCount(3) and level 4 for pairCount(2).
        for (int pair = 0; pair < GameCanvas.pairCount(6 - level); pair++) {
            if (GameCanvas.bracketOrder[GameCanvas.bracketOffsets[level - 3] + (pair << 1)] == -1) {
                return;
            }
            GameCanvas.pairTeams[(pair << 1) + (swapSides ? 1 : 0)] = buffer[GameCanvas.bracketOrder[GameCanvas.bracketOffsets[level - 3] + (pair << 1)]];
            GameCanvas.pairTeams[(pair << 1) + (swapSides ? 0 : 1)] = buffer[GameCanvas.bracketOrder[GameCanvas.bracketOffsets[level - 3] + (pair << 1) + 1]];
        }
    }
}
