/*
 * Runs a tournament simulation and audio playback, all through static state. handleInput reads a
 * pair of bytes per position from cardsD, sets cellState from them and then loads a level, runs a
 * command or does nothing more. computeRound plays a matchday by calling resolvePair for each
 * fixture. resolvePair rolls or takes a score, updates the cellTable2 rows and logs each result as
 * a four-byte record in bufA. After the group stage, arrangeTiles ranks each group of four and
 * draws the first knockout pairs into dataBuffer; each later round writes its winners at the
 * offsets in groupOffsets. playTrack and stopPlayer share one Player, and currentTrack records
 * what it holds.
 */
import java.io.ByteArrayInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;

public class GameEngine extends Canvas implements java.lang.Runnable
{
    private static boolean flagB;

    /** true = los marcadores del partido forzado salen de bonusWeights. */
    public static boolean altScoring = false;
    /**
     * Must be 1 to 3 where resolvePair uses it, because difficulty - 1 and 3 - difficulty both
     * index the three-entry bonusWeights.
     */
    public static int difficulty = 3;

    /** Marcadores del modo alterno, indexados por dificultad. */
    private static int[] bonusWeights =
    {0, 1, 3};

    private static int chosen;
    private static int cacheCount;

    static int[] counters =
    new int[13];

    static byte[] byteTable;

    static short[][] boards;

    public static InputStream dataStream;

    private static boolean loaded;
    public static int curMonth;

    /**
     * One row per tile. Index 0 is the rating compared in resolvePair, 1 is points, 2 wins, 3
     * draws and 4 losses. Indices 5 and 6 hold the goal difference, high byte first, and 7 holds
     * goals scored.
     */
    protected static byte[][] cellTable2;

    /**
     * Knockout bracket as tile indices. The first 16 bytes are the eight pairs written by
     * arrangeTiles. Each later round's block starts at groupOffsets[round - 3] and is filled as
     * computeRound decides winners.
     */
    protected static byte[] dataBuffer;

    /** Inicio de cada ronda dentro de dataBuffer */
    protected static byte[] groupOffsets;

    protected static short[] cardIds;

    public static short[] grid;

    protected static int pageCount;

    public static byte[] colourR;
    public static byte[] colourG;

    /**
     * Tile index of the tracked side. -1 turns off the slot skip in resolvePair and the tie rule
     * in arrangeTiles.
     */
    protected static int selectedIndex;

    /**
     * Match log of four-byte records at drawCursor * 4: home tile, away tile, home goals, away
     * goals. fillResults copies the first 64 bytes aside and back.
     */
    protected static byte[] bufA;

    protected static byte[] bufB;

    /**
     * Per-day record of the externally scored match. Four shorts at (curMonth << 5) + (curDay <<
     * 2) hold the two card ids and then the two scores, so each month spans 32 entries.
     */
    protected static short[] dayEntries;

    /**
     * Next free record in bufA. computeRound resets it to 0, and resolvePair advances it after
     * every played match.
     */
    protected static int drawCursor;

    /**
     * Record slot kept for the match whose score comes from GameState.pairScores. That branch
     * always writes here, and the simulated branch steps past it when selectedIndex is set.
     */
    protected static int fontOffset;

    protected static byte fontWidth;

    protected static int cardTotal;

    protected static boolean flipped;

    public static byte innerSize;

    static final byte[] lookupTable;

    public static byte[] tileOrder;

    /** Valor de cardIds que marca un hueco vacio */
    public static short emptySlot;

    protected static int depth;

    public static byte[] actionBuffer;

    public static byte flagS;

    public static byte[] bufT;
    public static int cellState;
    public static int rowCount;
    public static int mode;

    public static int count;
    private static int lastAction;
    /**
     * Two bytes per position x: cardsD[2x] becomes cellState and cardsD[2x + 1] becomes rowCount
     * in handleInput.
     */
    public static byte[] cardsD;

    public static byte currentTier;
    public static boolean allowExit;

    public static boolean allowSound;

    static int curDay;
    /**
     * Counts the non -1 cellTable entries up to and including the chosen one, each time
     * handleInput resolves a state-5 cell outside simulation.
     */
    private static int markCount;
    /**
     * Eight entries per row, read at (y << 3) + x. A value of -1 means the cell has no value.
     */
    public static short[] cellTable;
    public static short cellValue;

    public static boolean busy;

    private static boolean soundOn;

    /**
     * Id of the track the player holds, or -1 after stopPlayer. playTrack compares each request
     * with it to decide whether to restart, replace or ignore.
     */
    static int currentTrack;

    static boolean audioEnabled;

    public static Player player;

    private static byte[] tmpBuffer;

    /** Pistas de audio ya cargadas en memoria */
    static byte[][] trackLibrary;

    /**
     * Time of the last playTrack call that passed the filters. While a track above 7 is loaded,
     * requests above 7 within a second of this time are dropped.
     */
    private static long lastMarketTick;

    /** true si el ultimo resolvePair no simulo el partido */
    private static boolean skipped;

    public static int dirType;

    public static boolean flagV;

    public static boolean orderReady;

    public static boolean flagX;

    /**
     * Holds two tile values, the tracked side and then its rival, filled by fillResults when
     * teamAfirst is false; rightScores takes them otherwise.
     */
    public static short[] leftScores;

    public static short[] rightScores;

