/**
 * Actor is a per-frame state machine for one moving game object. It steers toward target points,
 * turns through eight compass directions, runs timed and sliding actions, and records hits on the
 * field. moveStep picks a speed from actionParam and calls moveToward, moveAlong or
 * setDirectionScaled; it then reads the direction they leave in the shared statics
 * offsetX/offsetY, scales it into velX/velY and ramps it up over several frames. escapeFromCombat
 * is the common exit: it zeroes motion and the action state, re-faces the actor and hands off to
 * followCar. The statics leader, focus and blockingMob are shared by every actor, so one actor's
 * calls change how the others take their branches.
 */
public final class Actor extends GameObject {
    public static boolean paused2 = false;

    /**
     * In moveStep case 3, comboCount 4 with aimDelay above 3 halves the speed used to scale
     * velocity; attackTile resets comboCount to 0 once hitCount passes 1.
     */
    public static int comboCount, aimDelay;

    public static Actor leader;
    public static Actor focus;
    /**
     * The actor that select claimed. escapeFromCombat clears it only when that actor is angry, and
     * select clears it when dashState is 2; while set, it changes arrival handling and speed
     * choice in moveStep.
     */
    public static Actor blockingMob;

    /**
     * Scratch direction vector shared by all actors; it is read into velX/velY right after a
     * movement helper runs, and applyStep also adds it to the glide target.
     */
    public static int offsetX, offsetY;

    public GameState state;
    public int mode;
    public int frame;
    public int health;
    public int captures;
    public int moves;

    public int ammo;
    public int frameDown;
    private int aimDistance;
    private int frameSide;
    public int attackRange;
    private int adjustedScore;
    public int hitCount;
    public int bonus;
    public boolean alerted;
    public int flags = 0;
    /**
     * Example: actionParam 1 in approachTarget uses (780 << 2) / 3 = 1040, actionParam 20 uses 780
     * >> 1 = 390, and startAnimation case 19 uses 780 >> 2 = 195.
     */
    public static int baseSpeed = 780;
    public int frozen;
    public int defaultDir;
    public int distance;
    public boolean blocked;
    public int aimAngle;
    public int altitude;
    private int depthBias;
    public int cooldown;
    private int bias8;
    /**
     * attackTile sets this to 0 when side counter 1 lands a power-1 hit; nothing in this class
     * sets it back to 1.
     */
    public int damageMultiplier = 1;
    public int heading2;
    public int phase;
    public boolean arrived;
    private boolean dirty;
    /**
     * Arrival radius for moveStep and approachTarget. It is reset to 1536 whenever the actor is
     * not already walking (actionState != 1); otherwise it keeps (speed >> 1) + 256, scaled by the
     * same ratio as the velocity.
     */
    private int reachLimit;
    /**
     * Set by applyStep to five ticks ahead when an angry actor ends a turn back on its previous
     * facing.
     */
    private long cooldownUntil;

    public int actionState;
    public int actionType;
    /**
     * Eight-way direction index as escapeFromCombat assigns it: 0 for negative y, 2 for positive
     * x, 4 for positive y, 6 for negative x, and the odd values for the diagonals between them;
     * applyStep wraps it with & 7.
     */
    public int facing;
    protected int lastFacing;
    /**
     * Usually a target point; in moveStep cases 4 and 5 and in startAnimation case 19, targetX2
     * instead holds a direction index, and in case 19 targetY2 is a coordinate on that direction's
     * axis.
     */
    private int targetX2, targetY2;
    /**
     * Selects the branch in moveStep, startAnimation and startTurn; -1 makes moveStep exit through
     * escapeFromCombat at once.
     */
    private int actionParam;
    private int goalFacing = -1;
    private boolean flagI2;
    public boolean ready = false;
    /**
     * Velocity ramp counters for moveStep: countB is the current numerator, countA counts frames
     * until countB advances every countC frames, countD is the base divisor, and countE/countF
     * keep the full target velocity.
     */
    private int countA = 0, countB = 0, countC;
    private int countD = 4, countE, countF;
    private int countG;
    private long holdTime, deadline;
    private long nextShotTime = 0L;

