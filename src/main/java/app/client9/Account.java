package app.client9;

/**
 * The player's account; nothing in this client logs in, so the name stays empty.
 */
public final class Account {
    /**
     * Starts empty rather than null, so reading its length needs no null check.
     */
    public static String userName = "";
}
