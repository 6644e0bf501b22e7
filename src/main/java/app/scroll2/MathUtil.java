/*
 * Provides fixed-point trigonometry, integer square roots, random numbers, string splitting,
 * countdown formatting, and small graphics and resource helpers. Angles are whole degrees and trig
 * results are scaled by 1024. The results come from lookup tables that cover only 0..90 degrees
 * and are mirrored into the other quadrants. The static initializer fills sinTable and random, but
 * cosTable and tanTable stay null until initDerivedTables runs, so cos and atan2 need that call
 * first.
 */
package app.scroll2;

import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Calendar;
import java.util.Random;
import java.util.TimeZone;

public final class MathUtil {

    // Sine of 0..90 degrees, scaled by 1024
    private static short[] sinTable;
    /**
     * Cosine for 0..90 degrees on the same 1024 scale, built by initDerivedTables by mirroring
     * sinTable, so cosTable[i] equals sinTable[90 - i].
     */
    private static short[] cosTable;
    // Tangent of 0..90 degrees, scaled by 1024
    private static int[] tanTable;
    /**
     * Shared generator created by initTables; randomRange and randomInt both draw from it.
     */
    public static Random random;

    static {
        Static.regClass(56);
        cinitclone();
    }

    /**
     * Runs from the static initializer through cinitclone. Reading the table, sinTable[30] is 512
     * and sinTable[90] is 1024. Calling it again also replaces random with a new generator.
     */
    public static void initTables()
    {
        sinTable = new short[] { 0, 18, 36, 54, 71, 89, 107, 125, 143, 160,
            178, 195, 213, 230, 248, 265, 282, 299, 316, 333,
            350, 367, 384, 400, 416, 433, 449, 465, 481, 496,
            512, 527, 543, 558, 573, 587, 602, 616, 630, 644,
            658, 672, 685, 698, 711, 724, 737, 749, 761, 773,
            784, 796, 807, 818, 828, 839, 849, 859, 868, 878,
            887, 896, 904, 912, 920, 928, 935, 943, 949, 956,
            962, 968, 974, 979, 984, 989, 994, 998, 1002, 1005,
            1008, 1011, 1014, 1016, 1018, 1020, 1022, 1023, 1023, 1024,
            1024 };
        random = new Random();
    }

    /**
     * Must run after initTables because it reads sinTable. tanTable[i] is sin/cos on the 1024
     * scale: at 45 degrees, (724 << 10) / 724 gives 1024. At 90 degrees cos is 0, so the entry is
     * Integer.MAX_VALUE, and atan2's search always stops by 90.
     */
    public static void initDerivedTables() {
        cosTable = new short[91];
        tanTable = new int[91];

        for (int i = 0; i <= 90; i++) {
            cosTable[i] = sinTable[(90 - i)];
            if (cosTable[i] == 0)
                tanTable[i] = 2147483647;
            else
                tanTable[i] = (sinTable[i] << 10) / cosTable[i];
        }
    }

    /**
     * Normalizes the angle, then folds it into the first quadrant by symmetry. For example, 150
     * reads sinTable[30] = 512, 210 returns -512, and 270 falls to the last branch, giving
     * -sinTable[90] = -1024.
     */
    public static final int sin(int degrees) {
        int angle;
        if ((angle = normalizeAngle(degrees)) >= 0 && angle < 90) {
            return sinTable[angle];
        }
        if (angle >= 90 && angle < 180) {
            return sinTable[(180 - angle)];
        }
        if (angle >= 180 && angle < 270) {
            return -sinTable[(angle - 180)];
        }
        return -sinTable[(360 - angle)];
    }

    /**
     * Uses the same folding as sin with cosine signs per quadrant, so cos(120) is -cosTable[60] =
     * -sinTable[30] = -512. It needs initDerivedTables to have run.
     */
    public static final int cos(int degrees) {
        int angle;
        if ((angle = normalizeAngle(degrees)) >= 0 && angle < 90) {
            return cosTable[angle];
        }
        if (angle >= 90 && angle < 180) {
            return -cosTable[(180 - angle)];
        }
        if (angle >= 180 && angle < 270) {
            return -cosTable[(angle - 180)];
        }
        return cosTable[(360 - angle)];
    }

