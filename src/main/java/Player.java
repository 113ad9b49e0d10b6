/*
 * Drives AI decisions for players on two boards, with positions in fixed point carrying 8
 * fractional bits (hence the many <<8 shifts). fireShot looks for a free teammate inside the box
 * zone and writes an aim point into targetX3/targetY3, or turns toward the goal when none is
 * found. computeBounds turns the shared Entity.player position and this player's facing into a
 * covered span gammaA..gammaB, and it relies on initConstants having set its thresholds first.
 * updateTargets keeps two nearby players 2048 apart, and checkLineOfFire and planMove pick and
 * test action codes against limitA..limitC. These methods share static state, and offsetX/offsetY
 * are read right after each offset call that fills them.
 */
import java.util.Vector;

public final class Player extends Entity {

    public Team board;
    public Team altBoard;
    public int mode;
    public int health;
    public int captures;
    private int dropBias;
    public int ammo;
    private int bandBase;
    public int cooldown3;
    /**
     * Bit 0x01 shortens reach in computeBounds during Team.state 0; bit 0x80 fixes the
     * checkLineOfFire margin at 256.
     */
    public int flags = 0;
    public int frozen, defaultDir, distance;
    public boolean blocked;
    public int aimAngle;
    private int bias6;
    public int phase;
    private boolean dirty;
    private static int[][] candidateCache = new int[5][2];
    public int actionState, facing;
    protected int lastFacing;
    private int actionParam;
    public long lastTick;
    private long holdTime;
    private long deadline;
    private static boolean flagL2;
    /**
     * Written by fireShot only on the paths where it returns true.
     */
    public static int targetX3, targetY3;
    /**
     * Thresholds read by computeBounds; they stay 0 until initConstants runs.
     */
    private static int indexH = 0, indexI = 0, indexJ = 0, indexK = 0, indexL = 0, indexM = 0;
    /**
     * computeBounds picks entry aimAngle + 1 (1 to 5) normally and entry 0 for the shortened case.
     */
    private static final int[] speedSteps = {30, 40, 50, 58, 66, 74};
    /**
     * Lower and upper bounds of the span computed by computeBounds.
     */
    public static int gammaA, gammaB;
    public int targetChoice = 0;
    /**
     * Reference point read by planMove and checkLineOfFire; planMove also uses it as its move
     * target when leader is null.
     */
    public static int limitA, limitB, limitC;
    private static int chaseTicks;
    private static int aiMode = -1;
    public static int aimDelay;
    public static Player leader, focus;
    public static Player centerHandle;
    public static Player anchor;
    /**
     * Indexed by board index; a null entry makes updateTargets fall back to that board's closest
     * free player.
     */
    public static Player[] guards = new Player[2];
    public int action;
    /**
     * Static output of setOffsetToward and setOffsetFromDirection, read back right after each
     * call, so any later call overwrites it.
     */
    public static int offsetX, offsetY;
    public int commandCount;

