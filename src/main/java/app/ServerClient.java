/*
 * Links the client to a control server over a TCP socket with a text protocol of "|"-separated
 * fields, and loads server lists and notices over HTTP. connect reads "host:port" from a config
 * URL and starts one background thread, whose run loop opens the socket and then sends a
 * keep-alive every ten seconds. activate and requestData send requests on the same socket. Every
 * write and its reply read are held under the class lock, through static synchronized methods and
 * the block in requestData, so a request and its reply cannot interleave with a keep-alive. In an
 * activation or keep-alive reply, code "0" stores the ids; in a data reply, code 0 only shows a
 * message, and any other code carries the version flag, a server list and notices that rebuild
 * ServerList and NewsList.
 */
package app;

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
     * Stays null until run opens it; closeSocket sets it back to null, so run opens a new one on
     * its next pass while running is true.
     */
    private static SocketChannel socket;
    /**
     * Both ids are set by sendActivation and sent in every message.
     */
    private static String clientId;
    private static String deviceId;
    private static boolean ready;
    /**
     * Keeps connect from starting a second thread; run keeps looping while it is true.
     */
    private static boolean running;
    public static ServerClient instance;
    private static boolean stopped;
    /**
     * Taken from the config text; the port is parsed again on each connect attempt.
     */
    private static String host;
    private static String port;
    /**
     * Time of the last keep-alive in milliseconds. It starts at 0, so the first keep-alive goes
     * out on the first pass after connecting.
     */
    private static long lastKeepAlive;

    public void connect() {
        String config;

        // A failed or empty fetch shows a connection message and leaves host and port unchanged.
        if ((config = httpGet(Graphics.configUrl)) == null || config.equals("")) {
            PointerState.showMessage("Kh\u00f4ng th\u1ec3 k\u1ebft n\u1ed1i, xin ki\u1ec3m tra l\u1ea1i GPRS/3G/Wifi.", new MenuItem("OK", PointerState.listener, 2042002, null));
        } else {
            // The config text is split on ":" into host in parts[0] and port in parts[1].
            String[] parts = config.split(":");
            host = parts[0];
            port = parts[1];
        }
        if (!running) {
            running = true;
            stopped = false;
            new Thread(this).start();
        }
    }

    /**
     * Returns the body only when the status is 200 and the length is known, using one read of that
     * many bytes; it returns "" for any other status or an unknown length, and null on any
     * exception.
     */
    private static String httpGet(String url) {
        try {
            HttpConnection connection;
            (connection = (HttpConnection) Connector.open(url)).setRequestMethod("GET");
            connection.setRequestProperty("Content-Type", "text/plain");

            connection.setRequestProperty("Connection", "close");
            String text = "";
            if (connection.getResponseCode() == 200) {
                InputStream stream = connection.openInputStream();
                int length;
                if ((length = (int) connection.getLength()) != -1) {
                    byte[] bytes = new byte[length];
                    stream.read(bytes, 0, length);
                    text = new String(bytes, "UTF-8");
                }
                stream.close();
            }
            connection.close();
            return text;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Builds a name-based UUID from the OS name, architecture, user name and one environment
     * variable. The same machine and user always give the same id, and a missing variable just
     * adds the text "null" to the input.
     */
    public static String generateMachineId() {
        return UUID
                .nameUUIDFromBytes((System.getProperty("os.name") + System.getProperty("os.arch") + System.getProperty("user.name")
                        + System.getenv("PROCESSOR_IDENTIFIER")).getBytes())
                .toString();
    }

    /**
     * Decodes with the platform default charset; any failure gives "".
     */
    public static String readFile(String path) {
        try {
            byte[] bytes = Files.readAllBytes(Paths.get(path));
            return new String(bytes);
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * On Linux a stored string is preferred and the machine id is the fallback. On Windows and
     * macOS the folder under the user's home is created, device.txt is returned if it exists, and
     * otherwise a new random UUID is returned without being saved here. Other systems get null.
     */
    public static String getDeviceId() {
        String osName = System.getProperty("os.name").toLowerCase();
        try {
            if (osName.contains("linux")) {
                if (GameData.readString("nj_data2") != null) {
                    return GameData.readString("nj_data2");
                } else {
                    return generateMachineId();
                }
            } else if (osName.contains("windows")) {
                File file = new File(System.getProperty("user.home") + "\\AppData\\Local\\Microsoft\\Windows");
                if (!file.exists()) {
                    file.mkdirs();
                }
                String devicePath = System.getProperty("user.home") + "\\AppData\\Local\\Microsoft\\Windows\\device.txt";
                if (new File(devicePath).exists()) {
                    return readFile(devicePath);
                } else {
                    return UUID.randomUUID().toString();
                }
            } else if (osName.indexOf("mac") != -1) {
                File file = new File(System.getProperty("user.home") + "/Library/Preferences/vng.zalo");
                if (!file.exists()) {
                    file.mkdirs();
                }
                String devicePath = System.getProperty("user.home") + "/Library/Preferences/vng.zalo/device.txt";
                if (new File(devicePath).exists()) {
                    return readFile(devicePath);
                } else {
                    return UUID.randomUUID().toString();
                }
            } else {
                return null;
            }
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * The connect blocks until the connection is made or fails, and socket keep-alive is switched
     * on.
     */
    private static void openSocket(String host, int port) throws IOException {
        socket = SocketChannel.open(new InetSocketAddress(host, port));
        socket.socket().setKeepAlive(true);
        System.out.println("Connected to server at " + host + ":" + port);
    }

    /**
     * The stored key holds two writeUTF strings, clientId then deviceId. If it is missing or
     * unreadable, both ids are generated afresh. The reply is read on the same thread before the
     * class lock is released.
     */
    private static synchronized void sendActivation() throws IOException {
        byte[] bytes = GameData.readBytes("data_key");
        if (bytes != null) {
            ByteArrayInputStream byteStream = new ByteArrayInputStream(bytes);
            DataInputStream dataStream = new DataInputStream(byteStream);
            try {
                clientId = dataStream.readUTF();
                deviceId = dataStream.readUTF();
                dataStream.close();
                byteStream.close();
            } catch (Exception e) {
                deviceId = generateMachineId();
                clientId = PointerState.session.device.generateId();
            }
        } else {
            deviceId = generateMachineId();
            clientId = PointerState.session.device.generateId();
        }
        String message = "SEND_ACTIVE|" + clientId + "|" + deviceId;
        ByteBuffer buffer = ByteBuffer.wrap(message.getBytes("UTF-8"));
        socket.write(buffer);
        System.out.println("Sent activation message: " + message);
        receiveResponse();
    }

    /**
     * Resets input and reloads images and fonts, sets the exit flags with a deadline one second
     * ahead, then waits two seconds before destroying the MIDlet.
     */
    private static void exitGame() {
        PointerState.resetInput();
        ResourceLoader.loadImages();
        ResourceLoader.loadFonts();
        InputManager.getInstance().reset();

        long delay = (long) 1000;

        // flag a pending exit, wait, then close the MIDlet
        GameData.exitState = 9999;
        GameData.exitDeadline = System.currentTimeMillis() + 1000L;
        GameData.exiting = true;

        TimeUtil.sleep(2000L);

        ServerList.midlet.notifyDestroyed();
    }

    /**
     * Makes one read of up to 256 bytes. A result of -1 means the peer closed, so the socket is
     * closed and the game exits; 0 bytes is only logged. A reply such as "0|text" stores both ids
     * in the order sendActivation reads them and shows the text; a reply needs a second field or
     * parts[1] throws.
     */
    private static void receiveResponse() throws IOException {
        ByteBuffer buffer = ByteBuffer.allocate(256);
        int bytesRead = socket.read(buffer);
        System.out.println("byteRead " + bytesRead);
        if (bytesRead == -1) {
            closeSocket();
            exitGame();
            PointerState.showMessage("M\u1ea5t k\u1ebft n\u1ed1i v\u1edbi m\u00e1y ch\u1ee7", new MenuItem("OK", PointerState.listener, 2042002, null));
        } else if (bytesRead > 0) {
            String response = new String(buffer.array(), 0, bytesRead, "UTF-8");
            System.out.println("Received response: " + response);
            String[] parts = response.trim().split("\\|");
            String code = parts[0];
            String message = parts[1];
            if (code.equals("0")) {
                ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
                DataOutputStream dataStream = new DataOutputStream(byteStream);
                dataStream.writeUTF(clientId);
                dataStream.writeUTF(deviceId);
                dataStream.flush();
                byteStream.flush();
                GameData.writeBytes("data_key", byteStream.toByteArray());
                PointerState.showMessage(message, new MenuItem("OK", PointerState.listener, 2024, null));

            } else {
                PointerState.showMessage(message, new MenuItem("OK", PointerState.listener, 2042002, null));
            }
        } else {
            System.out.println("No response from server");
        }
    }

    /**
     * Runs after each new connection; it has no body.
     */
    private static void onIdle() {
    }

    /**
     * Each of the three encoded URLs is decoded from Base64 and read line by line into one trimmed
     * item. A failure adds a fallback message instead, so each call adds three items to NewsList.
     */
    public static void loadNotices() {
        String[] urls = { "aHR0cHM6Ly9mZmQ0ZmwubnNvdGllbnN2NC5jb20vdGV4dDEudHh0", "aHR0cHM6Ly9mZmQ0ZmwubnNvdGllbnN2NC5jb20vdGV4dDIudHh0",
                "aHR0cHM6Ly9mZmQ0ZmwubnNvdGllbnN2NC5jb20vdGV4dDMudHh0" };

        for (String url : urls) {
            try {
                String decodedUrl = new String(Base64.getDecoder().decode(url));
                URL link = new URL(decodedUrl);
                BufferedReader reader = new BufferedReader(new InputStreamReader(link.openStream()));
                StringBuilder builder = new StringBuilder();
                String line;
                while ((line = reader.readLine()) != null) {
                    builder.append(line).append("\n");
                }
                reader.close();
                NewsList.items.addElement(builder.toString().trim());
            } catch (Exception e) {
                NewsList.items.addElement("Kh\u00f4ng t\u1ea3i \u0111\u01B0\u1EE3c n\u1ed9i dung t\u1EEB link.");
            }
        }
    }

    /**
     * Sends the ids and waits for the reply under the class lock, like activation.
     */
    private static synchronized void sendKeepAlive() throws IOException {
        String message = "KEEP_ALIVE|" + clientId + "|" + deviceId;
        ByteBuffer buffer = ByteBuffer.wrap(message.getBytes("UTF-8"));
        socket.write(buffer);
        System.out.println("Sent keep-alive message: " + message);
        receiveResponse();
    }

    /**
     * Sends the account id joined to clientId with "-", followed by a fixed tag. Any failure,
     * including a null socket, is swallowed.
     */
    public void requestData() {

        try {
            String message = "GET_DATA|" + Account.accountId + "-" + clientId + "|" + "NSOTIEN";
            ByteBuffer buffer = ByteBuffer.wrap(message.getBytes("UTF-8"));
            synchronized (ServerClient.class) {
                socket.write(buffer);
                System.out.println("Sent data message: " + message);
                receiveData();
            }
        } catch (Exception e) {
        }
    }

    /**
     * On a failed fetch, fallback text is parsed instead. Entries are comma-separated
     * "name:host:port:kind" strings, and each id is the entry's position; a missing field or a
     * port outside the short range throws and shows an error.
     */
    public static void loadServerList() {
        String text = "";
        String list;
        try {
            String listUrl = new String(Base64.getDecoder().decode("aHR0cDovL2ZmZDRmbC5uc290aWVuc3Y0LmNvbS92N180MGsudHh0"));
            URL url = new URL(listUrl);
            BufferedReader reader = new BufferedReader(new InputStreamReader(url.openStream()));
            StringBuilder builder = new StringBuilder();
            String line;
            while ((line = reader.readLine()) != null) {
                builder.append(line);
            }
            reader.close();
            list = builder.toString();
        } catch (Exception e) {
            list = "null Ti\u1ebfn \u01a1i";
        }
        loadNotices();
        NewsList.footer = "";
        PointerState.session = null;

        try {
            String[] entries = StringUtil.split(list, ",");
            ServerList.names = new String[entries.length];
            ServerList.hosts = new String[entries.length];
            ServerList.ports = new short[entries.length];
            ServerList.kinds = new byte[entries.length];
            ServerList.ids = new byte[entries.length];
            for (int index = 0; index < entries.length; index++) {
                String[] fields = StringUtil.split(entries[index].trim(), ":");
                ServerList.names[index] = fields[0];
                ServerList.hosts[index] = fields[1];
                ServerList.ports[index] = Short.parseShort(fields[2]);
                ServerList.kinds[index] = Byte.parseByte(fields[3]);
                ServerList.ids[index] = (byte) index;
            }
            GameData.reloadData();
            PointerState.refresh();
            PointerState.screen.update();
        } catch (Exception e) {
            PointerState.showError("L\u1ed7i load danh s\u00e1ch server " + e.getMessage());
        }
    }

    // Whole once it holds its status and, for data of version 1, the lines that its count calls for
    private static boolean isWholeReply(String response) {
        // For example, "1|1\nlist\ntitle\n2\na\nb\nt3\nt4" splits into 8 lines with a count of 2,
        // and 2 + 6 = 8, so it is whole. A non-numeric status throws out of receiveData.
        String[] reply = response.split("\\|", -1);
        if (reply.length < 2 || Integer.parseInt(reply[0]) == 0)
            return reply.length > 1;
        String[] lines = reply[1].split("\n", -1);
        return !lines[0].trim().equals("1") || lines.length > 4 && lines.length >= Integer.parseInt(lines[3]) + 6;
    }

    private static void receiveData() throws IOException {
        ByteBuffer buffer = ByteBuffer.allocate(2048);
        int bytesRead = socket.read(buffer);
        // A reply may come in several reads: read on, growing the buffer, until it is whole
        while (bytesRead > 0 && !isWholeReply(new String(buffer.array(), 0, bytesRead, "UTF-8"))) {
            if (!buffer.hasRemaining())
                buffer = ByteBuffer.allocate(bytesRead * 2).put(buffer.array(), 0, bytesRead);
            if (socket.read(buffer) < 0)
                break;
            // Holds the total received so far, not the size of the last read; a read of -1 ends
            // the loop with whatever has arrived.
            bytesRead = buffer.position();
        }
        if (bytesRead > 0) {
            String response = new String(buffer.array(), 0, bytesRead, "UTF-8");
            String[] npart = response.split("\\|");
            int code = Integer.parseInt(npart[0]);
            String message = npart[1];
            if (code == 0) {
                PointerState.showMessage(message, new MenuItem("OK", PointerState.listener, 2042002, null));
            } else {
                String[] arr2 = message.split("\n");
                System.out.println("size arr2 " + arr2.length);

                // Only version flag "1" is accepted; any other value shows a version error and
                // nothing is loaded.
                VersionCheck.ok = arr2[0].trim().equals("1");
                if (VersionCheck.ok) {
                    String serverList = arr2[1];
                    String title = arr2[2];
                    String countText = arr2[3];
                    System.out.println("Server: " + serverList);
                    System.out.println("Text1: " + title);
                    System.out.println("Text2 (arr_length): " + countText);
                    int count = Integer.parseInt(countText);
                    StringBuffer body = new StringBuffer();

                    for (int i = 0; i < count; i++) {
                        body.append(arr2[4 + i]).append("\n");
                    }
                    String text3 = arr2[count + 4];
                    String text4 = arr2[count + 5];
                    System.out.println("Text3: " + text3);
                    System.out.println("Text4: " + text4);
                    // The title, body and third text become news items, and the fourth text
                    // becomes the footer.
                    NewsList.items.addElement(title);
                    NewsList.items.addElement(body.toString());
                    NewsList.items.addElement(text3);
                    NewsList.footer = text4;
                    PointerState.session = null;

                    try {

                        // Parsed in the same way as loadServerList, except the pending screen is
                        // cleared and ServerList is rebuilt before the data reload.
                        String[] entries = StringUtil.split(serverList, ",");
                        ServerList.names = new String[entries.length];
                        ServerList.hosts = new String[entries.length];
                        ServerList.ports = new short[entries.length];
                        ServerList.kinds = new byte[entries.length];
                        ServerList.ids = new byte[entries.length];
                        for (int i = 0; i < entries.length; i++) {
                            String[] fields = StringUtil.split(entries[i].trim(), ":");
                            ServerList.names[i] = fields[0];
                            ServerList.hosts[i] = fields[1];
                            ServerList.ports[i] = Short.parseShort(fields[2]);
                            ServerList.kinds[i] = Byte.parseByte(fields[3]);
                            ServerList.ids[i] = (byte) i;

                        }
                        PointerState.nextScreen = null;
                        ServerList.rebuild();
                        GameData.reloadData();
                        PointerState.refresh();
                        PointerState.screen.update();
                    } catch (Exception e) {
                        PointerState.showError("L\u1ed7i load danh s\u00e1ch server " + e.getMessage());
                    }

                } else {
                    PointerState.showError("L\u1ed7i version ");
                }

            }
        }
    }

    /**
     * Does nothing when there is no open socket; otherwise it nulls the socket so run reconnects.
     */
    private static void closeSocket() throws IOException {
        if (socket != null && socket.isOpen()) {
            socket.close();
            socket = null;
            System.out.println("Connection closed.");
        }
    }

    /**
     * Without an open socket, only a message is shown. Otherwise the panel appears and
     * sendActivation blocks until the reply is read; any failure is swallowed.
     */
    public void activate() {
        try {
            if (socket == null) {
                PointerState.showMessage("M\u00E1y ch\u1EE7 ch\u01B0a \u0111\u01B0\u1EE3c m\u1EDf", new MenuItem("OK", PointerState.listener, 2042002, null));
                return;
            }
            PointerState.showPanel(GameData.activateText);
            sendActivation();
        } catch (Exception e) {

        }
    }

    @Override
    public void run() {
        // A failed connect or parse is caught and retried after 100 ms. Once connected, each pass
        // sleeps about 1.1 seconds. A failed keep-alive closes the socket and exits the game.
        while (running) {
            try {
                if (socket == null) {
                    openSocket(host, Integer.parseInt(port));
                    onIdle();
                } else {
                    long now = System.currentTimeMillis();
                    if (now - lastKeepAlive > 10000L) {
                        lastKeepAlive = now;
                        try {
                            sendKeepAlive();
                        } catch (IOException e) {
                            System.out.println("Failed to send keep-alive message.");
                            closeSocket();
                            exitGame();
                            PointerState.showMessage("M\u1ea5t k\u1ebft n\u1ed1i v\u1edbi m\u00e1y ch\u1EE7", new MenuItem("OK", PointerState.listener, 2042002, null));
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
                TimeUtil.sleep(100L);

            }
        }
    }

    /**
     * Clears the socket and the running flag and creates the shared instance.
     */
    public static void cinitclone() {
        socket = null;
        running = false;
        instance = new ServerClient();
    }

    /**
     * Resets all static state, including the ids, host and keep-alive time.
     */
    public static void clears() {
        socket = null;
        clientId = null;
        deviceId = null;
        ready = false;
        running = false;
        instance = null;
        stopped = false;
        host = null;
        port = null;
        lastKeepAlive = 0L;
    }

    static {
        // Registers the class under id 20 and creates the instance when the class loads.
        Static.regClass(20);
        cinitclone();
    }
}
