/*
 * Runs the per-frame update and drawing of placed scene objects and, through static fields, the
 * flight of the one projectile held in playerObject. Positions and velocities are fixed point with
 * 8 fractional bits, and most range checks use x within ±135168 and y within ±86016. A launch
 * routine (launchTo, aimLaunch, applyDirection) sets velocity, gravity and deceleration, then
 * recordPath simulates up to 200 steps into the shared pathX/pathY/pathZ arrays. advanceTime turns
 * elapsed time into the ticks and remainder that interpolatePath reads, so it belongs before
 * postUpdate in a frame; wall hits re-record the path, and render draws the result.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Branches for types 100 to 102 cast this to Unit, so objects configured with those types are
 * expected to be Unit instances.
 */
public class Racer implements Display2 {
    /**
     * Set by configure from spriteTypeIndex; render and postUpdate switch on it, so a value
     * neither lists is neither drawn nor updated.
     */
    int type;
    int groupId;
    /**
     * Per-step displacement in 1/256 units; updatePhysics and recordPath add it to x, y and z each
     * step.
     */
    int velX, velY, velZ;
    /**
     * Per-step deceleration split along dirX and dirY by updateSpeedLimit; applyFriction takes it
     * off velX and velY.
     */
    int accelX, accelY;
    /**
     * Subtracted from velZ on every airborne step; each launch mode sets its own value, and
     * recordPath saves and restores it around its simulation.
     */
    private int gravity;
    /**
     * Meaning depends on the last writer: launchTo stores the absolute target, setTargetVelocity
     * the displacement to it, state 6 the current position, and the landing simulations the
     * predicted landing point.
     */
    public int anchorX, anchorY;
    /**
     * Stored by launchTo; recordPath's state 2 early stop compares the height against it.
     */
    public int targetZ;
    /**
     * Drawing layer built by configure from one of GameScreen.spriteSheets; render positions it
     * relative to the camera.
     */
    TileLayer sprite;
    /**
     * Reset to 0 by initSlots, which also allocates allObjects and objectSlots.
     */
    public static int nextId;
    public static Racer[] allObjects;
    /**
     * The projectile all static physics and path code acts on; setPlayerPosition, launchTo and
     * recordPath dereference it, so it must be set before they run.
     */
    public static Racer playerObject;
    /**
     * The first two type 47 objects configured claim leftSide and then rightSide, each at a fixed
     * position.
     */
    public static Racer leftSide;
    public static Racer rightSide;
    /**
     * First type 102 object configured; the next goes to secondaryRacers[0] and later ones to
     * secondaryRacers[useSlot].
     */
    public static Racer pendingRacer;
    /**
     * A type 100 object configured with slot code 22 becomes this target; drawSprite gives it the
     * highlight palette and skips the team palette for it.
     */
    public static Unit focusTarget;
    public static int lapCounter;
    public static Racer[] objectSlots;
    /**
     * Index used for every type 102 object after the second, so each one replaces the previous one
     * in secondaryRacers[1].
     */
    private static byte useSlot = 1;

    public boolean isAI = false;

    private static Unit[] secondaryRacers;

    /**
     * Set by configure for type 34 (slotData[3] nonzero for right, zero for left); handleBoundary
     * and render restart their animations.
     */
    private static Racer rightPart;
    private static Racer leftPart;
    /**
     * configure sets 1 for scenery types and 0 for the projectile and units; types configure
     * leaves untouched keep 3.
     */
    public int renderMode = 3;
    public int subtype;
    public int spriteId;
    protected int animId;
    protected boolean active = true;
    /**
     * Cleared by each animation restart; postUpdate copies the layer's finished state into it for
     * types 100 to 102.
     */
    protected boolean finished;
    protected int frameIndex;
    /**
     * Number of whole 50-unit time steps in the current frame, computed by advanceTime.
     */
    public static int ticks;
    /**
     * Leftover time below 50 carried between frames by advanceTime; interpolatePath uses it as the
     * elapsed part of the current step.
     */
    private static int snapping;
    protected boolean flipped;
    protected int posX, posY;
    /**
     * Set by drawSprite for unit types when the sprite's box overlaps the screen.
     */
    public boolean onScreen;
    /**
     * Extra wall records 10 ints apart; updateMovement reads the kind at offset 0 and the plane,
     * limits and height at fixed offsets per kind.
     */
    public static int[] trailData;
    /**
     * Number of ints in use in trailData; scans step through it by 10.
     */
    public static int trailCount;
    public int x, y, z;
    /**
     * Position before the latest physics step; used to undo moves, fill segmentBuffer and test
     * side crossings.
     */
    public int prevX, prevY;
    private int prevZ;
    /**
     * Tolerance around the play rectangle before the off-track count starts, and around the long
     * walls in handleBoundary.
     */
    private static int edgeMargin;
    /**
     * Signed run length: positive counts consecutive frames with the projectile inside the box
     * tested in updatePhysics, negative counts frames outside; a change of sign resets it to 0
     * first.
     */
    private static int offTrackCount;
    /**
     * Index of the current whole step along the recorded path.
     */
    public static int pathStep;
    /**
     * pathStep in 8.8 fixed point plus the elapsed part of the step; the top part picks pathX[idx]
     * and the low 8 bits blend toward idx + 1.
     */
    public static int pathProgress;
    /**
     * Value of snapping when the current path began; -1 after recordPath until interpolatePath
     * captures it.
     */
    private static int snapStart;
    /**
     * Counts grounded frames in state 0; every 10th one may force a re-anchor.
     */
    private static int stuckCount;
    /**
     * When set, the off-track checks are skipped and the projectile is drawn with the other font
     * image and without its moving frame.
     */
    public static boolean retired;
    public static boolean stopped;
    /**
     * Motion mode of the projectile: 6 is at rest, 7 is a free slide with constant deceleration,
     * and the launch modes 0 to 5, 9 and 10 follow the recorded path.
     */
    public static int state;
    /**
     * Set by ground contact outside states 0 and 5, by wall rebounds and by the state 0 landing
     * test; updateMovement then recomputes the anchor, and recordPath logs it per step.
     */
    private static boolean bounced;
    /**
     * Unit direction of horizontal travel in 8.8 fixed point, so 256 is a full component;
     * deceleration and bounce kicks act along it.
     */
    private static int dirX;
    private static int dirY;
    /**
     * Per-step deceleration on the ground (speedLow) and in the air (speedHigh); each launch mode
     * sets both.
     */
    private static int speedLow;
    private static int speedHigh;
    /**
     * Set when the projectile touches down or rebounds and by several launch modes; it keeps the
     * minimum deceleration of clampMinSpeed on in states 0, 1 and 10, and recordPath logs it per
     * step.
     */
    protected static boolean grounded;
    /**
     * Recorded positions, one per step, filled by recordPath and read by interpolation and the
     * proximity tests; 200 entries each.
     */
    public static int[] pathX;
    public static int[] pathY;
    public static int[] pathZ;
    /**
     * Per-step copies of bounced and grounded from the recording, ORed back into the live flags as
     * the path is replayed.
     */
    public static boolean[] pathFlagBumped;
    private static boolean[] pathFlagHeld;
    /**
     * Percent of the first steps' velocity taken back in recordPath; only the first entry is
     * nonzero, so only the first step is shortened.
     */
    private static int[] nudgeOffsets;
    /**
     * Latches once the projectile enters the inner box in handleBoundary; until then the far limit
     * uses timeLimit instead of extentRight.
     */
    public static boolean wrapped;
    /**
     * Which surface handleBoundary hit this frame: -1 none, 0 and 1 the two long-side bands, 2 the
     * roof, back or front face; it picks the reaction animation.
     */
    private static int hitSide;
    /**
     * Seven intermediate positions of 3 ints each, filled by updateMovement from the previous and
     * current position.
     */
    private static int segmentCount;
    private static int valuesPerSegment;
    private static int[] segmentBuffer;
    /**
     * Ring of 4 projected screen points, 3 ints each, advanced by updateMovement while on the
     * ground in cup mode 1.
     */
    private static int[] trailPoints;
    private static int trailIndex;
    /**
     * Tables indexed by pendingBonus (index 0 for gravity and deceleration in mode 9) giving
     * gravity, air deceleration and the speed cap for launch modes 2 and 9.
     */
    public static int[] frictionByLevel;
    public static int[] rangeByLevel;
    public static int[] forceCapByLevel;
    /**
     * Frame count at which a timed approach from setTargetVelocity ends; startLaunch compares
     * against it.
     */
    private static long sliceEndTime;
    public static boolean cameraSnapped;
    /**
     * Set by launchTo when a mode 0 distance had to be clamped; later steps check it to lower
     * deceleration (states 2 and 9) and gravity (state 9) past the anchor, and to move the anchor
     * once in state 0 when slow.
     */
    private static boolean bounceUsed;
    /**
     * Filled by launchTo for modes 1 and 10: index 1 when any path point reaches x 135168 or more,
     * index 0 for -135168 or less.
     */
    private static boolean[] sideHits;
    /**
     * Added to gravity and both limits of the next mode 0 or 5 launch and then cleared; modes 2
     * and 9 index tables with it and mode 10 lowers deceleration by it without clearing.
     */
    public static int pendingBonus;
    /**
     * Bounds for the random strength of slot 0 units in aimLaunch, scaled by 16 to give 32 to 80.
     */
    private static int launchMin;
    private static int launchMax;
    public int extraData = 0;

    /**
     * Allocates room for 498 objects in each table and restarts nextId at 0.
     */
    public static void initSlots() {
        allObjects = new Racer[498];
        objectSlots = new Racer[498];
        nextId = 0;
    }

    /**
     * secondaryRacers is kept because the static initializer allocates it once, so only its two
     * entries are cleared; path arrays and counters keep their contents.
     */
    public static void clearStatics() {
        playerObject = null;
        pendingRacer = null;
        allObjects = null;
        focusTarget = null;
        objectSlots = null;
        secondaryRacers[0] = null;
        secondaryRacers[1] = null;
        rightPart = null;
        leftPart = null;
        leftSide = null;
        rightSide = null;
    }

    static {
        secondaryRacers = new Unit[2];
        int[] is = {6, 10, 16};

        // Room for up to 100 wall records of 10 ints.
        trailData = new int[1000];
        trailCount = 0;
        // 576 is 2.25 whole units.
        edgeMargin = 576;
        // The projectile starts at rest (state 6) and grounded.
        state = 6;
        grounded = true;

        pathX = new int[200];
        pathY = new int[200];
        pathZ = new int[200];

        pathFlagBumped = new boolean[200];
        pathFlagHeld = new boolean[200];

        // Only step 0 is shortened, by 40 percent.
        nudgeOffsets = new int[]{40, 0, 0, 0, 0};

        // Seven samples of x, y and z.
        segmentCount = 7;
        valuesPerSegment = 3;
        segmentBuffer = new int[segmentCount * valuesPerSegment];
        trailPoints = new int[12];
        trailIndex = 0;
        cameraSnapped = false;
        sideHits = new boolean[2];
        pendingBonus = 0;
        launchMin = 2;
        launchMax = 5;
    }

    /**
     * Converts elapsed time into whole 50-unit steps: snapping accumulates dt, ticks counts
     * complete steps and the remainder stays in snapping. Example: a remainder of 30 plus dt 75
     * gives 105, so ticks becomes 2 and snapping 5.
     */
    public static void advanceTime(int dt) {
        // A negative remainder would make the fraction computed in interpolatePath negative, so it
        // is floored at 0 first.
        if (snapping < 0) {
            snapping = 0;
        }

        snapping += dt;
        ticks = 0;

        while (snapping >= 50) {
            snapping -= 50;
            ticks++;
        }
    }

    /**
     * Restarts only when the sequence changes or force is set, so calling it every frame with the
     * same seq keeps the animation running; dir passes -1 to setSprite when true and 1 when false.
     */
    protected final void setAnimationDirected(int seq, boolean force, boolean dir) {
        if (force || this.animId != seq) {
            this.animId = seq;
            this.frameIndex = 0;
            this.finished = false;
            this.sprite.setSprite(seq, dir ? -1 : 1);
        }
    }

    /**
     * Same restart rule as setAnimationDirected, always passing -1.
     */
    protected final void setAnimation(int seq, boolean force) {
        if (force || this.animId != seq) {
            this.animId = seq;
            this.frameIndex = 0;
            this.finished = false;
            this.sprite.setSprite(seq, -1);
        }
    }

