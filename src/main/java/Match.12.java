/**
 * Plans each turn for one of two sides. Each instance owns 18 units, a 33-by-21 byte cell map and
 * per-unit action flags, while static fields hold the shared match state: the game mode, the
 * active side, the cursor, and the two Match objects in sides. The planners assignTurnStates and
 * planTurn give units an action code in dwellTicks and a destination through placeNear, then set
 * actionDone for units whose action changed. applyTurnStep records the turn step in actionType,
 * which planTurn later branches on, and computeBounds fills the cell bounds that planTurn reads in
 * game mode 8. The remaining methods test positions against the screen spans, decide whether a
 * unit may advance, and nudge unit stats.
 */
public final class Match {
    public static Match[] sides;
    public static Match playerOne;
    public static Match current;
    public Match opponent;
    public static int currentSide2;
    public boolean mirrored;
    public static int counter = 0;
    public static int phaseActive = 1;
    public int score;
    public static int lives;
    public static int bonus;
    /**
     * Eighteen slots. Turn planning touches only slots 0 to 10, while setPiecesSpeed and
     * adjustPieceEnergy walk all 18, so every slot must be filled before those are called.
     */
    public Unit[] pieces = new Unit[18];
    public int homeX;
    public int homeY;
    public int targetX2;
    public Unit target;
    public int side;
    public int direction = -1;
    public int anchorX3;
    public int index;
    public boolean exposed;
    public static int activeSideIndex;
    public int level;

    /**
     * Offsets for the eight headings: the y offset of heading d is at index d,
     * the x offset at index d + 2.
     */
    private static final int[] neighborOffsets = new int[] {-1, -1, 0, 1, 1, 1, 0, -1, -1, -1};
    private int startCellX;
    private int startCellY;
    // 21 cells per row.
    private byte[] cellMap = new byte[693];
    private static byte[] byteTable = new byte[21];
    private static int spawnX;
    private static int spawnY;
    public static int cursorX;
    public static int cursorY;
    public int mode4 = 1;
    public boolean isDone;
    /**
     * Scratch output read by updateDisplayPositions right after its rotatePoint call as the
     * rotated position.
     */
    private static int anchorX2;
    private static int anchorY2;
    private static boolean blocked[] = new boolean[9];
    /**
     * Per-unit flag meaning the unit received a new action or target this turn. assignTurnStates
     * only ever sets entries to true, while planTurn can also reset some of them to false.
     */
    public boolean actionDone[] = new boolean[11];
    private boolean hasMoved;
    public static int homeIndex = -1;
    private boolean blocked2[] = new boolean[11];
    private static int frameCount;
    private int bestX;
    public static int[][] distances = new int[2][GameScreen.slotCount];
    public static int gameMode = -1;
    public static int activeSide;
    public static Match activeField;
    public static int activePiece;
    protected static Unit cursorPiece;
    public static int moveCount;
    public static int countA;
    public static int actionType;
    public static int focusX;
    public static int clickY;
    public static boolean flagged;
    public static long nextTickTime;
    public static boolean hasTarget = false;
    private static Unit lastPiece = null;
    /**
     * Cell-unit bounds written by computeBounds and read by planTurn in game mode 8. They stay 0
     * until computeBounds runs.
     */
    private static int minCol = 0;
    private static int maxCol = 0;
    private static int minLevel = 0;
    private static int baseline = 0;
    private int frameOverride = 0;
    private int leadOffset;
    private int offsetX;
    private int offsetY;
    public static Unit attacker = null;
    public static Unit currentTarget = null;
    public static Unit focusUnit = null;

