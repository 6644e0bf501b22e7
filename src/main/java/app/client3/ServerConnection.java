/*
 * Handles the client's networking. It reads a host:port pair from a config URL, then a background
 * thread opens a TCP SocketChannel and sends a KEEP_ALIVE line about every 10 s. Callers use the
 * same channel for activation (SEND_ACTIVE) and data requests (GET_DATA). Messages are
 * '|'-separated UTF-8 text, and replies start with a numeric code. Data replies fill NewsList and
 * ServerList. All state is static and shared between the thread and callers, and the three senders
 * lock the class around each write and its matching read.
 */
package app.client3;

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
    private static SocketChannel channel;
	private static String userId;
    private static String deviceId;
    
    private static boolean ready ;
    /**
     * Guards thread start and keeps run looping; cinitclone and clears set it false.
     */
    private static boolean running ;
    public static ServerConnection instance;
    private static boolean connecting;
    private static String host;
    private static String port;

    static {
        Static.regClass(20);
        cinitclone();
    }
 

    /**
     * Config text is split at ':' into host and port; the port is kept as text and parsed on each
     * open attempt.
     */
    public void startClient() {
    	String finfo ;
    	if ((finfo = fetchText(Graphics.configUrl)) == null || finfo.equals("")) {
			PointerState.showAlert("Không thể kết nối, xin kiểm tra lại GPRS/3G/Wifi.", new MenuItem("OK",PointerState.dialogListener, 2042002, null));
		} else {
			String[] temp = finfo.split(":");
			host=temp[0];
			port=temp[1];
		}
    	// Only one loop thread is started while running stays true.
    	if (!running) {
    		running = true;
    		connecting = false;
    		new Thread((Runnable)this).start();
        }
    }
    

    
    /**
     * Returns "" when the status is not 200 or the length is unknown (-1), and null on any
     * exception. The body is read with a single read of the declared length.
     */
    private static String fetchText(String webURL) {
		HttpConnection con = null;
		InputStream is = null;
		try {
			con = (HttpConnection)Connector.open(webURL);
			con.setRequestMethod("GET");
			con.setRequestProperty("Content-Type", "text/plain");
			con.setRequestProperty("Connection", "close");
			String result = "";
			if (con.getResponseCode() == HttpConnection.HTTP_OK) {
				is = con.openInputStream();
				int len = 0;
				if ((len = (int) con.getLength()) != -1) {
					byte[] data = new byte[len];
					is.read(data, 0, len);
					result = new String(data, "UTF-8");
				}
				is.close();
			}
			con.close();
			return result;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}
   
    public static String generateDeviceId() {
    	String osName = System.getProperty("os.name");
		String osArch = System.getProperty("os.arch");
		String osUser = System.getProperty("user.name");
		String osCpu = System.getenv("PROCESSOR_IDENTIFIER");
		
		// A name-based UUID, so the same OS name, arch, user and CPU variable always give the same
		// id; a missing variable adds the text "null".
		UUID uuid = UUID.nameUUIDFromBytes((osName + osArch + osUser + osCpu).getBytes());
        return uuid.toString();
        }
   
    /**
     * Returns "" on any failure and decodes with the platform default charset.
     */
    public static String readFile(String filePath) {
		try {
			byte[] readAllBytes = Files.readAllBytes(Paths.get(filePath));
			return new String(readAllBytes);
		} catch (Exception e) {
			return "";
		}
	}
   
    /**
     * On Linux, the stored "nj_data2" value is used, else a derived id. On Windows and macOS,
     * device.txt is read from a per-user folder (the folder is created if missing), else a random
     * UUID is returned. Any other OS gives null.
     */
    public static String loadDeviceKey() {
		String key = null;
		String osname = System.getProperty("os.name").toLowerCase();
		try {
			if (osname.contains("linux")) {
				if (GameData.loadString("nj_data2") != null) {
					key = GameData.loadString("nj_data2");
				} else {
					key = generateDeviceId();
				}
			} else if (osname.contains("windows")) {
				String fileversion = System.getProperty("user.home") + "\\AppData\\Local\\Microsoft\\Windows";
				File filever = new File(fileversion);
				if (!filever.exists()) {
					filever.mkdirs();
				}
				String devicepath = System.getProperty("user.home") + "\\AppData\\Local\\Microsoft\\Windows\\device.txt";
				File file = new File(devicepath);
					if(file.exists()) {
						key = readFile(devicepath);
					}else {
						UUID uuid = UUID.randomUUID();
						key = uuid.toString();
					}
			    }else if (osname.indexOf("mac") != -1) {
				String fileversion = System.getProperty("user.home") + "/Library/Preferences/vng.zalo";
				File filever = new File(fileversion);
				if (!filever.exists()) {
					filever.mkdirs();
				}
				String devicepath = System.getProperty("user.home") + "/Library/Preferences/vng.zalo/device.txt";
				File file = new File(devicepath);
					if(file.exists()) {
						key = readFile(devicepath);
					}else {
						UUID uuid = UUID.randomUUID();
						key = uuid.toString();
					}
			    }
			}catch (Exception e) {
			e.printStackTrace();
				return key;
		}return key;
	}
    
    private static void openChannel(String host, int port) throws IOException {
         // Blocks until the connection is made or fails; the IOException goes back to run, which
         // retries.
         channel = SocketChannel.open(new InetSocketAddress(host, port));
        channel.socket().setKeepAlive(true);
        System.out.println("Connected to server at " + host + ":" + port);
    }
    public static void cinitclone() {
      
	     channel = null ;
	        
	     running = false;
	     instance = new ServerConnection();
    }
    public static void clears() {
    	  channel = null;
    	     userId = null;
    	     deviceId = null;
    	     ready = false;
    	     running =false;
    	     instance = null;
    	     connecting = false;
            host = null;
            port = null;
            lastKeepAlive = 0;
    }
    private static synchronized void sendActivation() throws IOException {
        // The stored key holds two writeUTF strings, user id then device id, as written by
        // readResponse on success. If it is missing or unreadable, the device id is derived and
        // the user id is taken from the login field.
        byte[] arr = GameData.loadBytes("data_key");
    	if (arr != null) {
	    	    ByteArrayInputStream bis = new ByteArrayInputStream(arr);
	    		DataInputStream dis = new DataInputStream(bis);
	    		 try {
	    	         userId = dis.readUTF();
	    	         deviceId = dis.readUTF();
	               	dis.close();
	                bis.close();
	               
	             } catch (Exception e) {
	            	 deviceId = generateDeviceId();
	     	        userId = PointerState.loginScreen.userField.getText();
	            }
    	} else {
    		 deviceId = generateDeviceId();
    		 userId = PointerState.loginScreen.userField.getText();
    	}
        String message = "SEND_ACTIVE|" + userId + "|" + deviceId;
        ByteBuffer buffer = ByteBuffer.wrap(message.getBytes("UTF-8"));
        channel.write(buffer);
        System.out.println("Sent activation message: " + message);
        // Waits for the server's reply on the caller's thread while the class lock is still held.
        readResponse();
    }
    private static void exitApp() {
    	PointerState.cleanup();
		ResourceLoader.clear();
		ResourceLoader.release();
		InputManager.getInstance().reset();
    	GameData.exitState=9999;
    	// exitTime is set one second ahead, and the app sleeps two seconds before notifyDestroyed.
    	GameData.exitTime = System.currentTimeMillis() + 2000 - 1000;
		GameData.exiting = true;
		TimeUtil.sleep(2000);
		ServerList.midlet.notifyDestroyed();
    }

	private static void readResponse() throws IOException {
        // Reads a single read of up to 256 bytes. -1 means the server closed, which tears down and
        // exits the app.
        ByteBuffer buffer = ByteBuffer.allocate(256);
        int bytesRead = channel.read(buffer);
        System.out.println("byteRead "+bytesRead);
        if (bytesRead == -1) {
            closeChannel();
            exitApp();
            PointerState.showAlert("Mất kết nối với máy chủ", new MenuItem("OK",PointerState.dialogListener, 2042002, null));
        } else if (bytesRead > 0) {
            String response = new String(buffer.array(), 0, bytesRead, "UTF-8");
            System.out.println("Received response: " + response);
            // A reply such as "0|ok" splits into code "0" and message "ok"; fewer than two fields
            // are logged and ignored.
            String[] result = response.trim().split("\\|");
            if (result.length < 2) {
                System.out.println("Invalid response from server");
                return;
            }
            String errorCode = result[0];
            String errorMessage = result[1];
            // Code "0" saves userId and deviceId under "data_key" and shows the message with
            // action 2024; other codes show it with 2042002.
            if (errorCode.equals("0")){
            	 ByteArrayOutputStream bos = new ByteArrayOutputStream();
	    		 DataOutputStream dos = new DataOutputStream(bos);
	    		 dos.writeUTF(userId);
	    		 dos.writeUTF(deviceId);
	    		 dos.flush();
	    		 bos.flush();
	    		 byte[] id = bos.toByteArray(); 
	    		 GameData.saveBytes("data_key", id);
	    		 PointerState.showAlert(errorMessage, new MenuItem("OK",PointerState.dialogListener, 2024, null));
            } else {
            	PointerState.showAlert(errorMessage, new MenuItem("OK",PointerState.dialogListener, 2042002, null));
            }
        } else {
            System.out.println("No response from server");
        }
    }

    private static void idle() {
	}
    /**
     * Each link is decoded and fetched, and its trimmed text is added to NewsList.items. A failure
     * adds a fallback line, so each link adds exactly one entry.
     */
    public static void loadNotices() {
        String[] base64Links = new String[] {
            "aHR0cHM6Ly9mZmQ0ZmwubnNvdGllbnN2NC5jb20vdGV4dDEudHh0",
            "aHR0cHM6Ly9mZmQ0ZmwubnNvdGllbnN2NC5jb20vdGV4dDIudHh0",
            "aHR0cHM6Ly9mZmQ0ZmwubnNvdGllbnN2NC5jb20vdGV4dDMudHh0"
        };

        for (String b64 : base64Links) {
            try {
                // Giải mã
                byte[] decodedBytes = Base64.getDecoder().decode(b64);
                String link = new String(decodedBytes);

                // Tải nội dung từ link đã giải mã
                URL url = new URL(link);
                BufferedReader in = new BufferedReader(new InputStreamReader(url.openStream()));
                StringBuilder content = new StringBuilder();
                String inputLine;
                while ((inputLine = in.readLine()) != null) {
                    content.append(inputLine).append("\n");
                }
                in.close();

                // Thêm nội dung vào danh sách
                NewsList.items.addElement(content.toString().trim());
            } catch (Exception e) {
                NewsList.items.addElement("Không tải được nội dung từ link.");
            }
        }
    }
    /**
     * Time of the last keep-alive in ms; starting at 0 makes the first one go out on the loop pass
     * after connecting.
     */
    private static long lastKeepAlive = 0;
    private static synchronized void sendKeepAlive() throws IOException {
        String message = "KEEP_ALIVE|" +userId + "|" + deviceId;
        ByteBuffer buffer = ByteBuffer.wrap(message.getBytes("UTF-8"));
        channel.write(buffer);
        System.out.println("Sent keep-alive message: " + message);
        readResponse();  
    }
    public void requestData() {
    	 
    	try {
    	synchronized (ServerConnection.class) {
    	// The request is GET_DATA|<account name>-<user id>|<fixed tag>; any failure, including in
    	// the reply handling, is swallowed.
    	String message = "GET_DATA|" + Account.name+"-"+userId+"|"+ "NSOMINH";
         ByteBuffer buffer = ByteBuffer.wrap(message.getBytes("UTF-8"));
         channel.write(buffer);
         System.out.println("Sent data message: " + message);
        readDataResponse();
    	}
    	} catch ( Exception ex) {}
   }   
    public static void loadServerList() {
        // Entries are comma-separated name:host:port:flag records; "A:h1:100:0,B:h2:200:1" gives
        // two servers with ids 0 and 1.
        String serverdata = "";

        try {
            // Dịch base64 thành URL
            String encodedUrl = "aHR0cDovL2ZmZDRmbC5uc290aWVuc3Y0LmNvbS92N180MGsudHh0";
            String decodedUrl = new String(Base64.getDecoder().decode(encodedUrl));

            // Tải dữ liệu từ URL vừa tạo
            URL url = new URL(decodedUrl);
            BufferedReader in = new BufferedReader(new InputStreamReader(url.openStream()));
            StringBuilder response = new StringBuilder();
            String inputLine;
            while ((inputLine = in.readLine()) != null) {
                response.append(inputLine);
            }
            in.close();
            serverdata = response.toString();
        } catch (Exception e) {
            serverdata = "null Minh ơi";
        }

        // Notices are loaded before the server list is parsed, so they are in place when the main
        // screen updates.
        loadNotices();

        NewsList.notice = "";
        PointerState.loginScreen = null;

        try {
            String[] servers = StringUtil.split(serverdata, ",");
            ServerList.names = new String[servers.length];
            ServerList.hosts = new String[servers.length];
            ServerList.ports = new short[servers.length];
            ServerList.flags = new byte[servers.length];
            ServerList.ids = new byte[servers.length];

            for (int i = 0; i < servers.length; i++) {
                String[] parts = StringUtil.split(servers[i].trim(), ":");
                ServerList.names[i]     = parts[0];
                ServerList.hosts[i] = parts[1];
                ServerList.ports[i] = Short.parseShort(parts[2]);
                ServerList.flags[i]    = Byte.parseByte(parts[3]);
                ServerList.ids[i] = (byte) i;
                
            }
            GameData.reload();
            PointerState.refresh();
            PointerState.mainScreen.update();
        } catch (Exception ex) {
            PointerState.showError("Lỗi load danh sách server " + ex.getMessage());
        }
    }


    // Whole once it holds its status and, for data of version 1, the lines that its count calls for
    private static boolean isWholeReply(String response) {
        // With limit -1, trailing empty fields are kept. For "1|1\ns\nt1\n2\na\nb\nt3\nt4" there
        // are 8 lines and the count is 2, so 8 >= 2 + 6 and the reply is whole.
        String[] reply = response.split("\\|", -1);
        if (reply.length < 2 || Integer.parseInt(reply[0]) == 0)
            return reply.length > 1;
        String[] lines = reply[1].split("\n", -1);
        return !lines[0].trim().equals("1") || lines.length > 4 && lines.length >= Integer.parseInt(lines[3].trim()) + 6;
    }

    private static void readDataResponse() throws IOException {
        // Stops on end of stream or once isWholeReply accepts the text; bytesRead always holds the
        // total read so far.
        ByteBuffer buffer = ByteBuffer.allocate(2048); // Tạo ByteBuffer
        int bytesRead = channel.read(buffer); // Đọc dữ liệu từ channel
        // A reply may come in several reads: read on, growing the buffer, until it is whole
        while (bytesRead > 0 && !isWholeReply(new String(buffer.array(), 0, bytesRead, "UTF-8"))) {
            if (!buffer.hasRemaining())
                buffer = ByteBuffer.allocate(bytesRead * 2).put(buffer.array(), 0, bytesRead);
            if (channel.read(buffer) < 0)
                break;
            bytesRead = buffer.position();
        }

        if (bytesRead > 0) {
       	 // Splitting on '|' means any '|' inside data truncates it to its first segment.
       	 String[] result = new String(buffer.array(), 0, bytesRead, "UTF-8").split("\\|");
       	  if (result.length < 2) {
       		  System.out.println("Invalid data response from server");
       		  return;
       	  }
       	  // Code 0 means the data part is a message to show; any other code means it carries
       	  // lines.
       	  int code = Integer.parseInt(result[0]);
       	  String data = result[1];
            if (code == 0) {
            	PointerState.showAlert(data, new MenuItem("OK",PointerState.dialogListener, 2042002, null));
            } else {
            String[] arr2 =   ((String) data).split("\n");
            System.out.println("size arr2 "+arr2.length);
            // Only a first line of exactly "1" passes; anything else shows the version error.
            VersionCheck.passed =  (arr2[0].trim().equals("1")); 
            if (VersionCheck.passed) {
            	 if (arr2.length < 4) {
            		 System.out.println("Invalid data response from server");
            		 return;
            	 }
            	 String serverdata = arr2[1];
                 String text1 = arr2[2];
                 String text2 = arr2[3]; 
                 
                 System.out.println("Server: " + serverdata);
                 System.out.println("Text1: " + text1);
                 System.out.println("Text2 (arr_length): " + text2);

                 // 2. Đọc số lượng task từ text2
                 int arr_length = Integer.parseInt(text2.trim());
                 if (arr_length < 0 || arr_length > arr2.length - 6) {
                	 System.out.println("Invalid data response from server");
                	 return;
                 }
                 StringBuffer task = new StringBuffer();
                 // 3. Đọc các dòng task
                 for (int i = 0; i < arr_length; i++) {
                	 task.append(arr2[4 + i]).append("\n");
                 }

                 // 4. Lấy text3 và text4 sau task
                 String text3 = arr2[4 + arr_length];
                 String text4 = arr2[4 + arr_length + 1];

                 System.out.println("Text3: " + text3);
                 System.out.println("Text4: " + text4);
               

                 // Three news entries are added (text1, the joined tasks, text3), and text4
                 // becomes the notice.
                 NewsList.items.addElement(text1);
            NewsList.items.addElement(task.toString());
           
            NewsList.items.addElement(text3);
            NewsList.notice  = text4;	
            PointerState.loginScreen=null;
            try{
         		// Uses the same name:host:port:flag format as loadServerList; serverInfo is
         		// cleared and the list refreshed before the data reload.
         		String [] servers = StringUtil.split(serverdata, ",");
         		ServerList.names		= new String[servers.length];
         		ServerList.hosts		= new String[servers.length];
         		ServerList.ports		= new short[servers.length];
         		ServerList.flags		= new byte[servers.length];
         		ServerList.ids   	= new byte[servers.length];
         		for(int i = 0; i < servers.length; i++) {
         			String[]	info	= StringUtil.split(servers[i].trim(), ":");
         			ServerList.names[i]	= 	info[0];
         			ServerList.hosts[i] = 	info[1];
         			ServerList.ports[i] =   Short.parseShort(info[2]);
         			ServerList.flags[i] =   Byte.parseByte(info[3]);
         			ServerList.ids[i] = (byte)i;
         		}
         		PointerState.serverInfo = null;
         		ServerList.refresh();
         		GameData.reload();
         		PointerState.refresh();
         		PointerState.mainScreen.update();
         	}catch(Exception ex) {
         		PointerState.showError("Lỗi load danh sách server "+ex.getMessage());
         	}
         } else {
        	 PointerState.showError("Lỗi version ");
         	
         }
            }
        }
    }

    private static void closeChannel() throws IOException {
        // Setting channel to null makes the run loop reconnect on its next pass while running is
        // still true.
        if (channel != null && channel.isOpen()) {
            channel.close();
            channel = null;
            System.out.println("Connection closed.");
        }
    }
    public void activate() {
        try {
            // Needs the channel opened by the run thread first; until then, only an alert is
            // shown.
            if (channel == null) {
            	PointerState.showAlert("Máy chủ chưa được mở", new MenuItem("OK",PointerState.dialogListener, 2042002, null));
                return;
            }
            PointerState.showWaiting(GameData.waitingText);
            sendActivation();
        } catch (Exception ex) {
        	PointerState.showAlert("Mất kết nối với máy chủ", new MenuItem("OK",PointerState.dialogListener, 2042002, null));
        }
    }
    @Override
    public void run() {
        // Each pass opens the channel if there is none, or else sends a keep-alive once more than
        // 10000 ms have passed and then sleeps 1 s. Every pass ends with another 100 ms sleep, and
        // any exception, such as a failed connect, waits 100 ms and tries again.
        while (running) {
			try {
				if(channel == null) {
					openChannel(host, Integer.parseInt(port)); 
					idle();
    			} else {
    				long currentTime = System.currentTimeMillis();
				    if ((currentTime - lastKeepAlive) > 10000) { // mỗi 10 giây
				        lastKeepAlive = currentTime;
				        try {
				            sendKeepAlive(); // gọi hàm gửi/nhận dữ liệu
				        } catch (IOException e) {
				            System.out.println("Failed to send keep-alive message.");
				            closeChannel(); exitApp();
				            PointerState.showAlert("Mất kết nối với máy chủ", new MenuItem("OK",PointerState.dialogListener, 2042002, null));
				            e.printStackTrace();
				        }
				    }
		
				    try {
				        Thread.sleep(1000); // sleep 1s
				    } catch (InterruptedException ie) {
				        ie.printStackTrace();
				    }

				}
				Thread.sleep(100);
			} catch (Exception e) {
				TimeUtil.sleep(100);
		
			}
		}
    }
}
