/**
 * Represents one actor on a two-sided board: per-actor fields hold its facing, action and combat
 * counters, while static fields hold slots shared by every actor, such as leader, focus, guards
 * and per-side handles indexed by board.side. clearRoute makes the actor the single leader and
 * resets the targeting state of every racer in both object sets, and markTarget later hands
 * leadership back by moving the leader into focus. clearTarget claims the guard slot for the
 * actor's side and, with a smart board, chooses a direction index from the board state.
 * setAnimation turns an action code plus facing into a frame index and mirror flag. The remaining
 * helpers test half-planes and count movement steps.
 */
public final class Actor extends GameObject {
    public GameState board;
    public GameState altBoard;
    public int mode;
    public int frame;
    public int health;
    public int kills2;
    public int captures;
    public int moves;
    public int ammo;
    public int misses;
    public int pauses;
    public int frameDown;
    public int cooldown3;
    public int bonus;
    public boolean marked;
    /**
     * Bit 0x20 is read by isTargetBehind to choose the fixed 16384 offset.
     */
    public int flags = 0; // bitfield
    public static int baseSpeed = 780;
    public boolean lowLevel;
    public int defaultDir;
    public int distance;
    public int cooldown;
    public int damageMultiplier = 1;
    public int gain3 = 1;
    public int delay;
    public int phase;
    public boolean arrived;
    public static boolean enabled = false;
    private static int[][] candidateCache = new int[5][2];
    public static int candidateCount;
    public static int seed = 48640;
    public int actionState;
    public int actionType;
    public int facing;
    protected int lastFacing;
    private int targetX2;
    private int targetY2;
    public int actionState2 = -1;
    private int cursorB;
    private int goalFacing = -1;
    private boolean targetLocked;
    public boolean chasing;
    private static boolean routePending;
    public long lastTick;
    private long holdTime;
    public static boolean paused2 = false;
    private int cooldown2;
    public static int targetY3;
    public static int lastShotY;
    private static int aiMode = -1;
    private static boolean turnReset;
    public static int comboCount;
    public static int aimDelay;
    public int bounceCount = 0;
    public boolean keepCombo;
    public boolean angry;
    /**
     * The static actor slots are shared by all actors; clearRoute sets leader to the caller, and
     * markTarget moves it into focus and nulls it.
     */
    public static Actor leader;
    public static Actor focus;
    public static Actor blockingMob;
    public static Actor downHandle;
    public static Actor centerHandle;
    public static int actionDelay;
    private static int commandCount2;
    public static Actor anchor;
    public boolean canSteal;
    /**
     * Holds one guard per side, indexed by board.side (0 or 1); the actor held here has canSteal
     * set true, and clearTarget or clearGuards revokes it when the slot changes.
     */
    public static Actor[] guards = new Actor[2];
    private static int moveIndex = 0;
    /**
     * Holds 25 direction indexes in the range 0..4, stepped through by clearTarget when motionMode
     * is 10; moveIndex is static, so all actors share one position in the cycle.
     */
    private static final int[] moveSequence = {0, 1, 2, 3, 4, 3, 2, 1, 4, 0, 4, 2, 0, 3, 1, 2, 4, 3, 1, 0, 1, 2, 4, 0, 3};
    private boolean newGuard;
    public static Actor altHandle;
    private boolean animChanged;
    public int action;
    public static int offsetX;
    public static int offsetY;
    public int aggroFlag;
    /**
     * Both arrays are indexed by board.side; clearRoute releases the handle slot and its flag
     * together.
     */
    public static Actor[] handleList = new Actor[2];
    public static boolean[] flagList = new boolean[2];
    private boolean specialPose;

    /**
     * Every condition must hold: no current leader, at least three commands counted, game phase 0,
     * the center handle absent or on the other side, the actor inside its own board, distance
     * below 4608, facing within three direction steps of defaultDir, and the player's height below
     * 3072.
     */
    private boolean canTargetEnemy() {
        return mode == 0 &&
                commandCount2 >= 3 &&
                GameState.gamePhase == 0 &&
                leader == null &&
                (centerHandle == null || centerHandle.board.side != board.side) &&
                board.containsPoint(posX, posY) &&
                distance < 4608 &&
                Math.abs(directionDelta(defaultDir, facing)) < 3 &&
                GameObject.player.posZ < 3072;
    }

