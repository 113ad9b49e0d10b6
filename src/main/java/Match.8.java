/**
 * Holds the per-side state of two opposing sides and, each frame, turns it into target positions
 * and move speeds for their units. updateFrame finds the side in control through
 * Unit.blockingUnit, gives that side direction 1 and the other -1, and calls updateUnitPositions
 * for playerOne and current. It decides whether targets need refreshing, records each living
 * unit's facing, distance and reach toward Racer.playerObject, and stores an extreme x coordinate
 * in the opposing side's bestX. planMoves picks substitution pairs and an occasional formation
 * change, then sets stance, phase and deck. applyStance turns stance into frontRange and
 * backRange, which updateUnitPositions reads as padding. The static fields hold anchors and
 * counters from one updateFrame call to the next, so that method expects sides, playerOne and
 * current to be set first.
 */
public final class Match {
    /**
     * Indexed by side value 0 or 1; updateFrame also reads sides[1 - s], so both entries must be
     * filled.
     */
    public static Match[] sides;
    public static Match playerOne, current;
    public Match opponent;
    public static int currentSide2;
    public boolean mirrored;
    public int score;
    public Unit[] pieces = new Unit[18];
    public int altUnit, backupUnit, targetX2;
    public Unit target;
    public int side;
    public int direction = -1, anchorX4, offset, index;
    public boolean exposed;
    public int level;
    private static final int[] neighborOffsets = { -1, -1, 0, 1, 1, 1, 0, -1, -1, -1 };
    public static int cursorX;
    public static int cursorY;
    public int phase = 1;
    public boolean deck;
    private static int anchorY2;
    public boolean[] actionDone = new boolean[11];
    private boolean[] blocked2 = new boolean[11];
    private static int[][] movePlans = new int[8][4];
    private static int[][] attackTable = new int[8][4];
    private boolean[] dangerNear = new boolean[8];
    public static int[][] angleTable;
    private int bestX;
    private int[] actionTimers = new int[11];
    private static boolean sideChanged;
    private static int anchorX, anchorY;
    private static int cameraTimer, lastTargetY;
    private static boolean forceRefresh;
    private static int idleFrames;
    /**
     * The value 2 means no unit is blocking, so no side is in control.
     */
    private static int currentSide = 2;
    /**
     * Holds the previous frame's currentSide; updateFrame compares against it to detect a change
     * of control and then overwrites it.
     */
    private static int cameraDx = 2;
    private int attackRange;
    public boolean canReverse;
    private boolean splitDone;
    public static int[][] adjacency;
    public int tactic;
    protected int stance = 2;
    private int frontRange = 5;
    private int backRange = 5;
    /**
     * Row 0 holds outgoing slots and row 1 their replacements, both filled by planMoves. The
     * length is read from GameScreen.currentDifficulty when the class initialises.
     */
    public static int[][] distances = new int[2][GameScreen.currentDifficulty];
    private static int safeDistance = 25600;
    public static int gameMode = -1;
    private static boolean paused;
    public static int activeSide, actionType;
    /**
     * Static initialisers run in textual order, so this copies actionType's default of 0, as does
     * the next line.
     */
    private static int defaultMode = actionType;
    private static int defaultLevel = actionType;
    public static int status;
    public static int[] lastMoves = new int[2];
    public static int lastAttack = 0;
    private static int maxLevel;
    public static int bestScore2;
    private static int minLevel = 0, baseline = 0;
    public static Unit focusUnit = null;
    public int distance;

    /**
     * Casts Unit.blockingUnit to Racer, so it must be non-null; updateFrame calls it only when a
     * side is in control or blockingUnit has just been checked.
     */
    private static void captureAnchor() {
        anchorX = ((Racer) Unit.blockingUnit).x;
        anchorY = ((Racer) Unit.blockingUnit).y;
    }

    /**
     * Direction 1 makes updateUnitPositions take the attacking branch and -1 the defending one. In
     * mode 0, key state and unit counters reset only while the blocking unit and the current
     * chaser belong to different sides.
     */
    private void setDirection(int dir) {
        this.direction = dir;
        if (gameMode == 0 && Unit.blockingUnit != null && Unit.currentChaser != null && Unit.blockingUnit.game.side != Unit.currentChaser.game.side) {
            BaseGameCanvas.clearKeyState();
            Unit.activeCount = 0;
            Unit.idleTicks = 0;
        }
    }

