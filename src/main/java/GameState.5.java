/**
 * Holds shared static UI state and draws and drives a set of menu and dialog screens. drawMenu
 * renders a prompt box: it resolves and caches the prompt text, slides a cursor between two or
 * three choices, draws the wrapped text with its own paging state, reads left/right input and
 * draws a header label. handleState dispatches on currentKey: it first marks the screen dirty or
 * repaints regions, then runs that screen's drawing and input, and changes screen through
 * ScreenFlow.setScreen. Choices, the cached text and the confirmation lock live in static fields,
 * so they persist across frames and across calls.
 */
public class GameState extends GameEngine {
	/**
	 * Id of the screen currently shown, compared in handleState and drawMenu to pick layouts and
	 * behaviour.
	 */
	public static int currentKey;
	static int bestSlot;
	static int dragOffset;
	public static int coins;
	public static boolean inputLockB;
	/**
	 * Index of the highlighted choice: 0 or 1 in two-choice dialogs, 0 to 2 for modes 3 and 4.
	 */
	public static int confirmChoice;
	public static boolean dirty2;
	public static int firstKeyA;
	public static int firstKeyB;
	public static byte dirtyFlags;
	private static boolean showMusicHint;
	public static boolean showCellHint;
	private static int tickA;
	private static boolean pageSaved;
	/**
	 * This menu's own copies of textDirty, passTimer and animationTick (with pageSaved and tickA),
	 * swapped in around wrapped-text drawing so other text blocks keep their scroll state.
	 */
	private static int savedScroll;
	public static boolean menuShown;
	private static boolean drawBackground;
	public static int cursorY;
	public static int cursorX;
	public static int lastCursorY;
	public static int lastCursorX;
	public static boolean isAnimating;
	/**
	 * Choice the cursor last finished moving to; it differs from confirmChoice while isAnimating
	 * is set.
	 */
	public static int displayedTab;
	private static short[] itemOffsets;
	private static short[] rowOffsets;
	private static short[] columnOffsets;
	private static int menuType;
	public static boolean isDirty2;
	/**
	 * menuId whose text is cached in prefix; the text is rebuilt only when a different id is
	 * drawn.
	 */
	public static int anchor;
	private static String prefix;
	/**
	 * One-shot substitution: when both this and placeholderIndex are set, the token is replaced in
	 * the next rebuilt text, and then both are cleared.
	 */
	public static String pendingPlaceholder;
	public static int placeholderIndex;
	static int actionType;
	static boolean confirmFlag;
	static short[] itemList;
	static int itemCount;
	static int itemIndex2;
	static int itemVersion;
	/**
	 * Last itemVersion seen by screen 1048586, so the full repaint happens once per change.
	 */
	private static int lastItemVersion;
	static int currentSlot;
	public static int lastMenu;
	public static int editMode;
	public static int auxState;
	private static String emptyText;
	public static byte autoSelectMode;
	public static int animFrame3;
	private static byte[] currentList;
	public static boolean isLocked;

