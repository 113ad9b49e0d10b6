/*
 * Keeps the static state of a match screen and its save record. processTick rolls a random cell
 * for one side and, by further rolls and per-side counters in boardA, logs a timed entry through
 * addNameEntry and bumps stat columns. renderFrame advances the clock at the selected speed and
 * draws one of two views: the entry log with a split bar, or a ten-row stats table. It also
 * handles the keys that cycle speed, pause and switch views. accessBoards moves the 61-byte
 * recordBuffer to and from the "rfm_shop" record store, creating a default record when the store
 * is empty.
 */
import javax.microedition.rms.RecordStore;

public class GameState extends GameEngine {

    // ── progression / save ───────────────────────────
    public static int optionValue;
    /**
     * Loaded from and written to bytes 2..5 of recordBuffer (see toLevelBucket and accessBoards).
     */
    public static int coins;
    /**
     * Index into speedTable: 0 is the value the pause key selects, and the speed key cycles it
     * through 1..4.
     */
    public static int previousMode;
    /**
     * Speed to restore when the pause key toggles previousMode back from 0.
     */
    public static int lastSpeedIndex;
    public static int[] codeIndexes;
    /**
     * Divided by 60 to give the time prefix of every log entry in processTick.
     */
    static int accumulatedScore;
    static int leftKills;
    static int rightKills;
    public static int gold;
    public static int savedLevel;

    // ── selection / input state ──────────────────────
    private static int lastMenuSelection;
    private static int animFrame2;

    // ── animation / timing ───────────────────────────
    private static int frameTick;
    public static int elapsedMillis;
    public static long lastUpdateTime;

    // ── misc state ───────────────────────────────────
    public static boolean inputLockA;
    public static boolean inputLockB;
    public static boolean inputLockC;
    public static boolean isMenuOpen;
    public static boolean busy;
    public static long lastMessageTime;
    public static byte dirtyFlags;
    public static boolean isDirty2;
    static boolean sidesSwapped;
    public static byte noticeType;
    public static byte noticeTimer;
    public static short noticeValue;
    /**
     * Count of filled entries in playerNames[0] and the index of the next write; rightFlag does
     * the same for playerNames[1].
     */
    public static byte leftFlag;
    public static byte rightFlag;
    static byte boardCCount;
    public static byte savedSettingA;
    public static byte savedSettingB;
    /**
     * Save layout as used here: bytes 0 and 1 hold the two settings, an int at 2 holds gold,
     * shorts at 7, 10, 13… hold the slots, and an int at 57 holds savedLevel, 61 bytes in all.
     */
    public static byte[] recordBuffer;

    /**
     * Two rows, 0 for the home side and 1 for the other; processTick updates columns 4..8, and the
     * stats table reads columns 1..12.
     */
    static short[][] boardA;
    static short[] boardC;

    public static String[][] playerNames;
    /**
     * Parallel to playerNames; each byte picks the 10-pixel tile of frameImage drawn beside the
     * entry.
     */
    public static byte[][] nameOffsets;

    private static int[] speedTable;

    private static int[] blockedKeys;
    private static boolean showStats;

    /**
     * Reused every frame to build the mm:ss clock text without allocating a new buffer.
     */
    private static StringBuffer scratchBuffer;

