/*
 * Pins the exact results of GameUtil's integer trigonometry, distance and square root, random
 * ranges, countdown text, string splitting, rectangle hit tests, resource lookup and calendar time
 * zone. Each test feeds known inputs and compares exact integers or strings, so a change in scale,
 * rounding or bounds shows up directly.
 */
package app.client9;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Calendar;
import java.util.TimeZone;

import org.junit.Test;

public class GameUtilTest {

    @Test
    public void sinAndCosOnTheAxesAndInEachQuadrant() {
        // Values are scaled so that 1 is 1024: sin 30 is 512, and cos 30 is 0.866 × 1024 ≈ 886.8,
        // which rounds to 887; −90 and 450 check that angles outside 0 to 359 are wrapped.
        int[] angles = {0, 90, 180, 270, 30, 150, 210, 330, -90, 450};
        int[] sines = {0, 1024, 0, -1024, 512, 512, -512, -512, -1024, 1024};
        int[] cosines = {1024, 0, -1024, 0, 887, -887, -887, 887, 0, 0};
        for (int i = 0; i < angles.length; i++) {
            assertEquals("sin " + angles[i], sines[i], GameUtil.sin(angles[i]));
            assertEquals("cos " + angles[i], cosines[i], GameUtil.cos(angles[i]));
        }
    }

    @Test
    public void atan2InEachQuadrantAndOnTheYAxis() {
        // The first argument acts as x and the second as y, with whole-degree results from 0 to
        // 359: (10, 17) gives 60 because atan(17/10) ≈ 59.5°, and both zero gives 270, the same as
        // (0, −5).
        assertEquals(45, GameUtil.atan2(10, 10));
        assertEquals(135, GameUtil.atan2(-10, 10));
        assertEquals(225, GameUtil.atan2(-10, -10));
        assertEquals(315, GameUtil.atan2(10, -10));
        assertEquals(60, GameUtil.atan2(10, 17));
        assertEquals(90, GameUtil.atan2(0, 5));
        assertEquals(270, GameUtil.atan2(0, -5));
        assertEquals(270, GameUtil.atan2(0, 0));
    }

    @Test
    public void distanceAndSqrt() {
        assertEquals(5, GameUtil.distance(0, 0, 3, 4));
        assertEquals(0, GameUtil.distance(7, 7, 7, 7));
        assertEquals(1, GameUtil.distance(0, 0, 1, 0));
        // Roots are truncated to integers: the distance to (3, 1) is √10 ≈ 3.16, which becomes 3,
        // and sqrt of a negative number gives 0 rather than failing.
        assertEquals(3, GameUtil.distance(0, 0, 3, 1));
        assertEquals(12, GameUtil.sqrt(144));
        assertEquals(4, GameUtil.sqrt(16));
        assertEquals(1, GameUtil.sqrt(1));
        assertEquals(0, GameUtil.sqrt(0));
        assertEquals(0, GameUtil.sqrt(-9));
    }

    @Test
    public void randomInRangeStaysInItsBounds() {
        // The upper bound is excluded, so 3 to 7 yields only 3 to 6; r − 3 maps each draw to a
        // slot, and 1000 draws must reach all four.
        boolean[] seen = new boolean[4];
        for (int i = 0; i < 1000; i++) {
            int r = GameUtil.randomInRange(3, 7);
            assertTrue(r >= 3 && r < 7);
            seen[r - 3] = true;
        }
        assertArrayEquals(new boolean[] {true, true, true, true}, seen);
    }

    static String countdown(int seconds) {
        // Half a second of slack so the whole seconds do not tick away during the call
        return GameUtil.formatCountdown(System.currentTimeMillis(), seconds * 1000 + 500);
    }

    @Test
    public void formatCountdownInDaysHoursMinutesSecondsAndNothingOncePast() {
        // At most two units show: 90061 s is 1 day, 1 h, 1 min, 1 s and reads 1d01h. Twelve days
        // and 59 s reads just 12d. The leading unit is not padded (2m05s), but seconds shown alone
        // are (07s).
        assertEquals("1d01h", countdown(90061));
        assertEquals("12d", countdown(12 * 86400 + 59));
        assertEquals("2h05m", countdown(7500));
        assertEquals("2m05s", countdown(125));
        assertEquals("42s", countdown(42));
        assertEquals("07s", countdown(7));
        // A time already past gives an empty string.
        assertEquals("", GameUtil.formatCountdown(System.currentTimeMillis(), -1000));
    }

    @Test
    public void splitStringKeepsEmptyPiecesBetweenAdjacentDelimiters() {
        // Empty pieces are kept, including the one after a trailing comma, and a two-character
        // delimiter is matched as a whole.
        assertArrayEquals(new String[] {"a", "", "b", ""}, GameUtil.splitString("a,,b,", ",", 0));
        assertArrayEquals(new String[] {"a", "b"}, GameUtil.splitString("a::b", "::", 0));
    }

    @Test
    public void rectContainsCountsBothEdges() {
        // For x 10, y 20, width 30, height 40, both edges count: x 10 to 40 and y 20 to 60 are
        // inside, while 41, 61, 9 and 19 fall outside.
        assertTrue(GameUtil.rectContains(10, 20, 30, 40, 10, 20));
        assertTrue(GameUtil.rectContains(10, 20, 30, 40, 40, 60));
        assertFalse(GameUtil.rectContains(10, 20, 30, 40, 41, 60));
        assertFalse(GameUtil.rectContains(10, 20, 30, 40, 40, 61));
        assertFalse(GameUtil.rectContains(10, 20, 30, 40, 9, 20));
        assertFalse(GameUtil.rectContains(10, 20, 30, 40, 10, 19));
    }

    @Test
    public void openResourceFindsTheProgramsFilesAndGivesNullForAMissingPath() {
        // GameUtil's own class file serves as a path certain to exist on the classpath.
        assertNotNull(GameUtil.openResource("/app/client9/GameUtil.class"));
        assertNull(GameUtil.openResource("/no/such/file.bin"));
    }

    @Test
    public void calendarIsInGmtPlusSeven() {
        Calendar calendar = GameUtil.getGmtCalendar();
        // The raw offset is 7 h in ms (25,200,000), and the local hour is UTC's plus 7 modulo 24;
        // for example, 20:00 UTC reads 3.
        assertEquals(7 * 3600 * 1000, calendar.getTimeZone().getRawOffset());
        Calendar utc = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        utc.setTime(calendar.getTime());
        assertEquals((utc.get(Calendar.HOUR_OF_DAY) + 7) % 24, calendar.get(Calendar.HOUR_OF_DAY));
    }
}
