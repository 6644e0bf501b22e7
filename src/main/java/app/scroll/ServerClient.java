/*
 * Talks to a control server over one SocketChannel, using UTF-8 text messages of the form
 * "COMMAND|fields", and fetches server lists and news texts over HTTP. startClient reads
 * "host:port" from a configuration URL and starts a single background thread. Its run loop
 * connects and then sends KEEP_ALIVE about every 10 seconds. startActivation sends SEND_ACTIVE
 * with the account and device ids; a reply whose status is "0" stores those ids under "data_key".
 * requestData sends GET_DATA, and readDataResponse fills the GameMidlet server arrays and
 * NewsBoard from the reply. If the socket ends or a keep-alive fails, the game is shut down.
 */
package app.scroll;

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

public class ServerClient implements Runnable {
    /**
     * Shared by the run thread and the activation and data requests; null means run will try to
     * connect on its next pass.
     */
    private static SocketChannel socket;
    /**
     * Set by sendActivation and put into later messages; until then, string concatenation writes
     * "null" in their place.
     */
    private static String accountId;
    private static String deviceId;
    private static boolean sessionReady;
    private static boolean running;
    public static ServerClient instance;
    private static boolean pendingReset;
    private static String serverHost;
    private static String serverPort;
    /**
     * Starts at 0, so the first keep-alive goes out on the first pass after connecting.
     */
    private static long lastKeepAliveTime;

    public void startClient() {
        String config;
        // A null or empty config shows an error dialog and leaves host and port unset; the thread
        // still starts, and its Integer.parseInt of a null port throws and is retried.
        if ((config = httpGet(Graphics.serverAddressUrl)) == null || config.equals("")) {
            PointerState.showDialog("Kh\u00f4ng th\u1ec3 k\u1ebft n\u1ed1i, xin ki\u1ec3m tra l\u1ea1i GPRS/3G/Wifi.", new MenuItem("OK", PointerState.dialogListener, 2042002, null));
        } else {
            // Expects "host:port"; a config with no colon makes parts[1] throw.
            String[] parts = config.split(":");
            serverHost = parts[0];
            serverPort = parts[1];
        }
        // The running flag makes repeated calls start only one thread.
        if (!running) {
            running = true;
            pendingReset = false;
            new Thread(this).start();
        }
    }

    private static String httpGet(String url) {
        try {
            HttpConnection connection;
            (connection = (HttpConnection) Connector.open(url)).setRequestMethod("GET");
            connection.setRequestProperty("Content-Type", "text/plain");
            connection.setRequestProperty("Connection", "close");
            String result = "";
            // Any status other than 200 returns "" rather than null; null means an exception was
            // thrown.
            if (connection.getResponseCode() == 200) {
                InputStream inputStream = connection.openInputStream();
                int contentLength;
                // Reads once into a buffer sized by Content-Length; when the length is unknown
                // (-1) the result stays "".
                if ((contentLength = (int) connection.getLength()) != -1) {
                    byte[] data = new byte[contentLength];
                    inputStream.read(data, 0, contentLength);
                    result = new String(data, "UTF-8");
                }
                inputStream.close();
            }
            connection.close();
            return result;
        } catch (Exception exception) {
            exception.printStackTrace();
            return null;
        }
    }

    public static String getMachineId() {
        // A name-based UUID built from the OS name, architecture, user name and the
        // PROCESSOR_IDENTIFIER variable, so the same machine and user always give the same id; a
        // missing variable is concatenated as "null".
        return UUID.nameUUIDFromBytes((System.getProperty("os.name") + System.getProperty("os.arch")
                + System.getProperty("user.name") + System.getenv("PROCESSOR_IDENTIFIER")).getBytes()).toString();
    }

    public static String readFileText(final String file) {
        try {
            final byte[] data = Files.readAllBytes(Paths.get(file));
            // Uses the platform default charset; any read error returns "".
            return new String(data);
        } catch (final Exception ex) {
            return "";
        }
    }

