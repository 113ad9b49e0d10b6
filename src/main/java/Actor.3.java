/**
 * Advances one on-field actor by a single update through updateAi, which stops early while frozen
 * is nonzero and otherwise first records position packets into byteBuffer and refreshes a shared
 * slot in Engine.gridSizes. The hero car and chasing actors then follow short scripted paths and
 * return, and actors in phase 0 walk toward the rally point before going on. Every other path
 * continues into a switch on actionState whose cases advance the current animation, hand off to
 * movement helpers, or launch the object held in GameObject.player through GameObject.aimAndLaunch
 * on a chosen animation frame. Static fields such as leader, focus, holder, handleList, flagList,
 * aimDelay and comboCount are shared by every instance, so one actor's update can change what the
 * next actor sees. Only the angry 29/30 branch of case 0/1 and a still-playing case 15 animation
 * reach the closing followCar call.
 */
public final class Actor extends GameObject {
    /**
     * Own team state: supplies teamIndex for the per-team arrays and counters, plus onAttack, the
     * anchor point, directionFor and the slowdownCurve entry indexed by mode.
     */
    public GameState board;
    /**
     * Other team state: its first member is the distance reference in phase 0, its directionFor(6)
     * decides whether to sprint there, and its onAttack is overwritten to match board after each
     * kick.
     */
    public GameState altBoard;
    /**
     * Index of this actor within its board, passed to board.assign and used for slowdownCurve;
     * mode 0 is the only value that takes the playerKick launch path and the board.contains test
     * in case 0/1.
     */
    public int mode;
    public int frame;
    public int health;
    public int frameDown;
    private int attackCount2;
    public int cooldown;
    public int moves;
    private int shakeBias;
    private int glowBias;
    public int aimAngle;
    public int pauses;
    public int kicks;
    /**
     * Walking speed passed to setDirectionScaled in case 10 when neither sprinting nor angry.
     */
    public int radius;
    /**
     * Walking speed in case 10 while angry, and the length of the extra push given to the player
     * object when case 13 starts a sprint.
     */
    private int aimDistance;
    /**
     * Sprinting speed in case 10 when not angry, and also the radius within which phase 0 counts
     * the rally point as reached.
     */
    public int attackRange;
    /**
     * Sprinting speed in case 10 while angry.
     */
    private int adjustedScore;
    /**
     * Base timer length: cases 5 and 6 pass it whole to setTimer, the kicking and catching states
     * pass half, and some catch endings pass an eighth.
     */
    private int armor;
    /**
     * Speed threshold for catches in case 7: only the part of the incoming speed above it can make
     * the actor lose the ball.
     */
    private int bandBase;
    public int ammo;
    public int retreatTimer;
    public boolean paused;
    public int skillFlags = 0;
    public static int baseSpeed = 780;
    public static int[] cacheLevels;
    public int frozen;
    public int defaultDir;
    /**
     * Stored gap to the player object; compared with 12800 while chasing and with the
     * previous-position distance while kicking, and overwritten when the object is pulled back.
     */
    public int distance;
    public int misses;
    public int altitude;
    public int captures;
    public int bonus;
    /**
     * Copied into GameObject.boostLevel before most shots and some kicks.
     */
    private int aggression;
    public int depth;
    public int reserve;
    public int level = 1;
    public int tier = 1;
    public int score;
    public int quota;
    private static int[][] slotPatterns = {{3}, {1, 4}, {2, 3, 5}, {1, 2, 5, 4}, {1, 2, 3, 5, 4}, {1, 2, 3, 3, 5, 4}};
    public boolean arrived;
    /**
     * Tick up to which case 10 keeps running; it moves one tick later for every tick a turning
     * animation plays.
     */
    private long cooldownUntil;
    private static int[][] pointPairs = new int[5][2];
    public int actionState;
    public int actionType;
    /**
     * Eight-way direction, treated modulo 8 by the & 7 masks; any difference from lastFacing means
     * a turn is still pending in cases 0/1 and 11.
     */
    public int facing;
    protected int lastFacing;
    private int targetX2;
    private int targetY2;
    /**
     * Mode of case 13: 3 starts a sprint and 1 waits for nextShotTime; afterwards it becomes 7 or
     * 3 for moveStep, case 14 sets 7, and case 8 derives cooldown2 from it.
     */
    private int actionParam;
    /**
     * Starts at -1; 0 makes the actor walk to the rally point on every update, case 6 sets 1 when
     * it ends without a leader, and 4 forces launch type 1 on the next state 3 kick and is then
     * reset to -1.
     */
    public int phase = -1;
    private int cursorB;
    /**
     * Turn offset added to facing when case 13 starts a sprint; reset to -1 once used.
     */
    private int goalFacing = -1;
    public boolean chasing;
    /**
     * Tick before which cases 9 and 12 keep the actor idle.
     */
    private long holdTime;
    /**
     * Tick at which the case 9 wait counts as finished.
     */
    private long deadline;
    /**
     * Case 13 with actionParam 1 waits while this lies in the future, then clears it to 0.
     */
    private long nextShotTime = 0L;
    public static boolean suspended = false;
    /**
     * counterD and counterE are the target coordinates and cooldown2 the fourth argument handed to
     * each aimAndLaunch call; case 8 fills them from targetX2, targetY2 and actionParam.
     */
    private int counterD;
    private int counterE;
    private int cooldown2;
    /**
     * Starting height from which the player object is lifted over the frames before the kick in
     * animations 13 and 47.
     */
    private int cooldown3;
    /**
     * Set true only for the span of the mode 0 state 3 launch and cleared right after it.
     */
    public static boolean playerKick = false;
    /**
     * Cleared at the start of each angry kick update and set when animation 13 in state 4 shoots.
     */
    private static boolean shotFired;
    public static int targetX3;
    public static int targetY3;
    public static int beta;
    private static int chaseTicks;
    /**
     * Catches in case 7 are resolved only while this is at least -1; below -1, catch animations
     * 103 and 104 run handleCombatTurn instead.
     */
    private static int aiMode = -1;
    private static boolean pendingLaunch;
    public static int comboCount;
    /**
     * Reset to 0 on each kick frame and by the flagList handoff; a state 3 kick takes launch type
     * 2 only when it equals 12 and canFireNow agrees.
     */
    public static int aimDelay;
    /**
     * Stays -1 until case 13 records a facing; a sprint start always overwrites it.
     */
    private static int pendingFacing;
    public int bounceCount = 0;
    public boolean sprinting;
    public boolean angry;
    /**
     * Shared roles read across actors: a non-null leader makes cases 5 and 6 end on a timer,
     * holder keeps still at its defaultDir in case 0/1, focus is the facing target after catch
     * 104, and a same-team centerHandle stops the ball-dropping test in case 7.
     */
    public static Actor leader;
    public static Actor focus;
    public static Actor holder;
    public static Actor centerHandle;
    public static int angryTicks;
    private static int commandCount2;
    public int actionCount;
    /**
     * Read right after setDirectionScaled or moveAlong, either as a velocity or as the player
     * object's offset from the actor.
     */
    public static int offsetX;
    public static int offsetY;
    /**
     * Compared with posX after a left shift by 8 in the state 3 kick, the same scaling applied to
     * the track values there.
     */
    public static int edgeDistance = Engine.trackC - Engine.trackA;
    public int aimX;
    public int aimY;
    public int idleVariant;
    public int aggroFlag;
    public boolean dispatched;
    /**
     * Actor of each team, indexed by board.teamIndex, that took the flagList handoff; levelList
     * keeps its posX at that moment.
     */
    public static Actor[] handleList = new Actor[2];
    private static int[] levelList = new int[2];
    /**
     * One-shot flag per team: the first state 2 actor of that team to see it true clears it, and
     * only a mode other than 0 then takes the handoff.
     */
    public static boolean[] flagList = new boolean[2];
    /**
     * Four 8-byte packets written in turn; packetIndex is the next one to overwrite and cycles
     * from 0 to 3.
     */
    private byte[] byteBuffer = new byte[32];
    private int packetIndex;
    /**
     * Call counter for difficulty2 2, where a packet is written on every fourth call while the
     * actor moves.
     */
    private int packetTimer;
    /**
     * needsAimSlot asks for one slot in Engine.gridSizes on the next update; aimSlot is its index,
     * 0 to 9, each slot spanning five ints.
     */
    private boolean needsAimSlot;
    public int aimSlot;

