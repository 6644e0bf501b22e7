/*
 * Reads a "host:port" line from a config URL, then runs a background thread that keeps one socket
 * to that server and sends a keep-alive every ten seconds. Requests are text in the form
 * command|user|device, and replies are status|text. An accepted activation reply stores the user
 * id and device id under "data_key". A GET_DATA reply carries a version flag, a server list and
 * panel texts, which fill ServerList and TextPanel. The socket and ids are static, shared by the
 * thread and by calls from the UI, and a lost connection shuts the app down.
 */
package ui;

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
     * Null until run connects. closeConnection resets it, which makes the next run pass connect
     * again.
     */
    private static SocketChannel socket;
    private static String userId;
    private static String deviceId;
    private static boolean paused;
    private static boolean running;
    public static ServerConnection instance;
    private static boolean reconnecting;
    private static String host;
    private static String port;
    /**
     * Starts at 0, so the first keep-alive goes out on the first pass that has a socket.
     */
    private static long lastKeepAlive;

    static {
        Static.regClass(20);
        cinitclone();
    }
    
    public void start14() {
    String s;
    // A failed or empty config fetch shows an alert and leaves host and port as they were.
    if ((s = httpGet(Graphics.configUrl)) == null || s.equals("")) {
      GameCanvas.showAlert("Không thể kết nối, xin kiểm tra lại GPRS/3G/Wifi.", new MenuItem("OK", GameCanvas.handler, 2042002, null));
    } else {
      String[] arrayOfString;
      // The reply must hold a colon, or reading index 1 throws out of this method.
      host = (arrayOfString = s.split(":"))[0];
      port = arrayOfString[1];
    } 
    // running stops a second thread from being started.
    if (!running) {
      running = true;
      reconnecting = false;
      (new Thread(this)).start();
    } 
  }
  
  /**
   * Returns the UTF-8 body only on status 200 with a known length. Any other status or an unknown
   * length gives an empty string, and an exception gives null.
   */
  private static String httpGet(String paramString) {
    try {
      HttpConnection httpConnection;
      (httpConnection = (HttpConnection)Connector.open(paramString)).setRequestMethod("GET");
      httpConnection.setRequestProperty("Content-Type", "text/plain");
      httpConnection.setRequestProperty("Connection", "close");
      String str = "";
    if (httpConnection.getResponseCode() == 200) {
        InputStream stream = httpConnection.openInputStream();
        int i = (int)httpConnection.getLength();
        if (i != -1) {
          byte[] arrayOfByte;
          stream.read(arrayOfByte = new byte[i], 0, i);
          str = new String(arrayOfByte, "UTF-8");
        } 
        stream.close();
      } 
    httpConnection.close();
      return str;
    } catch (Exception exception) {
      exception.printStackTrace();
      return null;
    } 
  }

  /**
   * Builds a name-based UUID from OS name, architecture, user name and processor variable. The
   * same inputs give the same id, and a missing variable joins in as "null".
   */
  public static String generateDeviceId() {
    String key = System.getProperty("os.name");
    String value = System.getProperty("os.arch");
    String user = System.getProperty("user.name");
    String value1 = System.getenv("PROCESSOR_IDENTIFIER");

    String combinedString = key + value + user + value1;

    UUID hwIdHash = UUID.nameUUIDFromBytes(combinedString.getBytes());
    return hwIdHash.toString();
  }
  /**
   * Uses the platform default charset and returns an empty string on any failure.
   */
  public static String readFile(String filePath) {
        try {

            // Đọc toàn bộ nội dung của tệp
            byte[] fileBytes = Files.readAllBytes(Paths.get(filePath));

            // Chuyển byte array thành chuỗi
            return new String(fileBytes);
        } catch (Exception e) {
            return "";
        }
  }
  
  /**
   * Linux returns the stored "nj_data2" value or a generated id. Windows and macOS read device.txt
   * from a per-user folder, creating the folder if needed, or else make a random UUID that is not
   * written here. Other systems get null.
   */
  public static String loadDeviceId() {
    String deviceId;
    String osName = System.getProperty("os.name").toLowerCase();
    try {
      if(osName.contains("linux")){
        if (GameData.loadString("nj_data2") != null) {
          return GameData.loadString("nj_data2");
        }
        return generateDeviceId();
      }else{
        if (osName.contains("windows")) {
        File filePath = new File(System.getProperty("user.home") + "\\AppData\\Local\\Microsoft\\Windows");
        // Kiểm tra xem thư mục đã tồn tại hay chưa
        if (!filePath.exists()) {
            // Tạo thư mục mới
            filePath.mkdirs();
        }

        File file = new File(System.getProperty("user.home") + "\\AppData\\Local\\Microsoft\\Windows\\device.txt");

        if (file.exists()) {
            String filePath2 = System.getProperty("user.home") + "\\AppData\\Local\\Microsoft\\Windows\\device.txt";
            deviceId = readFile(filePath2);
          }else{
            deviceId = UUID.randomUUID().toString();
          }
        }else{
          if (osName.indexOf("mac") == -1) {
            return null;
          }
          File filePath = new File(System.getProperty("user.home") + "/Library/Preferences/vng.zalo");

          if (!filePath.exists()) {
            filePath.mkdirs();
          }

          File file = new File(System.getProperty("user.home") + "/Library/Preferences/vng.zalo/device.txt");

          if (file.exists()) {
            String filePath2 = System.getProperty("user.home") + "/Library/Preferences/vng.zalo/device.txt";
            deviceId = readFile(filePath2);
          }else{
            deviceId = UUID.randomUUID().toString();
          }
        }
    }
    return deviceId;
    } catch (Exception exception) {
      exception.printStackTrace();
      return null;
    } 
  }

  private static void connect(String host, int port) throws IOException {
    socket = SocketChannel.open(new InetSocketAddress(host, port));
    socket.socket().setKeepAlive(true);
    System.out.println("Connected to server at " + host + ":" + port);
}

