package app.client9;

/**
 * Whether the data reply carried the version this client understands.
 */
public final class VersionCheck {
    /**
     * Starts false.
     */
    public static boolean valid;
}
