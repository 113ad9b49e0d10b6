/*
 * Drives the per-frame update and drawing of menu, list, bid and season-transition screens. Each
 * update method switches on the shared static screen id, reads keys through GameEngine, and
 * changes screen only through setScreen, which resets cursor, scroll, pager and dialog state and
 * then runs setup for the target. The fields cursor, page, dirtyFlags, listCount and slotList are
 * shared, so one method often fills data that the next screen's drawer reads on its first frame.
 * Multi-frame jobs (the rollover on screen 66, runStorageStep, runRecordStep) use page as a step
 * counter that advances once per call. Saved data lives in MIDP record stores, each holding its
 * contents in record 1.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.rms.RecordStore;

/**
 * All members are static, and fields such as screen, cursor, page and dirtyFlags come from the
 * GameState hierarchy, so every method here reads and writes one global UI state.
 */
public final class ScreenFlow extends GameState {
   /**
    * Returns floor(log2(value >> shift)) + shift - 5 for a shifted value above 1; if value >>
    * shift is 1 or less the loop never runs and the result is shift - 5. Example: value 64 with
    * shift 2 gives remaining 16 and shift -3, and four halvings (8, 4, 2, 1) raise shift to 1.
    */
   public static int floorLog2Shifted(int value, int shift) {
      int remaining = value >> shift;
      shift -= 5;
      // Each pass halves remaining before testing it, so the number of passes equals the index of
      // its highest set bit rather than its bit length.
      while ((remaining >>= 1) > 0) {
         shift++;
      }
      return shift;
   }

   /**
    * Per-frame handler for screen ids 256 to 265. Only screen 264 clears the screen first; the
    * others draw over the previous frame and rely on Archive.fillRect to repaint just the regions
    * that changed.
    */
   public static void updateMainMenu() {
      if (screen == 264) {
         clearScreen();
      }
      switch (screen) {
         case 256:
            GameEngine.activeTeam = GameEngine.teamIds[GameEngine.selTeam];
            // The menu body is repainted only when the highlighted row changes; lastCursor is then
            // synced so the next frame skips the fill.
            if (cursor != lastCursor) {
               Archive.fillRect(2, 32, 128, 107);
               lastCursor = cursor;
            }
            setFlags(95, true);
            // Team headers and rows are drawn only while no confirmation dialog covers them. The
            // two showTeam calls swap order with flipSides, so the selTeam and altTeam headers
            // trade drawing positions.
            if (!dialogOpen) {
               if (GameEngine.flipSides) {
                  GameEngine.showTeam(GameEngine.teamIds[GameEngine.altTeam]);
               } else {
                  GameEngine.showTeam(GameEngine.teamIds[GameEngine.selTeam]);
               }
               if (GameEngine.flipSides) {
                  GameEngine.showTeam(GameEngine.teamIds[GameEngine.selTeam]);
               } else {
                  GameEngine.showTeam(GameEngine.teamIds[GameEngine.altTeam]);
               }
               setMessage(934);
               // Rows are added with y values from 37 to 127 in steps of 15, one per cursor index
               // 0 to 6; row 3 (y 82) is added last, but the on-screen order still matches the
               // cursor index.
               addMenuItem(GameEngine.getText(249), 37, cursor == 0);
               addMenuItem(GameEngine.getText(477), 52, cursor == 1);
               addMenuItem(GameEngine.getText(877), 67, cursor == 2);
               addMenuItem(GameEngine.getText(478), 97, cursor == 4);
               addMenuItem(GameEngine.getText(479), 112, cursor == 5);
               addMenuItem(GameEngine.getText(484), 127, cursor == 6);
               addMenuItem(GameEngine.getText(982), 82, cursor == 3);
            }
            // The dialog opened by rows 1 and 2 captures all input; nothing below runs while it is
            // open. Key 256 with dialogResult 0 switches GameEngine to mode 4 and raises the
            // reload and redraw flags; any other result closes it and sets bit 8 of dirtyFlags so
            // the menu is repainted.
            if (dialogOpen) {
               drawPanelChoice(881, 0, -1, 2);
               if (GameEngine.isKeyPressed(256)) {
                  if (dialogResult == 0) {
                     GameEngine.setMode(4);
                     reloadFlag = true;
                     redrawFlag = true;
                     return;
                  }
                  dirtyFlags |= 8;
                  dialogOpen = false;
               }
               return;
            }
            // pendingLoad is raised when a row needs save data that does not exist; its notice
            // panel blocks the menu until key 256 dismisses it.
            if (pendingLoad) {
               drawPanel(1103, 1, 1);
               if (GameEngine.isKeyPressed(256)) {
                  pendingLoad = false;
                  dirtyFlags |= 8;
               }
               return;
            }
            // Keys with masks 1 and 16 move the highlight over the seven rows; key 8448 acts on
            // the row and key 4096 leaves to screen 134.
            cursor = GameEngine.pickIndex(1, 16, cursor, 7, true);
            if (GameEngine.isKeyPressed(8448)) {
               switch (cursor) {
                  case 0:
                     // Rows 0 to 2 all need save data; without it they raise pendingLoad and
                     // return, so the notice appears on the next frame.
                     if (!hasSaveData()) {
                        pendingLoad = true;
                        return;
                     }
                     // Before row 0 starts mode 4, every nameTable cell is blanked and every
                     // idTable cell set to -1, so no names or ids from an earlier run remain.
                     for (int row = 0; row < nameTable.length; row++) {
                        for (int col = 0; col < nameTable[row].length; col++) {
                           nameTable[row][col] = "";
                           idTable[row][col] = -1;
                        }
                     }
                     GameEngine.setMode(4);
                     resetFlag = true;
                     subState = 1;
                     reloadFlag = false;
                     nextSub = 1;
                     break;
                  case 1:
                     if (!hasSaveData()) {
                        pendingLoad = true;
                        return;
                     }
                     Archive.fillRect(0, 0, 128, 160);
                     dialogOpen = true;
                     // Row 1 wipes the full 128 by 160 area and opens the dialog with subState 1;
                     // row 2 opens it without the wipe and with subState 0. The dialogOpen branch
                     // above acts on the choice on a later frame.
                     subState = 1;
                     break;
                  case 2:
                     if (!hasSaveData()) {
                        pendingLoad = true;
                        return;
                     }
                     dialogOpen = true;
                     subState = 0;
                     break;
                  case 3:
                     setScreen(67108867);
                     break;
                  case 4:
                     setScreen(257);
                     break;
                  case 5:
                     setScreen(258);
                     break;
                  case 6:
                     setScreen(262);
                     break;
                  default:
                     break;
               }
            } else if (GameEngine.isKeyPressed(4096)) {
               setScreen(134);
            }
            // Besides the menu keys, three direct bindings (keyA, keyB, keyC) set menuMode 3, 2 or
            // 1 and jump to the lineup screen 265. Each branch re-checks keyReady before matching
            // its key.
            GameEngine.readKeys();
            if (GameEngine.keyReady) {
               GameEngine.handleKeys();
               if (GameEngine.keyReady && GameEngine.matchKey(GameEngine.keyA)) {
                  // lineupFlags holds 11 entries per side: index 0 plus the ten set by the loop.
                  // keyA sets side 0 to all 1 and side 1 to all 0 when flipSides is on, and the
                  // reverse when it is off; keyC does the opposite of keyA; keyB sets both sides
                  // to all 1.
                  GameEngine.menuMode = 3;
                  if (GameEngine.flipSides) {
                     lineupFlags[0][0] = 1;
                     lineupFlags[1][0] = 0;
                     for (int n = 0; n < 10; n++) {
                        lineupFlags[0][n + 1] = 1;
                        lineupFlags[1][n + 1] = 0;
                     }
                  } else {
                     lineupFlags[0][0] = 0;
                     lineupFlags[1][0] = 1;
                     for (int n = 0; n < 10; n++) {
                        lineupFlags[0][n + 1] = 0;
                        lineupFlags[1][n + 1] = 1;
                     }
                  }
                  setScreen(265);
               }
               if (GameEngine.keyReady && GameEngine.matchKey(GameEngine.keyB)) {
                  GameEngine.menuMode = 2;
                  lineupFlags[0][0] = 1;
                  lineupFlags[1][0] = 1;
                  for (int n = 0; n < 10; n++) {
                     lineupFlags[0][n + 1] = 1;
                     lineupFlags[1][n + 1] = 1;
                  }
                  setScreen(265);
               }
               if (GameEngine.keyReady && GameEngine.matchKey(GameEngine.keyC)) {
                  GameEngine.menuMode = 1;
                  if (GameEngine.flipSides) {
                     lineupFlags[0][0] = 0;
                     lineupFlags[1][0] = 1;
                     for (int n = 0; n < 10; n++) {
                        lineupFlags[0][n + 1] = 0;
                        lineupFlags[1][n + 1] = 1;
                     }
                  } else {
                     lineupFlags[0][0] = 1;
                     lineupFlags[1][0] = 0;
                     for (int n = 0; n < 10; n++) {
                        lineupFlags[0][n + 1] = 1;
                        lineupFlags[1][n + 1] = 0;
                     }
                  }
                  setScreen(265);
               }
               return;
            }
            break;
         case 257:
            // handleConfirm returns true when the list should be closed, by its back key or an
            // accepted confirmation, which brings the user back to the menu.
            if (handleConfirm(GameEngine.userId)) {
               setScreen(256);
            }
            // Key 1024 clears pending input, sets transition 8 and jumps to screen 67108867,
            // returning at once so nothing else in this frame acts on the old screen.
            if (GameEngine.isKeyPressed(1024)) {
               GameEngine.clearInput();
               GameEngine.setTransition(8);
               setScreen(67108867);
               return;
            }
            break;
         case 258:
            // keepCursor makes setScreen restore the menu cursor stored in cursorMemory instead of
            // resetting it to 0.
            if (Actions.handleConfirmB(GameEngine.userId)) {
               GameEngine.keepCursor = true;
               setScreen(256);
            }
            if (GameEngine.isKeyPressed(1024)) {
               GameEngine.clearInput();
               GameEngine.setTransition(8);
               setScreen(67108867);
               return;
            }
            break;
         case 262:
            if (handleConfirm(GameEngine.activeTeam)) {
               setScreen(256);
               return;
            }
            break;
         case 264:
            // Panel 246 leaves its choice in dialogResult. On confirm, results 1 and 2 switch
            // GameEngine to mode 6, result 0 opens screen 257, and any other result leaves the
            // screen as it is.
            drawPanel(246, 4, 2);
            fullRedraw = true;
            if (GameEngine.isKeyPressed(8448)) {
               if (dialogResult != 2 && dialogResult != 1) {
                  if (dialogResult == 1) {}
                  if (dialogResult == 0) {
                     setScreen(257);
                     return;
                  }
                  if (dialogResult == 1) {
                     return;
                  }
                  break;
               }
               GameEngine.setMode(6);
               return;
            }
            break;
         case 265:
            // Lineup screen: each frame updates the help line and lets keys 64 and 4 move page
            // between its two values. Key 8192 resets the lineup and, when flipSides is on, turns
            // the price settings in teamRanks and the money total into a payout.
            inUpdate = true;
            Actions.updateLineupHelp();
            page = GameEngine.pickIndex(64, 4, page, 2, true);
            if (GameEngine.isKeyPressed(8192)) {
               // rebuilding stays true only while Actions.resetLineup runs, and lastRow and
               // lastCol are set to -1 just before it.
               rebuilding = true;
               lastRow = -1;
               lastCol = -1;
               Actions.resetLineup();
               rebuilding = false;
               if (GameEngine.flipSides) {
                  if (GameEngine.flipSides) {
                     int priceRank;
                     // squadType picks which of the five teamRanks entries becomes the rate: type
                     // 1 uses entry 4, down to type 5 using entry 0. teamRanks is filled from
                     // priceValues by the price editor in drawPlayerPanel view 5 and reset to
                     // defaultRank by runStorageStep.
                     switch (GameEngine.squadType) {
                        case 1:
                           priceRank = teamRanks[4];
                           break;
                        case 2:
                           priceRank = teamRanks[3];
                           break;
                        case 3:
                           priceRank = teamRanks[2];
                           break;
                        case 4:
                           priceRank = teamRanks[1];
                           break;
                        case 5:
                           priceRank = teamRanks[0];
                           break;
                        default:
                           priceRank = -1;
                           break;
                     }
                     int rate = priceRank;
                     // Type 4 and any other type fall back to a rate of 30; the rate is applied
                     // per thousand of revenue below.
                     if (GameEngine.squadType == 4 || rate == -1) {
                        rate = 30;
                     }
                     int tier = 0;
                     // revenue starts as the money total and may be cut by a price penalty; tier
                     // selects a base price from one of three tables, and noPenalty 1 skips the
                     // penalty.
                     long revenue = money;
                     int ownPos = -1;
                     int rivalPos = -1;
                     int noPenalty = 0;
                     // price starts as teamRanks[4] and each case replaces it with the entry
                     // matching its squadType, so it equals the rate's source entry for types 1,
                     // 2, 3 and 5; type 4 keeps teamRanks[1] as price while its rate is forced to
                     // 30.
                     int price = teamRanks[4];
                     switch (GameEngine.squadType) {
                        case 1:
                        case 5:
                           {
                              price = teamRanks[GameEngine.squadType == 5 ? 0 : 4];
                              byte[] order;
                              // makeOrder(24, selRecord) yields 24 team ids in order; the scan
                              // records the position of the user's team (defaultId when userId is
                              // -1) and, for type 1, of altId, stopping once both are found. Type
                              // 5 stops at the user's position since it needs no rival.
                              int length = (order = makeOrder(24, GameEngine.selRecord)).length;
                              int ownId;
                              if ((ownId = GameEngine.userId) == -1) {
                                 ownId = defaultId;
                              }
                              for (int n = 0; n < length && (ownPos == -1 || rivalPos == -1); n++) {
                                 if (order[n] == ownId) {
                                    ownPos = n;
                                    if (GameEngine.squadType == 5) {
                                       break;
                                    }
                                 }
                                 if (GameEngine.squadType == 1 && order[n] == GameEngine.altId) {
                                    rivalPos = n;
                                 }
                              }
                              // Positions fall into groups of 8, so position 13 is in group 1.
                              // MatchScreen.rowPos turns position and group into a row; type 1
                              // looks both rows up in distTable, while type 5 uses 3 minus the
                              // user's row, so row 0 gives tier 3. For type 5 rivalPos stays -1
                              // and only the user's row is used.
                              int ownGroup = ownPos / 8;
                              int rivalGroup = rivalPos / 8;
                              int ownRow = MatchScreen.rowPos(ownPos, ownGroup);
                              int rivalRow = MatchScreen.rowPos(rivalPos, rivalGroup);
                              if (GameEngine.squadType == 1) {
                                 tier = distTable[ownRow][rivalRow];
                                 break;
                              }
                              tier = 3 - ownRow;
                              break;
                           }
                        case 2:
                        case 3:
                           {
                              price = teamRanks[GameEngine.squadType == 3 ? 2 : 3];
                              int band;
                              // For types 2 and 3 the tier comes from slotRow. Type 3: rows 0 to 5
                              // give band 0, then every two rows add one, so row 9 gives ((9 - 6)
                              // >> 1) + 1 = 2. Type 2: rows 0 to 2 give band 0, otherwise (row -
                              // 1) >> 1, so row 7 gives 3. Bands 0 to 3 become the tier, bands 4
                              // and 5 waive the penalty, and higher bands leave the tier at 0.
                              if (GameEngine.squadType == 3) {
                                 if (GameEngine.slotRow > 5) {
                                    band = (GameEngine.slotRow - 6 >> 1) + 1;
                                 } else {
                                    band = GameEngine.slotRow / 6;
                                 }
                              } else if (GameEngine.slotRow > 2) {
                                 band = GameEngine.slotRow - 1 >> 1;
                              } else {
                                 band = 0;
                              }
                              switch (band) {
                                 case 0:
                                 case 1:
                                 case 2:
                                 case 3:
                                    tier = band;
                                    break;
                                 case 4:
                                 case 5:
                                    noPenalty = 1;
                                    break;
                                 default:
                                    break;
                              }
                              break;
                           }
                        case 4:
                           noPenalty = 1;
                           price = teamRanks[1];
                           break;
                        default:
                           break;
                     }
                     // The base price for the tier comes from teamBase, or from unitBase for type
                     // 3 and viewBase for type 2; only a price above that base costs revenue.
                     if (noPenalty == 0) {
                        byte basePrice = teamBase[tier];
                        if (GameEngine.squadType == 3) {
                           basePrice = unitBase[tier];
                        } else if (GameEngine.squadType == 2) {
                           basePrice = viewBase[tier];
                        }
                        if (price > basePrice) {
                           // The overshoot becomes whole per-mille first, (price - base) * 1000 /
                           // price, and is then applied to revenue in long arithmetic, the 100 and
                           // 100000 together dividing by 1000. Example: price 50 with base 40
                           // gives 200 per mille, so revenue 10000 drops by 200 * 10000 * 100 /
                           // 100000 = 2000 to 8000.
                           revenue -= (price - basePrice) * 1000 / price * revenue * 100L / 100000L;
                        }
                     }
                     // The cast binds to revenue alone, so the int revenue is multiplied by the
                     // rate and divided by 1000: revenue 8000 at rate 30 pays 240. Types 4 and 5
                     // then halve the payout, to 120 in that example.
                     payout = (int) revenue * rate / 1000;
                     if (GameEngine.squadType == 5 || GameEngine.squadType == 4) {
                        payout >>= 1;
                     }
                  }
                  // A pending multiplier scales this payout once and is put back to 1, so it does
                  // not carry over to the next payout.
                  payout *= multiplier;
                  multiplier = 1;
                  int amount = payout;
                  // A negative amount adds its size to spent; zero or a positive amount is added
                  // to earned, and budget is set to the new earned total.
                  if (GameEngine.flipSides || screen == 519 || screen == 8199) {
                     if (amount < 0) {
                        spent += Math.abs(amount);
                     } else {
                        budget = earned += amount;
                     }
                  }
                  drawPayout(21, payout, -1, -1, -1);
               }
               // Independently of the payout, these gameMode and playerTab pairs call drawPayout
               // with code 26 whenever key 8192 is pressed on this screen.
               if (GameEngine.gameMode == 3 && playerTab == 4 || GameEngine.gameMode == 1 && playerTab == 0) {
                  drawPayout(26, -1, -1, -1, -1);
               }
            }
            break;
         default:
            break;
      }
   }

   /**
    * Per-frame handler for the four-row menu on screen 512 and the two list screens 513 and 514
    * that it opens.
    */
   public static void updateTeamSelect() {
      switch (screen) {
         case 512:
            setFlags(95, true);
            setFlagList(new int[]{478, 479, 483}, 45);
            setMessage(1069);
            // Row 3 is an option row: while it is highlighted, keys 64 and 4 step ruleBytes[0]
            // through three values, and labelTable maps the value to its text id.
            if ((cursor = GameEngine.pickIndex(1, 16, cursor, 4, true)) == 3) {
               GameEngine.ruleBytes[0] = (byte) GameEngine.pickIndex(64, 4, GameEngine.ruleBytes[0], 3, true);
            }
            // The option row is cleared when the highlight moves onto or off row 3 so it is
            // redrawn in the other style; the value box below is cleared every frame because the
            // value may change.
            if (cursor != lastCursor && (cursor == 3 || lastCursor == 3)) {
               Archive.fillRect(2, 86, 122, 15);
            }
            Archive.fillRect(14, 85, 100, 14);
            // softKeyMask 1 limits the bottom-bar icons to bit 1 while row 3 is active or in
            // viewOnly mode; setNoticeCell reads this mask and then resets it.
            if (cursor == 3) {
               softKeyMask = 1;
            }
            if (viewOnly) {
               dirtyFlags |= 8;
               softKeyMask = 1;
            }
            drawOption(GameEngine.getText(481), GameEngine.getText(labelTable[GameEngine.ruleBytes[0]]), 13, 90, 81, cursor == 3, cursor == 3);
            if (GameEngine.isKeyPressed(8448)) {
               switch (cursor) {
                  case 0:
                     dirtyFlags = 0;
                     setScreen(513);
                     return;
                  case 1:
                     setScreen(514);
                     // setScreen(514) has already set rankCursor to savedSlot / 3 and cursorSide
                     // to savedSlot % 3; here cursorSide is replaced by savedSlot / 3 only when
                     // rankCursor is -1. If savedSlot lies beyond slotLimit - 11, listTop is
                     // pinned there: slotLimit 30 puts listTop at 19.
                     if (rankCursor == -1) {
                        GameEngine.cursorSide = GameEngine.savedSlot / 3;
                     } else {
                        GameEngine.cursorSide = GameEngine.savedSlot % 3;
                     }
                     if (GameEngine.savedSlot > GameEngine.slotLimit - 10 - 1) {
                        GameEngine.listTop = GameEngine.slotLimit - 10 - 1;
                        return;
                     }
                     break;
                  case 2:
                     // Row 2 reloads squad data for the current division in a fixed order: reset,
                     // load squad 0, load the team list into teamIds, then pass teamIds to the
                     // display before opening screen 2051.
                     GameEngine.resetSquad();
                     GameEngine.loadSquad(0, GameEngine.divisionIndex, true, false);
                     GameEngine.loadSquadList(GameEngine.teamIds, GameEngine.divisionIndex, false);
                     GameEngine.setSquadDisplay(32, GameEngine.teamIds);
                     setScreen(2051);
                     break;
                  default:
                     break;
               }
               return;
            }
            if (GameEngine.isKeyPressed(4096)) {
               setScreen(134);
               return;
            }
            break;
         case 513:
            // Returning to 512 needs both a close from handleConfirm and Actions.isTeamLocked
            // being false; keepCursor then restores the menu row.
            if (handleConfirm(GameEngine.userId) && !Actions.isTeamLocked()) {
               GameEngine.keepCursor = true;
               setScreen(512);
            }
            // In viewOnly mode key 1024 is ignored, so the list cannot jump to screen 67108867.
            if (GameEngine.isKeyPressed(1024) && !viewOnly) {
               GameEngine.clearInput();
               GameEngine.setTransition(8);
               setScreen(67108867);
               return;
            }
            break;
         case 514:
            if (Actions.handleConfirmB(GameEngine.userId)) {
               GameEngine.keepCursor = true;
               dirtyFlags |= 8;
               setScreen(512);
            }
            if (GameEngine.isKeyPressed(1024) && !viewOnly) {
               GameEngine.clearInput();
               GameEngine.setTransition(8);
               setScreen(67108867);
            }
            break;
         default:
            break;
      }
   }