    /**
     * Each axis moves toward zero by adding its drag, and becomes exactly 0 when adding the drag
     * would flip the sign. Example: velX 100, dragX -30 gives 70, 40, 10, then 10 - 30 = -20 flips
     * sign, so velX becomes 0.
     */
    private void decelerate() {
        if (velX != 0) {
            if (velX > 0 && (velX + dragX) < 0 || velX < 0
                    && (velX + dragX) > 0) {
                velX = 0;
            } else {
                velX += dragX;
            }
        }
        if (velY != 0) {
            if (velY > 0 && (velY + dragY) < 0 || velY < 0
                    && (velY + dragY) > 0) {
                velY = 0;
            } else {
                velY += dragY;
            }
        }
    }

    /**
     * Stops the actor and clears actionState/actionType so that moveStep and the start methods see
     * it as idle. In aiMode 101 it also turns toward the player, unless the action is 107.
     */
    public final void escapeFromCombat() {
        velX = 0;
        velY = 0;
        actionState = 0;
        actionType = 0;
        if (aiMode == 101 && action != 107) {
            // Face the player: pick one of eight directions from the slope
            int dx = GameObject.player.posX - posX;
            int dy = GameObject.player.posY - posY;
            int dir = 0;
            if (dx == 0) {
                dir = dy > 0 ? 4 : 0;
            } else if (dy == 0) {
                dir = dx > 0 ? 2 : 6;
            } else {
                // The ratio |dy/dx| is scaled by 256. Example: dx 100, dy 30 gives 76, which is at
                // most 93, so dir 2; dx 100, dy 50 gives 128, which falls between the limits, so
                // diagonal 3; dx 10, dy 50 gives 1280, which is at least 443, so dir 4.
                int slope = (dy << 8) / dx;
                if (slope < 0)
                    slope = -slope;
                if (slope <= 93) {
                    dir = dx > 0 ? 2 : 6;
                } else if (slope >= 443) {
                    dir = dy > 0 ? 4 : 0;
                } else {
                    int diagonal;
                    if (dx > 0) {
                        diagonal = dy > 0 ? 3 : 1;
                    } else {
                        diagonal = dy > 0 ? 5 : 7;
                    }
                    dir = diagonal;
                }
            }
            facing = dir;
        }
        // Matching lastFacing to facing leaves applyStep no turn to make on the next step.
        lastFacing = facing;
        // flagN2 selects animation 40 only once for an angry actor; clearing it makes later calls
        // use animation 0.
        if (flagN2 && angry) {
            flagN2 = false;
            setAnimation(40);
        } else {
            setAnimation(0);
        }
        if (angry) {
            GameObject.followCar(this);
        }
        if (this == blockingMob && angry) {
            blockingMob = null;
        }
    }

    private boolean flagN2;
    public boolean angry;

