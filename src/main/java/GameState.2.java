/*
 * Holds much of the game's shared state as static fields and fills them in one static initializer,
 * which runs once when the class is first loaded. Other code reads and writes these fields
 * directly, since almost all are public or package-private and none is guarded by a lock. Lookup
 * tables of numeric codes sit beside counters, flags and reusable buffers, and several tables come
 * in pairs or sets of four with matching shapes. The initializer also resets fields declared
 * outside this field list, such as previousMode, speedTable and itemTable.
 */
import java.util.Hashtable;

public class GameState extends GameEngine {

	/**
	 * Each static final field here has no initializer, so Java requires the static block to assign
	 * it exactly once. The reference is then fixed, but any caller can still change the array's
	 * elements.
	 */
	public static final short[][] codeSets;
	public static final byte[][] codeSetSizes;
	public static boolean isReady;
	public static int cursorCol2;
	private static int pendingCount;
	private static boolean textDirty;
	private static int indexT;
	private static int linesPerPage;
	private static int height2;
	public static int selectedIndex2;
	public static String label;
	public static String actionName;
	public static int itemId;
	public static boolean fromStart;
	public static byte[] stepValuesA;
	public static byte[] stepValuesB;
	public static short[] priceCodesA;
	public static short[] priceCodesB;
	public static short[] priceCodesC;
	public static short[] priceCodesD;
	public static String message;
	public static boolean fadeOut;
	public static int columnCount;
	public static int lives;
	public static int coins;
	public static boolean canMove;
	public static boolean busy3;
	public static int speed;
	public static int scrollOffset;
	public static boolean waiting;
	public static int selectedSlot;
	public static byte[] layoutCodes;
	public static boolean paused;
	private static byte direction;
	public static int pageCount;
	public static int pageIndex;
	public static boolean soundOn;
	public static byte[] menuOrder;
	public static byte mode;
	/**
	 * keyCodesA has 18 entries and holds 58 and 26 twice each. B, C and D hold nine entries each,
	 * and 229 appears in both C (index 6) and D (index 7).
	 */
	public static final short[] keyCodesA;
	public static final short[] keyCodesB;
	public static final short[] keyCodesC;
	public static final short[] keyCodesD;
	public static int defaultKeyB;
	public static int defaultKeyC;
	public static String[] labels;
	public static boolean flagC;
	public static int highlightIndex;
	public static boolean flagD;
	public static short[] itemIds;
	public static int itemCursor;
	public static short[] extraIds;
	public static int countK;
	static final int[] rankIconsA;
	static final int[] rankIconsB;
	static final int[] rankCodes;
	static final int[] tierCodes;
	static final int[] tierIndexes;
	static final int[] tierOrder;
	static String[] dateParts;
	public static int[] colorCodesA;
	public static int[] colorCodesB;
	public static int[] colorCodesC;
	public static int[] colorCodesD;
	public static String[] cacheNames;
	public static String[] cacheValues;
	private static int[] difficultyKeys;
	private static boolean confirmShown;
	public static int countQ;
	public static int countR;
	public static int countS;
	public static final short[] kindTableA;
	public static final short[] kindTableB;
	public static final short[] orderTableA;
	public static final short[] orderTableB;
	public static final byte[] bitMasks;
	public static int totalU;
	public static int totalV;
	public static boolean flagH;
	public static int fillW;
	public static int fillX;
	public static byte[] buffer28;
	private static boolean flagI2;
	public static boolean flagI;
	private static int tickA;
	private static int savedScroll;
	public static boolean flagJ;
	private static boolean flagK;
	private static short[] itemOffsets;
	private static short[] rowOffsets;
	private static short[] columnOffsets;
	public static int anchor;
	private static String prefix;
	public static String pendingPlaceholder;
	public static int placeholderIndex;
	public static byte[] slotA;
	public static byte[] slotB;
	public static int pendingSlot;
	static boolean flagN;
	static boolean flagO;
	static int listCount;
	static short[] itemList;
	static int listCapacity;
	static byte[][] grid2;
	public static int repeatCount;
	public static boolean needsRedraw;
	public static final int[] keyIndexes;
	private static boolean flagL;
	private static boolean flagM;
	private static int[] iconSetA;
	private static int[] iconSetB;
	private static int[] iconSetC;
	private static boolean showIcons;
	public static int[] codeIndexes;
	public static boolean flagS3;
	public static int axA;
	public static int axB;
	public static int axC;
	public static int axD;
	private static String emptyText;
	public static int sizeSmall;
	public static int sizeMedium;
	public static int sizeLarge;
	public static int sizeMax;
	public static int sizeMin;
	public static final int[] bitWidths;
	public static final int[] bitValues;
	public static Hashtable cacheTable;
	public static int confirmFlag2;
	public static boolean flagX;
	public static byte[][] packetBuffer;
	public static int countL;
	public static int countM;
	public static int countN;
	public static int indexO;
	public static byte[] scratch;
	public static int countQ2;
	public static int countR2;
	public static String[] textA;
	public static String[] textB;
	static int[] codeSetsA;
	static int[] codeSetsB;
	public static int indexT2;
	public static int animFrame3;
	public static int countV;
	public static int[] limits;
	public static int indexX;
	public static boolean flagA3;
	public static boolean flagB3;
	static String inputText;
	static int indexY;
	static boolean flagC2;
	public static final byte[] maskA;
	public static final byte[] maskB;
	/**
	 * Row lengths are 1 for digits 0 and 1, 5 for digits 7 and 9, and 4 for the rest. Each row
	 * ends with the digit equal to its own index, so the letters come first and the digit last.
	 */
	static final char[][] keypadChars;
	static int stateJ;
	static int stateK;
	static long lastInputTime;
	static boolean flagD2;
	public static final short[] denominationsA;
	public static final short[] denominationsB;
	public static boolean flagE2;
	public static byte[] wordBuffer;
	public static final byte[][] deckTable;
	public static final byte[] stakeCodes;
	public static final byte[] payCodes;
	public static final byte[] oddsCodes;
	public static final int[] rateTable;
	public static final int defaultRate;
	public static int[] weightsA;
	public static int[] weightsB;
	public static int maxValue;
	static int[] idCodes;
	static int bankSlot;
	static int accumulatedScore;
	static int scoreBonus;
	static boolean flagG2;
	static int roundIndex;
	static int roundCount;
	static int betIndex;
	static int betCount;
	static int winIndex;
	static int winCount;
	static short[][] boardA;
	static int[] boardB;
	static short[] historyList;
	static byte codeE;
	static byte codeF;
	static int drawIndex;
	static int drawCount;
	static int[] inputs;
	static int inputIndex;
	static int inputCount;
	static int resultIndex;
	static int resultCount;
	public static boolean flagH2;
	public static boolean flagI3;
	static StringBuffer builder;
	public static boolean flagJ2;
	public static final byte[][] cardSlots;
	private static int frameTick;
	private static int frameCount;
	public static int pendingAction;

