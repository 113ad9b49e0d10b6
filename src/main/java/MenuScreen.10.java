/**
 * Draws a unit list screen: up to eight rows of a team, or of the candidateUnits list when team is
 * -1, on the left, and a detail panel for the unit under the cursor on the right. The detail panel
 * is one of six tabs chosen by currentMode. updateScreen runs once per tick. It handles a
 * confirmation dialog, redraws only the regions named by dirtyFlags, moves the cursor and page by
 * key or touch, marks and swaps units, handles the back key and changes tabs. It returns true when
 * the screen should be left. All state is held in static fields here and in GameCanvas, so values
 * carry over from one tick to the next. drawItemInfo is called only from the inspect tab.
 */
public final class MenuScreen extends GameCanvas {

//fields and variables
private static short[][] values;

private static byte[][] rowTables;

/**
 * Selects the screen variant; its numeric values decide which messages, tabs, touch columns and
 * exits are used.
 */
public static int screenState;
/**
 * While set, updateScreen shows only the confirmation dialog, except in screenState 1025, 1048586
 * and 1048580.
 */
public static boolean busy;
private static boolean touchIndex;
/**
 * Dialog button currently chosen; 0 confirms and leaves, any other value closes the dialog.
 */
public static int choice;
public static int phase2;
/**
 * Index of the detail tab (0 to 5) drawn on the right; team -1 maps 0 to 4 and 5 to 1.
 */
private static int currentMode;

// attribute label string ids and the attribute slots they show, normal and alternative set
private static short[] attributeLabels;
private static short[] altAttributeLabels;
private static short[] attributeSlots;
private static short[] altAttributeSlots;

private static long lastTick;
private static int blankCount;
private static int lastTab;
/**
 * Bit 2 repaints the left list region, bit 1 the right panel region; both also set redraw. Bit 8
 * is set on a dialog answer or a sort.
 */
public static byte dirtyFlags;
/**
 * Tabs skipped at the start (0 or 1); together with hiddenTabs it gives tabLimit.
 */
private static int tabOffset;
private static int hiddenTabs;
public static boolean y;
public static int x;
public static int tabLimit;
private static byte[] positions;
/**
 * Units listed when team is -1; itemCount3 entries are used.
 */
static short[] candidateUnits;
static int itemCount3;
/**
 * Set while a dirty bit is pending; tabs 1, 3, 4 and 5 draw their body only when it is set, and it
 * is cleared at the end of each tick.
 */
public static boolean redraw;
private static int editIndex;
private static int editOffset;
private static boolean editing;
public static boolean drawPending;
public static boolean showMainMenu;
static int[] slotValues;
static int rowPosition;
static int columnPosition;
/**
 * Row and column saved earlier, restored when the dialog is confirmed in screenState 8388615 or
 * 8388618.
 */
static int savedRowPosition;
static int savedColumnPosition;
public static boolean visitingTeam;

// Draws the overview tab of the selected item and, when one is marked, of the marked item
static private void drawItemInfo(int team) {
    // dw2 and itemId2 stay -1 unless a second unit is marked for comparison.
    int dw2 = -1;
    int itemId2 = -1;
    if (GameCanvas.markedIndex != -1) {
		dw2 = GameCanvas.unitAt(team, GameCanvas.markedIndex);
		// Byte 4 of a unit's 5-byte itemData record, read unsigned, indexes itemTypeIds.
		itemId2 = GameCanvas.itemTypeIds[GameCanvas.itemData[(dw2 * 5) + 4] & 0xff];
    }

	// With team -1 the cursor indexes candidateUnits instead of the team's roster.
	int ability = (team == -1) ? candidateUnits[GameCanvas.cursorIndex] : GameCanvas.unitAt(team, GameCanvas.cursorIndex);
	int itemId = GameCanvas.itemTypeIds[GameCanvas.itemData[(ability * 5) + 4] & 0xff];

	if (screenState == 1048586) {
		int tempint = blankCount;
	}

	String text2 = itemName(itemId);
	if (itemId2 != -1) {
		itemName(itemId2);
	}

	GameCanvas.drawText(graphics, GameCanvas.getString(365), 150, 97, 1, 0);
	graphics.setColor(0xEEEEEA);
	Painter.fillBox(graphics, 153, 104, 163, 15);
	GameCanvas.drawText(graphics, new StringBuffer().append("").append(text2).toString(), 316, 109, 4, 1);

	byte[] b = new byte[8];
	int tempValue = 0;
	// Overall is the mean of seven values: the higher of attributes 0 and 1, plus attributes 2 to
	// 7. Example: 60, 70, then six 80s gives 70 + 480 = 550, and 550 / 7 = 78.
	for (int i = 0; i <= 7; i++) {
		b[i] = (GameCanvas.getAttribute(ability, i));
		// the first two attributes count only by the higher one
		if (i > 0) {
			if (i == 1) tempValue += b[0] > b[1] ? b[0] : b[1];
			else tempValue += b[i];
		}
	}
	int overall = tempValue / 7;

	GameCanvas.drawText(graphics, GameCanvas.getString(879), 150, 73, 1, 0);
	String tempString = Integer.toString(overall);// draw Overall
	// Colour style by overall: above 89 gives 2, 80 to 89 gives 0, 70 to 79 gives 2, and lower
	// values give 1; 78 gets style 2.
	GameCanvas.drawText(graphics, tempString, 316, 73, 4, overall > 89? 2:(overall > 79? 0 : (overall > 69? 2 : 1)));

	// The marked unit's overall is computed the same way and drawn one row lower, at y 85.
	if (GameCanvas.markedIndex != -1) {
		int markedValue = 0;
		for (int i = 0; i <= 7; i++) {
			b[i] = (GameCanvas.getAttribute(dw2, i));
			if (i > 0) {
				if (i == 1) markedValue += b[0] > b[1] ? b[0] : b[1];
				else markedValue += b[i];
			}
		}
		int markedOverall = markedValue / 7;

		GameCanvas.drawText(graphics, new StringBuffer().append("").append(markedOverall).toString(), 316, 85, 4, markedOverall > 89? 2:(markedOverall > 79? 0 : (markedOverall > 69? 2 : 1)));
	}

	// Only the player's own units show status 0; other teams always show 99. Values below 10 get a
	// leading zero, so 5 becomes "05%".
	int arrow = 99;
	if(team == GameCanvas.playerTeam) {
		arrow = GameCanvas.getStatus(ability,0);
	}
	String titleString = new StringBuffer().append(arrow < 10 ? "0" : "").append(arrow).append("%").toString();
	String markedTitle = null;
	if (GameCanvas.markedIndex != -1) {
		int markedArrow = 99;
		if(team == GameCanvas.playerTeam)  {
			markedArrow = GameCanvas.getStatus(dw2, 0);
		}
		markedTitle = new StringBuffer().append(markedArrow < 10 ? "0" : "").append(markedArrow).append("%").toString();
	}

	GameCanvas.drawText(graphics, GameCanvas.getString(366), 150, 49, 1, 0);
	GameCanvas.drawText(graphics, titleString, 316, 49, 4, 1);
	if(markedTitle != null) {
		GameCanvas.drawText(graphics, new StringBuffer().append("").append(markedTitle).toString(), 316, 61, 4, 1);
	}
}

//This method is called on each tick; returns true when the screen is left
static private boolean updateScreen(int team) {

	// A cursor of -1 would be used as an index below, so it is set to 0 first.
	if (GameCanvas.cursorIndex == -1) GameCanvas.cursorIndex = 0;

	if (phase2 == 10) dirtyFlags |= 2;
	if (phase2 == 12) dirtyFlags |= 1;

	// In screenState 8388615 and 8388618, x starts again at 1 once it passes tabLimit.
	if ((screenState == 8388615 || screenState == 8388618) && x > tabLimit)
		x = 1;

	int itemIndex = (team == -1)? candidateUnits[GameCanvas.cursorIndex] : GameCanvas.unitAt(team, GameCanvas.cursorIndex);

	// While the main menu is open over the player's own team, only the bottom strip is marked
	// dirty and redrawn, and the list is not handled.
	if (team == GameCanvas.playerTeam && showMainMenu)
	{
		Painter.markDirty(0, 225, 320, 22);
		drawMainMenu(itemIndex);
	 return false;
	}

	if(busy && screenState != 1025 && screenState != 1048586 && screenState != 1048580){
	    //show confirmation message
		showMessage(382, -1, 2);
		//the dialog navigation
		GameCanvas.touchedRow = GameCanvas.touchDialogButton(193, 120, 14, 120, GameCanvas.dialogSelection, 40);
		// Touching a dialog button selects it; a release on a button then acts on choice.
		if (GameCanvas.touchedRow >= 0 && GameCanvas.touchedRow != choice) choice = GameCanvas.touchedRow;

		//handle the user response
		if (GameCanvas.touchedRow >= 0 && GameCanvas.pointerReleased) {
			dirtyFlags |= 8;

			// Confirming resets cursor, mark and scroll, reloads data with loadData and clears
			// busy, dirtyFlags and currentMode before leaving.
			if (choice == 0) {
				if (screenState == 8388615 || screenState == 8388618) {
					rowPosition = savedRowPosition;
					columnPosition = savedColumnPosition;
				}

				choice = 0;
				GameCanvas.markedIndex = -1;
				GameCanvas.cursorIndex = 0;
				GameCanvas.scrollOffset = 0; //return to the start scroll position
				loadData();
				busy = false;
				currentMode = 0;
				dirtyFlags = 0;
				return true;
			} else {
				busy = false;
				choice = 1;
				return false;
			}
		}
		return false;
	}

	// Each pending region bit marks its screen area dirty and sets redraw; bits 1 and 2 are then
	// cleared and bit 8 is kept.
	if (dirtyFlags != 0) {
		if ((dirtyFlags & 2) != 0) {
			Painter.markDirty(5, 44, 127, 165);
			redraw = true;
		}

		if ((dirtyFlags & 1) != 0) {
			redraw = true;
			Painter.markDirty(138, 31, 189, 188);
		}

		dirtyFlags &= ~0x1;
		dirtyFlags &= ~0x2;
	}

	// openMenu runs before the checks below, so it still runs on a tick that returns early because
	// there are no candidates.
	openMenu();
    //ensure the currentMode is valid
	if (team == -1) {
		if (currentMode == 5) {
            currentMode = 1;
        }
		if (currentMode == 0) {
            currentMode = 4;
        }
        // With no candidates nothing is drawn and the screen stays open.
        if (itemCount3 == 0) {
            return false;
        }
	}
	if (team == GameCanvas.playerTeam)
	{
		ensureDataLoaded();
	}
	// Key 8192 sorts the player's team only when nothing is marked, the view is not compact and
	// the screen is not 67108867, 8388615 or 8388618. Afterwards dirtyFlags holds only bit 8.
	if (team == GameCanvas.playerTeam && screenState != 67108867 && GameCanvas.isKeyPressed(8192) && GameCanvas.markedIndex == -1 && !isCompactView() && screenState != 8388615 && screenState != 8388618) {
		if (phase2 == 12) phase2 = 10;
		sortCandidates(GameCanvas.playerTeam);
		dirtyFlags = 0;
		dirtyFlags = 0x08;
	}

	// The whole panel is cleared, then the divider is drawn at x 136 between list and details.
	GameCanvas.fillPanel(2, 25, 316, 200, 0);

	GameCanvas.graphics.setColor(0x3E3E3F);
	Painter.drawLine(graphics, 136, 35, 136, 209);

	int numberOfItems = (team == -1)? itemCount3 : GameCanvas.getTeamSize(team);
	// At most eight rows are visible; scrollOffset chooses which eight.
	int displayCount = numberOfItems < 8 ? numberOfItems : 8;

	drawItems(graphics, team, displayCount);

	if (numberOfItems > 8 && !isCompactView())
		drawScrollArrows(63, 117, 86, 0);

	if (!showMainMenu) {
		// tabs hidden at the start and in total for this screen
		int item = (screenState != 1048586 && team != -1)? 0 : 1;
		int hidden = item;
		if ((screenState == 8388615 || screenState == 8388618) && GameCanvas.reducedTabs) {
			hidden = 2;
		}
		hiddenTabs = hidden;
		tabOffset = item;
		y = true;
		x = currentMode + 1 - tabOffset;
		tabLimit = 6 - tabOffset - hiddenTabs;
	}

	if (GameCanvas.cursorIndex == -1) GameCanvas.cursorIndex = 0;

	int dw = -1;
	// Bit 0 of the career flags chooses the alternative attribute label and slot set in tab 1 and
	// is passed to drawSilhouette.
	boolean ability = (GameCanvas.getPlayerCareerFlags(itemIndex) & 0x01) != 0;
	byte mainRow = GameCanvas.getAttribute(itemIndex, 9);
	byte subRow = GameCanvas.getAttribute(itemIndex, 8);

	if(GameCanvas.markedIndex != -1){
		dw = GameCanvas.unitAt(team, GameCanvas.markedIndex);
	}

	// Picks a hint message from screenState and whether a unit is marked; screenState 1033 and
	// 1035 show none.
	if (screenState != 1033 && screenState != 1035) {
		if (screenState != 1025 && screenState != 8388618 && screenState != 262 && screenState != 1048596) {
			if (isOrderScreen()) {
				if (screenState == 1048580) {
					if (!isOrderScreen()) {
					}
				} else if (GameCanvas.markedIndex == -1 && screenState != 8388615 && screenState != 8388618) {
					if (screenState == 67108867) {
						drawMessage(1082);
					} else if ((screenState != 257 && screenState != 513) || !visitingTeam) {
						drawMessage(1108);
					} else {
						drawMessage(1107);
					}
				} else if (GameCanvas.markedIndex == -1 && screenState == 8388615) {
					drawMessage(1110);
				} else if (GameCanvas.markedIndex >= 0 && screenState == 257) {
					drawMessage(1107);
				} else if (GameCanvas.markedIndex >= 0 && (screenState == 8388615 || screenState == 513)) {
					drawMessage(1111);
				}
			} else if (!isCompactView() && team == GameCanvas.playerTeam) {
				drawMessage(873);
			}
		} else if (screenState == 1025) {
			drawMessage(362);
		}
	}

	// Switching tabs forces the right panel to repaint on the next tick.
	if (lastTab != currentMode) {
		dirtyFlags |= 1;
		lastTab = currentMode;
	}

	if ((screenState == 8388615 || screenState == 8388618) && currentMode > tabLimit)
		currentMode = 0;

	 //drawing the details for the selected tab
	 switch (currentMode) {
		case 0: {
			// Marks a 27 by 17 box around the current animation frame of sprite 2, offset by -6
			// and -5, so the moving frame is repainted.
			Painter.markDirty(166 + GameCanvas.sprites[2].getFrameX(Painter.animationFrame) - 6,
					45 + GameCanvas.sprites[2].getFrameY(Painter.animationFrame) - 5, 27, 17);
			GameCanvas.sprites[2].drawFrame(GameCanvas.graphics, 0, 166, 45, 0, 0, 0);
			GameCanvas.sprites[2].drawDetail(GameCanvas.graphics, team, itemIndex);
			break;
		}

		//attributes
		case 1: {
			if (redraw) {
				if (screenState != 513)
					GameCanvas.fillPanel(155, 45, 186, 176, 0);

				//draw each attribute
				int order = 0;
				// Labels and values go in rows 10 pixels apart from y 45. When a unit is marked,
				// the cursor unit's value moves to x 282 and the marked unit's value takes x 256.
				for (int i = 0; order < attributeSlots.length; i++, order++)
				{
					int markedAlt = 0;
					if (GameCanvas.markedIndex != -1) {
						// The alternative set is chosen from the cursor unit's flag even when a
						// unit is marked, and is then used for both units.
						markedAlt = (GameCanvas.getPlayerCareerFlags(itemIndex) & 1) != 0 ? 1 : 0;
					}

				   //draw the attributes NAME
				   if ((markedAlt != 0 && GameCanvas.markedIndex != -1) || (GameCanvas.markedIndex == -1 && ability)) {
					   String label = GameCanvas.getString(altAttributeLabels[i]);
					   GameCanvas.drawText(graphics, label, 157,
							   45 + order * 10, 1, 0);
				   } else {
					   String label = GameCanvas.getString(attributeLabels[i]);
					   GameCanvas.drawText(graphics, label, 157,
							   45 + order * 10, 1, 0);
				   }

				   byte primaryRate = GameCanvas.getAttribute(itemIndex, (markedAlt != 0 && GameCanvas.markedIndex != -1) || (GameCanvas.markedIndex == -1 && ability) ? altAttributeSlots[i] : attributeSlots[i]);
				   GameCanvas.drawText(graphics, primaryRate+"", GameCanvas.markedIndex != -1 ? 282 : 256, 45 + order * 10,
						   1, primaryRate > 89 ? 2 : (primaryRate > 79 ? 1 : (primaryRate > 69 ? 1 : 0)));

				   if (GameCanvas.markedIndex != -1) {
					   byte rate = GameCanvas.getAttribute(dw, (markedAlt != 0 && GameCanvas.markedIndex != -1) || (GameCanvas.markedIndex == -1 && ability) ? altAttributeSlots[i] : attributeSlots[i]);
					   GameCanvas.drawText(graphics, rate+"", 256, 45 + order * 10, 1,
							   rate > 89 ? 2 : (rate > 79 ? 1 : (rate > 69 ? 1 : 0)));
				   }
			   }
			}
			break;
		}
		//closeup - inspect
		case 2: {
			if (screenState != 513)
				GameCanvas.fillPanel(155, 45, 186, 176, 0);

			drawItemInfo(team);

			GameCanvas.drawSilhouette(ability);

			GameCanvas.sprites[2].drawFrame(graphics, 1, 205, 150, 0, 0, 0);
			if (GameCanvas.markedIndex != -1)
				GameCanvas.drawItemMarker(dw, 2, 0xFD1111);
			GameCanvas.drawItemMarker(itemIndex, 1, (GameCanvas.markedIndex != -1 ? 0xff : 0xFD1111));
			break;
		}
		case 3: {
			if (redraw) {
				// Bytes 2 and 3 of the unit's record are read as an unsigned 16-bit value and
				// passed to formatDate.
				int creationDate = GameCanvas.readShort(GameCanvas.itemData, (itemIndex * 5) + 2) & 0xFFFF;
				if (screenState != 513)
					GameCanvas.fillPanel(155, 45, 186, 176, 0);

				GameCanvas.drawText(graphics, GameCanvas.getString(287),	157, 52, 1, 0);
				GameCanvas.drawText(graphics, formatDate(creationDate), 297, 64, 4, 0);

				GameCanvas.drawText(graphics, GameCanvas.getString(371)+" "+ GameCanvas.describeItem(itemIndex), 157, 76, 1, 0);
				GameCanvas.drawText(graphics, GameCanvas.getString(384)+": "+mainRow+" "+GameCanvas.getString(372), 157, 100, 1, 0);
				// subRow is shown unsigned through the 0xFF mask, while mainRow is shown as a
				// signed byte.
				GameCanvas.drawText(graphics, GameCanvas.getString(385)+": "+((subRow & 0xFF))+" "+GameCanvas.getString(373), 157, 88, 1, 0);

				GameCanvas.drawText(graphics, GameCanvas.getString(250)+" "+GameCanvas.getItemNote(itemIndex), 157, 136, 1, 0);

			}
			break;
		}
		//financial
		case 4: {
			if (redraw) {
				String s;
				int level = GameCanvas.getItemLevel(itemIndex);
				// Levels 0 to 2 have their own string; any other level uses string 351.
				switch (level) {
					case 0:{ s = GameCanvas.getString(465);break;}
					case 1:{ s = GameCanvas.getString(466);break;}
					case 2:{ s = GameCanvas.getString(467);break;}
					default:
						s = GameCanvas.getString(351);
						break;
				}

				if (screenState != 513)
					GameCanvas.fillPanel(155, 45, 186, 176, 0);
				GameCanvas.drawText(graphics, GameCanvas.getString(98)+":", 157, 52, 1, 0);
				GameCanvas.drawText(graphics, s, 297, 64, 4, 0);


				GameCanvas.drawText(graphics, GameCanvas.getString(380), 157,76, 1, 0);

				GameCanvas.drawText(graphics, " "+GameCanvas.formatMoney(GameCanvas.getItemPrice(itemIndex)), 223, 88, 1, 0);

				GameCanvas.drawText(graphics, GameCanvas.getString(843), 157, 100, 1, 0);
				GameCanvas.drawText(graphics, GameCanvas.formatMoney(GameCanvas.getItemPrice(itemIndex)), 223, 112, 1, 0);

				// yearly cost, none when the contract has no end
				int ali = GameCanvas.getContractEnd(itemIndex) >= 0xFFFF ? 0
						: (GameCanvas.getMonthlyCost(itemIndex) * 12);
				GameCanvas.drawText(graphics, GameCanvas.getString(470), 157, 124, 1, 0);
				GameCanvas.drawText(graphics, GameCanvas.formatMoney(ali), 223, 136, 1, 0);


				GameCanvas.drawText(graphics, GameCanvas.getString(381)+" ", 157,148, 1, 0);
				int yearOffset, year;
			    // The player's own units take the year from status 3 added to baseYear; other
			    // units use the low three bits of record byte 0 added to 2012.
			    if((GameCanvas.playerTeam!=-1 &&  GameCanvas.indexInTeam(GameCanvas.playerTeam,itemIndex) != -1)){
					yearOffset = GameCanvas.getStatus(itemIndex, 3);
					year = GameCanvas.baseYear + yearOffset;
			     }else{
					yearOffset = GameCanvas.itemData[(itemIndex * 5)] & 7;
					year = yearOffset+2012;
			    }

				if (yearOffset != -1) {
					GameCanvas.drawText(graphics, GameCanvas.joinDate(new StringBuffer().append("").append(7).toString(),
							new StringBuffer().append("").append(1).toString(),
							 new StringBuffer().append("").append(year).toString()), 297, 160, 4, 0);
				} else {
					GameCanvas.drawText(graphics, "----.--.--", 297, 160, 4, 0);
				}

				// The contract end row appears only when the end value is below 0xFFFF, the same
				// test as the yearly cost.
				if(GameCanvas.getContractEnd(itemIndex) < 0xFFFF) {
				GameCanvas.drawText(graphics, GameCanvas.getString(469), 157, 172, 1, 0);
				GameCanvas.drawText(graphics, GameCanvas.formatContractDate(GameCanvas.getContractEnd(itemIndex)), 297, 184, 4, 0);
			}
			}
			break;
		}
		case 5: {
			if (redraw) {
				if (screenState != 513)
					GameCanvas.fillPanel(155, 45, 186, 176, 0);

				// In compact view only the first visible row is listed.
				if(isCompactView()) displayCount = 1;

				// Rows are 20 pixels apart from y 52. positions is indexed by the absolute list
				// index i, not by the visible row.
				for (int i = GameCanvas.scrollOffset; i < GameCanvas.scrollOffset + displayCount; i++){
					int dw2 = 99;
					int index = GameCanvas.unitAt(team, i);
					if(team==GameCanvas.playerTeam) dw2 =  GameCanvas.getStatus(index,0);


					String s_over = (dw2 < 10) ? "0" : "";


					GameCanvas.drawText(graphics,
							" "+s_over+dw2+"%", 189,
							52 + (20* (i - GameCanvas.scrollOffset)), 1, 0);

				    // The icon is drawn only for the player's own units with a status 4 above 0.
				    if((team==GameCanvas.playerTeam)&&GameCanvas.getStatus(index, 4) > 0){
				    	//draw injury
					    Painter.drawRegion(graphics, GameCanvas.iconImage, 1, 38, 10, 10, 174,
									52 + (20* (i - GameCanvas.scrollOffset)) + 7);
				    }

                    //draw flag
					GameCanvas.sprites[5].drawFrame(graphics,  104 + positions[i], 242, 52 + (20* (i - GameCanvas.scrollOffset)), 0, 0, 0);

					GameCanvas.drawText(graphics,
							" "+s_over+dw2+"%", 189,
							52 + (20* (i - GameCanvas.scrollOffset)), 1, 0);
				}
			}
			break;
		}
		default:
			break;
	}

	touchIndex = false;
	if (team == GameCanvas.playerTeam && screenState != 52) {
	  // touchIndex is true when the player's data no longer matches the saved data; screenState 52
	  // skips this check.
	  touchIndex = !matchesSavedData();
	}

	GameCanvas.previousCursorIndex = GameCanvas.cursorIndex;
	int startCursor = GameCanvas.cursorIndex;

	// Maps a touch to one of eight visible rows, 116 pixels wide; acBu is a narrower 35-pixel
	// column used only in screenState 513, 257 and 8388615.
	GameCanvas.touchedRow = GameCanvas.touchListRow(0, 42, 116, 20, 20, 8);

	int acBu = -1;

	if(screenState == 513 || screenState == 257 || screenState == 8388615)
	acBu = GameCanvas.touchListRow(0, 42, 35, 20, 20, 8);

	// A touched row beyond the list length is still accepted unless screenState is 1033 or
	// 1048580.
	if (GameCanvas.touchedRow >= 0 && (GameCanvas.touchedRow < (team == -1 ? itemCount3
			: GameCanvas.getTeamSize(team)) || screenState != 1033 && screenState != 1048580)) {
		GameCanvas.highlightActive = true;
		GameCanvas.cursorIndex = GameCanvas.scrollOffset + GameCanvas.touchedRow;

		// Moving to a new row repaints both regions once, and lastCursorIndex remembers the row
		// for the next comparison.
		if (GameCanvas.lastCursorIndex != GameCanvas.cursorIndex) {
			dirtyFlags |= 1;
			dirtyFlags |= 2;
			GameCanvas.lastCursorIndex = GameCanvas.cursorIndex;
		}
		lastTick = GameCanvas.currentTime;
	} else if (GameCanvas.pointerDown) {
		GameCanvas.highlightActive = false;
	}

	//move using right keypad
	if (GameCanvas.isKeyPressed(16)) {
		dirtyFlags |= 2;
		// Candidate list pages by eight: stepping down from index 7 sets scrollOffset to 8.
		// Stepping from the last item returns to page 0.
		if (team == -1) {
			if (GameCanvas.cursorIndex == itemCount3 - 1) {
				 GameCanvas.scrollOffset = 0;
			} else if (((GameCanvas.cursorIndex + 1) % 8) == 0) {
				GameCanvas.scrollOffset+=8;
			}
		} else {
			// Team lists scroll one row when the cursor leaves the bottom of the window, and
			// return to the top when the window already shows the last eight.
			if (GameCanvas.cursorIndex == GameCanvas.scrollOffset + 8 - 1) {
				if (GameCanvas.scrollOffset == numberOfItems - 8) {
					GameCanvas.scrollOffset = 0;
				} else {
					GameCanvas.scrollOffset++;
				}
			}

		}

		// The step is skipped on an empty list, which is passed to wrap as its bound.
		if (numberOfItems != 0) {
			GameCanvas.cursorIndex = GameCanvas.wrap(++GameCanvas.cursorIndex, numberOfItems);
        }
		GameCanvas.needsRepaint = true;
		if (currentMode != 0) {
			dirtyFlags |= 1;
		}
		//move using left keypad
	} else if (GameCanvas.isKeyPressed(1)) {
		dirtyFlags |= 2;
		if (team == -1) {
			if (GameCanvas.cursorIndex == 0) {
				// Stepping up from index 0 with more than eight candidates jumps to the last page
				// start: 19 items give 16, and 16 items give 8.
				if (itemCount3 > 8) {
					GameCanvas.scrollOffset = itemCount3 % 8 == 0 ? itemCount3 - 8
							: itemCount3 - (itemCount3 % 8);
				}
			} else if (((GameCanvas.cursorIndex + 1)%8 )== 1) {
				GameCanvas.scrollOffset-=8;
			}

		} else {

			// At the top of a team window the view scrolls up one row, or from 0 jumps to
			// numberOfItems - 8, which is kept at 0 or more; 5 items give -3, which becomes 0.
			if (GameCanvas.cursorIndex == GameCanvas.scrollOffset) {
				if (GameCanvas.scrollOffset == 0) {
					GameCanvas.scrollOffset = numberOfItems - 8;
				} else {
					GameCanvas.scrollOffset--;
				}
				if (GameCanvas.scrollOffset < 0) {
					GameCanvas.scrollOffset = 0;
				}
			}

		}

		if (numberOfItems != 0) {
			GameCanvas.cursorIndex = GameCanvas.wrap(--GameCanvas.cursorIndex, numberOfItems);
		}

		GameCanvas.needsRepaint = true;

		if (currentMode != 0) {
			dirtyFlags |= 0x1;
		}
	} else if((team!= -1 && GameCanvas.isKeyPressed(256)) || (team != -1 && (GameCanvas.cursorIndex == GameCanvas.scrollOffset+acBu || GameCanvas.cursorIndex == GameCanvas.scrollOffset+GameCanvas.touchedRow) && GameCanvas.pointerReleased)
			||(team!=-1 && screenState !=513 && screenState != 257 && screenState != 8388615&& screenState != 67108867 && GameCanvas.isKeyPressed(8192))){
		// In screenState 1048580 a confirm leaves the screen at once.
		if (screenState == 1048580) {
			dirtyFlags = 0;
			return true;
		}

	    // In screenState 52 a confirm starts editing the cursor unit from zero and hands over to
	    // command 53 without leaving.
	    if (screenState == 52) {
			editOffset = 0;
			GameCanvas.editValue = 0;
			editIndex = 0;
			editing = true;
			GameCanvas.editedItem = itemIndex;
			dirtyFlags = 0x0;
			onCommand(53);
			return false;
		}

		if (team == GameCanvas.playerTeam && screenState != 1048580) {
			if (screenState == 67108867) {
				// In screenState 67108867 the chosen row is stored as the mark and the screen is
				// left.
				GameCanvas.markedIndex = GameCanvas.cursorIndex;
				return true;
			}
			dirtyFlags |= 2;

			if (GameCanvas.markedIndex == -1) {
					// Key 8192 alone never starts a mark; only a press or a touch release does.
					if(!GameCanvas.isKeyPressed(8192)){
					   GameCanvas.markedIndex = GameCanvas.cursorIndex;
					}

			} else if (GameCanvas.markedIndex != GameCanvas.cursorIndex) {
				// A swap that moves a unit for which isSpecial holds to or from index 0 in 8388615
				// swaps without clearing the mark or setting dirty bits. Any other swap clears the
				// mark and repaints both regions.
				if (((isSpecial(GameCanvas.markedIndex)&&GameCanvas.cursorIndex==0)|| (isSpecial(GameCanvas.cursorIndex)&&GameCanvas.markedIndex ==0))&&screenState == 8388615) {
					GameCanvas.swapUnits(team, GameCanvas.cursorIndex, team, GameCanvas.markedIndex);
				} else {

					GameCanvas.swapUnits(team, GameCanvas.cursorIndex, team, GameCanvas.markedIndex);

					int creen = GameCanvas.markedIndex;
					dirtyFlags |=1;
					dirtyFlags |=2;
					GameCanvas.markedIndex = -1;

				}
			} else if (GameCanvas.markedIndex == GameCanvas.cursorIndex) {

				// Confirming the marked row again clears the mark only on a touch release.
				if(GameCanvas.pointerReleased){
					GameCanvas.markedIndex = -1;
				}

				GameCanvas.needsRepaint = true;
			}

		}
	}

	//If the player chooses to go back
	if(GameCanvas.isKeyPressed(4096) && screenState != 67108867  &&  phase2 != 12) {
		GameCanvas.inMenu = false;
		GameCanvas.markedIndex = -1;
		GameCanvas.cursorIndex = 0;
		int creen = screenState;
		GameCanvas.highlightActive = false;
		GameCanvas.scrollOffset = 0; //return to the start scroll position
		dirtyFlags = 0;
		return true;
	}

		//if any item can be changed
	   if (numberOfItems > 0) {
		// Tabs step with keys 64 and 4 over 4 tabs when reducedTabs is set, else 6; the touch
		// areas at x 121 and 279 step back and forward on release.
		currentMode = GameCanvas.stepSelection(64, 4, currentMode, GameCanvas.reducedTabs ? 4 : 6, true);

		if (GameCanvas.isKeyPressed(64)
				|| GameCanvas.isKeyPressed(4))
			dirtyFlags |= 1;

			//change the tab by touch
		if (GameCanvas.isTouchInside(121, 118, 53, 36)) {
			dirtyFlags |= 0x1;
			dirtyFlags |= 0x2;

			boolean lastPressedPointerState = GameCanvas.pointerDown;

	     if (GameCanvas.pointerReleased) {
			GameCanvas.needsRepaint = true;
			currentMode = GameCanvas.wrap(--currentMode, GameCanvas.reducedTabs ? 4 : 6);
		}

		}else if (GameCanvas.isTouchInside(279, 118, 53, 36)) {
			dirtyFlags |= 0x1;
			dirtyFlags |= 0x2;

			boolean lastPressedPointerState = GameCanvas.pointerDown;

	     if (GameCanvas.pointerReleased) {
			GameCanvas.needsRepaint = true;
			currentMode = GameCanvas.wrap(++currentMode, GameCanvas.reducedTabs ? 4 : 6);
		}

		}
	}

	// Clearing redraw here means tab bodies are drawn again only after a dirty bit is set.
	drawPending = true;
	redraw = false;
	return false;
}

}
