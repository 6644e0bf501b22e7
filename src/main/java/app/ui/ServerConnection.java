/*
 * Holds one static client connection to an activation server, and shows the server's replies in
 * dialogs and on the server list screen. start8 fetches "host:port" over HTTP and starts one
 * background thread. run opens a SocketChannel and then sends a keep-alive about every ten
 * seconds. requestActivation and requestData send requests on that same shared socket from other
 * threads. Every send and its matching read are synchronized on ServerConnection.class, so
 * requests from the UI and keep-alives from the thread never interleave on the socket. The user
 * and device ids live in static fields; they are read from storage, or derived, when activation is
 * sent.
 */
package app.ui;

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

/**
 * Every field is static, so the one instance built at class load only serves as the Runnable for
 * the thread; all state is shared across callers.
 */
public class ServerConnection implements Runnable {

    /**
     * Null means not connected: run opens a socket while this is null, and closeSocket sets it
     * back to null.
     */
    private static SocketChannel socket;

    /**
     * The pair is filled by sendActivation and sent with each keep-alive and data request; a reply
     * with status 0 saves it to storage.
     */
    private static String userId;
    private static String deviceId;
    
    private static boolean ready;

    /**
     * Keeps run looping; start8 checks it, so a second call starts no second thread.
     */
    private static boolean running;
    public static ServerConnection instance;

    private static boolean idle;

    /**
     * Both come from the text fetched in start8; the port is kept as text and parsed in each
     * connect attempt.
     */
    private static String host;
    private static String port;

    /**
     * Starts at 0, so the first keep-alive goes out on the first loop pass after the socket opens.
     */
    private static long lastKeepAliveTime;

    static {
        // The static block runs once at class load and leaves socket null, running false and a
        // fresh instance.
        Static.regClass(20);
        cinitclone();
    }

    /**
     * Any failed or empty fetch shows the connection dialog and returns before the thread is
     * started.
     */
    public void start8() {

        String result = fetchText(Graphics.serverInfoUrl);

        if (result == null || result.equals("")) {
            Display.showDialog("Không thể kết nối, xin kiểm tra lại GPRS/3G/Wifi.", new MenuItem("OK", Display.listener, 2042002, null));
            return;
        } else {
            // The text must be "host:port"; for example "example.org:9000" gives host
            // "example.org" and port "9000".
            String[] parts = result.split(":");
            host = parts[0];
            port = parts[1];
        }

        if (!running) {
            running = true;
            idle = false;
            new Thread(this).start();
        }

    }

    /**
     * A non-200 status gives "", and any exception gives null; start8 treats both as failure.
     */
    private static String fetchText(String urlString) {
        HttpConnection hp = null;
        InputStream connIS = null;

        try {
            hp = (HttpConnection) Connector.open(urlString);

            hp.setRequestMethod(HttpConnection.GET);
            hp.setRequestProperty("Content-Type", "text/plain");
            hp.setRequestProperty("Connection", "close");

            String response = "";
            if (hp.getResponseCode() == HttpConnection.HTTP_OK) {

                connIS = hp.openInputStream();

                // A length of -1 means the server sent no length, so it is raised to
                // Integer.MAX_VALUE and the loop then runs until end of stream.
                int len = (int) hp.getLength();
                if (len == -1) {
                    len = Integer.MAX_VALUE;
                }

                if (len != -1) {

                    ByteArrayOutputStream raw = new ByteArrayOutputStream();
                    byte[] chunk = new byte[1024];
                    int remaining = len;
                    // Each read asks for at most 1024 bytes and never more than remain; with a
                    // length of 2500, the reads take 1024, 1024 and then 452 bytes.
                    while (remaining > 0) {
                        int n = connIS.read(chunk, 0, Math.min(chunk.length, remaining));
                        if (n == -1) {
                            break;
                        }
                        raw.write(chunk, 0, n);
                        remaining -= n;
                    }

                    // The bytes are decoded only once the whole body is in, so a multi-byte UTF-8
                    // character split across reads still decodes correctly.
                    response = new String(raw.toByteArray(), "UTF-8");
                }

                connIS.close();

            }

            hp.close();

            return response;

        } catch (Exception e) {
            e.printStackTrace();

            return null;
        }
    }