/**
 * "data_key" holds the user id and device id as two writeUTF strings. If it is missing or
 * unreadable, a fresh device id and the login username are used instead.
 */
private static void sendActivation() throws IOException {
    byte[] value = GameData.loadBytes("data_key");
    if (value == null) {
        deviceId = generateDeviceId();
        userId = GameCanvas.loginScreen.usernameField.getText();
    } else {
        try {
            ByteArrayInputStream bais = new ByteArrayInputStream(value);
            DataInputStream dis = new DataInputStream(bais);
            userId = dis.readUTF();
            deviceId = dis.readUTF();
            dis.close();
            bais.close();
        } catch (Exception e) {
            
            deviceId = generateDeviceId();
            userId = GameCanvas.loginScreen.usernameField.getText();
        }
    }

    String request = "SEND_ACTIVE" + "|" + userId + "|" + deviceId;
    ByteBuffer buffer = ByteBuffer.wrap(request.getBytes("UTF-8"));
    socket.write(buffer);
    System.out.println("Sent activation message: " + request);
    // Blocks until the server replies.
    readResponse();
}

    /**
     * Stops the game and audio, clears the inventory, marks a pending exit, waits two seconds and
     * then destroys the MIDlet.
     */
    private static void quitApp() {
        GameCanvas.shutdown();
        Audio.stopMusic();

        Audio.stopSounds();

        Inventory.getInstance().clear();

		GameData.pendingAction = 9999;
		GameData.pendingTime = System.currentTimeMillis() + 1000;
		GameData.exitPending = true;
		ThreadUtil.sleep(2000L);
        ServerList.midlet.notifyDestroyed();
	}
