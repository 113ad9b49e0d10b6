/*
 * Draws text with inline colour and key markers, keeps a six-slot ring of input values, builds the
 * pair lists for each phase of a round, and copies game state to and from byte buffers. Every
 * method is static and works on shared static fields of GameCanvas and MenuScreen. buildMoveList,
 * selectMode and toLevelBucket fill workBuffer with four-byte pair entries, then set pendingIndex
 * and playerAtHome from currentCard; buildMoveList and toLevelBucket also set logStart through
 * locateCursor, and selectMode through mirrorCursor. drawHighlight later draws a pair picked from
 * that state. loadSaveData unpacks a fixed layout from cachedBytes, saveSnapshot and
 * restoreSnapshot mirror each other over 359-byte regions, and the hint methods keep a stack and a
 * table of hintFlags copies.
 */
import javax.microedition.lcdui.Graphics;

public final class KeyInput extends GameCanvas {

	/**
	 * Draws the first length characters of text with the font's Painter and returns how far x
	 * moved. Anchor bits: 4 aligns right, 2 centres horizontally, 8 lifts y by the ascent, 16
	 * lifts it by half the line height. '`' and '{' open and close colour runs, '~' plus a key
	 * character draws "(key)", and '|' adds a 2-pixel gap. quoteOpen is static, so a colour run
	 * left open carries into the next call.
	 */
	protected static int drawFormattedText(Graphics graphics, String text, int length, int x, int y, int anchor, int font, int mode) {
		int startX = x;
		Painter archive = Painter.fonts[font];

		// While a run from an earlier call is still open, the mode is not reset, so the run's
		// colour continues into this text.
		if (!GameCanvas.quoteOpen) {
			archive.setMode(mode);
		}

		int ascent = GameCanvas.margins[font];
		int lineHeight = GameCanvas.margins[font] - GameCanvas.footerBytes[font];

		// The width is measured over the whole string, not just the first length characters. For
		// example, a width of 60 with bit 2 set moves x left by 30.
		if ((anchor & 6) != 0) {
			int textWidth = GameCanvas.measureWidth(text, font);
			if ((anchor & 4) != 0) {
				x -= textWidth;
			} else if ((anchor & 2) != 0) {
				x -= textWidth >> 1;
			}
		}

		if ((anchor & 8) != 0) {
			y -= ascent;
		} else if ((anchor & 16) != 0) {
			y -= lineHeight >> 1;
		}

		int glyph;
		for (int pos = 0; pos < length; ++pos) {
			char ch;
			// Codes 96 and 123 ('`' and '{') are colour markers handled at the final else; 126 and
			// 124 ('~' and '|') are handled in the else branch below.
			if ((ch = text.charAt(pos)) != 96 && ch != 123) {
				if (ch != 126 && ch != 124) {
					glyph = charToIndex(ch);
					// The glyph for '$' is shifted by levelIndex - 2, so which glyph is drawn
					// depends on the current level.
					if (ch == 36) {
						glyph = glyph - 2 + GameCanvas.levelIndex;
					}

					// An index of -1 (space or unmapped character) moves x by 1 plus the font's
					// gap and draws nothing.
					if (glyph == -1) {
						x += 1 + GameCanvas.lineGaps[font];
					} else if (glyph >= 0) {
						int advance = glyphAdvance(archive, glyph) + GameCanvas.lineGaps[font];
						if (ch == 61) {
							advance += 2;
						}

						// With centerText set, a glyph whose box is not strictly inside
						// clipLeft..clipRight is not drawn, but x still advances below, so the
						// layout stays the same.
						if (!GameCanvas.centerText || x > GameCanvas.clipLeft && x + advance < GameCanvas.clipRight) {
							// The last glyph is shifted so that its advance centres on 5 pixels.
							// For an advance of 9, -(9-5-1)>>1 gives -3>>1 = -2. For an advance of
							// 3, (5-3+1)>>1 gives 1. The shift is kept in lineCount and added to
							// x.
							if (MenuScreen.centerLast && pos == length - 1) {
								if (advance > 5) {
									GameCanvas.lineCount = -(advance - 5 - 1) >> 1;
								} else {
									GameCanvas.lineCount = 5 - advance + 1 >> 1;
								}

								x += GameCanvas.lineCount;
							}

							archive.drawFrame(graphics, glyph, x, y, 0, 0, 0);
						}

						x += advance;
					}
				} else {
					// Before either marker is handled, the clip is reset to the full 240x320
					// screen.
					Painter.setClip(graphics, 0, 0, 240, 320);
					if (ch == 124) {
						x += 2;
					} else {
						// '~' takes the next character as its key and advances pos past it. This
						// read can go beyond length, and it throws if '~' is the last character of
						// text.
						++pos;
						char key;
						if ((key = text.charAt(pos)) != 42 && key != 35) {
							Integer.parseInt(String.valueOf(key));
						}

						GameCanvas.drawTextWidth(graphics, "(" + key + ")", x, y, font, 0, 2);
						// The caller's mode is set again after the nested draw so that later
						// glyphs keep it; x then moves past the marker by a fixed 22 pixels.
						archive.setMode(mode);
						x += 22;
					}
				}
			} else if (ch != 96 || MenuScreen.screenState != 4097) {
				if (!GameCanvas.quoteOpen) {
					int colour = 3;
					if (ch == 96) {
						colour = 1;
					} else {
						++pos;
						switch (text.charAt(pos)) {
							case 66:
								colour = 3;
								break;
							case 79:
								colour = 1;
								break;
							case 82:
								colour = 2;
								break;
							case 89:
								colour = 1;
								break;
							case 98:
								colour = 3;
								break;
							case 111:
								colour = 1;
								break;
							case 114:
								colour = 2;
								break;
							case 121:
								colour = 1;
								break;
							default:
								--pos;
						}
					}

					archive.setMode(colour);
					GameCanvas.quoteOpen = true;
				} else {
					archive.setMode(mode);
					GameCanvas.quoteOpen = false;
				}
			}
		}

		// The result includes the anchor shift. With right anchoring, text 60 wide moves x back 60
		// and the glyphs move it forward 60, so the result is about 0.
		return x - startX;
	}

