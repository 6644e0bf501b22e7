/*
 * Keeps a plain TCP link to a remote service. An HTTP lookup gives a host:port pair, then a
 * background thread opens the socket and sends a keep-alive about every ten seconds. The public
 * request methods send activation or data requests over the same channel. Messages are
 * pipe-separated UTF-8 text, and replies start with a numeric code, a pipe and a message. All
 * connection state sits in static fields shared by the worker thread and those methods, and
 * instance is the Runnable that startConnection launches.
 */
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

public class ChatClient implements Runnable {
    /**
     * The one socket for every message; null means not yet connected or closed by disconnect, and
     * run reconnects whenever it finds null.
     */
    private static SocketChannel socketChannel;

    /**
     * Set by sendActivation from the stored key or from the machine id and current account
     * session, then reused in every keep-alive and data request.
     */
    private static String sessionId;
    private static String deviceId;
    private static boolean activated = false;

    /**
     * Keeps run's loop going and stops startConnection from starting a second worker; only
     * initStatics and clearStatics set it back to false.
     */
    private static boolean running = false;
    public static ChatClient instance;
    private static boolean connected;

    /**
     * Taken from the first two colon-separated parts of the HTTP reply in startConnection; the
     * port stays text until run parses it.
     */
    private static String serverHost;
    private static String serverPort;
    /**
     * Time of the last keep-alive in milliseconds; starting at 0 makes the first check in run fire
     * at once.
     */
    private static long lastKeepAliveTime;

    static {
        Static.regClass(20);
        // Runs at class load so instance exists before any caller needs it.
        initStatics();
    }

    /**
     * Resolves the socket address over HTTP first; on a null or empty reply it shows a dialog and
     * starts nothing. Example: a reply of example.org:5000 gives serverHost example.org and
     * serverPort 5000.
     */
    public void startConnection() {
        String serverInfo = httpGet(Graphics.serverUrl);
        if (serverInfo == null || serverInfo.equals("")) {
            PointerState.showDialog("Không thể kết nối, xin kiểm tra lại GPRS/3G/Wifi.", new MenuItem("OK", PointerState.actionListener, 2042002, null));
            return;
        } else {
            String[] serverInfos = serverInfo.split(":");
            serverHost = serverInfos[0];
            serverPort = serverInfos[1];
        }

        // A second call only updates serverHost and serverPort; the running thread reads them
        // again only when it next finds the socket null.
        if (!running) {
            running = true;
            connected = false;
            new Thread(this).start();
        }
    }

