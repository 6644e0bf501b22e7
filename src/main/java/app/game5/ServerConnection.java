/*
 * Connects the game client to a server over a plain TCP socket and drives activation, keep-alive
 * and data requests with pipe-separated text messages. startClient fetches a "host:port" string
 * over HTTP and starts a background thread. That thread's run loop opens the socket and then sends
 * a keep-alive roughly every ten seconds. activate and requestData are called from other threads
 * and share the same static channel, user id and device id. sendActivation, sendKeepAlive and
 * requestData all lock on the class, so a request and its blocking read never interleave with
 * another on the channel. Server list text, whether fetched by loadServerList or carried in a
 * GET_DATA reply, is parsed into the parallel ServerList arrays before the server screen is shown.
 */
package app.game5;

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
     * Shared by the run thread and caller threads; null means not connected, and run opens a new
     * socket on its next pass whenever it finds null here.
     */
    private static SocketChannel channel;
    /**
     * Set by sendActivation and reused in every KEEP_ALIVE and GET_DATA message, so it is null
     * until an activation has run.
     */
    private static String userId;
    private static String deviceId;
    private static boolean initialized;
    private static boolean running;
    public static ServerConnection instance;
    private static boolean paused;
    private static String host;
    private static String port;
    /**
     * Time in milliseconds of the last keep-alive; starting at 0 makes the first pass after
     * connecting send one at once.
     */
    private static long lastKeepAlive;
    static {
        Static.regClass(20);
        cinitclone();
    }

    public void startClient() {
        String response = httpGet(Graphics.configUrl);
        if (response == null || response.equals("")) {
            GameCanvas.showDialog("Không thể kết nối, xin kiểm tra lại GPRS/3G/Wifi.", new MenuItem("OK", GameCanvas.commandHandler, 2042002, (Object)null));
            return;
        } else {
            String [] arr = response.split(":");
            host = arr[0];
            port = arr[1];
        }   
        // The running flag lets only one loop thread start; a later call only refreshes host and
        // port, which the thread reads the next time it connects.
        if (!running) {
            running = true;
            paused = false;
            new Thread(this).start();
        }
    }
    /**
     * Returns the UTF-8 body on HTTP 200, an empty string for any other status, and null when
     * opening or reading throws.
     */
    private static String httpGet(String urlStr) {
        try {
            HttpConnection conn = (HttpConnection) Connector.open(urlStr);
            conn.setRequestMethod(HttpConnection.GET);
            conn.setRequestProperty("Content-Type", "text/plain");
            conn.setRequestProperty("Connection", "close");

            int responseCode = conn.getResponseCode();
            String body = "";

            if (responseCode == HttpConnection.HTTP_OK) {
                InputStream is = conn.openInputStream();
                // getLength is -1 when the server gives no length; then the body is read byte by
                // byte until end of stream.
                int length = (int) conn.getLength();
                if (length != -1) {
                    byte data[] = new byte[length];
                    // readFully blocks until exactly length bytes arrive.
                    new DataInputStream(is).readFully(data, 0, length);
                    body = new String(data, "UTF-8");
                } else {
                    ByteArrayOutputStream bos = new ByteArrayOutputStream();
                    int b;
                    while ((b = is.read()) != -1) bos.write(b);
                    body = new String(bos.toByteArray(), "UTF-8");
                }
                is.close();
            }

            conn.close();
            return body;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * A name-based UUID hashes the concatenated properties, so the same OS, architecture, user and
     * processor give the same id on every run. A missing environment variable is appended as the
     * text "null".
     */
    public static String getMachineId() {

        String identifier =
            System.getProperty("os.name") +
            System.getProperty("os.arch") +
            System.getProperty("user.name") +
            System.getenv("PROCESSOR_IDENTIFIER");

        return UUID.nameUUIDFromBytes(identifier.getBytes()).toString();
    }

    /**
     * Decodes with the platform default charset; any failure, such as a missing file, returns an
     * empty string.
     */
    public static String readFile(final String path) {
        try {
            final byte[] bytes = Files.readAllBytes(Paths.get(path));
            return new String(bytes);
        } catch (final Exception e) {
            return "";
        }
    }

    /**
     * Picks the id source by OS name. Linux uses the stored value or the machine id. Windows and
     * macOS read a device.txt file or else return a new random UUID. Any other OS, or any
     * exception, gives null.
     */
    public static String getDeviceId() {
        String os = System.getProperty("os.name").toLowerCase();

        try {
            if (os.contains("linux")) {
                // The stored value is looked up twice, once for the null check and once to return
                // it.
                if(DataStore.loadString("nj_data2") != null) return DataStore.loadString("nj_data2");
                else return getMachineId();
            }
            if (os.contains("windows")) {
                final File dir = new File(System.getProperty("user.home") + "\\AppData\\Local\\Microsoft\\Windows");

                if (!dir.exists()) {
                    dir.mkdirs();
                }

                final String deviceIdFile = System.getProperty("user.home") + "\\AppData\\Local\\Microsoft\\Windows\\device.txt";

                if (new File(deviceIdFile).exists()) {
                    return readFile(deviceIdFile);
                } else {
                    return UUID.randomUUID().toString();
                }
            }

            // Reached only when the name contains neither "linux" nor "windows"; any name without
            // "mac" ends here with null.
            if (os.indexOf("mac") == -1) {
                return null;
            }

            // On macOS the id file sits in a folder under the user's Library/Preferences, which is
            // created if absent.
            final File dir = new File(System.getProperty("user.home") + "/Library/Preferences/vng.zalo");

            if (!dir.exists()) {
                dir.mkdirs();
            }

            final String deviceIdFile = System.getProperty("user.home") + "/Library/Preferences/vng.zalo/device.txt";

            if (new File(deviceIdFile).exists()) {
                return readFile(deviceIdFile);
            } else {
                return UUID.randomUUID().toString();
            }
        } catch (final Exception e) {
            e.printStackTrace();
            return null; // Trả về null nếu không tìm thấy thông tin hoặc gặp lỗi
        }
    }

    /**
     * Opens a blocking channel, so this call waits until the connection succeeds or throws.
     */
    private static void connectSocket(String host, int port) throws IOException {
        channel = SocketChannel.open(new InetSocketAddress(host, port));
        channel.socket().setKeepAlive(true);
        System.out.println("Connected to server at " + host + ":" + port);
    }
    /**
     * The data_key record holds two writeUTF strings, user id then device id, in the format
     * readResponse saves. When the record is missing or unreadable, the ids fall back to the
     * machine id and the login form's username, so loginForm must be set in that case. With user
     * "abc" the message is "SEND_ACTIVE|abc|<device id>", and the method then blocks in
     * readResponse.
     */
    private static synchronized void sendActivation() throws IOException  {
        byte[] data = DataStore.loadBytes("data_key");
        if (data != null) {
            ByteArrayInputStream bais = new ByteArrayInputStream(data);
            DataInputStream dis = new DataInputStream(bais);
            try {
                userId = dis.readUTF();
                deviceId = dis.readUTF();
                dis.close();
                bais.close();
            } catch (Exception e) {
                deviceId = getMachineId();
                userId = GameCanvas.loginForm.usernameField.getValue();
            }

        } else {
            deviceId = getMachineId();
            userId = GameCanvas.loginForm.usernameField.getValue();
        }

        String str = "SEND_ACTIVE|" + userId + "|" + deviceId;
        ByteBuffer buffer = ByteBuffer.wrap(str.getBytes("UTF-8"));
        channel.write(buffer);
        System.out.println("Sent activation message: " + str);

        // Wait for response indefinitely
        readResponse();
    }

    /**
     * Frees canvas, images, data and input, then marks the quit state. The two-second sleep comes
     * before notifyDestroyed so the quit flags are set first.
     */
    private static void exitApp() {
        GameCanvas.cleanUp();
        ResourceLoader.freeImages();
        ResourceLoader.freeData();
        InputManager.getInstance().stop();
        DataStore.quitState = 9999;
        DataStore.quitTime = System.currentTimeMillis() + 1000;
        DataStore.isQuitting = true;
        TimeUtil.sleep(2000);
        ServerList.midlet.notifyDestroyed();
    }

    /**
     * Does one read of at most 256 bytes and expects "status|message". End of stream (-1) closes
     * the socket, shuts the app down and shows a lost-connection dialog.
     */
    private static void readResponse() throws IOException {
        ByteBuffer buffer = ByteBuffer.allocate(256);
        int byteRead = channel.read(buffer);
        System.out.println("byteRead " + byteRead);
        if (byteRead == -1) {
            closeSocket();
            exitApp();
            GameCanvas.showDialog("Mất kết nối với máy chủ", new MenuItem("OK", GameCanvas.commandHandler, 2042002,
                    (Object)null));
            return;
        }
        if (byteRead > 0) {
            String line = new String(buffer.array(), 0, byteRead, "UTF-8");
            System.out.println("Received response: " + line);
            // Trimming drops trailing newlines before the split. For "0|Done\n" this gives arr =
            // {"0", "Done"}.
            final String[] arr = line.trim().split("\\|");
            final String res = arr[0];
            final String str = arr[1];
            // Status "0" saves the current ids to data_key and shows the message with command
            // 2024. Any other status shows it with 2042002. Keep-alive replies come through here
            // as well, so a "0" reply to them also rewrites data_key.
            if (res.equals("0")) {
                final ByteArrayOutputStream baos = new ByteArrayOutputStream();
                final DataOutputStream dos = new DataOutputStream(baos);
                dos.writeUTF(userId);
                dos.writeUTF(deviceId);
                dos.flush();
                baos.flush();
                DataStore.saveBytes("data_key", baos.toByteArray());
                GameCanvas.showDialog(str, new MenuItem("OK", GameCanvas.commandHandler, 2024, (Object)null));
            } else GameCanvas.showDialog(str, new MenuItem("OK", GameCanvas.commandHandler, 2042002, (Object)null));
        } else {
            System.out.println("No response from server");
        }
    }

    // Nothing to do after the socket is opened.
    private static void onConnected() {
    }

    /**
     * Decodes each Base64 entry into a URL, reads the whole body joined by newlines and trims it.
     * One news entry is added per URL, with the fallback text when that URL fails, so each call
     * adds exactly three entries.
     */
    public static void loadNewsFromUrls() {
        String[] urls = {
            "aHR0cHM6Ly9mZmQ0ZmwubnNvdGllbnN2NC5jb20vdGV4dDEudHh0",
            "aHR0cHM6Ly9mZmQ0ZmwubnNvdGllbnN2NC5jb20vdGV4dDIudHh0",
            "aHR0cHM6Ly9mZmQ0ZmwubnNvdGllbnN2NC5jb20vdGV4dDMudHh0"
        };

        for (String data : urls) {
            try {
                byte[] decodedBytes = Base64.getDecoder().decode(data);
                String link = new String(decodedBytes);
                URL url = new URL(link);
                BufferedReader reader = new BufferedReader(new InputStreamReader(url.openStream()));

                StringBuilder content = new StringBuilder();
                String line;

                while ((line = reader.readLine()) != null) {
                    content.append(line).append("\n");
                }

                reader.close();
                NewsStore.news.addElement(content.toString().trim());
            } catch (Exception e) {
                NewsStore.news.addElement("Không tải được nội dung từ link.");
            }
        }
    }
    /**
     * Sends "KEEP_ALIVE|user|device" and then waits in readResponse, so the loop thread stays
     * blocked until the server answers or closes.
     */
    private static synchronized void sendKeepAlive() throws IOException {
        String str = "KEEP_ALIVE|" + userId + "|" + deviceId;
        ByteBuffer buffer = ByteBuffer.wrap(str.getBytes("UTF-8"));
        channel.write(buffer);
        System.out.println("Sent keep-alive message: " + str);
        readResponse();
    }

    /**
     * Builds "GET_DATA|<account>-<user id>|NSOLAM" and reads the reply under the class lock.
     * Exceptions, including a null channel, are swallowed, so a failure shows nothing to the user.
     */
    public void requestData() {
        synchronized (ServerConnection.class) {
        try {
            String str = "GET_DATA|" + Account.accountName + "-" + userId + "|NSOLAM";
            ByteBuffer buffer = ByteBuffer.wrap(str.getBytes("UTF-8"));
            channel.write(buffer);
            System.out.println("Sent data message: " + str);

            // Wait for response indefinitely
            readDataResponse();
        } catch(Exception e) {}
        }
    }
    /**
     * Joins the fetched lines with no separator and falls back to a fixed placeholder string on
     * failure. It then loads news, clears the notice and login form, and parses the list.
     */
    public static void loadServerList() {
        String temp = "";
        try {
            String decodedBytes = new String(Base64.getDecoder().decode("aHR0cDovL2ZmZDRmbC5uc290aWVuc3Y0LmNvbS92N180MGsudHh0"));
            URL url = new URL(decodedBytes);
            BufferedReader reader = new BufferedReader(new InputStreamReader(url.openStream()));

            StringBuilder content = new StringBuilder();
            String line;

            while ((line = reader.readLine()) != null) {
                content.append(line);
            }

            reader.close();
            temp = content.toString();
        } catch (Exception e) {
            temp = "null Lâm ơi";
        }
        loadNewsFromUrls();
        String serverString = temp;
        NewsStore.notice = "";
        GameCanvas.loginForm = null;
        int i2 = 0;
        String [] loadingParts, splitEachServer;
        try {
            loadingParts = StringUtils.split(serverString, ",");
            ServerList.serverNames = new String[loadingParts.length];
            ServerList.serverHosts = new String[loadingParts.length];
            ServerList.serverPorts = new short[loadingParts.length];
            ServerList.serverFlags = new byte[loadingParts.length];
            ServerList.serverIds = new byte[loadingParts.length];
            for (i2 = 0; i2 < loadingParts.length; ++i2) {
                splitEachServer = StringUtils.split(loadingParts[i2].trim(),":");
                ServerList.serverNames[i2] = splitEachServer[0];
                ServerList.serverHosts[i2] = splitEachServer[1];
                ServerList.serverPorts[i2] = Short.parseShort(splitEachServer[2]);
                ServerList.serverFlags[i2] = Byte.parseByte(splitEachServer[3]);
                ServerList.serverIds[i2] = (byte)i2;
            }
            DataStore.refreshConfig();
            GameCanvas.onServerListLoaded();
            GameCanvas.serverScreen.switchToMe();
        } catch (Exception e) {
            GameCanvas.showError("Lỗi load danh sách server " + e.getMessage());
        }
    }
    // Whole once it holds its status and, for data of version 1, the lines that its count calls for
    private static boolean isWholeReply(String response) {
        // The -1 limit keeps trailing empty pieces, so a reply ending in a newline still counts
        // that last empty line.
        String[] reply = response.split("\\|", -1);
        if (reply.length < 2 || Integer.parseInt(reply[0]) == 0)
            return reply.length > 1;
        String[] lines = reply[1].split("\n", -1);
        // Example for a version-1 reply whose count line says 2: flag, servers, text, count, two
        // news lines, text and notice make 8 lines, which meets 2 + 6. A flag other than "1" makes
        // the reply whole at once.
        return !lines[0].trim().equals("1") || lines.length > 4 && lines.length >= Integer.parseInt(lines[3]) + 6;
    }

    /**
     * Accumulates reads until isWholeReply accepts the text or the stream ends, then parses
     * "status|body".
     */
    private static void readDataResponse() throws IOException {
        ByteBuffer buffer = ByteBuffer.allocate(2048);
        int byteRead = channel.read(buffer);
        // A reply may come in several reads: read on, growing the buffer, until it is whole
        while (byteRead > 0 && !isWholeReply(new String(buffer.array(), 0, byteRead, "UTF-8"))) {
            if (!buffer.hasRemaining())
                buffer = ByteBuffer.allocate(byteRead * 2).put(buffer.array(), 0, byteRead);
            if (channel.read(buffer) < 0)
                break;
            // The position is the total held so far, which keeps byteRead a running total rather
            // than the size of the last read.
            byteRead = buffer.position();
        }

        if (byteRead > 0) {
            String line = new String(buffer.array(), 0, byteRead, "UTF-8");
            // Without a limit, only the text between the first and second "|" becomes the message.
            final String[] arr = line.split("\\|");
            int result = Integer.parseInt(arr[0]);
            String str = arr[1];
            if (result == 0) {
                GameCanvas.showDialog(str, new MenuItem("OK", GameCanvas.commandHandler, 2042002, (Object)null));
            } else {
                // Tách phản hồi từ service
                String[] arr2 = str.split("\n");
                System.out.println("size arr2 " + arr2.length);
                VersionCheck.isValid = arr2[0].trim().equals("1");
                if(VersionCheck.isValid) {
                    String text3 = arr2[1];
                    String text4 = arr2[2];
                    String arrayLength = arr2[3];
                    
                    System.out.println("Server: " + text3);
                    System.out.println("Text1: " + text4);
                    System.out.println("Text2 (arr_length): " + arrayLength);

                    int length = Integer.parseInt(arrayLength);
                    StringBuffer newsBuffer = new StringBuffer();
                    
                    for (int i = 0; i < length; i++) {
                        newsBuffer.append(arr2[4 + i]).append("\n");
                    }

                    String text5 = arr2[4 + length];
                    String serverInfo = arr2[5 + length];
                    System.out.println("Text3: " + text5);
                    System.out.println("Text4: " + serverInfo);
                        // Adds three news entries in order: the first text, the N news lines
                        // joined with newlines, then the second text.
                        NewsStore.news.addElement(text4);
                        NewsStore.news.addElement(newsBuffer.toString());
                        NewsStore.news.addElement(text5);
                    NewsStore.notice = serverInfo;
                    GameCanvas.loginForm = null;
                    int i2 = 0;
                    try {
                        String[] serverParts = StringUtils.split(text3, ",");
                        ServerList.serverNames = new String[serverParts.length];
                        ServerList.serverHosts = new String[serverParts.length];
                        ServerList.serverPorts = new short[serverParts.length];
                        ServerList.serverFlags = new byte[serverParts.length];
                        ServerList.serverIds = new byte[serverParts.length];
                        for (i2 = 0; i2 < serverParts.length; ++i2) {
                            String[] serverFields = StringUtils.split(serverParts[i2].trim(),":");
                            ServerList.serverNames[i2] = serverFields[0];
                            ServerList.serverHosts[i2] = serverFields[1];
                            ServerList.serverPorts[i2] = Short.parseShort(serverFields[2]);
                            ServerList.serverFlags[i2] = Byte.parseByte(serverFields[3]);
                            ServerList.serverIds[i2] = (byte)i2;
                        }
                        // The cache is cleared and ServerList reloaded before the config refresh
                        // and the screen switch, so the new arrays are the ones shown.
                        GameCanvas.serverListCache = null;
                        ServerList.reload();
                        DataStore.refreshConfig();
                        GameCanvas.onServerListLoaded();
                        GameCanvas.serverScreen.switchToMe();
                    } catch (Exception e) {
                        GameCanvas.showError("Lỗi load danh sách server " + e.getMessage());
                    }
                } else GameCanvas.showError("Lỗi version ");
            }
        }
    }

    /**
     * Nulling the channel after closing lets run open a new socket on its next pass while running
     * is still true.
     */
    private static void closeSocket() throws IOException {
        if (channel != null && channel.isOpen()) {
            channel.close();
            channel = null;
            System.out.println("Connection closed.");
        }
    }

    /**
     * Needs the socket opened by the run thread; until then it only shows the not-open dialog.
     * Otherwise it shows the waiting screen and blocks in sendActivation, and any failure shows
     * the connection-error dialog.
     */
    public void activate() {
        try {
            if(channel == null) {
                GameCanvas.showDialog("Máy chủ chưa được mở", new MenuItem("OK", GameCanvas.commandHandler, 2042002,
                 (Object)null));
                return;
            }
            GameCanvas.showWaiting(DataStore.connectingText);
            sendActivation();
        } catch(Exception e) {
            e.printStackTrace();
            GameCanvas.showDialog("Không thể kết nối, xin kiểm tra lại GPRS/3G/Wifi.", new MenuItem("OK", GameCanvas.commandHandler, 2042002, (Object)null));
        }
    }

    /**
     * Loops while running is true. When there is no channel it connects using the host and port
     * from startClient. When a channel exists it sends a keep-alive once more than 10000 ms have
     * passed. Each pass sleeps about 1.1 s while connected and 100 ms otherwise.
     */
    @Override
    public void run() {
        while (running) {
            try {
                if (channel == null) {
                    connectSocket(host, Integer.parseInt(port));
                    onConnected();
                } else {
                    long now = System.currentTimeMillis();
                    if (now - lastKeepAlive > 10000L) { // Check every 10 seconds
                        lastKeepAlive = now;
                        try {
                            // A keep-alive that fails with IOException closes the socket and shuts
                            // the app down.
                            sendKeepAlive();
                        } catch (IOException e) {
                            System.out.println("Failed to send keep-alive message.");
                            closeSocket();
                            exitApp();
                            GameCanvas.showDialog("Mất kết nối với máy chủ", new MenuItem("OK", GameCanvas.commandHandler, 2042002,
                            (Object)null));
                            e.printStackTrace();
                        }
                    }
                    try {
                        Thread.sleep(1000); // Wait for 1 second before checking again
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
                Thread.sleep(100); // Wait 100 millisecond before checking for connections
            } catch (Exception e) {
                e.printStackTrace();
                try {
                    Thread.sleep(1000);
                } catch (InterruptedException ie) {
                }
            }
        }
    }

    /**
     * Resets the channel and running flag and creates a fresh instance.
     */
    public static void cinitclone() {
        channel = null;
        running = false;
        instance = new ServerConnection();
    }

    /**
     * Resets every static field to its default, including instance, which stays null until
     * cinitclone runs again.
     */
    public static void clears() {
        channel = null;
        userId = null;
        deviceId = null;
        initialized = false;
        running = false;
        instance = null;
        paused = false;
        host = null;
        port = null;
        lastKeepAlive = 0L;
    }
}
