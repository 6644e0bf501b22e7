/*
 * Integer helpers for the scroller and drawing code: trigonometry in whole degrees with results
 * scaled by 1024, integer square roots and distances, random numbers, string splitting, countdown
 * text, resource loading and graphics resets. The trig state is held in static fields. initTables
 * runs from the static initializer and builds sinTable and random. initReverseTables then derives
 * cosTable and tanTable from sinTable, and cos and atan2 read those derived tables, so it must run
 * before them. releaseTables and clears drop every table and the Random, and the init methods must
 * run again before any trig or random call.
 */
package app.scroll;

import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Calendar;
import java.util.Random;
import java.util.TimeZone;

public final class MathUtil
{
    // Sine of 0..90 degrees, scaled by 1024.
    private static short[] sinTable;
    /**
     * Cosine of 0..90 degrees scaled by 1024, which is sinTable read backwards; initReverseTables
     * fills it.
     */
    private static short[] cosTable;
    // Tangent of 0..90 degrees, scaled by 1024.
    private static int[] tanTable;
    /**
     * Shared generator behind randomRange and randomInt; initTables creates it and releaseTables
     * and clears set it to null.
     */
    public static Random random;
    
    static {
        Static.regClass(56);
        cinitclone();
    }
    
    public static void initTables() {
        // 91 entries, index 0..90; entry 30 is 512 and entry 90 is 1024, so sin(30) returns 512.
        MathUtil.sinTable = new short[] { 0, 18, 36, 54, 71, 89, 107, 125, 143, 160, 178, 195, 213, 230, 248, 265, 282, 299, 316, 333, 350, 367, 384, 400, 416, 433, 449, 465, 481, 496, 512, 527, 543, 558, 573, 587, 602, 616, 630, 644, 658, 672, 685, 698, 711, 724, 737, 749, 761, 773, 784, 796, 807, 818, 828, 839, 849, 859, 868, 878, 887, 896, 904, 912, 920, 928, 935, 943, 949, 956, 962, 968, 974, 979, 984, 989, 994, 998, 1002, 1005, 1008, 1011, 1014, 1016, 1018, 1020, 1022, 1023, 1023, 1024, 1024 };
        MathUtil.random = new Random();
    }
    
    /**
     * Reads sinTable, so it must run after initTables. Example: at 45 degrees sine and cosine are
     * both 724, giving (724 << 10) / 724 = 1024.
     */
    public static void initReverseTables() {
        MathUtil.cosTable = new short[91];
        MathUtil.tanTable = new int[91];
        int i = 0;
        while (i <= 90) {
            MathUtil.cosTable[i] = MathUtil.sinTable[90 - i];
            if (MathUtil.cosTable[i] == 0) {
                // A cosine of 0 occurs at 90 degrees; storing Integer.MAX_VALUE there avoids
                // dividing by zero and ends the atan2 search by index 90 for any nonnegative
                // ratio.
                MathUtil.tanTable[i] = Integer.MAX_VALUE;
            }
            else {
                MathUtil.tanTable[i] = (MathUtil.sinTable[i] << 10) / MathUtil.cosTable[i];
            }
            ++i;
        }
    }
    
    /**
     * Folds the normalized angle into the first quadrant: 90..179 mirrors to 180 - a, 180..269
     * shifts down by 180 and 270..359 mirrors to 360 - a, and the last two are negated. Example:
     * sin(210) reads entry 30 and returns -512; results lie in -1024..1024.
     */
    public static final int sin(final int n) {
        final int normalizeAngle = normalizeAngle(n);
        int n2;
        if (normalizeAngle >= 0 && normalizeAngle < 90) {
            n2 = MathUtil.sinTable[normalizeAngle];
        }
        else if (normalizeAngle >= 90 && normalizeAngle < 180) {
            n2 = MathUtil.sinTable[180 - normalizeAngle];
        }
        else if (normalizeAngle >= 180 && normalizeAngle < 270) {
            n2 = -MathUtil.sinTable[normalizeAngle - 180];
        }
        else {
            n2 = -MathUtil.sinTable[360 - normalizeAngle];
        }
        return n2;
    }
    
    /**
     * Same folding as sin but on cosTable, negative in the second and third quadrants; cos(120)
     * reads cosTable[60] = 512 and returns -512. Needs initReverseTables first.
     */
    public static final int cos(final int n) {
        final int normalizeAngle = normalizeAngle(n);
        int n2;
        if (normalizeAngle >= 0 && normalizeAngle < 90) {
            n2 = MathUtil.cosTable[normalizeAngle];
        }
        else if (normalizeAngle >= 90 && normalizeAngle < 180) {
            n2 = -MathUtil.cosTable[180 - normalizeAngle];
        }
        else if (normalizeAngle >= 180 && normalizeAngle < 270) {
            n2 = -MathUtil.cosTable[normalizeAngle - 180];
        }
        else {
            n2 = MathUtil.cosTable[360 - normalizeAngle];
        }
        return n2;
    }
    
