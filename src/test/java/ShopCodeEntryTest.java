import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import javax.microedition.lcdui.Display;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The shop's code entry (screen 67108868): the code a player types after a paid message is checked
 * by SmsState.verify, which accepts none, so a typed code is refused and nothing is granted.
 */
public class ShopCodeEntryTest {

    @BeforeClass
    public static void start() throws Exception {
        GameDriver.startToMainMenu();
        GameDriver.newGameToHub();
        GameDriver.press(-5);
        GameDriver.press(-5);
        GameDriver.waitForScreen(134);
        // Hub entry 8 opens the shop.
        for (int i = 0; i < 5 && MenuScreen.screenState == 134; i++) {
            GameDriver.tap(146, 181);
            GameDriver.waitForScreen(67108869);
        }
    }

    @Test
    public void typedCodeIsRefusedAndGrantsNothing() throws Exception {
        assertEquals(67108869, MenuScreen.screenState);
        int cash = MenuScreen.cashBase;
        int coins = MenuScreen.coinBase;
        byte[] inventory = (byte[]) GameCanvas.inventory.clone();
        byte[] shopRecord = (byte[]) MenuScreen.ownedProducts.clone();
        // The shop opens the code entry only for a pending payment, and the SMS stand-in never
        // sends one: the test opens it on the event thread, between frames, as that branch does.
        Display.getDisplay(GloftRFM3.instance).callSerially(new Runnable() {
            public void run() {
                MenuScreen.onCommand(67108868);
            }
        });
        GameDriver.waitForScreen(67108868);
        assertEquals(67108868, MenuScreen.screenState);
        assertEquals("", field("statusText3"));
        // Key 0 types a 0; the field takes five digits.
        for (int i = 0; i < 6; i++) {
            GameDriver.press(48);
        }
        assertEquals("00000", field("statusText3"));
        // The left soft key checks the code in the field.
        GameDriver.press(-6);
        assertEquals(Boolean.TRUE, field("statusVisible"));
        assertFalse(MenuScreen.awaitingPurchase);
        assertEquals(67108868, MenuScreen.screenState);
        assertEquals(cash, MenuScreen.cashBase);
        assertEquals(coins, MenuScreen.coinBase);
        assertArrayEquals(inventory, GameCanvas.inventory);
        assertArrayEquals(shopRecord, MenuScreen.ownedProducts);
    }

    // The code field and the message flag are private to MenuScreen.
    private static Object field(String name) throws Exception {
        java.lang.reflect.Field field = MenuScreen.class.getDeclaredField(name);
        field.setAccessible(true);
        return field.get(null);
    }
}
