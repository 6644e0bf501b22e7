/*
 * Static helpers for the UI: integer sine, cosine and arctangent lookups indexed by whole degrees,
 * integer square roots, random numbers, string splitting, countdown text, resource opening and
 * rectangle tests. The class initializer fills sineTable and the Random through initTables.
 * cosTable and atanTable are built only by initCosTable, which reads sineTable, so it must run
 * before cos or atan2. releaseTables and clears null all four, after which the table and random
 * helpers fail until rebuilt.
 */
package app.ui;

import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Calendar;
import java.util.Random;
import java.util.TimeZone;

// =============================================================================
// MathUtil - Math utilities, resource loading, coordinate transforms
// =============================================================================
public final class MathUtil {
    /**
     * One entry per whole degree from 0 to 90; the other quadrants are folded onto it.
     */
    private static short[] sineTable;
    private static int[] atanTable;
    private static short[] cosTable;
    public static Random random;

    public MathUtil() {
    }

    public static void initTables() {
        sineTable = new short[] {
            0, 18, 36, 54, 71, 89, 107, 125, 143, 160,
            178, 195, 213, 230, 248, 265, 282, 299, 316, 333,
            350, 367, 384, 400, 416, 433, 449, 465, 481, 496,
            512, 527, 543, 558, 573, 587, 602, 616, 630, 644,
            658, 672, 685, 698, 711, 724, 737, 749, 761, 773,
            784, 796, 807, 818, 828, 839, 849, 859, 868, 878,
            887, 896, 904, 912, 920, 928, 935, 943, 949, 956,
            962, 968, 974, 979, 984, 989, 994, 998, 1002, 1005,
            1008, 1011, 1014, 1016, 1018, 1020, 1022, 1023, 1023, 1024, 1024
        };
        random = new Random();
    }

    public static void initCosTable() {
        short[] sin = new short[91];
        int[] tan = new int[91];
        // cosTable is sineTable reversed, and tan is sine shifted left 10 over cosine: tan[45] =
        // 1024. At 90 the cosine entry is 0, so MAX_VALUE guarantees atan2's search ends.
        for (int i = 0; i <= 90; i++) {
            sin[i] = sineTable[90 - i];
            if (sin[i] == 0) tan[i] = Integer.MAX_VALUE;
            else tan[i] = (sineTable[i] << 10) / sin[i];
        }
        MathUtil.cosTable = sin;
        MathUtil.atanTable = tan;
    }

    /**
     * Folds the angle into the first quadrant; for example sin(200) returns -sineTable[20].
     */
    public static final int sin(int angle) {
        angle = normalizeAngle(angle);
        if (angle >= 0 && angle < 90) return sineTable[angle];
        if (angle >= 90 && angle < 180) return sineTable[180 - angle];
        if (angle >= 180 && angle < 270) return -sineTable[angle - 180];
        return -sineTable[360 - angle];
    }

    /**
     * For example cos(120) returns -cosTable[60].
     */
    public static final int cos(int angle) {
        angle = normalizeAngle(angle);
        if (angle >= 0 && angle < 90) return cosTable[angle];
        if (angle >= 90 && angle < 180) return -cosTable[180 - angle];
        if (angle >= 180 && angle < 270) return -cosTable[angle - 180];
        return cosTable[360 - angle];
    }

    /**
     * Finds the first degree whose tangent reaches |y/x|, scaled by 1024 like atanTable, then
     * fixes the quadrant. Example: x 1, y 1 gives ratio 1024; tan[44] is below it and tan[45] =
     * 1024, so the result is 45. x 0 gives 90 for y > 0 and 270 otherwise.
     */
    public static final int atan2(int x, int y) {
        if (x == 0) return y > 0 ? 90 : 270;
        int ratio = Math.abs((y << 10) / x);
        int angle = 0;
        for (int i = 0; i <= 90; i++) {
            if (atanTable[i] >= ratio) { angle = i; break; }
        }
        if (y >= 0 && x < 0) angle = 180 - angle;
        if (y < 0 && x < 0) angle = 180 + angle;
        if (y < 0 && x >= 0) angle = 360 - angle;
        return angle;
    }

    /**
     * Maps angles in -360..719 onto 0..359 with a single wrap.
     */
    public static final int normalizeAngle(int angle) {
        if (angle >= 360) angle -= 360;
        if (angle < 0) angle = 360 + angle;
        return angle;
    }

    /**
     * min is inclusive and max exclusive; Random.nextInt throws unless max > min.
     */
    public static int randomRange(int min, int max) {
        return min + random.nextInt(max - min);
    }

    /**
     * Newton iteration on the squared distance. Example: (0,0) to (3,4) gives 25, then guesses 13,
     * 6, 5, stopping at 5. A sum that overflows to negative returns 0.
     */
    public static int distance(int x1, int y1, int x2, int y2) {
        int sq = (x1 - x2) * (x1 - x2) + (y1 - y2) * (y1 - y2);
        if (sq <= 0) return 0;
        int guess = (1 + sq) / 2;
        int prev;
        while (true) {
            prev = guess;
            guess = guess / 2 + sq / (guess << 1);
            if (Math.abs(prev - guess) <= 1) break;
        }
        return guess;
    }

