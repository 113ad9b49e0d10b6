// Result screen, item list and cursor handling.

public final class Actions extends GameState {
	public static void drawResultScreen() {
		if (GameState.screenMode != GameState.prevScreenMode) {
			Archive.clearRect(0, 0, 128, 160);
			GameState.prevScreenMode = GameState.screenMode;
		}
		// Paging is used only for the event list, and only when the two goal totals together
		// exceed 10. For example 6 + 5 = 11 gives paged = 1 with ten events per page; otherwise
		// the loop ends at entry 10.
		int paged = ((GameState.screenMode == 1) && ((GameState.scores[0][0] + GameState.scores[1][0]) > 10))
				? 1 : 0;
		GameState.setState(1, true);
		int lid1 = 0;
		int lid0 = 0;
		// flagX decides which side emptySlot is drawn on: left (lid0) when set, right (lid1)
		// otherwise. altSlot takes the other side.
		if (MainCanvas.flagX) {
			lid0 = MainCanvas.emptySlot;
			lid1 = MainCanvas.altSlot;
		} else {
			lid1 = MainCanvas.emptySlot;
			lid0 = MainCanvas.altSlot;
		}

		Archive.clearRect(32, 60, 64, 132);
		MainCanvas.menuItems[5].paintFrame(MainCanvas.graphics, 4, 3, 27, 0, 0, 0);
		// A long label drawn by drawLabelSlot in the previous frame is flagged through
		// textOverflow, so that strip is cleared once before the panel is repainted.
		if (GameState.textOverflow) {
			GameState.textOverflow = false;
			Archive.clearRect(40, 59, 57, 75);
		}
		MainCanvas.drawFilledPanel(3, 46, 122, 100, 0xffffff);
		MainCanvas.drawGlyphRun(MainCanvas.graphics, lid0, 32, 49);
		MainCanvas.drawGlyphRun(MainCanvas.graphics, lid1, 81, 49);
		MainCanvas.drawFocusBox(MainCanvas.graphics, 32, 49);
		MainCanvas.drawTextBox(MainCanvas.graphics,
				MainCanvas.getShortName(lid0), 9, 60 + MainCanvas.footerOffsets[0]
						- 2, 0, 9, 1);
		MainCanvas.drawFocusBox(MainCanvas.graphics, 81, 49);
		MainCanvas.drawTextBox(MainCanvas.graphics,
				MainCanvas.getShortName(lid1), 119, 60
						+ MainCanvas.footerOffsets[0] - 2, 0, 12, 1);

		GameState.needRedraw = true;
		// Both goal totals go into one string with spaces between them, so the " : " drawn next at
		// x 64 falls between the two numbers.
		MainCanvas.drawTextBox(MainCanvas.graphics, new StringBuffer()
				.append("").append(GameState.scores[0][0]).append("      ")
				.append(GameState.scores[1][0]).toString(), 67, 60
				+ MainCanvas.footerOffsets[0] - 2, 0, 10, 1);
		MainCanvas.drawTextBox(MainCanvas.graphics, " : ", 64, 60
				+ MainCanvas.footerOffsets[0] - 2, 0, 10, 1);
		GameState.setHighlight(60, 29, 41, 1);

		switch (GameState.screenMode) {
		case 1:
			MainCanvas.drawTextBox(MainCanvas.graphics, MainCanvas.getString(878),
					64, 33, 0, 18, 1);
			MainCanvas.drawTextBox(MainCanvas.graphics,
					MainCanvas.getString(GameState.statLabelIds[0]), 16, 61, 0, 2, 1);
			MainCanvas.drawTextBox(MainCanvas.graphics,
					MainCanvas.getString(GameState.statLabelIds[1]), 37, 61, 0, 2, 1);
			MainCanvas.drawTextBox(MainCanvas.graphics,
					MainCanvas.getString(GameState.statLabelIds[2]), 69, 61, 0, 2, 1);
			MainCanvas.drawTextBox(MainCanvas.graphics,
					MainCanvas.getString(GameState.statLabelIds[3]), 105, 61, 0, 2, 1);
			// Rows run from pageIndex*10 up to the page end. An eventCodes value of -1 ends the
			// list early.
			for (int entry = GameState.pageIndex * 10; entry < (paged != 0
					? (GameState.pageIndex + 1) * 10
					: 10); entry++) {
				int row = entry - GameState.pageIndex * 10;
				if (GameState.eventCodes[entry] == -1) {
					break;
				}
				// Each event code packs bit 0 as the side (0 for lid0, 1 for lid1) and bits 1-7 as
				// the minute. Bits 12-15 and 8-11 are the numbers shown before and after the
				// colon, and bits 16 and up are the event text id. For example 205147 =
				// (3<<16)|(2<<12)|(1<<8)|(45<<1)|1 gives lid1's name, "45'", "2:1" and event text
				// 3.
				String teamName = new StringBuffer().append("").append(
						(GameState.eventCodes[entry] & 1) == 0
								? MainCanvas.getShortName(lid0)
								: MainCanvas.getShortName(lid1)).toString();

				String minute = new StringBuffer().append("").append(
						(GameState.eventCodes[entry] & 0xfe) >> 1).append('\'')
						.toString();

				String label = MainCanvas.getEventText(GameState.eventCodes[entry] >> 16, 1);

				String score = new StringBuffer().append("").append(
						(GameState.eventCodes[entry] & 0xf000) >> 12).append(':')
						.append((GameState.eventCodes[entry] & 0xf00) >> 8)
						.toString();

				// Rows are 8 pixels apart starting at y 71, so row 9 sits at y 143.
				MainCanvas.drawTextBox(MainCanvas.graphics, teamName, 16, 71 + (row << 3),
						0, 2, 0);
				MainCanvas.drawTextBox(MainCanvas.graphics, minute, 37, 71 + (row << 3),
						0, 2, 0);
				// Labels over 9 characters go to drawLabelSlot with the row number as its last
				// argument. They also set textOverflow so the next frame clears that area before
				// redrawing.
				if (label.length() > 9) {
					GameState.textOverflow = true;
					MainCanvas.drawLabelSlot(MainCanvas.graphics, label, 48,
							69 + (row << 3), 49, 5, 0, row);
				} else {
					MainCanvas.drawTextBox(MainCanvas.graphics, label, 69,
							71 + (row << 3), 0, 2, 0);
				}
				MainCanvas.drawTextBox(MainCanvas.graphics, score, 105,
						71 + (row << 3), 0, 2, 0);
			}

			IO.setMessage(935);
			break;

		case 0:
			MainCanvas.drawTextBox(MainCanvas.graphics, MainCanvas.getString(81),
					64, 33, 0, 18, 1);
			// Stat i reads label string 15+i and values scores[side][i+1]. Index 0 of each scores
			// row is the goal total shown in the header.
			for (int stat = 0; stat < 10; stat++) {
				String label = MainCanvas.getString(stat + 15);
				short leftValue = GameState.scores[0][stat + 1];
				short rightValue = GameState.scores[1][stat + 1];
				// Stats 7 to 9 get a '%' suffix, the others a space. The last argument highlights
				// a side only when it is strictly larger, so ties highlight neither: 5 vs 5 gives
				// 0 and 0, 6 vs 5 gives 1 and 0.
				MainCanvas.drawTextBox(MainCanvas.graphics,
						new StringBuffer().append("").append(leftValue).append(
								stat >= 7 ? '%' : ' ').toString(), 11,
						(stat << 3) + 61, 0, 1, leftValue > rightValue ? 1 : 0);
				MainCanvas.drawTextBox(MainCanvas.graphics,
						new StringBuffer().append("").append(rightValue).append(
								stat >= 7 ? '%' : ' ').toString(), 117,
						(stat << 3) + 61, 0, 4, leftValue >= rightValue ? 0 : 1);
				// The middle column of each row is cleared before its label is drawn, because long
				// labels go through drawLabelSlot and short ones through drawTextBox over the same
				// area.
				Archive.clearRect(32, (stat << 3) + 61 - 5, 64, 11);
				if (label.length() > 12) {
					MainCanvas.drawLabelSlot(MainCanvas.graphics, label, 32,
							(stat << 3) + 61 - 2, 64, 5, 1, stat);
				} else {
					MainCanvas.drawTextBox(MainCanvas.graphics, label, 64,
							(stat << 3) + 61, 0, 2, 1);
				}
			}

			IO.setMessage(935);
			break;
		}
		// Only a paged list moves pageIndex. stepClamped receives the current index and its result
		// becomes the next one.
		if (paged != 0) {
			GameState.pageIndex = MainCanvas.stepClamped(1, 16, GameState.pageIndex, 2, true);
		}
	}

