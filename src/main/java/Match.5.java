/**
 * Holds one side's pieces and plans a move for one of them each time planMove runs. planMove
 * clears the shared static scratch tables, marks live opponent pieces in the cell map and records
 * enemy direction and distance pairs and danger flags. It then stores the unit's cell coordinates
 * and classifies its zone. Next it fills movePlans through chooseTargets, chooseTargets2, turn
 * scoring, updateEscapeTarget and the reverse check, and hands the result to chooseDirection. The
 * scratch tables and the pursuit state (firstPass, pathFound, frameCount, pursuitY) are static, so
 * every Match instance shares them and planning has to run for one unit at a time. canChase
 * separately decides whether a piece may chase the player.
 */
public final class Match {
	public static Match[] sides;
	public static Match current;
	
	/**
	 * planMove reads opponent.pieces slots 0 to 10 and casts each one to Racer, so this must be
	 * set before planning.
	 */
	public Match opponent;
	public static int currentSide2;
	public boolean mirrored;
	
	public static int counter = 0;
	
	/**
	 * Eighteen slots are allocated, but the per-piece loops and arrays here cover only slots 0 to
	 * 10.
	 */
	public Unit[] pieces = new Unit[18];
	public int altUnit;
	public int backupUnit;
	public int targetX2;
	public int side; //team index
	/**
	 * canChase treats 1 and -1 as the two travel directions along x.
	 */
	public int direction = -1;
	public int index;
	
	/**
	 * Rebuilt at the start of planMove unless forceRefresh is set.
	 */
	private byte[] cellMap = new byte[693];
	public static int cursorX;
	public static int cursorY;
	public boolean[] actionDone = new boolean[11];
	/**
	 * While a slot's timer is nonzero, canChase uses up one tick per call and refuses the chase.
	 */
	private int[] freezeTimers = new int[11];
	/**
	 * Set when canChase rejects a piece for heading the wrong way or turning too sharply.
	 */
	private boolean[] blocked2 = new boolean[11];
	//--- AI members ------------------------------------------------------
	private static int[][] movePlans = new int[8][4]; // [plan][kind, flag, x, y]
	/**
	 * Twenty entries hold ten pairs, which matches the ten opponent slots (1 to 10) that planMove
	 * senses.
	 */
	private int[] sensorValues = new int[20]; // enemy pairs [direction, distance]
	private static int budget = 0; // number of enemy pairs in sensorValues
	private boolean chaseZone;
	private boolean nearPlayer;
	private boolean leftEdge;
	private boolean rightEdge;
	private boolean centerLane;
	private int releaseMode; // 0 no enemy close, 1 enemy closer than 64, 2 enemy closer than 32
	private boolean canSeeTarget;
	public int lastTurn;

	private int lastMove;

	/**
	 * A weight of -1 rejects a direction. Entries that chooseTargets does not visit keep the zeros
	 * from planMove's reset.
	 */
	private static int[][] costTable = new int[8][3]; // [direction][x, y, weight]
	private static int[][] dirTableA = new int[8][4];
	private static int[][] attackTable = new int[8][4];
	private static int[][] dirTableB = new int[8][4];
	private static int[][] turnCandidates = new int[8][3]; // [direction][x, y, weight]
	
	//blocked directions
	private boolean[] dangerAhead = new boolean[8]; // enemy closer than 64
	private boolean[] dangerNear = new boolean[8]; // enemy closer than 32
	private boolean[] dangerFar = new boolean[8]; // enemy within 128
	
	//--- General members ------------------------------------------------------------------------------
	private int priority;
	private static boolean firstPass = true;
	private static boolean pathFound = false;
	private static boolean alreadyBlocked = false;
	private static int pursuitSlot;
	private static int frameCount;
	private static int pursuitY;
	private static int bestDistance;
	private static int boostShift;
	/**
	 * The order in which chooseTargets tries directions. It is rebuilt with fresh random choices
	 * on every call.
	 */
	private int[] slotDirections = new int[8];
	
	private int candidateY;
	private int bestScore;
	private int reverseScore;
	private int lastSlot;
	public static int[][] angleTable;
	
	private static int mode2 = 0;
	private static int corridorType;
	private boolean attacking;
	static Unit bestTarget;

