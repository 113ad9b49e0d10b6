/*
 * Runs a season of slots and a tournament on static state. drawMonthPanel draws six day cells from
 * the slot pairs in cellFlags and the results saved in moveScores. setSlot reads one slot pair
 * into boardMode and rowsLeft and acts on it. searchNextSlot and probeNextCell scan later slots
 * and months, then call decodeBlock again for the current month. matchCells settles one match,
 * either at random or from GameState.manualScores, and updates cardRankTable and the workBuffer
 * log; runRound pairs cells for the group and knockout phases. playTrack and stopTrack share one
 * Player, and every field is shared, so each call overwrites what the last one left.
 */
import java.io.ByteArrayInputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;

public class GameCanvas extends Canvas implements Runnable {
  static Graphics graphics;
  private static boolean paused2;
  public
  static boolean midiEnabled = false;
  public
  static int level = 3;
  /**
   * Read at level - 1 and 3 - level in matchCells, so level must stay from 1 to 3; with the
   * default level 3 these give 3 and 0.
   */
  private static int[] blockTypes = {0, 1, 3};
  private static int cursorRow;
  private static int pendingCount;
  static RecordStore recordStore = null;
  static short[] queue = new short[10];
  private static int currentSelection = -1;
  public final static int monthDays[];
  private static boolean loaded;
  protected static Image logoImage;
  public static Painter panels[];
  public static Image backBuffer;
  public static int curMonth;
  private static int dayIndex[];
  /**
   * One row per cell: index 0 is the rank used for odds, 1 the points (3 for a win, 1 each for a
   * draw), 2 to 4 the win, draw and loss tallies, 5 and 6 a big-endian short of scored minus
   * conceded, and 7 the running scored total.
   */
  protected static byte cardRankTable[][];
  protected static byte cellBytes[];
  /**
   * Start offsets into cellBytes for each knockout round
   */
  protected static byte[] frameOffsets;
  protected static short cellCodes[];
  protected static short cellBackup[];
  public static short[] boardCells;
  protected static int phase;
  public static byte gameDataA[];
  public static byte gameDataB[];
  protected static int currentCard;
  /**
   * Four bytes per log entry at logPos << 2: first cell, second cell, first score, second score.
   */
  protected static byte workBuffer[];
  /**
   * Four shorts per day and eight days per month at (month << 5) + (day << 2): two cell codes,
   * then the two scores. A first entry of -2 means no result, and drawMonthPanel checks for that.
   */
  protected static short moveScores[];
  /**
   * workBuffer position
   */
  protected static int logPos;
  protected static int logStart;
  protected static byte playerSide;
  protected static int cellCount;

  protected static boolean hasSelection;
  public static byte columnCount;
  public static short emptyCode;
  protected static int levelA;
  public static byte bonusBytes[];
  public static byte fieldSize;
  public static byte hintBuffer[];
  public static byte blockStore[];
  public static int boardMode;
  public static int rowsLeft;
  public static int difficulty2;
  private static int activeIndex;
  /**
   * Mode and value pairs, one pair per slot
   */
  public static byte cellFlags[];
  public static byte cellFlags2[];
  public static boolean showLeft;
  public static boolean showRight;
  public static boolean extraFlag;
  static int dialogState;
  private static int fillCount;
  /**
   * Read at (gameMode << 3) + slot; -1 means the slot has no value.
   */
  public static short slotFlags[];
  public static short slotLabels[];
  public static short maxValue;
  public static boolean canPlay;
  public static boolean markToday;
  public static short saveSlot;
  public static short dirtyMask;
  public static boolean gameOver;
  public static int cellBase;
  public static int nextMonth;
  /**
   * Counts slots ahead of the current one: ((month - curMonth) << 3) + (slot - dialogState), and
   * stays -1 if none is found.
   */
  private static int foundIndex;
  private static int foundValue;
  public static boolean inPlay;
  public static byte[] accentColors;
  private static boolean pendingReset;
  static int currentTrack;
  static boolean forceRedraw;
  public static Player player;
  private static byte[] keyBuffer;
  /**
   * Rows are read at the indexes toTrackIndex returns (8, 9 and 11), so it needs at least twelve
   * rows.
   */
  static byte[][] trackTable;
  private static long trackStartTime;
  private static int fadeLevel;
  private static int menuOffset;
  private static boolean lastMoveFailed;
  public static int moveResult;
  public static boolean flagZ;
  public static boolean finalRound;
  public static boolean flagBb;
  public static int pendingIndex;
  private static int[] lockSeqA;

