/**
 * Per-actor AI for a team game: each actor decides whether it may act, picks a queued state action
 * and turns it into facing, velocity and animation, while also pushing or launching the shared
 * player object. Shared state lives in static fields that every actor reads and writes: leader,
 * focus, blockingMob and instance gate or credit actions, and offsetX/offsetY carry the step
 * vector left by moveToward/moveAlong into the very next lines. shouldRetreat and updateStrategy
 * both call runStateAction, which runs a seek, dash or aim helper chosen by cursorB and then calls
 * beginAction with forced set. beginAction reads the board's target and origin, which
 * shouldRetreat may fill just before.
 */
public final class Actor extends GameObject {
    public static boolean debugMode = false;
    /**
     * Teammate credited with a kill by updateStrategy, which then resets this to null on every
     * tick so each credit is counted once.
     */
    public static Actor instance = null;
    /**
     * Target point read right after findTarget and passed on to dash or seekTarget.
     */
    public static int targetX3;
    public static int targetY3;
    public static int beta;
    public static int lastShotY;
    /**
     * Scales the default aim spin as seed * aimDelay / 12, so a value of 12 leaves spin equal to
     * seed; the same value 12 also marks a dash as pinned in beginAction.
     */
    public static int aimDelay;
    /**
     * Set to the current facing just before moveStep in both kick branches of updateStrategy.
     */
    private static int pendingFacing;
    /**
     * Must be true for the later checks in shouldRetreat to start any action; the kick branches
     * clear it before moveStep.
     */
    public boolean arrived;
    /**
     * While any leader is set, shouldRetreat reports false for every actor.
     */
    public static Actor leader;
    /**
     * Set to the focused teammate each time updateStrategy credits that teammate with a capture.
     */
    public static Actor anchor;
    /**
     * Step vector read immediately after moveToward or moveAlong; any call in between would
     * replace it.
     */
    public static int offsetX;
    public static int offsetY;
    /**
     * Compared with posX after a left shift by 8, so a difference of 40 gives a threshold of
     * 10240.
     */
    public static int edgeDistance = Screen.trackC - Screen.trackA;

    public GameState board;
    public GameState altBoard;
    public int mode;
    public int health;
    public int kills;
    public int kills2;
    public int captures;
    public int moves;
    public int ammo;
    public int misses;
    public int pauses;
    private int deaths;
    public int frameDown;
    private int frameSide;
    public int attackRange;
    public boolean alerted;
    public boolean paused;
    public int flags = 0;
    private boolean dirty;
    public static int baseSpeed = 780;
    public int frozen;
    public int defaultDir;
    public int distance;
    public int aimAngle;
    public int altitude;
    public int cooldown;
    public int phase;
    private static int[][] layoutTable = {
            { 3 },
            { 1, 4 },
            { 2, 3, 5 },
            { 1, 2, 5, 4 },
            { 1, 2, 3, 5, 4 },
            { 1, 2, 3, 3, 5, 4 }
    };
    public long actionDeadline;
    private static int[][] candidateCache = new int[5][2];
    /**
     * Multiplied by aimDelay / 12 to give the spin that is kept only when the board's aiMode is 1.
     */
    public static int seed = 0xBE00;
    /**
     * Set to the action kind (2, 3 or 4) by beginAction, to 14 on the high launch; rivals are
     * pushed only while in state 0 or 1.
     */
    public int actionState;
    /**
     * Saved and restored around the helpers in runStateAction; a value of 4 left by updateAi
     * chooses action kind 4.
     */
    public int actionType;
    public int facing;
    protected int lastFacing;
    /**
     * Stored target point, copied into counterD/counterE by beginAction and into the board's
     * target when a pending shot is taken.
     */
    private int targetX2;
    private int targetY2;
    /**
     * Copied into cooldown2; when between 0 and 10 it indexes board.units for the escape check at
     * the end of beginAction.
     */
    private int actionParam;
    /**
     * Selects the state action: 2 seeks, 3 dashes or fires, 4 aims through updateAi, and -1 or any
     * other value starts nothing.
     */
    private int cursorB;
    /**
     * -1 means no goal; the dash branch of runStateAction fills it with the current facing before
     * searching.
     */
    private int goalFacing = -1;
    /**
     * Target handed to seekTarget when cursorB is 2.
     */
    private int pendingCu;
    private int pendingCv;
    /**
     * Only while set is the turn toward goalFacing measured in updateStrategy.
     */
    private boolean flagI2;
    public long lastTick;
    /**
     * Set when this actor is the blocking mob and action kind 4 is started.
     */
    public static boolean paused2 = false;
    /**
     * counterD and counterE hold the action's target point, cooldown2 the unit index and counterG
     * the player's height when the action began.
     */
    private int counterD;
    private int counterE;
    private int cooldown2;
    private int counterG;
    public int bounceCount = 0;
    public boolean angry;
    public static Actor focus;
    public static Actor blockingMob;
    /**
     * Thresholds 3 and 6 in shouldRetreat decide when team checks against the focus apply.
     */
    private static int commandCount2;
    /**
     * Halves the close-range threshold in shouldRetreat from 20480 to 10240 and enables the
     * long-range branch after it.
     */
    public boolean canSteal;
    /**
     * One-shot trigger: cleared the first time it is tested in range, even when the height test
     * that follows fails.
     */
    private boolean flagO2;
    public int commandCount;

