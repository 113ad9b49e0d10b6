/*
 * Runs the menu screens of the game canvas. updateState is called each frame and branches on
 * screenState to draw and handle input for item detail, stage menu, record list, level select, the
 * turn-processing screen and the results pages, moving between screens through onCommand.
 * handleTick does one step of turn processing per call, using initStep as the step index, and its
 * last step picks the next screen. findActiveEntry finds the newest history record that still
 * needs action. setPanel and updateAnimation choose and step the pageView animation. All state is
 * held in static fields shared with GameCanvas, so each method depends on values left by earlier
 * calls.
 */
import java.util.Hashtable;

import javax.microedition.lcdui.Graphics;

public final class MenuScreen extends GameCanvas {
   private static int[] menuItemIds;
   private static short[][] shortTable;
   private static byte[][] byteTable;
   /**
    * Current screen code that updateState switches on and onCommand changes.
    */
   public static int screenState;
   static int previousScreen;
   static int selectedIndex;
   private static int firstVisible;
   static int cursorZone;
   private static boolean compact;
   private static boolean toggleFlag;
   private static boolean clockSet;
   private static boolean markerFlag;
   private static boolean holdFlag;
   private static short[] championNames;
   private static String statusText2;
   /**
    * Step index for handleTick, where it runs from 0 to 36 and drives the progress bar. On screen
    * 133 it is reused as a two-phase counter while the date view is shown.
    */
   private static int initStep;
   /**
    * Set at step 36 of handleTick, and read there on the next pass to choose between the summary
    * screen 136 and the record or level screens.
    */
   private static boolean returnToSummary;
   private static boolean recalcPending;
   private static boolean editMode;
   /**
    * pageStart, activeIndex and activeCount are written only by findActiveEntry when it finds a
    * record that needs action.
    */
   private static int pageStart;
   private static int activeIndex;
   private static int activeCount;
   /**
    * While set, handleTick skips queuing events, offer handling and counter resets. It is cleared
    * at the end of step 36.
    */
   private static boolean eventsSuppressed;
   public static boolean needsInit;
   private static boolean confirmPending;
   public static boolean buyLocked;
   private static boolean dateShown;
   private static String[] labels2;
   public static boolean debugLogging;
   public static boolean enabled2;
   private static boolean altLayout;
   /**
    * Panel chosen by setPanel. A value of -1 means no panel, and updateAnimation then skips all
    * animation work.
    */
   private static int currentPanel;
   public static int phase2;
   public static int levelIndex2;
   public static int hoveredSlot;
   public static int levelCount;
   static String[] defaultDateParts;
   private static int baseYear;
   private static int entryCount;
   private static short[] altLabelKeys;
   private static short[] bannerWs;
   public static byte dirtyFlags;
   /**
    * Holds 28 values, each 0, 1 or 2, rolled again at step 2 of handleTick.
    */
   private static byte[] rowOffsets;
   private static Hashtable recordCache;
   public static int recordTotal;
   public static int homeRecordIndex;
   private static byte[] currentRecord;
   /**
    * History record indices scanned by findActiveEntry and handleTick. A value of -1 marks an
    * empty entry, and only the first entryCount entries are read.
    */
   private static byte[] entryIndices;
   static int baseDistance;
   static int secondCounter;
   private static int thirdCounter;
   private static int fourthCounter;
   static byte counterByte;
   private static short[] valueTable;
   private static short[] levelMarkerX;
   private static short[] denominations;
   private static short[] shortBuffer;
   private static byte[] byteBuffer;
   private static boolean switchFlag;
   private static boolean latchFlag;
   public static boolean coinMode;
   private static short[] amounts;
   private static byte[] flagBytes;
   private static byte[] saveBuffer2;
   private static boolean buttonHeld;
   private static boolean codeAccepted;

