/*
 * Fixed-point trigonometry over whole degrees, plus small integer, random, string, time, resource
 * and graphics helpers. The static initializer runs cinitclone, which builds a sine table (sine
 * times 1024 for 0..90 degrees) and creates the shared Random, then derives cosine and tangent
 * tables from that sine table. sin and cos fold any angle into the first quadrant by symmetry, and
 * atan2 searches the tangent table for a matching ratio. releaseTables and clears set the tables
 * and Random to null, so cinitclone must run again before further trig or random calls.
 */
package app.client9;

import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Calendar;
import java.util.Random;
import java.util.TimeZone;

public final class GameUtil {
    private static short[] sinTable;
    private static short[] cosTable;
    private static int[] tanTable;
    /**
     * Public and shared; created in initTables, so randomBelow and randomInRange only work after
     * that call and before releaseTables or clears.
     */
    public static Random random;

    static {
        Static.regClass(56);
        // Fills the tables before any static method can be called, so sin, cos and atan2 never see
        // a null table on first use.
        cinitclone();
    }

    public static void initTables() {
        // Sine of 0..90 degrees, scaled by 1024
        short[] data = {
             0, 18, 36, 54, 71, 89, 107, 125, 143, 160, 178, 195, 213, 230, 248, 265,
             282, 299, 316, 333, 350, 367, 384, 400, 416, 433, 449, 465, 481, 496,
             512, 527, 543, 558, 573, 587, 602, 616, 630, 644, 658, 672, 685, 698,
             711, 724, 737, 749, 761, 773, 784, 796, 807, 818, 828, 839, 849, 859,
             868, 878, 887, 896, 904, 912, 920, 928, 935, 943, 949, 956, 962, 968,
             974, 979, 984, 989, 994, 998, 1002, 1005, 1008, 1011, 1014, 1016, 1018,
             1020, 1022, 1023, 1023, 1024, 1024
        };
        sinTable = data;
        random = new Random();
    }

    /**
     * Must run after initTables, since it reads sinTable; cinitclone calls it there, before any
     * cos or atan2.
     */
    public static void initDerivedTables() {
        cosTable = new short[91];
        tanTable = new int[91];
        for (int i = 0; i <= 90; i++) {
            // cos(i) equals sin(90 - i), so the cosine table is the sine table read backwards:
            // cosTable[0] is 1024 and cosTable[90] is 0.
            cosTable[i] = sinTable[90 - i];
            if (cosTable[i] == 0) {
                // cos 90 is 0 in the table, so this entry gets the largest int in place of a
                // division by zero; atan2 relies on it to end its search.
                tanTable[i] = Integer.MAX_VALUE;
            } else {
                // Shifting left by 10 keeps the ratio scaled by 1024. For i = 45 the sine and
                // cosine entries are both 724, so (724 << 10) / 724 = 1024, meaning tan 45 = 1.
                tanTable[i] = (sinTable[i] << 10) / cosTable[i];
            }
        }
    }

    public static final int sin(int angle) {
        int a = normalizeAngle(angle);
        // Mirrors the second quadrant around 90 and negates the third and fourth. For example,
        // sin(210) = -sinTable[30] = -512, which is -0.5 scaled by 1024.
        if (a >= 0 && a < 90) {
            return sinTable[a];
        } else if (a >= 90 && a < 180) {
            return sinTable[180 - a];
        } else if (a >= 180 && a < 270) {
            return -sinTable[a - 180];
        } else {
            return -sinTable[360 - a];
        }
    }

    /**
     * Cosine is positive in the first and fourth quadrants and negative in the second and third.
     * For example, cos(120) = -cosTable[60] = -sinTable[30] = -512.
     */
    public static final int cos(int angle) {
        int a = normalizeAngle(angle);
        if (a >= 0 && a < 90) {
            return cosTable[a];
        } else if (a >= 90 && a < 180) {
            return -cosTable[180 - a];
        } else if (a >= 180 && a < 270) {
            return -cosTable[a - 180];
        } else {
            return cosTable[360 - a];
        }
    }

