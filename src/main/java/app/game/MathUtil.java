/*
 * Provides integer trigonometry on whole degrees, integer square roots, random numbers, string
 * splitting, countdown text and small graphics and resource helpers. initTables fills a per-degree
 * sine table for 0..90 that peaks at 1024 at index 90. buildDerivedTables derives the cosine and
 * tangent tables from it, and sin, cos and atan2 fold every quadrant back onto those 91 entries.
 * The static initializer runs only initTables, so buildDerivedTables must run before cos or atan2.
 * releaseTables and clears drop the tables and the Random.
 */
package app.game;

import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Calendar;
import java.util.Random;
import java.util.TimeZone;

public final class MathUtil {

    private static short[] sinTable;
    /**
     * cosTable[i] equals sinTable[90 - i]; it stays null until buildDerivedTables runs.
     */
    private static short[] cosTable;
    /**
     * Tangent per degree, scaled by 1024 as (sin << 10) / cos; entry 90 holds Integer.MAX_VALUE,
     * so atan2's search always stops by index 90.
     */
    private static int[] tanTable;
    /**
     * Shared generator behind randomRange and randomInt; initTables sets it.
     */
    public static Random random;

    public static void initTables() {
        sinTable = new short[]{
            0, 18, 36, 54, 71, 89, 107, 125, 143, 160, 178, 195, 213, 230, 248, 265,
            282, 299, 316, 333, 350, 367, 384, 400, 416, 433, 449, 465, 481,
            496, 512, 527, 543, 558, 573, 587, 602, 616, 630, 644, 658, 672,
            685, 698, 711, 724, 737, 749, 761, 773, 784, 796, 807, 818, 828,
            839, 849, 859, 868, 878, 887, 896, 904, 912, 920, 928, 935, 943,
            949, 956, 962, 968, 974, 979, 984, 989, 994, 998, 1002, 1005, 
            1008, 1011, 1014, 1016, 1018, 1020, 1022, 1023, 1023, 1024, 1024
        };
        random = new Random();
    }

    /**
     * Needs sinTable from initTables. Example: cosTable[45] = sinTable[45] = 724, so tanTable[45]
     * = (724 << 10) / 724 = 1024.
     */
    public static void buildDerivedTables() {
        cosTable = new short[91];
        tanTable = new int[91];
        for (int i = 0; i <= 90; ++i) {
            cosTable[i] = sinTable[90 - i];
            // Only i = 90 has a zero cosine (sinTable[0]), and the sentinel keeps that case from
            // dividing by zero.
            if (cosTable[i] == 0) {
                tanTable[i] = Integer.MAX_VALUE;
            } else {
                tanTable[i] = (sinTable[i] << 10) / cosTable[i];
            }
        }
    }

    /**
     * Folds the angle onto 0..90 by symmetry and negates it in the lower half. Example: sin(100)
     * reads sinTable[80] = 1008, and sin(200) returns -sinTable[20] = -350.
     */
    public static final int sin(int angle) {
        int normalized = normalizeAngle(angle);
        if (normalized >= 0 && normalized < 90) {
            return sinTable[normalized];
        }
        if (normalized >= 90 && normalized < 180) {
            return sinTable[180 - normalized];
        }
        if (normalized >= 180 && normalized < 270) {
            return -sinTable[normalized - 180];
        }
        return -sinTable[360 - normalized];
    }

    /**
     * Uses the same folding as sin, but negates in the middle two quadrants. Example: cos(120) =
     * -cosTable[60] = -512, and cos(300) = cosTable[60] = 512.
     */
    public static final int cos(int angle) {
        int normalized = normalizeAngle(angle);
        if (normalized >= 0 && normalized < 90) {
            return cosTable[normalized];
        }
        if (normalized >= 90 && normalized < 180) {
            return -cosTable[180 - normalized];
        }
        if (normalized >= 180 && normalized < 270) {
            return -cosTable[normalized - 180];
        }
        return cosTable[360 - normalized];
    }