   private static void updateState() {
      // Taken together these clauses skip the pending-input check on screens 132, 133, 134, 136
      // and 137. Every other screen runs checkPendingInput when inputCheckEnabled is set.
      if (132 != screenState
         && screenState != 133
         && (screenState != 134 || screenState == 134 && previousScreen != screenState)
         && 136 != screenState
         && 139 != screenState
         && 137 != screenState
         && 134 != screenState) {
         if (GameCanvas.inputCheckEnabled) {
            int stateSnapshot = screenState;
            checkPendingInput();
         }
      }

      switch (screenState) {
         case 129:
            drawItemDetail();
            break;
         case 132:
            updateStageMenu();
            break;
         case 133:
            // Both phases run on every frame, because initStep is set back to 1 at the end. The
            // background is redrawn with dirty bit 8, then the league page is drawn over it. Key
            // 256, or a touch anywhere in the 320 by 240 area, closes the view and flags a redraw.
            if (dateShown) {
               if (initStep == 1) {
                  dirtyFlags = (byte)(dirtyFlags | 8);
                  drawMenuBackground();
                  initStep = 2;
               }

               if (initStep == 2) {
                  drawLeaguePage(1, 1);
                  if (isKeyPressed(256) || isTouchInRect(0, 0, 320, 240, false)) {
                     dateShown = false;
                     dirtyFlags = (byte)(dirtyFlags | 8);
                  }
               }

               initStep = 1;
            } else if (isKeyPressed(4096) && !buyLocked) {
               findActiveEntry();
               onCommand(134);
            } else {
               updateScreen(false);
            }
            break;
         case 134:
            if (recordTotal == 0) {
               // When there are no history records, dispatchDefault(34) is called before the level
               // screen is drawn.
               dispatchDefault(34, -1, -1, -1, -1);
            }

            updateLevelSelect();
            break;
         case 136:
            Painter.drawBox(26, 43, 266, 2);
            drawMenuBackground();
            // handleTick advances initStep once per frame here. Past 36 it wraps to 0.
            // labels2[initStep / 19] shows label 0 for steps 0 to 18 and label 1 for steps 19 to
            // 36; for example, step 25 gives label 1.
            if (initStep > 36) {
               initStep = 0;
            }

            drawFooterText(labels2[initStep / 19], 0, 316);
            drawMenu(0);
            handleTick();
            // Key 1024 clears summaryActive. Step 36 reads this flag when it chooses the next
            // screen.
            if (isKeyPressed(1024)) {
               summaryActive = false;
            }
            break;
         case 137:
            if (resultPage == 0) {
               handleKeyAction(1, true);
               drawText(graphics, getText(240), 160, 45, 18, 1);
               getText(627);
               rowCount = 0;

               // fixtureData holds four values per fixture: home team (low 6 bits), away team (low
               // 6 bits), home score and away score. Fixture 3 uses indices 12 to 15. Counting
               // stops at listLength / 2 fixtures or at the first home value of -1.
               while(rowCount < listLength >> 1 && fixtureData[rowCount << 2] != -1) {
                  ++rowCount;
               }

               rowY = 45;
               // At most 8 rows are considered, starting at selectedIndex. rowY starts at 45 and
               // increases by 16 before each row, and only rows with y between 75 and 235 are
               // drawn. So the row at selectedIndex lands at 61 and is skipped, and drawing starts
               // at 77.
               for(int row = selectedIndex; row < rowCount && row < selectedIndex + 8; ++row) {
                  if ((rowY += 16) > 74 && rowY < 236) {
                     int homeWon = fixtureData[(row << 2) + 2] > fixtureData[(row << 2) + 3] ? 1 : 0;
                     int drawn = fixtureData[(row << 2) + 2] == fixtureData[(row << 2) + 3] ? 1 : 0;
                     // The player's own team badge blinks: it is hidden whenever frameCounter % 10
                     // is 5 or more, which gives 5 frames on and 5 frames off.
                     if ((fixtureData[row << 2] & 63) != playerTeamIndex || frameCounter % 10 < 5) {
                        drawTeamBadge(graphics, teams[fixtureData[row << 2] & 63], 45, rowY + 1);
                        drawBadgeFrame(graphics, 45, rowY + 1);
                     }

                     // The last argument highlights the winner. The home name is highlighted when
                     // its score is higher, and the away name when the home team neither won nor
                     // drew.
                     drawText(graphics, getTeamName(teams[fixtureData[row << 2] & 63]), 74, rowY + 2, 1, homeWon != 0 ? 1 : 0);
                     if ((fixtureData[(row << 2) + 1] & 63) != playerTeamIndex || frameCounter % 10 < 5) {
                        drawTeamBadge(graphics, teams[fixtureData[(row << 2) + 1] & 63], 254, rowY + 1);
                        drawBadgeFrame(graphics, 254, rowY + 1);
                     }

                     drawText(graphics, getTeamName(teams[fixtureData[(row << 2) + 1] & 63]), 246, rowY + 2, 4, homeWon == 0 && drawn == 0 ? 1 : 0);
                     drawText(graphics, String.valueOf(new StringBuffer().append(fixtureData[(row << 2) + 2]).append(" : ").append(fixtureData[(row << 2) + 3])), 161, rowY + 2, 2, 0);
                  }
               }

               // scrollList moves selectedIndex within rowCount, using a window of 8 rows.
               selectedIndex = scrollList(selectedIndex, rowCount, 0, 8);
               int shownRows = rowCount;
               scrollY = 0;
               selectedRow = 0;
               redrawNeeded = true;
            } else if (resultPage == 1 || resultPage == 2) {
               inputCheckEnabled = true;
               redrawNeeded = true;
               int scrollLimit = listLength;
               // The bracket is shown once stageProgress reaches 3 in competition 2 or 3, or in
               // competition 3 at pendingRound 5. Otherwise the group or league standings are
               // shown.
               if (stageProgress >= 3 && (currentCompetition == 2 || currentCompetition == 3) || pendingRound == 5 && currentCompetition == 3) {
                  if (currentRound == 3 && currentCompetition == 2) {
                     prepareBracket();
                  }

                  handleKeyAction(1, true);
                  drawBracket(true, teams, stageProgress);
               } else {
                  cursorZone = currentCompetition;
                  handleKeyAction(1, true);
                  drawStandings(currentCompetition, true, 31);
               }

               // During the group stage of competition 3, page 1 cycles selectedGroup over 8
               // groups instead of scrolling. Otherwise keys 1 and 16 move scrollY by 8, kept at 0
               // or more and below listLength. For example, with listLength 20, scrollY 16 goes to
               // 24 and is set back to 16.
               if (resultPage != 2 && stageProgress < 3 && currentCompetition == 3 && pendingRound < 5) {
                  scrollY = 0;
                  selectedGroup = cycleSelection(64, 4, selectedGroup, 8, false);
               } else if (isKeyPressed(1)) {
                  if ((scrollY -= 8) <= 0) {
                     scrollY = 0;
                  }
               } else if (isKeyPressed(16) && (scrollY += 8) >= scrollLimit) {
                  scrollY -= 8;
               }
            }

            // Key 8448 moves to the next page. Competition 2 up to round 2 has only one page, and
            // page 2 wraps to 0. In both cases the screen goes to 136. In competition 3 the next
            // page opens on the group that holds the player's team.
            if (isKeyPressed(8448)) {
               scrollY = 0;
               ++resultPage;
               if (currentCompetition == 2 && currentRound <= 2 || resultPage == 2) {
                  resultPage = 0;
                  onCommand(136);
               } else if (currentCompetition == 3) {
                  selectedGroup = findSlotIndex();
               }
            }
      }
   }

