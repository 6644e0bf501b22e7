/*
 * Integer math helpers for the game: degree-based sine, cosine and arctangent read from lookup
 * tables scaled by 1024, Newton-iteration square roots, random ranges, string splitting, countdown
 * text, resource loading and a point-in-rectangle test. Loading the class builds the sine table
 * and the shared Random. cos and atan2 read tables that only initRatioTables fills, so it must run
 * after initTables and before either of them is called. release and clears drop all four, after
 * which the table and random methods need both init methods again.
 */
package game.scroll;

import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Calendar;
import java.util.Random;
import java.util.TimeZone;

public final class MathUtil {
    
    /**
     * Sine of each whole degree from 0 to 90 times 1024, so index 30 holds 512; sin and cos fold
     * every angle into this quarter turn.
     */
    private static short[] sinTable;
    /**
     * Quarter-turn cosine, index i holding sinTable[90 - i], so cosTable[0] is 1024 and
     * cosTable[90] is 0.
     */
    private static short[] cosTable;
    /**
     * Tangent of each degree times 1024, rising with the index; atan2 scans it for the first entry
     * that reaches its ratio.
     */
    private static int[] atanTable;
    /**
     * Shared generator for randomRange and randomBelow, created by initTables.
     */
    public static Random random;
    
    static {
        // Runs on class load, so sinTable and random are ready before first use; the ratio tables
        // are not built here.
        Static.regClass(56);
        cinitclone();
    }
    
    /**
     * Replaces any earlier table; entries are rounded, e.g. sin 1° × 1024 ≈ 17.9 is stored as 18.
     */
    public static void initTables() {
        // 0-90° in steps of 1° (91 entries)
        // sin(i) * 1024
        sinTable = new short[] {
            0, 18, 36, 54, 71, 89, 107, 125, 143, 160,
            178, 195, 213, 230, 248, 265, 282, 299, 316, 333,
            350, 367, 384, 400, 416, 433, 449, 465, 481, 496,
            512, 527, 543, 558, 573, 587, 602, 616, 630, 644,
            658, 672, 685, 698, 711, 724, 737, 749, 761, 773,
            784, 796, 807, 818, 828, 839, 849, 859, 868, 878,
            887, 896, 904, 912, 920, 928, 935, 943, 949, 956,
            962, 968, 974, 979, 984, 989, 994, 998, 1002, 1005,
            1008, 1011, 1014, 1016, 1018, 1020, 1022, 1023, 1023, 1024,
            1024
        };
        
        random = new Random();
    }
    
    /**
     * Derives both tables from sinTable, so it needs initTables first. At 45°: cosTable[45] =
     * sinTable[45] = 724 and atanTable[45] = (724 << 10) / 724 = 1024, which is tan 45° scaled.
     */
    public static void initRatioTables() {
        cosTable = new short[91];
        atanTable = new int[91];
        
        for (int i = 0; i <= 90; i++) {
            // cos(x) = sin(90 - x)
            cosTable[i] = sinTable[90 - i];
            
            if (cosTable[i] == 0) {
                // At 90° the cosine entry is zero, so the largest int marks an unbounded tangent
                // and keeps the table increasing; atan2's scan stops here at the latest.
                atanTable[i] = Integer.MAX_VALUE;
            } else {
                atanTable[i] = (sinTable[i] << 10) / cosTable[i];
            }
        }
    }
    
    /**
     * Returns sine times 1024 for an angle in degrees, valid from -360 to 719 because
     * normalizeAngle wraps only once; 210 falls in the third branch and gives -sinTable[30] =
     * -512.
     */
    public static final int sin(int angle) {
        angle = normalizeAngle(angle);
        
        if (angle >= 0 && angle < 90) {
            return sinTable[angle];
        }
        if (angle >= 90 && angle < 180) {
            return sinTable[180 - angle];
        }
        if (angle >= 180 && angle < 270) {
            return -sinTable[angle - 180];
        }
        return -sinTable[360 - angle];
    }
    
