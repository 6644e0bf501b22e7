/*
 * Sleeps the given milliseconds; an interrupt just ends the sleep early.
 */
package app.client9;

public final class TimeUtil {

    public static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
        }
    }
}
