/*
 * Static helpers for fixed-point trigonometry, integer square roots, random numbers, and small
 * string, time and resource tasks, all sharing static tables and one Random. The trigonometry uses
 * lookup tables. initTables fills a 91-entry sine table scaled by 1024, and initInverseTables
 * derives the cosine and tangent tables from it. sin and cos fold an angle into the first quadrant
 * before indexing, and atan2 searches the tangent table. Loading the class builds only the sine
 * table and the generator, so initInverseTables must run before cos or atan2. releaseStatics and
 * clears drop everything again.
 */
package app.engine;

import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Calendar;
import java.util.Random;
import java.util.TimeZone;

public final class MathUtil {

    /** Sine lookup scaled by 1024, for 0 to 90 degrees. */
    private static short[] sinTable;
    /** Cosine lookup, the sine table in reverse order. */
    private static short[] cosTable;
    /** Scaled tan lookup for atan2 — tan(i) * 1024, 0 to 90 degrees. */
    private static int[] tanTable;

    /**
     * Shared generator behind randomRange and randomInt; each initTables call replaces it with a
     * new instance.
     */
    public static Random random;

    static {
        Static.regClass(56);
        // Runs at class load, so sinTable and random are ready before any static method is called;
        // cosTable and tanTable stay null until initInverseTables runs.
        cinitclone();
    }

    // -----------------------------------------------------------------------
    // Init
    // -----------------------------------------------------------------------

    /** Builds the forward sine table and the random generator. */
    public static void initTables() {
        sinTable = new short[]{
                0, 18, 36, 54, 71, 89, 107, 125,
                143, 160, 178, 195, 213, 230, 248, 265,
                282, 299, 316, 333, 350, 367, 384, 400,
                416, 433, 449, 465, 481, 496, 512, 527,
                543, 558, 573, 587, 602, 616, 630, 644,
                658, 672, 685, 698, 711, 724, 737, 749,
                761, 773, 784, 796, 807, 818, 828, 839,
                849, 859, 868, 878, 887, 896, 904, 912,
                920, 928, 935, 943, 949, 956, 962, 968,
                974, 979, 984, 989, 994, 998, 1002, 1005,
                1008, 1011, 1014, 1016, 1018, 1020, 1022, 1023,
                1023, 1024, 1024
        };
        random = new Random();
    }

    /** Builds cosine and tangent tables from the sine table.  Call after initTables(). */
    public static void initInverseTables() {
        cosTable = new short[91];
        tanTable = new int[91];
        for (int i = 0; i <= 90; i++) {
            cosTable[i] = sinTable[90 - i];
            // cosTable[90] is sinTable[0], which is zero, so tanTable[90] becomes
            // Integer.MAX_VALUE; this way the search in atan2 stops by index 90 for any
            // non-negative ratio. For example, tanTable[45] = (724 << 10) / 724 = 1024.
            tanTable[i] = (cosTable[i] == 0) ? Integer.MAX_VALUE : (sinTable[i] << 10) / cosTable[i];
        }
    }


    /** Integer sine of angle {@code i} (0-360 degrees).  Returned fixed-point in range [-1024, 1024]. */
    public static final int sin(int i) {
        int quadrant = normalizeAngle(i);

        // Maps every quadrant onto the 0 to 90 table; sin(100) reads sinTable[80] = 1008, and
        // sin(200) returns -sinTable[20].
        if (quadrant >= 0 && quadrant < 90) {
            return sinTable[quadrant];
        } else if (quadrant >= 90 && quadrant < 180) {
            return sinTable[180 - quadrant];
        } else if (quadrant >= 180 && quadrant < 270) {
            return -sinTable[quadrant - 180];
        } else {
            // 270–360
            return -sinTable[360 - quadrant];
        }
    }

    /** Integer cosine of angle {@code i} (0-360 degrees).  Returned fixed-point in range [-1024, 1024]. */
    public static final int cos(int i) {
        int angle = normalizeAngle(i);

        if (angle >= 0 && angle < 90) {
            return MathUtil.cosTable[angle];
        } else if (angle >= 90 && angle < 180) {
            // cos(100) returns -cosTable[80], which is -sinTable[10] = -178.
            return -MathUtil.cosTable[180 - angle];
        } else if (angle >= 180 && angle < 270) {
            return -MathUtil.cosTable[angle - 180];
        } else {
            // 270–360
            return MathUtil.cosTable[360 - angle];
        }
    }

