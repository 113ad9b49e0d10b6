/**
 * Match holds one side's 18 pieces, points at the opposing Match through opponent, and drives its
 * pieces once per frame through tick. tick first flips enragedState from cooldown. On a refresh in
 * game mode 0 it re-picks the piece that chases and where it heads; in other modes it starts or
 * advances a turn. It then drains a small FIFO of four-int commands per piece: enqueueMove fills
 * it, tick calls dequeueMove to shift it, and executeQueued runs the head. The helpers score
 * candidate spots against live pieces and scale or draw from weight tables, and many statics
 * (boards, current, gameMode, cursor) are shared by every instance.
 */
public final class Match
{

    /**
     * checkLineOfFire reads boards[0] and boards[1] and compares the index with opponent.side, so
     * the array is treated as one Match per side.
     */
    public static Match[] boards;
    public static Match current;
    public Match opponent;
    public static int selectedSide;
    public boolean mirrored;
    public static int counter = 0;
    public int index;
    /**
     * tick sends enrage notifications to all 18 entries, but the queue, reset and scoring loops
     * reach only indices 0 to 10, or 1 to 10.
     */
    public Unit[] pieces = new Unit[18];
    public int lastUnit;
    public int altUnit;
    public int backupUnit;
    public int level;
    public int side;
    /**
     * Starts at -1; tick picks its targeting branch on whether this is 1, and calls updateStates
     * only when it is -1.
     */
    public int direction = -1;
    public int anchorX3;
    public int anchorY3;
    public int threshold;
    public int score;
    public boolean exposed;
    public static int activeSideIndex;
    public int roundIndex;
    private int homeX;
    private int homeY;
    /**
     * tick swaps this for a new zero-filled 693-byte array on each mode-0 refresh, and on
     * alternate idle ticks in mode 0.
     */
    private byte[] cellMap = new byte[693];
    private static byte[] byteTable = new byte[21];
    private byte[] deltaTable2 = new byte[44];
    public static int cursorX;
    public static int cursorY;
    public int startIndex = 0;
    public int mode = 0;
    public int turnStep = 1;
    private static boolean[] blocked = new boolean[9];
    /**
     * Holds -1 except during the second chooseTarget call in tick, when it holds the index that
     * the first call returned.
     */
    private static int excludedActor = -1;
    public boolean[] actionDone = new boolean[11];
    /**
     * Set whenever forceRefresh is on, and cleared only by the game-mode-0 branch of tick, so in
     * other modes that branch runs again on the next tick.
     */
    private boolean hasMoved;
    public static int homeIndex = -1;
    private static int budget = 0;
    private boolean canSeeTarget;
    private static int[][] dirTableA = new int[8][4];
    private static int[][] attackTable = new int[8][4];
    private boolean[] dangerNear = new boolean[8];
    private int cameraFrames;
    private static int frameCount;
    private static int bestDistance;
    private boolean attacking;
    /**
     * Once set, the next tick without hasMoved runs clearUnitState and updateMatchState once and
     * then clears the flag.
     */
    private boolean needsRefresh;
    static Unit bestTarget;
    // Four ints (code and three arguments) per queued move, four moves per slot
    protected int[] actionQueue = new int[176];
    /**
     * Entry count per slot of actionQueue, including the -1 head marker that enqueueMove writes; 0
     * means empty, and tick then resets that unit's state.
     */
    private int[] actionTimers = new int[11];
    private static int sharedOffset;
    private static boolean forceRefresh;
    public static int[][] adjacency;
    /**
     * tick computes range minus cursor cell plus 6 for both ranges; with the default 5 a cursor
     * cell of -3 gives 14 on the back axis, which is over the limit of 12.
     */
    private int frontRange = 5;
    private int backRange = 5;
    /**
     * Sized from GameScreen.currentDifficulty when the class initialises, so later changes to that
     * value leave the width unchanged.
     */
    public static int[][] distances = new int[2][GameScreen.currentDifficulty];
    public static int gameMode = -1;
    protected static Unit cursorPiece;
    public static int pendingCount;
    public static int actionType;
    public static int clickX;
    public static int clickY;
    public static boolean[] turnResults = new boolean[10];
    public static int[] lastMoves = new int[2];
    public static int moveCount = 0;
    private static int minCol = 0;
    private static int maxCol = 0;
    private static int baseline = 0;
    private int frameOverride = 0;
    private int aimIndex;
    public static Unit currentTarget = null;
    /**
     * tick lowers this by one each call after checking it; from 102 it enters the enraged state at
     * once, and leaves it two ticks later when it reads 100.
     */
    public int cooldown;
    public int enragedState = 0;

