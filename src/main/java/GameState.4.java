/**
 * Holds the shared static menu state (screen, selection, page, packet and layout fields) and draws
 * and steps the menu screens of the engine it extends. updateSelection drives one step: it redraws
 * the header according to screen, lists entries through drawEntries, moves selection or page from
 * key input and switches screens through ScreenFlow. drawEntries compares selection with
 * lastSelection so that it repaints only the rows whose highlight changed. Other helpers fill
 * panels with stats and money figures, scan the packet queue for a pending action, order a
 * league's entries by rank keys and set layoutY for the active tab.
 */
public class GameState extends GameEngine {
	public static int screen;
	static int auxState;
	static int selection;
	/**
	 * Selection at the previous drawEntries call; when it differs from selection, the backgrounds
	 * of both rows are repainted.
	 */
	static int lastSelection;
	public static boolean clearFooter;
	/**
	 * Index of the first visible entry in the four-row scrolled list used when screen is 0x800000.
	 */
	private static int scrollOffset;
	public static boolean playerPanelShown;
	public static short[] rankNames;
	public static short[] altRankNames;
	public static short[] championRankNames;
	public static short[] nationLeagueNames;
	public static String infoText;
	public static int page;
	public static boolean packetReady;
	/**
	 * listTop, listIndex and listSize are set by findReadyPacket when it finds a pending packet.
	 */
	public static int listTop;
	public static int listIndex;
	public static int listSize;
	public static int layoutTab;
	public static int iconIndex;
	public static byte[] iconData;
	public static String statCells[];
	public static String statLabels[];
	public static int lastPage;
	public static int packetCount;
	public static int pageNumber;
	public static int pageCount;
	public static int layoutY;
	public static boolean layoutDirty;
	public static int activeTab;
	private static int layoutStyle;
	public static int queuedPackets;
	/**
	 * Packet ids per slot, scanned by findReadyPacket from packetCount - 1 down to 0; -1 marks an
	 * empty slot.
	 */
	public static byte[] packetSlots;
	static int auxCounter;
	public static boolean arrowsAlways;

	/**
	 * Draws menu entries with background.
	 */
	public static void drawEntries(int text[], int posY) {
		int length = text.length;

		// Only four rows are drawn on this screen, so text must hold at least scrollOffset + 4
		// entries when it is longer.
		if (screen == 0x800000) {
			length = (length < 4) ? length : 4;
		}

		for (int i = 0; i < length; i++) {
			// Only the old and new highlighted rows get their background redrawn; an unchanged
			// selection redraws no background.
			if (lastSelection != selection && (i == lastSelection || i == selection)) {
				Archive.drawTile(2, posY + (i * 15) - 4, 122, 15);
			}

			if (screen == 0x800000) {
				Archive.drawTile(8, 39, 161, 80);
				menuItems[2].drawAt(graphics, 38, 61, 126, 0);
				menuItems[2].drawAt(graphics, 37, 61, 44, 0);

				// Keeps selection inside rows scrollOffset to scrollOffset + 3: with offset 0 and
				// selection 4, 4 - 0 - 4 = 0, so the offset becomes 1 and entries 1 to 4 show; a
				// selection above the window moves the offset back by one.
				if (selection == 0) {
					scrollOffset = 0;
				} else if ((selection - scrollOffset - 4) >= 0) {
					scrollOffset = (selection - 3);
				} else if ((selection - scrollOffset) < 0) {
					scrollOffset--;
				}

				// Window row i shows text[i + scrollOffset] and is highlighted when it matches
				// selection - scrollOffset.
				drawEntry(getString(text[i + scrollOffset]), posY + (i * 15), (selection - scrollOffset) == i);
			} else {
				drawEntry(getString(text[i]), posY + (i * 15), selection == i);
			}
		}

		lastSelection = selection;
	}

	/**
	 * Maps an index 0..6 to its position among the shown entries by counting skipped indices below
	 * it. Index 5 is always skipped, 6 when not inMatch, and exactly one of 0 or 1 depending on
	 * depth and the low 16 bits of emptySlot. With depth -1, index 1 is skipped, so stringId 3
	 * returns 2. A skipped or out-of-range stringId returns 0.
	 */
	private static int slotIndex(int stringId) {
		int skipIndex = 0;
		for (int i = 0; i < 7; i++) {
			if (((i == 1) && ((depth == -1) || ((emptySlot & 0xFFFF) == 65535)))
					|| ((i == 0) && (depth != -1) && ((emptySlot & 0xFFFF) != 65535)) || ((!inMatch && (i == 6)))
					|| (i == 5)) {
				skipIndex++;
			} else if (i == stringId) {
				return i - skipIndex;
			}
		}

		return 0;
	}