	/**
	 * Draws a paged unit list, seven rows per page, with each unit's name and bonus type, and
	 * handles page, focus and selection keys. focusState indexes the whole list, not the current
	 * page. With no entries it queues message 464 and waits for a key to return to returnScreen.
	 */
	static void drawItemList() {
		int x = 2;
		int lineY = 58;
		int textY = 63;
		if (GameState.entryCount != 0) {
			MainCanvas.drawFilledPanel(2, 45, 52, 13, 0x3f3f3f);
			MainCanvas.drawFilledPanel(54, 45, 72, 13, 0x3f3f3f);
			MainCanvas.graphics.setColor(0xffffff);
			Archive.drawLine(MainCanvas.graphics, 53, 45, 53, 57);
			MainCanvas.drawTextBox(MainCanvas.graphics,
					MainCanvas.getString(10), 5, 50, 0, 1, 3);
			MainCanvas.drawTextBox(MainCanvas.graphics,
					MainCanvas.getString(98), 56, 50, 0, 1, 3);
		}

		if (GameState.entryCount == 0) {
			GameState.queueInput(464, -1, 1);
			if (MainCanvas.handleKeyAction(4194304)
					|| MainCanvas.handleKeyAction(256)) {
				IO.setScreen(GameState.returnScreen);
			}
			return;
		}

		// pageCount rounds up: 15 entries give 2 full pages plus a remainder of 1, so 3 pages.
		int pageCount = GameState.entryCount / 7;
		if ((GameState.entryCount % 7) != 0) {
			pageCount++;
		}
		if (pageCount > 1) {
			MainCanvas.drawTextBox(MainCanvas.graphics, new StringBuffer().append(GameState.entryPage + 1).append(" / ").append(pageCount).toString(), 103,
					29, 0, 2, 0);
			GameState.setHighlight(99, 28, 10, 1);
		}
		short[] list = GameState.entryList;
		int pg = GameState.entryPage;
		int fs = MainCanvas.focusState;
		// Rows stop at entryCount, so the last page may hold fewer than seven. Entry values keep
		// the unit id in their low 15 bits, and bit 15 is masked off.
		for (int row = 0; row < 7; row++) {
			if ((GameState.entryPage * 7 + row) >= GameState.entryCount) {
				break;
			}
			int uid = GameState.entryList[GameState.entryPage * 7 + row] & 0x7fff;
			short[] list2 = GameState.entryList;
			int pg2 = GameState.entryPage;
			// lineY is advanced before drawing, so the first separator lies at y 71 under the
			// first row's text at y 63. Both values move 13 pixels per row.
			lineY += 13;
			MainCanvas.drawFilledPanel(x, textY - 4, 52, 12, 0xffffff);
			MainCanvas.drawFilledPanel(54, textY - 4, 72, 12, 0x656464);
			MainCanvas.graphics.setColor(0x656464);
			Archive.drawLine(MainCanvas.graphics, x, lineY, 54, lineY);
			MainCanvas.graphics.setColor(0xffffff);
			Archive.drawLine(MainCanvas.graphics, 54, lineY, 125, lineY);
			// Names of 8 or more characters are cut to 8 on unfocused rows. The focused row keeps
			// the full name and, when it is long, is drawn through drawLabelSlot instead.
			String s = MainCanvas.describeUnit(uid);
			if (s.length() >= 8
					&& MainCanvas.focusState != (GameState.entryPage * 7 + row)) {
				s = s.substring(0, 8);
			}
			if (s.length() >= 8
					&& MainCanvas.focusState == (GameState.entryPage * 7 + row)) {
				MainCanvas.drawLabelSlot(MainCanvas.graphics, s, 5, textY - 2,
						45, 5, 1, 2);
			} else {
				MainCanvas.drawTextBox(MainCanvas.graphics, s, 5, textY, 0, 1,
						MainCanvas.focusState == (GameState.entryPage * 7 + row) ? 1 : 0);
			}
			int bonusType = MainCanvas.getBonusType(uid);
			s = "";
			// Bonus types 0 to 3 map to strings 465 to 468, and any other value leaves the column
			// empty. For type 3, pendingAction is set when the row equals lastCursor. lastCursor
			// still holds the previous frame's focus here, because it is updated only after this
			// loop.
			switch (bonusType) {
			case 0:
				s = MainCanvas.getString(465);
				break;

			case 1:
				s = MainCanvas.getString(466);
				break;

			case 2:
				s = MainCanvas.getString(467);
				break;

			case 3:
				if ((GameState.entryPage * 7 + row) == GameState.lastCursor) {
					GameState.pendingAction = 1;
				}
				s = MainCanvas.getString(468);
				break;
			}
			MainCanvas.drawTextBox(MainCanvas.graphics, s, 56, textY, 0, 1, 3);
			Archive.fillRect(MainCanvas.graphics, 112, 63 + row * 13,
					12, 12);
			// frameImage is drawn 96 pixels above the row's icon box. Anchor 20 is TOP|LEFT in the
			// MIDP Graphics API.
			MainCanvas.graphics.drawImage(MainCanvas.frameImage, 112,
					63 + row * 13 - 96, 20);
			textY += 13;
		}

		Archive.fillRect(MainCanvas.graphics, 0, 0, 128, 160);
		IO.setMessage(940);
		GameState.lastCursor = MainCanvas.focusState;
		// Keys 64 and 4 change page with wrap-around and move focus to that page's first row. Keys
		// 1 and 16 move focus by one with wrap-around, and the page follows as focus/7. For
		// example, with 15 entries and focus 0, key 1 gives focus 14 and page 2.
		if (MainCanvas.handleKeyAction(64)) {
			GameState.entryPage = (GameState.entryPage + pageCount - 1) % pageCount;
			MainCanvas.focusState = GameState.entryPage * 7;
		} else if (MainCanvas.handleKeyAction(4)) {
			GameState.entryPage = (GameState.entryPage + 1) % pageCount;
			MainCanvas.focusState = GameState.entryPage * 7;
		} else if (MainCanvas.handleKeyAction(1)) {
			MainCanvas.focusState = (MainCanvas.focusState
					+ GameState.entryCount - 1) % GameState.entryCount;
			GameState.entryPage = MainCanvas.focusState / 7;
		} else if (MainCanvas.handleKeyAction(16)) {
			MainCanvas.focusState = (MainCanvas.focusState + 1)
					% GameState.entryCount;
			GameState.entryPage = MainCanvas.focusState / 7;
		}
		// 8448 is bits 256 and 8192 together. The scan only considers entries whose first byte is
		// 1 to 6, which have emptySlot in the short at offset 1 or 23, and whose short at offset 3
		// is the selected unit. The first such entry with bonus type 1, or type 2 with an owner
		// other than emptySlot, picks the next screen and stops the scan; matches of other types
		// are passed over.
		if (MainCanvas.handleKeyAction(8448)) {
			GameState.selectedUnit = GameState.entryList[MainCanvas.focusState] & 0x7fff;
			for (int entryIndex = 0; entryIndex < GameState.entryTotal; entryIndex++) {
				byte[] entry;
				short unitId;
				if (((entry = GameState.getEntry(entryIndex))[0] > 0)
						&& (entry[0] <= 6)
						&& (((MainCanvas.readShort(entry, 1) & 0xffff) == MainCanvas.emptySlot)
								|| ((MainCanvas.readShort(entry, 23) & 0xffff) == MainCanvas.emptySlot))
						&& ((unitId = MainCanvas.readShort(entry, 3)) == GameState.selectedUnit)) {
					if (MainCanvas.getBonusType(unitId) == 1) {
						IO.setScreen(1048598);
						break;
					}
					if ((MainCanvas.getBonusType(unitId) == 2)
							&& (MainCanvas.getOwnerId(unitId) != MainCanvas.emptySlot)) {
						GameState.warned = true;
						IO.setScreen(1048583);
						break;
					}
				}
			}
		}
	}

