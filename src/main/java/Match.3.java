/**
 * Holds one side's pieces and chooses targets and moves for them. selectBestUnit scores live
 * pieces from GameScreen.itemData and returns the best index. canAttackUnit decides whether piece
 * i should act against the racer, which is the blocking unit or else the bottom instance. It may
 * turn the blocking unit to face the piece, and it queues moves through enqueueMove.
 * moveTowardTarget and aimAtUnit write a predicted point into the static targetX/targetY, which
 * every instance shares, so aimAtUnit must run right before those fields are read.
 */
public final class Match {
    public static Match[] sides;
    public static Match current;
    public Match opponent;
    public Unit[] pieces = new Unit[18];
    public int status;
    public Unit activePiece;
    public int side;
    public int counter;
    private static byte[] flagBytes = new byte[21];
    public static int targetX;
    public static int targetY;
    private int[] pieceData = new int[11];
    private static int[][] slotTable = new int[8][3];
    // 16 queued entries per piece
    protected int[] actionQueue = new int[176];
    /**
     * One timer per piece index. Zero lets canAttackUnit issue a new order for that piece.
     */
    private int[] actionTimers = new int[11];
    private int attackRange;
    public static int gameMode = -1;

    /**
     * Mode i (0 to 3) picks the scoring formula. The loop runs from index 10 down to 2, or down to
     * 1 in mode 3, so index 0 is never picked. Because the test is a strict greater-than, equal
     * scores keep the higher index. Returns -1 when no live piece scores above 0.
     */
    public final int selectBestUnit(int i) {
        int best = 0;
        int bestIndex = -1;
        int lowest = 1;
        if (i == 3)
            lowest = 0;
        for (int index = 10; index > lowest; index--) {
            int cost = 0;
            if (pieces[index].dead == 0) {
                // item data: 660 entries per side, 22 per slot
                int j = side * 660 + pieces[index].slot * 22;
                if (i == 0)
                    cost = Unit.ratePair(GameScreen.itemData[j + 2], GameScreen.itemData[j + 1]);
                else if (i == 1)
                    cost = Unit.rateSingle(GameScreen.itemData[j + 1]);
                else if (i == 2)
                    cost = Unit.rateMixed(GameScreen.itemData[j + 2], GameScreen.itemData[j + 15]);
                else if (i == 3)
                    cost = GameScreen.itemData[j + 17];
                if (cost > best) {
                    best = cost;
                    bestIndex = index;
                }
            }
        }
        return bestIndex;
    }

    /**
     * Returns true when piece i has, or has just been given, an order against the racer. With no
     * racer at all it returns true at once.
     */
    private boolean canAttackUnit(int i) {
        Unit unit = pieces[i];
        Unit racer = Unit.blockingUnit != null ? Unit.blockingUnit : Unit.bottomInstance;
        if (racer == null)
            return true;
        if (gameMode != 0 || racer.team.side == unit.team.side || Racer.retired)
            return false;
        // Only when the blocking unit has stopped, is past its deadline and lies within 6400 of
        // the piece. Setting attacking keeps this block from running again until that flag is
        // cleared.
        if (Unit.blockingUnit != null && Unit.blockingUnit.slot != 0 && !Unit.blockingUnit.attacking && BaseGameCanvas.frameCount > Unit.blockingUnit.deadline
                && unit.distance <= 6400 && Unit.blockingUnit.velocityX == 0 && Unit.blockingUnit.velocityY == 0) {
            final int angle = Unit.quantizeAngle(((Racer) Unit.blockingUnit).x - ((Racer) unit).x, ((Racer) Unit.blockingUnit).y - ((Racer) unit).y);
            if (Unit.blockingUnit.slot != 0 && Unit.blockingUnit.state == 0 && angle != Unit.blockingUnit.heading
                    && BaseGameCanvas.frameCount >= Unit.blockingUnit.actionTimer) {
                // The turn is re-armed at most once every 10 frames, and the deadline is pushed 40
                // frames ahead.
                Unit.blockingUnit.actionTimer = BaseGameCanvas.frameCount + 10;
                Unit.blockingUnit.deadline = BaseGameCanvas.frameCount + 40;
                Unit.blockingUnit.setAim(angle);
            }
            Unit.blockingUnit.attacking = true;
        }
        // Idle case: the racer has stood still for more than 10 ticks within 6144 of the piece.
        if (Unit.idleTicks3 > 10 && unit.distance < 6144 && racer.velocityX == 0 && racer.velocityY == 0) {
            // A queue head of 12 clears the timer so that a new order can replace it.
            if (actionTimers[i] != 0 && actionQueue[i << 4] == 12)
                actionTimers[i] = 0;
            if (actionTimers[i] == 0) {
                aimAtUnit(i, racer.slot);
                // A move is queued only when the piece is farther than 2048 and more than 30 from
                // the aim point. Either way, an idle timer counts as handled.
                if (unit.distance > 2048 && GameScreen.approxHypot(targetX - ((Racer) unit).x, targetY - ((Racer) unit).y) > 30) {
                    enqueueMove(i, 1, targetX, targetY, 1);
                    return true;
                }
                return true;
            }
            return false;
        }
        // Addition binds before the shift, so this is (1280 + margin) * 2. A margin of 256 gives
        // 3072.
        if (unit.distance <= (1280 + unit.margin << 1)) {
            if (unit.lockDelay == 3 && (forwardDistance(((Racer) unit).x) > attackRange || Unit.isAdjacentDir(unit.facing, racer.heading)))
                return false;
            if (unit.distance <= unit.margin) {
                if (actionTimers[i] != 0 && actionQueue[i << 4] == 12)
                    actionTimers[i] = 0;
                if (actionTimers[i] == 0) {
                    moveTowardTarget(i);
                    return true;
                }
                return true;
            }
        }
        return false;
    }