	/**
	 * Maps a text character to its glyph index in the font archive.
	 * -1 = space or no glyph (advance but don't draw), >=0 = draw glyph at that index.
	 *
	 * @param c the character
	 * @return glyph index or -1
	 */
	protected static int charToIndex(char c) {
		int result = -1;
		// Upper and lower case map to the same glyph range starting at letterIndex, so letters
		// ignore case. For example, 'C' and 'c' both give letterIndex + 2.
		if (c >= 65 && c <= 90) {
			result = c - 65 + GameCanvas.letterIndex;
		} else if (c >= 97 && c <= 122) {
			result = c - 97 + GameCanvas.letterIndex;
		} else if (c >= 48 && c <= 57) {
			result = c - 48 + GameCanvas.digitIndex;
		} else if (c > 32) {
			result = GameCanvas.alphabet.indexOf(c);
			if (result == -1) {
				result = GameCanvas.alphabet.indexOf(c - 32);
			}

			// Two specific code points that are still unmatched fall back to the alphabet entry
			// for code 203.
			if (result == -1 && (c == 1105 || c == 1025)) {
				result = GameCanvas.alphabet.indexOf(203);
			}

			if (result == -1 && c != 254) {
				result = -1;
			}
		}

		return result;
	}


	/**
	 * Returns the advance width of the given glyph in the given archive.
	 * Reads frameTable[(glyph << 2) + 2] from the archive frame table.
	 *
	 * @param archive the font archive
	 * @param glyph glyph index
	 * @return advance width in pixels
	 */
	protected static int glyphAdvance(Painter archive, int glyph) {
		// The frame table holds four values per glyph, and the third is used as the advance. Glyph
		// 5, for example, reads index 22.
		return archive.frameTable[(glyph << 2) + 2];
	}

	/**
	 * Appends to the six-slot ring in tallies, where saveFlag is the write index and scoreHigh the
	 * read index. One slot always stays empty so that a full ring can be told from an empty one,
	 * so at most five values are held. When full, the value is dropped and false is returned:
	 * saveFlag 4 with scoreHigh 5 gives (4+1)%6 = 5, which means full.
	 */
	static boolean enqueue(int value) {
		if ((GameCanvas.saveFlag + 1) % 6 == GameCanvas.scoreHigh) {
			return false;
		} else {
			GameCanvas.tallies[GameCanvas.saveFlag] = value;
			GameCanvas.saveFlag = (byte)((GameCanvas.saveFlag + 1) % 6);
			return true;
		}
	}

	static int resetKeyBuffer() {
		// When the ring is empty, the keys still held (idleTicks) are returned instead of a stored
		// value.
		if (GameCanvas.saveFlag == GameCanvas.scoreHigh) {
			return GameCanvas.idleTicks;
		} else {
			// Values come out in the order enqueue stored them: read at scoreHigh, then scoreHigh
			// advances modulo 6.
			int value = GameCanvas.tallies[GameCanvas.scoreHigh];
			GameCanvas.scoreHigh = (byte)((GameCanvas.scoreHigh + 1) % 6);
			return value;
		}
	}

	/**
	 * Clears entries 5, 6 and 7 of two cell rows.
	 *
	 * @param first first row index
	 * @param second second row index
	 */
	public static void clearSlotFlags(int first, int second) {
		GameCanvas.cardRankTable[first][5] = 0;
		GameCanvas.cardRankTable[first][6] = 0;
		GameCanvas.cardRankTable[second][5] = 0;
		GameCanvas.cardRankTable[second][6] = 0;
		GameCanvas.cardRankTable[first][7] = 0;
		GameCanvas.cardRankTable[second][7] = 0;
	}

	/**
	 * Fills workBuffer with the pairs for the current phase, four bytes per pair with only the
	 * first two used, and counts them in logPos. It then finds the pair holding currentCard, sets
	 * pendingIndex to the other member and playerAtHome to the side, and calls locateCursor to set
	 * logStart.
	 */
	protected static void buildMoveList() {
		GameCanvas.logPos = 0;

		// All 64 bytes, room for 16 pairs, start at -1, so unused entries and bytes 2 and 3 of
		// each entry read as empty.
		for (int slot = 0; slot < 64; ++slot) {
			GameCanvas.workBuffer[slot] = -1;
		}

		if (GameCanvas.phase < 3) {
			int offset;
			// Maps phase * 2 + returnPass onto 0..2, for example 3 becomes 2. Within each group of
			// four, offset 0 pairs (0,1),(2,3), offset 1 pairs (0,2),(1,3) and offset 2 pairs
			// (0,3),(1,2). returnPass swaps the two members of each pair.
			if ((offset = (GameCanvas.phase << 1) + (GameCanvas.returnPass ? 1 : 0)) >= 3) {
				offset = 5 - offset;
			}

			// Each group of four cells gives two pairs. For phase 0 without returnPass, offset is
			// 0 and group 1 gives (4,5) and (6,7). With offset 2, group 0 gives (0,3) and (1,2).
			for (int group = 0; group < GameCanvas.cellCount >> 2; ++group) {
				int first = GameCanvas.returnPass ? (group << 2) + offset + 1 : group << 2;
				int second = GameCanvas.returnPass ? group << 2 : (group << 2) + offset + 1;
				GameCanvas.workBuffer[GameCanvas.logPos << 2] = (byte)first;
				GameCanvas.workBuffer[(GameCanvas.logPos << 2) + 1] = (byte)second;
				++GameCanvas.logPos;
				first = GameCanvas.returnPass ? (group << 2) + 3 - (offset >> 1) : (group << 2) + (4 - offset >> 1);
				second = GameCanvas.returnPass ? (group << 2) + (4 - offset >> 1) : (group << 2) + 3 - (offset >> 1);
				GameCanvas.workBuffer[GameCanvas.logPos << 2] = (byte)first;
				GameCanvas.workBuffer[(GameCanvas.logPos << 2) + 1] = (byte)second;
				++GameCanvas.logPos;
			}

			// The first member of each pair plays at home, as runRound plays the pair.
			for (int pair = 0; pair < GameCanvas.cellCount >> 1; ++pair) {
				if (GameCanvas.workBuffer[pair << 2] == GameCanvas.currentCard) {
					GameCanvas.pendingIndex = GameCanvas.workBuffer[(pair << 2) + 1];
					GameCanvas.playerAtHome = true;
					break;
				}

				if (GameCanvas.workBuffer[(pair << 2) + 1] == GameCanvas.currentCard) {
					GameCanvas.pendingIndex = GameCanvas.workBuffer[pair << 2];
					GameCanvas.playerAtHome = false;
					break;
				}
			}
		} else if (GameCanvas.phase < 7) {
			for (int pair = 0; pair < GameCanvas.powerOfTwo(6 - GameCanvas.phase); ++pair) {
				GameCanvas.workBuffer[GameCanvas.logPos << 2] = GameCanvas.cellBytes[GameCanvas.frameOffsets[GameCanvas.phase - 3] + (pair << 1) + 1];
				GameCanvas.workBuffer[(GameCanvas.logPos << 2) + 1] = GameCanvas.cellBytes[GameCanvas.frameOffsets[GameCanvas.phase - 3] + (pair << 1)];
				if (GameCanvas.workBuffer[GameCanvas.logPos << 2] == GameCanvas.currentCard) {
					GameCanvas.pendingIndex = GameCanvas.workBuffer[(GameCanvas.logPos << 2) + 1];
					// Here the side follows hasSelection rather than a fixed value: the first
					// stored member gets hasSelection and the second its negation.
					GameCanvas.playerAtHome = GameCanvas.hasSelection;
				} else if (GameCanvas.workBuffer[(GameCanvas.logPos << 2) + 1] == GameCanvas.currentCard) {
					GameCanvas.pendingIndex = GameCanvas.workBuffer[GameCanvas.logPos << 2];
					GameCanvas.playerAtHome = !GameCanvas.hasSelection;
				}

				++GameCanvas.logPos;
			}
		}

		locateCursor();
	}