    /**
     * Rescales column 2 of each row by the band of the row's column-1 coordinate and the current
     * mode. Only rows with a positive weight and slotStatus(i) at most 4 are touched.
     */
    private void adjustWeights(int[][] t) {
        for (int i = 0; i < t.length; i++) {
            if (t[i][2] > 0 && slotStatus(i) <= 4) {
                int cell;
                // Cell below -5 is band 0, -5 to -1 is band 1, 0 to 4 is band 2, and 5 and up is
                // band 3; a cell of -7 gives band 0.
                int band = (cell = toCell(t[i][1])) < -5 ? 0 : cell < 0 ? 1 : cell < 5 ? 2 : 3;
                // Multipliers for bands 0 to 3 by mode: 1 is x4, x2, /2, /4; 2 is /4, /2, x2, x4;
                // 3 is /2, x2, x2, /2; 4 is /4, x1, x2, x2; 5 is x2, x2, x1, /4; 6 is x2, /2, /2,
                // x2. Right shifts round down, so a weight of 3 under /4 becomes 0.
                switch (mode) {
                    case 1:
                        if (band == 0) {
                            t[i][2] = t[i][2] << 2;
                            continue;
                        }
                        if (band != 1) {
                            if (band == 2) {
                                t[i][2] = t[i][2] >> 1;
                                continue;
                            }
                            t[i][2] = t[i][2] >> 2;
                            continue;
                        }
                        break;
                    case 2:
                        if (band == 0) {
                            t[i][2] = t[i][2] >> 2;
                            continue;
                        }
                        if (band == 1) {
                            t[i][2] = t[i][2] >> 1;
                            continue;
                        }
                        if (band != 2) {
                            t[i][2] = t[i][2] << 2;
                            continue;
                        }
                        break;
                    case 3:
                        if (band == 0) {
                            t[i][2] = t[i][2] >> 1;
                            continue;
                        }
                        if (band != 1 && band != 2) {
                            t[i][2] = t[i][2] >> 1;
                            continue;
                        }
                        break;
                    case 4:
                        if (band == 0) {
                            t[i][2] = t[i][2] >> 2;
                            continue;
                        }
                        if (band == 1) {
                            t[i][2] = t[i][2];
                            continue;
                        }
                        break;
                    case 5:
                        if (band != 0 && band != 1) {
                            if (band == 2) {
                                t[i][2] = t[i][2];
                                continue;
                            }
                            t[i][2] = t[i][2] >> 2;
                            continue;
                        }
                        break;
                    case 6:
                        if (band != 0) {
                            if (band == 1) {
                                t[i][2] = t[i][2] >> 1;
                                continue;
                            }
                            if (band == 2) {
                                t[i][2] = t[i][2] >> 1;
                                continue;
                            }
                        }
                        break;
                    // Modes outside 1 to 6 leave the weight unchanged.
                    default:
                        continue;
                }
                // Bands not handled above get doubled
                t[i][2] = t[i][2] << 1;
            }
        }
    }

