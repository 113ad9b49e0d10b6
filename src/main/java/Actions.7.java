/*
 * Draws the game's menu, table, labelled-row and stat panels, handles multi-tap and stepped
 * numeric entry into GameEngine.outputBuffer, and saves or loads two names and two slot indexes in
 * the record store "minfo". Every routine is static and works through shared static fields of
 * GameState and GameEngine rather than parameters. drawMenuItems passes each row's y through
 * GameEngine.shotTimer, handleTextInput keeps its multi-tap state in lastKeyCode, lastKeyTime and
 * charCycle across calls, and persistRecord fills and reads GameEngine.saveBuffer.
 * describeModifiers and firstFlagName turn a 14-bit flag mask into display text, which drawStats
 * prints beside averages computed as averageStat does.
 */
import javax.microedition.rms.RecordStore;

public final class Actions extends GameState {

    public static void initPanel()
    {
        ScreenFlow.setScreen(134);
        GameEngine.buildLevelTable(GameEngine.depth,true,false);
        GameEngine.decodeRow(GameEngine.curMonth,GameEngine.depth,false,false);
        // curDay % 8 keeps the first argument in 0..7 for any non-negative day.
        GameEngine.handleInput(GameEngine.curDay % 8,false,GameEngine.curMonth,0,-1);
        GameEngine.findTileIndex(32,GameEngine.cardIds);
    }

