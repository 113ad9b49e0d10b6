/**
 * Runs a match-screen simulation and draws its live and result views from shared static state.
 * simulateEvent picks a player from one side, may record a one- or two-step event for him, and
 * updates per-side counters in choiceGrid. addMessage keeps a short newest-last list of event
 * texts per side. updateAndDraw is called every frame: it advances a millisecond clock scaled by
 * the current speed and draws either the event panel or the statistics view. drawResults shows the
 * final counters on one page and the move log on another. reorderSlots, fed by canMatch and
 * isSpecial, moves each team's players onto slots their position mask allows.
 */
public final class MenuScreen extends GameCanvas {
	private static short[][] shortTable;
	private static byte[][] byteTable;
	static int containPid;
	public static int screenState;
	private static int resultPage;
	private static short[] labelIds2;	// column headers of the move log
	private static int logScroll;
	private static int lastRenderedStep;
	public static byte dirtyFlags;
	private static boolean firstFrame;
	private static boolean musicPaused;
	private static boolean panelFlag;
	private static boolean overlayFlag;
	private static int[] speedLabelIds;
	private static char[] alphabet;
	static int elapsedTicks;
	private static int nextEventDelay;
	static boolean sidesSwapped;
	static int homeTeamId;
	private static int awayTeamId;
	/**
	 * Per-side counters indexed [side][row], side 0 being the home side: row 0 is the score, rows
	 * 1 to 10 are the statistic rows, and simulateEvent counts into rows 4 to 7.
	 */
	static short[][] choiceGrid;
	/**
	 * Packed entries as decoded in drawResults; a value of -1 ends the list.
	 */
	private static int[] moveLog;
	/**
	 * Players added by simulateEvent, counted by moveCount2; isSpecial treats every one of them as
	 * special.
	 */
	private static short[] pendingIds;
	private static byte moveCount2;
	static int[] extraValues;
	static int backupA;
	static int backupB;
	static int backupC;
	static int backupD;
	private static boolean bonusPending;
	private static StringBuffer buffer2;
	private static boolean clearNameArea;
	private static byte[][] recipeTable;
	private static int animFrame, animDivider;
	public static int elapsedTicks2;
	public static int activeSide;
	/**
	 * Indexed by activeSide; each frame's elapsed milliseconds are multiplied by this and added to
	 * elapsedTicks2, and a value of 0 also stops animFrame.
	 */
	private static int[] intervalMinutes;
	private static long lastTickTime;
	private static byte lastMoveType;
	private static byte lastMoveFlag;
	private static short lastMoveTarget;
	/**
	 * Event texts per side, with their icon type in labelState at the same index.
	 */
	private static String[][] labels;
	private static byte[][] labelState;
	/**
	 * buttonState and buttonStatePrev hold how many entries of labels[0] and labels[1] are filled.
	 */
	private static byte buttonState;
	private static byte buttonStatePrev;
	private static int selectedTab;
	private static boolean bottomPanelView;
	private static int bonusLevel;

	/**
	 * Each table row spans 64 entries, and tableId adds a fixed row offset. Example: tableId 2,
	 * row 3, col 5 gives index 64 and reads tableData[(64 << 6) + 5 + 2] = tableData[4103]. Any
	 * other tableId reads row 0, whatever row is passed.
	 */
	private static int getTableValue(int tableId, int row, int col) {
		int index = 0;
		switch (tableId) {
		case 1:
			index = row + 13;
			break;
		case 2:
			index = row + 61;
			break;
		case 3:
			index = row;
			break;
		case 4:
			index = row + 24;
			break;
		}
		return GameCanvas.tableData[(index << 6) + col + 2];
	}

	private static void resetRound() {
		bonusPending = false;

		// next event
		nextEventDelay = 60 * Math.abs(GameCanvas.random.nextInt() % 5);
		// The clock and the four backups are cleared only when sides are not swapped; a swapped
		// round keeps counting from where it was.
		if (!sidesSwapped) {
			elapsedTicks = 0;
			backupB = backupA = backupD = backupC = 0;
		}
	}