    public static String getDeviceId() {
        String osName = System.getProperty("os.name").toLowerCase();
        try {
            if (osName.contains("linux")) {
                // On Linux a saved "nj_data2" string wins over the computed machine id.
                if (GameData.loadString("nj_data2") != null) {
                    return GameData.loadString("nj_data2");
                }
                return getMachineId();
            }
            if (osName.contains("windows")) {
                // On Windows and macOS a device.txt under the user's home is read when it exists;
                // otherwise a new random UUID is returned each call and is not saved here. Other
                // systems get null.
                File folder = new File(System.getProperty("user.home") + "\\AppData\\Local\\Microsoft\\Windows");
                if (!folder.exists()) {
                    folder.mkdirs();
                }
                String filePath = System.getProperty("user.home") + "\\AppData\\Local\\Microsoft\\Windows\\device.txt";
                if (new File(filePath).exists()) {
                    return readFileText(filePath);
                } else {
                    return UUID.randomUUID().toString();
                }
            }
            if (osName.indexOf("mac") != -1) {
                File folder = new File(System.getProperty("user.home") + "/Library/Preferences/vng.zalo");
                if (!folder.exists()) {
                    folder.mkdirs();
                }
                String filePath = System.getProperty("user.home") + "/Library/Preferences/vng.zalo/device.txt";
                if (new File(filePath).exists()) {
                    return readFileText(filePath);
                } else {
                    return UUID.randomUUID().toString();
                }
            }
            return null;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    private static void openSocket(String host, int port) throws IOException {
        // A blocking connect; keep-alive is turned on for the socket.
        socket = SocketChannel.open(new InetSocketAddress(host, port));
        socket.socket().setKeepAlive(true);
        System.out.println("Connected to server at " + host + ":" + port);
    }

    private static void sendActivation() throws IOException {
        byte[] dataKey = GameData.loadBytes("data_key");
        // "data_key" holds two writeUTF strings, account then device, in the same format
        // readResponse saves. A missing or unreadable key falls back to the machine id and the
        // login field's username.
        if (dataKey != null) {
            ByteArrayInputStream byteArrayInputStream = new ByteArrayInputStream(dataKey);
            DataInputStream dataInputStream = new DataInputStream(byteArrayInputStream);
            try {
                accountId = dataInputStream.readUTF();
                deviceId = dataInputStream.readUTF();

                dataInputStream.close();
                byteArrayInputStream.close();
            } catch (Exception e) {
                deviceId = getMachineId();
                accountId = PointerState.loginScreen.usernameField.getText();
            }
        } else {
            deviceId = getMachineId();
            accountId = PointerState.loginScreen.usernameField.getText();
        }

        String message1 = "SEND_ACTIVE|" + accountId + "|" + deviceId;
        ByteBuffer byteBuffer1 = ByteBuffer.wrap(message1.getBytes("UTF-8"));
        socket.write(byteBuffer1);
        System.out.println("Sent activation message: " + message1);
        // Blocks until the server's reply to activation is read.
        readResponse();
    }

    private static void exitToMenu() {
        // Stops input, sound and the game session, sets the exit flags, waits two seconds and then
        // destroys the midlet.
        PointerState.shutdown();
        SoundPlayer.stopAll();
        SoundPlayer.release();

        Session.getInstance().close();
        GameData.exitCountdown = 9999;
        GameData.exitTime = System.currentTimeMillis() + 1000L;
        GameData.exiting = true;
        ThreadUtil.sleep(2000L);
        GameMidlet.instance.notifyDestroyed();
    }

    private static void readResponse() throws IOException {
        ByteBuffer byteBuffer = ByteBuffer.allocate(256);
        // A single read of at most 256 bytes; longer replies are cut off.
        int read = socket.read(byteBuffer);
        System.out.println("byteRead " + read);
        // End of stream closes the socket and shuts the game down.
        if (read == -1) {
            closeSocket();
            exitToMenu();
            PointerState.showDialog("M\u1ea5t k\u1ebft n\u1ed1i v\u1edbi m\u00e1y ch\u1ee7", new MenuItem("OK", PointerState.dialogListener, 2042002, null));
            return;
        } else if (read > 0) {
            String response = new String(byteBuffer.array(), 0, read, "UTF-8");
            System.out.println("Received response: " + response);
            // The reply is "status|message"; a reply without "|" makes the second field throw
            // ArrayIndexOutOfBoundsException.
            String[] response_array = response.trim().split("\\|");

            String adminId = response_array[0];
            String message = response_array[1];
            // Any status other than "0" only shows the message, with command 2042002.
            if (!adminId.equals("0")) {
                PointerState.showDialog(message, new MenuItem("OK", PointerState.dialogListener, 2042002, null));
            } else {
                // On status "0" the ids are saved in the same two-string format sendActivation
                // reads, and the message is shown with command 2024.
                ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
                DataOutputStream dataOutputStream = new DataOutputStream(byteArrayOutputStream);
                dataOutputStream.writeUTF(accountId);
                dataOutputStream.writeUTF(deviceId);
                dataOutputStream.flush();

                byteArrayOutputStream.flush();
                GameData.saveBytes("data_key", byteArrayOutputStream.toByteArray());
                PointerState.showDialog(message, new MenuItem("OK", PointerState.dialogListener, 2024, null));
            }
        } else {
            System.out.println("No response from server");
        }

    }

    private static void onConnected() {
    }

    public static void loadNewsTexts() {
        String[] urls = {
                "aHR0cHM6Ly9mZmQ0ZmwubnNvdGllbnN2NC5jb20vdGV4dDEudHh0",
                "aHR0cHM6Ly9mZmQ0ZmwubnNvdGllbnN2NC5jb20vdGV4dDIudHh0",
                "aHR0cHM6Ly9mZmQ0ZmwubnNvdGllbnN2NC5jb20vdGV4dDMudHh0"
        };

        // Each encoded address is Base64-decoded and its full text is read and trimmed; a failure
        // adds a fixed message instead, so each call adds exactly three entries.
        for (String url : urls) {
            try {
                String decodedUrl = new String(Base64.getDecoder().decode(url));
                URL uri = new URL(decodedUrl);
                BufferedReader reader = new BufferedReader(new InputStreamReader(uri.openStream()));
                StringBuilder builder = new StringBuilder();
                String line;
                while ((line = reader.readLine()) != null) {
                    builder.append(line).append("\n");
                }
                reader.close();
                NewsBoard.messages.addElement(builder.toString().trim());
            } catch (Exception e) {
                NewsBoard.messages.addElement("Kh\u00f4ng t\u1ea3i \u0111\u01b0\u1ee3c n\u1ed9i dung t\u1eeb link.");
            }
        }
    }

    private static void sendKeepAlive() throws IOException {
        // Same format as activation; the reply goes through readResponse, so a dialog is shown for
        // each reply that is read.
        String keepAliveMsg = "KEEP_ALIVE|" + accountId + "|" + deviceId;
        ByteBuffer keepAliveBuffer = ByteBuffer.wrap(keepAliveMsg.getBytes("UTF-8"));
        socket.write(keepAliveBuffer);
        System.out.println("Sent keep-alive message: " + keepAliveMsg);
        readResponse();
    }

    public void requestData() {
        try {
            // Asks for data as "GET_DATA|version-account|NSONAM"; errors, including a null socket,
            // are ignored.
            String keepAliveMsg = "GET_DATA|" + AppInfo.version + "-" + accountId + "|NSONAM";
            ByteBuffer keepAliveBuffer = ByteBuffer.wrap(keepAliveMsg.getBytes("UTF-8"));
            socket.write(keepAliveBuffer);
            System.out.println("Sent data message: " + keepAliveMsg);
            readDataResponse();
        } catch (Exception e) {

        }
    }

    public static void loadServerConfig() {
        String line;
        try {
            String vs7 = new String(Base64.getDecoder().decode("aHR0cDovL2ZmZDRmbC5uc290aWVuc3Y0LmNvbS92N180MGsudHh0"));
            URL url = new URL(vs7);
            BufferedReader reader = new BufferedReader(new InputStreamReader(url.openStream()));
            StringBuilder builder = new StringBuilder();
            // Lines are joined without separators, so the list must use commas between entries.
            while ((line = reader.readLine()) != null) {
                builder.append(line);
            }
            reader.close();
            line = builder.toString();
        } catch (Exception e) {
            // This fallback holds no ":" fields, so parsing below fails and the error dialog is
            // shown.
            line = "null Nam \u01a1i";
        }
        ServerClient.loadNewsTexts();
        NewsBoard.footerText = "";
        PointerState.loginScreen = null;

        try {
            // Each entry is "name:host:port:language", e.g. port 14444 and language 0; ids follow
            // list order from 0.
            String[] serverArray = StringUtil.split(line, ",");
            GameMidlet.serverNames = new String[serverArray.length];
            GameMidlet.serverAddresses = new String[serverArray.length];
            GameMidlet.serverPorts = new short[serverArray.length];
            GameMidlet.serverLanguages = new byte[serverArray.length];
            GameMidlet.serverIds = new byte[serverArray.length];
            for (int k = 0; k < serverArray.length; ++k) {
                String[] server = StringUtil.split(serverArray[k].trim(), ":");
                GameMidlet.serverNames[k] = server[0];
                GameMidlet.serverAddresses[k] = server[1];
                GameMidlet.serverPorts[k] = Short.parseShort(server[2]);
                GameMidlet.serverLanguages[k] = Byte.parseByte(server[3]);
                GameMidlet.serverIds[k] = (byte) k;
            }
            GameData.saveServerList();
            PointerState.refreshServerList();
            PointerState.serverScreen.switchToMe();
        } catch (Exception e) {
            PointerState.showError("L\u1ed7i load danh s\u00e1ch server " + e.getMessage());
        }

    }

    // Whole once it holds its status and, for data of version 1, the lines that its count calls for
    private static boolean isWholeReply(String response) {
        String[] reply = response.split("\\|", -1);
        if (reply.length < 2 || Integer.parseInt(reply[0]) == 0)
            return reply.length > 1;
        String[] lines = reply[1].split("\n", -1);
        // For status 1 with data "1\nlist\nt1\n2\na\nb\nt3\nt4" there are 8 lines and a count of
        // 2, so 8 >= 2 + 6 and the reply is whole; a flag other than "1" counts as whole at once.
        return !lines[0].trim().equals("1") || lines.length > 4 && lines.length >= Integer.parseInt(lines[3]) + 6;
    }

    private static void readDataResponse() throws IOException {
        ByteBuffer byteBuffer = ByteBuffer.allocate(2048);
        int read = socket.read(byteBuffer);
        // A reply may come in several reads: read on, growing the buffer, until it is whole
        while (read > 0 && !isWholeReply(new String(byteBuffer.array(), 0, read, "UTF-8"))) {
            if (!byteBuffer.hasRemaining())
                byteBuffer = ByteBuffer.allocate(read * 2).put(byteBuffer.array(), 0, read);
            // End of stream stops waiting, and whatever arrived is parsed.
            if (socket.read(byteBuffer) < 0)
                break;
            // read now holds the total bytes received so far.
            read = byteBuffer.position();
        }
        if (read > 0) {
            String response = new String(byteBuffer.array(), 0, read, "UTF-8");
            // Only the first two fields are used, so a message containing "|" is cut at that
            // point.
            String[] response_arr = response.split("\\|"); // fields of the reply

            int state = Integer.parseInt(response_arr[0]);  // status
            String full_text = response_arr[1];            // lines: version flag, server list, text1, arr_length, arr[], text3, text4

            if (state == 0) {
                // Status 0 means the server refused; its text is shown in a dialog.
                PointerState.showDialog(full_text, new MenuItem("OK", PointerState.dialogListener, 2042002, null));
            } else {
                String[] arr2 = full_text.split("\n");
                System.out.println("size arr2 " + arr2.length);
                // A first line of "1" marks the client version as accepted; anything else shows a
                // version error.
                VersionCheck.passed = arr2[0].trim().equals("1");
                if (VersionCheck.passed) {
                    String server = arr2[1];
                    String text1 = arr2[2];
                    String arr_lengthText = arr2[3];

                    System.out.println("Server: " + server);
                    System.out.println("Text1: " + text1);
                    System.out.println("Text2 (arr_length): " + arr_lengthText);

                    int arr_length = Integer.parseInt(arr_lengthText);

                    StringBuffer textArrBuilder = new StringBuffer();
                    for (int i = 0; i < arr_length; i++) {
                        textArrBuilder.append(arr2[4 + i]).append("\n");
                    }

                    String text3 = arr2[arr_length + 4];
                    String text4 = arr2[arr_length + 5];

                    System.out.println("Text3: " + text3);
                    System.out.println("Text4: " + text4);

                    NewsBoard.messages.addElement(text1);
                    NewsBoard.messages.addElement(textArrBuilder.toString());
                    NewsBoard.messages.addElement(text3);
                    NewsBoard.footerText = text4;
                    PointerState.loginScreen = null;

                    try {
                        String[] serverArray = StringUtil.split(server, ",");
                        GameMidlet.serverNames = new String[serverArray.length];
                        GameMidlet.serverAddresses = new String[serverArray.length];
                        GameMidlet.serverPorts = new short[serverArray.length];
                        GameMidlet.serverLanguages = new byte[serverArray.length];
                        GameMidlet.serverIds = new byte[serverArray.length];
                        for (int k = 0; k < serverArray.length; ++k) {
                            String[] parts = StringUtil.split(serverArray[k].trim(), ":");
                            GameMidlet.serverNames[k] = parts[0];
                            GameMidlet.serverAddresses[k] = parts[1];
                            GameMidlet.serverPorts[k] = Short.parseShort(parts[2]);
                            GameMidlet.serverLanguages[k] = Byte.parseByte(parts[3]);
                            GameMidlet.serverIds[k] = (byte) k;
                        }
                        // The arrays must be filled before loadSelectedServer, saving and
                        // refreshing, because each of those reads the new list.
                        PointerState.serverCache = null;
                        GameMidlet.loadSelectedServer();
                        GameData.saveServerList();
                        PointerState.refreshServerList();
                        PointerState.serverScreen.switchToMe();
                    } catch (Exception e) {
                        PointerState.showError("L\u1ed7i load danh s\u00e1ch server " + e.getMessage());
                    }
                } else {
                    PointerState.showError("L\u1ed7i version ");
                }
            }
        }
    }

    private static void closeSocket() throws IOException {
        // Clears the field so run opens a new connection on its next pass.
        if (socket != null && socket.isOpen()) {
            socket.close();
            socket = null;
            System.out.println("Connection closed.");
        }
    }

    public void startActivation() {
        try {
            // run must have connected first; otherwise a dialog is shown and nothing is sent.
            if (socket == null) {
                PointerState.showDialog("M\u00e1y ch\u1ee7 ch\u01b0a \u0111\u01b0\u1ee3c m\u1edf", new MenuItem("OK", PointerState.dialogListener, 2042002, null));
                return;
            }
            PointerState.showWaitDialog(GameData.waitText);
            // Failures are ignored here, so the wait dialog stays until some other dialog replaces
            // it.
            sendActivation();
        } catch (Exception e) {

        }
    }

    // Connects when no socket is open, otherwise sends a keep-alive every 10 seconds.
    @Override
    public void run() {
        while (running) {
            try {
                if (socket == null) {
                    openSocket(serverHost, Integer.parseInt(serverPort));
                    onConnected();
                } else {
                    long currentTime = System.currentTimeMillis();
                    // Sends at most one keep-alive per 10 seconds; the loop wakes about every 1.1
                    // seconds while connected.
                    if (currentTime - lastKeepAliveTime > 10000) {
                        lastKeepAliveTime = currentTime;
                        try {
                            sendKeepAlive();
                        } catch (IOException e) {
                            System.out.println("Failed to send keep-alive message.");
                            closeSocket();
                            exitToMenu();
                            PointerState.showDialog("M\u1ea5t k\u1ebft n\u1ed1i v\u1edbi m\u00e1y ch\u1ee7", new MenuItem("OK", PointerState.dialogListener, 2042002, null));
                            e.printStackTrace();
                        }
                    }
                    try {
                        Thread.sleep(1000);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
                Thread.sleep(100);
            } catch (Exception e) {
                // A failed connect lands here, so reconnection is retried after each 100 ms pause.
                ThreadUtil.sleep(100L);

            }
        }
    }

    static {
        Static.regClass(20);
        // Creates the shared instance as the class loads, with no socket and the thread not
        // running.
        cinitclone();
    }

    public static void cinitclone() {
        socket = null;
        running = false;
        instance = new ServerClient();
    }

    public static void clears() {
        socket = null;
        accountId = null;
        deviceId = null;
        sessionReady = false;
        // With running false, the run loop ends after its current pass.
        running = false;
        instance = null;
        pendingReset = false;
        serverHost = null;
        serverPort = null;
        lastKeepAliveTime = 0;
    }
}