private static void readResponse() throws IOException {
    // One read of up to 256 bytes. -1 means the server closed, so the connection is closed and the
    // app quits.
    ByteBuffer buffer = ByteBuffer.allocate(256);
    int byteRead = socket.read(buffer);
    System.out.println("byteRead "+ byteRead);
    if (byteRead == -1 ) {
        closeConnection();
        quitApp();
        GameCanvas.showAlert("Mất kết nối với máy chủ", new MenuItem("OK", GameCanvas.handler, 2042002, null));
        return;
    }
    if (byteRead > 0) {
        String response = new String(buffer.array(), 0, byteRead, "UTF-8");
        System.out.println("Received response: " + response);
        // The reply must contain a pipe, or parts[1] throws. For example, "0|Done" stores the ids
        // and shows "Done" with command 2024, and any other status shows its text with 2042002.
        String[] parts = response.trim().split("\\|");
        
        String text1 = parts[0];
        String text2 = parts[1];
        
        if (text1.equals("0")) {
          ByteArrayOutputStream baos = new ByteArrayOutputStream();
          DataOutputStream dos = new DataOutputStream(baos);
          dos.writeUTF(userId);
          dos.writeUTF(deviceId);
          dos.flush();
          baos.flush();
          GameData.saveBytes("data_key", baos.toByteArray());

          GameCanvas.showAlert(text2, new MenuItem("OK", GameCanvas.handler, 2024, null));
        } else {
            GameCanvas.showAlert(text2, new MenuItem("OK", GameCanvas.handler, 2042002, null));
        }
    } else {
        System.out.println("No response from server");
    }
}

    private static void onIdle() {
        
    }

    /**
     * Each of the three encoded addresses is decoded and fetched. Every one adds exactly one entry
     * to TextPanel.texts: the trimmed body or a fixed failure message.
     */
    public static void loadTextFromUrls() {
       String[] encodedUrls;
        for (String encodedUrl : (encodedUrls = new String[]{"aHR0cHM6Ly9mZmQ0ZmwubnNvdGllbnN2NC5jb20vdGV4dDEudHh0", "aHR0cHM6Ly9mZmQ0ZmwubnNvdGllbnN2NC5jb20vdGV4dDIudHh0", "aHR0cHM6Ly9mZmQ0ZmwubnNvdGllbnN2NC5jb20vdGV4dDMudHh0"})) {
            try {
              // Giải mã từ Base64 sang chuỗi
              String url = new String(Base64.getDecoder().decode(encodedUrl));
              URL urlObj = new URL(url);
              BufferedReader in = new BufferedReader(new InputStreamReader(urlObj.openStream()));
              String inputLine;
              StringBuilder content = new StringBuilder();

              while ((inputLine = in.readLine()) != null) {
                content.append(inputLine).append("\n");
              }
              in.close();
            
              TextPanel.texts.addElement(content.toString().trim());
            } catch (Exception e) {
              TextPanel.texts.addElement("Không tải được nội dung từ link.");
            }
    }
  }
    /**
     * The reply goes through readResponse, so it is handled like an activation reply, alert
     * included.
     */
    private static void sendKeepAlive() throws IOException {
    String request = "KEEP_ALIVE" + "|" + userId + "|" + deviceId;
    ByteBuffer buffer = ByteBuffer.wrap(request.getBytes("UTF-8"));
    socket.write(buffer);
    System.out.println("Sent keep-alive message: " + request);
    readResponse();
  }

  public void requestData() {
    try {
      // Sends the player name joined to the user id by a dash, plus a fixed tag; any failure is
      // silently dropped.
      String request = "GET_DATA" + "|" + Session.playerName + "-" + userId + "|" + "GAMEKHOA";
      ByteBuffer buffer = ByteBuffer.wrap(request.getBytes("UTF-8"));
      socket.write(buffer);
      System.out.println("Sent data message: " + request);
      readDataResponse();
    } catch (Exception exception) {}
  }

/**
 * Fetches the server list and joins its lines with no separator. On failure it uses a fixed text
 * that then fails to parse, leading to showError.
 */
