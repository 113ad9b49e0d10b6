/**
 * Holds the state of one of two opposing sides and works out where its pieces should move. setUp
 * builds both sides with 18 units each and links each to the other through opponent. bindSide may
 * then call loadTeam, which fills group sizes, cell bounds, per-piece delta bytes and stats from
 * GameScreen tables. Positions are fixed point with 8 fractional bits and cells 32 units wide, and
 * the mirror helpers flip signs and directions when mirrored is false. planPieceMove turns the
 * home point, delta ranges and role rules into a target cell for placeNear, while setMoveMode and
 * the locate methods derive anchor points from the Racer path and opponent positions, returning
 * some results through static fields.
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
	 * Slot 0 is the side's target unit; loadTeam fills slots 1 to 10, and most loops here only
	 * cover slots 0 to 10.
	 */
	public Unit[] pieces = new Unit[18];
	public int lastUnit;
	public int altUnit;
	public int backupUnit;
	public int targetX2;
	public Unit target;
	public int side;
	public int direction = -1;
	public int anchorX3;
	public int anchorY3;
	public int anchorX4;
	public int anchorY4;
	/**
	 * Stays -1 until setMoveMode runs, then holds how many path entries ahead the chosen anchor
	 * lies, plus one.
	 */
	private int waitTimer = -1;
	public int offset;
	// Move mode last chosen by setMoveMode
	public int index;
	public boolean exposed;
	public static int activeSideIndex;
	public int level;
	public int groupA;
	public int groupB;
	public int groupC;
	public int mode4 = 1;
	public int auxCount;
	public int phase = 1;
	public int startIndex = 0;
	public int mode = 0;
	public int turnStep = 1;
	public boolean isDone;
	/**
	 * Output of clampOffset; callers read these straight after the call, so a second call
	 * overwrites the first result.
	 */
	private static int resultX;
	private static int resultY;
	/**
	 * Scratch column for fillBlock, one byte per row of the 21-row grid.
	 */
	private static boolean[] blocked = new boolean[9];
	private static int excludedActor = -1;
	public boolean[] actionDone = new boolean[11];
	private boolean hasMoved;
	private static int maxStreak = 10;
	private static boolean anyAssigned;
	private static boolean chainActive;
	public static int pendingA;
	public static int pendingB;
	private int idleTicks = 0;
	public static int homeIndex = -1;
	private static int lastIndex;
	private static int lastKey = 0;
	private static int mode3 = 0;
	private int[] freezeTimers = new int[11];
	private boolean[] blocked2 = new boolean[11];
	private static int[][] movePlans = new int[8][4];
	private int[] sensorValues = new int[20];
	private static int budget = 0;
	private boolean chaseZone;
	private boolean nearPlayer;
	private boolean leftEdge;
	private boolean rightEdge;
	private boolean centerLane;
	private int releaseMode;
	private boolean canSeeTarget;
	public int lastTurn;
	private int lastMove;
	private static int[][] costTable = new int[8][3];
	private static int[][] dirTableA = new int[8][4];
	private static int[][] attackTable = new int[8][4];
	private static int[][] dirTableB = new int[8][4];
	private static int[][] turnCandidates = new int[8][3];
	private boolean[] dangerAhead = new boolean[8];
	private boolean[] dangerNear = new boolean[8];
	private boolean[] dangerFar = new boolean[8];
	private int priority;
	private static boolean firstPass = true;
	private static boolean pathFound = false;
	private static boolean alreadyBlocked = false;
	private static int pursuitSlot;
	private static int frameCount;
	private static int pursuitY;
	private static int bestDistance;
	private static int boostShift;
	private int[] slotDirections = new int[8];
	private int candidateY;
	private int bestScore;
	private int reverseScore;
	private int lastSlot;
	public static int[][] angleTable;
	private int slowTicks;
	private int attackDelay;
	private static int mode2 = 0;
	private static int corridorType;
	private int sideStepCount = 5;
	private boolean attacking;
	private int bestX;
	private boolean needsRefresh;
	static Unit bestTarget;
	protected int[] actionQueue = new int[176];
	private int[] actionTimers = new int[11];
	private static boolean sideChanged;
	private static int anchorX;
	private static int anchorY;
	private static int cameraTimer;
	private static int lastTargetY;
	private static boolean forceRefresh;
	private static int idleFrames;
	private static int currentSide = 2;
	private static int cameraDx = 2;
	public static int[][] deltaTable;
	private int attackRange;
	public boolean canReverse;
	private boolean splitDone;
	public static int[][] adjacency;
	public int tileRow;
	private int exitTicks;
	private static int attempts;
	protected int stance = 2;
	protected int stance2 = 2;
	private int frontRange = 5;
	private int backRange = 5;
	public static int[][] distances = new int[2][GameScreen.entryCount];
	private static int safeDistance = 25600;
	public static int targetIndex = -1;
	public static int gameMode = -1;
	public static int previousState = -1;
	private static boolean paused;
	public static int activeSide;
	public static Match activeField;
	public static int activePiece;
	protected static Unit cursorPiece;
	public static int countR;
	public static int countA;
	public static int actionType;
	private static int defaultMode = ((Match) null).actionType;
	private static int defaultLevel = ((Match) null).actionType;
	public static int frightenTimer;
	public static int focusX;
	public static int focusY;
	public static int clickX;
	public static boolean frightened;
	public static int timerE;
	public static int clickY;
	public static boolean[] turnResults = new boolean[10];
	public static int[] lastMoves = new int[2];
	public static boolean flagged;
	public static long nextTickTime;
	public static boolean hasTarget = false;
	private static Unit lastPiece = null;
	public static boolean isNetworked = false;
	public static int lastAttack = 0;
	private static int maxLevel;
	public static int bestScore2;
	public static boolean finished;
	private static int minCol = 0;
	private static int maxCol = 0;
	private static int minLevel = 0;
	private static int baseline = 0;
	private int frameOverride = 0;
	private int offsetX;
	private int offsetY;
	private int aimIndex;
	public static Unit attacker = null;
	public static Unit currentTarget = null;
	public static Unit focusUnit = null;
	public int cooldown;
	public int distance;
	public int enragedState = 0;
	public int waitTicks;
	private int homeX;
	private int homeY;
	private static int spawnX;
	private static int spawnY;
	public static int screenX;
	public static int screenY;
	/**
	 * 33 columns (x from -16 to 16) times 21 rows (y from -10 to 10); cell (x, y) sits at (x + 16)
	 * * 21 + (y + 10).
	 */
	private byte[] cellMap = new byte[693];
	private static byte[] byteTable = new byte[21];
	/**
	 * Four bytes per piece for slots 0 to 10, copied from the team record by loadTeam and read by
	 * planPieceMove at index i * 4 + 2 and + 3.
	 */
	private byte[] deltaTable2 = new byte[44];
	/**
	 * For a direction d from 0 to 7, entry d + 2 is the x step and entry d is the y step;
	 * direction 0 gives (0, -1) and direction 2 gives (1, 0).
	 */
	private static final int[] neighborOffsets = {-1, -1, 0, 1, 1, 1, 0, -1, -1, -1};

	//SETUP METHODS
	final void setMoveMode(int mode) {
		// Distance of the last path entry already consumed, or of entry 0 when none has been, used
		// to detect where the path starts falling.
		int prevDist;
		if (Racer.pathCount > 0) {
			prevDist = Racer.pathZ[Racer.pathCount - 1];
		} else {
			prevDist = Racer.pathZ[0];
		}
		this.waitTicks = 0;
		int limit;
		// Each mode sets the fall limit, the offset and whether the anchor may be pulled back
		// later; any mode other than 0 to 4 uses the last branch.
		if (mode == 0) {
			limit = 20480;
			this.offset = 6;
		} else if (mode == 4) {
			limit = 17920;
			this.offset = 6;
		} else if (mode == 1) {
			limit = 8704;
			this.offset = 3;
		} else if (mode == 2) {
			limit = 10240;
			this.offset = 3;
			this.waitTicks = 2;
		} else {
			limit = 5120;
			this.offset = 5;
			this.waitTicks = 1;
		}

		this.waitTimer = Racer.pathCount;

		// Walks forward while the entry lies inside the x and y bounds. Each rising or level entry
		// becomes the candidate. The first falling entry stops the walk: it is taken if its
		// distance is positive and within the limit, otherwise the last candidate stays.
		for (int idx = Racer.pathCount; idx < 200 && Math.abs(
				Racer.pathX[idx]) <= 135168 && Math.abs(Racer.pathY[idx]) <= 86016; idx++) {
			if (Racer.pathZ[idx] - prevDist < 0) {
				if (Racer.pathZ[idx] <= 0) {
					break;
				}

				if (Racer.pathZ[idx] <= limit) {
					this.waitTimer = idx;
					break;
				}
			} else {
				this.waitTimer = idx;
			}

			prevDist = Racer.pathZ[idx];
		}

		this.anchorX3 = Racer.pathX[this.waitTimer];
		this.anchorY3 = Racer.pathY[this.waitTimer];
		// Turns the absolute index into a count ahead: with pathCount 10 and entry 14 chosen,
		// waitTimer becomes 5.
		this.waitTimer -= Racer.pathCount - 1;
		// Keeps an unshifted copy of the anchor before the pull-back below.
		this.anchorX4 = this.anchorX3;
		this.anchorY4 = this.anchorY3;
		// Only the active side with a player present, in a mode that set waitTicks, gets a
		// pull-back. Mode 2 moves the anchor 25 units and mode 3 moves it 17 units back along the
		// mirrored direction from the player.
		if (Unit.players[this.side] != null && this.side == activeSideIndex && this.waitTicks != 0) {
			int dirIndex;
			if ((dirIndex = mirrorDir(
					Unit.quantizeAngle(this.anchorX4 - ((Racer) Unit.players[this.side]).posX,
							this.anchorY4 - ((Racer) Unit.players[this.side]).posY))) > 0
					&& dirIndex < 4) {
				if (mode == 2) {
					Unit.setDirectionIndex(6400, dirIndex);
					this.anchorX3 = this.anchorX3 - Unit.offsetX;
					this.anchorY3 = this.anchorY3 - Unit.offsetY;
				} else if (mode == 3) {
					Unit.setDirectionIndex(4352, dirIndex);
					this.anchorX3 = this.anchorX3 - Unit.offsetX;
					this.anchorY3 = this.anchorY3 - Unit.offsetY;
				}
			} else {
				// A direction outside 1 to 3 drops the request to mode 1, so index records the
				// downgraded mode.
				mode = 1;
				this.waitTicks = 0;
			}
		}

		this.index = mode;
	}

	public static void setUp() {
		// Both sides must be stored in sides and given units before either bindSide call, because
		// bindSide reads sides[1 - side] and all 18 pieces.
		sides = new Match[2];
		playerOne = new Match();
		current = new Match();
		sides[0] = playerOne;
		sides[1] = current;

		for (int i = 0; i < playerOne.pieces.length; ++i) {
			Unit unit;
			playerOne.pieces[i] = unit = new Unit();
		}

		for (int i = 0; i < current.pieces.length; ++i) {
			Unit unit;
			current.pieces[i] = unit = new Unit();
		}

		playerOne.bindSide(0);
		current.bindSide(1);
	}

	/**
	 * Links this side to the other one and tags every piece with its owner, opponent and slot. A
	 * team is loaded only when GameScreen.activeKeyMap is the same array object as
	 * GameScreen.keyCodes: side 0 gets chosenIndex and side 1 gets enemyTeam.
	 */
	private void bindSide(int side) {
		this.side = side;
		opponent = Match.sides[1 - side]; // enemy
		target = pieces[0];
		target.dwellTicks = 14;
		target.arenaHalf = Unit.screenHeight;

		for (int i = 0; i < 18; i++) {
			pieces[i].game = this;
			pieces[i].partner = this.opponent;
			pieces[i].slot = i;
		}

		if (GameScreen.activeKeyMap == GameScreen.keyCodes) {
			loadTeam(side == 0 ? GameScreen.chosenIndex : GameScreen.enemyTeam);
		}
	}

	/**
	 * Loads the layout, labels and stats of the given team into this side's pieces.
	 */
	public final void loadTeam(int team) {
		level = team;
		int groupSizeA;
		// Each team record is 67 bytes. Bytes 1 and 2 are digit characters minus '0', giving the
		// first two group sizes; the third group takes what is left of 10. For example '4' and '3'
		// give groups of 4, 3 and 3, and cutB becomes 7.
		int cutB = (groupSizeA = GameScreen.lookupBlob[team * 67 + 1] - 48) + GameScreen.lookupBlob[team * 67 + 2] - 48;
		groupA = groupSizeA;
		groupB = cutB - groupSizeA;
		groupC = 10 - cutB;
		int slotBase = team * 67 + 5;

		target.colX = -16;
		target.colY = 0;
		target.lockDelay = 0;
		target.attackTimer = -1;
		// A zone is marked used when any piece in it has a kind whose remainder mod 5 is 2;
		// setColumnBounds then switches that whole zone to the tighter row spacing.
		boolean[] zonesUsed = new boolean[5];

		for (int idx = 1; idx < 11; idx++) {
			byte kind;

			if ((kind = GameScreen.gradeBytes[10 * level + idx - 1]) % 5 == 2) {
				zonesUsed[kind / 5] = true;
			}
		}

		for (int idx = 1; idx < 11; idx++) {
			int offset4 = (idx - 1) * 6;
			Unit unit = pieces[idx];
			byte kind = GameScreen.gradeBytes[10 * level + idx - 1];
			setColumnBounds(unit, kind, zonesUsed);
			// attackTimer keeps the raw kind byte; loadStats and collectZones read it back.
			unit.attackTimer = kind;
			System.arraycopy(GameScreen.lookupBlob, slotBase + offset4 + 2, deltaTable2, idx << 2, 4);
			unit.labelX = unit.colX + 2;
			// Pieces 1 to groupA get lockDelay 1, the next groupB get 2 and the rest get 3. role
			// is the index within the group spread over the group size.
			if (idx <= groupSizeA) {
				unit.labelY = (unit.colX + 16) / 2 - 16;
				unit.lockDelay = 1;
				unit.labelX += 2;
				unit.role = Unit.spreadPosition(idx - 1, groupSizeA);
				unit.labelY += 2;
			} else if (idx <= cutB) {
				unit.labelY = (unit.colX + 16 << 1) / 3 - 16;
				unit.lockDelay = 2;
				unit.role = Unit.spreadPosition(idx - groupSizeA - 1, cutB - groupSizeA);
				unit.labelX += 2;
				unit.labelY -= 2;
			} else {
				unit.labelY = (unit.colX + 16) * 3 / 4 - 16;
				unit.lockDelay = 3;
				unit.role = Unit.spreadPosition(idx - cutB - 1, 10 - cutB);
				unit.labelX -= 4;
				unit.labelY -= 4;
			}
		}

		attackRange = GameScreen.lookupBlob[team * 67 + 66];
		// Interleaves record bytes 1 to 4 with '-' into a 7-character label such as "a-b-c-d".
		byte[] nameChars = new byte[7];

		for (int idx = 0; idx < nameChars.length; idx++) {
			if ((idx & 1) == 1) {
				nameChars[idx] = '-';
			} else {
				nameChars[idx] = GameScreen.lookupBlob[67 * this.level + 1 + idx / 2];
			}
		}

		GameScreen.teamLabels[side] = new String(nameChars);
		Match self = this;

		// Reads nine animData entries per level. Any exception during the reads, including in
		// loadStats, ends loading quietly and leaves the remaining fields at their earlier values.
		try {
			Match self2 = self;
			int idx = 0 + self2.level * 9;
			self2.stance2 = GameScreen.animData[idx++];
			self2.stance = self2.stance2;
			self2.phase = GameScreen.animData[idx++];
			self2.startIndex = GameScreen.animData[idx++];
			self2.mode = GameScreen.animData[idx++];
			self2.mode4 = GameScreen.animData[idx++];
			self2.auxCount = GameScreen.animData[idx++];
			self2.tileRow = GameScreen.animData[idx++];
			self2.turnStep = GameScreen.animData[idx++];
			self2.isDone = GameScreen.animData[idx] == 0;
			self.loadStats();
		} catch (Exception ex) {
			return;
		}
	}

	/**
	 * Maps each piece's kind to one of nine stat groups. Slot 0 has attackTimer -1 and uses group
	 * 0, and kinds not listed (such as 5 or 9) fall into group 1. Each group holds twelve animData
	 * entries starting at index 216, so group 3 reads entries 252 to 263.
	 */
	private void loadStats() {
		for (int idx = 0; idx < 11; idx++) {
			Unit unit;
			int kindIdx;
			if ((unit = pieces[idx]).attackTimer == -1) {
				kindIdx = 0;
			} else if (unit.attackTimer == 1 || unit.attackTimer == 2 || unit.attackTimer == 3) {
				kindIdx = 1;
			} else if (unit.attackTimer == 0 || unit.attackTimer == 4) {
				kindIdx = 2;
			} else if (unit.attackTimer == 6 || unit.attackTimer == 7 || unit.attackTimer == 8) {
				kindIdx = 3;
			} else if (unit.attackTimer == 11 || unit.attackTimer == 12 || unit.attackTimer == 13) {
				kindIdx = 4;
			} else if (unit.attackTimer == 10 || unit.attackTimer == 14) {
				kindIdx = 5;
			} else if (unit.attackTimer == 15 || unit.attackTimer == 19) {
				kindIdx = 6;
			} else if (unit.attackTimer == 16 || unit.attackTimer == 17 || unit.attackTimer == 18) {
				kindIdx = 7;
			} else if (unit.attackTimer == 21 || unit.attackTimer == 22 || unit.attackTimer == 23
					|| unit.attackTimer == 20 || unit.attackTimer == 24) {
				kindIdx = 8;
			} else {
				kindIdx = 1;
			}

			int statBase = kindIdx * 12;
			unit.speedLevel = GameScreen.animData[statBase + 216];
			unit.lockLevel = GameScreen.animData[statBase + 217];
			unit.spawnLevel = GameScreen.animData[statBase + 218];
			unit.ambushed = GameScreen.animData[statBase + 219];
			unit.flashLevel = GameScreen.animData[statBase + 220];
			unit.bonusLevel = GameScreen.animData[statBase + 221];
			unit.clearLevel = GameScreen.animData[statBase + 222];
			unit.nextLevel = GameScreen.animData[statBase + 223];
			unit.scoreTier = GameScreen.animData[statBase + 224];
			unit.linesCleared = GameScreen.animData[statBase + 225];
			unit.weightTier = GameScreen.animData[statBase + 226];
			unit.focusMode = GameScreen.animData[statBase + 227];
		}
	}

	//TURN SETUP
	public static void setColumnBounds(Unit unit, int kind, boolean[] zones) {
		// Zone kind / 5 sets the column, giving -10, -4, 2, 8 or 14. A used zone spaces rows 4
		// apart (-8 to 8); otherwise rows step by 5. For example, kind 13 in an unused zone gives
		// column 2 and row 3, while kind 7 gives column -4 and row 0.
		unit.colX = -10 + kind / 5 * 6;
		if (zones[kind / 5]) {
			unit.colY = -8 + (kind % 5 << 2);
		} else if (kind % 5 > 2) {
			unit.colY = -7 + (kind - 1) % 5 * 5;
		} else {
			unit.colY = -8 + kind % 5 * 5;
		}
	}

	/** Like setColumnBounds, but writes into the given array and also packs the rows when kind % 5 == 2. */
	public static void setColumnBoundsInto(int[] bounds, int kind, boolean[] zones) {
		bounds[0] = -10 + kind / 5 * 6;
		if (zones[kind / 5] || kind % 5 == 2) {
			bounds[1] = -8 + (kind % 5 << 2);
		} else if (kind % 5 > 2) {
			bounds[1] = -7 + (kind - 1) % 5 * 5;
		} else {
			bounds[1] = -8 + kind % 5 * 5;
		}
	}

	/**
	 * Rebuilds the zone flags from kinds already stored in attackTimer, matching the scan loadTeam
	 * does over gradeBytes.
	 */
	public static boolean[] collectZones(Match m) {
		boolean[] zonesUsed = new boolean[5];
		for (int idx = 1; idx < 11; idx++) {
			int kind;
			if ((kind = m.pieces[idx].attackTimer) % 5 == 2) {
				zonesUsed[kind / 5] = true;
			}
		}
		return zonesUsed;
	}

	public final int mirrorSign(int v) {
		return mirrored ? v : -v;
	}

	public final int mirrorDir(int d) {
		// Directions run 0 to 7, so unmirrored sides get the opposite direction: 1 becomes 5 and 6
		// becomes 2.
		return mirrored ? d : (d + 4) & 7;
	}

	public final int toCell(int a) {
		// Drops the 8 fractional bits and rounds to the nearest 32-unit cell: 8192 mirrored gives
		// (32 + 16) / 32 = 1.
		return (((mirrored ? a : -a) >> 8) + 16) / 32;
	}

	private int toFixedX(int x) {
		// Inverse of toCell: cell 1 becomes 8192 (32 << 8), negated when not mirrored.
		return mirrored ? x << 5 << 8 : -(x << 5 << 8);
	}

	/**
	 * Same as toFixedX but offset by GameScreen.randomInRange(-16, 16) units before scaling, about
	 * half a cell either way.
	 */
	private int toFixedJitter(int col) {
		// Pseudorandom value within range
		return mirrored ? (col << 5) + GameScreen.randomInRange(-16, 16) << 8
				: -((col << 5) + GameScreen.randomInRange(-16, 16) << 8);
	}

	private void updateCellPositions() {
		for (int idx = 0; idx < 11; ++idx) {
			Unit unit;
			// Only live pieces (dead == 0) in slots 0 to 10 get fresh cells; the others keep their
			// last values.
			if ((unit = pieces[idx]).dead == 0) {
				unit.cooldownX = (((mirrored ? ((Racer) unit).posX : -((Racer) unit).posX)
						>> 8) + 16) / 32;
				unit.cooldownY = (((mirrored ? ((Racer) unit).posY : -((Racer) unit).posY)
						>> 8) + 16) / 32;
			}
		}
	}

	/**
	 * Writes value into a square of side 2 * half + 1 around the centre cell, clipped to the grid.
	 * For centre (16, 0) with half 2, columns 14 to 16 are kept, pos starts at 30 * 21 + 8 = 638
	 * and three 5-byte copies land at 638, 659 and 680.
	 */
	private void fillBlock(int centerX, int centerY, int half, int value) {
		int minDx;
		int minDy = minDx = -half;
		int maxDx = half;
		int maxDy = half;
		int lowX = -16 - centerX;
		int highX = 16 - centerX;
		int lowY = -10 - centerY;
		int highY = 10 - centerY;

		if (minDx < lowX) {
			minDx = lowX;
		} else if (minDx > highX) {
			minDx = highX;
		}

		if (half < lowX) {
			maxDx = lowX;
		} else if (maxDx > highX) {
			maxDx = highX;
		}

		if (minDy < lowY) {
			minDy = lowY;
		} else if (minDy > highY) {
			minDy = highY;
		}

		if (half < lowY) {
			maxDy = lowY;
		} else if (maxDy > highY) {
			maxDy = highY;
		}

		int pos = (centerX + minDx + 16) * 21 + (centerY + minDy + 10);
		int rowLength = maxDy - minDy + 1;

		// byteTable is filled once with the clipped column, then the same bytes are copied into
		// each column at a stride of 21.
		for (int dx = minDx; dx <= maxDx; ++dx) {
			if (dx == minDx) {
				for (int dy = minDy; dy <= maxDy; ++dy) {
					byteTable[dy - minDy] = (byte) value;
				}
			}

			System.arraycopy(byteTable, 0, cellMap, pos, rowLength);
			pos += 21;
		}
	}

	//CALCULATIONS OF AI MOVE
	private void planPieceMove(int i) {
		// targetRot and targetCol are the piece's current cell. stepX and newY become the
		// candidate cell that is passed to placeNear at the end.
		int stepX = (this.pieces[i]).targetRot;
		int stepY = (this.pieces[i]).targetCol;
		int base = i << 2;
		// Direction from the piece towards the home point
		int dirCode = Unit.quantizeAngle(this.homeX - stepX, this.homeY - stepY);
		int newY;
		if (this.direction == 1 && isOnBoard(this.homeX, this.homeY) && withinReach(i, this.homeX,
				this.homeY)) {
			newY = stepY;
		} else if (this.direction == -1) {
			int dist = GameScreen.approxHypot(stepX - this.homeX, stepY - this.homeY);
			int rangeA;
			// deltaTable gives per-level, per-slot step ranges: the x range depends on whether
			// dirCode is above 3, and the y range on whether dirCode lies in 2 to 6.
			if (dirCode > 3) {
				rangeA = deltaTable[this.level][base];
			} else {
				rangeA = deltaTable[this.level][base + 1];
			}
			int rangeB;
			if (dirCode >= 2 && dirCode <= 6) {
				rangeB = deltaTable[this.level][base + 3];
			} else {
				rangeB = deltaTable[this.level][base + 2];
			}
			int searchNearest = 0;
			if (!this.overlapsRegion(i, this.homeX, this.homeY)) {
				// Outside the region, a far home point (12 or more) shortens the x range by 2, and
				// 6 to 11 shortens it by 1. A point 4 or closer, or any overlap, switches to a
				// nearest-cell search. Distance 5 keeps the full step.
				if (dist >= 12) {
					rangeA -= 2;
				} else if (dist >= 6) {
					rangeA--;
				} else if (dist <= 4) {
					searchNearest = 1;
				}
			} else {
				searchNearest = 1;
			}

			int stepsA;
			int stepsB;

			// Negative ranges become one step; a range of 0 stays 0, which means no candidates in
			// the search and no movement in the full step.
			if (rangeA < 0) {
				stepsA = 1;
			} else {
				stepsA = rangeA;
			}

			if (rangeB < 0) {
				stepsB = 1;
			} else {
				stepsB = rangeB;
			}

			if (searchNearest != 0) {
				// Pick the reachable cell closest to the home point
				int dxStep = neighborOffsets[dirCode + 2];
				int dyStep = neighborOffsets[dirCode];
				int bestX = stepX;
				int bestY = stepY;
				int bestDist = dist;

				// Tries every combination of 0 to stepsA - 1 x steps and 0 to stepsB - 1 y steps,
				// and keeps one only if it is strictly closer than the current cell.
				for (int ia = 0; ia < stepsA; ia++) {
					for (int ib = 0; ib < stepsB; ib++) {
						int cx = stepX + dxStep * ia;
						int cy = stepY + dyStep * ib;
						int cand;

						if ((cand = GameScreen.approxHypot(cx - this.homeX, cy - this.homeY)) < bestDist) {
							bestDist = cand;
							bestX = cx;
							bestY = cy;
						}
					}
				}

				stepX = bestX;
				newY = bestY;
			} else {
				// Full step along the direction
				stepX += neighborOffsets[dirCode + 2] * stepsA;
				newY = stepY + neighborOffsets[dirCode] * stepsB;
			}

			// Additional deflection with respect to specified role
			if (this.homeX <= baseline && (this.pieces[i]).lockDelay == 2 && (((this.pieces[i]).role == 2) || ((this.pieces[i]).role == 5) || ((this.pieces[i]).role == 3))) {
				stepX -= 3;
			}
			if (this.homeX <= baseline + 10 && this.homeY > -5 && this.homeY < 5 && ((this.pieces[i]).lockDelay == 1 || (this.pieces[i]).lockDelay == 2)) {
				// Halve the row near the centre line
				newY >>= 1;
				if ((this.pieces[i]).role == 1 && this.homeY < -5) {
					newY <<= 1;
				} else if ((this.pieces[i]).role == 4 && this.homeY > 5) {
					newY <<= 1;
				}
			}
		} else {
			// Only the row follows the direction
			byte weight;
			if (dirCode >= 2 && dirCode <= 6) {
				weight = deltaTable2[base + 3];
			} else {
				weight = deltaTable2[base + 2];
			}
			if ((this.pieces[i]).role != 1 && (this.pieces[i]).role != 4) {
				newY = stepY + neighborOffsets[dirCode] * weight;
			} else {
				newY = stepY + neighborOffsets[dirCode];
			}
		}
		// For any direction other than -1, x is capped at 8 when home is below -4, and at 12 when
		// home is below 4.
		if (this.direction != -1) {
			// Limit how far forward the piece may go
			if (this.homeX < -4 && stepX > 8) {
				stepX = 8;
			} else if (this.homeX < 4 && stepX > 12) {
				stepX = 12;
			}
		}
		if (gameMode == 0 && this.direction == 1 && (this.pieces[i]).lockDelay != 1 && stepX >= this.homeX - 4 && stepY < -5) {
			newY = stepY;
		}
		// Uses the field bestX, not the search-local one declared above.
		if (gameMode == 0 && this.direction == 1 && (this.pieces[i]).lockDelay == 3 && stepX >= this.bestX) {
			stepX = this.bestX;
		}
		if (newY == this.homeY && this.direction == 1) {
			final int frameCount = BaseGameCanvas.frameCount;
			// The masked value is 0, 2, 8 or 10, so the row shifts by -1, 1, 7 or 9. It changes
			// every 128 frames; for example frame 256 gives +1.
			newY += (frameCount >> 7 & 0xA) - 1;
		}
		// Keeps this side's piece one cell short of the cell of the opponent piece chosen by
		// findFreeSlot. That piece's fixedX goes through the opponent's mirror and then through
		// this side's mirror.
		if ((Racer.retired || gameMode == 4)
				&& this.direction == -1 && stepX >= toCell(this.opponent.toFixedX(this.
				opponent.pieces[findFreeSlot(1 - this.side,
				2, 10, 1)].fixedX))) {
			stepX = toCell(this.opponent.toFixedX(this.opponent.pieces[
					findFreeSlot(1 - this.side,
							2, 10, 1)].fixedX)) - 1;
		}
		// In game mode 0 only the first placement mode is tried.
		if (!this.placeNear(i, stepX, newY, true) && gameMode != 0) {
			// Fall back to the second placement mode
			this.placeNear(i, stepX, newY, false);
		}
	}

	// FUNCTIONS RELATED WITH POSITION MAPPING
	public final void locatePiece(int index, int dist) {
		// The bottom instance is placed relative to the player object's anchor, pushed along the
		// direction from the bottom instance by dist cells (at least one): dist 3 gives 3 << 5 <<
		// 8 = 24576.
		if (this.opponent.pieces[index] == Unit.bottomInstance) {
			screenX = ((Racer) Racer.playerObject).anchorX;
			screenY = ((Racer) Racer.playerObject).anchorY;
			Unit.setDirectionIndex((dist == 0 ? 32 : dist << 5) << 8, Unit.quantizeAngle(
					screenX - ((Racer) Unit.bottomInstance).posX, screenY - ((Racer) Unit.bottomInstance).posY));
			screenX += Unit.offsetX;
			screenY += Unit.offsetY;
		} else {
			screenX = ((Racer) this.opponent.pieces[index]).posX;
			screenY = ((Racer) this.opponent.pieces[index]).posY;
			// With dist 0 the point is 5 units (1280) along the piece's heading. Otherwise it is
			// pulled up to dist cells toward the far edge point at x = ±(baseWidth - 8), y = 0, on
			// the side chosen by mirrored.
			if (dist == 0) { // If we have invoked with distance 0
				Unit.setDirectionIndex(1280, this.opponent.pieces[index].heading);
				screenX += Unit.offsetX;
				screenY += Unit.offsetY;
			} else {
				clampOffset(dist << 5, this.mirrored ? -GameScreen.baseWidth + 8 << 8 : GameScreen.baseWidth - 8 << 8, 0, screenX, screenY);
				screenX = resultX;
				screenY = resultY;
			}
		}

	}

	/**
	 * Same as the non-zero branch of locatePiece, but dist is in plain units rather than cells.
	 */
	private void locatePieceAt(int index, int dist) {
		screenX = ((Racer) this.opponent.pieces[index]).posX;
		screenY = ((Racer) this.opponent.pieces[index]).posY;
		clampOffset(dist, this.mirrored ? -GameScreen.baseWidth + 8 << 8 : GameScreen.baseWidth - 8 << 8, 0, screenX, screenY);
		screenX = resultX;
		screenY = resultY;
	}

	/**
	 * px and py only set the direction: the result is the opponent piece's position moved 50 units
	 * (12800) along the direction from (px, py) toward home.
	 */
	private void placeFromPiece(int px, int py, int index) {
		screenX = ((Racer) this.opponent.pieces[index]).posX;
		screenY = ((Racer) this.opponent.pieces[index]).posY;
		Unit.setDirectionIndex(12800, Unit.quantizeAngle(this.homeX - px, this.homeY - py));
		screenX += Unit.offsetX;
		screenY += Unit.offsetY;
	}

	// Moves the target point toward (fromX, fromY) by dist, unless it is already that close
	private static void clampOffset(int dist, int fromX, int fromY, int targetX, int targetY) {
		// Distances are compared in plain units (>> 8). For example, with from at the origin,
		// target at x = 100 << 8 and dist 30, an approx of 100 gives resultX = (100 - 30) << 8.
		int approx;
		if ((approx = GameScreen.approxHypot(targetX - fromX >> 8, targetY - fromY >> 8)) <= dist) {
			resultX = targetX;
			resultY = targetY;
			return;
		}

		resultX = targetX - (dist * (targetX - fromX >> 8) / approx << 8);
		resultY = targetY - (dist * (targetY - fromY >> 8) / approx << 8);
	}
}
