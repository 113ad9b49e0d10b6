/**
 * Draws a two-item option menu with a confirmation dialog, and runs a step-by-step simulation of a
 * two-sided match. updateBattle is the match entry point: it resets the match when needed, checks
 * the half-time and full-time tick limits, then repeatedly dispatches on phase. Phase 0 is handled
 * inline; phase 1 goes to planAttack and phase 2 to planDefense. Each step adds 40 to elapsedTicks
 * and updates the statistics in choiceGrid. cursorX2 holds the side with the ball and cursorY2 the
 * other side, and the handlers pass possession by setting phase and swapping these two. Goals are
 * packed into moveLog, and the final scores and percentages are read back from row 0 (side key1)
 * and row 1 (side key2) of choiceGrid.
 */
public final class MenuScreen extends GameCore {
    private static short[][] boardCells;
    static int selectedIndex;
    public static int optionIndex;
    public static boolean busy;
    private static boolean leagueDirty;
    public static int choice;
    public static boolean simulateInstantly;
    private static int singleHalfMode;
    private static boolean optionToggled;
    public static byte dirtyFlags;
    private static boolean extraToggled;
    private static int[] menuIds;
    private static int phase;
    static int elapsedTicks;
    private static int nextEventDelay;
    static boolean gameOver;
    private static int cursorX2;
    private static int cursorY2;
    private static int valueA;
    private static int valueB;
    private static int baseA;
    private static int baseB;
    static int defaultKey;
    private static int moveCount;
    static short[][] choiceGrid;
    private static int[] moveLog;
    private static short[] pendingIds;
    private static byte moveCount2;
    private static byte logSize;
    private static int savedB;
    private static int savedA;
    static int[] statTable;
    static int backupA;
    static int backupB;
    static int backupC;
    static int backupD;
    private static boolean bonusPending;
    private static boolean forcedWin;
    public static int elapsedTicks2;
    public static int activeSide;
    public static int bestLevel;
    private static boolean needsReset;
    private static long lastTickTime;
    private static byte lastMoveType;
    private static byte lastMoveFlag;
    private static short lastMoveTarget;
    private static String[][] labels;
    private static byte[][] labelState;
    private static byte labelRowCount;
    private static byte labelColumnCount;
    public static byte[] cellFlags;