    /**
     * Draws one label/value row for each labelIds entry except the last two, at a y derived from
     * the loop index and held in GameEngine.shotTimer; rows 2, 5, 6 and the rest each take their
     * value from a different source.
     */
    public static void drawMenuItems()
    {
      GameEngine.drawPanel(2, 27, 98, 1);
      GameEngine.shotTimer = GameEngine.passTimer;
      int i = 0;
      int k = 0;
      // Row y is 30 + 10·(k + 1), except 60 for k 2, plus 10 more for k 6 and 7: k 0..5 give
      // 40..90, k 6 gives 110 and k 7 gives 120.
      for(k = 0;
                  k < GameState.labelIds.length - 2; k++)
        {
          if(k == 2)
            GameEngine.shotTimer = 60;
          else
            GameEngine.shotTimer = 30 + 10 * (k + 1);
          if(k == 7 || k == 6)
            GameEngine.shotTimer += 10;
          
          if(k >=6)
              {
              if (k == 7)
                  {
                  i = GameEngine.shotTimer;
                  }
              }
          // Only rows with y strictly between 32 and 100 are drawn (k 7 needs y - 6 above 32);
          // with the y values above, k 6 and k 7 fall outside this window.
          if(GameEngine.shotTimer > 32 && GameEngine.shotTimer < 100 && k != 7 || k == 7 && GameEngine.shotTimer - 6 > 32 && GameEngine.shotTimer < 100)
          {
            // Of k 2..4 only k 2 draws anything, and its value comes from valueIds indexed by
            // savedSlotB, the same index persistRecord saves, not from texts.
            if(k >= 2 && k <= 4)
            {
              if(k == 2)
                  
                 {
                  drawFieldRow(GameEngine.getString(GameState.labelIds[k]), GameEngine.getString(GameState.valueIds[GameState.savedSlotB]), 2, GameEngine.shotTimer, false);
                  } 
            } else
            if(k != 7)
               {
               if(k == 6)
                {
                    // k 6 draws its label with an empty value that drawFieldRow moves to a second
                    // line.
                    drawFieldRow(GameEngine.getString(GameState.labelIds[k]), "", 2, GameEngine.shotTimer, true);
                } else 
                  if(k == 5)
                  {
                      // k 5 is drawn 20 px above its slot, so y 90 becomes 70.
                      drawFieldRow(GameEngine.getString(GameState.labelIds[k]), GameState.texts[k], 2, GameEngine.shotTimer - 20, false);
                  } 
                   else 
                   {
                     drawFieldRow(GameEngine.getString(GameState.labelIds[k]), GameState.texts[k], 2, GameEngine.shotTimer, false);
                }
                  
               }
          }
        }
    }
    /**
     * Draws the page chosen by GameState.viewType, then in every case, including a viewType with
     * no case, sets refreshPending and queues page viewType + 1 and state 2.
     */
    public static void drawPage()
    {
        ScreenFlow.setMessage(930);
        int k;
        switch(GameState.viewType)
        {
        case 0:
            // Each table gets a header band at y 25 or 86, then five 9 px bands 10 px apart; the
            // first (at 35 and 94) uses a different colour from the four white ones below it.
            GameEngine.drawFilledPanel(2, 25, 124, 9, 42708);
            GameEngine.drawFilledPanel(2, 86, 124, 9, 42708);
            for(k = 0; k < 5; k++)
            {
                if(k == 0)
                {
                    GameEngine.drawFilledPanel(2, 35, 124, 9, -12171706);
                    GameEngine.drawFilledPanel(2, 94, 124, 9, -12171706);
                } else
                {
                    GameEngine.drawFilledPanel(2, 35 + k * 10, 124, 9, 0xffffff);
                    GameEngine.drawFilledPanel(2, 94 + k * 10, 124, 9, 0xffffff);
                }
            }

            GameEngine.drawTextBox(GameEngine.graphics, GameEngine.getString(GameState.headerIds[2]), 5, 26, 0, 1, 3);
            // The upper table spreads 163 px over cols 2, giving one data column; the lower
            // spreads 103 px over cols 5, giving four. drawTable's cols counts the row-label
            // column.
            drawTable(38, 163, 2, GameState.colLabels, GameState.rowLabels, GameState.cellTexts);
            GameEngine.drawTextBox(GameEngine.graphics, GameEngine.getString(GameState.headerIds[1]), 5, 86, 0, 1, 3);
            drawTable(96, 103, 5, GameState.colLabels2, GameState.rowLabels2, GameState.cellTexts2);
            break;

        case 1:
            GameEngine.drawFilledPanel(17, 53, 94, 15, 1796401);
            GameEngine.drawFilledPanel(17, 68, 94, 30, 9803157);
            drawFieldRow(GameEngine.getString(GameState.headerIds[0]), GameEngine.getString(GameState.flagIds[GameEngine.flagS]), 26, 61, true);
            // Draws flagS + 1 glyphs 8 px apart centred on x 62; both branches reduce to px = 62 -
            // 4·cnt, so cnt 3 gives px 50 and glyphs at 50, 58 and 66.
            int cnt = GameEngine.flagS + 1;
            int px = 0;
            if(cnt % 2 == 0)
                px = 62 - (4 * (cnt >> 1) << 1);
            else
                px = 62 - (8 * (cnt >> 1) + 4);
            for(int i = 0; i < cnt; i++)
                GameEngine.menuItems[2].drawGlyphRun(GameEngine.graphics, 29, px + 8 * i, 79, 0);

            break;
        }
        GameState.refreshPending = true;
        GameState.nextPage = GameState.viewType + 1;
        GameState.nextState = 2;
    }

    
    /**
     * Rows whose label text equals string 454 or 563 get the value centred at x 96 and lowered by
     * 10 or 8 px; other values are drawn at markerXOffset. The match is by text, so it relies on
     * getString returning equal strings for those ids.
     */
    public static void drawLabeledRow(String label, String value, int labelX, int rowY, int markerXOffset, boolean highlighted)
    {
        GameEngine.drawTextBox(GameEngine.graphics, label, labelX, rowY, 0, 1, 0);
        int vWidth = GameEngine.measureText(value, 0);
        GameEngine.graphics.setColor(6842729);
        if(highlighted)
        {
            if(label.equals(GameEngine.getString(454)) ||
                label.equals(GameEngine.getString(563)))
            {
                // When highlighted, glyph 36 goes left and glyph 35 right of the centred value,
                // each half the measured width from x 96: a 20 px value puts them at 81 and 106
                // for 454, or 81 and 109 for 563.
                int bx = 96;
                if(label.equals(GameEngine.getString(563)))
                {
                    GameEngine.menuItems[2].drawGlyphRun(GameEngine.graphics, 36, bx - (vWidth >> 1) - 5, rowY + 8, 0);
                    GameEngine.menuItems[2].drawGlyphRun(GameEngine.graphics, 35, bx + (vWidth >> 1) + 3, rowY + 8, 0);
                } else
                {
                    GameEngine.menuItems[2].drawGlyphRun(GameEngine.graphics, 36, bx - (vWidth >> 1) - 5, rowY + 10, 0);
                    GameEngine.menuItems[2].drawGlyphRun(GameEngine.graphics, 35, bx + (vWidth >> 1), rowY + 10, 0);
                }
            } else
            {
                // Other highlighted rows get only glyph 35, half the value width plus 3 px right
                // of markerXOffset, level with the row.
                GameEngine.menuItems[2].drawGlyphRun(GameEngine.graphics, 35, markerXOffset + (vWidth >> 1) + 3, rowY, 0);
            }
        }
        // Special rows draw the value with style 1 when highlighted and 0 otherwise; all other
        // rows always use style 0.
        if(label.equals(GameEngine.getString(454)) ||
            label.equals(GameEngine.getString(563)))
        {
            if(label.equals(GameEngine.getString(563)))
                GameEngine.drawTextBox(GameEngine.graphics, value, 96, rowY + 8, 0, 2, highlighted ? 1 : 0);
            else
                GameEngine.drawTextBox(GameEngine.graphics, value, 96, rowY + 10, 0, 2, highlighted ? 1 : 0);
        } else
        {
            GameEngine.drawTextBox(GameEngine.graphics, value, markerXOffset, rowY, 0, 2, 0);
        }
    }

