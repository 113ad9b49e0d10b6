/**
 * Draws and drives menu screens: a scrolling strip of team, pair and extra entries with a cursor,
 * a team strength rating, a yes/no dialog that commits the chosen leader or finishes a swap, and
 * menu entries drawn with matching icons. drawItemList reads the keys and touch each frame, moves
 * selectedIndex and, only after a change, loads the chosen team into GameCanvas state.
 * updateConfirmDialog moves confirmStep through its steps; at step 5 it sets up the leader, fills
 * the default pair through pickDefaultPair and commits the match. All state is static and shared
 * across frames, so each method expects to be called once per frame and picks up where the
 * previous frame left off.
 */
public final class MenuScreen extends GameCanvas {
   private static int[] cachedValues;
   private static short[][] shortTable;
   private static byte[][] byteTable;
   public static int screenState;
   /**
    * Index of the highlighted list entry, from 0 to entryCount - 1; touched cells are shifted by
    * scrollOffset2 to get this index.
    */
   static int selectedIndex;
   static int activeMode;
   /**
    * Recomputed after input from selectedIndex: 1 for team entries, 3 for the entry just after
    * them, 2 for pair entries and 4 for anything past the pairs. The value left from the previous
    * frame is read before that to decide whether confirming is blocked.
    */
   static int cursorZone;
   /**
    * When true the list cursor is drawn steady white instead of blinking; drawItemList clears it
    * after rebuilding the stage in state 4194306.
    */
   private static boolean compact;
   private static boolean flagAz;
   private static int groupIndex;
   private static boolean clockSet;
   private static boolean flagAF;
   /**
    * Highlighted row of the yes/no dialog: 1 at steps 1 and 3, 0 at step 4.
    */
   public static int choice;
   /**
    * Bit 8 is set whenever the list cursor moves or the confirm key is pressed on the list.
    */
   public static byte dirtyFlags;
   /**
    * When true, confirmStep only advances on key 256 or a released touch, not on any key in the
    * 8448 mask.
    */
   public static boolean requireSoftKey;
   private static int dialogCounter;
   private static int arrowState;
   /**
    * Set once the confirm dialog has used a confirm key or touch in this frame.
    */
   public static boolean inputHandled;
   /**
    * Text ids indexed by settings[0]; the chosen text is added in parentheses to the entry whose
    * label matches text 481.
    */
   private static int[] labelIds;
   /**
    * Index into teamSlots of the member the dialog is asking about.
    */
   private static int selectedSlot;
   /**
    * Values 3 and 2 each make updateConfirmDialog return at once, stepping to 1 and 0. A value of
    * 1 is not skipped but still blocks the back key, which needs 0.
    */
   private static int skipFrames;
   /**
    * Either this or hasSelection makes the next drawItemList pass reload the selected entry's
    * team; both are cleared after the reload, so it runs once per change.
    */
   private static boolean editing;
   private static boolean hasSelection;
   /**
    * List lock: 1 stops drawItemList after the cursor is drawn (steady, no input), 2 is reset to
    * 0, and 3 is set when a confirm is accepted.
    */
   public static int phase3;
   /**
    * Index of the first visible list entry; four columns are shown from here.
    */
   private static int scrollOffset2;
   /**
    * Dialog step: 0 idle, 1 to 4 showing the dialog, 5 commits the choice.
    */
   public static int confirmStep;
   /**
    * Status line holding the member's name between backquotes; set at step 1 and cleared when step
    * 5 is reached.
    */
   private static String statusText3;
   static int leaderRating;
   private static int roundScore;
   public static boolean compactMode;
   
