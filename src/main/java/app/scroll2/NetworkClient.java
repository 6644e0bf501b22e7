/*
 * Connects a game client to an activation server over a plain TCP socket and exchanges
 * pipe-separated text messages with it. startConnection fetches "host:port" over HTTP, then starts
 * a background thread whose run loop opens the socket and, once connected, sends a keep-alive
 * about every ten seconds. startActivation and requestData write on that same static channel
 * outside the loop. Replies are split into status and message: a successful activation stores the
 * session and device ids in the "data_key" record, and a data reply rebuilds the ServerList arrays
 * and NewsList items before showing the main screen. All state is static, so initStatics and
 * clearStatics reset it between sessions.
 */
package app.scroll2;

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

public class NetworkClient implements Runnable{
   /**
    * Shared by the run loop and the public request methods; null means not connected, and run
    * reconnects on its next pass whenever it finds null here.
    */
   private static SocketChannel socketChannel;
    private static String sessionId;
    private static String deviceId;
    private static  boolean debug = false;
    /**
     * Keeps startConnection from starting a second thread; only initStatics and clearStatics set
     * it back to false, and the loop exits only then.
     */
    private static boolean running = false;
    public static NetworkClient instance;
    private static boolean connected = false;
   private static String ip;
   private static String port;
   /**
    * Starting at 0 makes the first loop pass after connecting send a keep-alive at once, since any
    * current time minus 0 exceeds ten seconds.
    */
   private static long lastTimeSend = 0;

   static {
       Static.regClass(20);
       // Runs at class load, so instance exists before any caller uses it.
       initStatics();
   }

   /**
    * Reads the host and port for the run loop from the config URL, then starts the loop thread if
    * it is not already running.
    */
   public void startConnection()  {
       String m = httpGet(GameGraphics.serverUrl);
       // the config URL answers with "host:port"
       if(m == null || m.equals(""))
       {
           PointerState.showAlert("Kh\u00f4ng th\u1ec3 k\u1ebft n\u1ed1i, xin ki\u1ec3m tra l\u1ea1i GPRS/3G/Wifi.", new UiButton("OK", PointerState.dialogListener,2042002, null));
       }else{
           String[] ipp = m.split(":");
           ip = ipp[0];
           port= ipp[1];
       }
        // The address is stored before this check, so a repeat call still updates ip and port,
        // which the running loop reads on its next connect.
        if (running) return;
        running = true;
        connected= false;
        new Thread(this).start();

    }
   
