/**
 * Runs per-actor duel and targeting decisions against opponents held in static fields, mainly
 * leader, with blockingMob as a fallback, and writes its results into shared statics such as
 * offsetX/offsetY, targetX3/targetY3/beta, lastRoll and instance. handleCombatTurn, engageTarget
 * and chaseTarget decide whether to act. chaseTarget then calls fireAtTarget, which uses the
 * lastRoll value chaseTarget just rolled. Those paths roll chances, pick an attackTile tier and
 * set a stun timer on the leader. findTarget scans board.racers inside a distance band chosen by
 * searchType and records the nearest match as an aim point. Callers must set leader or blockingMob
 * first, and the code reads offsetX/offsetY right after each moveAlong or setDirectionScaled call.
 */
public final class Actor extends GameObject {

    public GameState board;
    public GameState altBoard;
    public int mode;
    public int frame;
    public int animFrame3;
    public int health;
    private int attackCount;
    public int kills2;
    public int captures;
    public int moves;
    public int ammo;
    private int aimDistance;
    private int frameSide;
    private int armor;
    public int bonus;
    public int flags = 0;
    public static int baseSpeed = 780;
    public int frozen;
    public int defaultDir;
    public int distance;
    public int aimAngle;
    public int altitude;
    public int depthD;
    public int radius;
    public int retreatTimer;
    public int gain = 1;
    public int damageMultiplier = 1;
    public int heading2;
    public int phase;
    public static int lastRoll;
    public int actionState;
    public int actionType;
    public int facing;
    protected int lastFacing;
    /**
     * Starts at -1; handleCombatTurn sets it to 1 after a failed duel launch while
     * GameState.gameMode is 0.
     */
    public int actionState2 = -1;
    private int cursorB;
    public long lastTick;
    public static boolean paused2 = false;
    public static boolean debugMode = false;
    /**
     * Holds the actor that most recently called aimAndLaunch in handleCombatTurn or fireAtTarget.
     */
    public static Actor instance = null;
    /**
     * targetX3/targetY3 and beta are the outputs of findTarget: the aim point, and the chosen
     * racer index or -1 when no racer was picked.
     */
    public static int targetX3;
    public static int targetY3;
    public static int beta;
    /**
     * engageTarget sets this to -2 when it hands control to planMove.
     */
    private static int aiMode = -1;
    /**
     * handleCombatTurn clears this together with the route once the actor is within 2048 with no
     * opposing leader.
     */
    private static boolean flagM2;
    /**
     * Scales ranges in findTarget at 7680 per unit; searchType 5 subtracts 2 first.
     */
    public static int aimDelay;
    /**
     * The opponent the AI reacts to; every path compares its board.side with this actor's and
     * treats a shared side as no opponent.
     */
    public static Actor leader;
    public static Actor focus;
    public static Actor blockingMob;
    /**
     * isPathClear only tests the leader's reach once this exceeds 6.
     */
    public static int actionDelay;
    public int action;
    /**
     * The code reads this displacement pair immediately after moveAlong, moveToward or
     * setDirectionScaled.
     */
    public static int offsetX;
    public static int offsetY;
    public int aimY;
    public int commandCount;

    /**
     * Returns true only in game mode 0 with an opposing leader, with a motionMode other than 0, 1,
     * 2 or 9, and when the actor is close. Close means distance under 3328, under 7680 when mode
     * is 0, or within 2048 of the leader.
     */
    private boolean isPathClear()
    {
        if(GameState.gameMode != 0 || leader == null)
            return false;
        if(motionMode == 0 || motionMode == 1 || motionMode == 2 || motionMode == 9)
            return false;
        if(distance < 3328 || mode == 0 && distance < 7680 || GameScreen.approxDistance(posX - leader.posX, posY - leader.posY) < 2048)
        {
            if(leader.board.side != board.side)
            {
                // A leader in mode 0 in action state 5, 7, 8 or 14 never yields true.
                if(leader.mode == 0 && (leader.actionState == 8 || leader.actionState == 7 || leader.actionState == 14 || leader.actionState == 5))
                    return false;
                if(actionDelay > 6 && !leader.canReach(posX, posY))
                {
                    // An idle leader that cannot reach this spot gives a coin-flip true before the
                    // facing test.
                    if(leader.actionState == 0 && GameScreen.randomRange(0, 1) > 0)
                        return true;
                    // facing + 4 & 7 is the reverse direction, e.g. facing 6 gives 2. When that
                    // reverse is not adjacent to the leader's facing, a state-1 actor also drops
                    // its action type.
                    if(!isAdjacentDir(facing + 4 & 7, leader.facing) && actionState == 1)
                        actionType = 0;
                    return isAdjacentDir(facing + 4 & 7, leader.facing);
                }
                // A leader with cursorB or actionState 4 counts as open unless its action is 13 or
                // 47.
                if(leader.cursorB == 4 || leader.actionState == 4)
                    if(leader.action != 13 && leader.action != 47)
                        return true;
            }
        }
        return false;
    }