    /**
     * kind picks the distance range passed to getCellId, and the team row is 0 when side equals
     * homeSide. Only a cell that is not hidden can log an entry or count toward columns 4 and 5.
     */
    public static void processTick(int kind, int attackSide, int side, int homeSide, int fallback) {
        int range = 0;
        switch (kind) {
            case 0:
                range = GameEngine.randomRange(3, 8);
                break;

            case 1:
                range = GameEngine.randomRange(1, 5);
                break;

            case 2:
                range = GameEngine.randomRange(5, 10);
                break;
        }

        // When side is not the home side, fallback is used in place of homeSide to look up the
        // cell.
        int cell = GameEngine.getCellId(side == homeSide ? homeSide : fallback,range);
        boolean freeFlag = ! isHiddenId(cell);

        // A roll of 0 from randomRange(0, 30) logs an event. A first event on a cell raises its
        // stat 2 and logs flag 1. A repeat event on a cell logs flag 2, resets stat 2 and records
        // the cell in boardC. Column 7 stops that at 2 per team.
        if (GameEngine.randomRange(0, 30) == 0 && freeFlag) {
            if (GameEngine.getStat(cell, 2) > 0) {
                // When column 7 is already 2, column 6 is decremented instead; nothing is logged
                // in that case.
                if (boardA[(side == homeSide ? 0 : 1)][7] < 2) {
                    addNameEntry(side == homeSide ? 0 : 1,
                            new StringBuffer().append("").append(accumulatedScore / 60).append("'")
                                    .append(GameEngine.getLabel(cell, 1)).toString(),
                            2);
                    boardA[(side == homeSide ? 0 : 1)][7]++;
                    GameEngine.setStat(cell, 2, 0);
                    // Appends to boardC with a post-increment, so boardCCount always equals the
                    // number of stored cells.
                    boardC[boardCCount++] = (short) cell;
                } else {
                    boardA[(side == homeSide ? 0 : 1)][6]--;
                }
            } else {
                boardA[(side == homeSide ? 0 : 1)][6]++;
                addNameEntry(side == homeSide ? 0 : 1,
                        new StringBuffer().append("").append(accumulatedScore / 60).append("'")
                                .append(GameEngine.getLabel(cell, 1)).toString(),
                        1);
                GameEngine.setStat(cell, 2, GameEngine.getStat(cell, 2) + 1);
            }
        } else if (GameEngine.randomRange(0, 99) == 0 && freeFlag && boardA[(side == homeSide ? 0 : 1)][7] < 2) {
            addNameEntry(side == homeSide ? 0 : 1,
                    new StringBuffer().append("").append(accumulatedScore / 60).append("'")
                            .append(GameEngine.getLabel(cell, 1)).toString(),
                    2);
            boardA[(side == homeSide ? 0 : 1)][7]++;
            GameEngine.setStat(cell, 2, 0);
            boardC[boardCCount++] = (short) cell;
        }

        // Counted on every call with a visible cell, event or not: column 5 goes to the rolling
        // side and column 4 to attackSide's row.
        if (freeFlag) {
            boardA[(side == homeSide ? 0 : 1)][5]++;
            boardA[(attackSide == homeSide ? 0 : 1)][4]++;
        }
    }

    /**
     * Appends to a fixed-size list per team. Once the list is full it scrolls, dropping the oldest
     * entry. For example, a three-slot list holding A, B, C becomes B, C, D after adding D, and
     * the count stays at the list length.
     */
    public static void addNameEntry(int team, String name, int flag) {
        // list full: scroll the entries up and put the new one last
        if ((team == 0 ? leftFlag : rightFlag) >= playerNames[team].length) {
            for (int j = 0; j < playerNames[team].length - 1; j++) {
                playerNames[team][j] = playerNames[team][j + 1];
                nameOffsets[team][j] = nameOffsets[team][j + 1];
            }
            if (team == 0) {
                leftFlag = (byte) playerNames[team].length;
            } else {
                rightFlag = (byte) playerNames[team].length;
            }
            playerNames[team][playerNames[team].length - 1] = name;
            nameOffsets[team][playerNames[team].length - 1] = (byte) flag;
        } else {
            playerNames[team][team == 0 ? leftFlag : rightFlag] = name;
            nameOffsets[team][team == 0 ? leftFlag : rightFlag] = (byte) flag;
            if (team == 0) {
                leftFlag++;
            } else {
                rightFlag++;
            }
		}
	}

