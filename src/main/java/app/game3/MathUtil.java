/*
 * Integer trigonometry and general helpers for the game: angles are whole degrees, and sine,
 * cosine and tangent are read from tables scaled by 1024, alongside random numbers, integer square
 * roots, string splitting, countdown text, resource loading and a fixed-zone calendar. Class
 * loading builds only the sine table and the Random. buildTanTables must run afterwards before cos
 * or atan2 are used, since it derives both the cosine and the tangent tables from the sine table.
 * releaseTables and clears drop every table and the Random, after which the table and random
 * methods fail until initTables runs again.
 */
package app.game3;

import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Calendar;
import java.util.Random;
import java.util.TimeZone;

public final class MathUtil {
    // sine of 0..90 degrees, scaled by 1024
    private static short[] sineTable;
    /**
     * Cosine of 0..90 degrees scaled by 1024, which is the sine table read backwards; null until
     * buildTanTables runs.
     */
    private static short[] cosTable;
    // tangent of 0..90 degrees, scaled by 1024
    private static int[] tanTable;
    
    /**
     * Shared generator for randomRange and randomInt; created by initTables and set to null by
     * releaseTables and clears.
     */
    public static Random random;

    static {
        Static.regClass(56);
        cinitclone();
    }

    public static void initTables() {
        // 91 entries, one per degree from 0 to 90 inclusive, so sin and cos can index 90 directly;
        // the last entries reach 1024 for sin 90.
        sineTable = new short[]{0, 18, 36, 54, 71, 89, 107, 125, 143, 160, 178, 195, 213, 230, 248, 265, 282, 299, 316, 
                333, 350, 367, 384, 400, 416, 433, 449, 465, 481, 496, 512, 527, 543, 558, 573, 587, 602, 616, 
                630, 644, 658, 672, 685, 698, 711, 724, 737, 749, 761, 773, 784, 796, 807, 818, 828, 839, 849, 
                859, 868, 878, 887, 896, 904, 912, 920, 928, 935, 943, 949, 956, 962, 968, 974, 979, 984, 989, 
                994, 998, 1002, 1005, 1008, 1011, 1014, 1016, 1018, 1020, 1022, 1023, 1023, 1024, 1024};
        random = new Random();
    }

    public static void buildTanTables() {
        tanTable = new int[91];
        cosTable = new short[91];
        for (int i = 0; i <= 90; ++i) {
            // cos(i) = sin(90 - i), so index 0 reads 1024 and index 90 reads 0.
            cosTable[i] = sineTable[90 - i];
            // Shifting the sine up 10 bits before dividing keeps the ratio at the same scale of
            // 1024. At 90 degrees the cosine is 0, so the entry becomes Integer.MAX_VALUE instead
            // of a division by zero. Example: at 45 degrees both tables hold 724, giving 1024.
            tanTable[i] = cosTable[i] == 0 ? Integer.MAX_VALUE : (sineTable[i] << 10) / cosTable[i];
        }
    }

    public static final int sin(int degrees) {
        // Folds the angle into 0..359, reflects it into the first quadrant and applies that
        // quadrant's sign; e.g. 210 reads sineTable[30] = 512 and returns -512.
        if ((degrees = MathUtil.normalizeAngle(degrees)) >= 0 && degrees < 90) {
            return sineTable[degrees];
        }
        if (degrees >= 90 && degrees < 180) {
            return sineTable[180 - degrees];
        }
        if (degrees >= 180 && degrees < 270) {
            return -sineTable[degrees - 180];
        }
        return -sineTable[360 - degrees];
    }

    public static final int cos(int degrees) {
        // Same quadrant folding as sin but with cosine signs, positive in the first and fourth
        // quadrants and negative in the second and third; e.g. 120 returns -cosTable[60] = -512.
        if ((degrees = MathUtil.normalizeAngle(degrees)) >= 0 && degrees < 90) {
            return MathUtil.cosTable[degrees];
        }
        if (degrees >= 90 && degrees < 180) {
            return -MathUtil.cosTable[180 - degrees];
        }
        if (degrees >= 180 && degrees < 270) {
            return -MathUtil.cosTable[degrees - 180];
        }
        return MathUtil.cosTable[360 - degrees];
    }

