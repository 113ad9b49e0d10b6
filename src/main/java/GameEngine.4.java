/*
 * Handles device key presses, drives the pairing and scoring logic of a card contest, and saves
 * and loads progress in MIDP record stores. keyPressed and keyReleased turn key codes into bit
 * masks in keyState, queue the new state, and handleKeyAction plays sound feedback for the keys it
 * checks. handleCommand fills cellValue and cardTotal from the tile tables, and computeResult
 * pairs those cards, scores each pair in pairStats and writes the winners into one of three result
 * rows. buildLevelTable and fillRow build and read a round-robin schedule. The access methods
 * serialise boards and stats through the shared saveBuffer, which each access allocates and then
 * sets back to null.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.rms.RecordStore;

public class GameEngine extends Canvas implements Runnable
{
	public static long clock;

	public static int screenState = 1;

	public static int startupPhase = 0;

	private static boolean busy2;

	private static int[] bonusWeights = new int[]{0, 1, 3};

	private static int chosen;

	static RecordStore recordStore = null;

	static int cellCount;

	static int[] groupOffsets = new int[13];

	static int[] counters2 = new int[13];

	private static byte[] slotOrder = new byte[]{0, 1, 2, 3, 4, 5, 6, 7};

	private static int[] highScores;

	static short[][] boards;

	static short[] cellFlags;

	static int[] statValues;

	static short[] playerX = new short[10];

	static short[] bonusIds = new short[10];

	private static boolean audioPending;

	public static int current;

	private static int lastKey;

	/**
	 * Rows are card positions; column 1 gathers points (3 for a win, 1 each for a draw), and the
	 * other columns count results per outcome.
	 */
	protected static byte[][] pairStats;

	protected static byte[] permutation;

	protected static byte[] auxOrder;

	/**
	 * Cards of the current hand, filled by handleCommand; only the first cardTotal entries are
	 * used.
	 */
	protected static short[] cellValue;

	public static short[] grid;

	protected static int cellTable3;

	public static byte[] markerBytes;

	public static byte[] orderBytes;

	protected static int selectedIndex;

	protected static byte[] slotBytes;

	protected static byte[] rankBytes;

	protected static int pairCursor;

	protected static int fontOffset;

	protected static int cardTotal;

	protected static boolean flipped;

	/**
	 * Indexed by the highest set bit of keyState; keyPressed zeroes the entry for the key just
	 * added.
	 */
	private static long[] stamps;

	public static int inputMask;

	public static int eventMask;

	/**
	 * Bit mask of the keys now held, using the masks from keyCodeToMask; each press ORs a bit in
	 * and each release clears it.
	 */
	static int keyState;

	public static boolean fireHeld;

	public static boolean actionHeld;

	/**
	 * Set once handleKeyAction has played a sound, so later calls skip the sound block while it
	 * stays set.
	 */
	private static boolean cheerPending;

	public static boolean altLayout;

	/**
	 * Built by buildLevelTable as cardCount rows of gridSize columns; the low six bits of an entry
	 * are an opponent, and bit 64 marks which side of that pairing comes first.
	 */
	public static byte[] adjacency;

	public static byte cardCount;

	public static byte gridSize;

	static final byte[] lookupTable;

	public static short[] pairList;

	public static short cellTable;

	public static short[] dayFlagsF;

	public static short[] dayFlagsG;

	public static short[] dayFlagsH;

	private static byte[] pairOrder;

	static boolean fixedSize;

	protected static int depth;

	public static String saveDataKey;

	public static String title;

	public static byte cellTable4;

	public static short[] tileValues;

	public static short[] codeTableM;

	public static short[] codeTableN;

	public static byte[] actionBuffer;

	private static byte settingA;

	public static byte[] bufT;

	private static String settingsName;

	private static int lastAction;

	/**
	 * One entry per card, holding the opponents of one round as read by fillRow.
	 */
	public static byte[] bufW;

	public static boolean flagI;

	public static boolean flagJ;

	public static boolean flagK;

	public static boolean flagN;

	public static short cellTable2;

	private static boolean soundOn;

	static boolean audioEnabled;

	private static byte[] extraFlags;

	public static int dirType;

	public static boolean flagV;

	public static boolean flagX;

	public static int dirA;

	public static int dirB;

	public static int contractCount;

	private static int actionPoints;

	/**
	 * Scratch buffer for the record stores; allocated per access and set back to null afterwards.
	 */
	protected static byte[] saveBuffer;

	public static boolean flagY;

	public static int scaleIndex;

	static boolean hasFlag(int flag)
	{
		if((inputMask & flag) != 0)
		{
			return true;
		}
		return false;
	}

	static boolean anyKeyPressed()
	{
		if(eventMask != 0)
		{
			return true;
		}
		return false;
	}

	/**
	 * Returns whether any bit of keys is in eventMask. On screens 2, 9 and 4 the first matching
	 * press also plays one sound, and the tests run in order, so the 0x1000 bit wins over the
	 * others. The 0x3c055 test covers masks 1, 4, 16 and 64 from keyCodeToMask.
	 */
	static boolean handleKeyAction(int keys)
	{
		if(GameState.locked)
		{
			return false;
		}
		
		if((screenState == 2 || screenState == 9 || screenState == 4) && ((eventMask & keys) != 0) && !cheerPending)
		{
			if((eventMask & 0x1000) != 0 && screenState == 4)
			{
				stopPlayer();
				playTrack(8);
			}
			else if((eventMask & 0x2000) != 0 && screenState == 4)
			{
				playTrack(11);
			}
			else if((eventMask & 0x1000) != 0)
			{
				playTrack(9);
			}
			else if((eventMask & 0x3c055) != 0)
			{
				playTrack(-1);
			}
			else if((eventMask & 0x2100) != 0)
			{
				// Grouped as (bit 0x2000 and keyCode 134) or audioPending, so a pending sound
				// plays track 11 whatever the key code is.
				if((eventMask & 0x2000) != 0 && GameState.keyCode == 134 || audioPending)
				{
					playTrack(11);
					audioPending = false;
				}
				else
				{
					if(screenState == 9 && GameState.mode == 0)
					{
						soundOn = true;
						audioEnabled = true;
					}

					// Any mode other than 1 takes this branch; in mode 1 it is taken only when no
					// menu, dialog, scroll or lock flag is set.
					if(!GameState.menuOpen && !GameState.dialogOpen && !GameState.pendingMenu && !GameState.scrolling && !GameState.lockedUp || GameState.mode != 1)
					{
						if(GameState.keyCode == 256)
						{
							stopPlayer();
						}

						if(GameState.keyCode != 4194304 && GameState.keyCode != 4194307 && GameState.keyCode != 262)
						{
							playTrack(8);
						}
					}
					else
					{
						playTrack(9);
					}

					soundOn = false;
				}
			}

			cheerPending = true;
		}

		// The held flags change only on a press: actionHeld when keys includes a 0x2100 bit, and
		// fireHeld only when keys is exactly 4096.
		boolean pressed = (eventMask & keys) != 0;
		if(pressed)
		{
			if((keys & 0x2100) != 0)
			{
				actionHeld = true;
			}
			else
			{
				actionHeld = false;
			}

			if(keys == 4096)
			{
				fireHeld = true;
			}
			else
			{
				fireHeld = false;
			}
		}
		return pressed;
	}

	static boolean isKeyHeld(int key)
	{
		if((eventMask & key) != 0)
		{
			return true;
		}
		return false;
	}

	protected void keyPressed(int keyCode)
	{
		int mask;

		if(startupPhase <= 3)
		{
			return;
		}

		if(GameState.locked)
		{
			return;
		}

		// An unknown key code maps to 0 and leaves keyState unchanged, but the state is still
		// queued below.
		mask = keyCodeToMask(keyCode);
		keyState |= keyCodeToMask(keyCode);

		if(inputMask == 0)
		{
			KeyInput.enqueue(keyState);
			int value = keyState;
			int bit;
			int threshold;

			// binary search for the index of the highest set bit
			if(value >= 65536)
			{
				bit = 16;
				threshold = 16777216;
			}
			else
			{
				bit = 0;
				threshold = 256;
			}

			if(value >= threshold)
			{
				bit += 8;
				threshold <<= 4;
			}
			else
			{
				threshold >>= 4;
			}

			if(value >= threshold)
			{
				bit += 4;
				threshold <<= 2;
			}
			else
			{
				threshold >>= 2;
			}

			if(value >= threshold)
			{
				bit += 2;
				threshold <<= 1;
			}
			else
			{
				threshold >>= 1;
			}

			if(value >= threshold)
			{
				bit += 1;
			}

			stamps[bit] = 0;
		}

		// Masks 8192 and 4096 are released at once, so they never stay set in keyState between
		// calls.
		if(mask == 8192 || mask == 4096)
		{
			keyReleased(keyCode);
		}
	}

	/**
	 * Clears this key's bit and queues the new state, so other held keys stay set.
	 */
	protected void keyReleased(int keyCode)
	{
		int mask = keyCodeToMask(keyCode);
		keyState &= ~mask;
		KeyInput.enqueue(keyState);
	}

	/**
	 * Unmapped codes give 0. In the default layout, digit keys share bits with the negative codes
	 * (50 gives 1, like -1), while altLayout gives digits 1 to 9 their own bits, from 262144 up to
	 * 67108864.
	 */
	private static int keyCodeToMask(int keyCode)
	{
		switch(keyCode)
		{
			default:
				break;
			case -1:
				return 1;
			case -2:
				return 16;
			case -3:
				return 64;
			case -4:
				return 4;
			case -5:
				return 256;
			case -6:
				return 8192;
			case -7:
				return 4096;
			case 35:
				return 512;
			case 48:
				return 1024;
			case 49:
				if(altLayout)
				{
					return 262144;
				}
				else
				{
					return 128;
				}
			case 50:
				if(altLayout)
				{
					return 524288;
				}
				else
				{
					return 1;
				}
			case 51:
				if(altLayout)
				{
					return 1048576;
				}
				else
				{
					return 2;
				}
			case 52:
				if(altLayout)
				{
					return 2097152;
				}
				else
				{
					return 64;
				}
			case 53:
				if(altLayout)
				{
					return 4194304;
				}
				else
				{
					return 256;
				}
			case 54:
				if(altLayout)
				{
					return 8388608;
				}
				else
				{
					return 4;
				}
			case 55:
				if(altLayout)
				{
					return 16777216;
				}
				else
				{
					return 32;
				}
			case 56:
				if(altLayout)
				{
					return 33554432;
				}
				else
				{
					return 16;
				}
			case 57:
				if(altLayout)
				{
					return 67108864;
				}
				else
				{
					return 8;
				}
			case 42:
				return 2048;
		}
		return 0;
	}

	/**
	 * Loads the hand that a command selects into cellValue and sets cardTotal, flipped and
	 * selectedIndex. After every command except 2, refreshStats2 runs at the end; command 2 calls
	 * it only in its arg-3 and fallback branches.
	 */
	public static void handleCommand(int command, int arg)
	{
		switch(command)
		{
			default:
				break;
			case 1:
				flipped = false;

				if(cellTable4 != 0 && !fixedSize)
				{
					pressMenuItem(false, 1);
				}
				else
				{
					copyTileRow(cellValue, arg, false);
				}

				cardTotal = cardCount;
				findTileIndex(cardTotal, cellValue);
				break;
			case 2:
				if(arg <= 2 && depth < 10)
				{
					KeyInput.selectMode(arg);
				}
				else if(arg == 3)
				{
					// For depth below 10 the block is depth halved, so depth 4 reads block 2; from
					// depth 10 it is depth minus 5, so depth 12 reads block 7.
					if(depth < 10)
					{
						copyTileBlock(cellValue, depth >> 1, false);
					}
					else
					{
						copyTileBlock(cellValue, depth - 5, false);
					}

					cardTotal = 16;
					findTileIndex(16, cellValue);
					initPermutation();
					flipped = false;
					clearStats();
					cellTable3 = 3;
					KeyInput.buildMoveList();

					if(depth >= 10)
					{
						pressMenuItem(false, 2);
					}

					pressMenuItem(true, 2);
					refreshStats2();
				}
				else
				{
					refreshStats2();
					pressMenuItem(false, 2);
				}

				if(arg > 3)
				{
					// Even args flip, and (arg + 1) >> 1 is computed before adding 1, so arg 4
					// gives cellTable3 3 and arg 5 gives 4.
					flipped = arg % 2 == 0;
					findTileIndex(cardTotal, cellValue);
					cellTable3 = (arg + 1 >> 1) + 1;
					KeyInput.buildMoveList();
				}

				if(arg >= 2 && !flipped)
				{
					// Clears the flag pairs (0,1), (2,3) up to (30,31), one for each of the 16
					// pairings.
					for(int i = 0; i < 16; i++)
					{
						KeyInput.clearSlotFlags(i << 1, (i << 1) + 1);
					}
				}
				break;
			case 3:
				cardTotal = 32;

				if(arg == 0)
				{
					cellTable3 = 0;
					flagV = false;
					// Block 8 is the one block that copyTileBlock reads as 32 entries, matching
					// cardTotal 32.
					copyTileBlock(cellValue, 8, false);
					clearStats();
					flipped = false;
				}
				else
				{
					pressMenuItem(false, 3);
					// arg 7 gives cellTable3 3 and flipped true; arg 3 gives 1, flipped false and
					// flagV true. arg 12 forces flipped on below.
					cellTable3 = arg >> 1;

					if(arg > 5)
					{
						flipped = arg % 2 == 1;
					}
					else
					{
						flipped = false;
						flagV = arg % 2 == 1;
					}

					if(arg >= 5 && !flipped)
					{
						for(int i = 0; i < 16; i++)
						{
							KeyInput.clearSlotFlags(i << 1, (i << 1) + 1);
						}
					}

					if(arg == 12)
					{
						flipped = true;
					}
				}

				findTileIndex(cardTotal, cellValue);
				KeyInput.buildMoveList();
				break;
			case 4:
				cardTotal = 2;
				// Command 4 takes pair arg from pairList; with flagN, selectedIndex marks
				// whichever of the two equals cellTable.
				cellValue[0] = pairList[arg << 1];
				cellValue[1] = pairList[(arg << 1) + 1];

				if(flagN)
				{
					if(cellValue[0] == cellTable)
					{
						selectedIndex = 0;
						dirA = 1;
						fontOffset = 0;
					}
					else
					{
						selectedIndex = 1;
						dirA = 0;
						fontOffset = 0;
					}
				}
				else
				{
					selectedIndex = -1;
				}

				flipped = true;
				break;
			case 5:
				if(GameState.keyCode != 136 && lastAction != 0 && lastAction != 5 && lastAction != 4)
				{
					pressMenuItem(true, lastAction);
				}

				flipped = false;
				cardTotal = 2;
				cellValue[0] = cellTable;
				cellValue[1] = cellTable2;
				selectedIndex = 0;
				dirA = 1;
				fontOffset = 0;
				break;
		}

		if(command != 2)
		{
			refreshStats2();
		}
	}

	/**
	 * Fills the first 16 entries with 8 pairs of opposite positions, (0,15), (2,13) and so on, and
	 * swaps the two members of pairs 4 to 7, giving (7,8) for the fifth pair. Pairs are then
	 * reordered, with pairOrder[i] used as the start index in copy of the pair that goes to slot
	 * i. Entries 16 to 31 stay -1.
	 */
	public static void initPermutation()
	{
		permutation = new byte[32];

		for(int i = 0; i < 32; i++)
		{
			permutation[i] = -1;
		}

		for(int i = 0; i < 8; i++)
		{
			permutation[i << 1] = (byte) (i << 1);
			permutation[(i << 1) + 1] = (byte) (16 - ((i << 1) + 1));
		}

		for(int i = 0; i < 4; i++)
		{
			byte tmp = permutation[(i << 1) + 8];
			permutation[(i << 1) + 8] = permutation[(i << 1) + 8 + 1];
			permutation[(i << 1) + 8 + 1] = tmp;
		}

		byte[] copy = new byte[32];

		for(int i = 0; i < 16; i++)
		{
			copy[i] = permutation[i];
		}

		for(int i = 0; i < 8; i++)
		{
			permutation[i << 1] = copy[pairOrder[i]];
			permutation[(i << 1) + 1] = copy[pairOrder[i] + 1];
		}
	}

	/**
	 * Leaves -1 when no card among the first count equals cellTable; otherwise keeps the first
	 * match.
	 */
	public static void findTileIndex(int count, short[] cards)
	{
		selectedIndex = -1;

		for(int i = 0; i < count; i++)
		{
			if(cards[i] == cellTable)
			{
				selectedIndex = i;
				return;
			}
		}
	}

	/**
	 * Returns at once from depth 16 up. base is depth rounded down to even, so depth 7 uses base
	 * 6.
	 */
	public static void computeResult(int which, boolean flag)
	{
		if(depth >= 16)
		{
			return;
		}

		int base;
		if((depth & 1) == 0)
		{
			base = depth;
		}
		else
		{
			base = depth - 1;
		}

		pairCursor = 0;
		short[] picks = new short[cardTotal >> 1];
		int picked = 0;

		// pair the first half against the mirrored second half and keep each winner
		for(int n = 0; n < cardTotal >> 1; n++)
		{
			// Card n meets its mirror cardTotal-n-1, so with 16 cards 0 meets 15 and 7 meets 8.
			// Only the low four bits of the result are used: 3 means n wins, 2 is a draw, and
			// anything else means the mirror wins.
			int res = resolvePair(n, cardTotal - n - 1, false, false, false, 2) & 0xF;
			// The two column updates mirror each other; for res 3, n gains in column 2 and the
			// mirror in column 4.
			pairStats[n][5 - res]++;
			pairStats[cardTotal - n - 1][res + 1]++;

			if(res == 3)
			{
				pairStats[n][1] += 3;
				picks[picked] = cellValue[n];
				picked++;
			}
			else if(res == 2)
			{
				pairStats[n][1]++;
				pairStats[cardTotal - n - 1][1]++;
			}
			else
			{
				pairStats[cardTotal - n - 1][1] += 3;
				picks[picked] = cellValue[cardTotal - n - 1];
				picked++;
			}
		}

		if(which == 0)
		{
			for(int n = 0; n < dayFlagsF.length; n++)
			{
				dayFlagsF[n] = -1;
			}

			// Draws add no pick, so winners fill picks from the front and fewer than cardTotal/2
			// of them are set.
			System.arraycopy(picks, 0, dayFlagsF, 0, cardTotal >> 1);

			if(flagI || fontOffset == -1)
			{
				Actions.computeCellPairs();
			}
			else
			{
				boolean b = false;
				if(dirType == 3)
				{
					b = true;
				}

				// The XOR chooses between dirB and selectedIndex: flagX alone, or dirType 3 alone,
				// uses dirB, while both or neither use selectedIndex.
				if(flagX ^ b)
				{
					dayFlagsF[fontOffset] = cellValue[dirB];
				}
				else
				{
					dayFlagsF[fontOffset] = cellValue[selectedIndex];
				}
			}
		}
		else if(which == 1)
		{
			for(int n = 0; n < dayFlagsG.length; n++)
			{
				dayFlagsG[n] = -1;
			}

			System.arraycopy(picks, 0, dayFlagsG, 0, cardTotal >> 1);

			if(flagJ || fontOffset == -1)
			{
				Actions.computeCellPairs();
			}
			else
			{
				boolean b = false;
				if(dirType == 3)
				{
					b = true;
				}

				if(flagX ^ b)
				{
					dayFlagsG[fontOffset] = cellValue[dirB];
				}
				else
				{
					dayFlagsG[fontOffset] = cellValue[selectedIndex];
				}
			}

			// Row 1 is merged into grid only when the count at lookupTable[base*3+2] equals
			// counters2[base]; row 2 below is always merged. The copy starts at
			// lookupTable[base*3+1] and runs to index 16.
			if(lookupTable[(base * 3) + 2] == counters2[base])
			{
				copyTileRow(grid, base, false);
				System.arraycopy(dayFlagsG, 0, grid, lookupTable[(base * 3) + 1], 16 - lookupTable[(base * 3) + 1]);
				KeyInput.renderSelection(base);
			}
		}
		else
		{
			for(int n = 0; n < dayFlagsH.length; n++)
			{
				dayFlagsH[n] = -1;
			}

			System.arraycopy(picks, 0, dayFlagsH, 0, cardTotal >> 1);

			if(flagK || fontOffset == -1)
			{
			}
			else
			{
				boolean b = false;
				if(dirType == 3)
				{
					b = true;
				}

				if(flagX ^ b)
				{
					dayFlagsH[fontOffset] = cellValue[dirB];
				}
				else
				{
					dayFlagsH[fontOffset] = cellValue[selectedIndex];
				}
			}

			copyTileRow(grid, base, false);
			System.arraycopy(dayFlagsH, 0, grid, lookupTable[(base * 3) + 1], 16 - lookupTable[(base * 3) + 1]);
			KeyInput.renderSelection(base);
		}

		if(flag)
		{
			copyBlock(2, true, which);
		}
	}

	/**
	 * flag2 sets only the sizes and returns before cellTable4 and handleCommand are touched.
	 * cellTable4 becomes 1 only with flagY on and flag off.
	 */
	public static void loadLevel(int level, boolean flag, boolean flag2)
	{
		cardCount = (byte) counters2[level];
		cardTotal = (byte) counters2[level];

		if(!fixedSize)
		{
			gridSize = (byte) (cardCount - 1);
		}

		if(flag2)
		{
			return;
		}

		if(flagY && !flag)
		{
			cellTable4 = 1;
		}
		else
		{
			cellTable4 = 0;
		}

		handleCommand(1, level);
	}

	public static void buildLevelTable(int level, boolean flag, boolean flag2)
	{
		try
		{
			loadLevel(level, flag, flag2);
			// gridSize is set here even when fixedSize is on, because the schedule below needs
			// cardCount - 1 rounds.
			gridSize = (byte) (cardCount - 1);
			adjacency = new byte[gridSize * cardCount];
			bufW = new byte[cardCount];
		}
		catch(Exception ex)
		{
		}

		// round-robin schedule: row idx lists the opponent of idx in each round
		try
		{
			for(int idx = 0; idx < adjacency.length; idx++)
			{
				byte col = (byte)(idx % gridSize);
				if(idx < gridSize)
				{
					adjacency[idx] = (byte)(col + 1);
				}
				else if(idx >= gridSize * gridSize)
				{
					// The last row is built from the others: column gridSize-1 meets card 0, and
					// even columns add gridSize >> 1, so with 4 cards column 0 gives 2 and column
					// 1 gives 1.
					adjacency[idx] = (byte)(col == gridSize - 1 ? 0 : (col >> 1) + 1 + ((col & 1) == 0 ? (gridSize >> 1) : 0));
				}
				else
				{
					int row = idx / gridSize;
					if(col < row - 1)
					{
						adjacency[idx] = (byte)(col + gridSize - row + 1);
					}
					else
					{
						adjacency[idx] = (byte)(col - row + 1);
					}
					// A card that would meet itself meets the last card, gridSize, instead.
					if(adjacency[idx] == row)
					{
						adjacency[idx] = gridSize;
					}
				}
			}
		}
		catch(Exception ex)
		{
		}

		// bit 0x40 marks which side of each pairing comes first
		try
		{
			adjacency[adjacency.length - 1] = 0;
			for(int idx = 0; idx < cardCount; idx++)
			{
				int found = -1;
				outer: for(int c = gridSize - 1; c >= 0; c--)
				{
					byte cell;
					if((cell = (byte)(adjacency[idx * gridSize + c] & 63)) == gridSize)
					{
						found = c;
					}
					if(cell >= idx)
					{
						if((cell == gridSize && (idx & 1) == 0 || (c > found || idx == 0) && (c & 1) == 0 || c < found && idx != 0 && (c & 1) != 0 ? 1 : 0) == 0)
						{
							for(int m = 0; m < gridSize; m++)
							{
								if(adjacency[cell * gridSize + m] == idx)
								{
									adjacency[cell * gridSize + m] = (byte)(adjacency[cell * gridSize + m] | 64);
									continue outer;
								}
							}
						}
						else
						{
							adjacency[idx * gridSize + c] = (byte)(cell | 64);
						}
					}
				}
			}
		}
		catch(Exception ex)
		{
		}
	}

	public static void fillRow(int row, boolean flag)
	{
		// Reads one column of adjacency, shifted by contractCount. Entries whose opponent is lower
		// than the row become -1, so with 4 cards column 0 yields 1, -1, 3, -1 in the low bits;
		// flag inverts bit 64 on the rest.
		int start = (row + contractCount) % gridSize;
		for(int r = 0; r < cardCount; r++)
		{
			bufW[r] = adjacency[start + r * gridSize];
			if((bufW[r] & 63) < r)
			{
				bufW[r] = -1;
			}
			else if(flag)
			{
				if((bufW[r] & 64) == 0)
				{
					bufW[r] = (byte)(bufW[r] | 64);
				}
				else
				{
					bufW[r] = (byte)(bufW[r] & 63);
				}
			}
		}
	}

	/**
	 * Rows are laid end to end in tileValues, and the offset is the sum of the earlier counters2
	 * entries, so with counts 4 and 6, row 2 starts at 10. flag true writes buf into the table;
	 * false reads from it.
	 */
	public static void copyTileRow(short[] buf, int index, boolean flag)
	{
		short offset = 0;

		for(int k = 0; k < index; k++)
		{
			offset += counters2[k];
		}

		for(int k = 0; k < counters2[index]; k++)
		{
			if(flag)
			{
				tileValues[k + offset] = buf[k];
			}
			else
			{
				buf[k] = tileValues[k + offset];
			}
		}
	}

	/**
	 * Block b covers 16 entries from b*16; block 8 covers 32, from 128 to 159.
	 */
	public static void copyTileBlock(short[] buf, int block, boolean flag)
	{
		for(int k = 0; k < (block == 8 ? 32 : 16); k++)
		{
			if(flag)
			{
				codeTableM[k + (block << 4)] = buf[k];
			}
			else
			{
				buf[k] = codeTableM[k + (block << 4)];
			}
		}
	}

	public static void readTileBlock(short[] buf, int block)
	{
		for(int k = 0; k < (block == 8 ? 32 : 16); k++)
		{
			buf[k] = codeTableN[k + (block << 4)];
		}
	}

	/**
	 * First finds the position of the value in tileValues, compared as unsigned, with 0 when it is
	 * absent. That position then becomes the row whose running counters2 total passes it: with
	 * counts 4 and 6, position 7 falls in row 1.
	 */
	public static int findLevelIndex(int value)
	{
		int idx = 0;

		for(int k = 0; k < 260; k++)
		{
			if(value == (tileValues[k] & 0xFFFF))
			{
				idx = k;
				break;
			}
		}

		short sum = 0;

		for(int k = 0; k < 260; k++)
		{
			sum += counters2[k];
			if(sum > idx)
			{
				idx = k;
				break;
			}
		}

		return idx;
	}

	/**
	 * Groups 0 to 4 each cover counters2 entries 2g and 2g+1, and groups from 5 each cover the
	 * single entry g+5, so group 5 starts at entry 10.
	 */
	public static int levelBase(int level)
	{
		if(level >= 5)
		{
			level += 5;
			return groupOffsets[level];
		}
		else
		{
			return groupOffsets[level << 1];
		}
	}

	public static int levelSize(int level)
	{
		int size = 0;

		if(level >= 5)
		{
			size += counters2[level + 5];
		}
		else
		{
			size += counters2[level << 1];
			size += counters2[(level << 1) + 1];
		}

		return size;
	}

	/**
	 * The argument is a tile value passed to findLevelIndex; rows below 10 give their parity, and
	 * later rows give 0.
	 */
	public static int levelParity(int level)
	{
		if(findLevelIndex(level) < 10)
		{
			if(findLevelIndex(level) % 2 == 0)
			{
				return 0;
			}
			else
			{
				return 1;
			}
		}
		else
		{
			return 0;
		}
	}

	/**
	 * Inverts the grouping of levelBase: row 10 gives group 5, and row 7 gives group 3.
	 */
	public static int levelHalf(int level)
	{
		int idx;

		if((idx = findLevelIndex(level)) >= 10)
		{
			return idx - 5;
		}
		else
		{
			return findLevelIndex(level) >> 1;
		}
	}

	/**
	 * Keeps a 4-byte record with settingA, scaleIndex and level; the fourth byte is never set. A
	 * read with no record stored adds one from the current values. Writing replaces record 1.
	 */
	public static void accessSettings(boolean write)
	{
		try
		{
			RecordStore store = RecordStore.openRecordStore(settingsName, true);
			byte[] bs = new byte[4];
			bs[0] = settingA;
			bs[1] = (byte) scaleIndex;
			bs[2] = (byte) GameState.level;

			if(write)
			{
				store.setRecord(1, bs, 0, bs.length);
			}
			else if(store.getNumRecords() > 0)
			{
				store.getRecord(1, bs, 0);
				settingA = bs[0];
				scaleIndex = bs[1];
				GameState.level = bs[2];
			}
			else
			{
				store.addRecord(bs, 0, bs.length);
			}

			store.closeRecordStore();
		}
		catch(Exception ex)
		{
		}
	}

	/**
	 * which 0 handles boards and stats, 1 only boards and 2 only stats; any other value does
	 * nothing except clear saveBuffer.
	 */
	public static void accessRecords(boolean write, int which)
	{
		if(which == 0)
		{
			accessBoards(write);
			accessStats(write);
		}
		else if(which == 1)
		{
			accessBoards(write);
		}
		else if(which == 2)
		{
			accessStats(write);
		}

		saveBuffer = null;
	}

	private static void accessBoards(boolean write)
	{
		try
		{
			RecordStore store = RecordStore.openRecordStore(saveDataKey, true);
			// 14560 bytes hold 7280 shorts, the same as 260 rows of 28.
			saveBuffer = new byte[14560];

			if(write)
			{
				packBoards();
				store.setRecord(1, saveBuffer, 0, 14560);
			}
			else
			{
				// a record of the wrong size is discarded and recreated
				if(store.getNumRecords() > 0 && store.getRecordSize(1) != saveBuffer.length)
				{
					store.closeRecordStore();
					RecordStore.deleteRecordStore(saveDataKey);
					store = RecordStore.openRecordStore(saveDataKey, true);
				}

				// With no usable record, the boards are rebuilt from defaults and saved, so later
				// loads find a record of the right size.
				if(store.getNumRecords() > 0 && store.getRecordSize(1) == saveBuffer.length)
				{
					store.getRecord(1, saveBuffer, 0);
					if(saveBuffer != null)
					{
						if(boards == null)
						{
							GameStateHandler.initSlotGrid();
						}

						int offset = 0;

						for(int r = 0; r < boards.length; r++)
						{
							for(int c = 0; c < boards[r].length; c++)
							{
								boards[r][c] = readShort(saveBuffer, offset);
								offset += 2;
							}
						}
					}
				}
				else
				{
					resetBoards();
					packBoards();
					store.addRecord(saveBuffer, 0, 14560);
				}
			}

			saveBuffer = null;
			store.closeRecordStore();
		}
		catch(Exception ex)
		{
		}
	}

	/**
	 * The read loop and packStats use the same field order: cellFlags, playerX and bonusIds as
	 * shorts, then highScores, current and statValues as ints. Both must change together, and the
	 * whole must fit in 220 bytes.
	 */
	public static void accessStats(boolean write)
	{
		try
		{
			RecordStore store = RecordStore.openRecordStore(title, true);
			saveBuffer = new byte[220];

			if(write)
			{
				packStats();
				store.setRecord(1, saveBuffer, 0, 220);
			}
			else
			{
				// a record of the wrong size is discarded and recreated
				if(store.getNumRecords() > 0 && store.getRecordSize(1) != saveBuffer.length)
				{
					store.closeRecordStore();
					RecordStore.deleteRecordStore(title);
					store = RecordStore.openRecordStore(title, true);
				}

				if(store.getNumRecords() > 0 && store.getRecordSize(1) == saveBuffer.length)
				{
					store.getRecord(1, saveBuffer, 0);
					if(saveBuffer != null)
					{
						int offset = 0;

						for(int k = 0; k < cellFlags.length; k++)
						{
							cellFlags[k] = readShort(saveBuffer, offset);
							offset += 2;
						}

						for(int k = 0; k < playerX.length; k++)
						{
							playerX[k] = readShort(saveBuffer, offset);
							offset += 2;
						}

						for(int k = 0; k < bonusIds.length; k++)
						{
							bonusIds[k] = readShort(saveBuffer, offset);
							offset += 2;
						}

						for(int k = 0; k < highScores.length; k++)
						{
							highScores[k] = readInt(saveBuffer, offset);
							offset += 4;
						}

						current = readInt(saveBuffer, offset);
						offset += 4;

						for(int k = 0; k < statValues.length; k++)
						{
							statValues[k] = readInt(saveBuffer, offset);
							offset += 4;
						}
					}
				}
				else
				{
					// No usable record means defaults from initTables are packed and stored as
					// record 1.
					initTables();
					packStats();
					store.addRecord(saveBuffer, 0, 220);
				}
			}

			saveBuffer = null;
			store.closeRecordStore();
		}
		catch(Exception ex)
		{
		}
	}

	/**
	 * Writes boards row by row, two bytes per entry, in the order the load loop in accessBoards
	 * reads them back; it allocates saveBuffer itself when called on its own.
	 */
	public static void packBoards()
	{
		if(saveBuffer == null)
		{
			saveBuffer = new byte[14560];
		}

		int offset = 0;

		for(int r = 0; r < boards.length; r++)
		{
			for(int c = 0; c < boards[r].length; c++)
			{
				writeShort(saveBuffer, offset, boards[r][c]);
				offset += 2;
			}
		}
	}

	public static void packStats()
	{
		if(saveBuffer == null)
		{
			saveBuffer = new byte[220];
		}

		int offset = 0;

		for(int k = 0; k < cellFlags.length; k++)
		{
			writeShort(saveBuffer, offset, cellFlags[k]);
			offset += 2;
		}

		for(int k = 0; k < playerX.length; k++)
		{
			writeShort(saveBuffer, offset, playerX[k]);
			offset += 2;
		}

		for(int k = 0; k < bonusIds.length; k++)
		{
			writeShort(saveBuffer, offset, bonusIds[k]);
			offset += 2;
		}

		for(int k = 0; k < highScores.length; k++)
		{
			writeInt(saveBuffer, offset, highScores[k]);
			offset += 4;
		}

		writeInt(saveBuffer, offset, current);
		offset += 4;

		for(int k = 0; k < statValues.length; k++)
		{
			writeInt(saveBuffer, offset, statValues[k]);
			offset += 4;
		}
	}

	/**
	 * Replaces the boards with a zeroed array of cellCount rows of 28 before initSlotGrid runs.
	 */
	public static void resetBoards()
	{
		boards = new short[cellCount][28];
		GameStateHandler.initSlotGrid();
	}
}