    /**
     * Returns the whole-degree angle 0..359 of the vector (x, y). It takes |y/x| on the 1024
     * scale, finds the first degree whose tangent reaches it, then maps that angle into the
     * quadrant given by the signs. Example x = -10, y = 10: the ratio is 1024, tanTable[45] is the
     * first match, and x < 0 with y >= 0 turns 45 into 135. With x = 0 it returns 90 for positive
     * y and 270 otherwise, including y = 0.
     */
    public static final int atan2(int x, int y) {
        if (x != 0) {
            int ratio = Math.abs((y << 10) / x);
            int angle = 0;
            for (angle = 0; angle <= 90; angle++) {
                if (tanTable[angle] >= ratio) {
                    break;
                }
            }
            if (angle > 90) {
                angle = 0;
            }
            int result = angle;
            if (y >= 0 && x < 0) {
                result = 180 - result;
            }
            if (y < 0 && x < 0) {
                result += 180;
            }
            if (y < 0 && x >= 0) {
                result = 360 - result;
            }
            return result;
        }
        return y > 0 ? 90 : 270;
    }

    /**
     * Wraps by at most one turn in each direction, so only inputs from -360 to 719 land in 0..359.
     * For example, -90 becomes 270, but 800 stays 440.
     */
    public static final int normalizeAngle(int degrees) {
        if (degrees >= 360) {
            degrees -= 360;
        }
        if (degrees < 0) {
            degrees += 360;
        }
        return degrees;
    }

    /**
     * The result lies in [min, max); max must exceed min, or Random.nextInt throws
     * IllegalArgumentException.
     */
    public static int randomRange(int min, int max) {
        return min + random.nextInt(max - min);
    }

    /**
     * Returns the integer Euclidean distance by applying Newton's method to the squared length,
     * stopping once two guesses differ by at most 1. Example (0,0) to (3,4): squared is 25, the
     * guesses go 13, 6, 5, and it returns 5.
     */
    public static int distance(int x1, int y1, int x2, int y2) {
        int squared;
        if ((squared = (x1 - x2) * (x1 - x2) + (y1 - y2) * (y1 - y2)) <= 0) {
            return 0;
        }
        // Integer square root by Newton's iteration
        int root = (squared + 1) / 2;
        int previous;
        do {
            previous = root;
            root = root / 2 + squared / (root << 1);
        } while (Math.abs(previous - root) > 1);
        return root;
    }

    public static int randomInt(int bound) {
        return random.nextInt(bound);
    }

    public static int abs(int value) {
        return value > 0 ? value : -value;
    }

    /**
     * Cancels the active translation and clips to the full screen size held in PointerState, so
     * later drawing uses plain screen coordinates.
     */
    public static void centerView(GraphicsContext graphics) {
        graphics.translate(-graphics.getTranslateX(), -graphics.getTranslateY());
        graphics.setClip(0, 0, PointerState.screenWidth, PointerState.screenHeight);
    }

    /**
     * Each call finds one separator and passes the rest to a deeper call with index + 1. The
     * deepest call finds none and allocates an array sized to the total part count, and each level
     * fills its own slot on the way back; callers pass index 0. Example: split("a,b,c", ",", 0)
     * recurses on "b,c" and "c", allocates three slots, and returns {"a", "b", "c"}. A trailing
     * separator yields an empty last part.
     */
    public static String[] split(String text, String separator, int index) {
        String[] parts;
        int end;
        if ((end = text.indexOf(separator)) >= 0) {
            parts = split(text.substring(end + separator.length()), separator, index + 1);
        } else {
            parts = new String[index + 1];
            end = text.length();
        }
        parts[index] = text.substring(0, end);
        return parts;
    }