  public
  static void drawMonthPanel(int selectedDay, int gameMode) {
    // These hold the two cell codes of the last drawn result, so they start at zero for each
    // panel.
    saveSlot = 0;
    dirtyMask = 0;
    int nchar = 5329490;
    GameCanvas.drawWindow(1, 41, 238, 247, nchar);
    GameCanvas.drawBorder(2, 42, 236, 245);

    // Two columns of three rows: x = 4 + (i % 2) * 124 and y = 56 + (i / 2) * 70, so i = 3 lands
    // at 128, 126. Only the selected cell gets a different last argument.
    for (int i = 0; i < 6; i++) {
      if (selectedDay == i) {
        GameCanvas.drawOutline(4 + i % 2 * 124, 56 + i / 2 * 70, 15667730);
      } else {
        GameCanvas.drawOutline(4 + i % 2 * 124, 56 + i / 2 * 70, 4079167);
      }
    }

    if (showLeft) {
      panels[2].drawFrame(graphics, 30, 114, 47, 0);
    }
    if (showRight) {
      panels[2].drawFrame(graphics, 31, 113, 262, 0);
    }
    int next;
    // next keeps the unfolded day, so the loop still steps by one after day is folded back below
    // 8. With cellBase 5 the days run 5, 6, 7, 0, 1, 2. decodeBlock runs again for each folded
    // day.
    for (int day = cellBase; day < 6 + cellBase; day = next + 1) {
      int cell = day - cellBase;
      next = day;
      // days past the eighth belong to the following month
      if (day >= 8) {
        day -= 8;
        gameMode = nextMonth + 1;
        decodeBlock(gameMode, levelA, true, false);
      }
      setSlot(day, true, gameMode, 0, -1);
      // Builds MM/DD with leading zeros. The month shown is (gameMode + 6) % 12 + 1, so gameMode 0
      // shows 07, 5 shows 12 and 6 shows 01.
      String dateText = new StringBuffer().append((gameMode + 6) % 12 + 1 < 10 ? "0" : "").
          append((gameMode + 6) % 12 + 1).append("/").append(monthDays[day] < 10 ? "0" : "").
          append(monthDays[day]).toString();
      drawTextWidth(graphics, dateText, 10 + cell % 2 * 124 + 10, 69 + (cell >> 1) * 70 + 8 - 13, 0, 1, 1);

      if (boardMode != 0) {
        // A cell is drawn locked when it is at or after the current position (a later month, or
        // the same month with dialogState <= day). Mode 3 from levelA 6 up is also locked.
        if (gameMode >= curMonth && (gameMode != curMonth || dialogState <= day) ||
            levelA >= 6 && boardMode == 3) {
          Board.drawSlotLocked(cell);
        } else if (moveScores[(gameMode << 5) + (day << 2)] != -2 || extraFlag && boardMode == 4) {
          saveSlot = (short) moveScores[(gameMode << 5) + (day << 2)];
          dirtyMask = (short) moveScores[(gameMode << 5) + (day << 2) + 1];
          drawCells(graphics, saveSlot, 10 + cell % 2 * 124 + 7, 69 + (cell >> 1) * 70 + 25);
          drawCells(graphics, dirtyMask, 10 + cell % 2 * 124 + 60, 69 + (cell >> 1) * 70 + 25);
          drawTextWidth(graphics, new StringBuffer().append(moveScores[(gameMode << 5) + (day << 2) + 2]).append(":").append(moveScores[(gameMode << 5) + (day << 2) + 3]).toString(), 10 + cell % 2 * 124 + 41, 69 + (cell >> 1) * 70 + 27, 0, 2, 1);
          drawTextWidth(graphics, describeCityAction(saveSlot), 10 + cell % 2 * 124 + 7 + 7, 69 + (cell >> 1) * 70 + 40, 0, 2, 2);
          drawTextWidth(graphics, describeCityAction(dirtyMask), 10 + cell % 2 * 124 + 60 + 7, 69 + (cell >> 1) * 70 + 40, 0, 2, 2);
        }
      }

      // The label is skipped for mode 0, for mode 3 from levelA 11 and for mode 4 above levelA 10.
      if ( (boardMode != 0 && (levelA < 11 || boardMode != 3) && (levelA <= 10 || boardMode != 4))) {
        String tstr = wrapText(getString(slotLabels[boardMode]), 0, 114);
        measureText(tstr, 10 + cell % 2 * 124 + 10 + 37, 69 + (cell >> 1) * 70 + 8 + 3, 10, 2, 1);
      }

      if (selectedDay == cell) {
        // Only the selected cell sets these. canPlay holds for modes 1 to 3 but not for mode 3
        // from levelA 11, and markToday only for a future slot in mode 0 with gameMode 0.
        canPlay = boardMode != 0 && boardMode != 5 && boardMode != 4;

        if (levelA >= 11 && boardMode == 3) {
          canPlay = false;
        }
        markToday = (gameMode > curMonth || gameMode == curMonth && dialogState < day) &&
            boardMode == 0 && gameMode == 0;
      }

    }
    // gameMode may have moved on to the next month while folded days were drawn, so the page
    // number follows the last month drawn.
    Controller.setSoftKey(markToday ? 630 : 932);
    GameState.pageIndicator = true;
    GameState.pageNumber = gameMode + 1;
    GameState.pageTotal = 12;
  }