    /**
     * Decides whether this actor may act on the current situation.
     * Some checks start a queued state action on the way and then report false.
     */
    public final boolean shouldRetreat() {
        // Drop a pending alert when another actor leads
        if (GameState.pendingAlert != 0 && Actor.leader != null && Actor.leader != GameState.selected) {
            // Cleared before the leader check, so the alert is dropped even though the method then
            // returns false.
            GameState.pendingAlert = 0;
        }
        // Nothing to decide while any leader is set
        if (Actor.leader != null) {
            return false;
        }
        // Only the locked mode may act, unless the command count is 1
        if (GameState.lockedMode != -1 && mode != GameState.lockedMode && commandCount != 1) {
            // An actor whose command count is exactly 1 is exempt from the locked mode.
            return false;
        }
        // Team checks against the focused actor
        if (commandCount2 < 3 && GameObject.motionMode != 2 && GameObject.motionMode != 9) {
            // With no focus or a teammate focus, only self-focus blocks; an opposing focus blocks
            // unless a blocking mob exists and motionMode is 0.
            if (Actor.focus == null || Actor.focus.board.team == board.team) {
                if (Actor.focus == this) {
                    return false;
                }
            } else {
                if (Actor.blockingMob == null || GameObject.motionMode != 0) {
                    return false;
                }
            }
        }
        // A teammate other than this actor already blocks.
        if (Actor.blockingMob != null && Actor.blockingMob != this && Actor.blockingMob.board.team == board.team) {
            return false;
        }
        if ((GameObject.motionMode == 2 || GameObject.motionMode == 9)
                && Actor.focus.board.team == board.team
                && commandCount2 < 6) {
            return false;
        }
        // Random skip in motionMode 9 with an alert pending; the mode test tightens as the alert
        // grows, e.g. pendingAlert 3 requires mode 8 or more.
        if (GameState.pendingAlert != 0
                && GameObject.motionMode == 9
                && Screen.randomRange(0, 3) == 0
                && board != GameState.actors[GameState.currentIndex]
                && mode >= 11 - GameState.pendingAlert) {
            return false;
        }
        if (GameState.stateMode != 0) {
            return false;
        }
        // Path blocked but a clear shot exists at the right height: run the queued action
        boolean clear;
        // Fires when the direct segment is blocked and the path drops through a height between
        // samples +4 and +6: for aiMode 0 at 20480, for aiMode 4 at 17920 and only inside the
        // board.
        if (!(clear = GameObject.hasClearSegment(posX, posY, 0))
                && mode != 0
                && (cursorB == 1 || GameObject.motionMode == 10)
                && (board.aiMode == 0
                && GameObject.hasClearShot(posX, posY, 6)
                && GameObject.pathZ[GameObject.pathSegment + 6] <= 20480
                && GameObject.pathZ[GameObject.pathSegment + 6 - 2] > 20480
                || board.aiMode == 4
                && GameObject.hasClearShot(posX, posY, 6)
                && GameObject.pathZ[GameObject.pathSegment + 6] <= 17920
                && board.inBounds(posX, posY)
                && GameObject.pathZ[GameObject.pathSegment + 6 - 2] > 17920)) {
            // The queued action runs, yet the caller still receives false.
            runStateAction();
            return false;
        }
        // Close enough to the target
        if (canSteal && distance < 10240 || !canSteal && distance < 20480) {
            // Cancel a pending shot when it no longer fits
            if (mode != 0 && GameObject.motionMode == 0
                    && board.shotPending == 1) {
                // The pending shot is dropped when within 1280 or when the side toward the facing
                // is not adjacent to direction 2.
                if (distance <= 1280 || !isAdjacentDir(board.sideToward(facing), 2)) {
                    board.shotPending = 0;
                }
            }
            // Combat range check
            if (distance <= 1280 && GameObject.player.posZ <= 11776) {
                // Combat contact needs distance 1280 or less and the player no higher than 11776.
                return true;
            }
            // Height check on the player or on the path
            if (GameObject.player.posZ <= 16640 || GameObject.pathZ[GameObject.pathSegment] <= 16640) {
                boolean clearAlt;
                // With a clear segment, the random draw above 20 skips the actor in motionMode 9
                // unless it is the current board.
                if ((clearAlt = GameObject.hasClearSegment(posX, posY, 0))
                        && GameObject.motionMode == 9
                        && GameState.pendingAlert != 0
                        && board != GameState.actors[GameState.currentIndex]
                        && Screen.randomRange(0, 100) > 20) {
                    return false;
                }
                // Take a pending shot or an in-range action
                if (!clearAlt
                        && cursorB == 4
                        && mode != 0
                        && GameObject.motionMode == 0) {
                    // A pending shot needs the player grounded and a clear segment to the stored
                    // target; target and origin are copied into the board because beginAction
                    // derives the shot vector from them.
                    if (board.shotPending == 1) {
                        if (!GameObject.airborne && GameObject.hasClearSegment(targetX2, targetY2, board.moveDir - 1)) {
                            board.targetX = targetX2;
                            board.targetY = targetY2;
                            board.originX = posX;
                            board.originY = posY;
                            runStateAction();
                            return false;
                        }
                    } else if (arrived && isInRange(6)) {
                        runStateAction();
                        return false;
                    }
                }
                // Check the next step along the current velocity
                if (!clearAlt
                        && GameObject.motionMode == 0
                        && Actor.focus.board.team == board.team) {
                    // One velocity step ahead; if that segment is clear and passes within 1280 of
                    // the current path point, the actor counts as clear.
                    int nextX = posX + velX;
                    int nextY = posY + velY;
                    if (GameObject.hasClearSegment(nextX, nextY, 0)
                            && Screen.segmentNearPoint(GameObject.pathX[GameObject.pathSegment], GameObject.pathY[GameObject.pathSegment], posX, posY, nextX, nextY, 1280)) {
                        clearAlt = true;
                    }
                }
                // The outcome is whether a clear segment was found, directly or one step ahead.
                return clearAlt;
            }
        }
        // Beyond close range only actors with canSteal, other than the blocking mob, continue, and
        // only while the player is below 20480.
        if (!(canSteal && this != Actor.blockingMob && GameObject.player.posZ < 20480)) {
            return false;
        }
        // Board readiness for code 11 switches the queue to the aim action.
        if (cursorB != 4 && board.isReady(mode, 11)) {
            cursorB = 4;
        }
        // A pending shot is taken at once when the player is grounded and the board's target is
        // reachable along moveDir - 1.
        if (cursorB == 4
                && mode != 0
                && board.shotPending != 0
                && !GameObject.airborne
                && GameObject.hasClearSegment(board.targetX, board.targetY, board.moveDir - 1)) {
            runStateAction();
            return false;
        }
        if ((cursorB == 2 || cursorB == 4)
                && mode != 0
                && board.aiMode == 0) {
            int dist;
            int blocked;
            // A stationary actor compares distance with attackRange; a moving one needs at most 7
            // steps toward the target.
            if ((dist = Screen.approxDistance(velX, velY)) == 0) {
                blocked = distance < attackRange ? 1 : 0;
            } else {
                blocked = countStepsToward(frameDown, posX, posY, board.targetX, board.targetY) <= 7 ? 1 : 0;
            }
            // The path height six samples ahead must lie strictly between 10240 and 20480.
            if (blocked != 0 && !GameObject.airborne && GameObject.hasClearSegment(board.targetX, board.targetY, 5) && GameObject.pathZ[GameObject.pathSegment + 6] > 10240 && GameObject.pathZ[GameObject.pathSegment + 6] < 20480) {
                runStateAction();
                return false;
            }
        }
        if (!arrived) {
            return false;
        }
        int blocked = 0;
        // Only in motionMode 1 or 10 and within range 6 is the one-shot flag consumed.
        if (flagO2
                && (GameObject.motionMode == 1 || GameObject.motionMode == 10)
                && isInRange(6)) {
            flagO2 = false;
            if (GameObject.pathZ[GameObject.pathSegment + 6] > 10240 && GameObject.pathZ[GameObject.pathSegment + 6] < 20480) {
                blocked = 1;
            }
        }
        if (blocked != 0 && cursorB != -1) {
            // A high random draw while aiming picks aiMode 4, otherwise 0; runStateAction reads
            // this to set the aim spin.
            if (Screen.randomRange(0, 5) > 3 && cursorB == 4) {
                board.aiMode = 4;
            } else {
                board.aiMode = 0;
            }
            runStateAction();
        }
        // Every path that starts an action still reports false; only the close-range checks above
        // can return true.
        return false;
    }