    /**
     * Advances the actor one frame. It checks arrival at targetX2/targetY2 for the point-seeking
     * actions, decides what happens on arrival, then recomputes and ramps velocity for the current
     * actionParam. It also updates facing and the animation, and finally marks the actor as
     * walking.
     */
    private void moveStep() {
        if (actionParam == -1) {
            escapeFromCombat();
            return;
        }
        // countG counts frames spent in action 0 while flagO3 is set; case 0 below switches to the
        // action 8 dash after more than three such frames.
        if (flagO3 && actionParam == 0) {
            countG++;
        }
        if ((actionParam == 0) || (actionParam == 1) || (actionParam == 2) || (actionParam == 8)) {
            if (actionState != 1) {
                reachLimit = 1536;
            }
            if (GameScreen.approxDistance(targetX2 - posX, targetY2 - posY) <= reachLimit) {
                arrived = true;
                posX = targetX2;
                posY = targetY2;
            } else {
                // Arrived once the next step would no longer bring the actor closer
                int nextDx = targetX2 - (posX + velX);
                int nextDy = targetY2 - (posY + velY);
                int currentDx = targetX2 - posX;
                int currentDy = targetY2 - posY;
                arrived = Math.abs(nextDx) + Math.abs(nextDy) > Math.abs(currentDx)
                        + Math.abs(currentDy);
            }
            if (arrived) {
                countG = 0;
                // An arrived blockingMob only drops its dash flags and keeps moving with
                // actionParam 0; the other arrival actions below are skipped for it.
                if (this == blockingMob) {
                    actionParam = 0;
                    dashState = 0;
                    flagO3 = false;
                } else {
                    if (commandCount == 8
                            || (commandCount == 7 && leader != null)) {
                        if (commandCount == 8) {
                            resetAction(false);
                        } else {
                            escapeFromCombat();
                        }
                    } else if (canSteal && leader == null
                            && GameState.mapState == 0) {
                        if (GameObject.motionMode != 0
                                && GameObject.motionMode != 5) {
                            int goalX = GameObject.player.targetX;
                            int goalY = GameObject.player.targetY;
                            if (GameObject.airborne) {
                                goalX = GameObject.player.posX;
                                goalY = GameObject.player.posY;
                            }
                            int goalDistance = GameScreen.approxDistance(goalX - posX, goalY - posY);
                            if (goalDistance > reachLimit && state.bounceSide != 0) {
                                chase(goalX, goalY, goalDistance > 12800);
                            } else if (focus != this) {
                                escapeFromCombat();
                            }
                        } else if (focus != this) {
                            escapeFromCombat();
                        }
                    } else if (commandCount == 5) {
                        resetAction(false);
                    } else {
                        escapeFromCombat();
                    }
                    // If the branch above left the actor idle, as escapeFromCombat does, the frame
                    // ends here; otherwise the switch below goes on with whatever actionParam is
                    // current now.
                    if (actionState == 0 && actionType == 0) {
                        return;
                    }
                }
            }
        }
        // -1 means no new speed was chosen this frame, so the scaling block below is skipped and
        // only the ramp touches velocity.
        int speed = -1;
        switch (actionParam) {
            case 0: {
                // moveToward runs only when dirty is set and the actor is not blocked, and
                // clearing dirty stops it from running again until something sets dirty again; map
                // states 15 and 17 use a random speed from 495 to 505.
                if (dirty && !blocked) {
                    if (GameState.mapState == 15 || GameState.mapState == 17) {
                        speed = GameScreen.randomRange(495, 505);
                    } else {
                        speed = angry ? aimDistance : frameDown;
                    }
                    if (speed == aimDistance) {
                        dashState = (cooldown == 5) && (depthBias >= 7) ? 1 : 0;
                    }
                    moveToward(speed, (targetX2 - posX), (targetY2 - posY));
                    dirty = false;
                }
                // After more than three counted frames, this switches to action 8 with dashState
                // 1. dirty is set so the next frame recomputes the heading at the dash speed.
                if (flagO3 && countG > 3) {
                    countG = 0;
                    actionParam = 8;
                    dashState = 1;
                    dirty = true;
                }
                setAnimation(1);
                break;
            }
            case 1: // intentional fall through
            case 2: {
                if (angry) {
                    escapeFromCombat();
                    lastFacing = facing;
                    return;
                }
                if ((dirty && !blocked)) {
                    if (mode == 0) {
                        speed = frameDown;
                    } else {
                        speed = frameSide;
                    }
                    moveToward(speed, (targetX2 - posX), (targetY2 - posY));
                    dirty = false;
                }
                // In command 14, mode 0 calls setTarget(-1) on every frame it stays in this
                // action.
                if (commandCount == 14 && mode == 0) {
                    setTarget(-1);
                }
                if (actionParam == 2) {
                    setAnimation(24);
                } else {
                    setAnimation(23);
                }
                break;
            }
            case 3: {
                // With a leader, this follows toward GameState.targetX/targetY. leaderSide is the
                // direction to that point, used below to tell whether the actor already faces
                // within one step of it.
                int leaderSide = 0;
                if (leader != null) {
                    state.markSlot(leader.mode, 1);
                    int toTargetX = GameState.targetX - posX;
                    int toTargetY = GameState.targetY - posY;
                    leaderSide = directionOf(toTargetX, toTargetY);
                }
                speed = angry ? aimDistance : frameDown;
                // With no leader, an actor facing its default direction steers at the player; with
                // a leader on another side, it steers at the shared target only once roughly
                // facing it; otherwise it keeps going straight.
                if (leader == null && facing == defaultDir) {
                    moveToward(speed, GameObject.player.posX
                            - posX, GameObject.player.posY - posY);
                } else {
                    if (leader != null
                            && leader.state.sideCounter != state.sideCounter) {
                        int turnDelta = directionDelta(facing, leaderSide);
                        if (Math.abs(turnDelta) <= 1) {
                            facing = directionOf(GameState.targetX - posX, GameState.targetY - posY);
                            moveToward(speed, GameState.targetX - posX, GameState.targetY - posY);
                        } else {
                            moveAlong(speed, facing);
                        }
                    } else {
                        moveAlong(speed, facing);
                    }
                }
                if (this == blockingMob && this == focus && !angry) {
                    setAnimation(action);
                } else {
                    // The halving comes after moveToward/moveAlong have already used speed, so it
                    // only shrinks the scaling below. Example: 800 becomes 400 and reachLimit
                    // becomes (400 >> 1) + 256 = 456 before scaling.
                    if (comboCount == 4 && aimDelay > 3) {
                        speed >>= 1;
                    }
                    setAnimation(1);
                }
                break;
            }
            case 4:
            case 5: {
                if (angry) {
                    escapeFromCombat();
                    lastFacing = facing;
                    return;
                }
                // Here targetX2 is used as a direction index for moveAlong, not as a coordinate.
                speed = frameSide;
                moveAlong(speed, targetX2);
                if (actionParam == 5) {
                    setAnimation(24);
                } else {
                    setAnimation(23);
                }
                break;
            }
            case 7: {
                // heading2 above 90 picks the faster pair (aimDistance/frameDown), otherwise
                // adjustedScore/attackRange; angry or blocking actors use the first value of each
                // pair.
                if (blockingMob == this || angry) {
                    speed = heading2 > 90 ? aimDistance : adjustedScore;
                } else {
                    speed = heading2 > 90 ? frameDown : attackRange;
                }
                // A blocking actor not yet on its default direction turns toward it through
                // applyStep and ends the frame there. In map state 9, an exact reversal
                // (difference 4) instead marks the target and stops.
                if (blockingMob == this || facing == defaultDir) {
                    if (defaultDir != facing) {
                        if (GameState.mapState == 9 && (Math.abs(defaultDir - facing) == 4)) {
                            markTarget();
                            escapeFromCombat();
                            return;
                        }
                        lastFacing = defaultDir;
                        applyStep();
                        dashState = 0;
                        flagO3 = false;
                        return;
                    }
                    if (angry) {
                        moveAlong(speed, facing);
                    } else {
                        moveToward(speed, GameObject.player.posX
                                - posX, GameObject.player.posY - posY);
                    }
                } else {
                    moveAlong(speed, facing);
                }
                setAnimation(32);
                break;
            }
            case 8: {
                if (dirty) {
                    if (blockingMob == this || angry) {
                        speed = heading2 > 90 ? aimDistance : adjustedScore;
                    } else {
                        speed = heading2 > 90 ? frameDown : attackRange;
                    }
                    moveToward(speed, (targetX2 - posX), (targetY2 - posY));
                    dirty = false;
                }
                if (commandCount == 14 && mode == 0) {
                    setTarget(-1);
                }
                setAnimation(32);
                break;
            }
        }
        // A standing start begins a fresh ramp at numerator 1; actions 32 and 1 advance it every
        // frame, and other actions keep the previous countC.
        if ((velX == 0) && (velY == 0)) {
            ready = true;
            countB = 1;
            countA = 0;
            if (action == 32) {
                countC = 1;
            } else if (action == 1) {
                countC = 1;
            }
        }
        // The scaled vector has length scale = offsetYN (dash actions 7, 8) or offsetXM times
        // speed / 100, and reachLimit grows by the same ratio. Example: offset (300, 400),
        // distance 500, offsetXM 100, speed 800 gives velX 480 and velY 640.
        if (speed != -1) {
            reachLimit = (speed >> 1) + 256;
            velX = offsetX;
            velY = offsetY;
            int dist = GameScreen.approxDistanceCopy(velX, velY);
            if (dist != 0) {
                int scale;
                if (actionParam == 7 || actionParam == 8) {
                    scale = GameScreen.offsetYN * speed / 100;
                } else {
                    scale = GameScreen.offsetXM * speed / 100;
                }
                // Shifting left then right by 8 keeps the low 24 bits, sign-extended, so values
                // under 2^23 pass unchanged.
                int mul = scale << 8 >> 8;
                velX = velX * mul / dist;
                velY = velY * mul / dist;
                reachLimit = reachLimit * mul / dist;
            }
            countE = velX;
            countF = velY;
        }
        // Velocity is the stored target times countB / (countD + extraSteps), where bias8 above 1
        // adds one or two steps. Example: bias8 2 and countC 1 give 2/5, 3/5, 4/5 of the target,
        // then the ramp ends and the fraction step is skipped.
        if (ready) {
            countA++;
            if (countC == countA) {
                countA = 0;
                countB++;
            }
            int extraSteps;
            if (bias8 <= 1) {
                extraSteps = 0;
            } else {
                extraSteps = bias8 <= 3 ? 1 : 2;
            }
            if (countB >= (countD + extraSteps)) {
                ready = false;
            } else {
                velX = countE * countB / (countD + extraSteps);
                velY = countF * countB / (countD + extraSteps);
            }
        } else if ((velX >= countE) && (velY >= countF)) {
            ready = false;
        }
        // Outside map state 0, the walking and dash actions re-face along the actual velocity and
        // restart the animation for the new facing.
        if (GameState.mapState != 0
                && facing != directionOf(velX, velY)
                && (velX != 0 || velY != 0)
                && (actionParam == 0 || actionParam == 3 || actionParam == 8 || actionParam == 7)) {
            facing = directionOf(velX, velY);
            setAnimation(action);
        }
        actionState = 1;
        actionType = 1;
        // actionState was just set to 1, so dashState alone decides whether an angry actor claims
        // the blocking slot through select or is handed to followCar.
        if (angry) {
            if (actionState == 1 && dashState == 1) {
                select();
                return;
            }
            GameObject.followCar(this);
        }
    }

