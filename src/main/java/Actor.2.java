/**
 * Actor stores one unit's AI and movement state: its own team (board), the opposing team
 * (opponent), and a pending action. That action is made of actionType, a target point
 * (targetX2/targetY2), actionParam, actionDeadline and a wanted facing (lastFacing). Methods such
 * as moveTo, chase, seekTarget, dash, updateAi and applyCommand fill in these fields, and canAct
 * decides when the unit may take a new action. computeStats turns raw playerData bytes into twelve
 * ratings from 0 to 7. Many fields are static and shared by every actor, including handleList, the
 * candidate arrays, aimDelay, gammaA/gammaB, targetX3/targetY3 and offsetX/offsetY, so one actor's
 * call changes what the others read; after each moveToward call the code reads offsetX/offsetY
 * straight away.
 */
public final class Actor extends GameObject {
    public GameState board;
    public GameState opponent;
    public int mode;
    public int frame;
    public int ammo;
    public int energy;
    public int level;
    public int frameDown;
    private int aimDistance;
    public int attackRange;
    private int adjustedScore;
    private int bandBase;
    public int cooldown3;
    public int recoveryTime;
    public boolean paused;
    public boolean selected;
    public int flags = 0;
    /**
     * chase sets four of the range fields to half of this value (780 >> 1 = 390) when dirty2 is
     * set.
     */
    public static int baseSpeed = 780;
    public static int[] sharedBuffer;
    public int defaultDir;
    public int distance;
    private int aggression;
    private int bias5;
    private int bias6;
    public int radius;
    private int bias7;
    private int bias8;
    private int scoreF;
    private int bias9;
    private int bias10;
    private int bias11;
    public int retreatTimer;
    private int accA;
    private int accB;
    private int accC;
    private int accD;
    private int accE;
    /**
     * gain, damageMultiplier, gain3 and delay each hold a marker value (5, 3, 3 and 4). When a
     * field holds its marker, the matching getter returns the team's alt value instead of the
     * field.
     */
    public int gain = 1;
    public int damageMultiplier = 1;
    public int gain3 = 1;
    public int delay;
    public int phase;
    public boolean arrived;
    private boolean dirty;
    public long actionDeadline;
    private long lastActionTime;
    public static boolean aimActive = false;
    public static int aimJitter;
    private static boolean clearedCache = false;
    /**
     * Holds at most five opponent positions found by seekTarget. The collecting loop stops as soon
     * as this array is full.
     */
    private static int[][] candidateCache = new int[5][2];
    /**
     * Shared output of seekTarget: one point per candidate in candidateCache, each worked out from
     * offsetX/offsetY after moveToward.
     */
    public static int[][] candidatePositions = new int[5][2];
    public static int candidateCount;
    public int actionState;
    public int actionType;
    public int facing;
    protected int lastFacing;
    private int targetX2;
    private int targetY2;
    private int actionParam;
    /**
     * -1 means no special animation state. updateAi sets it to 4 when it decides on a shot, and
     * updateAnimFrame puts it back to -1.
     */
    public int actionState2 = -1;
    private int cursorB;
    private int goalFacing = -1;
    private int pendingCu;
    private int pendingCv;
    private int countG;
    private long holdTime;
    boolean dirty2;
    public static int targetX3;
    public static int targetY3;
    private static int indexH = 0;
    private static int indexI = 0;
    public static int gammaA;
    public static int gammaB;
    public static int aimDelay;
    public int bounceCount = 0;
    public boolean flagO3;
    private boolean flagN2;
    public boolean angry;
    public static Actor leader;
    public static Actor focusActor;
    public boolean canSteal;
    private boolean canIssueAction;
    public int action;
    public static int offsetX;
    public static int offsetY;
    /**
     * Set once when the class loads, from GameController values. updateAi shifts it left by 8 to
     * compare it with positions, which use the same scale.
     */
    public static int edgeDistance = GameController.pitchEdge - GameController.pitchInset;
    public int aimX;
    /**
     * Indexed by board.activeSide, one slot for each of the two sides. While a slot holds an
     * actor, seekTarget aims at that actor's position; clearTarget empties the slot.
     */
    public static Actor[] handleList = new Actor[2];