    /**
     * Tests run in order and the first hit wins. Zones 0 to 3 split the near rows by whether y
     * lies strictly inside minCol+1 and maxCol-1 (2 and 3 inside, 0 and 1 outside), while zones 4
     * to 6 depend on x alone.
     */
    public static int classifyZone(int x, int y) {
        if (x >= -baseline) {
            if ((y > minCol + 1) && (y < maxCol - 1))
            {
                return 2;
            }
            return 0;
        }
        if (x >= -baseline - 3) {
            if ((y > minCol + 1) && (y < maxCol - 1))
            {
                return 3;
            }
            return 1;
        }
        if (x <= baseline) {
            return 6;
        }
        if (x <= baseline + 4) {
            return 5;
        }
        return 4;
    }

    /**
     * Roulette pick on column fi. Entries equal to -1 are skipped, and a total of 0 returns -1.
     * Otherwise the method returns the first row whose running total reaches a draw from
     * GameScreen.randomInRange(1, sum).
     */
    private static int pickWeightedIndex(int[][] t, int fi) {
        int sum = 0;
        for (int i = 0; i < t.length; i++) {
            if(t[i][fi] != -1)
                sum += t[i][fi];
        }
        if(sum == 0) return -1;
        // With column values 2, -1, 3 the sum is 5; a draw of 3 passes row 0 at 2, skips row 1 and
        // returns row 2 at 5.
        int sc =  GameScreen.randomInRange(1, sum);
        int sf = 0;
        for (int i = 0; i < t.length; i++) {
            if(t[i][fi] != -1) sf += t[i][fi];
            if(sf >= sc) return i;
        }
        return -1;
    }

    /**
     * Grades spot (sx, sy) for unit b against every live opposing field piece, starting from 3 and
     * lowering it. 0 means blocked, 1 and 2 mean weaker grades, and -1 means no opponent lowered
     * the grade.
     */
    private int scoreThreat(Unit b, int sx, int sy, boolean ignore) {
        int sc = 3;
        for (int i = 1; i < 11; i++) {
            Unit d = opponent.pieces[i];
            if(d.dead != 0) continue;
            // hyp is the distance from b to the spot, ddd the distance from b to opponent d, and
            // angle the absolute gap between the bearings to d and to the spot.
            int hyp = GameScreen.approxHypot(b.x - sx, b.y - sy);
            int aa = slotStatus(Unit.quantizeAngle(sx - b.x, sy - b.y));
            int ddd = GameScreen.approxHypot(b.x - d.x, b.y - d.y);
            int angle = Unit.angleOf(d.x - b.x, d.y - b.y) - Unit.angleOf(sx - b.x, sy - b.y);
            if(angle < 0) angle = -angle;
            // With ignore set, only opponents no farther away than the spot count, graded by
            // bearing gap: up to 15 blocks, up to 30 caps at 1, up to 45 caps at 2. Every later
            // test requires ignore to be false.
            if (ignore && ddd <= hyp) {
                if(angle <= 15) return 0;
                else if (angle <= 30) {
                    if(sc>1) sc = 1;
                }
                else if (angle <= 45) {
                    if(sc>2) sc = 2;
                }
            }
            int inf = 0;
            // inf is extra distance slack. A far spot (over 12 units of 4096) adds 2 units, and
            // spots in zones 4 to 6 add more by slotStatus and by zone; slotStatus 1 to 3 removes
            // half a unit.
            if(hyp > 12*4096) {
                inf = 2 * 4096;
            }
            int fi = classifyZone(toCell(sx), toCell(sy));
            if(fi > 3) {
                if(aa > 4) {
                    inf += 2 * 4096;
                }
                else if (aa == 0 || aa == 4) {
                    inf += 4096;
                }
                if(fi == 5) inf += 4096;
                else if (fi == 6) inf += 2*4096;
            }
            if(aa > 0 && aa < 4) {
                inf -= 2048;
            }
            // Opponent roughly between b and the spot, within 45 either side (the 315 test catches
            // gaps that wrap past zero). An off-centre or farther opponent only caps the grade; a
            // near and centred one can block.
            if(!ignore && ddd <= hyp + 2*4096 + inf && (angle <= 45 || angle >= 315)) {
                if(((angle > 30 && angle < 330) || ddd > hyp + 4096 + inf)) {
                    if(fi >= 5) {
                        if(sc > 1) sc = 1;
                    }
                    else {
                        if(sc > 2) sc = 2;
                    }
                }
                else {
                    if(fi >= 5) return 0;
                    // A nearly dead-ahead opponent (within 15) with only half a unit plus inf of
                    // extra distance blocks the spot.
                    if((angle <= 15 || angle >= 345) && ddd <= hyp + 2048 + inf) return 0;
                    if(sc > 1) sc = 1;
                }
            }
            else if (!ignore && ddd <= hyp + 2*4096 + inf && (angle <= 60 || angle >= 300)) {
                if(fi >= 5) {
                    if(sc > 2) sc = 2;
                }
            }
        }
        if(sc < 3) return sc;
        else return -1;
    }

