/*
 * Keeps one socket connection to a game server and talks to it in pipe-separated text messages.
 * connectToServer fetches the server address over HTTP, then starts a background thread whose run
 * loop opens the channel and sends a keep-alive about every ten seconds. activate sends an
 * activation message built from stored or derived client and device ids, and requestData asks for
 * data whose reply refills the news lines and the parallel arrays in ServerList. loadServerList
 * fills the same arrays from an HTTP text instead. All state is static and shared between the run
 * thread and callers; clears resets it.
 */
package app.game6;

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

// This class is used to connect to the server to GET DATA to update the game
public class ServerClient implements Runnable {
    /**
     * Either an open channel or null; run treats null as the cue to connect, and disconnect sets
     * it back to null so the loop reconnects.
     */
    private static SocketChannel channel;
    /**
     * Guards both the thread start in connectToServer and the run loop, so setting it false ends
     * the loop at its next check.
     */
    private static boolean running;
    private static String serverHost;
    private static String serverPort;
    private static String clientId;
    private static String deviceId;
    private static boolean ready;
    private static boolean waiting;
    /**
     * Milliseconds of the last keep-alive; it starts at 0, so run sends the first keep-alive on
     * its first pass with an open channel.
     */
    private static long lastKeepAlive;
    public static ServerClient instance;

    static {
        Static.regClass(20);
        // Runs once at class load, so instance exists before any caller reaches it.
        cinitclone();
    }

    public void connectToServer() {
        String s = fetchText(Graphics.serverInfoUrl);
        if (s == null || s.equals("")) {
            PointerState.showMessage("Không thể kết nối, xin kiểm tra lại GPRS/3G/Wifi.", new Button("OK", PointerState.dialogListener, 2042002, null));
        } else {
            String[] arr = s.split(":");
            serverHost = arr[0];
            serverPort = arr[1];
        }
        // A second call while running only updates host and port; the running thread picks them up
        // on its next connect.
        if (!running) {
            running = true;
            waiting = false;
            new Thread(this).start();
        }
    }

    /**
     * Returns the body as UTF-8 text only on a 200 response with a known length. Another status
     * code or an unknown length gives an empty string, and any exception gives null;
     * connectToServer treats both the same.
     */
    private static String fetchText(String s){
		try {HttpConnection conn = null;conn=(HttpConnection)lib.Connector.open(s);
		conn.setRequestMethod(HttpConnection.GET);
		conn.setRequestProperty("Content-Type", "text/plain");
		conn.setRequestProperty("Connection", "close");
		String text="";
		if(conn.getResponseCode()==HttpConnection.HTTP_OK) {
		InputStream is=null;is=conn.openInputStream();
		// HttpConnection reports -1 when the length is unknown, and the body is then left unread.
		int len = (int) conn.getLength();
		if (len != -1) {
		byte[] data = new byte[len];is.read(data, 0, len);
		text = new String(data, "UTF-8");}
		is.close();
		}conn.close();
		return text;}catch(Exception e){e.printStackTrace();return null;}	
	}

    /**
     * Builds a name-based UUID from OS name, architecture, user name and PROCESSOR_IDENTIFIER, so
     * the same machine and user give the same id. A missing variable adds the text "null" through
     * string concatenation.
     */
    public static String machineId() {
        String infoData = System.getProperty("os.name") + System.getProperty("os.arch") + System.getProperty("user.name") + System.getenv("PROCESSOR_IDENTIFIER");
        UUID uuid = UUID.nameUUIDFromBytes(infoData.getBytes());
        return uuid.toString();
    }

    /**
     * Decodes with the platform default charset and turns any failure into an empty string.
     */
    public static String readFile(String filePath) { try { byte[] bytes = Files.readAllBytes(Paths.get(filePath)); return new String(bytes); } catch (Exception e) { return ""; } }