	/**
	 * Paints menuItems[2] numFrames times in a single call, all at x 29. Even frames step upward
	 * and odd frames downward, 8 pixels per step, with the offset shifting at frames 4 and 6.
	 * Traced, frames 0 to 7 land at y 92, 84, 76, 100, 68, 108, 60, 116.
	 */
	public static void drawAnimatedFrames(int numFrames) {
		for (int frame = 0; frame < numFrames; frame++) {
			if ((frame % 2) == 0) {
				if (frame < 4) {
					MainCanvas.menuItems[2].paintAt(MainCanvas.graphics, 29, 84 + (frame - 1) * -8, 130, 0);
				} else if (frame > 5) {
					MainCanvas.menuItems[2].paintAt(MainCanvas.graphics, 29, 84 + (frame - 3) * -8, 130, 0);
				} else {
					MainCanvas.menuItems[2].paintAt(MainCanvas.graphics, 29, 84 + (frame - 2) * -8, 130, 0);
				}
			} else if (frame < 4) {
				MainCanvas.menuItems[2].paintAt(MainCanvas.graphics, 29, 84 - (frame - 1) * -8, 130, 0);
			} else if (frame > 5) {
				MainCanvas.menuItems[2].paintAt(MainCanvas.graphics, 29, 84 - (frame - 3) * -8, 130, 0);
			} else {
				MainCanvas.menuItems[2].paintAt(MainCanvas.graphics, 29, 84 - (frame - 2) * -8, 130, 0);
			}
		}
	}