    /** Picks a teammate inside the zone as target; otherwise turns towards the goal. */
    public final boolean fireShot() {
        // On the left side the zone runs from boxLeft over boxWidth; on the other side it starts
        // at the fixed -135168, with the same width.
        int px = board.leftSide ? Game.boxLeft << 8 : -135168;
        int py = Game.boxTop << 8;
        int width = Game.boxWidth << 8;
        int height = Game.boxHeight << 8;
        int side = board.boardIndex;

        Vector[] candidates = new Vector[2];
        Team team = Team.boards[side];
        // Pass 0 gathers from this player's board and pass 1 from the opposite board, slots 1 to
        // 10 only, skipping frozen players; only the pass-0 list is used below.
        for (int pass = 0; pass < 2; pass++) {
            candidates[pass] = new Vector();
            if (pass == 1) {
                team = Team.boards[1 - side];
            }
            for (int slot = 1; slot < 11; slot++) {
                Player obj = team.cars[slot];
                if (obj.frozen == 0
                        && obj.posX >= px && obj.posX <= (px + width)
                        && obj.posY >= py && obj.posY <= (py + height)) {
                    candidates[pass].addElement(obj);
                }
            }
        }
        Entity target;
        int count = candidates[0].size();
        if (count == 0) {
            target = null;
        } else if (count == 1) {
            target = (Player) candidates[0].elementAt(0);
        } else {
            // insertion sort by distance to this player
            int sorted = 0;
            while (sorted < count - 1) {
                int pos = sorted + 1;
                while (true) {
                    if (pos <= 0) {
                        break;
                    }
                    Entity tmp = (Player) candidates[0].elementAt(pos);
                    int tmpDist = Game.distance(tmp.posX - posX, tmp.posY - posY);
                    Entity obj = (Player) candidates[0].elementAt(pos - 1);
                    if (Game.distance(obj.posX - posX, obj.posY - posY) > tmpDist) {
                        candidates[0].setElementAt(obj, pos);
                        candidates[0].setElementAt(tmp, pos - 1);
                    }
                    pos--;
                }
                sorted++;
            }
            // targetChoice 1 takes the nearest, 2 the farthest and 3 the middle (index 2 of 4);
            // any other value spreads aimDelay across the list.
            if (targetChoice == 1) {
                target = (Player) candidates[0].elementAt(0);
            } else if (targetChoice == 2) {
                target = (Player) candidates[0].elementAt(count - 1);
            } else if (targetChoice == 3) {
                target = (Player) candidates[0].elementAt(count / 2);
            } else {
                // With 3 candidates step is 4, so aimDelay 0 to 3 picks index 0, 4 to 7 picks
                // index 1, and 8 or more picks index 2 after the clamp.
                int step = 12 / count;
                int index = aimDelay / step;
                if (index >= count) {
                    index = count - 1;
                }
                target = (Player) candidates[0].elementAt(index);
            }
        }
        if (target != null && target != this) {
            // ahead flips the sign of the 6400 (25-unit) Y shift added to the target's position.
            int ahead = 0;
            if ((posY > 0 && board.leftSide) || (posY < 0 && !board.leftSide)) {
                ahead = 1;
            }
            if (board.leftSide) {
                // The aim point sits 8192 (32 units) past the target in X, positive on the left
                // side and negative otherwise, and is clamped inside the mirrored box edge; Y is
                // clamped to the symmetric band py to -py.
                targetX3 = Game.clamp(target.posX + 8192, Game.boxLeft << 8, 135168);
            } else {
                targetX3 = Game.clamp(target.posX - 8192, -135168, -Game.boxLeft << 8);
            }
            targetY3 = Game.clamp(target.posY + (ahead != 0 ? -25 << 8 : 25 << 8), py, -py);
            return true;
        }
        // Reached with no candidate or when this player picked itself: it tries a turn toward
        // clampToTrack(135168) at Y 0, then falls back to direction 0 or 4 by the sign of posY;
        // false tells callers targetX3/targetY3 were not updated.
        int goalDir = direction(board.clampToTrack(135168) - posX, 0 - posY);
        int sideDir = posY > 0 ? 0 : 4;
        if (!tryTurn(goalDir, 5)) {
            tryTurn(sideDir, 2);
        }
        return false;
    }

    /**
     * indexI and indexK are shifted to fixed point, but indexM stays in whole units because it is
     * blended into the unshifted reach value.
     */
    public static void initConstants() {
        indexH = 124928;
        indexI = Game.areaWidth / 2 << 8;
        indexJ = (Game.boxLeft << 8) + 5120;
        indexK = Game.innerAreaWidth << 8;
        indexL = 45568;
        indexM = Game.areaWidth / 2;
    }

