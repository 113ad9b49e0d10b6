/**
 * Holds mutable static screen dimensions, defaulting to 240 by 320, plus an enabled flag that
 * starts false.
 */
final class DisplayConfig
{
    public static int screenWidth = 240, screenHeight = 320;
    public static boolean enabled = false;
}