public static void loadServerList() {
    String encodedServerList = "";
    String decodedServerList;
    try {
        String encodedUrl = "aHR0cDovL2ZmZDRmbC5uc290aWVuc3Y0LmNvbS92N180MGsudHh0";
        String decodedUrl = new String(Base64.getDecoder().decode(encodedUrl));
        URL urlObj = new URL(decodedUrl);
        
        // Đọc dữ liệu từ URL bằng BufferedReader
        BufferedReader in = new BufferedReader(new InputStreamReader(urlObj.openStream()));
        String inputLine;
        StringBuilder content = new StringBuilder();
        
        // Đọc nội dung từ file từ xa line by line và nối chúng
        while ((inputLine = in.readLine()) != null) {
            content.append(inputLine);
        }
        in.close();
        
        decodedServerList = content.toString();
    } catch (Exception ignored) {
        decodedServerList = "null Khoa ơi";
    }

    loadTextFromUrls();

    TextPanel.notice = "";
    GameCanvas.loginScreen = null;

    try {
        // Entries are comma-separated name:host:port:type; each gets its list position as a byte
        // index.
        String[] serverList = StringUtil.split(decodedServerList, ",");
        ServerList.names = new String[serverList.length];
        ServerList.hosts = new String[serverList.length];
        ServerList.ports = new short[serverList.length];
        ServerList.types = new byte[serverList.length];
        ServerList.indices = new byte[serverList.length];

        for (int i = 0; i < serverList.length; i++) {
            String[] serverInfo = StringUtil.split(serverList[i].trim(), ":");
            ServerList.names[i] = serverInfo[0];
            ServerList.hosts[i] = serverInfo[1];

            ServerList.ports[i] = Short.parseShort(serverInfo[2]);
            ServerList.types[i] = Byte.parseByte(serverInfo[3]);
            ServerList.indices[i] = (byte) i;
        }
        GameData.saveServerList();
        GameCanvas.onServerListLoaded();
        GameCanvas.serverScreen.switchToMe();
    } catch (Exception e) {
        GameCanvas.showError("Lỗi load danh sách server " + e.getMessage());
    }
}
    // Whole once it holds its status and, for data of version 1, the lines that its count calls for
    private static boolean isWholeReply(String response) {
        // A limit of -1 keeps trailing empty fields. A status that is not a number makes parseInt
        // throw.
        String[] reply = response.split("\\|", -1);
        if (reply.length < 2 || Integer.parseInt(reply[0]) == 0)
            return reply.length > 1;
        String[] lines = reply[1].split("\n", -1);
        // For example, "1|srv\nt1\n2\na\nb\nt3\nt4" splits into 8 lines, which is more than 4 and
        // at least 2 + 6, so the reply counts as whole.
        return !lines[0].trim().equals("1") || lines.length > 4 && lines.length >= Integer.parseInt(lines[3]) + 6;
    }

    private static void readDataResponse() throws IOException {
        ByteBuffer buffer = ByteBuffer.allocate(2048);
        int byteRead = socket.read(buffer);
        // A reply may come in several reads: read on, growing the buffer, until it is whole
        while (byteRead > 0 && !isWholeReply(new String(buffer.array(), 0, byteRead, "UTF-8"))) {
            if (!buffer.hasRemaining())
                buffer = ByteBuffer.allocate(byteRead * 2).put(buffer.array(), 0, byteRead);
            // End of stream stops the loop, and what has arrived is parsed as it is.
            if (socket.read(buffer) < 0)
                break;
            byteRead = buffer.position();
        }
        
        if (byteRead > 0) {
        String msg = new String(buffer.array(), 0, byteRead, "UTF-8");
        String[] response = msg.split("\\|");
        // Status 0 shows the text as an alert. Otherwise the lines are: version flag, server list,
        // text1, count n, n body lines, text3 and then the notice.
        int hasMsg = Integer.parseInt(response[0]);
        String text2 = response[1];

        if (hasMsg == 0) {
            GameCanvas.showAlert(text2,new MenuItem("OK", GameCanvas.handler, 2042002, null));
        }else{
          String[] arr2 = text2.split("\n");
          System.out.println("size arr2 "+ arr2.length);
          VersionCheck.versionOk = arr2[0].trim().equals("1");
          if (VersionCheck.versionOk) {
            String serverString = arr2[1];
            String text1 = arr2[2];
            String arrLengthStr = arr2[3];

            System.out.println("Server: " + serverString);
            System.out.println("Text1: " + text1);
            System.out.println("Text2 (arr_length): " + arrLengthStr);
        
            int arrLength = Integer.parseInt(arrLengthStr);

            StringBuffer textBuilder = new StringBuffer();
            for (int i = 0; i < arrLength; i++) {
                String line = arr2[4 + i]; // Bắt đầu từ index 4
                textBuilder.append(line).append("\n");
            }

            // Tiếp theo sau textBuilder
            int startIndex = 4 + arrLength; // Bắt đầu sau các dòng text
            String text3 = arr2[startIndex]; // Lấy text3
            String text4 = arr2[startIndex + 1]; // Lấy text4


            System.out.println("Text3: " + text3);
            System.out.println("Text4: " + text4);

            TextPanel.texts.addElement(text1);
            TextPanel.texts.addElement(textBuilder.toString());
            TextPanel.texts.addElement(text3);
            TextPanel.notice = text4;
            GameCanvas.loginScreen = null;
          try {
            String[] serverList = StringUtil.split(serverString, ",");
            ServerList.names = new String[serverList.length];
            ServerList.hosts = new String[serverList.length];
            ServerList.ports = new short[serverList.length];
            ServerList.types = new byte[serverList.length];
            ServerList.indices = new byte[serverList.length];
        
            for (int i = 0; i < serverList.length; i++) {
                String[] serverInfo = StringUtil.split(serverList[i].trim(), ":");
                ServerList.names[i] = serverInfo[0];
                ServerList.hosts[i] = serverInfo[1];
        
                ServerList.ports[i] = Short.parseShort(serverInfo[2]);
                ServerList.types[i] = Byte.parseByte(serverInfo[3]);
                ServerList.indices[i] = (byte) i;
            }
            // The server menu is dropped and the list refreshed before it is saved and the server
            // screen is shown.
            GameCanvas.serverMenu = null;
            ServerList.refresh();
            GameData.saveServerList();
            GameCanvas.onServerListLoaded();
            GameCanvas.serverScreen.switchToMe();
          } catch (Exception e) {
            GameCanvas.showError("Lỗi load danh sách server " + e.getMessage());
        }
          } else {
          // Any version flag other than "1" stops here.
          GameCanvas.showError("Lỗi version ");
        }
        }
      }
    }

    private static void closeConnection() throws IOException {
    // Only closes an open socket; nulling it lets run connect again.
    if (socket != null && socket.isOpen()) {
        socket.close();
        socket = null; // Đặt lại socket
        System.out.println("Connection closed.");
    }
    }
    public void activate() {
        try {
            // Activation needs the socket the thread opened; it shows the waiting screen first.
            if (socket == null) {
                GameCanvas.showAlert("Máy chủ chưa được mở", new MenuItem("OK", GameCanvas.handler, 2042002, null));
                return;
            }
            GameCanvas.showWaiting(GameData.waitText);
            sendActivation();
        } catch (Exception exception) {
        }
    } 
    @Override
    public void run() {
        // Each pass connects when there is no socket, or sends a keep-alive if more than 10000 ms
        // have passed, then sleeps. A failed connect falls through to the catch and is retried
        // after 100 ms.
        while (running) {
            try {
                if (socket == null) {
                    connect(host, Integer.parseInt(port));
                    onIdle();
                } else {
                    // Gửi keep-alive message mỗi 10 giây
                    long currentTime = System.currentTimeMillis();
                    if (currentTime - lastKeepAlive > 10000) { // 10000ms = 10 giây
                        lastKeepAlive = currentTime;
                        try {
                            sendKeepAlive();
                        } catch (IOException e) {
                            System.out.println("Failed to send keep-alive message.");
                            closeConnection();
                            quitApp();
                            GameCanvas.showAlert("Mất kết nối với máy chủ", new MenuItem("OK", GameCanvas.handler, 2042002, null));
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
            } catch (Exception exception) {
                ThreadUtil.sleep(100L);
            } 
        } 
    }

    /**
     * Run from the static block: no socket, thread not running, and a fresh shared instance.
     */
    public static void cinitclone() {
    socket = null;
    running = false;
    instance = new ServerConnection();
}

    /**
     * Resets every field, including instance, so a new ServerConnection is needed before start14
     * can be called again.
     */
    public static void clears() {
    socket = null;
    userId = null;
    deviceId = null;
    paused = false;
    running = false;
    instance = null;
    reconnecting = false;
    host = null;
    port = null;
    lastKeepAlive = 0;
}
}