	public static void drawHeader(int currentRank, boolean isScreenForward) {
		// A pending footer clear wipes the strip at y 148 once and resets the flag.
		if (clearFooter) {
			Archive.drawTile(0, 148, 148, 15);
			clearFooter = false;
		}

		ScreenFlow.drawBackground();

		// With isScreenForward, rank 0 draws frame 3 of menuItems[1] and rank 100 draws a panel;
		// 95 and other values leave only the background.
		if (isScreenForward && (currentRank != 95)) {
			if (currentRank == 0) {
				menuItems[1].drawFrame(graphics, 3, 0, 0, 0, 0, 0);
			} else {
				if (currentRank == 100) {
					drawPanel(2, 82, 65, 2);
				}
			}
		}
	}

	public static void refreshIfDirty() {
		// Redraws the header with rank 0 and no forward flag, which draws just the background.
		if (dirty || (startupPhase == 1)) {
			drawHeader(0, false);
		}
	}

	public static void drawStats() {
		// r is 1 only for odd depth below 10 and then picks altRankNames instead of rankNames.
		int r = (((depth & 1) != 0) && (depth < 10)) ? 1 : 0;

		// Screen 8194 gets a white body with two dark bars; other screens a plain panel.
		if (screen == 8194) {
			drawFilledPanel(2, 34, 124, 96, 16777215);
			drawFilledPanel(2, 34, 124, 12, -12171706);
			drawFilledPanel(2, 82, 124, 12, -12171706);
		} else {
			drawPanel(2, 30, 105, 1);
		}

		drawSmallPanel(3, 31, 20);
		drawTextBox(graphics, getString(963), 64, 35, 0, 2, 3);
		drawWrappedTextBlock(getString(964), 62, 138, 49, 6, 2, 0, 2);
		Archive.drawBox(graphics, 3, 65, 230, 65);
		drawTextBox(graphics, getText(emptySlot), 64, 70, 0, 18, 2);

		int value2 = counterK;
		String value = ScreenFlow.getLeagueName(value2);

		drawTextBox(graphics, getString(199), 2, 76, 0, 1, 0);
		drawTextBox(graphics, value, 124, 76, 0, 4, 2);

		if ((selectedIndex < 16) || (depth < 10)) {
			int value3 = counterP;
			// A counterP of 0 or less falls back to entry 1 of nationLeagueNames.
			value = getString(nationLeagueNames[(value3 > 0) ? (value3) : (1)]);
			drawTextBox(graphics, getString(201), 2, 93, 0, 1, 0);
			drawTextBox(graphics, value, 124, 93, 0, 4, 2);
		}

		// The champion rank row appears only when allowExit is set.
		if (allowExit) {
			int value4 = counterL;
			value = getString(championRankNames[value4]);
			drawTextBox(graphics, getString(202), 2, 110, 0, 1, 0);
			drawTextBox(graphics, value, 124, 110, 0, 4, 2);
		}

		int value5 = counterP;
		// Wraps the rank name in backquotes after replaceSpaces and replaceTokens; counterK is
		// read as 1-based, so 3 reads entry 2 and 0 or less reads entry 0.
		String s1 = new StringBuffer().append("`")
				.append(replaceTokens(
						replaceSpaces(
								(r != 0) ? (getString(altRankNames[(counterK > 0) ? (counterK - 1) : (0)]))
										: (getString(rankNames[(counterK > 0) ? (counterK - 1) : (0)])),
								"``"),
						"``", "` `"))
				.append("`").toString();
		String s2 = new StringBuffer().append("`")
				.append(replaceTokens(replaceSpaces(getString(nationLeagueNames[(value5 > 0) ? (value5) : (1)]), "``"),
						"``", "` `"))
				.append("`").toString();
		// Fills the LEAGUE_RANK and NATION_LEAGUE tokens of string 203 with the quoted names.
		String s0 = replaceTokens(getString(203), "LEAGUE_RANK", s1);
		s0 = replaceTokens(s0, "NATION_LEAGUE", s2);

		// With allowExit the text is rebuilt from string 204, which also takes CHAMPION_RANK.
		if (allowExit) {
			int value7 = counterL;
			s0 = replaceTokens(getString(204), "LEAGUE_RANK",
					new StringBuffer().append("`")
							.append(replaceTokens(
									replaceSpaces((r != 0)
											? (getString(altRankNames[(counterK > 0) ? (counterK - 1) : (0)]))
											: (getString(rankNames[(counterK > 0) ? (counterK - 1) : (0)])), "``"),
									"``", "` `"))
							.append("`").toString());
			s0 = replaceTokens(s0, "NATION_LEAGUE",
					new StringBuffer().append("`")
							.append(replaceTokens(
									replaceSpaces(getString(nationLeagueNames[(value5 > 0) ? (value5) : (1)]), "``"),
									"``", "` `"))
							.append("`").toString());
			s0 = replaceTokens(s0, "CHAMPION_RANK",
					new StringBuffer().append("`")
							.append(replaceTokens(replaceSpaces(getString(championRankNames[value7]), "``"), "``",
									"` `"))
							.append("`").toString());
		}

		if (curYear == 2012) {
			StringBuffer sb = new StringBuffer();

			sb.append(s0).append(" ").append(getString(687));
		}
	}

