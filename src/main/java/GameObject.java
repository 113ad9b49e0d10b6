/*
 * Runs one kind of world object: static scenery, actors that move, and a single shared object held
 * in the static field player, which the static physics routines launch, deflect and move.
 * Position, velocity and drag are fixed-point with 8 fraction bits, so 256 is one map unit, and z
 * is height, kept at zero or above. aimAndLaunch or driveAi sets velocity, gravity and the drag
 * factors for a motionMode, then simulateTrajectory fills the 100-entry path tables from a saved
 * copy of the player's state and restores that state. On each tick, update for kind 80 calls
 * updateMotion, which places the player object on the path and advances pathProgress, then
 * updateBall, which takes the next step from the path, tests it against the panel and board
 * planes, and re-simulates after any bounce. paint and drawSelf project world positions onto the
 * screen, and setup for kind 80 calls placePlayer, which writes through the static player
 * reference, so that reference must be set first.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class GameObject implements Screen
{
	/**
	 * Selects the branch taken in setup, update, paint and updateMotion, and is set only by setup.
	 */
	int kind;
	int slot;
	int originX;
	int originY;
	/**
	 * Added to the matching pos field once per tick in updateMotion. It is also the step that
	 * clipToRegion tests for a crossing.
	 */
	int velX;
	int velY;
	int velZ;
	/**
	 * Per-tick slowdown that updateDrag sets along dirX/dirY, which applyDrag and mode 7 in
	 * updateBall subtract from velX/velY.
	 */
	int dragX;
	int dragY;
	/**
	 * Subtracted from velZ on each tick spent above the ground. Each launch mode sets it, as do
	 * bounceOff and glideTo.
	 */
	private int gravity;
	/**
	 * Destination of the current launch. updateBall replaces targetX/targetY with a predicted
	 * landing point after a bounce, and mode 6 keeps them equal to the position.
	 */
	public int targetX;
	public int targetY;
	public int targetZ;
	public static GameObject finishMarker;
	public static GameObject leftMarker;
	public static GameObject rightMarker;
	public static Actor spareCar;
	public static int drawCount;
	private static byte SLOT_FIRST = 0;
	private static byte SLOT_SECOND = 1;
	private static byte SLOT_THIRD = 2;
	public boolean placed = false;
	/**
	 * Filled by setup for kind 102 once finishMarker is taken: the first such object goes to index
	 * 0 and every later one to index SLOT_SECOND.
	 */
	private static Actor racers[] = new Actor[2];
	/**
	 * Set by setup for kind 34 from ai[3]. updateBall plays the bounce animation on the gate whose
	 * side matches the sign of posX.
	 */
	private static GameObject gateRight;
	private static GameObject gateLeft;
	public static int objectCount;
	/**
	 * Both arrays get 498 slots in initObjects and are set to null by releaseObjects.
	 */
	public static GameObject[] objects;
	public static GameObject drawOrder[];
	/**
	 * Scenery set up with ai data uses 1, while the player object, actors and kind 83 use 0. Any
	 * kind not set otherwise keeps 3.
	 */
	public int layer = 3;
	public int spriteKind;
	public int spriteId;
	/**
	 * Last animation kind given to setAnimation or setAnimationReversible. advanceAnim checks its
	 * range to choose the playback rate.
	 */
	protected int heading;
	protected boolean active = true;
	protected boolean animDone;
	protected int animFrame;
	public int animLength;
	protected int animTick;
	/**
	 * Whole 50-tick units carried by the latest addTicks call only, not a running total.
	 * updateMotion uses it as the number of path segments to move.
	 */
	public static int secondsElapsed;
	/**
	 * Ticks below 50 left over by addTicks. updateMotion compares it with lapStartTick to get the
	 * fraction of a path segment.
	 */
	private static int tickRemainder;
	protected boolean flipped;
	/**
	 * Map-space position that paint draws at after subtracting the camera. setup sets it for
	 * scenery, and drawSelf recomputes it from posX/posY/posZ.
	 */
	protected int mapX;
	protected int mapY;
	/**
	 * Set in drawSelf when the projected point lies within 40 pixels of the screen sides and 75
	 * pixels above its top edge.
	 */
	public boolean inView;
	private static int trailStartX;
	private static int trailStartY;
	public static boolean shadowHidden;
	/**
	 * The one object that every static motion routine reads and writes (aimAndLaunch,
	 * simulateTrajectory, bounceOff, followCar, glideTo). It must be set before any of them runs.
	 */
	public static GameObject player;
	private static GameObject menuActor;
	/**
	 * Flat records of 10 ints each, of which the first pathCount entries are read. Field 0 selects
	 * the record type (0, 1 or 3), and updateBall reads extra clip planes from fields 1 to 7.
	 */
	public static int[] pathData = new int[1000];
	public static int pathCount = 0;
	public int posX;
	public int posY;
	public int posZ;
	/**
	 * Saved at the start of updateMotion so a move can be undone and the ghost trail can be
	 * interpolated back along the last step.
	 */
	public int prevPosX;
	public int prevPosY;
	private int prevPosZ;
	/**
	 * 9 * 256 / 4 = 576, that is 2.25 map units of tolerance on the field edges and on the
	 * side-wall clip ranges.
	 */
	private static int edgeMargin = 9 * 256 / 4;
	/**
	 * Counts ticks spent out of bounds while inside the panel region, going up, and outside it,
	 * going down. It restarts from zero whenever the sign flips.
	 */
	private static int sideCounter;
	/**
	 * pathProgress holds the path index times 256 plus a fraction of 256. For example, 0x180 means
	 * halfway from entry 1 to entry 2. pathSegment is its whole-entry counter.
	 */
	public static int pathSegment;
	public static int pathProgress;
	/**
	 * Set to -1 by simulateTrajectory. updateMotion stores tickRemainder here on the first tick it
	 * follows a new path.
	 */
	private static int lapStartTick;
	private static int stuckTicks;
	public static boolean useAltArt;
	public static boolean isPaused;
	/**
	 * 6 is at rest, and 7 is free motion under its own drag and gravity (followCar, glideTo).
	 * aimAndLaunch sets the other values to follow the precomputed path, and bounceOff sets 3.
	 */
	public static int motionMode = 6;
	/**
	 * Set when the object hits the ground or a plane. updateBall clears it after it has recomputed
	 * targetX/targetY.
	 */
	private static boolean bounced;
	/**
	 * Direction of horizontal travel, scaled so that a length of 256 is one. Drag and bounce
	 * impulses are applied along it.
	 */
	private static int dirX;
	private static int dirY;
	/**
	 * Drag strengths that updateDrag uses: turnFactor on the ground and speedFactor in the air.
	 * aimAndLaunch and bounceOff set both of them.
	 */
	private static int turnFactor;
	private static int speedFactor;
	protected static boolean airborne = true;
	/**
	 * Positions for up to 100 simulated ticks, with per-tick flags for bounced and airborne,
	 * filled by simulateTrajectory and read by path following.
	 */
	public static int[] pathX = new int[100];
	public static int[] pathY = new int[100];
	public static int[] pathZ = new int[100];
	public static boolean[] pathBounced = new boolean[100];
	private static boolean[] pathAirborne = new boolean[100];
	/**
	 * Percent of velocity taken back from the position on the first five simulated steps when no
	 * actor is selected. Only the first step has a nonzero value (40).
	 */
	private static int[] launchDamping = { 40,
	0,
	0,
	0,
	0 };
	public static boolean midCrossed;
	/**
	 * -1 means no hit this tick. 0 and 1 are the offsetA and offsetB side walls, and 2 is the top,
	 * back, crossbar or post. It picks the gate animation.
	 */
	private static int bounceSide;
	public static boolean moving;
	/**
	 * ghostTrail holds pathSteps points of pathStride ints each (x, y, z), which is 21 ints.
	 */
	public static int pathSteps = 7;
	public static int pathStride = 3;
	public static int[] ghostTrail = new int[pathSteps * pathStride];
	/**
	 * Ring buffer of 4 entries with 3 ints each, advanced by skidIndex modulo 4.
	 */
	private static int[] skidMarks = new int[12];
	private static int skidIndex = 0;
	/**
	 * Tables indexed by kickLevel that aimAndLaunch reads in modes 2 and 9. They must be assigned,
	 * and hold at least kickLevel + 1 entries, before such a launch.
	 */
	public static int[] gearRatios;
	public static int[] powerCurve;
	public static int[] ceilingSpeed;
	/**
	 * Time in the nowMs scale until which followCar keeps gliding toward the actor instead of
	 * snapping to it.
	 */
	private static long resumeTick;
	public static boolean softPass = false;
	/**
	 * Set when the mode 0 launch distance had to be clamped. Drag and gravity change once the
	 * object passes beyond |targetX|.
	 */
	private static boolean rangeClamped;
	/**
	 * Set by aimAndLaunch in modes 1 and 10 when any path entry reaches x <= -135168 (index 0) or
	 * x >= 135168 (index 1).
	 */
	private static boolean[] sideReached = new boolean[2];
	/**
	 * Raises gravity and both drag factors in modes 0 and 5, which then reset it to 0. In mode 2
	 * it indexes the tables and is not reset.
	 */
	public static int kickLevel = 0;
	/**
	 * driveAi draws the strength for squad 0 from 16 * 2 to 16 * 5, so 32 to 80, which bounceOff
	 * applies as 32/256 to 80/256 of the velocity.
	 */
	private static int deflectMin = 2;
	private static int deflectMax = 5;
	public int variant = 0;
	public static int frameCounter = 0;

	static
	{
		int[] defaultRatios = { 6, 10, 16 };
	}

	public GameObject()
	{
		originX = 0;
		originY = 0;
	}

	/**
	 * Must run before objects are added. It gives both arrays room for 498 entries and starts
	 * counting from zero.
	 */
	public static void initObjects()
	{
		objects = new GameObject[498];
		drawOrder = new GameObject[498];
		objectCount = 0;
	}

	/**
	 * Clearing these references matters because setup only claims leftMarker, rightMarker,
	 * finishMarker, menuActor and the racer slots when they are null. Without this, a reloaded
	 * scene would keep objects from the previous one.
	 */
	public static void releaseObjects()
	{
		objects = null;
		player = null;
		menuActor = null;
		finishMarker = null;
		spareCar = null;
		drawOrder = null;
		racers[0] = null;
		racers[1] = null;
		gateRight = null;
		gateLeft = null;
		leftMarker = null;
		rightMarker = null;
	}

	// Accumulates ticks; secondsElapsed receives the whole 50-tick units
	public static void addTicks(int i)
	{
		// A negative remainder is treated as zero before adding. For example, a remainder of 30
		// plus 75 ticks gives 105, which leaves secondsElapsed at 2 and the remainder at 5.
		if(tickRemainder < 0)
		{
			tickRemainder = 0;
		}
		tickRemainder += i;
		// Reset on each call, so secondsElapsed only reports the carries made by this call.
		secondsElapsed = 0;
		while(tickRemainder >= 50)
		{
			tickRemainder -= 50;
			secondsElapsed++;
		}
	}

	protected final void setAnimationReversible(int animKind, boolean flag, boolean flag1)
	{
		// When flag is false and the same kind is already set, nothing restarts. Passing flag as
		// true restarts the animation from frame 0.
		if(!flag && heading == animKind) {
			return;
		}
		heading = animKind;
		animFrame = 0;
		animTick = 0;
		animDone = false;
		// flag1 passes -1 to play, the value setAnimation always passes. Otherwise play gets 1.
		anim.play(animKind, flag1 ? -1 : 1);
		animLength = anim.frameCount();
	}

	protected final void setAnimation(int animKind, boolean flag)
	{
		if(!flag && heading == animKind) {
			return;
		}
		heading = animKind;
		animFrame = 0;
		animTick = 0;
		animDone = false;
		anim.play(animKind, -1);
		animLength = anim.frameCount();
	}

	MenuItem anim;

	public final void paint(Graphics graphics)
	{
		// Scenery kinds draw their animation at map position minus camera. Kind 80 draws through
		// drawSelf, and kinds 100 and 101 set the flip from flipped before falling through to
		// drawSelf like kind 102.
		switch(kind)
		{
		case 30: // '\036'
		case 31: // '\037'
		case 32: // ' '
		case 33: // '!'
		case 34: // '"'
		case 35: // '#'
		case 38: // '&'
		case 39: // '\''
		case 40: // '('
		case 47: // '/'
		case 83: // 'S'
		{
			// When a kind 34 gate finishes its animation, both gates are reset to their idle
			// animations, chosen for the current difficulty2 in groups of four.
			if(kind == 34 && anim.isDone())
			{
				gateRight.setAnimation(1 + (GameScreen.difficulty2 << 2), true);
				gateLeft.setAnimation(0 + (GameScreen.difficulty2 << 2), true);
			}
			if(kind == 83)
			{
				int l2 = 0;
				if(flipped)
				{
					l2 |= 2;
				}
				anim.setFlip(l2);
			}
			if(anim != null)
			{
				anim.x = mapX - GameScreen.cameraX2;
				anim.y = mapY - GameScreen.cameraY2;
				anim.draw();
				// menuActor is drawn but its drawing is not passed to recordEvent.
				if(kind != 104 && this != menuActor) {
					GameScreen.recordEvent(spriteId, mapX - GameScreen.cameraX2, mapY - GameScreen.cameraY2, flipped, false, anim.cropX, anim.cropY, anim.frameIndex);
				}
			}
			return;
		}

		case 41: // ')'
		case 42: // '*'
		case 43: // '+'
		case 44: // ','
		case 45: // '-'
		case 46: // '.'
		{
			// These kinds draw at raw map coordinates, but the recorded event still subtracts the
			// camera.
			int k1 = mapX;
			int l1 = mapY;
			int i2 = anim.sprite.getCell(anim.cropX, anim.cropY);
			MenuItem.drawItem(0, anim.sprite, anim.frameCount(), k1, l1, i2);
			if(kind != 103)
			{
				GameScreen.recordEvent(spriteId, k1 - GameScreen.cameraX2, l1 - GameScreen.cameraY2, flipped, false, anim.cropX, anim.cropY, anim.sprite.frameIndex());
				return;
			}
			break;
		}

		case 80: // 'P'
		{
			drawSelf();
			return;
		}

		case 100: // 'd'
		case 101: // 'e'
		{
			anim.setFlip(flipped ? 2 : 0);
			// fall through
		}
		case 102: // 'f'
		{
			drawSelf();
			break;
		}

		case 103: // 'g'
		{
			int i3 = mapX;
			int j3 = mapY;
			int i2 = anim.sprite.getCell(anim.cropX, anim.cropY);
			MenuItem.drawItem(0, anim.sprite, anim.frameCount(), i3, j3, i2);
			if(kind != 103)
			{
				GameScreen.recordEvent(spriteId, mapX - GameScreen.cameraX2, mapY - GameScreen.cameraY2, flipped, false, anim.cropX, anim.cropY, anim.frameIndex);
				return;
			}
			break;
		}

		case 105: // 'i'
		{
			return;
		}

		default:
			break;
		}
	}

	private void drawSelf()
	{
		// projectHeight leaves the projected point in GameScreen.ballX/ballY, which becomes this
		// object's map position.
		GameScreen.projectHeight(posX, posY, posZ);
		mapX = GameScreen.ballX;
		mapY = GameScreen.ballY;
		int j1 = mapX - GameScreen.cameraX2;
		int k1 = mapY - GameScreen.cameraY2;
		if(kind == 100 || kind == 101 || kind == 102)
		{
			Actor lh = (Actor)this;
			// For the spare actor in stateKind 12, the frame comes from the last changed team's
			// first diffPairs entry. For example, team 1 with entry 2 gives 6 + 30 + 2 - 1 + 20 =
			// 57.
			if(lh == spareCar && GameState.stateKind == 12 && GameScreen.lastChangedTeam != -1)
			{
				if(GameScreen.diffPairs[GameScreen.lastChangedTeam][0] == 0)
				{
					lh.anim.frameIndex = 2 + GameScreen.lastChangedTeam + 20;
				} else
				{
					lh.anim.frameIndex = 6 + 30 * GameScreen.lastChangedTeam + GameScreen.diffPairs[GameScreen.lastChangedTeam][0] - 1 + 20;
				}
			}
			// An actor with a nonzero outState is not drawn at all, and neither is the text or the
			// player object beneath.
			if(lh.outState != 0)
			{
				return;
			}
			if(kind == 100 && this != spareCar)
			{
				// The frame is 6 + team * 30, plus squadIndex - 1 for any nonzero squad, plus 24,
				// minus 4. For example, team 1 with squad 3 gives 6 + 30 + 2 + 24 - 4 = 58.
				int animKind = 6 + lh.anim.team * 5 * 6;
				if(lh.squadIndex != 0)
				{
					animKind += lh.squadIndex - 1;
				}
				animKind += 6 * 4;
				lh.anim.frameIndex = animKind - 4;
			}
			inView = mapX + 40 >= GameScreen.cameraX2 && mapX - 40 <= GameScreen.cameraX2 + Config.SC_W && mapY >= GameScreen.cameraY2 && mapY - 75 <= GameScreen.cameraY2 + Config.SC_H;
			int l1 = j1;
			int i2 = k1;
			// Kind 102 in crop columns 2 to 3 or 5 to 8 is shifted by the sprite's stored offset
			// for the current frame.
			if(kind == 102 && (anim.cropX >= 5
				&& anim.cropX <= 8 || anim.cropX >= 2 && anim.cropX <= 3))
			{
				Sprite sprite = anim.sprite;
				int i = anim.frameCount();
				int wp[] = new int[2];
				wp[0] = 0;
				wp[1] = 1;
				int ptr[] = sprite.getOffset(i, null, 0, -1);
				l1 = j1 + ptr[0];
				i2 = k1 + ptr[1];
			}
			if(kind != 102)
			{
				lh.drawText(BaseCanvas.gfx, l1, i2);
				if(lh != null && (Actor.heroCar != null && lh.hasBall || Actor.selectedCar != null && lh == Actor.selectedCar))
				{
					int i2Level;
					// The name style is 1 at difficulty2 2 and 0 otherwise, and an actor with
					// markerStyle 1 overrides it with 5.
					if(GameScreen.difficulty2 == 2)
					{
						i2Level = 1;
					} else
					{
						i2Level = 0;
					}
					if(lh.markerStyle == 1)
					{
						i2Level = 5;
					}
					GameScreen.sprites[78].setFrame(i2Level);
					GameScreen.sprites[78].drawText(BaseCanvas.gfx, GameScreen.rankNames[lh.anim.team][GameScreen.rankSubset[lh.anim.team][lh.squadIndex]], j1, (k1 - 75) + 10, 3);
					int team = lh.anim.team;
					// The bar is 30 pixels wide and 3 high, centred on the actor and drawn 50
					// pixels above its base (k1 - 75 + 25).
					int barX = j1 - 15;
					int barY = (k1 - 75) + 25;
					BaseCanvas.gfx.setColor(0);
					BaseCanvas.fillBar(BaseCanvas.gfx, barX, barY, 30, 3);
					BaseCanvas.gfx.setColor(0x888888);
					BaseCanvas.drawBarFrame(BaseCanvas.gfx, barX, barY, 30, 3);
					// The colour steps at strength 20, 40 and 60, and higher strength gets the
					// last colour.
					if(GameState.teams[team].players[lh.squadIndex].strength < 20)
					{
						BaseCanvas.gfx.setColor(0xff00);
					} else
					if(GameState.teams[team].players[lh.squadIndex].strength < 40)
					{
						BaseCanvas.gfx.setColor(0xffff00);
					} else
					if(GameState.teams[team].players[lh.squadIndex].strength < 60)
					{
						BaseCanvas.gfx.setColor(0xff6c00);
					} else
					{
						BaseCanvas.gfx.setColor(13238299);
					}
					// The filled width shrinks as strength rises. For example, strength 40 gives
					// (100 - 40) * 30 / 100 = 18 pixels.
					int j3 = (100 - GameState.teams[team].players[lh.squadIndex].strength) * 30 / 100;
					BaseCanvas.drawBarFrame(BaseCanvas.gfx, barX, barY, j3, 3);
				}
			}
		}
		if(this == player)
		{
			if(useAltArt)
			{
				Image image = anim.sprite.getImage(0, GameScreen.imageIndex);
				for(int j2 = 0; j2 < GameScreen.cancelButton.tileCount; j2++) {
					GameScreen.cancelButton.drawTile(image, 0, j2);
				}

			} else
			{
				Image image1 = anim.sprite.getImage(16, GameScreen.imageIndex);
				for(int k2 = 0; k2 < GameScreen.cancelButton.tileCount; k2++) {
					GameScreen.cancelButton.drawTile(image1, 0, k2);
				}

			}
			// With alt art, a pause or an overlay showing, only the tiles are drawn, without the
			// shadow or the object itself.
			if(useAltArt || isPaused || Actor.isOverlayShown())
			{
				return;
			}
			// The shadow is projected at height zero, below the object, so it separates from the
			// object as posZ grows.
			GameScreen.projectHeight(posX, posY, 0);
			trailStartX = GameScreen.ballX - GameScreen.cameraX2;
			trailStartY = GameScreen.ballY - GameScreen.cameraY2;
			if(!shadowHidden)
			{
				// Shadow frame 17 is used below 15 units of height (15 * 256) and frame 16 above.
				if(posZ < 15 * 256)
				{
					GameScreen.sprites[7].drawFrame(BaseCanvas.gfx, 17, trailStartX, trailStartY, 0, 0, 0);
					GameScreen.recordEvent(7, trailStartX, trailStartY, false, false, 121, 1, 0);
				} else
				{
					GameScreen.sprites[7].drawFrame(BaseCanvas.gfx, 16, trailStartX, trailStartY, 0, 0, 0);
					GameScreen.recordEvent(7, trailStartX, trailStartY, false, false, 121, 0, 0);
				}
			}
			// Speed is taken as the sum of the absolute velocity components. At or below 256, one
			// unit per tick, the still frame of sprite 56 is drawn instead of the animation.
			int l2 = Math.abs(velX) + Math.abs(velY) + Math.abs(velZ);
			if(l2 <= 256)
			{
				GameScreen.sprites[56].setFrame(GameScreen.imageIndex);
				GameScreen.sprites[56].drawFrame(BaseCanvas.gfx, 0, j1, k1, 0, 0, 0);
				GameScreen.recordEvent(spriteId, j1, k1, flipped, false, 0, 0, GameScreen.imageIndex);
				return;
			}
			anim.frameIndex = GameScreen.imageIndex;
		}
		anim.x = j1;
		anim.y = k1;
		anim.draw();
		GameScreen.recordEvent(spriteId, j1, k1, flipped, false, anim.cropX, anim.cropY, anim.frameIndex);
	}

	private void updateMotion()
	{
		// The previous position is saved before any branch moves the object, so each undo below
		// and the ghost trail in updateBall can refer back to it.
		prevPosX = posX;
		prevPosY = posY;
		prevPosZ = posZ;
		if(kind == 80)
		{
			if(motionMode != 7 && motionMode != 6)
			{
				// In mode 0 with ballLocked set, the saved position is written back, so the object
				// stays put for this tick.
				if(motionMode == 0 && Actor.ballLocked)
				{
					posX = prevPosX;
					posY = prevPosY;
					posZ = prevPosZ;
				} else
				{
					// On the first tick of a new path, the start tick is recorded. Any frame time
					// over 50 moves progress ahead by that excess: a frameTime of 75 adds (25 <<
					// 8) / 50 = 128, which is half an entry.
					if(pathSegment == 0 && lapStartTick == -1)
					{
						lapStartTick = tickRemainder;
						if(BaseCanvas.frameTime - 50 > 0)
						{
							pathProgress += (BaseCanvas.frameTime - 50 << 8) / 50;
						}
					}
					// Whole entries pick the pair of path points, and the low 8 bits interpolate
					// between them. For example, progress 0x180 gives entry 1 plus 128/256 of the
					// way to entry 2.
					int j1 = pathProgress != 0 ? pathProgress >> 8 : 0;
					posX = pathX[j1];
					posY = pathY[j1];
					posZ = pathZ[j1];
					int k1 = pathX[j1 + 1];
					int j2 = pathY[j1 + 1];
					int i3 = pathZ[j1 + 1];
					posX += ((k1 - posX) * (pathProgress & 0xff)) >> 8;
					posY += ((j2 - posY) * (pathProgress & 0xff)) >> 8;
					posZ += ((i3 - posZ) * (pathProgress & 0xff)) >> 8;
					// The guard keeps pathSegment below 94, so the j1 + 1 reads here and
					// pathSegment + 6 in pathAheadNear stay inside the 100-entry tables. The very
					// first step always advances by at least 1.
					if(pathSegment < 94 - secondsElapsed)
					{
						if(pathSegment == 0 && secondsElapsed == 0)
						{
							pathSegment++;
						} else
						{
							pathSegment += secondsElapsed;
						}
						int segment;
						int elapsed;
						// When tickRemainder has wrapped below the start tick, the fraction
						// belongs to the previous entry. For example, a start of 40 and a current
						// value of 10 give elapsed 10 + 50 - 40 = 20, added as (20 << 8) / 50 =
						// 102 to entry pathSegment - 1.
						if(tickRemainder >= lapStartTick)
						{
							segment = pathSegment;
							elapsed = tickRemainder - lapStartTick;
						} else
						{
							segment = Math.max(0, pathSegment - 1);
							elapsed = tickRemainder + 50 - lapStartTick;
						}
						pathProgress = (segment << 8) + (elapsed << 8) / 50;
					}
				}
			} else
			{
				posX += velX;
				posY += velY;
				posZ += velZ;
				// In mode 7, the move is undone when it would take the object more than 1280 (5
				// units) from an idle hero actor whose ballDistance is under 1280.
				if(motionMode == 7 && Actor.heroCar != null && Actor.heroCar.state == 0 && GameScreen.approxDistance(posX - Actor.heroCar.posX, posY - Actor.heroCar.posY) > 1280 && Actor.heroCar.ballDistance < 1280)
				{
					posX = prevPosX;
					posY = prevPosY;
					posZ = prevPosZ;
				}
			}
			if(motionMode != 0)
			{
				Actor.ballLocked = false;
			}
			if(posZ < 0)
			{
				posZ = 0;
			}

			// The out-of-bounds box is x within ±135168 and y within ±86016, extended by
			// edgeMargin. Beyond x 133120 with y above zero, a tolerance of -384 makes that corner
			// stricter.
			int edgeTol = edgeMargin;
			if(posX > 133120 && posY > 0)
			{
				edgeTol = -384;
			}
			if(GameState.mode == 0 && !useAltArt && (posX - edgeTol > 135168 || posX + edgeTol < -135168 || posY - edgeTol > 86016 || posY + edgeTol < -86016))
			{
				Actor lh = Actor.heroCar != null ? Actor.heroCar : Actor.aiCar;
				// sideCounter counts up while the player object is inside the panel region and
				// down while it is outside, so the checks below see how long it has stayed on one
				// side.
				if(Math.abs(player.posX) > GameScreen.panelTop << 8 && Math.abs(player.posX) < GameScreen.panelCenter << 8 && player.posY > GameScreen.panelOffsetA << 8 && player.posY < GameScreen.panelOffsetB << 8 && player.posZ < GameScreen.panelMargin << 8)
				{
					if(++sideCounter < 0)
					{
						sideCounter = 0;
					}
				} else
				if(--sideCounter > 0)
				{
					sideCounter = 0;
				}
				// Below 5 ticks inside the region (2 at difficulty 5), the restart branch runs,
				// and only once the counter reaches -2 outside. Otherwise the scoring branch runs,
				// or suddenEnd at difficulty 5.
				if(sideCounter < 5 && (GameScreen.difficulty != 5 || sideCounter < 2))
				{
					if(GameScreen.difficulty != 5 && sideCounter <= -2)
					{
						// mirrored swaps which x end counts as the actor's own. Crossing the far
						// end raises event 5 at a corner point, crossing the near end raises event
						// 4, and crossing a sideline raises event 3.
						if(lh.anim.mirrored ? posX < -135168 : posX > 135168)
						{
							GameState.triggerEvent(5, 1 - lh.anim.team, lh.anim.mirrored ? -134400 : 134400, posY <= 0 ? -85248 : 85248);
							GameScreen.projectHeight(posX, posY, 0);
							GameScreen.panToPoint(false, GameScreen.ballX, GameScreen.ballY, 1, -1);
						} else
						if(lh.anim.mirrored ? posX > 135168 : posX < -135168)
						{
							// Modes 1, 2, 3 and 9 with the player object between goalMinY and
							// goalMaxY also set the continue and restart flags.
							if((motionMode == 2 || motionMode == 9 || motionMode == 3 || motionMode == 1) && player.posY > GameScreen.goalMinY << 8 && player.posY < GameScreen.goalMaxY << 8 && !GameScreen.debugMode)
							{
								GameScreen.canContinue = true;
								GameScreen.dirtyFlag2 = true;
								GameScreen.turnsLeft = 1;
								GameScreen.allowRestart = true;
								GameState.canRestart = false;
							}
							if(GameScreen.flipped)
							{
								if(GameState.firstTeam.score - GameState.secondTeam.score == -1)
								{
									GameScreen.playSound(15);
								} else
								if(GameState.firstTeam.score - GameState.secondTeam.score < -1)
								{
									GameScreen.playSound(13);
								}
							}
							GameState.triggerEvent(4, 1 - lh.anim.team, lh.anim.mirrored ? GameScreen.boxC << 8 : -GameScreen.boxC << 8, player.posY > 0 ? 10240 : -10240);
						} else
						if(posY > 86016 || posY < -86016)
						{
							GameState.triggerEvent(3, 1 - lh.anim.team, posX, posY <= 0 ? -87552 : 88064);
							GameScreen.playSound(26);
						}
					}
				} else
				if(GameScreen.difficulty == 5)
				{
					GameState.suddenEnd = true;
					GameScreen.playSound(15);
				} else
				{
					// The side of posX together with homeSide picks the team that scores, k2. The
					// event is raised for the other team.
					int k2;
					if(posX > 0)
					{
						k2 = GameState.homeSide;
					} else
					{
						k2 = 1 - GameState.homeSide;
					}
					GameState.triggerEvent(1, 1 - k2, 0, 0);
					GameState.teams[k2].score++;
					if(motionMode == 0 || motionMode == 1 || motionMode == 10)
					{
						GameScreen.incrementCellCount(k2, 0);
						GameScreen.incrementCellCount(k2, 1);
					}
					// leadState climbs one step per goal: 1 to 3 as team 0 leads by at least 2, 3
					// and 5, and 4 to 6 for team 1. It drops a step when the trailing team scores
					// back. For example, team 0 going 2-0, 3-0, 5-0 moves 0 to 1 to 2 to 3.
					if(GameState.leadState == 0)
					{
						GameState.teams[k2].adjustMorale(-8);
						if(GameState.teams[k2].score - GameState.teams[1 - k2].score > 1)
						{
							if(k2 == 0)
							{
								GameState.leadState = 1;
							} else
							{
								GameState.leadState = 4;
							}
						}
					} else
					if(GameState.leadState == 1)
					{
						if(k2 == 0 && GameState.teams[k2].score - GameState.teams[1 - k2].score > 2)
						{
							GameState.teams[k2].adjustMorale(-8);
							GameState.leadState = 2;
						} else
						if(k2 == 1 && GameState.teams[k2].score - GameState.teams[1 - k2].score > -1)
						{
							GameState.teams[k2].adjustMorale(-7);
							GameState.leadState = 0;
						}
					} else
					if(GameState.leadState == 2)
					{
						if(k2 == 0 && GameState.teams[k2].score - GameState.teams[1 - k2].score > 4)
						{
							GameState.teams[k2].adjustMorale(-8);
							GameState.leadState = 3;
						} else
						if(k2 == 1 && GameState.teams[k2].score - GameState.teams[1 - k2].score > -3)
						{
							GameState.teams[k2].adjustMorale(-7);
							GameState.leadState = 1;
						}
					} else
					if(GameState.leadState == 3)
					{
						if(k2 == 1 && GameState.teams[k2].score - GameState.teams[1 - k2].score > -5)
						{
							GameState.teams[k2].adjustMorale(-7);
							GameState.leadState = 2;
						}
					} else
					if(GameState.leadState == 4)
					{
						if(k2 == 1 && GameState.teams[k2].score - GameState.teams[1 - k2].score > 2)
						{
							GameState.teams[k2].adjustMorale(-8);
							GameState.leadState = 5;
						} else
						if(k2 == 0 && GameState.teams[k2].score - GameState.teams[1 - k2].score > -1)
						{
							GameState.teams[k2].adjustMorale(-7);
							GameState.leadState = 0;
						}
					} else
					if(GameState.leadState == 5)
					{
						if(k2 == 1 && GameState.teams[k2].score - GameState.teams[1 - k2].score > 4)
						{
							GameState.teams[k2].adjustMorale(-8);
							GameState.leadState = 6;
						} else
						if(k2 == 0 && GameState.teams[k2].score - GameState.teams[1 - k2].score > -3)
						{
							GameState.teams[k2].adjustMorale(-7);
							GameState.leadState = 4;
						}
					} else
					if(GameState.leadState == 6 && k2 == 0 && GameState.teams[k2].score - GameState.teams[1 - k2].score > -5)
					{
						GameState.teams[k2].adjustMorale(-7);
						GameState.leadState = 5;
					}
					// tieState leaves 0 on the first goal (1 if team 0 scored, 2 otherwise) and
					// returns to 0 when the other team levels the score. Either change makes the
					// scoring team active and the other inactive.
					boolean flag2 = false;
					if(GameState.tieState == 0)
					{
						flag2 = true;
						if(k2 == 0)
						{
							GameState.tieState = 1;
						} else
						{
							GameState.tieState = 2;
						}
					} else
					if(GameState.tieState == 1)
					{
						if(k2 == 1 && GameState.teams[k2].score == GameState.teams[1 - k2].score)
						{
							flag2 = true;
							GameState.tieState = 0;
						}
					} else
					if(GameState.tieState == 2 && k2 == 0 && GameState.teams[k2].score == GameState.teams[1 - k2].score)
					{
						flag2 = true;
						GameState.tieState = 0;
					}
					if(flag2)
					{
						GameState.teams[k2].setActive(true);
						GameState.teams[1 - k2].setActive(false);
					}
					GameState.teams[k2].bonusTime = 500;
					GameState.teams[1 - k2].bonusTime = 0;
					GameScreen.resetPlay();
					GameScreen.announceGoal(k2);
					if(!GameScreen.debugMode)
					{
						GameScreen.canContinue = true;
						GameScreen.online = true;
						GameScreen.dirtyFlag2 = true;
						GameScreen.turnsLeft = 1;
						GameScreen.allowRestart = true;
					}
					// Copies 754 entries of the active record into slot 2 * k2 + 1 of
					// cachedRecords, so each team has its own odd slot.
					System.arraycopy(GameScreen.activeRecord, 0, GameScreen.cachedRecords[(k2 << 1) + 1], 0, 754);
				}
			} else
			{
				sideCounter = 0;
			}
			// A mode 0 launch still marked on the ground turns airborne once its step passes the
			// target, or, at difficulty2 1, once it is not rising at height zero.
			if(motionMode == 0 && !airborne)
			{
				if(GameScreen.isOnOppositeSides(targetX, targetY, posX, posY, prevPosX, prevPosY))
				{
					airborne = true;
					bounced = true;
					return;
				}
				if(GameScreen.difficulty2 == 1 && velZ <= 0 && posZ <= 0)
				{
					airborne = true;
					return;
				}
			}
		} else
		if(kind != 102 && kind != 38)
		{
			// The remaining kinds except 102 and 38 are actors: they move by velocity and may not
			// enter the panel region, which is widened by 10 units in y and 2 in x. Any such move
			// is undone in x and y.
			posX += velX;
			posY += velY;
			posZ += velZ;
			if(posZ < 0)
			{
				posZ = 0;
			}
			Actor lh1 = (Actor)this;
			boolean flag = false;
			if(Math.abs(posX) > GameScreen.panelTop + 2 << 8 && Math.abs(posX) < GameScreen.panelBottom << 8 && posY > GameScreen.panelOffsetA - 10 << 8 && posY < GameScreen.panelOffsetB + 10 << 8 && posZ < GameScreen.panelMargin << 8)
			{
				flag = true;
			}
			if(flag)
			{
				posX = prevPosX;
				posY = prevPosY;
			}
			if(GameState.mode == 0 && (kind == 100 || kind == 101))
			{
				// In mode 0, the distance of each step is added to the actor's pathCost.
				lh1.pathCost += GameScreen.approxDistance(lh1.posX - lh1.prevPosX, lh1.posY - lh1.prevPosY);
			}
			// Only a step that goes from inside the field to outside triggers this, with the
			// position clamped to the edge.
			if((GameState.mode == 0 || GameState.stateKind == 3) && (posY > 86016 || posY < -86016 || posX > 135168 || posX < -135168) && prevPosX <= 135168 && prevPosX >= -135168 && prevPosY <= 86016 && prevPosY >= -86016)
			{
				int i1 = Actor.angleBetween(posX - prevPosX, posY - prevPosY);
				posX = GameScreen.clampValue(posX, -135168, 135168);
				posY = GameScreen.clampValue(posY, -86016, 86016);
				// An actor holding the player object stops, and the object is launched in mode 0
				// toward its own position plus the offset read right after applyBounce, using the
				// angle of the outward step.
				if(lh1.hasBall)
				{
					lh1.stopCar();
					Actor.applyBounce(5120, i1);
					aimAndLaunch(0, player.posX + Actor.offsetX, player.posY + Actor.offsetY, 0, -1, -1);
				}
				lh1.afterMove();
			}
		}
	}

	public static boolean pathAheadNear(int i, int j, int k)
	{
		// Returns false while the object is at rest or in free motion, since the path tables do
		// not describe it then.
		if(motionMode == 7 || motionMode == 6)
		{
			return false;
		}
		int segment = pathSegment + 6;
		// Passes the player object's position and the path point six entries ahead, with 1280 (5
		// units) as the distance.
		return GameScreen.segmentNearPoint(i, j, player.posX, player.posY, pathX[segment], pathY[segment], 1280);
	}

	public static boolean pathSegmentNear(int i, int j, int k)
	{
		if(motionMode == 7 || motionMode == 6)
		{
			return false;
		}
		// With k 0, the segment runs from the player object's position to the current path point.
		// Otherwise it is the path segment ending k entries ahead, and pathSegment + k must stay
		// below 100.
		if(k == 0)
		{
			return GameScreen.segmentNearPoint(i, j, player.posX, player.posY, pathX[pathSegment], pathY[pathSegment], 1280);
		}
		int segment = k + pathSegment;
		return GameScreen.segmentNearPoint(i, j, pathX[segment - 1], pathY[segment - 1], pathX[segment], pathY[segment], 1280);
	}

	public static boolean isOffTrack()
	{
		// Returns true unless the object is within the panel region on the side of its x sign:
		// past panelTop for positive x, or past -panelBottom for negative x, no higher than
		// panelMargin and with y no greater than panelOffsetB.
		if(player.posX > 0)
		{
			return !(player.posX > GameScreen.panelTop << 8 && player.posZ <= GameScreen.panelMargin << 8 && player.posY <= GameScreen.panelOffsetB << 8);
		}
		return !(player.posX >= -GameScreen.panelBottom << 8 && player.posY <= GameScreen.panelOffsetB << 8 && player.posZ <= GameScreen.panelMargin << 8);
	}

	// Runs the ball ahead into the path tables, optionally bending the flight by the given curve
	private static void simulateTrajectory(int curve, int side)
	{
		// All state that the simulation overwrites is saved first and restored at the end. dirX,
		// dirY and the targets are not saved, so changes to those remain after the call.
		int startX = player.posX;
		int startY = player.posY;
		int startZ = player.posZ;
		int startVelX = player.velX;
		int startVelY = player.velY;
		int startVelZ = player.velZ;
		int startDragX = player.dragX;
		int startDragY = player.dragY;
		int startGravity = player.gravity;
		boolean savedBounced = bounced;
		boolean savedAirborne = airborne;
		// Any pending event is cleared before the path is rebuilt.
		GameState.pendingEvent = -1;
		int crossIndex = -1;
		int step = 0;
		// The first phase steps until the height goes below zero (the landing) or, in mode 2 with
		// a curve, until the target is passed in depth and height. If neither happens within 100
		// steps, crossIndex stays -1 and both the curve and the continuation are skipped.
		while(step < 100)
		{
			airborne = false;
			bounced = false;
			player.updatePhysics();
			player.posX += player.velX;
			player.posY += player.velY;
			player.posZ += player.velZ;
			// Only while no actor is selected, the first steps are pulled back by launchDamping
			// percent of that step's velocity.
			if(step < 5 && Actor.selectedCar == null)
			{
				player.posX -= (player.velX * launchDamping[step]) / 100;
				player.posY -= (player.velY * launchDamping[step]) / 100;
			}
			if(motionMode == 2 && curve > 0 && player.posZ >= player.targetZ && (startX > 0 ? player.posX >= player.targetX : player.posX <= player.targetX))
			{
				crossIndex = step;
				pathX[step] = player.posX;
				pathY[step] = player.posY;
				pathZ[step] = player.posZ;
				pathAirborne[step] = airborne;
				pathBounced[step] = bounced;
				break;
			}
			if(player.posZ >= 0)
			{
				pathX[step] = player.posX;
				pathY[step] = player.posY;
				pathZ[step] = player.posZ;
				pathAirborne[step] = airborne;
				pathBounced[step] = bounced;
				step++;
				continue;
			}
			// The landing point is clamped to the ground and ends the first phase. In modes 1 and
			// 10, it also becomes the target.
			player.posZ = 0;
			crossIndex = step;
			pathX[step] = player.posX;
			pathY[step] = player.posY;
			pathZ[step] = player.posZ;
			pathAirborne[step] = airborne;
			pathBounced[step] = bounced;
			if(motionMode == 10 || motionMode == 1)
			{
				player.targetX = player.posX;
				player.targetY = player.posY;
			}
			break;
		}
		if(curve > 0 && crossIndex != -1)
		{
			// Decide on which side the curve bends
			if(side == 0)
			{
				// Mode 2 picks -1 or 1 at random, since (0 or 1) << 1, minus 1, is -1 or 1. The
				// other modes choose from the start quadrant and whether it lies beyond the
				// ±131328 / ±82176 corner.
				if(motionMode == 2)
				{
					side = (GameScreen.randomRange(0, 1) << 1) - 1;
				} else
				if(startX > 0)
				{
					if(startY > 0)
					{
						if(startX > 131328 && startY > 82176) {
							side = -1;
						} else {
							side = 1;
						}
					} else
					if(startX <= 131328 || startY >= -82176) {
						side = -1;
					} else {
						side = 1;
					}
				} else
				if(startY > 0)
				{
					if(startX >= -131328 || startY <= 82176) {
						side = -1;
					} else {
						side = 1;
					}
				} else
				if(startX < -131328 && startY < -82176) {
					side = -1;
				} else {
					side = 1;
				}
			}
			// i5 is the landing displacement projected onto the launch direction, and l5 is curve
			// percent of its length. For the square-root arguments to stay non-negative, curve
			// must be at least 50.
			int i5 = ((pathX[crossIndex] - startX) * dirX >> 8) + ((pathY[crossIndex] - startY) * dirY >> 8);
			int j5 = i5;
			int k5 = i5;
			int abs = Math.abs(i5);
			int l5 = curve * abs / 100;
			int offset = l5 - abs / 2;
			// The points are bent along a circular arc. baseRise is the arc's height at both ends
			// of the chord, so subtracting it makes the sideways shift zero at the start and at
			// the landing and largest mid-flight.
			int baseRise = GameScreen.integerSqrt((l5 >> 8) * l5 - (abs >> 8) * abs / 4);
			for(int i7 = 0; i7 <= crossIndex; i7++)
			{
				int k7 = pathX[i7];
				int l7 = pathY[i7];
				int along = ((k7 - startX) * dirX >> 8) + ((l7 - startY) * dirY >> 8) + offset;
				int rise = GameScreen.integerSqrt(2 * (along >> 8) * l5 - (along >> 8) * along);
				// Each point is rebuilt as start plus its distance along dir, moved sideways
				// (perpendicular to dir) by the arc height. side sets which way it bends, and the
				// y component is worked out mirrored by side and then multiplied back.
				int l6 = ((along - offset) * dirX >> 8) - ((rise - baseRise) * (side * dirY) >> 8) + startX;
				int i7a = ((along - offset) * (side * dirY) >> 8) + ((rise - baseRise) * dirX >> 8) + side * startY;
				pathX[i7] = l6;
				pathY[i7] = side * i7a;
			}
			// After bending, the velocity is turned to follow the last bent segment at the same
			// horizontal speed, and the object is moved to the landing. The continuation starts
			// from there, and the restore below undoes the position and velocity.
			if(crossIndex > 0)
			{
				int i5a = pathX[crossIndex] - pathX[crossIndex - 1];
				int j5a = pathY[crossIndex] - pathY[crossIndex - 1];
				int k5a = GameScreen.approxDistance(i5a, j5a);
				dirX = (i5a << 8) / k5a;
				dirY = (j5a << 8) / k5a;
				int speed = GameScreen.approxDistance(player.velX, player.velY);
				player.velX = dirX * speed >> 8;
				player.velY = dirY * speed >> 8;
				player.posX = pathX[crossIndex];
				player.posY = pathY[crossIndex];
				player.posZ = pathZ[crossIndex];
			} else
			{
				dirX = 0;
				dirY = 0;
				player.velX = 0;
				player.velY = 0;
			}
		}
		if(crossIndex != -1)
		{
			for(int l5 = crossIndex + 1; l5 < 100; l5++)
			{
				// In mode 0 after a clamped launch, the target moves to the first point where
				// horizontal speed has dropped to 1024 or less.
				if(motionMode == 0 && rangeClamped && GameScreen.approxDistance(player.velX, player.velY) <= 1024)
				{
					player.targetX = player.posX;
					player.targetY = player.posY;
					rangeClamped = false;
				}
				// Once the object stops, up to five entries are filled with the last point so path
				// following has points to read past the end. Entries after those are not written.
				if(player.velX == 0 && player.velY == 0 && player.velZ == 0)
				{
					int l6 = l5;
					for(; l5 < l6 + 5 && l5 < 100; l5++)
					{
						pathX[l5] = pathX[l6 - 1];
						pathY[l5] = pathY[l6 - 1];
						pathZ[l5] = pathZ[l6 - 1];
						pathAirborne[l5] = airborne;
						pathBounced[l5] = bounced;
					}
					break;
				}
				airborne = false;
				bounced = false;
				player.updatePhysics();
				player.posX += player.velX;
				player.posY += player.velY;
				player.posZ += player.velZ;
				if(player.posZ < 0)
				{
					player.posZ = 0;
				}
				pathX[l5] = player.posX;
				pathY[l5] = player.posY;
				pathZ[l5] = player.posZ;
				pathAirborne[l5] = airborne;
				pathBounced[l5] = bounced;
			}
		}
		player.posX = startX;
		player.posY = startY;
		player.posZ = startZ;
		player.velX = startVelX;
		player.velY = startVelY;
		player.velZ = startVelZ;
		player.dragX = startDragX;
		player.dragY = startDragY;
		player.gravity = startGravity;
		bounced = savedBounced;
		airborne = savedAirborne;
		// Resetting the counters makes updateMotion start at entry 0 and record a new start tick.
		lapStartTick = -1;
		pathSegment = 0;
		pathProgress = 0;
	}

	// Checks the move of this step against a plane on the given axis and pushes the object off it
	public final boolean clipToRegion(int axis, int plane, int minA, int maxA, int maxB, int minB)
	{
		int a0;
		int b0;
		int c0;
		int a1;
		int b1;
		int c1;
		// Axis 1 tests a plane of constant z using x and y, axis 2 a plane of constant y using x
		// and z, and any other axis a plane of constant x using y and z.
		if(axis == 1)
		{
			a0 = posX;
			b0 = posY;
			c0 = posZ;
			a1 = posX + velX;
			b1 = posY + velY;
			if((c1 = posZ + velZ) < 0)
			{
				c1 = 0;
			}
		} else
		if(axis == 2)
		{
			a0 = posX;
			b0 = posZ;
			c0 = posY;
			a1 = posX + velX;
			b1 = posZ + velZ;
			c1 = posY + velY;
			if(b1 < 0)
			{
				b1 = 0;
			}
		} else
		{
			a0 = posY;
			b0 = posZ;
			c0 = posX;
			a1 = posY + velY;
			b1 = posZ + velZ;
			c1 = posX + velX;
			if(b1 < 0)
			{
				b1 = 0;
			}
		}
		int hitA;
		int hitB;
		if(c0 == plane)
		{
			hitA = a0;
			hitB = b0;
		} else
		{
			// It returns false when the step from c0 to c1 neither reaches nor crosses the plane.
			// Past this point c1 differs from c0, so span is never zero.
			if((c0 > plane || c1 < plane) && (c0 < plane || c1 > plane))
			{
				return false;
			}
			int span = c1 - c0;
			// The hit point is interpolated along the step in whole units and shifted back,
			// dropping the fraction. For example, c going 0 to 512 with plane 256 and a going 0 to
			// 1024 gives hitA = (4 * 256 / 512) << 8 = 512.
			hitA = ((a0 >> 8) * (c1 - plane) + (a1 >> 8) * (plane - c0)) / span << 8;
			hitB = ((b0 >> 8) * (c1 - plane) + (b1 >> 8) * (plane - c0)) / span << 8;
		}
		// Note that the range arguments run minA, maxA, then maxB before minB.
		if(hitA >= minA && hitA <= maxA && hitB <= maxB && hitB >= minB)
		{
			if(axis == 1)
			{
				// The object is placed one fixed-point step (1/256 unit) off the hit point on the
				// side it came from. Velocity is left to the caller.
				if(posX < hitA)
				{
					posX = hitA - 1;
				} else
				{
					posX = hitA + 1;
				}
				if(posY < hitB)
				{
					posY = hitB - 1;
				} else
				{
					posY = hitB + 1;
				}
				if(posZ < plane)
				{
					posZ = plane - 1;
				} else
				{
					posZ = plane + 1;
				}
			} else
			if(axis == 2)
			{
				if(posX < hitA)
				{
					posX = hitA - 1;
				} else
				{
					posX = hitA + 1;
				}
				if(posZ < hitB)
				{
					posZ = hitB - 1;
				} else
				{
					posZ = hitB + 1;
				}
				if(posY < plane)
				{
					player.posY = plane - 1;
				} else
				{
					player.posY = plane + 1;
				}
			} else
			{
				if(posY < hitA)
				{
					posY = hitA - 1;
				} else
				{
					posY = hitA + 1;
				}
				if(posZ < hitB)
				{
					posZ = hitB - 1;
				} else
				{
					posZ = hitB + 1;
				}
				if(posX < plane)
				{
					player.posX = plane - 1;
				} else
				{
					player.posX = plane + 1;
				}
			}
			return true;
		}
		return false;
	}

	private void updateDrag()
	{
		// Slow motion (at most 1024, 4 units per tick) outside ground-rolling modes 1 and 10 and
		// outside mode 5 gets a fixed drag of 24 in mode 4 and 32 otherwise. Faster motion uses
		// the mode's factors.
		int i = GameScreen.approxDistance(velX, velY);
		int j;
		if(i <= 1024 && (motionMode != 1 && motionMode != 10 || airborne) && motionMode != 5)
		{
			if(motionMode == 4)
			{
				j = 24;
			} else
			{
				j = 32;
			}
		} else
		{
			if(posZ <= 0)
			{
				j = turnFactor;
			} else
			{
				j = speedFactor;
			}
			// Less drag once the ball has passed a clamped target
			if((motionMode == 2 || motionMode == 9) && rangeClamped && Math.abs(posX) > Math.abs(targetX))
			{
				// For example, a speedFactor of 80 becomes 48.
				j = (j * 6) / 10;
			}
		}
		// Drag follows the direction vector. For example, dirX 256 with j 32 gives dragX 32 before
		// clampSpeed.
		dragX = clampSpeed(dirX * j >> 8);
		dragY = clampSpeed(dirY * j >> 8);
		// difficulty2 1 adds 10 percent of drag and difficulty2 2 removes 10 percent.
		if(GameScreen.difficulty2 == 1)
		{
			dragX = (dragX * 11) / 10;
			dragY = (dragY * 11) / 10;
			return;
		}
		if(GameScreen.difficulty2 == 2)
		{
			dragX = (dragX * 9) / 10;
			dragY = (dragY * 9) / 10;
		}
	}

	private static int clampSpeed(int i)
	{
		// Rolling in modes 0, 1 and 10 keeps the drag as given. Otherwise the magnitude is raised
		// to at least 12 in mode 4 or 16 in the rest, and zero becomes the positive minimum.
		if(!airborne && (motionMode == 1 || motionMode == 10 || motionMode == 0))
		{
			return i;
		}
		if(motionMode == 4)
		{
			if(i >= 0 && i < 12)
			{
				return 12;
			}
			if(i < 0 && i > -12)
			{
				return -12;
			}
		} else
		{
			if(i >= 0 && i < 16)
			{
				return 16;
			}
			if(i < 0 && i > -16)
			{
				return -16;
			}
		}
		return i;
	}

	private void applyDrag()
	{
		// Drag that would reverse a component sets it to zero instead. For example, velX 20 with
		// dragX 32 and dirX positive leaves velX 0.
		if((dirX >= 0 && velX <= dragX) || (dirX <= 0 && velX >= dragX))
		{
			velX = 0;
		} else
		{
			velX -= dragX;
		}
		if((dirY >= 0 && velY <= dragY) || (dirY <= 0 && velY >= dragY))
		{
			velY = 0;
			return;
		} else
		{
			velY -= dragY;
			return;
		}
	}

	private void updatePhysics()
	{
		// A fall that arrives at the ground at speed 256 or less ends vertical motion. A faster
		// fall reflects with damping.
		if(velZ < 0 && posZ <= 0)
		{
			if(motionMode == 0 ? velZ >= -256 : velZ >= -256)
			{
				posZ = 0;
				velZ = 0;
				if(motionMode != 0 && motionMode != 5)
				{
					bounced = true;
				}
			} else
			{
				// The rebound keeps a quarter of the speed when difficulty2 is nonzero, a third in
				// modes 2 and 9 at cpuLevel 3 or more, and half otherwise. For example, velZ -1024
				// becomes 512 in the half case.
				if(GameScreen.difficulty2 != 0)
				{
					velZ = -(velZ >> 2);
				} else
				if(motionMode != 2 && motionMode != 9 || Actor.cpuLevel < 3)
				{
					velZ = -(velZ >> 1);
				} else
				{
					velZ = -(velZ / 3);
				}
				// Outside modes 0 and 5, part of the rebound (velZ / 4, or velZ / 8 in modes 1 and
				// 10) is added to horizontal speed along dir.
				if(motionMode != 0 && motionMode != 5)
				{
					int i;
					if(motionMode != 1 && motionMode != 10)
					{
						i = velZ >> 2;
					} else
					{
						i = velZ >> 3;
					}
					velX += dirX * i >> 8;
					velY += dirY * i >> 8;
					airborne = true;
					bounced = true;
				}
			}
		} else
		if(posZ != 0 || velZ != 0)
		{
			// In mode 9 after a clamped launch, falling past |targetX| uses 60 percent of gravity.
			if(motionMode == 9 && rangeClamped && velZ < 0 && Math.abs(posX) > Math.abs(targetX))
			{
				velZ -= (gravity * 6) / 10;
			} else
			{
				velZ -= gravity;
			}
		}
		updateDrag();
		applyDrag();
	}

	public final void updateBall()
	{
		// At difficulty2 1, each tick of rolling on the ground stores the projected point in the
		// four-entry skid ring.
		if(GameScreen.difficulty2 == 1 && (velX != 0 || velY != 0) && posZ == 0)
		{
			GameScreen.projectHeight(posX, posY, posZ);
			skidMarks[skidIndex * 3] = GameScreen.ballX;
			skidMarks[skidIndex * 3 + 1] = GameScreen.ballY;
			skidMarks[skidIndex * 3 + 2] = 0;
			skidIndex = (skidIndex + 1) % 4;
		}
		follow:
		{
			switch(motionMode)
			{
			case 0:
				// In mode 0 while airborne, every fifth tick without a bounce checks the target
				// against the path point four entries ahead. A gap over 1280 forces a target
				// recompute.
				if(airborne)
				{
					stuckTicks++;
					if(!bounced && stuckTicks == 5)
					{
						if(GameScreen.approxDistance(targetX - pathX[pathSegment + 5 - 1], targetY - pathY[pathSegment + 5 - 1]) > 1280)
						{
							bounced = true;
						}
						stuckTicks = 0;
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

			case 6: // '\006'
				// At rest the target tracks the position, and path following and collisions are
				// skipped.
				targetX = posX;
				targetY = posY;
				break follow;

			case 7: // '\007'
				// Free motion: drag is subtracted until it would change the sign of a component,
				// and gravity applies only above the ground. Once all velocity is zero, the object
				// rests in mode 6.
				if((velX - dragX) * dragX >= 0)
				{
					velX -= dragX;
				} else
				{
					velX = 0;
				}
				if((velY - dragY) * dragY >= 0)
				{
					velY -= dragY;
				} else
				{
					velY = 0;
				}
				if(posZ > 0)
				{
					velZ -= gravity;
				} else
				{
					velZ = 0;
				}
				if(velX == 0 && velY == 0 && velZ == 0)
				{
					posZ = 0;
					motionMode = 6;
				}
				break follow;

			default:
				break follow;
			}
			// Follow the precomputed path
			int j;
			// updateMotion has already placed the object and then advanced pathProgress, so the
			// difference between the position and the point at the new progress is the move for
			// the coming tick. The collision tests below check that move.
			if(pathProgress != 0)
			{
				j = pathProgress >> 8;
			} else
			{
				j = 0;
			}
			int i = pathX[j];
			int j1 = pathY[j];
			int k1 = pathZ[j];
			int l1 = pathX[j + 1];
			int i2 = pathY[j + 1];
			int j2 = pathZ[j + 1];
			int l = i + ((l1 - i) * (pathProgress & 0xff) >> 8);
			int i1 = j1 + ((i2 - j1) * (pathProgress & 0xff) >> 8);
			int k2 = k1 + ((j2 - k1) * (pathProgress & 0xff) >> 8);
			velX = l - posX;
			velY = i1 - posY;
			velZ = k2 - posZ;
			airborne |= pathAirborne[pathSegment];
			bounced |= pathBounced[pathSegment];
			// Collisions are tested on the positive x side only
			boolean flag = posX < 0;
			// Mirroring to positive x lets one set of panel planes serve both ends. The same
			// fields are flipped back after the loop.
			if(flag)
			{
				velX = -velX;
				posX = -posX;
				dirX = -dirX;
				pathX[pathSegment] = -pathX[pathSegment];
			}
			bounceSide = -1;
			// The back plane sits at panelBottom once the object has entered the panel region, and
			// at panelCenter until then.
			int j5 = GameScreen.panelBottom << 8;
			if(!midCrossed)
			{
				if(Math.abs(player.posX) > (GameScreen.panelTop << 8) + 10 && Math.abs(player.posX) < GameScreen.panelBottom << 8 && player.posY > GameScreen.panelOffsetA << 8 && player.posY < GameScreen.panelOffsetB << 8 && player.posZ < GameScreen.panelMargin << 8)
				{
					midCrossed = true;
					j5 = GameScreen.panelBottom << 8;
				} else
				{
					j5 = GameScreen.panelCenter << 8;
				}
			}
			// Runs while the object is within 47 units (12032) in front of panelTop and is either
			// past it or moving toward it. Most hits continue so the reflected move is tested
			// again, and the loop ends at the first pass with no hit or after a downward hit on
			// the top plane.
			while(posX > (GameScreen.panelTop << 8) - 12032 && (posX >= GameScreen.panelTop << 8 || velX >= 0))
			{
				// Outside the two post strips, the front face from height 5120 (20 units) to
				// panelMargin pushes the object off without changing its velocity.
				if(velX > 0 && !clipToRegion(3, GameScreen.panelTop << 8, (GameScreen.panelOffsetA << 8) + (GameScreen.panelDepth << 7), (GameScreen.panelOffsetA << 8) + (GameScreen.panelDepth << 7) + 7680, GameScreen.panelMargin << 8, 0) && !clipToRegion(3, GameScreen.panelTop << 8, (GameScreen.panelOffsetB << 8) - (GameScreen.panelDepth << 7) - 7680, (GameScreen.panelOffsetB << 8) - (GameScreen.panelDepth << 7), GameScreen.panelMargin << 8, 0))
				{
					clipToRegion(3, GameScreen.panelTop << 8, GameScreen.panelOffsetA << 8, GameScreen.panelOffsetB << 8, GameScreen.panelMargin << 8, 5120);
				}
				// A side wall keeps 16/256 of the speed with y reversed. bounceSide records which
				// wall was hit.
				if(clipToRegion(2, GameScreen.panelOffsetA << 8, (GameScreen.panelTop << 8) + (GameScreen.panelDepth << 7) - edgeMargin, j5 + edgeMargin, GameScreen.panelMargin << 8, 0))
				{
					bounceOff(2, 16);
					bounceSide = 0;
					continue;
				}
				if(clipToRegion(2, GameScreen.panelOffsetB << 8, (GameScreen.panelTop << 8) + (GameScreen.panelDepth << 7) - edgeMargin, j5 + edgeMargin, GameScreen.panelMargin << 8, 0))
				{
					bounceOff(2, 128);
					bounceSide = 1;
					continue;
				}
				// On the top plane, a rising object is turned down with 16/256 of its speed, while
				// a falling one lands keeping full speed.
				if(clipToRegion(1, GameScreen.panelMargin << 8, (GameScreen.panelTop << 8) + (GameScreen.panelDepth << 7), j5, (GameScreen.panelOffsetB << 8) + (GameScreen.panelDepth << 8), (GameScreen.panelOffsetA << 8) - (GameScreen.panelDepth << 8)))
				{
					if(velZ > 0)
					{
						bounceOff(1, 16);
						bounceSide = 2;
						continue;
					}
					bounceOff(1, 256);
					bounceSide = 2;
				} else
				{
					if(clipToRegion(3, j5, GameScreen.panelOffsetA << 8, GameScreen.panelOffsetB << 8, GameScreen.panelMargin << 8, 0))
					{
						bounceOff(3, 16);
						bounceSide = 2;
						continue;
					}
					// Near the front face at panelMargin height (the bar), the deflection is
					// random: new velX, velZ takes the rest of the speed with a random sign, and
					// dir comes from computeBounce.
					if(velX > 0 && clipToRegion(3, GameScreen.panelTop << 8, GameScreen.panelOffsetA << 8, GameScreen.panelOffsetB << 8, (GameScreen.panelMargin << 8) + (GameScreen.panelDepth << 7), (GameScreen.panelMargin << 8) - (GameScreen.panelDepth << 7)))
					{
						bounceOff(3, 128);
						GameScreen.projectHeight(player.posX, player.posY, player.posZ);
						bounceSide = 2;
						int i6 = GameScreen.approxDistance(velX, velZ);
						if(GameScreen.randomRange(0, 1) == 0)
						{
							velX = GameScreen.randomRange(velX, velX >> 1);
						} else
						{
							velX = GameScreen.randomRange(-velX, velX >> 1);
						}
						velZ = i6 - Math.abs(velX);
						if(GameScreen.randomRange(0, 1) == 0)
						{
							velZ = -velZ;
						}
						Actor.computeBounce(256, player.velX, player.velY);
						dirX = Actor.offsetX;
						dirY = Actor.offsetY;
						// When the next step would not clear panelTop, the object is placed one
						// unit past it so the same face is not hit again.
						if(velX > 0 && (posX + player.velX >> 8) <= GameScreen.panelTop)
						{
							posX = GameScreen.panelTop + 1 << 8;
						}
						GameScreen.playSound(17);
						continue;
					}
					// Near the front face at either side post, velX may reverse and velY takes the
					// rest of the horizontal speed, with a random sign.
					if(velX > 0 && (clipToRegion(3, GameScreen.panelTop << 8, (GameScreen.panelOffsetA << 8) - (GameScreen.panelDepth << 7), (GameScreen.panelOffsetA << 8) + (GameScreen.panelDepth << 7), GameScreen.panelMargin << 8, 0) || clipToRegion(3, GameScreen.panelTop << 8, (GameScreen.panelOffsetB << 8) - (GameScreen.panelDepth << 7), (GameScreen.panelOffsetB << 8) + (GameScreen.panelDepth << 7), GameScreen.panelMargin << 8, 0)))
					{
						bounceOff(3, 128);
						GameScreen.projectHeight(player.posX, player.posY, player.posZ);
						if(clipToRegion(3, GameScreen.panelTop << 8, (GameScreen.panelOffsetA << 8) - (GameScreen.panelDepth << 7), (GameScreen.panelOffsetA << 8) + (GameScreen.panelDepth << 7), GameScreen.panelMargin << 8, 0))
						{
							bounceSide = 0;
						} else
						{
							bounceSide = 1;
						}
						int j6 = GameScreen.approxDistance(velX, velY);
						if(GameScreen.randomRange(0, 1) == 0)
						{
							velX = -velX;
						}
						velY = j6 - Math.abs(velX);
						if(GameScreen.randomRange(0, 1) == 0)
						{
							velY = -velY;
						}
						Actor.computeBounce(256, player.velX, player.velY);
						dirX = Actor.offsetX;
						dirY = Actor.offsetY;
						if(velX > 0 && (posX + player.velX >> 8) <= GameScreen.panelTop)
						{
							posX = GameScreen.panelTop + 1 << 8;
						}
						GameScreen.playSound(17);
						continue;
					}
				}
				break;
			}
			if(flag)
			{
				velX = -velX;
				posX = -posX;
				dirX = -dirX;
				pathX[pathSegment] = -pathX[pathSegment];
			}
			// Any hit rebuilds the path from the new velocity with no curve, so path following
			// continues from the reflected motion.
			if(bounceSide != -1)
			{
				simulateTrajectory(-1, 0);
			}
			if(bounceSide != -1)
			{
				// The gate animation is 2 for end hits, 12 or 14 for side walls, plus 1 on the
				// positive x side, plus difficulty2 * 4.
				GameObject objA = posX < 0 ? gateLeft : gateRight;
				int l5 = 2;
				if(bounceSide == 0)
				{
					l5 = 12;
				} else
				if(bounceSide == 1)
				{
					l5 = 14;
				}
				objA.setAnimationReversible(l5 + (posX < 0 ? 0 : 1) + (GameScreen.difficulty2 << 2), true, false);
			}
			if(pathCount > 0)
			{
				// Each pathData record is a board plane. Type 0 is tested below y -86016, type 1
				// beyond x -135168 and type 3 beyond x 135168, and the first hit reflects the
				// object and rebuilds the path.
				for(int l4 = 0; l4 < pathCount; l4 += 10)
				{
					int i5;
					if((i5 = pathData[l4]) == 0)
					{
						int l5a = pathData[l4 + 2];
						int j6a = pathData[l4 + 4];
						int k6a = pathData[l4 + 5];
						int i6a = pathData[l4 + 3];
						if(Math.abs(velY) > 0 && posY < -86016 && clipToRegion(2, l5a, j6a, k6a, i6a, 0))
						{
							bounceOff(2, 128);
							simulateTrajectory(-1, 0);
							break;
						}
					} else
					if(i5 == 1)
					{
						int i6a = pathData[l4 + 1];
						int k6a = pathData[l4 + 7];
						int j6a = pathData[l4 + 6];
						int l5a = pathData[l4 + 3];
						if(Math.abs(velX) > 0 && posX < -135168 && clipToRegion(3, i6a, j6a, k6a, l5a, 0))
						{
							bounceOff(3, 128);
							simulateTrajectory(-1, 0);
							break;
						}
					} else
					if(i5 == 3)
					{
						int i6a = pathData[l4 + 1];
						int j6a = pathData[l4 + 6];
						int k6a = pathData[l4 + 7];
						int l5a = pathData[l4 + 3];
						if(Math.abs(velX) > 0 && posX > 135168 && clipToRegion(3, i6a, j6a, k6a, l5a, 0))
						{
							bounceOff(3, 128);
							simulateTrajectory(-1, 0);
							break;
						}
					}
				}

			}
			// The four boards outside the field edges use the marker coordinates up to height
			// boxD. At most one of them is tested for a hit per tick.
			if(velY > 0 && posY > 86016 && clipToRegion(2, GameScreen.markerYA << 8, GameScreen.markerXA << 8, GameScreen.markerXB << 8, GameScreen.boxD << 8, 0))
			{
				bounceOff(2, 128);
				simulateTrajectory(-1, 0);
			} else
			if(velY < 0 && posY < -86016 && clipToRegion(2, GameScreen.markerXD << 8, GameScreen.markerXE << 8, GameScreen.markerXF << 8, GameScreen.boxD << 8, 0))
			{
				bounceOff(2, 128);
				simulateTrajectory(-1, 0);
			} else
			if(velX > 0 && posX > 135168 && clipToRegion(3, GameScreen.markerXC << 8, GameScreen.markerYB << 8, GameScreen.markerYC << 8, GameScreen.boxD << 8, 0))
			{
				bounceOff(3, 128);
				simulateTrajectory(-1, 0);
			} else
			if(velX < 0 && posX < -86016 && clipToRegion(3, GameScreen.markerYD + 11 << 8, GameScreen.markerYE << 8, GameScreen.markerYF << 8, GameScreen.boxD << 8, 0))
			{
				bounceOff(3, 128);
				simulateTrajectory(-1, 0);
			}
			if(bounced)
			{
				// Predict where the ball will land
				if(motionMode != 0 && (posZ > 0 || velZ != 0))
				{
					// Predicts where a bounced object comes down by stepping a copy of the physics
					// until posZ reaches zero, then takes that point as the target and restores
					// the real state.
					int posXorig = posX;
					int posYorig = posY;
					int posZorig = posZ;
					int velXorig = velX;
					int velYorig = velY;
					int velZorig = velZ;
					posX += velX;
					posY += velY;
					posZ += velZ;
					dragX = dirX * speedFactor >> 8;
					dragY = dirY * speedFactor >> 8;
					while(posZ > 0)
					{
						velZ -= gravity;
						updateDrag();
						applyDrag();
						posX += velX;
						posY += velY;
						posZ += velZ;
					}
					targetX = posX;
					targetY = posY;
					posX = posXorig;
					posY = posYorig;
					posZ = posZorig;
					velX = velXorig;
					velY = velYorig;
					velZ = velZorig;
				} else
				{
					// In mode 0, or on the ground, the target becomes the path point four entries
					// ahead.
					targetX = pathX[pathSegment + 5 - 1];
					targetY = pathY[pathSegment + 5 - 1];
				}
				bounced = false;
			}
			if(velX == 0 && velY == 0 && velZ == 0)
			{
				posZ = 0;
				motionMode = 6;
			}
		}
		if(velX == 0 && velY == 0 && velZ == 0)
		{
			moving = false;
		} else
		{
			moving = true;
			// The ghost points are spaced by the last move divided by steps + 1. Steps is 3
			// (pathSteps / 2) normally and 7 in modes 2 and 9. For example, a move of 80 along x
			// with steps 3 puts points 20, 40, up to 140 behind posX.
			int steps = pathSteps / 2;
			if(motionMode == 2) {
				steps = pathSteps;
			}
			if(motionMode == 9) {
				steps = pathSteps;
			}
			for(int j1 = 0; j1 < pathSteps; j1++)
			{
				ghostTrail[j1 * pathStride] = posX - ((posX - prevPosX) / (steps + 1)) * (j1 + 1);
				ghostTrail[j1 * pathStride + 1] = posY - ((posY - prevPosY) / (steps + 1)) * (j1 + 1);
				ghostTrail[j1 * pathStride + 2] = posZ - ((posZ - prevPosZ) / (steps + 1)) * (j1 + 1);
			}
		}
	}

	public static void placePlayer(int i, int j)
	{
		// Puts the player object on the ground at (i, j), with no velocity, and at rest in mode 6.
		player.posX = i;
		player.posY = j;
		player.posZ = 0;
		player.velX = 0;
		player.velY = 0;
		player.velZ = 0;
		motionMode = 6;
	}

	protected static void followCar(Actor lh)
	{
		// Until resumeTick, the object keeps gliding toward a point ahead of the actor, timed to
		// arrive when the remaining interval runs out.
		if(BaseCanvas.nowMs < resumeTick)
		{
			int i = (int)(resumeTick - BaseCanvas.nowMs);
			Actor.applyBounce(1280, lh.dir);
			glideTo(lh.posX + Actor.offsetX + lh.velX, lh.posY + Actor.offsetY + lh.velY, i);
			return;
		}
		player.velX = lh.velX;
		player.velY = lh.velY;
		// Any upward speed is turned downward, and drag is cleared so the object moves with the
		// actor.
		if(player.velZ > 0)
		{
			player.velZ = -player.velZ;
		}
		player.dragX = 0;
		player.dragY = 0;
		// The offset from the actor is 1280 while the actor is in state 0. Otherwise it cycles
		// 2304, 2560, 2304, 2048 over every 12 animClock ticks, three ticks each.
		if(lh.state == 0)
		{
			Actor.applyBounce(1280, lh.dir);
		} else
		if(Actor.animClock % 12 < 3)
		{
			Actor.applyBounce(2304, lh.dir);
		} else
		if(Actor.animClock % 12 >= 3 && Actor.animClock % 12 < 6)
		{
			Actor.applyBounce(2560, lh.dir);
		} else
		if(Actor.animClock % 12 >= 6 && Actor.animClock % 12 < 9)
		{
			Actor.applyBounce(2304, lh.dir);
		} else
		{
			Actor.applyBounce(2048, lh.dir);
		}
		// Only in GameState.mode 0 is the object moved to the actor's position plus that offset.
		if(GameState.mode == 0)
		{
			player.posX = lh.posX + Actor.offsetX;
			player.posY = lh.posY + Actor.offsetY;
		}
		motionMode = 7;
	}

	protected static void boostCar(Actor lh)
	{
		// Strength drops by 140 per level above 2, then scales by passPercent. For example, level
		// 3 at 100 percent gives 1460, plus a fifth for levels below 4, so 1752.
		int i = 1600 - (lh.level - 2) * 14 * 10;
		i = (i * GameScreen.passPercent) / 100;
		// A heavy actor that has just changed direction passes at three fifths of the strength.
		if(lh.heavy && lh.dir != lh.prevDir)
		{
			i = (i * 3) / 5;
		}
		if(lh.level - 2 < 2)
		{
			i += i / 5;
		}
		if(!lh.useLow)
		{
			// Without useLow, the strength is divided by 10 and the offset along the actor's
			// velocity is multiplied by 4, then the object is launched from its own position.
			Actor.setOffset(i /= 10, lh.velX, lh.velY, 0);
			Actor.offsetX <<= 2;
			Actor.offsetY <<= 2;
		}
		if(lh.useLow)
		{
			Actor.setOffset(i, lh.posX - lh.targetX, lh.posY - lh.targetY, 0);
			Actor.setOffset(i, lh.velX, lh.velY, 0);
			// With useLow and no softPass, the offset is multiplied by 5 and the launch starts
			// from the actor's position. softPass halves the offset instead and is used up.
			if(!softPass)
			{
				Actor.offsetX *= 5;
				Actor.offsetY *= 5;
				aimAndLaunch(0, lh.posX + Actor.offsetX, lh.posY + Actor.offsetY, 0, -1, -1);
				return;
			}
			Actor.offsetX >>= 1;
			Actor.offsetY >>= 1;
			softPass = false;
		}
		aimAndLaunch(0, player.posX + Actor.offsetX, player.posY + Actor.offsetY, 0, -1, -1);
	}

	protected static void glideTo(int i, int j, int k)
	{
		// A duration of zero becomes 1 so the division below cannot fail.
		if(k == 0)
		{
			k = 1;
		}
		resumeTick = BaseCanvas.nowMs + k;
		int l = i - player.posX;
		int i1 = j - player.posY;
		// The targets store the displacement, not the destination point. Velocity is that
		// displacement divided by k.
		player.targetX = l;
		player.targetY = i1;
		player.velX = l / k;
		player.velY = i1 / k;
		player.gravity = 512;
		player.dragX = 0;
		player.dragY = 0;
		motionMode = 7;
	}

	private static void normalizeFactors(int i, int j, int k)
	{
		try
		{
			// Dividing by the length of (j, k) and multiplying by 256 corrects the factors for a
			// dir vector whose length is not exactly 256. For example, length 240 turns 64 into
			// 68. A zero length leaves them unchanged.
			if(GameScreen.approxDistanceCopy(j, k) == 0)
			{
				return;
			}
			turnFactor = (turnFactor << 8) / GameScreen.approxDistanceCopy(j, k);
			speedFactor = (speedFactor << 8) / GameScreen.approxDistanceCopy(j, k);
			return;
		} catch(Exception e)
		{
			e.printStackTrace();
			return;
		}
	}

	protected static void aimAndLaunch(int mode, int destX, int destY, int destZ, int curve, int side)
	{
		int k1 = destX - player.posX;
		int i2 = destY - player.posY;
		int j2;
		// Modes 0, 1 and 10 measure distance with vectorLength and the others with approxDistance.
		// A zero length becomes 1 to keep the dir division valid.
		if(mode != 0 && mode != 1 && mode != 10)
		{
			j2 = GameScreen.approxDistance(k1, i2);
		} else
		{
			j2 = GameScreen.vectorLength(k1, i2);
		}
		if(j2 <= 0)
		{
			j2 = 1;
		}
		player.targetX = destX;
		player.targetY = destY;
		player.targetZ = destZ;
		dirX = (k1 << 8) / j2;
		dirY = (i2 << 8) / j2;
		bounced = false;
		airborne = false;
		motionMode = mode;
		rangeClamped = false;
		switch(mode)
		{
		case 0:
		case 5: // '\005'
		{
			// kickLevel raises gravity and both drag factors by the same amount and is then used
			// up.
			player.gravity = 120 + kickLevel;
			turnFactor = 60 + kickLevel;
			speedFactor = 64 + kickLevel;
			kickLevel = 0;
			if(mode == 0)
			{
				Actor lh = null;
				if(Actor.heroCar != null)
				{
					lh = Actor.heroCar;
				} else
				if(Actor.selectedCar != null)
				{
					lh = Actor.selectedCar;
				}
				// In mode 0, the distance gets a margin: 7680 or 10752 when the hero or selected
				// actor is in state 1 with role 1 (heavy or not), and 8192 otherwise. It is then
				// clamped to 6144 to 174080, and rangeClamped records whether the clamp changed
				// it.
				if(lh != null && lh.state == 1 && lh.role == 1)
				{
					if(lh.heavy)
					{
						j2 += 7680;
					} else
					{
						j2 += 10752;
					}
				} else
				{
					j2 += 8192;
				}
				int k3 = j2;
				if((j2 = GameScreen.clampValue(j2, 6144, 174080)) != k3)
				{
					rangeClamped = true;
				}
				normalizeFactors(256, dirX, dirY);
			}
			// Speed is the square root of distance * speedFactor >> 7, and a third of it goes
			// upward. For example, 49152 with factor 64 gives a root of 24576.
			int l2 = GameScreen.integerSqrt(j2 * speedFactor >> 7);
			player.velX = dirX * l2 >> 8;
			player.velY = dirY * l2 >> 8;
			player.velZ = l2 / 3;
			// Any height below 1024 (4 units) becomes 1, so the physics treats the object as off
			// the ground. Only mode 5 starts airborne.
			if(player.posZ < 1024)
			{
				player.posZ = 1;
			}
			airborne = mode == 5;
			break;
		}

		case 1: // '\001'
		case 10: // '\n'
		{
			// motionMode already equals mode here. Gravity falls by 100 per 61440 of distance
			// beyond 30720. For example, 92160 in mode 10 gives 300 - 100 = 200.
			int k2 = GameScreen.clampValue(j2, 6144, 174080);
			if(motionMode == 10)
			{
				player.gravity = 300 - 100 * (k2 - 30720) / 61440;
				turnFactor = 64;
				speedFactor = 48;
				speedFactor = 48 - (kickLevel >> 1 << 3);
			} else
			if(Actor.fastMode)
			{
				player.gravity = 400 - 100 * (k2 - 30720) / 61440;
				turnFactor = 64;
				speedFactor = 48;
			} else
			{
				player.gravity = 250 - 100 * (k2 - 30720) / 61440;
				turnFactor = 64;
				speedFactor = 50;
			}
			normalizeFactors(256, dirX, dirY);
			int speed = GameScreen.integerSqrt(k2 * 8 * speedFactor / 3 >> 8);
			player.velX = dirX * speed >> 8;
			player.velY = dirY * speed >> 8;
			// Upward speed is chosen from the height to destZ, gravity and horizontal speed, so
			// the flight reaches destZ.
			player.velZ = (8 * speedFactor * speedFactor * (destZ - player.posZ >> 8) + player.gravity * (speed * speed >> 8)) / (4 * (speedFactor * speed >> 8));
			if(player.posZ == 0)
			{
				player.posZ = 1;
				break;
			}
			// Starting above the ground, fastMode makes the first step at once, while otherwise an
			// eighth of the upward speed is removed.
			if(Actor.fastMode)
			{
				player.posX += player.velX;
				player.posZ += player.velZ;
				break;
			}
			player.velZ -= player.velZ >> 3;
			break;
		}

		case 2: // '\002'
		case 9: // '\t'
		{
			Actor.lastFocus = Actor.aiCar;
			// Mode 9 always uses table entry 0, while mode 2 uses kickLevel, so kickLevel must
			// index all three tables.
			if(motionMode == 9)
			{
				player.gravity = gearRatios[0];
				turnFactor = 50;
				speedFactor = powerCurve[0];
			} else
			{
				player.gravity = gearRatios[kickLevel];
				turnFactor = 50;
				speedFactor = powerCurve[kickLevel];
			}
			// Distances over 40960 (160 units) lose a quarter, and the speed is capped at
			// ceilingSpeed << 8.
			if(j2 > 40960)
			{
				j2 -= j2 >> 2;
			}
			int l3;
			if((l3 = GameScreen.integerSqrt(j2 * 28 * speedFactor / 7 >> 8)) > ceilingSpeed[kickLevel] << 8)
			{
				l3 = ceilingSpeed[kickLevel] << 8;
			}
			player.velX = dirX * l3 >> 8;
			player.velY = dirY * l3 >> 8;
			if(player.posZ == destZ)
			{
				player.velZ = player.gravity * l3 / speedFactor >> 4;
			} else
			{
				player.velZ = GameScreen.integerSqrt(destZ * 2 * speedFactor >> 8);
			}
			// In GameState.mode 8 or at difficulty 5, cpuLevel is re-rolled from 1 to 12 in turn
			// phase 1, and values above 9 add 1024 of lift.
			if(GameState.mode == 8 || GameScreen.difficulty == 5)
			{
				if(GameState.turnPhase == 1)
				{
					Actor.cpuLevel = GameScreen.randomRange(1, 12);
				}
				if(Actor.cpuLevel > 9)
				{
					player.velZ += 1024;
				}
			}
			if(player.posZ == 0)
			{
				player.posZ = 1;
			}
			airborne = true;
			break;
		}

		case 4: // '\004'
		{
			player.gravity = 250;
			turnFactor = 64;
			speedFactor = 40;
			// With gravity 250, steps is 2048 / 250 = 8, and speed is (40 * 64 + 2 * distance) /
			// 16. For example, a distance of 25600 gives 3360.
			int steps = 2048 / player.gravity;
			int speed = (speedFactor * steps * steps + j2 * 2) / (steps * 2);
			player.velX = dirX * speed >> 8;
			player.velY = dirY * speed >> 8;
			player.velZ = 1024;
			airborne = true;
			break;
		}

		default:
			break;
		}

		// The path is built right after velocities are set. sideReached is then worked out from
		// the new tables.
		simulateTrajectory(curve, side);
		sideReached[0] = false;
		sideReached[1] = false;
		if(mode == 10 || mode == 1)
		{
			for(int k4 = 0; k4 < 100; k4++)
			{
				if(pathX[k4] >= 135168)
				{
					sideReached[1] = true;
				} else
				if(pathX[k4] <= -135168)
				{
					sideReached[0] = true;
				}
			}

		}
	}

	// Deflects the ball off a car
	protected static void driveAi(Actor lh)
	{
		int i;
		// Squad 0 gets a random strength of 32 to 80, and every other squad gets 178, keeping
		// about 70 percent of the speed.
		if(lh.squadIndex == 0)
		{
			i = GameScreen.randomRange(16 * deflectMin, 16 * deflectMax);
		} else
		{
			i = 178;
		}
		boolean ready = false;
		if(lh.squadIndex != 0)
		{
			// Other squads keep the horizontal speed and send the object at dir * 45 degrees plus
			// a random ±45, converted to the fullTurn scale. bounceOff(-1) then only scales, with
			// no axis flipped.
			int i3 = GameScreen.approxDistance(player.velX, player.velY);
			int k3 = GameScreen.randomRange(-45, 45) + lh.dir * 45;
			player.velY = -(i3 * BaseCanvas.cosOf(k3 * BaseCanvas.fullTurn / 360)) >> 8;
			int turn = k3 * BaseCanvas.fullTurn / 360;
			player.velX = i3 * BaseCanvas.cosOf(BaseCanvas.baseAngle - turn) >> 8;
			bounceOff(-1, i);
		} else
		if(lh.dir != 0 && lh.dir != 4)
		{
			// Squad 0 facing neither dir 0 nor dir 4, in state 7, takes the reflection and extra
			// kick from its animKind. Any other case reverses x.
			if(lh.squadIndex == 0 && lh.state == 7 && lh.animKind != 102)
			{
				boolean flag2 = lh.animKind != 104 && lh.animKind != 103 && lh.animKind != 122;
				boolean flag3 = lh.animKind == 122 || lh.animKind == 123;
				boolean flag4 = lh.animKind == 103 || lh.animKind == 105 || lh.animKind == 114 || lh.animKind == 100;
				// flag2 holds for animations other than 103, 104 and 122, flag3 for 122 and 123,
				// and flag4 selects the downward y kick.
				if(flag2 && player.velZ < 0)
				{
					bounceOff(1, i);
				} else
				{
					bounceOff(3, i);
					player.velX = -player.velX;
				}
				if(flag3)
				{
					player.velX = player.velX << 1;
					player.velZ = GameScreen.randomRange(12, 15) << 8;
					if(lh.animKind == 122)
					{
						player.velZ = GameScreen.randomRange(8, 12) << 8;
						player.velX = -player.velX << 1;
					}
					ready = true;
				} else
				if(player.targetY >> 8 <= GameScreen.panelOffsetB >> 1 && player.targetY >> 8 >= GameScreen.panelOffsetA >> 1)
				{
					if(flag2)
					{
						player.velX = flag3 ? player.velX << 1 : GameScreen.randomRange(0, 1) == 0 ? player.velX << 1 : -player.velX << 2;
						player.velZ = GameScreen.randomRange(12, 15) << 8;
						ready = true;
					} else
					if(flag3)
					{
						player.velX = -player.velX * 6;
						player.velZ = 2048;
					} else
					{
						player.velX = -player.velX;
					}
				} else
				{
					player.velY = (GameScreen.randomRange(8, 10) << 8) * Actor.speedScale / 10;
					if(flag4)
					{
						player.velY = -player.velY;
					}
					ready = true;
				}
			} else
			{
				bounceOff(3, i);
			}
		} else
		{
			// Facing dir 0 or 4, y reverses. Animations 122 and 123 quadruple it and add lift,
			// with x reversed two times in three.
			bounceOff(2, i);
			if(lh.animKind == 122 || lh.animKind == 123)
			{
				player.velY = player.velY << 2;
				player.velZ = GameScreen.randomRange(8, 12) << 8;
				ready = true;
				if(GameScreen.randomRange(0, 2) > 0)
				{
					player.velX = -player.velX;
				}
			}
		}
		// Velocities are clamped to ±2560 (10 units per tick) and dir is rebuilt. When no branch
		// set the lift, it becomes a random value between half and all of the horizontal speed.
		player.velX = GameScreen.clampValue(player.velX, -2560, 2560);
		player.velY = GameScreen.clampValue(player.velY, -2560, 2560);
		int j3 = GameScreen.approxDistance(player.velX, player.velY);
		dirX = 0;
		dirY = 0;
		if(j3 != 0)
		{
			dirX = (player.velX << 8) / j3;
			dirY = (player.velY << 8) / j3;
		}
		if(!ready)
		{
			player.velZ = GameScreen.randomRange(j3 >> 1, j3);
		}
		// The object starts from the actor's position and the path is rebuilt from there.
		player.posX = lh.posX;
		player.posY = lh.posY;
		simulateTrajectory(-1, 0);
	}

	private static void bounceOff(int i, int j)
	{
		// Every bounce uses the same gravity 240 and factors 64 and 80, whatever mode came before.
		player.gravity = 240;
		turnFactor = 64;
		speedFactor = 80;
		// Axis 1 reverses z, 2 reverses y and 3 reverses x. Any other value reverses nothing.
		if(i == 1)
		{
			player.velZ = -player.velZ;
		} else
		if(i == 2)
		{
			player.velY = -player.velY;
		} else
		if(i == 3)
		{
			player.velX = -player.velX;
		}
		// j is a strength in 256ths: 128 halves every component and 256 keeps them.
		player.velX = player.velX * j >> 8;
		player.velY = player.velY * j >> 8;
		player.velZ = player.velZ * j >> 8;
		player.velX = GameScreen.clampValue(player.velX, -2560, 2560);
		player.velY = GameScreen.clampValue(player.velY, -2560, 2560);
		int k;
		// With no horizontal speed left, dir falls back to (16, 16) so drag still has a direction.
		if((k = GameScreen.approxDistance(player.velX, player.velY)) != 0)
		{
			dirX = (player.velX << 8) / k;
			dirY = (player.velY << 8) / k;
		} else
		{
			dirX = 16;
			dirY = 16;
		}
		motionMode = 3;
		bounced = true;
		airborne = true;
	}

	public final void setup(int i, int ai[], boolean flag)
	{
		// spriteKind starts equal to kind, and some branches replace it. Most scenery reads slot,
		// map x, map y and animation from ai[0] to ai[3].
		kind = i;
		spriteKind = i;
		switch(i) {
		case 30: // '\036'
			slot = ai[0];
			mapX = ai[1];
			mapY = ai[2];
			layer = 1;
			spriteKind = ai[3];
			variant = ai[4];
			this.anim = new MenuItem(GameScreen.sprites[28], 0, 0);
			this.anim.play(ai[3], -1);
			spriteId = 28;
			return;

		case 31: // '\037'
			slot = ai[0];
			mapX = ai[1];
			mapY = ai[2];
			layer = 1;
			this.anim = new MenuItem(GameScreen.sprites[52], 0, 0);
			this.anim.play(ai[3], -1);
			spriteId = 52;
			return;

		case 32: // ' '
			slot = ai[0];
			mapX = ai[1];
			mapY = ai[2];
			layer = 1;
			this.anim = new MenuItem(GameScreen.sprites[32], 0, 0);
			this.anim.play(ai[3], -1);
			spriteId = 32;
			spriteKind = ai[3];
			return;

		case 33: // '!'
			return;

		case 34: // '"'
			slot = ai[0];
			mapX = ai[1];
			mapY = ai[2];
			layer = 1;
			if(ai[3] == 0)
			{
				gateLeft = this;
			} else
			{
				gateRight = this;
			}
			this.anim = new MenuItem(GameScreen.sprites[64], 0, 0);
			// Gates with ai[3] of 0 or 1 use groups of four animations per difficulty2. Higher
			// ai[3] adds 2 only at difficulty2 2.
			this.anim.play(ai[3] + (1 >= ai[3] ? GameScreen.difficulty2 << 2 : GameScreen.difficulty2 == 2 ? 2 : 0), -1);
			this.anim.frameIndex = GameScreen.phaseA;
			spriteId = 64;
			return;

		case 35: // '#'
			slot = ai[0];
			mapX = ai[1];
			mapY = ai[2];
			layer = 1;
			this.anim = new MenuItem(GameScreen.sprites[7], 0, 0);
			this.anim.play(ai[3], -1);
			spriteId = 7;
			return;

		case 36: // '$'
			return;

		case 38: // '&'
			slot = ai[0];
			mapX = ai[1];
			mapY = ai[2];
			layer = 1;
			this.anim = new MenuItem(GameScreen.sprites[10], 0, 0);
			this.anim.play(ai[3], -1);
			spriteId = 10;
			return;

		case 39: // '\''
			slot = ai[0];
			mapX = ai[1];
			mapY = ai[2];
			layer = 1;
			this.anim = new MenuItem(GameScreen.sprites[38], 0, 0);
			this.anim.play(ai[3], -1);
			spriteId = 38;
			return;

		case 40: // '('
			slot = ai[0];
			mapX = ai[1];
			mapY = ai[2];
			layer = 1;
			this.anim = new MenuItem(GameScreen.sprites[39], 0, 0);
			this.anim.play(ai[3], -1);
			spriteId = 39;
			return;

		case 41: // ')'
		case 42: // '*'
		case 43: // '+'
		case 44: // ','
		case 45: // '-'
		case 46: // '.'
			return;

		case 47: // '/'
			slot = ai[0];
			mapX = ai[1];
			mapY = ai[2];
			layer = 1;
			this.anim = new MenuItem(GameScreen.sprites[10], 0, 0);
			this.anim.play(ai[3], -1);
			// The first two such objects become the left and right markers at x ±12288 (48 units)
			// and y -91136. Later ones are not registered.
			if(leftMarker == null)
			{
				leftMarker = this;
				posX = -12288;
				leftMarker.posY = -91136;
			} else
			if(rightMarker == null)
			{
				rightMarker = this;
				posX = 12288;
				rightMarker.posY = -91136;
			}
			spriteId = 10;
			return;

		case 80: // 'P'
			spriteKind = 56;
			layer = 0;
			this.anim = new MenuItem(GameScreen.sprites[56], 0, 0);
			this.anim.play(0, -1);
			// placePlayer writes through the static player reference, not through this object.
			placePlayer(0, 0);
			spriteId = 56;
			return;

		case 82: // 'R'
			this.anim = new MenuItem(GameScreen.sprites[7], 0, 0);
			this.anim.play(0, -1);
			spriteId = 7;
			return;

		case 83: // 'S'
			layer = 0;
			int k = 0;
			// Only the first kind 83 object becomes menuActor and plays animation 22. Later ones
			// play 0.
			if(menuActor == null)
			{
				k = 22;
				menuActor = this;
			}
			this.anim = new MenuItem(GameScreen.sprites[7], 0, 0);
			this.anim.play(k, -1);
			spriteId = 7;
			return;

		case 100: // 'd'
			layer = 0;
			slot = ai[0];
			mapX = ai[1];
			mapY = ai[2];
			mapY = ai[4];
			// Entry 22 is the spare actor, parked at 384000 on both axes instead of joining a
			// team.
			if(ai[4] == 22)
			{
				spareCar = (Actor)this;
				spareCar.posX = 384000;
				spareCar.posY = 384000;
			} else
			{
				// Entries 0–10 belong to one team and later ones to the other, with the side
				// swapped when the screen is flipped. Squad index is entry modulo 11.
				byte byte0 = (byte)(ai[4] <= 10 ? !GameScreen.flipped ? 1 : 0 : !GameScreen.flipped ? 0 : 1);
				((Actor)this).squadIndex = ai[4] % 11;
				// For example, entry 13 with the screen not flipped goes to team 0, squad 2.
				GameState.teams[byte0].players[ai[4] % 11] = (Actor)this;
			}
			spriteKind = 5;
			this.anim = new MenuItem(GameScreen.sprites[5], 0, 0);
			spriteId = 5;
			return;

		case 101: // 'e'
			layer = 0;
			slot = ai[0];
			mapX = ai[1];
			mapY = ai[2];
			spriteKind = 5;
			this.anim = new MenuItem(GameScreen.sprites[5], 0, 0);
			spriteId = 5;
			break;

		case 102: // 'f'
			layer = 0;
			slot = ai[0];
			mapX = ai[1];
			mapY = ai[2];
			placed = true;
			// The first kind 102 object becomes finishMarker, the next fills racers[0], and every
			// later one overwrites racers[1].
			if(finishMarker == null)
			{
				finishMarker = this;
			} else
			if(racers[0] == null)
			{
				racers[0] = (Actor)this;
			} else
			{
				racers[SLOT_SECOND] = (Actor)this;
			}
			spriteKind = 9;
			this.anim = new MenuItem(GameScreen.sprites[9], 0, 0);
			spriteId = 9;
			return;

		case 105: // 'i'
			slot = ai[0];
			mapX = ai[1];
			mapY = ai[2];
			layer = 1;
			// With flag set, the first such object becomes the dialog and the second the secondary
			// scene.
			if(flag) {
				if(GameScreen.dialog == null)
				{
					GameScreen.dialog = this;
					return;
				}
				if(GameScreen.secondaryScene == null)
				{
					GameScreen.secondaryScene = this;
					return;
				}
			}
			break;

		default:
			break;
		}
	}

	final void update()
	{
		switch(kind)
		{
		case 30: // '\036'
		case 31: // '\037'
		case 34: // '"'
		case 35: // '#'
		case 37: // '%'
		case 38: // '&'
		case 39: // '\''
		case 40: // '('
		case 47: // '/'
			advanceAnim();
			return;

		case 32: // ' '
		case 41: // ')'
		case 42: // '*'
		case 43: // '+'
		case 44: // ','
		case 45: // '-'
		case 46: // '.'
			return;

		case 80: // 'P'
			// The order matters: updateMotion places the object and advances pathProgress before
			// updateBall derives the next move and handles collisions.
			updateMotion();
			updateBall();
			advanceAnim();
			return;

		case 100: // 'd'
		case 101: // 'e'
		{
			updateMotion();
			advanceAnim();
			// Actors copy the animation's crop row and done state into animFrame and animDone
			// after stepping.
			animFrame = anim.cropY;
			animDone = anim.isDone();
			return;
		}

		case 102: // 'f'
		{
			updateMotion();
			advanceAnim();
			animFrame = anim.cropY;
			animDone = anim.isDone();
			break;
		}

		default:
			break;
		}
	}

	private void advanceAnim()
	{
		if(anim != null)
		{
			int i = BaseCanvas.frameTime;
			// Some animation ranges play faster
			if((heading >= 0 && heading <= 4) || (heading >= 315 && heading <= 319))
			{
				// Heading 0 to 4 or 315 to 319 plays at 5/4 speed and 10 to 14 at 23/20. For
				// example, a frameTime of 40 steps 50 or 46.
				anim.step((i * 5) / 4);
			} else
			if(heading >= 10 && heading <= 14)
			{
				anim.step((i * 23) / 20);
			} else
			{
				anim.step(i);
			}
			animLength = anim.frameCount();
		}
	}
}