    // Per-frame update: tracks the side in control, decides whether unit targets need refreshing,
    // and recomputes each unit's angle, distance and reach relative to the player object.
    public static void updateFrame() {
        // With nothing blocking, control falls to the neutral value 2.
        if (Unit.blockingUnit == null) {
            currentSide = 2;
        } else {
            currentSide = Unit.blockingUnit.game.side;
        }
        sideChanged = currentSide != cameraDx;
        cameraDx = currentSide;
        if (sideChanged) {
            // When control drops to neither side, the player object's anchor is saved so the
            // mode-0 branch below can detect later anchor moves.
            if (currentSide == 2) {
                cameraTimer = ((Racer) Racer.playerObject).anchorX;
                lastTargetY = ((Racer) Racer.playerObject).anchorY;
            } else {
                sides[currentSide].setDirection(1);
                sides[1 - currentSide].setDirection(-1);
                captureAnchor();
            }
        }
        // Outside mode 0, directions are recomputed every frame from activeSide, replacing any set
        // on a side change.
        if (gameMode != 0) {
            sides[activeSide].setDirection(1);
            sides[1 - activeSide].setDirection(-1);
        }
        // Targets are placed relative to the player object's tile, or a neutral (0, 0) once the
        // racer has retired or in mode 4.
        if (!Racer.retired && gameMode != 4) {
            playerOne.updateUnitPositions(playerOne.toTile(((Racer) Racer.playerObject).x), playerOne.toTile(((Racer) Racer.playerObject).y));
            current.updateUnitPositions(current.toTile(((Racer) Racer.playerObject).x), current.toTile(((Racer) Racer.playerObject).y));
        } else {
            playerOne.updateUnitPositions(0, 0);
            current.updateUnitPositions(0, 0);
        }
        forceRefresh = false;
        // With no side in control in mode 0, a refresh occurs every fourth frame, when the low two
        // bits of frameCount are zero.
        if (sideChanged || paused || currentSide == 2 && gameMode == 0 && (BaseGameCanvas.frameCount & 3) == 0) {
            forceRefresh = true;
        } else if (gameMode == 0 && Unit.blockingUnit != null) {
            // Shifting by 8 drops the low byte, so a raw difference of 8192 gives 32 and triggers
            // a refresh on either axis.
            int dx = ((Racer) Unit.blockingUnit).x - anchorX >> 8;
            int dy = ((Racer) Unit.blockingUnit).y - anchorY >> 8;
            if (dx < 0) {
                dx = -dx;
            }
            if (dy < 0) {
                dy = -dy;
            }
            // The assignment inside the condition sets forceRefresh, and the anchor is re-captured
            // only when the threshold is reached.
            if (forceRefresh = dx >= 32 || dy >= 32) {
                captureAnchor();
            }
        } else if (gameMode == 0 && (cameraTimer != ((Racer) Racer.playerObject).anchorX || lastTargetY != ((Racer) Racer.playerObject).anchorY)) {
            forceRefresh = true;
            cameraTimer = ((Racer) Racer.playerObject).anchorX;
            lastTargetY = ((Racer) Racer.playerObject).anchorY;
        }
        // Limits the wait between refreshes to 30 frames in mode 0 and 120 otherwise; in other
        // modes this applies only when actionType is non-zero, and never in mode 4.
        if (gameMode != 4 && idleFrames > (gameMode == 0 ? 30 : 120) && (gameMode == 0 || actionType != 0)) {
            forceRefresh = true;
        }
        // Counts frames since the last refresh and restarts at 0 on any refresh.
        idleFrames = forceRefresh ? 0 : idleFrames + 1;
        for (int s = 0; s < 2; s++) {
            Match owner = sides[s];
            int x1 = ((Racer) Racer.playerObject).x;
            int u = 0;
            // Slots 0 to 10 are the units on the field; slot 0 gets facing and distance but is
            // left out of the x extreme.
            for (; u < 11; u++) {
                Unit unit;
                if ((unit = owner.pieces[u]).dead == 0) {
                    if (u != 0) {
                        int x2 = ((Racer) unit).x;
                        // x1 starts at the player object's x. Against a mirrored opponent it keeps
                        // the largest x, otherwise the smallest. For example, with x values 300
                        // and 500 and a ball at 400, it keeps 500 when mirrored and 300 otherwise.
                        if (sides[1 - s].mirrored ? x2 > x1 : x2 < x1) {
                            x1 = x2;
                        }
                    }
                    int dx = ((Racer) Racer.playerObject).x - ((Racer) unit).x;
                    int dy = ((Racer) Racer.playerObject).y - ((Racer) unit).y;
                    unit.facing = Unit.quantizeAngle(dx, dy);
                    unit.distance = GameScreen.approxHypot(dx, dy);
                    unit.reach = unit.game.overlapsRegion(u, unit.bluffCount, unit.sideBias);
                    unit.alerted = false;
                }
            }
            // Stored as a tile on the opposing side, which reads this side's extreme.
            sides[1 - s].bestX = sides[1 - s].toTile(x1);
        }
    }

