/**
 * Plans moves for one side's pieces against an opposing Match on a 33 by 21 cell grid.
 * assignTargets scans opposing units and puts own pieces into a follow state (dwellTicks 7) or a
 * chase state (dwellTicks 8), sending each through placeNear. placeNear searches square rings for
 * a free, reachable cell and hands it to setTarget, which writes the target and marks the cell.
 * placeNear reads the cellMap that updateMap rebuilds from live opponent positions. chooseMove
 * separately nudges a piece's final position away from nearby opponents and listed cells, and the
 * pick methods choose slots by distance. Many fields are static and so shared by both sides,
 * including lastIndex, anyAssigned and chainActive.
 */
public final class Match {
    public static Match[] sides;
    public static Match current;
    public Match opponent;
    public static int bonus;
    public boolean mirrored;
    public static int phaseActive = 1;
    public int score;
    public static int lives;
    public static int stage;
    public Unit[] pieces = new Unit[18];
    public int row;
    public int column;
    public int side;
    public int direction = -1;
    public int aimIndex;
    public int backupUnit;
    public boolean receiving;
    public int level;
    /**
     * Indexed by a direction d from 0 to 7: entry d is the y step and entry d+2 the x step, and
     * the length of ten keeps d+2 in range for d=7. Direction 0 is -y, 2 is +x, 4 is +y and 6 is
     * -x.
     */
    private static final int[] neighborOffsets = {-1, -1, 0, 1, 1, 1, 0, -1, -1, -1};
    private int homeX;
    private int homeY;
    /**
     * One byte per grid cell for x from -16 to 16 and y from -10 to 10 (33 × 21 = 693), at index
     * (x+16)*21 + y+10. placeNear treats a nonzero byte as occupied.
     */
    private byte[] cellMap = new byte[693];
    /**
     * Four reach margins for each of 11 pieces, read by withinReach at index slot*4 as left,
     * right, down and up.
     */
    private byte[] deltaTable2 = new byte[44];
    public static int cursorX;
    public static int cursorY;
    public int stepSize = 1;
    public int targets;
    /**
     * Entries 0 to 7 flag directions from the destination that chooseMove must steer around, and
     * entry 8 flags something on the destination cell itself. The array is static, so it is shared
     * by both sides and cleared at the start of each chooseMove.
     */
    private static boolean[] followDirs = new boolean[9];
    /**
     * A slot pickClosest must not return; while it is set, pickClosest also skips slot 0.
     */
    private static int excludedActor = -1;
    public boolean[] actionDone = new boolean[11];
    /**
     * Number of consecutive close "ahead" ticks applyScoring allows before it drops lastIndex to
     * 0.
     */
    private static int maxStreak = 10;
    private static boolean anyAssigned;
    private static boolean chainActive;
    private int idleTicks = 0;
    public static int homeIndex = -1;
    /**
     * Counter value shared by all instances. applyScoring recomputes it, and assignTargets forces
     * it to 30 when the top unit's receiver changed.
     */
    private static int lastIndex;
    private static int idleDelta = 0;
    private int[] freezeTimers = new int[11];
    private int bestX;
    /**
     * Per-level rows of reach margins read by overlapsRegion, four entries per slot in the same
     * order as deltaTable2.
     */
    public static int[][] deltaTable;
    public static int[][] adjacency;
    private int frontRange = 5;
    private int backRange = 5;
    public static int gameMode = -1;
    public static int actionType;
    public static int clickY;
    private static int minCol = 0;
    private static int maxCol = 0;
    private static int backLimit = 0;
    private int tickCount = 0;
    private int depth;
    public static Unit currentChaser = null;

    /**
     * Tests whether (x,y) lies in the piece's box around (targetRot, targetSpin), widened by its
     * four deltaTable2 margins. Slot 2 reads entries 8 to 11, so with targetRot 3 and margins 1
     * and 2 the x range is 2 to 5. When direction is not -1, the cell also may not lie more than
     * one column past bestX.
     */
    private boolean withinReach(int i, int x, int y) {
        final int reachRight = this.pieces[i].targetRot;
        final int reachLeft = this.pieces[i].targetSpin;
        int offset = i << 2;
        if (x >= (reachRight - this.deltaTable2[offset]) && x <= (reachRight + this.deltaTable2[offset + 1])
                && y >= (reachLeft - this.deltaTable2[offset + 2]) && y <= (reachLeft + this.deltaTable2[offset + 3])) {
            if (direction == -1) {
                return true;
            }
            if (x <= this.bestX + 1) {
                return true;
            }
        }
        return false;
    }