    /**
     * Indexed by mode - 1. updateChoice writes values from 3 upward, or -1 to mark no entry.
     */
    public static byte[] contractBytes;

    public static int dirA;

    private static int actionPoints;

    private static int gridRowHeight;

    /**
     * Sets cellState for position x and acts on it. forcedPage -2 only classifies, and m values 1
     * and 2 stop early. Any forcedPage other than -1 must equal the new cellState. With simulate
     * true the same path runs but skips markCount, handleCommand, loadLevel and the event call,
     * and uses copyTileRow and findTileIndex on grid instead. Any exception, such as x past the
     * end of cardsD, is swallowed, leaving the fields as far as they were set.
     */
    public static void handleInput(int x, boolean simulate, int y, int m,
            int forcedPage)
    {
        try
        {
            // The previous state is kept so that a change of state can wipe cellTable2 further
            // down.
            lastAction = cellState;
            cellState = cardsD[x << 1];
            rowCount = cardsD[(x << 1) + 1];

            // Probe mode: turns a state-0 cell into 4 or 5 with the same tests used below, but
            // calls nothing else.
            if (forcedPage == -2)
            {
                if ((m != 2) && cellState == 0)
                {
                    if (rowCount == 1)
                    {
                        cellState = 4;
                        return;
                    }

                    if (cellTable[(y << 3) + x] != -1)
                    {
                        cellState = 5;
                        return;
                    }
                }

                return;
            }
            else if (m == 1)
            {
                refreshStats2();
                return;
            }
            else if (m == 2)
            {
                return;
            }

            // A filter other than -1 drops positions whose state differs from it, before any stats
            // are cleared.
            if ((forcedPage != -1) && (cellState != forcedPage))
                return;

            // A change of state zeroes every cellTable2 row, so stats never carry over from one
            // state to the next.
            if (lastAction != cellState)
            {
                clearStats();
            }

            flagX = true;

            if (cellState == 0)
            {
                // Tested first, so rowCount 1 gives state 4 even when the cellTable entry is set.
                if (rowCount == 1)
                {
                    cellState = 4;
                }
                else if (cellTable[(y << 3) + x] != -1)
                {
                    cellState = 5;
                    cellValue = cellTable[(y << 3) + x];

                    if (!simulate)
                    {
                        // Example: y 1 and x 2 check indices 0 to 10 and add one for each entry
                        // that is not -1.
                        for (int j = 0; j <= (y << 3) + x; j++)
                        {
                            if (cellTable[j] != -1)
                                markCount++;
                        }
                    }
                }

                if ((!simulate) && (cellState != 0))
                {
                    // Value passed with state 4 is depth >> 1 below 10 and depth - 5 from 10 on,
                    // so depth 8 gives 4 and depth 12 gives 7. State 5 passes rowCount instead.
                    int offset = depth >> 1;

                    if (depth >= 10)
                    {
                        offset = depth - 5;
                    }

                    handleCommand(cellState,
                            (cellState == 4) ? offset : rowCount);
                }
            }
            else if (cellState == 1)
            {
                // Starts false here and flips to true only when rowCount reaches innerSize.
                flagX = false;

                if (!simulate)
                {
                    loadLevel(depth, false, false);
                }
                else
                {
                    copyTileRow(grid, depth, false);
                    findTileIndex(32, grid);
                }

                KeyInput.toLevelBucket(rowCount);

                if (rowCount >= innerSize)
                    flagX = !flagX;
            }
            else if (((cellState == 2) || (cellState == 3))
                    && !simulate)
            {
                handleCommand(cellState, rowCount);
            }

            // busy mirrors KeyInput.isInputBlocked on every path that gets this far. The event for
            // month 11 on days 1, 6 and 7 fires only while blocked and not simulating.
            if (KeyInput.isInputBlocked())
            {
                busy = true;

                if ((curMonth == 11) && ((curDay == 1) || (curDay == 6)
                        || (curDay == 7)))
                {
                    if (!simulate)
                    {
                        GameState.applyEvent(53, 577,
                                dirA, -1, -1, -1, -1, -1, -1, cellState);
                    }
                }
            }
            else
            {
                busy = false;
            }
        }
        catch (java.lang.Exception localRuntimeException)
        {
        }
    }

    /**
     * Indice en trackLibrary de una pista precargada, o -1 si la pista
     * se lee del contenedor /4.
     */
    public static byte soundIndexOf(int tyg)
    {
        // Only ids 8, 9 and 11 map to a preloaded entry, each at its own index, so trackLibrary
        // needs at least 12 entries for id 11.
        switch (tyg)
        {
        case 8:
        case 9:
        case 11:
            return (byte) tyg;
        default:
            return -1;
        }
    }

