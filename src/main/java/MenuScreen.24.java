/*
 * Formats queued news messages and drives the transfer-offer screen. Messages are fixed 27-byte
 * records held in a 50-slot ring buffer. formatMessage picks a template text for a record and
 * fills its tokens from fields read at fixed byte offsets. While doing so it records whether club
 * and opponent tokens were actually substituted, and linkTeams uses those flags to fill the linked
 * team ids once. updateTransferScreen runs once per frame and shows at most one of three modal
 * dialogs or the offer panel. Dialog visibility, the typed amount and the chosen screen are
 * carried between frames in static fields.
 */
import java.util.Hashtable;

public final class MenuScreen extends GameCanvas {
    private static int[] intBuffer;
    private static short[][] shortTables;
    public static int currentScreen;
    static int returnScreen;
    static int selectedOption;
    private static int subState;
    private static boolean statusFlag;
    private static boolean extraFlag;
    public static boolean confirmOfferShown;
    public static boolean confirmExitShown;
    public static boolean insufficientFundsShown;
    public static int dialogChoice;
    public static boolean modeFlag;
    static String[] profileNames;
    /**
     * Indexed by byte 9 of a message record; the entry chosen there sets the INJURY_TIME wording
     * in formatMessage.
     */
    private static byte[] injuryDurations;
    /**
     * Bit flags; every path that hides a dialog or removes a message ORs in 8 here.
     */
    public static byte dirtyFlags;
    private static int stepCounter;
    private static int selectedPlayer;
    private static Hashtable lookupTable;
    /**
     * Slots of the ring buffer, each a private 27-byte copy of an enqueued record; queueHead is
     * the oldest slot, queueTail the next slot to write, queueCount the number of live entries
     * from 0 to 50.
     */
    private static byte[][] messageQueue;
    private static int queueHead;
    private static int queueTail;
    public static int queueCount;
    public static String inputText;
    /**
     * Record behind the current offer: an int fee at offset 5 is shown on the incoming-offer view,
     * and byte 20 is cleared when an offer is confirmed from screen 133 or 1030.
     */
    private static byte[] offerData;
    /**
     * -1 means not yet set; linkTeams fills each value at most once until something resets it to
     * -1.
     */
    public static int linkedClub;
    public static int linkedOpponent;
    /**
     * Set by the general branch of formatMessage when a KEY_CLUB or TEAM_B token was really
     * replaced; the other branches leave them as the previous call set them, and linkTeams reads
     * them.
     */
    private static boolean clubReplaced;
    private static boolean opponentReplaced;
    /**
     * Last confirmed offer in the converted currency; it is also written back into the input field
     * when the insufficient-funds notice is closed.
     */
    private static int offerAmount;
    private static boolean counterOfferMode;
    /**
     * Screen to go back to when restoreSavedScreen is set; captured only while subState is 0 and
     * returnScreen is none of the five excluded codes.
     */
    private static int savedScreen;
    public static boolean restoreSavedScreen;

    /**
     * Links a team only if its slot is still -1 and the last formatMessage call actually
     * substituted the matching token; an opponent of -1 is never stored.
     */
    private static void linkTeams(int club, int opponent) {
        if (linkedClub == -1 && clubReplaced) {
            linkedClub = club;
        }

        if (linkedOpponent == -1 && opponent != -1 && opponentReplaced) {
            linkedOpponent = opponent;
        }

    }

