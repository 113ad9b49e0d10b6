/**
 * Screen layout positions and sizes, computed once from GameConfig's screen size and available
 * unqualified in any class that implements this interface. Most proportional values scale a
 * coordinate given for a 176-wide or 220-high layout to the real screen, using integer division
 * that rounds down. The rest are fixed pixel offsets from the centre or from an edge.
 */
interface LayoutConstants {
  public static final int screenWidth = GameConfig.screenWidth;
  public static final int screenHeight2 = GameConfig.screenHeight;
  public static final int halfScreenWidth = screenWidth >> 1;
  public static final int baseY = screenHeight2;
  public static final int maxX = screenWidth;
  /**
   * Scaling example: a height of 220 gives 26, and a height of 320 gives 8320 / 220 = 37 after
   * rounding down.
   */
  public static final int lineHeightA = screenHeight2 * 26 / 220;
  public static final int centerX2 = screenWidth >> 1;
  public static final int bottomEdgeY = screenHeight2 - 2;
  public static final int iconSizeA = screenHeight2 * 35 / 220;
  public static final int iconSizeB = screenHeight2 * 91 / 220;
  public static final int halfWidthB = screenWidth >> 1;
  /**
   * A width of 240 gives 1200 / 176 = 6.
   */
  public static final int marginX = screenWidth * 5 / 176;
  public static final int rowYA = screenHeight2 * 75 / 220;
  public static final int rightColumnX = screenWidth * 165 / 176;
  /**
   * Scales with the mean of the screen height and 320: a height of 220 gives 540 * 82 / 2 / 220 =
   * 100.
   */
  public static final int panelY = (320 + screenHeight2) * 82 / 2 / 220;
  public static final int rightEdgeOffset = screenWidth - 177;
  public static final int rowYB = screenHeight2 * 55 / 220;
  public static final int buttonXA = screenWidth * 150 / 176;
  public static final int columnWidth = screenWidth * 43 / 176;
  public static final int itemGapX = screenWidth * 17 / 176;
  /**
   * A height of 220 gives 15 - 2 = 13.
   */
  public static final int topOffsetA = screenHeight2 * 15 / 220 - 2;
  public static final int topOffsetB = screenHeight2 * 106 / 220 + 8;
  /**
   * The first column stays at 66 whatever the screen size, while columnWidth scales; with a width
   * of 176, columnWidth is 43, so columnX1 is 109 and columnX3 is 195.
   */
  public static final int columnX0 = 66;
  public static final int columnX1 = 66 + columnWidth;
  public static final int columnX3 = 66 + 3 * columnWidth;
  public static final int midTopY = (screenHeight2 >> 1) - 6;
  public static final int bottomOffsetA = screenHeight2 - 28;
  public static final int rightInset = screenWidth - 10;
  public static final int bottomOffsetB = screenHeight2 - 26;
  public static final int bottomOffsetC = screenHeight2 - 24 + 1;
  public static final int rightInsetB = screenWidth - 12;
  public static final int rightInsetC = screenWidth - 12;
  public static final int centerLeftX = (screenWidth >> 1) - 24;
  public static final int halfWidthC = screenWidth >> 1;
  public static final int halfWidthD = screenWidth >> 1;
  public static final int rightMarginA = screenWidth - 24;
  public static final int rightInsetD = screenWidth - 10;
  public static final int rightInsetE = screenWidth - 28;
  public static final int rightMarginB = screenWidth - 24;
  /**
   * Works out to screenWidth - 184.
   */
  public static final int farLeftX = rightMarginB - 160;
  public static final int rightMarginC = screenWidth - 120;
  public static final int centerRightX = ((screenWidth + 4) >> 1);
  public static final int halfWidthE = screenWidth >> 1;
  public static final int rightInsetF = screenWidth - 10;
  public static final int rightMarginD = screenWidth - 60;
  public static final int thirdHeight = screenHeight2 / 3;
  public static final int halfWidthF = screenWidth >> 1;
  public static final int halfWidthG = screenWidth >> 1;
  public static final int halfWidthH = screenWidth >> 1;
  public static final int halfWidthI = screenWidth >> 1;
  public static final int leftPanelX = (centerX2 - 40) - 6;
  public static final int halfWidthJ = screenWidth >> 1;
  public static final int centerLeftOffsetX = (screenWidth >> 1) - 100;
  /**
   * Computed from the width: half of it minus a sixteenth, so a width of 240 gives 120 - 15 = 105.
   */
  public static final int centerOffsetY = (screenWidth >> 1)
          - (screenWidth >> 4);
  public static final int sixteenthHeight = screenHeight2 >> 4;
  /**
   * Half of sixteenthHeight, which is height / 32 after two round-downs; a height of 220 gives 13
   * and then 6.
   */
  public static final int eighthHeight = sixteenthHeight >> 1;
  public static final int topInsetY = screenHeight2 - 140;
  public static final int bottomRightX = screenWidth - 20;
  public static final int bottomRightX2 = screenWidth - 20;
  public static final int halfWidthK = screenWidth >> 1;
  public static final int halfWidthL = screenWidth >> 1;
  public static final int rightInsetG = screenWidth - 28;
  public static final int rightInsetH = screenWidth - 28;
  public static final int rightInsetI = screenWidth - 28;
  public static final int rightInsetJ = screenWidth - 60;
  public static final int bottomRowY = screenHeight2 - 32;
  /**
   * Reads GameScreen.fieldHeight, so this value is fixed at whatever that field holds when these
   * constants are initialised.
   */
  public static final int fieldHeightOffset = GameScreen.fieldHeight - 6;
  public static final int bottomRowY2 = screenHeight2 - 28;
  public static final int bottomRowY3 = screenHeight2 - 22;
  public static final int itemWidth = screenWidth * 146 / 176;
  public static final int topRowY = screenHeight2 * 2 / 220 + (36);
  public static final int itemSpacing = screenWidth * 9 / 176;
  public static final int secondRowY = screenHeight2 * 2 / 220 + 18;
  /**
   * A fixed 340 plus a scaled 8/176 of the width.
   */
  public static final int optionX = 340 + screenWidth * 8 / 176;
  public static final int bottomHeightOffset = screenHeight2 - 98 - 20 - 30;
  public static final int smallGapX = screenWidth * 4 / 176;
  public static final int buttonYA = screenHeight2 * 68 / 220;
  public static final int buttonXB = screenWidth * 166 / 176;
  public static final int buttonYB = screenHeight2 * 87 / 220;
  public static final int smallWidth = screenWidth * 36 / 176;
  public static final int buttonYC = screenHeight2 * 41 / 220;
  public static final int buttonYD = screenHeight2 * 114 / 220;
  public static final int buttonYE = screenHeight2 * 139 / 220;
  public static final int buttonWidthA = screenWidth * 48 / 176;
  public static final int buttonYF = screenHeight2 * 148 / 220;
  public static final int buttonXC = screenWidth * 80 / 176;
  public static final int halfWidthM = screenWidth >> 1;
  public static final int bottomOffsetD = screenHeight2 - 50;
  public static final int bottomOffsetE = screenHeight2 - 2;
  public static final int buttonXD = screenWidth * 66 / 176;
  public static final int buttonYG = screenHeight2 * 39 / 220;
  public static final int buttonYH = screenHeight2 * 73 / 220;
  /**
   * Computed from the width; a width of 240 gives 120 - 189 - 6 + 7 - 30 = -98.
   */
  public static final int dialogTopY = screenWidth / 2 - 189 - 6 + 7 - 30;
  public static final int bottomOffsetF = screenHeight2 - 50;
  public static final int rightInsetK = screenWidth - 50;
  public static final int halfWidthN = screenWidth >> 1;
  public static final int halfHeight2 = screenHeight2 >> 1;