	/**
	 * Sets up cellCodes for mode 0, mode 1 or any other mode, then pairs the cells from the
	 * outside in. Nothing happens once levelA reaches 16. Rows are taken as an even/odd pair, so
	 * levelA 6 and levelA 7 both use rows 6 and 7.
	 */
	public static void selectMode(int mode) {
		if (GameCanvas.levelA >= 16) {
			return;
		}

		GameCanvas.clearScoreTable();
		GameCanvas.phase = mode;
		GameCanvas.hasSelection = false;
		int even = 0;
		if ((GameCanvas.levelA & 1) == 0) {
			even = 1;
		}

		int lowerRow = even != 0 ? GameCanvas.levelA : GameCanvas.levelA - 1;
		int upperRow = even != 0 ? GameCanvas.levelA + 1 : GameCanvas.levelA;
		// Mode 0 uses the tail of upperRow, from layoutTable[upperRow*3] up to
		// groupSizes[upperRow]. That tail is copied into rowValuesA and then to the start of
		// cellCodes.
		if (mode == 0) {
			GameCanvas.cellCount = GameCanvas.groupSizes[upperRow] - GameCanvas.layoutTable[upperRow * 3];
			GameCanvas.copyRowValues(GameCanvas.cellCodes, upperRow, false);

			for (int card = GameCanvas.layoutTable[upperRow * 3]; card < GameCanvas.groupSizes[upperRow]; ++card) {
				GameCanvas.rowValuesA[card - GameCanvas.layoutTable[upperRow * 3]] = GameCanvas.cellCodes[card];
				if (GameCanvas.currentCard == card) {
					GameCanvas.pendingIndex = card - GameCanvas.layoutTable[GameCanvas.levelA * 3];
				}
			}

			System.arraycopy(GameCanvas.rowValuesA, 0, GameCanvas.cellCodes, 0, GameCanvas.rowValuesA.length);
			if (!GameCanvas.slotFilledA) {
				GameCanvas.findValueIndex(32, GameCanvas.cellCodes);
			}

			mirrorCursor();
		} else if (mode == 1) {
			// The mode 1 count is the tail of lowerRow (from layoutTable[lowerRow*3+1]), plus the
			// head of upperRow before layoutTable[upperRow*3], plus half the tail of upperRow.
			// flagSlots is filled in that order in the three steps below.
			GameCanvas.cellCount = GameCanvas.groupSizes[lowerRow] - GameCanvas.layoutTable[lowerRow * 3 + 1] + GameCanvas.layoutTable[upperRow * 3] + (GameCanvas.groupSizes[upperRow] - GameCanvas.layoutTable[upperRow * 3]) / 2;
			GameCanvas.copyRowValues(GameCanvas.cellCodes, lowerRow, false);

			int card;
			for (card = GameCanvas.layoutTable[lowerRow * 3 + 1]; card < GameCanvas.groupSizes[lowerRow]; ++card) {
				GameCanvas.flagSlots[card - GameCanvas.layoutTable[lowerRow * 3 + 1]] = GameCanvas.cellCodes[card];
			}

			GameCanvas.copyRowValues(GameCanvas.cellCodes, upperRow, false);

			int head;
			for (head = 0; head < GameCanvas.layoutTable[upperRow * 3]; ++head) {
				GameCanvas.flagSlots[head + card - GameCanvas.layoutTable[lowerRow * 3 + 1]] = GameCanvas.cellCodes[head];
			}

			if (GameCanvas.rowValuesA != null) {
				// rowValuesA holds upperRow's tail, written by a mode 0 call or by loadSaveData,
				// and only its first half is appended here.
				System.arraycopy(GameCanvas.rowValuesA, 0, GameCanvas.flagSlots, head + card - GameCanvas.layoutTable[lowerRow * 3 + 1], GameCanvas.groupSizes[upperRow] - GameCanvas.layoutTable[upperRow * 3] >> 1);
			}

			System.arraycopy(GameCanvas.flagSlots, 0, GameCanvas.cellCodes, 0, 32);
			if (!GameCanvas.slotFilledB) {
				GameCanvas.findValueIndex(32, GameCanvas.cellCodes);
			}

			mirrorCursor();
		} else {
			// Any other mode uses the first 16 entries of flagSlots, the list that mode 1 built.
			GameCanvas.cellCount = 16;
			System.arraycopy(GameCanvas.flagSlots, 0, GameCanvas.cellCodes, 0, 16);
			if (!GameCanvas.slotFilledC) {
				GameCanvas.findValueIndex(16, GameCanvas.cellCodes);
			}

			mirrorCursor();
		}

		GameCanvas.initScoreRows();

		for (int slot = 0; slot < 64; ++slot) {
			GameCanvas.workBuffer[slot] = -1;
		}

		// Pairs are formed from the outside in: with cellCount 16 they are (0,15), (1,14) and so
		// on up to (7,8). Since pair is below cellCount/2, pair % cellCount is just pair.
		for (int pair = 0; pair < GameCanvas.cellCount >> 1; ++pair) {
			GameCanvas.workBuffer[pair << 2] = (byte)(pair % GameCanvas.cellCount);
			GameCanvas.workBuffer[(pair << 2) + 1] = (byte)(GameCanvas.cellCount - pair - 1);
			// If this mode's slot flag is already set, currentCard and pendingIndex are cleared to
			// -1, so the player has no pair in this mode.
			if (mode == 1 && !GameCanvas.slotFilledB || mode == 2 && !GameCanvas.slotFilledC || mode == 0 && !GameCanvas.slotFilledA) {
				if (GameCanvas.workBuffer[pair << 2] == GameCanvas.currentCard) {
					GameCanvas.pendingIndex = GameCanvas.workBuffer[(pair << 2) + 1];
					GameCanvas.playerAtHome = true;
				} else if (GameCanvas.currentCard == GameCanvas.workBuffer[(pair << 2) + 1]) {
					GameCanvas.pendingIndex = GameCanvas.workBuffer[pair << 2];
					GameCanvas.playerAtHome = false;
				}
			} else {
				GameCanvas.currentCard = -1;
				GameCanvas.pendingIndex = -1;
			}
		}
	}