    /**
     * Runs once per frame. It advances the animation counter and the match clock, then marks dirty
     * regions and draws the selected view. It draws the shared footer and clock, and finally reads
     * the speed, pause and view-toggle keys, which change state for the next frame.
     */
    public static void renderFrame() {
        // The post-increment compares the old frameTick with 5 - previousMode. At mode 4
        // animFrame2 advances every 2 frames, and at mode 1 every 5 frames. When speedTable gives
        // 0 it does not advance.
        if (speedTable[previousMode] != 0
                && frameTick++ == 5 - previousMode) {
			animFrame2++;
			frameTick = 0;
		}

        // The real-time gap is scaled by speedTable[previousMode] and added only when under one
        // second. A long stall therefore does not jump the clock, and a frame with hideMarked set
        // is skipped once, then the flag is cleared.
        if (!GameEngine.hideMarked
                && GameEngine.elapsedTime - lastUpdateTime < 1000L) {
			elapsedMillis = (int) (elapsedMillis
                    + (GameEngine.elapsedTime - lastUpdateTime) * speedTable[previousMode]);
		}
		if (GameEngine.hideMarked) {
			GameEngine.hideMarked = false;
		}

        // Always updated, so the next frame measures only its own gap even when this one was
        // skipped.
        lastUpdateTime = GameEngine.elapsedTime;
        Archive.markDirty(26, 2, 18, 18);
		Archive.markDirty(10, 150, 16, 11);
		Archive.markDirty(10, 148, 16, 11);
		Archive.markDirty(18, 25, 93, 80);

        Archive.markDirty(73, 0, 35, 14);

        // Bit 8 is set by the view-toggle key. The next frame repaints the whole 128x160 screen,
        // and the assignment clears every flag bit, not just bit 8.
        if ((dirtyFlags & 8) != 0) {
			Archive.markDirty(0, 0, 128, 160);
			dirtyFlags = 0;
		}

        // This view draws the event log, a notice line and a split bar; the else branch draws the
        // stats table instead.
        if (showStats) {
            Archive.markDirty(0, 99, 128, 21);
            Archive.markDirty(0, 107, 128, 42);
            ScreenFlow.drawBackground();
            GameEngine.menuItems[5].drawFrame(GameEngine.graphics,10, 2, 0, 0, 0, 0);
            GameEngine.drawSmallPanel(0, 101, 64);
            GameEngine.drawHeaderBar(102,64);
            Archive.setClip(GameEngine.graphics, 0, 0, 128,
                    160);
            GameEngine.graphics.setColor(0);
            Archive.drawLine(GameEngine.graphics, 64, 116, 64,
                    144);
            GameEngine.drawTextBox(GameEngine.graphics,
                    new StringBuffer().append(boardA[0][0]).append(":").append(boardA[1][0]).toString(),
                    37, 2, 0, 2, 1);
            GameEngine.drawGlyphRun(GameEngine.graphics, sidesSwapped ? rightKills : leftKills, 1,
					55);
            GameEngine.drawGlyphRun(GameEngine.graphics, sidesSwapped ? leftKills : rightKills, 111,
					55);
            GameEngine.drawFocusBox(GameEngine.graphics, 1, 55);
			GameEngine.drawTextBox(GameEngine.graphics,
                    GameEngine.getShortName(leftKills), 27, 8, 0,
					12, 3);
            GameEngine.drawFocusBox(GameEngine.graphics, 111, 55);
			GameEngine.drawTextBox(GameEngine.graphics,
                    GameEngine.getShortName(rightKills), 48, 8, 0,
					9, 3);
            int selection = GameEngine.stepWrapped(64, 4, lastMenuSelection,
					3, true);
            GameEngine.eventFlags[0] = (byte) GameEngine.stepWrapped(64, 4,
                    GameEngine.eventFlags[0], 3, true);

			if (selection != lastMenuSelection) {
				lastMenuSelection = selection;
                Archive.markDirty(14, 11, 106, 11);
			}
            // Only marks the header region dirty when the stepped selection value changes.
            GameEngine.menuItems[5].drawFrame(GameEngine.graphics, 21, -14, 11, 0, 0, 0);
            GameEngine.drawTextBox(GameEngine.graphics,
                    GameEngine.getString(codeIndexes[GameEngine.eventFlags[0]]), 59, 20, 0,
					10, 3);
			if (sidesSwapped) {

                // Frame 27 plus animFrame2 mod 22 cycles through 22 frames; sidesSwapped only
                // changes the fifth argument to 1.
                GameEngine.menuItems[2].drawFrame(GameEngine.graphics,
						27 + animFrame2 % 22, 64, 60, 1, 0, 0);
			} else {

                GameEngine.menuItems[2].drawFrame(GameEngine.graphics,
						27 + animFrame2 % 22, 64, 60, 0, 0, 0);
			}
			// Row 0 entries sit at x 5 and row 1 at x 69; sidesSwapped exchanges the two.
			for (int row = 0; row < playerNames.length; row++) {
				for (int col = 0; col < playerNames[row].length; col++) {
					if (playerNames[row][col] != null) {
						// Names over 14 characters are cut permanently to 6 characters in the
						// array, unless focusState equals screenId + row.
						if (playerNames[row][col].length() > 14
                                && GameEngine.focusState != GameEngine.screenId + row) {
							playerNames[row][col] = playerNames[row][col].substring(0,
									6);
						}

						// Names over 8 characters use drawLabelSlot with slot id row*3+col once
						// clock exceeds lastMessageTime by more than 5; otherwise they use plain
						// drawTextBox.
						if (playerNames[row][col].length() > 8
                                && GameEngine.clock - lastMessageTime > 5) {
							if (sidesSwapped) {
                                GameEngine.drawLabelSlot(GameEngine.graphics, playerNames[row][col],
										row == 0 ? 69 : 5,
										107 + col * 10 + 10, 49, 5, 1,
										row * 3 + col);
							} else {
                                GameEngine.drawLabelSlot(GameEngine.graphics, playerNames[row][col],
										row == 0 ? 5 : 69,
										107 + col * 10 + 10, 49, 5, 1,
										row * 3 + col);
							}
						} else {
                            GameEngine.drawTextBox(GameEngine.graphics, playerNames[row][col],
											sidesSwapped && row == 0 || (!sidesSwapped)
													&& row != 0
											? 69
											: 5,
									107 + col * 10 + 3 + 10, 0, 1, 1);
						}
                        Archive.setClip(GameEngine.graphics, sidesSwapped && row == 0
								|| (!sidesSwapped) && row != 0 ? 114 : 50, 107 + col
                                * 10 + 10, 10, 10);
                        // The clip is a 10x10 box and the image is shifted up by nameOffsets times
                        // 10. For flag 2 on column 0, the image is drawn at y 97 under a clip at y
                        // 117, showing image rows 20..29.
                        Archive.drawImage(GameEngine.graphics, GameEngine.frameImage, sidesSwapped && row == 0
								|| (!sidesSwapped) && row != 0 ? 114 : 50, 117 + col
                                * 10 - nameOffsets[row][col] * 10,
								0);
					}
				}
			}
			// Notices 1 to 3 use string id 951 + noticeType. Types 1 and 2 fill TEAM with a short
			// name and type 3 fills KEY_NAME with a cell label. noticeTimer counts only frames
			// drawn in this view and clears the notice after 20.
			switch (noticeType) {
			case 1:
			case 2:
			case 3:
				String label;
				if (noticeType != 2 && noticeType != 1) {
                    label = GameEngine.replaceTokens(GameEngine.getString(920 + 31 + noticeType),
                            "KEY_NAME", GameEngine.getLabel(noticeValue, 1));
				} else {
                    label = GameEngine.replaceTokens(GameEngine.getString(920 + 31 + noticeType),
                            "TEAM", GameEngine.getShortName(noticeValue));
				}

				noticeTimer++;
                GameEngine.drawTextLine(label, 64, 102, 6, 2, 1);
				if (noticeTimer == 20) {
					noticeType = 0;
					noticeTimer = 0;
				}
			}
            Archive.markDirty(18, 98, 92, 2);
            // Pixel split of the 92-wide bar from column 8 of both rows: 30 and 70 give 30*92/100
            // = 27. The bar is filled with one colour, then the right part is overdrawn with the
            // other.
            int split = boardA[sidesSwapped ? 1 : 0][8] * 92
                    / (boardA[0][8] + boardA[1][8]);
            GameEngine.drawFilledPanel(17, 97, 94, 4, 0);
            GameEngine.drawFilledPanel(18, 98, 92, 2,
					sidesSwapped ? 15553548 : 13881549);
            GameEngine.drawFilledPanel(split + 18, 98, 92 - split, 2,
					sidesSwapped ? 13881549 : 15553548);

        } else {
            // Stats-table view: the same header as the log view, then per-side totals and ten
            // comparison rows.
            Archive.markDirty(7, 27, 114, 117);
            ScreenFlow.drawBackground();
            GameEngine.menuItems[5].drawFrame(GameEngine.graphics,10, 2, 0, 0, 0, 0);
            GameEngine.drawTextBox(GameEngine.graphics, new StringBuffer().append(boardA[0][0]).append(":")
                    .append(boardA[1][0]).toString(), 37, 2,
                    0, 2, 1);

            GameEngine.drawTextBox(GameEngine.graphics, GameEngine.getShortName(leftKills), 27,
					8, 0, 12, 3);
            GameEngine.drawTextBox(GameEngine.graphics, GameEngine.getShortName(rightKills), 48,
					8, 0, 9, 3);

           	GameEngine.drawTextBox(GameEngine.graphics, GameEngine.getShortName(leftKills), 27,
					8, 0, 12, 3);

            int selection = GameEngine.stepWrapped(64, 4, lastMenuSelection,
					3, true);
            GameEngine.eventFlags[0] = (byte) GameEngine.stepWrapped(64, 4,
                    GameEngine.eventFlags[0], 3, true);

			if (selection != lastMenuSelection) {
				lastMenuSelection = selection;
                Archive.markDirty(14, 11, 106, 11);
			}
            GameEngine.menuItems[5].drawFrame(GameEngine.graphics, 21, -14, 11, 0, 0, 0);
            GameEngine.drawTextBox(GameEngine.graphics,
                    GameEngine.getString(codeIndexes[GameEngine.eventFlags[0]]), 59, 20, 0,
					10, 3);
            GameEngine.drawPanel(7, 27, 117, 2);
            GameEngine.drawGlyphRun(GameEngine.graphics, leftKills, 32, 42);
            GameEngine.drawGlyphRun(GameEngine.graphics, rightKills, 81, 42);
            GameEngine.drawFocusBox(GameEngine.graphics, 32, 42);
			GameEngine.drawTextBox(GameEngine.graphics, 
                    GameEngine.getShortName(leftKills), 9, 60
							+ GameEngine.footerOffsets[0] - 2 - 7, 0, 9, 1);
            GameEngine.drawFocusBox(GameEngine.graphics, 81, 42);
			GameEngine.drawTextBox(GameEngine.graphics,
                    GameEngine.getShortName(rightKills), 119, 60
							+ GameEngine.footerOffsets[0] - 2 - 7, 0, 12, 1);
            GameEngine.drawTextBox(GameEngine.graphics,
                    new StringBuffer().append("").append(boardA[0][0]).append("      ")
                            .append(boardA[1][0]).toString(),
                    67, 60 + GameEngine.footerOffsets[0] - 2 - 7, 0, 10, 1);
            GameEngine.drawTextBox(GameEngine.graphics, " : ", 66, 60 + GameEngine.footerOffsets[0]
					- 2 - 7, 0, 10, 1);
			int statIndex = 1;
            try {
                // Row n shows column n of both sides at y = 8n + 54, with the name from string id
                // n + 14. Any exception ends the loop, so later rows are not drawn that frame.
                for (; statIndex <= 10; statIndex++) {
                    String statName = GameEngine.getString(statIndex + 15 - 1);
                    int left = boardA[0][statIndex];
                    int right = boardA[1][statIndex];
                    if (statIndex == 8) {
                        // Column 8 is shown as shares of the total: 45 and 55 give 45% and 55%.
                        left = (left * 100) / (left + right);
                        right =  100 - left;
                    } else if (statIndex > 8) {
                        // Columns 9 and 10 are shown as a percentage of columns 11 and 12, and
                        // only when positive: 3 over 12 shows 25%.
                        left = left > 0 ? left * 100 / boardA[0][statIndex + 2] : left;
                        right = right > 0 ? right * 100 / boardA[1][statIndex + 2] : right;
                    }

                    GameEngine.drawTextBox(GameEngine.graphics,
                            new StringBuffer().append("").append(left).append(statIndex >= 8 ? '%' : ' ')
                                    .toString(),
                            11, (statIndex << 3) + 61 - 7, 0, 1,
                            left > right ? 1 : 0);

                    GameEngine.drawTextBox(GameEngine.graphics,
                            new StringBuffer().append("").append(right).append(statIndex >= 8 ? '%' : ' ')
                                    .toString(),
                            117, (statIndex << 3) + 61 - 7, 0, 4,
                            left < right ? 1 : 0);

                    // Rows 7 and 6 draw a 10x10 tile of frameImage, shifted 18 and 9 pixels,
                    // instead of a text name.
                    if (statIndex == 7) {
                        Archive.setClip(GameEngine.graphics, 60, (statIndex << 3) + 61 - 2 - 7,
								10, 10);
                        GameEngine.graphics.drawImage(GameEngine.frameImage, 60, (statIndex << 3) + 61
                                - 2 - 18 - 7, 0);
                    } else if (statIndex == 6) {
                        Archive.setClip(GameEngine.graphics, 60, (statIndex << 3) + 61 - 2 - 7,
								10, 10);
                        GameEngine.graphics.drawImage(GameEngine.frameImage, 60, (statIndex << 3) + 61
                                - 2 - 9 - 7, 0);
                    } else if (statName.length() > 12) {
                        GameEngine.drawLabelSlot(GameEngine.graphics, statName, 32,
								(statIndex << 3) + 61 - 7 - 2, 64, 5, 1,
								statIndex);
					} else {
                        GameEngine.drawTextBox(GameEngine.graphics, statName, 64,
								(statIndex << 3) + 61 - 7, 0, 2, 0);
					}
				}
            } catch (Exception ex) {
                ex.printStackTrace();
                System.out.println(ex);
            }
            Archive.markDirty(18, 144, 92, 2);
            // Same split bar as the log view, but always based on row 0 with fixed colours, and
            // placed lower, at y 144.
            int split = boardA[0][8] * 92
                    / (boardA[0][8] + boardA[1][8]);
            GameEngine.drawFilledPanel(17, 143, 94, 4, -1);
            GameEngine.drawFilledPanel(18, 144, 92, 2, 13881549);
            GameEngine.drawFilledPanel(split + 18, 144, 92 - split, 2, 15553548);
		}
		// The footer message id depends on whether previousMode is 0.
		if (previousMode == 0) {
			ScreenFlow.setMessage(936 + 30);

		} else {
			ScreenFlow.setMessage(936 + 19);
		}
        GameEngine.menuItems[5].drawFrame(GameEngine.graphics,13, 0, 151, 0, 0, 0);

        Archive.setClip(GameEngine.graphics, 73, 0, 34, 30);
        GameEngine.graphics.setColor(15604772);
        Archive.drawShape(GameEngine.graphics, 65, 6, 0, 0);

        // Formats elapsedMillis as zero-padded mm:ss: 754000 gives "12:34". Minutes grow past two
        // digits without padding.
        scratchBuffer.delete(0, scratchBuffer.length());
        if (elapsedMillis / 60000 < 10) {
            scratchBuffer.append('0');
        }
        scratchBuffer.append(elapsedMillis / 60000);
        scratchBuffer.append(':');
        if (elapsedMillis / 1000 % 60 < 10) {
            scratchBuffer.append('0');
        }
        scratchBuffer.append(elapsedMillis / 1000 % 60);
        GameEngine.drawTextBox(GameEngine.graphics,
                scratchBuffer.toString(), 90 - 4, 4, 0,
				18, 3);
		// Resets the counter so it does not grow without bound.
		if (animFrame2 > 10000) {
			animFrame2 = 0;
		}

        // Cycles previousMode 1 to 4 and back to 1; from 0 it goes to 1. frameTick is reset so the
        // new cadence starts cleanly.
        if (GameEngine.handleKeyAction(8192)) {
            GameEngine.playTrack(11);
			if (++previousMode > 4) {
				previousMode = 1;
			}
			frameTick = 0;
		}
        // Toggles between 0 and the remembered speed, defaulting to 1 when none is stored yet.
        if (GameEngine.handleKeyAction(256)) {
			if (previousMode != 0) {
				lastSpeedIndex = previousMode;
				previousMode = 0;
			} else {
				if (lastSpeedIndex == 0) {
					lastSpeedIndex = 1;
				}
				previousMode = lastSpeedIndex;
			}
			frameTick = 0;
		}

        GameEngine.menuItems[5].drawFrame(GameEngine.graphics,13, 0, 189, 0, 0, 0);
        // Shows the table entry divided by 15 with an "x": an entry of 30 shows "2x".
        GameEngine.drawTextBox(GameEngine.graphics,
                new StringBuffer().append(speedTable[previousMode] / 15).append("x").toString(),
                20 - 3, 147 + 3, 0, 2, 0);
        GameEngine.menuItems[5].drawFrame(GameEngine.graphics,14, 113, 151, 0, 0, 0);
        GameEngine.graphics.setColor(16777215);

        // Switches views and sets bit 8 so the next frame repaints the full screen.
        if (GameEngine.handleKeyAction(2048)) {
            GameEngine.playTrack(11);
            showStats = !showStats;
            dirtyFlags |= 8;
        }
    }

