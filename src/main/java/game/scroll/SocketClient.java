/*
 * Connects the game client to a remote service by TCP and HTTP. start5 fetches a "host:port" text
 * by HTTP and starts a background thread whose run loop opens the socket and sends a keep-alive
 * every ten seconds. Activation, keep-alive and data requests each write a pipe-separated text
 * line and then block on the reply read from the same channel. Replies fill NewsList, ServerList
 * and stored "data_key" bytes. All state lives in static fields shared by that thread and the UI
 * callers, and a null channel means not yet connected.
 */
package game.scroll;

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

public class SocketClient implements Runnable {

    /**
     * Null until run connects; closeConnection sets it back to null, which makes the next pass of
     * run connect again.
     */
    private static SocketChannel channel;
    /**
     * Filled together with deviceId by sendActivation, then reused in every keep-alive and data
     * request, so activation has to run first for those messages to carry real ids.
     */
    private static String userId;
    private static String deviceId;
    private static boolean connecting;
    /**
     * Loop flag for run; start5 starts a thread only while it is false, so repeated start5 calls
     * do not start a second loop.
     */
    private static boolean running;
    public static SocketClient instance;
    private static boolean reconnecting;
    private static String serverHost;
    private static String serverPort;
    /**
     * Starts at 0, so the first pass after connecting already counts more than 10000 ms and sends
     * a keep-alive at once.
     */
    private static long lastKeepAliveTime;

    static {
        Static.regClass(20);

        // Runs cinitclone when the class loads, so instance is set before any caller uses it.
        cinitclone();
    }

    /**
     * Expects the config body as "host:port", for example "example.net:7000", giving serverHost
     * "example.net" and serverPort "7000", which run parses later. If the fetch fails, the dialog
     * is shown but the thread still starts; run then cannot parse the null port, catches that, and
     * retries every 100 ms.
     */
    public void start5() {
        String data;
        if ((data = httpGet(Graphics.configUrl)) == null || data.equals("")) {
            PointerState.showDialog("Không thể kết nối, xin kiểm tra lại GPRS/3G/Wifi.", new MenuButton("OK", PointerState.dialogListener, 2042002, null));
        } else {
            String[] dataserver = data.split(":");
            serverHost = dataserver[0];
            serverPort = dataserver[1];
        }
        if (!running) {
            running = true;
            reconnecting = false;
            new Thread(this).start();
        }
    }

