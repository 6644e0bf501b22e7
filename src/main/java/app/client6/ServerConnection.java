/*
 * Keeps one client TCP link to a server whose host and port come from an HTTP lookup, and
 * exchanges pipe-separated text messages over it. start9 fetches "host:port" and starts a
 * background thread. That thread opens the socket whenever it is null and, once it is open, sends
 * a keep-alive about every ten seconds. activate and requestData send SEND_ACTIVE and GET_DATA
 * from the caller's thread. They and the keep-alive share the static socket and credentials and
 * hold the class lock, because each write is followed by a blocking read of its reply. Replies
 * drive dialogs, the saved key, the news list and the server list.
 */
package app.client6;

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
	 * Null means not connected; the run loop reopens it on its next pass, and closeSocket sets it
	 * back to null.
	 */
	private static SocketChannel socket;
	private static String clientId;
	private static String clientKey;
	private static boolean idle;
	private static boolean running;
	public static ServerConnection instance;
	private static boolean loading;
	private static String host;
	private static String port;
	/**
	 * Starts at 0, so the first pass with an open socket sends a keep-alive at once.
	 */
	private static long lastKeepAlive;

	static {
		Static.regClass(20);
		cinitclone();
	}
	
	public void start9() {
		// On a failed lookup only a dialog is shown; host and port keep their earlier values, null
		// on a first start, and the thread still starts. Integer.parseInt then throws on every
		// pass, and the run loop retries every 100 ms.
		String response = httpGet(Canvas.serverInfoUrl);
		if (response == null || response.equals("")) {
			GameCanvas.showDialog("Không thể kết nối, xin kiểm tra lại GPRS/3G/Wifi.", new MenuItem("OK", GameCanvas.defaultListener, 2042002, null));
		}else {
			String[] split= response.split(":");
			host = split[0];
			port = split[1];
		}
		// Prevents a second thread on repeated calls; new host and port values still take effect
		// at the next reconnect.
		if (!running) {
			running = true;
			loading = false;
			new Thread(this).start();
		}
	}
	/**
	 * Returns null on any exception, and "" for a non-200 status or an unknown length; start9
	 * treats both as failure.
	 */
	private static String httpGet(String url) {
        String response= "";
        try {
            HttpConnection connection= (HttpConnection) Connector.open(url);
            connection.setRequestMethod("GET");
            connection.setRequestProperty("Content-Type", "text/plain");
            connection.setRequestProperty("Connection", "close");
            int responseCode= connection.getResponseCode();
            if (responseCode == HttpConnection.HTTP_OK) {
                InputStream input= connection.openInputStream();
                // getLength is -1 without a Content-Length header, so the body is not read and the
                // result stays "".
                int length= (int) connection.getLength();
                if (length != -1) {
                    ByteArrayOutputStream data= new ByteArrayOutputStream();
                    byte[] chunk= new byte[1024];
                    int remaining= length;
                    // Reads exactly the announced length, or less if the stream ends early.
                    while (remaining > 0) {
                        int n= input.read(chunk, 0, Math.min(chunk.length, remaining));
                        if (n == -1) {
                            break;
                        }
                        data.write(chunk, 0, n);
                        remaining -= n;
                    }
                    response= new String(data.toByteArray(), "UTF-8");
                }
                input.close();
            }
            connection.close();
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
        return response;
    }
	/**
	 * Builds a name-based UUID from OS name, architecture, user name and PROCESSOR_IDENTIFIER, so
	 * the same machine and user give the same value on every run. A missing environment variable
	 * joins in as the text "null".
	 */
	public static String machineUuid() {
		String osName = System.getProperty("os.name");
		String osArch = System.getProperty("os.arch");
		String userName = System.getProperty("user.name");
		String processorIdentifier = System.getenv("PROCESSOR_IDENTIFIER");
		String combined = osName + osArch + userName + processorIdentifier;
		return UUID.nameUUIDFromBytes(combined.getBytes()).toString();
	}
	
	/**
	 * Returns "" on any error; the content is not trimmed, so a trailing newline in the file
	 * becomes part of the returned ID.
	 */
	public static String readFile(String filePath) {
        try {
            byte[] data= Files.readAllBytes(Paths.get(filePath));
            return new String(data);
        } catch (Exception e) {
            return "";
        }
	}
	
	
	/**
	 * Windows and macOS return device.txt's content if the file exists, otherwise a new random
	 * UUID on each call, since nothing here writes the file. Other systems, or an exception, give
	 * null.
	 */
	public static String getDeviceId() {
		String osName= System.getProperty("os.name").toLowerCase();
		try {
			if (osName.contains("linux")) {
				if (GameData.loadString("nj_data2") != null) {
					return GameData.loadString("nj_data2");
				}else {
					return machineUuid();
				}
			} else if (osName.contains("windows")) {
				File firstEncounter = new File(System.getProperty("user.home") + "\\AppData\\Local\\Microsoft\\Windows");
				if (!firstEncounter.exists()) {
					firstEncounter.mkdirs();
				}
				String firstEncounterFile = System.getProperty("user.home") + "\\AppData\\Local\\Microsoft\\Windows\\device.txt";
				if (new File(firstEncounterFile).exists()) {
					return readFile(firstEncounterFile);
				} else {
					return UUID.randomUUID().toString();
				}
			} else if (osName.indexOf("mac") != -1) {
				File firstEncounter = new File(System.getProperty("user.home") + "/Library/Preferences/vng.zalo");
				if (!firstEncounter.exists()) {
					firstEncounter.mkdirs();
				}
				String firstEncounterFile = System.getProperty("user.home") + "/Library/Preferences/vng.zalo/device.txt";
				if (new File(firstEncounterFile).exists()) {
					return readFile(firstEncounterFile);
				}
				return UUID.randomUUID().toString();
			}
		} catch (Exception ignored) {
			ignored.printStackTrace();
		}
		return null;
	}
	/**
	 * Blocking connect; on failure it throws and leaves socket null, so the run loop tries again.
	 */
	private static void openSocket(String ip, int port2) throws IOException {
		socket= SocketChannel.open(new InetSocketAddress(ip, port2));
		socket.socket().setKeepAlive(true);
		System.out.println("Connected to server at " + ip + ":" + port2);
	
	}
	/**
	 * Synchronized on the class, the lock that sendKeepAlive and requestData also take, so a
	 * message and its reply are never interleaved with another exchange.
	 */
	private static synchronized void sendActivation() throws IOException {
		  byte[] data= GameData.loadBytes("data_key");
	    if (data != null) {
	        ByteArrayInputStream byteIn = new ByteArrayInputStream(data);
	        DataInputStream dataIn = new DataInputStream(byteIn);
	        try {
	            // Reads in the writeUTF order that receiveResponse uses when it saves "data_key";
	            // a missing or malformed record falls back to the machine UUID and the login
	            // field's text.
	            clientId = dataIn.readUTF();
	            clientKey = dataIn.readUTF();
	            dataIn.close();
	            byteIn.close();
	        } catch (Exception e) {
	        	clientKey = ServerConnection.machineUuid();
	        	clientId = GameCanvas.loginScreen.userField.getText();	
	        }
	    } else {
	    	clientKey = ServerConnection.machineUuid();
	    	clientId = GameCanvas.loginScreen.userField.getText();
	    }
	    String message = "SEND_ACTIVE|" + clientId + "|" + clientKey;
	    ByteBuffer buffer = ByteBuffer.wrap(message.getBytes("UTF-8"));
	    socket.write(buffer);
	    System.out.println("Sent activation message: SEND_ACTIVE|" + clientId);
	    receiveResponse();	
	}
	/**
	 * Blocks its caller for two seconds after setting the closing flags, with closeTime one second
	 * ahead, and then ends the midlet.
	 */
	private static void shutdownApp () {
    	GameCanvas.cleanup();
    	ResourceLoader.release();
		ResourceLoader.clear();
        InputManager.getInstance().reset();
        long l = 1000L;
        GameData.closeState= 9999;
        GameData.closeTime = System.currentTimeMillis() + l;
        GameData.closing = true;
        TimeUtil.sleep(2000L);
        ServerList.midlet.notifyDestroyed();
    }
	/**
	 * One read of at most 256 bytes; a longer reply, or one split across packets, is cut. The
	 * reply is "status|text", and a reply without a pipe throws to the caller.
	 */
	private static void receiveResponse() throws IOException {
		ByteBuffer buffer= ByteBuffer.allocate(256);
		int byteRead= socket.read(buffer);
		System.out.println("byteRead "+byteRead);
		 // -1 means the server closed the link: close, shut down, then show the lost-connection
		 // dialog.
		 if (byteRead == -1) {
		        closeSocket();
		        shutdownApp();
		        GameCanvas.showDialog("Mất kết nối với máy chủ", new MenuItem("OK", GameCanvas.defaultListener, 2042002, null));
		        return;
		    }else if (byteRead > 0) {
		        String response = new String(buffer.array(), 0, byteRead, "UTF-8");
		        System.out.println("Received response: " + response);
		        String[] responseArr = response.trim().split("\\|");
		        String ityServer = responseArr[0];
		        String text = responseArr[1];
		        // Status "0" saves the current id and key, so the next activation reuses them.
		        // Keep-alive replies pass through here too, so each "0" reply saves the key again
		        // and shows a dialog. Example: "0|OK\n" is trimmed and split into ["0", "OK"].
		        if (ityServer.equals("0")) {
		        	ByteArrayOutputStream byteOut = new ByteArrayOutputStream();
		            DataOutputStream dataOut = new DataOutputStream(byteOut);
		            dataOut.writeUTF(clientId);
		            dataOut.writeUTF(clientKey);
		            dataOut.flush();
		            byteOut.flush();
		            GameData.saveBytes("data_key", byteOut.toByteArray());
		            GameCanvas.showDialog(text, new MenuItem("OK", GameCanvas.defaultListener, 2024, null));
		        } else {
		        	GameCanvas.showDialog(text, new MenuItem("OK", GameCanvas.defaultListener, 2042002, null));
		        }
		    }else {
		        System.out.println("No response from server");
		    }
	}
	private static void onReconnect(){

	}
	/**
	 * Adds exactly one news item per address: the fetched text with its lines joined by newlines
	 * and trimmed, or a fixed message if that fetch fails.
	 */
	public static void loadTextFromUrls() {
	    String[] encodedUrls = {
	        "aHR0cHM6Ly9mZmQ0ZmwubnNvdGllbnN2NC5jb20vdGV4dDEudHh0",
	        "aHR0cHM6Ly9mZmQ0ZmwubnNvdGllbnN2NC5jb20vdGV4dDIudHh0",
	        "aHR0cHM6Ly9mZmQ0ZmwubnNvdGllbnN2NC5jb20vdGV4dDMudHh0"
	    };
	    for (String encodedUrl : encodedUrls) {
	        try {
	            String url = new String(Base64.getDecoder().decode(encodedUrl));
	            URL website = new URL(url);
	            BufferedReader in = new BufferedReader(new InputStreamReader(website.openStream()));
	            StringBuilder textContent = new StringBuilder();
	            String line;
	            while ((line = in.readLine()) != null) {
	                textContent.append(line).append("\n");
	            }
	            in.close();
	            NewsList.items.addElement(textContent.toString().trim());
	        } catch (Exception e) {
	        	NewsList.items.addElement("Không tải được nội dung từ link.");
	        }
	    }
	}
	
	private static synchronized void sendKeepAlive() throws IOException {
		// Uses the credentials from the last activation; before any activation both fields are
		// null and concatenate as "null".
		String message = "KEEP_ALIVE|" + clientId + "|" + clientKey;
        ByteBuffer buffer = ByteBuffer.wrap(message.getBytes("UTF-8"));
        socket.write(buffer);
        System.out.println("Sent keep-alive message: KEEP_ALIVE|" + clientId);
        receiveResponse();
	}
	/**
	 * Exceptions, including a null socket, are dropped silently. The class lock is held across
	 * both the write and receiveData.
	 */
	public void requestData() {
		try {
			synchronized (ServerConnection.class) {
			String message = "GET_DATA|" + Account.accountName + "-"+ clientId + "|" +"NSOTIEN";
			ByteBuffer buffer = ByteBuffer.wrap(message.getBytes("UTF-8"));
			socket.write(buffer);
			System.out.println("Sent data message: " + message);
			receiveData();
			}
		} catch (Exception e) {	}
	}
	public static void loadServerConfig() {
        String data= "";
        try {
            String url= new String(Base64.getDecoder().decode("aHR0cDovL2ZmZDRmbC5uc290aWVuc3Y0LmNvbS92N180MGsudHh0"));
            URL website = new URL(url);
            BufferedReader in= new BufferedReader(new InputStreamReader(website.openStream()));
            StringBuilder response= new StringBuilder();
            String line;
            while ((line = in.readLine()) != null) {
                response.append(line);
            }
            in.close();
            data = response.toString();
        } catch (Exception e) {
        	// This fallback has no colons, so s[1] throws below and the error dialog is shown
        	// instead of a list.
        	data = "null Tiến ơi";
        }
        // Fetches the news first; this blocks for up to three more HTTP requests.
        loadTextFromUrls();
        NewsList.footerText = "";
        GameCanvas.loginScreen= null;
        try {
            String[] arr = StringUtil.split(data, ",");
            // The arrays are replaced before parsing, so an entry that fails midway leaves them
            // partly filled. A port above 32767 fails Short.parseShort, and ids wrap past 127 from
            // the byte cast.
            ServerList.names = new String[arr.length];
            ServerList.hosts = new String[arr.length];
            ServerList.ports = new short[arr.length];
            ServerList.types = new byte[arr.length];
            ServerList.ids = new byte[arr.length];
            for (int j= 0; j < arr.length; j++) {
                arr[j]= arr[j].trim();
                String[] s = StringUtil.split(arr[j], ":");
                ServerList.names[j]= s[0];
                ServerList.hosts[j]= s[1];
                ServerList.ports[j]= Short.parseShort(s[2]);
                ServerList.types[j]= Byte.parseByte(s[3]);
                ServerList.ids[j]= (byte) j;
            }
            GameData.saveSettings();
            GameCanvas.reloadServers();
            GameCanvas.serverListScreen.show();
        } catch (Exception e) {
        	GameCanvas.showError("Lỗi load danh sách server " + e.getMessage());
        }
    }
	// Whole once it holds its status and, for data of version 1, the lines that its count calls for
	private static boolean isWholeReply(String response) {
		String[] reply = response.split("\\|", -1);
		// A status-0 reply is whole as soon as its pipe has arrived, because it carries only text.
		if (reply.length < 2 || Integer.parseInt(reply[0]) == 0)
			return reply.length > 1;
		String[] lines = reply[1].split("\n", -1);
		return !lines[0].trim().equals("1") || lines.length > 4 && lines.length >= Integer.parseInt(lines[3]) + 6;
	}

	private static void receiveData() throws IOException{
		ByteBuffer buffer= ByteBuffer.allocate(2048);
		int byteRead= socket.read(buffer);
		// A reply may come in several reads: read on, growing the buffer, until it is whole
		while (byteRead > 0 && !isWholeReply(new String(buffer.array(), 0, byteRead, "UTF-8"))) {
			// When full, the buffer is copied into one twice the size, whose position after put
			// equals byteRead.
			if (!buffer.hasRemaining())
				buffer = ByteBuffer.allocate(byteRead * 2).put(buffer.array(), 0, byteRead);
			// If the server closes mid-reply, parsing goes on with what has arrived.
			if (socket.read(buffer) < 0)
				break;
			// Tracks the total bytes held, not the size of the last read.
			byteRead = buffer.position();
		}
		if (byteRead > 0) {
			String response= new String(buffer.array(), 0, byteRead, "UTF-8");
			// The split keeps only the text up to the second pipe; text containing a pipe is cut
			// there.
			String[] responseArr= response.split("\\|");
			int code= Integer.parseInt(responseArr[0]);
			String text= responseArr[1];
			if (code == 0) {
				GameCanvas.showDialog(text, new MenuItem("OK", GameCanvas.defaultListener, 2042002, null));
			}else {
		        String[] arr2= text.split("\n");
		        System.out.println("size arr2 "+arr2.length);
		        // The first line decides validity; only "1" goes on to parse the layout checked in
		        // isWholeReply.
		        VersionCheck.valid = arr2[0].trim().equals("1");
		        if(VersionCheck.valid == true) {
		        	String server = arr2[1];
			        String text1 = arr2[2];
			        String x = arr2[3];
			        System.out.println("Server: " + server);
			        System.out.println("Text1: " + text1);
			        System.out.println("Text2 (arr_length): " + x);
			        int arr_length = Integer.parseInt(x);
			        StringBuffer arr = new StringBuffer();
			        for (int i = 0; i < arr_length; i++) {
			            arr.append(arr2[4 + i]).append("\n");
			        }
			        String text3 = arr2[arr_length + 4];
			        String text4 = arr2[arr_length + 5];
			        System.out.println("Text3: " + text3);
			        System.out.println("Text4: " + text4);
			        NewsList.items.addElement(text1);
					NewsList.items.addElement(arr.toString());
					NewsList.items.addElement(text3);
					NewsList.footerText= text4;
					GameCanvas.loginScreen= null;
		            try {
		                // Same entry format as loadServerConfig; the select screen is also cleared
		                // and the list refreshed before settings are saved.
		                String[] arr3 = StringUtil.split(server, ",");
		                ServerList.names = new String[arr3.length];
		                ServerList.hosts = new String[arr3.length];
		                ServerList.ports = new short[arr3.length];
		                ServerList.types = new byte[arr3.length];
		                ServerList.ids = new byte[arr3.length];
		                for (int j= 0; j < arr3.length; j++) {
		                    arr3[j]= arr3[j].trim();
		                    String[] s = StringUtil.split(arr3[j], ":");
		                    ServerList.names[j]= s[0];
		                    ServerList.hosts[j]= s[1];
		                    ServerList.ports[j]= Short.parseShort(s[2]);
		                    ServerList.types[j]= Byte.parseByte(s[3]);
		                    ServerList.ids[j]= (byte) j;
		                }
		                GameCanvas.selectServerScreen= null;
		                ServerList.refresh();
		                GameData.saveSettings();
		                GameCanvas.reloadServers();
		                GameCanvas.serverListScreen.show();
		            } catch (Exception e) {
		            	GameCanvas.showError("Lỗi load danh sách server " + e.getMessage());
		            }
		        }else {
		        	GameCanvas.showError("Lỗi version ");
		        }
			}
		}
	}
	/**
	 * Only an open channel is closed and nulled; a non-null channel that is already closed stays
	 * assigned.
	 */
	private static void  closeSocket() throws IOException {
		if (socket != null && socket.isOpen()) {
			socket.close();
			socket= null;
			System.out.println("Connection closed.");
		}
	}
	/**
	 * A null socket means the run loop has not connected yet; errors after the wait screen is
	 * shown are dropped without a message.
	 */
	public void activate() {
		try {
			if (socket == null) {
				GameCanvas.showDialog("Máy chủ chưa được mở", new MenuItem("OK", GameCanvas.defaultListener, 2042002, null));
			}else {
				GameCanvas.showWait(GameData.waitText);
				sendActivation();
			}
		} catch (Exception e) {	}
	}
	@Override
	public void run() {
		while(running) {
			try {
				if(socket == null) {
					openSocket(host, Integer.parseInt(port));
					onReconnect();
				}else {
					long currentTime = System.currentTimeMillis();
	                if (currentTime - lastKeepAlive > 10000) {
	                    lastKeepAlive = currentTime;
	                    try {
							sendKeepAlive();
						} catch (IOException e) {
							System.out.println("Failed to send keep-alive message.");
							closeSocket();
							shutdownApp();
							GameCanvas.showDialog("Mất kết nối với máy chủ", new MenuItem("OK", GameCanvas.defaultListener, 2042002, null));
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
			} catch (Exception e) { TimeUtil.sleep(100L); }
		}
	}
	/**
	 * Run from the static initializer, so instance exists before any caller uses it.
	 */
	public static void cinitclone() {
		socket= null;
		running= false;
		instance= new ServerConnection();
	}
	/**
	 * Resets every static field to its starting value. Clearing running ends the run loop after
	 * its current pass. It calls no close on the channel.
	 */
	public static void clears() {
		socket = null;
		clientId = null;
		clientKey = null;
		idle = false;
		running = false;
		instance = null;
		loading = false;
		host = null;
		port = null;
		lastKeepAlive = 0;
	}
}