   /**
    * Per-frame handler for the squad screens 1030, 1031, 1033, 1036 and 1037; 1037 is the
    * three-row menu that opens 1031, 1033 and 1048579.
    */
   public static void updateSquadMenu() {
      switch (screen) {
         case 1030:
            // Back leaves only when no dialog is open and playing is false, calling resetMatchView
            // before switching to 134; otherwise Actions.updateSquadStep(true) runs the whole
            // screen.
            if (!dialogOpen && GameEngine.isKeyPressed(4096) && !playing) {
               resetMatchView();
               setScreen(134);
               return;
            }
            Actions.updateSquadStep(true);
            return;
         case 1031:
            // Screen 1031 shows up to 7 rows per page, 13 pixels apart from y 63. A page change
            // clears the list and header areas; moving up clears from the new row to the page end;
            // moving down clears only the old and new rows. Example: cursorSide 9 on listPage 1 is
            // the page's third row, at y 63 + 2 * 13 - 6 = 83.
            if (lastCursor != GameEngine.cursorSide) {
               if (lastListPage != listPage) {
                  Archive.fillRect(0, 57, 128, (listCount > 7 ? 7 : listCount) * 15);
                  Archive.fillRect(91, 28, 47, 20);
                  lastListPage = listPage;
               } else if (lastCursor > GameEngine.cursorSide) {
                  int rows = listCount > 7 ? 7 : listCount;
                  Archive.fillRect(0, 63 + (GameEngine.cursorSide - 7 * listPage) * 13 - 6, 128, 15 * (rows - GameEngine.cursorSide + 7 * listPage));
               } else {
                  Archive.fillRect(0, 63 + (lastCursor - 7 * listPage) * 13 - 6, 128, 15);
                  Archive.fillRect(0, 63 + (GameEngine.cursorSide - 7 * listPage) * 13 - 6, 128, 15);
               }
            }
            Archive.fillRect(0, 63 + (GameEngine.cursorSide - 7 * listPage) * 13 - 2, 45, 20);
            clearScreen();
            Actions.drawSquadHeader();
            if (listCount != 0 && GameEngine.isKeyPressed(4096)) {
               setScreen(1037);
               return;
            }
            break;
         case 1033:
            {
               clearScreen();
               // An empty shortlist shows notice 451 and waits for key 4194304 or 256 before
               // returning to menu 1037 with its cursor restored.
               if (listCount == 0) {
                  GameEngine.drawFlag = true;
                  clearScreen();
                  drawPanel(451, -1, 1);
                  if (!GameEngine.isKeyPressed(4194304) && !GameEngine.isKeyPressed(256)) {
                     break;
                  }
                  GameEngine.keepCursor = true;
                  setScreen(1037);
                  return;
               }
               // handleConfirm(-1) draws the shortlist from slotList; confirm opens player screen
               // 1048582 for the highlighted entry only when handleConfirm did not report a close
               // this frame.
               boolean handled = handleConfirm(-1);
               if (GameEngine.isKeyPressed(8448) && !handled) {
                  selected = slotList[GameEngine.cursorSide];
                  setScreen(1048582);
                  return;
               }
               if (GameEngine.isKeyPressed(4096)) {
                  setScreen(1037);
                  return;
               }
               break;
            }
         case 1036:
            return;
         case 1037:
            // Menu 1037 moves its cursor over three rows. Row 1 sets detailTab 1 before opening
            // the shortlist, and row 2 raises squadFlag before opening 1048579.
            setFlags(95, true);
            setFlagList(new int[]{98, 100, 101}, 45);
            setMessage(1069);
            cursor = GameEngine.pickIndex(1, 16, cursor, 3, true);
            if (GameEngine.isKeyPressed(8448)) {
               switch (cursor) {
                  case 0:
                     setScreen(1031);
                     return;
                  case 1:
                     detailTab = 1;
                     setScreen(1033);
                     break;
                  case 2:
                     squadFlag = true;
                     setScreen(1048579);
                     return;
                  default:
                     break;
               }
               return;
            }
            if (GameEngine.isKeyPressed(4096)) {
               // setScreen resets cursor (to 1 for screen 134), so the 4 is assigned after the
               // switch to land on a chosen row of 134.
               setScreen(134);
               cursor = 4;
            }
            break;
         default:
            break;
      }
   }

   /**
    * Per-frame handler for league screens: 2051 is drawn by Actions.showLeague, 2053 does nothing
    * here, and 2055 is a three-row menu.
    */
   public static void updateLeagueMenu() {
      switch (screen) {
         case 2051:
            Actions.showLeague();
            return;
         case 2053:
            return;
         case 2055:
            setFlags(95, true);
            setFlagList(new int[]{106, 110, 111}, 45);
            setMessage(1069);
            cursor = GameEngine.pickIndex(1, 16, cursor, 3, true);
            if (GameEngine.isKeyPressed(8448)) {
               // Each row clears playerPos, lastCursor and the scroll fields of the screen it
               // opens, so that screen starts at its first row.
               squadFlag = true;
               GameEngine.playerPos = 0;
               lastCursor = 0;
               switch (cursor) {
                  case 0:
                     GameEngine.cursorSide = 0;
                     GameEngine.scrollRow = 0;
                     setScreen(4194304);
                     return;
                  case 1:
                     GameEngine.scrollRow = 0;
                     setScreen(4194306);
                     return;
                  case 2:
                     GameEngine.pageIndex = 0;
                     GameEngine.pageOffset = 0;
                     GameEngine.scrollRow = 0;
                     setScreen(4194307);
                     break;
                  default:
                     break;
               }
               return;
            }
            if (GameEngine.isKeyPressed(4096)) {
               // With savedScreen set, back hands control to Actions.restoreLeague instead of
               // returning to 134; either way cursorSide and playerPos are cleared afterwards.
               if (savedScreen != -1) {
                  Actions.restoreLeague();
               } else {
                  setScreen(134);
               }
               GameEngine.cursorSide = 0;
               GameEngine.playerPos = 0;
            }
            break;
         default:
            break;
      }
   }

   /**
    * Cup screens: 4097 is drawn by Actions.updateCup and 4100 by updateCupPage with page cycling
    * between two values; both return to 8192 on key 4096.
    */
   public static void updateCupMenu() {
      switch (screen) {
         case 4097:
            clearScreen();
            Actions.updateCup();
            if (GameEngine.isKeyPressed(4096)) {
               setScreen(8192);
               return;
            }
            break;
         case 4100:
            // The page area is cleared only when page differs from lastCupPage, that is on the
            // first frame after a page change.
            if (page != lastCupPage) {
               Archive.fillRect(-1, 21, 136, 125);
               lastCupPage = page;
            }
            clearScreen();
            Actions.updateCupPage();
            page = GameEngine.cycleIndex(64, 4, page, 2, true);
            if (GameEngine.isKeyPressed(4096)) {
               setScreen(8192);
            }
            break;
         default:
            break;
      }
   }

   /**
    * Draws and steps the season-transition screens 66 to 74. Screen 66 is a multi-frame job: page
    * counts steps 0 to 11, one per call, while a gauge shows progress, and the step after 11 opens
    * screen 67.
    */
   public static void drawCardScreens() {
      if (screen == 73) {
         Archive.fillRect(4, 84, 124, 54);
      }
      if (screen == 69) {
         GameEngine.drawFlag = true;
      }
      // Only screen 69 on page 1 keeps the previous frame and sets flag 2; every other case clears
      // the screen first.
      if (74 != screen && page == 1 && 69 == screen) {
         setFlags(2, true);
      } else {
         clearScreen();
      }
      switch (screen) {
         case 66:
            fullRedraw = true;
            // From page 11 the division name and the season label (year, dash, next year, then
            // text 186) are shown; before that a gauge fills page out of 10, with page -1 drawn as
            // 0.
            if (page >= 11) {
               GameEngine.drawText(GameEngine.gfx, GameEngine.teamNames[GameEngine.divisionIndex], 64, 62, 0, 18, 1);
               GameEngine.drawText(GameEngine.gfx,
                     new StringBuffer().append(GameEngine.seasonYear).append("-").append(GameEngine.seasonYear + 1).append("  ").append(GameEngine.getText(186))
                     .toString(), 64, 72, 0, 18, 1);
            } else if (page < 11) {
               GameEngine.drawText(GameEngine.gfx, GameEngine.getText(32), 64, 54, 0, 18, 0);
               GameEngine.drawGauge(34, 62, 60, page == -1 ? 0 : page, 10);
            }
            switch (page) {
               case 0:
                  // Step 0 adopts a pending team: userId, previousDivision and divisionIndex are
                  // updated and the money counters reset. money is the square of the team's rank
                  // byte, with ranks below 60 raised by 256 first: rank 50 gives 306 * 306 =
                  // 93636, rank 100 gives 10000.
                  if (GameEngine.pendingTeam != -1) {
                     GameEngine.userId = GameEngine.pendingTeam;
                     GameEngine.previousDivision = GameEngine.divisionIndex;
                     GameEngine.divisionIndex = GameEngine.teamIndex(GameEngine.userId);
                     int year = GameEngine.seasonYear;
                     budget = 0;
                     spent = 0;
                     earned = 0;
                     startMoney = 100000;
                     int rank;
                     if ((rank = GameEngine.getRank(GameEngine.userId) & 0xff) < 60) {
                        rank += 256;
                     }
                     int level = upgradeLevel;
                     money = rank * rank;
                  } else {
                     GameEngine.previousDivision = GameEngine.divisionIndex;
                  }
                  // The three temporary arrays must exist before steps 3 to 8 write strengths and
                  // ranks into them; step 11 releases them.
                  allocTempArrays();
                  break;
               case 2:
                  // Steps 2, 9, 10 and 11 do their work only when seasonYear is past the year
                  // tested here; step 2 then rebuilds the previous season's outcome through
                  // rebuildLineup.
                  if (GameEngine.seasonYear > 2012) {
                     rebuildLineup();
                  }
                  break;
               case 3:
               case 4:
               case 5:
               case 6:
               case 7:
                  // Steps 3 to 7 each fill one division's strengths, divisions 0 to 4; step 7 also
                  // fills 5 to 7, so all eight divisions are ready before step 8 ranks them.
                  buildPlayerRanks(page - 3);
                  if (page - 3 == 4) {
                     buildPlayerRanks(5);
                     buildPlayerRanks(6);
                     buildPlayerRanks(7);
                  }
                  break;
               case 8:
                  // Step 8 derives overall and per-division ranks from teamStrength, then
                  // nationRanks, leagueGrades and championRanks, which also set the user's
                  // nationRank, leagueRank and championRank.
                  computeRanks();
                  computeRanksPerTeam();
                  initSeasonStart();
                  buildPlayerKeys();
                  buildTertiaryRanks();
                  break;
               case 9:
                  if (GameEngine.seasonYear > 2012) {
                     // Step 9 scans every team but acts only on the user's. A club value above
                     // 550000 sets both incomes to 10000, or to 0 at 600000 and above; otherwise
                     // sponsorIncome follows the grade.
                     for (int index = 0; index < GameEngine.teamList.length; index++) {
                        short team;
                        if ((team = (short) index) == GameEngine.userId) {
                           if ((GameEngine.clubValue = GameEngine.getValue(team)) > 550000) {
                              if (GameEngine.clubValue >= 600000) {
                                 GameEngine.sponsorIncome = 0;
                                 GameEngine.prizeIncome = 0;
                              } else {
                                 GameEngine.sponsorIncome = 10000;
                                 GameEngine.prizeIncome = 10000;
                              }
                           } else {
                              byte grade;
                              int sponsor;
                              // Grade 66 or below pays 100; 67 to 75 pays 1000 minus 100 per point
                              // below 75 (grade 70 gives 500); above 75 pays 50000 minus 2000 per
                              // point below 100 (grade 90 gives 30000).
                              if ((grade = GameEngine.getGrade(team)) <= 66) {
                                 sponsor = 100;
                              } else if (grade <= 75) {
                                 sponsor = (short) (1000 - (75 - grade) * 100);
                              } else {
                                 sponsor = 50000 - (100 - grade) * 2000;
                              }
                              GameEngine.sponsorIncome = Math.abs(sponsor);
                              // Prize income is computed only when no team was adopted at step 0.
                              // Odd divisions below 10 use the small scale: band 18 or more gives
                              // 5, bands 2 to 17 give 5 + 5 * (18 - band), band 1 or less 150;
                              // other divisions use the same shape times ten. Example: band 10 in
                              // an even division gives 450, and with tiers 3 the income is (3 +
                              // 450) * 10 = 4530.
                              if (GameEngine.pendingTeam == -1) {
                                 int tiers = MatchScreen.computeFeeTier(team, true) + MatchScreen.computeFormBand(team, true);
                                 short sameTeam = team;
                                 int division = GameEngine.teamIndex(team);
                                 short band = MatchScreen.computeSkillBand(sameTeam, division);
                                 short prize;
                                 if (((division & 1) != 0 && division < 10 ? 1 : 0) != 0) {
                                    if (band >= 18) {
                                       prize = 5;
                                    } else if (band > 1) {
                                       prize = (short) (5 + 5 * (18 - band));
                                    } else {
                                       prize = 150;
                                    }
                                 } else if (band >= 18) {
                                    prize = 50;
                                 } else if (band > 1) {
                                    prize = (short) (50 + 50 * (18 - band));
                                 } else {
                                    prize = 1500;
                                 }
                                 GameEngine.prizeIncome = (tiers + prize) * 10;
                              }
                           }
                           // carryOver is 0 when the user's season value exceeds expenses and 2000
                           // otherwise; screen 67 applies the same rule.
                           if (GameEngine.getSeasonValue(GameEngine.userId) - GameEngine.expenses > 0) {
                              GameEngine.carryOver = 0;
                           } else {
                              GameEngine.carryOver = 2000;
                           }
                           GameEngine.incomeTotal = 0;
                           GameEngine.costTotal = 0;
                        }
                     }
                  }
                  break;
               case 10:
                  if (GameEngine.seasonYear > 2012) {
                     // Step 10 swaps teams between paired divisions before rebuildSchedule, so the
                     // schedule is built from the new membership.
                     swapSquadSlots();
                     GameEngine.rebuildSchedule();
                  }
                  break;
               case 11:
                  // Step 11 calls the per-team MatchScreen helpers for every team and then
                  // resetSaveData, which writes fresh season records; the temporary arrays are
                  // released only afterwards, once nothing reads them.
                  if (GameEngine.seasonYear > 2012) {
                     for (int index = 0; index < GameEngine.teamList.length; index++) {
                        short team;
                        GameEngine.getSeasonValue(team = (short) index);
                        MatchScreen.computeSkillBand(team, GameEngine.teamIndex(team));
                        byte[] grades = leagueGrades;
                        MatchScreen.computeFormBand(team, false);
                        byte[] nations = nationRanks;
                        MatchScreen.computeFeeTier(team, false);
                        byte[] champions = championRanks;
                     }
                     resetSaveData();
                  }
                  clearTempArrays();
                  fullRedraw = true;
                  break;
               default:
                  break;
            }
            // The call that runs step 11 raises page to 12 and opens screen 67 in the same frame.
            if (++page > 11) {
               setScreen(67);
               return;
            }
            break;
         case 67:
            drawPanelOpen = false;
            fullRedraw = true;
            clearBackground();
            Archive.fillRect(0, 140, 128, 12);
            GameEngine.drawBar(0, 140, 128, 12, 9276308);
            // The prompt blinks: it is drawn only when frameTick % 10 is 6 to 9, and setScreen
            // restarts frameTick at 0.
            if (GameEngine.frameTick % 10 > 5) {
               GameEngine.drawText(GameEngine.gfx, GameEngine.getText(966), 64, 145, 0, 2, 3);
            }
            // Key 256 sets page to 2 and returns; the next frame sees page 2 and calls
            // initSeasonStartB, which ends with setScreen(136) and so leaves this screen. In the
            // tested year, progress is saved first, and carryOver plus the main record are saved
            // after.
            if (page == 2) {
               if (GameEngine.seasonYear == 2012) {
                  saveProgress(true);
               }
               initSeasonStartB();
               if (GameEngine.seasonYear == 2012) {
                  if (GameEngine.getSeasonValue(GameEngine.userId) - GameEngine.expenses > 0) {
                     GameEngine.carryOver = 0;
                  } else {
                     GameEngine.carryOver = 2000;
                  }
                  GameEngine.saveRecord(true);
               }
            }
            if (GameEngine.isKeyPressed(256)) {
               page = 2;
               return;
            }
            break;
         case 69:
            // Screen 69 draws panel view page in mode 2; confirm goes to 71 when skipSetup is set,
            // otherwise to the rollover job on 66.
            drawPlayerPanel(2, page);
            if (GameEngine.isKeyPressed(8448)) {
               if (GameEngine.skipSetup) {
                  setScreen(71);
                  return;
               }
               setScreen(66);
               return;
            }
            break;
         case 71:
            {
               GameEngine.drawRect(4, 23, 147, 2);
               GameEngine.drawTextBox(GameEngine.getText(GameEngine.endReason == 3 ? 684 : GameEngine.endReason == 4 ? 701 : 683), 9, 45, GameEngine.textColors[0], 1, 0, -1, true, 128, false);
               // page is 0 only on the first frame after setScreen; raising it to 1 makes
               // runStorageStep run its case 1 and leave page at 2, so the store reset happens
               // once.
               if (page == 0) {
                  page++;
                  runStorageStep();
               }
               if (GameEngine.isKeyPressed(8448)) {
                  setScreen(32);
                  playAnim = false;
               }
               break;
            }
         case 72:
            // Screen 72 switches with key 2048 between the paged list (listMode 0, 12 rows per
            // page) and the detail table (listMode 1). Switching converts between listOffset +
            // cursor and the flat cursorSide: cursorSide 27 becomes listOffset 24 and cursor 3.
            if (listMode == 0) {
               drawPlayerList();
            } else {
               handleConfirm(-1);
            }
            // Back in table view converts cursorSide back to the list page and cursor; the same
            // press then reaches the back check below, which opens screen 133.
            if (listMode != 0 && GameEngine.isKeyPressed(4096)) {
               dirtyFlags |= 8;
               listOffset = GameEngine.cursorSide / 12 * 12;
               cursor = GameEngine.cursorSide % 12;
               listMode = 0;
            }
            if (GameEngine.isKeyPressed(2048)) {
               dirtyFlags |= 8;
               listMode = ++listMode % 2;
               detailTab = 1;
               if (listMode == 1) {
                  GameEngine.cursorSide = listOffset + cursor;
                  GameEngine.listTop = listOffset;
                  return;
               }
               listOffset = GameEngine.cursorSide / 12 * 12;
               cursor = GameEngine.cursorSide % 12;
               return;
            }
            // Confirm opens the bid screen 73 for the highlighted slotList entry; setScreen
            // computes its asking fee on the way.
            if (GameEngine.isKeyPressed(8448)) {
               selected = slotList[GameEngine.cursorSide];
               setScreen(73);
               return;
            }
            if (GameEngine.isKeyPressed(4096)) {
               setScreen(133);
               return;
            }
            break;
         case 73:
            drawPlayerDetail();
            return;
         case 74:
            {
               boolean queued = eventQueued;
               drawConfirmDialog();
               return;
            }
         default:
            break;
      }
   }

   /**
    * Per-frame handler for hub and overlay screens 129 to 137. The long condition clears the
    * screen only when drawFlag is set and screen is none of 132, 133, 134, 136, 137 or 139, so
    * those screens handle their own background.
    */
   public static void updateOverlayScreens() {
      if (132 != screen && screen != 133 && (screen != 134 || screen == 134 && prevScreen != screen) && 136 != screen
            && 139 != screen && 137 != screen && 134 != screen && GameEngine.drawFlag) {
         int current = screen;
         clearScreen();
      }
      switch (screen) {
         case 129:
            Actions.drawStatus();
            return;
         case 132:
            drawHelpFrame();
            return;
         case 133:
            if (GameEngine.isKeyPressed(4096) && !playing) {
               resetMatchView();
               setScreen(134);
               return;
            }
            Actions.updateSquadStep(false);
            return;
         case 134:
            // On hub screen 134, drawPayout is called with code 34 while transferCount is 0, and
            // Actions.updateMatch does the rest.
            if (transferCount == 0) {
               drawPayout(34, -1, -1, -1, -1);
            }
            Actions.updateMatch();
            return;
         case 136:
            {
               showTitle = false;
               Archive.fillRect(10, 29, 106, 2);
               drawBackground();
               // page is kept within 0 to 36, so page / 19 picks partLabels[0] for 0 to 18 and
               // partLabels[1] for 19 to 36 as the ticker text.
               if (page > 36) {
                  page = 0;
               }
               GameEngine.drawTicker(partLabels[page / 19], 0, 124);
               setPageLabel(0);
               Actions.updateHeader();
               // Key 1024 only clears matchRunning; the screen does not change here.
               if (GameEngine.isKeyPressed(1024)) {
                  GameEngine.matchRunning = false;
               }
               break;
            }
         case 137:
            // reviewStep 0 resets the view and cursors; steps 1 and 2 redraw through
            // Actions.updateSelect. Confirm advances the step and returns to 136 when step 2 is
            // reached or when reviewType 2 has two or fewer entries; reviewType 3 otherwise picks
            // a new selRecord.
            if (GameEngine.reviewStep == 0) {
               setFlags(1, true);
               Actions.resetView();
               GameEngine.playerPos = 0;
               GameEngine.cursorSide = 0;
               GameEngine.tableDirty = true;
            } else if (GameEngine.reviewStep == 1 || GameEngine.reviewStep == 2) {
               GameEngine.drawFlag = true;
               GameEngine.tableDirty = true;
               Actions.updateSelect();
            }
            if (GameEngine.isKeyPressed(8448)) {
               GameEngine.playerPos = 0;
               GameEngine.reviewStep++;
               if (GameEngine.reviewType == 2 && GameEngine.reviewCount <= 2 || GameEngine.reviewStep == 2) {
                  GameEngine.reviewStep = 0;
                  setScreen(136);
                  return;
               }
               if (GameEngine.reviewType == 3) {
                  GameEngine.selRecord = Actions.pickRecord();
                  return;
               }
            }
            break;
         default:
            break;
      }
   }