  public
  static void searchNextSlot() {
    foundIndex = -1;
    if (gameOver) {
      return;
    }
    int month = curMonth;
    int playerColor = dialogState;

    if (month == 11) {
      return;
    }

    // setSlot with isActStart -2 only sorts the slot into a mode and returns. Months scan from the
    // current slot forward, and month 11 is never scanned. Example: curMonth 3, dialogState 6, a
    // hit at month 4 slot 1 gives (1 << 3) + (1 - 6) = 3.
    while (foundIndex == -1) {
      boolean foundflg = false;

      decodeBlock(month, levelA, false, false);

      for (; playerColor < 8; playerColor++) {
        setSlot(playerColor, false, month, 1, -2);
        int slotMode = boardMode;
        if (Board.isSlotOpen()) {
          foundIndex = ( (month - curMonth) << 3) + (playerColor - dialogState);
          foundflg = true;
          break;
        }
      }
      if (foundflg) {
        break;
      }

      month++;
      playerColor = 0;
      if (month >= 11) {
        break;
      }

    }
    // Scanning decoded other months, so the current month is decoded again. boardMode and rowsLeft
    // keep the values of the last slot probed.
    decodeBlock(curMonth, levelA, false, false);

  }

  public
  static void probeNextCell() {
    if (gameOver) {
      return;
    }
    foundValue = -1;
    pendingIndex = -1;
    int i = curMonth;
    int m = dialogState;

    // Slot 8 is past the last of eight slots, so the scan starts at slot 0 of the next month.
    if (m == 8) {
      m = 0;
      i++;
    }

    if (curMonth == 1 && i == 0) {
      i = 1;
      m = 2;
    }

    if (i == 11) {
      return;
    }

    // the search below overwrites the cell codes, so keep a copy
    System.arraycopy(cellCodes, 0, cellBackup, 0, 32);

    // Each slot gets full processing with preview false. The scan stops at the first slot after
    // which pendingIndex is no longer -1 and takes the cell code at that index.
    while (foundValue == -1) {
      boolean foundflg = false;

      decodeBlock(i, levelA, false, false);

      for (; m < 8; m++) {
        setSlot(m, false, i, 0, -1);
        if (pendingIndex != -1) {
          foundValue = cellCodes[pendingIndex];
          foundflg = true;
          break;
        }
      }
      if (foundflg) {
        break;
      }

      i++;
      m = 0;
      if (i >= 11) {
        break;
      }

    }

    // Puts back the 32 codes saved before the scan, then decodes the current month again.
    System.arraycopy(cellBackup, 0, cellCodes, 0, 32);
    decodeBlock(curMonth, levelA, false, false);
  }

