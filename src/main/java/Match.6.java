/**
 * Chooses a unit's next move from a set of weighted plans. chooseTargets2 checks eight directions
 * and builds three candidate tables: plain move targets, move targets found with mode 0xa, and
 * points shifted further along the run direction. It scores these, turns the best into weights,
 * and picks one at random into plan slot 1. updateEscapeTarget sets plan 3's value to 10000 or 0
 * based on where the unit is, the camera bounds and random draws. chooseDirection adjusts every
 * plan weight using mode2, unit traits and the shared static state, picks one plan, and folds
 * slots 5 to 7 into slots 1 or 2. It also reads candidateY and the plan-1 weights that
 * chooseTargets2 leaves behind.
 */
public final class Match {

    public static Match[] sides;
    public static Match current;
    public Match opponent;
    public boolean mirrored;
    public static int counter = 0;
    public int backupUnit;
    public int index;

    private static final int[] neighborOffsets = {
        -1, -1, 0, 1, 1, 1, 0, -1, -1, -1
    };
    
    public static int cursorX;
    public static int cursorY;
    
    private static boolean[] blocked = new boolean[9];
    private static int excludedActor = -1;
    
    private int idleTicks = 0;
    public static int homeIndex = -1;
    /**
     * Eight plan slots shared by every Match. Column 1 is the weight that chooseDirection picks
     * by, and -1 marks a disabled slot. Columns 2 and 3 hold a target x and y. Column 0 holds 6
     * for target plans, 10000 or 0 for plan 3, and 1 for plan 4.
     */
    private static int[][] movePlans = new int[8][4];
    
    private boolean chaseZone;
    private boolean centerLane;
    private int releaseMode;
    private boolean canSeeTarget;
    private int lastMove;
    /**
     * Each candidate table has one row per direction. The columns are target x, target y, score
     * (later the weight), and the moveZ found with that target.
     */
    private static int[][] dirTableA = new int[8][4];
    private static int[][] attackTable = new int[8][4];
    private static int[][] dirTableB = new int[8][4];
    /**
     * pathFound allows plan 0 to be boosted by boostShift. Once plan 0 is chosen while pathFound
     * is set, alreadyBlocked forces plan 0 on later calls whenever plan 0 has a positive weight.
     */
    private static boolean pathFound = false;
    private static boolean alreadyBlocked = false;
    private static int pursuitSlot;
    private static int frameCount;
    private static int bestDistance;
    private static int boostShift;
    /**
     * Holds the top approach score from the last chooseTargets2 pass. chooseDirection uses it to
     * double, keep or shrink the plan-1 weight.
     */
    private int candidateY;
    private int bestScore;
    private int reverseScore;
    private int lastSlot;
    /**
     * Base weight added to each enabled plan slot, with one row per mode2 value. Disabled slots 1,
     * 2 and 7 hand their base weight to the other slots of that group.
     */
    public static int[][] angleTable;
    /**
     * Counts down how many more calls give plan 0 an extra boost after the unit switches to it.
     */
    private int slowTicks;
    private int attackDelay;
    private static int mode2 = 0;
    private static int cameraTimer;
    public static int[][] deltaTable;
    private int exitTicks;
    private static int attempts;
    
    private int frontRange = 5;
    private int backRange = 5;

