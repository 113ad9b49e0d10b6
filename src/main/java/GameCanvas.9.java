/*
 * A J2ME canvas that keeps the game's shared state in static fields and reacts to the platform's
 * hide and show notifications by pausing, swapping settings and resetting interface state.
 * buildHints sets numbered flags in hintFlags for one key code and opens and closes HintTree
 * levels around them. findMatchingRules then compares each hintTable row with the fixed rule rows
 * in dataTable, and every match goes to Game.addHint. readString reads a rule's text from the same
 * table. rescaleLayout rescales stored quantities by the ratio of two levelScale entries, and
 * outside one screen range it needs two calls before it applies.
 */
import javax.microedition.lcdui.Canvas;

public class GameCanvas extends Canvas implements Runnable {
	public static long timestamp;
	public static int gameState = 1;
	private static boolean paused2;
	private static int cursorRow;
	static int cardCount;
	static int suitCount;
	static int[] groupSizes = new int[13];
	private static byte[] bitIndex = { 0, 1, 2, 3, 4, 5, 6, 7 };
	protected static boolean highContrast;
	protected static boolean resumePending;
	static int[][] cellValues;
	protected static int hintLevel;
	public static int selectedRow;
	public static boolean paused, dirty;
	/**
	 * Indexed by card; column 1 holds the rank byte, which the hint code masks with 255 so it
	 * compares as unsigned.
	 */
	protected static byte[][] cardRankTable;
	protected static int currentCard;
	protected static byte[] workBuffer;
	public static int idleTicks;
	public static short emptyCode;
	protected static int levelA;
	public static int roundCount;
	public static int baseHp;
	public static int bestTime;
	public static int panelWidth;
	public static int balance;
	public static int clock;
	public static byte[] blockStore;
	public static byte[] hintBuffer;
	public static int boardMode;
	public static int rowsLeft;
	public static int difficulty2;
	private static boolean pendingReset;
	public static int linkedTile;
	private static int animX;
	private static int animStep;
	public static byte[] cardFlags;
	public static boolean scoringEnabled;
	private static int[] selectionIndices;
	private static boolean hidden;
	protected static boolean hideRequested, showRequested;
	static boolean canvasReady;
	public static byte[] hintFlags;
	public static int hintCount, hintIndex;
	public static byte[][] hintTable;
	/**
	 * Holds 54 rule rows of rowStride bytes, followed by a text area. Each row has pattern bytes
	 * in 0..columnOffset-3, a rule type at columnOffset-2 and a difficulty gate at columnOffset-1.
	 * It also holds a 16-bit text offset at columnOffset and a text length byte at columnOffset+2.
	 */
	public static byte[] dataTable;
	private static int rowStride;
	private static int columnOffset;
	public static int levelIndex;
	public static short[] levelScale;
	/**
	 * A value of -1 means no rescale is waiting; any other value is the index that rescaleLayout
	 * will apply on its next call.
	 */
	private static int pendingScale;

	/** Adds a bonus to the score and sets a flag if scoring is enabled and the selection matches. */
	public static void addBonusIfSelected() {
		if (scoringEnabled) {
			if (matchesSequence(selectionIndices)) {
				Game.score += 200;
				Game.bonusFlags |= 8;
			}
		}
	}

	protected void hideNotify() {
		Game.suspended = true;
		Game.pauseRequested = true;
		// In state 4 the stored setting takes the active one, and the active setting only gets the
		// old stored value if it was 0. showNotify copies the stored value back.
		stopTrack();
		if (gameState == 4) {
			int saved = Game.storedSetting;
			Game.storedSetting = Game.activeSetting;
			if (Game.activeSetting == 0) {
				Game.activeSetting = saved;
			}
		}

		hidden = true;
		hideRequested = true;
		idleTicks = 0;
		// This uses the same screen id that showNotify checks when it resets menuIndex, so a
		// resumed pause menu starts at its first entry.
		if (gameState == 4 && !Game.pauseDisabled) {
			setState(2);
			ScreenManager.showScreen(8388608);
			paused = true;
		}

	}

