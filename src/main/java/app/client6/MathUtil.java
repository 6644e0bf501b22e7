/*
 * Integer fixed-point trigonometry, integer square roots, random numbers, string splitting,
 * countdown text and small canvas and resource helpers, all static. Angles are whole degrees, and
 * sine, cosine and tangent values are scaled by 1024. Loading the class runs cinitclone, which
 * fills sinTable and random. cos and atan2 read tables that only buildInverseTables fills, so it
 * must run after initTables and before either of them. release and clears set every table and
 * random to null, so initialization has to run again before any further use.
 */
package app.client6;

import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Calendar;
import java.util.Random;
import java.util.TimeZone;

public final class MathUtil {
	private static short[] sinTable;
	private static short[] cosTable;
	private static int[] tanTable;
	public static Random random;

	public static void initTables() {
		// sine of 0..90 degrees, scaled by 1024
		sinTable = new short[]{0, 18, 36, 54, 71, 89, 107, 125, 143, 160, 178, 195, 213, 230, 248, 265, 282, 299, 316, 333, 350, 367, 384, 400, 416, 433, 449, 465, 481, 496, 512, 527, 543, 558, 573, 587, 602, 616, 630, 644, 658, 672, 685, 698, 711, 724, 737, 749, 761, 773, 784, 796, 807, 818, 828, 839, 849, 859, 868, 878, 887, 896, 904, 912, 920, 928, 935, 943, 949, 956, 962, 968, 974, 979, 984, 989, 994, 998, 1002, 1005, 1008, 1011, 1014, 1016, 1018, 1020, 1022, 1023, 1023, 1024, 1024};
		random = new Random();
	}

	/**
	 * Mirrors sinTable, so initTables must run first. cosTable[a] = sinTable[90 - a] and
	 * tanTable[a] = sin * 1024 / cos. At 45 degrees both are 724, giving a tangent of 1024. At 90
	 * the cosine is 0, so Integer.MAX_VALUE is stored in place of a division by zero.
	 */
	public static void buildInverseTables() {
		cosTable = new short[91];
		tanTable = new int[91];

		for (int angle = 0; angle <= 90; ++angle) {
			cosTable[angle] = sinTable[90 - angle];
			if (cosTable[angle] == 0) {
				tanTable[angle] = 2147483647;
			} else {
				tanTable[angle] = (sinTable[angle] << 10) / cosTable[angle];
			}
		}

	}

	/**
	 * Folds each quadrant onto the 0..90 table. For example, sin(200) takes the third branch and
	 * returns -sinTable[20] = -350.
	 */
	public static final int sin(int degrees) {
		int angle;
		if ((angle = MathUtil.normalizeAngle(degrees)) >= 0 && angle < 90) {
			return sinTable[angle];
		} else if (angle >= 90 && angle < 180) {
			return sinTable[180 - angle];
		} else if (angle >= 180 && angle < 270) {
			return -sinTable[angle - 180];
		} else {
			return -sinTable[360 - angle];
		}
	}

	/**
	 * Uses the same folding as sin, with cosine signs. cos(120) returns -cosTable[60] =
	 * -sinTable[30] = -512.
	 */
	public static final int cos(int degrees) {
		int angle;
		if ((angle = MathUtil.normalizeAngle(degrees)) >= 0 && angle < 90) {
			return cosTable[angle];
		} else if (angle >= 90 && angle < 180) {
			return -cosTable[180 - angle];
		} else if (angle >= 180 && angle < 270) {
			return -cosTable[angle - 180];
		} else {
			return cosTable[360 - angle];
		}
	}

	/**
	 * Takes the 1024-scaled ratio |dy/dx| and scans linearly for the first angle whose tangent
	 * reaches it, then mirrors that angle by the signs. For dx = -10 and dy = 10 the ratio is
	 * 1024, the scan stops at 45 (tanTable[44] is 987), and the result is 135. When dx is 0 it
	 * returns 90 for positive dy and 270 otherwise.
	 */
	public static final int atan2(int dx, int dy) {
		if (dx != 0) {
			int ratio = Math.abs((dy << 10) / dx);
			int angle = 0;

			// first table angle whose tangent reaches the ratio
			while (true) {
				if (angle <= 90) {
					if (tanTable[angle] < ratio) {
						++angle;
						continue;
					}
					break;
				}
				angle = 0;
				break;
			}

			if (dy >= 0 && dx < 0) {
				angle = 180 - angle;
			}

			if (dy < 0 && dx < 0) {
				angle += 180;
			}

			if (dy < 0 && dx >= 0) {
				angle = 360 - angle;
			}

			return angle;
		} else {
			return dy > 0 ? 90 : 270;
		}
	}

	/**
	 * Shifts by 360 at most once, so only inputs from -360 to 719 end in 0..359.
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

	/**
	 * Yields min..max-1; Random.nextInt throws IllegalArgumentException unless max exceeds min.
	 */
	public static int randomRange(int min, int max) {
		return min + MathUtil.random.nextInt(max - min);
	}

	/**
	 * Newton iteration stops once successive guesses differ by at most 1. For a squared distance
	 * of 25 the guesses run 13, 6, 5.
	 */
	public static int distance(int x1, int y1, int x2, int y2) {
		int squared;
		if ((squared = (x1 - x2) * (x1 - x2) + (y1 - y2) * (y1 - y2)) <= 0) {
			return 0;
		} else {
			// integer square root by Newton's method
			int root = (squared + 1) / 2;
			int previous;

			do {
				previous = root;
				root = root / 2 + squared / (root << 1);
			} while (Math.abs(previous - root) > 1);

			return root;
		}
	}

