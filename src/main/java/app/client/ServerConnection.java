/*
 * Client for a pipe-separated plain-text TCP protocol, plus HTTP text fetches. start reads
 * "host:port" from GameGraphics.configUrl and launches run on a new thread. run connects once and
 * then sends a keep-alive about every 10 s, reading one reply after each send. activate and
 * requestData write to the same static channel from the caller's thread; readResponse saves the
 * account and device ids when it gets status 0, and readDataResponse turns a multi-line reply into
 * NewsList items and the ServerList arrays. loadServerList fills the same arrays from an HTTP text
 * file. All connection state is static, shared between the worker thread and callers.
 */
package app.client;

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
	 * Null until run connects. closeChannel resets it to null, which makes run reconnect on its
	 * next pass.
	 */
	private static SocketChannel channel;
	/**
	 * Filled by sendActivation and then sent in every keep-alive and data request.
	 */
	private static String accountId, deviceId;
	private static boolean ready;
	private static boolean running;
	public static ServerConnection instance;
	private static boolean paused;
	private static String host;
	private static String port;
	/**
	 * Starts at 0, so the first keep-alive goes out on run's first pass after connecting.
	 */
	private static long lastKeepAliveTime;

	static {
		Static.regClass(20);
		cinitclone();
	}

	public void start() {
		String config;
		// A null or empty body leaves host and port unset. run's parseInt then throws, and the
		// loop retries every 100 ms.
		if ((config = fetchText(GameGraphics.configUrl)) == null || config.equals("")) {
			GameCanvas.showMessage("Không thể kết nối, xin kiểm tra lại GPRS/3G/Wifi.",
					new MenuItem("OK", GameCanvas.okListener, 2042002, null));
		} else {
			// The text needs a colon and anything after the second field is ignored, e.g. "h:5000"
			// gives host "h" and port "5000".
			String[] token = config.split(":");
			host = token[0];
			port = token[1];
		}
		// running stops a second call from starting another thread.
		if (!running) {
			running = true;
			paused = false;
			new Thread(this).start();
		}
	}

	private static String fetchText(String url) {
		try {
			HttpConnection connection;
			(connection = (HttpConnection) Connector.open(url)).setRequestMethod("GET");
			connection.setRequestProperty("Content-Type", "text/plain");
			connection.setRequestProperty("Connection", "close");
			String body = "";
			// A non-200 reply returns "" rather than null, and the body is read only when the
			// length header is known.
			if (connection.getResponseCode() == 200) {
				InputStream stream = connection.openInputStream();
				int length;
				if ((length = (int) connection.getLength()) != -1) {
					byte[] bytes = new byte[length];
					stream.read(bytes, 0, bytes.length);
					body = new String(bytes, "UTF-8");
				}
				stream.close();
			}
			connection.close();
			return body;
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * A name-based UUID built from OS name, architecture, user name and the PROCESSOR_IDENTIFIER
	 * variable, so the same machine and user give the same id. A missing variable joins as the
	 * text "null".
	 */
	public static String computeDeviceId() {
		return UUID.nameUUIDFromBytes((System.getProperty("os.name") + System.getProperty("os.arch")
				+ System.getProperty("user.name") + System.getenv("PROCESSOR_IDENTIFIER")).getBytes()).toString();
	}

	public static String readFile(String fileName) {
		try {
			// Uses the platform charset and returns "" on any failure.
			return new String(Files.readAllBytes(Paths.get(fileName)));
		} catch (Exception e) {
			return "";
		}
	}

	/**
	 * Linux returns the stored "nj_data2" value, else a computed id. Windows and macOS read
	 * device.txt from a folder in the user home, creating the folder if needed, else return a new
	 * random UUID that is not saved here. Other systems get null.
	 */
	public static String loadOrCreateDeviceId() {
		String os = System.getProperty("os.name").toLowerCase();
		try {
			if (os.contains("linux")) {
				if (GameData.loadString("nj_data2") != null) {
					return GameData.loadString("nj_data2");
				} else
					return computeDeviceId();
			} else if (os.contains("windows")) {
				final File file = new File(
						System.getProperty("user.home") + "\\AppData\\Local\\Microsoft\\Windows");
				if (!file.exists())
					file.mkdirs();
				final String path = System.getProperty("user.home")
						+ "\\AppData\\Local\\Microsoft\\Windows\\device.txt";
				if (new File(path).exists()) {
					return readFile(path);
				} else {
					return UUID.randomUUID().toString();
				}
			} else if (os.indexOf("mac") != -1) {
				final File file = new File(
						System.getProperty("user.home") + "/Library/Preferences/vng.zalo");
				if (!file.exists())
					file.mkdirs();
				final String path = System.getProperty("user.home") + "/Library/Preferences/vng.zalo/device.txt";
				if (new File(path).exists()) {
					return readFile(path);
				} else {
					return UUID.randomUUID().toString();
				}
			}
			return null;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	private static void connect(String host, int port) throws IOException {
		// Blocking connect; the keep-alive option is set on the socket.
		channel = SocketChannel.open(new InetSocketAddress(host, port));
		channel.socket().setKeepAlive(true);
		System.out.println("Connected to server at " + host + ":" + port);
	}

	private static void sendActivation() throws IOException {
		// "data_key" holds two writeUTF strings, account id then device id, as readResponse saves
		// them. Missing or unreadable data means fresh ids.
		byte[] data = GameData.loadBytes("data_key");
		if (data != null) {
			ByteArrayInputStream byteIn = new ByteArrayInputStream(data);
			DataInputStream dataIn = new DataInputStream(byteIn);
			try {
				accountId = dataIn.readUTF();
				deviceId = dataIn.readUTF();
				dataIn.close();
				byteIn.close();
			} catch (Exception e) {
				deviceId = ServerConnection.computeDeviceId();
				accountId = GameCanvas.session.data.newDeviceId();
			}
		} else {
			deviceId = ServerConnection.computeDeviceId();
			accountId = GameCanvas.session.data.newDeviceId();
		}
		// Sent as "SEND_ACTIVE|account|device" with no terminator, so one write is one message.
		String message = "SEND_ACTIVE" + "|" + accountId + "|" + deviceId;
		ByteBuffer buffer = ByteBuffer.wrap(message.getBytes("UTF-8"));
		channel.write(buffer);
		System.out.println("Sent activation message: " + message);
		readResponse();
	}

	/**
	 * Resets UI, resources and the network session, sets exit code 9999 with a deadline 1 s ahead,
	 * waits 2 s, then ends the app.
	 */
	private static void shutdownApp() {
		GameCanvas.resetUi();
		ResourceLoader.loadCore();
		ResourceLoader.loadSounds();
		NetworkSession.getInstance().reset();
		long timeStamp = 1000;
		GameData.exitCode = 9999;
		GameData.exitDeadline = System.currentTimeMillis() + timeStamp;
		GameData.exiting = true;
		TimeUtil.sleep(timeStamp * 2);
		ServerList.midlet.notifyDestroyed();
	}

	private static void readResponse() throws IOException {
		// One read of at most 256 bytes; text beyond that is not read here.
		ByteBuffer buffer = ByteBuffer.allocate(256);
		int byteRead = channel.read(buffer);
		System.out.println("byteRead " + byteRead);
		// -1 means the server closed the connection.
		if (byteRead == -1) {
			closeChannel();
			ServerConnection.shutdownApp();
			GameCanvas.showMessage("Mất kết nối với máy chủ",
					new MenuItem("OK", GameCanvas.okListener, 2042002, null));
		} else {
			if (byteRead > 0) {
				String response = new String(buffer.array(), 0, byteRead, "UTF-8");
				System.out.println("Received response: " + response);
				// Expects "status|message"; a reply without a '|' throws here. Status "0" saves
				// the ids in the format sendActivation reads, and its OK item uses id 2024 instead
				// of 2042002.
				String[] parts = response.trim().split("\\|");
				String status = parts[0];
				String message = parts[1];

				if (status.equals("0")) {
					ByteArrayOutputStream byteOut = new ByteArrayOutputStream();
					DataOutputStream dataOut = new DataOutputStream(byteOut);
					dataOut.writeUTF(accountId);
					dataOut.writeUTF(deviceId);
					dataOut.flush();
					byteOut.flush();
					GameData.saveBytes("data_key", byteOut.toByteArray());
					GameCanvas.showMessage( message,
							new MenuItem("OK", GameCanvas.okListener, 2024, null));
				} else {
					GameCanvas.showMessage( message,
							new MenuItem("OK", GameCanvas.okListener, 2042002, null));
				}

			} else {
				System.out.println("No response from server");
			}
		}
	}

	private static void placeholder() {
	}

	/**
	 * Each decoded URL adds one item to NewsList.items, its trimmed text or a fallback message on
	 * failure, so three items are added either way.
	 */
	public static void loadTextFromUrls() {
		String[] encodedUrls = { "aHR0cHM6Ly9mZmQ0ZmwubnNvdGllbnN2NC5jb20vdGV4dDEudHh0",
				"aHR0cHM6Ly9mZmQ0ZmwubnNvdGllbnN2NC5jb20vdGV4dDIudHh0",
				"aHR0cHM6Ly9mZmQ0ZmwubnNvdGllbnN2NC5jb20vdGV4dDMudHh0"
		};
		for (String encodedUrl : encodedUrls) {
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
				NewsList.items.addElement(content.toString().trim());
			} catch (Exception e) {
				NewsList.items.addElement("Không tải được nội dung từ link.");
			}
		}
	}

	/**
	 * Replies go through readResponse, so a status 0 reply saves the ids again.
	 */
	private static void sendKeepAlive() throws IOException {
		String message = "KEEP_ALIVE" + "|" + accountId + "|" + deviceId;
		ByteBuffer buffer = ByteBuffer.wrap(message.getBytes("UTF-8"));
		channel.write(buffer);
		System.out.println("Sent keep-alive message: " + message);
		readResponse();
	}

	public void requestData() {
		try {
			// Format "GET_DATA|<Account.id>-<accountId>|NSOHOA". Any failure, including in parsing
			// the reply, is swallowed here.
			String message = "GET_DATA" + "|" + Account.id + "-" + accountId + "|" + "NSOHOA";
			ByteBuffer buffer = ByteBuffer.wrap(message.getBytes("UTF-8"));
			channel.write(buffer);
			System.out.println("Sent data message: " + message);
			readDataResponse();
		} catch (Exception e) {

		}
	}

	public static void loadServerList() {
		String serverList;
		try {
			// Lines are joined without separators into one comma-separated list.
			String decodedUrl = new String(Base64.getDecoder().decode("aHR0cDovL2ZmZDRmbC5uc290aWVuc3Y0LmNvbS92N180MGsudHh0"));
			URL url = new URL(decodedUrl);
			BufferedReader reader = new BufferedReader(new InputStreamReader(url.openStream()));
			StringBuilder content = new StringBuilder();
			String line;
			while ((line = reader.readLine()) != null) {
				content.append(line);
			}
			reader.close();
			serverList = content.toString();
		} catch (Exception e) {
			// The fallback has no ':' fields, so the parse below fails at fields[1] and the error
			// message is shown.
			serverList = "null Hoa ơi";
		}

		// News is fetched before the list is parsed and the UI refreshed.
		ServerConnection.loadTextFromUrls();

		NewsList.footer = "";

		GameCanvas.session = null;

		try {
			// Each entry is "name:address:port:type", e.g. "S1:h:5000:0" gives port 5000, type 0,
			// index 0. Ports above 32767 fail parseShort.
			String[] arr1 = StringUtil.split(serverList, ",");
			ServerList.names = new String[arr1.length];
			ServerList.addresses = new String[arr1.length];
			ServerList.ports = new short[arr1.length];
			ServerList.types = new byte[arr1.length];
			ServerList.indices = new byte[arr1.length];
			for (int i = 0; i < arr1.length; ++i) {
				String[] fields = StringUtil.split(arr1[i].trim(), ":");
				ServerList.names[i] = fields[0];
				ServerList.addresses[i] = fields[1];
				ServerList.ports[i] = Short.parseShort(fields[2]);
				ServerList.types[i] = Byte.parseByte(fields[3]);
				ServerList.indices[i] = (byte) i;
			}
			GameData.reload();
			GameCanvas.refreshUi();
			GameCanvas.screen.show();
		} catch (Exception ex) {
			GameCanvas.showError("Lỗi load danh sách server " + ex.getMessage());
		}
	}

	// Whole once it holds its status and, for data of version 1, the lines that its count calls for
	private static boolean isWholeReply(String response) {
		String[] reply = response.split("\\|", -1);
		// Status 0, or no '|' yet, ends the check: the reply is whole once a message field exists.
		// A non-numeric status throws out to requestData.
		if (reply.length < 2 || Integer.parseInt(reply[0]) == 0)
			return reply.length > 1;
		String[] lines = reply[1].split("\n", -1);
		return !lines[0].trim().equals("1") || lines.length > 4 && lines.length >= Integer.parseInt(lines[3]) + 6;
	}

	private static void readDataResponse() throws IOException {
		// Starts at 2048 bytes; the loop below grows it as needed.
		ByteBuffer buffer = ByteBuffer.allocate(2048);
		int byteRead = channel.read(buffer);
		// A reply may come in several reads: read on, growing the buffer, until it is whole
		while (byteRead > 0 && !isWholeReply(new String(buffer.array(), 0, byteRead, "UTF-8"))) {
			// When full, the data is copied into a buffer twice its size with the position after
			// the data, e.g. 2048 becomes 4096, so the next read appends.
			if (!buffer.hasRemaining())
				buffer = ByteBuffer.allocate(byteRead * 2).put(buffer.array(), 0, byteRead);
			// End of stream stops the loop, and whatever has arrived is parsed.
			if (channel.read(buffer) < 0)
				break;
			// After the first pass byteRead is the total held, not the size of the last read.
			byteRead = buffer.position();
		}
		if (byteRead > 0) {
			String response = new String(buffer.array(), 0, byteRead, "UTF-8");
			String[] parts = response.split("\\|");
			int status = Integer.parseInt(parts[0]);
			String message = parts[1];

			if (status == 0) {
				GameCanvas.showMessage(message, new MenuItem("OK", GameCanvas.okListener, 2042002, null));
			} else {
				// Tách phuuri tin theo dấu xuống dòng
				String[] arr2 = message.split("\n");
				System.out.println("size arr2 " + arr2.length);

				// Message lines: 0 is the version flag ("1" is valid), 1 the server list, 2 the
				// first news text, 3 the count N, 4 to N+3 the body, N+4 a third text and N+5 the
				// footer.
				String result = arr2[0].trim();
				VersionCheck.valid = result.equals("1");
				if (VersionCheck.valid) {
					String arr2_text1 = arr2[1]; // server
					String arr2_text2 = arr2[2]; // text1
					String arr2_text3 = arr2[3]; // line count
					System.out.println("Server: " + arr2_text1);
					System.out.println("Text1: " + arr2_text2);
					System.out.println("Text2 (arr_length): " + arr2_text3);

					int arrLength = Integer.parseInt(arr2_text3);

					StringBuffer arr_text = new StringBuffer();
					for (int i = 0; i < arrLength; i++) {
						String line = arr2[4 + i];
						arr_text.append(line).append("\n");
					}
					String arr2_text4 = arr2[arrLength + 4];
					String arr2_text5 = arr2[arrLength + 5]; // footer
					System.out.println("Text3: " + arr2_text4);
					System.out.println("Text4: " + arr2_text5);

					NewsList.items.addElement(arr2_text2);
					NewsList.items.addElement(arr_text.toString());
					NewsList.items.addElement(arr2_text4);
					NewsList.footer = arr2_text5;
					// The session is dropped before the server list is replaced.
					GameCanvas.session = null;

					try {
						String[] arr1 = StringUtil.split(arr2_text1, ",");
						ServerList.names = new String[arr1.length];
						ServerList.addresses = new String[arr1.length];
						ServerList.ports = new short[arr1.length];
						ServerList.types = new byte[arr1.length];
						ServerList.indices = new byte[arr1.length];
						for (int i = 0; i < arr1.length; ++i) {
							String[] fields = StringUtil.split(arr1[i].trim(), ":");
							ServerList.names[i] = fields[0];
							ServerList.addresses[i] = fields[1];
							ServerList.ports[i] = Short.parseShort(fields[2]);
							ServerList.types[i] = Byte.parseByte(fields[3]);
							ServerList.indices[i] = (byte) i;
						}
						// Unlike loadServerList, this path also clears lastScreen and rebuilds
						// ServerList.
						GameCanvas.lastScreen = null;
						ServerList.rebuild();
						GameData.reload();
						GameCanvas.refreshUi();
						GameCanvas.screen.show();
					} catch (Exception ex) {
						GameCanvas.showError("Lỗi load danh sách server " + ex.getMessage());
					}
				} else
					GameCanvas.showError("Lỗi version ");
			}
		}
	}

	private static void closeChannel() throws IOException {
		// Setting channel to null is what makes run connect again.
		if (channel != null && channel.isOpen()) {
			channel.close();
			channel = null;
			System.out.println("Connection closed.");
		}
	}

	public void activate() {
		try {
			// Activation needs run to have connected first; otherwise a message is shown and
			// nothing is sent.
			if (channel == null)
				GameCanvas.showMessage("Máy chủ chưa được mở", new MenuItem("OK", GameCanvas.okListener, 2042002, null));
			else {
				GameCanvas.setStatus(GameData.statusText);
				sendActivation();
			}
		} catch (Exception e) {

		}
	}

	@Override
	public void run() {
		// Each pass connects if there is no channel, otherwise sends a keep-alive once more than
		// 10000 ms have passed and sleeps 1 s. It then sleeps 100 ms; any exception, such as a
		// failed connect, is retried after 100 ms.
		while (running) {
			try {
				if (channel == null) {
					connect(host, Integer.parseInt(port));
					ServerConnection.placeholder();
				} else {
					long timeStamp = System.currentTimeMillis();
					if (timeStamp - lastKeepAliveTime > 10000) {
						lastKeepAliveTime = timeStamp;
						try {
							sendKeepAlive();
						} catch (IOException e) {
							System.out.println("Failed to send keep-alive message.");
							closeChannel();
							ServerConnection.shutdownApp();
							GameCanvas.showMessage("Mất kết nối với máy chủ",
									new MenuItem("OK", GameCanvas.okListener, 2042002, null));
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
				try { Thread.sleep(100); } catch (InterruptedException ie) { }

			}
		}
	}

	public static void cinitclone() {
		channel = null;
		running = false;
		// running starts false, so the first start call launches the worker thread.
		instance = new ServerConnection();
	}

	/**
	 * Resets every static field, including the keep-alive timer, so the first keep-alive after a
	 * restart is sent at once.
	 */
	public static void clears() {
		channel = null;
		accountId = null;
		deviceId = null;
		ready = false;
		running = false;
		instance = null;
		paused = false;
		host = null;
		port = null;
		lastKeepAliveTime = 0;
	}
}