	static public int getSlotValue2(int id) {
		// Teams other than the user's read field 9 of a 10-entry record that starts at index 26.
		// For id 3 that is teamData[26 + 30 + 9] = teamData[65].
		if (id != GameCanvas.userTeamId) return GameCanvas.teamData[26 + id * 10 + 9];
		else return GameCanvas.userSlotValue;
	}

	private static String formatCode(int p1, boolean side) {
		// buffer2 is shared and is emptied on every call, so it must be set up before the first
		// call.
		buffer2.delete(0, buffer2.length());

		// The true case reads three bytes starting at p1 * 12 and builds "A-B-C". The false case
		// reads four bytes starting at p1 * 4 and builds "A-B-C D", because position 5 gets a
		// space instead of a dash.
		if (side) {
			for (int i = 0; i < 5; i++)
				if (i % 2 == 1) buffer2.append('-');
				else buffer2.append((char) GameCanvas.byteData[(p1 << 2) * 3 + i / 2]);
		} else {
			for (int i = 0; i < 7; i++)
				if (i % 2 == 1) {
					if (i == 5) buffer2.append(' ');
					else buffer2.append('-');
				}
				else buffer2.append((char) GameCanvas.byteData[(p1 << 2) + i / 2]);
		}

		return buffer2.toString();
	}

	/**
	 * recipeTable[dmg] lists bit numbers, and the result is true if the player's position mask has
	 * any of them set. An empty row always gives false.
	 */
	public static boolean canMatch(int p1, int dmg) {
		for (int i = 0; i < recipeTable[dmg].length; i++)
			if ((GameCanvas.getPositionMask(p1) & (1 << recipeTable[dmg][i])) != 0) return true;

		return false;
	}

	// puts every player on a slot his position mask allows, then brings in better or fit substitutes
	private static void reorderSlots(int team) {
		// Each row holds player id, position mask and slot code. Row 0 is always player 0 with
		// code 0; the other rows are filled in flag order.
		int[][] slots = new int[11][3];
		int count = 0;
		slots[0][0] = GameCanvas.getPlayer(team, 0);
		slots[0][1] = GameCanvas.getPositionMask(slots[0][0]);
		slots[0][2] = 0;
		for (int i = 0; i < 21; i++) {
			// A flag of 1 among the 21 entries picked by the team's slot value and layoutIndex
			// assigns the next player the code i + 1. More than ten flags would overrun the 11
			// rows.
			if (GameCanvas.byteData[getSlotValue2(team) * 21 + (GameCanvas.layoutIndex << 2) + i] == 1) {
				slots[count + 1][0] = GameCanvas.getPlayer(team, count + 1);
				slots[count + 1][1] = GameCanvas.getPositionMask(slots[count + 1][0]);
				slots[count + 1][2] = i + 1;
				count++;
			}
		}
		for (int i = 0; i < slots.length; i++) {
			// A player who does not fit his slot is swapped with any j where both fit each other's
			// slot. Only players move between rows while the codes stay put, and the search
			// carries on after a swap.
			if (!canMatch(slots[i][0], slots[i][2])) {
				for (int j = 0; j < slots.length; j++) {
					if (canMatch(slots[i][0], slots[j][2]) && canMatch(slots[j][0], slots[i][2])) {
						int player = slots[i][0];
						int mask = slots[i][1];
						slots[i][0] = slots[j][0];
						slots[i][1] = slots[j][1];
						slots[j][0] = player;
						slots[j][1] = mask;
						GameCanvas.swapPlayers(team, i, team, j);
					}
				}
			}
		}
		for (int i = 0; i < slots.length; i++) {
			for (int j = 11; j < GameCanvas.getSquadSize(team); j++) {
				// Because && binds tighter than ||, a bench player j replaces the starter if the
				// starter is special or has stat 4 above zero and checkSlot(j, 1) is false, or if
				// j fits the slot and has a higher stat 0. The starter moves to bench index j.
				if ((isSpecial(slots[i][0]) || GameCanvas.getPlayerStat(slots[i][0], 4) > 0) && !checkSlot(j, 1)
						|| canMatch(GameCanvas.getPlayer(team, j), slots[i][2])
								&& GameCanvas.getPlayerStat(GameCanvas.getPlayer(team, j), 0) > GameCanvas.getPlayerStat(slots[i][0], 0)) {
					slots[i][0] = GameCanvas.getPlayer(team, j);
					slots[i][1] = GameCanvas.getPositionMask(slots[i][0]);
					GameCanvas.swapPlayers(team, i, team, j);
				}
			}
		}
	}

