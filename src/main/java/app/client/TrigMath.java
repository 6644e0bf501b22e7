/*
 * Integer helpers for a game client. They cover degree-based trigonometry from tables scaled by
 * 1024, integer square roots and distances, random numbers, string splitting, countdown text,
 * resource opening and clip resets. initTables runs when the class loads and fills the sine table
 * and the Random. cos and atan2 also need initDerivedTables to have run after it. release and
 * clears null every table and the Random, after which the table and random methods fail with
 * NullPointerException until the tables are rebuilt.
 */
package app.client;

import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Calendar;
import java.util.Random;
import java.util.TimeZone;

public final class TrigMath {
    // Sine of 0..90 degrees, scaled by 1024
    private static short[] sinTable;
    /**
     * Cosine of 0..90 degrees scaled by 1024, built by initDerivedTables.
     */
    private static short[] cosTable;
    // Tangent of 0..90 degrees, scaled by 1024
    private static int[] tanTable;
    /**
     * Shared generator used by randomRange and randomInt.
     */
    public static Random random;

    public static void initTables() {
        sinTable = new short[]{0, 18, 36, 54, 71, 89, 107, 125, 143, 160,
                               178, 195, 213, 230, 248, 265, 282, 299, 316, 333,
                               350, 367, 384, 400, 416, 433, 449, 465, 481, 496,
                               512, 527, 543, 558, 573, 587, 602, 616, 630, 644,
                               658, 672, 685, 698, 711, 724, 737, 749, 761, 773,
                               784, 796, 807, 818, 828, 839, 849, 859, 868, 878,
                               887, 896, 904, 912, 920, 928, 935, 943, 949, 956,
                               962, 968, 974, 979, 984, 989, 994, 998, 1002, 1005,
                               1008, 1011, 1014, 1016, 1018, 1020, 1022, 1023, 1023, 1024, 1024};
        random = new Random();
    }

    /**
     * Builds the cosine and tangent tables from the sine table, so it must follow initTables.
     */
    public static void initDerivedTables() {
        int i = 0;

        cosTable = new short[91];
        tanTable = new int[91];
        for (; i <= 90; ++i) {
            cosTable[i] = sinTable[90 - i];
            if (cosTable[i] == 0) {
                // At 90 degrees the cosine is zero, and the largest int stands in for an infinite
                // tangent. This guarantees atan2's scan stops by index 90.
                tanTable[i] = Integer.MAX_VALUE;
            } else {
                // Shifting the sine by 10 before dividing keeps the ratio scaled by 1024; at 45
                // degrees, 724*1024/724 = 1024.
                tanTable[i] = (sinTable[i] << 10) / cosTable[i];
            }
        }
    }

    /**
     * Folds any quadrant onto the 0..90 table; the result lies in −1024..1024. normalizeAngle
     * corrects a single wrap only, so inputs should lie in −360..719.
     */
    public static final int sin(int x) {
        x = normalizeAngle(x);
        if (x >= 0 && x < 90) {
            return sinTable[x];
        } else if (x >= 90 && x < 180) {
            return sinTable[180 - x];
        } else if (x >= 180 && x < 270) {
            return -sinTable[x - 180];
        } else {
            return -sinTable[360 - x];
        }
    }

    /**
     * Same quadrant folding as sin, with cosine signs: negative in the second and third quadrants.
     */
    public static final int cos(int x) {
        x = normalizeAngle(x);
        if (x >= 0 && x < 90) {
            return cosTable[x];
        } else if (x >= 90 && x < 180) {
            return -cosTable[180 - x];
        } else if (x >= 180 && x < 270) {
            return -cosTable[x - 180];
        } else {
            return cosTable[360 - x];
        }
    }

