/*
 * Static helpers for the game canvas: key-driven list selection and page scrolling, random rolls
 * clamped to a range, drawing icons stored as colour runs, an eight-axis radar chart centred at
 * (82,112), and text measuring, wrapping and drawing. Text passes from wrapTextWithFlag, which
 * inserts '^' breaks, through countLines and drawTextLines to drawText, and the shared fields
 * textTop, scrollTimer and pageIndex decide which lines show. Wrapping and line counting each
 * cache their last input by reference. The token replacers share one StringBuffer and clear it on
 * entry.
 */
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

// Text measuring and wrapping, drawing helpers for radar charts, icons and text boxes,
// and small array and random routines.
public class GameEngine extends Canvas implements Runnable {
	public static long startTime;

	static Graphics screenGraphics;

	private static boolean initialized;

	private static int frameCount;

	private static long lastTick = 0L;

	/**
	 * Scratch buffer shared by replaceSpaces and replaceTokens; each call empties it first, so a
	 * result must be taken as a String before the next call.
	 */
	private static StringBuffer textBuffer = new StringBuffer();

	/**
	 * Eight axis indices in identity order; drawRadarPolygon copies the reference into a local.
	 */
	private static byte[] axisOrder = {0, 1, 2, 3, 4, 5, 6, 7};

	/**
	 * Per-icon byte arrays indexed by icon id; each byte is a run code that is looked up in
	 * iconRunTable.
	 */
	static byte[][] iconData = new byte[261][];

	/**
	 * Maps a run code to a packed byte: the low nibble is a run length of 0 to 15 pixels and the
	 * high nibble is an index into iconPalette.
	 */
	static byte[] iconRunTable;

	static int[] iconPalette;

	private static int[] valueTable;

	public static byte[] resourceData;

	protected static boolean pageScrolled;

	protected static int pageIndex;

	protected static int pageCount;

	public static boolean needsRepaint;

	/**
	 * Current x of the text in each marquee slot, read and advanced by drawMarqueeText.
	 */
	private static int[] marqueeX;

	private static int[] marqueeWidth;

	/**
	 * radarX[layer][vertex] holds the eight polygon vertices, with vertex 0 at the top and the
	 * rest going clockwise on screen; radarY holds the matching y values.
	 */
	private static int[][] radarX;

	private static int[][] radarY;

	/**
	 * Fixed-point factor where 256 means 1.0; it scales the diagonal axes, and radarAxisScale
	 * scales the straight ones.
	 */
	private static int radarDiagonalScale;

	private static int radarAxisScale;

	protected static byte[] workBuffer;

	protected static Random random;

	static int scrollState;

	/**
	 * Compared by reference, so only the same String object hits the cache.
	 */
	private static String lastCountedText;

	private static int lastLineCount;

	/**
	 * Extra pixels added after each glyph, indexed by font.
	 */
	static final byte[] charSpacing;

	static byte[] fontHeights;

	/**
	 * Wrap cache keyed only by the String reference; a repeat call with the same object returns
	 * the first result whatever bounds are passed.
	 */
	private static String lastWrapSource;

	private static String lastWrapResult;

	public static int scrollTimer;

	/**
	 * True while a '`'-delimited highlight is open across a line break during wrapping.
	 */
	private static boolean inHighlight;

	/**
	 * Number of '`' characters in the line being emitted; it is reset after each line.
	 */
	private static int backtickCount;

	protected static boolean marqueeActive;

	/**
	 * Horizontal limits set by drawMarqueeText while marqueeActive is true.
	 */
	static int clipLeft;

	static int clipRight;

	/**
	 * Top y of the visible text window; drawTextLines draws only the lines from here down to
	 * maxLines-1 line heights below.
	 */
	private static int textTop;

	private static String midletVersion;

	public static int sessionScore;

	public static int sessionBonus;

	protected static int sessionPenalty;

	static int sessionStreak;

	static int sessionBestStreak;

	static int sessionRounds;

	static int sessionTurns;

	protected static int[] sessionValues;

	private static long[] sessionTimes;

	protected static byte sessionLevel;

	protected static byte sessionMode;

	private static boolean inputLocked;

	public static short playerId;

	public static byte[] slotItems;

	public static byte selectedType;

	public static short selectedId;

	private static boolean optionEnabled;