	/**
	 * logStart becomes the pair index of currentCard in the outside-in pairing. With cellCount 16,
	 * card 13 gives 16-1-13 = 2, the pair (2,13).
	 */
	private static void mirrorCursor() {
		if (GameCanvas.currentCard < GameCanvas.cellCount >> 1) {
			GameCanvas.logStart = GameCanvas.currentCard;
		} else {
			GameCanvas.logStart = GameCanvas.cellCount - 1 - GameCanvas.currentCard;
		}
	}

	/**
	 * An index below 10 selects block index>>1 (0 to 4); from 10 upward it selects index-5, so 10
	 * maps to 5. On a new game with all three slot flags set, findValueIndex runs, and
	 * computeHandScores runs if currentCard is not -1 afterwards.
	 */
	public static void renderSelection(int index) {
		if (index < 10) {
			GameCanvas.copyBlockValues(GameCanvas.boardCells, index >> 1, true);
		} else {
			GameCanvas.copyBlockValues(GameCanvas.boardCells, index - 5, true);
		}

		if (GameCanvas.newGame && GameCanvas.slotFilledA && GameCanvas.slotFilledB && GameCanvas.slotFilledC) {
			GameCanvas.findValueIndex(32, GameCanvas.boardCells);
			if (GameCanvas.currentCard != -1) {
				GameCanvas.computeHandScores(3, true, GameCanvas.boardCells);
			}
		}

	}

	/**
	 * Reads fixed offsets of cachedBytes into global state. The highest offset read is the int at
	 * 2417's neighbour region ending at byte 2421, so the buffer needs at least 2422 bytes. Fields
	 * are not read in offset order, so each offset must be kept when moving lines.
	 */
	public static void loadSaveData() {
		// Byte 0 holds curMonth in its high bits and dialogState in its low 3 bits; drawHighlight
		// puts them back together as (curMonth<<3)+dialogState.
		GameCanvas.curMonth = GameCanvas.cachedBytes[0] >> 3;
		GameCanvas.dialogState = GameCanvas.cachedBytes[0] & 7;
		MenuScreen.startFlag = true;
		GameCanvas.levelA = GameCanvas.cachedBytes[1];
		GameCanvas.currentCard = GameCanvas.cachedBytes[2];
		GameCanvas.roundStep = GameCanvas.cachedBytes[3];
		GameCanvas.emptyCode = GameCanvas.readShort(GameCanvas.cachedBytes, 4);
		GameCanvas.dayStarted = GameCanvas.cachedBytes[6] == 1;
		GameCanvas.currentYear = GameCanvas.cachedBytes[8] + 2012;
		GameCanvas.currentCode = GameCanvas.cachedBytes[10];
		byte flags;
		// Bits of byte 11: 1, 2 and 4 are slot flags A, B and C, 8 is extraFlag, 16 hardMode, 32
		// cheatsEnabled and 64 gameOver2.
		GameCanvas.slotFilledA = ((flags = GameCanvas.cachedBytes[11]) & 1) != 0;
		GameCanvas.slotFilledB = (flags & 2) != 0;
		GameCanvas.slotFilledC = (flags & 4) != 0;
		GameCanvas.extraFlag = (flags & 8) != 0;
		GameCanvas.hardMode = (flags & 16) != 0;
		GameCanvas.gameOver2 = (flags & 64) != 0;
		GameCanvas.newGame = GameCanvas.cachedBytes[7] == 1;
		GameCanvas.cheatsEnabled = (flags & 32) != 0;
		GameCanvas.canMatch = GameCanvas.cachedBytes[12] == 1;
		GameCanvas.randomSeed = GameCanvas.cachedBytes[13];

		int index;
		// Each block starts where the one before it ends: 96 shorts from offset 14 end at 14 +
		// 96*2 = 206, where savedRows begins. A stored 65535 becomes -1.
		for (index = 0; index < 96; ++index) {
			GameCanvas.slotFlags[index] = GameCanvas.readShort(GameCanvas.cachedBytes, 14 + (index << 1));
			if (GameCanvas.slotFlags[index] == 65535) {
				GameCanvas.slotFlags[index] = -1;
			}
		}

		for (index = 0; index < 260; ++index) {
			GameCanvas.savedRows[index] = GameCanvas.readShort(GameCanvas.cachedBytes, 206 + (index << 1));
		}

		for (index = 0; index < 160; ++index) {
			GameCanvas.codeWords[index] = GameCanvas.readShort(GameCanvas.cachedBytes, 726 + (index << 1));
		}

		for (index = 0; index < 160; ++index) {
			GameCanvas.codeLengths[index] = GameCanvas.readShort(GameCanvas.cachedBytes, 1046 + (index << 1));
		}

		for (index = 0; index < 16; ++index) {
			GameCanvas.branchBounds[index] = GameCanvas.readShort(GameCanvas.cachedBytes, 1366 + (index << 1));
		}

		System.arraycopy(GameCanvas.cachedBytes, 1398, GameCanvas.tailBytes, 0, 5);

		for (index = 0; index < GameCanvas.resultX.length; ++index) {
			GameCanvas.resultX[index] = GameCanvas.readShort(GameCanvas.cachedBytes, 1403 + (index << 1));
		}

		for (index = 0; index < GameCanvas.resultY.length; ++index) {
			GameCanvas.resultY[index] = GameCanvas.readShort(GameCanvas.cachedBytes, 1415 + (index << 1));
		}

		for (index = 0; index < 20; ++index) {
			// Codes load as 0..254, not as signed values, and the byte 255 loads as -1, the empty
			// marker.
			GameCanvas.rowValuesA[index] = (short)((GameCanvas.cachedBytes[index + 1419] + 1 & 255) - 1);
		}

		for (index = 0; index < 32; ++index) {
			GameCanvas.flagSlots[index] = (short)((GameCanvas.cachedBytes[index + 1439] + 1 & 255) - 1);
		}

		for (index = 0; index < 14; ++index) {
			GameCanvas.rankSlots[index] = (short)((GameCanvas.cachedBytes[index + 1471] + 1 & 255) - 1);
		}

		for (index = 0; index < GameCanvas.moveScores.length; ++index) {
			GameCanvas.moveScores[index] = GameCanvas.readShort(GameCanvas.cachedBytes, 1485 + (index << 1));
		}

		for (index = 0; index < 9; ++index) {
			GameCanvas.pairCounts[index] = GameCanvas.readShort(GameCanvas.cachedBytes, 2253 + (index << 1));
		}

		GameCanvas.fieldSize = GameCanvas.cachedBytes[2271];

		for (index = 0; index < 8; ++index) {
			GameCanvas.bonusBytes[index] = GameCanvas.cachedBytes[index + 2272];
		}

		GameCanvas.cursorPos = GameCanvas.readShort(GameCanvas.cachedBytes, 2280);
		GameCanvas.currentCard = GameCanvas.cachedBytes[2282];
		GameCanvas.roundCount = GameCanvas.cachedBytes[2283];
		GameCanvas.moveCount = GameCanvas.cachedBytes[2284];
		GameCanvas.lives = GameCanvas.cachedBytes[2285];
		GameCanvas.baseHp = GameCanvas.readInt(GameCanvas.cachedBytes, 2286);
		GameCanvas.bestTime = GameCanvas.readInt(GameCanvas.cachedBytes, 2290);
		GameCanvas.panelWidth = GameCanvas.readInt(GameCanvas.cachedBytes, 2405);
		GameCanvas.clock = GameCanvas.readInt(GameCanvas.cachedBytes, 2409);
		GameCanvas.balance = GameCanvas.readInt(GameCanvas.cachedBytes, 2294);

		for (index = 0; index < GameCanvas.inventory.length; ++index) {
			GameCanvas.inventory[index] = GameCanvas.cachedBytes[index + 2298];
		}

		MenuScreen.activeSlot = GameCanvas.cachedBytes[2321];
		MenuScreen.markerByte = GameCanvas.cachedBytes[2378];
		MenuScreen.recordValue = GameCanvas.readInt(GameCanvas.cachedBytes, 2370);
		MenuScreen.recordExtra = GameCanvas.readInt(GameCanvas.cachedBytes, 2374);

		for (index = 0; index < 48; ++index) {
			GameCanvas.hintBuffer[index] = GameCanvas.cachedBytes[index + 2322];
		}

		for (index = 0; index < 3; ++index) {
			GameCanvas.gameDataA[index] = GameCanvas.cachedBytes[index + 2379];
		}

		for (index = 0; index < 3; ++index) {
			GameCanvas.gameDataB[index] = GameCanvas.cachedBytes[index + 2382];
		}

		// Sound is treated as on when the stored byte is 0.
		GameCanvas.soundEnabled = GameCanvas.cachedBytes[2385] == 0;
		if ((GameCanvas.overrideFlag = GameCanvas.readShort(GameCanvas.cachedBytes, 2386)) == 65535) {
			GameCanvas.overrideFlag = -1;
		}

		for (index = 0; index < GameCanvas.moveLog.length; ++index) {
			GameCanvas.moveLog[index] = GameCanvas.cachedBytes[index + 2388];
		}

		GameCanvas.gameOver = GameCanvas.cachedBytes[2392] == 1;
		MenuScreen.stageId = GameCanvas.cachedBytes[2393];
		MenuScreen.toolActive = GameCanvas.cachedBytes[2394] == 1;
		MenuScreen.hintsEnabled = GameCanvas.cachedBytes[2395] == 1;
		MenuScreen.progress = GameCanvas.cachedBytes[2396];

		for (index = 0; index < 3; ++index) {
			GameCanvas.accentColors[index] = GameCanvas.cachedBytes[index + 2417];
		}

		MenuScreen.stageId = GameCanvas.cachedBytes[2421];
	}