	/**
	 * Moves a two-column, three-row cursor over a calendar window of eight cells per month,
	 * scrolls the window by two cells when focus leaves rows 0 to 2, and acts on select or back
	 * keys. ballOwner serves as the month and firstCell as the window's first cell within it.
	 * lastCursor holds the previous focus, used both for redrawing and for undoing moves past
	 * either end.
	 */
	public static void handleCursorInput() {
		// Bit 2 of dirtyBits is set at the end of this method after a select key, and here it
		// clears the focused cell once on the next call. Cells are 61 by 29 pixels starting at (3,
		// 34), so focus 3 sits at x 64, y 63.
		if (GameState.dirtyBits != 0) {
			if ((GameState.dirtyBits & 2) != 0) {
				Archive.clearRect(3 + (MainCanvas.focusState % 2) * 61,
						34 + (MainCanvas.focusState / 2) * 29, 61, 29);
			}
			GameState.dirtyBits &= ~2;
		}

		MainCanvas.allowSave = true;
		MainCanvas.allowLoad = true;
		// Moving below row 2 shifts the window down two cells instead, and passing cell 8 rolls
		// over to the next month. For example month 3, firstCell 6, focus 6 becomes month 4,
		// firstCell 0, focus 4. At the last window of month 11 the focus falls back to lastCursor.
		while (MainCanvas.focusState >= 6) {
			if ((MainCanvas.ballOwner == 11) && (MainCanvas.firstCell >= 6)) {
				MainCanvas.focusState = GameState.lastCursor;
				continue;
			}
			MainCanvas.firstCell += 2;
			MainCanvas.focusState -= 2;
			if (MainCanvas.firstCell >= 8) {
				MainCanvas.firstCell = 0;
				MainCanvas.ballOwner++;
			}
		}

		// One reverse shift is enough because the keys below move focus by at most 2 per call. At
		// the very first window the move is undone instead.
		if (MainCanvas.focusState < 0) {
			if ((MainCanvas.ballOwner == 0) && (MainCanvas.firstCell == 0)) {
				MainCanvas.focusState = GameState.lastCursor;
			} else {
				MainCanvas.firstCell -= 2;
				MainCanvas.focusState += 2;
				if (MainCanvas.firstCell < 0) {
					MainCanvas.firstCell = 6;
					MainCanvas.ballOwner--;
				}
			}
		}
		// When focus has moved, the interiors of both the old and new cells and a strip near the
		// top are cleared, so both cells are repainted.
		if (GameState.lastCursor != MainCanvas.focusState) {
			Archive.clearRect(3 + (MainCanvas.focusState % 2) * 61 + 1,
					34 + (MainCanvas.focusState / 2) * 29 + 1, 60, 28);
			Archive.clearRect(3 + (GameState.lastCursor % 2) * 61 + 1,
					34 + (GameState.lastCursor / 2) * 29 + 1, 60, 28);
			Archive.clearRect(0, 17, 92, 7);
		}

		GameState.lastCursor = MainCanvas.focusState;
		GameState.setState(1, false);
		MainCanvas.goalCount = MainCanvas.ballOwner;
		// allowSave is cleared when focus plus firstCell is below 2 in month 0 or earlier.
		// allowLoad is cleared when that sum is 5 or more in month 11 or later.
		if (((MainCanvas.focusState + MainCanvas.firstCell) < 2)
				&& (MainCanvas.ballOwner <= 0)) {
			MainCanvas.allowSave = false;
		}
		if (((MainCanvas.focusState + MainCanvas.firstCell) >= 5)
				&& (MainCanvas.ballOwner >= 11)) {
			MainCanvas.allowLoad = false;
		}
		MainCanvas.decodeRow(MainCanvas.ballOwner, MainCanvas.depth, true, false);
		MainCanvas.drawCalendar(MainCanvas.focusState, MainCanvas.ballOwner);
		if (!((MainCanvas.cellFuture) || (MainCanvas.cellActive))) {
			GameState.pendingAction = 1;
		}
		// Keys 1 and 16 move a whole row. Any window shift this causes happens at the top of the
		// next call.
		if (MainCanvas.handleKeyAction(1)) {
			MainCanvas.focusState -= 2;
			GameState.dirtyBits |= 8;
		} else if (MainCanvas.handleKeyAction(16)) {
			MainCanvas.focusState += 2;
			GameState.dirtyBits |= 8;
		}
		byte[] cards = MainCanvas.cardsD;
		int cursor = MainCanvas.focusState;
		byte[] cards2 = MainCanvas.cardsD;
		int cursor2 = MainCanvas.focusState;
		// Horizontal keys move one cell and return at once, so select and back are not checked in
		// the same frame and bit 2 is not set. Only key 64 recomputes the two flags for the new
		// focus; key 4 leaves both set until the next call.
		if (MainCanvas.handleKeyAction(64)) {
			MainCanvas.allowSave = true;
			MainCanvas.allowLoad = true;
			int prevFocus = MainCanvas.focusState;
			GameState.dirtyBits |= 8;
			MainCanvas.focusState--;
			if (((MainCanvas.focusState >= 5)
					|| (MainCanvas.focusState == 4))
					&& (MainCanvas.ballOwner >= 11)) {
				MainCanvas.allowLoad = false;
			}
			if (((MainCanvas.focusState <= 0)
					|| (MainCanvas.focusState == 1))
					&& (MainCanvas.ballOwner <= 0)) {
				MainCanvas.allowSave = false;
			}
			GameState.dirtyBits |= 8;
			return;
		}
		if (MainCanvas.handleKeyAction(4)) {
			MainCanvas.allowSave = true;
			MainCanvas.allowLoad = true;
			int prevFocus = MainCanvas.focusState;
			GameState.dirtyBits |= 8;
			MainCanvas.focusState++;
			GameState.dirtyBits |= 8;
			return;
		}
		if ((MainCanvas.handleKeyAction(256))
				|| (MainCanvas.handleKeyAction(8192))) {
			if (MainCanvas.cellActive) {
				int prevFocus = MainCanvas.focusState;
				int month = MainCanvas.ballOwner;
				int cell;
				// The absolute cell can run past the month's eight cells. For example firstCell 6
				// and focus 3 give 9, which becomes cell 1 of the next month.
				if ((MainCanvas.firstCell + MainCanvas.focusState) >= 8) {
					cell = MainCanvas.firstCell + MainCanvas.focusState - 8;
					month++;
				} else {
					cell = MainCanvas.focusState + MainCanvas.firstCell;
				}
				MainCanvas.decodeRow(month, MainCanvas.depth, false, false);
				MainCanvas.handleInput(cell, true, month, 2, -1);
				GameState.selectionMade = true;
				MainCanvas.currentTeam = MainCanvas.focusState;
				IO.setScreen(4194306);
				// cellState is read and reset before scrollCursor is called. scrollCursor gets the
				// 1-based index month*8+cell+1, so month 2, cell 1 gives 18.
				int state = MainCanvas.cellState;
				MainCanvas.cellState = 0;
				Navigator.scrollCursor(true, ((month << 3) + cell + 1),
						state, true);
			} else if (MainCanvas.cellFuture) {
				int owner = MainCanvas.ballOwner;
				int focus = MainCanvas.focusState;
				int first = MainCanvas.firstCell;
				// For a future cell, ballX takes focus plus firstCell without the month carry used
				// above, so it can reach 11.
				MainCanvas.ballX = MainCanvas.focusState + MainCanvas.firstCell;
				MainCanvas.fixedSize = true;
				GameState.aimSet = true;
				GameState.aimValue = 0;
				MainCanvas.homeScore = 0;
				IO.setScreen(132);
			}
		} else {
			// The back key clears selectionMade and switches to screen 512. When slotTarget is
			// set, it also rebuilds the level table, decodes curMonth again and moves to cell
			// curDay % 8. Focus then resets to 0.
			if (MainCanvas.handleKeyAction(4096)) {
				GameState.selectionMade = false;
				IO.setScreen(512);
				if (GameState.slotTarget != -1) {
					MainCanvas.buildLevelTable(MainCanvas.depth, true, false);

					MainCanvas.decodeRow(MainCanvas.curMonth, MainCanvas.depth, false, false);
					MainCanvas.handleInput(MainCanvas.curDay % 8, false, MainCanvas.curMonth, 0,
							-1);
					MainCanvas.findTileIndex(32, MainCanvas.cardIds);
				}
				MainCanvas.focusState = 0;
			}
			return;
		}
		// This line is reached only after a select key, since every other path returns above.
		GameState.dirtyBits |= 2;
	}