    /**
     * Converts world coordinates with toGrid. It accepts cells no further back than backLimit that
     * lie between minCol and maxCol on the other axis.
     */
    public final boolean isInZone(int x, int y) {
        int gridX = toGrid(x);
        int gridY = toGrid(y);
        return gridX >= -backLimit && gridY >= minCol && gridY <= maxCol;
    }

    /**
     * These bounds match the cellMap dimensions, so any coordinate that passes gives an in-range
     * cellMap index.
     */
    private static boolean isOnBoard(int posX, int posY) {
        return posX <= 16 && posX >= -16 && posY <= 10 && posY >= -10;
    }

    /**
     * Same box test as withinReach, but with per-level margins from deltaTable and every bound
     * shifted by lockLevel - 1. Lock level 1 leaves the box unshifted; level 3 moves it two cells
     * up on both axes.
     */
    private boolean overlapsRegion(int slot, int x, int y) {
        int shift = this.pieces[slot].getLockLevel() - 1;
        return x <= ((this.pieces[slot].targetRot + deltaTable[this.level][(slot << 2) + 1]) + shift)
                && x >= ((this.pieces[slot].targetRot - deltaTable[this.level][(slot << 2)]) + shift)
                && y <= ((this.pieces[slot].targetSpin + deltaTable[this.level][(slot << 2) + 3]) + shift)
                && y >= ((this.pieces[slot].targetSpin - deltaTable[this.level][(slot << 2) + 2]) + shift);
    }

    /**
     * Chooses a target cell for piece result near (x,y) and returns true only when it set a cell
     * that passed all checks. An off-board request just re-applies the piece's current
     * targetRot/targetSpin.
     */
    private boolean placeNear(int result, int x, int y, boolean checkReach) {
        // The index is computed before the board check, but cellMap is only read with it after
        // isOnBoard passes.
        int off = ((x + 16) * 21) + y + 10;
        if (!isOnBoard(x, y)) {
            setTarget(result, this.pieces[result].targetRot, this.pieces[result].targetSpin);
        } else if (this.cellMap[off] != 0 || (checkReach && !withinReach(result, x, y))) {
            // The search radius depends on gameMode: 8 rings in mode 0, 2 in modes 5 to 7, and 16
            // otherwise.
            int range = gameMode == 0 ? 8 : 16;
            if (gameMode == 5 || gameMode == 7 || gameMode == 6) {
                range = 2;
            }

            // walk square rings of growing radius around the wanted cell until a free one is found
            for (int r = 1; r <= range; ++r) {
                // Each ring starts at (x, y-r), index off - r, heading +x. After r steps it turns
                // at the corner and then runs 2r steps per side, covering all 8r cells. For r=1 it
                // visits (x,y-1), (x+1,y-1), (x+1,y), (x+1,y+1), (x,y+1), (x-1,y+1), (x-1,y) and
                // (x-1,y-1).
                int bottomY = y - r;
                int dir = 2;
                int delX = 1;
                int delY = 0;
                int currentX = x;
                int currentY = bottomY;
                int currentOff = off - r;
                int test = 0;
                int retest = r;

                do {
                    // isOnBoard is tested first, so the cellMap read and the reach test only run
                    // for real cells; ring cells off the board are stepped over.
                    if (isOnBoard(currentX, currentY) && this.cellMap[currentOff] == 0 && (!checkReach || withinReach(result, currentX, currentY))) {
                        if (gameMode != 4) {
                            setTarget(result, currentX, currentY);
                            return true;
                        }

                        // In gameMode 4 a free cell is accepted only when direction is set or the
                        // cell lies behind bestX; otherwise the walk goes on.
                        if (direction != -1 || currentX < this.bestX) {
                            setTarget(result, currentX, currentY);
                            return true;
                        }
                    }

                    // At a corner the direction advances by 2 modulo 8 (2, 4, 6, 0, 2), and every
                    // side after the first is 2r long.
                    if (test == retest) {
                        dir = dir + 2 & 7;
                        delX = neighborOffsets[dir + 2];
                        delY = neighborOffsets[dir];
                        test = 0;
                        retest = r << 1;
                    }

                    currentX += delX;
                    currentY += delY;
                    // Keeps the cellMap offset in step with the coordinates: a y step moves it by
                    // 1, and an x step by 21, one column of cells.
                    if (dir == 0) {
                        --currentOff;
                    } else if (dir == 4) {
                        ++currentOff;
                    } else if (dir == 2) {
                        currentOff += 21;
                    } else if (dir == 6) {
                        currentOff -= 21;
                    }
                    ++test;
                } while (currentX != x || currentY != bottomY);
            }

            // With no acceptable cell in range, the wanted cell is set anyway and false is
            // returned.
            setTarget(result, x, y);
        } else {
            setTarget(result, x, y);
            return true;
        }

        return false;
    }