	/**
	 * Picks the highest-scoring candidates (up to lastIndex + 1) that are not
	 * already among the first count codes, ordered by score descending, and
	 * appends them to codes after those count entries.
	 *
	 * @param codes code array; the picked codes are written from index count on
	 * @param candidates 32 candidate codes
	 * @param topScores work array for the scores of the picked codes
	 * @param candidateScores scores parallel to candidates
	 * @param topCodes work array for the picked codes
	 * @param count number of codes already in codes
	 * @param lastIndex index of the last entry to pick
	 */
	public static void mergeTopEntries(short[] codes, short[] candidates, byte[] topScores, byte[] candidateScores, short[] topCodes, int count, int lastIndex) {
		int index;

		// Only the first 8 work entries are cleared, so lastIndex must be 7 or less and both work
		// arrays need at least 8 entries.
		for (index = 0; index < 8; ++index) {
			topScores[index] = 0;
			topCodes[index] = 0;
		}

		for (index = 0; index < 32; ++index) {
			boolean duplicate = false;

			// Skip candidates already present in codes
			for (int existing = 0; existing < count; ++existing) {
				if (codes[existing] == candidates[index]) {
					duplicate = true;
					break;
				}
			}

			if (!duplicate) {
				byte score = candidateScores[index];
				int insertAt = lastIndex;

				// Find insertion position (sorted descending)
				for (int pos = lastIndex; pos >= 0; --pos) {
					if (score < topScores[pos]) {
						insertAt = pos + 1;
						break;
					}

					insertAt = 0;
				}

				// Shift down and insert
				if (insertAt != lastIndex + 1) {
					for (int pos = lastIndex; pos > insertAt; --pos) {
						topScores[pos] = topScores[pos - 1];
						topCodes[pos] = topCodes[pos - 1];
					}

					topScores[insertAt] = score;
					topCodes[insertAt] = candidates[index];
				}
			}
		}

		// codes must have room for count + lastIndex + 1 entries. Slots that were never filled
		// write code 0.
		for (index = 0; index <= lastIndex; ++index) {
			codes[count + index] = topCodes[index];
		}

	}