    // 检查按键
    public static boolean isKeyBlocked(int key) {
        // Returns true only when none of the lock or menu flags is set and the key is absent from
        // blockedKeys; otherwise it returns false.
        if (key == 134 && isMenuOpen) {
            return false;
        }

        if (inputLockA || inputLockB || inputLockC || isDirty2 || isMenuOpen) {
            return false;
        }

        for (int i = 0; i < blockedKeys.length; ++i) {
            if (blockedKeys[i] == key)
                return false;
        }
        return true;
	}

    /**
     * The first value is counterU + bonusBase - counterR passed through formatAmount, and the
     * second is gold as plain digits.
     */
    public static void drawScoreHeader() {
        GameEngine.menuItems[9].drawFrame(GameEngine.graphics,13, 33, 0, 0, 0, 0);

        GameEngine.drawTextBox(GameEngine.graphics, GameEngine.formatAmount(GameEngine.counterU + GameEngine.bonusBase -
                GameEngine.counterR, true), 58, 2, 0, 2, 1);
        GameEngine.drawTextBox(GameEngine.graphics, new StringBuffer().append(gold).append("").toString(),
                107, 2, 0, 2, 1);

    }

    private static final String RECORD_STORE_NAME = "rfm_shop";
    private static final int SAVE_PLAYER = 1;