    /**
     * dashState 2 releases the shared blocking slot and hands the actor to followCar; any other
     * value marks the target and makes this actor the blockingMob.
     */
    private void select() {
        if (dashState == 2) {
            blockingMob = null;
            GameObject.followCar(this);
            return;
        }
        markTarget();
        blockingMob = this;
        GameObject.boostCar(this);
    }

    /**
     * Turns facing by the delta toward lastFacing. stepCount and an animation are chosen from the
     * size of the turn and the angry, charging and cooldown flags. Angry actors then glide to the
     * point stepCount velocity-steps ahead.
     */
    private void applyStep() {
        int stepCount = 3;
        int turn = directionDelta(facing, lastFacing);
        // A single-step turn keeps part of an angry actor's velocity along the new or old axis
        // (halving it on the axis it keeps when the new facing is straight); any larger turn stops
        // the actor dead.
        if ((turn == 1) || (turn == -1)) {
            if (angry) {
                if ((facing == 0) || (facing == 4)) {
                    velY >>= 1;
                    velX = 0;
                } else if ((facing == 2) || (facing == 6)) {
                    velX >>= 1;
                    velY = 0;
                } else if ((lastFacing == 0) || (lastFacing == 4)) {
                    velX = 0;
                } else if ((lastFacing == 2) || (lastFacing == 6)) {
                    velY = 0;
                }
            }
        } else {
            velX = 0;
            velY = 0;
        }
        boolean charging = (angry) && (actionState == 1) && (flagO3);
        // Outside a charge, three-step turns become two-step turns, so the -3 and 3 cases below
        // act only while charging.
        if (!charging) {
            if (turn == 3) {
                turn = 2;
            } else if (turn == -3) {
                turn = -2;
            }
        }
        switch (turn) {
            case -1: {
                flagP2b = true;
                if (angry) {
                    stepCount = 3;
                    setAnimation(2);
                } else {
                    stepCount = 1;
                }
            }
            break;
            case 1: {
                flagP2b = true;
                if (angry) {
                    stepCount = 3;
                    setAnimation(3);
                } else {
                    stepCount = 1;
                }
            }
            break;
            case -2: {
                if (charging) {
                    stepCount = 3;
                    flagP2b = true;
                    setAnimation(8);
                } else {
                    flagP2b = true;
                    if (angry && (cooldown != 2)) {
                        if (cooldown == 5) {
                            stepCount = 5;
                        } else {
                            stepCount = 3;
                        }
                    } else {
                        stepCount = 1;
                    }
                    setAnimation(4);
                }
            }
            break;
            case -3: {
                if (charging) {
                    stepCount = (4 + (flagI2 ? 2 : 0));
                    flagP2b = true;
                    setAnimation(8);
                }
            }
            break;
            case 2: {
                if (charging) {
                    stepCount = 3;
                    flagP2b = true;
                    setAnimation(9);
                } else {
                    flagP2b = true;
                    if (angry && (cooldown != 2)) {
                        if (cooldown == 5) {
                            stepCount = 5;
                        } else {
                            stepCount = 3;
                        }
                    } else {
                        stepCount = 1;
                    }
                    setAnimation(5);
                }
            }
            break;
            case 3: {
                if (charging) {
                    stepCount = (4 + (flagI2 ? 2 : 0));
                    flagP2b = true;
                    setAnimation(9);
                }
            }
            break;
            case 4: {
                if (charging) {
                    flagP2b = true;
                    setAnimation(9);
                    stepCount = 4;
                } else {
                    flagP2b = true;
                    setAnimation(7);
                    stepCount = 4;
                }
            }
            break;
        }
        // Example: facing 6 with turn 3 gives 9 & 7 = 1.
        facing = (facing + turn) & 7;
        if (angry) {
            // Ending back on the previous facing while not walking, outside mode 0, starts state
            // 10 with a five-tick hold in cooldownUntil.
            if (facing == lastFacing && actionType != 1 && mode != 0) {
                cooldownUntil = BaseCanvas.ticks + 5;
                actionState = 10;
            }

            // moveAlong refreshes offsetX/offsetY at speed 1280 for the glide target, while
            // velX/velY keep the values trimmed above.
            moveAlong(1280, facing);

            GameObject.glideTo(posX + velX * stepCount + offsetX, posY + velY * stepCount + offsetY, stepCount - 1);
        }
    }