   /**
    * Draws the top notice bar and pager for a help cell. With keepHelp set, which setScreen does,
    * the last row and column are reused unless the previous screen was 139; otherwise the new pair
    * is stored. Row 0 with column 0 means no help.
    */
   public static void drawHelpText(int row, int col) {
      if (screen != 133) {
         int current = screen;
      }
      if (keepHelp && prevScreen != 139) {
         row = helpRow;
         col = helpCol;
      } else {
         helpRow = row;
         helpCol = col;
      }
      if (row == 0 && col == 0) {
         return;
      }
      try {
         String text = "";
         // Fixed cells take partLabels[7], a competition name, text 612 or a review text; any
         // other cell uses helpIds, where -1 leaves the text empty.
         if (2 == row && col == 6) {
            text = partLabels[7];
         } else if (3 == row && col == 9) {
            text = GameEngine.getText(GameEngine.competitionTextIds[GameEngine.squadType]);
         } else if (18 == row && col == 0 && !confirmOpen) {
            text = GameEngine.getText(612);
            if (screen != 8388608) {}
         } else if (137 == screen && GameEngine.reviewStep == 1) {
            if (GameEngine.squadType == 1) {
               text = GameEngine.getText(78);
            } else {
               text = GameEngine.getText(GameEngine.competitionTextIds[GameEngine.squadType]);
            }
         } else if (helpIds[row][col] != -1) {
            text = GameEngine.getText(helpIds[row][col]);
         }
         Archive.clearRect(GameEngine.gfx, 0, 0, 128, 160);
         if (screen == 72 && screen == 73 && prevScreen == 72 && GameEngine.isKeyPressed(8448)) {
            return;
         }
         if (screen == 8195) {
            int step = page;
         }
         Archive.fillRect(10, 10, 118, 9);
         // On screens 43 and 67, or on 136 when the text is a prefix of text 289, the notice is
         // blanked to spaces.
         if (screen == 43 || screen == 67 || screen == 136 && GameEngine.getText(289).indexOf(text) == 0) {
            text = "    ";
         }
         if (screen != 134) {
            setNotice(text);
         }
         // Screens 67108869 and 67108867 (the latter unless pagerHidden) show GameEngine's page
         // index and count; other screens request the pager themselves, as handleConfirm and
         // drawPlayerList do.
         if (screen == 67108869 || screen == 67108867 && !pagerHidden) {
            showPager = true;
            pagerIndex = GameEngine.pageIndex;
            pagerTotal = GameEngine.pageCount;
         }
         // The pager box shows index/total at x 111 with a marker, and several screens suppress
         // the frame, text or marker. showPager is cleared after drawing, so a screen must request
         // it again each frame.
         if (showPager) {
            Archive.fillRect(101, 10, 29, 9);
            GameEngine.gfx.setColor(4079167);
            if ((pagerIndex != 1 || screen != 513 && screen != 257 && screen != 8388615) && screen != 8192 && screen != 512
                  && screen != 67108867) {
               Archive.drawBox(GameEngine.gfx, 101, 10, 29, 9);
            }
            if (screen != 2051 && screen != 4194306 && screen != 132 && screen != 512) {
               GameEngine.drawText(GameEngine.gfx, new StringBuffer().append(pagerIndex).append("/").append(pagerTotal).toString(), 111, 12, 0, 2, 3);
            }
            showPager = false;
            if (screen != 2051 && screen != 512 && screen != 4194306 && screen != 132) {
               drawMarker(109, 11, 12, 1);
            }
         }
         if (screen >= 43 && screen != 48 && screen != 49 && screen != 51 && screen != 52 && screen != 53) {
            Archive.clearRect(GameEngine.gfx, 0, 0, 128, 160);
         }
         if (screen == 8388617) {
            return;
         }
         if (screen != 513 && screen != 514 && screen != 257) {
            int current = screen;
         }
         // Overlay screens hand off to drawScreenOverlay; the rest draw an icon and the date at
         // the right of the bar.
         if (isOverlayScreen(screen)) {
            drawScreenOverlay();
            return;
         }
         GameEngine.sprites[5].draw(GameEngine.gfx, 7, 68, -1, 0, 0, 0);
         // The month shown is (month + 6) % 12 + 1 with a leading zero below 10, so month 0 shows
         // as 07 and month 6 as 01; the day label comes from dayLabels and the year from
         // seasonYear.
         GameEngine.drawText(GameEngine.gfx,
               GameEngine.buildDate(new StringBuffer().append((GameEngine.month + 6) % 12 + 1 < 10 ? "0" : "").append((GameEngine.month + 6) % 12 + 1)
               .append("").toString(), new StringBuffer().append("").append(GameEngine.dayLabels[GameEngine.day]).toString(),
               new StringBuffer().append(GameEngine.seasonYear).append("").toString()), 102, 1, 0, 2, 3);
         return;
      } catch (Exception ex) {
         return;
      }
   }

   /**
    * Draws the bottom-bar icons for a help cell. softKeyMask -1 means no screen has restricted
    * them, so the cell's own flags become the mask; only bits set in both are drawn. changed
    * records whether the mask differed, and setMessage and drawBackground then clear a wider
    * strip.
    */
   public static void setNoticeCell(int row, int col) {
      try {
         if (screen != 133) {
            int current = screen;
         }
         byte flags = cellFlags[row][col];
         // Screen 8388608 forces the cell flags to 0, so it shows no icons.
         if (screen == 8388608) {
            flags = 0;
         }
         if (softKeyMask == -1) {
            softKeyMask = flags;
         }
         changed = softKeyMask != flags;
         // No icons while a confirmation, a load notice, a popup or an exit request is up, or a
         // dialog except on 67108869 and 67108867. These early returns leave softKeyMask as it
         // was, unlike the normal path, which resets it at the end.
         if (confirmOpen || dialogOpen && screen != 67108869 && screen != 67108867 || pendingLoad || popupOpen || exitRequested) {
            return;
         }
         // Bit 1 draws the icon at x 95, except on hub screen 134.
         if ((flags & softKeyMask & 1) != 0) {
            Archive[] all = GameEngine.sprites;
            if (screen != 134) {
               GameEngine.sprites[5].draw(GameEngine.gfx, 1, 95, 151, 0, 0, 0);
            }
         }
         // Bit 2 draws the left-side icons: two on 134, an icon plus text 1135 on 513 and 257 when
         // not view-only, none on 1048580 when loanTeam is -1 or the user's team, and a single
         // icon otherwise.
         if ((flags & softKeyMask & 2) != 0 && GameEngine.sprites[5] != null) {
            if (screen == 134) {
               GameEngine.sprites[5].draw(GameEngine.gfx, 16, -5, 151, 0, 0, 0);
               GameEngine.sprites[5].draw(GameEngine.gfx, 48, 95, 151, 0, 0, 0);
            } else if ((screen == 513 || screen == 257) && !viewOnly) {
               GameEngine.sprites[5].draw(GameEngine.gfx, 18, -5, 151, 0, 0, 0);
               GameEngine.drawText(GameEngine.gfx, GameEngine.getText(1135), 2, 151, 0, 1, 3);
            } else {
               if (screen == 1048580 && (GameEngine.loanTeam == -1 || GameEngine.loanTeam == GameEngine.userId)) {
                  return;
               }
               GameEngine.sprites[5].draw(GameEngine.gfx, 2, -5, 151, 0, 0, 0);
            }
         }
      } catch (Exception ex) {}
      // Resetting to -1 limits any restriction to one frame; a screen must set softKeyMask again
      // each frame to keep it.
      softKeyMask = -1;
   }

   /**
    * League names are consecutive text ids, with rank 1 at 124.
    */
   public static String getLeagueName(int rank) {
      return GameEngine.getText(rank + 124 - 1);
   }

   /**
    * Same mapping, except that rank 28 uses text 148.
    */
   public static String getLeagueLabel(int rank) {
      if (rank == 28) {
         return GameEngine.getText(148);
      }
      return GameEngine.getText(rank + 124 - 1);
   }

   /**
    * returnScreen 0 means no return target is pending; handleConfirm uses this to choose its hint
    * text.
    */
   public static boolean isIdle() {
      if (returnScreen == 0) {
         return true;
      }
      return false;
   }

   /**
    * Builds a code string from GameEngine.codeChars in the shared codeBuf, which is emptied first,
    * so each call produces a fresh result. The short form writes 3 characters from offset index *
    * 12 as X-X-X; the long form writes 4 characters from offset index * 4 as X-X-X X, with a space
    * before the last one.
    */
   public static String formatCode(int index, boolean shortForm) {
      codeBuf.delete(0, codeBuf.length());
      if (shortForm) {
         for (int n = 0; n < 5; n++) {
            if (n % 2 == 1) {
               codeBuf.append('-');
            } else {
               codeBuf.append((char) GameEngine.codeChars[(index << 2) * 3 + n / 2]);
            }
         }
      } else {
         for (int n = 0; n < 7; n++) {
            if (n % 2 == 1) {
               if (n == 5) {
                  codeBuf.append(' ');
               } else {
                  codeBuf.append('-');
               }
            } else {
               codeBuf.append((char) GameEngine.codeChars[(index << 2) + n / 2]);
            }
         }
      }
      return codeBuf.toString();
   }

   /**
    * Runs one step of the new-game reset per call, keyed on page, which is advanced. Case 1
    * rewrites record 1 of every existing store and resets money and profile fields; case 4 resets
    * shop data, keeping its two header bytes and credits; case 6 resets save state and reloads
    * transfers; case 8 prepares the profile screen. Other pages only run System.gc.
    */
   public static void runStorageStep() {
      try {
         switch (page++) {
            case 1:
               {
                  Object unused = null;
                  try {
                     RecordStore store;
                     // For each store, record 1 is overwritten only when the store already has
                     // records; openRecordStore with true creates a missing store empty, and it is
                     // simply closed. The new contents are zero-filled buffers of each store's
                     // size.
                     if ((store = RecordStore.openRecordStore("newDBSystem", true)).getNumRecords() > 0) {
                        progressBuf = new byte[45];
                        store.setRecord(1, progressBuf, 0, progressBuf.length);
                     }
                     store.closeRecordStore();
                     RecordStore profileStore;
                     if ((profileStore = RecordStore.openRecordStore(GameEngine.profileStore, true)).getNumRecords() > 0) {
                        // The profile, league and cup stores are repacked through GameEngine's
                        // prepare and pack calls into a temporary saveBuf of fixed size, which is
                        // dropped after writing.
                        GameEngine.prepareProfileSave();
                        GameEngine.saveBuf = new byte[2422];
                        GameEngine.packProfileSave();
                        profileStore.setRecord(1, GameEngine.saveBuf, 0, 2422);
                        GameEngine.saveBuf = null;
                     }
                     profileStore.closeRecordStore();
                     RecordStore tablesStore;
                     if ((tablesStore = RecordStore.openRecordStore(GameEngine.tablesStore, true)).getNumRecords() > 0) {
                        GameEngine.tablesBuf = new byte[1077];
                        tablesStore.setRecord(1, GameEngine.tablesBuf, 0, GameEngine.tablesBuf.length);
                     }
                     tablesStore.closeRecordStore();
                     RecordStore ctStore;
                     if ((ctStore = RecordStore.openRecordStore("ct", true)).getNumRecords() > 0) {
                        GameEngine.ctBuf = new byte[4608];
                        ctStore.setRecord(1, GameEngine.ctBuf, 0, GameEngine.ctBuf.length);
                     }
                     ctStore.closeRecordStore();
                     RecordStore cupDataStore;
                     if ((cupDataStore = RecordStore.openRecordStore("otherCupLeagueData", true)).getNumRecords() > 0) {
                        GameEngine.cupBuf = new byte[6132];
                        cupDataStore.setRecord(1, GameEngine.cupBuf, 0, GameEngine.cupBuf.length);
                     }
                     cupDataStore.closeRecordStore();
                     RecordStore rulesStore = RecordStore.openRecordStore("rm", true);
                     // ruleBytes and shopFlags are replaced even when the rules store is empty, so
                     // the in-memory settings reset either way.
                     GameEngine.ruleBytes = new byte[29];
                     shopFlags = new byte[3];
                     if (rulesStore.getNumRecords() > 0) {
                        rulesStore.setRecord(1, GameEngine.ruleBytes, 0, 29);
                     }
                     rulesStore.closeRecordStore();
                     RecordStore transferStore;
                     if ((transferStore = RecordStore.openRecordStore(transferStoreName, true)).getNumRecords() > 0) {
                        transferStore.setRecord(1, new byte[1378], 0, 1378);
                     }
                     transferStore.closeRecordStore();
                     RecordStore infoStore;
                     if ((infoStore = RecordStore.openRecordStore("minfo", true)).getNumRecords() > 0) {
                        infoStore.setRecord(1, new byte[60], 0, 60);
                     }
                     infoStore.closeRecordStore();
                     RecordStore leagueStore;
                     if ((leagueStore = RecordStore.openRecordStore(GameEngine.leagueStore, true)).getNumRecords() > 0) {
                        GameEngine.prepareLeagueSave();
                        GameEngine.saveBuf = new byte[14560];
                        GameEngine.packLeagueSave();
                        leagueStore.setRecord(1, GameEngine.saveBuf, 0, 14560);
                        GameEngine.saveBuf = null;
                     }
                     leagueStore.closeRecordStore();
                     RecordStore cupStore;
                     if ((cupStore = RecordStore.openRecordStore(GameEngine.cupStore, true)).getNumRecords() > 0) {
                        GameEngine.prepareCupSave();
                        GameEngine.saveBuf = new byte[220];
                        GameEngine.packCupSave();
                        cupStore.setRecord(1, GameEngine.saveBuf, 0, 220);
                        GameEngine.saveBuf = null;
                     }
                     cupStore.closeRecordStore();
                  } catch (Exception ex) {}
                  // All five teamRanks entries return to defaultRank; the lineup payout reads them
                  // as rates and prices.
                  for (int n = 0; n <= 4; n++) {
                     teamRanks[n] = defaultRank;
                  }
                  money = 0;
                  budget = 0;
                  spent = 0;
                  earned = 0;
                  startMoney = 100000;
                  String[] names = nameStrings;
                  nameStrings[1] = "";
                  names[0] = "";
                  GameEngine.prizeIncome = 0;
                  GameEngine.sponsorIncome = 0;
                  presetIndex = 0;
                  GameEngine.compactView = false;
                  GameEngine.nameBuf.setLength(0);
                  GameEngine.nameBuf.append("");
                  upgradeLevel = 0;
                  return;
               }
            case 4:
               {
                  RecordStore store;
                  // With shop data present, settings are loaded, the two header bytes and the
                  // credit count are kept, shopData is replaced by a zeroed 61-byte array, at
                  // least 25 credits are granted, the header bytes are put back and loadSettings
                  // is called again with true.
                  if ((store = RecordStore.openRecordStore("rfm_shop", true)).getNumRecords() > 0) {
                     store.closeRecordStore();
                     loadSettings(false);
                     shopFirstByte = (byte) shopData[0];
                     shopSecondByte = (byte) shopData[1];
                     shopCount = 0;
                     shopCredits = GameEngine.readInt(shopData, 2);
                     GameEngine.fill(shopData = new byte[61], (byte) 0);
                     grantCredits(Math.max(shopCredits, 25));
                     byte first = shopFirstByte;
                     byte second = shopSecondByte;
                     shopData[0] = (byte) first;
                     shopData[1] = (byte) second;
                     loadSettings(true);
                     return;
                  }
                  store.closeRecordStore();
                  loadSettings(false);
                  return;
               }
            case 6:
               // Case 6 clears save state, calls saveSquadData(false), which reads the transfer
               // store back into transferRecords or creates it, and calls saveRecord with false.
               GameEngine.clearSaveState(false, 0);
               saveSquadData(false);
               GameEngine.saveRecord(false);
               textCursor = -1;
               return;
            case 8:
               // Case 8 clears the division and, unless skipSetup is set, either fills a random
               // profile and opens screen 36 (quickStart) or opens the manual editor on 48. A set
               // skipSetup is consumed here instead.
               GameEngine.divisionIndex = -1;
               if (GameEngine.badgeImage == null) {
                  GameEngine.badgeImage = GameEngine.openResource("/3");
               }
               if (!GameEngine.skipSetup) {
                  if (quickStart) {
                     // Names, origin and preset are drawn through selectRecord with limits 4, 8
                     // and 13; the name on the current row (cursor 0 or 1) is also copied into
                     // nameBuf for editing.
                     int first = GameEngine.selectRecord(0, 4);
                     nameStrings[0] = GameEngine.getText(firstNameIds[first]).toUpperCase();
                     int last = GameEngine.selectRecord(0, 4);
                     nameStrings[1] = GameEngine.getText(lastNameIds[last]).toUpperCase();
                     if (cursor == 0) {
                        GameEngine.nameBuf = new StringBuffer(nameStrings[0]);
                     } else if (cursor == 1) {
                        GameEngine.nameBuf = new StringBuffer(nameStrings[1]);
                     }
                     originIndex = GameEngine.selectRecord(0, 8);
                     nameStrings[6] = GameEngine.getText(originTextIds[originIndex]);
                     presetIndex = GameEngine.selectRecord(0, 13);
                     nameStrings[5] = GameEngine.getText(presetTextIds[presetIndex]);
                     Actions.syncProfile(true, true);
                     customProfile = false;
                     textCursor = editBuffer.length;
                     setScreen(36);
                     squadFlag = true;
                     GameEngine.resetPrompt();
                  } else {
                     setScreen(48);
                  }
               } else {
                  GameEngine.skipSetup = false;
               }
               countdown = 30;
               pendingOption = -1;
               resumePending = false;
               return;
            default:
               System.gc();
               break;
         }
         return;
      } catch (Exception ex) {
         return;
      }
   }

   /**
    * Loads a saved game one step per call, keyed on page: case 1 reads all records, fixtures and
    * settings; 2 opens the badge image if missing; 4 loads assets; 6 loads the current division; 8
    * builds the cursor sprite, starts the season and switches to screen 136. Other pages only run
    * System.gc, so pages 0 to 8 take nine calls.
    */
   public static void runRecordStep() {
      try {
         switch (page++) {
            case 1:
               saveAllRecords(false);
               GameEngine.loadFixtures(false);
               loadSettings(false);
               if (GameEngine.month == 0) {
                  int day = GameEngine.day;
               }
               playAnim = true;
               return;
            case 2:
               if (GameEngine.badgeImage == null) {
                  GameEngine.badgeImage = GameEngine.openResource("/3");
                  return;
               }
               break;
            case 4:
               GameEngine.loadAssets(7);
               return;
            case 6:
               GameEngine.loadDivision(GameEngine.divisionIndex, !GameEngine.leagueActive, false);
               return;
            case 8:
               // Final step: the season is marked loaded, the hub opens, and loading, playAnim and
               // loadDone record that loading has ended.
               seasonLoaded = true;
               setScreen(136);
               (GameEngine.cursorSprite = new Sprite(GameEngine.sprites[7])).setAnimation(3);
               GameEngine.cursorSprite.setPosition(0, 0);
               GameEngine.startSeason();
               GameEngine.loading = false;
               playAnim = false;
               loadDone = true;
               return;
            default:
               System.gc();
               break;
         }
         return;
      } catch (Exception ex) {
         return;
      }
   }

