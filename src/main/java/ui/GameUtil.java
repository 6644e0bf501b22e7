/*
 * Keeps the lookup tables and the random generator as shared static state. The static initializer
 * fills only the sine table and the generator, so buildTrigTables must run before cos or atan2 can
 * be used. sin and cos use normalizeAngle and then fold the angle into the 0–90 table range; atan2
 * searches the tangent table in order. release and clears set every table and the generator to
 * null, and the math methods then fail until the tables are built again.
 */
package ui;

import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Calendar;
import java.util.Random;

/**
 * Integer math helpers: lookup-table trigonometry in degrees (fixed point,
 * 1024 = 1.0), integer square roots, random numbers and string/time formatting.
 */
public final class GameUtil {
	private static short[] sineTable;
	private static short[] cosineTable;
	/**
	 * Holds the tangent per degree shifted left by 10, with Integer.MAX_VALUE at 90, so the search
	 * in atan2 always finds an entry that reaches the ratio.
	 */
	private static int[] tangentTable;
	
	public static Random random;
		
	static {
		Static.regClass(56);
		cinitclone();
	}
	public static void initTables() {
		sineTable = new short[] {
			0,      18,     36,     54,     71,     89,     107,    125,
			143,    160,    178,    195,    213,    230,    248,    265,
			282,    299,    316,    333,    350,    367,    384,    400,
			416,    433,    449,    465,    481,    496,    512,    527,
			543,    558,    573,    587,    602,    616,    630,    644,
			658,    672,    685,    698,    711,    724,    737,    749,
			761,    773,    784,    796,    807,    818,    828,    839,
			849,    859,    868,    878,    887,    896,    904,    912,
			920,    928,    935,    943,    949,    956,    962,    968,
			974,    979,    984,    989,    994,    998,    1002,    1005,
			1008,    1011,    1014,    1016,    1018,    1020,    1022,    1023,
			1023,    1024,    1024};
		random = new Random();
	}
	
	/* *Build the cosine and tangent tables from the sine table
	 * 
	 */
	public static void buildTrigTables(){
		
		cosineTable = new short[91];

		tangentTable = new int[91];
		// Cosine is the sine table read in reverse, e.g. cosineTable[30] = sineTable[60]; the sine
		// entry is shifted left by 10 before dividing, so at 45, where both entries match, the
		// tangent is exactly 1024.
		for (int i = 0; i <= 90; i++) {  // max is 1024(2^10)
			cosineTable[i] = sineTable[90 - i];
			if (cosineTable[i] == 0)
				tangentTable[i] = Integer.MAX_VALUE;
			else
				tangentTable[i] = (sineTable[i] << 10) / cosineTable[i];
		}
	}
	
	public final static int sin(int degree) {
		
		// 90–179 reads 180 − d, 180–269 negates d − 180, and 270–359 negates 360 − d, so 210 gives
		// −sineTable[30].
		if ((degree = normalizeAngle(degree)) >= 0 && degree < 90)
			return sineTable[degree];
		else if (degree >= 90 && degree < 180)
			return sineTable[180 - degree];
		else if (degree >= 180 && degree < 270)
			return -sineTable[degree - 180];
		else
			return -sineTable[360 - degree];
	}
	
	public final static int cos(int degree) {
		
		
		// Same folding as sin with cosine's signs, negative in the second and third quadrants, so
		// 120 gives −cosineTable[60].
		if ((degree = normalizeAngle(degree)) >= 0 && degree < 90)
			return cosineTable[degree];
		else if (degree >= 90 && degree < 180)
			return -cosineTable[180 - degree];
		else if (degree >= 180 && degree < 270)
			return -cosineTable[degree - 180];
		else
			return cosineTable[360 - degree];
	}
	
