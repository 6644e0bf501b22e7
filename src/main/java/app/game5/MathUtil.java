/*
 * Fixed-point trigonometry and integer helpers for the game. Sine, cosine and tangent are tables
 * indexed by whole degrees and scaled by 1024, and atan2 scans the tangent table. The static
 * initializer fills only the sine table and the shared Random. buildTables must then run before
 * cos or atan2 can be used. releaseTables or clears null every table and the Random, so those
 * calls throw NullPointerException until both setup methods run again.
 */
package app.game5;

import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Calendar;
import java.util.Random;
import java.util.TimeZone;

public final class MathUtil
{
  // Sine of 0..90 degrees, scaled by 1024
  private static short[] sinTable;
  /**
   * Cosine of 0..90 degrees, scaled by 1024; buildTables fills it by reading the sine table
   * backwards.
   */
  private static short[] cosTable;
  // Tangent of 0..90 degrees, scaled by 1024
  private static int[] tanTable;
  
  public static Random random;
  
  static
  {
    Static.regClass(56);
    cinitclone();
  }
  
  public static void initTables()
  {
    short[] sinArr = { 0, 18, 36, 54, 71, 89, 107, 125, 143, 160, 178, 195, 213, 230, 248, 265, 282, 299, 316, 333, 350, 367, 384, 400, 416, 433, 449, 465, 481, 496, 512, 527, 543, 558, 573, 587, 602, 616, 630, 644, 658, 672, 685, 698, 711, 724, 737, 749, 761, 773, 784, 796, 807, 818, 828, 839, 849, 859, 868, 878, 887, 896, 904, 912, 920, 928, 935, 943, 949, 956, 962, 968, 974, 979, 984, 989, 994, 998, 1002, 1005, 1008, 1011, 1014, 1016, 1018, 1020, 1022, 1023, 1023, 1024, 1024 };
    sinTable = sinArr;
    random = new Random();
  }
  
  public static void buildTables()
  {
    cosTable = new short[91];
    tanTable = new int[91];
    for (int i = 0; i <= 90; i++)
    {
      cosTable[i] = sinTable[(90 - i)];
      if (cosTable[i] == 0) {
        // Only index 90 has a zero cosine, so the tangent there is capped at Integer.MAX_VALUE,
        // which also ends atan2's scan for any ratio.
        tanTable[i] = 2147483647;
      } else {
        // Shifting the sine left by 10 keeps the quotient at the 1024 scale: for 30 degrees, (512
        // << 10) / 887 = 591.
        tanTable[i] = (sinTable[i] << 10) / cosTable[i];
      }
    }
  }
  
  /**
   * Folds each quadrant onto the 0..90 table: 150 reads sinTable[30] = 512, and 210 gives -512.
   */
  public static final int sin(int val)
  {
    val = normalizeAngle(val);
    if ((val >= 0) && (val < 90)) {
      return sinTable[val];
    }
    if ((val >= 90) && (val < 180)) {
      return sinTable[(180 - val)];
    }
    if ((val >= 180) && (val < 270)) {
      return -sinTable[(val - 180)];
    }
    return -sinTable[(360 - val)];
  }
  
  /**
   * Same folding as sin, negated in the second and third quadrants: 120 gives -cosTable[60] =
   * -512.
   */
  public static final int cos(int val)
  {
    val = normalizeAngle(val);
    if ((val >= 0) && (val < 90)) {
      return cosTable[val];
    }
    if ((val >= 90) && (val < 180)) {
      return -cosTable[(180 - val)];
    }
    if ((val >= 180) && (val < 270)) {
      return -cosTable[(val - 180)];
    }
    return cosTable[(360 - val)];
  }
  
  /**
   * Scales |y / x| by 1024 and takes the first degree whose tangent is not below it, so the angle
   * rounds up. With x = y = 100 the ratio is 1024, first reached at 45. The signs of x and y then
   * pick the quadrant. When x is 0, positive y gives 90 and any other y gives 270.
   */
  public static final int atan2(int x, int y)
  {
    if (x != 0)
    {
      int val = (y << 10) / x;
      val = Math.abs(val);
      int angle = 0;
      for (int i = 0; i <= 90; i++) {
        if (tanTable[i] >= val)
        {
          angle = i;
          break;
        }
      }
      if ((x >= 0) && (y >= 0)) {
        return angle;
      }
      if ((x < 0) && (y >= 0)) {
        return 180 - angle;
      }
      if ((x < 0) && (y < 0)) {
        return 180 + angle;
      }
      return 360 - angle;
    }
    if (y > 0) {
      return 90;
    }
    return 270;
  }
  
  /**
   * Adds or subtracts 360 just once, so input must lie in -360..719 to come out in 0..359, the
   * range the sin and cos tables need.
   */
  public static final int normalizeAngle(int val)
  {
    if (val >= 360) {
      val -= 360;
    }
    if (val < 0) {
      val += 360;
    }
    return val;
  }
  
  /**
   * Returns min..max-1; max must exceed min, since Random.nextInt rejects a bound that is not
   * positive.
   */
  public static int randomRange(int min, int max)
  {
    return min + random.nextInt(max - min);
  }
  
  /**
   * Uses the same integer Newton iteration as isqrt on the squared distance, which must fit in an
   * int. For (0,0) to (3,4) the sum is 25 and the guesses run 13, 6, 5.
   */
  public static int distance(int x1, int y1, int x2, int y2)
  {
    int dist = (x1 - x2) * (x1 - x2) + (y1 - y2) * (y1 - y2);
    // A zero sum would make the first guess 0 and divide by it.
    if (dist <= 0) {
      return 0;
    }
    int rem = (dist + 1) / 2;
    int refdiv;
    do
    {
      refdiv = rem;
      rem = rem / 2 + dist / (rem << 1);
    } while (Math.abs(refdiv - rem) > 1);
    return rem;
  }
  