    /**
     * Replaces cellMap with a fresh zeroed array. It then passes each live opponent piece in slots
     * 0 to 10 to markCell with value 0 and the opponent's side+1, and copies the 693 bytes into
     * Unit.cellBuffer.
     */
    public final void updateMap() {
        this.cellMap = new byte[693];
        int opSide = 1 - this.side;

        for (int i = 0; i < 11; ++i) {
            Racer player = this.opponent.pieces[i];
            if (this.opponent.pieces[i].dead == 0) {
                markCell(toGrid(player.x), toGrid(player.y), 0, opSide + 1);
            }
        }

        System.arraycopy(this.cellMap, 0, Unit.cellBuffer, 0, 693);
    }

    public final void chooseMove(int destX, int destY, int slot) {
        for (int i = 0; i < followDirs.length; ++i) {
            followDirs[i] = false;
        }

        Unit p = this.pieces[slot];
        // dirIdx is the quantized direction of the vector from the destination to the piece.
        int dirIdx = Unit.quantizeAngle((p.x) - destX, (p.y) - destY);

        for (int i = 0; i < 11; ++i) {
            Unit missile = this.opponent.pieces[i];
            // An opponent on the destination's grid cell sets flag 8; one within approxHypot 16384
            // flags the direction toward it.
            if (toGrid(missile.x) == toGrid(destX) && toGrid(missile.y) == toGrid(destY)) {
                followDirs[8] = true;
            } else {
                final int mX = missile.x - destX;
                final int mY = missile.y - destY;
                if (GameScreen.approxHypot(mX, mY) < 16384) {
                    followDirs[Unit.quantizeAngle(mX, mY)] = true;
                }
            }
        }

        // Each listed cell in Unit.cellGrid flags directions by how its direction differs from
        // dirIdx under wrapDelta. On the same cell or at delta 0 it flags 8, dirIdx and its
        // opposite. Delta 1 or 3 flags dirIdx+1, +2 and +3, and delta 2 flags dirIdx+2. Delta -1
        // or -3 flags dirIdx+5, +6 and +7, and -2 flags dirIdx+6. Delta 4 flags the cell's own
        // direction.
        if (Unit.targetCount > 0) {
            for (int i = 0; i < Unit.targetCount; ++i) {
                int x2 = Unit.cellGrid[i][0];
                int y2 = Unit.cellGrid[i][1];
                if (toGrid(x2) == toGrid(destX) && toGrid(y2) == toGrid(destY)) {
                    followDirs[8] = true;
                    followDirs[dirIdx] = true;
                    followDirs[dirIdx + 4 & 7] = true;
                } else {
                    int targetDir = Unit.quantizeAngle(x2 - destX, y2 - destY);
                    switch (Unit.wrapDelta(dirIdx, targetDir)) {
                        case -3:
                        case -1:
                            followDirs[dirIdx + 7 & 7] = true;
                            followDirs[dirIdx + 5 & 7] = true;
                            break;
                        case -2:
                            break;
                        case 0:
                            followDirs[8] = true;
                            followDirs[dirIdx] = true;
                            followDirs[dirIdx + 4 & 7] = true;
                            continue;
                        case 1:
                        case 3:
                            followDirs[dirIdx + 1 & 7] = true;
                            followDirs[dirIdx + 3 & 7] = true;
                        case 2:
                            followDirs[dirIdx + 2 & 7] = true;
                            continue;
                        case 4:
                            followDirs[targetDir] = true;
                            continue;
                        default:
                            continue;
                    }
                    followDirs[dirIdx + 6 & 7] = true;
                }
            }
        }

        int count = 0;
        int[] closedDirs = new int[9];
        int firstDir = -1;
        int result = -1;

        for (int i = 0; i < followDirs.length; ++i) {
            if (followDirs[i]) {
                closedDirs[count] = i;
                ++count;
            }
        }

        // With one flag, its adjusted direction is used. With several, every adjustment must
        // agree, or the piece keeps dirIdx.
        if (count == 1) {
            result = adjustDirection(dirIdx, closedDirs[0]);
        } else {
            for (int i = 0; i < count; ++i) {
                result = adjustDirection(dirIdx, closedDirs[i]);
                if (firstDir == -1) {
                    firstDir = result;
                } else if (firstDir != result) {
                    result = dirIdx;
                    break;
                }
            }
        }

        // <<5<<6 is a shift by 11, so one neighbor step moves 2048 units; result 2 shifts x by
        // +2048 and leaves y unchanged.
        if (count == 0) {
            p.setPosition(destX, destY);
        } else {
            p.setPosition(destX + (neighborOffsets[result + 2] << 5 << 6),
                    destY + (neighborOffsets[result] << 5 << 6));
        }
    }