    /**
     * Every step is kept in actionType even when no case matches. Step 11 falls through to default
     * after enabling mirror scroll, which is harmless because default only returns.
     */
    private static void applyTurnStep(int step) {
        actionType = step;
        switch (step) {
            case 7:
                // On difficulty 5 step 7 records the step without moving the camera.
                if (GameScreen.difficultyLevel != 5) {
                    if (gameMode == 8 && activeField.mirrored) {
                        // In mode 8 on the mirrored side the pan targets the fixed
                        // colorSat/colorBright point instead of the cursor unit's view point,
                        // keeping the cursor's heading.
                        GameScreen.panToAnchor(false, GameScreen.colorSat, GameScreen.colorBright, 36, cursorPiece.heading);
                    } else {
                        GameScreen.panToAnchor(false, ((Racer) cursorPiece).viewX,
                                               ((Racer) cursorPiece).viewY, 36, cursorPiece.heading);
                    }
                    return;
                }
                return;
            case 8:
                if (activeField.mirrored) {
                    GameScreen.panToAnchor(false, GameScreen.altMarkerX, GameScreen.altMarkerY, 18, -1);
                } else {
                    GameScreen.panToAnchor(false, GameScreen.altMarkerX2, GameScreen.altMarkerY2, 18, -1);
                }
                return;
            case 9:
                Unit.idleTicks = 3;
                Unit.activeCount = GameScreen.randomInRange(1, 12);
                return;
            case 10:
                // Only idle counts 2 and 3 are remapped, to 4 and 1. Any other value leaves
                // activeCount unchanged.
                if (Unit.idleTicks == 2) {
                    Unit.activeCount = 4;
                } else if (Unit.idleTicks == 3) {
                    Unit.activeCount = 1;
                }
                return;
            case 11:
                if (GameScreen.difficultyLevel != 5) {
                    GameScreen.setSmoothScroll(true);
                }
                GameScreen.setMirrorScroll(true);
            default:
                return;
        }
    }

    /**
     * Moves both sides' first 11 units back to their anchors, or to anchors rotated by angle. On
     * difficulty 5 it only parks the active field's opponent target and returns before touching
     * anything else.
     */
    private static void updateDisplayPositions(int angle) {
        if (GameScreen.difficultyLevel == 5) {
            Unit lf = activeField.opponent.target;
            ((Racer) lf).x = 135168;
            ((Racer) lf).y = 0;
            lf.resetState(true);
            lf.heading = 6;
            return;
        }
        if (gameMode == 8) {
            activeField.opponent.target.resetState(true);
        }
        for (int i1 = 0; i1 < 2; i1++) {
            for (int i = 0; i < 11; i++) {
                Racer lf = (Racer) sides[i1].pieces[i];
                // Slot 0 is never rotated, and angle 0 skips the rotation entirely, so both just
                // snap to the anchor.
                if (i == 0 || angle == 0) {
                    lf.x = lf.anchorX;
                    lf.y = lf.anchorY;
                } else {
                    // The rotated result comes back through the static anchorX2/anchorY2 and is
                    // copied right away, because the next call overwrites them.
                    Match.rotatePoint(angle, lf.x, lf.y, lf.anchorX, lf.anchorY);
                    lf.x = anchorX2;
                    lf.y = anchorY2;
                }
            }
        }
    }

    /**
     * Converts screen spans to cell units, rounding to the nearest 32. For example, halfSpanY 48
     * gives (48+16)/32 = 2. Java division truncates toward zero, so negated spans round toward
     * zero: spanFullWidth 48 gives (-32)/32 = -1.
     */
    public static void computeBounds() {
        minCol = (GameScreen.halfSpanY + 16) / 32;
        maxCol = (GameScreen.offsetSpanY + 16) / 32;
        minLevel = (-GameScreen.spanFullWidth + 16) / 32;
        baseline = (-GameScreen.spanRightWidth + 16) / 32;
    }