	static public boolean isSpecial(int p2) {
		// A player counts as special if stat 1 has bit flagBitIndex - 1 set, or if he is among the
		// first moveCount2 entries of pendingIds.
		if ((GameCanvas.getPlayerStat(p2, 1) & (1 << (GameCanvas.flagBitIndex - 1))) != 0) return true;

		for (int i = 0; i < moveCount2; i++)
			if ((p2) == pendingIds[i]) return true;

		return false;
	}

	private static void simulateEvent(int line, int attackTeam, int foulTeam, int homeTeam, int awayTeam) {
		int slot = 0;
		// The line value picks the slot range: 0 uses randomRange(3, 8), 1 uses randomRange(1, 5),
		// 2 uses randomRange(5, 10), and any other value leaves slot 0.
		switch (line) {
		case 0:
			slot = GameCanvas.randomRange(3, 8);
			break;
		case 1:
			slot = GameCanvas.randomRange(1, 5);
			break;
		case 2:
			slot = GameCanvas.randomRange(5, 10);
			break;
		}
		int player = GameCanvas.getPlayer(foulTeam == homeTeam ? homeTeam : awayTeam, slot);
		boolean eligible = !isSpecial(player);
		// side is 0 when the fouling team is the home team. Both choiceGrid rows and the message
		// list are chosen by it.
		int side = foulTeam == homeTeam ? 0 : 1;
		if (GameCanvas.randomRange(0, 30) == 0 && eligible) {
			// A player whose stat 2 is already above zero takes the second step. He gets a type 2
			// message, stat 2 is cleared and he joins pendingIds, which makes isSpecial true and
			// so stops later events for him. Once row 7 reaches 2 the row 6 count is lowered
			// instead.
			if (GameCanvas.getPlayerStat(player, 2) > 0) {
				if (choiceGrid[side][7] < 2) {
					// The prefix is the whole minute, elapsedTicks / 60; at 1830 ticks the text
					// starts with "30'".
					addMessage(side, "" + elapsedTicks / 60 + "'" + GameCanvas.getPlayerName(player, 1), 2);
					choiceGrid[side][7]++;
					GameCanvas.setPlayerStat(player, 2, 0);
					pendingIds[moveCount2++] = (short) player;
				} else {
					choiceGrid[side][6]--;
				}
			} else {
				choiceGrid[side][6]++;
				addMessage(side, "" + elapsedTicks / 60 + "'" + GameCanvas.getPlayerName(player, 1), 1);
				GameCanvas.setPlayerStat(player, 2, GameCanvas.getPlayerStat(player, 2) + 1);
			}
		} else if (GameCanvas.randomRange(0, 99) == 0 && eligible && choiceGrid[side][7] < 2) {
			addMessage(side, "" + elapsedTicks / 60 + "'" + GameCanvas.getPlayerName(player, 1), 2);
			choiceGrid[side][7]++;
			GameCanvas.setPlayerStat(player, 2, 0);
			pendingIds[moveCount2++] = (short) player;
		}
		// Only eligible players add to the fouling side's row 5 and the attacking side's row 4.
		if (eligible) {
			choiceGrid[side][5]++;
			choiceGrid[attackTeam == homeTeam ? 0 : 1][4]++;
		}
	}

	private static void addMessage(int side, String text, int type) {
		// count is the number of entries already in this side's list.
		byte count = side == 0 ? buttonState : buttonStatePrev;

		// list full: drop the oldest entry
		if (count >= labels[side].length) {
			// Entries shift one step left, so with length 3 the list a, b, c becomes b, c, d when
			// d is added. The count is held at the length.
			for (int i = 0; i < labels[side].length - 1; i++) {
				labels[side][i] = labels[side][i + 1];
				labelState[side][i] = labelState[side][i + 1];
			}
			if (side == 0) buttonState = (byte) labels[side].length;
			else buttonStatePrev = (byte) labels[side].length;

			labels[side][labels[side].length - 1] = text;

			labelState[side][labels[side].length - 1] = (byte) type;
			return;
		}
		labels[side][count] = text;
		labelState[side][count] = (byte) type;

		if (side == 0) buttonState++;
		else buttonStatePrev++;
	}

