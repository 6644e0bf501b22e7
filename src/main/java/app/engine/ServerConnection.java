/*
 * Keeps one client link to a server over a blocking socket channel, with all state in static
 * fields. startConnection fetches a host and port over HTTP and starts run on a thread. run
 * connects, then sends a keep-alive every ten seconds and reads the reply. sendActivation and
 * requestData write pipe-separated text commands on the same channel; each reply begins with a
 * numeric status. A data reply fills the news list and rebuilds the server list, and
 * loadServerConfig fills the same structures over HTTP without the socket. A lost connection
 * closes the channel and shuts the application down.
 */
package app.engine;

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
     * Stays null until run connects; closeChannel sets it back to null, and run then reconnects on
     * its next pass while running stays true.
     */
    private static SocketChannel channel;
    private static String sessionId;
    private static String deviceId;
    private static boolean ready;
    private static boolean running;
    public static ServerConnection instance;
    private static boolean reconnecting;
    private static String host;
    private static String port;
    /**
     * Starts at 0, so the first pass after connecting sends a keep-alive at once.
     */
    private static long lastKeepAliveTime;

    static {
        Static.regClass(20);
        cinitclone();
    }

    public void startConnection() {
        String contentList;
        // A failed or empty fetch shows an error but still starts the thread; port is then unset,
        // so run's parse fails and it retries every 100 ms.
        if ((contentList = httpGet(Graphics.statusUrl)) == null || contentList.equals("")) {
            GameCanvas.showMessage("Không thể kết nối, xin kiểm tra lại GPRS/3G/Wifi.", new MenuItem("OK", GameCanvas.okListener, 2042002, null));
        } else {
            // Expects host:port, for example "h:7000"; a body without a colon throws out of this
            // method before the thread starts.
            String[] split = contentList.split(":");
            host = split[0];
            port = split[1];
        }
        // The running flag keeps a second call from starting another thread.
        if (!running) {
            running = true;
            reconnecting = false;
            new Thread(this).start();
        }
    }

    /**
     * Returns the body only for HTTP 200 with a known length, read with one read call into a
     * buffer of that size; other statuses or an unknown length give "", and any exception gives
     * null.
     */
    private static String httpGet(String url) {
        try {
            HttpConnection conn = (HttpConnection) Connector.open(url);
            conn.setRequestMethod("GET");
            conn.setRequestProperty("Content-Type", "text/plain");
            conn.setRequestProperty("Connection", "close");

            String response = "";
            if (conn.getResponseCode() == HttpConnection.HTTP_OK) {
                InputStream in = conn.openInputStream();
                int contentLength = (int) conn.getLength();
                if (contentLength != -1) {
                    byte[] data = new byte[contentLength];
                    in.read(data, 0, contentLength);
                    response = new String(data, "UTF-8");
                }
                in.close();
            }
            conn.close();
            return response;

        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    public static String machineId() {
        // A name-based UUID of OS name, architecture, user name and PROCESSOR_IDENTIFIER stays
        // stable for one user on one machine; an unset variable is added as the text "null".
        return UUID.nameUUIDFromBytes((System.getProperty("os.name") + System.getProperty("os.arch") + System.getProperty("user.name") + System.getenv("PROCESSOR_IDENTIFIER")).getBytes()).toString();
    }

    public static String readFileText(String path) {
        String str;
        try {
            // A missing or unreadable file gives an empty string; bytes are decoded with the
            // platform charset.
            str = new String(Files.readAllBytes(Paths.get(path)));
        } catch (Exception ignored) {
            str = "";
        }
        return str;
    }

    public static String loadDeviceId() {
        String key;
        // Linux prefers the stored nj_data2 string and falls back to machineId.
        String osName = System.getProperty("os.name").toLowerCase();
        try {
            String platform;
            if (osName.contains("linux")) {
                if (GameData.readString("nj_data2") == null) {
                    return machineId();
                }
                return GameData.readString("nj_data2");
            } else if (osName.contains("windows")) {
                // On Windows and macOS it reads device.txt from a folder under the user's home,
                // creating the folder first; when the file is absent, a fresh random UUID is
                // returned and not saved here, so each call differs.
                File userAppData = new File(System.getProperty("user.home") + "\\AppData\\Local\\Microsoft\\Windows");
                if (!userAppData.exists()) {
                    userAppData.mkdirs();
                }
                key = System.getProperty("user.home") + "\\AppData\\Local\\Microsoft\\Windows\\device.txt";
                platform = new File(key).exists() ? readFileText(key) : UUID.randomUUID().toString();
                return platform;
            } else if (osName.indexOf("mac") != -1) {
                File userPrefs = new File(System.getProperty("user.home") + "/Library/Preferences/vng.zalo");
                if (!userPrefs.exists()) {
                    userPrefs.mkdirs();
                }
                key = System.getProperty("user.home") + "/Library/Preferences/vng.zalo/device.txt";
                platform = new File(key).exists() ? readFileText(key) : UUID.randomUUID().toString();
                return platform;
            } else {
                return null;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    private static void connectSocket(String host, int port) throws IOException {
        // Blocks until connected; TCP keep-alive is turned on as well as the text keep-alives.
        channel = SocketChannel.open(new InetSocketAddress(host, port));
        channel.socket().setKeepAlive(true);
        System.out.println("Connected to server at " + host + ":" + port);
    }

    private static void sendActivation() throws IOException {
        // data_key holds two UTF strings, session then device; when it is missing or unreadable,
        // fresh ids come from the login state's device and machineId.
        byte[] data = GameData.readData("data_key");
        if (data != null) {
            ByteArrayInputStream keyIn = new ByteArrayInputStream(data);
            DataInputStream keyStream = new DataInputStream(keyIn);
            try {
                sessionId = keyStream.readUTF();
                deviceId = keyStream.readUTF();
                keyStream.close();
                keyIn.close();
            } catch (Exception e) {
                deviceId = machineId();
                sessionId = GameCanvas.loginState.device.getMachineId();
            }
        } else {
            deviceId = machineId();
            sessionId = GameCanvas.loginState.device.getMachineId();
        }

        // The message is written with no line ending or length prefix, and the single reply is
        // read straight after.
        String message = "SEND_ACTIVE|" + sessionId + "|" + deviceId;
        ByteBuffer buffer = ByteBuffer.wrap(message.getBytes("UTF-8"));
        channel.write(buffer);
        System.out.println("Sent activation message: " + message);
        receiveResponse();
    }

    /**
     * Clears state, reloads resources, sets exit code 9999 due one second later, waits two seconds
     * and then destroys the MIDlet; callers show their message after this returns.
     */
    private static void resetAndExit() {
        GameCanvas.clearState();
        ResourceLoader.releaseResources();
        ResourceLoader.loadResources();
        InputManager.getInstance().reset();

        GameData.exitCode = 9999;
        GameData.exitTime = System.currentTimeMillis() + 1000L;
        GameData.exiting = true;

        TimeUtil.sleep(2000L);
        ServerList.midlet.notifyDestroyed();
    }

    private static void receiveResponse() throws IOException {
        // Takes one read of up to 256 bytes as the whole reply code|message; a reply with no pipe
        // throws on parts[1].
        ByteBuffer buffer = ByteBuffer.allocate(256);
        int bytesRead = channel.read(buffer);
        System.out.println("byteRead " + bytesRead);
        // End of stream means the server closed, so the channel is dropped and the application
        // exits.
        if (bytesRead == -1) {
            closeChannel();
            resetAndExit();
            GameCanvas.showMessage("Mất kết nối với máy chủ", new MenuItem("OK", GameCanvas.okListener, 2042002, null));
        } else if (bytesRead > 0) {
            String response = new String(buffer.array(), 0, bytesRead, "UTF-8");
            System.out.println("Received response: " + response);
            String[] parts = response.trim().split("\\|");
            String codeStr = parts[0];
            String message = parts[1];
            // Status 0 saves the current ids as data_key, in the two-UTF layout that
            // sendActivation reads, and gives the OK button action 2024 instead of 2042002.
            if (codeStr.equals("0")) {
                ByteArrayOutputStream keyOut = new ByteArrayOutputStream();
                DataOutputStream keyStream = new DataOutputStream(keyOut);
                keyStream.writeUTF(sessionId);
                keyStream.writeUTF(deviceId);
                keyStream.flush();
                keyOut.flush();

                GameData.writeData("data_key", keyOut.toByteArray());
                GameCanvas.showMessage(message, new MenuItem("OK", GameCanvas.okListener, 2024, null));
            } else {
                GameCanvas.showMessage(message, new MenuItem("OK", GameCanvas.okListener, 2042002, null));
            }
        } else {
            System.out.println("No response from server");
        }
    }

    private static void onConnected() {
    }

    /**
     * Holds the class lock that requestData also takes, so a keep-alive and a data request never
     * mix their writes and reads on the shared channel.
     */
    private static synchronized void sendKeepAlive() throws IOException {
        String message = "KEEP_ALIVE|" + sessionId + "|" + deviceId;
        ByteBuffer buffer = ByteBuffer.wrap(message.getBytes("UTF-8"));
        channel.write(buffer);
        System.out.println("Sent keep-alive message: " + message);
        receiveResponse();
    }

    public void requestData() {
        // Any failure, including a null channel or a malformed reply, is swallowed.
        try {
            synchronized (ServerConnection.class) {
                String message = "GET_DATA|" + Account.username + "-" + sessionId + "|NSOBAO";
                ByteBuffer buffer = ByteBuffer.wrap(message.getBytes("UTF-8"));
                channel.write(buffer);
                System.out.println("Sent data message: " + message);
                receiveData();
            }
        } catch (Exception ignored) {
        }
    }

    // Whole once it holds its status and, for data of version 1, the lines that its count calls for
    private static boolean isWholeReply(String response) {
        // For example, "1|1\ns\nt\n2\na\nb\nc\nd" gives 8 lines with count 2, and 8 >= 2+6, so it
        // is whole; the -1 limit keeps trailing empty lines in the count.
        String[] reply = response.split("\\|", -1);
        if (reply.length < 2 || Integer.parseInt(reply[0]) == 0)
            return reply.length > 1;
        String[] lines = reply[1].split("\n", -1);
        return !lines[0].trim().equals("1") || lines.length > 4 && lines.length >= Integer.parseInt(lines[3]) + 6;
    }

    private static void receiveData() throws IOException {
        ByteBuffer buffer = ByteBuffer.allocate(2048);
        int bytesRead = channel.read(buffer);
        // A reply may come in several reads: read on, growing the buffer, until it is whole
        while (bytesRead > 0 && !isWholeReply(new String(buffer.array(), 0, bytesRead, "UTF-8"))) {
            // A full buffer moves into one twice its size, for example 2048 to 4096, and reading
            // continues into the free tail.
            if (!buffer.hasRemaining())
                buffer = ByteBuffer.allocate(bytesRead * 2).put(buffer.array(), 0, bytesRead);
            // At end of stream the loop stops and the partial reply is parsed as it is.
            if (channel.read(buffer) < 0)
                break;
            // After a read, the position is the count of all bytes received so far.
            bytesRead = buffer.position();
        }
        if (bytesRead > 0) {
            String response = new String(buffer.array(), 0, bytesRead, "UTF-8");
            String[] parts = response.split("\\|");
            int codeStr = Integer.parseInt(parts[0]);
            String message = parts[1];
            // Status 0 carries only a message to show; any other status carries newline-separated
            // data whose first line is a version flag.
            if (codeStr == 0) {
                GameCanvas.showMessage(message, new MenuItem("OK", GameCanvas.okListener, 2042002, null));
            } else {
                String[] arr2 = message.split("\n");
                System.out.println("size arr2 " + arr2.length);
                VersionCheck.valid = arr2[0].trim().equals("1");
                if (VersionCheck.valid) {
                    // Version 1 layout is server list, first text, count n, n lines joined as the
                    // second text, third text and footer; the bounds check keeps indexes n+4 and
                    // n+5 inside the array.
                    String server = arr2[1];
                    String text1 = arr2[2];
                    String arrayLengthText = arr2[3];
                    System.out.println("Server: " + server);
                    System.out.println("Text1: " + text1);
                    System.out.println("Text2 (arr_length): " + arrayLengthText);
                    int arrayLength = Integer.parseInt(arrayLengthText);
                    if (arrayLength < 0 || arrayLength > arr2.length - 6) {
                        throw new IOException("Invalid data length: " + arrayLength);
                    }
                    StringBuffer combined = new StringBuffer();
                    for (int i = 0; i < arrayLength; i++) {
                        combined.append(arr2[4 + i]).append("\n");
                    }
                    String text3 = arr2[arrayLength + 4];
                    String text4 = arr2[arrayLength + 5];
                    System.out.println("Text3: " + text3);
                    System.out.println("Text4: " + text4);

                    NewsList.items.addElement(text1);
                    NewsList.items.addElement(combined.toString());
                    NewsList.items.addElement(text3);
                    NewsList.footer = text4;

                    GameCanvas.loginState = null;
                    try {
                        // Each comma-separated entry is name:address:port:type; for example,
                        // "A:h:14444:0" gives port 14444 and type 0, and the index records its
                        // position.
                        String[] entries = StringUtil.split(server, ",");
                        ServerList.names = new String[entries.length];
                        ServerList.addresses = new String[entries.length];
                        ServerList.ports = new short[entries.length];
                        ServerList.types = new byte[entries.length];
                        ServerList.indexes = new byte[entries.length];
                        for (int i = 0; i < entries.length; i++) {
                            String[] fields = StringUtil.split(entries[i].trim(), ":");
                            ServerList.names[i] = fields[0];
                            ServerList.addresses[i] = fields[1];
                            ServerList.ports[i] = Short.parseShort(fields[2]);
                            ServerList.types[i] = Byte.parseByte(fields[3]);
                            ServerList.indexes[i] = (byte) i;
                        }
                        GameCanvas.pendingServers = null;
                        ServerList.refresh();
                        GameData.refreshServers();
                        GameCanvas.refreshScreen();
                        GameCanvas.screen.show();
                    } catch (Exception e) {
                        GameCanvas.showError("Lỗi load danh sách server " + e.getMessage());
                    }
                } else {
                    GameCanvas.showError("Lỗi version ");
                }
            }
        }
    }

    private static void closeChannel() throws IOException {
        // Does nothing when the channel is null or already closed.
        if (channel != null && channel.isOpen()) {
            channel.close();
            channel = null;
            System.out.println("Connection closed.");
        }
    }

    public void showStatusAndActivate() {
        try {
            // Needs run to have connected first; otherwise it only says the server is not open,
            // and errors during activation are swallowed.
            if (channel == null) {
                GameCanvas.showMessage("Máy chủ chưa được mở", new MenuItem("OK", GameCanvas.okListener, 2042002, null));
                return;
            }
            GameCanvas.showStatus(GameData.statusText);
            sendActivation();
        } catch (Exception ignored) {
        }
    }

    @Override
    public void run() {
        // Loops while running, sleeping about 1.1 s per connected pass; any exception, such as a
        // failed connect or an unparsable port, is swallowed and retried after 100 ms.
        while (running) {
            try {
                if (channel == null) {
                    // Connect to the server
                    connectSocket(host, Integer.parseInt(port));
                    onConnected();
                } else {
                    // Check if keep-alive interval has passed
                    long currentTime = System.currentTimeMillis();
                    // Keep-alives go out at 10-second intervals, each up to one pass late.
                    if (currentTime - lastKeepAliveTime > 10000L) {
                        lastKeepAliveTime = currentTime;
                        try {
                            sendKeepAlive();
                        } catch (IOException e) {
                            // A failed keep-alive ends the session: the channel closes and the
                            // exit sequence runs before the lost-connection message.
                            System.out.println("Failed to send keep-alive message.");
                            closeChannel();
                            resetAndExit();
                            GameCanvas.showMessage("Mất kết nối với máy chủ", new MenuItem("OK", GameCanvas.okListener, 2042002, null));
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
            } catch (Exception ignored) {
                TimeUtil.sleep(100L);
            }
        }
    }

    public static void cinitclone() {
        // The singleton exists as soon as the class loads, with no channel and no thread running.
        channel = null;
        running = false;
        instance = new ServerConnection();
    }

    public static void loadRemoteTexts() {
        String[] encodedUrls = new String[]{
            "aHR0cHM6Ly9mZmQ0ZmwubnNvdGllbnN2NC5jb20vdGV4dDEudHh0",
            "aHR0cHM6Ly9mZmQ0ZmwubnNvdGllbnN2NC5jb20vdGV4dDIudHh0",
            "aHR0cHM6Ly9mZmQ0ZmwubnNvdGllbnN2NC5jb20vdGV4dDMudHh0"
        };

        // Each address adds exactly one trimmed text to the news list, or a fixed fallback line
        // when its fetch fails.
        for (String encodedUrl : encodedUrls) {
            try {
                String decodedUrl = new String(Base64.getDecoder().decode(encodedUrl));
                URL url = new URL(decodedUrl);
                BufferedReader reader = new BufferedReader(new InputStreamReader(url.openStream()));
                StringBuilder content = new StringBuilder();
                String line;

                while ((line = reader.readLine()) != null) {
                    content.append(line).append("\n");
                }

                reader.close();
                NewsList.items.addElement(content.toString().trim());
            } catch (Exception e) {
                NewsList.items.addElement("Không tải được nội dung từ link.");
            }
        }
    }

    public static void loadServerConfig() {
        String contentList;
        String url1 = "aHR0cDovL2ZmZDRmbC5uc290aWVuc3Y0LmNvbS92N180MGsudHh0";
        try {
            String decodedUrl = new String(Base64.getDecoder().decode(url1));
            URL url = new URL(decodedUrl);
            BufferedReader reader = new BufferedReader(new InputStreamReader(url.openStream()));
            StringBuilder content = new StringBuilder();
            String line;
            // Lines are joined with no separator, so entries must be comma-separated even across
            // line breaks.
            while ((line = reader.readLine()) != null) {
                content.append(line);
            }
            reader.close();
            contentList = content.toString();
        } catch (Exception ignored) {
            // The placeholder has no colon, so parsing it fails on the missing fields and the
            // error message is shown.
            contentList = "null Bảo ơi";
        }

        // The news texts load before the list is parsed, so they appear even when parsing fails.
        loadRemoteTexts();

        NewsList.footer = "";
        GameCanvas.loginState = null;
        try {
            String[] entries = StringUtil.split(contentList, ",");
            ServerList.names = new String[entries.length];
            ServerList.addresses = new String[entries.length];
            ServerList.ports = new short[entries.length];
            ServerList.types = new byte[entries.length];
            ServerList.indexes = new byte[entries.length];
            for (int i = 0; i < entries.length; i++) {
                String[] fields = StringUtil.split(entries[i].trim(), ":");
                ServerList.names[i] = fields[0];
                ServerList.addresses[i] = fields[1];
                ServerList.ports[i] = Short.parseShort(fields[2]);
                ServerList.types[i] = Byte.parseByte(fields[3]);
                ServerList.indexes[i] = (byte) i;
            }
            GameData.refreshServers();
            GameCanvas.refreshScreen();
            GameCanvas.screen.show();
        } catch (Exception e) {
            GameCanvas.showError("Lỗi load danh sách server " + e.getMessage());
        }
    }

    public static void clears() {
        // Unlike cinitclone this leaves no instance; a thread still inside run stops at its next
        // loop check because running becomes false.
        channel = null;
        sessionId = null;
        deviceId = null;
        ready = false;
        running = false;
        instance = null;
        reconnecting = false;
        host = null;
        port = null;
        lastKeepAliveTime = 0L;
    }
}