    private void computeStats() {
        // Each player record is 22 entries long and each side's block is 660 (30 records). For
        // example, activeSide 1 and mode 4 give base 660 + 88 = 748. Side 0 first maps mode
        // through slotOrder.
        int base = board.activeSide * 660 + (board.activeSide == 0 ? (int) GameController.slotOrder[board.activeSide][mode] : mode) * 22;
        // When this flag is set, several of the formulas below use 0 in place of playerData[base +
        // 2] or [base + 3].
        boolean swapped = GameController.readInt(GameController.playerData, base + 8) == 1;
        // Each rating is 7 minus a category, so a higher category from getCategory gives a lower
        // rating. Ratings are clamped to 0..7 only after all the adjustments below.
        bias5 = 7 - GameController.getCategory(blend3(null, GameController.playerData[base + 1], swapped ? 0 : (int) GameController.playerData[base + 2], GameController.playerData[base + 3]));
        bias6 = 7 - GameController.getCategory(blend4(null, GameController.playerData[base + 15], GameController.playerData[base + 20] & 0xFF, GameController.playerData[base + 2], swapped ? 0 : (int) GameController.playerData[base + 3]));
        radius = 7 - GameController.getCategory(scaleFactors(GameController.playerData[base + 1], swapped ? 0 : (int) GameController.playerData[base + 2], GameController.playerData[base + 16]));
        int left = GameController.playerData[base + 2] << 2;
        int right = GameController.playerData[base + 3] << 2;
        // Because + binds tighter than >>, this works out to (max(p2, p3) + p1) / 2. For example,
        // p1 = 50, p2 = 40, p3 = 60 gives (120 + 100) >> 2 = 55.
        bias7 = 7 - GameController.getCategory(((right >= left ? right : left) >> 1) + (GameController.playerData[base + 1] << 2 >> 1) >> 2);
        bias8 = 7 - GameController.getCategory(average3(GameController.playerData[base], GameController.playerData[base + 16], GameController.playerData[base + 21] & 0xFF));
        scoreF = 7 - GameController.getCategory(average6(swapped ? 0 : (int) GameController.playerData[base + 2], GameController.playerData[base + 1], GameController.playerData[base + 17]));
        bias9 = 7 - GameController.getCategory(halvableSum(swapped, GameController.playerData[base + 3], GameController.playerData[base]));
        // Scales p1 down by 6/7 before categorising; for example, 70 becomes 60.
        bias10 = 7 - GameController.getCategory((GameController.playerData[base + 1] * 6) / 7);
        bias11 = 7 - GameController.getCategory(((GameController.playerData[base + 15] << 1) + GameController.playerData[base]) / 3);
        retreatTimer = 7 - GameController.getCategory(halvableMix(swapped, GameController.playerData[base + 3], GameController.playerData[base], GameController.playerData[base + 16]));
        accD = 7 - GameController.getCategory(scaleSum(GameController.playerData[base + 3], GameController.playerData[base]));
        accE = 7 - GameController.getCategory(mixThree(GameController.playerData[base + 3], GameController.playerData[base + 16], GameController.playerData[base + 20]));
        // An accA between -7 and 7 shifts all twelve ratings by that amount, and 8 doubles them.
        // Any other accA leaves them unchanged.
        if (accA >= -7 && accA <= 7) {
            bias5 += accA;
            bias6 += accA;
            radius += accA;
            bias7 += accA;
            bias8 += accA;
            scoreF += accA;
            bias9 += accA;
            bias10 += accA;
            bias11 += accA;
            retreatTimer += accA;
            accD += accA;
            accE += accA;
        } else if (accA == 8) {
            bias5 <<= 1;
            bias6 <<= 1;
            radius <<= 1;
            bias7 <<= 1;
            bias8 <<= 1;
            scoreF <<= 1;
            bias9 <<= 1;
            bias10 <<= 1;
            bias11 <<= 1;
            retreatTimer <<= 1;
            accD <<= 1;
            accE <<= 1;
        }
        // accB changes only three ratings and accC five. bias6 is in both groups, so it can
        // receive both offsets.
        if (accB != 0) {
            bias6 += accB;
            bias8 += accB;
            bias11 += accB;
        }
        if (accC != 0) {
            bias5 += accC;
            radius += accC;
            bias6 += accC;
            scoreF += accC;
            bias10 += accC;
        }
        // The clamp runs last, so a rating of 5 doubled to 10 ends up as 7, and one pushed below
        // zero ends up as 0.
        bias5 = GameController.clampValue(bias5, 0, 7);
        bias6 = GameController.clampValue(bias6, 0, 7);
        radius = GameController.clampValue(radius, 0, 7);
        bias7 = GameController.clampValue(bias7, 0, 7);
        bias8 = GameController.clampValue(bias8, 0, 7);
        scoreF = GameController.clampValue(scoreF, 0, 7);
        bias9 = GameController.clampValue(bias9, 0, 7);
        bias10 = GameController.clampValue(bias10, 0, 7);
        bias11 = GameController.clampValue(bias11, 0, 7);
        retreatTimer = GameController.clampValue(retreatTimer, 0, 7);
        accD = GameController.clampValue(accD, 0, 7);
        accE = GameController.clampValue(accE, 0, 7);
    }