  /**
   * Loads the slot's pair into boardMode and rowsLeft and keeps the previous mode in activeIndex.
   * isActStart -2 only sorts the mode: 0 becomes 4 when the value is 1, or 5 when slotFlags has an
   * entry, unless foOpenFlag is 2. foOpenFlag 1 clears the score table and stops, and 2 stops. Any
   * other isActStart stops unless it equals the mode. Any exception, such as a slot past
   * cellFlags, ends the call silently.
   */
  public static void setSlot(int slot, boolean preview, int gameMode, int foOpenFlag, int isActStart) {
    try {
      activeIndex = boardMode;
      boardMode = cellFlags[slot << 1];
      rowsLeft = cellFlags[ (slot << 1) + 1];

      if (isActStart == -2) {
        if (foOpenFlag != 2) {
          if (boardMode == 0) {
            if (rowsLeft == 1) {
              boardMode = 4;
              return;
            } else if (slotFlags[ (gameMode << 3) + slot] != -1) {
              boardMode = 5;
              return;
            }

          }
        }

        return;
      }

      if (foOpenFlag == 1) {
        clearScoreTable();
        return;
      } else if (foOpenFlag == 2) {
        return;
      }
      if (isActStart != -1 && boardMode != isActStart) {
        return;
      }

      // Score rows are set up again only when the mode changes between calls.
      if (activeIndex != boardMode) {
        initScoreRows();
      }

      flagBb = true;
      if (boardMode == 0) {

        if (rowsLeft == 1) {
          boardMode = 4;
        } else {
          if (slotFlags[ (gameMode << 3) + slot] != -1) {
            boardMode = 5;
            maxValue = slotFlags[ (gameMode << 3) + slot];
            if (!preview) {
              // Counts the non -1 slotFlags entries from index 0 through this slot. fillCount is
              // never reset here, so it grows with each call.
              for (int i = 0; i <= (gameMode << 3) + slot; i++) {
                if (slotFlags[i] != -1) {
                  fillCount++;
                }
              }
            }
          }
        }

        if (!preview && boardMode != 0) {
          // stage is levelA >> 1 below 10 and levelA - 5 from 10, so levelA 7 gives 3 and levelA
          // 12 gives 7. Mode 4 passes stage, other modes pass rowsLeft.
          int stage = levelA >> 1;
          if (levelA >= 10) {
            stage = levelA - 5;
          }
          setScreenState(boardMode, (boardMode == 4) ? stage : rowsLeft);
        }
      } else if (boardMode == 1) {
        flagBb = false;

        // A preview rebuilds the row from boardCells and does not decode the block. flagBb ends up
        // true only when rowsLeft reaches columnCount.
        if (! (preview)) {
          decodeCurrentBlock(levelA, false, false);
        } else {
          copyRowValues(boardCells, levelA, false);
          findValueIndex(32, boardCells);
        }

        Board.loadRow(rowsLeft);
        if (rowsLeft >= columnCount) {
          flagBb = ! (flagBb);
        }

      } else if ((boardMode == 2 || boardMode == 3) && !preview) {
        setScreenState(boardMode, rowsLeft);
      }

      if (Board.isSlotOpen()) {
        inPlay = true;
        // In month 11, slots 1, 6 and 7 show a message and return before inPlay is final for the
        // caller.
        if (curMonth == 11 &&
            (dialogState == 1 || dialogState == 6 || dialogState == 7) && !preview) {
          GameState.showMessage(53, 577, pendingIndex, -1, -1, -1, -1, -1, -1, boardMode);
          return;
        }
      } else {
        inPlay = false;
      }

      return;
    } catch (Exception ex) {
      return;
    }
  }

  public
  static byte toTrackIndex(int track) {
    // Only 8, 9 and 11 map to cached trackTable rows. -1 sends playTrack to read the track from a
    // resource.
    switch (track) {
      case 8:
      case 9:
      case 11: {
        return (byte) track;
      }
      default: {
        return -1;
      }
    }
  }

