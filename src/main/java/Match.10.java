/**
 * Holds each side's pieces and the shared static match state, and moves that state between
 * numbered modes. enterState records the new mode, side and position in static fields, clamps the
 * position for modes 6 and 7, and runs setup for particular modes, such as resetting pieces in
 * mode 1 or choosing a piece in mode 9. resetAll puts every piece of both sides at a starting
 * position computed by computePieceLevel and then zeroes their motion through resetPieces. The
 * helpers read static state (sides, activeField, activeSideIndex, playerOne, current), so their
 * results depend on what enterState last stored.
 */
public final class Match
{
    public static Match[] sides;
    public static Match playerOne;
    public static Match current;
    public boolean mirrored;
    public static int activeSide;
    public static int countB;
    /**
     * Every per-piece loop here stays within indices 0 to 10.
     */
    public Unit[] pieces = new Unit[18];
    public int lastUnit;
    public int index;
    public Unit mainUnit;
    public int side;
    public int rootEnemyIndex;
    static public int lives;

    private static final int[] neighborOffsets = {-1,-1,0,1,1,1,0,-1,-1,-1};

    private static  byte[] byteTable = new byte[21];
	private  byte[] deltaTable2 = new byte[44];

    public static int cursorX;
    public static int cursorY;
    public int mode4 = 1;
    public boolean[] actionDone = new boolean[11];
    private boolean hasMoved;
	private int[] freezeTimers = new int[11];
	private static int[][] dirTableA = new int[8][4];
	private static int[][] dirTableB = new int[8][4];
	private boolean dangerAhead[] = new boolean[8];
    private static int maxLevel;
    static Unit bestTarget;
	protected int[] actionQueue = new int[176];
	public static int[][] adjacency;

    public static int gameMode = -1;
    public static int activeSideIndex;
	public static Match activeField;
	public static int posX;
	public static int countA;
	public static int actionType;
    public static int frightenTimer;
    public static int focusX;
	public static int focusY;
	public static boolean frightened2;
	public static int frightened;
    /**
     * pickFreeSlot reads this modulo 22, and enterState reads its parity, to vary which piece mode
     * 9 picks.
     */
    public static int eventTime;
    public static boolean eventState = false;
	private static Unit lastPiece = null;
	public static boolean isNetworked = false;
    private static int maxLevel2;
	public static boolean saved;
    private static int frightenTime = 0;
	private int frameOverride = 0;
	public static Unit currentTarget = null;
	public static Unit focusUnit = null;

	/**
	 * Counts the living pieces among the first 11, then returns the index of the living piece at a
	 * position derived from eventTime. free is the modulus, so the side needs at least one living
	 * piece.
	 */
	private static int pickFreeSlot(int the_side) {
        int free = 0;

		for (int j = 0; j < 11; ++j) {
            if (sides[the_side].pieces[j].dead == 0) ++free;
		}

        if (eventTime > 21)
            maxLevel2 = eventTime % 22;
        else
            maxLevel2 = eventTime;

		// Example: free 5 and eventTime 6 give maxLevel2 6 and (5-1-3+5)%5 = 1, so the second
		// living piece is returned.
		int target = (free - 1 - (maxLevel2 >> 1) + free) % free;

		int pickedItem = 0;
		int i;

		for (i = 0; i < 11; ++i) {
            if (sides[the_side].pieces[i].dead == 0) {
                if (target == pickedItem)
                    return i;
				++pickedItem;
			}
		}
		return i;
	}

    public static void enterState(int mode, int side, int x, int y)
    {
        // Cleared first, so it is true only when the mode 9 branch below ran during this call.
        eventState = false;

        if (mode == 9 && GameScreen.shouldShowPrompt() && GameScreen.isGameOver())
        {
			if (GameScreen.difficultyLevel == 5)
			{
                // On difficulty 5, an even eventTime picks a living piece of side 0 and an odd one
                // picks the main unit; other difficulties use piece 6.
                if (eventTime % 2 == 0)
                {
                    lastPiece = playerOne.pieces[pickFreeSlot(0)];
                }
				else
				{
                    lastPiece = playerOne.mainUnit;
                }
			}
			else
			{
                lastPiece = playerOne.pieces[6];
			}

            eventState = true;
        }

        // Only mode 16 passes this test.
        if (mode != 9 && mode != 15 && mode != 17 && mode == 16)
        {
			((Racer)Racer.pendingRacer).x = 384000;
			((Racer)Racer.pendingRacer).y = 384000;
        }

		if (mode == 5) {
			GameScreen.countEvent(side, 2);
		} else if (mode == 7 || mode == 6) {
            GameScreen.countEvent(side, 3);
        }

		// gameMode must be stored before resetPieces runs below, because resetPieces keeps piece
		// 0's state when gameMode is 1.
		gameMode = mode;
        activeSideIndex = side;
        activeField = sides[side];
        posX = x;
        countA = y;

        if (mode == 1)
        {
            if (GameScreen.cupMode != 0)
				GameScreen.initParticles();

			resetPieces();

			saved = false;
			Unit.bottomInstance = null;
			bestTarget = null;
		}

		if (mode == 7 || mode == 6)
        {
            // Bounds are in 1/256 units: x within ±133888, y within ±84736.
            posX = GameScreen.clamp(x, -523 * 256, 523 * 256);
			countA = GameScreen.clamp(y, -331 * 256, 331 * 256);

			// + binds tighter than <<, so each limit is (±528 ∓ PI_8) times 256. The raw x, not
			// the clamped posX, is tested, and a position past the side's own limit (left when
			// mirrored, right otherwise) is set to that limit.
			if ((activeField.mirrored && x < -528 + GameScreen.PI_8 << 8) ||
            (!activeField.mirrored && x > 528 - GameScreen.PI_8 << 8))
            {
				posX = activeField.mirrored ? -528 + GameScreen.PI_8 << 8 : 528 - GameScreen.PI_8 << 8;
			}
		}

        actionType = 0;

        if (mode == 2)
			actionType = 4;

        frightenTimer = 0;

        if((mode == 8 || mode == 7) && Unit.blockingUnit != null)
			Unit.blockingUnit.updateCameraBounds();

        if (Unit.blockingUnit != null && (mode == 7 || mode == 6))
			GameScreen.startTracking(false, Unit.blockingUnit);

        playerOne.hasMoved = false;
        current.hasMoved = false;

		focusX = 0;
		focusY = 0;
        frightened2 = (gameMode == 8);
        frightened = 0;

		if (mode == 4 || mode == 5 || mode == 6 || mode == 7 || mode == 3)
        {
            Unit.secondInstance = null;
        }

		if (mode == 9 && (GameScreen.difficultyLevel == 2 || GameScreen.difficultyLevel == 4))
        {
            GameScreen.stopMusic();
            GameScreen.decodeBit(24);
        }

		if (mode == 20)
        {
            actionType = 12;
            isNetworked = false;
            frightenTimer = 0;
        }

		if (gameMode <= 9 && GameScreen.shouldShowPrompt() && gameMode == 9)
        {
            return;
        }
    }