    public final int getAnimH() {
        // When damageMultiplier holds the marker 3, the team's altH is returned in its place.
        return damageMultiplier == 3 ? board.altH : damageMultiplier;
    }

    public final int updateMotion() {
        return gain3 == 3 ? board.altI : gain3;
    }

    public final int computeSpeedCap() {
        return delay == 4 ? board.altJ : delay;
    }

    public final int applyDrag() {
        return gain == 5 ? board.altG : gain;
    }

    public final boolean canAct() {
        // Action state 10 blocks any new action, whatever the other conditions are.
        if (actionState == 10) {
            return false;
        }
        // All of these must hold: the unit has finished turning to lastFacing; there is no action
        // type, or the unit has arrived; the deadline has passed; the animation is done or the
        // unit is active; and the unit's tile row (mode << 4) is not kind 13, unless the unit is
        // angry.
        return facing == lastFacing && (actionType == 0 || arrived) && GameClock.ticks >= actionDeadline && (super.animDone || super.active) && (board.tileKinds[mode << 4] != 13 || angry);
    }

    public final void resetAction(boolean immediate) {
        // An immediate reset sets lastFacing to the current facing, so the turning check in canAct
        // passes straight away.
        if (immediate) {
            actionState = 0;
            actionType = 0;
            lastFacing = facing;
            canIssueAction = true;
            setAnimation(0);
            arrived = false;
        } else {
            // flagN2 can become true only when it was false, so two soft resets in a row return it
            // to false.
            flagN2 = !flagN2 && angry && GameState.stage == 0 && actionState != 0 && facing == lastFacing && action != 29 && action != 30;
            actionType = 0;
        }
        // Both paths set the deadline to 0 so that the clock check in canAct passes at once.
        actionDeadline = 0L;
    }

    public final void delayAction(int ticks) {
        // A pending action is dropped softly before the new deadline is set.
        if (actionState != 0) {
            resetAction(false);
        }
        // For example, ticks = 100 at clock 20 blocks canAct until clock 120.
        actionDeadline = GameClock.ticks + ticks;
    }

    public final void moveTo(int targetX, int targetY) {
        // delta is how far the unit must turn from its current facing to face the target, in the
        // eight direction steps.
        int dir = directionOf(targetX - posX, targetY - posY);
        int delta = directionDelta(facing, dir);
        int dist = GameController.approxDistance(posX - targetX, posY - targetY);
        // The unit heads straight for the target when it already faces it, when it is angry, or
        // when the target is more than 25600 away.
        if (delta == 0 || angry || dist > 25600) {
            actionType = 1;
            // For short moves of 3072 or less the unit keeps its current wanted facing.
            if (dist > 3072) {
                lastFacing = dir;
            }
            targetX2 = targetX;
            targetY2 = targetY;
            // actionParam 8 is used only for moves of 9216 or more by a unit that is not angry.
            // Stage 15 always forces 0.
            actionParam = angry || dist < 9216 ? 0 : 8;
            if (GameState.stage == 15) {
                actionParam = 0;
            }
        } else {
            actionType = 1;
            // Otherwise the unit keeps its default facing while moving. actionParam is 2 when the
            // target lies directly behind (delta 4) and 1 otherwise.
            lastFacing = defaultDir;
            targetX2 = targetX;
            targetY2 = targetY;
            actionParam = (delta == 4 || delta == 0) ? 2 : 1;
        }
        // Clearing arrived and the deadline makes canAct wait until the new move finishes.
        arrived = false;
        dirty = true;
        actionDeadline = 0L;
    }

