/*
 * A client for a text protocol with a control server. start11 reads "host:port" from a configured
 * address and launches run on a background thread. run connects a socket channel and then sends a
 * keep-alive message every ten seconds. activate and requestData send activation and data requests
 * over the same static channel, and the replies are read synchronously in the form "status|text".
 * Data replies fill the notice list and the server list, and loadServerList can also fetch and
 * save the server list directly over HTTP. The channel, user id, device key, host and port are
 * shared static state: start11 must set the host and port before run can connect, activate needs a
 * connected channel, and requestData uses the user id that activation loads.
 */
package app.client8;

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

	/**
	 * Opened by run when null, and set back to null by closeChannel so the next pass of run
	 * reconnects.
	 */
	private static SocketChannel channel;
	private static String userId;
	private static String deviceKey;
	private static boolean sending;
	private static boolean running;
	public static ServerClient instance;
	private static boolean paused;
	private static String host;
	private static String port;
	/**
	 * Starts at 0, so a keep-alive is sent on the first connected pass of run.
	 */
	private static long lastKeepAliveTime;

	static {
		Static.regClass(20);
		cinitclone();
	}

	public void start11() {
		String get = fetchUrlText(Graphics.serverInfoUrl);
		// A failed fetch only shows a message; the thread still starts, and with no host or port
		// each connect attempt throws and run retries every 100 ms.
		if (get == null || get.equals("")) {
			GameScreen.showMessage("Không thể kết nối, xin kiểm tra lại GPRS/3G/Wifi.",
					new Button("OK", GameScreen.actionHandler, 2042002, null));
		} else {
			// The text must contain a colon, or reading the port throws.
			String arr[] = get.split(":");
			host = arr[0];
			port = arr[1];
		}

		if (!running) // Khởi động luồng kết nối nếu chưa chạy
		{
			running = true;
			paused = false;
			new Thread(this).start();
		}

	}

	/**
	 * Returns the body decoded as UTF-8 when the response is 200 and the length is known, an empty
	 * string for any other status or an unknown length, and null on any exception.
	 */
	private static String fetchUrlText(String urlString) {
		HttpConnection connection = null;
		try {
			// Mở HttpConnection
			connection = (HttpConnection) Connector.open(urlString);
			connection.setRequestMethod("GET");
			connection.setRequestProperty("Content-Type", "text/plain"); // Đặt
																			// kiểu
																			// nội
																			// dung
																			// là
																			// text
																			// thuần
			connection.setRequestProperty("Connection", "close");
			String content = "";
			if (connection.getResponseCode() == HttpConnection.HTTP_OK) {

				// Lấy dữ liệu từ phản hồi
				InputStream is = connection.openInputStream();
				int length = (int) connection.getLength();
				if (length != -1) {
					byte[] data = new byte[length];
					// The body is taken from a single read call sized by the reported length.
					is.read(data, 0, length);
					content = new String(data, "UTF-8");
				}
				is.close();

			}

			// Đóng kết nối
			connection.close();

			return content;
		} catch (Exception e) {
			e.printStackTrace();
			// Xử lý khi xảy ra lỗi
		}
		return null;
	}

	/**
	 * Builds a name-based UUID from the OS name, architecture, user name and processor environment
	 * variable, so the same machine and user give the same id; an unset variable is concatenated
	 * as "null".
	 */
	public static String machineId() {
		String systemProperties = System.getProperty("os.name")
				+ System.getProperty("os.arch") + System.getProperty("user.name")
				+ System.getenv("PROCESSOR_IDENTIFIER");

		UUID uuid = UUID.nameUUIDFromBytes(systemProperties.getBytes());
		return uuid.toString();
	}

	/**
	 * Decodes with the platform charset and returns an empty string on any failure.
	 */
	public static String readFile(String filePath) {
		try {
			byte[] arr = Files.readAllBytes(Paths.get(filePath));
			return new String(arr);
		} catch (Exception e) {
		}
		return "";
	}

	/**
	 * Linux uses a stored value when present, else machineId. Windows and macOS read device.txt
	 * from a folder under the user's home, creating the folder if needed, or generate a random
	 * UUID that is not saved here. Any other OS gets null.
	 */
	public static String deviceId() {
		String deviceId = null;

		String osName = System.getProperty("os.name").toLowerCase();

		try {
			if (osName.contains("linux")) {
				if (GameData.loadString("nj_data2") != null) {
					deviceId = GameData.loadString("nj_data2");
				} else {
					deviceId = machineId();
				}
			} else if (osName.contains("windows")) {
				File f = new File(System.getProperty("user.home")
						+ "\\AppData\\Local\\Microsoft\\Windows");
				if (!f.exists()) {
					f.mkdirs();
				}
				String deviceFile = System.getProperty("user.home")
						+ "\\AppData\\Local\\Microsoft\\Windows\\device.txt";
				if (new File(deviceFile).exists()) {
					deviceId = readFile(deviceFile);
				} else {
					deviceId = UUID.randomUUID().toString();
				}
			} else if (osName.indexOf("mac") > -1) {
				File f = new File(System.getProperty("user.home")
						+ "/Library/Preferences/vng.zalo");
				if (!f.exists()) {
					f.mkdirs();
				}
				String deviceFile = System.getProperty("user.home")
						+ "/Library/Preferences/vng.zalo/device.txt";
				if (new File(deviceFile).exists()) {
					deviceId = readFile(deviceFile);
				} else {
					deviceId = UUID.randomUUID().toString();
				}
			}

			return deviceId;

		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	private static void connect(String host, int port) throws IOException {
		channel = SocketChannel.open(new InetSocketAddress(host, port));
		channel.socket().setKeepAlive(true);
		System.out.println("Connected to server at " + host + ":" + port);
	}

	private static void sendActivation() throws IOException {
		// Stored credentials are two UTF strings, the user id followed by the device key, written
		// by receiveActivationReply when activation succeeds.
		byte arr[] = GameData.loadBytes("data_key");

		if (arr != null) {
			ByteArrayInputStream bais = new ByteArrayInputStream(arr);
			DataInputStream dis = new DataInputStream(bais);
			try {

				userId = dis.readUTF();
				deviceKey = dis.readUTF();

				dis.close();
				bais.close();
			} catch (Exception e) {
				// If nothing is stored or the stored bytes cannot be read, the machine id and the
				// name typed in the login form are used.
				deviceKey = machineId();
				userId = GameScreen.loginForm.userField.getText();
			}
		} else {
			deviceKey = machineId();
			userId = GameScreen.loginForm.userField.getText();
		}

		// 1. Gửi thông tin kích hoạt
		String info = "SEND_ACTIVE|" + userId + "|" + deviceKey; // Tạo thông tin kích hoạt
		ByteBuffer sendBuffer = ByteBuffer.wrap(info.getBytes("UTF-8")); // Chuyển thành byte
		channel.write(sendBuffer); // Gửi thông tin kích hoạt
		System.out.println("Sent activation message: " + info);

		// 2. Nhận phản hồi từ máy chủ
		receiveActivationReply();
	}

	private static void resetToLogin() {

		GameScreen.closeScreens();

		SoundEffects.stopAll();
		SoundEffects.releaseAll();
		MusicPlayer.getInstance().stop();

		// Queues state 9999 for one second later, waits two seconds, then asks the platform to
		// destroy the application.
		GameData.pendingState = 9999;
		GameData.pendingTime = System.currentTimeMillis() + 1000;
		GameData.hasPending = true;
		Delay.sleep(2000);

		AppConfig.midlet.notifyDestroyed();
	}

	private static void receiveActivationReply() throws IOException {

		// One read of at most 256 bytes is taken as the whole reply.
		ByteBuffer buffer = ByteBuffer.allocate(256);
		int byteRead = channel.read(buffer);

		System.out.println("byteRead " + byteRead);
		// End of stream means the server closed the connection: the channel is dropped and the
		// application returns to the login state.
		if (byteRead == -1) {
			closeChannel();
			resetToLogin();
			GameScreen.showMessage("Mất kết nối với máy chủ",
					new Button("OK", GameScreen.actionHandler, 2042002, null));
			return;
		}
		if (byteRead > 0) {
			String response = new String(buffer.array(), 0, byteRead, "UTF-8");
			System.out.println("Received response: " + response);
			// The reply must contain a pipe; status "0" means success, and the text after the pipe
			// is shown to the user either way.
			String strs[] = response.trim().split("\\|");
			String s2 = strs[0];
			String s3 = strs[1];

			if (s2.equals("0")) {

				// On success the user id and device key are saved in the same format that
				// sendActivation reads, and the OK button carries action 2024 instead of 2042002.
				ByteArrayOutputStream baos = new ByteArrayOutputStream();
				DataOutputStream dos = new DataOutputStream(baos);
				dos.writeUTF(userId);
				dos.writeUTF(deviceKey);
				dos.flush();
				baos.flush();
				GameData.saveBytes("data_key", baos.toByteArray());
				GameScreen.showMessage(s3, new Button("OK", GameScreen.actionHandler, 2024, null));
			} else {
				GameScreen.showMessage(s3, new Button("OK", GameScreen.actionHandler, 2042002, null));
			}

		} else {
			System.out.println("No response from server");
		}
	}

	private static void idle() {

	}

	/**
	 * Fetches three text documents whose addresses are stored encoded. Each body's lines are
	 * joined with newlines and trimmed, and a fallback message is added when a fetch fails, so the
	 * notice list grows by three entries on every call.
	 */
	public static void loadNoticeTexts() {
		String urls[] = new String[] {
				"aHR0cHM6Ly9mZmQ0ZmwubnNvdGllbnN2NC5jb20vdGV4dDEudHh0",
				"aHR0cHM6Ly9mZmQ0ZmwubnNvdGllbnN2NC5jb20vdGV4dDIudHh0",
				"aHR0cHM6Ly9mZmQ0ZmwubnNvdGllbnN2NC5jb20vdGV4dDMudHh0" };

		for (int i = 0; i < urls.length; i++) {
			try {
				String s1 = new String(Base64.getDecoder().decode(urls[i]));
				// Tạo URL kết nối tới tài liệu văn bản
				URL url = new URL(s1);

				// Đọc dữ liệu văn bản từ URL
				BufferedReader reader = new BufferedReader(
						new InputStreamReader(url.openStream()));

				StringBuilder srtb = new StringBuilder();
				String line;
				while ((line = reader.readLine()) != null) {
					srtb.append(line).append("\n");
				}

				reader.close();
				TextList.items.addElement(srtb.toString().trim());
			} catch (Exception e) {
				TextList.items.addElement("Không tải được nội dung từ link.");
			}
		}
	}

	private static void sendKeepAlive() throws IOException {
		String info = "KEEP_ALIVE|" + userId + "|" + deviceKey; // Tạo thông điệp keep-alive
		ByteBuffer sendBuffer = ByteBuffer.wrap(info.getBytes("UTF-8")); // Chuyển thành byte
		channel.write(sendBuffer); // Gửi thông điệp keep-alive
		System.out.println("Sent keep-alive message: " + info);

		// 2. Nhận phản hồi từ máy chủ
		receiveActivationReply();
	}

	public void requestData() {

		try {

			// 1. Gửi yêu cầu dữ liệu
			String info = "GET_DATA|" + UserInfo.clientTag + "-" + userId + "|" + "GAMEONE";
			ByteBuffer sendBuffer;
			sendBuffer = ByteBuffer.wrap(info.getBytes("UTF-8"));
			// Chuyển thành byte
			channel.write(sendBuffer); // Gửi yêu cầu dữ liệu
			System.out.println("Sent data message: " + info);

			// 2. Nhận phản hồi từ máy chủ
			receiveDataReply();
		} catch (Exception e) {
		}

	}

	/**
	 * Expects a comma-separated list of host:port:clientId:priority entries. For example,
	 * "h1:1000:2:1,h2:1001:3:0" gives hosts {h1, h2}, ports {"1000", "1001"}, client ids {2, 3},
	 * priorities {1, 0} and order {0, 1}.
	 */
	public static void loadServerList() {
		String s = "";
		try {
			// Giải mã lại base64 để có được URL dưới dạng chuỗi bình thường
			String decodedUrl = new String(Base64.getDecoder()
					.decode("aHR0cDovL2ZmZDRmbC5uc290aWVuc3Y0LmNvbS92N180MGsudHh0"));

			// Tạo URL kết nối tới tài liệu văn bản
			URL url = new URL(decodedUrl);

			// Đọc dữ liệu văn bản từ URL
			BufferedReader reader = new BufferedReader(
					new InputStreamReader(url.openStream()));

			StringBuilder srtb = new StringBuilder();
			String line;
			while ((line = reader.readLine()) != null) {
				// Lines are joined without separators, so the list is parsed as one line.
				srtb.append(line);
			}

			reader.close();
			s = srtb.toString();

		} catch (Exception e) {
			// This fallback text has no colons, so reading the port during parsing throws and the
			// catch below shows the server-list alert.
			s = "null Lan ơi";
		}

		// The notice texts are loaded, and the footer and login form reset, before parsing,
		// whether or not the fetch succeeded.
		loadNoticeTexts();
		String arr_str[];
		TextList.footer = "";

		GameScreen.loginForm = null;

		try {
			arr_str = StringUtil.split(s, ",");
			String hosts[] = new String[arr_str.length];
			String ports[] = new String[arr_str.length];
			short clientIds[] = new short[arr_str.length];
			byte priorities[] = new byte[arr_str.length];
			byte order[] = new byte[arr_str.length];
			// Đọc danh sách host, port, clientNo, priority

			for (int i = 0; i < arr_str.length; i++) {

				String arr[] = StringUtil.split(arr_str[i].trim(), ":");

				hosts[i] = arr[0]; // load host
				ports[i] = arr[1]; // load port
				clientIds[i] = Short.parseShort(arr[2]); // load clientno
				// The client id must fit a short and the priority a byte (-128 to 127), or parsing
				// throws and the whole list is rejected.
				priorities[i] = Byte.parseByte(arr[3]); // load priority
				order[i] = (byte) (i);
			}
			AppConfig.serverHosts = hosts;
			AppConfig.serverPorts = ports;
			AppConfig.serverClientIds = clientIds;
			AppConfig.serverPriorities = priorities;
			AppConfig.serverOrder = order;

			GameData.saveServerList();
			GameScreen.refreshServerList();
			GameScreen.mainScreen.update();
		} catch (Exception e) {
			GameScreen.showAlert("Lỗi load danh sách server " + e.getMessage());
		}
	}

	// Whole once it holds its status and, for data of version 1, the lines that its count calls for
	private static boolean isWholeReply(String response) {
		// The -1 limit keeps trailing empty fields so line counts are exact. A status of 0, or a
		// version other than "1", only needs the pipe. A count of 2 needs 8 lines: version,
		// servers, text1, count, the two counted lines, text3 and text4.
		String[] reply = response.split("\\|", -1);
		if (reply.length < 2 || Integer.parseInt(reply[0]) == 0)
			return reply.length > 1;
		String[] lines = reply[1].split("\n", -1);
		return !lines[0].trim().equals("1") || lines.length > 4 && lines.length >= Integer.parseInt(lines[3]) + 6;
	}

	private static void receiveDataReply() throws IOException {
		ByteBuffer buffer = ByteBuffer.allocate(2048);
		int byteRead = channel.read(buffer);
		// A reply may come in several reads: read on, growing the buffer, until it is whole
		while (byteRead > 0 && !isWholeReply(new String(buffer.array(), 0, byteRead, "UTF-8"))) {
			// A full buffer is replaced by one twice the size holding the bytes read so far; for
			// example, after 2048 bytes the next read appends into a 4096-byte buffer.
			if (!buffer.hasRemaining())
				buffer = ByteBuffer.allocate(byteRead * 2).put(buffer.array(), 0, byteRead);
			if (channel.read(buffer) < 0)
				break;
			// The buffer position counts every byte received so far, not just the latest read.
			byteRead = buffer.position();
		}
		if (byteRead > 0) {
			String response = new String(buffer.array(), 0, byteRead, "UTF-8");
			String strs[] = response.split("\\|");
			int n0 = Integer.parseInt(strs[0]);
			String s3 = strs[1];

			if (n0 == 0) {
				GameScreen.showMessage(s3, new Button("OK", GameScreen.actionHandler, 2042002, null));
			} else {

				// Version 1 body lines: version, server list, first text, line count, that many
				// lines of second text, third text, footer.
				String arr[] = s3.split("\n");
				System.out.println("size arr2 " + arr.length);

				VersionCheck.versionOk = arr[0].trim().equals("1");

				if (VersionCheck.versionOk) {
					String arr_server = arr[1];
					String text1 = arr[2];
					String arr_length = arr[3];

					System.out.println("Server: " + arr_server);
					System.out.println("Text1: " + text1);
					System.out.println("Text2 (arr_length): " + arr_length);

					int numLines = Integer.parseInt(arr_length);
					StringBuffer text2Buffer = new StringBuffer();
					for (int i = 0; i < numLines; i++) {
						text2Buffer.append(arr[4 + i]).append("\n");
					}

					String text3 = arr[4 + numLines];
					String text4 = arr[5 + numLines];

					System.out.println("Text3: " + text3);
					System.out.println("Text4: " + text4);

					TextList.items.addElement(text1);
					TextList.items.addElement(text2Buffer.toString());
					TextList.items.addElement(text3);
					TextList.footer = text4;

					GameScreen.loginForm = null;

					try {
						// Server entries use the same host:port:clientId:priority format as
						// loadServerList; any bad entry rejects the whole list with an alert.
						String arr_str_server[] = StringUtil.split(arr_server, ",");
						AppConfig.serverHosts = new String[arr_str_server.length];
						AppConfig.serverPorts = new String[arr_str_server.length];
						AppConfig.serverClientIds = new short[arr_str_server.length];
						AppConfig.serverPriorities = new byte[arr_str_server.length];
						AppConfig.serverOrder = new byte[arr_str_server.length];
						for (int i = 0; i < arr_str_server.length; i++) {

							String strsarr[] = StringUtil
									.split(arr_str_server[i].trim(), ":");
							AppConfig.serverHosts[i] = strsarr[0]; // load host
							AppConfig.serverPorts[i] = strsarr[1]; // load port
							AppConfig.serverClientIds[i] = Short.parseShort(strsarr[2]); // load
																							// clientno
							AppConfig.serverPriorities[i] = Byte.parseByte(strsarr[3]); // load
																						// priority
							AppConfig.serverOrder[i] = (byte) (i);
						}
						GameScreen.serverMenu = null;

						// Unlike loadServerList, this path clears the server menu and applies the
						// new servers before saving them.
						AppConfig.applyServers();

						GameData.saveServerList();
						GameScreen.refreshServerList();
						GameScreen.mainScreen.update();
					} catch (Exception e) {
						GameScreen.showAlert("Lỗi load danh sách server " + e.getMessage());
					}
				} else
					GameScreen.showAlert("Lỗi version ");
			}

		}
	}

	private static void closeChannel() throws IOException {
		// Only an open channel is closed and cleared.
		if (channel != null && channel.isOpen()) {
			channel.close();
			channel = null;
			System.out.println("Connection closed.");
		}
	}

	public void activate() {
		try {

			// Activation needs the channel that run opens; before that it only reports that the
			// server is not open.
			if (channel == null) {
				GameScreen.showMessage("Máy chủ chưa được mở",
						new Button("OK", GameScreen.actionHandler, 2042002, null));
				return;
			}
			GameScreen.showWaiting(GameData.waitText);
			sendActivation();
		} catch (Exception e) {
			GameScreen.showMessage("Mất kết nối với máy chủ",
					new Button("OK", GameScreen.actionHandler, 2042002, null));
		}
	}

	@Override
	public void run() {
		// Each pass either connects or, once connected, sends a keep-alive when more than 10 000
		// ms have passed and then waits a second. Any exception, including a failed connect, is
		// caught and the pass is retried after 100 ms.
		while (running) {
			try {
				long currentTime;

				if (channel == null) {
					connect(host, Integer.parseInt(port));
					idle();
				} else {
					// Gửi keep_alive mỗi 10 giây
					currentTime = System.currentTimeMillis();
					if ((currentTime - lastKeepAliveTime) > 10000) { // 10 giây
						lastKeepAliveTime = currentTime;
						try {
							sendKeepAlive();
						} catch (IOException e) {
							System.out.println("Failed to send keep-alive message.");
							// A failed keep-alive drops the channel and resets to login; run then
							// reconnects on its next pass while running is still true.
							closeChannel();
							resetToLogin();
							GameScreen.showMessage("Mất kết nối với máy chủ",
									new Button("OK", GameScreen.actionHandler, 2042002, null));

							e.printStackTrace();
						}
					}

					// Đợi một chút để tránh vòng lặp quá nhanh
					try {
						Thread.sleep(1000);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}

				Thread.sleep(100);
			} catch (Exception e) {
				Delay.sleep(100);
			}
		}
	}

	public static void cinitclone(){
		 channel = null;
		 running = false;
		 // The instance exists from class load, but nothing runs until start11 starts the thread.
		 instance = new ServerClient();
	}

	public static void clears(){
		channel = null;
		userId = null;
		deviceKey = null;
		sending = false;
		// Clearing running ends the background loop after its current pass.
		running = false;
		instance = null;
		paused = false;
		host = null;
		port = null;
		lastKeepAliveTime = 0;
	}
}