    /**
     * Plays track soundId, loaded from trackLibrary or the /4 container, with the MIME type chosen
     * by its first byte. A chain of checks decides whether the request stops the current track, is
     * ignored, restarts the same player or builds a new one. currentTrack changes only when a new
     * player is created.
     */
    public static void playTrack(int soundId)
    {
        // Cleared on every call, including calls that return early.
        loaded = false;

        if (soundId == -1)
            return;

        if (!audioEnabled)
            return;

        // A request of 7 or lower that differs from the loaded id, or a request of 12 or 13 over a
        // loaded id above 7, stops playback first. The checks below then see no player.
        if (((soundId <= 7) && (soundId != currentTrack))
                || (((soundId == 12) || (soundId == 13)) && (currentTrack > 7)))
        {
            stopPlayer();
        }

        // Drops a request above 7 if a track above 7 was accepted under a second ago, or if track
        // 10 is still started (400 is Player.STARTED).
        if ((player != null)
                && (((soundId > 7) && (currentTrack > 7)
                        && ((System.currentTimeMillis() - lastMarketTick) < 1000L)
                        && (lastMarketTick != -1L))
                        || ((soundId > 7) && (currentTrack == 10)
                                && (player.getState() == 400))))
        {
            return;
        }

        // While a player is started, the call returns here if the loaded id is 7 or lower or the
        // request is 14 or higher.
        if ((player != null) && (currentTrack != -1)
                && (player.getState() == 400))
        {
            if ((currentTrack <= 7) || (soundId >= 14))
                return;
        }

        // Stamped before loading, so the one-second window runs from the accepted request.
        lastMarketTick = System.currentTimeMillis();

        // The same id with a live player only calls start again, with no reload.
        if ((soundId == currentTrack) && (player != null))
        {
            try
            {
                player.start();
            }
            catch (java.lang.Exception e)
            {
                e.printStackTrace();
            }

            return;
        }

        stopPlayer();

        // Preloaded data is used only while soundOn is false. Otherwise every id, including 8, 9
        // and 11, is read by readChunk from the /4 container.
        if ((soundIndexOf(soundId) != -1) && !soundOn)
        {
            tmpBuffer = trackLibrary[soundIndexOf(soundId)];
        }
        else
        {
            openDataSource("/4");

            try
            {
                tmpBuffer = readChunk(soundId);
            }
            catch (java.lang.Exception e)
            {
            }

            closeStream();
        }

        // El primer byte identifica el formato del audio
        String fmt = "";

        // The first byte picks the MIME type for Manager.createPlayer. Any other first byte leaves
        // the type empty.
        if (tmpBuffer[0] == 77)
            fmt = "audio/midi";
        else if (tmpBuffer[0] == (byte) 255)
            fmt = "audio/mpeg";
        else if (tmpBuffer[0] == 82)
            fmt = "audio/x-wav";
        else if (tmpBuffer[0] == 35)
            fmt = "audio/amr";

        try
        {
            player = Manager
                    .createPlayer(new ByteArrayInputStream(
                            tmpBuffer), fmt);
        }
        catch (java.lang.Exception e)
        {
            e.printStackTrace();
        }

        // The byte array is dropped once the player has its stream, so the track is read again on
        // its next load.
        tmpBuffer = null;

        // If createPlayer fails, the start is skipped and currentTrack stays as stopPlayer left
        // it.
        if ((player != null) && (soundId >= 0))
        {
            try
            {
                player.realize();
                player.prefetch();
                player.start();
            }
            catch (java.lang.Exception e)
            {
                e.printStackTrace();
            }

            currentTrack = soundId;
        }
    }

    /**
     * Releases the player by calling stop, deallocate and close in that order, then sets
     * currentTrack to -1. Nothing happens when currentTrack is already negative, even if a player
     * object exists. If a call throws, currentTrack still becomes -1 but player keeps its
     * reference.
     */
    public static void stopPlayer()
    {
        if ((player != null) && (currentTrack >= 0))
        {
            try
            {
                player.stop();
                player.deallocate();
                player.close();
                player = null;
            }
            catch (java.lang.Exception e)
            {
                e.printStackTrace();
            }

            currentTrack = -1;
        }
    }

