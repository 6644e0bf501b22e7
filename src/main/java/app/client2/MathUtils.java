/*
 * Integer-only math helpers: degree-based sine, cosine and atan2 read lookup tables scaled by
 * 1024, alongside Newton-iteration square roots, random helpers, string splitting, countdown
 * formatting, resource loading and a rectangle hit test. Class loading fills the sine table and
 * creates the shared Random, but initTangentTable must then be called before cos or atan2, because
 * it derives the cosine and tangent tables from the sine table. release and clears drop every
 * table and the Random, so the trig and random methods need the init methods again afterwards.
 */
package app.client2;

import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Calendar;
import java.util.Random;
import java.util.TimeZone;

public final class MathUtils {

	public static Random random;
	private static short sineTable[];
	private static short cosineTable[];
	/**
	 * Tangent of 0..90 degrees scaled by 1024, with the maximum int at 90 degrees.
	 */
	private static int tangentTable[];

	static {
		Static.regClass(56);
		cinitclone();
	}

	public static void initSineTable() {
		// Sine of 0..90 degrees, scaled by 1024.
		sineTable = (new short[] { 0, 18, 36, 54, 71, 89, 107,
									125, 143, 160, 178, 195, 213, 230, 248,
									265, 282, 299, 316, 333, 350, 367, 384,
									400, 416, 433, 449, 465, 481, 496, 512,
									527, 543, 558, 573, 587, 602, 616, 630,
									644, 658, 672, 685, 698, 711, 724, 737,
									749, 761, 773, 784, 796, 807, 818, 828,
									839, 849, 859, 868, 878, 887, 896, 904,
									912, 920, 928, 935, 943, 949, 956, 962,
									968, 974, 979, 984, 989, 994, 998, 1002,
									1005, 1008, 1011, 1014, 1016, 1018, 1020,
									1022, 1023, 1023, 1024, 1024 });
		random = new Random();
	}

	/**
	 * Reads sineTable, so initSineTable must already have run; cosineTable[i] equals sin(90-i),
	 * and tangentTable[45] works out to 724*1024/724 = 1024.
	 */
	public static void initTangentTable() {
		cosineTable = new short[91];
		tangentTable = new int[91];
		for (int i = 0; i <= 90; i++) {
			// Cosine mirrors the sine table; tangent is also scaled by 1024.
			cosineTable[i] = sineTable[90 - i];
			if (cosineTable[i] == 0) {
				// cos(90) is 0, so the maximum int stands in for an infinite tangent; it also
				// guarantees that atan2's search always stops at or before index 90.
				tangentTable[i] = 0x7fffffff;
			} else {
				tangentTable[i] = (sineTable[i] << 10) / cosineTable[i];
			}
		}
	}

	/**
	 * Folds the angle into the first quadrant and fixes the sign: sin(-30) normalizes to 330 and
	 * returns -sineTable[30] = -512, which is -0.5 scaled by 1024.
	 */
	public static final int sin(int i) {
		i = normalizeAngle(i);
		if (i >= 0 && i < 90) {
			return sineTable[i];
		}
		if (i >= 90 && i < 180) {
			return sineTable[180 - i];
		}
		if (i >= 180 && i < 270) {
			return -sineTable[i - 180];
		} else {
			return -sineTable[360 - i];
		}
	}

	/**
	 * Same folding on the cosine table: cos(120) returns -cosineTable[60] = -sineTable[30] = -512.
	 */
	public static final int cos(int i) {
		i = normalizeAngle(i);
		if (i >= 0 && i < 90) {
			return (int) cosineTable[i];
		}
		if (i >= 90 && i < 180) {
			return -cosineTable[180 - i];
		}
		if (i >= 180 && i < 270) {
			return -cosineTable[i - 180];
		} else {
			return (int) cosineTable[360 - i];
		}
	}

	/**
	 * i is the horizontal and j the vertical component; the loop picks the smallest whole degree
	 * whose tangent reaches |j*1024/i|. For i=100, j=100 the ratio is 1024, tangentTable[44] is
	 * 987 and [45] is 1024, so 45; with j=-100 the last branch gives 315.
	 */
	public static final int atan2(int i, int j) {
		int l = 0;
		int ratio;
		if (i != 0) {
			ratio = Math.abs((j << 10) / i);
			for (int k = 0; k <= 90; k++) {
				if (tangentTable[k] >= ratio) {
					l = k;
					break;
				}
			}

			if (j >= 0 && i < 0) {
				l = 180 - l;
			}
			if (j < 0 && i < 0) {
				l += 180;
			}
			if (j < 0 && i >= 0) {
				l = 360 - l;
			}
		} else {
			// With i at 0 the result is 90 for positive j and 270 otherwise, including j of 0.
			l = j > 0 ? 90 : 270;
		}
		return l;
	}

	/**
	 * Adds or subtracts 360 only once, so only inputs from -360 to 719 end up in 0..359, the range
	 * the table lookups need.
	 */
	public static final int normalizeAngle(int i) {
		if (i >= 360) {
			i -= 360;
		}
		if (i < 0) {
			i += 360;
		}
		return i;
	}

	public static int randomRange(int min, int max) {
		// Returns a value in [min, max); max must exceed min, since Random.nextInt throws for a
		// bound that is not positive.
		return min + random.nextInt(max - min);
	}

	public static int distance(int x1, int y1, int x2, int y2) {
		int sum = (x1 - x2) * (x1 - x2) + (y1 - y2) * (y1 - y2);
		// A zero sum, or a negative one after the squares wrap past int range, gives 0.
		if (sum <= 0) {
			return 0;
		}
		// Integer square root by Newton iteration.
		int previous;
		// Iterates x = x/2 + sum/(2x) until two estimates differ by at most one; for points (0,0)
		// and (3,4) the sum 25 goes 13, 6, 5 and returns 5.
		int i = (sum + 1) / 2;
		do {
			previous = i;
			i = previous / 2 + sum / (previous << 1);
		} while (Math.abs(previous - i) > 1);
		return i;
	}