	/**
	 * Draws the information box.
	 */
	public static void drawInfo(int infoTextId) {
		drawPanel(2, 29, 100, 1);
		drawSmallPanel(3, 30, 20);

		// Id 0 shows the money sheet; any other id shows a text block.
		if (infoTextId == 0) {
			drawTextBox(graphics, getString(207), 64, 34, 0, 2, 3);

			drawTextBox(graphics, getString(1071), 8, 49, 0, 1, 0);
			drawTextBox(graphics, formatAmount(counterU, false), 125, 49, 0, 4, 1);

			drawTextBox(graphics, getString(208), 8, 57, 0, 1, 0);
			drawTextBox(graphics, formatAmount(counterR, false), 125, 57, 0, 4, 1);

			drawTextBox(graphics, getString(209), 8, 65, 0, 1, 0);
			drawTextBox(graphics, formatAmount(bonusBase, false), 125, 65, 0, 4, 1);

			drawTextBox(graphics, getString(210), 8, 73, 0, 1, 0);
			// Fourth row is counterU + bonusBase - counterR, e.g. 500 + 100 - 200 = 400.
			drawTextBox(graphics, formatAmount((counterU + bonusBase) - counterR, false), 125, 73, 0, 4, 1);

			drawTextBox(graphics, getString(211), 8, 85, 0, 1, 0);
			// The lower rows show per-period values multiplied by 12.
			drawTextBox(graphics, formatAmount(getScaledValue(emptySlot) * 12, false), 125, 85, 0, 4, 1);

			drawTextBox(graphics, getString(208), 8, 94, 0, 1, 0);
			drawTextBox(graphics, formatAmount(balance * 12, false), 125, 94, 0, 4, 1);

			drawTextBox(graphics, getString(210), 8, 103, 0, 1, 0);
			// The difference row is drawn only when it is positive.
			if ((getScaledValue(emptySlot) - balance) > 0) {
				drawTextBox(graphics, formatAmount((getScaledValue(emptySlot) - balance) * 12, false), 125, 103, 0, 4,
						1);
			}

			// page is passed as the bar value, with -1 drawn as 0.
			drawBar(10, 112, 106, (page == -1) ? 0 : page, 36);
		} else {
			drawTextBox(graphics, getString(720), 64, 34, 0, 2, 3);

			// The random text from ids 1120 to 1121 is picked once and kept in infoText, so later
			// redraws show the same text.
			if (infoText == null) {
				infoText = getString(randomRange(1120, 1121));
			}

			drawWrappedTextBlock(infoText, 64, 167, 49, 8, 6, 0, 2);

			return;
		}
	}