    // 0 读取存档, 1 存储档案
    public static void accessBoards(boolean save) {
        try {

            GameEngine.recordStore = RecordStore.openRecordStore(RECORD_STORE_NAME, true);
            if (save) {
                if (GameEngine.recordStore.getNumRecords() == 0) {
                    toLevelBucket(25);
                    savedLevel = 0;
                    resetSavedLevel();
                    GameEngine.recordStore.addRecord(recordBuffer, 0, 61);
                }
                GameEngine.recordStore.setRecord(SAVE_PLAYER, recordBuffer, 0, 61);
            } else {
                if (GameEngine.recordStore.getNumRecords() > 0) {
                    // Only these four fields are copied out of the buffer; the slot shorts stay in
                    // recordBuffer and are read on demand through readSlotValue.
                    GameEngine.recordStore.getRecord(SAVE_PLAYER, recordBuffer, 0);
                    gold = GameEngine.readInt(recordBuffer, 2);
                    savedLevel = GameEngine.readInt(recordBuffer, 57);
                    savedSettingA = (byte)recordBuffer[0];
                    savedSettingB = (byte)recordBuffer[1];
                } else {
                    toLevelBucket(25);
                    savedLevel = 0;
                    resetSavedLevel();
                    GameEngine.recordStore.addRecord(recordBuffer, 0, 61);
                }
            }
            GameEngine.recordStore.closeRecordStore();
        } catch (Exception e) {
        }
    }