    // Places each living unit's target line depending on whether this side attacks or defends.
    private void updateUnitPositions(int posX, int posY) {
        // In modes 6 and 7, or after retiring, posX is held at 0 for an attacking side and at -4
        // for a defending one.
        if ((posX < 0 && direction == 1 || posX > -4 && direction == -1) && (gameMode == 6 || gameMode == 7 || Racer.retired)) {
            if (direction == 1) {
                posX = 0;
            } else {
                posX = -4;
            }
        }
        for (int u = 1; u < 11; u++) {
            // Padding comes from the stance ranges: frontRange 10 gives (10 - 5) >> 1 = 2, and
            // frontRange 0 gives -5 >> 1 = -3, because the shift keeps the sign.
            int padX = frontRange - 5 >> 1;
            int padY = backRange - 5 >> 1;
            Unit unit;
            if ((unit = pieces[u]).dead == 0) {
                if (direction == 1) {
                    int scaleNum;
                    int scaleDen;
                    // Near the centre, the scale shrinks as |posX| grows: posX 0 gives 13/20, posX
                    // 6 gives 12/20, and posX 9 gives 11/20. Beyond ±10 the scale is 1/2.
                    if (posX > -10 && posX < 10) {
                        int absPos = posX;
                        if (posX < 0) {
                            absPos = -posX;
                        }
                        scaleDen = 20;
                        scaleNum = (20 - (absPos / 4 + 7));
                    } else {
                        scaleNum = 1;
                        scaleDen = 2;
                    }
                    // Behind the centre, posX is floored at -10. For example, with posX -4 and
                    // power 8, the scale is 12/20, so targetRot = -4 + 14 * 12 / 20 = 4.
                    if (posX < 0) {
                        if (posX < -10) {
                            posX = -10;
                        }
                        if (unit.power >= 8) {
                            unit.targetRot = posX + (unit.power + 6) * scaleNum / scaleDen;
                        } else {
                            unit.targetRot = posX + (unit.power + 10) * scaleNum / scaleDen;
                        }
                    } else {
                        unit.targetRot = posX + (unit.power - 6) * scaleNum / scaleDen;
                    }
                    if (gameMode == 7 || gameMode == 6 || Racer.retired || gameMode == 4) {
                        unit.targetRot += 4;
                    }
                    // The cap of 15 is applied before padX, so padding can still push the value
                    // past it.
                    if (unit.targetRot >= 16) {
                        unit.targetRot = 15;
                    }
                    if (unit.flashLevel == 2) {
                        padX += 5;
                    }
                    unit.targetRot += padX;
                    // While attackTimer is 1, 2 or 3 in normal play, targetRot is held at or below
                    // -maxOpp minus a margin. The margin is 5 for values above -1, 3 down to -7,
                    // and 1 below that.
                    if ((unit.attackTimer == 2 || unit.attackTimer == 1 || unit.attackTimer == 3) && gameMode != 4 && !Racer.retired && gameMode != 6 && gameMode != 7) {
                        int maxOpp = findMaxOpponentRange();
                        if (unit.targetRot > -1) {
                            if (-maxOpp - 5 <= unit.targetRot) {
                                unit.targetRot = -maxOpp - 5;
                            }
                        } else {
                            if (unit.targetRot > -8) {
                                if (-maxOpp - 3 <= unit.targetRot) {
                                    unit.targetRot = -maxOpp - 3;
                                }
                            } else {
                                if (-maxOpp - 1 <= unit.targetRot) {
                                    unit.targetRot = -maxOpp - 1;
                                }
                            }
                        }
                    }
                    // Both bounds derive from minLevel and run in this order, so the lower bound
                    // tests the value the upper bound left.
                    if (unit.targetRot > -minLevel - 2) {
                        unit.targetRot = -minLevel - 2;
                    }
                    if (unit.targetRot < minLevel + 2) {
                        unit.targetRot = minLevel + 2;
                    }
                    // Units at or behind -baseline add 7/8 of their weight, others half. For
                    // example, weight 16 with posY 8 gives 2 + 14 = 16 or 2 + 8 = 10.
                    if (unit.targetRot <= -baseline) {
                        unit.moveSpeed = (posY >> 2) + ((unit.weight * 7) >> 3);
                    } else {
                        unit.moveSpeed = (posY >> 2) + (unit.weight / 2);
                    }
                    // Modes 5 to 7 speed units up by 5/4, using integer math, so 16 becomes 20.
                    if (gameMode == 5 || gameMode == 6 || gameMode == 7) {
                        unit.moveSpeed = (unit.moveSpeed * 5) >> 2;
                    }
                } else {
                    Match self = this;
                    int maxTarget = -16;
                    // Takes the highest targetRot over opponent slots 1 to 10, starting from -16.
                    for (int j = 10; j > 0; j--) {
                        if (self.opponent.pieces[j].targetRot > maxTarget) {
                            maxTarget = self.opponent.pieces[j].targetRot;
                        }
                    }
                    int a2 = maxTarget;
                    int maxOpp = findMaxOpponentRange();
                    // From posX 8 onward the defending line follows maxOpp directly; otherwise the
                    // attackers' depth is capped at maxOpp + 4 + padY.
                    if (posX >= 8) {
                        a2 = maxOpp;
                    } else {
                        if (a2 > maxOpp + 4 + padY) {
                            a2 = maxOpp + 4 + padY;
                        }
                    }
                    int bias;
                    if (a2 <= 8) {
                        bias = 2;
                    } else {
                        if (a2 <= -baseline) {
                            bias = 1;
                        } else {
                            bias = -1;
                        }
                    }
                    // For example, with a2 = 6, power 10 and bias 2, targetRot = -6 + 20 * 12 / 20
                    // - 2 = 4.
                    unit.targetRot = -a2 + (unit.power + 10) * 12 / 20 - bias;
                    // After retiring, in mode 5, or past the centre in modes 6 and 7, the
                    // defending line drops back by 4.
                    if (Racer.retired || gameMode == 5 || (posX > 0 && (gameMode == 6 || gameMode == 7))) {
                        unit.targetRot = unit.targetRot - 4;
                    }
                    if (unit.targetRot >= baseline) {
                        unit.moveSpeed = (posY >> 2) + ((unit.weight * 3) >> 2);
                    } else {
                        unit.moveSpeed = (posY >> 2) + (unit.weight >> 1);
                    }
                    if (gameMode == 5 || gameMode == 6 || gameMode == 7) {
                        unit.moveSpeed = (unit.moveSpeed * 5) >> 2;
                    }
                }
                // With deck set, lockDelay-3 units are kept at or above 0.
                if (deck && unit.lockDelay == 3 && unit.targetRot < 0) {
                    unit.targetRot = 0;
                }
            }
        }
    }

