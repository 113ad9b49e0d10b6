/*
 * Builds, scores and files 27-byte command records for unit and faction actions, all through
 * static state shared with GameCanvas. buildCommand takes a record, either new or cleared from the
 * history, and fills it by command code. The usual layout is owner shorts at offsets 1 and 23, the
 * unit at 3, an int value at 5, and result bytes at 9 or 15. Phase and turn go at 18 and 19, and
 * then the record is pushed onto the history. computeScore and evaluateUnitFit rate a unit against
 * odds and factions. Case 6 and applyCommandResult turn those ratings into outcomes, and
 * hasMatchingCommand scans the history to skip repeats. planActions and collectIdleUnits pick
 * player units and candidate factions and issue code 4 and code 8 commands through
 * dispatchDefault.
 */
import java.util.Hashtable;

public final class MenuScreen extends GameCanvas {
	private static int[] valueTable;
	private static short[][] shortGrid;
	private static byte[][] byteRows;
	public static int screenState;
	static int stateValue;
	private static boolean readyFlag;
	public static int modeValue;
	private static boolean pendingFlag;
	private static boolean activeFlag;
	public static boolean visible;
	public static boolean enabled;
	private static int[] indexTable;
	public static byte lastResult;
	/**
	 * Holds unit indices when filled by collectIdleUnits but faction ids when filled by
	 * planActions; itemCount3 counts the valid entries.
	 */
	static short[] candidateUnits;
	static int itemCount3;
	private static int currentItem;
	private static Hashtable recordCache;
	private static byte[][] commandTemplates;
	/**
	 * Number of records in the history; buildCommand clears old ones while it is 80 or more and
	 * checks for exactly 50 after a push.
	 */
	public static int recordTotal;
	public static String statusText;
	/**
	 * Set by code 25 from the rating of the two sides and read back by code 26, so code 25 must
	 * come first.
	 */
	private static int lastDirection;
	/**
	 * Source that codes 2, 3 (when x is -1), 5 and 6 copy bytes 1 to 26 from, so it must hold the
	 * record being answered before those codes are built.
	 */
	private static byte[] currentRecord;
	private static int displayedValue;
	/**
	 * Grows by the value at offset 5 of each rejected command whose first owner is the player.
	 */
	static int accumulatedDamage;
	private static int fallbackTarget;
	private static int primaryTarget;
	private static int distanceBase;
	static short[][] choiceGrid;
	private static boolean busy;
	private static short[] amounts;
	private static boolean blocked;
	private static boolean updated;

