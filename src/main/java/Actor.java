/**
 * Loads per-unit ratings from a shared byte table, adjusts them and derives movement and range
 * values from them, and provides static integer blending and random bucket helpers. drawSelf reads
 * the unit's 22-byte record at level*660 + mode*22, stores most byte categories as 7 minus the
 * category, and then applies up to three adjustments: the record's byte 4 through handleCommand, a
 * flipped-board shift, and a step count from simulateTrajectory. Every adjustment goes through
 * clampSpeed, which keeps the eight ratings in 0..7 and rebuilds frameDown, attackRange, bandBase
 * and related values from the static baseSpeed and frameCaps. beginTurn resets a per-turn gauge
 * and picks a scale. updateProgress then turns progress marks into heading2 (0..99), and the first
 * crossing of 50 or 75 in a turn each raise ratings through clampSpeed(-6). The remaining static
 * methods are stateless arithmetic blends and byte-bucket increments driven by Game.randomRange.
 */
public final class Actor extends GameObject {
    public GameState board;
    public GameState altBoard;
    public int mode;
    public int frame;
    public int animFrame3;
    public int health;
    public int maxRows;
    private int attackCount;
    public int kills;
    public int kills2;
    private int attackCount2;
    public int captures;
    private int dropBias;
    public int walks;
    private int shakeBias;
    private int glowBias;
    public int walks2;
    public int misses;
    public int pauses;
    private int deaths;
    public int frameDown;
    private int aimDistance;
    private int frameSide;
    public int attackRange;
    private int adjustedScore;
    private int armor;
    private int bandBase;
    public int updateCountdown2;
    public int hitCount;
    public int bonus;
    public boolean inUse;
    public boolean intangible;
    public boolean flee;
    public boolean frozen;
    public int flags = 0;
    /**
     * clampSpeed resets frameDown and reachLimit to this value on every call, so changing it only
     * takes effect on an actor's next adjustment.
     */
    public static int baseSpeed = 780;
    private static int lowMask = 64;
    /**
     * Indexed by depthBias in clampSpeed. It must be assigned with at least eight entries before
     * any actor is adjusted, because it starts out null.
     */
    public static int[] frameCaps;
    /**
     * Subtracted from frameDown to give aimDistance, for example 780 - 88 = 692.
     */
    private static int highMask = 88;
    public int frozen3;
    public boolean icy;
    public int currentBand;
    public int levelOffset;
    public boolean dead;
    public int aim;
    public int cycle2;
    private int depthBias;
    public int cooldown;
    private int aggression;
    private int depthBias3;
    public int depthD;
    private int worked2;
    private int bias5;
    private int bias6;
    public int bias7;
    private int anchorX;
    private int bias8;
    private int scoreF;
    private int bias9;
    private int bias10;
    private int bias11;
    public int retreatTimer;
    private int accA;
    private int accB;
    private int accC;
    private int accD;
    private int accE;
    private int accF;
    public int clearA = 1;
    public int clearB = 1;
    public int clearC = 1;
    public int clearD;
    public int clearE = 1;
    public boolean clearF;
    public int clearG = 1;
    public int clearH = 1;
    public int clearI = 1;
    public int cooldownAlt2;
    public int heading2;
    private int gaugeCount;
    private int progressGain;
    private int startMark;
    private int lastMark;
    private int bestMark;
    private int scale;
    private int baseMark;
    private int resetFlag;
    public int phase;
    /**
     * Row r-1 holds r entries, so applyImpulse accepts rows 1..6 and columns 0..row-1.
     */
    private static int[][] dropTable = {{3}, {1, 4}, {2, 3, 5}, {1, 2, 5, 4}, {1, 2, 3, 5, 4}, {1, 2, 3, 3, 5, 4}};
    public boolean framePending;
    private boolean dirty;
    private int reachLimit;
    public long heldFrom;
    private long cooldownUntil;
    public static boolean useBands = false;
    public static int rowCount;
    private static boolean clearedCache = false;
    public static final byte[] buffer = new byte[693];
    private static int[][] candidateCache = new int[5][2];
    public static int[][] candidatePositions = new int[5][2];
    public static int candidateCount;
    public static int seed = 48640;
    public int actionState;
    public int actionType;
    public int facing;
    protected int lastFacing;
    private int targetX2;
    private int targetY2;
    private int actionParam;
    public int actionState2 = -1;
    private int cursorB;
    private int goalFacing = -1;
    private int pendingFirst;
    private int pendingSecond;
    private boolean flagH2;
    private boolean flagI2;
    public boolean chasing;
    private static boolean flagJ2;
    public long lastTick;
    public boolean started = false;
    private int countA = 0;
    private int countB = 0;
    private int countC;
    private int countD = 4;
    private int countE;
    private int countF;
    private int countG;
    private static boolean flagK2 = false;
    private int[] slots = new int[6];
    private long holdTime;
    private long deadline;
    private long nextShotTime = 0L;
    public static boolean paused2 = false;
    private int counterD;
    private int counterE;
    private int cooldown2;
    private int counterG;
    public static boolean debugMode = false;
    private static boolean flagL2;
    public static Actor instance = null;
    boolean dirty2;
    public static int targetX3;
    public static int targetY3;
    public static int beta;
    private static int indexH = 0;
    private static int indexI = 0;
    private static int indexJ = 0;
    private static int indexK = 0;
    private static int indexL = 0;
    private static int indexM = 0;
    private static final int[] speedSteps = {30, 40, 50, 58, 66, 74};
    public static int gammaA;
    public static int gammaB;
    public int currentScore = 0;
    public int currentState = 0;
    public int previousState = 0;
    public static int limitA;
    public static int limitB;
    public static int lastShotY;
    private static int chaseTicks;
    private static int aiMode = -1;
    public static int maxLevel = 7;
    private static boolean flagM2;
    public static int comboCount;
    public static int aimDelay;
    private static int pendingFacing;
    public int bounceCount = 0;
    public boolean flagO3;
    private boolean flagN2;
    boolean flagP2;
    public boolean angry;
    public static Actor leader;
    public static Actor focus;
    public static Actor blockingMob;
    public static Actor downHandle;
    public static Actor centerHandle;
    public static int actionDelay;
    private static int commandCount2;
    public static Actor anchor;
    public static Actor activeUnit;
    public boolean canSteal;
    public static Actor[] guards = new Actor[2];
    private static int moveIndex = 0;
    private static final int[] moveSequence = {0, 1, 2, 3, 4, 3, 2, 1, 4, 0, 4, 2, 0, 3, 1, 2, 4, 3, 1, 0, 1, 2, 4, 0, 3};
    private boolean flagO2;
    public static Actor altHandle;
    private boolean flagP2b;
    public int action;
    public static int[] shiftTable;
    public static int offsetX;
    public static int offsetY;
    public static int edgeDistance = Game.rangeEnd - Game.rangeStart;
    public static int speedThreshold = 1;
    public int aimX;
    public int aimY;
    public int valueAw;
    public int valueAx;
    public int valueAy;
    public int valueAz;
    public int valueAA;
    public int valueAB;
    public int valueAC = -1;
    public int commandCount;
    public int aggroFlag;
    public int valueAF;
    public int valueAG;
    public int valueAH;
    public int valueAI;
    public int valueAJ;
    public int valueAK;
    public int valueAL;
    public int valueAM;
    public int valueAN;
    public boolean dispatched;
    public static Actor[] handleList = new Actor[2];
    private static int[] levelBuffer = new int[2];
    public static boolean[] flagList = new boolean[2];
    private byte[] byteBuffer = new byte[32];
    private int packetIndex;
    private int packetTimer;
    private boolean flagQ2b;
    public int aimSlot;