    /**
     * Starts hold state 9 lasting duration ticks. Actions 16 and 17 also start a slide along
     * facing at frameDown speed, with a per-step drag of 1/6 or 1/9 of the start velocity.
     * Example: velX 900 with 9 steps gives dragX -100.
     */
    private void setTimer(int duration) {
        holdTime = BaseCanvas.ticks + duration;
        if ((this.action == 16) || (this.action == 17)) {
            int steps = 0;
            if (this.action == 17) {
                deadline = BaseCanvas.ticks + 13;
                steps = 9;
            } else if (this.action == 16) {
                deadline = BaseCanvas.ticks + 6;
                steps = 6;
            }
            setDirectionScaled(frameDown, facing);
            velX = offsetX;
            velY = offsetY;
            dragX = -velX / steps;
            dragY = -velY / steps;
        } else {
            velX = 0;
            velY = 0;
            dragY = 0;
            dragX = 0;
        }
        actionState = 9;
        actionType = 0;
        if (this.action == 16) {
            facing = defaultDir;
            lastFacing = defaultDir;
        }
        // If the animation has already finished, the slide is cancelled and the idle animation is
        // set at once.
        if (super.animDone) {
            velX = 0;
            velY = 0;
            dragY = 0;
            dragX = 0;
            setAnimation(0);
        }
    }

