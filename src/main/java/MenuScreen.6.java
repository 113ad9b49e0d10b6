/*
 * Renders the report screens of a menu canvas and a separate summary panel, turning numeric game
 * state into text through static tables of text ids for league ranks, alternate rank titles,
 * regions and cups. drawReport first picks a frame from menuState and then draws one page:
 * standings, finances, a comparison with the last season, the facility budget, or a list of
 * upgrade options whose cursor it moves while drawing. drawSummary draws a fixed panel with the
 * team name, rank, region and cup. Both read state held outside this class and draw into the
 * shared graphics context, which must be ready before either is called. Localized names are
 * spliced into template texts by replacing placeholder tokens.
 */
import javax.microedition.lcdui.Graphics;

public final class MenuScreen extends GameCanvas {

    private static short[][] shortTables;
    /**
     * Compared with fixed values in both draw methods to choose the frame (framed box, white panel
     * or full background) and the vertical position of the report title.
     */
    public static int menuState;
    /**
     * Cursor for the upgrade page, replaced on each draw by moveSelection; 0 to 4 address the five
     * option rows, and 5 hides the row sprite and switches the hint text.
     */
    static int selectedOption;
    /**
     * Read at leagueRank - 1, with ranks of 0 or below clamped to index 0, so rank 1 uses entry 0.
     */
    private static short[] leagueRankingIds;
    /**
     * Used in place of leagueRankingIds when the league index is odd and below 10, with the same
     * rank indexing.
     */
    private static short[] leagueTitleIds;
    private static short[] cupIds;
    /**
     * Read at regionIndex, with 0 mapped to 1 everywhere except the mode 2 report rows.
     */
    private static short[] regionIds;
    /**
     * Governs the upgrade page: upgradeLevel + 1 icons are drawn, and the cost is shown as money
     * only while the level is below 2.
     */
    public static int upgradeLevel;
    private static short[] extraTextIds;
    /**
     * Facility figures: the page shows budget minus expenses as the net amount, and the same
     * difference feeds the total funds.
     */
    public static int facilityIncome;
    public static int facilityExpenses;
    public static int facilityBudget;
    /**
     * Each of the first five entries indexes a three-entry label array on the upgrade page, so
     * values must stay within 0 to 2.
     */
    private static int[] optionLevels;
    public static int upgradeCost;