    public final void chase(int targetX, int targetY, boolean instant) {
        // With dirty2 set, instant is ignored and the four range fields are reset to half of
        // baseSpeed.
        if (dirty2) {
            instant = false;
            frameDown = baseSpeed >> 1;
            aimDistance = frameDown;
            attackRange = frameDown;
            adjustedScore = frameDown;
        }
        // countG is 3 while the unit is in action state 1 or can steal, and 0 otherwise. Further
        // down it decides whether a fast chase uses actionParam 8.
        countG = (actionState != 1 && !canSteal) ? 0 : 3;
        int dir = directionOf(targetX - posX, targetY - posY);
        int dist = GameController.approxDistance(posX - targetX, posY - targetY);
        int delta;
        // Direct pursuit is used for small turns (delta -1..1), when the unit is off its default
        // facing, when it is angry or can steal, or when the target is far. Far means more than
        // 10240 when the target is directly behind and there is no leader, and more than 12800
        // otherwise.
        if ((delta = directionDelta(facing, dir)) >= -1 && delta <= 1 || defaultDir != facing || angry || canSteal
                || (delta == 4 && leader == null ? dist > 10240 : dist > 12800)) {
            actionType = 1;
            if (dist > 1536) {
                lastFacing = dir;
            }
            targetX2 = targetX;
            targetY2 = targetY;
            // The fast chase (flagO3) is used when instant is set, or in stage 0 when the target
            // is more than 51200 away and this actor is not its side's handle actor.
            if (!instant && (GameState.stage != 0 || dist <= 51200 || handleList[board.activeSide] == this)) {
                flagO3 = false;
                bounceCount = 0;
                actionParam = 0;
            } else {
                flagO3 = true;
                if (countG != 0) {
                    bounceCount = 1;
                    actionParam = 8;
                } else {
                    bounceCount = 0;
                    actionParam = 0;
                }
            }
            // If the unit is not angry, bounceCount becomes 2, replacing whatever value the branch
            // above set.
            if (!angry) {
                bounceCount = 2;
            }
        } else {
            lastFacing = defaultDir;
            actionType = 1;
            targetX2 = targetX;
            targetY2 = targetY;
            if (delta == 4) {
                actionParam = 2;
            } else {
                actionParam = 1;
            }
        }
        // Stages 0, 1, 3 and 4 clamp the target to ±135168 by ±86016, and stage 5 uses a slightly
        // narrower x limit. Other stages leave the target unclamped.
        if (GameState.stage == 0 || GameState.stage == 3 || GameState.stage == 1 || GameState.stage == 4) {
            targetX2 = GameController.clampValue(targetX2, -135168, 135168);
            targetY2 = GameController.clampValue(targetY2, -86016, 86016);
        } else if (GameState.stage == 5) {
            targetX2 = GameController.clampValue(targetX2, -132096, 132096);
            targetY2 = GameController.clampValue(targetY2, -86016, 86016);
        }
        arrived = false;
        dirty = true;
        actionDeadline = 0L;
    }

    public final void setTarget(int value) {
        // -1 means go back to the default facing. The soft reset keeps flagN2 in step.
        lastFacing = value == -1 ? defaultDir : value;
        resetAction(false);
    }

    public final void clearTarget(int goal) {
        goalFacing = goal;
        cursorB = -1;
        // Emptying this side's handle slot stops seekTarget from aiming at that actor.
        handleList[board.activeSide] = null;
    }

