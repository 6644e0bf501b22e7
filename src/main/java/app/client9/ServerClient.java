/*
 * Keeps a TCP link to an activation server whose host and port come from a config URL, and loads
 * news and a server list. startClient must set ip and port before the background run loop opens
 * the SocketChannel. Messages are UTF-8 text of the form "KIND|mid|clientId", and replies are
 * "status|payload". All state is static and shared by the UI thread and the run thread, so every
 * send and the read of its reply happen under the class lock. A GET_DATA reply, or the HTTP path
 * in loadServerList, fills ServerList's parallel arrays and NewsList, then shows the main screen.
 */
package app.client9;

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

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

public class ServerClient implements Runnable {
    /**
     * Null means not connected: run opens a channel whenever it finds null, and closeConnection
     * and clears set it back to null.
     */
    private static SocketChannel socket; // Kênh kết nối SocketChannel
    /**
     * Sent with mid in every activation and keep-alive message, and taken from the cached key or
     * from getDeviceInfo.
     */
    private static String clientId;
    private static String mid;
    private static boolean serverRequest;
    /**
     * Keeps the run loop going; startClient starts a new thread only while this is false.
     */
    private static boolean running;
    public static ServerClient instance;
    private static boolean connecting;
    private static String ip;
    private static String port;
    /**
     * Starts at 0, so the first pass of run after connecting sends a keep-alive at once.
     */
    private static long lastKeepAliveTime;

    static {
        Static.regClass(20);
        // Runs when the class loads, so instance exists and socket and running start cleared.
        cinitclone();
    }

    public ServerClient() {}