    // Loads this actor's ratings from its 22-byte record in the player data table.
    protected final void drawSelf() {
        this.accA = 0;
        this.accB = 0;
        this.accC = 0;
        // Each level spans 660 bytes and each mode a 22-byte record. For example, level 1 and mode
        // 3 start at 660 + 66 = 726.
        int base = this.board.level * 660 + this.mode * 22;
        this.depthBias = 7 - Game.getCategory(Game.playerData[base]);
        this.cooldown = 7 - Game.getCategory(Game.playerData[base + 1]);
        this.aim = 7 - Game.getCategory(Game.playerData[base + 2]);
        this.cycle2 = 7 - Game.getCategory(Game.playerData[base + 3]);
        this.aggression = 7 - Game.getCategory(Game.playerData[base + 15]);
        this.depthBias3 = 7 - Game.getCategory(Game.playerData[base + 14]);
        this.depthD = 7 - Game.getCategory(Game.playerData[base + 17]);
        this.worked2 = 7 - Game.getCategory(Game.playerData[base + 16]);
        // Bytes 6 and 7 form a little-endian 16-bit value. The mask on the low byte stops a
        // negative byte from sign-extending, so bytes 0x34 and 0x12 give 0x1234.
        this.flags = Game.playerData[base + 6] & 0xFF | Game.playerData[base + 6 + 1] << 8 & 0xFFFF;
        this.kills2 = 0;
        this.captures = 0;
        this.walks = 0;
        this.kills = 0;
        this.walks2 = 0;
        this.misses = 0;
        this.maxRows = 6;
        // True for every mode up to 10, including negative modes.
        this.icy = this.mode <= 10;
        handleCommand(Game.playerData[base + 4]);
        if (Game.flipped) {
            clampSpeed(-5);
        }
        int steps;
        // The mask is the single bit for this unit's slot, and the other value is the int at
        // offset 8. A result of 0 leaves the ratings alone, 7 sets them all to 7, and 1..3 raises
        // every rating by one per step, capped at 7.
        if ((steps = simulateTrajectory(1 << Game.typeToSlot(this.health), Game.readInt(Game.playerData, base + 8))) != 0) {
            if (steps == 7) {
                clampSpeed(-3);
            } else {
                for (int i = 0; i < steps; i++) {
                    clampSpeed(-1);
                }
            }
        }
        computeStats();
        // Overwrites whatever accF the adjustments above left behind (4, 5, 6 or 7), so a freshly
        // loaded actor always ends with accF = 3.
        this.accF = 3;
    }