   /**
    * Returns the first of 8 groups in which a member value from expandBytes(4, group), read at
    * offset scrollY, plus group * 4 equals playerTeamIndex. For example, group 2 with member value
    * 1 matches team 9. Returns 0 when no group matches.
    */
   private static int findSlotIndex() {
      for(int group = 0; group < 8; ++group) {
         byte[] members = expandBytes(4, group);

         for(int slot = 0; slot < 4; ++slot) {
            if ((group << 2) + members[slot + scrollY] == playerTeamIndex) {
               return group;
            }
         }
      }

      return 0;
   }

   /**
    * Mode 0 draws the finance summary with the turn progress bar. Any other mode draws a status
    * text that is chosen at random once and kept in statusText2.
    */
   private static void drawMenu(int mode) {
      drawPanelFrame(8, 43, 150, 1);
      drawIcon(9, 44);
      if (mode == 0) {
         drawText(graphics, getText(207), 160, 51, 2, 3);
         drawText(graphics, getText(1071), 20, 73, 1, 0);
         drawText(graphics, formatMoney(balance, false), 286, 73, 4, 1);
         drawText(graphics, getText(208), 20, 85, 1, 0);
         drawText(graphics, formatMoney(spending, false), 286, 85, 4, 1);
         drawText(graphics, getText(209), 20, 97, 1, 0);
         drawText(graphics, formatMoney(revenue, false), 286, 97, 4, 1);
         drawText(graphics, getText(210), 20, 109, 1, 0);
         // Projected balance is balance + revenue - spending. For example, 1000 + 300 - 200 gives
         // 1100.
         drawText(graphics, formatMoney(balance + revenue - spending, false), 286, 109, 4, 1);
         drawText(graphics, getText(211), 20, 127, 1, 0);
         // Wage figures are multiplied by 12, so the monthly budget and spending are shown as
         // yearly totals.
         drawText(graphics, formatMoney(getWageBudget(playerClubId) * 12, false), 286, 127, 4, 1);
         drawText(graphics, getText(208), 20, 140, 1, 0);
         drawText(graphics, formatMoney(wageSpending * 12, false), 286, 140, 4, 1);
         drawText(graphics, getText(210), 20, 153, 1, 0);
         // The remaining wage budget is shown only when it is positive. When there is no headroom,
         // the row is left empty.
         if (getWageBudget(playerClubId) - wageSpending > 0) {
            drawText(graphics, formatMoney(
                  (getWageBudget(playerClubId) - wageSpending) * 12,
                  false
               ),
               286,
               153,
               4, 1
            );
         }

         // The bar is measured against 36, the last step of handleTick. An initStep of -1 is drawn
         // as 0.
         drawProgressBar(26, 165, 266, initStep == -1 ? 0 : initStep, 36);
      } else {
         drawText(graphics, getText(720), 160, 51, 2, 3);
         // The text stays cached until statusText2 is set back to null. In coinMode the random
         // pick starts one text id lower, at 1119.
         if (statusText2 == null) {
            if (coinMode) {
               statusText2 = getText(randomInt(1119, 1121));
            } else {
               statusText2 = getText(randomInt(1120, 1121));
            }
         }

         drawWrappedText(statusText2, 160, 418, 73, 9, 5, 2);
      }
   }

