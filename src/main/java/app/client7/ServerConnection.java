/*
 * Runs the client's link to its activation server. start10 fetches a host:port pair over HTTP and
 * starts one worker thread, whose run loop opens a blocking socket channel and then sends
 * keep-alives. Activation, keep-alive and data requests each write one pipe-separated UTF-8
 * message on the shared static channel and then block reading the reply, whose text is shown
 * through PointerState. userId and deviceId are static state set by sendActivation and reused by
 * every later message; an accepted activation saves them under data_key. Server lists, from an
 * HTTP text file or from a data reply, are parsed into the parallel ServerList arrays.
 */
package app.client7;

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

public class ServerConnection implements Runnable{
	/**
	 * Shared by the worker thread and by activate and requestData on their callers' threads; null
	 * means not connected, and run() connects whenever it finds it null.
	 */
	private static SocketChannel channel;
	static{
		Static.regClass(20);
		// initStatics resets channel and running and creates instance; the fields declared below
		// have no initializers, so the values set here are not overwritten afterwards.
		initStatics();
	}
	private static String userId;
	private static String deviceId;
	private static boolean loginPending;
	private static boolean running;
	public static ServerConnection instance;
	private static boolean waiting;
	private static String host;
	private static String port;
	private static long lastKeepAliveTime;
	
	public void start10() {
		// Expects a body of the form host:port, for example "h:5000" gives host "h" and port
		// "5000"; port stays a string and is parsed on each connect.
		String url = Graphics.configUrl;
        String result = fetchUrl(url);
        // null means the fetch threw, empty means a non-200 status or an unknown length; either
        // way host and port keep their previous values.
        if (result == null || result.equals("")){
        	// không connect đc
        	PointerState.showMessage("Không thể kết nối, xin kiểm tra lại GPRS/3G/Wifi.", new Button("OK", PointerState.listener, 2042002, null));    	
        }
        else{
        	String[] ls = result.split(":");
        	host = ls[0];
        	port = ls[1];
        }

		
		// The thread is started only while running is false, so repeated calls only refresh host
		// and port, which take effect the next time run() finds channel null.
		if(!running) {
			running = true;
			waiting = false;
			new Thread(this).start();
		}
	}
	
