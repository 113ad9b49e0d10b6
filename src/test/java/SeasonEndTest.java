import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.Test;

/**
 * The season's end, driven as a player: a new game is set to the season's last days by the program's
 * own date step (MenuScreen.advanceFrame); the hub's turns reach the season report (69), fire opens the
 * new-season loader (66), which moves three clubs each way between the country's two divisions and
 * ends on the season start (67), and fire there starts the next season back on the hub. The first
 * season plays the champions cup's last two group days, which draw its last 16; the second starts with
 * the club back in the national cup and that draw still to be made, and the club, second in its
 * league and so among the champions cup's clubs again, plays its first group game there after a
 * visit to the competitions.
 */
public class SeasonEndTest {

    /** The clubs of one division, in the club table's order of the moment, sorted by number. */
    private static short[] division(int group) {
        short[] clubs = Arrays.copyOfRange(GameCanvas.savedRows, GameCanvas.baseValues[group],
                GameCanvas.baseValues[group] + GameCanvas.groupSizes[group]);
        Arrays.sort(clubs);
        return clubs;
    }

    /**
     * A club's row in a competition's saved table (block 0 league, 1 national cup, 2 champions
     * cup).
     */
    private static int row(int block, short club) {
        int row = 0;
        while (GameCanvas.readShort(GameCanvas.saveHeader, block * 359 + 292 + (row << 1)) != club) {
            row++;
        }
        return row;
    }

    /**
     * The champions cup's last two group days, round 4 (4/4) and round 5 (5/0), each from the day
     * before (whose turn announces the club's match there) by the program's own date step: turns
     * until round 4 has a result in the saved table (row 0's wins, draws and losses), then until
     * round 5 draws the last 16 (finalRound). The six group rounds' ties (row, row, goals, goals)
     * stand 16 a round in blockStore, a round not played as 0:0 ties. Every row of the saved table
     * then has two results (wins, draws, losses: bytes 2-4), its goal difference (bytes 5-6) and
     * goals (byte 7) sum them, and the saved bracket's first 16 entries (group * 4 + place) hold
     * two clubs of each of the eight groups, each ahead of the group's clubs left out on points,
     * then that goal difference: the group winners and runners-up.
     */
    private static void playToKnockoutDraw() throws Exception {
        GameDriver.advanceTo(35);
        for (int i = 0; i < 3 && GameDriver.championsCup(6) + GameDriver.championsCup(7) + GameDriver.championsCup(8) == 0; i++) {
            GameDriver.playTurn();
        }
        GameDriver.advanceTo(39);
        for (int i = 0; i < 3 && !GameCanvas.finalRound; i++) {
            GameDriver.playTurn();
        }
        assertTrue(GameCanvas.finalRound);
        int[] diff = new int[32];
        int[] goals = new int[32];
        for (int at = 0; at < 6 << 6; at += 4) {
            byte[] tie = GameCanvas.blockStore;
            diff[tie[at]] += tie[at + 2] - tie[at + 3];
            diff[tie[at + 1]] += tie[at + 3] - tie[at + 2];
            goals[tie[at]] += tie[at + 2];
            goals[tie[at + 1]] += tie[at + 3];
        }
        for (int row = 0; row < 32; row++) {
            int at = 4 + (row << 3);
            assertEquals(2, GameDriver.championsCup(at + 2) + GameDriver.championsCup(at + 3) + GameDriver.championsCup(at + 4));
            assertEquals(diff[row], (short) (GameDriver.championsCup(at + 5) << 8 | GameDriver.championsCup(at + 6) & 255));
            assertEquals(goals[row], GameDriver.championsCup(at + 7));
        }
        int[] drawn = new int[8];
        for (int i = 0; i < 16; i++) {
            drawn[GameDriver.championsCup(260 + i) >> 2]++;
        }
        assertEquals("[2, 2, 2, 2, 2, 2, 2, 2]", Arrays.toString(drawn));
        for (int i = 0; i < 16; i++) {
            int club = GameDriver.championsCup(260 + i);
            for (int other = club & ~3; other < (club & ~3) + 4; other++) {
                boolean in = false;
                for (int j = 0; j < 16; j++) {
                    in |= GameDriver.championsCup(260 + j) == other;
                }
                int points = GameDriver.championsCup(4 + (club << 3) + 1);
                int otherPoints = GameDriver.championsCup(4 + (other << 3) + 1);
                assertTrue(in || points > otherPoints || points == otherPoints && diff[club] >= diff[other]);
            }
        }
    }