    /**
     * Draws scenery types at their stored position minus the camera, routes the projectile and
     * units through drawSprite, and draws nothing for type 105; drawn sprites are also sent to
     * GameScreen.enqueueCommand with their sequence and frame.
     */
    public final void render(Graphics g) {
        switch (type) {
            case 30:
            case 31:
            case 32:
            case 33:
            case 34:
            case 35:
            case 38:
            case 39:
            case 47:
            case 83: {
                Racer o = this;
                // When the type 34 object's own sequence ends, both parts restart, right with
                // sequence 1 and left with 0, each offset by cupMode times 4, so cupMode 2 gives 9
                // and 8.
                if (type == 34 && o.sprite.isFinished()) {
                    rightPart.setAnimation(1 + (GameScreen.cupMode << 2), true);
                    leftPart.setAnimation(0 + (GameScreen.cupMode << 2), true);
                }
                if (o.type == 83) {
                    // Type 83 sets transform 2 when flipped and 0 otherwise.
                    int xflip = o.flipped ? 2 : 0;
                    o.sprite.setTransform(0 | xflip);
                }
                if (o.sprite != null) {
                    o.sprite.offsetX = o.posX - GameScreen.cameraX;
                    o.sprite.offsetY = o.posY - GameScreen.cameraY;
                    o.sprite.draw();
                    if (o.type != 104 && o != null) {
                        GameScreen.enqueueCommand(
                                o.spriteId, o.posX - GameScreen.cameraX, o.posY - GameScreen.cameraY,
                                o.flipped, o.sprite.sequence, o.sprite.frameIndex,
                                o.sprite.paletteIndex);
                    }
                }
                return;
            }

            // These types feed the current frame to TileLayer.updateEffects and pass the sheet's
            // frame count as the last command value.
            case 41:
            case 42:
            case 43:
            case 44:
            case 45:
            case 46: {
                int x = this.posX;
                int y = this.posY;
                int frameIdx = this.sprite.sprite.getFrameAt(this.sprite.sequence, this.sprite.frameIndex);
                TileLayer.updateEffects(this.sprite.sprite, this.sprite.getTileId(), x, y, frameIdx);

                if (this.type != 103) {
                    GameScreen.enqueueCommand(this.spriteId, x - GameScreen.cameraX, y - GameScreen.cameraY, this.flipped,
                            this.sprite.sequence, this.sprite.frameIndex, this.sprite.sprite.getFrameCount());
                    return;
                }
                break;
            }

            case 80:
                drawSprite();
                return;

            // Units 100 and 101 set transform 2 when flipped, then share the drawing path with
            // 102.
            case 100:
            case 101:
                sprite.setTransform(((Unit) this).flipped ? 2 : 0);
                // fall through
            case 102:
                drawSprite();
                break;

            // Only the effect update runs for type 103.
            case 103: {
                int x = this.posX;
                int y = this.posY;
                int frameIdx = this.sprite.sprite.getFrameAt(this.sprite.sequence, this.sprite.frameIndex);
                TileLayer.updateEffects(this.sprite.sprite, this.sprite.getTileId(), x, y, frameIdx);

                if (this.type != 103) {
                    GameScreen.enqueueCommand(this.spriteId, this.posX - GameScreen.cameraX, this.posY - GameScreen.cameraY,
                            this.flipped,
                            this.sprite.sequence, this.sprite.frameIndex, this.sprite.paletteIndex);
                    return;
                }
                break;
            }

            case 105:
                return;

            default:
                break;
        }
    }

    /**
     * Projects world x, y, z to the screen, stores it as posX/posY and draws relative to the
     * camera. For units it first picks team or highlight palettes, sets onScreen, and for engaged
     * or second units draws a label and stamina bar; for the projectile it draws a still frame
     * when nearly stopped.
     */
    private void drawSprite() {
        Racer unit = this;
        // GameScreen.unprojectPoint returns its result through ballStartX and ballStartY, read on
        // the next two lines.
        GameScreen.unprojectPoint(x, unit.y, unit.z);
        unit.posX = GameScreen.ballStartX;
        unit.posY = GameScreen.ballStartY;
        int sx = posX - GameScreen.cameraX;
        int sy = posY - GameScreen.cameraY;
        if (type == 100 || type == 101 || type == 102) {
            Unit unit1 = (Unit) unit;
            // Highlight palette for the focus target while Match.phase is 12 and a cursor row is
            // set: cursorRow2 1 with moveSlots[1][0] 0 gives 2 + 1 + 20 = 23, and with a slot
            // value of 3 gives 6 + 30 + 3 - 1 + 20 = 58.
            if (unit1 == focusTarget && Match.phase == 12 && GameScreen.cursorRow2 != -1) {
                if (GameScreen.moveSlots[GameScreen.cursorRow2][0] == 0) {
                    int i = 2 + GameScreen.cursorRow2 + 20;
                    ((Racer) unit1).sprite.paletteIndex = i;
                } else {
                    byte byte0 = GameScreen.moveSlots[GameScreen.cursorRow2][0];
                    int j = 6 + 30 * GameScreen.cursorRow2 + byte0 - 1 + 20;
                    ((Racer) unit1).sprite.paletteIndex = j;
                }
            }
            // Removed units stop here, after any palette change but before anything is drawn.
            if (unit1.removed != 0) {
                return;
            }

            // Team palette: slots 0 and 1 both map to offset 0, so team 1 slot 3 gives 6 + 30 + 2
            // + 20 = 58.
            if (type == 100 && unit != focusTarget) {
                int k = unit1.team.index;
                int isl = unit1.slot;
                if (isl != 0) {
                    isl--;
                }

                ((Racer) unit1).sprite.paletteIndex = 6 + k * 30 + isl + 20;
            }
            // Visible when a margin of 40 either side of posX and a box 75 high above posY overlap
            // the screen.
            onScreen = posX + 40 >= GameScreen.cameraX && posX - 40 <= GameScreen.cameraX + Screen.screenWidth && posY >= GameScreen.cameraY && posY - 75 <= GameScreen.cameraY + Screen.screenHeight;

            if (type == 102 && ((sprite.sequence >= 5 && sprite.sequence <= 8) || (sprite.sequence >= 2 && sprite.sequence <= 3))) {
                Sprite s = sprite.sprite;
                int tid = sprite.getTileId();
                int sub[] = new int[2];
                sub[0] = 0;
                sub[1] = 1;
                s.playSequence(tid, null, 0, -1);
            }

            // Type 102 is not drawn through Unit.draw here and gets no label or bar.
            if (type != 102) {
                unit1.draw(BaseGameCanvas.currentGraphics);

                // Label and bar are shown for engaged units while a lead unit exists, and for the
                // second unit itself.
                if (unit1 != null && (Unit.leadUnit != null && unit1.engaged || Unit.secondUnit != null && unit1 == Unit.secondUnit)) {
                    int d;
                    // Label frame 1 in cup mode 2, else 0, replaced by 5 when the unit's penalty
                    // is 1.
                    if (GameScreen.cupMode == 2) {
                        d = 1;
                    } else {
                        d = 0;
                    }

                    if (unit1.penalty == 1) {
                        d = 5;
                    }

                    GameScreen.spriteSheets[56].setFrame(d);
                    GameScreen.spriteSheets[56].drawAt(BaseGameCanvas.currentGraphics, GameScreen.labelTable[unit1.team.index][GameScreen.actualRanks[unit1.team.index][unit1.slot]], sx, sy - 75 + 35, 3);
                    int k2 = unit1.team.index;
                    // The bar is 30 by 3 pixels, centred on sx and 50 above sy; a full grey fill
                    // comes first and the coloured part covers it from the left.
                    int barX = sx - 15;
                    int barY = sy - 75 + 25;
                    BaseGameCanvas.currentGraphics.setColor(0);
                    BaseGameCanvas.drawRectMirrored(BaseGameCanvas.currentGraphics, barX, barY, 30, 3);
                    BaseGameCanvas.currentGraphics.setColor(8947848);
                    BaseGameCanvas.fillRectMirrored(BaseGameCanvas.currentGraphics, barX, barY, 30, 3);
                    // Four colour bands by stamina: below 20, below 40, below 60, and the rest.
                    if (Match.teams[k2].players[unit1.slot].stamina < 20) {
                        BaseGameCanvas.currentGraphics.setColor(65280);
                    } else if (Match.teams[k2].players[unit1.slot].stamina < 40) {
                        BaseGameCanvas.currentGraphics.setColor(16776960);
                    } else if (Match.teams[k2].players[unit1.slot].stamina < 60) {
                        BaseGameCanvas.currentGraphics.setColor(16739328);
                    } else {
                        BaseGameCanvas.currentGraphics.setColor(13238299);
                    }

                    // The coloured length shrinks as stamina rises: stamina 70 gives (100 - 70) *
                    // 30 / 100 = 9 pixels, stamina 100 gives none.
                    int den = (100 - Match.teams[k2].players[unit1.slot].stamina) * 30 / 100;
                    BaseGameCanvas.fillRectMirrored(BaseGameCanvas.currentGraphics, barX, barY, den, 3);
                }
            }
        }
        // For the projectile each font line is drawn with image 0 when retired and image 16
        // otherwise.
        if (this == Racer.playerObject) {
            if (retired) {
                Image image = sprite.sprite.getImage(0, GameScreen.paletteIndex);
                for (int i = 0; i < GameScreen.font.lineCount; i++) {
                    GameScreen.font.drawLine(image, 0, i);
                }
            } else {
                Image image = sprite.sprite.getImage(16, GameScreen.paletteIndex);
                for (int i = 0; i < GameScreen.font.lineCount; i++) {
                    GameScreen.font.drawLine(image, 0, i);
                }
            }

            // A retired, stopped or hidden projectile draws nothing more.
            if (retired || stopped || Unit.isBallHidden()) {
                return;
            }
            GameScreen.unprojectPoint(x, y, 0);
            // When the summed speed is at most 256, one whole unit per step, a still frame from
            // sheet 34 is drawn and enqueued with sequence and frame 0; otherwise the layer takes
            // the current palette.
            if (Math.abs(velX) + Math.abs(velY) + Math.abs(velZ) <= 256) {
                GameScreen.spriteSheets[34].setFrame(GameScreen.paletteIndex);
                GameScreen.spriteSheets[34].drawFrame(BaseGameCanvas.currentGraphics, 0, sx, sy, 0, 0, 0);
                GameScreen.enqueueCommand(spriteId, sx, sy, flipped, 0, 0, GameScreen.paletteIndex);
                return;
            } else {
                sprite.paletteIndex = GameScreen.paletteIndex;
            }
        }
        // Common tail for units and the moving projectile.
        sprite.offsetX = sx;
        sprite.offsetY = sy;
        sprite.draw();
        GameScreen.enqueueCommand(spriteId, sx, sy, flipped, sprite.sequence, sprite.frameIndex, sprite.paletteIndex);
    }

    /**
     * Moves the projectile to the point pathProgress names on the recorded path, then advances
     * pathStep by this frame's ticks and rebuilds pathProgress from pathStep plus the elapsed part
     * of the step. Example: snapStart 20, snapping 45 and pathStep 3 give (3 << 8) + (25 << 8) /
     * 50 = 896.
     */
    private void interpolatePath() {
        // The first frame of a new path records the time remainder as the step origin; a frame
        // longer than 50 adds its excess as a fraction, so frameDelta 75 adds (25 << 8) / 50 =
        // 128.
        if (pathStep == 0 && snapStart == -1) {
            snapStart = snapping;
            if (BaseGameCanvas.frameDelta - 50 > 0) {
                pathProgress += (BaseGameCanvas.frameDelta - 50 << 8) / 50;
            }
        }
        int idx = 0;
        if (pathProgress != 0) {
            // The integer part of the 8.8 progress selects the segment, so 384 selects point 1.
            idx = pathProgress >> 8;
        }
        x = pathX[idx];
        y = pathY[idx];
        z = pathZ[idx];

        int nx = pathX[idx + 1];
        int ny = pathY[idx + 1];

        int d2 = pathZ[idx + 1];
        // The low 8 bits blend toward the next point: with 384 the fraction is 128, so x lands
        // halfway between pathX[1] and pathX[2].
        x += (nx - x) * (pathProgress & 255) >> 8;
        y += (ny - y) * (pathProgress & 255) >> 8;
        z += (d2 - z) * (pathProgress & 255) >> 8;

        // pathStep stops advancing once it would reach 190, which keeps idx + 1 inside the
        // 200-entry arrays.
        if (pathStep < 190 - ticks) {
            // A zero-tick first frame still moves one step so the path starts advancing.
            if (pathStep == 0 && ticks == 0) {
                pathStep += 1;
            } else {
                pathStep += ticks;
            }

            int dd = 0;
            int dm = 0;
            // If the remainder has wrapped below snapStart, a step boundary passed within this
            // tick, so the fraction counts from the previous step: snapping 10 with snapStart 20
            // gives pathStep - 1 and (40 << 8) / 50 = 204.
            if (snapping >= snapStart) {
                dd = pathStep;
                dm = snapping - snapStart;
            } else {
                dd = Math.max(0, pathStep - 1);
                dm = snapping + 50 - snapStart;
            }
            pathProgress = (dd << 8) + ((dm << 8) / 50);
        }
    }