    /**
     * Strategy and positioning tick for this actor.
     * Handles hits and captures, picks the next state action and moves
     * the actor and the player accordingly.
     */
    private void updateStrategy() {
        // Hit a nearby opposing blocker
        boolean hitFlag = false;
        // An opposing blocking mob within 3840 is hit with one of two animation and timer pairs;
        // this actor then steps 5120 along its facing and launches from the player's position
        // shifted by that step.
        if (blockingMob != null
                && blockingMob.board.team != board.team
                && Screen.approxDistance(blockingMob.posX - posX, blockingMob.posY - posY) < 3840) {
            if (Screen.randomRange(0, 3) < 4) {
                blockingMob.setAnimation(0x10);
                blockingMob.setTimer(6);
            } else {
                blockingMob.setAnimation(0x11);
                blockingMob.setTimer(20);
            }
            deaths++;
            hitFlag = true;
            moveAlong(5120, facing);
            GameObject.aimAndLaunch(4, GameObject.player.posX + offsetX, GameObject.player.posY + offsetY, 0, -1, -1);
        }
        // A teammate's pending kill is credited and cancels this actor's queued action; otherwise
        // an opposing focus without a blocker counts as a hit.
        if (Actor.instance != null
                && Actor.instance.board.team == board.team) {
            Actor.instance.kills++;
            Screen.incrementCellCount(board.team, 10);
            cursorB = -1;
        } else if (Actor.blockingMob == null
                && Actor.focus != null
                && Actor.focus.board.team != board.team
                && (GameObject.motionMode == 0 || GameObject.motionMode == 1 || GameObject.motionMode == 10)) {
            deaths++;
            hitFlag = true;
        }
        Actor.instance = null;
        // Credit a capture to the focused teammate
        if (Actor.focus != null
                && Actor.focus != this
                && Actor.focus.board.team == board.team
                && (GameObject.motionMode == 0 || GameObject.motionMode == 1 || GameObject.motionMode == 10)) {
            // Capture credit: cell count 9 rises, and count 11 rises too while it is not above
            // count 9, e.g. 4 and 4 become 5 and 5.
            Actor.anchor = Actor.focus;
            Actor.focus.captures++;
            Screen.incrementCellCount(board.team, 9);
            if (Screen.cellStats[board.team][11] <= Screen.cellStats[board.team][9]) {
                Screen.incrementCellCount(board.team, 11);
            }
        }
        // A goal facing differs from the current one
        boolean turnPending = goalFacing != -1 && goalFacing != facing;
        // Team-specific AI strategy
        if (board.team == 1) {
            if (board.isReady(mode, 11)) {
                int dirCode;
                // Team 1 aims at a point panelTop << 8 to one side, by facesLeft; directions 0 and
                // 4 from the actor cancel the aim.
                int aimRaw = board.facesLeft ? (Screen.panelTop << 8) : -(Screen.panelTop << 8);
                if ((dirCode = directionOf(aimRaw - posX, 0 - posY)) != 0
                        && dirCode != 4) {
                    cursorB = 4;
                } else {
                    cursorB = -1;
                }
            } else if (board.isReady(mode, 10)
                    && board.inBounds(posX, posY)) {
                cursorB = 2;
            }
            // Switches to seeking when a free opponent is within 4352 and the player is low, in
            // motionMode 1 or 10.
            if ((GameObject.motionMode == 1 || GameObject.motionMode == 10)
                    && cursorB == -1
                    && GameObject.player.posZ < 9216
                    && (findClosestFree(1 - board.team, false)).distance < 4352) {
                cursorB = 2;
            } else if ((cursorB == 2 || cursorB == 4) && GameObject.airborne) {
                cursorB = -1;
            }
        } else if (hitFlag && (cursorB == 2 || cursorB == 4)) {
            cursorB = -1;
        }
        // Dispatch the pending state action
        if (runStateAction()) {
            return;
        }
        // Turn still needed toward the goal facing
        int turnDir = 7;
        if (!flagI2) {
            flagI2 = false;
        }
        if (flagI2 && goalFacing != -1) {
            turnDir = directionDelta(facing, (goalFacing + 8) & 7);
        }
        // A blocking mob in state 1 with one bounce and only a small turn left is deselected
        // instead of moving.
        if (Actor.blockingMob == this
                && Math.abs(turnDir) < 3
                && actionState == 1
                && bounceCount == 1) {
            clearRoute();
            select();
            return;
        }
        boolean kickFlag = hitFlag && GameObject.motionMode == 0;
        // A pending turn clears the route and takes one of three exits: face the goal, kick, or
        // apply a single step.
        if (turnPending) {
            lastFacing = goalFacing;
            clearRoute();
            // When the new facing is next to the opposite of defaultDir, the actor turns at once
            // and queues action type 1 with parameter 7.
            if (isAdjacentDir((defaultDir + 4) & 7, lastFacing)
                    && Actor.focus != this
                    && GameObject.motionMode == 0) {
                facing = lastFacing;
                markTarget();
                clearTarget();
                actionParam = 7;
                actionType = 1;
                return;
            } else if (kickFlag && angry) {
                lastFacing = facing;
                actionDeadline = 0L;
                Actor.pendingFacing = facing;
                actionParam = 3;
                arrived = false;
                moveStep();
                return;
            } else {
                // Otherwise a single step is applied and the action type reset.
                applyStep();
                actionType = 0;
                return;
            }
        } else if (kickFlag) {
            clearRoute();
            lastFacing = facing;
            actionDeadline = 0L;
            Actor.pendingFacing = facing;
            actionParam = 3;
            arrived = false;
            moveStep();
            return;
        } else {
            // Faces away from the player's motion: (4 + direction) & 7, e.g. direction 6 gives 2.
            if ((GameObject.motionMode == 10 || GameObject.motionMode == 1) && !GameObject.airborne) {
                lastFacing = facing = 4 + directionOf(GameObject.player.velX, GameObject.player.velY) & 7;
            }
        }
        // Launch the player high up, or push it along at ground level
        int hitMode;
        // High player (above 10240), not focused on this actor, and motionMode not 2, 4 or 5: the
        // actor carries the player.
        if (Actor.focus != this
                && GameObject.player.posZ > 10240
                && GameObject.motionMode != 4
                && GameObject.motionMode != 2
                && GameObject.motionMode != 5) {
            Actor self = this;
            escapeFromCombat();
            hitMode = 0;
            // A falling player with a non-zero mode gets the high launch (state 14, step 2560,
            // height 14080, kind 4); otherwise a 1536 step and launch kind 5.
            if (GameObject.player.velZ < 0 && self.mode != 0) {
                self.setAnimation(0x96);
                hitMode = 1;
            } else {
                self.setAnimation(0xA);
            }
            self.clearRoute();
            if (hitMode == 0) {
                moveAlong(1536, self.facing);
                GameObject.player.posX = self.posX;
                // The player sits one unit off the actor in y, by the sign of the step.
                GameObject.player.posY = self.posY + (Actor.offsetY > 0 ? 1 : (Actor.offsetY < 0 ? -1 : 0));
                GameObject.aimAndLaunch(5, self.posX + Actor.offsetX, self.posY + Actor.offsetY, 0, -1, -1);
                return;
            }
            self.actionState = 14;
            moveAlong(2560, self.facing);
            GameObject.player.posX = self.posX;
            GameObject.player.posY = self.posY + (Actor.offsetY > 0 ? 1 : (Actor.offsetY < 0 ? -1 : 0));
            GameObject.player.posZ = 14080;
            GameObject.aimAndLaunch(4, self.posX + Actor.offsetX, self.posY + Actor.offsetY, 0, -1, -1);
        } else {
            Actor self2 = this;
            // Only the blocking mob keeps its velocity on the ground.
            if (Actor.blockingMob == null || self2 != Actor.blockingMob) {
                self2.velX = 0;
                self2.velY = 0;
            }
            // hitMode scales the glide below; a stationary player gets 2.
            if (GameObject.player.velX == 0 && GameObject.player.velY == 0) {
                hitMode = 2;
            } else if (self2.board.team == 1) {
                int cal;
                // Team 1 turns on a facing difference of 2 or more, or on a reachable player;
                // otherwise it keeps hitMode 2.
                if (Math.abs(cal = directionDelta(self2.facing, directionOf(GameObject.player.velX, GameObject.player.velY))) >= 2) {
                    if (self2.distance < 1280 && GameObject.motionMode == 0) {
                        moveAlong(1280, self2.facing);
                        GameObject.player.posX = self2.posX + Actor.offsetX;
                        GameObject.player.posY = self2.posY + Actor.offsetY;
                    } else if (GameObject.motionMode == 1 || GameObject.motionMode == 10) {
                        self2.escapeFromCombat();
                    }
                    self2.setAnimation(0x1D);
                    hitMode = 6;
                } else if (self2.canReach(GameObject.player.posX, GameObject.player.posY)) {
                    self2.setAnimation(0x1E);
                    hitMode = 6;
                } else {
                    hitMode = 2;
                }
            } else if ((self2.board.facesLeft && self2.facing > 0 && self2.facing < 4
                    || !self2.board.facesLeft && self2.facing > 4)
                    && self2.actionState == 1
                    || Actor.blockingMob != null
                    && self2 == Actor.blockingMob) {
                hitMode = 2;
            } else {
                if (self2.distance < 1280 && GameObject.motionMode == 0) {
                    moveAlong(1280, self2.facing);
                    GameObject.player.posX = self2.posX + Actor.offsetX;
                    GameObject.player.posY = self2.posY + Actor.offsetY;
                } else if (GameObject.motionMode == 1 || GameObject.motionMode == 10) {
                    self2.escapeFromCombat();
                }
                self2.setAnimation(0x1D);
                hitMode = 6;
            }
            // The glide target is the 1280 step plus velocity times hitMode, e.g. velX 200 and
            // hitMode 6 add 1200 in x.
            moveAlong(1280, self2.lastFacing);
            self2.clearRoute();
            GameObject.glideTo(self2.posX + Actor.offsetX + self2.velX * hitMode, self2.posY + Actor.offsetY + self2.velY * hitMode, hitMode);
        }
    }

