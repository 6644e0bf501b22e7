/*
 * Integer-only math and small helpers for a client. Sine, cosine and atan2 work in whole degrees
 * and read lookup tables scaled by 1024; there are also Newton-iteration square roots and
 * distances, random numbers, string splitting, countdown formatting, resource opening and a
 * graphics reset. Class initialization fills sinTable and random through cinitclone.
 * buildReciprocalTables must run after that, because cos and atan2 read the two tables it derives
 * from sinTable. releaseTables and clears null every table and the Random, and the trig and random
 * helpers then throw NullPointerException until init and buildReciprocalTables run again.
 */
package app.client7;

import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Calendar;
import java.util.Random;
import java.util.TimeZone;

public final class MathUtil
{
    // sine of 0..90 degrees, scaled by 1024
    private static short[] sinTable;
    /**
     * Each entry cosTable[i] equals sinTable[90 - i]; only buildReciprocalTables fills it.
     */
    private static short[] cosTable;
    // tangent of 0..90 degrees, scaled by 1024; used by atan2
    private static int[] reciprocalTable;
    /**
     * Shared generator behind randomRange and randomInt, created by init.
     */
    public static Random random;

    /**
     * Fills the 91-entry sine table and a fresh Random, but leaves cosTable and reciprocalTable to
     * buildReciprocalTables.
     */
    public static void init()
    {
        MathUtil.sinTable =
                new short[] { 0, 18, 36, 54, 71, 89, 107, 125, 143, 160, 178, 195, 213, 230, 248, 265, 282, 299, 316, 333,
                350, 367, 384, 400, 416, 433, 449, 465, 481, 496, 512, 527, 543, 558, 573, 587, 602, 616, 630, 644, 658,
                672, 685, 698, 711, 724, 737, 749, 761, 773, 784, 796, 807, 818, 828, 839, 849, 859, 868, 878, 887, 896,
                904, 912, 920, 928, 935, 943, 949, 956, 962, 968, 974, 979, 984, 989, 994, 998, 1002, 1005, 1008, 1011,
                1014, 1016, 1018, 1020, 1022, 1023, 1023, 1024, 1024 };
        MathUtil.random = new Random();
    }
    
    /**
     * Must run after init, since both tables are derived from sinTable. Each reciprocalTable entry
     * is sin*1024/cos in the same 1024 scale; at 45 degrees that is 724*1024/724 = 1024.
     */
    public static void buildReciprocalTables()
    {
        MathUtil.cosTable = new short[91];
        MathUtil.reciprocalTable = new int[91];
        for (int i = 0; i <= 90; ++i)
        {
            MathUtil.cosTable[i] = MathUtil.sinTable[90 - i];
            // The cosine of 90 degrees is 0, so Integer.MAX_VALUE takes its place; this makes the
            // ascending search in atan2 always stop by index 90.
            if (MathUtil.cosTable[i] == 0)
            {
                MathUtil.reciprocalTable[i] = Integer.MAX_VALUE;
            }
            else
            {
                MathUtil.reciprocalTable[i] = (MathUtil.sinTable[i] << 10) / MathUtil.cosTable[i];
            }
        }
    }
    
    /**
     * Folds the angle into one quadrant and mirrors it into 0..90 for the lookup. For example, 200
     * becomes -sinTable[20] = -350, and 300 becomes -sinTable[60]. The input must lie in
     * -360..719, because normalizeAngle corrects by only one turn.
     */
    public static final int sin(int degrees)
    {
        if ((degrees = normalizeAngle(degrees)) >= 0 && degrees < 90)
        {
            return MathUtil.sinTable[degrees];
        }
        if (degrees >= 90 && degrees < 180)
        {
            return MathUtil.sinTable[180 - degrees];
        }
        if (degrees >= 180 && degrees < 270)
        {
            return -MathUtil.sinTable[degrees - 180];
        }
        return -MathUtil.sinTable[360 - degrees];
    }
    
    /**
     * Uses the same quadrant folding as sin, with cosTable, negating in the second and third
     * quadrants. For example, cos(120) returns -cosTable[60] = -512. buildReciprocalTables must
     * have run first.
     */
    public static final int cos(int degrees)
    {
        if ((degrees = normalizeAngle(degrees)) >= 0 && degrees < 90)
        {
            return MathUtil.cosTable[degrees];
        }
        if (degrees >= 90 && degrees < 180)
        {
            return -MathUtil.cosTable[180 - degrees];
        }
        if (degrees >= 180 && degrees < 270)
        {
            return -MathUtil.cosTable[degrees - 180];
        }
        return MathUtil.cosTable[360 - degrees];
    }
    
