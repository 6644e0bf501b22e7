/*
 * Keeps one shared TCP link to a server that activates the client, and loads the game's server
 * list and news text. connect fetches "host:port" over HTTP and starts run on a background thread.
 * run opens the channel and then sends a KEEP_ALIVE about every ten seconds, reading one reply for
 * each message. sendPendingData and requestData send SEND_ACTIVE and GET_DATA over the same
 * channel, and their pipe-separated replies either save the account identity or rebuild ServerList
 * and NewsList. All state is static, so every caller shares one channel and one identity until
 * clears or cinitclone resets it.
 */
package app.widget;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.ByteBuffer;
import java.nio.channels.SocketChannel;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Base64;
import java.util.UUID;

import javax.microedition.io.HttpConnection;

import lib.Connector;

public class ServerConnection implements Runnable {
    /**
     * Null means not connected; run opens a new channel on any loop pass that finds it null, and
     * closeChannel sets it back to null.
     */
    private static SocketChannel socketChannel;
    /**
     * Set together with deviceUuid by sendActivation, and sent again in every KEEP_ALIVE and
     * GET_DATA message.
     */
    private static String accountName;
    private static String deviceUuid;
    private static boolean connecting;
    /**
     * Stops connect from starting a second thread and keeps the run loop going; only cinitclone
     * and clears set it back to false.
     */
    private static boolean running;
    public static ServerConnection instance;
    private static boolean retryPending;
    private static String serverHost;
    private static String serverPort;
    /**
     * Starts at 0, so the first loop pass after the channel opens sends a keep-alive at once.
     */
    private static long lastKeepAliveTime;

    public void connect() {
        String config;
        // httpGet returns null on any exception, and "" on a non-200 status or an unknown body
        // length; both show the connection alert.
        if ((config = httpGet(Graphics.configUrl)) == null || config.equals("")) {
            PointerState.showAlert("Không thể kết nối, xin kiểm tra lại GPRS/3G/Wifi.", new MenuCommand("OK",
                    PointerState.defaultListener, 2042002,
                    null));
        } else {
            String[] configParts= config.split(":");
            serverHost = configParts[0];
            serverPort = configParts[1];
        }
        // The thread starts only on the first call; later calls just refresh host and port, which
        // run reads on its next reconnect.
        if (!running) {
            running = true;
            retryPending = false;
            new Thread(this).start();
        }
    }