   /**
    * Draws the team and pair entries of the list, handles the cursor and loads the selected team.
    */
   private static void drawItemList() {
      // In state 4194306 this collects, in drawing order, the frame id of each entry drawn; the
      // cursor later reads order[selectedIndex] and adds 23. That state has at most four entries,
      // so four slots are enough.
      int[] order = new int[4];
      int selectableStart = 0;
      // Default strip: 13 team, 8 pair and 1 extra entry, 22 in all.
      int teamEntries = 13;
      int pairEntries = 8;
      int extraEntries = 1;
      // State 4194306 shows only one team and one pair entry, and drops the extra entry when there
      // is no bonus entry.
      if(screenState == 4194306) {
         teamEntries = 1;
         pairEntries = 1;
         if(!GameCanvas.hasBonusEntry) {
            extraEntries = 0;
         }
      }
      int entryCount = teamEntries + pairEntries + extraEntries;
      // Both of these states get one more entry; for example 4194306 with a bonus entry has 1 + 1
      // + 1 + 1 = 4 entries, and 3 without one.
      if(screenState == 4194306 || screenState == 4194307) {
         entryCount++;
      }
      if(screenState == 4194304 || screenState == 4194307) {
         // lastArrow records which 30-pixel arrow the pointer is over, 0 for the left one at x 14
         // and 1 for the right one at x 280; hovered arrows use frames 52 and 53 instead of 50 and
         // 51.
         if(GameCanvas.isPointerIn(14, 59, 30, 30, false)) {
            GameCanvas.lastArrow = 0;
         } else if(GameCanvas.isPointerIn(280, 59, 30, 30, false)) {
            GameCanvas.lastArrow = 1;
         }
         Painter.setClip(14, 59, 320, 30);
         if(GameCanvas.isPointerIn(14, 59, 30, 30, false)) {
            GameCanvas.sprites[2].drawFrame(GameCanvas.graphics, 52, 14, 59, 0, 0, 0);
         } else {
            GameCanvas.sprites[2].drawFrame(GameCanvas.graphics, 50, 14, 59, 0, 0, 0);
         }
         if(GameCanvas.isPointerIn(280, 59, 30, 30, false)) {
            GameCanvas.sprites[2].drawFrame(GameCanvas.graphics, 53, 280, 59, 0, 0, 0);
         } else {
            GameCanvas.sprites[2].drawFrame(GameCanvas.graphics, 51, 280, 59, 0, 0, 0);
         }
      }
      if(screenState == 4194306) {
         if(screenState != 4194306) {
            GameCanvas.sprites[5].drawFrame(GameCanvas.graphics, 29, 14, 59, 0, 0, 0);
         }
         if(screenState != 4194306) {
            GameCanvas.sprites[5].drawFrame(GameCanvas.graphics, 30, 280, 59, 0, 0, 0);
         }
      }
      GameCanvas.graphics.setColor(-1118486);
      // Boxes frame the left end when the first entry is selected and the right end when the last
      // one is.
      if(selectedIndex == 0) {
         Painter.drawBox(GameCanvas.graphics, 14, 59, 42, 26);
      }
      if(selectedIndex + 1 == entryCount) {
         Painter.drawBox(GameCanvas.graphics, 272, 59, 43, 26);
      }
      // at most four entries are visible, starting at the scroll offset
      for(int i = scrollOffset2; i < scrollOffset2 + 4 && i < entryCount; i++) {
         if(i < teamEntries) {
            // Team entries use frame 54 + i; columns are 53 pixels apart from x 66, so i = 5 with
            // offset 4 is drawn in column 1 at x 119.
            int frameId = i + 54;
            GameCanvas.sprites[2].drawFrame(GameCanvas.graphics, frameId, 66 + (i - scrollOffset2) % 4 * 53, 52, 0, 0, 0);
            if(screenState == 4194306) {
               order[selectableStart] = frameId;
               selectableStart++;
            }
         } else {
            // Pair entries use frame 67 plus their pair index. With a single pair entry, the entry
            // at teamEntries keeps frame 67 and later entries show the current team's pair frame,
            // for example team 7 gives 3 + 1 + 67 = 71; an entry past the counted ones gets frame
            // 76 when extraEntries is set.
            int squadIndex = i - teamEntries + 67;
            if(pairEntries == 1 && i - teamEntries > 0) {
               if(extraEntries != 0 && i >= teamEntries + pairEntries + extraEntries) {
                  squadIndex = 76;
               } else {
                  squadIndex = (GameCanvas.currentTeam >= 10?GameCanvas.currentTeam - 5:GameCanvas.currentTeam / 2) + 1 + 67;
               }
            }
            int widen;
            // With fewer than three counted entries (1 + 1 + 0 without a bonus entry) the columns
            // widen by 26 to 79 pixels, which matches the three-column touch grid below.
            if(screenState == 4194306 && teamEntries + pairEntries + extraEntries < 3) {
               widen = 26;
            } else {
               widen = 0;
            }
            GameCanvas.sprites[2].drawFrame(GameCanvas.graphics, squadIndex, 66 + (i - scrollOffset2) % 4 * (widen + 53), 52, 0, 0, 0);
            if(screenState == 4194306) {
               order[selectableStart] = squadIndex;
               selectableStart++;
            }
         }
      }
      if(GameCanvas.shownTeam >= 0) {
         GameCanvas.drawString(GameCanvas.graphics, GameCanvas.teamNames[GameCanvas.shownTeam] + " ", 160, 34, 2, 2);
      }
      // Header text: text 218 for the entry after the teams, text 220 past the pairs, and text 115
      // plus the pair index for pairs. For example, with 13 team entries, selectedIndex 16 gives
      // title 2, which is text 117; a single-team list uses the current team's pair index instead.
      if(selectedIndex == teamEntries) {
         GameCanvas.drawString(GameCanvas.graphics, GameCanvas.text(218), 160, 34, 2, 2);
      } else if(selectedIndex > teamEntries) {
         if(selectedIndex > teamEntries + pairEntries) {
            GameCanvas.drawString(GameCanvas.graphics, GameCanvas.text(220), 160, 34, 2, 2);
         } else {
            int title = teamEntries == 1?(GameCanvas.currentTeam >= 10?GameCanvas.currentTeam - 5:GameCanvas.currentTeam / 2):selectedIndex - teamEntries - 1;
            GameCanvas.drawString(GameCanvas.graphics, GameCanvas.text(115 + title), 160, 34, 2, 2);
         }
      }
      if(screenState == 4194306) {
         if(teamEntries + pairEntries + extraEntries < 3) {
            // The grid cell size and column count must match the column spacing used for drawing,
            // or taps would select the wrong entry.
            GameCanvas.touchedIndex = GameCanvas.pickGridCell(58, 56, 79, 33, 79, 33, -1, 3, 3);
         } else {
            GameCanvas.touchedIndex = GameCanvas.pickGridCell(58, 56, 53, 33, 53, 33, -1, 4, 4);
         }
      } else {
         GameCanvas.touchedIndex = GameCanvas.pickGridCell(58, 56, 53, 33, 53, 33, -1, 4, 4);
      }
      if(GameCanvas.touchedIndex >= 0) {
         // Grid cells count from the first visible column, so the offset turns a cell into a list
         // index.
         GameCanvas.touchedIndex = GameCanvas.touchedIndex + scrollOffset2;
      }
      // Tapping a different entry selects it, asks for a reload through hasSelection, restarts
      // text scrolling and unlocks phase3.
      if(GameCanvas.touchedIndex >= 0 && selectedIndex != GameCanvas.touchedIndex) {
         selectedIndex = GameCanvas.touchedIndex;
         hasSelection = true;
         GameCanvas.scrollPos = 0;
         GameCanvas.scrollTick = 0;
         phase3 = 0;
      }
      // the cursor blinks unless it is fixed
      if(!compact && phase3 == 1 || compact) {
         GameCanvas.graphics.setColor(16777215);
      } else {
         // On odd frames the cursor switches to the second color, which makes it blink.
         GameCanvas.graphics.setColor(GameCanvas.frameCount % 2 == 1?16750899:16777215);
      }
      if(screenState == 4194306) {
         int widen;
         if(teamEntries + pairEntries + extraEntries < 3) {
            widen = 26;
         } else {
            widen = 0;
         }
         // The highlighted frame is the drawn entry's frame plus 23 in state 4194306, and 77 +
         // selectedIndex otherwise.
         GameCanvas.sprites[2].drawFrame(GameCanvas.graphics, order[selectedIndex] + 23, 66 + (selectedIndex - scrollOffset2) % 4 * (widen + 53), 52, 0, 0, 0);
      } else {
         int frameId = 77 + selectedIndex;
         GameCanvas.sprites[2].drawFrame(GameCanvas.graphics, frameId, 66 + (selectedIndex - scrollOffset2) % 4 * 53, 52, 0, 0, 0);
      }
      // While locked, the cursor is drawn but keys and reloading are skipped.
      if(phase3 == 1) {
         return;
      }
      if(phase3 == 2) {
         phase3 = 0;
      }
      // Blocks confirming when the previous zone was 3 and progress, chapter times 8 plus stage,
      // is past 40, or is exactly 40 with the stage cleared; for example chapter 5 stage 0 gives
      // 40.
      boolean active = cursorZone == 3 && ((GameCanvas.chapter << 3) + GameCanvas.stage > 40 || (GameCanvas.chapter << 3) + GameCanvas.stage == 40 && GameCanvas.stageCleared);
      // Keys 4 and 64 move right and left, clamped to the list ends; a reload is asked for only
      // when the index actually changed. Keys 1 and 16 only reset key repeat.
      if(GameCanvas.isKeyPressed(4)) {
         GameCanvas.keyRepeat = 0;
         arrowState = 1;
         selectedIndex++;
         dirtyFlags |= 8;
         if(selectedIndex >= entryCount) {
            selectedIndex = entryCount - 1;
         } else {
            hasSelection = true;
            GameCanvas.scrollPos = 0;
            GameCanvas.scrollTick = 0;
         }
      } else if(GameCanvas.isKeyPressed(64)) {
         GameCanvas.keyRepeat = 0;
         arrowState = 1;
         selectedIndex--;
         dirtyFlags |= 8;
         if(selectedIndex < 0) {
            selectedIndex = 0;
         } else {
            hasSelection = true;
            GameCanvas.scrollPos = 0;
            GameCanvas.scrollTick = 0;
         }
      } else if(GameCanvas.isKeyPressed(1)) {
         GameCanvas.keyRepeat = 0;
      } else if(GameCanvas.isKeyPressed(16)) {
         GameCanvas.keyRepeat = 0;
      } else if(GameCanvas.isKeyPressed(8448) && screenState != 4194304) {
         dirtyFlags |= 8;
         if((!active || screenState == 4194306)
               && (screenState == 4194306 && selectedIndex <= teamEntries + pairEntries || screenState == 4194304 && (selectedIndex < teamEntries + 1 || selectedIndex > teamEntries + pairEntries))
               && phase3 == 0) {
            phase3 = 3;
            GameCanvas.confirmPending = true;
         }
      }
      // For example, with 13 team and 8 pair entries: 0 to 12 are zone 1, 13 is zone 3, 14 to 21
      // are zone 2, and 22 or more are zone 4.
      cursorZone = selectedIndex < teamEntries?1:(selectedIndex < teamEntries + 1?3:(selectedIndex > teamEntries + pairEntries?4:2));
      if(editing || hasSelection) {
         GameCanvas.shownTeam = -1;
         if(selectedIndex < teamEntries) {
            // Both branches end with shownTeam equal to selectedIndex: 11 gives group 5 and 1 + 10
            // = 11, and 3 gives group -2 and 3.
            if(selectedIndex >= 10) {
               groupIndex = selectedIndex / 2;
               GameCanvas.shownTeam = selectedIndex % 2 + (groupIndex << 1);
            } else {
               groupIndex = selectedIndex - 5;
               GameCanvas.shownTeam = groupIndex + 5;
            }
            if(teamEntries == 1) {
               GameCanvas.shownTeam = GameCanvas.currentTeam;
            }
            // The player's own team comes from preset 1 and is marked with 32. Other teams are
            // loaded and set up, with scanPositions run between the two setupTeam calls once
            // viewTeam is set.
            if(GameCanvas.currentTeam == GameCanvas.shownTeam) {
               GameCanvas.loadPreset(false, 1);
               GameCanvas.fillTeam(GameCanvas.teamSlots, GameCanvas.currentTeam, false);
               GameCanvas.markTeam(32, GameCanvas.teamSlots);
               GameCanvas.isOwnTeam = true;
            } else {
               GameCanvas.isOwnTeam = false;
               GameCanvas.loadTeam(GameCanvas.shownTeam, true, false);
               GameCanvas.setupTeam(false, GameCanvas.shownTeam, false);
               GameCanvas.viewTeam = GameCanvas.shownTeam;
               scanPositions(false);
               GameCanvas.setupTeam(false, GameCanvas.viewTeam, true);
            }
         } else if(selectedIndex > teamEntries && selectedIndex <= teamEntries + pairEntries) {
            // A pair is the player's own when it matches currentTeam / 2 for teams below 10, or
            // currentTeam - 5 from 10 up; for example team 7 gives pair 3 and team 12 gives pair
            // 7.
            if(GameCanvas.currentTeam >> 1 == selectedIndex - 1 - teamEntries && GameCanvas.currentTeam < 10 || GameCanvas.currentTeam - 5 == selectedIndex - 1 - teamEntries && GameCanvas.currentTeam >= 10) {
               GameCanvas.isOwnTeam = true;
               if(GameCanvas.usePresetPair) {
                  GameCanvas.loadPreset(false, 2);
               } else {
                  GameCanvas.clearTeam();
                  if(GameCanvas.currentTeam < 10) {
                     GameCanvas.loadPair(GameCanvas.teamSlots, GameCanvas.currentTeam >> 1, false);
                  } else {
                     GameCanvas.loadPair(GameCanvas.teamSlots, GameCanvas.currentTeam - 5, false);
                  }
               }
            } else {
               GameCanvas.isOwnTeam = false;
               // Each pair keeps 16 slots in pairSlots starting at pair index times 16.
               for(int j = 0; j < 16; j++) {
                  GameCanvas.teamSlots[j] = GameCanvas.pairSlots[(selectedIndex - 1 - teamEntries << 4) + j];
               }
               GameCanvas.viewTeam = selectedIndex - 1 - teamEntries;
               // From progress 9 onward the pair's full team is loaded: id pair * 2 when that is
               // below 10, otherwise pair - 5 + 10. For example pair 3 gives 6 and pair 6 gives
               // 11. Before that, only the pair roster is loaded.
               if((GameCanvas.chapter << 3) + GameCanvas.stage >= 9) {
                  GameCanvas.loadTeam(GameCanvas.viewTeam << 1 < 10?GameCanvas.viewTeam << 1:GameCanvas.viewTeam - 5 + 10, true, false);
                  GameCanvas.setupTeam(true, selectedIndex - 1 - teamEntries, false);
                  scanPositions(true);
                  GameCanvas.setupTeam(true, GameCanvas.viewTeam, true);
               } else {
                  GameCanvas.clearTeam();
                  GameCanvas.loadPair(GameCanvas.teamSlots, GameCanvas.viewTeam, false);
               }
            }
         } else if(selectedIndex > teamEntries + pairEntries) {
            GameCanvas.requestScreen(4, 0);
         } else {
            GameCanvas.isOwnTeam = GameCanvas.teamFlags[2] != -2;
            if(GameCanvas.usePresetAll) {
               GameCanvas.loadPreset(false, 3);
            } else {
               GameCanvas.clearTeam();
               GameCanvas.loadPair(GameCanvas.teamSlots, 8, false);
            }
            GameCanvas.markTeam(32, GameCanvas.teamSlots);
         }
         // In state 4194306 a selection rebuilds the stage for the chosen zone right away, loading
         // the current team first except for zone 3. Zone 4 instead opens screen 4 with the
         // current team's pair index.
         if(screenState == 4194306) {
            if(cursorZone != 4) {
               if(cursorZone != 3) {
                  GameCanvas.loadTeam(GameCanvas.currentTeam, true, true);
               }
               GameCanvas.prepareStage(GameCanvas.chapter, GameCanvas.currentTeam, false, false);
               GameCanvas.stageStep = 0;
               GameCanvas.resetStage();
               refreshSelection(true, (GameCanvas.chapter << 3) + GameCanvas.stage + 1, cursorZone, true);
               compact = false;
            } else {
               GameCanvas.requestScreen(4, GameCanvas.currentTeam >= 10?GameCanvas.currentTeam - 5:GameCanvas.currentTeam / 2);
               GameCanvas.pendingScreen = false;
            }
         }
         editing = false;
         hasSelection = false;
      }
   }
   
