/*
 * Draws and drives a two-pane list screen: a paged list of up to seven entries fetched with
 * getHistoryEntry on the left, and the selected entry's detail text with an action row on the
 * right. updateScreen runs once per frame. It marks dirty regions, then either runs a modal dialog
 * and returns (the three-option pick while buyLocked, the confirm dialog while confirmOpen), or
 * draws the list, builds up to five text slots from the selected record's bytes, and handles list
 * navigation and the action row. All state is static and carries across frames: firstVisible and
 * scrollOffset3 hold the selection and the page, lastKeyCode and catalogLoaded choose which action
 * row appears, and each record's byte 20 keeps the response picked for it, with -1 meaning none
 * yet.
 */
import java.util.Hashtable;

import javax.microedition.lcdui.Graphics;

public final class MenuScreen extends GameCanvas {

	private static short[][] shortTable;

	private static byte[][] byteTable;

	static int previousScreen;

	/**
	 * Highlighted option of the three-option pick dialog, kept in 0..2 by navigate with a count of
	 * 3; when key 256 closes the dialog it is copied into byte 4 of currentRecord.
	 */
	static int selectedIndex;

	// selected entry in the list
	private static int firstVisible;

	/**
	 * Value of firstVisible at the last repaint; when the two differ, the list pane and the detail
	 * pane are marked dirty.
	 */
	private static int lastSelectedRow;

	/**
	 * Together with pendingScrollStart, a snapshot of the selection and page start taken just
	 * before command 1048590 is issued.
	 */
	private static int pendingFirstVisible;

	/**
	 * Highlighted option of the action row; every selection change resets it to 0, and a change
	 * against lastDrawnSelection repaints the option strip.
	 */
	static int activeMode;

	/**
	 * Set when an entry turns read, when a long message switches to scrolled text, and after every
	 * pass through the action row.
	 */
	public static boolean needsRedraw;

	private static boolean flagAF;

	private static boolean editMode;

	/**
	 * While true, updateScreen draws only the three-option pick dialog and returns before touching
	 * the list.
	 */
	public static boolean buyLocked;

	/**
	 * While true, updateScreen draws only the confirm dialog; it is opened by option 1 of the
	 * action row when hasBidRights is set.
	 */
	public static boolean confirmOpen;

	private static boolean focusIndex;

	private static boolean touchIndex;

	/**
	 * Dialog option picked by touch in the confirm dialog; the value 0 is the one that writes to
	 * the record.
	 */
	public static int choice;

	public static boolean debugLogging;

	public static boolean enabled2;

	/**
	 * Any nonzero value marks an extra region on the left edge dirty on every frame.
	 */
	public static int phase2;

	/**
	 * Number of entries in the list; at 0 the list is not drawn, and without forceUpdate the
	 * screen leaves through command 134.
	 */
	private static int entryCount;

	/**
	 * Lowered by one each time an unread entry is opened and flagged as read.
	 */
	private static int emptyCount;

	private static short[] bannerWs;

	/**
	 * Bit 0x2 is set on a page flip; the next frame repaints both panes and clears it again.
	 */
	public static byte dirtyFlags;

	private static short[] itemOffsets;

	private static int lastTextId;

	private static String nameKey;

	private static int lastKey;

	/**
	 * Set to 3 just before commands 1048583 and 1048588 are issued.
	 */
	private static int actionMode;

	/**
	 * Player id taken from the selected record (short at offset 3, or offset 1 for type 15);
	 * player flags and the issued commands work on it.
	 */
	private static int currentItem;

	private static Hashtable recordCache;

	/**
	 * Action code read from the selected record; 0 or less hides the action row. The values 1, 20
	 * and 22 change the first option's label, and 2, 3, 4, 20 and 22 choose what option 0 does.
	 */
	private static int lastKeyCode;

	/**
	 * Cleared at the start of every frame and set again only by record types 2 and 3; while it is
	 * true the two-option row (texts 216 and 547) replaces the normal action row.
	 */
	private static boolean catalogLoaded;

	/**
	 * True when the selected record is type 4 and its short at offset 23 equals playerTeamId; it
	 * adds a third option and sends option 1 to the confirm dialog.
	 */
	public static boolean hasBidRights;

	public static int recordTotal;

	/**
	 * Byte array of the entry under the cursor, as returned by getHistoryEntry; the response state
	 * is written into its bytes 4, 14 and 20.
	 */
	private static byte[] currentRecord;

	/**
	 * Maps a list position to the index passed to getHistoryEntry; a -1 ends the list early.
	 */
	private static byte[] entryIndices;

	// first entry shown on the current page
	private static int scrollOffset3;

	private static int pendingScrollStart;

	/**
	 * Per-row text buffers indexed by the row within the page (0..6), so they are rewritten for
	 * each visible entry.
	 */
	private static String[] rowTitles;

	private static String[] rowSubtitles;

	/**
	 * Text id per detailType; the text must hold a '#', which is replaced by the player's name.
	 */
	private static int[] detailTitleIds;

	/**
	 * Three consecutive text ids per detailType, addressed as detailType * 3 + option; for
	 * example, detailType 2 with option 1 reads index 7.
	 */
	private static int[] optionTextIds;

	private static int detailType;

	private static String detailText;

	/**
	 * firstSideId and lastCardIndex are filled only while they hold -1: the own team's id goes
	 * into firstSideId and the other party's id into lastCardIndex.
	 */
	public static int firstSideId;

	public static int lastCardIndex;

	/**
	 * Index 0 is the heading suffix used for most records and index 1 the one used for type 15.
	 */
	private static int[] labelIds4;

	public static boolean drawPending;

	/**
	 * Set once a message has been handed to the scroller; it keeps the text block running on
	 * frames where drawPending is false.
	 */
	private static boolean hintEnabled;

	private static String messageText;

