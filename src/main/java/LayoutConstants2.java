/**
 * Computes layout sizes once, when the interface is initialised, from GameCanvas screen sizes:
 * width less 20, panel top 60 above the bottom.
 */
interface LayoutConstants2
{
    int maxWidth = GameCanvas.screenWidth2 - 20;
    int panelTop = GameCanvas.screenHeight3 - 60;
    int screenHeight = GameCanvas.screenHeight3;
    int halfMargin = (GameCanvas.screenWidth2 - maxWidth) >> 1;
    int heightSpan = screenHeight - panelTop;
    int listHeight = screenHeight - panelTop - 10 - 20;
    int halfHeight = GameCanvas.screenHeight3 >> 1;
    int centerX = (GameCanvas.screenWidth2 - 370) >> 1;;
}
