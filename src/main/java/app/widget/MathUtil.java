/*
 * Integer fixed-point trigonometry plus small helpers for random numbers, distances, string
 * splitting, countdown text, resource loading and hit tests. Angles are whole degrees and trig
 * results are scaled by 1024, so sin(30) gives 512. initSineTable builds the first-quadrant sine
 * table and the Random. initTables must run after it to derive the cosine and tangent tables that
 * cos and atan2 read. sin and cos reflect that quarter wave into all four quadrants, and release
 * or clears drop every table, so the init methods must run again before further use.
 */
package app.widget;

import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Calendar;
import java.util.Random;
import java.util.TimeZone;

public final class MathUtil {
    // sin(0..90 degrees), scaled by 1024
    private static short[] sineTable;
    /**
     * cosTable[c] is sineTable[90 - c], filled by initTables.
     */
    private static short[] cosTable;
    // tan(0..90 degrees), scaled by 1024
    private static int[] tangentTable;
    /**
     * Shared generator for randomRange and randomInt; null until initSineTable runs.
     */
    public static Random random;

    static {
        Static.regClass(56);
        initClass();
    }

    public static void initSineTable() {
        int[] i = new int[]{0, 18, 36, 54, 71, 89, 107, 125, 143, 160, 178, 195, 213, 230, 248, 265, 282, 299, 316, 333, 350, 367, 384, 400, 416, 433, 449, 465, 481, 496, 512, 527, 543, 558, 573, 587, 602, 616, 630, 644, 658, 672, 685, 698, 711, 724, 737, 749, 761, 773, 784, 796, 807, 818, 828, 839, 849, 859, 868, 878, 887, 896, 904, 912, 920, 928, 935, 943, 949, 956, 962, 968, 974, 979, 984, 989, 994, 998, 1002, 1005, 1008, 1011, 1014, 1016, 1018, 1020, 1022, 1023, 1023, 1024, 1024};
        // One entry per whole degree from 0 to 90 inclusive; every value fits in a short since the
        // largest is 1024.
        MathUtil.sineTable = new short[i.length];
        int v = 0;
        while (v < MathUtil.sineTable.length) {
            MathUtil.sineTable[v] = (short) i[v];
            v++;
        }
        MathUtil.random = new Random();
    }

    public static void initTables() {
        // 91 entries to match sineTable; reading sineTable[90 - c] mirrors sine into cosine.
        MathUtil.cosTable = new short[91];
        MathUtil.tangentTable = new int[91];
        int c = 0;
        while (c <= 90) {
            MathUtil.cosTable[c] = MathUtil.sineTable[90 - c];
            // At 90 degrees the cosine is sineTable[0], which is zero, so the tangent is pinned to
            // Integer.MAX_VALUE instead of dividing by zero.
            if (MathUtil.cosTable[c] == 0) {
                MathUtil.tangentTable[c] = 0x7FFFFFFF;
            } else {
                // Keeps the 1024 scale: at 45 degrees both entries are 724, giving (724 << 10) /
                // 724 = 1024.
                MathUtil.tangentTable[c] = (MathUtil.sineTable[c] << 10) / MathUtil.cosTable[c];
            }
            c++;
        }
    }

    public static final int sin(int angle) {
        // normalizeAngle wraps only once, so the angle must lie in -360..719 to index the tables.
        int a = MathUtil.normalizeAngle(angle);
        if (a < 0 || a >= 90) {
            // 90..179 reads sineTable[180 - a], 180..269 negates sineTable[a - 180], and 270..359
            // negates sineTable[360 - a]; for example sin(210) is -sineTable[30] = -512.
            return a < 90 || a >= 180 ? a < 180 || a >= 270 ? -MathUtil.sineTable[360 - a] : -MathUtil.sineTable[a - 180] : MathUtil.sineTable[180 - a];
        }
        return MathUtil.sineTable[a];
    }