    /**
     * Fills the three candidate tables for all eight directions. It reduces the scores to weights
     * where only the top score survives, then makes a weighted random pick over all 24 rows into
     * plan slot 1. Plans 5 and 7 are always disabled on the way out.
     */
    private void chooseTargets2(Unit unit) {
        int topScore = -1;
        int topPlain = -1;
        int topAttack = -1;
        // Reset here so it only carries a slot when an offset-table row is picked.
        homeIndex = -1;
        for (int dir = 0; dir < dirTableA.length; dir++) {
            int dirClass = classOf(dir);
            // Because && binds tighter than ||, a direction more than two steps from the heading
            // is skipped only while the heading's class is 0 to 4. For any other heading class,
            // every direction is tried.
            if ((Unit.wrapDelta(unit.heading, dir) > 2
                    || Unit.wrapDelta(unit.heading, dir) < -2)
                    && classOf(unit.heading) >= 0
                    && classOf(unit.heading) <= 4) {
                dirTableA[dir][2] = 0;
            } else {
                if (!unit.findMoveTarget(dir, 0)) {
                    dirTableA[dir][2] = 0;
                } else {
                    dirTableA[dir][0] = Unit.goalX;
                    dirTableA[dir][1] = Unit.goalY;
                    dirTableA[dir][3] = Unit.moveZ;
                    int score;
                    // A score of -1 counts as the best score, 3. The offset table below treats -1
                    // the same way.
                    if ((score = scoreApproach(unit, dirTableA[dir][0], dirTableA[dir][1])) == -1) {
                        dirTableA[dir][2] = 3;
                    } else {
                        dirTableA[dir][2] = score;
                    }
                    if (topScore < dirTableA[dir][2]) {
                        topScore = dirTableA[dir][2];
                    }
                    if (topPlain < dirTableA[dir][2]) {
                        topPlain = dirTableA[dir][2];
                    }
                }
            }
            // Groups as a wide turn OR (class above 4 AND mode2 is 2 or 3). Any wide turn skips
            // the row, whatever the mode.
            if (Unit.wrapDelta(unit.heading, dir) > 2
                    || Unit.wrapDelta(unit.heading, dir) < -2
                    || dirClass > 4
                    && (mode2 == 3 || mode2 == 2)) {
                attackTable[dir][2] = 0;
            } else {
                if (!unit.findMoveTarget(dir, 0xa)) {
                    attackTable[dir][2] = 0;
                } else {
                    attackTable[dir][0] = Unit.goalX;
                    attackTable[dir][1] = Unit.goalY;
                    attackTable[dir][3] = Unit.moveZ;
                    int score;
                    if ((score = scoreApproach(unit, attackTable[dir][0], attackTable[dir][1])) == -1) {
                        attackTable[dir][2] = 3;
                    } else {
                        attackTable[dir][2] = score;
                    }
                    if (topScore < attackTable[dir][2]) {
                        topScore = attackTable[dir][2];
                    }
                    if (topAttack < attackTable[dir][2]) {
                        topAttack = attackTable[dir][2];
                    }
                }
            }
            if (Unit.wrapDelta(unit.heading, dir) > 2
                    || Unit.wrapDelta(unit.heading, dir) < -2) {
                dirTableB[dir][2] = 0;
            } else {
                // Directions of class 6 never get an offset candidate.
                if (classOf(dir) != 6) {
                    if (!unit.findMoveTarget(dir, 0)) {
                        dirTableB[dir][2] = 0;
                    } else {
                        dirTableB[dir][0] = Unit.goalX;
                        dirTableB[dir][1] = Unit.goalY;
                        dirTableB[dir][3] = Unit.moveZ;
                        int nearest = 0;
                        int partnerDist = 0;
                        int[] offsetScores = new int[2];
                        int[] offsetXs = new int[2];
                        // try two points further along the run direction
                        for (int step = 0; step < 2; step++) {
                            // The shift binds looser than the multiply, so the offsets are 32<<8 =
                            // 8192 and 64<<8 = 16384. They are added when mirrored and subtracted
                            // otherwise.
                            offsetXs[step] = dirTableB[dir][0] + (mirrored ? 32 * (step + 1) << 8 : -(32 * (step + 1)) << 8);
                            // Points at or beyond 0x21000 in the direction of travel score 0.
                            if (offsetXs[step] >= 0x21000 && mirrored || offsetXs[step] <= -0x21000 && !mirrored) {
                                offsetScores[step] = 0;
                            } else if (pickFallback(offsetXs[step], dirTableB[dir][1], true) != dirTableB[dir][3]) {
                                offsetScores[step] = 0;
                            } else {
                                nearest = unit.partner.pickFallback(offsetXs[step], dirTableB[dir][1], true);
                                partnerDist = GameScreen.approxHypot(offsetXs[step] - ((Racer) unit.partner.pieces[nearest]).x, dirTableB[dir][1] - ((Racer) unit.partner.pieces[nearest]).y);
                                int ownDist = GameScreen.approxHypot(offsetXs[step] - ((Racer) unit).x, dirTableB[dir][1] - ((Racer) unit).y);
                                // A point the partner's nearest piece reaches at least as closely
                                // as this unit scores 0. Only points this unit is strictly closer
                                // to get a real score.
                                if (partnerDist <= ownDist) {
                                    offsetScores[step] = 0;
                                } else {
                                    offsetScores[step] = scoreApproach(unit, offsetXs[step], dirTableB[dir][1]);
                                }
                            }
                        }

                        int found = 0;
                        int slot = 0;
                        // Takes the first offset whose score is -1, the best case, and records it
                        // as score 3. The stored y is left unchanged.
                        do {
                            if (slot >= 2) {
                                break;
                            }
                            if (offsetScores[slot] != -1) {
                                slot++;
                                continue;
                            }
                            dirTableB[dir][0] = offsetXs[slot];
                            dirTableB[dir][2] = 3;
                            if (topScore < dirTableB[dir][2]) {
                                topScore = dirTableB[dir][2];
                            }
                            found = 1;
                            break;
                        } while (true);
                        // Without a -1, the higher of the two scores wins. On a tie the nearer
                        // offset (step 0) is kept.
                        if (found == 0) {
                            if (offsetScores[0] < offsetScores[1]) {
                                dirTableB[dir][0] = offsetXs[1];
                                dirTableB[dir][2] = offsetScores[1];
                            } else {
                                dirTableB[dir][0] = offsetXs[0];
                                dirTableB[dir][2] = offsetScores[0];
                            }
                            if (topScore < dirTableB[dir][2]) {
                                topScore = dirTableB[dir][2];
                            }
                        }
                    }
                } else {
                    dirTableB[dir][2] = 0;
                }
            }
        }

        // With no positive score anywhere, plans 1, 5 and 7 are disabled and no target is set.
        if (topScore <= 0) {
            movePlans[1][1] = -1;
            movePlans[5][1] = -1;
            movePlans[7][1] = -1;
        } else {
            for (int dir = 0; dir < dirTableA.length; dir++) {
                int spawnLevel = unit.getSpawnLevel();
                // Only rows equal to topScore keep a weight. They start at 100 and everything
                // lower becomes 0. For example, scores 2, 3 and 3 with topScore 3 become 0, 100
                // and 100.
                if (dirTableA[dir][2] < topScore) {
                    dirTableA[dir][2] = 0;
                } else {
                    dirTableA[dir][2] = 100;
                    // Modes 2 and any above 5 skip all the weight shaping, so top rows stay at
                    // 100.
                    if (mode2 != 2 && mode2 <= 5) {
                        scaleCost(unit, dirTableA[dir], dir);
                        // At spawn level 2, plain moves are dropped when an attack-table row also
                        // reached the top score. At level 1 the reverse applies to attack rows.
                        if (spawnLevel == 2 && topAttack == topScore) {
                            dirTableA[dir][2] = 0;
                        }
                    }
                }
                if (attackTable[dir][2] < topScore) {
                    attackTable[dir][2] = 0;
                } else {
                    attackTable[dir][2] = 100;
                    if (mode2 != 2 && mode2 <= 5) {
                        scaleCost(unit, attackTable[dir], dir);
                        if (spawnLevel == 1 && topPlain == topScore) {
                            attackTable[dir][2] = 0;
                        }
                    }
                }
                if (dirTableB[dir][2] < topScore) {
                    dirTableB[dir][2] = 0;
                } else {
                    dirTableB[dir][2] = 100;
                    if (mode2 != 2 && mode2 <= 5) {
                        scaleCost(unit, dirTableB[dir], dir);
                        // Skill level 0 divides offset weights by 4, and level 2 multiplies them
                        // by 4.
                        if (unit.skillLevel == 0) {
                            dirTableB[dir][2] >>= 2;
                        } else if (unit.skillLevel == 2) {
                            dirTableB[dir][2] <<= 2;
                        }
                    }
                }
            }

            if (mode2 != 2 && mode2 <= 5) {
                adjustWeights(dirTableA);
                adjustWeights(attackTable);
                adjustWeights(dirTableB);
            }
            candidateY = topScore;
            int[][] plainRows = dirTableA;
            int[][] attackRows = attackTable;
            int[][] offsetRows = dirTableB;
            int[][] second = attackRows;
            int[][] first = plainRows;
            int total = 0;
            for (int row = 0; row < first.length; row++) {
                // Rows marked -1 are left out of the total. Rows weighted 100, 0 and 50 give a
                // total of 150.
                if (first[row][2] != -1) {
                    total += first[row][2];
                }
            }

            for (int row = 0; row < second.length; row++) {
                if (second[row][2] != -1) {
                    total += second[row][2];
                }
            }

            for (int row = 0; row < offsetRows.length; row++) {
                if (offsetRows[row][2] != -1) {
                    total += offsetRows[row][2];
                }
            }

            // weighted random pick over the three tables
            int picked;
            // picked is 0 to 7 for plain rows, 8 to 15 for attack rows and 16 to 23 for offset
            // rows.
            pick:
            {
                if (total != 0) {
                    // Each row's weight covers its own range of rolls. With weights of 100 in
                    // plain row 3 and 50 in attack row 5, a roll of 120 passes 100 and first
                    // reaches 150 at attack row 5, so picked becomes 13.
                    int roll = GameScreen.randomRange(1, total);
                    int running = 0;
                    for (int row = 0; row < first.length; row++) {
                        if (first[row][2] != -1) {
                            running += first[row][2];
                        }
                        if (running >= roll) {
                            picked = row;
                            break pick;
                        }
                    }
                    for (int row = 0; row < second.length; row++) {
                        if (second[row][2] != -1) {
                            running += second[row][2];
                        }
                        if (running >= roll) {
                            picked = row + first.length;
                            break pick;
                        }
                    }
                    for (int row = 0; row < offsetRows.length; row++) {
                        if (offsetRows[row][2] != -1) {
                            running += offsetRows[row][2];
                        }
                        if (running >= roll) {
                            // second.length << 1 is 16, which puts offset rows after the two other
                            // tables.
                            picked = row + (second.length << 1);
                            break pick;
                        }
                    }
                }
                // Reached when total is 0 or when no row was reached by the roll. This marks that
                // no row was picked.
                picked = -1;
            }
            if (picked != -1) {
                if (picked < dirTableA.length) {
                    movePlans[1][0] = 6;
                    movePlans[1][2] = dirTableA[picked][0];
                    movePlans[1][3] = dirTableA[picked][1];
                } else if (picked < dirTableA.length << 1) {
                    int row = picked - dirTableA.length;
                    movePlans[1][0] = 6;
                    movePlans[1][2] = attackTable[row][0];
                    movePlans[1][3] = attackTable[row][1];
                } else {
                    int row = picked - (dirTableA.length << 1);
                    movePlans[1][0] = 6;
                    movePlans[1][2] = dirTableB[row][0];
                    movePlans[1][3] = dirTableB[row][1];
                    // Only an offset pick passes its slot on through homeIndex.
                    homeIndex = dirTableB[row][3];
                }
            } else {
                movePlans[1][1] = -1;
            }
            // Plans 5 and 7 are always disabled after a target scan.
            movePlans[5][1] = -1;
            movePlans[7][1] = -1;
        }
    }