	private static void drawResults() {
		// Changing page marks the whole 320x240 screen for redraw once, and lastRenderedStep
		// remembers which page was drawn.
		if (resultPage != lastRenderedStep) {
			Painter.markDirty(0, 0, 320, 240);
			lastRenderedStep = resultPage;
		}

		// Paging is only used on the log page, when both scores together exceed 10 and the entries
		// no longer fit in ten rows.
		boolean multiPage = (resultPage == 1 && (choiceGrid[0][0] + choiceGrid[1][0]) > 10);

		handleKeyAction(1, true);

		int tid, cid;
		// cid is always the home side, drawn on the left, so when the user plays away the user's
		// team goes to tid on the right.
		if (GameCanvas.userIsHome) {
			cid = GameCanvas.userTeamId;
			tid = GameCanvas.opponentTeamId;
		} else {
			tid = GameCanvas.userTeamId;
			cid = GameCanvas.opponentTeamId;
		}

		// title
		GameCanvas.sprites[5].draw(GameCanvas.graphics, 17, 10, 35, 0, 0, 0);
		GameCanvas.sprites[5].draw(GameCanvas.graphics, 17, 150, 35, 0, 0, 0);

		// This frame's name area is marked dirty only when the previous frame drew a scrolling
		// name.
		if (clearNameArea) {
			clearNameArea = false;
			Painter.markDirty(101, 88, 144, 69);
		}
		GameCanvas.fillRect(10, 59, 300, 153, 0xffffff);

		// flags
		GameCanvas.drawFlag(GameCanvas.graphics, cid, 81, 61);
		GameCanvas.drawFlag(GameCanvas.graphics, tid, 218, 61);
		GameCanvas.drawFlagFrame(GameCanvas.graphics, 81, 61);
		GameCanvas.drawText(GameCanvas.graphics, GameCanvas.getTeamName(cid), 23, 75 + GameCanvas.fontHeights[0] - 2, 9, 1);

		GameCanvas.drawFlagFrame(GameCanvas.graphics, 218, 61);
		GameCanvas.drawText(GameCanvas.graphics, GameCanvas.getTeamName(tid), 297, 75 + GameCanvas.fontHeights[0] - 2, 12, 1);
		GameCanvas.drawText(GameCanvas.graphics, "" + choiceGrid[0][0] + "      " + choiceGrid[1][0], 160, 75 + GameCanvas.fontHeights[0] - 2, 10, 1);
		GameCanvas.drawText(GameCanvas.graphics, " : ", 160, 75 + GameCanvas.fontHeights[0] - 2, 10, 1);
		drawScrollArrows(152, 36, 60, 1);
		switch (resultPage) {
		case 0:
			GameCanvas.drawText(GameCanvas.graphics, GameCanvas.getText(81), 160, 48, 18, 1);

			for (int i = 0; i < 10; i++) {
				String message = GameCanvas.getText(i + 15);

				short val = choiceGrid[0][i + 1], val2 = choiceGrid[1][i + 1];

				// Rows 8 to 10 get a '%' suffix. The last argument is 1 for whichever side has the
				// larger value, and 0 when both are equal.
				GameCanvas.drawText(GameCanvas.graphics, String.valueOf(val) + (i >= 7 ? '%' : ' '), 29, i * 12 + 78, 1, (val > val2 ? 1 : 0));
				GameCanvas.drawText(GameCanvas.graphics, String.valueOf(val2) + (i >= 7 ? '%' : ' '), 291, i * 12 + 78, 4, (val < val2 ? 1 : 0));

				GameCanvas.drawText(GameCanvas.graphics, message, 160, i * 12 + 78, 2, 0);
			}
			drawSoftKeys(935);
			break;
		case 1:
			GameCanvas.drawText(GameCanvas.graphics, GameCanvas.getText(878), 160, 48, 18, 1);

			GameCanvas.drawText(GameCanvas.graphics, GameCanvas.getText(labelIds2[0]), 33, 78, 2, 1);
			GameCanvas.drawText(GameCanvas.graphics, GameCanvas.getText(labelIds2[1]), 73, 78, 2, 1);
			GameCanvas.drawText(GameCanvas.graphics, GameCanvas.getText(labelIds2[2]), 160, 78, 2, 1);
			GameCanvas.drawText(GameCanvas.graphics, GameCanvas.getText(labelIds2[3]), 260, 78, 2, 1);

			// Without paging, only the first ten entries are drawn.
			for (int i = 10 * (logScroll); i < (multiPage ? (logScroll + 1) * 10 : 10); i++) {
				int ii = i - 10 * (logScroll);
				if (moveLog[i] == -1) break;

				// entry layout: bit 0 side, bits 1-7 minute, bits 8-15 score, bits 16+ player
				String player = "" + ((moveLog[i] & 1) == 0 ? GameCanvas.getTeamName(cid) : GameCanvas.getTeamName(tid));
				String dmg = "" + ((moveLog[i] & 0xfe) >> 1) + "'";
				String skill = GameCanvas.getPlayerName(moveLog[i] >> 16, 1);
				// The score is two 4-bit fields, so each side shows 0 to 15. Example: (5 << 16) |
				// (2 << 12) | (1 << 8) | (34 << 1) | 1 draws the tid team, "34'", player 5 and
				// "2:1".
				String moveTypes = "" + ((moveLog[i] & 0xf000) >> 12) + ":" + ((moveLog[i] & 0xf00) >> 8);

				GameCanvas.drawText(GameCanvas.graphics, player, 33, 91 + ii * 12, 2, 0);
				GameCanvas.drawText(GameCanvas.graphics, dmg, 73, 91 + ii * 12, 2, 0);
				// Names over 12 characters scroll inside a 75-pixel box, and clearNameArea gets
				// that box redrawn on the next frame.
				if (skill.length() > 12) {
					clearNameArea = true;
					GameCanvas.drawScrollingText(GameCanvas.graphics, skill, 106, 91 + ii * 12 - 5, 75, 15, 0, ii);
				}
				else GameCanvas.drawText(GameCanvas.graphics, skill, 160, 91 + ii * 12, 2, 0);
				GameCanvas.drawText(GameCanvas.graphics, moveTypes, 260, 91 + ii * 12, 2, 0);
			}
			drawSoftKeys(935);
			break;
		}
		if (multiPage) {
			logScroll = GameCanvas.updatePager(1, 16, logScroll, 2, true);
		}
	}