    /**
     * Same grading with ignore off, so every opponent within range counts, not just those nearer
     * than the spot.
     */
    private int scoreApproach(Unit b, int sx, int sy) {
        return scoreThreat(b, sx, sy, false);
    }

    /**
     * Returns 0 if any live piece on either side is within 3 units of u along quantized direction
     * att. Otherwise it returns 1 or 2 when an opposing piece is within 4 or 8 units of (sx, sy),
     * and 3 when none is.
     */
    private int checkLineOfFire(Unit u, int sx, int sy, int att) {
        int sc = 3;
        for (int i = 0; i < 2; i++) {
            for (int j = 0; j < 11; j++) {
                Unit b = boards[i].pieces[j];
                if(b.dead != 0) continue;
                int ddd = GameScreen.approxHypot(b.x - u.x, b.y - u.y);
                int angle = Unit.quantizeAngle(b.x - u.x, b.y - u.y);
                if(ddd  < 3 * 4096 && angle == att) {
                    return 0;
                }
                // The blocking test above covers both sides; the distance grading counts only
                // pieces on the opponent's board.
                if(i != opponent.side) continue;
                ddd = GameScreen.approxHypot(b.x - sx, b.y - sy);
                if(ddd < 4 * 4096) {
                    if(sc > 1) sc = 1;
                }
                else if (ddd < 8 * 4096) {
                    if(sc > 2) sc = 2;
                }
            }
        }
        return sc;
    }

