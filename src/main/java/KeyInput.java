import javax.microedition.lcdui.Graphics;

public final class KeyInput extends GameEngine {

	protected static int drawFormattedText(Graphics graphics, String text, int length, int x, int y, int anchor, int font, int mode) {
		int startX = x;
		Archive archive = Archive.archives[font];

		// lineIndex persists across calls. While a colour run opened by '{' or '`' is still open,
		// the caller's mode is not applied, so the run carries its colour into this text.
		if (GameEngine.lineIndex == 0) {
			archive.setMode(mode);
		}

		int ascent = GameEngine.buttonSize[font];
		int lineHeight = GameEngine.buttonSize[font] - GameEngine.footerOffsets[font];

		// Bit 4 shifts left by the full measured width and bit 2 by half of it. For width 20 with
		// bit 2, x -= 10. Bit 8 raises y by the ascent, and bit 16 raises it by half the line
		// height.
		if ((anchor & 6) != 0) {
			int textWidth = GameEngine.measureText(text, font);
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
			if ((ch = text.charAt(pos)) != 96 && ch != 123) {
				if (ch != 126 && ch != 124) {
					glyph = charToIndex(ch);
					if (ch == 36) {
						glyph = glyph - 2 + GameEngine.scaleIndex;
					}

					// -1 is the space or unknown case: it moves the pen without drawing. A value
					// below -1 (possible after the '$' adjustment) neither draws nor advances.
					if (glyph == -1) {
						x += 1 + GameEngine.digitMasks[font];
					} else if (glyph >= 0) {
						int advance = glyphAdvance(archive, glyph) + GameEngine.digitMasks[font];
						if (ch == 61) {
							advance += 2;
						}

						// With centered set, only glyphs lying strictly inside clipLeft..clipRight
						// are drawn, but x still advances for every glyph.
						if (!GameEngine.centered || x > GameEngine.clipLeft && x + advance < GameEngine.clipRight) {
							// Centres the final glyph in a 5-pixel cell and stores the shift in
							// lineCount. Unary minus binds before the shift, so advance 9 gives
							// -(3) >> 1 = -2 (two pixels left), and advance 3 gives (5 - 3 + 1) >>
							// 1 = 1 (one pixel right).
							if (GameState.centerLast && pos == length - 1) {
								if (advance > 5) {
									GameEngine.lineCount = -(advance - 5 - 1) >> 1;
								} else {
									GameEngine.lineCount = 5 - advance + 1 >> 1;
								}

								x += GameEngine.lineCount;
							}

							archive.drawFrame(graphics, glyph, x, y, 0, 0, 0);
						}

						x += advance;
					}
				} else {
					Archive.drawBackdrop(graphics, 0, 0, 128, 160);
					if (ch == 124) {
						x += 2;
					} else {
						++pos;
						char key;
						if ((key = text.charAt(pos)) != 42 && key != 35) {
							// The parse result is unused. The character after '~' must be a digit,
							// '*' or '#', or NumberFormatException propagates. A '~' as the last
							// character makes charAt throw.
							Integer.parseInt(String.valueOf(key));
						}

						GameEngine.drawTextBox(graphics, "(" + key + ")", x, y, font, 0, 2);
						// Reapplies the caller's mode after the key box but leaves lineIndex
						// alone, so an open colour run loses its colour here while still counting
						// as open.
						archive.setMode(mode);
						x += 11;
					}
				}
			} else if (ch != 96 || GameState.menuMode != 4097) {
				if (GameEngine.lineIndex == 0) {
					int colour = 3;
					if (ch == 96) {
						colour = 1;
					} else {
						++pos;
						// '{' takes a case-insensitive B, O, R or Y to pick the colour. Any other
						// letter steps pos back so that character is drawn as ordinary text.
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
					GameEngine.lineIndex = 1;
				} else {
					archive.setMode(mode);
					GameEngine.lineIndex = 0;
				}
			}
		}

		// startX is taken before the anchor shift, so the result includes it. A right-anchored run
		// 30 wide that draws fully returns 0, not 30.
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
		// Letters map case-insensitively from charsetCodeOffset and digits from charsetSize. Space
		// and control characters give -1.
		int result = -1;
		if (c >= 65 && c <= 90) {
			result = c - 65 + GameEngine.charsetCodeOffset;
		} else if (c >= 97 && c <= 122) {
			result = c - 97 + GameEngine.charsetCodeOffset;
		} else if (c >= 48 && c <= 57) {
			result = c - 48 + GameEngine.charsetSize;
		} else if (c > 32) {
			result = GameEngine.alphabet.indexOf(c);
			if (result == -1) {
				// Retries 32 code points lower, folding lowercase onto an uppercase entry in
				// ranges where the two differ by 32.
				result = GameEngine.alphabet.indexOf(c - 32);
			}

			// 'ё' and 'Ё' fall back to the alphabet entry for character 203.
			if (result == -1 && (c == 1105 || c == 1025)) {
				result = GameEngine.alphabet.indexOf(203);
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
	protected static int glyphAdvance(Archive archive, int glyph) {
		// Frame records are four ints wide and entry 2 is the advance, so glyph 3 reads
		// frameTable[14].
		return archive.frameTable[(glyph << 2) + 2];
	}

	static boolean enqueue(int value) {
		// A ring of six slots with one always left empty, so it holds at most five values. With
		// focusRow 5 and focusCol 0, (5 + 1) % 6 == 0 means full and the value is refused.
		if ((GameEngine.focusRow + 1) % 6 == GameEngine.focusCol) {
			return false;
		} else {
			GameEngine.skillLevels[GameEngine.focusRow] = value;
			GameEngine.focusRow = (byte)((GameEngine.focusRow + 1) % 6);
			return true;
		}
	}

	static int resetKeyBuffer() {
		// When the ring is empty, the current frameCounter is returned instead of a stored value.
		if (GameEngine.focusRow == GameEngine.focusCol) {
			return GameEngine.frameCounter;
		} else {
			int value = GameEngine.skillLevels[GameEngine.focusCol];
			GameEngine.focusCol = (byte)((GameEngine.focusCol + 1) % 6);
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
		GameEngine.cellTable2[first][5] = 0;
		GameEngine.cellTable2[first][6] = 0;
		GameEngine.cellTable2[second][5] = 0;
		GameEngine.cellTable2[second][6] = 0;
		GameEngine.cellTable2[first][7] = 0;
		GameEngine.cellTable2[second][7] = 0;
	}

	protected static void buildMoveList() {
		GameEngine.drawCursor = 0;

		// bufA holds 16 records of four bytes. Bytes 0 and 1 are a pair and bytes 2 and 3 stay -1,
		// so at most 32 cards fit.
		for (int slot = 0; slot < 64; ++slot) {
			GameEngine.bufA[slot] = -1;
		}

		if (GameEngine.pageCount < 3) {
			int offset;
			// Maps pageCount * 2 + flagV onto 0..2, for example 3 becomes 2. Within each group of
			// four, offset 0 pairs (0,1),(2,3), offset 1 pairs (0,2),(1,3) and offset 2 pairs
			// (0,3),(1,2). flagV swaps the two members of each pair.
			if ((offset = (GameEngine.pageCount << 1) + (GameEngine.flagV ? 1 : 0)) >= 3) {
				offset = 5 - offset;
			}

			for (int group = 0; group < GameEngine.cardTotal >> 2; ++group) {
				int first = GameEngine.flagV ? (group << 2) + offset + 1 : group << 2;
				int second = GameEngine.flagV ? group << 2 : (group << 2) + offset + 1;
				GameEngine.bufA[GameEngine.drawCursor << 2] = (byte)first;
				GameEngine.bufA[(GameEngine.drawCursor << 2) + 1] = (byte)second;
				++GameEngine.drawCursor;
				first = GameEngine.flagV ? (group << 2) + 3 - (offset >> 1) : (group << 2) + (4 - offset >> 1);
				second = GameEngine.flagV ? (group << 2) + (4 - offset >> 1) : (group << 2) + 3 - (offset >> 1);
				GameEngine.bufA[GameEngine.drawCursor << 2] = (byte)first;
				GameEngine.bufA[(GameEngine.drawCursor << 2) + 1] = (byte)second;
				++GameEngine.drawCursor;
			}

			for (int pair = 0; pair < GameEngine.cardTotal >> 1; ++pair) {
				if (GameEngine.bufA[pair << 2] == GameEngine.selectedIndex) {
					GameEngine.dirA = GameEngine.bufA[(pair << 2) + 1];
					GameEngine.flagX = !GameEngine.flagV;
					break;
				}

				if (GameEngine.bufA[(pair << 2) + 1] == GameEngine.selectedIndex) {
					GameEngine.dirA = GameEngine.bufA[pair << 2];
					GameEngine.flagX = !GameEngine.flagV;
					break;
				}
			}
		} else if (GameEngine.pageCount < 7) {
			for (int pair = 0; pair < GameEngine.powerOfTwo(6 - GameEngine.pageCount); ++pair) {
				// Each pair is read from two consecutive dataBuffer bytes, stored with the odd
				// byte first. If pageCount is 7 or more, every record stays -1 and locateCursor
				// leaves fontOffset at -1.
				GameEngine.bufA[GameEngine.drawCursor << 2] = GameEngine.dataBuffer[GameEngine.groupOffsets[GameEngine.pageCount - 3] + (pair << 1) + 1];
				GameEngine.bufA[(GameEngine.drawCursor << 2) + 1] = GameEngine.dataBuffer[GameEngine.groupOffsets[GameEngine.pageCount - 3] + (pair << 1)];
				if (GameEngine.bufA[GameEngine.drawCursor << 2] == GameEngine.selectedIndex) {
					GameEngine.dirA = GameEngine.bufA[(GameEngine.drawCursor << 2) + 1];
					GameEngine.flagX = GameEngine.flipped;
				} else if (GameEngine.bufA[(GameEngine.drawCursor << 2) + 1] == GameEngine.selectedIndex) {
					GameEngine.dirA = GameEngine.bufA[GameEngine.drawCursor << 2];
					GameEngine.flagX = !GameEngine.flipped;
				}

				++GameEngine.drawCursor;
			}
		}

		locateCursor();
	}

	public static void selectMode(int mode) {
		if (GameEngine.depth >= 16) {
			return;
		}

		GameEngine.clearStats();
		GameEngine.pageCount = mode;
		GameEngine.flipped = false;
		int even = 0;
		if ((GameEngine.depth & 1) == 0) {
			even = 1;
		}

		// Both rows come from the even/odd pair containing depth. For example, depth 4 or 5 gives
		// lowerRow 4 and upperRow 5.
		int lowerRow = even != 0 ? GameEngine.depth : GameEngine.depth - 1;
		int upperRow = even != 0 ? GameEngine.depth + 1 : GameEngine.depth;
		if (mode == 0) {
			GameEngine.cardTotal = GameEngine.counters[upperRow] - GameEngine.lookupTable[upperRow * 3];
			GameEngine.copyTileRow(GameEngine.cardIds, upperRow, false);

			for (int card = GameEngine.lookupTable[upperRow * 3]; card < GameEngine.counters[upperRow]; ++card) {
				GameEngine.dayFlagsF[card - GameEngine.lookupTable[upperRow * 3]] = GameEngine.cardIds[card];
				if (GameEngine.selectedIndex == card) {
					GameEngine.dirA = card - GameEngine.lookupTable[GameEngine.depth * 3];
				}
			}

			System.arraycopy(GameEngine.dayFlagsF, 0, GameEngine.cardIds, 0, GameEngine.dayFlagsF.length);
			if (!GameEngine.flagI) {
				GameEngine.findTileIndex(32, GameEngine.cardIds);
			}

			mirrorCursor();
		} else if (mode == 1) {
			// Mode 1 joins three runs into one list: the tail of lowerRow, the head of upperRow,
			// and the first half of the cards mode 0 left in dayFlagsF. cardTotal is the sum of
			// the three lengths.
			GameEngine.cardTotal = GameEngine.counters[lowerRow] - GameEngine.lookupTable[lowerRow * 3 + 1] + GameEngine.lookupTable[upperRow * 3] + (GameEngine.counters[upperRow] - GameEngine.lookupTable[upperRow * 3]) / 2;
			GameEngine.copyTileRow(GameEngine.cardIds, lowerRow, false);

			int card;
			for (card = GameEngine.lookupTable[lowerRow * 3 + 1]; card < GameEngine.counters[lowerRow]; ++card) {
				GameEngine.dayFlagsG[card - GameEngine.lookupTable[lowerRow * 3 + 1]] = GameEngine.cardIds[card];
			}

			GameEngine.copyTileRow(GameEngine.cardIds, upperRow, false);

			int head;
			for (head = 0; head < GameEngine.lookupTable[upperRow * 3]; ++head) {
				GameEngine.dayFlagsG[head + card - GameEngine.lookupTable[lowerRow * 3 + 1]] = GameEngine.cardIds[head];
			}

			if (GameEngine.dayFlagsF != null) {
				System.arraycopy(GameEngine.dayFlagsF, 0, GameEngine.dayFlagsG, head + card - GameEngine.lookupTable[lowerRow * 3 + 1], GameEngine.counters[upperRow] - GameEngine.lookupTable[upperRow * 3] >> 1);
			}

			System.arraycopy(GameEngine.dayFlagsG, 0, GameEngine.cardIds, 0, 32);
			if (!GameEngine.flagJ) {
				GameEngine.findTileIndex(32, GameEngine.cardIds);
			}

			mirrorCursor();
		} else {
			GameEngine.cardTotal = 16;
			System.arraycopy(GameEngine.dayFlagsG, 0, GameEngine.cardIds, 0, 16);
			if (!GameEngine.flagK) {
				GameEngine.findTileIndex(16, GameEngine.cardIds);
			}

			mirrorCursor();
		}

		GameEngine.refreshStats2();

		for (int slot = 0; slot < 64; ++slot) {
			GameEngine.bufA[slot] = -1;
		}

		// Folds the list: pair i is (i, cardTotal - 1 - i). With 8 cards that gives
		// (0,7),(1,6),(2,5),(3,4). mirrorCursor uses the same folding, so selected 6 gives
		// fontOffset 1.
		for (int pair = 0; pair < GameEngine.cardTotal >> 1; ++pair) {
			GameEngine.bufA[pair << 2] = (byte)(pair % GameEngine.cardTotal);
			GameEngine.bufA[(pair << 2) + 1] = (byte)(GameEngine.cardTotal - pair - 1);
			if (mode == 1 && !GameEngine.flagJ || mode == 2 && !GameEngine.flagK || mode == 0 && !GameEngine.flagI) {
				if (GameEngine.bufA[pair << 2] == GameEngine.selectedIndex) {
					GameEngine.dirA = GameEngine.bufA[(pair << 2) + 1];
					GameEngine.flagX = true;
				} else if (GameEngine.selectedIndex == GameEngine.bufA[(pair << 2) + 1]) {
					GameEngine.dirA = GameEngine.bufA[pair << 2];
					GameEngine.flagX = false;
				}
			} else {
				GameEngine.selectedIndex = -1;
				GameEngine.dirA = -1;
			}
		}
	}

	private static void mirrorCursor() {
		if (GameEngine.selectedIndex < GameEngine.cardTotal >> 1) {
			GameEngine.fontOffset = GameEngine.selectedIndex;
		} else {
			GameEngine.fontOffset = GameEngine.cardTotal - 1 - GameEngine.selectedIndex;
		}
	}

	public static void renderSelection(int index) {
		if (index < 10) {
			// Indexes 0..9 map two-to-one onto blocks 0..4, and from 10 on they continue
			// one-to-one from block 5.
			GameEngine.copyTileBlock(GameEngine.gameModel, index >> 1, true);
		} else {
			GameEngine.copyTileBlock(GameEngine.gameModel, index - 5, true);
		}

		if (GameEngine.allowSound && GameEngine.flagI && GameEngine.flagJ && GameEngine.flagK) {
			GameEngine.findTileIndex(32, GameEngine.gameModel);
			if (GameEngine.selectedIndex != -1) {
				GameEngine.fillResults(3, true, GameEngine.gameModel);
			}
		}

	}

	public static void loadSaveData() {
		GameEngine.curMonth = GameEngine.saveBuffer[0] >> 3;
		// Byte 0 packs month in the high bits and day in the low three, so day is 0..7.
		GameEngine.curDay = GameEngine.saveBuffer[0] & 7;
		GameEngine.depth = GameEngine.saveBuffer[1];
		GameEngine.selectedIndex = GameEngine.saveBuffer[2];
		GameEngine.flagR = GameEngine.saveBuffer[3];
		GameEngine.emptySlot = GameEngine.readShort(GameEngine.saveBuffer, 4);
		GameEngine.flagS2 = GameEngine.saveBuffer[6] == 1;
		GameEngine.curYear = GameEngine.saveBuffer[8] + 2012;
		GameEngine.currentTier = GameEngine.saveBuffer[10];
		byte flags;
		GameEngine.flagI = ((flags = GameEngine.saveBuffer[11]) & 1) != 0;
		GameEngine.flagJ = (flags & 2) != 0;
		GameEngine.flagK = (flags & 4) != 0;
		GameEngine.flagN = (flags & 8) != 0;
		GameEngine.flagZ = (flags & 16) != 0;
		GameEngine.flagBa = (flags & 64) != 0;
		GameEngine.allowSound = GameEngine.saveBuffer[7] == 1;
		GameEngine.flagY = (flags & 32) != 0;
		GameEngine.allowExit = GameEngine.saveBuffer[12] == 1;
		GameEngine.contractCount = GameEngine.saveBuffer[13];

		int index;
		// Word offsets follow on from one another: 14 + 96 * 2 = 206, then 726, 1046 and 1366.
		// Fields are not read in ascending offset order, so check the whole layout before moving
		// one.
		for (index = 0; index < 96; ++index) {
			GameEngine.cellTable[index] = GameEngine.readShort(GameEngine.saveBuffer, 14 + (index << 1));
			// A 0xFFFF word is turned into -1, the empty marker.
			if (GameEngine.cellTable[index] == 65535) {
				GameEngine.cellTable[index] = -1;
			}
		}

		for (index = 0; index < 260; ++index) {
			GameEngine.eventTable[index] = GameEngine.readShort(GameEngine.saveBuffer, 206 + (index << 1));
		}

		for (index = 0; index < 160; ++index) {
			GameEngine.codeTableM[index] = GameEngine.readShort(GameEngine.saveBuffer, 726 + (index << 1));
		}

		for (index = 0; index < 160; ++index) {
			GameEngine.codeTableN[index] = GameEngine.readShort(GameEngine.saveBuffer, 1046 + (index << 1));
		}

		for (index = 0; index < 16; ++index) {
			GameEngine.eventStarts[index] = GameEngine.readShort(GameEngine.saveBuffer, 1366 + (index << 1));
		}

		System.arraycopy(GameEngine.saveBuffer, 1398, GameEngine.rawBlock, 0, GameEngine.rawBlock.length);

		for (index = 0; index < GameEngine.leftScores.length; ++index) {
			GameEngine.leftScores[index] = GameEngine.readShort(GameEngine.saveBuffer, 1403 + (index << 1));
		}

		for (index = 0; index < GameEngine.rightScores.length; ++index) {
			GameEngine.rightScores[index] = GameEngine.readShort(GameEngine.saveBuffer, 1415 + (index << 1));
		}

		for (index = 0; index < 20; ++index) {
			// Masked with 255 so these bytes load as 0..255, not as signed values.
			GameEngine.dayFlagsF[index] = (short)(GameEngine.saveBuffer[index + 1419] & 255);
		}

		for (index = 0; index < 32; ++index) {
			GameEngine.dayFlagsG[index] = (short)(GameEngine.saveBuffer[index + 1439] & 255);
		}

		for (index = 0; index < 14; ++index) {
			GameEngine.dayFlagsH[index] = (short)(GameEngine.saveBuffer[index + 1471] & 255);
		}

		for (index = 0; index < GameEngine.dayEntries.length; ++index) {
			GameEngine.dayEntries[index] = GameEngine.readShort(GameEngine.saveBuffer, 1485 + (index << 1));
		}

		for (index = 0; index < 9; ++index) {
			GameEngine.codeTableO[index] = GameEngine.readShort(GameEngine.saveBuffer, 2253 + (index << 1));
		}

		GameEngine.flagS = GameEngine.saveBuffer[2271];

		for (index = 0; index < 8; ++index) {
			GameEngine.actionBuffer[index] = GameEngine.saveBuffer[index + 2272];
		}

		GameEngine.stateG = GameEngine.readShort(GameEngine.saveBuffer, 2280);
		// selectedIndex and valueV are each read twice. The later read (2282, and 2421 for valueV)
		// is the value that remains.
		GameEngine.selectedIndex = GameEngine.saveBuffer[2282];
		GameEngine.counterK = GameEngine.saveBuffer[2283];
		GameEngine.counterP = GameEngine.saveBuffer[2284];
		GameEngine.counterL = GameEngine.saveBuffer[2285];
		GameEngine.bonusBase = GameEngine.readInt(GameEngine.saveBuffer, 2286);
		GameEngine.counterR = GameEngine.readInt(GameEngine.saveBuffer, 2290);
		GameEngine.counterS = GameEngine.readInt(GameEngine.saveBuffer, 2405);
		GameEngine.counterU = GameEngine.readInt(GameEngine.saveBuffer, 2409);
		GameEngine.balance = GameEngine.readInt(GameEngine.saveBuffer, 2294);

		for (index = 0; index < GameEngine.cacheBytesC.length; ++index) {
			GameEngine.cacheBytesC[index] = GameEngine.saveBuffer[index + 2298];
		}

		GameState.flagA = GameEngine.saveBuffer[2321];
		GameState.levelD = GameEngine.saveBuffer[2378];
		GameState.timerBf = GameEngine.readInt(GameEngine.saveBuffer, 2370);
		GameState.timerBg = GameEngine.readInt(GameEngine.saveBuffer, 2374);

		for (index = 0; index < 48; ++index) {
			GameEngine.bufT[index] = GameEngine.saveBuffer[index + 2322];
		}

		for (index = 0; index < 3; ++index) {
			GameEngine.colourR[index] = GameEngine.saveBuffer[index + 2379];
		}

		for (index = 0; index < 3; ++index) {
			GameEngine.colourG[index] = GameEngine.saveBuffer[index + 2382];
		}

		// The stored byte is inverted: 0 means pending.
		GameEngine.hasPending = GameEngine.saveBuffer[2385] == 0;
		if ((GameEngine.lastEvent = GameEngine.readShort(GameEngine.saveBuffer, 2386)) == 65535) {
			GameEngine.lastEvent = -1;
		}

		for (index = 0; index < GameEngine.contractBytes.length; ++index) {
			GameEngine.contractBytes[index] = GameEngine.saveBuffer[index + 2388];
		}

		GameEngine.paused = GameEngine.saveBuffer[2392] == 1;
		GameState.valueV = GameEngine.saveBuffer[2393];
		GameState.flagC = GameEngine.saveBuffer[2394] == 1;
		GameState.flagB = GameEngine.saveBuffer[2395] == 1;
		GameState.valueD = GameEngine.saveBuffer[2396];

		for (index = 0; index < 3; ++index) {
			GameEngine.tableX[index] = GameEngine.saveBuffer[index + 2417];
		}

		GameState.valueV = GameEngine.saveBuffer[2421];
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

		// Only eight entries are reset, so lastIndex must be at most 7. Empty slots hold score 0:
		// a negative-scored candidate never enters, and unfilled slots write code 0. Candidates
		// are only checked against codes, not against each other, and codes needs room for count +
		// lastIndex + 1 entries.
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

		for (index = 0; index <= lastIndex; ++index) {
			codes[count + index] = topCodes[index];
		}

	}

	public static void drawHighlight(int slot) {
		GameEngine.pairFirst = -1;
		if (GameEngine.cellState == 0) {
			return;
		}

		int state = GameEngine.cellState;
		if (GameEngine.cellState != 2 && GameEngine.cellState != 3) {
			if (GameEngine.selectedIndex != -1 && GameEngine.dirA != -1) {
				GameEngine.pairFirst = GameEngine.cardIds[GameEngine.selectedIndex];
				GameEngine.pairSecond = GameEngine.cardIds[GameEngine.dirA];
				if (GameEngine.cellState == 5) {
					GameEngine.pairSecond = GameEngine.cellValue;
				}

				if (GameEngine.cellState == 4) {
					if (GameEngine.flagN) {
						int eventIndex;
						if (GameEngine.depth >= 10) {
							eventIndex = GameEngine.depth;
						} else {
							// Below depth 10 the depth is rounded down to even, so depth 7 reads
							// eventStarts[6] and [7].
							eventIndex = GameEngine.depth >> 1 << 1;
						}

						GameEngine.pairFirst = GameEngine.eventStarts[eventIndex];
						GameEngine.pairSecond = GameEngine.eventStarts[eventIndex + 1];
					} else {
						GameEngine.pairFirst = -1;
					}
				}
			}
		} else if (GameEngine.cellState == 3 && GameEngine.allowExit) {
			if (GameEngine.colourG[2] < 5) {
				if (GameEngine.rowCount <= 5) {
					GameEngine.flagX = (GameEngine.rowCount & 1) == 0;
					if (GameEngine.rowCount < 3) {
						GameEngine.pairFirst = GameEngine.leftScores[GameEngine.rowCount << 1];
						GameEngine.pairSecond = GameEngine.leftScores[(GameEngine.rowCount << 1) + 1];
					} else {
						// (5 - rowCount) << 1, so rows 0..5 fold onto pairs 0,1,2,2,1,0. Row 4
						// reads leftScores[2] and [3].
						GameEngine.pairFirst = GameEngine.leftScores[5 - GameEngine.rowCount << 1];
						GameEngine.pairSecond = GameEngine.leftScores[(5 - GameEngine.rowCount << 1) + 1];
					}
				}
			} else if (GameEngine.colourG[2] >= 5 && GameEngine.colourG[2] <= 12) {
				if ((GameEngine.colourG[2] & 1) == 0) {
					if (GameEngine.tableX[2] == 1) {
						if (GameEngine.rowCount == GameEngine.colourG[2] + 1) {
							GameEngine.pairSecond = GameEngine.leftScores[1];
							GameEngine.pairFirst = GameEngine.leftScores[0];
						}
					} else if (GameEngine.rowCount == GameEngine.colourG[2] + 1) {
						GameEngine.pairSecond = GameEngine.leftScores[0];
						GameEngine.pairFirst = GameEngine.leftScores[1];
					} else if (GameEngine.rowCount == GameEngine.colourG[2]) {
						GameEngine.pairFirst = GameEngine.leftScores[0];
						GameEngine.pairSecond = GameEngine.leftScores[1];
					}
				} else if (GameEngine.tableX[2] == 1) {
					if (GameEngine.rowCount == GameEngine.colourG[2] + 2) {
						GameEngine.pairSecond = GameEngine.leftScores[0];
						GameEngine.pairFirst = GameEngine.leftScores[1];
					} else if (GameEngine.rowCount == GameEngine.colourG[2] + 1) {
						GameEngine.pairFirst = GameEngine.leftScores[0];
						GameEngine.pairSecond = GameEngine.leftScores[1];
					}
				} else if (GameEngine.rowCount == GameEngine.colourG[2]) {
					GameEngine.pairFirst = GameEngine.leftScores[1];
					GameEngine.pairSecond = GameEngine.leftScores[0];
				}
			}
		} else if (GameEngine.cellState == 2 && GameEngine.allowSound) {
			if (GameEngine.rowCount == 0 && GameEngine.colourG[1] == -1 && !GameEngine.flagI
					|| GameEngine.rowCount == 1 && (GameEngine.colourG[1] == 0 || GameEngine.tableX[1] == 0 && GameEngine.colourG[1] == 1) && !GameEngine.flagJ
					|| GameEngine.rowCount == 2 && (GameEngine.colourG[1] == -1 && GameEngine.flagJ || GameEngine.colourG[1] == 1 && GameEngine.tableX[1] == 1 || GameEngine.tableX[1] == 0 && GameEngine.colourG[1] == 2) && !GameEngine.flagK) {
				GameEngine.pairFirst = GameEngine.rightScores[0];
				GameEngine.pairSecond = GameEngine.rightScores[1];
			} else if (GameEngine.colourG[1] >= 2 && GameEngine.colourG[1] <= 10) {
				if ((GameEngine.colourG[1] & 1) == 0) {
					if (GameEngine.tableX[1] == 1) {
						if (GameEngine.rowCount == GameEngine.colourG[1] + 2) {
							GameEngine.pairSecond = GameEngine.rightScores[0];
							GameEngine.pairFirst = GameEngine.rightScores[1];
						} else if (GameEngine.rowCount == GameEngine.colourG[1] + 1) {
							GameEngine.pairFirst = GameEngine.rightScores[0];
							GameEngine.pairSecond = GameEngine.rightScores[1];
						}
					} else if (GameEngine.rowCount == GameEngine.colourG[1]) {
						GameEngine.pairSecond = GameEngine.rightScores[0];
						GameEngine.pairFirst = GameEngine.rightScores[1];
					}
				} else if (GameEngine.tableX[1] == 1) {
					if (GameEngine.rowCount == GameEngine.colourG[1] + 1) {
						GameEngine.pairSecond = GameEngine.rightScores[0];
						GameEngine.pairFirst = GameEngine.rightScores[1];
					}
				} else if (GameEngine.rowCount == GameEngine.colourG[1] + 1) {
					GameEngine.pairSecond = GameEngine.rightScores[0];
					GameEngine.pairFirst = GameEngine.rightScores[1];
				} else if (GameEngine.rowCount == GameEngine.colourG[1]) {
					GameEngine.pairFirst = GameEngine.rightScores[0];
					GameEngine.pairSecond = GameEngine.rightScores[1];
				}
			} else if (GameEngine.colourG[1] == -1 && GameEngine.flagI && GameEngine.flagJ && GameEngine.flagK && ((GameEngine.curMonth << 3) + GameEngine.curDay > 9 || GameEngine.depth >= 10)) {
				if (GameEngine.rowCount == 4) {
					GameEngine.pairSecond = GameEngine.rightScores[0];
					GameEngine.pairFirst = GameEngine.rightScores[1];
				} else if (GameEngine.rowCount == 3) {
					GameEngine.pairFirst = GameEngine.rightScores[0];
					GameEngine.pairSecond = GameEngine.rightScores[1];
				}
			}
		}

		if (GameEngine.pairFirst != -1) {
			// Any exception from the lookups or drawing silently ends this draw.
			try {
				if (GameEngine.depth < 11 || GameEngine.cellState != 3) {
					// Slots form a two-column grid 61 px apart with rows 39 px apart, starting at
					// (3, 34). Slot 3 draws glyphs at (69, 84) and (101, 84), with their text 7 px
					// right and 21 px below the grid cell. flagX decides which member of the pair
					// goes on the left.
					GameEngine.drawGlyphRun(GameEngine.graphics, GameEngine.flagX ? GameEngine.pairFirst : GameEngine.pairSecond, 3 + slot % 2 * 61 + 5, 34 + (slot >> 1) * 39 + 11);
					GameEngine.drawGlyphRun(GameEngine.graphics, GameEngine.flagX ? GameEngine.pairSecond : GameEngine.pairFirst, 3 + slot % 2 * 61 + 37, 34 + (slot >> 1) * 39 + 11);
					GameEngine.drawTextBox(GameEngine.graphics, GameEngine.flagX ? GameEngine.describeEntry(GameEngine.pairFirst) : GameEngine.describeEntry(GameEngine.pairSecond), 3 + slot % 2 * 61 + 5 + 7, 34 + (slot >> 1) * 39 + 21, 0, 2, 2);
					GameEngine.drawTextBox(GameEngine.graphics, GameEngine.flagX ? GameEngine.describeEntry(GameEngine.pairSecond) : GameEngine.describeEntry(GameEngine.pairFirst), 3 + slot % 2 * 61 + 37 + 7, 34 + (slot >> 1) * 39 + 21, 0, 2, 2);
				}
			} catch (Exception e) {
			}
		}

	}

	public static boolean isInputBlocked() {
		// The selectedIndex < 16 test applies only to the cellState 2 case. Inside it, depth >= 10
		// or rowCount >= 3 blocks regardless of the flags.
		return GameEngine.cellState == 5 || GameEngine.cellState == 1 || GameEngine.cellState == 2 && GameEngine.allowSound && (GameEngine.rowCount == 0 && !GameEngine.flagI || GameEngine.rowCount == 1 && !GameEngine.flagJ || GameEngine.rowCount == 2 && !GameEngine.flagK && GameEngine.depth <= 6 || GameEngine.depth >= 10 || GameEngine.rowCount >= 3) && GameEngine.selectedIndex < 16 || GameEngine.cellState == 3 && GameEngine.allowExit || GameEngine.flagN && GameEngine.cellState == 4;
	}

	protected static void toLevelBucket(int mode) {
		if (mode == 0) {
			GameEngine.clearStats();
			GameEngine.refreshStats2();
		}

		GameEngine.pageCount = mode;
		// Only rotation % innerSize picks the adjacency column. With innerSize 5, mode 7 and
		// contractCount 0, rotation 7 reads column 2.
		int rotation = (mode + GameEngine.contractCount) % (GameEngine.innerSize << 1);

		for (int slot = 0; slot < 64; ++slot) {
			GameEngine.bufA[slot] = -1;
		}

		int pairIndex = 0;
		int found = 0;

		// Low six bits of a partner are the card and bit 64 is a side flag. A pair is kept only
		// when partner > card, so each appears once. The adjacency data must yield cardLimit / 2
		// such pairs, or the loop runs past the table.
		for (int card = 0; found < GameEngine.cardLimit >> 1; ++card) {
			byte self = (byte)(card % GameEngine.cardLimit);
			byte partner;
			if (((partner = GameEngine.adjacency[card * GameEngine.innerSize + rotation % GameEngine.innerSize]) & 63) > card) {
				GameEngine.bufA[pairIndex << 2] = self;
				GameEngine.bufA[(pairIndex << 2) + 1] = partner;
				++found;
				if ((GameEngine.bufA[pairIndex << 2] & 63) == GameEngine.selectedIndex) {
					GameEngine.dirA = GameEngine.bufA[(pairIndex << 2) + 1] & 63;
					if ((GameEngine.bufA[(pairIndex << 2) + 1] & 64) == 0) {
						// flagX is only ever set true in this method, never cleared.
						GameEngine.flagX = true;
					}
				} else if (GameEngine.selectedIndex == (GameEngine.bufA[(pairIndex << 2) + 1] & 63)) {
					GameEngine.dirA = GameEngine.bufA[pairIndex << 2];
					if ((GameEngine.bufA[(pairIndex << 2) + 1] & 64) != 0) {
						GameEngine.flagX = true;
					}
				}

				++pairIndex;
			}
		}

		locateCursor();
	}

	private static void locateCursor() {
		GameEngine.fontOffset = -1;

		for (int slot = 0; slot < 64; slot += 4) {
			// Bits above 63 are masked off, so the side flag does not hide a match. fontOffset is
			// the record number, or -1 if none holds the selection.
			if (GameEngine.selectedIndex != -1 && ((GameEngine.bufA[slot] & 63) == GameEngine.selectedIndex || (GameEngine.bufA[slot + 1] & 63) == GameEngine.selectedIndex)) {
				GameEngine.fontOffset = slot >> 2;
				return;
			}
		}

	}

	public static boolean containsCode(short code) {
		for (int index = 0; index < GameEngine.rosterShorts.length; ++index) {
			if (code == GameEngine.rosterShorts[index] && code != -1 && code != 65535) {
				// The first match decides. -1 never matches, and 0 counts only when the first two
				// roster entries differ.
				if (code != 0 || GameEngine.rosterShorts[0] != GameEngine.rosterShorts[1]) {
					return true;
				}

				return false;
			}
		}

		return false;
	}

	protected static void saveSnapshot(int slot) {
		// Slots are 1-based, 359 bytes each. The layout is a 4-byte header, 32 rows x 8 at 4..259,
		// dataBuffer at 260..291, 32 words at 292..355, then fontWidth, savedX and savedY at
		// 356..358.
		int offset = (slot - 1) * 359;
		GameEngine.cacheBytesA[offset] = (byte)GameEngine.pageCount;
		GameEngine.cacheBytesA[offset + 1] = (byte)GameEngine.selectedIndex;
		GameEngine.cacheBytesA[offset + 2] = (byte)GameEngine.cardTotal;
		GameEngine.cacheBytesA[offset + 3] = (byte)(GameEngine.flipped ? 1 : 0);

		int index;
		for (index = 0; index < 32; ++index) {
			System.arraycopy(GameEngine.cellTable2[index], 0, GameEngine.cacheBytesA, offset + 4 + (index << 3), 8);
		}

		System.arraycopy(GameEngine.dataBuffer, 0, GameEngine.cacheBytesA, offset + 260, 32);

		for (index = 0; index < 32; ++index) {
			GameEngine.writeShort(GameEngine.cacheBytesA, offset + 292 + (index << 1), GameEngine.cardIds[index]);
		}

		GameEngine.cacheBytesA[offset + 356] = GameEngine.fontWidth;
		// Saving also refreshes savedX and savedY from cellMap as a side effect.
		GameEngine.savedX = GameState.cellMap[0][0];
		GameEngine.savedY = GameState.cellMap[1][0];
		GameEngine.cacheBytesA[offset + 357] = (byte)GameEngine.savedX;
		GameEngine.cacheBytesA[offset + 358] = (byte)GameEngine.savedY;
	}

	protected static void restoreSnapshot(int slot) {
		int offset = (slot - 1) * 359;
		GameEngine.pageCount = GameEngine.cacheBytesA[offset];
		GameEngine.selectedIndex = GameEngine.cacheBytesA[offset + 1];
		GameEngine.cardTotal = GameEngine.cacheBytesA[offset + 2];
		GameEngine.flipped = GameEngine.cacheBytesA[offset + 3] == 1;

		int index;
		for (index = 0; index < 32; ++index) {
			System.arraycopy(GameEngine.cacheBytesA, offset + 4 + (index << 3), GameEngine.cellTable2[index], 0, 8);
		}

		System.arraycopy(GameEngine.cacheBytesA, offset + 260, GameEngine.dataBuffer, 0, 32);

		for (index = 0; index < 32; ++index) {
			GameEngine.cardIds[index] = GameEngine.readShort(GameEngine.cacheBytesA, offset + 292 + (index << 1));
		}

		GameEngine.fontWidth = GameEngine.cacheBytesA[offset + 356];
		GameEngine.savedX = GameEngine.cacheBytesA[offset + 357];
		GameEngine.savedY = GameEngine.cacheBytesA[offset + 358];
	}

	protected static void backupSlot(int slot) {
		try {
			// Slots are 0-based, 292 bytes each. The layout is a 3-byte header, rows at 3..258 and
			// dataBuffer at 259..290. An exception stops writing partway and is swallowed.
			GameEngine.cacheBytesB[slot * 292] = (byte)GameEngine.pageCount;
			GameEngine.cacheBytesB[slot * 292 + 1] = GameEngine.defaultPlayer;
			GameEngine.cacheBytesB[slot * 292 + 2] = GameEngine.currentTier;

			for (int row = 0; row < 32; ++row) {
				System.arraycopy(GameEngine.cellTable2[row], 0, GameEngine.cacheBytesB, slot * 292 + 3 + (row << 3), 8);
			}

			System.arraycopy(GameEngine.dataBuffer, 0, GameEngine.cacheBytesB, slot * 292 + 259, 32);
		} catch (Exception e) {
		}

	}

	public static void peekUndo() {
		// Copies the top entry back without popping it. aiIndex must be at least 1.
		System.arraycopy(GameEngine.aiTables[GameEngine.aiIndex - 1], 0, GameEngine.actionFlags, 0, GameEngine.actionFlags.length);
	}

	public static void pushUndo() {
		System.arraycopy(GameEngine.actionFlags, 0, GameEngine.aiTables[GameEngine.aiIndex], 0, GameEngine.actionFlags.length);
		++GameEngine.aiIndex;
	}

	public static void popUndo() {
		// Zeroes the slot at aiIndex, the first free one, then steps back. The entry just left
		// keeps its data until the next push overwrites it.
		for (int index = 0; index < GameEngine.aiTables[GameEngine.aiIndex].length; ++index) {
			GameEngine.aiTables[GameEngine.aiIndex][index] = 0;
		}

		--GameEngine.aiIndex;
	}

	public static void recordPosition() {
		for (int entry = 0; entry < GameEngine.aiTableIndex; ++entry) {
			for (int index = 0; index < GameEngine.aiLookup.length; ++index) {
				if (GameEngine.actionFlags[index] != GameEngine.aiLookup[entry][index]) {
					break;
				}

				// A stored row counts as a match once entries up to index length - 2 agree, so the
				// final entry is not compared.
				if (index == GameEngine.actionFlags.length - 2) {
					return;
				}
			}
		}

		System.arraycopy(GameEngine.actionFlags, 0, GameEngine.aiLookup[GameEngine.aiTableIndex], 0, GameEngine.actionFlags.length);
		++GameEngine.aiTableIndex;
	}
}