   /**
    * Rates a team from 1 to 7 by the summed first two stats of its members.
    */
   private static int computeFloor(short team) {
      int sum = 0;
      for(int i = 0; i < GameCanvas.memberCount(team); i++) {
         int unitId;
         // Empty slots (-1) and ids with the top bit set are skipped, and each stat is cut to 7
         // bits, so each member adds 0 to 254.
         if((unitId = GameCanvas.memberAt(team, i)) != -1 && (unitId & 0x8000) == 0) {
            sum += (GameCanvas.statOf(unitId, 0) & 0x7f) + (GameCanvas.statOf(unitId, 1) & 0x7f);
         }
      }
      // Bands are 150 wide: below 2300 is 1, 2300 to 2449 is 2, and so on up to 2900 to 3049 at 6,
      // and 3050 or more is 7. For example a sum of 2600 gives 300 / 150 + 2 = 4.
      if(sum < 2300) {
         return 1;
      } else if(sum >= 3050) {
         return 7;
      } else {
         return ((sum - 2300) / 150) + 2;
      }
   }
   
   /**
    * Returns the text describing the rating of a team.
    */
   private static String describeBattleFloor(short team) {
      int band = computeFloor(team);
      String label = "";
      // computeFloor only returns 1 to 7, and bands 1 to 3 share one text.
      switch(band) {
      case 1:
      case 2:
      case 3:
         label = GameCanvas.text(491);
         break;
      case 4:
         label = GameCanvas.text(242);
         break;
      case 5:
         label = GameCanvas.text(243);
         break;
      case 6:
         label = GameCanvas.text(244);
         break;
      case 7:
         label = GameCanvas.text(492);
         break;
      default:
         break;
      }
      return label;
   }
   