   /**
    * For competitions 1 to 3, stores the stage, round and flags in slot competition - 1. The round
    * is stored as -1 when pendingRound is 0.
    */
   private static void resetCursor() {
      dayStarted = false;
      selectedRow = 0;
      scrollY = 0;
      if (currentCompetition > 0 && currentCompetition <= 3) {
         savedProgress[currentCompetition - 1] = (byte)stageProgress;
         savedRounds[currentCompetition - 1] = pendingRound == 0 ? (byte)-1 : (byte)currentRound;
         savedFlags[currentCompetition - 1] = 0;
      }

      firstVisible = 0;
   }

   /**
    * Each month has 8 weeks. For example, week 7 of month 5 becomes week 0 of month 6, which
    * increases year. Entering month 0 or 6 queues event 119 and dispatches 56. The calendar is
    * refreshed at every month change.
    */
   private static void advanceFrame() {
      if (++week == 8) {
         week = 0;
         if (++month == 6) {
            year++;
         }

         if (month == 0 || month == 6) {
            queueEvent(119, -1, -1, -1, -1, -1, -1, -1, -1, -1);
            dispatchWithOffsets(56, 580, -1, -1, -1, -1, -1, -1, -1, -1);
         }

         updateCalendar(month, calendarDay, false, false);
      }
   }