    /**
     * Draws the label 9 px right of labelX, styled 1 in layoutMode 4097 and 3 otherwise, then the
     * value on the same row or, with secondLine, one button height plus 4 px lower.
     */
    private static void drawFieldRow(String label, String value, int labelX, int rowY, boolean secondLine)
    {
        GameEngine.drawTextBox(GameEngine.graphics, label, labelX + 9, rowY, 0, 1, GameState.layoutMode == 4097 ? 1 : 3);
        if(secondLine)
            rowY += GameEngine.buttonSize[0] + 4;
        GameEngine.measureText(label, 0);
        int off = 0;
        // Value x shift by layoutMode: 60 for 4097, 4 for 4100, otherwise 0. With labelX 2 in mode
        // 4097 the label sits at 11 and the value at 71.
        if(GameState.layoutMode == 4097)
            off = 60;
        else
        if(GameState.layoutMode == 4100)
            off = 4;
        GameEngine.drawTextBox(GameEngine.graphics, value, labelX + 9 + off, rowY, 0, 1, 1);
    }

    /**
     * Draws four rows under a header row; cols includes the row-label column, so cols - 1 data
     * columns are drawn and cells must hold at least 4·(cols - 1) strings, read row by row.
     */
    private static void drawTable(int startY, int areaW, int cols, int colIds[], int rowIds[], String cells[])
    {
        Archive.fillRect(GameEngine.graphics, 0, 0, 128, 160);
        // Integer width: for drawPage's lower table 103 / 5 = 20, so columns step 25 px.
        int colW = areaW / cols;
        for(int r = 1; r < 5; r++)
            GameEngine.drawTextBox(GameEngine.graphics, GameEngine.getString(rowIds[r - 1]), 5, startY - 2 + r * 10, 0, 1, 0);

        // Column x is 25 + c·(colW + 5), shifted -32 when cols is below 4; with cols 4 or more
        // only c 4 shifts (-7 headers, -2 cells), so lower-table headers land at 50, 75, 100 and
        // 118.
        for(int c = 1; c < cols; c++)
            GameEngine.drawTextBox(GameEngine.graphics, GameEngine.getString(colIds[c - 1]), 25 + c * (colW + 5) + (cols >= 4 ? c != 4 ? 0 : -7 : -32), startY - 2, 0, 4, 1);

        for(int r = 1; r < 5; r++)
        {
            // Cell index (r - 1)·(cols - 1) + c - 1: with cols 5, row 2 column 3 reads cells[6].
            // Rows sit at startY - 2 + 10·r.
            for(int c = 1; c < cols; c++)
                GameEngine.drawTextBox(GameEngine.graphics, cells[(r - 1) * (cols - 1) + c - 1], 25 + c * (colW + 5) + (cols >= 4 ? c != 4 ? 0 : -2 : -32), (startY - 2) + r * 10, 0, 4, 2);

        }

    }

