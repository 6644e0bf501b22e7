/*
 * Fixed-point helpers: trigonometry in whole degrees with results scaled by 1024, integer square
 * roots and distances, random numbers, string splitting, countdown text, resource loading and
 * drawing-surface reset. The trigonometry reads a 91-entry quarter-wave sine table; cos and tan
 * tables are derived from it. sin and cos fold each quadrant back onto those tables, and atan2
 * searches the tan table linearly. All tables and the Random are shared static state, so
 * initTables must run before buildInverseTables, which must run before cos or atan2. releaseTables
 * or clears drop everything until initTables runs again.
 */
package app.client4;

import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Calendar;
import java.util.Random;
import java.util.TimeZone;

public final class MathUtil {
   // Sine values for 0..90 degrees, scaled by 1024
   private static short[] sinTable;
   /**
    * Cosine for 0..90 degrees, mirrored from the sine table, so it has the same 1024 scale.
    */
   private static short[] cosTable;
   /**
    * Sine divided by cosine, scaled by 1024; an entry is Integer.MAX_VALUE wherever the cosine
    * entry is zero, so atan2's search always ends on a match at that entry.
    */
   private static int[] tanTable;
   public static Random random;

   static {
      Static.regClass(56);
      cinitclone();
   }

   public static void initTables() {
      sinTable = new short[]{
         0,   18,  36,  54,  71,  89,  107, 125, 143, 160,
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
    * Reads sinTable, so initTables must have run first; cos(a) equals sin(90 - a), so no separate
    * cosine data is needed.
    */
   public static void buildInverseTables() {
      cosTable = new short[91];
      tanTable = new int[91];

      for (int degree = 0; degree <= 90; degree++) {
         cosTable[degree] = sinTable[90 - degree];
         if (cosTable[degree] == 0) {
            tanTable[degree] = Integer.MAX_VALUE;
         } else {
            tanTable[degree] = (sinTable[degree] << 10) / cosTable[degree];
         }
      }
   }

   public static final int sin(int degrees) {
      int angle;
      // Each quadrant maps onto a 0..90 index, for example 200 gives -sinTable[20] and 300 gives
      // -sinTable[60]; 90 itself takes the second branch and reads sinTable[90].
      if ((angle = normalizeAngle(degrees)) >= 0 && angle < 90) {
         return sinTable[angle];
      } else if (angle >= 90 && angle < 180) {
         return sinTable[180 - angle];
      } else {
         return angle >= 180 && angle < 270 ? -sinTable[angle - 180] : -sinTable[360 - angle];
      }
   }

   public static final int cos(int degrees) {
      int angle;
      if ((angle = normalizeAngle(degrees)) >= 0 && angle < 90) {
         return cosTable[angle];
      } else if (angle >= 90 && angle < 180) {
         return -cosTable[180 - angle];
      } else {
         return angle >= 180 && angle < 270 ? -cosTable[angle - 180] : cosTable[360 - angle];
      }
   }

   /**
    * Returns whole degrees in 0..359: the ratio |dy * 1024 / dx| picks the first table angle whose
    * tangent reaches it, and the signs then choose the quadrant.
    */
   public static final int atan2(int dx, int dy) {
      if (dx != 0) {
         int ratio = Math.abs((dy << 10) / dx);
         int angle = 0;

         for (int degree = 0; degree <= 90; degree++) {
            if (tanTable[degree] >= ratio) {
               angle = degree;
               break;
            }
         }

         // With a table angle a, dx < 0 and dy >= 0 gives 180 - a, both negative gives 180 + a,
         // and dx >= 0 with dy < 0 gives 360 - a.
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
      } else {
         // A vertical vector gives 90 when dy is positive; dy of zero or below gives 270,
         // including the zero vector.
         return dy > 0 ? 90 : 270;
      }
   }

   /**
    * Adds or subtracts 360 at most once, so only inputs from -360 to 719 come out in 0..359.
    */
   public static final int normalizeAngle(int degrees) {
      if (degrees >= 360) {
         degrees -= 360;
      }

      if (degrees < 0) {
         degrees += 360;
      }

      return degrees;
   }

   public static int randomRange(int min, int max) {
      // min is inclusive and max exclusive; max must be greater than min, or Random.nextInt throws
      // IllegalArgumentException.
      return min + random.nextInt(max - min);
   }

   public static int distance(int x1, int y1, int x2, int y2) {
      int squared;
      // Coordinate differences beyond about 46340 overflow the int square; a result of zero or
      // below returns 0.
      if ((squared = (x1 - x2) * (x1 - x2) + (y1 - y2) * (y1 - y2)) <= 0) {
         return 0;
      } else {
         // Integer Newton iteration for the square root
         int guess = (squared + 1) / 2;
         int previous;

         do {
            previous = guess;
            // For 25 the guesses run 13, 6, 5, and the loop stops when two guesses differ by at
            // most 1, so the result can be off by one.
            guess = guess / 2 + squared / (guess << 1);
         } while (Math.abs(previous - guess) > 1);

         return guess;
      }
   }

   public static int randomBelow(int bound) {
      return random.nextInt(bound);
   }

   public static int abs(int value) {
      return value > 0 ? value : -value;
   }

   public static void recenter(DrawSurface surface) {
      // Undoes any translation left on the surface and then clips to the full MainScreen size.
      surface.translate(-surface.getTranslateX(), -surface.getTranslateY());
      surface.setClip(0, 0, MainScreen.screenWidth, MainScreen.screenHeight);
   }

   /**
    * Call with index 0: each level recurses past the first separator, and the deepest call
    * allocates an array sized to the piece count. Each level then fills its own slot on the way
    * back, so "a,b" gives {"a", "b"} and "a," gives {"a", ""}.
    */
   public static String[] splitString(String text, String separator, int index) {
      int position;
      String[] parts;
      if ((position = text.indexOf(separator)) >= 0) {
         parts = splitString(text.substring(position + separator.length()), separator, index + 1);
      } else {
         parts = new String[index + 1];
         position = text.length();
      }

      parts[index] = text.substring(0, position);
      return parts;
   }

   public static String formatCountdown(long startTime, int duration) {
      String result = "";
      // startTime and duration are in milliseconds; the remaining time is truncated to whole
      // seconds.
      long seconds = (startTime + duration - System.currentTimeMillis()) / 1000L;
      if (seconds <= 0L) {
         return "";
      } else {
         long days = 0L;
         long hours = 0L;
         long minutes = seconds / 60L;
         long secs = seconds;
         // The largest nonzero unit picks the branch: 90061 seconds gives days 1 and hours 1, 3725
         // gives hours 1 and minutes 2, and 65 gives minutes 1 and seconds 5.
         if (seconds >= 86400L) {
            days = seconds / 86400L;
            hours = seconds % 86400L / 3600L;
         } else if (seconds >= 3600L) {
            hours = seconds / 3600L;
            minutes = seconds % 3600L / 60L;
         } else if (seconds >= 60L) {
            secs = seconds % 60L;
         } else {
            secs = seconds;
         }

         // Two units are shown, with the smaller padded to two digits, so 90061 gives "1d01h" and
         // 3725 gives "1h02m". A zero day-level or hour-level remainder is dropped, so 7200 gives
         // "2h".
         if (days > 0L) {
            if (days >= 10L) {
               if (hours < 1L) {
                  result = days + "d";
               } else if (hours < 10L) {
                  result = days + "d" + "0" + hours + "h";
               } else {
                  result = days + "d" + hours + "h";
               }
            } else if (days < 10L) {
               if (hours < 1L) {
                  result = days + "d";
               } else if (hours < 10L) {
                  result = days + "d" + "0" + hours + "h";
               } else {
                  result = days + "d" + hours + "h";
               }
            }
         } else if (hours > 0L) {
            if (hours >= 10L) {
               if (minutes < 1L) {
                  result = hours + "h";
               } else if (minutes < 10L) {
                  result = hours + "h" + "0" + minutes + "m";
               } else {
                  result = hours + "h" + minutes + "m";
               }
            } else if (hours < 10L) {
               if (minutes < 1L) {
                  result = hours + "h";
               } else if (minutes < 10L) {
                  result = hours + "h" + "0" + minutes + "m";
               } else {
                  result = hours + "h" + minutes + "m";
               }
            }
         } else if (minutes > 0L) {
            // Minute-level output always shows seconds, so 120 gives "2m00s" and 65 gives "1m05s".
            if (minutes >= 10L) {
               if (secs >= 10L) {
                  result = minutes + "m" + secs + "s";
               } else if (secs < 10L) {
                  result = minutes + "m" + "0" + secs + "s";
               }
            } else if (minutes < 10L) {
               if (secs >= 10L) {
                  result = minutes + "m" + secs + "s";
               } else if (secs < 10L) {
                  result = minutes + "m" + "0" + secs + "s";
               }
            }
         } else if (secs < 10L) {
            result = "0" + secs + "s";
         } else {
            result = secs + "s";
         }

         return result;
      }
   }

   public static DataInputStream openResource(String path) {
      DataInputStream stream = null;
      InputStream input;
      // Class.getResourceAsStream resolves names without a leading slash relative to the String
      // class's package; the method returns null when nothing is found, and callers must check for
      // it.
      if ((input = "".getClass().getResourceAsStream(path)) != null) {
         stream = new DataInputStream(input);
      }

      return stream;
   }

   public static boolean inRect(int x, int y, int width, int height, int pointX, int pointY) {
      // Both edges count as inside, so a width of 10 at x 0 accepts pointX 10.
      return pointX >= x && pointX <= x + width && pointY >= y && pointY <= y + height;
   }

   /**
    * Same Newton iteration as distance: 25 goes 13, 6, 5 and returns 5.
    */
   public static int sqrt(int value) {
      if (value <= 0) {
         return 0;
      } else {
         int guess = (value + 1) / 2;

         while (true) {
            int next = guess / 2 + value / (guess << 1);
            if (Math.abs(guess - next) <= 1) {
               return next;
            }

            guess = next;
         }
      }
   }

   public static Calendar gmtCalendar() {
      // Uses a fixed offset of seven hours from GMT, whatever the device time zone.
      return Calendar.getInstance(TimeZone.getTimeZone("GMT+7"));
   }

   /**
    * Afterwards every trig and random method fails on a null reference until initTables, and then
    * buildInverseTables, run again.
    */
   public static void releaseTables() {
      sinTable = null;
      cosTable = null;
      tanTable = null;
      random = null;
   }

   public static void cinitclone() {
      InitTrace.record(42);
      initTables();
   }

   public static void clears() {
      sinTable = null;
      cosTable = null;
      tanTable = null;
      random = null;
   }
}