    /**
     * Formats the whole seconds left until startTime + duration milliseconds as at most two units,
     * padding the second unit to two digits, and returns an empty string once that time has
     * passed. Examples: 90061 s gives "1d01h", 3725 s gives "1h02m", 125 s gives "2m05s", and 7 s
     * gives "07s".
     */
    public static String formatCountdown(long startTime, int duration) {
        long seconds;
        if ((seconds = (startTime + duration - System.currentTimeMillis()) / 1000L) <= 0L) {
            return "";
        }
        long days = 0L;
        long hours = 0L;
        // Starts as total minutes; the hours branch overwrites it with the minutes past the hour,
        // and the under-an-hour case uses it as is.
        long minutes = seconds / 60L;

        if (seconds >= 86400L) {
            days = seconds / 86400L;
            hours = seconds % 86400L / 3600L;
        } else if (seconds >= 3600L) {
            hours = seconds / 3600L;
            minutes = seconds % 3600L / 60L;
        } else if (seconds >= 60L) {
            seconds %= 60L;
        }
        String str;
        if (days > 0L) {
            if (hours < 1L)
                str = days + "d";
            else if (hours < 10L)
                str = days + "d0" + hours + "h";
            else
                str = days + "d" + hours + "h";
        } else if (hours > 0L) {
            if (minutes < 1L)
                str = hours + "h";
            else if (minutes < 10L)
                str = hours + "h0" + minutes + "m";
            else
                str = hours + "h" + minutes + "m";
        } else if (minutes > 0L) {
            if (seconds < 10L)
                str = minutes + "m0" + seconds + "s";
            else
                str = minutes + "m" + seconds + "s";
        } else
            str = seconds < 10L ? "0" + seconds + "s" : seconds + "s";
        return str;
    }

    /**
     * Looks the path up through String's class, so a path without a leading slash resolves
     * relative to the java.lang package. Returns null when the resource is not found; the caller
     * owns the returned stream.
     */
    public static DataInputStream openResource(String path) {
        DataInputStream stream = null;
        InputStream resourceStream;
        if ((resourceStream = "".getClass().getResourceAsStream(path)) != null) {
            stream = new DataInputStream(resourceStream);
        }
        return stream;
    }

    /**
     * Edges are inclusive, so a box of width 10 at x = 0 accepts pointX from 0 through 10.
     */
    public static boolean containsPoint(int x, int y, int width, int height, int pointX, int pointY) {
        return (pointX >= x) && (pointX <= x + width) && (pointY >= y) && (pointY <= y + height);
    }

    /**
     * Uses the same Newton iteration as distance and returns 0 for zero or negative input.
     * sqrt(25) steps 13, 6, 5 and returns 5.
     */
    public static int sqrt(int value) {
        if (value <= 0) {
            return 0;
        }
        int guess = (value + 1) / 2;
        while (true) {
            int next = guess / 2 + value / (guess << 1);
            if (Math.abs(guess - next) <= 1) {
                return next;
            }
            guess = next;
        }
    }

    /**
     * Returns a calendar for the current time in the fixed GMT+7 zone, regardless of the default
     * zone.
     */
    public static Calendar gmtCalendar() {
        return Calendar.getInstance(TimeZone.getTimeZone("GMT+7"));
    }

    /**
     * Drops all tables and the generator; until initTables and initDerivedTables run again, the
     * trig and random methods throw NullPointerException.
     */
    public static void release()
    {
        sinTable = null;
        cosTable = null;
        tanTable = null;
        random = null;
    }

    /**
     * Runs from the static initializer: calls Bootstrap.init, then initTables, which leaves
     * cosTable and tanTable unset.
     */
    public static void cinitclone() {
        Bootstrap.init(42);
        initTables();
    }

    /**
     * Does the same as release.
     */
    public static void clears() {
        sinTable = null;
        cosTable = null;
        tanTable = null;
        random = null;
    }
}