    /**
     * mode changes labels and layout (0, 2 and other values differ); page selects which screen is
     * drawn, and pages outside 0 to 5 draw only the frame.
     */
    private static void drawReport(int mode, int page) {
        // 1 only for odd league indices below 10; for example leagueIndex 3 gives 1, while 4 and
        // 11 give 0, choosing between the two rank-title tables.
        int altTitles = (leagueIndex & 1) != 0 && leagueIndex < 10 ? 1 : 0;
        if (menuState == 8194) {
            drawFrameBox(3, 41, 170, 1);
            graphics.setColor(0x94979A);
            Painter.drawLine(graphics, 43, 86, 274, 86);
        } else if (menuState != 69) {
            drawBackground();
        } else {
            drawPanel(107, 3, 29, 314, 184, 0xFFFFFF);
        }
        switch (page) {
            case 0: {
                if (menuState == 8194) {
                    drawText(graphics, mode != 2 ? getText(197) : getText(198), 160, 75, 18, 1);
                } else {
                    drawText(graphics, mode != 2 ? getText(197) : getText(198), 160, 37, 18, 1);
                }
                drawText(graphics, getText(199), 33, 91, 1, 0);
                // Rank -1 shows a fixed text; any nonzero mode shows the numeric label from
                // rankLabel; mode 0 looks up a title, so leagueRank 3 reads table entry 2.
                drawText(graphics,
                        leagueRank == -1 ? getText(200)
                        : mode != 0 ? rankLabel(leagueRank)
                        : altTitles != 0 ? getText(leagueTitleIds[leagueRank > 0 ? leagueRank - 1 : 0])
                        : getText(leagueRankingIds[leagueRank > 0 ? leagueRank - 1 : 0]), 300, 91, 4, 1);
                // The region row is hidden only when progressLevel is at least 16 and leagueIndex
                // is at least 10 together.
                if (progressLevel < 16 || leagueIndex < 10) {
                    drawText(graphics, getText(201), 33, 118, 1, 0);
                    // Mode 2 indexes regionIds with regionIndex as is, so 0 reads entry 0; other
                    // modes map 0 to 1.
                    drawText(graphics, getText(regionIds[mode == 2 ? regionIndex : regionIndex > 0 ? regionIndex : 1]), 300, 118, 4, 1);
                }
                // The cup row appears while in a cup, or in mode 2 whenever the cupResults entry
                // differs from -2.
                if (inCup || mode == 2 && cupResults[2] != -2) {
                    drawText(graphics, getText(202), 33, 145, 1, 0);
                    drawText(graphics, getText(cupIds[cupIndex]), 193, 157, 1, 1);
                }
                if (mode != 2) {
                    // Build the rank summary text.
                    String summary = replace(getText(203), "LEAGUE_RANK", "`" + replace(splitWords(altTitles != 0 ? getText(leagueTitleIds[leagueRank > 0 ? leagueRank - 1 : 0]) : getText(leagueRankingIds[leagueRank > 0 ? leagueRank - 1 : 0]), "``"), "``", "` `") + "`");
                    summary = replace(summary, "NATION_LEAGUE", "`" + replace(splitWords(getText(regionIds[regionIndex > 0 ? regionIndex : 1]), "``"), "``", "` `") + "`");
                    // In a cup the 203 template result is discarded and rebuilt from template 204,
                    // which also has a CHAMPION_RANK slot for the cup name.
                    if (inCup) {
                        summary = replace(getText(204), "LEAGUE_RANK", "`" + replace(splitWords(altTitles != 0 ? getText(leagueTitleIds[leagueRank > 0 ? leagueRank - 1 : 0]) : getText(leagueRankingIds[leagueRank > 0 ? leagueRank - 1 : 0]), "``"), "``", "` `") + "`");
                        summary = replace(summary, "NATION_LEAGUE", "`" + replace(splitWords(getText(regionIds[regionIndex > 0 ? regionIndex : 1]), "``"), "``", "` `") + "`");
                        summary = replace(summary, "CHAMPION_RANK", "`" + replace(splitWords(getText(cupIds[cupIndex]), "``"), "``", "` `") + "`");
                    }
                    if (seasonYear == 2012) {
                        summary += " " + getText(687);
                        return;
                    }
                }
                break;
            }
            case 1: {
                drawText(graphics, getText(489), 20, 52, 1, 0);
                // Stored into a field outside this method, so other code sees the latest sum; for
                // example funds 1000, income 300, expenses 200, budget 50 and facility expenses 20
                // give 1130.
                totalFunds = funds + income - expenses + facilityBudget - facilityExpenses;
                drawText(graphics, formatMoney(totalFunds), 286, 52, 4, 1);
                drawText(graphics, getText(1071), 20, 73, 1, 0);
                drawText(graphics, formatMoney(funds), 286, 73, 4, 1);
                // Any nonzero mode draws the detailed breakdown and returns, so the mode 0 layout
                // below is never reached in that case.
                if (mode != 0) {
                    drawText(graphics, mode == 2 ? getText(206) : "", 160, 45, 18, 1);
                    drawText(graphics, getText(208), 20, 85, 1, 0);
                    drawText(graphics, formatMoney(expenses), 286, 85, 4, 1);
                    drawText(graphics, getText(209), 20, 97, 1, 0);
                    drawText(graphics, formatMoney(income), 286, 97, 4, 1);
                    drawText(graphics, getText(210), 20, 109, 1, 0);
                    drawText(graphics, formatMoney(funds + income - expenses), 286, 109, 4, 1);
                    drawText(graphics, getText(211), 20, 127, 1, 0);
                    // Salary rows are yearly figures, monthly values times 12; a monthly salary of
                    // 500 shows as 6000.
                    drawText(graphics, formatMoney(monthlySalary(currentTeam) * 12), 286, 127, 4, 1);
                    drawText(graphics, getText(208), 20, 140, 1, 0);
                    drawText(graphics, formatMoney(salaryPaid * 12), 286, 140, 4, 1);
                    drawText(graphics, getText(210), 20, 153, 1, 0);
                    // The shortfall amount is drawn only when the salary exceeds what was paid;
                    // otherwise its label stands with no value.
                    if (monthlySalary(currentTeam) - salaryPaid > 0) {
                        drawText(graphics, formatMoney((monthlySalary(currentTeam) - salaryPaid) * 12), 286, 153, 4, 1);
                    }
                    drawText(graphics, getText(726), 20, 170, 1, 0);
                    drawText(graphics, formatMoney(facilityBudget), 286, 170, 4, 1);
                    drawText(graphics, getText(209), 20, 183, 1, 0);
                    drawText(graphics, formatMoney(facilityIncome), 286, 183, 4, 1);
                    drawText(graphics, getText(210), 20, 195, 1, 0);
                    drawText(graphics, formatMoney(facilityBudget - facilityExpenses), 286, 195, 4, 1);
                    graphics.setColor(55, 227, 108);
                    return;
                }
                // Mode 0 layout: income sources first, then salary rows, split by the two white
                // lines drawn at the end.
                drawText(graphics, getText(207), 160, 45, 18, 1);
                drawText(graphics, getText(212), 20, 79, 1, 0);
                drawText(graphics, formatMoney(ticketIncome), 286, 79, 4, 1);
                drawText(graphics, getText(213), 20, 87, 1, 0);
                drawText(graphics, formatMoney(prizeMoney), 286, 87, 4, 1);
                drawText(graphics, getText(214), 20, 96, 1, 0);
                drawText(graphics, formatMoney(sponsorIncome), 286, 96, 4, 1);
                drawText(graphics, getText(211), 20, 114, 1, 0);
                drawText(graphics, formatMoney(monthlySalary(currentTeam) * 12), 286, 114, 4, 1);
                drawText(graphics, getText(208), 20, 123, 1, 0);
                drawText(graphics, formatMoney(salaryPaid * 12), 286, 123, 4, 1);
                drawText(graphics, getText(210), 20, 140, 1, 0);
                // Unlike the detailed breakdown, this difference is drawn even when zero or
                // negative.
                drawText(graphics, formatMoney((monthlySalary(currentTeam) - salaryPaid) * 12), 286, 140, 4, 1);
                graphics.setColor(0xFFFFFF);
                Painter.drawLine(graphics, 3, 69, 316, 69);
                Painter.drawLine(graphics, 3, 110, 316, 110);
                return;
            }
            // Page 2 leaves only the frame drawn.
            case 2:
                return;
            // Two-column comparison: current values are right-aligned at x 300, and the last
            // season's values are placed at x 157.
            case 3: {
                drawText(graphics, mode != 2 ? getText(197) : getText(198), 225, 75, 17, 2);
                graphics.setColor(0x94979A);
                Painter.drawLine(graphics, 43, 141, 274, 141);
                drawText(graphics, getText(199), 24, 97, 1, 0);
                drawText(graphics,
                        leagueRank == -1 ? getText(200)
                        : mode != 0 ? rankLabel(leagueRank)
                        : altTitles != 0 ? getText(leagueTitleIds[leagueRank > 0 ? leagueRank - 1 : 0])
                        : getText(leagueRankingIds[leagueRank > 0 ? leagueRank - 1 : 0]), 300, 97, 4, 0);
                if (progressLevel < 16 || leagueIndex < 10) {
                    drawText(graphics, getText(201), 24, 112, 1, 0);
                    drawText(graphics, getText(regionIds[mode == 2 ? regionIndex : regionIndex > 0 ? regionIndex : 1]), 300, 112, 4, 0);
                }
                if (inCup || mode == 2 && cupResults[2] != -2) {
                    drawText(graphics, getText(202), 24, 127, 1, 0);
                    drawText(graphics, getText(cupIds[cupIndex]), 181, 127, 2, 1);
                }
                if (mode != 2) {
                    // Build the rank summary text.
                    String summary = replace(getText(203), "LEAGUE_RANK", "`" + replace(splitWords(altTitles != 0 ? getText(leagueTitleIds[leagueRank > 0 ? leagueRank - 1 : 0]) : getText(leagueRankingIds[leagueRank > 0 ? leagueRank - 1 : 0]), "``"), "``", "` `") + "`");
                    summary = replace(summary, "NATION_LEAGUE", "`" + replace(splitWords(getText(regionIds[regionIndex > 0 ? regionIndex : 1]), "``"), "``", "` `") + "`");
                    if (inCup) {
                        summary = replace(getText(204), "LEAGUE_RANK", "`" + replace(splitWords(altTitles != 0 ? getText(leagueTitleIds[leagueRank > 0 ? leagueRank - 1 : 0]) : getText(leagueRankingIds[leagueRank > 0 ? leagueRank - 1 : 0]), "``"), "``", "` `") + "`");
                        summary = replace(summary, "NATION_LEAGUE", "`" + replace(splitWords(getText(regionIds[regionIndex > 0 ? regionIndex : 1]), "``"), "``", "` `") + "`");
                        summary = replace(summary, "CHAMPION_RANK", "`" + replace(splitWords(getText(cupIds[cupIndex]), "``"), "``", "` `") + "`");
                    }
                    if (seasonYear == 2012) {
                        summary += " " + getText(687);
                    }
                }
                drawText(graphics, getText(215), 140, 75, 18, 2);
                // lastLeagueRank is passed to rankLabel plus one, while leagueRank is passed
                // unchanged; so a stored 0 is shown as rankLabel(1).
                drawText(graphics, lastLeagueRank == -1 ? getText(200) : rankLabel(lastLeagueRank + 1) + "",
                        157, 97, 2, 1);
                if (progressLevel < 16 || leagueIndex < 10) {
                    drawText(graphics, getText(regionIds[lastRegionIndex]), 157, 112, 2, 1);
                    drawText(graphics, getText(902), 24, 157, 1, 1);
                    drawText(graphics, leagueTitles[leagueIndex], 24, 172, 1, 1);
                }
                // The last cup name depends only on the cupResults entry, not on mode or inCup.
                if (cupResults[2] != -2) {
                    drawText(graphics, getText(cupIds[lastCupIndex]), 24, 187, 1, 1);
                }
                break;
            }
            // Facility budget page; net equals budget minus expenses, so 500 and 120 show 380.
            case 4: {
                drawText(graphics, getText(725), 20, 52, 1, 0);
                drawDashedLine(20, 64, 286, 3, 2);
                drawText(graphics, getText(726), 20, 73, 1, 0);
                drawText(graphics, formatMoney(facilityBudget), 286, 73, 4, 1);
                drawText(graphics, getText(727), 160, 45, 18, 1);
                drawText(graphics, getText(208), 20, 85, 1, 0);
                drawText(graphics, formatMoney(facilityExpenses), 286, 85, 4, 1);
                drawText(graphics, getText(209), 20, 97, 1, 0);
                drawText(graphics, formatMoney(facilityIncome), 286, 97, 4, 1);
                drawText(graphics, getText(210), 20, 109, 1, 0);
                drawText(graphics, formatMoney(facilityBudget - facilityExpenses), 286, 109, 4, 1);
                return;
            }
            case 5: {
                // Input is applied inside the draw, so every repaint can move the cursor before
                // the rows are drawn with the new selection.
                selectedOption = moveSelection(1, 16, selectedOption, 6, true);
                drawText(graphics, getText(729), 20, 52, 1, 0);
                drawDashedLine(20, 64, 286, 3, 2);
                drawText(graphics, getText(818), 160, 45, 18, 1);
                // Shared labels for all rows, indexed by each row's level in optionLevels.
                int[] labels = {813, 351, 814};
                // The selected flag is passed twice so the chosen row is both highlighted and
                // marked active.
                drawOptionRow(getText(628), getText(labels[optionLevels[0]]), 20, 73, 253, selectedOption == 0, false, selectedOption == 0);
                drawOptionRow(getText(220), getText(labels[optionLevels[1]]), 20, 85, 253, selectedOption == 1, false, selectedOption == 1);
                drawOptionRow(getText(218), getText(labels[optionLevels[2]]), 20, 97, 253, selectedOption == 2, false, selectedOption == 2);
                drawOptionRow(getText(217), getText(labels[optionLevels[3]]), 20, 109, 253, selectedOption == 3, false, selectedOption == 3);
                drawOptionRow(getText(627), getText(labels[optionLevels[4]]), 20, 121, 253, selectedOption == 4, false, selectedOption == 4);
                drawDashedLine(0, 131, 0, 0, 0);
                // Details for the current cursor row are drawn beneath the separator.
                drawOptionDetail(selectedOption);
                drawText(graphics, getText(730), 20, 145, 1, 0);
                String cost = getText(766);
                // From level 2 on, text 766 replaces the cost; for example at level 1 the
                // formatted upgradeCost is shown.
                if (upgradeLevel < 2) {
                    cost = formatMoney(upgradeCost);
                }
                // The value starts after the label's width plus a space, so it follows the label
                // whatever its length.
                drawText(graphics, cost, 20 + textWidth(getText(730) + " ", 0), 145, 1, 1);
                if (selectedOption != 5) {
                    sprites[1].drawFrameEx(graphics, 4, 0, -37, 0, 0, 0);
                }
                drawText(graphics, getText(488), 20, 133, 1, 0);
                // One icon per reached upgrade level.
                for (int i = 0; i <= upgradeLevel; i++) {
                    sprites[2].drawFrame(graphics, 16,
                            20 + textWidth(getText(488) + " ", 0) + i * 24,
                            129, 0);
                }
                // The hint text follows the cursor, with its own text when value 5 is selected.
                setHintText(selectedOption == 5 ? 872 : 870);
                return;
            }
            default:
                break;
        }
    }