    /**
     * Scales a top-score weight in place by the unit's speed level and the direction's class. For
     * example, a weight of 100 in a class-2 direction at speed 4 becomes 400. The same weight in
     * class 0 at speed 4 becomes 25.
     */
    private void scaleCost(Unit unit, int[] row, int dir) {
        int speedLevel = unit.getSpeedLevel();
        int dirClass;
        // Classes 0 and 4 leave speed level 2 unchanged. Other classes outside 1 to 3 halve it at
        // every speed except 4, 1 and 0.
        if ((dirClass = classOf(dir)) <= 0 || dirClass >= 4) {
            if (dirClass == 0 || dirClass == 4) {
                if (speedLevel == 4) {
                    row[2] >>= 2;
                } else if (speedLevel == 3) {
                    row[2] >>= 1;
                } else if (speedLevel == 1) {
                    row[2] <<= 1;
                } else if (speedLevel == 0) {
                    row[2] <<= 2;
                }
            } else if (speedLevel == 4) {
                row[2] >>= 2;
            } else if (speedLevel == 1) {
                row[2] <<= 1;
            } else if (speedLevel == 0) {
                row[2] <<= 2;
            } else {
                row[2] >>= 1;
            }
        } else if (speedLevel == 4) {
            row[2] <<= 2;
        } else if (speedLevel == 3) {
            row[2] <<= 1;
        }
    }

