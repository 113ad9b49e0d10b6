/**
 * Draws one pass of a paged list of stored records, four rows per page, with a detail panel and
 * option buttons for the record under the cursor, and applies that pass's input. Control runs
 * through paintSquad: two modal states, naming and editing, take over and return early; otherwise
 * the page is painted, the selected record is decoded by its type byte into up to five text
 * fragments, the panel is drawn, the cursor is moved, and a prompt or button row may write a
 * choice into the record or switch screens. State is shared through inherited static fields:
 * cursorRow and pageStart locate the selection, needRedraw and redrawPending gate repainting, and
 * actionKind and actionMenuOpen, rebuilt from the record on each detail pass, decide which buttons
 * appear. Choices are written back into the record, mostly into its byte 20, which later passes
 * read to show the outcome and hide the buttons.
 */
public final class Actions extends GameState {

	/**
	 * Runs one pass of the list screen. z matters only when the list is empty: false switches to
	 * screen 134, true draws the empty-list message in place.
	 */
	public static void paintSquad(boolean z) {
		// Nothing between here and the panel block at 749 clears this flag, so every pass that
		// gets that far repaints the detail panel.
		redrawPending = true;
		// lastKind is the record type from the previous pass (set at 748); a type-8 record forces
		// a full repaint on the next pass.
		if (lastKind == 8)
			needRedraw = true;
		// Closed on every pass; only the type 2 and type 3 branches of the detail switch reopen
		// it, so the accept/decline prompt at 820 shows only for those types.
		actionMenuOpen = false;
		Archive.setRegion(2, 83, 145, 78);
		// menuCount keeps the button cursor of the last pass, so the button strip region is passed
		// to Archive again only on the pass where the cursor changed.
		if (menuCursor != GameEngine.menuCount) {
			Archive.setRegion(0, 134, 128, 36);
			GameEngine.menuCount = menuCursor;
		}
		// Bit 2 of dirtyFlags is set by every page flip at 792, 796 and 811; the whole list area
		// and header are passed once and the bit cleared. A move inside the page passes only the
		// old and new row bands.
		if ((dirtyFlags & 2) != 0) {
			Archive.setRegion(2, 33, 128, 48);
			Archive.setRegion(20, 22, 43, 9);
			dirtyFlags &= ~2;
		} else if (cursorRow != drawnCursor) {
			Archive.setRegion(0, 134, 128, 36);
			// Row band top is 36 + (row - page start) * 12 - 2; for example the old cursor 6 on a
			// page starting at 4 gives 36 + 24 - 2 = 58, band height 11.
			Archive.setRegion(2, 36
					+ ((drawnCursor - drawnPageStart) * 12) - 3 - -1, 126, 11);
			Archive.setRegion(2, 36
					+ ((cursorRow - pageStart) * 12) - 3 - -1, 126, 11);
			Archive.setRegion(17, 22, 43, 9);
			// Remembered so the next pass can pass the band this row occupied before the cursor
			// moves again.
			drawnPageStart = pageStart;
			drawnCursor = cursorRow;
		}
		if (needRedraw)
			requestRefresh(100, true);
		ScreenFlow.setMessage(936);
		// header, kind and record are shared by the list painter, the detail builder and the
		// button handlers; when no repaint block runs, kind stays 0 and record stays null.
		String header = null;
		byte kind = 0;
		byte record[] = null;
		// Naming mode shows titleText and three numbered choices taken from paramKeys[paramGroup *
		// 3 + option], each with a red marker.
		if (namingMode) {
			int y = 22;
			int lines = GameEngine.drawTextLine(titleText, 2, 22, 6, 1, 1);
			y += 4;
			// y grows by 4 per choice while lines adds each drawn line count, so the marker sits
			// at y + 6 * lines; with a two-line title the first marker lands at 26 + 12 = 38.
			for (int option = 0; option < 3; option++) {
				GameEngine.graphics.setColor(0xff0000);
				Archive.drawMarker(GameEngine.graphics, 8, y + 6 * lines, 5, 5);
				lines += GameEngine.drawTextLine(((new StringBuffer())
						.append(option + 1)).append(". ").append(
						GameEngine.getString(paramKeys[option
								+ (paramGroup * 3)])).toString(), 16, y + 6 * lines, 6, 1, 0);
				y += 4;
			}

			ScreenFlow.setMessage(511);
			// spinValue stays within three choices, stepped through stepWrapped with input codes 1
			// and 16, the same codes that move the list cursor below.
			spinValue = GameEngine.stepWrapped(1, 16, spinValue, 3, true);
			// Either code 256 or 4096 leaves naming mode, but only 256 stores the choice into byte
			// 4; after 4096 byte 4 stays outside 0..2 and the prompt at 853 appears again.
			if (GameEngine.handleKeyAction(256)
					|| GameEngine.handleKeyAction(4096)) {
				needRedraw = true;
				namingMode = false;
				if (GameEngine.handleKeyAction(256))
					currentRecord[4] = (byte) spinValue;
			}
			// Returning here skips the list, detail panel and buttons while naming is active.
			return;
		}
		// Edit mode is entered from the second button when hasExtraOptions is set (982); each pass
		// reloads the selected record and redraws the editor through showEditor.
		if (editMode) {
			loadRecord(playerIds[cursorRow]);
			nameKey = "PLAYER_NAME";
			pendingAction = selectedPlayer;
			showEditor(690, 3, 2);
			// The 8448 test counts only when editMode is already false at this point.
			if (GameEngine.handleKeyAction(256)
					|| (!editMode && GameEngine.handleKeyAction(8448))) {
				// With pendingSlot 0, byte 20 of the selected record is set to 1, the mode is
				// switched and the buttons closed; any other slot just leaves edit mode.
				if (pendingSlot == 0) {
					currentRecord = loadRecord(playerIds[cursorRow]);
					currentRecord[20] = 1;
					if (cursorRow < 0)
						cursorRow = 0;
					if (pageStart < 0)
						pageStart = 0;
					setMode(5, 0, -1, -1, -1);
					actionKind = -1;
					actionMenuOpen = false;
				}
				editMode = false;
				Archive.reset();
			}
			return;
		}
		// Draw the visible page of the list
		if (needRedraw && (GameEngine.dirty || GameEngine.startupPhase == 1)) {
			// Header is string 512 plus the record count; it is built only on repaint passes and
			// otherwise stays null.
			header = (new StringBuffer()).append(GameEngine.getString(512))
					.append(" ").append(recordTotal).toString();
			// Returning on an empty list means no record is loaded, so playerIds is not read with
			// an out-of-range cursor.
			if (recordTotal == 0) {
				if (!z)
					ScreenFlow.setScreen(134);
				else
					GameEngine.drawTextLine(GameEngine.getString(513), 64, 22,
							6, 2, 0);
				return;
			}
			// The header band shows string 514 with a 1-based position, so cursorRow 2 of 9
			// records reads "3/9".
			GameEngine.drawFilledPanel(2, 21, 124, 11, -1);
			GameEngine.drawFilledPanel(2, 21, 124, 11, -1);
			GameEngine.drawTextBox(
					GameEngine.graphics,
					((new StringBuffer())
							.append(GameEngine.getString(514))).append(" ")
							.append(cursorRow + 1).append("/").append(recordTotal)
							.toString(), 2, 24, 0, 1, 0);
			int row = pageStart;
			int slot = 0;
			// lastRow = min(pageStart + 4, recordTotal) - 1; with pageStart 8 and 10 records it is
			// min(12, 10) - 1 = 9, so rows 8 and 9 are drawn. The loop also stops at the first
			// playerIds entry of -1.
			int lastRow = ((pageStart + 4) < recordTotal ? (pageStart + 4) : recordTotal) - 1;
			for (; row <= lastRow && playerIds[row] != -1; row++) {
				record = loadRecord(playerIds[row]);
				// Byte 18 holds the month; byte 19 packs the day in its low four bits and a seen
				// flag in its high four bits.
				byte month = record[18];
				int day = record[19] & 0xf;
				boolean seen = (record[19] & 0xf0) != 0;
				// The first time the cursor rests on an unseen row during a list repaint, bit 16
				// of byte 19 is set, unsettledCount drops by one and recordDirty asks for the
				// record to be kept.
				if (!seen && cursorRow == row) {
					record[19] |= 16;
					unsettledCount--;
					recordDirty = true;
					seen = true;
				}
				// A record dated today shows string 515; any other date shows the trophyIds name
				// for the month followed by the league label of monthDays[day].
				if (month == GameEngine.curMonth
						&& day == GameEngine.curDay) {
					rowValues[slot] = (GameEngine.getString(515));
				} else {
					rowValues[slot] = ((new StringBuffer())
							.append(
									GameEngine
											.getString(trophyIds[month]))
							.append(" ")
							.append(
									ScreenFlow
											.getLeagueLabel(monthDays[day]))
							.toString());
				}
				// kind keeps the type of the last row drawn until the detail block reassigns it at
				// 247; the type only picks the row title string.
				switch (kind = record[0]) {
				default:
					rowTitles[slot] = (GameEngine.getString(83));
					break;

				case 50:
				case 51:
				case 52:
				case 110:
					rowTitles[slot] = (GameEngine.getString(105));
					break;

				case 21:
					rowTitles[slot] = (GameEngine.getString(722));
					break;

				case 8:
					rowTitles[slot] = (GameEngine.getString(54));
					break;

				case 18:
					rowTitles[slot] = (GameEngine.getString(702));
					break;

				case 115:
				case 116:
				case 117:
				case 113:
				case 65:
					rowTitles[slot] = (GameEngine.getString(0x2a));
					break;

				case 16:
					rowTitles[slot] = (GameEngine.getString(517));
					break;

				case 55:
					rowTitles[slot] = (GameEngine.getString(517));
					break;

				// Types 27 to 29 assign no title, so the slot keeps whatever title was stored
				// there earlier.
				case 27:
				case 28:
				case 29:
					break;

				case 34:
					rowTitles[slot] = (GameEngine.getString(0x26));
					break;

				case 54:
				case 108:
					rowTitles[slot] = (GameEngine.getString(516));
					break;

				case 109:
					rowTitles[slot] = (GameEngine.getString(0xdf));
					break;

				case 15:
					rowTitles[slot] = (GameEngine.getString(522));
					break;

				case 19:
					rowTitles[slot] = (GameEngine.getString(703));
					break;

				case 12:
					rowTitles[slot] = (GameEngine.getString(0xdf));
					break;

				case 26:
					rowTitles[slot] = (GameEngine.getString(785));
					break;

				case 25:
					rowTitles[slot] = (GameEngine.getString(778));
					break;
				}
				// Band top is 36 + slot * 12 - 2 (slot 3 gives 70); the selected row is filled
				// with -486371, the rest with -1.
				if (row == cursorRow) {
					GameEngine.drawFilledPanel(2, 36 + (slot * 12) + 1 - 3,
							124, 11, -486371);
				} else {
					GameEngine.drawFilledPanel(2, 36 + (slot * 12) + 1 - 3,
							124, 11, -1);
				}
				// Frame 11 is used only for a seen type-4 record whose byte 20 is still -1;
				// otherwise frame 32 (seen) or 34 (unseen), the seen icon one pixel higher: slot 0
				// gives y 35 against 36.
				if (!seen || record[20] != -1 || kind != 4) {
					GameEngine.menuItems[2].drawFrame(GameEngine.graphics,
							seen ? 32 : 34, 3, 36 + (slot * 12) + 1 - 1
									- (seen ? 1 : 0), 0);
				} else {
					GameEngine.menuItems[2].drawFrame(GameEngine.graphics, 11, 3,
							36 + (slot * 12) - 2, 0);
				}
				// Title at x 12 and date at x 125 with alignment 4; the last argument is 1 only
				// for the selected row.
				GameEngine.drawTextBox(GameEngine.graphics,
						rowTitles[slot], 12, 36 + (slot * 12) + 1, 0, 1,
						row != cursorRow ? 0 : 1);
				GameEngine.drawTextBox(GameEngine.graphics,
						rowValues[slot], 125, 36 + (slot * 12) + 1, 0, 4,
						row != cursorRow ? 0 : 1);
				slot++;
			}
		}
		// Slots of texts by use: 0 main message, 1 chosen option (type 15), 2 amount line (types 3
		// and 6), 3 offer or status line, 4 a marked status label.
		String texts[] = new String[5];
		// Cleared only by the type-116 branch; it decides whether the third button is drawn at
		// 885.
		boolean thirdOption = true;
		// Build the detail text of the selected entry
		if (GameEngine.dirty || GameEngine.startupPhase == 1) {
			GameEngine.graphics.setColor(40, 86, 255);
			// The selected record becomes currentRecord here; hasExtraOptions is true only for
			// type 4 whose unsigned short at offset 23 equals GameEngine.emptySlot, and it adds a
			// third button and the edit route.
			if (recordTotal > 0) {
				(new StringBuffer()).append(header).append("-").append(cursorRow + 1);
				currentRecord = record = loadRecord(playerIds[cursorRow]);
				hasExtraOptions = record[0] == 4
						&& (GameEngine.readShort(record, 23) & 0xffff) == GameEngine.emptySlot;
				int teamA = -1;
				int teamB = -1;
				String teamAName = "";
				String teamBName = "";
				String playerName = "";
				// Types 1 to 6 share a layout: unsigned shorts at offsets 1 and 23 and a player
				// short at offset 3. After masking with 0xffff the values run 0..65535, so the
				// test at 255 holds only for a stored -1.
				if ((kind = record[0]) > 0 && kind <= 6) {
					teamA = GameEngine.readShort(record, 1) & 0xffff;
					teamB = GameEngine.readShort(record, 23) & 0xffff;
					short player = GameEngine.readShort(record, 3);
					teamAName = GameEngine.describeEntry(teamA);
					teamBName = GameEngine.describeEntry(teamB);
					playerName = GameEngine.describeUnit(player);
					if (needRedraw) {
						if (teamB >= 0xffff) {
							texts[0] = GameEngine.getString(526);
							texts[0] = GameEngine.replaceTokens(texts[0],
									"PLAYER_NAME", playerName);
							texts[0] = GameEngine.replaceTokens(texts[0], "TEAM_B",
									teamAName);
						}
						// The amount at offset 11 is shown times 12 after string 470; a stored
						// 1000 prints as 12000.
						if (kind == 3 || kind == 6) {
							texts[2] = (new StringBuffer())
									.append(GameEngine.getString(470)).append(
											" ").append(
											GameEngine.formatMoney(GameEngine
													.readInt(record, 11) * 12))
									.toString();
						}
					}
				}
				// Each branch fills texts for its record type and may set actionKind, which later
				// decides which buttons appear and what confirming does.
				switch (kind) {

				case 0:
					if (needRedraw)
						texts[0] = GameEngine.getString(463);
					break;

				// Type 2: byte 9 is copied to actionKind. Unless it is 1 or 99 (99 is written at
				// 989 when the offer is turned down), string 528 is used and the prompt opens
				// while byte 20 is -1.
				case 2:
					if ((actionKind = record[9]) != 1 && actionKind != 99) {
						texts[3] = GameEngine.replaceTokens(GameEngine.getString(528),
								"PLAYER_NAME", playerName);
						texts[3] = GameEngine.replaceTokens(texts[3], "BIDDING_PRICE",
								GameEngine.formatMoney(GameEngine.readInt(
										record, 5)));
						texts[3] = GameEngine.replaceTokens(texts[3], "TEAM_B", teamBName);
						texts[3] = GameEngine.replaceTokens(texts[3],
								"PLAYER_NAME", playerName);
						if (record[20] != -1) {
							if (record[20] == 0) {
								texts[4] = "{Y"
										+ GameEngine.getString(551)
										+ "{ ";
							} else {
								texts[4] = "{Y"
										+ GameEngine.getString(533)
										+ "{ ";
							}
						}
						actionMenuOpen = record[20] == -1;
						break;
					}
					// Byte 9 of 1 or 99 takes string 527; a set byte 20 adds a marked label: 2
					// gives 533, 3 gives 547, other values 54.
					texts[3] = GameEngine.getString(527);
					texts[3] = GameEngine.replaceTokens(texts[3], "BIDDING_PRICE",
							GameEngine.formatMoney(GameEngine.readInt(
									record, 5)));
					texts[3] = GameEngine.replaceTokens(texts[3], "TEAM_B", teamBName);
					texts[3] = GameEngine.replaceTokens(texts[3],
							"PLAYER_NAME", playerName);
					if (record[20] != -1) {
						String label = GameEngine.getString(54);
						if (record[20] == 2)
							label = GameEngine.getString(533);
						else if (record[20] == 3)
							label = GameEngine.getString(547);
						texts[4] = "{Y"
								+ label
								+ "{ ";
					}
					break;

				// Type 3: byte 15 of 1 picks string 534 and keeps the prompt closed; byte 15 of 2
				// closes it too but sets actionKind 3 so the button row is used instead.
				case 3:
					actionMenuOpen = record[15] != 1 && record[20] == -1;
					texts[3] = record[15] == 1 ? GameEngine.getString(534)
							: GameEngine.getString(535);
					texts[3] = GameEngine.replaceTokens(texts[3], "BIDDING_PRICE",
							GameEngine.formatMoney(GameEngine.readInt(
									record, 5)));
					texts[3] = GameEngine.replaceTokens(texts[3], "TEAM_B", teamBName);
					texts[3] = GameEngine.replaceTokens(texts[3],
							"PLAYER_NAME", playerName);
					if (record[20] != -1) {
						if (record[20] == 0) {
							texts[4] = "{Y"
									+ GameEngine.getString(551)
									+ "{ ";
						} else {
							texts[4] = "{Y"
									+ GameEngine.getString(552)
									+ "{ ";
						}
					}
					if (record[15] == 2) {
						actionKind = 3;
						actionMenuOpen = false;
					}
					break;

				// Type 4: the offer line is built only when the offset-23 short is not -1.
				case 4:
					if (teamB < 0xffff) {
						texts[0] = GameEngine.getString(529);
						texts[0] = GameEngine.replaceTokens(texts[0], "BIDDING_PRICE",
								GameEngine.formatMoney(GameEngine.readInt(
										record, 5)));
						texts[0] = GameEngine.replaceTokens(texts[0],
								"PLAYER_NAME", playerName);
						texts[0] = GameEngine.replaceTokens(texts[0], "TEAM_B", teamAName);
					}
					// Byte 16 zero with the empty-slot side gives actionKind 4. Otherwise, while
					// byte 20 is -1, it is set to 3 once and the player's cell state keeps its low
					// four bits with 0x20 and 0x80 set, so 0x4B becomes 0xAB.
					if (record[16] == 0) {
						if (teamB == GameEngine.emptySlot)
							actionKind = 4;
					} else if (teamB == GameEngine.emptySlot) {
						actionKind = -1;
						if (record[20] == -1) {
							record[20] = 3;
							short player = GameEngine.readShort(record, 3);
							GameEngine.setCellState(player, GameEngine
									.getCellState(player)
									& 0xf | 0x20 | 0x80);
						}
					}
					// Byte 20 values 0 to 2 pick strings 530 to 532; 3 would give 533 and is
					// replaced by 547.
					if (record[20] != -1) {
						texts[3] = GameEngine.getString(530 + record[20]);
						if (record[20] == 3)
							texts[3] = GameEngine.getString(547);
					}
					break;

				// Type 5: byte 9 of -1 uses string 527 with teamA's name; any other value uses 528
				// with teamB's.
				case 5:
					if ((actionKind = record[9]) == -1) {
						texts[3] = GameEngine.getString(527);
						texts[3] = GameEngine.replaceTokens(texts[3], "TEAM_B", teamAName);
					} else {
						texts[3] = GameEngine.replaceTokens(GameEngine.getString(528),
								"PLAYER_NAME", playerName);
						texts[3] = GameEngine.replaceTokens(texts[3], "TEAM_B", teamBName);
					}
					texts[3] = GameEngine.replaceTokens(texts[3], "BIDDING_PRICE",
							GameEngine.formatMoney(GameEngine.readInt(
									record, 5)));
					texts[3] = GameEngine.replaceTokens(texts[3],
							"PLAYER_NAME", playerName);
					break;

				// Type 6 clears actionKind, so no buttons; unsigned byte 15 above zero picks 949,
				// else 951.
				case 6:
					actionKind = -1;
					texts[3] = (record[15] & 0xff) > 0 ? GameEngine.getString(949)
							: GameEngine.getString(951);
					texts[3] = GameEngine.replaceTokens(texts[3],
							"PLAYER_NAME", playerName);
					texts[3] = GameEngine.replaceTokens(texts[3], "TEAM_B", teamAName);
					break;

				// Type 15: byte 3 selects the title template and the option group; the player
				// short is at offset 1 here, not 3.
				case 15: {
					short player = GameEngine.readShort(record, 1);
					String name = GameEngine.describeUnit(player);
					paramGroup = record[3];
					texts[0] = (GameEngine
							.getString(titleKeys[paramGroup]));
					StringBuffer title = new StringBuffer(GameEngine
							.getString(titleKeys[paramGroup]));
					// Character 35 is '#'; the first '#' in the template is replaced by the
					// player's name. The template must contain one, since indexOf returns -1
					// otherwise and deleteCharAt then throws.
					int marker = GameEngine.getString(
							titleKeys[paramGroup]).indexOf(35);
					title.deleteCharAt(marker);
					title.insert(marker, name);
					// titleText is kept so naming mode can redraw the title without reloading the
					// record.
					titleText = (texts[0] = title.toString());
					selectedPlayer = player;
					// Only a stored choice of 0..2 is shown; any other value leaves texts[1] null
					// and triggers the prompt at 853.
					if (record[4] >= 0 && record[4] <= 2)
						texts[1] = GameEngine
								.getString(paramKeys[record[4]
										+ (paramGroup * 3)]);
					break;
				}

				// Types 18 and 19 differ only in template; the team text is wrapped in backquotes
				// when it is the empty slot and in {Y markers otherwise.
				case 18:
					teamA = GameEngine.readShort(record, 1);
					GameEngine.getTextAt(teamA);
					texts[0] = GameEngine
							.replaceTokens(
									GameEngine
											.getString(699),
									"TEAM_A",
									(teamA == GameEngine.emptySlot) ? ((new StringBuffer())
													.append("`")
													.append(
															GameEngine
																	.getTextAt(teamA))
													.append("`")
													.toString())
											: ("{Y"
													+ GameEngine
															.getTextAt(teamA)
													+ "{ "));
					break;

				case 19:
					teamA = GameEngine.readShort(record, 1);
					GameEngine.getTextAt(teamA);
					texts[0] = GameEngine
							.replaceTokens(
									GameEngine
											.getString(700),
									"TEAM_A",
									(teamA == GameEngine.emptySlot) ? ((new StringBuffer())
													.append("`")
													.append(
															GameEngine
																	.getTextAt(teamA))
													.append("`")
													.toString())
											: ("{Y"
													+ GameEngine
															.getTextAt(teamA)
													+ "{ "));
					break;

				// Type 21: the int at offset 1 is formatted into KEY_MONEY of string 731.
				case 21: {
					int money = GameEngine.readInt(record, 1);
					String moneyText = GameEngine.replacePair(GameEngine
							.getString(731), "KEY_MONEY",
							GameEngine.formatMoney(money), "", "");
					texts[0] = (new StringBuffer()).append("").append(
							moneyText).toString();
					break;
				}

				case 16:
					if (needRedraw)
						texts[0] = GameEngine.getString(682);
					break;

				// Type 34 always names the team at GameEngine.emptySlot.
				case 34:
					texts[0] = GameEngine.getString(1115);
					texts[0] = GameEngine.replaceTokens(texts[0],
							"TEAM_NAME", "{Y" + GameEngine.getTextAt(GameEngine.emptySlot)
									+ "{");
					break;

				// Types 23 and 24: KEY_PLAYER is filled from the short at offset 3.
				case 23:
				case 24:
					GameEngine.describeUnit(GameEngine.readShort(
							record, 3));
					texts[0] = (GameEngine
							.replacePair(
									GameEngine
											.getString(762),
									"KEY_PLAYER",
									GameEngine
											.describeUnit(GameEngine
													.readShort(
															record,
															3)),
									"", ""));
					break;

				// Type 12 reads its teams from offsets 3 and 5 and paints the whole detail area
				// itself; the clear at 752 is skipped for this type so the drawing survives.
				case 12:
					teamA = GameEngine.readShort(record, 3);
					teamB = GameEngine.readShort(record, 5);
					GameEngine.describeEntry(teamA);
					GameEngine.describeEntry(teamB);
					if (needRedraw) {
						GameEngine.graphics.setClip(2, 90, 156, 50);
						GameEngine.graphics.setColor(0xeeeeee);
						GameEngine.graphics.fillRect(2, 90, 156, 50);
						texts[0] = GameEngine.getString(542);
						GameEngine.drawFocusBox(GameEngine.graphics,
								74, 103);
						GameEngine.drawGlyphRun(GameEngine.graphics, teamA,
								74, 103);
						GameEngine.drawFocusBox(GameEngine.graphics,
								40, 119);
						GameEngine.drawGlyphRun(GameEngine.graphics, teamB,
								40, 119);
						GameEngine.drawTextBox(GameEngine.graphics,
								GameEngine.describeEntry(teamA), 66, 105, 0, 4,
								1);
						GameEngine.drawTextBox(GameEngine.graphics,
								GameEngine.describeEntry(teamB), 58, 121, 0, 1,
								1);
						GameEngine.drawTextBox(GameEngine.graphics,
								GameEngine.getString(660), 64, 113,
								0, 2, 1);
					}
					break;

				// Type 25: flagX decides whether teamA fills HOME_TEAM or AWAY_TEAM, and teamB
				// takes the other; byte 7 indexes cellIcons for KEY_MATCH_TYPE.
				case 25:
					teamA = GameEngine.readShort(record, 1);
					teamB = GameEngine.readShort(record, 3);
					GameEngine.describeEntry(teamA);
					GameEngine.describeEntry(teamB);
					if (needRedraw) {
						String formation = ScreenFlow.formatCode(
								GameEngine.current, false);
						// Byte 5 is added to 780 to pick the result text; results 3 and 4 use
						// string 235 for RESULT_A, 0 and 1 use 233, and 2 leaves the token.
						byte result = record[5];
						String matchText = (new StringBuffer())
								.append(GameEngine.getString(779)).append(" ")
								.append(GameEngine.getString(result + 780))
								.toString();
						texts[0] = GameEngine
								.replaceTokens(
										matchText,
										(GameEngine.flagX ? "HOME_TEAM"
												: "AWAY_TEAM"),
										GameEngine
												.describeEntry(teamA));
						texts[0] = GameEngine
								.replaceTokens(
										texts[0],
										(GameEngine.flagX ? "AWAY_TEAM"
												: "HOME_TEAM"),
										GameEngine
												.describeEntry(teamB));
						texts[0] = GameEngine
								.replaceTokens(
										texts[0],
										"OPPONENT_TEAM",
										GameEngine
												.describeEntry(teamB));
						texts[0] = GameEngine.replaceTokens(texts[0],
								"FORMATION_A", (new StringBuffer()).append(
										"{O").append(formation)
										.append("{ ").toString());
						texts[0] = GameEngine.replaceTokens(texts[0],
								"RESULT_TEAM", GameEngine
										.describeEntry(teamA));
						texts[0] = GameEngine
								.replaceTokens(
										texts[0],
										"KEY_MATCH_TYPE",
										GameEngine
												.getString(GameEngine.cellIcons[record[7]]));
						if (result == 4 || result == 3)
							texts[0] = GameEngine.replaceTokens(texts[0],
									"RESULT_A", GameEngine
											.getString(235));
						else if (result == 0 || result == 1)
							texts[0] = GameEngine.replaceTokens(texts[0],
									"RESULT_A", GameEngine
											.getString(233));
					}
					break;

				// Type 26: byte 5 offsets string 786, byte 6 indexes cellIcons for the league, and
				// bytes 7 and 8 form the score.
				case 26: {
					teamA = GameEngine.readShort(record, 1);
					teamB = GameEngine.readShort(record, 3);
					GameEngine.describeEntry(teamA);
					GameEngine.describeEntry(teamB);
					byte result = record[5];
					byte league = record[6];
					// Stored bytes 2 and 1 give "2 : 1", later wrapped in {O markers for
					// MATCH_RESULT.
					String score = (new StringBuffer())
							.append(record[7]).append(" : ")
							.append(record[8]).toString();
					texts[0] = GameEngine
							.replaceTokens(
									GameEngine.getString(result + 786),
									"PLAYER_TEAM",
									GameEngine
											.describeEntry(teamA));
					texts[0] = GameEngine.replaceTokens(texts[0],
							"OPPONENT_TEAM", GameEngine
									.describeEntry(teamB));
					texts[0] = GameEngine
							.replaceTokens(
									texts[0],
									"PLAYER_LEAGUE",
									GameEngine
											.getString(GameEngine.cellIcons[league]));
					texts[0] = GameEngine.replaceTokens(texts[0],
							"MATCH_RESULT", (new StringBuffer())
									.append("{O").append(score)
									.append("{ ").toString());
					break;
				}

				// Type 7: byte 16 of -1 takes string 959; byte 15 of 50 or more takes 543 plus 544
				// with KEY_YEAR from getReleaseYear; other values take 545.
				case 7: {
					short player = GameEngine.readShort(record, 3);
					String name = GameEngine
							.describeUnit(player);
					if (record[16] == -1) {
						texts[0] = GameEngine.getString(959);
						texts[0] = GameEngine.replaceTokens(texts[0],
								"PLAYER_NAME", name);
					} else if (record[15] >= 50) {
						texts[0] = GameEngine.getString(543);
						texts[0] = GameEngine.replaceTokens(texts[0],
								"PLAYER_NAME", name);
						texts[0] = (new StringBuffer())
								.append(texts[0])
								.append(" ")
								.append(GameEngine.getString(544))
								.toString();
						texts[0] = GameEngine
								.replacePair(
										texts[0],
										"KEY_YEAR",
										(new StringBuffer())
												.append("")
												.append(
														GameEngine
																.getReleaseYear(player))
												.toString(), "", "");
					} else {
						texts[0] = GameEngine.getString(545);
						texts[0] = GameEngine.replaceTokens(texts[0],
								"PLAYER_NAME", name);
					}
					break;
				}

				// Type 8 always sets actionKind 22: the first button releases the record and opens
				// screen 72, the second only releases it.
				case 8:
					actionKind = 22;
					texts[0] = GameEngine.getString(539);
					break;

				// Type 116: byte 9 feeds actionKind and byte 20 values 1, 2 and 3 pick the status
				// line.
				case 116:
					actionKind = record[9];
					if (record[20] == 1)
						texts[3] = GameEngine.getString(950);
					else if (record[20] == 2)
						texts[3] = GameEngine.getString(533);
					else if (record[20] == 3)
						texts[3] = GameEngine.getString(956);
					// The third button stays while byte 26 is at most 2, except on day 7 of month
					// 1 or 6; byte 26 of 3 hides it. Byte 26 is raised each time the third button
					// is taken (896).
					if (record[26] <= 2
							&& (GameEngine.curMonth != 1 && GameEngine.curMonth != 6
									|| GameEngine.curDay != 7))
						break;
					thirdOption = false;
					break;

				default:
					break;
				}
				// Filled only while still -1: when teamA is the empty slot it becomes teamAId and
				// teamB becomes teamBId, otherwise the two are swapped.
				if (teamAId == -1) {
					if (teamA == GameEngine.emptySlot) {
						teamAId = teamA;
					} else {
						teamAId = teamB;
					}
				}
				if (teamBId == -1) {
					if (teamA == GameEngine.emptySlot) {
						teamBId = teamB;
					} else {
						teamBId = teamA;
					}
				}
			}
		}
		// Types 50 and above take their message from MatchScreen; types 110 and 115, and 116 with
		// byte 20 of 4, also fill KEY_PLAYER.
		if (kind >= 50) {
			try {
				texts[0] = MatchScreen.buildMessageText(kind, record);
				if (kind == 110) {
					short player;
					if ((player = GameEngine.readShort(record, 5)) != -1)
						texts[0] = GameEngine.replaceTokens(texts[0],
								"KEY_PLAYER", GameEngine
										.describeUnit(player));
				} else if (kind == 115) {
					short player = GameEngine.readShort(record, 5);
					texts[0] = GameEngine.replaceTokens(texts[0], "KEY_PLAYER",
							GameEngine.describeUnit(player));
				} else if (kind == 116 && record[20] == 4) {
					short player = GameEngine.readShort(record, 3);
					texts[0] = GameEngine.replaceTokens(texts[0], "KEY_PLAYER",
							GameEngine.describeUnit(player));
				}
			} catch (RuntimeException runtimeException) {
				// A RuntimeException while building leaves an empty message instead of ending the
				// pass.
				texts[0] = "";
			}
		}
		if (needRedraw) {
			// The caption at (2, 84) is string 761 plus a suffix: suffixKeys[0] for types 25 and
			// 26 and most others, suffixKeys[1] for type 15.
			if (record[0] == 25 || record[0] == 26) {
				GameEngine.drawTextBox(GameEngine.graphics,
						(new StringBuffer())
								.append(GameEngine.getString(761)).append(
										GameEngine.getString(suffixKeys[0]))
								.toString(), 2, 84, 0, 1, 2);
			} else if (kind >= 108 && kind <= 119) {
				// Types 108 to 119 use string 911 + byte 22 - 1, so byte 22 of 2 gives 912.
				GameEngine.drawTextBox(GameEngine.graphics,
						(new StringBuffer())
								.append(GameEngine.getString(761)).append(
										GameEngine
												.getString(911
														+ record[22] - 1))
								.toString(), 2, 84, 0, 1, 2);
			} else {
				GameEngine.drawTextBox(
						GameEngine.graphics,
						(new StringBuffer())
								.append(GameEngine.getString(761)).append(
										record[0] != 15 ? GameEngine.getString(suffixKeys[0])
												: GameEngine.getString(suffixKeys[1])).toString(),
						2, 84, 0, 1, 2);
			}
			// The wrapped message and its line count are cached so later passes without needRedraw
			// can still draw it.
			noticeText = GameEngine.wrapText(texts[0], 9, 118);
			noticeLines = GameEngine.countLines(noticeText);
		}
		lastKind = kind;
		if (needRedraw || redrawPending) {
			redrawPending = false;
			needRedraw = false;
			// Type 12 is skipped because its branch has already painted into this area.
			if (kind != 12) {
				GameEngine.graphics.setClip(2, 90, 156, 50);
				GameEngine.graphics.setColor(0xeeeeee);
				GameEngine.graphics.fillRect(2, 90, 156, 50);
			}
			// Types 1 to 6 and 116 join every non-null fragment in index order into one wrapped
			// block.
			if (kind > 0 && kind <= 6 || kind == 116) {
				String combined = "";
				for (int index = 0; index <= 4; index++)
					if (texts[index] != null)
						combined = (new StringBuffer()).append(combined)
								.append("").append(texts[index]).toString();

				GameEngine.drawWrappedText(combined, 2, 126, 91, 6, 3, 0);
			} else if (kind == 15) {
				// Type 15 draws the title and then the chosen option, 12 pixels per line used, the
				// option highlighted.
				int used = 0;
				for (int index = 0; index < 2; index++)
					if (texts[index] != null)
						used += GameEngine.drawTextLine(texts[index], 2, 90 + (used * 12),
								6, 1, index != 1 ? 0 : 1);

			} else if (kind >= 50 || kind == 25 || kind == 26 || kind == 27
					|| kind == 28 || kind == 29 || kind == 12 || kind == 21
					|| kind == 23 || kind == 24 || kind == 18
					|| kind == 19 || kind == 7 || kind == 8 || kind == 34) {
				// Up to four lines are drawn from texts[0]; longer messages use the cached wrap
				// and set recordDirty and redrawPending.
				if (noticeLines <= 4) {
					GameEngine.drawTextLine(texts[0], 9, 92, 8, 1, 0);
				} else {
					recordDirty = true;
					GameEngine.drawWrappedText(noticeText, 9, 118, 92, 7, 4, 0);
					redrawPending = true;
				}
			}
		}
		if (GameEngine.handleKeyAction(1)) {
			// Code 1 moves up within the page; at the page top it steps back a page of four when
			// pageStart is 4 or more (pageStart 8, cursor 8 becomes 4 and 7), or to page 0 when
			// pageStart is exactly 3.
			if (cursorRow != 0) {
				if (cursorRow > pageStart)
					cursorRow--;
				else if (((pageStart + 1) - 4) > 0) {
					pageStart -= 4;
					cursorRow--;
					dirtyFlags |= 2;
				} else if (((pageStart + 1) - 4) == 0) {
					pageStart = 0;
					cursorRow--;
					dirtyFlags |= 2;
				}
			}
			// Reset on every press, even when the cursor could not move, so the button cursor
			// starts over for the newly selected record.
			menuCursor = 0;
			GameEngine.passTimer = 0;
			GameEngine.moneyChanged = true;
			MatchScreen.resetMatchState();
			needRedraw = true;
		} else if (GameEngine.handleKeyAction(16)) {
			// Code 16 moves down within the page, or flips forward when rows remain: pageStart 4,
			// cursor 7, 10 records becomes pageStart 8, cursor 8.
			if (cursorRow < recordTotal - 1) {
				if (cursorRow < (pageStart + 4) - 1)
					cursorRow++;
				else if ((pageStart + 4) < recordTotal) {
					pageStart += 4;
					cursorRow++;
					dirtyFlags |= 2;
				}
			}
			menuCursor = 0;
			GameEngine.passTimer = 0;
			GameEngine.moneyChanged = true;
			MatchScreen.resetMatchState();
			needRedraw = true;
		}
		// The prompt shows string 546 with two buttons and returns, so the button row below is not
		// drawn on the same pass.
		if (actionMenuOpen) {
			String prompt = GameEngine.getString(546);
			GameEngine.drawTextLine(prompt, 7, 116, 6, 1, 0);
			GameEngine.menuItems[5].drawItem(GameEngine.graphics,
					menuCursor != 0 ? 36 : 37, 6, 134, 0, 0, 0);
			GameEngine.menuItems[5].drawItem(GameEngine.graphics,
					menuCursor != 1 ? 40 : 41, 43, 134, 0, 0, 0);
			// Confirming reloads the record and clamps cursor and page at 0 before writing byte
			// 20.
			if (GameEngine.handleKeyAction(256)) {
				currentRecord = loadRecord(playerIds[cursorRow]);
				if (cursorRow < 0)
					cursorRow = 0;
				if (pageStart < 0)
					pageStart = 0;
				// Accept writes 0 to byte 20 and opens screen 1048584 when the player's owner id
				// is 0xffff or more, else 1048583 with pendingKind 3; decline writes 2.
				if (menuCursor == 0) {
					record[20] = 0;
					if (GameEngine
							.getOwnerId(selectedPlayer = GameEngine
									.readShort(currentRecord, 3)) >= 0xffff)
						ScreenFlow.setScreen(1048584);
					else {
						pendingKind = 3;
						ScreenFlow.setScreen(1048583);
					}
				} else {
					record[20] = 2;
				}
				actionKind = -1;
				actionMenuOpen = false;
				needRedraw = true;
			}
			// Codes 64 and 4 step the cursor between the two buttons, wrapping at 2.
			menuCursor = GameEngine.stepWrapped(64, 4, menuCursor, 2, true);
			return;
		}
		// A type-15 record without a valid choice in byte 4 shows string 548; confirming enters
		// naming mode with the title rebuilt as at 412 and spinValue reset to 0.
		if (kind == 15
				&& (currentRecord[4] < 0 || currentRecord[4] > 2)) {
			GameEngine.drawTextBox(GameEngine.graphics,
					GameEngine.getString(548), 6, 145, 0, 1, 1);
			if (GameEngine.handleKeyAction(256)) {
				namingMode = true;
				short player = GameEngine.readShort(record, 1);
				paramGroup = record[3];
				texts[0] = GameEngine.getString(titleKeys[paramGroup]);
				StringBuffer title = new StringBuffer(GameEngine
						.getString(titleKeys[paramGroup]));
				int marker = GameEngine.getString(titleKeys[paramGroup]).indexOf(
						35);
				title.deleteCharAt(marker);
				title.insert(marker, GameEngine.describeUnit(player));
				titleText = texts[0] = title.toString();
				spinValue = 0;
			}
			return;
		}
		// No buttons for types above 6 other than 8 and 116, or when this pass left actionKind at
		// 0 or below.
		if (kind > 6 && kind != 8 && kind != 116 || actionKind <= 0)
			return;
		// Option buttons for the selected entry
		if (kind != 116 && kind != 4 && kind != 3 && kind != 2 || record[20] == -1) {
			// Type 116 decides in place: buttons 0, 1 and 2 write 1, 2 and 3 to byte 20, the third
			// also counting up byte 26.
			if (kind == 116) {
				if (!thirdOption && menuCursor > 1)
					menuCursor = 0;

				// Buttons sit at x 6, 43 and 80 on y 134; each selected button uses the next frame
				// number.
				GameEngine.menuItems[5].drawItem(GameEngine.graphics,
						menuCursor != 0 ? 36 : 37, 6, 134, 0, 0, 0);
				GameEngine.menuItems[5].drawItem(GameEngine.graphics,
						menuCursor != 1 ? 40 : 41, 43, 134, 0, 0, 0);
				if (thirdOption)
					GameEngine.menuItems[5].drawItem(GameEngine.graphics,
							menuCursor != 2 ? 42 : 43, 80, 134, 0, 0, 0);
				if (GameEngine.handleKeyAction(256)) {
					needRedraw = true;
					if (menuCursor == 0)
						record[20] = 1;
					else if (menuCursor == 1)
						record[20] = 2;
					else {
						record[20] = 3;
						record[26]++;
					}
				} else if (GameEngine.handleKeyAction(64)) {
					// wrapIndex wraps over 3 buttons when the third is shown, else 2.
					menuCursor = GameEngine.wrapIndex(--menuCursor, thirdOption ? 3 : 2);
				} else if (GameEngine.handleKeyAction(4))
					menuCursor = GameEngine.wrapIndex(++menuCursor, thirdOption ? 3 : 2);
				// This return skips the reset at 1025, so actionKind from byte 9 survives to the
				// next pass.
				return;
			}
			// The first button uses frame 36 for action kinds 1, 20 and 22 and frame 38 for the
			// rest; selected adds one.
			int frame = 0;
			if (actionKind == 1 || actionKind == 22) {
				frame = 36;
			} else if (actionKind == 20) {
				frame = 36;
			} else {
				frame = 38;
			}
			GameEngine.menuItems[5].drawItem(GameEngine.graphics,
					menuCursor != 0 ? frame : frame + 1, 6, 134, 0, 0, 0);
			// With extra options the second button takes frames 36/37 and a third takes 40/41;
			// otherwise the second takes 40/41.
			if (hasExtraOptions) {
				GameEngine.menuItems[5].drawItem(GameEngine.graphics,
						menuCursor != 1 ? 36 : 37, 43, 134, 0, 0, 0);
				GameEngine.menuItems[5].drawItem(GameEngine.graphics,
						menuCursor != 2 ? 40 : 41, 80, 134, 0, 0, 0);
			} else {
				GameEngine.menuItems[5].drawItem(GameEngine.graphics,
						menuCursor != 1 ? 40 : 41, 43, 134, 0, 0, 0);
			}
			// Confirming reloads the record; types 1 to 6 take selectedPlayer from offset 3 before
			// the chosen action runs.
			if (GameEngine.handleKeyAction(256)) {
				needRedraw = true;
				currentRecord = loadRecord(playerIds[cursorRow]);
				if (currentRecord[0] > 0 && currentRecord[0] <= 6)
					selectedPlayer = GameEngine.readShort(currentRecord, 3);
				if (menuCursor == 0) {
					// Action 20 records the short at offset 2 as lastEvent, drops the cached
					// record, marks byte 0 as -1 and steps cursor and page back by one, clamped at
					// 0.
					if (actionKind == 20) {
						GameEngine.lastEvent = GameEngine
								.readShort(currentRecord, 2);
						MatchScreen.removeCachedRecord(playerIds[cursorRow]);
						currentRecord[0] = -1;
						if (--cursorRow < 0)
							cursorRow = 0;
						if (--pageStart < 0)
							pageStart = 0;
						// Loads every record from squadSize - 1 down to 0, leaving currentRecord
						// holding record 0's data.
						for (int index = squadSize - 1; index >= 0; index--)
							currentRecord = loadRecord(index);

						ScreenFlow.setScreen(133);
						actionKind = -1;
						actionMenuOpen = false;
					} else if (actionKind == 22) {
						// Action 22 releases the record and collects selectable pieces before
						// opening screen 72.
						GameState.releaseRecord(playerIds[cursorRow]);
						collectSelectablePieces(false);
						ScreenFlow.setScreen(72);
					} else {
						// Byte 14 is cleared except for types 3 and 4, byte 20 set to 0 except for
						// type 4; actions 2, 3 and 4 each open their own screen, any other opens
						// 1048584.
						currentRecord = loadRecord(playerIds[cursorRow]);
						if (kind != 3 && kind != 4)
							currentRecord[14] = 0;
						if (kind != 4)
							currentRecord[20] = 0;
						selectedPlayer = GameEngine.readShort(
								currentRecord, 3);
						if (actionKind == 2) {
							pendingKind = 3;
							ScreenFlow.setScreen(1048588);
						} else if (actionKind == 3) {
							selectedPlayer = GameEngine.readShort(
									currentRecord, 3);
							ScreenFlow.setScreen(1048589);
						} else if (actionKind == 4) {
							selectedPlayer = GameEngine.readShort(
									currentRecord, 3);
							// For action 4 the amount at offset 5 is left in outputBuffer as
							// decimal text (2500 becomes "2500"), and the row and page are saved
							// in savedRow and savedPage.
							StringBuffer buffer = GameEngine.outputBuffer;
							buffer.setLength(0);
							buffer.append(GameEngine.readInt(
									currentRecord, 5));
							savedRow = cursorRow;
							savedPage = pageStart;
							ScreenFlow.setScreen(1048590);
						} else {
							selectedPlayer = GameEngine.readShort(
									currentRecord, 3);
							ScreenFlow.setScreen(1048584);
						}
					}
				} else if (menuCursor == 1) {
					// With extra options the second button enters edit mode and returns before the
					// reset at 1025.
					if (hasExtraOptions) {
						cacheIndex = 0;
						editMode = true;
						return;
					}
					if (kind != 8) {
						// Byte 20 of 2 marks the record as turned down; for type 2 the amount at
						// offset 5 is added to bonusTotal and byte 9 set to 99.
						record[20] = 2;
						if (kind == 2) {
							bonusTotal += GameEngine.readInt(record, 5);
							record[9] = 99;
						}
						// Keeps the low four bits of the player's cell state and sets 0x20 and
						// 0x80, as for type 4 at 367.
						GameEngine.setCellState(selectedPlayer, GameEngine
								.getCellState(selectedPlayer)
								& 0xf | 0x20 | 0x80);
						if (cursorRow < 0)
							cursorRow = 0;
						if (pageStart < 0)
							pageStart = 0;
						actionKind = -1;
						actionMenuOpen = false;
					} else {
						// Type 8 only releases the record.
						GameState.releaseRecord(playerIds[cursorRow]);
					}
					updateListWindow();
				} else if (menuCursor == 2 && hasExtraOptions) {
					// Third button: byte 20 becomes 2, and the cell state is changed only when the
					// player is not in the squad.
					record[20] = 2;
					if (!MatchScreen.isPlayerInSquad(selectedPlayer))
						GameEngine.setCellState(selectedPlayer,
								GameEngine.getCellState(selectedPlayer) & 0xf
										| 0x20 | 0x80);
					if (cursorRow < 0)
						cursorRow = 0;
					menuCursor = 0;
					if (pageStart < 0)
						pageStart = 0;
					actionKind = -1;
					actionMenuOpen = false;
				}
			} else if (GameEngine.handleKeyAction(64)) {
				// Wraps over 3 buttons when hasExtraOptions is set, else 2.
				menuCursor = GameEngine.wrapIndex(--menuCursor,
						hasExtraOptions ? 3 : 2);
			} else if (GameEngine.handleKeyAction(4))
				menuCursor = GameEngine.wrapIndex(++menuCursor,
						hasExtraOptions ? 3
								: 2);
			// Reached on every button pass, with or without input, so actionKind must be rebuilt
			// from the record by the detail block.
			actionKind = -1;
			recordDirty = true;
			// Setting dirty makes the next pass run the detail block at 235 again, which derives
			// actionKind once more.
			GameEngine.dirty = true;
			return;
		}
	}
}