    public final void seekTarget(int targetX, int targetY, int param) {
        actionType = 2;
        targetX2 = targetX;
        targetY2 = targetY;
        // While this side has a handle actor, that actor's position replaces the given target.
        if (handleList[board.activeSide] != null) {
            targetX2 = handleList[board.activeSide].posX;
            targetY2 = handleList[board.activeSide].posY;
        }
        if (GameState.stage == 0 && (handleList[board.activeSide] != null || aimDelay >= 3)) {
            int spread = 0;
            boolean needsAim = true;
            if (aimDelay >= 3) {
                targetY2 = avoidEdge(targetX, targetY) + targetY2;
            } else if (handleList[board.activeSide] != null) {
                targetY2 = avoidEdge(targetX, targetY) + targetY2;
            } else {
                int roll = GameController.randomRange(0, 10);
                if ((flags & 8) == 0 || roll >= 3) {
                    candidateCount = 0;
                    Actor self = this;
                    int dir = directionOf(targetX2 - self.posX, self.targetY2 - self.posY);
                    int dist = GameController.approxDistance(self.targetX2 - self.posX, self.targetY2 - self.posY);
                    // collect opponents facing back along the path and close to the line of movement
                    for (int idx = 1; idx < 11; idx++) {
                        Actor other;
                        if (dir == ((other = self.board.unitSet.members[idx]).defaultDir + 4 & 7) && other.distance < dist
                                && GameController.pointLineDistance(other.posX, other.posY, self.posX, self.posY, self.targetX2, self.targetY2) < 2048) {
                            if (candidateCount >= candidateCache.length) {
                                break;
                            }
                            candidateCache[candidateCount][0] = other.posX;
                            candidateCache[candidateCount][1] = other.posY;
                            candidateCount++;
                        }
                        if (candidateCount >= candidateCache.length) {
                            break;
                        }
                    }
                    for (int idx = 0; idx < candidateCount; idx++) {
                        moveToward(dist, candidateCache[idx][0] - self.posX, candidateCache[idx][1] - self.posY);
                        candidatePositions[idx][0] = self.posX + offsetX;
                        candidatePositions[idx][1] = self.posY + offsetY;
                    }
                    board.rebuildCaches();
                    board.queueMove(targetX, targetY, mode);
                    needsAim = false;
                } else {
                    targetY2 = avoidEdge(targetX, targetY) + targetY2;
                    if ((flags & 8) != 0) {
                    }
                }
                clearedCache = false;
            }
            if (needsAim) {
                aimActive = true;
                aimJitter = GameController.randomRange(0, 100);
                int dx;
                // The spread pushes the target forward along the direction of play. It grows with
                // the x and y distance to the target, and it is smaller when the target lies
                // behind the unit in that direction. For example, with dx 10000 and dy 20000 and
                // the target ahead, the spread is 20480.
                if ((dx = Math.abs(posX - targetX)) < 15360) {
                    if (Math.abs(posY - targetY) < 15360) {
                        spread = (board.facingRight && targetX < posX || !board.facingRight && targetX > posX) ? 12800 : 15360;
                    } else if (Math.abs(posY - targetY) < 25600) {
                        spread = (board.facingRight && targetX < posX || !board.facingRight && targetX > posX) ? 15360 : 20480;
                    } else if (Math.abs(posY - targetY) < 30720) {
                        spread = (board.facingRight && targetX < posX || !board.facingRight && targetX > posX) ? 17920 : 25600;
                    } else {
                        spread = (board.facingRight && targetX < posX || !board.facingRight && targetX > posX) ? 20480 : 30720;
                    }
                } else if (dx < 38400) {
                    spread = (board.facingRight && targetX < posX || !board.facingRight && targetX > posX) ? 20480 : 25600;
                } else if (dx >= 38400) {
                    spread = 38400;
                } else if (board.facingRight && targetX < posX || !board.facingRight && targetX > posX) {
                    this.targetX2 = posX;
                    spread = 0;
                } else if (dx == 0) {
                    spread = 10240;
                } else {
                    spread = 25600;
                }
            }
            // Adds 7680 more while the focused unit or the extra unit is in action state 1.
            if (GameState.focusIndex != -1 && board.units[GameState.focusIndex].actionState == 1 || GameState.extraUnit != null && GameState.extraUnit.actionState == 1) {
                spread += 7680;
            }
            // The spread is applied forward along the direction of play, then damped by a tenth
            // and clamped to ±118784 by ±69632.
            targetX2 += board.facingRight ? spread : -spread;
            dampTarget();
            targetX2 = GameController.clampValue(targetX2, -118784, 118784);
            targetY2 = GameController.clampValue(targetY2, -69632, 69632);
        }
        // actionParam is set on every path, including when stage 0 does not apply.
        actionParam = param;
    }