    /**
     * Returns the largest bluffCount among opponent slots 1 to 10, or -16 if none exceeds that;
     * slot 0 is not included.
     */
    private int findMaxOpponentRange() {
        int max = -16;
        for (int j = 10; j > 0; j--) {
            if (opponent.pieces[j].bluffCount > max) {
                max = opponent.pieces[j].bluffCount;
            }
        }
        return max;
    }

    // Chooses substitutions and a formation change, then derives stance and phase from the score difference.
    private void planMoves() {
        // budget is the substitutions still allowed: 0 while GameScreen.cursorRow2 is
        // non-negative, else flagBytes minus movedCount for this side. teamCode is the adjacency
        // row, enemyTeam / 3.
        int countA = 0, countB = 0, countC = 0, focusSlot = -1, rankSlot = -1, bestRankValue = 0, voteSlot = -1, extraSlot = -1, budget = GameScreen.cursorRow2 >= 0 ? 0 : GameScreen.flagBytes[side] - GameScreen.movedCount[side], teamCode = GameScreen.enemyTeam / 3;
        // Both rows are set to -1 so that the move loop below stops at the first unfilled pair.
        for (int j = 0; j < distances[0].length; j++) {
            int[] row = distances[0];
            distances[1][j] = -1;
            row[j] = -1;
        }
        // Counts living units in lockDelay groups 1 and 2, with every other value counted in
        // countC.
        for (int slot = 1; slot < 11; slot++) {
            if (pieces[slot].dead != 1) {
                if (pieces[slot].lockDelay == 1) {
                    countA++;
                } else if (pieces[slot].lockDelay == 2) {
                    countB++;
                } else {
                    countC++;
                }
                // Collects up to three outgoing candidates: this side's focus unit, the highest
                // facingAngle of at least 30, and a random combo-1 unit. The budget is spent only
                // on the first pick of each kind, and later picks of the same kind replace the
                // slot at no cost.
                if (budget > 0) {
                    if (focusUnit != null && focusUnit.game.side == side && pieces[slot] == focusUnit) {
                        if (focusSlot == -1) {
                            budget--;
                        }
                        focusSlot = slot;
                    } else {
                        if (pieces[slot].facingAngle > bestRankValue && pieces[slot].facingAngle >= 30 && GameScreen.difficulty2 > 70) {
                            if (rankSlot == -1) {
                                budget--;
                            }
                            rankSlot = slot;
                            bestRankValue = pieces[slot].facingAngle;
                        } else {
                            if (pieces[slot].combo == 1 && GameScreen.randomInRange(0, 5) == 0 && GameScreen.difficulty2 > 60) {
                                if (voteSlot == -1) {
                                    budget--;
                                }
                                voteSlot = slot;
                            }
                        }
                    }
                }
            }
        }
        // Positive when this side leads.
        int scoreDiff = score - sides[1 - side].score;
        splitDone = false;
        // Changes formation at most once, while canReverse holds. A trailing side uses adjacency
        // columns 0 and 1, and a leading side with more than one countC unit uses columns 2 and 3.
        // A random branch whose entry is 0 is swapped for the other one.
        if (GameScreen.difficulty2 > 70 && canReverse && budget > 0 && GameScreen.randomInRange(0, 1) == 0) {
            if (scoreDiff < 0) {
                int branch = GameScreen.randomInRange(1, 2);
                if (adjacency[teamCode][branch - 1] == 0) {
                    branch = 3 - branch;
                }
                if (adjacency[teamCode][branch - 1] != 0) {
                    // Re-encodes on the enemyTeam scale. For example, row 4, offset 1 and random 2
                    // give (4 + 1) * 3 + 2 = 17.
                    teamCode = (teamCode + adjacency[teamCode][branch - 1]) * 3 + GameScreen.randomInRange(0, 2);
                    splitDone = true;
                }
                if (splitDone) {
                    int remaining = branch == 1 ? countA : countB;
                    // Each matching living unit is picked when randomInRange(1, remaining) returns
                    // 1, otherwise remaining drops by one. A later match can replace an earlier
                    // pick.
                    for (int j = 1; j < 11; j++) {
                        if (pieces[j].lockDelay == branch && pieces[j].dead == 0) {
                            if (GameScreen.randomInRange(1, remaining) == 1) {
                                extraSlot = j;
                            } else {
                                remaining--;
                            }
                        }
                    }
                }
            } else {
                if (scoreDiff > 0 && countC > 1) {
                    int branch = GameScreen.randomInRange(1, 2);
                    if (adjacency[teamCode][branch + 1] == 0) {
                        branch = 3 - branch;
                    }
                    if (adjacency[teamCode][branch + 1] != 0) {
                        teamCode = (teamCode + adjacency[teamCode][branch + 1]) * 3 + GameScreen.randomInRange(0, 2);
                        splitDone = true;
                    }
                    if (splitDone) {
                        int remaining = countC;
                        for (int j = 1; j < 11; j++) {
                            if (pieces[j].lockDelay == 3 && pieces[j].dead == 0) {
                                if (GameScreen.randomInRange(1, remaining) == 1) {
                                    extraSlot = j;
                                } else {
                                    remaining--;
                                }
                            }
                        }
                    }
                }
            }
            // Clearing canReverse prevents a second change; the new code is written to GameScreen
            // and passed to current.
            if (splitDone) {
                canReverse = false;
                GameScreen.enemyTeam = teamCode;
                current.setEnemyTeam(teamCode);
            }
        }
        int pairCount = 0;
        // Each replacement is the bench unit findBestUnit chooses for a mask bit taken from the
        // outgoing unit's grade in gradeBytes, indexed by level and slot.
        if (focusSlot != -1) {
            distances[0][0] = focusSlot;
            byte grade = GameScreen.gradeBytes[10 * level + pieces[focusSlot].slot - 1];
            int[] row = distances[1];
            pairCount++;
            row[0] = findBestUnit(1 << GameScreen.toSlotIndex(grade));
        }
        if (rankSlot != -1) {
            distances[0][pairCount] = rankSlot;
            byte grade = GameScreen.gradeBytes[10 * level + pieces[rankSlot].slot - 1];
            distances[1][pairCount++] = findBestUnit(1 << GameScreen.toSlotIndex(grade));
        }
        if (voteSlot != -1) {
            distances[0][pairCount] = voteSlot;
            byte grade = GameScreen.gradeBytes[10 * level + pieces[voteSlot].slot - 1];
            distances[1][pairCount++] = findBestUnit(1 << GameScreen.toSlotIndex(grade));
        }
        // The extra slot gets -1 as its replacement, so the loop below stops at this pair.
        if (splitDone) {
            distances[0][pairCount] = extraSlot;
            distances[1][pairCount] = -1;
        }
        int j = 0;
        // A pair is moved only while both slots still hold their original rank, where actualRanks
        // matches slotOrder.
        for (; j < 3; j++) {
            if (distances[0][j] == -1 || distances[1][j] == -1) {
                break;
            }
            if (GameScreen.actualRanks[side][distances[0][j]] == GameScreen.slotOrder[side][distances[0][j]] && GameScreen.actualRanks[side][distances[1][j]] == GameScreen.slotOrder[side][distances[1][j]]) {
                GameScreen.tryMove(side, distances[0][j], distances[1][j], 18);
            }
        }
        // Only side 1 continues to stance, phase and deck.
        if (side == 0) {
            return;
        }
        // For example, a 1-goal lead gives stance 3, a tie gives 2, and a 1-goal deficit gives 1
        // below difficulty 70 and 3 otherwise.
        if (scoreDiff > 1 && GameScreen.difficulty2 > 70) {
            stance = 1;
        } else if (scoreDiff <= 0) {
            if (scoreDiff > -1) {
                stance = 2;
            } else if (scoreDiff > -2 && GameScreen.difficulty2 < 70) {
                stance = 1;
            } else {
                stance = 3;
            }
        } else {
            stance = 3;
        }
        // bestScore2 values 0, 1, 3 and 4 shift the stance by -2, -1, +1 and +2 for side 1; any
        // other value leaves it. The clamp then keeps 0 to 4.
        if (GameScreen.bestScore2 == 0) {
            if (side != 0) {
                stance -= 2;
            } else {
                stance += 2;
            }
        } else if (GameScreen.bestScore2 == 1) {
            if (side == 0) {
                stance++;
            } else {
                stance--;
            }
        } else if (GameScreen.bestScore2 == 3) {
            if (side == 0) {
                stance--;
            } else {
                stance++;
            }
        } else if (GameScreen.bestScore2 == 4) {
            if (side == 0) {
                stance -= 2;
            } else {
                stance += 2;
            }
        }
        stance = GameScreen.clamp(stance, 0, 4);
        applyStance();
        // Phase is 2 when behind or leading by exactly 1, 0 when leading by more than 2, and 1
        // otherwise.
        if (scoreDiff < 0 || scoreDiff == 1) {
            phase = 2;
        } else {
            if (scoreDiff > 2) {
                phase = 0;
            } else {
                phase = 1;
            }
        }
        if (GameScreen.cardData2[GameScreen.selectedSlot][0] - GameScreen.cardData2[GameScreen.bestIndex][0] < -5 || scoreDiff > 0) {
            this.deck = true;
        } else {
            this.deck = false;
        }
    }