    /**
     * Obstacle 8 and an obstacle straight opposite (wrapDelta 4) leave current unchanged. A
     * head-on obstacle turns current by 1 if it is even or by 2 if it is odd, with the sign set by
     * frameCount parity: current 0 on an even frame becomes 7. Any other positive delta turns
     * current by -2 and a negative one by +2, modulo 8.
     */
    private static int adjustDirection(int current, int obstacle) {
        if (obstacle != 8) {
            int delta = Unit.wrapDelta(current, obstacle);
            if (delta == 0) {
                if (current % 2 == 0) {
                    current = current + (BaseGameCanvas.frameCount % 2 == 0 ? -1 : 1) & 7;
                } else {
                    current = current + (BaseGameCanvas.frameCount % 2 == 0 ? -2 : 2) & 7;
                }
            } else if (delta != 4) {
                if (delta > 0) {
                    current = current - 2 & 7;
                } else if (delta < 0) {
                    current = current + 2 & 7;
                } else {
                    current = obstacle + 4 & 7;
                }
            }
        }

        return current;
    }

    /**
     * Returns the eligible live slot nearest (targetBluff, targetSide) in bluffCount/sideBias
     * space. Eligible means dwellTicks 0 or 14, or 12 outside gameMode 0. Differences are scaled
     * by 256, so the 12800 start admits only pieces within about 50 units. It falls back to 0 when
     * none qualifies.
     */
    private int pickClosest(int targetBluff, int targetSide, boolean respectConstraints) {
        if (excludedActor != -1) {
            respectConstraints = true;
        }

        int bestDist = 12800;
        int bestKey = 0;

        int start;
        start = respectConstraints ? 1 : 0;

        for (int i = start; i < 11; ++i) {
            Unit p = this.pieces[i];
            if (this.pieces[i].dead == 0 && (this.pieces[i].dwellTicks == 0
                    || this.pieces[i].dwellTicks == 14 || gameMode != 0 && this.pieces[i].dwellTicks == 12)) {
                int dist = GameScreen.approxHypot((targetBluff - p.bluffCount) << 8,
                        (targetSide - p.sideBias) << 8);
                // Halving favours slot 0: a scaled distance of 10240 counts as 5120.
                if (i == 0) {
                    dist >>= 1;
                }

                if (bestDist > dist && excludedActor != i) {
                    bestDist = dist;
                    bestKey = i;
                }
            }
        }

        return bestKey;
    }

    /**
     * Finds the nearest live slot among 1 to 10 in world x/y, limited by the magnitude of
     * jitter(50). It yields -1 when no slot is closer than that.
     */
    private int pickFallback(int targetBluff, int targetSide, boolean unused) {
        int bestDist = jitter(50);
        int bestKey = -1;
        if (bestDist < 0) {
            bestDist = -bestDist;
        }

        for (int i = 1; i < 11; ++i) {
            Racer p = this.pieces[i];
            if (this.pieces[i].dead == 0) {
                int dist = GameScreen.approxHypot(targetBluff - p.x, targetSide - p.y);
                if (i == 0) {
                    dist >>= 1;
                }

                if (bestDist > dist) {
                    bestDist = dist;
                    bestKey = i;
                }
            }
        }

        if (bestKey == 0) {
            for (int i = 1; i < 11; ++i) {
                if (this.pieces[i].dead == 0) {
                    return i;
                }
            }
        }

        return bestKey;
    }

