/**
 * Each name repeats its decimal value, and the letter suffix only keeps equal values apart.
 * VALUE_0_A to VALUE_0_E are all 0, and the names say nothing about use.
 */
public class Constants {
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
     * 21, 22, -21 and -22 equal the key codes GameCanvas tests before setting its two high key
     * bits.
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
     * Same values as the bits 536870912 and 1073741824 that GameCanvas sets for key codes 21/-21
     * and 22/-22.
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
     * 8192 equals the flag TileMap adds for tile bit 7. 256, 512 and 768 are values that (code &
     * 96) << 3 takes there.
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
  }