    // Angle in degrees of the vector (x, y), looked up in the tangent table.
    public static final int atan2(int x, int y) {
        int n3;
        if (x != 0) {
            // The ratio y / x scaled by 1024; y << 10 fits in an int only while |y| stays under
            // 2^21.
            final int n4 = (y << 10) / x;
            final int abs = Math.abs(n4);
            int n5 = 0;
            int n6 = 0;
            while (true) {
                if (n6 > 90) {
                    n5 = 0;
                    break;
                }
                // Takes the first angle whose tangent reaches the ratio, which rounds up to a
                // whole degree. Example: (1, 1) gives ratio 1024; entry 44 is 987 and entry 45 is
                // 1024, so the angle is 45.
                if (MathUtil.tanTable[n6] >= abs) {
                    n5 = n6;
                    break;
                }
                ++n6;
            }
            // Moves the first-quadrant angle into the quadrant of (x, y): (-1, 1) gives 180 - 45 =
            // 135, (-1, -1) gives 45 + 180 = 225 and (1, -1) gives 360 - 45 = 315.
            if (y >= 0 && x < 0) {
                n5 = 180 - n5;
            }
            if (y < 0 && x < 0) {
                n5 += 180;
            }
            if (y < 0 && x >= 0) {
                n5 = 360 - n5;
            }
            n3 = n5;
        }
        else if (y > 0) {
            n3 = 90;
        }
        else {
            n3 = 270;
        }
        return n3;
    }
    
    /**
     * Adds or subtracts 360 at most once, so the result is in 0..359 only for inputs from -360 to
     * 719; sin and cos index their tables with it.
     */
    public static final int normalizeAngle(final int n) {
        int n2 = n;
        if (n2 >= 360) {
            n2 -= 360;
        }
        if (n2 < 0) {
            n2 += 360;
        }
        return n2;
    }
    
    /**
     * Returns a value from n up to but not including n2; Random.nextInt throws
     * IllegalArgumentException unless n2 is greater than n.
     */
    public static int randomRange(final int n, final int n2) {
        return n + MathUtil.random.nextInt(n2 - n);
    }
    
    /**
     * Distance between (n, n2) and (n3, n4), as an integer. The squared sum overflows int once the
     * differences grow past about 46000. For example, (0,0) to (3,4) gives 25, and the estimate
     * steps 13, 7, 5, so the result is 5.
     */
    public static int distance(final int n, final int n2, final int n3, final int n4) {
        final int n5 = (n - n3) * (n - n3) + (n2 - n4) * (n2 - n4);
        // Returning early for zero keeps the Newton step from dividing by a zero estimate.
        if (n5 <= 0) {
            return 0;
        }
        // Integer square root by Newton iteration.
        int n6 = (n5 + 1) / 2;
        int n7;
        do {
            n7 = n6;
            n6 = (n6 + n5 / n6) / 2;
        } while (Math.abs(n7 - n6) > 1);
        return n6;
    }
    
    /**
     * Result lies in 0..bound-1; Random.nextInt needs a positive bound.
     */
    public static int randomInt(final int bound) {
        return MathUtil.random.nextInt(bound);
    }
    
    public static int abs(final int n) {
        int n2;
        if (n > 0) {
            n2 = n;
        }
        else {
            n2 = -n;
        }
        return n2;
    }
    
    /**
     * Clears the translation first so the full-screen clip, sized from PointerState, is placed at
     * the screen origin.
     */
    public static void resetTransform(final Graphics graphics) {
        graphics.translate(-graphics.getTranslateX(), -graphics.getTranslateY());
        graphics.setClip(0, 0, PointerState.screenWidth, PointerState.screenHeight);
    }
    
    /**
     * Recurses once per separator and passes the piece index n down. The deepest call finds no
     * separator, allocates n + 1 slots, and each caller fills its own slot on the way back, so
     * callers pass 0. Example: ("a,b,c", ",", 0) allocates 3 slots at depth 2 and fills "c", "b",
     * then "a". Adjacent separators give empty pieces.
     */
    public static String[] splitString(final String s, final String s2, final int n) {
        final int index = s.indexOf(s2);
        String[] splitString;
        int length;
        if (index >= 0) {
            splitString = splitString(s.substring(index + s2.length()), s2, n + 1);
            length = index;
        }
        else {
            splitString = new String[n + 1];
            length = s.length();
        }
        splitString[n] = s.substring(0, length);
        return splitString;
    }
    