    /**
     * Snaps facing back to defaultDir and keeps lastFacing in step, so planMove(true) starts from
     * an unchanged heading; aiMode -2 is set after planning.
     */
    private void resetTurn() {
        turnReset = true;
        facing = defaultDir;
        lastFacing = facing;
        planMove(true);
        aiMode = -2;
    }

    /**
     * Stops the actor, places the player at its position and raises the player to height 16640
     * before choosing the spawn pose.
     */
    private void initSpawn() {
        velX = 0;
        velY = 0;
        GameObject.placePlayer(posX, posY);
        GameObject.player.posZ = 16640;
        actionState = 8;
        actionType = actionState;
        // A left-facing board gives facing 2, otherwise 6, so animation 108 (base 26, dirIndex 0)
        // uses the matching mirror.
        facing = board.faceLeft ? 2 : 6;
        lastFacing = facing;
        GameObject.useAltArt = true;
        setAnimation(108);
    }

    /**
     * True only while no actor leads, the focus actor is in mode 0 and playing action 109, 110 or
     * 124, and commandCount2 is still zero.
     */
    public static boolean isLeaderNearby() {
        return leader == null &&
                focus != null &&
                focus.mode == 0 &&
                (focus.action == 109 || focus.action == 110 || focus.action == 124) &&
                commandCount2 == 0;
    }

    /**
     * Makes this actor the leader and resets shared routing and targeting state for every racer.
     */
    public final void clearRoute() {
        enabled = false;
        routePending = false;
        // The side's handle slot is released when this actor holds it, or when this actor cannot
        // steal; otherwise another holder keeps it.
        if (handleList[board.side] != null && (handleList[board.side] == this || !canSteal)) {
            flagList[board.side] = false;
            handleList[board.side] = null;
        }
        GameState.pendingEvent = -1;
        // focus takes the previous leader before leader is overwritten below, so the distance
        // check further down measures against that previous leader.
        if (leader != null) {
            leader.angry = false;
            focus = leader;
        }
        holdTime = 0;
        actionState2 = -1;
        if (anchor != null && board.side != anchor.board.side) {
            anchor = null;
        }
        angry = true;
        leader = this; // no more than one leader at a time
        actionDelay = 0;
        // Example: a side-0 leader with actionState 0 within approximate distance 7680 of a side-1
        // focus moves to actionState 1.
        if (focus != null && focus.board.side == 1 && board.side == 0 &&
                GameScreen.approxDistance(posX - focus.posX, posY - focus.posY) < 7680 && actionState == 0) {
            actionState = 1;
        }
        // A blocking mob being present delays the next action by 3 instead of 0.
        if (blockingMob != null) {
            blockingMob = null;
            actionDelay = 3;
        }
        clearGuards();
        // Walks the 11 racers of both object sets. The guard does not depend on i, so either every
        // racer is reset or none is.
        for (int i = 0; i < 11; i++) {
            Actor mob = GameState.objects.racers[i];
            // When this actor is the current actor outside phase 0, no racer state is reset.
            if (GameState.currentActor != this || GameState.gamePhase == 0) {
                mob.goalFacing = -1;
                mob.cursorB = -1;
                mob.actionState2 = -1;
                mob.targetLocked = false;
                if (mob.chasing) {
                    mob.aggroFlag = 0;
                    // A chasing racer gives back its board slot, indexed by its mode, and stops
                    // chasing. targetLocked is cleared only for racers in GameState.objects.
                    mob.board.occupied[mob.mode] = true;
                    mob.chasing = false;
                }
                mob = GameState.altObjects.racers[i];
                mob.goalFacing = -1;
                mob.cursorB = -1;
                mob.actionState2 = -1;
                if (mob.chasing) {
                    mob.aggroFlag = 0;
                    mob.board.occupied[mob.mode] = true;
                    mob.chasing = false;
                }
            }
        }
        // If this actor was marked as the alternate handle and is a valid target, action 6 is
        // queued for the opposite side (1 - side) at its position and that side's cell count is
        // raised by 5; otherwise the handle is dropped.
        if (altHandle == this && GameState.isValidTarget(this)) {
            GameState.lastTarget = this;
            GameState.queueAction(6, 1 - board.side, posX, posY);
            GameScreen.incrementCellCount(board.side, 5);
        } else {
            altHandle = null;
        }
    }