    /**
     * Builds this side's plan. It records the start cell, positions the side's target, marks
     * occupied cells, then assigns an action code in dwellTicks to units 1 to 10 by mode and by
     * the actionType set in applyTurnStep. It finishes by computing actionDone. Any exception ends
     * planning silently and keeps whatever was set up to that point.
     */
    private void planTurn() {
        try {
            // These locals shadow the static minLevel field, which is why the mode 8 code below
            // reads it as Match.minLevel.
            int minLevel;
            int level;
            clearCells();
            hasMoved = false;
            startCellX = toCell(moveCount);
            startCellY = toCell(countA);
            if (gameMode != 4) {
                updateUnitPositions(toCell(moveCount), toCell(countA));
            }
            Match lg = this;
            lg.actionDone[0] = true;
            // Both branches give the target action code 18. Only the active side moves its
            // selected unit; the other side pins its target at a fixed x, mirrored by side.
            if (lg.side == activeSide) {
                lg.moveSelectedUnit();
                lg.target.dwellTicks = 25 - 7;
            } else {
                int offsetX = (((GameScreen.baseWidth) -
                                (gameMode == 8 ? 0 : 8))) << 8;
                if (lg.mirrored) {
                    offsetX = -offsetX;
                }
                ((Racer) lg.target).anchorX = offsetX;
                ((Racer) lg.target).anchorY = 0;
                lg.target.dwellTicks = 47 - 29;
            }
            // The map is reallocated here, so only the marks written below survive into the rest
            // of the turn.
            this.cellMap = new byte[693];
            if (gameMode == 6 || gameMode == 7) {
                placeUnit(startCellX, startCellY, 3 + 1, side + 1);
            } else if (gameMode == 8) {
                if (activeSide != side) {
                    minLevel = Match.minLevel;
                    level = Match.baseline;
                } else {
                    minLevel = -Match.baseline;
                    level = -Match.minLevel;
                }
                // Row r maps to r+16 and column c to c+10, which covers rows -16 to 16 and columns
                // -10 to 10 of the 693-cell map. The two sides stamp the row range negated and
                // swapped.
                int cell = (minLevel + 16) * 21 + (Match.minCol + 10);
                // Jumps from the end of one row's stamped run to the start of the next. For
                // example, minCol -2 and maxCol 2 write 5 cells, so rowSkip = 21 - 2 - 2 - 1 = 16,
                // and 5 + 16 = 21.
                int rowSkip = 21 + Match.minCol - Match.maxCol - 1;
                for (int x = minLevel; x <= level; x++) {
                    for (int y = Match.minCol; y <= Match.maxCol; y++) {
                        cellMap[cell++] |= side + 1;
                    }
                    cell += rowSkip;
                }
            } else {
                placeUnit(startCellX, startCellY, 1, side + 1);
            }
            // Clears slots 1 to 10 so the final loop can tell which units received no action and
            // need applyMove. Slot 0 is left as set.
            for (int i = 23 - 22; i < 11; i++) {
                pieces[i].dwellTicks = 0;
            }
            if (actionType == 1) {
                if (gameMode == 7 && attacker != null && attacker.game.side == side) {
                    boolean flag = GameScreen.randomInRange(0, 100) > 50;
                    // The attacker gets 29 on combo 2, or 28 on combo 1 when this is not the
                    // active side, in each case only if the coin flip passed. Otherwise it gets
                    // 22.
                    if (attacker.combo == 2 && flag) {
                        attacker.dwellTicks = 37 - 8;
                    }
                    else if (attacker.combo == 1 && side != activeSide && flag) {
                        attacker.dwellTicks = 38 - 10;
                    }
                    else {
                        attacker.dwellTicks = 37 - 15;
                    }
                }
                if ((gameMode == 8) && GameScreen.difficultyLevel != 5) {
                    if (attacker != null && attacker.game.side == side) {
                        attacker.dwellTicks = 37 - 15;
                    }
                }
            } else {
                if (side == activeSide) {
                    cursorPiece.dwellTicks = 21 - 12;
                }
                if (direction == 1 && gameMode != 8) {
                    int j;
                    int k;
                    // The scan covers headings from j up to k, with k excluded. For heading 0, j=0
                    // and k=1, so only heading 0 is scanned. In mode 3, j starts two steps back:
                    // (0+6)&7 = 6, giving headings 6, 7 and 0.
                    j = k = toDirection(cursorPiece.heading);
                    // (direction + 1) % 8
                    k = k + 1 & 7;
                    if (gameMode == 3) {
                        j = j - 1 + 8 - 1 & 7;
                    }
                    while (j != k) {
                        // The neighbour cell is clamped to x -14..14 and y -8..8 so placements
                        // stay on the grid.
                        int x = GameScreen.clamp(startCellX + Match.neighborOffsets[j + 2], -14, 14);
                        int y = GameScreen.clamp(startCellY + Match.neighborOffsets[j], -8, 8);
                        j = j + 1 & 7;
                        int idx = pickClosest(x, y, true);
                        pieces[idx].dwellTicks = 29 - 19;
                        placeNear(idx, x, y, false);
                        // For action types above 3 the opponent does not respond. Otherwise the
                        // opponent unit closest to the same cell gets the opposite delta and is
                        // flagged done.
                        if (actionType > 3) {
                            continue;
                        }
                        int k0 = opponent.pickClosest(x, y, true);
                        opponent.pieces[k0].deltaX = -pieces[idx].deltaX;
                        opponent.pieces[k0].deltaY = -pieces[idx].deltaY;
                        opponent.pieces[k0].dwellTicks = 29 - 19;
                        opponent.actionDone[k0] = true;
                    }
                } else {
                    for (int i0 = 1; i0 < 11; i0++) {
                        Unit player;
                        if ((player = opponent.pieces[i0]).dead != 0) {
                            continue;
                        }
                        int playerDwell = player.actionId;
                        // This applies only to live opponent units other than the cursor unit
                        // whose current action code is 10 or 4. For each one, this side's unit
                        // closest to the cursor cell is sent there with code 13 and aims at that
                        // opponent slot.
                        if (player != cursorPiece && (playerDwell == 25 - 15 || playerDwell == 25 - 21)) {
                            setStep(i0, 0);
                            int cursorOpponentX = toCell(cursorX);
                            int cursorOpponentY = toCell(cursorY);
                            int pos = pickClosest(cursorOpponentX, cursorOpponentY, true);
                            pieces[pos].dwellTicks = 42 - 29;
                            pieces[pos].aim = i0;
                            placeNear(pos, cursorOpponentX, cursorOpponentY, false);
                        }
                    }
                }
            }
            if ((gameMode == 5 || gameMode == 7 && startCellX > 0) && direction == 1) {
                int i = 3;
                // The block is entered only in modes 5 and 7, and both add 2, so five units are
                // placed here.
                i = gameMode == 5 ? i+2: (gameMode == 7 ? i+2: i);
                for (int c = 0; c < i; c++) {
                    Match owner = this;
                    // The spawn column is picked near bestX: 12 to 13 when bestX is 13 or more.
                    // Otherwise, with bestX 10 and startCellX 3, the range is max(6, 3) = 6 up to
                    // 10 - 2 = 8.
                    if (bestX >= 13) {
                        minLevel = 12;
                        level = 13;
                    } else {
                        minLevel = Math.max(owner.bestX - 4, owner.startCellX);
                        level = owner.startCellX > 8 ? owner.bestX : owner.bestX - 2;
                    }
                    spawnX = GameScreen
                                       .randomInRange(minLevel, level);
                    spawnY = GameScreen.randomInRange(
                                                      -3,
                                                      3);
                    spawnY = gameMode == 0 ? GameScreen
                                                       .randomInRange(1,
                                                                      3) : GameScreen
                                                                                     .randomInRange(
                                                                                                    -3, 3);
                    int idx = pickClosest(spawnX, spawnY, true);
                    pieces[idx].dwellTicks = 18 - 14;
                    int goalX = toCell(mirrored ? GameScreen.spanRightWidth << 8 : -GameScreen.spanRightWidth << 8);
                    // The last of the placed units is aimed at the goal column at row 0 instead of
                    // a random spawn cell.
                    if (c == i - 1) {
                        setTarget(idx, goalX, 0);
                    } else {
                        placeNear(idx, spawnX, spawnY, false);
                    }
                }
            }
            if (GameScreen.difficultyLevel == 5) {
                // All other pieces are left without an action.
                for (int i = 0; i < 11; i++) {
                    if (pieces[i] != cursorPiece && pieces[i] != activeField.opponent.target) {
                        pieces[i].dwellTicks = -1;
                    }
                }
            }
            // Units still at code 0 receive a default move, and action types 3 and 4 then override
            // their code with 12.
            for (int i = 1; i < 11; i++) {
                if (pieces[i].dwellTicks == 0) {
                    applyMove(i);
                    if (actionType == 3 || actionType == 4) {
                        pieces[i].dwellTicks
                        = 41 - 29;
                    }
                }
                // The done flag is true when the code changed. For code 8 it is true when the aim
                // changed, code 11 leaves the flag as it was, and any other code is done when the
                // position differs from the target delta.
                if (pieces[i].actionId != pieces[i].dwellTicks) {
                    actionDone[i] = true;
                } else if (pieces[i].actionId == 25 - 17) {
                    actionDone[i] = pieces[i].lastAim != pieces[i].aim;
                } else if (pieces[i].actionId == 29 - 18) {
                    continue;
                } else {
                    actionDone[i]
                    = pieces[i].posX != pieces[i].deltaX || pieces[i].posY != pieces[i].deltaY;
                }
            }
        } catch (Exception e) {
        }
        return;
    }