	/**
	 * Builds a 27-byte command record, fills it according to its code and
	 * pushes it onto the history.
	 */
	public static void buildCommand(int code, int x, int y, int senderId,
			int targetId, int serialId, int resultCode, int cmdTargetLow,
			int cmdTargetHigh, int extraFlag, int actionType, int subValue,
			int extra) {
		// A fresh array starts all zero; only a record taken from the history below is filled with
		// -1 first.
		byte[] record = new byte[27];
		while (recordTotal >= 80) {
			GameCanvas.fillRecord(record = popHistory(), (byte) -1);
		}
		// A record cleared to -1 gets template contents copied in before its fields are written; a
		// fresh all-zero record keeps its zeros.
		for (int i = 0; i < 50; i++) {
			if (record[0] == -1) {
				System.arraycopy(commandTemplates[i], 0, record, 0,
						record.length);
				break;
			}
		}

		// Byte 20 defaults to -1 for every code; only code 23 with targetId 1 sets it to 0.
		record[0] = (byte) code;
		record[20] = -1;
		// A value of -1 means no attacker slot, and codes 12, 25 and 26 then leave their side
		// fields unset.
		final int currentPlayer = GameCanvas.attackerSlot;
		switch (code) {
		case 1: {
			record[20] = -1;
			GameCanvas.putShort(record, 1, (short) GameCanvas.playerId);
			GameCanvas.putShort(record, 23,
					(short) GameCanvas.getOwner(currentItem));
			GameCanvas.putShort(record, 3, (short) currentItem);
			GameCanvas.putInt(record, 5, displayedValue);
			// The result byte is 0 only on screen state 0x100007 and 1 on every other screen.
			if (screenState == 0x100007) {
				record[9] = 0;
			} else {
				record[9] = 1;
			}
			record[10] = 1;

			// The unit is reset before command 113 is posted to its owner, so the owner sees it in
			// its reset state.
			GameCanvas.setUnitMode(currentItem, 0);
			GameCanvas.refreshUnit(currentItem);
			GameCanvas.resetUnit(currentItem);
			GameCanvas.setUnitStatus(currentItem, 1);

			GameCanvas.postCommand(113, GameCanvas.getShort(record, 23), -1,
					x, currentItem, -1, -1, -1, -1, -1);
			break;
		}
		case 2: {
			System.arraycopy(currentRecord, 1, record, 1, 26);
			final short unitId = GameCanvas.getShort(record, 3);
			// An unsigned owner of 65535 means no owner, so the result is forced to 1 and the
			// rating below is skipped.
			if ((GameCanvas.getShort(record, 23) & 0xFFFF) >= 65535) {
				record[9] = 1;
				break;
			}
			int primaryValue = GameCanvas.getInt(record, 5);
			final int unitValue = GameCanvas.getUnitValue(unitId);
			// A given senderId replaces the value stored at offset 5 and is the value rated below.
			if (senderId != -1) {
				primaryValue = senderId;
				GameCanvas.putInt(record, 5, (short) senderId);
			}
			if (record[10] == 1) {
				// For example, with a unit value of 200 a value of 185 is above 180 and, if the
				// earlier result was 2, gets a coin flip. A value of 170 gets 0, and 200 or more
				// gets 1.
				if (primaryValue >= unitValue) {
					record[9] = 1;
				} else if (record[9] == 2) {
					if (primaryValue > unitValue * 9 / 10) {
						record[9] = (byte) ((GameCanvas.random.nextInt() & 1) == 0 ? 0
								: 1);
					} else {
						record[9] = 0;
					}
				} else {
					record[9] = 0;
				}
			}
			// The unit state is set to 2 when the result is 0 and to 1 otherwise.
			int scoreInfo = 1;
			if (record[9] == 0) {
				scoreInfo = 2;
			}
			GameCanvas.setUnitState(unitId, scoreInfo);
			record[20] = -1;
			break;
		}
		case 3: {
			int scoreInfo = 0;
			int targetValue = 0;
			// With x at -1 the copied record keeps its fields, but score and target start at 0, so
			// byte 17 and bytes 11 to 14 are cleared.
			if (x == -1) {
				System.arraycopy(currentRecord, 1, record, 1, 26);
			} else {
				GameCanvas.putShort(record, 1, (short) GameCanvas.playerId);
				GameCanvas.putShort(record, 23, (short) GameCanvas.getOwner(x));
				GameCanvas.putShort(record, 3, (short) x);
				targetValue = y;
				scoreInfo = senderId;
				if (serialId != -1) {
					record[10] = (byte) serialId;
				} else {
					record[10] = 1;
				}
				if (resultCode != -1) {
					GameCanvas.putInt(record, 5, resultCode);
				}
			}
			record[17] = (byte) scoreInfo;
			GameCanvas.putInt(record, 11, targetValue);
			record[20] = -1;
			break;
		}
		case 4: {
			int power = 0;
			if (y == GameCanvas.playerId) {
				record[10] = 1;
				// When the player is the target, power is half the unit cost capped at faction x's
				// power; a cost of 300 gives 150, which a faction power of 100 cuts to 100.
				final int neighborhood = GameCanvas.getUnitCost(senderId) / 2;
				if (record[10] == 1) {
					if (neighborhood > GameCanvas.getFactionPower(x)) {
						power = GameCanvas.getFactionPower(x);
					} else {
						power = neighborhood;
					}
				}

				// Keeps the low four status bits and sets bits 0x10 and 0x80.
				GameCanvas.setUnitStatus(senderId,
						GameCanvas.getUnitStatus(senderId) & 0xF | 0x10 | 0x80);
			} else {
				power = GameCanvas.getUnitValue(senderId);
			}

			GameCanvas.putShort(record, 1, (short) x);
			GameCanvas.putShort(record, 23, (short) y);
			GameCanvas.putShort(record, 3, (short) senderId);
			GameCanvas.putInt(record, 5, power);
			record[9] = -1;
			record[20] = -1;
			break;
		}
		case 5: {
			System.arraycopy(currentRecord, 1, record, 1, 26);
			final int unitId = GameCanvas.getShort(record, 23) & 0xFFFF;
			final short unitSpec = GameCanvas.getShort(record, 3);
			int unitCost = GameCanvas.getUnitCost(unitSpec);
			// Raises the cost by 30 percent with integer math, for example 100 becomes 130.
			unitCost += (unitCost * 3) / 10;

			final int value = GameCanvas.getInt(record, 5);
			// For the player's own unit the result byte is 0xFF (-1) when the value is at or below
			// the raised cost, and 0 otherwise.
			if (unitId == GameCanvas.playerId) {
				int finalValue = value;
				if (senderId != -1) {
					finalValue = senderId;
				}
				GameCanvas.putInt(record, 5, finalValue);

				if (record[10] == 1) {
					if (finalValue <= unitCost) {
						record[9] = (byte) 0xFF;
					} else {
						record[9] = 0;
					}
				}
			} else {
				if (record[10] == 1) {
					// For other owners the result byte is 0xFF at or above the cost and a coin
					// flip from 80 percent of it upward. With a cost of 130, the coin flip starts
					// at 104.
					if (value >= unitCost) {
						record[9] = (byte) 0xFF;
					} else if (value >= (unitCost * 8) / 10) {
						record[9] = (byte) ((GameCanvas.random.nextInt() & 1) == 0 ? 0
								: 0xFF);
					} else {
						record[9] = 0;
					}
				}
			}

			if ((GameCanvas.getShort(record, 23) & 0xFFFF) == GameCanvas.playerId) {
				GameCanvas.setUnitState(unitSpec, 1);
			}
			break;
		}
		case 6: {
			System.arraycopy(currentRecord, 1, record, 1, 26);
			final short unitSpec = GameCanvas.getShort(record, 3);
			final int selfItem = GameCanvas.getShort(record, 1) & 0xFFFF;
			final int unitId = GameCanvas.getShort(record, 23) & 0xFFFF;
			// Strength is drawn at random and stored in byte 17 on both paths below. The unit's
			// odds go at offset 11.
			final int strength = GameCanvas.randomRange(1, 5);
			final int localOdds = GameCanvas.getStrength(unitSpec, true);
			GameCanvas.putInt(record, 11, localOdds);

			// If another owner already holds a positively scored code 6 for this unit, the
			// player's record gets result 0 without scoring.
			if (unitId == GameCanvas.playerId
					&& hasMatchingCommand(unitSpec, selfItem)) {
				record[15] = 0;
				record[17] = (byte) strength;
				break;
			}
			if (record[10] == 1) {
				final int score = computeScore(unitSpec, localOdds, strength,
						GameCanvas.getShort(record, 23) & 0xFFFF,
						GameCanvas.getShort(record, 1) & 0xFFFF, false);
				// A score of 45 or more is stored as the result, 40 to 44 is stored or zeroed on a
				// coin flip, and anything lower gives 0.
				if (score >= 45) {
					record[15] = (byte) score;
				} else {
					if (score >= 40) {
						record[15] = (GameCanvas.random.nextInt() & 1) == 0 ? (byte) score
								: (byte) 0;
					} else {
						record[15] = 0;
					}
				}
			}
			record[17] = (byte) strength;
			if (unitId == GameCanvas.playerId) {
				GameCanvas.setUnitState(unitSpec, 3);
			}
			break;
		}
		case 7: {
			int id = GameCanvas.getOwner(x);
			GameCanvas.putShort(record, 1, (short) id);
			GameCanvas.putShort(record, 23, (short) id);
			GameCanvas.putShort(record, 3, (short) x);
			// A zero fallbackTarget falls through to primaryTarget.
			int value = fallbackTarget;
			if ((value) == 0) {
				value = primaryTarget;
			}
			GameCanvas.putInt(record, 11, value);
			record[17] = (byte) (distanceBase + 1);
			break;
		}
		case 12: {
			record[1] = (byte) GameCanvas.battleSetting;
			record[2] = (byte) GameCanvas.battleOption;
			record[17] = 4;

			if (currentPlayer != -1) {
				int firstOffset, secondOffset;
				// attackerFirst decides which of offsets 3 and 5 holds the attacker's faction, and
				// the defender takes the other.
				if (GameCanvas.attackerFirst) {
					firstOffset = 3;
					secondOffset = 5;
				} else {
					firstOffset = 5;
					secondOffset = 3;
				}
				GameCanvas.putShort(record, firstOffset,
						GameCanvas.slotFactions[currentPlayer]);
				GameCanvas.putShort(record, secondOffset,
						GameCanvas.slotFactions[GameCanvas.defenderSlot]);
				GameCanvas.lastDefender = GameCanvas.slotFactions[GameCanvas.defenderSlot];
			}
			break;
		}
		case 15:
			GameCanvas.putShort(record, 1, (short) x);
			record[3] = (byte) GameCanvas.randomRange(0, 2);
			record[17] = 4;
			break;
		case 18:
		case 19:
			GameCanvas.putShort(record, 1, (short) x);
			break;
		case 21:
			record[0] = (byte) code;
			GameCanvas.putInt(record, 1, x);
			record[17] = 4;
			break;
		case 23: {
			record[0] = (byte) code;
			int selfItem;
			if ((selfItem = GameCanvas.getOwner(x)) >= 65535) {
				selfItem = GameCanvas.playerId;
			}
			GameCanvas.putShort(record, 1, (short) selfItem);
			GameCanvas.putShort(record, 23, (short) selfItem);
			GameCanvas.putShort(record, 3, (short) x);
			record[17] = 4;
			if (targetId == 1) {
				if (code == 23 && selfItem == GameCanvas.playerId) {
					GameCanvas.clearUnitState(x);
				} else {
					GameCanvas.setUnitState(x, 2);
				}
				record[20] = 0;
			}
			break;
		}
		case 24:
			GameCanvas.putShort(record, 1, (short) x);
			GameCanvas.putShort(record, 23, (short) y);
			GameCanvas.putShort(record, 3, (short) senderId);
			GameCanvas.putInt(record, 5, targetId);
			record[17] = 4;
			GameCanvas.setUnitStatus(senderId,
					(GameCanvas.getUnitStatus(senderId) & 0xF | 0x20) & 0x7F);
			break;
		case 25: {
			if (currentPlayer != -1) {
				GameCanvas.putShort(record, 1,
						GameCanvas.slotFactions[currentPlayer]);
				GameCanvas.putShort(record, 3,
						GameCanvas.slotFactions[GameCanvas.defenderSlot]);

				byte myRule = GameCanvas
						.getFactionLevel(GameCanvas.slotFactions[currentPlayer]);
				byte odds = GameCanvas
						.getFactionLevel(GameCanvas.slotFactions[GameCanvas.defenderSlot]);
				// The side that moves first gets a fifth more level, with integer division, so 12
				// becomes 14.
				if (GameCanvas.attackerFirst) {
					myRule += myRule / 5;
				} else {
					odds += odds / 5;
				}
				int rule = 2;
				// rate the two sides against each other
				if (odds > myRule + 6) {
					rule = 4;
				} else if (odds > myRule + 3) {
					rule = 3;
				} else if (myRule > odds + 6) {
					rule = 0;
				} else if (myRule > odds + 3) {
					rule = 1;
				}
				lastDirection = rule;
				record[5] = (byte) rule;

				// The defender's faction picks a byte from factionTable with a stride of 10 per
				// faction, starting at index 35.
				int tableIndex = 35 + 10 * GameCanvas.slotFactions[GameCanvas.defenderSlot];
				record[6] = GameCanvas.factionTable[tableIndex];
				record[7] = (byte) GameCanvas.battleSetting;
			}
			break;
		}
		case 26: {
			if (currentPlayer != -1) {
				GameCanvas.putShort(record, 1,
						GameCanvas.slotFactions[currentPlayer]);
				GameCanvas.putShort(record, 3,
						GameCanvas.slotFactions[GameCanvas.defenderSlot]);

				// Only the extreme ratings are turned into byte 5 here. A 4 becomes 0 and a 0
				// becomes 1, and other values leave byte 5 as it was.
				if (lastDirection == 4) {
					record[5] = 0;
				} else if (lastDirection == 0) {
					record[5] = 1;
				}

				record[6] = (byte) GameCanvas.battleSetting;

				byte v;
				// The first column of choiceGrid rows 0 and 1 is written to bytes 7 and 8, with
				// the order swapped by attackerFirst.
				if (GameCanvas.attackerFirst) {
					v = (byte) choiceGrid[0][0];
				} else {
					v = (byte) choiceGrid[1][0];
				}
				record[7] = v;
				if (GameCanvas.attackerFirst) {
					v = (byte) choiceGrid[1][0];
				} else {
					v = (byte) choiceGrid[0][0];
				}
				record[8] = v;
			}
			break;
		}
		case 27:
		case 28:
		case 29:
			break;
		case 34:
			record[0] = (byte) code;
			record[20] = -1;
			break;
		case 61:
		case 62:
		case 63:
			record[0] = (byte) code;
			GameCanvas.putShort(record, 1, (short) x);
			GameCanvas.putShort(record, 3, (short) serialId);
			GameCanvas.putInt(record, 5, extraFlag);
			record[15] = (byte) resultCode;
			GameCanvas.putShort(record, 23, (short) senderId);
			GameCanvas.putShort(record, 25, (short) y);
			record[10] = (byte) cmdTargetHigh;
			record[17] = 4;
			break;
		case 116:
			record[0] = (byte) code;
			GameCanvas.putShort(record, 1, (short) x);
			GameCanvas.putShort(record, 23, (short) y);
			GameCanvas.putShort(record, 3, (short) senderId);
			record[25] = -1;
			record[26] = 0;
			GameCanvas.putInt(record, 5, extraFlag);
			record[9] = (byte) cmdTargetLow;
			record[10] = (byte) cmdTargetHigh;
			GameCanvas.putInt(record, 11, actionType);
			record[17] = (byte) subValue;
			break;
		default: {
			// build 'record' according to layout.
			record[0] = (byte) code;
			GameCanvas.putShort(record, 1, (short) x);
			GameCanvas.putShort(record, 23, (short) y);
			GameCanvas.putShort(record, 3, (short) senderId);
			GameCanvas.putShort(record, 25, (short) targetId);
			GameCanvas.putShort(record, 5, (short) serialId);

			record[7] = (byte) resultCode;
			// resultCode is stored low byte first across bytes 7 and 8.
			record[8] = (byte) (resultCode >> 8);
			record[9] = (byte) cmdTargetLow;
			record[10] = (byte) cmdTargetHigh;
			// extraFlag is stored divided by 10, so 1234 becomes 123.
			GameCanvas.putShort(record, 11, (short) (extraFlag / 10));
			record[13] = (byte) actionType;
			record[15] = (byte) subValue;
			record[17] = 4;
			break;
		}
		}
		// Byte 16 is decided by the checks below in order, and later checks override earlier ones.
		// For example, a code 3 record in phase 2 ends at 2 even when targetId is 1.
		if (targetId == 1 && code > 0 && code <= 6) {
			record[16] = 0;
		} else {
			record[16] = (byte) 0xff;
		}
		if (code == 5 && x != -1) {
			record[16] = 0x0;
		}
		if (code == 3
				&& (GameCanvas.gamePhase == 2 || GameCanvas.gamePhase == 7)) {
			record[16] = 0x2;
		}
		if (code == 3 && record[15] == 1 && x < GameCanvas.baseUnitCount) {
			record[16] = 0x2;
		}
		record[18] = (byte) GameCanvas.gamePhase;
		record[19] = (byte) GameCanvas.turnCount;
		// Byte 22 carries the extra argument only for codes 108 to 119.
		if (code >= 108 && code <= 119) {
			record[22] = (byte) extra;
		}
		pushHistory(record);
		// The layout is recomputed only when the push leaves exactly 50 records and screen state
		// 0x85 or 0x406 is showing.
		if (recordTotal == 50) {
			if ((screenState == 0x85) || (screenState == 0x406)) {
				computeScrollLayout();
			}
		}
	}

