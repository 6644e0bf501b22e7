/*
 * Connects the game to a licence server and pulls server-list and news data from it. connect
 * fetches a "host:port" text over HTTP and starts a single background thread, which opens a socket
 * channel and sends a KEEP_ALIVE line roughly every ten seconds. activate sends SEND_ACTIVE and,
 * on status 0, saves the user and device ids for later runs. requestData sends GET_DATA and parses
 * the reply into MidletApp's server arrays and TextData. Messages are pipe-separated UTF-8 lines,
 * each followed by a blocking read of the reply. The channel, the ids and the host and port are
 * shared statics, and the synchronized methods keep one request and its reply from interleaving
 * with another. A closed stream or failed keep-alive closes the channel and shuts the game down.
 */
package app.game2;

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
    private static SocketChannel channel;
    private static String userId;
    private static String deviceId;
    private static boolean ready;
    private static boolean running;
    public static SocketClient instance;
    private static boolean retry;
    private static String serverHost;
    private static String serverPort;
    private static long lastKeepAliveTime;

    public void connect() {
        String result;
        // A null or empty reply shows the connection-error message and returns before any thread
        // starts.
        if ((result = httpGet(Painter.serverUrl)) == null || result.equals("")) {
            Game.showMessage("Không thể kết nối, xin kiểm tra lại GPRS/3G/Wifi.", new MenuItem("OK", Game.listener, 2042002, null));
            return;
        } else {
            // The reply must read "host:port"; without a colon, parts[1] throws.
            String[] parts = result.split(":");
            serverHost = parts[0];
            serverPort = parts[1];
        }
        // Only the first call starts the thread. Later calls just replace host and port, which run
        // uses the next time it opens a socket.
        if (!running) {
            running = true;
            retry = false;
            new Thread(this).start();
        }
    }

    private static String httpGet(String urlString) {
        try {
            HttpConnection connection;
            (connection = (HttpConnection)Connector.open(urlString)).setRequestMethod("GET");
            connection.setRequestProperty("Content-Type", "text/plain");
            connection.setRequestProperty("Connection", "close");
            String content = "";
            // Any status other than 200, or a response with no declared length, yields an empty
            // string; an exception yields null.
            if (connection.getResponseCode() == 200) {
                InputStream in = connection.openInputStream();
                int size;
                if ((size = (int)connection.getLength()) != -1) {
                    byte[] data = new byte[size];
                    in.read(data, 0, size);
                    content = new String(data, "UTF-8");
                }
                in.close();
            }
            connection.close();
            return content;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    public static String getDeviceId() {
        // A name-based UUID over OS name, architecture, user name and the processor variable, so
        // it stays the same for one machine and user. A missing variable joins in as "null".
        return UUID.nameUUIDFromBytes(
                (System.getProperty("os.name") +
                        System.getProperty("os.arch") +
                        System.getProperty("user.name") +
                        System.getenv("PROCESSOR_IDENTIFIER")
                ).getBytes()
        ).toString();
    }

    public static String readFile(String filePath) {
        try {
            byte[] bytes = Files.readAllBytes(Paths.get(filePath));
            // Bytes are decoded with the platform default charset. Any failure gives an empty
            // string.
            return new String(bytes);
        } catch (Exception e) {
            return "";
        }
    }

    public static String getPlatformId() {
        String os = System.getProperty("os.name").toLowerCase();

        try {
            // Linux uses the stored "nj_data2" string if present, otherwise the derived device id.
            // Windows and macOS read device.txt from a fixed per-user folder, creating the folder
            // if needed. Without the file they return a new random UUID, which differs on every
            // call because nothing here writes it. Any other OS, or an exception, gives null.
            if (os.contains("linux")) {
                if (Settings.loadString("nj_data2") != null) {
                    return Settings.loadString("nj_data2");
                }
                return getDeviceId();
            } else if (os.contains("windows")) {
                File windowsDir = new File(System.getProperty("user.home") +
                        "\\AppData\\Local\\Microsoft\\Windows");
                if (!windowsDir.exists()) {
                    windowsDir.mkdirs();
                }

                String filePath = System.getProperty("user.home") +
                        "\\AppData\\Local\\Microsoft\\Windows\\device.txt";
                if (new File(filePath).exists()) {
                    return readFile(filePath);
                }
                return UUID.randomUUID().toString();
            } else if (os.indexOf("mac") != -1) {
                File zaloDir = new File(System.getProperty("user.home") +
                        "/Library/Preferences/vng.zalo");
                if (!zaloDir.exists()) {
                    zaloDir.mkdirs();
                }

                String filePath = System.getProperty("user.home") +
                        "/Library/Preferences/vng.zalo/device.txt";
                if (new File(filePath).exists()) {
                    return readFile(filePath);
                }
                return UUID.randomUUID().toString();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    private static void openSocket(String host, int transportId) throws IOException {
        // Blocks until the TCP connection is made; a failure propagates to run, which retries.
        channel = SocketChannel.open(new InetSocketAddress(host, transportId));
        channel.socket().setKeepAlive(true);
        System.out.println("Connected to server at " + host + ":" + transportId);
    }

    private static synchronized void sendActivation() throws IOException {
        byte[] bytes;
        // The "data_key" record holds two UTF strings, user id then device id, written by
        // readResponse after a status-0 reply. If the record is missing or unreadable, the ids
        // fall back to the derived device id and the session's account id.
        if ((bytes = Settings.loadData("data_key")) != null) {
            ByteArrayInputStream byteIn;
            DataInputStream is = new DataInputStream(byteIn = new ByteArrayInputStream(bytes));

            try {
                userId = is.readUTF();
                deviceId = is.readUTF();
                (is).close();
                byteIn.close();
            } catch (Exception e) {
                deviceId = getDeviceId();
                userId = Game.session.info.getId();
            }
        } else {
            deviceId = getDeviceId();
            userId = Game.session.info.getId();
        }

        String message = "SEND_ACTIVE|" + userId + "|" + deviceId;
        ByteBuffer buffer = ByteBuffer.wrap(message.getBytes("UTF-8"));
        channel.write(buffer);
        System.out.println("Sent activation message: " + message);
        // Reads the reply on the calling thread while the class lock is still held.
        readResponse();
    }

    private static void exitApp() {
        Game.stopGame();
        Loader.release();
        Loader.reload();
        AudioManager.getInstance().stopAll();
        Settings.exitCode = 9999;
        // Exit code 9999 and an exit time one second ahead are recorded. The method then waits
        // 2000 ms (1000 << 1) before destroying the midlet.
        Settings.exitTime = System.currentTimeMillis() + 1000L;
        Settings.exiting = true;
        long time = 1000L;
        Timer.delay(time << 1);
        MidletApp.midlet.notifyDestroyed();
    }

    private static void readResponse() throws IOException {
        // A single read of at most 256 bytes; a longer reply is cut off.
        ByteBuffer buffer = ByteBuffer.allocate(256);
        int bytesRead = channel.read(buffer);
        System.out.println("byteRead " + bytesRead);

        // End of stream closes the channel and shuts the game down.
        if (bytesRead == -1) {
            closeConnection();
            exitApp();
            Game.showMessage("Mất kết nối với máy chủ", new MenuItem("OK", Game.listener, 2042002, null));
        } else if (bytesRead > 0) {
            String response = new String(buffer.array(), 0, bytesRead, "UTF-8");
            System.out.println("Received response: " + response);

            String[] parsed;
            // A reply is "status|message"; without a "|", parsed[1] throws. Status "0" saves the
            // ids into "data_key" and shows the message with action 2024. Any other status uses
            // action 2042002.
            String status = (parsed = response.trim().split("\\|"))[0];
            String msg = parsed[1];

            if (status.equals("0")) {
                ByteArrayOutputStream byteOut;
                DataOutputStream out = new DataOutputStream(byteOut = new ByteArrayOutputStream());
                out.writeUTF(userId);
                out.writeUTF(deviceId);
                out.flush();
                byteOut.flush();
                Settings.saveData("data_key", byteOut.toByteArray());
                Game.showMessage(msg, new MenuItem("OK", Game.listener, 2024, null));
            } else {
                Game.showMessage(msg, new MenuItem("OK", Game.listener, 2042002, null));
            }
        } else {
            System.out.println("No response from server");
        }
    }

    private static void onConnected() {
    }

    public static void loadNewsTexts() {
        String[] urls = new String[]{"aHR0cHM6Ly9mZmQ0ZmwubnNvdGllbnN2NC5jb20vdGV4dDEudHh0", "aHR0cHM6Ly9mZmQ0ZmwubnNvdGllbnN2NC5jb20vdGV4dDIudHh0", "aHR0cHM6Ly9mZmQ0ZmwubnNvdGllbnN2NC5jb20vdGV4dDMudHh0"};

        // Each entry is Base64 text decoded to a URL at runtime. Lines are joined with newlines
        // and trimmed. A failed fetch adds a fallback message, so every call adds three items.
        for(String urlBase64 : urls) {
            try {
                String urlStr = new String(Base64.getDecoder().decode(urlBase64));
                URL url = new URL(urlStr);
                BufferedReader reader = new BufferedReader(new InputStreamReader(url.openStream()));
                StringBuilder sb = new StringBuilder();
                String line;
                while ((line = reader.readLine()) != null) {
                    sb.append(line).append("\n");
                }
                reader.close();
                TextData.items.addElement(sb.toString().trim());
            } catch (Exception e) {
                TextData.items.addElement("Không tải được nội dung từ link.");
            }
        }
    }

    private static synchronized void sendKeepAlive() throws IOException {
        String message = "KEEP_ALIVE|" + userId + "|" + deviceId;
        ByteBuffer buffer = ByteBuffer.wrap(message.getBytes("UTF-8"));
        channel.write(buffer);
        System.out.println("Sent keep-alive message: " + message);
        readResponse();
    }

    public void requestData() {
        try {
            synchronized (SocketClient.class) {
                // The account number and user id are joined with "-", followed by a fixed tag. Any
                // failure is dropped without a message.
                String message = "GET_DATA|" + Config.accountId + "-" + userId + "|NSOLAN";
                ByteBuffer buffer = ByteBuffer.wrap(message.getBytes("UTF-8"));
                channel.write(buffer);
                System.out.println("Sent data message: " + message);
                readDataResponse();
            }
        } catch (Exception e) {
        }
    }

    public static void loadServerList() {
        String content = "";

        try {
            String urlBase64 = "aHR0cDovL2ZmZDRmbC5uc290aWVuc3Y0LmNvbS92N180MGsudHh0";
            String urlStr = new String(Base64.getDecoder().decode(urlBase64));
            URL url = new URL(urlStr);
            // Lines are joined with no separator, so the list must arrive as one comma-separated
            // text.
            BufferedReader reader = new BufferedReader(new InputStreamReader(url.openStream()));
            StringBuilder sb = new StringBuilder();
            String line;
            while ((line = reader.readLine()) != null) {
                sb.append(line);
            }
            reader.close();
            content = sb.toString();
        } catch (Exception e) {
            // The fallback text has no colon, so the parse below throws on info[1] and shows the
            // server-list error.
            content = "null Lan ơi";
        }

        loadNewsTexts();
        TextData.footer = "";
        Game.session = null;

        try {
            // Each entry is "name:address:port:type". The port must fit a short, the type a byte,
            // and each index is the entry's position.
            String[] servers = StringUtil.split(content, ",");
            MidletApp.serverNames = new String[servers.length];
            MidletApp.serverAddresses = new String[servers.length];
            MidletApp.serverPorts = new short[servers.length];
            MidletApp.serverTypes = new byte[servers.length];
            MidletApp.serverIndexes = new byte[servers.length];

            for(int i = 0; i < servers.length; ++i) {
                String[] info = StringUtil.split(servers[i].trim(), ":");
                MidletApp.serverNames[i] = info[0];
                MidletApp.serverAddresses[i] = info[1];
                MidletApp.serverPorts[i] = Short.parseShort(info[2]);
                MidletApp.serverTypes[i] = Byte.parseByte(info[3]);
                MidletApp.serverIndexes[i] = (byte)i;
            }

            Settings.save();
            Game.refreshGame();
            Game.screen.refresh();
        } catch (Exception e) {
            Game.showError("Lỗi load danh sách server " + e.getMessage());
        }
    }

    // Whole once it holds its status and, for data of version 1, the lines that its count calls for
    private static boolean isWholeReply(String response) {
        // A limit of -1 keeps trailing empty fields, so "0|" already counts as two parts.
        String[] reply = response.split("\\|", -1);
        // No separator yet means incomplete. Status 0 carries only a message, so it is whole once
        // the separator has arrived.
        if (reply.length < 2 || Integer.parseInt(reply[0]) == 0)
            return reply.length > 1;
        String[] lines = reply[1].split("\n", -1);
        // A version-1 body holds flag, servers, text1, count, count lines, text3 and text4, so
        // count + 6 lines. With count 2 that needs at least 8 lines. Any other flag is treated as
        // whole at once.
        return !lines[0].trim().equals("1") || lines.length > 4 && lines.length >= Integer.parseInt(lines[3]) + 6;
    }

    private static void readDataResponse() throws IOException {
        ByteBuffer buffer = ByteBuffer.allocate(2048);
        int bytesRead = channel.read(buffer);
        // A reply may come in several reads: read on, growing the buffer, until it is whole
        while (bytesRead > 0 && !isWholeReply(new String(buffer.array(), 0, bytesRead, "UTF-8"))) {
            // A full buffer is replaced by one twice the bytes read so far, with the data copied
            // in. For example, a full 2048-byte buffer becomes 4096 bytes.
            if (!buffer.hasRemaining())
                buffer = ByteBuffer.allocate(bytesRead * 2).put(buffer.array(), 0, bytesRead);
            if (channel.read(buffer) < 0)
                break;
            // The position counts all bytes gathered across the reads.
            bytesRead = buffer.position();
        }

        if (bytesRead > 0) {
            String response = new String(buffer.array(), 0, bytesRead, "UTF-8");
            String[] parsed;
            int status = Integer.parseInt((parsed = response.split("\\|"))[0]);
            String msg = parsed[1];

            // Status 0 only shows the message. Any other status expects the multi-line body
            // described at isWholeReply.
            if (status == 0) {
                Game.showMessage(msg, new MenuItem("OK", Game.listener, 2042002, null));
            } else {
                String[] lines = msg.split("\n");
                int index = 0;
                System.out.println("size arr2 " + lines.length);
                ServerState.valid = lines[index++].trim().equals("1");

                if (ServerState.valid) {
                    String servers = lines[index++];
                    String text1 = lines[index++];
                    String lengthText = lines[index++];
                    System.out.println("Server: " + servers);
                    System.out.println("Text1: " + text1);
                    System.out.println("Text2 (arr_length): " + lengthText);

                    int arrLength = Integer.parseInt(lengthText);
                    StringBuffer text2 = new StringBuffer();

                    // The count line says how many following lines make up the second text, each
                    // kept with its newline.
                    for(int i = 0; i < arrLength; ++i) {
                        text2.append(lines[index++]).append("\n");
                    }

                    String text3 = lines[index++];
                    String text4 = lines[index++];
                    System.out.println("Text3: " + text3);
                    System.out.println("Text4: " + text4);
                    // Three texts go into TextData.items in order, and the last line becomes the
                    // footer.
                    TextData.items.addElement(text1);
                    TextData.items.addElement(text2.toString());
                    TextData.items.addElement(text3);
                    TextData.footer = text4;
                    Game.session = null;

                    try {
                        String[] serverList = StringUtil.split(servers, ",");

                        MidletApp.serverNames = new String[serverList.length];
                        MidletApp.serverAddresses = new String[serverList.length];
                        MidletApp.serverPorts = new short[serverList.length];
                        MidletApp.serverTypes = new byte[serverList.length];
                        MidletApp.serverIndexes = new byte[serverList.length];

                        for(int i = 0; i < serverList.length; ++i) {
                            String[] parts = StringUtil.split(serverList[i].trim(), ":");
                            MidletApp.serverNames[i] = parts[0];
                            MidletApp.serverAddresses[i] = parts[1];
                            MidletApp.serverPorts[i] = Short.parseShort(parts[2]);
                            MidletApp.serverTypes[i] = Byte.parseByte(parts[3]);
                            MidletApp.serverIndexes[i] = (byte)i;
                        }

                        // The cached list is cleared before reordering and saving, so the game
                        // rebuilds it from the new arrays.
                        Game.cachedList = null;
                        MidletApp.reorder();
                        Settings.save();
                        Game.refreshGame();
                        Game.screen.refresh();
                    } catch (Exception e) {
                        Game.showError("Lỗi load danh sách server " + e.getMessage());
                    }
                } else {
                    Game.showError("Lỗi version ");
                }
            }
        }

    }

    private static void closeConnection() throws IOException {
        if (channel != null && channel.isOpen()) {
            channel.close();
            // Nulling the channel makes the run loop open a new socket on its next pass, for as
            // long as running is true.
            channel = null;
            System.out.println("Connection closed.");
        }

    }

    public void activate() {
        try {
            // The channel exists only after the background thread has connected.
            if (channel == null) {
                Game.showMessage("Máy chủ chưa được mở", new MenuItem("OK", Game.listener, 2042002, null));
                return;
            }

            Game.showText(Settings.welcomeText);
            sendActivation();
        } catch (Exception e) {
        }
    }

    @Override
    public void run() {
        while (running) {
            try {
                // Opens the socket on the first pass and after every close. A failure drops to the
                // outer catch, which waits 100 ms and tries again.
                if (channel == null) {
                    openSocket(serverHost, Integer.parseInt(serverPort));
                    onConnected();
                } else {
                    long currentTime = System.currentTimeMillis();
                    // lastKeepAliveTime starts at 0, so the first keep-alive goes out on the first
                    // pass after connecting. Passes run about 1.1 s apart, so later ones leave
                    // every 10 to 11 s.
                    if (currentTime - lastKeepAliveTime > 10000L) {
                        lastKeepAliveTime = currentTime;

                        try {
                            sendKeepAlive();
                        } catch (IOException e) {
                            System.out.println("Failed to send keep-alive message.");
                            closeConnection();
                            exitApp();
                            Game.showMessage("Mất kết nối với máy chủ", new MenuItem("OK", Game.listener, 2042002, null));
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
            } catch (Exception e) {
                try { Thread.sleep(100); } catch (InterruptedException ie) { }
            }
        }

    }
    /**
     * Leaves the thread stopped and builds a fresh instance, so connect will start a new thread.
     */
    public static void cinitclone() {
        channel = null;
        running = false;
        instance = new SocketClient();
    }
    /**
     * Resets every field, including instance, to its default; cinitclone must run again before
     * instance is used.
     */
    public static void clears() {
    channel = null;
    userId = null;
    deviceId = null;
    ready = false;
    running = false;
    instance = null;
    retry = false;
    serverHost = null;
    serverPort = null;
    lastKeepAliveTime = 0L;
  }
static {
        Static.regClass(20);
        cinitclone();
    }
}