    public static final int atan2(int x, int y) {
        if (x == 0) {
            // With no x component the angle is straight up or straight down; y == 0 falls into the
            // 270 case.
            return y > 0 ? 90 : 270;
        } else {
            // |y / x| scaled by 1024, in the same units as tanTable. For x = 10 and y = 10 the
            // ratio is 10240 / 10 = 1024.
            int ratio = Math.abs((y << 10) / x);
            int angle;
            int i = 0;
            // Linear search for the first degree whose tangent reaches the ratio, so the angle is
            // rounded up to a whole degree. Entry 90 holds Integer.MAX_VALUE, so the search always
            // stops by then; a ratio of 1024 stops at 45.
            while (true) {
                if (i > 90) {
                    angle = 0;
                    break;
                } else if (tanTable[i] >= ratio) {
                    angle = i;
                    break;
                } else {
                    i++;
                }
            }
            // Maps the first-quadrant result onto the real quadrant. With a first-quadrant angle
            // of 45: x = -10, y = 10 gives 135; x = -10, y = -10 gives 225; x = 10, y = -10 gives
            // 315.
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
    }

    /**
     * Folds by only one full turn, so the result lies in 0..360 only for inputs from -360 to 720.
     * sin and cos index their tables with it, and any angle outside that range goes out of bounds
     * there.
     */
    public static final int normalizeAngle(int angle) {
        int a = angle;
        if (a >= 360) {
            a -= 360;
        }
        if (a < 0) {
            a += 360;
        }
        return a;
    }

    public static int randomInRange(int min, int max) {
        // max must be greater than min, because Random.nextInt rejects a bound that is not
        // positive. The result lies in [min, max).
        return min + random.nextInt(max - min);
    }

    public static int distance(int x1, int y1, int x2, int y2) {
        int d = (x1 - x2) * (x1 - x2) + (y1 - y2) * (y1 - y2);
        // Equal points give 0 here, which also keeps the Newton loop from dividing by a zero
        // guess.
        if (d <= 0) {
            return 0;
        }
        // Integer square root by Newton iteration
        int guess = (d + 1) / 2;
        while (true) {
            // Newton step (g + d/g)/2; stops when successive guesses differ by at most 1, so the
            // result may be one above the exact floor root.
            int next = (guess + d / guess) / 2;
            int previous = guess;
            guess = next;
            if (Math.abs(previous - guess) <= 1) {
                return guess;
            }
        }
    }

    public static int randomBelow(int max) {
        // max must be positive; the result lies in [0, max).
        return random.nextInt(max);
    }

    public static int abs(int x) {
        return x > 0 ? x : -x;
    }

    public static void resetTransform(Graphics g) {
        // Subtracting the current translation brings it back to zero, so the clip that follows is
        // in screen coordinates and covers the whole canvas.
        g.translate(-g.getTranslateX(), -g.getTranslateY());
        g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
    }

    public static String[] splitString(String input, String delimiter, int startIndex) {
        String[] result;
        // Recurses on the text after each delimiter, and the deepest call allocates the array once
        // the piece count is known. Each level then fills its own slot on the way back, so "a,b,c"
        // with "," and startIndex 0 gives {"a", "b", "c"}. Slots below the starting startIndex
        // stay null. The delimiter must not be empty, because indexOf("") is 0 and the input would
        // then never get shorter.
        int pos = input.indexOf(delimiter);
        if (pos >= 0) {
            result = splitString(input.substring(pos + delimiter.length()), delimiter, startIndex + 1);
        } else {
            result = new String[startIndex + 1];
            pos = input.length();
        }
        result[startIndex] = input.substring(0, pos);
        return result;
    }

    public static String formatCountdown(long timestamp, int offsetMillis) {
        String result = "";
        // Whole seconds left until timestamp plus offsetMillis; a moment already reached gives the
        // empty string.
        long totalSeconds = ((timestamp + offsetMillis) - System.currentTimeMillis()) / 1000;
        if (totalSeconds <= 0) {
            return "";
        }
        long days = 0;
        long hours = 0;
        long minutes = totalSeconds / 60;
        long seconds = totalSeconds;
        // Only the two largest units are filled in. For example, 90061 s gives 1 day and 1 hour,
        // 3725 s gives 1 hour and 2 minutes, and 75 s keeps minutes = 1 from its initial value and
        // takes seconds = 15.
        if (totalSeconds >= 86400) {
            days = totalSeconds / 86400;
            hours = (totalSeconds % 86400) / 3600;
        } else if (totalSeconds >= 3600) {
            hours = totalSeconds / 3600;
            minutes = (totalSeconds % 3600) / 60;
        } else if (totalSeconds >= 60) {
            seconds = totalSeconds % 60;
        } else {
            seconds = totalSeconds;
        }
        // The second unit is zero-padded to two digits and dropped when it is zero. The examples
        // give "1d01h", "1h02m", "1m15s", and 5 s gives "05s".
        if (days > 0) {
            if (days >= 10) {
                result = hours < 1 ? days + "d" : hours < 10 ? days + "d0" + hours + "h" : days + "d" + hours + "h";
            } else if (days < 10) {
                result = hours < 1 ? days + "d" : hours < 10 ? days + "d0" + hours + "h" : days + "d" + hours + "h";
            }
        } else if (hours > 0) {
            if (hours >= 10) {
                result = minutes < 1 ? hours + "h" : minutes < 10 ? hours + "h0" + minutes + "m" : hours + "h" + minutes + "m";
            } else if (hours < 10) {
                result = minutes < 1 ? hours + "h" : minutes < 10 ? hours + "h0" + minutes + "m" : hours + "h" + minutes + "m";
            }
        } else if (minutes > 0) {
            if (minutes >= 10) {
                result = seconds >= 10 ? minutes + "m" + seconds + "s" : seconds < 10 ? minutes + "m0" + seconds + "s" : result;
            } else if (minutes < 10) {
                if (seconds >= 10) {
                    result = minutes + "m" + seconds + "s";
                } else if (seconds < 10) {
                    result = minutes + "m0" + seconds + "s";
                }
            }
        } else {
            result = seconds < 10 ? "0" + seconds + "s" : seconds + "s";
        }
        return result;
    }

    public static DataInputStream openResource(String path) {
        DataInputStream dataInputStream = null;
        // Class.getResourceAsStream resolves a path without a leading slash relative to the
        // app.client9 package, so paths should be absolute. Returns null when the resource is
        // missing.
        InputStream resourceStream = GameUtil.class.getResourceAsStream(path);
        if (resourceStream != null) {
            dataInputStream = new DataInputStream(resourceStream);
        }
        return dataInputStream;
    }

    public static boolean rectContains(int left, int top, int width, int height, int px, int py) {
        // Edges are inclusive, so the tested area spans width + 1 by height + 1 pixels.
        return px >= left && px <= left + width && py >= top && py <= top + height;
    }

    public static int sqrt(int value) {
        if (value <= 0) {
            return 0;
        }
        // Same Newton iteration as distance. For example, 10 runs 5, 3, 3 and returns 3.
        int guess = (value + 1) / 2;
        while (true) {
            int next = (guess + value / guess) / 2;
            if (Math.abs(guess - next) <= 1) {
                return next;
            }
            guess = next;
        }
    }

    public static Calendar getGmtCalendar() {
        // Uses a fixed UTC+7 offset, whatever the device's own time zone is.
        return Calendar.getInstance(TimeZone.getTimeZone("GMT+7"));
    }

    public static void releaseTables() {
        // After this, sin, cos, atan2 and the random helpers throw NullPointerException until
        // cinitclone runs again.
        sinTable = null;
        cosTable = null;
        tanTable = null;
        random = null;
    }

    public static void cinitclone() {
        ClassInit.init(42);
        // Order matters, because initDerivedTables reads the sine table built by initTables.
        initTables();
        initDerivedTables();
    }

    public static void clears() {
        // Same effect as releaseTables.
        sinTable = null;
        cosTable = null;
        tanTable = null;
        random = null;
    }

    public GameUtil() {
    }
}
