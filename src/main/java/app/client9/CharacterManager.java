/*
 * Opens a TCP connection to the server chosen on the list, writes one pipe-separated UTF-8
 * request, and closes the connection. Nothing is read back, so the call does not wait for a reply;
 * any failure becomes an alert dialog on the canvas.
 */
package app.client9;

import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.SocketChannel;

/**
 * Sends the create-character request to the game server chosen on mainScreen.
 */
public final class CharacterManager {
    private static CharacterManager instance;

    public static CharacterManager getInstance() {
        if (instance == null)
            instance = new CharacterManager();
        return instance;
    }

    /**
     * The server is the one at ServerList.selected. With name "Ba", class 1 and preset 24, the
     * bytes written are CREATE_CHAR|Ba|1|24.
     */
    public void createCharacter(String name, int charClass, int presetId) {
        int i = ServerList.selected;
        try {
            SocketChannel channel = SocketChannel.open(new InetSocketAddress(ServerList.ips[i], ServerList.ports[i]));
            String message = "CREATE_CHAR" + "|" + name + "|" + charClass + "|" + presetId;
            channel.write(ByteBuffer.wrap(message.getBytes("UTF-8")));
            channel.close();
            System.out.println("Sent create message: " + message);
        } catch (Exception e) {
            GameCanvas.showAlert("Lỗi tạo nhân vật " + e.getMessage());
        }
    }
}