	/**
	 * Whether the history holds a code 6 command for the unit with a positive
	 * score, sent by another owner than the given one (any owner for -1).
	 */
	private static boolean hasMatchingCommand(int unitId, int ownerId) {
		// Checks every history entry and returns on the first code 6 record for the unit whose
		// score byte, read unsigned, is above zero.
		for (int i = 0; i < recordTotal; i++) {
			byte[] cmd;
			byte cmdType = (cmd = getHistoryEntry(i))[0];
			final short target = GameCanvas.getShort(cmd, 3);
			if (cmdType != 6 || target != unitId) {
				continue;
			}
			final short mCur = GameCanvas.getShort(cmd, 1);
			// An ownerId of -1 accepts any sender; otherwise the sender at offset 1 must differ
			// from it.
			if ((ownerId == -1 || ownerId != -1 && mCur != ownerId)
					&& ((cmd[15] & 0xFF) > 0)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Lists the player's units with no passenger count above zero and fatigue under 40 into
	 * candidateUnits from index 0. When any are found and noWait is set, it dispatches code 8.
	 */
	private static void collectIdleUnits(boolean noWait) {
		itemCount3 = 0;
		int r = 0;
		for (int j = 0; j < GameCanvas.getUnitCount(GameCanvas.playerId); j++) {
			int idx;
			if ((idx = GameCanvas.getUnitAt(GameCanvas.playerId, j)) == -1) {
				continue;
			}
			final int passenger = GameCanvas.getUnitInfo(idx, 3);
			final int fatigue = GameCanvas.getFatigue(idx);
			if (passenger > 0 || fatigue >= 40) {
				continue;
			}
			candidateUnits[r++] = (short) idx;
			itemCount3++;
		}
		if (itemCount3 != 0 && noWait) {
			dispatchDefault(8, -1, -1, -1, -1);
		}
	}

	/** Returns 0 when forced, otherwise the odds part plus the unit fit. */
	private static int computeScore(int unitId, int odds, int strength,
			int ownerId, int senderId, boolean force) {
		// Scores as zero when force is set, so callers that pass force get 0 whatever the odds.
		int count = 0;
		final int t = (ownerId & 0xFFFF);
		final int r = (senderId & 0xFFFF);
		if (!force) {
			int w;
			// The odds are taken as a percentage of the unit's strength and mapped to 0 to 40
			// points. For example, 150 gives 35 and 70 gives 18, while 200 or more gives 40 and
			// under 25 gives 0.
			if ((w = (odds * 100 / GameCanvas.getStrength(unitId, true))) >= 200) {
				w = 40;
			} else if (w >= 100) {
				w = 30 + (w - 100) * 10 / 100;
			} else if (w >= 25) {
				w = (w - 25) * 30 / 75;
			} else {
				w = 0;
			}
			count += w;
			count += evaluateUnitFit(unitId, t, r, strength);
		}
		return count;
	}

	/**
	 * Decides the result of a pending command record and sends the follow-up
	 * command.
	 *
	 * @return the decided result: 0, 1 or 2.
	 */
	private static int applyCommandResult(final byte command[]) {
		int suppressed = 0;
		final int t = GameCanvas.getShort(command, 1) & 0xFFFF;
		final int r = GameCanvas.getShort(command, 23) & 0xFFFF;
		final int limitIdx = GameCanvas.getInt(command, 11);
		final int value1 = GameCanvas.getInt(command, 5);
		final int delayIdx = command[17];
		final short self = GameCanvas.getShort(command, 3);
		// Records with no owner at offset 23 are always rated by score.
		if (r >= 65535) {
			command[10] = 1;
		}
		int delay;
		if (command[10] == 1) {
			final int score = computeScore(self, limitIdx, delayIdx, r, t, false);
			// A score of 55 accepts with result 1. With an earlier result of 2, a score of 53 or
			// 54 is a coin flip. Otherwise 50 to 54 gives a tentative 2, and anything lower gives
			// 0.
			if (score >= 55) {
				command[15] = 1;
				delay = 1;
			} else {
				if (command[15] == 2) {
					if (score >= 53) {
						command[15] = (byte) ((GameCanvas.random.nextInt() & 1) == 0 ? 0
								: 1);
						delay = command[15];
					} else {
						command[15] = 0;
						delay = 0;
					}
				} else {
					if (score >= 50) {
						command[15] = 2;
						delay = 2;
					} else {
						command[15] = 0;
						delay = 0;
					}
				}
			}
			// Phases 2 and 7 force a rejection and set suppressed, which stops the follow-up
			// command and the unit state change below.
			if (GameCanvas.gamePhase == 2 || GameCanvas.gamePhase == 7) {
				command[15] = 0;
				delay = 0;
				suppressed = 1;
			}
		} else {
			GameCanvas.getUnitStatus(self);
			final int score = computeScore(self, -1, -1, t, r, true);
			if (score >= 100) {
				command[15] = 1;
				delay = 1;
			} else {
				command[15] = 0;
				delay = 0;
			}
			if (GameCanvas.gamePhase == 2 || GameCanvas.gamePhase == 7) {
				command[15] = 0;
				delay = 0;
				suppressed = 1;
			}
		}
		// An accepted record posts command 116 to the owner at offset 23; result 2 posts nothing.
		if (command[15] == 1) {
			GameCanvas.postCommand(116, r, self, -1, -1, 1, command[10], value1,
					limitIdx, delayIdx);
		} else if (command[15] == 0) {
			if (suppressed == 0) {
				GameCanvas.setUnitState(self, 2);
				GameCanvas.postCommand(115, t, -1, -1, self, -1, -1, limitIdx,
						-1, -1);
			}
			// The damage is added for a rejection from the player even when the follow-up is
			// suppressed.
			if (t == GameCanvas.playerId) {
				accumulatedDamage += value1;
			}
		}
		return delay;
	}

	/**
	 * Adds points for fatigue, the ownership gap between the two factions, a text match and a
	 * player bonus, which computeScore adds to its odds points.
	 */
	private static int evaluateUnitFit(final int myCur, final int mCur,
			final int mShown, final int strength) {
		int count = 0;
		final int fatigue = GameCanvas.getFatigue(myCur);
		// Tired units score their strength and fresh ones score 5 minus it; fatigue of 22 to 29
		// scores a flat 5.
		if (fatigue >= 30) {
			count += strength;
		} else if (fatigue <= 21) {
			count += (5 - strength);
		} else {
			count += 5;
		}

		// A unit with no owner gets a flat 40 in place of the faction comparison.
		if (GameCanvas.getOwner(myCur) >= 65535) {
			count += 10;
			count += 30;
		} else {
			int w;
			// The level gap is clamped to -5 to 5 and then shifted, so it adds 0 to 10.
			if ((w = GameCanvas.getFactionLevel(mShown)
					- GameCanvas.getFactionLevel(mCur)) < -5) {
				w = -5;
			}
			if (w > 5) {
				w = 5;
			}
			count += w + 5;

			// Each step of rank difference is worth 15. For example, rank 4 against rank 3 gives
			// (1 + 1) × 15 = 30, and rank 2 against 3 gives 0.
			int d = GameCanvas.getFactionRank(mCur)
					- GameCanvas.getFactionRank(mShown) + 1;
			count += d * 15;
		}
		if (GameCanvas.getUnitText(myCur, 3).equals(
				GameCanvas.getText(GameCanvas.factionTextIds[GameCanvas
						.getFactionIndex(mCur)]))) {
			count += 5;
		}
		if (mCur == GameCanvas.playerId) {
			count += (GameCanvas.playerBonus << 1);
		}
		return count;
	}

	private static void planActions() {
		// Random probing runs only on turns divisible by 3, including turn 0.
		final boolean wait = GameCanvas.turnCount % 3 == 0;
		if (wait) {
			int x = 0;
			final int[] listEn = new int[30];
			for (int k = 0; k < listEn.length; ++k) {
				listEn[k] = -1;
			}
			// pick a few random idle units of the player
			for (int enemy = 0; enemy < GameCanvas.randomRange(0, 3); ++enemy) {
				int idx;
				if ((idx = GameCanvas.getUnitAt(GameCanvas.playerId,
						GameCanvas.randomRange(1,
								GameCanvas.getUnitCount(GameCanvas.playerId)))) == -1) {
					continue;
				}
				final int fatigue = GameCanvas.getUnitStatus(idx);
				final boolean flag = GameCanvas.getUnitInfo(idx, 4) == 1;
				if (fatigue != 0 || flag) {
					continue;
				}
				listEn[x] = idx;
				++x;
			}
			final int[] availUnitList = new int[10];
			// r is not reset between units, so factions found for earlier units stay in the pool
			// for later ones.
			int r = 0;
			int[][] commandList = new int[3][2];
			for (int ally = 0; ally < x; ++ally) {
				if (listEn[ally] == -1) {
					continue;
				}
				// other factions with few units and enough power
				for (int j = 0; j < GameCanvas.factionCount; ++j) {
					if (j != GameCanvas.playerId
							&& GameCanvas.getUnitCount(j) <= 25) {
						// A faction qualifies when six tenths of its power, taken after integer
						// division by 10, beats the unit's strength. For example, power 95 gives
						// 54.
						if (GameCanvas.getFactionPower(j)
								/ 10
								* 6 > GameCanvas.getStrength(listEn[ally],
								false)) {
							if (r < availUnitList.length) {
								availUnitList[r] = j;
								++r;
							}
						}
					}
				}
				short selected = -1;
				boolean flag = true;
				if (r == 0) {
					flag = false;
				} else {
					selected = (short) availUnitList[GameCanvas
							.randomRange(0, r - 1)];
					// skip pairs that were already sent
					for (int k = 0; k < ally; ++k) {
						if (commandList[k][0] == selected
								&& commandList[k][1] == listEn[ally]) {
							flag = false;
						}
					}
					// Nothing is dispatched while the player has 16 units or fewer.
					if (GameCanvas.getUnitCount(GameCanvas.playerId) <= 16) {
						flag = false;
					}
				}
				if (flag) {
					dispatchDefault(4, selected, GameCanvas.playerId,
							listEn[ally], 0);
					commandList[ally][0] = selected;
					commandList[ally][1] = listEn[ally];
				}
			}
		}
		for (int i = 0; i <= GameCanvas.getUnitCount(GameCanvas.playerId); ++i) {
			int idx;
			if ((idx = GameCanvas.getUnitAt(GameCanvas.playerId, i)) == -1) {
				continue;
			}

			final int fatigue = GameCanvas.getUnitStatus(idx);
			final boolean flag = GameCanvas.getUnitInfo(idx, 4) == 1;
			// Only units with status 1 whose info 4 is not 1 are handled in this loop.
			if (fatigue != 1 || flag) {
				continue;
			}
			itemCount3 = 0;
			final int mad = GameCanvas.getStrength(idx, false);
			int r = 0;
			for (int myCur = 0; myCur < GameCanvas.factionCount; ++myCur) {
				// A faction other than the player qualifies with at least half its power above the
				// unit's strength and passes a random draw of 0 to 3 only when the draw is at most
				// 2.
				if (GameCanvas.getFactionPower(myCur) / 2 > mad) {
					if (GameCanvas.randomRange(0, 3) <= 2
							&& myCur != GameCanvas.playerId) {
						candidateUnits[r++] = (short) myCur;
						itemCount3++;
					}
				}
			}

			int n2;
			// Any positively scored code 6 for the unit, from any sender, stops new commands for
			// it.
			if (hasMatchingCommand(idx, -1)) {
				n2 = 0;
			} else {
				n2 = GameCanvas.randomRange(0, 3);
			}
			if (n2 > 0 && itemCount3 > 0) {
				if (itemCount3 > n2) {
					// a random run of n2 candidates
					final int start = GameCanvas.randomRange(0, itemCount3 - n2 - 1);
					for (int j = 0; j < n2; ++j) {
						short ally;
						if (!isAssigned(ally = candidateUnits[start + j], idx)
								&& GameCanvas.getUnitCount(GameCanvas.playerId) > 16) {
							dispatchDefault(4, ally, GameCanvas.playerId, idx,
									-1);
						}
					}
				} else {
					// With n2 or fewer candidates, all of them are sent, still only when the
					// player has more than 16 units.
					if (GameCanvas.getUnitCount(GameCanvas.playerId) > 16) {
						for (int j = 0; j < itemCount3; ++j) {
							dispatchDefault(4, candidateUnits[j],
									GameCanvas.playerId, idx, -1);
						}
					}
				}
			}
		}
	}
}
