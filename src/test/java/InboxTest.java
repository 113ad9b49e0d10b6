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
        GameDriver.newGameToSeasonHub();
        assertEquals(134, MenuScreen.screenState);
        // The hub queues its welcome message on its first frame.
        GameDriver.waitFor(() -> MenuScreen.recordStoreSize > 0, 5000);
        int queued = MenuScreen.recordStoreSize;
        assertTrue("a new game queues its welcome message", queued > 0);
        GameDriver.tapUntil(284, 98, () -> MenuScreen.screenState != 134);
        // In its first frames an empty list would leave for the hub again.
        GameDriver.frames(5);
        assertEquals(1030, MenuScreen.screenState);
        // The new game's messages are all shown, one row each, and the cursor is on one of them.
        assertEquals(queued, menuInt("entryCount"));
        int cursor = menuInt("menuState");
        assertTrue("cursor " + cursor, cursor >= 0 && cursor < queued);
    }
}
