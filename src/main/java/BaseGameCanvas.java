/*
 * Runs a full-screen game canvas for a MIDlet: a background thread repeatedly forces a synchronous
 * repaint and then calls tick(), while paint() turns key events into per-frame masks, measures the
 * frame step and calls the subclass drawFrame(). Alongside that loop, static helpers share
 * class-wide state: a chunked resource archive reader with an LZMA decoder and a typed-array
 * parser, string tables addressed by an 11-bit index, number and placeholder formatting, and a
 * one-record RMS store. Drawing helpers take logical coordinates and draw them turned a quarter
 * turn onto the physical screen. A pixel-effects layer scales, tints and blends ARGB arrays before
 * drawing them, through an off-screen buffer when double buffering is on. Archive entries can be
 * read only after openResource, and the effect routines read effectParams, which exists only
 * between initEffects and releaseEffects.
 */
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * Nearly all state is static. The constructor publishes the running canvas through instance, and
 * every helper reads the shared fields directly, so a second instance would share them.
 */
public abstract class BaseGameCanvas
	extends Canvas
	implements Runnable {

	/**
	 * Called from paint() once per accepted frame, with currentGraphics already pointing at the
	 * screen or the back buffer. An exception thrown here stops the loop by setting runState to
	 * -1.
	 */
	abstract void drawFrame();

	/**
	 * Per-iteration hook run by the game thread right after the synchronous repaint. Game logic
	 * therefore sees the key masks and stepTime that paint() has just set.
	 */
	public void tick() { }

	/**
	 * Stores the MIDlet and Display, switches to full screen and fills the key tables. painting
	 * starts true, so any paint() the platform sends before run() starts is ignored. runState -1
	 * means the loop has not started.
	 */
	public BaseGameCanvas(Object midletObj, Object displayObj) {
		instance = this;
		runState = -1;
		painting = true;
		midlet = (MIDlet)midletObj;
		display = (Display)displayObj;
		enterFullScreen();
		softKeyMap = new Hashtable();
		// keyCodeMap is consulted before softKeyMap in lookupKeyAction. Each value is a bit index
		// into the key masks, so the value 7 stored for key code 49 becomes the mask 0x80 in
		// keyPressed.
		keyCodeMap = new Hashtable();
		// Numeric keypad, '#', '*' and soft keys
		keyCodeMap.put(new Integer(48), new Integer(6));
		keyCodeMap.put(new Integer(49), new Integer(7));
		keyCodeMap.put(new Integer(50), new Integer(1));
		keyCodeMap.put(new Integer(51), new Integer(9));
		keyCodeMap.put(new Integer(52), new Integer(3));
		keyCodeMap.put(new Integer(53), new Integer(5));
		keyCodeMap.put(new Integer(54), new Integer(4));
		keyCodeMap.put(new Integer(55), new Integer(13));
		keyCodeMap.put(new Integer(56), new Integer(2));
		keyCodeMap.put(new Integer(57), new Integer(15));
		keyCodeMap.put(new Integer(35), new Integer(17));
		keyCodeMap.put(new Integer(42), new Integer(16));
		keyCodeMap.put(new Integer(-6), new Integer(18));
		keyCodeMap.put(new Integer(-7), new Integer(19));
		keyCodeMap.put(new Integer(-8), new Integer(24));
		// Navigation keys
		softKeyMap.put(new Integer(-5), new Integer(5));
		softKeyMap.put(new Integer(-1), new Integer(1));
		softKeyMap.put(new Integer(-2), new Integer(2));
		softKeyMap.put(new Integer(-3), new Integer(3));
		softKeyMap.put(new Integer(-4), new Integer(4));
		// Seeding both timers here measures the first frame step and the first pacing wait from
		// construction time rather than from zero.
		lastFrameTime = System.currentTimeMillis();
		lastTickTime = lastFrameTime;
	}

	/**
	 * Starts the game thread once; a call while runState is already 0 returns at once. Each start
	 * resets the screen size fields to 400 by 240 and reseeds the shared Random from the clock.
	 */
	protected final void startGameLoop() {
		if (runState >= 0) {
			return;
		}
		screenWidth = 400;
		useHeight = 240;

		long now = System.currentTimeMillis();
		if (random == null) {
			random = new Random(now);
		} else {
			random.setSeed(now);
		}
		// runState must be 0 before the thread starts, because run() loops only while it is
		// non-negative.
		runState = 0;
		new Thread(this).start();
	}

	/**
	 * Only sets the flag. run() keeps looping but skips painting and ticking while the flag is
	 * set, and paint() returns early.
	 */
	protected static void pauseGame() {
		if (!paused) {
			paused = true;
		}
	}

	/**
	 * Does nothing unless paused. Resetting getTime, lastFrameTime and lastTickTime to now keeps
	 * the paused interval out of the next stepTime and out of the pacing wait.
	 */
	protected final void resumeGame() {
		if (!paused) {
			return;
		}
		getTime = System.currentTimeMillis();
		lastFrameTime = getTime;
		lastTickTime = getTime;
		paused = false;
		enterFullScreen();
		resumed = true;
		// A repaint is requested only when no paint is in progress, because paint() ignores calls
		// that arrive while painting is true.
		if (!painting) {
			repaint();
		}
		// Without this, keys pressed or released while hidden would show up as a stale press or a
		// stuck hold after resuming.
		clearKeyState();
	}

	public void hideNotify() {
		pauseGame();
	}

	public void showNotify() {
		resumeGame();
	}

	public void sizeChanged(int w, int h) { }

	private void enterFullScreen() {
		setFullScreenMode(true);
		if (display != null && display.getCurrent() != this) {
			display.setCurrent(this);
		}
	}

	/**
	 * Game thread body. Each pass paints synchronously, runs tick(), then waits according to
	 * sleepMillis: a positive value sleeps that long, 0 yields once, and a negative value yields
	 * until minFrameMillis have passed since lastTickTime. With the default of 50 ms, a frame
	 * starts at most 20 times a second. When runState drops below zero the loop ends, the
	 * preloaded blocks are dropped and the MIDlet is destroyed.
	 */
	public void run() {
		try {
			enterFullScreen();
			// From here paint() accepts frames; before this point, the flag set in the constructor
			// blocks them.
			painting = false;

			while (runState >= 0) {
				if (!paused) {
					long now;
					// serviceRepaints waits until the pending paint() has returned, so tick() runs
					// only after the frame has been drawn.
					repaint();
					serviceRepaints();
					tick();
					now = System.currentTimeMillis();
					// Taking the min keeps lastTickTime from lying in the future if the clock
					// steps backwards, which would otherwise stretch the wait below.
					lastTickTime = Math.min(lastTickTime, now);

					if (sleepMillis >= 0) {
						if (sleepMillis == 0) {
							Thread.yield();
						} else {
							Thread.sleep(sleepMillis);
						}
					} else {
						while (now - lastTickTime < minFrameMillis) {
							Thread.yield();
							now = System.currentTimeMillis();
							lastTickTime = Math.min(lastTickTime, now);
						}
					}
					// The next frame's wait is measured from the end of this one.
					lastTickTime = System.currentTimeMillis();

				} else {
					// While paused the loop only yields, keeping lastTickTime no later than now.
					lastTickTime = Math.min(lastTickTime, System.currentTimeMillis());
					Thread.yield();
				}
			}
		} catch (Exception e) {
			// Any exception in the loop ends it; the cleanup below still runs.
			runState = -1;
		}
		preloadedBlocks = null;
		System.gc();
		midlet.notifyDestroyed();
	}

	/**
	 * Runs on the platform paint call, normally forced by run(). A gap of over 2000 ms since the
	 * previous paint is handled like a pause and resume, which resets the timers and clears keys.
	 * The call is ignored while paused or while a frame is already being drawn.
	 */
	public void paint(Graphics g) {
		long delta = System.currentTimeMillis() - lastPaintTime;
		lastPaintTime = System.currentTimeMillis();
		if (delta > 2000 && lastPaintTime != 0) {
			pauseGame();
			resumeGame();
		}
		// In an accepted frame, resumed stays set through drawFrame and is cleared afterwards, so
		// only the first frame after resumeGame sees it.
		if (paused || painting) {
			resumed = false;
			return;
		}
		painting = true;

		// Transfer key states from event handlers to game loop
		keysPressed = pendingPressed;
		// The pending masks are filled by keyPressed and keyReleased on the event thread. Copying
		// and then clearing them here gives drawFrame and tick one stable snapshot per frame.
		// heldMask is not cleared, so a held key stays held across frames.
		keysReleased = pendingReleased;
		keysHeld = heldMask;
		pendingPressed = 0;
		pendingReleased = 0;

		// Handle pause timer
		if (pauseCountdown > 0) {
			// 0x7fffffff is a countdown that never decreases. The decrement uses the previous
			// frame's stepTime, because stepTime is recomputed below. Key state is wiped every
			// frame while the countdown is positive, so input is ignored until it ends.
			if (pauseCountdown != 0x7fffffff) {
				pauseCountdown -= stepTime;
			}
			clearKeyState();
		}

		// === Timing ===
		getTime = System.currentTimeMillis();
		// stepTime is clamped to 0..1000 ms. A backwards clock gives 0, and a stall longer than a
		// second counts as 1000, so one frame cannot advance game time further than that.
		stepTime = (int)(getTime - lastFrameTime);
		if (stepTime < 0) {
			stepTime = 0;
		}
		if (stepTime > 1000) {
			stepTime = 1000;
		}
		lastFrameTime = getTime;
		totalElapsed += stepTime;
		totalFrames++;

		// === Draw ===
		try {
			// With double buffering and any of effect bits 0 to 4 active, the frame is drawn into
			// the off-screen buffer and copied to the screen afterwards; otherwise it goes
			// straight to the platform Graphics.
			if (doubleBuffered && effectsActive != 0) {
				currentGraphics = buffer;
			} else {
				currentGraphics = g;
			}
			drawFrame();

			if (doubleBuffered && doubleBuffer) {
				// effectParams[1][4] is a one-frame flag. When it is set, the buffer is not copied
				// to the screen this frame. It is reset here every time, so it must be set again
				// for each frame that needs it.
				boolean partial = effectParams[1][4] != 0;
				effectParams[1][4] = 0;
				if (effectsActive != 0 && !partial) {
					currentGraphics = g;
					drawImageSafe(g, bufferImage, 0, 0);
				}
			}
		} catch (Exception e) {
			runState = -1;
		}
		// Collects garbage when fewer than 100000 bytes are free.
		if (Runtime.getRuntime().freeMemory() < 100000) {
			System.gc();
		}
		painting = false;
		resumed = false;
	}

	/**
	 * Stores the URL and starts a new thread for the platform request, so the caller is not
	 * blocked.
	 */
	public static final void requestPlatformUrl(String url) {
		platformRequested = true;
		platformUrl = url;
		new Thread(new PlatformRequestTask()).start();
	}

	/**
	 * Clears the flag and passes the stored URL to MIDlet.platformRequest. Failures are swallowed,
	 * and a null URL does nothing.
	 */
	public static final void launchPlatformRequest() {
		platformRequested = false;
		if (platformUrl != null) {
			try {
				BaseGameCanvas.midlet.platformRequest(platformUrl);
			} catch (Exception e) { }
		}
	}

	/**
	 * Adds the key's action bit to both the pending press mask and the held mask; a key with no
	 * mapping sets bit 0. For example, key code 50 maps to action 1 and sets 0x2.
	 */
	protected void keyPressed(int keyCode) {
		int action = 1 << lookupKeyAction(keyCode);
		pendingPressed |= action;
		heldMask |= action;
	}

	/**
	 * Records the release for the next frame and drops the bit from the held mask at once.
	 */
	protected void keyReleased(int keyCode) {
		int action = 1 << lookupKeyAction(keyCode);
		pendingReleased |= action;
		heldMask &= ~action;
	}

	/**
	 * Writes the mapping into keyCodeMap whatever soft says, replacing any earlier entry. Because
	 * lookupKeyAction checks keyCodeMap first, this also overrides a softKeyMap entry for the same
	 * code.
	 */
	public static void mapKeyCode(boolean soft, int keyCode, int action) {
		Integer keyObj = new Integer(keyCode);
		Hashtable table = keyCodeMap;

		if (table.get(keyObj) != null) {
			table.remove(keyObj);
		}
		table.put(keyObj, new Integer(action));
	}

	/**
	 * Returns the action bit index for a key code, checking keyCodeMap and then softKeyMap.
	 * Unmapped codes, and calls made before the tables exist, give 0.
	 */
	private static byte lookupKeyAction(int keyCode) {
		Integer keyObj = new Integer(keyCode);
		if (keyCodeMap == null) {
			return 0;
		}
		Integer result;
		result = (Integer)keyCodeMap.get(keyObj);
		if (result != null) {
			return result.byteValue();
		}
		result = (Integer)softKeyMap.get(keyObj);
		if (result != null) {
			return result.byteValue();
		}
		return 0;
	}

	/**
	 * Wipes the frame snapshot and both the pending and held masks. A key that is still physically
	 * down is not seen as held until it is pressed again.
	 */
	public static void clearKeyState() {
		keysPressed = 0;
		keysReleased = 0;
		keysHeld = 0;
		heldMask = 0;
		pendingPressed = 0;
		pendingReleased = 0;
	}

	/**
	 * Clears all key state, not just the given action, when that action is held in this frame's
	 * snapshot.
	 */
	public static void resetKeysIfHeld(int action) {
		if ((keysHeld & 1 << action) != 0) {
			clearKeyState();
		}
	}

	public static boolean isKeyHeld(int action) {
		return (keysHeld & 1 << action) != 0;
	}

	/**
	 * Scans bits 24 down to 0 and returns the highest bit set in this frame's press mask, or -1
	 * when none is set. For a mask of 0x0A it returns 3.
	 */
	public static int highestPressedKey() {
		int i;
		if (keysPressed == 0) {
			return -1;
		}
		i = keyBitCount;
		while (--i >= 0) {
			if ((keysPressed & 1 << i) != 0) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * Same scan as highestPressedKey, applied to the release mask.
	 */
	public static int highestReleasedKey() {
		int i;
		if (keysReleased == 0) {
			return -1;
		}
		i = keyBitCount;
		while (--i >= 0) {
			if ((keysReleased & 1 << i) != 0) {
				return i;
			}
		}
		return -1;
	}

	public static boolean isKeyPressed(int action) {
		return (keysPressed & 1 << action) != 0;
	}

	/**
	 * Opens the archive, takes entry 0 as the int table used by sine(), reads entry 1 and discards
	 * the result, then closes the stream.
	 */
	static void loadResourceSet(String path) {
		openResource(path);
		sineTable = (int[])readEntryObject(0);
		readEntryObject(1);
		releaseResource();
	}

	/**
	 * Returns a value from min up to but not including max, using the absolute value of nextInt
	 * modulo the span; equal bounds return max without touching random. random exists only after
	 * startGameLoop. For min 10 and max 15, a draw of -7 gives 10 + 7 % 5 = 12.
	 */
	static int randomRange(int min, int max) {
		if (max == min) {
			return max;
		}
		int val = random.nextInt();
		if (val < 0) {
			val = -val;
		}
		return min + val % (max - min);
	}

	/**
	 * Looks up a table value for an angle in 256-unit turns. A negative angle is made positive and
	 * wrapped to 0..255. Each quadrant then indexes the first-quadrant table with a sign chosen
	 * per branch, so sineTable needs entries 0 through 64. Angle 100 returns the negation of
	 * sineTable[28], and angle 150 the negation of sineTable[22].
	 */
	static int sine(int angle) {
		int result;
		if (angle < 0) {
			angle = -angle;
		}
		angle &= (fullTurn - 1);
		if (angle <= quarterTurn) {
			result = sineTable[angle];
		} else if (angle < halfTurn) {
			result = -sineTable[halfTurn - angle];
		} else if (angle <= threeQuarterTurn) {
			result = -sineTable[angle - halfTurn];
		} else {
			result = sineTable[fullTurn - angle];
		}
		return result;
	}

	/**
	 * Tests whether segment a-b meets segment c-d. A bounding-box check first rejects segments
	 * that are far apart. The two parametric numerators numA and numB must then lie between 0 and
	 * the denominator, on the denominator's side of zero. Returns 0 for no contact, -1 when the
	 * denominator and both numerators are 0 (collinear segments with overlapping boxes), and 1 for
	 * a single crossing, whose x is stored in intersectX.
	 */
	static int lineIntersect(int ax, int ay, int bx, int by,
							 int cx, int cy, int dx, int dy) {
		long abX = bx - ax;
		long cdX = cx - dx;
		int maxX;

		// bx holds the smaller x of segment ab from here on
		if (abX < 0) {
			maxX = ax;
		} else {
			maxX = bx;
			bx = ax;
		}
		// cdX is c minus d, so a positive value means dx is the smaller x of segment cd.
		if (cdX > 0) {
			if (maxX < dx || cx < bx) { return 0; }
		} else {
			if (maxX < cx || dx < bx) { return 0; }
		}
		long abY = by - ay;
		long cdY = cy - dy;
		int minY;
		// by holds the larger y of segment ab from here on
		if (abY < 0) {
			minY = by;
			by = ay;
		} else {
			minY = ay;
		}
		if (cdY > 0) {
			if (by < dy || cy < minY) { return 0; }
		} else {
			if (by < cy || dy < minY) { return 0; }
		}
		long ocX = ax - cx;
		long ocY = ay - cy;
		long denom;
		// The cross products are formed from long differences, so they are computed in 64 bits.
		long numA = cdY * ocX - cdX * ocY;
		if ((denom = abY * cdX - abX * cdY) > 0) {
			if (numA < 0 || numA > denom) { return 0; }
		} else {
			if (numA > 0 || numA < denom) { return 0; }
		}
		long numB = abX * ocY - abY * ocX;
		if (denom > 0) {
			if (numB < 0 || numB > denom) { return 0; }
		} else {
			if (numB > 0 || numB < denom) { return 0; }
		}
		// Reached with denom 0 only when numA and numB are both 0, because the checks above reject
		// any other numerator in that case.
		if (denom == 0) { return -1; }

		// Adds half the denominator with the sign of the quotient, so the division rounds to
		// nearest: numA * abX = 7 with denom 2 gives (7 + 1) / 2 = 4.
		long round = ((numA * abX ^ denom) >= 0) ? denom >> 1 : -denom >> 1;
		intersectX = (int)(ax + (numA * abX + round) / denom);
		return 1;
	}

	/**
	 * Returns the payload of an entry. Uncompressed entries are copied from the stream. Compressed
	 * entries go through an LZMA decoder fed from a buffer that holds the whole entry. The decoder
	 * keeps its range, code, input position and probabilities in static fields shared with
	 * decodeBit and the other helpers, and clears them after a successful decode. An exception
	 * inside the decoder leaves the result null.
	 */
	private static byte[] decompressChunk(int entry) {
		int size = seekToEntry(entry);
		byte[] raw = null;
		if (compressed) {
			try {
				InputStream in = resourceStream;
				// One byte more than the entry is allocated; it is set to 0xFF below so the range
				// decoder can read one byte past the entry's data.
				byte[] buf = new byte[size + 1];
				readFullyFrom(in, buf, 0, size);

				// The 13-byte header is a properties byte, four bytes not read here, and the
				// output length as eight little-endian bytes, of which only the low four are used.
				int uncompressedSize = 0;
				for (int i = 0; i < 4; i++) {
					uncompressedSize += (buf[5 + i] & 0xff) << (i << 3);
				}
				// LZMA props header decode
				int props = buf[0] & 0xff;
				// The properties byte is (pb * 5 + lp) * 9 + lc. For 93 this gives pb 2, lp 0 and
				// lc 3, and 1846 + (768 << 3) = 7990 probabilities.
				int pb = props / 45;
				int rem = props % 45;
				int lp = rem / 9;
				int lc = rem % 9;
				int probCount = 1846 + (768 << lc + lp);

				outputBuffer = new byte[uncompressedSize];
				probabilities = new short[probCount];

				short[] probs = probabilities;
				int state = 0;
				int afterMatch = 0;
				int prevByte = 0;
				int rep0 = 1;
				int rep1 = 1;
				int rep2 = 1;
				int rep3 = 1;
				int outPos = 0;

				int posStateMask = (1 << pb) - 1;
				int litMask = (1 << lp) - 1;
				// Every probability starts at 1024, half of the 11-bit scale used by decodeBit.
				for (int i = 0; i < probCount; i++) {
					probs[i] = 1024;
				}
				int dataLen = buf.length;
				lzInput = buf;
				lzInputLength = dataLen;
				lzInputPos = 13;
				rangeCode = 0;
				rangeWidth = 0xffffffffL;
				buf[lzInputLength - 1] = -1;
				// Five bytes after the header are shifted into rangeCode before the first bit is
				// decoded.
				for (int i = 0; i < 5; i++) {
					rangeCode = rangeCode << 8 | lzInput[lzInputPos++] & 0xff;
				}

				while (outPos < uncompressedSize) {
					int posState = outPos & posStateMask;
					// A 0 from the state and position context means a literal byte follows; a 1
					// means a match or repeated match.
					if (decodeBit(0 + (state << 4) + posState) == 0) {
						// Literal byte
						int litBase = 1846 + 768 *
							(((outPos & litMask) << lc) +
							 ((prevByte & 0xff) >> 8 - lc));
						// The state records what came just before. After a literal it falls to 0
						// from the lowest states and drops by 3 or 6 from the others.
						if (state < 4) {
							state = 0;
						} else if (state < 10) {
							state -= 3;
						} else {
							state -= 6;
						}
						// Right after a match, the literal is coded against the byte at distance
						// rep0. Its bits select extra probability sets until the first bit that
						// differs, and plain literal decoding then finishes the byte.
						if (afterMatch != 0) {
							byte matchByte = outputBuffer[outPos - rep0];
							int symbol = 1;
							do {
								int matchBit = matchByte >> 7 & 1;
								matchByte <<= 1;
								int bit = decodeBit(litBase + (matchBit + 1 << 8) + symbol);
								symbol = symbol << 1 | bit;
								if (matchBit != bit) {
									for (; symbol < 256; symbol = symbol << 1 | decodeBit(litBase + symbol)) { }
									break;
								}
							} while (symbol < 256);
							prevByte = symbol & 0xff;
							afterMatch = 0;
						} else {
							// Eight bits are decoded into symbol, which starts at 1 and therefore
							// ends between 256 and 511; the low byte is the literal.
							int symbol = 1;
							while ((symbol = symbol << 1 | decodeBit(litBase + symbol)) < 256) { }
							prevByte = symbol & 0xff;
						}
						outputBuffer[outPos++] = (byte)prevByte;
						continue;
					}
					// From here the output copies earlier bytes, and the next literal will be
					// decoded against the match byte.
					afterMatch = 1;
					int len;
					// The probability at state + 192 chooses a repeated distance (1) or a new
					// distance (0).
					if (decodeBit(state + 192) == 1) {
						if (decodeBit(state + 204) == 0) {
							// When this bit is 0, a single byte is copied from distance rep0 and
							// no length is decoded.
							if (decodeBit(240 + (state << 4) + posState) == 0) {
								state = state < 7 ? 9 : 11;
								prevByte = outputBuffer[outPos - rep0] & 0xff;
								outputBuffer[outPos++] = (byte)prevByte;
								continue;
							}
						} else {
							// Repeated distance 1, 2 or 3 moves to the front of the rep list,
							// shifting the ones ahead of it back.
							int dist;
							if (decodeBit(state + 216) == 0) {
								dist = rep1;
							} else {
								if (decodeBit(state + 228) == 0) {
									dist = rep2;
								} else {
									dist = rep3;
									rep3 = rep2;
								}
								rep2 = rep1;
							}
							rep1 = rep0;
							rep0 = dist;
						}
						len = decodeLength(1332, posState);
						state = state < 7 ? 8 : 11;
					} else {
						// A new distance pushes the old ones back and decodes the length first,
						// since the length, capped at 3, picks the distance slot tree.
						rep3 = rep2;
						rep2 = rep1;
						rep1 = rep0;
						state = state < 7 ? 7 : 10;
						len = decodeLength(818, posState);
						int posSlot = decodeBitTree(432 + ((len < 4 ? len : 3) << 6), 6);
						// Slots 0 to 3 are the distance itself. Higher slots give a base of 2 or 3
						// shifted left by slot / 2 - 1, plus that many extra bits; slot 9, for
						// example, has 3 extra bits on a base of 24. Below slot 14 the extra bits
						// use probabilities. From slot 14 up, all but the low four bits come
						// straight from the range coder, and the low four use the probabilities at
						// 802.
						if (posSlot >= 4) {
							int numBits = (posSlot >> 1) - 1;
							int base = (2 | posSlot & 1) << numBits;
							if (posSlot < 14) {
								rep0 = base + decodeDirectBits(base + 688 - posSlot - 1, numBits);
							} else {
								// Decodes fixed-probability bits inline: halve the range, subtract
								// it when the code is at or above it, and refill a byte whenever
								// the range falls below 2^24.
								long lr = rangeWidth;
								long rc = rangeCode;
								int direct = 0;
								for (int i = numBits - 4; i > 0; i--) {
									lr >>= 1;
									direct <<= 1;
									if (rc >= lr) {
										rc -= lr;
										direct |= 1;
									}
									if (lr < 16777216L) {
										lr <<= 8;
										rc = rc << 8 | lzInput[lzInputPos++] & 0xff;
									}
								}
								rangeWidth = lr;
								rangeCode = rc;
								rep0 = base + (direct << 4) +
									  decodeDirectBits(802, 4);
							}
						} else {
							rep0 = posSlot;
						}
						// Distances are coded minus one, so rep0 ends up at least 1.
						rep0++;
					}
					// Lengths are coded minus two. The copy goes one byte at a time, so a distance
					// shorter than the length repeats recent output: distance 1 with length 4
					// writes the last byte four times. The copy also stops at the declared output
					// size.
					len += 2;
					do {
						prevByte = outputBuffer[outPos - rep0] & 0xff;
						outputBuffer[outPos++] = (byte)prevByte;
					} while (--len > 0 && outPos < uncompressedSize);
				}
				probabilities = null;
				lzInput = null;
				System.gc();
				// readFullyFrom counts into bytesRead, not streamPosition, so the position is
				// advanced here by the bytes taken from the stream.
				streamPosition += size;
				raw = outputBuffer;
				outputBuffer = null;
			} catch (Exception e) {}
		} else {
			// An uncompressed entry is read straight from the stream, which seekToEntry has
			// already placed after the flag byte.
			raw = new byte[size];
			readFully(raw, 0, raw.length);
		}
		return raw;
	}

	/**
	 * Reads the offset table of the current chunk: one little-endian int per entry plus one more,
	 * so entry i spans offsets[i] to offsets[i + 1]. The last chunk's entry count comes from
	 * archiveLength; every other chunk's comes from the gap to the next chunk start.
	 */
	private static void buildChunkOffsets() {
		int entryCount;
		if (currentChunk == chunkCount - 1) {
			entryCount = archiveLength - chunkStarts[currentChunk];
		} else {
			entryCount = chunkStarts[currentChunk + 1] - chunkStarts[currentChunk];
		}
		chunkOffsets = new int[entryCount + 1];
		for (int i = 0; i < entryCount + 1; i++) {
			chunkOffsets[i] = (readByte() & 0xff) |
							  ((readByte() & 0xff) << 8) |
							  ((readByte() & 0xff) << 16) |
							  ((readByte() & 0xff) << 24);
		}
	}

	/**
	 * A path starting with '/' is read as a class resource (mode 1); any other path is loaded from
	 * a record store of that name (mode 2).
	 */
	static final void openResource(String path)  {
		String resName = path;
		if (!path.startsWith("/")) {
			resourceMode = 2;
			loadArchive(resName);
		} else {
			resourceMode = 1;
			loadArchive(resName);
		}
	}

	/**
	 * Does nothing when the same path is already open. Otherwise it closes the current stream and
	 * reads the header: the shorts archiveLength and chunkCount, one short per chunk giving the
	 * first entry index it holds, and then the offsets of chunk 0. All values are little-endian.
	 */
	private static void loadArchive(String name) {
		if (resourcePath != null && name != null &&
			name.compareTo(resourcePath) == 0) {
			return;
		}
		releaseResource();
		resourcePath = name;
		resourceStream = openStream(name);
		archiveLength = (short)readShort();
		chunkCount = (short)readShort();
		chunkStarts = new short[chunkCount];
		for (int i = 0; i < chunkCount; i++) {
			chunkStarts[i] = (short)readShort();
		}
		currentChunk = 0;
		buildChunkOffsets();
	}

	/**
	 * Mode 2 reads the record store named by path into memory and wraps it; mode 1 opens a class
	 * resource.
	 */
	private static InputStream openStream(String path) {
		InputStream result = null;
		if (resourceMode == 3) {
			byte[] empty = null;
			result = new ByteArrayInputStream(empty, 0, empty.length);
		} else if (resourceMode == 2) {
			result = openRecordStream(path);
		} else if (resourceMode == 1) {
			result = path.getClass().getResourceAsStream(path);
		}
		return result;
	}

	/**
	 * Closes the stream and resets the position counter. In mode 2 it also drops the record bytes
	 * held in memory.
	 */
	static final void releaseResource() {
		closeStream();
		if (resourceMode == 3) {
		} else if (resourceMode == 2) {
			recordData = null;
		}
		System.gc();
	}

	private static final void closeStream() {
		if (resourceStream != null) {
			try { resourceStream.close(); } catch (Exception e) {}
			resourceStream = null;
		}
		streamPosition = 0;
	}

	/**
	 * Positions the stream at an entry and returns its payload size. The chunk is the last one
	 * whose start index is not above entry: with chunkStarts {0, 40}, entry 45 is slot 5 of chunk
	 * 1. Changing chunk reopens the stream, where chunk 0 is the path itself and chunk n is the
	 * path plus '.n'. A flag byte at the entry's start sets compressed and compressFlag and is
	 * left out of the returned size.
	 */
	private static int seekToEntry(int entry) {
		int chunk = chunkCount - 1;
		while (chunk >= 0 && chunkStarts[chunk] > entry) {
			chunk--;
		}
		if (currentChunk != chunk) {
			currentChunk = chunk;
			releaseResource();
			if (currentChunk == 0) {
				// Clearing resourcePath makes loadArchive reopen the file instead of returning
				// early for the same name.
				String path = resourcePath;
				resourcePath = null;
				openResource(path);
			} else {
				resourceStream = openStream(
					resourcePath + "." + currentChunk);
				buildChunkOffsets();
			}
		} else if (resourceStream == null) {
			if (currentChunk == 0) {
				String path = resourcePath;
				resourcePath = null;
				openResource(path);
			} else {
				// The offsets of this chunk are already loaded, so only the stream is reopened.
				resourceStream = openStream(
					resourcePath + "." + currentChunk);
			}
		}
		int offset = entry - chunkStarts[currentChunk];
		int pos = chunkOffsets[offset];
		int size = chunkOffsets[offset + 1] - chunkOffsets[offset];

		// Streams only move forward. Seeking backwards closes and reopens the file and skips from
		// 0; seeking forwards skips the difference.
		if (streamPosition != pos) {
			if (streamPosition > pos) {
				closeStream();
				if (currentChunk == 0) {
					resourceStream = openStream(resourcePath);
				} else {
					resourceStream = openStream(
						resourcePath + "." + currentChunk);
				}
			} else {
				pos -= streamPosition;
			}
			skipBytes(pos);
		}
		compressed = false;
		if (size > 0) {
			// A leading flag byte of 127 or more marks a compressed entry
			compressFlag = readByte() & 0xff;
			if (compressFlag >= 127) {
				compressFlag -= 127;
				compressed = true;
			}
			// The flag byte is part of the stored size, so the payload is one byte shorter.
			size--;
		}
		return size;
	}

	static final byte[] readEntryBytes(int entry) {
		return decompressChunk(entry);
	}

	/**
	 * Advances by reading into a 256-byte scratch buffer, which also updates streamPosition
	 * through readFully; mode 3 uses InputStream.skip instead.
	 */
	private static void skipBytes(int count) {
		if (count == 0) {
			return;
		}
		if (resourceMode == 3) {
			streamPosition += count;
			try {
				while (count > 0) {
					count -= (int)resourceStream.skip(count);
				}
			} catch (Exception e) {}
		} else {
			if (skipBuffer == null) {
				skipBuffer = new byte[256];
			}
			while (count > 256) {
				readFully(skipBuffer, 0, 256);
				count -= 256;
			}
			if (count > 0) {
				readFully(skipBuffer, 0, count);
			}
		}
	}

	/**
	 * Returns the next byte, or -1 at end of stream, and counts one position either way.
	 * Exceptions are swallowed and give 0.
	 */
	private static int readByte() {
		int result = 0;
		try {
			result = resourceStream.read();
		} catch (Exception e) {}
		streamPosition++;
		return result;
	}

	private static int readShort() {
		return (readByte() & 0xff) | ((readByte() & 0xff) << 8);
	}

	/**
	 * Loops until len bytes have been read into buf from index 0, then counts len into
	 * streamPosition.
	 */
	private static int readFully(byte[] buf, int offset, int len) {
		int remaining = len;
		int pos = 0;
		try {
			while (remaining > 0) {
				int read = resourceStream.read(buf, pos, remaining);
				remaining -= read;
				pos += read;
			}
		} catch (Exception e) {}
		streamPosition += len;
		return len;
	}

	/**
	 * Seeks to the entry and parses one typed-array value from it. Uncompressed entries are parsed
	 * from the stream itself, and the bytes readValue consumed (counted in bytesRead) are added to
	 * streamPosition so later seeks stay correct. Compressed entries are decoded into memory
	 * first.
	 */
	static final Object readEntryObject(int entry) {
		seekToEntry(entry);
		bytesRead = 0;
		Object result;
		if (compressed) {
			byte[] raw = decompressChunk(entry);
			ByteArrayInputStream bais = new ByteArrayInputStream(raw);
			result = readValue(bais);
		} else {
			result = readValue(resourceStream);
			streamPosition += bytesRead;
		}
		return result;
	}

	/**
	 * Loads a separate file of small blocks once: a count byte, then for each block a size byte
	 * and that many bytes, so each block is at most 255 bytes. The archive stream is saved before
	 * the read and put back after it.
	 */
	static void preloadBlocks(String path) {
		if (preloadedBlocks != null) {
			return;
		}
		InputStream saved = resourceStream;
		resourceStream = openStream(path);
		int count = readByte();
		preloadedBlocks = new byte[count][];
		for (int i = 0; i < count; i++) {
			int size = readByte();
			preloadedBlocks[i] = new byte[size];
			readFully(preloadedBlocks[i], 0, size);
		}
		try {
			resourceStream.close();
		} catch (Exception e) {}
		resourceStream = saved;
	}

	/**
	 * Decodes one bit using the adaptive probability at index prob, an 11-bit chance of 0. The
	 * range is split at bound. A 0 raises the probability by 1/32 of its distance to 2048, a 1
	 * lowers it by 1/32, and a range below 2^24 pulls in one more input byte. For probability 1024
	 * and range 0xFFFFFFFF, bound is 0x7FFFFC00.
	 */
	private static int decodeBit(int prob) {
		long bound = (rangeWidth >> 11) * probabilities[prob];
		if (rangeCode < bound) {
			rangeWidth = bound;
			probabilities[prob] += 2048 - probabilities[prob] >> 5;
			if (rangeWidth < 16777216) {
				rangeCode = rangeCode << 8 | lzInput[lzInputPos++] & 0xff;
				rangeWidth <<= 8;
			}
			return 0;
		} else {
			rangeWidth -= bound;
			rangeCode -= bound;
			probabilities[prob] -= probabilities[prob] >> 5;
			if (rangeWidth < 16777216) {
				rangeCode = rangeCode << 8 | lzInput[lzInputPos++] & 0xff;
				rangeWidth <<= 8;
			}
			return 1;
		}
	}

	/**
	 * Reads bits most significant first, each using the probability at ctx plus the path so far,
	 * and returns the value without its leading 1. Bits 1, 0, 1 give node 13 and result 5.
	 */
	private static int decodeBitTree(int ctx, int bits) {
		int node = 1;
		int i = bits;
		while (i > 0) {
			i--;
			node = (node << 1) + decodeBit(ctx + node);
		}
		return node - (1 << bits);
	}

	/**
	 * Two leading bits choose the range: lengths 0..7 use a 3-bit tree per position state, 8..15 a
	 * second such tree, and 16..271 one shared 8-bit tree.
	 */
	private static int decodeLength(int ctx, int posState) {
		int result;
		if (decodeBit(ctx) == 0) {
			result = decodeBitTree(ctx + 2 + (posState << 3), 3);
		} else if (decodeBit(ctx + 1) == 0) {
			result = 8 + decodeBitTree(ctx + 130 + (posState << 3), 3);
		} else {
			result = 16 + decodeBitTree(ctx + 258, 8);
		}
		return result;
	}

	/**
	 * Like decodeBitTree, but each bit lands at an increasing position, so the first bit decoded
	 * is the lowest: bits 1, 1, 0 give 3.
	 */
	private static int decodeDirectBits(int ctx, int bits) {
		int node = 1;
		int result = 0;
		for (int i = 0; i < bits; i++) {
			int bit = decodeBit(ctx + node);
			node = (node << 1) + bit;
			result |= bit << i;
		}
		return result;
	}

	/**
	 * The four clip helpers return the clip in logical coordinates when horizontal is true, and
	 * the plain physical clip when it is false. Logical x is physical y, so the logical origin is
	 * getClipY.
	 */
	static final int clipOrigin(Graphics g, boolean horizontal) {
		return horizontal ? g.getClipY() : g.getClipX();
	}

	/**
	 * The clip's logical y is its physical distance from the right edge: rotatedWidth minus the
	 * clip's right side.
	 */
	static final int mirroredClipOrigin(Graphics g, boolean horizontal) {
		if (horizontal) {
			int w = PixelOps.rotatedWidth - g.getClipX() - g.getClipWidth();
			return w;
		}
		return g.getClipY();
	}

	static final int clipSize(Graphics g, boolean horizontal) {
		return horizontal ? g.getClipHeight() : g.getClipWidth();
	}

	static final int clipSpan(Graphics g, boolean horizontal) {
		return horizontal ? g.getClipWidth() : g.getClipHeight();
	}

	// The screen is drawn rotated: logical (x, y, w, h) maps to physical (width - y - h, x, h, w)
	static final void clipRectMirrored(Graphics g, int x, int y, int w, int h, boolean relative) {
		// With rotatedWidth W, the logical rectangle (10, 20, 30, 40) becomes the physical
		// rectangle (W - 60, 10, 40, 30).
		g.clipRect(PixelOps.rotatedWidth - y - h, x, h, w);
	}

	/**
	 * Sets the clip instead of intersecting it, using the same mapping as clipRectMirrored.
	 */
	static final void setClipMirrored(Graphics g, int x, int y, int w, int h, boolean relative) {
		g.setClip(PixelOps.rotatedWidth - y - h, x, h, w);
	}

	/**
	 * Lines address pixels, so logical y maps to column rotatedWidth - y - 1 rather than having a
	 * height subtracted.
	 */
	static final void drawLineMirrored(Graphics g, int x1, int y1, int x2, int y2) {
		g.drawLine(PixelOps.rotatedWidth - y1 - 1, x1, PixelOps.rotatedWidth - y2 - 1, x2);
	}

	static final void fillRectMirrored(Graphics g, int x, int y, int w, int h) {
		g.fillRect(PixelOps.rotatedWidth - y - h, x, h, w);
	}

	static final void drawRectMirrored(Graphics g, int x, int y, int w, int h) {
		g.drawRect(BaseGameCanvas.useHeight - y - h - 1, x, h, w);
	}

	/**
	 * The start angle is turned back by 90 degrees to match the quarter-turn rotation of the
	 * coordinates.
	 */
	static final void fillArcMirrored(Graphics g, int x, int y, int w, int h, int startAngle, int sweepAngle) {
		g.fillArc(PixelOps.rotatedWidth - y - h, x, h, w, startAngle - 90, sweepAngle);
	}

	static final void drawArcMirrored(Graphics g, int x, int y, int w, int h, int startAngle, int sweepAngle) {
		g.drawArc(PixelOps.rotatedWidth - y - h, x, h, w, startAngle - 90, sweepAngle);
	}

	/**
	 * Draws with the top-left anchor (0x14 is TOP | LEFT) and swallows any exception.
	 */
	static final void drawImageSafe(Graphics g, Image img, int x, int y) {
		try { g.drawImage(img, x, y, 0x14); }
		catch (Exception e) {}
	}

	static final void fillTriangleMirrored(Graphics g, int x1, int y1, int x2, int y2, int x3, int y3) {
		drawLineMirrored(g, x1, y1, x2, y2);
		drawLineMirrored(g, x1, y1, x3, y3);
		drawLineMirrored(g, x3, y3, x2, y2);
		g.fillTriangle(PixelOps.rotatedWidth - y1 - 1, x1, PixelOps.rotatedWidth - y2 - 1, x2, PixelOps.rotatedWidth - y3 - 1, x3);
	}

	/**
	 * Draws an ARGB array, optionally transforming it first. With transposed set, the position is
	 * mapped from logical to physical and the flag bits are adjusted for the quarter turn: if bit
	 * value 4 was set it is cleared and bits 1 and 2 are each toggled, otherwise 4 is set. Any
	 * remaining flags are applied with PixelOps.transformPixels, with width, height and scan
	 * length swapped around the call when 4 is set.
	 */
	static final void drawRgbTransformed(Graphics g, int[] pixels,
		int scanLength, int x, int y, int w, int h, boolean alpha, boolean flip, int flags, int drawFlags, boolean transposed) {
		if (transposed) {
			int span = h;
			if ((flags & 4) != 0) {
				span = w;
				int tmp = flags & ~4;
				if ((tmp & 2) != 0) {
					tmp = tmp & ~2;
				} else {
					tmp = tmp | 2;
				}
				if ((tmp & 1) != 0) {
					flags = tmp & ~1;
				} else {
					flags = tmp | 1;
				}
			} else {
				flags = flags | 4;
			}
			int tmpX = x;
			x = PixelOps.rotatedWidth - y - span;
			y = tmpX;
		}
		if (flags != 0) {
			int tmpW = 0;
			if ((flags & 4) != 0) {
				tmpW = w;
				w = h;
				h = scanLength;
				scanLength = w;
			}
			pixels = PixelOps.transformPixels(pixels, w, h, flags, null);
			if ((flags & 4) != 0) {
				h = tmpW;
			}
		}
		// The translation is removed and its offset added to the coordinates by hand, then
		// restored, so callers see the Graphics unchanged.
		int tx = g.getTranslateX();
		int ty = g.getTranslateY();
		g.translate(-tx, -ty);
		g.drawRGB(pixels, 0, scanLength, x + tx, y + ty, w, h, alpha);
		g.translate(tx, ty);
	}

	public static final void drawImageCopy(Image img, int[] dest,
		int scanLength, int x, int y, int w, int h) {
		img.getRGB(dest, 0, scanLength, x, y, w, h);
	}

	/**
	 * Returns the position after the written byte, so calls can be chained through the index.
	 */
	static int writeByte(byte[] buf, int pos, byte val) {
		buf[pos++] = val;
		return pos;
	}

	static byte readByteAt(byte[] buf, int pos) {
		return buf[pos];
	}

	/**
	 * Little-endian: the byte at pos is the low half.
	 */
	static short readShortAt(byte[] buf, int pos) {
		return (short)(buf[pos++] & 0xff | (buf[pos] & 0xff) << 8);
	}

	static void copyArray(Object src, int srcPos, Object dst, int len) {
		System.arraycopy(src, srcPos, dst, 0, len);
	}

	/**
	 * Parses one value from a typed-array encoding. The header's high nibble is the array kind,
	 * bit 3 picks a 16-bit count over an 8-bit one, and the low three bits give the element type:
	 * 0 bytes, 1 shorts, 2 ints, higher values arrays of arrays read recursively. Header 0x2A, for
	 * example, is kind 2 with a 16-bit count of 32-bit ints. Multi-byte numbers are little-endian,
	 * and a read error leaves the value null.
	 */
	private static Object readValue(InputStream in) {
		Object result = null;
		try {
			int header = readUnsignedByte(in);
			int arrayType = header >> 4;
			int elemType = header & 7;
			int count;
			count = (header & 8) != 0 ? readUnsignedShort(in) : readUnsignedByte(in);
			switch (elemType) {
				case 0:
					byte[] bytes = new byte[count];
					for (int i = 0; i < count; i++) {
						bytes[i] = (byte)readUnsignedByte(in);
					}
					result = bytes;
					break;
				case 1:
					short[] shorts = new short[count];
					// Kind 0 stores signed bytes widened to short; other kinds read 16-bit values.
					if (arrayType == 0) {
						for (int i = 0; i < count; i++) {
							shorts[i] = (byte)readUnsignedByte(in);
						}
					} else {
						for (int i = 0; i < count; i++) {
							shorts[i] = (short)readUnsignedShort(in);
						}
					}
					result = shorts;
					break;
				case 2:
					int[] ints = new int[count];
					// Kind 0 widens signed bytes, kind 1 signed shorts, and other kinds read full
					// 32-bit ints.
					if (arrayType == 0) {
						for (int i = 0; i < count; i++) {
							ints[i] = (byte)readUnsignedByte(in);
						}
					} else if (arrayType == 1) {
						for (int i = 0; i < count; i++) {
							ints[i] = (short)readUnsignedShort(in);
						}
					} else {
						for (int i = 0; i < count; i++) {
							ints[i] = readInt(in);
						}
					}
					result = ints;
					break;
				default:
					Object[] objs;
					// Element types 3 to 7 nest. The low two bits give the innermost type, with 3
					// falling to int. Kind 2 makes a two-level array and any other kind a
					// three-level one. Each element is a complete value with its own header.
					switch (elemType & 3) {
						case 0:
							if (arrayType == 2) {
								objs = new byte[count][];
							} else {
								objs = new byte[count][][];
							}
							break;
						case 1:
							if (arrayType == 2) {
								objs = new short[count][];
							} else {
								objs = new short[count][][];
							}
							break;
						default:
							if (arrayType == 2) {
								objs = new int[count][];
							} else {
								objs = new int[count][][];
							}
							break;
					}
					for (int i = 0; i < count; i++) {
						objs[i] = readValue(in);
					}
					result = objs;
					break;
			}
		} catch (Exception e) {}
		return result;
	}

	/**
	 * Counts each byte actually read into bytesRead, which readEntryObject uses to advance
	 * streamPosition.
	 */
	private static int readUnsignedByte(InputStream in) throws IOException {
		int result;
		if ((result = in.read()) >= 0) {
			bytesRead++;
		}
		return result;
	}

	private static int readUnsignedShort(InputStream in) throws IOException {
		return (readUnsignedByte(in) & 0xff |
				(readUnsignedByte(in) & 0xff) << 8);
	}

	private static int readInt(InputStream in) throws IOException {
		return (readUnsignedByte(in) & 0xff |
				(readUnsignedByte(in) & 0xff) << 8 |
				(readUnsignedByte(in) & 0xff) << 16 |
				(readUnsignedByte(in) & 0xff) << 24);
	}

	/**
	 * Same as readFully but for any stream, counting into bytesRead instead of streamPosition.
	 */
	private static int readFullyFrom(InputStream in, byte[] buf, int offset, int len) {
		int remaining = len;
		int pos = 0;
		try {
			while (remaining > 0) {
				int read = in.read(buf, pos, remaining);
				remaining -= read;
				pos += read;
			}
		} catch (Exception e) {}
		bytesRead += len;
		return len;
	}

	/**
	 * Two-letter codes for language numbers 0 to 17; the same numbers select the separators in
	 * formatNumber. Other values give null.
	 */
	static String localeCode(int lang) {
		switch (lang) {
			case 0: return "EN";
			case 1: return "DE";
			case 2: return "FR";
			case 3: return "IT";
			case 4: return "ES";
			case 5: return "BR";
			case 6: return "PT";
			case 7: return "JP";
			case 8: return "CN";
			case 9: return "KR";
			case 10: return "RU";
			case 11: return "TR";
			case 12: return "PL";
			case 13: return "CZ";
			case 14: return "NL";
			case 15: return "TH";
			case 16: return "VI";
			case 17: return "AR";
			default: return null;
		}
	}

	/**
	 * Reads one string table: an id byte, then a string count capped at 2048 so indices fit in 11
	 * bits. Next come count little-endian end offsets, with slot 0 left at 0 as the start of
	 * string 0, then the text, whose length is the last offset. Returns the id, which is 0 if the
	 * read fails early.
	 */
	private static int readTableFrom(InputStream in) {
		int id = 0;
		try {
			id = readUnsignedByte(in);
			tableStringCounts[id] = readInt(in);
			if (tableStringCounts[id] > 2048) {
				tableStringCounts[id] = 2048;
			}
			tableOffsets[id] = new int[tableStringCounts[id] + 1];
			for (int i = 1; i < tableStringCounts[id] + 1; i++) {
				tableOffsets[id][i] = readInt(in);
			}
			tableData[id] = new byte[tableOffsets[id][tableStringCounts[id]]];
			readFullyFrom(in, tableData[id], 0, tableData[id].length);
		} catch (Exception e) {}
		return id;
	}

	/**
	 * Frees the table loaded by the previous call, opens the archive and reads entry 0 as a table
	 * into the slot named by its id. It then decodes every string into tableCache and drops the
	 * raw bytes. The arrays are created once with 32 slots, and loadedTableIds[0] holds the loaded
	 * id, or -1 when there is none.
	 */
	static void loadTable(String path, int dummy) {
		if (loadedTableIds != null) {
			int idx = loadedTableIds[0];
			if (idx != -1) {
				if (tableCache[idx] != null) {
					for (int i = 0; i < tableStringCounts[idx]; i++) {
						tableCache[idx][i] = null;
					}
					tableCache[idx] = null;
				}
				tableOffsets[idx] = null;
				tableData[idx] = null;
				tableStringCounts[idx] = 0;
				loadedTableIds[0] = -1;
			}
		}
		openResource(path);
		// seekToEntry sets compressed, which picks how the table bytes are read below.
		seekToEntry(0);

		if (loadedTableIds == null) {
			loadedTableIds = new int[32];
			for (int i = 0; i < 32; i++) {
				loadedTableIds[i] = -1;
			}
			tableData = new byte[32][];
			tableOffsets = new int[32][];
			tableStringCounts = new int[32];
			tableCache = new String[32][];
		}
		if (compressed) {
			byte[] raw = decompressChunk(0);
			ByteArrayInputStream bais = new ByteArrayInputStream(raw);
			loadedTableIds[0] = readTableFrom(bais);
		} else {
			loadedTableIds[0] = readTableFrom(resourceStream);
		}
		releaseResource();
		// Can run after the stream is closed, because it needs only tableData and tableOffsets,
		// which it then replaces with decoded strings.
		cacheTableStrings(loadedTableIds[0]);
	}

	/**
	 * Decodes UTF-8 sequences of one, two or three bytes into chars; a byte that does not start a
	 * complete sequence makes the whole result an empty string. Bytes 0xC3 0xA9 decode to (0x03 <<
	 * 6) | 0x29 = 0xE9.
	 */
	static String decodeUtf8(byte[] buf, int offset, int len) {
		char[] chars = new char[len];
		int idx = 0;
		int pos = offset;
		int end = offset + len;
		while (pos < end) {
			if ((buf[pos] & 0x80) == 0) {
				chars[idx++] = (char)buf[pos++];
			} else if ((buf[pos] & 0xe0) == 0xe0 &&
					   pos + 2 < end &&
					   (buf[pos + 1] & 0xc0) == 0x80 &&
					   (buf[pos + 2] & 0xc0) == 0x80) {
				chars[idx++] = (char)((buf[pos] & 0x0f) << 12 |
									  (buf[pos + 1] & 0x3f) << 6 |
									  (buf[pos + 2] & 0x3f));
				pos += 3;
			} else if ((buf[pos] & 0xc0) == 0xc0 &&
					   pos + 1 < end &&
					   (buf[pos + 1] & 0xc0) == 0x80) {
				chars[idx++] = (char)((buf[pos] & 0x1f) << 6 |
									  (buf[pos + 1] & 0x3f));
				pos += 2;
			} else {
				return "";
			}
		}
		return new String(chars, 0, idx);
	}

	/**
	 * Looks up a string by table and index, using the decoded strings when the table has been
	 * cached and decoding from the raw bytes otherwise. Index 4100 is table 2, string 4. A
	 * zero-length string or any failure gives null.
	 */
	static String getString(int globalIdx) {
		// Upper bits select the table, lower 11 bits the string within it
		int table = globalIdx >> 11;
		int idx = globalIdx & 0x7ff;
		if (tableCache != null && tableCache[table] != null) {
			return tableCache[table][idx];
		}
		try {
			int len = tableOffsets[table][idx + 1] -
					  tableOffsets[table][idx];
			if (len == 0) {
				return null;
			}
			// Encodings other than UTF-8 go through the platform String constructor; UTF-8 uses
			// decodeUtf8.
			if (!encoding.equals("UTF-8")) {
				return new String(tableData[table],
								  tableOffsets[table][idx], len, encoding);
			}
			return decodeUtf8(tableData[table],
							  tableOffsets[table][idx], len);
		} catch (Exception e) {}
		return null;
	}

	/**
	 * tableCache[id] is assigned only after the loop, so the getString calls inside it still
	 * decode from the raw bytes.
	 */
	private static void cacheTableStrings(int id) {
		if (tableStringCounts[id] == 0) {
			return;
		}
		String[] strings = new String[tableStringCounts[id]];
		for (int i = 0; i < tableStringCounts[id]; i++) {
			strings[i] = getString(i + (id << 11));
		}
		tableCache[id] = strings;
		tableOffsets[id] = null;
		tableData[id] = null;
		System.gc();
	}

	/**
	 * Inserts a group separator every three digits, chosen by language number. Values below 1000,
	 * which includes every negative value, come back as plain digits, as do unknown languages.
	 * Some languages group only from 10000 on: language 2 gives 5000 for 5000 but 12 345 for
	 * 12345.
	 */
	static String formatNumber(int n, int lang) {
		String sep = " ";
		if (n < 1000) {
			return "" + n;
		}
		String delim = "";
		switch (lang) {
			case 0:
			case 7:
			case 8:
			case 9:
			case 15:
			case 17:
				delim = ",";
				break;
			case 1:
			case 3:
			case 5:
			case 16:
				delim = ".";
				break;
			case 2:
			case 4:
			case 6:
			case 10:
				if (n >= 10000) {
					delim = sep;
				}
				break;
			case 11:
			case 14:
				if (n >= 10000) {
					delim = ".";
				}
				break;
			case 12:
			case 13:
				delim = sep;
				break;
			default:
				return "" + n;
		}
		String result = "";
		// lastGroup holds the low three digits. Each pass prefixes it padded to three digits, then
		// either adds a separator and continues with the next group or, once value runs out,
		// prefixes the leading group without padding. For 1234567 with a comma, this builds 567,
		// then ,567, then 234,567 and finally 1,234,567.
		int lastGroup = n % 1000 < 0 ? -(n % 1000) : n % 1000;
		int value = n / 1000;
		while (lastGroup != 0 || value != 0) {
			if (lastGroup < 10) {
				result = "00" + (lastGroup < 0 ? -lastGroup : lastGroup) + result;
			} else if (lastGroup < 100) {
				result = "0" + (lastGroup < 0 ? -lastGroup : lastGroup) + result;
			} else {
				result = "" + (lastGroup < 0 ? -lastGroup : lastGroup) + result;
			}
			lastGroup = value % 1000;
			if ((value /= 1000) != 0) {
				result = delim + result;
				continue;
			}
			if (lastGroup != 0) {
				result = lastGroup + delim + result;
				lastGroup = 0;
			}
		}
		return result;
	}

	/**
	 * Replaces each %sN, where N is a single digit, with args[N], and copies every other character
	 * unchanged, including other % signs. Text without % is returned as is. "Score %s0 of %s1"
	 * with {"5", "9"} gives "Score 5 of 9".
	 */
	public static String formatPlaceholders(String text, String[] args) {
		String result = "";
		int start = 0;
		if (text.indexOf('%') < 0) {
			return text;
		}
		int pos = 0;
		do {
			pos = text.indexOf('%', pos);
			// If there is no further %, or the % is the last character, the rest of the text is
			// copied and the scan ends.
			if (pos < 0 || pos == text.length() - 1) {
				result = result + text.substring(start);
				pos = -1;
				continue;
			}
			// "%sN" is replaced by args[N]
			if (text.charAt(pos + 1) == 's') {
				int argIdx = -1;
				if (pos + 2 < text.length()) {
					// Takes the character after %s minus '0'; a missing or non-digit character
					// leaves the % in place.
					argIdx = text.charAt(pos + 2) - 48;
				}
				if (argIdx >= 0 && argIdx <= 9) {
					result = result + text.substring(start, pos);
					result = result + args[argIdx];
					start = pos + 3;
					pos = start;
					continue;
				}
			}
			pos++;
		} while (pos >= 0);
		return result;
	}

	private static void closeRecordStore() {
		if (recordStore == null) {
			return;
		}
		try {
			recordStore.closeRecordStore();
		} catch (RecordStoreException e) {}
		recordStore = null;
	}

	private static void openRecordStore(String name) throws RecordStoreException {
		recordStore = RecordStore.openRecordStore(name, true);
	}

	/**
	 * Opens or creates the named store and returns record 1, or null if the store is empty or
	 * fails. The store is closed afterwards either way.
	 */
	private static byte[] readRecord(String name, byte[] key) {
		byte[] data = null;
		try {
			openRecordStore(name);
			if (recordStore.getNumRecords() > 0) {
				data = recordStore.getRecord(1);
			}
		} catch (RecordStoreException e) {
			data = null;
		}
		closeRecordStore();
		return data;
	}

	/**
	 * Keeps the data in record 1, overwriting it when the store already has records and adding it
	 * otherwise. Store errors are swallowed.
	 */
	static void writeRecord(String name, byte[] data) {
		int size = data.length;
		try {
			openRecordStore(name);
			if (recordStore.getNumRecords() > 0) {
				recordStore.setRecord(1, data, 0, size);
			} else {
				recordStore.addRecord(data, 0, size);
			}
		} catch (RecordStoreException e) {}
		closeRecordStore();
	}

	/**
	 * Reads the record for path into recordData, which stays referenced until releaseResource, and
	 * wraps it in a stream. Returns null when there is no record.
	 */
	private static InputStream openRecordStream(String path) {
		recordData = null;
		try {
			String secret = "";
			byte[] key = null;
			if (!"".equals(secret)) {
				key = secret.getBytes();
			}
			recordData = readRecord(path, key);
		} catch (Exception e) {}
		if (recordData != null) {
			return new ByteArrayInputStream(recordData);
		}
		return null;
	}

	/**
	 * Prepares a 64 by 64 image of one ARGB color for fillTiledRect. There is a single slot, and
	 * the image is rebuilt unless its key already equals color. The pixel array is
	 * PixelOps.scratchPixels when that exists, so its first 4096 entries are overwritten with the
	 * color.
	 */
	public static void cacheImage(int color) {
		if (imageKeys == null) {
			imageKeys = new int[1];
			imageBuffers = new int[1][];
			cachedImages = new Image[1];
		}
		int idx = -1;
		// Searches the key slots for one equal to color.
		for (int i = 0; i < imageKeys.length; i++) {
			if (imageKeys[i] == color) {
				idx = i;
				break;
			}
		}
		if (idx != -1 && cachedImages != null) {
			imageSlot = idx;
			return;
		}
		imageSlot++;
		idx = 0;
		imageKeys[0] = color;
		imageBuffers[0] = PixelOps.scratchPixels;
		if (imageBuffers[0] == null) {
			imageBuffers[0] = new int[4096];
		}
		int i = 4096;
		while (i > 0) {
			i--;
			imageBuffers[0][i] = color;
		}
		cachedImages[0] = Image.createRGBImage(
			imageBuffers[0], 64, 64, true);
		imageSlot = idx;
	}

	public static void fillTiledRect(Graphics g, int x, int y, int w, int h) {
		// The clip is read back in logical coordinates and intersected with the requested
		// rectangle; an empty intersection draws nothing.
		int clipX = clipOrigin(g, true);
		int clipY = mirroredClipOrigin(g, true);
		int clipW = clipSize(g, true);
		int clipH = clipSpan(g, true);

		int startX = x > clipX ? x : clipX;
		int startY = y > clipY ? y : clipY;
		int spanX = (x + w < clipX + clipW ? x + w : clipX + clipW) - startX;
		int spanY = (y + h < clipY + clipH ? y + h : clipY + clipH) - startY;
		if (spanX <= 0 || spanY <= 0) {
			return;
		}
		setClipMirrored(g, startX, startY, spanX, spanY, true);
		// Tiles are placed in physical coordinates from the mapped corner of the intersection,
		// stepping 64 pixels each way, and the clip trims the last tiles. The original clip is
		// restored afterwards.
		int drawX = PixelOps.rotatedWidth - startY - spanY;
		int drawY = startX;
		int right = drawX + spanY;
		int bottom = drawY + spanX;
		for (int baseX = drawX; baseX < right; baseX += 64) {
			for (int baseY = drawY; baseY < bottom; baseY += 64) {
				drawImageSafe(g, cachedImages[imageSlot],
					baseX, baseY);
			}
		}
		setClipMirrored(g, clipX, clipY, clipW, clipH, true);
	}

	/**
	 * Draws a rectangle outline as four antialiased lines in the color's RGB, all using its top
	 * byte as alpha.
	 */
	static void drawGradientRect(Graphics g, int x, int y, int w, int h, int color) {
		int alpha = color >>> 24;
		int rgb = color & 0xffffff;
		drawGradientLine(g, x + 1, y, x + w, y, rgb, alpha, alpha);
		drawGradientLine(g, x, y, x, y + h, rgb, alpha, alpha);
		drawGradientLine(g, x + w, y + h, x + w, y, rgb, alpha, alpha);
		drawGradientLine(g, x + w + 1, y + h, x, y + h, rgb, alpha, alpha);
	}

	/**
	 * Fills a band of rows into dest for a textured quad. In each row, columns outside the current
	 * left and right edges are set to 0, and the span between them is filled right to left with
	 * texture samples stepped in 8.8 fixed point. texRow packs the texture column times texRows
	 * plus the row, and columns are read mirrored as texCols - 1 - column. After each drawn row,
	 * the edges and v advance by their steps, with v clamped to the texture. Returns the updated v
	 * for the next band.
	 */
	private static int mapTextureRow(int[] dest, int[] texture, int bandRows,
		int stride, int texRows, int texCols, int v, int startRow, int endRow,
		int minCol, int maxCol, int left, int right,
		int vStep, int leftStep, int rightStep) {
		int texRow = v >> 8;
		// Adding 128 before the shift rounds the 8.8 edge to the nearest column.
		int leftCol = left + 128 >> 8;
		int rightCol = right + 128 >> 8;
		for (int row = startRow; row < endRow; row++) {
			if (rightCol >= minCol && leftCol < maxCol) {
				int rowStart;
				int pos = rowStart = (row - startRow) * stride;
				for (int n = maxCol - rightCol - 1; n >= 0; n--) {
					dest[pos++] = 0;
				}
				int end = rowStart + stride;
				for (int n = leftCol - minCol - 1; n >= 0; n--) {
					end--;
					dest[end] = 0;
				}
				end--;
				if (leftCol < rightCol) {
					int u = 0;
					int lastU = 0;
					// uStep spreads texCols texture columns across the span in 8.8 fixed point: 16
					// columns over 64 pixels gives 64, a quarter column per pixel.
					int uStep = (texCols << 8) / (rightCol - leftCol);
					// When the left edge lies off the band, u starts as far along as the hidden
					// pixels would have taken it.
					if (leftCol < minCol) {
						u = uStep * (minCol - leftCol);
						leftCol = minCol;
					}
					if (rightCol > maxCol) {
						rightCol = maxCol;
					}
					int texCol = texRow / texRows;
					int color = texture[(texRow - texCol * texRows) * texCols + (texCols - 1 - texCol)];
					for (; leftCol < rightCol; leftCol++) {
						int curU = u >> 8;
						if (lastU != curU) {
							int col = (texRow += (curU - lastU) * texRows) / texRows;
							color = texture[(texRow - col * texRows) * texCols + (texCols - 1 - col)];
							lastU = curU;
						}
						dest[end] = color;
						end--;
						u += uStep;
					}
				}
				left += leftStep;
				right += rightStep;
				v += vStep;
				leftCol = left >> 8;
				rightCol = right >> 8;
				// v is clamped to the first and last texture rows.
				if ((texRow = v >> 8) < 0) {
					texRow = 0;
					v = 0;
				} else if (texRow >= texRows) {
					v = (texRow = texRows - 1) << 8;
				}
			}
		}
		return v;
	}

	/**
	 * Adds the source and destination channels, each saturating at 255, and sets the given alpha
	 * on every output pixel. In red, 0x80 plus 0xA0 is 0x120, clamped to 0xFF. The source is
	 * walked from rowPos + colStart by colStep within a line and by rowStep between lines, which
	 * lets callers read it flipped or transposed; dest is written in order.
	 */
	private static final void blendAdditive(int[] src, int rowPos, int colStart,
		int rowStep, int[] dest, int line, int lineStep, int lineEnd,
		int lastCol, int colStep, int alpha) {
		int destPos = 0;
		int alphaShift = (alpha & 255) << 24;
		for (int l = line; l != lineEnd; l += lineStep) {
			int srcPos = rowPos + colStart;
			for (int c = lastCol; c >= 0; c--) {
				int srcColor = src[srcPos];
				int dstColor = dest[destPos];
				int srcR = srcColor & 0xff0000;
				int srcG = srcColor & 0xff00;
				int srcB = srcColor & 0xff;
				int dstR = dstColor & 0xff0000;
				int dstG = dstColor & 0xff00;
				int dstB = dstColor & 0xff;
				int outR = srcR + dstR;
				if (outR > 0xff0000) {
					outR = 0xff0000;
				}
				int outG = srcG + dstG;
				if (outG > 0xff00) {
					outG = 0xff00;
				}
				int outB = srcB + dstB;
				if (outB > 255) {
					outB = 255;
				}
				dest[destPos] = alphaShift | outR | outG | outB;
				srcPos += colStep;
				destPos++;
			}
			rowPos += rowStep;
		}
	}

	/**
	 * Adds source times destination over 64 to the destination in each channel, clamped at 255:
	 * source 64 on destination 100 gives 100 + 100 = 200.
	 */
	private static final void blendMultiply(int[] src, int rowPos, int colStart,
		int rowStep, int[] dest, int line, int lineStep, int lineEnd,
		int lastCol, int colStep, int alpha) {
		int destPos = 0;
		int alphaShift = (alpha & 255) << 24;
		for (int l = line; l != lineEnd; l += lineStep) {
			int srcPos = rowPos + colStart;
			for (int c = lastCol; c >= 0; c--) {
				int srcColor = src[srcPos];
				int dstColor = dest[destPos];
				int srcR = srcColor >> 16 & 255;
				int srcG = srcColor >> 8 & 255;
				int srcB = srcColor & 255;
				int dstR = dstColor >> 16 & 255;
				int dstG = dstColor >> 8 & 255;
				int dstB = dstColor & 255;
				int outR = (srcR * dstR >> 6) + dstR;
				if (outR > 255) {
					outR = 255;
				}
				int outG = (srcG * dstG >> 6) + dstG;
				if (outG > 255) {
					outG = 255;
				}
				int outB = (srcB * dstB >> 6) + dstB;
				if (outB > 255) {
					outB = 255;
				}
				dest[destPos] = alphaShift | outR << 16 | outG << 8 | outB;
				srcPos += colStep;
				destPos++;
			}
			rowPos += rowStep;
		}
	}

	/**
	 * With a negative tint, green and blue are replaced by red and then blended back toward their
	 * own values by intensity / 256; an intensity of 255 or more returns src itself. With a tint
	 * of 0 or more, every pixel becomes grey from its red channel. flag2 scales each pixel's alpha
	 * by tint / 256, flag1 makes pixels whose red and blue are both 0xFF transparent, and
	 * otherwise tint itself is the alpha.
	 */
	private static final int[] applyAlphaFilter(int[] src, int[] dest,
		int count, int intensity, int tint, boolean flag1, boolean flag2) {
		if (tint < 0) {
			if (intensity <= 0) {
				int i = count;
				while (i != 0) {
					i--;
					int pixel = src[i];
					int gray = pixel >> 16 & 255 & 255;
					dest[i] = pixel & 0xffff0000 | gray << 8 | gray;
				}
			} else if (intensity < 255) {
				int i = count;
				while (i != 0) {
					i--;
					int pixel = src[i];
					int gray = pixel >> 16 & 255 & 255;
					dest[i] = pixel & 0xffff0000;
					// With intensity 128, red 200 and green 100, green becomes 200 + (-100 * 128
					// >> 8) = 150.
					dest[i] |= (gray + (((pixel >> 8 & 255 & 255) - gray)
						* intensity >> 8) & 255) << 8;
					dest[i] |= gray + (((pixel & 255) - gray)
						* intensity >> 8) & 255;
				}
			} else {
				dest = src;
			}
		} else {
			// The output now carries partial alpha, which alphaDirty reports to the caller.
			alphaDirty = true;
			if (flag2) {
				int i = count;
				while (i != 0) {
					i--;
					int gray = src[i] >> 16 & 255 & 255;
					dest[i] = ((src[i] >>> 24) * tint >> 8 & 255)
						<< 24 | gray << 16 | gray << 8 | gray;
				}
			} else if (flag1) {
				int hi = tint << 24;
				int i = count;
				while (i != 0) {
					i--;
					int pixel = src[i];
					if ((pixel & 0xff00ff) != 0xff00ff) {
						int gray = pixel >> 16 & 255 & 255;
						dest[i] = hi | gray << 16 | gray << 8 | gray;
					} else {
						dest[i] = 0;
					}
				}
			} else {
				int hi = tint << 24;
				int i = count;
				while (i != 0) {
					i--;
					int gray = src[i] >> 16 & 255 & 255;
					dest[i] = hi | gray << 16 | gray << 8 | gray;
				}
			}
		}
		return dest;
	}

	/**
	 * Draws src unchanged, then builds an overlay in dest in a single color. Its alpha peaks at
	 * the middle of the band from center to center + size and falls linearly toward the band's
	 * ends, and it is 0 outside the band and under transparent source pixels. When
	 * effectParams[10][4] is set, center is shifted by -x - size / 2 so the band is centred on it.
	 * With size 40 and shift 8, a pixel 10 columns from the middle gets 255 - (2560 - 1) / 20 =
	 * 128. In blend mode, the overlay alpha is also scaled by the source alpha.
	 */
	private static final int[] renderVignette(Graphics g, int[] src,
		int[] dest, int x, int y, int w, int h, boolean blend) {
		int center = effectParams[10][1];
		int size = effectParams[10][2];
		int color = effectParams[10][3] & 0xffffff;
		int shift = effectParams[10][5];
		int maxAlpha = (1 << shift) - 1;
		int yPos = 0;
		if (effectParams[10][4] != 0) {
			center = center - x - (size >> 1);
		}
		drawPixelsPlain(g, src, w, x, y, w, h, true);
		if (!blend) {
			for (int py = 0; py < h; py++) {
				for (int px = 0; px < w; px++) {
					int a = 0;
					if (px > center && px < center + size
						&& (src[yPos] & 0xff000000) != 0) {
						a = maxAlpha - (((px - (center + (size >> 1)) < 0
							? -(px - (center + (size >> 1))) : px - (center + (size >> 1)))
							<< shift) - 1) / (size >> 1);
					}
					dest[yPos] = (a & 255) << 24 | color;
					yPos++;
				}
			}
		} else {
			for (int py = 0; py < h; py++) {
				for (int px = 0; px < w; px++) {
					int a = 0;
					if (px > center && px < center + size
						&& (src[yPos] & 0xff000000) != 0) {
						a = maxAlpha - ((px - (center + (size >> 1)) < 0
							? -(px - (center + (size >> 1))) : px - (center + (size >> 1)))
							<< shift) / (size >> 1);
					}
					dest[yPos] = ((src[yPos] >>> 24) * a >> 8 & 255)
						<< 24 | color;
					yPos++;
				}
			}
		}
		alphaDirty = true;
		return dest;
	}

	/**
	 * Replaces every pixel that has any alpha with color and copies fully transparent ones
	 * unchanged. alphaDirty is set only when color itself is not fully opaque.
	 */
	private static final int[] fillAlpha(int[] src, int[] dest,
		int count, int color) {
		int i = count;
		while (i > 0) {
			i--;
			if ((src[i] & 0xff000000) != 0) {
				dest[i] = color;
			} else {
				dest[i] = src[i];
			}
		}
		if ((color & 0xff000000) != 0xff000000) {
			alphaDirty = true;
		}
		return dest;
	}

	/**
	 * Copies red into green and blue, keeping alpha and red; applyAlphaFilter uses the same
	 * mapping.
	 */
	static final int toGrayscale(int rgb) {
		int gray = rgb >> 16 & 255 & 255;
		return rgb & 0xffff0000 | gray << 8 | gray;
	}

	/**
	 * Draws at physical coordinates, with no transform and no logical mapping.
	 */
	private static final void drawPixelsPlain(Graphics g, int[] pixels,
		int scanLength, int x, int y, int w, int h, boolean alpha) {
		drawRgbTransformed(g, pixels, scanLength, x, y, w, h,
			alpha, true, 0, -1, false);
	}

	/**
	 * Allocates the parameter arrays for effect slots 0, 1, 5, 6 and 9 to 15 with their defaults;
	 * the other slots stay null. With double buffering, the back buffer is created with width and
	 * height swapped (240 by 400 for the default 400 by 240 screen). Setting doubleBuffer lets
	 * paint() copy that buffer to the screen.
	 */
	static final void initEffects() {
		drawEffects = 0;
		screenWidth2 = screenWidth;
		useHeight2 = useHeight;
		effectParams = new int[18][];

		effectParams[0] = new int[5];
		setEffectDefaults(0);

		effectParams[1] = new int[6];
		setEffectDefaults(1);

		effectParams[9] = new int[3];
		setEffectDefaults(9);

		effectParams[10] = new int[6];
		setEffectDefaults(10);

		effectParams[11] = new int[20];
		setEffectDefaults(11);

		effectParams[12] = new int[2];
		setEffectDefaults(12);

		effectParams[13] = new int[5];
		setEffectDefaults(13);

		effectParams[14] = new int[1];
		setEffectDefaults(14);

		effectParams[15] = new int[7];
		setEffectDefaults(15);

		effectParams[5] = new int[1];
		setEffectDefaults(5);

		effectParams[6] = new int[1];
		setEffectDefaults(6);

		if (doubleBuffered) {
			int tmp = screenWidth2;
			screenWidth2 = useHeight2;
			useHeight2 = tmp;
			bufferImage = Image.createImage(screenWidth2, useHeight2);
			buffer = bufferImage.getGraphics();
		}
		effectsActive = 0;
		doubleBuffer = true;
	}

	/**
	 * Writes the default values into one slot's array, which must already exist. Slot 13's value
	 * of 100 in elements 1, 3 and 4 is a scale of 100 percent in renderEffect.
	 */
	private static void setEffectDefaults(int type) {
		switch (type) {
			case 0:
				effectParams[0][4] = 250;
				break;
			case 1:
				effectParams[1][3] = 250;
				break;
			case 9:
				effectParams[9][1] = -1;
				effectParams[9][0] = -1;
				effectParams[9][2] = 0;
				break;
			case 10:
				effectParams[10][1] = 0;
				effectParams[10][2] = 40;
				effectParams[10][3] = 16777215;
				effectParams[10][4] = 0;
				effectParams[10][5] = 8;
				effectParams[10][0] = -1;
				break;
			case 5:
				effectParams[5][0] = 255;
				break;
			case 6:
				effectParams[6][0] = 255;
				break;
			case 12:
				effectParams[12][1] = 255;
				effectParams[12][0] = -1;
				break;
			case 13:
				effectParams[13][1] = 100;
				effectParams[13][2] = -1;
				effectParams[13][0] = -1;
				effectParams[13][3] = 100;
				effectParams[13][4] = 100;
				break;
			case 14:
				effectParams[14][0] = -16777216;
				break;
			case 15:
				effectParams[15][0] = 0;
				effectParams[15][1] = -1;
				effectParams[15][2] = -1;
				effectParams[15][3] = -1;
				effectParams[15][4] = -1;
				effectParams[15][5] = -1;
				effectParams[15][6] = -1;
				break;
			case 16:
				effectParams[16][0] = 0;
				break;
			case 11:
				effectParams[11][0] = 172;
				effectParams[11][1] = 104;
				effectParams[11][2] = 2;
				effectParams[11][3] = 0;
				effectParams[11][4] = 0;
				effectParams[11][5] = 0;
				effectParams[11][6] = 256;
				effectParams[11][7] = 512;
				effectParams[11][8] = 4;
				effectParams[11][9] = 4;
				effectParams[11][10] = 16;
				effectParams[11][11] = 112;
				effectParams[11][12] = 64;
				effectParams[11][13] = 72;
				effectParams[11][14] = 3;
				break;
			case 17:
				break;
			default:
				break;
		}
	}

	/**
	 * Drops the back buffer and every parameter array; effect calls after this need initEffects
	 * again.
	 */
	static final void releaseEffects() {
		bufferImage = null;
		buffer = null;
		for (int i = 0; i < 18; i++) {
			effectParams[i] = null;
		}
		effectParams = null;
		doubleBuffer = false;
	}

	/**
	 * Turns on effect bit idx. Without double buffering, the bits in mask 0x9ff (bits 0 to 8 and
	 * 11) are all cleared again, including the one just set. Bits 0 to 4 also mark frames to be
	 * drawn through the back buffer in paint().
	 */
	static final void enableEffect(int idx) {
		drawEffects |= 1 << idx;
		if (!doubleBuffered && (1 << idx & 0x9ff) != 0) {
			drawEffects &= ~0x9ff;
		}
		if ((1 << idx & 0x1f) != 0) {
			effectsActive |= 1 << idx;
		}
	}

	/**
	 * Turns off the scaling effect, bit 13.
	 */
	static final void clearEffectFlag() {
		drawEffects &= ~0x2000;
	}

	/**
	 * Returns the horizontal scale percentage: effectParams[13][1] when it is not 100, and
	 * otherwise the separate value in [13][3]. getFadeTarget does the same for the vertical scale,
	 * using [13][4].
	 */
	static final int getFadeValue() {
		int mode = effectParams[13][1];
		return mode != 100 ? mode : effectParams[13][3];
	}

	static final int getFadeTarget() {
		int mode = effectParams[13][1];
		return mode != 100 ? mode : effectParams[13][4];
	}

	/**
	 * Sets a uniform scale; because all three values match, both getters return level.
	 */
	static final void setFadeLevel(int level) {
		effectParams[13][1] = level;
		effectParams[13][3] = level;
		effectParams[13][4] = level;
	}

	/**
	 * Runs the first applicable effect named in drawEffects on an ARGB image. The result comes
	 * back in a same-sized buffer from PixelOps.allocateSame, or null when the effect drew
	 * directly or none applies. The checks are ordered: scaling (bit 13) wins over uniform alpha
	 * (bit 12), which wins over bits 9 and 10, the blends of bits 5 and 6, the fill of bit 14 and
	 * the quad of bit 15. scaledWidth, scaledHeight, bufferWidth and bufferHeight report the
	 * output size, and alphaDirty whether it has partial alpha.
	 */
	static final int[] renderEffect(Graphics g, int[] src, int x, int y,
		int w, int h, int transform, boolean alpha, boolean blend, boolean draw) {
		BaseGameCanvas.alphaDirty = alpha;
		scaledWidth = w;
		scaledHeight = h;
		bufferWidth = w;
		bufferHeight = h;

		// Bits 9, 10, 12 and 14 (mask 0x5600) apply the transform up front, swapping width and
		// height when bit value 4 is set.
		if ((drawEffects & 0x5600) != 0) {
			if ((transform & 4) != 0) {
				scaledWidth = h;
				scaledHeight = w;
				w = scaledWidth;
				h = scaledHeight;
			}
			src = PixelOps.transformPixels(src, w, h, transform, null);
		}
		int[] dest = PixelOps.allocateSame(src);

		if ((drawEffects & 0x2000) != 0) {
			int scaleMode = effectParams[13][0];
			// effectParams[13][0] = 2 forces the alpha-scaling path, 1 turns it off, and any other
			// value follows blend.
			boolean useAlpha = scaleMode == 1 ? false : scaleMode == 2 ? true : blend;
			int scaleX = getFadeValue();
			int scaleY = getFadeTarget();
			int fade = effectParams[13][2];
			int outPos = 0;
			// Horizontal mirroring is done while scaling unless the image is rotated
			int preTransform = transform & ~1;
			// A transposing transform is applied in full before scaling, leaving no flip for the
			// sampling loop. Otherwise every bit except the horizontal flip (value 1) is applied
			// first, and the horizontal flip is done while sampling.
			if ((transform & 4) != 0) {
				preTransform = transform;
				transform = 0;
			}
			if (preTransform != 0) {
				if ((preTransform & 4) != 0) {
					scaledWidth = h;
					scaledHeight = w;
					w = scaledWidth;
					h = scaledHeight;
				}
				src = PixelOps.transformPixels(src, w, h, preTransform, null);
				dest = PixelOps.allocateSame(src);
			}
			// Scale factors are percentages, rounded up
			int outW = w * scaleX / 100 + (w * scaleX % 100 != 0 ? 1 : 0);
			// Output size rounds the percentage up: 33 pixels at 50 percent is 16 with a
			// remainder, giving 17.
			int outH = h * scaleY / 100 + (h * scaleY % 100 != 0 ? 1 : 0);
			bufferWidth = outW;
			bufferHeight = outH;
			if (outW > 0 && outH > 0) {
				// Source steps per output pixel, in 8.8 fixed point: 30 pixels scaled to 45 gives
				// a step of 170, about two thirds of a pixel.
				int stepX = (w << 8) / outW;
				int stepY = (h << 8) / outH;
				int clipX = clipOrigin(g, false);
				int clipY = mirroredClipOrigin(g, false);
				int clipW = clipSize(g, false);
				int clipH = clipSpan(g, false);
				int fullW = outW;
				int firstCol = 0;
				int lastCol = outW;
				int firstRow = 0;
				// The output rectangle is trimmed to the physical clip. firstCol, lastCol and
				// firstRow record how much was cut, so sampling starts at the right source
				// position. A fully clipped image returns null.
				if (x < clipX) {
					if ((outW -= clipX - x) <= 0) {
						return null;
					}
					firstCol = clipX - x;
					x = clipX;
				}
				if (y < clipY) {
					if ((outH -= clipY - y) <= 0) {
						return null;
					}
					firstRow = clipY - y;
					y = clipY;
				}
				if (x + outW > clipX + clipW) {
					if ((outW = clipX + clipW - x) <= 0) {
						return null;
					}
					lastCol = firstCol + outW;
				}
				if (y + outH > clipY + clipH && (outH = clipY + clipH - y) <= 0) {
					return null;
				}
				int blockRows;
				// dest is reused as a strip of blockRows full output rows; each full strip is
				// drawn and then overwritten.
				if ((blockRows = dest.length / outW) <= 0) {
					return null;
				}
				int rowsLeft = blockRows;
				int drawY = y;
				// A negative fade copies pixels unchanged and fills dest from its end, so the last
				// output row is sampled first.
				if (fade < 0) {
					int blockSize = blockRows * outW;
					int srcStart;
					int srcStep;
					if ((transform & 1) != 0) {
						srcStart = (fullW - lastCol) * stepX;
						srcStep = stepX;
					} else {
						srcStart = (lastCol - 1) * stepX;
						srcStep = -stepX;
					}
					// Rows are filled bottom-up, the first (partial) block drawn last on screen
					int rows;
					// The bottom strip takes the remainder rows so that every later strip is full:
					// 10 rows in strips of 4 give strips of 2, 4 and 4, drawn bottom to top.
					if ((rows = outH - outH / blockRows * blockRows) == 0) {
						rows = blockRows;
					}
					int blockH = rows;
					int blockPos = rows * outW;
					int blockY = y + outH - rows;
					int row = outH;
					int srcY = (outH + firstRow) * stepY;
					while (--row >= 0) {
						int srcPos = (((srcY -= stepY) >> 8) * w << 8) + srcStart;
						int col = lastCol;
						while (--col >= firstCol) {
							blockPos--;
							dest[blockPos] = src[srcPos >> 8];
							srcPos += srcStep;
						}
						if (--rows == 0) {
							if (draw) {
								drawPixelsPlain(g, dest, outW, x, blockY, outW, blockH, alpha);
							}
							blockH = blockRows;
							blockY -= blockRows;
							rows = blockRows;
							blockPos = blockSize;
						}
					}
				} else {
					int srcStart;
					int srcStep;
					if ((transform & 1) != 0) {
						srcStart = (fullW - firstCol - 1) * stepX;
						srcStep = -stepX;
					} else {
						srcStart = firstCol * stepX;
						srcStep = stepX;
					}
					// With a fade of 0 or more, three loops differ in how alpha is set. The first
					// ignores source alpha and uses fade. The second also makes pixels whose RGB
					// is 0xFF00FF or 0 transparent. The third scales the source alpha by fade /
					// 256.
					if (!useAlpha && !alpha) {
						int alphaBits = (fade & 0xff) << 24;
						int row = 0;
						int srcY = firstRow * stepY;
						while (row < outH) {
							int srcRow = (srcY >> 8) * w;
							int col = 0;
							int srcX = srcStart;
							while (col < outW) {
								dest[outPos++] = alphaBits | src[srcRow + (srcX >> 8)] & 0xffffff;
								col++;
								srcX += srcStep;
							}
							if (--rowsLeft == 0) {
								if (draw) {
									drawPixelsPlain(g, dest, outW, x, drawY, outW, blockRows, true);
								}
								drawY += blockRows;
								rowsLeft = blockRows;
								outPos = 0;
							}
							row++;
							srcY += stepY;
						}
					} else if (!useAlpha && alpha) {
						int alphaBits = (fade & 0xff) << 24;
						int row = 0;
						int srcY = firstRow * stepY;
						while (row < outH) {
							int srcRow = (srcY >> 8) * w;
							int col = 0;
							int srcX = srcStart;
							while (col < outW) {
								int rgb;
								if ((rgb = src[srcRow + (srcX >> 8)] & 0xffffff) != 0xff00ff && rgb != 0) {
									dest[outPos++] = alphaBits | rgb;
								} else {
									dest[outPos++] = 0;
								}
								col++;
								srcX += srcStep;
							}
							if (--rowsLeft == 0) {
								if (draw) {
									drawPixelsPlain(g, dest, outW, x, drawY, outW, blockRows, true);
								}
								drawY += blockRows;
								rowsLeft = blockRows;
								outPos = 0;
							}
							row++;
							srcY += stepY;
						}
					} else {
						int row = 0;
						int srcY = firstRow * stepY;
						while (row < outH) {
							int srcRow = (srcY >> 8) * w;
							int col = 0;
							int srcX = srcStart;
							while (col < outW) {
								int srcIdx = srcRow + (srcX >> 8);
								int alphaBits = ((src[srcIdx] >>> 24) * fade >> 8 & 0xff & 0xff) << 24;
								dest[outPos++] = alphaBits | src[srcIdx] & 0xffffff;
								col++;
								srcX += srcStep;
							}
							if (--rowsLeft == 0) {
								if (draw) {
									drawPixelsPlain(g, dest, outW, x, drawY, outW, blockRows, true);
								}
								drawY += blockRows;
								rowsLeft = blockRows;
								outPos = 0;
							}
							row++;
							srcY += stepY;
						}
					}
					// Draws the rows left in a partly filled strip.
					if (draw && rowsLeft != blockRows) {
						drawPixelsPlain(g, dest, outW, x, drawY, outW, blockRows - rowsLeft, true);
					}
				}
				// With draw false, dest is returned as the last strip left it.
				if (draw) {
					return null;
				}
				return dest;
			}
			return null;
		}
		// Bits 16 and 17 skip every effect below.
		if ((drawEffects & 0x20000) == 0 &&
			(drawEffects & 0x10000) == 0) {
			if ((drawEffects & 0x1000) != 0) {
				boolean bufferFlag = effectParams[12][0] != 1
					? (effectParams[12][0] == 2 ? true : blend) : false;
				int dim = effectParams[12][1];
				int totalPixels = w * h;
				int[] copy = dest;
				int[] srcPixels = src;
				// The alpha level is clamped to 0..255. With bufferFlag it scales each pixel's
				// alpha; with alpha alone it replaces any non-zero alpha and keeps transparent
				// pixels at 0; otherwise every pixel gets it.
				dim = dim < 0 ? 0 : (dim > 255 ? 255 : dim);
				int alphaChannel = dim & 255;
				int i;
				if (bufferFlag) {
					i = totalPixels;
					while (i > 0) {
						i--;
						int a = srcPixels[i] >>> 24;
						if (a != 0) {
							copy[i] = srcPixels[i] & 0xffffff |
								(a * alphaChannel >> 8 & 255) << 24;
						} else {
							copy[i] = 0;
						}
					}
				} else if (alpha) {
					alphaChannel = alphaChannel << 24;
					i = totalPixels;
					while (i > 0) {
						i--;
						if ((srcPixels[i] & 0xff000000) != 0) {
							copy[i] = srcPixels[i] & 0xffffff |
								alphaChannel;
						} else {
							copy[i] = 0;
						}
					}
				} else {
					alphaChannel = alphaChannel << 24;
					i = totalPixels;
					while (i > 0) {
						i--;
						copy[i] = srcPixels[i] & 0xffffff |
							alphaChannel;
					}
				}
				alphaDirty = true;
				return copy;
			}
			// As with the other slots, effectParams[9][0] = 2 forces the flag on, 1 forces it off,
			// and any other value follows blend.
			if ((drawEffects & 0x200) != 0) {
				boolean flag = effectParams[9][0] != 1
					? (effectParams[9][0] == 2 ? true : blend) : false;
				return applyAlphaFilter(src, dest, w * h,
					effectParams[9][2], effectParams[9][1], alpha, flag);
			}
			if ((drawEffects & 0x400) != 0) {
				boolean flag = effectParams[10][0] != 1
					? (effectParams[10][0] == 2 ? true : blend) : false;
				return renderVignette(g, src, dest,
					x, y, w, h, flag);
			}
			if ((drawEffects & 0x20) != 0) {
				return blitSpriteLayer(g, src, dest, x, y, w, h,
					transform, drawEffects & 0x1e0, effectParams[5][0], 0, true);
			}
			if ((drawEffects & 0x40) != 0) {
				return blitSpriteLayer(g, src, dest, x, y, w, h,
					transform, drawEffects & 0x1e0, effectParams[6][0], 0, true);
			}
			if ((drawEffects & 0x80) == 0 &&
				(drawEffects & 0x100) == 0) {
				if ((drawEffects & 0x4000) != 0) {
					return fillAlpha(src, dest, w * h, effectParams[14][0]);
				}
				// The quad is drawn only when effectParams[15][0] is 2.
				if ((drawEffects & 0x8000) != 0 && effectParams[15][0] != 1
					&& effectParams[15][0] == 2) {
					return blitScaledRegion(g, src, dest, x, y, w, h,
						effectParams[15][1], effectParams[15][2],
						effectParams[15][4], effectParams[15][6], transform);
				}
			}
		}
		return null;
	}

	// Draws the texture onto a quad whose left and right edges run from top to bottom
	private static int[] blitScaledRegion(Graphics g, int[] src, int[] dest,
		int x, int y, int w, int h, int bottom, int leftEnd, int rightEnd,
		int rightStart, int transform) {
		// The quad's top is y and its bottom is the given bottom. Its left edge runs from
		// leftStart, derived from x and the texture width, to leftEnd, and its right edge from
		// rightStart to rightEnd, in columns measured from the right side. Rows above 0 or below
		// rotatedHeight, and columns at or past rotatedWidth, are clipped by advancing the edges
		// and v. The quad is then filled in bands that fit dest and drawn directly, so the result
		// is always null.
		int limitY = PixelOps.rotatedHeight;
		int limitX = PixelOps.rotatedWidth;
		int texRows = h;
		int texCols = w;
		int leftStart = limitX - x - texCols;
		int top = y;
		if (bottom > top && rightStart >= leftStart && rightEnd >= leftEnd) {
			if (bottom > 0 && top < limitY) {
				int span = bottom - top;
				int vLimit;
				// vStep maps the quad's height onto the texture rows in 8.8 fixed point. With bit
				// value 1 set, v starts at the last row and steps backwards.
				int vStep = (vLimit = texRows << 8) / span;
				int v = 0;
				if ((transform & 1) != 0) {
					v = vLimit - fixedOne;
					vStep = -vStep;
				}
				int leftDelta;
				int leftStep = ((leftDelta = leftEnd - leftStart) << 8) / span;
				int rightStep = (rightEnd - rightStart << 8) / span;
				int clipStep = 0;
				// clipStep is rows per column of left-edge travel, used to turn columns cut off by
				// the left clip into rows to skip; a vertical left edge leaves it at 0.
				if (leftEnd != leftStart) {
					clipStep = (span << 8) / Math.abs(leftDelta);
				}
				int leftFixed = leftStart << 8;
				int rightFixed = rightStart << 8;
				// Rows above the screen are skipped by advancing v and both edges as if they had
				// been drawn; if v leaves the texture, nothing is drawn.
				if (top < 0) {
					int skip = 0 - top;
					span -= skip;
					if ((v += vStep * skip) < 0 || v >= vLimit) {
						return null;
					}
					int clippedLeft = leftFixed + leftStep * skip;
					rightFixed += rightStep * skip;
					leftStart = clippedLeft + 128 >> 8;
					rightStart = rightFixed + 128 >> 8;
					top = 0;
				}
				int vRow;
				if ((vRow = v + 128 >> 8) >= 0 && vRow < texRows && span > 0) {
					if (bottom > limitY) {
						int skip = bottom - limitY;
						span -= skip;
						leftEnd = (leftEnd << 8) - leftStep * skip + 128 >> 8;
						rightEnd = (rightEnd << 8) - rightStep * skip + 128 >> 8;
						bottom = limitY;
					}
					// Edges at or past limitX are pulled back to the last column, trimming the
					// matching rows at the top or bottom.
					if (leftStart >= limitX) {
						int skip = (leftStart - limitX + 1) * clipStep + 128 >> 8;
						span -= skip;
						top += skip;
						if ((v += vStep * skip) < 0 || v >= vLimit) {
							return null;
						}
						rightStart = rightFixed + rightStep * skip + 128 >> 8;
						leftStart = limitX - 1;
					}
					if (leftEnd >= limitX) {
						int skip = (leftEnd - limitX + 1) * clipStep + 128 >> 8;
						span -= skip;
						bottom = top + span;
						rightEnd = (rightEnd << 8) - rightStep * skip + 128 >> 8;
						leftEnd = limitX - 1;
					}
					if (span <= 0) {
						return null;
					}
					int min = Math.min(leftStart, leftEnd);
					int max;
					if ((max = Math.max(rightEnd, rightStart)) > limitX) {
						max = limitX;
					}
					int bandWidth;
					if ((bandWidth = max - min) <= 0) {
						return null;
					}
					// Render in bands of as many rows as fit into the buffer
					int bandRows = dest.length / bandWidth;
					// Each band holds bandRows rows of bandWidth pixels in dest. Edge positions at
					// each band boundary are interpolated from the full span, and the leftover
					// rows form a final short band.
					int bandCount = (bottom - top) / bandRows;
					int bandLeft = leftStart;
					int bandRight = rightStart;
					for (int band = 0; band < bandCount; band++) {
						int nextLeft = leftStart + (leftEnd - leftStart) * bandRows * (band + 1) / span;
						int nextRight = rightStart + (rightEnd - rightStart) * bandRows * (band + 1) / span;
						int minCol = Math.min(bandLeft, nextLeft);
						int maxCol;
						if ((maxCol = Math.max(nextRight, bandRight)) > limitX) {
							maxCol = limitX;
						}
						int rowWidth = maxCol - minCol;
						v = mapTextureRow(dest, src, bandRows, rowWidth, texRows, texCols, v,
							top + bandRows * band, top + bandRows * (band + 1), minCol, maxCol,
							bandLeft << 8, bandRight << 8, vStep, leftStep, rightStep);
						// Rows are stored mirrored, so the band is drawn at limitX - minCol -
						// rowWidth.
						drawPixelsPlain(g, dest, rowWidth, limitX - minCol - rowWidth,
							top + bandRows * band, rowWidth, bandRows, true);
						bandLeft = nextLeft;
						bandRight = nextRight;
					}
					int restRows;
					if ((restRows = span - bandRows * bandCount) > 0) {
						int nextLeft = leftEnd;
						int nextRight = rightEnd;
						int minCol = Math.min(bandLeft, nextLeft);
						int maxCol;
						if ((maxCol = Math.max(nextRight, bandRight)) > limitX) {
							maxCol = limitX;
						}
						int rowWidth = maxCol - minCol;
						mapTextureRow(dest, src, restRows, rowWidth, texRows, texCols, v,
							top + bandRows * bandCount, bottom, minCol, maxCol,
							bandLeft << 8, bandRight << 8, vStep, leftStep, rightStep);
						drawPixelsPlain(g, dest, rowWidth, limitX - minCol - rowWidth,
							top + bandRows * bandCount, rowWidth, restRows, true);
					}
					return null;
				}
				return null;
			}
			return null;
		}
		return null;
	}

	// Blends the sprite with what is already in the back buffer under it
	private static int[] blitSpriteLayer(Graphics g, int[] src, int[] dest,
		int x, int y, int w, int h, int transform, int modes,
		int alpha, int unused, boolean flag) {
		// Clips the sprite to the logical clip and, when double buffering, loads the back-buffer
		// pixels under it into dest. It then runs each blend selected in modes (0x20
		// blendAdditive, 0x40 blendMultiply, 0x80 blendOverlay, 0x100 blendScreen), walking the
		// source according to transform. Returns src unchanged when nothing is visible.
		int skipX = 0;
		int skipY = 0;
		int outW = w;
		int clipTop = clipOrigin(g, true);
		int clipRight = mirroredClipOrigin(g, true);
		int clipH = clipSize(g, true);
		int clipW = clipSpan(g, true);
		int clipLeft = PixelOps.rotatedWidth - clipRight - clipW;

		if ((transform & 4) != 0) {
			outW = h;
			h = w;
		}
		int visW = outW;
		int visH = h;
		// Width and height are trimmed against the clip's far sides first; the near sides then cut
		// skipX and skipY off the start.
		if (y + visH > clipH + clipTop) {
			visH = clipH + clipTop - y;
		}
		if (x + visW > clipW + clipLeft) {
			visW = clipW + clipLeft - x;
		}
		if (x < clipLeft) {
			skipX = clipLeft - x;
			visW -= skipX;
			x += skipX;
		}
		if (y < clipTop) {
			skipY = clipTop - y;
			visH -= skipY;
			y += skipY;
		}
		if (outW <= 0 || visW <= 0) {
			return src;
		}
		if (h <= 0 || visH <= 0) {
			return src;
		}
		if (doubleBuffered) {
			drawImageCopy(bufferImage, dest,
				visW, x, y, visW, visH);
		}
		// The back-buffer rows were read packed at width visW. They are spread to their places in
		// the full outW-wide layout starting from the last row, because each target index is at or
		// after its source, and copying from the first row would overwrite rows not yet moved.
		if (visW != outW || visH != h) {
			for (int i = visH - 1; i >= 0; i--) {
				System.arraycopy(dest, i * visW, dest,
					skipX + (i + skipY) * outW, visW);
			}
		}
		// With bit value 4 set, the source is read transposed, stepping h between columns. Bit 1
		// reverses the line order and bit 2 the column direction.
		if ((transform & 4) != 0) {
			int line = 0;
			int lineEnd = h;
			int lineStep = 1;
			if ((transform & 1) != 0) {
				line = h - 1;
				lineEnd = -1;
				lineStep = -1;
			}
			int lastCol = outW - 1;
			int colStep = -h;
			int colStart = (outW - 1) * h;
			if ((transform & 2) != 0) {
				colStep = h;
				colStart = 0;
			}
			int rowStep = lineStep;
			int rowPos = line;
			if ((modes & 0x20) != 0) {
				blendAdditive(src, rowPos, colStart, rowStep,
					dest, line, lineStep, lineEnd, lastCol, colStep, alpha);
			}
			if ((modes & 0x40) != 0) {
				blendMultiply(src, rowPos, colStart, rowStep,
					dest, line, lineStep, lineEnd, lastCol, colStep, alpha);
			}
			if ((modes & 0x80) != 0) {
				blendOverlay(src, rowPos, colStart, rowStep,
					dest, line, lineStep, lineEnd, lastCol, colStep, alpha, 0);
			}
			if ((modes & 0x100) != 0) {
				blendScreen(src, rowPos, colStart, rowStep,
					dest, line, lineStep, lineEnd, lastCol, colStep, alpha);
			}
		} else {
			// Without transposing, bit value 2 reverses the line order and bit 1 the column
			// direction.
			int line = 0;
			int lineEnd = h;
			int lineStep = 1;
			if ((transform & 2) != 0) {
				line = h - 1;
				lineEnd = -1;
				lineStep = -1;
			}
			int lastCol = outW - 1;
			int colStep = 1;
			int colStart = 0;
			if ((transform & 1) != 0) {
				colStep = -1;
				colStart = outW - 1;
			}
			int rowStep = lineStep * w;
			int rowPos = line * w;
			if ((modes & 0x20) != 0) {
				blendAdditive(src, rowPos, colStart, rowStep,
					dest, line, lineStep, lineEnd, lastCol, colStep, alpha);
			}
			if ((modes & 0x40) != 0) {
				blendMultiply(src, rowPos, colStart, rowStep,
					dest, line, lineStep, lineEnd, lastCol, colStep, alpha);
			}
			if ((modes & 0x80) != 0) {
				blendOverlay(src, rowPos, colStart, rowStep,
					dest, line, lineStep, lineEnd, lastCol, colStep, alpha, 0);
			}
			if ((modes & 0x100) != 0) {
				blendScreen(src, rowPos, colStart, rowStep,
					dest, line, lineStep, lineEnd, lastCol, colStep, alpha);
			}
		}
		scaledWidth = outW;
		scaledHeight = h;
		// alphaDirty reports partial alpha whenever the layer alpha is below 255.
		alphaDirty = alpha < 255;
		return dest;
	}

	/**
	 * Below 128 a source channel darkens the destination as s * d / 128; from 128 up it lightens
	 * as 255 - (255 - s)(255 - d) / 128. Source 64 on destination 200 gives 100.
	 */
	private static final void blendOverlay(int[] src, int rowPos, int colStart,
		int rowStep, int[] dest, int line, int lineStep, int lineEnd,
		int lastCol, int colStep, int alpha, int unused) {
		int destPos = 0;
		for (int l = line; l != lineEnd; l += lineStep) {
			int srcPos = rowPos + colStart;
			for (int c = lastCol; c >= 0; c--) {
				int dstColor = dest[destPos];
				int srcColor = src[srcPos];
				int dR = dstColor >> 16 & 255;
				int dG = dstColor >> 8 & 255;
				int dB = dstColor & 255;
				int sR = srcColor >> 16 & 255;
				int sG = srcColor >> 8 & 255;
				int sB = srcColor & 255;
				int outR, outG, outB;

				if (sR < 128) {
					outR = sR * dR >> 7;
				} else {
					outR = 255 - ((255 - sR) * (255 - dR) >> 7);
				}
				if (sG < 128) {
					outG = sG * dG >> 7;
				} else {
					outG = 255 - ((255 - sG) * (255 - dG) >> 7);
				}
				if (sB < 128) {
					outB = sB * dB >> 7;
				} else {
					outB = 255 - ((255 - sB) * (255 - dB) >> 7);
				}
				dest[destPos] = alpha << 24 | outR << 16 | outG << 8 | outB;
				srcPos += colStep;
				destPos++;
			}
			rowPos += rowStep;
		}
	}

	/**
	 * Divides the destination by the source's distance from 255, clamped at 255; a source of 255
	 * gives 255 without dividing. Source 127 on destination 64 gives 16384 / 128 = 128.
	 */
	private static final void blendScreen(int[] src, int rowPos, int colStart,
		int rowStep, int[] dest, int line, int lineStep, int lineEnd,
		int lastCol, int colStep, int alpha) {
		int destPos = 0;
		for (int l = line; l != lineEnd; l += lineStep) {
			int srcPos = rowPos + colStart;
			for (int c = lastCol; c >= 0; c--) {
				int dstColor = dest[destPos];
				int srcColor = src[srcPos];
				int dR = dstColor >> 16 & 255;
				int dG = dstColor >> 8 & 255;
				int dB = dstColor & 255;
				int sR = srcColor >> 16 & 255;
				int sG = srcColor >> 8 & 255;
				int sB = srcColor & 255;
				int outR, outG, outB;

				if (sR == 255) {
					outR = 255;
				} else {
					outR = (dR << 8) / (255 - sR);
					if (outR > 255) {
						outR = 255;
					}
				}
				if (sG == 255) {
					outG = 255;
				} else {
					outG = (dG << 8) / (255 - sG);
					if (outG > 255) {
						outG = 255;
					}
				}
				if (sB == 255) {
					outB = 255;
				} else {
					outB = (dB << 8) / (255 - sB);
					if (outB > 255) {
						outB = 255;
					}
				}
				dest[destPos] = alpha << 24 | outR << 16 | outG << 8 | outB;
				srcPos += colStep;
				destPos++;
			}
			rowPos += rowStep;
		}
	}

	/**
	 * Draws on currentGraphics, which paint() points at the screen or the back buffer before
	 * drawFrame.
	 */
	public static void fillGradient(int x1, int y1, int x2, int y2, int color1, int color2, int direction) {
		fillGradientRect(currentGraphics, x1, y1, x2, y2,
			color1, color2, direction);
	}

	/**
	 * Fills the rectangle with one-pixel lines whose color moves from color1 to color2 in 16.16
	 * fixed point. Direction 4 draws columns from the right, 8 columns from the left, 16 rows from
	 * the bottom and 32 rows from the top, all in logical coordinates through drawLineMirrored;
	 * other values draw nothing. The divisor is the pixel count minus 1, so the last line gets
	 * color2 and the stepped direction needs at least 2 pixels. Red from 0 to 255 over 6 columns
	 * steps 255 / 5 = 51 per column.
	 */
	public static void fillGradientRect(Graphics g, int x, int y, int w, int h, int color1, int color2, int direction) {
		int r1 = color1 >> 16 & 255;
		int g1 = color1 >> 8 & 255;
		int b1 = color1 & 255;
		int r2 = color2 >> 16 & 255;
		int g2 = color2 >> 8 & 255;
		int b2 = color2 & 255;
		int dr = r2 - r1;
		int dg = g2 - g1;
		int db = b2 - b1;
		int right = x + w - 1;
		int bottom = y + h - 1;
		int curR = r1 << 16;
		int curG = g1 << 16;
		int curB = b1 << 16;
		int pos;
		if (direction == 4) {
			w = right - x;
			int stepR = (dr << 16) / w;
			int stepG = (dg << 16) / w;
			int stepB = (db << 16) / w;
			pos = right;
			while (pos >= x) {
				g.setColor((curR >> 16) << 16 |
					(curG >> 16) << 8 |
					curB >> 16);
				drawLineMirrored(g, pos, y, pos, bottom);
				curR += stepR;
				curG += stepG;
				curB += stepB;
				pos--;
			}
		} else if (direction == 8) {
			w = right - x;
			int stepR = (dr << 16) / w;
			int stepG = (dg << 16) / w;
			int stepB = (db << 16) / w;
			pos = x;
			while (pos <= right) {
				g.setColor((curR >> 16) << 16 |
					(curG >> 16) << 8 |
					curB >> 16);
				drawLineMirrored(g, pos, y, pos, bottom);
				curR += stepR;
				curG += stepG;
				curB += stepB;
				pos++;
			}
		} else if (direction == 16) {
			h = bottom - y;
			int stepR = (dr << 16) / h;
			int stepG = (dg << 16) / h;
			int stepB = (db << 16) / h;
			pos = bottom;
			while (pos >= y) {
				g.setColor((curR >> 16) << 16 |
					(curG >> 16) << 8 |
					curB >> 16);
				drawLineMirrored(g, x, pos, right, pos);
				curR += stepR;
				curG += stepG;
				curB += stepB;
				pos--;
			}
		} else if (direction == 32) {
			h = bottom - y;
			int stepR = (dr << 16) / h;
			int stepG = (dg << 16) / h;
			int stepB = (db << 16) / h;
			pos = y;
			while (pos <= bottom) {
				g.setColor((curR >> 16) << 16 |
					(curG >> 16) << 8 |
					curB >> 16);
				drawLineMirrored(g, x, pos, right, pos);
				curR += stepR;
				curG += stepG;
				curB += stepB;
				pos++;
			}
		}
	}

	/**
	 * Builds a gradient strip in the scratch buffer from PixelOps.getScratch, interpolating all
	 * four ARGB channels in 16.16 fixed point, and repeats each step bufRows times. The strip is
	 * then drawn in pieces through drawRgbTransformed with logical mapping. Directions 4 and 8
	 * step along the width, 16 and 32 along the height, and 4 and 16 swap the colors. bufRows is
	 * as many lines as fit, so large areas take several draws, and the stepped length must exceed
	 * 1 pixel.
	 */
	public static void drawRepeatedRows(int x, int y, int w, int h, int color1, int color2, int direction) {
		int lineLength = w;
		int lineCount = h;
		if (direction == 16 || direction == 32) {
			lineLength = h;
			lineCount = w;
		}
		if (direction == 4 || direction == 16) {
			int tmp = color1;
			color1 = color2;
			color2 = tmp;
		}
		int[] buf = PixelOps.getScratch(null);
		int bufRows = lineCount < buf.length / lineLength
			? lineCount : buf.length / lineLength;
		int a1 = color1 >>> 24;
		int r1 = color1 >> 16 & 255;
		int g1 = color1 >> 8 & 255;
		int b1 = color1 & 255;
		int a2 = color2 >>> 24;
		int r2 = color2 >> 16 & 255;
		int g2 = color2 >> 8 & 255;
		int b2 = color2 & 255;
		int da = (a2 - a1 << 16) / (lineLength - 1);
		int dr = (r2 - r1 << 16) / (lineLength - 1);
		int dg = (g2 - g1 << 16) / (lineLength - 1);
		int db = (b2 - b1 << 16) / (lineLength - 1);
		int curA = a1 << 16;
		int curR = r1 << 16;
		int curG = g1 << 16;
		int curB = b1 << 16;
		int pixelStep, rowStep;
		if (direction != 4 && direction != 8) {
			pixelStep = 1;
			rowStep = 0;
		} else {
			pixelStep = w;
			rowStep = -(w * bufRows) + 1;
		}
		int pos = 0;
		for (int i = 0; i < lineLength; i++) {
			int j = bufRows;
			while (--j >= 0) {
				buf[pos] = color1;
				pos += pixelStep;
			}
			curA += da;
			curR += dr;
			curG += dg;
			curB += db;
			// Rebuilds the packed color from the 16.16 channels: alpha moves up 8 bits, red is
			// already in place, green moves down 8 and blue down 16.
			color1 = (curA << 8) & 0xff000000 |
				curR & 0x00ff0000 |
				curG >> 8 & 0x0000ff00 |
				curB >> 16 & 0x000000ff;
			pos += rowStep;
		}
		if (direction != 4 && direction != 8) {
			if (direction == 16 || direction == 32) {
				for (; lineCount > 0; lineCount -= bufRows) {
					int currentLineCount = bufRows < lineCount ? bufRows : lineCount;
					drawRgbTransformed(currentGraphics, buf, bufRows, x, y,
						currentLineCount, h, true, true, 0, -1, true);
					x += bufRows;
				}
			}
		} else {
			for (; lineCount > 0; lineCount -= bufRows) {
				int currentLineCount = bufRows < lineCount ? bufRows : lineCount;
				drawRgbTransformed(currentGraphics, buf, w, x, y,
					w, currentLineCount, true, true, 0, -1, true);
				y += bufRows;
			}
		}
	}

	// Antialiased line; the alpha is interpolated from alpha1 to alpha2
	private static void drawGradientLine(Graphics g, int x1, int y1, int x2, int y2, int color, int alpha1, int alpha2) {
		// Draws a line two pixels wide across its minor axis, splitting each step's alpha between
		// the two by the fractional position, which antialiases it. The steep and shallow cases
		// mirror each other. Endpoints are swapped so the loop runs forward, and alpha moves from
		// alpha1 to alpha2. Only the part inside the clip is walked, and the loop stops as soon as
		// the line leaves the clip after having drawn.
		int dx = x2 - x1;
		int dy = y2 - y1;
		int dxAbs = dx < 0 ? -dx : dx;
		int dyAbs = dy < 0 ? -dy : dy;
		if (dxAbs > dyAbs) {
			if (x2 < x1) {
				int tx = x1;
				x1 = x2;
				x2 = tx;
				int ty = y1;
				y1 = y2;
				y2 = ty;
				int ta = alpha1;
				alpha1 = alpha2;
				alpha2 = ta;
			}
			int x2mx1 = x2 - x1;
			int y2my1 = y2 - y1;
			int slope = 0;
			if (x2mx1 != 0) {
				slope = ((y2my1) << 16) / (x2mx1);
			}
			int startX = x1;
			// curY starts one slope step past y1, in 16.16 fixed point.
			int curY = (y1 << 16) + slope;
			int alphaSlope = 0;
			if (x2mx1 != 0) {
				alphaSlope = ((alpha2 - alpha1) << 16) / (x2mx1);
			}
			int[] pixels = PixelOps.getScratch(null);
			int curAlpha = alpha1 << 16;
			boolean drawn = false;
			int clipXMin = (startX > g.getClipX()) ? startX : g.getClipX();
			int clipXMax = (x2 < g.getClipX() + g.getClipWidth())
				? x2 : g.getClipX() + g.getClipWidth();
			// Skipping to the clip's left side advances y and alpha by the skipped columns.
			curY += slope * (clipXMin - startX);
			curAlpha += alphaSlope * (clipXMin - startX);
			int clipBottom = g.getClipY() + g.getClipHeight();
			int clipTop = g.getClipY();
			for (int px = clipXMin; px < clipXMax; px++) {
				int row = curY >> 16;
				if (row >= clipTop && row < clipBottom) {
					drawn = true;
					int intensity = curY & 65535;
					// The weight (0..255) times the 16.16 alpha leaves the blended alpha in the
					// top byte: full coverage at alpha 255 gives 255 * 255 = 65025, whose top byte
					// is 0xFE.
					pixels[0] = (65535 - intensity >> 8)
						* curAlpha & 0xff000000 | color;
					pixels[1] = (intensity >> 8) * curAlpha
						& 0xff000000 | color;
					drawRgbTransformed(g, pixels, 1, px,
						row, 1, 2, true, true, 0, -1, true);
					curY += slope;
					curAlpha += alphaSlope;
				} else {
					curY += slope;
					curAlpha += alphaSlope;
					if (drawn) {
						return;
					}
				}
			}
			return;
		}
		if (y2 < y1) {
			int tx = x1;
			x1 = x2;
			x2 = tx;
			int ty = y1;
			y1 = y2;
			y2 = ty;
			int ta = alpha1;
			alpha1 = alpha2;
			alpha2 = ta;
		}
		int x2mx1 = x2 - x1;
		int y2my1 = y2 - y1;
		int slope = 0;
		if (y2my1 != 0) {
			slope = ((x2mx1) << 16) / (y2my1);
		}
		int startY = y1;
		int curX = (x1 << 16) + slope;
		int yLimit = y2;
		int alphaSlope = 0;
		if (y2my1 != 0) {
			alphaSlope = ((alpha2 - alpha1) << 16) / (y2my1);
		}
		int curAlpha = alpha1 << 16;
		int[] pixels = PixelOps.scratchPixels;
		boolean drawn = false;
		int clipYMin = (startY > g.getClipY())
			? startY : g.getClipY();
		int clipYMax = (yLimit < g.getClipY() + g.getClipHeight())
			? yLimit : g.getClipY() + g.getClipHeight();
		curX += slope * (clipYMin - startY);
		curAlpha += alphaSlope * (clipYMin - startY);
		int clipRight = g.getClipX() + g.getClipWidth();
		int clipLeft = g.getClipX();
		for (int py = clipYMin; py < clipYMax; py++) {
			int col = curX >> 16;
			if (col >= clipLeft && col < clipRight) {
				drawn = true;
				int intensity = curX & 65535;
				pixels[0] = (65535 - intensity >> 8)
					* curAlpha & 0xff000000 | color;
				pixels[1] = (intensity >> 8) * curAlpha
					& 0xff000000 | color;
				drawRgbTransformed(g, pixels, 2, col,
					py, 2, 1, true, true, 0, -1, true);
				curX += slope;
				curAlpha += alphaSlope;
			} else {
				curX += slope;
				curAlpha += alphaSlope;
				if (drawn) {
					return;
				}
			}
		}
	}

	public void addCommand(Command c) {
		super.addCommand(c);
	}

	protected void pointerPressed(int x, int y) { }
	protected void pointerReleased(int x, int y) { }
	protected void pointerDragged(int x, int y) { }

	/**
	 * These static wrappers pass straight through to SaveStore.
	 */
	public static boolean hasStoredData() {
		return SaveStore.hasData();
	}

	public static void storeString(String data) {
		SaveStore.storeText(data);
	}

	public static void storeKeyedString(int slot, String value) {
		SaveStore.storeKeyedText(slot, value);
	}

	public static void flushStore() {
		SaveStore.flush();
	}

	public static int readStoredInt() {
		return SaveStore.readInt();
	}

	public static boolean isStoredFlagSet(int flag) {
		return SaveStore.hasFlag(flag);
	}

	public static boolean isStoreReady() {
		return SaveStore.isReady();
	}

	public static int readStoredTotal() {
		return SaveStore.readTotal();
	}

	public static int readStoredCounter() {
		return SaveStore.readCounter();
	}

	public static String formatStoredText(int value, String arg2) {
		return SaveStore.formatText(value, arg2);
	}

	/**
	 * Both cash formatters pass the unit "Cash"; formatWithUnit takes the unit from the caller.
	 */
	public static String formatCash(int amount) {
		return SaveStore.formatAmount(amount, "Cash");
	}

	public static String formatCashCompact(int amount) {
		return SaveStore.formatAmountCompact(amount, "Cash");
	}

	public static String formatWithUnit(int amount, String unit) {
		return SaveStore.formatAmountCompact(amount, unit);
	}

	public static void clearStore() {
		SaveStore.clear();
	}

	/**
	 * Target of the current frame's drawing, set by paint() before drawFrame; fillGradient and
	 * drawRepeatedRows draw on it.
	 */
	public static Graphics currentGraphics = null;
	private static boolean paused;
	/**
	 * -1 before the loop starts and after a failure, 0 while the game thread runs.
	 */
	static int runState;
	private static long getTime;
	private static long lastPaintTime;
	static boolean resumed;
	static int screenWidth = 400;
	static int useHeight = 240;
	private static Display display;
	/**
	 * True while paint() is inside a frame, and from construction until run() begins.
	 */
	private static boolean painting;
	static MIDlet midlet;
	/**
	 * Minimum milliseconds between frame starts when sleepMillis is negative.
	 */
	private static int minFrameMillis = 50;
	private long lastTickTime;
	/**
	 * Negative waits out minFrameMillis, 0 yields, and a positive value sleeps that many
	 * milliseconds.
	 */
	private static int sleepMillis = -1;
	/**
	 * Milliseconds since the previous accepted frame, within 0..1000.
	 */
	static int stepTime;
	private static long lastFrameTime;
	private static int totalElapsed;
	static int totalFrames;
	static BaseGameCanvas instance;
	static boolean platformRequested = false;
	private static String platformUrl = null;
	/**
	 * Per-frame snapshots: presses and releases since the previous frame, and the keys held at its
	 * start.
	 */
	private static int keysPressed;
	private static int keysReleased;
	private static int keysHeld;
	/**
	 * Live masks written by the key callbacks and consumed by paint().
	 */
	private static int heldMask;
	private static int pendingPressed;
	static int pendingReleased;
	/**
	 * A positive value counts down by stepTime each frame and blocks key input; 0x7fffffff holds
	 * indefinitely.
	 */
	private static int pauseCountdown;
	private static Hashtable keyCodeMap;
	private static Hashtable softKeyMap;
	/**
	 * Number of bits the highest-key scans examine, from bit 24 down to 0.
	 */
	private static int keyBitCount = 25;
	/**
	 * 1.0 in 8.8 fixed point.
	 */
	private static int fixedOne = 256;
	static Random random;
	/**
	 * x of the last crossing found by lineIntersect.
	 */
	static int intersectX;
	/**
	 * First-quadrant table from resource entry 0, indexed 0..64.
	 */
	private static int[] sineTable;
	static final int angleUnits;
	static final int quarterTurn;
	private static int halfTurn;
	private static int threeQuarterTurn;
	private static int fullTurn;
	private static String resourcePath;
	private static InputStream resourceStream;
	private static int resourceMode;
	/**
	 * Bytes consumed from resourceStream since it was opened; seeks compare against this.
	 */
	private static int streamPosition;
	/**
	 * Acts as the total entry count: the last chunk runs from its start up to this value.
	 */
	private static short archiveLength;
	private static int[] chunkOffsets;
	private static short chunkCount;
	/**
	 * First entry index of each chunk, in ascending order.
	 */
	private static short[] chunkStarts;
	private static int currentChunk;
	/**
	 * Flag byte of the last entry seeked, minus 127 when compressed.
	 */
	private static int compressFlag;
	private static boolean compressed;
	private static byte[] skipBuffer;
	private static byte[][] preloadedBlocks;
	private static byte[] lzInput;
	private static int lzInputLength;
	private static long rangeWidth;
	private static long rangeCode;
	private static byte[] outputBuffer;
	private static int lzInputPos;
	/**
	 * Adaptive decoder probabilities on an 11-bit scale, present only during a decode.
	 */
	private static short[] probabilities;
	/**
	 * Bytes read through readUnsignedByte and readFullyFrom since the last reset.
	 */
	private static int bytesRead;
	static String encoding;
	/**
	 * Slot 0 holds the id of the table loaded by loadTable, or -1.
	 */
	private static int[] loadedTableIds;
	private static byte[][] tableData;
	private static int[] tableStringCounts;
	private static int[][] tableOffsets;
	/**
	 * Decoded strings per table id; a non-null entry means that table's raw data has been dropped.
	 */
	private static String[][] tableCache;
	private static RecordStore recordStore;
	private static byte[] recordData;
	/**
	 * Index into cachedImages used by fillTiledRect.
	 */
	private static int imageSlot;
	private static int[] imageKeys;
	private static int[][] imageBuffers;
	private static Image[] cachedImages;
	private static boolean doubleBuffered;
	static final boolean bufferingSupported;
	private static boolean doubleBuffer;
	/**
	 * Bit set of enabled effects, read by renderEffect.
	 */
	static int drawEffects;
	/**
	 * Per-effect parameter arrays, allocated by initEffects.
	 */
	static int[][] effectParams;
	static boolean alphaDirty;
	static int scaledWidth;
	static int scaledHeight;
	static int bufferWidth;
	static int bufferHeight;
	private static Image bufferImage;
	private static Graphics buffer;
	/**
	 * Effect bits 0 to 4 that route paint() through the back buffer.
	 */
	private static int effectsActive;
	/**
	 * Screen size with width and height swapped when double buffered, which is the back buffer's
	 * size.
	 */
	private static int screenWidth2;
	private static int useHeight2;

	static {
		// Angles use 256 units per full turn
		angleUnits = 256;
		// With 256 units per turn these give 64, 128, 192 and 256, and fullTurn - 1 = 255 is the
		// wrap mask used by sine().
		quarterTurn = 90 * angleUnits / 360;
		halfTurn = 180 * angleUnits / 360;
		threeQuarterTurn = 270 * angleUnits / 360;
		fullTurn = 360 * angleUnits / 360;
		bytesRead = 0;
		encoding = "UTF-8";
		doubleBuffered = true;
		bufferingSupported = true;
		doubleBuffer = false;
		drawEffects = 0;
		effectParams = null;
		bufferImage = null;
		buffer = null;
		effectsActive = 0;
	}
}