    /**
     * Resuelve el partido entre tileA y tileB. Devuelve en el nibble bajo
     * el resultado (3 = gana A, 2 = empate, 1 = gana B) y en el alto los
     * flags de eliminacion.
     */
    protected static byte resolvePair(int tileA, int tileB, boolean useBonus,
            boolean homeAdvantage, boolean enlistLike, int forcedValue)
    {
        // Only tiles whose ids both differ from emptySlot get a simulated score. Otherwise the
        // score comes from GameState.pairScores, or no match is played.
        if ((cardIds[tileA] != emptySlot) && (cardIds[tileB] != emptySlot))
        {
            skipped = false;

            // Steps over the slot at fontOffset, so the externally scored match keeps its place in
            // bufA.
            if ((selectedIndex != -1) && (drawCursor == fontOffset))
                drawCursor++;

            int[] scores = new int[2];
            // Index 0 is each side's rating, and homeAdvantage adds 4 to A only.
            scores[0] = cellTable2[tileA][0];

            if (homeAdvantage)
                scores[0] += 4;

            scores[1] = cellTable2[tileB][0];
            // winnerIdx marks the favourite, A on equal ratings, and diff is the rating gap, never
            // negative.
            int winnerIdx = scores[0] >= scores[1] ? 0 : 1;
            int diff = scores[winnerIdx] - scores[1 - winnerIdx];
            int bandWidth = 20;
            int tier;
            int threshold;

            // For a roll no greater than 80, the favourite wins up to threshold, the next
            // bandWidth values are draws and the rest go to the other side. Gap 0 gives 30 wins,
            // 20 draws and 30 losses. From a gap of 10 on, threshold + bandWidth reaches 80, so no
            // roll loses.
            if (diff <= 10)
            {
                tier = 0;
                threshold = 30 + (diff * 3);
            }
            else if (diff <= 16)
            {
                tier = 1;
                bandWidth = 20 - (3 * (diff - 10));
                threshold = 30 + (diff * 3);
            }
            else
            {
                tier = 2;
                threshold = 80;
                bandWidth = 0;
            }

            int rollOuter = randomRange(1, 80);
            byte outcomeType;

            if (rollOuter <= threshold)
            {
                outcomeType = 3;
            }
            else if (rollOuter <= (threshold + bandWidth))
            {
                outcomeType = 2;
            }
            else
            {
                outcomeType = 1;
            }

            // Turns the outcome from the favourite's view into A's view: 3 means A wins, 2 a draw
            // and 1 B wins.
            if (winnerIdx == 1)
                outcomeType = (byte) (4 - outcomeType);

            int rollBand;
            int baseValue;

            // Loser's goals: 0 and 1 on 80 values each, 2 on 10, 3 on 2 and 4 on 1, out of 173.
            rollBand = randomRange(1, 173);

            if (rollBand <= 80)
            {
                baseValue = 0;
            }
            else if (rollBand <= 160)
            {
                baseValue = 1;
            }
            else if (rollBand <= 170)
            {
                baseValue = 2;
            }
            else if (rollBand <= 172)
            {
                baseValue = 3;
            }
            else
            {
                baseValue = 4;
            }

            int rollBase;
            int critBonus;

            // Winning margin is 1 to 8. The shorter roll ranges cut off the top margins, so tier 0
            // reaches at most 6 and tier 1 at most 7.
            if (tier == 2)
            {
                rollBase = randomRange(1, 200);
            }
            else if (tier == 1)
            {
                rollBase = randomRange(1, 199);
            }
            else
            {
                rollBase = randomRange(1, 197);
            }

            if (rollBase <= 80)
            {
                critBonus = 1;
            }
            else if (rollBase <= 160)
            {
                critBonus = 2;
            }
            else if (rollBase <= 180)
            {
                critBonus = 3;
            }
            else if (rollBase <= 190)
            {
                critBonus = 4;
            }
            else if (rollBase <= 194)
            {
                critBonus = 5;
            }
            else if (rollBase <= 197)
            {
                critBonus = 6;
            }
            else if (rollBase <= 199)
            {
                critBonus = 7;
            }
            else
            {
                critBonus = 8;
            }

            int totalDamage;

            // totalDamage is the winner's goals; in a draw both sides score baseValue.
            if (outcomeType == 2)
                totalDamage = baseValue;
            else
                totalDamage = critBonus + baseValue;

            boolean adjust = false;
            int outcomeFlags = 0;

            // Un empate no permitido, o un resultado que repite el marcador
            // de ida, se rompe sumando un gol
            if ((totalDamage == baseValue) && !useBonus && !enlistLike)
            {
                // Draws stand only when useBonus or enlistLike is set. So the knockout call in
                // computeRound for mode 3 with rowCount 12 never ends level.
                adjust = true;
            }
            else if (((((forcedValue == 2) && (rowCount > 5)) && (rowCount < 12))
                    || ((forcedValue == 1) && (rowCount > 2)))
                    && flipped
                    && (((outcomeType >= 2) ? totalDamage : baseValue) == cellTable2[tileB][7])
                    && (((outcomeType >= 2) ? baseValue : totalDamage) == cellTable2[tileA][7]))
            {
                adjust = true;
            }

            if (adjust)
            {
                // One more goal for the winner. A draw becomes a win for the favourite, so 1-1
                // with A favoured becomes 2-1 and outcome 3; otherwise the margin grows by one.
                totalDamage++;

                if (outcomeType == 2)
                    outcomeType = (byte) ((winnerIdx == 0) ? 3 : 1);
                else if (totalDamage == baseValue)
                    outcomeType = 2;
            }

            // scoreA and scoreB are each side's goals. Indices 5-6 gain the margin for the winner,
            // lose it for the loser and stay the same on a draw; index 7 adds the goals scored.
            int scoreB = (outcomeType == 3) ? baseValue : totalDamage;
            short slotA = readShort(cellTable2[tileA], 5);
            int newSlotA;

            if (outcomeType == 3)
                newSlotA = slotA + (totalDamage - baseValue);
            else
                newSlotA = slotA + (baseValue - totalDamage);

            writeShort(cellTable2[tileA], 5, (short) newSlotA);

            int scoreA = (outcomeType == 3) ? totalDamage : baseValue;
            // old keeps A's goal total from before this match, for the tiebreak below.
            byte old = cellTable2[tileA][7];
            cellTable2[tileA][7] = (byte) (old + scoreA);

            short slotB = readShort(cellTable2[tileB], 5);
            int newSlotB;

            if (outcomeType == 3)
                newSlotB = slotB + (baseValue - totalDamage);
            else
                newSlotB = slotB + (totalDamage - baseValue);

            writeShort(cellTable2[tileB], 5, (short) newSlotB);

            cellTable2[tileB][7] = (byte) (cellTable2[tileB][7] + scoreB);

            // The log stores goals in A, B order, the same values as scoreA and scoreB.
            bufA[drawCursor << 2] = (byte) tileA;
            bufA[(drawCursor << 2) + 1] = (byte) tileB;
            bufA[(drawCursor << 2) + 2] = (byte) ((outcomeType == 3) ? totalDamage
                    : baseValue);
            bufA[(drawCursor << 2) + 3] = (byte) ((outcomeType == 3) ? baseValue
                    : totalDamage);

            // When a pending selection involves either tile, selA and selB become the card ids,
            // and selKey packs the score as A's goals times 16 plus B's goals, so 2-1 gives 33.
            if ((GameState.hasPending
                    && ((tileA == GameState.selA) || (tileB == GameState.selA))))
            {
                GameState.selA = cardIds[tileA];
                GameState.selB = cardIds[tileB];
                GameState.selKey = (bufA[(drawCursor << 2) + 2] << 4)
                        + bufA[(drawCursor << 2) + 3];
            }

            drawCursor++;

            // On flipped calls, A goes through (flags 3) when its stored goal difference is
            // positive, or zero with old above B's goals this match; otherwise flags are 1.
            // Example: difference 0, old 2 and scoreB 1 give 3.
            if (flipped && (((forcedValue == 2) && (rowCount > 5))
                    || ((forcedValue == 1) && (rowCount > 2))))
            {
                if ((readShort(cellTable2[tileA], 5) <= 0)
                        && ((readShort(cellTable2[tileA],
                                5) != 0) || (old <= scoreB)))
                    outcomeFlags = 1;
                else
                    outcomeFlags = 3;

                KeyInput.clearSlotFlags(tileA, tileB);
            }

            return (byte) ((outcomeFlags << 4) | (outcomeType));
        }
        else
        {
            // Without useBonus no match is played: skipped is set, stats and the log stay
            // unchanged, and the result is 3 when A's id is emptySlot and 1 otherwise.
            if (!useBonus)
            {
                skipped = true;

                return (byte) ((cardIds[tileA] == emptySlot) ? 3 : 1);
            }

            skipped = false;

            // bonusWeights sets A's score to 3-0 at difficulty 3, 1-1 at difficulty 2 and 0-3 at
            // difficulty 1.
            if (altScoring)
            {
                GameEngine.chosen = bonusWeights[difficulty - 1];
                GameEngine.cacheCount = bonusWeights[3 - difficulty];

                int i1 = GameEngine.chosen;
                int j1 = GameEngine.cacheCount;

                GameState.pairScores[0][0] = (short) i1;
                GameState.pairScores[1][0] = (short) j1;
            }

            // This match always goes into the kept slot, whatever drawCursor held, and the next
            // record follows it.
            drawCursor = fontOffset;

            bufA[drawCursor << 2] = (byte) tileA;
            // Example: month 2, day 3 writes dayEntries 76 to 79.
            dayEntries[(curMonth << 5) + (curDay << 2)] = cardIds[tileA];
            bufA[(drawCursor << 2) + 1] = (byte) tileB;
            dayEntries[(curMonth << 5) + (curDay << 2) + 1] = cardIds[tileB];

            short slotA = readShort(cellTable2[tileA], 5);

            // Scores are cut to a byte before both bufA and dayEntries receive them.
            dayEntries[(curMonth << 5) + (curDay << 2) + 2] = (short) (bufA[(drawCursor << 2)
                    + 2] = (byte) GameState.pairScores[0][0]);
            dayEntries[(curMonth << 5) + (curDay << 2) + 3] = (short) (bufA[(drawCursor << 2)
                    + 3] = (byte) GameState.pairScores[1][0]);

            int diffA = (GameState.pairScores[0][0] - GameState.pairScores[1][0]);
            int newSlotA = slotA + diffA;

            // The goal difference is stored with its high byte at index 5 and its low byte at
            // index 6.
            cellTable2[tileA][5] = (byte) (newSlotA >> 8);
            cellTable2[tileA][6] = (byte) newSlotA;

            byte old = cellTable2[tileA][7];

            cellTable2[tileA][7] += (byte) GameState.pairScores[0][0];

            int slotB = readShort(cellTable2[tileB], 5);
            int diffB = (GameState.pairScores[1][0] - GameState.pairScores[0][0]);
            int newSlotB = slotB + diffB;

            cellTable2[tileB][5] = (byte) (newSlotB >> 8);
            cellTable2[tileB][6] = (byte) newSlotB;
            cellTable2[tileB][7] += (byte) GameState.pairScores[1][0];

            drawCursor++;

            dirType = 0;

            // Same rule for going through as the simulated branch. Here the tiebreak compares old
            // with the pairScores entry chosen by whether A's id is emptySlot.
            if (flipped)
            {
                dirType = ((readShort(cellTable2[tileA], 5) <= 0)
                        && ((readShort(cellTable2[tileA], 5) != 0)
                                || (old <= ((cardIds[tileA] == emptySlot) ? GameState.pairScores[1][0]
                                        : GameState.pairScores[0][0])))) ? 1 : 3;
            }

            // The low nibble is fontWidth when A's id is emptySlot and 4 - fontWidth otherwise,
            // which swaps 3 and 1 and keeps 2.
            return (byte) ((dirType << 4) | ((cardIds[tileA] == emptySlot) ? fontWidth
                    : 4 - fontWidth));
        }
    }

