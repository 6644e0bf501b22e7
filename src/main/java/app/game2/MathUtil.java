/*
 * Fixed-point trigonometry, integer math and small string, time and resource helpers, all as
 * static methods. Angles are whole degrees and trig values are scaled by 1024. initSineTable fills
 * the 0..90 sine table and the Random. initTangentTables must run after it, because it builds the
 * cosine and tangent tables that cos and atan2Degrees read from that sine table. sin and cos fold
 * a normalized angle back onto the quarter-wave tables and give each quadrant its sign. unload
 * drops every table and the Random, so the trig and random methods need both init methods run
 * again before use.
 */
package app.game2;

import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Calendar;
import java.util.Random;
import java.util.TimeZone;

public final class MathUtil {
    private static short[] sineTable;
    /**
     * Holds sineTable[90 - i] for i in 0..90 and is filled only by initTangentTables.
     */
    private static short[] cosineTable;
    /**
     * tan(i) scaled by 1024 for i in 0..90, non-decreasing, with entry 90 set to Integer.MAX_VALUE
     * because its cosine is 0.
     */
    private static int[] tangentRatios;
    public static Random random;

    // Sine values for 0..90 degrees, scaled by 1024.
    public static void initSineTable() {
        sineTable = new short[]{0, 18, 36, 54, 71, 89, 107, 125, 143, 160, 178, 195, 213, 230, 248, 265, 282, 299, 316, 333, 350, 367, 384, 400, 416, 433, 449, 465, 481, 496, 512, 527, 543, 558, 573, 587, 602, 616, 630, 644, 658, 672, 685, 698, 711, 724, 737, 749, 761, 773, 784, 796, 807, 818, 828, 839, 849, 859, 868, 878, 887, 896, 904, 912, 920, 928, 935, 943, 949, 956, 962, 968, 974, 979, 984, 989, 994, 998, 1002, 1005, 1008, 1011, 1014, 1016, 1018, 1020, 1022, 1023, 1023, 1024, 1024};
        // The Random is created here as well, so randomRange and randomInt depend on initSineTable
        // having run.
        random = new Random();
    }

    // Builds cosine and tangent (scaled by 1024) tables from the sine table.
    public static void initTangentTables() {
        cosineTable = new short[91];
        tangentRatios = new int[91];
        int i = 0;
        while (i <= 90) {
            // cos(i) equals sin(90 - i), so the cosine table is the sine table read backwards.
            cosineTable[i] = sineTable[90 - i];
            if (cosineTable[i] == 0) {
                // Only entry 90 has a zero cosine, since sineTable[0] is 0; the MAX_VALUE sentinel
                // there gives the atan2Degrees search an end.
                tangentRatios[i] = Integer.MAX_VALUE;
            } else {
                // Shifting left by 10 keeps the quotient scaled by 1024. For i = 30: (512 << 10) /
                // 887 = 591, and for i = 45: 724 * 1024 / 724 = 1024.
                tangentRatios[i] = (sineTable[i] << 10) / cosineTable[i];
            }
            i++;
        }
    }

    /**
     * Folds the normalized angle onto the 0..90 table: 90..179 mirrors to 180 - ind, 180..269 uses
     * ind - 180 negated, and 270..359 uses 360 - ind negated. So sin(210) is -sineTable[30] = -512
     * and sin(300) is -sineTable[60] = -887.
     */
    public static final int sin(int angle) {
        int ind = normalizeAngle(angle);
        if (ind >= 0 && ind < 90) {
            return sineTable[ind];
        }
        if (ind >= 90 && ind < 180) {
            return sineTable[180 - ind];
        }
        if (ind < 180 || ind >= 270) {
            return -sineTable[360 - ind];
        }
        return -sineTable[ind - 180];
    }

    /**
     * Uses the same quadrant folding with cosine signs, positive in 0..89 and 270..359 and
     * negative between: cos(120) is -cosineTable[60] = -512. cosineTable is filled only by
     * initTangentTables, so that must have run.
     */
    public static final int cos(int angle) {
        int ind = normalizeAngle(angle);
        if (ind >= 0 && ind < 90) {
            return cosineTable[ind];
        }
        if (ind >= 90 && ind < 180) {
            return -cosineTable[180 - ind];
        }
        if (ind < 180 || ind >= 270) {
            return cosineTable[360 - ind];
        }
        return -cosineTable[ind - 180];
    }