    /** Integer arctangent from {@code sin} and {@code cos} rectangular coords.  Returned angle in range [0, 360] degrees. */
    public static final int atan2(int cos_p, int sin_p) {
        int x = cos_p;
        int y = sin_p;

        if (x == 0) {
            return y > 0 ? 90 : 270;
        }

        // The ratio is scaled by 1024 to match tanTable, and abs drops the sign so only the
        // first-quadrant angle is searched. The if-blocks below then restore the quadrant from the
        // signs of x and y.
        int value = Math.abs((y << 10) / x);

        // find angle
        int angle = 0;
        // Takes the first table angle whose tangent reaches the ratio. For x = 1024 and y = 1024
        // the value is 1024: tanTable[44] is 987 and tanTable[45] is 1024, so the angle is 45.
        // With x = -1024 the result becomes 180 - 45 = 135.
        for (int i = 0; i <= 90; i++) {
            if (tanTable[i] >= value) {
                angle = i;
                break;
            }
        }

        // adjust angle for quadrant correction
        if (y >= 0 && x < 0) {
            angle = 180 - angle;
        }
        if (y < 0 && x < 0) {
            angle = angle + 180;
        }
        if (y < 0 && x >= 0) {
            angle = 360 - angle;
        }
        return angle;
    }

    public static final int normalizeAngle(int angle) {
        // wrap the angle once into 0 to 359
        if (angle >= 360) {
            // Only one wrap is done, so callers must pass angles in [-360, 720) for sin and cos to
            // index within their tables.
            angle -= 360;
        }

        if (angle < 0) {
            angle += 360;
        }
        return angle;
    }

    public static int randomRange(int min, int max) {
        // Result lies in [min, max - 1]; randomRange(3, 7) yields 3 to 6. Random.nextInt throws
        // IllegalArgumentException when max is not greater than min.
        return (min + random.nextInt(max - min));
    }


    public static int distance(int x1, int y1, int x2, int y2) {
        int i = (x1 - x2) * (x1 - x2) + (y1 - y2) * (y1 - y2);
        if (i <= 0) return 0;

        // Initial guess for Newton-Raphson
        int g = (i + 1) / 2;
        int r;

        // Newton-Raphson iterations
        do {
            r = g;
            // Newton step on the squared distance, repeated until two guesses differ by at most
            // one. For the points (0,0) and (3,4), i = 25 and the guesses run 13, 6, 5, so the
            // result is 5.
            g = g / 2 + i / (r << 1);
        }
        while (Math.abs(r - g) > 1);

        return g;
    }

    public static int randomInt(int maxValue) {
        return random.nextInt(maxValue);
    }

    public static int abs(int value) {
        // Integer.MIN_VALUE negates to itself, so that one input comes back negative.
        return value > 0 ? value : -value;
    }

    /** Resets the translation and clips to the full screen. */
    public static void centerView(Graphics g) {
        // Translating by the negated current offsets returns the origin to zero before the
        // full-screen clip is set.
        g.translate(-g.getTranslateX(), -g.getTranslateY());
        g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
    }

    /**
     * Recurses past each delimiter and allocates the array only at the last segment, sized i + 1.
     * Callers pass 0. split("a,b,c", ",", 0) gives {"a","b","c"}, and a trailing delimiter yields
     * a final empty string.
     */
    public static String[] split(String str, String delim, int i) {
        String[] ret;
        int index = str.indexOf(delim);
        if (index >= 0) {
            String s0 = str.substring(index + delim.length());
            ret = split(s0, delim, i + 1);
            str = str.substring(0, index);
        } else {
            ret = new String[i + 1];
        }
        ret[i] = str;
        return ret;
    }

