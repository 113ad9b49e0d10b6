public final class MenuScreen extends GameCanvas {
    private static int[] scratchInts;
    private static short[][] shortTable;
    static int previousScreen;
    private static short[] itemIds;
    private static int initStep;
    public static boolean busy;
    public static boolean confirmOpen;
    public static boolean backRequested;
    public static boolean awaitingPurchase;
    private static boolean dateShown;
    private static int[] firstNameIds;
    public static byte dirtyFlags;
    private static byte[] rowOffsets;
    private static int lastTextId;
    public static boolean canExit;
    private static String statusText3;
    private static boolean cancelPending;
    private static int pendingAction;
    private static boolean pending;
    private static boolean pendingFlag;
    private static int hoverIndex;
    private static int codeLength;
    private static String enteredCode;
    private static short[] amounts;
    private static int[] coinPrices;
    private static byte[] saveBuffer2;
    public static int cashBase;
    public static int coinBase;
    private static byte currencyType;
    private static int defaultScreen;
    public static byte[] cellFlags;
    private static int comboMultiplier;
    public static boolean buying;
    private static String cashCode;
    private static String coinCode;
    private static boolean codeAccepted;
    private static int selectedItem;
    private static boolean redrawPending;

    // Applies the effect of a purchased item to the party or the game state.
    private static void applyItem(int action) {
        switch (action) {
            case 0:
                for (int i = 0; i < 28; i++) {
                    int slot = findSlot(partyMembers, i);
                    if (slot != -1) {
                        setMemberStat(slot, 2, 0);
                        setMemberStat(slot, 1, 0);
                    }
                }
                recalcParty();
                refreshParty(true);
                return;
            case 1:
                for (int i2 = 0; i2 < 28; i2++) {
                    int slot2 = findSlot(partyMembers, i2);
                    if (slot2 != -1) {
                        setMemberStat(slot2, 4, 0);
                    }
                }
                recalcParty();
                refreshParty(true);
                return;
            case 2:
                for (int i3 = 0; i3 < 28; i3++) {
                    int slot3 = findSlot(partyMembers, i3);
                    if (slot3 != -1) {
                        setMemberStat(slot3, 0, getMemberStat(slot3, 0) + 30);
                    }
                }
                recalcParty();
                refreshParty(true);
                return;
            case 3:
                for (int i4 = 0; i4 < 28; i4++) {
                    int slot4 = findSlot(partyMembers, i4);
                    if (slot4 != -1) {
                        setMemberStat(slot4, 0, 99);
                    }
                }
                recalcParty();
                refreshParty(true);
                return;
            case 4:
                for (int i5 = 0; i5 < 28; i5++) {
                    if (findSlot(partyMembers, i5) != -1) {
                        rowOffsets[i5] = 2;
                    }
                }
                break;
            case 5:
                for (int i6 = 0; i6 < 28; i6++) {
                    if (hasItemFlag(i6, 1)) {
                        cellFlags[1] = (byte) (cellFlags[1] + 15);
                        if (cellFlags[1] > 99) {
                            cellFlags[1] = 99;
                        }
                    }
                }
                break;
            case 6:
                cellFlags[0] = (byte) (cellFlags[0] + 15);
                if (cellFlags[0] > 99) {
                    cellFlags[0] = 99;
                    return;
                }
                return;
            case 7:
                cellFlags[0] = (byte) (cellFlags[0] + 30);
                if (cellFlags[0] > 99) {
                    cellFlags[0] = 99;
                    return;
                }
                return;
            case 8:
                for (int i7 = 0; i7 < 28; i7++) {
                    if (hasItemFlag(i7, 8192)) {
                        cellFlags[2] = (byte) (cellFlags[2] + 15);
                        if (cellFlags[2] > 99) {
                            cellFlags[2] = 99;
                        }
                    }
                }
                break;
            case 9:
                comboMultiplier <<= 1;
                return;
            case 10:
                comboMultiplier *= 3;
                return;
            case 11:
                buying = true;
                dirtyFlags |= 8;
                return;
            case 12:
                for (int i8 = 0; i8 < 28; i8++) {
                    int expBase = i8 + 1;
                    if (hasItemFlag(i8, 1)) {
                        memberPoints[expBase] = memberPoints[expBase] + 5;
                    }
                }
                applyMemberPoints(true);
                return;
            case 13:
                for (int i9 = 0; i9 < 28; i9++) {
                    int expBase2 = i9 + 1;
                    if (hasItemFlag(i9, 62)) {
                        memberPoints[expBase2] = memberPoints[expBase2] + 5;
                    }
                }
                applyMemberPoints(true);
                return;
            case 14:
                for (int i10 = 0; i10 < 28; i10++) {
                    int expBase3 = i10 + 1;
                    if (hasItemFlag(i10, 8128)) {
                        memberPoints[expBase3] = memberPoints[expBase3] + 5;
                    }
                }
                applyMemberPoints(true);
                return;
            case 15:
                for (int i11 = 0; i11 < 28; i11++) {
                    int expBase4 = i11 + 1;
                    if (hasItemFlag(i11, 8192)) {
                        memberPoints[expBase4] = memberPoints[expBase4] + 5;
                    }
                }
                applyMemberPoints(true);
                return;
            case 16:
                for (int i12 = 0; i12 < 28; i12++) {
                    if (findSlot(partyMembers, i12) != -1) {
                        memberPoints[i12 + 1] = 99;
                    }
                }
                return;
            default:
                return;
        }
    }

    private static void drawInfoScreen() {
        if (initStep == 0) {
            initStep = 1;
            page = 0;
        }
        if (isKeyPressed(4096)) {
            onCommand(previousScreen);
        }
        if (previousPage != page) {
            Painter.invalidate(8, 26, 304, 193);
        }
        drawMenuBackground();
        drawFrame(8, 26, 193, 2);
        String info = "";
        for (int i = 0; i < 4; i++) {
            if (i == 0) {
                if (coinCode != null) {
                    if (coinCode.equals("http_2d")) {
                        info = new StringBuffer().append(info).append(getText(1132)).toString();
                    } else {
                        info = new StringBuffer().append(info).append(getText(1065)).toString();
                    }
                }
            } else {
                info = new StringBuffer().append(info).append(getText(i + 1065)).toString();
            }
            info = new StringBuffer().append(info).append("^^").toString();
        }
        if (cashCode != null && !cashCode.equals("")) {
            info = new StringBuffer().append(info).append(getText(1118)).append(" ").append(cashCode).toString();
        }
        drawScrollArrows(160, 114, 85, 0);
        drawPagedText(info, 18, 302, 65, 8, 13);
        if (isKeyPressed(16)) {
            previousPage = page;
            page = (page + 1) % pageCount;
        } else if (isKeyPressed(1)) {
            previousPage = page;
            page = (page - 1) % pageCount;
            if (page < 0) {
                page = pageCount - 1;
            }
        }
        sprites[5].draw(graphics, 5, 0, 225, 0, 0, 0);
    }

    private static void updateCodeEntry() {
        if (initStep == 0) {
            initStep = 1;
            enteredCode = "";
            cursor = 0;
        }
        if (dateShown) {
            if (enteredCode.length() < 5) {
                showMessage(1134, 1, 1);
            } else {
                showMessage(1133, 1, 1);
            }
            if (isPointerIn(94, dialogButtonY, 120, 40, false) && pointerReleased) {
                dateShown = false;
                codeAccepted = true;
                enteredCode = "";
                redrawPending = true;
                return;
            }
            return;
        }
        if (awaitingPurchase) {
            if (isKeyPressed(4194304) || isKeyPressed(256) || (isPointerIn(94, dialogButtonY, 120, 40, false) && pointerReleased)) {
                awaitingPurchase = false;
                onCommand(defaultScreen);
            }
            if (currencyType == 2) {
                statusText3 = replaceToken(getText(1053), "KEY_COIN", formatAmount(roundAmount((((coinPrices[selectedItem - 1] * exchangeRates[currencyIndex]) * 10) / exchangeRates[0])), true));
            } else {
                statusText3 = replaceToken(getText(1052), "KEY_CASH", new StringBuffer().append("{R").append((int) amounts[selectedItem - 1]).append("{").toString());
            }
            showMessage(10000, 1, 100);
            return;
        }
        if (codeAccepted) {
            codeAccepted = false;
            dirtyFlags = (byte) (dirtyFlags | 8);
        }
        if (isPointerIn(101, 192, 150, 31, false) && pointerReleased) {
            cursor = 1;
        }
        if (isKeyPressed(4096)) {
            busy = false;
            confirmOpen = false;
            backRequested = false;
            onCommand(defaultScreen);
            enteredCode = "";
            return;
        }
        if (isKeyPressed(8192) || ((isPointerIn(101, 192, 150, 31, false) && pointerReleased) || codeLength == 7)) {
            if (cursor != 1 || codeLength == 7) {
                boolean validCode = false;
                if (codeLength != 7) {
                    validCode = SmsState.verify(Integer.parseInt(enteredCode));
                }
                if (validCode || codeLength == 7) {
                    SmsState.confirm();
                    awaitingPurchase = true;
                    byte b = saveBuffer2[0];
                    selectedItem = b;
                    lastTextId = 0;
                    if (currencyType == 2) {
                        setTotalSpent(coinBase + roundAmount(((coinPrices[b - 1] * exchangeRates[currencyIndex]) * 10) / exchangeRates[0]));
                        coinsBought += roundAmount(((coinPrices[b - 1] * exchangeRates[currencyIndex]) * 10) / exchangeRates[0]);
                    } else {
                        setCoinBalance(cashBase + amounts[b - 1]);
                    }
                    SmsState.save();
                    setSelection(0, 0);
                    persistRecord(true);
                    return;
                }
                dateShown = true;
            } else {
                SmsState.cancel();
                resetPhase();
                return;
            }
        } else if (isKeyPressed(1)) {
            cursor = 0;
            Painter.invalidate(66, 90, 199, 97);
        } else if (isKeyPressed(16)) {
            cursor = 1;
            Painter.invalidate(66, 90, 199, 97);
        } else if (isKeyPressed(64)) {
            if (enteredCode.length() > 0) {
                enteredCode = enteredCode.substring(0, enteredCode.length() - 1);
            }
            Painter.invalidate(53, 65, 160, 20);
        }
        if (cursor == 0 && keyCode != 0) {
            int digit = findPressedKey(keyCode);
            if (digit >= 0 && digit <= 9 && enteredCode.length() < 5) {
                enteredCode = new StringBuffer().append(enteredCode).append(digit).toString();
                Painter.invalidate(53, 65, 160, 20);
            }
        }
        if (redrawPending) {
            Painter.invalidate(0, 0, 320, 240);
            redrawPending = false;
        }
        drawMenuBackground();
        drawMessage(1112);
        drawFrame(21, 45, 142, 1);
        drawFrameTitle(22, 46);
        drawText(graphics, getText(1004), 160, 52, 2, 3);
        if (cursor == 0) {
            fillBox(80, 65, 160, 20, 4079167);
            graphics.setColor(11513775);
            Painter.drawRect(graphics, 79, 64, 161, 21);
            graphics.setColor(16750899);
            Painter.drawRect(graphics, 79, 64, 161, 21);
            Painter.drawRect(graphics, 80, 65, 159, 19);
            sprites[5].draw(graphics, 115, 108, 196, 0, 0, 0);
        }
        if (cursor == 1) {
            sprites[5].draw(graphics, 115, 108, 196, 0, 0, 0);
            graphics.setColor(16750899);
            Painter.drawRect(graphics, 112, 189, 107, 21);
            Painter.drawRect(graphics, 113, 190, 105, 19);
            fillBox(80, 65, 160, 20, 4079167);
            graphics.setColor(11513775);
            Painter.drawRect(graphics, 79, 64, 161, 21);
        }
        drawText(graphics, getText(1126), 160, 200, 2, 0);
        Painter.invalidate(0, 0, 320, 240);
        drawKeypad(19, 82, 44, 30, 2, 5, 11, 2);
        // On-screen keypad: 0-9 append a digit, higher indices delete the last one
        if (hoverIndex >= 0 && enteredCode.length() < 5 && hoverIndex < 10) {
            graphics.setColor(0);
            enteredCode = new StringBuffer().append(enteredCode).append(String.valueOf(hoverIndex)).toString();
        } else if (hoverIndex >= 10 && enteredCode.length() > 0) {
            String code = enteredCode.substring(0, enteredCode.length() - 1);
            enteredCode = code;
            if (code.length() == 0) {
                dirtyFlags = (byte) (dirtyFlags | 8);
            }
        }
        fillBox(80, 65, 160, 20, 4079167);
        if (enteredCode.equals("") && cursor == 0) {
            pendingAction = 1;
        } else {
            pendingAction = -1;
        }
        drawText(graphics, enteredCode, 160, 70, 2, 3);
    }

    private static boolean updateOptionMenu() {
        if (canExit) {
            Painter.invalidate(0, 0, 320, 240);
            drawMenuBackground();
            cursor = 0;
            canExit = false;
        }
        if (isKeyPressed(1)) {
            cursor = 0;
            Painter.invalidate(103, 138, 142, 165);
        } else if (isKeyPressed(16)) {
            cursor = 1;
            Painter.invalidate(103, 138, 142, 165);
        } else if (isKeyPressed(256)) {
            return true;
        }
        if (isPointerIn(96, 141, 145, 27, false) && pointerReleased) {
            cursor = 0;
            return true;
        } else if (!isPointerIn(96, 171, 145, 27, false) || !pointerReleased) {
            drawFrame(12, 45, 165, 2);
            drawFrameTitle(13, 46);
            drawText(graphics, getText(1127), 160, 52, 2, 3);
            layoutText(getText(1128), 24, 288);
            drawTextBlock(getText(1128), 160, 438, 80, 9, 5, 2);
            Painter.invalidate(108, 143, 127, 90);
            if (cursor == 0) {
                sprites[5].draw(graphics, 115, 108, 143, 0, 0, 0);
                graphics.setColor(16750899);
                sprites[5].draw(graphics, 115, 108, 180, 0, 0, 0);
            } else {
                sprites[5].draw(graphics, 115, 108, 143, 0, 0, 0);
                sprites[5].draw(graphics, 115, 108, 180, 0, 0, 0);
                graphics.setColor(16750899);
            }
            drawText(graphics, getText(1129), 160, 149, 2, 0);
            drawText(graphics, getText(1130), 160, 186, 2, 0);
            return false;
        } else {
            cursor = 1;
            return true;
        }
    }
}