    /**
     * On Linux it prefers the stored nj_data2 string, else machineId. On Windows and macOS it
     * reads device.txt from a per-user folder, creating the folder if needed, else returns a
     * random UUID. Any other OS, or an exception, gives null.
     */
    public static String readDeviceId() {
        String osName = System.getProperty("os.name").toLowerCase();
        try {
            if (osName.contains("linux")) { 
                if (GameData.loadString("nj_data2") != null) return GameData.loadString("nj_data2");
                else return machineId(); 
            }
            else if (osName.contains("windows")) {
                File file = new File(System.getProperty("user.home") + "\\AppData\\Local\\Microsoft\\Windows");
                if (!file.exists()) file.mkdirs();  
                String filePath = System.getProperty("user.home") + "\\AppData\\Local\\Microsoft\\Windows\\device.txt";
                if (new File(filePath).exists()) return readFile(filePath);
                else return UUID.randomUUID().toString();
            }
            else if (osName.indexOf("mac") != -1) {
                File file = new File(System.getProperty("user.home") + "/Library/Preferences/vng.zalo");
                if (!file.exists()) file.mkdirs();  
                String filePath = System.getProperty("user.home") + "/Library/Preferences/vng.zalo/device.txt";
                if (new File(filePath).exists()) return readFile(filePath);
                else return UUID.randomUUID().toString();
            }
        } catch (Exception e) { 
            e.printStackTrace();
        }
        return null;
    } 

    /**
     * Opens a blocking channel, so later reads wait until the server sends something.
     */
    private static void connect(String ip, int port) throws IOException {
        channel = SocketChannel.open(new InetSocketAddress(ip, port));
        channel.socket().setKeepAlive(true);
        System.out.println("Connected to server at " + ip + ":" + port);
    }

    /**
     * Takes the ids from the data_key record, which holds two writeUTF strings, client id first.
     * If the record is absent or unreadable, it derives them from machineId and the logged-in
     * user. It then sends "SEND_ACTIVE|client|device" and reads the reply on the same thread.
     */
    private static void sendActivation() throws IOException {
        byte[] stored = GameData.loadBytes("data_key");
        if (stored != null) {
            ByteArrayInputStream bais = new ByteArrayInputStream(stored);
            DataInputStream dis = new DataInputStream(bais);
            try { 
                // This order must match the writes in readActivationReply, or the two ids come
                // back swapped.
                clientId = dis.readUTF();
                deviceId = dis.readUTF();
                dis.close(); bais.close();
            } catch (Exception e) {   
                deviceId = machineId();
                clientId = PointerState.login.user.getId();
            }
        } else {   
            deviceId = machineId();
            clientId = PointerState.login.user.getId();
        } 
        String activationMessage = "SEND_ACTIVE|" + clientId + "|" + deviceId;
        ByteBuffer buffer = ByteBuffer.wrap(activationMessage.getBytes("UTF-8"));
        channel.write(buffer);
        System.out.println("Sent activation message: " + activationMessage);
        readActivationReply();
    }

    /**
     * Stops the UI, resources and input, and sets the quit flags with quitTime one second ahead.
     * It then sleeps two seconds before ending the midlet.
     */
    private static void exitApp() {
        PointerState.shutdown();
        ResourceLoader.release();
        ResourceLoader.clear();
        InputManager.getInstance().stop();
        GameData.quitState = 9999;
        GameData.quitTime = System.currentTimeMillis() + 1000;
        GameData.quitting = true;
        TimeUtil.sleep(2000);
        ServerList.midlet.notifyDestroyed();
    }

    /**
     * Does one read of at most 256 bytes. A result of -1 means the server closed the stream, which
     * disconnects and exits. Otherwise the reply is "status|message", so "0|Done" gives status "0"
     * and message "Done".
     */
    private static void readActivationReply() throws IOException {
        ByteBuffer responseBuffer = ByteBuffer.allocate(256);
        int bytesRead = channel.read(responseBuffer);
        System.out.println("byteRead " + bytesRead);
        if (bytesRead == -1) {   
            disconnect();
            exitApp();
            PointerState.showMessage("Mất kết nối với máy chủ", new Button("OK", PointerState.dialogListener, 2042002, null));
            return ;
        }
        if (bytesRead > 0) {
            String response = new String(responseBuffer.array(), 0, bytesRead, "UTF-8");
            System.out.println("Received response: " + response);
            // The trim removes a trailing newline before splitting, so it cannot end up in the
            // message.
            String[] parts = response.trim().split("\\|");
            String status = parts[0];       
            String message = parts[1];      
            // Status "0" saves both ids under data_key, so later activations reuse them instead of
            // deriving new ones.
            if (status.equals("0")) {
                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                DataOutputStream dos = new DataOutputStream(baos);
                dos.writeUTF(clientId);
                dos.writeUTF(deviceId);
                dos.flush();baos.flush();
                GameData.saveBytes("data_key", baos.toByteArray());
                PointerState.showMessage(message, new Button("OK", PointerState.dialogListener, 2024, null));
            } else {   
                PointerState.showMessage(message, new Button("OK", PointerState.dialogListener, 2042002, null));
            }
        } else {
            System.out.println("No response from server");
        }
    }

