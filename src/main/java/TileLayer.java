/*
 * Animates a single sprite sequence through the instance side, and manages a fixed set of
 * scrolling tile-map layers through the static side. An instance is started by play, stepped by
 * advance and painted by draw, which also sets effect and palette state on BaseGameCanvas. The
 * static side keeps all per-layer state in parallel arrays indexed by layer number. initLayers
 * must run first, then setupLayer for each layer, with layer 0 before the layers that share its
 * offscreen cache image. Each frame, drawLayer redraws only the tile rows and columns that newly
 * scrolled into that ring-buffer cache, then copies the cache to the screen. updateEffects later
 * paints a sprite into the cache regions that drawTiles recorded in effectSlots.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

final class TileLayer implements Runnable {
    /**
     * Screen position handed to sprite.paint by draw.
     */
    int offsetX;
    int offsetY;
    /**
     * Transform code passed to sprite.paint; setTransform writes it after remapping the caller's
     * value.
     */
    private int transform;
    Sprite sprite;
    /**
     * Index of the playing sprite sequence; noSequence (-1) means nothing is playing, and draw,
     * advance and getFrameDuration all do nothing for a negative value.
     */
    int sequence;
    int frameIndex;
    /**
     * Time accumulated toward the current frame's duration; advance subtracts the duration on a
     * frame change, so any surplus carries into the next frame.
     */
    private int elapsed;
    /**
     * Multiplier applied to the sprite's per-frame delay; play resets it to defaultDelay.
     */
    private int frameDuration;
    /**
     * Passes left after the current one: 0 ends the animation at the last frame, a positive value
     * counts down, and a negative value loops forever because it is never decremented.
     */
    int repeatCount;
    /**
     * True when no animation is running; play restarts whenever this is set, even if it is given
     * the same sequence.
     */
    private boolean ended;
    /**
     * Both effectParam and effect use -1 for unset; draw reads them to choose BaseGameCanvas
     * effect 12 or 13.
     */
    private int effectParam;
    private int effect;
    private static int defaultDelay = 50;
    /**
     * Palette swapped in only for this layer's paint; -1 keeps the sprite's current palette.
     */
    int paletteIndex;
    private static int noSequence = -1;
    private static boolean initialized = false;
    /**
     * Number of static tile layers; initLayers sizes every per-layer array with it.
     */
    private static int layerCount = 4;
    /**
     * Layer skipped when drawLayer is asked to draw every layer with -1; -1 skips none.
     */
    private static int excludedLayer = -1;
    /**
     * Ints per layer in layerData: 0 and 1 must both be 1 to draw, 2/3 map columns/rows, 5/6 map
     * pixel size, 7/8 cache size, 9-12 cached start column, start row, end column, end row, 13/14
     * camera, 15 flag bits, 16/17 camera offset, 18/19 view size.
     */
    private static final int layerInfoSize = 20;
    /**
     * Capacity of each layer's effectSlots list; one drawTiles pass adds up to four rectangles.
     */
    private static final int slotCount = 8;
    /**
     * Index 0 and 1 hold the view width and height given to initLayers; 2 and 5 hold the tile
     * width and height, both 16.
     */
    private static int[] settings;
    private static int[][] layerData;
    /**
     * Per layer: [0] holds two bytes per map cell read as tile ids, with 65535 meaning empty, and
     * [1] optionally holds one flag byte per cell.
     */
    private static byte[][][] layerTileData;
    /**
     * Offscreen cache per layer; setupLayer points every layer other than 0 at layer 0's image.
     */
    static Image[][] layerImages;
    static Graphics[][] layerGraphics;
    /**
     * Rectangles {x, y, w, h} in cache pixels that drawTiles redrew during the latest update;
     * updateEffects reads layer 0's list.
     */
    private static int[][][] effectSlots;
    /**
     * Count of valid effectSlots entries; drawLayer resets it before a cache update on a layer
     * with flag 128.
     */
    private static int usedSlots;
    private static Sprite[] layerSprites;

    TileLayer() {
        reset();
    }

    /**
     * reset runs first so setSprite and the offsets start from a cleared state.
     */
    TileLayer(Sprite sprite, int offsetX, int offsetY) {
        reset();
        this.offsetX = offsetX;
        this.offsetY = offsetY;
        setSprite(sprite);
    }

    final void reset() {
        offsetX = 0;
        offsetY = 0;
        sequence = noSequence;
        frameIndex = 0;
        sprite = null;
        transform = 0;
        elapsed = 0;
        repeatCount = 1;
        paletteIndex = -1;
        ended = true;
        effect = -1;
        effectParam = -1;
    }

    /**
     * A non-null sprite leads to play(noSequence, -1), which leaves sequence at -1, repeatCount at
     * -2 and ended false, so nothing draws or advances until play gets a real sequence.
     */
    final void setSprite(Sprite sprite) {
        this.sprite = sprite;
        if (sprite != null) {
            play(noSequence, -1);
        } else {
            sequence = noSequence;
        }
    }

    /**
     * Restarts only when ended or when the sequence changes, so calling it every frame with the
     * same sequence keeps the animation running. repeats is the total number of passes: 1 gives
     * repeatCount 0 (play once), 3 gives 2, and 0 gives -1 (loop forever).
     */
    final void play(int sequence, int repeats) {
        if (ended || sequence != this.sequence) {
            this.sequence = sequence;
            frameDuration = defaultDelay;
            normalizeFrame(0);
            repeatCount = repeats - 1;
            ended = false;
        }
    }

    /**
     * Subtracts the sequence length until the frame is no longer above it, then stores the frame
     * and clears elapsed; with length 4, frame 9 becomes 5 and then 1. With no sequence it returns
     * -1 and leaves frameIndex alone.
     */
    final int normalizeFrame(int frame) {
        if (sequence < 0) return -1;
        int length = sequence >= 0 ? sprite.getSequenceLength(sequence) : -1;
        while (frame > length) {
            frame -= length;
        }
        frameIndex = frame;
        elapsed = 0;
        return frame;
    }

    /**
     * Returns -1 unless both a sprite and a sequence are set.
     */
    final int getTileId() {
        if (sprite != null && sequence != noSequence) {
            return sprite.getFrameId(sequence, frameIndex);
        }
        return -1;
    }

    /**
     * Swaps codes 1 and 2, 4 and 5, and 6 and 7, keeps 0 and 3 as they are, and leaves transform
     * unchanged for any value outside 0 to 7.
     */
    final void setTransform(int t) {
        switch (t) {
            case 0:
                transform = 0;
                break;
            case 1:
                transform = 2;
                break;
            case 2:
                transform = 1;
                break;
            case 3:
                transform = 3;
                break;
            case 4:
                transform = 5;
                break;
            case 5:
                transform = 4;
                break;
            case 6:
                transform = 7;
                break;
            case 7:
                transform = 6;
                break;
        }
    }

    /**
     * The sprite's delay for the current frame times frameDuration; a delay of 3 with the default
     * 50 gives 150. advance treats a result of 0 as holding the frame.
     */
    final int getFrameDuration() {
        if (sequence >= 0) {
            return sprite.getFrameDelay(sequence, frameIndex) * frameDuration;
        }
        return 0;
    }

    /**
     * A layer with no sequence counts as finished, and an endlessly looping one never does,
     * whatever ended holds.
     */
    final boolean isFinished() {
        if (sequence < 0) return true;
        if (repeatCount < 0) return false;
        return ended;
    }

    /**
     * Effect -1 or 100 enables effect 12, and only when effectParam is set; any other value
     * enables effect 13 with effect as its fade level. The palette is swapped only around the
     * paint and then restored, so the sprite's own palette setting is unchanged for its other
     * users.
     */
    final void draw() {
        if (sequence < 0) return;
        if (effect == -1 || effect == 100) {
            if (effectParam != -1) {
                BaseGameCanvas.enableEffect(12);
                BaseGameCanvas.effectParams[12][1] = effectParam;
            }
        } else {
            BaseGameCanvas.enableEffect(13);
            BaseGameCanvas.setFadeLevel(effect);
            if (effectParam != -1) {
                BaseGameCanvas.effectParams[13][2] = effectParam;
            }
        }
        if (paletteIndex != -1) {
            int oldPalette = sprite.getPaletteIndex();
            sprite.setPaletteIndex(paletteIndex);
            sprite.paint(BaseGameCanvas.currentGraphics, sequence, frameIndex, offsetX, offsetY, transform, 0, 0);
            sprite.setPaletteIndex(oldPalette);
        } else {
            sprite.paint(BaseGameCanvas.currentGraphics, sequence, frameIndex, offsetX, offsetY, transform, 0, 0);
        }
        BaseGameCanvas.drawFlags &= ~0x3f7e0;
    }

    /**
     * elapsed is compared before dt is added, so a frame change lands one call after the time is
     * reached. With duration 150 and dt 50, elapsed reads 0, 50, 100 and 150, and the fourth call
     * advances the frame and leaves elapsed at 50. At most one frame advances per call, however
     * large dt is.
     */
    final void advance(int dt) {
        if (ended || sequence < 0) return;
        int duration = getFrameDuration();
        if (duration == 0) return;
        if (elapsed >= duration) {
            elapsed -= duration;
            // At the last frame, repeatCount 0 ends the animation and keeps the last frame shown;
            // otherwise playback wraps to frame 0.
            if (frameIndex < sprite.getSequenceLength(sequence) - 1) {
                frameIndex++;
            } else if (repeatCount == 0) {
                ended = true;
            } else {
                if (repeatCount > 0) repeatCount--;
                frameIndex = 0;
            }
        }
        elapsed += dt;
    }

    public final void run() {
    }

    /**
     * setupLayer, enableLayer, drawLayer and resetLayerBounds do nothing until this has run. Tile
     * size is fixed here at 16 by 16.
     */
    static void initLayers(int w, int h) {
        settings = new int[8];
        layerData = new int[layerCount][layerInfoSize];
        layerImages = new Image[layerCount][1];
        layerGraphics = new Graphics[layerCount][1];
        layerTileData = new byte[layerCount][2][];
        layerSprites = new Sprite[layerCount];
        settings[2] = 16;
        settings[0] = w;
        settings[4] = 0;
        settings[5] = 16;
        settings[1] = h;
        settings[7] = 0;
        effectSlots = new int[layerCount][slotCount][4];
        initialized = true;
    }

    /**
     * Flag bits in layerData[layer][15]: 4 draws through the cache, 64 marks the layer owning the
     * cache image, 128 records redrawn regions, 1/2 wrap columns/rows, 16/32 clamp the camera, and
     * 8 flips y.
     */
    private static boolean hasFlag(int layer, int flag) {
        return (layerData[layer][15] & flag) != 0;
    }

    private static final void setFlag(int layer, int flag, boolean set) {
        if (set) {
            layerData[layer][15] |= flag;
        } else {
            layerData[layer][15] &= ~flag;
        }
    }

    /**
     * allocLayer(layer, false) gives the layer a fresh record but keeps its image arrays, so layer
     * 0's cache can be reused. Only the first two shorts of tileIndices (map columns and rows) are
     * read. The array passed as tileFlags is the one drawTiles reads as two-byte tile ids, and
     * extraFlags supplies the per-cell flag bytes.
     */
    static void setupLayer(int layer, byte[] tileIndices, byte[] tileFlags, byte[] extraFlags, Sprite sprite) {
        if (initialized) {
            allocLayer(layer, false);
            layerData[layer][18] = 0;
            layerData[layer][19] = 0;
            layerData[layer][18] = settings[0];
            layerData[layer][19] = settings[1];
            layerTileData[layer][0] = tileFlags;
            layerTileData[layer][1] = extraFlags;
            layerData[layer][2] = BaseGameCanvas.readShortAt(tileIndices, 0);
            layerData[layer][3] = BaseGameCanvas.readShortAt(tileIndices, 2);
            layerData[layer][5] = layerData[layer][2] * settings[2];
            layerData[layer][6] = layerData[layer][3] * settings[5];
            layerSprites[layer] = sprite;
            int width = settings[0];
            int height = settings[1];
            if (layer >= 0) {
                width = layerData[layer][18];
                height = layerData[layer][19];
            }
            // Cache size is the view size rounded down to a whole tile, plus one tile, plus
            // another when the view is not a tile multiple. A width of 176 gives 176 + 16 = 192,
            // and 180 gives 176 + 32 = 208.
            int remainder = width % settings[2];
            layerData[layer][7] = width - remainder + (1 + (remainder != 0 ? 1 : 0)) * settings[2];
            remainder = height % settings[5];
            layerData[layer][8] = height - remainder + (1 + (remainder != 0 ? 1 : 0)) * settings[5];
            if (layer == 0) {
                // The image is created with index 8 as its width and index 7 as its height, and is
                // rebuilt only when it is missing or its size differs; a creation exception is
                // swallowed, leaving the old image in place.
                if (layerImages[layer][0] == null || layerImages[layer][0].getWidth() != layerData[layer][8] || layerImages[layer][0].getHeight() != layerData[layer][7]) {
                    try {
                        layerImages[layer][0] = Image.createImage(layerData[layer][8], layerData[layer][7]);
                        layerGraphics[layer][0] = layerImages[layer][0].getGraphics();
                    } catch (Exception e) {
                    }
                }
                setFlag(layer, 64, true);
            } else {
                // Other layers draw into layer 0's image and graphics, so layer 0 has to be set up
                // before them.
                layerImages[layer][0] = layerImages[0][0];
                layerGraphics[layer][0] = layerGraphics[0][0];
            }
            setFlag(layer, 4, true);
            // Only the layer holding flag 64, layer 0, records redrawn regions for updateEffects.
            if (hasFlag(layer, 64)) {
                setFlag(layer, 128, true);
            }
            // No tile range can match -1, so the next cached drawLayer redraws the whole cache.
            layerData[layer][9] = -1;
            layerData[layer][10] = -1;
            layerData[layer][11] = -1;
            layerData[layer][12] = -1;
            // drawLayer draws only when both of these equal 1.
            layerData[layer][0] = 1;
            layerData[layer][1] = 1;
            layerData[layer][13] = 0;
            layerData[layer][14] = 0;
            layerData[layer][16] = 0;
            layerData[layer][17] = 0;
            setFlag(layer, 1, false);
            setFlag(layer, 16, false);
            setFlag(layer, 2, false);
            setFlag(layer, 32, false);
            setFlag(layer, 8, false);
        }
    }

    /**
     * Unlike setupLayer, this replaces the image and graphics arrays with empty ones, dropping any
     * shared cache reference.
     */
    static void enableLayer(int layer) {
        allocLayer(layer, true);
    }

    private static void allocLayer(int layer, boolean alloc) {
        if (!initialized) return;
        layerData[layer] = new int[layerInfoSize];
        if (alloc) {
            layerImages[layer] = new Image[1];
            layerGraphics[layer] = new Graphics[1];
        }
        layerTileData[layer] = new byte[2][];
        layerSprites[layer] = null;
    }

    static void drawLayer(Graphics g, int x, int y, int layer) {
        if (!initialized) return;
        // Layer -1 draws every layer except excludedLayer, in index order.
        if (layer == -1) {
            for (int i = 0; i < layerCount; i++) {
                if (i != excludedLayer) {
                    drawLayer(g, x, y, i);
                }
            }
            return;
        }
        int width = layerData[layer][18];
        int height = layerData[layer][19];
        // A zero view size falls back to the global view size and is stored back.
        if (width == 0) {
            layerData[layer][18] = settings[0];
            width = layerData[layer][18];
        }
        if (height == 0) {
            layerData[layer][19] = settings[1];
            height = layerData[layer][19];
        }
        if (layerData[layer][0] == 1 && layerData[layer][1] == 1) {
            // The camera position is the set position plus the extra offset held at indices 16 and
            // 17.
            int camX = layerData[layer][13] + layerData[layer][16];
            int camY = layerData[layer][14] + layerData[layer][17];
            // Cached path: the offscreen cache is brought up to date for the tiles now in view,
            // then copied to g with wrap-around.
            if (hasFlag(layer, 4)) {
                int clipX = 0, clipY = 0, clipW = 0, clipH = 0;
                if (g != null) {
                    clipX = BaseGameCanvas.clipOrigin(g, true);
                    clipY = BaseGameCanvas.mirroredClipOrigin(g, true);
                    clipW = BaseGameCanvas.clipSize(g, true);
                    clipH = BaseGameCanvas.clipSpan(g, true);
                }
                if (hasFlag(layer, 128)) {
                    usedSlots = 0;
                }
                // Integer division truncates toward zero, so a negative coordinate is moved back
                // one tile first: camX -5 gives -21 / 16 = -1, not 0.
                int oldTY = camX < 0 ? camX - settings[2] : camX;
                int oldRY = camY < 0 ? camY - settings[5] : camY;
                int oldSX = oldTY / settings[2];
                int oldSY = oldRY / settings[5];
                // The end column is inclusive; a 192-pixel cache holds 12 tiles, so start column 3
                // ends at column 14.
                int oldEX = oldSX + layerData[layer][7] / settings[2] - 1;
                int oldEY = oldSY + layerData[layer][8] / settings[5] - 1;
                int newSX = 0, newEX = 0;
                // newSX and newEX are rows: the band of rows entering view. If the view moved up,
                // it runs from the new start to one before the old start; if it moved down, from
                // one after the old end to the new end; if it jumped past the old range, it covers
                // the whole range. Old rows 5..16 and new rows 4..15 give band 4..4.
                if (layerData[layer][10] != oldSY || layerData[layer][12] != oldEY) {
                    if (layerData[layer][10] >= oldSY && layerData[layer][12] >= oldEY) {
                        if (layerData[layer][10] > oldEY) {
                            newSX = oldSY;
                            newEX = oldEY;
                        } else {
                            newSX = oldSY;
                            newEX = layerData[layer][10] - 1;
                        }
                    } else if (layerData[layer][12] < oldSY) {
                        newSX = oldSY;
                        newEX = oldEY;
                    } else {
                        newSX = layerData[layer][12] + 1;
                        newEX = oldEY;
                    }
                }
                int oldEXX = 0, oldERY = 0;
                // oldERY to oldEXX is the same kind of band for columns. It is drawn only over the
                // rows outside the row band, so the corner is not drawn twice, and height2 becomes
                // -1 when the row band covers every row.
                if (layerData[layer][9] != oldSX || layerData[layer][11] != oldEX) {
                    if (layerData[layer][9] >= oldSX && layerData[layer][11] >= oldEX) {
                        if (layerData[layer][9] > oldEX) {
                            oldEXX = oldEX;
                            oldERY = oldSX;
                        } else {
                            oldEXX = layerData[layer][9] - 1;
                            oldERY = oldSX;
                        }
                    } else if (layerData[layer][11] < oldSX) {
                        oldEXX = oldEX;
                        oldERY = oldSX;
                    } else {
                        oldEXX = oldEX;
                        oldERY = layerData[layer][11] + 1;
                    }
                    // Counts passed to drawTiles are one less than the tiles drawn, because its
                    // loops run count + 1 times.
                    int height2 = oldEY - oldSY;
                    int startRow = oldSY;
                    if (layerData[layer][10] != oldSY || layerData[layer][12] != oldEY) {
                        if (layerData[layer][10] >= oldSY && layerData[layer][12] >= oldEY) {
                            height2 -= newEX - newSX + 1;
                            startRow += newEX - newSX + 1;
                        } else {
                            height2 -= newEX - newSX + 1;
                        }
                    }
                    if (height2 >= 0) {
                        drawTiles(layerGraphics[layer][0], layer, oldERY, startRow, oldEXX - oldERY, height2, 0, 0);
                    }
                    layerData[layer][9] = oldSX;
                    layerData[layer][11] = oldEX;
                }
                if (layerData[layer][10] != oldSY || layerData[layer][12] != oldEY) {
                    // The row band is drawn across the full column span; the new row range is
                    // stored afterwards so later passes compare against it.
                    drawTiles(layerGraphics[layer][0], layer, oldSX, newSX, oldEX - oldSX, newEX - newSX, 0, 0);
                    layerData[layer][10] = oldSY;
                    layerData[layer][12] = oldEY;
                }
                if (g != null) {
                    // 273 is 256 | 16 | 1; without any of those bits the camera is clamped to the
                    // map and the overshoot shifts the draw position instead. A 320-pixel map,
                    // 176-pixel view and camX 200 give x -= 56 and camX 144.
                    if (!hasFlag(layer, 273)) {
                        if (camX < 0) {
                            x -= camX;
                            camX = 0;
                        } else if (camX > layerData[layer][5] - width) {
                            x -= camX - (layerData[layer][5] - width);
                            camX = layerData[layer][5] - width;
                        }
                    } else {
                        // When wrapping, the camera is moved into non-negative range by whole
                        // cache widths so the modulo below stays non-negative.
                        while (camX < 0) {
                            camX += layerData[layer][7];
                        }
                    }
                    if (!hasFlag(layer, 290)) {
                        if (camY < 0) {
                            y -= camY;
                            camY = 0;
                        } else if (camY > layerData[layer][6] - height) {
                            y -= camY - (layerData[layer][6] - height);
                            camY = layerData[layer][6] - height;
                        }
                    } else {
                        while (camY < 0) {
                            camY += layerData[layer][8];
                        }
                    }
                    // The cache is a ring buffer. When the view's end wraps past its start, each
                    // wrapped axis splits into two pieces, up to four copies. Cache 192, camX 100
                    // and width 176 give wrapX 100 and wrapEndX 84, so 92 pixels come from
                    // 100..191 and 84 pixels from 0..83 are drawn at x + 92.
                    int wrapX = camX % layerData[layer][7];
                    int wrapY = camY % layerData[layer][8];
                    int wrapEndX = (camX + width) % layerData[layer][7];
                    int wrapEndY = (camY + height) % layerData[layer][8];
                    // The saved clip is restored before each piece because drawTilesFull narrows
                    // it.
                    BaseGameCanvas.setClipMirrored(g, clipX, clipY, clipW, clipH, true);
                    if (wrapEndX > wrapX) {
                        if (wrapEndY > wrapY) {
                            drawTilesFull(g, layer, wrapX, wrapY, width, height, x, y, clipX, clipY, clipW, clipH);
                        } else {
                            drawTilesFull(g, layer, wrapX, wrapY, width, height - wrapEndY, x, y, clipX, clipY, clipW, clipH);
                            BaseGameCanvas.setClipMirrored(g, clipX, clipY, clipW, clipH, true);
                            drawTilesFull(g, layer, wrapX, 0, width, wrapEndY, x, height - wrapEndY + y, clipX, clipY, clipW, clipH);
                        }
                    } else if (wrapEndY > wrapY) {
                        drawTilesFull(g, layer, wrapX, wrapY, width - wrapEndX, height, x, y, clipX, clipY, clipW, clipH);
                        BaseGameCanvas.setClipMirrored(g, clipX, clipY, clipW, clipH, true);
                        drawTilesFull(g, layer, 0, wrapY, wrapEndX, height, width - wrapEndX + x, y, clipX, clipY, clipW, clipH);
                    } else {
                        drawTilesFull(g, layer, wrapX, wrapY, width - wrapEndX, height - wrapEndY, x, y, clipX, clipY, clipW, clipH);
                        BaseGameCanvas.setClipMirrored(g, clipX, clipY, clipW, clipH, true);
                        drawTilesFull(g, layer, wrapX, 0, width - wrapEndX, wrapEndY, x, height - wrapEndY + y, clipX, clipY, clipW, clipH);
                        BaseGameCanvas.setClipMirrored(g, clipX, clipY, clipW, clipH, true);
                        drawTilesFull(g, layer, 0, wrapY, wrapEndX, height - wrapEndY, width - wrapEndX + x, y, clipX, clipY, clipW, clipH);
                        BaseGameCanvas.setClipMirrored(g, clipX, clipY, clipW, clipH, true);
                        drawTilesFull(g, layer, 0, 0, wrapEndX, wrapEndY, width - wrapEndX + x, height - wrapEndY + y, clipX, clipY, clipW, clipH);
                    }
                    BaseGameCanvas.setClipMirrored(g, clipX, clipY, clipW, clipH, true);
                }
            } else if (g != null) {
                // Uncached path: visible tiles go straight to g. Column and row counts are rounded
                // up, and because drawTiles draws one extra tile per axis, a view shifted by part
                // of a tile is still covered.
                int oldTY = camX < 0 ? camX - settings[2] : camX;
                int oldRX = camY < 0 ? camY - settings[5] : camY;
                int oldSX = oldTY / settings[2];
                int oldSY = oldRX / settings[5];
                int cols = width / settings[2];
                if (cols * settings[2] < width) {
                    cols++;
                }
                int rows = height / settings[5];
                if (rows * settings[5] < height) {
                    rows++;
                }
                // The destination starts at the first tile's pixel minus the camera, which is
                // negative when that tile is partly scrolled off.
                drawTiles(g, layer, oldSX, oldSY, cols, rows, oldSX * settings[2] - camX + x, oldSY * settings[5] - camY + y);
            }
        }
    }

    /**
     * A piece that misses the saved clip rectangle is skipped. Otherwise the clip is narrowed to
     * the piece and the whole cache image is drawn, shifted horizontally by dstX - srcX, so only
     * the piece shows.
     */
    private static void drawTilesFull(Graphics g, int layer, int srcX, int srcY, int w, int h, int dstX, int dstY, int clipX, int clipY, int clipW, int clipH) {
        if (dstX <= clipX + clipW && dstY <= clipY + clipH && dstX + w >= clipX && dstY + h >= clipY) {
            BaseGameCanvas.clipRectMirrored(g, dstX, dstY, w, h, true);
            BaseGameCanvas.drawImageSafe(g, layerImages[layer][0], srcY - dstY + Sprite.clipHeight - layerData[layer][8], dstX - srcX);
        }
    }

    /**
     * cols and rows are one less than the tiles drawn. When drawing to the cache (flag 4),
     * Sprite.clipWidth and clipHeight hold the cache size during the pass, and they are set back
     * to the canvas size on every exit.
     */
    private static void drawTiles(Graphics g, int layer, int startCol, int startRow, int cols, int rows, int startX, int startY) {
        boolean flag = hasFlag(layer, 4);
        boolean flag2 = hasFlag(layer, 1);
        boolean flag3 = hasFlag(layer, 2);
        int oldW = layerData[layer][2];
        int oldH = layerData[layer][3];
        int w = settings[2];
        int h = settings[5];
        int oldNC = oldW * oldH;
        if (flag) {
            int oldCW = TileLayer.layerData[layer][7];
            int oldCH = TileLayer.layerData[layer][8];
            Sprite.clipWidth = oldCW;
            Sprite.clipHeight = oldCH;
        }
        if (flag) {
            // The start pixel is placed in the cache ring from the tile's map position modulo the
            // cache size, and negative values are wrapped back in.
            startX = (startCol * settings[2]) % TileLayer.layerData[layer][7] + startX;
            startY = (startRow * settings[5]) % TileLayer.layerData[layer][8] + startY;
            if (startX < 0) startX += TileLayer.layerData[layer][7];
            if (startY < 0) startY += TileLayer.layerData[layer][8];
        }
        // With flag 1 the start column wraps into the map. Otherwise, unless flag 16 is set, the
        // span is trimmed to the map: in a 20-column map, start 15 with cols 11 becomes cols 4,
        // drawing columns 15..19. A negative count means nothing is left to draw.
        if (flag2) {
            while (startCol < 0) {
                startCol += oldW;
            }
            while (startCol >= oldW) {
                startCol -= oldW;
            }
        } else if (!hasFlag(layer, 16)) {
            if (startCol < 0) {
                startX -= startCol * w;
                cols += startCol;
                startCol = 0;
                if (flag && startX >= TileLayer.layerData[layer][7]) startX = 0;
            }
            if (startCol + cols >= oldW) {
                cols = oldW - startCol - 1;
            }
            if (cols < 0) {
                Sprite.clipWidth = BaseGameCanvas.canvasWidth;
                Sprite.clipHeight = BaseGameCanvas.canvasHeight;
                return;
            }
        }
        // Same wrapping or trimming for rows, using flags 2 and 32.
        if (flag3) {
            while (startRow < 0) {
                startRow += oldH;
            }
            while (startRow >= oldH) {
                startRow -= oldH;
            }
        } else if (!hasFlag(layer, 32)) {
            if (startRow < 0) {
                startY -= startRow * h;
                rows += startRow;
                startRow = 0;
                if (flag && startY >= TileLayer.layerData[layer][8]) startY = 0;
            }
            if (startRow + rows >= oldH) {
                rows = oldH - startRow - 1;
            }
            if (rows < 0) {
                Sprite.clipWidth = BaseGameCanvas.canvasWidth;
                Sprite.clipHeight = BaseGameCanvas.canvasHeight;
                return;
            }
        }
        int curX = startX;
        int curY = startY;
        int j;
        int k;
        int k0;
        int row = startRow;
        while (rows-- >= 0) {
            curX = startX;
            k = cols;
            k0 = startCol;
            while (k-- >= 0) {
                // The cell index is column + row * map width; indices past the map end are
                // skipped, and 65535 marks an empty cell.
                if ((j = k0 + row * oldW) < oldNC) {
                    int tile = readTile(layer, 0, j, true);
                    if (tile != 65535) {
                        int flags = layerTileData[layer][1] == null ? 0 : readTile(layer, 1, j, false);
                        // Layer mode 0 draws at tile size; the other mode shifts the position by
                        // one tile for flag bits 1 and 2 before drawFlagged.
                        if (layerSprites[layer].getLayerMode() == 0) {
                            layerSprites[layer].drawSimple(g, tile, curX, curY, flags, w, h);
                        } else {
                            int nx = curX;
                            int ny = curY;
                            if ((flags & 1) != 0) nx += w;
                            if ((flags & 2) != 0) ny += h;
                            layerSprites[layer].drawFlagged(g, tile, nx, ny, flags, 0, 0);
                        }
                    }
                }
                curX += w;
                // At the map's right edge a wrapping layer goes back to column 0 and any other
                // layer ends the row; at the cache edge curX returns to 0 so drawing continues on
                // the other side of the ring.
                if (++k0 >= oldW) {
                    if (!flag2) break;
                    k0 = 0;
                }
                if (flag && curX >= TileLayer.layerData[layer][7]) {
                    curX = 0;
                }
            }
            curY += h;
            if (++row >= oldH) {
                if (!flag3) break;
                row = 0;
            }
            if (flag && curY >= TileLayer.layerData[layer][8]) {
                curY = 0;
            }
        }
        // Record the cache regions redrawn in this pass
        if (hasFlag(layer, 128)) {
            // After the loops, curX and curY are where drawing would continue. A value past the
            // start means no wrap, so the region is start..cur; a smaller one means the region ran
            // to the cache edge and resumed at 0. The four corners are the main block, the
            // wrapped-x part, the wrapped-y part and the part wrapped on both axes, each stored
            // only when it has size.
            int wf, hf;
            if (curX > startX) {
                wf = curX;
                k = 0;
            } else {
                wf = TileLayer.layerData[layer][7];
                k = curX;
            }
            if (curY > startY) {
                hf = curY;
                k0 = 0;
            } else {
                hf = TileLayer.layerData[layer][8];
                k0 = curY;
            }
            for (int corner = 0; corner < 4; corner++) {
                if ((corner != 1 && corner != 3 || k != 0) && (corner != 2 && corner != 3 || k0 != 0)) {
                    int xor = (corner == 0 || corner == 2) ? startX : 0;
                    int fx = (corner == 0 || corner == 1) ? startY : 0;
                    int nw = (corner == 0 || corner == 2) ? wf - startX : k;
                    int nh = (corner == 0 || corner == 1) ? hf - startY : k0;
                    int[] slot = TileLayer.effectSlots[layer][TileLayer.usedSlots];
                    slot[0] = xor;
                    slot[1] = fx;
                    slot[2] = nw;
                    slot[3] = nh;
                    TileLayer.usedSlots++;
                }
            }
        }
        Sprite.clipWidth = BaseGameCanvas.canvasWidth;
        Sprite.clipHeight = BaseGameCanvas.canvasHeight;
    }

    /**
     * Flag 8 measures y from the other end of the map: with a 480-pixel map and a 208-pixel view,
     * y 0 becomes 272.
     */
    private static final int mirrorY(int layer, int y) {
        if (hasFlag(layer, 8)) {
            return layerData[layer][6] - settings[1] - y;
        }
        return y;
    }

    /**
     * Flags 16 and 32 clamp the camera to 0 .. map size - view size - 1; with a 320-pixel map and
     * a 176-pixel view, x 200 becomes 143.
     */
    static final void setPosition(int layer, int x, int y) {
        layerData[layer][13] = x;
        layerData[layer][14] = mirrorY(layer, y);
        if (hasFlag(layer, 16)) {
            if (layerData[layer][13] < 0) {
                layerData[layer][13] = 0;
            } else if (layerData[layer][13] + settings[0] >= layerData[layer][5]) {
                layerData[layer][13] = layerData[layer][5] - settings[0] - 1;
            }
        }
        if (hasFlag(layer, 32)) {
            if (layerData[layer][14] < 0) {
                layerData[layer][14] = 0;
            } else if (layerData[layer][14] + settings[1] >= layerData[layer][6]) {
                layerData[layer][14] = layerData[layer][6] - settings[1] - 1;
            }
        }
    }

    /**
     * Clearing layer 1's cached range makes its next cached drawLayer redraw the whole cache.
     */
    static void resetLayerBounds() {
        if (!initialized) return;
        layerData[1][9] = -1;
        layerData[1][10] = -1;
        layerData[1][11] = -1;
        layerData[1][12] = -1;
    }

    /**
     * Paints a sprite frame into layer 0's cache, but only inside the rectangles recorded in
     * effectSlots during the latest cache update, so only freshly drawn tiles get the sprite.
     * Nothing happens when no slots were recorded.
     */
    static final void updateEffects(Sprite sprite, int frame, int x, int y, int transform) {
        if (usedSlots == 0) return;
        int[] layer = layerData[0];
        int fx = sprite.frameLeft(frame);
        int fy = sprite.frameTop(frame);
        int fw = sprite.frameWidth(frame);
        int fh = sprite.frameHeight(frame);
        // With draw flag 8192 the frame bounds are scaled by effectParams[13][1] percent, so 50
        // halves them.
        if ((BaseGameCanvas.drawFlags & 8192) != 0) {
            int scale = BaseGameCanvas.effectParams[13][1];
            fx = fx * scale / 100;
            fy = fy * scale / 100;
            fw = fw * scale / 100;
            fh = fh * scale / 100;
        }
        // Bit 1 mirrors the x bounds (fx -4 with fw 16 becomes -12), bit 2 mirrors y, and bit 4
        // swaps the axes.
        if ((transform & 1) != 0) {
            fx = -fx - fw;
        }
        if ((transform & 2) != 0) {
            fy = -fy - fh;
        }
        if ((transform & 4) != 0) {
            int tmp = fx;
            fx = -fy - fh;
            fy = tmp;
            tmp = fw;
            fw = fh;
            fh = tmp;
        }
        int mirroredY = mirrorY(0, y);
        int mx = layer[13];
        int my = layer[14];
        int w = settings[2];
        int h = settings[5];
        // The camera is snapped to the tile grid with a non-negative remainder: camera -5 gives ox
        // 11 and mx -16. The sprite position is then made relative to that tile-aligned edge.
        int ox = mx % w;
        int oy = my % h;
        if (ox < 0) ox = w + ox;
        if (oy < 0) oy = h + oy;
        mx = mx - ox;
        my = my - oy;
        x = x - mx;
        mirroredY = mirroredY - my;
        if (hasFlag(0, 273)) {
            if (mx < 0) {
                mx = layer[7] + mx % layer[7];
            }
        }
        if (hasFlag(0, 290)) {
            if (my < 0) {
                my = layer[8] + my % layer[8];
            }
        }
        // offsetX is where the aligned camera sits in the cache ring, and offsetEX is the distance
        // to the cache's right edge. View-relative x below offsetEX maps to offsetX + x, and
        // larger x wraps to x - offsetEX.
        int offsetX = mx % layer[7];
        int offsetY = my % layer[8];
        int offsetEX = layer[7] - offsetX;
        int offsetEY = layer[8] - offsetY;
        Graphics g = layerGraphics[0][0];
        int dCW = layerData[0][7];
        int dCH = layerData[0][8];
        Sprite.clipWidth = dCW;
        Sprite.clipHeight = dCH;
        int clipX = BaseGameCanvas.clipOrigin(g, true);
        int clipY = BaseGameCanvas.mirroredClipOrigin(g, true);
        int clipW = BaseGameCanvas.clipSize(g, true);
        int clipH = BaseGameCanvas.clipSpan(g, true);
        int activeSlots = usedSlots;
        int cacheW = layer[7];
        int cacheH = layer[8];
        int savedClipW = Sprite.clipWidth;
        int savedClipH = Sprite.clipHeight;
        Sprite.clipWidth = cacheW;
        Sprite.clipHeight = cacheH;
        int n = activeSlots;
        int intersectX = x + fx;
        int intersectY = mirroredY + fy;
        int intersectEX = intersectX + fw;
        int intersectEY = intersectY + fh;
        for (int repeatX = 0; repeatX < 1; repeatX++) {
            int rowLeft = intersectX;
            int rowTop = intersectY;
            int rowRight = intersectEX;
            int rowBottom = intersectEY;
            for (int repeatY = 0; repeatY < 1; repeatY++) {
                int left = rowLeft;
                int top = rowTop;
                int right = rowRight;
                int bottom = rowBottom;
                // The frame's box must overlap the cache area at all before any slot is tested.
                if (left <= cacheW && bottom >= 0 && right >= 0 && top <= cacheH) {
                    int k = n;
                    // Slots are walked newest to oldest. A slot's cache position is converted to
                    // view-relative by subtracting offsetX, and a cache width is added when it
                    // lies before offsetX in the ring; slots that don't overlap the frame box are
                    // skipped.
                    while (--k >= 0) {
                        int[] slot = effectSlots[0][k];
                        int slotLeft = slot[0] - offsetX;
                        if (slot[0] < offsetX) {
                            slotLeft += layer[7];
                        }
                        if (left >= slotLeft + slot[2] || right < slotLeft) continue;
                        int slotTop = slot[1] - offsetY;
                        if (slot[1] < offsetY) {
                            slotTop += layer[8];
                        }
                        if (top >= slotTop + slot[3] || bottom < slotTop) continue;
                        // Each of up to four ring quadrants is drawn with the clip reset and then
                        // narrowed to the quadrant and to the slot, so the sprite lands only where
                        // that slot was redrawn.
                        if (left < offsetEX) {
                            if (top < offsetEY) {
                                BaseGameCanvas.setClipMirrored(g, clipX, clipY, clipW, clipH, true);
                                BaseGameCanvas.clipRectMirrored(g, offsetX, offsetY, offsetEX, offsetEY, true);
                                BaseGameCanvas.clipRectMirrored(g, slot[0], slot[1], slot[2], slot[3], true);
                                sprite.drawMirrored(g, frame, offsetX + left - fx, offsetY + top - fy, transform, 0, 0);
                            }
                            if (bottom >= offsetEY && offsetY != 0) {
                                BaseGameCanvas.setClipMirrored(g, clipX, clipY, clipW, clipH, true);
                                BaseGameCanvas.clipRectMirrored(g, offsetX, 0, offsetEX, offsetY, true);
                                BaseGameCanvas.clipRectMirrored(g, slot[0], slot[1], slot[2], slot[3], true);
                                sprite.drawMirrored(g, frame, offsetX + left - fx, top - fy - offsetEY, transform, 0, 0);
                            }
                        }
                        if (right >= offsetEX && offsetX != 0) {
                            if (top < offsetEY) {
                                BaseGameCanvas.setClipMirrored(g, clipX, clipY, clipW, clipH, true);
                                BaseGameCanvas.clipRectMirrored(g, 0, offsetY, offsetX, offsetEY, true);
                                BaseGameCanvas.clipRectMirrored(g, slot[0], slot[1], slot[2], slot[3], true);
                                sprite.drawMirrored(g, frame, left - fx - offsetEX, offsetY + top - fy, transform, 0, 0);
                            }
                            if (bottom >= offsetEY && offsetY != 0) {
                                BaseGameCanvas.setClipMirrored(g, clipX, clipY, clipW, clipH, true);
                                BaseGameCanvas.clipRectMirrored(g, 0, 0, offsetX, offsetY, true);
                                BaseGameCanvas.clipRectMirrored(g, slot[0], slot[1], slot[2], slot[3], true);
                                sprite.drawMirrored(g, frame, left - fx - offsetEX, top - fy - offsetEY, transform, 0, 0);
                            }
                        }
                    }
                }
            }
        }
        // On exit the saved clip is restored and the Sprite clip sizes return to the canvas size.
        BaseGameCanvas.setClipMirrored(g, clipX, clipY, clipW, clipH, true);
        Sprite.clipWidth = savedClipW;
        Sprite.clipHeight = savedClipH;
        Sprite.clipWidth = BaseGameCanvas.canvasWidth;
        Sprite.clipHeight = BaseGameCanvas.canvasHeight;
    }

    /**
     * Wide reads take two bytes at index * 2 and mask them to 0..65535; narrow reads take one byte
     * masked to 0..255, so a stored -1 byte reads as 255.
     */
    private static int readTile(int layer, int which, int index, boolean wide) {
        if (wide) {
            return BaseGameCanvas.readShortAt(layerTileData[layer][which], index << 1) & 65535;
        }
        return layerTileData[layer][which][index] & 255;
    }

    static {
        short[] readBits = {-1, -1, -1, -1, 2, 4, 6, 8, -1, -1, -1, -1, 2, 4, 6, 8};
        short[] bitMasks = {7, 8, 9, 10, 11, 12, 13, 14, 16, 17, 19, 21, 23, 25, 28, 31, 34, 37, 41, 45, 50, 55, 60, 66, 73, 80, 88, 97, 107, 118, 130, 143, 157, 173, 190, 209, 230, 253, 279, 307, 337, 371, 408, 449, 494, 544, 598, 658, 724, 796, 876, 963, 1060, 1166, 1282, 1411, 1552, 1707, 1878, 2066, 2272, 2499, 2749, 3024, 3327, 3660, 4026, 4428, 4871, 5358, 5894, 6484, 7132, 7845, 8630, 9493, 10442, 11487, 12635, 13899, 15289, 16818, 18500, 20350, 22385, 24623, 27086, 29794, 32767};
    }
}
