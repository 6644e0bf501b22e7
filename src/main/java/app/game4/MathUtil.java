/*
 * Provides static fixed-point trigonometry on whole degrees scaled by 1024, integer square roots,
 * random numbers, string splitting, countdown text and small drawing and resource helpers. The
 * static initializer fills the sine table and creates the shared Random. The cosine and tangent
 * tables stay null until initTangentTable runs, so it must run before cos or atan2. clears and
 * releaseStatics set all four shared fields back to null.
 */
package app.game4;

import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Calendar;
import java.util.Random;
import java.util.TimeZone;

public final class MathUtil
{
	public static Random random = null;



    public static void cinitclone()
    {
        ModuleRegistry.register(42);
        initTables();
    }


	// Sine values for 0..90 degrees, scaled by 1024
	private static short sineTable[];
	
	/**
	 * Cosine for 0..90 degrees, scaled by 1024; only initTangentTable fills it.
	 */
	private static short cosTable[]         = null;
	/**
	 * Tangent for 0..90 degrees, scaled by 1024; entry 90 holds Integer.MAX_VALUE because its
	 * cosine is 0.
	 */
	private static int tangentTable[]   = null;

	static
	{
		Static.regClass(56);
		cinitclone();
	}


	public static void initTables()
	{
		sineTable = new short[]
		{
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
	 * Needs sineTable from initTables. For example, at 45 the sine and cosine are both 724, so
	 * (724 << 10) / 724 = 1024. The sentinel at 90 makes sure the search in atan2 always stops
	 * inside the table.
	 */
	public static void initTangentTable()
	{
		cosTable = new short[90 + 1];
		tangentTable = new int[90 + 1];

		for(int i = 0; i <= 90; i++)
		{
			cosTable[i] = (short) sineTable[90 - i];
			
			if (cosTable[i] == 0)
			{
				tangentTable[i] = Integer.MAX_VALUE;
			}
			else
			{
				tangentTable[i] = (sineTable[i] << 10) / cosTable[i];
			}
		}
	}


	/**
	 * Folds each quadrant onto the 0..90 table by symmetry; e.g. sin(200) = -sineTable[20] = -350,
	 * and -30 normalizes to 330, which gives -512.
	 */
	public static final int sin(int angle)
	{
		angle = normalizeAngle(angle);
		
		if ((angle >= 0) && (angle < 90))
		{
			return sineTable[angle];
		}
		
		if ((angle >= 90) && (angle < 180))
		{
			return sineTable[180 - angle];
		}
		
		if ((angle >= 180) && (angle < 270))
		{
			return -sineTable[angle - 180];
		}
		
		return -sineTable[360 - angle];
	}


	public static final int cos(int angle)
	{
		angle = normalizeAngle(angle);
		
		if ((angle >= 0) && (angle < 90))
		{
			return cosTable[angle];
		}
		
		if ((angle >= 90) && (angle < 180))
		{
			return -cosTable[180 - angle];
		}
		
		if ((angle >= 180) && (angle < 270))
		{
			return -cosTable[angle - 180];
		}
		
		return cosTable[360 - angle];
	}


	/**
	 * Takes x first. |y/x| times 1024 is matched to the first tangent entry not below it, and the
	 * result is then moved into the right quadrant; e.g. x = -10, y = 10 gives 1024, entry 45,
	 * then 180 - 45 = 135. With x = 0, y = 0 yields 270.
	 */
	public static final int atan2(int x, int y)
	{
		if (x != 0)
		{
			int baseAngle = 0;
			int absTanAngle = Math.abs((y << 10) / x);

			for(int i = 0; i <= 90; i++)
			{
				if (tangentTable[i] >= absTanAngle)
				{
					baseAngle = i;
					break;
				}
			}

			if ((y >= 0) && (x < 0))
			{
				baseAngle = 180 - baseAngle;
			}

			if ((y < 0) && (x < 0))
			{
				baseAngle += 180;
			}

			if ((y < 0) && (x >= 0))
			{
				baseAngle = 360 - baseAngle;
			}


			return baseAngle;
		}
		else
		{
			return (y > 0) ? 90 : 270;
		}
	}


	/**
	 * Shifts by 360 at most once, so only inputs from -360 to 719 end up in 0..359.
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
	 * min is inclusive and max is exclusive. max must be greater than min, or Random.nextInt
	 * throws IllegalArgumentException.
	 */
	public static int randomRange(int min, int max)
	{
		return min + random.nextInt(max - min);
	}


	/**
	 * Integer Newton square root of dx*dx + dy*dy, stopped once a guess no longer decreases;
	 * e.g. a 3-4 offset gives 5.
	 */
	public static int distance(int x1, int y1, int x2, int y2)
	{
		int dx         = x1 - x2;
		int dy         = y1 - y2;
		int squaredSum = (dx * dx) + (dy * dy);

		if (squaredSum <= 0)
		{
			return 0;
		}

		// Uses the same Newton step as sqrt; for a 3-4 offset the guesses run 13, 7, 5, 5, and the
		// loop stops when 5 no longer drops.
		int guess    = (squaredSum + 1) / 2;
		int previous = 0;

		do
		{
			previous = guess;
			guess    = (guess + (squaredSum / guess)) / 2;
		}
		while (guess < previous);
		return previous;
	}


	public static int randomInt(int max)
	{
		return random.nextInt(max);
	}



	public static int abs(int x)
	{
		return (x > 0) ? x : -x;
	}


	public static void centerCamera(GraphicsContext gc)
	{
		gc.translate((-gc.getTranslateX()), (-gc.getTranslateY()));
		gc.setClip(0, 0, MainDisplay.screenWidth, MainDisplay.screenHeight);
		return;
	}


	/**
	 * Each level takes the text before the first delimiter and recurses on the rest with index +
	 * 1. The level that finds no delimiter allocates the array, sized to the piece count, and each
	 * slot is filled on the way back. Start with index 0; e.g. "a,b," with "," gives {"a", "b",
	 * ""}.
	 */
	public static String[] split(String input, String delimiter, int index)
	{
		String[] result = null;
		int pos = input.indexOf(delimiter);

		if (pos < 0)
		{
			result = new String[index + 1];
			pos    = input.length();
		}
		else
		{
			result = split(input.substring(pos + delimiter.length()), delimiter, index + 1);
		}


		result[index] = input.substring(0, pos);

		return result;
	}


	// Formats the time left until (startTime + gmtOffset) as e.g. "2d05h", "1h30m", "5m07s" or "09s"
	public static String formatRemaining(long startTime, int gmtOffset)
	{
		String text          = "";
		// Both arguments are in milliseconds, like System.currentTimeMillis, and the difference is
		// cut to whole seconds. A deadline that is reached or past returns the empty string.
		long remainingSec = ((startTime + gmtOffset) - System.currentTimeMillis()) / 1000L;

		if (remainingSec <= 0L)
		{
			return text;
		}

		long days    = 0L;
		long hours   = 0L;
		long minutes = remainingSec / 60L;
		long seconds = remainingSec;


		if (remainingSec >= 86400L)
		{
			days  = remainingSec / 86400L;
			hours = (remainingSec % 86400L) / 3600L;
		}
		else if (remainingSec >= 3600L)
		{
			hours   = remainingSec / 3600L;
			minutes = (remainingSec % 3600L) / 60L;
		}
		else if (remainingSec >= 60L)
		{
			seconds = remainingSec % 60L;
		}


		// Only the two largest units appear, and the smaller one is padded to two digits. For days
		// and hours, a zero smaller unit is left out; e.g. 5400 s gives "1h30m" and 86400 s gives
		// "1d".
		if (days > 0L)
		{
			if (days >= 10L)
			{
				text = (hours < 1L) ? (String) (days + "d") : ((hours < 10L) ? (String) (days + "d0" + hours + "h")
						: (String) (days + "d" + hours + "h"));
			}
			else if (days < 10L)
			{
				text = (hours < 1L) ? (String) (days + "d") : ((hours < 10L) ? (String) (days + "d0" + hours + "h")
						: (String) (days + "d" + hours + "h"));
			}
		}
		else if (hours > 0L)
		{
			if (hours >= 10L)
			{
				text = (minutes < 1L) ? (String) (hours + "h")
						: ((minutes < 10L) ? (String) (hours + "h0" + minutes + "m")
								: (String) (hours + "h" + minutes + "m"));
			}
			else if (hours < 10L)
			{
				text = (minutes < 1L) ? (String) (hours + "h")
						: ((minutes < 10L) ? (String) (hours + "h0" + minutes + "m")
								: (String) (hours + "h" + minutes + "m"));
			}
		}
		else if (minutes > 0L)
		{
			if (minutes >= 10L)
			{
				if (seconds >= 10L)
				{
					text = minutes + "m" + seconds + "s";
				}
				else if (seconds < 10L)
				{
					text = minutes + "m0" + seconds + "s";
				}
			}
			else if (minutes < 10L)
			{
				if (seconds >= 10L)
				{
					text = minutes + "m" + seconds + "s";
				}
				else if (seconds < 10L)
				{
					text = minutes + "m0" + seconds + "s";
				}
			}
		}
		else
		{
			text = (seconds < 10L) ? (String) ("0" + seconds + "s") : (String) (seconds + "s");
		}

		return text;
	}


	/**
	 * Resolves through the String class, so a path with a leading '/' starts from the classpath
	 * root; a missing resource gives null.
	 */
	public static DataInputStream openResource(String path)
	{
		InputStream is = "".getClass().getResourceAsStream(path);

		return is != null ? new DataInputStream(is) : null;
	}


	/**
	 * Edges are inclusive, so the area spans rw + 1 by rh + 1 points.
	 */
	public static boolean inRect(int rx, int ry, int rw, int rh, int px, int py)
	{
		return (px >= rx) && (px <= rx + rw) && (py >= ry) && (py <= ry + rh);
	}


	/**
	 * Floor square root by Newton's method; e.g. 10 runs 5, 3, then 3 again and returns 3. Zero
	 * and negative inputs give 0.
	 */
	public static int sqrt(int value)
	{
		if (value <= 0)
		{
			return 0;
		}

		int guess = (value + 1) / 2;

		for(;;)
		{
			int newGuess = (guess + (value / guess)) / 2;

			if (newGuess >= guess)
			{
				return guess;
			}

			guess = newGuess;
		}
	}


	public static Calendar getCalendar()
	{
		return Calendar.getInstance(TimeZone.getTimeZone("GMT+7"));
	}




    /**
     * After this, initTables and initTangentTable must run again before the trig or random helpers
     * are used.
     */
    public static void clears()
    {
        MathUtil.sineTable    = null;
        MathUtil.cosTable     = null;
        MathUtil.tangentTable = null;
        MathUtil.random       = null;

    }

    public static void releaseStatics()
    {
        sineTable    = null;
        cosTable     = null;
        tangentTable = null;
        random       = null;

        return;
    }
}
