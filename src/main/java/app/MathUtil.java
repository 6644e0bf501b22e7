/*
 * Integer-only helpers: table-based trigonometry in whole degrees scaled by 1024, Newton square
 * roots, random ranges, rectangle tests, string splitting and a countdown formatter. The static
 * initializer fills only the sine table and the Random; cos and atan2 also need
 * buildDerivedTables, and releaseTables or clears null all of them again.
 */
package app;

import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Calendar;
import java.util.Random;
import java.util.TimeZone;

public final class MathUtil {
    private static short[] sineTable;
    private static short[] cosTable;
    /**
     * Tangent scaled by 1024, non-decreasing up to Integer.MAX_VALUE at 90 degrees, which lets
     * atan2 stop its scan by entry 90.
     */
    private static int[] tanTable;
    public static Random random;

    static {
        Static.regClass(56);
        cinitclone();
    }

    public static void initTables() {
        // sine of 0..90 degrees, scaled by 1024
        sineTable = new short[]{0, 18, 36, 54, 71, 89, 107, 125, 143, 160, 178, 195, 213, 230, 248, 265, 282, 299, 316, 333, 350, 367, 384, 400, 416, 433, 449, 465, 481, 496, 512, 527, 543, 558, 573, 587, 602, 616, 630, 644, 658, 672, 685, 698, 711, 724, 737, 749, 761, 773, 784, 796, 807, 818, 828, 839, 849, 859, 868, 878, 887, 896, 904, 912, 920, 928, 935, 943, 949, 956, 962, 968, 974, 979, 984, 989, 994, 998, 1002, 1005, 1008, 1011, 1014, 1016, 1018, 1020, 1022, 1023, 1023, 1024, 1024};
        random = new Random();
    }

    /**
     * Must follow initTables. cos(i) is sin(90 - i); the tangent is shifted left 10 before
     * dividing to keep the 1024 scale, so entry 45 is (724 << 10) / 724 = 1024.
     */
    public static void buildDerivedTables() {
        cosTable = new short[91];
        tanTable = new int[91];
        for (int i = 0; i <= 90; i++) {
            cosTable[i] = sineTable[90 - i];
            if (cosTable[i] == 0) {
                tanTable[i] = Integer.MAX_VALUE;
            } else {
                tanTable[i] = (sineTable[i] << 10) / cosTable[i];
            }
        }
    }

    /**
     * Folds 90..359 onto the first quadrant with the matching sign: sin(210) = -sineTable[30] =
     * -512.
     */
    public static final int sin(int i) {
        int angle = normalizeAngle(i);
        return (angle < 0 || angle >= 90) ? (angle < 90 || angle >= 180) ? (angle < 180 || angle >= 270) ? -sineTable[360 - angle] : -sineTable[angle - 180] : sineTable[180 - angle] : sineTable[angle];
    }

    /**
     * Same folding as sin, negative in the second and third quadrants: cos(120) = -cosTable[60] =
     * -512.
     */
    public static final int cos(int i) {
        int angle = normalizeAngle(i);
        return (angle < 0 || angle >= 90) ? (angle < 90 || angle >= 180) ? (angle < 180 || angle >= 270) ? cosTable[360 - angle] : -cosTable[angle - 180] : -cosTable[180 - angle] : cosTable[angle];
    }

    /**
     * Whole-degree angle 0..359 of the vector with x = i and y = i2; i == 0 gives 90 for positive
     * i2, else 270. The ratio |i2/i| scaled by 1024 picks the first tanTable entry at or above it,
     * then the quadrant is applied: (-10, 10) gives 45, then 180 - 45 = 135.
     */
    public static final int atan2(int i, int i2) {
        if (i == 0) {
            return i2 > 0 ? 90 : 270;
        }
        int abs = Math.abs((i2 << 10) / i);
        int i3 = 0;
        int i4 = 0;
        while (true) {
            if (i4 > 90) {
                break;
            }
            if (tanTable[i4] >= abs) {
                i3 = i4;
                break;
            }
            i4++;
        }
        if (i2 >= 0 && i < 0) {
            i3 = 180 - i3;
        }
        if (i2 < 0 && i < 0) {
            i3 += 180;
        }
        if (i2 < 0 && i >= 0) {
            i3 = 360 - i3;
        }
        return i3;
    }

    /**
     * One wrap only: the result is in 0..359 just for inputs from -360 to 719.
     */
    public static final int normalizeAngle(int i) {
        if (i >= 360) {
            i -= 360;
        }
        if (i < 0) {
            i += 360;
        }
        return i;
    }

    /**
     * From i inclusive to i2 exclusive; needs i2 > i, or Random.nextInt throws
     * IllegalArgumentException.
     */
    public static int randomRange(int i, int i2) {
        return i + random.nextInt(i2 - i);
    }

    /**
     * Rounded Euclidean distance; the Newton iteration stops once successive estimates differ by
     * at most one. Points (0,0) and (3,4) give 25, estimates 13, 6, 5, result 5.
     */
    public static int distance(int i, int i2, int i3, int i4) {
        int i5 = ((i - i3) * (i - i3)) + ((i2 - i4) * (i2 - i4));
        if (i5 <= 0) {
            return 0;
        }
        // integer square root by Newton iteration
        int i6 = (i5 + 1) / 2;
        int i7;
        do {
            i7 = i6;
            i6 = (i6 / 2) + (i5 / (i6 << 1));
        } while (Math.abs(i7 - i6) > 1);
        return i6;
    }