   // Runs one step of the turn processing per call; initStep selects the step.
   private static void handleTick() {
      // initStep++ means each call runs the case for the old value, so one full pass takes 37
      // calls. Odd and unlisted steps do nothing. Returns inside a case still leave initStep
      // advanced. Exceptions are swallowed, so a failing step does not stop the sequence. endBusy
      // runs only at step 36.
      try {
         beginBusy();
         switch(initStep++) {
            case 0:
               return;
            case 2:
               if (!confirmPending) {
                  for(int slot = 0; slot < playerStates.length; ++slot) {
                     if (playerStates[slot] != -1) {
                        if (getPlayerStat(slot, 4) == 0) {
                           // The low 5 bits of each state hold a value that rises by 3 while the
                           // upper bits are kept. Once value * 5 passes 99 (value 20 or more), the
                           // value is masked with 20. For example, 18 becomes 21, which masks to
                           // 20. This happens only when confirmPending is clear and stat 4 is 0.
                           playerStates[slot] = (short)(playerStates[slot] & -32 | (playerStates[slot] & 31) + 3);
                           if ((playerStates[slot] & 31) * 5 > 99) {
                              playerStates[slot] = (short)(playerStates[slot] & -32 | playerStates[slot] & 20);
                           }
                        }
                     }
                  }
               }

               confirmPending = false;

               // A roll below 30 gives 0, a roll above 84 gives 2, and anything between gives 1.
               for(int row = 0; row < 28; ++row) {
                  int roll;
                  if ((roll = randomInt(0, 100)) < 30) {
                     rowOffsets[row] = 0;
                  } else if (roll > 84) {
                     rowOffsets[row] = 2;
                  } else {
                     rowOffsets[row] = 1;
                  }
               }
               break;
            case 4:
               // When the player has a match and events are not suppressed, event 110 is queued.
               // In competition 1, dispatch 50 is added when the current round's result is 0 and
               // the previous round's result is not.
               if (playerMatchToday && !eventsSuppressed) {
                  queueEvent(110, opponentId, levelIndex2,
                     hoveredSlot, -1, -1, -1, -1, currentCompetition, levelCount
                  );
                  if (currentRound > 0
                     && roundResults[currentRound] == 0
                     && roundResults[currentRound - 1] != 0
                     && currentCompetition == 1) {
                     dispatchWithOffsets(
                        50, 574, opponentId, -1, -1, -1, -1, -1, -1, -1
                     );
                  }
               }
               break;
            case 6:
               // A squad smaller than 16 ends the game with reason 4 and command 71, before any
               // calendar work.
               if (getSquadSize(playerClubId) < 16) {
                  gameOverReason = 4;
                  gameOver = true;
                  onCommand(71);
               } else if (dayStarted) {
                  // In month 0 of the year this branch checks, week 0 collects idle units and week
                  // 2 releases every squad player whose stat 3 is 0.
                  if (year == 2012 && month == 0) {
                     if (week == 0) {
                        collectIdleUnits(true);
                     } else if (week == 2) {
                        for(int index = 0; index < getSquadSize(playerClubId); ++index) {
                           int playerId;
                           if (getPlayerStat(playerId = getSquadPlayer(playerClubId, index), 3) == 0) {
                              releasePlayer(playerId);
                              sortCandidates(playerClubId);
                           }
                        }
                     }
                  } else if (month == 0
                     && week == 2
                     && (year - 2012 == 49
                        || year - (baseYear + 1947) == 70)) {
                     dispatchWithOffsets(
                        16, -1, -1, -1, -1, -1, -1, -1, -1, -1
                     );
                  }

                  // Month 10 returns straight away, so the month 11 schedule below never runs
                  // then.
                  if (month == 10) {
                     if (week != 2 && week == 7) {
                        return;
                     }

                     return;
                  }

                  // Month 11 runs a fixed weekly schedule. Week 1 evaluates candidates. Week 2
                  // decrements stat 3 and flags players aged 40 or more. Week 3 goes to 133. Week
                  // 6 goes to 134. Week 7 releases players and sends command 69.
                  if (month == 11 && week != 0) {
                     if (week == 1) {
                        evaluateCandidates(true);
                        return;
                     }

                     if (week == 2) {
                        int playerId;
                        int index;
                        for(index = 0; index < getSquadSize(playerClubId); ++index) {
                           // Stat 3 goes down by one here. A player at 1 therefore reaches 0 and
                           // is released in week 7 by the check below.
                           setPlayerStat(playerId = getSquadPlayer(playerClubId, index), 3,
                              getPlayerStat(playerId, 3) - 1);
                        }

                        collectIdleUnits(true);

                        for(index = 0; index < getSquadSize(playerClubId); ++index) {
                           if ((playerId = getSquadPlayer(playerClubId, index))
                                 != -1
                              && getPlayerAge(playerId) >= 40) {
                              dispatchWithOffsets(
                                 55, 579, -1, -1, -1, playerId, -1, -1, -1, -1
                              );
                           }
                        }

                        return;
                     }

                     if (week == 3) {
                        onCommand(133);
                        advanceFrame();
                        return;
                     }

                     if (week == 7) {
                        for(int index = 0; index < getSquadSize(playerClubId); ++index) {
                           int playerId;
                           int age =
                              getPlayerAge(playerId = getSquadPlayer(playerClubId, index));
                           int yearsLeft = getPlayerStat(playerId, 3);
                           if (age >= 40 || yearsLeft == 0) {
                              releasePlayer(playerId);
                              sortCandidates(playerClubId);
                           }
                        }

                        onCommand(69);
                        return;
                     }

                     if (week == 6) {
                        summaryActive = false;
                        advanceFrame();
                        onCommand(134);
                        break;
                     }
                  }
               }
               break;
            case 8:
               // Steps 8, 10 and 12 act only when dayStarted and clockSet are both set. Step 14
               // sets clockSet later in the same pass, so on the first pass these steps do
               // nothing.
               if (dayStarted && clockSet && month > 0 && month <= 10) {
                  evaluateCandidates(false);
                  processDay(calendarDay, true, false);
               }
               break;
            case 10:
               if (dayStarted && clockSet) {
                  advanceFrame();
               }
               break;
            case 12:
               if (dayStarted
                  && clockSet
                  && (month == 0 || month == 1 || month == 6)) {
                  planActions();
               }
               break;
            case 14:
               if (!clockSet) {
                  clockSet = true;
                  updateCalendar(month, calendarDay, false, false);
               }
               break;
            case 16:
            default:
               break;
            case 18:
               // playerMatchToday is cleared before playMatches runs, so step 36 and the next
               // pass's step 4 do not read a value left from an earlier turn. The pending
               // competition, round and fixture then become current, and resetCursor saves
               // progress for them.
               resetMatchday();
               playerMatchToday = false;
               playMatches(week, false, month, 0, -1);
               if (playerMatchToday) {
                  boolean suppressed = eventsSuppressed;
               }

               needsInit = true;
               currentCompetition = pendingCompetition;
               currentRound = pendingRound;
               currentFixture = pendingFixture;
               resetCursor();
               break;
            case 20:
               if (!eventsSuppressed) {
                  int weekBefore = week;
                  processTurnEvents();
                  // In week 0 of months 2 and 7, all transfer offers are reset to -1. Dispatch 64
                  // is sent only if at least one offer existed, and dispatch 57 is always sent.
                  if (week == 0 && (month == 2 || month == 7)) {
                     int hadOffers = 0;

                     for(int index = 0; index < transferOffers.length; ++index) {
                        if (transferOffers[index] != -1) {
                           hadOffers = 1;
                        }

                        transferOffers[index] = -1;
                     }

                     if (hadOffers != 0) {
                        dispatchWithOffsets(
                           64, 588, -1,
                           -1, -1, -1, -1, -1, -1, -1
                        );
                     }

                     dispatchWithOffsets(
                        57, 581, -1, -1, -1, -1, -1, -1, -1, -1
                     );
                  }
               }
               break;
            case 22:
               if (!eventsSuppressed) {
                  baseDistance = 0;
                  secondCounter = 0;
                  thirdCounter = 0;
                  fourthCounter = 0;
                  counterByte = 0;
               }
               break;
            case 36:
               if (month == 0 && homeRecordIndex != -1) {
                  try {
                     homeRecordIndex = -1;
                  } catch (Exception e) {
                     homeRecordIndex = -1;
                  }
               }

               recalcPending = false;
               computeScrollLayout();
               // returnToSummary stays true only when no entry is a type-4 record with byte 20
               // equal to -1 and byte 16 equal to 0.
               if (returnToSummary) {
                  boolean found = false;

                  for(int entry = 0; !found && entry < entryCount; ++entry) {
                     byte[] record;
                     if ((record = getHistoryEntry(entryIndices[entry]))[0] == 4
                        && record[20] == -1
                        && record[16] == 0) {
                        found = true;
                     }
                  }

                  returnToSummary = !found;
               }

               findActiveEntry();
               // The next screen is chosen in order. With summaryActive set, it is 136. With a
               // player match, it is 256 for phase2 from 1 to 13 and 133 otherwise. With records,
               // the newest record whose byte 19 has a zero high nibble and that isRecordVisible
               // accepts decides the screen. Otherwise it is 134, or 136 when returnToSummary is
               // set.
               if (summaryActive) {
                  returnToSummary = true;
                  finishLevel();
                  onCommand(136);
               } else if (playerMatchToday) {
                  if (!eventsSuppressed) {
                     dispatchDefault(12, -1, -1, -1, -1);
                     dispatchDefault(25, -1, -1, -1, -1);
                  }

                  if (phase2 > 0 && phase2 < 14) {
                     returnToSummary = true;
                     onCommand(256);
                  } else {
                     returnToSummary = false;
                     onCommand(133);
                  }
               } else if (recordTotal > 0) {
                  finishLevel();
                  boolean found = false;

                  for(int entry = recordTotal - 1; !found && entry >= 0; --entry) {
                     if (((currentRecord = getHistoryEntry(entry))[19]
                              & 240)
                           == 0
                        && isRecordVisible(currentRecord)) {
                        found = true;
                     }
                  }

                  boolean hasOpenRecord = found;
                  if (!returnToSummary) {
                     if (hasOpenRecord && phase2 <= 0 && phase2 > 14) {
                        onCommand(133);
                     } else {
                        onCommand(134);
                     }
                  } else if (hasOpenRecord) {
                     onCommand(133);
                  } else {
                     onCommand(136);
                  }
               } else {
                  finishLevel();
                  if (!returnToSummary) {
                     onCommand(134);
                  } else {
                     onCommand(136);
                  }
               }

               // Only this step clears eventsSuppressed and ends the busy state begun at the start
               // of each call.
               eventsSuppressed = false;
               GameCanvas.endBusy();
         }
      } catch (Exception e) {
         ;
      }

   }