    /**
     * Each stance splits 10 between frontRange and backRange. attackRange is twice backRange minus
     * 5, so stance 3 gives (3 - 5) << 1 = -4. In mode 24 targets are placed again at once.
     */
    public final void applyStance() {
        if (stance == 4) {
            backRange = 0;
            frontRange = 10;
        } else if (stance == 3) {
            backRange = 3;
            frontRange = 7;
        } else if (stance == 2) {
            frontRange = 5;
            backRange = 5;
        } else if (stance == 1) {
            backRange = 7;
            frontRange = 3;
        } else if (stance == 0) {
            backRange = 10;
            frontRange = 0;
        }
        attackRange = (backRange - 5) << 1;
        if (GameScreen.mode == 24) {
            updateUnitPositions(toTile(((Racer) Racer.playerObject).x), toTile(((Racer) Racer.playerObject).y));
        }
    }

    /**
     * Scans slots 29 down to 11 and skips record words that are -1 or have bit 32768 set. The
     * save-data lookup walks 30 entries of 16 bytes from offset 108, matching a big-endian 16-bit
     * id. If no entry matches, the last entry, at 572, is used.
     */
    public final int selectBestUnit2(int mask) {
        byte bestWeight = 0;
        int bestSlot = -1;
        for (int slot = 29; slot >= 11; slot--) {
            int record;
            if ((record = GameScreen.getRecordWord(GameScreen.selectedItem, slot)) != -1 && (record & 32768) == 0) {
                int recordOffset = 0;
                for (int probe = 0; probe < 30; probe++) {
                    recordOffset = 108 + (probe << 4);
                    if ((((GameScreen.saveData[recordOffset] & 255) << 8) + (GameScreen.saveData[recordOffset + 1] & 255)) == record) {
                        break;
                    }
                }
                // The high bit of the difficulty byte excludes a record only when difficulty3 is 1
                // to 3.
                if ((GameScreen.saveData[recordOffset + 12 + GameScreen.difficulty3 - 1] & 128) == 0 || GameScreen.difficulty3 >= 4 || GameScreen.difficulty3 <= 0) {
                    // Item records are 22 bytes, with 660 bytes per side, so slot 12 on side 1
                    // starts at 660 + 264 = 924.
                    int itemOffset = side * 660 + slot * 22;
                    if (GameScreen.itemData[itemOffset + 4] <= 4) {
                        byte weight;
                        // Masks up to 16384 read the byte at offset 3, and larger masks the byte
                        // at offset 2.
                        if (mask <= 16384) {
                            weight = GameScreen.itemData[itemOffset + 3];
                        } else {
                            if (mask <= 128) {
                                weight = GameScreen.itemData[itemOffset + 1];
                            } else {
                                weight = GameScreen.itemData[itemOffset + 2];
                            }
                        }
                        // The first eligible slot is the fallback. A capability match with an
                        // equal or higher weight replaces it, so ties go to the lower slot.
                        if (bestSlot == -1) {
                            bestSlot = slot;
                        }
                        if ((GameScreen.readInt(GameScreen.itemData, itemOffset + 8) & mask) != 0 && weight >= bestWeight) {
                            bestSlot = slot;
                            bestWeight = weight;
                        }
                    }
                }
            }
        }
        return bestSlot;
    }

