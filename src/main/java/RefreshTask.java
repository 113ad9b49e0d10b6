/**
 * Calls GameCanvas.launchPlatformRequest about once a second while GameCanvas.requestingPlatform
 * stays true, checking the flag before each call.
 */
class RefreshTask implements Runnable
{
    public void run()
    {
        while (GameCanvas.requestingPlatform)
        {
            GameCanvas.launchPlatformRequest();
            try
            {
                Thread.sleep(1000L);
            }
            catch (Exception e) { }
        }
    }
}