	public static void updateAndDraw() {
		// The post-increment compare lets animDivider count 0..5 - activeSide, so with activeSide
		// 0 animFrame advances once every six frames. At speed 0 neither counter moves.
		if (intervalMinutes[activeSide] != 0 && animDivider++ == 5 - activeSide) {
			animFrame++;
			animDivider = 0;
		}
		// Gaps of a second or more, and the first frame after timerReset, add nothing, so a long
		// pause does not jump the clock forward. Example: a 40 ms frame at speed 30 adds 1200.
		if (!GameCanvas.timerReset && GameCanvas.currentTime - lastTickTime < 1000L) {
			elapsedTicks2 += (GameCanvas.currentTime - lastTickTime) * intervalMinutes[activeSide];
		}
		if (GameCanvas.timerReset) GameCanvas.timerReset = false;
		lastTickTime = GameCanvas.currentTime;

		Painter.markDirty(271, 18, 20, 20);
		Painter.markDirty(296, 224, 41, 12);
		Painter.markDirty(73, 23, 274, 129);

		Painter.markDirty(0, 5, 320, 20);

		// Bit 3 asks for a full redraw on the next frame, and handling it clears every flag.
		if ((dirtyFlags & 1 << 3) != 0) {
			Painter.markDirty(0, 0, 320, 240);
			dirtyFlags = 0;
		}

		if (bottomPanelView) {
			Painter.markDirty(0, 154, 320, 88);
			drawMenuBackground();

			GameCanvas.sprites[5].draw(GameCanvas.graphics, 26, 5, 0, 0, 0, 0);
			GameCanvas.fillRect(2, 153, 316, 168, 0xffffff);
			Painter.setClip(GameCanvas.graphics, 0, 0, 320, 240);
			GameCanvas.graphics.setColor(0);
			Painter.drawLine(GameCanvas.graphics, 160, 180, 160, 218);

			GameCanvas.drawText(GameCanvas.graphics, choiceGrid[0][0] + ":" + choiceGrid[1][0], 38, 7, 2, 1);

			// With sides swapped the two flags trade places, but the team names stay put.
			GameCanvas.drawFlag(GameCanvas.graphics, sidesSwapped ? awayTeamId : homeTeamId, 40, 83);
			GameCanvas.drawFlag(GameCanvas.graphics, sidesSwapped ? homeTeamId : awayTeamId, 259, 83);
			GameCanvas.drawFlagFrame(GameCanvas.graphics, 40, 83);
			GameCanvas.drawText(GameCanvas.graphics, GameCanvas.getTeamName(homeTeamId), 26, 18, 12, 3);
			GameCanvas.drawFlagFrame(GameCanvas.graphics, 259, 83);
			GameCanvas.drawText(GameCanvas.graphics, GameCanvas.getTeamName(awayTeamId), 53, 18, 9, 3);

			// speed selector
			int tab = GameCanvas.updateSelector(64, 4, selectedTab, 3, true);
			GameCanvas.settings[0] = (byte) GameCanvas.updateSelector(64, 4, GameCanvas.settings[0], 3, true);
			if (GameCanvas.isPointerIn(199, 0, 80, 50, false) && GameCanvas.pointerReleased) {
				tab = selectedTab = (selectedTab + 1) % 3;
				GameCanvas.settings[0] = (byte) tab;
			}
			if (tab != selectedTab) {
				selectedTab = tab;
				Painter.markDirty(175, 0, 265, 17);
			}
			GameCanvas.sprites[5].draw(GameCanvas.graphics, 48, 175, 0, 0, 0, 0);
			GameCanvas.sprites[5].draw(GameCanvas.graphics, 33, 276, 18, 0, 0, 0);
			GameCanvas.drawText(GameCanvas.graphics, GameCanvas.getText(speedLabelIds[GameCanvas.settings[0]]), 244, 19, 10, 3);

			if (sidesSwapped) {
				GameCanvas.sprites[2].draw(GameCanvas.graphics, 20 + animFrame % 30, 160, 86, 1, 0, 0);
			} else {
				GameCanvas.sprites[2].draw(GameCanvas.graphics, 20 + animFrame % 30, 160, 86, 0, 0, 0);
			}

			for (int j = 0; j < labels.length; j++) {
				for (int k = 0; k < labels[j].length; k++) {
					if (labels[j][k] == null) continue;
					// Side 0 is drawn on the left half unless sides are swapped.
					boolean right = (sidesSwapped && j == 0) || (!sidesSwapped && j != 0);

					GameCanvas.drawText(GameCanvas.graphics, labels[j][k], right ? 165 : 5, 167 + k * 14 + 5 + 10, 1, 1);
					Painter.setClip(GameCanvas.graphics, right ? 304 : 144, 167 + k * 14 + 10, 14, 14);
					// The icon image is a vertical strip of 14-pixel cells; shifting it up by
					// labelState * 14 inside the 14x14 clip shows the cell for that entry's type.
					Painter.drawImage(GameCanvas.graphics, GameCanvas.iconImage, right ? 304 : 144, 177 + k * 14 - labelState[j][k] * 14 + 53);
				}
			}

			switch (lastMoveType) {
			case 1:
			case 2:
			case 3:
				// Banner types 1 to 3 use text 951 + type. Types 1 and 2 fill in a team name and
				// type 3 a key name, and the banner stays for 20 frames before lastMoveType is
				// cleared.
				String witId = GameCanvas.getText(951 + lastMoveType);

				if (lastMoveType == 2 || lastMoveType == 1) witId = GameCanvas.replaceToken(witId, "TEAM", GameCanvas.getTeamName(lastMoveTarget));
				else witId = GameCanvas.replaceToken(witId, "KEY_NAME", GameCanvas.getKeyName(lastMoveTarget));

				lastMoveFlag++;
				GameCanvas.drawLabel(witId, 160, 157, 9, 2, 1);
				if ((lastMoveFlag) == 20) {
					lastMoveType = 0;
					lastMoveFlag = 0;
				}
				break;
			}

			Painter.markDirty(71, 149, 178, 3);

			// The bar splits 178 pixels by the shown side's share of row 8. Example: 30 against 70
			// gives len = 30 * 178 / 100 = 53.
			int len = (choiceGrid[sidesSwapped ? 1 : 0][8] * 178) / (choiceGrid[0][8] + choiceGrid[1][8]);
			GameCanvas.fillRect(70, 148, 180, 5, 0);
			GameCanvas.fillRect(71, 149, 178, 3, sidesSwapped ? 0xed540c : 0xd3d0cd);
			GameCanvas.fillRect(71 + len, 149, 178 - len, 3, sidesSwapped ? 0xd3d0cd : 0xed540c);
		} else {
			Painter.markDirty(11, 41, 298, 176);
			drawMenuBackground();

			GameCanvas.sprites[5].draw(GameCanvas.graphics, 26, 5, 0, 0, 0, 0);

			GameCanvas.drawText(GameCanvas.graphics, choiceGrid[0][0] + ":" + choiceGrid[1][0], 38, 7, 2, 1);
			GameCanvas.drawText(GameCanvas.graphics, GameCanvas.getTeamName(homeTeamId), 26, 18, 12, 3);
			GameCanvas.drawText(GameCanvas.graphics, GameCanvas.getTeamName(awayTeamId), 53, 18, 9, 3);
			GameCanvas.drawText(GameCanvas.graphics, GameCanvas.getTeamName(homeTeamId), 26, 18, 12, 3);

			// speed selector
			int tab = GameCanvas.updateSelector(64, 4, selectedTab, 3, true);
			GameCanvas.settings[0] = (byte) GameCanvas.updateSelector(64, 4, GameCanvas.settings[0], 3, true);
			if (GameCanvas.isPointerIn(199, 0, 80, 50, false) && GameCanvas.pointerReleased) {
				tab = selectedTab = (selectedTab + 1) % 3;
				GameCanvas.settings[0] = (byte) tab;
			}
			if (tab != selectedTab) {
				selectedTab = tab;
				Painter.markDirty(175, 0, 265, 17);
			}
			GameCanvas.sprites[5].draw(GameCanvas.graphics, 48, 175, 0, 0, 0, 0);
			GameCanvas.sprites[5].draw(GameCanvas.graphics, 33, 276, 18, 0, 0, 0);
			GameCanvas.drawText(GameCanvas.graphics, GameCanvas.getText(speedLabelIds[GameCanvas.settings[0]]), 244, 19, 10, 3);

			GameCanvas.drawBorder(11, 41, 176, 2);

			Painter.markDirty(71, 149, 178, 3);

			int len = (choiceGrid[0][8] * 178) / (choiceGrid[0][8] + choiceGrid[1][8]);
			GameCanvas.fillRect(77, 69, 180, 5, 0);
			GameCanvas.fillRect(78, 70, 178, 3, 0xd3d0cd);
			GameCanvas.fillRect(78 + len, 70, 178 - len, 3, 0xed540c);

			// flags
			GameCanvas.drawFlag(GameCanvas.graphics, homeTeamId, 23, 50);
			GameCanvas.drawFlag(GameCanvas.graphics, awayTeamId, 277, 50);
			GameCanvas.drawFlagFrame(GameCanvas.graphics, 23, 50);
			GameCanvas.drawText(GameCanvas.graphics, GameCanvas.getTeamName(homeTeamId), 81, 50, 1, 1);
			GameCanvas.drawFlagFrame(GameCanvas.graphics, 277, 50);
			GameCanvas.drawText(GameCanvas.graphics, GameCanvas.getTeamName(awayTeamId), 218, 50, 1, 1);
			GameCanvas.drawText(GameCanvas.graphics, "" + choiceGrid[0][0] + "      " + choiceGrid[1][0], 160, 75 + GameCanvas.fontHeights[0] - 2 - 11, 10, 1);
			GameCanvas.drawText(GameCanvas.graphics, " : ", 160, 75 + GameCanvas.fontHeights[0] - 2 - 11, 10, 1);

			// Any exception in the stats rows is printed, and the remaining rows are not drawn for
			// that frame.
			try {
				for (int i = 1; i <= 10; i++) {
					String stats = GameCanvas.getText(i + 15 - 1);

					int score1 = choiceGrid[0][i];
					int score2 = choiceGrid[1][i];

					// row 8 is shown as a share, later rows as a ratio to the row two below
					if (i == 8) {
						score1 = score1 * 100 / (score1 + score2);
						score2 = 100 - score1;
					} else if (i > 8) {
						// A zero value is shown as 0 without dividing.
						score1 = score1 > 0 ? score1 * 100 / choiceGrid[0][i + 2] : score1;
						score2 = score2 > 0 ? score2 * 100 / choiceGrid[1][i + 2] : score2;
					}

					GameCanvas.drawText(GameCanvas.graphics, "" + score1 + (i >= 8 ? '%' : ' '), 29, i * 12 + 78 - 11, 1, (score1 > score2 ? 1 : 0));
					GameCanvas.drawText(GameCanvas.graphics, "" + score2 + (i >= 8 ? '%' : ' '), 293, i * 12 + 78 - 11, 4, (score1 < score2 ? 1 : 0));
					// Rows 7 and 6 draw a red or a yellow square in the middle column instead of
					// their label text.
					if (i == 7) {
						Painter.setClip(GameCanvas.graphics, 153, i * 12 + 78 - 11, 10, 10);
						GameCanvas.fillRect(160, i * 12 + 78 - 11, 10, 10, 0xff0000);
					} else if (i == 6) {
						Painter.setClip(GameCanvas.graphics, 153, i * 12 + 78 - 11, 10, 10);
						GameCanvas.fillRect(160, i * 12 + 78 - 11, 10, 10, 0xfbd10a);
					} else GameCanvas.drawText(GameCanvas.graphics, stats, 160, i * 12 + 78 - 11, 2, 0);
				}
			} catch (Exception e) {
				Exception e2 = e;
				e.printStackTrace();
				System.out.println(e2);
			}
		}

		if (activeSide == 0) {
			if (GameCanvas.highlightEnabled && bonusLevel == 3) {
				GameCanvas.sprites[1].draw(GameCanvas.graphics, 11, 257, 225, 0, 0, 0);
			} else {
				GameCanvas.sprites[1].draw(GameCanvas.graphics, 10, 257, 225, 0, 0, 0);
			}
		}
		if (GameCanvas.isPointerIn(0, 221, 40, 40, false)) {
			GameCanvas.sprites[5].draw(GameCanvas.graphics, 95, 0, 221, 0, 0, 0);
		} else {
			GameCanvas.sprites[5].draw(GameCanvas.graphics, 32, 0, 221, 0, 0, 0);
		}

		drawOverlay();

		// animFrame is only used modulo 30 for the sprite frame, so it is wrapped back to 0 here
		// to keep it small.
		if (animFrame > 10000) animFrame = 0;

		drawPanel();
		GameCanvas.sprites[5].draw(GameCanvas.graphics, 31, 318, 225, 0, 0, 0);
		// The speed is shown as multiples of 15, so an interval of 30 reads "2x".
		GameCanvas.drawText(GameCanvas.graphics, intervalMinutes[activeSide] / 15 + "x", 306, 229, 2, 3);
		GameCanvas.graphics.setColor(0xffffff);

		if (GameCanvas.isPointerIn(276, 18, 80, 20, false)) {
			GameCanvas.sprites[5].draw(GameCanvas.graphics, 94, 276, 18, 0, 0, 0);
		}

		// toggle between the event panel and the statistics view
		if (GameCanvas.isKeyPressed(2048) || GameCanvas.isPointerIn(276, 18, 80, 20, false) && GameCanvas.pointerReleased) {
			GameCanvas.releaseKey(11);
			bottomPanelView = !bottomPanelView;
			dirtyFlags |= 1 << 3;
		}
	}
}