    /**
     * Ends leadership: the current leader moves into focus and the leader slot empties.
     */
    public final void markTarget() {
        // Only the leader itself turns off pause, and in mode 0 also the alternate art.
        if (leader == this) {
            if (mode == 0) {
                GameObject.useAltArt = false;
            }
            GameObject.isPaused = false;
        }
        // Non-zero modes record the current leader, which may be another actor, as centerHandle
        // before it is cleared.
        if (mode != 0) {
            centerHandle = leader;
        }
        angry = false;
        focus = leader;
        leader = null;
        blockingMob = null;
        commandCount2 = 0;
        // The combo survives only when keepCombo is set and the count is exactly 3.
        if (!keepCombo || comboCount != 3) {
            comboCount = 0;
        }
    }

    /**
     * Does nothing when the actor can already steal; otherwise it claims the guard slot for its
     * side.
     */
    public final void clearTarget() {
        if (!canSteal) {
            // The previous guard of this side loses canSteal, so at most one actor per side holds
            // it through this slot.
            if (guards[board.side] != null) {
                guards[board.side].canSteal = false;
            }
            canSteal = true;
            // An actor becomes altHandle only when it was not already the guard and is a valid
            // target.
            if (guards[board.side] != this && GameState.isValidTarget(this)) {
                altHandle = this;
            }
            guards[board.side] = this;
            board.pickPhase = 0;
            bounceCount = 0;
            keepCombo = false;
            newGuard = true;
            // A smart board picks a direction index. On the side equal to defaultOrderB it is 0
            // while focus is in mode 0, the next moveSequence entry when motionMode is 10, and
            // otherwise 1.
            if (board.smartAi) {
                int roll = GameScreen.randomRange(0, 99);
                int dir;
                if (board.side == GameState.defaultOrderB) {
                    if (focus != null && focus.mode == 0) {
                        dir = 0;
                    } else {
                        if (GameObject.motionMode == 10) {
                            // The modulo wraps the shared index, so after entry 24 the cycle
                            // restarts at 0.
                            dir = moveSequence[moveIndex];
                            moveIndex = (moveIndex + 1) % moveSequence.length;
                        } else {
                            dir = 1;
                        }
                    }
                } else if (focus != null && focus.mode == 0 || board.containsPoint(posX, posY)) {
                    dir = roll < 90 ? 0 : 4;
                } else {
                    dir = roll < 50 ? 0 : 1;
                }
                board.setDirectionIndex(dir);
                // After the board updates its aim point, the actor turns toward it with setTarget
                // and returns early, but only if it is not already facing that direction.
                int dir2 = directionOf(board.aimX - posX, board.aimY - posY);
                if (directionDelta(facing, dir2) != 0) {
                    setTarget(dir2);
                    return;
                }
            } else if (this != focus && GameObject.motionMode == 0 && board.tactic == 1 &&
                    altBoard.containsPoint(GameObject.player.targetX, GameObject.player.targetY)) {
                int roll = GameScreen.randomRange(0, 99);
                int choice = roll < 30 ? 1 : 3;
                // Only choice 3 (roll 30 or above) changes the board; choice 1 leaves it
                // untouched.
                if (choice == 3) {
                    board.pickedAction = 5;
                    board.pickPhase = 1;
                }
            }
        }
    }

    /**
     * Empties both side slots and revokes canSteal from their holders.
     */
    public static void clearGuards() {
        if (guards[0] != null) {
            guards[0].canSteal = false;
            guards[0] = null;
        }
        if (guards[1] != null) {
            guards[1].canSteal = false;
            guards[1] = null;
        }
    }

    /**
     * Estimates how many steps of the given speed are needed to get from (x, y) to within reach of
     * the target. The result is the loop count plus 2.
     */
    static int countStepsToward(int speed, int x, int y, int targetX, int targetY) {
        int steps = 0;
        // The arrival radius is half the speed plus 256; for baseSpeed 780 that is 646.
        int limit = (speed >> 1) + 256;
        // offsetX and offsetY are read as the step vector after moveToward, then rescaled so their
        // approximate length matches the speed.
        moveToward(speed, targetX - x, targetY - y);
        int approxDistance = GameScreen.approxDistanceCopy(offsetX, offsetY);
        if (approxDistance != 0) {
            // Shifting left then right by 8 keeps the low 24 bits of speed with sign extension.
            // Example: offsets of length 390 with speed 780 are doubled, and the radius becomes
            // 646*780/390 = 1292.
            int shifted = speed << 8 >> 8;
            offsetX = (offsetX * shifted / approxDistance);
            offsetY = (offsetY * shifted / approxDistance);
            limit = (limit * shifted / approxDistance);
        }
        // The step count is found by advancing the point along the rescaled offsets until it lies
        // inside the radius.
        while (GameScreen.approxDistance(targetX - x, targetY - y) > limit) {
            x += offsetX;
            y += offsetY;
            steps++;
        }
        return steps + 2;
    }