	/**
	 * While nonzero, canChase refuses any turn of two or more direction steps.
	 */
	private int[] actionTimers = new int[11];
	/**
	 * When true, planMove keeps the previous cellMap instead of rebuilding it.
	 */
	private static boolean forceRefresh;
	private static int idleFrames;
	public static int[][] deltaTable;
	public boolean canReverse;
	public int tileRow;
	/**
	 * A value of -1 means the deadlock timer is not running.
	 */
	private int exitTicks;
	private int frontRange = 5;
	private int backRange = 5;
	public static int clickY;
	private static int minCol = 0;
	private static int maxCol = 0;
	private static int baseline = 0;
	
	/**
	 * Whether the piece in the given slot may chase; counts down its freeze timer
	 * and blocks it while it is heading the wrong way.
	 * @param slot index of the piece
	 */
	private boolean canChase(int slot) {
        Unit unit = pieces[slot];
        // A timer of 3 makes this return false on three calls in a row, and it drops to 0 on the
        // third.
        if (freezeTimers[slot] != 0) {
            freezeTimers[slot]--;
            return false;
        }
        // While the flag is set, every 20th global frame refuses the chase outright. On other
        // frames the flag is cleared and the piece is checked again below, so it can be flagged
        // again.
        if (blocked2[slot] && BaseGameCanvas.frameCount % 20 == 0) {
            return false;
        }
        blocked2[slot] = false;
        // Like the other distances in this class, the shift drops the low eight bits, so 96 is
        // compared in whole units.
        int distanceFromPlayer = GameScreen.approxHypot(((Racer) Racer.playerObject).anchorX - ((Racer) unit).x, ((Racer) Racer.playerObject).anchorY - ((Racer) unit).y) >> 8;
        // Heading checks run only when the piece is within 96 of the player's anchor or its own
        // distance field is within 96. Farther pieces may always chase.
        if (distanceFromPlayer <= 96 || (unit.distance >> 8) <= 96) {
            int x = cellOf(((Racer) unit).x);
            int goalx = cellOf(((Racer) Racer.playerObject).x);
            int tgtx = cellToPos(unit.aimX);
            int tgty = cellToPos(unit.aimY);
            int dir = normalizeDir(Unit.quantizeAngle(tgtx - ((Racer) unit).x, tgty - ((Racer) unit).y));
            // A piece is on the wrong side when its aim points back (directions 5 to 7 when
            // travelling +1, directions 1 to 3 when travelling -1). It must also be behind the
            // player in x, or the player and aim must lie on opposite sides of it. Example:
            // travelling +1 with aim direction 6, piece cell 4 and player cell 7 gives a block.
            boolean wrongSide = ((direction == 1 && dir <= 7 && dir >= 5)
                    || (direction == -1 && dir <= 3 && dir >= 1))
                    && ((direction == 1 && x < goalx)
                    || (direction == -1 && x > goalx)
                    || GameScreen.isOppositeSide(((Racer) Racer.playerObject).x, ((Racer) Racer.playerObject).y, ((Racer) unit).x, ((Racer) unit).y, tgtx, tgty));
            if (wrongSide) {
                blocked2[slot] = true;
                return false;
            }
            // A signed step difference of plus or minus 1 still passes while the action timer
            // runs.
            int delta = Unit.wrapDelta(normalizeDir(unit.heading), dir);
            if (actionTimers[slot] != 0 && (delta >= 2 || delta <= -2)) {
                blocked2[slot] = true;
                return false;
            }
        }
        return true;
    }