    /**
     * Handles one frame of input in three modes: multi-tap letters when allowLetters, digits when
     * quitRequested is on without letters, otherwise stepping a number within 0..transferBudget.
     */
    public static void handleTextInput(boolean allowLetters)
    {
        // Key action 512 toggles digit entry; altLayout then mirrors whether either typing mode is
        // active.
        if(GameEngine.handleKeyAction(512))
            GameEngine.quitRequested = !GameEngine.quitRequested;
        if(allowLetters || GameEngine.quitRequested)
            GameEngine.altLayout = true;
        else
            GameEngine.altLayout = false;
        // Letters allow 8 characters, digits 6; the <= test below still lets a key through at the
        // limit, where it sets saveDirty instead of appending.
        int maxLen = allowLetters ? 8 : 6;
        if(allowLetters || GameEngine.quitRequested)
        {
            if(GameEngine.inputMask != 0 && GameEngine.outputBuffer.length() <= maxLen)
            {
                int keyIdx = -2;
                long now = 0L;
                int fast = GameEngine.inputMask;
                // The first matching mask bit picks the key: 0x400 gives 0 and 0x40000 through
                // 0x4000000 give 1 to 9; no match leaves -2, which the test below rejects.
                if((fast & 0x400) != 0)
                    keyIdx = 0;
                else
                if((fast & 0x40000) != 0)
                    keyIdx = 1;
                else
                if((fast & 0x80000) != 0)
                    keyIdx = 2;
                else
                if((fast & 0x100000) != 0)
                    keyIdx = 3;
                else
                if((fast & 0x200000) != 0)
                    keyIdx = 4;
                else
                if((fast & 0x400000) != 0)
                    keyIdx = 5;
                else
                if((fast & 0x800000) != 0)
                    keyIdx = 6;
                else
                if((fast & 0x1000000) != 0)
                    keyIdx = 7;
                else
                if((fast & 0x2000000) != 0)
                    keyIdx = 8;
                else
                if((fast & 0x4000000) != 0)
                    keyIdx = 9;
                // Gap since the previous pass, updated even for keys that are then rejected.
                now = System.currentTimeMillis() - GameState.lastKeyTime;
                GameState.lastKeyTime = System.currentTimeMillis();
                // Digit mode accepts keys 0 to 9, letter mode only 2 to 9, and no key is taken
                // while saveDirty is set after the buffer filled.
                if((keyIdx >= 0 && keyIdx <= 9 && !allowLetters && GameEngine.quitRequested || keyIdx >= 2 && keyIdx <= 9 && allowLetters) && !GameEngine.saveDirty)
                {
                    GameEngine.playTrack(11);
                    if(GameEngine.inputMask == GameState.lastKeyCode && allowLetters)
                    {
                        // Repeats of the same key within 200 ms are ignored by restoring
                        // inputMask; 200 to 1200 ms cycles the last character; 1200 ms or more
                        // appends a new one or, at maxLen, sets saveDirty.
                        if(GameEngine.inputMask == GameState.lastKeyCode && now > 200L)
                        {
                            if(now < 1200L)
                            {
                                if(allowLetters)
                                {
                                    // Cycles over every entry but the last of the key's set, the
                                    // last being the one digit mode appends; with 4 entries
                                    // charCycle runs 1, 2, 0, 1.
                                    GameState.charCycle = ++GameState.charCycle % (GameState.charSets[keyIdx].length - 1);
                                    int len = GameEngine.outputBuffer.length();
                                    GameEngine.outputBuffer.setCharAt(len != 0 ? len - 1 : 0, GameState.charSets[keyIdx][GameState.charCycle]);
                                }
                            } else
                            if(GameEngine.outputBuffer.length() == maxLen)
                            {
                                GameEngine.saveDirty = true;
                            } else
                            {
                                GameState.charCycle = 0;
                                if(allowLetters)
                                    GameEngine.outputBuffer.append(GameState.charSets[keyIdx][0]);
                                else
                                    GameEngine.outputBuffer.append(GameState.charSets[keyIdx][GameState.charSets[keyIdx].length - 1]);
                            }
                        } else
                        {
                            GameEngine.inputMask = GameState.lastKeyCode;
                        }
                    } else
                    if(GameEngine.outputBuffer.length() < maxLen)
                    {
                        GameState.charCycle = 0;
                        // A new key appends its set's first entry in letter mode and its last
                        // entry in digit mode.
                        if(allowLetters)
                            GameEngine.outputBuffer.append(GameState.charSets[keyIdx][0]);
                        else
                            GameEngine.outputBuffer.append(GameState.charSets[keyIdx][GameState.charSets[keyIdx].length - 1]);
                    } else
                    {
                        GameEngine.saveDirty = true;
                    }
                    // Remembering the accepted mask lets the next call spot a repeat; rejected
                    // keys reset it to -1 so they never count as one.
                    GameState.lastKeyCode = GameEngine.inputMask;
                } else
                {
                    GameState.lastKeyCode = -1;
                }
            }
        } else
        {
            // The step is a quarter of the buffer's leading place value, at least 5: "1250" gives
            // 1000 / 4 = 250, and "40" gives 10 / 4 = 2, raised to 5.
            int step = 0;
            int value = 0;
            if(GameEngine.outputBuffer.length() > 0)
                value = Integer.parseInt(GameEngine.outputBuffer.toString());
            int mul = 1;
            for(int i = 0; i < GameEngine.outputBuffer.length() - 1; i++)
                mul *= 10;

            step = mul / 4;
            if(step < 5)
                step = 5;
            if(GameEngine.outputBuffer.length() > 0)
                value = Integer.parseInt(GameEngine.outputBuffer.toString());
            if(GameEngine.inputMask != 0)
            {
                // scrollPos is set to scrollBase less 12 times the slot value, then reduced by
                // value - oldCount, which leaves scrollPos = scrollBase - value whatever oldCount
                // was.
                int oldCount = GameEngine.findSlotValue(GameState.selectedSlot, -1) * 12;
                GameState.scrollPos = GameState.scrollBase - oldCount;
                // Flag 32772 raises the value, wrapping past transferBudget to 0; flag 131136
                // lowers it, wrapping below 0 to transferBudget.
                if(GameEngine.hasFlag(32772))
                {
                    value += step;
                    if(value > GameEngine.transferBudget)
                        value = 0;
                    MatchScreen.setNumberText(value);
                } else
                if(GameEngine.hasFlag(131136))
                {
                    value -= step;
                    if(value < 0)
                        value = GameEngine.transferBudget;
                    MatchScreen.setNumberText(value);
                }
                GameState.scrollPos -= value - oldCount;
            }
        }
        // Key action 134217792 deletes the last character in either typing mode and clears
        // saveDirty so typing resumes; otherwise inputConsumed clears after 1200 ms with no key.
        if((!allowLetters && GameEngine.quitRequested || allowLetters) && GameEngine.handleKeyAction(134217792) && GameEngine.outputBuffer.length() > 0)
        {
            GameEngine.saveDirty = false;
            GameEngine.outputBuffer.deleteCharAt(GameEngine.outputBuffer.length() - 1);
            GameState.inputConsumed = true;
        } else
        if(System.currentTimeMillis() - GameState.lastKeyTime > 1200L)
            GameState.inputConsumed = false;
    }
    /**
     * doSave writes both names and both slot indexes to record 1; with neither flag they are read
     * back into texts, savedSlotA and savedSlotB; reload alone only opens, creating the store if
     * absent, and closes it.
     */
    public static void persistRecord(boolean doSave, boolean reload)
    {
        // Any exception is swallowed, so a failed save or load is silent, though the store is
        // still closed.
        RecordStore db = null;
        try
        {
            db = RecordStore.openRecordStore("minfo", true);
            if(doSave)
            {
                // Lengths are in bytes, two per char. Bytes 0 and 1 hold them, names follow high
                // byte first, then five bytes from base = 2 + len1 + len2, slots at base + 3 and +
                // 4; names "AB" and "CDE" put the slots at 15 and 16. Both names together fit 60
                // bytes only up to 26 chars.
                GameEngine.nameLen1 = GameState.texts[0].toCharArray().length << 1;
                GameEngine.nameLen2 = GameState.texts[1].toCharArray().length << 1;
                GameEngine.saveBuffer = new byte[60];
                GameEngine.saveBuffer[0] = (byte)GameEngine.nameLen1;
                GameEngine.saveBuffer[1] = (byte)GameEngine.nameLen2;
                for(int i = 0; i < GameEngine.nameLen1 >> 1; i++)
                {
                    GameEngine.saveBuffer[2 + (i << 1)] = (byte)(GameState.texts[0].charAt(i) >> 8);
                    GameEngine.saveBuffer[2 + (i << 1) + 1] = (byte)GameState.texts[0].charAt(i);
                }

                for(int i = 0; i < GameEngine.nameLen2 >> 1; i++)
                {
                    GameEngine.saveBuffer[2 + (i << 1) + GameEngine.nameLen1] = (byte)(GameState.texts[1].charAt(i) >> 8);
                    GameEngine.saveBuffer[2 + (i << 1) + 1 + GameEngine.nameLen1] = (byte)GameState.texts[1].charAt(i);
                }

                // Bytes base to base + 2 are not written here, so they are saved as 0 from the
                // fresh array.
                GameEngine.saveBuffer[2 + GameEngine.nameLen1 + GameEngine.nameLen2 + 3] = (byte)GameState.savedSlotA;
                GameEngine.saveBuffer[2 + GameEngine.nameLen1 + GameEngine.nameLen2 + 4] = (byte)GameState.savedSlotB;
                // An empty store gets record 1 from addRecord, as record stores number records
                // from 1; setRecord then writes the same bytes over it.
                if(db.getNumRecords() <= 0)
                    db.addRecord(GameEngine.saveBuffer, 0, 60);
                db.setRecord(1, GameEngine.saveBuffer, 0, 60);
                GameEngine.saveBuffer = null;
            } else
            if(!reload)
            {
                GameEngine.saveBuffer = new byte[60];
                db.getRecord(1, GameEngine.saveBuffer, 0);
                GameEngine.nameLen1 = GameEngine.saveBuffer[0];
                GameEngine.nameLen2 = GameEngine.saveBuffer[1];
                char chars1[] = new char[GameEngine.nameLen1 >> 1];
                for(int i = 0; i < GameEngine.nameLen1 >> 1; i++)
                    chars1[i] = (char)(GameEngine.saveBuffer[2 + (i << 1)] << 8 | GameEngine.saveBuffer[2 + (i << 1) + 1] & 0xff);

                GameState.texts[0] = new String(chars1);
                char chars2[] = new char[GameEngine.nameLen2 >> 1];
                for(int i = 0; i < GameEngine.nameLen2 >> 1; i++)
                    chars2[i] = (char)(GameEngine.saveBuffer[2 + (i << 1) + GameEngine.nameLen1] << 8 | GameEngine.saveBuffer[2 + (i << 1) + 1 + GameEngine.nameLen1] & 0xff);

                GameState.texts[1] = new String(chars2);
                // base holds an offset added to 1947; base + 1 and base + 2 show one higher,
                // padded to two digits, so 4 becomes "05".
                GameState.texts[2] = (1947 + GameEngine.saveBuffer[2 + GameEngine.nameLen1 + GameEngine.nameLen2]) + "";
                String d = (GameEngine.saveBuffer[2 + GameEngine.nameLen1 + GameEngine.nameLen2 + 1] + 1) + "";
                if(d.length() == 1)
                    d = "0" + d;
                GameState.texts[3] = d;
                d = (GameEngine.saveBuffer[2 + GameEngine.nameLen1 + GameEngine.nameLen2 + 2] + 1) + "";
                if(d.length() == 1)
                    d = "0" + d;
                GameState.texts[4] = d;
                // The slot bytes pick the display texts from statusIds and valueIds and are also
                // restored as savedSlotA and savedSlotB.
                GameState.texts[6] = GameEngine.getString(GameState.statusIds[GameEngine.saveBuffer[(2 + GameEngine.nameLen1 + GameEngine.nameLen2 + 3)]]);
                GameState.texts[5] = GameEngine.getString(GameState.valueIds[GameEngine.saveBuffer[(2 + GameEngine.nameLen1 + GameEngine.nameLen2 + 4)]]);
                GameState.savedSlotA = GameEngine.saveBuffer[(2 + GameEngine.nameLen1 + GameEngine.nameLen2 + 3)];
                GameState.savedSlotB = GameEngine.saveBuffer[(2 + GameEngine.nameLen1 + GameEngine.nameLen2 + 4)];
            }
            db.closeRecordStore();
            GameEngine.saveBuffer = null;
        }
        catch(Exception e)
        {
            try
            {
                if(db != null)
                    db.closeRecordStore();
            }
            catch(Exception e2) { }
        }
    }

