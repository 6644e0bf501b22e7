/*
 * Starts the MIDlet with an activation peer that hangs up after its first read. The test then
 * expects the program to set its exit flags and to stop being the emulator's current MIDlet. The
 * config peer hands out the closing peer's address, and the proxy peer serves a one-server list,
 * so startup gets as far as activation.
 */
package app.client9;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.net.Socket;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class LostConnectionTest {

    @Test
    public void peerClosingSetsTheExitFlagsAndDestroysTheMidlet() throws Exception {
        // The activation service reads the first keep-alive, then hangs up
        Peer closing = new Peer() {
            String answer(String message) {
                return null;
            }

            void serve(Socket s) {
                try {
                    s.getInputStream().read(new byte[256]);
                    s.close();
                } catch (Exception e) {
                }
            }
        };
        // The /config body is the closing peer's host and port.
        Peer config = Peer.http("127.0.0.1:" + closing.port());
        Graphics.configUrl = "http://127.0.0.1:" + config.port() + "/config";
        Peer proxy = Peer.http("Alpha:host-a:7001:1");
        // Both schemes use the same proxy, so the list request reaches it whichever scheme the
        // client uses; CONNECT is refused there.
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(proxy.port()));
        System.setProperty("https.proxyHost", "127.0.0.1");
        System.setProperty("https.proxyPort", String.valueOf(proxy.port()));

        Emulator.start("--appclassloader", "system", "app.client9.GameMidlet").initMIDlet(true);

        // The MIDlet counts as destroyed once the emulator's current MIDlet is no longer the one
        // the program stored; the exit state must then read 9999.
        Emulator.await("the midlet destroyed", () -> ServerList.midlet != null
                && MIDletBridge.getCurrentMIDlet() != ServerList.midlet);
        assertTrue(GameData.exiting);
        assertEquals(9999, GameData.exitState);
    }
}