	/**
	 * Picks two codes, saveSlot and dirtyMask, for the current boardMode and draws them in tile
	 * slot: column slot%2 at x 10+124*col and row slot>>1 at y 69+70*row. For slot 3 the codes go
	 * at x 141 and 194, y 164. Nothing is drawn while saveSlot stays -1.
	 */
	public static void drawHighlight(int slot) {
		GameCanvas.saveSlot = -1;
		if (GameCanvas.boardMode == 0) {
			return;
		}

		int state = GameCanvas.boardMode;
		// Modes other than 0, 2 and 3 use the current pair from cellCodes. Mode 5 replaces the
		// second code with maxValue, and mode 4 uses branchBounds when extraFlag is set and draws
		// nothing otherwise.
		if (GameCanvas.boardMode != 2 && GameCanvas.boardMode != 3) {
			if (GameCanvas.currentCard != -1 && GameCanvas.pendingIndex != -1) {
				GameCanvas.saveSlot = GameCanvas.cellCodes[GameCanvas.currentCard];
				GameCanvas.dirtyMask = GameCanvas.cellCodes[GameCanvas.pendingIndex];
				if (GameCanvas.boardMode == 5) {
					GameCanvas.dirtyMask = GameCanvas.maxValue;
				}

				if (GameCanvas.boardMode == 4) {
					if (GameCanvas.extraFlag) {
						int eventIndex;
						// Levels below 10 round down to even, so level 7 reads branchBounds[6] and
						// [7].
						if (GameCanvas.levelA >= 10) {
							eventIndex = GameCanvas.levelA;
						} else {
							eventIndex = GameCanvas.levelA >> 1 << 1;
						}

						GameCanvas.saveSlot = GameCanvas.branchBounds[eventIndex];
						GameCanvas.dirtyMask = GameCanvas.branchBounds[eventIndex + 1];
					} else {
						GameCanvas.saveSlot = -1;
					}
				}
			}
		} else if (GameCanvas.boardMode == 3 && GameCanvas.canMatch) {
			// When gameDataB[2] is below 5, the pair index is rowsLeft for rowsLeft 0 to 2 and
			// 5-rowsLeft for 3 to 5, so rowsLeft 4 reads resultX[2] and [3]. playerAtHome is true
			// for even rowsLeft.
			if (GameCanvas.gameDataB[2] < 5) {
				if (GameCanvas.rowsLeft <= 5) {
					GameCanvas.playerAtHome = (GameCanvas.rowsLeft & 1) == 0;
					if (GameCanvas.rowsLeft < 3) {
						GameCanvas.saveSlot = GameCanvas.resultX[GameCanvas.rowsLeft << 1];
						GameCanvas.dirtyMask = GameCanvas.resultX[(GameCanvas.rowsLeft << 1) + 1];
					} else {
						GameCanvas.saveSlot = GameCanvas.resultX[5 - GameCanvas.rowsLeft << 1];
						GameCanvas.dirtyMask = GameCanvas.resultX[(5 - GameCanvas.rowsLeft << 1) + 1];
					}
				}
			} else if (GameCanvas.gameDataB[2] >= 5 && GameCanvas.gameDataB[2] <= 12) {
				if ((GameCanvas.gameDataB[2] & 1) == 0) {
					if (GameCanvas.accentColors[2] == 1) {
						if (GameCanvas.rowsLeft == GameCanvas.gameDataB[2] + 1) {
							GameCanvas.dirtyMask = GameCanvas.resultX[1];
							GameCanvas.saveSlot = GameCanvas.resultX[0];
						}
					} else if (GameCanvas.rowsLeft == GameCanvas.gameDataB[2] + 1) {
						GameCanvas.dirtyMask = GameCanvas.resultX[0];
						GameCanvas.saveSlot = GameCanvas.resultX[1];
					} else if (GameCanvas.rowsLeft == GameCanvas.gameDataB[2]) {
						GameCanvas.saveSlot = GameCanvas.resultX[0];
						GameCanvas.dirtyMask = GameCanvas.resultX[1];
					}
				} else if (GameCanvas.accentColors[2] == 1) {
					if (GameCanvas.rowsLeft == GameCanvas.gameDataB[2] + 2) {
						GameCanvas.dirtyMask = GameCanvas.resultX[0];
						GameCanvas.saveSlot = GameCanvas.resultX[1];
					} else if (GameCanvas.rowsLeft == GameCanvas.gameDataB[2] + 1) {
						GameCanvas.saveSlot = GameCanvas.resultX[0];
						GameCanvas.dirtyMask = GameCanvas.resultX[1];
					}
				} else if (GameCanvas.rowsLeft == GameCanvas.gameDataB[2]) {
					GameCanvas.saveSlot = GameCanvas.resultX[1];
					GameCanvas.dirtyMask = GameCanvas.resultX[0];
				}
			}
		} else if (GameCanvas.boardMode == 2 && GameCanvas.newGame) {
			// In mode 2 on a new game, this first test holds when the row given by rowsLeft still
			// has its slot flag unset and gameDataB[1] is in the matching state; resultY[0] and
			// [1] are then drawn in order.
			if (GameCanvas.rowsLeft == 0 && GameCanvas.gameDataB[1] == -1 && !GameCanvas.slotFilledA
					|| GameCanvas.rowsLeft == 1 && (GameCanvas.gameDataB[1] == 0 || GameCanvas.accentColors[1] == 0 && GameCanvas.gameDataB[1] == 1) && !GameCanvas.slotFilledB
					|| GameCanvas.rowsLeft == 2 && (GameCanvas.gameDataB[1] == -1 && GameCanvas.slotFilledB || GameCanvas.gameDataB[1] == 1 && GameCanvas.accentColors[1] == 1 || GameCanvas.accentColors[1] == 0 && GameCanvas.gameDataB[1] == 2) && !GameCanvas.slotFilledC) {
				GameCanvas.saveSlot = GameCanvas.resultY[0];
				GameCanvas.dirtyMask = GameCanvas.resultY[1];
			} else if (GameCanvas.gameDataB[1] >= 2 && GameCanvas.gameDataB[1] <= 10) {
				if ((GameCanvas.gameDataB[1] & 1) == 0) {
					if (GameCanvas.accentColors[1] == 1) {
						if (GameCanvas.rowsLeft == GameCanvas.gameDataB[1] + 2) {
							GameCanvas.dirtyMask = GameCanvas.resultY[0];
							GameCanvas.saveSlot = GameCanvas.resultY[1];
						} else if (GameCanvas.rowsLeft == GameCanvas.gameDataB[1] + 1) {
							GameCanvas.saveSlot = GameCanvas.resultY[0];
							GameCanvas.dirtyMask = GameCanvas.resultY[1];
						}
					} else if (GameCanvas.rowsLeft == GameCanvas.gameDataB[1]) {
						GameCanvas.dirtyMask = GameCanvas.resultY[0];
						GameCanvas.saveSlot = GameCanvas.resultY[1];
					}
				} else if (GameCanvas.accentColors[1] == 1) {
					if (GameCanvas.rowsLeft == GameCanvas.gameDataB[1] + 1) {
						GameCanvas.dirtyMask = GameCanvas.resultY[0];
						GameCanvas.saveSlot = GameCanvas.resultY[1];
					}
				} else if (GameCanvas.rowsLeft == GameCanvas.gameDataB[1] + 1) {
					GameCanvas.dirtyMask = GameCanvas.resultY[0];
					GameCanvas.saveSlot = GameCanvas.resultY[1];
				} else if (GameCanvas.rowsLeft == GameCanvas.gameDataB[1]) {
					GameCanvas.saveSlot = GameCanvas.resultY[0];
					GameCanvas.dirtyMask = GameCanvas.resultY[1];
				}
			} else if (GameCanvas.gameDataB[1] == -1 && GameCanvas.slotFilledA && GameCanvas.slotFilledB && GameCanvas.slotFilledC && ((GameCanvas.curMonth << 3) + GameCanvas.dialogState > 9 || GameCanvas.levelA >= 10)) {
				if (GameCanvas.rowsLeft == 4) {
					GameCanvas.dirtyMask = GameCanvas.resultY[0];
					GameCanvas.saveSlot = GameCanvas.resultY[1];
				} else if (GameCanvas.rowsLeft == 3) {
					GameCanvas.saveSlot = GameCanvas.resultY[0];
					GameCanvas.dirtyMask = GameCanvas.resultY[1];
				}
			}
		}

		if (GameCanvas.saveSlot != -1) {
			// Any exception from drawing is caught and ignored, so a code that cannot be drawn
			// skips the rest of the highlight without reaching the caller.
			try {
				if (GameCanvas.levelA < 11 || GameCanvas.boardMode != 3) {
					// playerAtHome decides which code goes on the left, at x offset 7, and which
					// on the right, at x offset 60; each label is drawn 20 pixels below its code.
					GameCanvas.drawCells(GameCanvas.graphics, GameCanvas.playerAtHome ? GameCanvas.saveSlot : GameCanvas.dirtyMask, 10 + slot % 2 * 124 + 7, 69 + (slot >> 1) * 70 + 25);
					GameCanvas.drawCells(GameCanvas.graphics, GameCanvas.playerAtHome ? GameCanvas.dirtyMask : GameCanvas.saveSlot, 10 + slot % 2 * 124 + 60, 69 + (slot >> 1) * 70 + 25);
					GameCanvas.drawTextWidth(GameCanvas.graphics, GameCanvas.playerAtHome ? GameCanvas.describeCityAction(GameCanvas.saveSlot) : GameCanvas.describeCityAction(GameCanvas.dirtyMask), 10 + slot % 2 * 124 + 7 + 14, 69 + (slot >> 1) * 70 + 25 + 20, 0, 2, 2);
					GameCanvas.drawTextWidth(GameCanvas.graphics, GameCanvas.playerAtHome ? GameCanvas.describeCityAction(GameCanvas.dirtyMask) : GameCanvas.describeCityAction(GameCanvas.saveSlot), 10 + slot % 2 * 124 + 60 + 14, 69 + (slot >> 1) * 70 + 25 + 20, 0, 2, 2);
				}
			} catch (Exception e) {
			}
		}

	}