    /**
     * Bits 1-3, 4-5, 7-9 and 11-12 each become a 3-bit pattern in the low byte of one of four
     * codes whose high byte (1, 2, 4, 8) tags the group; bits 0, 6, 10 and 13 add fixed strings.
     */
    private static String describeModifiers(int state)
    {
        String out = "";
        if((state & 1) != 0)
            out = out + GameEngine.getString(388);
        int codes[];
        (codes = new int[4])[0] = 256;
        int k;
        // Patterns: bits 1, 2, 3 give 1, 2, 4; bits 4, 5 give 2, 4; bits 7, 8, 9 give 1, 2, 4;
        // bits 11, 12 give 2, 4.
        for(k = 1; k < 4; k++)
            if((state & 1 << k) != 0)
                codes[0] |= 1 << ((k - 1) % 4) & 0xff;

        codes[1] = 512;
        for(k = 4; k < 6; k++)
            if((state & 1 << k) != 0)
                codes[1] |= 1 << ((k - 3) % 7) & 0xff;

        codes[2] = 1024;
        for(k = 7; k < 10; k++)
            if((state & 1 << k) != 0)
                codes[2] |= 1 << ((k - 7) % 7) & 0xff;

        codes[3] = 2048;
        for(k = 11; k < 13; k++)
            if((state & 1 << k) != 0)
                codes[3] |= 1 << ((k - 10) % 7) & 0xff;

        // Every pair is compared; an earlier group with the same pattern as a later one moves its
        // tag into the later group's high byte and is cleared, so bits 2 and 5 leave codes[1] =
        // 0x302 and codes[0] = 0.
        for(k = 1; k < codes.length; k++)
        {
            for(int j = 0; j < codes.length - k; j++)
                if((codes[j] & 0xff) == (codes[j + k] & 0xff))
                {
                    codes[j + k] |= codes[j] & 0xff00;
                    codes[j] = 0;
                }

        }

        int prefix;
        String buffer;
        // Each non-empty group prints its base string's tail, prefixed by first characters chosen
        // by its low bits and by tails of merged groups joined with "/"; bits 1 and 2 give 794's
        // first char, 793's first char, then 793's tail.
        if((prefix = codes[0] & 0xff) != 0)
        {
            buffer = GameEngine.getString(793).substring(1);
            if((prefix & 1) != 0)
                buffer = GameEngine.getString(793).substring(0, 1) + buffer;
            if((prefix & 2) != 0)
                buffer = GameEngine.getString(794).substring(0, 1) + buffer;
            if((prefix & 4) != 0)
                buffer = GameEngine.getString(795).substring(0, 1) + buffer;
            out = out + buffer + " ";
        }
        if((prefix = codes[1] & 0xff) != 0)
        {
            buffer = GameEngine.getString(796).substring(1);
            if((codes[1] >> 8 & 0xff & 1) != 0)
                buffer = GameEngine.getString(793).substring(1) + "/" + buffer;
            if((prefix & 2) != 0)
                buffer = GameEngine.getString(796).substring(0, 1) + buffer;
            if((prefix & 4) != 0)
                buffer = GameEngine.getString(797).substring(0, 1) + buffer;
            out = out + buffer + " ";
        }
        if((state & 0x40) != 0)
            out = out + GameEngine.getString(798) + " ";
        if((prefix = codes[2] & 0xff) != 0)
        {
            buffer = GameEngine.getString(799).substring(1);
            if((codes[2] >> 8 & 0xff & 2) != 0)
                buffer = GameEngine.getString(796).substring(1) + "/" + buffer;
            if((codes[2] >> 8 & 0xff & 1) != 0)
                buffer = GameEngine.getString(793).substring(1) + "/" + buffer;
            if((prefix & 1) != 0)
                buffer = GameEngine.getString(799).substring(0, 1) + buffer;
            if((prefix & 2) != 0)
                buffer = GameEngine.getString(800).substring(0, 1) + buffer;
            if((prefix & 4) != 0)
                buffer = GameEngine.getString(801).substring(0, 1) + buffer;
            out = out + buffer + " ";
        }
        if((state & 0x400) != 0)
            out = out + GameEngine.getString(802) + " ";
        if((prefix = codes[3] & 0xff) != 0)
        {
            buffer = GameEngine.getString(803).substring(1);
            if((codes[3] >> 8 & 0xff & 4) != 0)
                buffer = GameEngine.getString(799).substring(1) + "/" + buffer;
            if((codes[3] >> 8 & 0xff & 2) != 0)
                buffer = GameEngine.getString(796).substring(1) + "/" + buffer;
            if((codes[3] >> 8 & 0xff & 1) != 0)
                buffer = GameEngine.getString(793).substring(1) + "/" + buffer;
            if((prefix & 2) != 0)
                buffer = GameEngine.getString(803).substring(0, 1) + buffer;
            if((prefix & 4) != 0)
                buffer = GameEngine.getString(804).substring(0, 1) + buffer;
            out = out + buffer + " ";
        }
        if((state & 0x2000) != 0)
            out = out + GameEngine.getString(805) + " ";
        return out.trim();
    }

