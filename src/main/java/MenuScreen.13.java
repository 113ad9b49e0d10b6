/*
 * Draws and runs one frame of a family of menu screens selected by screenState. updateScreen4
 * first decides which screen regions must be repainted, then switches on the state to draw a squad
 * list, a confirmation dialog, item and card detail panels or a numeric entry form, and to react
 * to keys and pointer releases. Screens change only through onCommand with a new state code.
 * previousScreen, savedCommand, actionMode, currentItem and the confirmOpen, busy and
 * backRequested flags carry context between frames, so a later screen knows where to return and
 * which dialog to show.
 */
import java.util.Hashtable;

public final class MenuScreen extends GameCanvas {

	private static short[][] shortTable;
	/**
	 * Current state code: the switch in updateScreen4 dispatches on it, and drawItemDetail uses it
	 * to choose between two input modes by comparing it with 129.
	 */
	public static int screenState;
	/**
	 * State code that the back actions hand to onCommand. drawItemDetail swaps in savedCommand
	 * when it holds 0x4000004.
	 */
	static int previousScreen;
	private static boolean stateFlag;
	public static boolean busy;
	public static boolean confirmOpen;
	public static boolean backRequested;
	private static boolean dateShown;
	/**
	 * Index returned by drawChoice in a confirm dialog. 0 applies the action in state 1048580 or
	 * returns in drawItemDetail, and it is reset to 1 when the dialog closes.
	 */
	public static int choice;
	public static int levelCount;
	private static short[] altLabelKeys;
	private static int blankCount;
	/**
	 * Bit value 8 is ORed in whenever a dialog in this code is dismissed; the other bits are not
	 * touched here.
	 */
	public static byte dirtyFlags;
	public static boolean confirmReleased;
	private static short[] labelIds5;
	private static int actionMode;
	/**
	 * One-shot flag: the default branch of state 1048585 clears it and then picks command 1031
	 * instead of 1033.
	 */
	private static boolean badgeAwarded;
	/**
	 * Last previousScreen seen by drawItemDetail that was not 0x4000004, restored on the back key.
	 */
	private static int savedCommand;
	/**
	 * Filled by state 1048579 with at most 100 entries, so it must hold at least 100 shorts. Only
	 * the first itemCount3 entries are valid.
	 */
	static short[] candidateUnits;
	static int itemCount3;
	private static int listCursor;
	private static int pageNumber;
	/**
	 * Last pageNumber that state 1048586 fully repainted, so a full-screen repaint happens once
	 * per page change rather than every frame.
	 */
	private static int shownScreen;
	private static int cardIndex;
	private static byte[][] cardData;
	private static int cardCount;
	private static int currentItem;
	/**
	 * Frame counter seen with values 0 to 3. A 3 becomes 1 and a 2 becomes 0, each consuming a
	 * frame, and team selection is accepted only while it is 1.
	 */
	private static int blinkCounter2;
	private static Hashtable recordCache;
	public static int recordTotal;
	/**
	 * Byte record shown by state 1048590: an int at offset 5 is the displayed amount, and byte 20
	 * is cleared before the entry is dispatched.
	 */
	private static byte[] currentRecord;
	/**
	 * Read only in state 1048580: 0 makes viewedTeam follow lastCardIndex, 1 clears viewedTeam to
	 * -1.
	 */
	private static byte inputMode;
	/**
	 * -1 means no card index, which disables the inputMode override in state 1048580.
	 */
	public static int lastCardIndex;

