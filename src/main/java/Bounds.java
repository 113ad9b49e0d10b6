/**
 * Exposes the screen size from LayoutConstants as constants; view and scaled sizes equal it
 * unchanged.
 */
interface Bounds {
	
	int width = LayoutConstants.screenWidth;
	int height = LayoutConstants.screenHeight;
	int viewWidth = width;
	int viewHeight = height;
	// Scaled by a 1/1 factor
	int scaledWidth = viewWidth * 1 / 1;
	int scaledHeight = viewHeight * 1 / 1;
}