    @Test
    public void seasonEndLeadsIntoTheNextSeason() throws Exception {
        GameDriver.startToMainMenu();
        GameDriver.newGameToSeasonHub();
        playToKnockoutDraw();
        // The club out of both cups: their flags cleared, as losing a tie clears them.
        GameCanvas.newGame = false;
        GameCanvas.canMatch = false;
        // The day before the last league day, whose turn announces its match; the match by the
        // quick result; then the season's last week.
        GameDriver.advanceTo(86);
        GameDriver.playTurn();
        GameDriver.playTurn();
        GameDriver.advanceTo(94);
        short club = GameCanvas.emptyCode;
        // The contracts of the squad's last two players have run out.
        for (int i = 19; i < 21; i++) {
            GameCanvas.setCellStat(GameCanvas.getCellId(club, i), 3, 0);
        }
        // The club ends high in its league (points as a season of wins gives), which puts it
        // among the next season's champions-cup clubs.
        GameCanvas.saveHeader[4 + (row(0, club) << 3) + 1] = 120;
        int first = GameCanvas.levelA & 0xfe;
        short[] top = division(first);
        // A rival ends a point above it, so the next draw puts the club after its first place.
        GameCanvas.saveHeader[4 + (row(0, top[top[0] == club ? 1 : 0]) << 3) + 1] = 121;
        short[] lower = division(first + 1);

        // The last turns end on the season report, whose fire opens the new-season loader.
        for (int i = 0; i < 4 && MenuScreen.screenState != 69; i++) {
            int day = (GameCanvas.curMonth << 3) + GameCanvas.dialogState;
            GameDriver.tapHubEntry1();
            GameDriver.waitFor(() -> MenuScreen.screenState == 69 || MenuScreen.screenState == 133
                    || MenuScreen.screenState == 134 && (GameCanvas.curMonth << 3) + GameCanvas.dialogState != day, 15000);
            if (MenuScreen.screenState == 133) {
                GameDriver.press(-7);
                GameDriver.waitFor(() -> MenuScreen.screenState == 134 || MenuScreen.screenState == 69, 15000);
            }
        }
        assertEquals(69, MenuScreen.screenState);
        // Week 7 let go every player aged 40 or with no contract year left.
        for (int i = 0; i < GameCanvas.countRowItems(club); i++) {
            int player = GameCanvas.getCellId(club, i);
            assertTrue("player " + player, GameCanvas.getCellStat(player, 3) > 0);
        }
        GameDriver.press(-5);
        GameDriver.waitForScreen(67);
        assertEquals(67, MenuScreen.screenState);

        // Three clubs went down from the first division and three came up, and the player's
        // division is the one that now holds his club.
        short[] topAfter = division(first);
        short[] lowerAfter = division(first + 1);
        short[] both = Arrays.copyOf(top, top.length + lower.length);
        System.arraycopy(lower, 0, both, top.length, lower.length);
        short[] bothAfter = Arrays.copyOf(topAfter, topAfter.length + lowerAfter.length);
        System.arraycopy(lowerAfter, 0, bothAfter, topAfter.length, lowerAfter.length);
        Arrays.sort(both);
        Arrays.sort(bothAfter);
        assertEquals(Arrays.toString(both), Arrays.toString(bothAfter));
        int stayed = 0;
        for (short c : topAfter) {
            if (Arrays.binarySearch(top, c) >= 0) {
                stayed++;
            }
        }
        assertEquals(top.length - 3, stayed);
        assertEquals(GameCanvas.indexOfValue(club), GameCanvas.levelA);

        // Fire starts the new season: its first day, in the next year, on the hub.
        GameDriver.press(-5);
        GameDriver.waitFor(() -> MenuScreen.screenState == 134 || MenuScreen.screenState == 133, 20000);
        assertNotEquals(67, MenuScreen.screenState);
        assertEquals(0, GameCanvas.curMonth);
        assertEquals(2013, GameCanvas.currentYear);
        assertEquals(club, GameCanvas.emptyCode);

        // The new season puts the club back in the national cup and leaves the champions cup's
        // last 16 to be drawn again at the end of its group stage.
        assertTrue(GameCanvas.newGame);
        assertFalse(GameCanvas.finalRound);

        // Back among the champions cup's clubs, the club plays its group games there again: the
        // turn before the first group day (2/2) announces its match, the next plays it.
        assertTrue(GameCanvas.inGroup);
        GameDriver.advanceTo(17);
        GameDriver.playTurn();
        // Before the match, the competitions (hub entry 6) and their back.
        GameDriver.tapUntil(49, 140, () -> MenuScreen.screenState == 2055);
        GameDriver.keyUntil(-7, () -> MenuScreen.screenState == 134);
        GameDriver.playTurn();
        assertEquals(134, MenuScreen.screenState);
        int cupRow = 4 + (row(2, club) << 3);
        assertEquals(1, GameDriver.championsCup(cupRow + 2) + GameDriver.championsCup(cupRow + 3) + GameDriver.championsCup(cupRow + 4));
    }
}