    /**
     * Called once per frame. The repaint requests must come before the switch, because the switch
     * draws into the areas just marked.
     */
    private static void updateScreen4() {
        // States 1048579 and 1048586 repaint only selected areas and skip checkPendingInput; every
        // other state goes through the else branch.
        if (screenState == 1048579 || screenState == 1048586) {
            if (screenState == 1048579
                    && (GameCanvas.isKeyPressed(64) || GameCanvas.isKeyPressed(4))) {
                // The strip is repainted only in frames where key mask 64 or 4 is pressed.
                Painter.repaintArea(8, 36, 320, 14);
            }
            if (screenState == 1048586 && pageNumber != shownScreen) {
                Painter.repaintArea(0, 0, 320, 240);
                shownScreen = pageNumber;
            }
        }
        else {
            // These states set fullRedraw, and some of them also queue a specific rectangle below.
            if (screenState == 1048577
                    || screenState == 1048584
                    || screenState == 1048589
                    || screenState == 1048583
                    || screenState == 1048588
                    || screenState == 1048590
                    || screenState == 1048582) {
                GameCanvas.fullRedraw = true;
            }
            if (screenState == 1048583 || screenState == 1048588) {
                Painter.repaintArea(26, 128, 320, 82);
            }
            if (screenState == 1048584 || screenState == 1048589) {
                // The top edge is 135 for state 1048584 and 140 for state 1048589, with the same
                // height of 123.
                Painter.repaintArea(20, 142 - (screenState == 1048584 ? 7 : 2), 300, 123);
            }
            if (screenState == 1048590) {
                Painter.repaintArea(20, 130, 307, 30);
            }
            checkPendingInput();
        }
        switch (screenState) {
            case 1048579: {
                // updateItemMenu runs every frame, before the counter steps below can return
                // early.
                updateItemMenu(GameCanvas.teamIds);
                // Values 3 and 2 each use up one frame. Only a counter of 1 lets the selection
                // below be accepted.
                if (blinkCounter2 == 3) {
                    blinkCounter2 = 1;
                    return;
                }
                if (blinkCounter2 == 2) {
                    blinkCounter2 = 0;
                    return;
                }
                // Entering a team's list needs key mask 8448, a cursor team other than ownTeam,
                // and the counter at 1.
                if (GameCanvas.isKeyPressed(8448)
                        && GameCanvas.ownTeam != GameCanvas.teamIds[GameCanvas.teamCursor]
                        && blinkCounter2 == 1) {
                    GameCanvas.viewedTeam = GameCanvas.teamIds[GameCanvas.teamCursor];
                    short species = GameCanvas.teamIds[GameCanvas.teamCursor];
                    int count = 0;
                    // Builds candidateUnits from the squad of the cursor team, skipping -1 slots.
                    for (int i1 = 0; i1 < GameCanvas.squadSize(species); i1++) {
                        int v;
                        if ((v = GameCanvas.squadPlayer(species, i1)) != -1) {
                            // Entries with bit 32768 set are left out; for example v = 32773 is
                            // skipped, while v = 5 is kept.
                            boolean hidden = (32768 & v) != 0;
                            if (!hidden) {
                                candidateUnits[count] = (short) v;
                                count++;
                                // Stops at 100 kept entries, even if the squad holds more.
                                if (count >= 100) {
                                    break;
                                }
                            }
                        }
                    }
                    itemCount3 = count;
                    // The cursor is reset before switching to the list state, so a shorter new
                    // list is never indexed past its end.
                    listCursor = 0;
                    onCommand(1048580);
                    return;
                }
                if (GameCanvas.isKeyPressed(4096)) {
                    blinkCounter2 = 0;
                    onCommand(1037);
                    GameCanvas.teamCursor = 0;
                    return;
                }
                break;
            }
            case 1048580: {
                // Applies only when hasPendingCard is false and lastCardIndex is set; inputMode
                // then chooses between following the card and clearing viewedTeam.
                if (!hasPendingCard() && lastCardIndex != -1 && inputMode == 0) {
                    GameCanvas.viewedTeam = lastCardIndex;
                }
                else if (!hasPendingCard() && lastCardIndex != -1 && inputMode == 1) {
                    GameCanvas.viewedTeam = -1;
                }
                // While the dialog is open, the frame returns here, so list navigation and the key
                // checks below are suspended.
                if (confirmOpen) {
                    showMessage(393, -1, 2);
                    if ((GameCanvas.menuChoice = GameCanvas.drawChoice(193, 120, 14, 120, GameCanvas.buttonY, 40)) >= 0) {
                        choice = GameCanvas.menuChoice;
                        confirmReleased = true;
                    }
                    // A release on a new listIndex only records it. A second release on the same
                    // index commits the choice, so two taps on one row are needed.
                    if (GameCanvas.menuChoice >= 0 && GameCanvas.listIndex != GameCanvas.lastListIndex && GameCanvas.pointerReleased) {
                        GameCanvas.lastListIndex = GameCanvas.listIndex;
                        return;
                    }
                    else if  (GameCanvas.menuChoice >= 0 && GameCanvas.listIndex == GameCanvas.lastListIndex && GameCanvas.pointerReleased) {
                        // Choice 0 applies the action to the player at listIndex of viewedTeam;
                        // any other choice just closes the dialog.
                        if (choice == 0) {
                            GameCanvas.applyPlayerAction(GameCanvas.squadPlayer(GameCanvas.viewedTeam, GameCanvas.listIndex));
                        }
                        confirmOpen=false;
                        choice=1;
                        dirtyFlags = (byte)(((int) dirtyFlags) | 8);
                    }
                    return;
                }
                if (updateScreen(GameCanvas.viewedTeam)) {
                    if (GameCanvas.isKeyPressed(8448)) {
                                        // actionMode 1 makes the button in state 1048585 lead back
                                        // to this list state.
                                        actionMode = 1;
                                        currentItem = GameCanvas.squadPlayer(GameCanvas.viewedTeam, GameCanvas.listIndex);
                                        onCommand(1048582);
                        return;
                    }
                    // Leaving the list is blocked while isCardLocked returns true.
                    if (GameCanvas.isKeyPressed(4096) && !isCardLocked()) {
                        onCommand(1048579);
                    }
                }
                // A player found in lockedPlayers never opens the dialog; the frame returns before
                // confirmOpen is set.
                if (GameCanvas.isKeyPressed(8192) || (GameCanvas.menuChoice >= 0 && GameCanvas.pointerReleased)) {
                    for (int cnt = 0; cnt < GameCanvas.lockedPlayers.length; cnt++) {
                        if (GameCanvas.lockedPlayers[cnt] == GameCanvas.squadPlayer(GameCanvas.viewedTeam, GameCanvas.listIndex)) {
                            return;
                        }
                    }
                    confirmOpen = true;
                }
                // Message 1109 is shown for another team's squad, and 257 for the own team or when
                // viewedTeam is -1.
                if (GameCanvas.viewedTeam != -1 && GameCanvas.viewedTeam != GameCanvas.ownTeam) {
                    drawMessage(1109);
                    return;
                }
                drawMessage(257);
                return;
            }
            case 1048582: {
                drawItemDetail();
                return;
            }
            case 1048583:
            case 1048588: {
                runFrame();
                return;
            }
            case 1048584:
            case 1048589: {
                updateDateSelect();
                return;
            }
            case 1048585: {
                GameCanvas.drawPanel(0x15, 0x2d, 0x8e, 1);
                Painter.repaintArea(94, GameCanvas.buttonY, 120, 40);
                if (GameCanvas.isPointerOver(94, GameCanvas.buttonY, 120, 40, false)) {
                    // The sprite is drawn at x 75 while the pointer is over the button and at x 21
                    // otherwise.
                    GameCanvas.sprites[5].drawFrame(GameCanvas.graphics, 75, 160, labelIds5[1] + 13 + 7, 0, 0, 0);
                }
                else {
                    GameCanvas.sprites[5].drawFrame(GameCanvas.graphics, 21, 160, labelIds5[1] + 13 + 7, 0, 0, 0);
                }
                GameCanvas.drawText(GameCanvas.graphics, GameCanvas.getText(0xd8), 0x9e, 165, 2, 3);
                GameCanvas.drawText(GameCanvas.graphics, GameCanvas.getText(0x1c0), 0xa0, 60, 2, 0);
                GameCanvas.drawText(GameCanvas.graphics, GameCanvas.playerName(currentItem), 0xa0, 75, 2, 1);
                // Text 0x1c1 is used when coming from state 1048582 or when actionMode is 5, and
                // 0x1c2 in every other case.
                if (previousScreen == 1048582 || actionMode == 5) {
                    GameCanvas.drawTextBlock(GameCanvas.wrapText(GameCanvas.getText(0x1c1), 0, 0x13c), 0xa0, 110, 8, 2, 0);
                }
                else {
                    GameCanvas.drawTextBlock(GameCanvas.wrapText(GameCanvas.getText(0x1c2), 0, 0x13c), 0xa0, 110, 8, 2, 0);
                }
                // On a release over the button, actionMode picks the next command. actionMode is
                // reset to 0 even when isCardLocked blocks navigation.
                if (GameCanvas.isPointerOver(94, GameCanvas.buttonY, 120, 40, false) && GameCanvas.pointerReleased) {
                    if (!isCardLocked()) {
                        switch (actionMode) {
                            case 1: {
                                onCommand(1048580);
                                break;
                            }
                            case 3: {
                                onCommand(1030);
                                break;
                            }
                            case 4: {
                                onCommand(133);
                                break;
                            }
                            default: {
                                if (badgeAwarded) {
                                    badgeAwarded = false;
                                    onCommand(1031);
                                }
                                else {
                                    onCommand(1033);
                                }
                                break;
                            }
                        }
                    }
                    actionMode = 0;
                }
                return;
            }
            case 1048586: {
                return;
            }
            // Shows the player value and record amount and reads a number into inputBuffer, capped
            // by inputLimit.
            case 1048590: {
                GameCanvas.drawPanel(6, 30, 180, 0);
                GameCanvas.drawText(GameCanvas.graphics, GameCanvas.playerName(currentItem), 160, 46, 2, 1);
                GameCanvas.drawText(GameCanvas.graphics, "Player Value:", 20, 60, 1, 0);
                GameCanvas.drawText(GameCanvas.graphics, GameCanvas.formatValue(GameCanvas.marketValue(currentItem, false), false), 240, 60, 2, 0);
                GameCanvas.drawText(GameCanvas.graphics, GameCanvas.getText(555), 20, 75, 1, 0);
                int amount = GameCanvas.readInt(currentRecord, 5);
                GameCanvas.drawText(GameCanvas.graphics, GameCanvas.getText(569), 20, 90, 1, 0);
                GameCanvas.drawText(GameCanvas.graphics, GameCanvas.formatValue(amount, false), 240, 90, 2, 0);
                GameCanvas.drawText(GameCanvas.graphics, GameCanvas.getText(457), 20, 105, 1, 0);
                GameCanvas.drawText(GameCanvas.graphics, GameCanvas.getText(375), 240, 105, 2, 0);
                GameCanvas.drawText(GameCanvas.graphics, GameCanvas.getText(570), 20, 120, 1, 0);
                // An empty buffer is shown as 0, because Integer.parseInt would throw
                // NumberFormatException on an empty string.
                drawTitleRow(GameCanvas.getText(454),
                        GameCanvas.formatValue(GameCanvas.inputBuffer.length() == 0 ? 0 : Integer.parseInt(GameCanvas.inputBuffer.toString()), false),
                        135, 240, true);
                drawMessage(266);
                // The limit is set again every frame, before enableInput.
                GameCanvas.inputLimit = 150000;
                enableInput(false);
                // Confirming turns the buffer into the offer (for example "12000" gives 12000, and
                // empty gives 0), clears and deactivates input, resets byte 20 and dispatches,
                // then moves to state 133.
                if (GameCanvas.isKeyPressed(8448)) {
                    int offer;
                    if (GameCanvas.inputBuffer.length() > 0) {
                        offer = Integer.parseInt(GameCanvas.inputBuffer.toString());
                    }
                    else {
                        offer = 0;
                    }
                    GameCanvas.inputBuffer.setLength(0);
                    GameCanvas.inputActive = false;
                    currentRecord[20] = 0;
                    dispatchDefault(5, -1, -1, offer, -1);
                    onCommand(133);
                    return;
                }
                if (GameCanvas.isKeyPressed(4096)) {
                    onCommand(previousScreen);
                }
                return;
            }
            case 1048592: {
                return;
            }
            case 1048593: {
                return;
            }
            case 1048594: {
                // With no active slot, only a message is shown. Confirming it sets returnRequested
                // and leaves to command 1037.
                if (GameCanvas.activeSlot == -1) {
                    GameCanvas.fullRedraw = true;
                    checkPendingInput();
                    showMessage(451, -1, 1);
                    if (GameCanvas.isKeyPressed(8448) || GameCanvas.pointerReleased && GameCanvas.isButtonHit(GameCanvas.buttonY)) {
                        GameCanvas.returnRequested = true;
                        onCommand(1037);
                    }
                    return;
                }
                // The result limits pointer selection to frames where updateScreen returned false.
                // Key 8448 selects in every frame.
                boolean listed = updateScreen(-1);
                if (GameCanvas.isKeyPressed(8448)
                        || (GameCanvas.menuChoice >= 0 && GameCanvas.pointerReleased && !listed)) {
                    // listIndex indexes candidateUnits, so it must stay below itemCount3.
                    currentItem = candidateUnits[GameCanvas.listIndex];
                    onCommand(1048582);
                    return;
                }
                if (GameCanvas.isKeyPressed(4096)) {
                    onCommand(1037);
                }
                return;
            }
            case 1048598: {
                drawCardDetails(currentItem);
                if (GameCanvas.isKeyPressed(4096)) {
                    onCommand(1031);
                }
                return;
            }
        }
    }

       
    /**
     * Scans the recordTotal history entries for a type 1 to 6 record whose short at offset 3
     * equals targetType, ignoring records whose byte 20 is 2. Returns false when recordTotal is 0,
     * and stops at the first match.
     */
    private static boolean hasCardOfType(int targetType) {
        boolean found = false;
        for (int j = 0; j < recordTotal; j++) {
            byte[] rec = getHistoryEntry(j);
            byte type = rec[0];
            if (type > 0 && type <= 6) {
                if (rec[20] == 2) {
                    continue;
                }
                int potionValue = GameCanvas.readShort(rec, 3);
                if (potionValue == targetType) {
                    found = true;
                    break;
                }
            }
        }
        return found;
    }

    
    /**
     * Draws cardData[cardIndex] for playerId and does nothing when that slot is null. Byte 0 is
     * the card type, and it decides which extra rows appear.
     */
    private static void drawCardDetails(int playerId) {
        byte[] card = cardData[cardIndex];
        if (card == null) {
         return;
        }
        // The mask makes the value unsigned, so a stored -2 is read as 65534.
        int exp = GameCanvas.readShort(card, 1) & '\uffff';

        // Card type
        byte cardType = card[0];
       
        GameCanvas.drawPanel(12, 49, 135, 2);
        GameCanvas.drawText(GameCanvas.graphics, GameCanvas.playerName(playerId), 160, 31, 2, 2);

        GameCanvas.drawText(GameCanvas.graphics, GameCanvas.getText(705) + ":", 20, 62, 1, 0);
        int team = GameCanvas.playerTeam(playerId);
        GameCanvas.drawText(GameCanvas.graphics, GameCanvas.teamName(team), 293, 62, 4, 2);

        GameCanvas.drawText(GameCanvas.graphics, GameCanvas.getText(706) + ":", 20, 74, 1, 0);
        GameCanvas.drawText(GameCanvas.graphics, GameCanvas.teamName(exp), 293, 74, 4, 2);

        GameCanvas.graphics.setColor(0xFFFFFF);
        drawDashes(20, 84, 293, 3, 2);

        GameCanvas.drawText(GameCanvas.graphics, GameCanvas.getText(707) + ":", 20, 92, 1, 0);
        int price = GameCanvas.playerPrice(playerId);
        GameCanvas.drawText(GameCanvas.graphics, GameCanvas.getText(497) + " ", 20, 104, 1, 0);
        GameCanvas.drawText(GameCanvas.graphics, GameCanvas.formatMoney(price), 293, 104, 4, 2);

        // Types up to 3 use label 419; types 4 to 6 use label 569.
        GameCanvas.drawText(GameCanvas.graphics, (cardType <= 3) ? GameCanvas.getText(419) : GameCanvas.getText(569), 20, 116, 1, 0);
        int amount = GameCanvas.readInt(card, 5);
        GameCanvas.drawText(GameCanvas.graphics, "" + GameCanvas.formatAmount(amount), 293, 116, 4, 2);

        GameCanvas.drawText(GameCanvas.graphics, GameCanvas.getText(457), 20, 128, 1, 0);
        byte status = card[10];
        // Status byte 1 maps to text 375 and status 2 to text 376, since the index is status +
        // 374.
        GameCanvas.drawText(GameCanvas.graphics, GameCanvas.getText(status + 375 - 1), 293, 128, 4, 2);

        // Types 3 and 6 add a contract block. Monthly figures are shown multiplied by 12, for
        // example a wage of 1000 is shown as 12000.
        if (cardType == 3 || cardType == 6) {
         drawDashes(20, 133, 293, 3, 2);
         GameCanvas.drawText(GameCanvas.graphics, GameCanvas.getText(708) + ":", 20, 141, 1, 0);
         int wage = GameCanvas.playerWage(playerId, -1);
         GameCanvas.drawText(GameCanvas.graphics, GameCanvas.getText(709) + ":", 20, 153, 1, 0);
         GameCanvas.drawText(GameCanvas.graphics, GameCanvas.formatMoney(wage * 12), 293, 153, 4, 2);
         GameCanvas.drawText(GameCanvas.graphics, GameCanvas.getText(710) + ":", 20, 165, 1, 0);
         amount = GameCanvas.readInt(card, 11);
         GameCanvas.drawText(GameCanvas.graphics, GameCanvas.formatAmount(amount * 12), 293, 165, 4, 2);
         GameCanvas.drawText(GameCanvas.graphics, GameCanvas.getText(564), 20, 177, 1, 0);
         byte months = card[17];
         // Any month count other than 1, including 0, gets the "S" suffix.
         if (months == 1) {
          GameCanvas.drawText(GameCanvas.graphics, months + " " + GameCanvas.getText(420), 293, 177, 4, 2);
         } else {
          GameCanvas.drawText(GameCanvas.graphics, months + " " + GameCanvas.getText(420) + "S", 293, 177, 4, 2);
         }
        }

        // Types 4, 5 and 6 let the user cycle when more than one card exists. The counter is
        // one-based, so cardIndex 0 of 3 shows "1 / 3".
        if ((cardType == 4 || cardType == 6 || cardType == 5) && cardCount > 1) {
         drawMessage(311);
         cardIndex = GameCanvas.cycleIndex(64, 4, cardIndex, cardCount, true);
         GameCanvas.drawText(GameCanvas.graphics, (cardIndex + 1) + " / " + cardCount, 195, 48, 2, 0);
        }
    }