    public void startClient() {
        String msg = "";
        // fetchText gives null on an exception and "" on a non-200 answer; in both cases ip and
        // port keep their earlier values, and the thread is still started below.
        if ((msg = fetchText(Graphics.configUrl)) == null || msg.equals("")) {
            GameCanvas.showMessage("Không thể kết nối, xin kiểm tra lại GPRS/3G/Wifi.", new MenuItem("OK", GameCanvas.actionHandler, 2042002, null));
        }else {
            // Config text "host:1234" gives ip "host" and port "1234"; with no colon, port keeps
            // its old value.
            String[] data = msg.trim().split(":");
            ip = data[0];
            port = data.length > 1 ? data[1] : port;
        }
        if (!running) {
            running = true;
            serverRequest = false;
            new Thread(this).start();
        }
    }
    /**
     * Returns null on any exception, "" when the status is not 200, and otherwise the body decoded
     * as UTF-8.
     */
    private static String fetchText(String url_string) {
        String response = null;
        try {
            HttpConnection c = (HttpConnection) Connector.open(url_string);
            c.setRequestMethod(HttpConnection.GET);
            c.setRequestProperty("Content-Type", "text/plain");
            c.setRequestProperty("Connection", "close");
            response = "";
            if (c.getResponseCode() == HttpConnection.HTTP_OK) {
                InputStream i = c.openInputStream();
                int len = (int) c.getLength();
                // With a known Content-Length, exactly that many bytes are read; otherwise bytes
                // are read one at a time until end of stream.
                if (len != -1) {
                    byte[] data = new byte[len];
                    new DataInputStream(i).readFully(data, 0, len);
                    response = new String(data, "UTF-8");
                } else {
                    ByteArrayOutputStream body = new ByteArrayOutputStream();
                    int b;
                    while ((b = i.read()) != -1)
                        body.write(b);
                    response = new String(body.toByteArray(), "UTF-8");
                }
                i.close();
            }
            c.close();
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
        return response;
    }

    /**
     * Name-based UUID of OS name, architecture, user name and the PROCESSOR_IDENTIFIER variable,
     * so it stays the same for one machine and user; a missing variable is appended as the text
     * "null".
     */
    public static String getDeviceInfo() {
        String s = System.getProperty("os.name") + System.getProperty("os.arch") + System.getProperty("user.name") + System.getenv("PROCESSOR_IDENTIFIER");
        return UUID.nameUUIDFromBytes(s.getBytes()).toString();
    }
    /**
     * Decodes with the platform default charset and returns "" on any read failure.
     */
    public static String readFileText(String filePath) {
        try {
            // Đọc toàn bộ nội dung file
            byte[] bytes = Files.readAllBytes(Paths.get(filePath));

            // Chuyển đổi bytes thành String
            return new String(bytes);
        } catch (Exception e) {
            return "";
        }
    }
    /**
     * On Linux returns the stored "nj_data2" string, or else the device hash; on Windows and macOS
     * returns the device.txt text, or else a new random UUID on every call, since nothing is
     * written here. Other systems and exceptions give null.
     */
    public static String loadDeviceId() {
        String os = System.getProperty("os.name").toLowerCase();
        String filePath = "";
        try {
            if (os.contains("linux")) { return GameData.loadString("nj_data2") != null? GameData.loadString("nj_data2"):getDeviceInfo(); }
            else if (os.contains("windows")) {
                File masterFolder = new File(System.getProperty("user.home") + "\\AppData\\Local\\Microsoft\\Windows");
                if (!masterFolder.exists()) masterFolder.mkdirs();
                filePath = System.getProperty("user.home") + "\\AppData" + "\\Local\\Microsoft\\Windows\\device.txt";
                return new File(filePath).exists() ? readFileText(filePath) : UUID.randomUUID().toString();
            } else if (os.indexOf("mac") != -1) {
                File masterFolder = new File(System.getProperty("user.home") + "/Library/Preferences/vng.zalo");
                if (!masterFolder.exists()) masterFolder.mkdirs();
                filePath = System.getProperty("user.home") + "/Library/Preferences/vng.zalo/device.txt";
                return new File(filePath).exists() ? readFileText(filePath) : UUID.randomUUID().toString();
            }
        } catch (Exception e) { e.printStackTrace(); }
        return null;
    }
    private static void openConnection(String ip, int port) throws IOException {
        socket = SocketChannel.open(new InetSocketAddress(ip, port));
        // Sets the TCP keep-alive option on top of the app's own KEEP_ALIVE messages.
        socket.socket().setKeepAlive(true);
        System.out.println("Connected to server at " + ip + ":" + port);
    }

    /**
     * The cached "data_key" bytes hold two writeUTF strings, mid then clientId, in the order
     * readActivationReply writes them; a missing or unreadable cache falls back to the device hash
     * and the id field's text.
     */
    private static synchronized void sendActivation() throws IOException {
        byte[] data = GameData.loadBytes("data_key");
        if(data != null){
            ByteArrayInputStream bais = new ByteArrayInputStream(data);
            DataInputStream dis = new DataInputStream(bais);
            try{
                mid   = dis.readUTF();
                clientId = dis.readUTF();
                dis.close();
                bais.close();
            }catch (Exception e){
                // Get dữ liệu lỗi
                clientId = getDeviceInfo();
                mid      = GameCanvas.serverScreen.idField.getText();
            }
        }else{
            // Chưa có cache lưu
            clientId = getDeviceInfo();
            mid      = GameCanvas.serverScreen.idField.getText();
        }

        String activationMessage = "SEND_ACTIVE" + "|" + mid + "|" + clientId;
        ByteBuffer buffer = ByteBuffer.wrap(activationMessage.getBytes("UTF-8"));
        socket.write(buffer); // Gửi tin nhắn đến server
        System.out.println("Sent activation message: " + activationMessage);
        // The reply is read inside the same class lock, so a keep-alive from the run thread cannot
        // take this reply.
        readActivationReply();
    }


    /**
     * Releases resources, marks the exit with a one-second deadline, waits two seconds, then
     * destroys the midlet.
     */
    private static void exitApp() {
        GameCanvas.cleanup();
        ResourceLoader.releaseAll();
        ResourceLoader.clearCache();
        InputManager.getInstance().reset();
        GameData.exitState = 9999;
        GameData.exitTime = System.currentTimeMillis() + 1000;
        GameData.exiting = true;
        TimeUtil.sleep(2000L);
        ServerList.midlet.notifyDestroyed();
    }

    private static void readActivationReply() throws IOException {
        // One read of at most 256 bytes; a longer reply is cut off.
        ByteBuffer buffer = ByteBuffer.allocate(256); // Kích thước tối đa của phản hồi
        int byteRead = socket.read(buffer); // Đọc phản hồi từ server

        System.out.println("byteRead " + byteRead);
        // -1 means the server closed the stream: the channel is closed and the app exits. A read
        // of 0 bytes is only logged.
        if (byteRead == -1) {
            closeConnection();
            exitApp();
            GameCanvas.showMessage("Mất kết nối với máy chủ", new MenuItem("OK", GameCanvas.actionHandler, 2042002, null));
        }else if (byteRead > 0) {
            String response = new String(buffer.array(), 0, byteRead, "UTF-8");
            System.out.println("Received response: " + response);
            // Needs at least "status|message"; with no "|", args[1] throws
            // ArrayIndexOutOfBoundsException to the caller.
            String[] args = response.trim().split("\\|");
            String statusCode = args[0];
            String msg = args[1];
            // On "0" the pair is saved in the format sendActivation reads, so the next run reuses
            // it. Keep-alives also come here, so each successful keep-alive saves the pair again
            // and shows its message.
            if (statusCode.equals("0")) {
                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                DataOutputStream dos = new DataOutputStream(baos);
                dos.writeUTF(mid);
                dos.writeUTF(clientId);
                dos.flush();
                baos.flush();
                GameData.saveBytes("data_key", baos.toByteArray());
                GameCanvas.showMessage(msg, new MenuItem("OK", GameCanvas.actionHandler, 2024, null));
            } else {
                GameCanvas.showMessage(msg, new MenuItem("OK", GameCanvas.actionHandler, 2042002, null));
            }
        } else {
            System.out.println("No response from server");
        }
    }

    private static void onConnected() {
    }

    /**
     * Adds exactly one NewsList item per encoded URL: the page's lines joined by "\n" and trimmed,
     * or a fallback text if anything fails.
     */
    public static void loadNewsTexts() {
        String encodedUrls[] = new String[]{"aHR0cHM6Ly9mZmQ0ZmwubnNvdGllbnN2NC5jb20vdGV4dDEudHh0","aHR0cHM6Ly9mZmQ0ZmwubnNvdGllbnN2NC5jb20vdGV4dDIudHh0","aHR0cHM6Ly9mZmQ0ZmwubnNvdGllbnN2NC5jb20vdGV4dDMudHh0"};
        for (String encodedUrl : encodedUrls) {
            try {
                // Giải mã chuỗi từ Base64
                String decodedUrl = new String(Base64.getDecoder().decode(encodedUrl));

                // Kết nối và đọc dữ liệu từ URL đã giải mã
                URL url = new URL(decodedUrl);
                BufferedReader in = new BufferedReader(new InputStreamReader(url.openStream()));

                StringBuilder content = new StringBuilder();
                String inputLine;
                while ((inputLine = in.readLine()) != null) {
                    content.append(inputLine).append("\n");
                }
                in.close();

                // Thêm nội dung đã đọc được vào danh sách
                NewsList.items.addElement(content.toString().trim());
            } catch (Exception e) {
                NewsList.items.addElement("Không tải được nội dung từ link.");
            }
        }
    }

    private static synchronized void sendKeepAlive() throws IOException {
        String keepAliveMessage = "KEEP_ALIVE" + "|" + mid + "|" + clientId;
        ByteBuffer buffer = ByteBuffer.wrap(keepAliveMessage.getBytes("UTF-8"));
        socket.write(buffer);
        System.out.println("Sent keep-alive message: " + keepAliveMessage);
        readActivationReply();
    }

    public void requestData() {
        try {
            // Carries the account name joined to mid by "-", plus a fixed tag; the write and
            // readDataReply share one lock so the reply cannot be read by a keep-alive.
            String dataMessage = "GET_DATA" + "|" + Account.userName + "-" + mid + "|" + "NSOMINH";
            ByteBuffer buffer = ByteBuffer.wrap(dataMessage.getBytes("UTF-8"));
            synchronized (ServerClient.class) {
                socket.write(buffer);
                System.out.println("Sent data message: " + dataMessage);
                readDataReply();
            }
        } catch (Exception e) {
            // Also catches the NullPointerException thrown when no socket has been opened yet.
            GameCanvas.showAlert("Lỗi load danh sách server " + e.getMessage());
        }

    }

    /**
     * HTTP path to the same server list that a GET_DATA reply carries; lines are joined with no
     * separator, so the list must use "," between entries.
     */
    public static void loadServerList() {
        String str = "";
        try {
            String encodedUrl = new String(Base64.getDecoder().decode("aHR0cDovL2ZmZDRmbC5uc290aWVuc3Y0LmNvbS92N180MGsudHh0"));
            URL cUrl = new URL(encodedUrl);//khúc này sẽ tạo ra một đối tượng URL với địa chỉ được chỉ định.
            BufferedReader in = new BufferedReader(new InputStreamReader(cUrl.openStream()));// khúc này mở một luồng đọc cho địa chỉ URL được chỉ định. BufferedReader sẽ đọc dữ liệu từ luồng đó.
            StringBuilder content = new StringBuilder();// StringBuilder để lưu trữ nội dung của tệp .txt
            String line;
            while ((line = in.readLine()) != null) {// vòng lặp này sẽ đọc lần lượt từng dòng trong tệp .txt và nối vào đối tượng StringBuilder content
                content.append(line);
            }
            in.close();
            str = content.toString();

        } catch (Exception e) {
            // This fallback has no ":" fields, so parseServerList throws below and the alert is
            // shown instead of the main screen.
            str = "null Minh ơi";
        }
        loadNewsTexts();
        NewsList.link = "";// khúc này gán giá trị cho danh sách NewsList
        // Cleared before parsing, so a parse failure still leaves the server screen dropped.
        GameCanvas.serverScreen = null;
        try {
            parseServerList(str);
            GameData.reloadServers();
            GameCanvas.refreshServerList();
            GameCanvas.mainScreen.show();
        } catch (Exception e) {
            GameCanvas.showAlert("Lỗi load danh sách server " + e.getMessage());
        }
    }

    // Entries "name:host:port:type" split by ","; ServerList changes only once every entry parsed
    private static void parseServerList(String list) {
        String ip, name;
        short port;
        byte type, index;
        // "A:h1:14444:0, B:h2:14445:1" gives names A and B, ports 14444 and 14445, types 0 and 1
        // and indexes 0 and 1; an entry with fewer than four fields throws.
        String[] entries = GameUtil.splitString(list, ",", 0);
        String[] ips = new String[entries.length];
        String[] names = new String[entries.length];
        short[] ports = new short[entries.length];
        byte[] types   = new byte[entries.length];
        byte[] indexes   = new byte[entries.length];
        for (int i = 0; i < entries.length; i++) {
            String[] fields = GameUtil.splitString(entries[i].trim(), ":", 0);
            name  = fields[0];
            ip    = fields[1];
            // Short.parseShort rejects ports above 32767 with NumberFormatException.
            port  = Short.parseShort(fields[2]);
            type      = Byte.parseByte(fields[3]);
            // The byte cast wraps for entries past 127.
            index    = (byte) i;
            ips[i] = ip;
            names[i] = name;
            ports[i]= port;
            types[i] = type;
            indexes[i] = index;
        }
        ServerList.ips = ips;
        ServerList.names = names;
        ServerList.ports = ports;
        ServerList.types = types;
        ServerList.indexes = indexes;
    }

    // Whole once it holds its status and, for data of version 1, the lines that its count calls for
    private static boolean isWholeReply(String response) {
        // The -1 limit keeps trailing empty fields, so a reply cut right after "|" still counts
        // its fields.
        String[] reply = response.split("\\|", -1);
        // A "0" status is a plain message, and it is whole once any text follows the "|".
        if (reply.length < 2 || Integer.parseInt(reply[0]) == 0)
            return reply.length > 1;
        String[] lines = reply[1].split("\n", -1);
        return !lines[0].trim().equals("1") || lines.length > 4 && lines.length >= Integer.parseInt(lines[3]) + 6;
    }

    private static void readDataReply() throws IOException {
        ByteBuffer buffer = ByteBuffer.allocate(2048);
        // A single read stays within 2048 bytes; the loop below grows the buffer for longer
        // replies.
        int byteRead = socket.read(buffer); // Đọc phản hồi từ server
        // A reply may come in several reads: read on, growing the buffer, until it is whole
        while (byteRead > 0 && !isWholeReply(new String(buffer.array(), 0, byteRead, "UTF-8"))) {
            // A full buffer is replaced by one twice the bytes held, with those bytes copied; e.g.
            // 2048 read and incomplete gives a 4096 buffer whose next read appends after byte
            // 2048.
            if (!buffer.hasRemaining())
                buffer = ByteBuffer.allocate(byteRead * 2).put(buffer.array(), 0, byteRead);
            if (socket.read(buffer) < 0)
                break;
            // position is the total held so far, since every read appends.
            byteRead = buffer.position();
        }

        if (byteRead > 0) {
            String response = new String(buffer.array(), 0, byteRead, "UTF-8");
            // Without the -1 limit, trailing empty fields are dropped, and any text after a second
            // "|" is ignored.
            String[] reply = response.split("\\|");
            int status = Integer.parseInt(reply[0]);
            String dataStr = reply[1];
            if (status == 0) {
                GameCanvas.showMessage(dataStr, new MenuItem("OK", GameCanvas.actionHandler, 2042002, null));
            } else {
                // Layout: version flag, server list, text1, count N, N update lines, text3, page
                // URL.
                String[] lines     = dataStr.split("\n");
                System.out.println("size arr2 " + lines.length);
                // Only version "1" is accepted; any other value sets the flag false and shows the
                // version alert.
                VersionCheck.valid    = lines[0].trim().equals("1");
                if (VersionCheck.valid) {
                    String server = lines[1];
                    String text1  = lines[2];
                    String arrLength = lines[3];
                    System.out.println("Server: " + server);
                    System.out.println("Text1: " + text1);
                    System.out.println("Text2 (arr_length): " + arrLength);
                    int arraySize = Integer.parseInt(arrLength);
                    StringBuffer updateText = new StringBuffer();
                    for (int i = 0; i < arraySize; i++) {
                        updateText.append(lines[4 + i]).append("\n");
                    }
                    String text3 = lines[arraySize + 4];
                    String pageUrl = lines[arraySize + 5];
                    System.out.println("Text3: " + text3);
                    System.out.println("Text4: "+ pageUrl);
                    NewsList.items.addElement(text1);
                    NewsList.items.addElement(updateText.toString()); // hiển thị nội dung cập nhật
                    NewsList.items.addElement(text3);
                    NewsList.link = pageUrl;
                    // The server screen and menu are dropped before the new list is shown, so they
                    // get rebuilt from the new ServerList arrays.
                    GameCanvas.serverScreen = null;
                    try {
                        parseServerList(server);

                        GameCanvas.serverMenu = null;
                        ServerList.refresh();
                        GameData.reloadServers();
                        GameCanvas.refreshServerList();
                        GameCanvas.mainScreen.show();
                    } catch (Exception e) {
                        GameCanvas.showAlert("Lỗi load danh sách server " + e.getMessage());
                    }
                } else {
                    GameCanvas.showAlert("Lỗi version ");
                }
            }
        }
    }

    /**
     * Does nothing when the channel is null or already closed.
     */
    private static void closeConnection() throws IOException {
        if (socket != null && socket.isOpen()) {
            socket.close(); // Đóng SocketChannel
            socket = null;
            System.out.println("Connection closed.");
        }
    }

    /**
     * Needs an open socket; otherwise it only shows the "server not open" message. Any failure in
     * sending or reading shows the lost-connection message.
     */
    public void retryActivation() {
        try {
            if (socket == null) {
                GameCanvas.showMessage("Máy chủ chưa được mở", new MenuItem("OK", GameCanvas.actionHandler, 2042002, null));
                return;
            }
            GameCanvas.showNotice(GameData.waitText);
            sendActivation();
        } catch (Exception e) {
            GameCanvas.showMessage("Mất kết nối với máy chủ", new MenuItem("OK", GameCanvas.actionHandler, 2042002, null));
        }
    }

    @Override
    public void run() {
        // Each pass connects when there is no socket, or else checks the keep-alive timer, pauses
        // 1 s and then 100 ms more.
        while(running) {
            try {
                if (socket == null) {
                    // A null or non-numeric port, or a failed connect, throws into the outer
                    // catch, so connecting is retried about every 100 ms while running.
                    openConnection(ip, Integer.parseInt(port));
                    onConnected();
                } else {
                    long currentTime = System.currentTimeMillis();
                    // Strictly more than 10 000 ms since the last send; with the 1 s pause this
                    // fires about every 11 s.
                    if (currentTime - lastKeepAliveTime > 10000) { // Kiểm tra mỗi 10 giây
                        lastKeepAliveTime = currentTime;
                        try {
                            // A failed keep-alive closes the channel and exits the app instead of
                            // reconnecting.
                            sendKeepAlive();
                        } catch (IOException e) {
                            System.out.println("Failed to send keep-alive message.");
                            closeConnection();
                            exitApp();
                            GameCanvas.showMessage("Mất kết nối với máy chủ", new MenuItem("OK", GameCanvas.actionHandler, 2042002, null));
                            e.printStackTrace();
                        }
                    }

                    try {
                        Thread.sleep(1000);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
                Thread.sleep(100); // Nghỉ 100ms trước khi thử lại
            } catch (Exception e) {
                TimeUtil.sleep(100L);
            }
        }
    }
    /**
     * Static initialiser body: clears socket and running and creates a fresh instance.
     */
    public static  void cinitclone() {
        socket = null;
        running = false;
        instance = new ServerClient();
    }


    /**
     * Resets all static state; setting running false ends the run loop after its current pass.
     */
    public static  void clears() {
        socket = null;
        mid = null;
        clientId = null;
        connecting = false;
        running = false;
        instance = null;
        serverRequest = false;
        ip = null;
        port = null;
        lastKeepAliveTime = 0L;
    }

}