    /** Juega la jornada actual: fase de grupos o ronda eliminatoria. */
    protected static void computeRound(boolean leaguesMode)
    {
        // The log starts again at record 0 for each matchday.
        drawCursor = 0;

        // Group stage: runs while leaguesMode is false and pageCount is 0 to 2.
        if (!leaguesMode && (pageCount < 3))
        {
            // This value picks the pairing inside each group of four: 0 gives 0-1 and 2-3, 1 gives
            // 0-2 and 1-3, 2 gives 0-3 and 1-2. pageCount 0, 1 and 2 give 0, 2 and 1 without
            // flagV, or 1, 2 and 0 with it; flagV also swaps home and away.
            int reqWinOfTile = (pageCount << 1)
                    + ((flagV) ? 1 : 0);

            if (reqWinOfTile >= 3)
                reqWinOfTile = 5 - reqWinOfTile;

            // There are cardTotal >> 2 groups, each of four tiles in a row starting at i * 4.
            for (int i = 0; i < (cardTotal >> 2); i++)
            {
                int teamA = (flagV) ? ((i << 2) + reqWinOfTile + 1)
                        : (i << 2);

                int teamB = (flagV) ? (i << 2)
                        : ((i << 2) + reqWinOfTile + 1);

                // Group matches allow draws, since enlistLike is true. The low nibble is A's
                // outcome.
                int outcome4 = resolvePair(teamA, teamB, false, false, true, 2) & 15;

                // Skipped fixtures leave the table unchanged.
                if (!skipped)
                {
                    // Index 5 - outcome for A and 1 + outcome for B put a win at 2, a draw at 3
                    // and a loss at 4 for each side. Points at index 1 go up by 3 for a win and by
                    // 1 each for a draw.
                    cellTable2[teamA][5 - outcome4]++;
                    cellTable2[teamB][(1 + outcome4)]++;

                    if (outcome4 == 3)
                    {
                        cellTable2[teamA][1] += 3;
                    }
                    else if (outcome4 == 2)
                    {
                        cellTable2[teamA][1]++;
                        cellTable2[teamB][1]++;
                    }
                    else
                    {
                        cellTable2[teamB][1] += 3;
                    }
                }

                teamA = (flagV) ? ((i << 2) + 3 - (reqWinOfTile >> 1))
                        : ((i << 2) + ((4 - reqWinOfTile) >> 1));

                teamB = (flagV) ? ((i << 2) + ((4 - reqWinOfTile) >> 1))
                        : ((i << 2) + 3 - (reqWinOfTile >> 1));

                outcome4 = resolvePair(teamA, teamB, false, false, true, 2) & 15;

                if (!skipped)
                {
                    cellTable2[teamA][5 - outcome4]++;
                    cellTable2[teamB][(1 + outcome4)]++;

                    if (outcome4 == 3)
                    {
                        cellTable2[teamA][1] += 3;
                    }
                    else if (outcome4 == 2)
                    {
                        cellTable2[teamA][1]++;
                        cellTable2[teamB][1]++;
                    }
                    else
                    {
                        cellTable2[teamB][1] += 3;
                    }
                }
            }

            // After the last group matchday with flagV set, the draw runs once; orderReady stops
            // later calls from drawing again.
            if ((pageCount == 2) && flagV)
            {
                if (!orderReady)
                {
                    arrangeTiles();
                    return;
                }
            }
        }
        else if (pageCount < 7)
        {
            // Knockout: pageCount 3 to 6 reads pairs at groupOffsets[pageCount - 3], and the
            // winner of match i goes to slot i of the block at groupOffsets[pageCount - 2]. So the
            // winners of matches 2k and 2k + 1 meet in the next round.
            for (int i = 0; i < powerOfTwo(6 - pageCount); i++)
            {
                byte second = dataBuffer[groupOffsets[pageCount - 3] + (i << 1) + 1];
                byte first = dataBuffer[groupOffsets[pageCount - 3] + (i << 1)];

                // flipped swaps which side is home and gets the 4-point advantage.
                byte teamA = flipped ? second : first;
                byte teamB = flipped ? first : second;

                // Draws are allowed unless mode is 3 and rowCount is 12. forcedValue 1 in leagues
                // mode, 2 otherwise, picks the rowCount range for the flipped-call rules in
                // resolvePair.
                byte result_01 = resolvePair(teamA, teamB, false, true, (mode == 3) && rowCount == 12 ? false : true, leaguesMode ? 1 : 2);
                // The high nibble is the qualification flag, and 3 sends A through.
                byte PPbyte = (byte) ((result_01 & 240) >> 4);

                // El ganador pasa a la siguiente ronda
                if (PPbyte == 3)
                {
                    // Winners are written only on flipped calls. For skipped fixtures the flag is
                    // read from dirType instead.
                    if (!skipped && flipped)
                    {
                        dataBuffer[groupOffsets[pageCount - 2] + i] = (byte) teamA;
                    }
                }
                else
                {
                    if (!skipped && flipped)
                    {
                        dataBuffer[groupOffsets[pageCount - 2] + i] = (byte) teamB;
                    }
                }

                if (skipped && flipped)
                {
                    if (dirType == 3)
                    {
                        dataBuffer[groupOffsets[pageCount - 2] + i] = (byte) teamA;
                    }
                    else
                    {
                        dataBuffer[groupOffsets[pageCount - 2] + i] = (byte) teamB;
                    }
                }
            }
        }
    }

