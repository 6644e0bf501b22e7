/*
 * Provides whole-degree trigonometry scaled by 1024, integer roots, random numbers, string
 * splitting, countdown text, and small drawing and resource helpers for the game. The static
 * initializer fills the sine table and creates the generator. buildCosTables must run after that
 * and before cos or angle, because both read tables it derives from the sine table. clear and
 * clears drop the tables and the generator, and the trig and random helpers then throw
 * NullPointerException until these are rebuilt.
 */
package app.game6;

import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Calendar;
import java.util.Random;
import java.util.TimeZone;

public final class MathUtil {
   // Sine of 0..90 degrees, scaled by 1024
   private static short[] sinTable;
   // Cosine of 0..90 degrees, scaled by 1024
   private static short[] cosTable;
   // Tangent of 0..90 degrees, scaled by 1024
   private static int[] tanTable;
   /**
    * Shared generator behind randomRange and randomInt. It is created in initSinTable and set to
    * null by clear.
    */
   public static Random random;

   static {
      Static.regClass(56);
      cinitclone();
   }

   public static void initSinTable() {
      sinTable = new short[]{
         (short)0,
         (short)18,
         (short)36,
         (short)54,
         (short)71,
         (short)89,
         (short)107,
         (short)125,
         (short)143,
         (short)160,
         (short)178,
         (short)195,
         (short)213,
         (short)230,
         (short)248,
         (short)265,
         (short)282,
         (short)299,
         (short)316,
         (short)333,
         (short)350,
         (short)367,
         (short)384,
         (short)400,
         (short)416,
         (short)433,
         (short)449,
         (short)465,
         (short)481,
         (short)496,
         (short)512,
         (short)527,
         (short)543,
         (short)558,
         (short)573,
         (short)587,
         (short)602,
         (short)616,
         (short)630,
         (short)644,
         (short)658,
         (short)672,
         (short)685,
         (short)698,
         (short)711,
         (short)724,
         (short)737,
         (short)749,
         (short)761,
         (short)773,
         (short)784,
         (short)796,
         (short)807,
         (short)818,
         (short)828,
         (short)839,
         (short)849,
         (short)859,
         (short)868,
         (short)878,
         (short)887,
         (short)896,
         (short)904,
         (short)912,
         (short)920,
         (short)928,
         (short)935,
         (short)943,
         (short)949,
         (short)956,
         (short)962,
         (short)968,
         (short)974,
         (short)979,
         (short)984,
         (short)989,
         (short)994,
         (short)998,
         (short)1002,
         (short)1005,
         (short)1008,
         (short)1011,
         (short)1014,
         (short)1016,
         (short)1018,
         (short)1020,
         (short)1022,
         (short)1023,
         (short)1023,
         (short)1024,
         (short)1024
      };
      random = new Random();
   }

   /**
    * Cosine comes from sin(90-a), and tangent is sin shifted left by 10 then divided by cos, so
    * both keep the 1024 scale. At 90 degrees cosine is 0, so tangent is pinned to
    * Integer.MAX_VALUE instead of dividing by zero. At 45 degrees both sine and cosine are 724,
    * giving a tangent of 1024.
    */
   public static void buildCosTables() {
      cosTable = new short[91];
      tanTable = new int[91];

      for (int angle = 0; angle <= 90; angle++) {
         cosTable[angle] = sinTable[90 - angle];
         if (cosTable[angle] == 0) {
            tanTable[angle] = Integer.MAX_VALUE;
         } else {
            // Shifting before dividing keeps the scale: at 44 degrees 711<<10 / 737 gives 987.
            tanTable[angle] = (sinTable[angle] << 10) / cosTable[angle];
         }
      }
   }

   /**
    * Folds the quarter table into four quadrants after normalizing. sin(150) reads index 30 and
    * gives 512, sin(200) gives -350 and sin(300) gives -887. Results fall in -1024..1024.
    */
   public static final int sin(int angle) {
      angle = normalizeAngle(angle);
      if (angle >= 0 && angle < 90) {
         return sinTable[angle];
      } else if (angle >= 90 && angle < 180) {
         return sinTable[180 - angle];
      } else {
         return angle >= 180 && angle < 270 ? -sinTable[angle - 180] : -sinTable[360 - angle];
      }
   }

