/*
 * Runs the MIDlet lifecycle around one GameScreen held in a static field. startApp builds the
 * screen once, starts it on its own thread and shows it, then calls showNotify on each start.
 * pauseApp forwards hideNotify, and destroyApp saves, releases and shuts down.
 */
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
        if (GloftRFM3.screen == null) {
            // The screen field is assigned before the thread starts, so the later lines use that
            // same instance.
            new Thread(GloftRFM3.screen = new GameScreen(this, Display.getDisplay(this))).start();
            GameCanvas.display = Display.getDisplay(this);
            GameCanvas.display.setCurrent(GloftRFM3.screen);
        }
        GloftRFM3.screen.showNotify();
    }

    public final void pauseApp() {
        GloftRFM3.screen.hideNotify();
    }

    public final void destroyApp(final boolean b) {
        if (GloftRFM3.screen != null) {
            // Saves only for game states 1 to 31, or for state 0 on levels 28, 140 or 128.
            if ((GameCanvas.gameState > 0 && GameCanvas.gameState < 32) || (GameCanvas.gameState == 0 && (GameCanvas.levelIndex == 28 || GameCanvas.levelIndex == 140 || GameCanvas.levelIndex == 128))) {
                GameCanvas.saveState(true);
            }
            GameCanvas.releaseAssets(1);
            GameCanvas.shutdown();
            // Dropped once destroyed, so the game loop's own destroyApp after shutdown (when the
            // host ended the MIDlet) saves and releases nothing a second time.
            GloftRFM3.screen = null;
        }
    }

}