	/**
	 * Because && binds tighter than ||, the currentCard < 16 test applies only to the mode 2
	 * clause. Modes 5 and 1 always block; mode 3 blocks when canMatch is set, and mode 4 when
	 * extraFlag is set.
	 */
	public static boolean isInputBlocked() {
		return GameCanvas.boardMode == 5 || GameCanvas.boardMode == 1 || GameCanvas.boardMode == 2 && GameCanvas.newGame && (GameCanvas.rowsLeft == 0 && !GameCanvas.slotFilledA || GameCanvas.rowsLeft == 1 && !GameCanvas.slotFilledB || GameCanvas.rowsLeft == 2 && !GameCanvas.slotFilledC && GameCanvas.levelA <= 6 || GameCanvas.levelA >= 10 || GameCanvas.rowsLeft >= 3) && GameCanvas.currentCard < 16 || GameCanvas.boardMode == 3 && GameCanvas.canMatch || GameCanvas.extraFlag && GameCanvas.boardMode == 4;
	}

	/**
	 * Builds pairs from bitmapData, which has columnCount entries per card. The low 6 bits of an
	 * entry are the partner's index, and bit 64 sets which side plays at home. A pair is recorded
	 * only when the partner index is above the card, so each pair appears once. The table must
	 * supply gridWidth/2 such entries, because the loop stops only on that count.
	 */
	protected static void toLevelBucket(int mode) {
		if (mode == 0) {
			GameCanvas.clearScoreTable();
			GameCanvas.initScoreRows();
		}

		GameCanvas.phase = mode;
		// Only rotation % columnCount is used below. For example, columnCount 3 with seed 4 and
		// mode 0 gives rotation 4, which reads column 1.
		int rotation = (mode + GameCanvas.randomSeed) % (GameCanvas.columnCount << 1);

		for (int slot = 0; slot < 64; ++slot) {
			GameCanvas.workBuffer[slot] = -1;
		}

		int pairIndex = 0;
		int found = 0;

		for (int card = 0; found < GameCanvas.gridWidth >> 1; ++card) {
			byte self = (byte)(card % GameCanvas.gridWidth);
			byte partner;
			if (((partner = GameCanvas.bitmapData[card * GameCanvas.columnCount + rotation % GameCanvas.columnCount]) & 63) > card) {
				GameCanvas.workBuffer[pairIndex << 2] = self;
				GameCanvas.workBuffer[(pairIndex << 2) + 1] = partner;
				++found;
				// playerAtHome is set to true only when the home bit fits currentCard's side and
				// is never set false here, so otherwise it keeps its earlier value.
				if ((GameCanvas.workBuffer[pairIndex << 2] & 63) == GameCanvas.currentCard) {
					GameCanvas.pendingIndex = GameCanvas.workBuffer[(pairIndex << 2) + 1] & 63;
					if ((GameCanvas.workBuffer[(pairIndex << 2) + 1] & 64) == 0) {
						GameCanvas.playerAtHome = true;
					}
				} else if (GameCanvas.currentCard == (GameCanvas.workBuffer[(pairIndex << 2) + 1] & 63)) {
					GameCanvas.pendingIndex = GameCanvas.workBuffer[pairIndex << 2];
					if ((GameCanvas.workBuffer[(pairIndex << 2) + 1] & 64) != 0) {
						GameCanvas.playerAtHome = true;
					}
				}

				++pairIndex;
			}
		}

		locateCursor();
	}

	/**
	 * Scans all 16 four-byte entries and sets logStart to the first pair that holds currentCard,
	 * masking to 6 bits. It stays -1 if there is no match or if currentCard is -1.
	 */
	private static void locateCursor() {
		GameCanvas.logStart = -1;

		for (int slot = 0; slot < 64; slot += 4) {
			if (GameCanvas.currentCard != -1 && ((GameCanvas.workBuffer[slot] & 63) == GameCanvas.currentCard || (GameCanvas.workBuffer[slot + 1] & 63) == GameCanvas.currentCard)) {
				GameCanvas.logStart = slot >> 2;
				return;
			}
		}

	}