    /**
     * Returns 0 toward positive dy, 90 toward positive dx, 180 toward negative dy and 270 toward
     * negative dx. When dy is 0, any dx that is not positive, including 0, gives 270.
     */
    public static final int atan2Degrees(int dy, int dx) {
        int i;
        if (dy == 0) {
            return dx > 0 ? 90 : 270;
        } else {
            // |dx / dy| scaled by 1024 is the tangent of the angle away from the dy axis; dx = dy
            // = 10 gives 1024.
            int ratio = Math.abs((dx << 10) / dy);
            int bestIndex = 0;
            i = 0;
            // Linear search for the first entry at or above the ratio, so the angle rounds up to
            // the next whole degree. A ratio of 1024 stops at 45.
            while (i <= 90) {
                if (tangentRatios[i] >= ratio) {
                    bestIndex = i;
                    break;
                } else {
                    i++;
                }
            }
            i = bestIndex;
            // Quadrant fixes: dx >= 0 with dy < 0 gives 180 - i (10, -10 gives 135); both negative
            // gives 180 + i (225); dx < 0 with dy > 0 returns 360 - i (315).
            if (dx >= 0 && dy < 0) {
                i = 180 - i;
            }
            if (dx < 0 && dy < 0) {
                i += 180;
            }
            if (dx >= 0 || dy < 0) {
                return i;
            }
            return 360 - i;
        }
    }

    /**
     * Only one 360 is subtracted or added, so inputs in -360..719 land in 0..359: 400 gives 40 and
     * -30 gives 330.
     */
    public static final int normalizeAngle(int angle) {
        if (angle >= 360) {
            angle -= 360;
        }
        if (angle < 0) {
            return angle + 360;
        }
        return angle;
    }

    /**
     * The result runs from min inclusive to max exclusive; Random.nextInt throws
     * IllegalArgumentException when max - min is not positive.
     */
    public static int randomRange(int min, int max) {
        return min + random.nextInt(max - min);
    }

    // Integer square root of the squared distance, by Newton iteration.
    public static int distance(int x1, int y1, int x2, int y2) {
        int dist = ((x1 - x2) * (x1 - x2)) + ((y1 - y2) * (y1 - y2));
        if (dist <= 0) {
            return 0;
        }
        // Worked case: a squared distance of 25 starts at 13, then goes to 6, then 5; the step
        // from 6 to 5 is within 1, so 5 is returned. Stopping on a change of at most 1 can leave
        // the result one away from the exact floor root.
        int result = (dist + 1) / 2;
        while (true) {
            int lastResult = result;
            result = (result / 2) + (dist / (result << 1));
            if (Math.abs(lastResult - result) <= 1) {
                return result;
            }
        }
    }

    public static int randomInt(int range) {
        return random.nextInt(range);
    }

    public static int abs(int value) {
        return value > 0 ? value : -value;
    }

    /**
     * The translation is cleared first, so the full-screen clip is set at the untranslated origin.
     */
    public static void resetClip(Painter graphics) {
        graphics.translate(-graphics.getTranslateX(), -graphics.getTranslateY());
        graphics.setClip(0, 0, Game.screenWidth, Game.screenHeight);
    }

    /**
     * Each match recurses on the rest of the string with ind + 1. The call that finds no further
     * match allocates ind + 1 slots, and each level fills its own slot on the way back.
     * split("a,b,c", ",", 0) gives a, b, c, and a trailing separator yields a final empty string;
     * a starting ind above 0 leaves the leading slots null.
     */
    public static String[] split(String str, String token, int ind) {
        int pos = str.indexOf(token);
        String[] arr;
        if (pos >= 0) {
            arr = split(str.substring(pos + token.length()), token, ind + 1);
        } else {
            arr = new String[(ind + 1)];
            pos = str.length();
        }
        arr[ind] = str.substring(0, pos);
        return arr;
    }