    /** Computes the covered span gammaA..gammaB; false while the ball is still far away. */
    public final boolean computeBounds() {
        // Both coordinates come from the shared Entity.player, mapped through this board's
        // clampToTrack so the tests below use one frame for either side.
        int ballX = board.clampToTrack(Entity.player.posX);
        int ballY = board.clampToTrack(Entity.player.posY);

        if (ballX < indexL) {
            return false;
        }
        // Full-width case: the span becomes the posts plus 768 (3 units) on each side when the
        // rival on altBoard is behind ballX, or the position passes either deep-and-central
        // threshold pair.
        if (board.clampToTrack(altBoard.rival.posX) < ballX
                || (ballX >= indexH && Math.abs(ballY) < indexI)
                || (ballX >= indexJ && Math.abs(ballY) < indexK)) {
            gammaA = (Game.postLeft << 8) - 768;
            gammaB = (Game.postRight << 8) + 768;
            return true;
        }

        // (8 - dir) & 7 maps 1 to 7, 2 to 6 and 3 to 5 and keeps 0 and 4, so the jitter rules
        // below see one orientation for both sides.
        int dir = facing;
        if (!board.leftSide) {
            dir = (8 - dir) & 7;
        }

        int reach;
        if (flagL2) {
            int[] steps = {20, 23, 26, 29, 32, 35, 39, 43};
            reach = steps[bias6];
        } else {
            // The field itself is capped at 4 here, keeping aimAngle + 1 inside speedSteps on this
            // and later calls.
            if (aimAngle > 4) {
                aimAngle = 4;
            }
            reach = speedSteps[aimAngle + 1];
            if (Team.state == 0 && (flags & 0x01) != 0 && board.isOnTrack(posX, posY)) {
                reach = speedSteps[0];
            }
        }

        // reach moves linearly toward indexM as ballX goes from indexL to indexL + 89600; at
        // indexL + 44800 a reach of 50 becomes 50 + (indexM - 50) / 2.
        reach += (indexM - reach) * (ballX - indexL) / 89600;
        int reachJitter = 8;
        int sideJitter = 8;
        // On a roll below 1 both jitters drop to 0, so the span is either left alone or grown and
        // shifted in 8-unit steps.
        if (Rng.randomInt(0, 2) < 1) {
            reachJitter = 0;
            sideJitter = 0;
        }

        if (dir == 0 || dir == 4) {
            reach += reachJitter;
        } else if (dir == 5 || dir == 6 || dir == 7) {
            reach += reachJitter << 1;
        }

        // One unit of reach is added per 4096 of lateral distance of Entity.player.
        reach += Math.abs(ballY) >> 12;
        int center = posY >> 12;
        // Directions 0, 1 and 7 lower center and 3, 4 and 5 raise it, by twice the jitter for 0
        // and 4; 2 and 6 leave it.
        if (dir == 0) {
            center -= sideJitter << 1;
        } else if (dir == 4) {
            center += sideJitter << 1;
        } else if (dir == 1 || dir == 7) {
            center -= sideJitter;
        } else if (dir == 3 || dir == 5) {
            center += sideJitter;
        }

        // halfSpan shrinks as center leaves 0: center 0 keeps reach, center 21 gives (336 - 112) *
        // reach / 336, two thirds of reach, and |center| 63 gives 0.
        int halfSpan = (336 - Math.abs(center << 4) / 3) * reach / 336;
        gammaA = (center << 8) - (halfSpan << 8);
        gammaB = (center << 8) + (halfSpan << 8);
        // State 8 discards the computed span and uses the full post-to-post width.
        if (Team.state == 8) {
            gammaA = (Game.postLeft << 8) - 768;
            gammaB = (Game.postRight << 8) + 768;
        }
        return true;
    }

    /** Returns the free player of the given team with the smallest distance value. */
    public static Player findClosestFree(int lane, boolean includeSelf) {
        // Only distances below 334848 qualify; the strict < keeps the lower slot on ties, null
        // returns when all are frozen or too far, and includeSelf false skips slot 0.
        int best = 334848;
        Player result = null;
        int start = includeSelf ? 0 : 1;
        for (int slot = start; slot < 11; slot++) {
            Player obj = Team.boards[lane].cars[slot];
            if (obj.frozen == 0 && obj.distance < best) {
                best = obj.distance;
                result = obj;
            }
        }
        return result;
    }