	/**
	 * Draws one frame of a prompt box; called every frame while the prompt is shown, since the
	 * cursor animation and input handling advance one step per call.
	 */
	public static void drawMenu(int menuId, int offsetY, int rows,
			int mode) {
		// An id of -1 draws nothing and leaves all state unchanged.
		if (menuId == -1) {
			return;
		}
		// Text is resolved only when the id changes, so a placeholder set while the same id stays
		// shown has no effect until another id is drawn.
		if (menuId != anchor) {
			switch (menuId) {
			// Id 9999 builds the text from two strings chosen by firstKeyA and firstKeyB, joined
			// with markup characters.
			case 9999:
				prefix = new StringBuffer()
						.append("{R").append(getString(firstKeyA))
						.append('{').append("^").append(getString(firstKeyB))
						.toString();
				break;
			case 10000:
				prefix = emptyText;
				break;
			default:
				prefix = getString(menuId);
				if (placeholderIndex != -1) {
					if (pendingPlaceholder != null) {
						String menuLabel = pendingPlaceholder;
						// The PLAYER_NAME token is filled from describeUnit; any other token is
						// filled from the string table.
						String value = pendingPlaceholder.equals("PLAYER_NAME") ? describeUnit(
								placeholderIndex) : getString(placeholderIndex);
						prefix = replaceTokens(prefix,
								menuLabel, value);
						pendingPlaceholder = null;
						placeholderIndex = -1;
					}
				}
				break;
			}
			anchor = menuId;
		}
		String menuText = prefix;
		isDirty2 = true;
		if (drawBackground) {
			Archive.repaintRegion(0, 0, 128, 160);
		}
		menuType = mode;
		int centerY = 1;
		// More than four rows selects index 2 of the offset tables and raises the box by 17,
		// unless offsetY is already below -10; for example 10 becomes -7.
		if (rows > 4) {
			centerY = 2;
			if (offsetY >= -10) {
				offsetY -= 17;
			}
		}
		// A changed choice starts the slide, which runs until the snap checks below end it.
		if (displayedTab != confirmChoice && !isAnimating) {
			isAnimating = true;
		}
		if (isAnimating) {
			// Step per frame is 24 times the distance between choices: moving from 0 to 1 adds 24
			// each frame, and from 2 to 0 subtracts 48.
			int delta = (confirmChoice - displayedTab) * 24;
			int targetY = confirmChoice == 0 ? 39 : 88;
			if(menuType == 3 || menuType == 4){
				if(confirmChoice == 0){
					targetY = menuType == 3? 34 : 50;
				}else if(confirmChoice == 1){
					targetY = menuType == 3? 64 : 90;
				}else {
					targetY = menuType == 3? 93 : 130;
				}
			}
			cursorY += delta;
			if(menuType == 3 || menuType == 4) {
				int absDelta = delta < 0 ? -delta : delta;
				int len = cursorY - targetY;
				len = len < 0? -len:len;
				// Choices 0 and 2 snap once the cursor reaches or passes the target; choice 1
				// snaps once within one step. Example in mode 3 going 0 to 1 from 34: 34+24=58,
				// distance 6 is below 24, so the cursor snaps to 64.
				if(cursorY <= targetY && confirmChoice == 0) {
					cursorY = targetY;
					displayedTab = confirmChoice;
					isAnimating = false;
				}else if(cursorY >= targetY && confirmChoice == 2) {
					cursorY = targetY;
					displayedTab = confirmChoice;
					isAnimating = false;
				}else if(len < absDelta && confirmChoice == 1) {
					cursorY = targetY;
					displayedTab = confirmChoice;
					isAnimating = false;
				}
			}else {
				// With two choices, choice 0 snaps at or above its target and choice 1 at or below
				// it.
				if(((cursorY <= targetY && confirmChoice == 0)
						|| (cursorY >= targetY && confirmChoice == 1))) {
					cursorY = targetY;
					displayedTab = confirmChoice;
					isAnimating = false;
				}
			}
			
		}
		// Choice regions are repainted only when the cursor moved and the slide has finished.
		if (cursorY != lastCursorY || cursorX != lastCursorX) {
			lastCursorY = cursorY;
			lastCursorX = cursorX;
			if (confirmChoice == displayedTab && !isAnimating) {
				if (screenState == 9) {
					Archive.repaintRegion(-13, 83, 53, 20);
					Archive.repaintRegion(89, 83, 53, 20);
				} else {
					Archive.repaintRegion(-6, 106, 53, 20);
					Archive.repaintRegion(89, 106, 53, 20);
				}
			}
		}
		// Line count of the text wrapped to width 134 decides between single-line and block layout
		// below.
		int lineCount1 = countLines(wrapText(menuText, 13,
				134));
		ScreenFlow.drawBackground();
		Archive.clipRect(graphics, 0, 0, 128, 160);
		if (screenState == 9) {
			drawPanel(2, 45, 55, 1);
		} else {
			Archive.repaintRegion(0, 0, 128, 160);
			drawPanel(2, 30, 95, 1);
		}
		int centerY1;
		if (mode == 2) {
			boolean flag = false;
			// The highlighted pair of frame ids is used when choice 0 is selected, the other pair
			// otherwise.
			flag = confirmChoice == 0 ? true
					: false;
			int baseY3 = screenState == 9 ? rowOffsets[centerY] + offsetY
					: 108;
			if (screenState == 9) {
					menuItems[5].drawFrame(graphics, flag ? 30 : 29, 2, 85, 0,
							0, 0);
					menuItems[5].drawFrame(graphics, flag ? 31 : 32, 89, 85, 0,
							0, 0);
			} else {
				menuItems[5].drawFrame(graphics, flag ? 30 : 29, 2, 110, 0,
						0, 0);
				menuItems[5].drawFrame(graphics, flag ? 31 : 32, 89, 110, 0,
						0, 0);
			}
			
			
			if (currentKey == 264) {
				drawTextBox(graphics, getString(1075), 88,
								baseY3, 0, 2, 3);
			}
		} else if (mode != 99) {
			int distance = 0;
			// Screen 1048582 lifts the label by 5, except when the prompt equals string 473.
			if (currentKey == 1048582) {
				distance = -5;
			}
			if (mode == 98) {
				menuItems[5].drawFrame(graphics, 0, 36, columnOffsets[centerY]
						+ offsetY + 4, 0, 0, 0);
			} else if (mode == 97) {
				menuItems[5].drawFrame(graphics, 0, 36, 110, 0, 0, 0);
			} else {
				menuItems[5].drawFrame(graphics, 0, 36, columnOffsets[centerY]
						+ offsetY, 0, 0, 0);
			}
			if (menuText.equals(getString(473))) {
				distance = 0;
			}
			if (mode == 98) {
				drawTextBox(
						graphics,
						getString(216),
						61,
						rowOffsets[centerY] + offsetY - 13 + distance + 4,
						0, 2, 3);
			} else if (mode == 97) {
				if (currentKey == 0x4000000) {
					drawTextBox(
							graphics,
							getString(216),
							61,
							113,
							0, 2, 3);
				} else {
					drawTextBox(
							graphics,
							getString(216),
							61,
							 113, 
							 0, 2, 3);
				}

			} else {
				drawTextBox(
						graphics,
						getString(216),
						61,
						 rowOffsets[centerY] 
						 + offsetY
								+ distance - 13, 
								 0, 2, 3);
			}
		} else if (mode == 99) {
			// Mode 99 draws no frame or label and fixes the text position at 5.
			offsetY = 5;
		}
		if (screenState == 9) {
			offsetY += 9;
		}
		// Single lines are drawn centred at offsetY+73; mode 98 always takes the block layout.
		if (lineCount1 == 1 && mode != 98) {
			drawTextBox(graphics, menuText, 67, offsetY + 73, 0, 2,
					0);
		} else {
			// Swap in this menu's own paging state while drawing the wrapped text
			boolean dirty1 = textDirty;
			// With drawBackground set, paging restarts from offsetY and is marked dirty.
			if (drawBackground) {
				tickA = offsetY;
				pageSaved = true;
			}
			textDirty = pageSaved;
			int savedTime1 = passTimer;
			passTimer = tickA;
			int savedScroll1 = animationTick;
			animationTick = savedScroll;
			centerY1 = 61;
			// Five to eight lines are centred inside the itemOffsets height, counting six pixels
			// per line, and eight lines are counted as five.
			if (lineCount1 > 4 && lineCount1 <= 8) {
				centerY1 = 61 + (itemOffsets[centerY]
						- 36 - (lineCount1 == 8 ? 5 : lineCount1) * 6) / 2;
			}
			if (mode == 98) {
				// Mode 98 places short texts lower: 1 line gives 16, and 2, 3 or 4 lines all give
				// 20; 5 to 9 lines give four times the count, and ten or more keep the centring
				// value.
				if (lineCount1 < 3) {
					centerY1 = (lineCount1 << 2) + 12;
				} else if (lineCount1 < 4) {
					centerY1 = (lineCount1 << 2) + 8;
				} else if (lineCount1 < 5) {
					centerY1 = (lineCount1 << 2) + 4;
				} else if (lineCount1 < 10) {
					centerY1 = lineCount1 << 2;
				}
				// The picture frame is taken from currentList at the focused index.
				int animId = 0 + currentList[focusState];
				menuItems[10].drawFrame(graphics, animId, 64, 61, 0, 0, 0);
				int deltaY = 0;
				if (currentKey == 0x4000003 || currentKey == 0x4000005) {
					deltaY = -4;
				}
				drawWrappedTextBlock(menuText, 64, 134, centerY1 + 54, 8,
						deltaY + 6, 0, 2);
			} else if (mode == 97) {
				drawWrappedTextBlock(menuText, 64, 134, 53, 8, 6, 0,
						2);
			} else {
				drawWrappedTextBlock(menuText, 64, 134, centerY1
						+ offsetY, 8, 6, 0, 2);
			}
			// Restores the shared paging fields after saving this menu's values, in reverse order
			// of the swap above.
			tickA = passTimer;
			passTimer = savedTime1;
			pageSaved = textDirty;
			textDirty = dirty1;
			savedScroll = animationTick;
			animationTick = savedScroll1;
		}
		// Move the selection between the two choices
		if (mode == 2 && !isAnimating) {
			// Left/right input is read only after the slide ends, so the target never changes
			// mid-slide.
			confirmChoice = GameEngine.stepClamped(64, 4, confirmChoice, 2,
					false);
		}
		menuShown = true;
		// Header string: 718 for two-choice prompts, or 882 on screen 256 while inputLockB is set;
		// 963 for mode 100 and 721 for other modes.
		centerY1 = 718;
		if (mode != 2) {
			if (mode == 100) {
				centerY1 = 963;
			} else {
				centerY1 = 721;
			}
		} else {
			if (256 == currentKey) {
				if (inputLockB) {
					centerY1 = 882;
				}
			}
		}
		// Screen 0x10002 and mode 99 get no header panel.
		if (currentKey != 0x10002 && mode != 99) {

			if (screenState == 9) {
				drawSmallPanel(3, 46, 20);
			} else {
				drawSmallPanel(3, 31, 20);
			}
			if (screenState == 9) {
				drawTextBox(graphics, getString(centerY1), 64,
						50, 0, 2, 3);
			} else {
				drawTextBox(graphics, getString(centerY1), 64,
						35, 0, 2, 3);
			}
		}
	}