	static {
		int[] rowPositions = { 283, 278, 272, 266 };
		// columnWidths and columnHeights both have ten entries, so one index picks a matching
		// width and height.
		int[] columnWidths = { 82, 82, 82, 87, 62, 52, 88, 42, 42, 22 };
		int[] columnHeights = { 15, 15, 15, 10, 10, 10, 10, 9, 9, 10 };
		// codeSets has 22 rows of varying length, and rows 10, 19 and 20 are empty. Some rows hold
		// -1 among the codes, and codes can repeat within a row: row 0 holds both 97 and 883
		// twice.
		codeSets = new short[][] {
				new short[] { 37, 38, 80, 40, 41, 97, 181, 178, 179, 182, -1, 42, 43, 44, 45, 97, 753, 754, 833, 883, 892, 883 },
				new short[] { 46, 47, 48, 49, 50, 51, 52, 53, 88, 54, 55, 96 },
				new short[] { 47, 54, 55, 40, 41, 60, 56, 57, 58, 59, 40, 60 },
				new short[] { 61, 478, 479, 480, 481, 482, 484, -1, 62, -1 },
				new short[] { 63, 478, 479, 481, 482, 47, 480, 481, 821, 821, 822, 820, 823 },
				new short[] { 224, 64, 65, 66, 820, 820, 60, 98, 99, 100, -1, 820, 102, 83, 66 },
				new short[] { 69, 70, 71, 72, 110, 70, 73, 69, 74 },
				new short[] { 75, 80, 76, 82, 81 },
				new short[] { 42, 207, 77, 78, 79, 83, -1, 818, 816, 817, 819 },
				new short[] { 178, 61, 84 }, new short[0], new short[] { 821, 47, 85, 86, 87 },
				new short[] { 67, 88, 54, 55 }, new short[] { 820, 54, 55 },
				new short[] { 114, 447, 70, 64, 64, 54, 55, 97, 97, 89, 64, 453 },
				new short[] { 824, 102, 70, 73, 64, 99, 90, 91, 92, 55, 64, 64, 93, 94, 95, 97, 89, 96, 100, 98, 103, 104, 98 },
				new short[] { 54, 105, 54, 105, -1 }, new short[] { 106, 107, 110, 111 },
				new short[] { 880, 481, 482, 480, 178, 112, 47, 478, 480, 113, 484 }, new short[0], new short[0],
				new short[] { 1051, 1084, 1071, 982, 1004, 962, 1037 }
		};
		// codeSetSizes also has 22 rows, empty at the same indexes 10, 19 and 20, and every entry
		// lies between 0 and 3. Row lengths do not always match codeSets, though: row 1 has 15
		// entries here against 12 there, so an index valid in one row is not always valid in the
		// matching row of the other.
		codeSetSizes = new byte[][] {
				new byte[] { 0, 1, 3, 0, 3, 3, 2, 1, 1, 0, 3, 0, 1, 1, 0, 3, 0, 3, 3, 2, 2, 2 },
				new byte[] { 3, 2, 0, 0, 1, 2, 1, 2, 3, 3, 1, 0, 3, 1, 2 },
				new byte[] { 3, 3, 1, 3, 3, 1, 3, 1, 0, 1, 3, 1 },
				new byte[] { 3, 3, 1, 1, 2, 1, 1, 2, 1, 2 },
				new byte[] { 3, 3, 1, 1, 0, 0, 0, 0, 3, 3, 3, 3, 3 },
				new byte[] { 3, 3, 2, 3, 3, 3, 1, 3, 2, 3, 3, 3, 3, 3, 3 },
				new byte[] { 3, 3, 3, 3, 2, 3, 2, 3, 3 }, new byte[] { 3, 1, 2, 2, 1 },
				new byte[] { 3, 1, 1, 2, 2, 2, 2, 3, 3, 2, 2 }, new byte[] { 1, 3, 2, 2 },
				new byte[0], new byte[] { 3, 2, 3, 3, 1 }, new byte[] { 3, 3, 3, 1 }, new byte[] { 3, 3, 1, 3 },
				new byte[] { 3, 3, 3, 1, 2, 3, 1, 2, 3, 3, 3, 0 },
				new byte[] { 3, 3, 3, 3, 3, 2, 3, 3, 3, 0, 3, 3, 1, 3, 3, 3, 1, 0, 3, 2, 0, 3, 1 },
				new byte[] { 3, 1, 2, 1, 2 }, new byte[] { 1, 2, 1, 1, 2, 2 },
				new byte[] { 1, 0, 1, 1, 1, 0, 0, 1, 0, 1, 1 }, new byte[0], new byte[0],
				new byte[] { 3, 3, 3, 3, 3, 3 }
		};
		int[] titleIds = { 115, 116, 117, 118, 119 };
		// The false, 0 and null assignments in this block equal Java's defaults for static fields,
		// because these fields have no initializers on their declarations. The values that differ
		// from the defaults, such as textDirty, linesPerPage and the -1 indexes, are the ones that
		// set real starting state.
		isReady = false;
		cursorCol2 = 0;
		int[] tabIds = { 157, 158, 159, 160, 161, 300, 304, 303 };
		pendingCount = 0;
		textDirty = true;
		indexT = 0;
		linesPerPage = 12;
		height2 = 25;
		// selectedIndex2, itemId and the other index fields set to -1 in this block start outside
		// every array's index range, whereas the counters beside them start at 0.
		selectedIndex2 = -1;
		label = "";
		actionName = null;
		itemId = -1;
		int[] frameColors = { 4412527, 2832462, 4735855, 3156814, 6177647, 4270926, 7291754, 5122889, 7291732, 5122871, 2435892,
				9942719, 7302723, 5129003, 5795651, 4673067, 4550467, 9424996, 4419434, 2838077, 7381210, 11591905 };
		int[] panelColors = { 4412527, 4735855, 6177647, 7291754, 7291732, 2435892, 7302723, 5795651, 4550467, 4419434 };
		fromStart = false;
		// stepValuesB is stepValuesA without its last entry, 1. Both start with -1 followed by the
		// descending values 10, 6 and 3.
		stepValuesA = new byte[] { -1, 10, 6, 3, 1 };
		stepValuesB = new byte[] { -1, 10, 6, 3 };
		// priceCodesA, C and D all end in 255. C and D differ only in their first code, 640
		// against 641, and share 193 to 196 in the middle.
		priceCodesA = new short[] { 187, 188, 189, 190, 255 };
		priceCodesB = new short[] { 191, 188, 189, 192 };
		priceCodesC = new short[] { 640, 193, 194, 195, 196, 255 };
		priceCodesD = new short[] { 641, 193, 194, 195, 196, 255 };
		int[] optionIds = { 217, 218, 219, 220 };
		message = null;
		fadeOut = false;
		columnCount = 0;
		lives = 0;
		coins = 0;
		canMove = true;
		busy3 = false;
		speed = 1;
		scrollOffset = 0;
		waiting = false;
		selectedSlot = -1;
		layoutCodes = new byte[] { 2, -1, 3, 0, -2, -1, -1, 1, 0, 1, -3, 8, 0, 20, 5, -1, 4, -1, 6, -1, 7 };
		paused = false;
		direction = 0;
		pageCount = 1;
		pageIndex = 0;
		soundOn = true;
		// menuOrder holds each of 1 to 8 exactly once, so it is a reordering of eight positions.
		// For example, 1 sits at index 5.
		menuOrder = new byte[] { 5, 2, 3, 4, 6, 1, 7, 8 };
		mode = 0;
		keyCodesA = new short[] { 58, 58, 106, 26, 26, 45, 90, 42, 21, 23, 12, 76, 24, 95, 85, 97, 70, 121 };
		keyCodesB = new short[] { 223, 60, 63, 83, 42, 69, 178, 962, 56 };
		keyCodesC = new short[] { 225, 889, 226, 886, 228, 227, 229, 1070, 230 };
		keyCodesD = new short[] { 1097, 1101, 1094, 1096, 1100, 1095, 1102, 229, 1098 };
		// These reads pick up 223 and 225 and depend on keyCodesB and keyCodesC being assigned on
		// the lines above. Moved earlier, they would not compile, because a blank final cannot be
		// read before it is definitely assigned.
		defaultKeyB = keyCodesB[0];
		defaultKeyC = keyCodesC[0];
		labels = new String[8];
		flagC = false;
		byte[] slotOrder = { 2, 3, 1, 8, 4, 5, 6, 7 };
		highlightIndex = -1;
		flagD = false;
		itemIds = new short[] { 63, 239, 11, 12 };
		itemCursor = 0;
		extraIds = new short[] { 241, 242, 243, 244, 245 };
		short[] choiceIds = { 217, 218, 220 };
		byte[] choiceSizes = { 2, 2, 5 };
		countK = 0;
		int[] countdown = { 3, 2, 1 };
		rankIconsA = new int[] { 274, 275, 276, 277, 278 };
		rankIconsB = new int[] { 279, 280, 281, 282, 283 };
		rankCodes = new int[] { 285, 286, 288, 678, 678 };
		tierCodes = new int[] { 290, 291, 292 };
		tierIndexes = new int[] { 293, 294, 295, 651, 650, 296, 297, 298, 299 };
		tierOrder = new int[] { 160, 158, 159, 300, 157, 161, 301, 302, 303, 304, 305, 306, 307, 308, 309, 769 };
		int[] scoreSteps = { 500, 400, 300, 200, 150, 100, 10, 50 };
		dateParts = new String[] { "", "", "1970", "01", "01", "00", "", "" };
		int[] toggleIds = { 310, 311 };
		colorCodesA = new int[] { 233, 234, 235, 312 };
		colorCodesB = new int[] { 313, 314, 315, 316 };
		colorCodesC = new int[] { 255, 317 };
		colorCodesD = new int[] { 627, 217, 218, 220 };
		cacheNames = new String[16];
		cacheValues = new String[8];
		int[] settingDefaults = { 1, 15, 0, 2 };
		int[] settingIds = { 1075, 319, 320, 321 };
		difficultyKeys = new int[] { 13, 755, 756, 14 };
		confirmShown = false;
		countQ = 0;
		countR = 0;
		countS = 0;
		short[] kindIdsA = { 333, 948, 340, 7, 338, 808, 809, 806, 644, 9, 335, 337, 645, 333, 334, 807, 810 };
		short[] kindIdsB = { 333, 948, 7, 367, 808, 809, 806, 811, 644, 9, 335, 337, 812, 333, 334, 807, 810 };
		// kindTableA and kindTableB each hold 17 codes, the same count as orderTableA and
		// orderTableB. The two kind tables match in their first two positions, in positions 8 to
		// 11 (644, 9, 335, 337) and in their last four positions, and differ elsewhere.
		kindTableA = new short[] { 339, 948, 340, 7, 338, 808, 809, 806, 644, 9, 335, 337, 645, 333, 334, 807, 810 };
		kindTableB = new short[] { 339, 948, 7, 367, 808, 809, 806, 811, 644, 9, 335, 337, 812, 333, 334, 807, 810 };
		// orderTableA holds 17 distinct values from 2 to 23, and orderTableB holds 17 distinct
		// values from 2 to 26. Index i of each order table sits at the same position as index i of
		// the kind table with the same letter.
		orderTableA = new short[] { 18, 22, 13, 21, 11, 17, 19, 15, 14, 23, 4, 6, 10, 2, 3, 16, 20 };
		orderTableB = new short[] { 18, 22, 21, 24, 17, 19, 15, 25, 14, 23, 4, 6, 26, 2, 3, 16, 20 };
		short[] statIds = { 341, 342, 343, 344, 345, 346, 347, 348 };
		short[] infoIds = { 351, 340, 352, 353, 648 };
		short[] helpIds = { 354, 351, 355, 356, 357, 191 };
		short[] confirmIds = { 627, 217, 218 };
		// bitMasks is ascending, but not every entry is a single bit. 6, 10, 12, 24 and 40 each
		// combine two bits; for example, 6 is 4 | 2.
		bitMasks = new byte[] { 1, 2, 4, 6, 8, 10, 12, 16, 24, 32, 40 };
		short[] iconX = { 5, 52, 69, 109, 81, 122 };
		short[] iconWidths = { 41, 12, 12, 20, 12, 12 };
		totalU = 0;
		totalV = 0;
		flagH = false;
		fillW = 0;
		fillX = 0;
		buffer28 = new byte[28];
		flagI2 = false;
		flagI = false;
		int[] barRgb = { 145, 208, 3 };
		int[] barRgbLight = { 217, 255, 185 };
		int[] barRgbDark = { 84, 84, 84 };
		int[] barRgbMid = { 150, 150, 150 };
		// These eight offsets step down to 0, up to 4 and back down. Walking them with wrap-around
		// changes the value by exactly 1 each step, including the wrap from the last entry, 3,
		// back to the first, 2.
		byte[] bounceOffsets = { 2, 1, 0, 1, 2, 3, 4, 3 };
		tickA = 0;
		savedScroll = 0;
		flagJ = false;
		flagK = false;
		short[] itemHeights = { 7, 7, 7 };
		itemOffsets = new short[] { 44, 32, 56 };
		rowOffsets = new short[] { 126, 114, 138 };
		short[] rowShifts = { 10, -2, 22 };
		columnOffsets = new short[] { 109, 97, 121 };
		anchor = -1;
		prefix = "";
		pendingPlaceholder = null;
		placeholderIndex = -1;
		int[] levelSlots = { 5, 6, 7, 8, 9, 11, 11, 11, 11 };
		int[] menuTextIds = { 395, 396, 397, 398, 807, 806, 855, 856, 399, 7, 6, 400, 401 };
		int[] shopTextIds = { 849, 403, 850, 404 };
		int[] storeTextIds = { 849, 210, 851, 405, 852, 853, 854 };
		int[] tradeTextIds = { 857, 351, 858 };
		int[] sellTextIds = { 859, 351, 860 };
		int[] buyTextIds = { 408, 351, 402 };
		int[] resultTextIds = { 861, 862 };
		int[] optionTextIds = { 332, 395, 396, 397, 845, 406, 340, 652, 407, 846, 647, 847, 848 };
		int[] optionTargets = { 11, -1, 6, 7, -1, 13, 16, 14, 15, -1, -1, -1, -1 };
		int[] rewardTextIds = { 849, 863, 864 };
		int[] bonusTextIds = { 849, 865, 866, 405 };
		// slotA and slotB are separate 116-byte arrays, zero-filled by Java when created.
		slotA = new byte[116];
		slotB = new byte[116];
		pendingSlot = -1;
		int[] slotWeights = { 1, 1, 1, 1 };
		flagN = false;
		flagO = false;
		listCount = 0;
		int[] pauseTextIds = { 679, 351, 375, 377 };
		int[] pauseTargets = { 4, 0, 1, 3 };
		int[] helpTextIds = { 10, 371, 459, 460, 365, 454, 455, 456, 457, 458, 459, 460 };
		int[] aboutTextIds = { 679, 388, 793, 794, 795, 796, 797, 798, 373, 800, 801, 802, 803, 804, 805 };
		int[] exitTextIds = { 839, 840, 841 };
		// itemList has room for 100 shorts, while listCapacity starts at 10 and listCount at 0.
		// Nothing in this block ties the three together.
		itemList = new short[100];
		listCapacity = 10;
		grid2 = new byte[10][20];
		repeatCount = 1;
		needsRedraw = true;
		// keyIndexes holds the same eight values, in the same order, as the local tabIds array
		// near the top of this block.
		keyIndexes = new int[] { 157, 158, 159, 160, 161, 300, 304, 303 };
		flagL = false;
		flagM = true;
		// iconSetB is iconSetA with 1072 put in front, so B[i + 1] equals A[i]; for example, B[1]
		// and A[0] are both 476. iconSetC shares only its last six codes, 478 through 182, with
		// both.
		iconSetA = new int[] { 476, 478, 479, 484, 485, 56, 182 };
		iconSetB = new int[] { 1072, 476, 478, 479, 484, 485, 56, 182 };
		iconSetC = new int[] { 691, 477, 478, 479, 484, 485, 56, 182 };
		showIcons = true;
		codeIndexes = new int[] { 293, 294, 817 };
		flagS3 = false;
		axA = 0;
		axB = 0;
		axC = 0;
		axD = 0;
		emptyText = "";
		sizeSmall = 1;
		sizeMedium = 2;
		sizeLarge = 4;
		sizeMax = 5;
		sizeMin = 0;
		bitWidths = new int[] { 31, 31, 28, 29, 24, 27, 16, 23, 0, 15 };
		// bitValues holds the powers of two from 1 to 16, so bitValues[k] equals 1 << k for k from
		// 0 to 4.
		bitValues = new int[] { 1, 2, 4, 8, 16 };
		short[] shakeOffsets = { 10, -5, 12, 5, 16, 8, 18, 0 };
		// Hashtable is synchronized and throws NullPointerException on a null key or value, so
		// every key and value put into cacheTable must be non-null.
		cacheTable = new Hashtable();
		confirmFlag2 = -1;
		flagX = true;
		// packetBuffer is 50 rows of 27 bytes, all zero at start. Each row is its own array, so a
		// row can be replaced whole without touching the others.
		packetBuffer = new byte[50][27];
		countL = 0;
		countM = 0;
		countN = 0;
		indexO = -1;
		(new byte[1])[0] = 0;
		// Each range starts one past the previous range's end, so together they cover 0 to 56 with
		// no gaps or overlaps.
		int[][] levelRanges = { { 0, 15 }, { 16, 20 }, { 21, 25 }, { 26, 30 }, { 31, 56 } };
		int[] percentSteps = { 65, 70, 75, 80, 85, 99 };
		scratch = new byte[50];
		countQ2 = 0;
		countR2 = 0;
		textA = new String[20];
		textB = new String[20];
		codeSetsA = new int[] { 501, 502, 503 };
		codeSetsB = new int[] { 504, 505, 506, 507, 505, 508, 509, 505, 510 };
		indexT2 = -1;
		animFrame3 = -1;
		countV = 0;
		limits = new int[] { 723, 522 };
		indexX = 0;
		flagA3 = true;
		flagB3 = true;
		inputText = "";
		indexY = 0;
		flagC2 = false;
		(new int[1])[0] = 83;
		// maskA holds the single bits 16 down to 2, and maskB holds the same bits with 32 in
		// front, so maskB[i + 1] equals maskA[i].
		maskA = new byte[] { 16, 8, 4, 2 };
		maskB = new byte[] { 32, 16, 8, 4, 2 };
		// letters reachable from each keypad digit, in cycling order
		keypadChars = new char[][] { { '0' }, { '1' }, { 'A', 'B', 'C', '2' }, { 'D', 'E', 'F', '3' }, { 'G', 'H', 'I', '4' },
				{ 'J', 'K', 'L', '5' }, { 'M', 'N', 'O', '6' }, { 'P', 'Q', 'R', 'S', '7' }, { 'T', 'U', 'V', '8' },
				{ 'W', 'X', 'Y', 'Z', '9' } };
		stateJ = 0;
		stateK = 0;
		// This time is taken once, at class load. The first gap measured from lastInputTime
		// therefore counts from class initialization, not from any input.
		lastInputTime = System.currentTimeMillis();
		flagD2 = false;
		// Both denomination tables have nine ascending entries. The largest, 10000, still fits in
		// a short, whose maximum is 32767.
		denominationsA = new short[] { 1, 2, 5, 10, 25, 100, 250, 500, 1000 };
		denominationsB = new short[] { 1, 3, 10, 25, 100, 500, 2000, 5000, 10000 };
		flagE2 = false;
		wordBuffer = new byte[45];
		deckTable = new byte[][] { { 3, 2, 1 }, { 2, 1, 1 }, { 3, 1, 0 } };
		stakeCodes = new byte[] { 5, 15, 30, 40 };
		payCodes = new byte[] { 25, 30, 35, 40, 45, 50 };
		oddsCodes = new byte[] { 15, 20, 25, 35, 40 };
		rateTable = new int[] { 17, 34, 50 };
		// defaultRate reads rateTable[1], which is 34. weightsB then copies that 34 into all five
		// slots, while weightsA starts as five 1s.
		defaultRate = rateTable[1];
		weightsA = new int[] { 1, 1, 1, 1, 1 };
		weightsB = new int[] { rateTable[1], rateTable[1], rateTable[1], rateTable[1], rateTable[1] };
		maxValue = 100000;
		idCodes = new int[] { 735, 736, 155 };
		bankSlot = 0;
		accumulatedScore = 0;
		scoreBonus = 0;
		flagG2 = false;
		roundIndex = 0;
		roundCount = 0;
		betIndex = 0;
		betCount = 0;
		winIndex = 0;
		winCount = 0;
		boardA = new short[2][13];
		boardB = new int[20];
		historyList = new short[10];
		codeE = 0;
		codeF = 0;
		drawIndex = 0;
		drawCount = 0;
		inputs = new int[3];
		inputIndex = 0;
		inputCount = 0;
		resultIndex = 0;
		resultCount = 0;
		flagH2 = false;
		flagI3 = false;
		builder = new StringBuffer();
		flagJ2 = false;
		// cardSlots has 22 rows of one or two entries, with values from 0 to 13. Neighbouring rows
		// often repeat a value; rows 2 to 4, for example, all hold 1.
		cardSlots = new byte[][] { { 0 }, { 2, 4 }, { 1 }, { 1 }, { 1 }, { 3, 5 }, { 6 }, { 6 }, { 6 }, { 8 }, { 7 }, { 7 }, { 7 }, { 9 }, { 11 }, { 10 },
				{ 10 }, { 10 }, { 12 }, { 13 }, { 13 }, { 13 } };
		byte[][] cardOrderA = { { 11, 12, 10, 7, 9, 8, 6 }, { 11, 12, 10, 7, 9, 8, 6 } };
		byte[][] cardOrderB = { { 9, 7, 8, 12, 11, 10, 13 }, { 9, 8, 7, 6, 2, 3, 1 } };
		byte[][] cardOrderC = { { 12, 11, 10, 13 }, { 6, 3, 2, 1 } };
		frameTick = 0;
		frameCount = 0;
		pendingAction = 0;
		// previousMode and nextMode both start at 1, so they compare equal until one of them
		// changes.
		previousMode = 1;
		nextMode = 1;
		// After the leading 0, speedTable doubles at each step: 15, 30, 60, 120.
		speedTable = new int[] { 0, 15, 30, 60, 120 };
		refreshEnabled = true;
		lastUpdateTime = 0L;
		noticeType = 0;
		noticeLevel = 0;
		noticeValue = 0;
		// playerNames and nameOffsets share the same 2 by 3 shape, so one pair of indexes
		// addresses both. The names start as null and the offsets as 0.
		playerNames = new String[2][3];
		nameOffsets = new byte[2][3];
		leftFlag = 0;
		rightFlag = 0;
		textCursor = 0;
		textVisible = true;
		scratchBuffer = new StringBuffer();
		int[] bonusLimits = { 20, 50 };
		int[] keyCodes = { 256, 260, 261, 259, 257, 258, 263, 264, 262, 265, 512, 513, 514, 517, 515, 518, 516, 519, 520,
				521, 522, 523, 524, 1024, 1025, 1030, 1026, 1027, 1028, 1029, 1030, 1037, 8193, 8199, 65536, 65537,
				65538, 65539, 65540, 1048579 };
		eventCodes = new int[] { 32, 34, 35, 36, 45, 46, 37, 47, 43, 44, 39, 40, 48, 49, 51, 52, 53, 133, 136, 1030, 2049, 2050,
				2051, 2052, 2053, 2054, 2055, 4096, 4097, 4098, 4099, 4100, 8192, 8194, 8195, 8196, 8197, 8193, 8203,
				16384, 8388612, 67 };
		short[] packSizes = { 10, 25, 50, 100 };
		int[] packAmounts = { 5000, 12000, 25000, 50000 };
		String[] priceTagsA = { "0.99", "1.99", "2.99", "4.99" };
		String[] priceTagsB = { "0.99", "1.99", "2.99", "4.99" };
		// itemTable is laid out in 17 triples, and the first value of each triple equals its
		// triple number from 0 to 16, so triple k begins at index 3k. For example, index 21 holds
		// 7, followed by 1023 and 10.
		itemTable = new short[] { 0, 1005, 5, 1, 1007, 5, 2, 1009, 3, 3, 1011, 5, 4, 1013, 5, 5, 1025, 3, 6, 1021, 3, 7, 1023,
				10, 8, 1079, 5, 9, 1019, 3, 10, 1077, 5, 11, 1054, 10, 12, 1056, 30, 13, 1058, 30, 14, 1060, 30, 15,
				1062, 30, 16, 1091, 200 };
		// itemListSpecial lists all triple numbers from 0 to 16. itemListRare (0 to 10) and
		// itemListDefault (11 to 16) split that same range in two without overlap.
		itemListSpecial = new byte[] { 0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16 };
		itemListRare = new byte[] { 0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10 };
		itemListDefault = new byte[] { 11, 12, 13, 14, 15, 16 };
		recordBuffer = new byte[61];
		gold = 0;
		savedLevel = 0;
		selectedItem = -1;
		itemCount = 0;
		itemOffset = 0;
		itemFlags = new byte[3];
		// multiplier starts at 1 rather than 0, unlike the counters reset beside it, so
		// multiplying by it leaves the other factor unchanged.
		multiplier = 1;
		isLocked = false;
	}
}