    /**
     * Uses the same eligibility as pickClosest, but measures in world coordinates from (originX,
     * originY) over slots 1 to 10, with a starting limit of 135168. 0 means no slot qualified.
     */
    private int pickNearestTarget(int originX, int originY, boolean unused) {
        int bestDist = 135168;
        int bestKey = 0;
        for (int i = 1; i < 11; i++) {
            Unit unit = this.pieces[i];
            if (unit.dead == 0) {
                if (unit.dwellTicks == 0 || unit.dwellTicks == 14 || ((gameMode != 0)
                        && unit.dwellTicks == 12)) {
                    int d = GameScreen.approxHypot(originX - unit.x, originY - unit.y);
                    if (bestDist > d) {
                        bestDist = d;
                        bestKey = i;
                    }
                }
            }
        }
        return bestKey;
    }

    /**
     * The first pass admits live slots 1 to 10 whose bluffCount is at most homeX, filtered by
     * flank. When |homeY| > 5, negative homeY takes only role 1 and positive homeY only role 4.
     * Otherwise negative homeY excludes role 4, positive excludes role 1, and homeY 0 admits every
     * role. Distance is in bluffCount/sideBias units, capped at 50.
     */
    private int pickByWeight(int targetBluff, int targetSide) {
        int bestDist = 50;
        int bestKey = 0;

        int lineBbalance;
        for (lineBbalance = 1; lineBbalance < 11; ++lineBbalance) {
            Unit p = this.pieces[lineBbalance];
            if (this.pieces[lineBbalance].dead == 0
                    && this.pieces[lineBbalance].bluffCount <= this.homeX) {
                if (Math.abs(this.homeY) > 5) {
                    if (this.homeY < 0 && this.pieces[lineBbalance].role != 1) {
                        continue;
                    }

                    if (this.homeY > 0 && p.role != 4) {
                        continue;
                    }
                } else {
                    if (this.homeY < 0 && p.role == 4) {
                        continue;
                    }

                    if (this.homeY > 0 && p.role == 1) {
                        continue;
                    }
                }

                int dist = GameScreen.approxHypot(targetBluff - p.bluffCount,
                        targetSide - p.sideBias);
                if (bestDist > dist) {
                    bestDist = dist;
                    bestKey = lineBbalance;
                }
            }
        }

        // If the filtered pass finds nobody, retry over all live slots; bestDist is still 50
        // because nothing lowered it. The result is 0 when both passes fail, which assignTargets
        // checks for.
        if (bestKey == 0) {
            for (lineBbalance = 1; lineBbalance < 11; ++lineBbalance) {
                Unit p = this.pieces[lineBbalance];
                if (this.pieces[lineBbalance].dead == 0) {
                    int dist = GameScreen.approxHypot(targetBluff - p.bluffCount,
                            targetSide - p.sideBias);
                    if (bestDist > dist) {
                        bestDist = dist;
                        bestKey = lineBbalance;
                    }
                }
            }
        }

        return bestKey;
    }

    /**
     * Priority: the bottomInstance owned by this side, then this side's active target if it is not
     * the chaser, then homeIndex, then pickClosest around (homeX, homeY).
     */
    private int chooseTarget() {
        if (Unit.bottomInstance != null && Unit.bottomInstance.game.side == this.side) {
            return Unit.bottomInstance.slot;
        } else if (Unit.activeTargets[this.side] != null && Unit.activeTargets[this.side] != Unit.chaser) {
            return Unit.activeTargets[this.side].slot;
        } else {
            if (homeIndex != -1) {
                return this.pieces[homeIndex].slot;
            }
            boolean skipFirst = false;
            // Slot 0 stays eligible only when direction is 1, the chaser is absent or on this
            // side, homeX is below -12 and |homeY| is under 4.
            if (this.direction != 1 || Unit.chaser != null && Unit.chaser.game.side != this.side || this.homeX >= -12 || Math.abs(this.homeY) >= 4) {
                skipFirst = true;
            }

            int fallbackId = this.pickClosest(this.homeX, this.homeY, skipFirst);
            // The closest pick replaces this side's player only if its distance is under 3/5 of
            // the player's; a player distance of 1000 needs under 600.
            if (Unit.players[this.side] != null && Unit.players[this.side].slot != fallbackId) {
                if (this.pieces[fallbackId].distance < Unit.players[this.side].distance * 3 / 5) {
                    return fallbackId;
                } else {
                    return Unit.players[this.side].slot;
                }
            } else {
                return fallbackId;
            }
        }
    }