    /**
     * Compares the player's x with the actor's x, shifted by an offset, on the side the board
     * faces.
     */
    public final boolean isTargetBehind() {
        int offset;
        // With bit 0x20 the offset is 16384; otherwise a coin flip picks 0 or -8192.
        if ((flags & 0x20) != 0) {
            offset = 16384;
        } else {
            offset = GameScreen.randomRange(0, 1) == 0 ? 0 : -8192;
        }
        // Example: with faceLeft, posX 1000 and offset 16384, any player x below 17384 counts;
        // with offset -8192 the player must be below -7192.
        if (board.faceLeft) {
            return GameObject.player.posX < posX + offset;
        }
        return GameObject.player.posX > posX - offset;
    }

    /**
     * Stores the action, picks a base frame from the action and current state, picks the sprite
     * sheet for mode-0 actors, then adds a facing-derived frame offset and mirror flag before
     * starting the animation.
     */
    private void setAnimation(int action) {
        int base;
        this.action = action;
        // Only the listed actions mark the object active; cases 71 and 72 force it on and 92
        // forces it off below.
        super.active = this.action == 0 || this.action == 1 || this.action == 23 || this.action == 24 || this.action == 33 || this.action == 34 || this.action == 37 || this.action == 39 || this.action == 61 || this.action == 57 || this.action == 32 || this.action == 56 || this.action == 93;
        switch (action) {
            case 0:
                if (mode == 0) {
                    if (GameState.currentActor != this || GameState.gamePhase == 0) {
                        if (GameState.gamePhase == 4) {
                            base = 31;
                            break;
                        } else {
                            base = 0;
                            break;
                        }
                    } else {
                        base = 15;
                        break;
                    }
                } else if (GameState.gamePhase == 0) {
                    base = 15;
                    break;
                } else if (GameState.gamePhase == 7) {
                    if (chasing) {
                        base = 291;
                        break;
                    } else {
                        base = 15;
                        break;
                    }
                } else if (board.side != GameState.activeSide || mode != GameState.activeIndex || GameState.turnCount < 5 || GameState.turnCount == 12) {
                    base = 15;
                    break;
                } else if (GameState.gamePhase == 3) {
                    base = 284;
                    break;
                } else {
                    base = 307;
                    break;
                }
            case 1:
            case 34:
                if (angry) {
                    base = 315;
                    break;
                } else {
                    base = 0;
                    break;
                }
            case 2:
            case 3:
                if (angry) {
                    base = 113;
                    break;
                } else {
                    base = 15;
                    break;
                }
            case 4:
            case 5:
                if (angry) {
                    if (cooldown == 2) {
                        base = 60;
                        break;
                    } else if (cooldown == 5) {
                        base = 68;
                        break;
                    } else {
                        base = 64;
                        break;
                    }
                } else {
                    base = 89;
                    break;
                }
            case 6:
            case 7:
                if (angry) {
                    if (cooldown == 2) {
                        base = 77;
                        break;
                    } else if (cooldown == 5) {
                        base = 83;
                        break;
                    } else {
                        base = 80;
                        break;
                    }
                } else {
                    base = 86;
                    break;
                }
            case 8:
            case 9:
                base = 127;
                break;
            case 10:
                if (cooldown == 2) {
                    base = 131;
                    break;
                } else if (cooldown == 5) {
                    base = 141;
                    break;
                } else {
                    base = 136;
                    break;
                }
            case 11:
                if (aimDelay >= 3) {
                    base = 55;
                    break;
                } else if (handleList[board.side] == null || handleList[board.side] == this) {
                    base = 30;
                    break;
                } else {
                    base = 55;
                    break;
                }
            case 12:
                base = 40;
                break;
            case 13:
                if (GameScreen.randomRange(0, 1) == 0) {
                    base = 183;
                } else {
                    base = 188;
                }
                // When the actor has not arrived, base 188 overrides the random pick.
                if (!arrived) {
                    base = 188;
                    break;
                }
                break;
            case 14:
                base = 168;
                break;
            case 15:
                base = 178;
                specialPose = true;
                break;
            case 16:
                base = 218;
                break;
            case 17:
                base = 228;
                break;
            case 18:
                if (cooldown2 > 0) {
                    base = 35;
                    break;
                } else {
                    base = 45;
                    break;
                }
            case 19:
            case 20:
                base = 93;
                break;
            case 21:
            case 22:
                base = 121;
                break;
            case 23:
                base = 20;
                break;
            case 24:
                base = 5;
                break;
            case 25:
            case 26:
                base = 105;
                break;
            case 27:
            case 28:
                base = 124;
                break;
            case 29:
            case 30:
                if (cooldown == 2) {
                    base = 146;
                    break;
                } else if (cooldown == 5) {
                    base = 156;
                    break;
                } else {
                    base = 151;
                    break;
                }
            case 31:
                base = 223;
                break;
            case 32:
                base = 10;
                break;
            case 33:
                base = 233;
                break;
            case 35:
                base = 258;
                break;
            case 36:
                base = 244;
                break;
            case 37:
                base = 253;
                break;
            case 38:
                base = 251;
                break;
            case 39:
                base = 307;
                break;
            case 40:
                base = 72;
                break;
            case 46:
                base = 282;
                break;
            case 47:
                base = 161;
                break;
            case 48:
                if (GameScreen.randomRange(0, 3) == 0) {
                    base = 270;
                    break;
                } else {
                    base = 272;
                    break;
                }
            case 49:
                base = 265;
                break;
            case 50:
                base = 193;
                break;
            case 51:
                base = 274;
                break;
            case 53:
                base = 260;
                break;
            case 54:
                base = 237;
                break;
            case 55:
                base = 235;
                break;
            case 56:
                base = 239;
                break;
            case 57:
                base = 262;
                break;
            case 61:
                base = 203;
                break;
            case 63:
                base = 208;
                break;
            case 71:
                base = 238;
                super.active = true;
                break;
            case 72:
                base = 249;
                super.active = true;
                break;
            case 80:
                base = 298;
                break;
            case 90:
                base = 173;
                specialPose = true;
                break;
            case 92:
                base = 280;
                super.active = false;
                break;
            case 93:
                base = 275;
                break;
            case 102:
                base = 5;
                break;
            case 103:
                base = 11;
                break;
            case 104:
                base = 12;
                break;
            case 107:
                if (angry) {
                    base = 29;
                    break;
                } else {
                    base = 223;
                    break;
                }
            case 108:
                base = 26;
                break;
            case 109:
                base = 27;
                break;
            case 110:
                base = 36;
                break;
            case 111:
            case 112:
                base = 101;
                break;
            case 115:
                base = 17;
                break;
            case 116:
                base = 15;
                break;
            case 118:
                base = 286;
                break;
            case 119:
                base = 213;
                break;
            case 122:
                base = 21;
                break;
            case 123:
                base = 19;
                break;
            case 124:
                base = 23;
                break;
            case 150:
                base = 163;
                break;
            case 151:
            case 152:
                base = 97;
                break;
            default:
                base = 15;
                break;
        }
        // Mode-0 actors other than heroCar switch between sprite sheets 5 and 6. Actions at or
        // above 150 always use sheet 5.
        if (mode == 0 && this != GameObject.heroCar) {
            if (angry) {
                if (action == 0 || action == 1) {
                    GameObject.useAltArt = false;
                }
            }
            Sprite sprite;
            // Sheet 6 is used for actions at or below 0 or at or above 100, except action 0 of the
            // current actor and non-angry action 107.
            if ((action <= 0 || action >= 100) && (GameState.currentActor != this || action != 0)) {
                if (action != 107 || angry) {
                    spriteIndex = 6;
                    sprite = GameScreen.sprites[6];
                } else {
                    spriteIndex = 5;
                    sprite = GameScreen.sprites[5];
                }
            } else {
                spriteIndex = 5;
                sprite = GameScreen.sprites[5];
            }
            if (action >= 150) {
                sprite = GameScreen.sprites[5];
                spriteIndex = 5;
            }
            // A sheet change sets animChanged. If the action then skips the frame update, the flag
            // stays set until a later call that does update.
            if (this.anim.currentSprite != sprite) { // set the new sprite set
                animChanged = true;
                this.anim.setSprite(sprite);
            }
        }
        // frame offset from the facing, plus whether the frame is mirrored
        int dirIndex = facing - 1 & 7;
        // dirIndex is (facing - 1) & 7, and indexes above 4 are mirrored. Example: facing 7 gives
        // 6, flipped to 8 - 6 = 2; facing 0 gives 7, flipped to 1.
        boolean flip = dirIndex > 4;
        boolean update = true;
        switch (action) {
            case 0:
                if (base == 284) {
                    if (posY <= 0) {
                        flip = board.faceLeft ? false : true;
                        dirIndex = 0;
                        base = 285;
                        break;
                    } else {
                        flip = board.faceLeft ? false : true;
                        dirIndex = 0;
                        break;
                    }
                } else {
                    if (flip) {
                        dirIndex = 8 - dirIndex;
                    }
                    break;
                }
            case 1:
            case 10:
            case 11:
            case 12:
            case 14:
            case 15:
            case 16:
            case 17:
            case 18:
            case 23:
            case 24:
            case 29:
            case 30:
            case 31:
            case 32:
            case 34:
            case 36:
            case 37:
            case 39:
            case 40:
            case 49:
            case 50:
            case 56:
            case 60:
            case 61:
            case 63:
            case 90:
            case 93:
            case 119:
            case 150:
                if (flip) {
                    dirIndex = 8 - dirIndex;
                }
                break;
            case 2:
                flip = false;
                break;
            case 3:
                // Subtraction binds tighter than &, so this is (8 - dirIndex) & 7; facing 1 gives
                // 0.
                dirIndex = 8 - dirIndex & 7;
                flip = true;
                break;
            case 4:
            case 9:
            case 19:
            case 25:
            case 111:
            case 151:
                // Four-frame actions halve the index without mirroring; facing 3 gives dirIndex 2,
                // then 1.
                dirIndex >>= 1;
                flip = false;
                break;
            case 5:
            case 8:
            case 20:
            case 26:
            case 112:
            case 152:
                // Evaluates as (4 - (dirIndex >> 1)) & 3 with the frame mirrored; facing 3 gives
                // 3.
                dirIndex = 4 - (dirIndex >> 1) & 3;
                flip = true;
                break;
            case 6:
            case 7:
            case 21:
            case 22:
            case 27:
            case 28:
                if (flip) {
                    // Mirrored indexes are reflected before halving, so facing 7 (index 6) becomes
                    // 1.
                    dirIndex = (8 - dirIndex) >> 1;
                    break;
                } else {
                    dirIndex >>= 1;
                    break;
                }
            case 13:
                if (GameObject.player.velY < 0) {
                    // The frame adjusts to the player's vertical velocity: moving up remaps index
                    // 6 on base 188 to 4 and swaps 1 and 7 by XOR 2 (1 becomes 3, 7 becomes 5);
                    // moving down swaps 3 and 5 the same way.
                    if (dirIndex == 6 && base == 188) {
                        dirIndex = 4;
                    } else if (dirIndex == 1 || dirIndex == 7) {
                        dirIndex ^= 2;
                    }
                } else if (GameObject.player.velY > 0 && (dirIndex == 3 || dirIndex == 5)) {
                    dirIndex ^= 2;
                }
                if (flip) {
                    dirIndex = 8 - dirIndex;
                }
                break;
            case 33:
            case 35:
            case 38:
            case 48:
            case 53:
            case 92:
                // Two-frame actions are mirrored for facings 6, 7, 0 and 1, and use frame 1 for
                // facings 3 to 6.
                flip = facing > 5 || facing < 2;
                if (facing > 2 && facing < 7) {
                    dirIndex = 1;
                } else {
                    dirIndex = 0;
                }
                break;
            case 46:
                if (posY <= 0) {
                    flip = posX > GameState.midX;
                    dirIndex = 0;
                    base = 283;
                } else {
                    flip = posX > GameState.midX;
                    dirIndex = 0;
                }
                break;
            case 47:
                dirIndex = posY < 0 ? 0 : 1;
                flip = posX > 0;
                break;
            case 51:
                dirIndex = 0;
                break;
            case 54:
                dirIndex = 0;
                flip = posX < 0;
                break;
            case 55:
                dirIndex = posY < 0 ? 0 : 1;
                flip = posX < 0;
                break;
            case 57:
                flip = false;
                dirIndex = 0;
                if (facing == 2) {
                    base = 263;
                    break;
                } else if (facing == 6) {
                    base = 264;
                    break;
                } else if (facing == 0) {
                    base = 262;
                    flip = true;
                    break;
                }
                break;
            case 71:
                dirIndex = 0;
                flip = posX > 0;
                break;
            case 72:
                dirIndex = 0;
                flip = true;
                break;
            case 80:
                dirIndex = facing == 2 ? 0 : 1;
                flip = facing == 6;
                break;
            case 100:
            case 105:
                base = 9;
                dirIndex = 0;
                flip = posX > 0;
                break;
            case 101:
            case 106:
                base = 10;
                dirIndex = 0;
                flip = posX > 0;
                break;
            case 102:
            case 115:
            case 116:
            case 122:
            case 123:
                if (facing > 6 || facing < 2) {
                    dirIndex = 0;
                } else {
                    dirIndex = 1;
                }
                flip = posX > 0;
                break;
            case 103:
            case 104:
                dirIndex = 0;
                flip = posX > 0;
                break;
            case 107:
                if (angry) {
                    if (facing > 6 || facing <= 2) {
                        dirIndex = 0;
                    } else {
                        dirIndex = 1;
                    }
                    flip = posX > 0;
                    break;
                } else {
                    if (flip) {
                        dirIndex = 8 - dirIndex;
                    }
                    break;
                }
            // Action 109 has no break, so it adds one to base when mirrored and then shares the
            // zero dirIndex of 108.
            case 109:
                if (flip) {
                    base++;
                }
            case 108:
                dirIndex = 0;
                break;
            case 110:
            case 124:
                // Uses the next frame when the stored target lies in directions 3 to 5.
                int directionOf = directionOf(targetX2 - posX, targetY2 - posY);
                if (directionOf > 2 && directionOf < 6) {
                    base++;
                }
                dirIndex = 0;
                break;
            case 113:
                base = 8;
                dirIndex = 0;
                flip = posX > 0;
                break;
            case 114:
                base = 7;
                dirIndex = 0;
                flip = posX > 0;
                break;
            case 118:
                if (flip) {
                    dirIndex = 8 - dirIndex;
                }
                break;
            // Unlisted actions set no frame, so the previous animation keeps playing even though
            // action and active were updated.
            default:
                update = false;
                break;
        }
        // A change of mirror also counts as an animation change; the flag is cleared once the
        // frame is applied.
        if (update) {
            if (super.flipped != flip) {
                animChanged = true;
            }
            super.flipped = flip;
            setAnimationReversible(base + dirIndex, animChanged, super.active);
            animChanged = false;
        }
    }