	/**
	 * Finds the last queued packet that maps to an action and is still pending.
	 */
	public static void findReadyPacket() {
		byte aButton;

		// Cleared first, so an empty queue or no match leaves packetReady false.
		packetReady = false;

		if (queuedPackets <= 0) {
			return;
		}

		// Scans from the highest slot down, so the last matching packet wins.
		for (int i = (packetCount - 1); i >= 0; i--) {
			if (packetSlots[i] == -1) {
				continue;
			}

			byte aNetpacket[] = getPacket(packetSlots[i]);

			aButton = (byte) -1;

			// The first byte selects how an action code is derived; unlisted types keep -1 and are
			// passed over.
			switch (aNetpacket[0]) {
			case 0x02:
				aButton = aNetpacket[9];

				break;
			case 0x03:
				if (aNetpacket[15] == 2) {
					aButton = 3;
				}

				break;
			case 0x04: {
				// Type 4 yields action 4 only when byte 16 is 0 and the short at offset 23 equals
				// emptySlot.
				int slot = readShort(aNetpacket, 23) & 0xFFFF;

				if (aNetpacket[16] == 0) {
					if (slot == emptySlot) {
						aButton = 4;
					}
				} else if (slot == emptySlot) {
					aButton = (byte) -1;
				}

				break;
			}
			case 0x05:
			case 0x74:
				aButton = aNetpacket[9];

				break;
			case 0x08:
				aButton = 22;

				break;
			}

			// A packet counts only with an action and byte 20 equal to -1.
			if ((aButton >= 0) && (aNetpacket[20] == (byte) -1)) {
				packetReady = true;

				// Slots below 4 give listTop 0, else ((i + 1) / 4) * 4 - 1: i = 9 gives 2 * 4 - 1
				// = 7.
				listTop = (i < 4) ? 0 : (((((i + 1) / 4) << 2) - 1));
				listIndex = i;
				listSize = packetCount;

				return;
			}
		}
	}

	/**
	 * Redraws the tile area of the given icon.
	 */
	public static void drawIcon(int iconId) {
		// Each id restores its own rectangle of tiles; unknown ids restore none.
		switch (iconId) {
		case 1:
			Archive.drawTile(26, 45, 75, 70);

			break;
		case 2:
			Archive.drawTile(94, 15, 60, 60);

			break;
		case 3:
			Archive.drawTile(8, 38, 60, 40);

			break;
		case 4:
			Archive.drawTile(60, 30, 60, 40);

			break;
		case 5:
			Archive.drawTile(7, 15, 50, 60);

			break;
		case 6:
			Archive.drawTile(0, 60, 40, 60);

			break;
		case 7:
			Archive.drawTile(2, 96, 50, 24);

			break;
		case 8:
			Archive.drawTile(42, 86, 80, 40);

			break;
		}

		// While iconIndex is within iconData, the strip at y 121 is redrawn too.
		if (iconIndex < iconData.length) {
			Archive.drawTile(0, 121, 128, 39);
		}
	}

	/**
	 * Returns the indices of the league's entries, sorted by their rank keys in
	 * descending order.
	 */
	public static byte[] buildRankOrder(int length, int leagueId) {
		// order starts as the identity and is permuted together with the three key arrays.
		byte[] order = new byte[length];
		short[] p5 = new short[length];
		short[] pN = new short[length];
		short[] pB = new short[length];
		short nb;
		int p5Cur, pNCur, pBCur;

		for (int i = 0; i < length; i++) {
			order[i] = (byte) i;
		}

		for (int i = 0; i < length; i++) {
			// Row leagueId * length + i of cellTable2 supplies the keys: unsigned byte 1, the
			// short at offset 5 and unsigned byte 7.
			p5[i] = (short) ((short) (cellTable2[(leagueId * length) + i][1] & 0xFF) & 0xFFFF);
			pN[i] = readShort(cellTable2[(leagueId * length) + i], 5);
			pB[i] = (short) ((short) (cellTable2[(leagueId * length) + i][7] & 0xFF) & 0xFFFF);
		}

		// Exchange sort: after pass i, position i holds the largest remaining entry by byte 1,
		// then the short, then byte 7; equal keys never swap. Keys 3 and 5 in byte 1 at positions
		// 0 and 1 swap, giving order {1, 0}.
		for (int i = 0; i < length; i++) {
			for (int k = (i + 1); k < length; k++) {
				if (!((p5[i] < p5[k]) || ((p5[i] == p5[k]) && (pN[i] < pN[k])) || ((p5[i] == p5[k]) && (pN[i] == pN[k])
						&& (pB[i] < pB[k])))) {
					continue;
				}

				p5Cur = (short) p5[i] & 0xFFFF;
				p5[i] = p5[k];
				p5[k] = (short) (p5Cur);

				nb = order[i];
				order[i] = order[k];
				order[k] = (byte) (nb);

				pNCur = (short) pN[i] & 0xFFFF;
				pN[i] = pN[k];
				pN[k] = (short) (pNCur);

				pBCur = (short) pB[i] & 0xFFFF;
				pB[i] = pB[k];
				pB[k] = (short) (pBCur);
			}
		}

		return order;
	}