    public static final int cos(int angle) {
        int a = MathUtil.normalizeAngle(angle);
        if (a < 0 || a >= 90) {
            // Positive in 270..359 via cosTable[360 - a] and negative in 90..269; for example
            // cos(120) is -cosTable[60] = -sineTable[30] = -512.
            return a < 90 || a >= 180 ? a < 180 || a >= 270 ? (int) MathUtil.cosTable[360 - a] : -MathUtil.cosTable[a - 180] : -MathUtil.cosTable[180 - a];
        }
        return MathUtil.cosTable[a];
    }

    /**
     * Returns whole degrees in 0..359 for the point (x, y), with x given first. It takes |y / x|
     * scaled by 1024 and scans tangentTable for the first degree whose tangent reaches it, then
     * maps that angle by the signs of x and y. Example: x = -10, y = 10 gives ratio 1024, first
     * match 45, and the result is 180 - 45 = 135.
     */
    public static final int atan2(int x, int y) {
        if (x != 0) {
            int a2 = Math.abs((y << 10) / x);
            int closest = 0;
            int i = 0;
            while (true) {
                if (i > 90) {
                    i = closest;
                    break;
                } else if (MathUtil.tangentTable[i] >= a2) {
                    break;
                } else {
                    i++;
                }
            }
            int angle = i;
            if (y >= 0 && x < 0) {
                angle = 180 - angle;
            }
            if (y < 0 && x < 0) {
                angle += 180;
            }
            // Positive x with negative y mirrors into the fourth quadrant as 360 - angle.
            return (y >= 0 || x < 0) ? angle : 360 - angle;
        }
        // On the y axis the ratio is undefined, so positive y gives 90 and zero or negative y
        // gives 270.
        if (y > 0) {
            return 90;
        }
        return 270;
    }

    public static final int normalizeAngle(int i) {
        if (i >= 360) {
            i -= 360;
        }
        return i < 0 ? i + 360 : i;
    }

    /**
     * min is inclusive and max exclusive; Random.nextInt throws IllegalArgumentException unless
     * max is greater than min.
     */
    public static int randomRange(int min, int max) {
        return MathUtil.random.nextInt(max - min) + min;
    }

    /**
     * Squares the deltas, then runs a halving Newton iteration for the root until two guesses
     * differ by at most 1. Example: (0,0) to (3,4) gives d = 25, then guesses 13, 6 and 5, and
     * returns 5.
     */
    public static int distance(int x1, int y1, int x2, int y2) {
        int d = ((x1 - x2) * (x1 - x2)) + ((y1 - y2) * (y1 - y2));
        if (d <= 0) {
            return 0;
        }
        int x = (d + 1) / 2;
        int last;
        do {
            last = x;
            // x / 2 + d / (2x) is the integer form of averaging x with d / x.
            x = (x / 2) + (d / (x << 1));
        } while (Math.abs(last - x) > 1);
        return x;
    }

    public static int randomInt(int max) {
        return MathUtil.random.nextInt(max);
    }

    /**
     * Integer.MIN_VALUE has no positive counterpart and comes back unchanged.
     */
    public static int abs(int v) {
        return v > 0 ? v : -v;
    }

    public static void setClipToScreen(Graphics g) {
        g.translate(-g.getTranslateX(), -g.getTranslateY());
        g.setClip(0, 0, PointerState.screenWidth, PointerState.screenHeight);
    }

    /**
     * Each call takes the text before the first separator and recurses on the rest with
     * initialTokens + 1. The last call finds no separator and allocates the array at the full
     * token count. Each level fills its own slot on return. Pass 0 from outside, since a larger
     * value leaves leading slots null. Example: ("a,b,c", ",", 0) gives {"a","b","c"}, and a
     * trailing separator adds a final empty token.
     */
    public static String[] split(String str, String s, int initialTokens) {
        int i = str.indexOf(s);
        String[] tokens;
        if (i >= 0) {
            tokens = MathUtil.split(str.substring(i + s.length()), s, initialTokens + 1);
        } else {
            tokens = new String[initialTokens + 1];
            i = str.length();
        }
        tokens[initialTokens] = str.substring(0, i);
        return tokens;
    }