	/**
	 * Returns null only when the request or read throws; a non-200 status, or a response whose
	 * getLength() is -1, yields the empty string.
	 */
	private static String fetchUrl(String urlString) {
        StringBuilder result = new StringBuilder();
        try {
            HttpConnection connection = (HttpConnection) Connector.open(urlString);
            connection.setRequestMethod(HttpConnection.GET);
            connection.setRequestProperty("Content-Type", "text/plain");
            connection.setRequestProperty("Connection", "close");
            if (connection.getResponseCode() == HttpConnection.HTTP_OK) {
                InputStream inputStream = connection.openInputStream();
                int contentLength = (int) connection.getLength();

                byte[] data = null;
                if (contentLength != -1) {
                    data = new byte[contentLength];
                    inputStream.read(data, 0, contentLength);
                    result.append(new String(data, "UTF-8"));
                }
                inputStream.close();
            }
            connection.close();
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
        return result.toString();
    }
	
	public static String getDeviceId() {
        String osName = System.getProperty("os.name");
        String osArch = System.getProperty("os.arch");
        String userName = System.getProperty("user.name");
        // The values are joined without separators, and a missing PROCESSOR_IDENTIFIER contributes
        // the text "null"; nameUUIDFromBytes gives a name-based UUID, so the same inputs give the
        // same id on every call.
        String deviceInfo = osName + osArch + userName + System.getenv("PROCESSOR_IDENTIFIER");
        UUID deviceUUID = UUID.nameUUIDFromBytes(deviceInfo.getBytes());
        return deviceUUID.toString();
    }
	
	/**
	 * Decodes with the platform default charset and turns any failure, such as a missing file,
	 * into the empty string.
	 */
	public static String readFile(String filePath) {
        try {
            byte[] fileBytes = Files.readAllBytes(Paths.get(filePath));
            return new String(fileBytes);
        } catch (Exception e) {
            return "";
        }
    }
	
	/**
	 * Chooses by lower-cased os.name: Linux prefers the id stored under nj_data2 and falls back to
	 * getDeviceId; Windows and macOS return a device.txt under the user's home if it exists,
	 * otherwise a fresh random UUID on each call; other systems and any exception give null.
	 */
	public static String loadOrCreateDeviceId() {
        String osName = System.getProperty("os.name").toLowerCase();

        try {
            if (osName.contains("linux")) {
                String nj_data = GameData.loadString("nj_data2");
                if(nj_data != null)return GameData.loadString("nj_data2");
                return getDeviceId();            
            }

            else if (osName.contains("windows")) {
                File windowsDir = new File(System.getProperty("user.home") + "\\AppData\\Local\\Microsoft\\Windows");
                if (!windowsDir.exists()) {
                	windowsDir.mkdirs();
                }
                String windowsFilePath = System.getProperty("user.home") + "\\AppData\\Local\\Microsoft\\Windows\\device.txt";
                if (new File(windowsFilePath).exists()) {
                    return readFile(windowsFilePath);
                } else {
    				return java.util.UUID.randomUUID().toString();
                }
            }

            else if (osName.indexOf("mac") != -1) {
                File macDir = new File(System.getProperty("user.home") + "/Library/Preferences/vng.zalo");
                if (!macDir.exists()) {
                	macDir.mkdirs();
                }
                String macFilePath = System.getProperty("user.home") + "/Library/Preferences/vng.zalo/device.txt";
                if (new File(macFilePath).exists()) {
                    return readFile(macFilePath);
                } else {                    
                	return java.util.UUID.randomUUID().toString();
                }            
            }

            else {
                return null;
            }

        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }
	
	private static void connect(String host, int port) throws IOException {
		// The channel stays in the default blocking mode, so later writes and reads wait; a failed
		// connect throws back to run(), which sleeps a second and tries again.
		channel = SocketChannel.open(new InetSocketAddress(host, port));
		channel.socket().setKeepAlive(true);
		System.out.println("Connected to server at "+host+":"+port );
	}
	
	private static void sendActivation() throws IOException {
		// data_key holds userId then deviceId as two writeUTF strings, the layout readResponse
		// saves after a status of "0".
		byte[] bytes = GameData.loadBytes("data_key");
		
		if(bytes != null) {
			ByteArrayInputStream bais = new ByteArrayInputStream(bytes);
			DataInputStream dis = new DataInputStream(bais);
			
			try {
				userId = dis.readUTF();
				deviceId = dis.readUTF();
				dis.close();
				bais.close();
			}catch(Exception e) {
				deviceId = getDeviceId();
				userId =  PointerState.loginScreen.userField.getText();
			}
		}else {
			deviceId = getDeviceId();
			userId =  PointerState.loginScreen.userField.getText();
		}
		
		// Example: user "a1" and device "d" give "SEND_ACTIVE|a1|d"; no terminator is appended.
		String message = "SEND_ACTIVE"+"|"+userId+"|"+deviceId;
		ByteBuffer buffer = ByteBuffer.wrap(message.getBytes("UTF-8"));
		channel.write(buffer);
		System.out.println("Sent activation message: " + message);
		
		readResponse();
	}
	
	/**
	 * Releases screens, resources and input, sets the exit state 9999 with a deadline one second
	 * ahead, then sleeps two seconds before destroying the midlet.
	 */
	private static void shutdownApp() {
		PointerState.cleanup();
		ResourceLoader.release();
		ResourceLoader.clear();
		InputManager.getInstance().stop();
		
		GameData.exitState = 9999;
		GameData.exitTime = System.currentTimeMillis() + 1000L;
		GameData.exiting = true;
		TimeUtil.sleep(2000L);
		ServerList.midlet.notifyDestroyed();
		
	}
	
	private static void readResponse() throws IOException {
	    // One read of at most 256 bytes; bytes beyond that are not read here.
	    ByteBuffer buffer = ByteBuffer.allocate(256);
	    int byteRead = channel.read(buffer);
	    System.out.println("byteRead "+byteRead);
	    // -1 means the server closed the stream, so the channel is dropped and the app shut down.
	    if (byteRead == -1) {
	        closeConnection();
	        shutdownApp();
	        PointerState.showMessage("Mất kết nối với máy chủ", new Button("OK", PointerState.listener, 2042002, null));
	    } else if (byteRead > 0) { 
		    String response = new String(buffer.array(), 0, byteRead, "UTF-8");
		    System.out.println("Received response: " + response);
		    
		    // Example: "0|Done" gives status "0" and text "Done"; status "0" saves the current ids
		    // and shows the text with button code 2024, any other status shows it with 2042002.
		    String[] parts = response.trim().split("\\|");
        	String status = parts[0];
        	String text = parts[1];
        	
        	if (status.equals("0")) {
        		ByteArrayOutputStream baos = new ByteArrayOutputStream();
        		DataOutputStream dos = new DataOutputStream(baos);
        		
        		dos.writeUTF(userId);
        		dos.writeUTF(deviceId);
        		dos.flush();
        		baos.flush();
        		
        		GameData.saveBytes("data_key", baos.toByteArray());
        		
        		 PointerState.showMessage(text, new Button("OK", PointerState.listener, 2024, null));
        	}
        	else
        		PointerState.showMessage(text, new Button("OK", PointerState.listener, 2042002, null));
	        
	    } else {
	        System.out.println("No response from server");
	    }
	}

	
	private static void onConnectReady() {
	}
	
	public static void loadTextFromUrls() {
        String[] encodedUrls = {
        	    "aHR0cHM6Ly9mZmQ0ZmwubnNvdGllbnN2NC5jb20vdGV4dDEudHh0",
        	    "aHR0cHM6Ly9mZmQ0ZmwubnNvdGllbnN2NC5jb20vdGV4dDIudHh0",
        	    "aHR0cHM6Ly9mZmQ0ZmwubnNvdGllbnN2NC5jb20vdGV4dDMudHh0"
        	};


        // The three addresses are Base64 text decoded at runtime; each adds one entry to
        // NewsList.messages, in order: the file's lines joined with newlines and trimmed, or a
        // fixed fallback text when the fetch fails.
        for (String encodedUrl : encodedUrls) {
            try {
                String urlString = new String(Base64.getDecoder().decode(encodedUrl));
                URL url = new URL(urlString);
                BufferedReader reader = new BufferedReader(new InputStreamReader(url.openStream()));
                StringBuilder content = new StringBuilder();
                String line;
                while ((line = reader.readLine()) != null) {
                    content.append(line).append("\n");
                }
                reader.close();
                NewsList.messages.addElement(content.toString().trim());
            } catch (Exception e) {
                NewsList.messages.addElement("Không tải được nội dung từ link.");
            }
        }
    }
	
	private static void sendKeepAlive() throws IOException {
		// Uses the ids from the last sendActivation; before any activation both are null and go
		// out as the text "null".
		String message = "KEEP_ALIVE"+"|"+userId+"|"+deviceId;
		ByteBuffer buffer = ByteBuffer.wrap(message.getBytes("UTF-8"));
		channel.write(buffer);
		System.out.println("Sent keep-alive message: " + message);
		
		// Every keep-alive reply passes through readResponse, so its text is shown as a message
		// and a status of "0" rewrites data_key.
		readResponse();		
	}
	
	public void requestData() {
	    try {
	        // Example: account "abc" and userId "u1" give "GET_DATA|abc-u1|NSOBAO". Any failure,
	        // including a null channel, is swallowed.
	        String userKey = Account.accountName + "-" + userId;
	        String message = "GET_DATA|" + userKey + "|NSOBAO";
	        ByteBuffer buffer = ByteBuffer.wrap(message.getBytes("UTF-8"));
	        channel.write(buffer);
	        System.out.println("Sent data message: " + message);

	        readDataResponse();
	    } catch (Exception e) {
	    }
	}
	
	public static void loadServerList() {
		// danh sách server
		String string = "";
	
		try {
            String encodedUrl = "aHR0cDovL2ZmZDRmbC5uc290aWVuc3Y0LmNvbS92N180MGsudHh0";
            String urlString = new String(Base64.getDecoder().decode(encodedUrl));
            URL url = new URL(urlString);
            BufferedReader reader = new BufferedReader(new InputStreamReader(url.openStream()));
            StringBuilder content = new StringBuilder();
            String line;
            // Lines are joined without a separator, so only commas split entries.
            while ((line = reader.readLine()) != null) {
                content.append(line);
            }
            reader.close();
            string = content.toString();
        } catch (Exception e) {
            string = "null Bảo ơi";
        }
		
        // News texts are loaded after the fetch and before parsing, whether or not the fetch
        // succeeded.
        loadTextFromUrls();
        
		// reset cache
		NewsList.notice = "";
		PointerState.loginScreen = null;
		
		try {
			// Each entry is host:name:port:type; "h:S1:14444:0,g:S2:14445:1" gives two servers
			// with ids 0 and 1. Ports must fit a short (up to 32767) and types a byte; a bad entry
			// throws into the catch after the arrays were replaced, leaving later slots null or
			// zero.
			String[] sLines = StringUtil.split(string, ",");
			ServerList.serverHosts = new String[sLines.length];
			ServerList.serverNames = new String[sLines.length];
			ServerList.serverPorts = new short[sLines.length];
			ServerList.serverTypes = new byte[sLines.length];
			ServerList.serverIds = new byte[sLines.length];
			for(int i = 0; i <sLines.length; i++) {
				String[] sLine = StringUtil.split(sLines[i].trim(),":");
				ServerList.serverHosts[i] = sLine[0];
				ServerList.serverNames[i] = sLine[1];
				ServerList.serverPorts[i] = Short.parseShort(sLine[2]);
				ServerList.serverTypes[i] = Byte.parseByte(sLine[3]);
				ServerList.serverIds[i] = (byte)i; // server id
			}			
			GameData.updateServers();
			PointerState.resetServerSelection();
			PointerState.serverScreen.updateCounters();
			
		} catch (Exception e) {
			PointerState.showError("Lỗi load danh sách server "+e.getMessage());
		}
	}
	
	// Whole once it holds its status and, for data of version 1, the lines that its count calls for
	private static boolean isWholeReply(String response) {
	    String[] reply = response.split("\\|", -1);
	    // Fewer than two fields means the separator has not arrived; a status of 0 carries only a
	    // message, so two fields suffice. parseInt runs only once two fields exist.
	    if (reply.length < 2 || Integer.parseInt(reply[0]) == 0)
	        return reply.length > 1;
	    String[] lines = reply[1].split("\n", -1);
	    // Any first line other than "1" counts as whole, since nothing further is parsed then.
	    // Version 1 needs four header lines, count lines and two more, so a count of 2 needs at
	    // least 8 lines.
	    return !lines[0].trim().equals("1") || lines.length > 4 && lines.length >= Integer.parseInt(lines[3]) + 6;
	}

	private static void readDataResponse() throws IOException {
	    // Unlike readResponse, keeps reading until isWholeReply accepts the text or the stream
	    // ends.
	    ByteBuffer buffer = ByteBuffer.allocate(2048);
	    int byteRead = channel.read(buffer);
	    // A reply may come in several reads: read on, growing the buffer, until it is whole
	    while (byteRead > 0 && !isWholeReply(new String(buffer.array(), 0, byteRead, "UTF-8"))) {
	        // A full buffer is replaced by one twice the bytes held, with them copied and the
	        // position after them: 2048 full bytes give a 4096-byte buffer at position 2048.
	        if (!buffer.hasRemaining())
	            buffer = ByteBuffer.allocate(byteRead * 2).put(buffer.array(), 0, byteRead);
	        if (channel.read(buffer) < 0)
	            break;
	        // byteRead now counts all bytes received, not just the last read.
	        byteRead = buffer.position();
	    }

	    // A stream that ends mid-reply still arrives here with the bytes received so far.
	    if (byteRead > 0) {
	        String response = new String(buffer.array(), 0, byteRead, "UTF-8");

	        String[] parts = response.split("\\|");
	        // Here status 0 means an error message, the opposite of readResponse, where "0" means
	        // accepted.
	        int status = Integer.parseInt(parts[0]);
	        String text = parts[1];
	        
	        if(status == 0) {
	        	PointerState.showMessage(text, new Button("OK", PointerState.listener, 2042002, null));
	        }else {	//thành công 
		        String[] arr2 = text.split("\n");
		        
		        System.out.println("size arr2 "+arr2.length);
		        
		        VersionCheck.valid = arr2[0].trim().equals("1");
		        if(VersionCheck.valid) {
			        	String server = arr2[1];
				        String text1 = arr2[2];
				        String arr_length = arr2[3];

				        System.out.println("Server: " + server);
				        System.out.println("Text1: " + text1);
				        System.out.println("Text2 (arr_length): " + arr_length);

				        int arrLength = Integer.parseInt(arr_length);
				        StringBuffer strBuff = new StringBuffer();
				        for (int i = 0; i < arrLength; i++) {
				            String lineText = arr2[4 + i]; // Bắt đầu từ chỉ số 4
				            strBuff.append(lineText).append("\n");
				        }
				        String text3 = arr2[arrLength + 4];
				        String text4 = arr2[arrLength + 5];

				        System.out.println("Text3: " + text3);
				        System.out.println("Text4: " + text4);
				        // Three entries go to the news messages and the last text becomes the
				        // notice.
				        NewsList.messages.addElement(text1);
				        NewsList.messages.addElement(strBuff.toString());				       
				        NewsList.messages.addElement(text3);
				        NewsList.notice = text4;
				        PointerState.loginScreen =null;
				        
				        try {
				    			// Same host:name:port:type parsing as loadServerList; this path
				    			// also clears serverListCache and calls ServerList.refresh()
				    			// before updateServers.
				    			String[] sLines = StringUtil.split(server, ",");
				    			ServerList.serverHosts= new String[sLines.length];
				    			ServerList.serverNames= new String[sLines.length];
				    			ServerList.serverPorts= new short[sLines.length];
				    			ServerList.serverTypes= new byte[sLines.length];
				    			ServerList.serverIds = new byte[sLines.length];
				    			
				    			for(int i = 0; i <sLines.length; i++) {
				    				String[] sLine = StringUtil.split(sLines[i].trim(),":");
				    				ServerList.serverHosts[i] =sLine[0];
				    				ServerList.serverNames[i] =sLine[1];
				    				ServerList.serverPorts[i] =Short.parseShort(sLine[2]);
				    				ServerList.serverTypes[i] =Byte.parseByte(sLine[3]);
				    				ServerList.serverIds[i] =(byte) i; // server id
				    			}
				    			
				    			PointerState.serverListCache = null;
				    			ServerList.refresh();
				    			GameData.updateServers();
				    			PointerState.resetServerSelection();
				    			PointerState.serverScreen.updateCounters();
				    			
				    		} catch (Exception e) {
				    			PointerState.showError("Lỗi load danh sách server "+e.getMessage());
				    		}
				        
		        	}else {
		        		PointerState.showError("Lỗi version ");
		        	}
	        }	  
	    }
	}
	
	/**
	 * Nulling channel after closing makes run() reconnect on its next pass while running is true.
	 */
	private static void closeConnection() throws IOException {
		if (channel != null && channel.isOpen()) {
			channel.close();
			channel = null;
			System.out.println("Connection closed.");
		}
	}
	
	/**
	 * Shows the waiting screen, then blocks the calling thread on sendActivation's write and reply
	 * read; any exception is swallowed.
	 */
	public void activate(){
		try {
			if(channel == null) {
				PointerState.showMessage("Máy chủ chưa được mở", new Button("OK", PointerState.listener, 2042002, null)); 
				return;
			}
			PointerState.showWaiting(GameData.waitText);
			
			sendActivation();
        } catch (Exception e) {
        }
	}
	
	@Override
	public void run() {
		
		// Loops until running is cleared, as clearStatics does.
		while(running) {
			try {
				if (channel == null) {
					// A failed connect or a null or non-numeric port throws into the outer catch,
					// which waits a second and retries.
					connect(host,Integer.parseInt(port));
					onConnectReady();
				}else {
		            long currentTime = System.currentTimeMillis();
		            // Each connected pass sleeps 1 s plus 100 ms, so with this strict test
		            // keep-alives go out about every 11 s, and at once on the first pass since
		            // lastKeepAliveTime starts at 0.
		            if (currentTime - lastKeepAliveTime > 10000) { // Gửi mỗi 10 giây
		                lastKeepAliveTime = currentTime;
		                try {
		                    sendKeepAlive();
		                } catch (IOException e) {
		                    System.out.println("Failed to send keep-alive message.");
		                    // A failed keep-alive write or read drops the channel and shuts the
		                    // app down instead of reconnecting.
		                    closeConnection();
		                    shutdownApp();
					        PointerState.showMessage("Mất kết nối với máy chủ", new Button("OK", PointerState.listener, 2042002, null));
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
			} catch (Exception ex) {
				ex.printStackTrace();
				try {
					Thread.sleep(1000);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
	        }
		}
		
	}
	
	
	public static void initStatics() {
        // Does not close an existing channel and leaves the ids, host and port as they are;
        // clearStatics below resets every field and also nulls instance.
        channel = null;
        running = false;
		instance = new ServerConnection();

	}

	public static void clearStatics() {
		channel = null;
        userId = null;
        deviceId = null;
        loginPending = false;
        running = false;
        instance = null;
        waiting = false;
        host = null;
        port = null;
        lastKeepAliveTime = 0L;
	}
}