	public static int randomInt(int bound) {
		return MathUtil.random.nextInt(bound);
	}

	public static int abs(int value) {
		return value > 0 ? value : -value;
	}

	/**
	 * Returns the translation to the screen origin and clips to the whole GameCanvas screen.
	 */
	public static void resetCanvas(Canvas canvas) {
		canvas.translate(-canvas.getTranslateX(), -canvas.getTranslateY());
		canvas.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
	}

	/**
	 * Call with index 0. Each level keeps the piece before the first separator and recurses on the
	 * rest. The deepest call finds no separator and allocates the array, so its length equals the
	 * piece count. For "a,b", the inner call stores "b" in a 2-slot array and the outer call
	 * stores "a" in slot 0.
	 */
	public static String[] split(String text, String separator, int index) {
		String[] parts;
		int end;
		if ((end = text.indexOf(separator)) >= 0) {
			parts = MathUtil.split(text.substring(end + separator.length()), separator, index + 1);
		} else {
			parts = new String[index + 1];
			end = text.length();
		}

		parts[index] = text.substring(0, end);
		return parts;
	}

	/**
	 * Shows the milliseconds left until startTime + duration as the two largest units,
	 * zero-padding the second. 90061 s gives "1d01h", 3725 s gives "1h02m", 125 s gives "2m05s"
	 * and 7 s gives "07s". A zero hour or minute is dropped ("1d"), but zero seconds are shown
	 * ("2m00s"). The result is empty once the time has passed.
	 */
	public static String formatTimeLeft(long startTime, int duration) {
		String result = "";
		long secondsLeft;
		if ((secondsLeft = (startTime + (long) duration - System.currentTimeMillis()) / 1000L) <= 0L) {
			return "";
		} else {
			long days = 0L;
			long hours = 0L;
			long minutes = secondsLeft / 60L;
			long seconds;
			if (secondsLeft >= 86400L) {
				days = secondsLeft / 86400L;
				hours = secondsLeft % 86400L / 3600L;
				seconds = secondsLeft;
			} else if (secondsLeft >= 3600L) {
				hours = secondsLeft / 3600L;
				minutes = secondsLeft % 3600L / 60L;
				seconds = secondsLeft;
			} else if (secondsLeft >= 60L) {
				seconds = secondsLeft % 60L;
			} else {
				seconds = secondsLeft;
			}

			if (days > 0L) {
				if (days >= 10L) {
					if (hours < 1L) {
						result = days + "d";
					} else if (hours < 10L) {
						result = days + "d0" + hours + "h";
					} else {
						result = days + "d" + hours + "h";
					}
				} else {
					if (days >= 10L) {
						return result;
					}

					if (hours < 1L) {
						result = days + "d";
					} else if (hours < 10L) {
						result = days + "d0" + hours + "h";
					} else {
						result = days + "d" + hours + "h";
					}
				}
			} else if (hours > 0L) {
				if (hours >= 10L) {
					if (minutes < 1L) {
						result = hours + "h";
					} else if (minutes < 10L) {
						result = hours + "h0" + minutes + "m";
					} else {
						result = hours + "h" + minutes + "m";
					}
				} else {
					if (hours >= 10L) {
						return result;
					}

					if (minutes < 1L) {
						result = hours + "h";
					} else if (minutes < 10L) {
						result = hours + "h0" + minutes + "m";
					} else {
						result = hours + "h" + minutes + "m";
					}
				}
			} else if (minutes > 0L) {
				if (minutes >= 10L) {
					if (seconds >= 10L) {
						result = minutes + "m" + seconds + "s";
					} else {
						if (seconds >= 10L) {
							return result;
						}

						result = minutes + "m0" + seconds + "s";
					}
				} else {
					if (minutes >= 10L) {
						return result;
					}

					if (seconds >= 10L) {
						result = minutes + "m" + seconds + "s";
					} else {
						if (seconds >= 10L) {
							return result;
						}

						result = minutes + "m0" + seconds + "s";
					}
				}
			} else if (seconds < 10L) {
				result = "0" + seconds + "s";
			} else {
				result = seconds + "s";
			}

			return result;
		}
	}

	/**
	 * Resolves through String's class, so a name without a leading slash is looked up relative to
	 * the java.lang package. Returns null when the resource is absent.
	 */
	public static DataInputStream openResource(String path) {
		DataInputStream stream = null;
		InputStream input;
		if ((input = "".getClass().getResourceAsStream(path)) != null) {
			stream = new DataInputStream(input);
		}

		return stream;
	}

	/**
	 * Edges are inclusive, so width w matches w + 1 columns.
	 */
	public static boolean inRect(int x, int y, int width, int height, int pointX, int pointY) {
		return pointX >= x && pointX <= x + width && pointY >= y && pointY <= y + height;
	}

	public static int sqrt(int value) {
		if (value <= 0) {
			return 0;
		} else {
			// integer square root by Newton's method
			int root = (value + 1) / 2;
			int previous;

			do {
				previous = root;
				root = root / 2 + value / (root << 1);
			} while (Math.abs(previous - root) > 1);

			return root;
		}
	}

	public static Calendar getGmt7Calendar() {
		return Calendar.getInstance(TimeZone.getTimeZone("GMT+7"));
	}

	public static void release() {
		sinTable = null;
		cosTable = null;
		tanTable = null;
		random = null;
	}

	/**
	 * Runs from the static initializer at class load.
	 */
	public static void cinitclone() {
		Setup.init(42);
		MathUtil.initTables();
	}

	public static void clears() {
		sinTable = null;
		cosTable = null;
		tanTable = null;
		random = null;
	}
	static {
		Static.regClass(56);
		MathUtil.cinitclone();
	}
}