    /**
     * Falls back to the player's anchor when neither the blocking unit nor the bottom instance
     * exists. It queues a move when the aim point is more than 20 away or when the partner piece's
     * state is 0.
     */
    private void moveTowardTarget(int i) {
        if (Unit.blockingUnit != null)
            aimAtUnit(i, Unit.blockingUnit.slot);
        else if (Unit.bottomInstance != null)
            aimAtUnit(i, Unit.bottomInstance.slot);
        else {
            targetX = ((Racer) Racer.playerObject).anchorX;
            targetX = ((Racer) Racer.playerObject).anchorY;
        }
        if (GameScreen.approxHypot(targetX - ((Racer) pieces[i]).x, targetY - ((Racer) pieces[i]).y) > 20 || pieces[i].partner.pieces[pieces[i].partnerIndex].state == 0)
            enqueueMove(i, 1, targetX, targetY, 1);
    }

    /**
     * The target is taken from the other side's pieces. The result is left in targetX/targetY, and
     * Unit.offsetX/offsetY may change.
     */
    public final void aimAtUnit(int i, int target) {
        Unit self = pieces[i];
        Unit targetUnit = Match.sides[1 - side].pieces[target];
        if (Unit.isValidKind(targetUnit.action)) {
            Unit.setDirectionIndex(4096, targetUnit.aimDir);
            // Leads the target by two ticks of velocity plus the offset along aimDir.
            targetX = ((Racer) targetUnit).x + (targetUnit.velocityX << 1) + Unit.offsetX;
            targetY = ((Racer) targetUnit).y + (targetUnit.velocityY << 1) + Unit.offsetY;
        } else if (Unit.bottomInstance != null && targetUnit == Unit.bottomInstance) {
            targetX = ((Racer) Racer.playerObject).x + (Racer.playerObject.velocityX << 1);
            targetY = ((Racer) Racer.playerObject).y + (Racer.playerObject.velocityY << 1);
        } else {
            // Compares the target's heading with this piece's reversed facing. Headings within 1
            // step of head-on get no lookahead, 2 steps off get 1 tick, and anything else gets 2
            // ticks.
            int relDir = Unit.wrapDelta(self.facing + 4 & 0x7, targetUnit.heading);
            int pathDist = GameScreen.approxHypot(((Racer) self).x - ((Racer) targetUnit).x, ((Racer) self).y - ((Racer) targetUnit).y);
            int movePerTick = GameScreen.approxHypot(targetUnit.velocityX, targetUnit.velocityY);
            int predictedSteps;
            if (-1 <= relDir && relDir <= 1)
                predictedSteps = 0;
            else if (-2 == relDir || relDir == 2)
                predictedSteps = 1;
            else
                predictedSteps = 2;
            // Caps the lead at the distance. With 2 steps, speed 40 and distance 30, 80 > 30 gives
            // 30/40 + 1 = 1. A speed of 0 never reaches the division.
            if (predictedSteps * movePerTick > pathDist)
                predictedSteps = pathDist / movePerTick + 1;
            if (Unit.bottomInstance != null && targetUnit == Unit.bottomInstance)
                predictedSteps <<= 1;
            // Keeps the current target when it already equals the prediction one tick earlier.
            if (targetX != ((Racer) targetUnit).x + targetUnit.velocityX * (predictedSteps - 1) || targetY != ((Racer) targetUnit).y + targetUnit.velocityY * (predictedSteps - 1)) {
                targetX = ((Racer) targetUnit).x + targetUnit.velocityX * predictedSteps;
                targetY = ((Racer) targetUnit).y + targetUnit.velocityY * predictedSteps;
                if (targetUnit.velocityX == 0 && targetUnit.velocityY == 0) {
                    Unit.setDirectionIndex(2048, targetUnit.heading);
                    targetX += Unit.offsetX;
                    targetY += Unit.offsetY;
                }
                // Tries the perpendicular offsets at heading +2 and heading -2 and keeps whichever
                // lands nearer this piece.
                if (Unit.isAdjacentDir(self.facing, targetUnit.heading)) {
                    // try both sides of the target's heading and keep the closer offset
                    Unit.setDirectionIndex(2048, targetUnit.heading + 2 + 8 & 0x7);
                    final int newEndX = ((Racer) self).x - targetX;
                    final int newEndY = ((Racer) self).y - targetY;
                    final int firstOffsetX = Unit.offsetX;
                    final int firstOffsetY = Unit.offsetY;
                    Unit.setDirectionIndex(2048, targetUnit.heading - 2 + 8 & 0x7);
                    if (GameScreen.approxHypot(newEndX - Unit.offsetX, newEndY - Unit.offsetY) > GameScreen.approxHypot(newEndX - firstOffsetX, newEndY - firstOffsetY)) {
                        Unit.offsetX = firstOffsetX;
                        Unit.offsetY = firstOffsetY;
                    }
                } else
                    Unit.setDirectionIndex(1280, targetUnit.heading);
                // For a stopped target this adds a second offset on top of the first.
                targetX += Unit.offsetX;
                targetY += Unit.offsetY;
            }
        }
    }
}