    private static void idle() { }

    /**
     * Each encoded link is Base64-decoded to a URL and read line by line. The text is joined with
     * newlines and trimmed into one NewsList entry. A failure adds a fallback message instead, so
     * each link adds one entry.
     */
    public static void loadRemoteTexts() {
        String[] links = { "aHR0cHM6Ly9mZmQ0ZmwubnNvdGllbnN2NC5jb20vdGV4dDEudHh0", "aHR0cHM6Ly9mZmQ0ZmwubnNvdGllbnN2NC5jb20vdGV4dDIudHh0", "aHR0cHM6Ly9mZmQ0ZmwubnNvdGllbnN2NC5jb20vdGV4dDMudHh0" };
        for (String link : links) {
            try {
                String url = new String(Base64.getDecoder().decode(link));
                URL u = new URL(url);
                BufferedReader reader = new BufferedReader(new InputStreamReader(u.openStream()));
                StringBuilder stringBuilder = new StringBuilder();String line;
                while ((line = reader.readLine()) != null) stringBuilder.append(line).append("\n");
                reader.close();
                NewsList.lines.addElement(stringBuilder.toString().trim());
            } catch (Exception e) {
                NewsList.lines.addElement("Không tải được nội dung từ link.");
            }
        }
    }

/**
 * The reply goes through readActivationReply, so a keep-alive answer with status "0" also re-saves
 * the ids and shows the message.
 */
private static void sendKeepAlive() throws IOException {
    String keepaliveMessage = "KEEP_ALIVE|" + clientId + "|" + deviceId;
    ByteBuffer buffer = ByteBuffer.wrap(keepaliveMessage.getBytes("UTF-8"));
    channel.write(buffer);
    System.out.println("Sent keep-alive message: " + keepaliveMessage);
    readActivationReply();
}

    /**
     * User "abc" with client id "42" sends "GET_DATA|abc-42|NSONAM". Any exception while sending
     * or parsing is swallowed here.
     */
    public void requestData() {
        try {
            String DataMessage = "GET_DATA|" + Account.userName + "-" + clientId + "|NSONAM";
            ByteBuffer buffer = ByteBuffer.wrap(DataMessage.getBytes("UTF-8"));
            channel.write(buffer);
            System.out.println("Sent data message: " + DataMessage);
            readDataReply();
        } catch (Exception e ) { }
    }