	/**
	 * Builds the move plans for the given unit and returns the chosen action.
	 * @param unit the unit to plan for
	 */
    private int planMove(Unit unit) {
		Match self = this;
		
		// AI deadlock timer
		if (Unit.idleTicks3 < (2- self.tileRow << 2) && !(self.exitTicks != -1)) {
			self.exitTicks = 2- self.tileRow << 2;
		}
		
		//---         Defaults         ---//
		self.releaseMode = 0;
		self.lastSlot = -1;
		for (int x = 0; x < movePlans.length; x++) {
			for (int y = 0; y < movePlans[x].length; y++) {
				movePlans[x][y] = 0;
			}
		}
		for (int z = 0; z < 3; z++) {
			for (int i = 0; i < costTable.length; i++) {
				costTable[i][z] = 0;
			}

			for (int i1 = 0; i1 < turnCandidates.length; i1++) {
				turnCandidates[i1][z] = 0;
			}
		}
		
		for (int z = 0; z < 4; z++) {
			for (int i = 0; i < dirTableA.length; i++) {
				dirTableA[i][z] = 0;
			}

			for (int i1 = 0; i1 < attackTable.length; i1++) {
				attackTable[i1][z] = 0;
			}

			for (int i2 = 0; i2 < dirTableB.length; i2++) {
				dirTableB[i2][z] = 0;
			}
		}
		
		budget = 0;
		
		for (int z = 0; z < sensorValues.length; z++) {
			sensorValues[z] = 0;
		}

		for (int za = 0; za < 8; za++) {
			dangerAhead[za] = false;
			dangerNear[za] = false;
			dangerFar[za] = false;
		}
	
		// mark the opponent's living pieces in the cell map
		if (!forceRefresh) {
			self.cellMap = new byte[693];
			int sideInv = 1 - self.side;
			for (int z = 0; z < 11; z++) {
				Unit ez = self.opponent.pieces[z];
				Racer zt = (Racer) ez;
				if (ez.dead==0) {
					self.markCell(self.cellOf(zt.x), self.cellOf(zt.y), 1, sideInv + 1);
				}
			}
		}
		
		// another unit of this side is the active target
		if (Unit.activeTargets[side] != null && Unit.activeTargets[side] != unit) {
			movePlans[1][0] = 6;
			movePlans[1][2] = ((Racer) Unit.activeTargets[side]).x;
			movePlans[1][3] = ((Racer) Unit.activeTargets[side]).y;
			return 1;
		}
		
		// Discover enemies around the unit
		Unit mover = unit;
		Match self1 = self;
		self1.canSeeTarget = false;

		// Slot 0 is skipped here. budget counts only live enemies, so the pairs are packed without
		// gaps at index budget * 2.
		for (int z = 1; z < 11; z++) {
			Unit ez = self1.opponent.pieces[z];
			Racer zt = (Racer) ez;
			if (ez.dead==0) {
				int zDist = (GameScreen.approxHypot(zt.x - ((Racer) mover).x, zt.y - ((Racer) mover).y) >> 8);
				int zDir = self1.normalizeDir(Unit.quantizeAngle(zt.x - ((Racer) mover).x, zt.y - ((Racer) mover).y));
				
				self1.sensorValues[budget << 1] = zDir;
				self1.sensorValues[(budget << 1) + 1] = zDist;
				
				// Example: an enemy at distance 40 in direction 2 sets dangerAhead[2], releaseMode
				// 1 and canSeeTarget. At distance 20 it also sets dangerNear[2] and releaseMode 2.
				// A later enemy at 50 cannot lower releaseMode back to 1, because that step needs
				// releaseMode 0.
				if (zDist < 64) {
					if (zDist < 64) {
						self1.dangerAhead[zDir] = (true);
					}
					if (self1.releaseMode == 0) {
						self1.releaseMode = 1;
					}
					if (zDir > 0&& zDir < 4) {
						self1.canSeeTarget = true;
						}
					
					if (zDist < 32) {
						self1.dangerNear[zDir] = (true);
						self1.releaseMode = 2;
					}
				}
				
				if (zDist <= 128) {
					self1.priority++;
					self1.dangerFar[zDir] = (true);
				}
				budget++;
			}
		}

		// chooseTargets and the flags below read the unit's cell coordinates from these two
		// fields.
		mover.bluffCount = self1.cellOf(((Racer) mover).x);
		mover.sideBias = self1.cellOf(((Racer) mover).y);
		
		mode2 = classifyZone(mover.bluffCount, mover.sideBias);
		
		int tcode = mover.bluffCount;
		int lvl300 = mover.sideBias;
		
		// The ladder picks band 0 to 3 by x cell and adds 4 when the y cell lies strictly between
		// minCol and maxCol. Anything below every threshold gives 8. With minCol, maxCol and
		// baseline at their initial 0, cell 13 gives 0, cell 5 gives 1, cell -2 gives 2 and cell
		// -6 gives 8.
		self1.corridorType = (tcode >= (5+8) ? lvl300>minCol&&lvl300<maxCol?4:0 : 
			(tcode >= -baseline ? lvl300>minCol&&lvl300<maxCol?5:1 
					: (tcode >= -baseline-4 ? lvl300>minCol&&lvl300<maxCol?6:2 
							: (tcode >= 0 ? lvl300>minCol&&lvl300<maxCol?7:3: 8 ))));

		self.chaseZone = self1.inBounds(((Racer) mover).x,((Racer) mover).y);
			
		// The edge flags are computed before nearPlayer is masked. Example: sideBias -6 makes
		// nearPlayer true, but with bluffCount 13 leftEdge also holds, so nearPlayer ends false.
		self.nearPlayer = self.lastMove==4
			||(Math.abs(mover.sideBias)>(8-3) &&
				Math.abs(mover.sideBias)<(8)) || 
				(mover.lockDelay==3&&(mover.bluffCount>=8)||(mover.lockDelay==2&&((mover.bluffCount>=0))));
		self.centerLane = mover.bluffCount>9
			&&mover.bluffCount<-baseline&&mover.sideBias>=2+minCol&&mover.sideBias<=maxCol-2;
		self.leftEdge = (mover.sideBias<-5)&&(mover.bluffCount>4+8);
		self.rightEdge = (mover.sideBias>5)&&(mover.bluffCount>4+8);
		self.nearPlayer = self.nearPlayer
			&& !self.leftEdge && !self.rightEdge;

		self1.lastTurn = -1;

		// Must come after the flags above, because chooseTargets reads nearPlayer, the edge flags,
		// corridorType and the danger arrays.
		chooseTargets(unit);

		chooseTargets2(unit);

		// score the reachable turns within two steps of the heading
		Unit mover2 = unit;
		Match self2 = self;
				self2.bestScore = 0;
		// Only directions within two steps of the heading whose normalized value is 1 to 3 are
		// scored. For each of them, findMoveTarget must succeed and leave its point in Unit.goalX
		// and Unit.goalY for checkLineOfFire. bestScore keeps the highest score.
		for (int z2 = 0; z2 < turnCandidates.length; z2++) {

			if (Unit.wrapDelta(mover2.heading, z2) > 2 || Unit.wrapDelta(mover2.heading, z2) < -2) {
				turnCandidates[z2][2] = -1;
				continue;
			}
			
			if ( self2.normalizeDir(z2) < 4 && self2.normalizeDir(z2) != 0) {
				
				if (!mover2.findMoveTarget(z2, 1)) {
					turnCandidates[z2][2] = -1;
					continue;
				}
				
				int z2_atk = self2.checkLineOfFire(mover2, Unit.goalX, Unit.goalY, z2);
			
			if ( self2.bestScore < z2_atk ) {
				 self2.bestScore = z2_atk;
			}
			
			if (z2_atk == 0) {
				turnCandidates[z2][2] = -1;
				continue;
			}
			
			turnCandidates[z2][0] = Unit.goalX;
			turnCandidates[z2][1] = Unit.goalY;
			turnCandidates[z2][2] = z2_atk;
				continue;

			}
			turnCandidates[z2][2] = -1;
		}		

		// keep only the best scored turns
		for (int z2 = 0; z2 < turnCandidates.length; z2++) {

			if (turnCandidates[z2][2] != self2.bestScore) {
				turnCandidates[z2][2] = -1;
			} else {
				turnCandidates[z2][2] = 100;
			}
		}
		if (mode2 > 3) {
			self2.adjustWeights(turnCandidates);
		}
		int picked;
		if ((picked = pickWeightedIndex(turnCandidates, 2)) != -1) {
			self2.movePlans[2][0] = 3;
			self2.movePlans[2][2] = (turnCandidates[picked][0]);
			self2.movePlans[2][3] = (turnCandidates[picked][1]);
		} else {

			if (mode2 == 6) {
				// Example: with heading 4, the first try swaps index 0 to 1 and aims at (0,
				// -43008) with direction normalizeDir(3). With heading 0, it aims at (0, 43008)
				// with normalizeDir(1). The first positive score wins, with a random jitter of up
				// to 2 << 8 in x and 1 << 8 in y.
				int[] moveXY = { 0, 43008, 0, -43008, ((Racer) mover2).x, 43008, ((Racer) mover2).x, -43008 }; // x, y pairs
				int[] europeOrder = { 1, 3, 0, 4 };
				int[] dir2 = { 1, 0, 3, 2 };

				boolean found = false;
				int upslope = 0;

				while (!found && upslope < europeOrder.length) {
					int upslope2 = 0;

					if (mover2.heading > 2 && mover2.heading < 6) {
						upslope2 = dir2[upslope];
					} else {
						upslope2 = upslope;
					}

					int score = self2.checkLineOfFire(mover2, moveXY[upslope2 << 1], moveXY[(upslope2 << 1) + 1],
							self2.normalizeDir(europeOrder[upslope2]));

					if (score > 0) {
						self2.movePlans[2][0] = 3;
						self2.movePlans[2][2] = (((moveXY[upslope2 << 1])
								+ (GameScreen.randomInRange(-2, 2) << 8)));
						self2.movePlans[2][3] = (((moveXY[(upslope2 << 1) + 1])
								+ (GameScreen.randomInRange(-1, 1) << 8)));

						found = true;
					}
					upslope++;
				}

				if (!found) {
					self2.movePlans[2][1] = (-1);
				}
			} else {
				self2.movePlans[2][1] = (-1);
			}
		}

		// Plan 4 is always given kind 1 after the escape target is updated.
		self1.updateEscapeTarget(unit);
		movePlans[4][0] = 1;
		Unit mover4 = unit;
		Match self4 = self1;
		self4.reverseScore = 0;
		int dir = self4.normalizeDir(mover4.heading);

		// The reverse plan is allowed only in zone 0 with a normalized heading of 1 to 6, or in
		// zone 1 with 1 to 4. It also needs a target, aims at goalX and goalY, and uses direction
		// 4 instead of 0 when the unit's y is negative.
		if ((self4.mode2 == 0 && (dir > 0 && dir < 7)) || (self4.mode2 == 1 && (dir > 0 && dir < 5))) {
			if (mover4.hasTarget()) {
				int tdir = 0;
				if (((Racer) mover4).y < 0) {
					tdir = 4;
				}
				self4.reverseScore = self4.checkLineOfFire(mover4, Unit.goalX, Unit.goalY, tdir);
				movePlans[6][0] = 3;
				movePlans[6][2] = Unit.goalX;
				movePlans[6][3] = Unit.goalY;
			} else {
				movePlans[6][1] = -1;
			}
		} else {
			movePlans[6][1] = -1;
		}

		// chooseDirection chooses among the plans built above, and its index is returned
		// unchanged.
		int i = chooseDirection(unit);
		return i;
	}

