/*
 * Fixed-point trigonometry in whole degrees, plus small integer, random, string, countdown and
 * resource helpers. Sine comes from a 91-entry table scaled by 1024. buildCosTables mirrors that
 * table into cosine and derives tangent, and angleOf searches the tangent table to turn a vector
 * into an angle. The tables and the Random are shared static state: initTables must run before
 * buildCosTables, buildCosTables must run before cos or angleOf, and release or clear drops all of
 * them.
 */
package app.client8;

import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Calendar;
import java.util.Random;
import java.util.TimeZone;

public final class MathUtil
{
    // sine of 0..90 degrees, scaled by 1024
    private static short[] sineTable;
    // cosine of 0..90 degrees, scaled by 1024
    private static short[] cosTable;
    // tangent of 0..90 degrees, scaled by 1024
    private static int[] tanTable;
    /**
     * Shared by randomInRange and nextRandom; created in initTables and set to null by release and
     * clear.
     */
    public static Random random;
    
    
    public static void initTables()
    {
        sineTable = new short[] {0, 18, 36, 54, 71, 89, 107, 125, 143, 160, 178, 195, 213, 230, 248, 265, 282, 299, 316, 333, 350, 367, 384, 400, 416, 433, 449, 465, 481, 496, 512, 527, 543, 558, 573, 587, 602, 616, 630, 644, 658, 672, 685, 698, 711, 724, 737, 749, 761, 773, 784, 796, 807, 818, 828, 839, 849, 859, 868, 878, 887, 896, 904, 912, 920, 928, 935, 943, 949, 956, 962, 968, 974, 979, 984, 989, 994, 998, 1002, 1005, 1008, 1011, 1014, 1016, 1018, 1020, 1022, 1023, 1023, 1024, 1024};
        random = new Random();
    }
    
    /**
     * Cosine of d is read as sineTable[90 - d], so sineTable must already be filled. Tangent is
     * (sin << 10) / cos, which keeps the 1024 scale: at 45 degrees, 724 * 1024 / 724 = 1024. At 90
     * degrees the cosine is 0, so that entry holds Integer.MAX_VALUE, which no ratio in angleOf
     * can exceed.
     */
    public static void buildCosTables()
    {
        cosTable = new short[91];
        tanTable = new int[91];
        int degree = 0;
        while (true)
        {
            if (degree > 90) {
                return;
            }
            cosTable[degree] = sineTable[90 - degree];
            if (cosTable[degree] == 0) {
                tanTable[degree] = Integer.MAX_VALUE;
            }
            else {
                tanTable[degree] = (sineTable[degree] << 10) / cosTable[degree];
            }
            ++degree;
        }
    }
    
    /**
     * Folds each quadrant onto the 0..90 table by symmetry; for example, 210 degrees reads
     * sineTable[30] = 512 and returns -512.
     */
    public static final int sin(int angle) {
        angle = normalizeAngle(angle);
        if (angle >= 0 && angle < 90) {
            return sineTable[angle];
        }
        if (angle >= 90 && angle < 180) {
            return sineTable[180 - angle];
        }
        if (angle >= 180 && angle < 270) {
            return -sineTable[angle - 180];
        }
        return -sineTable[360 - angle];
    }
    
    /**
     * Same folding as sin, with the signs +, -, -, + by quadrant; 120 degrees reads cosTable[60] =
     * 512 and returns -512.
     */
    public static final int cos(int angle) {
        angle = normalizeAngle(angle);
        if (angle >= 0 && angle < 90) {
            return cosTable[angle];
        }
        if (angle >= 90 && angle < 180) {
            return -cosTable[180 - angle];
        }
        if (angle >= 180 && angle < 270) {
            return -cosTable[angle - 180];
        }
        return cosTable[360 - angle];
    }
    