	/**
	 * Returns whether all eleven entries of the current slot pass the checks.
	 */
	public static boolean checkAllReady() {
		int aButton;

		// Fails on the first of the eleven entries that is unavailable, has stat 4 above zero or
		// stat 0 below 30.
		for (int i = 0; i < 11; i++) {
			// The low 14 bits of the board entry are the id passed to the checks.
			aButton = boards[emptySlot][i] & 0x3FFF;

			if (isUnavailable(aButton)) {
				return false;
			} else if (getStat(aButton, 4) > 0) {
				return false;
			} else if (getStat(aButton, 0) < 30) {
				return false;
			}
		}

		return true;
	}

	private static void updateSelection() {
		// On a page change outside screen 8194, the champion label area is redrawn once and
		// lastPage catches up.
		if ((page != lastPage) && (screen != 8194)) {
			Archive.drawTile(102, 12, 20, 18);

			Archive.drawTile(83, 67, 42, 11);
			drawLabelSlot(graphics, getString(championRankNames[counterL]), 83, 64, 39, 11, 1, 3);
			lastPage = page;
		}

		if ((screen == 8192) || (screen == 8200)) {
			drawHeader(95, true);
		} else if (screen == 8193) {
			drawHeader(2, true);
		} else if (screen != 8196) {
			refreshIfDirty();
		}

		switch (screen) {
		case 8192:
			drawEntries(new int[] { 77, 80, 81, 816 }, 45);
			ScreenFlow.setMessage(928);

			// selection moves over the four entries with wrapping.
			selection = stepWrapped(1, 16, selection, 4, true);

			if (handleKeyAction(8448)) {
				switch (selection) {
				case 0:
					ScreenFlow.setScreen(8194);
					break;
				case 1:
					Actions.persistRecord(false, false);
					ScreenFlow.setScreen(4097);
					break;
				case 2:
					short points[] = new short[16];

					// statLabels receives every even-indexed element of actionBuffer as text.
					for (int i = 0; i < actionBuffer.length / 2; i++) {
						statLabels[i] = new StringBuffer().append(actionBuffer[i << 1]).append("").toString();
					}

					// i + i / 3 places the nine values at 0-2, 4-6 and 8-10, leaving every fourth
					// cell for a percentage.
					for (int i = 0; i < 9; i++) {
						points[i + (i / 3)] = codeTableO[i];
					}

					for (int i = 0; i < statCells.length; i++) {
						// The fourth cell of each row is the first value's share of the row: 6, 3,
						// 1 gives 600 / 10 = 60%; a zero sum shows 0%.
						if ((i % 4) == 3) {
							int value4 = points[i - 3] + points[i - 2] + points[i - 1];
							if (value4 == 0) {
								statCells[i] = "0%";
							} else {
								statCells[i] = new StringBuffer()
										.append((points[i - 3] * 100) / value4).append("%")
										.toString();
							}
						} else if (i >= 12 && i <= 14) {
							// Cells 12 to 14 hold the column totals of the three rows above.
							points[i] = (short) (points[i - 4] + points[i - 8] + points[i - 12]);
							statCells[i] = new StringBuffer().append(points[i]).append("").toString();
						} else {
							statCells[i] = new StringBuffer().append(points[i]).append("").toString();
						}
					}

					ScreenFlow.setScreen(4100);
					break;
				case 3:
					ScreenFlow.setScreen(8193);
					break;

				}
			} else if (handleKeyAction(4096)) {
				Actions.initPanel();
			}
			break;
		case 8193:
			ScreenFlow.drawPlayerPanel(1, 1);

			if (handleKeyAction(4096)) {
				ScreenFlow.setScreen(8192);
			}
			break;
		case 8194:
			playerPanelShown = true;

			// Page 0 shows panel (1, 3), page 1 (0, 0) and page 2 (0, 2).
			ScreenFlow.drawPlayerPanel((page == 0) ? 1 : 0, (page == 1) ? 0 : ((page == 0) ? 3 : 2));
			page = stepClamped(64, 4, page, 2, true);
			ScreenFlow.setMessage(929);

			if (handleKeyAction(4096)) {
				ScreenFlow.setScreen(8192);

				return;
			}
			break;
		case 8195:

			return;

		case 8199:

			return;

		default:
			break;
		}
	}