    public static void loadServerList() { 
        String lists = "";
        String encodedUrl = "";
        try {
            encodedUrl = "aHR0cDovL2ZmZDRmbC5uc290aWVuc3Y0LmNvbS92N180MGsudHh0"; 
            String url = new String(Base64.getDecoder().decode(encodedUrl));
            URL u = new URL(url);
            BufferedReader reader = new BufferedReader(new InputStreamReader(u.openStream()));
            StringBuilder content = new StringBuilder();String line;
            while ((line = reader.readLine()) != null) content.append(line);
            reader.close();
            lists = content.toString();
        } catch (Exception e) {
            // A failed fetch leaves this fixed text, which the parse below reports through
            // showError.
            lists = "null Nam ơi";
        }
        loadRemoteTexts();   
        NewsList.notice = ""; 
        PointerState.login = null;
        try {
            String[] entries = StringUtil.split(lists, ",");
            ServerList.names = new String[entries.length];
            ServerList.hosts = new String[entries.length];
            ServerList.ports = new short[entries.length];
            ServerList.types = new byte[entries.length];
            ServerList.indexes = new byte[entries.length];
            // All five arrays share one index per entry, and indexes keeps each entry's original
            // position.
            for (int i = 0; i < entries.length; i++) {
                String[] arr = StringUtil.split(entries[i].trim(), ":");
                ServerList.names[i] = arr[0];
                ServerList.hosts[i] = arr[1];
                // Short.parseShort limits ports to 32767; a larger port throws and the whole list
                // is reported as an error.
                ServerList.ports[i] = Short.parseShort(arr[2]);
                ServerList.types[i] = Byte.parseByte(arr[3]);
                ServerList.indexes[i] = (byte) i;
            }
            GameData.applyServerList();
            PointerState.reloadServerList();
            PointerState.loginScreen.update();
        } catch (Exception e) {
            PointerState.showError("Lỗi load danh sách server " + e.getMessage());
        }
    }

    // Whole once it holds its status and, for data of version 1, the lines that its count calls for
    private static boolean isWholeReply(String response) {
        // Limit -1 keeps trailing empty fields, so a pipe that has just arrived already yields two
        // fields.
        String[] reply = response.split("\\|", -1);
        // Status 0 carries only a message, and the reply counts as whole as soon as the pipe is
        // present.
        if (reply.length < 2 || Integer.parseInt(reply[0]) == 0)
            return reply.length > 1;
        String[] lines = reply[1].split("\n", -1);
        // The check lines.length > 4 makes sure the count in lines[3] exists before it is parsed.
        // For "1|1\nS\nt1\n2\na\nb\nt3\nt4" there are 8 lines and 2+6=8 are needed, so the reply
        // is whole.
        return !lines[0].trim().equals("1") || lines.length > 4 && lines.length >= Integer.parseInt(lines[3]) + 6;
    }

    private static void readDataReply() throws IOException {
        ByteBuffer responseBuffer = ByteBuffer.allocate(2048);
        int bytesRead = channel.read(responseBuffer);
        // A reply may come in several reads: read on, growing the buffer, until it is whole
        while (bytesRead > 0 && !isWholeReply(new String(responseBuffer.array(), 0, bytesRead, "UTF-8"))) {
            // When the buffer is full, it copies the bytes into a buffer twice the size with
            // position at the old end. For example, 2048 full bytes move into 4096 with position
            // 2048.
            if (!responseBuffer.hasRemaining())
                responseBuffer = ByteBuffer.allocate(bytesRead * 2).put(responseBuffer.array(), 0, bytesRead);
            // End of stream stops the loop, and whatever has arrived is parsed as it is.
            if (channel.read(responseBuffer) < 0)
                break;
            // Position is the total number of bytes collected so far across all reads.
            bytesRead = responseBuffer.position();
        }
        if (bytesRead > 0) {
            String response = new String(responseBuffer.array(), 0, bytesRead, "UTF-8");
            // The message is only the text between the first and second pipe.
            String[] parts = response.split("\\|");
            int status = Integer.parseInt(parts[0]);
            String message = parts[1];
            if (status == 0) {
                PointerState.showMessage(message, new Button("OK", PointerState.dialogListener, 2042002, null));
            } else {
                // The message lines hold a version flag, the server list, a text, a count N, N
                // lines, a third text and the notice.
                String[] arr2 = message.split("\n");
                System.out.println("size arr2 " + arr2.length);
                VersionCheck.valid = arr2[0].trim().equals("1");
                if (VersionCheck.valid) { 
                    String serverText  = arr2[1];
                    String Text1 = arr2[2];
                    String Text2 = arr2[3];
                    System.out.println("Server: " + serverText);
                    System.out.println("Text1: " + Text1);
                    System.out.println("Text2 (arr_length): " + Text2);
                    int arr_length = Integer.parseInt(Text2);
                    StringBuffer sbdtxt = new StringBuffer();
                    for (int i = 0; i < arr_length; i++) sbdtxt.append(arr2[4 + i]).append("\n");
                    // With N=2 the lines at 4 and 5 are joined, the third text is at index 6 and
                    // the notice at index 7.
                    String Text3 = arr2[arr_length + 4];
                    String Text4 = arr2[arr_length + 5];
                    System.out.println("Text3: " + Text3);
                    System.out.println("Text4: " + Text4);
                    // Adds three news entries: the first text, the N joined lines and the third
                    // text.
                    NewsList.lines.addElement(Text1); 
                    NewsList.lines.addElement(sbdtxt.toString());
                    NewsList.lines.addElement(Text3);
                    NewsList.notice = Text4; 
                    PointerState.login = null;
                    try {
                        String[] entries = StringUtil.split(serverText, ",");
                        ServerList.names = new String[entries.length];
                        ServerList.hosts = new String[entries.length];
                        ServerList.ports = new short[entries.length];
                        ServerList.types = new byte[entries.length];
                        ServerList.indexes = new byte[entries.length];
                        for (int i = 0; i < entries.length; i++) {
                            String[] serverParts = StringUtil.split(entries[i].trim(), ":");
                            ServerList.names[i] = serverParts[0];
                            ServerList.hosts[i] = serverParts[1];
                            ServerList.ports[i] = Short.parseShort(serverParts[2]);
                            ServerList.types[i] = Byte.parseByte(serverParts[3]);
                            ServerList.indexes[i] = (byte) i;
                        }
                        // Unlike loadServerList, this clears serverScreen and calls
                        // ServerList.rebuild before applying the list.
                        PointerState.serverScreen = null;
                        ServerList.rebuild();
                        GameData.applyServerList();
                        PointerState.reloadServerList();
                        PointerState.loginScreen.update();
                    } catch (Exception e) {
                        PointerState.showError("Lỗi load danh sách server " + e.getMessage());
                    }
                } else { 
                    PointerState.showError("Lỗi version ");
                }
            }
        }
    }