    /**
     * Returns "" when the status is not 200 or the length header is missing (-1), and null on any
     * exception; the body is read as exactly that many bytes in one read call and decoded as
     * UTF-8.
     */
    private static String httpGet(String url) {
        try {
            HttpConnection client = (HttpConnection) Connector.open(url);
            client.setRequestMethod("GET");
            client.setRequestProperty("Content-Type", "text/plain");
			client.setRequestProperty("Connection", "close");
            String data = "";
			// Get the response
			if (client.getResponseCode() == HttpConnection.HTTP_OK) {
				InputStream input = client.openInputStream();
				int ll = (int) client.getLength();
				
				if (ll != -1) {
					byte[] message = new byte[ll];
					input.read(message, 0, ll);
					data = new String(message,"UTF-8");
				}
				input.close();
			}
			client.close();
            return data;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Builds a name-based UUID from OS name, architecture, user name and the PROCESSOR_IDENTIFIER
     * variable, so the same machine and user always give the same id; a missing variable is joined
     * as the text "null".
     */
    public static String getMachineId() {
        String osName = System.getProperty("os.name");
        String osArch = System.getProperty("os.arch");
        String userName = System.getProperty("user.name");
        String id = System.getenv("PROCESSOR_IDENTIFIER");

        return UUID.nameUUIDFromBytes((osName + osArch + userName + id).getBytes()).toString();
    }

    /**
     * Returns "" on any read failure; the bytes are decoded with the platform default charset.
     */
    public static String readFileText(String fileName) {
        try {
            byte[] bytes = Files.readAllBytes(Paths.get(fileName));
            return new String(bytes);
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * On Linux uses the stored "nj_data2" string or else the machine id; on Windows and macOS
     * reads device.txt from a per-user folder, or else makes a random UUID, which is not written
     * back here. Any other OS, or any exception, gives null.
     */
    public static String getDeviceId() {
        String output = null;
        String osName = System.getProperty("os.name").toLowerCase();
        try {
            if (osName.contains("linux")) {
                if (GameData.loadString("nj_data2") != null) {
                    output = GameData.loadString("nj_data2");
                } else {
                    output = getMachineId();
                }
            } else if (osName.contains("windows")) {
                File file = new File(System.getProperty("user.home") + "\\" + "AppData\\Local\\Microsoft\\Windows");
                if (!file.exists()) {
                    file.mkdirs();
                }

                String fileName = System.getProperty("user.home") + "\\AppData\\Local\\Microsoft\\Windows\\device.txt";

                if (new File(fileName).exists()) {
                    output = readFileText(fileName);
                } else {
                    output = UUID.randomUUID().toString();
                }
            } else {
                // An OS name that is neither Linux, Windows nor contains "mac" ends here with
                // null.
                if (!(osName.indexOf("mac") != -1)) {
                    return null;
                }

                File file = new File(System.getProperty("user.home") + "/" + "Library/Preferences/vng.zalo");
                if (!file.exists()) {
                    file.mkdirs();
                }

                String fileName = System.getProperty("user.home") + "/Library/Preferences/vng.zalo/device.txt";

                if (new File(fileName).exists()) {
                    output = readFileText(fileName);
                } else {
                    output = UUID.randomUUID().toString();
                }
            }
            return output;
        } catch (Exception e1) {
            e1.printStackTrace();
            return null;
        }
    }

    /**
     * Opens a blocking channel, so the later read calls wait until the server sends something.
     */
    private static void connect(String host, int port) throws IOException {
        channel = SocketChannel.open(new InetSocketAddress(host, port));
        channel.socket().setKeepAlive(true);
        System.out.println("Connected to server at " + host + ":" + port);
    }

    /**
     * Takes the ids from the "data_key" record, two writeUTF strings saved by
     * receiveActivationReply on success; if that record is missing or unreadable, falls back to
     * the machine id and the login form's user text. The message is sent without a length prefix
     * or terminator, then the reply is read on the same thread.
     */
    private static void sendActivation() throws IOException {
        byte[] data_key = GameData.loadData("data_key");
        if (data_key != null) {
            ByteArrayInputStream input = new ByteArrayInputStream(data_key);
            DataInputStream dis = new DataInputStream(input);
            try {
                userId = dis.readUTF();
                deviceId = dis.readUTF();
                dis.close();
                input.close();
            } catch (Exception e) {
                deviceId = getMachineId();
                userId = PointerState.loginForm.userField.getText();
            }
        } else {
            deviceId = getMachineId();
            userId = PointerState.loginForm.userField.getText();
        }
        
        String message = "SEND_ACTIVE|" + userId + "|" + deviceId;

        ByteBuffer buffer = ByteBuffer.wrap(message.getBytes("UTF-8"));
        channel.write(buffer);
        System.out.println("Sent activation message: " + message);

        receiveActivationReply();
    }

    /**
     * Stops the game loop, frees resources and input before setting the exit fields, with exitTime
     * one second ahead, then waits two seconds before asking the midlet to end.
     */
    private static void shutdownGame() {
        PointerState.stopGame();
        ResourceLoader.release();
        ResourceLoader.clear();
        InputManager.getInstance().stop();
        GameData.exitState = 9999;
        GameData.exitTime = System.currentTimeMillis() + 1000L;
        GameData.exiting = true;
        TimeUtil.sleep(2000L);
        ServerList.midlet.notifyDestroyed();
    }

    /**
     * Reads once, up to 256 bytes. A reply such as "0|Done" splits into status "0" and message
     * "Done": status "0" saves the ids and shows the message with code 2024, and any other status
     * shows it with 2042002. A read of -1 means the server closed the socket; a read of 0 only
     * logs.
     */
    private static void receiveActivationReply() throws IOException {
        ByteBuffer buffer = ByteBuffer.allocate(256);

        int byteRead = channel.read(buffer);
        System.out.println("byteRead " + byteRead);
        if (byteRead == -1) {
            closeConnection();
            shutdownGame();
            PointerState.showDialog("Mất kết nối với máy chủ", new MenuButton("OK", PointerState.dialogListener, 2042002, null));
        } else if (byteRead > 0) {
            String response = new String(buffer.array(), 0, byteRead, "UTF-8");
            System.out.println("Received response: " + response);

            String[] parts = response.trim().split("\\|");
            String status = parts[0];
            String message = parts[1];

            // Also reached from every keep-alive, so each "0" reply rewrites data_key and shows a
            // dialog again.
            if (status.equals("0")) {
                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                DataOutputStream dos = new DataOutputStream(baos);
                dos.writeUTF(userId);
                dos.writeUTF(deviceId);
                dos.flush();
                baos.flush();

                GameData.saveData("data_key", baos.toByteArray());

                PointerState.showDialog(message, new MenuButton("OK", PointerState.dialogListener, 2024, null));
            } else {
                PointerState.showDialog(message, new MenuButton("OK", PointerState.dialogListener, 2042002, null));
            }
        } else {
            System.out.println("No response from server");
        }
    }

    /**
     * Called by run right after each successful connect; it does nothing.
     */
    private static void onConnected() {
    }

    /**
     * Decodes each Base64 entry into a URL, reads the whole body and adds it trimmed to
     * NewsList.items; a failed fetch adds a fixed error line instead, so each entry adds exactly
     * one item.
     */
    public static void fetchRemoteTexts() {
        String[] base64Links = {
            "aHR0cHM6Ly9mZmQ0ZmwubnNvdGllbnN2NC5jb20vdGV4dDEudHh0",
            "aHR0cHM6Ly9mZmQ0ZmwubnNvdGllbnN2NC5jb20vdGV4dDIudHh0",
            "aHR0cHM6Ly9mZmQ0ZmwubnNvdGllbnN2NC5jb20vdGV4dDMudHh0"
        };

        for (String base64 : base64Links) {
            try {
                String url = new String(Base64.getDecoder().decode(base64));
                URL link = new URL(url);
                BufferedReader reader = new BufferedReader(new InputStreamReader(link.openStream()));
                StringBuilder sb = new StringBuilder();
                String line;
                while ((line = reader.readLine()) != null) {
                    sb.append(line).append("\n");
                }
                reader.close();
                NewsList.items.addElement(sb.toString().trim());
            } catch (Exception e) {
                NewsList.items.addElement("Không tải được nội dung từ link.");
            }
        }
    }

    /**
     * The reply goes through the same handler as activation, so a closed socket here also closes
     * and shuts the game down.
     */
    private static void sendKeepAlive() throws IOException {
        String message = "KEEP_ALIVE|" + userId + "|" + deviceId;
        ByteBuffer buffer = ByteBuffer.wrap(message.getBytes("UTF-8"));
        channel.write(buffer);
        System.out.println("Sent keep-alive message: " + message);

        receiveActivationReply();
    }

    /**
     * Sends the account prefix and user id joined by "-" with a fixed tag, then blocks on
     * receiveData; any exception is swallowed with no dialog.
     */
    public void requestData() {
        try {
            String message = "GET_DATA|" + Account.prefix + "-" + userId + "|" + "NSOKHOA";
            ByteBuffer buffer = ByteBuffer.wrap(message.getBytes("UTF-8"));
            channel.write(buffer);
            System.out.println("Sent data message: " + message);

            receiveData();
        } catch (Exception e) {
        }
    }

    public static void loadServerList() {
        String data = "";
        try {
            String encodedUrl = "aHR0cDovL2ZmZDRmbC5uc290aWVuc3Y0LmNvbS92N180MGsudHh0";
            String url = new String(Base64.getDecoder().decode(encodedUrl));
            URL link = new URL(url);
            BufferedReader reader = new BufferedReader(new InputStreamReader(link.openStream()));
            StringBuilder sb = new StringBuilder();
            String line;
            while ((line = reader.readLine()) != null) {
                sb.append(line);
            }
            reader.close();
            data = sb.toString();
        } catch (Exception e) {
            data = "null Khoa ơi";
        }
        fetchRemoteTexts();
        NewsList.notice = "";
        PointerState.loginForm = null;
        try {
            String[] serverListTExt = str.split(data, ",");
            String[] tempData;
            // The arrays are replaced before parsing, so a bad entry leaves them only partly
            // filled while the alert shows.
            ServerList.serverList = new String[serverListTExt.length];
            ServerList.serverIP = new String[serverListTExt.length];
            ServerList.serverPort = new short[serverListTExt.length];
            ServerList.serverDC = new byte[serverListTExt.length];
            ServerList.serverOrder = new byte[serverListTExt.length];
            for (int ii = 0; ii < serverListTExt.length; ii++) {
                tempData = str.split(serverListTExt[ii].trim(), ":");
                ServerList.serverList[ii] = tempData[0];
                ServerList.serverIP[ii] = tempData[1];
                // A port above 32767 does not fit in a short and throws, which ends up in the
                // alert below.
                ServerList.serverPort[ii] = Short.parseShort(tempData[2]);
                ServerList.serverDC[ii] = Byte.parseByte(tempData[3]);
                ServerList.serverOrder[ii] = (byte) ii;
            }
            GameData.reload();
            PointerState.initServer();
            PointerState.mainScreen.update();
        } catch (Exception e) {
            PointerState.showAlert("Lỗi load danh sách server " + e.getMessage());
        }
    }

    // Whole once it holds its status and, for data of version 1, the lines that its count calls for
    private static boolean isWholeReply(String response) {
        // The -1 limit keeps trailing empty fields, so a reply ending in "|" still counts as
        // having two parts.
        String[] reply = response.split("\\|", -1);
        if (reply.length < 2 || Integer.parseInt(reply[0]) == 0)
            return reply.length > 1;
        String[] lines = reply[1].split("\n", -1);
        // A version-1 body with count n needs n+6 lines: four header lines, n list lines, then
        // text3 and text4. For n = 2, "1\nsrv\nt1\n2\na\nb\nt3\nt4" has 8 lines and is whole. A
        // status-0 reply, or a body whose first line is not "1", is whole once the "|" has
        // arrived.
        return !lines[0].trim().equals("1") || lines.length > 4 && lines.length >= Integer.parseInt(lines[3]) + 6;
    }

    private static void receiveData() throws IOException {
        // Starts at 2048 bytes, and the position always equals the number of bytes read so far.
        ByteBuffer buffer = ByteBuffer.allocate(2048);

        int byteRead = channel.read(buffer);
        // A reply may come in several reads: read on, growing the buffer, until it is whole
        while (byteRead > 0 && !isWholeReply(new String(buffer.array(), 0, byteRead, "UTF-8"))) {
            if (!buffer.hasRemaining())
                buffer = ByteBuffer.allocate(byteRead * 2).put(buffer.array(), 0, byteRead);
            // End of stream stops the loop, and whatever bytes have arrived are parsed as they
            // are.
            if (channel.read(buffer) < 0)
                break;
            byteRead = buffer.position();
        }

        if (byteRead > 0) {
            String response = new String(buffer.array(), 0, byteRead, "UTF-8");
            String[] parts = response.split("\\|");
            int success = Integer.parseInt(parts[0]);
            String message = parts[1];

            if (success == 0) {
                PointerState.showDialog(message, new MenuButton("OK", PointerState.dialogListener, 2042002, null));
            } else {
                // Body lines in order: version flag, server list, text1, count n, n list lines,
                // text3, text4.
                String[] arr2 = message.split("\n");
                System.out.println("size arr2 " + arr2.length);
                VersionCheck.valid = arr2[0].trim().equals("1");
                if (VersionCheck.valid) {
                    String server = arr2[1];
                    String text1 = arr2[2];
                    String arr_length = arr2[3];
                    System.out.println("Server: " + server);
                    System.out.println("Text1: " + text1);
                    System.out.println("Text2 (arr_length): " + arr_length);
                    int arrLength = Integer.parseInt(arr_length);
                    // Keeps 5+n within the array: with 8 lines the largest count allowed is 2.
                    if (arrLength < 0 || arrLength > arr2.length - 6) {
                        throw new IOException("Unexpected data length: " + arrLength);
                    }
                    StringBuffer newListBr = new StringBuffer();
                    for (int i = 0; i < arrLength; i++) {
                        // Each list line is joined with a trailing newline, so the list becomes a
                        // single news item.
                        newListBr.append(arr2[4 + i]).append("\n");
                    }

                    String text3 = arr2[4 + arrLength];
                    String text4 = arr2[5 + arrLength];
                    System.out.println("Text3: " + text3);
                    System.out.println("Text4: " + text4);
                    // Adds three items in order, text1, the joined list and text3, while text4
                    // becomes the notice instead.
                    NewsList.items.addElement(text1);
                    NewsList.items.addElement(newListBr.toString());
                    NewsList.items.addElement(text3);
                    NewsList.notice = text4;
                    PointerState.loginForm = null;
                    try {
                        String[] serverListTExt = str.split(server, ",");
                        String[] tempData;
                        ServerList.serverList = new String[serverListTExt.length];
                        ServerList.serverIP = new String[serverListTExt.length];
                        ServerList.serverPort = new short[serverListTExt.length];
                        ServerList.serverDC = new byte[serverListTExt.length];
                        ServerList.serverOrder = new byte[serverListTExt.length];
                        for (int ii = 0; ii < serverListTExt.length; ii++) {
                            tempData = str.split(serverListTExt[ii].trim(), ":");
                            ServerList.serverList[ii] = tempData[0];
                            ServerList.serverIP[ii] = tempData[1];
                            ServerList.serverPort[ii] = Short.parseShort(tempData[2]);
                            ServerList.serverDC[ii] = Byte.parseByte(tempData[3]);
                            ServerList.serverOrder[ii] = (byte) ii;
                        }
                        // Unlike loadServerList, this path also clears the server menu and calls
                        // updateServers before reloading and refreshing the screen.
                        PointerState.serverMenu = null;
                        ServerList.updateServers();
                        GameData.reload();
                        PointerState.initServer();
                        PointerState.mainScreen.update();
                    } catch (Exception e) {
                        PointerState.showAlert("Lỗi load danh sách server " + e.getMessage());
                    }

                } else {
                    PointerState.showAlert("Lỗi version ");
                }
            }
        }
    }

    /**
     * Does nothing when there is no channel or it is already closed, so it can be called more than
     * once; nulling the channel lets run reconnect on its next pass while running is still true.
     */
    private static void closeConnection() throws IOException {
        if (channel != null && channel.isOpen()) {
            channel.close();
            channel = null;
            System.out.println("Connection closed.");
        }
    }

    /**
     * Needs run to have connected first; otherwise only the dialog shows. The waiting screen goes
     * up before the blocking send and reply, and any failure in them shows the lost-connection
     * dialog.
     */
    public void requestActivation() {
        try {
            if (channel == null) {
                PointerState.showDialog("Máy chủ chưa được mở", new MenuButton("OK", PointerState.dialogListener, 2042002, null));
            } else {
                PointerState.showWaiting(GameData.waitingText);
                sendActivation();
            }
        } catch (Exception e) {
            e.printStackTrace();
            PointerState.showDialog("Mất kết nối với máy chủ", new MenuButton("OK", PointerState.dialogListener, 2042002, null));
        }
    }

    /**
     * Each pass either connects or, when connected, sends a keep-alive once more than 10000 ms
     * have passed and sleeps one second, then sleeps 100 ms more. A failed connect or parse is
     * caught and retried after 100 ms.
     */
    @Override
    public void run() {
        while (running) {
            try {
                if (channel == null) {
                    // Start connection if not connected
                    int port = Integer.parseInt(serverPort);
                    connect(serverHost, port);
                    onConnected();
                } else {
                    // If connected, send keep-alive message if 10 seconds have passed
                    long currentTime = System.currentTimeMillis();
                    if (currentTime - lastKeepAliveTime > 10000) {
                        lastKeepAliveTime = currentTime;
                        try {
                            sendKeepAlive();
                        } catch (IOException e) {
                            // If unable to send keep-alive message, handle disconnection
                            System.out.println("Failed to send keep-alive message.");
                            // A failed keep-alive write or read ends the session: the channel is
                            // closed and the game shut down before the dialog is shown.
                            closeConnection();
                            shutdownGame();
                            PointerState.showDialog("Mất kết nối với máy chủ", new MenuButton("OK", PointerState.dialogListener, 2042002, null));
                            e.printStackTrace();
                        }
                    }

                    try {
                        Thread.sleep(1000L);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }

                // Sleep for a while before next check
                Thread.sleep(100L);
            } catch (Exception e) {
                TimeUtil.sleep(100L);
            }
        }
    }

    /**
     * Resets only the channel, running flag and instance; the ids, host and port keep their
     * values.
     */
    public static void cinitclone() {
        channel = null;
        running = false;
        instance = new SocketClient();
    }

    /**
     * Resets every static field; with running false, a live run loop exits after its current pass,
     * and instance stays null until cinitclone runs again.
     */
    public static void clears() {
        channel = null;
        userId = null;
        deviceId = null;
        connecting = false;
        running = false;
        instance = null;
        reconnecting = false;
        serverHost = null;
        serverPort = null;
        lastKeepAliveTime = 0;
    }
}
