/*
 * Keeps a TCP text link to a remote server and feeds its replies into the game's shared state.
 * start6 fetches a "host:port" string over HTTP and starts one background thread whose run loop
 * connects and then sends a keep-alive about every ten seconds. Callers on other threads send
 * activation and data requests over the same static channel and block on the reply. Replies are
 * pipe-separated, with a status first; they update the stored identity, the ServerList arrays,
 * NewsList and VersionCheck. When the server closes the link, the client is torn down through
 * shutdown.
 */
package app.client4;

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

	static {
		// Runs once when the class loads, before cinitclone, so instance already exists when any
		// other code reaches it.
		Static.regClass(20);
		cinitclone();
	};

	/**
	 * Shared by the run thread and by callers of activate and requestData; null means not
	 * connected, and run reconnects whenever it finds null.
	 */
	private static SocketChannel channel;
	private static String clientId;
	private static String deviceId;
	private static boolean pending;
	private static boolean running;
	public static ServerConnection instance;
	private static boolean reconnecting;
	private static String host;
	private static String port;
	/**
	 * Starts at zero, so the first pass of run after a connect sends a keep-alive at once.
	 */
	private static long lastKeepAliveTime;

	public void start6() {
		
		String test = null;
		// httpGet returns null on an exception and an empty string on a non-OK status or an
		// unknown length; both count as failure here.
		if ((test = httpGet(Graphics.c)) == null || test.equals("")) {
			PointerState.a("Không thể kết nối, xin kiểm tra lại GPRS/3G/Wifi.",
					new MenuItem("OK", PointerState.j_3, 2042002, null));
		} else {
			// A reply without a colon leaves host and port unchanged, so run keeps retrying with
			// whatever was set before, or with null.
			String[] p = test.trim().split(":");
			if (p.length > 1) {
				host = p[0];
				port = p[1].trim();
			}
		}
		// The running flag lets repeated calls start only one thread while the first is still
		// running.
		if (!running) {
			running = true;
			reconnecting = false;
			new Thread(this).start();
		}
	}

	

	private static String httpGet(String urlString) {
		byte[] buf = null;
		try {
			HttpConnection conn;
			(conn = (HttpConnection) Connector.open(urlString)).setRequestMethod("GET");
			conn.setRequestProperty("Content-Type", "text/plain");
			conn.setRequestProperty("Connection", "close");
			String str = "";
			if (conn.getResponseCode() == HttpConnection.HTTP_OK) {
				InputStream is = conn.openInputStream();
				int contentLength;
				// A length of -1 means the server sent no length, and then the body is skipped and
				// the result stays empty.
				if ((contentLength = (int) conn.getLength()) != -1) {
					buf = new byte[contentLength];
					is.read(buf, 0, contentLength);
					str = new String(buf, "UTF-8");
				}
				is.close();
			}
			conn.close();
			return str;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	public static String computeDeviceId() {
		String toBeHashed = System.getProperty("os.name") + System.getProperty("os.arch")
				+ System.getProperty("user.name") + System.getenv("PROCESSOR_IDENTIFIER");
		// nameUUIDFromBytes builds an MD5-based name UUID, so the same OS, architecture, user and
		// processor string always give the same id. A missing environment variable is appended as
		// the text "null".
		UUID uuid = UUID.nameUUIDFromBytes(toBeHashed.getBytes());
		return uuid.toString();
	}

	public static String readFileText(String filePath) {
		try {
			// Decodes with the platform default charset; any failure, such as a missing file,
			// yields an empty string.
			byte[] encoded = Files.readAllBytes(Paths.get(filePath));
			return new String(encoded);
		} catch (Exception e) {

		}
		return "";
	}

	public static String loadDeviceId() {
		String os = System.getProperty("os.name").toLowerCase();
		try {
			// On Linux a stored value wins over the computed one. On Windows and macOS a
			// device.txt file wins, and otherwise a new random UUID is returned on every call. Any
			// other OS, or an exception, gives null.
			if (os.contains("linux")) {
				if (GameData.c("nj_data2") != null) {
					return GameData.c("nj_data2");
				} else {
					return computeDeviceId();
				}
			} else if (os.contains("windows")) {
				String str = System.getProperty("user.home") + "\\AppData\\Local\\Microsoft\\Windows";
				File file = new File(str);
				if (!file.exists()) {
					file.mkdirs();
				}

				String path = System.getProperty("user.home") + "\\AppData\\Local\\Microsoft\\Windows\\device.txt";
				if (new File(path).exists()) {
					return readFileText(path);
				} else {
					return UUID.randomUUID().toString();
				}
			} else if (os.indexOf("mac") != -1) {
				String str = System.getProperty("user.home") + "/Library/Preferences/vng.zalo";
				File file = new File(str);
				if (!file.exists()) {
					file.mkdirs();
				}

				String path = System.getProperty("user.home") + "/Library/Preferences/vng.zalo/device.txt";
				if (new File(path).exists()) {
					return readFileText(path);
				} else {
					return UUID.randomUUID().toString();
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	private static void connect(String host, int port) throws IOException {
		// Opens a blocking channel, so the constructor and every later read wait on the network.
		channel = SocketChannel.open(new InetSocketAddress(host, port));
		channel.socket().setKeepAlive(true);

		System.out.println("Connected to server at " + host + ":" + port);
	}

	private static void sendActivation() throws IOException {
		// Activation logic
		byte[] test;
		// The stored blob holds two writeUTF strings, clientId then deviceId, in the layout
		// readResponse saves after a status of 0. A missing or unreadable blob falls back to fresh
		// values.
		if ((test = GameData.b("data_key")) != null) {
			ByteArrayInputStream byteInput = new ByteArrayInputStream(test);
			DataInputStream dataInput = new DataInputStream(byteInput);

			try {
				clientId = dataInput.readUTF();
				deviceId = dataInput.readUTF();
				dataInput.close();
				byteInput.close();
			} catch (Exception e) {
				deviceId = computeDeviceId();
				clientId = PointerState.ak.d.e();
				
			}
		} else {
			deviceId = computeDeviceId();
			clientId = PointerState.ak.d.e();
			
		}

		// Wire format: "SEND_ACTIVE|<clientId>|<deviceId>", sent as UTF-8 with no terminator. The
		// reply is then read on the same thread.
		String message = "SEND_ACTIVE|" + clientId + "|" + deviceId;

		ByteBuffer buffer = ByteBuffer.wrap(message.getBytes("UTF-8"));
		channel.write(buffer);

		System.out.println("Sent activation message: " + message);

		readResponse();
	}

	private static void shutdown() {
			PointerState.o();
			ResourceLoader.d();
			ResourceLoader.f();
			InputManager.b().c();
			// These three GameData fields are set just before the wait and the destroy call that
			// follow.
			GameData.e = 9999;
			GameData.f = System.currentTimeMillis() + 1000L;
			GameData.g = true;
			TimeUtil.a(2000L);
			ServerList.k.notifyDestroyed();
	}
	private static void readResponse() throws IOException {
		// Read server response
		ByteBuffer buffer = ByteBuffer.allocate(256); // Buffer for response
		// Takes a single read of at most 256 bytes; a longer reply is cut off and its rest is left
		// for the next read.
		int byteRead = channel.read(buffer); // Read data from the channel
		System.out.println("byteRead " + byteRead);

		// A result of -1 means the peer closed the link. channel becomes null, the app is shut
		// down, and a lost-connection message is shown.
		if (byteRead == -1) {
			// Connection is closed (server shut down)
			disconnect();
			shutdown();
			PointerState.a("Mất kết nối với máy chủ",
					new MenuItem("OK", PointerState.j_3, 2042002, null));

		} else if (byteRead > 0) {
			// Process received response from server
			String response = new String(buffer.array(), 0, byteRead, "UTF-8");
			// Print the response (optional for debugging)
			System.out.println("Received response: " + response);
			
			// The reply must be "status|message". For example, "0|ok" gives x1 "0" and x2 "ok". A
			// reply with no pipe throws ArrayIndexOutOfBoundsException, which is not an
			// IOException and so escapes the keep-alive catch in run.
			String[] spl = response.trim().split("\\|");
			String x1 = spl[0];
			String x2 = spl[1];
			// Status "0" saves the current clientId and deviceId under data_key, so later
			// activations reuse them. The message is then shown with action 2024.
			if (x1.equals("0")) {
				
				ByteArrayOutputStream byteOutput = new ByteArrayOutputStream();

                DataOutputStream dataOutput = new DataOutputStream(byteOutput);
                dataOutput.writeUTF(clientId);
                dataOutput.writeUTF(deviceId);
                dataOutput.flush();
                byteOutput.flush();
				
				GameData.a("data_key", byteOutput.toByteArray());
				
				PointerState.a(x2,
						new MenuItem("OK", PointerState.j_3, 2024, null));
				

			} else {

				PointerState.a(x2,
						new MenuItem("OK", PointerState.j_3, 2042002, null));
			}
		} else {
			// No response received (no data to read)
			System.out.println("No response from server");
		}
	}

	private static void onIdle() {

	}

	public static void loadRemoteText() {
		// Each string is Base64-decoded into a URL and its whole body is read. Each URL adds
		// exactly one NewsList entry, either the trimmed text or a fallback message.
		for (String s : new String[] { "aHR0cHM6Ly9mZmQ0ZmwubnNvdGllbnN2NC5jb20vdGV4dDEudHh0",
				"aHR0cHM6Ly9mZmQ0ZmwubnNvdGllbnN2NC5jb20vdGV4dDIudHh0",
				"aHR0cHM6Ly9mZmQ0ZmwubnNvdGllbnN2NC5jb20vdGV4dDMudHh0" }) {
			try {
				String url = new String(Base64.getDecoder().decode(s));
				URL u = new URL(url);

				BufferedReader reader = new BufferedReader(new InputStreamReader(u.openStream()));

				StringBuilder content = new StringBuilder();
				String line;
				while ((line = reader.readLine()) != null) {
					content.append(line).append("\n");
				}
				reader.close();
				NewsList.b.addElement(content.toString().trim());

			} catch (Exception e) {
				NewsList.b.addElement("Không tải được nội dung từ link.");
			}
		}
	}

	private static void sendKeepAlive() throws IOException {
		// Send keep-alive message to server
		String message = "KEEP_ALIVE|" + clientId + "|" + deviceId;

		ByteBuffer buffer = ByteBuffer.wrap(message.getBytes("UTF-8"));
		channel.write(buffer);

		System.out.println("Sent keep-alive message: " + message);

		readResponse();

	}

	public void requestData() {
		try {
			// Request data from server
			String message = "GET_DATA|" + Account.d + "-" + clientId + "|" + "NSOMINH";

			ByteBuffer buffer = ByteBuffer.wrap(message.getBytes("UTF-8"));
			channel.write(buffer);

			System.out.println("Sent data message: " + message);

			readDataResponse();
		} catch (Exception e) {
		}
	}

	public static void loadServerList() {
		String serverListText = "";
		try {

			String s = new String(Base64.getDecoder().decode("aHR0cDovL2ZmZDRmbC5uc290aWVuc3Y0LmNvbS92N180MGsudHh0"));

			URL url = new URL(s);

			BufferedReader reader = new BufferedReader(new InputStreamReader(url.openStream()));

			StringBuilder content = new StringBuilder();
			String line;
			while ((line = reader.readLine()) != null) {
				// Lines are joined with no separator, so the entries must be split by commas
				// rather than line breaks.
				content.append(line);
			}
			reader.close();
			serverListText = content.toString();

		} catch (Exception e) {
			serverListText = "null Minh ơi";
		}
		loadRemoteText();
		NewsList.c = "";
		PointerState.ak = null;

		try {
			int m;
			String[] ss;
			// Each comma entry holds four colon fields. "A:h:14444:0" sets a="A", b="h", c=14444
			// and e=0, and d takes the entry's index. A field past the short or byte range, or a
			// missing field, throws; the catch then shows an error and the arrays stay partly
			// filled.
			ss = StringUtil.a(serverListText, ",");
			ServerList.a = new String[ss.length];
			ServerList.b = new String[ss.length];
			ServerList.c = new short[ss.length];
			ServerList.e = new byte[ss.length];
			ServerList.d = new byte[ss.length];
			for (m = 0; m < ss.length; ++m) {
				String[] parts = StringUtil.a(ss[m].trim(), ":");
				ServerList.a[m] = parts[0];
				ServerList.b[m] = parts[1];
				ServerList.c[m] = (Short.parseShort(parts[2]));
				ServerList.e[m] = (Byte.parseByte(parts[3]));
				ServerList.d[m] = (byte) m;
			}

			GameData.a();
			PointerState.d();
			PointerState.af.c();

		} catch (Exception ex) {
			PointerState.c("Lỗi load danh sách server " + ex.getMessage());
		}
	}
	
	// Whole once it holds its status and, for data of version 1, the lines that its count calls for
	private static boolean isWholeReply(String response) {
		// The limit of -1 keeps trailing empty fields, so a body ending in newlines counts each of
		// them as a line.
		String[] reply = response.split("\\|", -1);
		// A missing status field means more bytes are needed. A status of 0 is whole once it has a
		// message field. A non-numeric status throws NumberFormatException to the caller.
		if (reply.length < 2 || Integer.parseInt(reply[0]) == 0)
			return reply.length > 1;
		String[] lines = reply[1].split("\n", -1);
		// Version 1 needs four header lines, count lines, then two more, so count+6 lines in all.
		// For a count of 2 that means at least 8. Any other version is whole at once, and the
		// caller rejects it.
		return !lines[0].trim().equals("1") || lines.length > 4 && lines.length >= Integer.parseInt(lines[3]) + 6;
	}

	private static void readDataResponse() throws IOException {
		// Read server response
		ByteBuffer buffer = ByteBuffer.allocate(2048); // Buffer for response
		int byteRead = channel.read(buffer); // Read data from the channel
		// A reply may come in several reads: read on, growing the buffer, until it is whole
		while (byteRead > 0 && !isWholeReply(new String(buffer.array(), 0, byteRead, "UTF-8"))) {
			if (!buffer.hasRemaining())
				buffer = ByteBuffer.allocate(byteRead * 2).put(buffer.array(), 0, byteRead);
			if (channel.read(buffer) < 0)
				break;
			// The position equals the total number of bytes held, so the next check decodes the
			// whole reply so far.
			byteRead = buffer.position();
		}

		if (byteRead > 0) {
			// Process received response from server
			String response = new String(buffer.array(), 0, byteRead, "UTF-8");
			
			// Splitting without a limit drops trailing empty fields, and x2 holds only the text up
			// to a second pipe.
			String[] spl = response.split("\\|");
			int x1 = Integer.parseInt(spl[0]);
			String x2 = spl[1];
			if (x1 == 0) {
				PointerState.a(x2,
						new MenuItem("OK", PointerState.j_3, 2042002, null));
			}else {
				String[] arr2 = x2.split("\n");
				System.out.println("size arr2 "+arr2.length);
				// VersionCheck.a is set from the first body line on every non-zero reply, even
				// when that line then leads to the version error.
				VersionCheck.a=( arr2[0].trim().equals("1")); 
				if (VersionCheck.a) {
					
					// Dữ liệu đầu vào
					String server = arr2[1];
					String text1 = arr2[2];
					String text2 = arr2[3];

					System.out.println("Server: " + server);
					System.out.println("Text1: " + text1);
					System.out.println("Text2 (arr_length): " + text2);

					// Lưu numThings
					int numThings = Integer.parseInt(text2);

					StringBuffer arr_length = new StringBuffer();

					// Đọc numThings chuỗi liên tiếp từ arr2[4]
					for (int i = 0; i < numThings; i++) {
						arr_length.append(arr2[4 + i]).append("\n");
					}

					// Đọc text3 và text4 sau arr_length
					String text3 = arr2[4 + numThings];
					String text4 = arr2[5 + numThings];

					System.out.println("Text3: " + text3);
					System.out.println("Text4: " + text4);	
					
					NewsList.b.addElement(text1);
					NewsList.b.addElement(arr_length.toString());
					NewsList.b.addElement(text3);
					// NewsList.c takes the last line and overwrites the empty string that
					// loadServerList set.
					NewsList.c = text4;
					
					PointerState.ak = null;
					try {
						int m;
						String[] ss;
						// Uses the same entry layout as loadServerList. This path also clears
						// PointerState.ai and calls ServerList.b before the shared refresh calls.
						ss = StringUtil.a(server, ",");
						ServerList.a = new String[ss.length];
						ServerList.b = new String[ss.length];
						ServerList.c = new short[ss.length];
						ServerList.e = new byte[ss.length];
						ServerList.d = new byte[ss.length];
						for (m = 0; m < ss.length; ++m) {
							String[] parts = StringUtil.a(ss[m].trim(), ":");
							ServerList.a[m] = parts[0];
							ServerList.b[m] = parts[1];
							ServerList.c[m] = (Short.parseShort(parts[2]));
							ServerList.e[m] = (Byte.parseByte(parts[3]));
							ServerList.d[m] = (byte) m;
						}
						PointerState.ai=null;
						ServerList.b();
						GameData.a();
						PointerState.d();
						PointerState.af.c();

					}catch (Exception ex) {
						PointerState.c("Lỗi load danh sách server " + ex.getMessage());
					}
				}else {
					PointerState.c("Lỗi version ");
				}
				
			}

		} 
	}

	private static void disconnect() throws IOException {
		if (channel != null && channel.isOpen()) {
			channel.close();
			// Setting channel to null makes run reconnect on its next pass while running is still
			// true.
			channel = null;
			System.out.println("Connection closed.");
		}
	}

	public void activate() {
		try {
			if (channel == null) {
				PointerState.a("Máy chủ chưa được mở",
						new MenuItem("OK", PointerState.j_3, 2042002, null));
			} else {
				// Runs on the caller's thread and blocks until the activation reply arrives. All
				// exceptions are swallowed.
				PointerState.b(GameData.ag);
				sendActivation();
			}
		} catch (Exception e) {

		}

	}

	@Override
	public void run() {
		while (running) {
			try {

				
				if (channel == null) {
					// Integer.parseInt throws when port is null or not a number. The outer catch
					// then retries after 100 ms, for as long as running stays true.
					connect(host, Integer.parseInt(port));
					onIdle();
				} else {
					// Check if it's time to send a keep-alive
					long currentTime = System.currentTimeMillis();
					long KEEP_ALIVE_INTERVAL = 10000;
					// Each pass sleeps 1000 ms and then 100 ms, so the interval is checked about
					// every 1.1 s and keep-alives go out roughly every 11 s.
					if (currentTime - lastKeepAliveTime > KEEP_ALIVE_INTERVAL) {
						lastKeepAliveTime = currentTime; // Update the last keep-alive time
						try {
							sendKeepAlive(); // Send the keep-alive message
						} catch (IOException e) {
							// Handle disconnection if necessary
							System.out.println("Failed to send keep-alive message.");
							disconnect(); // Disconnect on failure
							shutdown();
							PointerState.a("Mất kết nối với máy chủ",
									new MenuItem("OK", PointerState.j_3, 2042002, null));

							e.printStackTrace();
						}
					}

					// Wait before sending the next keep-alive
					try {
						Thread.sleep(1000); // Adjust the sleep time as needed
					} catch (InterruptedException e) {
						// Handle the interruption exception
						e.printStackTrace();
					}
				}

				Thread.sleep(100);

			} catch (Exception e) {
				try { Thread.sleep(100); } catch (InterruptedException ie) { }
			}
		}
	}

	public static void cinitclone() {
		ServerConnection.channel = null;
		ServerConnection.running = false;
		// Resets only the channel and the running flag; the other statics keep their values.
		ServerConnection.instance = new ServerConnection();
	}

	public static void clears() {
		ServerConnection.channel = null;
		ServerConnection.clientId = null;
		ServerConnection.deviceId = null;
		ServerConnection.pending = false;
		ServerConnection.running = false;
		// Setting running to false ends the run loop at its next check. Clearing instance means
		// code that reads it afterwards gets null.
		ServerConnection.instance = null;
		ServerConnection.reconnecting = false;
		ServerConnection.host = null;
		ServerConnection.port = null;
		ServerConnection.lastKeepAliveTime = 0;
	}

}
