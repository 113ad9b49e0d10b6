/*
 * Writes the resource files the game reads from the jar's root: /lg, /1 .. /6.
 *
 *     java tools/MakeResources.java src/main/resources
 *
 * Every file but /lg is a packed resource file in the form GameCanvas.loadResource,
 * GameLoader.loadOffsetTable and GameLoader.seekEntry read:
 *
 *     u16 LE  entry count                      (headerCount)
 *     u16 LE  pack count, here always 1        (selectedIndex; packs 1.. would be "name.k")
 *     u16 LE  first entry of each pack, here 0 (packOffsets)
 *     u32 LE  (entry count + 1) offsets, counted from the start of the file
 *     entries: one lead byte, which seekEntry reads and drops, then the entry's data
 *
 * Numbers inside entries are big-endian (GameCanvas.readShort) unless said otherwise.
 * The contents are placeholders: blank images, silent sounds, numbered text and a made-up
 * world of numbered teams and players. See README.md, "Resource files".
 */
import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;

public class MakeResources {

    /** The character set of the text format (GameCanvas.alphabet); a code is an index into it. */
    static final String ALPHABET = "ABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789,.;:!?+-/<>\"'%#*=\u00c4\u00d6\u00dc\u00df\u00a1\u00bf\u00c1\u00c0\u00c3\u00c8\u00c9\u00ca\u00ce\u00cf\u00cd\u00d3\u00d4\u00d5\u00da\u00d9\u00d1\u00c7\u00d2\u00a9@&\u00c2_()\u20ac\u00a3$\u00b0\u00cc\u0130\u00aa";
    /** Codes past the alphabet: alphabet.length() + i stands for MARKUP.charAt(i). */
    static final String MARKUP = " ^|`~_";

    /** Number of entries in the text table (/6 entry 0); the code reads ids up to about 1140. */
    static final int TEXT_COUNT = 1200;

    /**
     * Teams per group (13 groups, see gameData). A country's two divisions have the sizes its
     * national cup's draw takes from GameCanvas.layoutTable (three entries a group; KeyInput.selectMode,
     * GameCanvas.updateCardLayout): the first division's first entry is its size (20; 18 in country 4);
     * the second division's first entry is its clubs that wait for round two, the rest play round one;
     * round two takes the first division from its second entry on, the waiting clubs and round one's
     * winners: 32 clubs, whose 16 winners play round three for the knockout's places after the first
     * division's top clubs; where the first division's third entry is its size (countries 3 and 4),
     * round two's winners fill those places themselves.
     */
    static final int[] GROUP_SIZES = { 20, 24, 20, 22, 20, 22, 20, 20, 18, 18, 16, 16, 16 };
    static final int PLAYERS_PER_TEAM = 21;

    public static void main(String[] args) throws IOException {
        File dir = new File(args.length > 0 ? args[0] : "src/main/resources");
        dir.mkdirs();
        System.setProperty("java.awt.headless", "true");

        write(new File(dir, "lg"), png(solid(128, 64, 0xff808080)));
        write(new File(dir, "1"), pack(gameData()));
        write(new File(dir, "2"), pack(list(fontSheet())));
        write(new File(dir, "3"), pack(panels3()));
        write(new File(dir, "4"), pack(blankSheets(10)));
        write(new File(dir, "5"), pack(sounds()));
        write(new File(dir, "6"), pack(list(textTable())));
    }

    // ---- packed resource file ----

