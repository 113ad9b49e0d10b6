import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import org.junit.Test;
import org.microemu.device.DeviceFactory;

/**
 * The player menu, driven as a player: on the squad (club menu 512, its first row, 513) a long
 * press of fire on a player's row opens the player menu; its second row, confirmed, releases him,
 * he is gone from the squad and the row the press marked is no longer marked. Another club's
 * forward (the store's club grid, club 2's squad list 1048580) opens on the detail page (1048582),
 * which back leaves; the list's tab 4 names his club.
 */
public class PlayerMenuTest {

    private static boolean inSquad(int player) {
        for (short cell : GameCanvas.grid[GameCanvas.emptyCode]) {
            if (cell != -1 && (cell & 0x3fff) == player) {
                return true;
            }
        }
        return false;
    }

    // Whether the display shows text as the game's font draws it at x, y with this anchor: the
    // font sets pixels on a black image in the 16 rows from y, each with that colour on the
    // display too.
    private static boolean shows(String text, int x, int y, int anchor) {
        Image ref = Image.createImage(320, 320);
        Graphics g = ref.getGraphics();
        g.setColor(0);
        g.fillRect(0, 0, 320, 320);
        GameCanvas.drawTextWidth(g, text, x, y, 0, anchor, 0);
        int[] want = new int[320 * 16];
        int[] seen = new int[320 * 16];
        ref.getRGB(want, 0, 320, 0, y, 320, 16);
        Image display = (Image) DeviceFactory.getDevice().getDeviceDisplay().getDisplayImage();
        display.getRGB(seen, 0, 320, 0, y, 320, 16);
        boolean drawn = false;
        for (int i = 0; i < want.length; i++) {
            if ((want[i] & 0xffffff) != 0 && want[i] != seen[i]) {
                return false;
            }
            drawn |= (want[i] & 0xffffff) != 0;
        }
        assertTrue("the font sets pixels in the band", drawn);
        return true;
    }

    @Test
    public void aLongPressOnAPlayerOpensTheMenuThatReleasesHim() throws Exception {
        GameDriver.startToMainMenu();
        GameDriver.newGameToSeasonHub();
        // Hub entry 4, the store menu's third row, the grid's third club (club 2), its first
        // forward.
        GameDriver.tapUntil(248, 166, () -> MenuScreen.screenState == 1037);
        GameDriver.tapUntil(160, 168, () -> MenuScreen.screenState == 1048579);
        // The grid's first frames draw its touch areas; a tap before them hits the league tabs.
        GameDriver.frames(8);
        GameDriver.tapUntil(90, 125, () -> GameCanvas.cellBackup[GameCanvas.scoreLeft] == 2);
        GameDriver.keyUntil(-5, () -> MenuScreen.screenState == 1048580);
        for (int i = 0; i < 30 && GameCanvas.getCityType(GameCanvas.getCellId(2, GameCanvas.cursorIndex)) != 8192; i++) {
            int row = GameCanvas.cursorIndex;
            GameDriver.keyUntil(-2, () -> GameCanvas.cursorIndex != row);
        }
        int forward = GameCanvas.getCellId(2, GameCanvas.cursorIndex);
        assertEquals(8192, GameCanvas.getCityType(forward));
        GameDriver.keyUntil(-5, () -> MenuScreen.screenState == 1048582);
        assertEquals(forward, MenuScreen.scrollY);
        assertTrue(GameDriver.keyUntil(-7, () -> MenuScreen.screenState == 1048580));
        // The list's tab 4 names his club under row 469.
        for (int i = 0; i < 6 && MenuScreen.tickCount != 4; i++) {
            GameDriver.key(-4);
        }
        GameDriver.frames(2);
        assertTrue(shows(GameCanvas.getCellName(2), 297, 184, 4));
        GameDriver.keyUntil(-7, () -> MenuScreen.screenState == 1048579);
        GameDriver.keyUntil(-7, () -> MenuScreen.screenState == 1037);
        GameDriver.keyUntil(-7, () -> MenuScreen.screenState == 134);

        GameDriver.tapUntil(205, 66, () -> MenuScreen.screenState == 512);
        GameDriver.tapUntil(80, 60, () -> MenuScreen.screenState == 513);
        assertEquals(513, MenuScreen.screenState);
        for (int i = 0; i < 10 && GameCanvas.cursorIndex != 5; i++) {
            int row = GameCanvas.cursorIndex;
            GameDriver.key(-2);
            GameDriver.waitFor(() -> GameCanvas.cursorIndex != row, 2000);
        }
        int player = GameCanvas.getCellId(GameCanvas.emptyCode, 5);
        int count = GameCanvas.countRowItems(GameCanvas.emptyCode);

        GloftRFM3.screen.keyPressed(-5);
        assertTrue(GameDriver.waitFor(() -> MenuScreen.compactMode, 5000));
        GloftRFM3.screen.keyReleased(-5);

        GameDriver.tap(150, 170);
        assertTrue(GameDriver.waitFor(() -> MenuScreen.busy, 2000));
        GameDriver.tap(250, GameCanvas.buttonY + 20);
        assertTrue(GameDriver.waitFor(() -> !MenuScreen.compactMode, 2000));
        assertEquals(count - 1, GameCanvas.countRowItems(GameCanvas.emptyCode));
        assertTrue(!inSquad(player));
        // The long press's fire marked the row; the menu's close clears the mark.
        assertEquals(-1, GameCanvas.markedIndex);
    }
}