	// Big-endian 32-bit value
	public static int readInt(byte[] data, int offset) {
		// Masking each byte with 0xff stops sign extension; for example, bytes 00 00 01 FF give
		// 511.
		return (data[offset] & 0xff) << 24 | (data[offset + 1] & 0xff) << 16 | (data[offset + 2] & 0xff) << 8
				| data[offset + 3] & 0xff;
	}

	// Big-endian 16-bit value
	public static short readShort(byte[] data, int offset) {
		// Bytes FF FF give -1 after the cast to short.
		return (short) ((data[offset] & 0xff) << 8 | data[offset + 1] & 0xff);
	}

	/**
	 * Rolls 0..max, then in modes 1 to 4 shifts the roll by a random part of a Game.stats entry
	 * divided by a random 1 to 5 (1 to 10 in mode 2). The shift is down when owner is playerId and
	 * up otherwise; mode 4 uses stats[2] for the player and stats[1] for others. Other modes keep
	 * the plain roll.
	 */
	public static int rollValue(int max, int owner, int mode) {
		int value = randomRange(0, max);
		if (mode == 1) {
			if (owner == playerId) {
				value -= randomRange(0, Game.stats[0]) / randomRange(1, 5);
			} else {
				value += randomRange(0, Game.stats[0]) / randomRange(1, 5);
			}
		} else if (mode == 2) {
			if (owner == playerId) {
				value -= randomRange(0, Game.stats[0]) / randomRange(1, 10);
			} else {
				value += randomRange(0, Game.stats[0]) / randomRange(1, 10);
			}
		}

		if (mode == 3) {
			if (owner == playerId) {
				value -= randomRange(0, Game.stats[0]) / randomRange(1, 5);
			} else {
				value += randomRange(0, Game.stats[0]) / randomRange(1, 5);
			}
		} else if (mode == 4) {
			if (owner == playerId) {
				value -= randomRange(0, Game.stats[2]) / randomRange(1, 5);
			} else {
				value += randomRange(0, Game.stats[1]) / randomRange(1, 5);
			}
		}

		// Clamps to 0..max; for example, max 100, roll 90 and shift +30 gives 100.
		if (value > max) {
			return max;
		}

		if (value < 0) {
			return 0;
		}

		return value;
	}

	// Random value between both bounds, inclusive
	public static int randomRange(int low, int high) {
		// Equal bounds return at once, and the swap makes argument order irrelevant, so
		// randomRange(5, 2) yields 2..5.
		if (high == low) {
			return low;
		}
		if (high < low) {
			int swap = low;
			low = high;
			high = swap;
		}

		// The modulus gives 0..high-low before the offset; for bounds 1 and 5 it is 0..4 plus 1.
		// random must be set before any call.
		return Math.abs(random.nextInt()) % (high - low + 1) + low;
	}

	/**
	 * Exponent 0 or below gives 1, 31 gives Integer.MIN_VALUE, and 32 or more gives 0.
	 */
	protected static int powerOfTwo(int exponent) {
		int result = 1;

		for (int i = 0; i < exponent; ++i) {
			result <<= 1;
		}

		return result;
	}

	/**
	 * Adding size once lets values down to -size wrap, so wrapIndex(-1, 5) is 4; anything lower
	 * stays negative.
	 */
	protected static int wrapIndex(int value, int size) {
		return (value + size) % size;
	}

	// Moves the selection with wrap-around
	protected static int cycleSelection(int keyPrev, int keyNext, int selection, int count, boolean repaint) {
		// previousSelection is recorded only when a key acts, and keyPrev wins if both keys act.
		if (handleKeyAction(keyPrev) || handleKeyAction(keyNext)) {
			Game.previousSelection = selection;
			int moved;
			if (handleKeyAction(keyPrev)) {
				--selection;
				moved = selection;
			} else {
				++selection;
				moved = selection;
			}

			// Adding count before the modulo turns -1 into the last entry, so selection 0 with
			// count 4 becomes 3; count must be positive.
			selection = (moved + count) % count;
			needsRepaint = repaint ? true : needsRepaint;
		}

		return selection;
	}