    /**
     * Formats the whole seconds left until n + n2 milliseconds. Only the two largest units are
     * shown, with the smaller one zero-padded. Less than one second left gives an empty string.
     * Examples: 90061 s gives "1d01h", 3725 s gives "1h02m", 125 s gives "2m05s" and 7 s gives
     * "07s".
     */
    public static String formatCountdown(final long n, final int n2) {
        String s = "";
        final long n3 = (n + n2 - System.currentTimeMillis()) / 1000L;
        if (n3 <= 0L) {
            s = "";
        }
        else {
            long n4 = 0L;
            long n5 = 0L;
            // n6 starts as total minutes and n7 as total seconds; only the branch for the matching
            // range reduces them, and the day formats read neither.
            long n6 = n3 / 60L;
            long n7 = n3;
            if (n3 >= 86400L) {
                n4 = n3 / 86400L;
                n5 = n3 % 86400L / 3600L;
            }
            else if (n3 >= 3600L) {
                n5 = n3 / 3600L;
                n6 = n3 % 3600L / 60L;
            }
            else if (n3 >= 60L) {
                n7 = n3 % 60L;
            }
            if (n4 <= 0L) {
                if (n5 <= 0L) {
                    if (n6 <= 0L) {
                        if (n7 < 10L) {
                            s = "0" + n7 + "s";
                        }
                        else {
                            s = n7 + "s";
                        }
                    }
                    else if (n6 >= 10L) {
                        if (n7 >= 10L) {
                            s = n6 + "m" + n7 + "s";
                        }
                        else {
                            s = n6 + "m0" + n7 + "s";
                        }
                    }
                    else if (n6 < 10L) {
                        if (n7 >= 10L) {
                            s = n6 + "m" + n7 + "s";
                        }
                        else {
                            s = n6 + "m0" + n7 + "s";
                        }
                    }
                }
                else if (n5 >= 10L) {
                    if (n6 < 1L) {
                        s = n5 + "h";
                    }
                    else if (n6 < 10L) {
                        s = n5 + "h0" + n6 + "m";
                    }
                    else {
                        s = n5 + "h" + n6 + "m";
                    }
                }
                else if (n5 < 10L) {
                    if (n6 < 1L) {
                        s = n5 + "h";
                    }
                    else if (n6 < 10L) {
                        s = n5 + "h0" + n6 + "m";
                    }
                    else {
                        s = n5 + "h" + n6 + "m";
                    }
                }
            }
            else if (n4 >= 10L) {
                if (n5 < 1L) {
                    s = n4 + "d";
                }
                else if (n5 < 10L) {
                    s = n4 + "d0" + n5 + "h";
                }
                else {
                    s = n4 + "d" + n5 + "h";
                }
            }
            else if (n4 < 10L) {
                if (n5 < 1L) {
                    s = n4 + "d";
                }
                else if (n5 < 10L) {
                    s = n4 + "d0" + n5 + "h";
                }
                else {
                    s = n4 + "d" + n5 + "h";
                }
            }
        }
        return s;
    }
    
    /**
     * Wraps the classpath resource named s in a DataInputStream, or returns null when it is not
     * found; the caller owns the stream and closes it.
     */
    public static DataInputStream openResource(final String s) {
        final InputStream resourceAsStream = "".getClass().getResourceAsStream(s);
        DataInputStream dataInputStream;
        if (resourceAsStream != null) {
            dataInputStream = new DataInputStream(resourceAsStream);
        }
        else {
            dataInputStream = null;
        }
        return dataInputStream;
    }
    
    /**
     * True when point (n5, n6) lies in the rectangle at (n, n2) with width n3 and height n4, edges
     * included, so a 10 by 10 rectangle at 0,0 accepts (10, 10).
     */
    public static boolean inRect(final int n, final int n2, final int n3, final int n4, final int n5, final int n6) {
        return n5 >= n && n5 <= n + n3 && n6 >= n2 && n6 <= n2 + n4;
    }
    
    // Integer square root by Newton iteration.
    public static int sqrt(final int n) {
        if (n <= 0) {
            return 0;
        }
        int n2 = (n + 1) / 2;
        while (true) {
            final int n3 = (n2 + n / n2) / 2;
            // Stops once two estimates differ by at most 1, so the result can be one above the
            // floor root: for 8 the estimate goes from 4 to 3, and 3 is returned.
            if (Math.abs(n2 - n3) <= 1) {
                return n3;
            }
            n2 = n3;
        }
    }
    
    public static Calendar gmtCalendar() {
        // Fixed GMT+7 zone, independent of the device's default time zone.
        return Calendar.getInstance(TimeZone.getTimeZone("GMT+7"));
    }
    
    /**
     * Afterwards sin, cos, atan2 and the random helpers need initTables and initReverseTables
     * again.
     */
    public static void releaseTables() {
        MathUtil.sinTable = null;
        MathUtil.cosTable = null;
        MathUtil.tanTable = null;
        MathUtil.random = null;
    }
    
    /**
     * Runs from the static initializer after Bootstrap.load(42), so sinTable and random exist once
     * the class loads; cosTable and tanTable still wait for initReverseTables.
     */
    public static void cinitclone() {
        Bootstrap.load(42);
        initTables();
    }
    
    /**
     * Same effect as releaseTables.
     */
    public static void clears() {
        MathUtil.sinTable = null;
        MathUtil.cosTable = null;
        MathUtil.tanTable = null;
        MathUtil.random = null;
    }
}
