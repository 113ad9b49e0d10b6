import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The host's pause and resume on the main menu, and the main menu's options screen (39): its sound
 * row switches the sound off and on.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class OptionsTest {

    @BeforeClass
    public static void start() throws Exception {
        GameDriver.startToMainMenu();
    }

    // Named to run first: it starts and ends on the main menu.
    @Test
    public void pauseThenResumeGoesOn() throws Exception {
        assertEquals(32, MenuScreen.screenState);
        GloftRFM3.instance.pauseApp();
        // At most the frame under way when the pause came is counted.
        long frames = GameCanvas.elapsedTime;
        Thread.sleep(700);
        assertTrue(GameCanvas.elapsedTime - frames <= 1);
        GloftRFM3.instance.startApp();
        assertTrue(GameDriver.waitFor(() -> GameCanvas.elapsedTime - frames > 5, 5000));
        assertEquals(32, MenuScreen.screenState);
        // The menu still answers: the options row opens the options screen, the back key leaves it.
        openOptions();
        assertEquals(39, MenuScreen.screenState);
        GameDriver.keyUntil(-7, () -> MenuScreen.screenState == 32);
        assertEquals(32, MenuScreen.screenState);
    }

    @Test
    public void soundRowSwitchesSoundOffAndOn() throws Exception {
        openOptions();
        assertEquals(39, MenuScreen.screenState);
        // A tap on the sound row's value switches it.
        GameDriver.tapUntil(200, 105, () -> !GameCanvas.forceRedraw);
        assertFalse(GameCanvas.forceRedraw);
        assertEquals("14", soundText());
        // While it is off, no track starts: the main menu's row tap asks for track 8.
        long requested = trackStartTime();
        GameDriver.keyUntil(-7, () -> MenuScreen.screenState == 32);
        openOptions();
        assertEquals(requested, trackStartTime());
        GameDriver.tapUntil(200, 105, () -> GameCanvas.forceRedraw);
        assertTrue(GameCanvas.forceRedraw);
        assertEquals("13", soundText());
        assertTrue(trackStartTime() != requested);
    }

    private static void openOptions() throws Exception {
        GameDriver.tapUntil(125, 87, () -> MenuScreen.screenState == 39);
        // The frames after the row's tap, in which it would ask for its track.
        GameDriver.frames(3);
    }

    // The text the options screen's sound row shows.
    private static String soundText() throws Exception {
        Field texts = MenuScreen.class.getDeclaredField("softkeyTexts");
        texts.setAccessible(true);
        return GameCanvas.getString(((int[]) texts.get(null))[MenuScreen.soundMode]);
    }

    private static long trackStartTime() throws Exception {
        Field time = GameCanvas.class.getDeclaredField("trackStartTime");
        time.setAccessible(true);
        return time.getLong(null);
    }
}