	// Moves the selection, stopping at both ends
	protected static int clampSelection(int keyPrev, int keyNext, int selection, int count, boolean repaint) {
		// Unlike cycleSelection, this records previousSelection and may set needsRepaint on every
		// call, even with no key.
		Game.previousSelection = selection;
		if (handleKeyAction(keyPrev) && selection > 0) {
			--selection;
		} else if (handleKeyAction(keyNext) && selection < count - 1) {
			++selection;
		}

		needsRepaint = repaint ? true : needsRepaint;
		return selection;
	}

	// Scrolls a list by pages; in mode 1 empty slots (-1) are skipped. scrollState: 1 = at start, 2 = at end, 3 = inside
	protected static int scrollPage(int index, int count, int mode, int step) {
		// Starts as "inside". Key 1 pages back and key 16 pages forward. In mode 1 only filled
		// slots count as steps, and count<<1 is the limit on slot positions.
		scrollState = 3;
		if (handleKeyAction(1)) {
			if (mode == 1) {
				int pos = index;
				for (int n = 0; n < step; ++n) {
					// Empty slots are skipped before each step; reaching slot 0 pins the list to
					// the start and returns 0.
					while (pos > 0 && slotItems[pos] == -1) {
						--pos;
					}

					if (pos <= 0) {
						scrollState = 1;
						return 0;
					}

					--pos;
				}

				index = pos;
			} else if (index - step >= 0) {
				index -= step;
			} else {
				index = 0;
			}
			pageScrolled = true;
		} else if (handleKeyAction(16)) {
			if (mode == 1) {
				int pos = index;
				for (int n = 0; n < step; ++n) {
					while (pos < slotItems.length && slotItems[pos] == -1) {
						++pos;
					}

					// Paging forward that runs past the array or the count*2 limit keeps the old
					// index and reports the end.
					if (pos == slotItems.length || pos + 1 >= count << 1) {
						scrollState = 2;
						return index;
					}

					++pos;
				}

				while (pos < slotItems.length && slotItems[pos] == -1) {
					++pos;
				}

				if (pos >= count << 1) {
					scrollState = 2;
					return index;
				}

				index = pos;
			} else if (index + step <= count - 1) {
				index += step;
			} else {
				// Past the end snaps to the first index of the last page; for count 23 and step 8
				// this is 22/8*8 = 16.
				index = (count - 1) / step * step;
			}
			pageScrolled = true;
		}

		// Recomputes the state for the resulting index. Mode 1 repeats the forward walk without
		// moving, so state 2 marks a page from which a forward press would not move.
		if (index == 0) {
			scrollState = 1;
		} else if (mode == 1) {
			int pos = index;

			for (int n = 0; n < step; ++n) {
				while (pos < slotItems.length && slotItems[pos] == -1) {
					++pos;
				}

				if (pos == slotItems.length || pos + 1 >= count << 1) {
					scrollState = 2;
					scrollState = 2;
				}

				++pos;
			}

			while (pos < slotItems.length && slotItems[pos] == -1) {
				++pos;
			}

			if (pos >= count << 1) {
				scrollState = 2;
			}
		} else if (index + step >= count) {
			scrollState = 2;
		}

		needsRepaint = true;
		return index;
	}

	public static void fillShorts(short[] values, short value) {
		for (int i = 0; i < values.length; ++i) {
			values[i] = value;
		}

	}

	public static void fillBytes(byte[] values, byte value) {
		for (int i = 0; i < values.length; ++i) {
			values[i] = value;
		}

	}

	public static void collectGarbage() {
		System.gc();
	}

	// Draws a 15x10 icon stored as colour runs
	static void drawIcon(Graphics graphics, int iconId, int x, int y) {
		// Redraws the whole icon once for each clip region that Archive reports for the 15x10 box.
		for (byte region = 0; region < Archive.clipRegionCount(x, y, 15, 10); ++region) {
			Archive.setClipRegion(graphics, region);
			// Id 65535 means no icon; it returns after setting the first clip region and draws
			// nothing.
			if (iconId == 65535) {
				return;
			}

			int pixel = 0;
			int row = 0;

			for (int i = 0; i < iconData[iconId].length; ++i) {
				// Each run is a single 1-pixel-high rectangle placed by the running pixel count;
				// pixel 20 maps to (x+5, y+1).
				int run = iconRunTable[iconData[iconId][i] & 0xff] & 0xf;
				graphics.setColor(iconPalette[(iconRunTable[iconData[iconId][i] & 0xff] & 0xff) >>> 4]);
				Archive.fillRect(graphics, x + pixel % 15, y + pixel / 15, run, 1);
				pixel += run;
			}
		}

	}

