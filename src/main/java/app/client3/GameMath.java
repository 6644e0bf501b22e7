/*
 * Integer helpers for a game client: table-based trigonometry in whole degrees, the angle of a
 * vector, integer square root and distance, random numbers, string splitting, countdown text,
 * resource loading and hit tests. Loading the class runs initTables, which fills sinTable and
 * random. buildInverseTables must then run before cos or angleOf, because it derives cosTable and
 * atanTable from sinTable. clearTables and clears drop every table and the Random, so both setup
 * calls must run again before further use.
 */
package app.client3;

import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Calendar;
import java.util.Random;
import java.util.TimeZone;

public final class GameMath {
	private static short[] sinTable;
	private static short[] cosTable;
	/**
	 * For each degree 0..90, sinTable[i] shifted left 10 bits and divided by cosTable[i]. Entry 90
	 * holds Integer.MAX_VALUE, so a lookup always finds an entry.
	 */
	private static int[] atanTable;
	public static Random random;

	static {
		Static.regClass(56);
		cinitclone();
	}

	/**
	 * The table has 91 entries for degrees 0 through 90, rising from 0 to 1024. sin and cos fold
	 * every other angle onto it.
	 */
	public static void initTables() {
		sinTable = new short[] { 0, 18, 36, 54, 71, 89, 107, 125, 143, 160, 178, 195, 213, 230, 248, 265, 282, 299, 316, 333, 350, 367, 384, 400, 416, 433, 449, 465, 481, 496, 512, 527, 543, 558, 573, 587, 602, 616, 630, 644,
				658, 672, 685, 698, 711, 724, 737, 749, 761, 773, 784, 796, 807, 818, 828, 839, 849, 859, 868, 878, 887, 896, 904, 912, 920, 928, 935, 943, 949, 956, 962, 968, 974, 979, 984, 989, 994, 998, 1002, 1005, 1008,
				1011, 1014, 1016, 1018, 1020, 1022, 1023, 1023, 1024, 1024 };
		random = new Random();
	}

	/**
	 * Scales |y/x| by 1024, like atanTable, and takes the first degree whose table ratio reaches
	 * it, then mirrors that degree into the right quadrant. For example, x=-5 and y=5 give 1024,
	 * which is first reached at degree 45, so the result is 135. When x=0 it returns 90 for
	 * positive y and 270 otherwise, including y=0.
	 */
	public final static int angleOf(int x, int y) {
		if (x != 0) {/* Tan = y/x; */
			int tan = (y << 10) / x;
			int onTan = 0;
			tan = Math.abs(tan);
			for (int i = 0; i <= 90; i++) {
				if (atanTable[i] >= tan) {
					onTan = i;
					break;
				}
			}
			if (y >= 0 && x < 0) {/* goc2 */
				onTan = 180 - onTan;
			}
			if (y < 0 && x < 0) {/* goc3 */
				onTan = 180 + onTan;
			}
			if (y < 0 && x >= 0) {/* goc4 */
				onTan = 360 - onTan;
			}
			return onTan;
		} else {
			return y > 0 ? 90 : 270;
		}
	}

	/**
	 * cosTable reads sinTable backwards. The cos of 90 is sinTable[0], which is 0, hence the
	 * MAX_VALUE entry instead of a division by zero.
	 */
	public static void buildInverseTables() {
		cosTable = new short[91];
		atanTable = new int[91];

		for (int i = 0; i <= 90; i++) {
			cosTable[i] = sinTable[90 - i];
			if (cosTable[i] == 0) {
				atanTable[i] = Integer.MAX_VALUE;
			} else {
				atanTable[i] = (sinTable[i] << 10) / cosTable[i];
			}
		}
	}

	/**
	 * The result falls in 0..359 only for inputs from -360 to 719; for example, -90 gives 270 and
	 * 400 gives 40.
	 */
	public final static int normalizeAngle(int degrees) {
		if (degrees >= 360) {
			degrees -= 360;
		}
		if (degrees < 0) {
			degrees += 360;
		}
		return degrees;
	}

	/**
	 * Returns a value in [min, max). max must exceed min, because Random.nextInt rejects a bound
	 * of zero or less.
	 */
	public static int randomRange(int min, int max) {
		return min + random.nextInt(max - min);
	}

	/**
	 * 210 reads sinTable[30] negated; 300 reads sinTable[60] negated.
	 */
	public final static int sin(int degrees) {
		int normalized;
		if ((normalized = normalizeAngle(degrees)) >= 0 && normalized < 90) {
			return sinTable[normalized];
		} else if (normalized >= 90 && normalized < 180) {
			return sinTable[180 - normalized];
		} else if (normalized >= 180 && normalized < 270) {
			return -sinTable[normalized - 180];
		} else {
			return -sinTable[360 - normalized];
		}
	}