	protected void showNotify() {
		Game.refreshPending = true;
		showRequested = true;
		hidden = false;
		Game.layoutDirty = true;
		resetCounters();
		Game.fullRedraw = true;
		Game.needsRedraw = true;
		dirty = true;
		if (gameState == 4) {
			Game.activeSetting = Game.storedSetting;
		}

		if (gameState == 5 && !highContrast) {
			resumePending = true;
		}

		if (Game.screenId != 521 && Game.screenId != 513 && Game.screenId != 8388618 && Game.screenId != 262 && Game.screenId != 514 && Game.screenId != 1048580 && Game.screenId != 4194306 && Game.screenId != 257 && Game.screenId != 258 && Game.screenId != 8388615 && Game.screenId != 8388611 && Game.screenId != 52) {
			// The listed screens keep their hint level. The state checks further down run after
			// this clearing, so states 1 and 9 always end with hintLevel 1.
			hintLevel = 0;
		}

		if (Game.promptActive) {
			Game.promptStep = 2;
		}

		if (Game.screenId == 8388608) {
			Game.menuIndex = 0;
		}

		// Back mode is 0 only on the first entry of screen 16384 or on screen 0. A pending
		// resetBackMode below overrides this once and then clears itself.
		if (Game.screenId == 16384 && Game.menuIndex == 0 || Game.screenId == 0) {
			Game.backMode = 0;
		} else {
			Game.backMode = 1;
		}

		if (Game.screenId != 513 && Game.screenId != 257 && Game.screenId != 8388615 && Game.screenId != 1048580 && Game.screenId != 8388618 && Game.screenId != 262 && Game.screenId != 52) {
			selectedRow = 0;
		}

		if (gameState == 1) {
			hintLevel = 1;
		}

		if (gameState == 9) {
			hintLevel = 1;
		}

		if (Game.resetBackMode) {
			Game.backMode = 0;
			Game.resetBackMode = false;
		}

		Game.keyHeld = false;
		if (Game.soundState == 4) {
			Game.soundState = 3;
		}

		Game.tickCount = 0;
		Game.reloadResources();
		// State 8 is entered again through setState so that its setup runs after resources reload.
		if (gameState == 8) {
			setState(8);
		}

		Renderer.setRegion(0, 0, 240, 320);
		// This is set last, after the layout region is fixed.
		canvasReady = true;
	}

	public static void dealRandomCard(int target) {
		int card;
		// The loop redraws until a card has fewer than 28 row items and differs from emptyCode. At
		// least one card must qualify, or the loop never ends.
		for (card = randomRange(0, cardCount - 1); countRowItems(card) >= 28 || card == emptyCode; card = randomRange(0, cardCount - 1)) {
		}

		Rules.assignCard(target, card);
	}

