package app.client9;

import java.util.Vector;

/**
 * News texts shown to the player and the address of the news page.
 */
public final class NewsList {
    /**
     * Each item is one news text, which may span several lines.
     */
    public static Vector items = new Vector();
    public static String link = "";
}