   /**
    * Switches to target. Every call first clears per-screen drawing state; the rest records the
    * previous screen, picks a transition, restores or resets the cursor and runs target-specific
    * setup. Handlers usually return right after calling it, because cursor, page and the dialog
    * flags have been reset.
    */
   public static void setScreen(int target) {
      cachedView = null;
      needsRefresh = true;
      inUpdate = false;
      drawPanelOpen = true;
      GameEngine.resetPrompt();
      panelDirty = true;
      softKeyMask = -1;
      scrollX = 0;
      scrollY = 0;
      scrollStep = 0;
      Archive.invalidate();
      bidRemainder = 0;
      GameEngine.selRecord = 0;
      GameEngine.drawFlag = true;
      listMode = 0;
      frameIndex = 0;
      // Re-entering 265 from 265 stops after the drawing reset, keeping cursor, page and
      // prevScreen.
      if (265 == target && screen == 265) {
         return;
      }
      if (target == 51) {
         GameEngine.scoutTimer = 0;
      }
      int previous = screen;
      keepHelp = true;
      // Leaving player screen 1048582 records detailReturn as the previous screen instead, so back
      // from the next screen skips it.
      if (screen != 1048582) {
         prevScreen = screen;
      } else {
         prevScreen = detailReturn;
      }
      // A one-shot request stores the outgoing screen's cursor in cursorMemory; a later keepCursor
      // on that screen id restores it.
      if (GameEngine.rememberCursor) {
         Integer key = new Integer(screen);
         Integer value = new Integer(cursor);
         cursorMemory.put(key, value);
         GameEngine.rememberCursor = false;
      }
      // screens are grouped in blocks of 32 ids
      int currentGroup = screen & ~0x1f;
      // Example: 265 and 262 both fall in group 256, so moving between them triggers no group
      // transition.
      int targetGroup = target & ~0x1f;
      // Targets 133 and 1030 prepare transfers and use transition 2, unless coming from 513.
      // Otherwise 134 uses 1, 2055 from 134 uses 4, and entering group 256 from another group uses
      // 4 except for 265 or when coming from 67108867.
      if (target != 133 && target != 1030 || prevScreen == 513) {
         if (target == 134) {
            GameEngine.setTransition(1);
         } else if (target == 2055 && 134 == prevScreen) {
            GameEngine.setTransition(4);
         } else if (targetGroup != currentGroup && target != 265 && targetGroup == 256 && prevScreen != 67108867) {
            GameEngine.setTransition(4);
         }
      } else {
         MatchScreen.prepareTransfers();
         GameEngine.setTransition(2);
      }
      // frameTick restarts at 0, which also restarts the blink cycle on screen 67.
      GameEngine.frameTick = 0;
      // cursorSide and listTop are kept when leaving or entering 1048582, 131072, 1048598 or
      // 131074, so list positions survive a trip to those screens and back.
      if (screen != 1048582 && target != 1048582 && screen != 131072 && target != 131072 && screen != 1048598
            && target != 1048598 && screen != 131074 && target != 131074) {
         GameEngine.cursorSide = 0;
         GameEngine.listTop = 0;
      }
      historyIndex = 0;
      screen = target;
      int resetCursor = 1;
      // With keepCursor set, a cursor saved for the new screen is restored; with none saved, or
      // without keepCursor, cursor starts at 0, or 1 on screen 134. keepCursor is consumed either
      // way.
      if (GameEngine.keepCursor) {
         Integer key = new Integer(screen);
         Object saved;
         if ((saved = cursorMemory.get(key)) != null) {
            cursor = ((Integer) saved).intValue();
            resetCursor = 0;
         } else {
            resetCursor = 1;
         }
         GameEngine.keepCursor = false;
      }
      if (resetCursor != 0) {
         cursor = 0;
         if (screen == 134) {
            cursor = 1;
         }
      }
      // Scroll, highlight, edit, popup, page and both dialog flags are cleared, so the target
      // starts with no dialog open.
      scrollOffset = 0;
      fullRedraw = true;
      GameEngine.drawFlag = true;
      highlight = -1;
      editMode = false;
      popupShown = false;
      page = 0;
      scrollLocked = false;
      GameEngine.holdTicks = 0;
      GameEngine.repeatTicks = 0;
      confirmOpen = false;
      dialogOpen = false;
      // listOffset survives only around 1048580, 1048585 and 1048586.
      if (prevScreen != 1048580 && target != 1048585 && target != 1048586 && prevScreen != 1048586) {
         listOffset = 0;
      }
      animFrame = 0;
      // Every ticker label is set to the empty literal on each switch.
      for (int n = 0; n < 7; n++) {
         partLabels[n] = "";
      }
      GameEngine.editActive = false;
      GameEngine.editCaret = false;
      GameEngine.marqueePos = 0;
      GameEngine.softKeysVisible = true;
      GameEngine.inputDelay = 0;
      // The sort column resets when entering the squad screens 1030 or 133.
      if (target == 1030 || target == 133) {
         sortColumn = 0;
      }
      // Entering 136 or 256 with a resume pending and no match running redirects to 1030 through a
      // nested setScreen, then restores the saved tab, scroll and mode.
      if (target == 136 || target == 256) {
         if (resumePending && !GameEngine.matchRunning) {
            setScreen(1030);
            if (screen != 136) {
               currentTab = resumeTab;
               scrollOffset = resumeScroll;
            }
            currentMode = resumeMode;
            return;
         }
         GameEngine.updateStandings();
         // cupDivision is 1 for odd divisions below 10 and chooses cup rank texts over league rank
         // texts.
         int cupDivision = (GameEngine.divisionIndex & 1) != 0 && GameEngine.divisionIndex < 10 ? 1 : 0;
         Object unused = null;
         if (GameEngine.squadType == 1 && GameEngine.leagueActive || GameEngine.squadType == 3 && GameEngine.championActive
               || GameEngine.squadType == 2 && GameEngine.nationActive && GameEngine.cupTeamIndex != -1) {
            if (GameEngine.squadType == 1) {
               new StringBuffer().append(GameEngine.getText(906))
                     .append(GameEngine.leagueRank == -1 ? GameEngine.getText(200)
                     : cupDivision != 0 ? GameEngine.getText(cupRankTextIds[GameEngine.leagueRank > 0 ? GameEngine.leagueRank - 1 : 0])
                     : GameEngine.getText(leagueRankTextIds[GameEngine.leagueRank > 0 ? GameEngine.leagueRank - 1 : 0]));
            } else if (GameEngine.squadType == 2) {
               new StringBuffer().append(GameEngine.getText(907)).append(GameEngine.getText(nationRankTextIds[GameEngine.nationRank > 0 ? GameEngine.nationRank : 1]));
            } else if (GameEngine.squadType == 3) {
               new StringBuffer().append(GameEngine.getText(908)).append(GameEngine.getText(championRankTextIds[GameEngine.championRank]));
            }
         }
         // Ticker labels: cash, and the monthly surplus of season value over expenses times 12.
         // Because the loop above stored the empty literal in every label, the identity test below
         // matches and label 2 copies the cash label.
         partLabels[0] = new StringBuffer().append(GameEngine.getText(1071)).append(GameEngine.formatMoney(GameEngine.cash)).toString();
         partLabels[1] = new StringBuffer().append(GameEngine.getText(909)).append(GameEngine.formatMoney((GameEngine.getSeasonValue(GameEngine.userId) - GameEngine.expenses) * 12)).toString();
         if (partLabels[2] == "") {
            partLabels[2] = partLabels[0];
         } else {
            partLabels[0] = partLabels[GameEngine.selectRecord(0, 2)];
            partLabels[1] = partLabels[GameEngine.selectRecord(2, 4)];
            partLabels[2] = partLabels[GameEngine.selectRecord(4, 6)];
         }
         page = 0;
      }
      // Target-specific setup; each case prepares data that the target's handler reads on its
      // first frame.
      switch (target) {
         case 32:
            menuIntro = true;
            menuFresh = true;
            // The main menu starts on row 1 when a team is loaded (userId not 0xffff) unless
            // coming from 39, and on row 4 when coming from 40.
            if (GameEngine.divisionIndex != -1 && (GameEngine.userId & 0xffff) != 65535 && prevScreen != 39) {
               cursor = 1;
            }
            if (prevScreen == 40) {
               cursor = 4;
            }
            GameEngine.focusIndex = -1;
            MatchScreen.clearTransfers();
            break;
         case 36:
         case 1048579:
            drawPanelOpen = true;
            animFrame = 0;
            GameEngine.scoutTimer = 0;
            introStep = 0;
            break;
         case 40:
            GameEngine.setTransition(0);
            break;
         case 69:
            MatchScreen.prepareSummary();
            break;
         case 70:
         case 4097:
         case 4098:
            GameEngine.inputDelay = 30;
            break;
         case 73:
         case 131074:
         case 1048584:
         case 1048589:
            {
               // Bid screens reset the contract to one year (contractYears 0) and snapshot the
               // budget so a cancelled bid on 131074 can restore it. The budget itself is
               // initialised once, from twelve months of teamBudget.
               contractYears = 0;
               if (budgetLimit == 0 && budgetReady == 0) {
                  budgetCurrent = budgetLimit = GameEngine.teamBudget(GameEngine.userId) * 12;
                  budgetReady = 1;
               }
               savedBudgetLimit = budgetLimit;
               savedBudgetCurrent = budgetCurrent;
               int player = -1;
               int fromTeam = -1;
               int toTeam = -1;
               // Screens 73 and 131074 use the selected player with the user's team on both sides;
               // 1048584 and 1048589 use the selected player with both teams read from
               // currentOffer, and leave them at -1 without one.
               if (target != 131074 && target != 73) {
                  if (target != 1048584 && target != 1048589) {
                     if (currentOffer != null) {
                        player = GameEngine.readShort(currentOffer, 3);
                        fromTeam = GameEngine.readShort(currentOffer, 1) & 0xffff;
                        toTeam = GameEngine.readShort(currentOffer, 23) & 0xffff;
                     }
                  } else {
                     player = selected;
                     if (currentOffer != null) {
                        fromTeam = GameEngine.readShort(currentOffer, 1) & 0xffff;
                        toTeam = GameEngine.readShort(currentOffer, 23) & 0xffff;
                     }
                  }
               } else {
                  toTeam = fromTeam = GameEngine.userId;
                  player = selected;
               }
               // score is 60 minus the negotiation score. Above 40 the fee is the 88888 marker,
               // which drawPlayerDetail shows as text 565. From 30 to 40 it is 100% plus 10 points
               // per step: score 35 on price 1000 gives 1500. From 0 to 29 it is 25% plus 2.5
               // points per step: score 12 gives 55%, that is 550. Below 0 it is 25%.
               int score = 60 - MatchScreen.negotiationScore(player, toTeam, fromTeam, contractYears + 1);
               int price = GameEngine.basePrice(player);
               if (score > 40) {
                  askingFee = 88888;
               } else if (score >= 30) {
                  askingFee = (100 + (score - 30) * 100 / 10) * price / 100;
               } else if (score >= 0) {
                  askingFee = (25 + score * 75 / 30) * price / 100;
               } else {
                  askingFee = price * 25 / 100;
               }
               // nameBuf holds the editable bid amount; it is prefilled with the player's yearly
               // wage when that is positive.
               GameEngine.nameBuf.setLength(0);
               if (GameEngine.playerWage(selected, -1) > 0) {
                  GameEngine.nameBuf.append(GameEngine.playerWage(selected, -1) * 12);
               }
               break;
            }
         case 133:
         case 1030:
            Actions.prepareSquad();
            break;
         case 134:
            // Arriving from 133 with a cursor past 9 moves the hub to row 2 and selects that menu
            // entry.
            if (prevScreen == 133 && cursor > 9) {
               cursor = 2;
               Actions.selectMenu(2);
            }
            GameEngine.compactView = false;
            GameEngine.inputDelay = 0;
            break;
         case 256:
            if (134 == prevScreen) {
               GameEngine.setTransition(4);
            }
            break;
         case 258:
         case 514:
         case 8388611:
            // savedSlot is split into rankCursor = savedSlot / 3 and cursorSide = savedSlot % 3:
            // slot 7 gives 2 and 1.
            rankCursor = GameEngine.savedSlot / 3;
            GameEngine.cursorSide = GameEngine.savedSlot % 3;
            break;
         case 265:
            for (int n = 0; n < 2; n++) {
               boolean flipped = GameEngine.flipSides;
            }
            // lineupSaved is cleared on every entry to the lineup screen.
            lineupSaved = false;
            break;
         case 512:
            if (134 == prevScreen) {
               GameEngine.setTransition(2);
            }
            break;
         case 1031:
         case 8197:
            {
               // Builds slotList from transferList, whose low 14 bits hold the player. A player
               // whose contract type is not 1, or is 1 but renewable, is listed if some transfer
               // record names that player with the user as either team; bit 15 is set when that
               // record's byte 22 is 1. Players failing the contract test are removed from the
               // transfer list.
               listPage = 0;
               listCount = 0;
               int filled = 0;
               for (int n = 0; n < GameEngine.transferList.length; n++) {
                  if (GameEngine.transferList[n] != -1) {
                     int player;
                     int contract;
                     if ((contract = GameEngine.contractType(player = GameEngine.transferList[n] & 0x3fff)) != 1 || contract == 1 && MatchScreen.isRenewable(player)) {
                        int t = 0;
                        while (t < transferCount) {
                           byte[] record;
                           if ((GameEngine.readShort(record = getTransfer(t), 1) & 0xffff) != GameEngine.userId
                                 && (GameEngine.readShort(record, 23) & 0xffff) != GameEngine.userId || GameEngine.readShort(record, 3) != player) {
                              t++;
                              continue;
                           }
                           slotList[filled] = (short) player;
                           if (record[22] == 1) {
                              slotList[filled] |= 0x8000;
                           }
                           filled++;
                           listCount++;
                           break;
                        }
                        continue;
                     }
                     GameEngine.removeTransfer(player);
                  }
               }
               break;
            }
         case 1033:
            {
               // The shortlist is copied in reverse order, skipping -1 entries, so the last stored
               // entry is listed first.
               listCount = 0;
               int n = GameEngine.shortList.length - 1;
               int filled = 0;
               for (; n >= 0; n--) {
                  if (GameEngine.shortList[n] != -1) {
                     slotList[filled++] = GameEngine.shortList[n];
                     listCount++;
                  }
               }
               break;
            }
         case 1037:
            if (134 == prevScreen) {
               GameEngine.setTransition(1);
            }
            break;
         case 2051:
            // The calendar mode resets unless returning from 132 or 4194306; without keepDate the
            // view starts at today, otherwise at savedDay.
            if (prevScreen != 132 && prevScreen != 4194306) {
               GameEngine.calendarMode = 0;
            }
            if (!keepDate) {
               GameEngine.cursorSide = GameEngine.day;
               GameEngine.viewMonth = GameEngine.month;
               keepDate = false;
            } else {
               GameEngine.cursorSide = GameEngine.savedDay;
            }
            GameEngine.loadSquad(GameEngine.viewMonth, GameEngine.divisionIndex, true, false);
            break;
         case 8192:
            if (134 == prevScreen) {
               GameEngine.setTransition(3);
            }
            break;
         case 8193:
            if (134 == prevScreen) {
               GameEngine.setTransition(4);
            }
            break;
         case 8194:
            {
               // Next-season ranks from nextSeasonTiers and cup progress. Champions: in the cup,
               // the cupRounds entry minus 2 when the result is at least 5, else 0; outside it,
               // tier - 2. Tier -1 forces 0 and tier 1 forces 5. The national rank follows the
               // same shape with threshold 2 and minus 1, except that qualifying for all three
               // turns 0 into 1.
               GameEngine.nextLeagueRank = GameEngine.nextSeasonTiers[0];
               byte championTier = GameEngine.nextSeasonTiers[2];
               if (GameEngine.inChampionsCup) {
                  GameEngine.nextChampionRank = GameEngine.cupRounds[2];
                  if (5 <= GameEngine.cupResults[2]) {
                     GameEngine.nextChampionRank -= 2;
                  } else {
                     GameEngine.nextChampionRank = 0;
                  }
               } else {
                  GameEngine.nextChampionRank = championTier - 2;
               }
               if (championTier == -1) {
                  GameEngine.nextChampionRank = 0;
               } else if (championTier == 1) {
                  GameEngine.nextChampionRank = 5;
               }
               byte nationTier = GameEngine.nextSeasonTiers[1];
               if (GameEngine.inNationCup) {
                  GameEngine.nextNationRank = GameEngine.cupRounds[1];
                  if (2 <= GameEngine.cupResults[1]) {
                     GameEngine.nextNationRank--;
                  } else {
                     GameEngine.nextNationRank = 0;
                     if (GameEngine.qualifiedLeague && GameEngine.qualifiedCup && GameEngine.qualifiedChampions) {
                        GameEngine.nextNationRank = 1;
                     }
                  }
               } else {
                  GameEngine.nextNationRank = nationTier - 2;
               }
               if (nationTier == -1) {
                  GameEngine.nextNationRank = 0;
                  break;
               }
               if (nationTier == 1) {
                  GameEngine.nextNationRank = 5;
               }
               break;
            }
         case 1048583:
         case 1048588:
            {
               // Player value screens start on row 1 with the player's price as the editable
               // amount.
               cursor = 1;
               playerValue = GameEngine.playerPrice(selected);
               GameEngine.nameBuf.setLength(0);
               GameEngine.nameBuf.append(playerValue);
               break;
            }
         case 1048598:
            {
               Object unused = null;
               // Collects the selected player's transfer records involving the user. A record of
               // kind 1 to 3 goes into slot 0 and ends the scan; kinds 4 to 6 are appended through
               // MatchScreen.addHistory until historyMax entries.
               historyCount = 0;
               historyIndex = 0;
               historyRecords = new byte[historyMax][20];
               for (int t = 0; t < transferCount; t++) {
                  byte[] record;
                  byte kind;
                  if ((kind = (record = getTransfer(t))[0]) > 0 && kind <= 6 && GameEngine.readShort(record, 3) == selected
                        && ((GameEngine.readShort(record, 1) & 0xffff) == GameEngine.userId || (GameEngine.readShort(record, 23) & 0xffff) == GameEngine.userId)) {
                     if (kind == 1 || kind == 2 || kind == 3) {
                        historyRecords[0] = record;
                        historyIndex = 0;
                        break;
                     }
                     if (kind == 4 || kind == 5 || kind == 6) {
                        MatchScreen.addHistory(record);
                        if (historyCount == historyMax) {
                           break;
                        }
                     }
                  }
               }
               break;
            }
         default:
            break;
      }
      // page is zeroed after afterScreenChange, so step counters start at 0 even if that call
      // changed page.
      Actions.afterScreenChange();
      page = 0;
   }

   /**
    * Draws the bottom message. The text for an id is fetched once and cached under messageId; a
    * pending messageKey placeholder is replaced with text messageArgId on that fetch only, and
    * both are then cleared. Id -1 draws nothing.
    */
   public static void setMessage(int textId) {
      if (textId == -1) {
         return;
      }
      if (textId != messageId) {
         messageText = GameEngine.getText(textId);
         if (messageArgId != -1 && messageKey != null) {
            messageText = GameEngine.replace(messageText, messageKey, GameEngine.getText(messageArgId));
            messageKey = null;
            messageArgId = -1;
         }
         messageId = textId;
      }
      String text = messageText;
      // Screens 39 and 49 clear the whole area; others clear the message box unless key 8192 is
      // pressed.
      if (screen != 39 && screen != 49) {
         if (!GameEngine.isKeyPressed(8192)) {
            int current = screen;
            Archive.fillRect(36, 145, 56, 15);
         }
      } else {
         Archive.fillRect(0, 0, 128, 160);
      }
      // changed, set by setNoticeCell, widens the clear to the bottom strip; screen 36 clears a
      // strip shifted left.
      if (changed) {
         Archive.fillRect(0, 148, 148, 15);
      } else if (screen == 36) {
         Archive.fillRect(-40, 148, 148, 15);
      }
      GameEngine.sprites[5].draw(GameEngine.gfx, 3, 22, 151, 0, 0, 0);
      // The text is hidden while messageDelay is positive or a confirmation is open.
      if (messageDelay <= 0 && !confirmOpen) {
         GameEngine.drawText(GameEngine.gfx, text, 36, 149, 56, 5, 3, 6);
         return;
      }
   }

   /**
    * Profile editor: rows 0 and 1 edit names through nameBuf, the following row cycles
    * presetTextIds. The warning for an empty field blocks everything until key 256.
    */
   public static void drawTeamMenu() {
      if (confirmOpen) {
         GameEngine.editActive = false;
         drawPanel(284, -1, 1);
         if (GameEngine.isKeyPressed(256)) {
            GameEngine.resetPrompt();
            confirmOpen = false;
            dirtyFlags |= 8;
         }
         return;
      }
      // fieldLabelIds.length - 2 rows are drawn; rows 0 and 1 show nameStrings, later rows show
      // the preset label in a layout that depends on screen 34.
      for (int n = 0; n < fieldLabelIds.length - 2; n++) {
         if (n == cursor) {
            GameEngine.gfx.setColor(65492);
         }
         if (n < 2) {
            if (n == 0) {
               GameEngine.sprites[5].drawPart(GameEngine.gfx, 97, 2, 47, 0);
               GameEngine.drawDivider(18, 44 + n * 24, 109);
               drawField(GameEngine.getText(fieldLabelIds[n]), nameStrings[n], 21, 70, 50 + n * 24, n == cursor);
            } else {
               GameEngine.drawDivider(1, 44 + n * 24, 126);
               drawField(GameEngine.getText(fieldLabelIds[n]), nameStrings[n], 3, 59, 50 + n * 24, n == cursor);
            }
         } else if (n >= 2 && n <= 4) {
            if (screen == 34) {
               GameEngine.drawDivider(1, 44 + n * 24, 126);
               drawField(GameEngine.getText(fieldLabelIds[n]), GameEngine.getText(presetTextIds[presetIndex]), 50 + n * 24, n == cursor);
            } else {
               drawField(GameEngine.getText(fieldLabelIds[n]), GameEngine.getText(presetTextIds[presetIndex]), 11, 37 + n * 13, 90, n == cursor, true, n == cursor);
            }
         } else {
            drawField(GameEngine.getText(fieldLabelIds[n]), GameEngine.getText(presetTextIds[presetIndex]), 11, 37 + 13 * (n - 2), 90, n == cursor, true, n == cursor);
         }
      }
      // Names are edited in nameBuf and copied back every frame; other rows cycle presetIndex with
      // key masks 2097216 and 8388612 and mirror its label into nameStrings[5].
      if (cursor < 2) {
         Actions.editName(cursor <= 1);
         nameStrings[cursor] = GameEngine.nameBuf.toString();
      } else if (cursor == 2) {
         presetIndex = GameEngine.pickIndex(2097216, 8388612, presetIndex, presetTextIds.length, true);
         nameStrings[5] = GameEngine.getText(presetTextIds[presetIndex]);
      } else {
         presetIndex = GameEngine.pickIndex(2097216, 8388612, presetIndex, presetTextIds.length, true);
         nameStrings[5] = GameEngine.getText(presetTextIds[presetIndex]);
      }
      // The cursor moves over three rows; on row 2 extra key masks are added for both directions.
      cursor = GameEngine.pickIndex(1 | (cursor > 1 && cursor < 3 ? 524288 : 0), 0x10 | (cursor > 1 && cursor < 3 ? 33554432 : 0),
            cursor, 3, true);
      // When drawFlag is set on a name row, nameBuf is reloaded from that row so editing continues
      // from the stored name.
      if (GameEngine.drawFlag && cursor < 2) {
         GameEngine.nameBuf.setLength(0);
         GameEngine.nameBuf.append(nameStrings[cursor]);
         GameEngine.textReset = false;
      }
      // Back restores defaults: empty names and the fixed strings of the defaults array for the
      // remaining rows, preset 0, then returns to screen 32.
      if (GameEngine.isKeyPressed(4096)) {
         countdown = 30;
         presetIndex = 0;
         GameEngine.nameBuf.setLength(0);
         GameEngine.nameBuf.append("");
         String[] defaults = {"", "", "1970", "01", "01", "00"};
         for (int n = 0; n < nameStrings.length - 2; n++) {
            nameStrings[n] = defaults[n];
         }
         setScreen(32);
         playAnim = false;
      } else if (GameEngine.isKeyPressed(8192)) {
         for (int n = 0; n < nameStrings.length - 1; n++) {
            if (nameStrings[n].equals("")) {
               confirmOpen = true;
               GameEngine.resetPrompt();
               return;
            }
         }
         GameEngine.nameBuf.setLength(0);
         GameEngine.nameBuf.append("");
         GameEngine.editActive = false;
         GameEngine.textReset = false;
         Actions.syncProfile(true, true);
         customProfile = true;
         setScreen(36);
         squadFlag = true;
         GameEngine.resetPrompt();
      } else if (GameEngine.isKeyPressed(2048)) {
         int first = GameEngine.selectRecord(0, 4);
         nameStrings[0] = GameEngine.getText(firstNameIds[first]).toUpperCase();
         int last = GameEngine.selectRecord(0, 4);
         nameStrings[1] = GameEngine.getText(lastNameIds[last]).toUpperCase();
         if (cursor == 0) {
            GameEngine.nameBuf = new StringBuffer(nameStrings[0]);
         } else if (cursor == 1) {
            GameEngine.nameBuf = new StringBuffer(nameStrings[1]);
         }
         originIndex = GameEngine.selectRecord(0, 8);
         nameStrings[6] = GameEngine.getText(originTextIds[originIndex]);
         presetIndex = GameEngine.selectRecord(0, 13);
         nameStrings[5] = GameEngine.getText(presetTextIds[presetIndex]);
         GameEngine.setTransition(8);
         dirtyFlags |= 8;
      }
      setMessage(922);
   }