    /**
     * Builds the display string for message record data, in three steps. First it chooses a
     * template: ids below 100 map to text id + 524, so id 62 gives text 586. Id 113 with a short
     * of 1 at offset 25 gives text 874, and anything else uses the label id at offset 1. Second,
     * it replaces tokens according to the id. Third, it updates the linked teams. A 16-bit field
     * of 65535 marks an absent value, so each such field is masked with 0xffff and checked before
     * it is used.
     */
    private static String formatMessage(int messageId, byte[] data) {
        String text;
        if (messageId < 100) {
            text = GameCanvas.getText(messageId + 574 - 50);
        } else if (messageId == 113 && GameCanvas.readShort(data, 25) == 1) {
            text = GameCanvas.getText(874);
        } else {
            text = GameCanvas.getLabel(GameCanvas.readShort(data, 1));
        }

        // Transfer messages: a missing team at offset 23 swaps in text 716. KEY_CLUB uses the club
        // at offset 25 when present, otherwise the player's own team, and the fee is the int at
        // offset 5.
        if (messageId == 62 || messageId == 63) {
            if ((GameCanvas.readShort(data, 23) & 0xffff) >= 65535) {
                text = GameCanvas.getText(716);
            }

            if ((GameCanvas.readShort(data, 25) & 0xffff) < 65535) {
                text = GameCanvas.replaceToken(text, "KEY_CLUB",
                        GameCanvas.getClubName(GameCanvas.readShort(data, 25) & 0xffff));
            } else {
                text = GameCanvas.replaceToken(text, "KEY_CLUB", GameCanvas.getClubName(GameCanvas.currentTeam));
            }

            text = GameCanvas.replaceToken(text, "PLAYER_NAME", GameCanvas.getPlayerName(GameCanvas.readShort(data, 3)));
            text = GameCanvas.replaceToken(text, "COACH_NAME", profileNames[1]);
            if ((GameCanvas.readShort(data, 23) & 0xffff) < 65535) {
                text = GameCanvas.replaceToken(text, "TEAM_C",
                        GameCanvas.getClubName(GameCanvas.readShort(data, 23) & 0xffff));
            }

            text = GameCanvas.replaceToken(text, "TRANSFER_FEE", GameCanvas.formatMoney(GameCanvas.readInt(data, 5)));
            linkTeams(GameCanvas.currentTeam, GameCanvas.readShort(data, 23) & 0xffff);
        } else if (messageId == 61) {
            text = GameCanvas.replaceToken(text, "KEY_CLUB", GameCanvas.getClubName(GameCanvas.currentTeam));
            text = GameCanvas.replaceToken(text, "PLAYER_NAME", GameCanvas.getPlayerName(GameCanvas.readShort(data, 3)));
            text = GameCanvas.replaceToken(text, "COACH_NAME", profileNames[1]);
            linkTeams(GameCanvas.currentTeam, -1);
        } else if (messageId == 65 && GameCanvas.readShort(data, 25) >= 0 && GameCanvas.readShort(data, 25) <= 3) {
            String prefix = GameCanvas.getText(589 + GameCanvas.readShort(data, 25));
            text = new StringBuffer().append(prefix).append(GameCanvas.getText(593)).toString();
            int secondClub = GameCanvas.readShort(data, 23) & 0xffff;
            int firstClub = GameCanvas.readShort(data, 3) & 0xffff;
            text = GameCanvas.replaceToken(text, "PLAYER_NAME", GameCanvas.getPlayerName(GameCanvas.readShort(data, 5)));
            // Kind 1 names the first club (offset 3) as TEAM_B; kinds 0, 2 and 3 name the second
            // club (offset 23).
            if (GameCanvas.readShort(data, 25) == 1) {
                text = GameCanvas.replaceToken(text, "TEAM_B", GameCanvas.getClubName(firstClub));
            } else if (GameCanvas.readShort(data, 25) == 0 || GameCanvas.readShort(data, 25) == 2
                    || GameCanvas.readShort(data, 25) == 3) {
                text = GameCanvas.replaceToken(text, "TEAM_B", GameCanvas.getClubName(secondClub));
            }

            // Whichever of the two clubs is the player's team becomes the club, and the other
            // becomes the opponent. If neither is the player's team, both stay the first club
            // except that the opponent becomes the second.
            int club = firstClub;
            int opponent = firstClub;
            if (secondClub == GameCanvas.currentTeam) {
                club = secondClub;
            } else {
                opponent = secondClub;
            }

            linkTeams(club, opponent);
        } else if (messageId == 116 || messageId == 108) {
            text = GameCanvas.replaceToken(text, "KEY_PLAYER", GameCanvas.getPlayerName(GameCanvas.readShort(data, 3)));
            text = GameCanvas.replaceToken(text, "KEY_CLUB", GameCanvas.getClubName(GameCanvas.currentTeam));
        } else {
            // Kept so the replacement below can be compared with the template; an unchanged string
            // means the template had no KEY_CLUB token.
            String original = text;
            if (messageId == 109) {
                text = GameCanvas.replaceToken(text, "KEY_CLUB", GameCanvas.getClubName(GameCanvas.readShort(data, 3)));
            } else {
                text = GameCanvas.replaceToken(text, "KEY_CLUB", GameCanvas.getClubName(GameCanvas.currentTeam));
            }

            if (original.equals(text)) {
                clubReplaced = false;
            } else {
                clubReplaced = true;
            }

            text = GameCanvas.replaceToken(text, "COACH_NAME", profileNames[1]);
            byte rawCompetition;
            byte competition;
            // Remaps the competition byte at offset 13 before the text lookup: 1→3, 2→1, 3→2,
            // other values unchanged. For example raw 2 becomes 1 and selects text 217.
            switch (rawCompetition = data[13]) {
                case 1:
                    competition = 3;
                    break;
                case 2:
                    competition = 1;
                    break;
                case 3:
                    competition = 2;
                    break;
                default:
                    competition = rawCompetition;
                    break;
            }

            text = GameCanvas.replaceToken(text, "KEY_COMPETITION", GameCanvas.getText(217 + competition - 1));
            text = GameCanvas.replaceToken(text, "KEY_NATION", GameCanvas.getText(GameCanvas.nationIds[
                    GameCanvas.nationIndex(GameCanvas.currentTeam)]));
            // opponentReplaced is only updated when offset 23 holds a team; with 65535 there it
            // keeps its earlier value.
            if ((GameCanvas.readShort(data, 23) & 0xffff) < 65535) {
                String beforeTeam = text;
                text = GameCanvas.replaceToken(text, "TEAM_B",
                        GameCanvas.getClubName(GameCanvas.readShort(data, 23) & 0xffff));
                if (beforeTeam.equals(text)) {
                    opponentReplaced = false;
                } else {
                    opponentReplaced = true;
                }
            }

            if ((GameCanvas.readShort(data, 3) & 0xffff) < 65535) {
                // Offsets 3 and 25 are shown as numbers wrapped in the same marker strings used
                // elsewhere for emphasis, not as club names.
                text = GameCanvas.replaceToken(text, "TEAM_C", new StringBuffer().append("{Y").append(
                        GameCanvas.formatNumber(GameCanvas.readShort(data, 3) & 0xffff, 0)).append("{ ").toString());
            }

            if ((GameCanvas.readShort(data, 25) & 0xffff) < 65535) {
                text = GameCanvas.replaceToken(text, "TEAM_D", new StringBuffer().append("{Y").append(
                        GameCanvas.formatNumber(GameCanvas.readShort(data, 25) & 0xffff, 0)).append("{ ").toString());
            }

            // Byte 15 packs two scores, high nibble and low nibble: 0x21 gives "2 : 1". Byte 16
            // must also be set for this form to be used.
            if (data[15] != -1 && data[16] != -1) {
                text = GameCanvas.replaceToken(text, "SCORE_MATCH",
                        new StringBuffer().append(data[15] >> 4).append(" : ").append(data[15] & 0xf).toString());
            }

            // A player id at offset 5 feeds six different player tokens, so one record serves any
            // template that names a player.
            if (GameCanvas.readShort(data, 5) != -1) {
                text = GameCanvas.replaceToken(text, "PLAYER_NAME",
                        GameCanvas.getPlayerName(GameCanvas.readShort(data, 5)));
                text = GameCanvas.replaceToken(text, "KEY_PLAYER",
                        GameCanvas.getPlayerName(GameCanvas.readShort(data, 5)));
                text = GameCanvas.replaceToken(text, "PLAYER_NAT",
                        GameCanvas.formatNumber(GameCanvas.readShort(data, 5), 3));
                text = GameCanvas.replaceToken(text, "STAR_PLAYER",
                        GameCanvas.getPlayerName(GameCanvas.readShort(data, 5)));
                text = GameCanvas.replaceToken(text, "PLAYER_POSITION",
                        GameCanvas.getPositionName(GameCanvas.readShort(data, 5)));
                text = GameCanvas.replaceToken(text, "LAST_MATCH_SCORER",
                        GameCanvas.getPlayerName(GameCanvas.readShort(data, 5)));
            }

            // Second source for SCORE_MATCH: bytes 7 and 8 read as unsigned values, for example 3
            // and 0 give "3 : 0".
            if (data[7] != -1) {
                text = GameCanvas.replaceToken(text, "SCORE_MATCH",
                        new StringBuffer().append(data[7] & 0xff).append(" : ").append(data[8] & 0xff).toString());
            }

            // Durations below 4 always read as "1" plus text 553; larger ones are halved and use
            // text 369, so 6 gives "3" and 7 also gives "3".
            if (data[9] >= 0 && data[9] < injuryDurations.length) {
                byte duration;
                if ((duration = injuryDurations[data[9]]) < 4) {
                    text = GameCanvas.replaceToken(text, "INJURY_TIME",
                            new StringBuffer().append("1 ").append(GameCanvas.getText(553)).toString());
                } else {
                    text = GameCanvas.replaceToken(text, "INJURY_TIME",
                            new StringBuffer().append(duration / 2).append(" ").append(GameCanvas.getText(369)).toString());
                }
            }

            if (data[10] != -1) {
                text = GameCanvas.replaceToken(text, "MATCH_NUMBER",
                        new StringBuffer().append(data[10] & 0xff).append("").toString());
            }

            if (data[11] != -1) {
                // The fee at offset 11 is stored divided by 10; a stored 250 is formatted as 2500.
                text = GameCanvas.replaceToken(text, "TRANSFER_FEE",
                        GameCanvas.formatMoney(GameCanvas.readShort(data, 11) * 10));
            }

            linkTeams(GameCanvas.currentTeam, GameCanvas.readShort(data, 23) & 0xffff);
        }

        return text;
    }