    /**
     * Returns the direction of (dx, dy) in degrees 0..359. The first-quadrant angle is the
     * smallest degree whose tangent reaches |dy * 1024 / dx|, and the signs then mirror it.
     * Example: dx = dy = 100 gives ratio 1024; tanTable[44] = 987 < 1024 <= tanTable[45], so the
     * result is 45. (-100, 100) gives 135, (-100, -100) gives 225 and (100, -100) gives 315.
     */
    public static final int atan2(int dx, int dy) {
        int angle = 0;
        // When dx is 0 the table is skipped: dy > 0 gives 90, and any other dy, including 0, gives
        // 270.
        if (dx != 0) {
            int ratio = Math.abs((dy << 10) / dx);
            for (int i = 0; i <= 90; ++i) {
                if (tanTable[i] >= ratio) {
                    angle = i;
                    break;
                }
            }
            if (dy >= 0 && dx < 0) {
                angle = 180 - angle;
            }
            if (dy < 0 && dx < 0) {
                angle += 180;
            }
            if (dy < 0 && dx >= 0) {
                return 360 - angle;
            }
            return angle;
        }
        if (dy > 0) {
            return 90;
        }
        return 270;
    }

    /**
     * Applies at most one correction of 360, so only inputs from -360 to 719 land in 0..359.
     * Example: 400 becomes 40 and -30 becomes 330.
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
     * Result runs from min inclusive to max exclusive; Random.nextInt rejects a bound of zero or
     * less, so max must exceed min.
     */
    public static int randomRange(int min, int max) {
        return min + random.nextInt(max - min);
    }

    /**
     * The squared distance fits in an int while both coordinate gaps stay within 32767. Example:
     * (0,0) to (3,4) gives 25, then the guesses 13, 6 and 5; the loop stops because 6 and 5 differ
     * by one.
     */
    public static int distance(int x1, int y1, int x2, int y2) {
        int dist2 = (x1 - x2) * (x1 - x2) + (y1 - y2) * (y1 - y2);
        // Equal points return here, because a guess of 0 would divide by zero in the loop.
        if (dist2 <= 0) {
            return 0;
        }
        // Approximate integer square root by Newton iteration
        int guess = (dist2 + 1) / 2;
        int prev;
        // The loop ends once two guesses differ by at most one, so the result can be one away from
        // the exact floor root.
        do {
            prev = guess;
            guess = guess / 2 + dist2 / (guess << 1);
        } while (Math.abs(prev - guess) > 1);
        return guess;
    }

    public static int randomInt(int bound) {
        return random.nextInt(bound);
    }

    /**
     * Zero and negative values take the negation; Integer.MIN_VALUE negates to itself.
     */
    public static int abs(int val) {
        if (val > 0) {
            return val;
        }
        return -val;
    }

    /**
     * Cancels the translation g currently has, then clips to the GameCanvas width and height from
     * the origin.
     */
    public static void centerOnScreen(GraphicsContext g) {
        g.translate(-g.getTranslateX(), -g.getTranslateY());
        g.clipRect(0, 0, GameCanvas.width, GameCanvas.height);
    }

    /**
     * Recurses once per delimiter found. The deepest call allocates an array of index + 1 slots,
     * and each call fills its own slot on the way back. With index 0, "a,b,,c" yields four pieces
     * with an empty third one. A starting index above 0 leaves the earlier slots null.
     */
    public static String[] split(String input, String delim, int index) {
        int pos = input.indexOf(delim);
        String[] result;
        if (pos >= 0) {
            result = split(input.substring(pos + delim.length()), delim, index + 1);
        } else {
            result = new String[index + 1];
            pos = input.length();
        }
        result[index] = input.substring(0, pos);
        return result;
    }