    /**
     * Runs one frame for this side: enrage toggling, a refresh by game mode when hasMoved is set,
     * then planUnits and the per-piece queue drain from index 10 down to 0.
     */
    public final void tick() {
        if(this.exposed && Racer.grounded) this.exposed = false;
        // Notifications go out only on a change of state, with -5 on entering and -6 on leaving,
        // so a steady cooldown sends nothing.
        if(this.enragedState == 0 && this.cooldown > 100) {
            this.enragedState = 1;
            for (int i = 0; i < 18; i++) {
                this.pieces[i].notifyEvent(-5);
            }
        }
        else if (this.enragedState == 1 && this.cooldown <= 100) {
            this.enragedState = 0;
            for (int i = 0; i < 18; i++) {
                this.pieces[i].notifyEvent(-6);
            }
        }
        this.cooldown--;
        // forceRefresh makes every tick take the refresh path below until it is turned off
        // elsewhere.
        if(forceRefresh) {
            if(!this.hasMoved) this.hasMoved = true;
        }

        if (this.hasMoved) {

            switch (gameMode) {
                case 0:
                    clearUnitState();
                    this.hasMoved = false;
                    // The home cell follows the blocking unit when one exists, and otherwise the
                    // player object's target.
                    if (Unit.blockingUnit != null) {
                        this.homeX = toCell(Unit.blockingUnit.x);
                        this.homeY = toCell(Unit.blockingUnit.y);
                    }
                    else {
                        this.homeX = toCell(Racer.playerObject.targetX);
                        this.homeY = toCell(Racer.playerObject.targetY);
                    }
                    this.cellMap = new byte[693];
                    this.resetSelectedState();
                    for (int i = 1; i < 11; i++) {
                        this.pieces[i].frameOverride = 0;
                    }
                    if(!Racer.retired) {
                        if(Unit.blockingUnit == null) {
                            int x1 = chooseTarget();
                            Unit u1 = null;
                            // If the chosen piece is the current chaser but not Unit.current, the
                            // method picks again with that index excluded. If it is both, it keeps
                            // the piece without resetting its order.
                            if((u1 = this.pieces[x1]) != Unit.currentChaser) {
                                u1.resetOrder();
                            } else if (u1 != Unit.current) {
                                excludedActor = x1;
                                int x2 = chooseTarget();
                                u1 = this.pieces[x2];
                                if(excludedActor != x2) u1.resetOrder();
                                excludedActor = -1;
                            }
                            // A slot-0 pick gets override 15, and when direction is -1 another
                            // pick takes override 1; any other pick takes override 1 itself.
                            if(u1.slot == 0) {
                                u1.frameOverride = 15;
                                if(this.direction == -1) {
                                    int index = chooseTarget();
                                    u1 = this.pieces[index];
                                    u1.frameOverride = 1;
                                }
                            }
                            else {
                                u1.frameOverride = 1;
                            }
                            if(this.direction == 1) {
                                int x = Racer.playerObject.targetX;
                                int y = Racer.playerObject.targetY;
                                // In phases 1 and 10, unless exposed, the piece resets its step
                                // and heads for the stored anchor instead of the player's target.
                                if((Racer.phase == 1 || Racer.phase == 10) && !this.exposed) {
                                    this.setStep(0);
                                    x = this.anchorX3;
                                    y = this.anchorY3;
                                }
                                u1.targetX = x;
                                u1.targetY = y;
                            }
                            else {
                                int x = Racer.playerObject.targetX;
                                int y = Racer.playerObject.targetY;
                                if(Racer.phase == 0 && Unit.currentChaser != null && Unit.currentChaser.game.side != this.side && (Unit.isPaused || this.canSeeTargetAt(Racer.playerObject.targetX, Racer.playerObject.targetY))) {
                                    int fi = u1.priority;
                                    int bonus = (u1.flags & 0x20) != 0 ? 5 : 0;
                                    // The roll threshold is (priority plus 5 if flag 0x20 is set)
                                    // times 10; priority 3 with the flag gives 80, so a roll under
                                    // 80 passes.
                                    if(Unit.randomRoll < (fi + bonus) * 10) {
                                        // Walks path points from pathStart. It stops once the
                                        // player's target is near the path, and otherwise takes
                                        // the first point the piece can reach in more than 6 steps
                                        // fewer than that point's index.
                                        for (int i = Racer.pathStart; i < 189; i++) {
                                            if (Racer.isNearPath(Racer.playerObject.targetX, Racer.playerObject.targetY, i - Racer.pathStart)) break;
                                            int ih = Unit.countSteps(u1.arenaHalf, u1.x, u1.y, Racer.pathX[i], Racer.pathY[i]);
                                            if(ih + 6 < i) {
                                                x = Racer.pathX[i];
                                                y = Racer.pathY[i];
                                                break;
                                            }
                                        }
                                        u1.targetX = x;
                                        u1.targetY = y;
                                    }
                                    else if (u1.isTargetAhead()) {
                                        u1.targetX = x;
                                        u1.targetY = y;
                                    }
                                    else {
                                        u1.targetX = u1.x;
                                        u1.targetY = u1.y;
                                    }
                                }
                                else if(Racer.phase != 1 && Racer.phase != 10 && Racer.phase != 5 && Racer.phase != 6) {
                                    // Outside phases 1, 5, 6 and 10, an airborne chase holds the
                                    // piece in place when its current heading is neither next to
                                    // the bearing to the player's target nor far from
                                    // slotStatus(6).
                                    if (Racer.phase == 0 && Unit.currentChaser != null && Unit.currentChaser.game.side != this.side && (u1.state == 1 || u1.frameOverride == 1) && !Racer.grounded) {
                                        int hh = Unit.quantizeAngle(Racer.playerObject.targetX - u1.x, Racer.playerObject.targetY - u1.y);
                                        int aa = Unit.quantizeAngle(u1.targetX - u1.x, u1.targetY - u1.y);
                                        if(!Unit.isAdjacentDir(hh, aa) && !Unit.isFarDir(aa, this.slotStatus(6))) {
                                            u1.targetX = u1.x;
                                            u1.targetY = u1.y;
                                        }
                                        else if (u1.isTargetAhead()) {
                                            u1.targetX = x;
                                            u1.targetY = y;
                                        }
                                    }
                                }
                                else {
                                    u1.targetX = this.anchorX3;
                                    u1.targetY = this.anchorY3;
                                }
                            }
                            // Both direction branches end here, keeping the target inside plus or
                            // minus 132x1024 by 84x1024.
                            u1.targetX = GameScreen.clamp(u1.targetX, -132*1024, 132*1024);
                            u1.targetY = GameScreen.clamp(u1.targetY, -84*1024, 84*1024);

                        } else if (this.direction == 1 && Unit.blockingUnit.slot != 0) {
                            Unit.blockingUnit.frameOverride = 5;
                            if(Unit.blockingUnit.actionId != 1 && Unit.blockingUnit.actionId != 5) {
                                this.actionTimers[Unit.blockingUnit.slot] = 0;
                            }
                            else if (Unit.currentChaser != null && Unit.currentChaser.game.side != this.side && Unit.blockingUnit.actionId == 1) {
                                this.actionTimers[Unit.blockingUnit.slot] = 0;
                            }
                        }
                        Unit u = null;
                        if(Unit.blockingUnit != null) u = Unit.blockingUnit;
                        else if(Unit.bottomInstance != null) u = Unit.bottomInstance;
                        // Both branches call updateStates only when direction is -1.
                        if(u != null && u.slot != 0 && !Racer.retired) {
                            if ((this.direction != 1 || u == null) && this.direction == -1) {
                                this.updateStates();
                            }
                        }
                        else if(this.direction == -1) {
                            this.updateStates();
                        }
                        // When the other side's active target has actionId 4, the closest piece is
                        // sent to the cursor cell if the range offsets fit; frontRange 5 and
                        // cursor x 2 give 9, which is rejected.
                        if (Unit.activeTargets[1 - this.side] != null && Unit.activeTargets[1 - this.side].actionId == 4) {
                            int slot = Unit.activeTargets[1 - this.side].slot;
                            this.selectUnit(slot, 1);
                            int xx = toCell(cursorX);
                            int yy = toCell(cursorY);
                            if (isOnBoard(xx, yy)) {
                                int i1 = pickClosest(xx, yy, true);
                                int i2 = (this.pieces[i1].frontRange - xx) + 6;
                                int i3 = (this.pieces[i1].backRange - yy) + 6;
                                if (i2 >= 0 && i3 >= 0 && i2 <= 8 && i3 <= 12) {
                                    this.pieces[i1].frameOverride = 8;
                                    this.pieces[i1].aimIndex = slot;
                                    this.placeNear(i1, xx, yy, false);
                                }
                            }
                        }
                        // Difficulty 5 sets override -1 on pieces 0 to 10 after all the
                        // assignments above.
                        if(GameScreen.difficultyLevel == 5) {
                            for (int i = 0; i < 11; i++) {
                                this.pieces[i].frameOverride = -1;
                            }
                        }
                        this.updateMatchState();
                    }
                    if(this == current || GameScreen.attractMode) {
                        updateDisplay();
                    }
                    this.needsRefresh = true;
                    break;
                case 1:
                // Modes 1 and 9 start a turn only when actionType is 0, and otherwise just clear
                // GameScreen.ballLoaded.
                case 9:
                    Unit.activeCount = 0;
                    if(actionType == 0) beginTurn();
                    else {
                        GameScreen.ballLoaded = false;
                    }
                    break;
                case 3:
                case 4:
                    Unit.activeCount = 0;
                    // fall through
                case 5:
                case 6:
                case 7:
                case 8:
                    if(actionType == 0) beginTurn();
                    else if(actionType != 12) {
                        advanceTurn();
                        this.needsRefresh = true;
                    }
                    break;
                default:
                    break;
            }
        }
        else if (this.needsRefresh) {
            clearUnitState();
            this.updateMatchState();
            this.needsRefresh = false;
        }
        else if (gameMode == 0) {
            this.cellMap = new byte[693];
            this.needsRefresh = true;
        }
        this.planUnits();
        for (int i = 10; i >= 0; i--) {
            Unit u = pieces[i];
            if (u.actionId == -1) continue;
            if(u.dead != 0) continue;
            // An empty queue resets the unit; modes 0 and 16 also re-aim it when heading and
            // facing differ.
            if (actionTimers[i] == 0) {
                if (gameMode == 15 || gameMode == 17) {
                    u.resetState(true);
                } else {
                    u.resetState(false);
                    if((gameMode == 0 || gameMode == 16) && u.heading != u.facing) {
                        u.setAim(-1);
                    }
                }
            }
            else {
                // A head of -1 is the marker from a new enqueue, so the first real command is
                // shifted up at once; after that, the next shift waits until canSpawn is true.
                if (u.canSpawn() || (actionQueue[i * 16] == -1)) {
                    dequeueMove(i);
                    if(actionTimers[i] == 0) continue;
                    boolean canSlide = true;
                    if(u.fireCooldown != 0) canSlide = false;
                    Unit ownGoal = opponent.pieces[0];
                    // Friction is skipped while the unit's fire cooldown runs, or when the
                    // opponent's piece 0 is the blocking unit or the bottom instance.
                    if(ownGoal == Unit.blockingUnit || ownGoal == Unit.bottomInstance) canSlide = false;

                    if(canSlide) {
                        u.applyFriction();
                    }

                    executeQueued(i);
                }
            }
        }
    }

