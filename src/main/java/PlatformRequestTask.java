/**
 * Calls BaseGameCanvas.launchPlatformRequest about once a second while
 * BaseGameCanvas.platformRequested stays true.
 */
final class PlatformRequestTask implements Runnable {
    public final void run() {
        while (BaseGameCanvas.platformRequested) {
            BaseGameCanvas.launchPlatformRequest();
            try {
                Thread.sleep(1000L);
            } catch (Exception ex) {
            }
        }
    }
}
