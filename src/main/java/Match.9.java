/**
 * Steers one side's units by running a per-unit state machine on unit.actionId (states 14 to 18)
 * against shared state read from Actor.playerObject, Actor's path arrays and Unit's static slots.
 * steer first projects where the tracked object's straight-line motion meets this side's x limit
 * (±baseWidth << 8, sign chosen by mirrored) and may force state 17 from that aim point. The
 * chosen state then queues orders through clearQueue and enqueueMove, or moves the unit to another
 * state for a later call. A separate counter, lastAttack, is set to 0 by beginModeChange; each
 * tickMode call advances it, applying the stored level at 6 and ending the switch at 12. Positions
 * use 8-bit fixed point (values << 8), so safeDistance 25600 equals 100 << 8.
 */
public final class Match {

	public static boolean frightened;

	public static int lastAttack = 0;

	private static final int[] neighborOffsets = { -1, -1, 0, 1, 1, 1, 0, -1, -1, -1 };
	private static boolean[] blocked = new boolean[9];

	public static Match[] sides;

	// Picks the next orders for the given unit from its current action state.
	private void steer(Unit unit, int ballDistance) {
		// At difficulty level 5 a unit is only steered while frightened is set.
		if(Engine.difficultyLevel == 5 && !frightened) {
			return;
		} else if(frightened && timerE == -1 && Actor.pathStart <= 3) {
			return;
		} else {
			int inRange = 0;
			int nearGoal = 0;
			int ballAbsX = Math.abs(((Actor)Actor.playerObject).x);
			int aimX = 0;
			int aimY = 0;
			// True when the object is beyond the unit in this side's forward x direction (x
			// greater when not mirrored, smaller when mirrored), |y| is under bounceValue << 8,
			// and the lane type is none of 0, 1, 2, 9 or 10.
			boolean ballBehind = (this.mirrored?((Actor)Actor.playerObject).x < ((Actor)unit).x:((Actor)Actor.playerObject).x > ((Actor)unit).x) && Math.abs(((Actor)Actor.playerObject).y) < Engine.bounceValue << 8 && Actor.laneType != 0 && Actor.laneType != 1 && Actor.laneType != 2 && Actor.laneType != 10 && Actor.laneType != 9;
			// The aim point is only computed when neither Unit.blockingUnit nor
			// Unit.bottomInstance is set; otherwise inRange and nearGoal stay 0.
			if(Unit.blockingUnit == null && Unit.bottomInstance == null) {
				// Shift binds looser than minus, so this is (baseWidth - 8) << 8; with baseWidth
				// 100 that is 23552, negated when mirrored.
				aimX = this.mirrored?-Engine.baseWidth + 8 << 8:Engine.baseWidth - 8 << 8;
				// The first branch also covers velX moving away from the aim line, so the division
				// below always sees a nonzero velX (positive when not mirrored, negative when
				// mirrored).
				if(((Actor)Actor.playerObject).j < safeDistance && ((Actor)Actor.playerObject).j > -safeDistance || (this.mirrored?Actor.playerObject.velX >= 0:Actor.playerObject.velX <= 0)) {
					aimY = ((Actor)Actor.playerObject).k;
				} else {
					// When j already sits at ±135168 (sign picked by lane type and mirrored) or
					// equals x, k is used directly instead of extrapolating.
					if(((Actor.laneType != 7 && Actor.laneType != 10 && Actor.laneType != 1 && Actor.laneType != 2 && Actor.laneType != 9 || !this.mirrored)?((Actor)Actor.playerObject).j == 135168:((Actor)Actor.playerObject).j == -135168) || ((Actor)Actor.playerObject).j == ((Actor)Actor.playerObject).x) {
						aimY = ((Actor)Actor.playerObject).k;
					} else {
						// Straight-line extrapolation to aimX: with x 0, y 0, velX 512, velY 256
						// and aimX 23552, aimY = 256 * 23552 / 512 = 11776.
						aimY = ((Actor)Actor.playerObject).y + Actor.playerObject.velY * (aimX - ((Actor)Actor.playerObject).x) / Actor.playerObject.velX;
					}

					// The usual window is (halfHeightB - 1) << 8 to (offsetHeightB + 1) << 8; for
					// lanes 1, 2 and 9 a sum shifted by 7 is half of it shifted by 8, so those
					// bounds are midpoints of two Engine values.
					inRange = aimY <= Engine.offsetHeightB + 1 << 8 && aimY >= Engine.halfHeightB - 1 << 8 || (Actor.laneType == 1 || Actor.laneType == 2 || Actor.laneType == 9) && aimY > Engine.halfHeightB + Engine.frictionValue << 7 && aimY < Engine.offsetHeightB + Engine.bounceValue << 7?1:0;
					// nearGoal is 1 unless aimY lies more than 32 << 8 outside the halfHeightB to
					// offsetHeightB window or the lane-type test holds.
					nearGoal = Actor.laneType != 1 && Actor.laneType == 10 && Actor.laneType != 0 || aimY <= Engine.halfHeightB - 32 << 8 || aimY >= Engine.offsetHeightB + 32 << 8?0:1;
					// Once the object is grounded and far enough out in |x|, the unit aims at
					// where it is now rather than the projected crossing.
					if(inRange != 0 && Actor.grounded && Actor.laneType != 1 && Actor.laneType != 2 && Actor.laneType != 10 && Actor.laneType != 9 && ballAbsX > Engine.offsetX << 8) {
						aimX = ((Actor)Actor.playerObject).x;
						aimY = ((Actor)Actor.playerObject).y;
					}
				}
			}

			// Forces state 17 with the aim point in j and k; a unit already holding that aim only
			// switches while frightened, or when pathStart is past 3 or its heading and facing are
			// not adjacent per Unit.isAdjacentDir.
			if(inRange != 0 && unit.actionId != 17 && Unit.firingUnit != null && Unit.firingUnit.game.buffer != this.side && ballAbsX < 135168 && ballAbsX > safeDistance && (gameMode == 0 || actionType != 0 && actionType != 3) && (frightened || (((Actor)unit).j != aimX || ((Actor)unit).k != aimY) && (Actor.pathStart > 3 || !Unit.isAdjacentDir(unit.heading, unit.facing)))) {
				unit.actionId = 17;
				((Actor)unit).j = aimX;
				((Actor)unit).k = aimY;
				clearQueue(0);
			}

			// 1 - side picks the other index when side is 0 or 1; the boolean argument differs
			// between the opponent and own lookups.
			Actor opponentBest = Unit.findBestVehicle(1 - this.side, false);
			Unit ownBest = Unit.findBestVehicle(this.side, true);
			// Grounded objects are measured at x and y, airborne ones at j and k.
			int ballX = Actor.grounded?((Actor)Actor.playerObject).x:((Actor)Actor.playerObject).j;
			int ballY = Actor.grounded?((Actor)Actor.playerObject).y:((Actor)Actor.playerObject).k;
			// Only an unassigned unit (direction -1) of the side whose own best has slot 0 may
			// start chasing here, and only while the object's y is between halfSpanY << 7 and
			// offsetSpanY << 7.
			if(!frightened && this.direction == -1 && unit.actionId != 17 && Unit.blockingUnit == null && Unit.bottomInstance == null && Actor.laneType != 2 && Actor.laneType != 9 && ownBest.slot == 0 && ((Actor)Actor.playerObject).y < Engine.offsetSpanY << 7 && ((Actor)Actor.playerObject).y > Engine.halfSpanY << 7) {
				// Chase when the object is in the view box and this unit is closer to it than the
				// opponent's best, or whenever it is in the play area.
				if(isInViewBox(ballX, ballY) && Engine.approxHypot(((Actor)unit).x - ballX, ((Actor)unit).y - ballY) < Engine.approxHypot(opponentBest.x - ballX, opponentBest.y - ballY) || isInPlayArea(ballX, ballY)) {
					clearQueue(0);
					unit.actionId = 15;
				} else if(isInViewBox(ballX, ballY) && aimY > Engine.halfHeightB - 32 << 8 && aimY < Engine.offsetHeightB + 32 << 8) {
					clearQueue(0);
					unit.actionId = 15;
				}
			}

			switch(unit.actionId) {
			case 14:
				if(Unit.blockingUnit == null && Unit.bottomInstance == null) {
					// With no carrier, state 14 turns to chasing when the object is in view and
					// its j, k point is in the play area within 17920, or whenever ballBehind
					// holds.
					if(this.direction == -1 && isInViewBox(((Actor)Actor.playerObject).x, ((Actor)Actor.playerObject).y) && isInPlayArea(((Actor)Actor.playerObject).j, ((Actor)Actor.playerObject).k) && ballDistance < 17920 || ballBehind) {
						clearQueue(0);
						unit.actionId = 15;
						return;
					}
				} else {
					// goalLineX is this side's x limit; carrierAngle is the quantized direction
					// from that line to the carrier.
					int goalLineX = this.mirrored?-Engine.baseWidth << 8:Engine.baseWidth << 8;
					Unit carrier = Unit.blockingUnit != null?Unit.blockingUnit:Unit.bottomInstance;
					int carrierAngle = Unit.quantizeAngle(((Actor)carrier).x - goalLineX, ((Actor)carrier).y);
					// An active own blocking unit is sent to state 16 directly.
					if(Unit.blockingUnit != null && unit.active2) {
						clearQueue(0);
						Unit.blockingUnit.actionId = 16;
						return;
					}

					// Challenge only when the carrier's heading differs from carrierAngle and
					// either it heads toward this side while the unit faces back, or the object is
					// already in the play area.
					if(this.direction == -1 && ((this.mirrored?carrier.heading > 4:carrier.heading > 0 && carrier.heading < 4) && (this.mirrored?unit.facing > 0 && unit.facing < 4:unit.facing > 4) || isInPlayArea(((Actor)Actor.playerObject).x, ((Actor)Actor.playerObject).y)) && carrier.heading != carrierAngle) {
						// Distance from the object to the point (±baseWidth << 8, 0) on this
						// side's line.
						int goalDistance = Engine.approxHypot(((Actor)Actor.playerObject).x + (this.mirrored?Engine.baseWidth << 8:-(Engine.baseWidth << 8)), ((Actor)Actor.playerObject).y);
						// Chase if close (under 15360), behind, or the object is within 54 speed
						// steps of the line while the carrier covers own best or this unit is more
						// than 4608 nearer than the carrier.
						if(isInPlayArea(((Actor)Actor.playerObject).x, ((Actor)Actor.playerObject).y) && (ballDistance < 15360 || ballBehind || goalDistance < 54 * unit.speed && (carrier.covers(((Actor)ownBest).x, ((Actor)ownBest).y) || Engine.approxHypot(((Actor)unit).x - ballX, ((Actor)unit).y - ballY) + 4608 < Engine.approxHypot(((Actor)carrier).x - ballX, ((Actor)carrier).y - ballY)))) {
							clearQueue(0);
							unit.actionId = 15;
							return;
						}
					}
				}

				// Mode 5 parks the unit at (baseWidth - 3) << 8 on y 0, negated when mirrored, and
				// turns it (order 6) if it faces the wrong way.
				if(gameMode == 5) {
					((Actor)unit).j = this.mirrored?-Engine.baseWidth + 1 + 2 << 8:Engine.baseWidth - 1 - 2 << 8;
					((Actor)unit).k = 0;
					clearQueue(0);
					enqueueMove(0, 1, ((Actor)unit).j, ((Actor)unit).k, -1);
					if(this.mirrored?unit.facing < 0 || unit.facing > 4:unit.facing < 4) {
						enqueueMove(0, 6, -1, -1, -1);
						return;
					}
					break;
				}

				// Re-queues a walk to j, k only when that point is at least 1536 from target,
				// adding a turn when facing is off or heading and facing differ by more than two
				// steps.
				if(moveSelectedUnit() && Engine.approxHypot(((Actor)unit).j - ((Actor)target).x, ((Actor)unit).k - ((Actor)target).y) >= 1536) {
					clearQueue(0);
					enqueueMove(0, 1, ((Actor)unit).j, ((Actor)unit).k, -1);
					if((this.mirrored?unit.facing < 0 || unit.facing > 4:unit.facing < 4) || Unit.wrapDelta(unit.heading, unit.facing) > 2) {
						enqueueMove(0, 6, -1, -1, -1);
					}
					return;
				}
				break;
			case 15:
				if(Unit.blockingUnit == null && Unit.bottomInstance == null) {
					// Aims at current x, y unless the unit is at least 15360 away and the object
					// moves at 2048 or faster, in which case its j, k point is used.
					boolean useBallPosition = !(unit.ballDistance >= 15360 && Engine.approxHypot(Actor.playerObject.velX, Actor.playerObject.velY) >= 2048);
					int targetX = ((Actor)Actor.playerObject).j;
					int targetY = ((Actor)Actor.playerObject).k;
					if(useBallPosition) {
						targetX = ((Actor)Actor.playerObject).x;
						targetY = ((Actor)Actor.playerObject).y;
					}
					// Clamps the target to one unit inside this side's x limit.
					if(this.mirrored) {
						if(targetX < -Engine.baseWidth + 1 << 8) {
							targetX = -Engine.baseWidth + 1 << 8;
						}
					} else if(targetX > Engine.baseWidth - 1 << 8) {
						targetX = Engine.baseWidth - 1 << 8;
					}

					// A target outside the view box is approached at once, first turning pieces[0]
					// if its facing and heading differ.
					if(!isInViewBox(targetX, targetY)) {
						clearQueue(0);
						if(pieces[0].facing != pieces[0].heading) {
							enqueueMove(0, 6, -1, -1, unit.facing);
						}

						enqueueMove(0, 1, targetX, targetY, -1);
						return;
					}
					break;
				}

				if(Unit.blockingUnit != null && unit.active2) {
					clearQueue(0);
					unit.actionId = 16;
					return;
				}

				// Same switch into state 17 as above, but a unit already holding the aim, or not
				// facing its heading, stays in 15 unless frightened.
				if(inRange != 0 && unit.actionId != 17 && Unit.firingUnit.game.buffer != this.side && ballAbsX < 135168 && ballAbsX > safeDistance && (gameMode == 0 || actionType != 0 && actionType != 3)) {
					if(!frightened && (((Actor)unit).j == aimX && ((Actor)unit).k == aimY || unit.heading != unit.facing)) {
						break;
					}
					unit.actionId = 17;
					((Actor)unit).j = aimX;
					((Actor)unit).k = aimY;
					clearQueue(0);
					return;
				}

				if(this.direction == -1) {
					clearQueue(0);
					int goalLineX = this.mirrored?-Engine.baseWidth << 8:Engine.baseWidth << 8;
					Unit carrier = Unit.blockingUnit != null?Unit.blockingUnit:Unit.bottomInstance;
					int carrierAngle = Unit.quantizeAngle(((Actor)carrier).x - goalLineX, ((Actor)carrier).y);
					// The carrier is pursued only while its heading differs from carrierAngle and
					// it heads toward this side, or the object is in the play area; otherwise the
					// unit falls back to 14.
					if(carrier.heading != carrierAngle && ((this.mirrored?carrier.heading > 4:carrier.heading > 0 && carrier.heading < 4) || isInPlayArea(((Actor)Actor.playerObject).x, ((Actor)Actor.playerObject).y))) {
						// Closer than 4608 queues order 7 instead of a move.
						if(ballDistance < 4608) {
							enqueueMove(0, 7, -1, -1, -1);
							return;
						}
						if(ballDistance >= 15360 && !ballBehind) {
							// (carrierAngle + 4) & 7 is the opposite of an 8-way direction, e.g. 6
							// gives 2; the offset set for it is added to the object's position.
							Unit.setDirectionIndex(7680, carrierAngle + 4 & 7);
							enqueueMove(0, 1, ((Actor)Actor.playerObject).x + Unit.offsetX, ((Actor)Actor.playerObject).y + Unit.offsetY, -1);
							return;
						}
						enqueueMove(0, 1, ((Actor)Actor.playerObject).x, ((Actor)Actor.playerObject).y, -1);
						return;
					}

					unit.actionId = 14;
					return;
				}

				unit.actionId = 14;
				return;
			case 16:
				// Acts on even idleTicks3 values while not retired, and on every call once
				// idleTicks3 reaches 48.
				if(!Actor.retired && (Unit.idleTicks3 & 1) == 0 || Unit.idleTicks3 >= 48) {
					clearQueue(0);
					// forwardDir is 2 when mirrored and 6 otherwise; dirs holds it and its two
					// neighbours, with the outer two swapped at random.
					int forwardDir = this.mirrored?2:6;
					boolean canPass = false;
					int[] dirs = { forwardDir - 1, forwardDir, forwardDir + 1 };
					if(Engine.randomInRange(0, 1) == 0) {
						dirs[2] = forwardDir - 1;
						dirs[0] = forwardDir + 1;
					}

					for(int index = 0; index < dirs.length; ++index) {
						if(unit.isDirectionFree(dirs[index], 6)) {
							canPass = true;
							break;
						}
					}

					// If any of the three directions is free, a random draw may pick order 12 on
					// queue Unit.moveZ instead of a move.
					if(canPass && Engine.randomInRange(0, 100) <= 50) {
						clearQueue(Unit.moveZ);
						enqueueMove(Unit.moveZ, 12, -1, -1, 1);
					} else {
						// goalX starts positive here, so extra always moves it further from zero;
						// e.g. 120 + 40 = 160, negated to -160 when not mirrored, then 160 << 8 in
						// magnitude, -40960.
						Unit.goalX = Engine.randomInRange(50, 200);
						Unit.goalY = Engine.randomInRange(-120, 120);
						if(Engine.randomInRange(0, 100) > 20) {
							int extra = Engine.randomInRange(30, 60);
							Unit.goalX += Unit.goalX > 0?extra:-extra;
						}

						if(!this.mirrored) {
							Unit.goalX = -Unit.goalX;
						}

						Unit.goalX <<= 8;
						Unit.goalY <<= 8;
						// The queue used is whichever one activeField.pickNearestTarget returns
						// for the goal point.
						Unit.moveZ = activeField.pickNearestTarget(Unit.goalX, Unit.goalY, true);
						clearQueue(Unit.moveZ);
						enqueueMove(Unit.moveZ, 1, Unit.goalX, Unit.goalY, 1);
					}

					// Turns to forwardDir first when heading is more than one step from it.
					if(Math.abs(Unit.wrapDelta(forwardDir, unit.heading)) > 1) {
						enqueueMove(0, 6, -1, -1, forwardDir);
					}

					enqueueMove(0, 3, Unit.goalX, Unit.goalY, 10240);
				}

				// Without a blocking unit the state returns to 14 after this call.
				if(Unit.blockingUnit == null) {
					unit.actionId = 14;
					return;
				}
				break;
			case 17:
				// Nothing happens in state 17 while unit.state is 7.
				if(unit.state != 7) {
					boolean interceptNow = false;
					boolean moveToPath = false;
					// timerE is set to 0 or 3 here, which picks the negative or positive pathY2
					// below.
					timerE = Engine.randomInRange(0, 1) == 0?0:3;
					boolean laneTypeOne = Actor.laneType == 1;
					boolean laneMatches = timerE == 4 * (aimY - (Engine.frictionValue << 8)) / (Engine.bounceValue << 9);
					// The frightened branch sends the unit straight to a fixed point on this
					// side's x limit; the else branch searches the predicted path.
					if(frightened && (!laneTypeOne || !laneMatches)) {
						interceptNow = true;
						Unit.pathX2 = this.mirrored?-(Engine.baseWidth << 8):Engine.baseWidth << 8;
						if(timerE == 0) {
							Unit.pathY2 = -15359;
						} else if(timerE == 3) {
							Unit.pathY2 = 15359;
						} else if(timerE == 2) {
							Unit.pathY2 = 4607;
						} else if(timerE == 1) {
							Unit.pathY2 = -4607;
						} else {
							Unit.pathX2 = 0;
						}
						if(Engine.randomInRange(0, 3) == 1) {
							// targetZ3 is either a random value up to gutterLeft << 8 or one of
							// the two ends, chosen by whether the object's targetZ is under 10240.
							Unit.targetZ3 = Engine.randomInRange(0, Engine.gutterLeft) << 8;
						} else {
							Unit.targetZ3 = Actor.playerObject.targetZ < 10240?0:Engine.gutterLeft << 8;
						}
					} else {
						targetIndex = -1;
						int pathIndex = -1;
						// The path is searched only while the object moves toward this side's x
						// limit.
						if((this.mirrored?Actor.playerObject.velX < 0:Actor.playerObject.velX > 0) && targetIndex < 0) {
							// The scan covers at most 40 steps from pathStart and never reaches
							// index 200.
							int pathEnd = Math.min(200, Actor.pathStart + 40);
							if(inRange != 0) {
								// Headings 6 and 2 use a simple x test, 4 and 0 a y-crossing test,
								// and the remaining headings a diagonal intersection test.
								if(unit.heading != 6 && unit.heading != 2) {
									if(unit.heading == 4) {
										for(int step = Actor.pathStart; step < pathEnd; ++step) {
											if((Actor.pathY[step] >= ((Actor)unit).y && !this.mirrored)?Actor.pathX[step] >= Engine.baseWidth << 8 || Actor.pathY[step] < ((Actor)unit).y:Actor.pathX[step] <= -Engine.baseWidth << 8 || Actor.pathY[step] < ((Actor)unit).y) {
												pathIndex = step;
												targetIndex = step;
												break;
											}
										}
									} else if(unit.heading == 0) {
										for(int step = Actor.pathStart; step < pathEnd; ++step) {
											if((Actor.pathY[step] <= ((Actor)unit).y && !this.mirrored)?Actor.pathX[step] >= Engine.baseWidth << 8 || Actor.pathY[step] > ((Actor)unit).y:Actor.pathX[step] <= -Engine.baseWidth << 8 || Actor.pathY[step] > ((Actor)unit).y) {
												pathIndex = step;
												targetIndex = step;
												break;
											}
										}
									} else {
										// crossStart is the first step past the x limit, or 0 if
										// none is found in range.
										int crossStart = 0;
										for(int step = Actor.pathStart; step < pathEnd; ++step) {
											if(inRange != 0 && (this.mirrored?Actor.pathX[step] <= -Engine.baseWidth << 8:Actor.pathX[step] >= Engine.baseWidth << 8)) {
												crossStart = step;
												break;
											}
										}

										if(!this.mirrored) {
											int crossing;
											if(unit.heading == 5) {
												// Intersects the path segment from step 1 to
												// crossStart with a diagonal through the unit,
												// reaching 100 units each way, whose slope depends
												// on heading.
												crossing = Geometry.lineIntersect(Actor.pathX[1] >> 8, Actor.pathY[1] >> 8, Actor.pathX[crossStart] >> 8, Actor.pathY[crossStart] >> 8, (((Actor)unit).x >> 8) + 100, (((Actor)unit).y >> 8) + 100, (((Actor)unit).x >> 8) - 100, (((Actor)unit).y >> 8) - 100);
											} else {
												crossing = Geometry.lineIntersect(Actor.pathX[1] >> 8, Actor.pathY[1] >> 8, Actor.pathX[crossStart] >> 8, Actor.pathY[crossStart] >> 8, (((Actor)unit).x >> 8) + 100, (((Actor)unit).y >> 8) - 100, (((Actor)unit).x >> 8) - 100, (((Actor)unit).y >> 8) + 100);
											}
											int step = Actor.pathStart;

											while(true) {
												if(step >= pathEnd) {
													break;
												}

												// Stops at the step before the path passes the x
												// limit, the unit's x, or the intersection x; a
												// match at pathStart yields pathStart - 1.
												if(inRange != 0 && (Actor.pathX[step] >= Engine.baseWidth << 8 || Actor.pathX[step] >= ((Actor)unit).x || crossing == 1 && Actor.pathX[step] >= Geometry.intersectX << 8)) {
													targetIndex = pathIndex = step - 1;
													break;
												}

												++step;
											}
										} else {
											int crossing;
											if(unit.heading == 1) {
												crossing = Geometry.lineIntersect(Actor.pathX[1] >> 8, Actor.pathY[1] >> 8, Actor.pathX[crossStart] >> 8, Actor.pathY[crossStart] >> 8, (((Actor)unit).x >> 8) + 100, (((Actor)unit).y >> 8) + 100, (((Actor)unit).x >> 8) - 100, (((Actor)unit).y >> 8) - 100);
											} else {
												crossing = Geometry.lineIntersect(Actor.pathX[1] >> 8, Actor.pathY[1] >> 8, Actor.pathX[crossStart] >> 8, Actor.pathY[crossStart] >> 8, (((Actor)unit).x >> 8) + 100, (((Actor)unit).y >> 8) - 100, (((Actor)unit).x >> 8) - 100, (((Actor)unit).y >> 8) + 100);
											}
											int step = Actor.pathStart;

											while(true) {
												if(step >= pathEnd) {
													break;
												}

												if(inRange != 0 && (Actor.pathX[step] <= -(Engine.baseWidth << 8) || Actor.pathX[step] <= ((Actor)unit).x || crossing == 1 && Actor.pathX[step] <= Geometry.intersectX << 8)) {
													targetIndex = pathIndex = step - 1;
													break;
												}

												++step;
											}
										}
									}
								} else {
									for(int step = Actor.pathStart; step < pathEnd; ++step) {
										if(this.mirrored?Actor.pathX[step] <= -Engine.baseWidth << 8 || Actor.pathX[step] <= ((Actor)unit).x:Actor.pathX[step] >= Engine.baseWidth << 8 || Actor.pathX[step] >= ((Actor)unit).x) {
											targetIndex = pathIndex = step - 1;
											break;
										}
									}
								}
							}
						}

						// Default window: 31 - 2 * distance steps, e.g. 21 for distance 5; a
						// pathIndex from 1 to 9 replaces it with max(pathIndex, 6).
						int lookahead = 31 - (unit.distance << 1);
						if(pathIndex > 0 && pathIndex < 10) {
							lookahead = pathIndex > 5?pathIndex:6;
						}

						// Points more than 5 steps ahead are walked to (moveToPath); nearer ones
						// trigger an intercept; a pathIndex of -1 passes the first test but fails
						// pathIndex >= 0.
						if(pathIndex - Actor.pathStart < lookahead) {
							if(pathIndex - Actor.pathStart > 5 && pathIndex - Actor.pathStart < lookahead) {
								Unit.pathX2 = Actor.pathX[pathIndex];
								Unit.pathY2 = Actor.pathY[pathIndex];
								Unit.targetZ3 = Actor.pathZ[pathIndex];
								moveToPath = true;
							} else if(pathIndex >= 0) {
								Unit.pathX2 = Actor.pathX[pathIndex];
								Unit.pathY2 = Actor.pathY[pathIndex];
								Unit.targetZ3 = Actor.pathZ[pathIndex];
								interceptNow = true;
							}
						}
					}

					// Order 100 is queued for an intercept, and targetIndex is cleared so the next
					// search starts fresh.
					if(interceptNow) {
						clearQueue(0);
						enqueueMove(0, 100, -1, -1, -1);
						targetIndex = -1;
						return;
					}

					if(moveToPath) {
						clearQueue(0);
						enqueueMove(0, 1, Unit.pathX2, Unit.pathY2, -1);
						return;
					}

					if(Unit.blockingUnit != null) {
						if(unit.active2) {
							clearQueue(0);
							unit.actionId = 16;
							return;
						}

						unit.actionId = 14;
						return;
					}

					// The current chaser keeps chasing only while nearer to the object than the
					// opponent's best; otherwise state 17 is kept with no new orders.
					if(Unit.currentChaser == unit) {
						if(Engine.approxHypot(((Actor)unit).x - ((Actor)Actor.playerObject).x, ((Actor)unit).y - ((Actor)Actor.playerObject).y) < Engine.approxHypot(opponentBest.x - ballX, opponentBest.y - ballY)) {
							clearQueue(0);
							if(isInViewBox(ballX, ballY)) {
								enqueueMove(0, 1, ((Actor)Actor.playerObject).x, ((Actor)Actor.playerObject).y, -1);
								return;
							}
							enqueueMove(0, 6, -1, -1, unit.facing);
							return;
						}
						break;
					}

					// A nonzero first action timer drops the existing queue before the remaining
					// checks.
					if(actionTimers[0] != 0) {
						clearQueue(0);
					}

					// With neither an in-range aim nor a near-goal one the unit gives up and
					// returns to 14.
					if(inRange == 0 && nearGoal == 0) {
						unit.actionId = 14;
						return;
					}

					if(Actor.laneType != 2 && Actor.laneType != 9 || (this.mirrored?unit.facing <= 4:unit.facing <= 0 || unit.facing >= 4)) {
						// A slow object (speed under 1800) in the view box is walked to; lanes 2
						// and 9 with a wrong facing skip this and queue order 100.
						if(isInViewBox(((Actor)Actor.playerObject).x, ((Actor)Actor.playerObject).y) && Engine.approxHypot(Actor.playerObject.velX, Actor.playerObject.velY) < 1800) {
							enqueueMove(0, 1, ((Actor)Actor.playerObject).x, ((Actor)Actor.playerObject).y, -1);
							return;
						}
						break;
					}

					clearQueue(0);
					enqueueMove(0, 100, -1, -1, -1);
					return;
				}
				break;
			case 18:
				// Mode 4 with action type up to 5 only clears the queue.
				if(gameMode == 4 && actionType <= 5) {
					clearQueue(0);
					return;
				}

				// Once the first action timer is 0, the unit walks back to j, k and turns.
				if(actionTimers[0] == 0) {
					enqueueMove(0, 1, ((Actor)unit).j, ((Actor)unit).k, -1);
					enqueueMove(0, 6, -1, -1, -1);
				}
				break;
			default:
				break;
			}
		}
	}