    /**
     * Only resets the counters; old slot arrays stay in place and are replaced as new messages
     * arrive.
     */
    private static void clearQueue() {
        queueHead = 0;
        queueTail = 0;
        queueCount = 0;
    }

    // Ring buffer of 50 messages; when full the oldest entry is overwritten.
    private static void enqueueMessage(byte[] message) {
        // Not full: copy into the tail slot and grow. Exactly 27 bytes are copied, so a shorter
        // source array would throw.
        if (queueCount < 50) {
            messageQueue[queueTail] = new byte[27];
            System.arraycopy(message, 0, messageQueue[queueTail], 0, 27);
            queueTail = (queueTail + 1) % 50;
            ++queueCount;
            return;
        }

        // Full: the tail equals the head, so this overwrites the oldest entry. Both indices then
        // advance together and the count stays at 50.
        messageQueue[queueTail] = new byte[27];
        System.arraycopy(message, 0, messageQueue[queueTail], 0, 27);
        queueTail = queueHead = (queueHead + 1) % 50;
    }

    /**
     * Logical index 0 is the oldest message. The index is not range-checked, and values at or
     * above queueCount return stale or null slots.
     */
    public static byte[] getMessage(int index) {
        int slot = (index + queueHead) % 50;
        return messageQueue[slot];
    }