   /**
    * Fills the match slots 1 and 6 with members of the current team and its partner.
    */
   private static void pickDefaultPair() {
      // Pairs teams by their low bit: team 6 gives even 6 and odd 7. Teams 10 and up use
      // themselves for both.
      int odd = (GameCanvas.currentTeam >> 1 << 1) + 1;
      int even = GameCanvas.currentTeam >> 1 << 1;
      if(GameCanvas.currentTeam >= 10) {
         odd = GameCanvas.currentTeam;
         even = GameCanvas.currentTeam;
      }
      GameCanvas.fillTeam(GameCanvas.rosterBuffer, odd, false);
      // The first pick is the last member within teamBounds[odd]; if that is the leader, the
      // member before it is used.
      short firstBeast = GameCanvas.rosterBuffer[GameCanvas.teamBounds[odd] - 1];
      if(firstBeast == GameCanvas.leader) {
         firstBeast = GameCanvas.rosterBuffer[GameCanvas.teamBounds[odd] - 2];
      }
      GameCanvas.matchSlots[1] = firstBeast;
      int beastId;
      // draw again until neither the first pick nor the leader comes up
      for(int roll = GameCanvas.randomBetween(0, GameCanvas.teamBounds[odd] - 1); (beastId = GameCanvas.teamBounds[even] + roll) == firstBeast || beastId == GameCanvas.leader; roll = GameCanvas.randomBetween(0, GameCanvas.teamBounds[odd])) {
         ;
      }
      GameCanvas.matchSlots[6] = (short)beastId;
      // Both slots are filled before the match is committed.
      GameCanvas.commitMatch(true);
   }
   