    public static int randomInt(int i) {
        return random.nextInt(i);
    }

    public static int abs(int i) {
        // Integer.MIN_VALUE has no positive counterpart and comes back unchanged.
        return i > 0 ? i : -i;
    }

    public static void resetCanvas(Graphics graphics) {
        graphics.translate(-graphics.getTranslateX(), -graphics.getTranslateY());
        graphics.setClip(0, 0, PointerState.screenWidth, PointerState.screenHeight);
    }

    /**
     * Each call recurses past the next separator; the deepest call allocates one slot per piece
     * and every level fills its own slot on the way back. Callers pass i = 0; split("a,b,", ",",
     * 0) gives {"a", "b", ""}.
     */
    public static String[] split(String str, String str2, int i) {
        int indexOf = str.indexOf(str2);
        String[] split = indexOf >= 0 ? split(str.substring(indexOf + str2.length()), str2, i + 1) : new String[i + 1];
        split[i] = str.substring(0, indexOf >= 0 ? indexOf : str.length());
        return split;
    }

    /**
     * Time left until j + i milliseconds as two units, or "" once passed. The lower unit is
     * zero-padded below 10 and dropped at zero, except seconds: 90061 s left gives "1d01h", 3725 s
     * "1h02m", 125 s "2m05s", 7 s "07s".
     */
    public static String formatTimeLeft(long j, int i) {
        long currentTimeMillis = (j + i) - System.currentTimeMillis();
        long j2 = currentTimeMillis / 1000;
        if (j2 <= 0) {
            return "";
        }
        long j3 = j2 / 60;
        long j4 = 0;
        long j5 = 0;
        long j6 = j2;
        if (j2 >= 86400) {
            j4 = j2 / 86400;
            j5 = (j2 % 86400) / 3600;
        } else if (j2 >= 3600) {
            j5 = j2 / 3600;
            j3 = (j2 % 3600) / 60;
        } else if (j2 >= 60) {
            j6 = j2 % 60;
        }
        String str = "";
        if (j4 > 0) {
            if (j4 >= 10) {
                str = j5 < 1 ? str + j4 + "d" : j5 < 10 ? str + j4 + "d0" + j5 + "h" : str + j4 + "d" + j5 + "h";
            } else if (j4 < 10) {
                str = j5 < 1 ? str + j4 + "d" : j5 < 10 ? str + j4 + "d0" + j5 + "h" : str + j4 + "d" + j5 + "h";
            }
        } else if (j5 > 0) {
            if (j5 >= 10) {
                str = j3 < 1 ? str + j5 + "h" : j3 < 10 ? str + j5 + "h0" + j3 + "m" : str + j5 + "h" + j3 + "m";
            } else if (j5 < 10) {
                str = j3 < 1 ? str + j5 + "h" : j3 < 10 ? str + j5 + "h0" + j3 + "m" : str + j5 + "h" + j3 + "m";
            }
        } else {
            str = j3 > 0 ? j3 >= 10 ? j6 >= 10 ? str + j3 + "m" + j6 + "s" : j6 < 10 ? str + j3 + "m0" + j6 + "s" : str : j3 < 10 ? j6 >= 10 ? str + j3 + "m" + j6 + "s" : j6 < 10 ? str + j3 + "m0" + j6 + "s" : str : str : j6 < 10 ? str + "0" + j6 + "s" : str + j6 + "s";
        }
        return str;
    }

    public static DataInputStream openResource(String str) {
        DataInputStream dataInputStream = null;
        // String.class resolves the name; the result is null when the resource is absent.
        InputStream resourceAsStream = "".getClass().getResourceAsStream(str);
        if (resourceAsStream != null) {
            dataInputStream = new DataInputStream(resourceAsStream);
        }
        return dataInputStream;
    }

    /**
     * Edges are inclusive: inRect(0, 0, 10, 10, 10, 10) is true.
     */
    public static boolean inRect(int i, int i2, int i3, int i4, int i5, int i6) {
        return i5 >= i && i5 <= i + i3 && i6 >= i2 && i6 <= i2 + i4;
    }

    public static int sqrt(int i) {
        if (i <= 0) {
            return 0;
        }
        int i2 = (i + 1) / 2;
        while (true) {
            int i3 = (i2 / 2) + (i / (i2 << 1));
            if (Math.abs(i2 - i3) <= 1) {
                return i3;
            }
            i2 = i3;
        }
    }

    public static Calendar getCalendar() {
        return Calendar.getInstance(TimeZone.getTimeZone("GMT+7"));
    }

    /**
     * Until initTables and buildDerivedTables run again, the trigonometry and random helpers then
     * fail.
     */
    public static void releaseTables() {
        sineTable = null;
        cosTable = null;
        tanTable = null;
        random = null;
    }

    public static void cinitclone() {
        Bootstrap.init(42);
        initTables();
    }

    public static void clears() {
        sineTable = null;
        cosTable = null;
        tanTable = null;
        random = null;
    }
}
