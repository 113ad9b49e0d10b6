/**
 * Screen dimension constants and bounds.
 * Calculates UI element positions relative to base dimensions.
 */
interface Screen {
    int baseWidth = AudioConfig.screenWidth;
    int baseHeight = AudioConfig.screenHeight;

    int halfWidth = Screen.baseWidth >> 1;
    int rightEdge = Screen.baseWidth - 14;
    int innerLeft = Screen.baseWidth - 30;
    int innerHeight = Screen.baseHeight - 30;
    int narrowWidth = Screen.baseWidth - 50;
}
