/*
 * Runs one frame of the in-game menu: updateMenu switches on screenState, draws that screen, reads
 * keys and pointer through GameCore, and then either changes screenState through onCommand,
 * changes the game state through GameCore.setState, or raises one of the modal flags
 * (awaitingPurchase, confirmOpen, backRequested). Each later frame checks those flags before
 * drawing the menu. All dialogs share choice and GameCore.hoverIndex as the highlighted option,
 * and closing a dialog without acting ORs 8 into dirtyFlags. hasUrlSupport reads the URL-SUPPORT
 * application property to pick the menu layout, and launchUrl opens that address and ends the
 * application.
 */
import javax.microedition.midlet.MIDlet;

// Menu screen: per-state menu updates and the support URL helpers.
public final class MenuScreen extends GameCore {
   
   private static short[][] shortTable;
   private static byte[][] byteTable;
   /**
    * Current screen code. Sub-screens return to 8388608 through onCommand(8388608) once their
    * handler reports done.
    */
   public static int screenState;
   /**
    * Highlighted menu slot, with -1 meaning none. Each frame it is copied from GameCore.hoverIndex
    * and then moved by moveSelection.
    */
   static int selectedIndex;
   public static int optionIndex;
   /**
    * First-frame setup counter for the main menu. Going from 0 to 1 highlights slot 0; going from
    * 1 to 2 moves focus to slot 1 when the URL layout is active. It is reset to 0 when leaving to
    * state 4.
    */
   private static int initStep;
   public static boolean needsInit;
   public static boolean busy;
   public static boolean confirmOpen;
   public static boolean backRequested;
   public static boolean awaitingPurchase;
   private static boolean gameActive;
   private static boolean focusIndex;
   private static boolean touchIndex;
   public static int choice;
   public static int phase2;
   private static short[] labelIds3;
   public static boolean confirmQuit;
   private static int[] choiceTitlesA;
   public static int animFrame2;
   private static short[] altLabelKeys;
   /**
    * Bit 8 is ORed in whenever a confirmation dialog is dismissed with a non-zero choice.
    */
   public static byte dirtyFlags;
   public static boolean confirmReleased;
   private static short[] itemOffsets;
   public static int selectedLevel;
   public static boolean alternateLayout;
   private static int[] iconsOff;
   private static int[] iconsOn;
   private static int[] iconsDisabled;
   /**
    * When true, the next main-menu frame invalidates the whole 320x240 screen instead of only the
    * 140,55 50x85 area.
    */
   private static boolean frozen;
   static int elapsedTicks;
   static boolean gameOver;
   private static int cursorX2;
   private static int cursorY2;
   static int defaultKey;
   private static int moveCount;
   static short[][] choiceGrid;
   private static int[] moveLog;
   private static byte logSize;
   private static int savedA;
   private static int savedB;
   static int backupA;
   static int backupB;
   static int backupC;
   static int backupD;
   public static int elapsedTicks2;
   public static int activeSide;
   public static int bestLevel;
   private static long lastTickTime;
   private static String[][] labels;
   private static byte[][] labelState;
   private static byte buttonState;
   private static byte buttonStatePrev;
   