    /**
     * Advances one object by one step. The type 80 projectile moves by velocity (states 6 and 7),
     * holds, or follows the recorded path, then runs the off-track scoring and restart rules and
     * the landing checks; other moving types move by velocity, are kept out of one box and react
     * when they first leave the play rectangle.
     */
    private void updatePhysics() {
        // Saved so a move can be undone and so updateMovement and GameScreen.isOppositeSide can
        // see the last displacement.
        prevX = x;
        prevY = y;
        prevZ = z;
        if (type == 80) {
            if (state == 7 || state == 6) {
                x += velX;
                y += velY;
                z += velZ;
                // In state 7 the move is undone while a lead unit of type code 0 reports a
                // ballDistance under 1280 but the new position is more than 1280 from that unit.
                if (state == 7 && Unit.leadUnit != null && Unit.leadUnit.typeCode == 0 && GameScreen.approxHypot(x - ((Racer) (Unit.leadUnit)).x, y - ((Racer) (Unit.leadUnit)).y) > 1280 && Unit.leadUnit.ballDistance < 1280) {
                    x = prevX;
                    y = prevY;
                    z = prevZ;
                }
            } else if (state == 0 && Unit.skipMove) {
                x = prevX;
                y = prevY;
                z = prevZ;
            } else {
                interpolatePath();
            }
            if (state != 0) {
                Unit.skipMove = false;
            }
            // Height never goes below the ground plane.
            if (z < 0) {
                z = 0;
            }

            // Past x 133120 with y positive the margin turns negative, so there the count starts
            // once x passes 134784 instead of 135744.
            int margin = edgeMargin;
            if (x > 133120 && y > 0) {
                margin = -384;
            }
            // Only in stage 0 and when not retired; anywhere inside the widened rectangle the
            // count is reset by the final else.
            if (Match.stage == 0 && !retired && (x - margin > 135168 || x + margin < -135168 || y - margin > 86016 || y + margin < -86016)) {
                Unit lp = Unit.leadUnit != null ? Unit.leadUnit : Unit.defaultUnit;
                // Inside-box test on the projectile: the count rises while inside (scoring) and
                // falls while outside (restarts).
                if (Math.abs(playerObject.x) > GameScreen.baseWidth << 8 && Math.abs(playerObject.x) < GameScreen.timeLimit << 8 && playerObject.y > GameScreen.frictionValue << 8 && playerObject.y < GameScreen.bounceValue << 8 && playerObject.z < GameScreen.gutterLeft << 8) {
                    offTrackCount++;
                    if (offTrackCount < 0) {
                        offTrackCount = 0;
                    }
                } else {
                    offTrackCount--;
                    if (offTrackCount > 0) {
                        offTrackCount = 0;
                    }
                }

                // Five frames inside trigger scoring, or two at difficulty level 5, where only
                // Match.pauseSides is set.
                if (offTrackCount >= 5 || (GameScreen.difficultyLevel == 5 && offTrackCount >= 2)) {
                    if (GameScreen.difficultyLevel == 5) {
                        Match.pauseSides = true;
                    } else {
                        // Scoring side: positive x gives Match.leftSideIndex and negative x the
                        // other side; the opposite side starts event 1.
                        int si;
                        if (x > 0) {
                            si = Match.leftSideIndex;
                        } else {
                            si = 1 - Match.leftSideIndex;
                        }
                        Match.startEvent(1, 1 - si, 0, 0);
                        Match.teams[si].score++;
                        // Per-team event counts are recorded only when scoring happens in states
                        // 0, 1 or 10.
                        if (state == 0 || state == 1 || state == 10) {
                            GameScreen.countEvent(si, 0);
                            GameScreen.countEvent(si, 1);
                        }
                        // leadState ladder: 0 is level, 1 to 3 are rising tiers for side 0 and 4
                        // to 6 for side 1; moving up calls addPoints(-8) for the scorer and moving
                        // back addPoints(-7). Example: from 0, side 0 scoring to lead by 2 enters
                        // tier 1; from tier 1, side 1 scoring to draw level returns to 0.
                        if (Match.leadState == 0) {
                            Match.teams[si].addPoints(-8);
                            if (Match.teams[si].score - Match.teams[1 - si].score > 1) {
                                if (si == 0) {
                                    Match.leadState = 1;
                                } else {
                                    Match.leadState = 4;
                                }
                            }
                        } else if (Match.leadState == 1) {
                            if (si == 0 && Match.teams[si].score - Match.teams[1 - si].score > 2) {
                                Match.teams[si].addPoints(-8);
                                Match.leadState = 2;
                            } else if (si == 1 && Match.teams[si].score - Match.teams[1 - si].score > -1) {
                                Match.teams[si].addPoints(-7);
                                Match.leadState = 0;
                            }
                        } else if (Match.leadState == 2) {
                            if (si == 0 && Match.teams[si].score - Match.teams[1 - si].score > 4) {
                                Match.teams[si].addPoints(-8);
                                Match.leadState = 3;
                            } else if (si == 1 && Match.teams[si].score - Match.teams[1 - si].score > -3) {
                                Match.teams[si].addPoints(-7);
                                Match.leadState = 1;
                            }
                        } else if (Match.leadState == 3) {
                            if (si == 1 && Match.teams[si].score - Match.teams[1 - si].score > -5) {
                                Match.teams[si].addPoints(-7);
                                Match.leadState = 2;
                            }
                        } else if (Match.leadState == 4) {
                            if (si == 1 && Match.teams[si].score - Match.teams[1 - si].score > 2) {
                                Match.teams[si].addPoints(-8);
                                Match.leadState = 5;
                            } else if (si == 0 && Match.teams[si].score - Match.teams[1 - si].score > -1) {
                                Match.teams[si].addPoints(-7);
                                Match.leadState = 0;
                            }
                        } else if (Match.leadState == 5) {
                            if (si == 1 && Match.teams[si].score - Match.teams[1 - si].score > 4) {
                                Match.teams[si].addPoints(-8);
                                Match.leadState = 6;
                            } else if (si == 0 && Match.teams[si].score - Match.teams[1 - si].score > -3) {
                                Match.teams[si].addPoints(-7);
                                Match.leadState = 4;
                            }
                        } else if (Match.leadState == 6 && si == 0 && Match.teams[si].score - Match.teams[1 - si].score > -5) {
                            Match.teams[si].addPoints(-7);
                            Match.leadState = 5;
                        }
                        // turnState 0 becomes 1 or 2 by scorer and returns to 0 only when the
                        // other side draws level; each change makes the scorer active and the
                        // other inactive.
                        boolean flag = false;
                        if (Match.turnState == 0) {
                            flag = true;
                            if (si == 0) {
                                Match.turnState = 1;
                            } else {
                                Match.turnState = 2;
                            }
                        } else if (Match.turnState == 1) {
                            if (si == 1 && Match.teams[si].score == Match.teams[1 - si].score) {
                                flag = true;
                                Match.turnState = 0;
                            }
                        } else if (Match.turnState == 2 && si == 0 && Match.teams[si].score == Match.teams[1 - si].score) {
                            flag = true;
                            Match.turnState = 0;
                        }
                        if (flag) {
                            Match.teams[si].setActive(true);
                            Match.teams[1 - si].setActive(false);
                        }
                        // The scorer's timer restarts at 500 and the other's at 0.
                        Match.teams[si].timer = 500;
                        Match.teams[1 - si].timer = 0;
                        GameScreen.refreshTimer();
                        GameScreen.recordMove(si);
                        // Outside attract mode scoring ends the game and sets the two flags.
                        if (!GameScreen.attractMode) {
                            GameScreen.isGameOver = true;
                            GameScreen.hasBestTimes = true;
                            GameScreen.debugMode2 = true;
                        }

                        // Copies 754 attribute entries into the scorer's odd rankTable row, so
                        // side 1 uses row 3.
                        System.arraycopy(GameScreen.attributeTable, 0, GameScreen.rankTable[(si << 1) + 1], 0, 754);
                    }
                } else if (GameScreen.difficultyLevel != 5 && offTrackCount <= -2) {

                    // Past the team's own far end: event 5 at x ±134400 and y ±85248 by the sign
                    // of y, with the camera panned to the projectile's ground point.
                    if (lp.team.mirrored ? x < -135168 : x > 135168) {
                        Match.startEvent(5, 1 - lp.team.index, lp.team.mirrored ? -134400 : 134400, y <= 0 ? -85248 : 85248);
                        GameScreen.unprojectPoint(x, y, 0);
                        GameScreen.panToAnchor(false, GameScreen.ballStartX, GameScreen.ballStartY, 1, -1);
                    } else if (lp.team.mirrored ? x > 135168 : x < -135168) {
                        if ((state == 2 || state == 9 || state == 3 || state == 1) && Racer.playerObject.y > GameScreen.halfHeightB << 8 && Racer.playerObject.y < GameScreen.offsetHeightB << 8 && !GameScreen.attractMode) {
                            GameScreen.isGameOver = true;
                            GameScreen.debugMode2 = true;
                            Match.spawnLeft = false;
                        }
                        if (GameScreen.isSwapped) {
                            if (Match.homeTeam.score - Match.awayTeam.score == -1) {
                                GameScreen.decodeBit(15);
                            } else if (Match.homeTeam.score - Match.awayTeam.score < -1) {
                                GameScreen.decodeBit(13);
                            }
                        }
                        Match.startEvent(4, 1 - lp.team.index, lp.team.mirrored ? GameScreen.offsetX << 8 : -GameScreen.offsetX << 8, Racer.playerObject.y > 0 ? 10240 : -10240);
                    } else if (y > 86016 || y < -86016) {
                        Match.startEvent(3, 1 - lp.team.index, x, y <= 0 ? -87552 : 88064);
                        GameScreen.decodeBit(26);
                    }
                }
            } else {
                offTrackCount = 0;
            }

            // In state 0 the flight ends when the step crosses the anchor per
            // GameScreen.isOppositeSide, or in cup mode 1 when at ground level and not rising;
            // both set grounded and return early.
            if (state == 0 && !grounded) {
                if (GameScreen.isOppositeSide(anchorX, anchorY, x, y, prevX, prevY)) {
                    grounded = true;
                    bounced = true;
                    return;
                }
                if (GameScreen.cupMode == 1 && velZ <= 0 && z <= 0) {
                    grounded = true;
                    return;
                }
            }
        } else if (type != 102 && type != 38) {
            x += velX;
            y += velY;
            z += velZ;
            if (z < 0) {
                z = 0;
            }

            Unit lp = (Unit) this;
            // isInBounds is true inside the box spanned by baseWidth, extentRight, frictionValue
            // and bounceValue, so units cannot step into it and keep their last x and y.
            if (isInBounds()) {
                x = prevX;
                y = prevY;
            }
            // Distance walked by types 100 and 101 in stage 0 accumulates into lastTime.
            if (Match.stage == 0 && (type == 100 || type == 101)) {
                lp.lastTime += GameScreen.approxHypot(((Racer) (lp)).x - ((Racer) (lp)).prevX, ((Racer) (lp)).y - ((Racer) (lp)).prevY);
            }
            // Fires only on the step that first leaves the rectangle, because the previous
            // position must still be inside; the unit is clamped back to the edge.
            if ((Match.stage == 0 || Match.phase == 3) && (y > 86016 || y < -86016 || x > 135168 || x < -135168) && prevX <= 135168 && prevX >= -135168 && prevY <= 86016 && prevY >= -86016) {
                int ai = Unit.angleBetween(x - prevX, y - prevY);
                x = GameScreen.clamp(x, -135168, 135168);
                y = GameScreen.clamp(y, -86016, 86016);
                // An engaged unit sends the projectile in mode 0 toward the projectile's own
                // position plus Unit.pushX/pushY, after Unit.setSpeedScale is called with the exit
                // angle.
                if (lp.engaged) {
                    lp.clearTrail();
                    Unit.setSpeedScale(5120, ai);
                    launchTo(0, Racer.playerObject.x + Unit.pushX, Racer.playerObject.y + Unit.pushY, 0, -1, -1);
                }
                lp.onBoundaryHit();
            }
        }
    }

    /**
     * Tests (x, y) against the segment from the projectile to the path point six steps ahead using
     * a fixed 1280; false while at rest or sliding.
     */
    public static boolean isNearPlayer(int x, int y, int radius) {
        if (state == 7 || state == 6) {
            return false;
        }
        int idx = 6 + pathStep;
        return GameScreen.segmentWithinRadius(x, y, Racer.playerObject.x, Racer.playerObject.y, pathX[idx], pathY[idx], 1280);
    }

    /**
     * k 0 uses the segment from the projectile to the current path point; otherwise the segment
     * ending k points ahead, so k 3 at pathStep 10 uses points 12 and 13.
     */
    public static boolean isNearPath(int i, int j, int k) {
        if (state == 7 || state == 6) {
            return false;
        }
        if (k == 0) {
            return GameScreen.segmentWithinRadius(i, j, Racer.playerObject.x, Racer.playerObject.y, pathX[pathStep], pathY[pathStep], 1280);
        }
        k += pathStep;
        return GameScreen.segmentWithinRadius(i, j, pathX[k - 1], pathY[k - 1], pathX[k], pathY[k], 1280);
    }