    /**
     * Runs the state action selected by cursorB (2, 3 or 4).
     * Returns true when an action was started.
     **/
    private boolean runStateAction() {
        // actionType is restored after each helper, so only a 4 left by updateAi has any effect.
        int savedAction = actionType;
        if (cursorB == 2) {
            seekTarget(pendingCu, pendingCv, -1);
            actionType = savedAction;
            beginAction(2, true);
            return true;
        }
        if (cursorB == 3) {
            if (goalFacing == -1) {
                goalFacing = facing;
            }
            // If no target is found in the goal direction, fire when possible, or past the edge
            // retarget toward direction 2 or 6 by side.
            if (!findTarget(goalFacing, 2)) {
                if (canFireNow()) {
                    fireShot();
                } else if (!board.facesLeft ? posX >= (edgeDistance << 8) : posX <= -(edgeDistance << 8)) {
                    findTarget(board.facesLeft ? 2 : 6, 2);
                }
            }
            // Dashes to whatever target findTarget left, even when no search succeeded.
            dash(Actor.targetX3, Actor.targetY3, 5120);
            actionType = savedAction;
            beginAction(3, true);
            return true;
        }
        if (cursorB == 4) {
            // Spin is replaced unless aiMode is 1, e.g. panelMargin 20, draw 7 and aimAngle 15
            // give 12 << 8 = 3072.
            int spin = seed * Actor.aimDelay / 12;
            if (board.aiMode != 1) {
                if (board.aiMode == 0) {
                    int rawAngle = this.aimAngle;
                    spin = (Screen.panelMargin + Screen.randomRange(5, 10) - rawAngle) << 8;
                } else {
                    int rawAngle = this.aimAngle;
                    spin = (Screen.panelMargin + Screen.randomRange(7, 13) - rawAngle) << 8;
                }
            }
            updateAi(spin);
            if (actionType == 4) {
                actionType = savedAction;
                if (Actor.blockingMob != null && Actor.blockingMob == this) {
                    Actor.paused2 = true;
                }
                beginAction(4, true);
            } else {
                actionType = savedAction;
                beginAction(3, true);
            }
            return true;
        }
        // No action is started for any other cursorB.
        return false;
    }