	public static void buildHints(int keyCode, int posX, int posY, int endX, int endY, int variant, int delay, int duration, int tileIndex, int col) {
		hintCount = 0;
		hintIndex = 0;

		for (int n = 0; n < hintFlags.length; ++n) {
			hintFlags[n] = 0;
		}

		// The pattern table is cleared on every call so rows from an earlier key code cannot match
		// again.
		for (int row = 0; row < hintTable.length; ++row) {
			for (int n = 0; n < hintTable[row].length; ++n) {
				hintTable[row][n] = 0;
			}
		}

		// Odd levels below 10 read their slot from Game.altSlots instead of Game.slots.
		int useAlt = (levelA & 1) != 0 && levelA < 10 ? 1 : 0;
		byte[] order = Game.getOrder(groupSizes[levelA], 0);
		// The slot comes from the previous round and is clamped to index 0. For example,
		// roundCount 3 reads entry 2, and roundCount 0 reads entry 0.
		byte slot = (byte) (useAlt != 0 ? Game.altSlots[roundCount > 0 ? roundCount - 1 : 0] : Game.slots[roundCount > 0 ? roundCount - 1 : 0]);
		int linked = linkedTile;
		byte ownTally = 0;
		byte otherTally = 0;
		if (keyCode == 110) {
			// Which tally counts as own depends on whether the current owner equals emptyCode;
			// otherTally always takes the other row.
			ownTally = (byte) (Game.currentOwner == emptyCode ? Game.tallies[0][0] : Game.tallies[1][0]);
			otherTally = (byte) (Game.currentOwner != emptyCode ? Game.tallies[0][0] : Game.tallies[1][0]);
		}

		// Example: max health 30, base value 10, balance 4 and gain minus loss of -6 give margin
		// 30+72-6=96 and full 120. With clock 250, 96 is below 125, so low is true even though 96
		// is not below 60.
		int margin = getMaxHealth(emptyCode) + (getBaseValue(emptyCode) - balance) * 12 + (Game.gain - Game.loss);
		int full = getBaseValue(emptyCode) * 12;
		boolean low = false;
		if (margin < full >> 1 || margin < clock >> 1) {
			low = true;
		}

		// HintTree.push/pop open and close a level, begin/commit bracket an entry
		switch (keyCode) {
			case 109:
				hintFlags[0] = 1;
				HintTree.push();
				// Any positive multiple of 10 is also a multiple of 5, so on those rows both
				// blocks run.
				if (rowsLeft % 5 == 0 && rowsLeft > 0) {
					HintTree.begin();
					if ((cardRankTable[currentCard][1] & 255) < (cardRankTable[linked][1] & 255)) {
						hintFlags[7] = 1;
						hintFlags[5] = 1;
						HintTree.push();
						HintTree.pop();
					}
				}

				if (rowsLeft % 10 == 0 && rowsLeft > 0) {
					HintTree.begin();
					hintFlags[5] = 1;
					HintTree.push();
					// This fires when the current rank exceeds the rank at order[size-3] by 1 or
					// 2. For example, 12 against 10 gives 2 and sets flag 15.
					if ((cardRankTable[currentCard][1] & 255) - (cardRankTable[order[groupSizes[levelA] - 3]][1] & 255) < 3 && (cardRankTable[currentCard][1] & 255) - (cardRankTable[order[groupSizes[levelA] - 3]][1] & 255) > 0 && rowsLeft % 10 == 0 && rowsLeft > 0) {
						HintTree.begin();
						hintFlags[15] = 1;
						HintTree.commit();
					}

					// Flag 14 is set if the order[0], order[2] or order[slot] rank is 1 or 2 above
					// the current card. The slot term only counts when both roundCount and slot
					// are not -1.
					if ((cardRankTable[order[0]][1] & 255) - (cardRankTable[currentCard][1] & 255) < 3 && (cardRankTable[order[0]][1] & 255) - (cardRankTable[currentCard][1] & 255) > 0 || (cardRankTable[order[2]][1] & 255) - (cardRankTable[currentCard][1] & 255) < 3 && (cardRankTable[order[2]][1] & 255) - (cardRankTable[currentCard][1] & 255) > 0 || roundCount != -1 && slot != -1 && (cardRankTable[order[slot]][1] & 255) - (cardRankTable[currentCard][1] & 255) < 3 && (cardRankTable[order[slot]][1] & 255) - (cardRankTable[currentCard][1] & 255) > 0) {
						if (rowsLeft % 10 == 0 && rowsLeft > 0) {
							HintTree.begin();
							hintFlags[14] = 1;
							HintTree.commit();
						}
					}

					if ((cardRankTable[currentCard][1] & 255) - (cardRankTable[order[groupSizes[levelA] - 4]][1] & 255) < 3 && (cardRankTable[currentCard][1] & 255) - (cardRankTable[order[groupSizes[levelA] - 3]][1] & 255) > 0 && rowsLeft % 10 == 0 && rowsLeft > 0) {
						HintTree.begin();
						hintFlags[5] = 1;
						hintFlags[13] = 1;
						HintTree.commit();
					}

					HintTree.pop();
				}

				HintTree.pop();
				break;
			case 110:
				hintFlags[1] = 1;
				HintTree.push();
				// In board mode 1, rows whose index ends in 9 get flag 8 while their block value
				// is below 3.
				if (blockStore[rowsLeft] < 3 && rowsLeft % 10 == 9 && boardMode == 1) {
					HintTree.begin();
					hintFlags[8] = 1;
					HintTree.commit();
				}

				if (ownTally > otherTally) {
					HintTree.begin();
					hintFlags[2] = 1;
					hintFlags[5] = 1;
					HintTree.push();
					if (rowsLeft > 1 && blockStore[rowsLeft - 1] >= 3 && blockStore[rowsLeft] < 3 && rowsLeft >= 3) {
						hintFlags[8] = 1;
						HintTree.commit();
					}

					if (rowsLeft > 1 && groupSizes[levelA] - 1 - blockStore[rowsLeft - 1] < 3 && groupSizes[levelA] - 1 - blockStore[rowsLeft] >= 3 && rowsLeft % 10 == 9) {
						HintTree.begin();
						hintFlags[11] = 1;
						HintTree.commit();
					}

					if (otherTally == 1) {
						HintTree.begin();
						hintFlags[49] = 1;
						HintTree.commit();
					}

					// Since own leads here, the lead is at least 1. A lead of 1 or 2 reaches the
					// flag 39 branch below, and a lead of 3 or more sets flag 38, so exactly one
					// of the two fires.
					if (ownTally - otherTally > 2) {
						HintTree.begin();
						hintFlags[38] = 1;
						if (otherTally == 1) {
							hintFlags[49] = 1;
						}

						HintTree.commit();
					}

					if (ownTally - otherTally < 3) {
						HintTree.begin();
						hintFlags[39] = 1;
						HintTree.push();
						if (ownTally == 1 && otherTally == 0) {
							HintTree.begin();
							hintFlags[40] = 1;
							HintTree.commit();
						}

						HintTree.pop();
					}

					// The shift binds more loosely than the subtraction, so this is (size-1)*2 ==
					// rowsLeft+1. For example, a group size of 6 needs rowsLeft 9.
					if (boardMode == 1 && groupSizes[levelA] - 1 << 1 == rowsLeft + 1 && (slot == -1 || slot != -1 && blockStore[rowsLeft] <= slot)) {
						HintTree.begin();
						hintFlags[58] = 1;
						HintTree.commit();
					}

					HintTree.pop();
				} else if (ownTally == otherTally) {
					HintTree.begin();
					hintFlags[4] = 1;
					hintFlags[5] = 1;
					HintTree.push();
					if ((cardRankTable[currentCard][1] & 255) < (cardRankTable[linked][1] & 255) && rowsLeft % 10 == 9) {
						HintTree.begin();
						hintFlags[7] = 1;
						HintTree.commit();
					}

					if ((cardRankTable[order[2]][1] & 255) - (cardRankTable[currentCard][1] & 255) > 0 && (cardRankTable[order[2]][1] & 255) - (cardRankTable[currentCard][1] & 255) < 3 && rowsLeft >= 3 && rowsLeft % 10 == 9) {
						HintTree.begin();
						hintFlags[14] = 1;
						HintTree.commit();
					}

					if (rowsLeft > 1 && blockStore[rowsLeft] == blockStore[rowsLeft - 1] && rowsLeft % 10 == 9 && rowsLeft % 10 == 9) {
						HintTree.begin();
						hintFlags[12] = 1;
						HintTree.commit();
					}

					if (groupSizes[levelA] - 1 - blockStore[rowsLeft] < 4 && rowsLeft >= 3) {
						HintTree.begin();
						hintFlags[9] = 1;
						HintTree.commit();
					}

					HintTree.pop();
				} else if (ownTally < otherTally) {
					HintTree.begin();
					hintFlags[3] = 1;
					hintFlags[5] = 1;
					HintTree.push();
					if (groupSizes[levelA] - 1 - blockStore[rowsLeft] < 4 && rowsLeft >= 3) {
						HintTree.begin();
						hintFlags[9] = 1;
						HintTree.commit();
					}

					if (ownTally - otherTally < 2) {
						HintTree.begin();
						hintFlags[39] = 1;
						if (ownTally + otherTally > 4) {
							hintFlags[41] = 1;
						}

						HintTree.commit();
					}

					if (ownTally < 2) {
						HintTree.begin();
						hintFlags[45] = 1;
						HintTree.commit();
					}

					if (otherTally == 1) {
						HintTree.begin();
						hintFlags[49] = 1;
						HintTree.commit();
					}

					if ((cardRankTable[currentCard][1] & 255) < (cardRankTable[linked][1] & 255)) {
						HintTree.begin();
						hintFlags[7] = 1;
						HintTree.commit();
					}

					if (rowsLeft > 1 && blockStore[rowsLeft - 1] <= 0 && blockStore[rowsLeft] > 0 && rowsLeft % 10 == 9) {
						HintTree.begin();
						hintFlags[10] = 1;
						HintTree.commit();
					}

					HintTree.pop();
				}

				HintTree.pop();
				break;
			case 113:
				// Key codes 113 to 119 set fixed flag groups and add one entry each. Key 119 adds
				// nothing unless margin is low, and any unlisted key code sets no flags.
				hintFlags[20] = 1;
				hintFlags[24] = 1;
				hintFlags[16] = 1;
				hintFlags[5] = 1;
				if (col != -1) {
					// Column 0 adds flag 25 and column 2 adds flag 26; other columns add neither.
					if (col == 0) {
						hintFlags[25] = 1;
					} else if (col == 2) {
						hintFlags[26] = 1;
					}

					col = -1;
				}

				HintTree.commit();
				break;
			case 115:
				hintFlags[22] = 1;
				hintFlags[24] = 1;
				hintFlags[16] = 1;
				HintTree.commit();
				break;
			case 116:
				hintFlags[16] = 1;
				hintFlags[5] = 1;
				hintFlags[21] = 1;
				hintFlags[24] = 1;
				hintFlags[51] = 1;
				HintTree.commit();
				break;
			case 117:
				hintFlags[16] = 1;
				hintFlags[5] = 1;
				hintFlags[21] = 1;
				hintFlags[24] = 1;
				hintFlags[52] = 1;
				HintTree.commit();
				break;
			case 119:
				if (low) {
					hintFlags[23] = 1;
					hintFlags[24] = 1;
					hintFlags[56] = 1;
					HintTree.commit();
				}
		}

		int[][] rules = findMatchingRules(hintTable);
		boolean haveType1 = false;
		boolean haveType5 = false;
		boolean[] usedVariants = new boolean[] { false, false, false, false };
		int tries = 0;

		for (int r = 0; r < rules.length; ++r) {
			// For key 110 only the first rule of type 1 and the first of type 5 are passed on.
			// Rules of other types get variant -1, and other key codes keep the caller's variant.
			if (keyCode == 110) {
				variant = -1;
				if (rules[r][1] == 1) {
					if (haveType1) {
						continue;
					}

					haveType1 = true;
				} else if (rules[r][1] == 5) {
					if (haveType5) {
						continue;
					}

					haveType5 = true;
				}

				if (rules[r][1] == 2) {
					// Each type-2 rule starts at a random variant and steps to the next unused one
					// modulo 4. After four type-2 rules, tries stops the stepping, so variants may
					// repeat.
					for (variant = (byte) randomRange(0, 3); usedVariants[variant] && tries < 4; variant = (variant + 1) % 4) {
					}

					++tries;
					usedVariants[variant] = true;
				}
			}

			Game.addHint(keyCode, rules[r][0], posX, posY, endX, endY, -1, variant, delay, duration, tileIndex, col, rules[r][1]);
		}

	}