	public static int randomInt(int max) {
		return random.nextInt(max);
	}

	public static int abs(int value) {
		return value > 0 ? value : -value;
	}

	public static void centerView(GameGraphics graphics) {
		graphics.translate(-graphics.getTranslateX(), -graphics.getTranslateY());
		graphics.setClip(0, 0, MainCanvas.screenWidth, MainCanvas.screenHeight);
	}

	/**
	 * Callers pass n as 0; each level cuts at the first separator and recurses on the rest, the
	 * deepest level allocates one slot per piece, and slots fill while unwinding. "a,b,c" with ","
	 * gives {"a","b","c"}; "a," gives {"a",""}.
	 */
	public static String[] splitString(String str, String sep, int n) {
		int i = str.indexOf(sep);
		final String[] split;
		if (i >= 0) {
			split = splitString(str.substring(i + sep.length()), sep, n + 1);
		} else {
			split = new String[n + 1];
			i = str.length();
		}
		split[n] = str.substring(0, i);
		return split;
	}

	/**
	 * duration plus offset is an absolute time in milliseconds; shows only the two largest units
	 * of the whole seconds left, with the second unit padded to two digits, and returns "" once
	 * that time has passed.
	 */
	public static String formatTimeLeft(long duration, int offset) {
		String str = "";
		long timeRemaining = (duration + offset - System.currentTimeMillis()) / 1000;
		if (timeRemaining <= 0) {
			return "";
		}
		long days = 0;
		long hours = 0;
		long minutes = timeRemaining / 60;
		long seconds = timeRemaining;

		// 90061 seconds gives 1 day and 1 hour, so "1d01h"; 3725 gives "1h02m"; 125 gives "2m05s";
		// 7 gives "07s". A zero second unit is dropped, as in "2d".
		if (timeRemaining >= 86400) {
			days = timeRemaining / 86400;
			hours = (timeRemaining % 86400) / 3600;
		} else if (timeRemaining >= 3600) {
			hours = timeRemaining / 3600;
			minutes = (timeRemaining % 3600) / 60;
		} else if (timeRemaining >= 60) {
			seconds = timeRemaining % 60;
		}

		if (days > 0) {
			if (days >= 10) {
				str = (hours < 1) ? (days + "d") : ((hours < 10) ? (days + "d0" + hours + "h") : (days + "d" + hours + "h"));
			} else if (days < 10) {
				str = (hours < 1) ? (days + "d") : ((hours < 10) ? (days + "d0" + hours + "h") : (days + "d" + hours + "h"));
			}
		} else if (hours > 0) {
			if (hours >= 10) {
				str = (minutes < 1) ? (hours + "h") : ((minutes < 10) ? (hours + "h0" + minutes + "m") : (hours + "h" + minutes + "m"));
			} else if (hours < 10) {
				str = (minutes < 1) ? (hours + "h") : ((minutes < 10) ? (hours + "h0" + minutes + "m") : (hours + "h" + minutes + "m"));
			}
		} else if (minutes > 0) {
			if (minutes >= 10) {
				if (seconds >= 10) {
					str = minutes + "m" + seconds + "s";
				} else if (seconds < 10) {
					str = minutes + "m0" + seconds + "s";
				}
			} else if (minutes < 10) {
				if (seconds >= 10) {
					str = minutes + "m" + seconds + "s";
				} else if (seconds < 10) {
					str = minutes + "m0" + seconds + "s";
				}
			}
		} else if (seconds < 10) {
			str = "0" + seconds + "s";
		} else {
			str = seconds + "s";
		}
		return str;
	}

	public static DataInputStream openResource(String path) {
		DataInputStream dataInputStream = null;
		// Looks the path up through String.class, so a relative path resolves against the
		// java/lang package and callers need a leading slash; returns null when the resource is
		// not found.
		InputStream inputStream = "".getClass().getResourceAsStream(path);
		if (inputStream != null) {
			dataInputStream = new DataInputStream(inputStream);
		}
		return dataInputStream;
	}

	public static boolean inRect(int rx, int ry, int rw, int rh, int px, int py) {
		// Both edges count as inside, so rx=10, rw=5 accepts px from 10 to 15.
		return (px >= rx && px <= rx + rw) && (py >= ry && py <= ry + rh);
	}

	public static int sqrt(int x) {
		if (x <= 0) {
			return 0;
		}
		int previous;
		// Same Newton loop as distance; it stops once estimates differ by one, so x=10 goes 5, 3,
		// 2 and returns 2.
		int estimate = (x + 1) / 2;
		do {
			previous = estimate;
			estimate = previous / 2 + x / (previous << 1);
		} while (Math.abs(previous - estimate) > 1);
		return estimate;
	}

	public static Calendar getCalendar() {
		// Always uses the GMT+7 zone, whatever the device's own zone is.
		return Calendar.getInstance(TimeZone.getTimeZone("GMT+7"));
	}

	public static void release() {
		sineTable = null;
		cosineTable = null;
		tangentTable = null;
		random = null;
	}

	/**
	 * Run by the static initializer; only the sine table and Random are built here, not the cosine
	 * or tangent tables.
	 */
	public static void cinitclone() {
		Bootstrap.ensureLoaded(42);
		MathUtils.initSineTable();
	}

	public static void clears() {
		sineTable = null;
		cosineTable = null;
		tangentTable = null;
		random = null;
	}

}
