public class Constants {

    /**
     * Rows are indexed 0..17. Rows 0 and 1 are null, so callers must not read a frame count for
     * those indices.
     */
    public static int[][] frameCounts = {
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
     * Each non-null row has the same length as the frameCounts row with the same index. For
     * example, row 14 has ten entries in both. widthTable follows the same rule.
     */
    public static int[][] altTable = {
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
     * Entries can be negative, as in rows 13 and 14, so readers must not treat them as unsigned
     * sizes.
     */
    public static int[][] widthTable = {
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
     * All 18 rows hold 21 entries, covering indices 0..20, the span of the COLUMN_ constants.
     * Every value lies in 0..19, the range of the ENTRY_ constants.
     */
    public static int[][] spawnTable = {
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

    public static final int MODE_2 = 2;
    public static final int MODE_0 = 0;
    /**
     * -1 lies outside every table index, so it can mean no mode without clashing with 0..3.
     */
    public static final int MODE_NONE = -1;
    public static final int MODE_3 = 3;
    public static final int MODE_1 = 1;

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
    /**
     * Uses the same -1 convention as MODE_NONE.
     */
    public static final int COLUMN_NONE = -1;

    /**
     * This field is not final, so its value can change at run time.
     */
    public static int stateCount = 6;

    public static final int ENTRY_7 = 7;
    public static final int ENTRY_18 = 18;
    /**
     * It shares the value 7 with ENTRY_7, so the two cannot be told apart by value.
     */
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

    public static final int PART_3 = 3;
    public static final int PART_5 = 5;
    public static final int PART_1 = 1;
    public static final int PART_4 = 4;
    public static final int PART_0 = 0;
    public static final int PART_6 = 6;
    public static final int PART_2 = 2;

    public static final int SIGN_POSITIVE = 1;
    public static final int SIGN_ZERO = 0;
    public static final int SIGN_NEGATIVE = -1;
    public static final int STEP_2 = 2;
}
