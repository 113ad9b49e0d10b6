/*
 * Holds a sprite-drawn game object and static vector helpers that sort a vector into one of 8
 * compass directions or into degrees, compare directions with wraparound, and build step vectors.
 * The step helpers return nothing and write their result into the shared static offsetX and
 * offsetY, so a caller must read those before the next helper call overwrites them. paint draws a
 * base frame chosen by drawFrame from animLength, then up to four overlay effects from byteBuffer,
 * advancing each effect's counter once per paint.
 */
import javax.microedition.lcdui.Graphics;

public final class Actor extends GameObject {
	// Core fields
	public GameState board;
	public int   hitsRemaining;
	public int   bulletsLeft;

	public static boolean debugMode = false;

	// Temporary / scratch data
	public static int[] cacheLevels;
	public static Actor focus;
	public static Actor blockingMob;

	// Slope thresholds (dy * 256 / dx) used by angleOf, one per degree
	public static int[] shiftTable;

	// Result of the last movement vector calculation
	public static int offsetX, offsetY;
	/**
	 * Both are compared in canFireNow after a left shift by 8, so against 8.8 fixed-point
	 * positions.
	 */
	public static int edgeDistance = GameScreen.trackC-GameScreen.trackA, speedThreshold = 1;

	// Four effect slots of 8 bytes each
	private byte[] byteBuffer = new byte[8 * 4];
	
	// Maps a vector to one of 8 directions (0 = up, clockwise)
	public static int directionOf(int i, int j)
    {
        if(i == 0)
            if(j > 0)
                return 4;
            else
                return 0;
        if(j == 0)
            if(i > 0)
                return 2;
            else
                return 6;
        int _ptmp;
        // The slope is |j|*256/|i|; for example i=10, j=3 gives 76, which is 93 or less, so the
        // result is 2 (right). i=-10, j=-10 gives 256, which lies between the two bounds, so the
        // result is diagonal 7.
        if((_ptmp = (j << 8) / i) < 0)
            _ptmp = -_ptmp;
        if(_ptmp <= 93)
        {
            if(i > 0)
                return 2;
            else
                return 6;
        }
        if(_ptmp >= 703)
        {
            if(j > 0)
                return 4;
            else
                return 0;
        } else
        if(i > 0)
            if(j > 0)
                return 3;
            else
                return 1;
        else
        if(j > 0)
            return 5;
        else
            return 7;
    }

    // Maps a vector to an angle in degrees (0 = up, clockwise)
    public static int angleOf(int i, int j)
    {
        if(i == 0)
            if(j > 0)
                return 180;
            else
                return 0;
        if(j == 0)
            if(i > 0)
                return 90;
            else
                return 270;
        int _ptmp;
        if((_ptmp = (j << 8) / i) < 0)
            _ptmp = -_ptmp;
        // k becomes the angle away from the horizontal axis, taken as the index of the first
        // threshold above the slope. shiftTable must be filled before the first call. A slope at
        // or above every threshold falls through and returns 0.
        for(int k = 0; k < shiftTable.length; k++)
            if(_ptmp < shiftTable[k])
            {
                if(i > 0)
                {
                    if(j > 0)
                        return 90 + k;
                    else
                        return 90 - k;
                }
                if(j > 0)
                    return 270 - k;
                else
                    return 270 + k;
            }

        return 0;
    }

    public static int directionDelta(int i, int j)
    {
        int k;
        // Wraps the clockwise difference into -3..4. For example i=7, j=1 gives k=-6, so 2; i=1,
        // j=7 gives k=6, so -2.
        if((k = j - i) > 4)
            return (k - 7) - 1;
        if(k < -3)
            return k + 7 + 1;
        else
            return k;
    }

    public static boolean isAdjacentDir(int i, int j)
    {
        int k;
        // The values 7 and -7 cover the wrap between directions 7 and 0.
        if((k = j - i) < 2 && k > -2 || k == 7 || k == -7)
            return true;
        return false;
    }

    public static boolean isFarDir(int i, int j)
    {
        int k;
        // Returns true when the directions are at most two steps apart. Differences 6 and 7, in
        // either sign, are such neighbours across the 7/0 wrap.
        if((k = j - i) < 3 && k > -3 || k > 5 || k < -5)
            return true;
        return false;
    }

   // Sets offsetX/offsetY to a step of length i in direction j (362/512 ~ 1/sqrt(2))
   public static void moveAlong(int i, int j)
    {
        // Values of j outside 0..7 leave offsetX and offsetY unchanged. For example i=100 in
        // direction 1 gives 36200>>9 = 70, so offsetX=70 and offsetY=-70.
        switch(j)
        {
        default:
            break;

        case 0:
            offsetY = -i;
            offsetX = 0;
            break;

        case 1:
            offsetX = (i * 362) >> 9;
            offsetY = -offsetX;
            break;

        case 2:
            offsetX = i;
            offsetY = 0;
            break;

        case 3:
            offsetX = (i * 362) >> 9;
            offsetY = offsetX;
            break;

        case 4:
            offsetY = i;
            offsetX = 0;
            break;

        case 5:
            offsetY = (i * 362) >> 9;
            offsetX = -offsetY;
            break;

        case 6:
            offsetX = -i;
            offsetY = 0;
            break;

        case 7:
            offsetX = -((i * 362) >> 9);
            offsetY = offsetX;
            break;
        }
    }

    public static void moveToward(int i, int j, int k)
    {
        int l;
        // A zero vector yields a zero step, which also avoids dividing by zero. Otherwise (j,k) is
        // scaled to length i; a distance of 50 for (30,40) with i=10 gives (6,8).
        if((l = GameScreen.approxDistance(j, k)) == 0)
        {
            offsetY = 0;
            offsetX = 0;
        } else
        {
            offsetX = (i * j) / l;
            offsetY = (i * k) / l;
        }
    }