   /**
    * Draws a squad list with a detail panel and handles its keys, returning true when the caller
    * should leave. team -1 lists slotList (listCount entries), otherwise the team's squad. The
    * left list shows up to 9 rows; the right panel shows one detailTab page.
    */
   protected static boolean handleConfirm(int team) {
      // On 8388615 and 8388618 an out-of-range pagerIndex restarts at 1.
      if ((screen == 8388615 || screen == 8388618) && pagerIndex > pagerTotal) {
         pagerIndex = 1;
      }
      int player = team == -1 ? (int) slotList[GameEngine.cursorSide] : GameEngine.playerAt(team, GameEngine.cursorSide);
      // A view-only own team shows the locked player view and takes no input.
      if (team == GameEngine.userId && viewOnly) {
         Archive.fillRect(0, 151, 128, 16);
         GameEngine.sprites[5].draw(GameEngine.gfx, 18, -5, 151, 0, 0, 0);
         Actions.drawLockedPlayer(player);
         return false;
      }
      // Confirmation panel 382 takes over input except on 1025, 1048586 and 1048580, and key 256
      // decides. Result 0 restores the saved formation and tactic on two screens, clears marks,
      // cursor and tab, and returns true; any other result closes it with dialogResult 1.
      if (confirmOpen && screen != 1025 && screen != 1048586 && screen != 1048580) {
         drawPanel(382, -1, 2);
         if (!confirmOpen && GameEngine.isKeyPressed(8448) || GameEngine.isKeyPressed(256)) {
            dirtyFlags |= 8;
            if (dialogResult == 0) {
               if (screen == 8388615 || screen == 8388618) {
                  formation = savedFormation;
                  tactic = savedTactic;
               }
               dialogResult = 0;
               GameEngine.markedSlot = -1;
               GameEngine.cursorSide = 0;
               GameEngine.listTop = 0;
               Actions.restoreTactics();
               confirmOpen = false;
               detailTab = 0;
               dirtyFlags = 0;
               return true;
            }
            confirmOpen = false;
            dialogResult = 1;
            return false;
         }
         return false;
      }
      // Bit 2 repaints the left list column and bit 1 the right panel; both bits are then cleared
      // while others, such as 8, are kept.
      if (dirtyFlags != 0) {
         if ((dirtyFlags & 2) != 0) {
            Archive.fillRect(2, 32, 50, 129);
            panelDirty = true;
         }
         if ((dirtyFlags & 1) != 0) {
            panelDirty = true;
            Archive.fillRect(52, 21, 74, 129);
         }
         dirtyFlags = (byte) ((dirtyFlags &= ~1) & ~2);
      }
      Actions.drawListFrame();
      // For slotList views, tabs 0 and 6 are remapped to 5 and 1, so only tabs 1 to 5 appear,
      // matching the pager total of 5 computed below. An empty slot list stops here.
      if (team == -1) {
         if (detailTab == 6) {
            detailTab = 1;
         }
         if (detailTab == 0) {
            detailTab = 5;
         }
         if (listCount == 0) {
            return false;
         }
      }
      if (team == GameEngine.userId) {
         Actions.drawOwnTeamHints();
      }
      // Key 8192 on the user's team, with nothing marked and not browsing, opens the slot detail
      // and sets dirtyFlags to exactly 8.
      if (team == GameEngine.userId && GameEngine.isKeyPressed(8192) && GameEngine.markedSlot == -1 && !Actions.isBrowsing() && screen != 8388615 && screen != 8388618) {
         Actions.setSlotDetail(GameEngine.userId);
         dirtyFlags = 0;
         dirtyFlags = 8;
      }
      GameEngine.fillPanel(1, 24, 126, 133);
      GameEngine.gfx.setColor(4079167);
      Archive.drawLine(GameEngine.gfx, 52, 32, 52, 139);
      int total;
      // visible = min(total, 9); a marker shows when there are more than 9 entries and the view is
      // not browsing.
      int visible = (total = team == -1 ? listCount : GameEngine.squadSize(team)) < 9 ? total : 9;
      Actions.drawSquadList(GameEngine.gfx, team, visible);
      if (total > 9 && !Actions.isBrowsing()) {
         drawMarker(25, 81, 51, 0);
      }
      // head is 1 on 1048586 or for slotList views, else 0; tail equals head, or 2 on 8388615 and
      // 8388618 in compactView. pagerIndex = detailTab + 1 - head and pagerTotal = 7 - head -
      // tail, so a slotList view shows tab 3 as 3 of 5.
      if (!viewOnly) {
         int head;
         int tail = head = screen != 1048586 && team != -1 ? 0 : 1;
         if ((screen == 8388615 || screen == 8388618) && GameEngine.compactView) {
            tail = 2;
         }
         pagerTail = tail;
         pagerHead = head;
         showPager = true;
         pagerIndex = detailTab + 1 - pagerHead;
         pagerTotal = 7 - pagerHead - pagerTail;
      }
      if (GameEngine.cursorSide == -1) {
         GameEngine.cursorSide = 0;
      }
      int marked = -1;
      // keeper is bit 0 of the player's role; it decides whether tabs 1 and 2 list keeper or field
      // skills.
      boolean keeper = (GameEngine.playerRole(player) & 1) != 0;
      byte firstBodyStat = GameEngine.playerStat(player, 9);
      byte secondBodyStat = GameEngine.playerStat(player, 8);
      if (GameEngine.markedSlot != -1) {
         marked = GameEngine.playerAt(team, GameEngine.markedSlot);
      }
      // Hint text: none on 1033 and 1035, text 362 on 1025; otherwise, when isIdle, it depends on
      // the screen and on whether a slot is marked, and when not idle the user's own list shows
      // 873.
      if (screen != 1033 && screen != 1035) {
         if (screen != 1025 && screen != 8388618 && screen != 262 && screen != 1048596) {
            if (isIdle()) {
               if (screen == 1048580) {
                  if (!isIdle()) {}
               } else if (GameEngine.markedSlot == -1 && screen != 8388615 && screen != 8388618) {
                  if (screen == 67108867) {
                     setMessage(1082);
                  } else {
                     if (screen != 257) {
                        int current = screen;
                     }
                     setMessage(1108);
                  }
               } else if (GameEngine.markedSlot == -1 && screen == 8388615) {
                  setMessage(1110);
               } else if (GameEngine.markedSlot >= 0 && screen == 257) {
                  setMessage(1107);
               } else if (GameEngine.markedSlot >= 0 && (screen == 8388615 || screen == 513)) {
                  setMessage(1111);
               }
            } else if (!Actions.isBrowsing() && team == GameEngine.userId) {
               setMessage(873);
            }
         } else if (screen == 1025) {
            setMessage(362);
         }
      }
      // A tab past pagerTotal on 8388615 and 8388618 falls back to 0.
      if ((screen == 8388615 || screen == 8388618) && detailTab > pagerTotal) {
         detailTab = 0;
      }
      switch (detailTab) {
         case 0:
            if (screen != 1048580 && screen != 67108867 && screen != 262 && screen != 8388615 && screen != 8388611
                  && screen != 8388618) {
               GameEngine.sprites[5].draw(GameEngine.gfx, 46, 62, 28, 0, 0, 0);
               GameEngine.drawText(GameEngine.gfx, GameEngine.getText(1138), 81, 32, 0, 2, 0);
            }
            // Tab 0: the area at the sprite's current frame offset is cleared before the frame and
            // the portrait are drawn over it.
            Archive.fillRect(54 + GameEngine.sprites[2].frameX(Archive.currentFrame), 45 + GameEngine.sprites[2].frameY(Archive.currentFrame), 10, 11);
            GameEngine.sprites[2].draw(GameEngine.gfx, 0, 54, 45, 0, 0, 0);
            GameEngine.sprites[2].drawPortrait(GameEngine.gfx, team, player);
            break;
         case 1:
         case 2:
            // Tabs 1 and 2 list 8 skills each, starting at index 0 or 8, and redraw only while
            // panelDirty. With a slot marked, the marked player's value sits at x 104 and the
            // current player's moves to x 116 for comparison. Values above 89 use style 2, 70 to
            // 89 style 1, lower ones style 0.
            if (panelDirty) {
               if (screen != 513) {
                  GameEngine.fillPanel(54, 26, 76, 122);
               }
               int start = 0;
               if (2 == detailTab) {
                  start = 8;
               }
               int skill = start;
               for (int row = 0; row < 8 && row < fieldSkillIds.length && skill < keeperSkillTextIds.length; row++, skill++) {
                  int markedKeeper = 0;
                  // markedKeeper tests the current player's role, not the marked player's, so both
                  // columns use the current player's skill set while a slot is marked.
                  if (GameEngine.markedSlot != -1) {
                     markedKeeper = (GameEngine.playerRole(player) & 1) != 0 ? 1 : 0;
                  }
                  if (markedKeeper != 0 && GameEngine.markedSlot != -1 || GameEngine.markedSlot == -1 && keeper) {
                     String label;
                     // Labels longer than 11 characters scroll once currentTime is more than 5
                     // past scrollTime; otherwise they are drawn plainly.
                     if ((label = GameEngine.getText(keeperSkillTextIds[skill])).length() > 11 && GameEngine.currentTime - scrollTime > 5L) {
                        GameEngine.drawText(GameEngine.gfx, label, 54, 28 + row * 14, 54, 5, 0, 4);
                     } else {
                        GameEngine.drawText(GameEngine.gfx, label, 54, 28 + row * 14, 0, 1, 0);
                     }
                  } else {
                     String label;
                     if ((label = GameEngine.getText(fieldSkillTextIds[skill])).length() > 11 && GameEngine.currentTime - scrollTime > 5L) {
                        GameEngine.drawText(GameEngine.gfx, label, 54, 28 + row * 14, 54, 5, 0, row % 5);
                     } else {
                        GameEngine.drawText(GameEngine.gfx, label, 54, 28 + row * 14, 0, 1, 0);
                     }
                  }
                  byte value = GameEngine.playerStat(player,
                        markedKeeper != 0 && GameEngine.markedSlot != -1 || GameEngine.markedSlot == -1 && keeper ? (int) keeperSkillIds[skill] : (int) fieldSkillIds[skill]);
                  GameEngine.drawText(GameEngine.gfx, new StringBuffer().append(value).append("").toString(), GameEngine.markedSlot != -1 ? 116 : 104,
                        28 + row * 14, 0, 1, value > 89 ? 2 : value > 79 ? 1 : value > 69 ? 1 : 0);
                  if (GameEngine.markedSlot != -1) {
                     byte other = GameEngine.playerStat(marked,
                           markedKeeper != 0 && GameEngine.markedSlot != -1 || GameEngine.markedSlot == -1 && keeper ? (int) keeperSkillIds[skill] : (int) fieldSkillIds[skill]);
                     GameEngine.drawText(GameEngine.gfx, new StringBuffer().append(other).append("").toString(), 104, 28 + row * 14, 0, 1,
                           other > 89 ? 2 : other > 79 ? 1 : other > 69 ? 1 : 0);
                  }
               }
            }
            break;
         case 3:
            if (screen != 513) {
               GameEngine.fillPanel(54, 26, 76, 122);
            }
            // Tab 3 draws the pitch layout with the player's marker, plus the marked player's
            // marker in another colour when a slot is marked.
            Actions.drawPitchLayout(team);
            GameEngine.drawPitch(keeper);
            GameEngine.sprites[2].draw(GameEngine.gfx, 1, 72, 100, 0, 0, 0);
            if (GameEngine.markedSlot != -1) {
               GameEngine.drawPlayerMarker(marked, 2, 16584977);
            }
            GameEngine.drawPlayerMarker(player, 1, GameEngine.markedSlot != -1 ? 255 : 16584977);
            break;
         case 4:
            if (panelDirty) {
               // Tab 4: nationality from the unsigned short at byte player * 5 + 2 of playerData,
               // then age, two body stats and info field 3.
               int origin = GameEngine.readShort(GameEngine.playerData, player * 5 + 2) & 0xffff;
               if (screen != 513) {
                  GameEngine.fillPanel(54, 26, 76, 122);
               }
               GameEngine.drawText(GameEngine.gfx, GameEngine.getText(287), 54, 37, 0, 1, 0);
               GameEngine.drawText(GameEngine.gfx, Actions.nationalityName(origin), 118, 46, 0, 4, 0);
               GameEngine.drawText(GameEngine.gfx, GameEngine.getText(371), 54, 55, 0, 1, 0);
               GameEngine.drawText(GameEngine.gfx, new StringBuffer().append(" ").append(GameEngine.playerAge(player)).toString(), 118, 55, 0, 4, 0);
               GameEngine.drawText(GameEngine.gfx, new StringBuffer().append(GameEngine.getText(384)).append(": ").toString(), 54, 80, 0, 1, 0);
               GameEngine.drawText(GameEngine.gfx, new StringBuffer().append(firstBodyStat).append(" ").append(GameEngine.getText(372)).toString(), 118, 87, 0, 4,
                     0);
               GameEngine.drawText(GameEngine.gfx, new StringBuffer().append(GameEngine.getText(385)).append(": ").toString(), 54, 64, 0, 1, 0);
               GameEngine.drawText(GameEngine.gfx, new StringBuffer().append(secondBodyStat & 0xff).append(" ").append(GameEngine.getText(373)).toString(), 118,
                     71, 0, 4, 0);
               GameEngine.drawText(GameEngine.gfx, GameEngine.getText(250), 54, 100, 0, 1, 0);
               GameEngine.drawText(GameEngine.gfx, new StringBuffer().append(" ").append(GameEngine.playerInfo(player, 3)).toString(), 118, 100, 0, 4, 0);
            }
            break;
         case 5:
            if (panelDirty) {
               String contract;
               // Tab 5: contract types 0 to 2 pick texts 465 to 467, any other type text 351.
               switch (GameEngine.contractType(player)) {
                  case 0:
                     contract = GameEngine.getText(465);
                     break;
                  case 1:
                     contract = GameEngine.getText(466);
                     break;
                  case 2:
                     contract = GameEngine.getText(467);
                     break;
                  default:
                     contract = GameEngine.getText(351);
                     break;
               }
               if (screen != 513) {
                  GameEngine.fillPanel(54, 26, 76, 122);
               }
               GameEngine.drawText(GameEngine.gfx, new StringBuffer().append(GameEngine.getText(98)).append(":").toString(), 54, 37, 0, 1, 0);
               GameEngine.drawText(GameEngine.gfx, contract, 118, 46, 0, 4, 0);
               GameEngine.drawText(GameEngine.gfx, GameEngine.getText(380), 54, 55, 0, 1, 0);
               GameEngine.drawText(GameEngine.gfx, new StringBuffer().append(" ").append(GameEngine.formatMoney(GameEngine.playerPrice(player))).toString(), 118, 64, 0, 4, 0);
               GameEngine.drawText(GameEngine.gfx, GameEngine.getText(843), 54, 73, 0, 1, 0);
               GameEngine.drawText(GameEngine.gfx, GameEngine.formatMoney(GameEngine.playerPrice(player)), 118, 82, 0, 4, 0);
               int wage;
               // A playerTeam of 65535 or more means no club, so the wage shows as 0.
               if (GameEngine.playerTeam(player) >= 65535) {
                  wage = 0;
               } else {
                  wage = GameEngine.playerWage(player, -1) * 12;
               }
               GameEngine.drawText(GameEngine.gfx, GameEngine.getText(470), 54, 91, 0, 1, 0);
               GameEngine.drawText(GameEngine.gfx, GameEngine.formatMoney(wage), 118, 100, 0, 4, 0);
               GameEngine.drawText(GameEngine.gfx, new StringBuffer().append(GameEngine.getText(381)).append(" ").toString(), 54, 109, 0, 1, 0);
               int years;
               int endYear;
               // Contract years come from attribute 3 when the user holds a contract for the
               // player; otherwise from the low 3 bits of the player's first data byte, added to a
               // fixed base year. The end date always uses month 7, day 1.
               if (GameEngine.userId != -1 && GameEngine.findContract(GameEngine.userId, player) != -1) {
                  years = GameEngine.playerAttr(player, 3);
                  endYear = GameEngine.seasonYear + years;
               } else {
                  endYear = (years = GameEngine.playerData[player * 5] & 7) + 2012;
               }
               if (years != -1) {
                  GameEngine.drawText(GameEngine.gfx,
                        GameEngine.buildDate(new StringBuffer().append("").append(7).toString(),
                        new StringBuffer().append("").append(1).toString(),
                        new StringBuffer().append("").append(endYear).toString()), 118, 118, 0, 4, 0);
               } else {
                  GameEngine.drawText(GameEngine.gfx, "----.--.--", 118, 118, 0, 4, 0);
               }
               // The club row appears only for players who have a club.
               if (GameEngine.playerTeam(player) < 65535) {
                  GameEngine.drawText(GameEngine.gfx, GameEngine.getText(469), 54, 127, 0, 1, 0);
                  GameEngine.drawText(GameEngine.gfx, GameEngine.showTeam(GameEngine.playerTeam(player)), 118, 136, 0, 4, 0);
               }
            }
            break;
         case 6:
            if (panelDirty) {
               if (screen != 513) {
                  GameEngine.fillPanel(54, 26, 76, 122);
               }
               GameEngine.drawText(GameEngine.gfx, GameEngine.getText(366), 80, 26, 0, 1, 0);
               // Tab 6: fitness for the visible rows, 99 for other teams; browsing shows one row.
               // Values below 10 get a leading zero, so 7 shows as 07%. A badge marks rows whose
               // attribute 4 is positive.
               if (Actions.isBrowsing()) {
                  visible = 1;
               }
               for (int slot = GameEngine.listTop; slot < GameEngine.listTop + visible; slot++) {
                  int fitness = 99;
                  int slotPlayer = GameEngine.playerAt(team, slot);
                  if (team == GameEngine.userId) {
                     fitness = GameEngine.playerAttr(slotPlayer, 0);
                  }
                  String percent = new StringBuffer().append(fitness < 10 ? "0" : "").append(fitness).append("%").toString();
                  GameEngine.drawText(GameEngine.gfx, new StringBuffer().append(" ").append(percent).toString(), 80, 37 + 11 * (slot - GameEngine.listTop), 0, 1,
                        0);
                  if (team == GameEngine.userId && GameEngine.playerAttr(slotPlayer, 4) > 0) {
                     Archive.drawBadge(GameEngine.gfx, GameEngine.badgeImage, 37 + 11 * (slot - GameEngine.listTop) - 2);
                  }
                  GameEngine.sprites[5].draw(GameEngine.gfx, 33 + slotIcons[slot], 101, 37 + 11 * (slot - GameEngine.listTop), 0, 0, 0);
                  GameEngine.drawText(GameEngine.gfx, new StringBuffer().append(" ").append(percent).toString(), 80, 37 + 11 * (slot - GameEngine.listTop), 0, 1,
                        0);
               }
            }
            break;
         default:
            break;
      }
      if (team == GameEngine.userId && screen != 52) {
         Actions.drawOwnTeamFooter();
      }
      // Key 16 moves down. slotList views page by 9: the last entry wraps listTop to 0 and each
      // ninth entry advances it by 9. Team lists scroll one row, wrapping from the bottom to 0.
      // Bit 2 repaints the list, and bit 1 the panel when a tab other than 0 shows.
      if (GameEngine.isKeyPressed(16)) {
         dirtyFlags |= 2;
         if (team == -1) {
            if (GameEngine.cursorSide == listCount - 1) {
               GameEngine.listTop = 0;
            } else if ((GameEngine.cursorSide + 1) % 9 == 0) {
               GameEngine.listTop += 9;
            }
         } else if (GameEngine.cursorSide == GameEngine.listTop + 9 - 1) {
            if (GameEngine.listTop == total - 9) {
               GameEngine.listTop = 0;
            } else {
               GameEngine.listTop++;
            }
         }
         if (total != 0) {
            GameEngine.cursorSide = GameEngine.pickIndex(1, 16, GameEngine.cursorSide, total, true);
         }
         GameEngine.drawFlag = true;
         if (detailTab != 0) {
            dirtyFlags |= 1;
         }
      } else if (GameEngine.isKeyPressed(1)) {
         dirtyFlags |= 2;
         if (team == -1) {
            if (GameEngine.cursorSide == 0) {
               if (listCount > 9) {
                  GameEngine.listTop = listCount % 9 == 0 ? listCount - 9 : listCount - listCount % 9;
               }
            } else if ((GameEngine.cursorSide + 1) % 9 == 1) {
               GameEngine.listTop -= 9;
            }
         } else if (GameEngine.cursorSide == GameEngine.listTop) {
            if (GameEngine.listTop == 0) {
               GameEngine.listTop = total - 9;
            } else {
               GameEngine.listTop--;
            }
            if (GameEngine.listTop < 0) {
               GameEngine.listTop = 0;
            }
         }
         if (total != 0) {
            GameEngine.cursorSide = GameEngine.pickIndex(1, 16, GameEngine.cursorSide, total, true);
         }
         GameEngine.drawFlag = true;
         if (detailTab != 0) {
            dirtyFlags |= 1;
         }
      } else if (team != -1 && GameEngine.isKeyPressed(256)) {
         if (screen == 1048580) {
            dirtyFlags = 0;
            return true;
         }
         if (screen == 52) {
            scoutStep = 0;
            GameEngine.scoutTimer = 0;
            scoutIndex = 0;
            squadFlag = true;
            GameEngine.scoutPlayer = player;
            dirtyFlags = 0;
            setScreen(53);
            return false;
         }
         if (team == GameEngine.userId && screen != 1048580) {
            // On 67108867 the press marks the slot and returns true. Elsewhere the first press
            // marks, a press on the same slot unmarks, and a press on another slot swaps the two.
            // On 8388615 a swap between slot 0 and a goalkeeper slot keeps the mark; other swaps
            // clear it and repaint both areas.
            if (screen == 67108867) {
               GameEngine.markedSlot = GameEngine.cursorSide;
               return true;
            }
            if (GameEngine.markedSlot == -1) {
               GameEngine.markedSlot = GameEngine.cursorSide;
            } else if (GameEngine.markedSlot != GameEngine.cursorSide) {
               if ((isGoalkeeperSlot(GameEngine.markedSlot) && GameEngine.cursorSide == 0 || isGoalkeeperSlot(GameEngine.cursorSide) && GameEngine.markedSlot == 0) && screen == 8388615) {
                  GameEngine.swapPlayers(team, GameEngine.cursorSide, team, GameEngine.markedSlot);
               } else {
                  GameEngine.swapPlayers(team, GameEngine.cursorSide, team, GameEngine.markedSlot);
                  int swapped = GameEngine.markedSlot;
                  dirtyFlags = (byte) ((dirtyFlags |= 1) | 2);
                  GameEngine.markedSlot = -1;
               }
            } else if (GameEngine.markedSlot == GameEngine.cursorSide) {
               GameEngine.markedSlot = -1;
               GameEngine.drawFlag = true;
            }
         }
      }
      // Back leaves any list except 67108867, clearing the mark, cursor, list position and dirty
      // bits.
      if (GameEngine.isKeyPressed(4096) && screen != 67108867) {
         GameEngine.rememberCursor = false;
         GameEngine.markedSlot = -1;
         GameEngine.cursorSide = 0;
         int current = screen;
         GameEngine.listTop = 0;
         dirtyFlags = 0;
         return true;
      }
      // Keys 64 and 4 step detailTab over 4 tabs in compactView or 7 otherwise, repainting the
      // panel.
      if (total > 0) {
         detailTab = GameEngine.pickIndex(64, 4, detailTab, GameEngine.compactView ? 4 : 7, true);
         if (GameEngine.isKeyPressed(64) || GameEngine.isKeyPressed(4)) {
            dirtyFlags |= 1;
         }
      }
      // panelDirty drops after a full pass, so the text tabs are not redrawn next frame unless
      // something sets it again.
      needsRefresh = true;
      panelDirty = false;
      return false;
   }

   /**
    * Stores each team's strength for one division and writes the team's own index into overallRank
    * as a placeholder, which computeRanks replaces.
    */
   public static void buildPlayerRanks(int division) {
      for (int n = 0; n < GameEngine.divisionSize(division); n++) {
         int team = n + GameEngine.divisionStart(division);
         teamStrength[team] = GameEngine.strengthOf(team);
         overallRank[team] = (short) team;
      }
   }

   /**
    * Overall rank is 1 plus the number of teams with strictly higher strength, so ties share a
    * rank and the next rank is skipped: strengths 80, 75, 80 give ranks 1, 3, 1. The cost grows
    * with the square of the team count.
    */
   public static void computeRanks() {
      int length = GameEngine.teamList.length;
      int counter = 0;
      for (int n = 0; n < length; n++) {
         short rank = 1;
         byte strength = teamStrength[n];
         for (int other = 0; other < length; other++) {
            if (teamStrength[other] > strength) {
               rank++;
            }
         }
         overallRank[n] = rank;
      }
   }