   /**
    * Runs the yes/no dialog that confirms the chosen leader or swap.
    */
   private static void updateConfirmDialog() {
      // The team is prepared every frame while the dialog is idle.
      if(confirmStep <= 0) {
         prepareTeam(GameCanvas.teamSlots);
      }
      // These two early returns skip a frame while skipFrames counts down.
      if(skipFrames == 3) {
         skipFrames = 1;
         return;
      }
      if(skipFrames == 2) {
         skipFrames = 0;
         return;
      }
      GameCanvas.touchedIndex = -1;
      if(confirmStep > 0) {
         // Step 4 means row 0 (yes) is highlighted, and steps 1 and 3 mean row 1; the message
         // depends on swap mode.
         if(confirmStep == 1 || confirmStep == 3) {
            choice = 1;
         }
         if(confirmStep == 4) {
            choice = 0;
         }
         if(!GameCanvas.swapMode) {
            showMessage(10000, 3, 2);
         } else {
            showMessage(681, 3, 2);
         }
         // Tapping row 0 gives step 4 and row 1 gives step 3; the touch release below then
         // advances the step in the same frame.
         if((GameCanvas.touchedIndex = GameCanvas.pickMenuRow(193, 120, 14, 120, GameCanvas.rowHeight, 40)) >= 0 && choice != GameCanvas.touchedIndex) {
            choice = GameCanvas.touchedIndex;
            confirmStep = choice == 0?4:3;
         }
      }
      // In swap mode, confirming is refused while the selected slot holds the leader.
      if((GameCanvas.isKeyPressed(8448) || GameCanvas.touchedIndex >= 0 && GameCanvas.pointerReleased)
            && (!GameCanvas.swapMode || GameCanvas.teamSlots[selectedSlot] != GameCanvas.leader)) {
         if(GameCanvas.isKeyPressed(256) || !requireSoftKey || GameCanvas.touchedIndex >= 0 && GameCanvas.pointerReleased) {
            confirmStep++;
         }
         // Tracing key 256: from step 4 a press reaches 5 and commits; from steps 1 or 3 it
         // reaches 2 or 4 and the dialog is dismissed below.
         if(confirmStep == 1) {
            String name = "`" + GameCanvas.nameOf(GameCanvas.teamSlots[selectedSlot]) + "`";
            statusText3 = GameCanvas.format(GameCanvas.text(493), "KEY_TEAM", name, "", "");
         }
         if(confirmStep == 5 && (GameCanvas.isKeyPressed(256) || GameCanvas.touchedIndex >= 0 && GameCanvas.pointerReleased)) {
            statusText3 = "";
            if(GameCanvas.swapMode) {
               // A swap writes the chosen member into the swap team's block of eight match slots,
               // then reloads the team.
               GameCanvas.matchSlots[GameCanvas.swapSlot + (GameCanvas.swapTeam << 3)] = GameCanvas.teamSlots[GameCanvas.leaderSlot];
               GameCanvas.swapMode = false;
               GameCanvas.reloadTeam(GameCanvas.currentTeam, true, false);
               onCommand(2051);
               return;
            }
            int slot = selectedSlot;
            GameCanvas.leaderSlot = slot;
            GameCanvas.focusSlot = slot;
            GameCanvas.cursorSlot = slot;
            GameCanvas.leader = GameCanvas.teamSlots[GameCanvas.focusSlot];
            // unitData holds ten values per unit from offset 26; this reads the last one for the
            // leader.
            int dataIndex = 26 + 10 * GameCanvas.leader + 9;
            GameCanvas.leaderClass = GameCanvas.unitData[dataIndex];
            int stat;
            // Low stat bytes below 60 are raised by 256 before squaring: 50 becomes 306, giving
            // 93636, while 200 gives 40000.
            if((stat = GameCanvas.baseStat(GameCanvas.teamSlots[GameCanvas.leaderSlot]) & 0xff) < 60) {
               stat += 256;
            }
            roundScore = stat * stat;
            leaderRating = GameCanvas.ratingOf(GameCanvas.teamSlots[GameCanvas.leaderSlot]);
            GameCanvas.resetBattle();
            int focus = GameCanvas.focusSlot;
            byte[] record = new byte[GameCanvas.recordSize];
            System.arraycopy(GameCanvas.recordData, focus * GameCanvas.recordSize, record, 0, GameCanvas.recordSize);
            // Stages 1 and 0 are set up before the default pair is picked and the match is
            // committed.
            GameCanvas.prepareStage(1, GameCanvas.currentTeam, false, false);
            GameCanvas.prepareStage(0, GameCanvas.currentTeam, false, false);
            pickDefaultPair();
            GameCanvas.totalHp = 0;
            // For each leader member, value 3 is set to 2012 plus the low three bits of its first
            // unitInfo entry minus yearOffset. Its hp is stored per position and added to totalHp.
            for(int pos = 0; pos < GameCanvas.memberCount(GameCanvas.leader); pos++) {
               int beastId = GameCanvas.memberAt(GameCanvas.leader, pos);
               GameCanvas.setUnitValue(beastId, 3, 2012 + (GameCanvas.unitInfo[beastId * 5] & 7) - GameCanvas.yearOffset);
               int deltaHp = GameCanvas.unitHp(GameCanvas.memberIds[GameCanvas.leader][pos], -1);
               GameCanvas.memberHp[pos] = deltaHp;
               GameCanvas.totalHp += deltaHp;
            }
            GameCanvas.updateTotals();
            GameCanvas.commitMatch(true);
            applyTeam(true);
            onCommand(43);
            skipFrames = 0;
            confirmStep = 0;
         } else if(confirmStep != 1 && (GameCanvas.isKeyPressed(256) || GameCanvas.touchedIndex >= 0 && GameCanvas.pointerReleased)) {
            Painter.dismiss();
            confirmStep = 0;
            dialogCounter = 0;
         }
         inputHandled = true;
      } else if(confirmStep == 0 && skipFrames == 0 && GameCanvas.isKeyPressed(4096)) {
         if(GameCanvas.swapMode) {
            onCommand(2051);
            GameCanvas.swapMode = false;
         } else if(!flagAF) {
            onCommand(34);
         } else {
            flagAF = false;
            onCommand(32);
            clockSet = false;
         }
         GameCanvas.leaderSlot = 0;
      }
      if(confirmStep > 0) {
         // Key 64 moves the highlight to row 0 (step 4) and ends the frame; key 4 moves it back to
         // row 1 (step 3).
         if(GameCanvas.isKeyPressed(64)) {
            if(confirmStep == 3 || confirmStep == 1) {
               confirmStep = 4;
               return;
            }
         } else if(GameCanvas.isKeyPressed(4) && confirmStep == 4) {
            confirmStep = 3;
         }
      }
   }
   
