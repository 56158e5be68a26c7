/**
 * Holds shared numeric constants and lookup tables as static fields of one class, with no methods
 * or state of its own. Many names carry equal values under different suffixes. Several groups
 * match numbers used elsewhere: bits 16 to 25 and 29 to 30 match the bits GameCanvas sets for
 * number keys and soft keys, 256, 512, 768 and 8192 match the frame flags TileMap builds, and the
 * COLUMN_ values index the 21-column rows of transitionTable. The four int[][] tables each have 18
 * rows, so one index reaches the matching row of each.
 */
public class Constants {
    /**
     * Constants with the same number but a different letter suffix, such as VALUE_0_A and
     * VALUE_0_B, are separate fields, so code using one does not see a change made to another.
     */
    public static final int VALUE_64_A = 0x40;
    public static final int VALUE_0_A  = 0x0;
    public static final int VALUE_256_A = 0x100;
    public static final int VALUE_512_A = 0x200;
    public static final int VALUE_NEG4_A = -4;

    public static final int VALUE_1024_A = 0x400;
    public static final int VALUE_0_B = 0x0;
    public static final int VALUE_2048_A = 0x800;
    public static final int VALUE_4096_A = 0x1000;
    public static final int VALUE_NEG1_A = -1;
    public static final int VALUE_NEG5_A = -5;

    public static final int VALUE_5_A = 0x5;
    public static final int VALUE_2_A = 0x2;
    public static final int VALUE_1_A = 0x1;
    public static final int VALUE_7_A = 0x7;
    public static final int VALUE_4_A = 0x4;
    public static final int VALUE_NEG3_A = -3;
    public static final int VALUE_NEG2_A = -2;
    public static final int VALUE_9_A = 0x9;
    public static final int VALUE_8_A = 0x8;
    public static final int VALUE_3_A = 0x3;
    public static final int VALUE_6_A = 0x6;

    // Bitflags
    public static final int VALUE_65536_A = 0x00010000;
    /**
     * Together with VALUE_65536_A, these are single bits 16 through 25. GameCanvas records number
     * key KEY_NUM0 + n at bit 16 + n, so with the MIDP KEY_NUM0 code of 48, key 5 (code 53) sets
     * bit 21, the value of VALUE_2097152_A.
     */
    public static final int VALUE_131072_A = 0x00020000;
    public static final int VALUE_262144_A = 0x00040000;
    public static final int VALUE_524288_A = 0x00080000;
    public static final int VALUE_1048576_A = 0x00100000;
    public static final int VALUE_2097152_A = 0x00200000;
    public static final int VALUE_4194304_A = 0x00400000;
    public static final int VALUE_8388608_A = 0x00800000;
    public static final int VALUE_16777216_A = 0x01000000;
    public static final int VALUE_33554432_A = 0x02000000;

    public static final int VALUE_8_B = 0x8;
    public static final int VALUE_1024_B = 0x400;
    public static final int VALUE_4_B = 0x4;
    public static final int VALUE_100_A = 0x64;
    public static final int VALUE_0_C = 0x0;
    /**
     * Equal to the four key codes GameCanvas treats as soft keys, 21 and 22 and their negatives.
     */
    public static final int VALUE_21_A = 0x15;
    public static final int VALUE_22_A = 0x16;
    public static final int VALUE_23_A = 0x17;
    public static final int VALUE_NEG21_A = -21;
    public static final int VALUE_NEG22_A = -22;
    public static final int VALUE_NEG23_A = -23;
    public static final int VALUE_0_D = 0x0;
    public static final int VALUE_1_B = 0x1;
    public static final int VALUE_NEG1_B = -1;
    public static final int VALUE_1_C = 0x1;
    public static final int VALUE_32_A = 0x20;
    public static final int VALUE_NEG6_A = -6;
    public static final int VALUE_NEG7_A = -7;
    public static final int VALUE_NEG1_C = -1;
    public static final int VALUE_NEG4_B = -4;
    /**
     * Equal to the two soft-key bits in GameCanvas: codes 21 and -21 set bit 29 (536870912), and
     * codes 22 and -22 set bit 30 (1073741824), above every bit used for game actions and number
     * keys.
     */
    public static final int VALUE_536870912_A = 0x20000000;
    public static final int VALUE_1073741824_A = 0x40000000;
    public static final int VALUE_NEG6_B = -6;
    public static final int VALUE_NEG7_B = -7;
    public static final int VALUE_3_B = 0x3;
    public static final int VALUE_4_C = 0x4;
    public static final int VALUE_6_B = 0x6;
    public static final int VALUE_7_B = 0x7;
    public static final int VALUE_5_B = 0x5;
    public static final int VALUE_0_E = 0x0;
    public static final int VALUE_2_B = 0x2;
    public static final int VALUE_3_C = 0x3;
    public static final int VALUE_1_D = 0x1;
    public static final int VALUE_1_E = 0x1;
    /**
     * 0x2000 is the flag TileMap adds to a frame request when bit 7 of a tile code is set, and
     * 0x100, 0x200 and 0x300 below are the non-zero values (code & 96) << 3 takes for bits 5 and 6
     * of a code.
     */
    public static final int VALUE_8192_A = 0x00002000;
    public static final int VALUE_16384_A = 0x00004000;
    public static final int VALUE_512_B = 0x00000200;
    public static final int VALUE_768_A = 0x00000300;
    public static final int VALUE_256_B = 0x00000100;
    public static final int VALUE_2_C = 0x2;
    public static final int VALUE_1_F = 0x1;
    public static final int VALUE_4_D = 0x4;
    public static final int VALUE_2_D = 0x2;