    /**
     * Gives every unit code 19, then overrides codes by game mode, and finally flags as done each
     * unit whose code differs from its current actionId. It also replaces cellMap with an empty
     * map.
     */
    private void assignTurnStates() {
        hasMoved = false;
        cellMap = new byte[693];
        for (int i = 0; i < 11; i++) {
            pieces[i].dwellTicks = 26 - 7;
        }
        switch (gameMode) {
            case 1:
            case 9:
                // In mode 9 with no target, the whole side gets code 24 and delta (-1, ±12), with
                // the sign set by mirroring, and no lead unit is chosen.
                if (gameMode == 9 && !hasTarget) {
                    if (Racer.playerObject.velX == 0 && Racer.playerObject.velY == 0) {
                        GameScreen.panToAnchor(false, GameScreen.centerX2, GameScreen.anchorBottom, 1, -1);
                    }
                    for (int i = 0; i < 11; i++) {
                        pieces[i].dwellTicks = 33 - 9;
                        pieces[i].deltaX = -1;
                        pieces[i].deltaY = mirrored ? -12 : 12;
                    }
                    break;
                }
                // Only the acting side goes on: in mode 1 the side opposite the active one, and in
                // mode 9 side 0 once the game is over or side 1 before that. Every other side gets
                // code 22.
                if (!(1 - activeSide == side && gameMode == 1
                      || (GameScreen.isGameOver() && side == 0 || !GameScreen.isGameOver() && side == 1) && gameMode == 9)) {
                    for (int i = 0; i < 11; i++) {
                        pieces[i].dwellTicks = 44 - 22;
                    }
                    break;
                }
                int x, y;
                if (hasTarget) {
                    ((Racer) Racer.leftSide).x = playerOne
                                                 .side == Match.currentSide2 ? -(12 << 10) : (12 << 10);
                    ((Racer) Racer.rightSide).x = current.side == Match.currentSide2 ? -(12 << 10) : (12 << 10);
                    ((Racer) Racer.rightSide).y = -91136;
                    Racer.rightSide.setAnimation(10, true);
                    ((Racer) Racer.leftSide).y = -(341 << 8);
                    Racer.leftSide.setAnimation(6, true);
                    Racer.leftSide.active = true;
                    x = toCell(((Racer) Racer.leftSide).x);
                    y = toCell(((Racer) Racer.leftSide).y);
                } else {
                    x = 16;
                    y = GameScreen.randomInRange(0, 1) == 0 ? 10 : -10;
                }
                // With a target, frameOverride is always 2. Without one, a random draw from 0 to 9
                // picks 2 when below 6 and 16 otherwise.
                frameOverride = hasTarget ? 5 - 3 : (GameScreen.randomInRange(0, 9) < 6 ? 5 - 3 : 24 - 8);
                Unit lg = null;
                // The lead is the last piece when there is a target. Otherwise it is the current
                // chaser if it is off slot 0 and on the side opposite the active one, or failing
                // that the second instance when its side matches an entryData value indexed by the
                // combined score.
                if (hasTarget) {
                    lg = lastPiece;
                } else if (Unit.currentChaser != null && Unit.currentChaser.game.side == 1 - activeSide && Unit.currentChaser.slot != 0) {
                    lg = Unit.currentChaser;
                } else if (Unit.currentChaser != null && Unit.currentChaser
                                                                           .slot == 0 && Unit.secondInstance != null && Unit.secondInstance.slot != 0 && Unit.secondInstance
                                                                                                                                                          .game.side == GameScreen.entryData[(current.score + playerOne.score - (1
                                                                                                                                                                                                                 << 0)) * 6]) {
                    lg = Unit.secondInstance;
                }
                if (lg != null) {
                    leadOffset = 0;
                    x = 15;
                    // The lead heads to the row on the same side of the centre line as its y,
                    // flipped by mirroring: y of 0 or more on a mirrored side gives row 9.
                    if (((Racer) lg).y >= 0 && mirrored || ((Racer) lg).y < 0 && !mirrored) {
                        y = 9;
                    } else {
                        y = -9;
                    }
                    GameScreen.unprojectPoint(((Racer) Racer.playerObject).x,
                                              ((Racer) Racer.playerObject).y, 0);
                    GameScreen.focusOn(lg, GameScreen.cameraX + (Screen.baseWidth >> 1),
                                       GameScreen.cameraY + (Screen.baseHeight >> 1));
                    lg.dwellTicks = 27 - 7;
                    GameScreen.saveSlot = 0;
                    // The lead's slot number is used as the index into this side's pieces.
                    placeNear(lg.slot, x, y, false);
                } else {
                    GameScreen.startTracking(false, opponent.target);
                }
                offsetX = toOffset(x);
                offsetY = toOffset(y);
                for (int i = 0; i < 11; i++) {
                    if (pieces[i].dwellTicks == 26 - 7) {
                        boolean flag = false;
                        if (gameMode == 9) {
                            if (GameScreen.difficultyLevel == 5) {
                                // On difficulty 5 mode 9 picks slots 0, 3, 6 and 9. Otherwise it
                                // picks units on the same x side as the last piece, which needs
                                // lastPiece to be set.
                                flag = i % 3 == 0;
                            } else {
                                flag = lastPiece != null && (((Racer) lastPiece).x > 0 && ((Racer) pieces[i]).x > 0 ||
                                       ((Racer) lastPiece).x < 0 && ((Racer) pieces[i]).x < 0);
                            }
                        } else if (toCell(((Racer) pieces[i]).x) > 4 + 4) {
                            flag = toCell(((Racer) pieces[i]).x) > 4 + 4;
                        }
                        if (flag) {
                            pieces[i].dwellTicks = 48 - 27;
                            placeNear(i, x, y, false);
                        }
                    }
                }
                break;
            case 6:
                if (currentTarget.game.side == side) {
                    currentTarget.dwellTicks = 33;
                }
                break;
            case 7:
                if (actionType == 0 && focusUnit != null && focusUnit.game.side == side) {
                    focusUnit.dwellTicks = 39 - 13;
                }
                break;
            case 8:
                if (GameScreen.difficultyLevel != 5) {
                    if (actionType == 0 && focusUnit != null && focusUnit.game.side == side) {
                        focusUnit.dwellTicks = 39 - 13;
                    }
                    break;
                }
                // This part runs only on difficulty 5, so the camera pan just below can never fire
                // from here.
                if (!flagged) {
                    if (side == 1 - activeSide && activePiece != 0) {
                        pieces[activePiece].dwellTicks = 45 - 13;
                        if (GameScreen.difficultyLevel != 5) {
                            GameScreen.panToAnchor(false, 2112, 640, 2, -1);
                        }
                    }
                    if (side == 1 - activeSide && activePiece != 0) {
                        GameScreen.decodeBit(15);
                        break;
                    }
                    if (activePiece != 0) {
                        GameScreen.decodeBit(13);
                    }
                    break;
                } else if (side == 1 - activeSide) {
                    pieces[activePiece].deltaX = 0;
                    pieces[activePiece].deltaY = 0;
                    pieces[activePiece].dwellTicks = 50 - 19;
                    if (GameScreen.difficultyLevel != 5) {
                        GameScreen.startTracking(true, pieces[activePiece]);
                    }
                    break;
                } else {
                    target.dwellTicks = 33 - 11;
                    break;
                }
            default:
                break;
        }
        // Entries are only ever set to true here, so flags raised earlier stay raised.
        for (int i = 0; i < 11; i++) {
            if (pieces[i].actionId != pieces[i].dwellTicks) {
                actionDone[i] = true;
            }
        }
    }

