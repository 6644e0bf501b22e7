/*
 * Talks to a remote server over a TCP SocketChannel using text messages whose fields are separated
 * by '|', and fills the server list and news from its replies. start3 fetches a "host:port" string
 * over HTTP, then starts one background thread. That thread opens the channel whenever it is null
 * and sends a keep-alive every 10 seconds. sendActive and sendGetData send on the same static
 * channel and need that thread to have connected first. userId and deviceId are set during
 * activation and reused by keep-alive and data requests. If a reply shows the server has closed
 * the connection, the channel is closed and the app exits.
 */
package app.client2;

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
    private static SocketChannel channel;
    private static String userId;
    private static String deviceId;
    private static boolean ready;
    private static boolean running;
    public static ServerClient instance; // Lưu instance
    private static boolean active;
    private static String serverHost;
	 private static String serverPort;
	 private static long lastKeepAlive;
    /**
     * If the fetch fails or returns nothing, only a dialog is shown and serverHost and serverPort
     * keep their earlier values. The thread is still started if it is not already running.
     */
    public  void start3() {
        String response;
        if ((response = httpGet(Graphics.serverAddressUrl)) == null || response.equals("")) {
        	PointerState.showDialog("Không thể kết nối, xin kiểm tra lại GPRS/3G/Wifi.",new Button("OK", PointerState.dialogListener, 2042002,null));
        }else {
        // A reply of the form host:port sets serverHost and serverPort as strings. The port is
        // parsed only when the thread connects.
        String[] hostPort = response.split(":");
        serverHost = hostPort[0];
        serverPort = hostPort[1];
  } 	
        // running keeps a second thread from starting; only clears or cinitclone set it back to
        // false.
        if (!running) {
            running = true;
            active = false;
            new Thread(this).start();
        }
    }
    /**
     * Returns the body on HTTP 200. On any other status, or when the length is unknown (-1), it
     * returns an empty string. It returns null if an exception is thrown. The body is read with a
     * single read of the declared length and decoded as UTF-8.
     */
    private static String httpGet(String url) {
        try {
            HttpConnection conn;
		((conn = (HttpConnection)Connector.open(url))).setRequestMethod("GET");
		conn.setRequestProperty("Content-Type", "text/plain");
		conn.setRequestProperty("Connection", "close");
		String s = "";
		if (conn.getResponseCode() == 200) {
		    InputStream is = conn.openInputStream();
		    int tmpLen;
		    if ((tmpLen = (int)conn.getLength()) != -1) {
			byte[] data = new byte[tmpLen];
			is.read(data, 0, tmpLen);
			s = new String(data, "UTF-8");
		    }
		    
		    is.close();
		}
		conn.close();
		return s;
	} catch (Exception e) {
		e.printStackTrace();
		return null;
	}
    }
    /**
     * Builds a name-based UUID from the OS name, architecture, user name and the processor
     * environment variable, so the same values always give the same id. A missing variable adds
     * the text "null" to the input.
     */
    public static String generateMachineId() {
        String machineId = System.getProperty("os.name") + System.getProperty("os.arch") +
                           System.getProperty("user.name") + System.getenv("PROCESSOR_IDENTIFIER");
        UUID uuid = UUID.nameUUIDFromBytes(machineId.getBytes());
        return uuid.toString();
    }
    
    
     /**
      * Returns the file contents as text in the platform charset, or an empty string if anything
      * fails.
      */
     public static String readFile(String pathname) {
    	    try {
    	        byte[] encoded = Files.readAllBytes(Paths.get(pathname));
    	        return new String(encoded);
    	    } catch (Exception ex) {
    	        return "";
    	    }
    	}
     /**
      * On Linux it returns the stored nj_data2 string when there is one, and otherwise the machine
      * id. On Windows and macOS it creates a folder under the user's home if needed, then returns
      * the contents of device.txt there when the file exists, and otherwise a new random UUID. Any
      * other system gets null.
      */
     public static String getDeviceId() {
    	 String name = System.getProperty("os.name").toLowerCase();
         try {
         	if (name.contains("linux")) {
 			if(GameData.loadString("nj_data2")!= null) {
 				return GameData.loadString("nj_data2");
 			}
 			
             return generateMachineId();
         }else
         {
         if (name.contains("windows")) {
         	String deviceStorePath = System.getProperty("user.home") + "\\AppData\\Local\\Microsoft\\Windows";
             File file = new File(deviceStorePath);
             if(!file.exists()){
             	file.mkdirs();
             }
             String deviceStoreFilePath = System.getProperty("user.home") + "\\AppData\\Local\\Microsoft\\Windows\\device.txt";
                 file = new File(deviceStoreFilePath);
                 if(file.exists()){
                     return ServerClient.readFile(deviceStoreFilePath);
                 }else{
                     UUID uuid = UUID.randomUUID();
                     return uuid.toString();
                 }
         }else
         {
         if (name.indexOf("mac") != -1) {
             File file;
             String deviceStorePath = System.getProperty("user.home") + "/Library/Preferences/vng.zalo";
             file = new File(deviceStorePath);
             if(!file.exists()){
             	file.mkdirs();
             }
             String deviceStoreFilePath = System.getProperty("user.home") + "/Library/Preferences/vng.zalo/device.txt";
                 file = new File(deviceStoreFilePath);
                 if(file.exists()){
                     return ServerClient.readFile(deviceStoreFilePath);
                 }else{
                     UUID uuid = UUID.randomUUID();
                     return uuid.toString();
                 }
         }}
         }
         } catch (Exception e) {
             e.printStackTrace();
             return null;
         }
         return null;
     }
    /**
     * Opens a blocking connection with TCP keep-alive on. run calls this whenever channel is null.
     */
    private static void openChannel(String host, int port) throws IOException {
        channel = SocketChannel.open(new InetSocketAddress(host, port));
        SocketChannel socket = channel;

        socket.socket().setKeepAlive(true);
        System.out.println("Connected to server at " + host + ":" + port);
    }
    private static void sendActivation() throws IOException {
    	// The data_key record holds two writeUTF strings, user then device, as receiveResponse
    	// saves them. If the record is missing or cannot be read, the machine id and the session
    	// user name are used instead.
    	byte[] bytes = GameData.loadBytes("data_key");
    	if (bytes!=null) {
    		ByteArrayInputStream bais = new ByteArrayInputStream(bytes);
      		DataInputStream dis = new DataInputStream(bais);
      		
            try {
            	userId = dis.readUTF();
           		 deviceId = dis.readUTF();
           
				dis.close();
           		bais.close();
            	
			} catch (Exception e) {
				deviceId = generateMachineId();
				userId = PointerState.session.user.getUserName();
			}
    	}else {
    	    deviceId = generateMachineId();
        	userId = PointerState.session.user.getUserName();
        	
        }
        // Tạo thông điệp kích hoạt
        String activationMessage = "SEND_ACTIVE|" + userId + "|" + deviceId;
        // Sends SEND_ACTIVE|user|device as UTF-8 and then waits, blocking, for a single reply.
        ByteBuffer buffer = ByteBuffer.wrap(activationMessage.getBytes("UTF-8"));
        channel.write(buffer); // Gửi thông điệp tới server

        System.out.println("Sent activation message: " + activationMessage);

        // Nhận phản hồi từ server
        receiveResponse();
    }

    /**
     * Shuts the game down, unloads images and data, marks the game as exiting, and sleeps 2
     * seconds before destroying the MIDlet, so the calling thread blocks for that time.
     */
    private static void exitApp() {
    	   
			PointerState.shutdown();
			ResourceLoader.unloadImages();ResourceLoader.unloadData();InputManager.getInstance().clear();GameData.exitState = 9999;GameData.exitTime = System.currentTimeMillis() + 1000;GameData.exiting = true;TimeUtil.sleep(2000);
             ServerList.midlet.notifyDestroyed();
    		
	}


    private static void receiveResponse() throws IOException {
        // Reads one reply of at most 256 bytes in a single read. A result of -1 means the server
        // closed the connection.
        ByteBuffer buffer = ByteBuffer.allocate(256);
        int bytesRead = channel.read(buffer);
        System.out.println("byteRead "+bytesRead);
        if(bytesRead == -1) {
    		closeChannel();
    		exitApp();
    		PointerState.showDialog("Mất kết nối với máy chủ",new Button("OK", PointerState.dialogListener, 2042002,null));

    	}else {
        if (bytesRead > 0) {
            String response = new String(buffer.array(), 0, bytesRead, "UTF-8");
            System.out.println("Received response: " + response);
            // The reply has the form id|message. Whitespace is trimmed before splitting.
            String[] strSplit = response.trim().split("\\|");
    	
    	String id = strSplit[0];
    	String message = strSplit[1];
    	// For id 0, the current userId and deviceId are saved to data_key in the form
    	// sendActivation reads back, and the message is shown with action 2024. Any other id shows
    	// the message with action 2042002.
    	if(id.equals("0")) {
    		ByteArrayOutputStream baos = new ByteArrayOutputStream();
      		DataOutputStream dout = new DataOutputStream(baos);
           dout.writeUTF(userId);
            dout.writeUTF(deviceId);
            dout.flush();
            baos.flush();
       	GameData.saveBytes("data_key", baos.toByteArray());
    		PointerState.showDialog(message, new Button("OK", PointerState.dialogListener, 2024,null));
    	}else {
    		PointerState.showDialog(message, new Button("OK", PointerState.dialogListener, 2042002,null));
    	}
    	}else
    	{
    		System.out.println("No response from server");
    	}
    	}
    }

   private  static void onConnect() {
    }
    
    /**
     * Fetches three text resources whose addresses are stored Base64-encoded. Each trimmed body is
     * added to NewsList.items, or a fallback message if the fetch fails, so every address adds one
     * entry.
     */
    public static void loadTextFiles(){
        for (String encoded : new String[]{"aHR0cHM6Ly9mZmQ0ZmwubnNvdGllbnN2NC5jb20vdGV4dDEudHh0","aHR0cHM6Ly9mZmQ0ZmwubnNvdGllbnN2NC5jb20vdGV4dDIudHh0","aHR0cHM6Ly9mZmQ0ZmwubnNvdGllbnN2NC5jb20vdGV4dDMudHh0"}) {
		try {
            String link = new String(Base64.getDecoder().decode(encoded));
            URL url = new URL(link);
            BufferedReader reader = new BufferedReader(new InputStreamReader(url.openStream()));
            StringBuilder sb = new StringBuilder();
            String line;
            while ((line = reader.readLine()) != null) {
                sb.append(line).append("\n");
            }
            reader.close();
           NewsList.items.addElement(sb.toString().trim());
    }
	catch (Exception e) {
			NewsList.items.addElement("Không tải được nội dung từ link.");
	    }
        }
	}

    /**
     * Every keep-alive reply goes through receiveResponse, so it can show dialogs, and a closed
     * connection there makes the app exit.
     */
    private static void sendKeepAlive() throws IOException {
        String activationMessage = "KEEP_ALIVE|" + userId + "|" + deviceId;
        ByteBuffer buffer = ByteBuffer.wrap(activationMessage.getBytes("UTF-8"));
        channel.write(buffer); // Gửi thông điệp tới server

        System.out.println("Sent keep-alive message: " + activationMessage);

        // Nhận phản hồi từ server
        receiveResponse();
    }

    /**
     * Sends GET_DATA|version-user|tag and parses the reply with receiveData. Any failure is
     * dropped without a message.
     */
    public void sendGetData() {
        try {
            // Tạo thông điệp yêu cầu dữ liệu
            String dataMessage = "GET_DATA|" + Account.version + "-" +  userId + "|NSOBINH";
            ByteBuffer buffer = ByteBuffer.wrap(dataMessage.getBytes("UTF-8"));
            channel.write(buffer); // Gửi thông điệp tới server

            System.out.println("Sent data message: " + dataMessage);

            // Nhận phản hồi từ server
            receiveData();

        } catch (Exception e) {
           
        }
    }
    
    
    
    /**
     * Reads a server list over HTTP from an address stored Base64-encoded, joining its lines with
     * no separator. If that fails, a placeholder string is used; it has no colon, so reading
     * fields[1] throws and the error message is shown. News loading and clearing the session
     * happen either way.
     */
    public static void loadServerConfig() {
        
        String s;
        try {
            String link = new String(Base64.getDecoder().decode("aHR0cDovL2ZmZDRmbC5uc290aWVuc3Y0LmNvbS92N180MGsudHh0"));
            URL url = new URL(link);
                StringBuilder sb = new StringBuilder();
                String line;
                BufferedReader reader = new BufferedReader(new InputStreamReader(url.openStream()));
        		while ((line = reader.readLine()) != null) {
        			sb.append(line);
        		}
        		reader.close();
        		s=sb.toString();
        }
        catch (Exception e) {
        	s= "null Bình ơi";
        }
        
        
        
        loadTextFiles();
        NewsList.notice = "";
        
        PointerState.session = null;
		try {
            // Entries are separated by commas, fields of an entry by colons
            String[] entries = StringUtil.split(s, ",");
            
            ServerList.names = new String[entries.length];
            ServerList.hosts = new String[entries.length];
            ServerList.ports = new short[entries.length];
            ServerList.types = new byte[entries.length];
            ServerList.indexes = new byte[entries.length];
            // Each entry is name:host:port:type. For example, "A:h:1234:1" gives port 1234 and
            // type 1, and indexes keeps each entry's original position.
            for(int idx = 0; idx < entries.length; ++idx) {
                String[] fields = StringUtil.split(entries[idx].trim(), ":");
                ServerList.names[idx] = fields[0];
                ServerList.hosts[idx] = fields[1];
                ServerList.ports[idx] = Short.parseShort(fields[2]);
               
                ServerList.types[idx] = Byte.parseByte(fields[3]);
                ServerList.indexes[idx] = (byte)idx;
            }

           
            // Settings, the server menu and the menu screen are set up only after every array has
            // been filled.
            GameData.loadServerSettings();
            PointerState.initServerList();
            PointerState.menuScreen.show();
        } catch (Exception e) {

            PointerState.showMessage("Lỗi load danh sách server "+e.getMessage());
                            

        }
    }
    // Whole once it holds its status and, for data of version 1, the lines that its count calls for
    private static boolean isWholeReply(String response) {
        // A limit of -1 keeps empty trailing fields, so "5|" splits into two parts and is whole.
        String[] reply = response.split("\\|", -1);
        if (reply.length < 2 || Integer.parseInt(reply[0]) == 0)
            return reply.length > 1;
        String[] lines = reply[1].split("\n", -1);
        // lines.length > 4 makes sure lines[3] exists before it is parsed. For example, a count of
        // 2 needs 8 lines: flag, server list, text1, count, two news lines, text3 and text4.
        return !lines[0].trim().equals("1") || lines.length > 4 && lines.length >= Integer.parseInt(lines[3]) + 6;
    }

    /**
     * The reply is "id|text", read until it is whole. Id 0 carries an error dialog.
     * Otherwise text is newline-separated: flag, server list, text1, count j, j news lines, text3,
     * text4.
     */
    private static void receiveData() throws IOException {
        // Starts at 2048 bytes. When the buffer is full, the data is copied into one twice as
        // large as the bytes read so far, for example 2048 to 4096.
        ByteBuffer buffer = ByteBuffer.allocate(2048);
        int bytesRead = channel.read(buffer);
        // A reply may come in several reads: read on, growing the buffer, until it is whole
        while (bytesRead > 0 && !isWholeReply(new String(buffer.array(), 0, bytesRead, "UTF-8"))) {
            if (!buffer.hasRemaining())
                buffer = ByteBuffer.allocate(bytesRead * 2).put(buffer.array(), 0, bytesRead);
            if (channel.read(buffer) < 0)
                break;
            // position counts every byte read so far, not just the bytes from the last read.
            bytesRead = buffer.position();
        }
        if (bytesRead > 0) {
            String response = new String(buffer.array(), 0, bytesRead, "UTF-8");
    		// Only the first two fields are used, so any text after a second '|' is dropped.
    		String[] strSplit = response.split("\\|");
        	int id = Integer.parseInt(strSplit[0]);
        	String _text = strSplit[1];
        	if(id == 0) {
        		PointerState.showDialog(_text, new Button("OK", PointerState.dialogListener, 2042002,null));
        	}else {
            String[] arr2 =_text.split("\n");
            System.out.println("size arr2 "+arr2.length);

            // A first line of "1" means the version is accepted. Any other value shows only a
            // version error message.
            VersionCheck.upToDate = arr2[0].trim().equals("1");
             
         if(VersionCheck.upToDate){

        	 String server = arr2[1];
        	 String text1 = arr2[2];
        	 String text2 = arr2[3];

            System.out.println("Server: " + server);
            System.out.println("Text1: " + text1);
            System.out.println("Text2 (arr_length): " + text2);

            // Chuyển đổi text2 (độ dài mảng) thành số nguyên
             int j = Integer.parseInt(text2);
            StringBuffer newsText = new StringBuffer();
            for (int k = 0; k < j; k++) {
                newsText.append(arr2[k + 4]).append("\n");
            }
           
           String text3 = arr2[j + 4];
           String text4 = arr2[j + 5];

            System.out.println("Text3: " + text3);
            System.out.println("Text4: " + text4);
            NewsList.items.addElement(text1);
            NewsList.items.addElement(newsText.toString());
            NewsList.items.addElement(text3);
            NewsList.notice = text4;
            

			PointerState.session = null;
			try {
	            // Uses the same entry format as loadServerConfig. Here the server menu is also
	            // cleared and the saved selection reloaded before the settings.
	            String[] entries = StringUtil.split(server, ",");
	            ServerList.names = new String[entries.length];
                ServerList.hosts = new String[entries.length];
	            ServerList.ports = new short[entries.length];
	            ServerList.types = new byte[entries.length];
	            ServerList.indexes = new byte[entries.length];
	            for(int idx = 0; idx < entries.length; ++idx) {
	                String[] fields = StringUtil.split(entries[idx].trim(), ":");
	                ServerList.names[idx] = fields[0];
	                ServerList.hosts[idx] = fields[1];
	                ServerList.ports[idx] = Short.parseShort(fields[2]);
	               
	                ServerList.types[idx] = Byte.parseByte(fields[3]);
	                ServerList.indexes[idx] = (byte)idx;
	            }

	            PointerState.serverMenu = null;
	           
	            ServerList.loadSelected();
	            GameData.loadServerSettings();
	            PointerState.initServerList();
	            PointerState.menuScreen.show();
	        } catch (Exception e) {
	
	            
	            PointerState.showMessage("Lỗi load danh sách server "+e.getMessage());
	                                  
	
	        }
        } else {
        	PointerState.showMessage("Lỗi version ");
        }
    }
    	}
    }
    /**
     * Closes and nulls the channel only if it is open, so run reconnects on its next pass.
     */
    private static void closeChannel() throws IOException {
        if (channel != null && channel.isOpen()) { // Kiểm tra nếu channel chưa bị đóng
            channel.close();
            channel = null; // Đặt channel thành null
            System.out.println("Connection closed.");
        }
    }
    
    /**
     * Needs the thread to have connected already. It shows the waiting display, then runs
     * activation, and drops any exception.
     */
    public void sendActive() {
    	try {
    		if(channel == null)
        	{
        		PointerState.showDialog("Máy chủ chưa được mở",new Button("OK", PointerState.dialogListener, 2042002,null));
        		return;
        	}
    		
    		PointerState.showWaiting(GameData.pleaseWaitText);
            
            sendActivation();
    	}catch (Exception e) {
    	
		}
    }
    /**
     * Loops while running. With no channel it connects; otherwise it sends a keep-alive at most
     * every 10 seconds and sleeps 1 second, and every pass also sleeps 100 ms. A failed keep-alive
     * closes the channel and exits the app. Any other exception, such as a failed connect or a
     * missing port, waits 100 ms and the loop tries again.
     */
    @Override
    public void run() {
    	while (running) {
            try {
                if (channel == null) {
                    openChannel(serverHost, Integer.parseInt(serverPort));
                    onConnect();
                } else {
                    // Xử lý kết nối đã mở
                    long currentTime = System.currentTimeMillis();
                    if (currentTime - lastKeepAlive > 10000) { // 10 giây
                        lastKeepAlive = currentTime;
                        try {
                            sendKeepAlive(); // Gửi tin nhắn KEEP_ALIVE
                        } catch (IOException e) {
                            System.out.println("Failed to send keep-alive message.");
                            closeChannel();
                            exitApp();
                            PointerState.showDialog("Mất kết nối với máy chủ",new Button("OK", PointerState.dialogListener, 2042002,null));
                            e.printStackTrace();
                        }
                    }
                    try {
                        Thread.sleep(1000); // Chờ 1 giây trước khi lặp lại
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
     * Called from the static block: it starts with no channel and not running, and stores a new
     * instance in instance for callers.
     */
    public static void cinitclone() {
       
        channel = null;
        running = false;
        instance = new ServerClient();
        
    }
    /**
     * Sets every static field back, including the instance and the time of the last keep-alive, so
     * a keep-alive is due as soon as a new channel is open.
     */
    public static void clears(){
    
       channel = null;
       userId = null;
       deviceId = null;
       ready = false;
       running = false;
        instance = null;
       active = false;
       serverHost = null;
	    serverPort = null;
	    lastKeepAlive = 0;
    }
    
    
    static {
    // Runs when the class loads: it calls Static.regClass(20), then creates the instance.
    Static.regClass(20);
    ServerClient.cinitclone();
    }

}