    /**
     * Returns 0 when the bits overlap and 7 when either value has bit 0. Otherwise the first chain
     * (0x7C2, 0x5328, 0x2B14) sets a result, and the second chain (0xFE, 0x7C00, 0x300) replaces
     * it when the mask falls in one of its groups. For example, mask 0x2 and other 0x4 get 2 from
     * the first chain, then 1 from the second chain because both values meet 0xFE.
     */
    public static int simulateTrajectory(int mask, int other) {
        if ((other & mask) != 0) {
            return 0;
        }
        int result = 0;
        if ((mask & 0x1) != 0 || (other & 0x1) != 0) {
            return 7;
        }
        if ((mask & 0x7C2) != 0) {
            if ((other & 0x7C2) != 0) {
                result = 1;
            } else {
                result = 2;
            }
        } else if ((mask & 0x5328) != 0) {
            if ((other & 0x5328) != 0) {
                result = 1;
            } else if ((other & 0x7C2) != 0) {
                result = 2;
            } else {
                result = 3;
            }
        } else if ((mask & 0x2B14) != 0) {
            if ((other & 0x2B14) != 0) {
                result = 1;
            } else if ((other & 0x7C2) != 0) {
                result = 2;
            } else {
                result = 3;
            }
        }
        if ((mask & 0xFE) != 0) {
            if ((other & 0xFE) != 0) {
                result = 1;
            } else {
                result = 2;
            }
        } else if ((mask & 0x7C00) != 0) {
            if ((other & 0x7C00) != 0) {
                result = 1;
            } else if ((other & 0xFE) != 0) {
                result = 2;
            } else {
                result = 3;
            }
        } else if ((mask & 0x300) != 0) {
            if ((other & 0x300) != 0) {
                result = 1;
            } else if ((other & 0xFE) != 0) {
                result = 2;
            } else {
                result = 3;
            }
        }
        return result;
    }

