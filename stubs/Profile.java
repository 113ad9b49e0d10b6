/*
 * Stand-in for the platform profile service that GameLoader's startup stage 19 starts. The service
 * is not rebuilt. Only what the game calls is here: init with the MIDlet and its Display.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public final class Profile {

    public static void init(MIDlet midlet, Display display) {
    }
}
