/*
 * Fetches a "host:port" address over HTTP, then runs a background thread that keeps a TCP socket
 * open to it and sends a keep-alive roughly every ten seconds, each followed by reading one reply.
 * Activation and data requests share that socket: activation sends the session and device ids and
 * stores them when the reply's status is "0", while the data request reads a possibly multi-read
 * reply carrying a version flag, notices and a server list. Server lists, from that reply or from
 * a config URL, are parsed from comma-separated "name:host:port:type" entries into the parallel
 * ServerList arrays. All state is static, so start must run first to set host and port before the
 * thread can connect, and clears resets everything.
 */
package app.game;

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
 * Only the thread started by start opens the socket; activate and sendDataRequest assume run has
 * already connected it.
 */
public class ServerConnection implements Runnable {
    /**
     * Shared by the keep-alive, activation and data exchanges, each of which writes and then reads
     * under the class lock so a reply is not taken by another request; null means not connected,
     * and run reconnects when it sees null.
     */
    private static SocketChannel channel;
    /**
     * Set only by sendActivation; before that, string concatenation puts the text "null" into
     * keep-alive and data messages.
     */
    private static String sessionId;
    private static String deviceId;
    private static boolean ready;
    /**
     * start only spawns a thread when this is false, so a second start re-reads the address but
     * does not start a second loop.
     */
    private static boolean running;
    public static ServerConnection instance;
    private static boolean started;
    private static String host;
    private static String port;
    /**
     * Starts at 0, so the first connected pass of run sends a keep-alive at once.
     */
    private static long lastKeepAlive;


    static {
        // Class loading also runs cinitclone, which creates the shared instance.
        Static.regClass(20);
        ServerConnection.cinitclone();
    }

    public void start() {
        String ipRaw = "";
        // httpGet gives null on an exception and "" on a non-200 status; both count as failure
        // here.
        ipRaw = httpGet(GraphicsContext.serverAddressUrl);
        if (ipRaw == null || ipRaw.equals("")) {
            GameCanvas.showDialog(
                "Không thể kết nối, xin kiểm tra lại GPRS/3G/Wifi.",
                new MenuItem("OK", GameCanvas.dialogListener, 2042002, null));
            return;
        } else {
            // Only the first two colon-separated parts are used; a reply with no colon throws at
            // parts[1], and start does not catch it.
            String[] parts = ipRaw.split(":");
            host = parts[0];
            port = parts[1];
        }
        if (!running) {
            running = true;
            started = false;

            Thread t = new Thread(this);
            t.start();
        }
    }