    /**
     * Positive dy counts toward 90 degrees. The slope |dy / dx| scaled by 1024 is matched to the
     * first degree whose tangent reaches it, so (10, 10) gives 1024 and 45 degrees. That angle is
     * then moved into its quadrant: (-10, 10) gives 135, (-10, -10) gives 225 and (10, -10) gives
     * 315.
     */
    public static final int angleOf(int dx, int dy) {
        if (dx == 0) {
            return (dy > 0) ? 90 : 270;
        }
        int ratio = Math.abs((dy << 10) / dx);
        int angle = 0;
        while (true) {
            if (angle > 90) {
                angle = 0;
                break;
            }
            if (tanTable[angle] >= ratio) {
                break;
            }
            ++angle;
        }
        if (dy >= 0 && dx < 0) {
            angle = 180 - angle;
        }
        if (dy < 0 && dx < 0) {
            angle += 180;
        }
        if (dy >= 0 || dx < 0) {
            return angle;
        }
        return 360 - angle;
    }
    
    /**
     * Adds or subtracts 360 once, which covers inputs from -360 to 719; -30 becomes 330 and 400
     * becomes 40.
     */
    public static final int normalizeAngle(int angle) {
        if (angle < 360) {
            if (angle < 0) {
                angle += 360;
            }
            return angle;
        }
        return angle - 360;
    }
    
    /**
     * min is inclusive and max exclusive; Random.nextInt throws IllegalArgumentException unless
     * max is greater than min.
     */
    public static int randomInRange(int min, int max) {
        return min + MathUtil.random.nextInt(max - min);
    }
    
    
    /**
     * Rounds the Euclidean distance with integer Newton steps on the squared distance, stopping
     * once two estimates differ by at most 1. For points 3 and 4 apart, the square 25 gives
     * estimates 13, 6 and then 5. A sum that is zero or negative, including one that overflowed,
     * returns 0.
     */
    public static int distance(final int x1, final int y1, final int x2, final int y2) {
        final int squared;
        if ((squared = (x1 - x2) * (x1 - x2) + (y1 - y2) * (y1 - y2)) <= 0) {
            return 0;
        }
        int estimate = (squared + 1) / 2;
        int previous;
        do {
            previous = estimate;
            estimate = estimate / 2 + squared / (estimate << 1);
        } while (Math.abs(previous - estimate) > 1);
        return estimate;
    }
    
    public static int nextRandom(final int bound) {
        return MathUtil.random.nextInt(bound);
    }
    
    public static int absValue(int value) {
        if (value <= 0) {
            value = -value;
        }
        return value;
    }
    
    /**
     * Cancels the translation the graphics object reports and clips to the full GameScreen size.
     */
    public static void resetCamera(final Graphics graphics) {
        graphics.translate(-graphics.getTranslateX(), -graphics.getTranslateY());
        graphics.setClip(0, 0, GameScreen.screenWidth, GameScreen.screenHeight);
    }
    
    /**
     * Each recursive call stores the part before the first separator at partIndex. The deepest
     * call, which finds no separator, allocates the array with one slot per part. Callers pass 0:
     * "a,b" with "," gives ["a", "b"], and text without the separator gives one element.
     */
    public static String[] splitString(final String text, final String separator, final int partIndex) {
        String[] splitString;
        int index;
        if ((index = text.indexOf(separator)) >= 0) {
            splitString = splitString(text.substring(index + separator.length()), separator, partIndex + 1);
        }
        else {
            splitString = new String[partIndex + 1];
            index = text.length();
        }
        splitString[partIndex] = text.substring(0, index);
        return splitString;
    }
    
