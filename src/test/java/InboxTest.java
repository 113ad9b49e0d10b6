import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import org.junit.Test;

/**
 * The message list (screen 1030, hub entry 2) of a new game: it lists the queued messages, counted
 * from the message queue, with the cursor on one of them.
 */
public class InboxTest {

    private static int menuInt(String name) throws Exception {
        Field f = MenuScreen.class.getDeclaredField(name);
        f.setAccessible(true);
        return f.getInt(null);
    }

    @Test
    public void newGameInboxListsItsMessages() throws Exception {
        GameDriver.startToMainMenu();
        GameDriver.newGameToHub();
        GameDriver.press(-5);
        GameDriver.press(-5);
        GameDriver.waitForScreen(134);
        assertEquals(134, MenuScreen.screenState);
        // The hub queues its welcome message on its first frame.
        for (int i = 0; i < 50 && MenuScreen.recordStoreSize == 0; i++) {
            Thread.sleep(100);
        }
        int queued = MenuScreen.recordStoreSize;
        assertTrue("a new game queues its welcome message", queued > 0);
        for (int i = 0; i < 5 && MenuScreen.screenState == 134; i++) {
            GameDriver.tap(284, 98);
            GameDriver.waitForScreen(1030);
        }
        Thread.sleep(1000);
        // An empty list would leave for the hub again.
        assertEquals(1030, MenuScreen.screenState);
        // The new game's messages are all shown, one row each, and the cursor is on one of them.
        assertEquals(queued, menuInt("entryCount"));
        int cursor = menuInt("menuState");
        assertTrue("cursor " + cursor, cursor >= 0 && cursor < queued);
    }
}