	protected static void drawGlyphs(Graphics graphics, int iconId, int x, int y) {
		drawIcon(graphics, iconId, x, y);
	}

	static void drawIconFrame(Graphics graphics, int x, int y) {
		// The border sits one pixel outside the 15x10 area (17x12), then colour 0 is set before
		// fillBackground covers the icon area.
		Archive.drawBorder(graphics, x - 1, y - 1, 17, 12);
		graphics.setColor(0);
		Archive.fillBackground(graphics, x, y, 15, 10);
	}

	// Draws the eight axis labels around the radar chart
	public static void drawRadarLabels(boolean alternate) {
		// Labels sit 13 pixels from the centre, scaled in 8.8 fixed point; at scale 256, diagRight
		// is 82+13 = 95.
		int diagRight = 82 + (13 * radarDiagonalScale >> 8);
		int diagLeft = 82 - (13 * radarDiagonalScale >> 8);
		int axisRight = 82 + (13 * radarAxisScale >> 8);
		int axisLeft = 82 - (13 * radarAxisScale >> 8);
		int diagBottom = 112 + (13 * radarDiagonalScale >> 8);
		int diagTop = 112 - (13 * radarDiagonalScale >> 8);
		int axisBottom = 112 + (13 * radarAxisScale >> 8);
		int axisTop = 112 - (13 * radarAxisScale >> 8);
		drawText(screenGraphics, getString(alternate ? 606 : 605), 82, axisTop - fontHeights[0], 0, 2, 0);
		drawText(screenGraphics, getString(599), 82, axisBottom, 0, 2, 0);
		drawText(screenGraphics, getString(600), diagRight + fontHeights[0] / 2, diagTop - fontHeights[0] / 2, 0, 17, 0);
		drawText(screenGraphics, getString(601), axisRight, 112, 0, 16, 0);
		drawText(screenGraphics, getString(662), diagRight + fontHeights[0] / 2, diagBottom, 0, 1, 0);
		drawText(screenGraphics, getString(602), diagLeft - fontHeights[0] / 2, diagBottom, 0, 4, 0);
		drawText(screenGraphics, getString(603), axisLeft, 112, 0, 20, 0);
		drawText(screenGraphics, getString(604), diagLeft - fontHeights[0] / 2, diagTop - fontHeights[0] / 2, 0, 20, 0);
	}

	// Computes and draws the radar polygon of the eight stats of the given id
	public static void drawRadarPolygon(int id, int layer, int color) {
		byte[] axes = axisOrder;
		// Each stat goes through toLevelBucket and then +1, so a bucket of 0 still gives a
		// non-zero radius.
		int top = toLevelBucket(computeStat(id, 0)) + 1;
		int bottom = toLevelBucket(computeStat(id, 1)) + 1;
		int topRight = toLevelBucket(computeStat(id, 2)) + 1;
		int bottomRight = toLevelBucket(computeStat(id, 3)) + 1;
		int right = toLevelBucket(computeStat(id, 4)) + 1;
		int topLeft = toLevelBucket(computeStat(id, 5)) + 1;
		int left = toLevelBucket(computeStat(id, 6)) + 1;
		int bottomLeft = toLevelBucket(computeStat(id, 7)) + 1;
		radarX[layer][0] = 82;
		// Radius is bucket*2*scale>>9, which is bucket*scale/256; bucket 5 at scale 256 gives
		// 2560>>9 = 5 pixels. Diagonal vertices use the same offset on x and y.
		radarY[layer][0] = 112 - ((top << 1) * radarAxisScale >> 9);
		radarX[layer][1] = 82 + ((topRight << 1) * radarDiagonalScale >> 9);
		radarY[layer][1] = 112 - ((topRight << 1) * radarDiagonalScale >> 9);
		radarX[layer][2] = 82 + ((right << 1) * radarAxisScale >> 9);
		radarY[layer][2] = 112;
		radarX[layer][3] = 82 + ((bottomRight << 1) * radarDiagonalScale >> 9);
		radarY[layer][3] = 112 + ((bottomRight << 1) * radarDiagonalScale >> 9);
		radarX[layer][4] = 82;
		radarY[layer][4] = 112 + ((bottom << 1) * radarAxisScale >> 9);
		radarX[layer][5] = 82 - ((bottomLeft << 1) * radarDiagonalScale >> 9);
		radarY[layer][5] = 112 + ((bottomLeft << 1) * radarDiagonalScale >> 9);
		radarX[layer][6] = 82 - ((left << 1) * radarAxisScale >> 9);
		radarY[layer][6] = 112;
		radarX[layer][7] = 82 - ((topLeft << 1) * radarDiagonalScale >> 9);
		radarY[layer][7] = 112 - ((topLeft << 1) * radarDiagonalScale >> 9);
		screenGraphics.setColor(color);

		// The modulo joins vertex 7 back to vertex 0, which closes the outline.
		for (int i = 0; i < radarX[0].length; ++i) {
			Archive.drawLine(screenGraphics, radarX[layer][i % radarX[0].length], radarY[layer][i % radarX[0].length],
					radarX[layer][(i + 1) % radarX[0].length], radarY[layer][(i + 1) % radarX[0].length]);
		}

	}