    private void setTarget(int unitId, int x, int y) {
        int cellX = x;
        int cellY = y;
        // In gameMode 5, for an idle piece with direction -1, coordinates are compressed to 3/4:
        // y=-5 gives -15>>2 = -4, and with lockDelay 3, x=8 gives (24*3>>2)-16 = 2.
        if (gameMode == 5 && this.direction == -1 && this.pieces[unitId].dwellTicks == 0) {
            if (this.pieces[unitId].lockDelay == 3) {
                cellX = (x + 16) * 3 >> 2;
                cellX -= 16;
            }

            cellY = y * 3 >> 2;
        }

        // A targetX beyond bestX is pulled back to bestX when randomInRange(0, 9) returns 6 or
        // less; the cell passed to markCell keeps the unclamped value.
        if (cellX > this.bestX && GameScreen.randomInRange(0, 9) <= 6) {
            this.pieces[unitId].targetX = this.bestX;
        } else {
            this.pieces[unitId].targetX = cellX;
        }

        this.pieces[unitId].targetY = cellY;
        // The mark value is 0 when actionType is 0 outside gameMode 0, otherwise 1 when direction
        // is -1, otherwise 2.
        int val = 2;
        if (actionType == 0 && gameMode != 0) {
            val = 0;
        } else if (this.direction == -1) {
            val = 1;
        }

        this.markCell(cellX, cellY, val, this.side + 1);
    }

    /**
     * Derives lastIndex from the top unit's state and distance and passes it to setCounter for the
     * bottom unit's followIndex; every path returns false.
     */
    private boolean applyScoring(Unit bottomUnit, Unit topUnit) {
        int kind = -1;
        // "Ahead" means the top unit is past the bottom unit on either axis in the playing
        // direction: larger x or y when mirrored, smaller when not.
        boolean ahead = this.mirrored && (topUnit.x > bottomUnit.x || topUnit.y > bottomUnit.y)
                || !this.mirrored && (topUnit.x < bottomUnit.x || topUnit.y < bottomUnit.y);
        // distance >> 8, so the threshold of 40 means a raw distance under 10240.
        int dist = bottomUnit.distance >> 8;
        if (topUnit.state == 0) {
            kind = 0;
        } else if (topUnit.state == 1) {
            // A top unit in state 1 is kind 2 when its heading is adjacent to 6 (mirrored) or 2,
            // and kind 1 otherwise. Other states leave kind at -1 and lastIndex unchanged.
            if (Unit.isAdjacentDir(this.mirrored ? 6 : 2, topUnit.heading)) {
                kind = 2;
            } else {
                kind = 1;
            }
        }

        switch (kind) {
            case 0:
                if (dist < 40) {
                    // Within 40, lastIndex drops by 11 on ticks where (idleTicks3 - 20) % 50 is 0
                    // or 1, and is then clamped at 0.
                    if ((Unit.idleTicks3 - 20) % 50 <= 1 && (Unit.idleTicks3 - 20) % 50 > -1) {
                        Match.lastIndex -= topUnit.state == 0 ? 11 : 8;
                    }

                    Match.lastIndex = Match.lastIndex < 0 ? 0 : Match.lastIndex;
                }
                break;
            case 1:
                Match.lastIndex = 30;
                break;
            case 2:
                Match.lastIndex = 30;
                // Each close, ahead tick raises idleTicks and lowers lastIndex from 30, so
                // idleTicks 4 gives 26. Once idleTicks passes maxStreak (10), it is 0.
                if (ahead && dist < 40) {
                    ++idleTicks;
                    Match.lastIndex = idleTicks > Match.maxStreak ? 0 : Match.lastIndex - idleTicks;
                } else if (ahead) {
                    Match.lastIndex = 40;
                } else {
                    Match.lastIndex = 30;
                }
                break;
            default:
                break;
        }

        this.setCounter(bottomUnit.followIndex, Match.lastIndex);
        return false;
    }