   /**
    * Same rule within each of the first 8 divisions, written into divisionRanks at each team's
    * global index.
    */
   public static void computeRanksPerTeam() {
      for (int division = 0; division < 8; division++) {
         int size = GameEngine.divisionSize(division);
         for (int n = 0; n < size; n++) {
            short rank = 1;
            byte strength = teamStrength[GameEngine.divisionStart(division) + n];
            for (int other = 0; other < size; other++) {
               if (teamStrength[GameEngine.divisionStart(division) + other] > strength) {
                  rank++;
               }
            }
            divisionRanks[n + GameEngine.divisionStart(division)] = (byte) rank;
         }
      }
   }

   /**
    * leagueGrades holds MatchScreen's grade for each team, and the user's grade becomes
    * leagueRank.
    */
   private static void buildPlayerKeys() {
      leagueGrades = new byte[GameEngine.teamList.length];
      for (int n = 0; n < GameEngine.teamList.length; n++) {
         leagueGrades[n] = MatchScreen.computePlayerGrade((short) n);
      }
      GameEngine.leagueRank = leagueGrades[GameEngine.userId];
   }

   /**
    * Recomputes qualification flags. Divisions below 10 share a pair of promoted entries at the
    * even index: division 5 checks entries 4 and 5. From division 10 each has its own pair
    * starting at 10: division 11 checks 12 and 13.
    */
   public static void refreshFlags() {
      GameEngine.qualified = false;
      for (int n = 0; n < 2; n++) {
         int slot = n + (GameEngine.divisionIndex >> 1 << 1);
         if (GameEngine.divisionIndex >= 10) {
            slot = n + 10 + (GameEngine.divisionIndex - 10 << 1);
         }
         if (GameEngine.userId == GameEngine.promoted[slot]) {
            GameEngine.qualified = true;
            break;
         }
      }
      // inNationCup is false only for divisions 10 and up when altTeam is 16 or more.
      GameEngine.inNationCup = true;
      if (GameEngine.divisionIndex >= 10 && GameEngine.altTeam >= 16) {
         GameEngine.inNationCup = false;
      }
      GameEngine.inChampionsCup = false;
      // The user is in the champions cup if any of the 32 seeds from cupSeeds index 128 matches;
      // otherwise nextSeasonTiers[2] becomes -2, which the panels use to hide the champions rows.
      for (int n = 0; n < 32; n++) {
         if ((short) (GameEngine.cupSeeds[n + 128] & 0xff) == GameEngine.userId) {
            GameEngine.inChampionsCup = true;
            break;
         }
      }
      if (!GameEngine.inChampionsCup) {
         GameEngine.nextSeasonTiers[2] = -2;
      }
   }

   /**
    * Drops the rank and cache arrays built during the rollover. allocTempArrays rebuilds only
    * teamStrength, overallRank and divisionRanks; the others are allocated by their own builders.
    */
   public static void clearTempArrays() {
      teamStrength = null;
      overallRank = null;
      divisionRanks = null;
      nationRanks = null;
      championRanks = null;
      leagueGrades = null;
      statsCache = null;
      scheduleCache = null;
   }

   public static void allocTempArrays() {
      teamStrength = new byte[GameEngine.teamList.length];
      overallRank = new short[GameEngine.teamList.length];
      divisionRanks = new byte[GameEngine.teamList.length];
   }

   /**
    * Draws six 2-pixel bands from y, blending fromColor toward toColor per channel. Each step is
    * the channel difference divided by 6 with truncation, and band k adds k steps, so the last
    * band stops 5/6 of the way: red 0 to 60 gives 0, 10, ..., 50. Channels stay within 0 to 255
    * because five steps never exceed the difference.
    */
   public static void drawGradientBar(Graphics graphics, int y, int fromColor, int toColor) {
      int redDelta = (toColor >> 16 & 0xff) - (fromColor >> 16 & 0xff);
      int greenDelta = (toColor >> 8 & 0xff) - (fromColor >> 8 & 0xff);
      int blueDelta = (toColor & 0xff) - (fromColor & 0xff);
      int redStep = redDelta / 6;
      int greenStep = greenDelta / 6;
      int blueStep = blueDelta / 6;
      for (int step = 0; step < 6; step++) {
         // Addition binds before the shifts and the shifts before |, so each channel is summed
         // first and then moved into place.
         int color = (fromColor >> 16 & 0xff) + redStep * step << 16 | (fromColor >> 8 & 0xff) + greenStep * step << 8 | (fromColor & 0xff) + blueStep * step;
         // The band is drawn once per region reported by Archive.measureWidth, selecting that
         // region's palette first.
         for (byte region = 0; region < Archive.measureWidth(10, y + (step << 1), 108, 2); region++) {
            Archive.setPalette(graphics, region);
            graphics.setColor(color);
            Archive.drawBox(graphics, 10, y + (step << 1), 108, 2);
            Archive.drawBox(graphics, 10, y + (step << 1), 108, 2);
         }
      }
   }

   /**
    * Draws the background sprite and, for scene 9 or screens above 32 other than 136, overlay
    * sprite 6.
    */
   public static void drawBackground() {
      if (changed) {
         Archive.fillRect(0, 148, 148, 15);
      }
      GameEngine.sprites[0].draw(GameEngine.gfx, 0, 0, 0, 0, 0, 0);
      if (GameEngine.sceneId == 9 || screen > 32 && screen != 136) {
         GameEngine.sprites[6].draw(GameEngine.gfx, 1, 0, 0, 0, 0, 0);
      }
   }

   /**
    * Loads (save false) or stores (save true) the whole game. Each of the ct, tables and cup
    * stores reads or writes record 1 when present, and an empty store gets the current buffer
    * added. Each store has its own try block, so a failure in one does not skip the others.
    */
   public static void saveAllRecords(boolean save) {
      if (!save) {
         playAnim = false;
      }
      GameEngine.clearSaveState(save, 1);
      GameEngine.clearSaveState(save, 2);
      saveProgress(save);
      GameEngine.saveRecord(save);
      // ctBuf must exist before it is read into or added.
      if (GameEngine.ctBuf == null) {
         GameEngine.ctBuf = new byte[4608];
      }
      try {
         Object unused = null;
         RecordStore store;
         if ((store = RecordStore.openRecordStore("ct", true)).getNumRecords() > 0) {
            if (!save) {
               store.getRecord(1, GameEngine.ctBuf, 0);
            } else {
               store.setRecord(1, GameEngine.ctBuf, 0, GameEngine.ctBuf.length);
            }
         } else {
            store.addRecord(GameEngine.ctBuf, 0, GameEngine.ctBuf.length);
         }
         store.closeRecordStore();
      } catch (Exception ex) {}
      try {
         RecordStore store;
         if ((store = RecordStore.openRecordStore(GameEngine.tablesStore, true)).getNumRecords() > 0) {
            if (!save) {
               store.getRecord(1, GameEngine.tablesBuf, 0);
            } else {
               store.setRecord(1, GameEngine.tablesBuf, 0, GameEngine.tablesBuf.length);
            }
         } else {
            store.addRecord(GameEngine.tablesBuf, 0, GameEngine.tablesBuf.length);
         }
         store.closeRecordStore();
      } catch (Exception ex) {}
      try {
         RecordStore store;
         if ((store = RecordStore.openRecordStore("otherCupLeagueData", true)).getNumRecords() > 0) {
            if (!save) {
               store.getRecord(1, GameEngine.cupBuf, 0);
            } else {
               store.setRecord(1, GameEngine.cupBuf, 0, GameEngine.cupBuf.length);
            }
         } else {
            store.addRecord(GameEngine.cupBuf, 0, GameEngine.cupBuf.length);
         }
         store.closeRecordStore();
      } catch (Exception ex) {}
      // The profile and transfer data are handled last, after the three stores above.
      Actions.syncProfile(false, save);
      saveSquadData(save);
   }

   /**
    * Saves or loads transfer records in one 1378-byte record: byte 0 is a count, followed by
    * 27-byte records. Saving copies non-empty records while the next one still fits below 1378,
    * which allows 50 records, at offsets 1 to 1324.
    */
   private static void saveSquadData(boolean save) {
      try {
         Object unused = null;
         byte[] data = new byte[1378];
         RecordStore store;
         if (save) {
            int count = transferCount;
            int offset = 1;
            for (int n = 0; n < count; n++) {
               byte[] record;
               if ((record = getTransfer(n))[0] != 0 && offset + 27 < 1378) {
                  System.arraycopy(record, 0, data, offset, 27);
                  offset += 27;
               }
            }
            // The count byte is transferCount itself, cast to a byte.
            data[0] = (byte) count;
            (store = RecordStore.openRecordStore(transferStoreName, true)).setRecord(1, data, 0, 1378);
         } else if ((store = RecordStore.openRecordStore(transferStoreName, true)).getNumRecords() > 0) {
            // Loading reads the count as unsigned, clears the current transfers and restores each
            // record into transferRecords in order; a store with no records gets a zero-filled
            // record added.
            store.getRecord(1, data, 0);
            int count = data[0] & 0xff;
            int offset = 1;
            MatchScreen.clearTransfers();
            for (int n = 0; n < count; n++) {
               System.arraycopy(data, offset, transferRecords[n], 0, 27);
               MatchScreen.restoreTransfer(transferRecords[n]);
               offset += 27;
            }
         } else {
            store.addRecord(data, 0, 1378);
         }
         store.closeRecordStore();
         return;
      } catch (Exception ex) {
         return;
      }
   }

   /**
    * Draws the season card for views 0 to 5; mode selects wording and next-season variants. Screen
    * 8194 uses plain bars; others build a rounded frame from sprite parts, stacking rows of 13,
    * 37, 28 and 24 pixels below an edge strip, with 1-pixel gaps after the first three.
    */
   public static void drawPlayerPanel(int mode, int view) {
      int cupDivision = (GameEngine.divisionIndex & 1) != 0 && GameEngine.divisionIndex < 10 ? 1 : 0;
      if (screen == 8194) {
         Archive.fillRect(83, 67, 42, 11);
         GameEngine.drawBar(2, 34, 124, 96, 16777215);
         GameEngine.drawBar(2, 34, 124, 12, -12171706);
         GameEngine.drawBar(2, 82, 124, 12, -12171706);
      } else {
         byte edge = GameEngine.sprites[5].frameSizes[1];
         byte corner = GameEngine.sprites[5].frameSizes[0];
         GameEngine.sprites[5].drawPart(GameEngine.gfx, 1, 2, 27, 1);
         GameEngine.sprites[5].drawPart(GameEngine.gfx, 1, 126 - edge, 27, 0);
         GameEngine.drawBar(edge + 2, 27, 124 - (edge << 1), edge, -1118486);
         GameEngine.gfx.setColor(-1118486);
         int y = edge + 27;
         GameEngine.drawBar(2, y, 124, 13, -1118486);
         y += 14;
         GameEngine.drawBar(2, y, 124, 37, -1118486);
         y += 38;
         GameEngine.drawBar(2, y, 124, 28, -1118486);
         y += 29;
         GameEngine.drawBar(2, y, 124, 24, -1118486);
         y += 24;
         GameEngine.drawBar(2, y, 124 - corner, corner - edge, -1118486);
         GameEngine.sprites[5].drawPart(GameEngine.gfx, 0, 126 - corner, y - 3, 3);
         GameEngine.sprites[5].drawPart(GameEngine.gfx, 1, 2, y, 6);
      }
      switch (view) {
         case 0:
            {
               // View 0: league, national and champions ranks. League texts are looked up at rank
               // - 1 with rank 0 clamped to the first entry, and rank -1 shows text 200; the
               // national rank is raised to at least 1 except in mode 2.
               GameEngine.drawText(GameEngine.gfx, mode != 2 ? GameEngine.getText(197) : GameEngine.getText(198), 64, 36, 0, 18, 1);
               GameEngine.drawText(GameEngine.gfx, GameEngine.getText(199), 2, 50, 0, 1, 0);
               GameEngine.drawText(GameEngine.gfx,
                     GameEngine.leagueRank == -1 ? GameEngine.getText(200)
                     : mode != 0 ? getLeagueName(GameEngine.leagueRank)
                     : cupDivision != 0 ? GameEngine.getText(cupRankTextIds[GameEngine.leagueRank > 0 ? GameEngine.leagueRank - 1 : 0]) : GameEngine.getText(leagueRankTextIds[GameEngine.leagueRank > 0 ? GameEngine.leagueRank - 1 : 0]),
                     2, 61, 0, 1, 1);
               // National rows show unless the division is 10 or above with altTeam 16 or more,
               // matching inNationCup.
               if (GameEngine.altTeam < 16 || GameEngine.divisionIndex < 10) {
                  GameEngine.drawText(GameEngine.gfx, GameEngine.getText(201), 2, 86, 0, 1, 0);
                  GameEngine.drawText(GameEngine.gfx, GameEngine.getText(nationRankTextIds[mode == 2 ? GameEngine.nationRank : GameEngine.nationRank > 0 ? GameEngine.nationRank : 1]), 2, 96, 0, 1, 1);
               }
               // Champions rows show when the user is in the cup, or in mode 2 when
               // nextSeasonTiers[2] is not the -2 hide value.
               if (GameEngine.inChampionsCup || mode == 2 && GameEngine.nextSeasonTiers[2] != -2) {
                  GameEngine.drawText(GameEngine.gfx, GameEngine.getText(202), 2, 114, 0, 1, 0);
                  GameEngine.drawText(GameEngine.gfx, GameEngine.getText(championRankTextIds[GameEngine.championRank]), 2, 125, 0, 1, 1);
               }
               if (mode != 2) {
                  String summary = GameEngine.replace(GameEngine.replace(GameEngine.getText(203), "LEAGUE_RANK",
                        new StringBuffer().append("`")
                        .append(GameEngine.replace(GameEngine.formatBreaks(cupDivision != 0 ? GameEngine.getText(cupRankTextIds[GameEngine.leagueRank > 0 ? GameEngine.leagueRank - 1 : 0])
                        : GameEngine.getText(leagueRankTextIds[GameEngine.leagueRank > 0 ? GameEngine.leagueRank - 1 : 0]), "``"), "``", "` `")).append("`").toString()),
                        "NATION_LEAGUE",
                        new StringBuffer().append("`")
                        .append(GameEngine.replace(GameEngine.formatBreaks(GameEngine.getText(nationRankTextIds[GameEngine.nationRank > 0 ? GameEngine.nationRank : 1]), "``"), "``", "` `")).append("`")
                        .toString());
                  if (GameEngine.inChampionsCup) {
                     summary = GameEngine.replace(GameEngine.replace(GameEngine.replace(GameEngine.getText(204), "LEAGUE_RANK",
                           new StringBuffer().append("`")
                           .append(GameEngine.replace(GameEngine.formatBreaks(cupDivision != 0 ? GameEngine.getText(cupRankTextIds[GameEngine.leagueRank > 0 ? GameEngine.leagueRank - 1 : 0])
                           : GameEngine.getText(leagueRankTextIds[GameEngine.leagueRank > 0 ? GameEngine.leagueRank - 1 : 0]), "``"), "``", "` `")).append("`")
                           .toString()), "NATION_LEAGUE",
                           new StringBuffer().append("`")
                           .append(GameEngine.replace(GameEngine.formatBreaks(GameEngine.getText(nationRankTextIds[GameEngine.nationRank > 0 ? GameEngine.nationRank : 1]), "``"), "``", "` `")).append("`")
                           .toString()), "CHAMPION_RANK",
                           new StringBuffer().append("`")
                           .append(GameEngine.replace(GameEngine.formatBreaks(GameEngine.getText(championRankTextIds[GameEngine.championRank]), "``"), "``", "` `")).append("`").toString());
                  }
                  if (GameEngine.seasonYear == 2012) {
                     new StringBuffer().append(summary).append(" ").append(GameEngine.getText(687));
                     return;
                  }
               }
               break;
            }
         case 1:
            {
               GameEngine.drawText(GameEngine.gfx, GameEngine.getText(489), 8, 35, 0, 1, 0);
               // View 1: balance = cash + incomeTotal - costTotal + budget - spent, stored back
               // into GameEngine.balance. Mode 0 lists sponsor, prize and club value; other modes
               // list costs, income and the transfer budget. Yearly figures are monthly values
               // times 12.
               GameEngine.balance = GameEngine.cash + GameEngine.incomeTotal - GameEngine.costTotal + budget - spent;
               GameEngine.drawText(GameEngine.gfx, GameEngine.formatMoney(GameEngine.balance), 125, 35, 0, 4, 1);
               GameEngine.drawText(GameEngine.gfx, GameEngine.getText(1071), 8, 49, 0, 1, 0);
               GameEngine.drawText(GameEngine.gfx, GameEngine.formatMoney(GameEngine.cash), 125, 49, 0, 4, 1);
               if (mode != 0) {
                  GameEngine.drawText(GameEngine.gfx, mode == 2 ? GameEngine.getText(206) : "", 64, 30, 0, 18, 1);
                  GameEngine.drawText(GameEngine.gfx, GameEngine.getText(208), 8, 57, 0, 1, 0);
                  GameEngine.drawText(GameEngine.gfx, GameEngine.formatMoney(GameEngine.costTotal), 125, 57, 0, 4, 1);
                  GameEngine.drawText(GameEngine.gfx, GameEngine.getText(209), 8, 65, 0, 1, 0);
                  GameEngine.drawText(GameEngine.gfx, GameEngine.formatMoney(GameEngine.incomeTotal), 125, 65, 0, 4, 1);
                  GameEngine.drawText(GameEngine.gfx, GameEngine.getText(210), 8, 73, 0, 1, 0);
                  GameEngine.drawText(GameEngine.gfx, GameEngine.formatMoney(GameEngine.cash + GameEngine.incomeTotal - GameEngine.costTotal), 125, 73, 0, 4, 1);
                  GameEngine.drawText(GameEngine.gfx, GameEngine.getText(211), 8, 85, 0, 1, 0);
                  GameEngine.drawText(GameEngine.gfx, GameEngine.formatMoney(GameEngine.getSeasonValue(GameEngine.userId) * 12), 125, 85, 0, 4, 1);
                  GameEngine.drawText(GameEngine.gfx, GameEngine.getText(208), 8, 94, 0, 1, 0);
                  GameEngine.drawText(GameEngine.gfx, GameEngine.formatMoney(GameEngine.expenses * 12), 125, 94, 0, 4, 1);
                  GameEngine.drawText(GameEngine.gfx, GameEngine.getText(210), 8, 103, 0, 1, 0);
                  if (GameEngine.getSeasonValue(GameEngine.userId) - GameEngine.expenses > 0) {
                     GameEngine.drawText(GameEngine.gfx, GameEngine.formatMoney((GameEngine.getSeasonValue(GameEngine.userId) - GameEngine.expenses) * 12), 125, 103, 0, 4, 1);
                  }
                  GameEngine.drawText(GameEngine.gfx, GameEngine.getText(726), 8, 113, 0, 1, 0);
                  GameEngine.drawText(GameEngine.gfx, GameEngine.formatMoney(budget), 125, 113, 0, 4, 1);
                  GameEngine.drawText(GameEngine.gfx, GameEngine.getText(209), 8, 122, 0, 1, 0);
                  GameEngine.drawText(GameEngine.gfx, GameEngine.formatMoney(earned), 125, 122, 0, 4, 1);
                  GameEngine.drawText(GameEngine.gfx, GameEngine.getText(210), 8, 130, 0, 1, 0);
                  GameEngine.drawText(GameEngine.gfx, GameEngine.formatMoney(budget - spent), 125, 130, 0, 4, 1);
                  GameEngine.gfx.setColor(55, 227, 108);
                  return;
               }
               GameEngine.drawText(GameEngine.gfx, GameEngine.getText(207), 64, 30, 0, 18, 1);
               GameEngine.drawText(GameEngine.gfx, GameEngine.getText(212), 8, 55, 0, 1, 0);
               GameEngine.drawText(GameEngine.gfx, GameEngine.formatMoney(GameEngine.sponsorIncome), 125, 55, 0, 4, 1);
               GameEngine.drawText(GameEngine.gfx, GameEngine.getText(213), 8, 63, 0, 1, 0);
               GameEngine.drawText(GameEngine.gfx, GameEngine.formatMoney(GameEngine.prizeIncome), 125, 63, 0, 4, 1);
               GameEngine.drawText(GameEngine.gfx, GameEngine.getText(214), 8, 68, 0, 1, 0);
               GameEngine.drawText(GameEngine.gfx, GameEngine.formatMoney(GameEngine.clubValue), 125, 68, 0, 4, 1);
               GameEngine.drawText(GameEngine.gfx, GameEngine.getText(211), 8, 80, 0, 1, 0);
               GameEngine.drawText(GameEngine.gfx, GameEngine.formatMoney(GameEngine.getSeasonValue(GameEngine.userId) * 12), 125, 80, 0, 4, 1);
               GameEngine.drawText(GameEngine.gfx, GameEngine.getText(208), 8, 87, 0, 1, 0);
               GameEngine.drawText(GameEngine.gfx, GameEngine.formatMoney(GameEngine.expenses * 12), 125, 87, 0, 4, 1);
               GameEngine.drawText(GameEngine.gfx, GameEngine.getText(210), 8, 94, 0, 1, 0);
               GameEngine.drawText(GameEngine.gfx, GameEngine.formatMoney((GameEngine.getSeasonValue(GameEngine.userId) - GameEngine.expenses) * 12), 125, 94, 0, 4, 1);
               GameEngine.gfx.setColor(16777215);
               Archive.drawLine(GameEngine.gfx, 3, 45, 124, 45);
               Archive.drawLine(GameEngine.gfx, 3, 76, 124, 76);
               return;
            }
         case 2:
            return;
         case 3:
            {
               // View 3 shows this season's ranks at the top and next season's below; the next
               // league rank is passed to getLeagueName with + 1, since that lookup starts at rank
               // 1.
               GameEngine.drawText(GameEngine.gfx, mode != 2 ? GameEngine.getText(197) : GameEngine.getText(198), 64, 40, 0, 18, 3);
               GameEngine.drawText(GameEngine.gfx, GameEngine.getText(199), 2, 48, 0, 1, 0);
               GameEngine.drawText(GameEngine.gfx,
                     GameEngine.leagueRank == -1 ? GameEngine.getText(200)
                     : mode != 0 ? getLeagueName(GameEngine.leagueRank)
                     : cupDivision != 0 ? GameEngine.getText(cupRankTextIds[GameEngine.leagueRank > 0 ? GameEngine.leagueRank - 1 : 0]) : GameEngine.getText(leagueRankTextIds[GameEngine.leagueRank > 0 ? GameEngine.leagueRank - 1 : 0]),
                     123, 48, 0, 4, 1);
               if (GameEngine.altTeam < 16 || GameEngine.divisionIndex < 10) {
                  GameEngine.drawText(GameEngine.gfx, GameEngine.getText(201), 2, 58, 0, 1, 0);
                  GameEngine.drawText(GameEngine.gfx, GameEngine.getText(nationRankTextIds[mode == 2 ? GameEngine.nationRank : GameEngine.nationRank > 0 ? GameEngine.nationRank : 1]), 123, 58, 0, 4, 1);
               }
               if (GameEngine.inChampionsCup || mode == 2 && GameEngine.nextSeasonTiers[2] != -2) {
                  GameEngine.drawText(GameEngine.gfx, GameEngine.getText(202), 2, 68, 0, 1, 0);
                  Archive.fillRect(83, 67, 42, 11);
                  GameEngine.drawText(GameEngine.gfx, GameEngine.getText(championRankTextIds[GameEngine.championRank]), 83, 64, 39, 11, 1, 3);
               }
               if (mode != 2) {
                  String summary = GameEngine.replace(GameEngine.replace(GameEngine.getText(203), "LEAGUE_RANK",
                        new StringBuffer().append("`")
                        .append(GameEngine.replace(GameEngine.formatBreaks(cupDivision != 0 ? GameEngine.getText(cupRankTextIds[GameEngine.leagueRank > 0 ? GameEngine.leagueRank - 1 : 0])
                        : GameEngine.getText(leagueRankTextIds[GameEngine.leagueRank > 0 ? GameEngine.leagueRank - 1 : 0]), "``"), "``", "` `")).append("`").toString()),
                        "NATION_LEAGUE",
                        new StringBuffer().append("`")
                        .append(GameEngine.replace(GameEngine.formatBreaks(GameEngine.getText(nationRankTextIds[GameEngine.nationRank > 0 ? GameEngine.nationRank : 1]), "``"), "``", "` `")).append("`")
                        .toString());
                  if (GameEngine.inChampionsCup) {
                     summary = GameEngine.replace(GameEngine.replace(GameEngine.replace(GameEngine.getText(204), "LEAGUE_RANK",
                           new StringBuffer().append("`")
                           .append(GameEngine.replace(GameEngine.formatBreaks(cupDivision != 0 ? GameEngine.getText(cupRankTextIds[GameEngine.leagueRank > 0 ? GameEngine.leagueRank - 1 : 0])
                           : GameEngine.getText(leagueRankTextIds[GameEngine.leagueRank > 0 ? GameEngine.leagueRank - 1 : 0]), "``"), "``", "` `")).append("`")
                           .toString()), "NATION_LEAGUE",
                           new StringBuffer().append("`")
                           .append(GameEngine.replace(GameEngine.formatBreaks(GameEngine.getText(nationRankTextIds[GameEngine.nationRank > 0 ? GameEngine.nationRank : 1]), "``"), "``", "` `")).append("`")
                           .toString()), "CHAMPION_RANK",
                           new StringBuffer().append("`")
                           .append(GameEngine.replace(GameEngine.formatBreaks(GameEngine.getText(championRankTextIds[GameEngine.championRank]), "``"), "``", "` `")).append("`").toString());
                  }
                  if (GameEngine.seasonYear == 2012) {
                     new StringBuffer().append(summary).append(" ").append(GameEngine.getText(687));
                  }
               }
               GameEngine.drawText(GameEngine.gfx, GameEngine.getText(215), 64, 88, 0, 18, 3);
               GameEngine.drawText(GameEngine.gfx, GameEngine.getText(199), 2, 96, 0, 1, 0);
               GameEngine.drawText(GameEngine.gfx,
                     GameEngine.nextLeagueRank == -1 ? GameEngine.getText(200) : new StringBuffer().append(getLeagueName(GameEngine.nextLeagueRank + 1)).append("").toString(),
                     123, 96, 0, 4, 1);
               if (GameEngine.altTeam < 16 || GameEngine.divisionIndex < 10) {
                  GameEngine.drawText(GameEngine.gfx, GameEngine.getText(201), 2, 106, 0, 1, 0);
                  GameEngine.drawText(GameEngine.gfx, GameEngine.getText(nationRankTextIds[GameEngine.nextNationRank]), 123, 106, 0, 4, 1);
               }
               if (GameEngine.nextSeasonTiers[2] != -2) {
                  GameEngine.drawText(GameEngine.gfx, GameEngine.getText(202), 2, 116, 0, 1, 0);
                  GameEngine.drawText(GameEngine.gfx, GameEngine.getText(championRankTextIds[GameEngine.nextChampionRank]), 123, 116, 0, 4, 1);
               }
               break;
            }
         case 4:
            {
               // View 4: transfer budget, spent, earned and budget minus spent.
               GameEngine.drawText(GameEngine.gfx, GameEngine.getText(725), 8, 35, 0, 1, 0);
               drawHorizontalLines(8, 43, 125, 3, 2);
               GameEngine.drawText(GameEngine.gfx, GameEngine.getText(726), 8, 49, 0, 1, 0);
               GameEngine.drawText(GameEngine.gfx, GameEngine.formatMoney(budget), 125, 49, 0, 4, 1);
               GameEngine.drawText(GameEngine.gfx, GameEngine.getText(727), 64, 30, 0, 18, 1);
               GameEngine.drawText(GameEngine.gfx, GameEngine.getText(208), 8, 57, 0, 1, 0);
               GameEngine.drawText(GameEngine.gfx, GameEngine.formatMoney(spent), 125, 57, 0, 4, 1);
               GameEngine.drawText(GameEngine.gfx, GameEngine.getText(209), 8, 65, 0, 1, 0);
               GameEngine.drawText(GameEngine.gfx, GameEngine.formatMoney(earned), 125, 65, 0, 4, 1);
               GameEngine.drawText(GameEngine.gfx, GameEngine.getText(210), 8, 73, 0, 1, 0);
               GameEngine.drawText(GameEngine.gfx, GameEngine.formatMoney(budget - spent), 125, 73, 0, 4, 1);
               return;
            }
         case 5:
            {
               // View 5 edits five price levels and shows funds and upgrade icons. Rows 0 to 4
               // cycle priceLevels[row] through priceValues with keys 64 and 4 and copy the value
               // into teamRanks[row], which the payout on screen 265 reads; row 5 holds no value.
               cursor = GameEngine.pickIndex(1, 16, cursor, 6, true);
               GameEngine.drawText(GameEngine.gfx, GameEngine.getText(729), 8, 35, 0, 1, 0);
               drawHorizontalLines(8, 43, 125, 3, 2);
               GameEngine.drawText(GameEngine.gfx, GameEngine.getText(818), 64, 30, 0, 18, 1);
               int[] levelTextIds = {813, 351, 814};
               drawField(GameEngine.getText(628), GameEngine.getText(levelTextIds[priceLevels[0]]), 8, 49, 101, cursor == 0, false, cursor == 0);
               drawField(GameEngine.getText(220), GameEngine.getText(levelTextIds[priceLevels[1]]), 8, 57, 101, cursor == 1, false, cursor == 1);
               drawField(GameEngine.getText(218), GameEngine.getText(levelTextIds[priceLevels[2]]), 8, 65, 101, cursor == 2, false, cursor == 2);
               drawField(GameEngine.getText(217), GameEngine.getText(levelTextIds[priceLevels[3]]), 8, 73, 101, cursor == 3, false, cursor == 3);
               drawField(GameEngine.getText(627), GameEngine.getText(levelTextIds[priceLevels[4]]), 8, 81, 101, cursor == 4, false, cursor == 4);
               drawHorizontalLines(0, 87, 0, 0, 0);
               int row;
               if ((row = cursor) != 5) {
                  priceLevels[row] = GameEngine.cycleIndex(64, 4, priceLevels[row], priceValues.length, true);
                  teamRanks[row] = priceValues[priceLevels[row]];
               }
               GameEngine.drawText(GameEngine.gfx, GameEngine.getText(730), 8, 97, 0, 1, 0);
               String funds = GameEngine.getText(766);
               // Funds show startMoney only below upgrade level 2, otherwise text 766.
               if (upgradeLevel < 2) {
                  funds = GameEngine.formatMoney(startMoney);
               }
               GameEngine.drawText(GameEngine.gfx, funds, 8 + GameEngine.textWidth(new StringBuffer().append(GameEngine.getText(730)).append(" ").toString(), 0), 97, 0, 1, 1);
               if (cursor != 5) {
                  GameEngine.sprites[1].draw(GameEngine.gfx, 3, 0, -25, 0, 0, 0);
               }
               GameEngine.drawText(GameEngine.gfx, GameEngine.getText(488), 8, 89, 0, 1, 0);
               // One icon per level from 0 to upgradeLevel, 9 pixels apart after the label.
               for (int level = 0; level <= upgradeLevel; level++) {
                  GameEngine.sprites[2]
                        .drawPart(GameEngine.gfx, 29,
                        8 + GameEngine.textWidth(new StringBuffer().append(GameEngine.getText(488)).append(" ").toString(), 0) + level * 9, 88,
                        0);
               }
               setMessage(cursor == 5 ? 872 : 870);
               return;
            }
         default:
            break;
      }
   }