    public static String formatCountdown(long endTime, int offset) {
        String result = "";
        long days = 0L;
        long hours = 0L;
        long minutes = 0L;
        long seconds = 0L;
        // Time left in whole seconds; a past deadline gives an empty string.
        long remaining = (endTime + offset - System.currentTimeMillis()) / 1000L;
        if (remaining <= 0L) {
            return "";
        }
        // minutes and seconds start as whole totals, and only the branch that matches replaces one
        // of them. Example: 3725 s takes the hours branch, giving hours 1 and minutes 125 / 60 =
        // 2, which prints "1h02m".
        minutes = remaining / 60L;
        seconds = remaining;
        if (remaining >= 86400L) {
            days = remaining / 86400L;
            hours = remaining % 86400L / 3600L;
        } else if (remaining >= 3600L) {
            hours = remaining / 3600L;
            minutes = remaining % 3600L / 60L;
        } else if (remaining >= 60L) {
            seconds = remaining % 60L;
        } else {
            seconds = remaining;
        }
        // The smaller unit is padded to two digits and dropped when it is zero. 90061 s gives
        // "1d01h", and exactly 86400 s gives "1d".
        if (days > 0L) {
            if (days >= 10L) {
                result = hours < 1L ? days + "d"
                        : hours < 10L ? days + "d0" + hours + "h" : days + "d" + hours + "h";
            } else if (days < 10L) {
                result = hours < 1L ? days + "d"
                        : hours < 10L ? days + "d0" + hours + "h" : days + "d" + hours + "h";
            }
        } else if (hours > 0L) {
            if (hours >= 10L) {
                result = minutes < 1L ? hours + "h"
                        : minutes < 10L ? hours + "h0" + minutes + "m" : hours + "h" + minutes + "m";
            } else if (hours < 10L) {
                result = minutes < 1L ? hours + "h"
                        : minutes < 10L ? hours + "h0" + minutes + "m" : hours + "h" + minutes + "m";
            }
        } else if (minutes > 0L) {
            // Seconds are always printed here: 605 s gives "10m05s".
            if (minutes >= 10L) {
                if (seconds >= 10L) {
                    result = minutes + "m" + seconds + "s";
                } else if (seconds < 10L) {
                    result = minutes + "m0" + seconds + "s";
                }
            } else if (minutes < 10L) {
                if (seconds >= 10L) {
                    result = minutes + "m" + seconds + "s";
                } else if (seconds < 10L) {
                    result = minutes + "m0" + seconds + "s";
                }
            }
        } else {
            // Under a minute, 7 s gives "07s".
            result = seconds < 10L ? "0" + seconds + "s" : seconds + "s";
        }
        return result;
    }

    /**
     * Returns null when the resource is missing; a path without a leading slash resolves against
     * this class's package. Closing the stream is left to the caller.
     */
    public static DataInputStream openResource(String path) {
        DataInputStream stream = null;
        InputStream is;
        if ((is = MathUtil.class.getResourceAsStream(path)) != null) {
            stream = new DataInputStream(is);
        }
        return stream;
    }

    /**
     * Both edges are inclusive, so x = 10 with width = 5 accepts pointX values 10 through 15.
     */
    public static boolean inRect(int x, int y, int width, int height, int pointX, int pointY) {
        return pointX >= x && pointX <= x + width && pointY >= y && pointY <= y + height;
    }

    public static int sqrt(int n) {
        int guess;
        int next;
        if (n <= 0) {
            return 0;
        }
        for (guess = (n + 1) / 2; (next = guess / 2 + n / (guess << 1)) != guess; guess = next) {
            if (Math.abs(guess - next) <= 1) {
                return next;
            }
        }
        return next;
    }

    public static Calendar gmtCalendar() {
        return Calendar.getInstance(TimeZone.getTimeZone("GMT+7"));
    }

    /**
     * Afterwards sin and the random helpers need initTables again, and cos and atan2 also need
     * buildDerivedTables.
     */
    public static void releaseTables() {
        sinTable = null;
        cosTable = null;
        tanTable = null;
        random = null;
    }

    public static void clears() {
        sinTable = null;
        cosTable = null;
        tanTable = null;
        random = null;
    }

    static {
        // cinitclone refills sinTable and random but leaves cosTable and tanTable unbuilt.
        Static.regClass(56);
        cinitclone();
    }

    public static void cinitclone() {
        Registry.register(42);
        initTables();
    }
}
