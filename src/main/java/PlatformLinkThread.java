/*
 * Calls the MIDlet platformRequest with GameScreen.platformUrl on a separate thread, printing any
 * exception.
 */
import javax.microedition.midlet.MIDlet;

final class PlatformLinkThread extends Thread {
    public final void run() {
        try {
            ((MIDlet) GloftRFM3.instance).platformRequest(GameScreen.platformUrl);
        } catch (Exception e1) {
            e1.printStackTrace();
        }
    }
}
