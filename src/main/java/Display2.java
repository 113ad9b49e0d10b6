/**
 * Display dimension constants.
 * Defines width and height from the Screen configuration.
 */
interface Display2 {
    int width = Screen.baseWidth;
    int height = Screen.baseHeight;
}