    /**
     * Does anything only while Team.state is 0. It picks a pair, rejects it unless both are
     * active, within 1536 by roughDistance and facing alike, then places the second 2048 from the
     * first; a collision push also sends the second into state 6.
     */
    public static void updateTargets() {
        if (Team.state != 0) {
            return;
        }
        Player second = null;
        Player first;
        // With a leader, its partner is the first free player on leader.altBoard with commandCount
        // 7, else the closest free player of the other board index.
        if (leader != null) {
            first = leader;
            for (int slot = 0; slot < 11; slot++) {
                Player obj = leader.altBoard.cars[slot];
                if (obj.frozen == 0 && obj.commandCount == 7) {
                    second = obj;
                    break;
                }
            }
            if (second == null) {
                second = findClosestFree(1 - first.board.boardIndex, true);
            }
        } else {
            // Without a leader, each board's guard comes from guards or its closest free player;
            // focus on board 0 makes guard1 first and guard0 second, otherwise guard0 leads.
            Player guard0;
            if (guards[0] == null) {
                guard0 = findClosestFree(0, true);
            } else {
                guard0 = guards[0];
            }
            Player guard1;
            if (guards[1] == null) {
                guard1 = findClosestFree(1, true);
            } else {
                guard1 = guards[1];
            }
            Player chosen;
            if (focus == null) {
                first = guard0;
                chosen = guard1;
            } else {
                first = focus.board.boardIndex == 0 ? guard1 : guard0;
                chosen = focus.board.boardIndex == 0 ? guard0 : guard1;
            }
            second = chosen;
            // centerHandle is always moved to second; then a second in actionState 1 is swapped to
            // first unless first is also in actionState 1.
            if (first != null && second != null && first == centerHandle) {
                Player tmp = second;
                second = first;
                first = tmp;
            }
            if (first != null && second != null && second.actionState == 1 && first.actionState != 1) {
                Player tmp = second;
                second = first;
                first = tmp;
            }
        }
        if (first == null || second == null || first.mode == 0 || second.mode == 0) {
            return;
        }
        // Any listed action code, or actionState 9 or 13, on either player cancels the separation.
        if (first == null || second == null || first == second
                || first.action == 15 || first.action == 90 || first.action == 17
                || first.action == 14 || first.action == 31 || first.action == 13
                || first.actionState == 9 || first.actionState == 13
                || first.action == 16 || first.action == 119 || second.action == 119
                || second.actionState == 9 || second.actionState == 13 || second.action == 14
                || second.action == 15 || second.action == 90 || second.action == 17
                || second.action == 16 || second.action == 31) {
            return;
        }
        int dist = Game.roughDistance(first.posX - second.posX, first.posY - second.posY);
        if (dist > 1536) {
            return;
        }
        // The pair must face near each other's direction, the second must not face straight back
        // toward the first, and the first must not face exactly at the second.
        if (!isNearDirection(second.facing, first.facing)) {
            return;
        }
        int angle = direction(second.posX - first.posX, second.posY - first.posY);
        int opposite = (angle + 4) & 7;
        if (second.facing == opposite) {
            return;
        }
        if (first.facing == angle) {
            return;
        }
        boolean skipAlign = false;
        // When first faces second and second is not near the opposite direction, alignment is
        // skipped; when first faces roughly away from second, the roles swap so the other player
        // gets moved.
        if (first.isFacingPoint(second.posX, second.posY)) {
            if (!isNearDirection(second.facing, opposite)) {
                skipAlign = true;
            }
        } else if (isNearDirection(first.facing, opposite)) {
            Player tmp = second;
            second = first;
            first = tmp;
        }
        if (!skipAlign) {
            // second is placed exactly 2048 from first along their current line and flagged so it
            // is treated as moved and blocked.
            setOffsetToward(2048, second.posX - first.posX, second.posY - first.posY);
            second.posX = first.posX + offsetX;
            second.posY = first.posY + offsetY;
            second.dirty = true;
            second.blocked = true;
        }
        boolean push = false;
        // Swept test: when either player's last move segment, previous to current position, passes
        // within 2048 of the other, second is set 2048 from first toward second's previous
        // position, undoing a pass-through.
        if (Game.nearSegment(second.posX, second.posY, first.prevPosX, first.prevPosY, first.posX, first.posY, 2048)) {
            setOffsetToward(2048, second.prevPosX - first.posX, second.prevPosY - first.posY);
            second.posX = first.posX + offsetX;
            second.posY = first.posY + offsetY;
            push = true;
        } else if (Game.nearSegment(first.posX, first.posY, second.prevPosX, second.prevPosY, second.posX, second.posY, 2048)) {
            setOffsetToward(2048, second.prevPosX - first.posX, second.prevPosY - first.posY);
            second.posX = first.posX + offsetX;
            second.posY = first.posY + offsetY;
            push = true;
        }
        // Catches pairs still under 1408 apart after the steps above and pushes second back out to
        // 2048.
        if (Game.distance(second.posX - first.posX, second.posY - first.posY) < 1408) {
            setOffsetToward(2048, second.posX - first.posX, second.posY - first.posY);
            second.posX = first.posX + offsetX;
            second.posY = first.posY + offsetY;
            push = true;
        }
        if (push) {
            second.dirty = true;
            second.blocked = true;
            // lastFacing is reset to defaultDir only when facing differs, before the switch to
            // state 6.
            if (second.facing != second.defaultDir) {
                second.lastFacing = second.defaultDir;
            }
            second.enterState(6);
        }
    }