    public static final int atan2(int x, int y) {
        // A vertical vector has no slope to look up; a y of zero also lands on 270 here.
        if (x == 0) {
            return y > 0 ? 90 : 270;
        }
        // Slope |y/x| scaled by 1024 to match tanTable. The scan takes the first degree whose
        // tangent reaches it, and the MAX_VALUE entry at 90 always stops it there at the latest.
        // Example: x = 100, y = 100 gives 1024, first reached at 45.
        int d = Math.abs((y << 10) / x);
        int angle = 0;
        for (int i = 0; i <= 90; ++i) {
            if (tanTable[i] < d) continue;
            angle = i;
            break;
        }
        // Maps the first-quadrant angle a into the quadrant of (x, y): the second quadrant gives
        // 180 - a, the third 180 + a and the fourth 360 - a.
        if (y >= 0 && x < 0) {
            angle = 180 - angle;
        }
        if (y < 0 && x < 0) {
            angle += 180;
        }
        if (y < 0 && x >= 0) {
            angle = 360 - angle;
        }
        return angle;
    }

    /**
     * Adds or subtracts 360 at most once, so only inputs from -360 to 719 come back within 0..359.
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
     * Result runs from min inclusive to max exclusive; max must exceed min or Random.nextInt
     * throws IllegalArgumentException.
     */
    public static int randomRange(int min, int max) {
        return min + random.nextInt(max - min);
    }

    // integer square root of the squared distance, by Newton's method
    public static int distance(int x1, int y1, int x2, int y2) {
        int sq;
        // Coincident points return 0 at once, since the iteration below would divide by a zero
        // guess.
        if ((sq = (x1 - x2) * (x1 - x2) + (y1 - y2) * (y1 - y2)) <= 0) {
            return 0;
        }
        int prev;
        // Starts above the root and repeats d = d/2 + sq/(2d) until successive guesses differ by
        // at most 1. Example: sq = 25 runs 13, 6, 5 and returns 5.
        int d = (sq + 1) / 2;
        do {
            prev = d;
            d = d / 2 + sq / (d << 1);
        } while (Math.abs(prev - d) > 1);
        return d;
    }

    public static int randomInt(int max) {
        // Value from 0 up to max - 1; max must be positive.
        return random.nextInt(max);
    }

    public static int abs(int val) {
        // As with Math.abs, Integer.MIN_VALUE comes back unchanged because its negation overflows.
        return val > 0 ? val : -val;
    }

    public static void resetOrigin(GameGraphics g) {
        // Undoes whatever translation is active, then widens the clip to the full screen size held
        // by PointerState.
        g.translate(-g.getTranslateX(), -g.getTranslateY());
        g.setClip(0, 0, PointerState.screenWidth, PointerState.screenHeight);
    }

    /**
     * Each level of recursion takes the text before the first delimiter. The deepest level
     * allocates an array sized by how many levels ran, and the parts are filled from last to first
     * as the calls return. Callers pass depth 0; e.g. split("a,b,c", ",", 0) yields {"a", "b",
     * "c"}.
     */
    public static String[] split(String str, String delimiter, int depth) {
        String[] parts;
        int idx;
        if ((idx = str.indexOf(delimiter)) >= 0) {
            String rest = str.substring(idx + delimiter.length());
            parts = MathUtil.split(rest, delimiter, depth + 1);
        } else {
            parts = new String[depth + 1];
            // No delimiter is left, so the whole remaining text becomes the last part.
            idx = str.length();
        }
        parts[depth] = str.substring(0, idx);
        return parts;
    }