	/**
	 * Parameters are x first, then y. The fixed-point ratio |y/x| is matched to the first tangent
	 * entry that reaches it: x = 100, y = 100 gives 1024 and stops at 45, and x = −100, y = 100
	 * then maps to 135.
	 */
	public final static int atan2(int x, int y) {
		
		int tmpAng, cnt;
		
		if (x != 0) {
			tmpAng = Math.abs(( y << 10 ) / x); // fixed point division
			for (cnt = 0; cnt <= 90; cnt ++) {
				if (tangentTable[cnt] >= tmpAng) {
					tmpAng = cnt;
					break;
				}
			}
			if (cnt > 90)
				tmpAng = 0;
			
			// map the first-quadrant angle to the quadrant of (x, y)
			if (y >= 0 && x < 0)
				tmpAng = 180 - tmpAng;
			if (y < 0 && x < 0)
				tmpAng += 180;
			if (y < 0 && x >= 0)
				tmpAng = 360 - tmpAng;
		}
		else {
			// With x zero there is no division; a positive y gives 90 and a zero or negative y
			// gives 270.
			if (y > 0)
				tmpAng = 90;
			else
				tmpAng = 270;
		}
		return tmpAng;
	}
	
	/**
	 * Adds or subtracts 360 at most once, so only inputs from −360 to 719 end in 0..359, e.g. 400
	 * gives 40 and −30 gives 330.
	 */
	public final static int normalizeAngle(int degree) {
		
		if (degree >= 360)
			degree -= 360;
		if (degree < 0)
			degree += 360;
		return degree;
	}
	
	/**
	 * Get a random int in [min, max)
	 */
	public static int randomRange(int min, int max) {
		// Random.nextInt needs a positive bound, so max must exceed min or it throws
		// IllegalArgumentException.
		return min + random.nextInt(max - min);
	}

	/**
	 * Computing the distance between 2 points
	 * @return The distance
	 */
	
	public static int distance(int x1, int y1, int x2, int y2) {
		
		// Integer Newton iteration on the squared distance, the same loop as isqrt, which stops
		// when two estimates differ by at most 1. For points 3 and 4 apart, 25 starts at 13, then
		// goes to 6, then to 5.
		int sqDist = (x1 - x2) * (x1 - x2) + (y1 - y2) * (y1 - y2), tmpX, nextRadius;
		if (sqDist <= 0) return 0;
		tmpX = (sqDist + 1) / 2;
		do
		{
			nextRadius = tmpX;

			tmpX = tmpX / 2 + sqDist / (tmpX << 1);
		} 
		while (Math.abs(nextRadius - tmpX) > 1);
		return tmpX;
	}
	
	/**
	 * a number between [0 && randMax)
	 * @return this value
	 */
	
	public static int randomInt(int randMax) {
		return random.nextInt(randMax);
	}
	public static int abs(int x) {
		return x> 0 ? x : -x;
	}
	public static void resetClip(Graphics g) {
		g.translate(-g.getTranslateX(), -g.getTranslateY());
		g.setClip(0, 0, MainCanvas.screenWidth, MainCanvas.screenHeight);
	}
	/**
	 * Recurses once per delimiter. The deepest call finds none and allocates resIdx + 1 slots, and
	 * each level writes its own piece on the way back. Starting at 0, "a,b,c" with "," gives
	 * {"a","b","c"} and "a," gives {"a",""}.
	 */
	public static  String[] split(String strString, String strDelimiter, int resIdx ) {

		int position;
		String[] resArray;

		if((position = strString.indexOf(strDelimiter))>=0)
			resArray = split(strString.substring(position+strDelimiter.length()), strDelimiter, resIdx+1);
		else{
			resArray = new String[resIdx+1];
			position = strString.length();
		}

		resArray[resIdx] = strString.substring(0,position);
		return resArray;
	}
	