    // Removes an entry by shifting whichever side of the queue is shorter.
    private static void removeMessage(int index) {
        if (index == 0) {
            queueHead = (queueHead + 1) % 50;
        } else if (index != queueCount - 1) {
            if (queueCount - 1 - index > index) {
                for (; index > 0; --index) {
                    int target = (index + queueHead) % 50;
                    int source = (target - 1 + 50) % 50;
                    // A fresh array is allocated per slot so that no two slots share one record
                    // after the shift.
                    messageQueue[target] = new byte[27];
                    System.arraycopy(messageQueue[source], 0, messageQueue[target], 0, 27);
                }

                queueHead = (queueHead + 1) % 50;
            } else {
                for (; index < queueCount - 1; ++index) {
                    int target = (index + queueHead) % 50;
                    int source = (target + 1) % 50;
                    messageQueue[target] = new byte[27];
                    System.arraycopy(messageQueue[source], 0, messageQueue[target], 0, 27);
                }

                queueTail = (queueTail - 1 + 50) % 50;
            }
        } else {
            queueTail = (queueTail - 1 + 50) % 50;
        }

        --queueCount;
        dirtyFlags |= 8;
    }

    /**
     * Returns the head record before removing it; the reference stays valid because removal only
     * moves indices and never clears the old slot.
     */
    private static byte[] pollMessage() {
        if (queueCount == 0) {
            return null;
        } else {
            byte[] message = messageQueue[queueHead];
            removeMessage(0);
            return message;
        }
    }

    public static void deleteMessage(int index) {
        removeMessage(index);
    }

