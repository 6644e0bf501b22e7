/*
 * Starts the MIDlet with every HTTP route aimed at a port with no listener, so both the list and
 * the config fetch fail. It checks that the canvas becomes current and that each failure shows as
 * a dialog in turn. It also checks that the frame loop keeps updating the current screen once both
 * dialogs are dismissed.
 */
package app.client9;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.net.ServerSocket;

import javax.microedition.lcdui.Display;

import org.junit.Test;

public class StartTest {

    @Test
    public void startShowsTheCanvasRunsTheLoopAndTellsWhatFailed() throws Exception {
        // A port nothing listens on: neither the server list nor the config can be had
        ServerSocket closed = new ServerSocket(0);
        String port = String.valueOf(closed.getLocalPort());
        closed.close();
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", port);
        System.setProperty("https.proxyHost", "127.0.0.1");
        System.setProperty("https.proxyPort", port);
        Graphics.configUrl = "http://127.0.0.1:" + port + "/config";

        Emulator.start("--appclassloader", "system", "app.client9.GameMidlet").initMIDlet(true);

        Emulator.await("the canvas", () -> GameCanvas.instance != null
                && Display.getDisplay(ServerList.midlet).getCurrent() == GameCanvas.instance);
        Emulator.await("the list error", () -> GameCanvas.dialogText != null);
        assertTrue(GameCanvas.dialogText.startsWith("Lỗi load danh sách server"));
        // Firing the dialog command dismisses the list error; the connection error then takes its
        // place.
        GameCanvas.dialogCommand.fire();
        Emulator.await("the connect error", () -> GameCanvas.dialogText != null);
        assertEquals("Không thể kết nối, xin kiểm tra lại GPRS/3G/Wifi.", GameCanvas.dialogText);
        GameCanvas.dialogCommand.fire();

        final int[] updates = new int[1];
        // A screen that only counts its updates shows the loop is running: more than three calls
        // within the wait, with no dialog left open.
        new BaseScreen() {
            public void update() {
                updates[0]++;
            }
        }.show();
        Emulator.await("the loop", () -> updates[0] > 3);
        assertSame(null, GameCanvas.dialogText);
    }
}