    /**
     * Scans bench slots 17 down to 11, with side 1 reading currentUnit's record words. The
     * save-data and item-byte filters apply only to side 0.
     */
    private int findBestUnit(int mask) {
        int bestDistance = 7, bestIdx = -1;
        for (int slot = 17; slot >= 11; slot--) {
            int record = GameScreen.getRecordWord(GameScreen.selectedItem, slot);
            if (side == 1) {
                record = GameScreen.getRecordWord(GameScreen.currentUnit, slot);
            }
            if (record != -1 && (record & 32768) == 0) {
                int recordOffset = 0;
                if (side == 0) {
                    for (int probe = 0; probe < 30; probe++) {
                        recordOffset = 108 + (probe << 4);
                        if ((((GameScreen.saveData[recordOffset] & 255) << 8) + (GameScreen.saveData[recordOffset + 1] & 255)) == record) {
                            break;
                        }
                    }
                    if ((GameScreen.saveData[recordOffset + 12 + GameScreen.difficulty3 - 1] & 128) != 0 && GameScreen.difficulty3 < 4 && GameScreen.difficulty3 > 0) {
                        continue;
                    }
                    int itemOffset = side * 660 + slot * 22;
                    if (GameScreen.itemData[itemOffset + 4] > 4) {
                        continue;
                    }
                }
                // The capability word is indexed by slotOrder row 0 for this slot, not by the slot
                // itself.
                byte grade = GameScreen.slotOrder[0][slot];
                int slotOffset = side * 660 + grade * 22, dist;
                if (mask <= 16384) {
                    dist = pieces[slot].ghostY;
                } else {
                    if (mask <= 128) {
                        dist = pieces[slot].animFrame2;
                    } else {
                        dist = pieces[slot].spawnOffset;
                    }
                }
                // The first unblocked, unfrozen slot is the fallback. A capability match wins only
                // with a distance of at most 7, or at most the best found so far; -1 comes back if
                // none qualifies.
                if (bestIdx == -1 && !pieces[slot].blocked2) {
                    if (!pieces[slot].isFrozen) {
                        bestIdx = slot;
                    }
                }
                if ((GameScreen.readInt(GameScreen.itemData, slotOffset + 8) & mask) != 0 && dist <= bestDistance && !pieces[slot].blocked2) {
                    if (!pieces[slot].isFrozen) {
                        bestIdx = slot;
                        bestDistance = dist;
                    }
                }
            }
        }
        return bestIdx;
    }