    /**
     * Returns true only in mode 0 for a live unit outside race modes 2, 3 and 9 that is on its own
     * half, ahead of the chaser by at least 1024 units, and not behind any live opponent unit in
     * slots 1 to 10.
     */
    public static boolean canAdvance(Unit lg) {
        if (gameMode == 0 && lg != null) {
            if (Racer.raceMode == 2 || Racer.raceMode == 9 || Racer.raceMode == 3) {
                return false;
            }
            // On a mirrored side the unit must be at least chaser.x + 1024; otherwise at most
            // chaser.x - 1024. For example, with the chaser at 5000 and a mirrored side, x 5500
            // fails and x 6100 passes.
            if (Unit.currentChaser != null && (lg.game.mirrored ? ((Racer) lg).x < ((Racer) Unit.currentChaser)
                                                                                         .x + (4 << 8) : ((Racer) lg).x > ((Racer) Unit.currentChaser)
                                                                                                                                                 .x - (4 << 8))) {
                return false;
            }
            if (lg.dead != 0) {
                return false;
            }
            int oppSide = 1 - lg.game.side;
            // A mirrored side advances toward positive x, so the unit must be at x of 0 or more
            // and at or past every live opponent. The other side uses the reverse comparisons.
            if (lg.game.mirrored) {
                if (((Racer) lg).x < 0) {
                    return false;
                }
                for (int i = 22 - 21; i < 11; i++) {
                    if (sides[oppSide].pieces[i].dead != 0) {
                        continue;
                    }
                    if (((Racer) lg).x < ((Racer) sides[oppSide]
                                                               .pieces[i]).x) {
                        return false;
                    }
                }
            } else {
                if (((Racer) lg).x > 0) {
                    return false;
                }
                for (int i = 1; i < 3 + 8; i++) {
                    if (sides[oppSide].pieces[i].dead != 0) {
                        continue;
                    }
                    if (((Racer) lg).x > ((Racer) sides[oppSide]
                                                               .pieces[i]).x) {
                        return false;
                    }
                }
            }
            return true;
        }
        return false;
    }