    /**
     * Returns degrees 0..359 for the direction of the vector, with x as the horizontal and y as
     * the vertical component. Example: x −10, y 10 gives ratio 1024, first reached at 45, and the
     * second-quadrant rule gives 135.
     */
    public static final int atan2(int x, int y) {
        if (x != 0) {
            int tan = Math.abs((y << 10) / x);
            int i = 0;

            // First angle whose tangent reaches the ratio; 0 if none does
            int ret = 0;
            for (; i <= 90; ++i) {
                if (tanTable[i] >= tan) {
                    ret = i;
                    break;
                }
            }

            // The table scan gives the angle in the first quadrant; these rules move it to the
            // quadrant set by the signs of x and y.
            if (y >= 0 && x < 0) {
                ret = 180 - ret;
            }

            if (y < 0 && x < 0) {
                ret += 180;
            }

            if (y < 0 && x >= 0) {
                return 360 - ret;
            }

            return ret;
        } else {
            // A zero x gives 270 for y zero as well as for negative y.
            return y > 0 ? 90 : 270;
        }
    }

    /**
     * Adds or subtracts 360 once, mapping −360..719 onto 0..359.
     */
    public static final int normalizeAngle(int x) {
        if (x >= 360) {
            x -= 360;
        }

        if (x < 0) {
            x += 360;
        }

        return x;
    }

    /**
     * Returns start inclusive to end exclusive; Random.nextInt throws IllegalArgumentException
     * unless end > start.
     */
    public static int randomRange(int start, int end) {
        return start + random.nextInt(end - start);
    }

    /**
     * The sum of squares must fit in an int. The result comes from Newton steps and may differ
     * from the true root by one.
     */
    public static int distance(int x1, int y1, int x2, int y2) {
        int dist = (x1 - x2) * (x1 - x2) + (y1 - y2) * (y1 - y2);
        int root;
        int result;

        if (dist <= 0) {
            return 0;
        }

        // Example: dist 25 starts at 13, then steps to 6, then 5. The change of 1 stops the loop
        // and returns 5.
        root = (dist + 1) / 2;

        // Integer Newton iteration for the square root
        do {
            result = root;
            root = root / 2 + dist / (root << 1);
        } while (Math.abs(result - root) > 1);

        return root;
    }

    public static int randomInt(int max) {
        return random.nextInt(max);
    }

    /**
     * Returns the negated value for zero and negative input.
     */
    public static int abs(int value) {
        if (value > 0) {
            return value;
        }

        return -value;
    }

    /**
     * Moves the origin back to the screen corner and clips to the whole screen, undoing
     * ScrollPhysics.draw.
     */
    public static void resetClip(GameGraphics g) {
        g.translate(-g.getTranslateX(), -g.getTranslateY());
        g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
    }

    /**
     * Recursion finds the pieces from right to left. The innermost call sizes the array to the
     * number of pieces and each level fills its own slot. Example: ("a,b,c", ",", 0) gives
     * ["a","b","c"]. Call with count 0; input without the delimiter gives a one-element array.
     */
    public static String[] splitString(String input, String delimiter, int count) {
        String[] result;
        int index = input.indexOf(delimiter);

        if (index >= 0) {
            result = splitString(input.substring(index + delimiter.length()), delimiter, count + 1);
        } else {
            result = new String[count + 1];
            index = input.length();
        }

        result[count] = input.substring(0, index);
        return result;
    }

