/*
 * Holds the game's shared object model and the ball physics. Static fields keep the entity arrays
 * and the well-known instances. The entity in `player` is the ball that every shot routine moves.
 * `setType` configures an instance by its type code, and each frame `tickLogic` runs `move`,
 * `update` and `updateAnim`. `paint`, `drawSprite` and `drawHud` project world coordinates and
 * draw. A shot runs `fire`, which sets velocity, drag and friction, then `simulatePath`, which
 * fills the 200-entry path arrays. `update` then follows that path, bouncing off planes through
 * `clipToLine` and `applyImpulse` and re-simulating after each hit. `focusMode`, `dirX`/`dirY`,
 * the bounce flags and the path cursor are static state shared by all of these.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class Entity implements Bounds {
   int index = -1;
   int type;
   int group;
   int stateTimer;
   int stateCounter;
   int velX;
   int velY;
   int velZ;
   /**
    * Per-step horizontal deceleration that `applyFriction` subtracts from velX/velY. `updateSpeed`
    * recomputes it from the direction vector; mode 7 and `predictLanding` use it directly.
    */
   int accelX;
   int accelY;
   /**
    * Per-step reduction of velZ: `applyGravity`, `predictLanding` and the mode 7 branch of
    * `update` subtract it while the entity is airborne.
    */
   int drag;
   /**
    * Aim point set by `fire`. `predictLanding` and several modes of `update` later overwrite it
    * with a predicted or current resting point. `setTarget` stores the offset from the ball
    * instead.
    */
   public int targetX;
   public int targetY;
   public int targetZ;
   Animation sprite;
   public static int entityCount;
   /**
    * Both arrays are allocated with 498 slots by `clearPools` and released by `clearStatics`.
    */
   public static Entity[] entities;
   public static int poolIndex;
   public static int poolCount;
   public static Entity player;
   public static Entity enemy;
   public static Entity enemy2;
   public static Entity sentry;
   public static Entity target1;
   public static Entity target2;
   public static Entity flag1;
   public static Entity flag2;
   public static Entity boss;
   public static Unit focus;
   public static int auxCount;
   public static Entity[] entityPool;
   /**
    * Indexes into `extraUnits`, which `setType` fills for type 102 once `boss` is already taken;
    * `slotCount` sizes that array.
    */
   public static byte slotFirst = 0;
   public static byte slotSecond = 1;
   public static byte slotCount = 2;
   public boolean isSpecial = false;
   public static Unit[] extraUnits = new Unit[Entity.slotCount];
   public static Entity turret1;
   public static Entity turret2;
   public int tag;
   /**
    * Draw layer: `setType` sets 1 for scenery types and 105, and 0 for the ball and units. Type 82
    * keeps this default of 3.
    */
   public int depth = 3;
   public int kind;
   public int spriteId;
   protected int currentAnim;
   protected boolean visible = true;
   protected boolean animDone;
   protected int frameIndex;
   public int animLength;
   protected int frameCount;
   /**
    * `addScore` keeps `scoreFrac` below 50 and puts the number of whole 50s in `scoreInt`.
    * `updatePosition` uses the two as a per-frame path advance and fraction.
    */
   public static int scoreInt;
   public static int scoreFrac;
   protected boolean flipX;
   protected boolean flipY;
   protected static int sizeX = 16;
   protected static int stepX = 2;
   protected static int sizeY = 16;
   protected static int stepY = 2;
   protected static final int[] sizeSteps = {6, 10, 16};
   protected int offsetX;
   protected int offsetY;
   public boolean onScreen;
   public static int drawX;
   public static int drawY;
   public static boolean hideHud;
   public static boolean hudFlag = false;
   /**
    * `checkZones` reads this buffer as consecutive 10-int entries. `commandCount` counts ints, not
    * entries, so it must be a multiple of 10 for every entry to be complete.
    */
   public static int[] commandBuffer = new int[1000];
   public static int commandCount = 0;
   public int worldX;
   public int worldY;
   public int worldZ;
   public int prevX;
   public int prevY;
   public int prevZ;
   /**
    * Margin that `move` and `handleWallBounce` add around the rectangle bounds before they treat
    * the ball as past an edge.
    */
   public static int clearance = 576;
   /**
    * Signed run counter used by `move`. Positive values count consecutive frames that the ball is
    * outside the play rectangle while inside the box region; negative values count frames outside
    * that region. The counter resets to zero whenever the sign would flip.
    */
   private static int outOfPlayTicks;
   /**
    * `pathStep` is the integer index reached on the precomputed path. `pathPos` is the same
    * position in 8-bit fixed point (step << 8 plus a 0..255 fraction). `stepBase` is -1 until the
    * first `updatePosition` after a `simulatePath` records the baseline fraction.
    */
   public static int pathStep;
   public static int pathPos;
   private static int stepBase;
   public static int settleTicks;
   public static boolean introActive;
   public static boolean outroActive;
   /**
    * Ball motion mode. `fire` sets it to the shot kind, and `applyImpulse` sets it to 3. 7 means
    * velocity integrates with no path (carry, setTarget), and 6 means at rest. Most of `move`,
    * `update` and the friction helpers branch on it.
    */
   public static int focusMode = 6;
   /**
    * `landedFlag` requests a fresh landing prediction in `update`. `hasBounced` records that the
    * ball has touched down or been struck; `clampFriction` and `updateSpeed` only enforce their
    * rolling behaviour once it is set.
    */
   protected static boolean landedFlag;
   protected static int dirX;
   protected static int dirY;
   protected static int groundFriction;
   protected static int airFriction;
   protected static int landX;
   protected static int landY;
   protected static boolean hasBounced = true;
   /**
    * Precomputed ball trajectory from `simulatePath`, one entry per frame. `pathBounced` and
    * `pathLanded` hold the flag values seen at that step, which `update` ORs back into the live
    * flags.
    */
   public static int[] pathX = new int[200];
   public static int[] pathY = new int[200];
   public static int[] pathZ = new int[200];
   public static boolean[] pathLanded = new boolean[200];
   public static boolean[] pathBounced = new boolean[200];
   /**
    * Only the first simulated step is damped: when no focus unit exists, 40 percent of that step's
    * horizontal movement is removed. The remaining four entries subtract nothing.
    */
   static final int[] startDamping = {40, 0, 0, 0, 0};
   public static int spawnA;
   public static int spawnB;
   public static int spawnC;
   public static int spawnD;
   public static int spawnE;
   public static boolean insideArena;
   public static int hitSide;
   public static boolean postHit = false;
   public static boolean moving;
   public static int trailLength = 7;
   public static int trailStride = 3;
   /**
    * Seven trail points of three ints each (x, y, z), rebuilt by `update` whenever the ball moves.
    */
   public static int[] trail = new int[Entity.trailLength * Entity.trailStride];
   /**
    * Ring of four (x, y, 0) screen-space triples written by `update`; the index wraps modulo 4, so
    * only the 12 ints are used.
    */
   public static int[] skidMarks = new int[12];
   public static int skidIndex = 0;
   /**
    * Per-`shotPower` tables that `fire` reads for shot kinds 2 and 9: drag, air friction, and a
    * speed cap in units of 256.
    */
   public static int[] gravityTable;
   public static int[] frictionTable;
   public static int[] speedCapTable;
   /**
    * Frame counter value, on the `GameCanvas.resumeCounter` scale, until which `carry` keeps
    * steering the ball toward a point in front of the unit.
    */
   public static long holdUntil;
   public static boolean halfPass = false;
   private static boolean clamped;
   /**
    * Set by `fire` for shot kinds 1 and 10: index 1 if any path point reaches x >= 135168, and
    * index 0 if any point reaches x <= -135168.
    */
   public static boolean[] crossesSide = new boolean[2];
   public static int lastDistance = 0;
   /**
    * Extra power for the next shot. Kinds 0 and 5 add it to drag and friction and then zero it;
    * kinds 2 and 9 use it as a table index.
    */
   public static int shotPower = 0;
   public static final int[] scratch = new int[16];
   /**
    * Bounds for slot-0 deflection strength in `deflect`, multiplied by 16: with the defaults the
    * strength is random in 32..80 out of 256.
    */
   public static int randMin = 2;
   public static int randMax = 5;
   public boolean pending = false;
   public boolean linked = false;
   public int extraValue = 0;
   public static int minYLimit = 0;

   public Entity() {
      this.reset();
   }

   public void reset() {
      this.stateTimer = 0;
      this.stateCounter = 0;
   }

   /**
    * Allocates fresh entity arrays and zeroes every counter, including `GameScreen.objectCount`.
    * Any entities held only by the old arrays are dropped.
    */
   public static void clearPools() {
      entities = new Entity[498];
      entityPool = new Entity[498];
      entityCount = 0;
      poolIndex = 0;
      poolCount = 0;
      GameScreen.objectCount = 0;
   }

   /**
    * Drops every static reference so nothing outlives a session. The counters that `clearPools`
    * resets are left as they are.
    */
   public static void clearStatics() {
      entities = null;
      player = null;
      enemy = null;
      enemy2 = null;
      sentry = null;
      target1 = null;
      target2 = null;
      boss = null;
      focus = null;
      flag1 = null;
      flag2 = null;
      entityPool = null;
      extraUnits[0] = null;
      extraUnits[1] = null;
      turret1 = null;
      turret2 = null;
   }

   /**
    * A negative `scoreFrac` is treated as zero before adding. `scoreInt` is then recounted from
    * zero as the number of 50s removed. Example: `scoreFrac` 30 plus a delta of 75 gives 105,
    * which leaves `scoreInt` 2 and `scoreFrac` 5.
    */
   public static void addScore(int scoreDelta) {
      if(scoreFrac < 0) {
         scoreFrac = 0;
      }

      scoreFrac += scoreDelta;

      for(scoreInt = 0; scoreFrac >= 50; ++scoreInt) {
         scoreFrac -= 50;
      }

   }

   /**
    * Restarts only when the animation changes or `force` is set, so calling this every frame with
    * the same id keeps the animation running. The frame counters reset, and `animLength` takes the
    * sprite's new current frame. `flipY` chooses the second argument to `play`: -1 when true, 1
    * otherwise.
    */
   protected void setAnimation(int anim, boolean force, boolean flipY) {
      if(force || this.currentAnim != anim) {
         this.currentAnim = anim;
         this.frameIndex = 0;
         this.frameCount = 0;
         this.animDone = false;
         this.sprite.play(anim, flipY?-1:1);
         this.animLength = this.sprite.currentFrame();
      }
   }

   /**
    * Same restart rule as the three-argument form, but it always passes -1 to `play`.
    */
   protected void setAnimation(int anim, boolean force) {
      if(force || this.currentAnim != anim) {
         this.currentAnim = anim;
         this.frameIndex = 0;
         this.frameCount = 0;
         this.animDone = false;
         this.sprite.play(anim, -1);
         this.animLength = this.sprite.currentFrame();
      }
   }

   /**
    * Projects the world position with `GameScreen.projectIsometric` and stores the result in
    * offsetX/offsetY. The camera arguments are not used; the draw methods subtract
    * `hintRow`/`hintCol` themselves.
    */
   public void toScreen(int camX, int camY) {
      GameScreen.projectIsometric(this.worldX, this.worldY, this.worldZ);
      this.offsetX = GameScreen.projectedX;
      this.offsetY = GameScreen.projectedY;
   }

   /**
    * Dispatches drawing by type code. Scenery types draw through `drawSprite`, the ball and units
    * go through `drawHud`, and type 105 draws only marker icons. Types not listed draw nothing.
    */
   public void paint(Graphics g, int camX, int camY) {
      switch(this.type) {
      case 30:
      case 31:
      case 32:
      case 33:
      case 34:
      case 35:
      case 38:
      case 39:
      case 47:
      case 83:
         this.drawSprite();
         break;
      case 41:
      case 42:
      case 43:
      case 44:
      case 45:
      case 46: {
         // While `GameScreen.frozen` is set, types 41 to 46 fall back to the plain sprite path;
         // otherwise they draw the frame at their unadjusted offsets.
         if(GameScreen.frozen) {
            this.drawSprite();
            break;
         }
         int screenX = this.offsetX;
         int screenY = this.offsetY;
         int bounds = this.sprite.sprite.getBounds(this.sprite.actionId, this.sprite.actionFrame);
         Animation.drawFrame(0, this.sprite.sprite, this.sprite.currentFrame(), screenX, screenY, bounds);
         if(this.type != 103) {
            GameScreen.drawEntityFrame(this.spriteId, screenX - GameScreen.hintRow, screenY - GameScreen.hintCol, this.flipX, this.flipY, this.sprite.actionId, this.sprite.actionFrame, this.sprite.sprite.frameCount());
         }
         break;
      }
      case 80:
         this.drawHud();
         break;
      case 100:
      case 101:
         // Mirrored units face with value 2 and others with 0 before the shared HUD drawing.
         this.sprite.setFacing(((Unit)this).mirrored?2:0);
         this.drawHud();
         break;
      case 102:
         this.drawHud();
         break;
      case 103: {
         int screenX = this.offsetX;
         int screenY = this.offsetY;
         int bounds = this.sprite.sprite.getBounds(this.sprite.actionId, this.sprite.actionFrame);
         Animation.drawFrame(0, this.sprite.sprite, this.sprite.currentFrame(), screenX, screenY, bounds);
         if(this.type != 103) {
            GameScreen.drawEntityFrame(this.spriteId, this.offsetX - GameScreen.hintRow, this.offsetY - GameScreen.hintCol, this.flipX, this.flipY, this.sprite.actionId, this.sprite.actionFrame, this.sprite.currentPlayer);
         }
         break;
      }
      case 105:
         // Type 105 markers draw only while frozen. The side whose icon is used depends on
         // `firstHalf`. `iconMode` 0 draws the slot number itself as the sprite id; any other mode
         // first looks it up in `cellValues`.
         if(GameScreen.frozen) {
            GameState.ownSide = GameScreen.firstHalf?0:1;
            GameState.otherSide = 1 - GameState.ownSide;
            if(GameScreen.currentEntry == this) {
               GameScreen.drawSprite(g, GameScreen.iconMode == 0?GameScreen.iconSlots[GameState.ownSide]:(int)GameScreen.cellValues[GameScreen.iconSlots[GameState.ownSide]], this.offsetX - GameScreen.hintRow, this.offsetY - GameScreen.hintCol);
            }

            if(GameScreen.secondaryTarget == this) {
               GameScreen.drawSprite(g, GameScreen.iconMode == 0?GameScreen.iconSlots[1 - GameState.ownSide]:(int)GameScreen.cellValues[GameScreen.iconSlots[1 - GameState.ownSide]], this.offsetX - GameScreen.hintRow, this.offsetY - GameScreen.hintCol);
            }
         }
         break;
      default:
         break;
      }

   }

   public void drawSprite() {
      // A finished type-34 animation restarts both turret animations. The base index is shifted by
      // 4 per `GameScreen.mode`, matching the layout that `setType` uses for type 34.
      if(this.type == 34 && this.sprite.isDone()) {
         turret1.setAnimation(1 + GameScreen.mode * 4, true);
         turret2.setAnimation(0 + GameScreen.mode * 4, true);
      }

      if(this.type == 83) {
         // Packs the flips into the facing value: flipX gives 2 and flipY gives 1. For example,
         // flipX true and flipY false gives 2.
         int facing = 0 | (this.flipX?2:0);
         int vertical = this.flipY?1:0;
         this.sprite.setFacing(facing | vertical);
      }

      if(this.sprite != null) {
         // Sprite offsets are made camera-relative by subtracting `hintRow`/`hintCol`;
         // `clampToCell` only runs on board variant 2.
         this.sprite.offsetX = this.offsetX - GameScreen.hintRow;
         this.sprite.offsetY = this.offsetY - GameScreen.hintCol;
         if(GameScreen.boardVariant == 2) {
            this.sprite.clampToCell();
         }

         // Type 104 and the sentry skip the entity-frame draw. For them, only the sprite offsets
         // are updated here.
         if(this.type != 104 && this != sentry) {
            GameScreen.drawEntityFrame(this.spriteId, this.offsetX - GameScreen.hintRow, this.offsetY - GameScreen.hintCol, this.flipX, this.flipY, this.sprite.actionId, this.sprite.actionFrame, this.sprite.currentPlayer);
         }
      }

   }

   /**
    * Draws the ball and units. Units go through a palette, visibility and label/bar pass; the ball
    * gets a cursor, a shadow and a slow-speed still frame. Every path that does not return early
    * ends with the shared entity-frame draw at the camera-relative position.
    */
   public void drawHud() {
      if(!GameScreen.frozen) {
         // While frozen, the previously projected offsets are reused instead of re-projecting the
         // world position.
         this.toScreen(GameScreen.hintRow, GameScreen.hintCol);
      }

      int screenX = this.offsetX - GameScreen.hintRow;
      int screenY = this.offsetY - GameScreen.hintCol;
      if(this.type == 100 || this.type == 101 || this.type == 102) {
         Unit unit = (Unit)this;
         // The focus unit's palette depends on the row `focusIndex2` selects in `diffTable`. For
         // example, row 1 with level 0 gives 2 + 1 + 20 = 23, and row 1 with level 3 gives 6 + 30
         // + 2 + 20 = 58.
         if(unit == focus && GameState.gameStage == 12 && GameScreen.focusIndex2 != -1) {
            if(GameScreen.diffTable[GameScreen.focusIndex2][0] == 0) {
               int palette = 2 + GameScreen.focusIndex2 + 20;
               ((Entity)unit).sprite.currentPlayer = palette;
            } else {
               byte level = GameScreen.diffTable[GameScreen.focusIndex2][0];
               int palette = 6 + 30 * GameScreen.focusIndex2 + level - 1 + 20;
               ((Entity)unit).sprite.currentPlayer = palette;
            }
         }

         // Dead units draw nothing at all, not even the final frame draw.
         if(unit.dead != 0) {
            return;
         }

         if(this.type == 100 && this != focus) {
            int side = unit.team.side;
            int slot = unit.slotIndex;
            // Slots 0 and 1 share palette offset 0, and higher slots shift down by one. Side 1,
            // slot 3 gives 6 + 30 + 2 + 20 = 58.
            if(slot != 0) {
               --slot;
            }

            ((Entity)unit).sprite.currentPlayer = 6 + 30 * side + slot + 20;
         }

         // On screen means within 40 pixels of the view horizontally and below its top edge; the
         // bottom margin allows for the sprite's 40-pixel height.
         this.onScreen = this.offsetX + 40 >= GameScreen.hintRow && this.offsetX - 40 <= GameScreen.hintRow + LayoutConstants.screenWidth && this.offsetY >= GameScreen.hintCol && this.offsetY - 40 <= GameScreen.hintCol + LayoutConstants.screenHeight2;
         // While frozen, a unit whose sprite would reach above `minYLimit` is skipped entirely.
         if(GameScreen.frozen && this.offsetY - 40 < minYLimit && this.sprite.currentFrame() >= 0 && this.offsetY - this.sprite.sprite.frameHeight(this.sprite.currentFrame()) < minYLimit) {
            return;
         }

         int labelX = screenX;
         int labelY = screenY;
         // For type 102 in action ranges 2 to 3 and 5 to 8, the label anchor follows the frame's
         // own offset rather than the entity origin.
         if(this.type == 102 && (this.sprite.actionId >= 5 && this.sprite.actionId <= 8 || this.sprite.actionId >= 2 && this.sprite.actionId <= 3)) {
            Sprite frames = this.sprite.sprite;
            int frame = this.sprite.currentFrame();
            int[] frameOffset = frames.frameOffsets(frame, null, 0, -1);
            labelX = screenX + frameOffset[0];
            labelY = screenY + frameOffset[1];
         }

         if(this.type != 102) {
            if(GameScreen.boardVariant == 2) {
               unit.paint2(GameCanvas.screenGraphics, labelX, labelY);
            }

            // The label and bar appear above a unit that holds the ball while an enemy unit
            // exists, or above the current focus unit. The label frame is 1 in mode 2 and 0
            // otherwise; it becomes 5 when the unit's hits equal 1.
            if(unit != null && (Unit.enemyUnit != null && unit.holdingBall || Unit.focusUnit != null && unit == Unit.focusUnit)) {
               int frame;
               if(GameScreen.mode == 2) {
                  frame = 1;
               } else {
                  frame = 0;
               }

               if(unit.hits == 1) {
                  frame = 5;
               }

               GameScreen.sprites[63].setFrame(frame);
               if(GameScreen.boardVariant == 2) {
                  GameScreen.sprites[63].drawLabel(GameCanvas.screenGraphics, GameScreen.slotNames[unit.team.side][GameScreen.boxSlotIndex[unit.team.side][unit.slotIndex]], screenX, screenY - 40 - 30, 3);
               }

               int side = unit.team.side;
               int barX = screenX - 15;
               int barY = screenY - 40 - 15;
               GameCanvas.screenGraphics.setColor(0);
               if(GameScreen.boardVariant == 2) {
                  GameCanvas.drawRect(GameCanvas.screenGraphics, barX, barY, 30, 3);
               }

               GameCanvas.screenGraphics.setColor(8947848);
               if(GameScreen.boardVariant == 2) {
                  GameCanvas.fillRect(GameCanvas.screenGraphics, barX, barY, 30, 3);
               }

               // The bar colour is picked from four bands of the slot's chance: below 20, below
               // 40, below 60, and 60 or more.
               if(GameState.teams[side].slots[unit.slotIndex].chance < 20) {
                  GameCanvas.screenGraphics.setColor(65280);
               } else if(GameState.teams[side].slots[unit.slotIndex].chance < 40) {
                  GameCanvas.screenGraphics.setColor(16776960);
               } else if(GameState.teams[side].slots[unit.slotIndex].chance < 60) {
                  GameCanvas.screenGraphics.setColor(16739328);
               } else {
                  GameCanvas.screenGraphics.setColor(13238299);
               }

               if(GameScreen.boardVariant == 2) {
                  // The filled width shrinks as chance grows. Chance 25 gives (100 - 25) * 30 /
                  // 100 = 22 pixels of the 30-pixel bar.
                  int barWidth = (100 - GameState.teams[side].slots[unit.slotIndex].chance) * 30 / 100;
                  GameCanvas.fillRect(GameCanvas.screenGraphics, barX, barY, barWidth, 3);
               }
            }
         }
      }

      if(this == player) {
         // While frozen, the ball draws nothing from here on, so no cursor, shadow or sprite is
         // drawn.
         if(GameScreen.frozen) {
            return;
         }

         // The cursor rows use frame 0 during the intro and frame 16 otherwise, both at the
         // current banner state.
         if(introActive) {
            Image image = this.sprite.sprite.getFrameImage(0, GameScreen.bannerState);

            for(int row = 0; row < GameScreen.cursorFrame.count; ++row) {
               GameScreen.cursorFrame.drawAt(image, 0, row);
            }
         } else {
            Image image = this.sprite.sprite.getFrameImage(16, GameScreen.bannerState);

            for(int row = 0; row < GameScreen.cursorFrame.count; ++row) {
               GameScreen.cursorFrame.drawAt(image, 0, row);
            }
         }

         // During intro, outro or when a guard target exists, the ball itself is not drawn.
         if(introActive || outroActive || Unit.hasGuardTarget()) {
            return;
         }

         // The shadow is projected at height 0 under the ball. Its frame switches at worldZ 3840:
         // frame 1 of action 121 when lower, frame 0 when higher.
         GameScreen.projectIsometric(this.worldX, this.worldY, 0);
         drawX = GameScreen.projectedX - GameScreen.hintRow;
         drawY = GameScreen.projectedY - GameScreen.hintCol;
         if(!hideHud) {
            if(this.worldZ < 3840) {
               if(GameScreen.boardVariant == 2) {
                  GameScreen.sprites[7].drawFrame(GameCanvas.screenGraphics, 17, drawX, drawY, 0, 0, 0);
               }

               GameScreen.drawEntityFrame(7, drawX, drawY, false, false, 121, 1, 0);
            } else {
               if(GameScreen.boardVariant == 2) {
                  GameScreen.sprites[7].drawFrame(GameCanvas.screenGraphics, 16, drawX, drawY, 0, 0, 0);
               }

               GameScreen.drawEntityFrame(7, drawX, drawY, false, false, 121, 0, 0);
            }
         }

         // A ball whose summed absolute velocity is at most 256 draws as a still frame and
         // returns. For example, velocities (100, 100, 50) sum to 250, so the still frame is used.
         if(Math.abs(this.velX) + Math.abs(this.velY) + Math.abs(this.velZ) <= 256) {
            GameScreen.sprites[47].setFrame(GameScreen.bannerState);
            GameScreen.sprites[47].drawFrame(GameCanvas.screenGraphics, 0, screenX, screenY, 0, 0, 0);
            GameScreen.drawEntityFrame(this.spriteId, screenX, screenY, this.flipX, this.flipY, 0, 0, GameScreen.bannerState);
            return;
         }

         // A moving ball keeps its action but uses the banner state as its palette.
         this.sprite.currentPlayer = GameScreen.bannerState;
      }

      this.sprite.offsetX = screenX;
      this.sprite.offsetY = screenY;
      if(GameScreen.boardVariant == 2) {
         this.sprite.clampToCell();
      }

      GameScreen.drawEntityFrame(this.spriteId, screenX, screenY, this.flipX, this.flipY, this.sprite.actionId, this.sprite.actionFrame, this.sprite.currentPlayer);
   }

   // Velocity that moves the ball to the interpolated point of the precomputed path.
   private void computeOffsets() {
      // The `pathPos != 0` test gives the same result as shifting 0. For example, `pathPos` 640
      // gives step 2 with fraction 128, so the target is halfway between path points 2 and 3.
      int step;
      if(pathPos != 0) {
         step = pathPos >> 8;
      } else {
         step = 0;
      }

      int x0 = pathX[step];
      int y0 = pathY[step];
      int z0 = pathZ[step];
      int x1 = pathX[step + 1];
      int y1 = pathY[step + 1];
      int z1 = pathZ[step + 1];
      int x = x0 + ((x1 - x0) * (pathPos & 255) >> 8);
      int y = y0 + ((y1 - y0) * (pathPos & 255) >> 8);
      int z = z0 + ((z1 - z0) * (pathPos & 255) >> 8);
      // Velocity is set to the exact gap, so adding it once in `move` lands the ball on the
      // interpolated point.
      this.velX = x - this.worldX;
      this.velY = y - this.worldY;
      this.velZ = z - this.worldZ;
   }

   /**
    * Places the ball on the path directly instead of through velocity, and advances the cursor for
    * the next frame. The advance per frame is `scoreInt` whole steps plus the change of
    * `scoreFrac` against `stepBase`, in fiftieths of a step.
    */
   public void updatePosition() {
      // First call after `simulatePath` (`stepBase` -1 and `pathStep` 0): records the baseline
      // fraction. If the frame took longer than 50, the excess is pre-applied: elapsed 75 adds (25
      // << 8) / 50 = 128, which is half a step.
      if(pathStep == 0 && stepBase == -1) {
         stepBase = scoreFrac;
         if(GameCanvas.elapsedTime - 50 > 0) {
            pathPos += (GameCanvas.elapsedTime - 50 << 8) / 50;
         }
      }

      int step;
      if(pathPos != 0) {
         step = pathPos >> 8;
      } else {
         step = 0;
      }

      this.worldX = pathX[step];
      this.worldY = pathY[step];
      this.worldZ = pathZ[step];
      int nextX = pathX[step + 1];
      int nextY = pathY[step + 1];
      int nextZ = pathZ[step + 1];
      this.worldX += (nextX - this.worldX) * (pathPos & 255) >> 8;
      this.worldY += (nextY - this.worldY) * (pathPos & 255) >> 8;
      this.worldZ += (nextZ - this.worldZ) * (pathPos & 255) >> 8;
      // Advancing stops once `pathStep` nears 190, so `step + 1` and the 9-ahead reads stay inside
      // the 200-entry arrays. The very first step advances by 1 even when `scoreInt` is 0.
      if(pathStep < 190 - scoreInt) {
         if(pathStep == 0 && scoreInt == 0) {
            ++pathStep;
         } else {
            pathStep += scoreInt;
         }

         int whole;
         int frac;
         // When the fraction wrapped below its baseline, one whole step is borrowed. For example,
         // `scoreFrac` 10 with `stepBase` 30 gives whole = pathStep - 1 and frac = 30, so pathPos
         // = ((pathStep - 1) << 8) + 153.
         if(scoreFrac >= stepBase) {
            whole = pathStep;
            frac = scoreFrac - stepBase;
         } else {
            whole = Math.max(0, pathStep - 1);
            frac = scoreFrac + 50 - stepBase;
         }

         pathPos = (whole << 8) + (frac << 8) / 50;
      }

   }

   /**
    * The previous position is saved first because the bounds, distance and trail code compare
    * against it. Type 80 (the ball) moves by path or velocity and then runs the out-of-play rules.
    * Types 102 and 38 do not move. All other types integrate velocity as `Unit`s.
    */
   public void move() {
      this.prevX = this.worldX;
      this.prevY = this.worldY;
      this.prevZ = this.worldZ;
      if(this.type == 80) {
         // Modes 6 and 7 integrate velocity; path modes call `updatePosition`. The exception is
         // mode 0 with `Unit.alarm` set, which holds the ball where it was this frame.
         if(focusMode != 7 && focusMode != 6) {
            if(focusMode == 0 && Unit.alarm) {
               this.worldX = this.prevX;
               this.worldY = this.prevY;
               this.worldZ = this.prevZ;
            } else {
               this.updatePosition();
            }
         } else {
            this.worldX += this.velX;
            this.worldY += this.velY;
            this.worldZ += this.velZ;
            // In mode 7, the move is undone when the idle enemy unit is within 1280 of its target
            // distance but the ball would end up more than 1280 away from it.
            if(focusMode == 7 && Unit.enemyUnit != null && Unit.enemyUnit.actionState == 0 && GameScreen.approxLength(this.worldX - ((Entity)Unit.enemyUnit).worldX, this.worldY - ((Entity)Unit.enemyUnit).worldY) > 1280 && Unit.enemyUnit.distance < 1280) {
               this.worldX = this.prevX;
               this.worldY = this.prevY;
               this.worldZ = this.prevZ;
            }
         }

         if(focusMode != 0) {
            Unit.alarm = false;
         }

         if(this.worldZ < 0) {
            this.worldZ = 0;
         }

         // The margin becomes -384 when x is beyond 133120 with positive y, so the edge test there
         // trips earlier than the usual +576 margin.
         int edgeMargin = clearance;
         if(this.worldX > 133120 && this.worldY > 0) {
            edgeMargin = -384;
         }

         // Out-of-play handling runs only in `GameState` mode 0 outside the intro, and only while
         // the ball is past the margin-adjusted ±135168 by ±86016 rectangle.
         if(GameState.mode == 0 && !introActive && (this.worldX - edgeMargin > 135168 || this.worldX + edgeMargin < -135168 || this.worldY - edgeMargin > 86016 || this.worldY + edgeMargin < -86016)) {
            Unit kicker = Unit.enemyUnit != null?Unit.enemyUnit:Unit.ally;
            // Inside the box region (the same shape as `isInArena`, but with the copied panel
            // width) the counter climbs; elsewhere it falls. A sign change first snaps it to zero.
            if(Math.abs(player.worldX) > GameScreen.lookAhead << 8 && Math.abs(player.worldX) < GameScreen.panelTotalXCopy << 8 && player.worldY > GameScreen.boundLeft << 8 && player.worldY < GameScreen.boundRight << 8 && player.worldZ < GameScreen.boundTop << 8) {
               ++outOfPlayTicks;
               if(outOfPlayTicks < 0) {
                  outOfPlayTicks = 0;
               }
            } else {
               --outOfPlayTicks;
               if(outOfPlayTicks > 0) {
                  outOfPlayTicks = 0;
               }
            }

            // The counter decides the outcome. Reaching 5 (or 2 when `gameMode` is 5) takes the
            // scoring branch, or pauses in `gameMode` 5. Reaching -2 outside `gameMode` 5 raises a
            // restart event, chosen by which edge was crossed. Values in between wait another
            // frame.
            if(outOfPlayTicks < 5 && (GameScreen.gameMode != 5 || outOfPlayTicks < 2)) {
               if(GameScreen.gameMode != 5 && outOfPlayTicks <= -2) {
                  GameState.kickUnit = kicker;
                  // Which end line counts as the kicker's own depends on the team's `facingRight`.
                  // Events go to the other side, placed at fixed coordinates on the same y half as
                  // the ball.
                  if(kicker.team.facingRight?this.worldX < -135168:this.worldX > 135168) {
                     GameState.triggerEvent(5, 1 - kicker.team.side, kicker.team.facingRight?-134400:134400, this.worldY <= 0?-85248:85248);
                     GameScreen.projectIsometric(this.worldX, this.worldY, 0);
                     GameScreen.positionPopup(false, GameScreen.projectedX, GameScreen.projectedY, 1, -1);
                  } else if(kicker.team.facingRight?this.worldX > 135168:this.worldX < -135168) {
                     // Crossing the other end line in modes 2, 9, 3 or 1, within the lane band and
                     // outside auto mode, also requests a replay and pause.
                     if((focusMode == 2 || focusMode == 9 || focusMode == 3 || focusMode == 1) && player.worldY > GameScreen.laneMinY << 8 && player.worldY < GameScreen.laneMaxY << 8 && !GameScreen.autoMode) {
                        GameScreen.showReplay = true;
                        GameScreen.clipFlag = true;
                        GameScreen.hintState = 1;
                        GameScreen.pauseFlag = true;
                        GameState.restartFlag = false;
                     }

                     // In the first half, a home deficit of exactly 1 triggers cue 15, and a
                     // bigger deficit triggers cue 13.
                     if(GameScreen.firstHalf) {
                        if(GameState.homeTeam.goals - GameState.awayTeam.goals == -1) {
                           GameScreen.triggerCue(15);
                        } else if(GameState.homeTeam.goals - GameState.awayTeam.goals < -1) {
                           GameScreen.triggerCue(13);
                        }
                     }

                     GameState.triggerEvent(4, 1 - kicker.team.side, kicker.team.facingRight?GameScreen.panelBaseX << 8:-GameScreen.panelBaseX << 8, player.worldY > 0?10240:-10240);
                  } else if(this.worldY > 86016 || this.worldY < -86016) {
                     GameState.triggerEvent(3, 1 - kicker.team.side, this.worldX, this.worldY <= 0?-87552:88064);
                     GameScreen.triggerCue(26);
                  }
               }
            } else if(GameScreen.gameMode == 5) {
               GameState.paused = true;
            } else {
               // The scorer is chosen from the ball's x sign relative to `homeSide`. The event
               // goes to the other side, and the scorer's goal count rises before the streak and
               // serve logic reads it.
               int scorer;
               if(this.worldX > 0) {
                  scorer = GameState.homeSide;
               } else {
                  scorer = 1 - GameState.homeSide;
               }

               GameState.triggerEvent(1, 1 - scorer, 0, 0);
               ++GameState.teams[scorer].goals;
               if(focusMode == 0 || focusMode == 1 || focusMode == 10) {
                  GameScreen.centerOn(scorer, 0);
                  GameScreen.centerOn(scorer, 1);
               }

               // Streak ladder: 1 to 3 climb as side 0 leads by more than 1, 2 and 4; 4 to 6 do
               // the same for side 1. A goal that brings the trailing side close enough steps one
               // rung back. For example, at streak 1 a side-1 goal that leaves it one behind
               // resets to 0.
               if(GameState.streak == 0) {
                  GameState.teams[scorer].adjustStreak(-8);
                  if(GameState.teams[scorer].goals - GameState.teams[1 - scorer].goals > 1) {
                     if(scorer == 0) {
                        GameState.streak = 1;
                     } else {
                        GameState.streak = 4;
                     }
                  }
               } else if(GameState.streak == 1) {
                  if(scorer == 0 && GameState.teams[scorer].goals - GameState.teams[1 - scorer].goals > 2) {
                     GameState.teams[scorer].adjustStreak(-8);
                     GameState.streak = 2;
                  } else if(scorer == 1 && GameState.teams[scorer].goals - GameState.teams[1 - scorer].goals > -1) {
                     GameState.teams[scorer].adjustStreak(-7);
                     GameState.streak = 0;
                  }
               } else if(GameState.streak == 2) {
                  if(scorer == 0 && GameState.teams[scorer].goals - GameState.teams[1 - scorer].goals > 4) {
                     GameState.teams[scorer].adjustStreak(-8);
                     GameState.streak = 3;
                  } else if(scorer == 1 && GameState.teams[scorer].goals - GameState.teams[1 - scorer].goals > -3) {
                     GameState.teams[scorer].adjustStreak(-7);
                     GameState.streak = 1;
                  }
               } else if(GameState.streak == 3) {
                  if(scorer == 1 && GameState.teams[scorer].goals - GameState.teams[1 - scorer].goals > -5) {
                     GameState.teams[scorer].adjustStreak(-7);
                     GameState.streak = 2;
                  }
               } else if(GameState.streak == 4) {
                  if(scorer == 1 && GameState.teams[scorer].goals - GameState.teams[1 - scorer].goals > 2) {
                     GameState.teams[scorer].adjustStreak(-8);
                     GameState.streak = 5;
                  } else if(scorer == 0 && GameState.teams[scorer].goals - GameState.teams[1 - scorer].goals > -1) {
                     GameState.teams[scorer].adjustStreak(-7);
                     GameState.streak = 0;
                  }
               } else if(GameState.streak == 5) {
                  if(scorer == 1 && GameState.teams[scorer].goals - GameState.teams[1 - scorer].goals > 4) {
                     GameState.teams[scorer].adjustStreak(-8);
                     GameState.streak = 6;
                  } else if(scorer == 0 && GameState.teams[scorer].goals - GameState.teams[1 - scorer].goals > -3) {
                     GameState.teams[scorer].adjustStreak(-7);
                     GameState.streak = 4;
                  }
               } else if(GameState.streak == 6 && scorer == 0 && GameState.teams[scorer].goals - GameState.teams[1 - scorer].goals > -5) {
                  GameState.teams[scorer].adjustStreak(-7);
                  GameState.streak = 5;
               }

               // `serveState` leaves 0 on any goal (1 for side 0, 2 for side 1) and returns to 0
               // when the other side equalises. Each change flips which team is idle.
               boolean serveChanged = false;
               if(GameState.serveState == 0) {
                  serveChanged = true;
                  if(scorer == 0) {
                     GameState.serveState = 1;
                  } else {
                     GameState.serveState = 2;
                  }
               } else if(GameState.serveState == 1) {
                  if(scorer == 1 && GameState.teams[scorer].goals == GameState.teams[1 - scorer].goals) {
                     serveChanged = true;
                     GameState.serveState = 0;
                  }
               } else if(GameState.serveState == 2 && scorer == 0 && GameState.teams[scorer].goals == GameState.teams[1 - scorer].goals) {
                  serveChanged = true;
                  GameState.serveState = 0;
               }

               if(serveChanged) {
                  GameState.teams[scorer].setIdle(true);
                  GameState.teams[1 - scorer].setIdle(false);
               }

               // After a goal, the scorer's base speed is set to 500 and the other team's to 0,
               // then the clock resets and the event is recorded.
               GameState.teams[scorer].baseSpeed = 500;
               GameState.teams[1 - scorer].baseSpeed = 0;
               GameScreen.resetClock();
               GameScreen.recordEvent(scorer);
               if(!GameScreen.autoMode) {
                  GameScreen.showReplay = true;
                  GameScreen.clockFlag = true;
                  GameScreen.clipFlag = true;
                  GameScreen.hintState = 1;
                  GameScreen.pauseFlag = true;
               }

               // Copies 754 ints of the current snapshot into the scorer's odd row (row 1 for side
               // 0, row 3 for side 1).
               System.arraycopy(GameScreen.snapshotBuf, 0, GameScreen.snapshotRows[scorer * 2 + 1], 0, 754);
               GameState.teams[scorer].seedBonus(20);
               GameState.teams[1 - scorer].applyPenalty(30);
            }
         } else {
            // Being back inside the rectangle clears the counter, so the next exit starts a fresh
            // count.
            outOfPlayTicks = 0;
         }

         // In mode 0, the first bounce is inferred when the target lies on one side of this
         // frame's step, or in `GameScreen` mode 1 when the ball has come to rest on the ground.
         if(focusMode == 0 && !hasBounced) {
            if(GameScreen.sameSide(this.targetX, this.targetY, this.worldX, this.worldY, this.prevX, this.prevY)) {
               hasBounced = true;
               landedFlag = true;
            } else if(GameScreen.mode == 1 && this.velZ <= 0 && this.worldZ <= 0) {
               hasBounced = true;
            }
         }
      } else if(this.type != 102 && this.type != 38) {
         this.worldX += this.velX;
         this.worldY += this.velY;
         this.worldZ += this.velZ;
         if(this.worldZ < 0) {
            this.worldZ = 0;
         }

         Unit unit = (Unit)this;
         // While `isInBounds` holds for the new position, the horizontal move is undone and z
         // keeps its new value.
         if(this.isInBounds()) {
            this.worldX = this.prevX;
            this.worldY = this.prevY;
         }

         if(GameState.formationCheck && this.type == 100 && unit != GameState.anchorUnit) {
         }

         // In `GameState` mode 0, types 100 and 101 accumulate the approximate distance covered
         // this frame.
         if(GameState.mode == 0 && (this.type == 100 || this.type == 101)) {
            unit.distanceAcc += GameScreen.approxLength(((Entity)unit).worldX - ((Entity)unit).prevX, ((Entity)unit).worldY - ((Entity)unit).prevY);
         }

         // Runs only on the frame a unit steps from inside the ±135168 by ±86016 rectangle to
         // outside it. Off-pitch units count only when they are the enemy or focus unit. The
         // position is clamped back to the edge. A unit holding the ball releases it, and the ball
         // is fired 5120 units along the unit's movement direction before the unit stops.
         if((GameState.mode == 0 || GameState.gameStage == 3) && (!unit.offPitch || unit == Unit.enemyUnit || unit == Unit.focusUnit) && (this.worldY > 86016 || this.worldY < -86016 || this.worldX > 135168 || this.worldX < -135168) && this.prevX <= 135168 && this.prevX >= -135168 && this.prevY <= 86016 && this.prevY >= -86016) {
            int direction = Unit.directionOf(this.worldX - this.prevX, this.worldY - this.prevY);
            this.worldX = GameScreen.clamp(this.worldX, -135168, 135168);
            this.worldY = GameScreen.clamp(this.worldY, -86016, 86016);
            if(unit.holdingBall) {
               unit.release();
               Unit.setVelocityFromDir(5120, direction);
               fire(0, player.worldX + Unit.resultX, player.worldY + Unit.resultY, 0, -1, -1);
            }

            unit.stop();
         }
      }
   }

   /**
    * Must run while `player` refers to this entity, because `placeBall` writes through that static
    * field.
    */
   void initSprite() {
      this.sprite = new Animation(GameScreen.sprites[47], 0, 0);
      this.sprite.play(0, -1);
      placeBall(0, 0);
      this.spriteId = 47;
   }

   /**
    * Tests the point against the line from the ball to the path point `ahead` steps past the
    * cursor, within 1280. Modes 6 and 7 have no live path and always return false. `ahead +
    * pathStep` must stay below 200.
    */
   public static boolean nearPath(int pointX, int pointY, int ahead) {
      if(focusMode != 7 && focusMode != 6) {
         int index = ahead + pathStep;
         return GameScreen.lineHitWithin(pointX, pointY, player.worldX, player.worldY, pathX[index], pathY[index], 1280);
      }
      return false;
   }

   /**
    * With `ahead` 0, the segment runs from the ball to the current path point; otherwise it is the
    * path segment ending `ahead` steps past the cursor.
    */
   public static boolean nearPathSegment(int pointX, int pointY, int ahead) {
      if(focusMode != 7 && focusMode != 6) {
         if(ahead == 0) {
            return GameScreen.lineHitWithin(pointX, pointY, player.worldX, player.worldY, pathX[pathStep], pathY[pathStep], 1280);
         }
         int index = ahead + pathStep;
         return GameScreen.lineHitWithin(pointX, pointY, pathX[index - 1], pathY[index - 1], pathX[index], pathY[index], 1280);
      }
      return false;
   }

   /**
    * x is compared by magnitude, so both ends count. The inner limit has 10 extra fixed-point
    * units beyond `lookAhead << 8`.
    */
   public static boolean isInArena() {
      return Math.abs(player.worldX) > (GameScreen.lookAhead << 8) + 10 && Math.abs(player.worldX) < GameScreen.panelTotalX << 8 && player.worldY > GameScreen.boundLeft << 8 && player.worldY < GameScreen.boundRight << 8 && player.worldZ < GameScreen.boundTop << 8;
   }

   /**
    * `<<` binds looser than `+` and `-`, so this shifts `lookAhead + 2` and `boundLeft - 10` as
    * whole values. The region is therefore 2 units deeper and 10 units wider on each side than
    * `isInArena`.
    */
   public boolean isInBounds() {
      return Math.abs(this.worldX) > GameScreen.lookAhead + 2 << 8 && Math.abs(this.worldX) < GameScreen.panelTotalX << 8 && this.worldY > GameScreen.boundLeft - 10 << 8 && this.worldY < GameScreen.boundRight + 10 << 8 && this.worldZ < GameScreen.boundTop << 8;
   }

   /**
    * Uses different rules on each x half: on the positive side it checks the inner `lookAhead`
    * limit, and on the negative side the outer panel limit.
    */
   public static boolean isOutOfArea() {
      if(player.worldX > 0) {
         return player.worldX <= GameScreen.lookAhead << 8 || player.worldZ > GameScreen.boundTop << 8 || player.worldY > GameScreen.boundRight << 8;
      }
      return player.worldX < -GameScreen.panelTotalX << 8 || player.worldY > GameScreen.boundRight << 8 || player.worldZ > GameScreen.boundTop << 8;
   }

   // Fills the path arrays with the ball's predicted flight, optionally bent into a curve,
   // then restores the ball's own state.
   public static void simulatePath(int curvePercent, int curveSide) {
      // The simulation steps the real ball object, so every field that `applyGravity` touches is
      // saved here and restored at the end.
      int startX = player.worldX;
      int startY = player.worldY;
      int startZ = player.worldZ;
      int startVelX = player.velX;
      int startVelY = player.velY;
      int startVelZ = player.velZ;
      int startAccelX = player.accelX;
      int startAccelY = player.accelY;
      int startDrag = player.drag;
      boolean savedLanded = landedFlag;
      boolean savedBounced = hasBounced;
      GameState.pendingSide = -1;
      int endStep = -1;
      int step = 0;

      // Flight phase: each airborne step records the position and flags. The loop ends on the
      // first step below ground, or in mode 2 with a curve once the aim height and x are reached.
      // `endStep` stays -1 if 200 steps pass without either.
      while(step < 200) {
         hasBounced = false;
         landedFlag = false;
         player.applyGravity();
         player.worldX += player.velX;
         player.worldY += player.velY;
         player.worldZ += player.velZ;
         if(step < 5 && Unit.focusUnit == null) {
            player.worldX -= player.velX * startDamping[step] / 100;
            player.worldY -= player.velY * startDamping[step] / 100;
         }

         // In mode 2 with a curve, the flight is cut at the aim point: the height must reach the
         // target and x must pass the target in the direction away from the start side.
         if(focusMode == 2 && curvePercent > 0 && player.worldZ >= player.targetZ && (startX > 0?player.worldX >= player.targetX:player.worldX <= player.targetX)) {
            endStep = step;
            pathX[step] = player.worldX;
            pathY[step] = player.worldY;
            pathZ[step] = player.worldZ;
            pathBounced[step] = hasBounced;
            pathLanded[step] = landedFlag;
            break;
         }

         if(player.worldZ >= 0) {
            pathX[step] = player.worldX;
            pathY[step] = player.worldY;
            pathZ[step] = player.worldZ;
            pathBounced[step] = hasBounced;
            pathLanded[step] = landedFlag;
            ++step;
            continue;
         }

         // The ground hit is recorded at z 0. In modes 10 and 1 this spot becomes the new target.
         player.worldZ = 0;
         endStep = step;
         pathX[step] = player.worldX;
         pathY[step] = player.worldY;
         pathZ[step] = player.worldZ;
         pathBounced[step] = hasBounced;
         pathLanded[step] = landedFlag;
         if(focusMode == 10 || focusMode == 1) {
            player.targetX = player.worldX;
            player.targetY = player.worldY;
         }
         break;
      }

      if(curvePercent > 0 && endStep != -1) {
         // When no side is given, mode 2 picks ±1 at random. Otherwise the side comes from the
         // start quadrant: past ±131328 by ±82176 near a corner one way, anywhere else the other.
         if(curveSide == 0) {
            if(focusMode == 2) {
               curveSide = (GameScreen.randomInRange(0, 1) << 1) - 1;
            } else if(startX > 0) {
               if(startY > 0) {
                  if(startX > 131328 && startY > 82176) {
                     curveSide = -1;
                  } else {
                     curveSide = 1;
                  }
               } else if(startX > 131328 && startY < -82176) {
                  curveSide = 1;
               } else {
                  curveSide = -1;
               }
            } else if(startY > 0) {
               if(startX < -131328 && startY > 82176) {
                  curveSide = 1;
               } else {
                  curveSide = -1;
               }
            } else if(startX < -131328 && startY < -82176) {
               curveSide = -1;
            } else {
               curveSide = 1;
            }
         }

         // The chord is the straight flight length projected on the direction; `curvePercent` sets
         // the arc radius as a share of it. The `>> 8` before each product keeps squares within
         // int range. For example, chord 25600 at 100 percent gives radius 25600 and centerOffset
         // 12800.
         int chord = Math.abs(((pathX[endStep] - startX) * dirX >> 8) + ((pathY[endStep] - startY) * dirY >> 8));
         int radius = curvePercent * chord / 100;
         int centerOffset = radius - chord / 2;
         int centerHeight = GameScreen.integerSqrt((radius >> 8) * radius - (chord >> 8) * chord / 4);

         // Each path point is moved onto the arc. Its along-chord coordinate picks the arc height,
         // and the point is rotated back into world axes on the chosen side.
         for(int index = 0; index <= endStep; ++index) {
            int px = pathX[index];
            int py = pathY[index];
            int along = ((px - startX) * dirX >> 8) + ((py - startY) * dirY >> 8) + centerOffset;
            int across = GameScreen.integerSqrt(2 * (along >> 8) * radius - (along >> 8) * along);
            int newX = ((along - centerOffset) * dirX >> 8) - ((across - centerHeight) * (curveSide * dirY) >> 8) + startX;
            int newY = ((along - centerOffset) * (curveSide * dirY) >> 8) + ((across - centerHeight) * dirX >> 8) + curveSide * startY;
            pathX[index] = newX;
            pathY[index] = curveSide * newY;
         }

         // The direction and velocity are realigned with the last arc segment at the same
         // horizontal speed, and the ball continues from the arc's end point.
         if(endStep > 0) {
            int dx = pathX[endStep] - pathX[endStep - 1];
            int dy = pathY[endStep] - pathY[endStep - 1];
            int length = GameScreen.approxLength(dx, dy);
            dirX = (dx << 8) / length;
            dirY = (dy << 8) / length;
            int speed = GameScreen.approxLength(player.velX, player.velY);
            player.velX = dirX * speed >> 8;
            player.velY = dirY * speed >> 8;
            player.worldX = pathX[endStep];
            player.worldY = pathY[endStep];
            player.worldZ = pathZ[endStep];
         } else {
            dirX = 0;
            dirY = 0;
            player.velX = 0;
            player.velY = 0;
         }
      }

      // Roll phase after landing: steps continue from the landing state until step 199 or until
      // the ball stops.
      if(endStep != -1) {
         for(int index = endStep + 1; index < 200; ++index) {
            // A clamped mode-0 shot that has slowed to 1024 or less retargets to its current spot,
            // once.
            if(focusMode == 0 && clamped && GameScreen.approxLength(player.velX, player.velY) <= 1024) {
               player.targetX = player.worldX;
               player.targetY = player.worldY;
               clamped = false;
            }

            // Once stopped, the last moving point is repeated for up to 10 entries. The reads at
            // `pathStep + 9` in `update` and `predictLanding` then find a resting position instead
            // of stale data.
            if(player.velX == 0 && player.velY == 0 && player.velZ == 0) {
               int stopStep = index;

               for(; index < stopStep + 10 && index < 200; ++index) {
                  pathX[index] = pathX[stopStep - 1];
                  pathY[index] = pathY[stopStep - 1];
                  pathZ[index] = pathZ[stopStep - 1];
                  pathBounced[index] = hasBounced;
                  pathLanded[index] = landedFlag;
               }
               break;
            }

            hasBounced = false;
            landedFlag = false;
            player.applyGravity();
            player.worldX += player.velX;
            player.worldY += player.velY;
            player.worldZ += player.velZ;
            if(player.worldZ < 0) {
               player.worldZ = 0;
            }

            pathX[index] = player.worldX;
            pathY[index] = player.worldY;
            pathZ[index] = player.worldZ;
            pathBounced[index] = hasBounced;
            pathLanded[index] = landedFlag;
         }
      }

      player.worldX = startX;
      player.worldY = startY;
      player.worldZ = startZ;
      player.velX = startVelX;
      player.velY = startVelY;
      player.velZ = startVelZ;
      player.accelX = startAccelX;
      player.accelY = startAccelY;
      player.drag = startDrag;
      landedFlag = savedLanded;
      hasBounced = savedBounced;
      // Resetting the cursor with `stepBase` -1 makes the next `updatePosition` start the new path
      // from step 0 and take a new baseline.
      stepBase = -1;
      pathStep = 0;
      pathPos = 0;
   }

   // Checks whether this step crosses the plane at value on the given axis inside the given
   // rectangle; if so, moves the position next to the crossing point.
   public boolean clipToLine(int axis, int value, int lineMin0, int lineMax0, int lineMax1, int lineMin1) {
      // Axis selects the plane: 1 is z = value with (x, y) in-plane, 2 is y = value with (x, z),
      // and 3 is x = value with (y, z). The candidate end point never goes below ground.
      int pt0X;
      int pt0Y;
      int pt0Z;
      int pt1X;
      int pt1Y;
      int pt1Z;
      if(axis == 1) {
         pt0X = this.worldX;
         pt0Y = this.worldY;
         pt0Z = this.worldZ;
         pt1X = this.worldX + this.velX;
         pt1Y = this.worldY + this.velY;
         pt1Z = this.worldZ + this.velZ;
         if(pt1Z < 0) {
            pt1Z = 0;
         }
      } else if(axis == 2) {
         pt0X = this.worldX;
         pt0Y = this.worldZ;
         pt0Z = this.worldY;
         pt1X = this.worldX + this.velX;
         pt1Y = this.worldZ + this.velZ;
         pt1Z = this.worldY + this.velY;
         if(pt1Y < 0) {
            pt1Y = 0;
         }
      } else {
         pt0X = this.worldY;
         pt0Y = this.worldZ;
         pt0Z = this.worldX;
         pt1X = this.worldY + this.velY;
         pt1Y = this.worldZ + this.velZ;
         pt1Z = this.worldX + this.velX;
         if(pt1Y < 0) {
            pt1Y = 0;
         }
      }

      int hitA;
      int hitB;
      // A start exactly on the plane hits at the start point without interpolation.
      if(pt0Z == value) {
         hitA = pt0X;
         hitB = pt0Y;
      } else {
         // No hit unless the step's start and end straddle the plane value.
         if((pt0Z > value || pt1Z < value) && (pt0Z < value || pt1Z > value)) {
            return false;
         }

         int span = pt1Z - pt0Z;
         // Linear interpolation on inputs shifted down by 8, so the result loses its low 8 bits.
         // For example, z from 0 to 512 across value 256 with x from 0 to 1024 gives (0 + 4 * 256)
         // / 512 = 2, then 512.
         hitA = ((pt0X >> 8) * (pt1Z - value) + (pt1X >> 8) * (value - pt0Z)) / span << 8;
         hitB = ((pt0Y >> 8) * (pt1Z - value) + (pt1Y >> 8) * (value - pt0Z)) / span << 8;
      }

      // On a hit inside the rectangle, every coordinate is moved one unit away from the crossing
      // on the side it came from, so the next test does not hit the same plane again.
      if(hitA >= lineMin0 && hitA <= lineMax0 && hitB <= lineMax1 && hitB >= lineMin1) {
         if(axis == 1) {
            if(this.worldX < hitA) {
               this.worldX = hitA - 1;
            } else {
               this.worldX = hitA + 1;
            }

            if(this.worldY < hitB) {
               this.worldY = hitB - 1;
            } else {
               this.worldY = hitB + 1;
            }

            if(this.worldZ < value) {
               this.worldZ = value - 1;
            } else {
               this.worldZ = value + 1;
            }
         } else if(axis == 2) {
            if(this.worldX < hitA) {
               this.worldX = hitA - 1;
            } else {
               this.worldX = hitA + 1;
            }

            if(this.worldZ < hitB) {
               this.worldZ = hitB - 1;
            } else {
               this.worldZ = hitB + 1;
            }

            if(this.worldY < value) {
               player.worldY = value - 1;
            } else {
               player.worldY = value + 1;
            }
         } else {
            if(this.worldY < hitA) {
               this.worldY = hitA - 1;
            } else {
               this.worldY = hitA + 1;
            }

            if(this.worldZ < hitB) {
               this.worldZ = hitB - 1;
            } else {
               this.worldZ = hitB + 1;
            }

            if(this.worldX < value) {
               player.worldX = value - 1;
            } else {
               player.worldX = value + 1;
            }
         }

         return true;
      }
      return false;
   }

   private void handleWallBounce() {
      // The goal area is handled on the positive side; mirror when the ball is on the other side.
      boolean flipped = this.worldX < 0;
      // This flip is undone after the loop, including the path entry at the cursor, so callers see
      // unmirrored values.
      if(flipped) {
         this.velX = -this.velX;
         this.worldX = -this.worldX;
         dirX = -dirX;
         pathX[pathStep] = -pathX[pathStep];
      }

      hitSide = -1;
      // `insideArena` latches once the ball enters the arena, so the back plane then stays at
      // `panelTotalX`; before that, the copied width is used.
      int innerRight = GameScreen.panelTotalX << 8;
      if(!insideArena) {
         if(isInArena()) {
            insideArena = true;
            innerRight = GameScreen.panelTotalX << 8;
         } else {
            innerRight = GameScreen.panelTotalXCopy << 8;
         }
      }

      // Keeps testing planes while the ball is within 12032 of the `lookAhead` line and either
      // past it or moving outward. Each hit reflects the velocity and continues, so a corner can
      // bounce twice in one frame; a pass with no hit breaks.
      while(this.worldX > (GameScreen.lookAhead << 8) - 12032 && (this.worldX >= GameScreen.lookAhead << 8 || this.velX >= 0)) {
         // Touching the two narrow strips near the lateral bounds, or the lower band of the
         // `lookAhead` plane, only sets `postHit` and does not bounce.
         if(this.velX > 0 && (this.clipToLine(3, GameScreen.lookAhead << 8, (GameScreen.boundLeft << 8) + (GameScreen.margin << 7), (GameScreen.boundLeft << 8) + (GameScreen.margin << 7) + 7680, GameScreen.boundTop << 8, 0) || this.clipToLine(3, GameScreen.lookAhead << 8, (GameScreen.boundRight << 8) - (GameScreen.margin << 7) - 7680, (GameScreen.boundRight << 8) - (GameScreen.margin << 7), GameScreen.boundTop << 8, 0) || this.clipToLine(3, GameScreen.lookAhead << 8, GameScreen.boundLeft << 8, GameScreen.boundRight << 8, GameScreen.boundTop << 8, 5120))) {
            postHit = true;
         }

         // Side planes reflect y: left with scale 16, right with 128. Either sets `hitSide` to 0
         // or 1.
         if(this.clipToLine(2, GameScreen.boundLeft << 8, (GameScreen.lookAhead << 8) + (GameScreen.margin << 7) - clearance, innerRight + clearance, GameScreen.boundTop << 8, 0)) {
            applyImpulse(2, GameScreen.boundLeft, 16);
            hitSide = 0;
            continue;
         }

         if(this.clipToLine(2, GameScreen.boundRight << 8, (GameScreen.lookAhead << 8) + (GameScreen.margin << 7) - clearance, innerRight + clearance, GameScreen.boundTop << 8, 0)) {
            applyImpulse(2, GameScreen.boundRight, 128);
            hitSide = 1;
            continue;
         }

         int floorHit = 0;
         // The top plane reflects z. An upward-moving ball keeps testing with scale 16; otherwise
         // it keeps full speed (256) and goes on to the final break.
         if(this.clipToLine(1, GameScreen.boundTop << 8, (GameScreen.lookAhead << 8) + (GameScreen.margin << 7), innerRight, (GameScreen.boundRight << 8) + (GameScreen.margin << 8), (GameScreen.boundLeft << 8) - (GameScreen.margin << 8))) {
            if(this.velZ > 0) {
               applyImpulse(1, GameScreen.boundTop, 16);
               hitSide = 2;
               continue;
            }

            applyImpulse(1, GameScreen.boundTop, 256);
            hitSide = 2;
         } else {
            // `floorHit` is always 0 here, so the back plane test runs whenever the top plane
            // missed.
            if(floorHit == 0 && this.clipToLine(3, innerRight, GameScreen.boundLeft << 8, GameScreen.boundRight << 8, GameScreen.boundTop << 8, 0)) {
               applyImpulse(3, innerRight, 16);
               hitSide = 2;
               continue;
            }

            // A front-plane hit near the top gives a random rebound. velX keeps or flips its sign
            // within half its size, velZ takes the rest of the original length with a random sign,
            // and a target animation and cue 17 play.
            if(this.velX > 0 && this.clipToLine(3, GameScreen.lookAhead << 8, GameScreen.boundLeft << 8, GameScreen.boundRight << 8, (GameScreen.boundTop << 8) + (GameScreen.margin << 7), (GameScreen.boundTop << 8) - (GameScreen.margin << 7))) {
               applyImpulse(3, GameScreen.lookAhead, 128);
               GameScreen.projectIsometric(player.worldX, player.worldY, player.worldZ);
               target2.offsetX = GameScreen.projectedX;
               target2.offsetY = GameScreen.projectedY;
               GameScreen.cameraMoved = true;
               target2.setAnimation(1, true);
               hitSide = 2;
               int len = GameScreen.approxLength(this.velX, this.velZ);
               if(GameScreen.randomInRange(0, 1) == 0) {
                  this.velX = GameScreen.randomInRange(this.velX, this.velX >> 1);
               } else {
                  this.velX = GameScreen.randomInRange(-this.velX, this.velX >> 1);
               }

               this.velZ = len - Math.abs(this.velX);
               if(GameScreen.randomInRange(0, 1) == 0) {
                  this.velZ = -this.velZ;
               }

               Unit.normalize(256, player.velX, player.velY);
               dirX = Unit.resultX;
               dirY = Unit.resultY;
               // When the next step would stay at or behind the `lookAhead` line, the ball is
               // placed one unit in front of it.
               if(this.velX > 0 && this.worldX + player.velX >> 8 <= GameScreen.lookAhead) {
                  this.worldX = GameScreen.lookAhead + 1 << 8;
               }

               GameScreen.triggerCue(17);
               continue;
            }

            // Hits around the two lateral edges of the front plane split the horizontal speed
            // randomly between x and y and report which edge was struck.
            if(this.velX > 0 && (this.clipToLine(3, GameScreen.lookAhead << 8, (GameScreen.boundLeft << 8) - (GameScreen.margin << 7), (GameScreen.boundLeft << 8) + (GameScreen.margin << 7), GameScreen.boundTop << 8, 0) || this.clipToLine(3, GameScreen.lookAhead << 8, (GameScreen.boundRight << 8) - (GameScreen.margin << 7), (GameScreen.boundRight << 8) + (GameScreen.margin << 7), GameScreen.boundTop << 8, 0))) {
               applyImpulse(3, GameScreen.lookAhead, 128);
               GameScreen.projectIsometric(player.worldX, player.worldY, player.worldZ);
               target2.offsetX = GameScreen.projectedX;
               target2.offsetY = GameScreen.projectedY;
               GameScreen.cameraMoved = true;
               target2.setAnimation(1, true);
               if(this.clipToLine(3, GameScreen.lookAhead << 8, (GameScreen.boundLeft << 8) - (GameScreen.margin << 7), (GameScreen.boundLeft << 8) + (GameScreen.margin << 7), GameScreen.boundTop << 8, 0)) {
                  hitSide = 0;
               } else {
                  hitSide = 1;
               }

               int len = GameScreen.approxLength(this.velX, this.velY);
               if(GameScreen.randomInRange(0, 1) == 0) {
                  this.velX = -this.velX;
               }

               this.velY = len - Math.abs(this.velX);
               if(GameScreen.randomInRange(0, 1) == 0) {
                  this.velY = -this.velY;
               }

               Unit.normalize(256, player.velX, player.velY);
               dirX = Unit.resultX;
               dirY = Unit.resultY;
               if(this.velX > 0 && this.worldX + player.velX >> 8 <= GameScreen.lookAhead) {
                  this.worldX = GameScreen.lookAhead + 1 << 8;
               }

               GameScreen.triggerCue(17);
               continue;
            }
         }
         break;
      }

      if(flipped) {
         this.velX = -this.velX;
         this.worldX = -this.worldX;
         dirX = -dirX;
         pathX[pathStep] = -pathX[pathStep];
      }

      // Any bounce invalidates the stored path, so it is rebuilt from the new velocity with no
      // curve.
      if(hitSide != -1) {
         simulatePath(-1, 0);
      }

      // The net animation is chosen from the hit: base 2, 12 for side 0 and 14 for side 1. It adds
      // 1 on the positive-x side and 4 per mode; for example, side 1 on the positive side in mode
      // 1 gives 19.
      if(hitSide != -1) {
         Entity net = this.worldX < 0?turret2:turret1;
         int anim = 2;
         if(hitSide == 0) {
            anim = 12;
         } else if(hitSide == 1) {
            anim = 14;
         }

         net.setAnimation(anim + (this.worldX < 0?0:1) + GameScreen.mode * 4, true, false);
      }

   }

   /**
    * Tests at most one outer boundary plane, chosen by direction and position. On a hit the ball
    * bounces with half scale and the path is rebuilt.
    */
   void checkBoundary() {
      if(this.velY > 0 && this.worldY > 86016 && this.clipToLine(2, GameScreen.boundTopLeft << 8, GameScreen.linkMinX << 8, GameScreen.linkMaxX << 8, GameScreen.linkMaxY << 8, 0)) {
         applyImpulse(2, GameScreen.boundTopLeft, 128);
         simulatePath(-1, 0);
      } else if(this.velY < 0 && this.worldY < -86016 && this.clipToLine(2, GameScreen.linkRight << 8, GameScreen.linkAnchorX << 8, GameScreen.linkAnchorY << 8, GameScreen.linkMaxY << 8, 0)) {
         applyImpulse(2, GameScreen.linkRight, 128);
         simulatePath(-1, 0);
      } else if(this.velX > 0 && this.worldX > 135168 && this.clipToLine(3, GameScreen.linkLeft << 8, GameScreen.linkTop << 8, GameScreen.linkBottom << 8, GameScreen.linkMaxY << 8, 0)) {
         applyImpulse(3, GameScreen.linkLeft, 128);
         simulatePath(-1, 0);
      } else if(this.velX < 0 && this.worldX < -86016 && this.clipToLine(3, GameScreen.linkSlotA + 11 << 8, GameScreen.linkSlotB << 8, GameScreen.linkSlotC << 8, GameScreen.linkMaxY << 8, 0)) {
         applyImpulse(3, GameScreen.linkSlotA, 128);
         simulatePath(-1, 0);
      }
   }

   // Each zone entry takes 10 slots in the command buffer; slot 0 holds the zone type.
   void checkZones() {
      // Type 0 entries read slots 2 to 5, and types 1 and 3 read slots 1, 3, 6 and 7. Other type
      // values are skipped. The first hit bounces the ball, rebuilds the path and ends the scan.
      if(commandCount <= 0) {
         return;
      }
      for(int entryIdx = 0; entryIdx < commandCount; entryIdx += 10) {
         int zoneType = commandBuffer[entryIdx];
         if(zoneType == 0) {
            int zoneX = commandBuffer[entryIdx + 2];
            int zoneMinA = commandBuffer[entryIdx + 4];
            int zoneMaxA = commandBuffer[entryIdx + 5];
            int zoneBound = commandBuffer[entryIdx + 3];
            if(Math.abs(this.velY) > 0 && this.worldY < -86016 && this.clipToLine(2, zoneX, zoneMinA, zoneMaxA, zoneBound, 0)) {
               applyImpulse(2, zoneX, 128);
               simulatePath(-1, 0);
               return;
            }
         } else if(zoneType == 1) {
            int zoneX = commandBuffer[entryIdx + 1];
            int zoneMaxB = commandBuffer[entryIdx + 7];
            int zoneMinB = commandBuffer[entryIdx + 6];
            int zoneBound = commandBuffer[entryIdx + 3];
            if(Math.abs(this.velX) > 0 && this.worldX < -135168 && this.clipToLine(3, zoneX, zoneMinB, zoneMaxB, zoneBound, 0)) {
               applyImpulse(3, zoneX, 128);
               simulatePath(-1, 0);
               return;
            }
         } else if(zoneType == 3) {
            int zoneX = commandBuffer[entryIdx + 1];
            int zoneMinC = commandBuffer[entryIdx + 6];
            int zoneMaxC = commandBuffer[entryIdx + 7];
            int zoneBound = commandBuffer[entryIdx + 3];
            if(Math.abs(this.velX) > 0 && this.worldX > 135168 && this.clipToLine(3, zoneX, zoneMinC, zoneMaxC, zoneBound, 0)) {
               applyImpulse(3, zoneX, 128);
               simulatePath(-1, 0);
               return;
            }
         }
      }
   }

   private void updateSpeed() {
      int friction;
      // A slow ball (horizontal length 1024 or less) uses rolling friction 32, or 24 in mode 4.
      // This does not apply in mode 5, or in modes 1 and 10 before the first bounce; those cases
      // use ground or air friction by height.
      if(GameScreen.approxLength(this.velX, this.velY) <= 1024 && (focusMode != 1 && focusMode != 10 || hasBounced) && focusMode != 5) {
         friction = focusMode == 4?24:32;
      } else {
         friction = this.worldZ <= 0?groundFriction:airFriction;
         // Clamped shots in modes 2 and 9 keep 60 percent friction once past the target's x
         // magnitude, so they travel further.
         if((focusMode == 2 || focusMode == 9) && clamped && Math.abs(this.worldX) > Math.abs(this.targetX)) {
            friction = friction * 6 / 10;
         }
      }

      // Friction points along the unit direction vector; for example, dirX 256 with friction 32
      // gives accelX 32. `GameScreen` mode 1 then raises it by a tenth, and mode 2 lowers it by a
      // tenth.
      this.accelX = clampFriction(dirX * friction >> 8);
      this.accelY = clampFriction(dirY * friction >> 8);
      if(GameScreen.mode == 1) {
         this.accelX = this.accelX * 11 / 10;
         this.accelY = this.accelY * 11 / 10;
      } else if(GameScreen.mode == 2) {
         this.accelX = this.accelX * 9 / 10;
         this.accelY = this.accelY * 9 / 10;
      }

   }

   // Keeps the friction step from getting too small once the ball rolls.
   private static int clampFriction(int value) {
      // The minimum applies after a bounce or in any mode other than 0, 1 and 10. Zero counts as
      // non-negative, so for example 0 and 5 both become 16 and -3 becomes -16 (12 and -12 in mode
      // 4).
      if(hasBounced || focusMode != 1 && focusMode != 10 && focusMode != 0) {
         if(focusMode == 4) {
            if(value >= 0 && value < 12) {
               return 12;
            }
            if(value < 0 && value > -12) {
               return -12;
            }
         } else {
            if(value >= 0 && value < 16) {
               return 16;
            }
            if(value < 0 && value > -16) {
               return -16;
            }
         }
      }
      return value;
   }

   /**
    * Stops an axis instead of reversing it. With dirX positive, velX 20 and accelX 32, velX
    * becomes 0 rather than -12.
    */
   private void applyFriction() {
      if(dirX >= 0 && this.velX <= this.accelX || dirX <= 0 && this.velX >= this.accelX) {
         this.velX = 0;
      } else {
         this.velX -= this.accelX;
      }

      if(dirY >= 0 && this.velY <= this.accelY || dirY <= 0 && this.velY >= this.accelY) {
         this.velY = 0;
      } else {
         this.velY -= this.accelY;
      }
   }

   /**
    * While the ball is airborne outside mode 0, it is stepped forward on a copy of its state until
    * it reaches the ground, and the target takes the landing x and y. Otherwise the target is the
    * path point 9 steps ahead. Either way `landedFlag` is cleared so the prediction runs once per
    * request.
    */
   private void predictLanding() {
      if(focusMode != 0 && (this.worldZ > 0 || this.velZ != 0)) {
         int startX = this.worldX;
         int startY = this.worldY;
         int startZ = this.worldZ;
         int startVX = this.velX;
         int startVY = this.velY;
         int startVZ = this.velZ;
         this.worldX += this.velX;
         this.worldY += this.velY;
         this.worldZ += this.velZ;
         // The first step uses air friction along the direction; `updateSpeed` then recomputes
         // friction each loop step.
         this.accelX = dirX * airFriction >> 8;
         this.accelY = dirY * airFriction >> 8;

         while(this.worldZ > 0) {
            this.velZ -= this.drag;
            this.updateSpeed();
            this.applyFriction();
            this.worldX += this.velX;
            this.worldY += this.velY;
            this.worldZ += this.velZ;
         }

         this.targetX = this.worldX;
         this.targetY = this.worldY;
         this.worldX = startX;
         this.worldY = startY;
         this.worldZ = startZ;
         // Velocity and position are restored; `accelX`/`accelY` keep the values from the last
         // predicted step.
         this.velX = startVX;
         this.velY = startVY;
         this.velZ = startVZ;
      } else {
         this.targetX = pathX[pathStep + 10 - 1];
         this.targetY = pathY[pathStep + 10 - 1];
      }

      landedFlag = false;
   }

   /**
    * Called once per physics step. Landing, bouncing or falling is handled first, then friction.
    */
   private void applyGravity() {
      // A landing with a downward speed no faster than 256 stops vertical motion. Outside modes 0
      // and 5 it also flags the landing.
      if(this.velZ < 0 && this.worldZ <= 0) {
         if(focusMode == 0?this.velZ >= -256:this.velZ >= -256) {
            this.worldZ = 0;
            this.velZ = 0;
            if(focusMode != 0 && focusMode != 5) {
               landedFlag = true;
            }
         } else {
            // Otherwise the ball bounces back up with a fraction of its speed: a quarter outside
            // `GameScreen` mode 0, a third in modes 2 and 9 with choiceIndex 3 or more, otherwise
            // half. For example, velZ -1024 with half becomes 512.
            if(GameScreen.mode != 0) {
               this.velZ = -(this.velZ >> 2);
            } else if(focusMode != 2 && focusMode != 9 || Unit.choiceIndex < 3) {
               this.velZ = -(this.velZ >> 1);
            } else {
               this.velZ = -(this.velZ / 3);
            }

            if(focusMode != 0 && focusMode != 5) {
               int kick;
               if(focusMode != 1 && focusMode != 10) {
                  // The bounce also pushes the ball along its direction. For example, velZ 512
                  // gives a kick of 128, or 64 in modes 1 and 10; with dirX 256 that adds 128 to
                  // velX.
                  kick = this.velZ >> 2;
               } else {
                  kick = this.velZ >> 3;
               }

               this.velX += dirX * kick >> 8;
               this.velY += dirY * kick >> 8;
               hasBounced = true;
               landedFlag = true;
            }
         }
      } else if(this.worldZ != 0 || this.velZ != 0) {
         // A clamped mode-9 ball falling past the target's x magnitude uses 60 percent of the
         // drag.
         if(focusMode == 9 && clamped && this.velZ < 0 && Math.abs(this.worldX) > Math.abs(this.targetX)) {
            this.velZ -= this.drag * 6 / 10;
         } else {
            this.velZ -= this.drag;
         }
      }

      this.updateSpeed();
      this.applyFriction();
   }

   /**
    * Runs after `move` each frame and prepares the velocity for the next one. It records skid
    * marks, applies the physics for the current mode, and rebuilds the trail from the previous
    * position.
    */
   public void update() {
      // Skid marks are recorded only in `GameScreen` mode 1 while the ball rolls on the ground;
      // the fourth mark overwrites the first.
      if(GameScreen.mode == 1 && (this.velX != 0 || this.velY != 0) && this.worldZ == 0) {
         GameScreen.projectIsometric(this.worldX, this.worldY, this.worldZ);
         skidMarks[skidIndex * 3 + 0] = GameScreen.projectedX;
         skidMarks[skidIndex * 3 + 1] = GameScreen.projectedY;
         skidMarks[skidIndex * 3 + 2] = 0;
         skidIndex = (skidIndex + 1) % 4;
      }

      physics: {
         switch(focusMode) {
         case 0:
            // In mode 0 after the first bounce, every 10th tick compares the target with the path
            // point 9 ahead. A gap over 1280 requests a new landing prediction.
            if(hasBounced) {
               ++settleTicks;
               if(!landedFlag && settleTicks == 10) {
                  if(GameScreen.approxLength(this.targetX - pathX[pathStep + 10 - 1], this.targetY - pathY[pathStep + 10 - 1]) > 1280) {
                     landedFlag = true;
                  }

                  settleTicks = 0;
               }
            }
            break;
         case 1:
         case 2:
         case 3:
         case 4:
         case 5:
         case 9:
         case 10:
            break;
         // At rest the target follows the ball, and all physics is skipped.
         case 6:
            this.targetX = this.worldX;
            this.targetY = this.worldY;
            break physics;
         // Mode 7 slows each axis by its own accel and stops the axis when the product test shows
         // the next subtraction would flip the velocity's sign relative to the accel. Gravity
         // applies only above ground, and full stop returns to mode 6.
         case 7:
            if((this.velX - this.accelX) * this.accelX >= 0) {
               this.velX -= this.accelX;
            } else {
               this.velX = 0;
            }

            if((this.velY - this.accelY) * this.accelY >= 0) {
               this.velY -= this.accelY;
            } else {
               this.velY = 0;
            }

            if(this.worldZ > 0) {
               this.velZ -= this.drag;
            } else {
               this.velZ = 0;
            }

            if(this.velX == 0 && this.velY == 0 && this.velZ == 0) {
               this.worldZ = 0;
               focusMode = 6;
            }
            break physics;
         default:
            break physics;
         }

         // Path modes follow a fixed order. The velocity that follows the path comes first, then
         // the stored path flags. Only after that come the plane, boundary and zone tests that can
         // replace the path, and finally a landing prediction if one was requested.
         this.computeOffsets();
         hasBounced |= pathBounced[pathStep];
         landedFlag |= pathLanded[pathStep];
         this.handleWallBounce();
         this.checkZones();
         this.checkBoundary();
         if(landedFlag) {
            this.predictLanding();
         }

         // A ball with no velocity left is grounded and returns to mode 6.
         if(this.velX == 0 && this.velY == 0 && this.velZ == 0) {
            this.worldZ = 0;
            focusMode = 6;
         }
      }

      if(this.velX == 0 && this.velY == 0 && this.velZ == 0) {
         moving = false;
      } else {
         moving = true;
         // Trail spacing is half the trail length (3) normally and the full length (7) in modes 2
         // and 9, so shots keep their points closer together.
         int spacing = trailLength / 2;
         if(focusMode == 2) {
            spacing = trailLength;
         }

         if(focusMode == 9) {
            spacing = trailLength;
         }

         // The points step back from the current position by equal parts of the last move. With
         // spacing 3 and an x move of 800, they sit 200, 400, 600 and so on behind.
         for(int point = 0; point < trailLength; ++point) {
            trail[point * trailStride + 0] = this.worldX - (this.worldX - this.prevX) / (spacing + 1) * (point + 1);
            trail[point * trailStride + 1] = this.worldY - (this.worldY - this.prevY) / (spacing + 1) * (point + 1);
            trail[point * trailStride + 2] = this.worldZ - (this.worldZ - this.prevZ) / (spacing + 1) * (point + 1);
         }
      }
   }

   /**
    * Also sets mode 6, so nothing moves the ball until a shot or carry starts.
    */
   public static void placeBall(int x, int y) {
      player.worldX = x;
      player.worldY = y;
      player.worldZ = 0;
      player.velX = 0;
      player.velY = 0;
      player.velZ = 0;
      focusMode = 6;
   }

   /**
    * While the hold lasts, the ball is steered toward a point 1280 in front of the unit plus its
    * velocity, over the frames remaining. After that it matches the unit's horizontal velocity,
    * never moves upward, and in `GameState` mode 0 sits in front of the unit.
    */
   protected static void carry(Unit unit) {
      if(GameCanvas.resumeCounter < holdUntil) {
         int remaining = (int)(holdUntil - GameCanvas.resumeCounter);
         Unit.setVelocityFromDir(1280, unit.facing);
         setTarget(((Entity)unit).worldX + Unit.resultX + ((Entity)unit).velX, ((Entity)unit).worldY + Unit.resultY + ((Entity)unit).velY, remaining);
         return;
      }

      player.velX = ((Entity)unit).velX;
      player.velY = ((Entity)unit).velY;
      if(player.velZ > 0) {
         player.velZ = -player.velZ;
      }

      player.accelX = 0;
      player.accelY = 0;
      // An idle unit keeps the ball 1280 ahead. Otherwise a 12-tick cycle of `frameTick` varies
      // the lead distance: 2304, 2560, 2304, 2048.
      if(unit.actionState == 0) {
         Unit.setVelocityFromDir(1280, unit.facing);
      } else if(Unit.frameTick % 12 < 3) {
         Unit.setVelocityFromDir(2304, unit.facing);
      } else if(Unit.frameTick % 12 >= 3 && Unit.frameTick % 12 < 6) {
         Unit.setVelocityFromDir(2560, unit.facing);
      } else if(Unit.frameTick % 12 >= 6 && Unit.frameTick % 12 < 9) {
         Unit.setVelocityFromDir(2304, unit.facing);
      } else {
         Unit.setVelocityFromDir(2048, unit.facing);
      }

      if(GameState.mode == 0) {
         player.worldX = ((Entity)unit).worldX + Unit.resultX;
         player.worldY = ((Entity)unit).worldY + Unit.resultY;
      }

      focusMode = 7;
   }

   protected static void pass(Unit unit) {
      // Strength falls by 140 for each level above 2 and is scaled by `panelHalfNegY` percent. For
      // example, level 4 gives 1600 - 280 = 1320 before scaling. A running unit turning away from
      // its facing keeps three fifths, and levels below 4 gain a fifth.
      int strength = (1600 - (unit.level - 2) * 14 * 10) * GameScreen.panelHalfNegY / 100;
      if(unit.running && unit.facing != unit.nextFacing) {
         strength = strength * 3 / 5;
      }

      if(unit.level - 2 < 2) {
         strength += strength / 5;
      }

      // An unaimed pass uses a tenth of the strength, projected along the unit's velocity and then
      // multiplied by 4, from the ball's position.
      if(!unit.aimed) {
         strength /= 10;
         Unit.projectSpeed(strength, ((Entity)unit).velX, ((Entity)unit).velY, 0);
         int scale = 4;
         Unit.resultX *= scale;
         Unit.resultY *= scale;
      }

      // An aimed pass ends with the projection along the unit's velocity. `halfPass` halves it
      // once from the ball's position; otherwise it is multiplied by 5 from the unit's position.
      if(unit.aimed) {
         Unit.projectSpeed(strength, ((Entity)unit).worldX - ((Entity)unit).targetX, ((Entity)unit).worldY - unit.targetY, 0);
         GameScreen.approxLength(Math.abs(Unit.resultX), Math.abs(Unit.resultY));
         Unit.projectSpeed(strength, ((Entity)unit).velX, ((Entity)unit).velY, 0);
         GameScreen.approxLength(Unit.resultX, Unit.resultY);
         if(halfPass) {
            Unit.resultX >>= 1;
            Unit.resultY >>= 1;
            halfPass = false;
            fire(0, player.worldX + Unit.resultX, player.worldY + Unit.resultY, 0, -1, -1);
         } else {
            int scale = 4;
            Unit.resultX *= scale + 1;
            Unit.resultY *= scale + 1;
            fire(0, ((Entity)unit).worldX + Unit.resultX, ((Entity)unit).worldY + Unit.resultY, 0, -1, -1);
         }
      } else {
         fire(0, player.worldX + Unit.resultX, player.worldY + Unit.resultY, 0, -1, -1);
      }

   }

   /**
    * Zero frames are treated as 1 to avoid dividing by zero. Velocity covers the offset in that
    * many steps; for example, an x offset of 5120 over 4 frames gives velX 1280. Mode 7 then lets
    * gravity and accel act.
    */
   protected static void setTarget(int newTargetX, int newTargetY, int frames) {
      if(frames == 0) {
         frames = 1;
      }

      holdUntil = GameCanvas.resumeCounter + frames;
      int dx = newTargetX - player.worldX;
      int dy = newTargetY - player.worldY;
      player.targetX = dx;
      player.targetY = dy;
      player.velX = dx / frames;
      player.velY = dy / frames;
      player.drag = 512;
      player.accelX = 0;
      player.accelY = 0;
      focusMode = 7;
   }

   /**
    * Sets the target, direction and flags, then picks drag, friction and launch speeds by shot
    * kind. It ends by simulating the path, so callers get a full trajectory in the path arrays.
    */
   protected static void fire(int shot, int aimX, int aimY, int aimZ, int curvePercent, int curveSide) {
      int dx = aimX - player.worldX;
      int dy = aimY - player.worldY;
      int distance;
      // Kinds 0, 1 and 10 use the exact length; the others use the approximation. A zero length
      // becomes 1 so the direction division cannot fail.
      if(shot != 0 && shot != 1 && shot != 10) {
         distance = GameScreen.approxLength(dx, dy);
      } else {
         distance = GameScreen.exactLength(dx, dy);
      }

      if(distance <= 0) {
         distance = 1;
      }

      lastDistance = distance;
      player.targetX = aimX;
      player.targetY = aimY;
      player.targetZ = aimZ;
      // The direction is a unit vector scaled by 256. For example, dx 3000 and dy 4000 at distance
      // 5000 give dirX 153 and dirY 204.
      dirX = (dx << 8) / distance;
      dirY = (dy << 8) / distance;
      landedFlag = false;
      hasBounced = false;
      focusMode = shot;
      clamped = false;
      switch(shot) {
      case 0:
      case 5: {
         // `shotPower` is added to drag and both frictions here and then zeroed, so it affects a
         // single shot.
         player.drag = 120 + shotPower;
         groundFriction = 60 + shotPower;
         airFriction = 64 + shotPower;
         shotPower = 0;
         if(shot == 0) {
            Unit kicker = null;
            if(Unit.enemyUnit != null) {
               kicker = Unit.enemyUnit;
            } else if(Unit.focusUnit != null) {
               kicker = Unit.focusUnit;
            }

            int reach;
            // For shot 0 the reach beyond the aim point depends on the kicker. A kick action of
            // kind 1 adds 7680 when running or 10752 standing; anything else adds 8192. The total
            // is clamped to 6144..174080, and `clamped` records if the clamp changed it.
            if(kicker != null && kicker.actionState == 1 && kicker.kickKind == 1) {
               if(kicker.running) {
                  reach = distance + 7680;
               } else {
                  reach = distance + 10752;
               }
            } else {
               reach = distance + 8192;
            }

            int unclamped = reach;
            distance = GameScreen.clamp(reach, 6144, 174080);
            if(distance != unclamped) {
               clamped = true;
            }
         }

         // Speed grows with the square root of distance times air friction. For example, 51200
         // with friction 64 gives 25600 under the square root, about 160, with velZ a third of
         // that.
         int speed = GameScreen.integerSqrt(distance * airFriction >> 7);
         player.velX = dirX * speed >> 8;
         player.velY = dirY * speed >> 8;
         player.velZ = speed / 3;
         // A ball below height 1024 is lifted to 1 so `applyGravity` treats it as airborne on the
         // first step.
         if(player.worldZ < 1024) {
            player.worldZ = 1;
         }

         hasBounced = shot == 5;
         break;
      }
      case 1:
      case 10: {
         // Lob drag drops by 100 for every 61440 of range beyond 30720. Range 92160 gives 150 for
         // the normal lob, 300 for the high lob and 200 for kind 10. Kind 10 also loses 8 air
         // friction per two points of `shotPower`.
         int range = GameScreen.clamp(distance, 6144, 174080);
         if(focusMode == 10) {
            player.drag = 300 - 100 * (range - 30720) / 61440;
            groundFriction = 64;
            airFriction = 48;
            airFriction -= (shotPower >> 1) * 8;
         } else if(Unit.highLob) {
            player.drag = 400 - 100 * (range - 30720) / 61440;
            groundFriction = 64;
            airFriction = 48;
         } else {
            player.drag = 250 - 100 * (range - 30720) / 61440;
            groundFriction = 64;
            airFriction = 50;
         }

         int speed = GameScreen.integerSqrt(8 * range * airFriction / 3 >> 8);
         player.velX = dirX * speed >> 8;
         player.velY = dirY * speed >> 8;
         // The vertical speed is solved from the height difference to the aim, and the flight time
         // and landing distance follow from it. `landX`/`landY` place that distance along the
         // direction.
         int lift = 8 * airFriction * airFriction * (aimZ - player.worldZ >> 8) + player.drag * (speed * speed >> 8);
         player.velZ = lift / (4 * (airFriction * speed >> 8));
         int flightTime = (4 * airFriction * player.velZ - speed * player.drag) / (2 * airFriction * player.drag);
         int landDistance = range + ((speed >> 1) * flightTime + (airFriction * flightTime * flightTime >> 1));
         landX = player.worldX + (landDistance * dirX >> 8);
         landY = player.worldY + (landDistance * dirY >> 8);
         if(player.worldZ == 0) {
            player.worldZ = 1;
            break;
         }

         // A ball already above ground either takes one step immediately for a high lob, or loses
         // an eighth of its vertical speed.
         if(Unit.highLob) {
            player.worldX += player.velX;
            player.worldZ += player.velZ;
            break;
         }

         player.velZ -= player.velZ >> 3;
         break;
      }
      case 2:
      case 9: {
         // Aiming inside the lateral bounds and below the top bound gives the ally's team a bonus
         // of 20. The ally also becomes the shooter.
         if(aimY >= GameScreen.boundLeft << 8 && aimY <= GameScreen.boundRight << 8 && aimZ <= GameScreen.boundTop << 8 && Unit.ally != null) {
            Unit.ally.team.seedBonus(20);
         }

         Unit.shooter = Unit.ally;
         if(focusMode == 9) {
            player.drag = gravityTable[0];
            groundFriction = 50;
            airFriction = frictionTable[0];
         } else {
            player.drag = gravityTable[shotPower];
            groundFriction = 50;
            airFriction = frictionTable[shotPower];
         }

         // Distances over 40960 are cut by a quarter; for example, 81920 becomes 61440. The speed
         // then uses 28 / 7 = 4 times distance times friction and is capped by the power table.
         if(distance > 40960) {
            distance -= distance >> 2;
         }

         int speed = GameScreen.integerSqrt(28 * distance * airFriction / 7 >> 8);
         if(speed > speedCapTable[shotPower] * 256) {
            speed = speedCapTable[shotPower] * 256;
         }

         player.velX = dirX * speed >> 8;
         player.velY = dirY * speed >> 8;
         // A shot at the ball's own height gets lift from drag times speed over friction.
         // Otherwise velZ is just enough to climb to the aim height.
         if(player.worldZ == aimZ) {
            int climb = player.drag * speed;
            player.velZ = climb / airFriction >> 4;
         } else {
            player.velZ = GameScreen.integerSqrt(2 * aimZ * airFriction >> 8);
         }

         // In these modes a random `choiceIndex` of 10 to 12 adds 1024 of lift. The value is
         // re-rolled only in turn phase 1.
         if(GameState.mode == 8 || GameScreen.gameMode == 5) {
            if(GameState.turnPhase == 1) {
               Unit.choiceIndex = GameScreen.randomInRange(1, 12);
            }

            if(Unit.choiceIndex > 9) {
               player.velZ += 1024;
            }
         }

         if(player.worldZ == 0) {
            player.worldZ = 1;
         }

         hasBounced = true;
         break;
      }
      case 4: {
         player.drag = 250;
         groundFriction = 64;
         airFriction = 40;
         // With drag 250 the frame count is 2048 / 250 = 8, so speed = (40 * 64 + 2 * distance) /
         // 16 and the launch lift is a fixed 1024.
         int frames = 2048 / player.drag;
         int speed = (airFriction * frames * frames + 2 * distance) / (2 * frames);
         player.velX = dirX * speed >> 8;
         player.velY = dirY * speed >> 8;
         player.velZ = 1024;
         hasBounced = true;
         break;
      }
      default:
         break;
      }

      simulatePath(curvePercent, curveSide);
      crossesSide[0] = false;
      crossesSide[1] = false;
      // Only kinds 1 and 10 scan the finished path for points past either end line.
      if(shot == 10 || shot == 1) {
         for(int step = 0; step < 200; ++step) {
            if(pathX[step] >= 135168) {
               crossesSide[1] = true;
            } else if(pathX[step] <= -135168) {
               crossesSide[0] = true;
            }
         }
      }

   }

   /**
    * Keeps the horizontal speed and picks a random heading within 45 degrees of the unit's facing,
    * with each facing step worth 45 degrees. Degrees are converted to `GameCanvas` angle units;
    * sin(quarter - phase) gives the cosine term for x, and y is negated.
    */
   protected static void aim(Unit unit) {
      int speed = GameScreen.approxLength(player.velX, player.velY);
      int angle = GameScreen.randomInRange(-45, 45) + unit.facing * 45;
      player.velY = -(speed * GameCanvas.sin(angle * GameCanvas.fullCircle / 360)) >> 8;
      int phase = angle * GameCanvas.fullCircle / 360;
      player.velX = speed * GameCanvas.sin(GameCanvas.quarterCircle - phase) >> 8;
   }

   protected static void deflect(Unit unit) {
      int strength;
      // A slot-0 unit deflects with a random scale; any other slot uses a random heading at scale
      // 178 out of 256.
      if(unit.slotIndex == 0) {
         strength = GameScreen.randomInRange(16 * randMin, 16 * randMax);
      } else {
         strength = 178;
      }

      boolean lifted = false;
      if(unit.slotIndex != 0) {
         aim(unit);
         applyImpulse(-1, ((Entity)unit).worldX >> 8, strength);
      } else if(unit.facing != 0 && unit.facing != 4) {
         if(unit.slotIndex == 0 && unit.actionState == 7 && unit.unitType != 102) {
            boolean low = unit.unitType != 104 && unit.unitType != 103 && unit.unitType != 122;
            boolean flick = unit.unitType == 122 || unit.unitType == 123;
            boolean rightFoot = unit.unitType == 103 || unit.unitType == 105 || unit.unitType == 114 || unit.unitType == 100;
            // A low type meeting a falling ball reflects z; otherwise x is reflected and then
            // negated again, so x keeps its original sign.
            if(low && player.velZ < 0) {
               applyImpulse(1, ((Entity)unit).worldX >> 8, strength);
            } else {
               applyImpulse(3, ((Entity)unit).worldX >> 8, strength);
               player.velX = -player.velX;
            }

            if(flick) {
               player.velX = player.velX * 2;
               player.velZ = GameScreen.randomInRange(12, 15) << 8;
               if(unit.unitType == 122) {
                  player.velZ = GameScreen.randomInRange(8, 12) << 8;
                  player.velX = -player.velX * 2;
               }

               lifted = true;
            } else if(player.targetY >> 8 <= GameScreen.boundRight >> 1 && player.targetY >> 8 >= GameScreen.boundLeft >> 1) {
               if(low) {
                  if(flick) {
                     player.velX = player.velX * 2;
                  } else {
                     player.velX = GameScreen.randomInRange(0, 1) == 0?player.velX * 2:-player.velX * 4;
                  }

                  player.velZ = GameScreen.randomInRange(12, 15) << 8;
                  lifted = true;
               } else if(flick) {
                  player.velX = -player.velX * 6;
                  player.velZ = 2048;
               } else {
                  player.velX = -player.velX;
               }
            } else {
               player.velY = (GameScreen.randomInRange(8, 10) << 8) * Unit.speedScale / 10;
               if(rightFoot) {
                  player.velY = -player.velY;
               }

               lifted = true;
            }
         } else {
            applyImpulse(3, ((Entity)unit).worldX >> 8, strength);
         }
      } else {
         // Facing 0 or 4 reflects y. Types 122 and 123 also multiply y speed by 4, add random
         // lift, and usually reverse x.
         applyImpulse(2, ((Entity)unit).worldY >> 8, strength);
         if(unit.unitType == 122 || unit.unitType == 123) {
            player.velY = player.velY * 4;
            player.velZ = GameScreen.randomInRange(8, 12) << 8;
            lifted = true;
            if(GameScreen.randomInRange(0, 2) > 0) {
               player.velX = -player.velX;
            }
         }
      }

      // Horizontal speed is limited to ±2560 and the direction rebuilt; a stopped ball gets
      // direction 0. Without explicit lift, velZ is random between half and all of the horizontal
      // speed.
      player.velX = GameScreen.clamp(player.velX, -2560, 2560);
      player.velY = GameScreen.clamp(player.velY, -2560, 2560);
      int speed = GameScreen.approxLength(player.velX, player.velY);
      dirX = 0;
      dirY = 0;
      if(speed != 0) {
         dirX = (player.velX << 8) / speed;
         dirY = (player.velY << 8) / speed;
      }

      if(!lifted) {
         player.velZ = GameScreen.randomInRange(speed >> 1, speed);
      }

      // The ball restarts from the unit's position, and the path is rebuilt without a curve.
      player.worldX = ((Entity)unit).worldX;
      player.worldY = ((Entity)unit).worldY;
      simulatePath(-1, 0);
   }

   /**
    * Reflects one axis (1 is z, 2 is y, 3 is x; other values reflect none) and scales all
    * velocities by scale / 256; for example, 128 halves them. Horizontal speed is clamped, and
    * physics constants are reset. A stopped ball gets direction 16, 16. Mode 3 with both bounce
    * flags set means the next update re-predicts.
    */
   private static void applyImpulse(int axis, int boundary, int scale) {
      player.drag = 240;
      groundFriction = 64;
      airFriction = 80;
      if(axis == 1) {
         player.velZ = -player.velZ;
      } else if(axis == 2) {
         player.velY = -player.velY;
      } else if(axis == 3) {
         player.velX = -player.velX;
      }

      player.velX = player.velX * scale >> 8;
      player.velY = player.velY * scale >> 8;
      player.velZ = player.velZ * scale >> 8;
      player.velX = GameScreen.clamp(player.velX, -2560, 2560);
      player.velY = GameScreen.clamp(player.velY, -2560, 2560);
      int speed = GameScreen.approxLength(player.velX, player.velY);
      if(speed != 0) {
         dirX = (player.velX << 8) / speed;
         dirY = (player.velY << 8) / speed;
      } else {
         dirX = 16;
         dirY = 16;
      }

      focusMode = 3;
      landedFlag = true;
      hasBounced = true;
   }

   /**
    * Assigns the type, then configures the instance from `params`. Scenery uses `params[0]` as
    * group, `params[1..2]` as screen offsets and `params[3]` as animation. Some types also claim
    * the first free static slot: turret, flag, sentry, boss, extra unit or marker.
    */
   public void setType(int newType, int[] params, boolean linked) {
      this.type = newType;
      this.kind = newType;
      this.linked = linked;
      switch(newType) {
      case 30:
         this.group = params[0];
         this.offsetX = params[1];
         this.offsetY = params[2];
         this.depth = 1;
         this.kind = params[3];
         this.extraValue = params[4];
         this.sprite = new Animation(GameScreen.sprites[27], 0, 0);
         this.sprite.play(params[3], -1);
         this.spriteId = 27;
         break;
      case 31:
         this.group = params[0];
         this.offsetX = params[1];
         this.offsetY = params[2];
         this.depth = 1;
         this.sprite = new Animation(GameScreen.sprites[37], 0, 0);
         this.sprite.play(params[3], -1);
         this.spriteId = 37;
         break;
      case 32:
         this.group = params[0];
         this.offsetX = params[1];
         this.offsetY = params[2];
         this.depth = 1;
         this.sprite = new Animation(GameScreen.sprites[29], 0, 0);
         this.sprite.play(params[3], -1);
         this.spriteId = 29;
         this.kind = params[3];
         break;
      case 34:
         this.group = params[0];
         this.offsetX = params[1];
         this.offsetY = params[2];
         this.depth = 1;
         // `params[3]` 0 registers the left turret reference and any other value the right one.
         // Values 0 and 1 shift by 4 per mode; higher values shift by 2 only in mode 2.
         if(params[3] == 0) {
            turret2 = this;
         } else {
            turret1 = this;
         }

         this.sprite = new Animation(GameScreen.sprites[59], 0, 0);
         if(1 >= params[3]) {
            this.sprite.play(params[3] + GameScreen.mode * 4, -1);
         } else {
            this.sprite.play(params[3] + (GameScreen.mode == 2?2:0), -1);
         }

         this.sprite.currentPlayer = GameScreen.difficultyLevel;
         this.spriteId = 59;
         break;
      case 35:
         this.group = params[0];
         this.offsetX = params[1];
         this.offsetY = params[2];
         this.depth = 1;
         this.sprite = new Animation(GameScreen.sprites[7], 0, 0);
         this.sprite.play(params[3], -1);
         this.spriteId = 7;
         break;
      case 38:
         this.group = params[0];
         this.offsetX = params[1];
         this.offsetY = params[2];
         this.depth = 1;
         this.sprite = new Animation(GameScreen.sprites[10], 0, 0);
         this.sprite.play(params[3], -1);
         this.spriteId = 10;
         break;
      case 39:
         this.group = params[0];
         this.offsetX = params[1];
         this.offsetY = params[2];
         this.depth = 1;
         this.sprite = new Animation(GameScreen.sprites[32], 0, 0);
         this.sprite.play(params[3], -1);
         this.spriteId = 32;
         break;
      case 47:
         this.group = params[0];
         this.offsetX = params[1];
         this.offsetY = params[2];
         this.depth = 1;
         this.sprite = new Animation(GameScreen.sprites[10], 0, 0);
         this.sprite.play(params[3], -1);
         // The first two type-47 entities become the flags, placed at fixed mirrored world
         // positions. Later ones are not registered.
         if(flag1 == null) {
            flag1 = this;
            flag1.worldX = -12288;
            flag1.worldY = -91136;
         } else if(flag2 == null) {
            flag2 = this;
            flag2.worldX = 12288;
            flag2.worldY = -91136;
         }

         this.spriteId = 10;
         break;
      case 80:
         this.kind = 47;
         this.depth = 0;
         this.initSprite();
         this.spriteId = 47;
         break;
      case 81:
         this.depth = 0;
         this.sprite = new Animation(GameScreen.sprites[8], 0, 0);
         this.sprite.play(0, -1);
         this.spriteId = 8;
         break;
      case 82:
         this.sprite = new Animation(GameScreen.sprites[7], 0, 0);
         this.sprite.play(0, -1);
         this.spriteId = 7;
         break;
      case 83: {
         this.depth = 0;
         int anim = 0;
         // Only the first type-83 entity becomes the sentry and starts on animation 22; later ones
         // start on 0.
         if(sentry == null) {
            anim = 22;
            sentry = this;
         }

         this.sprite = new Animation(GameScreen.sprites[7], 0, 0);
         this.sprite.play(anim, -1);
         this.spriteId = 7;
         break;
      }
      case 100:
         this.depth = 0;
         this.group = params[0];
         this.offsetX = params[1];
         this.offsetY = params[2];
         this.offsetY = params[4];
         // params[4] is the slot code. 22 is the special focus unit, placed far off the pitch.
         // Codes 0–10 and 11–21 map to slot code % 11 on one side or the other, and which side
         // swaps with firstHalf.
         if(params[4] == 22) {
            focus = (Unit)this;
            ((Entity)focus).worldX = 384000;
            ((Entity)focus).worldY = 384000;
         } else {
            int side;
            // For example, code 14 in the first half goes to side 1, slot 3; in the second half
            // the same code goes to side 0.
            if(params[4] >= 11) {
               side = GameScreen.firstHalf?1:0;
            } else {
               side = GameScreen.firstHalf?0:1;
            }

            ((Unit)this).slotIndex = params[4] % 11;
            GameState.teams[side].slots[params[4] % 11] = (Unit)this;
         }

         this.kind = 5;
         this.sprite = new Animation(GameScreen.sprites[5], 0, 0);
         this.spriteId = 5;
         break;
      case 101:
         this.depth = 0;
         this.group = params[0];
         this.offsetX = params[1];
         this.offsetY = params[2];
         this.kind = 5;
         this.sprite = new Animation(GameScreen.sprites[5], 0, 0);
         this.spriteId = 5;
         break;
      case 102:
         this.depth = 0;
         this.group = params[0];
         this.offsetX = params[1];
         this.offsetY = params[2];
         this.isSpecial = true;
         // The first type-102 entity becomes the boss, and the next two fill the extra slots.
         // After that, each new one overwrites the second slot.
         if(boss == null) {
            boss = this;
         } else if(extraUnits[slotFirst] == null) {
            extraUnits[slotFirst] = (Unit)this;
         } else {
            extraUnits[slotSecond] = (Unit)this;
         }

         this.kind = 9;
         this.sprite = new Animation(GameScreen.sprites[9], 0, 0);
         this.spriteId = 9;
         break;
      case 105:
         this.group = params[0];
         this.offsetX = params[1];
         this.offsetY = params[2];
         this.depth = 1;
         // Linked markers fill the primary marker reference first and the secondary one second;
         // further linked markers are not registered.
         if(linked) {
            if(GameScreen.currentEntry == null) {
               GameScreen.currentEntry = this;
               break;
            }

            if(GameScreen.secondaryTarget == null) {
               GameScreen.secondaryTarget = this;
            }
         }
         break;
      default:
         break;
      }

   }

   /**
    * The ball runs `move` before `update`, so this frame's integration uses velocity from the last
    * `update`, and the trail compares against the position saved in `move`. Units refresh
    * `frameIndex` and `animDone` after advancing, so game logic reads the new frame.
    */
   void tickLogic() {
      switch(this.type) {
      case 30:
      case 31:
      case 34:
      case 35:
      case 37:
      case 38:
      case 39:
      case 47:
         this.updateAnim();
         break;
      case 32:
      case 41:
      case 42:
      case 43:
      case 44:
      case 45:
      case 46:
         if(GameScreen.frozen) {
            this.updateAnim();
         }
         break;
      case 80:
         this.move();
         this.update();
         this.updateAnim();
         break;
      case 100:
      case 101:
         this.move();
         this.updateAnim();
         this.frameIndex = this.sprite.actionFrame;
         this.animDone = this.sprite.isDone();
         break;
      case 102:
         this.move();
         this.updateAnim();
         this.frameIndex = this.sprite.actionFrame;
         this.animDone = this.sprite.isDone();
         break;
      default:
         break;
      }
   }

   /**
    * Animations 0 to 4 and 315 to 319 run at five quarters of elapsed time, and 10 to 14 at 23/20.
    * For example, elapsed 40 becomes 50 or 46; all others advance by elapsed time unchanged.
    */
   void updateAnim() {
      if(this.sprite != null) {
         int elapsed = GameCanvas.elapsedTime;
         if(this.currentAnim >= 0 && this.currentAnim <= 4 || this.currentAnim >= 315 && this.currentAnim <= 319) {
            this.sprite.advance(elapsed * 5 / 4);
         } else if(this.currentAnim >= 10 && this.currentAnim <= 14) {
            this.sprite.advance(elapsed * 23 / 20);
         } else {
            this.sprite.advance(elapsed);
         }

         this.animLength = this.sprite.currentFrame();
      }
   }
}