    // pulls the target a tenth of the way back toward the current position
    private void dampTarget() {
        // Integer division truncates toward zero. For example, posX 0 and targetX2 10000 give
        // 9000, and an offset smaller than 10 leaves the target unchanged.
        targetX2 -= (targetX2 - posX) / 10;
        targetY2 -= (targetY2 - posY) / 10;
    }

    /**
     * Returns a y offset for callers to add to targetY2. Below 7680 of vertical gap it returns
     * 5120; from 7680 up to 15360 it sets targetY2 to posY and returns 0; at 15360 or more it
     * returns -7680. The sign flips when the unit is below the target (posY > targetY). The call
     * runs before the caller reads targetY2, so the caller sees the value set here.
     */
    private int avoidEdge(int targetX, int targetY) {
        int offset = 0;
        int dy;
        if ((dy = Math.abs(posY - targetY)) >= 7680) {
            if (dy < 15360) {
                targetY2 = posY;
            } else {
                offset = -7680;
            }
        } else {
            offset = 5120;
        }
        if (posY > targetY) {
            // For example, posY 20000 and targetY 0 give -7680, which this flip turns into 7680.
            offset = -offset;
        }
        return offset;
    }

    public final void setPosition(int x, int y) {
        // Only the target point changes; the action type and the deadline stay as they are.
        targetX2 = x;
        targetY2 = y;
    }

    public final void setWaypoint(int pendingX, int pendingY) {
        // The leader ignores waypoints. For everyone else cursorB 2 marks the stored point as
        // pending.
        if (leader != this) {
            cursorB = 2;
            pendingCu = pendingX;
            pendingCv = pendingY;
        }
    }

    public final void dash(int x, int y, int extra) {
        actionType = 3;
        targetX2 = x;
        targetY2 = y;
        // A dash always uses actionParam 5120, whatever the arguments are.
        actionParam = 5120;
    }