    private static void setDirectionScaled(int i, int j)
    {
        moveAlong(i, j);
        // The shift pair keeps the low 24 bits of i with sign extension, so k equals i for any
        // value in that range.
        int k = (i << 8) >> 8;
        int l;
        // This renormalises with approxDistanceCopy, so the length measured that way matches k. A
        // zero length skips the division.
        if((l = GameScreen.approxDistanceCopy(offsetX, offsetY)) != 0)
        {
            offsetX = (offsetX * k) / l;
            offsetY = (offsetY * k) / l;
        }
    }

    public static int scaledDistance(int i, int j, int k, int l)
    {
        moveToward(i, j, k);
        int i1 = (i << 8) >> 8;
        int j1;
        if((j1 = GameScreen.approxDistanceCopy(offsetX, offsetY)) != 0)
        {
            offsetX = (offsetX * i1) / j1;
            offsetY = (offsetY * i1) / j1;
            // l is scaled by the same ratio as the vector. The method returns 0 when l is 0 or the
            // vector has zero length.
            if(l != 0)
                return (l * i1) / j1;
        }
        return 0;
    }

    private boolean canFireNow()
    {
        // board.forward picks which side of the track posX must be past. posY must also be at
        // least speedThreshold away from 0 in either direction.
        if((board.forward ? (posX >= edgeDistance << 8) : (posX <= -edgeDistance << 8)) && (posY >= speedThreshold << 8 || posY <= -speedThreshold << 8))
        	return true;
        return false;
    }

    public static boolean isTileRange(int i)
    {
        if(i >= 2 && i <= 9)
        	return true;
        return false;
    }

    static void drawFrame(Graphics g, int i, int j, int k, boolean flag)
    {
        // k falls into bands of 8 (99..138) or 6 (331..360). Each band picks the second argument
        // to paintFrame, and k minus the band start gives the frame offset. flag swaps the values
        // for the three middle bands of each group; for example k=110 with flag true draws 5 with
        // offset 3. Any other k draws 0 with offset 0.
        if(k >= 99 && k <= 106){
            GameScreen.sprites[25].paintFrame(g, 2, k - 99, i, j, 0, 0, 0);
        }else if(k >= 107 && k <= 114){
            GameScreen.sprites[25].paintFrame(g, flag ? 5 : 3, k - 107, i, j, 0, 0, 0);
        }else if(k >= 115 && k <= 122){
            GameScreen.sprites[25].paintFrame(g, flag ? 7 : 4, k - 115, i, j, 0, 0, 0);
        }else if(k >= 123 && k <= 130){
            GameScreen.sprites[25].paintFrame(g, flag ? 3 : 5, k - 123, i, j, 0, 0, 0);
        }else if(k >= 131 && k <= 138){
            GameScreen.sprites[25].paintFrame(g, 6, k - 131, i, j, 0, 0, 0);
        }else if(k >= 331 && k <= 336){
            GameScreen.sprites[25].paintFrame(g, 8, k - 331, i, j, 0, 0, 0);
        }else if(k >= 337 && k <= 342){
            GameScreen.sprites[25].paintFrame(g, flag ? 11 : 9, k - 337, i, j, 0, 0, 0);
        }else if(k >= 343 && k <= 348){
            GameScreen.sprites[25].paintFrame(g, flag ? 13 : 10, k - 343, i, j, 0, 0, 0);
        }else if(k >= 349 && k <= 354){
            GameScreen.sprites[25].paintFrame(g, flag ? 9 : 11, k - 349, i, j, 0, 0, 0);
        }else if(k >= 355 && k <= 360){
            GameScreen.sprites[25].paintFrame(g, 12, k - 355, i, j, 0, 0, 0);
        }else{
            GameScreen.sprites[25].paintFrame(g, 0, 0, i, j, 0, 0, 0);
        }
    }
    
	public final void paint(Graphics g, int screenX, int screenY) {
		drawFrame(g,screenX, screenY, animLength, super.flipped);

		// A placed object shows only its base frame and no overlay effects.
		if (super.placed) {
			return;
		}

		for (int i = 0; i < 4; i++) {
			int j = i * 8;
			// Each slot holds: byte 0, a sprite index, where a negative value means empty; byte 1,
			// two values packed as the low 6 bits and the top 2 bits; byte 2, a limit; byte 3, a
			// counter; then x and y.
			if (byteBuffer[j] >= 0) {
				Sprite sprite = GameScreen.sprites[(int) byteBuffer[j]];
				// A slot stops drawing once its counter reaches its limit.
				if (byteBuffer[j + 3] >= byteBuffer[j + 2]) {
					continue;
				}
				int s = (int) (byteBuffer[j + 1] & 63);
				int v = (int) (byteBuffer[j + 1] & 192) >> 6;
				// The counter is incremented after it is read, so frames run from the stored
				// value, one per paint.
				int x = (int) (byteBuffer[j + 3]++);
				// 16-bit world coordinates stored little-endian
				int n = (int) (byteBuffer[j + 4] & 0xff)
						+ (int) (byteBuffer[(j + 4) + 1] << 8) - GameScreen.cameraX2;
				// The high byte is signed, so the coordinate is signed: bytes 0x10,0x01 give 272,
				// and 0xFF,0xFF give 255-256 = -1, before the camera offset is subtracted.
				int r = (int) (byteBuffer[j + 6] & 0xff) + (int) (byteBuffer[(j + 6) + 1] << 8) - GameScreen.cameraY2;
				sprite.paintFrame(g, (int) s, x, n, r, (int) v, 0, 0);
			}
		}

	}

}