    /**
     * Draws the detail panel for currentItem and handles its input. When screenState is 129 only
     * the confirm and back keys are checked; otherwise a chain of modal messages and button rules
     * applies.
     */
    private static void drawItemDetail() {
        int item = currentItem;
        drawMessage(265);
        GameCanvas.drawPanel(12, 49, 135, 2);
        GameCanvas.drawText(GameCanvas.graphics, GameCanvas.playerName(item), 160, 57, 2, 1);

        GameCanvas.drawText(GameCanvas.graphics, GameCanvas.getText(469), 20, 70, 1, 0);
        int srcItem = GameCanvas.playerTeam(item);
        // A team value of 0xFFFF or more shows text 643, and the wage is then forced to 0.
        String hpStr = (srcItem >= 0xFFFF) ? GameCanvas.getText(643) : GameCanvas.teamName(srcItem);
        GameCanvas.drawText(GameCanvas.graphics, hpStr, 240, 70, 2, 1);

        int y1 = GameCanvas.playerBirthDate(item);

        GameCanvas.drawText(GameCanvas.graphics, GameCanvas.getText(287) , 20, 81, 1, 0);
        GameCanvas.drawText(GameCanvas.graphics,formatDate(y1), 240, 81, 2, 1);

        int y5 = GameCanvas.playerRating(item);
        GameCanvas.drawText(GameCanvas.graphics, GameCanvas.getText(371) , 20, 92, 1, 0);
        GameCanvas.drawText(GameCanvas.graphics,""+y5, 240, 92, 2, 1);

        int y6 = GameCanvas.playerFlags(item);
        GameCanvas.drawText(GameCanvas.graphics, GameCanvas.getText(365) , 20, 103, 1, 0);
        GameCanvas.drawText(GameCanvas.graphics,describeFlags(y6), 240, 103, 2, 1);

        int y3;
        if (srcItem >= 0xFFFF) {
            y3 = 0;
        }
        else {
            y3 = GameCanvas.playerWage(item, -1) * 12;
        }
        GameCanvas.drawText(GameCanvas.graphics, GameCanvas.getText(470) , 20, 114, 1, 0);
        GameCanvas.drawText(GameCanvas.graphics,GameCanvas.formatMoney(y3), 240, 114, 2, 1);

        int y4 = GameCanvas.playerContractEnd(item);
        GameCanvas.drawText(GameCanvas.graphics, GameCanvas.getText(471) , 20, 125, 1, 0);
        // -1 is shown as a blank date placeholder.
        GameCanvas.drawText(GameCanvas.graphics,(y4==-1) ? "--/--/----": (""+GameCanvas.formatText("1", "7", ""+y4)), 240, 125, 2, 1);

        int w = GameCanvas.playerPrice(item);
        GameCanvas.drawText(GameCanvas.graphics, GameCanvas.getText(380) , 20, 136, 1, 0);
        GameCanvas.drawText(GameCanvas.graphics,GameCanvas.formatMoney(w), 240, 136, 2, 1);

        // Location
        String locStr = "";
        // Becomes false only when status bit 1 is clear and the player's team equals the low 16
        // bits of ownTeam. It then disables the button actions and enables the blinking text.
        boolean partyIndicator=true;
        if ((GameCanvas.playerStatus(item) & 1) != 0) {
            locStr = locStr + GameCanvas.getText(375);
        }
        else {
              if( srcItem == (GameCanvas.ownTeam&0xFFFF) ) {
                 partyIndicator=false;
                 locStr = GameCanvas.getText(378);
              }
        }
        if( locStr == "" ) {
           locStr = GameCanvas.getText(351);
        }
        // Status 2 overrides any location text chosen above.
        if (GameCanvas.playerStatus(item) == 2) {
            locStr = GameCanvas.getText(377);
        }
        GameCanvas.drawText(GameCanvas.graphics, GameCanvas.getText(457), 20, 147, 1, 0);
        GameCanvas.drawText(GameCanvas.graphics, locStr, 240, 147, 2, 1);

        if (partyIndicator == false) {
            // The text is drawn on two frames out of every three, which makes it blink.
            if (GameCanvas.frameCounter % 3 != 0) {
                GameCanvas.drawTextBlock(GameCanvas.getText(0x1d8), 160, 176, 9, 2, 2);
            }
        }

        Painter.repaintArea(94, GameCanvas.buttonY, 120, 40);
        if (GameCanvas.isPointerOver(94, GameCanvas.buttonY, 120, 40, false)) {
            GameCanvas.sprites[5].drawFrame(GameCanvas.graphics, 75, 160, labelIds5[1] + 13 + 7, 0, 0, 0);
        }
        else {
            GameCanvas.sprites[5].drawFrame(GameCanvas.graphics, 21, 160, labelIds5[1] + 13 + 7, 0, 0, 0);
        }
        GameCanvas.drawText(GameCanvas.graphics, GameCanvas.getText(0x9a), 0xa2, 164, 2, 3);

        if (screenState == 129) {
            if (GameCanvas.isKeyPressed(8448) && partyIndicator == true) {
                busy = true;
                return;
            }
            if (GameCanvas.isKeyPressed(4096)) {
                blankCount = 0;
                pageNumber = 0;
                listCursor = 0;
                onCommand(previousScreen);
                return;
            }
        }
        else {
            // Dialogs are checked in order: busy, then confirmOpen, then backRequested. Only
            // confirmOpen does not return, so the button and back-key checks below still run in
            // the same frame.
            if (busy) {
                showMessage(473, -1, 1);
                if (GameCanvas.isButtonHit(GameCanvas.buttonY) && GameCanvas.pointerReleased) {
                    busy = false;
                    dirtyFlags = (byte)(((int) dirtyFlags) | 8);
                }
                return;
            }
            if (confirmOpen) {
                showMessage(474, -1, 1);
                if (GameCanvas.isKeyPressed(8448) || GameCanvas.pointerReleased && GameCanvas.isButtonHit(GameCanvas.buttonY)) {
                    if( choice == 0 ) {
                        onCommand(previousScreen);
                    }else confirmOpen=false;
                }
            }
            else if (backRequested) {
                showMessage(589, -1, 1);
                if (GameCanvas.isKeyPressed(8448) || (GameCanvas.pointerReleased && GameCanvas.isButtonHit(GameCanvas.buttonY)))
                    backRequested = false;
                return;
            }
            // Keeps the last real return target, so that a previousScreen of 0x4000004 can be
            // replaced on back.
            if( previousScreen != 0x4000004) savedCommand = previousScreen;
            if (GameCanvas.isButtonHit(150) && GameCanvas.pointerReleased && partyIndicator == true) {
                // The checks are ordered: a squad of 30 or more shows the backRequested message; a
                // seasonPhase other than 0, 1 or 6 shows the busy message; only then does
                // isCardUsable choose state 1048585 over state 1048583.
                if( GameCanvas.squadSize(GameCanvas.ownTeam)>=0x1E ) {
                    backRequested=true;
                    return;
                }
                if ((GameCanvas.seasonPhase != 0) && (GameCanvas.seasonPhase != 1) && (GameCanvas.seasonPhase != 6)) {
                    busy=true;
                    return;
                }
                if( isCardUsable(GameCanvas.ownTeam,currentItem) ) {
                    onCommand(1048585);
                    return;
                }
                onCommand(1048583);
                return;
            }
            // Paging is reset unless the return target is state 1048586. previousScreen is tested
            // against 0x85 only after onCommand has run.
            if (GameCanvas.isKeyPressed(4096)) {
                if (previousScreen != 1048586) {
                    pageNumber = listCursor = 0;
                }
                if( previousScreen == 0x4000004) previousScreen = savedCommand;
                onCommand(previousScreen);
                if( previousScreen == 0x85 ) confirmOpen=true;
            }
        }
    }

	// Date is packed as years since 1970 (7 bits), month (4 bits) and day (5 bits)
	private static String formatDate(int encodedDate) {
	        // For example, encodedDate 15567 = (30 << 9) | (6 << 5) | 15 gives d = 15, m = 6 and y
	        // = 2000. The month and day are not range-checked.
	        int d = encodedDate & 31;
	        int m = (encodedDate >> 5) & 15;
            int y = ((encodedDate >> 9) & 127) + 1970;
	        // Years 40 or more before currentYear are moved 22 years later; for example y = 2000
	        // with currentYear 2045 becomes 2022.
	        if( ((int) GameCanvas.currentYear-y) >=  40 )
	           y = ((encodedDate >> 9) & 127) + 1970 + 22;

	        return GameCanvas.formatText("" + m, // mesiac
	                "" + d, // den
	                y + ""); // rok
	    }
	}