    /**
     * Sets plan 3's value, 10000 or 0, when the unit is in the chase zone or, by random chance, in
     * the center lane. Otherwise plan 3 is left untouched.
     */
    private void updateEscapeTarget(Unit unit) {
        // Urgent holds only during 5 ticks of every 100, only when flag bit 4 is set, and only
        // when the heading class is adjacent to class 2.
        boolean urgent = (unit.flags & 4) != 0 && GameClock.ticks % 100 < 5;
        urgent = urgent && Unit.isAdjacentDir(classOf(unit.heading), 2);
        // The center lane triggers only on a high random draw. Being urgent uses a lower bar.
        if (chaseZone || centerLane && GameScreen.randomRange(0, 10) > 9 || centerLane && urgent && GameScreen.randomRange(0, 10) > 4) {
            // 10000 is the default. The checks below may lower it to 0.
            movePlans[3][0] = 10000;
            unit.updateCameraBounds();
            // 128 × (mid + wide) is the midpoint of the two bounds scaled by 256. The checks are
            // met when the unit is outside that vertical band, past the line on its own side, or
            // held up by a blocker for 5 ticks or fewer.
            if (((Racer) unit).y < 128 * (GameScreen.midTop + GameScreen.wideTop) || ((Racer) unit).y > 128 * (GameScreen.midBottom + GameScreen.wideBottom) || (mirrored ? ((Racer) unit).x < 256 * GameScreen.lineX : ((Racer) unit).x > 256 * -GameScreen.lineX) || Unit.blockingUnit != null && Unit.idleTicks3 <= 5) {
                // The tighter the camera bounds sit inside the wide, mid and narrow limits, the
                // more conditions are needed before plan 3's value drops to 0.
                if (Unit.leftBound >= 256 * GameScreen.wideTop && Unit.maxDelay <= 256 * GameScreen.wideBottom) {
                    if (Unit.leftBound >= 256 * GameScreen.midTop && Unit.maxDelay <= 256 * GameScreen.midBottom) {
                        if ((Unit.leftBound < 256 * GameScreen.narrowTop || Unit.maxDelay > 256 * GameScreen.narrowBottom) && GameScreen.randomRange(0, 9) <= 7) {
                            if (unit.sideBias >= -3 && unit.sideBias <= 3 && unit.bluffCount < 13) {
                                if (GameScreen.randomRange(0, 9) <= 7 && (unit.flags & 4) != 0) {
                                    movePlans[3][0] = 0;
                                }
                            } else {
                                movePlans[3][0] = 0;
                            }
                        }
                    } else if (GameScreen.randomRange(0, 9) <= 4) {
                        movePlans[3][0] = 0;
                    }
                } else if (GameScreen.randomRange(0, 10) <= 5) {
                    movePlans[3][0] = 0;
                }
            }
            // Unless the unit is in the chase zone with flag bit 1 set, urgency restores 10000. A
            // 0 is also undone while the unit is still behind its partner's target in x.
            if (!chaseZone || (unit.flags & 1) == 0) {
                if (urgent) {
                    movePlans[3][0] = 10000;
                } else if (movePlans[3][0] == 0 && (mirrored && ((Racer) unit).x > ((Racer) unit.partner.target).x || !mirrored && ((Racer) unit).x < ((Racer) unit.partner.target).x)) {
                    movePlans[3][0] = 10000;
                }
            } else {
                movePlans[3][0] = 10000;
            }
        }
    }