    static byte[] pack(List<byte[]> entries) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        int n = entries.size();
        le16(out, n);
        le16(out, 1);
        le16(out, 0);
        int pos = 6 + 4 * (n + 1);
        le32(out, pos);
        for (byte[] e : entries) {
            pos += 1 + e.length;
            le32(out, pos);
        }
        for (byte[] e : entries) {
            out.write(0);
            out.write(e, 0, e.length);
        }
        return out.toByteArray();
    }

    // ---- /6: text table ----

    /**
     * Entry 0 of /6, read by GameLoader.readDataBlock and decoded by GameCanvas.getString:
     * u16 LE count, count u16 LE end offsets (string i runs from end[i-1], or 0, to end[i]),
     * then the string bytes, one code per character.
     */
    static byte[] textTable() {
        Map<Integer, String> extra = new HashMap<>();
        // Tokens the code replaces in these entries (MenuScreen's replaceAll / replaceTokens
        // calls on a text id, the '#' the inbox's message 15 swaps for a name, and the version
        // token the text screen fills in a line that ends at a '^').
        extra.put(27, "TEAM_NUM");
        extra.put(30, "TEAM_NUM");
        extra.put(183, "%S0^" + lines(183, 24));
        extra.put(203, "LEAGUE_RANK NATION_LEAGUE");
        extra.put(204, "LEAGUE_RANK NATION_LEAGUE CHAMPION_RANK");
        extra.put(432, "KEY_PLAYER");
        extra.put(433, "KEY_PLAYER");
        extra.put(493, "KEY_TEAM");
        for (int i = 501; i <= 503; i++) {
            extra.put(i, "#");
        }
        extra.put(526, "PLAYER_NAME TEAM_B");
        extra.put(527, "BIDDING_PRICE TEAM_B PLAYER_NAME");
        extra.put(528, "PLAYER_NAME TEAM_B BIDDING_PRICE");
        extra.put(529, "BIDDING_PRICE PLAYER_NAME TEAM_B");
        extra.put(534, "BIDDING_PRICE TEAM_B PLAYER_NAME");
        extra.put(535, "BIDDING_PRICE TEAM_B PLAYER_NAME");
        extra.put(543, "PLAYER_NAME");
        extra.put(544, "KEY_YEAR");
        extra.put(545, "PLAYER_NAME");
        extra.put(585, "KEY_CLUB PLAYER_NAME COACH_NAME");
        extra.put(586, "KEY_CLUB PLAYER_NAME COACH_NAME TEAM_C TRANSFER_FEE");
        extra.put(587, "KEY_CLUB PLAYER_NAME COACH_NAME TEAM_C TRANSFER_FEE");
        extra.put(593, "PLAYER_NAME TEAM_B");
        extra.put(690, "PLAYER_NAME");
        extra.put(699, "TEAM_A");
        extra.put(700, "TEAM_A");
        extra.put(716, "KEY_CLUB PLAYER_NAME COACH_NAME TEAM_C TRANSFER_FEE");
        extra.put(731, "KEY_MONEY");
        extra.put(738, "KEY_TRANS");
        extra.put(739, "KEY_TRANS");
        extra.put(762, "KEY_PLAYER");
        for (int i = 780; i <= 784; i++) {
            extra.put(i, "HOME_TEAM AWAY_TEAM OPPONENT_TEAM FORMATION_A RESULT_TEAM KEY_MATCH_TYPE"
                    + (i == 782 ? "" : " RESULT_A"));
        }
        for (int i = 786; i < 800; i++) {
            extra.put(i, "PLAYER_TEAM OPPONENT_TEAM PLAYER_LEAGUE MATCH_RESULT");
        }
        extra.put(949, "PLAYER_NAME TEAM_B");
        extra.put(951, "PLAYER_NAME TEAM_B");
        extra.put(952, "TEAM");
        extra.put(953, "TEAM");
        extra.put(954, "KEY_NAME");
        extra.put(959, "PLAYER_NAME");
        extra.put(1044, "KEY_CASH");
        extra.put(1052, "KEY_CASH");
        extra.put(1053, "KEY_COIN");
        extra.put(1115, "TEAM_NAME");
        // The help text (183) and the shop's info paragraphs (1065-1068) run over more than one
        // page of their screens (10 and 13 lines), as those screens' paging takes.
        for (int i = 1065; i <= 1068; i++) {
            extra.put(i, "^" + lines(i, 3));
        }

        ByteArrayOutputStream text = new ByteArrayOutputStream();
        int[] ends = new int[TEXT_COUNT];
        for (int i = 0; i < TEXT_COUNT; i++) {
            String s = String.valueOf(i);
            if (extra.containsKey(i)) {
                s = s + " " + extra.get(i);
            }
            byte[] b = encode(s);
            text.write(b, 0, b.length);
            ends[i] = text.size();
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        le16(out, TEXT_COUNT);
        for (int e : ends) {
            le16(out, e);
        }
        byte[] b = text.toByteArray();
        out.write(b, 0, b.length);
        return out.toByteArray();
    }

    /** count lines, each holding the text's number: "n^n^...^n" */
    static String lines(int n, int count) {
        StringBuilder b = new StringBuilder();
        for (int i = 0; i < count; i++) {
            b.append(i == 0 ? "" : "^").append(n);
        }
        return b.toString();
    }

    /** Text to codes: an alphabet index, or alphabet.length() + i for MARKUP.charAt(i). */
    static byte[] encode(String s) {
        s = s.toUpperCase();
        byte[] b = new byte[s.length()];
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            int code = ALPHABET.indexOf(c);
            if (code < 0 || c == '_') {
                code = ALPHABET.length() + MARKUP.indexOf(c);
                if (code < ALPHABET.length()) {
                    throw new IllegalArgumentException("no code for '" + c + "'");
                }
            }
            b[i] = (byte) code;
        }
        return b;
    }

    // ---- sprite sheets (/2, /3, /4) ----

    /**
     * A sheet as Painter.load reads it: u16 BE frame count, four u16 BE per frame (x, y, width,
     * height in the image), then a PNG image holding the frames.
     */
    static byte[] sheet(int[][] frames, BufferedImage image) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        be16(out, frames.length);
        for (int[] f : frames) {
            for (int v : f) {
                be16(out, v);
            }
        }
        byte[] p = png(image);
        out.write(p, 0, p.length);
        return out.toByteArray();
    }

    /** A blank sheet: count frames of 8 by 8, all the same transparent square. */
    static byte[] blankSheet(int count) {
        int[][] frames = new int[count][];
        for (int i = 0; i < frames.length; i++) {
            frames[i] = new int[] { 0, 0, 8, 8 };
        }
        return sheet(frames, solid(8, 8, 0));
    }

    static List<byte[]> blankSheets(int n) {
        List<byte[]> l = new ArrayList<>();
        for (int i = 0; i < n; i++) {
            l.add(blankSheet(256));
        }
        return l;
    }

    /**
     * /3: sheets 0 to 9 (GameCanvas.loadPainter i), entry 3 is the image loadImage("/3") reads.
     * Sheet 2 has a frame for every player (the squad views draw the player's mark,
     * Painter.drawDetail).
     */
    static List<byte[]> panels3() {
        List<byte[]> l = blankSheets(10);
        int teams = 0;
        for (int s : GROUP_SIZES) {
            teams += s;
        }
        l.set(2, blankSheet(teams * PLAYERS_PER_TEAM));
        l.set(3, rleImage(240, 320));
        return l;
    }

    /**
     * The image format of GameCanvas.loadImage: 9 bytes (unused), u16 LE width, u16 LE height,
     * 10 bytes (unused), palette count, colours per palette, the palettes (4 bytes a colour:
     * red, green, blue, alpha), u16 LE pack method 25840, u16 LE (unused), then run bytes: the low
     * bits pick a colour of palette 0, the high bits give the run length minus one. At most 4
     * palettes of 256 colours (it reuses GameCanvas.cellValues in state 5). Here: one transparent
     * colour and one spare, so a byte covers up to 128 pixels.
     */
    static byte[] rleImage(int w, int h) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(new byte[9], 0, 9);
        le16(out, w);
        le16(out, h);
        out.write(new byte[10], 0, 10);
        out.write(1);
        out.write(2);
        out.write(new byte[8], 0, 8);
        le16(out, 25840);
        le16(out, 0);
        for (int left = w * h; left > 0; left -= 128) {
            int run = Math.min(left, 128);
            out.write((run - 1) << 1);
        }
        return out.toByteArray();
    }

    /**
     * /2 entry 0, the font (Painter.fonts[0]): frame i is the glyph of GameCanvas.alphabet.charAt(i)
     * (KeyInput.charToIndex), its width is the advance and the tallest frame sets the line height
     * (GameLoader stage 13). Glyphs are drawn white with a dark shadow from a system font.
     */
    static byte[] fontSheet() {
        Font font = new Font(Font.SANS_SERIF, Font.BOLD, 10);
        BufferedImage probe = new BufferedImage(1, 1, BufferedImage.TYPE_INT_ARGB);
        FontMetrics fm = probe.createGraphics().getFontMetrics(font);
        int height = 12;
        int n = ALPHABET.length();
        int[][] frames = new int[n][];
        int x = 0;
        for (int i = 0; i < n; i++) {
            int w = Math.max(fm.charWidth(ALPHABET.charAt(i)), 3) + 1;
            frames[i] = new int[] { x, 0, w, height };
            x += w;
        }
        BufferedImage img = new BufferedImage(x, height, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = img.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_OFF);
        g.setFont(font);
        int base = fm.getAscent() > height - 2 ? height - 2 : fm.getAscent();
        for (int i = 0; i < n; i++) {
            String c = String.valueOf(ALPHABET.charAt(i));
            g.setColor(new Color(0x202020));
            g.drawString(c, frames[i][0] + 1, base + 1);
            g.setColor(Color.WHITE);
            g.drawString(c, frames[i][0], base);
        }
        g.dispose();
        return sheet(frames, img);
    }

    // ---- /5: sounds ----

    /**
     * 14 entries, one per track number (GameLoader.loadSprites, GameCanvas.playTrack). playTrack
     * picks the content type from the first byte ('R' is audio/x-wav); each entry is the same
     * short silent WAV (8 kHz, 8 bit, mono).
     */
    static List<byte[]> sounds() {
        int samples = 80;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ascii(out, "RIFF");
        le32(out, 36 + samples);
        ascii(out, "WAVEfmt ");
        le32(out, 16);
        le16(out, 1);
        le16(out, 1);
        le32(out, 8000);
        le32(out, 8000);
        le16(out, 1);
        le16(out, 8);
        ascii(out, "data");
        le32(out, samples);
        for (int i = 0; i < samples; i++) {
            out.write(0x80);
        }
        byte[] wav = out.toByteArray();
        List<byte[]> l = new ArrayList<>();
        for (int i = 0; i < 14; i++) {
            l.add(wav);
        }
        return l;
    }

    // ---- /1: game data ----

    /**
     * Entries of /1 (GameLoader stages 15, 16 and loadGameData):
     *  0 teams: 13 groups of (first team, team count), then 10 bytes a team: name length, short
     *    name (3 codes), type, u16 BE base value (getCellBonus: the month's wage budget, which
     *    must exceed the squad's wages, about 1200, for a contract to be offered), u16 BE value
     *    (getCellValue: the club's money in tens; another club bids for a player of the user's
     *    only when six tenths of it exceed his price, about 1100 to 2100, and for a listed one
     *    when half of it does, MenuScreen.planActions, whose list of such clubs holds 100),
     *    formation (an index into entry 5; MenuScreen getSlotValue2). Groups 2k and 2k+1 are the two divisions of country
     *    k (0..4), groups 10..12 the teams of the three cups (16 each).
     *  1 players: 5 bytes a player: name length << 3 | contract end - 2012 (the club choice sets
     *    stat 3 from it; 0 is released on the second day), nation (index into the nation names),
     *    u16 BE flags (birth year - 1970 in bits 9 up, shirt number below), type (position).
     *    Team t owns players 21t .. 21t+20 (GameLoader.initGrid).
     *  2 player attributes: 45 bits a player, big-endian bit order, player p at bit 45p: ten
     *    base-22 digits (digit k is attribute k, an index into GameCanvas.countryOrder), then
     *    8 spare bytes so the last player's 8-byte read stays inside.
     *  3 names: team names, then player names, in text codes; lengths come from 0 and 1.
     *  4 cup layout: u16 BE section count 2, u16 BE offsets of sections 1 and 2 from the end of
     *    the offsets; section 0: count byte and the start of each knockout round in the 32-slot
     *    bracket; section 1: count byte and u16 BE spacings (bracket half sizes, row steps).
     *  5 formations: a count byte (GameCanvas.optionValue), then 4 characters a formation (ASCII;
     *    MenuScreen.formatCode shows "A-B-C D", and a group of three shares A-B-C), then 21 flags
     *    a formation: 1 where an outfield player stands, the position codes 1..21 (ten of them).
     *  6 hint rules: 54 rows of 64 bytes (59 pattern bytes, type, gate, u16 BE text offset,
     *    text length) then the hint texts; gate 0 leaves a rule off. Rows 0..3 are the messages
     *    GameCanvas.buildHints posts for key codes 113, 115, 116 and 119 (see hintRules).
     *  7 flag palette: 3 bytes a colour (RGB).
     *  8 flags: per team a 15x10 flag as bytes indexing entry 9, runs adding up to 150 pixels.
     *  9 flag runs: a byte per run kind: colour index << 4 | run length.
     */
    static List<byte[]> gameData() {
        int teams = 0;
        for (int s : GROUP_SIZES) {
            teams += s;
        }
        int players = teams * PLAYERS_PER_TEAM;
        ByteArrayOutputStream teamData = new ByteArrayOutputStream();
        ByteArrayOutputStream names = new ByteArrayOutputStream();
        int first = 0;
        for (int s : GROUP_SIZES) {
            teamData.write(first);
            teamData.write(s);
            first += s;
        }
        int t = 0;
        for (int g = 0; g < GROUP_SIZES.length; g++) {
            for (int i = 0; i < GROUP_SIZES[g]; i++, t++) {
                byte[] name = encode("CLUB " + t);
                names.write(name, 0, name.length);
                teamData.write(name.length);
                byte[] shortName = encode(String.format("C%02d", t % 100));
                teamData.write(shortName, 0, 3);
                teamData.write(g);
                be16(teamData, 2000);
                // Money falls with the place in the group: 9000 to 2000 in a first division, 2100
                // to 1000 in a second division or a cup-only group, so that at most the 98
                // first-division clubs have half their money above the cheapest player's price.
                int top = g < 10 && g % 2 == 0 ? 900 : 210;
                int bottom = g < 10 && g % 2 == 0 ? 200 : 100;
                be16(teamData, top - (top - bottom) * i / (GROUP_SIZES[g] - 1));
                teamData.write(0);
            }
        }

        ByteArrayOutputStream playerData = new ByteArrayOutputStream();
        byte[] bits = new byte[(players * 45 + 7) / 8 + 8];
        // Squad of 21: 3 keepers, 7 defenders, 6 midfielders, 5 forwards. A code indexes
        // GameCanvas.shapeMasks: 0 (1, keeper), 1 (14, defender bits 1-3), 125 (8128, midfield
        // bits 6-12), 13 (8192, forward bit 13).
        int[] positions = { 0, 0, 0, 1, 1, 1, 1, 1, 1, 1, 125, 125, 125, 125, 125, 125,
                13, 13, 13, 13, 13 };
        // Digits giving middling attributes: countryOrder 16, 17, 15, 13 (64, 68, 60, 52).
        int[] digits = { 3, 2, 12, 5 };
        for (int p = 0; p < players; p++) {
            int slot = p % PLAYERS_PER_TEAM;
            byte[] name = encode("PLAYER " + p);
            names.write(name, 0, name.length);
            // Contracts run to 2013 .. 2016.
            playerData.write(name.length << 3 | 1 + p % 4);
            playerData.write(0);
            // Born 1979 to 1994: ages 18 to 33 in the first season (2012, GameCanvas.getCityAge).
            int born = 9 + (p * 7) % 16;
            be16(playerData, born << 9 | (slot + 1));
            playerData.write(positions[slot]);
            long value = 0;
            for (int k = 9; k >= 0; k--) {
                value = value * 22 + digits[(p + k) % digits.length];
            }
            putBits(bits, p * 45, value, 45);
        }

        ByteArrayOutputStream cup = new ByteArrayOutputStream();
        byte[] roundStarts = { 0, 16, 24, 28, 30 };
        short[] spacing = { 1, 2, 4, 8, 20, 40, 80, 160, 320 };
        be16(cup, 2);
        be16(cup, 1 + roundStarts.length);
        be16(cup, 1 + roundStarts.length + 1 + 2 * spacing.length);
        cup.write(roundStarts.length);
        cup.write(roundStarts, 0, roundStarts.length);
        cup.write(spacing.length);
        for (short s : spacing) {
            be16(cup, s);
        }

        byte[] flags = new byte[teams * 10];

        List<byte[]> l = new ArrayList<>();
        l.add(teamData.toByteArray());
        l.add(playerData.toByteArray());
        l.add(bits);
        l.add(names.toByteArray());
        l.add(cup.toByteArray());
        l.add(formations());
        l.add(hintRules());
        l.add(new byte[] { (byte) 0xa0, (byte) 0xa0, (byte) 0xa0 });
        l.add(flags);
        l.add(new byte[] { 0x0f });
        return l;
    }

    /**
     * Entry 6: one rule for each key code the game posts messages for through
     * GameCanvas.buildHints (113, 115, 116 and 119). A rule's pattern is the flags its key code
     * sets there, its type 0 and its gate 1 (always on); its text is its own number and the
     * tokens the inbox replaces in it. The other rows stay off.
     */
    static byte[] hintRules() {
        int[][] flags = { { 5, 16, 20, 24 }, { 16, 22, 24 }, { 5, 16, 21, 24, 51 }, { 23, 24, 56 } };
        String[] tokens = { "KEY_CLUB", "KEY_PLAYER KEY_CLUB", "KEY_PLAYER KEY_CLUB", "KEY_CLUB" };
        byte[] rows = new byte[54 * 64];
        ByteArrayOutputStream texts = new ByteArrayOutputStream();
        for (int r = 0; r < flags.length; r++) {
            for (int f : flags[r]) {
                rows[r * 64 + f] = 1;
            }
            rows[r * 64 + 60] = 1;
            byte[] text = encode(r + " " + tokens[r]);
            rows[r * 64 + 61] = (byte) (texts.size() >> 8);
            rows[r * 64 + 62] = (byte) texts.size();
            rows[r * 64 + 63] = (byte) text.length;
            texts.write(text, 0, text.length);
        }
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        b.write(rows, 0, rows.length);
        b.write(texts.toByteArray(), 0, texts.size());
        return b.toByteArray();
    }

    /** Entry 5: six formations in two groups of three (4-4-2 and 4-3-3), see gameData. */
    static byte[] formations() {
        String[] names = { "4421", "4422", "4423", "4331", "4332", "4333" };
        int[][] codes = {
            { 1, 2, 4, 5, 9, 10, 12, 13, 19, 21 },
            { 1, 2, 4, 5, 7, 9, 13, 16, 19, 21 },
            { 1, 2, 4, 5, 6, 8, 9, 13, 19, 21 },
            { 1, 2, 4, 5, 10, 11, 12, 14, 18, 20 },
            { 1, 2, 4, 5, 7, 10, 12, 14, 18, 20 },
            { 1, 2, 4, 5, 6, 8, 16, 14, 18, 20 },
        };
        byte[] b = new byte[1 + names.length * (4 + 21)];
        b[0] = (byte) names.length;
        for (int f = 0; f < names.length; f++) {
            for (int k = 0; k < 4; k++) {
                b[1 + 4 * f + k] = (byte) names[f].charAt(k);
            }
            for (int c : codes[f]) {
                b[1 + 4 * names.length + 21 * f + c - 1] = 1;
            }
        }
        return b;
    }

    static void putBits(byte[] b, int bit, long value, int n) {
        for (int i = n - 1; i >= 0; i--, bit++) {
            if ((value >> i & 1) != 0) {
                b[bit >> 3] |= (byte) (0x80 >> (bit & 7));
            }
        }
    }

    // ---- helpers ----

    static List<byte[]> list(byte[] b) {
        List<byte[]> l = new ArrayList<>();
        l.add(b);
        return l;
    }

    static BufferedImage solid(int w, int h, int argb) {
        BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                img.setRGB(x, y, argb);
            }
        }
        return img;
    }

    static byte[] png(BufferedImage img) {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            ImageIO.write(img, "png", out);
            return out.toByteArray();
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    static void le16(ByteArrayOutputStream out, int v) {
        out.write(v & 0xff);
        out.write(v >> 8 & 0xff);
    }

    static void le32(ByteArrayOutputStream out, int v) {
        le16(out, v & 0xffff);
        le16(out, v >>> 16);
    }

    static void be16(ByteArrayOutputStream out, int v) {
        out.write(v >> 8 & 0xff);
        out.write(v & 0xff);
    }

    static void ascii(ByteArrayOutputStream out, String s) {
        for (int i = 0; i < s.length(); i++) {
            out.write(s.charAt(i));
        }
    }

    static void write(File f, byte[] b) throws IOException {
        try (FileOutputStream out = new FileOutputStream(f)) {
            out.write(b);
        }
        System.out.println(f + ": " + b.length + " bytes");
    }
}
