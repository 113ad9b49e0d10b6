/**
 * Global mutable settings holding a 400 by 240 screen size and three boolean toggles.
 */
final class AudioConfig {
    public static int screenWidth = 400;
    public static int screenHeight = 240;
    public static boolean vibrationEnabled = true;
    public static boolean musicEnabled = true;
    public static boolean hintsEnabled = true;
}
