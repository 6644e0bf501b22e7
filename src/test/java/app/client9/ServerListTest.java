/*
 * Checks that loadServerList fetches the list through the configured proxy, parses each
 * comma-separated name:host:port:type entry into ServerList's parallel arrays, and makes the main
 * screen current.
 */
package app.client9;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class ServerListTest {

    @Test
    public void loadServerListFillsNameAndHostAndShowsTheList() throws Exception {
        Emulator.start();
        new GameCanvas();
        // The list's hidden address reaches this peer through the proxy setting
        Peer proxy = Peer.http("Alpha:host-a:7001:1, Beta:host-b:7002:0");
        for (String scheme : new String[] {"http", "https"}) {
            System.setProperty(scheme + ".proxyHost", "127.0.0.1");
            System.setProperty(scheme + ".proxyPort", String.valueOf(proxy.port()));
        }

        ServerClient.loadServerList();

        // The space after the comma in the body does not end up in the second name.
        assertArrayEquals(new String[] {"Alpha", "Beta"}, ServerList.names);
        assertArrayEquals(new String[] {"host-a", "host-b"}, ServerList.ips);
        assertArrayEquals(new short[] {7001, 7002}, ServerList.ports);
        assertArrayEquals(new byte[] {1, 0}, ServerList.types);
        assertSame(GameCanvas.mainScreen, GameCanvas.currentScreen);
        // An absolute http URL on the request line is the form a client sends to a proxy.
        assertTrue(proxy.received.get(0).startsWith("GET http://"));
    }
}