   /**
    * Scans entries from the newest back to the oldest. A marker is derived from record type byte
    * 0, and the first record with a marker of 0 or more and byte 20 equal to -1 sets editMode and
    * its page. Type 4 reads the club id at offset 23 as an unsigned short. When nothing qualifies,
    * editMode stays false.
    */
   private static void findActiveEntry() {
      editMode = false;
      if (recordTotal > 0) {
         for(int entry = entryCount - 1; entry >= 0; --entry) {
            if (entryIndices[entry] != -1) {
               byte[] record = getHistoryEntry(entryIndices[entry]);
               byte marker = -1;
               switch(record[0]) {
                  case 2:
                     marker = record[9];
                     break;
                  case 3:
                     if (record[15] == 2) {
                        marker = 3;
                     }
                     break;
                  case 4:
                     int clubId = readShort(record, 23) & '\uffff';
                     if (record[16] == 0) {
                        if (clubId == playerClubId) {
                           marker = 4;
                        }
                     } else if (clubId == playerClubId) {
                        marker = -1;
                     }
                     break;
                  case 5:
                  case 116:
                     marker = record[9];
                     break;
                  case 8:
                     marker = 22;
               }

               if (marker >= 0 && record[20] == -1) {
                  editMode = true;
                  // Entries 0 to 6 map to page start 0. Later entries map to (entry + 1) / 7 * 7 -
                  // 1; for example, entry 9 gives 6 and entry 13 gives 13.
                  pageStart = entry < 7 ? 0 : (entry + 1) / 7 * 7 - 1;
                  activeIndex = entry;
                  activeCount = entryCount;
                  return;
               }
            }
         }
      }

   }