    /**
     * Cosine times 1024 with the same folding as sin, negated in the second and third quarters;
     * 120 gives -cosTable[60] = -512.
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
     * Returns the direction of the vector (x, y) in whole degrees from 0 to 359. With x zero it
     * returns 90 for positive y and 270 otherwise, which also keeps the division below from seeing
     * zero.
     */
    public static final int atan2(int x, int y) {
        if (x == 0) {
            return y > 0 ? 90 : 270;
        }
        
        // Tangent of the reference angle times 1024, taken as a magnitude, so the scan works in
        // the first quarter and the sign tests below map it back.
        int ratio = Math.abs((y << 10) / x);
        int angle = 0;
        
        // Picks the first degree whose tangent reaches the ratio, rounding up: x = 100, y = 100
        // gives ratio 1024 and stops at 45.
        for (int i = 0; i <= 90; i++) {
            if (atanTable[i] >= ratio) {
                angle = i;
                break;
            }
        }
        
        // Adjust for quadrant
        if (y >= 0 && x < 0) {
            // Second quarter: (-100, 100) becomes 180 - 45 = 135; the two tests below give 225 for
            // (-100, -100) and 315 for (100, -100).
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
     * Wraps by at most one turn: 400 becomes 40 and -30 becomes 330, but 800 only drops to 440.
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
    
    public static int randomRange(int min, int max) {
        // Result lies in [min, max); Random.nextInt throws unless max is greater than min.
        return min + random.nextInt(max - min);
    }
    
    /**
     * Euclidean distance from Newton's method on the squared distance, the same loop as isqrt. For
     * (0,0) to (3,4): dsq is 25 and the guesses run 13, 6, 5, stopping once two in a row differ by
     * at most 1, so it returns 5.
     */
    public static int distance(int x1, int y1, int x2, int y2) {
        int dsq = (x1 - x2) * (x1 - x2) + (y1 - y2) * (y1 - y2);
        
        if (dsq <= 0) {
            return 0;
        }
        
        int guess = (dsq + 1) / 2;
        int prev;
        
        do {
            prev = guess;
            // Newton step g/2 + n/(2g), with each half divided separately in integers, so the
            // result can land one away from the true root.
            guess = guess / 2 + dsq / (guess << 1);
        } while (Math.abs(prev - guess) > 1);
        
        return guess;
    }
    
    public static int randomBelow(int max) {
        // Returns 0 to max - 1; nextInt throws unless max is positive.
        return random.nextInt(max);
    }
    
    public static int abs(int value) {
        return value > 0 ? value : -value;
    }
    
    /**
     * Moves back by the current translation offsets so the origin returns to zero, then clips to
     * the full screen size held in PointerState; Scroller's paint methods set up the opposite.
     */
    public static void resetTransform(Graphics g) {
        g.translate(-g.getTranslateX(), -g.getTranslateY());
        g.setClip(0, 0, PointerState.screenWidth, PointerState.screenHeight);
    }
    
    /**
     * Splits recursively: each call cuts off the first piece and recurses on the rest with index +
     * 1, the deepest call allocates an array of index + 1, and each level fills its slot on the
     * way back. split("a,b,c", ",", 0) gives {"a", "b", "c"}; a trailing delimiter adds an empty
     * last piece, and a starting index above 0 leaves the lower slots null.
     */
    public static String[] split(String str, String delimiter, int index) {
        String[] result;
        int pos = str.indexOf(delimiter);
        
        if (pos >= 0) {
            result = split(str.substring(pos + delimiter.length()), 
                                    delimiter, index + 1);
        } else {
            result = new String[index + 1];
            pos = str.length();
        }
        
        result[index] = str.substring(0, pos);
        return result;
    }
    
    /**
     * Formats the time left until endTimeMs + offsetMs as its two largest units, padding the
     * smaller to two digits. 90061 s left is 1 day plus 3661 s, so "1d01h"; 125 s gives "2m05s"
     * and 7 s gives "07s".
     */
    public static String formatCountdown(long endTimeMs, int offsetMs) {
        String result = "";
        long remainingMs = (endTimeMs + offsetMs) - System.currentTimeMillis();
        // Integer division drops the partial second, so anything under 1000 ms left returns an
        // empty string.
        long totalSec = remainingMs / 1000;
        
        if (totalSec <= 0) {
            return "";
        }
        
        long days = 0;
        long hours = 0;
        // minutes and seconds start as whole totals and are cut down to remainders only in the
        // branch that prints them as the smaller unit.
        long minutes = totalSec / 60;
        long seconds = totalSec;
        
        if (totalSec >= 86400) {        // Days + hours
            days = totalSec / 86400;
            hours = (totalSec % 86400) / 3600;
        } else if (totalSec >= 3600) {  // Hours + minutes
            hours = totalSec / 3600;
            minutes = (totalSec % 3600) / 60;
        } else if (totalSec >= 60) {    // Minutes + seconds
            seconds = totalSec % 60;
        }
        
        if (days > 0) {
            if (days >= 10) {
                // A zero hour part prints days alone, e.g. exactly 172800 s gives "2d".
                result = hours < 1 ? days + "d" : 
                        (hours < 10 ? days + "d0" + hours + "h" : 
                                    days + "d" + hours + "h");
            } else if (days < 10) {
                result = hours < 1 ? days + "d" : 
                        (hours < 10 ? days + "d0" + hours + "h" : 
                                    days + "d" + hours + "h");
            }
        } else if (hours > 0) {
            if (hours >= 10) {
                result = minutes < 1 ? hours + "h" : 
                        (minutes < 10 ? hours + "h0" + minutes + "m" : 
                                      hours + "h" + minutes + "m");
            } else if (hours < 10) {
                result = minutes < 1 ? hours + "h" : 
                        (minutes < 10 ? hours + "h0" + minutes + "m" : 
                                      hours + "h" + minutes + "m");
            }
        } else if (minutes > 0) {
            if (minutes >= 10) {
                result = seconds >= 10 ? minutes + "m" + seconds + "s" : 
                        (seconds < 10 ? minutes + "m0" + seconds + "s" : "");
            } else if (minutes < 10) {
                result = seconds >= 10 ? minutes + "m" + seconds + "s" : 
                        (seconds < 10 ? minutes + "m0" + seconds + "s" : "");
            }
        } else {
            // Under a minute only seconds show, padded to two digits.
            result = seconds < 10 ? "0" + seconds + "s" : seconds + "s";
        }
        
        return result;
    }
    
    /**
     * Loads a classpath resource through String's class; a path starting with "/" resolves from
     * the classpath root. Returns null when the resource is missing, and the caller owns and
     * closes the stream.
     */
    public static DataInputStream openResource(String path) {
        InputStream input = null;
        DataInputStream stream = null;
        
        if ((input = "".getClass().getResourceAsStream(path)) != null) {
            stream = new DataInputStream(input);
        }
        
        return stream;
    }
    
    public static boolean containsPoint(int x, int y, int width, int height, 
                                               int pointX, int pointY) {
        // All edges are inclusive, so a box at x 0 with width 10 accepts pointX 0 through 10.
        return pointX >= x && pointX <= x + width && 
               pointY >= y && pointY <= y + height;
    }
    
    /**
     * Integer square root by the same Newton loop as distance, with 0 for n at or below 0; n = 100
     * runs 50, 26, 14, 10, 10 and returns 10.
     */
    public static int isqrt(int n) {
        if (n <= 0) {
            return 0;
        }
        
        int guess = (n + 1) / 2;
        int prev;
        
        do {
            prev = guess;
            guess = guess / 2 + n / (guess << 1);
        } while (Math.abs(prev - guess) > 1);
        
		return guess;
	}

	public static Calendar gmt7Calendar() {
		// Current time in the fixed GMT+7 zone, which has no daylight-saving shifts.
		return Calendar.getInstance(TimeZone.getTimeZone("GMT+7"));
	}
    
    /**
     * Drops the tables and the Random; sin, cos, atan2 and the random methods then fail until
     * initTables and initRatioTables run again.
     */
    public static void release() {
        sinTable = null;
        cosTable = null;
        atanTable = null;
        random = null;
    }

    /**
     * Runs from the static initializer: reports entry to ClassInit, then builds sinTable and
     * random.
     */
    public static void cinitclone() {
        ClassInit.enter(42);
        initTables();
    }
    
    /**
     * Same effect as release.
     */
    public static void clears() {
        sinTable = null;
        cosTable = null;
        atanTable = null;
        random = null;
    }
}