    /**
     * Adds per-mode base weights to the plans and reshapes them using the unit's traits and scan
     * results. It picks one slot by weight, then maps it to a returned choice of 0 to 4. This
     * covers slots 5 to 7 and the fallback when nothing is picked.
     */
    private int chooseDirection(Unit unit) {
        for (int slot = 0; slot < movePlans.length; slot++) {
            // Enabled slots gain the base weight for the current mode.
            if (movePlans[slot][1] != -1) {
                movePlans[slot][1] += angleTable[mode2][slot];
            } else {
                // The base weight of a disabled slot in the group 1, 2 and 7 goes to the group's
                // other slots that have a positive weight. When both do, it is split in halves.
                // When neither does, it is lost.
                if (slot == 1) {
                    if (movePlans[2][1] <= 0) {
                        if (movePlans[7][1] > 0) {
                            movePlans[7][1] += angleTable[mode2][slot];
                        }
                    } else if (movePlans[7][1] <= 0) {
                        movePlans[2][1] += angleTable[mode2][slot];
                    } else {
                        movePlans[2][1] += angleTable[mode2][slot] >> 1;
                        movePlans[7][1] += angleTable[mode2][slot] >> 1;
                    }
                } else if (slot == 2) {
                    if (movePlans[1][1] <= 0) {
                        if (movePlans[7][1] > 0) {
                            movePlans[7][1] += angleTable[mode2][slot];
                        }
                    } else if (movePlans[7][1] <= 0) {
                        movePlans[1][1] += angleTable[mode2][slot];
                    } else {
                        movePlans[1][1] += angleTable[mode2][slot] >> 1;
                        movePlans[7][1] += angleTable[mode2][slot] >> 1;
                    }
                } else if (slot == 7) {
                    if (movePlans[1][1] <= 0) {
                        if (movePlans[2][1] > 0) {
                            movePlans[2][1] += angleTable[mode2][slot];
                        }
                    } else if (movePlans[2][1] <= 0) {
                        movePlans[1][1] += angleTable[mode2][slot];
                    } else {
                        movePlans[1][1] += angleTable[mode2][slot] >> 1;
                        movePlans[2][1] += angleTable[mode2][slot] >> 1;
                    }
                }
                // Disabled slots end at weight 0 so the pick can never choose them.
                movePlans[slot][1] = 0;
            }
        }

        int[][] plans = movePlans;
        int spawnLevel;
        // Spawn level 3 hands plan 1's weight to plan 2. Other levels above 0 move a quarter of
        // plan 2 into plan 1.
        switch ((spawnLevel = unit.getSpawnLevel())) {
            case 0:
                break;

            case 3:
                if (plans[2][1] > 0) {
                    plans[2][1] += plans[1][1];
                    plans[1][1] = 0;
                }
                break;

            default:
                if (plans[1][1] > 0) {
                    // For example, plan 2 at 80 moves 20, leaving plan 1 up by 20 and plan 2 at
                    // 60.
                    int moved = plans[2][1] >> 2;
                    plans[1][1] += moved;
                    plans[2][1] -= moved;
                }
                break;
        }
        if (plans[1][1] > 0) {
            if (candidateY == 3) {
                plans[1][1] <<= 1;
                if (mode2 < 5) {
                    plans[2][1] = 0;
                }
            } else {
                // Shifts by 2 - candidateY. A score of 2 keeps the weight, 1 halves it, and 0
                // quarters it. For example, 60 at score 1 becomes 30.
                plans[1][1] >>= 2 - candidateY;
                if (candidateY == 2 && mode2 <= 5) {
                    plans[2][1] >>= 1;
                }
            }
        }
        // When target scores were low, plan 2 grows with bestScore: ×4 at 3 and ×2 at 2.
        if ((spawnLevel == 0 || spawnLevel == 3) && plans[2][1] > 0 && candidateY < 2) {
            if (bestScore == 3) {
                plans[2][1] <<= 2;
            } else if (bestScore == 2) {
                plans[2][1] <<= 1;
            }
        }
        // Plan 0 weakens for bestDistance classes above 4 and when lastPos is 0. It strengthens
        // when lastPos is 2.
        if (movePlans[0][1] > 0) {
            int[] firstPlan = movePlans[0];
            if (classOf(bestDistance) > 4) {
                firstPlan[1] >>= 2;
            }
            if (unit.lastPos == 0) {
                firstPlan[1] >>= 1;
            } else if (unit.lastPos == 2) {
                firstPlan[1] <<= 1;
            }
            // In modes 1 and 3, plan 0 is multiplied by 4 when the fixed point at column 16 scores
            // the best approach value and pursuitSlot's class is 2.
            if ((mode2 == 1 || mode2 == 3) && scoreApproach(unit, toFixedX(16), ((Racer) unit).y) == -1 && classOf(pursuitSlot) == 2) {
                firstPlan[1] <<= 2;
            }
        }
        if (movePlans[2][1] > 0) {
            int[] secondPlan = movePlans[2];
            // Plan 2 is multiplied by 4 while the unit is inside the view box.
            if (secondPlan[1] > 0 && isInViewBox(((Racer) unit).x, ((Racer) unit).y)) {
                secondPlan[1] <<= 2;
            }
        }
        // Plan 6 leans on faction against mode, then on stance and reverseScore. Each step halves,
        // quarters, doubles or quadruples the weight.
        if (movePlans[6][1] > 0) {
            int[] sixthPlan = movePlans[6];
            if (unit.faction == 1) {
                if (mode2 == 0) {
                    sixthPlan[1] <<= 1;
                } else if (mode2 == 1) {
                    sixthPlan[1] >>= 1;
                }
            } else if (unit.faction == 2) {
                if (mode2 == 1) {
                    sixthPlan[1] <<= 1;
                } else if (mode2 == 0) {
                    sixthPlan[1] >>= 1;
                }
            }
            if (unit.stance == 0) {
                sixthPlan[1] >>= 2;
            } else if (unit.stance == 2) {
                sixthPlan[1] <<= 1;
            }
            if (reverseScore == 2 || reverseScore == 3) {
                sixthPlan[1] <<= 2;
            } else if (reverseScore == 0) {
                sixthPlan[1] >>= 1;
            }
        }
        // Plan 3 is scaled by the threat measured at a point 8 units inside the half-length on the
        // unit's side, shifted by 8.
        if (movePlans[3][1] > 0) {
            int[] escapePlan = movePlans[3];
            int threat = scoreThreat(unit, (mirrored ? GameScreen.halfLength - 8 : -GameScreen.halfLength + 8) << 8, 0, true);
            if (mode2 == 2) {
                // In mode 2, a high threat or a unit inside the opponent's play area makes plan 3
                // ×4 and zeroes plans 1, 2, 5 and 7.
                if (threat == -1 || threat == 2 || opponent.isInPlayArea(((Racer) unit).x, ((Racer) unit).y)) {
                    escapePlan[1] <<= 2;
                    movePlans[1][1] = 0;
                    movePlans[2][1] = 0;
                    movePlans[5][1] = 0;
                    movePlans[7][1] = 0;
                } else if (threat == 0) {
                    escapePlan[1] >>= 1;
                }
            } else {
                if (threat == -1) {
                    escapePlan[1] <<= 1;
                } else if (threat == 0) {
                    escapePlan[1] >>= 1;
                }
                // This reads the unit's own excludedActor, not the static field of the same name
                // in this class.
                if (unit.excludedActor == 0) {
                    escapePlan[1] >>= 1;
                } else if (unit.excludedActor == 2) {
                    escapePlan[1] <<= 1;
                }
            }
        }
        if (movePlans[0][1] > 0 && pathFound) {
            movePlans[0][1] <<= boostShift;
        }
        // Plan 0 gets a decaying boost after a switch to it. A new switch resets slowTicks from
        // lastPos: 2, 4 or 7.
        if (mode2 != 2 && mode2 != 6 && movePlans[0][1] > 0) {
            if (bestDistance != 0 && bestDistance != 4) {
                if (lastMove != 0) {
                    if (unit.lastPos == 0) {
                        slowTicks = 2;
                    } else if (unit.lastPos == 1) {
                        slowTicks = 4;
                    } else if (unit.lastPos == 2) {
                        slowTicks = 7;
                    }
                }
                if (slowTicks > 0) {
                    // Counts 7 to 5 give ×16, 4 and 3 give ×8, 2 gives ×4 and 1 gives ×2. At 0,
                    // plan 0 is halved instead.
                    int boost = 0;
                    if (slowTicks < 2) {
                        boost = 1;
                    } else if (slowTicks <= 2) {
                        boost = 2;
                    } else if (slowTicks <= 4) {
                        boost = 3;
                    } else {
                        boost = 4;
                    }
                    movePlans[0][1] <<= boost;
                    slowTicks--;
                } else {
                    movePlans[0][1] >>= 1;
                }
            }
        }
        int choice = pickWeightedIndex(movePlans, 1);
        // While alreadyBlocked is set, any positive plan-0 weight overrides the random pick.
        if (movePlans[0][1] > 0 && alreadyBlocked) {
            choice = 0;
        }
        // Choosing plan 0 with pathFound set turns on alreadyBlocked. Any other outcome clears
        // pathFound.
        if (choice == 0 && pathFound) {
            alreadyBlocked = true;
        } else {
            pathFound = false;
        }
        // Slots 5 and 7 are copied into slot 1, and slot 6 into slot 2. Callers therefore only see
        // choices 0 to 4. Slot 5 also passes on lastSlot.
        if (choice == 1) {
            Unit.activeCount = 0;
            Unit.moveZ = 0;
        } else if (choice == 5) {
            choice = 1;
            movePlans[1][0] = movePlans[5][0];
            movePlans[1][1] = movePlans[5][1];
            movePlans[1][2] = movePlans[5][2];
            movePlans[1][3] = movePlans[5][3];
            Unit.moveZ = lastSlot;
            homeIndex = lastSlot;
        } else if (choice == 6) {
            choice = 2;
            movePlans[2][0] = movePlans[6][0];
            movePlans[2][1] = movePlans[6][1];
            movePlans[2][2] = movePlans[6][2];
            movePlans[2][3] = movePlans[6][3];
        } else if (choice == 7) {
            choice = 1;
            movePlans[1][0] = movePlans[7][0];
            movePlans[1][1] = movePlans[7][1];
            movePlans[1][2] = movePlans[7][2];
            movePlans[1][3] = movePlans[7][3];
            Unit.moveZ = 0;
        }
        boolean canRelease = false;
        // Release is allowed without bluffs in release mode 0. With bluffs it needs release mode 1
        // and sight of the target.
        if (unit.bluffCount <= 0 && releaseMode == 0 || unit.bluffCount > 0 && releaseMode == 1 && canSeeTarget) {
            canRelease = true;
        }
        // In modes 4 and 5, each call that allows release uses up one exitTicks and forces plan 4.
        // attempts restarts whenever the previous choice was not 4.
        if ((mode2 == 4 || mode2 == 5) && exitTicks > 0 && canRelease) {
            exitTicks--;
            movePlans[4][0] = 1;
            choice = 4;
            if (lastMove != 4) {
                attempts = 0;
            }
            if (unit.heading != classOf(2)) {
                attackDelay = classOf(2);
            }
            attempts++;
        }
        // When no plan was picked, mode 2 falls back to plan 3. Other modes turn one step by
        // sideBias and use plan 4. For example, heading 0 with sideBias ≥ 0 gives 7.
        if (choice == -1) {
            if (mode2 == 2) {
                choice = 3;
            } else {
                if (unit.sideBias < 0) {
                    attackDelay = unit.heading + 1 & 7;
                } else {
                    attackDelay = unit.heading + 7 & 7;
                }
                movePlans[4][0] = 1;
                choice = 4;
            }
        }
        // Kept so the next call can tell whether plan 0 or plan 4 is a new choice.
        lastMove = choice;
        return lastMove;
    }
}