	/**
	 * Draws up to six rows of paired entries from scrollTop on, two names per row around a colon.
	 * mode picks how pairs are found: bufA rows with scores, bufW partner links, mirrored ends,
	 * consecutive pairs, or the rotated grid. When selection is active or cheerLevel is 1, and
	 * there are more than six rows, it also updates scrollTop.
	 */
	public static void drawRowEntries(short _entries[], int count, int mode, int baseY) {
		int y = baseY + 64;
		// Short lists are pushed down 5 pixels per missing row, so count 1 gives an offset of 10.
		if (count < 3) {
			GameState.scrollOffset = ((3 - count) * 5);
		} else {
			GameState.scrollOffset = (0);
		}
		int k = GameState.scrollTop;
		int slot = GameState.scrollTop;
		while (k < (GameState.scrollTop + 3 + 3)) {
			// bufA holds four bytes per row: left entry index, right entry index, and the two
			// scores drawn at x 53 and 73. The list ends at the buffer's end, at a -1 marker, or
			// once k passes count.
			if (GameState.rowModeHome == mode) {
				if ((k >= (MainCanvas.bufA.length >> 2))
						|| (MainCanvas.bufA[(k << 2)] == -1) || (k > count)) {
					break;
				}
				if ((_entries[MainCanvas.bufA[k << 2]] != MainCanvas.emptySlot)|| ((MainCanvas.startupPhase % 9) <= 8)) {
					MainCanvas.drawGlyphRun(MainCanvas.graphics,
							_entries[MainCanvas.bufA[k << 2]], 26,
							(GameState.scrollOffset + y - 3 + (k - GameState.scrollTop) * 11));
				}
				if ((_entries[MainCanvas.bufA[(k << 2) + 1]] != MainCanvas.emptySlot)|| ((MainCanvas.startupPhase % 9) <= 8)) {
					MainCanvas.drawGlyphRun(MainCanvas.graphics,
							_entries[MainCanvas.bufA[(k << 2) + 1]], 85,
							(GameState.scrollOffset + y - 3 + (k - GameState.scrollTop) * 11));
				}
				if (MainCanvas.bufA[(k << 2) + 2] <= MainCanvas.bufA[(k << 2) + 3]) {
					byte[] rowsA = MainCanvas.bufA;
					byte[] rowsB = MainCanvas.bufA;
				}
				MainCanvas.drawTextBox(MainCanvas.graphics, MainCanvas.getShortName(_entries[MainCanvas.bufA[(k << 2)+ 1]]), 102,
						(GameState.scrollOffset + y + (k - GameState.scrollTop) * 11), 0, 1, 1);
				MainCanvas.drawTextBox(MainCanvas.graphics, MainCanvas.getShortName(_entries[MainCanvas.bufA[k << 2]]), 23,GameState.scrollOffset+ y+ (k - GameState.scrollTop) * 11, 0, 4, 1);
				MainCanvas.drawTextBox(MainCanvas.graphics, ":", 63, GameState.scrollOffset + y
						+ (k - GameState.scrollTop) * 11, 0, 2, 1);
				MainCanvas.drawTextBox(MainCanvas.graphics, new StringBuffer()
						.append(MainCanvas.bufA[(k << 2) + 2]).append("").toString(),
						53, (GameState.scrollOffset + y + (k - GameState.scrollTop) * 11), 0, 2,
						1);
				MainCanvas.drawTextBox(MainCanvas.graphics, new StringBuffer()
						.append(MainCanvas.bufA[(k << 2) + 3]).append("").toString(),
						73, (GameState.scrollOffset + y + (k - GameState.scrollTop) * 11), 0, 2,
						1);
				k++;
				continue;
			}
			// bufW holds one byte per slot. A value of -1 skips the slot without using a screen
			// row; otherwise the low 6 bits name the partner and bit 0x40 marks the slot as the
			// right side. For example bufW[2] = 5 and bufW[5] = 0x42 both give 2 against 5. slot
			// starts at scrollTop and runs ahead of k after skips.
			if (GameState.rowModeAway == mode) {
				if (slot > (MainCanvas.bufW.length - 1)) {
					break;
				}
				if (MainCanvas.bufW[slot] == -1) {
					slot++;
					continue;
				}
				boolean ownFirst = (MainCanvas.bufW[slot] & 0x40) == 0;
				int left = ownFirst ? slot : MainCanvas.bufW[slot] & 0x3f;
				int right = ownFirst ? MainCanvas.bufW[slot] & 0x3f : slot;
				if ((_entries[left] != MainCanvas.emptySlot)
						|| ((MainCanvas.startupPhase % 9) <= 8)) {
					MainCanvas.drawGlyphRun(MainCanvas.graphics,
							_entries[left], 26,
							(GameState.scrollOffset + y - 3 + (k - GameState.scrollTop) * 11));
				}
				if ((_entries[right] != MainCanvas.emptySlot)
						|| ((MainCanvas.startupPhase % 9) <= 8)) {
					MainCanvas.drawGlyphRun(MainCanvas.graphics,
							_entries[right], 85,
							(GameState.scrollOffset + y - 3 + (k - GameState.scrollTop) * 11));
				}
				MainCanvas.drawTextBox(MainCanvas.graphics, MainCanvas.getShortName(
						_entries[left]), 23, GameState.scrollOffset + y
						+ (k - GameState.scrollTop) * 11, 0, 4, 1);
				MainCanvas.drawTextBox(MainCanvas.graphics, MainCanvas.getShortName(
						_entries[right]), 102, GameState.scrollOffset + y
						+ (k - GameState.scrollTop) * 11, 0, 1, 1);
				MainCanvas.drawTextBox(MainCanvas.graphics, ":", 63, GameState.scrollOffset + y
						+ (k - GameState.scrollTop) * 11, 0, 2, 1);
				k++;
				slot++;
				continue;
			}
			// Row k pairs entry k with its mirror 2*count-1-k, so count 4, k 1 gives 1 and 6. If
			// the mirror is emptySlot the two swap, so emptySlot is drawn on the left. Entries of
			// -1 are not drawn.
			if (GameState.rowModePending == mode) {
				if (k < count) {
					int left = k;
					int right = ((count << 1) - 1) - k;
					if (_entries[right] == MainCanvas.emptySlot) {
						int swap = right;
						right = left;
						left = swap;
					}
					if (_entries[left] != -1) {
						if ((_entries[left] != MainCanvas.emptySlot)
								|| ((MainCanvas.startupPhase % 9) <= 8)) {
							MainCanvas.drawGlyphRun(MainCanvas.graphics,_entries[left], 26, (GameState.scrollOffset + y - 3+ (k - GameState.scrollTop) * 11));
						}
						MainCanvas.drawTextBox(MainCanvas.graphics, _entries[left] == -1 ? MainCanvas.getString(494) : MainCanvas.getShortName(_entries[left]), 23,
								(GameState.scrollOffset + y + (k - GameState.scrollTop) * 11 - 2),
								0, 4, 1);
					}
					if (_entries[right] != -1) {
						if ((_entries[right] != MainCanvas.emptySlot)
								|| ((MainCanvas.startupPhase % 9) <= 8)) {
							MainCanvas.drawGlyphRun(MainCanvas.graphics,_entries[right], 85, (GameState.scrollOffset + y - 3+ (k - GameState.scrollTop) * 11));
						}
						MainCanvas.drawTextBox(MainCanvas.graphics, (_entries[right] == -1)||(_entries[right] == 0xffff) ? MainCanvas.getString(494) : MainCanvas.getShortName(_entries[right]), 102,
								(GameState.scrollOffset + y + (k - GameState.scrollTop) * 11 - 2),
								0, 1, 1);
					}
					MainCanvas.drawTextBox(MainCanvas.graphics, ":", 63, GameState.scrollOffset + y
							+ (k - GameState.scrollTop) * 11, 0, 2, 1);
					k++;
					continue;
				}
				break;
			}

			// Row k pairs entries 2k and 2k+1. An entry of -1 leaves its side blank.
			if (GameState.rowModeSquad == mode) {
				if (k < count) {
					int leftIndex = k << 1;
					int rightIndex = (k << 1) + 1;
					if (_entries[k << 1] != -1) {
						if ((_entries[leftIndex] != MainCanvas.emptySlot)
								|| ((MainCanvas.startupPhase % 9) <= 8)) {
							MainCanvas.drawGlyphRun(MainCanvas.graphics,_entries[k << 1], 26, (GameState.scrollOffset + y - 3+ (k - GameState.scrollTop) * 11));
						}
						MainCanvas.drawTextBox(MainCanvas.graphics, _entries[k << 1] == -1 ? MainCanvas.getString(494) : MainCanvas.getShortName(_entries[k << 1]), 23,
								(GameState.scrollOffset + y + (k - GameState.scrollTop) * 11),
								0, 4, 1);
					}
					if (_entries[(k << 1) + 1] != -1) {
						if ((_entries[rightIndex] != MainCanvas.emptySlot)
								|| ((MainCanvas.startupPhase % 9) <= 8)) {
							MainCanvas.drawGlyphRun(MainCanvas.graphics,_entries[(k << 1) + 1], 85,(GameState.scrollOffset + y - 3 + (k - GameState.scrollTop) * 11));
						}
						MainCanvas.drawTextBox(MainCanvas.graphics, _entries[(k << 1) + 1] == -1 ? MainCanvas.getString(494) : MainCanvas
										.getShortName(_entries[(k << 1) + 1]),
								102,
								(GameState.scrollOffset + y + (k - GameState.scrollTop) * 11),
								0, 1, 1);
					}
					MainCanvas.drawTextBox(MainCanvas.graphics, ":", 62,(GameState.scrollOffset + y + (k - GameState.scrollTop) * 11), 0, 1, 1);
					k++;
					continue;
				}
				break;
			}
			// Pairings are read from the grid, rotated by the current round.
			boolean evenRound = (MainCanvas.roundIndex & 1) == 0;
			// step folds roundIndex 0 to 5 into 0, 1, 2, 2, 1, 0. Even rows pair cell 0 of block
			// pair*4 with cell step+1; odd rows pair cells (4-step)>>1 and 3-(step>>1). So step 0
			// gives 0-1 and 2-3, step 1 gives 0-2 and 1-3, and step 2 gives 0-3 and 1-2. Odd
			// rounds swap the two sides.
			int pair = k >> 1;
			int half = (k & 1) == 0 ? 0 : -1;
			int step = MainCanvas.roundIndex;
			step = step >= 3 ? 5 - step : step;
			if (half == 0) {
				if ((pair << 2) >= (count << 1)) {
					break;
				}
				if (((pair << 2) + step + 1) >= (count << 1)) {
					break;
				}
				short left = evenRound ? MainCanvas.grid[pair << 2]
						: MainCanvas.grid[(pair << 2) + step + 1];
				short right = evenRound ? MainCanvas.grid[(pair << 2) + step + 1]
						: MainCanvas.grid[pair << 2];
				if ((left != MainCanvas.emptySlot)
						|| ((MainCanvas.startupPhase % 9) <= 8)) {
					MainCanvas.drawGlyphRun(MainCanvas.graphics, left, 26,
							(GameState.scrollOffset + y - 3 + (k - GameState.scrollTop) * 11));
				}
				if ((right != MainCanvas.emptySlot)
						|| ((MainCanvas.startupPhase % 9) <= 8)) {
					MainCanvas.drawGlyphRun(MainCanvas.graphics, right, 85,
							(GameState.scrollOffset + y - 3 + (k - GameState.scrollTop) * 11));
				}

				MainCanvas.drawTextBox(MainCanvas.graphics,
						MainCanvas.getShortName(left), 23, GameState.scrollOffset
								+ y + (k - GameState.scrollTop) * 11, 0, 4, 1);
				MainCanvas.drawTextBox(MainCanvas.graphics,
						MainCanvas.getShortName(right), 102, GameState.scrollOffset
								+ y + (k - GameState.scrollTop) * 11, 0, 1, 1);
				MainCanvas.drawTextBox(MainCanvas.graphics, ":", 63, GameState.scrollOffset
						+ y + (k - GameState.scrollTop) * 11, 0, 2, 1);
			} else {
				// Subtraction binds tighter than the shift, so 4 - step >> 1 means (4 - step) >>
				// 1. Rows stop once either index reaches 2*count.
				if (((pair << 2) + (4 - step >> 1)) >= (count << 1)) {
					break;
				}
				if (((pair << 2) + 3 - (step >> 1)) >= (count << 1)) {
					break;
				}
				short left = evenRound ? MainCanvas.grid[(pair << 2) + (4 - step >> 1)]
						: MainCanvas.grid[(pair << 2) + 3 - (step >> 1)];
				short right = evenRound ? MainCanvas.grid[(pair << 2) + 3 - (step >> 1)]
						: MainCanvas.grid[(pair << 2) + (4 - step >> 1)];
				if ((left != MainCanvas.emptySlot)
						|| ((MainCanvas.startupPhase % 9) <= 8)) {
					MainCanvas.drawGlyphRun(MainCanvas.graphics, left, 26,
							(GameState.scrollOffset + y - 3 + (k - GameState.scrollTop) * 11));
				}
				if ((right != MainCanvas.emptySlot)
						|| ((MainCanvas.startupPhase % 9) <= 8)) {
					MainCanvas.drawGlyphRun(MainCanvas.graphics, right, 85,
							(GameState.scrollOffset + y - 3 + (k - GameState.scrollTop) * 11));
				}
				MainCanvas.drawTextBox(MainCanvas.graphics,
						MainCanvas.getShortName(left), 23, GameState.scrollOffset
								+ y + (k - GameState.scrollTop) * 11, 0, 4, 1);
				MainCanvas.drawTextBox(MainCanvas.graphics,
						MainCanvas.getShortName(right), 102, GameState.scrollOffset
								+ y + (k - GameState.scrollTop) * 11, 0, 1, 1);
				MainCanvas.drawTextBox(MainCanvas.graphics, ":", 63, GameState.scrollOffset
						+ y + (k - GameState.scrollTop) * 11, 0, 2, 1);
			}
			k++;
		}

		// The test reduces to selectionMade or cheerLevel 1. scrollTop comes from findScrollStop
		// over a six-row window. In away mode it is then moved past -1 slots in the direction of
		// the key, so the view does not start on a skipped slot.
		if (((!GameState.selectionMade) && (GameState.cheerLevel == 1))
				|| (GameState.selectionMade)) {
			boolean selected = GameState.selectionMade;
			if (count > 6) {
				boolean selected1 = GameState.selectionMade;
				boolean selected2 = GameState.selectionMade;
				GameState.setRegion(60, (baseY + 76 + 15), 35, 0, MainCanvas.hitState);
				int top = GameState.scrollTop;
				boolean selected3 = GameState.selectionMade;
				GameState.scrollTop = MainCanvas.findScrollStop(top, count, mode, 6);
				if (GameState.rowModeAway == mode) {
					if (MainCanvas.handleKeyAction(1)) {
						while (MainCanvas.bufW[GameState.scrollTop] == -1) {
							GameState.scrollTop--;
						}
					} else if (MainCanvas.handleKeyAction(16)) {
						while (MainCanvas.bufW[GameState.scrollTop] == -1) {
							GameState.scrollTop++;
						}
					}
				}
			}
		}
	}

}