    /**
     * Returns string 792 + bit for the first set bit in the order 13, 6 to 12, 1 to 5, 0, the
     * picker jumping at i 0, 1, 8 and 13; with none of bits 0 to 13 set it returns "ERR".
     */
    public static String firstFlagName(int state)
    {
        int picker = 0;
        for(int i = 0; i < 14; i++)
        {
            if(i == 0)
                picker = 13;
            else
            if(i == 1)
                picker = 6;
            else
            if(i == 8)
                picker = 1;
            else
            if(i == 13)
                picker = 0;
            if((state & 1 << picker) != 0)
                return GameEngine.getString(picker + 792);
            picker++;
        }

        return "ERR";
    }

    /**
     * Averages seven terms by integer division: the larger of stats 0 and 1 plus stats 2 to 7,
     * each masked to 0..127. Stats 50, 60 and six 70s give (60 + 420) / 7 = 68.
     */
    public static int averageStat(int base)
    {
        byte vals[] = new byte[8];
        int sum = 0;
        for(int i = 0; i <= 7; i++)
        {
            vals[i] = (byte)(GameEngine.computeStat(base, i) & 0x7f);
            if(i > 0)
                if(i == 1)
                {
                    int max = vals[0] <= vals[1] ? vals[1] : vals[0];
                    sum += max;
                } else
                {
                    sum += vals[i];
                }
        }

        return sum / 7;
    }

