/*
 * Talks to an activation server. connectToServer reads a host:port text over HTTP and starts one
 * background thread, guarded by running. That thread opens a SocketChannel and, about every ten
 * seconds, sends a KEEP_ALIVE line and reads the reply. Requests are pipe-separated UTF-8 lines
 * and replies start with a status field. Activation, keep-alive and data requests share the socket
 * and lock on the class, so a request and its reply are not interleaved with another. Other static
 * helpers build device ids, fetch notice texts and parse comma-separated server lists into the
 * GameMidlet arrays.
 */
package app.game3;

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

  // SocketChannel cho NIO
  private static SocketChannel socket;

  // Các trường và thành viên
  private static String userId;
  /**
   * Filled by sendActivation and reused by every keep-alive and data request.
   */
  private static String deviceId;
  private static boolean isReady;
  private static boolean running;
  public static ServerClient instance;
  private static boolean connectPending;
  private static String host;
  private static String port;
  /**
   * Starting at 0 makes the first pass after connecting send a keep-alive at once.
   */
  private static long lastKeepAliveTime;

  public void connectToServer() {
    String url = GameGraphics.serverAddressUrl;

    String rs = fetchText(url);
    // On an empty or failed fetch a dialog is shown and host and port keep their old values, but
    // the thread below is still started.
    if (rs == null || rs.equals("")) {
      MainCanvas.showDialog("Không thể kết nối, xin kiểm tra lại GPRS/3G/Wifi.", new MenuItem("OK", MainCanvas.defaultListener, 2042002, null));
    } else {
      // The first two colon-separated fields become host and port.
      String[] arr = rs.split(":");
      host = arr[0];
      port = arr[1];
    }

    // running guarantees that only one connection thread is started.
    if (!running) {
      running = true;
      connectPending = false;
      new Thread(this).start();
    }
  }

  private static String fetchText(String url) {
    String text = null;
    try {
      HttpConnection conn = (HttpConnection) Connector.open(url);
      conn.setRequestMethod("GET");
      conn.setRequestProperty("Content-Type", "text/plain");
      conn.setRequestProperty("Connection", "close");
      text = "";
      // Returns null on an exception, an empty string for a non-200 status or an unknown length,
      // and otherwise the body decoded as UTF-8 from one read.
      if (conn.getResponseCode() == 200) {
        InputStream is = conn.openInputStream();
        int len = (int) conn.getLength();
        if (len != -1) {
          byte[] data = new byte[len];
          is.read(data, 0, len);
          text = new String(data, "UTF-8");
        }
        is.close();
      }
      conn.close();
    } catch (Exception e) {
      e.printStackTrace();
      text = null;
    }
    return text;
  }


  /**
   * Gives the same name-based UUID for the same OS name, architecture, user name and processor
   * variable; a missing variable is appended as the text null.
   */
  public static String generateMachineId() {
    String machineInfo = System.getProperty("os.name") +
        System.getProperty("os.arch") +
        System.getProperty("user.name") +
        System.getenv("PROCESSOR_IDENTIFIER");

    return UUID.nameUUIDFromBytes(machineInfo.getBytes()).toString();
  }



  /**
   * Uses the default charset and returns an empty string on any error.
   */
  public static String readFile(String filePath) {
    try {
      byte[] encodedBytes = Files.readAllBytes(Paths.get(filePath));
      return new String(encodedBytes);
    } catch (Exception e) {
      return "";
    }
  }

  public static String loadDeviceId() {
    // Linux uses the stored nj_data2 string or the machine id. Windows and macOS read device.txt
    // from a fixed folder under the user's home, creating the folder first, or return a fresh
    // random UUID that is not saved here. Other systems, or an exception, give null.
    String os = System.getProperty("os.name").toLowerCase();
    try {
      if (os.contains("linux")) {
        if (GameData.loadString("nj_data2") != null) {
          return GameData.loadString("nj_data2");
        }
        return generateMachineId();
      } else if (os.contains("windows")) {
        File dir = new File(System.getProperty("user.home") + "\\AppData\\Local\\Microsoft\\Windows");
        if (!dir.exists()) {
          dir.mkdirs();
        }
        String deviceFilePath = System.getProperty("user.home") + "\\AppData\\Local\\Microsoft\\Windows\\device.txt";
        File deviceFile = new File(deviceFilePath);

        if (deviceFile.exists()) {
          return readFile(deviceFilePath);
        } else {
          return UUID.randomUUID().toString();
        }
      } else if (os.indexOf("mac") != -1) {
        File dir = new File(System.getProperty("user.home") + "/Library/Preferences/vng.zalo");
        if (!dir.exists()) {
          dir.mkdirs();
        }
        String deviceFilePath = System.getProperty("user.home") + "/Library/Preferences/vng.zalo/device.txt";
        File deviceFile = new File(deviceFilePath);

        if (deviceFile.exists()) {
          return readFile(deviceFilePath);
        } else {
          return UUID.randomUUID().toString();
        }
      }
    } catch (Exception e) {
      e.printStackTrace();
    }
    return null;
  }

  private static void openSocket(String ip, int port) throws IOException {
    // A blocking connect; the keep-alive socket option is then turned on.
    socket = SocketChannel.open(new InetSocketAddress(ip, port));
    socket.socket().setKeepAlive(true);
    System.out.println("Connected to server at " + ip + ":" + port);
  }


  private static synchronized void sendActivation() throws IOException {
    // The data_key record holds two writeUTF strings, user then device, as readResponse writes
    // them. If it is absent or unreadable, the machine id and the login username are used.
    byte[] data = GameData.loadData("data_key");
    if (data != null) {
      ByteArrayInputStream bais = new ByteArrayInputStream(data);
      DataInputStream dis = new DataInputStream(bais);
      try {
        userId = dis.readUTF();
        deviceId = dis.readUTF();
        dis.close();
        bais.close();
      } catch (Exception e) {
        deviceId = generateMachineId();
        userId = MainCanvas.loginForm.usernameField.getText();
      }
    } else {
      deviceId = generateMachineId();
      userId = MainCanvas.loginForm.usernameField.getText();
    }
    // The reply is read inside the same class lock, so the keep-alive thread cannot take it.
    String message = "SEND_ACTIVE|" + userId + "|" + deviceId;

    ByteBuffer buffer = ByteBuffer.wrap(message.getBytes("UTF-8"));
    socket.write(buffer);
    System.out.println("Sent activation message: " + message);

    readResponse();
  }
  private static void quitGame() {
    // Releases resources and marks the exit, then waits two seconds before destroying the midlet.
    MainCanvas.cleanup();
    ResourceCache.clearImages();
    ResourceCache.clearData();
    Session.getInstance().close();
    GameData.exitState = 9999;
    GameData.exitTime = System.currentTimeMillis() + 1000;
    GameData.exiting = true;
    TimeUtil.sleep(2000);
    GameMidlet.instance.notifyDestroyed();
  }
  private static void readResponse() throws IOException {
    // A single read of at most 256 bytes; -1 means the server closed the socket, which ends the
    // game.
    ByteBuffer responseBuffer = ByteBuffer.allocate(256);
    int bytesRead = socket.read(responseBuffer);
    System.out.println("byteRead " +bytesRead);
    if (bytesRead == -1) {
      closeSocket();
      quitGame();
      MainCanvas.showDialog("Mất kết nối với máy chủ", new MenuItem("OK", MainCanvas.defaultListener, 2042002, null));
      return;
    }
    if (bytesRead > 0) {
      String response = new String(responseBuffer.array(), 0, bytesRead, "UTF-8");
      System.out.println("Received response: " + response);

      // Tách phản hồi thành tập hợp
      String[] parts = response.trim().split("\\|");
      String status = parts[0];
      String dataString = parts[1];



      // Status 0 counts as success here. The ids are saved to data_key for the next activation,
      // and the dialog's OK uses command 2024 instead of 2042002.
      if (status.equals("0")) {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        DataOutputStream dos = new DataOutputStream(baos);
        dos.writeUTF(userId);
        dos.writeUTF(deviceId);
        dos.flush();
        baos.flush();
        GameData.saveData("data_key", baos.toByteArray());
        MainCanvas.showDialog(dataString, new MenuItem("OK", MainCanvas.defaultListener, 2024, null));
      } else {
        MainCanvas.showDialog(dataString, new MenuItem("OK", MainCanvas.defaultListener, 2042002, null));
      }
    } else {
      System.out.println("No response from server");
    }
  }



  private static void onConnectedHook() {
    // Không làm gì sau khi kết nối.
  }


  public static void loadNotices() {
    // Each address is Base64-decoded and fetched. Every entry adds exactly one notice, either the
    // trimmed text or a fallback message, so three notices are always appended.
    String[] urls = {
        "aHR0cHM6Ly9mZmQ0ZmwubnNvdGllbnN2NC5jb20vdGV4dDEudHh0",
        "aHR0cHM6Ly9mZmQ0ZmwubnNvdGllbnN2NC5jb20vdGV4dDIudHh0",
        "aHR0cHM6Ly9mZmQ0ZmwubnNvdGllbnN2NC5jb20vdGV4dDMudHh0"
    };

    for (String encodedUrl : urls) {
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
        NoticeBoard.notices.addElement(content.toString().trim());

      } catch (Exception e) {
        NoticeBoard.notices.addElement("Không tải được nội dung từ link.");
      }
    }
  }

  private static synchronized void sendKeepAlive() throws IOException {
    // Uses the ids from the last activation; the class lock keeps it from interleaving with the
    // other requests.
    String message = "KEEP_ALIVE|" + userId + "|" + deviceId;
    ByteBuffer buffer = ByteBuffer.wrap(message.getBytes("UTF-8"));
    socket.write(buffer);
    System.out.println("Sent keep-alive message: " + message);
    readResponse();
  }

  public void sendDataRequest() {

    synchronized (ServerClient.class) {
    try {
      // Sends the client version joined to the user id; any exception is swallowed, so nothing is
      // shown on failure.
      String message = "GET_DATA|" + ClientInfo.version + "-" + userId + "|NSOKHOA";
      ByteBuffer buffer = ByteBuffer.wrap(message.getBytes("UTF-8"));
      socket.write(buffer);
      System.out.println("Sent data message: " + message);
      readDataResponse();
    } catch (Exception ex) {

    }
    }
  }
  public static void loadServerConfig() {

    String jsonContent = "";
    try {
      // The Base64 address is decoded and read as one line of name:host:port:flag entries
      // separated by commas.
      String encodedUrl = "aHR0cDovL2ZmZDRmbC5uc290aWVuc3Y0LmNvbS92N180MGsudHh0";
      String url = new String(Base64.getDecoder().decode(encodedUrl));
      URL url2 = new URL(url);
      BufferedReader reader = new BufferedReader(new InputStreamReader(url2.openStream()));
      StringBuilder content = new StringBuilder();

      String line;
      while ((line = reader.readLine()) != null) {
        content.append(line);
      }

      reader.close();
      jsonContent = content.toString();
    } catch (Exception e) {
      // The fallback text has no colons, so parsing fails at the host field and the error dialog
      // appears.
      jsonContent = "null Khoa ơi";
    }
    loadNotices();
    NoticeBoard.extraText = "";
    MainCanvas.loginForm = null;

    try {
      String[] entries = StringUtil.split(jsonContent, ",");
      GameMidlet.serverNames = new String[entries.length];
      GameMidlet.serverHosts = new String[entries.length];
      GameMidlet.serverPorts = new short[entries.length];
      GameMidlet.serverFlags = new byte[entries.length];
      GameMidlet.serverIds = new byte[entries.length];

      for (int i = 0; i < entries.length; ++i) {
        String[] serverData = StringUtil.split(entries[i].trim(), ":");
        GameMidlet.serverNames[i] = serverData[0];
        GameMidlet.serverHosts[i] = serverData[1];
        GameMidlet.serverPorts[i] = Short.parseShort(serverData[2]);
        GameMidlet.serverFlags[i] = Byte.parseByte(serverData[3]);
        // Each server's id is its position in the list, e.g. the third entry gets 2.
        GameMidlet.serverIds[i] = (byte) i;
      }

      GameData.saveSettings();
      MainCanvas.resetServerSelection();
      MainCanvas.serverScreen.show();
    } catch (Exception e) {
      MainCanvas.showError("Lỗi load danh sách server " + e.getMessage());
    }

  }

  // Whole once it holds its status and, for data of version 1, the lines that its count calls for
  private static boolean isWholeReply(String response) {
    // The -1 limit keeps trailing empty fields. For 1|1\nS\nT\n2\na\nb\nc\nd there are 8 lines and
    // a count of 2, so at least 8 are needed and the reply is whole. A status-0 reply is whole
    // once a pipe has arrived.
    String[] reply = response.split("\\|", -1);
    if (reply.length < 2 || Integer.parseInt(reply[0]) == 0)
      return reply.length > 1;
    String[] lines = reply[1].split("\n", -1);
    return !lines[0].trim().equals("1") || lines.length > 4 && lines.length >= Integer.parseInt(lines[3]) + 6;
  }

  private static void readDataResponse() throws IOException {
    // Starts at 2048 bytes. A full buffer is replaced by one twice the bytes read with the data
    // copied in, and end of stream stops the loop.
    ByteBuffer responseBuffer = ByteBuffer.allocate(2048);
    int bytesRead = socket.read(responseBuffer);
    // A reply may come in several reads: read on, growing the buffer, until it is whole
    while (bytesRead > 0 && !isWholeReply(new String(responseBuffer.array(), 0, bytesRead, "UTF-8"))) {
      if (!responseBuffer.hasRemaining())
        responseBuffer = ByteBuffer.allocate(bytesRead * 2).put(responseBuffer.array(), 0, bytesRead);
      if (socket.read(responseBuffer) < 0)
        break;
      bytesRead = responseBuffer.position();
    }
    if (bytesRead > 0) {
      String response = new String(responseBuffer.array(), 0, bytesRead, "UTF-8");
      // Tách phản hồi thành tập hợp
      String[] parts = response.split("\\|");
      // Status 0 is an error here. Otherwise the data lines are: version flag, server list, first
      // text, a count n, n lines, a third text and an extra text.
      int status = Integer.parseInt(parts[0]);
      String dataString = parts[1];
      if (status == 0) {
        MainCanvas.showDialog(dataString, new MenuItem("OK", MainCanvas.defaultListener, 2042002, null));
      } else {
        String[] arr2 = dataString.split("\n");
        System.out.println("size arr2 "+arr2.length);
        VersionCheck.ok = arr2[0].trim().equals("1");
        if (!VersionCheck.ok) {
          MainCanvas.showError("Lỗi version ");
        } else {
          String arr_server = arr2[1];
          String text1 = arr2[2];
          String arr_length = arr2[3];
          System.out.println("Server: " + arr_server);
          System.out.println("Text1: " + text1);
          System.out.println("Text2 (arr_length): " + arr_length);
          int arrayLength = Integer.parseInt(arr_length);
          StringBuffer arrayContent = new StringBuffer();
          // The n lines after the count are joined with newlines into a single notice.
          for (int i = 0; i < arrayLength; i++) {
            String arr3 = arr2[4 + i];
            arrayContent.append(arr3).append("\n");
          }
          String text3 =arr2[4+arrayLength];
          String text4 =arr2[5+arrayLength];
          System.out.println("Text3: " + text3);
          System.out.println("Text4: " + text4);
          NoticeBoard.notices.addElement(text1);
          NoticeBoard.notices.addElement(arrayContent.toString());
          NoticeBoard.notices.addElement(text3);
          NoticeBoard.extraText = text4;
          MainCanvas.loginForm = null;

          try {
            String[] entries = StringUtil.split(arr_server, ",");
            GameMidlet.serverNames = new String[entries.length];
            GameMidlet.serverHosts = new String[entries.length];
            GameMidlet.serverPorts = new short[entries.length];
            GameMidlet.serverFlags = new byte[entries.length];
            GameMidlet.serverIds = new byte[entries.length];

            for (int i = 0; i < entries.length; ++i) {
              String[] serverData = StringUtil.split(entries[i].trim(), ":");
              GameMidlet.serverNames[i] = serverData[0];
              GameMidlet.serverHosts[i] = serverData[1];
              GameMidlet.serverPorts[i] = Short.parseShort(serverData[2]);
              GameMidlet.serverFlags[i] = Byte.parseByte(serverData[3]);
              GameMidlet.serverIds[i] = (byte) i;
            }

            // Cleared before refreshServers so the server menu is built again from the new arrays.
            MainCanvas.serverMenu = null;
            GameMidlet.refreshServers();
            GameData.saveSettings();
            MainCanvas.resetServerSelection();
            MainCanvas.serverScreen.show();
          } catch (Exception e) {
            MainCanvas.showError("Lỗi load danh sách server " + e.getMessage());
          }
        }

      }
    }
  }


  private static void closeSocket() throws IOException {
    if (socket != null && socket.isOpen()) {
      socket.close();
      // Nulling the socket lets startActivation and the run loop see that there is no connection.
      socket = null;
      System.out.println("Connection closed.");
    }
  }

  public void startActivation() {
    try {
      // Activation is refused until the background thread has opened the socket.
      if(socket == null) {
        MainCanvas.showDialog("Máy chủ chưa được mở",new MenuItem("OK", MainCanvas.defaultListener, 2042002, null));
        return;
      }
      MainCanvas.showWaiting(GameData.waitText);
      sendActivation();
    } catch (Exception e) {
      MainCanvas.showDialog("Mất kết nối với máy chủ", new MenuItem("OK", MainCanvas.defaultListener, 2042002, null));
    }
  }


  @Override
  public void run() {
    // With no socket, each pass tries to connect, and a failed connect is retried after about 100
    // ms. Once connected, each pass sleeps about 1.1 seconds and sends a keep-alive after more
    // than 10 seconds.
    while (running) {
      try {
        if (socket == null) {
          openSocket(host, Integer.parseInt(port));
          onConnectedHook();
        } else {
          long currentTime = System.currentTimeMillis();
          if (currentTime - lastKeepAliveTime > 10000) {
            lastKeepAliveTime = currentTime;
            try {
              sendKeepAlive();
            } catch (IOException e) {
              System.out.println("Failed to send keep-alive message.");
              closeSocket();
              quitGame();
              MainCanvas.showDialog("Mất kết nối với máy chủ",new MenuItem("OK", MainCanvas.defaultListener, 2042002, null));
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
        TimeUtil.sleep(100);
        ;;
      }
    }
  }
  public static void cinitclone() {
    // Resets the connection state and makes a new instance; the static initializer runs this after
    // registering the class as 20.
    socket = null;
    running = false;
    ServerClient.instance = new ServerClient();
  }
  public static void clears() {
    socket = null;
    userId = null;
    deviceId = null;
    isReady = false;
    running = false;
    instance = null;
    connectPending = false;
    host = null;
    port = null;
    lastKeepAliveTime = 0;
  }

  static {
    Static.regClass(20);cinitclone();
  }
}