    public static String formatCountdown(long timestamp, int offset) {
        long now = System.currentTimeMillis();
        String result = "";
        // Seconds left until timestamp plus offset, both in milliseconds; a zero or past remainder
        // returns an empty string.
        long diff = ((timestamp + ((long) offset)) - now) / 1000;
        if (diff <= 0) {
            return "";
        }
        long days = 0;
        long hours = 0;
        long minutes = diff / 60;
        long seconds = diff;
        // Only the two largest units are kept and the second is zero-padded: 90061 seconds gives
        // 1d01h, 3725 gives 1h02m, 125 gives 2m05s and 7 gives 07s. A zero second unit is dropped
        // only after days or hours, as in 3d.
        if (diff >= 86400) {
            days = diff / 86400;
            hours = (diff % 86400) / 3600;
        } else if (diff >= 3600) {
            hours = diff / 3600;
            minutes = (diff % 3600) / 60;
        } else if (diff >= 60) {
            seconds = diff % 60;
        } else {
            seconds = diff;
        }
        if (days > 0) {
            if (days >= 10) {
                if (hours < 1) {
                    result = days + "d";
                } else if (hours < 10) {
                    result = days + "d0" + hours + "h";
                } else {
                    result = days + "d" + hours + "h";
                }
            } else if (days < 10) {
                if (hours < 1) {
                    result = days + "d";
                } else if (hours < 10) {
                    result = days + "d0" + hours + "h";
                } else {
                    result = days + "d" + hours + "h";
                }
            }
        } else if (hours > 0) {
            if (hours >= 10) {
                if (minutes < 1) {
                    result = hours + "h";
                } else if (minutes < 10) {
                    result = hours + "h0" + minutes + "m";
                } else {
                    result = hours + "h" + minutes + "m";
                }
            } else if (hours < 10) {
                if (minutes < 1) {
                    result = hours + "h";
                } else if (minutes < 10) {
                    result = hours + "h0" + minutes + "m";
                } else {
                    result = hours + "h" + minutes + "m";
                }
            }
        } else if (minutes > 0) {
            if (minutes >= 10) {
                if (seconds >= 10) {
                    result = minutes + "m" + seconds + "s";
                } else if (seconds < 10) {
                    result = minutes + "m0" + seconds + "s";
                }
            } else if (minutes < 10) {
                if (seconds >= 10) {
                    result = minutes + "m" + seconds + "s";
                } else if (seconds < 10) {
                    result = minutes + "m0" + seconds + "s";
                }
            }
        } else if (seconds < 10) {
            result = "0" + seconds + "s";
        } else {
            result = seconds + "s";
        }
        return result;
    }

    public static DataInputStream openResource(String name) {
        DataInputStream dis = null;
        // The name is looked up through the String class's getResourceAsStream; null is returned
        // when nothing is found.
        InputStream is = "".getClass().getResourceAsStream(name);
        if (is != null) {
            dis = new DataInputStream(is);
        }
        return dis;
    }

    public static boolean inRect(int rx, int ry, int rw, int rh, int tx, int ty) {
        // Edges are inclusive, so a rect at x 0 with width 10 accepts tx from 0 through 10.
        if (tx < rx || tx > rx + rw || ty < ry || ty > ry + rh) {
            return false;
        }
        return true;
    }
    /**
     * Uses the same Newton iteration as distance, applied to n directly; n of 0 or below gives 0.
     */
    public static int sqrt(int n){
        if (n <= 0) return 0;
        int x = (n + 1)/2; for(;;){ int nx = x/2 + n/(2*x); if (Math.abs(x - nx) <= 1) return nx; x = nx; }
    }

    
    /**
     * Returns a calendar for the current time in the fixed GMT+7 zone.
     */
    public static Calendar getGmtPlus7Calendar() {return Calendar.getInstance(TimeZone.getTimeZone("GMT+7"));}
    /**
     * After this call, sin, cos, atan2Degrees and the random helpers need initSineTable and
     * initTangentTables run again.
     */
    public static void unload() {
        sineTable = null;
        cosineTable = null;
        tangentRatios = null;
        random = null;
    }
    static {Static.regClass(56);MathUtil.cinitclone();}
    /**
     * Run by the static initializer, so sineTable and random exist once the class loads; the
     * cosine and tangent tables still need initTangentTables.
     */
    public static void cinitclone() {Bootstrap.ensureLoaded(42);MathUtil.initSineTable();}
    public static void clears() {unload();}
}