    /**
     * Records a hit of the given power for the actor's side. It emits event 7 at the actor when
     * its position is inside the side's bounds, and event 8 at a cell or camera point otherwise,
     * then updates the side's cell counters.
     */
    private void attackTile(int power) {
        // Power becomes 0 for slot order values above 10, and the damageMultiplier change happens
        // before the map state check, so both apply even when the method returns early.
        if (GameScreen.slotOrder[state.sideCounter][frame] > 10) {
            power = 0;
        }
        if (state.sideCounter == 1 && power == 1) {
            damageMultiplier = 0;
        }
        if (GameState.mapState != 0) {
            return;
        }
        if (!state.sideOutOfBounds(posX, posY)) {
            GameState.lastActor = this;
            this.bonus = power;
            hitCount += power;
            GameState.emit(7, 1 - state.sideCounter, posX, posY);
        } else {
            // When this side is the local player, the event goes to the cell point, otherwise to
            // the camera point; both are shifted left by 8 to match position units.
            GameState.emit(8, 1 - state.sideCounter,
                    GameState.playerIndex == state.sideCounter ? GameScreen.cellB << 8
                            : GameScreen.cameraX << 8, GameState.playerIndex == state.sideCounter ? GameScreen.cellC << 8
                            : GameScreen.cameraY << 8);
            GameState.lastActor = this;
            this.bonus = power;
            hitCount += power;
        }
        // Counter 4 always goes up; power 1 adds counter 6, other positive powers add 7, and a
        // repeated power-1 hit adds 7 as well. Example: two power-1 hits give hitCount 2, the
        // second adds 4, 6 and 7, and comboCount resets.
        GameScreen.incrementCellCount(state.sideCounter, 4);
        if (power > 0) {
            GameScreen.incrementCellCount(state.sideCounter,
                    (power == 1 ? 6 : 7));
            if (power == 1 && (hitCount > 1)) {
                GameScreen.incrementCellCount(state.sideCounter, 7);
            }
            if (hitCount > 2) {
                hitCount = 2;
            }
        }
        if (hitCount > 1) {
            comboCount = 0;
        }
    }

