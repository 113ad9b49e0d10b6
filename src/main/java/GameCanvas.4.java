/*
 * Static helpers behind a Canvas. They decode packed strings, pack and unpack big-endian numbers,
 * draw random numbers, move list and grid cursors, draw run-length cell images and radar-like
 * polygons, and lay out text. Text takes one path: getString decodes bytes through alphabet,
 * layoutWrapped breaks them into '^'-separated lines, countLines counts them, and drawTextAt or
 * drawPagedText scrolls or pages them before handing off to drawWrappedText. All state is static
 * and shared, so calls are not independent of each other. random must be set before randomRange,
 * and alphabet, extraBytes and textOffsets before getString, or the calls fail or return "".
 */
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.rms.RecordStore;

public class GameCanvas extends Canvas implements Runnable {
    public static long timeStamp;
    static Graphics graphics;
    private static boolean active;
    private static int[] stepTable = {0, 1, 3};
    private static int stepIndex;
    /**
     * Scratch buffer shared by getString and decodeText; each decode resets it first and returns a
     * copy via toString, so a result stays valid after the next decode.
     */
    private static StringBuffer textBuffer = new StringBuffer();
    static RecordStore recordStore = null;
    private static byte[] bitIndex = {0, 1, 2, 3, 4, 5, 6, 7};
    /**
     * Run-length rows read by drawCells, one byte array per image index; each byte is an index
     * into buffer.
     */
    static byte[][] cellRows = new byte[261][];
    static byte[] buffer;
    static int[] palette2;
    private static int[] intTable;
    static short[][] shortTable;
    static short[] shortSlots = new short[10];
    public static short primaryId;
    public static short secondaryId;
    public static byte[] extraBytes;
    /**
     * Entries i and i+1, read unsigned, bound string i inside extraBytes, so the table needs one
     * more entry than there are strings.
     */
    public static short[] textOffsets;
    private static boolean loaded;
    /**
     * Filled lazily by loadPainter; a null slot means not yet loaded.
     */
    public static Painter[] painters;
    protected static boolean cursorMoved;
    protected static int currentPage;
    protected static int pageCount;
    public static boolean dirty;
    /**
     * Per-slot x position of the scrolling label drawn by drawLabel, kept between calls.
     */
    private static int[] dayIndex;
    /**
     * Per-slot width of the text last drawn by drawLabel.
     */
    private static int[] counts;
    /**
     * Eight corner points per polygon slot, written by drawPolygon; the drawing loop takes the
     * point count from row 0.
     */
    private static int[][] cornerX;
    private static int[][] cornerY;
    /**
     * Scale factors for drawSoftKeys and drawPolygon; drawSoftKeys divides by 256 and drawPolygon
     * by 512 after multiplying.
     */
    private static int wobbleX;
    private static int wobbleY;
    public static byte[] byteFlags;
    protected static Random random;
    /**
     * Set by snapCursor: 1 at the first position, 2 at the last reachable page, 3 in between.
     */
    static int cursorMode;
    static String alphabet;
    /**
     * Cache for countLines; it is compared by reference, not by content.
     */
    private static String lastCountedText;
    private static int cachedLineCount;
    /**
     * Extra spacing per font, added after every glyph in measureWidth and removed once at the end.
     */
    static final byte[] lineGaps;
    static byte[] margins;
    /**
     * Cache for layoutWrapped, keyed on the String reference only.
     */
    private static String lastWrapSource;
    private static String lastWrapped;
    public static int frameCounter;
    /**
     * Wrapping state: whether the line being emitted sits inside a backtick-quoted span, and how
     * many backticks that line holds.
     */
    private static boolean inQuote;
    private static int backtickCount;
    /**
     * While clipping is true, text drawing is limited to the horizontal band clipLeft..clipRight;
     * drawLabel sets and clears it around one draw.
     */
    protected static boolean clipping;
    static int clipLeft;
    static int clipRight;
    /**
     * Remembers the y passed to drawTextAt or drawPagedText before any scroll or page offset is
     * applied.
     */
    private static int baseY;
    public static short emptyCode;
    public static byte[] cellFlags2;
    public static short activeCode;
    private static boolean pending;
    private static int pendingCount;