    /**
     * Clears the counts and all 176 queue ints, emptying every slot.
     */
    private void resetQueues() {
        for (int i = 0; i < 11; i++) {
            this.actionTimers[i] = 0;
        }
        for (int i = 0; i < 176; i++) {
            this.actionQueue[i] = 0;
        }
    }

    /**
     * On an empty slot it writes -1 at offset 0 and the move at offset 4, leaving a count of 2.
     * The next call writes at offset 8 with a count of 3, and so on.
     */
    private void enqueueMove(int slot, int code, int arg0, int arg1, int arg2) {
        int i;
        if ((i = this.actionTimers[slot]) == 0) {
            this.actionQueue[slot * 16] = -1;
            i = 1;
        }
        this.actionTimers[slot] = i + 1;
        int fi = (slot * 16) + i * 4;
        this.actionQueue[fi] = code;
        this.actionQueue[fi + 1] = arg0;
        this.actionQueue[fi + 2] = arg1;
        this.actionQueue[fi + 3] = arg2;
    }

    /**
     * Shifts the slot's last three entries down by one and drops the head; the count falls by one,
     * and at 0 tick treats the slot as empty.
     */
    private void dequeueMove(int slot) {
        System.arraycopy(this.actionQueue, (slot * 16) + 4, this.actionQueue, (slot * 16), 12);
        this.actionTimers[slot]--;
    }