   /**
    * Selected entries get background style 1 and others style 2.
    */
   private static void drawMenuItem(String label, int x, int y, boolean selected) {
      if(selected) {
         drawMenuItemStyled(label, x, y, selected, 1);
         return;
      }
      drawMenuItemStyled(label, x, y, selected, 2);
   }
   
   /**
    * Draws a menu entry with its background, the icon matching its text and the text itself.
    */
   private static void drawMenuItemStyled(String label, int x, int y, boolean selected, int style) {
      // The background sits 5 pixels above the text's y.
      drawItemBackground(x, y - 5, style);
      // Matched without regard to case, so the setting is added whatever case the label uses.
      if(label.toUpperCase().equals(GameCanvas.text(481).toUpperCase())) {
         label = label + " (" + GameCanvas.text(labelIds[GameCanvas.settings[0]]) + ")";
      }
      // State 1037 draws icons 3 pixels lower and always puts the text 70 pixels right.
      if(screenState == 1037) {
         if(label.equals(GameCanvas.text(98))) {
            GameCanvas.sprites[9].drawFrame(GameCanvas.graphics, 11, x, y + 3, 0, 0, 0);
         }
         if(label.equals(GameCanvas.text(100))) {
            GameCanvas.sprites[9].drawFrame(GameCanvas.graphics, 14, x, y + 3, 0, 0, 0);
         }
         if(label.equals(GameCanvas.text(101))) {
            GameCanvas.sprites[9].drawFrame(GameCanvas.graphics, 12, x, y + 3, 0, 0, 0);
         }
         if(label.equals(GameCanvas.text(102))) {
            GameCanvas.sprites[9].drawFrame(GameCanvas.graphics, 13, x, y + 3, 0, 0, 0);
         }
         if(screenState == 1037) {
            GameCanvas.drawString(GameCanvas.graphics, label, x + 70, y + 5, 2, selected?1:0);
            return;
         }
         GameCanvas.drawString(GameCanvas.graphics, label, x + 70, y + 5, 2, selected?1:0);
         return;
      }
      // State 512 draws the text first, at 65 pixels right, then an icon for three labels.
      if(screenState == 512) {
         GameCanvas.drawString(GameCanvas.graphics, label, x + 65, y + 5, 2, selected?1:0);
         if(label.equals(GameCanvas.text(479))) {
            GameCanvas.sprites[9].drawFrame(GameCanvas.graphics, 21, x, y - 2, 0, 0, 0);
         }
         if(label.equals(GameCanvas.text(478))) {
            GameCanvas.sprites[9].drawFrame(GameCanvas.graphics, 20, x, y - 2, 0, 0, 0);
         }
         if(label.equals(GameCanvas.text(483))) {
            GameCanvas.sprites[9].drawFrame(GameCanvas.graphics, 23, x, y - 2, 0, 0, 0);
            return;
         }
      } else {
         // State 16384 draws text only, with style argument 4.
         if(screenState == 16384) {
            GameCanvas.drawString(GameCanvas.graphics, label, x + 65, y + 5, 4, selected?1:0);
            return;
         }
         if(label.equals(GameCanvas.text(77))) {
            GameCanvas.sprites[9].drawFrame(GameCanvas.graphics, 0, x, y - 2, 0, 0, 0);
         }
         if(label.equals(GameCanvas.text(80))) {
            GameCanvas.sprites[9].drawFrame(GameCanvas.graphics, 1, x, y - 2, 0, 0, 0);
         }
         if(label.equals(GameCanvas.text(81))) {
            GameCanvas.sprites[9].drawFrame(GameCanvas.graphics, 2, x, y - 2, 0, 0, 0);
         }
         if(label.equals(GameCanvas.text(816))) {
            GameCanvas.sprites[9].drawFrame(GameCanvas.graphics, 4, x, y - 2, 0, 0, 0);
         }
         if(label.equals(GameCanvas.text(877))) {
            GameCanvas.sprites[9].drawFrame(GameCanvas.graphics, 26, x, y + 3, 0, 0, 0);
         }
         if(label.equals(GameCanvas.text(477))) {
            GameCanvas.sprites[9].drawFrame(GameCanvas.graphics, 27, x, y + 3, 0, 0, 0);
         }
         if(label.equals(GameCanvas.text(478))) {
            GameCanvas.sprites[9].drawFrame(GameCanvas.graphics, 20, x, y - 2, 0, 0, 0);
         }
         // Label 484 takes precedence; otherwise any label containing text 479 gets icon 22.
         if(label.equals(GameCanvas.text(484))) {
            GameCanvas.sprites[9].drawFrame(GameCanvas.graphics, 29, x - 2, y + 3, 0, 0, 0);
         } else if(label.indexOf(GameCanvas.text(479)) != -1) {
            GameCanvas.sprites[9].drawFrame(GameCanvas.graphics, 22, x, y - 2, 0, 0, 0);
         }
         if(label.equals(GameCanvas.text(485))) {
            GameCanvas.sprites[9].drawFrame(GameCanvas.graphics, 28, x, y - 2, 0, 0, 0);
         }
         if(label.equals(GameCanvas.text(486))) {
            GameCanvas.sprites[9].drawFrame(GameCanvas.graphics, 25, x, y - 2, 0, 0, 0);
         }
         if(label.equals(GameCanvas.text(476))) {
            GameCanvas.sprites[9].drawFrame(GameCanvas.graphics, 24, x, y - 2, 0, 0, 0);
         }
         if(label.equals(GameCanvas.text(106))) {
            GameCanvas.sprites[9].drawFrame(GameCanvas.graphics, 5, x, y - 2, 0, 0, 0);
         }
         if(label.equals(GameCanvas.text(110))) {
            GameCanvas.sprites[9].drawFrame(GameCanvas.graphics, 7, x, y - 2, 0, 0, 0);
         }
         if(label.equals(GameCanvas.text(111))) {
            GameCanvas.sprites[9].drawFrame(GameCanvas.graphics, 10, x, y - 2, 0, 0, 0);
         }
         if(label.equals(GameCanvas.text(982))) {
            GameCanvas.sprites[9].drawFrame(GameCanvas.graphics, 32, x, y - 2, 0, 0, 0);
         }
         // Labels ending in a parenthesis, such as the setting label built above, are cut to nine
         // characters after their icon is matched.
         if(label.endsWith(")")) {
            label = label.substring(0, 9);
         }
         // The text offset from x is 64 for label 1072, 65 in state 2055, 63 in state 513 and 70
         // otherwise.
         if(label.equals(GameCanvas.text(1072))) {
            GameCanvas.drawString(GameCanvas.graphics, label, x + 70 - 6, y + 5, 2, selected?1:0);
            return;
         }
         if(screenState == 2055) {
            GameCanvas.drawString(GameCanvas.graphics, label, x + 70 - 5, y + 5, 2, selected?1:0);
            return;
         }
         if(screenState == 513) {
            GameCanvas.drawString(GameCanvas.graphics, label, x + 70 - 7, y + 5, 2, selected?1:0);
            return;
         }
         GameCanvas.drawString(GameCanvas.graphics, label, x + 70, y + 5, 2, selected?1:0);
      }
   }
   
   /**
    * Frame 101 marks the selected button and 100 the others; the label is drawn 65 pixels right
    * and 10 pixels down.
    */
   private static void drawMenuButton(String label, int x, int y, boolean selected) {
      if(selected) {
         GameCanvas.sprites[5].drawFrame(GameCanvas.graphics, 101, x, y, 0, 0, 0);
      } else {
         GameCanvas.sprites[5].drawFrame(GameCanvas.graphics, 100, x, y, 0, 0, 0);
      }
      GameCanvas.drawString(GameCanvas.graphics, label, x + 65, y + 5 + 5, 2, selected?1:0);
   }
}
