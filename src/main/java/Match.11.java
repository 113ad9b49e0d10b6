/**
 * Runs a frame-driven match state machine. Each Match instance is one side's field: its pieces,
 * score, mirroring and queued moves. A large set of static fields is shared by both sides and
 * carries state from one call to the next. updateState first switches on gameMode and then, for
 * modes 1–8 and 20, on actionType. frightenTimer counts calls, and its thresholds decide when a
 * step hands over through applyTurnStep, beginModeChange, enterState or a direct write to
 * actionType. Positioning, animation and camera work are delegated to GameScreen, Racer and Unit,
 * so each step's outcome depends on the static values left by earlier calls.
 */
public final class Match
{
    /**
     * Indexed by side number 0 or 1. updateState reaches it through clickY % 2, activeSide, 1 -
     * activeSide and a unit's team.side.
     */
    public static Match[] sides;
    /**
     * One of the two fields updateState also addresses directly. Its side is compared with
     * activeSide to decide whose turn a set piece belongs to, and its preferredIndex, homeIndex
     * and cellX pick the taker in modes 5, 6/7 and 8.
     */
    public static Match playerOne;
    /**
     * The second directly addressed field. Its mirrored flag is toggled together with playerOne's
     * after each undecided turn in mode 0.
     */
    public static Match current;
    public Match opponent;
    /**
     * Side index flipped between undecided turns in mode 0. Throughout updateState, comparing it
     * with activeSide chooses the sign of placement offsets and the headings of placed pieces.
     */
    public static int currentSide2;
    /**
     * Read as a side selector. In mode 4 it sets the sign of the random target offset, and when it
     * is set in modes 1 and 2 three opposing pieces are placed on the matching half.
     */
    public boolean mirrored;
    public static int stepSize = 1;
    public int score;
    public static int shiftX;
    public static int shiftY;
    /**
     * Has 18 entries, but every loop in updateState visits only indices 0 to 10.
     */
    public Unit[] pieces = new Unit[18];
    /**
     * Slot preferred as taker in mode 5. It is used only when it is not -1, the active side is
     * playerOne's and the piece is not dead; homeIndex and cellX play the same role in modes 6/7
     * and 8.
     */
    public int preferredIndex;
    public int homeIndex;
    public int cellX;
    public int lastUnit;
    /**
     * The per-field unit that modes 3, 5, 6 and 7 move to x = ±135168, y = 0, reset and turn to
     * heading 2 or 6. The opponent's unit goes to the opposite end from this field's own.
     */
    public Unit target;
    public int side;
    public int anchorX4;
    public int anchorX3;
    public int targetX2;
    public int targetY2;
    public static int globalCounter;
    public int moveCount;
    private static byte[] byteTable = new byte[21];
    public static int pointerX;
    public static int pointerY;
    public int stride = 1;
    private static int anchorX2;
    private static int anchorY2;
    /**
     * Only entry moveSlots[cursorRow2][0] is set, in actionType 12, for the unit taken out there.
     */
    public boolean[] actionDone = new boolean[11];
    public static int highlightIndex = -1;
    private static int frameCount1 = 0;
    private int[] freezeTimers = new int[11];
    private boolean[] blocked2 = new boolean[11];
    private int lastMove;
    private static int[][] dirTableA = new int[8][4];
    private static int[][] dirTableB = new int[8][4];
    private boolean[] dangerAhead = new boolean[8];
    private boolean[] dangerNear = new boolean[8];
    private static int frameCount;
    private static int bestScore;
    private int backupUnit;
    private int pendingScore;
    public static int[][] angleTable;
    static Unit bestTarget;
    protected int[] actionQueue = new int[176];
    private static int lives;
    private static int bonus;
    private static int phaseStep = 2;
    public static int[][] deltaTable;
    private int offset;
    public static int[][] adjacency;
    /**
     * Outer selector of updateState. It starts at -1, equal to previousState, so the first call
     * does not count it as a change.
     */
    public static int gameMode = -1;
    public static int previousState = -1;
    /**
     * True for exactly one call after gameMode or actionType changes.
     */
    private static boolean paused;
    public static int activeSide;
    public static Match activeField;
    public static int activePiece;
    protected static Unit cursorPiece;
    public static int spawnX;
    public static int countA;
    /**
     * Inner selector for modes 1–8 and 20, and also read in mode 9. Steps advance by writing a new
     * value here, usually together with resetting frightenTimer.
     */
    public static int actionType;
    /**
     * Initialised from actionType while that field still holds its default 0. After that it keeps
     * the actionType seen on the previous call so paused can detect a change.
     */
    private static int defaultMode = actionType;
    private static int defaultLevel = actionType;
    /**
     * Incremented once per updateState call and compared against per-step thresholds. Steps reset
     * it to 0, or to 10000 before step 5 so that step 5's limits read as 10000 plus a frame count.
     * The value 230 is the trigger that step 0 watches for.
     */
    public static int frightenTimer;
    public static int focusX;
    public static int focusY;
    public static int scrollX;
    /**
     * Turn counter in mode 0. Its parity picks the side credited, and clickY % 10 is the slot in
     * turnResults.
     */
    public static int clickY;
    /**
     * One result per turn. Even indices belong to side 0 and odd indices to side 1, matched
     * against activeSide by shot % 2.
     */
    public static boolean[] turnResults = new boolean[10];
    public static int[] lastMoves = new int[2];
    /**
     * Result of the turn being recorded in mode 0. When true, that turn's side gains a point.
     */
    public static boolean flagged;
    public static long nextTickTime;
    public static boolean hasTarget = false;
    /**
     * When true, the timed local transitions are skipped, and steps 1, 2 and 12 instead reposition
     * actors or the camera on their own.
     */
    public static boolean isNetworked = false;
    public static int last = 0;
    /**
     * Size of the defensive wall placed in modes 6 and 7. It is 0 when no wall is built.
     */
    public static int bestScore2;
    /**
     * Forces actionType 4 into its reset branch even in the modes that otherwise skip it.
     */
    public static boolean finished;
    private int pendingFrame = 0;
    /**
     * Null when there is none. Its foulKind selects animations and offsets in steps 1 and 2, and
     * step 4 clears it after possibly marking it dead.
     */
    public static Unit attacker = null;
    public static Unit currentTarget = null;
    public static Unit focusUnit = null;