    public final void clampSpeed(int code) {
        // Subtracting the code means -1 raises accA and all eight ratings by one and 1 lowers
        // them. Only this branch and the -2 branch clamp accA, to -7..7.
        if ((code == -1) || (code == 1)) {
            this.accA -= code;
            this.accA = Game.clampValue(this.accA, -7, 7);
            this.aim -= code;
            this.cycle2 -= code;
            this.depthBias -= code;
            this.cooldown -= code;
            this.aggression -= code;
            this.depthBias3 -= code;
            this.depthD -= code;
            this.worked2 -= code;
            this.accF = 5;
        } else if (code == -2) {
            this.accA -= code;
            this.accA = Game.clampValue(this.accA, -7, 7);
            this.aim -= code;
            this.cycle2 -= code;
            this.depthBias -= code;
            this.cooldown -= code;
            this.aggression -= code;
            this.depthBias3 -= code;
            this.depthD -= code;
            this.worked2 -= code;
            this.accF = 6;
        } else if (code == -3) {
            this.accA = 7;
            this.aim = 7;
            this.cycle2 = 7;
            this.depthBias = 7;
            this.cooldown = 7;
            this.aggression = 7;
            this.depthBias3 = 7;
            this.depthD = 7;
            this.worked2 = 7;
            this.accF = 7;
        } else if (code == -4) {
            this.accF = 4;
        }
        else if (code == -7) {
            this.accC--;
        } else if (code == -5) {
            this.depthBias--;
            this.aggression--;
            this.depthBias3--;
            this.accF--;
            this.worked2--;
            this.accB--;
        } else if (code == -6) {
            this.depthBias++;
            this.aggression++;
            this.depthBias3++;
            this.accF++;
            this.worked2++;
            this.accB++;
        } else if (code == -8) {
            this.accC++;
        }
        this.aim = Game.clampValue(this.aim, 0, 7);
        this.cycle2 = Game.clampValue(this.cycle2, 0, 7);
        this.depthBias = Game.clampValue(this.depthBias, 0, 7);
        this.cooldown = Game.clampValue(this.cooldown, 0, 7);
        this.aggression = Game.clampValue(this.aggression, 0, 7);
        this.depthBias3 = Game.clampValue(this.depthBias3, 0, 7);
        this.depthD = Game.clampValue(this.depthD, 0, 7);
        this.worked2 = Game.clampValue(this.worked2, 0, 7);
        computeStats();
        // Derived values are rebuilt from the static baseSpeed rather than the previous frameDown.
        // With 780, frameSide is (780*4)/5 = 624 for mode 0 and 780/3 = 260 otherwise.
        this.frameDown = baseSpeed;
        this.reachLimit = this.frameDown;
        this.aimDistance = this.frameDown - highMask;
        this.frameSide = this.mode == 0 ? (this.frameDown << 2) / 5 : this.frameDown / 3;
        // Scales the cap by 21/16, so a cap of 160 gives 3360 >> 4 = 210. With bias7 at 0,
        // adjustedScore below then becomes 210 - 20 = 190.
        this.attackRange = frameCaps[this.depthBias] * 21 >> 4;
        this.adjustedScore = this.attackRange - 20 * (this.bias7 + 1);
        this.armor = this.worked2 + 1;
        if (this.mode == 0) {
            // For mode 0, bandBase falls by 384 per cycle2 step, from 2560 at 0 to -128 at 7, and
            // updateCountdown2 falls from 256 to -1536.
            this.bandBase = 2560 - this.cycle2 * 384;
            if ((this.flags & 0x80) != 0) {
                this.bandBase += 384;
            }
            this.updateCountdown2 = 256 - (this.cycle2 << 8);
        } else {
            this.bandBase = 256 + this.scoreF * 768;
            // Addition binds tighter than the shift, so getAnimH() = 1 gives 3840 + (4 << 9) =
            // 5888.
            this.updateCountdown2 = 3840 + (1 + getAnimH() * 3 << 9);
        }
        int offset;
        byte flag;
        // Reads byte 4 of the record that Game.slotMap assigns to this mode, which can differ from
        // this unit's own record. Because the byte is signed, only the values 5..127 trigger the
        // override.
        if ((flag = Game.playerData[(offset = this.board.level * 660 + Game.slotMap[this.board.level][this.mode] * 22) + 4]) > 4) {
            this.attackRange = this.frameDown;
            this.adjustedScore = this.aimDistance;
        }
    }