   /**
    * On screen 134, sprite 7 is drawn at the origin. For an active panel, the page frame is drawn
    * while overlayTimer is running, unless altLayout is set, and the animation then steps forward.
    */
   private static void updateAnimation() {
      if (screenState == 134) {
         if (phase2 != 0 && screenState == 8192) {
            Painter.drawBox(0, 169, 45, 48);
         }

         sprites[7].draw(graphics, 0, 0, 0, 0, 0, 0);
      }

      if (currentPanel != -1) {
         int delay;
         if (overlayTimer > 0 && !altLayout) {
            PageView view = pageView;
            Graphics g = graphics;
            PageView target = view;
            if (view.animation != null) {
               target.animation.drawFrame(g, target.sequence, target.frame);
            }
         }

         PageView current = pageView;
         current.finished = false;
         if (current.animation != null
            && (delay = current.animation.getFrameDelay(current.sequence, current.frame)) != 0) {
            ++current.frameTicks;
            if (delay <= current.frameTicks) {
               current.frameTicks = 0;
               ++current.frame;
               boolean wrapped = false;
               // Passing lastFrame always sets finished. If loopsLeft has run out, the frame holds
               // on the sequence's final frame. Otherwise it wraps to 0 and one loop is used up; a
               // loopsLeft of -1 loops forever.
               if (current.frame > current.lastFrame) {
                  if (current.loopsLeft != -1 && current.loopsLeft <= 0) {
                     current.frame = current.animation.getFrameCount(current.sequence) - 1;
                  } else {
                     current.frame = 0;
                     wrapped = true;
                  }

                  current.finished = true;
               }

               if (wrapped && current.loopsLeft != -1) {
                  --current.loopsLeft;
               }
            }
         }

         // Sequences 0, 7, 6 and 4 restart themselves through setSequence when they finish. Other
         // sequences stay on their final state.
         if (pageView.finished) {
            if (pageView.sequence == 0) {
               pageView.setSequence(0);
            } else if (pageView.sequence == 7) {
               pageView.setSequence(7);
            } else if (pageView.sequence == 6) {
               pageView.setSequence(6);
            } else if (pageView.sequence == 4) {
               pageView.setSequence(4);
            }
         }
      }

   }

   /**
    * Maps panels 1 to 8 to sequences 0, 3, 2, 4, 1, 6, 7 and 5. Passing the current panel again
    * does nothing, so a running sequence is not restarted. Any other value sets currentPanel to
    * -1, which stops updateAnimation.
    */
   private static void setPanel(int panel) {
      if (panel != currentPanel) {
         switch(currentPanel = panel) {
            case 1:
               pageView.setSequence(0);
               break;
            case 2:
               pageView.setSequence(3);
               break;
            case 3:
               pageView.setSequence(2);
               break;
            case 4:
               pageView.setSequence(4);
               break;
            case 5:
               pageView.setSequence(1);
               break;
            case 6:
               pageView.setSequence(6);
               break;
            case 7:
               pageView.setSequence(7);
               break;
            case 8:
               pageView.setSequence(5);
               break;
            default:
               currentPanel = -1;
         }
      }

   }
}