    /**
     * Returns the UTF-8 body on status 200 with a known length, "" on any other status or an
     * unknown length, and null if any step throws.
     */
    private static String httpGet(String url) {
        try {
            HttpConnection conn = (HttpConnection) Connector.open(url);
            conn.setRequestMethod("GET");
            conn.setRequestProperty("Content-Type", "text/plain");
            conn.setRequestProperty("Connection", "close");
            String responseText = "";
            if (conn.getResponseCode() == 200) {
                InputStream is = conn.openInputStream();
                // getLength gives -1 when the server sends no length; the body is then skipped and
                // "" is returned.
                int contentLength = (int) conn.getLength();
                if (contentLength != -1) {
                    ByteArrayOutputStream data = new ByteArrayOutputStream();
                    byte[] chunk = new byte[4096];
                    int remaining = contentLength;
                    int n;
                    // Reads at most the bytes still expected and stops early at end of stream,
                    // keeping what arrived. For example, a length of 5000 is read as 4096 bytes
                    // and then 904.
                    while (remaining > 0 && (n = is.read(chunk, 0, Math.min(chunk.length, remaining))) != -1) {
                        data.write(chunk, 0, n);
                        remaining -= n;
                    }
                    responseText = new String(data.toByteArray(), "UTF-8");
                }
                is.close();
            }
            conn.close();
            return responseText;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }
    /**
     * Builds a name-based UUID from the OS name, architecture, user name and PROCESSOR_IDENTIFIER,
     * so the same machine and user get the same id on every run. A missing variable is joined in
     * as "null".
     */
    public static String machineUuid() {
        return UUID.nameUUIDFromBytes((System.getProperty("os.name") + System.getProperty("os.arch") +
                System.getProperty("user.name") + System.getenv("PROCESSOR_IDENTIFIER")).getBytes()).toString();
    }
    /**
     * Decodes with the platform default charset and returns "" on any read error.
     */
    public static String readFileText(String path) {
        try {
            byte[] bytes = Files.readAllBytes(Paths.get(path));
            return new String(bytes);
        } catch (Exception e) {
            return "";
        }
    }
    /**
     * Picks the id by OS. Linux uses the stored "nj_data2" value, or machineUuid when none is
     * stored. Windows and macOS read device.txt from a per-user folder, creating the folder if
     * needed, and return a new random UUID on each call while that file is absent. Any other OS
     * gets null, and so does any exception.
     */
    public static String getDeviceId() {
        String OS = System.getProperty("os.name").toLowerCase();
        try {
            if (OS.contains("linux")) {
                if (GameData.loadString("nj_data2") != null)
                    return GameData.loadString("nj_data2");
                return machineUuid();
            } else if (OS.contains("windows")) {
                File file = new File(System.getProperty("user.home") + "\\AppData\\Local\\Microsoft\\Windows");
                if (!file.exists()) {
                    file.mkdirs();
                }
                String path = System.getProperty("user.home") + "\\AppData\\Local\\Microsoft\\Windows\\device.txt";
                File deviceFile = new File(path);
                if (deviceFile.exists()) {
                    return readFileText(path);
                } else {
                    return UUID.randomUUID().toString();
                }
            } else if (OS.indexOf("mac") == -1) {
                return null;
            } else {
                File macFile = new File(System.getProperty("user.home") + "/Library/Preferences/vng.zalo");
                if (!macFile.exists()) {
                    macFile.mkdirs();
                }
                String macPath = System.getProperty("user.home") + "/Library/Preferences/vng.zalo/device.txt";
                File macDeviceFile = new File(macPath);
                if (macDeviceFile.exists()) {
                    return readFileText(macPath);
                }
                return UUID.randomUUID().toString();
            }
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * SocketChannel.open with an address connects in blocking mode, so later reads wait until data
     * arrives. setKeepAlive is TCP-level and separate from the KEEP_ALIVE messages.
     */
    private static void openChannel(String host, int port) throws IOException {
        socketChannel = SocketChannel.open(new InetSocketAddress(host, port));
        socketChannel.socket().setKeepAlive(true);
        System.out.println("Connected to server at " + host + ":" + port);
    }

    /**
     * Takes the identity saved under "data_key": two writeUTF strings, account then device id, in
     * the order readResponse writes them. If nothing is saved or the data can't be read, it uses
     * machineUuid and the login field's text instead. It then sends SEND_ACTIVE and blocks in
     * readResponse for the reply.
     */
    private static void sendActivation() throws IOException {
        byte[] data_key = GameData.loadData("data_key");
        if (data_key != null) {
            ByteArrayInputStream bais = new ByteArrayInputStream(data_key);
            DataInputStream dis = new DataInputStream(bais);
            try {
                accountName = dis.readUTF();
                deviceUuid = dis.readUTF();
                dis.close();
                bais.close();
            } catch (Exception e) {
                deviceUuid = machineUuid();
                accountName = PointerState.loginScreen.usernameField.getText();
            }
        } else {
            deviceUuid = machineUuid();
            accountName = PointerState.loginScreen.usernameField.getText();
        }
        // The message has no length prefix or terminator; the fields are separated only by "|".
        String message = "SEND_ACTIVE|" + accountName + "|" + deviceUuid;
        ByteBuffer buffer = ByteBuffer.wrap(message.getBytes("UTF-8"));
        socketChannel.write(buffer);
        System.out.println("Sent activation message: " + message);
        readResponse();
    }
    /**
     * Clears resources and stops input, records an exit time one second ahead, then blocks the
     * calling thread for two seconds before destroying the midlet.
     */
    private static void exitApp() {
        PointerState.cleanup();
        ResourceLoader.clearImages();
        ResourceLoader.clearData();
        InputManager.getInstance().stop();
        GameData.exitState = 9999;
        long delay = 1000L;
        GameData.exitTime = System.currentTimeMillis() + delay;
        GameData.exiting = true;
        TimeUtil.sleep(2000L);
        ServerList.midlet.notifyDestroyed();
    }
    /**
     * Makes one read of up to 256 bytes. -1 means the server closed the link, so the channel is
     * closed, the app exits and an alert is shown. Otherwise the reply is "type|message": type "0"
     * saves the identity and shows the message with command 2024, and any other type shows it with
     * 2042002.
     */
    private static void readResponse() throws IOException {
        ByteBuffer buffer = ByteBuffer.allocate(256);
        int byteRead = socketChannel.read(buffer);
        System.out.println("byteRead "+byteRead);
        if (byteRead == -1) {
            closeChannel();
            exitApp();
            PointerState.showAlert("Mất kết nối với máy chủ", new MenuCommand("OK", PointerState.defaultListener, 2042002,
                    null));
            return;
        }
        if (byteRead > 0) {
            String response = new String(buffer.array(), 0, byteRead, "UTF-8");
            System.out.println("Received response: " + response);
            // trim removes a trailing newline before the split, so "0|ok\n" gives type "0" and
            // message "ok".
            String[] split = response.trim().split("\\|");
            String type = split[0];
            String msg = split[1];
            if (type.equals("0")) {
                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                DataOutputStream dos = new DataOutputStream(baos);
                dos.writeUTF(accountName);
                dos.writeUTF(deviceUuid);
                dos.flush();
                baos.flush();
                // Once saved, the next sendActivation reads this identity back instead of
                // recomputing it.
                GameData.saveData("data_key", baos.toByteArray());
                PointerState.showAlert(msg, new MenuCommand("OK", PointerState.defaultListener, 2024, null));
            } else {
                PointerState.showAlert(msg, new MenuCommand("OK", PointerState.defaultListener, 2042002, null));
            }
        } else {
            System.out.println("No response from server");
        }
    }
    /**
     * Called by run right after openChannel; it has no body.
     */
    private static void onConnected() {
    }
    /**
     * For each of three Base64-encoded addresses, decodes it, reads the whole body and appends it
     * to NewsList.messages. A failed fetch appends a fallback text instead, so each call adds
     * exactly three entries.
     */
    public static void loadRemoteTexts() {
        String[] base64Urls = {
                "aHR0cHM6Ly9mZmQ0ZmwubnNvdGllbnN2NC5jb20vdGV4dDEudHh0",
                "aHR0cHM6Ly9mZmQ0ZmwubnNvdGllbnN2NC5jb20vdGV4dDIudHh0",
                "aHR0cHM6Ly9mZmQ0ZmwubnNvdGllbnN2NC5jb20vdGV4dDMudHh0"
        };
        for (String base64Url : base64Urls) {
            try {
                String decodedUrl = new String(Base64.getDecoder().decode(base64Url));
                URL url = new URL(decodedUrl);
                BufferedReader in = new BufferedReader(new InputStreamReader(url.openStream()));
                StringBuilder content = new StringBuilder();
                String line;
                while ((line = in.readLine()) != null) content.append(line).append("\n");
                in.close();
                NewsList.messages.addElement(content.toString().trim());
            } catch (Exception e) {
                NewsList.messages.addElement("Không tải được nội dung từ link.");
            }
        }
    }

    /**
     * Uses the same framing as activation under the KEEP_ALIVE tag. The reply goes through
     * readResponse, so a type "0" reply saves data_key again and shows its message.
     */
    private static void sendKeepAlive() throws IOException {
        String message = "KEEP_ALIVE|" +
                accountName
                + "|" + deviceUuid;
        ByteBuffer buffer = ByteBuffer.wrap(message.getBytes("UTF-8"));
        socketChannel.write(buffer);
        System.out.println("Sent keep-alive message: " + message);
        ServerConnection.readResponse();
    }
    /**
     * The second field joins Account.clientId and the account name with "-". Any exception,
     * including no open channel, ends the call without an alert.
     */
    public void requestData() {
        try {
            String message = "GET_DATA|" +
                    Account.clientId
                    + "-" + accountName + "|NSOLAN";
            ByteBuffer buffer = ByteBuffer.wrap(message.getBytes("UTF-8"));
            socketChannel.write(buffer);
            System.out.println("Sent data message: " + message);
            readDataResponse();
        } catch (Exception e) {}
    }

    public static void loadServerList() {
        String dataStr = "";
        try {
            String decodedUrl = new String(Base64.getDecoder().decode("aHR0cDovL2ZmZDRmbC5uc290aWVuc3Y0LmNvbS92N180MGsudHh0"));
            URL obj = new URL(decodedUrl);
            BufferedReader in = new BufferedReader(new InputStreamReader(obj.openStream()));
            StringBuilder dataStrBuilder = new StringBuilder();
            String line;
            while ((line = in.readLine()) != null) dataStrBuilder.append(line);
            in.close();
            dataStr = dataStrBuilder.toString();
        } catch (Exception e) {
            // This fallback has no ":" fields, so reading arg[1] throws and the error message is
            // shown.
            dataStr = "null Lan ơi";
        }
        // News is loaded and the login screen dropped even when the list fetch failed.
        loadRemoteTexts();
        NewsList.notice = "";
        PointerState.loginScreen = null;
        try {
            String[] str = StringUtil.split(dataStr, ",");
            ServerList.names = new String[str.length];
            ServerList.hosts = new String[str.length];
            ServerList.ports = new short[str.length];
            ServerList.types = new byte[str.length];
            ServerList.ids = new byte[str.length];
            for (int i = 0; i < str.length; i++) {
                String[] arg = StringUtil.split(str[i].trim(), ":");
                ServerList.names[i] = arg[0];
                ServerList.hosts[i] = arg[1];
                ServerList.ports[i] = Short.parseShort(arg[2]);
                ServerList.types[i] = Byte.parseByte(arg[3]);
                // The id is the entry's index, so it depends on the entry order in the list.
                ServerList.ids[i] = (byte) i;
            }
            GameData.applyServerList();
            PointerState.onServerListLoaded();
            PointerState.serverScreen.show();
        } catch (Exception e) {
            PointerState.showMessage("Lỗi load danh sách server " + e.getMessage());
        }
    }
    // Whole once it holds its status and, for data of version 1, the lines that its count calls for
    private static boolean isWholeReply(String response) {
        // The -1 limit keeps trailing empty fields, so "1|" already has two parts. Without a "|"
        // the reply is not yet whole, and a status of 0 makes it whole as soon as the "|" arrives.
        String[] reply = response.split("\\|", -1);
        if (reply.length < 2 || Integer.parseInt(reply[0]) == 0)
            return reply.length > 1;
        String[] lines = reply[1].split("\n", -1);
        return !lines[0].trim().equals("1") || lines.length > 4 && lines.length >= Integer.parseInt(lines[3]) + 6;
    }

    private static void readDataResponse() throws IOException {
        // 2048 bytes is only the starting size; the loop below grows it as needed.
        ByteBuffer buffer = ByteBuffer.allocate(2048);
        int byteRead = socketChannel.read(buffer);
        // A reply may come in several reads: read on, growing the buffer, until it is whole
        while (byteRead > 0 && !isWholeReply(new String(buffer.array(), 0, byteRead, "UTF-8"))) {
            // A full buffer is copied into one twice the bytes read (2048, then 4096, then 8192),
            // and its position stays at the end so the next read appends.
            if (!buffer.hasRemaining())
                buffer = ByteBuffer.allocate(byteRead * 2).put(buffer.array(), 0, byteRead);
            // At end of stream it stops and parses whatever has arrived.
            if (socketChannel.read(buffer) < 0)
                break;
            // The buffer fills from index 0, so its position is the total bytes received so far.
            byteRead = buffer.position();
        }
        if (byteRead > 0) {
            String response = new String(buffer.array(), 0, byteRead, "UTF-8");
            String[] split = response.split("\\|");
            // Status 0 only shows the message. Any other status carries lines: version flag,
            // server list, text1, a count n, then n lines, text3 and text4.
            int status = Integer.parseInt(split[0]);
            String msg = split[1];
            if (status == 0) {
                PointerState.showAlert(msg, new MenuCommand("OK", PointerState.defaultListener, 2042002, null));
            } else {
                String[] arr2 = msg.split("\n");
                System.out.println("size arr2 " + arr2.length);
                VersionCheck.passed = arr2[0].trim().equals("1");
                if (VersionCheck.passed) {
                    String server = arr2[1];
                    String text1 = arr2[2];
                    String arr_lenght = arr2[3];
                    System.out.println("Server: " + server);
                    System.out.println("Text1: " + text1);
                    System.out.println("Text2 (arr_length): " + arr_lenght);

                    // Parse arr_length as integer
                    int arrayLength = Integer.parseInt(arr_lenght);
                    // After the four header lines and the n lines, text3 and text4 must still
                    // exist, so n may be at most the line count minus 6. Eight lines allow n up to
                    // 2.
                    if (arrayLength < 0 || arrayLength > arr2.length - 6) {
                        throw new IOException("Invalid data length: " + arrayLength);
                    }

                    // Combine the text2
                    StringBuffer sb = new StringBuffer();
                    for (int i = 0; i < arrayLength; i++) {
                        sb.append(arr2[4 + i]).append("\n");
                    }

                    // Extract text3 and text4
                    String text3 = arr2[4 + arrayLength];
                    String text4 = arr2[5 + arrayLength];

                    // Output text3 and text4
                    System.out.println("Text3: " + text3);
                    System.out.println("Text4: " + text4);

                    // News gets text1, the n joined lines and text3 in that order; text4 becomes
                    // the notice.
                    NewsList.messages.addElement(text1);
                    NewsList.messages.addElement(sb.toString());
                    NewsList.messages.addElement(text3);

                    NewsList.notice = text4;
                    PointerState.loginScreen = null;
                    try {
                        // Uses the same entry format as loadServerList, but also clears serverMenu
                        // and refreshes ServerList before applying the list.
                        String[] str = StringUtil.split(server, ",");
                        ServerList.names = new String[str.length];
                        ServerList.hosts = new String[str.length];
                        ServerList.ports = new short[str.length];
                        ServerList.types = new byte[str.length];
                        ServerList.ids = new byte[str.length];
                        for (int i = 0; i < str.length; i++) {
                            String[] arg = StringUtil.split(str[i].trim(), ":");
                            ServerList.names[i] = arg[0];
                            ServerList.hosts[i] = arg[1];
                            ServerList.ports[i] = Short.parseShort(arg[2]);
                            ServerList.types[i] = Byte.parseByte(arg[3]);
                            ServerList.ids[i] = (byte) i;
                        }
                        PointerState.serverMenu = null;
                        ServerList.refresh();
                        GameData.applyServerList();
                        PointerState.onServerListLoaded();
                        PointerState.serverScreen.show();
                    } catch (Exception e) {
                        PointerState.showMessage("Lỗi load danh sách server " + e.getMessage());
                    }
                } else PointerState.showMessage("Lỗi version ");
            }
        }
    }
    /**
     * Setting the field to null lets run open a new channel on its next pass while running is
     * still true.
     */
    private static void closeChannel() throws IOException {
        if (socketChannel != null && socketChannel.isOpen()) {
            socketChannel.close();
            socketChannel = null;
            System.out.println("Connection closed.");
        }
    }

    /**
     * Shows an alert when no channel is open. Otherwise it shows the loading text and activates.
     * An IOException or a bad reply format during activation ends in the lost-connection alert.
     */
    public void sendPendingData() {
        try {
            if (socketChannel == null) {
                PointerState.showAlert("Máy chủ chưa được mở",
                        new MenuCommand("OK", PointerState.defaultListener, 2042002, null));
            } else {
                PointerState.showLoading(GameData.waitText);
                sendActivation();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            PointerState.showAlert("Mất kết nối với máy chủ",
                    new MenuCommand("OK", PointerState.defaultListener, 2042002, null));
        }
    }

    @Override
    public void run() {
        // With no channel, it opens one. A bad port or failed connect lands in the outer catch,
        // which waits 100 ms and tries again.
        while (running) {
            try {
                if (socketChannel == null) {
                    ServerConnection.openChannel(serverHost, Integer.parseInt(serverPort));
                    ServerConnection.onConnected();
                } else {
                    long now = System.currentTimeMillis();
                    // Each pass sleeps about 1.1 s, so the more-than-10000 ms check sends a
                    // keep-alive roughly every 11 s.
                    if (now - lastKeepAliveTime > 10000L) {
                        lastKeepAliveTime = now;
                        try {
                            ServerConnection.sendKeepAlive();
                        } catch (IOException e) {
                            System.out.println("Failed to send keep-alive message.");
                            ServerConnection.closeChannel();
                            exitApp();
                            PointerState.showAlert("Mất kết nối với máy chủ",
                                    new MenuCommand("OK", PointerState.defaultListener, 2042002, null));
                            e.printStackTrace();
                        }
                    }
                    try {
                        Thread.sleep(1000L);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
                Thread.sleep(100L);
            } catch (Exception ex) {
                TimeUtil.sleep(100L);
            }
        }
    }

    /**
     * Leaves running false and creates a new instance, so a later connect can start the thread
     * again.
     */
    public static void cinitclone() {
        ServerConnection.socketChannel = null;
        ServerConnection.running = false;
        ServerConnection.instance = new ServerConnection();
    }

    /**
     * Resets every static field to its default, including instance to null. A zero
     * lastKeepAliveTime means the next connection sends a keep-alive at once.
     */
    public static void clears() {
        ServerConnection.socketChannel = null;
        ServerConnection.accountName = null;
        ServerConnection.deviceUuid = null;
        ServerConnection.connecting = false;
        ServerConnection.running = false;
        ServerConnection.instance = null;
        ServerConnection.retryPending = false;
        ServerConnection.serverHost = null;
        ServerConnection.serverPort = null;
        ServerConnection.lastKeepAliveTime = 0L;
    }
    static {
        Static.regClass(20);
        // Runs when the class loads, so instance exists before any caller uses it.
        ServerConnection.cinitclone();
    }
}