    /**
     * Works on playerOne and current rather than sides, and each cast needs every one of the first
     * 11 pieces to be a Racer.
     */
    private static void resetPieces()
    {
		for (int i = 0; i < 11; ++i)
		{
			if (i != 0 || gameMode != 1)
			{
				playerOne.pieces[i].resetState(true);
				current.pieces[i].resetState(true);
			}

			playerOne.pieces[i].velX = 0;
            playerOne.pieces[i].velY = 0;
			((Racer)playerOne.pieces[i]).velZ = 0;

			current.pieces[i].velX = 0;
			current.pieces[i].velY = 0;
			((Racer)current.pieces[i]).velZ = 0;
		}
    }

    /**
     * Scales rawLevel+16 by 4/5 for the active side or 2/3 for the other side, then subtracts 16.
     * Example: rawLevel -6 gives 40/5-16 = -8 on the active side and 20/3-16 = -10 on the other.
     */
    private static int computePieceLevel(Unit unit) {
		int pp;

		if (activeSideIndex == unit.owner.side)
			pp = ((unit.rawLevel + 16 << 2) / 5 - 16);
		else {
			pp = ((unit.rawLevel + 16 << 1) / 3 - 16);
        }

		if (unit.lockDelay != 0 && pp < frightenTime)
            pp = frightenTime;

		// Caps the level at -4 for levelIndex -2..2 and at -1 elsewhere. For example, rawLevel 10
		// on the active side gives 104/5-16 = 4, which becomes -4 at levelIndex 0 or -1 at
		// levelIndex 5.
		if (pp > -4 && unit.levelIndex > -3 && unit.levelIndex < 3)
            pp = -4;
		else if (pp > -1)
            pp = -1;

		return unit.owner.scaleLevel(pp);
	}

    public static void resetAll()
    {
        for (int i = 0; i < 2; ++i)
        {
            for (int j = 0; j < 11; ++j)
            {
                Unit u = sides[i].pieces[j];

				if(u.charging)
                    u.charging = false;

				sides[i].actionDone[j] = false;

	            // Both are set to -1 for every piece at the start.
	            u.dwellTicks = -1;
	            u.actionId = -1;
				u.active2 = false;

				((Racer)u).x = computePieceLevel(u);
				((Racer)u).y = sides[i].scaleLevel(u.levelIndex);
				((Racer)u).z = 0;

				// Side 0 starts with heading 2, the other side with heading 6.
				u.heading = (i != 0) ? 6 : 2;
			}
		}

        // Runs after the positions are set; with gameMode 1, piece 0 keeps its state but still has
        // its velocity zeroed.
        resetPieces();

		playerOne.resetQueues();
		current.resetQueues();

		if (Unit.blockingUnit != null)
			Unit.blockingUnit.deactivate();

		Unit.bottomInstance = null;

		Unit.clearSlots();
		bestTarget = null;
        Racer.stopped = false;
	}

    /**
     * Steps from `from` by dir and returns the first living index, stopping before `to`, or -1 if
     * none lives. Example: 10, 0, -1 checks 10 down to 1.
     */
    private static int findFreeSlot(int side, int from, int to, int dir)
    {
        while (from != to)
        {
            if (sides[side].pieces[from].dead == 0 )
                return from;

            from += dir;
        }

        return -1;
    }

    // Picks the free piece of the active side with the highest item value
    private static int chooseSlot(int from, int to, int dir, int the_side_info, int[] slots)
    {
        Match field = activeField;
        int slot = -1;
        byte maxVal = -1;

        for (int i = 10; i != 0; i--)
        {
            if (field == null || field.pieces[i].dead == 0)
            {
                // Each side spans 660 bytes and each piece 22, so side 1 piece 3 reads
                // itemData[727].
                int idx = field.side * 660 + i * 22;
                byte v = GameScreen.itemData[idx + 1];

                // The comparison is strict and the loop counts down, so a tie keeps the higher
                // index; -1 is returned if no piece 1..10 lives.
                if (maxVal == -1 || v > maxVal)
                {
                    maxVal = v;
                    slot = i;
                }
            }
        }
        return slot;
	}
}