    /**
     * Box test on this object's own position, with the inner edge moved out by 2 units and 10
     * units added above and below in y.
     */
    private boolean isInBounds() {
        if (Math.abs(x) > GameScreen.baseWidth + 2 << 8 && Math.abs(x) < GameScreen.extentRight << 8 && y > GameScreen.frictionValue - 10 << 8 && y < GameScreen.bounceValue + 10 << 8 && z < GameScreen.gutterLeft << 8) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * False while the projectile is inside the region for its side of x: on the positive side past
     * baseWidth, on the negative side not beyond -extentRight; both also need y at most
     * bounceValue and z at most gutterLeft.
     */
    public static boolean isOffTrack() {
        if (Racer.playerObject.x > 0) {
            if (Racer.playerObject.x > GameScreen.baseWidth << 8 && Racer.playerObject.z <= GameScreen.gutterLeft << 8 && Racer.playerObject.y <= GameScreen.bounceValue << 8) {
                return false;
            }
        } else if (Racer.playerObject.x >= -GameScreen.extentRight << 8 && Racer.playerObject.y <= GameScreen.bounceValue << 8 && Racer.playerObject.z <= GameScreen.gutterLeft << 8) {
            return false;
        }
        return true;
    }

    /**
     * Simulates the projectile's flight from its current state, writing up to 200 steps into the
     * path arrays with each step's grounded and bounced flags, then restores what it moved. A
     * positive crashFlag bends the part up to the stop point into an arc, and after the stop steps
     * continue until motion ends. Replay starts afresh because snapStart, pathStep and
     * pathProgress are reset; dirX, dirY and anchors set along the way are not restored.
     */
    private static void recordPath(int crashFlag, int crashRotation) {
        int savedX  = playerObject.x;
        int savedY  = playerObject.y;
        int savedZ  = playerObject.z;
        int savedVX = playerObject.velX;
        int savedVY = playerObject.velY;
        int savedVZ = playerObject.velZ;
        int savedAH = playerObject.accelX;
        int savedAI = playerObject.accelY;
        int savedGravity = playerObject.gravity;
        boolean savedBounced = Racer.bounced;
        boolean savedGrounded = Racer.grounded;
        // Clears any pending match event before a new path is planned.
        Match.pendingEvent = -1;
        int stopStep = -1;

        int step = 0;
        // The first phase runs until the projectile would go below ground or reaches 200 steps;
        // only a stop below ground sets stopStep and enables the later phases.
        for (;;) {
            if (step >= 200) break;

            Racer.grounded = false;
            Racer.bounced = false;
            playerObject.stepPhysics();
            playerObject.x += playerObject.velX;
            playerObject.y += playerObject.velY;
            playerObject.z += playerObject.velZ;

            // Without a second unit the very first step is shortened by 40 percent, so velX 1000
            // moves x by 600.
            if (step < 5 && Unit.secondUnit == null) {
                playerObject.x -= playerObject.velX * nudgeOffsets[step] / 100;
                playerObject.y -= playerObject.velY * nudgeOffsets[step] / 100;
            }

            // In state 2 with a crash amount, stops once the height reaches targetZ and x is at or
            // beyond anchorX when starting at positive x, or at or below it when starting at
            // negative x.
            if (state == 2 && crashFlag > 0 && playerObject.z >= playerObject.targetZ) {
                boolean hitPast = false;
                if (savedX > 0) {
                    hitPast = playerObject.x >= playerObject.anchorX;
                } else {
                    hitPast = playerObject.x <= playerObject.anchorX;
                }
                if (hitPast) {
                    stopStep = step;
                    pathX[step] = playerObject.x;
                    pathY[step] = playerObject.y;
                    pathZ[step] = playerObject.z;
                    pathFlagHeld[step] = Racer.grounded;
                    pathFlagBumped[step] = Racer.bounced;
                    break;
                }
            }

            // Points at or above ground are stored and the next step is simulated.
            if (playerObject.z >= 0) {
                pathX[step] = playerObject.x;
                pathY[step] = playerObject.y;
                pathZ[step] = playerObject.z;
                pathFlagHeld[step] = Racer.grounded;
                pathFlagBumped[step] = Racer.bounced;
                step++;
            } else {
                // The landing point is stored on the ground; in states 1 and 10 it also becomes
                // the anchor.
                playerObject.z = 0;
                stopStep = step;
                pathX[step] = playerObject.x;
                pathY[step] = playerObject.y;
                pathZ[step] = playerObject.z;
                pathFlagHeld[step] = Racer.grounded;
                pathFlagBumped[step] = Racer.bounced;
                if (state == 10 || state == 1) {
                    playerObject.anchorX = playerObject.x;
                    playerObject.anchorY = playerObject.y;
                }
                break;
            }
        }

        // Bending runs only for a positive crash amount and a recorded stop.
        if (crashFlag > 0 && stopStep != -1) {
            int angSide = crashRotation;
            // The side of the bend comes from crashRotation, else at random in state 2, else from
            // the quadrant of the start, where the corner zones beyond x 131328 and y 82176 bend
            // the opposite way.
            if (angSide == 0) {
                if (state == 2) {
                    angSide = GameScreen.randomInRange(0, 1) * 2 - 1;
                } else if (savedX > 0) {
                    if (savedY > 0) {
                        if (savedX > 131328 && savedY > 82176) {
                            angSide = -1;
                        } else {
                            angSide = 1;
                        }
                    } else if (savedX > 131328 && savedY < -82176) {
                        angSide = 1;
                    } else {
                        angSide = -1;
                    }
                } else if (savedY > 0) {
                    if (savedX < -131328 && savedY > 82176) {
                        angSide = 1;
                    } else {
                        angSide = -1;
                    }
                } else if (savedX < -131328 && savedY < -82176) {
                    angSide = -1;
                } else {
                    angSide = 1;
                }
            }
            // bend the recorded path into an arc ending at the stop point
            int movT = Math.abs(((pathX[stopStep] - savedX) * dirX >> 8) + ((pathY[stopStep] - savedY) * dirY >> 8));
            // movT is the start-to-stop distance along the travel direction; arcLen is crashFlag
            // percent of it, and sPart shifts the along-track coordinate so the start sits at
            // arcLen - movT / 2.
            int arcLen = crashFlag * movT / 100;
            int sPart = arcLen - movT / 2;
            // For a circle of radius arcLen, sqrt(t * (2 * arcLen - t)) at t = arcLen ± movT / 2
            // equals sqrt(arcLen² - movT² / 4), which is this value, so the offset below is zero
            // at the start and at the stop and bulges in between.
            int couplIndex = GameScreen.integerSqrt((arcLen >> 8) * arcLen - (movT >> 8) * movT / 4);
            // Each point keeps its along-track distance and gains a sideways offset perpendicular
            // to (dirX, dirY), with angSide choosing the side.
            for (int i = 0; i <= stopStep; i++) {
                int px = pathX[i];
                int py = pathY[i];
                int ip = (px - savedX) * dirX >> 8;
                int ip2 = (py - savedY) * dirY >> 8;
                int tmp = ip + ip2 + sPart;
                int inline_arc = GameScreen.integerSqrt(2 * (tmp >> 8) * arcLen - (tmp >> 8) * tmp);
                int offset = inline_arc - couplIndex;
                int newX = ((tmp - sPart) * dirX >> 8) - (offset * (angSide * dirY) >> 8) + savedX;
                int newY = ((tmp - sPart) * (angSide * dirY) >> 8) + (offset * dirX >> 8)
                        + angSide * savedY;
                pathX[i] = newX;
                pathY[i] = angSide * newY;
            }
            // The last bent segment becomes the new direction, and the horizontal speed is turned
            // onto it at the same length.
            if (stopStep > 0) {
                int pdx = pathX[stopStep] - pathX[stopStep - 1];
                int pdy = pathY[stopStep] - pathY[stopStep - 1];
                int pathLen = GameScreen.approxHypot(pdx, pdy);
                dirX = (pdx << 8) / pathLen;
                dirY = (pdy << 8) / pathLen;
                int inline_ab = GameScreen.approxHypot(playerObject.velX, playerObject.velY);
                playerObject.velX = dirX * inline_ab >> 8;
                playerObject.velY = dirY * inline_ab >> 8;
                playerObject.x = pathX[stopStep];
                playerObject.y = pathY[stopStep];
                playerObject.z = pathZ[stopStep];
            } else {
                // A stop at step 0 leaves no segment, so direction and horizontal speed are
                // zeroed.
                dirX = 0;
                dirY = 0;
                playerObject.velX = 0;
                playerObject.velY = 0;
            }
        }

        // The second phase continues from the stop until all velocity is zero, then repeats the
        // last stored point for up to 10 more entries.
        if (stopStep != -1) {
            for (int i = stopStep + 1; i < 200; i++) {
                // In state 0 with bounceUsed, the anchor moves to the projectile once its
                // horizontal speed drops to 1024 or less, one time only.
                if (state == 0 && bounceUsed && GameScreen.approxHypot(playerObject.velX, playerObject.velY) <= 1024) {
                    playerObject.anchorX = playerObject.x;
                    playerObject.anchorY = playerObject.y;
                    bounceUsed = false;
                }
                if (playerObject.velX == 0 && playerObject.velY == 0 && playerObject.velZ == 0) {
                    int k = i;
                    for (; i < k + 10 && i < 200; i++) {
                        pathX[i] = pathX[k - 1];
                        pathY[i] = pathY[k - 1];
                        pathZ[i] = pathZ[k - 1];
                        pathFlagHeld[i] = Racer.grounded;
                        pathFlagBumped[i] = Racer.bounced;
                    }
                    break;
                }
                Racer.grounded = false;
                Racer.bounced = false;
                playerObject.stepPhysics();
                playerObject.x += playerObject.velX;
                playerObject.y += playerObject.velY;
                playerObject.z += playerObject.velZ;
                if (playerObject.z < 0) {
                    playerObject.z = 0;
                }
                pathX[i] = playerObject.x;
                pathY[i] = playerObject.y;
                pathZ[i] = playerObject.z;
                pathFlagHeld[i] = Racer.grounded;
                pathFlagBumped[i] = Racer.bounced;
            }
        }

        // Restores the projectile so the recording leaves its live position, speed, deceleration
        // and gravity unchanged.
        playerObject.x = savedX;
        playerObject.y = savedY;
        playerObject.z = savedZ;
        playerObject.velX = savedVX;
        playerObject.velY = savedVY;
        playerObject.velZ = savedVZ;
        playerObject.accelX = savedAH;
        playerObject.accelY = savedAI;
        playerObject.gravity = savedGravity;
        Racer.bounced = savedBounced;
        Racer.grounded = savedGrounded;
        // snapStart -1 makes interpolatePath take the next frame's remainder as the path's time
        // origin.
        snapStart = -1;
        pathStep = 0;
        pathProgress = 0;
    }

    // Clips the next move against the plane on the given axis; on a hit inside the
    // rectangle the position is placed just beside the crossing point.
    public final boolean bounceOffWall(int axis, int plane, int minA, int maxA, int maxB, int minB) {
        // The comment above describes the placement; the lines below select which coordinates play
        // the roles of plane, first and second in-plane axis.
        int startA;
        int startB;
        int startC;
        int endA;
        int endB;
        int endC;
        // axis 1 tests a plane of constant z with (x, y) in the plane, axis 2 constant y with (x,
        // z), any other value constant x with (y, z); a negative end height is clamped to the
        // ground.
        if (axis == 1) {
            startA = x;
            startB = y;
            startC = z;
            endA = x + velX;
            endB = y + velY;
            endC = z + velZ;
            if (endC < 0) {
                endC = 0;
            }
        } else if (axis == 2) {
            startA = x;
            startB = z;
            startC = y;
            endA = x + velX;
            endB = z + velZ;
            endC = y + velY;
            if (endB < 0) {
                endB = 0;
            }
        } else {
            startA = y;
            startB = z;
            startC = x;
            endA = y + velY;
            endB = z + velZ;
            endC = x + velX;
            if (endB < 0) {
                endB = 0;
            }
        }
        // A start exactly on the plane skips interpolation and tests the current point; otherwise
        // a move that stays on one side returns false, which also keeps span nonzero below.
        if (startC != plane) {
            if ((startC > plane || endC < plane) && (startC < plane || endC > plane)) {
                return false;
            }
            int span = endC - startC;
            // Crossing point, computed in whole units: start 0, end 1000, plane 500, startA 0 and
            // endA 2560 give (0 * 500 + 10 * 500) / 1000 << 8 = 1280.
            startA = ((startA >> 8) * (endC - plane) + (endA >> 8) * (plane - startC)) / span << 8;
            startB = ((startB >> 8) * (endC - plane) + (endB >> 8) * (plane - startC)) / span << 8;
        }
        // The parameter order puts maxB before minB.
        if (startA >= minA && startA <= maxA && startB <= maxB && startB >= minB) {
            // Each coordinate moves one 1/256 unit to the side of the crossing point it came from.
            if (axis == 1) {
                if (x < startA) {
                    x = startA - 1;
                } else {
                    x = startA + 1;
                }
                if (y < startB) {
                    y = startB - 1;
                } else {
                    y = startB + 1;
                }
                if (z < plane) {
                    z = plane - 1;
                } else {
                    z = plane + 1;
                }
            } else if (axis == 2) {
                if (x < startA) {
                    x = startA - 1;
                } else {
                    x = startA + 1;
                }
                if (z < startB) {
                    z = startB - 1;
                } else {
                    z = startB + 1;
                }
                if (y < plane) {
                    playerObject.y = plane - 1;
                } else {
                    playerObject.y = plane + 1;
                }
            } else {
                if (y < startA) {
                    y = startA - 1;
                } else {
                    y = startA + 1;
                }
                if (z < startB) {
                    z = startB - 1;
                } else {
                    z = startB + 1;
                }
                if (x < plane) {
                    playerObject.x = plane - 1;
                } else {
                    playerObject.x = plane + 1;
                }
            }
            return true;
        } else {
            return false;
        }
    }

    /**
     * Handles the projectile's walls at the positive-x end, mirroring negative x into it so one
     * set of tests serves both ends. It loops while the projectile is near that end, reacts to the
     * first surface hit and retests; any hit re-records the path and plays the matching part's
     * reaction animation.
     */
    private void handleBoundary() {
        int xflipped = 0;
        if (x < 0) {
            xflipped = 1;
        }
        // The mirror flips position, velocity, direction and the current path point and is undone
        // after the loop, so the two blocks must stay paired.
        if (xflipped != 0) {
            velX = -velX;
            x = -x;
            dirX = -dirX;
            pathX[pathStep] = -pathX[pathStep];
        }
        hitSide = -1;
        int boundX = GameScreen.extentRight << 8;
        // Until wrapped latches the outer limit is timeLimit; entering the inner box latches
        // wrapped and uses extentRight from then on.
        if (!wrapped) {
            if (Math.abs(Racer.playerObject.x) > (GameScreen.baseWidth << 8) + 10 && Math.abs(Racer.playerObject.x) < GameScreen.extentRight << 8 && Racer.playerObject.y > GameScreen.frictionValue << 8 && Racer.playerObject.y < GameScreen.bounceValue << 8 && Racer.playerObject.z < GameScreen.gutterLeft << 8) {
                wrapped = true;
                boundX = GameScreen.extentRight << 8;
            } else {
                boundX = GameScreen.timeLimit << 8;
            }
        }
        // Keeps testing from 12032 inside the baseWidth plane outward, while past that plane or
        // moving outward.
        while (x > (GameScreen.baseWidth << 8) - 12032 && (x >= GameScreen.baseWidth << 8 || velX >= 0)) {
            // Moving outward and missing both edge bands, the full face between them is tested for
            // heights from 5120 to gutterLeft only to place the projectile; its result is not
            // used.
            if (velX > 0
                    && !bounceOffWall(3, GameScreen.baseWidth << 8, (GameScreen.frictionValue << 8) + (GameScreen.charCursor << 7), (GameScreen.frictionValue << 8) + (GameScreen.charCursor << 7) + 7680, GameScreen.gutterLeft << 8, 0)
                    && !bounceOffWall(3, GameScreen.baseWidth << 8, (GameScreen.bounceValue << 8) - (GameScreen.charCursor << 7) - 7680, (GameScreen.bounceValue << 8) - (GameScreen.charCursor << 7), GameScreen.gutterLeft << 8, 0)) {
                bounceOffWall(3, GameScreen.baseWidth << 8, GameScreen.frictionValue << 8, GameScreen.bounceValue << 8, GameScreen.gutterLeft << 8, 5120);
            }
            // The two long sides at frictionValue and bounceValue reflect y at 16/256 strength and
            // report sides 0 and 1.
            if (bounceOffWall(2, GameScreen.frictionValue << 8, (GameScreen.baseWidth << 8) + (GameScreen.charCursor << 7) - edgeMargin, boundX + edgeMargin, GameScreen.gutterLeft << 8, 0)) {
                applyDirection(2, 16);
                hitSide = 0;
                continue;
            }
            if (bounceOffWall(2, GameScreen.bounceValue << 8, (GameScreen.baseWidth << 8) + (GameScreen.charCursor << 7) - edgeMargin, boundX + edgeMargin, GameScreen.gutterLeft << 8, 0)) {
                applyDirection(2, 128);
                hitSide = 1;
                continue;
            }
            // The roof at gutterLeft height: hit while rising reflects z at 16/256 and retests;
            // hit while not rising reflects z at full strength and ends the loop.
            if (bounceOffWall(1, GameScreen.gutterLeft << 8, (GameScreen.baseWidth << 8) + (GameScreen.charCursor << 7), boundX, (GameScreen.bounceValue << 8) + (GameScreen.charCursor << 8),
                    (GameScreen.frictionValue << 8) - (GameScreen.charCursor << 8))) {
                if (velZ > 0) {
                    applyDirection(1, 16);
                    hitSide = 2;
                    continue;
                }
                applyDirection(1, 256);
                hitSide = 2;
            } else {
                // The back plane at boundX reflects x at 16/256.
                if (bounceOffWall(3, boundX, GameScreen.frictionValue << 8, GameScreen.bounceValue << 8, GameScreen.gutterLeft << 8, 0)) {
                    applyDirection(3, 16);
                    hitSide = 2;
                    continue;
                }
                // The front face band around roof height reflects x at half strength, redraws velX
                // at random, and gives velZ the approximate length of (velX, velZ) minus |velX|
                // with a random sign.
                if (velX > 0 && bounceOffWall(3, GameScreen.baseWidth << 8, GameScreen.frictionValue << 8, GameScreen.bounceValue << 8, (GameScreen.gutterLeft << 8) + (GameScreen.charCursor << 7),
                        (GameScreen.gutterLeft << 8) - (GameScreen.charCursor << 7))) {
                    applyDirection(3, 128);
                    GameScreen.unprojectPoint(Racer.playerObject.x, Racer.playerObject.y, Racer.playerObject.z);
                    hitSide = 2;
                    int speed = GameScreen.approxHypot(velX, velZ);
                    if (GameScreen.randomInRange(0, 1) == 0) {
                        velX = GameScreen.randomInRange(velX, velX >> 1);
                    } else {
                        velX = GameScreen.randomInRange(-velX, velX >> 1);
                    }
                    velZ = speed - Math.abs(velX);
                    if (GameScreen.randomInRange(0, 1) == 0) {
                        velZ = -velZ;
                    }
                    Unit.scaleVector(256, playerObject.velX, playerObject.velY);
                    dirX = Unit.pushX;
                    dirY = Unit.pushY;
                    // If the next step would not take x past baseWidth, x is placed one whole unit
                    // beyond it.
                    if (velX > 0 && x + playerObject.velX >> 8 <= GameScreen.baseWidth) {
                        x = GameScreen.baseWidth + 1 << 8;
                    }
                    GameScreen.decodeBit(17);
                    continue;
                }
                // The front face bands at either long side reflect x at half strength; the band
                // hit picks side 0 or 1, and speed is redistributed between x and y the same way.
                if (velX > 0 && (bounceOffWall(3, GameScreen.baseWidth << 8, (GameScreen.frictionValue << 8) - (GameScreen.charCursor << 7), (GameScreen.frictionValue << 8) + (GameScreen.charCursor << 7), GameScreen.gutterLeft << 8, 0)
                        || bounceOffWall(3, GameScreen.baseWidth << 8, (GameScreen.bounceValue << 8) - (GameScreen.charCursor << 7), (GameScreen.bounceValue << 8) + (GameScreen.charCursor << 7), GameScreen.gutterLeft << 8, 0))) {
                    applyDirection(3, 128);
                    GameScreen.unprojectPoint(Racer.playerObject.x, Racer.playerObject.y, Racer.playerObject.z);
                    if (bounceOffWall(3, GameScreen.baseWidth << 8, (GameScreen.frictionValue << 8) - (GameScreen.charCursor << 7), (GameScreen.frictionValue << 8) + (GameScreen.charCursor << 7), GameScreen.gutterLeft << 8, 0)) {
                        hitSide = 0;
                    } else {
                        hitSide = 1;
                    }
                    int speed = GameScreen.approxHypot(velX, velY);
                    if (GameScreen.randomInRange(0, 1) == 0) {
                        velX = -velX;
                    }
                    velY = speed - Math.abs(velX);
                    if (GameScreen.randomInRange(0, 1) == 0) {
                        velY = -velY;
                    }
                    Unit.scaleVector(256, playerObject.velX, playerObject.velY);
                    dirX = Unit.pushX;
                    dirY = Unit.pushY;
                    if (velX > 0 && x + playerObject.velX >> 8 <= GameScreen.baseWidth) {
                        x = GameScreen.baseWidth + 1 << 8;
                    }
                    GameScreen.decodeBit(17);
                    continue;
                }
            }
            break;
        }
        if (xflipped != 0) {
            velX = -velX;
            x = -x;
            dirX = -dirX;
            pathX[pathStep] = -pathX[pathStep];
        }
        // Re-recording starts from the post-bounce state; the reaction animation goes to the part
        // on the projectile's side.
        if (hitSide != -1) {
            recordPath(-1, 0);
        }
        if (hitSide != -1) {
            Racer o = x < 0 ? leftPart : rightPart;
            int a = 2;
            if (hitSide == 0) {
                a = 12;
            } else if (hitSide == 1) {
                a = 14;
            }
            // Sequence is 12, 14 or 2 by side, plus 1 on the positive side, plus cupMode times 4:
            // side 0 at positive x in cup mode 1 gives 12 + 1 + 4 = 17.
            o.setAnimationDirected(a + (x < 0 ? 0 : 1) + (GameScreen.cupMode << 2), true, false);
        }
    }

    /**
     * Chooses this step's deceleration and splits it along dirX and dirY into accelX and accelY.
     * Fast or airborne launch states use speedLow on the ground and speedHigh in the air; slow
     * motion uses 24 in state 4 and 32 otherwise. Example: dirX and dirY both 181 with a limit of
     * 64 give 45 per axis.
     */
    private void updateSpeedLimit() {
        int speedLimit;
        // Fast means a horizontal length above 1024; states 1 and 10 also count while airborne,
        // and state 5 always.
        if (GameScreen.approxHypot(velX, velY) > 1 << 10 || (state == 1 || state == 10) && !grounded || state == 5) {
            if (z <= 0) {
                speedLimit = speedLow;
            } else {
                speedLimit = speedHigh;
            }
            // Past the anchor after a clamped launch, states 2 and 9 decelerate at 60 percent.
            if ((state == 2 || state == 9) && bounceUsed && Math.abs(x) > Math.abs(anchorX)) {
                speedLimit = speedLimit * 6 / 10;
            }
        } else if (state == 4) {
            speedLimit = 24;
        } else {
            speedLimit = 32;
        }
        accelX = dirX * speedLimit >> 8;
        accelY = dirY * speedLimit >> 8;
        // A zero component becomes 16 here whenever the floor applies.
        accelX = clampMinSpeed(accelX);
        accelY = clampMinSpeed(accelY);
        // Cup mode 1 decelerates 10 percent harder and cup mode 2 10 percent softer.
        if (GameScreen.cupMode == 1) {
            accelX = accelX * 11 / 10;
            accelY = accelY * 11 / 10;
        } else if (GameScreen.cupMode == 2) {
            accelX = accelX * 9 / 10;
            accelY = accelY * 9 / 10;
        }
    }

    /**
     * Floors each component's magnitude at 16 (12 in state 4), keeping its sign; zero counts as
     * positive and becomes 16 or 12. The floor is skipped while airborne in states 0, 1 and 10.
     */
    private static int clampMinSpeed(int v) {
        if (grounded || state != 1 && state != 10 && state != 0) {
            if (state == 4) {
                if (v >= 0 && v < 12) {
                    return 12;
                }
                if (v < 0 && v > -12) {
                    return -12;
                }
            } else {
                if (v >= 0 && v < 16) {
                    return 16;
                }
                if (v < 0 && v > -16) {
                    return -16;
                }
            }
        }
        return v;
    }

    /**
     * Takes accelX and accelY off the velocity, stopping an axis rather than reversing it: with
     * dirX positive and accelX 45, velX 100 becomes 55 and velX 30 becomes 0. When a direction
     * component is 0 the two tests cover every velocity, so that axis is always set to 0.
     */
    private void applyFriction() {
        if (dirX >= 0 && velX <= accelX || dirX <= 0 && velX >= accelX) {
            velX = 0;
        } else {
            velX -= accelX;
        }
        if (dirY >= 0 && velY <= accelY || dirY <= 0 && velY >= accelY) {
            velY = 0;
        } else {
            velY -= accelY;
        }
    }

    /**
     * One simulated step: ground contact first, then gravity, then deceleration; recordPath calls
     * it for every recorded step.
     */
    private void stepPhysics() {
        // Hitting the ground faster than 256 downward rebounds; slower contact stops vertical
        // motion.
        if (velZ < 0 && z <= 0) {
            if (state == 0 ? velZ < -256 : velZ < -256) {
                // The rebound keeps a quarter of the speed in any cup mode, a third in states 2
                // and 9 when Unit.roll is 3 or more, and half otherwise, so -1000 becomes 500 in
                // the last case.
                if (GameScreen.cupMode != 0) {
                    velZ = -(velZ >> 2);
                } else if (state == 2 || state == 9) {
                    if (Unit.roll >= 3) {
                        velZ = -(velZ / 3);
                    } else {
                        velZ = -(velZ >> 1);
                    }
                } else {
                    velZ = -(velZ >> 1);
                }
                // Outside states 0 and 5 a bounce also pushes along the direction by an eighth of
                // the rebound in states 1 and 10 and a quarter otherwise; a rebound of 500 gives
                // 62 in state 1.
                if (state != 0 && state != 5) {
                    int bounceStrength = velZ >> (state != 1 && state != 10 ? 2 : 3);
                    velX += dirX * bounceStrength >> 8;
                    velY += dirY * bounceStrength >> 8;
                    grounded = true;
                    bounced = true;
                }
            } else {
                z = 0;
                velZ = 0;
                if (state != 0 && state != 5) {
                    bounced = true;
                }
            }
        } else if (z != 0 || velZ != 0) {
            // In state 9 after a clamped launch, falling past the anchor uses 60 percent gravity.
            if (state == 9 && bounceUsed && velZ < 0 && Math.abs(x) > Math.abs(anchorX)) {
                velZ -= gravity * 6 / 10;
            } else {
                velZ -= gravity;
            }
        }
        // Deceleration is recomputed every step because it depends on the height and speed just
        // updated.
        updateSpeedLimit();
        applyFriction();
    }

    /**
     * Runs after updatePhysics for the projectile. In path states it sets velocity to the gap
     * between the projectile and the interpolated path point, replays the recorded flags, applies
     * the walls and wall records, and re-records on any hit; state 7 decelerates until rest. It
     * ends by filling segmentBuffer with points behind the current position.
     */
    public final void updateMovement() {
        // The trail ring wraps after 4 entries, so index 3 is followed by 0.
        if (GameScreen.cupMode == 1 && (velX != 0 || velY != 0) && z == 0) {
            GameScreen.unprojectPoint(x, y, z);
            trailPoints[trailIndex * 3] = GameScreen.ballStartX;
            trailPoints[trailIndex * 3 + 1] = GameScreen.ballStartY;
            trailPoints[trailIndex * 3 + 2] = 0;
            trailIndex = (trailIndex + 1) % 4;
        }
        switch (state) {
            default:
                break;

            case 7:
                // Decelerates without crossing zero; with accelX 0, as after setTargetVelocity,
                // velX stays constant.
                if ((velX - accelX) * accelX >= 0) {
                    velX -= accelX;
                } else {
                    velX = 0;
                }
                if ((velY - accelY) * accelY >= 0) {
                    velY -= accelY;
                } else {
                    velY = 0;
                }
                if (z > 0) {
                    velZ -= gravity;
                } else {
                    velZ = 0;
                }
                // All velocity zero ends the slide at rest on the ground.
                if (velX == 0 && velY == 0 && velZ == 0) {
                    z = 0;
                    state = 6;
                }
                break;

            case 6:
                // At rest the anchor tracks the position.
                anchorX = x;
                anchorY = y;
                break;

            case 0:
                if (grounded) {
                    // Every 10th grounded frame: if the anchor is more than 1280 from the path
                    // point 9 steps ahead, bounced is set so the anchor is recomputed below.
                    stuckCount++;
                    if (!bounced && stuckCount == 10) {
                        if (GameScreen.approxHypot(anchorX - pathX[(pathStep + 10) - 1], anchorY - pathY[(pathStep + 10) - 1]) > 1280) {
                            bounced = true;
                        }
                        stuckCount = 0;
                    }
                }
                // fall through
            case 1:
            case 2:
            case 3:
            case 4:
            case 5:
            case 9:
            case 10:
                Racer me = this;
                int idx = 0;
                if (pathProgress != 0) {
                    idx = pathProgress >> 8;
                }
                int startX = pathX[idx];
                int startY = pathY[idx];
                int startZ = pathZ[idx];
                int endX = pathX[idx + 1];
                int endY = pathY[idx + 1];
                int endZ = pathZ[idx + 1];
                int targetX = startX + ((endX - startX) * (pathProgress & 255) >> 8);
                int targetY = startY + ((endY - startY) * (pathProgress & 255) >> 8);
                int targetHeight = startZ + ((endZ - startZ) * (pathProgress & 255) >> 8);
                // The velocity is the gap to the path point, so the wall tests below check the
                // same move the path implies.
                me.velX = targetX - me.x;
                me.velY = targetY - me.y;
                me.velZ = targetHeight - me.z;
                // Flags are only turned on here, taken from the step the projectile is on.
                grounded |= pathFlagHeld[pathStep];
                bounced |= pathFlagBumped[pathStep];
                handleBoundary();
                Racer s = this;
                // Records are scanned 10 ints at a time: kind 0 is a wall below y -86016 on
                // constant y, kinds 1 and 3 walls beyond x -135168 and 135168 on constant x. The
                // first hit halves and reflects the speed, re-records and ends the scan.
                if (trailCount > 0) {
                    for (int i = 0; i < trailCount; i += 10) {
                        int kind = trailData[i];
                        if (kind == 0) {
                            int plane = trailData[i + 2];
                            int minA = trailData[i + 4];
                            int maxA = trailData[i + 5];
                            int maxB = trailData[i + 3];
                            if (Math.abs(s.velY) > 0 && s.y < -86016 && s.bounceOffWall(2, plane, minA, maxA, maxB, 0)) {
                                applyDirection(2, 128);
                                recordPath(-1, 0);
                                break;
                            }
                        } else if (kind == 1) {
                            int plane = trailData[i + 1];
                            int maxA = trailData[i + 7];
                            int minA = trailData[i + 6];
                            int maxB = trailData[i + 3];
                            if (Math.abs(s.velX) > 0 && s.x < -135168 && s.bounceOffWall(3, plane, minA, maxA, maxB, 0)) {
                                applyDirection(3, 128);
                                recordPath(-1, 0);
                                break;
                            }
                        } else if (kind == 3) {
                            int plane = trailData[i + 1];
                            int minA = trailData[i + 6];
                            int maxA = trailData[i + 7];
                            int maxB = trailData[i + 3];
                            if (Math.abs(s.velX) > 0 && s.x > 135168 && s.bounceOffWall(3, plane, minA, maxA, maxB, 0)) {
                                applyDirection(3, 128);
                                recordPath(-1, 0);
                                break;
                            }
                        }
                    }
                }

                Racer s1 = this;
                // The four fixed walls from GameScreen, tested in order; at most one reacts per
                // frame.
                if (velY > 0 && s1.y > 86016 && s1.bounceOffWall(2, GameScreen.bottomWallY << 8, GameScreen.bottomWallMinX << 8, GameScreen.bottomWallMaxX << 8, GameScreen.wallHeight << 8, 0)) {
                    applyDirection(2, 128);
                    recordPath(-1, 0);
                } else if (s1.velY < 0 && s1.y < -86016 && s1.bounceOffWall(2, GameScreen.topWallY << 8, GameScreen.topWallMinX << 8, GameScreen.topWallMaxX << 8, GameScreen.wallHeight << 8, 0)) {
                    applyDirection(2, 128);
                    recordPath(-1, 0);
                } else if (s1.velX > 0 && s1.x > 135168 && s1.bounceOffWall(3, GameScreen.rightWallX << 8, GameScreen.rightWallMinY << 8, GameScreen.rightWallMaxY << 8, GameScreen.wallHeight << 8, 0)) {
                    applyDirection(3, 128);
                    recordPath(-1, 0);
                } else if (s1.velX < 0 && s1.x < -86016 && s1.bounceOffWall(3, GameScreen.leftWallX + 11 << 8, GameScreen.leftWallMinY << 8, GameScreen.leftWallMaxY << 8, GameScreen.wallHeight << 8, 0)) {
                    applyDirection(3, 128);
                    recordPath(-1, 0);
                }
                if (bounced) {
                    // Outside state 0 while airborne, the predicted landing becomes the anchor:
                    // the state is stepped with gravity and deceleration until the height is no
                    // longer positive, then restored.
                    if (state != 0 && (s1.z > 0 || s1.velZ != 0)) {
                        // simulate the fall to find the landing point
                        int savedX = s1.x;
                        int savedY = s1.y;
                        int savedZ = s1.z;
                        int savedVX = s1.velX;
                        int savedVY = s1.velY;
                        int savedVZ = s1.velZ;
                        s1.x += s1.velX;
                        s1.y += s1.velY;
                        s1.z += s1.velZ;
                        s1.accelX = dirX * speedHigh >> 8;
                        s1.accelY = dirY * speedHigh >> 8;
                        while (s1.z > 0) {
                            s1.velZ -= s1.gravity;
                            s1.updateSpeedLimit();
                            s1.applyFriction();
                            s1.x += s1.velX;
                            s1.y += s1.velY;
                            s1.z += s1.velZ;
                        }
                        s1.anchorX = s1.x;
                        s1.anchorY = s1.y;
                        s1.x = savedX;
                        s1.y = savedY;
                        s1.z = savedZ;
                        s1.velX = savedVX;
                        s1.velY = savedVY;
                        s1.velZ = savedVZ;
                    } else {
                        // On the ground, or in state 0, the anchor is the path point 9 steps
                        // ahead.
                        s1.anchorX = pathX[(pathStep + 10) - 1];
                        s1.anchorY = pathY[(pathStep + 10) - 1];
                    }
                    bounced = false;
                }
                // All velocity zero puts the projectile at rest on the ground.
                if (velX == 0 && velY == 0 && velZ == 0) {
                    z = 0;
                    state = 6;
                }
                break;
        }
        if (velX != 0 || velY != 0 || velZ != 0) {
            // With a move of 800 and num 3 the step is 800 / 4 = 200, so the seven samples lie at
            // x - 200 to x - 1400; states 2 and 9 use num 7, giving x - 100 to x - 700.
            int num = segmentCount / 2;
            if (state == 2) {
                num = segmentCount;
            }
            if (state == 9) {
                num = segmentCount;
            }
            for (int seg = 0; seg < segmentCount; seg++) {
                segmentBuffer[seg * valuesPerSegment] = x - (x - prevX) / (num + 1) * (seg + 1);
                segmentBuffer[seg * valuesPerSegment + 1] = y - (y - prevY) / (num + 1) * (seg + 1);
                segmentBuffer[seg * valuesPerSegment + 2] = z - (z - prevZ) / (num + 1) * (seg + 1);
            }
        }
    }

    /**
     * Places the projectile on the ground at (x, y), stops it and sets the rest state.
     */
    public static void setPlayerPosition(int x, int y) {
        Racer.playerObject.x = x;
        Racer.playerObject.y = y;
        Racer.playerObject.z = 0;
        playerObject.velX = 0;
        playerObject.velY = 0;
        Racer.playerObject.velZ = 0;
        state = 6;
    }

    /**
     * While a timed approach is running it re-aims at the unit's position plus Unit.pushX/pushY
     * and the unit's velocity over the frames left; afterwards it hands the unit's velocity to the
     * projectile and starts a state 7 slide.
     */
    protected static void startLaunch(Unit lp) {
        if (BaseGameCanvas.frameCount < sliceEndTime) {
            int remaining = (int) (sliceEndTime - BaseGameCanvas.frameCount);
            Unit.setSpeedScale(1280, lp.lane);
            setTargetVelocity(((Racer) (lp)).x + Unit.pushX + lp.velX, ((Racer) (lp)).y + Unit.pushY + lp.velY, remaining);
            return;
        } else {
            playerObject.velX = lp.velX;
            playerObject.velY = lp.velY;
            // Vertical speed is made non-positive.
            if (Racer.playerObject.velZ > 0) {
                Racer.playerObject.velZ = -Racer.playerObject.velZ;
            }
            Racer.playerObject.accelX = 0;
            Racer.playerObject.accelY = 0;
            // Push strength: 1280 for type code 0, else it cycles with Unit.tickCount modulo 12: 0
            // to 2 gives 2304, 3 to 5 gives 2560, 6 to 8 gives 2304 and 9 to 11 gives 2048.
            if (lp.typeCode == 0) {
                Unit.setSpeedScale(1280, lp.lane);
            } else if (Unit.tickCount % 12 < 3) {
                Unit.setSpeedScale(2304, lp.lane);
            } else if (Unit.tickCount % 12 >= 3 && Unit.tickCount % 12 < 6) {
                Unit.setSpeedScale(2560, lp.lane);
            } else if (Unit.tickCount % 12 >= 6 && Unit.tickCount % 12 < 9) {
                Unit.setSpeedScale(2304, lp.lane);
            } else {
                Unit.setSpeedScale(2048, lp.lane);
            }
            // In stage 0 the projectile jumps to the unit's position plus the push.
            if (Match.stage == 0) {
                Racer.playerObject.x = ((Racer) (lp)).x + Unit.pushX;
                Racer.playerObject.y = ((Racer) (lp)).y + Unit.pushY;
            }
            state = 7;
            return;
        }
    }

    /**
     * Scales a launch by the unit's rank and GameScreen.cpuScale, then launches in mode 0.
     * Example: rank 4 and cpuScale 100 give (1600 - 280) * 100 / 100 = 1320, cut to 792 by a lane
     * change with skipMovement; ranks below 4 add a fifth.
     */
    protected static void spawnLaunchEffect(Unit lp) {
        int mag = (1600 - (lp.rank - 2) * 14 * 10) * GameScreen.cpuScale / 100;
        if (lp.skipMovement && lp.lane != lp.targetLane) {
            mag = mag * 3 / 5;
        }
        if (lp.rank - 2 < 2) {
            mag += mag / 5;
        }
        // Without a trail the magnitude is divided by 10, pushed along the unit's velocity, and
        // the push multiplied by 4.
        if (!lp.useTrail) {
            mag /= 10;
            Unit.pushAlong(mag, lp.velX, lp.velY, 0);
            Unit.pushX = Unit.pushX << 2;
            Unit.pushY = Unit.pushY << 2;
        }
        // With a trail two pushes are computed, along the unit's offset from its anchor and along
        // its velocity; unless cameraSnapped the push is multiplied by 5 and the launch aims from
        // the unit, otherwise it is halved, the flag cleared, and the launch aims from the
        // projectile.
        if (lp.useTrail) {
            Unit.pushAlong(mag, ((Racer) (lp)).x - ((Racer) (lp)).anchorX, ((Racer) (lp)).y - ((Racer) (lp)).anchorY, 0);
            Unit.pushAlong(mag, lp.velX, lp.velY, 0);
            if (!cameraSnapped) {
                Unit.pushX *= 5;
                Unit.pushY *= 5;
                launchTo(0, ((Racer) (lp)).x + Unit.pushX, ((Racer) (lp)).y + Unit.pushY, 0, -1, -1);
                return;
            } else {
                Unit.pushX = Unit.pushX >> 1;
                Unit.pushY = Unit.pushY >> 1;
                cameraSnapped = false;
            }
        }
        launchTo(0, Racer.playerObject.x + Unit.pushX, Racer.playerObject.y + Unit.pushY, 0, -1, -1);
    }

    /**
     * Starts a timed straight approach: velocity covers the displacement in duration frames,
     * dropping the division remainder, so dx 1000 over 3 frames gives 333 per frame. State 7 with
     * zero deceleration keeps that speed until startLaunch runs after sliceEndTime.
     */
    protected static void setTargetVelocity(int targetX, int targetY, int duration) {
        // A zero duration is treated as one frame so the divisions below have a nonzero divisor.
        if (duration == 0) {
            duration = 1;
        }
        sliceEndTime = BaseGameCanvas.frameCount + duration;
        int dx = targetX - Racer.playerObject.x;
        int dy = targetY - Racer.playerObject.y;
        // Here anchorX/Y hold the displacement, not the absolute target.
        Racer.playerObject.anchorX = dx;
        Racer.playerObject.anchorY = dy;
        playerObject.velX = dx / duration;
        playerObject.velY = dy / duration;
        Racer.playerObject.gravity = 512;
        Racer.playerObject.accelX = 0;
        Racer.playerObject.accelY = 0;
        state = 7;
    }

    /**
     * Starts a launch toward (targetX, targetY, targetZ): mode becomes state, dirX/dirY the unit
     * direction, each mode sets gravity, deceleration and initial velocity, and recordPath
     * precomputes the flight with spinType and spinCrossX as crash amount and side. For modes 1
     * and 10 it also marks which ends the path crosses.
     */
    protected static void launchTo(int mode, int targetX, int targetY, int targetZ, int spinType, int spinCrossX) {
        int dx = targetX - Racer.playerObject.x;
        int dy = targetY - Racer.playerObject.y;
        int dist = 0;
        // Modes 0, 1 and 10 use GameScreen.distance, the rest approxHypot; a zero result becomes 1
        // so the direction divisions have a nonzero divisor.
        if (mode == 0 || mode == 1 || mode == 10) {
            dist = GameScreen.distance(dx, dy);
        } else {
            dist = GameScreen.approxHypot(dx, dy);
        }
        if (dist <= 0) {
            dist = 1;
        }
        Racer.playerObject.anchorX = targetX;
        Racer.playerObject.anchorY = targetY;
        playerObject.targetZ = targetZ;
        // Direction in 8.8: a target straight along +x gives dirX 256 and dirY 0.
        dirX = (dx << 8) / dist;
        dirY = (dy << 8) / dist;
        bounced = false;
        grounded = false;
        state = mode;
        bounceUsed = false;
        switch (mode) {
            case 0:
            case 5: {
                // pendingBonus raises gravity and both limits for this launch only and is then
                // cleared.
                Racer.playerObject.gravity = 120 + pendingBonus;
                speedLow = 60 + pendingBonus;
                speedHigh = 64 + pendingBonus;
                pendingBonus = 0;
                if (mode == 0) {
                    Unit ly = null;
                    if (Unit.leadUnit != null) {
                        ly = Unit.leadUnit;
                    } else if (Unit.secondUnit != null) {
                        ly = Unit.secondUnit;
                    }
                    // Mode 0 adds 7680 or 10752 by skipMovement when the lead (else second) unit
                    // has type code 1 and stance 1, and 8192 otherwise; clamping to 6144 to 174080
                    // sets bounceUsed.
                    if (ly != null && ly.typeCode == 1 && ly.stance == 1) {
                        if (ly.skipMovement) {
                            dist += 7680;
                        } else {
                            dist += 10752;
                        }
                    } else {
                        dist += 8192;
                    }
                    int unclamped = dist;
                    dist = GameScreen.clamp(dist, 6144, 174080);
                    if (dist != unclamped) {
                        bounceUsed = true;
                    }
                }
                // Launch speed grows with the root of distance: dist 28192 with speedHigh 64 puts
                // 14096 under the root, and a third of the result becomes vertical speed.
                int v = GameScreen.integerSqrt((dist * speedHigh) >> 7);
                playerObject.velX = dirX * v >> 8;
                playerObject.velY = dirY * v >> 8;
                Racer.playerObject.velZ = v / 3;
                // Below 4 whole units of height the projectile is placed at height 1.
                if (Racer.playerObject.z < 4 << 8) {
                    Racer.playerObject.z = 1;
                }
                grounded = (mode == 5);
                break;
            }

            case 1:
            case 10: {
                // Gravity falls with distance: a clamped distance of 92160 gives 300 - 100 * 61440
                // / 61440 = 200 in mode 10, 300 with Unit.quickShot and 150 otherwise.
                int clampedDist = GameScreen.clamp(dist, 6144, 174080);
                if (state == 10) {
                    Racer.playerObject.gravity = 300 - 100 * (clampedDist - (60 << 9)) / (120 << 9);
                    speedLow = 64;
                    speedHigh = 48;
                    // In mode 10 pendingBonus lowers air deceleration by 8 per 2 units of bonus,
                    // so bonus 4 gives 48 - 16 = 32; pendingBonus is not cleared here.
                    speedHigh = 48 - ((pendingBonus >> 1) << 3);
                } else if (Unit.quickShot) {
                    Racer.playerObject.gravity = 400 - 100 * (clampedDist - (60 << 9)) / (120 << 9);
                    speedLow = 64;
                    speedHigh = 48;
                } else {
                    Racer.playerObject.gravity = 250 - 100 * (clampedDist - (60 << 9)) / (120 << 9);
                    speedLow = 64;
                    speedHigh = 50;
                }
                int v = GameScreen.integerSqrt(((clampedDist << 3) * speedHigh / 3) >> 8);
                playerObject.velX = dirX * v >> 8;
                playerObject.velY = dirY * v >> 8;
                // Vertical speed combines the height still to climb to targetZ with gravity and
                // the horizontal speed v.
                playerObject.velZ = (8 * speedHigh * speedHigh * (targetZ - Racer.playerObject.z >> 8) + Racer.playerObject.gravity * (v * v >> 8)) / (4 * (speedHigh * v >> 8));
                // From the ground it is lifted to height 1; with quickShot it advances one step in
                // x and z at once; otherwise vertical speed is cut by an eighth.
                if (Racer.playerObject.z == 0) {
                    Racer.playerObject.z = 1;
                } else if (Unit.quickShot) {
                    Racer.playerObject.x += playerObject.velX;
                    Racer.playerObject.z += Racer.playerObject.velZ;
                } else {
                    Racer.playerObject.velZ -= Racer.playerObject.velZ >> 3;
                }
                break;
            }

            case 2:
            case 9: {
                // Modes 2 and 9 select Unit.defaultUnit and take gravity and air deceleration from
                // the level tables, index 0 in mode 9 and pendingBonus in mode 2.
                Unit.selectedUnit = Unit.defaultUnit;
                if (state == 9) {
                    Racer.playerObject.gravity = frictionByLevel[0];
                    speedLow = 50;
                    speedHigh = rangeByLevel[0];
                } else {
                    Racer.playerObject.gravity = frictionByLevel[pendingBonus];
                    speedLow = 50;
                    speedHigh = rangeByLevel[pendingBonus];
                }
                // Beyond 160 whole units the distance is cut by a quarter, so 51200 becomes 38400.
                if (dist > (160 << 8)) {
                    dist -= dist >> 2;
                }
                // The value under the root equals dist * 4 * speedHigh >> 8, and the speed is
                // capped at forceCapByLevel[pendingBonus] whole units.
                int v = GameScreen.integerSqrt((dist * 28 * speedHigh / 7) >> 8);
                if (v > (forceCapByLevel[pendingBonus] << 8)) {
                    v = forceCapByLevel[pendingBonus] << 8;
                }
                playerObject.velX = dirX * v >> 8;
                playerObject.velY = dirY * v >> 8;
                // At target height vertical speed scales with gravity over speedHigh; otherwise it
                // is the root of twice the target height times speedHigh, shifted down by 8.
                if (Racer.playerObject.z == targetZ) {
                    Racer.playerObject.velZ = (Racer.playerObject.gravity * v / speedHigh) >> 4;
                } else {
                    Racer.playerObject.velZ = GameScreen.integerSqrt(((targetZ << 1) * speedHigh) >> 8);
                }
                // In stage 8 or at difficulty 5, a roll of 10 to 12 adds 4 whole units of vertical
                // speed; at level 1 the roll is redrawn from 1 to 12 first.
                if (Match.stage == 8 || GameScreen.difficultyLevel == 5) {
                    if (Match.level == 1) {
                        Unit.roll = GameScreen.randomInRange(1, 12);
                    }
                    if (Unit.roll > 9) {
                        Racer.playerObject.velZ += 1024;
                    }
                }
                if (Racer.playerObject.z == 0) {
                    Racer.playerObject.z = 1;
                }
                grounded = true;
                break;
            }

            case 4: {
                Racer.playerObject.gravity = 250;
                speedLow = 64;
                speedHigh = 40;
                // With gravity 250, ix is 2048 / 250 = 8, so v = (40 * 64 + 2 * dist) / 16, and
                // dist 10000 gives 1410.
                int ix = 2048 / Racer.playerObject.gravity;
                int v = (speedHigh * ix * ix + (dist << 1)) / (ix << 1);
                playerObject.velX = dirX * v >> 8;
                playerObject.velY = dirY * v >> 8;
                Racer.playerObject.velZ = 1024;
                grounded = true;
                break;
            }

            default:
                break;
        }
        recordPath(spinType, spinCrossX);
        sideHits[0] = false;
        sideHits[1] = false;
        // sideHits is rebuilt for modes 1 and 10 only; other modes leave both entries false.
        if (mode != 10 && mode != 1) {
            return;
        }
        for (int i = 0; i < 200; i++) {
            if (pathX[i] >= 135168) {
                sideHits[1] = true;
            } else if (pathX[i] <= -135168) {
                sideHits[0] = true;
            }
        }
    }

    /**
     * Returns the projectile from a unit. Non-zero slots keep the current speed but turn it to
     * lane times 45 degrees plus a random ±45; slot 0 reflects it off an axis chosen by lane and
     * move type with a random strength, sometimes with a set vertical speed. Speeds are then
     * clamped to ±2560, the direction recomputed, and the path re-recorded from the unit's
     * position.
     */
    protected static void aimLaunch(Unit ly) {
        int strength = 0;
        // applyDirection scales by strength / 256: 178 keeps about 70 percent, so velX 1000
        // becomes 695; slot 0 draws between 32 and 80.
        if (ly.slot == 0) {
            strength = GameScreen.randomInRange(16 * launchMin, 16 * launchMax);
        } else {
            strength = 178;
        }
        boolean doublePower = false;
        if (ly.slot != 0) {
            Unit lp = ly;
            int ai = GameScreen.approxHypot(Racer.playerObject.velX, Racer.playerObject.velY);
            // dep is in degrees and is converted to BaseGameCanvas angle units before the sine
            // lookups; applyDirection(-1) then scales without reflecting.
            int dep = GameScreen.randomInRange(-45, 45) + lp.lane * 45;
            playerObject.velY = -(ai * BaseGameCanvas.sine(dep * BaseGameCanvas.angleUnits / 360)) >> 8;
            playerObject.velX = ai * BaseGameCanvas.sine(BaseGameCanvas.quarterTurn - dep * BaseGameCanvas.angleUnits / 360) >> 8;
            applyDirection(-1, strength);
        } else if (ly.lane == 0 || ly.lane == 4) {
            applyDirection(2, strength);
            if (ly.moveType == 122 || ly.moveType == 123) {
                playerObject.velY = playerObject.velY << 2;
                Racer.playerObject.velZ = GameScreen.randomInRange(8, 12) << 8;
                doublePower = true;
                if (GameScreen.randomInRange(0, 2) > 0) {
                    playerObject.velX = -playerObject.velX;
                }
            }
        } else if (ly.slot == 0 && ly.typeCode == 7 && ly.moveType != 102) {

            // For type code 7 units, lob types reflect z while the projectile is falling;
            // otherwise x is reflected and reversed again, leaving it in its original sign.
            boolean lob = ly.moveType != 104 && ly.moveType != 103 && ly.moveType != 122;
            boolean highLob = ly.moveType == 122 || ly.moveType == 123;
            boolean lowLob = ly.moveType == 103 || ly.moveType == 105 || ly.moveType == 114 || ly.moveType == 100;
            if (lob && Racer.playerObject.velZ < 0) {
                applyDirection(1, strength);
            } else {
                applyDirection(3, strength);
                playerObject.velX = -playerObject.velX;
            }
            // High lob types double the x speed and set a vertical speed of 12 to 15 whole units,
            // or, for type 122, 8 to 12 with x reversed at four times the reflected speed.
            if (highLob) {
                playerObject.velX = playerObject.velX << 1;
                Racer.playerObject.velZ = GameScreen.randomInRange(12, 15) << 8;
                if (ly.moveType == 122) {
                    Racer.playerObject.velZ = GameScreen.randomInRange(8, 12) << 8;
                    playerObject.velX = -playerObject.velX << 1;
                }
                doublePower = true;
            } else if (Racer.playerObject.anchorY >> 8 <= GameScreen.bounceValue >> 1 && Racer.playerObject.anchorY >> 8 >= GameScreen.frictionValue >> 1) {

                // With anchorY between frictionValue / 2 and bounceValue / 2 whole units, lob
                // types double x or reverse and quadruple it at random.
                if (lob) {
                    if (highLob) {
                        playerObject.velX = playerObject.velX << 1;
                    } else if (GameScreen.randomInRange(0, 1) == 0) {
                        playerObject.velX = playerObject.velX << 1;
                    } else {
                        playerObject.velX = -playerObject.velX << 2;
                    }
                    Racer.playerObject.velZ = GameScreen.randomInRange(12, 15) << 8;
                    doublePower = true;
                } else if (highLob) {
                    playerObject.velX = -playerObject.velX * 6;
                    Racer.playerObject.velZ = 1 << 11;
                } else {
                    playerObject.velX = -playerObject.velX;
                }
            } else {

                // Outside that band the y speed is set to 8 to 10 whole units scaled by
                // Unit.spinFactor / 10, negated for low lob types.
                playerObject.velY = (GameScreen.randomInRange(8, 10) << 8) * Unit.spinFactor / 10;
                if (lowLob) {
                    playerObject.velY = -playerObject.velY;
                }
                doublePower = true;
            }
        } else {
            applyDirection(3, strength);
        }
        playerObject.velX = GameScreen.clamp(playerObject.velX, -2560, 2560);
        playerObject.velY = GameScreen.clamp(playerObject.velY, -2560, 2560);
        int pwc = GameScreen.approxHypot(playerObject.velX, playerObject.velY);
        dirX = 0;
        dirY = 0;
        if (pwc != 0) {
            dirX = (playerObject.velX << 8) / pwc;
            dirY = (playerObject.velY << 8) / pwc;
        }
        // When no vertical speed was set above, it is drawn between half and all of the horizontal
        // length.
        if (!doublePower) {
            Racer.playerObject.velZ = GameScreen.randomInRange(pwc >> 1, pwc);
        }
        Racer.playerObject.x = ((Racer) (ly)).x;
        Racer.playerObject.y = ((Racer) (ly)).y;
        recordPath(-1, 0);
    }

    /**
     * Common rebound: resets gravity to 240 and deceleration to 64 and 80, reflects axis 1 (z), 2
     * (y) or 3 (x), scales all velocity by mult / 256, clamps horizontal speed to ±2560 and sets
     * state 3 with both flags on. Example: velY -800 with axis 2 and mult 128 becomes 400.
     */
    private static void applyDirection(int dirType, int mult) {
        playerObject.gravity = 240;
        speedLow = 64;
        speedHigh = 80;
        if (dirType == 1) {
            playerObject.velZ = -playerObject.velZ;
        } else if (dirType == 2) {
            playerObject.velY = -playerObject.velY;
        } else if (dirType == 3) {
            playerObject.velX = -playerObject.velX;
        }
        playerObject.velX = playerObject.velX * mult >> 8;
        playerObject.velY = playerObject.velY * mult >> 8;
        playerObject.velZ = playerObject.velZ * mult >> 8;
        playerObject.velX = GameScreen.clamp(playerObject.velX, -2560, 2560);
        playerObject.velY = GameScreen.clamp(playerObject.velY, -2560, 2560);
        int inline_pwc = GameScreen.approxHypot(playerObject.velX, playerObject.velY);
        // A zero horizontal speed leaves the direction at (16, 16) instead of dividing by zero.
        if (inline_pwc != 0) {
            dirX = (playerObject.velX << 8) / inline_pwc;
            dirY = (playerObject.velY << 8) / inline_pwc;
        } else {
            dirX = 16;
            dirY = 16;
        }
        state = 3;
        bounced = true;
        grounded = true;
    }

    /**
     * Sets up an object from its type and placement record: for most types slotData[0] is the
     * group, [1] and [2] the screen position and [3] the sprite sequence; each type picks its
     * sprite sheet and registers itself in any static slot it owns.
     */
    public final void configure(int spriteTypeIndex, int slotData[], boolean forceNew) {
        type = spriteTypeIndex;
        subtype = spriteTypeIndex;
        // Type 30 also keeps slotData[3] as subtype and slotData[4] as extraData.
        if (spriteTypeIndex == 30) {
            groupId = slotData[0];
            posX = slotData[1];
            posY = slotData[2];
            renderMode = 1;
            subtype = slotData[3];
            extraData = slotData[4];
            sprite = new TileLayer(GameScreen.spriteSheets[23], 0, 0);
            sprite.setSprite(slotData[3], -1);
            spriteId = 23;
        } else if (spriteTypeIndex == 31) {
            groupId = slotData[0];
            posX = slotData[1];
            posY = slotData[2];
            renderMode = 1;
            sprite = new TileLayer(GameScreen.spriteSheets[30], 0, 0);
            sprite.setSprite(slotData[3], -1);
            spriteId = 30;
        } else if (spriteTypeIndex == 32) {
            groupId = slotData[0];
            posX = slotData[1];
            posY = slotData[2];
            renderMode = 1;
            sprite = new TileLayer(GameScreen.spriteSheets[25], 0, 0);
            sprite.setSprite(slotData[3], -1);
            spriteId = 25;
            subtype = slotData[3];
        } else if (spriteTypeIndex == 33) {
        } else if (spriteTypeIndex == 34) {
            groupId = slotData[0];
            posX = slotData[1];
            posY = slotData[2];
            renderMode = 1;
            // slotData[3] 0 makes the left part and any other value the right part; sequences 0
            // and 1 add cupMode times 4, higher ones add 2 only in cup mode 2.
            if (slotData[3] == 0) {
                leftPart = this;
            } else {
                rightPart = this;
            }
            sprite = new TileLayer(GameScreen.spriteSheets[42], 0, 0);
            if (1 >= slotData[3]) {
                sprite.setSprite(slotData[3] + (GameScreen.cupMode << 2), -1);
            } else {
                sprite.setSprite(slotData[3] + (GameScreen.cupMode == 2 ? 2 : 0), -1);
            }
            sprite.paletteIndex = GameScreen.difficulty;
            spriteId = 42;
        } else if (spriteTypeIndex == 36) {
        } else if (spriteTypeIndex == 38) {
            groupId = slotData[0];
            posX = slotData[1];
            posY = slotData[2];
            renderMode = 1;
            sprite = new TileLayer(GameScreen.spriteSheets[8], 0, 0);
            sprite.setSprite(slotData[3], -1);
            spriteId = 8;
        } else if (spriteTypeIndex == 39) {
            groupId = slotData[0];
            posX = slotData[1];
            posY = slotData[2];
            renderMode = 1;
            sprite = new TileLayer(GameScreen.spriteSheets[27], 0, 0);
            sprite.setSprite(slotData[3], -1);
            spriteId = 27;
        } else if (spriteTypeIndex == 47) {
            groupId = slotData[0];
            posX = slotData[1];
            posY = slotData[2];
            renderMode = 1;
            sprite = new TileLayer(GameScreen.spriteSheets[8], 0, 0);
            sprite.setSprite(slotData[3], -1);
            // Only the first two type 47 objects take the side slots, at x -12288 and 12288 and y
            // -91136.
            if (leftSide == null) {
                leftSide = this;
                x = -12288;
                leftSide.y = -91136;
            } else if (rightSide == null) {
                rightSide = this;
                x = 12288;
                rightSide.y = -91136;
            }
            spriteId = 8;
        } else if (spriteTypeIndex == 80) {
            subtype = 34;
            renderMode = 0;
            Racer self = this;
            self.sprite = new TileLayer(GameScreen.spriteSheets[34], 0, 0);
            self.sprite.setSprite(0, -1);
            // Places Racer.playerObject, not necessarily this object, at the origin, so
            // playerObject has to be set before a type 80 object is configured.
            setPlayerPosition(0, 0);
            self.spriteId = 34;
            spriteId = 34;
        } else if (spriteTypeIndex == 100) {
            renderMode = 0;
            groupId = slotData[0];
            posX = slotData[1];
            posY = slotData[2];
            posY = slotData[4];
            // Slot code 22 makes the focus target and parks it at 384000, outside the play
            // rectangle; other codes pick a team by whether the code is 11 or more, swapped by
            // GameScreen.isSwapped, with the slot as the code modulo 11, so code 14 unswapped
            // gives team 0, slot 3.
            if (slotData[4] == 22) {
                focusTarget = (Unit) this;
                ((Racer) focusTarget).x = 384000;
                ((Racer) focusTarget).y = 384000;
            } else {
                int i = 0;
                if (slotData[4] >= 11) {
                    i = GameScreen.isSwapped ? 1 : 0;
                } else {
                    i = GameScreen.isSwapped ? 0 : 1;
                }
                ((Unit) this).slot = slotData[4] % 11;
                Match.teams[i].players[slotData[4] % 11] = (Unit) this;
            }
            subtype = 5;
            sprite = new TileLayer(GameScreen.spriteSheets[5], 0, 0);
            spriteId = 5;
        } else if (spriteTypeIndex == 101) {
            renderMode = 0;
            groupId = slotData[0];
            posX = slotData[1];
            posY = slotData[2];
            subtype = 5;
            sprite = new TileLayer(GameScreen.spriteSheets[5], 0, 0);
            spriteId = 5;
        } else if (spriteTypeIndex == 102) {
            renderMode = 0;
            groupId = slotData[0];
            posX = slotData[1];
            posY = slotData[2];
            isAI = true;
            if (pendingRacer == null) {
                pendingRacer = this;
            } else if (secondaryRacers[0] == null) {
                secondaryRacers[0] = (Unit) this;
            } else {
                secondaryRacers[useSlot] = (Unit) this;
            }
            subtype = 7;
            sprite = new TileLayer(GameScreen.spriteSheets[7], 0, 0);
            spriteId = 7;
        } else if (spriteTypeIndex == 105) {
            groupId = slotData[0];
            posX = slotData[1];
            posY = slotData[2];
            renderMode = 1;
            // With forceNew the first such object becomes GameScreen.renderer and the second
            // GameScreen.hoverSprite.
            if (forceNew) {
                if (GameScreen.renderer == null) {
                    GameScreen.renderer = this;
                } else if (GameScreen.hoverSprite == null) {
                    GameScreen.hoverSprite = this;
                }
            }
        }
    }

    /**
     * Per-frame update by type: the projectile runs physics, movement and animation in that order,
     * since updateMovement reads the positions updatePhysics just set; units run physics and
     * animation and copy frame and finished state from their layer; animated scenery only advances
     * its animation.
     */
    final void postUpdate() {
        switch (this.type) {
            case 32:
            case 41:
            case 42:
            case 43:
            case 44:
            case 45:
            case 46:
                break;

            case 80:
                updatePhysics();
                updateMovement();
                updateAnimationFrame();
                break;

            case 100:
            case 101:
            case 102:
                updatePhysics();
                this.updateAnimationFrame();
                this.frameIndex = this.sprite.frameIndex;
                this.finished = this.sprite.isFinished();
                break;

            case 30:
            case 31:
            case 34:
            case 35:
            case 37:
            case 38:
            case 39:
            case 47:
                this.updateAnimationFrame();
                break;

            default:
                break;
        }
    }

    private void updateAnimationFrame() {
        if (this.sprite != null) {
            int delta = BaseGameCanvas.frameDelta;
            // Sequences 0 to 4 and 315 to 319 play at 5/4 speed and 10 to 14 at 23/20: frameDelta
            // 40 advances 50 and 46 respectively.
            if ((this.animId < 0 || this.animId > 4) && (this.animId < 315 || this.animId > 319)) {
                if (this.animId >= 10 && this.animId <= 14) {
                    this.sprite.advance(delta * 23 / 20);
                } else {
                    this.sprite.advance(delta);
                }
            } else {
                this.sprite.advance(delta * 5 / 4);
            }
        }
    }
}