    /**
     * Pairs own pieces with opposing units: dwellTicks 7 marks a piece sent to follow a unit
     * (followIndex), and 8 a piece chasing one (chainIndex). topUnit is the blocking unit,
     * otherwise bottomInstance.
     */
    private void assignTargets() {
        Unit topUnit = null;
        if (Unit.blockingUnit != null) {
            topUnit = Unit.blockingUnit;
        } else if (Unit.bottomInstance != null) {
            topUnit = Unit.bottomInstance;
        }

        // Clears per-call flags on opposing slots 1 to 10 and frees own pieces left in state 8, so
        // this pass reassigns them.
        for (int i = 1; i < 11; ++i) {
            Unit opposing = this.opponent.pieces[i];
            opposing.steering = false;
            opposing.active3 = false;
            Unit p = this.pieces[i];
            if (p.dwellTicks == 8) {
                p.dwellTicks = 0;
            }
        }

        anyAssigned = false;

        for (int i = 1; i < 11; ++i) {
            Unit bottomUnit = this.pieces[i];
            // Pieces in dwellTicks 1 are left alone unless a blocking unit exists.
            if (bottomUnit.dead == 0 && (bottomUnit.dwellTicks != 1 || Unit.blockingUnit != null)) {
                chainActive = false;
                Unit candidate = null;
                // Opponents are scanned from slot 10 down, and index 0 stands for topUnit, used
                // only if the opponent's slot 0 is not active2. A later match can overwrite the
                // chainIndex set by an earlier one; a follow assignment ends the scan.
                for (int j = 10; j >= 0; --j) {
                    if (j != 0) {
                        candidate = this.opponent.pieces[j];
                    } else {
                        if (this.opponent.pieces[j].active2 || topUnit == null) {
                            continue;
                        }

                        candidate = topUnit;
                    }

                    // A piece already chasing (state 8) only considers topUnit or alert units.
                    if (candidate.dead == 0 && (bottomUnit.dwellTicks != 8 || topUnit == candidate || candidate.alert)) {
                        if (!candidate.steering && this.overlapsRegion(i, toGrid(candidate.x), toGrid(candidate.y))
                                && bottomUnit.canMove) {
                            if (topUnit == candidate || candidate.alert || candidate.bluffCount > 0) {
                                // Within 15360 units of the blocking unit or of an alert unit, the
                                // piece follows it and is sent toward home. steering marks the
                                // unit as taken, so later pieces skip this branch for it.
                                if (GameScreen.approxHypot(bottomUnit.x - candidate.x, bottomUnit.y - candidate.y) <= 15360
                                        && (Unit.blockingUnit == candidate || candidate.alert)) {
                                    bottomUnit.dwellTicks = 7;
                                    bottomUnit.followIndex = j;
                                    candidate.queuedFor = i;
                                    this.placeNear(i, this.homeX, this.homeY, false);
                                    candidate.steering = true;
                                    anyAssigned = true;
                                    break;
                                }

                                // Otherwise the piece chases the negated bluffCount/sideBias of
                                // the unit, unless it is already following or chasing or the unit
                                // is already chased; an alert unit overrides both.
                                if ((bottomUnit.dwellTicks != 7 && bottomUnit.dwellTicks != 8 && !candidate.active3
                                        || candidate.alert) && Unit.blockingUnit != candidate) {
                                    int bluff = candidate.bluffCount;
                                    int bias = candidate.sideBias;
                                    bottomUnit.dwellTicks = 8;
                                    bottomUnit.chainIndex = j;
                                    bottomUnit.blocked = false;
                                    this.placeNear(i, -bluff, -bias, false);
                                    candidate.active3 = true;
                                    chainActive = true;
                                }
                            }
                        } else if (candidate.steering
                                && this.overlapsRegion(i, toGrid(candidate.x), toGrid(candidate.y))
                                && bottomUnit.canMove && topUnit == candidate) {
                            int bluff = candidate.bluffCount;
                            int bias = candidate.sideBias;
                            bottomUnit.dwellTicks = 8;
                            bottomUnit.chainIndex = j;
                            bottomUnit.blocked = true;
                            this.placeNear(i, this.mirrored ? bluff : -bluff, this.mirrored ? bias : -bias,
                                    false);
                            candidate.active3 = true;
                            chainActive = true;
                        }
                    }
                }

                // candidate is the last unit examined; when it is topUnit, the chased opponent
                // slot is marked as steered.
                if (chainActive && topUnit == candidate) {
                    this.opponent.pieces[bottomUnit.chainIndex].steering = true;
                }
            }
        }

        int originX;
        int originY;
        // Origin for the fallback search below.
        if (Unit.blockingUnit != null) {
            originX = Unit.blockingUnit.x;
            originY = Unit.blockingUnit.y;
        } else {
            originX = Racer.anchor.anchorX;
            originY = Racer.anchor.anchorY;
        }

        // When no follower was found, keep the previous receiver if the same topUnit was seen on
        // the last call (cursorUnit) and a nonzero lastTarget is still queued.
        if (!anyAssigned && topUnit != null) {
            if (topUnit.lastTarget == topUnit.queuedFor && topUnit.lastTarget != 0
                    && Unit.cursorUnit == topUnit) {
                Unit receiver = this.pieces[topUnit.lastTarget];
                // If topUnit has moved past the receiver, try another receiver by weight, measured
                // from home when topUnit is still or from its grid cell when it is moving. If one
                // is found, the old receiver switches to chasing topUnit.
                if (this.mirrored && topUnit.x < receiver.x
                        || !this.mirrored && topUnit.x > receiver.x) {
                    int alternative;
                    if (topUnit.velX == 0 && topUnit.velY == 0) {
                        alternative = this.pickByWeight(this.homeX, this.homeY);
                    } else {
                        alternative = this.pickByWeight(toGrid(topUnit.x), toGrid(topUnit.y));
                    }

                    if (alternative != 0) {
                        receiver.dwellTicks = 8;
                        receiver.chainIndex = topUnit.slot;
                        receiver.blocked = false;
                        topUnit.lastTarget = alternative;
                    }
                }

                this.pieces[topUnit.lastTarget].dwellTicks = 7;
                this.pieces[topUnit.lastTarget].followIndex = topUnit.slot;
                topUnit.queuedFor = topUnit.lastTarget;
                this.placeNear(topUnit.lastTarget, this.homeX, this.homeY, false);
                topUnit.steering = true;
                anyAssigned = true;
            }

            if (!anyAssigned) {
                // nearest live unit to the origin, preferring those on the flank matching homeY
                int bestDist = jitter(50);
                int nearest = 0;
                if (bestDist < 0) {
                    bestDist = -bestDist;
                }

                for (int i = 1; i < 11; ++i) {
                    Unit p = this.pieces[i];
                    if (p.dead == 0 && p.bluffCount <= this.homeX && (Math.abs(this.homeY) > 5
                            ? (this.homeY >= 0 || p.role == 1) && (this.homeY <= 0 || p.role == 4)
                            : (this.homeY >= 0 || p.role != 4) && (this.homeY <= 0 || p.role != 1))) {
                        int dist = GameScreen.approxHypot(originX - p.x, originY - p.y);
                        if (bestDist > dist) {
                            bestDist = dist;
                            nearest = i;
                        }
                    }
                }

                // Without a flank match, any live slot within the limit is taken; if neither pass
                // finds one, nearest stays 0 and slot 0 receives the assignment.
                if (nearest == 0) {
                    for (int i = 1; i < 11; ++i) {
                        Racer p = this.pieces[i];
                        if (this.pieces[i].dead == 0) {
                            int dist = GameScreen.approxHypot(originX - p.x, originY - p.y);
                            if (bestDist > dist) {
                                bestDist = dist;
                                nearest = i;
                            }
                        }
                    }
                }

                this.pieces[nearest].dwellTicks = 7;
                this.pieces[nearest].followIndex = topUnit.slot;
                topUnit.queuedFor = nearest;
                this.placeNear(nearest, this.homeX, this.homeY, false);
                topUnit.steering = true;
                anyAssigned = true;
            }
        }

        // lastIndex returns to 30 when the receiver changed, that is, when lastTarget no longer
        // equals queuedFor.
        if (topUnit != null && topUnit.lastTarget != topUnit.queuedFor) {
            Match.lastIndex = 30;
        }

        // Stored so the next call can tell whether topUnit is unchanged.
        Unit.cursorUnit = topUnit;
    }