    /**
     * Scans the first count entries from offset 0 for the code, including the -1 marker when
     * present.
     */
    public final boolean hasQueuedMove(int slot, int action) {
        if (this.actionTimers[slot] <= 0) return false;
        int k = this.actionTimers[slot];
        int s = slot * 16;
        for (int i = 0; i < (k * 4); i += 4) {
            if (this.actionQueue[s + i] == action) return true;
        }
        return false;
    }

    /**
     * Only the count is zeroed; stale ints stay in actionQueue until enqueueMove overwrites them.
     */
    private void clearQueue(int slot) {
        this.actionTimers[slot] = 0;
    }

    /**
     * Runs the head entry as code plus three arguments. Codes not listed fall through with no
     * effect, including the -1 marker.
     */
    private void executeQueued(int slot) {
        Unit u = this.pieces[slot];
        int code = actionQueue[slot * 16];
        int arg0 = actionQueue[slot * 16 + 1];
        int arg1 = actionQueue[slot * 16 + 2];
        int arg2 = actionQueue[slot * 16 + 3];
        // In mode 8, a move for slot 0 is sent to plus or minus baseWidth shifted left by 8 at y
        // 0, with the sign set by mirrored.
        if (code == 1 && gameMode == 8 && slot == 0) {
            arg0 = (mirrored ? -GameScreen.baseWidth : GameScreen.baseWidth) << 8;
            arg1 = 0;
        }
        switch (code) {
            case 1:
                // Outside modes 9, 15 and 17, slot 0 only records its target. For other moves,
                // arg2 of -1 turns off the third moveTo flag, except for actionId 5 while
                // attacking.
                if (slot == 0 && gameMode != 9 && gameMode != 15 && gameMode != 17) {
                    u.setTarget(arg0, arg1);
                    return;
                }
                if (this.exposed && pieces[slot].actionId == 1) {
                    u.moveTo(arg0, arg1, arg2 != -1);
                    return;
                }
                if (pieces[slot].actionId == 5 && this.attacking) {
                    u.moveTo(arg0, arg1, true);
                    return;
                }
                if (pieces[slot].actionId == 1 && pieces[slot] == Unit.bottomInstance) {
                    u.moveToFrom(arg0, arg1, pieces[slot].x);
                    return;
                }
                // With direction -1, actionIds 7, 0 and 8 also set forcedSpawn in mode 0 when the
                // unit's action kind is valid.
                if(this.direction == -1 && (pieces[slot].actionId == 7 || pieces[slot].actionId == 0 || pieces[slot].actionId == 8)) {
                    if (Unit.isValidKind(u.action) && gameMode == 0) {
                        u.forcedSpawn = true;
                    }
                    u.moveTo(arg0, arg1, arg2 != -1);
                    return;
                }
                if (this.direction == 1 && pieces[slot].actionId == 1) {
                    u.moveTo(arg0, arg1, arg2 != -1);
                    return;
                }
                u.moveTo(arg0, arg1, arg2 != -1);
                return;
            case 2:
                u.aimAt(arg0, arg1, -1);
                return;
            case 3:
                u.setRetreat(arg0, arg1);
                return;
            case 4:
                u.updateAi(arg2);
                return;
            case 5:
                u.setMode(arg2);
                return;
            case 6:
                // An aim command is skipped when the unit already faces that way; arg2 of -1 means
                // keep the current facing.
                if ((arg2 == -1 && u.heading == u.facing) || u.heading == arg2) {
                    break;
                }
                u.setAim(arg2);
                return;
            case 7:
                // Codes 7 and 8 only reset the unit once Racer.retired is set.
                if (Racer.retired) {
                    u.resetState(false);
                    return;
                }
                u.updatePhysics();
                return;
            case 8:
                if (Racer.retired) {
                    u.resetState(false);
                    return;
                }
                u.handleBoundary();
                return;
            case 9:
                u.setChannel(Unit.quantizeAngle(arg0 - u.x, arg1 - u.y));
                return;
            case 10:
                u.queueMove(arg0, arg1);
                return;
            case 11:
                u.interpolatePath();
                return;
            case 12:
                u.setDelay(arg2);
                return;
            case 100:
                // Code 100 applies the speed limit only while the player's x is at most baseWidth
                // shifted left by 8.
                if (Racer.playerObject.x <= GameScreen.baseWidth << 8) {
                    u.updateSpeedLimit();
                    return;
                }
                break;
            case 200:
                u.applyAction(arg0, arg1, arg2);
                break;
            default:
                break;
        }
    }

}