    /**
     * Panel showing the current team's name, rank, region and cup, framed according to menuState.
     */
    private static void drawSummary() {
        int rect_h = 136;
        // Same odd-index rule as altTitles in drawReport, choosing between the two rank-title
        // tables.
        boolean format = ((leagueIndex & 1) != 0 && leagueIndex < 10);
        {
            Graphics g = graphics;
            // For this state the white box gets two dark bands 17 pixels high at y 41 and y 109;
            // other states use the frame box.
            if (menuState == 8194) {
                fillRect(3, 41, 314, rect_h, 0xFFFFFF);
                fillRect(3, 41, 314, 17, 0xFF464646);
                fillRect(3, 109, 314, 17, 0xFF464646);

            } else {
                drawFrameBox(5, 45, 142, 1);
            }
            drawTitleBar(8, 46);
            drawText(g, getText(963), 160, 52, 2, 3);

            drawWrappedText(getText(964), 160 + 5, 374, 70, 8, 2, 2);

            Painter.drawLine(g, 8, 89, 310, 89);
            drawText(g, teamName(currentTeam), 160, 103, 18, 2);
            {
                int y = 120;
                // Always uses rankLabel here, with no special text for rank -1 as drawReport has.
                String val = rankLabel(leagueRank);
                drawText(g, getText(199), 20, y, 1, 0);
                drawText(g, val, 305, y, 4, 2);
            }

            if (progressLevel < 16 || leagueIndex < 10) {
                // Sits 18 pixels below the rank row.
                int y = 120 + 18;
                String val = getText(regionIds[regionIndex > 0 ? regionIndex : 1]);
                drawText(g, getText(201), 20, y, 1, 0);
                drawText(g, val, 305, y, 4, 2);
            }

            if (inCup) {
                // Fixed at y 156 even when the region row above is hidden, leaving a gap in that
                // case.
                int y = 156;
                String val = getText(cupIds[cupIndex]);
                drawText(g, getText(202), 20, y, 1, 0);
                drawText(g, val, 305, y, 4, 2);

            }

            {
                // Build the rank summary text.
                String text = getText(203);
                // Same backtick splicing as in drawReport, with the 204 template replacing 203
                // when in a cup.
                text = replace(text, "LEAGUE_RANK", "`" + replace(splitWords(format ? getText(leagueTitleIds[(leagueRank > 0) ? (leagueRank - 1) : 0]) : getText(leagueRankingIds[(leagueRank > 0) ? (leagueRank - 1) : 0]), "``"), "``", "` `") + "`");
                text = replace(text, "NATION_LEAGUE", "`" + replace(splitWords(getText(regionIds[regionIndex > 0 ? regionIndex : 1]), "``"), "``", "` `") + "`");

                if (inCup) {
                    text = replace(getText(204), "LEAGUE_RANK", "`" + replace(splitWords(format ? getText(leagueTitleIds[(leagueRank > 0) ? (leagueRank - 1) : 0]) : getText(leagueRankingIds[(leagueRank > 0) ? (leagueRank - 1) : 0]), "``"), "``", "` `") + "`");
                    text = replace(text, "NATION_LEAGUE", "`" + replace(splitWords(getText(regionIds[regionIndex > 0 ? regionIndex : 1]), "``"), "``", "` `") + "`");
                    text = replace(text, "CHAMPION_RANK", "`" + replace(splitWords(getText(cupIds[cupIndex]), "``"), "``", "` `") + "`");

                }

                if (seasonYear == 2012) {
                    text += " " + getText(687);
                }
            }
        }
    }

    // Draws a horizontal dashed line from x to endX.
    private static void drawDashedLine(int x, int y, int endX, int dash, int gap) {
        // Dashes start every dash + gap pixels while x is below endX, so the last one may pass
        // endX: from 20 to 286 with dash 3 and gap 2 there are 54 dashes, the last spanning 285 to
        // 288. When endX is not above x nothing is drawn, as with the all-zero call on the upgrade
        // page, and otherwise dash + gap must be positive for the loop to end.
        for (; x < endX; x += dash + gap) {
            Painter.drawLine(graphics, x, y, x + dash, y);
        }
    }
}
