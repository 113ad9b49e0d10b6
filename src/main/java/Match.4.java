/**
 * Plans, each tick, the queued orders for one side's pieces, one Match per side. `sides` holds
 * both sides, indexed by 0 and 1 (the code reads `sides[1 - side]`), and `opponent` links to the
 * other side so a piece can follow or react to an opposing piece. `planUnits` walks `pieces[10]`
 * down to `pieces[0]`. For each piece that is not dead, it picks a behaviour from `actionId`,
 * which is refreshed from `dwellTicks` when the piece's `actionDone` flag is raised. It then
 * writes orders into that piece's block of `actionQueue` through `clearQueue` and `enqueueMove`,
 * and `actionTimers[j]` decides whether a fresh plan is started. Several fields are static and so
 * shared by both sides, among them the planning buffers `movePlans` and `bestDistance`, the search
 * flags, `lastKey` and `mode3`.
 */
public final class Match {

    /**
     * Two Match objects, one per side; `planUnits` looks up the other side as `sides[1 - side]`,
     * so `side` must be 0 or 1 whenever that lookup runs.
     */
    public static Match[] sides;
    public static Match current;
    public Match opponent;
    public static int currentSide2;
    public boolean mirrored;
    public static int homeSide = 0;
    public int counter;
    /**
     * Holds 18 slots, but `planUnits` only visits indexes 10 down to 0.
     */
    public Unit[] pieces = new Unit[18];
    public int lastUnit;
    public int altUnit;
    public int backupUnit;
    public int anchorX;
    public Unit target;
    public int side;
	public int direction = -1;
    public int anchorX3;
    public int anchorY3;
    public int anchorX4;
    public int anchorY4;
    /**
     * Countdown that `planUnits` compares with step counts while `exposed` is set. It is lowered
     * by `Racer.ticks` each time the piece keeps waiting, and once it drops below zero the piece
     * stops waiting and goes for the player.
     */
    private int waitTimer = -1;
    /**
     * Added to both route step counts before they are compared with `waitTimer`, so a larger bias
     * makes the piece wait less.
     */
    public int stepBias;
    public int level;
    public boolean exposed;
    public static int activeSideIndex;

/**
 * Eight-direction neighbour table read at two offsets: for a direction `d` in 0..7,
 * `neighborOffsets[d + 2]` is the x step and `neighborOffsets[d]` is the y step. For example, `d =
 * 0` gives (0, -1), `d = 1` gives (1, -1) and `d = 2` gives (1, 0). Ten entries let `d + 2` reach
 * index 9 without wrapping.
 */
private static final int[] neighborOffsets = {
        -1, -1,  0, 1,  1, 1, 0, -1, -1, -1
    };
    
    private byte[] deltaTable2 = new byte[44];
	public static int cursorX;
    public static int cursorY;
    private static boolean[] blocked = new boolean[9];
    /**
     * One flag per piece index 0..10. A raised flag makes `planUnits` take its reset path: it
     * refreshes `actionId` from `dwellTicks` and clears the flag once it has been handled.
     */
    public boolean[] actionDone = new boolean[11];
    private int idleTicks = 0;
     private static int lastIndex;
    private static int lastKey = 0;
    private static int mode3 = 0;
/**
 * Filled by `planMove`, whose return value picks a row. Column 0 holds the plan kind (1, 3, 5, 6
 * or 10000 are handled), and columns 2 and 3 hold the target x and y.
 */
private static int[][] movePlans = new int[8][4];
public int lastTurn;
    private int lastMove;
private static int[][] costTable = new int[8][3];
    /**
     * These static search flags, together with `bestDistance` below, are reset right before
     * `planMove` on the `actionId` 1 path. They are shared by both sides, so each plan starts from
     * the same cleared state.
     */
    private static boolean firstPass = true;
    private static boolean pathFound = false;
    private static boolean alreadyBlocked = false;
    private static int bestDistance;
    private int attackDelay;
    /**
     * Starts at 5. It counts down while side-step plans keep the piece left of `bestX - 1`, and is
     * reset to 5 otherwise.
     */
    private int sideStepCount = 5;
private int bestX;
    static Unit bestTarget;
/**
 * Per-piece order buffer: piece `j` owns the 16 ints starting at `j << 4`, so 11 pieces need 11 *
 * 16 = 176. The first int of a block is compared with order codes such as 1, 7 and 8.
 */
protected int[] actionQueue = new int[176];
    /**
     * Per-piece state checked against 0 before most replanning; a nonzero value makes `planUnits`
     * leave the queued orders alone. The waiting branch sets it to 1 directly.
     */
    private int[] actionTimers = new int[11];
    private int exitTicks;
    public static int gameMode = -1;
     public static int actionType;
    
public static int frightenTimer;
    /**
     * Parameter passed with order 200 in the `actionId` 20 and 21 cases. The value 14 switches
     * aiming to the point (`offsetY`, `aimIndex`), and 12 becomes 13 when the piece is below y =
     * 0.
     */
    private int frameOverride = 0;
    /**
     * `offsetX` is a tick countdown that delays the final step of `actionId` 20. `offsetY` is used
     * as an x coordinate when `frameOverride` is 14.
     */
    private int offsetX, offsetY;
    private int aimIndex;
   public static Unit attacker = null;
    public static Unit currentTarget = null;
public int waitTicks;

