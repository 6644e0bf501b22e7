/*
 * Static integer helpers for the client: degree-based trigonometry from lookup tables scaled by
 * 1024, distance and square roots, random numbers, string splitting, countdown text, clip reset
 * and resource loading. The cosine and tangent tables are derived from the sine table, so
 * initSineTable must run before initCosAndTanTables, and both must run before cos or atan2 is
 * called. Loading the class builds only the sine table and the shared Random. releaseTables and
 * clears drop all of them until the init methods run again.
 */
package app.client5;

import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Calendar;
import java.util.Random;
import java.util.TimeZone;

public final class MathUtil {

    // Fixed-point tables scaled by 1024, one entry per degree from 0 to 90
    private static short[] sineTable;
    private static short[] cosTable;
    /**
     * Tangent scaled by 1024, computed as (sin << 10) / cos. Entry 45 is (724 << 10) / 724 = 1024,
     * and entry 90, where cos is 0, holds Integer.MAX_VALUE.
     */
    private static int[] tanTable;
    public static Random random;

    public static void initSineTable() {
        sineTable = new short[]{ 
            0, 18, 36, 54, 71, 89, 107, 125, 143, 160, 178, 195, 213, 230, 248, 265, 282, 299, 
            316, 333, 350, 367, 384, 400, 416, 433, 449, 465, 481, 496, 512, 527, 543, 558, 573, 
            587, 602, 616, 630, 644, 658, 672, 685, 698, 711, 724, 737, 749, 761, 773, 784, 796, 
            807, 818, 828, 839, 849, 859, 868, 878, 887, 896, 904, 912, 920, 928, 935, 943, 949, 
            956, 962, 968, 974, 979, 984, 989, 994, 998, 1002, 1005, 1008, 1011, 1014, 1016, 1018, 
            1020, 1022, 1023, 1023, 1024, 1024 }; 
        random = new Random();
    }

    public static void initCosAndTanTables() {
        cosTable = new short[91];
        tanTable = new int[91];
        for (int i = 0; i <= 90; i++) {
            // cos(i) equals sin(90 - i), so cosTable[0] = sineTable[90] = 1024.
            MathUtil.cosTable[i] = sineTable[90 - i];
            if (MathUtil.cosTable[i] == 0) {
                tanTable[i] = Integer.MAX_VALUE;
            } else {
                tanTable[i] = (sineTable[i] << 10) / MathUtil.cosTable[i];
            }
        }
    }

    public static final int sin(int angle) {
        // Expects whole degrees in -360..719, which normalizeAngle folds into 0..359.
        angle = normalizeAngle(angle);
        if (angle >= 0 && angle < 90) {
            return sineTable[angle];
        } else if (angle >= 90 && angle < 180) {
            // Other quadrants reuse the first-quadrant table with a sign: sin(150) = sineTable[30]
            // = 512 and sin(210) = -512.
            return sineTable[180 - angle];
        } else if (angle >= 180 && angle < 270) {
            return -sineTable[angle - 180];
        } else {
            return -sineTable[360 - angle];
        }
    }

    public static final int cos(int angle) {
        angle = normalizeAngle(angle);
        if (angle >= 0 && angle < 90) {
            return cosTable[angle];
        } else if (angle >= 90 && angle < 180) {
            // Cosine is negative in the second and third quadrants: cos(120) = -cosTable[60] =
            // -512.
            return -cosTable[180 - angle];
        } else if (angle >= 180 && angle < 270) {
            return -cosTable[angle - 180];
        } else {
            return cosTable[360 - angle];
        }
    }

    public static final int atan2(int x, int y) {
        if (x == 0) {
            return y > 0 ? 90 : 270;
        }
        int tangent = Math.abs((y << 10) / x);
        int angle = 0;
        // Scans for the first degree whose tangent reaches |y / x| in the 1024 scale. For x = 10,
        // y = 10 the ratio is 1024; tanTable[44] = 987 falls short, so the scan stops at 45.
        while (angle <= 90 && tanTable[angle] < tangent) {
            angle++;
        }
        // No table entry reached the ratio
        if (angle > 90) {
            angle = 0;
        }
        tangent = angle;
        // Maps the first-quadrant angle by the signs of x and y: x = -10, y = 10 gives 135, and x
        // = -10, y = -10 gives 225.
        if (y >= 0 && x < 0) {
            tangent = 180 - angle;
        }
        if (y < 0 && x < 0) {
            tangent = angle + 180;
        }
        if (y < 0 && x >= 0) {
            tangent = 360 - angle;
        }
        return tangent;
    }

    /**
     * Folds by at most one turn each way: 400 becomes 40 and -30 becomes 330.
     */
    public static final int normalizeAngle(int angle) {
        if (angle >= 360) {
            angle -= 360;
        }
        if (angle < 0) {
            angle += 360;
        }
        return angle;
    }

    /**
     * The result runs from min up to max - 1; Random.nextInt throws IllegalArgumentException
     * unless max > min.
     */
    public static int randomRange(int min, int max) {
        return min + random.nextInt(max - min);
    }

    public static int distance(int x1, int y1, int x2, int y2) {
        int radical = (x1 - x2) * (x1 - x2) + (y1 - y2) * (y1 - y2);
        if (radical <= 0) {
            return 0;
        }
        // Integer square root by Newton iteration
        int oldResult;
        // Each Newton step halves the guess and adds radical / (2 * guess), stopping once
        // consecutive guesses differ by at most 1. For 25 the guesses run 13, 6, 5, returning 5.
        int result = (radical + 1) / 2;
        do {
            oldResult = result;
            result = (result / 2) + (radical / (result << 1));
        } while (Math.abs(oldResult - result) > 1);
        return result;
    }