  public
  static void playTrack(int bgm) {
    loaded = false;
    // A request for track 0 while fadeLevel is -1 only records fadeLevel 0 and menuOffset 3, and
    // nothing plays.
    if (bgm == 0 && fadeLevel == -1) {
      fadeLevel = bgm;
      menuOffset = 3;
      return;
    }

    if (bgm == -1) {
      return;
    }
    if (!forceRedraw) {
      return;
    }
    // Tracks 0 to 7 replace any other track; 12 and 13 stop a track numbered above 7.
    if ( (bgm <= 7 && bgm != currentTrack) ||
        ( (bgm == 12 || bgm == 13) && currentTrack > 7)) {
      stopTrack();
    }

    // 400 is Player.STARTED
    if (player != null &&
        ( (bgm > 7 && currentTrack > 7 && (System.currentTimeMillis() - trackStartTime < 1000) &&
         trackStartTime == -1) || (bgm > 7 && currentTrack == 10 && player.getState() == 400))) {
      return;
    }
    // A started player keeps playing when the current track is 0 to 7 or the request is 14 or
    // above.
    if (player != null && currentTrack != -1 && player.getState() == 400 &&
        (currentTrack <= 7 || bgm >= 14)) {
      return;
    }
    trackStartTime = System.currentTimeMillis();
    // Asking for the same track restarts the existing player and does not load the data again.
    if (bgm == currentTrack && player != null) {
      try {
        player.start();
      } catch (Exception exception) {
        exception.printStackTrace();
      }
      return;
    }
    stopTrack();
    // The cached row is used unless pendingReset is set. Otherwise the data comes from readBlock
    // between loadResource and closeResource, and a read failure is ignored.
    if (toTrackIndex(bgm) != -1 && pendingReset == false) {
      keyBuffer = trackTable[toTrackIndex(bgm)];
    } else {
      loadResource("/5");
      try {
        keyBuffer = readBlock(bgm);
      } catch (Exception exception) {

      }
      closeResource();
    }
    // pick the content type from the first byte of the data
    String contentType = "";
    // An unrecognised first byte leaves contentType empty.
    if (keyBuffer[0] == 'M') {
      contentType = "audio/midi";
    } else if ((keyBuffer[0]) == ((byte) (-1))) {
      contentType = "audio/mpeg";
    } else if (keyBuffer[0] == 'R') {
      contentType = "audio/x-wav";
    } else if (keyBuffer[0] == '#') {
      contentType = "audio/amr";
    }

    try {
      player = Manager.createPlayer(new ByteArrayInputStream(keyBuffer), contentType);
    } catch (Exception exception) {
      exception.printStackTrace();
    }
    // The data is dropped once a Player exists.
    keyBuffer = null;
    if (player != null && bgm >= 0) {
      try {
        // realize, prefetch and start run in the order the Player state model requires.
        player.realize();
        player.prefetch();
        player.start();
      } catch (Exception exception) {
        exception.printStackTrace();
      }
      currentTrack = bgm;
    }
  }

  public
  static void stopTrack() {
    if (player != null && currentTrack >= 0) {
      try {
        player.stop();
        player.deallocate();
        player.close();
        player = null;
      } catch (Exception exception) {
        exception.printStackTrace();
      }
      currentTrack = -1;
    }
  }

