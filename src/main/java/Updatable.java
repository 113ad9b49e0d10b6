/**
 * Panel offsets derived from the canvas height of BaseGameCanvas.
 */
interface Updatable {
    int panelX = BaseGameCanvas.canvasHeight - 60;
    int panelY = BaseGameCanvas.canvasHeight - Updatable.panelX - 10 - 20;
}