	protected static int drawText(Graphics graphics, String text, int x, int y, int mode, int anchor, int font) {
		// Null draws nothing and returns 0; otherwise it returns what KeyInput.drawString reports,
		// which drawMarqueeText uses as the drawn width.
		if (text == null) {
			return 0;
		}
		return KeyInput.drawString(graphics, text, text.length(), x, y, anchor, mode, font);
	}

	// Number of lines, separated by '^'
	public static int countLines(String text) {
		// text must be non-null; a cache hit needs the same object as the last call.
		if (lastCountedText == text && lastCountedText != null) {
			return lastLineCount;
		}
		int lines = 1;
		int pos = -1;

		// 94 is '^', so "a^b^c" counts 3 lines.
		while ((pos = text.indexOf(94, pos + 1)) >= 0) {
			++lines;
		}

		lastLineCount = lines;
		lastCountedText = text;
		return lines;
	}

	// Width in pixels; '`' and '{' are markup and take no space, '~' takes 11 pixels with the next character
	protected static int measureText(String text, int font) {
		int width = 0;
		int length = text.length();
		Archive fontData = Archive.fonts[font];

		for (int i = 0; i < length; ++i) {
			char ch;
			// Skips '`', '{' and the character right after '{'. Characters without a glyph count 2
			// pixels plus spacing, and '~' counts 11 pixels and also consumes the next character.
			if ((ch = text.charAt(i)) != '`' && ch != '{' && (i <= 0 || text.charAt(i - 1) != '{')) {
				int glyph;
				if ((glyph = KeyInput.charToIndex(ch)) == -1) {
					if (ch == '~') {
						width += 11;
						++i;
					} else {
						width += 2 + charSpacing[font];
					}
				} else {
					width += KeyInput.glyphAdvance(fontData, glyph) + charSpacing[font];
				}
			}
		}

		// Drops the spacing after the last glyph: two glyphs of advance 5 with spacing 1 give
		// 5+1+5+1-1 = 11. An empty string yields -spacing.
		return width - charSpacing[font];
	}

	static String wrapText(String text, int x, int right) {
		return wrapTextWithFlag(text, x, right, false);
	}