  /**
   * Plays one match between two cells.
   *
   * @return result in the low nibble (3 first side wins, 2 draw, 1 second side wins)
   *         and an outcome flag in the high nibble
   */
  protected static byte matchCells(
      int cellA, int cellB, boolean matchflg, boolean prettyflg,
      boolean cardDrawn, int colFlag) {

    // Both cells are filled, so the match is simulated.
    if (cellCodes[cellA] != emptyCode && cellCodes[cellB] != emptyCode) {
      lastMoveFailed = false;

      // Skips one log entry while a card is active and nothing has been logged since logStart.
      // That keeps logStart free for the player's own match, which the manual branch writes there.
      if (currentCard != -1 && logStart == logPos) {
        logPos++;
      }

      int[] rank = new int[2];
      rank[0] = cardRankTable[cellA][0];
      if (prettyflg) {
        rank[0] += 4;
      }
      rank[1] = cardRankTable[cellB][0];
      // left picks the stronger side; prettyflg adds 4 to the first side's rank before the
      // compare.
      int left = (rank[0] >= rank[1]) ? 0 : 1;

      int diff = rank[left] - rank[1 - left];
      int drawChance = 20;
      int proc;
      int base;
      // base is the stronger side's win band and drawChance the draw band after it. diff 5 gives
      // 45 and 20. diff 12 gives 66 and 14: rolls up to 66 give 3, up to 80 give 2, and only a
      // roll above 80 could give 1.
      if (diff <= 10) {
        proc = 0;
        base = 30 + diff * 3;
      } else if (diff <= 16) {
        proc = 1;
        drawChance = 20 - (diff - 10) * 3;
        base = 30 + diff * 3;
      } else {
        proc = 2;
        base = 80;
        drawChance = 0;
      }

      byte rsur;
      int r1;
      if ( (r1 = randomRange(1, 80)) <= base) {
        rsur = 3;
      } else if (r1 <= base + drawChance) {
        rsur = 2;
      } else {
        rsur = 1;
      }

      // rsur was worked out for the stronger side; 4 - rsur swaps 3 and 1 so the result is from
      // the first side's view.
      if (left == 1) {
        rsur = (byte) (4 - rsur);
      }

      int r1_name;
      int r1_point;
      // r1_point is the smaller score: 0 up to 80, 1 up to 160, 2 up to 170, 3 up to 172, and 4
      // above that.
      if ( (r1_name = randomRange(1, 173)) <= 80) {
        r1_point = 0;
      } else if (r1_name <= 160) {
        r1_point = 1;
      } else if (r1_name <= 170) {
        r1_point = 2;
      } else if (r1_name <= 172) {
        r1_point = 3;
      } else {
        r1_point = 4;
      }

      // Margins 7 and 8 need an r2 of 198 or more, which the 197 bound used for close ranks never
      // gives.
      int r2;
      if (proc == 2) {
        r2 = randomRange(1, 200);
      } else if (proc == 1) {
        r2 = randomRange(1, 199);
      } else {
        r2 = randomRange(1, 197);
      }

      int r2_name;
      if (r2 <= 80) {
        r2_name = 1;
      } else if (r2 <= 160) {
        r2_name = 2;
      } else if (r2 <= 180) {
        r2_name = 3;
      } else if (r2 <= 190) {
        r2_name = 4;
      } else if (r2 <= 194) {
        r2_name = 5;
      } else if (r2 <= 197) {
        r2_name = 6;
      } else if (r2 <= 199) {
        r2_name = 7;
      } else {
        r2_name = 8;
      }

      // The winner scores r1_point plus a margin of at least 1; in a draw both sides score
      // r1_point.
      int rank_master;
      if (rsur == 2) {
        rank_master = r1_point;
      } else {
        rank_master = r2_name + r1_point;
      }

      boolean superRank = false;
      int failed = 0;
      // A draw with no card drawn is always broken. The second test breaks it in some knockout
      // cases, when the new scores equal each side's index-7 total. Breaking it gives the stronger
      // side one more, so 1:1 becomes 2:1.
      if (rank_master == r1_point && !cardDrawn) {
        superRank = true;
      } else if ( ( (colFlag == 2 && rowsLeft > 5 && rowsLeft < 12) ||
          (colFlag == 1 && rowsLeft > 2)) && hasSelection &&
          (rsur >= 2 ? rank_master : r1_point) == cardRankTable[cellB][7] &&
          (rsur >= 2 ? r1_point : rank_master) == cardRankTable[cellA][7]) {
        superRank = true;
      }

      if (superRank) {
        rank_master++;
        if (rsur == 2) {
          rsur = (byte) (left == 0 ? 3 : 1);
        } else if (rank_master == r1_point) {
          rsur = 2;
        }
      }

      int conceded = (rsur == 3) ? r1_point : rank_master;

      // Each side's short at 5 and 6 gains its own score minus what it conceded, and index 7 gains
      // its own score.
      short ath = readShort(cardRankTable[cellA], 5);
      int bth = (rsur == 3) ? ath + (rank_master - r1_point) : ath + (r1_point - rank_master);
      writeShort(cardRankTable[cellA], 5, (short) bth);
      int atx = (rsur == 3) ? rank_master : r1_point;

      byte goalsBefore = cardRankTable[cellA][7];
      cardRankTable[cellA][7] = (byte) (goalsBefore + atx);

      short scoreB = readShort(cardRankTable[cellB], 5);
      int newScoreB = (rsur == 3) ? scoreB + (r1_point - rank_master) : scoreB + (rank_master - r1_point);
      writeShort(cardRankTable[cellB], 5, (short) newScoreB);

      int goalsB = (rsur == 3) ? r1_point : rank_master;
      cardRankTable[cellB][7] = (byte) (cardRankTable[cellB][7] + goalsB);

      workBuffer[logPos << 2] = (byte) cellA;
      workBuffer[ (logPos << 2) + 1] = (byte) cellB;
      workBuffer[ (logPos << 2) + 2] = (byte) ( (rsur == 3) ? rank_master : r1_point);
      workBuffer[ (logPos << 2) + 3] = (byte) ( (rsur == 3) ? r1_point : rank_master);

      if (GameState.trackingMatch &&
          (cellA == GameState.trackedCell || cellB == GameState.trackedCell)) {
        GameState.trackedCell = cellCodes[cellA];
        GameState.trackedOpponent = cellCodes[cellB];
        // Packs the score as first << 4 plus second, so 3:1 becomes 49.
        GameState.trackedScore = (workBuffer[ ( (logPos) << 2) + 2] << 4) +
            workBuffer[ (logPos << 2) + 3];
      }

      logPos++;

      if (hasSelection && ( (colFlag == 2 && rowsLeft > 5) ||
          (colFlag == 1 && rowsLeft > 2))) {
        // 1 when the first side's running difference is negative, or zero with goalsBefore not
        // above what it conceded; otherwise 3. It goes out in the high nibble, where runRound
        // reads 3 as the first side going through.
        failed = (readShort(cardRankTable[cellA], 5) <= 0) &&
            ( (readShort(cardRankTable[cellA], 5) != 0) || (goalsBefore <= conceded)) ? 1 : 3;
        Board.recordResult(cellA, cellB);
      }

      return (byte) ( (failed << 4) | rsur);
    }

    // One cell is empty and no match is asked for. Nothing is logged, and the return is 3 when the
    // first cell is empty, else 1.
    if (!matchflg) {
      lastMoveFailed = true;
      return (byte) (cellCodes[cellA] == emptyCode ? 3 : 1);
    }

    // the player's own match: the score comes from GameState
    lastMoveFailed = false;
    if (midiEnabled) {
      // Overwrites GameState.manualScores with fixed scores from blockTypes, 3 and 0 at level 3.
      cursorRow = blockTypes[level - 1];
      pendingCount = blockTypes[3 - level];
      int row = cursorRow;
      int count = pendingCount;
      GameState.manualScores[0][0] = (short) cursorRow;
      GameState.manualScores[1][0] = (short) pendingCount;
    }
    // Writes at the entry kept free at logStart and saves the codes and scores for drawMonthPanel.
    // curMonth 2 with dialogState 5 fills moveScores 84 to 87.
    logPos = logStart;
    workBuffer[logPos << 2] = (byte) cellA;
    moveScores[(curMonth << 5) + (dialogState << 2)] = cellCodes[cellA];
    workBuffer[ (logPos << 2) + 1] = (byte) cellB;
    moveScores[(curMonth << 5) + (dialogState << 2) + 1] = cellCodes[cellB];
    short ath = readShort(cardRankTable[cellA], 5);
    moveScores[(curMonth << 5) + (dialogState << 2) + 2] =
        (short) (workBuffer[ (logPos << 2) + 2] = (byte) GameState.manualScores[0][0]);
    moveScores[(curMonth << 5) + (dialogState << 2) + 3] =
        (short) (workBuffer[ (logPos << 2) + 3] = (byte) GameState.manualScores[1][0]);
    int scoreA = ath + (GameState.manualScores[0][0] - GameState.manualScores[1][0]);
    // The short is written by hand, high byte at 5 and low at 6, the same layout readShort reads.
    cardRankTable[cellA][5] = (byte) (scoreA >> 8);
    cardRankTable[cellA][6] = (byte) scoreA;
    byte goalsBefore = cardRankTable[cellA][7];
    cardRankTable[cellA][7] += (byte) GameState.manualScores[0][0];
    int scoreB = readShort(cardRankTable[cellB], 5) +
        (GameState.manualScores[1][0] - GameState.manualScores[0][0]);
    cardRankTable[cellB][5] = (byte) (scoreB >> 8);
    cardRankTable[cellB][6] = (byte) scoreB;
    cardRankTable[cellB][7] += (byte) GameState.manualScores[1][0];
    logPos++;
    moveResult = 0;
    if (hasSelection) {
      // Same rule as the simulated outcome flag. runRound also reads moveResult for matches where
      // no game was played.
      moveResult = readShort(cardRankTable[cellA], 5) <= 0 &&
          (readShort(cardRankTable[cellA], 5) != 0 ||
          goalsBefore <= (cellCodes[cellA] == emptyCode ? GameState.manualScores[1][0] :
          GameState.manualScores[0][0])) ? 1 : 3;
    }
    // The low nibble is playerSide, or 4 - playerSide when the first cell is filled.
    return (byte) (moveResult << 4 | (cellCodes[cellA] == emptyCode ? (int) playerSide : 4 - playerSide));
  }