    /**
     * A name-based UUID of the same property values is the same each time, so the id holds steady
     * for one OS, user and processor; a missing environment value adds the text "null".
     */
    public static String generateDeviceId() {

        String macAddress = System.getProperty("os.name") + System.getProperty("os.arch") + System.getProperty("user.name") + System.getenv("PROCESSOR_IDENTIFIER");

        UUID uuid = UUID.nameUUIDFromBytes(macAddress.getBytes());
        return uuid.toString();
    }

    /**
     * Any read failure, such as a missing file, gives "" rather than null.
     */
    public static String readFile(String filePath) {
        try {
            byte[] bytes = Files.readAllBytes(Paths.get(filePath));
            return new String(bytes);
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * On Linux it returns the stored "nj_data2" value if there is one, or else a derived id. On
     * Windows and macOS it returns the contents of device.txt, or a new random UUID when the file
     * is absent. Any other OS, and any exception, gives null.
     */
    public static String readDeviceId() {
        String os = System.getProperty("os.name").toLowerCase();
        try {
            if (os.contains("linux")) {
                if (Storage.readString("nj_data2") != null) {
                    return Storage.readString("nj_data2");
                }
                return generateDeviceId();
            } else if (os.contains("windows")) {
                // The folder is created but the id file is not written here, so without device.txt
                // each call returns a different random id.
                File folder = new File(System.getProperty("user.home") + "\\AppData\\Local\\Microsoft\\Windows");
                if (!folder.exists()) {
                    folder.mkdirs();
                }
                String filePath = System.getProperty("user.home") + "\\AppData\\Local\\Microsoft\\Windows\\device.txt";
                File file = new File(filePath);
                if (file.exists()) {
                    return readFile(filePath);
                } else {
                    String newId = UUID.randomUUID().toString();
                    return newId;
                }
            } else if (os.indexOf("mac") != -1) {
                File folder = new File(System.getProperty("user.home") + "/Library/Preferences/vng.zalo");
                if (!folder.exists()) {
                    folder.mkdirs();
                }
                String filePath = System.getProperty("user.home") + "/Library/Preferences/vng.zalo/device.txt";
                File file = new File(filePath);
                if (file.exists()) {
                    return readFile(filePath);
                } else {
                    String newId = UUID.randomUUID().toString();
                    return newId;
                }
            } else {
                return null;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    private static void openSocket(String host, int port) throws IOException {

        // This blocks until connected; a failure throws, and run catches it and retries on its
        // next loop pass.
        socket = SocketChannel.open(new InetSocketAddress(host, port));
        socket.socket().setKeepAlive(true);
        System.out.println("Connected to server at " + host + ":" + port);
    }

    /**
     * Runs with the class lock held, so its write and the reply read stay paired against
     * keep-alives from the run thread.
     */
    private static synchronized void sendActivation() throws IOException {
        // The stored bytes hold two writeUTF strings, user id then device id, in the order
        // receiveResponse writes them.
        byte[] user_key = Storage.read("data_key");

        if (user_key != null) {

            ByteArrayInputStream bais = new ByteArrayInputStream(user_key);
            DataInputStream dis = new DataInputStream(bais);
            try {
                ServerConnection.userId = dis.readUTF();
                ServerConnection.deviceId = dis.readUTF();
                dis.close();
                bais.close();
            } catch (Exception e) {
                // Unreadable stored data falls back to the same derivation as when nothing is
                // stored.
                ServerConnection.deviceId = ServerConnection.generateDeviceId();
                ServerConnection.userId = Display.account.deviceInfo.readDeviceId();
            }

        } else {
            ServerConnection.deviceId = ServerConnection.generateDeviceId();
            ServerConnection.userId = Display.account.deviceInfo.readDeviceId();
        }

        // The message is three fields joined by "|": the command, the user id and the device id.
        String message = "SEND_ACTIVE|" + ServerConnection.userId + "|" + ServerConnection.deviceId;
        ByteBuffer buffer = ByteBuffer.wrap(message.getBytes("UTF-8"));
        socket.write(buffer);
        System.out.println("Sent activation message: " + message);
        // The reply is read at once on the same socket, so the caller waits for the server's
        // answer.
        receiveResponse();
    }

    /**
     * Resets input, reloads loaded data, stops audio, sets the Storage timing fields, waits two
     * seconds and then asks the midlet to end.
     */
    private static void exitApp() {

        Display.resetInput();
        Loader.clear();

        Loader.loadAll();
        AudioPlayer.get().stop();

        Storage.timeout = 9999;

        Storage.deadline = System.currentTimeMillis() + 1000;

        Storage.enabled = true;
        Timing.pause(2000);

        ServerList.midlet.notifyDestroyed();
    }

    /**
     * Reads a single read of at most 256 bytes; a longer reply is cut at that size.
     */
    private static void receiveResponse() throws IOException {
        ByteBuffer buffer = ByteBuffer.allocate(256);

        int byteRead = socket.read(buffer);

        System.out.println("byteRead " + byteRead);

        // A read of -1 means the peer closed the stream, so the socket is dropped and the app is
        // shut down.
        if (byteRead == -1) {
            // Server đã đóng kết nối
            closeSocket();
            exitApp();
            Display.showDialog("Mất kết nối với máy chủ", new MenuItem("OK", Display.listener, 2042002, null));
            return;
        }
        if (byteRead > 0) {

            String response = new String(buffer.array(), 0, byteRead, "UTF-8");
            System.out.println("Received response: " + response);
            // The reply is "status|message"; one with no "|" fails on parts[1] and the exception
            // goes up to the caller.
            String[] parts = response.trim().split("\\|");

            String counter = parts[0];
            String messageinResponse = parts[1];

            // Status "0" saves the current ids so that later launches can send them again without
            // deriving them; the dialog item id then differs from the one used for the other
            // statuses.
            if (counter.equals("0")) {
                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                DataOutputStream dos = new DataOutputStream(baos);
                dos.writeUTF(ServerConnection.userId);
                dos.writeUTF(ServerConnection.deviceId);
                dos.flush();
                baos.flush();
                byte[] data_n = baos.toByteArray();

		Storage.save("data_key", data_n);

                Display.showDialog(messageinResponse, new MenuItem("OK", Display.listener, 2024, null));

            } else {
                Display.showDialog(messageinResponse, new MenuItem("OK", Display.listener, 2042002, null));

            }
        } else {
            System.out.println("No response from server");
        }
    }

    /**
     * Empty hook, called by run right after each successful connect.
     */
    private static void onConnected() {
    }

    /**
     * Each of the three sources adds exactly one entry to Messages.items, either its trimmed text
     * or a placeholder when loading fails, so the list always grows by three.
     */
    public static void loadNewsTexts() {
        String[] encodedUrls = new String[]{
            "aHR0cHM6Ly9mZmQ0ZmwubnNvdGllbnN2NC5jb20vdGV4dDEudHh0",
            "aHR0cHM6Ly9mZmQ0ZmwubnNvdGllbnN2NC5jb20vdGV4dDIudHh0",
            "aHR0cHM6Ly9mZmQ0ZmwubnNvdGllbnN2NC5jb20vdGV4dDMudHh0"
        };

        for (int i = 0; i < encodedUrls.length; i++) {
            try {
                String url = new String(Base64.getDecoder().decode(encodedUrls[i]));
                URL x1 = new URL(url);
                BufferedReader in = new BufferedReader(new InputStreamReader(x1.openStream()));
                StringBuilder sb = new StringBuilder();
                String s;
                while ((s = in.readLine()) != null) {
                    sb.append(s).append("\n");
                }
                in.close();
                Messages.items.addElement(sb.toString().trim());
            } catch (Exception e) {
                Messages.items.addElement("Không tải được nội dung từ link.");
            }
        }
    }

    /**
     * Synchronized like sendActivation; an IOException here reaches run, which closes the socket
     * and exits the app.
     */
    private static synchronized void sendKeepAlive() throws IOException {
        String message = "KEEP_ALIVE|" + ServerConnection.userId + "|" + ServerConnection.deviceId;
        ByteBuffer buffer = ByteBuffer.wrap(message.getBytes("UTF-8"));
        socket.write(buffer);
        System.out.println("Sent keep-alive message: " + message);
        receiveResponse();
    }

    public void requestData() {
        // Locks the same class monitor as the static synchronized sends, so a data request cannot
        // interleave with a keep-alive on the socket.
        synchronized (ServerConnection.class) {
            try {

                // The middle field joins the account name and the user id with "-"; any failure in
                // the send or the parse is dropped silently.
                String message = "GET_DATA|" + Account.userName + "-" + ServerConnection.userId + "|NSOTIEN";
                ByteBuffer buffer = ByteBuffer.wrap(message.getBytes("UTF-8"));
                socket.write(buffer);
                System.out.println("Sent data message: " + message);
                receiveData();
            } catch (Exception e) {
            }
        }
    }

    /**
     * Lines are joined without separators, so the config is read as one comma-separated list of
     * "name:address:port:type" entries.
     */
    public static void loadServerConfig() {
        String data = "";
        try {
            URL x1;

            String encodedUrl = "aHR0cDovL2ZmZDRmbC5uc290aWVuc3Y0LmNvbS92N180MGsudHh0";
            String url = new String(Base64.getDecoder().decode(encodedUrl));
            x1 = new URL(url);

            BufferedReader in = new BufferedReader(new InputStreamReader(x1.openStream()));
            StringBuilder sb = new StringBuilder();
            String s;
            while ((s = in.readLine()) != null) {
                sb.append(s);
            }
            in.close();
            data = sb.toString();
        } catch (Exception e) {
            // On a failed fetch this fixed text is parsed below, and any parse failure ends in the
            // error dialog.
            data = "null Tiến ơi";
        }
        // The news entries are added before the list is parsed, so they load even when the server
        // list fails.
        loadNewsTexts();
        Messages.footer = "";
        Display.account = null;
        try {
            String[] parts = StringUtils.split(data, ",");
            ServerList.names = new String[parts.length];
            ServerList.addresses = new String[parts.length];
            ServerList.ports = new short[parts.length];
            ServerList.types = new byte[parts.length];
            ServerList.indices = new byte[parts.length];
            int i = 0;
            while (i < parts.length) {
                String part = parts[i].trim();
                String[] subParts;
                // For example "S1:host:14444:1" gives name "S1", address "host", port 14444 and
                // type 1; a port above 32767 fails Short.parseShort and goes to the catch.
                ServerList.names[i] = (subParts = StringUtils.split(part, ":"))[0];
                ServerList.addresses[i] = subParts[1];
                ServerList.ports[i] = Short.parseShort(subParts[2]);
                ServerList.types[i] = Byte.parseByte(subParts[3]);
                ServerList.indices[i] = (byte) i;
                ++i;
            }

            // Storage is loaded and the display refreshed only after every entry parses; one bad
            // entry skips all three steps.
            Storage.load();
            Display.refresh();

            Display.currentScreen.update();
        } catch (Exception e) {
            Display.showError("Lỗi load danh sách server " + e.getMessage());
        }
    }

    // Whole once it holds its status and, for data of version 1, the lines that its count calls for
    private static boolean isWholeReply(String response) {
        // The -1 limit keeps trailing empty fields, so a newline-terminated body still counts its
        // last empty line.
        String[] reply = response.split("\\|", -1);
        // Status 0, or no "|" yet, needs only the separator: "0|msg" is whole and "0" is not. A
        // status that is not a number throws NumberFormatException.
        if (reply.length < 2 || Integer.parseInt(reply[0]) == 0)
            return reply.length > 1;
        String[] lines = reply[1].split("\n", -1);
        // For example, "1|1\nlist\nT1\n2\na\nb\nT3\nT4" has 8 lines and a count of 2, and 8 >= 2 +
        // 6, so it is whole. Data whose first line is not "1" counts as whole at once.
        return !lines[0].trim().equals("1") || lines.length > 4 && lines.length >= Integer.parseInt(lines[3]) + 6;
    }

    /**
     * The reply is "code|body"; for version 1 the body lines are the flag, the server list, text1,
     * a count n, n body lines, text3 and the footer.
     */
    private static void receiveData() throws IOException {
        ByteBuffer buffer = ByteBuffer.allocate(2048);

        int byteRead = socket.read(buffer);
        // A reply may come in several reads: read on, growing the buffer, until it is whole
        while (byteRead > 0 && !isWholeReply(new String(buffer.array(), 0, byteRead, "UTF-8"))) {
            // When the buffer is full it doubles and keeps what it holds: after 2048 bytes, a
            // 4096-byte buffer continues from position 2048.
            if (!buffer.hasRemaining())
                buffer = ByteBuffer.allocate(byteRead * 2).put(buffer.array(), 0, byteRead);
            if (socket.read(buffer) < 0)
                break;
            // After the first read, the buffer position is the total of all bytes read so far.
            byteRead = buffer.position();
        }
        // If the stream ends before the reply is whole, the partial text is still parsed below.
        if (byteRead > 0) {
            String response = new String(buffer.array(), 0, byteRead, "UTF-8");

            String[] parts = response.split("\\|");

            int code = Integer.parseInt(parts[0]);
            String noti = parts[1];

            // Code 0 carries only a message for a dialog; any other code carries the version-1
            // data.
            if (code == 0) {

                Display.showDialog(noti, new MenuItem("OK", Display.listener, 2042002, null));
            } else {
                String text_arr = parts[1];

                String[] arr2 = text_arr.split("\n");
                System.out.println("size arr2 " + arr2.length);

                // The flag is stored even when the body is rejected, so other code can see a
                // failed version check.
                VersionCheck.ok = arr2[0].trim().equals("1");
                if (VersionCheck.ok) {

                    String server = arr2[1];
                    String text1 = arr2[2];
                    String text2 = arr2[3];

                    System.out.println("Server: " + server);
                    System.out.println("Text1: " + text1);
                    System.out.println("Text2 (arr_length): " + text2);

                    int arrLength = Integer.parseInt(text2);
                    // A count of at most length - 6 keeps the last index, 5 + n, inside the array;
                    // with 8 lines, n can be at most 2.
                    if (arrLength < 0 || arrLength > arr2.length - 6) {
                        throw new IOException("Invalid data length: " + arrLength);
                    }
                    StringBuffer textbr = new StringBuffer();
                    for (int i = 0; i < arrLength; i++) {
                        textbr.append(arr2[4 + i]).append("\n");
                    }

                    // text3 and the footer sit right after the n body lines, so their indexes
                    // shift with the count.
                    String text3 = arr2[4 + arrLength];
                    String text4 = arr2[5 + arrLength];

                    System.out.println("Text3: " + text3);
                    System.out.println("Text4: " + text4);

                    // Three entries are added: text1, the body lines joined with newlines, and
                    // text3.
                    Messages.items.addElement(text1);
                    Messages.items.addElement(textbr.toString());
                    Messages.items.addElement(text3);

                    Messages.footer = text4;

                    Display.account = null;
                    try {
                        String[] parts4 = StringUtils.split(server, ",");
                        ServerList.names = new String[parts4.length];
                        ServerList.addresses = new String[parts4.length];
                        ServerList.ports = new short[parts4.length];
                        ServerList.types = new byte[parts4.length];
                        ServerList.indices = new byte[parts4.length];
                        int i = 0;
                        while (i < parts4.length) {
                            String part = parts4[i].trim();
                            String[] subParts;
                            ServerList.names[i] = (subParts = StringUtils.split(part, ":"))[0];
                            ServerList.addresses[i] = subParts[1];
                            ServerList.ports[i] = Short.parseShort(subParts[2]);
                            ServerList.types[i] = Byte.parseByte(subParts[3]);
                            ServerList.indices[i] = (byte) i;
                            ++i;
                        }

                        // Unlike loadServerConfig, this path clears the cached list and refreshes
                        // ServerList before loading storage.
                        Display.serverListCache = null;
                        ServerList.refresh();

                        Storage.load();
                        Display.refresh();

                        Display.currentScreen.update();
                    } catch (Exception e) {
                        Display.showError("Lỗi load danh sách server " + e.getMessage());
                    }

                } else {
                    Display.showError("Lỗi version ");

                }

            }

        }
    }

    /**
     * Does nothing when there is no open socket, so calling it twice is harmless.
     */
    private static void closeSocket() throws IOException {
        if (socket != null && socket.isOpen()) {
            socket.close();
            socket = null;
            System.out.println("Connection closed.");
        }
    }

    /**
     * Activation is refused, with a dialog, until run has opened the socket; failures after that
     * are dropped silently.
     */
    public void requestActivation() {
        try {
            if (socket == null) {

                Display.showDialog("Máy chủ chưa được mở", new MenuItem("OK", Display.listener, 2042002, null));
                return;

            }
            Display.fetchText(Storage.activationTarget);
            sendActivation();
        } catch (Exception e) {
        }
    }

    /**
     * Loops until running is false; every exception, including a failed connect or a bad port,
     * ends in a 100 ms sleep and another try.
     */
    @Override
    public void run() {
        while (running) {
            try {

                if (socket == null) {
                    openSocket(ServerConnection.host, Integer.parseInt(ServerConnection.port));
                    ServerConnection.onConnected();
                } else {
                    // Gửi keep-alive message mỗi 10 giây
                    long currentTime = System.currentTimeMillis();
                    // Checked about once a second, since each pass sleeps 1000 ms plus 100 ms, so
                    // keep-alives go out about every 11 seconds.
                    if (currentTime - lastKeepAliveTime > 10000) {
                        lastKeepAliveTime = currentTime;
                        try {
                            sendKeepAlive();
                        } catch (IOException e) {
                            // Nếu gửi keep-alive thất bại, đóng kết nối và thoát ứng dụng
                            System.out.println("Failed to send keep-alive message.");
                            // The socket is closed before the app shuts down; if the app keeps
                            // running, the null socket makes the next pass reconnect.
                            closeSocket();
                            exitApp();
                            Display.showDialog("Mất kết nối với máy chủ", new MenuItem("OK", Display.listener, 2042002, null));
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
                try { Thread.sleep(100); } catch (InterruptedException ie) { }

            }
        }
    }

    /**
     * Called from the static block; leaves running false, so start8 still has to start the thread.
     */
    public static void cinitclone() {
        socket = null;
        running = false;
        instance = new ServerConnection();
    }

    /**
     * Resets every static field to its start value, including instance, so start8 cannot be called
     * on instance until cinitclone runs again.
     */
    public static void clears() {
        socket = null;

        ServerConnection.userId = null;
        ServerConnection.deviceId = null;

         ServerConnection.ready = false;

        running = false;
        instance = null;

        idle = false;

        host = null;
        port = null;

        lastKeepAliveTime = 0;

    }

}
