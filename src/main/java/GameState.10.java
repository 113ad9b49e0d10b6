/**
 * Runs a paged item menu for party members, in which picking an entry either applies its effect or
 * buys it, depending on the mode in currentKey. Each call to updateMenu3 handles one frame: a
 * pending modal state (funds notice, post-use notice or member pick) is served first and returns
 * early; otherwise keys move the cursor, the selection is resolved, and the grid is redrawn. Items
 * are indexes into itemTable, whose rows of three hold an effect code, a text id and a price.
 * hasItemFlag gives the per-member party and flag test that several effects use.
 */
public class GameState extends GameEngine {
  /**
   * Mode selector: 67108869 always takes the buy path and leaves to screen 134; 67108867 uses an
   * owned item and leaves to listKind.
   */
  public static int currentKey;
  /**
   * Copied into listKind on the first frame; the value 256 selects itemListRare.
   */
  static int bestSlot;
  /**
   * Cursor cell within the current page, 0 to 3 in a 2x2 grid: bit 0 is the column and the value
   * divided by 2 is the row.
   */
  static int cursorIndex2;
  public static int selectedIndex2;
  public static String actionName;
  public static int itemId;
  /**
   * Zero means the menu has not been set up; the first frame runs the setup and increments it.
   */
  public static int loadStep;
  public static int coins;
  public static boolean inputLockA;
  /**
   * While set, only the insufficient-funds notice runs, until key 256 clears it.
   */
  public static boolean inputLockC;
  /**
   * While set, the name of the item just used or bought is shown, until key 256 clears it.
   */
  private static boolean returningToList;
  public static int confirmChoice;
  public static boolean busy3;
  /**
   * Bit 8 is set each time a notice or member pick is dismissed or cancelled.
   */
  public static byte dirtyFlags;
  public static byte[] buffer28;
  public static boolean needsInit;
  public static int confirmFlag2;
  /**
   * Three shorts per item: effect code at index*3, text id at index*3+1, price at index*3+2.
   */
  private static short[] itemTable;
  private static byte[] itemListSpecial;
  private static byte[] itemListRare;
  private static byte[] itemListDefault;
  public static int gold;
  private static byte selectedSlot;
  private static int listKind;
  /**
   * Item indexes for the active mode, four per page; each is also the frame drawn from
   * sprites[10].
   */
  private static byte[] currentList;
  /**
   * Makes the funds notice invalidate the whole screen only on its first frame.
   */
  private static boolean fundsShortfall;
  /**
   * Screen id passed to drawSoftKey each frame.
   */
  private static int nextScreen;
  /**
   * Cell the cursor left, so its highlight can be erased.
   */
  private static int previousCursor;
  /**
   * Highest valid cursor cell on this page: 3, or length % 4 - 1 on a short last page.
   */
  private static int lastIndexInPage;
  /**
   * Three shared values that the effects raise by 15 or 30, clamping each to 99.
   */
  public static byte[] stats;
  public static int multiplier;
  /**
   * Set by effect 11: the next frames wait for a party member to be picked before the item is
   * consumed.
   */
  public static boolean isLocked;