	// Starts a timed mode switch that tickMode completes.
	private static void beginModeChange(int level) {
		// Keeps the current action type in defaultMode and the requested level in defaultLevel,
		// restarting the counter that tickMode advances.
		defaultMode = actionType;
		defaultLevel = level;
		lastAttack = 0;
		isNetworked = true;
		Engine.refreshMatchState();
	}

	// Applies the pending action type on step 6 and ends the switch on step 12.
	public static void tickMode() {
		// On count 6 the stored level becomes actionType and is cleared, so it is applied once per
		// switch.
		if(lastAttack == 6) {
			actionType = defaultLevel;
			defaultLevel = 0;
		}

		// On count 12 the switch ends: isNetworked drops and frightenTimer resets, except in mode
		// 7; later counts change nothing.
		if(lastAttack == 12) {
			if(gameMode != 7) {
				frightenTimer = 0;
			}

			isNetworked = false;
		}

		++lastAttack;
	}

	public int altUnit;

	public int targetX2;

	public int index;

	/**
	 * Lower bound on the object's |x| for the switch into state 17, and the j window used in the
	 * aim calculation.
	 */
	private static int safeDistance = 25600;

	public Unit[] pieces = new Unit[18];
	public Unit target;
	public int side;
	/**
	 * Only index 0 is read here, as a gate for re-queuing in states 17 and 18.
	 */
	private int[] actionTimers = new int[11];
	public boolean mirrored;
	/**
	 * -1 lets a unit of this side start or continue chasing; other values skip those branches.
	 */
	public int direction = -1;
	public static int targetIndex = -1;
	public static int gameMode = -1;
	public static Match activeField;
	public static Match current;
	public static int actionType;
	/**
	 * Static initializers run in order and actionType is still 0 here, so both start at 0.
	 */
	private static int defaultMode = actionType;
	private static int defaultLevel = actionType;
	public static int frightenTimer;
	public static int timerE;
	public static boolean isNetworked = false;
}