	// Inserts '^' line breaks so the text fits between x and right; joinLines first merges single breaks
	private static String wrapTextWithFlag(String text, int x, int right, boolean joinLines) {
		if (lastWrapSource == text) {
			return lastWrapResult;
		}
		lastWrapSource = text;
		int lineCount = 0;
		String source = text;
		int pos = 0;
		int lineStart = 0;
		int widest = 0;
		int textWidth;
		// The natural width is that of the widest '^'-separated line, always measured in font 0.
		if (source.indexOf(94) == -1) {
			textWidth = measureText(source, 0);
		} else {
			for (; pos < source.length(); ++pos) {
				if (source.charAt(pos) == '^' || pos == source.length() - 1) {
					String line = "";
					if (lineStart < pos) {
						line = source.substring(lineStart, pos);
					}
					int lineWidth = measureText(line, 0);
					if (widest < lineWidth) {
						widest = lineWidth;
					}
					lineStart = pos + 1;
				}
			}
			textWidth = widest;
		}

		int maxWidth = textWidth;
		// Text that already fits within right-x is returned unchanged, though it is still cached.
		if (x + maxWidth > right) {
			boolean merge = joinLines;
			int available = right - x;
			String work = text;
			int start = 0;
			int end = 1;
			String result = "";
			inHighlight = false;
			int idx = 0;
			// With joinLines, each single '^' between two non-'^' characters becomes a space, or
			// is dropped if a neighbour is already a space; "^^" is kept. For example, "ab^cd"
			// becomes "ab cd".
			while (idx < work.length() && merge) {
				if (idx != 0 && idx != work.length() - 1 && work.charAt(idx - 1) != '^' && work.charAt(idx) == '^'
						&& work.charAt(idx + 1) != '^') {
					String head = work.substring(0, idx);
					String tail = work.substring(idx + 1, work.length());
					String separator = "";
					if (work.charAt(idx - 1) != ' ' && work.charAt(idx + 1) != ' ') {
						separator = " ";
						++idx;
					}
					work = head + separator + tail;
					continue;
				}
				++idx;
			}

			int breakCount = 0;
			int braceFound = 0;
			// Grows work[start, end) one character at a time until its width reaches the available
			// space or end lands on '^'.
			do {
				int width = measureText(work.substring(start, end), 0);
				if (work.charAt(end) == '{' && braceFound == 0) {
					braceFound = 1;
				}

				if (width < available && work.charAt(end) != '^') {
					++end;
				} else {
					if (work.charAt(end) != '^') {
						int searching;
						// A space or '|' at the limit is the break point itself; any other
						// character starts a search backwards.
						if (work.charAt(end) != ' ' && work.charAt(end) != '|') {
							searching = 1;
						} else {
							searching = 0;
						}
						// Walk back to a word boundary
						while (true) {
							if (searching != 0) {
								// Steps back until end is on a space. If the line has no space
								// left, it stops at once and the word is split at the limit.
								if (end >= 0 && work.charAt(end) != ' ' && work.substring(start, end).indexOf(32) != -1) {
									searching = 0;
									continue;
								}
								int breakPos = end;
								// After a '{' has been seen on the line, the break moves to just
								// before a '{', unless the character after it is a space or '`';
								// in that case the word break is kept.
								if (braceFound != 0) {
									for (; end >= 0 && work.charAt(end) != '{'
											&& work.substring(start, end).indexOf(123) != -1; --end) {
									}
									if (work.charAt(end + 1) != ' ' && work.charAt(end + 1) != '`') {
										if (work.charAt(end) == '{') {
											--end;
										}
									} else {
										end = breakPos;
									}
								}

								for (int j = start; j < end; ++j) {
									if (work.charAt(j) == '`') {
										++backtickCount;
									}
								}

								// Keep highlighted sections open across the line break
								if (backtickCount % 2 != 0) {
									if (inHighlight) {
										inHighlight = false;
										result = result + "`" + work.substring(start, end) + "^";
									} else {
										inHighlight = true;
										result = result + work.substring(start, end) + "`^";
									}
								} else if (inHighlight) {
									result = result + "`" + work.substring(start, end) + "`^";
								} else {
									inHighlight = false;
									result = result + work.substring(start, end) + "^";
								}

								backtickCount = 0;
								break;
							}
							--end;
							searching = 1;
						}
					} else {
						if (inHighlight) {
							inHighlight = false;
							result = result + "`" + work.substring(start, end) + "^";
						} else {
							result = result + work.substring(start, end) + "^";
						}
						backtickCount = 0;
					}

					// The next line starts after the break character, so the space or '^' at the
					// break is dropped.
					end = (start = end + 1) + 1;
					braceFound = 0;
				}
			} while (end < work.length());

			String wrapped;
			// Appends the remaining text after the last break.
			if (inHighlight) {
				wrapped = result + "`" + work.substring(start, end) + "^";
			} else {
				inHighlight = false;
				wrapped = result + work.substring(start, work.length());
			}

			text = wrapped;
		}

		lastWrapResult = text;
		return text;
	}

	public static void drawScrollingText(String text, int x, int right, int top, int lineHeight, int maxLines, int font) {
		drawScrollingTextAnchored(text, x, right, top, lineHeight, maxLines, font, 1);
	}