    private void engageTarget()
    {
        // With no opponent, a same-side leader, or a mode-0 leader in state 7, the action is
        // abandoned by zeroing actionType.
        if(leader == null || leader.board.side == board.side || leader.mode == 0 && leader.actionState == 7)
        {
            actionType = 0;
            return;
        }
        if(mode == 0 && board.inBase(posX, posY))
        {
            // lastFacing is kept in step with facing because later launches, such as the one in
            // handleCombatTurn, step along lastFacing.
            facing = defaultDir;
            lastFacing = facing;
            planMove(true);
            aiMode = -2;
            return;
        } else
        {
            facing = defaultDir;
            lastFacing = facing;
            setAnimation(14);
            // Steps frameSide units along defaultDir, then copies the resulting offsets into this
            // actor's push.
            moveAlong(frameSide, defaultDir);
            pushX = offsetX;
            pushY = offsetY;
            GameScreen.incrementCellCount(board.side, 12);
            attackCount++;
            actionState = 5;
            accumulateGauge(1);
            return;
        }
    }

    private void handleCombatTurn()
    {
        // In mode 0 with no opposing leader the turn is dropped. A pending route is cleared the
        // first time the actor comes within 2048.
        if(mode == 0 && (leader == null || leader.board.side == board.side))
        {
            if(flagM2 && distance <= 2048)
            {
                clearRoute();
                flagM2 = false;
            }
            actionType = 0;
            return;
        }
        boolean shouldAttack;
        if(mode == 0 && board.inBase(posX, posY))
        {
            if(action == 104 || action == 103)
            {
                // Maps heading to an odd direction. Heading 11 gives ((11 - 10) << 1) + 1 = 3, and
                // heading 12 gives 5.
                int goalDir = (heading - 11 + 1 << 1) + 1;
                // When flipped, the XOR swaps 3 and 7 and leaves other values unchanged.
                if(super.flipped && (goalDir == 3 || goalDir == 7))
                    goalDir ^= 4;
                // Facing along the goal axis allows 4608. Otherwise the limit is 2304 + ((7 -
                // altitude) << 8), e.g. altitude 3 gives 3328.
                if(defaultDir == goalDir || defaultDir == (goalDir + 4 & 7))
                    shouldAttack = distance <= 4608;
                else
                    shouldAttack = distance <= 2304 + (7 - altitude << 8);
            } else
            {
                shouldAttack = distance <= 4608;
            }
        } else
        {
            facing = defaultDir;
            // Outside the base, attacking needs a leader within 2048 and the player at posZ 16640
            // or lower. A mode-0 leader is never attacked.
            shouldAttack = leader != null && distance <= 2048 && GameObject.player.posZ <= 16640;
            if(leader != null && leader.mode == 0)
                shouldAttack = false;
            int leaderDir = -1;
            if(leader != null)
                leaderDir = directionOf(posX - leader.posX, posY - leader.posY);
            else
            if(blockingMob != null)
                leaderDir = directionOf(posX - GameObject.player.posX, posY - GameObject.player.posY);
            // shouldAttack is reset here, so in this branch it is always false by the check at the
            // end of the method. That check therefore only acts on the in-base path.
            if(shouldAttack || leader != null && leader.actionState == 0 && distance <= 2048)
            {
                shouldAttack = false;
                int chance;
                // Base chance depends on the leader's direction: 10 for direction 2, 20 for 1 or
                // 3, otherwise 30.
                if(leaderDir == 2)
                    chance = 10;
                else
                if(leaderDir == 1 || leaderDir == 3)
                    chance = 20;
                else
                    chance = 30;
                // Modifiers follow. Example: direction 0, leader flag 0x10 and heading2 80 give 30
                // + 10 + 7 = 47, which is halved to 23 inside the base.
                if((leader.flags & 0x10) != 0)
                    chance += 10;
                if((flags & 0x20) != 0)
                    chance -= 10;
                if(heading2 > 90)
                    chance += 10;
                else
                if(heading2 > 75)
                    chance += 7;
                else
                if(heading2 > 50)
                    chance += 5;
                if(board.inBase(posX, posY))
                    chance >>= 1;
                int attackRoll;
                int successRoll = GameScreen.randomRange(0, 99);
                boolean success = successRoll < chance;
                int stunBonus = 0;
                if(success)
                {
                    leader.pushX = 0;
                    leader.pushY = 0;
                    int roll = GameScreen.randomRange(0, 99);
                    // Higher difficulty adds 5 or 10 to the roll, pushing it past the 80 and 50
                    // thresholds more often and so towards animation 17.
                    if(GameScreen.difficulty2 == 2)
                        roll += 10;
                    else
                    if(GameScreen.difficulty2 == 1)
                        roll += 5;
                    if(leaderDir == 2)
                    {
                        leader.setAnimation(16);
                    } else
                    if(leaderDir == 1 || leaderDir == 3)
                    {
                        if(roll < 80)
                        {
                            leader.setAnimation(16);
                        } else
                        {
                            leader.setAnimation(17);
                            if(GameScreen.randomRange(0, 99) < 5)
                                selectNearbyTarget();
                        }
                    } else
                    if(roll < 50)
                    {
                        leader.setAnimation(16);
                    } else
                    {
                        leader.setAnimation(17);
                        if(GameScreen.randomRange(0, 99) < 5)
                            selectNearbyTarget();
                    }
                    // A roll under 20 gives tier 1. A roll of 20 to 24 gives tier 2 only inside
                    // the base. Anything else, including 20 to 24 outside the base, gives tier 0.
                    if((attackRoll = GameScreen.randomRange(0, 99)) < 20)
                        attackTile(1);
                    else
                    if(attackRoll < 25 && board.inBase(posX, posY))
                        attackTile(2);
                    else
                        attackTile(0);
                } else
                {
                    int roll = GameScreen.randomRange(0, 99);
                    if(GameScreen.difficulty2 == 2)
                        roll += 10;
                    else
                    if(GameScreen.difficulty2 == 1)
                        roll += 5;
                    if(leaderDir == 2)
                    {
                        leader.setAnimation(16);
                        stunBonus = 6;
                    } else
                    if(leaderDir == 1 || leaderDir == 3)
                    {
                        // For directions 1 and 3 a failed roll may leave the leader's animation
                        // unchanged and stunBonus at 0.
                        if(GameScreen.randomRange(0, 99) < 50)
                        {
                            leader.setAnimation(16);
                            stunBonus = 6;
                        }
                    } else
                    if(roll < 50)
                    {
                        leader.setAnimation(16);
                        stunBonus = 6;
                    } else
                    {
                        leader.setAnimation(17);
                        stunBonus = 20;
                    }
                    // Stun time is stunBonus + ((armor >> 1) << 2) + 4. Armor 5 with stunBonus 6
                    // gives 6 + 8 + 4 = 18.
                    int timer = stunBonus + ((armor >> 1 << 2) + 4);
                    // If the leader's doubled armor exceeds the timer, the leader's armor value
                    // replaces it. Leader armor 10 against 18 gives 20 > 18, so the timer becomes
                    // 10.
                    if(leader.armor << 1 > timer)
                        timer = leader.armor;
                    leader.setTimer(timer);
                    leader.markTarget();
                    clearRoute();
                    markTarget();
                    // Moves 5120 along lastFacing, then launches at the player position shifted by
                    // the resulting offsets.
                    int launchDistance = 5120;
                    moveAlong(launchDistance, lastFacing);
                    GameObject.aimAndLaunch(5, GameObject.player.posX + offsetX, GameObject.player.posY + offsetY, 0, -1, -1);
                    BaseCanvas.showEffect(5);
                    instance = this;
                    if(GameState.gameMode == 0)
                        actionState2 = 1;
                    GameScreen.playSound(23);
                }
            }
        }
        if(shouldAttack && actionState == 7)
        {
            clearRoute();
            // Within one direction step of focus's facing, a roll of 0 from randomRange(0, 9)
            // fires a tier-0 tile.
            if(Math.abs(directionDelta(facing, focus.facing)) <= 1)
                if(GameScreen.randomRange(0, 9) < 1)
                    attackTile(0);
        }
    }