    /**
     * Returns the body as UTF-8 text only for status 200 with a known Content-Length; another
     * status or an unknown length gives an empty string, and any exception gives null, which
     * startConnection treats like empty.
     */
    private static String httpGet(String url) {
        String result = "";
        try {
            HttpConnection connect;
            (connect = (HttpConnection) Connector.open(url)).setRequestMethod("GET");
            connect.setRequestProperty("Content-Type", "text/plain");
            connect.setRequestProperty("Connection", "close");
            if (connect.getResponseCode() == 200) {
                InputStream inputStream = connect.openInputStream();
                int contentLength;
                // getLength returns -1 when the length is unknown, and then the body is not read
                // at all.
                if ((contentLength = (int) connect.getLength()) != -1) {
                    ByteArrayOutputStream body = new ByteArrayOutputStream();
                    byte[] chunk = new byte[1024];
                    int remaining = contentLength;
                    // Reads chunks of at most 1024 bytes and never past the declared length; for a
                    // length of 2500 the reads ask for 1024, 1024 and 452, stopping early if the
                    // stream ends.
                    while (remaining > 0) {
                        int n = inputStream.read(chunk, 0, Math.min(chunk.length, remaining));
                        if (n == -1) {
                            break;
                        }
                        body.write(chunk, 0, n);
                        remaining -= n;
                    }
                    result = new String(body.toByteArray(), "UTF-8");
                }
                inputStream.close();
            }
            connect.close();
            return result;

        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Builds a name-based UUID from OS name, architecture, user name and the PROCESSOR_IDENTIFIER
     * variable, so the same machine and user give the same id each run; a missing variable is
     * joined as the text null.
     */
    public static String getMachineId() {
        String identifier = System.getProperty("os.name") + System.getProperty("os.arch")
                + System.getProperty("user.name")
                + System.getenv("PROCESSOR_IDENTIFIER");

        java.util.UUID uuid = java.util.UUID.nameUUIDFromBytes(identifier.getBytes());
        return uuid.toString();
    }

    /**
     * Reads the whole file with the platform default charset; any failure, a missing file
     * included, yields an empty string rather than an exception.
     */
    public static String readFile(String path) {
        try {
            byte[] encoded = Files.readAllBytes(Paths.get(path));
            return new String(encoded);
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * Chooses the id source by OS name: on Linux the stored nj_data2 value or the machine id, on
     * Windows and macOS the text of device.txt in a per-user folder or a new random UUID, and null
     * for any other OS or on error.
     */
    public static String getDeviceId() {
        String OS = System.getProperty("os.name").toLowerCase();
        String text = null;
        try {
            if (OS.contains("linux")) {
                if (GameData.readValue("nj_data2") != null) {
                    text = GameData.readValue("nj_data2");
                } else {
                    text = getMachineId();
                }
            } else if (OS.contains("windows")) {
                String dir = System.getProperty("user.home") + "\\AppData\\Local\\Microsoft\\Windows";
                File DIR = new File(dir);
                if (!DIR.exists()) {
                    DIR.mkdirs();
                }
                String path = dir + "\\device.txt";
                File FILE = new File(path);
                // When device.txt exists, its whole content, any trailing newline included,
                // becomes the id.
                if (FILE.exists()) {
                    text = readFile(path);
                } else {
                    text = UUID.randomUUID().toString();
                }
            } else if (OS.indexOf("mac") == -1) {
                return null;
            } else {
                String dir = System.getProperty("user.home") + "/Library/Preferences/vng.zalo";
                File DIR = new File(dir);
                if (!DIR.exists()) {
                    DIR.mkdirs();
                }
                String path = dir + "/device.txt";
                File FILE = new File(path);
                if (FILE.exists()) {
                    text = readFile(path);
                } else {
                    text = UUID.randomUUID().toString();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            text = null;
        }

        return text;
    }


    // Kết nối tới server
    private static void connect(String serverAddress, int serverPort) throws IOException {
        // The channel stays blocking, so later reads in receiveResponse and receiveData wait until
        // data arrives.
        socketChannel = SocketChannel.open(new InetSocketAddress(serverAddress, serverPort));
        // TCP keep-alive runs alongside the KEEP_ALIVE messages that run sends.
        socketChannel.socket().setKeepAlive(true);
        System.out.println("Connected to server at " + serverAddress + ":" + serverPort);
    }

    // Gửi thông tin kích hoạt tới server
    private static void sendActivation() throws IOException {
        // Reuses the session and device ids saved under data_key after an earlier successful
        // activation; when none are stored or they fail to parse, it uses the machine id and the
        // current account's session id.
        byte[] buffer = GameData.readBytes("data_key");
        if (buffer != null) {
            ByteArrayInputStream byteArrayOutputStream = new ByteArrayInputStream(buffer);
            DataInputStream dos = new DataInputStream(byteArrayOutputStream);
            try {
                // The order must match receiveResponse, which writes sessionId then deviceId with
                // writeUTF.
                sessionId = dos.readUTF();
                deviceId = dos.readUTF();
                dos.close();
                byteArrayOutputStream.close();
            } catch (Exception e) {
                deviceId = getMachineId();
                sessionId = PointerState.currentAccount.session.getId();
            }
        } else {
            deviceId = getMachineId();
            sessionId = PointerState.currentAccount.session.getId();
        }
        // Example: session abc and device d1 give SEND_ACTIVE|abc|d1, written with no line end or
        // length prefix.
        String activeMessage = "SEND_ACTIVE" + "|" + sessionId + "|" + deviceId;


        ByteBuffer activeBuffer = ByteBuffer.wrap(activeMessage.getBytes("UTF-8"));
        socketChannel.write(activeBuffer);

        System.out.println("Sent activation message: SEND_ACTIVE");
        // Waits on the blocking channel for the reply, so the calling thread blocks until the
        // server answers.
        receiveResponse();
    }

    /**
     * Resets pointer state, reloads images and fonts, releases input and sets the exit fields with
     * a deadline one second ahead, then sleeps two seconds before asking the midlet to be
     * destroyed, blocking the caller all that time.
     */
    private static void shutdown() {
        PointerState.reset();
        ResourceLoader.loadImages();
        ResourceLoader.loadFonts();
        InputManager.getInstance().release();
        GameData.exitCode = 9999;
        GameData.exitDeadline = System.currentTimeMillis() + 1000;
        GameData.exitFlag = true;
        TimeUtil.sleep(2000);
        ServerList.midlet.notifyDestroyed();
    }

    // Nhận phản hồi từ server
    private static void receiveResponse() throws IOException {
        // The reply is taken from one read of at most 256 bytes.
        ByteBuffer buffer = ByteBuffer.allocate(256);
        int byteRead = socketChannel.read(buffer);
        System.out.println("byteRead " + byteRead);
        // -1 means the server closed the stream: the socket is closed and shutdown runs before the
        // dialog is shown.
        if (byteRead == -1) {
            disconnect();
            shutdown();

            PointerState.showDialog("Mất kết nối với máy chủ", new MenuItem("OK", PointerState.actionListener, 2042002, null));

            return;
        }
        if (byteRead > 0) {
            String response = new String(buffer.array(), 0, byteRead, "UTF-8");
            System.out.println("Received response: " + response);

            // Example: 0|Done gives code 0 and message Done.
            String[] arr = response.trim().split("\\|");

            String code = arr[0];

            String message = arr[1];

            // Code 0 counts as success: sessionId and deviceId are saved under data_key in the
            // format sendActivation reads, and the dialog uses action 2024; any other code uses
            // 2042002.
            if (code.equals("0")) {
                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                DataOutputStream dos = new DataOutputStream(baos);
                dos.writeUTF(sessionId);
                dos.writeUTF(deviceId);
                dos.flush();
                baos.flush();
                GameData.writeBytes("data_key", baos.toByteArray());
                PointerState.showDialog(message, new MenuItem("OK", PointerState.actionListener, 2024, null));
            } else {
                PointerState.showDialog(message, new MenuItem("OK", PointerState.actionListener, 2042002, null));
            }
        } else {
            System.out.println("No response from server");
        }
    }

    private static void onIdle() {
    }

    /**
     * Decodes each Base64-stored address at run time and appends its trimmed body to
     * NewsList.items in order; a failed fetch adds a fixed error text instead, so each address
     * adds one item.
     */
    public static void loadTexts() {
        String[] links = {"aHR0cHM6Ly9mZmQ0ZmwubnNvdGllbnN2NC5jb20vdGV4dDEudHh0", "aHR0cHM6Ly9mZmQ0ZmwubnNvdGllbnN2NC5jb20vdGV4dDIudHh0", "aHR0cHM6Ly9mZmQ0ZmwubnNvdGllbnN2NC5jb20vdGV4dDMudHh0" };
        for (String encodedLink : links) {
            try {
                String actualLink = new String(Base64.getDecoder().decode(encodedLink));

                URL url = new URL(actualLink);

                BufferedReader reader = new BufferedReader(new InputStreamReader(url.openStream()));

                StringBuilder content = new StringBuilder();
                String line;
                while ((line = reader.readLine()) != null) {
                    // Lines are joined back with newlines, and trim later removes the last one.
                    content.append(line).append("\n");
                }
                reader.close();

                NewsList.items.addElement(content.toString().trim());

            } catch (Exception e) {
                // Nếu có lỗi xảy ra (không tải được nội dung từ link)
                NewsList.items.addElement("Không tải được nội dung từ link.");
            }
        }
    }
    /**
     * Same pipe format as activation under the KEEP_ALIVE tag; the reply goes through
     * receiveResponse, so it is handled like an activation reply, data_key save on code 0
     * included.
     */
    private static void sendKeepAlive() throws IOException {
        String keepAliveMessage = "KEEP_ALIVE" + "|" + sessionId + "|" + deviceId;
        ByteBuffer keepAliveBuffer = ByteBuffer.wrap(keepAliveMessage.getBytes("UTF-8"));
        socketChannel.write(keepAliveBuffer);
        System.out.println("Sent keep-alive message: KEEP_ALIVE");
        receiveResponse();
    }

    /**
     * Example: account u1 and session abc give GET_DATA|u1-abc|NSOMINH. The reply is read by
     * receiveData, and any exception, a null socketChannel included, is swallowed with no message.
     */
    public void requestData() {
        try {
            String keepAliveMessage = "GET_DATA" + "|" + Account.accountName + "-" + sessionId + "|NSOMINH";
            ByteBuffer keepAliveBuffer = ByteBuffer.wrap(keepAliveMessage.getBytes("UTF-8"));
            socketChannel.write(keepAliveBuffer);
            System.out.println("Sent data message: GET_DATA");
            this.receiveData();
        } catch (Exception e) {

        }
    }

    /**
     * Fetches a comma-separated list of name:host:port:flag entries from a Base64-stored address,
     * joining lines with no separator, then loads news texts and clears the footer and current
     * account. Last, it fills ServerList's parallel arrays at matching indexes. A failed fetch
     * leaves a fixed text in content instead.
     */
    public static void loadServerList() {
        String content = "";
        try {
            String encodedLink = "aHR0cDovL2ZmZDRmbC5uc290aWVuc3Y0LmNvbS92N180MGsudHh0";
            String actualLink = new String(Base64.getDecoder().decode(encodedLink));

            URL url = new URL(actualLink);

            BufferedReader reader = new BufferedReader(new InputStreamReader(url.openStream()));

            StringBuilder contentBuilder = new StringBuilder();
            String line;
            while ((line = reader.readLine()) != null) {
                contentBuilder.append(line);
            }
            reader.close();

            content = contentBuilder.toString();

        } catch (Exception e) {
            content = "null Minh ơi";
        }

        loadTexts();
        String subText = content;
        NewsList.footer = "";
        PointerState.currentAccount = null;

        try {
            String[] arr = StringUtil.split(subText, ",");
            ServerList.names = new String[arr.length];
            ServerList.hosts = new String[arr.length];
            ServerList.ports = new short[arr.length];
            ServerList.flags = new byte[arr.length];
            ServerList.indexes = new byte[arr.length];

            for (int i = 0; i < arr.length; i++) {
                String server = arr[i].trim();
                String[] arr2 = StringUtil.split(server, ":");
                ServerList.names[i] = arr2[0];
                ServerList.hosts[i] = arr2[1];
                ServerList.ports[i] = Short.parseShort(arr2[2]);
                ServerList.flags[i] = Byte.parseByte(arr2[3]);
                // The index is cast to byte, so entries past 127 wrap to negative values.
                ServerList.indexes[i] = (byte) i;
            }

            GameData.reloadData();
            PointerState.refresh();
            PointerState.screens.show();
        } catch (Exception e) {
            PointerState.showAlert("Lỗi load danh sách server " + e.getMessage());
        }

    }

    // Whole once it holds its status and, for data of version 1, the lines that its count calls for
    private static boolean isWholeReply(String response) {
        // The -1 limit keeps trailing empty parts. Example: 0|Bad is whole at once; for
        // 1|1\nsrv\nt1\n2\na\nb\nt3\nt4 there are 8 lines and a count of 2, and 8 >= 2+6, so it is
        // whole.
        String[] reply = response.split("\\|", -1);
        // With no pipe yet the reply is incomplete; a status of 0 needs only the pipe to be whole,
        // and a first line other than 1 is whole at once.
        if (reply.length < 2 || Integer.parseInt(reply[0]) == 0)
            return reply.length > 1;
        String[] lines = reply[1].split("\n", -1);
        return !lines[0].trim().equals("1") || lines.length > 4 && lines.length >= Integer.parseInt(lines[3]) + 6;
    }

    private static void receiveData() throws IOException {
        // byteRead is the total bytes gathered so far. Example: when one read fills all 2048 bytes
        // and the reply is not whole, a 4096-byte buffer gets those bytes and the next read
        // appends after them. A read of -1 ends the loop, and whatever was gathered is parsed.
        ByteBuffer buffer = ByteBuffer.allocate(2048);
        int byteRead = socketChannel.read(buffer);
        // A reply may come in several reads: read on, growing the buffer, until it is whole
        while (byteRead > 0 && !isWholeReply(new String(buffer.array(), 0, byteRead, "UTF-8"))) {
            if (!buffer.hasRemaining())
                buffer = ByteBuffer.allocate(byteRead * 2).put(buffer.array(), 0, byteRead);
            if (socketChannel.read(buffer) < 0)
                break;
            // position counts every byte now held, so the next check decodes the whole reply and
            // not only the latest read.
            byteRead = buffer.position();
        }
        if (byteRead > 0) {
            String response = new String(buffer.array(), 0, byteRead, "UTF-8");

            // data is the text between the first and second pipe.
            String[] arr = response.split("\\|");
            int code = Integer.parseInt(arr[0]);
            String data = arr[1];
            if (code == 0) {
                PointerState.showDialog(data, new MenuItem("OK", PointerState.actionListener, 2042002, null));
            } else {
                // Expected layout: version flag, server list, first text, count n, n body lines,
                // third text, footer; the last index used is n+5, so n+6 lines are needed.
                String[] arr2 = data.split("\n");
                System.out.println("size arr2 " + arr2.length);
                VersionCheck.isValid = arr2[0].trim().equals("1");
                if (VersionCheck.isValid) {
                    String server = arr2[1];
                    String text1 = arr2[2];
                    String text2 = arr2[3];

                    System.out.println("Server: " + server);
                    System.out.println("Text1: " + text1);
                    System.out.println("Text2 (arr_length): " + text2);

                    int arrLength = Integer.parseInt(text2);
                    // Example: 10 lines allow n up to 4; n of 5 throws IOException, which
                    // requestData swallows.
                    if (arrLength < 0 || arrLength > arr2.length - 6) {
                        throw new IOException("Invalid data length: " + arrLength);
                    }
                    StringBuffer sb = new StringBuffer();
                    for (int i = 0; i < arrLength; i++) {
                        sb.append(arr2[4 + i]).append("\n");
                    }
                    String text3 = arr2[4 + arrLength];
                    String text4 = arr2[4 + arrLength + 1];


                    System.out.println("Text3: " + text3);
                    System.out.println("Text4: " + text4);

                    // Appends after any items already there, such as those from loadTexts; the
                    // body is the n lines, each followed by a newline.
                    NewsList.items.addElement(text1);
                    NewsList.items.addElement(sb.toString());
                    NewsList.items.addElement(text3);
                    NewsList.footer = text4;


                    PointerState.currentAccount = null;

                    try {
                        String[] arr3 = StringUtil.split(server, ",");
                        ServerList.names = new String[arr3.length];
                        ServerList.hosts = new String[arr3.length];
                        ServerList.ports = new short[arr3.length];
                        ServerList.flags = new byte[arr3.length];
                        ServerList.indexes = new byte[arr3.length];

                        for (int i = 0; i < arr3.length; i++) {
                            String server2 = arr3[i].trim();
                            String[] arr4 = StringUtil.split(server2, ":");
                            ServerList.names[i] = arr4[0];
                            ServerList.hosts[i] = arr4[1];
                            ServerList.ports[i] = Short.parseShort(arr4[2]);
                            ServerList.flags[i] = Byte.parseByte(arr4[3]);
                            ServerList.indexes[i] = (byte) i;
                        }


                        // Same parsing as loadServerList, but here the cached list is cleared and
                        // ServerList.rebuild runs before the data reload and screen refresh.
                        PointerState.cachedList = null;
                        ServerList.rebuild();
                        GameData.reloadData();
                        PointerState.refresh();
                        PointerState.screens.show();
                    } catch (Exception e) {
                        PointerState.showAlert("Lỗi load danh sách server " + e.getMessage());
                    }
                } else {
                    PointerState.showAlert("Lỗi version ");
                }
            }
        }
    }

    // Đóng kết nối
    private static void disconnect() throws IOException {
        // Setting the field to null after close is what makes run reconnect on its next pass while
        // running stays true.
        if (socketChannel != null && socketChannel.isOpen()) {
            socketChannel.close();
            socketChannel = null;
            System.out.println("Connection closed.");
        }
    }

    /**
     * Needs run to have connected already, or it shows a dialog. It then shows loading and sends
     * the activation on the calling thread, not the worker; any failure shows the lost-connection
     * dialog.
     */
    public void startActivation() {
        try {
            if (socketChannel == null) {
                PointerState.showDialog("Máy chủ chưa được mở", new MenuItem("OK", PointerState.actionListener, 2042002, null));
                return;
            }
            PointerState.showLoading(GameData.loadingText);

            sendActivation();
        } catch (Exception e) {
            e.printStackTrace();
            PointerState.showDialog("Mất kết nối với máy chủ", new MenuItem("OK", PointerState.actionListener, 2042002, null));
        }
    }

    @Override
    public void run() {
        // Each pass connects if the socket is null, or, once connected, sends a keep-alive when
        // due and sleeps about 1.1 seconds; a failed connect or bad port falls to the outer catch
        // and is retried after 100 ms.
        while (running) {
            try {
                if (socketChannel == null) {
                    connect(serverHost, Integer.parseInt(serverPort));
                    onIdle();
                } else {
                    // Kiểm tra thời gian để gửi tin nhắn giữ kết nối
                    long currentTime = System.currentTimeMillis();
                    // Example: last sent at 0, a time of 10001 sends; at exactly 10000 it waits
                    // for the next pass.
                    if (currentTime - lastKeepAliveTime > 10000) {
                        lastKeepAliveTime = currentTime;
                        try {
                            sendKeepAlive();
                        } catch (IOException e) {
                            System.out.println("Failed to send keep-alive message.");
                            // running stays true here, so the loop carries on and reconnects on a
                            // later pass.
                            disconnect();
                            shutdown();
                            PointerState.showDialog("Mất kết nối với máy chủ", new MenuItem("OK", PointerState.actionListener, 2042002, null));

                            e.printStackTrace();
                        }
                    }
                    // Nghỉ 1 giây giữa các lần kiểm tra
                    try {
                        Thread.sleep(1000);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
                Thread.sleep(100);
            } catch (Exception e) {
                TimeUtil.sleep(100);

            }
        }
    }

    /**
     * Leaves sessionId, deviceId and the server address as they are.
     */
    public static void initStatics() {
        socketChannel = null;
        running = false;
        instance = new ChatClient();
    }

    /**
     * Resets every field, instance included, so startConnection needs a fresh instance after this;
     * a running worker leaves its loop after the current pass because running becomes false.
     */
    public static void clearStatics() {
        socketChannel = null;
        sessionId = null;
        deviceId = null;
        activated = false;
        running = false;
        instance = null;
        connected = false;
        serverHost = null;
        serverPort = null;
        lastKeepAliveTime = 0L;
    }
}