    /**
     * Rows 0 and 1 are null, so reading an entry there throws NullPointerException. Every entry in
     * the other rows lies between 0 and 9.
     */
    public static int[][] frameSequences = {
        null,
        null,
        {3},
        {1, 2},
        {1, 2},
        {0},
        {6},
        {7, 7, 7, 3},
        {7, 7, 7, 3},
        {9},
        {8, 8, 8, 9, 9, 9},
        {7, 7, 7, 8, 8, 8, 9, 9, 9},
        {8, 8, 8, 7, 7, 7, 3},
        {4, 4, 4, 4, 4, 5, 5, 5},
        {4, 4, 4, 4, 4, 4, 5, 5, 5, 5},
        {5},
        {3},
        {3}
    };
    /**
     * Each non-null row has the same length as the frameSequences row with the same index. For
     * example, row 14 has ten entries in both. stepYTable follows the same rule.
     */
    public static int[][] stepXTable = {
        null,
        null,
        null,
        {7, 7},
        {11, 11},
        null,
        null,
        {0, 0, 0, 10},
        {13, 0, 0, 10},
        null,
        null,
        null,
        null,
        null,
        {0, 13, 9, 9, 9, 6, 6, 6, 6, 6},
        null,
        null,
        null
    };
    /**
     * Only rows 7, 8 and 10 to 15 hold values, so a non-null frameSequences row does not imply one
     * here: row 9 is {9} there and null here. Rows 13 and 14 each sum to zero, since 1 + 9 + 10 +
     * 10 is cancelled by the three -10 steps.
     */
    public static int[][] stepYTable = {
        null,
        null,
        null,
        null,
        null,
        null,
        null,
        {34, 0, 0, 15},
        {9, 0, 0, 15},
        null,
        {12, 0, 0, 12, 0, 0},
        {15, 0, 0, 21, 0, 0, 12, 0, 0},
        {0, 0, 0, 21, 0, 0, 15},
        {1, 9, 10, 10, 0, -10, -10, -10},
        {1, 9, 10, 10, 0, 0, 0, -10, -10, -10},
        {9},
        null,
        null
    };
    /**
     * Rows 0 and 1 are null. Each of the 16 other rows has exactly 21 entries, one per COLUMN_
     * index 0 to 20, and every entry lies between 0 and 19, the range of the ENTRY_ constants; for
     * example, row 2 at COLUMN_5 holds 18.
     */
    public static int[][] transitionTable = {
        null,
        null,
        {3, 3, 5, 13, 16, 18, 19, 17, 14, 14, 1, 15, 0, 0, 15, 0, 0, 0, 0, 0, 0},
        {4, 4, 0, 14, 16, 0, 0, 0, 14, 14, 2, 0, 0, 2, 15, 0, 0, 0, 0, 0, 0},
        {1, 1, 0, 14, 16, 0, 0, 0, 14, 14, 2, 0, 0, 2, 15, 0, 0, 0, 0, 0, 0},
        {4, 4, 11, 2, 16, 18, 19, 17, 2, 2, 1, 0, 0, 0, 15, 0, 0, 0, 0, 0, 0},
        {0, 0, 15, 7, 0, 18, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0},
        {0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 2, 5, 0, 0, 0, 0, 0, 0, 0, 0, 0},
        {0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 2, 5, 0, 0, 0, 0, 0, 0, 0, 0, 0},
        {12, 12, 10, 10, 0, 18, 0, 0, 14, 14, 0, 15, 2, 0, 0, 0, 0, 0, 0, 0, 2},
        {0, 0, 1, 1, 0, 0, 0, 0, 0, 0, 9, 15, 2, 0, 0, 0, 0, 0, 0, 0, 12},
        {0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 9, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0},
        {0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 2, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0},
        {0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 2, 15, 2, 0, 0, 8, 6, 9, 0, 0, 0},
        {0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 15, 15, 2, 15, 0, 8, 6, 9, 0, 0, 0},
        {1, 1, 0, 0, 0, 0, 0, 0, 0, 0, 2, 0, 2, 0, 1, 0, 6, 9, 0, 0, 0},
        {0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 2, 0, 0, 0, 15, 0, 0, 0, 0, 0, 0},
        {4, 4, 1, 1, 16, 0, 0, 2, 14, 14, 1, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0}
    };