	/** Collects the first matching rule for each pattern row; a random further match may replace it. */
	private static int[][] findMatchingRules(byte[][] patterns) {
		// Each pattern row adds at most one entry, and the ten slots bound how many rows can
		// produce a match.
		int[][] matches = new int[10][2];
		int[][] alternatives = new int[10][2];

		for (int n = 0; n < matches.length; ++n) {
			for (int m = 0; m < matches[n].length; ++m) {
				matches[n][m] = -1;
			}
		}

		int count = 0;
		int pick = 0;

		for (int row = 0; row < patterns.length; ++row) {
			boolean found = false;
			int altCount = 0;

			for (int rule = 0; rule < 54; ++rule) {
				int base = rule * rowStride;
				// The gate byte admits a rule always for 1, for 2 only at difficulty2 1, for 3
				// unless difficulty2 is 5, and for 4 at difficulty2 2 or 3.
				if (dataTable[base + columnOffset - 1] == 1 || dataTable[base + columnOffset - 1] == 2 && difficulty2 == 1 || dataTable[base + columnOffset - 1] == 3 && difficulty2 != 5 || dataTable[base + columnOffset - 1] == 4 && (difficulty2 == 2 || difficulty2 == 3)) {
					// The inner loop stops at the first differing byte. Reaching pos
					// columnOffset-3 means all columnOffset-2 pattern bytes matched, and the byte
					// after them is the rule type.
					for (int pos = 0; pos < columnOffset - 2 && patterns[row][pos] == dataTable[base + pos]; ++pos) {
						if (pos == columnOffset - 3) {
							if (!found) {
								matches[count][0] = rule;
								matches[count][1] = dataTable[base + columnOffset - 2];
								found = true;
								++count;
							} else {
								alternatives[altCount][0] = rule;
								alternatives[altCount][1] = dataTable[base + columnOffset - 2];
								++altCount;
							}
						}
					}
				}
			}

			if (altCount != 0) {
				// A pick of 0 keeps the first match, and a pick of k replaces it with the k-th
				// later match. For example, three matching rules give two alternatives and a pick
				// from randomRange(0, 2).
				pick = randomRange(0, altCount);
				if (pick != 0) {
					matches[count - 1][0] = alternatives[pick - 1][0];
					matches[count - 1][1] = alternatives[pick - 1][1];
				}
			}
		}

		int[][] result = new int[count][2];
		// The result holds references to the same inner arrays as matches, trimmed to the number
		// of rows that matched.
		System.arraycopy(matches, 0, result, 0, result.length);
		return result;
	}

