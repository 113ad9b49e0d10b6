/*
 * Plays sounds on a background loop: requestPlay posts one request under the class lock, and run
 * takes and clears it, stops both player slots, then creates, realizes and starts a player from
 * that sound's byte chunk and page name. A newer request overwrites any not yet taken.
 */
import java.io.ByteArrayInputStream;

import javax.microedition.media.Manager;

final class PlayerThread implements Runnable {
    private static int playerSlot = 0;
    private static int pendingSound = -1;
    private boolean running = false;
    
    public static void requestPlay(int id) {
        synchronized (PlayerThread.class) {
            // An activeCount of 13 or more picks slot 1; 12 or fewer picks slot 0.
            playerSlot = (GameScreen.activeCount <= 12) ? 0 : 1;
            pendingSound = id;
        }
    }
    
    public static void releasePlayer(int slot) {
        try {
            if (GameScreen.musicPlayers[slot] != null) {
                GameScreen.musicPlayers[slot].stop();
                
                // Without releaseOnStop, the stopped player stays in its slot until run replaces
                // it.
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
                int sound;
                int slot;
                synchronized (PlayerThread.class) {
                    sound = pendingSound;
                    slot = playerSlot;
                    pendingSound = -1;
                }
                if (sound != -1) {
                    // Both slots are stopped so only one sound plays, whichever slot the new one
                    // uses.
                    releasePlayer(0);
                    releasePlayer(1);
                    
                    GameScreen.musicPlayers[slot] = Manager.createPlayer(
                        new ByteArrayInputStream(GameScreen.chunkBuffers[sound]), 
                        GameScreen.pageNames[sound]
                    );
                    GameScreen.musicPlayers[slot].realize();
                    GameScreen.musicPlayers[slot].start();
                } else {
                    // With no request pending, the loop polls every 20 ms.
                    Thread.sleep(20);
                }
            } catch (Exception ex) {
                // The request was already taken; a failed play is dropped
            }
        }
    }
}