    /**
     * Keeps gold and its copy at bytes 2..5 of recordBuffer equal; nothing is persisted until
     * accessBoards is called.
     */
    public static void toLevelBucket(int value) {
        int offset = 2;
        int groupValue = value;
        GameEngine.writeInt(recordBuffer, offset, groupValue);
        gold = value;
    }

    /**
     * Zeroes the savedLevel int at bytes 57..60 and the matching field.
     */
    private static void resetSavedLevel() {
        int resetValue = 0;

        GameEngine.writeInt(recordBuffer, 57, resetValue);
        savedLevel = 0;
    }

    /**
     * Slots are 3 bytes apart and start at byte 7: slot 0 at 7, slot 1 at 10. The short occupies
     * the last two bytes of each 3-byte group.
     */
    private static int readSlotValue(int slot) {
        int offset = 6 + slot * 3 + 1;
        return GameEngine.readShort(recordBuffer, offset);
    }
    /**
     * Changes the slot by exactly 1 in recordBuffer only. The value is cast to short, so it wraps
     * on overflow, and it reaches the store only through accessBoards(true).
     */
    private static void adjustSlot(int slot, boolean increase) {
        int offset = 6 + slot * 3 + 1;
        int current = readSlotValue(slot);

        int newValue = increase ? ++current : --current;
        GameEngine.writeShort(recordBuffer, offset, (short) newValue);
    }

}
