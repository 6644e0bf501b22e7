/*
 * JUnit tests that share one started client and one fake activation peer across every test.
 * connect() starts the emulator and canvas, serves a config whose body is the activation peer's
 * address, points Graphics.configUrl at it, and waits for the first keep-alive's refusal. Each
 * data test sets dataReply, calls actionHandler.perform(2024, null), and then checks the static
 * state in ServerList, NewsList, VersionCheck and GameCanvas. Tests must not rely on dialogs left
 * by earlier ones, because closeDialogs runs before each test.
 */
package app.client9;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The activation client connected to a peer of the test's own: it refuses activations and
 * keep-alives like the licence service, and answers GET_DATA with dataReply (the data tests
 * begin behind the licence, at the accepted dialog's OK).
 */
public class ActivationTest {
    /**
     * Tests write this and the peer's answer reads it; volatile makes each write visible to
     * whatever thread calls answer.
     */
    static volatile String dataReply;
    static Peer activation;
    static String firstDialog;

    @BeforeClass
    public static void connect() throws Exception {
        Emulator.start();
        new GameCanvas();
        activation = new Peer() {
            String answer(String message) {
                // Every other message, including keep-alives and SEND_ACTIVE, gets the same
                // refusal.
                return message.startsWith("GET_DATA") ? dataReply : "1|Mã kích hoạt không hợp lệ";
            }
        };
        // A config reply as a text file may come: a line break at its end and no Content-Length
        Peer config = Peer.http("127.0.0.1:" + activation.port() + "\n", false);
        Graphics.configUrl = "http://127.0.0.1:" + config.port() + "/config";
        ServerClient.instance.startClient();
        // The dialog is saved here because closeDialogs clears it before the first test can read
        // it.
        Emulator.await("the first keep-alive", () -> GameCanvas.dialogText != null);
        firstDialog = GameCanvas.dialogText;
    }

    @Before
    public void closeDialogs() {
        // Firing commands until none is left closes every dialog that is stacked up, not just the
        // top one.
        while (GameCanvas.dialogCommand != null)
            GameCanvas.dialogCommand.fire();
    }

    @Test
    public void refusalOfTheFirstKeepAliveShowsItsDialog() {
        assertTrue(activation.received.get(0).startsWith("KEEP_ALIVE|"));
        assertEquals("Mã kích hoạt không hợp lệ", firstDialog);
    }

    @Test
    public void activationTypedOnItsScreenIsRefusedAndStoresNoKey() {
        GameCanvas.mainScreen.show();
        GameCanvas.mainScreen.leftCommand.fire();
        assertSame(GameCanvas.serverScreen, GameCanvas.currentScreen);
        GameCanvas.serverScreen.onKey('4');
        GameCanvas.serverScreen.onKey('2');

        GameCanvas.serverScreen.centerCommand.fire();

        // Keys '4' then '2' arrive as the key field "42".
        assertTrue(activation.received.get(activation.received.size() - 1).startsWith("SEND_ACTIVE|42|"));
        assertEquals("Mã kích hoạt không hợp lệ", GameCanvas.dialogText);
        assertNull(GameData.loadBytes("data_key"));
    }

    @Test
    public void dataOfVersionOneFillsServersAndNewsAndShowsTheList() {
        // Traced: "1|1" is status 1 and version 1, then one line of name:ip:port:flag entries. The
        // "2" counts the next lines, which join with trailing newlines into one item "dòng a\ndòng
        // b\n" between the two single-line items, and the last line is the link.
        dataReply = "1|1\nAlpha:host-a:7001:1,Beta:host-b:7002:0\nTin một\n2\ndòng a\ndòng b\nTin ba\nhttp://trang";
        NewsList.items.removeAllElements();

        GameCanvas.actionHandler.perform(2024, null);

        assertTrue(VersionCheck.valid);
        assertArrayEquals(new String[] {"Alpha", "Beta"}, ServerList.names);
        assertArrayEquals(new String[] {"host-a", "host-b"}, ServerList.ips);
        assertArrayEquals(new short[] {7001, 7002}, ServerList.ports);
        assertEquals("[Tin một, dòng a\ndòng b\n, Tin ba]", NewsList.items.toString());
        assertEquals("http://trang", NewsList.link);
        assertSame(GameCanvas.mainScreen, GameCanvas.currentScreen);
        assertNull(GameCanvas.dialogText);
    }

    @Test
    public void dataLongerThanOneReadIsReadWhole() {
        StringBuilder update = new StringBuilder();
        for (int i = 0; i < 300; i++)
            update.append("dòng ").append(i).append('\n');
        // Three hundred counted lines make a reply long enough that the link at its end is only
        // right if the whole reply was read.
        dataReply = "1|1\nGamma:host-c:7003:1\nTin một\n300\n" + update + "Tin ba\nhttp://trang-dai";

        GameCanvas.actionHandler.perform(2024, null);

        assertArrayEquals(new String[] {"Gamma"}, ServerList.names);
        assertEquals("http://trang-dai", NewsList.link);
    }

    @Test
    public void aServerListThatFailsToParseKeepsTheOldOne() {
        ServerList.names = new String[] {"Alpha"};
        ServerList.ips = new String[] {"host-a"};
        ServerList.ports = new short[] {7001};
        // "Beta:host-b" has no port or flag, so parsing fails, and the "0" counts no lines.
        dataReply = "1|1\nBeta:host-b\nTin một\n0\nTin ba\nhttp://trang";

        GameCanvas.actionHandler.perform(2024, null);

        assertTrue(GameCanvas.dialogText.startsWith("Lỗi load danh sách server"));
        assertArrayEquals(new String[] {"Alpha"}, ServerList.names);
        assertArrayEquals(new String[] {"host-a"}, ServerList.ips);
    }

    @Test
    public void dataRefusedShowsItsMessage() {
        dataReply = "0|Chưa kích hoạt";
        GameCanvas.actionHandler.perform(2024, null);
        assertEquals("Chưa kích hoạt", GameCanvas.dialogText);
    }

    @Test
    public void dataOfAnotherVersionShowsTheVersionError() {
        // Version 0 instead of 1 gives the error dialog, whose expected text ends in a space.
        dataReply = "1|0\nAlpha:host-a:7001:1";
        GameCanvas.actionHandler.perform(2024, null);
        assertEquals("Lỗi version ", GameCanvas.dialogText);
    }
}