    /**
     * For live slots 1 to 10, idle pieces get applyStanceAt. actionDone[i] records whether the
     * piece's state has moved on from actionId, and a set flag restarts its freeze timer.
     */
    private void updateStates() {
        for (int i = 1; i < 11; ++i) {
            Unit p = this.pieces[i];
            if (this.pieces[i].dead == 0) {
                if (this.pieces[i].dwellTicks == 0) {
                    this.applyStanceAt(i);
                }

                if (this.pieces[i].actionId != this.pieces[i].dwellTicks) {
                    this.actionDone[i] = true;
                } else {
                    // When actionId equals dwellTicks, states 1, 5 and 7 count as not done, and
                    // state 8 counts as done only if its chain target changed.
                    switch (this.pieces[i].dwellTicks) {
                        case 1:
                        case 5:
                        case 7:
                            this.actionDone[i] = false;
                            break;
                        case 8:
                            this.actionDone[i] = this.pieces[i].lastChain != this.pieces[i].chainIndex;
                            break;
                        default:
                            this.actionDone[i] = this.pieces[i].prevX != this.pieces[i].targetX
                                    || this.pieces[i].prevY != this.pieces[i].targetY;
                            this.actionDone[i] = true;
                    }
                }

                if (this.actionDone[i]) {
                    this.freezeTimers[i] = 0;
                }
            }
        }
    }
}