    /**
     * Reads and writes shared static fields on this class, GameObject, GameState and Engine, so
     * the order in which actors are updated changes the outcome.
     */
    public final void updateAi() {
        // A nonzero frozen skips everything, including packet and slot upkeep.
        if (frozen != 0) {
            return;
        }
        Actor self = this;
        // Each packet is 8 bytes: type, stance, sprite frame, padding, projected x and y.
        if (Engine.difficulty2 == 1) {
            // Under difficulty2 1 a packet is taken on every call while animation 15 plays.
            if (self.actionCount == 15) {
                int offset = self.packetIndex << 3;
                self.byteBuffer[offset] = 12;
                int stance;
                // Stance from facing: 4 gives 3; 2, 3 and 7 give 4; every other direction gives 2,
                // so facing 6 gives 2.
                if (self.facing == 4) {
                    stance = 3;
                } else if (self.facing != 2 && self.facing != 3 && self.facing != 7) {
                    stance = 2;
                } else {
                    stance = 4;
                }
                self.byteBuffer[offset + 1] = (byte) stance;
                self.byteBuffer[offset + 2] = (byte) Engine.sprites[12].frameFor(stance);
                self.byteBuffer[offset + 3] = 0;
                // The projected point is read back from Engine.ballX and Engine.ballY and stored
                // low byte first, so only their low 16 bits survive.
                Engine.projectHeight(self.posX, self.posY, self.posZ);
                self.byteBuffer[offset + 4] = (byte) Engine.ballX;
                self.byteBuffer[offset + 4 + 1] = (byte) (Engine.ballX >> 8);
                self.byteBuffer[offset + 6] = (byte) Engine.ballY;
                self.byteBuffer[offset + 6 + 1] = (byte) (Engine.ballY >> 8);
                // After slot 3 the next packet goes to slot 0, overwriting the oldest.
                self.packetIndex = (self.packetIndex + 1) % 4;
            }
        } else if (Engine.difficulty2 == 2 && self.packetTimer++ % 4 == 0 && (self.velX != 0 || self.velY != 0)) {
            int offset = self.packetIndex << 3;
            self.byteBuffer[offset] = 12;
            self.byteBuffer[offset + 1] = 0;
            // This mode always records stance 0.
            self.byteBuffer[offset + 2] = (byte) Engine.sprites[12].frameFor(0);
            self.byteBuffer[offset + 3] = 0;
            Engine.projectHeight(self.posX, self.posY, self.posZ);
            self.byteBuffer[offset + 4] = (byte) Engine.ballX;
            self.byteBuffer[offset + 4 + 1] = (byte) (Engine.ballX >> 8);
            self.byteBuffer[offset + 6] = (byte) Engine.ballY;
            self.byteBuffer[offset + 6 + 1] = (byte) (Engine.ballY >> 8);
            self.packetIndex = (self.packetIndex + 1) % 4;
        }

        if (self.needsAimSlot) {
            // Engine.gridSlot hands out 0 to 9 in turn and wraps, so an eleventh claimant shares
            // slot 0 with the first.
            self.aimSlot = Engine.gridSlot++;
            if (Engine.gridSlot >= 10) {
                Engine.gridSlot = 0;
            }
            int base = self.aimSlot * 5;
            int mirror = 0;
            int dir;
            // Folds facing-1 into 0..4 and marks the mirrored half with 64: facing 7 gives 6,
            // folded to 2 and stored as 66; facing 0 gives 7, stored as 65; facing 3 stores 2.
            if ((dir = self.facing - 1 & 7) > 4) {
                dir = 8 - dir;
                mirror = 64;
            }
            Engine.gridSizes[base] = dir + 0 | mirror;
            // The second int starts at 0 and the fifth at 200; the position fills the third and
            // fourth below.
            Engine.gridSizes[base + 1] = 0;
            Engine.gridSizes[base + 4] = 200;
            self.needsAimSlot = false;
        }
        // The position is refreshed only on animation 15 and 90 updates, and only while the slot's
        // second int is below 4.
        if (self.aimSlot >= 0 && (self.actionCount == 15 || self.actionCount == 90)) {
            int base = self.aimSlot * 5;
            if (Engine.gridSizes[base + 1] < 4) {
                Engine.projectHeight(self.posX, self.posY, self.posZ);
                Engine.gridSizes[base + 2] = Engine.ballX;
                Engine.gridSizes[base + 3] = Engine.ballY;
            }
        }
        // Off screen, the type byte of all four packets becomes -1 instead of 12.
        if (!self.inView) {
            for (int i = 0; i < 4; i++) {
                self.byteBuffer[i << 3] = -1;
            }
        }
        // Debug only: an angry actor of nonzero mode, with more than 100 shared angry ticks while
        // motionMode is 6 or 7, makes leader mark its target and sends event 4 for this team.
        if (Engine.debugMode && mode != 0 && angry && angryTicks > 100
                && (GameObject.motionMode == 7 || GameObject.motionMode == 6)) {
            leader.markTarget();
            GameState.sendEvent(4, board.teamIndex, 0, 0);
        }
        // The hero car only runs scripted moves and never reaches the state switch.
        if (this == GameObject.heroCar) {
            if (GameState.scene == 2 && super.animDone) {
                // In scene 2, finishing animation 80 stops the car in animation 7; finishing 7
                // swaps facing between 2 and 6 and restarts 80 at baseSpeed >> 2 = 195, so it
                // shuttles back and forth.
                if (this.actionCount == 80) {
                    setAnimation(7);
                    velY = 0;
                    velX = 0;
                    return;
                }
                if (this.actionCount == 7) {
                    if (facing == 2) {
                        facing = 6;
                    } else {
                        facing = 2;
                    }
                    setAnimation(80);
                    setDirectionScaled(baseSpeed >> 2, facing);
                    velX = offsetX;
                    velY = offsetY;
                    return;
                }
            } else if (GameState.scene == 12 && super.anim.id == 296 && super.animDone) {
                facing = 4;
                setDirectionScaled(baseSpeed >> 1, facing);
                velX = offsetX;
                velY = offsetY;
                setAnimation(1);
                GameObject.firstRacer.setAnimation(11, true);
            }
            return;
        }
        // Chasing actors only track the player object and may re-plan; escapeFromCombat runs only
        // when the facing actually changes.
        if (chasing) {
            int dir = directionOf(GameObject.player.posX - this.posX, GameObject.player.posY - posY);
            if (facing != dir) {
                facing = dir;
                lastFacing = dir;
                escapeFromCombat();
            }
            // Within 12800, a player object above height 2560 triggers animation 13; otherwise the
            // chase ends by clearing aggroFlag and setting this mode's slowdownCurve flag, as it
            // also does once animation 13 finishes.
            if (distance < 12800) {
                if (GameObject.player.posZ > 2560) {
                    setAnimation(13);
                } else {
                    aggroFlag = 0;
                    board.slowdownCurve[mode] = true;
                }
            }
            if (this.actionCount == 13 && super.animDone) {
                aggroFlag = 0;
                board.slowdownCurve[mode] = true;
            }
            // The random roll comes first, so shouldRetreat is evaluated only on some updates.
            if (Engine.randomRange(0, 1) == 0 && shouldRetreat()) {
                updateStrategy();
            }
            return;
        }
        // angryTicks is static, so it counts updates of all angry actors together; commandCount2
        // grows only for a focus actor that is not angry.
        if (angry) {
            angryTicks++;
        } else if (focus == this) {
            commandCount2 += GameObject.secondsElapsed;
        }
        // Phase 0 walks toward the rally point and still falls through into the state switch
        // below.
        if (phase == 0) {
            GameObject leadMember = altBoard.members[0];
            int gap = Engine.approxDistance(leadMember.posX - this.posX, leadMember.posY - posY);
            // A case 9 wait paired with animation 0 is treated as finished so the switch can leave
            // it.
            if (actionState == 9 && this.actionCount == 0) {
                super.animDone = true;
            }
            // Within 2048 of the other team's first member the actor sprints only if sprinting is
            // already set; farther away it also sprints when the direction to that member is not
            // far from altBoard.directionFor(6). Inside attackRange of the rally point it stops
            // and turns to defaultDir.
            if (gap < 2048) {
                board.assign(mode, 0);
                if (Engine.approxDistance(GameState.rallyX - this.posX, GameState.rallyY - posY) < attackRange) {
                    resetAction(false);
                    facing = lastFacing = defaultDir;
                } else {
                    chase(GameState.rallyX, GameState.rallyY, this.sprinting);
                }
            } else {
                board.assign(mode, 0);
                if (Engine.approxDistance(GameState.rallyX - this.posX, GameState.rallyY - posY) < attackRange) {
                    resetAction(false);
                    facing = lastFacing = defaultDir;
                } else {
                    boolean blocked = !isFarDir(directionOf(leadMember.posX - this.posX, leadMember.posY - posY),
                            altBoard.directionFor(6));
                    chase(GameState.rallyX, GameState.rallyY, blocked || this.sprinting);
                }
            }
        }
        // Each case handles one actionState; most paths return, and only two break statements
        // reach followCar at the end.
        switch (actionState) {
            case 0:
            case 1:
                // While the animation still plays and the actor is not active, only tile-range
                // animations re-check targeting and retreat, angry actors in animations 29 or 30
                // break out to followCar, and everything else waits.
                if (!super.animDone && !super.active) {
                    if (isTileRange(this.actionCount)) {
                        if (canTargetEnemy()) {
                            resetTurn();
                            return;
                        }
                        if (shouldRetreat()) {
                            updateStrategy();
                            return;
                        }
                        return;
                    }
                    if (this.actionCount != 29 && this.actionCount != 30 || !angry) {
                        return;
                    }
                    break;
                }
                // From here the animation is done or the actor is active: type 7 re-plans, a clear
                // path leads to engaging or chasing, a pending turn is resolved, and otherwise
                // actionType picks the next step.
                if (actionType == 7) {
                    planMove(false);
                    return;
                }
                if (isPathClear()) {
                    // Engages when mode 0 stands inside its board, when the reverse of facing is
                    // not far from leader.facing, or on any roll but 0; only a failed test on all
                    // three leads to chaseTarget.
                    if (mode == 0 && board.contains(this.posX, posY) || !isFarDir(facing + 4 & 7, leader.facing)
                            || Engine.randomRange(0, 5) >= 1) {
                        engageTarget();
                        return;
                    }
                    chaseTarget();
                    return;
                }
                // A turn is pending: targeting and retreat take priority, the holder stays put
                // once at defaultDir, and action types 2 to 4 simply accept the new facing instead
                // of stepping.
                if ((lastFacing & 7) != (facing & 7)) {
                    if (canTargetEnemy()) {
                        resetTurn();
                        return;
                    }
                    if (shouldRetreat()) {
                        updateStrategy();
                        return;
                    }
                    if (holder == this && facing == defaultDir) {
                        return;
                    }
                    if (actionType != 2 && actionType != 3 && actionType != 4) {
                        applyStep();
                        return;
                    }
                    lastFacing = facing;
                    return;
                }
                // No turn pending: start the action named by actionType; types absent here, such
                // as 9, 10 and 12, do nothing.
                switch (actionType) {
                    case 0:
                        escapeFromCombat();
                        break;
                    case 1:
                        moveStep();
                        break;
                    case 2:
                        beginAction(2, false);
                        break;
                    case 3:
                        beginAction(3, false);
                        break;
                    case 4:
                        beginAction(4, false);
                        break;
                    case 5:
                        engageTarget();
                        break;
                    case 6:
                        chaseTarget();
                        break;
                    case 8:
                        initSpawn();
                        break;
                    case 11:
                        startAnimation();
                        break;
                    case 13:
                        startTurn();
                        break;
                    default:
                        break;
                }
                // After the action starts, targeting still takes priority over retreat.
                if (canTargetEnemy()) {
                    resetTurn();
                    return;
                }
                if (shouldRetreat()) {
                    updateStrategy();
                    return;
                }
                return;
            case 2:
            case 3:
            case 4: {
                // When a kicking animation ends, 47, 36 and 50 go idle; otherwise an actor past y
                // ±86016 escapes and walks back to that line, state 3 waits half of armor, and the
                // rest escape.
                if (super.animDone) {
                    if (this.actionCount != 47 && this.actionCount != 36 && this.actionCount != 50) {
                        if (posY > 86016) {
                            escapeFromCombat();
                            chase(this.posX, 86016, false);
                            return;
                        }
                        if (posY < -86016) {
                            escapeFromCombat();
                            chase(this.posX, -86016, false);
                            return;
                        }
                        if (actionState == 3) {
                            setTimer(armor >> 1);
                            return;
                        }
                        escapeFromCombat();
                        return;
                    }
                    startIdle();
                    return;
                }
                // Angry actors run the full kick: choose kickFrame from the animation, keep the
                // player object attached before that frame, and launch on it.
                if (angry) {
                    Actor actor = this;
                    shotFired = false;
                    // Animation frame on which the ball leaves the foot.
                    int kickFrame = 1;
                    // Animations 12, 13 and 15 kick on frame 2, 46 on frame 3, 109 on frame 5, and
                    // any animation not listed keeps frame 1.
                    switch (actor.actionCount) {
                        case 11:
                            if (handleList[actor.board.teamIndex] != null && handleList[actor.board.teamIndex] != actor) {
                                kickFrame = 1;
                                break;
                            }
                            kickFrame = 1;
                            break;
                        case 12:
                            kickFrame = 2;
                            break;
                        case 13:
                            kickFrame = 2;
                            break;
                        case 15:
                            kickFrame = 2;
                            break;
                        case 18:
                            if (actor.cooldown2 > 0) {
                                kickFrame = 1;
                                break;
                            }
                            kickFrame = 1;
                            break;
                        case 19:
                        case 20:
                            kickFrame = 2;
                            break;
                        case 21:
                        case 22:
                            kickFrame = 2;
                            break;
                        case 25:
                        case 26:
                            kickFrame = 1;
                            break;
                        case 28:
                            kickFrame = 2;
                            break;
                        case 46:
                            kickFrame = 3;
                            break;
                        case 47:
                            kickFrame = 2;
                            break;
                        case 50:
                            kickFrame = 2;
                            break;
                        case 109:
                            kickFrame = 5;
                            break;
                        case 110:
                            kickFrame = 3;
                            break;
                        case 111:
                        case 112:
                            kickFrame = 3;
                            break;
                        case 124:
                            kickFrame = 3;
                            break;
                        case 151:
                        case 152:
                            kickFrame = 3;
                            break;
                        default:
                            break;
                    }
                    // Distance from the actor to the player object's previous position; when it is
                    // nearer than the stored distance, the object is held in place for this
                    // update.
                    int reach = Engine.approxDistance(GameObject.player.prevPosX - actor.posX,
                            GameObject.player.prevPosY - actor.posY);
                    // For animations 25 and 26 in state 4, the frame just before the kick only
                    // stops the player object.
                    if (actor.actionState == 4 && (actor.actionCount == 26 || actor.actionCount == 25)
                            && actor.animFrame == kickFrame - 1) {
                        GameObject.player.velY = 0;
                        GameObject.player.velX = 0;
                    } else if (actor.distance > reach) {
                        GameObject.motionMode = 7;
                        GameObject.player.velY = 0;
                        GameObject.player.velX = 0;
                        // State 4 while the board is not attacking slides the actor 2048 sideways
                        // or back by animation: 19, 21, 25 and 111 turn +2, so facing 1 becomes 3;
                        // 20, 22, 26 and 112 turn -2; 27 and 28 reverse; others keep facing. The
                        // object then rides at the actor plus offset unless a cutscene is running.
                        if (actor.actionState == 4 && !actor.board.onAttack) {
                            int dir = actor.facing;
                            if (actor.actionCount != 19 && actor.actionCount != 21 && actor.actionCount != 25
                                    && actor.actionCount != 111) {
                                if (actor.actionCount != 20 && actor.actionCount != 22 && actor.actionCount != 26
                                        && actor.actionCount != 112) {
                                    if (actor.actionCount == 27 || actor.actionCount == 28) {
                                        dir = actor.facing - 4 & 7;
                                    }
                                } else {
                                    dir = actor.facing - 2 & 7;
                                }
                            } else {
                                dir = actor.facing + 2 & 7;
                            }
                            moveAlong(2048, dir);
                            if (GameState.cutscene == 0) {
                                GameObject.player.posX = actor.posX + offsetX;
                                GameObject.player.posY = actor.posY + offsetY;
                            }
                        } else {
                            GameObject.player.posX = GameObject.player.prevPosX;
                            GameObject.player.posY = GameObject.player.prevPosY;
                            actor.distance = reach;
                            actor.defaultDir = directionOf(GameObject.player.prevPosX - actor.posX,
                                    GameObject.player.prevPosY - actor.posY);
                        }
                    }
                    // Animation 13 lifts to 20480 and 47 to 17920; before kickFrame, posZ moves
                    // from cooldown3 toward that height. With kickFrame 2, cooldown3 5120 and
                    // height 20480, frame 0 gives 20480 - 15360 × 2 / 3 = 10240 and frame 1 gives
                    // 15360.
                    if (actor.actionCount == 13 || actor.actionCount == 47) {
                        int height = actor.actionCount == 13 ? 20480 : 17920;
                        if (actor.animFrame < kickFrame) {
                            GameObject.player.posZ = height
                                    + (actor.cooldown3 - height) * (kickFrame + 1 - actor.animFrame - 1) / (kickFrame + 1);
                            // Before the kick the actor steps forward 1280 with the object only
                            // when closer than 1280; from kickFrame on it always does, and the
                            // object sits at full height.
                            if (actor.distance < 1280) {
                                moveAlong(1280, actor.facing);
                                GameObject.player.posX = actor.posX + offsetX;
                                GameObject.player.posY = actor.posY + offsetY;
                            }
                        } else {
                            moveAlong(1280, actor.facing);
                            GameObject.player.posZ = height;
                            GameObject.player.posX = actor.posX + offsetX;
                            GameObject.player.posY = actor.posY + offsetY;
                        }
                    }
                    MenuItem sequence = new MenuItem(actor.anim.data, 0, 0);
                    sequence.setSequence(actor.heading, -1);
                    sequence.setFrame(actor.animFrame);
                    // The launch runs only on the exact kickFrame; other frames skip this block.
                    if (actor.animFrame == kickFrame) {
                        aimDelay = 0;
                        // A cutscene running past scene 4 ends here: difficulty 5 pans to a point
                        // chosen by home.flipped, other difficulties reset the camera.
                        if (GameState.cutscene != 0 && GameState.scene > 4) {
                            GameState.cutscene = 0;
                            GameState.cutsceneActive = false;
                            if (Engine.difficulty == 5) {
                                if (GameState.home.flipped) {
                                    Engine.panToPoint(false, Engine.cellH, Engine.cellI, 18, -1);
                                } else {
                                    Engine.panToPoint(false, Engine.cellJ, Engine.cellK, 18, -1);
                                }
                            } else {
                                Engine.resetCamera(true);
                            }
                        }
                        // When paused and this actor is the carrier, the pause lifts, y is kept
                        // within ±86015, the object rises to 20480, and only state 3 launches it
                        // with type 0, counted under cell 11.
                        if (GameObject.isPaused && GameState.carrier == actor) {
                            actor.markTarget();
                            GameObject.isPaused = false;
                            GameObject.player.posY = Engine.clampValue(GameObject.player.posY, -86015, 86015);
                            GameObject.player.posZ = 20480;
                            if (actor.actionState == 3) {
                                GameObject.aimAndLaunch(0, actor.counterD, actor.counterE, 0, -1, -1);
                                Engine.incrementCellCount(actor.board.teamIndex, 11);
                                actor.attackCount2++;
                            }
                        } else if (actor.actionCount == 13) {
                            actor.velY = 0;
                            actor.velX = 0;
                            actor.markTarget();
                            if (actor.actionState != 2 && actor.actionState != 3) {
                                if (actor.actionState == 4) {
                                    shotFired = true;
                                    GameObject.boostLevel = actor.aggression;
                                    GameObject.aimAndLaunch(2, actor.counterD, actor.counterE, actor.cooldown2, -1, -1);
                                    Engine.incrementCellCount(actor.board.teamIndex, 0);
                                    // When the absolute values of counterD and posX are equal only
                                    // cell 1 is added; otherwise shakeBias grows, sound 22 plays,
                                    // and a goal position adds glowBias and cell 1.
                                    if (Math.abs(actor.counterD) - Math.abs(actor.posX) == 0) {
                                        Engine.incrementCellCount(actor.board.teamIndex, 1);
                                    } else {
                                        actor.shakeBias++;
                                        Engine.playSound(22);
                                        if (actor.isAtGoal()) {
                                            actor.glowBias++;
                                            Engine.incrementCellCount(actor.board.teamIndex, 1);
                                        }
                                    }
                                }
                            } else {
                                GameObject.aimAndLaunch(0, actor.counterD, actor.counterE, 0, -1, -1);
                                Engine.incrementCellCount(actor.board.teamIndex, 11);
                                actor.attackCount2++;
                                Engine.playSound(21);
                            }
                        } else {
                            // Other animations launch by state: 2 passes with type 0 and boost 40
                            // when skill bit 8 is set, 3 kicks, and 4 shoots.
                            actor.markTarget();
                            if (actor.actionState == 2) {
                                if ((actor.skillFlags & 8) != 0) {
                                    GameObject.boostLevel = 40;
                                }
                                GameObject.aimAndLaunch(0, actor.counterD, actor.counterE, 0, -1, -1);
                                Engine.incrementCellCount(actor.board.teamIndex, 11);
                                actor.attackCount2++;
                                Engine.playSound(21);
                            } else if (actor.actionState == 3) {
                                // autoPan turns on only when the actor, mirrored by board.flipped,
                                // lies below -trackC << 8 in x and outside the trackD..trackE band
                                // in y, both scaled by 256.
                                Engine.autoPan = false;
                                if ((actor.board.flipped ? -actor.posX : actor.posX) < -Engine.trackC << 8
                                        && (actor.posY < Engine.trackD << 8 || actor.posY > Engine.trackE << 8)) {
                                    Engine.autoPan = true;
                                }
                                // Kick type for state 3: mode 0 uses 10 for animation 110 and 1
                                // otherwise; phase 4 forces 1 once; an actor short of edgeDistance
                                // on its side, with aim outside zone 1, shoots type 2 at boost 2
                                // when aimDelay is 12 and canFireNow allows, else type 10 at its
                                // aggression; all remaining cases use 1.
                                if (actor.mode == 0) {
                                    playerKick = true;
                                    if (actor.actionCount == 110) {
                                        GameObject.aimAndLaunch(10, actor.counterD, actor.counterE, actor.cooldown2, -1, -1);
                                    } else {
                                        playerKick = true;
                                        GameObject.aimAndLaunch(1, actor.counterD, actor.counterE, actor.cooldown2, -1, -1);
                                    }
                                    playerKick = false;
                                } else if (actor.phase == 4) {
                                    actor.phase = -1;
                                    GameObject.aimAndLaunch(1, actor.counterD, actor.counterE, actor.cooldown2, -1, -1);
                                } else if ((!actor.board.flipped ? actor.posX < edgeDistance << 8 : actor.posX > -edgeDistance << 8)
                                        && GameState.zoneAt(actor.aimX, actor.aimY) != 1) {
                                    if (aimDelay == 12 && actor.canFireNow()) {
                                        GameObject.boostLevel = 2;
                                        GameObject.aimAndLaunch(2, actor.counterD, actor.counterE, actor.cooldown2, -1, -1);
                                    } else {
                                        GameObject.boostLevel = actor.aggression;
                                        GameObject.aimAndLaunch(10, actor.counterD, actor.counterE, actor.cooldown2, -1, -1);
                                    }
                                } else {
                                    GameObject.aimAndLaunch(1, actor.counterD, actor.counterE, actor.cooldown2, -1, -1);
                                }
                                Engine.incrementCellCount(actor.board.teamIndex, 11);
                                actor.attackCount2++;
                                // Animations 110, 124 and 46 kick without sound 21.
                                if (actor.actionCount != 110 && actor.actionCount != 124 && actor.actionCount != 46) {
                                    Engine.playSound(21);
                                }
                            } else if (actor.actionState == 4) {
                                // State 4 shot: skill bit 4 on a winning roll picks type 9, or
                                // type 2 with the extra 150, 0 when bit 2 also holds, cooldown2 is
                                // positive and a second roll hits; without bit 4 firing, bit 2
                                // alone can still give the 150, 0 variant on a winning roll.
                                actor.registerAction(1);
                                GameObject.boostLevel = actor.aggression;
                                if ((actor.skillFlags & 4) != 0 && Engine.randomRange(0, 1) == 0) {
                                    if ((actor.skillFlags & 2) != 0 && actor.cooldown2 > 0 && Engine.randomRange(0, 2) == 0) {
                                        GameObject.aimAndLaunch(2, actor.counterD, actor.counterE, actor.cooldown2, 150, 0);
                                    } else {
                                        GameObject.aimAndLaunch(9, actor.counterD, actor.counterE, actor.cooldown2, -1, -1);
                                    }
                                } else if ((actor.skillFlags & 2) != 0 && actor.cooldown2 > 0 && Engine.randomRange(0, 1) == 0) {
                                    GameObject.aimAndLaunch(2, actor.counterD, actor.counterE, actor.cooldown2, 150, 0);
                                } else {
                                    GameObject.aimAndLaunch(2, actor.counterD, actor.counterE, actor.cooldown2, -1, -1);
                                }
                                Engine.projectHeight(GameObject.player.posX, GameObject.player.posY, GameObject.player.posZ);
                                Engine.incrementCellCount(actor.board.teamIndex, 0);
                                actor.shakeBias++;
                                Engine.playSound(22);
                                if (actor.isAtGoal()) {
                                    actor.glowBias++;
                                    Engine.incrementCellCount(actor.board.teamIndex, 1);
                                }
                            }
                        }
                        // onAttack holds only when the launch left motionMode at 10 or 1 and, for
                        // mode 0, only when rankOf the object's targetX is above -4; both boards
                        // then share the value.
                        actor.board.onAttack = (GameObject.motionMode == 10 || GameObject.motionMode == 1)
                                && (actor.mode != 0 || actor.board.rankOf(GameObject.player.targetX) > -4);
                        actor.altBoard.onAttack = actor.board.onAttack;
                        GameState.lastTeam = actor.board.teamIndex;
                    }
                    return;
                }
                // Non-angry actors: animations other than 15, 36 and 50 only handle the state 2
                // handoff and the far-from-anchor stop.
                if (this.actionCount != 15 && this.actionCount != 36 && this.actionCount != 50) {
                    if (actionState == 2) {
                        // The team's flag is consumed by this actor even when mode is 0; only
                        // another mode takes the handoff, switching to a move (state 1, type 1)
                        // that starts on the next update because animDone is forced, facing
                        // board.directionFor(2), with comboCount 5.
                        if (flagList[board.teamIndex]) {
                            flagList[board.teamIndex] = false;
                            if (mode != 0) {
                                Actor actor = this;
                                handleList[actor.board.teamIndex] = actor;
                                levelList[actor.board.teamIndex] = actor.posX;
                                actor.dispatched = true;
                                actor.actionType = 1;
                                actor.actionState = 1;
                                actor.animDone = true;
                                actor.lastFacing = actor.board.directionFor(2);
                                actor.facing = actor.board.directionFor(2);
                                comboCount = 5;
                                aimDelay = 0;
                                return;
                            }
                            return;
                        }
                        // Animation 13 more than 1280 from the board's anchor halts in place.
                        if (this.actionCount == 13
                                && Engine.approxDistance(this.posX - board.anchorX, posY - board.anchorY) > 1280) {
                            velY = 0;
                            velX = 0;
                            return;
                        }
                    }
                    return;
                }
                // Animations 15, 36 and 50 slow down from frame 2 on; once fully stopped nothing
                // else happens in this update.
                int currentFrame = this.animFrame;
                if (currentFrame >= 2) {
                    decelerate();
                }
                if (velX == 0 && velY == 0) {
                    return;
                }
                Actor actor = this;
                // The release below requires either motionMode 0 with this team's focus while this
                // actor plays animation 15 in state 4, or a non-focus actor with no leader while
                // its board attacks.
                if (GameObject.motionMode == 0 && focus.board.teamIndex == actor.board.teamIndex
                        && actor.actionState == 4 && actor.actionCount == 15
                        || focus != actor && leader == null && actor.board.onAttack) {
                    MenuItem sequence = new MenuItem(actor.anim.data, 0, 0);
                    sequence.setSequence(actor.heading, -1);
                    sequence.setFrame(actor.animFrame);
                    int frames;
                    if ((frames = sequence.frameCount()) > 1 && actor.animFrame == 1 && 0 == frames - 1) {
                        if (actor.distance < 5120) {
                            actor.clearRoute();
                            actor.markTarget();
                            int height = actor.actionCount == 15 ? 5120 : 10752;
                            if (GameObject.motionMode == 0) {
                                height = 256;
                            }
                            moveAlong(3072, actor.facing);
                            GameObject.player.posX = actor.posX + offsetX;
                            GameObject.player.posY = actor.posY + offsetY;
                            GameObject.player.posZ = height;
                            if (actor.actionState == 2) {
                                GameObject.boostLevel = 40;
                                GameObject.aimAndLaunch(0, actor.counterD, actor.counterE, 0, -1, -1);
                                Engine.incrementCellCount(actor.board.teamIndex, 11);
                                actor.attackCount2++;
                                if (!Engine.debugMode) {
                                    Engine.playSound(21);
                                }
                            } else if (actor.actionState == 3) {
                                GameObject.aimAndLaunch(1, actor.counterD, actor.counterE, actor.cooldown2, -1, -1);
                                Engine.incrementCellCount(actor.board.teamIndex, 11);
                                actor.attackCount2++;
                                if (!Engine.debugMode) {
                                    Engine.playSound(21);
                                }
                            } else if (actor.actionState == 4) {
                                GameObject.boostLevel = actor.aggression;
                                GameObject.aimAndLaunch(2, actor.counterD, actor.counterE, actor.cooldown2, -1, -1);
                                Engine.incrementCellCount(actor.board.teamIndex, 0);
                                actor.shakeBias++;
                                Engine.playSound(22);
                                if (actor.isAtGoal()) {
                                    Engine.incrementCellCount(actor.board.teamIndex, 1);
                                    actor.glowBias++;
                                }
                            }
                            actor.board.onAttack = false;
                        }
                        return;
                    }
                }
                return;
            }
            case 5:
                // Case 5 ends on a timer of full armor while a leader exists and escapes
                // otherwise; during frames 0 to 3 it runs handleCombatTurn.
                if (super.animDone) {
                    if (leader != null) {
                        setTimer(armor);
                        return;
                    }
                    escapeFromCombat();
                    return;
                }
                if (this.animFrame < 4) {
                    handleCombatTurn();
                    return;
                }
                return;
            case 6:
                // Case 6 mirrors case 5 with fireAtTarget on frames 0 to 2, and sets phase 1
                // before escaping.
                if (super.animDone) {
                    if (leader != null) {
                        setTimer(armor);
                        return;
                    }
                    phase = 1;
                    escapeFromCombat();
                    return;
                }
                if (this.animFrame < 3) {
                    fireAtTarget();
                    return;
                }
                return;
            case 7: {
                Actor actor = this;
                // Catch state: active is forced on every update, and animations 100 to 106, 113 to
                // 116 and 122 to 123 are catch attempts.
                super.active = true;
                if (actor.actionCount >= 100 && actor.actionCount <= 106 || actor.actionCount >= 113 && actor.actionCount <= 116
                        || actor.actionCount >= 122 && actor.actionCount <= 123) {
                    // A catch is resolved only with no leader, aiMode at least -1 and a clear line
                    // of fire.
                    if (leader == null && aiMode >= -1 && actor.checkLineOfFire()) {
                        int speed = Engine.approxDistance(GameObject.player.velX, GameObject.player.velY);
                        boolean keepBall = true;
                        boolean catchAnim = actor.actionCount >= 100 && actor.actionCount <= 106
                                || actor.actionCount >= 113 && actor.actionCount <= 116
                                || actor.actionCount >= 122 && actor.actionCount <= 123;
                        // farSide and nearSide split the screen by the player object's viewX
                        // against half of each panel offset, swapped when the board is flipped;
                        // each catch animation loses the ball when used on its wrong side.
                        boolean farSide = GameObject.player.viewX >> 8 > Engine.panelOffsetB >> 1 && !actor.board.flipped
                                || GameObject.player.viewX >> 8 < Engine.panelOffsetA >> 1 && actor.board.flipped;
                        boolean nearSide = GameObject.player.viewX >> 8 > Engine.panelOffsetB >> 1 && actor.board.flipped
                                || GameObject.player.viewX >> 8 < Engine.panelOffsetA >> 1 && !actor.board.flipped;
                        boolean wrongSide = nearSide
                                && (actor.actionCount == 101 || actor.actionCount == 104 || actor.actionCount == 106 || actor.actionCount == 113)
                                || farSide
                                && (actor.actionCount == 100 || actor.actionCount == 103 || actor.actionCount == 105 || actor.actionCount == 114);
                        int excess;
                        // The ball can be lost only when no same-team centerHandle exists and the
                        // incoming speed exceeds bandBase.
                        if ((centerHandle == null || centerHandle.board.teamIndex != actor.board.teamIndex)
                                && (catchAnim || actor.shouldRetreat()) && (excess = speed - actor.bandBase) > 0) {
                            if (wrongSide) {
                                keepBall = false;
                            } else {
                                // Power is the excess in steps of 512: excess 1100 gives 2, and
                                // the ball drops if the roll is below 4; excess 1600 gives 3,
                                // which drops it outright and is capped to 2. Animations 102, 115
                                // and 116 always hold, 122 and 123 always drop, and a nonzero
                                // difficulty2 narrows the roll range from 4 to 3.
                                int power;
                                if ((power = excess / 512) > 2) {
                                    keepBall = false;
                                }
                                if (power > 2) {
                                    power = 2;
                                }
                                if (actor.actionCount != 102 && actor.actionCount != 115 && actor.actionCount != 116) {
                                    if (actor.actionCount != 122 && actor.actionCount != 123) {
                                        int range = 4;
                                        if (Engine.difficulty2 != 0) {
                                            range = 3;
                                        }
                                        if (Engine.randomRange(0, range) < power + 2) {
                                            keepBall = false;
                                        }
                                    } else {
                                        keepBall = false;
                                    }
                                } else {
                                    keepBall = true;
                                }
                            }
                        }
                        // Holding snaps the object to the actor and copies its ground velocity;
                        // the height becomes 10240 for 100 and 101, stays unchanged for 105 and
                        // 106, and follows the actor otherwise.
                        if (keepBall) {
                            GameObject.player.posX = actor.posX;
                            GameObject.player.posY = actor.posY;
                            if (actor.actionCount != 100 && actor.actionCount != 101) {
                                if (actor.actionCount != 105 && actor.actionCount != 106) {
                                    GameObject.player.posZ = actor.posZ;
                                }
                            } else {
                                GameObject.player.posZ = 10240;
                            }
                            GameObject.player.velX = actor.velX;
                            GameObject.player.velY = actor.velY;
                            GameObject.player.velZ = 0;
                            actor.clearRoute();
                            actor.moves++;
                        } else {
                            GameObject.driveAi(actor);
                            actor.clearRoute();
                            actor.markTarget();
                            actor.moves++;
                        }
                    } else if (aiMode < -1 && (actor.actionCount == 103 || actor.actionCount == 104) && actor.animFrame < 4) {
                        actor.handleCombatTurn();
                    }
                    // Counts every update spent in a catch animation, whether or not it was
                    // resolved.
                    chaseTicks++;
                }
                if (actor.angry) {
                    GameObject.placePlayer(GameObject.player.posX, GameObject.player.posY);
                    GameObject.useAltArt = true;
                }
                // Catch motion stops on frame 4 for 103 and 104, frame 5 for 100 and 101, and
                // frame 6 for 113 and 114.
                if ((actor.actionCount == 103 || actor.actionCount == 104) && actor.animFrame == 4
                        || (actor.actionCount == 101 || actor.actionCount == 100) && actor.animFrame == 5
                        || (actor.actionCount == 113 || actor.actionCount == 114) && actor.animFrame == 6) {
                    actor.velY = 0;
                    actor.velX = 0;
                }
                if (actor.animDone) {
                    // After a catch the actor stands and turns; 103 rounds facing to an odd
                    // direction ahead of it, so facing 4 gives (3 / 2 × 2 + 3) & 7 = 5 and facing
                    // 1 gives 3.
                    if (actor.actionCount == 100 || actor.actionCount == 101 || actor.actionCount == 105 || actor.actionCount == 106
                            || actor.actionCount >= 102 && actor.actionCount <= 104 || actor.actionCount == 114
                            || actor.actionCount == 113) {
                        actor.velX = 0;
                        actor.velY = 0;
                        int dir;
                        if (actor.actionCount == 103) {
                            dir = ((actor.facing - 1 & 7) / 2 << 1) + 3 & 7;
                            actor.facing = dir;
                            actor.lastFacing = dir;
                        } else if (actor.actionCount == 104) {
                            // 104 first faces focus, turning 6 into 7 on an unflipped board, then
                            // rounds with +7, so facing 4 becomes 1.
                            GameObject target = focus;
                            actor.facing = directionOf(target.posX - actor.posX, target.posY - actor.posY);
                            if (actor.facing == 6 && !actor.board.flipped) {
                                actor.facing++;
                            }
                            dir = ((actor.facing - 1 & 7) / 2 << 1) + 7 & 7;
                            actor.facing = dir;
                            actor.lastFacing = dir;
                        } else if (actor.actionCount == 100 || actor.actionCount == 105 || actor.actionCount == 114) {
                            // These face 0 when x is positive and 2 otherwise; the next group does
                            // the opposite.
                            actor.lastFacing = actor.facing = actor.posX > 0 ? 0 : 2;
                        } else if (actor.actionCount == 101 || actor.actionCount == 106 || actor.actionCount == 113) {
                            dir = actor.posX > 0 ? 2 : 0;
                            actor.facing = dir;
                            actor.lastFacing = dir;
                        }
                        // Animation 102 chains into 107; the rest respawn when angry or escape.
                        if (actor.actionCount != 102) {
                            if (actor.angry) {
                                actor.initSpawn();
                                return;
                            }
                            actor.escapeFromCombat();
                            return;
                        }
                        actor.setAnimation(107);
                        return;
                    }
                    // 115 and 116 also face by x, then respawn when angry or wait an eighth of
                    // armor.
                    if (actor.actionCount == 115 || actor.actionCount == 116) {
                        actor.lastFacing = actor.facing = actor.posX > 0 ? 0 : 2;
                        if (actor.angry) {
                            actor.initSpawn();
                            return;
                        }
                        actor.setTimer(actor.armor >> 3);
                        return;
                    }
                    // 122 waits an eighth of armor and 123 escapes, unless angry.
                    if (actor.actionCount == 122 || actor.actionCount == 123) {
                        if (actor.angry) {
                            actor.initSpawn();
                            return;
                        }
                        if (actor.actionCount != 122) {
                            actor.escapeFromCombat();
                            return;
                        }
                        actor.setTimer(actor.armor >> 3);
                        return;
                    }
                    if (actor.actionCount == 107) {
                        if (actor.angry) {
                            actor.initSpawn();
                            return;
                        }
                        actor.escapeFromCombat();
                        return;
                    }
                    // Any other finished animation in this state waits half of armor.
                    actor.setTimer(actor.armor >> 1);
                }
                return;
            }
            case 8: {
                // Case 8 runs on every update: non-angry actors reset, and the marker moves to the
                // primary team's member beta when findTarget succeeds in one of the directions 1,
                // 5, 7 or 3; its projected point is cached in markerX and markerY.
                if (!angry) {
                    resetAction(false);
                }
                int[] directions = {1, 5, 7, 3};
                int dir = directions[Runner.random(0, 4)];
                if (GameState.marker != null) {
                    if (dir != -1 && GameState.marker.findTarget(dir, 4)) {
                        GameState.marker = GameState.primary.members[beta];
                    }
                    GameState.markerX = GameState.marker.posX;
                    GameState.markerY = GameState.marker.posY;
                    Engine.projectHeight(GameState.markerX, GameState.markerY, 0);
                    GameState.markerX = Engine.ballX;
                    GameState.markerY = Engine.ballY;
                }
                // Angry actors past 100 shared angry ticks dash toward targetX3 and targetY3 after
                // findTarget along facing.
                if (angry && angryTicks > 100) {
                    findTarget(facing, 3);
                    dash(targetX3, targetY3, 5120);
                }
                if (super.animDone) {
                    // When the animation ends, type 3 sets up a kick at targetX2, targetY2 + 256
                    // with actionParam - 256, facing the board's side: under 76800 away it becomes
                    // a state 2 pass and sets the object's height to 1, otherwise a state 3 kick.
                    // Under 102400 it plays 110 or 124 at random, farther 109; a gap of 90000
                    // gives state 3 with 110 or 124.
                    if (this.actionCount != 104 && this.actionCount != 103) {
                        if (actionType == 3) {
                            this.counterD = targetX2;
                            counterE = targetY2 + 256;
                            cooldown2 = actionParam - 256;
                            Actor actor = this;
                            facing = actor.board.flipped ? 2 : 6;
                            actor.lastFacing = actor.facing;
                            int gap = Engine.approxDistance(actor.targetX2 - actor.posX, actor.targetY2 - actor.posY);
                            int roll = Engine.randomRange(1, 10);
                            if (gap < 76800) {
                                actor.actionState = 2;
                                actor.actionType = 2;
                                GameObject.player.posZ = 1;
                            } else {
                                actor.actionState = 3;
                                actor.actionType = 3;
                            }
                            if (gap < 102400) {
                                actor.setAnimation(roll > 5 ? 124 : 110);
                                return;
                            }
                            actor.setAnimation(109);
                            return;
                        }
                        return;
                    }
                    // Animations 103 and 104 instead clear pendingLaunch and respawn.
                    GameObject.useAltArt = true;
                    pendingLaunch = false;
                    initSpawn();
                    return;
                }
                return;
            }
            case 9:
                // Case 9 is a timed wait: finished once deadline is reached, and until then the
                // actor slows down.
                super.animDone = deadline <= Runner.ticks;
                if (super.animDone) {
                    velY = 0;
                    velX = 0;
                    // Animation 17 goes idle only within 7 ticks after the deadline; later updates
                    // do nothing.
                    if (this.actionCount == 17) {
                        if (Runner.ticks < deadline + 7L) {
                            startIdle();
                            return;
                        }
                        return;
                    }
                    // After holdTime, type 5 engages when the path is clear and every other path
                    // escapes; before it the actor replays animation 0.
                    if (holdTime <= Runner.ticks) {
                        if (actionType == 5) {
                            if (isPathClear()) {
                                engageTarget();
                                return;
                            }
                            escapeFromCombat();
                            return;
                        }
                        if (actionType != 1) {
                            escapeFromCombat();
                            return;
                        }
                        escapeFromCombat();
                        return;
                    }
                    setAnimation(0);
                    return;
                }
                decelerate();
                return;
            case 10:
                // Animations 2 to 9 here are turns: targeting or retreat is checked on every
                // update, and each update of the turn moves cooldownUntil one tick later, so the
                // run window after it ends that many ticks later. At its end animation 1 starts.
                if (this.actionCount >= 2 && this.actionCount <= 9) {
                    if (canTargetEnemy()) {
                        resetTurn();
                    } else if (shouldRetreat()) {
                        updateStrategy();
                    }
                    if (!super.animDone) {
                        cooldownUntil += 1L;
                        return;
                    }
                    setAnimation(1);
                    return;
                }
                // Until cooldownUntil the actor runs at a speed picked by sprinting and angry,
                // with animation 32 or 1; angry actors then select when bounceCount is nonzero or
                // are passed to followCar. Afterwards state 1 resumes.
                if (Runner.ticks <= cooldownUntil) {
                    Actor actor = this;
                    int speed;
                    if (this.sprinting) {
                        speed = actor.angry ? actor.adjustedScore : actor.attackRange;
                        actor.setAnimation(32);
                    } else {
                        speed = actor.angry ? actor.aimDistance : actor.radius;
                        actor.setAnimation(1);
                    }
                    setDirectionScaled(speed, actor.facing);
                    actor.velX = offsetX;
                    actor.velY = offsetY;
                    if (actor.angry) {
                        if (actor.bounceCount != 0) {
                            actor.select();
                            return;
                        }
                        GameObject.followCar(actor);
                    }
                    return;
                }
                actionState = 1;
                return;
            case 11:
                // Active: a finished animation resolves a pending turn or starts action type 0, 1
                // or 11; while it plays, approachTarget steers.
                if (super.active) {
                    if (super.animDone) {
                        if (facing != lastFacing) {
                            applyStep();
                            return;
                        }
                        switch (actionType) {
                            case 0:
                                escapeFromCombat();
                                return;
                            case 1:
                                moveStep();
                                return;
                            case 11:
                                startAnimation();
                                break;
                            default:
                                break;
                        }
                        return;
                    }
                    approachTarget();
                    return;
                }
                // Not active: slow down; animation 36 goes idle, 48 lifts the pause and places the
                // object beside the actor, 55, 35 and 54 stay put, and others escape.
                decelerate();
                if (super.animDone) {
                    if (this.actionCount == 36) {
                        startIdle();
                        return;
                    }
                    if (this.actionCount == 48) {
                        // Offset for 48 by heading: 270 and 271 give 0, 272 gives -2560, anything
                        // else 2560, applied to both x and y.
                        int shift = 2560;
                        if (heading != 270 && heading != 271) {
                            if (heading == 272) {
                                shift = -2560;
                            }
                        } else {
                            shift = 0;
                        }
                        GameObject.isPaused = false;
                        GameObject.player.posX = this.posX + shift;
                        GameObject.player.posY = posY + shift;
                        escapeFromCombat();
                        return;
                    }
                    if (this.actionCount != 55 && this.actionCount != 35 && this.actionCount != 54) {
                        escapeFromCombat();
                        return;
                    }
                    return;
                }
                approachTarget();
                return;
            case 12:
                // Case 12 waits for both the animation and holdTime; idleVariant 20 then plays
                // animation 33 instead of escaping.
                if (super.animDone && holdTime <= Runner.ticks) {
                    if (idleVariant != 20) {
                        escapeFromCombat();
                        return;
                    }
                    setAnimation(33);
                    return;
                }
                return;
            case 13:
                if (!super.animDone && !super.active) {
                    return;
                }
                // Case 13 proceeds only while the player object lies within x ±135168 and y
                // ±86016; outside it the actor resets to state 0 and escapes. Type 13 starts a
                // turn first.
                if (GameObject.player.posX <= 135168 && GameObject.player.posX >= -135168
                        && GameObject.player.posY <= 86016 && GameObject.player.posY >= -86016) {
                    if (actionType == 13) {
                        startTurn();
                        return;
                    }
                    // actionParam 3 starts a sprint and turns facing by goalFacing, so facing 3
                    // with goalFacing -1 gives 2; actionParam 1 waits for nextShotTime and then
                    // clears board.selected.
                    if (actionParam == 3) {
                        this.sprinting = true;
                        bounceCount = 1;
                        facing = facing + goalFacing & 7;
                        lastFacing = facing;
                        goalFacing = -1;
                    } else if (actionParam == 1) {
                        if (nextShotTime > Runner.ticks) {
                            return;
                        }
                        nextShotTime = 0L;
                        board.selected = -1;
                    } else {
                        goalFacing = -1;
                    }
                    GameObject.isPaused = false;
                    GameObject.followCar(this);
                    arrived = true;
                    // A sprint start also pushes the object ahead by aimDistance along facing and
                    // sets pendingFacing and boosted; actionParam becomes 7 when sprinting and 3
                    // otherwise before moveStep.
                    if (actionParam == 3) {
                        setDirectionScaled(aimDistance, facing & 7);
                        GameObject.player.posX += offsetX;
                        GameObject.player.posY += offsetY;
                    }
                    if (pendingFacing == -1) {
                        pendingFacing = facing;
                    }
                    if (cursorB != -1) {
                        bounceCount = 1;
                    }
                    if (actionParam == 3) {
                        pendingFacing = facing;
                        GameObject.boosted = true;
                    }
                    actionParam = this.sprinting ? 7 : 3;
                    moveStep();
                    return;
                }
                actionState = 0;
                actionType = 0;
                GameObject.isPaused = false;
                escapeFromCombat();
                return;
            case 14:
                // Case 14 on its last frame restarts actions 2 to 4 through beginAction with true;
                // type 0 and any other type fall back to a move with actionParam 7.
                if (super.animDone) {
                    if (actionType == 0) {
                        markTarget();
                        clearTarget();
                        actionParam = 7;
                        actionState = 0;
                        actionType = 1;
                        return;
                    }
                    switch (actionType) {
                        case 2:
                            beginAction(2, true);
                            return;
                        case 3:
                            beginAction(3, true);
                            return;
                        case 4:
                            beginAction(4, true);
                            return;
                        default:
                            markTarget();
                            clearTarget();
                            actionParam = 7;
                            actionState = 0;
                            actionType = 1;
                            return;
                    }
                }
                return;
            case 15:
                // Case 15 on its last frame starts the next step by actionType and escapes for
                // types without one; while still playing it breaks out to followCar.
                if (super.animDone) {
                    switch (actionType) {
                        case 1:
                            moveStep();
                            return;
                        case 2:
                            beginAction(2, true);
                            return;
                        case 3:
                            beginAction(3, true);
                            return;
                        case 4:
                            beginAction(4, true);
                            return;
                        default:
                            escapeFromCombat();
                            return;
                    }
                }
                break;
            default:
                return;
        }
        // Reached only through the two break statements in cases 0/1 and 15.
        GameObject.followCar(this);
    }
}