   /**
    * Uses the same folding with cosTable. cos(120) gives -512 and cos(300) gives 512.
    */
   public static final int cos(int angle) {
      angle = normalizeAngle(angle);
      if (angle >= 0 && angle < 90) {
         return cosTable[angle];
      } else if (angle >= 90 && angle < 180) {
         return -cosTable[180 - angle];
      } else {
         return angle >= 180 && angle < 270 ? -cosTable[angle - 180] : cosTable[360 - angle];
      }
   }

   // Angle in degrees of the vector (dx, dy), looked up in the tangent table
   public static final int angle(int dx, int dy) {
      // The slope |dy/dx|, scaled by 1024, is matched to the first tangent entry at least as
      // large, giving 0..90, which is then moved into its quadrant. For (1,1) the ratio is 1024
      // and first meets tanTable[45], so the result is 45. (-1,1) gives 135, (-1,-1) gives 225 and
      // (1,-1) gives 315.
      if (dx != 0) {
         int ratio = Math.abs((dy << 10) / dx);
         int result = 0;

         for (int index = 0; index <= 90; index++) {
            if (tanTable[index] >= ratio) {
               result = index;
               break;
            }
         }

         if (dy >= 0 && dx < 0) {
            result = 180 - result;
         }

         if (dy < 0 && dx < 0) {
            result += 180;
         }

         if (dy < 0 && dx >= 0) {
            result = 360 - result;
         }

         return result;
      } else {
         // A vertical vector gives 90 when dy is positive and 270 otherwise, so (0,0) also gives
         // 270.
         return dy > 0 ? 90 : 270;
      }
   }

   /**
    * Adds or subtracts 360 at most once, so only inputs from -360 to 719 come back in 0..359. sin
    * and cos index their tables by this result.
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
    * min is inclusive and max is exclusive. max must exceed min, or Random.nextInt throws
    * IllegalArgumentException.
    */
   public static int randomRange(int min, int max) {
      return min + random.nextInt(max - min);
   }

   // Integer distance between two points, by Newton iteration
   public static int distance(int x1, int y1, int x2, int y2) {
      int squared;
      if ((squared = (x1 - x2) * (x1 - x2) + (y1 - y2) * (y1 - y2)) <= 0) {
         return 0;
      } else {
         // Newton step (g + n/g)/2. It stops once the change is at most 1. For (0,0) to (3,4): 25
         // gives 13, then 7, then 5, and the result is 5.
         int guess = (squared + 1) / 2;
         int previous;

         do {
            previous = guess;
            guess = (guess + squared / guess) / 2;
         } while (Math.abs(previous - guess) > 1);

         return guess > 0 ? guess : 1;
      }
   }

   public static int randomInt(int bound) {
      return random.nextInt(bound);
   }

   /**
    * Integer.MIN_VALUE has no positive counterpart and comes back unchanged.
    */
   public static int abs(int value) {
      return value > 0 ? value : -value;
   }

   /**
    * Zeroes the current translation, then clips to the full screen size from GameCanvas, so later
    * drawing starts at the screen origin.
    */
   public static void resetClip(GameGraphics graphics) {
      graphics.translate(-graphics.getTranslateX(), -graphics.getTranslateY());
      graphics.setClip(
         0,
         0,
         GameCanvas.screenWidth,
         GameCanvas.screenHeight
      );
   }

   /**
    * count is how many parts precede text, so callers pass 0. The deepest call, with no separator
    * left, allocates an array sized to the total part count, and each level fills its own slot on
    * the way back. "a,b,c" split on "," recurses on "b,c" and then "c", makes three slots and
    * fills "c", "b", "a". A trailing separator yields a final empty part.
    */
   public static String[] split(String text, String separator, int count) {
      int index;
      String[] parts;
      if ((index = text.indexOf(separator)) >= 0) {
         parts = split(text.substring(index + separator.length()), separator, count + 1);
      } else {
         parts = new String[count + 1];
         index = text.length();
      }

      parts[count] = text.substring(0, index);
      return parts;
   }