    /**
     * Runs only for actionParam 1 or 20. It uses speed 1040 or 390 and sets reachLimit from
     * scaledDistance, with (speed >> 1) + 256 as the fallback, that is 776 or 451. The actor
     * arrives by snapping within reach, or, on map type 12, once posY is at or above targetY2.
     */
    private void approachTarget() {
        if (actionParam != 1 && actionParam != 20) {
            return;
        }
        int speed = 0;
        if (actionParam == 1) {
            speed = ((baseSpeed << 2) / 3);
        } else {
            speed = baseSpeed >> 1;
        }
        reachLimit = scaledDistance(speed, targetX2 - posX,
                targetY2 - posY, ((speed >> 1) + 256));
        velX = offsetX;
        velY = offsetY;
        if (GameScreen.approxDistance(targetX2 - posX, targetY2 - posY) <= reachLimit) {
            arrived = true;
            posX = targetX2;
            posY = targetY2;
        } else if (posY <= targetY2
                && GameState.mapType == 12) {
            arrived = true;
        }
        if (arrived) {
            escapeFromCombat();
            return;
        }
        if (dirty && !blocked) {
            dirty = false;
        }
        // facing and lastFacing are set together so applyStep sees no pending turn.
        facing = lastFacing = directionOf(targetX2 - posX, targetY2 - posY);
    }

    /**
     * Puts the actor in state 11 from a standstill and starts the special action chosen by
     * actionParam. Cases that set actionType 11 are the ones that keep moving or sliding; cases 3,
     * 4, 12 and 13 slide to rest through drag.
     */
    private void startAnimation() {
        actionState = 11;
        velY = 0;
        velX = 0;
        velY = 0;
        dragX = 0;
        switch (actionParam) {
            case 1: // intentional fall through
            case 20:
                approachTarget();
                if (actionParam == 1) {
                    setAnimation(56);
                } else {
                    setAnimation(1);
                }
                actionType = 11;
                break;
            case 2:
                setAnimation(33);
                actionType = 11;
                break;
            case 3: // intentional fall through
            case 4: // intentional fall through
            case 12: // intentional fall through
            case 13: {
                setDirectionScaled(baseSpeed, facing);
                velX = offsetX;
                velY = offsetY;
                int slideSteps = 0;
                int animation = 0;
                if (actionParam == 3) {
                    slideSteps = 20;
                    animation = 35;
                } else if (actionParam == 4) {
                    slideSteps = 20;
                    animation = 36;
                } else if (actionParam == 12) {
                    slideSteps = 15;
                    animation = 54;
                } else {
                    slideSteps = 15;
                    animation = 55;
                }
                // Dividing by slideSteps - 1 spreads the stop over the frames after the first.
                // Example: velX 780 with 20 steps gives dragX -780 / 19 = -41.
                dragX = -velX / (slideSteps - 1);
                dragY = -velY / (slideSteps - 1);
                setAnimation(animation);
                actionType = 11;
                break;
            }
            case 5:
                setAnimation(37);
                actionType = 11;
                break;
            case 6:
                setAnimation(38);
                break;
            case 7:
                setAnimation(39);
                break;
            case 8:
                setAnimation(48);
                GameObject.isPaused = true;
                break;
            case 11: {
                if (mode != 0) {
                    // The playerData index is side * 660 + mode * 22 + 4. Example: side 1, mode 2
                    // gives 708.
                    GameScreen.playerData[(660 * state.sideCounter)
                            + (22 * mode) + 4] = 5;
                    clampSpeed(-8);
                }
                // Diagonals snap to the straight direction just below them (1 to 2, 3 to 4, 5 to
                // 6, 7 to 0), and lastFacing follows so no turn is pending.
                switch (facing) {
                    case 0: // intentional fall through
                    case 7:
                        facing = 0;
                        lastFacing = 0;
                        break;
                    case 1: // intentional fall through
                    case 2:
                        facing = 2;
                        lastFacing = 2;
                        break;
                    case 3: // intentional fall through
                    case 4:
                        facing = 4;
                        lastFacing = 4;
                        break;
                    case 5: // intentional fall through
                    case 6:
                        facing = 6;
                        lastFacing = 6;
                        break;
                }
                GameScreen.randomRange(0, 1);
                setAnimation(53);
                break;
            }
            case 14:
                setAnimation(23);
                actionType = 11;
                break;
            case 16:
                setAnimation(71);
                actionType = 11;
                break;
            case 17:
                setAnimation(72);
                actionType = 11;
                break;
            case 19: {
                int speed = baseSpeed >> 2;
                setDirectionScaled(speed, targetX2);
                velX = offsetX;
                velY = offsetY;
                if (facing != targetX2) {
                    facing = targetX2;
                }
                // Direction 0 measures the remaining gap on y; any other direction measures it
                // against posX. The actor snaps when within one step of 195 units.
                if (targetX2 == 0) {
                    int gapY = Math.abs(targetY2 - posY);
                    if (gapY <= speed) {
                        arrived = true;
                        posY = targetY2;
                    }
                } else {
                    int gapX = Math.abs(targetY2 - posX);
                    if (gapX <= speed) {
                        arrived = true;
                        posX = targetY2;
                    }
                }
                if (arrived) {
                    escapeFromCombat();
                } else {
                    if (dirty && !blocked) {
                        dirty = false;
                        facing = targetX2;
                    }
                    setAnimation(57);
                    actionType = 11;
                }
                break;
            }
            case 21: {
                setAnimation(49);
                setDirectionScaled(baseSpeed >> 2, facing);
                velX = offsetX;
                velY = offsetY;
                // Drag here is a quarter of the start velocity with the same sign.
                dragX = velX / 4;
                dragY = velY / 4;
                break;
            }
            case 22: {
                // Forces facing down the positive y axis; only velY is set, and velX stays 0 from
                // the reset at the top.
                lastFacing = facing = 4;
                setAnimation(51);
                setDirectionScaled(baseSpeed >> 1, facing);
                velY = offsetY;
                dragY = -velY / 10;
                break;
            }
        }
    }