    /**
     * Requires target to be non-null. While active, any actionId except 16 resets timer 0 and sets
     * dwellTicks to 16. Otherwise, actionIds 17 and 15 keep their own values, and any other gets
     * 14.
     */
    private void updateSelectedState() {
        actionDone[0] = true;
        if (target.active2) {
            if (target.actionId != 16) {
                actionTimers[0] = 0;
                target.dwellTicks = 16;
            }
        } else {
            if (target.actionId == 17) {
                target.dwellTicks = 17;
            } else {
                if (target.actionId != 15) {
                    target.dwellTicks = 14;
                } else {
                    target.dwellTicks = 15;
                }
            }
        }
    }

    /**
     * True only when the side's best vehicle is slot 0 and the player object's y lies strictly
     * between halfSpanY << 7 and offsetSpanY << 7.
     */
    public final boolean isInHomeZone() {
        if (Unit.findBestVehicle(side, true).slot == 0 && ((Racer) Racer.playerObject).y < GameScreen.offsetSpanY << 7 && ((Racer) Racer.playerObject).y > GameScreen.halfSpanY << 7) {
            return true;
        }
        return false;
    }

    // Moves the selected unit's anchor between the goal line and the ball; returns whether it changed.
    private boolean moveSelectedUnit() {
        // The limit lies one tile inside the goal edge, on the negative side when mirrored. In
        // spawn modes 1, 2, 9 and 10 the player object's anchor is followed instead of its
        // position.
        int limitX = mirrored ? -GameScreen.baseWidth + 1 << 8 : GameScreen.baseWidth - 1 << 8, oldX = ((Racer) target).anchorX, oldY = ((Racer) target).anchorY, srcX, srcY;
        if (Racer.spawnMode == 1 || Racer.spawnMode == 2 || Racer.spawnMode == 10 || Racer.spawnMode == 9) {
            srcX = ((Racer) Racer.playerObject).anchorX;
            srcY = ((Racer) Racer.playerObject).anchorY;
        } else {
            srcX = ((Racer) Racer.playerObject).x;
            srcY = ((Racer) Racer.playerObject).y;
        }
        // The step runs along the unit vector from the limit toward the source, with x halved. The
        // scale grows with distance: |dx| 2048 gives 56, and 196608 gives 112.
        int dx, abs = Math.abs(dx = srcX - limitX), dist = GameScreen.approxHypot(dx, srcY), scale, stepX = (scale = (56 + ((abs - 2048) * 56 / 194560))) * dx / dist / 2, stepY = scale * srcY / dist;
        ((Racer) target).anchorX = limitX + (stepX << 8);
        ((Racer) target).anchorY = 0 + (stepY << 8);
        // Keeps the anchor at least 8 tiles in from the edge.
        if (mirrored) {
            if (((Racer) target).anchorX < -GameScreen.baseWidth + 8 << 8) {
                ((Racer) target).anchorX = -GameScreen.baseWidth + 8 << 8;
            }
        } else {
            if (((Racer) target).anchorX > GameScreen.baseWidth - 8 << 8) {
                ((Racer) target).anchorX = GameScreen.baseWidth - 8 << 8;
            }
        }
        // Reports false when the anchor is unchanged, so callers can skip work.
        if (((Racer) target).anchorX == oldX && ((Racer) target).anchorY == oldY) {
            return false;
        }
        return true;
    }
}
