import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public final class GloftRFM3 extends MIDlet  
{
    public static GameScreen screen;
    public static GloftRFM3 instance;
    
    public GloftRFM3()	{super();
    GloftRFM3.instance = this;
    }
    
    public final void startApp() {
        // Built only on first start; after a pause, startApp just resumes the existing screen.
        if (GloftRFM3.screen == null) {
            ((GameManager)(GloftRFM3.screen = new GameScreen(this, Display.getDisplay(this)))).init();
            GameManager.display = Display.getDisplay(this);
            GameManager.display.setCurrent(GloftRFM3.screen);
        }
        ((GameManager)GloftRFM3.screen).resume();
    }

    public final void pauseApp() {
        GameManager.pause();
    }

    public final void destroyApp(final boolean b) {
        if (GloftRFM3.screen != null) {
            // Saves only for stages 1 to 31, or stage 0 on the listed levels; release still runs
            // either way.
            if ((GameScreen.stage > 0 && GameScreen.stage < 32) || (GameScreen.stage == 0 && (GameScreen.levelId == 28 || GameScreen.levelId == 140 || GameScreen.levelId == 128))) {
                GameScreen.saveState(true);
            }
            GameScreen.release(true);
            GameManager.exitCode = -1;
        }
    }

}