	/**
	 * Fills costTable with the directional move targets and picks one into movePlans[0].
	 * @param unit the unit to plan for
	 */
	private void chooseTargets(Unit unit) {
		//----------Directional slots----------------------------------------------------------------------------
		for (int i = 0; i < 8; i++) {
			if(i==0) {
				this.slotDirections[i] = 2;
			}
			if (i == 1) {
				int roll = GameScreen.randomInRange(0, 9);
				int threshold=(leftEdge ? 9 : rightEdge ? 0 : 4);
				if (roll >= threshold) {
					this.slotDirections[i] = 1;
				}
				else {
					this.slotDirections[i] = 3;
				}
			}
			if (i == 2) {
				this.slotDirections[i] = (this.slotDirections[i - 1] == 1 ? 3 : 1);
			}
			if (i == 3) {
				int roll = GameScreen.randomInRange(0, 9);
				this.slotDirections[i] =
						(roll>=(leftEdge ? 9 : rightEdge ? 0: 4) ? 0 :4);
			}
			if (i == 4) {
				this.slotDirections[i] = (this.slotDirections[i - 1] == 0 ? 4:0);
			}
			if(i==5) {
				this.slotDirections[i] = 6;
			}
			if(i==6) {
				this.slotDirections[i] = GameScreen.randomInRange(0, 1)==0 ? 5 : 7; 
			}			
			if(i==7) {
				this.slotDirections[i] = this.slotDirections[i - 1] == 5 ? 7 : 5;
			}
			this.slotDirections[i] = normalizeDir(this.slotDirections[i]);
		}

		//----------Rules----------------------------------------------------------------------------
		
		for (int i = 0; i < costTable.length; i++) {
			int dir = this.slotDirections[i];
			int dir2 = normalizeDir(dir);
			// skip directions with an enemy on or beside them
			if (unit.bluffCount > 0) {
				if (mode2 <= 1) {
					if (dangerNear[dir2 ]|| dangerNear[(dir2 + 7) & 7 ]
								|| dangerNear[(dir2 + 1) & 7]) {
						costTable[dir][2] = -1;
						continue;
					}
				} else {
					if (dangerAhead[dir2 ]|| dangerAhead[(dir2 + 7) & 7]
								|| dangerAhead[(dir2 + 1) & 7 ]) {
						costTable[dir][2] = -1;
						continue;
					}
				}
				} else {
					if (dangerFar[dir2 ]|| dangerFar[(dir2 + 7) & 7]
								|| dangerFar[(dir2 + 1) & 7]) {
						costTable[dir][2] = -1;
						continue;
					}
				}

			// Without nearPlayer every slot is rejected, so the loop visits all eight.
			if(!nearPlayer) {
				costTable[dir][2] = -1;
				continue;
			}
				
			// Each target is one step of 4096 from the unit. Directions 0 and 4 weigh 20 and the
			// diagonals and sides weigh 100. The cell limits of plus or minus 9 on sideBias and
			// plus or minus 14 on bluffCount swap sign with mirrored. Example: unmirrored
			// direction 2 with bluffCount -14 gives -1, while -13 gives 100.
			switch (dir) {
			case 0:
				costTable[dir][0] = (((Racer) unit).x);
				costTable[dir][1] = (((Racer) unit).y - 4096);
				costTable[dir][2] = 20;
				if (mirrored) {
					if (unit.sideBias <= -(9)) {
						costTable[dir][2] = -1;
					}
				} else {
					if (unit.sideBias >= 9) {
						costTable[dir][2] = -1;
					}
				}
				
				break;
			case 1:
				costTable[dir][0] = (((Racer) unit).x + 4096);
				costTable[dir][1] = (((Racer) unit).y - 4096);
				if (mirrored) {
					if (unit.bluffCount < 14 && unit.sideBias > -9) {
						costTable[dir][2] = 100;	
					} else {
						costTable[dir][2] = -1;
					}
					
				} else {
					if (unit.bluffCount > -14 && unit.sideBias > -9) {
						costTable[dir][2] = 100;	
					} else {
						costTable[dir][2] = -1;
					}
				}
				
				
				break;
			case 2:
				costTable[dir][0] = (((Racer) unit).x + 4096);
				costTable[dir][1] = (((Racer) unit).y);
				if (mirrored) {
					if (unit.bluffCount >= 14) {
						costTable[dir][2] = -1;
					} else {
						costTable[dir][2] = 100;
					}
				}  else {
					if (unit.bluffCount <= -14) {
						costTable[dir][2] = -1;
					} else {
						costTable[dir][2] = 100;
					}
				}
				
				
				
				break;
			case 3:
				costTable[dir][0] = (((Racer) unit).x + 4096);
				costTable[dir][1] = (((Racer) unit).y + 4096);
				if (mirrored) {
					if (unit.bluffCount < 14 && unit.sideBias < 9) {
						costTable[dir][2] = 100;
					} else {
						costTable[dir][2] = -1;
					}
				} else {
					if (unit.bluffCount > -14 && unit.sideBias < 9) {
						costTable[dir][2] = 100;
					} else {
						costTable[dir][2] = -1;
					}
				}

				
				
				break;
			case 4:
				costTable[dir][0] = (((Racer) unit).x);
				costTable[dir][1] = (((Racer) unit).y + 4096);
				costTable[dir][2] = 20;
				if (mirrored) {
					if (unit.sideBias >= 9) {
						costTable[dir][2] = -1;
					}
				} else {
					if (unit.sideBias <= -9) {
						costTable[dir][2] = -1;
					}
				}
				break;
			case 5:
				costTable[dir][0] = (((Racer) unit).x - 4096);
				costTable[dir][1] = (((Racer) unit).y + 4096);
				if (mirrored) {
					if (unit.bluffCount > -14 && unit.sideBias > -9) {
						costTable[dir][2] = 100;
					} else {
						costTable[dir][2] = -1;
					}
				} else {
					if (unit.bluffCount < 14 && unit.sideBias > -9) {
						costTable[dir][2] = 100;
					} else {
						costTable[dir][2] = -1;
					}
				}
				

				break;
			case 6:
				costTable[dir][0] = (((Racer) unit).x - 4096);
				costTable[dir][1] = (((Racer) unit).y);
				if (mirrored) {
					if (unit.bluffCount <= -14) {
						costTable[dir][2] = -1;
					} else {
						costTable[dir][2] = 100;
					}
				} else {
					if (unit.bluffCount >= 14) {
						costTable[dir][2] = -1;
					} else {
						costTable[dir][2] = 100;
					}
				}
				
				break;
			case 7:
				costTable[dir][0] = (((Racer) unit).x - 4096);
				costTable[dir][1] = (((Racer) unit).y - 4096);

				if (mirrored) {
					if (unit.bluffCount > -14 && unit.sideBias < 9) {
						costTable[dir][2] = 100;
					} else {
						costTable[dir][2] = -1;
					}
				} else {
					if (unit.bluffCount < 14 && unit.sideBias < 9) {
						costTable[dir][2] = 100;
					} else {
						costTable[dir][2] = -1;
					}
				}
				

				break;
			}
			if (costTable[dir][2] == -1) {
				continue;
			}
			
			break; // stop at the first usable slot
			
		}

		// pursuit target reached
		if (pathFound && cellOf(((Racer) unit).x) >= cellOf(frameCount)) {
			pathFound = false;
			alreadyBlocked = false;
			firstPass = true;
		}

		boostShift = 0;
		// Corridor types 3, 2 and 6 set the pursuit x to cell 9 plus or minus 1, cell 13 plus or
		// minus 1 or cell 11, and keep the unit's current y. Pursuit starts only when danger ahead
		// does not block direction normalizeDir(2).
		if (firstPass) {
			frameCount = (-1);
			pursuitY = (-1);
	
			if (corridorType == 3) {
				frameCount = (cellToPos(9+(GameScreen.randomInRange(-1, 1))));
				pursuitY = (((Racer) unit).y);
				boostShift = 2;
			}
		
			else if (corridorType == 2) {
				frameCount = (cellToPos(13+(GameScreen.randomInRange(-1, 1))));
				pursuitY = (((Racer) unit).y);
				boostShift = 2;
			}
			else if (corridorType == 6) {
				frameCount = (cellToPos(11));
				pursuitY = (((Racer) unit).y);
				boostShift = 2;
			}

			
			pursuitSlot = normalizeDir(2);
			int xpt2 = normalizeDir(pursuitSlot);
			if (frameCount == -1 || pursuitY==-1||dangerAhead[xpt2]) {
				pathFound = false;
			} else {
				pathFound = true;
				firstPass = false;
			}
		}

		// A pursuit slot rejected by the rules drops the pursuit. An unvisited slot holds weight
		// 0, not -1, so it keeps it.
		if (pathFound) {
			if (costTable[pursuitSlot][2] == -1) {
				pathFound = false;
				alreadyBlocked = false;
				firstPass = true;
			}
		}
		
		//----------Final Pick----------------------------------------------------------------------------
		int picked;

		// An active pursuit overrides the weighted pick whenever its slot is not rejected.
		if ((picked = pickWeightedIndex(costTable, 2)) != -1) {
			if (pathFound && costTable[pursuitSlot][2] != -1) {
				picked = pursuitSlot;
			}

			movePlans[0][0] = 5;
			movePlans[0][2] = (costTable[picked][0]);
			movePlans[0][3] = (costTable[picked][1]);
			bestDistance = picked;

			this.attacking = false;
			
			// The attack flag needs a normalized direction of 1 to 3, a line-of-fire result of -1,
			// no enemy within 128 on that direction or its neighbours, and an unfrozen unit.
			if (normalizeDir(picked) > 0 && normalizeDir(picked) < 4
					&& checkLineOfFire(unit, costTable[picked][0], costTable[picked][1]) == -1) {
				if (!dangerFar[normalizeDir(picked)]
						&& !dangerFar[normalizeDir(picked + 1 & 7)]
						&& !dangerFar[normalizeDir(picked + 7 & 7)]
						) {
					if (!unit.isFrozen) {

						this.attacking = true;
					}
				}
			}

		} else {
			// With no pickable slot, plan 0 is flagged unusable for chooseDirection.
			movePlans[0][1] = (-1);
		}
	}

}
