/*
 * Fetches a "host:port" address over HTTP, then runs a worker thread that opens a SocketChannel to
 * it and, while running, sends a KEEP_ALIVE message about every ten seconds and reads a short
 * reply. activate sends a SEND_ACTIVE message built from a user name and device id, taken from the
 * stored "data_key" bytes or from the login form and system properties. requestData sends GET_DATA
 * and parses a reply, possibly spread over several reads, into GameMidlet's server arrays and
 * NoticeBoard texts. All state is static and shared between the worker thread and callers.
 * sendActivation, sendKeepAlive and requestData lock the class, so a request and its reply on the
 * one channel do not interleave with another. A read of -1 or a failed keep-alive closes the
 * channel and starts the app's exit.
 */
package app.client5;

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
     * The single channel shared by the worker thread and the request methods; null means not
     * connected, and run reconnects while it is null and running is true.
     */
    private static SocketChannel channel = null;  
    /**
     * Set by sendActivation and reused by keep-alive and data messages; before activation, string
     * concatenation writes them as "null".
     */
    private static String userName;
    private static String deviceId;
    private static boolean connecting = false;
    /**
     * Gates the worker loop; a start7 call while it is true starts no new thread, and clears sets
     * it false so the loop ends at its next check.
     */
    private  static boolean running = false;
    public static ServerConnection instance = null;
    private static boolean reconnecting = false;
    /**
     * Filled from the "host:port" reply in start7; port stays a string and is parsed on each
     * connect attempt.
     */
    private static String host;
    private static String port;

    /**
     * Starts at 0, so the first check after connecting sends a keep-alive at once.
     */
    private static long lastKeepAliveTime = 0L;  

    static {
        Static.regClass(20);
        // Creates the shared instance when the class loads, so callers can use instance before
        // start7 runs.
        cinitclone();
    }

    public void start7() 
    {
    	// httpGet gives null on an exception and "" on a non-OK status or zero length; both cases
    	// show the connection-error dialog.
    	String str = httpGet(GameGraphics.serverInfoUrl);
    	if(str == null || str.equals("")){
    		MainCanvas.showDialog("Không thể kết nối, xin kiểm tra lại GPRS/3G/Wifi.", new MenuItem("OK", MainCanvas.dialogHandler, 2042002, null));
    	}else{
    		// A reply such as "a.b:7000" gives host "a.b" and port "7000"; extra colon-separated
    		// parts go unused.
    		String[] cmd = str.split(":");
        	host = cmd[0];
        	port = cmd[1];
    	}
    	
        if (!running) {
            running = true;
            reconnecting = false;
            new Thread(this).start();
        }
    }
    
    
    private static String httpGet(String url){
		
		HttpConnection conn;
		String strRet = "";
		try {
			conn = (HttpConnection) Connector.open(url);
			conn.setRequestMethod("GET");
			conn.setRequestProperty( "Content-Type", "text/plain");
			conn.setRequestProperty("Connection", "close");
			int rc = conn.getResponseCode();
			if (rc == HttpConnection.HTTP_OK) { 
			    InputStream in = conn.openInputStream();
			    // getLength is -1 when the server sends no length; then chunks are read until end
			    // of stream, otherwise until iLen bytes arrive, e.g. 5000 bytes come as reads of
			    // up to 4096 and then 904.
			    int iLen = (int)conn.getLength();
				// A declared length of 0 skips reading and returns "".
				if ( iLen != 0 ) {
					ByteArrayOutputStream out = new ByteArrayOutputStream();
					byte[] chunk = new byte[4096];
					int remaining = iLen;
					while (iLen == -1 || remaining > 0) {
						int n = in.read(chunk, 0, iLen == -1 ? chunk.length : Math.min(chunk.length, remaining));
						if (n == -1) {
							break;
						}
						out.write(chunk, 0, n);
						remaining -= n;
					}
					strRet = new String(out.toByteArray(), "UTF-8");
				}
				in.close();
			}
			conn.close();
		}
		catch (Exception e2) {
			e2.printStackTrace();
			// Any exception, including a failed open or response code, returns null, which callers
			// can tell apart from "" for an empty or non-OK response.
			return null;
		}
		return strRet;
	} 

    public static String generateDeviceId() {
        // Where PROCESSOR_IDENTIFIER is unset, its part becomes the text "null"; the same machine
        // and user give the same name-based UUID on every run.
        String macAddress = System.getProperty("os.name") + System.getProperty("os.arch") + System.getProperty("user.name") + System.getenv("PROCESSOR_IDENTIFIER");
        return UUID.nameUUIDFromBytes(macAddress.getBytes()).toString();
    }

    public static String readFile(String filePath) {
        try {
            byte[] bytes = Files.readAllBytes(Paths.get(filePath));
            // Decodes with the platform default charset; any read failure yields "".
            return new String(bytes);  
        } catch (Exception e) {
            return "";  
        }
    }


    /**
     * On Linux returns the stored "nj_data2" value or a generated id; on Windows and macOS returns
     * the text of a per-user device.txt if it exists, otherwise a fresh random UUID on each call;
     * any other OS or an exception returns null.
     */
    public static String loadDeviceId() {
        String os = System.getProperty("os.name").toLowerCase();
        try {
            if (os.contains("linux")) {
                if (GameData.loadString("nj_data2") != null)
                    return GameData.loadString("nj_data2");
                else
                    return generateDeviceId();
            } else if (os.contains("windows")) {
                File idFolder = new File(System.getProperty("user.home") + "\\AppData\\Local\\Microsoft\\Windows");
                if (!idFolder.exists()) {
                    idFolder.mkdirs();  
                }

                String filePath = System.getProperty("user.home") + "\\AppData\\Local\\Microsoft\\Windows\\device.txt";
                File idFile = new File(filePath);
                if (idFile.exists()) {
                    return readFile(filePath);
                } else {
                    return UUID.randomUUID().toString();
                }
            } 
            
            else if (os.indexOf("mac") != -1) {
                File idFolder = new File(System.getProperty("user.home") + "/Library/Preferences/vng.zalo");
                if (!idFolder.exists()) {
                    idFolder.mkdirs();  
                }
                String filePath = System.getProperty("user.home") + "/Library/Preferences/vng.zalo/device.txt";
                File idFile = new File(filePath);
                if (idFile.exists()) {
                    return readFile(filePath);
                } else {
                    return UUID.randomUUID().toString();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }


    private static void connect(String serverAddress, int port) throws IOException {
        // SocketChannel.open with an address connects in blocking mode, so later reads wait until
        // the server sends data or closes.
        channel = SocketChannel.open(new InetSocketAddress(serverAddress, port));
        channel.socket().setKeepAlive(true);  
        System.out.println("Connected to server at " + serverAddress + ":" + port);
    }

    private static synchronized void sendActivation() throws IOException {
        String message;
        // Expects two writeUTF strings, user name then device id, as readResponse saves them after
        // a "0" reply; absent or unreadable bytes fall back to a generated id and the login form's
        // user text.
        byte[] data = GameData.loadBytes("data_key");
        if (data != null) {
            ByteArrayInputStream bais = new ByteArrayInputStream(data);
            DataInputStream is = new DataInputStream(bais);
            try {
                userName = is.readUTF();

                deviceId = is.readUTF();
                is.close();
                bais.close();

            } catch (Exception e) {

                deviceId = generateDeviceId();
                userName = MainCanvas.loginForm.userField.getText();
            }
        } else {

            deviceId = generateDeviceId();
            userName = MainCanvas.loginForm.userField.getText();
        }

        // For user "an" and id "x" this sends "SEND_ACTIVE|an|x" with no line terminator.
        message = "SEND_ACTIVE|" + userName + "|" + deviceId;
        ByteBuffer buffer = ByteBuffer.wrap(message.getBytes("UTF-8"));
        channel.write(buffer);
        System.out.println("Sent activation message: " + message);

        // The reply is read inside the same class lock, so the worker's keep-alive cannot consume
        // it.
        readResponse();
    }

    /**
     * Tears down dialogs, the net session and game state, sets the exit flags with a one-second
     * deadline, then blocks the calling thread for two seconds before notifying the midlet it is
     * destroyed.
     */
    private static void resetAfterDisconnect() {
        MainCanvas.closeDialogs();

        NetSession.close();
        NetSession.clear();
        GameManager.getInstance().reset();
        int delay = 1000;
        GameData.exitCountdown = 9999;
        GameData.exitTime = System.currentTimeMillis() + delay;
        GameData.exiting = true;
        TimeUtil.sleep(2000);
        GameMidlet.instance.notifyDestroyed();
    }

    /**
     * Takes a single read of at most 256 bytes; a longer reply is cut to what that read returns.
     */
    private static void readResponse() throws IOException {
        ByteBuffer buffer = ByteBuffer.allocate(256); 
        int byteRead = channel.read(buffer);
        System.out.println("byteRead " + byteRead);
        // -1 means the server closed the stream: the channel is closed, the app starts exiting and
        // a lost-connection dialog is shown.
        if (byteRead == -1) {
            closeChannel();
            resetAfterDisconnect();
            MainCanvas.showDialog("Mất kết nối với máy chủ", new MenuItem("OK", MainCanvas.dialogHandler, 2042002, null));
            return;
        }
        if (byteRead > 0) {
            String response = new String(buffer.array(), 0, byteRead, "UTF-8");
            System.out.println("Received response: " + response);
            // The trim drops a trailing newline, so "0|Done\n" gives code "0" and message "Done";
            // a reply with no '|' throws ArrayIndexOutOfBoundsException to the caller.
            String[] parts = response.trim().split("\\|");
            String code = parts[0];
            String message = parts[1];
            // Code "0" saves the current user name and device id as "data_key" for the next
            // sendActivation and shows the message with action 2024; other codes use action
            // 2042002.
            if (code.equals("0")) {
                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                DataOutputStream os = new DataOutputStream(baos);
                os.writeUTF(userName);
                os.writeUTF(deviceId);
                os.flush();
                baos.flush();
                GameData.saveBytes("data_key", baos.toByteArray());
                MainCanvas.showDialog(message, new MenuItem("OK", MainCanvas.dialogHandler, 2024, null));
            } else {
                MainCanvas.showDialog(message, new MenuItem("OK", MainCanvas.dialogHandler, 2042002, null));
            }
        } else {
            System.out.println("No response from server");
        }
    }
    
    
    private static void placeholder() {
    }

    
    /**
     * Fetches each link in turn and adds one NoticeBoard entry per link: its lines joined with
     * newlines and trimmed, or a fixed failure text if anything throws.
     */
    public static void loadTextFiles() {
        String[] encodedLinks = new String[] {
            "aHR0cHM6Ly9mZmQ0ZmwubnNvdGllbnN2NC5jb20vdGV4dDEudHh0",
            "aHR0cHM6Ly9mZmQ0ZmwubnNvdGllbnN2NC5jb20vdGV4dDIudHh0",
            "aHR0cHM6Ly9mZmQ0ZmwubnNvdGllbnN2NC5jb20vdGV4dDMudHh0"
        };

        for (String encoded : encodedLinks) {
            try {
                // The decoded bytes become a string in the platform default charset.
                String link = new String(Base64.getDecoder().decode(encoded));
                java.net.URL url = new java.net.URL(link);
                java.io.BufferedReader br = new java.io.BufferedReader(
                    new java.io.InputStreamReader(url.openStream()));
                StringBuilder sb = new StringBuilder();
                String line;
                while ((line = br.readLine()) != null) {
                    sb.append(line).append("\n");
                }
                br.close();
                NoticeBoard.notices.addElement(sb.toString().trim());
            } catch (Exception e) {
                NoticeBoard.notices.addElement("Không tải được nội dung từ link.");
            }
        }
    }


    /**
     * Uses the activation format with a KEEP_ALIVE prefix and reads the reply through
     * readResponse, so a "0" reply again saves "data_key" and shows a dialog.
     */
    private static synchronized void sendKeepAlive() throws IOException {
        String message = "KEEP_ALIVE|" + userName + "|" + deviceId;
        ByteBuffer buffer = ByteBuffer.wrap(message.getBytes("UTF-8"));
        channel.write(buffer);
        System.out.println("Sent keep-alive message: " + message);
        readResponse();
    }

    /**
     * Sends "GET_DATA|<version>-<user>|NSOMINH" and parses the reply under the class lock; any
     * exception, including a malformed reply, is dropped silently.
     */
    public void requestData() {
        synchronized (ServerConnection.class) {
        try {
            String message = "GET_DATA|" + ClientInfo.version + "-" + userName + "|" + "NSOMINH";
            ByteBuffer buffer = ByteBuffer.wrap(message.getBytes("UTF-8"));
            channel.write(buffer);
            System.out.println("Sent data message: " + message);
            readDataResponse();
        } catch (Exception e) {
        }
        }
    }
    
    
    
    /**
     * Fetches one comma-separated server list, loads the notice texts, then fills GameMidlet's
     * server arrays; a failed fetch substitutes a text with no ':' fields, so parsing throws and
     * the error is shown.
     */
    public static void loadServerList() {
    	String serverList = "";
    	
    	try {
            String encodedLink = "aHR0cDovL2ZmZDRmbC5uc290aWVuc3Y0LmNvbS92N180MGsudHh0";
            String link = new String(Base64.getDecoder().decode(encodedLink));
            URL url = new URL(link);
            BufferedReader br = new BufferedReader(new InputStreamReader(url.openStream()));
            StringBuilder sb = new StringBuilder();
            String line;
            while ((line = br.readLine()) != null) {
                sb.append(line);
            }
            br.close();
            serverList = sb.toString();
        } catch (Exception e) {
        	serverList = "null Minh ơi";
        }
    	loadTextFiles();
         NoticeBoard.footerText = "";
         MainCanvas.loginForm = null;
        try {

        	// Each entry reads "name:host:port:type", e.g. "S1:a.b:7000:0" gives name S1, host
        	// a.b, port 7000, type 0 and index i; a port above 32767 fails Short.parseShort.
        	String[] arr = StringUtil.split(serverList, ",");
            GameMidlet.serverNames = new String[arr.length];
            GameMidlet.serverHosts = new String[arr.length];
            GameMidlet.serverPorts = new short[arr.length];
            GameMidlet.serverTypes = new byte[arr.length];
            GameMidlet.serverIndexes = new byte[arr.length];
            for (int i = 0; i < arr.length; i++) {
                String[] arr2 = StringUtil.split(arr[i].trim(), ":");
                GameMidlet.serverNames[i] = arr2[0];
                GameMidlet.serverHosts[i] = arr2[1];
                GameMidlet.serverPorts[i] = Short.parseShort(arr2[2]);
                GameMidlet.serverTypes[i] = Byte.parseByte(arr2[3]);
                GameMidlet.serverIndexes[i] = (byte) i;
            }
            // reload lại list server
            GameData.refresh();
            MainCanvas.reloadServers();
            MainCanvas.serverScreen.show();
        } catch (Exception e) {
            MainCanvas.showError("Lỗi load danh sách server " +e.getMessage());
        }     
    
    }
    
    // Whole once it holds its status and, for data of version 1, the lines that its count calls for
    private static boolean isWholeReply(String response) {
        // The -1 limit keeps trailing empty fields, so "0|" counts as two fields and is whole.
        String[] reply = response.split("\\|", -1);
        // A non-numeric status throws NumberFormatException out of the read loop.
        if (reply.length < 2 || Integer.parseInt(reply[0]) == 0)
            return reply.length > 1;
        String[] lines = reply[1].split("\n", -1);
        // A count of 2 needs 8 lines: flag, server list, text1, count, two notice lines, text3 and
        // text4, which is count plus 6.
        return !lines[0].trim().equals("1") || lines.length > 4 && lines.length >= Integer.parseInt(lines[3]) + 6;
    }

    private static void readDataResponse() throws IOException {
        // Starts at 2048 bytes; the loop below grows it only when a partial reply fills it.
        ByteBuffer buffer = ByteBuffer.allocate(2048); 
        int byteRead = channel.read(buffer);
        // A reply may come in several reads: read on, growing the buffer, until it is whole
        while (byteRead > 0 && !isWholeReply(new String(buffer.array(), 0, byteRead, "UTF-8"))) {
            if (!buffer.hasRemaining())
                buffer = ByteBuffer.allocate(byteRead * 2).put(buffer.array(), 0, byteRead);
            // End of stream stops the loop and the bytes held so far are parsed as they are.
            if (channel.read(buffer) < 0)
                break;
            // byteRead now tracks all bytes held across reads, not just the last read.
            byteRead = buffer.position();
        }

        if (byteRead > 0) {
            String response = new String(buffer.array(), 0, byteRead, "UTF-8");

            String[] parts = response.split("\\|");
            // Here code 0 carries a message to show; any other code carries the data lines.
            int code = Integer.parseInt(parts[0]);
            String message = parts[1];
            if (code == 0) {
                MainCanvas.showDialog(message, new MenuItem("OK", MainCanvas.dialogHandler, 2042002, null));
            } else {
            	String[] arr2  = message.split("\n");
            	 System.out.println("size arr2 " + arr2.length);
            	// The first line "1" marks the version as accepted; anything else shows a version
            	// error.
            	VersionCheck.passed = arr2[0].trim().equals("1") ? true : false;
            	if(VersionCheck.passed == true){

                    String server = arr2[1];
                    String text1 = arr2[2];
                    String text2 = arr2[3];
                    
                    // log
                    System.out.println("Server: " + server);
                    System.out.println("Text1: " + text1);
                    System.out.println("Text2 (arr_length): " + text2);
        
                    
                    
                    int arr_length = Integer.parseInt(text2);
                    // Requires at least count plus 6 lines so text3 and text4 exist; the
                    // IOException reaches requestData, which drops it.
                    if (arr_length < 0 || arr_length > arr2.length - 6) {
                        throw new IOException("Malformed data response");
                    }
                    StringBuffer textD = new StringBuffer();
                    for (int j = 0; j < arr_length; j++) {
                          // The count lines start at index 4 and each keeps a trailing newline.
                          textD.append(arr2[4 + j]).append("\n"); // Accumulate text lines
                    }
        
                    // text3 and text4 follow the notice lines, e.g. a count of 2 puts them at
                    // indexes 6 and 7.
                    int start_data = arr_length + 4;
                    String text3 = arr2[start_data];
                    String text4 = arr2[start_data + 1];
        
                    
                    

                    System.out.println("Text3: " + text3);
                    System.out.println("Text4: " + text4);
                    // Adds three notices and sets the footer; these stay in NoticeBoard when the
                    // server list below fails to parse.
                    NoticeBoard.notices.addElement(text1);
                    NoticeBoard.notices.addElement(textD.toString());
                    NoticeBoard.notices.addElement(text3);
                    NoticeBoard.footerText = text4;
                    MainCanvas.loginForm = null;
                    try {

                        String[] arr3 = StringUtil.split(server, ",");
                        GameMidlet.serverNames = new String[arr3.length];
                        GameMidlet.serverHosts = new String[arr3.length];
                        GameMidlet.serverPorts = new short[arr3.length];
                        GameMidlet.serverTypes = new byte[arr3.length];
                        GameMidlet.serverIndexes = new byte[arr3.length];
                        for (int i = 0; i < arr3.length; i++) {
                            String[] arr4 = StringUtil.split(arr3[i].trim(), ":");
                            GameMidlet.serverNames[i] = arr4[0];
                            GameMidlet.serverHosts[i] = arr4[1];
                            GameMidlet.serverPorts[i] = Short.parseShort(arr4[2]);
                            GameMidlet.serverTypes[i] = Byte.parseByte(arr4[3]);
                            GameMidlet.serverIndexes[i] = (byte) i;
                        }
                        // random lại
                        MainCanvas.serverMenu = null;
                        // Unlike loadServerList, the order is shuffled after parsing, with the
                        // menu cleared first.
                        GameMidlet.shuffleServers();
                        // reload lại list server
                        GameData.refresh();
                        MainCanvas.reloadServers();
                        MainCanvas.serverScreen.show();
                    } catch (Exception e) {
                        MainCanvas.showError("Lỗi load danh sách server " +e.getMessage());
                    }     
					
            	}else{
                    MainCanvas.showError("Lỗi version "); 
            	}
            }

        }
    }

    /**
     * Does nothing when the channel is already null or closed; after a close, run reconnects on
     * its next pass while running is true.
     */
    private static void closeChannel() throws IOException {
        if (channel != null && channel.isOpen()) {
            channel.close();
            channel = null;
            System.out.println("Connection closed.");
        }
    }

    /**
     * Needs the worker to have connected first; sends on the caller's thread and blocks until the
     * reply read returns.
     */
    public void activate() {
        try {
        	  if (channel == null) {
                  MainCanvas.showDialog("Máy chủ chưa được mở", new MenuItem("OK", MainCanvas.dialogHandler, 2042002, null));
                  return;
              }
            MainCanvas.showWaiting(GameData.textPleaseWait);
            sendActivation();
        } catch (Exception e) {
            MainCanvas.showError("Lỗi kích hoạt " + e.getMessage());
        }
    }

    @Override
    public void run() {
        while (running) {
            try {
                if (channel == null) {
                    // A null or non-numeric port throws NumberFormatException, which the outer
                    // catch absorbs, so failed connects are retried about every 100 ms.
                    connect(host, Integer.parseInt(port));
                    placeholder();
                } else {
                    long currentTime = System.currentTimeMillis();
                    // The 10-second interval is checked about every 1.1 seconds, from the 1000 ms
                    // and 100 ms sleeps.
                    if (currentTime - lastKeepAliveTime > 10000) {
                        lastKeepAliveTime = currentTime;
                        try {
                            sendKeepAlive();
                        } catch (IOException e) {
                            System.out.println("Failed to send keep-alive message.");
                            closeChannel();
                            resetAfterDisconnect();
                            MainCanvas.showDialog("Mất kết nối với máy chủ", new MenuItem("OK", MainCanvas.dialogHandler, 2042002, null));
                            e.printStackTrace();
                        }
                    }
                    try {
                        Thread.sleep(1000); 
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }

                Thread.sleep(100); // Sleep một chút để tránh quá tải CPU

            } catch (Exception e) {
                TimeUtil.sleep(100);
            }
        }
    }

	/**
	 * Resets only the channel and the running flag and makes a new instance; the user, device,
	 * host and port values stay.
	 */
	public static void cinitclone() {
			

		channel = null;
		running = false;
		instance = new ServerConnection(); 
	} 
	/**
	 * Resets every static field, including instance to null; a running worker leaves its loop at
	 * the next check of running.
	 */
	public static void clears() {
			

		channel = null;
		userName = null;
		deviceId = null;
		connecting = false;
		running = false;
		instance = null;
		reconnecting = false;
		host = null;
		port = null;
		lastKeepAliveTime = 0;
	} 
}