    /**
     * Ordena los 8 grupos, guarda los dos primeros de cada uno en
     * dataBuffer y sortea los cruces de la primera ronda eliminatoria.
     */
    public static void arrangeTiles()
    {
        // Each of the eight groups is ranked by points at index 1, then by goal difference at
        // indices 5-6, both highest first. toCheck carries positions 0 to 3 through the swaps.
        for (int i = 0; i < 8; i++)
        {
            byte[] levels = new byte[4];
            short[] levels2 = new short[4];

            for (int j = 0; j < 4; j++)
            {
                levels[j] = cellTable2[(i << 2) + j][1];
                levels2[j] = readShort(cellTable2[(i << 2) + j], 5);
            }

            byte[] toCheck = new byte[]
            {
                    0, 1, 2, 3
            };

            for (int j = 0; j < 4; j++)
            {
                for (int k = (j + 1); k < 4; k++)
                {
                    if ((levels[j] < levels[k])
                            || ((levels[j] == levels[k])
                                    && (levels2[j] < levels2[k])))
                    {
                        byte b0 = levels[j];
                        levels[j] = levels[k];
                        levels[k] = (byte) b0;
                        b0 = toCheck[j];
                        toCheck[j] = toCheck[k];
                        toCheck[k] = (byte) b0;
                        short b1 = levels2[j];
                        levels2[j] = levels2[k];
                        levels2[k] = (short) b1;
                    }
                }
            }

            // En caso de empate, el equipo del jugador pasa al segundo puesto
            if ((i << 2) <= selectedIndex && selectedIndex <= (i << 2) + 3)
            {
                // The tracked side moves up from third or fourth only on an exact tie with second
                // place in both points and goal difference.
                if (toCheck[3] + (i << 2) == selectedIndex)
                {
                    if ((levels[3] == levels[1]) && (levels2[3] == levels2[1]))
                    {
                        byte b0 = toCheck[3];
                        toCheck[3] = toCheck[1];
                        toCheck[1] = (byte) b0;
                    }
                }
                else if (toCheck[2] + (i << 2) == selectedIndex)
                {
                    if ((levels[2] == levels[1]) && (levels2[2] == levels2[1]))
                    {
                        byte b0 = toCheck[2];
                        toCheck[2] = toCheck[1];
                        toCheck[1] = (byte) b0;
                    }
                }

                // allowExit records whether the tracked side finished in the top two of its group.
                if (toCheck[0] + (i << 2) == selectedIndex
                        || toCheck[1] + (i << 2) == selectedIndex)
                {
                    allowExit = true;
                }
                else
                {
                    allowExit = false;
                }
            }

            // Slots 2i and 2i + 1 get group i's first and second place as absolute tile indices.
            dataBuffer[i << 1] = (byte) (toCheck[0] + (i << 2));
            dataBuffer[(i << 1) + 1] = (byte) (toCheck[1] + (i << 2));
        }

        byte[] teams = new byte[16];
        byte[] finalPairs = new byte[16];

        // The ranked teams are copied out, and all 16 slots are set to -1 before the draw fills
        // them again.
        for (int i = 0; i < 16; i++)
        {
            teams[i] = dataBuffer[i];
            dataBuffer[i] = -1;
            finalPairs[i] = -1;
        }

        int counters2 = 0;

        for (int i = 0; i < 8; i++)
        {
            // winnerIndex puts the group leader on either side of pair i at random.
            int winnerIndex = randomRange(0, 1);
            int j = 1;

            // Primero de grupo al azar que aun no este emparejado
            while (j != 0)
            {
                // Picks again until it finds a leader not yet used. finalPairs 0 to 7 hold the
                // leaders placed so far.
                byte takeLeader = teams[randomRange(0, 7) << 1];
                j = 0;

                for (int k = 0; k <= counters2; k++)
                {
                    if (finalPairs[k] == takeLeader)
                    {
                        j = 1;
                        break;
                    }
                }

                if (j == 0)
                {
                    dataBuffer[(counters2 << 1) + winnerIndex] = finalPairs[counters2] = takeLeader;
                    counters2++;
                }
            }

            // Segundo de otro grupo; tras 300 intentos se acepta el mismo grupo
            int colores = 0;
            byte equipoAux = 0;
            int counterAux;

            for (counterAux = 0; counterAux < 300; counterAux++)
            {
                // Rejects a runner-up that is already placed (finalPairs 8 to 15) or whose
                // levelHalf equals that of this pair's leader.
                equipoAux = teams[(randomRange(0, 7) << 1) + 1];
                colores = 0;

                for (int k = 0; k <= (counters2 - 1); k++)
                {
                    if (finalPairs[k + 8] == equipoAux
                            || (levelHalf(cardIds[equipoAux]) == levelHalf(
                                    cardIds[finalPairs[counters2 - 1]])))
                    {
                        colores = 1;
                        break;
                    }
                }

                if (colores == 0)
                {
                    break;
                }
            }

            // After 300 rejected picks the levelHalf rule is dropped, and only repeats are
            // refused.
            if (counterAux == 300 && colores != 0)
            {
                while (colores != 0)
                {
                    equipoAux = teams[(randomRange(0, 7) << 1) + 1];
                    colores = 0;

                    for (int k = 0; k <= (counters2 - 1); k++)
                    {
                        if (finalPairs[k + 8] == equipoAux)
                        {
                            colores = 1;
                            break;
                        }
                    }
                }
            }

            if (colores == 0)
            {
                finalPairs[(counters2 + 8) - 1] = (byte) equipoAux;
                dataBuffer[((counters2 - 1) << 1) + (1 - winnerIndex)] = (byte) equipoAux;
            }
        }

        // Last pass: a pair whose two sides share a levelHalf swaps its second slot with the first
        // earlier pair whose two sides both differ in levelHalf from this pair's first slot.
        for (int i = 0; i < 8; i++)
        {
            if (levelHalf(cardIds[dataBuffer[i << 1]]) == levelHalf(cardIds[dataBuffer[(i << 1) + 1]]))
            {
                for (int j = 0; j < i; j++)
                {
                    if ((levelHalf(cardIds[dataBuffer[j << 1]]) != levelHalf(cardIds[dataBuffer[i << 1]]))
                            && (levelHalf(cardIds[dataBuffer[(j << 1) + 1]]) != levelHalf(cardIds[dataBuffer[i << 1]])))
                    {
                        byte b0 = dataBuffer[(j << 1) + 1];
                        dataBuffer[(j << 1) + 1] = dataBuffer[(i << 1) + 1];
                        dataBuffer[(i << 1) + 1] = b0;
                        break;
                    }
                }
            }
        }

        // Set so that computeRound does not draw again.
        orderReady = true;
    }