    /**
     * Per-frame handler. The three modal flags are checked in priority order, and each returns
     * early, so the offer panel and the back key are only handled when no dialog is up.
     */
    private static void updateTransferScreen() {
        if (subState == 0 && restoreSavedScreen && returnScreen != 67108864 && returnScreen != 67108868
                && returnScreen != 67108866 && returnScreen != 67108865 && returnScreen != 67108870) {
            savedScreen = returnScreen;
        }

        if (confirmOfferShown) {
            // Confirm dialog: shows the typed amount, or 0 for empty input. A pointer hit on one
            // of the two buttons moves dialogChoice, and confirm or a tap then acts on it.
            GameCanvas.modalActive = true;
            showMessage(556, -1, 2);
            GameCanvas.drawText(GameCanvas.graphics, GameCanvas.numberInput.length() == 0
                    ? GameCanvas.formatAmount(0, false)
                    : GameCanvas.formatAmount(Integer.parseInt(GameCanvas.numberInput.toString()), false),
                    160, 135, 2, 1);
            if ((GameCanvas.touchIndex = GameCanvas.pointerHit(193, 120, 14, 120, GameCanvas.focusIndex, 40)) >= 0
                    && dialogChoice != GameCanvas.touchIndex) {
                dialogChoice = GameCanvas.touchIndex;
            }

            if (GameCanvas.keyPressed(256) || GameCanvas.touchIndex >= 0 && GameCanvas.pointerPressed) {
                // Choice 0 confirms: posts event 1, then goes to screen 1048585 if the current
                // screen is 1048583, or to 133 otherwise. Any other choice just hides the dialog.
                if (dialogChoice == 0) {
                    if (returnScreen == 133 || returnScreen == 1030) {
                        offerData[20] = 0;
                    }

                    postEvent(1, -1, -1, -1, -1);
                    if (currentScreen == 1048583) {
                        onCommand(1048585);
                        return;
                    }

                    onCommand(133);
                    return;
                }

                confirmOfferShown = false;
                dirtyFlags |= 8;
            }
            return;
        }

        // Exit dialog: choice 0 leaves to screen 133, and any other choice hides it and marks a
        // redraw.
        if (confirmExitShown) {
            GameCanvas.modalActive = true;
            showMessage(474, -1, 2);
            if ((GameCanvas.touchIndex = GameCanvas.pointerHit(193, 120, 14, 120, GameCanvas.focusIndex, 40)) >= 0
                    && GameCanvas.touchIndex != dialogChoice) {
                dialogChoice = GameCanvas.touchIndex;
            }

            if (GameCanvas.keyPressed(8448) || GameCanvas.touchIndex >= 0 && GameCanvas.pointerPressed) {
                if (dialogChoice == 0) {
                    onCommand(133);
                    return;
                }

                confirmExitShown = false;
                dirtyFlags |= 8;
            }
            return;
        }

        // The only way out of this notice is its single button; it restores the last accepted
        // amount into the input field.
        if (insufficientFundsShown) {
            showMessage(734, -1, 1);
            if (GameCanvas.hitButton(94, GameCanvas.focusIndex, 120, 40, false) && GameCanvas.pointerPressed) {
                GameCanvas.numberInput.setLength(0);
                GameCanvas.numberInput.append(offerAmount);
                insufficientFundsShown = false;
                dirtyFlags |= 8;
            }
            return;
        }

        GameCanvas.drawPanel(6, 30, 180, 0);
        GameCanvas.drawText(GameCanvas.graphics, GameCanvas.getPlayerName(selectedPlayer), 142, 38, 1, 1);
        showMessage(1131);
        GameCanvas.drawText(GameCanvas.graphics,
                new StringBuffer().append(GameCanvas.getText(554)).append(" ").toString(), 20, 52, 1, 0);
        GameCanvas.drawText(GameCanvas.graphics,
                GameCanvas.insertDot(GameCanvas.getTeamValue(GameCanvas.currentTeam)), 308, 52, 4, 0);
        GameCanvas.graphics.setColor(11579568);
        Painter.drawLine(GameCanvas.graphics, 6, 64, 312, 64);
        GameCanvas.drawText(GameCanvas.graphics,
                new StringBuffer().append(GameCanvas.getText(555)).append(" ").toString(), 20, 70, 1, 0);
        // Incoming-offer view on screen 1048588, until the counter option switches to the
        // amount-entry view below.
        if (currentScreen == 1048588 && !counterOfferMode) {
            GameCanvas.drawText(GameCanvas.graphics, GameCanvas.getText(419), 20, 75, 1, 0);
            GameCanvas.drawText(GameCanvas.graphics,
                    new StringBuffer().append("").append(GameCanvas.formatMoney(
                            GameCanvas.readInt(offerData, 5))).toString(), 253, 75, 2, 0);
            String label = GameCanvas.getText(375);
            GameCanvas.drawText(GameCanvas.graphics, GameCanvas.getText(457), 26, 90, 1, 0);
            GameCanvas.drawText(GameCanvas.graphics, label, 253, 90, 2, 0);
            GameCanvas.drawText(GameCanvas.graphics,
                    new StringBuffer().append(GameCanvas.getText(557)).append(" ").toString(),
                    20, 105, 1, 0);
            GameCanvas.drawText(GameCanvas.graphics, GameCanvas.insertDot(GameCanvas.getSlotValue(selectedPlayer)),
                    253, 105, 2, 0);
            drawHighlightedLabel(GameCanvas.getText(558), 90, 190, selectedOption == 0);
            drawHighlightedLabel(GameCanvas.getText(550), 160, 190, selectedOption == 1);
            drawHighlightedLabel(GameCanvas.getText(559), 210, 190, selectedOption == 2);
            // Three options: 0 switches to counter-offer entry, 1 accepts by posting event 2 with
            // the slot value and going to 1048585, and 2 leaves to screen 133.
            selectedOption = GameCanvas.selectOption(64, 4, selectedOption, 3, true);
            if (GameCanvas.keyPressed(256)) {
                if (selectedOption == 0) {
                    counterOfferMode = true;
                } else if (selectedOption == 1) {
                    postEvent(2, -1, -1, GameCanvas.getSlotValue(selectedPlayer), -1);
                    onCommand(1048585);
                } else {
                    onCommand(133);
                }
            }
        } else {
            String amountText = GameCanvas.numberInput.length() == 0 ? GameCanvas.insertDot(0)
                    : GameCanvas.insertDot(Integer.parseInt(GameCanvas.numberInput.toString()));
            GameCanvas.drawText(GameCanvas.graphics,
                    new StringBuffer().append(GameCanvas.getText(497)).append(" ").toString(),
                    20, 82, 1, 0);
            GameCanvas.drawText(GameCanvas.graphics, GameCanvas.insertDot(GameCanvas.getSlotCost(selectedPlayer)),
                    308, 82, 4, 0);
            Painter.drawLine(GameCanvas.graphics, 6, 97, 312, 97);
            GameCanvas.drawText(GameCanvas.graphics,
                    new StringBuffer().append(GameCanvas.getText(419)).append(" ").toString(),
                    20, 105, 1, 0);
            boolean wasCounterOffer = counterOfferMode;
            drawLabeledField(GameCanvas.getText(454), amountText, 135, 253, true);
            GameCanvas.timeoutMs = 150000;
            updateTextInput(false);
            boolean overBudget = false;
            if (GameCanvas.numberInput.length() > 0) {
                // The typed amount is converted by priceTable[0] / priceTable[currencyIndex]
                // before the budget check. For example 1000 with 100 and 50 becomes 2000, which is
                // then compared with the team value.
                overBudget = Integer.parseInt(GameCanvas.numberInput.toString()) * GameCanvas.priceTable[0]
                        / GameCanvas.priceTable[GameCanvas.currencyIndex] > GameCanvas
                        .getTeamValue(GameCanvas.currentTeam);
            }

            // An over-budget amount opens the insufficient-funds notice; otherwise the converted
            // amount, or 0 for empty input, is stored and the confirm dialog opens on a later
            // frame.
            if (GameCanvas.keyPressed(8192) || GameCanvas.keyPressed(256)) {
                if (overBudget) {
                    insufficientFundsShown = true;
                    return;
                }

                if (GameCanvas.numberInput.length() > 0) {
                    offerAmount = Integer.parseInt(GameCanvas.numberInput.toString()) * GameCanvas.priceTable[0]
                            / GameCanvas.priceTable[GameCanvas.currencyIndex];
                } else {
                    offerAmount = 0;
                }

                GameCanvas.modalActive = false;
                confirmOfferShown = true;
                return;
            }
        }

        // Back key: the saved screen takes priority when restoreSavedScreen is set. Returning to
        // 133 first asks for confirmation, while any other target navigates at once and clears the
        // step counter, input and modal state.
        if (GameCanvas.keyPressed(4096)) {
            if (restoreSavedScreen) {
                returnScreen = savedScreen;
            }

            if (returnScreen == 133) {
                confirmExitShown = true;
                return;
            }

            onCommand(returnScreen);
            stepCounter = 0;
            GameCanvas.numberInput.setLength(0);
            GameCanvas.modalActive = false;
        }
    }

}