    private static void drawMainMenu(int col) {
        // isCompete is 1 only when getMode(col) returns 1; it chooses item 0's label, its dialog
        // hint and which mode a confirm switches to.
        int isCompete = (GameCore.getMode(col) == 1) ? 1 : 0;

        // The full-screen clip is set before narrowing to the panel rectangle, so the panel clip
        // never stacks on a clip left by an earlier draw.
        Painter.setClip(0, 0, 400, 240);

        Painter.setClip(9, 94, 302, 122);
        GameCore.drawPanel(74, 9, 94, 302, 122, 4079167);
        GameCore.drawFrame(10, 95, 120, 2);
        GameCore.drawText(GameCore.textFont, GameCore.getText(763), 36, 100, 1, 0x1);

        for (int i = 0; i < 2; i++) {
            // The two rows sit 40 pixels apart, at y 127 and 167, which matches the 40-pixel row
            // step passed to pickMenuItem below.
            int itemY = 87 + 40 + i * 40;
            int textId = menuIds[i];
            // Item 0's text depends on the current mode (739 when competing, 738 otherwise); item
            // 1 keeps its text from menuIds.
            if (i == 0) textId = isCompete != 0 ? 739 : 738;
            drawHighlightedLabel(GameCore.formatText(GameCore.getText(textId),
                    "KEY_TRANS", GameCore.getText(735), "", ""), 102, itemY, selectedIndex == i);
        }
        drawActionButtons(0, 3);

        // While busy, the confirmation dialog takes all input and the method returns before normal
        // menu navigation runs, so the menu cursor cannot move under an open dialog.
        if (busy) {
            boolean canEditMy = true;
            int hintId = -1;
            // The blocked case is checked first, so it overrides the per-item hints and turns the
            // dialog into a notice that can only be acknowledged.
            if (leagueDirty) {
                hintId = 838;
                canEditMy = false;
            } else if (selectedIndex == 0) {
                boolean hasCompete = isCompete != 0;
                hintId = hasCompete ? 414 : 415;
            } else if (selectedIndex == 1) {
                // Item 1 needs more than 16 team members; with 16 or fewer, hint 689 is shown as a
                // notice and nothing is changed.
                if (GameCore.getTeamSize(GameCore.playerTeam) <= 16) {
                    hintId = 689;
                    canEditMy = false;
                } else {
                    hintId = 416;
                }
            }
            // The last argument is 2 when the player may pick an answer (canEditMy) and 1 for a
            // notice; the close test below matches this split.
            showMessage(hintId, -1, canEditMy ? 2 : 1);
            // A pointer over a dialog button moves choice to it; pointerHit keeps the hit index
            // for the press test that follows.
            if (canEditMy
                    && (GameCore.pointerHit = GameCore.pickDialogButton(193, 120,
                    14,
                    120, GameCore.dialogOptions, 40)) >= 0
                    && GameCore.pointerHit != choice)
                choice = GameCore.pointerHit;
            // The dialog closes either on a press over a button when choosing is allowed, or on
            // the dialog's confirm when it is only a notice.
            if ((GameCore.pointerHit >= 0 && GameCore.keyPressed && canEditMy)
                    || (GameCore.isDialogConfirmed(GameCore.dialogOptions) && GameCore.keyPressed && !canEditMy)) {
                // Only choice 0 applies a change; any other choice just closes the dialog. choice
                // is set back to 1 afterwards, so every new dialog opens on the second button.
                if (choice == 0) {
                    if (selectedIndex == 0) {
                        // Confirming item 0 flips col's mode between 0 and 1.
                        if (isCompete != 0)
                            GameCore.setMode(col, 0);
                        else
                            GameCore.setMode(col, 1);
                    } else if (selectedIndex == 1 && GameCore.getTeamSize(GameCore.playerTeam) > 16) {
                        // The formation of the member in selectedSlot is stored before the team is
                        // re-sorted. Selection and scroll are then zeroed because the slot order
                        // has changed.
                        GameCore.storeFormation(GameCore.getTeamMember(GameCore.playerTeam, GameCore.selectedSlot));
                        sortCandidates(GameCore.playerTeam);

                        GameCore.selectedSlot = 0;
                        GameCore.scrollOffset = 0;
                    }
                }
                busy = false;
                // Every exit path sets bit value 8 in dirtyFlags and calls resetState2 together,
                // so callers see one consistent signal that the menu closed.
                dirtyFlags |= 8;
                resetState2();
                choice = 1;
            }

            return;
        }

        // Keyboard navigation wraps selectedIndex over the two visible items.
        selectedIndex = GameCore.navigateMenu(1, 16, selectedIndex, 2, true);

        // Key mask bit 12, or a press of key 213, leaves the menu in the same way as choosing the
        // third entry.
        if (GameCore.isKeyDown(1 << 12)
                || (GameCore.keyPressed && GameCore.isKey(213))) {
            resetState2();
            dirtyFlags |= 8;
        }

        // pickMenuItem is given menuIds.length - 1 rows, and a pointer hit replaces the keyboard
        // selection.
        if ((GameCore.pointerHit = GameCore.pickMenuItem(102, 117, 116,
                39, 40,
                menuIds.length - 1))
                >= 0 && selectedIndex != GameCore.pointerHit)
            selectedIndex = GameCore.pointerHit;

        if ((GameCore.keyPressed && GameCore.isKey(-29))
                || (GameCore.pointerHit >= 0 && GameCore.keyPressed)) {
            // Items 0 and 1 open the confirmation dialog by setting busy; index 2 closes the menu
            // directly.
            switch (selectedIndex) {
                case 0:
                case 1: {
                    // leagueDirty is cleared and recomputed only for item 0. Among the 28 team
                    // slots it counts members whose flag bit 0 is set. For example, if col is the
                    // only flagged member, activeCount is 1 and the toggle is blocked.
                    if (selectedIndex == 0) {
                        // Blocked when this is the only team member with flag bit 0 set
                        leagueDirty = false;
                        if ((GameCore.getFlags(col) & 1) != 0) {
                            int activeCount = 0;
                            for (int ci = 0; ci < 28; ci++) {
                                int ch;
                                if ((ch = GameCore.getTeamMember(
                                        GameCore.playerTeam, ci)) != -1
                                        && (GameCore.getFlags(ch) & 1) != 0)
                                    activeCount++;
                            }
                            if (activeCount <= 1)
                                leagueDirty = true;
                        }
                    }
                    busy = true;
                    break;
                }
                case 2:
                    resetState2();
                    dirtyFlags |= 8;
                    break;
            }
        }
    }