    /**
     * Enters state 12; only actions 17, 36 and 50 switch to animation 31, and other actions keep
     * their current animation.
     */
    private void startIdle() {
        actionState = 12;
        if (action == 17 || action == 36 || action == 50) {
            setAnimation(31);
        }
    }

    /**
     * Starts state 13 and pauses the game, unless input is locked, in which case nothing changes
     * at all. Actions 0 and 1 push off along facing at half frameDown and set the next shot time
     * twelve ticks ahead. Action 3 moves at frameSide and picks goalFacing 1 or -1 from angleOf.
     */
    private void startTurn() {
        if (GameObject.inputLocked) {
            return;
        }
        switch (actionParam) {
            case 0: // intentional fall through
            case 1: {
                lastFacing = facing;
                int speed = frameDown >> 1;
                nextShotTime = BaseCanvas.ticks + 12L;
                int dir = facing & 7;
                setDirectionScaled(speed, dir);
                velX = offsetX;
                velY = offsetY;
                setAnimation(61);
                break;
            }
            case 3: {
                facing &= 7;
                lastFacing = facing;
                goalFacing = angleOf(facing, 7) ? 1 : -1;
                int speed = frameSide;
                int dir = facing & 7;
                setDirectionScaled(speed, dir);
                velX = offsetX;
                velY = offsetY;
                setAnimation(63);
                break;
            }
        }
        actionState = 13;
        actionType = 1;
        GameObject.followCar(this);
        GameObject.isPaused = true;
    }

    private boolean isInRange(int radius) {
        return GameObject.hasClearSegment(posX, posY, 6);
    }

    /**
     * Arrival handling in moveStep depends on it: 5 and 8 reset the action, 7 stops when a leader
     * exists, and 14 in mode 0 calls setTarget(-1).
     */
    public int commandCount;
    private boolean flagP2b;
    public boolean flagO3;
    public boolean canSteal;
    public int action;
    /**
     * moveStep sets 1 to dash and 0 to stop dashing, and select treats 2 as a release of the
     * blocking slot.
     */
    public int dashState = 0;
}