    /**
     * Begins or revises an action of the given kind and sets the matching
     * animation, facing and velocity.
     * @param actionKind kind of action (2, 3 or 4)
     * @param forced whether the action was started by a state action
     */
    private void beginAction(int actionKind, boolean forced) {
        int elapsed;
        int speed;
        // Kind 4, or kind 2 for a team whose bit is clear, sets the flags byte; kind 4 also sets
        // bit team + 2, e.g. team 1 gives flags 7 and mask 8.
        if (actionKind == 4 || (Screen.loadedMask & 1 << board.team) == 0 && actionKind == 2) {
            if (actionKind == 4) {
                Screen.flagsByte = (byte) (3 + (board.team << 2));
            } else {
                Screen.flagsByte = (byte) (board.team << 2);
            }
            Screen.cooldown = 4;
            if (actionKind == 4) {
                Screen.loadedMask |= 4 << board.team;
            }
        }
        // Unforced actions run only for angry actors; in a non-zero state mode, beyond 1280 they
        // just walk toward the player.
        if (!forced) {
            if (!angry) {
                actionType = 0;
                return;
            }
            if (GameState.stateMode != 0) {
                if (distance > 1280) {
                    moveToward(frameDown, GameObject.player.posX - posX, GameObject.player.posY - posY);
                    velX = Actor.offsetX;
                    velY = Actor.offsetY;
                    dirty = false;
                    setAnimation(1);
                    return;
                }
                velX = 0;
                velY = 0;
                dirty = false;
            }
        }
        // Player height one step earlier.
        elapsed = GameObject.player.posZ - GameObject.player.velZ;
        // In selection state 3 the selected actor only records its target and faces it.
        if (GameObject.selectionEnabled
                && GameState.stateMode == 3
                && GameState.selected == this) {
            actionState = actionKind;
            counterD = targetX2;
            counterE = targetY2;
            cooldown2 = actionParam;
            facing = directionOf(counterD - posX, counterE - posY);
            GameState.selectX = counterD;
            GameState.selectY = counterE;
            setAnimation(46);
        } else if (!forced && elapsed > 10240) {
            moveToward(frameSide, GameObject.player.velX, GameObject.player.velY);
            velX = Actor.offsetX;
            velY = Actor.offsetY;
            setAnimation(24);
        } else {
            if (actionKind == 4
                    && !forced && isAdjacentDir(facing, directionOf(counterD - posX, counterE - posY))) {
                if (actionKind == 4) {
                    velY = 0;
                    velX = 0;
                }
            } else if (forced
                    && !(arrived)
                    && (GameObject.motionMode == 10 || GameObject.motionMode == 1)
                    && (board.hasAltAim ? board.aiMode == 0 : isInRange(6)
                    && GameObject.pathZ[GameObject.pathSegment + 6 - 2] > 10240)) {
                int dist;
                moveToward(dist = Screen.approxDistance(board.targetX - posX, board.targetY - posY), board.targetX - posX, board.targetY - posY);
                velX = Actor.offsetX / 6;
                velY = Actor.offsetY / 6;
                dragX = -velX / 6;
                dragY = -velY / 6;
            } else {
                velY = 0;
                velX = 0;
            }
            // The action and its target are committed here, before any branch below revises them.
            actionState = actionKind;
            counterD = targetX2;
            counterE = targetY2;
            cooldown2 = actionParam;
            counterG = GameObject.player.posZ;
            if (forced && board.shotPending != 0) {
                if (GameObject.motionMode != 0) {
                    facing = directionOf(board.targetX - posX, board.targetY - posY);
                }
                lastFacing = facing;
                // A reachable target is searched again and the stored target refreshed from
                // targetX2, targetY2 and actionParam.
                if (canReach(counterD, counterE)) {
                    if (actionKind == 2) {
                        findTarget(facing, 0);
                        seekTarget(Actor.targetX3, Actor.targetY3, Actor.beta);
                    } else {
                        findTarget(facing, 1);
                        dash(Actor.targetX3, Actor.targetY3, 5120);
                    }
                    counterD = targetX2;
                    counterE = targetY2;
                    cooldown2 = actionParam;
                }
                // Targets beyond 30720 are pulled in to 1920 * 16 = 30720 along the same line.
                if (Screen.approxDistance(counterD - posX, counterE - posY) > 30720) {
                    moveToward(1920, counterD - posX, counterE - posY);
                    counterD = posX + (Actor.offsetX << 4);
                    counterE = posY + (Actor.offsetY << 4);
                }
                int dx;
                int dy;
                // Speed: 1066 for a pending shot in motionMode 0, else a sixth of the shot length;
                // otherwise half; capped at attackRange, e.g. 12000 / 6 = 2000 capped to 1500.
                if (board.shotPending == 1) {
                    int ox = board.targetX;
                    int oy = board.targetY;
                    dx = ox - board.originX;
                    dy = oy - board.originY;
                    if (GameObject.motionMode == 0) {
                        speed = 1066;
                    } else {
                        speed = Screen.approxDistance(dx, dy) / 6;
                    }
                    setAnimation(15);
                } else {
                    int ox = board.targetX;
                    int oy = board.targetY;
                    dx = ox - board.originX;
                    dy = oy - board.originY;
                    speed = Screen.approxDistance(dx, dy) / 2;
                    setAnimation(50);
                }
                if (speed > attackRange) {
                    speed = attackRange;
                }
                moveToward(speed, dx, dy);
                velX = Actor.offsetX;
                velY = Actor.offsetY;
                // A velocity pointing back against the facing is replaced by a step along the
                // facing.
                if (isAdjacentDir(directionOf(velX, velY), facing + 4 & 7)) {
                    moveAlong(speed, facing);
                    velX = Actor.offsetX;
                    velY = Actor.offsetY;
                }
                dragX = -velX / 5;
                dragY = -velY / 5;
                // The shot is consumed so it is not taken twice.
                board.shotPending = 0;
            } else if (forced && (GameObject.motionMode == 1 || GameObject.motionMode == 10) && (board.hasAltAim ? board.aiMode == 0 : isInRange(6) && GameObject.pathZ[GameObject.pathSegment + 6 - 2] > 10240)) {
                // Move straight toward the target, capped in length
                clearRoute();
                // Kind 2 allows 87040 instead of 25600; longer targets are clamped to (cap >> 4) *
                // 16, e.g. 5440 * 16.
                int dx = counterD - posX;
                int dy = counterE - posY;
                lastFacing = facing = directionOf(dx, dy);
                int cap = 25600;
                if (actionKind == 2) {
                    cap = 87040;
                }
                if (Screen.approxDistance(dx, dy) > cap) {
                    moveToward(cap >> 4, dx, dy);
                    counterD = posX + (Actor.offsetX << 4);
                    counterE = posY + (Actor.offsetY << 4);
                }
                setAnimation(13);
                // Push back a nearby opponent
                Actor rival = findClosestFree(1 - board.team, false);
                // An idle rival within 8192 is turned roughly opposite to this actor and its
                // velocity halved.
                if (rival != null && (rival.actionState == 0 || rival.actionState == 1)
                        && Screen.approxDistance(posX - rival.posX, posY - rival.posY) < 8192) {
                    rival.lastFacing = rival.facing = facing + 4 + Screen.randomRange(-1, 1) & 7;
                    rival.velX >>= 1;
                    rival.velY >>= 1;
                    rival.setAnimation(13);
                }
            } else if (forced && (GameObject.motionMode == 1 || GameObject.motionMode == 10) && (actionKind == 4 || actionKind == 2 && board.inBounds(posX, posY)) && (board.hasAltAim ? board.aiMode == 4 : (isInRange(6) && GameObject.pathZ[GameObject.pathSegment + 6 - 2] > 17920))) {
                // Snap the facing to an axis away from the target
                clearRoute();
                // Direction away from the target is rounded to an even axis: 0 or 7 to 0, 1 or 2
                // to 2, 3 or 4 to 4, 5 or 6 to 6.
                int dx = counterD - posX;
                int dy = counterE - posY;
                switch (directionOf(-dx, -dy)) {
                    case 0:
                    case 7:
                        facing = lastFacing = 0;
                        break;
                    case 1:
                    case 2:
                        facing = lastFacing = 2;
                        break;
                    case 3:
                    case 4:
                        facing = lastFacing = 4;
                        break;
                    case 5:
                    case 6:
                        facing = lastFacing = 6;
                        break;
                }
                // Targets beyond 25600 are clamped to 1600 * 16 = 25600.
                if (Screen.approxDistance(dx, dy) > 25600) {
                    moveToward(1600, dx, dy);
                    counterD = posX + (Actor.offsetX << 4);
                    counterE = posY + (Actor.offsetY << 4);
                }
                setAnimation(47);
                // Push back a nearby opponent
                Actor rival = findClosestFree(1 - board.team, false);
                if (rival != null && (rival.actionState == 0 || rival.actionState == 1)
                        && Screen.approxDistance(posX - rival.posX, posY - rival.posY) < 8192) {
                    // The rival faces the mirror of this facing with a random offset, e.g. facing
                    // 2 gives about 6.
                    rival.lastFacing = rival.facing = -facing + Screen.randomRange(-1, 1) & 7;
                    rival.velX >>= 1;
                    rival.velY >>= 1;
                    rival.setAnimation(13);
                }
            } else {
                // Turn toward the target with the matching animation
                if (forced) {
                    clearRoute();
                }
                // A pinned dash turns with the kind 4 animations instead of its own.
                int pinned = actionKind == 3 && aimDelay == 12 && canFireNow() ? 1 : 0;
                if (actionKind == 3 && aimDelay != 12 && canFireNow()) {
                    Screen.randomRange(0, 2);
                }
                // A difference of 2 or 3 turns by two steps, up to 1 keeps the facing, and 4
                // restores lastFacing.
                switch (directionDelta(facing, directionOf(counterD - posX, counterE - posY))) {
                    case -3:
                    case -2:
                        if (actionKind != 4 && pinned == 0) {
                            if (actionKind == 2) {
                                setAnimation(19);
                            } else if (actionKind == 3) {
                                setAnimation(151);
                            }
                        } else {
                            setAnimation(25);
                        }
                        // Wraps within 0 to 7, e.g. facing 1 becomes 7.
                        facing = facing - 2 & 7;
                        break;
                    case -1:
                    case 0:
                    case 1:
                        if (actionKind == 2) {
                            setAnimation(11);
                        } else if (actionKind == 3) {
                            setAnimation(12);
                        } else if (actionKind == 4) {
                            setAnimation(18);
                        }
                        break;
                    case 2:
                    case 3:
                        if (actionKind != 4 && pinned == 0) {
                            if (actionKind == 2) {
                                setAnimation(20);
                            } else if (actionKind == 3) {
                                setAnimation(152);
                            }
                        } else {
                            setAnimation(26);
                        }
                        facing = facing + 2 & 7;
                        break;
                    case 4:
                        if (actionKind != 4 && pinned == 0) {
                            if (actionKind == 2 || actionKind == 3) {
                                setAnimation(22);
                            }
                        } else {
                            setAnimation(28);
                        }
                        facing = lastFacing;
                        break;
                }
            }
        }
        lastFacing = facing;
        // A seek whose index is a unit in state 1 within 1280 of the target makes that unit
        // escape.
        if (actionKind == 2 && cooldown2 >= 0 && cooldown2 < 11) {
            if (board.units[cooldown2].actionState == 1
                    && Screen.approxDistance(board.units[cooldown2].posX - counterD, board.units[cooldown2].posY - counterE) <= 1280) {
                board.units[cooldown2].escapeFromCombat();
            }
        }
    }

}