    /**
     * Shows the time left until startMillis + durationMillis as its two largest units, with the
     * second unit padded to two digits, and returns empty once that time is reached. For example,
     * 90061 seconds gives "1d01h", 3725 gives "1h02m", 125 gives "2m05s" and 7 gives "07s".
     */
    public static String formatCountdown(final long startMillis, final int durationMillis) {
        final long totalSeconds;
        if ((totalSeconds = (startMillis + durationMillis - System.currentTimeMillis()) / 1000L) <= 0L) {
            return "";
        }
        long days = 0L;
        long hours = 0L;
        long minutes = totalSeconds / 60L;
        long seconds = totalSeconds;
        if (totalSeconds >= 86400L) {
            days = totalSeconds / 86400L;
            hours = totalSeconds % 86400L / 3600L;
        }
        else if (totalSeconds >= 3600L) {
            hours = totalSeconds / 3600L;
            minutes = totalSeconds % 3600L / 60L;
        }
        else if (totalSeconds >= 60L) {
            seconds = totalSeconds % 60L;
        }
        if (days > 0L) {
            if (days >= 10L) {
                if (hours < 1L) {
                    return days + "d";
                }
                if (hours < 10L) {
                    return days + "d0" + hours + "h";
                }
                return days + "d" + hours + "h";
            }
            else {
                if (days >= 10L) {
                    return "";
                }
                if (hours < 1L) {
                    return days + "d";
                }
                if (hours < 10L) {
                    return days + "d0" + hours + "h";
                }
                return days + "d" + hours + "h";
            }
        }
        else if (hours > 0L) {
            if (hours >= 10L) {
                if (minutes < 1L) {
                    return hours + "h";
                }
                if (minutes < 10L) {
                    return hours + "h0" + minutes + "m";
                }
                return hours + "h" + minutes + "m";
            }
            else {
                if (hours >= 10L) {
                    return "";
                }
                if (minutes < 1L) {
                    return hours + "h";
                }
                if (minutes < 10L) {
                    return hours + "h0" + minutes + "m";
                }
                return hours + "h" + minutes + "m";
            }
        }
        else if (minutes > 0L) {
            if (minutes >= 10L) {
                if (seconds >= 10L) {
                    return minutes + "m" + seconds + "s";
                }
                if (seconds >= 10L) {
                    return "";
                }
                return minutes + "m0" + seconds + "s";
            }
            else {
                if (minutes >= 10L) {
                    return "";
                }
                if (seconds >= 10L) {
                    return minutes + "m" + seconds + "s";
                }
                if (seconds >= 10L) {
                    return "";
                }
                return minutes + "m0" + seconds + "s";
            }
        }
        else {
            if (seconds < 10L) {
                return "0" + seconds + "s";
            }
            return seconds + "s";
        }
    }
    
    /**
     * Uses the String class's getResourceAsStream, so a path beginning with "/" is read from the
     * classpath root; returns null if the resource is absent.
     */
    public static DataInputStream openResource(final String path) {
        DataInputStream dataInputStream = null;
        final InputStream resourceAsStream;
        if ((resourceAsStream = "".getClass().getResourceAsStream(path)) != null) {
            dataInputStream = new DataInputStream(resourceAsStream);
        }
        return dataInputStream;
    }
    
    /**
     * Both edges are inclusive: x 0 with width 10 accepts pointX 0 through 10.
     */
    public static boolean inRect(final int x, final int y, final int width, final int height, final int pointX, final int pointY) {
        return pointX >= x && pointX <= x + width && pointY >= y && pointY <= y + height;
    }
    
    /**
     * The same Newton square root as distance, for an already squared value; 0 or negative input
     * gives 0, and 25 gives 5.
     */
    public static int isqrt(final int value) {
        if (value <= 0) {
            return 0;
        }
        int next;
        for (int estimate = (value + 1) / 2; Math.abs(estimate - (next = estimate / 2 + value / (estimate << 1))) > 1; estimate = next) {}
        return next;
    }
    
    public static Calendar getGmt7Calendar() {
        return Calendar.getInstance(TimeZone.getTimeZone("GMT+7"));
    }
    
    /**
     * Afterwards sin, cos, angleOf and the random helpers throw NullPointerException until
     * initTables and buildCosTables run again.
     */
    public static void release() {
        sineTable = null;
        cosTable = null;
        tanTable = null;
        MathUtil.random = null;
    }
    
    
    static {
        // Runs at class load, so sineTable and random exist before first use; cosTable and
        // tanTable still wait for buildCosTables.
        Static.regClass(56);
        initClass();
    }
    
    public static void initClass() {
        Init.load(42);
        initTables();
    }
    
    
    public static void clear()
    {
        sineTable = null;
        cosTable = null;
        tanTable = null;
        MathUtil.random = null;
    }//end method
}//end class