  /**
   * Twice the half width is the width rounded down to an even number, so this is a third of that:
   * a width of 240 gives 80.
   */
  public static final int twoThirdsWidthA = (2 * halfWidthN) / 3;
  public static final int twoThirdsWidthB = (2 * halfWidthN) / 3;
  public static final int width = halfWidthN;
  /**
   * A width of 240 gives 160 + 16 = 176.
   */
  public static final int widthPlusGap = ((4 * halfWidthN) / 3) + 16;;
  public static final int menuY = bottomOffsetB - 30;
  /**
   * Left edge of a centred span 420 wide; it is negative on narrower screens, for example a width
   * of 240 gives -180 >> 1 = -90.
   */
  public static final int centerStartX = (screenWidth - 210 * 2) >> 1;
  /**
   * The five dialog x positions sit at -126, -77, -25, +28 and +77 from the centre, each moved 100
   * to the left; a width of 240 gives -106, -57, -5, 48 and 97.
   */
  public static final int dialogXA = screenWidth / 2 - 126 - 100;
  public static final int dialogXB = screenWidth / 2 - 77 - 100;
  public static final int dialogXC = screenWidth / 2 - 25 - 100;
  public static final int dialogXD = screenWidth / 2 + 28 - 100;
  public static final int dialogXE = screenWidth / 2 + 77 - 100;
  
  public static final int rightInsetL = screenWidth - 40 - 6;
  /**
   * Both values come from half the width and lie 120 apart; a width of 240 gives 20 and 140.
   */
  public static final int leftColumnY = halfWidthF - 60 - 40;
  public static final int rightColumnY = halfWidthF + 60 - 40;
  public static final int leftPanelOffsetX = centerX2 - 40;

  public static final int bottomRowOffsetY = screenHeight2 - 46-8;
  public static final int bottomOffsetG = screenHeight2 - 60;

  /**
   * Left edge that centres an item 150 wide; a width of 240 gives 45.
   */
  public static final int centeredX = (screenWidth -150) / 2;
  public static final int bottomOffsetH= LayoutConstants.screenHeight2 - 2-17;
  public static final int IB[] = {64,186,268,194};
  
  public static final short XX_B[] = new short[]{
    178,
    130,
    276
  };
  /**
   * Each entry is the matching XX_B entry plus 194; XX_BBB below uses plus 182.
   */
  public static final short XX_BB[] = new short[]{
    372,
    324,
    470
  };
  public static final short YX_B[] = new short[]{
    20,
    -28,
    118,
  };
  public static final short XX_BBB[] = new short[]{
    360,
    312,
    458
    };
}