    public static String formatTimeLeft(long target, int timezoneMs) {
        // The target is shifted by the zone offset, then converted to whole seconds. A zero or
        // past result gives an empty string.
        long diff = target + timezoneMs - System.currentTimeMillis();

        diff /= 1000L;
        if (diff <= 0L) return "";

        long days = 0L;
        long hours = 0L;
        long minutes = diff / 60L;
        long seconds = diff;

        // Picks the two largest units and zero-pads the smaller one. 90061 s gives "1d01h", 3725 s
        // gives "1h02m", 125 s gives "2m05s", and 7 s gives "07s".
        if (diff >= 86400L) {
            days = diff / 86400L;
            hours = diff % 86400L / 3600L;
        } else if (diff >= 3600L) {
            hours = diff / 3600L;
            minutes = diff % 3600L / 60L;
        } else if (diff >= 60L) {
            seconds = diff % 60L;
        } else {
            seconds = diff;
        }

        if (days > 0L) {
            if (days >= 10L) {
                if (hours < 1L) return days + "d";
                return hours < 10L ? days + "d0" + hours + "h" : days + "d" + hours + "h";
            } else if (days < 10L) {
                if (hours < 1L) return days + "d";
                return hours < 10L ? days + "d0" + hours + "h" : days + "d" + hours + "h";
            }
        } else if (hours > 0L) {
            if (hours >= 10L) {
                if (minutes < 1L) return hours + "h";
                return minutes < 10L ? hours + "h0" + minutes + "m" : hours + "h" + minutes + "m";
            } else if (hours < 10L) {
                if (minutes < 1L) return hours + "h";
                return minutes < 10L ? hours + "h0" + minutes + "m" : hours + "h" + minutes + "m";
            }
        } else if (minutes > 0L) {
            if (minutes >= 10L) {
                if (seconds >= 10L) return minutes + "m" + seconds + "s";
                return seconds < 10L ? minutes + "m0" + seconds + "s" : "";
            } else if (minutes < 10L) {
                if (seconds >= 10L) return minutes + "m" + seconds + "s";
                return seconds < 10L ? minutes + "m0" + seconds + "s" : "";
            }
        } else if (seconds < 10L) {
            return "0" + seconds + "s";
        } else {
            return seconds + "s";
        }

        return "";
    }

    public static DataInputStream openResource(String filename) {
        DataInputStream result = null;
        // Class.getResourceAsStream on String's class resolves names without a leading slash
        // against the java.lang package. A missing resource returns null.
        InputStream in = "".getClass().getResourceAsStream(filename);

        if (in != null) {
            result = new DataInputStream(in);
        }

        return result;
    }

    public static boolean contains(int rectX, int rectY, int rectW, int rectH, int pointX, int pointY) {
        // Both edges are inclusive, so a rectangle of width w accepts w + 1 columns;
        // contains(0,0,10,10,10,10) is true.
        return pointX >= rectX && pointX <= rectX + rectW && pointY >= rectY && pointY <= rectY + rectH;
    }

    /** Fast integer square root using Newton-Raphson. */
    public static int sqrt(int value) {
        if (value <= 0) return 0;

        // Same Newton iteration as distance, applied to value directly; non-positive input returns
        // 0.
        int guess = (value + 1) / 2;
        int previous;

        do {
            previous = guess;
            guess = guess / 2 + value / (guess << 1);
        } while (Math.abs(previous - guess) > 1);

        return guess;
    }

    public static Calendar getCalendar() {
        // Always uses the fixed GMT+7 zone, whatever the device zone is.
        return Calendar.getInstance(TimeZone.getTimeZone("GMT+7"));
    }

    // -----------------------------------------------------------------------
    // Cleanup
    // -----------------------------------------------------------------------

    public static void releaseStatics() {
        // After this, the tables and the generator must be rebuilt before sin, cos, atan2 or the
        // random helpers are used again.
        sinTable = null;
        cosTable = null;
        tanTable = null;
        random = null;
    }

    public static void cinitclone() {
        Bootstrap.init(42);
        // Rebuilds only the sine table and generator, so initInverseTables is still needed after
        // calling this.
        initTables();
    }

    public static void clears() {
        // Same effect as releaseStatics.
        sinTable = null;
        cosTable = null;
        tanTable = null;
        random = null;
    }

}