    public final void beginTurn(int start) {
        // heading2 starts each turn at the baseMark loaded on the previous turn, since baseMark is
        // only reloaded below.
        this.heading2 = this.baseMark;
        this.bestMark = 0;
        this.gaugeCount = 0;
        this.progressGain = 0;
        this.lastMark = -1;
        this.startMark = start;
        this.resetFlag = 0;
        byte code;
        // Both branches load baseMark from byte 19 of the same record. The only difference is that
        // a byte-4 code outside 0..4 sets dirty2, which nothing here clears again.
        if ((code = Game.playerData[this.board.level * 660 + Game.slotIndex2[this.board.level][Game.slotOrder[this.board.level][this.mode]] * 22 + 4]) > 4 || code < 0) {
            this.dirty2 = true;
            this.baseMark = Game.playerData[this.board.level * 660 + Game.slotIndex2[this.board.level][Game.slotOrder[this.board.level][this.mode]] * 22 + 19];
        } else {
            this.baseMark = Game.playerData[this.board.level * 660 + Game.slotIndex2[this.board.level][Game.slotOrder[this.board.level][this.mode]] * 22 + 19];
        }
        // The checks run in order, so a later match overrides an earlier one and flags bit 0x40
        // wins over all of them. If no check matches, scale keeps its old value. With depthBias3 =
        // 5, bit 0 gives 15 + 4 = 19 and the 0xFE group gives 40 + 8 = 48.
        if ((1 << Game.typeToSlot(this.health) & 0x1) != 0) {
            this.scale = 15 + (this.depthBias3 - 3 << 1);
        }
        if ((1 << Game.typeToSlot(this.health) & 0x7C00) != 0) {
            this.scale = 30 + (this.depthBias3 - 3 << 2);
        }
        if ((1 << Game.typeToSlot(this.health) & 0xFE) != 0) {
            this.scale = 40 + (this.depthBias3 - 3 << 2);
        }
        if ((1 << Game.typeToSlot(this.health) & 0x300) != 0) {
            this.scale = 40 + (this.depthBias3 - 3 << 2);
        }
        if ((this.flags & 0x40) != 0) {
            this.scale = 30 + (this.depthBias3 - 3 << 2);
        }
    }

    public final void updateProgress(int value) {
        if (this.frozen3 == 1) {
            return;
        }
        // Repeating the same mark is ignored, so callers can report every frame without
        // re-triggering the thresholds.
        if (this.lastMark == value) {
            return;
        }
        this.lastMark = value;
        // For example, startMark 10, value 100 and scale 45 give 90*45/90 = 45. Marks behind the
        // start are floored to zero gain.
        this.progressGain = (value - this.startMark) * this.scale / 90;
        if (this.progressGain < 0) {
            this.progressGain = 0;
        }
        if (this.gaugeCount < 0) {
            this.gaugeCount = 0;
        }
        // gaugeCount only counts in whole steps of 180 (180/10*5/90 = 1). With baseMark 40, gain
        // 45 and gaugeCount 0, heading2 = 40 + 45*3/4 = 73.
        this.heading2 = this.baseMark + (this.progressGain + this.gaugeCount / 10 * 5 / 90) * 3 / 4;
        this.heading2 = Game.clampValue(this.heading2, 0, 99);
        // Records the new peak so each threshold fires once per turn. A jump from at most 50
        // straight past 75 triggers only one clampSpeed(-6) and sets bestMark above 75, so at most
        // two boosts happen before beginTurn resets bestMark.
        if ((this.bestMark <= 50 && this.heading2 > 50) || (this.bestMark <= 75 && this.heading2 > 75)) {
            this.bestMark = this.heading2;
            if (this.heading2 > 75) {
                clampSpeed(-6);
                return;
            }
            if (this.heading2 > 50) {
                clampSpeed(-6);
            }
        }
    }