    /**
     * Advances one frame of the state machine. It returns true from actionType steps 4, 7 and 10,
     * from actionType values with no case, and from the reset path of step 4. Every other path
     * returns false, including all of modes 0 and 9.
     */
    public static boolean updateState()
    {
        // Both saved copies are overwritten right after the comparison, so paused is true on the
        // first call after a change and false again on the next one.
        Match.paused = Match.gameMode != Match.previousState || Match.defaultMode != Match.actionType;
        Match.previousState = Match.gameMode;
        Match.defaultMode = Match.actionType;
        
        // Incremented before dispatch. A step that resets the timer to 0 therefore sees 1 on its
        // next call, which is why steps 2 and 12 run their setup on frightenTimer == 1.
        Match.frightenTimer++;
        
        switch(Match.gameMode) {
        case 0:
            // Mode 0 acts only at difficulty level 5, once BaseGameCanvas.frameCount has passed
            // nextTickTime. nextTickTime is not advanced here, so the caller must move it or every
            // later call will record another turn.
            if (GameScreen.difficultyLevel == 5 && BaseGameCanvas.frameCount > nextTickTime)
            {
                Racer.wrapped = false;
                if (flagged)
                {
                    // clickY % 2 credits the side whose turn this was, so even turns score for
                    // side 0 and odd turns for side 1.
                    Match.sides[clickY%2].score++;
                    Match.lastMoves[clickY%2] += 1;
                    GameScreen.hasBestTimes = true;
                    GameScreen.recordMove(currentSide2);
                }
                // Stores this turn's result. In the first ten turns the projection below
                // overwrites the later slots, and those are replaced again when the real turns are
                // recorded.
                Match.turnResults[clickY%10] = flagged;
                // 2 means no side has won yet
                int winner = 2;
                if (clickY < 10)
                {
                    // fill the remaining turns alternately to see whether the result is already settled
                    boolean next = flagged;
                    // Fills the unplayed turns with alternating results, starting with this turn's
                    // value. Example: clickY = 0 and flagged true give indices 1, 3, 5, 7, 9 true
                    // and 2, 4, 6, 8 false. At clickY = 9 the loop does not run.
                    for (int j = clickY+1; j < 10; j++)
                    {
                        turnResults[j] = next;
                        next = !next;
                    }
                    int activeHits = 0;
                    int otherHits = 0;
                    // Counts true results by side parity. For the example above with activeSide 0,
                    // activeHits is 1 (index 0) and otherHits is 5, so flagged with 1 > 5 false
                    // leaves winner at 2.
                    for (int shot = 0; shot < 10; shot++)
                    {
                        if (!Match.turnResults[shot])
                        {
                            continue;
                        }
                        if ((shot%2) == Match.activeSide)
                        {
                            activeHits++;
                        }
                        else
                        {
                            otherHits++;
                        }
                    }

                    // A decision is reached only when the projected counts favour activeSide after
                    // a true result, or favour the other side after a false one. Every other count
                    // leaves winner at 2.
                    if (flagged)
                    {
                        if (activeHits > otherHits)
                        {
                            winner = Match.activeSide;
                        }
                    }
                    else if (activeHits < otherHits)
                    {
                        winner = 1 - Match.activeSide;
                    }
                }
                else if ((clickY % 2) == 1)
                {
                    if (Match.turnResults[clickY%10] != Match.turnResults[clickY%10 - 1])
                    {
                        if (flagged)
                        {
                            winner = Match.activeSide;
                        }
                        else
                        {
                            winner = 1 - Match.activeSide;
                        }
                    }
                }
                // An undecided turn swaps sides and mirroring and re-enters state 8 for the next
                // turn. A decided one enters state 9 at the player object's position. clickY is
                // incremented in both branches.
                if (winner == 2)
                {
                    Match.currentSide2 = 1 - Match.currentSide2;
                    Match.playerOne.mirrored = !Match.playerOne.mirrored;
                    Match.current.mirrored = !Match.current.mirrored;
                    Match.enterState(8, Match.currentSide2, GameScreen.colorA << 8, GameScreen.colorHue << 8);
                    clickY++;
                }
                else {
                    clickY++;
                    Match.enterState(9, Match.currentSide2, ((Racer)Racer.playerObject).x, ((Racer)Racer.playerObject).y);
                    GameScreen.focusRow = 106;
                }
            }
            break;
            
        case 1: // FALLTHROUGH
        case 2: // FALLTHROUGH
        case 3: // FALLTHROUGH
        case 4:
        case 5: // FALLTHROUGH
        case 6:
        case 7:
        case 8:
        case 20:
            // Every mode in this group first advances the active field by one frame, whatever
            // actionType is.
            activeField.advanceFrame();
            switch(Match.actionType) {
            case 0:
                // Step 0 never hands over gradually. When the mode's threshold is reached it jumps
                // frightenTimer to 230, and the block below fires on that value. Thresholds: 57
                // for modes 6 and 7 and for mode 8 when not at difficulty 5; 10 in mode 1 with
                // menu choice 3 under flag 22, otherwise 172 while there is no target; 28 for the
                // rest. Mode 8 at difficulty 5 with clickY 0 falls through to the 28 case.
                if (Match.gameMode != 7 && Match.gameMode != 6) {
                    if (Match.gameMode == 8 && GameScreen.difficultyLevel != 5) {
                        if (Match.frightenTimer >= 57) {
                            Match.frightenTimer = 230;
                            if (Match.focusUnit != null) {
                                Match.focusUnit = null;
                            }
                        }
                    }
                    else if (Match.gameMode == 8 && GameScreen.difficultyLevel == 5 && Match.clickY != 0) {
                        if (Match.frightenTimer >= 57) {
                            Match.frightenTimer = 230;
                        }
                    }
                    else if (Match.gameMode == 1) {
                        if (GameScreen.isGameOver) {
                            GameScreen.isGameOver = false;
                        }
                        if (Match.frightenTimer >= 10 && GameScreen.isFlagSet(22) && GameScreen.activeMenu.choice == 3) {
                            Match.frightenTimer = 230;
                        }
                        else if (Match.frightenTimer >= 172 && !Match.hasTarget) {
                            Match.frightenTimer = 230;
                        }
                    }
                    else if (Match.gameMode != 1 && Match.frightenTimer >= 28) {
                        Match.frightenTimer = 230;
                    }
                }
                else if (Match.frightenTimer >= 57) {
                    Match.frightenTimer = 230;
                }
                // Networked play never leaves step 0 here. Locally, modes 6, 7 and non-level-5
                // mode 8 start mode change 1, modes 1 and 2 go to step 4, and all others go to
                // step 3. The timer restarts at 0 in every case.
                if (Match.frightenTimer == 230 && !Match.isNetworked) {
                    if ((Match.gameMode == 7 || Match.gameMode == 6) || (Match.gameMode == 8 && GameScreen.difficultyLevel != 5)) {
                        Match.beginModeChange(1);
                    }
                    else if (Match.gameMode != 2 && Match.gameMode != 1) {
                        Match.actionType = 3;
                        GameScreen.resetLineCount();
                    }
                    else {
                        Match.actionType = 4;
                    }
                    Match.frightenTimer = 0;
                    if (Match.gameMode == 7 || Match.gameMode == 6) {
                        GameScreen.panToAnchor(false, GameScreen.cameraX, GameScreen.cameraY, 0, 0);
                    }
                    else if (Match.gameMode == 8) {
                        Match.frightenTimer = 0;
                    }
                }
                // Because the timer can have been reset to 0 just above, this release of the
                // blocking unit runs only on later calls. It also needs a level other than 5 and
                // an unfrozen racer, and it ends by re-seating the player at its current
                // coordinates.
                if (Match.frightenTimer >= 5 && Unit.blockingUnit != null && GameScreen.difficultyLevel != 5 && !Racer.frozen) {
                    Unit.blockingUnit.deactivate();
                    Racer.setPlayerPosition(((Racer)Racer.playerObject).x, ((Racer)Racer.playerObject).y);
                }
                break;
            case 1:
                if (Match.isNetworked) {
                    // Networked step 1 places pendingRacer once, on frame 7. Mode 6 copies
                    // currentTarget's x and uses a fixed y. Other modes choose an animation and a
                    // vertical offset dy from the attacker's foulKind. With no attacker the
                    // animation uses side 11 or 9 and dy is -5120.
                    if (Match.frightenTimer == 7) {
                        if (Match.gameMode == 6) {
                            if (Match.currentTarget != null) {
                                ((Racer)Racer.pendingRacer).x = ((Racer)Match.currentTarget).x;
                                ((Racer)Racer.pendingRacer).y = -88064;
                                Racer.pendingRacer.setAnimation(4, true);
                            }
                        }
                        else {
                            int verticalOnly = 0;
                            int dy = 0;
                            if (Match.attacker != null) {
                                if (Match.attacker.foulKind == 0) {
                                    Racer.pendingRacer.setAnimationDirected(((Match.activeSide == Match.currentSide2) ? 11 : 9), true, false);
                                    dy = -5120;
                                    verticalOnly = 1;
                                }
                                else if (Match.attacker.foulKind == 1) {
                                    if (Match.gameMode == 7 && Match.attacker.strikes > 1) {
                                        Racer.pendingRacer.setAnimationDirected(7, true, false);
                                    }
                                    else {
                                        Racer.pendingRacer.setAnimationDirected(5, true, false);
                                    }
                                    dy = 5120;
                                }
                                else if (Match.attacker.foulKind == 2) {
                                    Racer.pendingRacer.setAnimationDirected(2, true, false);
                                    dy = 5120;
                                }
                            }
                            else {
                                Racer.pendingRacer.setAnimationDirected((Match.activeSide == Match.currentSide2) ? 11 : 9, true, false);
                                dy = -5120;
                            }
                            // In mode 7 with an attacker, pendingRacer is offset from the attacker
                            // on both axes, except for foulKind 0, which offsets only on y.
                            // Example: attacker at (1000, 2000) with foulKind 1 gives (6120,
                            // 7120); foulKind 0 gives (1000, -3120).
                            if (Match.gameMode == 7 && Match.attacker != null) {
                                ((Racer)Racer.pendingRacer).x = ((Racer)Match.attacker).x + (verticalOnly != 0 ? 0 : dy);
                                ((Racer)Racer.pendingRacer).y = ((Racer)Match.attacker).y + dy;
                            }
                            else {
                                ((Racer)Racer.pendingRacer).x = Match.spawnX;
                                ((Racer)Racer.pendingRacer).y = Match.countA + dy;
                                // In mode 8 below level 5, the attacker is also moved onto the
                                // spawn point unless its foulKind was 0.
                                if (Match.gameMode == 8 && GameScreen.difficultyLevel != 5 && Match.attacker != null && verticalOnly == 0) {
                                    ((Racer)Match.attacker).x = Match.spawnX;
                                    ((Racer)Match.attacker).y = Match.countA;
                                }
                            }
                        }
                        GameScreen.startTracking(true, Racer.pendingRacer);
                        GameScreen.setSmoothScroll(true);
                    }
                    // On frame 12, an attacker with more than one strike triggers a count of dead
                    // pieces in slots 0–10 of its side. Four or more end the match at once with a
                    // 0–3 score, difficulty level 6 and state 9, and the attacker's foulKind is
                    // cleared.
                    if (Match.frightenTimer == 12 && Match.attacker != null && Match.attacker.strikes > 1) {
                        final int sideIndex = Match.attacker.team.side;
                        int removed = 0;
                        for (int n = 0; n < 11; n++) {
                            if (Match.sides[sideIndex].pieces[n].dead != 0) {
                                removed++;
                            }
                        }
                        if (removed > 3) {
                            Match.sides[sideIndex].score = 0;
                            Match.sides[1 - sideIndex].score = 3;
                            GameScreen.difficultyLevel = 6;
                            Match.enterState(9, Match.currentSide2, ((Racer)Racer.pendingRacer).x, ((Racer)Racer.pendingRacer).y);
                            Match.attacker.foulKind = 0;
                        }
                    }
                }
                else {
                    // Key 19, or menu choice 3 under flag 22, skips the wait by jumping the timer
                    // to 37. It also clears the attacker's queued moves and lets the racer move
                    // again.
                    if (BaseGameCanvas.isKeyPressed(19) || (GameScreen.isFlagSet(22) && GameScreen.activeMenu.choice == 3)) {
                        Match.frightenTimer = 37;
                        GameScreen.resetLineCount();
                        if (Match.attacker != null) {
                            Match.attacker.team.clearQueue(Match.attacker.slot);
                        }
                        Racer.stopped = false;
                    }
                    // From frame 37, a pending cursor row sends the machine to step 12, with
                    // defaultLevel set to 4. Otherwise a ready pending pair sends it to step 2,
                    // and failing both, mode change 4 starts.
                    if (Match.frightenTimer >= 37) {
                        if (Match.gameMode <= 9 && GameScreen.cursorRow2 != -1) {
                            Match.actionType = 12;
                            Match.defaultLevel = 4;
                        }
                        else if (GameScreen.pendingPairReady) {
                            Match.actionType = 2;
                            GameScreen.resetLineCount();
                        }
                        else {
                            Match.beginModeChange(4);
                        }
                        Match.frightenTimer = 0;
                    }
                }
                break;
            case 5:
                // A focus unit on side 1, outside attract mode, stops its whole team and is
                // released. The rest of step 5 is skipped for this call.
                if (Match.focusUnit != null && Match.focusUnit.team.side == 1 && !GameScreen.attractMode) {
                    if (Match.focusUnit.team.side == 1 || GameScreen.attractMode) {
                        Match.focusUnit.team.stopAll();
                    }
                    Match.focusUnit.waitFlag = true;
                    Match.focusUnit = null;
                    break;
                }
                // A focus unit on side 0 switches GameScreen to state 97, remembers the current
                // screen in pendingScreen and stops all sounds. It then sets the unit's cooldown
                // to 50 minus randomInRange(0, 10) and releases it.
                if (Match.focusUnit != null && Match.focusUnit.team.side == 0 && !GameScreen.attractMode) {
                    GameScreen.pendingScreen = GameScreen.mode;
                    GameScreen.setGameState(97);
                    GameScreen.animating4 = true;
                    GameScreen.stopAllSounds();
                    Match.focusUnit.waitFlag = true;
                    Match.focusUnit.cooldown = 50 - GameScreen.randomInRange(0, 10);
                    Match.focusUnit = null;
                    break;
                }
                // Step 5 is entered with frightenTimer at 10000, so 10025 is 25 calls in. At that
                // point mode 8 pans once to one of two marker positions chosen by the active
                // field's mirroring.
                if (Match.gameMode == 8 && Match.frightenTimer == 10025) {
                    if (Match.activeField.mirrored) {
                        GameScreen.panToAnchor(false, GameScreen.altMarkerX, GameScreen.altMarkerY, 9, -1);
                    }
                    else {
                        GameScreen.panToAnchor(false, GameScreen.altMarkerX2, GameScreen.altMarkerY2, 9, -1);
                    }
                }
                if (Match.gameMode == 1 || Match.gameMode == 2) {
                    if (Match.frightenTimer > 10050) {
                        GameScreen.decodeBit(26);
                    }
                }
                // Limits are 95 calls for mode 8, 25 for mode 3 and 55 for the others. Key 19 ends
                // the wait early except in mode 8. Example: in mode 3 the turn step runs on the
                // first call with the timer above 10025, the 26th.
                final int limit = (Match.gameMode == 8) ? 10095 : ((Match.gameMode == 3) ? 10025 : 10055);
                if (Match.frightenTimer > limit || (BaseGameCanvas.isKeyPressed(19) && Match.gameMode != 8)) {
                    // The alternate step 9 is possible only in modes 5–7, when randomInRange(0,
                    // 10) exceeds 3. An odd cursor heading or attackTimerState 3 rules it out,
                    // leaving step 11.
                    boolean alternate = (GameScreen.randomInRange(0, 10) > 3 && (Match.gameMode == 5 || Match.gameMode == 6 || Match.gameMode == 7));
                    if (Match.cursorPiece.heading % 2 == 1 || Unit.attackTimerState == 3) {
                        alternate = false;
                    }
                    if (alternate) {
                        Match.applyTurnStep(9);
                        break;
                    }
                    Match.applyTurnStep(11);
                    break;
                }
                break;
            case 6:
                {
                    // follow a neighbouring piece in a random direction with the camera
                    int direction;
                    // Picks one of four even headings at random. The camera switches to the
                    // neighbour that findMoveTarget reports through Unit.foundIndex, but in mode 3
                    // only if that neighbour is within approxHypot 46080 of the cursor piece.
                    // Otherwise bestTarget stays as it was.
                    if ((direction = (new int[]{0, 4, 6, 2})[BaseGameCanvas.randomInt(0, 4)]) != -1 && Match.bestTarget.findMoveTarget(direction, 4)) {
                        Unit neighbour = Match.activeField.pieces[Unit.foundIndex];
                        if (Match.gameMode != 3) {
                            Match.bestTarget = neighbour;
                        }
                        else if (GameScreen.approxHypot(((Racer)Match.cursorPiece).x - ((Racer)neighbour).x, ((Racer)Match.cursorPiece).y - ((Racer)neighbour).y) < 46080) {
                            Match.bestTarget = neighbour;
                        }
                    }
                    Match.focusX = ((Racer)Match.bestTarget).x;
                    Match.focusY = ((Racer)Match.bestTarget).y;
                    GameScreen.setCameraTop(Match.focusX, Match.focusY, 0);
                    // The focus is re-read from GameScreen.ballStartX/Y after setCameraTop and
                    // then clamped to at least half the screen size. Example: a width of 240 keeps
                    // focusX at 120 or more.
                    Match.focusX = GameScreen.ballStartX;
                    Match.focusY = GameScreen.ballStartY;
                    Match.focusX = Math.max(Screen.width >> 1, Match.focusX);
                    Match.focusY = Math.max(Screen.height >> 1, Match.focusY);
                    GameScreen.panToAnchor(false, Match.focusX, Match.focusY, 9, -1);
                    GameScreen.setCameraCenter(Match.focusX, Match.focusY);
                    Match.scrollX = GameScreen.ballStartX << 8;
                    // Outside mode 3 this arms the charge that step 10 reads: attackTimerState 2
                    // with an empty activeCount.
                    if (Match.gameMode != 3) {
                        Unit.attackTimerState = 2;
                        Unit.activeCount = 0;
                    }
                    if ((Match.gameMode == 8 || Match.gameMode == 7) && Unit.blockingUnit != null) {
                        Unit.blockingUnit.updateCameraBounds();
                    }
                    return false;
                }
            case 10:
                // While the charge key is held, activeCount grows by Racer.ticks and is capped at
                // 12. Releasing the key, or reaching the cap, runs turn step 7. Example: 10 plus 3
                // ticks is capped to 12, and the next call sees 12 is not below 12 and steps on.
                // State 2 accepts key 17, or key 6 when the cursor piece is in slot 0.
                if (Unit.attackTimerState == 2) {
                    if (BaseGameCanvas.isKeyHeld(17) || (Match.cursorPiece != null && Match.cursorPiece.slot == 0 && BaseGameCanvas.isKeyHeld(6))) {
                        if (Unit.activeCount < 12) {
                            Unit.activeCount += Racer.ticks;
                            if (Unit.activeCount > 12) {
                                Unit.activeCount = 12;
                            }
                            return true;
                        }
                    }
                    Match.applyTurnStep(7);
                    return true;
                }
                // State 3 charges only on key 6. Any other attackTimerState returns without
                // stepping.
                if (Unit.attackTimerState == 3) {
                    if (BaseGameCanvas.isKeyHeld(6) && Unit.activeCount < 12) {
                        Unit.activeCount += Racer.ticks;
                        if (Unit.activeCount > 12) {
                            Unit.activeCount = 12;
                        }
                        return true;
                    }
                    Match.applyTurnStep(7);
                    return true;
                }
                return true;
            case 7:
                // Makes the same step 9 or step 11 choice as the end of step 5, but only once
                // GameScreen reports the action confirmed.
                if (GameScreen.actionConfirmed) {
                    boolean alternate = (GameScreen.randomInRange(0, 10) > 3 && (Match.gameMode == 5 || Match.gameMode == 6 || Match.gameMode == 7));
                    if (Match.cursorPiece.heading % 2 == 1 || Unit.attackTimerState == 3) {
                        alternate = false;
                    }
                    if (alternate) {
                        Match.applyTurnStep(9);
                    }
                    else {
                        Match.applyTurnStep(11);
                    }
                }
                return true;
            case 8:
                if (GameScreen.actionConfirmed) {
                    Match.applyTurnStep(9);
                }
                break;
            // Runs on every call of step 2, but its setup happens only on frame 1 of local play.
            // pendingRacer is parked at 384000 on both axes, and the two side actors are placed on
            // x by whether each field's side matches currentSide2.
            case 2:
                {
                    ((Racer)Racer.pendingRacer).x = 384000;
                    ((Racer)Racer.pendingRacer).y = 384000;
                    int animate = 0;
                    ((Racer)Racer.leftSide).x = ((Match.playerOne.side == Match.currentSide2) ? -12288 : 12288);
                    ((Racer)Racer.rightSide).x = ((Match.current.side == Match.currentSide2) ? -12288 : 12288);
                    ((Racer)Racer.leftSide).y = -91136;
                    if (!Match.isNetworked && Match.frightenTimer == 1) {
                        if (Match.gameMode == 1) {
                            GameScreen.setCameraTop(0, ((Racer)Racer.leftSide).y, 0);
                            GameScreen.panToAnchor(true, GameScreen.ballStartX, GameScreen.ballStartY, -1, -1);
                            GameScreen.setSmoothScroll(true);
                            // Mode 1 picks one of two animation pairs through randomInRange(0, 1).
                            if (GameScreen.randomInRange(0, 1) == 0) {
                                Racer.leftSide.setAnimation(17, false);
                                Racer.rightSide.setAnimation(6, false);
                            } else {
                                Racer.leftSide.setAnimation(14, false);
                                Racer.rightSide.setAnimation(9, false);
                            }
                            GameScreen.resetLineCount();
                        }
                        else {
                            // When it is playerOne's turn and there is no focus unit, and also
                            // when the attacker's foulKind is 0, the timer jumps to 50 so the step
                            // ends this call without animating.
                            if (Match.activeSide == Match.playerOne.side) {
                                if (Match.focusUnit == null) {
                                    Match.frightenTimer = 50;
                                }
                                else {
                                    Racer.leftSide.setAnimation(12, false);
                                    Racer.rightSide.setAnimation(6, false);
                                    animate = 1;
                                    GameScreen.resetLineCount();
                                }
                            }
                            else if (Match.attacker == null || Match.attacker.foulKind != 0) {
                                animate = 1;
                                // Left animation defaults to 10 or 11. foulKind 1 gives 15 and 11,
                                // foulKind 2 gives 17, and a current target with no attacker gives
                                // 14.
                                int leftAnim = 10 + GameScreen.randomInRange(0, 1);
                                int rightAnim = 10;
                                if (Match.attacker != null) {
                                    if (Match.attacker.foulKind == 1) {
                                        leftAnim = 15;
                                        rightAnim = 11;
                                    }
                                    else if (Match.attacker.foulKind == 2) {
                                        leftAnim = 17;
                                    }
                                }
                                else if (Match.currentTarget != null) {
                                    leftAnim = 14;
                                }
                                Racer.leftSide.setAnimation(leftAnim, true);
                                Racer.rightSide.setAnimation(rightAnim, true);
                                GameScreen.resetLineCount();
                            }
                            else {
                                Match.frightenTimer = 50;
                            }
                            if (animate != 0) {
                                GameScreen.setCameraTop(0, ((Racer)Racer.leftSide).y, 0);
                                GameScreen.panToAnchor(true, GameScreen.ballStartX, GameScreen.ballStartY, -1, -1);
                                GameScreen.setSmoothScroll(true);
                            }
                        }
                    }
                    Racer.focusTarget.stepPhysics();
                    if (!Match.isNetworked && GameScreen.isFlagSet(22) && GameScreen.activeMenu.choice == 3) {
                        Match.frightenTimer = 50;
                    }
                    // Frame 50 ends step 2. Mode 1 continues to step 5 with the timer at 10000,
                    // and other modes start mode change 4 with the timer at 0.
                    if (Match.frightenTimer == 50) {
                        if (Match.gameMode == 1) {
                            GameScreen.updateCameraView(true);
                            GameScreen.setSmoothScroll(true);
                            Match.frightenTimer = 10000;
                            Match.actionType = 5;
                            GameScreen.clearItems();
                            GameScreen.resetLineCount();
                        }
                        else {
                            Match.beginModeChange(4);
                            Match.frightenTimer = 0;
                        }
                    }
                    if (Match.isNetworked && Match.last == 6) {
                        GameScreen.updateCameraView(true);
                        GameScreen.setSmoothScroll(true);
                    }
                    return false;
                }
            case 11:
                // Step 11 clears the cursor piece's queue and then enqueues one move by mode. Its
                // last argument is 0, 1 or a scaled speed value, depending on the move type
                // chosen.
                activeField.clearQueue(Match.cursorPiece.slot);
                if (Match.gameMode == 1 || Match.gameMode == 2) {
                    Match.cursorPiece.frameOverride = 9;
                    // Modes 1 and 2 send the cursor piece toward the team piece at the slot
                    // findFreeSlot returns for slots below its own.
                    activeField.enqueueMove(Match.cursorPiece.slot, 2, ((Racer)Match.cursorPiece.team.pieces[findFreeSlot(Match.activeSide, Match.cursorPiece.slot - 1, 0, -1)]).x, ((Racer)Match.cursorPiece.team.pieces[findFreeSlot(Match.activeSide, Match.cursorPiece.slot - 1, 0, -1)]).y, 0);
                }
                else if (Match.gameMode == 8) {
                    activeField.enqueueMove(Match.cursorPiece.slot, 4, -1, -1, GameScreen.randomInRange(0, GameScreen.gutterLeft << 8));
                }
                else if (Match.gameMode == 5) {
                    // In mode 5 a failed findMoveTarget sends the move toward ±offsetX on the x
                    // axis, with the sign taken from spawnX. A success uses the goal that
                    // findMoveTarget left in Unit.goalX/Y.
                    if (!Match.cursorPiece.findMoveTarget(Match.cursorPiece.heading, 1)) {
                        activeField.enqueueMove(Match.cursorPiece.slot, 3, (Match.spawnX > 0) ? (GameScreen.offsetX << 8) : (-GameScreen.offsetX << 8), 0, 5120);
                        break;
                    }
                    activeField.enqueueMove(Match.cursorPiece.slot, 3, Unit.goalX, Unit.goalY, 5120);
                }
                else if (Match.gameMode == 4) {
                    // Mode 4 uses a roll from 1 to 10 and a runner from slot 9 or 10. A roll above
                    // 6, or a dead runner, switches to up to four random tries among slots 1–4.
                    // The last piece tried is used even if it is dead.
                    int roll = GameScreen.randomInRange(1, 10);
                    final Unit runner = Match.activeField.pieces[GameScreen.randomInRange(9, 10)];
                    if (roll > 6 || runner.dead != 0) {
                        int tries = 0;
                        Unit fallback;
                        do {
                            tries++;
                            fallback = Match.activeField.pieces[GameScreen.randomInRange(1, 4)];
                        } while (fallback.dead != 0 && tries < 4);
                        activeField.enqueueMove(Match.cursorPiece.slot, 2, ((Racer)fallback).x, ((Racer)fallback).y, 0);
                        break;
                    }
                    // The random target is built in whole units and shifted by 8 afterwards.
                    // Example: dx 50 plus an extra of 40 gives 90, negated when the field is not
                    // mirrored and shifted to -23040. A dx of exactly 0 gets the extra subtracted.
                    int dx = GameScreen.randomInRange(0, 120);
                    int dy = GameScreen.randomInRange(-120, 120);
                    if (GameScreen.randomInRange(0, 100) > 20) {
                        final int extra = GameScreen.randomInRange(30, 60);
                        dx += ((dx > 0) ? extra : (-extra));
                    }
                    dx = (Match.activeField.mirrored ? dx : (-dx));
                    dx <<= 8;
                    dy <<= 8;
                    activeField.enqueueMove(Match.cursorPiece.slot, 3, dx, dy, 5120);
                    // The piece nearest the target has its queue cleared and is sent to the same
                    // point as a type 1 move, so two moves are queued.
                    final Unit receiver = Match.activeField.pieces[Match.activeField.pickNearestTarget(dx, dy, true)];
                    activeField.clearQueue(receiver.slot);
                    activeField.enqueueMove(receiver.slot, 1, dx, dy, 1);
                }
                else if (Match.gameMode == 3) {
                    // Mode 3 tries the two neighbouring headings first, wrapped to 0–7 by & 0x7,
                    // and only then the straight heading. The move uses whatever goal Unit.goalX/Y
                    // holds, even if all three searches fail.
                    if (!Match.cursorPiece.findMoveTarget(Match.cursorPiece.heading - 1 & 0x7, 0) && !Match.cursorPiece.findMoveTarget(Match.cursorPiece.heading + 1 & 0x7, 0)) {
                        Match.cursorPiece.findMoveTarget(Match.cursorPiece.heading, 0);
                    }
                    activeField.enqueueMove(Match.cursorPiece.slot, 3, Unit.goalX, Unit.goalY, 0);
                }
                else if (Match.cursorPiece.updateCameraBounds() && GameScreen.randomInRange(0, 9) <= 5) {
                    activeField.enqueueMove(Match.cursorPiece.slot, 4, -1, -1, GameScreen.randomInRange(0, Unit.baseSpeed));
                }
                else if (!Match.cursorPiece.findMoveTarget(Match.cursorPiece.heading, 1)) {
                    if (Match.cursorPiece.findMoveTarget(Match.cursorPiece.heading, 0) || Match.cursorPiece.findMoveTarget(Match.cursorPiece.heading - 1 & 0x7, 0) || Match.cursorPiece.findMoveTarget(Match.cursorPiece.heading + 1 & 0x7, 0)) {
                        activeField.enqueueMove(Match.cursorPiece.slot, 2, Unit.goalX, Unit.goalY, 0);
                    }
                    else {
                        // pass to the nearest-numbered free team mate
                        for (int n = 10; n > 0; --n) {
                            final Unit mate = Match.cursorPiece.team.pieces[n];
                            if (mate.dead == 0 && Match.cursorPiece.slot != mate.slot) {
                                final int distance = GameScreen.approxHypot(((Racer)mate).x - ((Racer)Match.cursorPiece).x, ((Racer)mate).y - ((Racer)Match.cursorPiece).y);
                                if (distance >= 30720) {
                                    activeField.enqueueMove(Match.cursorPiece.slot, 3, ((Racer)mate).x, ((Racer)mate).y, 5120);
                                    break;
                                }
                                activeField.enqueueMove(Match.cursorPiece.slot, 2, ((Racer)mate).x, ((Racer)mate).y, 0);
                                break;
                            }
                        }
                    }
                }
                else {
                    activeField.enqueueMove(Match.cursorPiece.slot, 3, Unit.goalX, Unit.goalY, 5120);
                }
                break;
            case 3:
                // These modes skip the wait by forcing frame 50 at once. Other modes enter step 3
                // with the timer at 0 and reach 50 after 50 calls.
                if ((Match.gameMode == 8 && GameScreen.difficultyLevel == 5) || Match.gameMode == 4 || Match.gameMode == 3 || Match.gameMode == 5) {
                    Match.frightenTimer = 50;
                }
                if (Match.frightenTimer == 50) {
                    if (Match.gameMode <= 9 && GameScreen.cursorRow2 != -1) {
                        Match.actionType = 12;
                    }
                    else {
                        Match.actionType = 4;
                    }
                    Match.frightenTimer = 0;
                }
                break;
            case 4:
                // The reset branch runs unless the mode is 1, or is 4 with debugMode2 set.
                // finished or attract mode forces it in every mode. When skipped, the step saves
                // minIndex, switches GameScreen to state 21 and returns true.
                if (Match.gameMode != 1 && (Match.gameMode != 4 || !GameScreen.debugMode2) || Match.finished || GameScreen.attractMode) {
                    Match.finished = false;
                    GameScreen.debugMode2 = false;
                    GameScreen.minIndex = 0;
                    GameScreen.maxIndex = 0;
                    GameScreen.gameOver = false;
                    Racer.wrapped = false;
                    // The attacker is settled only in local play, or when last is 6. More than one
                    // strike marks it dead and starts its side's entry for that slot. Its foulKind
                    // and the attacker reference are then cleared.
                    if (((Match.isNetworked && Match.last == 6) || !Match.isNetworked) && Match.attacker != null) {
                        if (Match.attacker.strikes > 1) {
                            Match.attacker.dead = 1;
                            GameScreen.startEntry(Match.attacker.team.side, false, Match.attacker.slot);
                        }
                        Match.attacker.foulKind = 0;
                        Match.attacker = null;
                    }
                    if ((Match.gameMode <= 9 || Match.gameMode == 20) && GameScreen.cursorRow2 != -1) {
                        ((Racer)Racer.pendingRacer).x = 384000;
                        ((Racer)Racer.pendingRacer).y = 384000;
                        
                        // move slots are stored as pairs, terminated by -1
                        int slot = 0;
                        // Each pass reads two entries and swaps those tiles. A row such as {3, 5,
                        // 7, 2, -1} swaps 3 with 5, then 7 with 2. Pairs must be complete before
                        // the -1 or the array end, because the second entry is read without a
                        // bounds check.
                        while (slot < GameScreen.moveSlots[GameScreen.cursorRow2].length && GameScreen.moveSlots[GameScreen.cursorRow2][slot] != -1) {
                            GameScreen.swapTiles(GameScreen.cursorRow2, GameScreen.moveSlots[GameScreen.cursorRow2][slot++], GameScreen.moveSlots[GameScreen.cursorRow2][slot++]);
                        }
                        
                        // The row is captured before resetLayout runs, and row 0 is replayed the
                        // same way only when a redraw is pending and a different row was just
                        // handled.
                        int row = GameScreen.cursorRow2;
                        GameScreen.resetLayout(GameScreen.cursorRow2);
                        if (GameScreen.needsRedraw2 && row != 0) {
                            slot = 0;
                            while (slot < GameScreen.moveSlots[0].length && GameScreen.moveSlots[0][slot] != -1) {
                                GameScreen.swapTiles(0, GameScreen.moveSlots[0][slot++], GameScreen.moveSlots[0][slot++]);
                            }
                            GameScreen.resetLayout(0);
                        }
                    }
                    if (Match.gameMode == 3 || Match.gameMode == 4 || Match.gameMode == 5) {
                        Match.updateDisplayPositions(40);
                    }
                    else if (Match.gameMode == 8) {
                        Match.updateDisplayPositions(0);
                    }
                    Racer.setPlayerPosition(Match.spawnX, Match.countA);
                    // Modes 1 and 2 place the cursor piece 1280 from the spawn point and a helper
                    // from the next free slot below it at x = 0, both turned according to
                    // currentSide2. When the active field is mirrored, three opposing pieces are
                    // also taken from successively lower free slots and set to fixed positions,
                    // each keeping its facing as heading.
                    if (Match.gameMode == 1 || Match.gameMode == 2) {
                        Match.prepareFormation();
                        Match.activePiece = findFreeSlot(Match.activeSide, 10, -1, -1);
                        ((Racer)(Match.cursorPiece = activeField.pieces[Match.activePiece])).x = Match.spawnX;
                        ((Racer)Match.cursorPiece).y = Match.countA + ((Match.activeSide == Match.currentSide2) ? 1280 : -1280);
                        Match.cursorPiece.heading = ((Match.activeSide == Match.currentSide2) ? 0 : 4);
                        int helper = findFreeSlot(Match.activeSide, Match.activePiece - 1, -1, -1);
                        ((Racer)activeField.pieces[helper]).x = 0;
                        ((Racer)activeField.pieces[helper]).y = ((Match.activeSide == Match.currentSide2) ? -8960 : 8960);
                        activeField.pieces[helper].heading = ((Match.activeSide == Match.currentSide2) ? 4 : 0);
                        if (Match.activeField.mirrored) {
                            helper = findFreeSlot(1 - Match.activeSide, 10, -1, -1);
                            ((Racer)Match.sides[1 - Match.activeSide].pieces[helper]).x = (Match.activeField.mirrored ? 15872 : -15872);
                            ((Racer)Match.sides[1 - Match.activeSide].pieces[helper]).y = (Match.activeField.mirrored ? -20992 : 20992);
                            Match.sides[1 - Match.activeSide].pieces[helper].heading = Match.sides[1 - Match.activeSide].pieces[helper].facing;
                            helper = findFreeSlot(1 - Match.activeSide, helper - 1, -1, -1);
                            ((Racer)Match.sides[1 - Match.activeSide].pieces[helper]).x = (Match.activeField.mirrored ? 25600 : -25600);
                            ((Racer)Match.sides[1 - Match.activeSide].pieces[helper]).y = (Match.activeField.mirrored ? -9984 : 9984);
                            Match.sides[1 - Match.activeSide].pieces[helper].heading = Match.sides[1 - Match.activeSide].pieces[helper].facing;
                            helper = findFreeSlot(1 - Match.activeSide, helper - 1, -1, -1);
                            ((Racer)Match.sides[1 - Match.activeSide].pieces[helper]).x = (Match.activeField.mirrored ? 28160 : -28160);
                            ((Racer)Match.sides[1 - Match.activeSide].pieces[helper]).y = 0;
                            Match.sides[1 - Match.activeSide].pieces[helper].heading = Match.sides[1 - Match.activeSide].pieces[helper].facing;
                        }
                    }
                    else if (Match.gameMode == 3) {
                        GameScreen.clearItems();
                        // Mode 3 converts the spawn point to cells and asks for the closest piece.
                        // A result of 0 is treated as no choice and replaced by findFreeSlot over
                        // slots 1–10.
                        int cellCol = Match.activeField.toCell(Match.spawnX);
                        int cellRow = Match.activeField.toCell(Match.countA);
                        if ((Match.activePiece = Match.activeField.pickClosest(cellCol, cellRow, true)) == 0) {
                            Match.activePiece = findFreeSlot(Match.activeField.side, 1, 10, -1);
                        }
                        ((Racer)(Match.cursorPiece = Match.activeField.pieces[Match.activePiece])).x = Match.spawnX;
                        ((Racer)Match.cursorPiece).y = Match.countA;
                        Match.cursorPiece.heading = ((Match.countA < 0) ? 4 : 0);
                        ((Racer)Racer.playerObject).z = 20480;
                        Racer.playerObject.velX = 0;
                        Racer.playerObject.velY = 0;
                        ((Racer)Racer.playerObject).velZ = 0;
                        Racer.stopped = true;
                        Match.cursorPiece.charging = false;
                        Match.cursorPiece.updateAnimationFrame();
                        Unit otherTarget = Match.activeField.opponent.target;
                        ((Racer)otherTarget).x = Match.activeSide == Match.currentSide2 ? 135168 : -135168;
                        ((Racer)otherTarget).y = 0;
                        otherTarget.resetState(true);
                        otherTarget.heading = ((Match.activeSide == Match.currentSide2) ? 6 : 2);
                        Unit ownTarget = Match.activeField.target;
                        ((Racer)ownTarget).x = Match.activeSide == Match.currentSide2 ? -135168 : 135168;
                        ((Racer)ownTarget).y = 0;
                        ownTarget.resetState(true);
                        ownTarget.heading = ((Match.activeSide == Match.currentSide2) ? 2 : 6);
                    }
                    else if (Match.gameMode == 4) {
                        // Mode 4 clears charging on all 22 visited pieces, then uses slot 0 as the
                        // cursor, placed 5120 behind the spawn point.
                        for (int team = 0; team < 2; team++) {
                            for (int slot = 0; slot < 11; slot++) {
                                Match.sides[team].pieces[slot].charging = false;
                            }
                        }
                        Match.activePiece = 0;
                        ((Racer)(Match.cursorPiece = activeField.pieces[Match.activePiece])).x = Match.spawnX + ((Match.activeSide == Match.currentSide2) ? -5120 : 5120);
                        ((Racer)Match.cursorPiece).y = Match.countA;
                        Match.cursorPiece.heading = ((Match.activeSide == Match.currentSide2) ? 2 : 6);
                    }
                    else if (Match.gameMode == 5) {
                        Match.clearSlots();
                        // The spawn offset depends on the sign of countA: -5120 on the negative
                        // half and 3840 otherwise.
                        if (Match.activeSide == Match.playerOne.side && Match.playerOne.preferredIndex != -1 && activeField.pieces[Match.playerOne.preferredIndex].dead == 0) {
                            Match.activePiece = Match.playerOne.preferredIndex;
                        }
                        else {
                            Match.activePiece = Match.chooseTaker(10, 0, -1, 1, null);
                        }
                        ((Racer)(Match.cursorPiece = activeField.pieces[Match.activePiece])).x = Match.spawnX;
                        ((Racer)Match.cursorPiece).y = Match.countA + ((Match.countA < 0) ? -5120 : 3840);
                        Match.cursorPiece.heading = ((Match.countA < 0) ? 4 : 0);
                        Unit otherTarget = Match.activeField.opponent.target;
                        ((Racer)otherTarget).x = Match.activeSide == Match.currentSide2 ? 135168 : -135168;
                        ((Racer)otherTarget).y = 0;
                        otherTarget.resetState(true);
                        otherTarget.heading = ((Match.activeSide == Match.currentSide2) ? 6 : 2);
                    }
                    else if (Match.gameMode == 6 || Match.gameMode == 7) {
                        Match.clearSlots();
                        Unit otherTarget = Match.activeField.opponent.target;
                        ((Racer)otherTarget).x = Match.activeSide == Match.currentSide2 ? 135168 : -135168;
                        ((Racer)otherTarget).y = 0;
                        otherTarget.resetState(true);
                        otherTarget.heading = ((Match.activeSide == Match.currentSide2) ? 6 : 2);
                        Unit ownTarget = Match.activeField.target;
                        ((Racer)ownTarget).x = Match.activeSide == Match.currentSide2 ? -135168 : 135168;
                        ((Racer)ownTarget).y = 0;
                        ownTarget.resetState(true);
                        ownTarget.heading = ((Match.activeSide == Match.currentSide2) ? 2 : 6);
                        if (Match.gameMode == 7) {
                            Racer.stopped = false;
                        }
                        // Aims at x = ±(spanLeftWidth − 8), on the end chosen by whether the other
                        // side equals currentSide2, and shifts by 8 to match world coordinates.
                        // backDir is the opposite of the quantized heading. Example: direction 2
                        // gives backDir 6.
                        final int aimX = (1 - Match.activeSide == Match.currentSide2) ? (-GameScreen.spanLeftWidth + 8) : (GameScreen.spanLeftWidth - 8);
                        final int direction = Unit.quantizeAngle((aimX << 8) - Match.spawnX, 0 - Match.countA);
                        int backDir = direction + 4 & 0x7;
                        if (Match.gameMode == 6) {
                            // Mode 6 takes a free slot from 6 down. Mode 7 on one half tries slots
                            // 4 down to 1, then 6 down, and otherwise uses the home index or
                            // chooseTaker, falling back to a slot from 8 down.
                            Match.activePiece = findFreeSlot(Match.activeSide, 6, 0, -1);
                        }
                        else if (Match.gameMode == 7 && ((Match.activeSide == Match.currentSide2 && Match.spawnX < 0) || (Match.activeSide != Match.currentSide2 && Match.spawnX > 0))) {
                            if ((Match.activePiece = findFreeSlot(Match.activeSide, 4, 1, -1)) == -1) {
                                Match.activePiece = findFreeSlot(Match.activeSide, 6, 0, -1);
                            }
                        }
                        else {
                            Match.activePiece = -1;
                            if (Match.activeSide == Match.playerOne.side && Match.playerOne.homeIndex != -1 && activeField.pieces[Match.playerOne.homeIndex].dead == 0) {
                                Match.activePiece = Match.playerOne.homeIndex;
                            }
                            else if ((Match.activePiece = Match.chooseTaker(10, 0, -1, 1, null)) == -1) {
                                Match.activePiece = findFreeSlot(Match.activeSide, 8, 0, -1);
                            }
                        }
                        Match.cursorPiece = activeField.pieces[Match.activePiece];
                        // setDirectionIndex leaves its offset in Unit.boostShift and
                        // Unit.cameraDx. The step back is 5120 when |countA| exceeds 76800 and
                        // 10240 otherwise, and it is doubled for backDir 5.
                        if (Math.abs(Match.countA) > 76800) {
                            Unit.setDirectionIndex(5120, backDir);
                        }
                        else {
                            Unit.setDirectionIndex(10240, backDir);
                        }
                        if (backDir == 5) {
                            Unit.boostShift <<= 1;
                            Unit.cameraDx <<= 1;
                        }
                        ((Racer)Match.cursorPiece).x = Match.spawnX + Unit.boostShift;
                        ((Racer)Match.cursorPiece).y = Match.countA + Unit.cameraDx;
                        Match.cursorPiece.heading = direction;
                        int distance;
                        // A wall is built only on the matching half, within areaRadius + 300 of
                        // the aim point, using distance >> 8. Example with areaRadius 100,
                        // distance 220 and direction 2: 220 is not above 250 or 230, nor 180 or
                        // less, so bestScore2 is 4.
                        if (((Match.activeSide == Match.currentSide2 && Match.spawnX > 0) || (Match.activeSide != Match.currentSide2 && Match.spawnX < 0)) && (distance = GameScreen.approxHypot((aimX << 8) - Match.spawnX, 0 - Match.countA)) >> 8 <= GameScreen.areaRadius + 300) {
                            // number of defenders in the wall depends on distance and angle
                            if (distance >> 8 > GameScreen.areaRadius + 150) {
                                Match.bestScore2 = 3;
                            }
                            else if (direction == 2 || direction == 6) {
                                if (distance >> 8 > GameScreen.areaRadius + 130) {
                                    Match.bestScore2 = 3;
                                }
                                else if (distance >> 8 <= GameScreen.areaRadius + 80) {
                                    Match.bestScore2 = 5;
                                }
                                else {
                                    Match.bestScore2 = 4;
                                }
                            }
                            else if (direction == 0 || direction == 4) {
                                Match.bestScore2 = 2;
                            }
                            else if (distance >> 8 > GameScreen.areaRadius + 180) {
                                Match.bestScore2 = 2;
                            }
                            else if (distance >> 8 > GameScreen.areaRadius + 130) {
                                Match.bestScore2 = 3;
                            }
                            else {
                                Match.bestScore2 = 4;
                            }
                            final int side = 1 - Match.activeSide;
                            Match.spawnEffect(92, aimX << 8, 0, Match.spawnX, Match.countA);
                            int wallSlot = findFreeSlot(side, 10, 0, -1);
                            final int firstSlot = wallSlot;
                            // Gap from the spawn side, indexed by backDir. The first wall piece
                            // sits at the anchor shifted by that gap, with each axis signed by the
                            // turn side and the anchor's y sign.
                            final int[] spacing = { 4, 4, 0, 1, 2, 4, 5, 0 };
                            final int gap = spacing[backDir];
                            int dx = (Match.activeSide == Match.currentSide2) ? (gap << 8) : (-gap << 8);
                            int dy = (Match.anchorY2 > 0) ? (-gap << 8) : (gap << 8);
                            ((Racer)Match.sides[side].pieces[wallSlot]).x = Match.anchorX2 + dx;
                            ((Racer)Match.sides[side].pieces[wallSlot]).y = Match.anchorY2 + dy;
                            Match.sides[side].pieces[wallSlot].charging = true;
                            Match.sides[side].pieces[wallSlot].updateAnimationFrame();
                            // Each remaining wall piece is placed relative to the first one, not
                            // to the previous piece, on alternating sides. Example with backDir 6:
                            // n 0 uses direction 4 and n 1 uses direction 0, both at 1536. n 2 and
                            // n 3 use 3072.
                            for (int sideStep = 2, n = 0; n < Match.bestScore2 - 1; ++n) {
                                sideStep = -sideStep;
                                wallSlot = findFreeSlot(side, wallSlot - 1, 0, -1);
                                Unit.setDirectionIndex(1536 * ((n >> 1) + 1), backDir + sideStep + 8 & 0x7);
                                ((Racer)Match.sides[side].pieces[wallSlot]).x = ((Racer)Match.sides[side].pieces[firstSlot]).x + Unit.boostShift;
                                ((Racer)Match.sides[side].pieces[wallSlot]).y = ((Racer)Match.sides[side].pieces[firstSlot]).y + Unit.cameraDx;
                                Match.sides[side].pieces[wallSlot].charging = true;
                                Match.sides[side].pieces[wallSlot].updateAnimationFrame();
                            }
                        }
                        else {
                            Match.bestScore2 = 0;
                        }
                        GameScreen.updateCameraView(true);
                        GameScreen.setSmoothScroll(true);
                    }
                    else if (Match.gameMode == 8) {
                        GameScreen.decodeBit(26);
                        if (GameScreen.difficultyLevel == 5) {
                            // At difficulty 5 both fields' pieces line up at x = ±2560 with y =
                            // (−50 + 10n) << 8, from −12800 at n 0 to 12800 at n 10. Slot 0 stays
                            // put unless it belongs to the active field.
                            for (int n = 0; n < 11; n++) {
                                if (n != 0 || Match.playerOne == Match.activeField) {
                                    ((Racer)Match.playerOne.pieces[n]).x = -2560;
                                    ((Racer)Match.playerOne.pieces[n]).y = -50 + n * 10 << 8;
                                    Match.playerOne.pieces[n].heading = 2;
                                    Match.playerOne.pieces[n].resetState(true);
                                }
                                if (n != 0 || Match.current == Match.activeField) {
                                    ((Racer)Match.current.pieces[n]).x = 2560;
                                    ((Racer)Match.current.pieces[n]).y = -50 + n * 10 << 8;
                                    Match.current.pieces[n].heading = 2;
                                    Match.current.pieces[n].resetState(true);
                                }
                            }
                            Match.activePiece = Match.pickShooter(Match.activeSide);
                        }
                        else {
                            // Otherwise each live piece in slots 1–10 is clamped on x to its
                            // side's limit and turned toward the far end.
                            for (int team = 0; team < 2; ++team) {
                                for (int slot = 1; slot < 11; ++slot) {
                                    final Unit unit = Match.sides[team].pieces[slot];
                                    if (unit.dead == 0) {
                                        if (Match.activeSide == Match.currentSide2) {
                                            ((Racer)unit).x = GameScreen.clamp(((Racer)unit).x, -135168, (GameScreen.spanRightWidth << 8) - 15360);
                                            unit.heading = Unit.quantizeAngle(135168, 0);
                                        }
                                        else {
                                            ((Racer)unit).x = GameScreen.clamp(((Racer)unit).x, 15360 - (GameScreen.spanRightWidth << 8), 135168);
                                            unit.heading = Unit.quantizeAngle(-135168, 0);
                                        }
                                        unit.resetState(true);
                                    }
                                }
                            }
                            // Uses playerOne's cellX slot when it is valid and alive on
                            // playerOne's turn. Otherwise it takes a free slot from 10 down.
                            if (Match.activeSide == Match.playerOne.side && Match.playerOne.cellX != -1 && activeField.pieces[Match.playerOne.cellX].dead == 0) {
                                Match.activePiece = Match.playerOne.cellX;
                            }
                            else {
                                Match.activePiece = findFreeSlot(Match.activeSide, 10, 0, -1);
                            }
                        }
                        Match.cursorPiece = activeField.pieces[Match.activePiece];
                        Match.playerOne.clearQueue(0);
                        Match.current.clearQueue(0);
                        ((Racer)Match.cursorPiece).x = Match.spawnX + ((Match.activeSide == Match.currentSide2) ? -5120 : 5120);
                        ((Racer)Match.cursorPiece).y = Match.countA;
                        Match.cursorPiece.heading = ((Match.activeSide == Match.currentSide2) ? 2 : 6);
                    }
                    // Common ending for every mode. It poses the cursor and clears slots, restores
                    // facing headings in modes 1 and 2, resets selection and unfreezes the racer.
                    Match.cursorPiece.updatePose();
                    Match.clearSlots();
                    if (Match.gameMode == 1 || Match.gameMode == 2) {
                        for (int slot = 0; slot < 11; ++slot) {
                            Match.playerOne.pieces[slot].heading = Match.playerOne.pieces[slot].facing;
                            Match.current.pieces[slot].heading = Match.current.pieces[slot].facing;
                        }
                    }
                    Match.resetSelection();
                    Racer.frozen = false;
                    if (!Match.isNetworked) {
                        if (Match.gameMode == 8) {
                            Racer.stopped = false;
                        }
                        if (Match.gameMode == 8 && Match.cursorPiece.team.mirrored) {
                            GameScreen.panToAnchor(true, GameScreen.colorSat, GameScreen.colorBright, 0, -1);
                        }
                        else if (Match.gameMode != 2 && Match.gameMode != 1) {
                            GameScreen.updateCameraView(true);
                        }
                        else {
                            GameScreen.startTracking(true, Racer.playerObject);
                        }
                        GameScreen.setSmoothScroll(true);
                        // Local play continues in step 5 with the timer at 10000, so step 5's
                        // limits count calls from here. In mode 1, a ready pending pair on either
                        // field's turn goes to step 2 at 0 instead.
                        Match.frightenTimer = 10000;
                        if (GameScreen.pendingPairReady && Match.gameMode == 1 && (Match.activeSide == Match.playerOne.side || Match.activeSide == Match.current.side)) {
                            Match.frightenTimer = 0;
                            Match.actionType = 2;
                        }
                        else {
                            Match.actionType = 5;
                            if (Match.gameMode == 7 || Match.gameMode == 6) {
                                Match.cursorPiece.frameOverride = 9;
                                Match.cursorPiece.team.updateSelectedState();
                            }
                        }
                        GameScreen.resetLineCount();
                    }
                    return true;
                }
                GameScreen.savedIndex = GameScreen.minIndex;
                GameScreen.pendingRedraw = true;
                GameScreen.hasBestTimes = false;
                GameScreen.forceRestart = true;
                GameScreen.setGameState(21);
                GameScreen.clearItems();
                return true;
            case 12:
                // Step 12 does its setup once, on frame 1 of local play. It places three actors,
                // freezes focusTarget and follows pendingRacer with the camera.
                if (!Match.isNetworked && Match.frightenTimer == 1) {
                    ((Racer)Racer.leftSide).x = ((GameScreen.cursorRow2 == Match.currentSide2) ? -8960 : 8960);
                    ((Racer)Racer.leftSide).y = -91136;
                    ((Racer)Racer.pendingRacer).x = 0;
                    ((Racer)Racer.pendingRacer).y = -91136;
                    ((Racer)Racer.focusTarget).x = ((Racer)Racer.leftSide).x / 2;
                    ((Racer)Racer.focusTarget).y = -91136;
                    Racer.focusTarget.velX = (Racer.focusTarget.velY = 0);
                    GameScreen.startTracking(true, Racer.pendingRacer);
                    GameScreen.setSmoothScroll(true);
                    Racer.leftSide.setAnimation(8, false);
                    Racer.pendingRacer.setAnimation(10, false);
                    Racer.focusTarget.setAnimationDirected(296, true, false);
                    Racer.focusTarget.flipped = false;
                    // The unit at moveSlots[cursorRow2][0] on that side is released if it is the
                    // blocking unit, reset and dequeued. It is then put at one of two fixed spots,
                    // chosen by a 0–9 roll below 5, with the matching frameOverride.
                    Unit unit = Match.sides[GameScreen.cursorRow2].pieces[GameScreen.moveSlots[GameScreen.cursorRow2][0]];
                    if (unit == Unit.blockingUnit) {
                        unit.deactivate();
                    }
                    unit.resetState(true);
                    unit.team.dequeueMove(unit.slot);
                    if (GameScreen.randomInRange(0, 9) < 5) {
                        ((Racer)unit).x = 2560;
                        ((Racer)unit).y = -75776;
                        unit.frameOverride = 29;
                        unit.armed = false;
                    }
                    else {
                        ((Racer)unit).x = -2560;
                        ((Racer)unit).y = -62976;
                        unit.frameOverride = 30;
                        unit.armed = false;
                    }
                    // Every piece on both sides with more than one strike is marked dead at this
                    // point.
                    for (int team = 0; team < 2; ++team) {
                        for (int slot = 0; slot < 11; ++slot) {
                            if (Match.sides[team].pieces[slot].strikes > 1) {
                                Match.sides[team].pieces[slot].dead = 1;
                            }
                        }
                    }
                    Match.sides[GameScreen.cursorRow2].actionDone[GameScreen.moveSlots[GameScreen.cursorRow2][0]] = true;
                    GameScreen.resetLineCount();
                }
                // Frame 75 ends the step with mode change 4. Networked play with last equal to 6
                // instead re-centres the camera on the spawn point on every call.
                if (Match.frightenTimer == 75) {
                    Match.beginModeChange(4);
                    Match.frightenTimer = 0;
                }
                if (Match.isNetworked && Match.last == 6) {
                    GameScreen.setCameraTop(Match.spawnX, Match.countA, 0);
                    GameScreen.panToAnchor(true, GameScreen.ballStartX, GameScreen.ballStartY, 1, -1);
                    GameScreen.setSmoothScroll(true);
                }
                Racer.focusTarget.stepPhysics();
                break;
            case 9:
                Match.applyTurnStep(10);
                break;
            default:
                return true;
            }
            break;
        case 9:
            switch(Match.actionType) {
            case 0:
                // Mode 9 pans home only while the player object is at rest and there is no target.
                if (Racer.playerObject.velX == 0 && Racer.playerObject.velY == 0 && !Match.hasTarget) {
                    GameScreen.panToAnchor(false, GameScreen.homeX, GameScreen.homeY + Screen.height, 3, -1);
                }
                // From frame 5, the blocking unit is released first, or the held unit if there is
                // no blocking unit, and the player is re-seated.
                if (Match.frightenTimer >= 5 && (Unit.blockingUnit != null || Unit.heldUnit != null)) {
                    if (Unit.blockingUnit != null) {
                        Unit.blockingUnit.deactivate();
                    }
                    else if (Unit.heldUnit != null) {
                        Unit.heldUnit.deactivate();
                    }
                    Racer.setPlayerPosition(((Racer)Racer.playerObject).x, ((Racer)Racer.playerObject).y);
                }
                // && binds tighter than ||, so the screen advances after 240 calls or in attract
                // mode. Menu choice 3 under flag 22 advances it only from frame 30.
                if (Match.frightenTimer >= 240 || GameScreen.attractMode || GameScreen.isFlagSet(22) && GameScreen.activeMenu.choice == 3 && Match.frightenTimer >= 30) {
                    GameScreen.advanceScreen();
                }
                return false;
            default:
                return false;
            }
        default:
            break;
        }
        return false;
    }
    
}
