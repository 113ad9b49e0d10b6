/*
 * Draws single characters of a packed bitmap font and reports their widths. A character is looked
 * up in charSet to get a glyph index, which selects the glyph's width in charWidths and its start
 * in bitmapData through rowOffsets. renderGlyph unpacks that glyph's packed pixel codes into an
 * ARGB buffer. The draw paths then blit the buffer, turn it into an Image kept in the static cache
 * that every font instance shares, or plot it pixel by pixel. drawChar and charWidth return widths
 * by the same rules, so text can be measured before it is drawn.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class BitmapFont {

    public int glyphHeight;
    public int spaceWidth;

    /**
     * Indexed by glyph index; each value is both the drawn width and the number of pixels in each
     * row of that glyph.
     */
    private byte[] charWidths;
    /**
     * Indexed by glyph index: the position in bitmapData where that glyph's packed pixels begin.
     */
    private int[] rowOffsets;
    private byte[] bitmapData;
    /**
     * rowShift and rowMask split a pixel number into the byte that holds it and the slot inside
     * that byte; pixelShift turns the slot into a bit shift, and valueMask keeps one pixel's code.
     */
    private int rowShift;
    private int rowMask;
    private int valueMask;
    private int pixelShift;
    public int color;
    public int shadowColor;
    public boolean hasShadow;
    private boolean loaded = false;
    private String charSet;
    /**
     * Scratch ARGB buffer reused between glyphs; renderGlyph replaces it when a glyph needs more
     * pixels.
     */
    private int[] pixelBuffer;

    private int level;
    /**
     * One-based creation number; it goes into the cache key so that equal characters from
     * different fonts get separate images.
     */
    public int instanceId;
    /**
     * Static cache shared by all fonts: slot i holds the character cachedChars.charAt(i), the key
     * cachedKeys[i] and the image glyphImages[i], so cachedChars must have at least cacheSize
     * characters.
     */
    public static int cacheSize = 0;
    public static int cacheIndex;
    public static Image[] glyphImages;
    public static String cachedChars;
    public static int[] cachedKeys;

    private static int instanceCount = 0;

    public BitmapFont() {
        instanceCount++;
        instanceId = instanceCount;
    }

    public void setColor(int c) {
        // Alpha is forced to opaque, so for example 0x00FF00 becomes 0xFF00FF00.
        color = 0xFF000000 | c;
    }

    public void setShadowColor(int c) {
        // With the shadow on, pixels whose code lies above the text code are drawn in shadowColor
        // instead of staying transparent.
        hasShadow = true;
        shadowColor = 0xFF000000 | c;
    }

    public void setLevel(int _level) {
        level = _level;
    }

    public int drawChar(Graphics g, char charIdx, int ox, int oy) {
        // A space has no glyph; it only advances by spaceWidth.
        if (charIdx == ' ') {
            return (false ? spaceWidthAlt
                    : spaceWidth);
        }
        if (charIdx == Sprite.skipChar) { // this character is never drawn
            return 0;
        }
        if (false && level >= 0 && cacheSize > 0) {
            return drawCharCached(g, charIdx, ox, oy);
        }
        if (false) {
            return drawCharPixels(g, charIdx, ox, oy);
        } else {
            return drawCharDirect(g, charIdx, ox, oy);
        }
    }

    private int drawCharCached(Graphics g, char charIdx, int ox, int oy) {
        if (!loaded) {
            return 0;
        }
        int chIndex = charIndex(charIdx);
        if (chIndex == -1) {
            return 0;
        }

        final int CH_WIDTH = charWidths[chIndex];

        int index = cachedChars.indexOf(charIdx);
        // The level sits in the low 8 bits and instanceId above them, so level 3 of font 2 gives 3
        // | 512 = 515; a level above 255 would overlap the id bits.
        int key = level | (instanceId << 8);

        // indexOf finds only the first slot holding this character; if that slot belongs to
        // another font or level, later occurrences are scanned, and the lookup becomes a miss when
        // none matches.
        if (index >= 0 && cachedKeys[index] != key) {
            boolean flag = true;
            while (index >= 0 && index < cacheSize) {
                index = cachedChars.indexOf(charIdx, index);
                if (index >= 0) {
                    if (cachedKeys[index] == key) {
                        flag = false;
                        break;
                    }
                    index++;
                }
            }
            if (flag) {
                index = -1;
            }
        }

        if (index < 0) {
            // Slots are replaced round-robin whatever their use: with cacheSize 4 and cacheIndex 3
            // the new glyph goes into slot 0.
            cacheIndex = (cacheIndex + 1) % cacheSize;
            // Strings are immutable, so the character is swapped in through a StringBuffer copy;
            // this keeps cachedChars aligned with cachedKeys and glyphImages.
            StringBuffer str = new StringBuffer(cachedChars);
            str.setCharAt(cacheIndex, charIdx);

            cachedChars = str.toString();
            cachedKeys[cacheIndex] = key;

            renderGlyph(chIndex, pixelBuffer);

            // If image creation throws, the slot keeps whatever image it held before, and that
            // image is what gets drawn.
            try {
                if (false) {
                    glyphImages[cacheIndex] = Image
                            .createRGBImage(pixelBuffer,
                                    CH_WIDTH, glyphHeight, true);
                } else {
                    glyphImages[cacheIndex] = Image
                            .createRGBImage(pixelBuffer,
                                    CH_WIDTH, glyphHeight, true);
                }
            } catch (Exception e) {}

            g.drawImage(glyphImages[cacheIndex], ox, oy, 0);

        } else {
            g.drawImage(glyphImages[index], ox, oy, 0);
        }

        return (false ? charAdvance[chIndex]
                : CH_WIDTH);
    }

    private int drawCharDirect(Graphics g, char charIdx, int ox, int oy) {
        if (!loaded) {
            return 0;
        }

        int chIndex = charIndex(charIdx);
        if (chIndex == -1) {
            return 0;
        }

        // renderGlyph may store a larger array in this.pixelBuffer, so the field is read again
        // after the call and not before it.
        renderGlyph(chIndex, pixelBuffer);
        byte CH_WIDTH = charWidths[chIndex];
        GameCanvas.drawRgbTransformed(g, pixelBuffer, 0, CH_WIDTH, ox, oy,
                CH_WIDTH, glyphHeight, true, true, 0, -1, true);

        return (false ? charAdvance[chIndex]
                : CH_WIDTH);
    }

    private int drawCharPixels(Graphics g, char charIdx, int ox, int oy) {
        if (!loaded) {
            return 0;
        }
        int chIndex = charIndex(charIdx);
        if (chIndex == -1) {
            return 0;
        }

        final int CH_WIDTH = charWidths[chIndex];
        final int TOTAL_PIXELS = glyphHeight * CH_WIDTH;
        int txtColor = 0;
        int shadeColor = 0;
        int x = ox;

        // The caller's graphics color is saved here and restored at the end.
        final int ORI_COLOR = g.getColor();
        g.setColor(color);

        // p walks the glyph in row-major order while x and oy follow the matching screen position.
        for (int p = 0; p < TOTAL_PIXELS; ++p) {
            // calculate the shade value of a pixel in the matrix
            final int rowIdx = p >> rowShift;
            final int shift = (p & rowMask) << pixelShift;
            int val = (bitmapData[rowOffsets[chIndex] + rowIdx] >> shift)
                    & valueMask;
            val--;

            // set pixel according to the value received above
            if (val == 0) {
                // A line whose two ends are the same point plots a single pixel.
                g.drawLine(x, oy, x, oy);
            } else if (hasShadow && val > 0) {
                g.setColor(shadowColor);
                g.drawLine(x, oy, x, oy);
                g.setColor(color);
            }

            x++;

            // subtract CH_WIDTH from x because it is already incremented,
            // therefore retrieving the actual width of the char
            if (x - ox >= CH_WIDTH) {
                // go to next row

                x = ox;
                ++oy;
            }
        }

        g.setColor(ORI_COLOR);

        // return width of the char that has been drawn
        return (false ? charAdvance[chIndex]
                : CH_WIDTH);
    }

    /**
     * Gives the same widths drawChar returns, but without drawing; characters missing from charSet
     * measure 0.
     */
    public int charWidth(char c) {
        if (c == ' ') {
            return (false ? spaceWidthAlt
                    : spaceWidth);
        }
        if (c == Sprite.skipChar) { // this character is never drawn
            return 0;
        }
        int chIndex = charIndex(c);
        if (chIndex == -1) {
            return 0;
        }

        return (false ? charAdvance[chIndex]
                : charWidths[chIndex]);
    }

    public int getHeight() {
        return glyphHeight;
    }

    private int charIndex(char charIdx) {
        // Returns -1 for a character missing from charSet, and every caller turns that into a
        // width of 0.
        return charSet.indexOf(charIdx);
    }

    private void renderGlyph(int chIndex, int[] pixelBuffer) {
        final int TOTAL_PIXELS = glyphHeight * charWidths[chIndex];
        int txtColor = 0;
        int shadeColor = 0;
        int x = 0;

        // A larger buffer is stored back in the field so later glyphs reuse it; an existing larger
        // buffer is kept, and only its first TOTAL_PIXELS entries are written.
        if (pixelBuffer == null || pixelBuffer.length < TOTAL_PIXELS) {
            pixelBuffer = this.pixelBuffer = new int[TOTAL_PIXELS];
        }

        x = TOTAL_PIXELS;
        while (--x >= 0) {
            // calculate the shade value of a pixel in the matrix
            final int rowIdx = x >> rowShift;
            final int shift = (x & rowMask) << pixelShift;
            int val = (bitmapData[rowOffsets[chIndex] + rowIdx] >> shift)
                    & valueMask;
            val--;

            if (val == 0) {
                // ORing in 0x0f000000 leaves the alpha of an opaque color at 0xFF.
                pixelBuffer[x] = 0x0f000000 | color;
            } else if (hasShadow && val > 0) {
                pixelBuffer[x] = 0x0f000000 | shadowColor;
            } else {
                pixelBuffer[x] = 0;
            }
        }
    }

    private byte[] charAdvance;
    public byte spaceWidthAlt = 0;
}