    /** Rellena leftScores/rightScores con el equipo del jugador y su rival en la ronda dada. */
    public static void fillResults(int round, boolean teamAfirst, short[] tiles)
    {
        // bufA's 16 records are saved to bufB because the search below overwrites them, and they
        // are restored before returning. Outside rounds 3 to 6, only this copy happens.
        System.arraycopy(bufA, 0, bufB, 0, 64);

        short fromPairs = 0;

        if ((round <= 6) && (round >= 3))
        {
            // selectedIndex is saved here. The loop compares against the value it holds after
            // findTileIndex, and the saved value is put back at the end.
            int preserved = selectedIndex;

            findTileIndex(32, tiles);

            drawCursor = 0;

            // Walks the round's pairs until one contains selectedIndex, and the other side becomes
            // fromPairs. If none matches, fromPairs stays 0, which gives tiles[0]. drawCursor is
            // left at the matching pair.
            for (int i = 0; i < powerOfTwo(6 - round); i++)
            {
                bufA[drawCursor << 2] = dataBuffer[groupOffsets[round - 3] + (i << 1)];
                bufA[(drawCursor << 2) + 1] = dataBuffer[groupOffsets[round - 3] + (i << 1) + 1];

                if (bufA[drawCursor << 2] == selectedIndex)
                {
                    fromPairs = bufA[(drawCursor << 2) + 1];
                    break;
                }
                else if (bufA[(drawCursor << 2) + 1] == selectedIndex)
                {
                    fromPairs = bufA[drawCursor << 2];
                    break;
                }

                drawCursor++;
            }

            if (teamAfirst)
            {
                rightScores[0] = tiles[selectedIndex];
                rightScores[1] = tiles[fromPairs];
            }
            else
            {
                leftScores[0] = tiles[selectedIndex];
                leftScores[1] = tiles[fromPairs];
            }

            System.arraycopy(bufB, 0, bufA, 0, 64);

            selectedIndex = preserved;
        }
    }