    /**
     * True when Entity.player falls within this player's reach for the current action: first a
     * line-crossing test for actions 102, 115, 116, 122 and 123 while posZ is below 26624 and
     * |limitA| is not the goal line, then an action-sized box test.
     */
    private boolean checkLineOfFire() {
        if ((action == 102 || action == 115 || action == 116 || action == 123 || action == 122)
                && Entity.player.posZ < 26624 && Math.abs(limitA) != (Game.goalLine << 8)) {
            // Facing 0 or 4 tests whether Entity.player moved this step from at or beyond |limitB|
            // to inside it within 10240 of posX; other facings test an outward crossing of
            // |limitA| within 10240 of posY.
            if (facing == 0 || facing == 4) {
                if (Math.abs(Entity.player.posY) < Math.abs(limitB)
                        && Math.abs(Entity.player.prevPosY) >= Math.abs(limitB)
                        && Math.abs(posX - Entity.player.posX) < 10240) {
                    return true;
                }
            } else if (Math.abs(Entity.player.posX) > Math.abs(limitA)
                    && Math.abs(Entity.player.prevPosX) <= Math.abs(limitA)
                    && Math.abs(posY - Entity.player.posY) < 10240) {
                return true;
            }
        }

        int low;
        int high;
        int top;
        int bottom;
        // low..high is the lateral range and bottom..top the height band above posZ; unlisted
        // actions use plus or minus 3840 and 0..10240.
        if (action == 102) {
            low = -2816;
            high = 2816;
            top = 10240;
            bottom = 0;
        } else if (action == 115 || action == 122) {
            low = -2816;
            high = 2816;
            top = 20480;
            bottom = 10240;
        } else if (action == 116 || action == 123) {
            low = -2816;
            high = 2816;
            top = 20480;
            bottom = 20480;
        } else if (action == 100 || action == 101) {
            low = -4480;
            high = 4480;
            top = 17920;
            bottom = 10240;
        } else if (action == 103 || action == 104) {
            low = -8320;
            high = 8320;
            top = 10240;
            bottom = 0;
        } else if (action == 105 || action == 106) {
            low = -8064;
            high = 8064;
            top = 20480;
            bottom = 10240;
        } else if (action == 114 || action == 113) {
            low = -8064;
            high = 8064;
            top = 20480;
            bottom = 20480;
        } else {
            low = -3840;
            high = 3840;
            top = 10240;
            bottom = 0;
        }

        // margin widens the box only for actions outside the crossing group; action 100 with
        // margin 512 gives plus or minus 4992 and heights 9728 to 18432.
        int margin = (flags & 0x80) != 0 ? 256 : cooldown3;
        if (action != 115 && action != 116 && action != 102 && action != 122 && action != 123) {
            low -= margin;
            high += margin;
        }

        if (margin > 0 && action != 115 && action != 116 && action != 102 && action != 122 && action != 123) {
            top += margin;
            bottom -= margin;
        }

        // Keeps the height band from starting below posZ when the margin exceeds bottom.
        if (bottom < 0) {
            bottom = 0;
        }

        // Selector 2 with posY pairs with facing 0 or 4 and selector 3 with posX with the rest;
        // the lateral range applies to the other coordinate.
        if (facing == 0 || facing == 4) {
            return Entity.player.clipToRegion(2, posY, posX + low, posX + high, posZ + top, posZ + bottom);
        }
        return Entity.player.clipToRegion(3, posX, posY + low, posY + high, posZ + top, posZ + bottom);
    }