    /**
     * offset is added in milliseconds, and the result is empty once that moment has passed.
     * Otherwise it prints the two largest units with the second zero-padded: 90061 s gives
     * "1d01h", 125 s gives "2m05s" and 7 s gives "07s". After days or hours a zero second unit is
     * dropped, as in "3d".
     */
    public static String formatTimeLeft(long timestamp, int offset) {
        String tl = "";
        long diff = ((timestamp + offset) - System.currentTimeMillis()) / 1000;
        if (diff <= 0) {
            return tl;
        }
        long days = 0;
        long hours = 0;
        long minutes = diff / 60;
        long seconds = diff;
        // Each range sets only the pair it prints: days with hours, hours with minutes, or minutes
        // with seconds; under a minute, seconds stays the whole diff.
        if (diff >= 86400) {
            days = diff / 86400;
            hours = (diff % 86400) / 3600;
        } else if (diff >= 3600) {
            hours = diff / 3600;
            minutes = (diff % 3600) / 60;
        } else if (diff >= 60) {
            seconds = diff % 60;
        }
        if (days > 0) {
            if (days >= 10) {
                return hours < 1 ? days + "d" : hours < 10 ? days + "d0" + hours + "h" : days + "d" + hours + "h";
            } else if (days >= 10) {
                return tl;
            }
            return hours < 1 ? days + "d" : hours < 10 ? days + "d0" + hours + "h" : days + "d" + hours + "h";
        }
        if (hours > 0) {
            if (hours >= 10) {
                return minutes < 1 ? hours + "h" : minutes < 10 ? hours + "h0" + minutes + "m" : hours + "h" + minutes + "m";
            } else if (hours >= 10) {
                return tl;
            }
            return minutes < 1 ? hours + "h" : minutes < 10 ? hours + "h0" + minutes + "m" : hours + "h" + minutes + "m";
        }
        if (minutes > 0) {
            if (minutes >= 10) {
                if (seconds >= 10) {
                    return minutes + "m" + seconds + "s";
                } else if (seconds >= 10) {
                    return tl;
                }
                return minutes + "m0" + seconds + "s";
            } else if (minutes >= 10) {
                return tl;
            }
            if (seconds >= 10) {
                return minutes + "m" + seconds + "s";
            } else if (seconds >= 10) {
                return tl;
            }
            return minutes + "m0" + seconds + "s";
        }
        return seconds < 10 ? "0" + seconds + "s" : seconds + "s";
    }

    /**
     * Wraps a classpath resource, or returns null when none is found. Lookup goes through String's
     * class, so by Class.getResourceAsStream rules a name without a leading slash resolves inside
     * java.lang.
     */
    public static DataInputStream openResource(String name) {
        DataInputStream dis = null;
        InputStream stream = "".getClass().getResourceAsStream(name);
        if (stream != null) {
            dis = new DataInputStream(stream);
        }
        return dis;
    }

    /**
     * Edges are inclusive, so the hit area spans width + 1 by height + 1 pixels.
     */
    public static boolean inRect(int x, int y, int width, int height, int px, int py) {
        return px >= x && px <= x + width && py >= y && py <= y + height;
    }

    /**
     * Same iteration as distance, returning the newer guess; 100 gives guesses 50, 26, 14, 10 and
     * 10, then returns 10.
     */
    public static int sqrt(int d) {
            if (d <= 0) {
                    return 0;
            }
            int x = (d + 1) / 2;
            while (true) {
                    int next = (x / 2) + (d / (x << 1));
                    if (Math.abs(x - next) <= 1) {
                            return next;
                    }
                    x = next;
            }
    }

    public static Calendar getGmtPlus7Calendar() {
        return Calendar.getInstance(TimeZone.getTimeZone("GMT+7"));
    }

    /**
     * sin, cos, atan2 and the random helpers need initSineTable and initTables again after this.
     */
    public static void release() {
        sineTable = null;
        cosTable = null;
        tangentTable = null;
        random = null;
    }

    /**
     * Runs from the static block, so sineTable and random exist at first use; cosTable and
     * tangentTable still need initTables.
     */
    public static void initClass() {
        ClassInit.run(42);
        MathUtil.initSineTable();
    }

    public static void clears() {
        sineTable = null;
        cosTable = null;
        tangentTable = null;
        random = null;
    }
}