   /**
    * Shows the time left until startTime + duration milliseconds as its two largest units, with
    * the second zero padded. 90000 s gives "1d01h", 3700 s gives "1h01m", 125 s gives "2m05s" and
    * 7 s gives "07s". Less than one whole second left gives an empty string.
    */
   public static String formatTimeLeft(long startTime, int duration) {
      String empty = "";
      long total;
      if ((total = (startTime + duration - System.currentTimeMillis()) / 1000L) <= 0L) {
         return "";
      }

      long days = 0L;
      long hours = 0L;
      // minutes starts as whole minutes for the under-an-hour case. The hour branch replaces it
      // with minutes past the hour.
      long minutes = total / 60L;
      long seconds = total;
      if (total >= 86400L) {
         days = total / 86400L;
         hours = total % 86400L / 3600L;
      } else if (total >= 3600L) {
         hours = total / 3600L;
         minutes = total % 3600L / 60L;
      } else if (total >= 60L) {
         seconds = total % 60L;
      } else {
         seconds = total;
      }

      String text;
      if (days > 0L) {
         if (days >= 10L) {
            text = hours < 1L ? days + "d" : hours < 10L ? days + "d0" + hours + "h" : days + "d" + hours + "h";
         } else {
            if (days >= 10L) {
               return empty;
            }

            text = hours < 1L ? days + "d" : hours < 10L ? days + "d0" + hours + "h" : days + "d" + hours + "h";
         }
      } else if (hours > 0L) {
         if (hours >= 10L) {
            text = minutes < 1L ? hours + "h" : minutes < 10L ? hours + "h0" + minutes + "m" : hours + "h" + minutes + "m";
         } else {
            if (hours >= 10L) {
               return empty;
            }

            text = minutes < 1L ? hours + "h" : minutes < 10L ? hours + "h0" + minutes + "m" : hours + "h" + minutes + "m";
         }
      } else {
         String shortText;
         if (minutes > 0L) {
            if (minutes >= 10L) {
               if (seconds >= 10L) {
                  shortText = minutes + "m" + seconds + "s";
               } else {
                  if (seconds >= 10L) {
                     return empty;
                  }

                  shortText = minutes + "m0" + seconds + "s";
               }
            } else {
               if (minutes >= 10L) {
                  return empty;
               }

               if (seconds >= 10L) {
                  shortText = minutes + "m" + seconds + "s";
               } else {
                  if (seconds >= 10L) {
                     return empty;
                  }

                  shortText = minutes + "m0" + seconds + "s";
               }
            }
         } else {
            shortText = seconds < 10L ? "0" + seconds + "s" : seconds + "s";
         }

         text = shortText;
      }

      return text;
   }

   /**
    * Looks the path up through String's class, so only a path starting with "/" resolves from the
    * classpath root. Returns null when nothing is found, and the caller owns and closes the
    * stream.
    */
   public static DataInputStream openResource(String path) {
      DataInputStream stream = null;
      InputStream resourceStream;
      if ((resourceStream = "".getClass().getResourceAsStream(path)) != null) {
         stream = new DataInputStream(resourceStream);
      }

      return stream;
   }

   /**
    * Both edges are inclusive, so x 10 with width 5 accepts pointX 10 through 15.
    */
   public static boolean contains(int x, int y, int width, int height, int pointX, int pointY) {
      return pointX >= x && pointX <= x + width && pointY >= y && pointY <= y + height;
   }

   // Integer square root by Newton iteration
   public static int sqrt(int value) {
      if (value <= 0) {
         return 0;
      } else {
         // Same Newton step as distance. sqrt(25) goes 13, 7, 5 and returns 5.
         int guess = (value + 1) / 2;

         while (true) {
            int next = (guess + value / guess) / 2;
            // Stopping once a step changes by at most 1 can leave the answer one above the floor
            // root: 8 goes 4, then 3, and returns 3. distance behaves the same way.
            if (Math.abs(guess - next) <= 1) {
               return next > 0 ? next : 1;
            }

            guess = next;
         }
      }
   }

   /**
    * Always uses the fixed GMT+7 zone, not the device zone.
    */
   public static Calendar getCalendar() {
      return Calendar.getInstance(TimeZone.getTimeZone("GMT+7"));
   }

   /**
    * After this, sin, cos, angle, randomRange and randomInt throw NullPointerException until
    * initSinTable and buildCosTables run again.
    */
   public static void clear() {
      sinTable = null;
      cosTable = null;
      tanTable = null;
      random = null;
   }

   /**
    * Runs at class load from the static initializer. It builds only the sine table and the
    * generator, not the cosine and tangent tables.
    */
   public static void cinitclone() {
      Bootstrap.init(42);
      initSinTable();
   }

   public static void clears() {
      sinTable = null;
      cosTable = null;
      tanTable = null;
      random = null;
   }
}