    private void chaseTarget()
    {
        Actor target = null;
        if(leader != null)
            target = leader;
        else
        if(blockingMob != null)
            target = blockingMob;
        // Aborts when the chosen target shares this side, or while action is 15 or 90.
        if(target == null || target.board.side == board.side || action == 15 || action == 90)
        {
            actionType = 0;
            return;
        }
        // Speed is 768, or 1152 at any non-zero difficulty.
        int speed = 768;
        if(GameScreen.difficulty2 != 0)
            speed += 384;
        facing = defaultDir;
        setDirectionScaled(speed, facing);
        pushX = offsetX;
        pushY = offsetY;
        // An idle actor gets half the push.
        if(actionState == 0)
        {
            pushX >>= 1;
            pushY >>= 1;
        }
        // Recoil is the push reversed at one twelfth; a push of 1152 gives recoil -96.
        recoilX = -(pushX / 12);
        recoilY = -(pushY / 12);
        // fireAtTarget reads this static roll, so it must be set before the call below.
        lastRoll = GameScreen.randomRange(0, 10);
        GameScreen.incrementCellCount(board.side, 12);
        attackCount++;
        accumulateGauge(1);
        fireAtTarget();
    }

    private void fireAtTarget()
    {
        decelerate();
        Actor target = null;
        if(leader != null)
            target = leader;
        else
        if(blockingMob != null)
            target = blockingMob;
        if(target == null || target.board.side == board.side)
        {
            actionType = 0;
            return;
        }
        int targetDir = -1;
        if(leader != null)
            targetDir = directionOf(posX - leader.posX, posY - leader.posY);
        else
        if(blockingMob != null)
            targetDir = directionOf(posX - GameObject.player.posX, posY - GameObject.player.posY);
        int roll = lastRoll;
        // A counter needs a mode-nonzero leader with flag 0x10 that is not already in state 15 and
        // is within 4352, plus a stored roll under 4.
        boolean counter = leader != null && (leader.flags & 0x10) != 0 && roll < 4 && leader.actionState != 15 && distance <= 4352 && leader.mode != 0;
        int reach = 0;
        // Reach depends on direction: 17 for directions 1 to 3, 15 for 0 and 4, and 14 for 5 to 7.
        // Shifted by 8 this gives limits of 4352, 3840 and 3584.
        if(targetDir >= 1 && targetDir <= 3)
            reach = 17;
        else
        if(targetDir == 0 || targetDir == 4)
            reach = 15;
        else
        if(targetDir == 5 || targetDir == 7)
            reach = 14;
        else
        if(targetDir == 6)
            reach = 14;
        boolean inReach = distance <= reach << 8;
        boolean keeperClose = leader != null && leader.mode == 0 && distance <= 4352;
        // On a counter the leader saves its state in actionType, enters state 15 and steps by its
        // own aimDistance along its facing.
        if(inReach && counter && leader != null)
        {
            GameObject.isPaused = false;
            leader.actionType = leader.actionState;
            leader.actionState = 15;
            moveAlong(leader.aimDistance, leader.facing);
            leader.lastFacing = leader.facing;
            leader.pushX = offsetX;
            leader.pushY = offsetY;
            leader.setAnimation(119);
        }
        // Out of reach and not near a keeper, the action ends only once the current animation
        // finishes.
        if(!inReach && !keeperClose)
        {
            if(super.animDone)
                actionType = 0;
            return;
        }
        setAnimation(90);
        GameScreen.incrementCellCount(board.side, 12);
        actionState = 6;
        // A countered shot changes this actor's animation and state but launches nothing.
        if(counter)
            return;
        // With only blockingMob as target the launch distance is doubled to 10240. The aim point
        // adds six times this actor's push.
        if(leader == null)
            moveAlong(10240, facing);
        else
            moveAlong(5120, facing);
        GameObject.aimAndLaunch(5, GameObject.player.posX + offsetX + pushX * 6, GameObject.player.posY + offsetY + pushY * 6, 0, -1, -1);
        instance = this;
        if(leader == null)
            return;
        boolean strongHit;
        int stunBonus;
        // Roll values 0 to 3 make a strong hit: animation 17 and a 20 stun bonus, against 16 and 6
        // otherwise.
        if(strongHit = GameScreen.randomRange(0, 9) < 4)
        {
            leader.setAnimation(17);
            stunBonus = 20;
        } else
        {
            leader.setAnimation(16);
            stunBonus = 6;
        }
        int timer = stunBonus + ((armor >> 1 << 2) + 4);
        leader.pushX >>= 1;
        leader.pushY >>= 1;
        int chanceRoll;
        int tileRoll;
        // Outside the base the roll spans 0 to 109, so every threshold below is less likely to
        // pass.
        if(board.inBase(posX, posY))
            chanceRoll = GameScreen.randomRange(0, 99);
        else
            chanceRoll = GameScreen.randomRange(0, 109);
        tileRoll = GameScreen.randomRange(0, 99);
        // A nearby mode-0 leader always takes a tier-2 tile on top of the tier chosen below.
        if(leader.mode == 0)
            if(keeperClose)
                attackTile(2);
        // The facing difference sets the odds. A difference of 3 or more passes below 20, then
        // tile 1 below 5. A difference of 2 passes below 35, then tile 1 below 15. A difference of
        // 1 passes below 70, then tile 2 below 10 and tile 1 below 70. A difference of 0 passes
        // below 85, then tile 2 below 15 and tile 1 below 75. Every other passing roll gives tile
        // 0.
        int delta = directionDelta(facing, leader.facing);
        if(Math.abs(delta) >= 3)
        {
            if(strongHit)
                if(GameScreen.randomRange(0, 99) < 10)
                    selectNearbyTarget();
            if(chanceRoll < 20)
            {
                if(tileRoll < 5)
                    attackTile(1);
                else
                    attackTile(0);
            }
        } else
        if(Math.abs(delta) == 2)
        {
            if(chanceRoll < 35)
            {
                if(strongHit)
                    if(GameScreen.randomRange(0, 99) < 10)
                        selectNearbyTarget();
                if(tileRoll < 15)
                    attackTile(1);
                else
                    attackTile(0);
            }
        } else
        if(Math.abs(delta) == 1)
        {
            if(chanceRoll < 70)
            {
                if(strongHit)
                    if(GameScreen.randomRange(0, 99) < 10)
                        selectNearbyTarget();
                if(tileRoll < 10)
                    attackTile(2);
                else
                if(tileRoll < 70)
                    attackTile(1);
                else
                    attackTile(0);
            }
        } else
        if(delta == 0 && chanceRoll < 85)
        {
            if(strongHit)
                if(GameScreen.randomRange(0, 99) < 10)
                    selectNearbyTarget();
            if(tileRoll < 15)
                attackTile(2);
            else
            if(tileRoll < 75)
                attackTile(1);
            else
                attackTile(0);
        }
        // Same armor override as in handleCombatTurn, applied after the tile has been chosen.
        if(leader.armor << 1 > timer)
            timer = leader.armor;
        leader.setTimer(timer);
        leader.markTarget();
        clearRoute();
        markTarget();
    }