	/**
	 * Same as drawMenu with the box offset fixed at 10.
	 */
	public static void drawOutline(int menuId, int rows, int mode) {
		drawMenu(menuId, 10, rows, mode);
	}

	/**
	 * Draws a title bar; null or empty text draws nothing, not even the frame.
	 */
	public static void drawTitle(String text) {
		String text2 = text;
		if (text == null || text2.equals("")) {
			return;
		}
		if (currentKey == 265) {
			Archive.repaintRegion(10, 10, 150, 14);
		}
		if (currentKey == 8388608) {
			Archive.repaintRegion(0, 0, 128, 15);
		}
		menuItems[5].drawFrame(graphics, 7, 10, 10, 0, 0, 0);
		// Each hint replaces the title for one call and clears itself; the cell hint is applied
		// second, so it wins when both are set.
		if (!musicPlaying && showMusicHint) {
			text2 = getString(612);
			showMusicHint = false;
		}
		if (showCellHint) {
			text2 = getString(cellIcons[cellState]);
			showCellHint = false;
		}
		// Title text is hidden only when screen 67108867 and isLocked hold together.
		if (currentKey != 67108867 || !isLocked) {
			drawTextBox(graphics, text2, 61, 13, 0, 2, 3);
		}
	}

	/**
	 * Repaints a region slightly larger than the box, then fills it and draws a one-pixel border
	 * around it.
	 */
	public static void drawFramedBox2(int x, int y, int w, int h) {
		Archive.repaintRegion(x - 1, y - 5, w + 5 + 4, h
				+ 5);
		GameEngine.drawFilledPanel(x, y, w, h, 0x333333);
		graphics.setColor(0xAAAAAA);
		Archive.drawRect(graphics, x - 1, y - 1, w + 1, h + 1);
	}