	/**
	 * Only the first index that matches decides the result. A match on code 0 counts only when
	 * boardCells[0] and boardCells[1] differ.
	 */
	public static boolean containsCode(short code) {
		for (int index = 0; index < GameCanvas.boardCells.length; ++index) {
			if (code == GameCanvas.boardCells[index] && code != -1 && code != 65535) {
				if (code != 0 || GameCanvas.boardCells[0] != GameCanvas.boardCells[1]) {
					return true;
				}

				return false;
			}
		}

		return false;
	}

	/**
	 * slot counts from 1, and each slot takes 359 bytes starting at (slot-1)*359. The layout is 4
	 * header bytes, then 32 rows of 8 bytes at 4..259, cellBytes at 260..291, 32 shorts at
	 * 292..355, playerSide at 356 and the two scores at 357 and 358.
	 */
	protected static void saveSnapshot(int slot) {
		int offset = (slot - 1) * 359;
		GameCanvas.saveHeader[offset] = (byte)GameCanvas.phase;
		GameCanvas.saveHeader[offset + 1] = (byte)GameCanvas.currentCard;
		GameCanvas.saveHeader[offset + 2] = (byte)GameCanvas.cellCount;
		GameCanvas.saveHeader[offset + 3] = (byte)(GameCanvas.hasSelection ? 1 : 0);

		int index;
		for (index = 0; index < 32; ++index) {
			System.arraycopy(GameCanvas.cardRankTable[index], 0, GameCanvas.saveHeader, offset + 4 + (index << 3), 8);
		}

		System.arraycopy(GameCanvas.cellBytes, 0, GameCanvas.saveHeader, offset + 260, 32);

		for (index = 0; index < 32; ++index) {
			GameCanvas.writeShort(GameCanvas.saveHeader, offset + 292 + (index << 1), GameCanvas.cellCodes[index]);
		}

		GameCanvas.saveHeader[offset + 356] = GameCanvas.playerSide;
		// The scores are copied from statHistory into scoreLeft and scoreRight as well. Only their
		// low 8 bits are stored, so a score above 127 comes back negative from restoreSnapshot.
		GameCanvas.scoreLeft = MenuScreen.statHistory[0][0];
		GameCanvas.scoreRight = MenuScreen.statHistory[1][0];
		GameCanvas.saveHeader[offset + 357] = (byte)GameCanvas.scoreLeft;
		GameCanvas.saveHeader[offset + 358] = (byte)GameCanvas.scoreRight;
	}

	/**
	 * Reverses saveSnapshot for the same 1-based slot, but the scores go straight into scoreLeft
	 * and scoreRight; statHistory is not touched.
	 */
	protected static void restoreSnapshot(int slot) {
		int offset = (slot - 1) * 359;
		GameCanvas.phase = GameCanvas.saveHeader[offset];
		GameCanvas.currentCard = GameCanvas.saveHeader[offset + 1];
		GameCanvas.cellCount = GameCanvas.saveHeader[offset + 2];
		GameCanvas.hasSelection = GameCanvas.saveHeader[offset + 3] == 1;

		int index;
		for (index = 0; index < 32; ++index) {
			System.arraycopy(GameCanvas.saveHeader, offset + 4 + (index << 3), GameCanvas.cardRankTable[index], 0, 8);
		}

		System.arraycopy(GameCanvas.saveHeader, offset + 260, GameCanvas.cellBytes, 0, 32);

		for (index = 0; index < 32; ++index) {
			GameCanvas.cellCodes[index] = GameCanvas.readShort(GameCanvas.saveHeader, offset + 292 + (index << 1));
		}

		GameCanvas.playerSide = GameCanvas.saveHeader[offset + 356];
		GameCanvas.scoreLeft = GameCanvas.saveHeader[offset + 357];
		GameCanvas.scoreRight = GameCanvas.saveHeader[offset + 358];
	}

	/**
	 * Unlike the snapshots, slot counts from 0 here, with regions of 292 bytes: 3 header bytes,
	 * rows at 3..258 and cellBytes at 259..290, so byte 291 is never written. Any exception is
	 * swallowed, which can leave a partly written region.
	 */
	protected static void backupSlot(int slot) {
		try {
			GameCanvas.cardFlags[slot * 292] = (byte)GameCanvas.phase;
			GameCanvas.cardFlags[slot * 292 + 1] = GameCanvas.savedSlot;
			GameCanvas.cardFlags[slot * 292 + 2] = GameCanvas.currentCode;

			for (int row = 0; row < 32; ++row) {
				System.arraycopy(GameCanvas.cardRankTable[row], 0, GameCanvas.cardFlags, slot * 292 + 3 + (row << 3), 8);
			}

			System.arraycopy(GameCanvas.cellBytes, 0, GameCanvas.cardFlags, slot * 292 + 259, 32);
		} catch (Exception e) {
		}

	}

	public static void peekUndo() {
		// Copies the top entry of the stack into hintFlags without popping it, so hintCount must
		// be at least 1.
		System.arraycopy(GameCanvas.hintHistory[GameCanvas.hintCount - 1], 0, GameCanvas.hintFlags, 0, GameCanvas.hintFlags.length);
	}

	public static void pushUndo() {
		// There is no bound check, so pushing onto a full hintHistory throws
		// ArrayIndexOutOfBoundsException after nothing has been stored.
		System.arraycopy(GameCanvas.hintFlags, 0, GameCanvas.hintHistory[GameCanvas.hintCount], 0, GameCanvas.hintFlags.length);
		++GameCanvas.hintCount;
	}

	public static void popUndo() {
		// Zeroes the entry at hintCount, one above the top, and then lowers hintCount. The entry
		// that was on top stays as it was until the next pop clears it.
		for (int index = 0; index < GameCanvas.hintHistory[GameCanvas.hintCount].length; ++index) {
			GameCanvas.hintHistory[GameCanvas.hintCount][index] = 0;
		}

		--GameCanvas.hintCount;
	}

	public static void recordPosition() {
		// hintFlags is appended to hintTable unless an earlier entry already matches it. A match
		// is declared once index reaches hintFlags.length - 2 with every value up to that point
		// equal, so the last element is not compared.
		for (int entry = 0; entry < GameCanvas.hintIndex; ++entry) {
			for (int index = 0; index < GameCanvas.hintTable.length; ++index) {
				if (GameCanvas.hintFlags[index] != GameCanvas.hintTable[entry][index]) {
					break;
				}

				if (index == GameCanvas.hintFlags.length - 2) {
					return;
				}
			}
		}

		System.arraycopy(GameCanvas.hintFlags, 0, GameCanvas.hintTable[GameCanvas.hintIndex], 0, GameCanvas.hintFlags.length);
		++GameCanvas.hintIndex;
	}
}