    private static void selectNearbyTarget()
    {
        // Selects the leader when it is mode-nonzero and in state 0 or 1, or when it is mode 0 and
        // randomRange(0, 10) rolls under 3. Otherwise the selection is cleared.
        if((leader.actionState == 0 || leader.actionState == 1) && leader.mode != 0 || leader.mode == 0 && GameScreen.randomRange(0, 10) < 3)
        {
            GameScreen.pendingInfo = (GameState.selectedTarget = leader).mode;
            GameScreen.pendingInfo = 0;
            // pendingInfo ends as (side << 8) + mode, e.g. side 1 and mode 4 give 260.
            GameScreen.pendingInfo = GameScreen.pendingInfo = GameState.selectedTarget.board.side << 8;
            GameScreen.pendingInfo += GameState.selectedTarget.mode;
        } else
        {
            GameState.selectedTarget = null;
        }
    }

    public final boolean findTarget(int direction, int searchType)
    {
        int lastDistance = 0;
        int minRange;
        int maxRange;
        int fallbackRange;
        boolean checkAim;
        if(searchType == 0)
        {
            // Type 0 uses 12288 to 87040, with the top halved to 43520 in game mode 3. Aim spots
            // are checked unless commandCount is 5 or 1.
            minRange = 12288;
            maxRange = 87040;
            if(GameState.gameMode == 3)
                maxRange >>= 1;
            fallbackRange = 25600;
            checkAim = commandCount != 5 && commandCount != 1;
        } else
        if(searchType == 9)
        {
            minRange = 12288;
            maxRange = 92160;
            fallbackRange = 25600;
            checkAim = false;
        } else
        if(searchType == 7)
        {
            minRange = 6144;
            maxRange = 43520;
            fallbackRange = 25600;
            checkAim = false;
        } else
        if(searchType == 8)
        {
            minRange = 6144;
            maxRange = 174080;
            fallbackRange = 25600;
            checkAim = false;
        } else
        if(searchType == 1)
        {
            minRange = 30720;
            maxRange = 92160;
            fallbackRange = 61440;
            checkAim = false;
        } else
        {
            if(searchType == 2)
            {
                // Type 2 splits candidates at passRange, e.g. aimDelay 6 gives 46080, using each
                // racer's own distance field.
                int passRange = 7680 * aimDelay;
                int nearDistance = 30720;
                int farDistance = 92160;
                int farIndex = -1;
                int nearIndex = -1;
                boolean found = false;
                boolean useNear = false;
                for(int index = 0; index < 11; index++)
                {
                    if(index == mode || index == 0)
                        continue;
                    Actor racer = board.racers[index];
                    int racerDir = directionOf(racer.posX - posX, racer.posY - posY);
                    // Only racers in the given direction or its two neighbours count; (direction +
                    // 7) % 8 is the neighbour one step back.
                    if(racerDir != direction && racerDir != (direction + 1) % 8 && racerDir != (direction + 7) % 8)
                        continue;
                    // Far keeps the smallest distance above passRange, starting from a cap of
                    // 92160. Near keeps the largest distance below passRange but above 30720.
                    if(racer.distance > passRange && racer.distance < farDistance)
                    {
                        farDistance = racer.distance;
                        farIndex = index;
                        found = true;
                    } else
                    if(racer.distance < passRange && racer.distance > nearDistance)
                    {
                        nearDistance = racer.distance;
                        nearIndex = index;
                        found = true;
                    }
                }

                if(!found)
                {
                    moveAlong(passRange, direction);
                    targetX3 = GameObject.player.posX + offsetX;
                    targetY3 = GameObject.player.posY + offsetY;
                    beta = -1;
                    // The fallback aim point is clamped to ±98304 by ±65536, except for direction
                    // 0 with negative aimY or direction 4 with positive aimY.
                    if((direction != 0 || aimY >= 0) && (direction != 4 || aimY <= 0))
                    {
                        targetX3 = GameScreen.clampValue(targetX3, -98304, 98304);
                        targetY3 = GameScreen.clampValue(targetY3, -65536, 65536);
                    }
                    return false;
                }
                int chosen;
                // If the far cap is unchanged, only a near racer was found. Otherwise the far
                // racer wins when passRange exceeds the midpoint. Near 40000 and far 60000 give a
                // midpoint of 50000, so a passRange of 46080 picks near.
                if(farDistance != 92160)
                {
                    // with no near candidate the far racer is taken
                    if(nearIndex == -1)
                        chosen = farIndex;
                    else
                    if(passRange > nearDistance + farDistance >> 1)
                        chosen = farIndex;
                    else
                    {
                        chosen = nearIndex;
                        useNear = true;
                    }
                } else
                {
                    chosen = nearIndex;
                    useNear = true;
                }
                targetX3 = board.racers[chosen].posX;
                targetY3 = GameScreen.clampValue(board.racers[chosen].posY, -65536, 65536);
                beta = chosen;
                if(useNear)
                {
                    Actor chosenRacer = board.racers[chosen];
                    // A near racer in animFrame3 3, or in frame 1 or 2 with phase 1 or 4, gets its
                    // aim point moved 32768 towards the board's facing side, then clamped.
                    boolean shifted = chosenRacer.animFrame3 == 3 || (chosenRacer.animFrame3 == 2 || chosenRacer.animFrame3 == 1) && (chosenRacer.phase == 1 || chosenRacer.phase == 4);
                    if(shifted)
                        targetX3 = GameScreen.clampValue(targetX3 += board.facingRight ? 32768 : -32768, -98304, 98304);
                }
                return true;
            }
            if(searchType == 5)
            {
                // Type 5 derives its band from aimDelay. aimDelay 4 gives 15360 to 38400 and a
                // fallback of 26880; the minimum is then raised to 30720. The fallback is averaged
                // before the clamps.
                minRange = 7680 * (aimDelay - 2);
                maxRange = minRange + 23040;
                fallbackRange = minRange + maxRange >> 1;
                if(minRange < 30720)
                    minRange = 30720;
                if(maxRange > 92160)
                    maxRange = 92160;
                checkAim = false;
            } else
            {
                if(searchType == 3)
                {
                    // Type 3 never picks a racer; it aims 92160 along the direction and reports
                    // false.
                    moveAlong(92160, direction);
                    targetX3 = GameObject.player.posX + offsetX;
                    targetY3 = GameObject.player.posY + offsetY;
                    beta = -1;
                    return false;
                }
                if(searchType == 4)
                {
                    minRange = 6144;
                    maxRange = GameState.gameMode == 3 ? 87040 : 174080;
                    fallbackRange = 25600;
                    checkAim = false;
                } else
                {
                    // An unrecognised searchType returns false without touching the target fields.
                    if(searchType != 6)
                        return false;
                    if(actionState == 8)
                    {
                        // Type 6 uses a farther band while actionState is 8.
                        minRange = 76800;
                        maxRange = 102400;
                        fallbackRange = 89600;
                    } else
                    {
                        minRange = 61440;
                        maxRange = 92160;
                        fallbackRange = 61440;
                    }
                    checkAim = false;
                }
            }
        }
        // A bestDistance of 0 means nothing has been chosen yet. Every band here has a minimum of
        // at least 6144, so a real candidate is never 0.
        int bestDistance = 0;
        int lastSeen = -1;
        int lastSeenX = 0;
        int lastSeenY = 0;
        for(int index = 1; index < 11; index++)
        {
            if(index == mode)
                continue;
            // Types 4 and 6 skip the racer whose index equals the leader's mode.
            if((searchType == 4 || searchType == 6) && leader != null && (leader.mode == index || index == 0))
                continue;
            Actor racer = board.racers[index];
            if(racer.frozen != 0)
                continue;
            // In mode 0 with commandCount 16, only racers in animFrame3 1 with phase 1 or 4 are
            // considered.
            if(mode == 0 && commandCount == 16 && !(racer.animFrame3 == 1 && (racer.phase == 1 || racer.phase == 4)))
                continue;
            // first pass checks the racer itself, second pass the spot it aims at
            for(int pass = 0; pass < 2; pass++)
            {
                int candidateX;
                int candidateY;
                int candidateDir;
                int candidateDistance;
                if(pass == 0)
                {
                    candidateX = racer.posX;
                    candidateY = racer.posY;
                    // Types 4 and 6 measure direction and distance from this actor. Other types
                    // use the racer's reversed defaultDir and its own distance field.
                    if(searchType != 4 && searchType != 6)
                    {
                        candidateDir = racer.defaultDir + 4 & 7;
                        candidateDistance = racer.distance;
                    } else
                    {
                        candidateDir = directionOf(candidateX - posX, candidateY - posY);
                        candidateDistance = GameScreen.approxDistance(candidateX - posX, candidateY - posY);
                    }
                    lastDistance = candidateDistance;
                } else
                {
                    // The second pass tests a racer's aim spot only when aim checks are on, the
                    // racer's commandCount is 2 or 3 and its aim spot is not (0, 0). The spot is
                    // dropped if its distance from the player differs from the first pass by more
                    // than 8192.
                    if(!checkAim || racer.commandCount != 3 && racer.commandCount != 2 || racer.aimTargetX == 0 && racer.aimTargetY == 0)
                        continue;
                    candidateX = racer.aimTargetX;
                    candidateY = racer.aimTargetY;
                    candidateDir = directionOf(candidateX - GameObject.player.posX, candidateY - GameObject.player.posY);
                    candidateDistance = GameScreen.approxDistance(candidateX - GameObject.player.posX, candidateY - GameObject.player.posY);
                    if(Math.abs(lastDistance - candidateDistance) > 8192)
                        continue;
                }
                boolean directionMatches;
                if(searchType == 4 || searchType == 6)
                    directionMatches = isAdjacentDir(candidateDir, direction);
                else
                if(searchType == 7 || searchType == 8)
                    directionMatches = (directionOf(racer.mapX - GameObject.player.mapX, racer.mapY - GameObject.player.mapY) + 1 & 7) == direction;
                else
                    directionMatches = candidateDir == direction;
                if(!directionMatches)
                    continue;
                // Type 5 remembers the last direction match before the range filter, for use as a
                // fallback.
                if(searchType == 5)
                {
                    lastSeenX = candidateX;
                    lastSeenY = candidateY;
                    lastSeen = index;
                }
                if(candidateDistance < minRange || candidateDistance > maxRange)
                    continue;
                // Type 9 rejects any racer with an unfrozen altBoard racer closer than 15360.
                if(searchType == 9)
                {
                    boolean open = true;
                    for(int other = 0; other < 11; other++)
                    {
                        Actor opponent = altBoard.racers[other];
                        if(opponent.frozen == 0 && GameScreen.approxDistance(opponent.posX - racer.posX, opponent.posY - racer.posY) < 15360)
                        {
                            open = false;
                            break;
                        }
                    }

                    if(!open)
                        continue;
                }
                // The nearest candidate wins; on equal distances the first one found is kept.
                if(bestDistance == 0 || candidateDistance < bestDistance)
                {
                    targetX3 = candidateX;
                    targetY3 = candidateY;
                    beta = index;
                    bestDistance = candidateDistance;
                }
            }

        }

        if(bestDistance == 0)
        {
            // A type-5 miss still steers towards the last matching racer, using its offset from
            // the player scaled down by 16, and reports true.
            if(searchType == 5 && lastSeen != -1)
            {
                moveToward(fallbackRange, lastSeenX - GameObject.player.posX >> 4, lastSeenY - GameObject.player.posY >> 4);
                targetX3 = GameObject.player.posX + offsetX;
                targetY3 = GameObject.player.posY + offsetY;
                beta = lastSeen;
                return true;
            }
            moveAlong(fallbackRange, direction);
            targetX3 = GameObject.player.posX + offsetX;
            targetY3 = GameObject.player.posY + offsetY;
            beta = -1;
            return false;
        }
        // When firing is possible, the aim is led by one eighth of the best distance towards
        // laneEdge(135168) at y 0, e.g. 40000 gives 5000. X is then capped at boxC << 8 on the
        // facing side.
        if(canFireNow())
        {
            int leadDir = directionOf(board.laneEdge(135168) - targetX3, 0 - targetY3);
            int leadDistance = bestDistance >> 3;
            moveAlong(leadDistance, leadDir);
            targetX3 += offsetX;
            targetY3 += offsetY;
            if(board.facingRight && targetX3 > GameScreen.boxC << 8)
                targetX3 = GameScreen.boxC << 8;
            else
            if(!board.facingRight && targetX3 < -(GameScreen.boxC << 8))
                targetX3 = -(GameScreen.boxC << 8);
        }
        return true;
    }

}