	/**
	 * Draws the arrows for turning pages left and right, or for moving up and
	 * down.
	 */
	public static void drawArrows(int x, int y, int offset, int className) {
		// className 1 draws horizontal arrows, frame 35 right and 36 left; other values draw
		// vertical ones, 37 up and 38 down.
		if (className == 1) {
			// On these screens arrows are hidden at the ends of the page range; screens 67108867
			// and 67108869 always show both when arrowsAlways is set.
			if (((screen == 4100) || (screen == 8192))
					|| (((screen == 67108869) || (screen == 67108867)) && !arrowsAlways)) {
				if ((screen == 67108867) || (screen == 67108869)) {
					if (pageNumber > 1) {
						menuItems[2].drawAt(graphics, 36, x - offset, y, 0);
					}
					if (pageNumber < pageCount) {
						menuItems[2].drawAt(graphics, 35, x + offset, y, 0);
					}

					return;
				}
				if (pageNumber != pageCount) {
					menuItems[2].drawAt(graphics, 35, x + offset, y, 0);
				}
				if (pageNumber != 1) {
					menuItems[2].drawAt(graphics, 36, x - offset, y, 0);
				}
			} else {
				menuItems[2].drawAt(graphics, 35, x + offset, y, 0);
				menuItems[2].drawAt(graphics, 36, x - offset, y, 0);
			}
		} else if (screen == 2051) {
			// On screen 2051 the up arrow is hidden only at the start of the list, and the down
			// arrow when goalCount is 11 and firstCell is 6.
			if ((goalCount != 0) || (firstCell != 0) || ((focusState != 0) && (focusState != 1))) {
				menuItems[2].drawAt(graphics, 37, x, y - offset - 3, 0);
			}
			if ((goalCount == 11) && (firstCell == 6)) {
				return;
			}

			menuItems[2].drawAt(graphics, 38, x, y + offset + 8, 0);
		} else {
			menuItems[2].drawAt(graphics, 38, x, y + offset + 8, 0);
			menuItems[2].drawAt(graphics, 37, x, y - offset - 3, 0);
		}
	}

	/**
	 * sides is a bitmask: value 2 draws the left or up arrow, value 1 the right or down one, 3
	 * draws both.
	 */
	static void drawSideArrows(int baseX, int baseY, int offset, int mode, int sides) {
		if (mode == 1) {
			if ((sides & 2) != 0) {
				menuItems[2].drawAt(graphics, 36, baseX - offset, baseY, 0);
			}
			if ((sides & 1) != 0) {
				menuItems[2].drawAt(graphics, 35, baseX + offset, baseY, 0);
			}
		} else {
			if ((sides & 2) != 0) {
				menuItems[2].drawAt(graphics, 37, baseX, baseY - offset, 0);
			}
			if ((sides & 1) != 0) {
				menuItems[2].drawAt(graphics, 38, baseX, baseY + offset + 1, 0);
			}
		}
	}

	/**
	 * Refreshes the layout position for the current tab.
	 */
	public static void refreshLayout() {
		// Styles 3 and 4 give each of three tabs its own y; a tab outside 0 to 2 keeps the
		// previous layoutY.
		if ((layoutStyle == 3) || (layoutStyle == 4)) { // selon layoutStyle
			switch (layoutTab) {
			case 0:
				layoutY = (layoutStyle == 3) ? 34 : 50;

				break;
			case 1:
				layoutY = (layoutStyle == 3) ? 64 : 88;

				break;
			case 2:
				layoutY = (layoutStyle == 3) ? 93 : 130;

				break;
			}
		} else {
			// Other styles place tab 0 at 39 and every other tab at 88.
			layoutY = (layoutTab == 0) ? 39 : 88;
		}

		// Marks the layout applied and records the tab it was computed for.
		layoutDirty = false;
		activeTab = layoutTab;
	}
}