    public static int randomInt(int max) {
        return random.nextInt(max);
    }

    public static int abs(int v) {
        return v > 0 ? v : -v;
    }

    public static void resetClip(GameGraphics g) {
        g.translate(-g.getTranslateX(), -g.getTranslateY());
        g.setClip(0, 0, MainScreen.screenWidth, MainScreen.screenHeight);
    }

    /**
     * Callers pass arraySize 0. Each level recurses on the text after the first delimiter with
     * arraySize + 1; the last level allocates one slot per token, and each level stores its
     * leading piece on the way back. split("a,b,c", ",", 0) fills "c", "b", "a"; a trailing
     * delimiter yields an empty last token.
     */
    public static String[] split(String str, String delimiter, int arraySize) {
        String[] tokens = null;
        int index = str.indexOf(delimiter);
        if (index >= 0) {
            tokens = split(str.substring(index + delimiter.length()), delimiter, arraySize + 1);
        } else {
            tokens = new String[arraySize + 1];
            index = str.length();
        }
        tokens[arraySize] = str.substring(0, index);
        return tokens;
    }

    public static String formatCountdown(long startTime, int durationMillis) {
        // Whole seconds left, truncated; an expired timer yields an empty string.
        long diffSeconds = ((startTime + durationMillis) - System.currentTimeMillis()) / 1000;
        if (diffSeconds <= 0) {
            return "";
        }
        long days = 0L;
        long hours = 0L;
        long minutes = diffSeconds / 60;
        long seconds = diffSeconds;
        if (diffSeconds >= 86400) {
            days = diffSeconds / 86400;
            hours = diffSeconds % 86400 / 3600;
        } else if (diffSeconds >= 3600) {
            hours = diffSeconds / 3600;
            minutes = diffSeconds % 3600 / 60;
        } else if (diffSeconds >= 60) {
            seconds = diffSeconds % 60;
        }
        String countdown = "";
        if (days > 0L) {
            if (days >= 10L) {
                // Each band prints the leading unit, then the next unit zero-padded, dropping it
                // when zero: 90061 s gives "1d01h", 3725 s gives "1h02m" and 7200 s gives "2h".
                countdown = hours < 1L ? days + "d" : (hours < 10L ? days + "d0" + hours + "h" : days + "d" + hours + "h");
            } else if (days < 10L) {
                countdown = hours < 1L ? days + "d" : (hours < 10L ? days + "d0" + hours + "h" : days + "d" + hours + "h");
            }
        } else if (hours > 0L) {
            if (hours >= 10L) {
                countdown = minutes < 1L ? hours + "h" : (minutes < 10L ? hours + "h0" + minutes + "m" : hours + "h" + minutes
                        + "m");
            } else if (hours < 10L) {
                countdown = minutes < 1L ? hours + "h" : (minutes < 10L ? hours + "h0" + minutes + "m" : hours + "h" + minutes
                        + "m");
            }
        } else if (minutes > 0L) {
            // Seconds always print here: 125 s gives "2m05s". Under a minute, 7 s gives "07s".
            if (minutes >= 10L) {
                if (seconds >= 10L) {
                    countdown = minutes + "m" + seconds + "s";
                } else if (seconds < 10L) {
                    countdown = minutes + "m0" + seconds + "s";
                }
            } else if (minutes < 10L) {
                if (seconds >= 10L) {
                    countdown = minutes + "m" + seconds + "s";
                } else if (seconds < 10L) {
                    countdown = minutes + "m0" + seconds + "s";
                }
            }
        } else {
            countdown = seconds < 10L ? "0" + seconds + "s" : seconds + "s";
        }
        return countdown;
    }

    /**
     * Returns null when the resource is missing. Because getResourceAsStream is called on String's
     * class, a path without a leading "/" resolves relative to java.lang.
     */
    public static DataInputStream openResource(String path) {
        DataInputStream dis = null;
        InputStream is = "".getClass().getResourceAsStream(path);
        if (is != null) {
            dis = new DataInputStream(is);
        }
        return dis;
    }

    /**
     * Both edges are inclusive, so the area spans w + 1 by h + 1 points.
     */
    public static boolean inRect(int x, int y, int w, int h, int px, int py) {
        return px >= x && px <= x + w && py >= y && py <= y + h;
    }

    /**
     * Uses the same Newton iteration as distance: for 100 the guesses run 50, 26, 14, 10, 10.
     */
    public static int isqrt(int value) {
        if (value <= 0) {
            return 0;
        }
        int result = (value + 1) / 2;
        int lastResult;
        do {
            lastResult = result;
            result = (result / 2) + (value / (result << 1));
        } while (Math.abs(lastResult - result) > 1);
        return result;
    }

    public static Calendar getCalendar() {
        return Calendar.getInstance(TimeZone.getTimeZone("GMT+7"));
    }

    public static void releaseTables() {
        sineTable = null;
        cosTable = null;
        tanTable = null;
        random = null;
    }

    static {
        Static.regClass(56);
        cinitclone();
    }

    public static void cinitclone() {
        ClassTracker.mark(42);
        initSineTable();
    }

    public static void clears() {
        sineTable = null;
        cosTable = null;
        tanTable = null;
        random = null;
    }
}