    public static void updateBattle(int key1, int key2) {
        // key1 and key2 are the two side ids. They are kept in fields so that the full-time code
        // can compare them with playerTeam, and so that row 0 of choiceGrid always belongs to
        // key1.
        defaultKey = key1;
        moveCount = key2;
        // The condition is true when simulating instantly or after needsReset was raised, so a
        // reset happens at the start of a half.
        if (simulateInstantly
                || (!simulateInstantly && needsReset)) {
            // gameOver being true here means the first half has finished. The second half kicks
            // off with the side that received at the start: savedA holds the original cursorY2.
            // For example, if side 5 started against side 9, side 9 starts the second half.
            if (gameOver) {
                resetRound();
                phase = 0;
                cursorX2 = savedA;
                cursorY2 = savedB;
            } else {
                // A new match clears the tick counters, every choiceGrid statistic and the goal
                // log. moveLog uses -1 to mark unused entries.
                elapsedTicks2 = 0; lastTickTime = 0L; moveCount2 = 0;
                for (int i = 0; i < choiceGrid.length; i++) for (int j = 0; j < choiceGrid[i].length; j++) choiceGrid[i][j] = 0;
                for (int i = 0; i < moveLog.length; i++) moveLog[i] = -1;
                logSize = 0;
                // A coin toss on randomRange decides which side starts with the ball.
                if (GameCore.randomRange(0, 100) % 2 == 0) {
                    cursorX2 = key1; cursorY2 = key2;
                } else {
                    cursorX2 = key2; cursorY2 = key1;
                }
                savedB = cursorX2; savedA = cursorY2;
                resetRound();
                phase = 0;
            }
            needsReset = false;
        }

        do {
            int ticks = elapsedTicks;

            // After tick 4800, the bonus check arms only once per match (bonusPending) and only
            // for certain rounds. Type 3 needs an odd round above 5 or round 12, type 2 needs an
            // even round above 3, and type 4 always qualifies. For example, type 3 round 7
            // qualifies while round 8 does not.
            if (ticks >= 4800
                    && !bonusPending
                    && (GameCore.competitionType == 3
                    && GameCore.roundNumber > 5
                    && (GameCore.roundNumber % 2 == 1 || GameCore.roundNumber == 12)
                    || GameCore.competitionType == 2
                    && GameCore.roundNumber > 3
                    && GameCore.roundNumber % 2 == 0
                    || GameCore.competitionType == 4)) {
                bonusPending = true;
                short ownTeam = GameCore.playerTeam;
                int type = GameCore.competitionType;
                int firstIndex = GameCore.roundNumber - 1;
                int j = ownTeam;
                int i = ownTeam;
                // For type 3, j is remapped to the position of the team's id in teamIndexTable,
                // counted from entry 128.
                if (type == 3)
                    for (int k = 128; k < GameCore.teamIndexTable.length; k++)
                        if (GameCore.teamIndexTable[k] == j)
                            j = k - 128;
                // For type 2, the fixture row index is moved by 61 rows.
                if (type == 2)
                    firstIndex += 61;
                // Each fixture row has 64 entries, scanned in groups of 4; i becomes the offset of
                // the group where either of the first two entries matches j.
                for (int a = 0; a < 64; a += 4)
                    if (GameCore.fixtureTable[(firstIndex << 6) + a] == j
                            || GameCore.fixtureTable[(firstIndex << 6) + a + 1] == j) {
                        i = a;
                        a += firstIndex << 6;
                    }
                int valA, valB;
                // valA and valB are read in swapped order depending on whether key1 is the
                // player's team, so each value lines up with the right row of choiceGrid.
                if (defaultKey != GameCore.playerTeam) {
                    valA = getTableValue(GameCore.competitionType,
                            GameCore.roundNumber - 1, i);
                    valB = getTableValue(GameCore.competitionType,
                            GameCore.roundNumber - 1, i + 1);
                } else {
                    valA = getTableValue(GameCore.competitionType,
                            GameCore.roundNumber - 1, i + 1);
                    valB = getTableValue(GameCore.competitionType,
                            GameCore.roundNumber - 1, i);
                }
                // For type 4, or type 3 round 12, a level score sets forcedWin outright. Otherwise
                // forcedWin is set when the current scores plus the table values are equal. For
                // example, scores 1-0 with valA 2 and valB 1 give 1+1 == 0+2.
                if (GameCore.competitionType != 4 && (GameCore.competitionType != 3 || GameCore.roundNumber != 12)
                        || choiceGrid[0][0] != choiceGrid[1][0]) {
                    if (choiceGrid[0][0] + valB == choiceGrid[1][0] + valA) {
                        forcedWin = true;
                    }
                } else {
                    forcedWin = true;
                }
            }

            boolean finished;
            // Full time is reached at 5400 ticks plus nextEventDelay, and only in the second half.
            if (ticks >= 5400 + nextEventDelay && gameOver) {
                // Second half over: wrap up the match
                if (!simulateInstantly) {
                    GameCore.playSound(12);
                    try {
                        // The pause only happens in live play; instant simulation never sleeps.
                        Thread.sleep(2000L);
                    } catch (Exception e) {
                    }
                }
                GameCore.setScreen(2);
                onCommand(265);
                // Each of the first 11 characters whose attribute 4 is zero loses a random 4 to 8
                // from the low five bits of its stats, floored at zero. For example, 20 with a
                // loss of 6 becomes 14, while 5 with a loss of 6 becomes 0.
                for (int k = 0; k < 11; k++) {
                    if (GameCore.getAttribute(k, 4) == 0) {
                        byte loss = (byte) GameCore.randomRange(4, 8);
                        if ((GameCore.characterStats[k] & 0x1f) - loss > 0) {
                            GameCore.characterStats[k] = (short) (GameCore.characterStats[k] & ~0x1f
                                    | (GameCore.characterStats[k] & 0x1f) - loss);
                        } else {
                            GameCore.characterStats[k] = (short) (GameCore.characterStats[k] & ~0x1f);
                        }
                    }
                }
                // Turn the raw counters into percentages
                choiceGrid[0][8] = (short) (choiceGrid[0][8] * 100 / (choiceGrid[0][8] + choiceGrid[1][8]));
                // Side 1's share is derived as 100 minus side 0's, so the two always add to 100
                // despite truncation. For example, 1000 and 2000 give 33 and 67.
                choiceGrid[1][8] = (short) (100 - choiceGrid[0][8]);
                // Columns 9 and 11 give a success rate. Column 11 counts 2 per attempt and column
                // 9 keeps those 2 unless the ball was lost. For example, 30 over 50 gives 60.
                choiceGrid[0][9] = (short) (choiceGrid[0][9] * 100 / choiceGrid[0][11]);
                choiceGrid[1][9] = (short) (choiceGrid[1][9] * 100 / choiceGrid[1][11]);
                choiceGrid[0][10] = (short) (choiceGrid[0][10] * 100 / choiceGrid[0][12]);
                choiceGrid[1][10] = (short) (choiceGrid[1][10] * 100 / choiceGrid[1][12]);
                // Every team member has attribute 2 zeroed and the current season's bit cleared
                // from attribute 1. A positive attribute 4 counts down by one, for example 3
                // becomes 2.
                for (int k = 0; k < 28; k++) {
                    int member;
                    if ((member = GameCore.getTeamMember(GameCore.playerTeam, k)) != -1) {
                        GameCore.setAttribute(member, 2, 0);
                        GameCore.setAttribute(member, 1,
                                GameCore.getAttribute(member, 1) & ~(1 << GameCore.currentSeason - 1));
                        if (GameCore.getAttribute(member, 4) > 0) {
                            GameCore.setAttribute(member, 4, GameCore.getAttribute(member, 4) - 1);
                        }
                    }
                }
                // This runs after the clearing loop, so the season bit is set again only for
                // pendingIds still on the player's team; in the other order the bit would be
                // wiped.
                for (int k = 0; k < moveCount2; k++) {
                    if (GameCore.findTeamSlot(GameCore.playerTeam, pendingIds[k]) != -1) {
                        GameCore.setAttribute(pendingIds[k], 2, 0);
                        GameCore.setAttribute(pendingIds[k], 1,
                                GameCore.getAttribute(pendingIds[k], 1) | 1 << GameCore.currentSeason - 1);
                    }
                }
                for (int k = 0; k < cellFlags.length; k++) {
                    cellFlags[k] = 0;
                }
                // All per-match state is cleared and needsReset is raised, so the next call starts
                // a fresh match.
                gameOver = false;
                needsReset = true;
                elapsedTicks2 = 0;
                elapsedTicks = 0;
                backupB = 0;
                backupA = 0;
                backupD = 0;
                backupC = 0;
                moveCount2 = 0;
                for (int k = 0; k < labels.length; k++) {
                    for (int m = 0; m < labels[k].length; m++) {
                        labels[k][m] = "";
                        labelState[k][m] = -1;
                    }
                }
                labelRowCount = 0;
                labelColumnCount = 0;
                // A draw plays sound 6. Otherwise sound 7 plays if the player's side has more
                // goals and sound 6 if it has fewer; no sound plays when the player's team is not
                // one of the two sides.
                if (choiceGrid[0][0] == choiceGrid[1][0]) {
                    GameCore.playSound(6);
                    finished = true;
                } else {
                    boolean won = false;
                    if (defaultKey == GameCore.playerTeam || moveCount == GameCore.playerTeam) {
                        if (defaultKey == GameCore.playerTeam && choiceGrid[0][0] > choiceGrid[1][0]
                                || moveCount == GameCore.playerTeam && choiceGrid[0][0] < choiceGrid[1][0]) {
                            won = true;
                        }
                        if (won) {
                            GameCore.playSound(7);
                        } else {
                            GameCore.playSound(6);
                        }
                    }
                    finished = true;
                }
            } else if (ticks >= 2700 + nextEventDelay && !gameOver) {
                // First half over
                if (!simulateInstantly) {
                    GameCore.playSound(13);
                    try {
                        Thread.sleep(1000L);
                    } catch (Exception e) {
                    }
                }
                // The clock is set to exactly 2700 ticks, and elapsedTicks2 to the same value
                // times 1000, which drops any overshoot and keeps the loop's ticks × 1000
                // comparison lined up.
                bestLevel = 1;
                activeSide = 1;
                gameOver = true;
                elapsedTicks2 = 2700000;
                elapsedTicks = 2700;
                // With singleHalfMode 1, the match ends after the first half and control passes to
                // screen 2.
                if (singleHalfMode == 1) {
                    needsReset = true;
                    bestLevel = activeSide;
                    activeSide = 0;
                    GameCore.setScreen(2);
                    onCommand(8388608);
                }
                // The method returns right after a half boundary, so one call handles at most one
                // boundary.
                finished = true;
            } else {
                finished = false;
            }
            if (finished) {
                return;
            }

            // Phase 0 is a midfield duel, phase 1 is handled by planAttack and phase 2 by
            // planDefense. Each step ends by choosing the next phase and the sides in possession.
            switch (phase) {
                case 0: {
                    int i = cursorX2;
                    int j = cursorY2;
                    valueA = 0;
                    baseA = 0;
                    valueB = 0;
                    baseB = 0;
                    elapsedTicks += 40;
                    // Column 8 gains 40 per step for the side with the ball (plus 40 more if it
                    // keeps it). Columns 9/11 count that side's attempts and columns 10/12 the
                    // opponent's.
                    choiceGrid[i == key1 ? 0 : 1][8] += 40;
                    choiceGrid[i == key1 ? 0 : 1][9] += 2;
                    choiceGrid[i == key1 ? 0 : 1][11] += 2;
                    choiceGrid[j == key1 ? 0 : 1][10] += 2;
                    choiceGrid[j == key1 ? 0 : 1][12] += 2;

                    int sel = GameCore.randomRange(3, 8);
                    int attackerId = GameCore.lineups[i][sel] & 0x3fff;
                    // The attacker's skill 0 counts in full and the defender's skill 1 at half
                    // weight; a special player contributes nothing.
                    valueA += GameCore.getSkill(attackerId, 0) * 100 / 100;
                    baseA += GameCore.getSkill(attackerId, 0);
                    if (isSpecial(attackerId)) {
                        valueA = 0;
                        baseA = 0;
                    }

                    int defSel = GameCore.randomRange(3, 8);
                    int defenderId = GameCore.lineups[j][defSel] & 0x3fff;
                    valueB += GameCore.getSkill(defenderId, 1) * 50 / 100;
                    baseB += GameCore.getSkill(defenderId, 1);
                    if (isSpecial(defenderId)) {
                        baseB = 0;
                        valueB = 0;
                    }

                    // A roll above valueA loses the ball. For example, valueA 60 and valueB 30
                    // with a roll of 70 give 70 - 60 > 0, so the other side takes over in phase 0.
                    if (GameCore.rollChance(valueA + valueB, i, 1) - valueA > 0) {
                        // Ball lost: the other side attacks
                        choiceGrid[i == key1 ? 0 : 1][9] -= 2;
                        phase = 0;
                        cursorX2 = j;
                        cursorY2 = i;
                        lastMoveType = 2;
                        lastMoveTarget = (short) j;
                        lastMoveFlag = 0;
                        break;
                    }
                    choiceGrid[j == key1 ? 0 : 1][10] -= 2;
                    choiceGrid[i == key1 ? 0 : 1][8] += 40;

                    // A second roll uses the unweighted skills. If it fails, a round event is
                    // recorded and phase 0 repeats with the same possession; if it succeeds, play
                    // moves to phase 2.
                    if (GameCore.rollChance(baseA + baseB, i, 2) - baseA > 0) {
                        updateRoundEvent(0, i, j, key1, key2);
                        phase = 0;
                        cursorX2 = i;
                        cursorY2 = j;
                        break;
                    }
                    phase = 2;
                    cursorX2 = i;
                    cursorY2 = j;
                    lastMoveType = 1;
                    lastMoveTarget = (short) i;
                    lastMoveFlag = 0;
                    break;
                }
                case 1: {
                    planAttack(
                            cursorX2,
                            cursorY2,
                            key1,
                            key2);
                    break;
                }
                case 2: {
                    planDefense(cursorX2,
                            cursorY2,
                            key1,
                            key2);
                    break;
                }
                default:
                    break;
            }

        } while (simulateInstantly
                || elapsedTicks * 1000 <= elapsedTicks2);
    }