  public static int randomInt(int max)
  {
    return random.nextInt(max);
  }
  
  public static int abs(int val)
  {
    if (val > 0) {
      return val;
    }
    return -val;
  }
  
  // Resets the translation and clips to the whole screen
  public static void recenter(Graphics g)
  {
    g.translate(-g.getTranslateX(), -g.getTranslateY());
    g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
  }
  
  // Splits recursively; lastStrAmb is the slot of the current piece
  public static String[] split(String subject, String delimiter, int lastStrAmb)
  {
    String[] sub;
    int len;
    // Each level cuts at the first delimiter and recurses on the rest with the next slot. The
    // deepest level allocates the array, and each level fills its own slot on return.
    // split("a,b,c", ",", 0) gives three slots. The delimiter must be non-empty, since an empty
    // one matches at 0 and the rest never shrinks.
    if ((len = subject.indexOf(delimiter)) >= 0)
    {
      String tempSubject = subject.substring(len + delimiter.length());
      sub = split(tempSubject, delimiter, lastStrAmb + 1);
    }
    else
    {
      sub = new String[lastStrAmb + 1];
      len = subject.length();
    }
    sub[lastStrAmb] = subject.substring(0, len);
    return sub;
  }
  
  /**
   * Both secAdded and getTime are added as milliseconds. Shows the two largest units, with the
   * second zero-padded: 90061 seconds gives "1d01h", 3725 gives "1h02m", 125 gives "2m05s" and 7
   * gives "07s". A time already past gives "".
   */
  public static String formatRemaining(long getTime, int secAdded)
  {
    String out = "";
    long diff = (long)(getTime + secAdded - System.currentTimeMillis()) / 1000L;
    if (diff <= 0L) {
      return "";
    }
    long d = 0L;long h = 0L;long m = diff / 60L;long s = diff;
    if (diff >= 86400L)
    {
      d = diff / 86400L;
      h = diff % 86400L / 3600L;
    }
    else if (diff >= 3600L)
    {
      h = diff / 3600L;
      m = diff % 3600L / 60L;
    }
    else if (diff >= 60L)
    {
      m = diff / 60L;
      s = diff % 60L;
    }
    else
    {
      s = diff;
    }
    if (d > 0L)
    {
      if (d >= 10L)
      {
        if (h < 1L) {
          out = d + "d";
        } else if (h < 10L) {
          out = d + "d0" + h + "h";
        } else {
          out = d + "d" + h + "h";
        }
      }
      else if (d < 10L) {
        if (h < 1L) {
          out = d + "d";
        } else if (h < 10L) {
          out = d + "d0" + h + "h";
        } else {
          out = d + "d" + h + "h";
        }
      }
    }
    else if (h > 0L)
    {
      if (h >= 10L)
      {
        if (m < 1L) {
          out = h + "h";
        } else if (m < 10L) {
          out = h + "h0" + m + "m";
        } else {
          out = h + "h" + m + "m";
        }
      }
      else if (h < 10L) {
        if (m < 1L) {
          out = h + "h";
        } else if (m < 10L) {
          out = h + "h0" + m + "m";
        } else {
          out = h + "h" + m + "m";
        }
      }
    }
    else if (m > 0L)
    {
      if (m >= 10L)
      {
        if (s >= 10L) {
          out = m + "m" + s + "s";
        } else if (s < 10L) {
          out = m + "m0" + s + "s";
        }
      }
      else if (m < 10L) {
        if (s >= 10L) {
          out = m + "m" + s + "s";
        } else if (s < 10L) {
          out = m + "m0" + s + "s";
        }
      }
    }
    else if (s < 10L) {
      out = "0" + s + "s";
    } else {
      out = s + "s";
    }
    return out;
  }
  
  public static DataInputStream openResource(String name)
  {
    DataInputStream dis = null;
    InputStream is;
    // Returns null when the resource is not found, so callers must check.
    if ((is = "".getClass().getResourceAsStream(name)) != null) {
      dis = new DataInputStream(is);
    }
    return dis;
  }
  
  /**
   * Edges are inclusive, so x = 0 with width 10 accepts 0 through 10.
   */
  public static boolean contains(int xPos, int yPos, int width, int height, int iX, int iY)
  {
    return (iX >= xPos) && (iX <= xPos + width) && (iY >= yPos) && (iY <= yPos + height);
  }
  
  /**
   * Runs Newton's iteration from (num + 1) / 2 and stops once two guesses differ by at most one,
   * so 100 goes 50, 26, 14, 10, 10.
   */
  public static int isqrt(int num)
  {
    if (num <= 0) {
      return 0;
    }
    int rem = (num + 1) / 2;
    int refdiv;
    do
    {
      refdiv = rem;
      rem = rem / 2 + num / (rem << 1);
    } while (Math.abs(refdiv - rem) > 1);
    return rem;
  }
  
  public static Calendar gmtCalendar()
  {
    return Calendar.getInstance(TimeZone.getTimeZone("GMT+7"));
  }
  
  public static void releaseTables()
  {
    sinTable = null;
    cosTable = null;
    tanTable = null;
    random = null;
  }
  
  /**
   * Runs from the static initializer; buildTables is still needed afterwards.
   */
  public static void cinitclone() { Bootstrap.onClassInit(42);initTables(); }
  public static void clears() {sinTable = null;cosTable = null;tanTable = null;random = null; }
}