	public static String readString(int rule) {
		// The text offset is read as unsigned 16 bits and counted from the end of the 54 rule
		// rows, that is from rowStride*54.
		int offset = readShort(dataTable, rule * rowStride + columnOffset) & '\uffff';
		int length = dataTable[rule * rowStride + columnOffset + 2] & 255;

		try {
			return decodeText(dataTable, offset + rowStride * 54, length);
		} catch (Exception ex) {
			return "";
		}
	}

	public static void rescaleLayout(int index) {
		if (index != levelIndex || pendingScale != -1) {
			// Masking with -32 clears the low five bits, so screen ids 32 to 63 switch the index
			// at once without rescaling.
			if ((Game.screenId & -32) == 32) {
				levelIndex = index;
			} else {
				if (pendingScale == -1) {
					pendingScale = index;
				} else {
					// On the second call the index saved by the first call is used, and the
					// argument of this call is dropped.
					index = pendingScale;
					pendingScale = -1;

					for (int n = 0; n < cardCount; ++n) {
						;
					}

					for (int n = 0; n < suitCount; ++n) {
						;
					}

					// Multiplying before the integer division keeps precision. For example, baseHp
					// 40 with scales 150 and 100 gives 40*150*10/100 = 600 before
					// Rules.keyCodeToFlag is applied.
					baseHp = Rules.keyCodeToFlag(baseHp * levelScale[index] * 10 / levelScale[levelIndex]);
					bestTime = Rules.keyCodeToFlag(bestTime * levelScale[index] * 10 / levelScale[levelIndex]);
					panelWidth = Rules.keyCodeToFlag(panelWidth * levelScale[index] * 10 / levelScale[levelIndex]);
					clock = Rules.keyCodeToFlag(clock * levelScale[index] * 10 / levelScale[levelIndex]);
					Game.limit = Rules.keyCodeToFlag(Game.limit * levelScale[index] * 10 / levelScale[levelIndex]);
					Game.gain = Rules.keyCodeToFlag(Game.gain * levelScale[index] * 10 / levelScale[levelIndex]);
					Game.loss = Rules.keyCodeToFlag(Game.loss * levelScale[index] * 10 / levelScale[levelIndex]);
					Game.reserve = Rules.keyCodeToFlag(Game.reserve * levelScale[index] * 10 / levelScale[levelIndex]);
					Game.bonusAmount = Rules.keyCodeToFlag(Game.bonusAmount * levelScale[index] * 10 / levelScale[levelIndex]);
					balance = (short) Rules.keyCodeToFlag(balance * levelScale[index] * 10 / levelScale[levelIndex]);
					Game.needsRedraw = true;
					// The new index is stored only after every value has been scaled against the
					// old one.
					levelIndex = index;
				}

			}
		}
	}

}
