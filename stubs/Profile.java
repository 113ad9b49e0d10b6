/*
 * Stand-in for the platform profile service that GameLoader's startup stage 19 asks for two
 * settings. The service is in no file and is not rebuilt. Only what the game calls is here: init
 * with the MIDlet and its Display, and the two settings, which this stand-in does not have (false).
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public final class Profile {

    public static void init(MIDlet midlet, Display display) {
    }

    public static boolean firstSetting() {
        return false;
    }

    public static boolean secondSetting() {
        return false;
    }
}