	public static String formatTimeLeft(long endTime, int serverOffset) {
		String result = "";
		long timeLeft = 0;//in seconds
		long seconds;
		long minutes;
		long hour = 0;
		long daysLeft = 0, h24Left = 0;
		// Whole seconds left until endTime plus serverOffset, both in milliseconds; zero or less
		// returns an empty string.
		timeLeft = (long) ((endTime + serverOffset) - System.currentTimeMillis()) / 1000;
		if (timeLeft <= 0) {
			return "";
		} else {
			minutes = timeLeft / 60;
			seconds = timeLeft;
			// Only the largest unit and the next one are shown: 90061 s gives 1d01h, 3725 s gives
			// 1h02m, 75 s gives 1m15s and 5 s gives 05s. The second unit is padded below 10, and
			// hours or minutes that are zero are left out.
			if (timeLeft >= (24 * 60 * 60)) {
				daysLeft = (timeLeft / (24 * 60 * 60));
				h24Left = (timeLeft % (24 * 60 * 60))/(60 * 60);
			} else if (timeLeft >= (60 * 60)) {
				hour = timeLeft / (60 * 60);
				minutes = (timeLeft % (60 * 60)) / 60;
			} else if (timeLeft >= 60) {
				seconds = (timeLeft % 60);
			}
			if (daysLeft > 0) {
				
				if (daysLeft >= 10) {
					if (h24Left < 1) {
						result = daysLeft + "d";
					} else if (h24Left < 10) {
						result = daysLeft + "d" + "0" + h24Left + "h";
					} else {
						result = daysLeft + "d" + h24Left + "h";
					}
				} else if (daysLeft < 10) {
					if (h24Left < 1) {
						result = daysLeft + "d";
					} else if (h24Left < 10) {
						result = daysLeft + "d" + "0" + h24Left + "h";
					} else {
						result = daysLeft + "d" + h24Left + "h";
					}
				}
			} else if (hour > 0) {
				if (hour >= 10) {
					if (minutes < 1) {
						result = hour + "h";
					} else if (minutes < 10) {
						result = hour + "h" + "0" + minutes + "m";
					} else {
						result = hour + "h" + minutes + "m";
					}
				} else if (hour < 10) {
					if (minutes < 1) {
						result = hour + "h";
					} else if (minutes < 10) {
						result = hour + "h" + "0" + minutes + "m";
					} else {
						result = hour + "h" + minutes + "m";
					}
				}
			} else if (minutes > 0) {
				if (minutes >= 10) {
					if (seconds >= 10) {
						result = minutes + "m" + seconds + "s";
						} else if (seconds < 10) {
						result = minutes + "m" + "0" + seconds + "s";
					} else {
						result = minutes + "m" + seconds + "s";
					}
				} else if (minutes < 10) {
					if (seconds >= 10) {
						result = minutes + "m" + seconds + "s";
					} else if (seconds < 10) {
						result = minutes + "m" + "0" + seconds + "s";
					} else {
						result = minutes + "m" + seconds + "s";
					}
				}
			} else if(seconds < 10){
				result = "0" + seconds + "s";
			} else{
				result = seconds + "s";
			}
		}
		return result;
	}
	public static DataInputStream openStream(String filename) {
		DataInputStream in = null;
		// The name is resolved through the String class, so a leading slash reads from the
		// classpath root; a missing resource returns null.
		InputStream is = "".getClass().getResourceAsStream(filename);
		
		if(is != null)
			in = new DataInputStream(is);
			
		return in;
	}
	public static boolean contains(int recX, int recY, int recW, int recH, int x, int y) {
		return x>=recX && x<=recX+recW && y>=recY && y<=recY+recH;
	}
	public static int isqrt(int value) {
		// Same Newton loop as distance; because a difference of 1 ends it, results can be off by
		// one, e.g. 1 gives 0.
		if(value <= 0) return 0;
		int newResult = (value + 1) / 2;
		int result;
		do {
			result = newResult;
			newResult = result / 2 + value / (result << 1);
		} while (Math.abs(result - newResult) > 1);

		return newResult;
	}
	public static Calendar getCalendar() {
		// Always uses the fixed GMT+7 zone, whatever the device's default zone is.
		return Calendar.getInstance(java.util.TimeZone.getTimeZone("GMT+7"));
	}


	public static void release() {
		sineTable = null;
		cosineTable = null;
		tangentTable = null;
		
		random = null;
	}
	public static void cinitclone() {
		InitRegistry.register(42);
		initTables();
	}

public static void clears() {
sineTable = null;
cosineTable = null;
tangentTable = null;
random = null;
}
}