    public final void setPiecesSpeed(int mode) {
        for (int i = 0; i < 18; i++) {
            pieces[i].moveBy(mode);
        }
        return;
    }

    /**
     * Each of the 18 units rolls to lower its stat at offset 4 (when down) or raise it. The stat
     * only moves while it stays within 0 to 4, and each change is pushed to the unit through
     * applyKey.
     */
    public final void adjustPieceEnergy(boolean down) {
        // Stats hold 660 values per side and 22 per unit slot.
        int leaderBase = side * 660 + pieces[targetX2].slot * 22;
        // The leader is the unit at pieces[targetX2], and its share is two fifths of its stat 17:
        // a stat of 50 gives (100)/5 = 20.
        int leaderShare = (GameScreen.playerStats[leaderBase + 17] << 1) / 5;
        for (int i = 0; i < 18; i++) {
            Unit lg = pieces[i];
            int idx = side * 660 + lg.slot * 22;
            int writeIndex = idx + 4;
            // The chance adds the unit's own two-fifths share, so leader 50 and unit 30 give 20 +
            // 12 = 32. A drop then happens when the 0 to 99 roll is below 32, and a rise needs a
            // roll above 32, so a high chance makes drops likely and rises rare.
            int chance = leaderShare + (GameScreen.playerStats[idx + 17] << 1) / 5;
            if (down) {
                if (GameScreen.randomInRange(0, 99) < chance && GameScreen.playerStats[writeIndex] > 0) {
                    GameScreen.playerStats[writeIndex]--;
                    lg.applyKey(GameScreen.playerStats[writeIndex]);
                }
            } else if (GameScreen.randomInRange(0, 99) > chance && GameScreen.playerStats[writeIndex] < 4) {
                GameScreen.playerStats[writeIndex]++;
                lg.applyKey(GameScreen.playerStats[writeIndex]);
            }
        }
    }

    /**
     * Whether the point, seen from this side, lies inside the box bounded by the screen spans.
     */
    public final boolean isInViewBox(int x, int y) {
        // x is negated unless the side is mirrored, so both sides test the same half-plane with
        // one set of bounds.
        int rx = -x;
        if (mirrored) {
            rx = x;
        }
        // The span bounds are shifted left by 8 to match the unit position scale. All four
        // comparisons are strict, so points exactly on an edge count as outside.
        if (rx < -GameScreen.spanRightWidth << 8 &&
            rx > -GameScreen.spanFullWidth << 8 &&
            y > GameScreen.halfSpanY << 8 &&
            y < GameScreen.offsetSpanY << 8) {
            return true;
        }
        return false;
    }

    /**
     * Uses the same side flip as isInViewBox, but against the wider offsetX and height bounds,
     * also with strict edges.
     */
    private boolean isInPlayArea(int x, int y) {
        int rx = -x;
        if (mirrored) {
            rx = x;
        }
        if (rx < -GameScreen.offsetX << 8 &&
            rx > -GameScreen.spanFullWidth << 8 &&
            y > GameScreen.halfHeightB << 8 &&
            y < GameScreen.offsetHeightB << 8) {
            return true;
        }
        return false;
    }
}