    /**
     * Does nothing if the channel is already null or closed; otherwise it closes the channel and
     * nulls it so run reconnects while running.
     */
    private static void disconnect() throws IOException {
        if (channel != null && channel.isOpen()) {
            channel.close();
            channel = null;
            System.out.println("Connection closed.");
        }
    }

    /**
     * Needs the channel that the run thread opened. It shows the waiting screen, then sends
     * activation, and any exception is swallowed.
     */
    public void activate() {
        try {
            if (channel == null) {
                PointerState.showMessage("Máy chủ chưa được mở", new Button("OK", PointerState.dialogListener, 2042002, null));
                return;
            } 
            PointerState.showWaiting(GameData.waitText);
            sendActivation();
        } catch (Exception e) {
        }
        
    }

    @Override
    public void run() {
        while (running) {
            try {
                if (channel == null) {
                    connect(serverHost, Integer.parseInt(serverPort));
                    idle();
                } else {
                    long now = System.currentTimeMillis();
                    // With lastKeepAlive at 0, the first check always passes and a keep-alive goes
                    // out at once.
                    if (now - lastKeepAlive > 10000) {
                        lastKeepAlive = now;
                        try {
                            sendKeepAlive();
                        } catch (IOException e) {
                            System.out.println("Failed to send keep-alive message.");
                            disconnect();
                            exitApp();
                            PointerState.showMessage("Mất kết nối với máy chủ", new Button("OK", PointerState.dialogListener, 2042002, null));                                                      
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
                try { Thread.sleep(1000); } catch (InterruptedException ie) { }
            }
        }
    }

    /**
     * Leaves host, port and ids untouched, so it resets only the channel, the running flag and
     * instance.
     */
    public static void cinitclone() {
        channel = null;
        running = false;
        instance = new ServerClient();
    }

    /**
     * Clearing running ends the run loop at its next check. The address and ids are cleared too,
     * so connectToServer and activation must run again before the client can reconnect.
     */
    public static void clears() {
        channel = null;
        clientId = null;
        deviceId = null;
        ready = false;
        running = false;
        instance = null;
        waiting = false;
        serverHost = null;
        serverPort = null;
        lastKeepAlive = 0;
    }
}