    public static int randomInt(int bound) {
        return random.nextInt(bound);
    }

    public static int abs(int v) {
        return v > 0 ? v : -v;
    }

    public static void recenter(Graphics g) {
        g.translate(-g.getTranslateX(), -g.getTranslateY());
        g.setClip(0, 0, Display.screenWidth, Display.screenHeight);
    }

    /**
     * Splits recursively: the deepest call sizes the array from the delimiter count, and each
     * level fills its piece on the way back. Example: "a,b," with "," and index 0 gives {"a", "b",
     * ""}.
     */
    public static String[] splitString(String text, String delim, int index) {
        String[] result;
        int pos = text.indexOf(delim);
        if (pos >= 0) {
            String rest = text.substring(pos + delim.length());
            result = splitString(rest, delim, index + 1);
        } else {
            result = new String[index + 1];
            pos = text.length();
        }
        result[index] = text.substring(0, pos);
        return result;
    }

    /**
     * Seconds from now until the given millisecond time plus offset, or "" when not positive. Only
     * the two largest units are shown, the second padded to two digits. Examples: 90061 s gives
     * "1d01h", 3725 s gives "1h02m", 125 s gives "2m05s", 7 s gives "07s".
     */
    public static String formatCountdown(long timeRemaining, int offsetMillis) {
        String result = "";
        long inputTime = timeRemaining;
        timeRemaining = (inputTime + offsetMillis - System.currentTimeMillis()) / 1000L;
        if (timeRemaining <= 0L) return result;
        long remaining = timeRemaining;
        long minutes = remaining / 60L;
        long seconds = remaining;
        long hours = 0L;
        long days = 0L;
        if (remaining >= 86400L) {
            days = remaining / 86400L;
            hours = remaining % 86400L / 3600L;
        } else if (remaining >= 3600L) {
            hours = remaining / 3600L;
            minutes = remaining % 3600L / 60L;
        } else if (remaining >= 60L) {
            seconds = remaining % 60L;
        }
        if (days > 0L) {
            if (days >= 10L) {
                if (hours < 1L) result = days + "d";
                else if (hours < 10L) result = days + "d0" + hours + "h";
                else result = days + "d" + hours + "h";
            } else if (days < 10L) {
                if (hours < 1L) result = days + "d";
                else if (hours < 10L) result = days + "d0" + hours + "h";
                else result = days + "d" + hours + "h";
            }
        } else if (hours > 0L) {
            if (hours >= 10L) {
                if (minutes < 1L) result = hours + "h";
                else if (minutes < 10L) result = hours + "h0" + minutes + "m";
                else result = hours + "h" + minutes + "m";
            } else if (hours < 10L) {
                if (minutes < 1L) result = hours + "h";
                else if (minutes < 10L) result = hours + "h0" + minutes + "m";
                else result = hours + "h" + minutes + "m";
            }
        } else if (minutes > 0L) {
            if (minutes >= 10L) {
                if (seconds >= 10L) result = minutes + "m" + seconds + "s";
                else if (seconds < 10L) result = minutes + "m0" + seconds + "s";
            } else if (minutes < 10L) {
                if (seconds >= 10L) result = minutes + "m" + seconds + "s";
                else if (seconds < 10L) result = minutes + "m0" + seconds + "s";
            }
        } else if (seconds < 10L) {
            result = "0" + seconds + "s";
        } else {
            result = seconds + "s";
        }
        return result;
    }

    public static DataInputStream openResource(String path) {
        // Returns null when the resource is not found.
        InputStream is = "".getClass().getResourceAsStream(path);
        DataInputStream dis = null;
        if (is != null) dis = new DataInputStream(is);
        return dis;
    }

    /**
     * Rectangle first, point last; both edges are inclusive, so the tested span is w + 1 wide.
     */
    public static boolean pointInRect(int x, int y, int w, int h, int tx, int ty) {
        return tx >= x && tx <= x + w && ty >= y && ty <= y + h;
    }

    /**
     * Same Newton loop as distance; for example 25 gives 13, 6, 5 and returns 5.
     */
    public static int sqrt(int v) {
        if (v <= 0) return 0;
        int guess = (1 + v) / 2;
        while (true) {
            int next = guess / 2 + v / (guess << 1);
            if (Math.abs(guess - next) <= 1) return next;
            guess = next;
        }
    }

    public static Calendar getGmt7Calendar() {
        // Uses a fixed GMT+7 zone regardless of the device's own zone.
        return Calendar.getInstance(TimeZone.getTimeZone("GMT+7"));
    }

    public static void releaseTables() {
        sineTable = null;
        cosTable = null;
        atanTable = null;
        random = null;
    }

    public static void clears() {
        sineTable = null;
        cosTable = null;
        atanTable = null;
        random = null;
    }
    static {
        Static.regClass(56);
        cinitclone();
    }

    public static void cinitclone() {
        Bootstrap.init(42);
        
        initTables();
    }
}