    /**
     * Returns the direction of (x, y) in whole degrees, 0..360, from the ratio |y*1024/x|. A
     * linear search finds the first tangent entry not below that ratio, which gives 0..90. The
     * signs of x and y then map it into a quadrant. For example, x=-100 and y=100 give ratio 1024,
     * index 45 and result 135.
     */
    public static final int atan2(final int x, final int y)
    {
        if (x != 0)
        {
            final int yByx = Math.abs((y << 10) / x);
            int i = 0;
            int ret = 0;
            while (i <= 90)
            {
                if (MathUtil.reciprocalTable[i] >= yByx)
                {
                    ret = i;
                    break;
                }
                ++i;
            }
            if (y >= 0 && x < 0)
            {
                ret = 180 - ret;
            }
            if (y < 0 && x < 0)
            {
                ret += 180;
            }
            if (y < 0 && x >= 0)
            {
                return 360 - ret;
            }
            return ret;
        }
        else
        {
            // A zero x is handled here, so the division above never divides by zero; x and y both
            // zero yield 270.
            if (y > 0)
            {
                return 90;
            }
            return 270;
        }
    }
    
    /**
     * Adds or subtracts at most one full turn, so only inputs in -360..719 come back within
     * 0..359.
     */
    public static final int normalizeAngle(int angle)
    {
        if (angle >= 360)
        {
            angle -= 360;
        }
        if (angle < 0)
        {
            angle += 360;
        }
        return angle;
    }
    
    /**
     * The result lies in min..max-1; Random.nextInt throws IllegalArgumentException unless max is
     * greater than min.
     */
    public static int randomRange(final int min, final int max)
    {
        return min + MathUtil.random.nextInt(max - min);
    }
    
    /**
     * Returns 0..max-1, so max must be positive.
     */
    public static int randomInt(final int max)
    {
        return MathUtil.random.nextInt(max);
    }
    
    public static int abs(final int n)
    {
        return (n > 0) ? n : (0 - n);
    }
    
    /**
     * Each level finds the next separator and recurses on the rest with expectParts raised by one.
     * The deepest call therefore knows the total count and allocates the array, and each level
     * fills its own slot on the way back. Call with expectParts 0. For example, "a,b" split on ","
     * gives {"a", "b"}, and "a," gives {"a", ""}.
     */
    public static String[] split(final String origText, final String splitBy, int expectParts)
    {
        int pos = 0;
        String[] parts = null;
        if ((pos = origText.indexOf(splitBy)) >= 0)
        {
            parts = split(origText.substring(pos + splitBy.length()), splitBy, expectParts + 1);
        }
        else
        {
            parts = new String[expectParts + 1];
            pos = origText.length();
        }
        parts[expectParts] = origText.substring(0, pos);
        return parts;
    }
    
    /**
     * Formats the time left until startTime plus serverOffset, both in milliseconds, using its two
     * largest units with the smaller one zero-padded. Returns an empty string once that moment has
     * passed. For example, 90061 s gives "1d01h", 3725 s gives "1h02m", 125 s gives "2m05s" and 5
     * s gives "05s".
     */
    public static String formatCountdown(final long startTime, final int serverOffset)
    {
        String result = "";
        long diff = (startTime + serverOffset - System.currentTimeMillis()) / 1000L;
        if (diff <= 0L)
        {
            return "";
        }
        long day = 0L;
        long hour = 0L;
        // minute and second start from the whole count, and the branches below narrow only the
        // units that get shown.
        long minute = diff / 60L;
        long second = diff;
        if (diff >= 86400L)
        {
            day = diff / 86400L;
            hour = diff % 86400L / 3600L;
        }
        else if (diff >= 3600L)
        {
            hour = diff / 3600L;
            minute = diff % 3600L / 60L;
        }
        else if (diff >= 60L)
        {
            second = diff % 60L;
        }
        else
        {
            second = diff;
        }
        if (day > 0L)
        {
            if (day >= 10L)
            {
                result = ((hour < 1L) ? (day + "d") : (((hour < 10L) ? (day + "d0" + hour + "h") : (day + "d" + hour + "h"))));
            }
            else if (day < 10L)
            {
                result = ((hour < 1L) ? (day + "d") : (((hour < 10L) ? (day + "d0" + hour + "h") : (day + "d" + hour + "h"))));
            }
        }
        else if (hour > 0L)
        {
            if (hour >= 10L)
            {
                result = ((minute < 1L) ? (hour + "h") : (((minute < 10L) ? (hour + "h0" + minute + "m") : (hour + "h" + minute + "m"))));
            }
            else if (hour < 10L)
            {
                result = ((minute < 1L) ? (hour + "h") : (((minute < 10L) ? (hour + "h0" + minute + "m") : (hour + "h" + minute + "m"))));
            }
        }
        else
        {
            result = ((minute > 0L) ? ((minute >= 10L) ? ((second >= 10L) ? (minute + "m" + second + "s") : ((second < 10L) ? (minute + "m0" + second + "s") : "")) : ((minute < 10L) ? ((second >= 10L) ? (minute + "m" + second + "s") : ((second < 10L) ? (minute + "m0" + second + "s") : "")) : "")) : ((second < 10L) ? ("0" + second + "s") : (second + "s")));
        }
        return result;
    }
    