	/**
	 * Needs cosTable from buildInverseTables. For example, 120 returns -cosTable[60].
	 */
	public final static int cos(int degrees) {
		int normalized;
		if ((normalized = normalizeAngle(degrees)) >= 0 && normalized < 90) {
			return cosTable[normalized];
		} else if (normalized >= 90 && normalized < 180) {
			return -cosTable[180 - normalized];
		} else if (normalized >= 180 && normalized < 270) {
			return -cosTable[normalized - 180];
		} else {
			return cosTable[360 - normalized];
		}
	}

	public static int distance(int x, int y, int x2, int y2) {
		return (int) sqrt((x - x2) * (x - x2) + (y - y2) * (y - y2));
	}

	public static int randomInt(int n) {
		return random.nextInt(n);
	}

	public static int abs(int a) {
		return a > 0 ? a : -a;
	}

	public static void resetClip(Graphics graphics) {
		graphics.translate(-graphics.getTranslateX(), -graphics.getTranslateY());
		graphics.setClip(0, 0, PointerState.screenWidth, PointerState.screenHeight);
	}

	/**
	 * Each recursion level consumes one separator. The deepest level allocates the array, and each
	 * level stores its leading piece on the way back. split("a,b,c", ",", 0) yields [a, b, c].
	 */
	public static String[] split(String src, String sp, int index) {
		String[] res = null;
		int k = src.indexOf(sp);
		int s = 0;
		if (k >= 0) {
			String val = src.substring(k + sp.length());
			res = split(val, sp, index + 1);
			s = k;
		} else {
			res = new String[index + 1];
			s = src.length();
		}
		res[index] = src.substring(0, s);
		return res;
	}

	/**
	 * Only the two largest units are shown, the second zero-padded: 90000 s gives "1d01h", 3725 s
	 * gives "1h02m", 125 s gives "2m05s" and 7 s gives "07s". Zero or negative time left gives "".
	 */
	public static String formatCountdown(long endTime, int serverOffset) {
		String a = "";
		long timeLeft = (endTime + serverOffset - System.currentTimeMillis()) / 1000;

		if (timeLeft <= 0) {
			return a;
		} else {
			long day = 0;
			long hour = 0;
			long min = timeLeft / 60;
			long sec = timeLeft;
			if (timeLeft >= 86400) {
				day = timeLeft / 86400;
				hour = (timeLeft % 86400) / 3600;
			} else if (timeLeft >= 3600) {
				hour = timeLeft / 3600;
				min = (timeLeft % 3600) / 60;
			} else if (timeLeft >= 60) {
				sec = timeLeft % 60;
			}
			if (day > 0) {
				if (day >= 10) {
					a = hour < 1 ? day + "d" : (hour < 10 ? day + "d0" + hour + "h" : day + "d" + hour + "h");
				} else if (day < 10) {
					a = hour < 1 ? day + "d" : (hour < 10 ? day + "d0" + hour + "h" : day + "d" + hour + "h");
				}
			} else if (hour > 0) {
				if (hour >= 10) {
					a = min < 1 ? hour + "h" : (min < 10 ? hour + "h0" + min + "m" : hour + "h" + min + "m");
				} else if (hour < 10) {
					a = min < 1 ? hour + "h" : (min < 10 ? hour + "h0" + min + "m" : hour + "h" + min + "m");
				}
			} else if (min > 0) {
				if (min >= 10) {
					a = (sec >= 10 ? min + "m" + sec + "s" : (sec < 10 ? min + "m0" + sec + "s" : ""));
				} else if (min < 10) {
					a = (sec >= 10 ? min + "m" + sec + "s" : (sec < 10 ? min + "m0" + sec + "s" : ""));
				}
			} else {
				a = (sec < 10 ? "0" + sec + "s" : sec + "s");
			}
		}
		return a;
	}

	/**
	 * Lookup goes through String's class, so a relative name resolves inside java/lang. Returns
	 * null when nothing is found.
	 */
	public static DataInputStream openResource(String resourceName) {
		DataInputStream dis = null;
		InputStream resource = "".getClass().getResourceAsStream(resourceName);
		if (resource != null) {
			dis = new DataInputStream(resource);
		}
		return dis;
	}

	/**
	 * Both edges are inclusive.
	 */
	public static boolean inRect(int x, int y, int w, int h, int px, int py) {
		return px >= x && px <= x + w && py >= y && py <= h + y;
	}

	/**
	 * Trace for 100: the guesses are 50, 26, 14, 10 and then 10 again, so it returns 10.
	 */
	public static int sqrt(int k) {
		if (k <= 0) {
			return 0;
		}
		// Newton iteration, stops once two successive guesses differ by at most one
		int guess = (k + 1) / 2;
		while (true) {
			int n = guess / 2 + k / (guess << 1);
			if (Math.abs(guess - n) <= 1) {
				return n;
			}
			guess = n;
		}
	}

	public static Calendar getCalendar() {
		return Calendar.getInstance(TimeZone.getTimeZone("GMT+7"));
	}

	public static void clearTables() {
		sinTable = null;
		cosTable = null;
		atanTable = null;
		random = null;
	}

	public static void cinitclone() {
		ClassInit.mark(42);
		initTables();
	}

	public static void clears() {
		sinTable = null;
		cosTable = null;
		atanTable = null;
		random = null;
	}
}