   /**
    * Loads or saves the 45-byte progress record: five ints of price levels at offsets 0 to 16,
    * money at 20, budget 24, earned 28, spent 32 and startMoney 40. An empty store gets the buffer
    * added as it is.
    */
   public static void saveProgress(boolean save) {
      if (progressBuf == null) {
         progressBuf = new byte[45];
      }
      try {
         RecordStore store;
         if ((store = RecordStore.openRecordStore("newDBSystem", true)).getNumRecords() > 0) {
            if (!save) {
               store.getRecord(1, progressBuf, 0);
               for (int n = 0; n <= 4; n++) {
                  priceLevels[n] = GameEngine.readInt(progressBuf, 0 + (n << 2));
               }
               money = GameEngine.readInt(progressBuf, 20);
               budget = GameEngine.readInt(progressBuf, 24);
               spent = GameEngine.readInt(progressBuf, 32);
               earned = GameEngine.readInt(progressBuf, 28);
               startMoney = GameEngine.readInt(progressBuf, 40);
            } else {
               // Saving passes each field and its offset to MatchScreen.writeProgress, matching
               // the read layout, and then stores progressBuf.
               MatchScreen.writeProgress(0, priceLevels[0]);
               MatchScreen.writeProgress(4, priceLevels[1]);
               MatchScreen.writeProgress(8, priceLevels[2]);
               MatchScreen.writeProgress(12, priceLevels[3]);
               MatchScreen.writeProgress(16, priceLevels[4]);
               MatchScreen.writeProgress(20, money);
               MatchScreen.writeProgress(24, budget);
               MatchScreen.writeProgress(32, spent);
               MatchScreen.writeProgress(28, earned);
               MatchScreen.writeProgress(40, startMoney);
               store.setRecord(1, progressBuf, 0, progressBuf.length);
            }
         } else {
            store.addRecord(progressBuf, 0, progressBuf.length);
         }
         store.closeRecordStore();
         return;
      } catch (Exception ex) {
         return;
      }
   }

   /**
    * Walks the opening days of the calendar to record cup qualifiers, then resets the calendar and
    * opens screen 136. A month has 8 days here: day counts up from 3 and wraps to 0 with the next
    * month loaded, for 37 days in all.
    */
   private static void initSeasonStartB() {
      GameEngine.inNationCup = true;
      if (GameEngine.divisionIndex >= 10 && GameEngine.altTeam >= 16) {
         GameEngine.inNationCup = false;
      }
      GameEngine.day = 3;
      GameEngine.month = 0;
      GameEngine.loadSquad(0, GameEngine.divisionIndex, false, false);
      for (int n = 3; n < 40; n++) {
         if (++GameEngine.day == 8) {
            GameEngine.day = 0;
            GameEngine.loadSquad(++GameEngine.month, GameEngine.divisionIndex, false, false);
         }
         GameEngine.loadSlot(GameEngine.day, false, GameEngine.month, 3, 3);
         // Champions fixtures in the first three rows fill championQualifiers in pairs at 2 *
         // slotRow; altTeam % 4 together with slotRow decides whether altId or altTeam goes first.
         if (GameEngine.squadType == 3 && GameEngine.slotRow < 3 && GameEngine.inChampionsCup) {
            if (GameEngine.altTeam % 4 == 1 && GameEngine.slotRow == 0 || GameEngine.altTeam % 4 == 2 && (GameEngine.slotRow == 1 || GameEngine.slotRow == 2) || GameEngine.altTeam % 4 == 3) {
               GameEngine.championQualifiers[GameEngine.slotRow << 1] = GameEngine.teamIds[GameEngine.altId];
               GameEngine.championQualifiers[(GameEngine.slotRow << 1) + 1] = GameEngine.teamIds[GameEngine.altTeam];
            } else {
               GameEngine.championQualifiers[GameEngine.slotRow << 1] = GameEngine.teamIds[GameEngine.altTeam];
               GameEngine.championQualifiers[(GameEngine.slotRow << 1) + 1] = GameEngine.teamIds[GameEngine.altId];
            }
         } else if (GameEngine.squadType == 2 && (!GameEngine.qualifiedLeague && GameEngine.slotRow == 0 || GameEngine.divisionIndex >= 10 && GameEngine.slotRow == 3) && GameEngine.inNationCup) {
            GameEngine.loadSlot(GameEngine.day, false, GameEngine.month, 3, 2);
            if (GameEngine.altTeam != -1) {
               if (GameEngine.altTeam > GameEngine.teamsPerDivision >> 1) {
                  GameEngine.nationQualifiers[1] = GameEngine.teamIds[GameEngine.altTeam];
                  GameEngine.nationQualifiers[0] = GameEngine.teamIds[GameEngine.altId];
               } else {
                  GameEngine.nationQualifiers[0] = GameEngine.teamIds[GameEngine.altTeam];
                  GameEngine.nationQualifiers[1] = GameEngine.teamIds[GameEngine.altId];
               }
            }
         }
      }
      // After switching, cups and standings are reset, the calendar returns to month 0 day 0 and
      // the first slot is loaded.
      setScreen(136);
      GameEngine.resetCups();
      GameEngine.fill(GameEngine.standingsBuf, (byte) -1);
      GameEngine.month = 0;
      GameEngine.day = 0;
      GameEngine.updateStandings();
      GameEngine.updateCups();
      GameEngine.loadSquad(GameEngine.month, GameEngine.divisionIndex, false, false);
      GameEngine.loadSlot(GameEngine.day % 8, false, GameEngine.month, 0, -1);
      page = 0;
   }

   /**
    * Draws the paged player list: 12 rows per page, 8 pixels apart, with a header row (cursor -1)
    * for choosing a sort column. Returns true when a player is opened or sorting is handled.
    */
   private static boolean drawPlayerList() {
      if ((dirtyFlags & 2) != 0) {
         Archive.fillRect(4, 32 + 8 * lastCursor, 45, 18);
         Archive.fillRect(2, 20, 124, 123);
         dirtyFlags &= ~2;
      }
      Archive.fillRect(4, 32 + 8 * (cursor % listCount), 45, 18);
      dirtyFlags = 8;
      setFlags(1, false);
      GameEngine.drawRect(2, 20, 123, 2);
      GameEngine.drawText(GameEngine.gfx, GameEngine.getText(10), 18, 22, 0, 2, cursor == -1 && sortColumn == 0 ? 1 : 0);
      GameEngine.drawText(GameEngine.gfx, GameEngine.getText(383), 52, 22, 0, 2, cursor == -1 && sortColumn == 1 ? 1 : 0);
      GameEngine.drawText(GameEngine.gfx, GameEngine.getText(386), 69, 22, 0, 2, cursor == -1 && sortColumn == 2 ? 1 : 0);
      GameEngine.drawText(GameEngine.gfx, GameEngine.getText(897), 88, 22, 0, 2, cursor == -1 && sortColumn == 3 ? 1 : 0);
      GameEngine.drawText(GameEngine.gfx, "VAL.", 123, 22, 0, 4, cursor == -1 && sortColumn == 4 ? 1 : 0);
      int total;
      int pages;
      // Pages = ceil(total / 12): 30 entries give 3. On the last page rowsOnPage is the remainder,
      // 30 - 24 = 6.
      pagerTotal = pages = (total = listCount) % 12 == 0 ? total / 12 : total / 12 + 1;
      pagerIndex = listPage;
      int rowsOnPage;
      if (listPage == total / 12) {
         rowsOnPage = (listCount - listOffset) % 12;
      } else {
         rowsOnPage = 12;
      }
      if (total > 12) {
         showPager = true;
         pagerTotal = pages;
         pagerIndex = listPage + 1;
      }
      short player;
      // Rows stop at the page size, the list end or a -1 slot. Names of 8 or more characters are
      // cut to 8 unless highlighted, when they scroll in a 40-pixel box.
      for (int row = 0; row < (total > 12 ? 12 : total) && listOffset + row < listCount && (player = slotList[listOffset + row]) != -1; row++) {
         String name;
         if ((name = GameEngine.playerName(player)).length() >= 8 && cursor != row) {
            name = name.substring(0, 8);
         }
         if (name.length() >= 8 && cursor == row) {
            GameEngine.drawText(GameEngine.gfx, name, 4, 31 + (row << 3), 40, 8, 1, 2);
         } else {
            GameEngine.drawText(GameEngine.gfx, name, 4, 34 + (row << 3), 0, 1, cursor == row ? 1 : 0);
         }
         int age = GameEngine.playerAge(player);
         GameEngine.drawText(GameEngine.gfx, new StringBuffer().append("").append(age).toString(), 52, 34 + (row << 3), 0, 2, 0);
         String role = Actions.roleName(GameEngine.playerRole(player));
         GameEngine.drawText(GameEngine.gfx, role, 69, 34 + (row << 3), 0, 2, 0);
         int rating = Actions.playerRating(player);
         // Ratings above 89 use style 2, 70 to 89 style 0 and below 70 style 1.
         GameEngine.drawText(GameEngine.gfx, new StringBuffer().append("").append(rating).toString(), 85, 34 + (row << 3), 0, 2,
               rating > 89 ? 2 : rating > 79 ? 0 : rating > 69 ? 0 : 1);
         Graphics graphics = GameEngine.gfx;
         StringBuffer buffer = new StringBuffer().append("");
         int price = GameEngine.playerPrice(player);
         String prefix = "";
         String value;
         // Prices above 1000 get one thousands comma: 12345 becomes 12, a comma, then 345, giving
         // 12,345.
         if (price > 1000) {
            String thousands = new StringBuffer().append(prefix).append(price / 1000).toString();
            String withComma = new StringBuffer().append(thousands).append(",").toString();
            String digits = String.valueOf(price);
            value = new StringBuffer().append(withComma).append(digits.substring(digits.length() - 3)).toString();
         } else {
            value = new StringBuffer().append(prefix).append(price).toString();
         }
         GameEngine.drawText(graphics, buffer.append(value).toString(), 109, 34 + (row << 3), 0, 2, 0);
      }
      setMessage(359);
      if (exitRequested) {
         return true;
      }
      if (Actions.handleSort()) {
         return true;
      }
      if (GameEngine.isKeyPressed(85)) {
         scrollTime = GameEngine.currentTime;
         dirtyFlags |= 2;
      }
      // Up and down wrap within the page; with a single page the row count is the whole list,
      // capped at 12.
      if (GameEngine.isKeyPressed(1)) {
         if (pagerTotal == 1) {
            rowsOnPage = total < 12 ? total : 12;
         }
         lastCursor = cursor;
         if (cursor == 0) {
            cursor = rowsOnPage - 1;
         } else {
            cursor--;
         }
      } else if (GameEngine.isKeyPressed(16)) {
         if (pagerTotal == 1) {
            rowsOnPage = total < 12 ? total : 12;
         }
         lastCursor = cursor;
         if (cursor == rowsOnPage - 1) {
            cursor = 0;
         } else {
            cursor++;
         }
      }
      // Keys 4 and 64 page forward and back by 12 and wrap: forward from the last page goes to 0,
      // back from page 0 goes to the last page start (30 entries give 24). listPage follows
      // listOffset, and cursorSide and removedIndex hold the flat index.
      if (cursor != -1) {
         if (listCount > 12) {
            if (GameEngine.isKeyPressed(4)) {
               dirtyFlags |= 1;
               if (listOffset > listCount - 12) {
                  listOffset = 0;
               } else if (listOffset + 12 >= listCount) {
                  listOffset = 0;
               } else {
                  listOffset += 12;
               }
               cursor = 0;
            } else if (GameEngine.isKeyPressed(64)) {
               dirtyFlags |= 8;
               if (listOffset < 12 && listOffset > 0) {
                  listOffset = 0;
               } else if (listOffset == 0) {
                  if (total <= 12) {
                     listOffset = 0;
                  } else if (listCount % 12 == 0) {
                     listOffset = listCount - 12;
                  } else {
                     listOffset = listCount - listCount % 12;
                  }
               } else {
                  listOffset -= 12;
               }
               cursor = 0;
            }
            listPage = listOffset / 12;
         }
         removedIndex = GameEngine.cursorSide = listOffset + cursor;
      }
      // On the header row, keys 64 and 4 choose among 5 sort columns.
      if (cursor == -1) {
         sortColumn = GameEngine.pickIndex(64, 4, sortColumn, 5, true);
      }
      // Outside screen 72, key 1024 raises exitRequested, and confirm opens player detail 1048582
      // with detailSource 2.
      if (screen != 72 && GameEngine.isKeyPressed(1024)) {
         exitRequested = true;
         return false;
      }
      if (GameEngine.isKeyPressed(8448)) {
         if (screen != 72 && listCount != 0) {
            detailSource = 2;
            selected = slotList[listOffset + cursor];
            setScreen(1048582);
            return true;
         }
         return false;
      }
      return false;
   }