    /**
     * Adds one per call, whatever the amount, unless flags bit 0x40 is set. updateProgress folds
     * the count into heading2.
     */
    private void accumulateGauge(int amount) {
        if ((this.flags & 0x40) == 0) {
            this.gaugeCount++;
        }
    }

    public static int applyImpulse(int col, int row) {
        // For example, row 3 and column 2 return 5.
        return dropTable[row - 1][col];
    }

    /**
     * Code 0 lowers all ratings by one, 4 raises them, 2 only reclamps and recomputes, 1 and 3
     * move accC, and any other value, including negative bytes, sets all ratings to 7.
     */
    public final void handleCommand(int code) {
        if (code == 0) {
            clampSpeed(1);
        } else if (code == 2) {
            clampSpeed(0);
        } else if (code == 4) {
            clampSpeed(-1);
        } else if (code == 1) {
            clampSpeed(-7);
        } else if (code == 3) {
            clampSpeed(-8);
        } else {
            clampSpeed(-3);
        }
    }

    /**
     * The shifts cancel, so the result is (3*first + max(second, third)) >> 2. For example, 60, 40
     * and 80 give (180 + 80) >> 2 = 65.
     */
    public static int blend3(Actor ref, int first, int second, int third) {
        first <<= 2;
        second <<= 2;
        third <<= 2;
        return (first * 3 >> 2) + ((third >= second ? third : second) >> 2) >> 2;
    }

    public static int blend4(Actor ref, int first, int second, int third, int fourth) {
        // Excess of second over 150 counts 2.2 times. For example, 60, 200, 50 and 70 give (110 +
        // 70 + 60) / 3 = 80.
        return ((second - 150) * 220 / 100 + (fourth >= third ? fourth : third) + first) / 3;
    }

    public static int scaleFactors(int first, int second, int third) {
        // Reduces to (6*first + second + third) >> 3 while the shifts stay in range. For example,
        // 10, 20 and 30 give 110 >> 3 = 13.
        return ((first << 3) * 3 >> 2) + (second << 3 >> 3) + (third << 3 >> 3) >> 3;
    }

    public static int average3(int first, int second, int third) {
        return (first + second + 150 - third) / 3;
    }

    public static int diffScore(int first, int second, int third) {
        // The multiply and add happen before the shift. For example, 50, 30 and 70 give (150 + 20)
        // >> 2 = 42.
        return first * 3 + (third - second - 20) >> 2;
    }

    public static int average6(int first, int second, int third) {
        return (first * 3 + (second << 1) + third) / 6;
    }

    public static int halvableMix(boolean halve, int first, int second, int third) {
        // Each term truncates separately, so 7, 7 and 7 give 3 + 2 + 1 = 6 rather than 7.
        int sum = (first >> 1) + second / 3 + third / 6;
        if (halve) {
            return sum >> 1;
        } else {
            return sum;
        }
    }

    public static int halvableSum(boolean halve, int first, int second) {
        int sum = (first << 1) / 3 + second / 3;
        if (halve) {
            return sum >> 1;
        } else {
            return sum;
        }
    }

    public static int combineDigits(int tens, int ones) {
        // A tens value of 10 saturates at 99. Otherwise only the last digit of ones is kept, so 4
        // and 23 give 43.
        if (tens == 10) {
            return 99;
        } else {
            return tens * 10 + ones % 10;
        }
    }