    /**
     * Time left is endTime plus offset minus the current clock, in milliseconds, truncated to
     * whole seconds. Only the two largest units are shown. The smaller unit is zero-padded, and
     * dropped when it is zero for days and hours.
     */
    public static String formatCountdown(long endTime, int offset) {
        String result = "";
        long remaining = (endTime + offset - System.currentTimeMillis()) / 1000L;

        if (remaining <= 0L) {
            return "";
        }

        long days = 0L;
        long hours = 0L;
        // Starts as total minutes and total seconds; the branches below replace them with
        // remainders where a larger unit exists.
        long minutes = remaining / 60L;
        long seconds = remaining;

        // Examples: 90061 s gives 1 day and 1 hour, "1d01h". 3725 s gives 1 hour and 2 minutes,
        // "1h02m". 125 s gives "2m05s".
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
                if (hours < 1L) {
                    result = result + days + "d";
                } else if (hours < 10L) {
                    result = result + days + "d0" + hours + "h";
                } else {
                    result = result + days + "d" + hours + "h";
                }
            } else if (days < 10L) {
                if (hours < 1L) {
                    result = result + days + "d";
                } else if (hours < 10L) {
                    result = result + days + "d0" + hours + "h";
                } else {
                    result = result + days + "d" + hours + "h";
                }
            }
        } else if (hours > 0L) {
            if (hours >= 10L) {
                if (minutes < 1L) {
                    result = result + hours + "h";
                } else if (minutes < 10L) {
                    result = result + hours + "h0" + minutes + "m";
                } else {
                    result = result + hours + "h" + minutes + "m";
                }
            } else if (hours < 10L) {
                if (minutes < 1L) {
                    result = result + hours + "h";
                } else if (minutes < 10L) {
                    result = result + hours + "h0" + minutes + "m";
                } else {
                    result = result + hours + "h" + minutes + "m";
                }
            }
        } else if (minutes > 0L) {
            if (minutes >= 10L) {
                if (seconds >= 10L) {
                    result = result + minutes + "m" + seconds + "s";
                } else if (seconds < 10L) {
                    result = result + minutes + "m0" + seconds + "s";
                }
            } else if (minutes < 10L) {
                if (seconds >= 10L) {
                    result = result + minutes + "m" + seconds + "s";
                } else if (seconds < 10L) {
                    result = result + minutes + "m0" + seconds + "s";
                }
            }
        } else {
            // Under a minute only seconds are shown, padded to two digits: 7 gives "07s" and 45
            // gives "45s".
            if (seconds < 10L) {
                result = result + "0" + seconds + "s";
            } else {
                result = result + seconds + "s";
            }
        }

        return result;
    }

    /**
     * Resolves the path through String's class, so a path without a leading slash is looked up
     * relative to java.lang. Returns null when the resource is not found.
     */
    public static DataInputStream openResource(String path) {
        DataInputStream stream = null;
        InputStream in = "".getClass().getResourceAsStream(path);

        if (in != null) {
            stream = new DataInputStream(in);
        }

        return stream;
    }

    /**
     * Both edges are inclusive, so the hit area is rw+1 by rh+1 pixels.
     */
    public static boolean pointInRect(int rx, int ry, int rw, int rh, int px, int py) {
        return px >= rx && px <= rx + rw && py >= ry && py <= ry + rh;
    }

    /**
     * Newton iteration that stops once a step changes by at most one. Example: 100 steps 50, 26,
     * 14, 10, 10 and returns 10.
     */
    public static int sqrt(int n) {
        if (n <= 0) {
            return 0;
        }

        int root = (n + 1) / 2;

        while (true) {
            int next = root / 2 + n / (root << 1);
            if (Math.abs(root - next) <= 1) {
                return next;
            }

            root = next;
        }
    }

    /**
     * Calendar fixed to the GMT+7 zone, whatever the device's own zone.
     */
    public static Calendar getCalendar() {
        return Calendar.getInstance(TimeZone.getTimeZone("GMT+7"));
    }

    /**
     * Same effect as clears; sin, cos, atan2 and the random methods need initTables, and
     * initDerivedTables where used, before further calls.
     */
    public static void release() {
        sinTable = null;
        cosTable = null;
        tanTable = null;
        random = null;
    }

    static {
        // Runs at class load, so the sine table and Random exist on first use; the derived tables
        // do not.
        Static.regClass(56);
        cinitclone();
    }

    public static void cinitclone() {
        InitTrace.mark(42);
        initTables();
    }

    public static void clears() {
        sinTable = null;
        cosTable = null;
        tanTable = null;
        random = null;
    }
}