    private static void planAttack(int i, int j,
                                   int defaultKey, int moveCount) {
        valueA = 0;
        baseA = 0;
        valueB = 0;
        baseB = 0;
        int a = 0;
        int b = 0;
        elapsedTicks += 40;
        choiceGrid[i == defaultKey ? 0 : 1][8] += 40;
        choiceGrid[i == defaultKey ? 0 : 1][9] += 2;
        choiceGrid[i == defaultKey ? 0 : 1][11] += 2;
        choiceGrid[j == defaultKey ? 0 : 1][10] += 2;
        choiceGrid[j == defaultKey ? 0 : 1][12] += 2;

        int sel = GameCore.randomRange(3, 8);
        int attackerId = GameCore.lineups[i][sel] & 0x3fff;
        // The attacker uses skill 16 at 1.5 times weight, and the defender is drawn from lineup
        // slots 1 to 4 using skill 14 in full.
        valueA += GameCore.getSkill(attackerId, 16) * 15 / 10;
        baseA += GameCore.getSkill(attackerId, 0);
        if (isSpecial(attackerId)) {
            baseA = 0;
            valueA = 0;
        }
        int attackerSum;
        // a and b add up skills 11, 4 and 3 of each player; they are used only in the even-roll
        // duel further down.
        if ((attackerSum = GameCore.getSkill(attackerId, 11) + GameCore.getSkill(attackerId, 4)
                + GameCore.getSkill(attackerId, 3)) > 0) {
            a = attackerSum;
        }

        int defSel = GameCore.randomRange(1, 4);
        int defenderId = GameCore.lineups[j][defSel] & 0x3fff;
        valueB += GameCore.getSkill(defenderId, 14);
        baseB += GameCore.getSkill(defenderId, 1);
        if (isSpecial(defenderId)) {
            baseB = 0;
            valueB = 0;
        }
        int defenderSum;
        if ((defenderSum = GameCore.getSkill(defenderId, 11) + GameCore.getSkill(defenderId, 4)
                + GameCore.getSkill(defenderId, 3)) > 0) {
            b = defenderSum;
        }

        // Losing the ball here hands the opponent phase 2 directly.
        if (GameCore.rollChance(valueA + valueB, i, 1) - valueA > 0) {
            choiceGrid[i == defaultKey ? 0 : 1][9] -= 2;
            phase = 2;
            cursorX2 = j;
            cursorY2 = i;
            lastMoveType = 2;
            lastMoveTarget = (short) j;
            lastMoveFlag = 0;
            return;
        }
        choiceGrid[j == defaultKey ? 0 : 1][10] -= 2;
        choiceGrid[i == defaultKey ? 0 : 1][8] += 40;

        int roll;
        // The rare injury needs randomRange to hit 30 and strikes a slot 1 to 4 member with
        // attribute 4 at zero. Only player-team members with attribute 0 above 40 have it cut to
        // 30 to 40, with attribute 4 set to 2 to 5.
        if ((roll = GameCore.rollChance(baseA + baseB, i, 2)) - baseA > 0) {
            // Rare injury of a team member
            int al;
            if (GameCore.randomRange(0, 50) == 30
                    && GameCore.getAttribute(al = GameCore.getTeamMember(i, GameCore.randomRange(1, 4)), 4) == 0
                    && !isSpecial(al)) {
                addMessage(i == defaultKey ? 0 : 1,
                        new StringBuffer().append("").append(elapsedTicks / 60).append("'")
                                .append(GameCore.getName(al, 0x1)).toString(),
                        3);
                if (GameCore.findTeamSlot(GameCore.playerTeam, al) != -1 && GameCore.getAttribute(al, 0) > 40) {
                    GameCore.setAttribute(al, 0, (byte) GameCore.randomRange(30, 40));
                    GameCore.setAttribute(al, 4, GameCore.randomRange(2, 5));
                }
            }
            updateRoundEvent(1, i, j, defaultKey, moveCount);
            phase = 1;
            cursorX2 = i;
            cursorY2 = j;
            return;
        }
        // An even roll starts a duel between a and b: a result above b lets side i go on to phase
        // 2, otherwise the opponent gets phase 2. An odd roll returns play to phase 0 with the
        // same possession.
        if (roll % 2 == 0) {
            if (GameCore.rollChance(b + a, i, 3) - b > 0) {
                phase = 2;
                cursorX2 = i;
                cursorY2 = j;
                return;
            }
            phase = 2;
            cursorX2 = j;
            cursorY2 = i;
            return;
        }
        phase = 0;
        cursorX2 = i;
        cursorY2 = j;
        lastMoveType = 1;
        lastMoveTarget = (short) i;
        lastMoveFlag = 0;
    }

