/*
 * A sprite sheet (an instance: one image cut into frames, loaded from an entry of a packed
 * resource file) and the canvas's clipped painting (the static members). Drawing goes through a
 * short list of dirty rectangles: invalidate marks an area for repainting, clipCount and applyClip
 * walk the parts of an area that are dirty, and flushPaint empties the list at the end of a frame,
 * so an area marked after that is painted on the next frame.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class Painter {
    /**
     * The font sheets; entry 0 is loaded by GameLoader in its stage 13.
     */
    public static Painter[] fonts;
    private static int[][] dirtyRects = new int[16][4];
    private static int dirtyCount = 0;
    private static int[][] clipRects = new int[16][4];
    public int id;
    public int mode;
    public int[] sizes;
    public byte[] frameWidths;
    public byte[] frameHeights;
    /**
     * Four ints a frame: x and y in the sheet image, width and height.
     */
    public int[] frameTable;
    private Image image;
    /**
     * The frame drawSequence drew last.
     */
    public static int animationFrame;
    /**
     * An animation player (made with the sheet it plays) steps frame through sequence of that
     * sheet, frameTicks counting the ticks spent on the frame; loopsLeft -1 loops forever, and
     * finished is set on the tick the sequence passes lastFrame.
     */
    public Painter animation;
    public int sequence;
    public int frame;
    public int frameTicks;
    public int lastFrame;
    public int loopsLeft;
    public boolean finished;

    public Painter() {
        this.sizes = new int[1];
        this.frameWidths = new byte[256];
        this.frameHeights = new byte[256];
        this.frameTable = new int[1024];
    }

    public Painter(Painter animation) {
        this();
        this.animation = animation;
    }

    /**
     * Starts sequence from its first frame, to be played once.
     */
    public void setSequence(int sequence) {
        this.sequence = sequence;
        this.frame = 0;
        this.frameTicks = 0;
        this.lastFrame = this.animation.getFrameCount(sequence) - 1;
        this.loopsLeft = 0;
        this.finished = false;
    }

    /**
     * The sheets hold no animation data: sequence n is frame n alone, shown for one tick.
     */
    public int getFrameCount(int sequence) {
        return 1;
    }

    public int getFrameDelay(int sequence, int frame) {
        return 1;
    }

    /**
     * Draws frame of sequence (-1: its current frame) at the origin.
     */
    public void drawSequence(Graphics g, int sequence, int frame) {
        Painter.animationFrame = sequence;
        this.drawFrame(g, sequence, 0, 0, 0);
    }

    /**
     * A player's mark for a team: no sheet holds team data, so it is the player's frame.
     */
    public void drawDetail(Graphics g, int team, int player) {
        this.drawSequence(g, player, -1);
    }

    public int getFrameX(int frame) {
        return this.frameTable[frame << 2];
    }

    public int getFrameY(int frame) {
        return this.frameTable[(frame << 2) + 1];
    }

    /**
     * Reads entry from the packed file path: a frame count (short), four shorts a frame (x, y,
     * width, height), then the sheet image. Frames past the count have size 0.
     */
    public void load(String path, int entry) {
        if (!GameCanvas.cacheEnabled) {
            GameCanvas.loadResource(path);
        }
        byte[] data = GameCanvas.readBlock(entry);
        if (!GameCanvas.cacheEnabled) {
            GameCanvas.closeResource();
        }
        int count = GameCanvas.readShort(data, 0);
        int pos = 2;
        this.frameTable = new int[Math.max(count, 256) << 2];
        this.frameWidths = new byte[Math.max(count, 256)];
        this.frameHeights = new byte[Math.max(count, 256)];
        for (int i = 0; i < count; ++i) {
            for (int j = 0; j < 4; ++j) {
                this.frameTable[(i << 2) + j] = GameCanvas.readShort(data, pos);
                pos += 2;
            }
            this.frameWidths[i] = (byte)this.frameTable[(i << 2) + 2];
            this.frameHeights[i] = (byte)this.frameTable[(i << 2) + 3];
            if (this.frameTable[(i << 2) + 3] > this.sizes[0]) {
                this.sizes[0] = this.frameTable[(i << 2) + 3];
            }
        }
        this.image = Image.createImage(data, pos, data.length - pos);
    }

    public void release() {
        this.image = null;
        this.frameTable = null;
    }

    public void setMode(int mode) {
        this.mode = mode;
    }

    public int frameWidth() {
        return this.frameWidths[0] & 0xFF;
    }

    public int glyphHeight(int frame) {
        return this.frameHeights[frame] & 0xFF;
    }

    public void drawFrame(Graphics g, int frame, int x, int y, int transform) {
        this.drawFrame(g, frame, x, y, transform, 0, 0);
    }

    /**
     * Draws frame with the MIDP transform (0 none, 1 mirrored, 2 flipped, 3 rotated by 180, 4 to 7
     * the rotations); offsetX and offsetY move the frame's top left corner.
     */
    public void drawFrame(Graphics g, int frame, int x, int y, int transform, int offsetX, int offsetY) {
        int w = this.frameTable[(frame << 2) + 2];
        int h = this.frameTable[(frame << 2) + 3];
        if (w <= 0 || h <= 0) {
            return;
        }
        int[] transforms = { 0, 2, 1, 3, 5, 7, 4, 6 };
        g.drawRegion(this.image, this.frameTable[frame << 2], this.frameTable[(frame << 2) + 1], w, h, transforms[transform & 7], x + offsetX, y + offsetY, 20);
    }

    public static void beginPaint() {
    }

    public static void endPaint() {
        GameCanvas.graphics.setClip(0, 0, 320, 320);
    }

    public static void flushPaint() {
        Painter.dirtyCount = 0;
    }

    public static void resetClips() {
        Painter.dirtyCount = 0;
    }

    /**
     * Adds an area to repaint. When the list is full the last entry grows to hold the new one.
     */
    public static void invalidate(int x, int y, int w, int h) {
        for (int i = 0; i < Painter.dirtyCount; ++i) {
            int[] r = Painter.dirtyRects[i];
            if (x >= r[0] && y >= r[1] && x + w <= r[0] + r[2] && y + h <= r[1] + r[3]) {
                return;
            }
        }
        if (Painter.dirtyCount == Painter.dirtyRects.length) {
            int[] r = Painter.dirtyRects[Painter.dirtyCount - 1];
            int right = Math.max(r[0] + r[2], x + w);
            int bottom = Math.max(r[1] + r[3], y + h);
            r[0] = Math.min(r[0], x);
            r[1] = Math.min(r[1], y);
            r[2] = right - r[0];
            r[3] = bottom - r[1];
            return;
        }
        int[] r = Painter.dirtyRects[Painter.dirtyCount++];
        r[0] = x;
        r[1] = y;
        r[2] = w;
        r[3] = h;
    }

    public static void markAllDirty() {
        Painter.invalidate(0, 0, 320, 320);
    }

    /**
     * Counts the dirty rectangles that meet the area and keeps each one for applyClip: a draw
     * clipped to one of them stays inside the area it draws, and what is drawn after it (the
     * text over a panel) keeps the last dirty rectangle as its clip.
     */
    public static byte clipCount(int x, int y, int w, int h) {
        byte n = 0;
        for (int i = 0; i < Painter.dirtyCount; ++i) {
            int[] r = Painter.dirtyRects[i];
            if (Math.max(x, r[0]) < Math.min(x + w, r[0] + r[2]) && Math.max(y, r[1]) < Math.min(y + h, r[1] + r[3])) {
                System.arraycopy(r, 0, Painter.clipRects[n], 0, 4);
                ++n;
            }
        }
        return n;
    }

    public static void applyClip(Graphics g, int index) {
        g.setClip(Painter.clipRects[index][0], Painter.clipRects[index][1], Painter.clipRects[index][2], Painter.clipRects[index][3]);
    }

    public static void setClip(Graphics g, int x, int y, int w, int h) {
        g.setClip(x, y, w, h);
    }

    // The menus' form: the clip of the canvas's current Graphics.
    public static void setClip(int x, int y, int w, int h) {
        GameCanvas.graphics.setClip(x, y, w, h);
    }

    public static void drawLine(Graphics g, int x1, int y1, int x2, int y2) {
        g.drawLine(x1, y1, x2, y2);
    }

    public static void fillRect(Graphics g, int x, int y, int w, int h) {
        g.fillRect(x, y, w, h);
    }

    public static void drawRect(Graphics g, int x, int y, int w, int h) {
        g.drawRect(x, y, w, h);
    }

    /**
     * A selection box: the outline, and with thick a second outline one pixel inside it.
     */
    public static void drawCursor(Graphics g, int x, int y, int w, int h, boolean thick) {
        g.drawRect(x, y, w, h);
        if (thick) {
            g.drawRect(x + 1, y + 1, w - 2, h - 2);
        }
    }

    public static void fillTriangle(Graphics g, int x1, int y1, int x2, int y2, int x3, int y3) {
        g.fillTriangle(x1, y1, x2, y2, x3, y3);
    }

    public static void drawImage(Graphics g, Image img, int x, int y, int anchor) {
        g.drawImage(img, x, y, anchor);
    }

    public static void drawRegion(Graphics g, Image img, int srcX, int srcY, int w, int h, int x, int y) {
        g.drawRegion(img, srcX, srcY, w, h, 0, x, y, 20);
    }
}