    /**
     * Writes contractBytes[mode - 1] from rank and how far the side got. Only modes 2 and 3 change
     * anything.
     */
    public static void updateChoice(int rank)
    {
        if (mode == 2)
        {
            if ((count <= 2) || flipped)
            {
                if (rank == 1)
                {
                    allowSound = false;

                    if (!flipped)
                        return;

                    if (rowCount <= 2)
                    {
                        contractBytes[mode - 1] = -1;
                        return;
                    }

                    // 3 plus half the rounds past the third, rounded down: rowCount 6 gives 3 + (3
                    // >> 1) = 4.
                    contractBytes[mode - 1] = (byte) (3 + (((rowCount - 2) - 1) >> 1));
                }
                else
                {
                    if (count > 2)
                    {
                        contractBytes[mode - 1] = (byte) (3 + (((rowCount - 2) - 1) >> 1));
                        // flipped adds one more, so rowCount 6 gives 5.
                        if (flipped)
                            contractBytes[mode - 1] = (byte) (contractBytes[mode - 1] + 1);
                    }
                    else if (count == 2)
                        contractBytes[mode - 1] = 3;
                }
            }
        }
        else if (mode == 3)
        {
            if (flipped || flagV)
            {
                if (rank == 1)
                {
                    // Mode 3 tests rowCount but computes the value from count: count 8 gives 3 +
                    // (2 >> 1) = 4, and allowExit is cleared.
                    if (rowCount > 5)
                    {
                        allowExit = false;
                        contractBytes[mode - 1] = (byte) (3 + (((count - 5) - 1) >> 1));
                    }
                    else if (allowExit == false)
                    {
                        contractBytes[mode - 1] = -1;
                    }
                }
                else
                {
                    if (count > 5)
                    {
                        contractBytes[mode - 1] = (byte) (3 + (((count - 5) - 1) >> 1));
                        if (flipped)
                            contractBytes[mode - 1] = (byte) (contractBytes[mode - 1] + 1);
                    }
                    else if (count == 5)
                        contractBytes[mode - 1] = 3;
                }

                // Applied last, so count 5 with allowExit false ends at -1 even after the branch
                // above set 3.
                if ((count == 5) && (allowExit == false))
                    contractBytes[mode - 1] = -1;
            }
        }
    }

    /**
     * Zeros indices 0 to 7 of every cellTable2 row, including the rating at index 0, so each row
     * needs at least 8 entries.
     */
    protected static void clearStats()
    {
        for (int i = 0; i < cellTable2.length; i++)
        {
            for (int j = 0; j < 8; j++)
            {
                cellTable2[i][j] = 0;
            }
        }
    }
}
