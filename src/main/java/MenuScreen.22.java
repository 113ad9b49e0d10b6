/*
 * Runs a repeated pass over a shared history of byte-array records and keeps a small
 * pending-selection state for the menu. processRecords walks the history from the highest index
 * down and sends each record through four guarded stages. The first removes settled records, the
 * second checks type-specific fields, the third is a per-type switch that may resolve battles,
 * change cell flags, scores or totals and re-queue the record, and the last advances the record's
 * step counter. start stores a view mode and copies screenState into armySelected, and
 * consumeSelection later forwards that value to onCommand once and clears it.
 */
import java.util.Hashtable;

public final class MenuScreen extends GameCanvas
{

    private static int[] valueTable;
    private static short[][] shortTables;
    private static byte[][] byteTables;
    public static int screenState;
    static int activeMode;
    private static boolean primaryFlag;
    private static boolean secondaryFlag;
    public static boolean enabled;
    public static byte stateCode;
    
    
    static short[] shortValues;
    private static Hashtable blockedSlots;
    public static int historyCount;
    /**
     * Holds the record being handled by processRecords; every stage reads and writes it, and
     * because it is static the last record handled stays here after the loop ends.
     */
    private static byte arrayReachables[];
    /**
     * Set only by start; isArmySelectedInViewMode treats the value 1 as its special view.
     */
    private static byte viewMode;
    public static int playerToAct;
    public static int battleCount;
    private static boolean timerRun;
    private static boolean viewList;
    /**
     * Pending command code copied from screenState by start; zero means nothing is pending, and
     * consumeSelection resets it to zero after use.
     */
    private static int armySelected;
    private static boolean viewPower;
    /**
     * Only grows, by the int at offset 5 of a type-2 record when case 2 first marks that record
     * with 99.
     */
    static int accumulatedTotal;
    private static boolean res;
    
   
    