    /**
     * Looks the name up through String's class via Class.getResourceAsStream, so a name without a
     * leading slash resolves relative to java.lang. Returns null when nothing is found, so callers
     * must check.
     */
    public static DataInputStream openResource(final String resourceName)
    {
        DataInputStream dos = null;
        final InputStream is = "".getClass().getResourceAsStream(resourceName);
        if (is != null)
        {
            dos = new DataInputStream(is);
        }
        return dos;
    }
    
    /**
     * Edges are inclusive, so the tested area spans width+1 by height+1 pixels.
     */
    public static boolean containsRect(final int x, final int y, final int width, final int height, final int targetX, final int targetY)
    {
        return targetX >= x && targetX <= x + width && targetY >= y && targetY <= y + height;
    }
    
    /**
     * Newton's method for the integer square root: each step sets the guess to guess/2 plus
     * point/(2*guess). It stops once two successive guesses differ by at most one, so the result
     * can be one off. For example, 100 runs 50, 26, 14, 10, 10 and returns 10; zero and negatives
     * return 0.
     */
    public static int isqrt(final int point)
    {
        if (point <= 0)
        {
            return 0;
        }
        int guess = (point + 1) / 2;
        int iters = 0;
        int res;
        int temp;
        do
        {
            res = guess;
            iters = point / (guess << 1);
            temp = guess / 2;
            guess = temp + iters;
        }
        while (Math.abs(res - guess) > 1);
        return guess;
    }
    
    // integer distance between two points, using the same Newton iteration as isqrt
    public static int distance(final int x1, final int y1, final int x2, final int y2)
    {
        // Squared distance; zero means the points coincide.
        final int P = (x1 - x2) * (x1 - x2) + (y1 - y2) * (y1 - y2);
        if (P <= 0)
        {
            return 0;
        }
        int result = (P + 1) / 2;
        int test;
        do
        {
            test = result;
            result = result / 2 + P / (result << 1);
        }
        while (Math.abs(test - result) > 1);
        return result;
    }
    
    /**
     * Undoes the current translation and clips to the full screen size held in PointerState.
     */
    public static void applyView(final Graphics g)
    {
        g.translate(-g.getTranslateX(), -g.getTranslateY());
        g.setClip(0, 0, PointerState.screenWidth, PointerState.screenHeight);
    }
    
    public static Calendar gmtCalendar()
    {
        // Uses a fixed GMT+7 zone whatever the device time zone is.
        return Calendar.getInstance(TimeZone.getTimeZone("GMT+7"));
    }
    
    public static void releaseTables()
    {
        MathUtil.sinTable = null;
        MathUtil.cosTable = null;
        MathUtil.reciprocalTable = null;
        MathUtil.random = null;
    }

    public static void cinitclone() {
        Bootstrap.ensureLoaded(42);
        init();
    }

    /**
     * Has the same effect as releaseTables.
     */
    public static void clears() {
        MathUtil.sinTable = null;
        MathUtil.cosTable = null;
        MathUtil.reciprocalTable = null;
        MathUtil.random = null;
    }

    static {
        Static.regClass(56);
        cinitclone();
    }
}