	private static int messageLines;

	/**
	 * Running sum of the amounts (int at offset 5) of type-2 records answered with option 1.
	 */
	static int accumulatedDamage;

	private static short[] denominations;

	private static boolean flagBu;

	/**
	 * forceUpdate only matters for an empty list: with it, an empty-list text is drawn; without
	 * it, command 134 is issued. Each call handles one frame, so input checks and drawing share
	 * the same pass.
	 */
	private static void updateScreen(boolean forceUpdate) {
		// Set at entry, so the detail heading and text blocks below are drawn on this pass.
		drawPending = true;
		if (!redrawAll) {
			int phase = drawPhase;
		}
		// Cleared on every frame; only record types 2 and 3 below set it again, so the two-option
		// row shows only while such a record is selected.
		catalogLoaded = false;
		if (phase2 != 0) {
			Painter.markDirty(0, 169, 45, 70);
		}
		Painter.markDirty(175, 60, 140, 156);
		if (activeMode != lastDrawnSelection) {
			Painter.markDirty(0, 204, 320, 82);
			lastDrawnSelection = activeMode;
		}
		// A page flip repaints both panes whole and consumes the flag; otherwise a plain selection
		// move repaints the list and detail areas once.
		if ((dirtyFlags & 0x2) != 0) {
			Painter.markDirty(2, 76, 170, 156);
			Painter.markDirty(170, 47, 156, 178);
			dirtyFlags &= 0xfffffffd;
		} else if (firstVisible != lastSelectedRow) {
			Painter.markDirty(0, 0, 160, 240);
			Painter.markDirty(173, 44, 144, 240);
			int scroll = scrollOffset3;
			lastSelectedRow = firstVisible;
		}
		drawScreenFrame(110, true);
		drawCaption(936);
		int sd = recordTotal;
		String strSd = null;
		byte id = 0;
		byte[] file = null;
		if (buyLocked) {
			int y = 46;
			// drawWrapped returns the number of lines drawn, so each option box sits below the
			// text by that many 9-pixel lines plus a 4-pixel gap that grows per option.
			int offensiveCards = drawWrapped(detailText, 180, 46, 8, 1, 1);
			y += 4;
			for (int i = 0; i < 3; i++) {
				screenGraphics.setColor(16711680);
				Painter.drawBox(screenGraphics, 20, y + offensiveCards * 9, 13, 13);
				offensiveCards += drawWrapped(new StringBuffer().append(i + 1).append(". ").append(getText(optionTextIds[i + detailType * 3])).toString(), 40, y + offensiveCards * 9, 8, 1, 0);
				y += 4;
			}
			drawCaption(511);
			selectedIndex = navigate(1, 16, selectedIndex, 3, true);
			// Either key closes the dialog, but only key 256 stores the pick, so the other key
			// leaves byte 4 unchanged.
			if ((isKeyPressed(256)) || isKeyPressed(4096)) {
				drawPending = true;
				buyLocked = false;
				if (isKeyPressed(256)) {
					currentRecord[4] = (byte) selectedIndex;
				}
			}
			return;
		}
		if (confirmOpen) {
			Painter.markDirty(0, 0, 320, 240);
			getHistoryEntry(entryIndices[firstVisible]);
			nameKey = "PLAYER_NAME";
			lastKey = currentItem;
			showMessage(690, 3, 2);
			// A touched option replaces choice only when it differs, so a keyboard choice survives
			// frames with no touch.
			if ((pointerHit = touchDialog(193, 120, 14, 120, dialogState, 40)) >= 0 && pointerHit != choice) {
				choice = pointerHit;
			}
			if (isKeyPressed(256) || (pointerHit >= 0 && pointerReleased)) {
				// Confirming option 0 marks byte 20 of the selected record with 1 and issues the
				// default dispatch; any confirm closes the dialog and forces a full repaint.
				if (choice == 0) {
					currentRecord = getHistoryEntry(entryIndices[firstVisible]);
					currentRecord[20] = 1;
					if (firstVisible < 0) {
						firstVisible = 0;
					}
					if (scrollOffset3 < 0) {
						scrollOffset3 = 0;
					}
					dispatchDefault(5, 0, -1, -1, -1);
					lastKeyCode = -1;
					catalogLoaded = false;
				}
				confirmOpen = false;
				Painter.markAllDirty();
			}
			return;
		}
		if ((drawPending) && (((redrawAll) || (drawPhase == 1)))) {
			strSd = new StringBuffer().append(getText(512)).append(" ").append(entryCount).toString();
			// With no entries, nothing of the list is drawn and the detail section below is
			// skipped too, because it also requires entryCount > 0.
			if (entryCount == 0) {
				if (!forceUpdate) {
					onCommand(134);
					return;
				}
				drawWrapped(getText(513), 160, 32, 8, 2, 0);
				return;
			}
			// Arrows appear only when the list is longer than one page: bit 2 when the selection
			// is not on the first entry, bit 1 when it is not on the last. For example,
			// firstVisible 0 of 10 entries gives flags 1.
			if (entryCount > 7) {
				int arrowFlags = 0;
				if (firstVisible > 0) {
					arrowFlags = 2;
				}
				if (firstVisible < entryCount - 1) {
					arrowFlags |= 1;
				}
				Painter.markDirty(75, 28, 33, 23);
				drawSideArrows(75, 116, 88, 0, arrowFlags);
			}
			Painter.markDirty(0, 0, 170, 240);

			fillBar(6, 48, 160, 16, -3618616);
			drawText(screenGraphics, new StringBuffer().append(getText(514)).append(" ").append(firstVisible + 1).append("/").append(entryCount).toString(), 18, 48 + 5, Graphics.HCENTER, 0);
			int unusedOption = 0;
			int i = scrollOffset3;
			int row = 0;
			// Draws rows from scrollOffset3 up to min(scrollOffset3 + 7, entryCount); for example,
			// an offset of 7 with 10 entries draws entries 7..9 as rows 0..2.
			while (i < (scrollOffset3 + 7 >= entryCount ? entryCount : scrollOffset3 + 7)) {
				int unusedColumn = 0;
				if (entryIndices[i] == -1) {
					break;
				}
				file = getHistoryEntry(entryIndices[i]);
				byte month = file[18];
				// Byte 19 holds the week in its low nibble and the read state in its high nibble;
				// any high bit counts as read, but opening an entry sets only 0x10.
				byte week = (byte) ((file[19]) & 0xF);
				int wRead = (file[19] & 0xF0) != 0 ? 1 : 0;
				// opening an unread entry marks it as read
				if (wRead == 0 && firstVisible == i) {
					// Happens only once per entry, because wRead becomes true and the bit stays in
					// the record for later frames.
					file[19] = (byte) ((file[19]) | 0x10);
					emptyCount -= 1;
					needsRedraw = true;
					wRead = 1;
				}
				// An entry from the current month and week shows text 515 instead of its month and
				// week.
				if ((month == currentMonth) && (week == currentWeek)) {
					rowSubtitles[row] = getText(515);
				} else {
					rowSubtitles[row] = new StringBuffer().append(getText(monthTextIds[month])).append(" ").append(getStatusText(weekValues[week])).toString();
				}
				// The record type in byte 0 picks the row title; types 27 to 29 leave whatever the
				// row buffer already holds.
				switch ((id = file[0])) {
					case 8:
						rowTitles[row] = getText(54);
						break;
					case 12:
						rowTitles[row] = getText(223);
						break;
					case 15:
						rowTitles[row] = getText(522);
						break;
					case 16:
						rowTitles[row] = getText(517);
						break;
					case 18:
						rowTitles[row] = getText(702);
						break;
					case 19:
						rowTitles[row] = getText(703);
						break;
					case 21:
						rowTitles[row] = getText(722);
						break;
					case 25:
						rowTitles[row] = getText(778);
						break;
					case 26:
						rowTitles[row] = getText(785);
						break;
					case 27:
					case 28:
					case 29:
						break;
					case 34:
						rowTitles[row] = getText(38);
						break;
					case 50:
					case 51:
					case 52:
					case 110:
						rowTitles[row] = getText(105);
						break;
					case 54:
					case 108:
						rowTitles[row] = getText(516);
						break;
					case 55:
						rowTitles[row] = getText(517);
						break;
					case 65:
					case 113:
					case 115:
					case 116:
					case 117:
						rowTitles[row] = getText(42);
						break;
					case 109:
						rowTitles[row] = getText(223);
						break;
					default:
						rowTitles[row] = getText(83);
						break;
				}
				if (i == firstVisible) {
					fillBar(6, 80 + row * 18 - 9 - 5, 160, 16, -486371);
				} else {
					fillBar(6, 80 + row * 18 - 9 - 5, 160, 16, -3618616);
				}
				Painter painter;
				Graphics graphics;
				int iconId;
				int iconX;
				int iconY;
				int iconDy;
				// A read type-4 entry with no response yet gets frame 3 at the row baseline; all
				// others get frame 19 when read or 20 when unread, drawn one pixel higher when
				// read.
				if ((wRead != 0) && (file[20] == -1) && (id == 4)) {
					painter = painters[2];
					graphics = screenGraphics;
					iconId = 3;
					iconX = 7;
					iconY = 80 + row * 18;
					iconDy = 11;
				} else {
					painter = painters[2];
					graphics = screenGraphics;
					iconId = wRead != 0 ? 19 : 20;
					iconX = 7;
					iconY = 80 + row * 18 - 9 - 2;
					iconDy = wRead != 0 ? 1 : 0;
				}
				painter.drawFrame(graphics, iconId, iconX, iconY - iconDy, 0);

				if (i == firstVisible) {
					Painter.markDirty(26, 80 + row * 18 - 9, 70, 16);
					screenGraphics.setColor(16290845);
					drawClippedText(screenGraphics, rowTitles[row], 26, 80 + row * 18 - 9 - 2 - 3, 62, 15, 1, 2);
				} else {
					String label;
					// Rows that are not selected show titles of 9 or more characters cut to their
					// first 7; for example, "ABCDEFGHI" becomes "ABCDEFG". The selected row is
					// clipped to 62 pixels instead.
					if (rowTitles[row].length() < 9) {
						label = rowTitles[row];
					} else {
						label = rowTitles[row].substring(0, 7);
					}
					drawText(screenGraphics, label, 26, 80 + row * 18 - 9, 1, i == firstVisible ? 0x1 : 0x0);
				}
				drawText(screenGraphics, rowSubtitles[row], 157, 80 + row * 18 - 9, 4, i == firstVisible ? 0x1 : 0x0);
				i++;
				row++;
			}
		}
		// Slots 0 to 4 hold detail lines; which slots each record type fills decides how they are
		// laid out further down.
		String[] text = new String[5];
		int hasExtraOption = 1;
		if ((redrawAll) || (drawPhase == 1)) {
			screenGraphics.setColor(40, 86, 255);
			if (entryCount > 0) {
				new StringBuffer().append(strSd).append("-").append(firstVisible + 1);
				currentRecord = file = getHistoryEntry(entryIndices[firstVisible]);
				// Reading the short with & 0xFFFF lets it be compared as an unsigned id against
				// playerTeamId.
				hasBidRights = file[0] == 4 && (readShort(file, 23) & 0xFFFF) == playerTeamId;
				int playerA = -1;
				int playerB = -1;
				int key = 0;
				String tname = "";
				String tname2 = "";
				String pname2 = "";

				// Types 1 to 6 share one layout: shorts at offsets 1 and 23 are the two teams and
				// the short at offset 3 is the player.
				if (((id = file[0]) > 0) && (id <= 6)) {
					playerA = readShort(file, 1) & 0xFFFF;
					playerB = readShort(file, 23) & 0xFFFF;
					short playerId = readShort(file, 3);
					tname = teamName(playerA);
					tname2 = teamName(playerB);
					pname2 = playerName(playerId);
					if (drawPending) {
						// A stored -1 reads as 65535 after masking, so text 526 is used only when
						// the short at offset 23 holds -1.
						if (playerB >= 65535) {
							text[0] = getText(526);
							text[0] = replace(text[0], "PLAYER_NAME", pname2);
							text[0] = replace(text[0], "TEAM_B", tname);
						}
						if ((id == 3) || (id == 6)) {
							// Types 3 and 6 add text 470 followed by the int at offset 11 times
							// 12; for example, 1500 is shown as the money value of 18000.
							text[2] = new StringBuffer().append(getText(470)).append(" ").append(formatMoney(readInt(file, 11) * 12)).toString();
						}
					}
				}

				switch (id) {
					case 0:
						if (drawPending) {
							text[0] = getText(463);
						}
						break;
					case 2:
						// Byte 9 picks the text: 1 or 99 use text 527 plus a status from byte 20
						// (2 gives 533, 3 gives 547, otherwise 54). Other values use text 528, and
						// when byte 20 is still -1 they turn on the two-option row.
						lastKeyCode = file[9];
						if ((lastKeyCode == 1) || (lastKeyCode == 99)) {
							text[3] = getText(527);
							text[3] = replace(text[3], "BIDDING_PRICE", formatMoney(readInt(file, 5)));
							text[3] = replace(text[3], "TEAM_B", tname2);
							text[3] = replace(text[3], "PLAYER_NAME", pname2);
							if (file[20] != -1) {
								String msg4 = getText(54);
								if (file[20] == 2) {
									msg4 = getText(533);
								} else if (file[20] == 3) {
									msg4 = getText(547);
								}
								text[4] = new StringBuffer().append("{Y").append(msg4).append("{ ").toString();
							}
						} else {
							text[3] = replace(getText(528), "PLAYER_NAME", pname2);
							text[3] = replace(text[3], "BIDDING_PRICE", formatMoney(readInt(file, 5)));
							text[3] = replace(text[3], "TEAM_B", tname2);
							text[3] = replace(text[3], "PLAYER_NAME", pname2);
							if (file[20] != -1) {
								if (file[20] == 0) {
									text[4] = new StringBuffer().append("{Y").append(getText(551)).append("{ ").toString();
								} else {
									text[4] = new StringBuffer().append("{Y").append(getText(533)).append("{ ").toString();
								}
							} else {
								text[4] = getText(546);
							}
							catalogLoaded = file[20] == -1;
						}
						break;
					case 3:
						// Type 3 shows the two-option row only while byte 15 is not 1 and no
						// response is stored; a byte 15 of 2 cancels the row again and sets action
						// code 3 instead.
						catalogLoaded = file[15] != 1 && file[20] == -1;
						text[3] = file[15] == 1 ? getText(534) : getText(535);
						text[3] = replace(text[3], "BIDDING_PRICE", formatMoney(readInt(file, 5)));
						text[3] = replace(text[3], "TEAM_B", tname2);
						text[3] = replace(text[3], "PLAYER_NAME", pname2);
						if (file[20] != -1) {
							if (file[20] == 0) {
								text[4] = new StringBuffer().append("{Y").append(getText(551)).append("{ ").toString();
							} else {
								text[4] = new StringBuffer().append("{Y").append(getText(552)).append("{ ").toString();
							}
						}
						if (file[15] == 2) {
							lastKeyCode = 3;
							catalogLoaded = false;
						}
						if (catalogLoaded) {
							text[4] = getText(546);
						}
						break;
					case 4:
						if (playerB < 65535) {
							text[0] = getText(529);
							text[0] = replace(text[0], "BIDDING_PRICE", formatMoney(readInt(file, 5)));
							text[0] = replace(text[0], "PLAYER_NAME", pname2);
							text[0] = replace(text[0], "TEAM_B", tname);
						}
						// For the own team, byte 16 of 0 enables action code 4. Otherwise the
						// first view stores response 3 and rewrites the player flags to keep the
						// low nibble plus bits 0x20 and 0x80; for example, 0x35 becomes 0xA5.
						if (file[16] == 0) {
							if (playerB == playerTeamId) {
								lastKeyCode = 4;
							}
						} else if (playerB == playerTeamId) {
							lastKeyCode = -1;
							if (file[20] == -1) {
								file[20] = 3;
								short playerId = readShort(file, 3);
								setPlayerFlags(playerId, getPlayerFlags(playerId) & 0xF | 0x20 | 0x80);
							}
						}
						if (file[20] != -1) {
							// The status text is 530 plus the stored response, except response 3,
							// which uses text 547.
							text[3] = getText(530 + file[20]);
							if (file[20] == 3) {
								text[3] = getText(547);
							}
						}
						break;
					case 5:
						// A byte 9 of -1 selects text 527 filled with the first team; any other
						// value selects text 528 with the second team. The value also becomes the
						// action code.
						if ((lastKeyCode = file[9]) == -1) {
							text[3] = getText(527);
							text[3] = replace(text[3], "TEAM_B", tname);
						} else {
							text[3] = replace(getText(528), "PLAYER_NAME", pname2);
							text[3] = replace(text[3], "TEAM_B", tname2);
						}
						text[3] = replace(text[3], "BIDDING_PRICE", formatMoney(readInt(file, 5)));
						text[3] = replace(text[3], "PLAYER_NAME", pname2);
						break;
					case 6:
						lastKeyCode = -1;
						text[3] = (file[15] & 0xFF) > 0 ? getText(949) : getText(951);
						text[3] = replace(text[3], "PLAYER_NAME", pname2);
						text[3] = replace(text[3], "TEAM_B", tname);
						break;
					case 7: {
						short playerId = readShort(file, 3);
						String pname = playerName(playerId);
						boolean visible = drawPending;
						// Type 7 has three texts: byte 16 of -1 gives text 959, byte 15 of 50 or
						// more gives texts 543 and 544 with the contract year, and anything else
						// gives text 545.
						if (file[16] == -1) {
							text[0] = getText(959);
							text[0] = replace(text[0], "PLAYER_NAME", pname);
							break;
						}
						if (file[15] >= 50) {
							text[0] = getText(543);
							text[0] = replace(text[0], "PLAYER_NAME", pname);
							text[0] = new StringBuffer().append(text[0]).append(" ").append(getText(544)).toString();
							text[0] = replaceKey(text[0], "KEY_YEAR", new StringBuffer().append("").append(contractYear(playerId)).toString(), "", "");
							break;
						}
						text[0] = getText(545);
						text[0] = replace(text[0], "PLAYER_NAME", pname);
						break;
					}
					case 8:
						// Action code 22 gives the action row the label 54, and its option 0 leads
						// to undoHistory and command 72.
						lastKeyCode = 22;
						text[0] = getText(539);
						break;
					case 12:
						playerA = readShort(file, 3);
						playerB = readShort(file, 5);
						teamName(playerA);
						teamName(playerB);
						if (drawPending) {
							text[0] = getText(542);
							// Type 12 draws both team names and text 660 straight onto the detail
							// pane instead of putting them in the text slots.
							drawText(screenGraphics, teamName(playerA), 258, 89, 0x4, 1);
							drawText(screenGraphics, teamName(playerB), 219, 105 + 8, 0x1, 1);
							drawText(screenGraphics, getText(660), 241, 89 + 12, 0x2, 1);
						}
						break;
					case 15: {
						short playerId = readShort(file, 1);
						String pname = playerName(playerId);
						boolean visible = drawPending;
						detailType = file[3];
						text[0] = getText(detailTitleIds[detailType]);
						StringBuffer recordBuf = new StringBuffer(getText(detailTitleIds[detailType]));
						// the player's name goes where the '#' stands
						int startIdx = getText(detailTitleIds[detailType]).indexOf('#');
						// Requires the text to contain '#', because the index found is passed
						// directly to deleteCharAt and insert.
						recordBuf.deleteCharAt(startIdx);
						recordBuf.insert(startIdx, pname);
						detailText = text[0] = recordBuf.toString();
						currentItem = playerId;
						// A byte 4 in 0..2 means an option was already picked; its text is shown
						// as the second detail line, and otherwise the prompt further down
						// appears.
						if ((file[4] >= 0) && (file[4] <= 2)) {
							text[1] = getText(optionTextIds[detailType * 3 + file[4]]);
						}
						break;
					}
					case 16:
						if (drawPending) {
							text[0] = getText(682);
						}
						break;
					case 18: {
						clubName(playerA = readShort(file, 1));
						boolean visible = drawPending;
						// The own club's name is wrapped in backticks and any other club's name in
						// the "{Y" ... "{ " markup, so the two are drawn differently.
						text[0] = replace(getText(699), "TEAM_A", playerA == playerTeamId ? new StringBuffer().append('`').append(clubName(playerA)).append('`').toString() : new StringBuffer().append("{Y").append(clubName(playerA)).append("{ ").toString());
						break;
					}
					case 19: {
						clubName(playerA = readShort(file, 1));
						boolean visible = drawPending;
						text[0] = replace(getText(700), "TEAM_A", playerA == playerTeamId ? new StringBuffer().append('`').append(clubName(playerA)).append('`').toString() : new StringBuffer().append("{Y").append(clubName(playerA)).append("{ ").toString());
						break;
					}
					case 21: {
						boolean hiddenWords = drawPending;
						int monthValue = readInt(file, 1);
						String msg2 = replaceKey(getText(731), "KEY_MONEY", formatMoney(monthValue), "", "");
						text[0] = new StringBuffer().append("").append(msg2).toString();
						break;
					}
					case 23:
					case 24: {
						playerName(readShort(file, 3));
						boolean candidates = drawPending;
						text[0] = replaceKey(getText(762), "KEY_PLAYER", playerName(readShort(file, 3)), "", "");
						break;
					}
					case 25: {
						playerA = readShort(file, 1);
						playerB = readShort(file, 3);
						teamName(playerA);
						teamName(playerB);
						if (drawPending) {
							String formation = formationText(currentFormation, false);
							byte eo = file[5];
							// Byte 5 picks caption 780 + byte 5. HOME_TEAM and AWAY_TEAM swap with
							// isHomeTeam, RESULT_A is filled only for byte 5 values 0, 1, 3 and 4,
							// and any other value leaves that placeholder in place.
							String caption = new StringBuffer().append(getText(779)).append(" ").append(getText(eo + 780)).toString();
							String homeKey = isHomeTeam ? "HOME_TEAM" : "AWAY_TEAM";
							short ownTeam = playerTeamId;
							text[0] = replace(caption, homeKey, teamName(playerA));
							String firstPass = text[0];
							String awayKey = isHomeTeam ? "AWAY_TEAM" : "HOME_TEAM";
							short ownTeam2 = playerTeamId;
							text[0] = replace(firstPass, awayKey, teamName(playerB));
							String secondPass = text[0];
							short ownTeam3 = playerTeamId;
							text[0] = replace(secondPass, "OPPONENT_TEAM", teamName(playerB));
							text[0] = replace(text[0], "FORMATION_A", new StringBuffer().append("{O").append(formation).append("{ ").toString());
							text[0] = replace(text[0], "RESULT_TEAM", teamName(playerA));
							text[0] = replace(text[0], "KEY_MATCH_TYPE", getText(matchTypeTextIds[file[7]]));
							if ((eo == 4) || (eo == 3)) {
								text[0] = replace(text[0], "RESULT_A", getText(235));
							} else if ((eo == 0) || (eo == 1)) {
								text[0] = replace(text[0], "RESULT_A", getText(233));
							}
						}
						break;
					}
					case 26: {
						playerA = readShort(file, 1);
						playerB = readShort(file, 3);
						teamName(playerA);
						teamName(playerB);
						boolean msg5 = drawPending;
						byte offensiveCards = file[5];
						byte eo = file[6];
						// The score is built from bytes 7 and 8; for example, 2 and 1 give "2 :
						// 1", wrapped in "{O" markup.
						String str5 = new StringBuffer().append(file[7]).append(" : ").append(file[8]).toString();
						text[0] = replace(getText(offensiveCards + 786), "PLAYER_TEAM", teamName(playerA));
						text[0] = replace(text[0], "OPPONENT_TEAM", teamName(playerB));
						text[0] = replace(text[0], "PLAYER_LEAGUE", getText(matchTypeTextIds[eo]));
						text[0] = replace(text[0], "MATCH_RESULT", new StringBuffer().append("{O").append(str5).append("{ ").toString());
						break;
					}
					case 34:
						text[0] = getText(1115);
						text[0] = replace(text[0], "TEAM_NAME", new StringBuffer().append("{Y").append(clubName(playerTeamId)).append("{").toString());
						break;
					case 116:
						lastKeyCode = file[9];
						if (file[20] == 1) {
							text[3] = getText(950);
						} else if (file[20] == 2) {
							text[3] = getText(533);
						} else if (file[20] == 3) {
							text[3] = getText(956);
						}
						// After more than two uses (byte 26 > 2) the third option disappears; it
						// is also hidden in week 7 of months 1 and 6.
						if (file[26] > 2) {
							hasExtraOption = 0;
						} else if ((currentMonth == 1) || (currentMonth == 6)) {
							if (currentWeek == 7) {
								hasExtraOption = 0;
							}
						}
						break;
					default:
						break;
				}
				// Both fields are filled only while they hold -1, so the first entry shown after
				// they are reset decides their values.
				if (firstSideId == -1) {
					if (playerA == playerTeamId) {
						firstSideId = playerA;
					} else {
						firstSideId = playerB;
					}
				}
				if (lastCardIndex == -1) {
					if (playerA == playerTeamId) {
						lastCardIndex = playerB;
					} else {
						lastCardIndex = playerA;
					}
				}
			}
		}
		// Types 50 and above get their text from formatMessage plus a player name for types 110,
		// 115 and 116; a RuntimeException anywhere in this leaves an empty text instead.
		if (id >= 50) {
			try {
				text[0] = formatMessage(id, file);
				if (id == 110) {
					short opponentCaption;
					if ((opponentCaption = readShort(file, 5)) != -1) {
						text[0] = replace(text[0], "KEY_PLAYER", playerName(opponentCaption));
					}
				} else if (id == 115) {
					short playerId = readShort(file, 5);
					text[0] = replace(text[0], "KEY_PLAYER", playerName(playerId));
				} else if ((id == 116) && (file[20] == 4)) {
					short playerId = readShort(file, 3);
					text[0] = replace(text[0], "KEY_PLAYER", playerName(playerId));
				}
			} catch (RuntimeException e) {
				text[0] = "";
			}
		}
		if (drawPending) {
			if ((file[0] != 25) && (file[0] != 26)) {
				// Types 108 to 119 add heading text 911 + byte 22 - 1, so a byte 22 of 1 gives
				// text 911.
				if ((id >= 108) && (id <= 119)) {
					drawText(screenGraphics, new StringBuffer().append(getText(761)).append(getText(911 + file[22] - 1)).toString(), 180, 48, 1, 0);
				} else {
					drawText(screenGraphics, new StringBuffer().append(getText(761)).append(file[0] == 15 ? getText(labelIds4[1]) : getText(labelIds4[0])).toString(), 180, 48, 1, 2);
				}
			} else {
				drawText(screenGraphics, new StringBuffer().append(getText(761)).append(getText(labelIds4[0])).toString(), 180, 48, 1, 2);
			}
		}
		if ((drawPending) || (hintEnabled)) {
			// Types 1 to 6 and 116 stack every filled slot, leaving one blank line before each;
			// slot 3 of type 4 is drawn with style 1.
			if ((id > 0 && id <= 6) || (id == 116)) {
				int lines = 0;
				for (int i = 0; i <= 4; i++) {
					if (text[i] != null) {
						lines++;
						lines += drawWrapped(text[i], 180, 67 + lines * 12, 10, 1, (i == 3) && (id == 4) ? 1 : 0);
					}
				}
			} else if (id == 15) {
				int lines = 0;
				for (int i = 0; i < 2; i++) {
					if (text[i] != null) {
						lines += drawWrapped(text[i], 180, 64 + lines * 12, 8, 1, i == 1 ? 1 : 0);
					}
				}
			} else if ((id >= 50) || (id == 25) || (id == 26) || (id == 27) || (id == 28) || (id == 29) || (id == 12)
					|| (id == 21) || (id == 23) || (id == 24) || (id == 18) || (id == 19) || (id == 7) || (id == 8)
					|| (id == 34)) {
				// Short messages are drawn directly each frame. Longer ones are wrapped once,
				// their lines counted, handed to the scroller, and kept running through
				// hintEnabled.
				if (messageLines <= 12) {
					wrapText(text[0], 180, 300);
					drawScrollText(text[0], 180, 300, 65, 11, 9, 1);
				} else {
					needsRedraw = true;
					messageLines = countLines(messageText = wrapText(text[0], 180, 310));
					startScrollText(messageText);
					hintEnabled = true;
				}
			}
		}
		if ((pointerHit = touchList(2, 64, 170, 18, 18, 7)) >= 0) {
			// A touched row selects page start + row, unless it is already selected or the slot
			// behind it is empty; the action highlight and the text scroll reset.
			if ((firstVisible != scrollOffset3 + pointerHit) && (entryIndices[scrollOffset3 + pointerHit] != -1)) {
				firstVisible = scrollOffset3 + pointerHit;
				activeMode = 0;
				textScroll = 0;
				scrollReset = true;
				onSelectionChanged();
			}
		}
		if (isKeyPressed(1)) {
			if (firstVisible != 0) {
				if (firstVisible > scrollOffset3) {
					firstVisible -= 1;
				} else if (scrollOffset3 + 1 - 7 > 0) {
					scrollOffset3 -= 7;
					firstVisible -= 1;
					dirtyFlags = ((byte) (dirtyFlags | 0x2));
				} else if (scrollOffset3 + 1 - 7 == 0) {
					scrollOffset3 = 0;
					firstVisible -= 1;
					dirtyFlags = ((byte) (dirtyFlags | 0x2));
				}
			}
			activeMode = 0;
			textScroll = 0;
			scrollReset = true;
			onSelectionChanged();
			drawPending = true;
		} else if (isKeyPressed(16)) {
			if (firstVisible < entryCount - 1) {
				if (firstVisible < scrollOffset3 + 7 - 1) {
					firstVisible += 1;
				} else if (scrollOffset3 + 7 < entryCount) {
					scrollOffset3 += 7;
					firstVisible += 1;
					dirtyFlags = ((byte) (dirtyFlags | 0x2));
				}
			}
			activeMode = 0;
			textScroll = 0;
			scrollReset = true;
			onSelectionChanged();
			drawPending = true;
		}
		// The two-option row: option 0 stores response 0 and issues command 1048584 when the
		// player's team reads 65535, otherwise command 1048583 with actionMode 3. Option 1 stores
		// response 2. The method always returns here.
		if (catalogLoaded) {
			int[] options4 = {216, 547};
			activeMode = navigate(64, 4, activeMode, options4.length, true);
			int picked = drawOptions(screenGraphics, options4, activeMode, id);
			pointerHit = picked;
			activeMode = picked;
			if (((picked >= 0) && (selectPressed())) || ((pointerHit >= 0) && (pointerReleased))) {
				playSound(9);
				currentRecord = getHistoryEntry(entryIndices[firstVisible]);
				if (firstVisible < 0) {
					firstVisible = 0;
				}
				if (scrollOffset3 < 0) {
					scrollOffset3 = 0;
				}
				if (activeMode == 0) {
					file[20] = 0;
					if (teamOf(currentItem = readShort(currentRecord, 3)) >= 65535) {
						onCommand(1048584);
					} else {
						actionMode = 3;
						onCommand(1048583);
					}
				} else {
					file[20] = 2;
				}
				lastKeyCode = -1;
				catalogLoaded = false;
				drawPending = true;
			}
			activeMode = navigate(64, 4, activeMode, 2, true);
			return;
		}
		// A type-15 record with no option picked shows prompt 548; key 256 rebuilds the '#' text
		// and opens the pick dialog with the first option highlighted.
		if ((id == 15) && ((currentRecord[4] < 0) || (currentRecord[4] > 2))) {
			drawText(screenGraphics, getText(548), 40, 217, 1, 1);
			if (isKeyPressed(256)) {
				buyLocked = true;
				short playerId = readShort(file, 1);
				detailType = file[3];
				text[0] = getText(detailTitleIds[detailType]);
				StringBuffer recordBuf = new StringBuffer(getText(detailTitleIds[detailType]));
				int startIdx = getText(detailTitleIds[detailType]).indexOf('#');
				recordBuf.deleteCharAt(startIdx);
				recordBuf.insert(startIdx, playerName(playerId));
				detailText = text[0] = recordBuf.toString();
				selectedIndex = 0;
			}
			return;
		}
		// Only types 1 to 6, 8 and 116 get an action row, and only while the action code is
		// positive.
		if (((id > 6) && (id != 8) && (id != 116)) || (lastKeyCode <= 0)) {
			return;
		}

		// Types 2, 3, 4 and 116 show the row only while no response is stored in byte 20; the
		// other types always show it.
		if (((id != 116) && (id != 4) && (id != 3) && (id != 2)) || (file[20] == -1)) {
			int unusedIndex = 0;
			if (id == 116) {
				// Type 116 offers texts 957 and 547, plus 958 unless it is hidden; picking them
				// stores responses 1, 2 and 3, and the third also counts a use in byte 26.
				int[] options = new int[hasExtraOption != 0 ? 3 : 2];
				options[0] = 957;
				options[1] = 547;
				if (hasExtraOption != 0) {
					options[2] = 958;
				}
				activeMode = navigate(64, 4, activeMode, options.length, true);

				if (((pointerHit = drawOptions(screenGraphics, options, activeMode, id)) >= 0) && (activeMode != pointerHit)) {
					activeMode = pointerHit;
				}
				if (((activeMode >= 0) && (selectPressed())) || ((pointerHit >= 0) && (pointerReleased))) {
					drawPending = true;
					if (activeMode == 0) {
						file[20] = 1;
						return;
					} else if (activeMode == 1) {
						file[20] = 2;
						return;
					} else {
						file[20] = 3;
						file[26]++;
						return;
					}
				} else if (isKeyPressed(64)) {
					activeMode = wrapSelection(--activeMode, hasExtraOption != 0 ? 3 : 2);
					return;
				} else if (isKeyPressed(4)) {
					activeMode = wrapSelection(++activeMode, hasExtraOption != 0 ? 3 : 2);
					return;
				} else {
					return;
				}
			} else {
				Painter.markDirty(175, 188, 145, 28);

				// Option 0's label depends on the action code: 54 for codes 1 and 22, 550 for code
				// 20, 551 for the rest. With hasBidRights it is 54 for code 1 and 551 otherwise,
				// followed by 216 and 552.
				int[] options5 = new int[hasBidRights ? 3 : 2];
				if (hasBidRights) {
					options5[0] = lastKeyCode == 1 ? 54 : 551;
					options5[1] = 216;
					options5[2] = 552;
				} else {
					if (lastKeyCode == 1 || lastKeyCode == 22) {
						options5[0] = 54;
					} else if (lastKeyCode == 20) {
						options5[0] = 550;
					} else {
						options5[0] = 551;
					}
					options5[1] = 547;
				}
				// Reset to -1 before drawOptions, so the highlight comes only from what
				// drawOptions returns on this frame.
				activeMode = -1;
				int picked = drawOptions(screenGraphics, options5, activeMode, id);
				pointerHit = picked;
				activeMode = picked;
				if (((picked >= 0) && (isKeyPressed(256)))
						|| (softKeyPressed()) || (pointerHit >= 0) && (pointerReleased)) {
					playSound(9);
					drawPending = true;
					// For types 1 to 6, currentItem is taken from the freshly fetched record
					// before any option is acted on.
					if ((currentRecord = getHistoryEntry(entryIndices[firstVisible]))[0] > 0 && (currentRecord[0] <= 6)) {
						currentItem = readShort(currentRecord, 3);
					}
					int selectedRow = firstVisible;
					if (activeMode == 0) {
						// Code 20 removes the entry. It records the short at offset 2 as
						// removedRecordId, marks byte 0 with -1, steps both the selection and the
						// page start back one (clamped at 0), then issues command 133.
						if (lastKeyCode == 20) {
							removedRecordId = readShort(currentRecord, 2);
							removeHistoryAt(entryIndices[firstVisible]);
							currentRecord[0] = -1;
							if (--firstVisible < 0) {
								firstVisible = 0;
							}
							if (--scrollOffset3 < 0) {
								scrollOffset3 = 0;
							}
							for (int i = recordTotal - 1; i >= 0; i--) {
								currentRecord = getHistoryEntry(i);
							}
							onCommand(133);
							lastKeyCode = -1;
							catalogLoaded = false;
						} else if (lastKeyCode == 22) {
							undoHistory(entryIndices[firstVisible]);
							collectIdleUnits(false);
							onCommand(72);
						} else {
							// Byte 14 is cleared except for types 3 and 4, and byte 20 except for
							// type 4. Then the action code picks the command; for code 4 the input
							// buffer is first set to the amount at offset 5.
							currentRecord = getHistoryEntry(entryIndices[firstVisible]);
							if ((id != 3) && (id != 4)) {
								currentRecord[14] = 0;
							}
							if (id != 4) {
								currentRecord[20] = 0;
							}
							currentItem = readShort(currentRecord, 3);
							if (lastKeyCode == 2) {
								actionMode = 3;
								onCommand(1048588);
							} else if (lastKeyCode == 3) {
								currentItem = readShort(currentRecord, 3);
								onCommand(1048589);
							} else if (lastKeyCode == 4) {
								currentItem = readShort(currentRecord, 3);
								byte[] record = currentRecord;
								inputBuffer.setLength(0);
								inputBuffer.append(readInt(currentRecord, 5));
								pendingFirstVisible = firstVisible;
								pendingScrollStart = scrollOffset3;
								onCommand(1048590);
							} else {
								currentItem = readShort(currentRecord, 3);
								onCommand(1048584);
							}
						}
					} else if (activeMode == 1) {
						// With hasBidRights, option 1 only opens the confirm dialog, and the
						// record is changed there.
						if (hasBidRights) {
							lastTextId = 0;
							confirmOpen = true;
							return;
						}
						if (id != 8) {
							file[20] = 2;
							if (id == 2) {
								// A type-2 record answered this way adds its amount to
								// accumulatedDamage, and its byte 9 becomes 99, so later views
								// take the text-527 branch.
								accumulatedDamage += readInt(file, 5);
								file[9] = 99;
							}
							setPlayerFlags(currentItem, getPlayerFlags(currentItem) & 0xF | 0x20 | 0x80);
							if (firstVisible < 0) {
								firstVisible = 0;
							}
							if (scrollOffset3 < 0) {
								scrollOffset3 = 0;
							}
							lastKeyCode = -1;
							catalogLoaded = false;
						} else {
							undoHistory(entryIndices[firstVisible]);
						}
						computeScrollLayout();
					} else if ((activeMode == 2)
							&& (hasBidRights)) {
						file[20] = 2;
						// Player flags are rewritten only when hasCardOfType reports nothing for
						// this player.
						if (!hasCardOfType(currentItem)) {
							setPlayerFlags(currentItem, getPlayerFlags(currentItem) & 0xF | 0x20 | 0x80);
						}
						if (firstVisible < 0) {
							firstVisible = 0;
						}
						activeMode = 0;
						if (scrollOffset3 < 0) {
							scrollOffset3 = 0;
						}
						lastKeyCode = -1;
						catalogLoaded = false;
					}
				} else if (isKeyPressed(64)) {
					activeMode = wrapSelection(--activeMode, hasBidRights ? 3 : 2);
				} else if (isKeyPressed(4)) {
					activeMode = wrapSelection(++activeMode, hasBidRights ? 3 : 2);
				}
				// After any pass through the action row, the action code is cleared and a full
				// redraw is requested, so the next frame reads the code again from the selected
				// record.
				lastKeyCode = -1;
				needsRedraw = true;
				redrawAll = true;
			}
		}
	}
}