    // formats the time left until startTime + offset, e.g. "1d05h", "3h07m", "2m05s" or "05s"
    public static String formatCountdown(long startTime, int offset) {
        String result = "";
        // offset is added in milliseconds to the start time; less than one whole second left
        // yields the empty string.
        long remainingMs = startTime + (long)offset - System.currentTimeMillis();
        long secs = remainingMs / 1000L;
        if (secs <= 0L) {
            return "";
        }
        long days = 0L;
        long hours = 0L;
        long minutes = secs / 60L;
        long seconds = secs;
        // Only the two largest units are shown: days with hours, hours with minutes, or minutes
        // with seconds, and the smaller unit gets a leading zero below 10. Example: 3725 seconds
        // gives hours 1 and minutes 125 / 60 = 2, formatted as "1h02m".
        if (secs >= 86400L) {
            days = secs / 86400L;
            hours = secs % 86400L / 3600L;
        } else if (secs >= 3600L) {
            hours = secs / 3600L;
            minutes = secs % 3600L / 60L;
        } else if (secs >= 60L) {
            seconds = secs % 60L;
        } else {
            seconds = secs;
        }
        String text;
        if (days > 0L) {
            if (days >= 10L) {
                text = hours < 1L ? days + "d" : hours < 10L ? days + "d0" + hours + "h" : days + "d" + hours + "h";
            } else {
                if (days >= 10L) {
                    return result;
                }
                text = hours < 1L ? days + "d" : hours < 10L ? days + "d0" + hours + "h" : days + "d" + hours + "h";
            }
        } else if (hours > 0L) {
            if (hours >= 10L) {
                text = minutes < 1L ? hours + "h" : minutes < 10L ? hours + "h0" + minutes + "m" : hours + "h" + minutes + "m";
            } else {
                if (hours >= 10L) {
                    return result;
                }
                text = minutes < 1L ? hours + "h" : minutes < 10L ? hours + "h0" + minutes + "m" : hours + "h" + minutes + "m";
            }
        } else {
            String minuteText;
            if (minutes > 0L) {
                if (minutes >= 10L) {
                    if (seconds >= 10L) {
                        minuteText = minutes + "m" + seconds + "s";
                    } else {
                        if (seconds >= 10L) {
                            return result;
                        }
                        minuteText = minutes + "m0" + seconds + "s";
                    }
                } else {
                    if (minutes >= 10L) {
                        return result;
                    }
                    if (seconds >= 10L) {
                        minuteText = minutes + "m" + seconds + "s";
                    } else {
                        if (seconds >= 10L) {
                            return result;
                        }
                        minuteText = minutes + "m0" + seconds + "s";
                    }
                }
            } else {
                // Under a minute, the seconds are shown alone and padded to two digits.
                minuteText = seconds < 10L ? "0" + seconds + "s" : seconds + "s";
            }
            text = minuteText;
        }
        return text;
    }

    public static DataInputStream openResource(String path) {
        DataInputStream dataIn = null;
        InputStream is;
        // Resolves the path through String's Class.getResourceAsStream and yields null when no
        // resource is found; the caller must close the returned stream.
        if ((is = "".getClass().getResourceAsStream(path)) != null) {
            dataIn = new DataInputStream(is);
        }
        return dataIn;
    }

    public static boolean inRect(int x, int y, int w, int h, int px, int py) {
        // All four edges are inclusive, so the tested area is w + 1 by h + 1 points.
        return px >= x && px <= x + w && py >= y && py <= y + h;
    }

    public static int isqrt(int val) {
        if (val <= 0) {
            return 0;
        }
        // Same Newton iteration as distance, stopping once two guesses differ by at most 1; e.g.
        // val = 10 goes 5, 3, 2 and returns 2.
        int guess = (val + 1) / 2;
        while (true) {
            int refined = guess / 2 + val / (guess << 1);
            if (Math.abs(guess - refined) <= 1) {
                return refined;
            }
            guess = refined;
        }
    }

    public static Calendar gmtCalendar() {
        // Uses a fixed UTC+7 zone, whatever the device's default time zone is.
        return Calendar.getInstance(TimeZone.getTimeZone("GMT+7"));
    }

    public static void releaseTables() {
        // After this, sin, cos, atan2 and the random methods throw NullPointerException until
        // initTables and buildTanTables run again.
        sineTable = null;
        cosTable = null;
        tanTable = null;
        random = null;
    }

    public static void cinitclone() {
        // Builds the sine table and the Random during class initialization; the cosine and tangent
        // tables still wait for buildTanTables.
        ClassInit.enter(42);
        initTables();
    }

    public static void clears() {
        // Has the same effect as releaseTables.
        sineTable = null;
        cosTable = null;
        tanTable = null;
        random = null;
    }
}