    private static void planDefense(int i, int j,
                                    int defaultKey, int moveCount) {
        valueA = 0;
        baseA = 0;
        valueB = 0;
        baseB = 0;
        elapsedTicks += 40;
        choiceGrid[i == defaultKey ? 0 : 1][8] += 40;
        choiceGrid[i == defaultKey ? 0 : 1][9] += 2;
        choiceGrid[i == defaultKey ? 0 : 1][11] += 2;
        choiceGrid[j == defaultKey ? 0 : 1][10] += 2;
        choiceGrid[j == defaultKey ? 0 : 1][12] += 2;

        int sel = GameCore.randomRange(3, 8);
        int shooterId = GameCore.lineups[i][sel] & 0x3fff;
        // Both the shooter's skill 0 and the keeper's skill 1 count at 75 percent in the
        // possession roll.
        valueA += GameCore.getSkill(shooterId, 0) * 75 / 100;
        baseA += GameCore.getSkill(shooterId, 0);
        if (isSpecial(shooterId)) {
            valueA = 0;
            baseA = 0;
        }
        // a (the shooter's skill 10) and b (the keeper's skill 1) drive the shot roll below.
        int a = 0 + GameCore.getSkill(shooterId, 10);

        int defSel = GameCore.randomRange(1, 4);
        int keeperId = GameCore.lineups[j][defSel] & 0x3fff;
        valueB += GameCore.getSkill(keeperId, 1) * 75 / 100;
        baseB += GameCore.getSkill(keeperId, 1);
        if (isSpecial(keeperId)) {
            baseB = 0;
            valueB = 0;
        }
        int b = 0 + GameCore.getSkill(keeperId, 1);

        // forcedWin skips both of the ways to lose the ball, so play always reaches the shot.
        if (GameCore.rollChance(valueA + valueB, i, 1) - valueA > 0 && !forcedWin) {
            // A lost ball gives the opponent phase 1.
            choiceGrid[i == defaultKey ? 0 : 1][9] -= 2;
            phase = 1;
            cursorX2 = j;
            cursorY2 = i;
            lastMoveType = 2;
            lastMoveTarget = (short) j;
            lastMoveFlag = 0;
            return;
        }
        choiceGrid[j == defaultKey ? 0 : 1][10] -= 2;
        choiceGrid[i == defaultKey ? 0 : 1][8] += 40;

        if (GameCore.rollChance(baseA + baseB, i, 2) - baseA > 0 && !forcedWin) {
            // Rare injury of a team member
            int al;
            // Unlike planAttack, the injury needs a draw of 0, picks from slots 5 to 10, and
            // applies to any player-team member whatever its attribute 0.
            if (GameCore.randomRange(0, 50) == 0
                    && GameCore.getAttribute(al = GameCore.getTeamMember(i, GameCore.randomRange(5, 10)), 4) == 0
                    && !isSpecial(al)) {
                StringBuffer code = new StringBuffer().append("").append(elapsedTicks / 60).append("'");
                int injured = al;
                addMessage(i == defaultKey ? 0 : 1,
                        code.append(GameCore.getName(al, 0x1)).toString(),
                        3);
                if (GameCore.findTeamSlot(GameCore.playerTeam, injured) != -1) {
                    GameCore.setAttribute(al, 0, (byte) GameCore.randomRange(30, 40));
                    GameCore.setAttribute(al, 4, GameCore.randomRange(2, 5));
                }
            }
            updateRoundEvent(2, i, j, defaultKey, moveCount);
            phase = 2;
            cursorX2 = i;
            cursorY2 = j;
            return;
        }

        // Shot on goal
        choiceGrid[i == defaultKey ? 0 : 1][1]++;
        // The shift binds looser than the multiply, so goals already scored add (a/10 × goals) × 4
        // to the roll. For example, a 57 with 2 goals adds 40, which makes shot - a < 0, and so a
        // goal, harder.
        int shot = GameCore.rollChance(a + b, i, 4)
                + (a / 10 * choiceGrid[i == defaultKey ? 0 : 1][0] << 2);
        int scorer = GameCore.getTeamMember(i, GameCore.randomRange(5, 10));
        // Because && binds tighter than ||, once bonusPending is set a goal can only come from
        // forcedWin, and each goal uses up forcedWin.
        if (shot - a < 0 && !isSpecial(scorer) && !bonusPending || forcedWin) {
            forcedWin = false;
            choiceGrid[i == defaultKey ? 0 : 1][0]++;
            if (!simulateInstantly) {
                GameCore.playSound(10);
            }
            // Column 2 grows on every goal and on odd-valued misses.
            choiceGrid[i == defaultKey ? 0 : 1][2]++;
            // Goal record: scorer, both scores, minute and side
            moveLog[logSize++] = scorer << 16
                    | choiceGrid[0][0] << 12
                    | choiceGrid[1][0] << 8
                    | elapsedTicks / 60 << 1
                    | (i == defaultKey ? 0 : 1);
            // After a goal, the conceding side restarts in phase 0 with the ball.
            phase = 0;
            cursorX2 = j;
            cursorY2 = i;
            lastMoveType = 3;
            // The packed record holds scorer << 16 | score0 << 12 | score1 << 8 | minute << 1 |
            // side. For example, scorer 37 at 2-1 in minute 63 for side 1 gives 37 << 16 | 2 << 12
            // | 1 << 8 | 126 | 1; shifting right by 16 gives the scorer back.
            lastMoveTarget = (short) (moveLog[logSize - 1] >> 16);
            lastMoveFlag = 0;
            addMessage(i == defaultKey ? 0 : 1,
                    new StringBuffer().append("").append(elapsedTicks / 60).append("'")
                            .append(GameCore.getName(moveLog[logSize - 1] >> 16, 0x1)).toString(),
                    0);
            return;
        }
        if (shot % 2 == 1) {
            choiceGrid[i == defaultKey ? 0 : 1][2]++;
        }
        // An even miss gives a rebound shot, whose goal penalty is doubled (<< 1) rather than
        // quadrupled, and which also counts in columns 1 and 3.
        if (shot % 2 == 0) {
            // Second chance on the rebound
            choiceGrid[i == defaultKey ? 0 : 1][1]++;
            choiceGrid[i == defaultKey ? 0 : 1][3]++;
            int rebound;
            if ((rebound = GameCore.rollChance(a + b, i, 4)
                    + (a / 10 * choiceGrid[i == defaultKey ? 0 : 1][0] << 1)) - a < 0
                    && !isSpecial(scorer) && !bonusPending
                    || forcedWin) {
                forcedWin = false;
                choiceGrid[i == defaultKey ? 0 : 1][0]++;
                if (!simulateInstantly) {
                    GameCore.playSound(10);
                }
                choiceGrid[i == defaultKey ? 0 : 1][2]++;
                moveLog[logSize++] = scorer << 16
                        | choiceGrid[0][0] << 12
                        | choiceGrid[1][0] << 8
                        | elapsedTicks / 60 << 1
                        | (i == defaultKey ? 0 : 1);
                phase = 0;
                cursorX2 = j;
                cursorY2 = i;
                lastMoveType = 3;
                lastMoveTarget = (short) (moveLog[logSize - 1] >> 16);
                lastMoveFlag = 0;
                addMessage(i == defaultKey ? 0 : 1,
                        new StringBuffer().append("").append(elapsedTicks / 60).append("'")
                                .append(GameCore.getName(moveLog[logSize - 1] >> 16, 0x1)).toString(),
                        0);
                return;
            }
            if (rebound % 4 == 1) {
                choiceGrid[i == defaultKey ? 0 : 1][2]++;
            }
            // After a miss, an even first draw gives the opponent phase 1. Otherwise an even
            // second draw gives the opponent phase 0, and an odd one lets the shooting side keep
            // the ball in phase 0.
            if (GameCore.randomRange(0, 100) % 2 == 0) {
                phase = 1;
                cursorX2 = j;
                cursorY2 = i;
                return;
            }
            if (GameCore.randomRange(0, 100) % 2 == 0) {
                phase = 0;
                cursorX2 = j;
                cursorY2 = i;
                return;
            }
            phase = 0;
            cursorX2 = i;
            cursorY2 = j;
            return;
        }
        // The same three-way split of possession follows a miss that had no rebound.
        if (GameCore.randomRange(0, 100) % 2 == 0) {
            phase = 1;
            cursorX2 = j;
            cursorY2 = i;
            return;
        }
        if (GameCore.randomRange(0, 100) % 2 == 0) {
            phase = 0;
            cursorX2 = j;
            cursorY2 = i;
            return;
        }
        phase = 0;
        cursorX2 = i;
        cursorY2 = j;
    }
}