     /**
      * Returns "" for a non-200 status or an unknown length and null on any exception, so callers
      * must treat both as failure.
      */
     private static String httpGet(String url_) {
        try {
            HttpConnection httpConnection = null;
            InputStream is = null;
            byte[] serverData = null;
            int rc;
            httpConnection = (HttpConnection) Connector.open(url_);
            httpConnection.setRequestMethod("GET");
            httpConnection.setRequestProperty("Content-Type", "text/plain");
            httpConnection.setRequestProperty("Connection", "close");
            String result = "";
            rc = httpConnection.getResponseCode();
            if (rc == 200) {
                is = httpConnection.openInputStream();
                // getLength gives -1 without a Content-Length header; then the body is not read
                // and result stays "". A single read call fills serverData.
                int len = (int) httpConnection.getLength();
                if (len != -1) {
                    serverData = new byte[len];
                    is.read(serverData, 0, len);
                    result = new String(serverData, "UTF-8");
                }
                is.close();
            }
            httpConnection.close();
            return result;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }
     /**
      * Builds a name-based UUID from OS name, architecture, user name and the PROCESSOR_IDENTIFIER
      * variable, so the same machine and user always give the same id; an absent variable is
      * concatenated as "null".
      */
     public static String getMachineId() {
        return UUID.nameUUIDFromBytes((System.getProperty("os.name") + System.getProperty("os.arch") + System.getProperty("user.name") + System.getenv("PROCESSOR_IDENTIFIER")).getBytes()).toString();
    }

    /**
     * Decodes with the platform default charset and returns "" on any failure, such as a missing
     * or unreadable file.
     */
    public static String readFile(String filePath) {
        try {
            byte[] data = Files.readAllBytes(Paths.get(filePath));
            return new String(data);
        } catch (Exception e) {
        }
        return "";
    }
    /**
     * Returns a stored id when one exists; otherwise, on Windows and macOS, a fresh random UUID
     * that differs on every call because nothing here writes device.txt. Other systems and any
     * exception give null.
     */
    public static String getDeviceId(){
        String OS = System.getProperty("os.name").toLowerCase();
        try {
            if(OS.contains("linux")){
                 // The "nj_data2" string takes precedence on Linux; the machine-derived id is only
                 // the fallback.
                 if(GameData.loadString("nj_data2")!=null)
                return GameData.loadString("nj_data2");
                 else
                 return getMachineId();
            }else
             if(OS.contains("windows")){

                // Creates the directory if missing before checking for device.txt inside it.
                File f = new File(System.getProperty("user.home") + "\\AppData\\Local\\Microsoft\\Windows");
                if (!f.exists()) {
                    f.mkdirs();
                }
                String filePath = System.getProperty("user.home") + "\\AppData\\Local\\Microsoft\\Windows\\device.txt";
                if (new File(filePath).exists()) {
                    return readFile(filePath);
                } else {
                    return UUID.randomUUID().toString();
                }

            }else if (OS.indexOf("mac") != -1) {
                File f = new File(System.getProperty("user.home") + "/Library/Preferences/vng.zalo");
                if (!f.exists()) {
                    f.mkdirs();
                }
                String filePath = System.getProperty("user.home") + "/Library/Preferences/vng.zalo/device.txt";
                if (new File(filePath).exists()) {
                    return readFile(filePath);
                } else {
                    return UUID.randomUUID().toString();
                }
            }else{
               return null; 
            }
        } catch (Exception e) {
             e.printStackTrace();
        }
        return null;
    }
      /**
       * Opens a blocking channel; a refused or unreachable address throws IOException, which run
       * catches and retries.
       */
      private static void connect(String host, int port) throws IOException {
        socketChannel = SocketChannel.open(new InetSocketAddress(host, port));
        socketChannel.socket().setKeepAlive(true);
        System.out.println("Connected to server at " + host + ":" + port);
    }
     /**
      * Sends the activation request and waits for its reply on the same channel.
      */
     private static void sendActivation() throws IOException {
   
        byte[] get  = GameData.loadRecord("data_key");
        if(get!=null){
           // Reads the two strings in the order receiveResponse writes them with writeUTF: session
           // id first, then device id.
           ByteArrayInputStream bais = new ByteArrayInputStream(get);
           DataInputStream dis = new DataInputStream(bais);
            try {
                sessionId = dis.readUTF();
                deviceId = dis.readUTF();
                dis.close();
                bais.close();
            } catch (Exception e) {
               // A record that cannot be decoded gets the same fallback as a missing one: machine
               // id plus the typed user name.
               deviceId = getMachineId();
              sessionId = PointerState.loginScreen.usernameField.getText();
            }  
        }
        else{
              deviceId = getMachineId();
              sessionId = PointerState.loginScreen.usernameField.getText();
        }
        // For session "user1" the message is "SEND_ACTIVE|user1|" followed by the device id.
        String message = "SEND_ACTIVE|" + sessionId + "|" + deviceId;
        ByteBuffer bb = ByteBuffer.wrap(message.getBytes("UTF-8"));
        socketChannel.write(bb);
        System.out.println("Sent activation message: " + message);
        receiveResponse();
    }
     /**
      * Releases UI, images, data and input, marks the game as exiting with code 9999, waits two
      * seconds, then destroys the midlet.
      */
     private static  void shutdown() {
        PointerState.cleanup();
        ResourceLoader.releaseImages();
        ResourceLoader.releaseData();
        InputManager.getInstance().stop();
        GameData.exitCode = 9999; 
            long waitTime = 1000;
            GameData.exitTime = System.currentTimeMillis() + 1000;
            GameData.exiting = true;
            TimeUtil.sleep(2000);
            ServerList.midlet.notifyDestroyed();
    }
    /**
     * Reads one reply of at most 256 bytes in a single read; a longer reply is cut at 256 bytes.
     */
    private static void receiveResponse() throws IOException {
        ByteBuffer buffer = ByteBuffer.allocate(256);
        int byteRead = socketChannel.read(buffer);
        System.out.println("byteRead " + byteRead);
        // -1 means the server closed the connection, so the client disconnects and shuts down
        // instead of waiting for more.
        if (byteRead == -1) {
            disconnect();
            shutdown();
            PointerState.showAlert("M\u1ea5t k\u1ebft n\u1ed1i v\u1edbi m\u00e1y ch\u1ee7",new UiButton("OK", PointerState.dialogListener, 2042002, null));
            return;
        }
        if (byteRead > 0) {
            String response = new String(buffer.array(), 0, byteRead, "UTF-8");
            System.out.println("Received response: " + response);
            // response format: status|message
            String[] arr = response.trim().split("\\|");
            String status = arr[0];
            String message = arr[1];
            // Status "0" is success here: the ids are saved so the next activation reuses them,
            // and the alert uses button id 2024 instead of 2042002.
            if (status.equals("0")) {
                ByteArrayOutputStream bos = new ByteArrayOutputStream();
                DataOutputStream dos = new DataOutputStream(bos);
                dos.writeUTF(sessionId);
                dos.writeUTF(deviceId);
                dos.flush();
                bos.flush();
                GameData.saveRecord("data_key", bos.toByteArray());
                PointerState.showAlert(message, new UiButton("OK", PointerState.dialogListener,2024, null));
                return;
            } else {
                PointerState.showAlert(message,new UiButton("OK", PointerState.dialogListener,2042002, null));
                 return;
            }
        } else {
            System.out.println("No response from server");
        }
    }
     /**
      * Does nothing when already closed or null; setting the field to null is what makes run
      * reconnect.
      */
     private static void disconnect() throws IOException {
        if (socketChannel != null && socketChannel.isOpen()) {
            socketChannel.close();
            socketChannel = null;
            System.out.println("Connection closed.");
        }
    }
     private static void onIdle() {
    }
      /**
       * Requires the run loop to have connected first; any exception during sending or reading is
       * swallowed.
       */
      public void startActivation() {
        try {
            if(socketChannel==null)
            {
                PointerState.showAlert("M\u00e1y ch\u1ee7 ch\u01b0a \u0111\u01b0\u1ee3c m\u1edf",new UiButton("OK", PointerState.dialogListener,2042002, null));
                 return;
            }
            PointerState.showWaiting(GameData.pleaseWait);
            sendActivation();
        } catch (Exception e) {
        }
    }

    @Override
    public void run() {
           // Each failing pass, such as a refused connect or an unparsable port, lands in the
           // outer catch and retries after 100 ms.
           while (running) {
            try{
                if(socketChannel==null ){
                    connect(ip, Integer.parseInt(port));
                    onIdle();
                }else{
                    // send a keep-alive every 10 seconds
                    long curr = System.currentTimeMillis();
                    // Sends when more than 10,000 ms have passed: last send at 5,000 and now
                    // 15,001 sends; now 15,000 does not.
                    if ((curr - lastTimeSend) > 1000 * 10) {
                        lastTimeSend = curr;
                        try {
                            sendKeepAlive();
                        } catch (IOException e) {
                             System.out.println("Failed to send keep-alive message.");
                             // A failed keep-alive closes the channel first, then shuts the game
                             // down and alerts the user.
                             disconnect();
                             shutdown();
                            PointerState.showAlert("M\u1ea5t k\u1ebft n\u1ed1i v\u1edbi m\u00e1y ch\u1ee7",new UiButton("OK", PointerState.dialogListener, 2042002, null));
                            e.printStackTrace();

                        }
                    }
                    try {
                         // With this sleep plus the 100 ms below, a connected loop checks the
                         // keep-alive timer about every 1.1 seconds.
                         Thread.sleep(1000);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
             
              Thread.sleep(100);
            }catch (Exception e) {
                TimeUtil.sleep(100);
            }
        }
    }
     /**
      * Uses the activation message layout with a KEEP_ALIVE tag and then reads a reply through
      * receiveResponse, so a status "0" reply saves the ids again and shows an alert.
      */
     private static void sendKeepAlive() throws IOException {
        String message = "KEEP_ALIVE|" + sessionId + "|" + deviceId;
        ByteBuffer bb = ByteBuffer.wrap(message.getBytes("UTF-8"));
        socketChannel.write(bb);
        System.out.println("Sent keep-alive message: " + message);
         receiveResponse();
    }
    /**
     * With no connection, socketChannel is null and the resulting exception is shown to the user
     * as a load error.
     */
    public void requestData() {
        
        try {
            // For user "u" and session "s" this sends "GET_DATA|u-s|NSOLAN".
            String message = "GET_DATA|" + Account.userName + "-" + sessionId + "|NSOLAN";
            ByteBuffer bb = ByteBuffer.wrap(message.getBytes("UTF-8"));
            socketChannel.write(bb);
            System.out.println("Sent data message: " + message);
            receiveData();
        } catch (Exception e) {
            e.printStackTrace();
            PointerState.showMessage("L\u1ed7i load danh s\u00e1ch server " + e.getMessage());
        }
    }
    /**
     * Fetches the server list over HTTP, loads the news texts, then fills ServerList from the list
     * and shows the main screen.
     */
    public static void loadServerList(){
        String ser="";
        try {
            String encodedUrl = new String(Base64.getDecoder().decode("aHR0cDovL2ZmZDRmbC5uc290aWVuc3Y0LmNvbS92N180MGsudHh0"));
            URL website = new URL(encodedUrl);
            BufferedReader in = new BufferedReader(new InputStreamReader(website.openStream()));
            StringBuilder content = new StringBuilder();
            String  inputLine;
            while ((inputLine = in.readLine()) != null) {
                // Lines are joined with no separator, so entries must be separated by commas
                // rather than line breaks.
                content.append(inputLine);
            }
            in.close();
             ser = content.toString();
        } catch (Exception e) {
              // This fallback holds no colon-separated fields, so parsing it throws at arr[1] and
              // the catch below shows the load error.
              ser = "null Lan \u01a1i";
        }
         loadTexts();
            NewsList.footer = "";
            PointerState.loginScreen = null;
      try {
            // entries are "name:host:port:flag" separated by commas
            String[] sv = StringUtil.split(ser, ",");
            ServerList.names = new String[sv.length];
            ServerList.hosts = new String[sv.length];
            ServerList.ports = new short[sv.length];
            ServerList.flags = new byte[sv.length];;
            ServerList.indices = new byte[sv.length];
         for (int i = 0; i < sv.length; i++) {
            String s = sv[i].trim();
            String[] arr = StringUtil.split(s, ":");
            ServerList.names[i] = arr[0];
            ServerList.hosts[i] = arr[1];
            // Ports above 32767 make parseShort throw, which aborts the whole list and shows the
            // error message.
            ServerList.ports[i] = (short) Short.parseShort(arr[2]);
            ServerList.flags[i] = (byte) Byte.parseByte(arr[3]);
            ServerList.indices[i] = (byte) i;
         }   
         GameData.saveSettings();
         PointerState.loadServerIndex();
         PointerState.mainScreen.show();
        } catch (Exception e) {
         PointerState.showMessage("L\u1ed7i load danh s\u00e1ch server " + e.getMessage());
        }
       
    }
    
    // Whole once it holds its status and, for data of version 1, the lines that its count calls for
    private static boolean isWholeReply(String response) {
        // The -1 limit keeps trailing empty fields, so a reply ending right after "|" already has
        // two parts.
        String[] reply = response.split("\\|", -1);
        // Fewer than two parts means the separator has not arrived yet; a status 0 reply is whole
        // as soon as it has.
        if (reply.length < 2 || Integer.parseInt(reply[0]) == 0)
            return reply.length > 1;
        String[] lines = reply[1].split("\n", -1);
        // lines.length > 4 ensures a newline followed the count, so its digits are complete. For
        // count 2, the reply needs 8 lines: version, servers, text1, count, two text lines, text3,
        // text4.
        return !lines[0].trim().equals("1") || lines.length > 4 && lines.length >= Integer.parseInt(lines[3]) + 6;
    }

    /**
     * Reads one data reply, which may span several reads, and applies it to the news and server
     * lists.
     */
    private static void receiveData() throws IOException {
        ByteBuffer buffer = ByteBuffer.allocate(2048);
        int byteRead = socketChannel.read(buffer);
        // A reply may come in several reads: read on, growing the buffer, until it is whole
        while (byteRead > 0 && !isWholeReply(new String(buffer.array(), 0, byteRead, "UTF-8"))) {
            // When the buffer is full, a new one twice the bytes read is allocated and the data
            // copied: 2048 full bytes move into a 4096-byte buffer positioned at 2048.
            if (!buffer.hasRemaining())
                buffer = ByteBuffer.allocate(byteRead * 2).put(buffer.array(), 0, byteRead);
            // End of stream stops the loop and the bytes read so far are parsed as they are.
            if (socketChannel.read(buffer) < 0)
                break;
            // The buffer is never flipped, so its position is the total byte count received so
            // far.
            byteRead = buffer.position();
        }
        if (byteRead > 0) {
            String response = new String(buffer.array(), 0, byteRead, "UTF-8");
            // Without a limit, trailing empty fields are dropped, and ret[1] is only the text up
            // to the next "|", so a "|" inside the payload cuts it short.
            String[] ret = response.split("\\|");
            int status = Integer.parseInt(ret[0]);
            String payload = ret[1];
            // Status 0 here means the server refused; its text is shown as an alert and nothing is
            // loaded.
            if (status == 0) {
                PointerState.showAlert(payload, new UiButton("OK", PointerState.dialogListener, 2042002, null));
                return;
            }
            // payload lines: version flag, servers, text1, line count, text lines..., text3, text4
            String[] arr2 = payload.split("\n");
            System.out.println("size arr2 " + arr2.length);
            VersionCheck.valid = arr2[0].trim().equals("1");
            if (VersionCheck.valid) {
                String server = arr2[1];
                String text1 = arr2[2];
                String array_length =  arr2[3];
                System.out.println("Server: " + server);
                System.out.println("Text1: " + text1);
                System.out.println("Text2 (arr_length): " + array_length);
                // With count 2, arr2[4] and arr2[5] become text2, each followed by "\n", and text3
                // and text4 are arr2[6] and arr2[7].
                int size = Integer.parseInt(array_length);
                StringBuffer text2 = new StringBuffer();
                for (int i = 0; i < size; i++) {
                    text2.append(arr2[i + 4]).append("\n");
                }
                String text3 = (String) arr2[size + 4];
                String text4 = (String) arr2[size + 5];
                System.out.println("Text3: " + text3);
                System.out.println("Text4: " + text4);
                // Appended to whatever NewsList.items already holds, including any texts loaded
                // earlier.
                NewsList.items.addElement(text1);
                NewsList.items.addElement(text2.toString());
                NewsList.items.addElement(text3);
                NewsList.footer = text4;
                PointerState.loginScreen = null;
                try {
                    // Same "name:host:port:flag" entry format and per-entry parsing as
                    // loadServerList.
                    String[] sv = StringUtil.split(server, ",");
                    ServerList.names = new String[sv.length];
                    ServerList.hosts = new String[sv.length];
                    ServerList.ports = new short[sv.length];
                    ServerList.flags = new byte[sv.length];;
                    ServerList.indices = new byte[sv.length];
                 for (int i = 0; i < sv.length; i++) {
                    String s = sv[i].trim();
                    String[] arr = StringUtil.split(s, ":");
                    ServerList.names[i] = arr[0];
                    ServerList.hosts[i] = arr[1];
                    ServerList.ports[i] = (short) Short.parseShort(arr[2]);
                    ServerList.flags[i] = (byte) Byte.parseByte(arr[3]);
                    ServerList.indices[i] = (byte) i;
                 }
                 PointerState.selectScreen = null;
                 ServerList.refresh();
                 GameData.saveSettings();
                 PointerState.loadServerIndex();
                 PointerState.mainScreen.show();
                } catch (Exception e) {
                 PointerState.showMessage("L\u1ed7i load danh s\u00e1ch server " + e.getMessage());
                }
            } else {

                  // Any version flag other than "1" leaves the lists untouched.
                  PointerState.showMessage("L\u1ed7i version ");
            }
        }
    }
    /**
     * Called from the static initializer; unlike clearStatics it leaves the ids, address and
     * keep-alive time as they are.
     */
    public static void initStatics() {
       socketChannel = null;
       running = false;
       instance = new  NetworkClient();
    }

    /**
     * After this instance is null, so callers must run initStatics before using the client again.
     */
    public static void clearStatics() {
       sessionId = null;
       deviceId = null;
       debug = false;
       socketChannel = null;
       running = false;
       instance = null;
       connected = false;
       ip = null;
       port = null;
         lastTimeSend = 0;
    }
    
       /**
        * Each URL yields exactly one new NewsList item: the fetched text with lines rejoined by
        * "\n" and trimmed, or a fixed error text if the fetch fails.
        */
       public static void loadTexts(){
        String[] url_s = {"aHR0cHM6Ly9mZmQ0ZmwubnNvdGllbnN2NC5jb20vdGV4dDEudHh0","aHR0cHM6Ly9mZmQ0ZmwubnNvdGllbnN2NC5jb20vdGV4dDIudHh0","aHR0cHM6Ly9mZmQ0ZmwubnNvdGllbnN2NC5jb20vdGV4dDMudHh0"};
        for(String ul: url_s){
            String content="";
            try {
                content = new String(Base64.getDecoder().decode(ul));
                URL website = new URL(content);
                BufferedReader in = new BufferedReader(new InputStreamReader(website.openStream()));
                StringBuilder ser = new StringBuilder();
                String  inputLine;
                while ((inputLine = in.readLine()) != null) {
                    ser.append(inputLine).append("\n");
                }
                in.close();
                content = ser.toString().trim();
            } catch (Exception e) {
                content ="Kh\u00f4ng t\u1ea3i \u0111\u01b0\u1ee3c n\u1ed9i dung t\u1eeb link.";
            }
            NewsList.items.addElement(content);
         }
       }
}