    /**
     * Record layout as read here: byte 0 is the type, shorts at 1 and 23 are two player indices,
     * short at 3 is a cell, ints at 5 and 11 are amounts, byte 15 is a result, byte 16 a step
     * counter, byte 17 a status, bytes 18 and 19 a game-state snapshot, byte 20 a sub-step and
     * byte 21 a final flag.
     */
    private static void processRecords()
    {
        // i and j start equal and drop together, so they always name the same index; removals use
        // either one.
        int i = historyCount - 1;
        // percorre os registros do histórico do último para o primeiro
        for(int j = historyCount - 1; i >= 0; i--, j--)
        {
            // Stays -1 when the first stage throws, so that record falls to the default case of
            // the switch.
            byte byte0 = -1;
            int flag = 0;
            // Each stage has its own try block, so an exception only ends that stage and the next
            // stage still runs on the same record.
            try
            {
                // Skips indices that are now outside the history or hold no record.
                if(j >= historyCount || getHistoryEntry(j) == null)
                    continue;
                arrayReachables = getHistoryEntry(j);
                // Records flagged final by case 3 are left alone on every later pass.
                if(arrayReachables[21] == 1)
                    continue;
                byte0 = arrayReachables[0];
            }
            catch(Exception exception) { }
            try
            {
                // A record whose step counter has reached 2 leaves the pass here; when either of
                // its players is the local player it may be removed, and in every case the
                // continue skips the switch and the counter update.
                if(byte0 > 0 && arrayReachables[16] >= 2)
                {
                    if((GameCanvas.readShort(arrayReachables, 1) & 0xffff) == GameCanvas.playerIndex || (GameCanvas.readShort(arrayReachables, 23) & 0xffff) == GameCanvas.playerIndex)
                    {
                        if(byte0 <= 6)
                        {
                            removeHistoryAt(j);
                        }
                        else
                        if(byte0 == 2 && arrayReachables[9] == 1)
                        {
                            arrayReachables[9] = 0;
                        }
                        else
                        if(byte0 == 5 && arrayReachables[9] == -1)
                        {
                            arrayReachables[9] = 0;
                        }
                        else
                        if(byte0 == 4)
                        {
                            removeHistoryAt(j);
                        }
                    }
                    continue;
                }
            }
            catch(Exception exception1) { }
            try
            {
                // Type-15 records with byte 4 outside 0..2 and status at most 3 get byte 4 reset
                // to 1.
                if(byte0 == 15 && (arrayReachables[4] > 2 || arrayReachables[4] < 0) && arrayReachables[17] <= 3)
                {
                    arrayReachables[4] = 1;
                }
                
                if(byte0 == 7)
                {
                    // Type-7 records survive only while their counter is negative and their cell
                    // belongs to the local player.
                    if(arrayReachables[16] >= 0 || GameCanvas.getCellOwner(GameCanvas.readShort(arrayReachables, 3)) != GameCanvas.playerIndex)
                    {
                        removeHistoryAt(j);
                        continue;
                    }
                }
                if(GameCanvas.gameState != 0 && GameCanvas.gameState != 1)
                {
                    int i1 = GameCanvas.gameState;
                }
            }
            catch(Exception exception2) { }
            try
            {
                switch(byte0)
                {
                case 1:
                    // In game states 2 and 7 the record is kept and its sub-step cleared; in any
                    // other state it is removed, and it sends command 2 first when its sub-step
                    // was -1.
                    if(GameCanvas.gameState == 2 || GameCanvas.gameState == 7)
                    {
                        arrayReachables[20] = 0;
                    }
                    else
                    {
                        if(arrayReachables[20] == -1)
                        {
                            dispatchDefault(2, -1, -1, -1, 1);
                            arrayReachables[20] = 0;
                        }
                        removeHistoryAt(i);
                    }
                    break;
                case 2:
                    if(arrayReachables[10] == 1)
                    { 
                        // Writing 99 into byte 9 makes this branch run once per record. The flag
                        // update keeps the low nibble and sets bits 0x20 and 0x80, e.g. 0x3A
                        // becomes 0xAA.
                        if(arrayReachables[9] != 99 && arrayReachables[20] == -1)
                        {
                            arrayReachables[20] = 3;
                            short unit = GameCanvas.readShort(arrayReachables, 3);
                            GameCanvas.setCellFlags(unit, GameCanvas.getCellFlags(unit) & 0xf | 0x20 | 0x80);
                            arrayReachables[9] = 99;
                            accumulatedTotal += GameCanvas.readInt(arrayReachables, 5);
                        }
                    }
                    break;
                case 3:
                    if(arrayReachables[16] != 0)
                    {
                        // The record is removed first; a final one is dropped for good, otherwise
                        // it is stamped with a result and game-state snapshot and pushed back.
                        removeHistoryAt(i);
                        if(arrayReachables[21] == 1)
                            break;
                        int i1 = applyCommandResult(arrayReachables);
                        arrayReachables[15] = (byte)i1;
                        arrayReachables[0] = (byte)byte0;
                        arrayReachables[18] = (byte)GameCanvas.gameState;
                        arrayReachables[19] = (byte)GameCanvas.gameSubState;
                        if(arrayReachables[15] != 2)
                            arrayReachables[21] = 1;
                        pushHistory(arrayReachables);
                    }
                    break;
                case 4:
                    // Removed and answered with command 5 only when the second player is someone
                    // other than the local player.
                    if((GameCanvas.readShort(arrayReachables, 23) & 0xffff) != GameCanvas.playerIndex)
                    {
                        removeHistoryAt(i);
                        dispatchDefault(5, -1, -1, -1, 1);
                    }
                    break;
                case 5:
                    // A pending byte 9 of -1 is cleared in game states 2 and 7; in other states,
                    // with a counter other than -1, the record is removed and command 6 is sent.
                    if(arrayReachables[9] == -1 && (GameCanvas.gameState == 2 || GameCanvas.gameState == 7))
                    {
                        arrayReachables[9] = 0;
                    }
                    else
                    if(arrayReachables[9] == -1 && arrayReachables[16] != -1)
                    {
                        removeHistoryAt(i);
                        dispatchDefault(6, -1, -1, -1, 1);
                    }
                    break;
                case 6:
                    if(arrayReachables[15] != 99)
                    {
                        int i1 = GameCanvas.readShort(arrayReachables, 1) & 0xffff;
                        int j1 = GameCanvas.readShort(arrayReachables, 23) & 0xffff;
                        short unit = GameCanvas.readShort(arrayReachables, 3);
                        int l1 = GameCanvas.readInt(arrayReachables, 11);
                        // Only results above 1 are resolved as a battle; a result of 0 for the
                        // local player just sets the cell flags the same way as case 2.
                        if((arrayReachables[15] & 0xff) > 1)
                        {
                            int 
                            i2 = GameCanvas.resolveBattle(unit, j1, i1, GameCanvas.readInt(arrayReachables, 5), l1, arrayReachables[17]);
                            int currAxcumulade = GameCanvas.readInt(arrayReachables, 5);
                            // A negative battle result sends two notices when the second player is
                            // local; a result of 0, 1 or 2 sends command 65 and sets the counter
                            // to 2, so the first stage handles the record on the next pass.
                            if(i2 < 0)
                            {
                                if(j1 == GameCanvas.playerIndex)
                                {
                                    dispatchWithOffsets(63, 587, -1, i1, -1, unit, -1, arrayReachables[10], currAxcumulade, -1);
                                    dispatchWithOffsets(61, 585, -1, -1, -1, unit, -1, -1, currAxcumulade, -1);
                                }
                            } else
                            {
                                if(j1 == GameCanvas.playerIndex && i2 >= 0 && i2 < 3)
                                {
                                    if(arrayReachables[0] == 3 && arrayReachables[15] == 1)
                                    {
                                        arrayReachables[15] = -1;
                                    }
                                    dispatchWithOffsets(65, byte0, i1, j1, i2, unit, -1, -1, -1, -1);
                                    arrayReachables[16] = 2;
                                }
                                GameCanvas.refreshCell(unit, 2);
                            }
                        }
                        else
                        if(arrayReachables[15] == 0 && (GameCanvas.readShort(arrayReachables, 23) & 0xffff) == GameCanvas.playerIndex)
                        {
                            GameCanvas.setCellFlags(unit, GameCanvas.getCellFlags(unit) & 0xf | 0x20 | 0x80);
                        }
                    }
                    break;
                case 7:
                {
                    // First visit only: the counter moves from -1 to 0. When the local reserve
                    // cannot cover the power minus the cell's strength, for example power 10,
                    // strength 4 and reserve 5, since 5 < 6, the counter is set to 3, command 23
                    // is sent and the record stays unchanged.
                    if(arrayReachables[16] == -1)
                    {
                        short unit =  GameCanvas.readShort(arrayReachables, 3);
                        int power = GameCanvas.readInt(arrayReachables, 11);
                        int k3 = GameCanvas.getCellStrength(unit, -1);
                        arrayReachables[16] = 0;
                         
                        if(GameCanvas.getReserve(GameCanvas.playerIndex) < power - k3)                             
                        {
                            arrayReachables[16] = 3;
                            dispatchDefault(23, unit, power, arrayReachables[17], 1);
                            break;
                        }
                    }
                    int j3 = GameCanvas.readShort(arrayReachables, 1) & 0xffff;
                    short unit2 = GameCanvas.readShort(arrayReachables, 3);
                    int power2 = GameCanvas.readInt(arrayReachables, 11);
                    byte status = arrayReachables[17];
                    int k4 = computeScore(unit2, power2, status, j3, j3, false);
                    // abaixo de 50 falha sempre; entre 50 e 54 falha em metade dos casos
                    if(k4 < 55 && (k4 < 50 || (GameCanvas.random.nextInt() & 1) == 0))
                    {
                        arrayReachables[15] = 0;
                        GameCanvas.setCellValue(unit2, 3, 0);
                    }
                    else
                    {
                        int k5 = GameCanvas.getCellStrength(unit2, -1);
                        // On success the score gains scoreFor of the power added beyond the cell's
                        // strength, and the score itself is kept as the result.
                        GameCanvas.score += GameCanvas.scoreFor(power2 - k5);
                        arrayReachables[15] = (byte)k4;
                        int cellInfo;
                        // The owner sits in bits 8 to 23 and the slot in the low byte: 0x050203
                        // gives owner 0x502 and slot 3.
                        int i6 = (cellInfo = GameCanvas.getCellInfo(unit2)) >> 8 & 0xffff;
                        int j6 = cellInfo & 0xff;
                        if(i6 == GameCanvas.playerIndex)
                            GameCanvas.storedPower[j6] = power2;
                        GameCanvas.setCellValue(unit2, 3, status);
                        GameCanvas.setCellFlags(unit2, 0);
                    }
                    // Whatever the outcome, the record is removed, stamped with the current game
                    // state and pushed back.
                    removeHistoryAt(i);
                    arrayReachables[18] = (byte)GameCanvas.gameState;
                    arrayReachables[19] = (byte)GameCanvas.gameSubState;
                    pushHistory(arrayReachables);
                    break;
                }
                case 23:
                case 24:
                    // Runs once per record, guarded by sub-step -1 and closed by setting it to 0.
                    // Type 23 on a local cell sets flag value 2; anything else refreshes the cell.
                    if(arrayReachables[20] == -1)
                    {
                        int k3 = GameCanvas.getCellOwner(GameCanvas.readShort(arrayReachables, 3));
                        if(byte0 == 23 && k3 == GameCanvas.playerIndex)
                        {
                            GameCanvas.setCellFlags(GameCanvas.readShort(arrayReachables, 3), 2);
                        } else
                        {
                            GameCanvas.refreshCell(GameCanvas.readShort(arrayReachables, 3), 2);
                        }
                        removeHistoryAt(i);
                        arrayReachables[18] = (byte)GameCanvas.gameState;
                        arrayReachables[19] = (byte)GameCanvas.gameSubState;
                        arrayReachables[20] = 0;
                        pushHistory(arrayReachables);
                    }
                    break;
                case 116:
                    if(arrayReachables[16] == -1 && arrayReachables[9] > 0)
                    {
                        if(arrayReachables[20] == 1)
                        {
                            int i3 = GameCanvas.playerIndex & 0xffff;
                            int j4 = GameCanvas.readShort(arrayReachables, 23) & 0xffff;
                            short unit = GameCanvas.readShort(arrayReachables, 3);
                            int k4 = GameCanvas.readInt(arrayReachables, 5);
                            int l4 = GameCanvas.readInt(arrayReachables, 11);
                            byte l6 = arrayReachables[17];
                            // When the amount exceeds the local funds, every type-3 record of the
                            // local player on the same cell has its result cleared, and command 24
                            // is sent instead of a battle.
                            if(k4 > GameCanvas.getFunds(GameCanvas.playerIndex))
                            {
                                int i5 = 0;
                                do
                                {
                                    if(i5 >= historyCount)
                                        break;
                                    byte[] entry = getHistoryEntry(i5);
                                    byte byte2;
                                    if((byte2 = entry[0]) == 3 && GameCanvas.playerIndex == (GameCanvas.readShort(entry, 1) & 0xffff) && unit == GameCanvas.readShort(entry, 3))
                                    {
                                        entry[15] = 0;
                                    }
                                    i5++;
                                } while(true);
                                dispatchDefault(24, i3, j4, unit, k4);
                            } else
                            {
                                int k5 = GameCanvas.resolveBattle(unit, j4, i3, GameCanvas.readInt(arrayReachables, 5), l4, l6);
                                // A negative battle result sends notice 62 and leaves the record
                                // without the cell refresh.
                                if(k5 < 0)
                                {
                                    dispatchWithOffsets(62, 586, i3, j4, -1, unit, -1, arrayReachables[10], k4, -1);
                                    break;
                                }
                                if((j4 == GameCanvas.playerIndex || i3 == GameCanvas.playerIndex) && k5 >= 0 && k5 < 3)
                                {
                                    dispatchWithOffsets(65, byte0, i3, j4, k5, unit, -1, -1, -1, -1);
                                    arrayReachables[16] = 2;
                                }
                                GameCanvas.refreshCell(unit, 2);
                            }
                        } else if(arrayReachables[20] == 3)
                        {
                            arrayReachables[20] = -1;
                            arrayReachables[16] = -1;
                            arrayReachables[18] = (byte)GameCanvas.gameState;
                            arrayReachables[19] = (byte)GameCanvas.gameSubState;
                            removeHistoryAt(i);
                            pushHistory(arrayReachables);
                        }
                    }
                    break;
                default:
                    // Only 20-byte records count down their status byte and are removed when it
                    // reaches zero or below.
                    if(arrayReachables.length == 20)
                    {
                        arrayReachables[17]--;
                        if(arrayReachables[17] <= 0)
                        {
                            removeHistoryAt(i);
                        }
                    }
                    break;
                }
            }
            catch(Exception exception3) { }
            try
            {
                // For types below 6 the counter only rises while it is not positive; types 1, 2
                // and 3 may rise twice, e.g. 0 goes to 1 then 2, while -1 goes to 0 then 1.
                if(byte0 >= 6 || byte0 < 6 && arrayReachables[16] <= 0)
                {
                    arrayReachables[16]++;
                }
                if(byte0 == 1 || byte0 == 3 || byte0 == 2)
                {
                    if(arrayReachables[16] != -1)
                    {
                        arrayReachables[16]++;
                    }
                }
                // A type-3 record with result 1 is forced to counter 2, so the first stage settles
                // it next time.
                if(arrayReachables[0] == 3 && arrayReachables[15] == 1)
                {
                    arrayReachables[16] = 2;
                }
                // registro que não está mais no histórico fica marcado como inválido
                for(int k1 = 0; k1 < historyCount && getHistoryEntry(k1) != arrayReachables; k1++)
                {
                    if(k1 == historyCount - 1)
                    {
                        arrayReachables[0] = -1;
                    }
                }
            }
            catch(Exception exception4) { }
        }

    }

    /**
     * Restores defaults: no player to act, no battle count, both timer and list flags on, view
     * mode 0.
     */
    private static void resetState()
    {
        playerToAct = -1;
        battleCount = -1;
        timerRun = true;
        viewList = true;
        viewMode = 0;
    }

    /**
     * Stores j as the view mode and queues screenState as the pending selection, then sends one of
     * two fixed command codes depending on whether i is 1.
     */
    public static void start(int i, int j)
    {
        viewMode = (byte)j;
        armySelected = screenState;
        if(i == 1)
            onCommand(1048580);
        else
            onCommand(513);
    }

    private static boolean isArmyUnselected()
    {
        if(armySelected == 0)
            return true;
        else
            return false;
    }

    private static boolean isArmySelectedInViewMode()
    {
        if(armySelected != 0 && viewMode == 1)
            return true;
        else
            return false;
    }

    /**
     * Sends the pending selection to onCommand at most once; the return tells whether one was
     * pending.
     */
    private static boolean consumeSelection()
    {
        if(armySelected != 0)
        {
            onCommand(armySelected);
            int i = armySelected;
            armySelected = 0;
            return true;
        } else
        {
            return false;
        }
    }

}