    public final void updateAi(int baseParam) {
        int dir;
        boolean hasThreat;
        boolean beyondActor;
        int shot;
        // At difficulty 5 every call pushes the shared deadline 50 ticks ahead and clears the
        // result flag.
        if (GameController.difficulty == 5) {
            GameState.deadline2 = GameClock.ticks + 50;
            GameState.resultFlag = false;
        }
        // When computeBounds holds, the unit heads for the far end of the pitch. Otherwise the
        // else branch steers it with findTarget.
        if (computeBounds()) {
            hasThreat = opponent.hasThreat();
            // beyondActor is false only when the opponent's closest unit is level or ahead in
            // projected x and this unit has passed indexH in x or indexI in |y|.
            beyondActor = board.projectX(opponent.closest.posX) >= board.projectX(posX) && (board.projectX(posX) >= indexH || Math.abs(posY) >= indexI) ? false : true;
            // The goal x moves out to ±136448 once the player object is past 132608; otherwise it
            // is ±135168.
            if (Math.abs(GameObject.player.posX) > 132608) {
                targetX2 = board.facingRight ? 136448 : -136448;
            } else {
                targetX2 = board.facingRight ? 135168 : -135168;
            }
            // targetY2 is picked at random between gammaA and gammaB. When the opponent does not
            // have this position in range, the band is widened by 2 * bandBase on each side.
            if (opponent.inRange(posX, posY)) {
                targetY2 = GameController.randomRange(gammaA, gammaB);
            } else {
                targetY2 = GameController.randomRange(gammaA - 2 * bandBase, gammaB + 2 * bandBase);
            }
            int delta = directionDelta(dir = directionOf(board.projectX(135168) - posX, 0 - posY), facing);
            int dist = GameController.approxDistance(posX - targetX2, posY - targetY2);
            GameController.randomRange(8, 16);
            int closeX = opponent.closest.posX;
            int closeY = opponent.closest.posY;
            int closeDist = GameController.approxDistance(closeX - posX, closeY - posY);
            // A shot needs a random roll of zero, the closest opponent within 16384, closer to
            // this unit than to the target, and on the opposite side of the line isOnOppositeSides
            // checks. In stage 8 a second roll can also force a shot.
            shot = GameController.randomRange(0, 5) == 0 && GameController.isOnOppositeSides(closeX, closeY, posX, posY, targetX2, targetY2) && closeDist < 16384 && closeDist < GameController.approxDistance(closeX - targetX2, closeY - targetY2) ? 1 : 0;
            if (GameState.stage == 8 && GameController.randomRange(0, 6) == 0) {
                shot = 1;
            }
            if (shot != 0) {
                actionParam = baseParam + GameController.randomRange(0, 256 + aggression * 768);
                // For example, dist 22000 and a roll of 5 give 11000 + 22000 * 4 / 11 = 19000.
                int step = (dist >> 1) + dist * (GameController.randomRange(4, 9) - 1) / 11;
                // The direction passed in is the gap to the target shifted right by 8. The new
                // target is then read from offsetX/offsetY.
                moveToward(step, (targetX2 - posX >> 8), (targetY2 - posY >> 8));
                targetX2 = posX + offsetX;
                targetY2 = posY + offsetY;
                actionState2 = 4;
                actionType = 3;
                GameController.incrementCellCount(board.activeSide, 0);
                GameController.incrementCellCount(board.activeSide, 1);
            } else {
                int ratio;
                // The ratio is 12 times the unit's fraction of the way from cellA to indexH,
                // floored at 6. For example, (100 - 20) * 12 / (180 - 20) = 6.
                if ((ratio = 12 * ((dist >> 8) - GameController.cellA) / ((indexH >> 8) - GameController.cellA)) < 6) {
                    ratio = 6;
                }
                aimDelay = GameController.randomRange(ratio, 12);
                if (GameState.stage == 5 || GameState.stage == 7) {
                    aimDelay = GameController.randomRange(6, 12);
                }
                // Outside stage 8, a threat or a forward opponent fixes aimDelay at the ratio with
                // no random spread.
                if ((hasThreat || beyondActor) && GameState.stage != 8) {
                    aimDelay = ratio;
                }
                // A large actionParam is chosen when aimDelay is above 6, when the opponent does
                // not have this position in range, or in stage 8; stage 8 uses baseParam alone.
                // Otherwise actionParam is 0.
                if (aimDelay > 6 || !opponent.inRange(posX, posY) || GameState.stage == 8) {
                    if (GameState.stage == 8) {
                        actionParam = baseParam;
                    } else {
                        actionParam = baseParam + GameController.randomRange(0, 256 + aggression * 768);
                    }
                } else {
                    actionParam = 0;
                }
                if ((flags & 4) != 0 && aimX < 10) {
                    aimDelay = GameController.randomRange(8, 12);
                }
                // For example, dist 25600, aggression 3 and aimDelay 6 give 25600 - 10240 + 11636
                // = 26996.
                int speed = dist - (aggression * 10240 * dist / 300 >> 8) + dist * (aimDelay - 1) / 11;
                // The step is cut further the more the unit must turn toward the goal: 60% when
                // turning right round, 70% for delta 3 and 80% for delta 2.
                if (delta == 4) {
                    speed = speed * 60 / 100;
                } else if (delta == -3 || delta == 3) {
                    speed = speed * 70 / 100;
                } else if (delta == -2 || delta == 2) {
                    speed = speed * 80 / 100;
                } else if ((flags & 4) == 0 && !opponent.inRange(posX, posY)) {
                    speed = speed * 90 / 100;
                }
                moveToward(speed, (targetX2 - posX >> 8), (targetY2 - posY >> 8));
                targetX2 = posX + offsetX;
                targetY2 = posY + offsetY;
                actionType = 4;
            }
        } else {
            actionType = 3;
            // A unit already past edgeDistance toward its own side uses fixed direction 2 or 6.
            // Otherwise it steers toward x = ±528 << 8 on y = 0. findTarget's result is read back
            // from targetX3/targetY3.
            if (board.facingRight ? posX <= -edgeDistance << 8 : posX >= edgeDistance << 8) {
                findTarget(board.facingRight ? 2 : 6, 3);
            } else {
                findTarget(directionOf(((board.facingRight ? 528 : -528) << 8) - posX, 0 - posY), 2);
            }
            targetX2 = targetX3;
            targetY2 = targetY3;
            actionParam = 0;
        }
        // Both branches end with the tenth-of-the-way damping.
        dampTarget();
    }