    /**
     * Returns string i by mapping each byte between textOffsets[i] and textOffsets[i+1] through
     * alphabet. Reading index 966 also sets loaded. Any exception, such as an index out of range
     * or a table not yet set, yields "" rather than propagating.
     */
    static String getString(int i) {
        if (i == 966)
            loaded = true;
        try {
            int length;
            // Offsets are masked to unsigned 16 bits so tables past 32767 bytes still work; for
            // example, offsets 10 and 13 give a 3-byte string, and equal offsets give "".
            if ((length = (textOffsets[i + 1] & 0xffff)
                    - (textOffsets[i] & 0xffff)) == 0)
                return "";
            textBuffer.setLength(0);
            int start = textOffsets[i] & 0xffff;
            for (int idx = 0; idx < length; idx++) {
                int code;
                // codes past the alphabet stand for space and markup characters
                if ((code = extraBytes[idx + start] & 0xff) == alphabet.length())
                    textBuffer.append(' ');
                else if (code == alphabet.length() + 1)
                    textBuffer.append('^');
                else if (code == alphabet.length() + 2)
                    textBuffer.append('|');
                else if (code == alphabet.length() + 3)
                    textBuffer.append('`');
                else if (code == alphabet.length() + 4)
                    textBuffer.append('~');
                else if (code == alphabet.length() + 5)
                    textBuffer.append('_');
                else if (code > alphabet.length() + 5)
                    textBuffer.append(' ');
                else
                    textBuffer.append(alphabet.charAt(code));
            }
            return textBuffer.toString();
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * Same byte-to-character mapping as getString, but over an explicit range of any array and
     * with no exception handling; bad bounds throw.
     */
    private static String decodeText(byte[] bytes, int off, int len) {
        textBuffer.setLength(0);
        for (int idx = off; idx < off + len; idx++) {
            int code;

            if ((code = bytes[idx] & 0xFF) == alphabet.length()) {
                textBuffer.append(' ');
            } else if (code == alphabet.length() + 1) {
                textBuffer.append('^');
            } else if (code == alphabet.length() + 2) {
                textBuffer.append('|');
            } else if (code == alphabet.length() + 3) {
                textBuffer.append('`');
            } else if (code == alphabet.length() + 4) {
                textBuffer.append('~');
            } else if (code == alphabet.length() + 5) {
                textBuffer.append('_');
            } else if (code > alphabet.length() + 5) {
                textBuffer.append(' ');
            } else {
                textBuffer.append(alphabet.charAt(code));
            }
        }

        return textBuffer.toString();
    }

    /**
     * Creates and loads painter i only once. Indices 10 and up load from resource "/4" with index
     * i-10, lower ones from "/3"; for example, i=12 loads "/4" entry 2 and gets id 62.
     */
    public static void loadPainter(int i) {
        if (painters[i] == null) {
            painters[i] = new Painter();
            painters[i].id = i + 50;
            if (i >= 10)
                painters[i].load("/4", i - 10);
            else
                painters[i].load("/3", i);
        }
    }

    /**
     * Stores val big-endian, high byte first; 0x1234 becomes 0x12, 0x34.
     */
    public static void writeShort(byte[] bytes, int i, short val) {
        bytes[i] = (byte) (val >> 8);
        bytes[i + 1] = (byte) val;
    }

    /**
     * Big-endian, most significant byte first, matching readInt.
     */
    public static void writeInt(byte[] bytes, int i, int val) {
        bytes[i] = (byte) (val >> 24);
        bytes[i + 1] = (byte) (val >> 16);
        bytes[i + 2] = (byte) (val >> 8);
        bytes[i + 3] = (byte) val;
    }

    public static int readInt(byte[] bytes, int i) {
        // Each byte is masked with 255 so negative bytes don't sign-extend into the higher bits.
        return (bytes[i] & 255) << 24 | (bytes[i + 1] & 255) << 16
                | (bytes[i + 2] & 255) << 8 | bytes[i + 3] & 255;
    }

    public static short readShort(byte[] bytes, int i) {
        // Inverse of writeShort; the cast back to short means bytes 0xFF 0xFF read as -1.
        return (short) (((bytes[i] & 255) << 8) | (bytes[(i + 1)] & 255));
    }

    /**
     * Rolls a value in [0, max], then diff picks a random adjustment: stats[0] divided by a random
     * 1..5 for diff 1 or 3, by 1..10 for diff 2, and for diff 4 stats[2] when subtracting or
     * stats[1] when adding. side equal to emptyCode subtracts; anything else adds. The result is
     * clamped to [0, max]. Example: max 100, roll 40, diff 1, bonus roll 24 / 3 = 8, so the result
     * is 48, or 32 on the emptyCode side.
     */
    public static int adjustValue(int max, int side, int diff) {
        int value = randomRange(0, max);
        if (diff == 1) {
            if (side == emptyCode)
                value -= randomRange(0, GameState.stats[0])
                        / randomRange(1, 5);
            else
                value += randomRange(0, GameState.stats[0])
                        / randomRange(1, 5);
        } else if (diff == 2) {
            if (side == emptyCode)
                value -= randomRange(0, GameState.stats[0])
                        / randomRange(1, 10);
            else
                value += randomRange(0, GameState.stats[0])
                        / randomRange(1, 10);
        }
        // This starts a separate if-chain from the one above, so diff 3 and 4 are tested even
        // after the first chain ran; only one chain can match a given diff.
        if (diff == 3) {
            if (side == emptyCode)
                value -= randomRange(0, GameState.stats[0])
                        / randomRange(1, 5);
            else
                value += randomRange(0, GameState.stats[0])
                        / randomRange(1, 5);
        } else if (diff == 4) {
            if (side == emptyCode)
                value -= randomRange(0, GameState.stats[2])
                        / randomRange(1, 5);
            else
                value += randomRange(0, GameState.stats[1])
                        / randomRange(1, 5);
        }
        // Clamping keeps the adjusted value inside the same range as the initial roll.
        if (value > max)
            return max;
        if (value < 0)
            return 0;
        else
            return value;
    }

    /**
     * Returns an integer in [low, high] inclusive, swapping the bounds if they arrive reversed;
     * (3, 5) gives nextInt modulo 3 plus 3, so 3, 4 or 5.
     */
    public static int randomRange(int low, int high) {
        if (high == low)
            return low;
        if (high < low) {
            int i = low;
            low = high;
            high = i;
        }
        return Math.abs(random.nextInt()) % (high - low + 1) + low;
    }

    /**
     * Computes 2 to the power bits by repeated shifting; 0 gives 1 and 3 gives 8.
     */
    protected static int powerOfTwo(int bits) {
        int result = 1;
        for (int i = 0; i < bits; i++)
            result <<= 1;
        return result;
    }

    /**
     * Maps offsets from -size up to size-1 into [0, size); for example, -1 with size 5 gives 4.
     */
    protected static int wrapIndex(int offset, int size) {
        return (offset + size) % size;
    }

    /**
     * Wrap-around cursor step. When either key is reported by handleEvent, it saves the old cursor
     * to GameState.previousCursor and moves one place. The previous key takes priority if both are
     * reported. dirty is only ever set, never cleared, here.
     */
    protected static int advanceCursor(int prevKey, int nextKey,
            int cursor, int count, boolean markDirty) {
        if (handleEvent(prevKey) || handleEvent(nextKey)) {
            GameState.previousCursor = cursor;
            // Adding count before the modulo keeps the dividend non-negative: cursor 0 of 4
            // stepping back gives (-1 + 4) % 4 = 3.
            cursor = ((handleEvent(prevKey) ? --cursor : ++cursor) + count)
                    % count;
            dirty = markDirty ? true : dirty;
        }
        return cursor;
    }

    /**
     * Clamped cursor step within [0, count-1]. Unlike advanceCursor, previousCursor is saved and
     * dirty is set even when no key moved the cursor.
     */
    protected static int moveCursor(int prevKey, int nextKey, int cursor,
            int count, boolean markDirty) {
        GameState.previousCursor = cursor;
        if (handleEvent(prevKey) && cursor > 0)
            cursor--;
        else if (handleEvent(nextKey) && cursor < count - 1)
            cursor++;
        dirty = markDirty ? true : dirty;
        return cursor;
    }

    /**
     * Pages the cursor by 8 when event 1 or 16 is reported. With direction 1 it walks cellFlags2
     * and counts only entries that are not -1, so skipped cells don't use up a step. Otherwise it
     * moves by plain arithmetic. It then recomputes cursorMode for the new position and always
     * sets dirty.
     */
    protected static int snapCursor(int pos, int size, int direction) {
        cursorMode = 3;
        if (handleEvent(1)) {
            if (direction == 1) {
                int idx = pos;
                for (int step = 0; step < 8; step++) {
                    // Skips backwards over -1 entries; reaching index 0 snaps to the start with
                    // cursorMode 1.
                    for (; idx > 0 && cellFlags2[idx] == -1; idx--) {
                    }
                    if (idx <= 0) {
                        cursorMode = 1;
                        return 0;
                    }
                    idx--;
                }
                pos = idx;
            } else if (pos - 8 >= 0)
                pos -= 8;
            else
                pos = 0;
            cursorMoved = true;
        } else if (handleEvent(16)) {
            if (direction == 1) {
                int idx = pos;
                for (int step = 0; step < 8; step++) {
                    for (; idx < cellFlags2.length
                            && cellFlags2[idx] == -1; idx++) {
                    }
                    // Running off the array, or reaching twice size, leaves pos unchanged and
                    // marks the end with cursorMode 2.
                    if (idx == cellFlags2.length || idx + 1 >= size << 1) {
                        cursorMode = 2;
                        return pos;
                    }
                    idx++;
                }
                for (; idx < cellFlags2.length && cellFlags2[idx] == -1;
                        idx++) {
                }
                if (idx >= size << 1) {
                    cursorMode = 2;
                    return pos;
                }
                pos = idx;
            } else if (pos + 8 <= size - 1)
                pos += 8;
            else
                pos = (size - 1) / 8 << 3;
            cursorMoved = true;
        }
        // Re-derives the mode whether or not a key moved the cursor, so callers can read
        // cursorMode after every call.
        if (pos == 0)
            cursorMode = 1;
        else if (direction == 1) {
            int idx = pos;
            for (int step = 0; step < 8; step++) {
                for (; idx < cellFlags2.length && cellFlags2[idx] == -1;
                        idx++) {
                }
                if (idx == cellFlags2.length || idx + 1 >= size << 1) {
                    cursorMode = 2;
                    cursorMode = 2;
                }
                idx++;
            }
            for (; idx < cellFlags2.length && cellFlags2[idx] == -1; idx++) {
            }
            if (idx >= size << 1)
                cursorMode = 2;
        } else if (pos + 8 >= size)
            cursorMode = 2;
        dirty = true;
        return pos;
    }

    public static void fillShorts(short[] values, short value) {
        for (int i = 0; i < values.length; i++)
            values[i] = value;
    }

    public static void fillBytes(byte[] bytes, byte value) {
        for (int i = 0; i < bytes.length; i++)
            bytes[i] = value;
    }

    public static void noOp() {
    }

    /**
     * Draws image index as run-length cells on a 15-cell-wide grid, once for each clip pass
     * Painter reports for a 15x10 area. Each row byte indexes buffer, where the low nibble is the
     * run length and the high nibble picks a palette2 colour. A byte 0x35 draws 5 cells in
     * palette2[3]. cell counts cells in reading order to give column cell % 15 and row cell / 15.
     */
    static void drawCells(Graphics g, int index, int offsetX, int offsetY) {
        for (byte pass = 0; pass < Painter.clipPasses(offsetX, offsetY, 15, 10); pass++) {
            Painter.setClipPass(g, pass);
            if (index == 65535)
                index = -1;
            int cell = 0;
            int row = 0;
            for (int j = 0; j < cellRows[index].length; j++) {
                int runLength = buffer[cellRows[index][j] & 0xff] & 0xf;
                g.setColor(palette2[((buffer[cellRows[index][j] & 0xff])
                        & 0xff) >>> 4]);
                Painter.fillSpan(g, offsetX + cell % 15, offsetY + cell / 15, runLength, 1);
                cell += runLength;
            }
        }
    }

    protected static void drawCellsAt(Graphics g, int index, int x, int y) {
        drawCells(g, index, x, y);
    }

    /**
     * Border of 19x15 around a black 17x12 area, one cell larger on each side than the 15x10 grid
     * drawn by drawCells at the same x, y.
     */
    static void drawFrame(Graphics g, int x, int y) {
        Painter.drawBorder(g, x - 2, y - 3, 19, 15);
        g.setColor(0);
        Painter.fillRect(g, x - 1, y - 1, 17, 12);
    }

    /**
     * Places eight labels around the point (155, 220), each pushed out by 25 times the wobble
     * value divided by 256; wobbleX 256 gives 25 pixels. alt switches the top label between
     * strings 606 and 605.
     */
    public static void drawSoftKeys(boolean alt) {
        int xLeft = 155 + (25 * wobbleX >> 8);
        int xRight = 155 - (25 * wobbleX >> 8);
        int xLowLeft = 155 + (25 * wobbleY >> 8);
        int xLowRight = 155 - (25 * wobbleY >> 8);
        int yUp = 220 + (25 * wobbleX >> 8);
        int yDown = 220 - (25 * wobbleX >> 8);
        int yLow = 220 + (25 * wobbleY >> 8);
        int yHigh = 220 - (25 * wobbleY >> 8);

        drawTextWidth(graphics, getString(alt ? 606 : 605),
                155, yHigh - margins[0], 0, 2, 0);
        drawTextWidth(graphics, getString(599),
                155, yLow, 0, 2, 0);

        drawTextWidth(graphics, getString(600),
                xLeft + margins[0] / 2, yDown - margins[0] / 2, 0, 17, 0);
        drawTextWidth(graphics, getString(601),
                xLowLeft, 220, 0, 16, 0);
        drawTextWidth(graphics, getString(662),
                xLeft + margins[0] / 2, yUp, 0, 1, 0);

        drawTextWidth(graphics, getString(602),
                xRight - margins[0] / 2, yUp, 0, 4, 0);
        drawTextWidth(graphics, getString(603),
                xLowRight, 220, 0, 20, 0);
        drawTextWidth(graphics, getString(604),
                xRight - margins[0] / 2, yDown - margins[0] / 2, 0, 20, 0);
    }

    /**
     * Draws an eight-pointed outline around (155, 220). Each radius is (toLevel of an attribute +
     * 1) * 5 * wobble / 512, so level value 3 with wobbleY 512 gives 15 pixels. Corners go top,
     * upper-right, right, lower-right, bottom, lower-left, left, upper-left, taking attributes 0,
     * 2, 4, 3, 1, 7, 6, 5. Diagonal corners scale by wobbleX, axis corners by wobbleY. Results
     * stay in cornerX/cornerY slot idx after drawing.
     */
    public static void drawPolygon(int index, int idx, int color) {
        byte[] arr = bitIndex;

        int b0 = (toLevel(getAttribute(index, 0)) + 1);
        int b1 = (toLevel(getAttribute(index, 1)) + 1);
        int b2 = (toLevel(getAttribute(index, 2)) + 1);
        int b6 = (toLevel(getAttribute(index, 3)) + 1);
        int b4 = (toLevel(getAttribute(index, 4)) + 1);
        int b7 = (toLevel(getAttribute(index, 5)) + 1);
        int b5 = (toLevel(getAttribute(index, 6)) + 1);
        int b3 = (toLevel(getAttribute(index, 7)) + 1);

        cornerX[idx][0] = 155;
        cornerY[idx][0] = 220 - (b0 * 5 * wobbleY >> 9);
        cornerX[idx][1] = 155 + (b2 * 5 * wobbleX >> 9);
        cornerY[idx][1] = 220 - (b2 * 5 * wobbleX >> 9);
        cornerX[idx][2] = 155 + (b4 * 5 * wobbleY >> 9);
        cornerY[idx][2] = 220;
        cornerX[idx][3] = 155 + (b6 * 5 * wobbleX >> 9);
        cornerY[idx][3] = 220 + (b6 * 5 * wobbleX >> 9);
        cornerX[idx][4] = 155;
        cornerY[idx][4] = 220 + (b1 * 5 * wobbleY >> 9);
        cornerX[idx][5] = 155 - (b3 * 5 * wobbleX >> 9);
        cornerY[idx][5] = 220 + (b3 * 5 * wobbleX >> 9);
        cornerX[idx][6] = 155 - (b5 * 5 * wobbleY >> 9);
        cornerY[idx][6] = 220;
        cornerX[idx][7] = 155 - (b7 * 5 * wobbleX >> 9);
        cornerY[idx][7] = 220 - (b7 * 5 * wobbleX >> 9);
        graphics.setColor(color);

        // The modulo on i + 1 joins the last corner back to the first, closing the outline.
        for (int i = 0; i < cornerX[0].length; i++)
            Painter.drawLine(graphics,
                    cornerX[idx][i % cornerX[0].length],
                    cornerY[idx][i % cornerX[0].length],
                    cornerX[idx][(i + 1) % cornerX[0].length],
                    cornerY[idx][(i + 1) % cornerX[0].length]);
    }

    /**
     * Returns the width reported by Board.drawString, which drawLabel uses to detect when text has
     * scrolled off; a null string draws nothing and returns 0.
     */
    protected static int drawTextWidth(Graphics g, String s, int x, int y,
            int type, int flags, int len) {
        if (s == null)
            return 0;
        return Board.drawString(g, s, s.length(), x, y, flags, type,
                len);
    }

    /**
     * Counts lines as one more than the number of '^' separators, so "a^b^c" gives 3 and "" gives
     * 1. The result is cached for the same String object.
     */
    public static int countLines(String s) {
        if (lastCountedText == s && lastCountedText != null)
            return cachedLineCount;
        int idx = 1;
        int pos = -1;

        while ((pos = s.indexOf('^', pos + 1)) >= 0)
            idx++;
        cachedLineCount = idx;
        lastCountedText = s;
        return idx;
    }

    /**
     * Sums glyph widths for font offset plus that font's gap per glyph, then removes the final
     * gap. Backticks, '{' and the character right after a '{' add no width. A '~' with no glyph
     * counts 22 and also skips the next character. Any other unknown character counts 4 plus the
     * gap. Example: glyphs of width 5 and 6 with gap 1 give 6 + 7 - 1 = 12.
     */
    protected static int measureWidth(String str, int offset) {
        int width = 0;
        int len = str.length();
        Painter painter = Painter.fonts[offset];

        for (int i = 0; i < len; i++) {
            char chr;

            if ((chr = str.charAt(i)) != '`' && chr != '{'
                    && (i <= 0 || str.charAt(i - 1) != '{')) {
                int idx;

                if ((idx = Board.glyphIndex(chr)) == -1) {
                    if (chr == '~') {
                        width += 22;
                        i++;
                    } else {
                        width += 4 + lineGaps[offset];
                    }
                } else {
                    width += Board.glyphWidth(painter, idx) + lineGaps[offset];
                }
            }
        }

        return width - lineGaps[offset];
    }

    /**
     * Non-paged wrapping, so single '^' breaks in the text are kept as they are.
     */
    static String wrapText(String text, int offset, int width) {
        return layoutWrapped(text, offset, width, false);
    }

    // Breaks the text into '^'-separated lines that fit the width; the last result is cached.
    private static String layoutWrapped(String text, int offset, int width,
            boolean paged) {
        int maxWidth = 0;
        int cur = 0;

        // Because only the reference is compared, calling again with the same String object
        // returns the earlier layout even if offset or width differ.
        if (lastWrapSource == text)
            return lastWrapped;
        lastWrapSource = text;

        String source = text;

        int startPos = 0;
        int tmpHeight = 0;
        boolean singleLine = source.indexOf('^') == -1;

        // maxWidth becomes the widest existing line, measured with font 0, and decides below
        // whether any wrapping is needed.
        if (singleLine)
            maxWidth = measureWidth(source, 0);
        else {
            while (cur < source.length()) {
                if (source.charAt(cur) == '^' || cur == source.length() - 1) {
                    String line = "";
                    if (startPos < cur)
                        line = source.substring(startPos, cur);
                    int lineWidth = measureWidth(line, 0);
                    if (tmpHeight < lineWidth)
                        tmpHeight = lineWidth;
                    cur++;
                    startPos = cur;
                } else
                    cur++;
            }
            maxWidth = tmpHeight;
        }

        // Wraps only when the widest line overflows; each line then gets width - offset pixels, so
        // width 232 with offset 10 allows 222.
        if (offset + maxWidth > width) {
            boolean padStarted = paged;
            int lineWidth = width - offset;
            String padBuf = text;
            int mark = 0;
            int i = 1;
            String padPart = "";
            inQuote = false;

            // single line breaks are joined back into running text
            int j = 0;
            // Runs only when paged is true. A double '^' is left alone, so blank lines between
            // paragraphs survive.
            while (j < padBuf.length() && padStarted) {
                if (j != 0 && j != padBuf.length() - 1
                        && padBuf.charAt(j - 1) != '^'
                        && padBuf.charAt(j) == '^'
                        && padBuf.charAt(j + 1) != '^') {
                    String head = padBuf.substring(0, j);
                    String tail = padBuf.substring(j + 1, padBuf.length());
                    String joiner = "";
                    // A space is inserted only when neither neighbour is already one, and j steps
                    // past it so the scan continues after the join.
                    if (padBuf.charAt(j - 1) != ' '
                            && padBuf.charAt(j + 1) != ' ') {
                        joiner = " ";
                        j++;
                    }
                    padBuf = head + joiner + tail;
                    continue;
                }
                j++;
            }

            int braceDepth = 0;

            do {
                int newWidth = measureWidth(padBuf.substring(mark, i), 0);

                if (padBuf.charAt(i) == '{' && braceDepth == 0)
                    braceDepth = 1;

                // Grows the candidate line [mark, i) one character at a time until it reaches the
                // line width or an explicit '^'.
                if (newWidth < lineWidth && padBuf.charAt(i) != '^')
                    i++;
                else {
                    // An overflow inside a word backs i up to the last space in the line. If the
                    // line has no space at all, it breaks at the current position. When the
                    // overflow lands on a space or '|', the first step back happens without
                    // testing.
                    if (padBuf.charAt(i) != '^') {
                        boolean doWork = true;
                        if (padBuf.charAt(i) == ' '
                                || padBuf.charAt(i) == '|')
                            doWork = false;
                        do {
                            if (doWork) {
                                if (i < 0
                                        || padBuf.charAt(i) == ' '
                                        || padBuf.substring(mark, i)
                                                .indexOf(' ') == -1)
                                    break;
                                i--;
                                doWork = true;

                            } else {
                                i--;
                                doWork = true;
                            }
                        } while (true);

                        int oI = i;

                        // If a '{' was met while measuring this line, the break moves back to
                        // before that '{' so the brace group starts the next line; if the
                        // character after that point is a space or backtick, the space break found
                        // above is kept.
                        if (braceDepth != 0) {
                            while (i >= 0
                                    && padBuf.charAt(i) != '{'
                                    && padBuf.substring(mark, i).indexOf('{') != -1)
                                i--;
                            if (padBuf.charAt(i + 1) != ' '
                                    && padBuf.charAt(i + 1) != '`') {
                                if (padBuf.charAt(i) == '{')
                                    i--;
                            } else
                                i = oI;
                        }

                        // An odd backtick count means a quote opens or closes inside this line.
                        // Lines inside a quote get a backtick at each end so each wrapped line is
                        // balanced on its own. For example, "say `hi" opens a quote and is emitted
                        // as "say `hi`^", and the next line starts with "`".
                        int k = mark;
                        while (k < i) {
                            if (padBuf.charAt(k) == '`')
                                backtickCount++;
                            k++;
                        }

                        if (backtickCount % 2 != 0) {
                            if (inQuote) {
                                inQuote = false;
                                padPart += "`"
                                        + padBuf.substring(mark, i) + "^";
                            } else {
                                inQuote = true;
                                padPart += padBuf.substring(mark, i) + "`^";
                            }
                        } else if (inQuote) {
                            padPart += "`"
                                    + padBuf.substring(mark, i) + "`^";
                        } else {
                            inQuote = false;
                            padPart += padBuf.substring(mark, i) + "^";
                        }

                        backtickCount = 0;

                    } else {
                        if (inQuote) {
                            inQuote = false;
                            padPart += "`"
                                    + padBuf.substring(mark, i)
                                    + "^";
                        } else
                            padPart += padBuf.substring(mark, i) + "^";
                        backtickCount = 0;
                    }

                    // mark skips the break character, a space or '^'; i advances by two so the
                    // next measured substring is never empty.
                    mark = i + 1;
                    i++;
                    i++;

                    braceDepth = 0;
                }
            } while (i < padBuf.length());

            // Appends whatever remains after the last break, closing a quote still open with a
            // leading backtick.
            if (inQuote)
                padPart = padPart + "`"
                        + padBuf.substring(mark, i) + "^";
            else {
                inQuote = false;
                padPart = padPart
                        + padBuf.substring(mark, padBuf.length());
            }
            text = padPart;
        }
        lastWrapped = text;
        return text;
    }

    public static void drawText(String s, int x, int maxX, int y,
            int lineHeight, int maxLines, int style) {
        drawTextAt(s, x, maxX, y, lineHeight, maxLines, style, 1);
    }

    public static void drawTextAt(String s, int x, int maxX, int y,
            int lineHeight, int maxLines, int style, int align) {
        // The wrapped layout is used here only to count lines; the drawing call receives the
        // original string.
        baseY = y;
        int width = maxX;
        int left = x;
        String source = s;
        String wrapped = layoutWrapped(s, left, width, false);
        Object unused = null;
        int lines = countLines(wrapped);
        int spare = 0;
        // text longer than the box scrolls up and back every 110 frames
        if (lines > maxLines) {
            // Scroll distance is maxLines times four thirds of lineHeight: 3 lines of height 12
            // give 3 * 16 = 48 pixels, applied during frames 56 to 109 of each 110-frame cycle.
            int scroll = maxLines * ((lineHeight << 2) / 3);
            frameCounter++;
            if (frameCounter % 110 > 55)
                y -= scroll;
            if (frameCounter > 10000)
                frameCounter = 0;
        }
        drawWrappedText(s, x, y, lineHeight, align,
                style, maxLines, false, maxX, false);
    }

    /**
     * Draws wrapped text one page of textOffset lines at a time, using panelWidth as the line
     * height. pageCount = ceil(lines / textOffset), so 7 lines at 3 per page give 3 pages, and 0
     * when everything fits. The text is shifted up by currentPage pages of textOffset * 4/3 *
     * panelWidth pixels each.
     */
    public static void drawPagedText(String text, int offset, int totalWidth,
            int y, int panelWidth, int textOffset) {
        baseY = y;
        int maxWidth = totalWidth;
        int reserve = offset;
        String wrapped;
        int lines;
        if ((lines = countLines(wrapped = layoutWrapped(text, reserve,
                maxWidth, false))) > textOffset) {
            pageCount = lines / textOffset;
            pageCount += lines % textOffset == 0 ? 0 : 1;
            int stepY = textOffset * ((panelWidth << 2) / 3);
            y -= currentPage * stepY;
        } else
            pageCount = 0;
        int mode = 1;
        if (GameState.state == 40 || GameState.state == 67108870) {
            // Shift binds looser than plus, so this is (offset + totalWidth) / 2, the centre of
            // the box, drawn with mode 2 for those two game states.
            offset = offset + totalWidth >> 1;
            mode = 2;
        }
        drawWrappedText(wrapped, offset, y, panelWidth, mode, 0,
                textOffset, false, totalWidth, false);
    }

    /**
     * Horizontal marquee. Each call draws s at the slot's stored x, clipped to textOffset+1 ..
     * textOffset+flip-2, then moves it 3 pixels left. Once the text's right edge passes the left
     * edge, it restarts 10 pixels inside the right edge. With textOffset 20 and flip 100, that is
     * x 110.
     */
    protected static void drawLabel(Graphics g, String s, int textOffset, int y,
            int flip, int height, int color,
            int fontIndex) {
        int i = dayIndex[fontIndex];
        int[] widths = counts;
        clipLeft = textOffset + 1;
        clipRight = textOffset + flip - 2;
        clipping = true;
        int textWidth = drawTextWidth(g, s, i, y + height / 2 + 2, 0, 17, color);
        clipping = false;
        i -= 3;
        // once the text has scrolled out on the left it restarts at the right edge
        if (i + textWidth < textOffset)
            i = textOffset + flip - 10;
        // Only slots 0 to 13 are written back, so a fontIndex outside that range draws but never
        // advances.
        for (int slot = 0; slot < 14; slot++) {
            if (fontIndex == slot) {
                dayIndex[fontIndex] = i;
                counts[fontIndex] = textWidth;
            }
        }
    }

    /**
     * Calls drawWrappedText with no line limit (-1), a fixed width of 232 and a final true flag,
     * and returns its result.
     */
    protected static int measureText(String str, int x, int y, int lineHeight, int align, int style) {
        return drawWrappedText(str, x, y, lineHeight, align, style, -1, false, 232, true);
    }
}
