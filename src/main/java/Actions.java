/**
 * Draws a detail panel for the record in selected on every call: labelled values from Engine, a
 * status line and an optional blinking warning. It then reads input to change screens or to open
 * one of three dialogs. The popupOpen, listOpen and helpOpen flags, together with key, screen and
 * savedScreen, carry dialog state from one call to the next, so updateScreen is meant to run once
 * per frame. Confirm is blocked (f false) only when cell state bit 0 is clear and the owner equals
 * the low 16 bits of Engine.emptySlot.
 */
public final class Actions extends GameState {

    static void updateScreen() {
        ScreenFlow.setMessage(265);
        Engine.drawPanel(2, 32, 101, 2);
        Engine.drawTextBox(Engine.g, Engine.describeUnit(selected), 64, 38, 0, 2, 1);
        Engine.drawTextBox(Engine.g, Engine.getString(469), 8, 46, 0, 1, 0);
        int faction = Engine.getOwnerId(selected);
        // Owner ids of 65535 or above get a fixed string instead of an entry description, and the
        // same test later forces the slot figure to zero.
        Engine.drawTextBox(Engine.g, faction >= 65535 ? Engine.getString(643) : Engine.describeEntry(faction), 96, 46, 0, 2, 1);
        int pts = Engine.getRecordTime(selected);
        Engine.drawTextBox(Engine.g, Engine.getString(287), 8, 53, 0, 1, 0);
        Engine.drawTextBox(Engine.g, formatDate(pts), 96, 53, 0, 2, 1);
        pts = Engine.getRecordAge(selected);
        Engine.drawTextBox(Engine.g, Engine.getString(371), 8, 60, 0, 1, 0);
        Engine.drawTextBox(Engine.g, "" + pts, 96, 60, 0, 2, 1);
        pts = Engine.getRecordFlags(selected);
        Engine.drawTextBox(Engine.g, Engine.getString(365), 8, 67, 0, 1, 0);
        Engine.drawTextBox(Engine.g, describeModifiers(pts), 96, 67, 0, 2, 1);
        // The slot value found with -1 is multiplied by 12, so a value of 150 is shown as 1800.
        pts = faction >= 65535 ? 0 : Engine.findSlotValue(selected, -1) * 12;
        Engine.drawTextBox(Engine.g, Engine.getString(470), 8, 74, 0, 1, 0);
        Engine.drawTextBox(Engine.g, Engine.formatNumber(pts), 96, 74, 0, 2, 1);
        int yr = Engine.getReleaseYear(selected);
        Engine.drawTextBox(Engine.g, Engine.getString(471), 8, 81, 0, 1, 0);
        // A year of -1 shows a placeholder; any other year is passed to composeDate with the fixed
        // parts "1" and "7".
        Engine.drawTextBox(Engine.g, yr == -1 ? "--/--/----" : "" + Engine.composeDate("1", "7", "" + yr), 96, 81, 0, 2, 1);
        pts = Engine.getPrice(selected);
        Engine.drawTextBox(Engine.g, Engine.getString(380), 8, 88, 0, 1, 0);
        Engine.drawTextBox(Engine.g, Engine.formatNumber(pts), 96, 88, 0, 2, 1);
        String s = "";
        boolean f = true;
        if ((Engine.getCellState(selected) & 0x1) != 0) {
            s += Engine.getString(375);
        } else if (faction == (Engine.emptySlot & 0xFFFF)) {
            s = Engine.getString(378);
            f = false;
        }
        // An empty status falls back to a default string, and a cell state of exactly 2 then
        // overrides every earlier choice.
        s = s == "" ? Engine.getString(351) : s;
        s = Engine.getCellState(selected) == 2 ? Engine.getString(377) : s;
        Engine.drawTextBox(Engine.g, Engine.getString(457), 8, 95, 0, 1, 0);
        Engine.drawTextBox(Engine.g, s, 96, 95, 0, 2, 1);
        // The warning blinks: it is drawn on two of every three introTimer ticks, and only while
        // confirm is blocked.
        if (!f && Engine.introTimer % 3 != 0) {
            Engine.drawTextLine(Engine.getString(472), 64, 117, 6, 2, 2);
        }
        Engine.menuItems[5].draw(Engine.g, 0, 42, 108, 0, 0, 0);
        Engine.drawTextBox(Engine.g, Engine.getString(0x9a), 67, 111, 0, 2, 0x3);
        // Key 0x81 takes its own branch. Confirm opens the popup only when allowed, and back
        // clears the cursor and pending counters before reopening screen.
        if (key == 0x81) {
            if (Engine.handleKeyAction(8448) && f) {
                popupOpen = true;
            } else if (Engine.handleKeyAction(4096)) {
                cursorIndex = 0;
                pendingKey = 0;
                pendingCount = 0;
                ScreenFlow.setScreen(screen);
            }
        } else if (popupOpen) {
            // While the popup is shown, only action 256 closes it, and doing so sets bit 3 of
            // state.
            queueEvent(473, -1, 1);
            if (Engine.handleKeyAction(256)) {
                popupOpen = false;
                state |= 8;
            }
        } else {
            // the list popup falls through to the normal key handling below
            if (listOpen) {
                queueEvent(474, -1, 1);
                if (Engine.handleKeyAction(8448)) {
                    // In subState 0, confirm leaves for screen; otherwise it only closes the list.
                    if (subState == 0) {
                        ScreenFlow.setScreen(screen);
                    } else {
                        listOpen = false;
                    }
                }
            } else if (helpOpen) {
                queueEvent(589, -1, 1);
                if (Engine.handleKeyAction(8448)) {
                    helpOpen = false;
                }
                // Unlike the list, the help dialog stops all other key handling for this call.
                return;
            }
            // Screen 0x4000004 is never saved here; backing out of it restores the screen saved
            // earlier.
            if (screen != 0x4000004) {
                savedScreen = screen;
            }
            if (Engine.handleKeyAction(8448) && f) {
                // With 30 or more cells in the row, the help dialog opens instead. Otherwise,
                // months 0, 1 and 6 choose between two screens based on whether a matching player
                // exists, and every other month opens the popup.
                if (Engine.countRowCells(Engine.emptySlot) >= 30) {
                    helpOpen = true;
                } else {
                    if (Engine.curMonth == 0 || Engine.curMonth == 1 || Engine.curMonth == 6) {
                        if (MatchScreen.hasMatchingPlayer(Engine.emptySlot, selected)) {
                            ScreenFlow.setScreen(0x100009);
                        } else {
                            ScreenFlow.setScreen(0x100007);
                        }
                    } else {
                        popupOpen = true;
                    }
                }
            } else if (Engine.handleKeyAction(4096)) {
                // The pending key and count are kept only when backing out of screen 0x10000A.
                if (screen != 0x10000A) {
                    pendingKey = 0;
                    pendingCount = 0;
                }
                if (screen == 0x4000004) {
                    screen = savedScreen;
                }
                ScreenFlow.setScreen(screen);
                // Returning to screen 0x085 also reopens the list dialog.
                if (screen == 0x085) {
                    listOpen = true;
                }
            }
        }
    }
}