    public final void markFrozen() {
        // cursorB 4 is the frozen marker; setWaypoint uses 2 and clearTarget uses -1.
        cursorB = 4;
    }

    public final void enterRetreat() {
        // Retreat is skipped while the opponent's closest unit is in action state 8. enterAlert
        // follows the same rule.
        if (opponent.closest.actionState != 8) {
            actionType = 5;
        }
    }

    public final void enterAlert() {
        if (opponent.closest.actionState != 8) {
            actionType = 6;
        }
    }

    public final void updatePhysics() {
        actionType = 7;
    }

    public final void updateAnimFrame() {
        actionState2 = -1;
    }

    public final void applyCommand(int x, int y, int cmd) {
        int face;
        actionType = 11;
        targetX2 = x;
        targetY2 = y;
        actionParam = cmd;
        // Commands 1, 2, 3 and 6 change facing. Command 1 turns the unit toward the target and
        // clears the deadline.
        if (cmd == 1 || cmd == 3 || cmd == 6 || cmd == 2) {
            face = facing;
            if (cmd == 1) {
                face = directionOf(targetX2 - posX, targetY2 - posY);
                lastFacing = face;
                arrived = false;
                dirty = true;
                actionDeadline = 0L;
            }
            // For commands 2 and 6, an odd (diagonal) facing is rounded on to the next direction,
            // wrapping from 7 to 0.
            if ((face & 1) != 0 && cmd != 3 && cmd != 1) {
                lastFacing = face + 1 & 7;
            }
        }
        // Command 18 holds the current facing and counts as arrived for y ticks, because canAct
        // waits for that deadline.
        if (cmd == 18) {
            lastFacing = facing;
            arrived = true;
            actionDeadline = GameClock.ticks + y;
        }
        if (cmd == 19) {
            // Command 19 takes the new facing from x rather than from the target point.
            lastFacing = x;
            arrived = false;
            dirty = true;
            actionDeadline = 0L;
        }
    }

    public final void enterStun(int param) {
        // A stun keeps any existing deadline, unlike most of the other action setters.
        actionType = 13;
        actionParam = param;
        arrived = false;
        dirty = true;
    }

    private boolean isAtGoal() {
        // The probe is the goal line's x, shifted left by 8 and signed by the direction of play.
        int probe = board.facingRight ? GameController.panelTop << 8 : -GameController.panelTop << 8;
        int idx;
        int prev = GameObject.pathX[0] - probe;
        // find the path segment that crosses the probe line
        for (idx = 1; idx < 100; idx++) {
            int before = prev;
            // Only a strict change of sign counts as crossing the probe, so a point lying exactly
            // on the probe line is not treated as a crossing.
            if ((prev = GameObject.pathX[idx] - probe) > 0 && before < 0 || prev < 0 && before > 0) {
                break;
            }
        }
        // No crossing within the 100 path points means the path never reaches the goal line.
        if (idx == 100) {
            return false;
        }
        // Linear interpolation at the probe. For example, path points at x 1000 and 5000 with y 0
        // and 8000 give y 2000 at probe 2000.
        int yAt = GameObject.pathY[idx - 1] + (GameObject.pathY[idx] - GameObject.pathY[idx - 1]) * (probe - GameObject.pathX[idx - 1]) / (GameObject.pathX[idx] - GameObject.pathX[idx - 1]);
        int zAt = GameObject.pathZ[idx - 1] + (GameObject.pathZ[idx] - GameObject.pathZ[idx - 1]) * (probe - GameObject.pathX[idx - 1]) / (GameObject.pathX[idx] - GameObject.pathX[idx - 1]);
        // The y window is widened, and the z limit raised, by half a border width (borderWidth <<
        // 7, against the << 8 scale of the other values).
        if (yAt > (GameController.panelOffsetA << 8) - (GameController.borderWidth << 7) && yAt < (GameController.panelOffsetB << 8) + (GameController.borderWidth << 7) && zAt < (GameController.panelMargin << 8) + (GameController.borderWidth << 7)) {
            return true;
        }
        return false;
    }
}