   /**
    * Bid screen for the selected player: shows budget, wage and asking fee, edits the amount (row
    * 0, in nameBuf) and contract years (row 1), and runs the confirm, cancel and notice dialogs.
    */
   static void drawPlayerDetail() {
      GameEngine.drawFlag = true;
      // When the player is already the user's, his yearly wage counts toward what the user can
      // afford.
      int ownWage = 0;
      if (GameEngine.playerTeam(selected) == GameEngine.userId) {
         ownWage = GameEngine.playerWage(selected, -1) * 12;
      }
      Archive.fillRect(65, 60, 60, 14);
      clearScreen();
      setMessage(264);
      GameEngine.drawCard(21, 61);
      GameEngine.drawRect(1, 82, 65, 0);
      GameEngine.drawText(GameEngine.gfx, GameEngine.playerName(selected), 64, 25, 0, 2, 1);
      GameEngine.drawText(GameEngine.gfx, GameEngine.getText(560), 4, 36, 0, 1, 0);
      GameEngine.drawText(GameEngine.gfx, GameEngine.formatAmount(GameEngine.teamBudget(GameEngine.userId) * 12, false), 126, 36, 0, 4, 0);
      GameEngine.drawText(GameEngine.gfx, GameEngine.getText(561), 4, 42, 0, 1, 0);
      int wage = GameEngine.playerWage(selected, -1);
      if (GameEngine.playerTeam(selected) >= 65535) {
         wage = 0;
      }
      GameEngine.drawText(GameEngine.gfx, GameEngine.getText(470), 4, 49, 0, 1, 0);
      GameEngine.drawText(GameEngine.gfx, GameEngine.formatAmount(wage * 12, false), 126, 49, 0, 4, 0);
      GameEngine.drawText(GameEngine.gfx, GameEngine.getText(562), 4, 56, 0, 1, 0);
      GameEngine.drawText(GameEngine.gfx, GameEngine.getText(470), 4, 63, 0, 1, 0);
      // The 88888 marker from the fee formula shows text 565 instead of an amount.
      if (askingFee == 88888) {
         GameEngine.drawText(GameEngine.gfx, GameEngine.getText(565), 64, 57, 60, 12, 0, 9);
      } else {
         GameEngine.drawText(GameEngine.gfx, GameEngine.formatAmount(askingFee * 12, false), 126, 63, 0, 4, 0);
      }
      GameEngine.gfx.setColor(16777215);
      if (!confirmOpen && !dialogOpen) {
         GameEngine.drawText(GameEngine.gfx, GameEngine.getText(419), 4, 87, 0, 1, 0);
      }
      Actions.drawInputField(GameEngine.getText(563), GameEngine.nameBuf.length() == 0 ? GameEngine.formatAmount(0, false) : GameEngine.formatAmount(Integer.parseInt(GameEngine.nameBuf.toString()), false), 4, 94,
            121, cursor == 0);
      drawField(GameEngine.getText(564),
            new StringBuffer().append(String.valueOf(contractYears + 1)).append(" ").append(GameEngine.getText(contractYears > 0 ? 421 : 420))
            .toString(), 4, 112, 101, cursor == 1, true, cursor == 1);
      // affordable is 1 when twelve months of team budget plus ownWage cover the entered amount;
      // an empty entry counts as affordable.
      int affordable = 1;
      if (GameEngine.nameBuf.length() > 0) {
         affordable = GameEngine.teamBudget(GameEngine.userId) * 12 + ownWage >= Integer.parseInt(GameEngine.nameBuf.toString()) ? 1 : 0;
      }
      // Confirm dialog 566 shows bidUnits * 12 + bidRemainder, which is the entered amount. On
      // yes, drawPayout or drawPayoutFull is called with code 23 when unaffordable, 7 on 131074
      // and 3 otherwise, and screen 131075 follows; no closes the dialog.
      if (confirmOpen) {
         drawPanel(566, -1, 2);
         GameEngine.drawText(GameEngine.gfx, GameEngine.formatMoney(bidUnits * 12 + bidRemainder), 64, 98, 0, 2, 1);
         GameEngine.editActive = false;
         if (GameEngine.isKeyPressed(256)) {
            if (dialogResult == 0) {
               if (currentOffer != null) {
                  currentOffer[20] = 0;
               }
               GameEngine.nameBuf.setLength(0);
               GameEngine.textReset = true;
               if (screen == 131074) {
                  if (affordable == 0) {
                     drawPayout(23, selected, bidUnits, contractYears + 1, -1);
                  } else {
                     drawPayout(7, selected, bidUnits, contractYears + 1, -1);
                  }
                  resultType = 5;
                  eventQueued = true;
                  setScreen(131075);
                  return;
               }
               // offerStage and offerFee come from currentOffer when its kind is at most 6; the
               // fee applies only to the same player and never to ids from firstFreeAgent upward.
               byte offerStage = -1;
               int offerFee = -1;
               if (currentOffer != null && currentOffer[0] <= 6) {
                  offerStage = currentOffer[10];
                  if (selected == GameEngine.readShort(currentOffer, 3)) {
                     offerFee = GameEngine.readInt(currentOffer, 5);
                  }
                  if (selected >= GameEngine.firstFreeAgent) {
                     offerFee = -1;
                  }
               }
               if (affordable == 0) {
                  drawPayoutFull(23, selected, bidUnits, contractYears + 1, -1, offerStage, offerFee, -1, -1, -1);
               } else {
                  // Without an offer fee the player's flags keep their low 4 bits and get 0x10
                  // set; every other bit is cleared.
                  if (offerFee == -1) {
                     GameEngine.setPlayerFlags(selected, (GameEngine.playerFlags(selected) & 0xf | 0x10) & 0x7f);
                  }
                  drawPayoutFull(3, selected, bidUnits, contractYears + 1, -1, offerStage, offerFee, -1, -1, -1);
               }
               resultType = 5;
               eventQueued = true;
               int back;
               // The return target is 1031 when the bid came from 1031, otherwise 1030, and is
               // left unset when coming from 1048586.
               if (prevScreen == 1031) {
                  back = 1031;
               } else {
                  back = 1030;
               }
               if (prevScreen != 1048586) {
                  returnScreen = back;
               }
               setScreen(131075);
               return;
            }
            confirmOpen = false;
            Archive.invalidate();
         }
         return;
      }
      // Cancel dialog 474: yes returns to prevScreen, no closes the dialog and keeps the form.
      if (dialogOpen) {
         drawPanel(474, -1, 2);
         GameEngine.textReset = true;
         GameEngine.editActive = false;
         if (GameEngine.isKeyPressed(8448)) {
            if (dialogResult == 0) {
               setScreen(prevScreen);
               return;
            }
            dialogOpen = false;
            Archive.invalidate();
         }
         return;
      }
      if (pendingLoad) {
         drawPanel(734, -1, 1);
         if (GameEngine.isKeyPressed(8448)) {
            dirtyFlags |= 8;
            pendingLoad = false;
         }
         return;
      }
      // Row 0 edits the amount with a limit of the yearly budget, plus the player's yearly wage if
      // he is the user's.
      if (cursor == 0) {
         GameEngine.bidLimit = GameEngine.teamBudget(GameEngine.userId) * 12;
         if (GameEngine.playerTeam(selected) == GameEngine.userId) {
            int extraWage = GameEngine.playerWage(selected, -1);
            GameEngine.bidLimit += extraWage * 12;
         }
         MatchScreen.updateBidInput(true);
      } else if (cursor == 1) {
         // Row 1 picks 0 to 4 extra years and, whenever the value changes, recomputes the asking
         // fee with the same formula as setScreen.
         int previousYears = contractYears;
         contractYears = GameEngine.pickIndex(64, 4, contractYears, 5, true);
         if (previousYears != contractYears) {
            int player;
            int toTeam;
            int fromTeam;
            if (screen != 131074 && screen != 73) {
               if (screen != 1048584 && currentOffer != null && currentOffer[0] > 0 && currentOffer[0] <= 6) {
                  player = GameEngine.readShort(currentOffer, 3);
                  fromTeam = GameEngine.readShort(currentOffer, 1) & 0xffff;
                  toTeam = GameEngine.readShort(currentOffer, 23) & 0xffff;
               } else {
                  toTeam = GameEngine.playerTeam(player = selected);
                  fromTeam = GameEngine.userId;
               }
            } else {
               player = selected;
               fromTeam = toTeam = GameEngine.userId;
            }
            int score = 60 - MatchScreen.negotiationScore(player, toTeam, fromTeam, contractYears + 1);
            int price = GameEngine.basePrice(player);
            if (score > 40) {
               askingFee = 88888;
            } else if (score >= 30) {
               askingFee = (100 + (score - 30) * 100 / 10) * price / 100;
            } else if (score >= 0) {
               askingFee = (25 + score * 75 / 30) * price / 100;
            } else {
               askingFee = price * 25 / 100;
            }
         }
      }
      cursor = GameEngine.pickIndex(1, 16, cursor, 2, true);
      // Confirm splits the amount into twelfths: 1300 gives bidUnits 108 and remainder 4. On 73
      // the offer is made at once and 74 shows it; elsewhere the confirm dialog opens.
      if (GameEngine.isKeyPressed(8448)) {
         if (GameEngine.nameBuf.length() > 0) {
            bidUnits = Integer.parseInt(GameEngine.nameBuf.toString()) / 12;
            bidRemainder = Integer.parseInt(GameEngine.nameBuf.toString()) % 12;
         } else {
            bidUnits = 0;
         }
         if (screen == 73) {
            drawPayout(7, selected, bidUnits, contractYears + 1, -1);
            resultType = 5;
            eventQueued = true;
            setScreen(74);
            return;
         }
         confirmOpen = true;
         return;
      }
      // Back: on 131074 return to 131072 and restore the saved budget unless the team is locked;
      // on 1048584 and 1048589 open the cancel dialog; elsewhere return to list 72.
      if (GameEngine.isKeyPressed(4096)) {
         if (screen == 131074) {
            if (!Actions.isTeamLocked()) {
               setScreen(131072);
               budgetLimit = savedBudgetLimit;
               budgetCurrent = savedBudgetCurrent;
               return;
            }
         } else {
            if (screen == 1048584 || screen == 1048589) {
               dialogOpen = true;
               return;
            }
            listMode = 0;
            setScreen(72);
         }
      }
   }

   /**
    * Shows the result for resultType 4 or 5 with the player's name in KEY_PLAYER. Back from 74
    * removes the entry at removedIndex by shifting the rest left: with 5 entries and index 1,
    * entries 2 to 4 move to 1 to 3. The list closes to 133 once it is empty.
    */
   public static void drawConfirmDialog() {
      String message = "";
      String title = "";
      String name = new StringBuffer().append(GameEngine.playerName(selected)).append(" ").toString();
      if (resultType == 4) {
         message = new StringBuffer().append(message).append(GameEngine.replaceTokens(GameEngine.getText(432), "KEY_PLAYER", name, "", "")).toString();
      } else if (resultType == 5) {
         message = new StringBuffer().append(message).append(GameEngine.replaceTokens(GameEngine.getText(433), "KEY_PLAYER", name, "", "")).toString();
      }
      GameEngine.drawRect(3, 24, 60, 2);
      GameEngine.drawText(GameEngine.gfx, title, 64, 30, 0, 2, 0);
      GameEngine.drawWrapped(message, 64, 45, 8, 2, 0);
      if (GameEngine.isKeyPressed(4096)) {
         if (resultType == 4) {
            setScreen(1037);
            return;
         }
         if (screen == 74) {
            if (listCount > 0) {
               System.arraycopy(slotList, removedIndex + 1, slotList, removedIndex, listCount - removedIndex - 1);
            }
            setScreen(--listCount <= 0 ? 133 : 72);
            if (cursor > 0) {
               cursor--;
            }
            listMode = 0;
            return;
         }
         if (!Actions.isTeamLocked()) {
            setScreen(131072);
         }
      }
   }

   /**
    * Settles the previous season: reads final tables, writes the top two teams of each ordering
    * into promoted, and lets a cup bracket winner take the second entry when it differs from the
    * first. It then builds the champions bracket and repeats the process for every other division
    * and cup.
    */
   private static void rebuildLineup() {
      GameEngine.loadTable(false, 1);
      byte[] order = makeOrder(GameEngine.teamsPerDivision, 0);
      short[] teams = new short[GameEngine.teamsPerDivision];
      for (int n = 0; n < order.length; n++) {
         teams[n] = GameEngine.teamIds[order[n]];
      }
      int slot;
      // Divisions below 10 share the promoted pair at the even index (division 5 gives 4);
      // divisions 10 and up use 10 + 2 * (division - 10).
      if (GameEngine.previousDivision >= 10) {
         slot = 10 + (GameEngine.previousDivision - 10 << 1);
      } else {
         slot = GameEngine.previousDivision & 0xfe;
      }
      GameEngine.promoted[slot] = teams[0];
      GameEngine.promoted[slot + 1] = teams[1];
      GameEngine.loadSquadList(teams, GameEngine.previousDivision, true);
      GameEngine.loadTable(false, 2);
      int group = GameEngine.previousDivision >> 1;
      if (GameEngine.previousDivision >= 10) {
         group = GameEngine.previousDivision - 5;
      }
      // The previous division's cup group is division / 2, or division - 5 from 10 up; its bracket
      // winner at group * 16 replaces the second promoted team unless it already is the first.
      MatchScreen.buildBracket(group << 4);
      short winner;
      if ((winner = GameEngine.cupBracket[group << 4]) != GameEngine.promoted[slot]) {
         GameEngine.promoted[slot + 1] = winner;
      }
      GameEngine.loadTable(false, 3);
      // Champions bracket at 128: entries 16 to 31 are cleared, then refilled from index 144 with
      // teams not already among the first 16 or those just added, in teamIds order.
      MatchScreen.buildBracket(128);
      for (int n = 16; n < 32; n++) {
         GameEngine.cupBracket[n + 128] = -1;
      }
      int added = 0;
      for (int team = 0; team < 32; team++) {
         int found = 0;
         for (int n = 0; n < added + 16 && n < 32; n++) {
            if (GameEngine.teamIds[team] == GameEngine.cupBracket[n + 128]) {
               found = 1;
               break;
            }
         }
         if (found == 0) {
            GameEngine.cupBracket[added + 144] = GameEngine.teamIds[team];
            added++;
         }
      }
      GameEngine.tableDirty = false;
      // Every other of the 13 divisions is loaded and ordered the same way; odd divisions below 10
      // record no promoted teams.
      for (int division = 0; division < 13; division++) {
         if (division != GameEngine.previousDivision) {
            GameEngine.loadDivision(division, true, false);
            GameEngine.loadGroup(false, division, false);
            GameEngine.currentDivision = division;
            byte[] divisionOrder = makeOrder(GameEngine.teamsPerDivision, 0);
            short[] divisionTeams = new short[GameEngine.teamsPerDivision];
            for (int n = 0; n < divisionOrder.length; n++) {
               divisionTeams[n] = GameEngine.teamIds[divisionOrder[n]];
            }
            if (((GameEngine.currentDivision & 1) != 0 && GameEngine.currentDivision < 10 ? 1 : 0) == 0) {
               int target;
               if (GameEngine.currentDivision >= 10) {
                  target = 10 + (GameEngine.currentDivision - 10 << 1);
               } else {
                  target = GameEngine.currentDivision;
               }
               GameEngine.promoted[target] = divisionTeams[0];
               GameEngine.promoted[target + 1] = divisionTeams[1];
            }
            GameEngine.loadSquadList(divisionTeams, GameEngine.currentDivision, true);
         }
      }
      // Each of the 8 cups except the previous division's loads its 16 seeds from cupSeeds into
      // teamIds, builds its bracket and applies the same winner rule at promoted index 2 * cup.
      for (int cup = 0; cup < 8; cup++) {
         if (cup << 1 != (GameEngine.previousDivision & 0xfffe) && GameEngine.previousDivision < 10 || cup + 5 != GameEngine.previousDivision && GameEngine.previousDivision >= 10) {
            GameEngine.currentDivision = cup;
            for (int n = 0; n < 16; n++) {
               GameEngine.teamIds[n] = GameEngine.cupSeeds[(cup << 4) + n];
            }
            GameEngine.loadGroup(true, cup, false);
            MatchScreen.buildBracket(GameEngine.currentDivision << 4);
            int target = GameEngine.currentDivision << 1;
            if (GameEngine.cupBracket[GameEngine.currentDivision << 4] != GameEngine.promoted[target]) {
               GameEngine.promoted[target + 1] = GameEngine.cupBracket[GameEngine.currentDivision << 4];
            }
         }
      }
   }

   /**
    * nationRanks moves each team halfway from its form band toward its MatchScreen target, and the
    * arithmetic shift floors: current 4, target 9 gives 4 + 2 = 6, and current 9, target 4 gives 9
    * - 3 = 6.
    */
   private static void initSeasonStart() {
      nationRanks = new byte[GameEngine.teamList.length];
      for (int n = 0; n < GameEngine.teamList.length; n++) {
         byte current = (byte) MatchScreen.computeFormBand((short) n, false);
         byte target = MatchScreen.nationTarget((short) n);
         nationRanks[n] = (byte) ((target - current >> 1) + current);
      }
      GameEngine.nationRank = nationRanks[GameEngine.userId];
   }

   /**
    * Same halfway rule, using the fee tier and championTarget.
    */
   private static void buildTertiaryRanks() {
      championRanks = new byte[GameEngine.teamList.length];
      for (int n = 0; n < GameEngine.teamList.length; n++) {
         byte current = (byte) MatchScreen.computeFeeTier((short) n, false);
         byte target = MatchScreen.championTarget((short) n);
         if (n == 10) {
            n = 10;
         }
         championRanks[n] = (byte) ((target - current >> 1) + current);
      }
      GameEngine.championRank = championRanks[GameEngine.userId];
   }

   /**
    * For five division pairs, swaps the three entries just before divisionStarts[2n + 1] with the
    * three starting there; divisionIndex drops by one when the user's team moves to the earlier
    * block and rises by one when it moves to the later one.
    */
   private static void swapSquadSlots() {
      for (int n = 0; n < 5; n++) {
         int start = GameEngine.divisionStarts[(n << 1) + 1];
         for (int k = 0; k < 3; k++) {
            short team;
            if ((team = GameEngine.teamList[start + k]) == GameEngine.userId) {
               GameEngine.divisionIndex--;
            }
            GameEngine.teamList[start + k] = GameEngine.teamList[start - 3 + k];
            if (GameEngine.teamList[start + k] == GameEngine.userId) {
               GameEngine.divisionIndex++;
            }
            GameEngine.teamList[start - 3 + k] = team;
         }
      }
   }

   /**
    * Resets all season state: results, calendar, competition flags, scorer tables and cup data. It
    * then rebuilds and writes the tables buffer, adds the season bonus to cash and saves every
    * store.
    */
   private static void resetSaveData() {
      GameEngine.fill(GameEngine.resultsBuf, (byte) -1);
      GameEngine.matchday = 0;
      GameEngine.month = 0;
      GameEngine.day = 0;
      GameEngine.seasonOver = false;
      GameEngine.championActive = false;
      GameEngine.leagueActive = false;
      GameEngine.nationActive = false;
      GameEngine.qualifiedLeague = false;
      GameEngine.qualifiedCup = false;
      GameEngine.qualifiedChampions = false;
      GameEngine.inChampionsCup = false;
      GameEngine.fill(GameEngine.topScorers, (short) -1);
      GameEngine.fill(GameEngine.topAssists, (short) -1);
      GameEngine.fill(GameEngine.goalCounts, (short) 0);
      GameEngine.fill(GameEngine.cardedPlayers, (short) -1);
      GameEngine.fill(GameEngine.goalCounts, (short) 0);
      GameEngine.resetCups();
      GameEngine.fill(GameEngine.cupBuf, (byte) 0);
      for (int n = 0; n < GameEngine.cupFlags.length; n++) {
         GameEngine.cupFlags[n] = 0;
      }
      GameEngine.fill(GameEngine.cupRounds, (byte) -1);
      GameEngine.fill(GameEngine.cupResults, (byte) -1);
      GameEngine.fill(GameEngine.nextSeasonTiers, (byte) -1);
      // refreshFlags runs after inChampionsCup is cleared, so it re-derives cup membership from
      // cupSeeds.
      refreshFlags();
      GameEngine.skipSetup = false;
      GameEngine.pendingTeam = -1;
      GameEngine.matchRunning = false;
      GameEngine.windowClosed = false;
      // The new random seed comes from selectRecord with limits 0 and 16.
      GameEngine.randomSeed = GameEngine.selectRecord(0, 16);
      lineupSaved = false;
      GameEngine.month = 0;
      GameEngine.day = 0;
      int part = 1;
      try {
         // the tables buffer holds three 359-byte sections: league, national cup, champions cup
         for (; part <= 3; part++) {
            // Section layout: byte 0 the cupRounds entry, 1 altTeam, 2 team count, 3 zero, 4 to
            // 259 thirty-two 8-byte fixture rows, 260 to 291 fixtureBuf, 292 to 355 thirty-two
            // team ids as shorts, 356 to 358 zero; 4 + 256 + 32 + 64 + 3 = 359.
            int base = (part - 1) * 359;
            GameEngine.tablesBuf[base] = GameEngine.cupRounds[part - 1];
            int size = 0;
            // Team counts: the league uses divisionSizes, the national cup 16 from cup group
            // division / 2 (or division - 5 from 10 up), and the champions cup 32 from list 8.
            switch (part) {
               case 1:
                  GameEngine.loadSquadList(GameEngine.teamIds, GameEngine.divisionIndex, false);
                  size = GameEngine.divisionSizes[GameEngine.divisionIndex];
                  break;
               case 2:
                  if (GameEngine.divisionIndex < 10) {
                     GameEngine.loadCupList(GameEngine.teamIds, GameEngine.divisionIndex >> 1, false);
                  } else {
                     GameEngine.loadCupList(GameEngine.teamIds, GameEngine.divisionIndex - 5, false);
                  }
                  size = 16;
                  break;
               case 3:
                  GameEngine.loadCupList(GameEngine.teamIds, 8, false);
                  size = 32;
                  break;
               default:
                  break;
            }
            GameEngine.setSquadDisplay(32, GameEngine.teamIds);
            GameEngine.tablesBuf[base + 1] = (byte) GameEngine.altTeam;
            GameEngine.tablesBuf[base + 2] = (byte) size;
            GameEngine.tablesBuf[base + 3] = 0;
            for (int n = 0; n < 32; n++) {
               System.arraycopy(GameEngine.fixtureRows[n], 0, GameEngine.tablesBuf, base + 4 + (n << 3), 8);
            }
            GameEngine.resetSquad();
            System.arraycopy(GameEngine.fixtureBuf, 0, GameEngine.tablesBuf, base + 260, 32);
            for (int n = 0; n < 32; n++) {
               GameEngine.writeShort(GameEngine.tablesBuf, base + 292 + (n << 1), GameEngine.teamIds[n]);
            }
            GameEngine.tablesBuf[base + 356] = 0;
            GameEngine.tablesBuf[base + 357] = 0;
            GameEngine.fixtureRound = 0;
            GameEngine.tablesBuf[base + 358] = 0;
            GameEngine.fixtureLeg = 0;
         }
         // ctBuf is zeroed and cupBuf replaced, so saveAllRecords below writes empty data for
         // both.
         GameEngine.fill(GameEngine.ctBuf, (byte) 0);
         GameEngine.cupBuf = new byte[6132];
      } catch (Exception ex) {}
      // After the sections the user's division is reloaded, so teamIds and the display match it
      // again.
      GameEngine.loadDivision(GameEngine.divisionIndex, true, false);
      GameEngine.setSquadDisplay(32, GameEngine.teamIds);
      GameEngine.cash += seasonBonus(GameEngine.userId);
      saveAllRecords(true);
      GameEngine.needsSave = false;
   }

   /**
    * Draws dashes dashLength pixels long every dashLength + gap pixels from x until endX: (8, 43,
    * 125, 3, 2) starts dashes at 8, 13, 18 and so on. When x is not below endX nothing is drawn.
    */
   public static void drawHorizontalLines(int x, int y, int endX, int dashLength, int gap) {
      for (; x < endX; x += dashLength + gap) {
         Archive.drawLine(GameEngine.gfx, x, y, x + dashLength, y);
      }
   }
}
