package app.client9;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class RefusalTest {

    @Test
    public void keepAliveRefusalShowsItsDialogAndStoresNoKey() throws Exception {
        Emulator.start();
        new GameCanvas();
        Peer activation = new Peer() {
            String answer(String message) {
                return "1|Sai mã kích hoạt";
            }
        };
        Peer config = Peer.http("127.0.0.1:" + activation.port());
        Graphics.configUrl = "http://127.0.0.1:" + config.port() + "/config";

        ServerClient.instance.startClient();

        Emulator.await("the refusal", () -> GameCanvas.dialogText != null);
        assertEquals("Sai mã kích hoạt", GameCanvas.dialogText);
        assertTrue(activation.received.get(0).startsWith("KEEP_ALIVE|"));
        assertNull(GameData.loadBytes("data_key"));
        GameCanvas.dialogCommand.fire();
        assertNull(GameCanvas.dialogText);
    }
}