	// Text that does not fit in maxLines alternates between its first and its next lines
	public static void drawScrollingTextAnchored(String text, int x, int right, int top, int lineHeight, int maxLines,
			int font, int anchor) {
		textTop = top;
		int wrapRight = right;
		int wrapX = x;
		String original = text;
		// The wrapped copy is used only to count lines. drawTextLines receives the original text
		// and wraps it again, which hits the same-reference cache.
		String wrapped = wrapTextWithFlag(text, wrapX, wrapRight, false);
		Object pending = null;
		int lines = countLines(wrapped);
		int drawn = 0;
		if (lines > maxLines) {
			// The shift is maxLines lines at drawTextLines' 4/3 line height; lineHeight 9 with
			// maxLines 3 gives 3*12 = 36.
			int offset = maxLines * ((lineHeight << 2) / 3);
			// Over each 80-tick cycle, ticks 41 to 79 move the text up so the first lines leave
			// the window and the next ones show. The timer restarts after 10000.
			if (++scrollTimer % 80 > 40) {
				top -= offset;
			}

			if (scrollTimer > 10000) {
				scrollTimer = 0;
			}
		}

		drawTextLines(text, x, top, lineHeight, anchor, font, maxLines, false, right, false);
	}

	// Draws text in a paged box of eight lines
	public static void drawPagedText(String text, int x, int y) {
		textTop = 64;
		int right = 131;
		int left = 4;
		String original = text;
		String wrapped;
		int lines;
		if ((lines = countLines(wrapped = wrapTextWithFlag(text, left, right, false))) > 8) {
			// Eight lines per page, rounded up, so 17 lines make 3 pages.
			pageCount = (pageCount = lines / 8) + (lines % 8 == 0 ? 0 : 1);
			// Each page shifts the text up by 80 pixels, which is eight lines of 8*4/3 = 10.
			y = 64 - pageIndex * 80;
		} else {
			pageCount = 0;
		}

		int anchor = 1;
		// State 40 centres the text at x 67.
		if (Game.state == 40) {
			x = 67;
			anchor = 2;
		}

		drawTextLines(wrapped, x, y, 8, anchor, 0, 8, false, 131, false);
	}

	// Draws text that scrolls horizontally inside the given box; each slot keeps its own position
	protected static void drawMarqueeText(Graphics graphics, String text, int x, int y, int width, int height, int font,
			int slot) {
		int textX = marqueeX[slot];
		int[] widths = marqueeWidth;
		// The clip limits and marqueeActive are set only for the duration of this draw.
		clipLeft = x + 1;
		clipRight = x + width - 2;
		marqueeActive = true;
		int drawnWidth = drawText(graphics, text, textX, y + height / 2 + 2, 0, 17, font);
		marqueeActive = false;
		// Moves one pixel left per call; once the text is wholly left of x, it restarts at
		// x+width-10.
		--textX;
		if (textX + drawnWidth < x) {
			textX = x + width - 10;
		}

		// Stores the new position only for slots 0 to 13.
		for (int i = 0; i < 14; ++i) {
			if (slot == i) {
				marqueeX[slot] = textX;
				marqueeWidth[slot] = drawnWidth;
			}
		}

	}

	protected static int drawWrappedText(String text, int x, int y, int lineHeight, int anchor, int font) {
		return drawTextLines(text, x, y, lineHeight, anchor, font, -1, false, 125, true);
	}