  /**
   * logPos starts at 0 each round. Phases 0 to 2 play group pairings unless simulate is set, and
   * phases 3 to 6 play knockout pairs.
   */
  protected static void runRound(boolean simulate) {
    logPos = 0;
    int i, j;
    if (!simulate && phase < 3) {
      // group stage: two pairings in each group of four
      int slr = (phase << 1) + (flagZ ? 1 : 0);

      if (slr >= 3) {
        slr = 5 - slr;
      }
      for (i = 0; i < cellCount >> 2; i++) {
        int a = (flagZ) ? (i << 2) + slr + 1 : i << 2;
        int b = (flagZ) ? (i << 2) : (i << 2) + slr + 1;
        byte ke = matchCells(a, b, false, false, true, 2);
        // fx is from the first side's view, so index 5 - fx counts that side's win, draw or loss
        // and fx + 1 the other side's.
        int fx = ke & 0x0f;

        if (!lastMoveFailed) {
          cardRankTable[a][5 - fx] = (byte) (cardRankTable[a][5 - fx] + 1);
          cardRankTable[b][ (fx + 1)] = (byte) (cardRankTable[b][ (fx + 1)] + 1);

          if (fx == 3) {
            cardRankTable[a][1] += 3;
          } else if (fx == 2) {
            cardRankTable[a][1] += 1;
            cardRankTable[b][1] += 1;
          } else {
            cardRankTable[b][1] += 3;
          }
        }

        int c = (flagZ) ? (i << 2) + 3 - (slr >> 1) : (i << 2) + (4 - slr >> 1);
        int d = (flagZ) ? (i << 2) + (4 - slr >> 1) : (i << 2) + 3 - (slr >> 1);

        ke = matchCells(c, d, false, false, true, 2);
        fx = ke & 0x0f;
        if (!lastMoveFailed) {
          cardRankTable[c][5 - fx] = (byte) (cardRankTable[c][5 - fx] + 1);
          cardRankTable[d][ (fx + 1)] = (byte) (cardRankTable[d][ (fx + 1)] + 1);
          if (fx == 3) {
            cardRankTable[c][1] += 3;
          } else if (fx == 2) {
            cardRankTable[c][1] += 1;
            cardRankTable[d][1] += 1;
          } else {
            cardRankTable[d][1] += 3;
          }
        }

      }

      // After the last group pairing of the closing phase the group stage is finished, and the
      // round stops there.
      if (phase == 2 && flagZ && !finalRound) {
        finishGroupStage();
        return;
      }

    }
    else if (phase < 7) {
      // knockout: each winner moves to its slot in the next round
      for (j = 0; j < powerOfTwo(6 - phase); j++) {
        // Pair j is read from cellBytes at frameOffsets[phase - 3] + 2j, and the winner goes to
        // frameOffsets[phase - 2] + j. Phase 6 writes through frameOffsets[4].
        byte first = cellBytes[frameOffsets[phase - 3] + (j << 1) + 1];
        byte second = cellBytes[frameOffsets[phase - 3] + (j << 1)];

        byte left = hasSelection ? first : second;
        byte right = hasSelection ? second : first;

        // A card counts as drawn unless difficulty2 is 3 and rowsLeft is 12. colFlag is 1 when
        // simulating and 2 otherwise.
        int res = matchCells(left, right, false, true, difficulty2 != 3 || rowsLeft != 12,
                             simulate ? 1 : 2);
        int nebu = (res & 0xf0) >> 4;

        // Winners are placed only when hasSelection is set; otherwise the next round's slots are
        // left as they were.
        if (nebu == 3) {
          if (!lastMoveFailed && hasSelection) {
            cellBytes[frameOffsets[phase - 2] + j] = (byte) (left);
          }
        } else {
          if (!lastMoveFailed && hasSelection) {
            cellBytes[frameOffsets[phase - 2] + j] = (byte) (right);
          }
        }

        // When no match was played, moveResult decides who goes through: 3 puts left through,
        // anything else right.
        if (lastMoveFailed && hasSelection) {
          if (moveResult == 3) {
            cellBytes[frameOffsets[phase - 2] + j] = (byte) (left);
          } else {
            cellBytes[frameOffsets[phase - 2] + j] = (byte) (right);
          }
        }
      }
    }

  }

}