	/**
	 * Runs one frame of the current screen: first repaint and refresh, then that screen's drawing
	 * and key handling.
	 */
	private static void handleState() {
		if (currentKey == 1048586) {
			if (itemVersion != lastItemVersion) {
				Archive.repaintRegion(0, 0, 128, 160);
				lastItemVersion = itemVersion;
			}
		}
		// Every screen except 1048579 and 1048586 refreshes each frame; 1048579 repaints only its
		// header strip, and only when key 64 or 4 is acted on.
		if ((GameState.currentKey != 1048579)
				&& (GameState.currentKey != 1048586)) {
			if ((GameState.currentKey == 1048577)
					|| (GameState.currentKey == 1048584)
					|| (GameState.currentKey == 1048589)
					|| (GameState.currentKey == 1048583)
					|| (GameState.currentKey == 1048588)
					|| (GameState.currentKey == 1048590)
					|| (GameState.currentKey == 1048582)) {
				GameEngine.dirty = true;
			}
			if ((GameState.currentKey == 1048583)
					|| (GameState.currentKey == 1048588)) {
				int x = 2;
				int y = 88;
				int w = 128;
				int h = 36;
				Archive.repaintRegion(x, y, w, h);
			}
			if ((GameState.currentKey == 1048584)
					|| (GameState.currentKey == 1048589)) {
				int y = 94;
				if (GameState.currentKey == 1048584) {
					y -= 7;
				} else {
					y -= 2;
				}
				Archive.repaintRegion(4, y, 124, 54);
			}
			if (GameState.currentKey == 1048590) {
				int x = 8;
				int y = 89;
				int w = 122;
				int h = 20;
				Archive.repaintRegion(x, y, w, h);
			}
			GameState.refreshScreen();
		} else if (GameState.currentKey == 1048579
				&& (GameEngine.handleKeyAction(64)
				|| GameEngine.handleKeyAction(4))) {
			Archive.repaintRegion(3, 21, 128, 9);
		}
		switch (GameState.currentKey) {
		case 1048579:
			drawItemList(inventory);
			// Edit modes 3 and 2 step down to 1 and 0, then return, so input is ignored for that
			// frame.
			if (editMode == 3) {
				editMode = 1;
				return;
			}
			if (editMode == 2) {
				editMode = 0;
				return;
			}
			// Key 8448 on a non-empty slot in edit mode 1 collects the item's entries and opens
			// screen 1048580.
			if (GameEngine.handleKeyAction(8448)
					&& emptySlotId != inventory[inventoryCursor] && editMode == 1) {
				selectedItem = inventory[inventoryCursor];
				short slotItem = inventory[inventoryCursor];
				int count = 0;
				// Collect the item's entries that are not flagged with 0x8000
				for (int k = 0; k < entryCount(slotItem); k++) {
					int entry;
					if ((entry = entryAt(slotItem, k)) != -1 && (entry & 0x8000) == 0) {
						itemList[count] = (short) entry;
						// Collection stops at 100 entries even if the item has more.
						if (++count >= 100) {
							break;
						}
					}
				}
				itemCount = count;
				itemIndex2 = 0;
				ScreenFlow.setScreen(1048580);
				return;
			}
			// Key 4096 leaves the list, resetting edit mode and the cursor.
			if (GameEngine.handleKeyAction(4096)) {
				editMode = 0;
				ScreenFlow.setScreen(1037);
				inventoryCursor = 0;
				return;
			}
			break;
		case 1048580: {
			// Outside transitions, auto-select mode 0 takes animFrame3 as the selection, and mode
			// 1 clears it.
			if (!ScreenFlow.isTransitioning() && animFrame3 != -1 && autoSelectMode == 0) {
				selectedItem = animFrame3;
			} else if (!ScreenFlow.isTransitioning() && animFrame3 != -1 && autoSelectMode == 1) {
				selectedItem = -1;
			}
			// While the lock is set only the confirm dialog runs; choice 0 applies the focused
			// entry, and any answer clears the lock, resets the choice to 1 and sets dirty bit 8.
			if (inputLockB) {
				drawOutline(393, -1, 2);
				if (GameEngine.handleKeyAction(256)) {
					if (confirmChoice == 0) {
						applyItem(entryAt(selectedItem, focusState));
					}
					inputLockB = false;
					confirmChoice = 1;
					dirtyFlags |= 8;
				}
				return;
			}
			boolean flag = ScreenFlow.handleConfirm(selectedItem);
			// Key 8192 opens the confirm dialog unless the focused entry is listed in lockedItems.
			if (GameEngine.handleKeyAction(8192)) {
				for (int k = 0; k < lockedItems.length; k++) {
					if (lockedItems[k] == entryAt(selectedItem, focusState)) {
						return;
					}
				}
				inputLockB = true;
			}
			// Select and back are handled only when handleConfirm returns true.
			if (flag) {
				if (GameEngine.handleKeyAction(8448)) {
					GameState.actionType = 1;
					GameState.currentSlot = entryAt(selectedItem, focusState);
					ScreenFlow.setScreen(1048582);
					return;
				}
				if (GameEngine.handleKeyAction(4096) && !Actions.handlePendingCommand()) {
					ScreenFlow.setScreen(1048579);
				}
			}
			// Soft keys 1109 appear when a real item is selected, otherwise 257.
			if (selectedItem != -1 && selectedItem != emptySlotId) {
				ScreenFlow.drawSoftKeys(1109);
				return;
			}
			ScreenFlow.drawSoftKeys(257);
			return;
		}
		case 1048582:
			Actions.updateScreen();
			return;
		case 1048583:
		case 1048588:
			Actions.drawSlotDetail();
			return;
		case 1048584:
		case 1048589:
			ScreenFlow.drawDetailPanel();
			return;
		case 1048585: {
			drawPanel(2, 30, 95, 1);
			menuItems[5].drawFrame(graphics, 0, 36, 109, 0, 0, 0);
			drawTextBox(graphics, getString(216), 61, 111, 0, 2, 3);
			drawTextBox(graphics, getString(448), 64, 40, 0, 2, 0);
			drawTextBox(graphics, describeUnit(currentSlot), 64, 50, 0, 2, 1);
			String message;
			// String 450 is shown unless bestSlot is 1048582 or the action type is 5.
			if (bestSlot != 1048582 && GameState.actionType != 5) {
				message = getString(450);
			} else {
				message = getString(449);
			}
			drawTextLine(wrapText(message, 0, 124), 64, 70, 6, 2, 0);
			// On confirm, the next screen depends on actionType, unless a pending command was
			// handled; actionType is reset to 0 in both cases.
			if (GameEngine.handleKeyAction(256)) {
				if (!Actions.handlePendingCommand()) {
					if (GameState.actionType == 1) {
						ScreenFlow.setScreen(1048580);
					} else if (GameState.actionType == 3) {
						ScreenFlow.setScreen(1030);
					} else if (GameState.actionType == 4) {
						ScreenFlow.setScreen(133);
					} else if (confirmFlag) {
						confirmFlag = false;
						ScreenFlow.setScreen(1031);
					} else {
						ScreenFlow.setScreen(1033);
					}
				}
				GameState.actionType = 0;
				return;
			}
			break;
		}
		case 1048586:
			return;
		case 1048590:
			MatchScreen.drawPlayerStatus();
			return;
		case 1048592:
			return;
		case 1048593:
			return;
		case 1048594:
			// An equipCount of -1 shows a fixed notice whose select key returns to screen 1037 and
			// sets fireHeld.
			if (GameEngine.equipCount == -1) {
				GameEngine.dirty = true;
				GameState.refreshScreen();
				GameState.drawOutline(451, -1, 1);
				if (GameEngine.handleKeyAction(8448)) {
					GameEngine.fireHeld = true;
					ScreenFlow.setScreen(1037);
					return;
				}
				break;
			} else {
				boolean flag = ScreenFlow.handleConfirm(-1);
				if (GameEngine.handleKeyAction(8448) && !flag) {
					// Select takes the focused entry of itemList as the slot for screen 1048582.
					GameState.currentSlot = GameState.itemList[GameEngine.focusState];
					ScreenFlow.setScreen(1048582);
					return;
				} else if (GameEngine.handleKeyAction(4096)) {
					ScreenFlow.setScreen(1037);
					return;
				} else {
					break;
				}
			}
		case 1048598:
			MatchScreen.drawPlayerDetail(GameState.currentSlot);
			if (GameEngine.handleKeyAction(4096)) {
				ScreenFlow.setScreen(1031);
			}
			break;
		default:
			break;
		}
	}
}