   private static void updateMenu() {
      int previousLevel = 0;
      switch(screenState) {
      case 8388608:
         // The purchase dialog is checked first. While it is open it returns early every frame
         // until it is confirmed.
         if(awaitingPurchase) {
            // Makes the menu repaint the full screen once the dialog closes.
            frozen = true;
            drawMessageBox(237, 10, -1, 2);
            // pickDialogOption gives the hovered option or a negative value, and only a
            // non-negative result updates choice, so the last highlighted option survives when
            // nothing is hovered.
            if((GameCore.hoverIndex = GameCore.pickDialogOption(193, 120, 14, 120, GameCore.dialogOptions, 40)) >= 0) {
               if(choice != GameCore.hoverIndex) {
                  choice = GameCore.hoverIndex;
               }
            }

            // The dialog stays open unless key 256 is pressed while confirmReleased is false, or
            // an option is hovered and the pointer has been released.
            if((!GameCore.isKeyPressed(256) || confirmReleased) && (GameCore.hoverIndex < 0 || !GameCore.pointerReleased)) {
               return;
            }

            GameCore.pointerReleased = false;
            GameCore.keyRepeatDelay = 0;
            GameCore.inputConsumed = true;
            // Choice 0 quits the game. Any other choice closes the dialog and falls through into
            // the rest of this frame.
            if(choice != 0) {
               awaitingPurchase = false;
               dirtyFlags |= 8;
            } else {
               GameCore.quitGame();
               return;
            }
         }

         if(confirmOpen) {
            selectedIndex = -1;
            drawMessageBox(238, 10, -1, 2);
            if((GameCore.hoverIndex = GameCore.pickDialogOption(193, 120, 14, 120, GameCore.dialogOptions, 40)) >= 0) {
               if(choice != GameCore.hoverIndex) {
                  choice = GameCore.hoverIndex;
               }
            }

            // Same confirmation test as the purchase dialog, but without the confirmReleased
            // guard.
            if(!GameCore.isKeyPressed(256) && (GameCore.hoverIndex < 0 || !GameCore.pointerReleased)) {
               return;
            }

            GameCore.keyRepeatDelay = 0;
            GameCore.inputConsumed = true;
            // A non-zero choice only closes the dialog. Choice 0 wipes all match state below.
            if(choice != 0) {
               confirmOpen = false;
               dirtyFlags |= 8;
               return;
            }

            // Clears timers and backups, then the match data, then sets needsInit so setup runs
            // again on the next pass.
            elapsedTicks2 = 0;
            lastTickTime = 0L;
            elapsedTicks = 0;
            backupB = 0;
            backupA = 0;
            backupD = 0;
            backupC = 0;
            confirmQuit = false;
            gameOver = false;

            int row;
            int col;
            // choiceGrid[0][0] and [1][0] are the two numbers drawn as "a   :   b" in the header,
            // so this resets them to 0.
            for(row = 0; row < choiceGrid.length; ++row) {
               for(col = 0; col < choiceGrid[row].length; ++col) {
                  choiceGrid[row][col] = 0;
               }
            }

            // -1 marks an empty moveLog entry, and logSize goes back to 0 to match.
            for(row = 0; row < moveLog.length; ++row) {
               moveLog[row] = -1;
            }

            logSize = 0;
            savedA = 0;
            savedB = 0;
            defaultKey = 0;
            moveCount = 0;
            cursorX2 = 0;
            cursorY2 = 0;
            buttonState = 0;
            buttonStatePrev = 0;
            gameActive = true;
            focusIndex = false;
            needsInit = true;

            // Assumes labelState has the same shape as labels, because both are indexed with the
            // same row and column.
            for(row = 0; row < labels.length; ++row) {
               for(col = 0; col < labels[row].length; ++col) {
                  labels[row][col] = "";
                  labelState[row][col] = -1;
               }
            }

            return;
         } else if(backRequested) {
            drawMessageBox(881, 0, -1, 2);
            if((GameCore.hoverIndex = GameCore.pickDialogOption(193, 120, 14, 120, GameCore.dialogOptions, 40)) >= 0) {
               if(choice != GameCore.hoverIndex) {
                  choice = GameCore.hoverIndex;
               }
            }

            // A key 256 press without confirmReleased acts directly on choice. Otherwise a hovered
            // option plus a pointer release is needed.
            if(!GameCore.isKeyPressed(256) || confirmReleased) {
               if(GameCore.hoverIndex >= 0 && GameCore.pointerReleased) {
                  if(choice != 0) {
                     backRequested = false;
                     dirtyFlags |= 8;
                     return;
                  }

                  // Choice 0 leaves to state 4 with no level selected and inGame cleared.
                  GameCore.setState(4);
                  selectedLevel = -1;
                  GameCore.inGame = false;
                  backRequested = false;
                  return;
               }

               return;
            }

            if(choice == 0) {
               GameCore.setState(4);
               selectedLevel = -1;
               GameCore.inGame = false;
               backRequested = false;
               return;
            }

            backRequested = false;
            dirtyFlags |= 8;
            return;
         } else {
            // A full-screen invalidate after a dialog or a navigation key. Otherwise only the
            // central area is repainted.
            if(frozen) {
               Painter.invalidate(0, 0, 320, 240);
               frozen = false;
            } else {
               Painter.invalidate(140, 55, 50, 85);
            }

            drawMenuBackground();
            int yOffset = 0;
            // While a dialog flag is set, handleKeyAction(96, true) runs and the flags and side
            // names move down 15 pixels.
            if(busy || awaitingPurchase) {
               handleKeyAction(96, true);
               yOffset = 15;
            }

            // Outside a match, the 60x30 button at 260,218 is drawn in its hover or normal frame.
            // The same rectangle is hit-tested later to leave the menu.
            if(!GameCore.inGame) {
               drawMessage(934);
               Painter.invalidate(260, 218, 60, 30);
               if(GameCore.isPointerOver(260, 218, 60, 30, false)) {
                  GameCore.sprites[5].drawFrame(GameCore.graphics, 78, 266, 225, 0, 0, 0);
               } else {
                  GameCore.sprites[5].drawFrame(GameCore.graphics, 53, 266, 225, 0, 0, 0);
               }

               GameCore.sprites[1].drawFrame(GameCore.graphics, 31, 266, 225, 0, 0, 0);
            }

            // The 60x30 corner button at 0,218 is drawn in every mode.
            Painter.invalidate(0, 218, 60, 30);
            if(GameCore.isPointerOver(0, 218, 60, 30, false)) {
               GameCore.sprites[5].drawFrame(GameCore.graphics, 85, 0, 225, 0, 0, 0);
            } else {
               GameCore.sprites[5].drawFrame(GameCore.graphics, 84, 0, 225, 0, 0, 0);
            }

            // playerOnLeft decides the sides: when true the player's team is drawn at x 73 and the
            // opponent's at x 220, otherwise they swap.
            GameCore.drawTeamFlag(GameCore.graphics, GameCore.playerOnLeft?(int)GameCore.playerTeam:GameCore.opponentTeam, 73, yOffset + 32 - 6);
            GameCore.drawFlagFrame(GameCore.graphics, 73, yOffset + 32 - 6);
            GameCore.drawTeamFlag(GameCore.graphics, GameCore.playerOnLeft?GameCore.opponentTeam:(int)GameCore.playerTeam, 220, yOffset + 32 - 6);
            GameCore.drawFlagFrame(GameCore.graphics, 220, yOffset + 32 - 6);
            GameCore.drawString(GameCore.graphics, GameCore.getTeamName(GameCore.playerOnLeft?(int)GameCore.playerTeam:GameCore.opponentTeam), 68, 46 + GameCore.fontHeights[0] - 8, 12, 2);
            GameCore.drawString(GameCore.graphics, GameCore.getTeamName(GameCore.playerOnLeft?GameCore.opponentTeam:(int)GameCore.playerTeam), 245, 46 + GameCore.fontHeights[0] - 8, 9, 2);
            GameCore.drawString(GameCore.graphics, "" + choiceGrid[0][0] + "   :   " + choiceGrid[1][0], 160, 46 + GameCore.fontHeights[0] - 8, 10, 2);
            GameCore.drawString(GameCore.graphics, GameCore.sideNames[GameCore.playerOnLeft?0:1], 92, yOffset + 33, 4, 1);
            GameCore.drawString(GameCore.graphics, GameCore.sideNames[GameCore.playerOnLeft?1:0], 228, yOffset + 33, 1, 1);
            Painter.invalidate(0, 0, 320, 240);
            if(initStep == 0) {
               ++initStep;
               selectedIndex = 0;
            }

            int[] icons;
            // Three icon sets: iconsOn in a match with URL support, iconsOff in a match without
            // it, and iconsDisabled outside a match. alternateLayout is stored here for the slot
            // mapping below.
            if(GameCore.inGame) {
               if(!(alternateLayout = hasUrlSupport())) {
                  icons = iconsOff;
               } else {
                  if(initStep == 1 || GameCore.resetFocus) {
                     GameCore.resetFocus = false;
                     selectedIndex = 1;
                     ++initStep;
                  }

                  icons = iconsOn;
               }
            } else {
               icons = iconsDisabled;
            }

            // hoverIndex is still the value from the previous frame's pick. A negative value
            // clears the highlight.
            if(GameCore.hoverIndex < 0) {
               selectedIndex = -1;
            }

            drawOptionList(icons, 20, 61, 39, 3);

            // Phase 4 moves to 5, after which only one slot can be picked.
            if(phase2 == 4) {
               phase2 = 5;
            }

            drawStage();

            int item;
            int temp;
            if(!backRequested) {
               // There are two grids of 40x40 cells. The left grid has 3 cells, or 4 when
               // selectedLevel is at least 2. A right-grid hit is offset by the left count, so
               // with 3 left cells, right cell 1 becomes hoverIndex 4.
               item = selectedLevel >= 2?4:3;
               GameCore.hoverIndex = GameCore.pickGridItem(7, 50, 158, 40, 40, item);
               temp = GameCore.pickGridItem(165, 50, 158, 40, 40, 4);
               if(GameCore.hoverIndex < 0 && temp >= 0) {
                  GameCore.hoverIndex = temp + item;
               }
            }

            // In phase 5 only slot 1 under the URL layout in a match, or slot 0 otherwise, stays
            // hoverable; any other hover is dropped.
            if(phase2 == 5) {
               if(GameCore.inGame) {
                  if(alternateLayout) {
                     if(GameCore.hoverIndex != 1) {
                        GameCore.hoverIndex = -1;
                     }
                  } else if(GameCore.hoverIndex != 0) {
                     GameCore.hoverIndex = -1;
                  }
               } else if(GameCore.hoverIndex != 0) {
                  GameCore.hoverIndex = -1;
               }
            }

            if(selectedIndex != GameCore.hoverIndex) {
               selectedIndex = GameCore.hoverIndex;
            }

            // Keys 1 and 16 step the highlight across 7 slots.
            selectedIndex = GameCore.moveSelection(1, 16, selectedIndex, 7, true);
            GameCore.isKeyPressed(4096);
            // Navigation keys force a full repaint on the next frame.
            if(GameCore.isKeyPressed(1) || GameCore.isKeyPressed(16)) {
               frozen = true;
            }

            // Key 4096 opens the purchase dialog with choice 1 preselected, so confirming at once
            // closes it instead of quitting.
            if(GameCore.isKeyPressed(4096)) {
               awaitingPurchase = true;
               choice = 1;
            }

            if(GameCore.hoverIndex >= 0 && GameCore.pointerReleased || !GameCore.inGame && phase2 != 5 && GameCore.isKeyPressed(8192) && !GameCore.isPointerOver(260, 218, 60, 30, false)) {
               // Shift the selected slot to a menu action; the visible slots depend on the layout.
               item = selectedIndex;
               // Worked example in a match without URL support: slot 0 maps to 1, slot 1 maps to 2
               // and is bumped to 3, and slot 2 maps to 4. With URL support, slot 0 maps to 0 and
               // slot 2 maps to 3. Outside a match, key 8192 maps to 1 and then 2.
               if(GameCore.inGame && item >= 2) {
                  ++item;
               }

               if(!GameCore.inGame) {
                  if(GameCore.isKeyPressed(8192)) {
                     item = 1;
                  } else {
                     ++item;
                  }
               }

               if(!GameCore.inGame || !alternateLayout) {
                  ++item;
               }

               if(GameCore.inGame && !alternateLayout && item == 2) {
                  ++item;
               }

               // Case 7 opens the confirm dialog and falls through to case 8, so choice starts at
               // 1.
               switch(item) {
               case 0:
                  selectedIndex = 1;
                  launchUrl();
                  break;
               case 1:
                  GameCore.playMusic(-1);
                  GameCore.setState(4);
                  confirmQuit = false;
                  // activeSide takes bestLevel, and bestLevel takes the old activeSide only when
                  // it was 0. For example, activeSide 2 and bestLevel 0 become activeSide 0 and
                  // bestLevel 2.
                  previousLevel = selectedLevel;
                  temp = activeSide;
                  activeSide = bestLevel;
                  if(bestLevel == 0) {
                     bestLevel = temp;
                  }

                  selectedLevel = -1;
                  initStep = 0;
                  GameCore.inGame = false;
                  break;
               case 2:
                  backRequested = true;
                  confirmQuit = true;
                  break;
               case 3:
                  onCommand(8388615);
                  break;
               case 4:
                  onCommand(8388611);
                  break;
               case 5:
                  onCommand(8388618);
                  break;
               case 6:
                  onCommand(8388612);
                  break;
               case 7:
                  confirmOpen = true;
               case 8:
                  choice = 1;
               }

               // Clears the hover so the same release is not acted on again next frame.
               GameCore.hoverIndex = -1;
               return;
            }

            // Outside a match, when isPointerOver reports the 260,218 button, the menu is left
            // exactly as in case 1.
            if(phase2 != 5 && !GameCore.inGame && GameCore.isPointerOver(260, 218, 60, 30, false)) {
               GameCore.playMusic(-1);
               GameCore.setState(4);
               confirmQuit = false;
               previousLevel = selectedLevel;
               temp = activeSide;
               activeSide = bestLevel;
               if(bestLevel == 0) {
                  bestLevel = temp;
               }

               selectedLevel = -1;
               initStep = 0;
               GameCore.inGame = false;
               return;
            }
            break;
         }
      case 8388611:
         // handleSaveMenu returns true when its screen is finished, and control goes back to the
         // main menu.
         if(handleSaveMenu(GameCore.playerTeam)) {
            onCommand(8388608);
            return;
         }
         break;
      case 8388612:
         Painter.invalidate(28, 73, 266, 70);
         checkPendingInput();
         drawEntry(GameCore.getText(324), GameCore.soundEnabled?GameCore.getText(13):GameCore.getText(14), 42, 86, 75, selectedIndex == 0, selectedIndex == 0);
         drawEntry("" + GameCore.getText(842) + " ", GameCore.getText(13 + optionIndex), 42, 116, 75, selectedIndex == 1, selectedIndex == 1);
         // With row 0 highlighted, key 68 or a pointer release on either arrow (x 163 or 245)
         // toggles sound. animFrame2 becomes 0 when on and 3 when off, and music 8 starts again
         // when turning on.
         if(selectedIndex == 0 && (GameCore.isKeyDown(68) || GameCore.isPointerIn(163, 71, 14, 30) && GameCore.pointerReleased || GameCore.isPointerIn(245, 71, 14, 30) && GameCore.pointerReleased)) {
            GameCore.soundEnabled = !GameCore.soundEnabled;
            animFrame2 = GameCore.soundEnabled?0:3;
            if(GameCore.soundEnabled) {
               GameCore.playMusic(8);
            } else {
               GameCore.stopMusic();
            }
         } else if(selectedIndex == 1) {
            int previousOption = optionIndex;
            // Keys 64 and 4 step optionIndex between two values, then dragSlider may override it
            // from the pointer. The row's label is text 13 + optionIndex.
            optionIndex = GameCore.moveSelection(64, 4, optionIndex, 2, true);
            optionIndex = GameCore.dragSlider(170, 252, 108, optionIndex, 2);
         }

         // Hovering a row selects it, so the pointer and the keys share selectedIndex.
         if(GameCore.isPointerIn(67, 71, 253, 30)) {
            selectedIndex = 0;
         } else if(GameCore.isPointerIn(67, 101, 253, 30)) {
            selectedIndex = 1;
         }

         // Key 4096 returns to the main menu, as it also does on screen 8388613.
         if(GameCore.isKeyPressed(4096)) {
            onCommand(8388608);
            return;
         }
         break;
      case 8388613:
         if(GameCore.isKeyPressed(4096)) {
            onCommand(8388608);
         }
         break;
      case 8388615:
         // Screens 8388615 and 8388618 share updateScreen, passing the player's or the opponent's
         // team.
         if(updateScreen(GameCore.playerTeam)) {
            onCommand(8388608);
            return;
         }
         break;
      case 8388618:
         if(updateScreen(GameCore.opponentTeam)) {
            onCommand(8388608);
            return;
         }
      }

   }
   
   /**
    * Does nothing when URL-SUPPORT is absent. Otherwise it opens the address and always ends the
    * application afterward.
    */
   private static void launchUrl() {
      String url;
      if((url = ((MIDlet)GloftRFM3.instance).getAppProperty("URL-SUPPORT")) != null) {
         if(!url.toLowerCase().startsWith("http://")) {
            url = "http://" + url;
         }

         // A failed request is only printed, and the application is still destroyed below.
         try {
            ((MIDlet)GloftRFM3.instance).platformRequest(url);
            Thread.sleep(100L);
         } catch (Exception e) {
            e.printStackTrace();
         }

         try {
            // Pauses before destroyApp(true), and an interrupted sleep is ignored.
            Thread.sleep(1000L);
         } catch (Exception e) {
         }

         GloftRFM3.instance.destroyApp(true);
      }

   }
   
   /**
    * True only when the property exists and is not exactly "0". For example, "1", "00" and "false"
    * all give true.
    */
   private static boolean hasUrlSupport() {
      String value;
      if((value = ((MIDlet)GloftRFM3.instance).getAppProperty("URL-SUPPORT")) != null && !value.equals("0")) {
         return true;
      } else {
         return false;
      }
   }
}