    /**
     * MODE_NONE is -1, outside the 0 to 3 range the other four modes cover once each.
     */
    public static final int MODE_2 = 2;
    public static final int MODE_0 = 0;
    public static final int MODE_NONE = -1;
    public static final int MODE_3 = 3;
    public static final int MODE_1 = 1;

    /**
     * Each value 0 to 20 appears exactly once and matches a column of transitionTable.
     * COLUMN_NONE, at -1, matches none and would throw ArrayIndexOutOfBoundsException if used as
     * an index.
     */
    public static final int COLUMN_10 = 10;
    public static final int COLUMN_12 = 12;
    public static final int COLUMN_13 = 13;
    public static final int COLUMN_11 = 11;
    public static final int COLUMN_17 = 17;
    public static final int COLUMN_19 = 19;
    public static final int COLUMN_14 = 14;
    public static final int COLUMN_15 = 15;
    public static final int COLUMN_16 = 16;
    public static final int COLUMN_20 = 20;
    public static final int COLUMN_7 = 7;
    public static final int COLUMN_8 = 8;
    public static final int COLUMN_9 = 9;
    public static final int COLUMN_2 = 2;
    public static final int COLUMN_4 = 4;
    public static final int COLUMN_0 = 0;
    public static final int COLUMN_5 = 5;
    public static final int COLUMN_1 = 1;
    public static final int COLUMN_6 = 6;
    public static final int COLUMN_3 = 3;
    public static final int COLUMN_NONE = -1;

    /**
     * Unlike most fields here it is not final, so any code can reassign it while the program runs.
     */
    public static int armFrameCount = 6;

    /**
     * The values cover 0 through 19, and both ENTRY_7 and ENTRY_7_ALT are 7.
     */
    public static final int ENTRY_7 = 7;
    public static final int ENTRY_18 = 18;
    public static final int ENTRY_7_ALT = 7;
    public static final int ENTRY_8 = 8;
    public static final int ENTRY_5 = 5;
    public static final int ENTRY_15 = 15;
    public static final int ENTRY_16 = 16;
    public static final int ENTRY_6 = 6;
    public static final int ENTRY_0 = 0;
    public static final int ENTRY_13 = 13;
    public static final int ENTRY_14 = 14;
    public static final int ENTRY_10 = 10;
    public static final int ENTRY_11 = 11;
    public static final int ENTRY_12 = 12;
    public static final int ENTRY_9 = 9;
    public static final int ENTRY_1 = 1;
    public static final int ENTRY_4 = 4;
    public static final int ENTRY_2 = 2;
    public static final int ENTRY_17 = 17;
    public static final int ENTRY_19 = 19;
    public static final int ENTRY_3 = 3;

    /**
     * PART_0 to PART_6 cover 0 through 6 once each.
     */
    public static final int PART_3 = 3;
    public static final int PART_5 = 5;
    public static final int PART_1 = 1;
    public static final int PART_4 = 4;
    public static final int PART_0 = 0;
    public static final int PART_6 = 6;
    public static final int PART_2 = 2;

    /**
     * The three SIGN_ values are 1, 0 and -1, one for each sign an int can have.
     */
    public static final int SIGN_POSITIVE = 1;
    public static final int SIGN_ZERO = 0;
    public static final int SIGN_NEGATIVE = -1;
    public static final int STEP_2 = 2;
}