  // Plans the queued moves of every living piece of this side for the current tick.
  private void planUnits() {
            // Reference piece for the formation logic. `blockingUnit` wins over `bottomInstance`,
            // and `pivot` stays null when neither is set, which disables the pivot-based cases
            // below.
            Unit pivot = null;
 
            if (Unit.blockingUnit != null) {
                pivot = Unit.blockingUnit;
            } else if (Unit.bottomInstance != null) {
                pivot = Unit.bottomInstance;
            } 
 
            // Runs from index 10 down to 0, so piece 0 is planned last in each tick.
            for (int j = 10; j >= 0; j--) {
                Unit unit2;
                // Dead pieces get no orders at all this tick, and their `actionDone` flags are
                // left as they are.
                if ((unit2 = pieces[j]).dead != 0) {
                    continue;
                }
 
                // Applies only to pieces other than piece 0, and only while `Racer.exposed` is set
                // or the mode is 4, outside difficulty 5. In mode 8 it also needs an `actionType`
                // of 4 or more. Because the following else-if belongs to this test, the formation
                // check for `bestTarget` is only reached when this test fails.
                if (j != 0 && (Racer.exposed || gameMode == 4) && GameScreen.difficultyLevel != 5 && (gameMode != 8 || (actionType >= 4))) {
 
                    // Pieces on this side are exempt when `side` equals `GameScreen.cursorRow2`
                    // and their slot matches the `moveSlots` entry at row and column `cursorRow2`.
                    // Those pieces fall through to the normal planning further down.
                    if (side != GameScreen.cursorRow2 || unit2.slot != GameScreen.moveSlots[GameScreen.cursorRow2][GameScreen.cursorRow2]) {
 
                        // A raised done flag throws the piece's old queue away before the idle
                        // orders below can be rebuilt.
                        if (actionDone[j]) {
                            clearQueue(j);
                            actionDone[j] = false;
                        }
 
                        // With nothing running, the piece is sent to the cell (`targetRot`,
                        // `targetCol`) converted to coordinates, turned to `facing`, and then made
                        // to wait a random 5 to 15.
                        if (actionTimers[j] == 0) {
 
                            unit2.gridX = cellToCoord(unit2.targetRot);
                            unit2.gridY = cellToCoord(unit2.targetCol);
                            unit2.actionId = unit2.dwellTicks;
                            enqueueMove(j, 1, unit2.gridX, unit2.gridY, 1);
 
                            enqueueMove(j, 6, -1, -1, unit2.facing);
                            enqueueMove(j, 12, -1, -1, GameScreen.randomInRange(5, 15));
                        }
                        // Every piece that takes this branch skips the rest of the loop body,
                        // whether or not new orders were queued.
                        continue;
                    }
 
                } else if (Unit.phase == 5 && Unit.subPhase == 3 && bestTarget != null && bestTarget.slot == j) {
                    // During phase 5, sub-phase 3, the piece in `bestTarget`'s slot is sent one
                    // cell right of `bestX`, keeping `bestTarget`'s y. No other planning is done
                    // for it that tick.
                    clearQueue(j);
                    enqueueMove(j, 1, cellToCoord(bestX + 1), bestTarget.y, 1);
                    continue;
                }
 
                // A piece that is this side's active target and is not alert keeps that role only
                // while `direction` is 1. In every other case the `activeTargets` entry is cleared
                // at the end of the block.
                if (Unit.activeTargets[side] != null && Unit.activeTargets[side] == unit2 && !unit2.alert) {
                    if (direction == 1) {
 
                        // An aggressive target is sent to cell 16, keeping its y. Its aggressive
                        // flag is dropped and its `actionId` forced to 4, so this order is issued
                        // once.
                        if (unit2.aggressive) {
                            clearQueue(j);
                            enqueueMove(j, 1, cellToCoord(16), unit2.y, 1);
                            unit2.aggressive = false;
                            unit2.actionId = 4;
 
                            continue;
 
                        }
 
                        // While its timer is running, the target keeps its entry and is not
                        // replanned.
                        if (actionTimers[j] != 0) {
                            continue;
                        }
 
                    }
 
 
 
                    Unit.activeTargets[side] = null;
                }
 
                // Set when the piece's done flag is consumed this tick. Many `actionId` cases
                // below use it to rebuild their orders from scratch.
                boolean flag = false;
 
                // Piece 0 consumes its done flag directly when the mode is 0, or `actionType` is
                // nonzero, or the mode is 8 below difficulty 5.
                if (j == 0 && actionDone[j] && (gameMode == 0 || actionType != 0 || (gameMode == 8 && GameScreen.difficultyLevel != 5))) {
                    flag = true;
                    unit2.actionId = unit2.dwellTicks;
                    actionDone[j] = false;
                } else if (unit2.dwellTicks != 5 && unit2.dwellTicks != 1 && unit2.dwellTicks != 3 && unit2.dwellTicks != 2 && unit2.dwellTicks != 4 && unit2.dwellTicks != 7
                        && unit2.dwellTicks != 34 && unit2.dwellTicks != 8 && gameMode == 0) {
                    // Only reached in mode 0, for `dwellTicks` values outside {1, 2, 3, 4, 5, 7,
                    // 8, 34}. The queue is cleared only if the current `actionId` is one of the
                    // listed movement kinds or -1.
                    if (actionDone[j]) {
                        if (unit2.actionId == 5 || unit2.actionId == 1 || unit2.actionId == 7 || unit2.actionId == 8 || unit2.actionId == -1 || unit2.actionId == 3 || unit2.actionId == 2 || unit2.actionId == 4) {
                            clearQueue(j);
                            unit2.actionId = unit2.dwellTicks;
                        }
 
                        // When `canChase` passes, the piece takes its destination cell as its
                        // current cell and grid point, and the flag is consumed. If the check
                        // fails, `actionDone[j]` stays raised for the next tick.
                        if (canChase(j)) {
                            unit2.actionId = unit2.dwellTicks;
                            unit2.cellX = unit2.destX;
                            unit2.cellY = unit2.destY;
                            unit2.gridX = cellToCoord(unit2.cellX);
                            unit2.gridY = cellToCoord(unit2.cellY);
                            flag = true;
                        }
 
                    }
 
                } else {
                    // In this branch `actionId` follows `dwellTicks` on every tick, not only when
                    // the done flag is raised.
                    unit2.actionId = unit2.dwellTicks;
                    if (actionDone[j]) {
                        flag = true;
                        // `dwellTicks` 1 requeues a move to the existing grid point. `dwellTicks`
                        // 34 keeps the position untouched. Every other value adopts the
                        // destination cell as the new cell and grid point.
                        if (unit2.dwellTicks == 1 || unit2.dwellTicks == 34) {
                            if (unit2.dwellTicks == 1) {
                                clearQueue(j);
                                enqueueMove(j, 1, unit2.gridX, unit2.gridY, 1);
                            }
                        } else {
                            unit2.cellX = unit2.destX;
                            unit2.cellY = unit2.destY;
                            unit2.gridX = cellToCoord(unit2.cellX);
                            unit2.gridY = cellToCoord(unit2.cellY);
 
                        }
 
                        // `dwellTicks` 8 copies `linkIndex` into `targetIndex`. `dwellTicks` 7
                        // instead copies the linked opponent piece's `nextStep` into its
                        // `pendingStep`.
                        if (unit2.dwellTicks == 8) {
                            unit2.targetIndex = unit2.linkIndex;
                        } else if (unit2.dwellTicks == 7) {
                            opponent.pieces[unit2.unitIndex].pendingStep = opponent.pieces[unit2.unitIndex].nextStep;
                        } 
 
                    }
 
                }
 
                // Clears the flag for every path that set `flag`, including the `canChase` path,
                // which did not clear it itself.
                if (flag) {
                    actionDone[j] = false;
 
                }
 
                // Keeps the grid target inside x ±135168 (528 << 8) and y ±86016 (336 << 8),
                // whatever the cases above wrote.
                unit2.gridX = GameScreen.clamp(unit2.gridX, -135168, 135168);
                unit2.gridY = GameScreen.clamp(unit2.gridY, -86016, 86016);
 
                // With operator precedence this reads: mode 0, or an `actionType` other than 0 and
                // 12. In that situation piece 0 is steered directly and the `actionId` switch is
                // skipped for it.
                if (j == 0 && (gameMode == 0 || actionType != 0 && actionType != 12)) {
                    steer(unit2, unit2.distance);
 
                } else {
                    // Each case below chooses orders from the piece's current `actionId`. Codes 6,
                    // 23 and any value without a case queue nothing.
                    switch (unit2.actionId) {
                        case 1: // '\001'
 
                            // The whole planning block runs only when the piece can fire and the
                            // side is not exposed. The break at its end means the later flag and
                            // waiting logic of this case is skipped even while the timer runs.
                            if (!exposed && unit2.canFire()) {
                                if (actionTimers[j] == 0) {
 
                                    // Resets this side's and the shared planning state so that
                                    // `planMove` starts a fresh search.
                                    exitTicks = -1;
                                    lastMove = -1;
                                    firstPass = true;
                                    bestDistance = -1;
                                    alreadyBlocked = false;
                                    pathFound = false;
 
                                    int attack2 = planMove(unit2);
 
                                    int dist;
                                    // The distance is taken before `clearQueue`, from the plan's
                                    // target (columns 2 and 3) to the piece.
                                    dist = GameScreen.approxHypot(movePlans[attack2][2] - unit2.x, movePlans[attack2][3] - unit2.y);
                                      clearQueue(j);
 
                                    // Picks how to approach the target: 0 means plain, 1 means a
                                    // leading order 9 toward the target, and 2 means order 10/11
                                    // variants without the extra order 13. Plans of kind 1 always
                                    // keep style 0.
                                    int moveStyle = 0;
 
                                    if (movePlans[attack2][0] != 1) {
                                        int rand = GameScreen.randomInRange(0, 9);
 
                                        // On stages 1 and 10, when the current chaser is not in
                                        // slot 0, the roll is forced to 9, which lands in the
                                        // style 2 branch.
                                        if ((Racer.stage == 1 || Racer.stage == 10) && Unit.currentChaser != null && Unit.currentChaser.slot != 0) {
                                            rand = 9;
                                        }
 
                                        // Assuming a 0..9 roll, 0 to 4 gives style 0, and 5 to 7
                                        // gives style 1 unless the piece already faces the target.
                                        // The remaining rolls give style 2.
                                        if (rand <= 4) {
                                            moveStyle = 0;
                                        } else if (rand <= 7) {
                                            if (Unit.quantizeAngle(movePlans[attack2][2] - unit2.x, movePlans[attack2][3] - unit2.y) == unit2.heading) {
                                                moveStyle = 0;
                                            } else {
                                                moveStyle = 1;
                                            }
 
                                        } else {
                                            moveStyle = 2;
 
                                            // `&&` binds tighter than `||`: kind 5 always falls
                                            // back to style 1, while kinds 6, 3 and 10000 fall
                                            // back to it only beyond 87040 (340 << 8).
                                            if (movePlans[attack2][0] == 5 || (movePlans[attack2][0] == 6 || movePlans[attack2][0] == 3 || movePlans[attack2][0] == 10000) && dist > 0x15400) {
                                                moveStyle = 1;
                                            }
 
                                        }
 
 
                                    }
 
                                    // Style 1 is dropped to 0 when this side's own chaser is in
                                    // slot 0.
                                    if (moveStyle == 1 && (Unit.currentChaser != null && Unit.currentChaser.slot == 0) && Unit.currentChaser.game.side == side) {
                                        moveStyle = 0;
                                    }
 
                                    if (moveStyle == 1) {
 
                                        // A kind 10000 plan has no usable target point for order
                                        // 9, so the side edge is used instead: x +135168 when
                                        // mirrored and -135168 otherwise, with y 0.
                                        if (movePlans[attack2][0] == 10000) {
                                            enqueueMove(j, 9, mirrored ? 135168 : -135168, 0, -1);
                                        } else {
                                            enqueueMove(j, 9, movePlans[attack2][2], movePlans[attack2][3], -1);
                                        }
 
                                    }
 
                                    // Styles 0 and 1 add order 13 here. Style 2 adds it after its
                                    // own order, in cases 3, 6 and 10000.
                                    if (moveStyle != 2) {
                                        enqueueMove(j, 13, -1, -1, -1);
                                    }
 
                                    // Turns the plan kind into a movement order. Orders 3 and 2 go
                                    // with kinds 3 and 6, and style 2 replaces both with order 10.
                                    switch (movePlans[attack2][0]) {
                                        case 1: // '\001'
                                            // A kind 1 plan discards everything queued above,
                                            // including orders 9 and 13, and only turns using
                                            // `attackDelay`.
                                            clearQueue(j);
                                            enqueueMove(j, 6, -1, -1, attackDelay);
                                            break;
 
                                        case 5: // '\005'
                                            enqueueMove(j, 1, movePlans[attack2][2], movePlans[attack2][3], -1);
                                            break;
 
                                        case 3: // '\003'
                                            if (moveStyle != 2) {
                                                enqueueMove(j, 3, movePlans[attack2][2], movePlans[attack2][3], -1);
                                            } else {
                                                enqueueMove(j, 10, movePlans[attack2][2], movePlans[attack2][3], -1);
                                                enqueueMove(j, 13, -1, -1, -1);
                                            }
 
                                            break;
 
                                        case 6: // '\006'
                                            if (moveStyle != 2) {
                                                enqueueMove(j, 2, movePlans[attack2][2], movePlans[attack2][3], -1);
                                            } else {
                                                enqueueMove(j, 10, movePlans[attack2][2], movePlans[attack2][3], -1);
                                                enqueueMove(j, 13, -1, -1, -1);
                                            }
 
                                            break;
 
                                        // Kind 10000 heads for the side edge. The piece goes
                                        // forward only when its heading is within one step of the
                                        // edge direction; otherwise the queue is replaced by a
                                        // single turn.
                                        case 10000:
                                            int facingAng1;
                                            int tx;
                                            // When the player is beyond |x| 132608 (518 << 8), the
                                            // edge target moves out to 136448 (533 << 8) instead
                                            // of 135168. The sign follows `mirrored`.
                                            if (Math.abs(Racer.playerObject.x) > 132608) {
                                                tx = mirrored ? 136448 : -136448;
                                            } else {
                                                tx = mirrored ? 135168 : -135168;
                                            }
 
                                            // The heading difference is compared without wrapping,
                                            // so only raw values within ±1 count. For example,
                                            // facing 3 and heading 2 gives 1 and passes.
                                            if ((facingAng1 = Unit.quantizeAngle(tx - unit2.x, 0 - unit2.y)) - unit2.heading <= 1 && facingAng1 - unit2.heading >= -1) {
                                                if (moveStyle != 2) {
                                                    enqueueMove(j, 4, -1, -1, GameScreen.randomInRange(0, Unit.baseSpeed));
                                                } else {
                                                    enqueueMove(j, 11, -1, -1, -1);
                                                    enqueueMove(j, 13, -1, -1, -1);
 
                                                }
 
                                            } else {
                                                clearQueue(j);
                                                enqueueMove(j, 6, -1, -1, headingIndex(2));
 
                                            }
 
                                            break;
 
                                    }
 
                                } 
 
                                break;
 
                            }
 
                            // Reached when the piece cannot fire or the side is exposed. A
                            // consumed done flag rebuilds the queue from scratch.
                            if (flag) {
                                clearQueue(j);
 
                                if (!exposed) {
                                     
                                    // Unexposed, alert pieces get a wait of half their `holeCount`
                                    // first, for example 7 >> 1 = 3. This applies only when
                                    // `direction` is -1, no bottom instance exists, a chaser
                                    // exists, bit 0x20 of the flags is clear, and either the stage
                                    // is 0 or the chaser is in slot 0.
                                    if (direction == -1 && unit2.alert && Unit.bottomInstance == null && Unit.currentChaser != null && (unit2.flags & 0x20) == 0 && (Racer.stage == 0 || Unit.currentChaser.slot == 0)) {
                                        enqueueMove(j, 12, -1, -1, unit2.holeCount >> 1);
                                    }
 
                                    enqueueMove(j, 1, unit2.gridX, unit2.gridY, 1);
                                    break;
 
                                }
 
                                // When exposed, the piece only turns toward (`anchorX4`,
                                // `anchorY4`), and only if `wrapDelta` reports a heading
                                // difference.
                                int facingAng1 = Unit.quantizeAngle(anchorX4 - unit2.x, anchorY4 - unit2.y);
                                if (Unit.wrapDelta(unit2.heading, facingAng1) != 0) {
                                    enqueueMove(j, 6, -1, -1, facingAng1);
                                }
 
                                break;
 
                            }
 
                            // Waiting logic while exposed. The piece compares how many steps its
                            // routes need to reach (`anchorX3`, `anchorY3`) with `waitTimer`, and
                            // leaves only when the timing matches.
                            if (exposed && actionTimers[j] == 0) {
                                int ta;
                                int approach = -1;
                                // If the primary route plus bias needs more steps than
                                // `waitTimer`, the secondary route is measured instead, and
                                // `approach` becomes 0 for the move below.
                                if ((ta = Unit.countSteps(unit2.primaryRoute, unit2.x, unit2.y, anchorX3, anchorY3) + stepBias) > waitTimer) {
                                    ta = Unit.countSteps(unit2.secondaryRoute, unit2.x, unit2.y, anchorX3, anchorY3) + stepBias;
                                    approach = 0;
                                }
 
                                // Still early: the timer counts down, the first queue int becomes
                                // -1 and `actionTimers[j]` is set to 1. This holds the piece in
                                // place and marks it busy for the next tick.
                                if ((ta < waitTimer)) {
                                    waitTimer -= Racer.ticks;
                                    actionQueue[j << 4] = -1;
                                    actionTimers[j] = 1;
 
                                    break;
                                }
 
                                clearQueue(j);
 
                                // An exact match sends the piece to the anchor. A step count above
                                // the timer instead sends it straight at the player's grid point
                                // and ends the exposed state.
                                if (ta == waitTimer) {
                                    enqueueMove(j, 1, anchorX3, anchorY3, approach);
                                } else {
                                    enqueueMove(j, 1, Racer.playerObject.gridX, Racer.playerObject.gridY, 1);
                                    exposed = false;
                                    waitTicks = 0;
                                }
 
                                // If this is the active side and the other side's view box
                                // contains the piece, order 11 is queued before the closing order
                                // 13.
                                if (side == Match.activeSideIndex && sides[1 - side].isInViewBox(unit2.x, unit2.y)) {
                                    enqueueMove(j, 11, -1, -1, -1);
                                }
 
                                enqueueMove(j, 13, -1, -1, -1);
                                break;
 
                            }
 
                            // Exposed with a running timer: once the countdown falls below zero,
                            // outside attract mode, the piece rushes the player's current
                            // position.
                            if (exposed) {
                                waitTimer -= Racer.ticks;
                                if (waitTimer < 0 && !GameScreen.attractMode) {
                                    clearQueue(j);
                                    enqueueMove(j, 1, Racer.playerObject.x, Racer.playerObject.y, 1);
                                    exposed = false;
                                    waitTicks = 0;
                                }
 
                            } else {
                                // Not exposed: the chase target is refreshed to the player's
                                // position in four cases. The piece is the bottom instance itself,
                                // the bottom instance belongs to the other side, the player has
                                // zero velocity, or the player is grounded.
                                if (Unit.bottomInstance == unit2 || Unit.bottomInstance != null && Unit.bottomInstance.game.side != side || Racer.playerObject.velX == 0 && Racer.playerObject.velY == 0 || Racer.grounded) {
                                    clearQueue(j);
                                    enqueueMove(j, 1, Racer.playerObject.x, Racer.playerObject.y, 1);
                                }
 
                            }
 
                            break;
 
                        case 0: // '\0'
                        case 2: // '\002'
                        case 3: // '\003'
                        case 4: // '\004'
                        case 10: // '\n'
                            if (gameMode == 8) {
                                clearQueue(j);
                                break;
 
                            }
 
                            // The move parameter becomes 1 only when the grid point is more than
                            // 12800 (50 << 8) away; otherwise it is -1.
                            int run = -1;
                            // `approxHypot` measures how far the piece is from its grid point.
                            if (GameScreen.approxHypot(unit2.gridX - unit2.x, unit2.gridY - unit2.y) > 0x3200) {
                                run = 1;
                            }
 
                            if (flag) {
                                clearQueue(j);
                                enqueueMove(j, 1, unit2.gridX, unit2.gridY, run);
                                enqueueMove(j, 6, -1, -1, -1);
 
                            } else if (actionTimers[j] == 0) {
                                // With no pivot, the piece just turns in place with default
                                // parameters.
                                if (pivot == null) {
                                    enqueueMove(j, 6, -1, -1, -1);
                                } else if (direction == 1) {
                                    // Bits 0x2, 0x4 and 0x8 of `keyState` must all be clear for
                                    // either repositioning move below to be queued.
                                    if (toCell(unit2.x) > bestX && (BaseGameCanvas.keyState & 0xe) == 0) {
                                        if (isOnBoard(bestX - 1, toCell(unit2.y))) {
                                            enqueueMove(j, 1, cellToCoord(bestX - 1), cellToCoord(toCell(unit2.y)), run);
                                            enqueueMove(j, 6, -1, -1, -1);
 
                                        }
 
                                    } else if (unit2.distance <= 0x4000 && (BaseGameCanvas.keyState & 0xe) == 0) {
                                        // Steps two directions clockwise or anticlockwise from the
                                        // pivot's heading, depending on `isFacingPointDir`. For
                                        // example, heading index 7 plus 2 gives 9 & 7 = 1, whose
                                        // neighbour offset is (+1, -1).
                                        boolean orientation = pivot.isFacingPointDir(unit2.x, unit2.y, pivot.heading);
                                        int dir = orientation ? 2 : -2;
                                        dir = headingIndex(pivot.heading) + dir & 7;
                                        // The neighbour cell must be on the board, or nothing is
                                        // queued this tick.
                                        if (isOnBoard(toCell(unit2.x) + neighborOffsets[dir + 2], toCell(unit2.y) + neighborOffsets[dir])) {
                                            enqueueMove(j, 1, cellToCoord(toCell(unit2.x) + neighborOffsets[dir + 2]), cellToCoord(toCell(unit2.y) + neighborOffsets[dir]), run);
                                            enqueueMove(j, 6, -1, -1, -1);
 
                                        }
 
                                    } else if ((gameMode == 5 || gameMode == 7 || gameMode == 6) && unit2.dwellTicks == 4) {
                                        // In modes 5, 6 and 7 a piece whose `dwellTicks` is 4 is
                                        // placed near its cell. Its done flag is raised by slot,
                                        // so the flag path handles it on a later tick.
                                        placeNear(unit2.slot, unit2.cellX, unit2.cellY, false);
                                        actionDone[unit2.slot] = true;
 
                                    } 
 
                                } 
 
                            } 
 
                            break;
 
                        case 5: // '\005'
                            // Replans when idle, or when the timer is 1, the first queued order is
                            // 1, and the piece can spawn.
                            if (actionTimers[j] == 0 || (actionTimers[j] == 1 && actionQueue[j << 4] == 1 && unit2.canSpawn())) {
                                int plan2 = planMove(unit2);
 
                                // A kind 5 plan counts down only while the piece sits left of
                                // `bestX - 1` and the count is at most 5; otherwise the count goes
                                // back to 5. A kind 1 plan then raises it, to 6 right after a
                                // reset.
                                if (movePlans[plan2][0] == 5 && toCell(unit2.x) < bestX - 1 && sideStepCount <= 5) {
                                    --sideStepCount;
                                } else {
                                    sideStepCount = 5;
                                }
 
                                if (movePlans[plan2][0] == 1) {
                                    ++sideStepCount;
                                }
 
                                switch (movePlans[plan2][0]) {
                                    case 1: // '\001'
                                        clearQueue(j);
                                        enqueueMove(j, 6, -1, -1, attackDelay);
                                        break;
 
                                    case 5: // '\005'
                                        // A kind 5 plan reuses the last turn (order 5) while
                                        // `lastTurn` is set and the piece's state is 0 or 1.
                                        // Otherwise it moves to the plan's target point.
                                        if (lastTurn != -1 && (unit2.state == 1 || unit2.state == 0)) {
                                            enqueueMove(j, 5, -1, -1, lastTurn);
                                        } else {
                                            enqueueMove(j, 1, movePlans[plan2][2], movePlans[plan2][3], -1);
 
                                        }
 
                                        break;
 
                                    case 3: // '\003'
                                        enqueueMove(j, 3, movePlans[plan2][2], movePlans[plan2][3], -1);
                                        break;
 
                                    case 6: // '\006'
                                        enqueueMove(j, 2, movePlans[plan2][2], movePlans[plan2][3], -1);
                                        break;
 
                                    // Same edge-heading logic as the kind 10000 branch above,
                                    // without the style 2 variant.
                                    case 10000:
                                        int fa;
                                        int ta;
                                        if (Math.abs(Racer.playerObject.x) > 132608) {
                                            ta = mirrored ? 136448 : -136448;
                                        } else {
                                            ta = mirrored ? 135168 : -135168;
                                        }
 
                                        if ((fa = Unit.quantizeAngle(ta - unit2.x, 0 - unit2.y)) - unit2.heading <= 1 && fa - unit2.heading >= -1) {
                                            enqueueMove(j, 4, -1, -1, GameScreen.randomInRange(0, Unit.baseSpeed));
                                        } else {
                                            clearQueue(j);
                                            enqueueMove(j, 6, -1, -1, headingIndex(2));
 
                                        }
 
                                        break;
 
                                }
 
                            }
 
                            break;
 
                        case 6: // '\006'
                        case 23: // '\027'
                        default:
                            break;
                        case 7: // '\007'
                            if (gameMode == 0) {
                                // `lastKey` and `mode3` are static, so both sides share them. A
                                // change in the opponent piece's heading is ignored for up to 10
                                // calls before it is accepted.
                                if (opponent.pieces[unit2.unitIndex].heading != lastKey && mode3 < 10) {
                                    ++mode3;
                                    break;
                                }
 
                                // Accepts the new heading and restarts the counter.
                                lastKey = opponent.pieces[unit2.unitIndex].heading;
                                mode3 = 0;
                                // Reads the value four ints into piece `j`'s 16-int block. Like
                                // the first int, it is checked against 7 and 8, so queued orders 7
                                // or 8 are left untouched.
                                int queuedNext = actionQueue[((j) << 4) + 4];
                               if (actionQueue[j << 4] != 7 && actionQueue[j << 4] != 8 && queuedNext != 8 && queuedNext != 7) {
                                    // A spawn-ready piece that is busy with order 1 gets a fresh
                                    // turn. Any other case just empties the queue and resets
                                    // `idleTicks`.
                                    if ((pieces[j].canSpawn()) && actionQueue[j << 4] == 1 && (actionTimers[j] != 0)) {
                                        clearQueue(j);
                                        enqueueMove(j, 6, -1, -1, -1);
                                    } else {
                                        clearQueue(j);
                                        idleTicks = 0;
                                    }
                                }
 
                                // With `direction` at -1, a successful `canAttackUnit` call ends
                                // this piece's planning for the tick.
                                if (direction == -1 && canAttackUnit(j)) {
                                    break;
                                }
 
                                // distance is reduced by >> 8 before the comparison with 100.
                                // The comparisons with 2048 and 4352 use the unreduced distance.
                                int dist = (unit2.distance >> 8);
                                // New orders are queued only when the timer is idle.
                                if (actionTimers[j] == 0) {
 
                                    // The reduced distance is above 100, that is `distance` is at
                                    // least 101 << 8 = 25856. The piece is then assigned a target
                                    // and moved toward `cursorX`/`cursorY`.
                                    if (dist > 100) {
                                        assignTarget(unit2.unitIndex, lastIndex);
 
                                        // Planning stops if the cursor is within 5120 (0x1400) and
                                        // the opposing piece's state is nonzero.
                                        if (GameScreen.approxHypot(cursorX - unit2.x, cursorY - unit2.y) <= 0x1400 && opponent.pieces[unit2.unitIndex].state != 0) {
                                            break;
                                        }
 
                                        boolean flag2 = false;
 
                                        // A speed level of 0 makes the move parameter 1 instead of
                                        // -1.
                                        if (unit2.getSpeedLevel() == 0) {
                                            flag2 = true;
                                        } 
 
                                        enqueueMove(j, 1, cursorX, cursorY, flag2 ? 1 : -1);
 
                                    } else {
 
                                        // Close range: `applyScoring` decides the move parameter,
                                        // forced to fire mode when this piece's `bluffCount`
                                        // reaches the pivot's.
                                        Unit unit7 = opponent.pieces[unit2.unitIndex];
                                        boolean fire = applyScoring(unit2, unit7);
                                        if (pivot != null && unit2.bluffCount >= pivot.bluffCount) {
                                            fire = true;
                                        }
 
                                        enqueueMove(j, 1, cursorX, cursorY, fire ? 0 : -1);
 
                                        // If the opposing piece is inside this side's view box,
                                        // the move just queued is replaced by a close-range
                                        // action.
                                        if (isInViewBox(unit7.x, unit7.y)) {
                                            clearQueue(j);
                                            idleTicks = 0;
                                            // Against state 4, order 7 is queued below distance
                                            // 2048. Order 8 is a random chance below 4352, when
                                            // the opposing heading is far from the reverse of this
                                            // piece's heading.
                                            if (unit7.state == 4) {
                                                if (unit2.distance < 2048) {
                                                    enqueueMove(j, 7, -1, -1, -1);
                                                } else if (unit2.distance < 4352 && (Unit.isFarDir(unit2.heading + 4 & 7, unit7.heading))) {
                                                    // Subtraction binds before the shift, so the range
                                                    // is 10 << (2 - gravity level). Level 0 gives 40 and
                                                    // level 2 gives 10, so only a roll below 1 fires
                                                    // order 8, and it fires more often at higher levels.
                                                    if (GameScreen.randomInRange(0, 10 << 2 - unit2.getGravityLevel()) < 1) {
                                                        enqueueMove(j, 8, -1, -1, -1);
                                                    }
 
                                                }
 
                                            } else {
                                                moveTowardTarget(j);
                                            } 
 
                                        } else if (unit7.state == 4) {
 
                                            // Out of view, the same state 4 rules apply. The
                                            // random range is 5 << (2 - gravity level), half as
                                            // wide, so order 8 is chosen about twice as often.
                                            clearQueue(j);
                                            if (unit2.distance < 2048) {
                                                enqueueMove(j, 7, -1, -1, -1);
                                            } else if (unit2.distance < 4352 && (Unit.isFarDir(unit2.heading + 4 & 7, unit7.heading))) {
                                                if (GameScreen.randomInRange(0, 5 << 2 - unit2.getGravityLevel()) < 1) {
                                                    enqueueMove(j, 8, -1, -1, -1);
                                                }
 
                                            } 
 
                                        } 
 
                                    } 
 
                                } 
 
                            } 
 
                            break;
 
                        case 8: // '\b'
                            clearQueue(j);
                            // An armed piece with a pivot and target index 0 issues an order for
                            // its stored cell. Otherwise it sets a stance for its target piece.
                            if (unit2.armed && pivot != null && unit2.targetIndex == 0) {
                                enqueueOrder(unit2.targetRot, unit2.targetCol, unit2.targetIndex);
                            } else {
                                int zone;
                                int stance;
                                // Zone 2 maps to stance 0, the other zones up to 3 map to stance
                                // 1, and higher zones map to stance 2.
                                if ((zone = classifyZone(opponent.pieces[unit2.targetIndex].bluffCount, opponent.pieces[unit2.targetIndex].bluffLimit)) == 2) {
                                    stance = 0;
                                } else if (zone <= 3) {
                                    stance = 1;
                                } else {
                                    stance = 2;
                                }
 
                                setStanceFor(unit2.targetIndex, stance);
                            }
 
                            // This is also true when `pivot` and `bottomInstance` are both null,
                            // because in that case `pivot` stays null.
                            boolean fire = pivot == Unit.bottomInstance;
                            if (pivot != null && unit2.bluffCount >= pivot.bluffCount) {
                                fire = true;
                            }
 
                            enqueueMove(j, 1, cursorX, cursorY, fire ? 1 : -1);
                            enqueueMove(j, 6, -1, -1, -1);
                            break;
 
                        case 9: // '\t'
                            if (flag) {
                                clearQueue(j);
 
                            }
 
                            break;
 
                        case 11: // '\013'
                            if (flag) {
                                clearQueue(j);
                                enqueueMove(j, 6, -1, -1, -1);
 
                            }
 
                            break;
 
                        case 12: // '\f'
                            if (flag) {
                                clearQueue(j);
                                // After waiting a random 15 to 25 the piece returns to its grid
                                // point. In modes 5, 6 and 7 it also turns at the end.
                                enqueueMove(j, 12, -1, -1, GameScreen.randomInRange(15, 25));
                                enqueueMove(j, 1, unit2.gridX, unit2.gridY, -1);
 
                                if (gameMode == 5 || gameMode == 7 || gameMode == 6) {
                                    enqueueMove(j, 6, -1, -1, -1);
                                }
 
                            } else if ((actionTimers[j] == 0 && (gameMode == 5 || gameMode == 7 || gameMode == 6))) {
                                // Idle in modes 5, 6 and 7: the grid point is set to the
                                // destination cell and the done flag is raised by slot, so the
                                // flag branch runs on a later tick.
                                unit2.gridX = cellToCoord(unit2.destX);
                                unit2.gridY = cellToCoord(unit2.destY);
                                actionDone[unit2.slot] = true;
 
                            }
 
                            break;
 
                        case 19: // '\023'
                            if (flag) {
                                clearQueue(j);
                                enqueueMove(j, 6, -1, -1, -1);
 
                            }
 
                            unit2.setDelay(0);
                            break;
 
                        case 20: // '\024'
                            if (flag) {
                                clearQueue(j);
                                // Outside x ±135168 the piece first moves back to that edge with
                                // its own y; inside that range it waits a random 10 to 20 instead.
                                if (unit2.x > 135168) {
                                    enqueueMove(j, 1, 135168, unit2.y, 0);
                                } else if (unit2.x < -135168) {
                                    enqueueMove(j, 1, -135168, unit2.y, 0);
 
                                } else {
                                    enqueueMove(j, 12, -1, -1, GameScreen.randomInRange(10, 20));
                                }
 
                                // When |`gridY` >> 8| is below 160, `gridY` is snapped to cell 8
                                // or -8. For example, y = -5 and not mirrored picks 8 (`!mirrored`
                                // is true).
                                if (Math.abs(unit2.gridY >> 8) < 160) {
                                    unit2.gridY = cellToCoord((unit2.y >= 0 ? mirrored : (!mirrored)) ? 8 : -8);
                                }
 
                                // A roll above 6 queues a plain move to the grid point; otherwise
                                // order 200 (written 0xc8) carries the same target.
                                if (GameScreen.randomInRange(0, 9) > 6) {
                                    enqueueMove(j, 1, unit2.gridX, unit2.gridY, 1);
                                } else {
                                    GameScreen.randomInRange(0, 9);
                                    enqueueMove(j, 0xc8, unit2.gridX, unit2.gridY, 1);
 
                                }
 
                                // Piece 0 switches from state 8 to 11, setting both `state` and
                                // `actionType` to 11.
                                if (j == 0) {
                                    if (unit2.state == 8) {
                                        unit2.state = 11;
                                        unit2.actionType = 11;
 
                                    }
 
                                }
 
                            } else if ((actionTimers[j] == 0 && offsetX > 0)) {
                                // Counts `offsetX` down one per idle tick before the final step
                                // below runs.
                                --offsetX;
                            } else if ((actionTimers[j] == 0 && offsetX == 0)) {
 
                                // Each side sets its bit in `doneFlags` once (side 0 gives bit 1
                                // and side 1 gives bit 2), and fills `saveSlot` only while it is
                                // still 0.
                                if (GameScreen.saveSlot == 0 && (GameScreen.doneFlags & (1 << side)) == 0) {
                                    GameScreen.doneFlags |= 1 << side;
                                    GameScreen.saveSlot = (byte) (1 << side);
                                }
 
                                // Frame 12 turns into 13 for pieces below y = 0, and the change
                                // stays in `frameOverride` afterwards.
                                if (frameOverride == 12 && unit2.y < 0) {
                                    frameOverride = 13;
                                }
 
                                enqueueMove(j, 200, -1, -1, frameOverride);
 
                                // With frame 14, aim is taken from the piece toward the point
                                // (`offsetY`, `aimIndex`).
                                if ((frameOverride == 14)) {
                                    unit2.aimDir = Unit.quantizeAngle(offsetY - unit2.x, aimIndex - unit2.y);
                                }
 
                                // Mode 9 overrides the aim with the direction to `Racer.leftSide`.
                                if (gameMode == 9) {
                                    unit2.aimDir = Unit.quantizeAngle(Racer.leftSide.x - unit2.x, Racer.leftSide.y - unit2.y);
                                }
 
                            }
 
                            break;
 
                        case 21: // '\025'
                            if (flag) {
                                clearQueue(j);
                                if (unit2.x > 135168) {
                                    enqueueMove(j, 1, 135168, unit2.y, 0);
                                } else if (unit2.x < -135168) {
                                    enqueueMove(j, 1, -135168, unit2.y, 0);
                                } else {
                                    enqueueMove(j, 12, -1, -1, GameScreen.randomInRange(10, 20));
 
                                }
 
                                enqueueMove(j, 1, unit2.gridX, unit2.gridY, -1);
 
                            } else if (actionTimers[j] == 0) {
                                // Aim follows this side's current chaser, unless `frameOverride`
                                // is 14, in which case the fixed point (`offsetY`, `aimIndex`) is
                                // used.
                                if (Unit.currentChaser != null && Unit.currentChaser.game.side == side) {
                                    if ((frameOverride == 14)) {
                                        unit2.aimDir = Unit.quantizeAngle(offsetY - unit2.x, aimIndex - unit2.y);
                                    } else {
                                        unit2.aimDir = Unit.quantizeAngle(Unit.currentChaser.x - unit2.x, Unit.currentChaser.y - unit2.y);
 
                                    }
 
                                }
 
                                // Frame 17 or mode 9 sends parameter 2 and aims at
                                // `Racer.leftSide`. Frame 16 sends parameter 2 with no aim change,
                                // and any other frame is passed through as it is.
                                if (frameOverride == 17 || gameMode == 9) {
                                    enqueueMove(j, 0xc8, -1, -1, 2);
                                    unit2.aimDir = Unit.quantizeAngle(Racer.leftSide.x - unit2.x, Racer.leftSide.y - unit2.y);
                                } else if ((frameOverride == 16)) {
                                    enqueueMove(j, 0xc8, -1, -1, 2);
                                } else {
                                    enqueueMove(j, 0xc8, -1, -1, frameOverride);
 
                                }
 
                            }
 
                            break;
 
                        case 22: // '\026'
                            if (flag) {
                                clearQueue(j);
                                // With `actionType` 1 the piece faces `Racer.focusUnit` and waits
                                // 25; otherwise it waits a random 15 to 35.
                                if (actionType == 1) {
                                    enqueueMove(j, 6, -1, -1, Unit.quantizeAngle(Racer.focusUnit.x - unit2.x, Racer.focusUnit.y - unit2.y));
                                    enqueueMove(j, 12, -1, -1, 25);
                                } else {
                                    enqueueMove(j, 12, -1, -1, GameScreen.randomInRange(15, 35));
                                }
 
 
                                GameScreen.randomInRange(0, 9);
 
                                // An attacker's `attackKind` of 1 or 2 fixes the parameter at 22
                                // or 8. Without that, each following test draws its own random
                                // number, so the later branches only see what the earlier ones let
                                // through.
                                if (attacker != null && attacker.attackKind == 1) {
                                    enqueueMove(j, 0xc8, -1, -1, 22);
 
                                } else if (attacker != null && attacker.attackKind == 2) {
                                    enqueueMove(j, 0xc8, -1, -1, 8);
                                } else if (GameScreen.randomInRange(0, 3) > 0 && gameMode != 1 && gameMode != 9 && j != 0) {
                                    // Outside modes 1 and 9, pieces other than piece 0 take 8 when
                                    // the 0..3 roll is above 0.
                                    enqueueMove(j, 0xc8, -1, -1, 8);
                                } else if (GameScreen.randomInRange(0, 9) < 3) {
                                    enqueueMove(j, 0xc8, -1, -1, 5);
                                } else if (GameScreen.randomInRange(0, 9) >= 8) {
                                    enqueueMove(j, 0xc8, -1, -1, 6);
                                } else {
                                    enqueueMove(j, 0xc8, -1, -1, 22);
 
                                }
 
                                // In mode 1, piece 0 moves to its grid point only if
                                // `moveSelectedUnit` succeeds. Other pieces move to the x of their
                                // linked row, keeping their own y.
                                if (gameMode == 1) {
                                    if (j == 0) {
                                        if (moveSelectedUnit()) {
                                            enqueueMove(j, 1, unit2.gridX, unit2.gridY, -1);
                                        }
 
                                    } else {
                                        enqueueMove(j, 1, cellToPos(unit2.linkedRow), unit2.y, -1);
 
                                    }
 
                                }
 
                            }
 
                            break;
 
                        case 24: // '\030'
                            if (flag) {
                                clearQueue(j);
                                enqueueMove(j, 12, -1, -1, GameScreen.randomInRange(15, 45));
                                // When a prompt is due, a leading side sends 2 (3 at difficulty
                                // 5). A trailing side picks 5, 6 or 22 at random, and equal
                                // counters add nothing.
                                if (GameScreen.shouldShowPrompt()) {
                                    if (counter > opponent.counter) {
                                        if (GameScreen.difficultyLevel == 5) {
                                            enqueueMove(j, 0xc8, -1, -1, 3);
                                        } else {
                                            enqueueMove(j, 0xc8, -1, -1, 2);
 
                                        }
 
                                    } else if (counter < opponent.counter) {
                                        if (GameScreen.randomInRange(0, 9) < 3) {
                                            enqueueMove(j, 0xc8, -1, -1, 5);
                                        } else if (GameScreen.randomInRange(0, 9) >= 8) {
                                            enqueueMove(j, 0xc8, -1, -1, 6);
                                        } else {
                                            enqueueMove(j, 0xc8, -1, -1, 22);
 
                                        }
 
 
                                    }
 
                                }
 
                                // A trailing side sends order 200 with point (0, -86016) and
                                // parameter 19. Otherwise the piece returns to its grid point.
                                if (counter < opponent.counter) {
 
                                    enqueueMove(j, 0xc8, 0, -86016, 19);
                                } else {
                                    enqueueMove(j, 1, unit2.gridX, unit2.gridY, -1);
                                }
                                // At difficulties 1 and 3 an extra move to y -111616 follows, with
                                // x -2560 when mirrored and 0 otherwise.
                                if (GameScreen.difficultyLevel == 1 || GameScreen.difficultyLevel == 3 ) {
 
                                    enqueueMove(j, 1, mirrored ? -2560 : 0, -111616, -1);
                                }
 
                            }
 
                            break;
 
                        case 25: // '\031'
                            if (flag) {
                                clearQueue(j);
                                // The wait grows with the piece index: for example, `j` = 3 and a
                                // roll of 6 gives 3 * 6 + 55 = 73.
                                enqueueMove(j, 12, -1, -1, (j * GameScreen.randomInRange(6, 7)) + 55);
                                // Multiplication binds before the shift: the home side goes to x
                                // -10 << 8 = -2560 and y -75776. With a nonzero row entry, the
                                // target is (496 << 8, -316 << 8) for home and (508 << 8, -308 <<
                                // 8) otherwise.
                                if (GameScreen.rowData[GameScreen.activeSide] == 0) {
                                    enqueueMove(j, 1, (side == homeSide ? -10 : 0) << 8, -75776, -1);
                                } else {
                                    enqueueMove(j, 1, (side == homeSide ? 496 : 508) << 8, (side == homeSide ? -316 : -308) << 8, -1);
 
                                }
 
                            } else if (actionTimers[j] == 0) {
                                // Lines pieces up by slot at y -75776: slot 2 on the home side
                                // gives (3 * 10 * -1) << 8 = -7680, and other sides get the
                                // positive value.
                                enqueueMove(j, 1, (unit2.slot + 1) * 10 * (side == homeSide ? -1 : 1) << 8, -75776, -1);
                                // Turns toward the point whose x is `computePieceLevel` and whose
                                // y is the linked column converted by `cellToPos`.
                                enqueueMove(j, 6, -1, -1, Unit.quantizeAngle(computePieceLevel(unit2) - unit2.x, cellToPos(unit2.linkedCol) - unit2.y));
 
                                // Order 200 carries 500 in the y position and parameter 18.
                                enqueueMove(j, 0xc8, -1, 500, 18);
                            }
 
                            break;
 
                        case 26: // '\032'
                            if (flag) {
                                clearQueue(j);
                                enqueueMove(j, 200, -1, -1, 11);
                            }
                            break;
 
                        case 33: // '!'
                            if (flag) {
                                clearQueue(j);
                                if (actionType == 1) {
                                    enqueueMove(j, 6, -1, -1, Unit.quantizeAngle(Racer.focusUnit.x - unit2.x, Racer.focusUnit.y - unit2.y));
                                } else {
                                    enqueueMove(j, 12, -1, -1, 0);
                                }
 
                                    if (currentTarget == unit2 && (currentTarget.state == 1 || currentTarget.state == 10)) {
                                        if (((unit2.game.mirrored && (Unit.isFarDir(2, unit2.heading))) || (!unit2.game.mirrored && (Unit.isFarDir(6, unit2.heading))))) {
                                            enqueueMove(j, 0xc8, -1, -1, 21);
                                            break;
                                        }
 
                                    }
 
                                enqueueMove(j, 0xc8, -1, -1, 5);
 
                            }
 
                            break;
 
                        case 32: // ' '
                            if (flag) {
                                clearQueue(j);
                                enqueueMove(j, 12, -1, -1, 3);
                                if (GameScreen.randomInRange(0, 9) < 3) {
                                    enqueueMove(j, 0xc8, -1, -1, 5);
                                } else if (GameScreen.randomInRange(0, 9) < 8) {
                                    enqueueMove(j, 0xc8, -1, -1, 22);
                                } else {
                                    enqueueMove(j, 0xc8, -1, -1, 6);
 
                                }
 
                            }
 
                            break;
 
                        case 31: // '\037'
                            if (flag) {
                                clearQueue(j);
                                enqueueMove(j, 12, -1, -1, 3);
                                enqueueMove(j, 0xc8, -1, -1, 2);
                                enqueueMove(j, 1, 0, 0, -1);
 
                            }
 
                            break;
 
                        case 27: // '\033'
                            if (flag) {
                                int i2 = 0;
                                clearQueue(j);
                                // A nonzero row entry first moves the piece to y -75776. Slot 0
                                // goes to x (-0 - 2) * 10 << 8 = -5120 on the home side and +5120
                                // otherwise.
                                if (GameScreen.rowData[GameScreen.activeSide] != 0) {
                                    i2 = -75776;
                                    if (side == homeSide) {
 
                                        enqueueMove(j, 1, (-unit2.slot - 2) * 10 << 8, i2, -1);
                                    } else {
                                        enqueueMove(j, 1, (unit2.slot + 2) * 10 << 8, i2, -1);
 
                                    }
 
                                }
 
                                i2 = 0;
                                // The y argument of the final order is 330 plus a random -10..10,
                                // raised to about 490 when the row entry is 0.
                                if (GameScreen.rowData[GameScreen.activeSide] == 0) {
                                    i2 = 160;
                                }
 
                                enqueueMove(j, 0xc8, -1, i2 + 330 + GameScreen.randomInRange(-10, 10), 18);
                            } else if (actionTimers[j] == 0) {
                                // Same target point as in case 25: x from `computePieceLevel` and
                                // y from the linked column.
                                int plan3 = computePieceLevel(unit2);
                                int pm = cellToPos(unit2.linkedCol);
 
                                // Only after `frightenTimer` passes 450, and only when farther
                                // than 3072 from that point, does the piece turn, walk there and
                                // then face the origin.
                                if (frightenTimer > 450 && GameScreen.approxHypot(plan3 - unit2.x, pm - unit2.y) > 3072) {
                                    enqueueMove(j, 6, -1, -1, Unit.quantizeAngle(plan3 - unit2.x, pm - unit2.y));
                                    enqueueMove(j, 1, plan3, pm, -1);
                                    enqueueMove(j, 6, -1, -1, Unit.quantizeAngle(0 - unit2.x, 0 - unit2.y));
 
                                }
 
                            }
 
                            break;
 
                        case 28: // '\034'
                        case 29: // '\035'
                            clearQueue(j);
                            // Code 28 faces 6 on the side equal to `currentSide2` and 2 otherwise,
                            // uses `computePieceLevel` and waits 25 first. Code 29 uses 0 and
                            // -91136 with no wait.
                            boolean attachGravity = unit2.actionId == 28;
                            int unitDirection = 0;
                            int unitTower = 0;
 
                            if (attachGravity) {
                                unitDirection = side == currentSide2 ? 6 : 2;
 
                                unitTower = computePieceLevel(unit2);
                            } else {
                                unitDirection = 0;
                                unitTower = -91136;
                            }
 
                            if (unit2.actionId == 28) {
                                enqueueMove(j, 12, -1, -1, 25);
                            }
 
                            // Direction and level travel as the x and y arguments of order 200
                            // with parameter 19.
                            enqueueMove(j, 0xc8, unitDirection, unitTower, 19);
 
                            break;
 
                        case 13: // '\r'
                            if (flag) {
                                clearQueue(j);
                                // Follows the linked opposing piece: `setChannel` is given 8192
                                // and the reverse of its heading ((heading + 4) & 7), and the
                                // target is its position plus `Unit.offsetX`/`offsetY`.
                                Unit unit8 = opponent.pieces[unit2.linkIndex];
                                Unit.setChannel(8192, unit8.heading + 4 & 7);
                                enqueueMove(j, 1, unit8.x + Unit.offsetX, unit8.y + Unit.offsetY, 0);
                                enqueueMove(j, 6, -1, -1, unit2.facing);
                            } else if (actionTimers[j] == 0) {
                                // Idle: the linked opposing piece's destination cell and grid
                                // point are saved, so they can be compared after `placeNear` runs
                                // for it.
                                int cellX = 0;
                                int cellY = 0;
                                Unit unit8 = opponent.pieces[unit2.linkIndex];
                                cellX = unit8.destX;
                                cellY = unit8.destY;
                                int ta = 0;
                                int fa = 0;
                                ta = unit8.gridX;
                                fa = unit8.gridY;
                                placeNear(unit8.slot, unit8.cellX, unit8.cellY, false);
 
                                // If the destination cell is unchanged, the grid point is rebuilt
                                // from it. The opponent's done flag is raised only if that point
                                // moved more than 7680 (1536 * 5).
                                if (unit8.destX == cellX && unit8.destY == cellY) {
                                    unit8.gridX = cellToPos(cellX);
                                    unit8.gridY = cellToPos(cellY);
                                    if (GameScreen.approxHypot(ta - unit8.gridX, fa - unit8.gridY) > 1536 * 5) {
                                        opponent.actionDone[unit8.slot] = true;
                                    }
 
                                } else {
                                    // A changed destination cell always raises the opponent's done
                                    // flag, so that side rebuilds the piece's orders on a later
                                    // tick.
                                    opponent.actionDone[unit8.slot] = true;
 
                                }
 
                                // The follow orders are reissued only when this piece has drifted
                                // more than 3840 (768 * 5) from the linked piece.
                                if (GameScreen.approxHypot(unit2.x - unit8.x, unit2.y - unit8.y) > 768 * 5) {
                                    Unit.setChannel(8192, unit8.heading + 4 & 7);
                                    enqueueMove(j, 1, unit8.x + Unit.offsetX, unit8.y + Unit.offsetY, 0);
                                    enqueueMove(j, 6, -1, -1, unit2.facing);
 
                                }
 
                            }
 
                            break;
 
                        case 30: // '\036'
                            clearQueue(j);
                            // Disables the piece and queues two order 200 entries: one with
                            // (-7680, -91136) and parameter 20, then one with parameter 5.
                            unit2.enabled = false;
                            enqueueMove(j, 0xc8, -7680, -91136, 20);
                            enqueueMove(j, 0xc8, -1, -1, 5);
                            break;
 
                    } 
 
                } 
 
            } 
 
        }
        
        
}