    /**
     * Reads the whole body as UTF-8 only for status 200; callers must treat both null (exception)
     * and "" (other status) as failure.
     */
    private static String httpGet(String url) {
        try {
            HttpConnection connection = (HttpConnection) Connector.open(url);
            connection.setRequestMethod("GET");
            connection.setRequestProperty("Content-Type", "text/plain");
            connection.setRequestProperty("Connection", "close");
            String content = "";
            int responseCode = connection.getResponseCode();
            if (responseCode == 200) {
                InputStream inputStream = connection.openInputStream();
                int length = (int) connection.getLength();
                // getLength can be unknown or non-positive, so 32 bytes is the starting size; the
                // stream grows as needed.
                ByteArrayOutputStream bbo = new ByteArrayOutputStream(length > 0 ? length : 32);
                byte[] data = new byte[1024];
                int n;
                while ((n = inputStream.read(data)) != -1) {
                    bbo.write(data, 0, n);
                }
                content = new String(bbo.toByteArray(), "UTF-8");

                inputStream.close();
            }

            connection.close();
            return content;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Joins OS name, architecture, user name and the PROCESSOR_IDENTIFIER variable, then hashes
     * them into a name-based UUID, so the same machine and user always give the same id; an unset
     * variable joins in as "null".
     */
    public static String computeMachineId() {
        String rawId =
            System.getProperty("os.name")
                + System.getProperty("os.arch")
                + System.getProperty("user.name")
                + System.getenv("PROCESSOR_IDENTIFIER");

        String macMaskedId = UUID.nameUUIDFromBytes(rawId.getBytes()).toString();
        return macMaskedId;
    }

    /**
     * Decodes with the platform default charset; any failure, including a missing file, returns ""
     * instead of null.
     */
    public static String readFileText(String id) {
        try {
            byte[] data = Files.readAllBytes(Paths.get(id));
            String text = new String(data);
            return text;
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * Chooses an id by OS: on Linux the stored "nj_data2" setting or the machine id, on Windows or
     * macOS the text of a device.txt under the user's home or else a fresh random UUID; any other
     * OS returns null.
     */
    public static String loadOrCreateDeviceId() {
        String deviceId = null;
        String os = System.getProperty("os.name").toLowerCase();

        try {
            if (os.contains("linux")) {
                if (SettingsStore.loadString("nj_data2") != null)
                    deviceId = SettingsStore.loadString("nj_data2");
                else
                    deviceId = computeMachineId();
            }
            else if (os.contains("windows")) {
                String MSDirWin =
                    System.getProperty("user.home")
                        + "\\AppData\\Local\\Microsoft\\Windows";
                File f = new File(MSDirWin);
                if (!f.exists()) {
                    // Only the folder is created; the id file is never written here, so without it
                    // each call returns a different random UUID.
                    f.mkdirs();
                }

                String filePath =
                    System.getProperty("user.home")
                        + "\\AppData\\Local\\Microsoft\\Windows\\device.txt";

                File ft = new File(filePath);
                if (ft.exists()) {
                    deviceId = readFileText(filePath);
                } else {
                    deviceId = UUID.randomUUID().toString();
                }
            }
            else if (os.indexOf("mac") != -1) {
                String MSDirMAC =
                    System.getProperty("user.home") +
                        "/Library/Preferences/vng.zalo";
                File f = new File(MSDirMAC);
                if (!f.exists()) {
                    f.mkdirs();
                }

                String filePath =
                    System.getProperty("user.home") +
                        "/Library/Preferences/vng.zalo/device.txt";
                File ft = new File(filePath);
                if (ft.exists()) {
                    deviceId = readFileText(filePath);
                } else {
                    deviceId = UUID.randomUUID().toString();
                }
            }

            return deviceId;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Blocking connect with TCP keep-alive on; an IOException goes back to run, which retries
     * after its 100 ms sleep.
     */
    private static void connectSocket(String host, int port) throws IOException {
        channel = SocketChannel.open(new InetSocketAddress(host, port));
        channel.socket().setKeepAlive(true);
        System.out.println("Connected to server at " + host + ":" + port);
    }

    /**
     * Locks the class like sendKeepAlive and sendDataRequest's block. Ids come from the "data_key"
     * bytes as two UTF strings, session then device, the order readServerResponse saves them in;
     * absent or unreadable bytes fall back to the machine id and the login account text.
     */
    private static synchronized void sendActivation() throws IOException {
        byte[] dataByte = SettingsStore.loadBytes("data_key");
        if (dataByte == null) {
            deviceId = computeMachineId();
            sessionId = GameCanvas.loginScreen.accountField.getText();
        } else {
            ByteArrayInputStream bbi = new ByteArrayInputStream(dataByte);
            DataInputStream dis = new DataInputStream(bbi);

            try {
                sessionId = dis.readUTF();
                deviceId = dis.readUTF();
                dis.close();
                bbi.close();
            } catch (Exception e) {
                deviceId = computeMachineId();
                sessionId = GameCanvas.loginScreen.accountField.getText();
            }
        }

        // Fields are pipe-separated with no terminator, so the server sees the message as whatever
        // one write delivers.
        String message = "SEND_ACTIVE|" + sessionId + "|" + deviceId;
        ByteBuffer buffer = ByteBuffer.wrap(message.getBytes("UTF-8"));
        channel.write(buffer);
        System.out.println("Sent activation message: " + message);
        readServerResponse();
    }

    /**
     * Stops canvas, audio and engine, flags the exit with exitTime one second ahead, then waits
     * 2000 ms before destroying the midlet.
     */
    private static void exitApp() {
        GameCanvas.cleanUp();
        AudioManager.stop();
        AudioManager.release();
        Engine.getInstance().stop();
        long time = 1000L;
        SettingsStore.exitState = 9999;
        SettingsStore.exitTime = System.currentTimeMillis() + time;
        SettingsStore.exiting = true;

        ThreadUtil.sleep(time * 2L);

        ServerList.midlet.notifyDestroyed();
    }

    /**
     * Takes one read of up to 256 bytes; a longer reply is cut at 256 bytes.
     */
    private static void readServerResponse() throws IOException {
        ByteBuffer buffer = ByteBuffer.allocate(256);
        int byteRead = channel.read(buffer);
        System.out.println("byteRead " + byteRead);
        // End of stream means the server closed the socket, so the channel is closed and the app
        // shut down.
        if (byteRead == -1) {
            closeChannel();
            exitApp();
            GameCanvas.showDialog(
                "Mất kết nối với máy chủ", new MenuItem("OK", GameCanvas.dialogListener,
                2042002, null));
        } else if (byteRead > 0) {
            String response = new String(buffer.array(), 0, byteRead, "UTF-8");
            System.out.println("Received response: " + response);
            // Expects "status|text", e.g. "0|Done" gives status "0" and text "Done"; a reply
            // without a pipe throws at arr[1] and reaches the caller.
            String[] arr = response.trim().split("\\|");
            String status = arr[0];
            String text = arr[1];
            // Status "0" saves the current ids to "data_key", so later activations reuse them
            // instead of recomputing.
            if (status.equals("0")) {
                ByteArrayOutputStream bbo = new ByteArrayOutputStream();
                DataOutputStream dos = new DataOutputStream(bbo);
                dos.writeUTF(sessionId);
                dos.writeUTF(deviceId);
                dos.flush();
                bbo.flush();
                SettingsStore.saveBytes("data_key", bbo.toByteArray());

                String data = text;
                GameCanvas.showDialog(data, new MenuItem("OK", GameCanvas.dialogListener, 2024, null));
            } else {
                GameCanvas.showDialog(text, new MenuItem("OK", GameCanvas.dialogListener, 2042002,
                    null));
            }
        } else {
            System.out.println("No response from server");
        }
    }

    private static void onIdle() {
        // Nothing to do right after connecting.
    }

    /**
     * Fetches three Base64-encoded URLs and adds one entry per link to MessageList.messages,
     * either the body with lines joined by newlines and trimmed or a fallback message, so each
     * call adds exactly three entries.
     */
    public static void loadNewsFromLinks() {
        String[] arBase64 = {
            "aHR0cHM6Ly9mZmQ0ZmwubnNvdGllbnN2NC5jb20vdGV4dDEudHh0",
            "aHR0cHM6Ly9mZmQ0ZmwubnNvdGllbnN2NC5jb20vdGV4dDIudHh0",
            "aHR0cHM6Ly9mZmQ0ZmwubnNvdGllbnN2NC5jb20vdGV4dDMudHh0"};

        for (String base64Link : arBase64) {
            try {
                String link = new java.lang.String(Base64.getDecoder().decode(base64Link));

                URL url = new URL(link);
                BufferedReader in = new BufferedReader(new InputStreamReader(url.openStream()));
                StringBuilder sb = new StringBuilder();
                String inputLine;
                while ((inputLine = in.readLine()) != null) {
                    sb.append(inputLine).append("\n");
                }
                in.close();
                MessageList.messages.addElement(sb.toString().trim());
            } catch (Exception e) {
                MessageList.messages.addElement("Không tải được nội dung từ link.");
            }
        }
    }

    /**
     * Locks the class so the keep-alive and its reply are not interleaved with activation or a
     * data request.
     */
    private static synchronized void sendKeepAlive() throws IOException {
        String message = "KEEP_ALIVE|" + sessionId + "|" + deviceId;
        ByteBuffer buffer = ByteBuffer.wrap(message.getBytes("UTF-8"));
        channel.write(buffer);
        System.out.println("Sent keep-alive message: " + message);
        readServerResponse();
    }

    /**
     * Embeds AppInfo.version and the session id; any failure, including a null channel, is
     * swallowed, so callers get no signal.
     */
    public void sendDataRequest() {
        try {
            String message = "GET_DATA|" + AppInfo.version + "-" + sessionId + "|NSOKHOA";
            ByteBuffer buffer = ByteBuffer.wrap(message.getBytes("UTF-8"));
            synchronized (ServerConnection.class) {
                channel.write(buffer);
                System.out.println("Sent data message: " + message);
                readDataResponse();
            }
        } catch (Exception e) {
            // request failures are ignored
        }
    }

    /**
     * Downloads the server list, loads the news, clears the message title and login screen, then
     * rebuilds ServerList and shows the server screen.
     */
    public static void loadServerConfig() {

        String list = "";
        try {

            String base64Url = "aHR0cDovL2ZmZDRmbC5uc290aWVuc3Y0LmNvbS92N180MGsudHh0";
            String url = new String(Base64.getDecoder().decode(base64Url));

            URL oracle = new URL(url);
            BufferedReader in = new BufferedReader(new InputStreamReader(oracle.openStream()));

            StringBuilder text = new StringBuilder();
            String line;
            while ((line = in.readLine()) != null) {
                // Lines are appended with no separator, so a list split over lines is rejoined
                // into one string.
                text.append(line);
            }
            in.close();

            list = text.toString();
        } catch (Exception ex) {
            // This text has no colon, so parsing it throws at parts[1] and the catch below shows
            // the error alert.
            list = "null Khoa ơi";
        }

        loadNewsFromLinks();

        MessageList.title = "";

        GameCanvas.loginScreen = null;
        try {
            String[] servers = StringUtil.split(list, ",");

            ServerList.serverNames = new String[servers.length];
            ServerList.serverHosts = new String[servers.length];
            ServerList.serverPorts = new short[servers.length];
            ServerList.serverTypes = new byte[servers.length];
            ServerList.serverIndices = new byte[servers.length];

            for (int i = 0; i < servers.length; i++) {
                String[] parts = StringUtil.split(servers[i].trim(), ":");
                ServerList.serverNames[i] = parts[0];
                ServerList.serverHosts[i] = parts[1];
                ServerList.serverPorts[i] = Short.parseShort(parts[2]);
                ServerList.serverTypes[i] = Byte.parseByte(parts[3]);
                ServerList.serverIndices[i] = (byte) i;
            }

            SettingsStore.applyServerList();
            GameCanvas.onServerListChanged();

            GameCanvas.serverScreen.show();
        } catch (Exception ex) {
            GameCanvas.showAlert(
                "Lỗi load danh sách server " + ex.getMessage());
        }
    }

    // Whole once it holds its status and, for data of version 1, the lines that its count calls for
    private static boolean isWholeReply(String response) {
        String[] reply = response.split("\\|", -1);
        // A status of 0 carries only text, so the reply is whole once the first pipe has arrived.
        if (reply.length < 2 || Integer.parseInt(reply[0]) == 0)
            return reply.length > 1;
        String[] lines = reply[1].split("\n", -1);
        // Version-1 data holds a flag, server list, notice and count, then count history lines,
        // phone and title, so count+6 lines are needed, e.g. count 2 needs 8; split with -1 keeps
        // trailing empty lines in that count.
        return !lines[0].trim().equals("1") || lines.length > 4 && lines.length >= Integer.parseInt(lines[3]) + 6;
    }

    private static void readDataResponse() throws IOException {
        // Reads start at 2048 bytes; a reply is parsed only after isWholeReply accepts it or the
        // stream ends.
        ByteBuffer buffer = ByteBuffer.allocate(2048);
        int byteRead = channel.read(buffer);
        // A reply may come in several reads: read on, growing the buffer, until it is whole
        while (byteRead > 0 && !isWholeReply(new String(buffer.array(), 0, byteRead, "UTF-8"))) {
            if (!buffer.hasRemaining())
                buffer = ByteBuffer.allocate(byteRead * 2).put(buffer.array(), 0, byteRead);
            if (channel.read(buffer) < 0)
                break;
            // position is the total bytes read so far, so the completeness check always sees the
            // whole reply.
            byteRead = buffer.position();
        }
        if (byteRead > 0) {
            String response = new String(buffer.array(), 0, byteRead, "UTF-8");
            // Only the text up to the second pipe is kept as data.
            String[] arr = response.split("\\|");
            int status = Integer.parseInt(arr[0]);
            String data = arr[1];
            if (status == 0) {
                GameCanvas.showDialog(data, new MenuItem("OK", GameCanvas.dialogListener, 2042002,
                    null));
            } else {
                String[] arr2 = data.split("\n");
                System.out.println("size arr2 " + arr2.length);

                VersionStatus.valid = arr2[0].trim().equals("1");
                if (VersionStatus.valid) {
                    String txtServer = arr2[1];
                    String txtNotify = arr2[2];
                    String arr_length = arr2[3];

                    System.out.println("Server: " + txtServer);
                    System.out.println("Text1: " + txtNotify);
                    System.out.println("Text2 (arr_length): " + arr_length);

                    StringBuffer history = new StringBuffer();
                    int countHistory = Integer.parseInt(arr_length);
                    // Ensures indices countHistory+4 and countHistory+5 exist; e.g. 8 lines allow
                    // a count of at most 2.
                    if (countHistory < 0 || countHistory > arr2.length - 6) {
                        throw new IOException("Invalid history count: " + countHistory);
                    }

                    for (int i = 0; i < countHistory; i++) {
                        history.append(arr2[4 + i] + "\n");
                    }

                    String Phone = arr2[countHistory + 4];
                    String Title = arr2[countHistory + 5];

                    System.out.println("Text3: " + Phone);
                    System.out.println("Text4: " + Title);

                    MessageList.messages.addElement(txtNotify);
                    MessageList.messages.addElement(history.toString());
                    MessageList.messages.addElement(Phone);
                    MessageList.title = Title;

                    GameCanvas.loginScreen = null;
                    try {
                        String[] servers = StringUtil.split(txtServer, ",");

                        ServerList.serverNames = new String[servers.length];
                        ServerList.serverHosts = new String[servers.length];
                        ServerList.serverPorts = new short[servers.length];
                        ServerList.serverTypes = new byte[servers.length];
                        ServerList.serverIndices = new byte[servers.length];

                        for (int i = 0; i < servers.length; i++) {
                            String[] parts = StringUtil.split(servers[i].trim(), ":");
                            ServerList.serverNames[i] = parts[0];
                            ServerList.serverHosts[i] = parts[1];
                            ServerList.serverPorts[i] = Short.parseShort(parts[2]);
                            ServerList.serverTypes[i] = Byte.parseByte(parts[3]);
                            ServerList.serverIndices[i] = (byte) i;
                        }
                        // Clears the cached menu and refreshes ServerList before applying the new
                        // list, so the screen is rebuilt from the fresh arrays.
                        GameCanvas.serverMenu = null;
                        ServerList.refresh();


                        SettingsStore.applyServerList();
                        GameCanvas.onServerListChanged();

                        GameCanvas.serverScreen.show();
                    } catch (Exception ex) {
                        GameCanvas.showAlert(
                            "Lỗi load danh sách server " + ex.getMessage());
                    }
                } else {
                    GameCanvas.showAlert("Lỗi version ");
                }
            }
        }
    }

    /**
     * Nulling channel makes run's next pass reconnect, if running is still true.
     */
    private static void closeChannel() throws IOException {
        if (channel != null && channel.isOpen()) {
            channel.close();
            channel = null;
            System.out.println("Connection closed.");
        }
    }

    /**
     * Requires a connected channel; otherwise only a dialog is shown. Send or reply failures are
     * swallowed after the wait dialog appears.
     */
    public void activate() {

        try {
            if (channel == null) {
                GameCanvas.showDialog(
                    "Máy chủ chưa được mở", new MenuItem("OK", GameCanvas.dialogListener,
                    2042002, null));
                return;
            }
            GameCanvas.showWaitDialog(SettingsStore.waitingText);
            sendActivation();
        } catch (Exception e) {
            // activation failures are ignored
        }
    }

    @Override
    public void run() {
        while (running) {
            try {
                if (channel == null) {
                    connectSocket(host, Integer.parseInt(port));
                    onIdle();
                } else {

                    long nowMs = System.currentTimeMillis();
                    // With the 1 s and 100 ms sleeps each pass, keep-alives go out about every 10
                    // to 11 seconds.
                    if (nowMs - lastKeepAlive > 10000) {

                        lastKeepAlive = nowMs;
                        try {
                            sendKeepAlive();
                        } catch (IOException e) {
                            System.out.println(
                                "Failed to send keep-alive message.");
                            closeChannel();
                            exitApp();
                            GameCanvas.showDialog(
                                "Mất kết nối với máy chủ",
                                new MenuItem("OK", GameCanvas.dialogListener, 2042002,
                                    null));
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
                // keep the connection loop running
                try { Thread.sleep(100); } catch (InterruptedException ie) { }
            }
        }
    }

    /**
     * Sets the start state used at class load: no channel, loop stopped, a fresh shared instance.
     */
    public static void cinitclone() {
        channel = null;
        running = false;
        instance = new ServerConnection();
    }

    /**
     * Resets every static field; with running false, a live run loop exits after its current pass.
     */
    public static void clears() {
        channel = null;
        sessionId = null;
        deviceId = null;
        ready = false;
        running = false;
        instance = null;
        started = false;
        host = null;
        port = null;
        lastKeepAlive = 0L;
    }
}
