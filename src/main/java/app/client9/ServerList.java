package app.client9;

import javax.microedition.midlet.MIDlet;

/**
 * The game servers, one entry per index, and the server chosen on the main screen.
 */
public final class ServerList {
    /**
     * ips, names, ports, types and indexes run in parallel: index i of each describes the same
     * server.
     */
    public static String[] ips;
    public static String[] names;
    public static short[] ports;
    public static byte[] types;
    public static byte[] indexes;
    public static int selected;
    public static MIDlet midlet;

    // A new list came in: a choice made on the old one must still point inside it
    public static void refresh() {
        // An out-of-range choice, or no list at all, falls back to the first server.
        if (selected < 0 || ips == null || selected >= ips.length)
            selected = 0;
    }
}