	// Draws wrapped text line by line; with maxLines set only lines inside the text box are drawn
	protected static int drawTextLines(String text, int x, int y, int lineHeight, int anchor, int font, int maxLines,
			boolean fixedSpacing, int right, boolean joinLines) {
		// These game states narrow the right margin.
		if (Game.state == 1030 || Game.state == 133) {
			right = 118;
		}

		if (Game.state == 4194307) {
			right = 124;
		}

		int wrapX = x;
		// With anchor bit 2, the wrap width is twice the distance from x to right and starts half
		// of that to the left of x; for x 67 and right 131 it spans 128 from 3. Without bit 2 the
		// span is 128, and bit 4 places all of it left of x.
		if ((anchor & 6) != 0) {
			int span = 128;
			if ((anchor & 2) != 0) {
				span = right - x << 1;
			}

			if ((anchor & 4) != 0) {
				wrapX = x - span;
			} else if ((anchor & 2) != 0) {
				wrapX = x - (span >> 1);
			}
		}

		if (wrapX < 3 && right == -1) {
			wrapX = 3;
		}

		// State 40 text is drawn as given; drawPagedText has already wrapped it.
		String wrapped = Game.state == 40 ? text : wrapTextWithFlag(text, wrapX, right == -1 ? 125 : right, joinLines);
		if (!fixedSpacing) {
			// Line height is scaled by 4/3 unless fixedSpacing is set, so 9 becomes 12.
			lineHeight = (lineHeight << 2) / 3;
		}

		int length = wrapped.length();
		int lineStart = 0;
		int lineCount = 0;

		while (lineStart < length) {
			int lineEnd;
			if ((lineEnd = wrapped.indexOf(94, lineStart)) == -1) {
				lineEnd = length;
			}

			// Only lines with y from 1 to 159 are drawn. Lines outside that range still advance y
			// and are still counted.
			if (y > 0 && y < 160) {
				if (maxLines == -1) {
					String line = wrapped.substring(lineStart, lineEnd);
					drawText(screenGraphics, line, x, y, 0, anchor, font);
				} else if (y >= textTop && y <= textTop + lineHeight * (maxLines - 1)) {
					String line = wrapped.substring(lineStart, lineEnd);
					// A long state-40 text has "%S0" replaced with a space and the MIDlet-Version
					// property, which is read once and cached.
					if (Game.state == 40 && wrapped.length() > 200 && line != null && line.length() > 1
							&& line.indexOf("%S0") != -1) {
						if (midletVersion == null) {
							midletVersion = ((MIDlet) GloftRFM3.instance).getAppProperty("MIDlet-Version");
						}
						line = replaceTokens(line, "%S0", " " + midletVersion);
					}

					drawText(screenGraphics, line, x, y, 0, anchor, font);
				}
			}

			y += lineHeight;
			lineStart = lineEnd + 1;
			++lineCount;
		}

		// Returns the count of every line, drawn or not.
		return lineCount;
	}

	public static String replaceSpaces(String text, String replacement) {
		textBuffer.setLength(0);
		textBuffer.append(text);

		int index;
		// Replaces spaces one at a time from the left and searches the updated string again each
		// time; "a b c" with "_" gives "a_b_c".
		for (; (index = text.indexOf(32)) != -1; text = textBuffer.insert(index, replacement).toString()) {
			textBuffer.deleteCharAt(index);
		}

		return text;
	}

	// Replaces every occurrence of token (at most 14)
	public static String replaceTokens(String text, String token, String replacement) {
		textBuffer.setLength(0);
		textBuffer.append(text);
		int tokenLength = token.length();
		// Room for 14 positions plus the -1 that ends the list.
		int[] positions = new int[15];

		// Deletes each token as it is found and records its position in the shortened buffer.
		for (int i = 0; (positions[i] = textBuffer.toString().indexOf(token)) != -1; ++i) {
			for (int j = 0; j < tokenLength; ++j) {
				textBuffer.deleteCharAt(positions[i]);
			}
		}

		int i = 0;
		// Each insert shifts the later positions by the replacement length times the inserts
		// already made. For "x%Ay%A" with "12", the positions are 1 and 2, which become 1 and 4,
		// giving "x12y12".
		while (positions[i] != -1) {
			textBuffer.insert(positions[i++], replacement);
			if (positions[i] != -1) {
				positions[i] += replacement.length() * i;
			}
		}

		// With no occurrence, the original String object is returned.
		if (positions[0] != -1) {
			return textBuffer.toString();
		}
		return text;
	}

	public static String replacePair(String text, String firstToken, String firstValue, String secondToken,
			String secondValue) {
		// A token equal by reference to the "" literal skips that replacement.
		if (firstToken != "") {
			text = replaceTokens(text, firstToken, firstValue);
		}
		if (secondToken != "") {
			text = replaceTokens(text, secondToken, secondValue);
		}
		return text;
	}

	static void resetSession() {
		sessionScore = 0;
		sessionBonus = 0;
		sessionPenalty = 0;
		sessionRounds = 0;
		sessionBestStreak = 0;
		sessionStreak = 0;
		sessionTurns = 0;

		// sessionValues and sessionTimes must each hold at least six entries; only the first six
		// are zeroed.
		for (int i = 0; i < 6; ++i) {
			sessionValues[i] = 0;
			sessionTimes[i] = 0L;
		}

		sessionMode = 0;
		sessionLevel = 0;
	}

}