    public static int scaleSum(int first, int second) {
        return (first * 3 >> 2) + (second >> 2);
    }

    public static byte[] bumpLowSlot(byte[] buckets) {
        // Below 20 bumps bucket 0, below 40 bucket 1, and otherwise bucket 5. The other bump
        // helpers follow the same pattern with their own cut points and indices.
        int roll = Game.randomRange(0, 100);
        buckets[(roll < 20 ? 0 : roll < 40 ? 1 : 5)]++;
        return buckets;
    }

    public static byte[] bumpMidSlot(byte[] buckets) {
        int roll = Game.randomRange(0, 100);
        buckets[(roll < 33 ? 0 : roll < 66 ? 1 : 4)]++;
        return buckets;
    }

    public static byte[] bumpHighSlot(byte[] buckets) {
        int roll = Game.randomRange(0, 100);
        buckets[(roll < 15 ? 0 : roll < 30 ? 6 : 5)]++;
        return buckets;
    }

    public static byte[] bumpHalfSlot(byte[] buckets) {
        buckets[(Game.randomRange(0, 100) < 50 ? 2 : 6)]++;
        return buckets;
    }

    public static byte[] bumpFourSlot(byte[] buckets) {
        buckets[4]++;
        return buckets;
    }

    public static byte[] bumpTripleSlot(byte[] buckets) {
        int roll = Game.randomRange(0, 100);
        buckets[(roll < 17 ? 4 : roll < 51 ? 5 : 0)]++;
        return buckets;
    }

    public static byte[] bumpPairSlot(byte[] buckets) {
        buckets[(Game.randomRange(0, 100) < 20 ? 5 : 2)]++;
        return buckets;
    }

    public static byte[] bumpSixSlot(byte[] buckets) {
        buckets[(Game.randomRange(0, 100) < 60 ? 5 : 6)]++;
        return buckets;
    }

    public static int mixThree(int first, int second, int third) {
        return (first * 3 + (second << 1) + (third - 150)) / 6;
    }

    public static byte[] bumpWideSlot(byte[] buckets) {
        int roll = Game.randomRange(0, 100);
        buckets[(roll < 49 ? 1 : roll < 74 ? 2 : 6)]++;
        return buckets;
    }

    public static byte[] bumpTwoSlot(byte[] buckets) {
        buckets[(Game.randomRange(0, 100) < 66 ? 1 : 2)]++;
        return buckets;
    }

    public static byte[] bumpFiveSlot(byte[] buckets) {
        buckets[(Game.randomRange(0, 100) < 66 ? 2 : 4)]++;
        return buckets;
    }

    public static int mixTwo(int first, int second) {
        return ((first << 1) + second) / 3;
    }

    public static int identity(int value) {
        return value;
    }

    public static byte[] bumpSlotFive(byte[] buckets) {
        buckets[5]++;
        return buckets;
    }

    public static byte[] addToBuckets(byte[] buckets, int amount) {
        // Only the first eight buckets change, so the array needs at least eight entries. The sum
        // is computed as an int before the test, so any result above 99 is stored as exactly 99.
        // There is no lower bound for negative amounts.
        for (int i = 0; i < 8; i++) {
            if (buckets[i] + amount > 99) {
                buckets[i] = 99;
            } else {
                buckets[i] += amount;
            }
        }
        return buckets;
    }

    public static int scaleSix(int value) {
        // For example, 70 becomes 60.
        return value * 6 / 7;
    }

    public static byte[] bumpSlotThree(byte[] buckets) {
        buckets[3]++;
        return buckets;
    }

    public static int identityB(int value) {
        return value;
    }

    public static int halfMix(int first, int second) {
        // Half of first plus a third of second, each truncated, so 9 and 9 give 4 + 3 = 7.
        return (first >> 1) + second / 3;
    }

    public static int thirdMix(int first, int second) {
        return (first << 1) / 3 + (second >> 2);
    }

}