    /**
     * Draws modifier text, average and percentage for one entry at y 73, 49 and 33, and when
     * lastKey is not -1 the same for a second entry 8 px lower.
     */
    protected static void drawStats(int cellIdx)
    {
        int sIdx = -1;
        int sState = -1;
        if(GameEngine.lastKey != -1)
        {
            sIdx = GameEngine.getCellId(cellIdx, GameEngine.lastKey);
            // bufferB records are 5 bytes; byte 4, read unsigned, indexes flagMasks for the mask
            // describeModifiers takes.
            sState = GameEngine.flagMasks[GameEngine.bufferB[sIdx * 5 + 4] & 0xff];
        }
        // cellIdx -1 takes the entry from focusCells at focusState instead of getCellId.
        int act = cellIdx != -1 ? GameEngine.getCellId(cellIdx, GameEngine.focusState) : (int)GameState.focusCells[GameEngine.focusState];
        int and = GameEngine.flagMasks[GameEngine.bufferB[act * 5 + 4] & 0xff];
        if(GameState.layoutMode == 1048586)
        {
            int tier = GameState.tierHint;
        }
        String action = describeModifiers(and);
        String historical = null;
        if(sState != -1)
            historical = describeModifiers(sState);
        GameEngine.drawTextBox(GameEngine.graphics, GameEngine.getString(365), 54, 65, 0, 1, 0);
        GameEngine.drawTextBox(GameEngine.graphics, "" + action, 125, 73, 0, 4, 1);
        if(historical != null)
            GameEngine.drawTextBox(GameEngine.graphics, "" + historical, 125, 81, 0, 4, 1);
        byte vec[] = new byte[8];
        int sum = 0;
        // Same average as averageStat but without the 0x7f mask.
        for(int i = 0; i <= 7; i++)
        {
            vec[i] = GameEngine.computeStat(act, i);
            if(i > 0)
                if(i == 1)
                {
                    int max = vec[0] <= vec[1] ? vec[1] : vec[0];
                    sum += max;
                } else
                {
                    sum += vec[i];
                }
        }

        int avg = sum / 7;
        GameEngine.drawTextBox(GameEngine.graphics, GameEngine.getString(879), 54, 49, 0, 1, 0);
        String avgStr = Integer.toString(avg);
        // Style by average: up to 69 gives 1, 70 to 79 gives 2, 80 to 89 gives 0, 90 or more gives
        // 2.
        GameEngine.drawTextBox(GameEngine.graphics, avgStr, 125, 49, 0, 4, avg <= 89 ? avg <= 79 ? avg <= 69 ? 1 : 2 : 0 : 2);
        if(GameEngine.lastKey != -1)
        {
            int sum2 = 0;
            for(int i = 0; i <= 7; i++)
            {
                vec[i] = GameEngine.computeStat(sIdx, i);
                if(i > 0)
                    if(i == 1)
                    {
                        int max = vec[0] <= vec[1] ? vec[1] : vec[0];
                        sum2 += max;
                    } else
                    {
                        sum2 += vec[i];
                    }
            }

            int avg2 = sum2 / 7;
            String avgStr2 = "" + avg2;
            GameEngine.drawTextBox(GameEngine.graphics, avgStr2, 125, 57, 0, 4, avg2 <= 89 ? avg2 <= 79 ? avg2 <= 69 ? 1 : 2 : 0 : 2);
        }
        String nm = null;
        String df = null;
        // Shows 99 unless cellIdx equals emptySlot, where stat 0 is read; single digits get a
        // leading zero, so 7 prints "07%".
        int pct = 99;
        if(cellIdx == GameEngine.emptySlot)
            pct = GameEngine.getStat(act, 0);
        nm = (pct < 10 ? "0" : "") + pct + "%";
        if(GameEngine.lastKey != -1)
        {
            int pct2 = 99;
            if(cellIdx == GameEngine.emptySlot)
                pct2 = GameEngine.getStat(sIdx, 0);
            df = (pct2 < 10 ? "0" : "") + pct2 + "%";
        }
        GameEngine.drawTextBox(GameEngine.graphics, GameEngine.getString(366), 54, 33, 0, 1, 0);
        GameEngine.drawTextBox(GameEngine.graphics, nm, 125, 33, 0, 4, 1);
        if(df != null)
            GameEngine.drawTextBox(GameEngine.graphics, "" + df, 125, 41, 0, 4, 1);
    }

    public static void refreshScreen()
    {
        int scope = GameState.layoutMode;
        GameState.applyLayout(95, true);
    }
    
}
