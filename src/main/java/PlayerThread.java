import java.io.ByteArrayInputStream;

import javax.microedition.media.Manager;

final class PlayerThread implements Runnable {
    private static int playerSlot = 0;
    private static int pendingSound = -1;
    private boolean running = false;
    
    public static void requestPlay(int id) {
        playerSlot = (GameScreen.activeCount <= 12) ? 0 : 1;
        pendingSound = id;
    }
    
    public static void releasePlayer(int slot) {
        try {
            if (GameScreen.musicPlayers[slot] != null) {
                GameScreen.musicPlayers[slot].stop();
                
                if (AudioConfig.releaseOnStop) {
                    GameScreen.musicPlayers[slot].deallocate();
                    GameScreen.musicPlayers[slot].close();
                    GameScreen.musicPlayers[slot] = null;
                }
            }
        } catch (Exception ex) {
            // Failures while releasing a player are ignored
        }
    }

    public final void run() {
        running = true;
        
        while (running) {
            try {
                if (pendingSound != -1) {
                    releasePlayer(0);
                    releasePlayer(1);
                    
                    GameScreen.musicPlayers[playerSlot] = Manager.createPlayer(
                        new ByteArrayInputStream(GameScreen.chunkBuffers[pendingSound]), 
                        GameScreen.pageNames[pendingSound]
                    );
                    GameScreen.musicPlayers[playerSlot].realize();
                    GameScreen.musicPlayers[playerSlot].start();
                    
                    pendingSound = -1;
                } else {
                    Thread.sleep(20);
                }
            } catch (Exception ex) {
                pendingSound = -1;
            }
        }
    }
}