    /**
     * Tests whether the target lies in the open half-plane ahead of the current facing: facing 0
     * needs dy > 0, facing 2 needs dx < 0, and a diagonal compares dy with ±dx. Facings outside
     * 0..7 return false.
     */
    public final boolean canReach(int tx, int ty) {
        int dx = tx - this.posX;
        int dy = ty - this.posY;
        switch (this.facing) {
            case 0:
                return dy > 0;
            case 1:
                return dy > dx;
            case 2:
                return dx < 0;
            case 3:
                return dy < -dx;
            case 4:
                return dy < 0;
            case 5:
                return dy < dx;
            case 6:
                return dx > 0;
            case 7:
                return dy > -dx;
            default:
                return false;
        }
    }

    /**
     * Tests the same kind of half-plane for an explicit direction, but with a different numbering
     * from canReach: here 0 means dx > 0 and 2 means dy > 0. Example: a target 10 right and 5
     * below passes dir 1 (5 > -10) but fails dir 3 (5 > 10 is false).
     */
    public final boolean isInDirection(int tx, int ty, int dir) {
        int dx = tx - this.posX;
        int dy = ty - this.posY;
        switch (dir) {
            case 0:
                return dx > 0;
            case 1:
                return dy > -dx;
            case 2:
                return dy > 0;
            case 3:
                return dy > dx;
            case 4:
                return dx < 0;
            case 5:
                return dy < -dx;
            case 6:
                return dy < 0;
            case 7:
                return dy < dx;
            default:
                return false;
        }
    }
}