    /**
     * Chooses an action code and starting velocity toward Entity.player when a leader exists, else
     * toward limitA..limitC; Team.anchored is consumed at the end.
     */
    private void planMove(boolean aggressive) {
        // Since anchored is cleared on exit, each anchoring allows one plan in gameMode 5.
        if (Game.gameMode == 5 && !Team.anchored) {
            return;
        }
        chaseTicks = 0;
        aiMode = aggressive ? -2 : -1;
        velX = 0;
        velY = 0;
        actionState = 7;
        dropBias++;
        int targetX = leader != null ? Entity.player.posX : limitA;
        int targetY = leader != null ? Entity.player.posY : limitB;
        int targetZ = leader != null ? Entity.player.posZ : limitC;
        // facing is reset to defaultDir, and startDir keeps that value even if facing is nudged
        // later.
        lastFacing = defaultDir;
        facing = lastFacing;
        Entity reference = focus != null ? focus : leader;
        int targetDist = Game.distance(targetX - posX, targetY - posY);
        int startDir = lastFacing;
        int turnDelta = directionDelta(facing, direction(targetX - posX, targetY - posY));
        int markDir = direction(reference.posX - posX, reference.posY - posY);
        boolean reachable = true;
        int playerSpeed = Game.distance(Entity.player.velX, Entity.player.velY);
        // True when this player already stands within 1408 of the limit line across markDir:
        // limitB for markDir other than 0 or 4, limitA for 0 or 4; the action choice repeats this
        // test.
        boolean suppressInput = (limitB <= posY + 1408 && limitB >= posY - 1408 && markDir != 0 && markDir != 4)
                || (limitA <= posX + 1408 && limitA >= posX - 1408 && (markDir == 0 || markDir == 4));
        int speedExcess = playerSpeed - bandBase;
        if (suppressInput) {
            speedExcess -= 1280;
        }
        // Each 512 of speed above bandBase is a step; over 2 steps is always unreachable,
        // otherwise a roll below steps + 1 fails, so an excess of 1100 gives 2 steps and fails on
        // rolls below 3.
        if (speedExcess > 0) {
            int excessSteps = speedExcess / 512;
            if (excessSteps > 2) {
                reachable = false;
            }
            if (excessSteps > 2) {
                excessSteps = 2;
            }
            int rollRange = 4;
            if (Game.difficulty != 0) {
                rollRange = 3;
            }
            if (Game.randomRange(0, rollRange) < excessSteps + 1) {
                reachable = false;
            }
        }

        // Order: the special case (gameMode 5 or state 8 with the chosen board's winner at -1),
        // then heights 20480 and up, 10241 to 20480, and below; unreachable turns 116 into 123 and
        // 115 into 122.
        if ((Game.gameMode == 5 || Team.state == 8) && Team.boards[Game.homeSide ? Team.playerBoard : Team.rivalBoard].winner == -1) {
            if (aggressive) {
                setAction(103);
            } else if (posX > 0) {
                setAction(114);
            } else {
                setAction(113);
            }
        } else if (targetZ >= 20480 && !aggressive) {
            if (!aggressive && isNearDirection(startDir, markDir) && ((limitB <= posY + 1408 && limitB >= posY - 1408 && markDir != 0 && markDir != 4)
                    || (limitA <= posX + 1408 && limitA >= posX - 1408 && (markDir == 0 || markDir == 4)))) {
                setAction(reachable ? 116 : 123);
            } else if (markDir == 0 || markDir == 4) {
                setAction(posX > limitA ? 113 : 114);
            } else {
                setAction(posY > limitB ? 114 : 113);
            }
        } else if (targetZ > 10240 && targetZ <= 20480 && !aggressive) {
            if (!aggressive && isNearDirection(startDir, markDir) && ((limitB <= posY + 1408 && limitB >= posY - 1408 && markDir != 0 && markDir != 4)
                    || (limitA <= posX + 1408 && limitA >= posX - 1408 && (markDir == 0 || markDir == 4)))) {
                setAction(reachable ? 115 : 122);
            } else if (markDir == 0 || markDir == 4) {
                setAction(posX > limitA ? 101 : 100);
            } else {
                setAction(posY > limitB ? 100 : 101);
            }
        } else if (!aggressive && isNearDirection(startDir, markDir) && ((limitB <= posY + 1408 && limitB >= posY - 1408 && markDir != 0 && markDir != 4)
                || (limitA <= posX + 1408 && limitA >= posX - 1408 && (markDir == 0 || markDir == 4)))) {
            setAction(102);
        } else if (aggressive) {
            setAction(posY > (leader != null ? leader : focus).posY ? 103 : 104);
        } else {
            // With the reference in direction 6, facing 5 or 6 turning negatively is nudged up by
            // 2 and facing 7 down by 2.
            if ((facing == 5 || facing == 6) && direction(reference.posX - posX, reference.posY - posY) == 6 && turnDelta < 0) {
                facing += 2;
            } else if (facing == 7 && direction(reference.posX - posX, reference.posY - posY) == 6) {
                facing -= 2;
            }
            if (markDir == 0 || markDir == 4) {
                setAction(posX > limitA ? 104 : 103);
            } else {
                setAction(posY > limitB ? 103 : 104);
            }
        }

        // Overwrites the -2 or -1 set at entry.
        aiMode = 2;
        // A roll of 3 gives 800 and 5 gives 864; actionParam 0 scales by 11/10 (800 to 880) and 8
        // by 12/10.
        int moveSpeed = 768 + ((Game.randomRange(3, 6) - 2) << 5);
        if (actionParam == 0) {
            moveSpeed = 11 * moveSpeed / 10;
        } else if (actionParam == 8) {
            moveSpeed = 12 * moveSpeed / 10;
        }

        // Actions 102, 115 and 116 keep zero velocity, as does a non-aggressive plan at target
        // distance 15360 or more; anchored handling applies only from 7680 up.
        if (action != 102 && action != 115 && action != 116) {
            if (!aggressive && targetDist >= 7680) {
                if (targetDist < 15360) {
                    if ((Game.gameMode == 5 || Team.state == 8) && Team.boards[Game.homeSide ? Team.playerBoard : Team.rivalBoard].winner == -1) {
                        if (posX > 0) {
                            setOffsetFromDirection(768, 0);
                        } else {
                            setOffsetFromDirection(768, 4);
                        }
                        velX = offsetX;
                        velY = offsetY;
                    } else if (Team.anchored) {
                        if (Team.turnDir == 3) {
                            velY = 512;
                        } else if (Team.turnDir == 0) {
                            velY = -512;
                        } else if (Team.turnDir == 2) {
                            velY = 128;
                        } else if (Team.turnDir == 1) {
                            velY = -128;
                        }
                        // velY follows turnDir while velX is 256 against the sign of targetX.
                        velX = targetX > 0 ? -256 : 256;
                    } else {
                        int dir = direction(limitA - posX, limitB - posY);
                        int dist = Game.distance(limitA - posX, limitB - posY);
                        // Speed scales with distance to the limit point and caps at moveSpeed from
                        // 7680 on: 3840 away at moveSpeed 880 gives 440.
                        int speed = dist * moveSpeed / 7680;
                        if (speed > moveSpeed) {
                            speed = moveSpeed;
                        }
                        setOffsetFromDirection(speed, dir);
                        velX = offsetX;
                        velY = offsetY;
                    }
                }
            } else if (aggressive) {
                // Aggressive plans move at 512 along the current facing.
                setOffsetFromDirection(512, facing);
                velX = offsetX;
                velY = offsetY;
            } else if ((Game.gameMode == 5 || Team.state == 8) && Team.boards[Game.homeSide ? Team.playerBoard : Team.rivalBoard].winner == -1) {
                if (posX > 0) {
                    setOffsetFromDirection(768, 0);
                } else {
                    setOffsetFromDirection(768, 4);
                }
                velX = offsetX;
                velY = offsetY;
            } else {
                int dir = direction(limitA - posX, limitB - posY);
                int dist = Game.distance(limitA - posX, limitB - posY);
                int speed = dist * moveSpeed / 7680;
                if (speed > moveSpeed) {
                    speed = moveSpeed;
                }
                setOffsetFromDirection(speed, dir);
                velX = offsetX;
                velY = offsetY;
            }
        }

        Team.anchored = false;
    }

}