  /**
   * Processes one frame of the item menu and draws it; the early returns keep the modal states
   * exclusive.
   */
  private static void updateMenu3() {
    boolean flag = false;
    boolean flag4 = false;
    boolean flag2 = false;
    // flag forces all four cells to be redrawn; it is set on the setup frame and whenever the page
    // changes.
    if (loadStep <= 0) {
      flag = true;
    }
    // Page count rounds up; for example 10 items give 10 / 4 = 2 plus 1 for the remainder, so 3
    // pages, the last holding 2.
    if (needsInit && loadStep > 0) {
      GameEngine.currentPage = 1;
      GameEngine.pageCount = currentList.length / 4;
      if (currentList.length % 4 != 0)
        GameEngine.pageCount += 1;
      cursorIndex2 = 0;
      Canvas.invalidate(0, 0, 128, 160);
      needsInit = false;
    }
    if (inputLockC) {
      confirmFlag2 = 1;
      if (fundsShortfall) {
        Canvas.invalidate(0, 0, 128, 160);
        fundsShortfall = false;
      }
      drawOutline(1085, -1, 1);
      if (GameEngine.isKeyPressed(256)) {
        inputLockC = false;
        dirtyFlags = (byte) (dirtyFlags | 8);
      }
      return;
    }
    if (returningToList) {
      Canvas.invalidate(2, 73, 154, 43);
      // Absolute list position: (page - 1) * 4 + cell, so page 2, cell 3 gives 7.
      GameEngine.selectedEntry = (GameEngine.currentPage - 1 << 2) + cursorIndex2;
      drawOutline(itemTable[currentList[GameEngine.selectedEntry] * 3 + 1] + 1, 1, 98);
      if (GameEngine.isKeyPressed(256)) {
        dirtyFlags = (byte) (dirtyFlags | 8);
        returningToList = false;
      }
      return;
    }
    if (isLocked) {
      confirmFlag2 = 1;
      // Effect 11 is finished only once pickMember reports a choice; a member lacking no flag
      // (mask -1 only checks party presence) gets +5 bonus, then the item is consumed like the
      // other effects.
      if (ScreenFlow.pickMember(GameEngine.party)) {
        GameEngine.selectedEntry = 0;
        isLocked = false;
        if (GameEngine.pendingMember != -1) {
          if (hasItemFlag(GameEngine.pendingMember, -1)) {
            GameEngine.memberBonus[(GameEngine.pendingMember + 1)] += 5;
          }

        }

        GameEngine.pendingMember = -1;
        adjustSlot(itemTable[(selectedSlot * 3)], false);
        returningToList = true;
      }
      // Cancelling the pick does not consume the item.
      if (GameEngine.isKeyPressed(4096)) {
        isLocked = false;
        dirtyFlags = (byte) (dirtyFlags | 8);
        if (currentKey == 67108867) {
          nextScreen = 1003;
          return;
        }
        nextScreen = 1087;
      }
      return;
    }
    // Reset each frame and re-read below, so it tracks the cell under the cursor.
    selectedSlot = 0;
    if (loadStep > 0) {
      if (GameEngine.isKeyPressed(85)) {
        if (currentKey == 67108867)
          nextScreen = 1003;
        else {
          nextScreen = 1087;
        }
      }
      if ((GameEngine.currentPage == GameEngine.pageCount) && (currentList.length % 4 != 0))
        lastIndexInPage = (currentList.length % 4 - 1);
      else {
        lastIndexInPage = 3;
      }
      // Key 1 moves up one row, turning to the previous page from the top row; on page 1 it only
      // records the cursor.
      if (GameEngine.isKeyPressed(1)) {
        if ((GameEngine.currentPage == 1) && (cursorIndex2 < 2))
          previousCursor = cursorIndex2;
        else if (cursorIndex2 >= 2) {
          previousCursor = cursorIndex2;
          cursorIndex2 -= 2;
        } else if ((GameEngine.currentPage > 1) && (cursorIndex2 < 2)) {
          GameEngine.currentPage -= 1;
          previousCursor = cursorIndex2;
          cursorIndex2 += 2;
          flag = true;
        }
      } else if (GameEngine.isKeyPressed(16)) {
        // Key 16 moves down a row while the page is not the last; past the bottom row it turns the
        // page and clamps to the cells that exist there.
        if ((GameEngine.currentPage < GameEngine.pageCount) && (cursorIndex2 < 2)) {
          previousCursor = cursorIndex2;
          cursorIndex2 += 2;
        } else if ((GameEngine.currentPage < GameEngine.pageCount) && (cursorIndex2 >= 2)) {
          GameEngine.currentPage += 1;
          previousCursor = cursorIndex2;
          cursorIndex2 -= 2;
          if ((GameEngine.currentPage == GameEngine.pageCount) && (currentList.length % 4 != 0))
            lastIndexInPage = (currentList.length % 4 - 1);
          else {
            lastIndexInPage = 3;
          }
          if (cursorIndex2 > lastIndexInPage) {
            cursorIndex2 = lastIndexInPage;
          }
          flag = true;
        }
      } else if (GameEngine.isKeyPressed(64)) {
        // Keys 64 and 4 step one cell, wrapping across the page boundary to cell 3 or cell 0.
        if (cursorIndex2 > 0) {
          previousCursor = cursorIndex2;
          cursorIndex2 -= 1;
        } else if (GameEngine.currentPage > 1) {
          previousCursor = cursorIndex2;
          cursorIndex2 = 3;
          GameEngine.currentPage -= 1;
          flag = true;
        }
      } else if (GameEngine.isKeyPressed(4)) {
        if (cursorIndex2 < 3) {
          previousCursor = cursorIndex2;
          cursorIndex2 += 1;
        } else if (GameEngine.currentPage < GameEngine.pageCount) {
          previousCursor = cursorIndex2;
          cursorIndex2 = 0;
          GameEngine.currentPage += 1;
          flag = true;
        }
        // On a short last page a step past the final item is pulled back to lastIndexInPage.
        if ((GameEngine.currentPage == GameEngine.pageCount) && (cursorIndex2 > lastIndexInPage))
          cursorIndex2 = lastIndexInPage;
      } else if (GameEngine.isKeyPressed(512)) {
        // Key 512 shows the notice for the current item without using it.
        GameEngine.playSound(11);
        returningToList = true;
        return;
      }
      if ((GameEngine.currentPage == GameEngine.pageCount) && (currentList.length % 4 != 0))
        lastIndexInPage = (currentList.length % 4 - 1);
      else {
        lastIndexInPage = 3;
      }
    }
    if (loadStep > 0) {
      // Requires currentList to be set, which the setup step guarantees once loadStep is above 0.
      selectedSlot = currentList[((GameEngine.currentPage - 1 << 2) + cursorIndex2)];
    }
    if (GameEngine.isKeyPressed(8448)) {
      // Cell rectangle is x = 2 + 64 * column, y = 26 + 62 * row, 69x65; cell 3 gives (66, 88).
      Canvas.invalidate(2 + 64 * (cursorIndex2 % 2), 26 + 62 * (cursorIndex2 / 2), 69, 65);
    }
    // The 10-pixel name strip of the current cell is invalidated every frame so that the scrolling
    // name keeps moving.
    Canvas.invalidate(2 + 64 * (cursorIndex2 % 2), 26 + 62 * (cursorIndex2 / 2) + 1, 69, 10);
    if (flag) {
      int j3 = 0;
      while (j3 < 2) {
        int j2 = 26 + j3 * 62;
        int j = 0;
        while (j < 2) {
          Canvas.invalidate(2 + (j << 6), j2, 69, 65);
          j += 1;
        }
        j3 += 1;
      }
    } else if (previousCursor != cursorIndex2) {
      // Only the old and new cells are repainted when the cursor moves within a page.
      if ((GameEngine.isKeyPressed(16)) || (GameEngine.isKeyPressed(1)) || (GameEngine.isKeyPressed(64)) || (GameEngine.isKeyPressed(4))) {
        Canvas.invalidate(2 + 64 * (cursorIndex2 % 2), 26 + 62 * (cursorIndex2 / 2), 69, 65);
        Canvas.invalidate(2 + 64 * (previousCursor % 2), 26 + 62 * (previousCursor / 2), 69, 65);
      }
      if (!GameEngine.isKeyPressed(16)) {
        GameEngine.isKeyPressed(1);
      }
    }
    if (loadStep == 0) {
      GameEngine.playSound(5);
      confirmChoice = 0;
      loadStep += 1;
      // listKind is assigned only when currentKey is not 67108869, because the || stops evaluation
      // early.
      if (currentKey == 67108869)
        currentList = itemListSpecial;
      else if ((listKind = bestSlot) == 256)
        currentList = itemListRare;
      else {
        currentList = itemListDefault;
      }
      if (currentKey == 67108867)
        nextScreen = 1003;
      else {
        nextScreen = 1087;
      }
    }
    // Leaving is ignored while either input lock is set; accessBoards and clearKeys run before the
    // screen change so the key does not carry over.
    if ((GameEngine.isKeyPressed(4096)) && (!inputLockC) && (!inputLockA)) {
      accessBoards(true);
      GameEngine.clearKeys();
      if (currentKey == 67108869) {
        ScreenFlow.changeScreen(134);
        return;
      }
      if (currentKey == 67108867) {
        ScreenFlow.changeScreen(listKind);
      }
      return;
    }
    if (GameEngine.isKeyPressed(8448)) {
      // i is the price; k3 is the count that readSlotValue returns for this item.
      int i = itemTable[(selectedSlot * 3 + 2)];
      int k3 = readSlotValue(selectedSlot);
      // Use path: any mode except 67108869, and in mode 67108867 only when the count is nonzero;
      // otherwise control falls to the purchase path below.
      if ((currentKey != 67108869) && ((currentKey != 67108867) || (k3 != 0))) {
        int effect;
        // Member loops scan ids 0 to 27; findMember returns -1 for ids not in the party.
        switch (effect = itemTable[(selectedSlot * 3)]) {
          case 0:
            int j = 0;
            while (j < 28) {
              int k2;
              if ((k2 = GameEngine.findMember(GameEngine.party, j)) != -1) {
                GameEngine.setMemberStat(k2, 2, 0);
                GameEngine.setMemberStat(k2, 1, 0);
              }
              j += 1;
            }
            GameEngine.refreshMembers();
            GameEngine.updateParty(true);
            break;
          case 1:
            j = 0;
            while (j < 28) {
              int l2;
              if ((l2 = GameEngine.findMember(GameEngine.party, j)) != -1) {
                GameEngine.setMemberStat(l2, 4, 0);
              }
              j += 1;
            }
            GameEngine.refreshMembers();
            GameEngine.updateParty(true);
            break;
          case 2:
            j = 0;
            while (j < 28) {
              int i3;
              if ((i3 = GameEngine.findMember(GameEngine.party, j)) != -1) {
                GameEngine.setMemberStat(i3, 0, GameEngine.getMemberStat(i3, 0) + 30);
              }
              j += 1;
            }
            GameEngine.refreshMembers();
            GameEngine.updateParty(true);
            break;
          case 3:
            j = 0;
            while (j < 28) {
              int j3;
              if ((j3 = GameEngine.findMember(GameEngine.party, j)) != -1) {
                GameEngine.setMemberStat(j3, 0, 99);
              }
              j += 1;
            }
            GameEngine.refreshMembers();
            GameEngine.updateParty(true);
            break;
          // Marks every party member in buffer28 with 2.
          case 4:
            j = 0;
            while (j < 28) {
              if (GameEngine.findMember(GameEngine.party, j) != -1) {
                buffer28[j] = 2;
              }
              j += 1;
            }
            break;
          // stats[1] gains 15 per qualifying member and is clamped after each addition, so 90 with
          // two members gives 99.
          case 5:
            j = 0;
            while (j < 28) {
              if (hasItemFlag(j, 1)) {
                stats[1] = (byte) (stats[1] + 15);
                if (stats[1] > 99) {
                  stats[1] = 99;
                }
              }

              j += 1;
            }
            break;
          case 6:
            stats[0] = (byte) (stats[0] + 15);
            if (stats[0] > 99) {
              stats[0] = 99;
            }
            break;
          case 7:
            stats[0] = (byte) (stats[0] + 30);
            if (stats[0] > 99) {
              stats[0] = 99;
            }
            break;
          case 8:
            j = 0;
            while (j < 28) {
              if (hasItemFlag(j, 8192)) {
                stats[2] = (byte) (stats[2] + 15);
                if (stats[2] > 99) {
                  stats[2] = 99;
                }
              }
              j += 1;
            }
            break;
          // Cases 9 and 10 scale multiplier by 2 and by 3; repeated uses compound.
          case 9:
            multiplier <<= 1;
            break;
          case 10:
            multiplier *= 3;
            break;
          // Only sets the lock; consuming the item is deferred to the member pick.
          case 11:
            isLocked = true;
            dirtyFlags = (byte) (dirtyFlags | 8);
            break;
          // Cases 12 to 15 give +5 to members matching each flag mask; memberBonus is indexed id +
          // 1.
          case 12:
            j = 0;
            while (j < 28) {
              if (hasItemFlag(j, 1))
                GameEngine.memberBonus[(j + 1)] += 5;
              j += 1;
            }
            GameEngine.updateBonuses(true);
            break;
          case 13:
            j = 0;
            while (j < 28) {
              if (hasItemFlag(j, 62))
                GameEngine.memberBonus[(j + 1)] += 5;
              j += 1;
            }
            GameEngine.updateBonuses(true);
            break;
          case 14:
            j = 0;
            while (j < 28) {
              if (hasItemFlag(j, 8128))
                GameEngine.memberBonus[(j + 1)] += 5;
              j += 1;
            }
            GameEngine.updateBonuses(true);
            break;
          case 15:
            j = 0;
            while (j < 28) {
              if (hasItemFlag(j, 8192))
                GameEngine.memberBonus[(j + 1)] += 5;
              j += 1;
            }
            GameEngine.updateBonuses(true);
            break;
          case 16:
            j = 0;
            while (j < 28) {
              if (GameEngine.findMember(GameEngine.party, j) != -1) {
                GameEngine.memberBonus[(j + 1)] = 99;
              }
              j += 1;
            }
            break;
          default:
            break;
        }
        // Effect 11 is skipped here because the pick branch consumes it later.
        if (effect != 11) {
          adjustSlot(effect, false);
          returningToList = true;
        }
        return;
      }
      // The purchase needs gold of at least the price; otherwise the funds notice is raised and
      // nothing is spent.
      if (gold < i) {
        confirmChoice = 0;
        inputLockC = true;
        fundsShortfall = true;
        return;
      }
      // Repaints the gold readout area before the new balance is stored.
      Canvas.invalidate(93, 1, 21, 7);
      toLevelBucket(gold - i);
      // Called with true after a purchase, and with false after a use.
      adjustSlot(itemTable[(selectedSlot * 3)], true);
      nextScreen = 986;
      actionName = "BUY_ITEM";
      itemId = itemTable[(selectedSlot * 3 + 1)];
    }
    ScreenFlow.drawBackground();
    // Items are shown four per page in a 2x2 grid; the last page may hold fewer.
    int l = 4;
    if ((GameEngine.currentPage == GameEngine.pageCount) && (currentList.length % 4 != 0)) {
      l = currentList.length % 4;
    }
    int j4 = 0;
    int i2 = 0;
    while (i2 < 2) {
      int l3 = 26 + i2 * 62;
      int i1 = 0;
      while ((i1 < 2) && (j4 < l)) {
        int k3 = readSlotValue(currentList[(GameEngine.currentPage - 1 << 2) + j4]);
        int i4 = 2 + (i1 << 6);
        // Frame 14 highlights the cursor cell and frame 1 is a normal cell; frame 21 and the
        // sprites[10] icon are drawn at fixed offsets.
        GameEngine.sprites[9].draw(GameEngine.graphics, j4 == cursorIndex2 ? 14 : 1, i4, l3, 0, 0, 0);
        GameEngine.sprites[9].draw(GameEngine.graphics, 21, i4 + 43, l3 + 15, 0, 0, 0);
        GameEngine.sprites[10].draw(GameEngine.graphics, 0 + currentList[(GameEngine.currentPage - 1 << 2) + j4], i4 + 29, l3 + 28, 0, 0, 0);
        if (j4 == cursorIndex2) {
          // Only the selected cell scrolls its full name; the others are cut to 10 characters.
          GameEngine.drawTextScrolling(GameEngine.graphics, GameEngine.getText(itemTable[currentList[(GameEngine.currentPage - 1 << 2) + j4] * 3 + 1]), i4 + 8, l3 + 2 - 2 + 2, 53, 5, 3, j4);
        } else {
          String s;
          if ((s = GameEngine.getText(itemTable[currentList[(GameEngine.currentPage - 1 << 2) + j4] * 3 + 1])).length() > 10)
            s = s.substring(0, 10);
          GameEngine.drawText(GameEngine.graphics, s, i4 + 8, l3 + 2 + 2, 0, 1, 0);
        }
        // The price and coin sprite are shown when buying or when none are held; otherwise text
        // 208 is drawn instead.
        if ((currentKey == 67108869) || (k3 == 0)) {
          GameEngine.drawText(GameEngine.graphics, "" + itemTable[currentList[(GameEngine.currentPage - 1 << 2) + j4] * 3 + 2], i4 + 33, l3 + 48 - -2, 0, 2, 0);

          GameEngine.sprites[9].draw(GameEngine.graphics, 22, i4 + 12, l3 + 47, 0, 0, 0);
        } else {
          GameEngine.drawText(GameEngine.graphics, GameEngine.getText(208), i4 + 33, l3 + 48 - -2, 0, 2, 0);
        }

        int j1 = readSlotValue(currentList[(GameEngine.currentPage - 1 << 2) + j4]);
        String s1 = "x" + j1;
        // Counts above 10 are shown as "x10+" so that they fit in the cell.
        if (j1 > 10)
          s1 = "x10+";
        GameEngine.drawText(GameEngine.graphics, s1, i4 + 8, l3 + 20, 0, 2, 0);
        j4 += 1;
        i1 += 1;
      }
      i2 += 1;
    }
    ScreenFlow.drawSoftKey(nextScreen);
  }

  /**
   * Returns false when member i is not in the party; a mask of -1 checks only presence, and any
   * other mask is true when memberFlags shares a bit with it.
   */
  public static boolean hasItemFlag(int i, int j) {
    int k;
    if ((k = GameEngine.findMember(GameEngine.party, i)) == -1) {
      return false;
    }

    if (j == -1) {
      return true;
    }

    if ((GameEngine.memberFlags(k) & j) != 0) {
      return true;
    }

    return false;
  }

}
