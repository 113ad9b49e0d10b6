/*
 * Runs a game's startup as numbered stages, reads packed resource files, and holds key-input, grid
 * and price helpers. enterState and exitState each do one step for the current startupStage (1 to
 * 20), while paint2 shows progress against stage 20. A resource step is usually loadResource, then
 * seekEntry, then a read, then closeResource. The read helpers share resourceStream, streamPos,
 * resourcePos and offsetTable, so an entry's bytes may only be read right after seekEntry has
 * placed the stream. Grid rows have 28 slots, and -1 marks a free slot.
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

public final class GameLoader extends GameCanvas {

	// The two settings the profile service gives at startup stage 19.
	static boolean firstProfileSetting;
	static boolean secondProfileSetting;

	// Divides by ten, rounding half up for non-negative values.
	public static int roundDiv10(int value) {
		// For example, 25 gives 2 + 1 = 3 and 24 gives 2. A negative value never rounds up,
		// because its remainder is never above 4, so -25 gives -2.
		return value / 10 + (value % 10 > 4 ? 1 : 0);
	}

	// Reads a big-endian 64-bit value.
	public static long readLong(byte[] data, int offset) {
		// Masking each byte with 0xff stops a negative byte from sign-extending into the higher
		// bits. The last byte is left as an int, but after the mask it is non-negative, so
		// widening it adds nothing.
		return (long) (data[offset] & 0xff) << 56 | (long) (data[offset + 1] & 0xff) << 48
				| (long) (data[offset + 2] & 0xff) << 40 | (long) (data[offset + 3] & 0xff) << 32
				| (long) (data[offset + 4] & 0xff) << 24 | (long) (data[offset + 5] & 0xff) << 16
				| (long) (data[offset + 6] & 0xff) << 8 | data[offset + 7] & 0xff;
	}

	protected static final void resetKeySequence() {
		// Passes the full 240 by 320 area that paint2 also clips to.
		drawFrame(0, 0, 240, 320, 0x0);
		return;
	}

	protected static void update() {
		// While input is locked this returns at once, so keysDown, keysPressed and keysReleased
		// keep last frame's values.
		if (MenuScreen.inputLocked) {
			resetCounters();
			return;
		}

		int nKeysPressed = KeyInput.resetKeyBuffer();
		// Finds edges between frames. For example, keysDown 0b01 and a new state of 0b11 give
		// keysPressed 0b10 and keysReleased 0.
		eventFlags = ((~idleTicks) & nKeysPressed);
		eventFlagsExtra = ((~nKeysPressed) & idleTicks);
		idleTicks = nKeysPressed;

		// a second press of the same key within a few frames counts as a repeat
		keyTimer++;
		if (eventFlags != 0) {
			// A press equal to pendingKey within 5 frames of the earlier press sets repeatedKey.
			// Clearing pendingKey makes the next press start a new pair instead of counting as a
			// third repeat.
			if ((eventCode != 0)
					&& (((eventFlags == 256) && (keyTimer < 5)) || (keyTimer < 5))
					&& (eventCode == eventFlags)) {
				eventParam = eventFlags;
				eventCode = 0;
			} else {
				keyTimer = 0;
				eventParam = 0;
				eventCode = eventFlags;
			}
		} else if (eventParam != 0) {
			eventParam = 0;
		}

		keyRepeatCount++;
		keyRepeatCount = 0;

		keyHoldCount++;
		// In these states from startupStage 6 on, holding the 256 flag counts frames. Once the
		// count passes timerReference + 7, the player menu opens (compactMode), and it does not
		// open again while it is open.
		if ((startupStage >= 6)
				&& ((MenuScreen.screenState == 513) || (MenuScreen.screenState == 518) || (MenuScreen.screenState == 257))) {
			if (!hasFlag(256)) {
				keyHoldCount = 0;
				return;
			}
			if ((keyHoldCount > (retryCount + 2 + 5)) && (!MenuScreen.compactMode)) {
				MenuScreen.saveSelection();
				MenuScreen.panelCursor = 0;
				MenuScreen.compactMode = true;

				return;
			}
		} else {
			keyHoldCount = 0;
		}
	}

	/**
	 * Any exception is caught and dropped, so a failing stage leaves its fields unset and startup
	 * moves on to the next stage.
	 */
	protected static void enterState() {
		try {
			switch (startupStage) {
			case 1: {
				String path = "/6";
				// The text table is emptied before readDataBlock fills it from entry 0 of "/6".
				// The getString calls below come after the read and the close.
				textOffsets = (null);
				extraBytes = (null);
				cellCount = 0;
				loadResource(path);
				seekEntry(0);
				readDataBlock(resourceStream);
				closeResource();
				MenuScreen.titleText = getString(495);
				MenuScreen.toolLabels[6] = getString(293);

				dirty = true;
			}
				return;
			case 2: {
				loadPainter(0);
				loadPainter(10);
			}
				return;
			case 3: {
			}
				return;
			case 4: {
				loadPainter(8);
				loadPainter(9);
			}
				return;
			case 5: {
				// The single Painter is made once. Stage 13 uses it and relies on "/2" staying
				// open, with caching on, from stage 5 until stage 14 closes it.
				if (Painter.fonts == null) {
					Painter.fonts = new Painter[1];
					for (int i = 0; i <= 0; i++) {
						Painter.fonts[0] = new Painter();
						Painter.fonts[0].mode = (0);
					}
				}
				loadResource("/2");
				cacheEnabled = (true);
			}
				return;
			case 6:
			case 7:
			case 8:
			case 9:
			case 10:
			case 11:
			case 12: {
			}
				return;
			case 13: {
				Painter.fonts[0].load("/2", 0);
				// The margin is four thirds of the size, truncated, and the footer holds the
				// extra. For example, a size of 12 gives a margin of 48 / 3 = 16 and a footer of
				// 4.
				margins[0] = (byte) ((Painter.fonts[0].sizes[0] << 2) / 3);
				footerBytes[0] = (byte) (margins[0] - Painter.fonts[0].sizes[0]);
			}
				return;
			case 14: {
				closeResource();
				cacheEnabled = (false);
			}
				return;
			case 15: {
				loadResource("/1");
				try {
					seekEntry(5);
					optionValue = (readByte());
					// The formations: 4 characters each, then 21 position flags each, so 6
					// formations read 150 bytes straight after the count byte of entry 5.
					offsetBytes = (new byte[optionValue * 21 + 4 * optionValue]);
					readFully(offsetBytes, offsetBytes.length);
				} catch (Exception e) {

				}
			}
				return;
			case 16: {
				// Reads from "/1", which stage 15 opened, and then closes it.
				byte[] buffer = (readBlock(4));
				closeResource();

				parseSection(buffer, 0);
				parseSection(buffer, 1);
			}
				return;
			case 17: {
				loadSprites();
			}
				return;
			case 18: {
				saveState(false);
			}
				return;
			case 19: {
				Profile.init(GloftRFM3.instance, GameCanvas.display);
				firstProfileSetting = Profile.firstSetting();
				secondProfileSetting = Profile.secondSetting();
			}
				break;
			case 20: {
				setState(5);
				hintLevel = 1;
			}
				break;
			}
		} catch (Exception ex) {
		}
	}

	/**
	 * Pairs with enterState for the same stage. "/3" stays open from stage 3 until stage 9 closes
	 * it, and the 4 by 256 cellValues array lasts from stage 2 until stage 13.
	 */
	protected static void exitState() {
		try {
			switch (startupStage) {
			case 1: {
				MenuScreen.selectedIndex = -1;
				releaseAssets(0);
			}
				return;
			case 2: {
				cellValues = (new int[4][256]);
			}
				return;
			case 3: {
				loadResource("/3");
				cacheEnabled = (true);
			}
				return;
			case 4: {
				loadPainter(5);
				loadPainter(6);
			}
				return;
			case 5: {
				loadPainter(2);
				loadPainter(7);
				loadPainter(1);
			}
				return;
			case 6:
			case 7:
			case 8: {
			}
				return;
			case 9: {
				if (backBuffer == null) {
					backBuffer = loadImage("/3");
				}
				closeResource();
				cacheEnabled = (false);
			}
				return;
			case 10: {
				loadGameData();
				syncSaveSlot(false);
			}
				return;
			case 11:
			case 12: {
			}
				return;
			case 13: {
				cellValues = null;
			}
				return;
			case 14: {
				if (!highContrast) {
					loadSprites();
					return;
				}
			}
				break;
			case 20: {
				paused = (false);
				// In high-contrast mode this returns early, so pendingCommand is neither acted on
				// nor reset.
				if (highContrast) {
					setState(2);
					playTrack(0);
					logoImage = null;
					highContrast = false;
					return;
				}

				// Command 106 is turned into event 265 before pendingCommand goes back to the
				// empty value -1.
				if (selectedSlot == 106) {
					MenuScreen.onCommand(265);
				}
				selectedSlot = -1;

				setState(2);
				if (MenuScreen.screenState == 32) {
					playTrack(0);
				}
			}
				break;
			}
		} catch (Exception ex) {
		}
	}

	protected static void paint2() {

		// Nothing is drawn until the first stage has begun.
		if (startupStage == 0) {
			return;
		}
		graphics.setClip(0, 0, 240, 320);

		if (!highContrast) {
			if (resumePending) {
				resetKeySequence();
				resumePending = false;
			}
			MenuScreen.drawMenuBackground();
			drawTextWidth(graphics, getString(32), 120, 170, 0, 18, 1);

			if (startupStage != 0) {
				// Shows startupStage out of 20, the last stage.
				drawProgressBar(65, 160, 110, startupStage, 20);
			}
		}
	}

	/**
	 * Entries are split across pack files, and packOffsets[k] holds the first entry number of pack
	 * k. Pack 0 is currentResource and pack k is currentResource + "." + k. For example, with
	 * packOffsets {0, 40, 90} and selectedIndex 3, entry 55 maps to pack 1 at local index 15.
	 */
	static int seekEntry(int entry) {
		short totalEntries = headerCount;

		// find the pack file that holds this entry
		int num_pack;
		for (num_pack = selectedIndex - 1; num_pack >= 0; num_pack--) {
			if (wTable[num_pack] <= entry) {
				break;
			}
		}

		// Changing pack closes the old stream. A pack other than 0 reads its offset table from the
		// start of the new stream.
		if (resourcePos != num_pack) {
			resourcePos = num_pack;
			closeResource();

			if (resourcePos == 0) {
				String path = currentResource;
				currentResource = (null);
				loadResource(path);
			} else {
				resourceStream = openResource((currentResource + "." + resourcePos));
				loadOffsetTable();
			}
		} else {

			if (resourceStream == null) {
				if (resourcePos == 0) {
					String path = currentResource;
					currentResource = (null);
					loadResource(path);
				} else {
					resourceStream = openResource((currentResource + "." + resourcePos));
				}
			}
		}
		entry -= wTable[resourcePos];

		// offsetTable has one more slot than there are entries, so entry + 1 is valid even for the
		// last entry.
		int pos = headerOffsets[entry];
		int size = (headerOffsets[entry + 1] - headerOffsets[entry]);

		// A forward seek skips only the gap from streamPos. A backward seek reopens the stream and
		// skips the full offset from its start.
		if (streamPos != pos) {
			if (streamPos <= pos) {
				pos -= streamPos;

			} else {
				// seeking backwards: reopen the stream and skip from the start
				closeResource();
				if (resourcePos == 0) {
					resourceStream = (openResource(currentResource));
				} else {
					resourceStream = (openResource(currentResource + "." + resourcePos));
				}

				if (resourceStream == null) {
				}
			}

			skipBytes2(pos);
		}

		// The first byte of every entry is read and thrown away, and the size returned leaves it
		// out. For example, offsets 100 and 130 give 29. An empty entry returns 0 and reads
		// nothing.
		if (size > 0) {
			readByte();
			size -= 1;
		}

		return size;
	}

	private static int readByte() {
		int val = 0;

		try {
			// At the end of the stream this returns -1, and an exception leaves 0. Either way
			// streamPos still moves forward by one.
			val = resourceStream.read();
		} catch (Exception e) {
		}

		streamPos++;
		return val;
	}

	static int readFully(byte[] dst, int size) {
		int off = 0;

		try {
			int readBytes = size;
			while (readBytes > 0) {
				int read = resourceStream.read(dst, off, readBytes);
				readBytes -= read;
				off += read;
			}
		} catch (Exception localException) {
		}

		// streamPos moves by the size asked for, even when reading stopped early.
		streamPos += size;
		return size;
	}

	public static short getCellValue(int cell) {
		// dataBlock starts with a 26-byte header, followed by 10-byte records for each cell. For
		// example, cell 3's value is at 26 + 30 + 7 = 63, and its bonus is 2 bytes earlier.
		int inst = 26 + cell * 10 + 7;
		return readShort(dataBlock, inst);
	}

	public static short getCellBonus(int i) {

		int inst = 26 + i * 10 + 5;

		// Only the cell equal to emptyCode gets panelWidth added to its bonus.
		if (i == emptyCode) {
			return (short) (readShort(dataBlock, inst) + panelWidth);
		}

		return readShort(dataBlock, inst);
	}

	/**
	 * The grid is created only once, so a later change to cardCount does not resize it.
	 */
	public static void initGrid() {
		if (grid == null) {
			grid = new short[cardCount][28];
		}
		short k = 0;
		for (int i = 0; i < cardCount; i++) {
			for (int j = 0; j < 28; j++) {
				if (j < 21) {
					// The first 21 slots of each row are numbered on from the row before, so row 0
					// holds 0 to 20 and row 1 holds 21 to 41. Slots 21 to 27 stay -1.
					grid[i][j] = k;
					k = (short) (k + 1);
				} else {
					grid[i][j] = -1;
				}
			}
		}
	}

	public static void removeItem(int cell) {
		int rc = findCell(cell);
		// findCell packs the row above bit 8 and the column into the low 8 bits.
		int i = rc >> 8 & 0xffff;
		int j = rc & 0xff;
		swapCells(i, j, i, countRowItems(i));
		setCellRank(cell, 2);
	}

	public static void loadGameData() {
		try {
			loadResource("/1");
			try {
				if (dataBlock == null) {
					dataBlock = readBlock(0);
				}
			} catch (Exception e) {
			}
			try {
				if (dataBlock2 == null) {
					dataBlock2 = readBlock(3);
				}
			} catch (Exception e) {
			}

			// The 13 leading byte pairs fill exactly the 26-byte header that getCellValue skips.
			// cardCount becomes the sum of the group sizes.
			int d = 0;
			cardCount = (0);
			suitCount = (0);
			for (int i = 0; i < 13; i++) {
				menuStrings[i] = (getString((162 + i)));
				baseValues[i] = (dataBlock[(d++)] & 0xff);
				groupSizes[i] = (dataBlock[(d++)] & 0xff);

				cardCount += groupSizes[i];
			}
			// Uses the same 21 slots per card as initGrid.
			suitCount = (cardCount * 21);
			entryCount = (cardCount * 21);
			try {
				if (cityRecords == null) {
					cityRecords = readBlock(1);
					playerFlags = new byte[cityRecords.length / 5];
				}
				if (bitData == null) {
					bitData = readBlock(2);
				}
			} catch (Exception e) {
			}

			loadCount = 0;

			// 24-bit RGB entries
			byte[] tmp = readBlock(7);
			palette2 = new int[tmp.length / 3];

			for (int i = 0, d1 = 0; i < palette2.length; i++, d1 += 3) {
				// Each array entry starts at zero, so adding the shifted bytes builds 0xRRGGBB.
				// For example, 0x12, 0x34 and 0x56 give 0x123456.
				palette2[i] += (tmp[d1] & 0xff) << 16;
				palette2[i] += (tmp[(d1 + 1)] & 0xff) << 8;
				palette2[i] += (tmp[(d1 + 2)] & 0xff) << 0;
			}
			buffer = (readBlock(9));
			tmp = (readBlock(8));
			int sum = 0;
			int len = 0;
			int startAt = 0;

			// split into rows whose weights add up to 150
			for (int i = 0; i < tmp.length; i++) {
				sum += buffer[(tmp[i] & 0xff)] & 0xf;
				len++;

				// This test holds only for a sum of exactly 150. A sum that jumps past 150 never
				// closes a row, and any bytes after the last closed row are dropped.
				if (sum / 15 == 10 && sum % 15 == 0 && sum != 0) {
					cellRows[loadCount] = new byte[len];
					System.arraycopy(tmp, startAt, cellRows[loadCount], 0,
							cellRows[loadCount].length);

					startAt = i + 1;
					loadCount += 1;
					sum = 0;
					len = 0;
				}
			}

			if (cellFlags3 == null) {
				cellFlags3 = new short[28];
			}
			if (cellOrder == null) {
				cellOrder = new int[28];
			}

			for (int i = 0; i < 28; i++) {
				// 20 is the value that removeAndShift also writes into a freed slot.
				cellFlags3[i] = 20;
			}

			loadStats();

			if (dataTable == null) {
				try {
					if (dataTable == null) {
						dataTable = readBlock(6);
					}
				} catch (Exception e) {
				}
			}
			closeResource();
		} catch (Exception ex) {
		}
	}

	public static byte hashToByte(long hash) {
		long mult = 25214903917L;

		hash ^= mult;
		// Uses the multiplier, addend and 48-bit mask of java.util.Random, then keeps the top 8 of
		// those 48 bits. The remainder mod 3 is therefore always 0, 1 or 2.
		hash = (hash * mult + 11L & 0xFFFFFFFFFFFFL) >>> 40;
		hash = hash % 3L;
		return (byte) (int) hash;
	}

	public static int drawOutline(int draw_size, int initial, int max) {
		// Weights the three values 3:2:1. For example, (100, 60, 30) gives (300 + 120 + 30) / 6 =
		// 75.
		return (3 * draw_size + 2 * initial + max) / 6;
	}

	public static int computeScore(int draw, int initial, int max, int current) {
		// An initial value of 200 adds 220 * 50 / 100 = 110. For example, draw 90, max 80 and
		// current 100 give (110 + 100 + 90) / 3 = 100.
		int newImportance = 220 * (initial - 150) / 100;
		int updatedMax;
		if (current >= max) {
			updatedMax = current;
		} else {
			updatedMax = max;
		}
		return (newImportance + updatedMax + draw) / 3;
	}

	public static int weightedAverageShifted(int draw_size, int initial, int max) {
		return (3 * draw_size + 2 * initial + (max - 150)) / 6;
	}

	public static int combineScores(int oldScore, int newScore) {
		// Each quarter is floored on its own. For example, 10 and 10 give 30 >> 2 = 7, plus 10 >>
		// 2 = 2, for a total of 9.
		return (oldScore * 3 >> 2) + (newScore >> 2);
	}

	public static void removeAndShift(int cell, int sourceBin) {
		int rc = findCell(cell);
		int i = rc >> 8 & 0xffff;
		int j = rc & 0xff;
		int destBin = countRowItems(sourceBin);
		// The cell moves into the next free slot of sourceBin, at index countRowItems(sourceBin).
		swapCells(sourceBin, destBin, i, j);

		// close the gap left in the old row
		if ((j + 1 <= 27) && (grid[i][j] == -1) && (grid[i][(j + 1)] != -1)) {
			while (j < 27) {
				grid[i][j] = grid[i][(j + 1)];
				if (i == emptyCode) {
					cellFlags3[j] = cellFlags3[(j + 1)];
					cellOrder[j] = cellOrder[(j + 1)];
				}
				j++;
			}
			grid[i][27] = -1;
			if (i == emptyCode) {
				cellFlags3[27] = 20;
				cellOrder[27] = 0;
			}
		}

		// The slot just filled in the emptyCode row gets flag 20 and a price from the
		// first-percentage branch.
		if (sourceBin == emptyCode) {
			cellFlags3[(countRowItems(sourceBin) - 1)] = 20;

			cellOrder[(countRowItems(sourceBin) - 1)] = computePrice(cell, true);
		}
	}

	public static String getLabel(int cell) {
		return getCellText(cell, 1);
	}

	public static int computePrice(int cell, boolean useFirstPercentage) {
		int sum = 0;

		for (int i = 0; i <= 7; i++) {
			// Attribute 1 replaces the running sum only if it is larger, and otherwise counts for
			// nothing. For example, 30 followed by 50 leaves a sum of 50.
			int val = getAttribute(cell, i) & 0x7F;

			if (i == 1) {
				if (val > sum) {
					sum = 0;
				} else {
					val = 0;
				}
			}
			sum += val;
		}

		long newPrice = sum * sum * 30 / getCityAge(cell);

		if (useFirstPercentage) {
			// The first-percentage branch keeps a quarter of the price. The other branch raises it
			// by half and scales it by sum / 100, with an extra (sum - 390) / 100 factor once sum
			// reaches 490.
			newPrice = newPrice * 3L / 12L;
		} else {
			newPrice += newPrice / 2L;
			if (sum >= 490) {
				newPrice = newPrice * sum / 100L * (sum - 390) / 100L;
			} else {
				newPrice = newPrice * sum / 100L;
			}
		}

		newPrice = newPrice / 1000L * levelScale[(levelIndex)]
				/ levelScale[0];

		return (int) newPrice;
	}

	static int drawTick(DataInputStream in) {
		int ret = 0;
		try {
			// Reads an unsigned little-endian 16-bit value. A checked exception is rethrown
			// unchanged, without a throws clause.
			ret = (in.readByte() & 0xFF | (in.readByte() & 0xFF) << 8);
		} catch (Throwable e) {
			throw rethrowUnchecked(e);
		}
		return ret;
	}

	private static int readCountedByte(InputStream in) throws IOException {
		int c = in.read();
		// countedBytes counts only real bytes. At the end of the stream, the -1 masked with 0xff
		// in readCountedShort becomes 0xff.
		if (c >= 0) {
			screenOffset++;
		}

		return c;
	}

	private static int readCountedShort(InputStream in) throws IOException {
		return readCountedByte(in) & 0xff | (readCountedByte(in) & 0xff) << 8;
	}

	private static int readCountedBytes(InputStream in, byte[] b, int length) {
		int off = 0;
		int remaining = length;

		try {
			while (remaining > 0) {
				int read = in.read(b, off, remaining);
				remaining -= read;
				off += read;
			}
		} catch (Exception e) {
		}

		// Counts the full length, even if reading stopped early.
		screenOffset += length;
		return length;
	}

	public static InputStream openResource(String path) {
		// An absolute path is resolved from the classpath root, and a missing resource gives null.
		// It is asked of the game's own class: a system class finds no resource of the game's on
		// a Java SE host such as the emulator.
		InputStream is = GameLoader.class.getResourceAsStream(path);

		return is;
	}

	static int readBufferShort() {
		byte b1 = (byte) readByte();
		byte b2 = (byte) readByte();
		return (b1 & 0xFF) | (b2 & 0xFF) << 8;
	}

	public static void loadOffsetTable() {
		int tocCount;

		if (resourcePos == selectedIndex - 1) {
			// The last pack's size comes from headerCount. For example, 120 entries with
			// packOffsets[2] = 90 gives 30 entries and 31 offsets.
			tocCount = headerCount - wTable[resourcePos];
		} else {
			tocCount = (wTable[(resourcePos + 1)] - wTable[resourcePos]);
		}

		// little-endian 32-bit offsets
		headerOffsets = new int[tocCount + 1];
		for (int i = 0; i < tocCount + 1; i++) {
			headerOffsets[i] = ((readByte() & 0xff) | ((readByte() & 0xff) << 8)
					| ((readByte() & 0xff) << 16) | ((readByte() & 0xff) << 24));
		}
	}

	private static void skipBytes2(int n) {
		if (n == 0) {
			return;
		}

		// streamPos moves by the full n before skip is called, and each pass asks to skip only
		// what is still left.
		streamPos += n;

		try {
			long totalSkipped = n;
			while (totalSkipped > 0L) {
				long skipped = resourceStream.skip(n);
				totalSkipped -= skipped;
				n = (int) totalSkipped;
			}
		} catch (Exception e) {
		}
	}

	private static void parseSection(byte[] buffer, int id) {
		// The buffer starts with a count N, followed by N shorts. Section 0 starts at 2 + 2N, and
		// section id starts that far plus the short at 2 + 2(id - 1). For example, with N = 1,
		// section 1 starts at 4 plus the short at offset 2.
		int offset = 2 + (readShort(buffer, 0) << 1);

		if (id != 0) {
			offset += readShort(buffer, (2 + ((id - 1) << 1)));
		}

		if (id == 0) {
			// Section 0 is a length byte followed by that many bytes. Section 1 is a count byte
			// followed by that many shorts.
			byte[] buttons = new byte[buffer[(offset++)]];

			System.arraycopy(buffer, offset, buttons, 0, buttons.length);

			if (id == 0) {
				frameOffsets = (buttons);
				return;
			}
		} else if (id == 1) {
			int count = buffer[(offset++)];
			levelWeights = new short[count];
			for (int i = 0; i < count; i++) {
				levelWeights[i] = readShort(buffer, offset);
				offset += 2;
			}
		}
	}

	private static void loadSprites() {
		loadResource("/5");
		try {
			if (trackTable == null) {
				trackTable = new byte[14][];
			}
			for (int i = 0; i < 14; i++) {
				// Block numbers that toTrackIndex maps to -1 are not read.
				if (toTrackIndex(i) != -1) {
					trackTable[toTrackIndex(i)] = readBlock(i);
				}
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		closeResource();
	}

	private static int readDataBlock(InputStream in) {
		try {
			cellCount = (readCountedShort(in));
			// Slot 0 stays 0 and the last offset, taken as unsigned, is the number of text bytes.
			// For example, a count of 3 with offsets 5, 9 and 14 reads 14 bytes and returns 14 +
			// 16 = 30.
			textOffsets = (new short[cellCount + 1]);
			for (int i = 1; i < cellCount + 1; i++) {
				textOffsets[i] = (short) readCountedShort(in);
			}
			extraBytes = (new byte[textOffsets[cellCount] & 0xffff]);

			readCountedBytes(in, extraBytes, extraBytes.length);
		} catch (Exception e) {
		}

		return extraBytes.length + ((cellCount + 1) << 2);
	}

	// Throws any throwable without declaring it.
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable t) throws T {
		// The cast to T is erased, so a checked exception leaves the method without being
		// declared. The method never returns normally.
		throw (T) t;
	}

}
