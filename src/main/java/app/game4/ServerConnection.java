/*
 * Runs a plain-text socket client plus HTTP fetches for configuration. start reads host and port
 * over HTTP and launches run on its own thread once. run connects whenever there is no socket and
 * otherwise sends a keep-alive every ten seconds, reading the reply on that thread. Messages are
 * pipe-separated UTF-8 strings (SEND_ACTIVE, KEEP_ALIVE, GET_DATA) and replies are status|content.
 * A good activation stores the client id and key under "data_key"; data replies fill ServerList
 * and NewsBoard. All state is static and the socket is shared with callers of requestData and
 * sendActivationManually.
 */
package app.game4;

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

public class ServerConnection implements Runnable
{
    /**
     * The one channel; null when not connected, which makes run reconnect.
     */
    private static SocketChannel socket;
    /**
     * Read from "data_key" or made fresh in sendActivation; sent with every activation and
     * keep-alive.
     */
    private static String clientId;
    private static String clientKey;
    private static boolean ready;
    private static boolean running;
    public static ServerConnection instance;
    private static boolean loaded;
    private static String host;
    private static String port;
    /**
     * Time of the last keep-alive in milliseconds; starting at 0 makes the first check send at
     * once.
     */
    private static long lastKeepAliveTime;

    public void start() {
        // Expects "host:port". On null or empty it shows a message but still starts the thread,
        // using whatever host and port were held before.
        String serverConfigResponse = httpGetText(GraphicsContext.serverListUrl);
        
        if (serverConfigResponse == null || serverConfigResponse.equals(""))
        {
            MainDisplay.showMessage("Không thể kết nối, xin kiểm tra lại GPRS/3G/Wifi.", 
                new MenuItem("OK", MainDisplay.defaultListener, 2042002, null));
        }
        else
        {
            String[] parts = serverConfigResponse.trim().split(":");
            host = parts[0].trim();
            // Without a colon, the port keeps its previous value.
            port = parts.length > 1 ? parts[1].trim() : port;
        }
        
        // running stops a second call from starting another thread.
        if (!running) {
            running = true;
            loaded = false;
            new Thread(this).start();
        }
    }

    static
    {
        // Registers under id 20 and creates the shared instance.
        Static.regClass(20);
        cinitclone();

    }
    private static String httpGetText(String urlString)
    {
        try
        {
            // Returns the body only for status 200 with a known length, read in a single read
            // call. It returns "" otherwise and null on any exception.
            HttpConnection httpConnection = (HttpConnection) Connector.open(urlString);
            httpConnection.setRequestMethod("GET");
            httpConnection.setRequestProperty("Content-Type", "text/plain");
            httpConnection.setRequestProperty("Connection", "close");

            String responseMessage = "";
            
            if (httpConnection.getResponseCode() == HttpConnection.HTTP_OK)
            {
                InputStream inputStream = httpConnection.openInputStream();
                byte[] responseData;
                
                int length = (int) httpConnection.getLength();
                if (length != -1)
                {
                    responseData = new byte[length];
                    inputStream.read(responseData, 0, length);
                    responseMessage = new String(responseData, "UTF-8");
                }
                inputStream.close();
            }
            
            httpConnection.close();
            return responseMessage;
        }
        catch (Exception e)
        {
            e.printStackTrace();
            return null;
        }
    }
    
    public static String getMachineId()
    {
        // Name-based UUID from OS name, architecture, user name and the PROCESSOR_IDENTIFIER
        // variable; the same inputs give the same id, and a missing variable is added as the text
        // "null".
        String data = System.getProperty("os.name") + System.getProperty("os.arch") + System.getProperty("user.name")
                + System.getenv("PROCESSOR_IDENTIFIER");
        byte[] bytes = data.getBytes();
        UUID uuid = UUID.nameUUIDFromBytes(bytes);
        return uuid.toString();
    }
    
    public static String readFileText(String filePath)
    {
        try
        {
            // Decoded with the platform default charset; any error gives "".
            byte[] encoded = Files.readAllBytes(Paths.get(filePath));
            return new String(encoded);
        }
        catch (Exception e)
        {
            return "";
        }
    }
    
    /**
     * Linux uses the stored "nj_data2" string, or the machine id. Windows and macOS read
     * device.txt under the user profile if present, else return a new random UUID. Other systems
     * or any exception give null.
     */
    public static String getDeviceId()
    {
        String os = System.getProperty("os.name").toLowerCase();
        try
        {
            if (os.contains("linux")) {
                if (PersistentStore.getString("nj_data2") != null) {
                    return PersistentStore.getString("nj_data2");
                } else {
                    return getMachineId();
                }
            }
            else if (os.contains("windows"))
            {
                File file = new File(System.getProperty("user.home") + "\\AppData\\Local\\Microsoft\\Windows");
                // The folder is created if missing before the file is looked up.
                if (!file.exists()) file.mkdirs();
                String path =
                        System.getProperty("user.home") + "\\AppData\\Local\\Microsoft\\Windows\\device.txt";
                file = new File(path);
                if (file.exists())
                {
                    return readFileText(path);
                }
                else
                {
                    String deviceId = UUID.randomUUID().toString();
                    return deviceId;
                }
            }
            else if (os.indexOf("mac") != -1)
            {
                File file = new File(System.getProperty("user.home") + "/Library/Preferences/vng.zalo");
                if (!file.exists()) file.mkdirs();
                String path = System.getProperty("user.home") + "/Library/Preferences/vng.zalo/device.txt";
                file = new File(path);
                if (file.exists())
                {
                    return readFileText(path);
                }
                else
                {
                    String deviceId = UUID.randomUUID().toString();
                    return deviceId;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }
    
    private static void connect(String serverAddress, int port) throws IOException
    {
        // Step 1: Establish the connection
        socket = SocketChannel.open(new InetSocketAddress(serverAddress, port));
        // Blocking connect, with TCP keep-alive turned on for the socket.
        socket.socket().setKeepAlive(true);
        System.out.println("Connected to server at " + serverAddress + ":" + port);
    }
    
    private static void sendActivation() throws IOException
    {
        // The stored record is two writeUTF strings, id then key. If it is missing or unreadable,
        // the key comes from the machine id and the id from the current user's identity.
        byte[] data = PersistentStore.getBytes("data_key");
        
        if (data != null)
        {
            ByteArrayInputStream bais = new ByteArrayInputStream(data);
            DataInputStream dis = new DataInputStream(bais);
            try {
                clientId = dis.readUTF();
                clientKey = dis.readUTF();
                dis.close();
                bais.close();
            } catch (Exception e) {
                clientKey = getMachineId();
                clientId = MainDisplay.currentUser.identity.createId();
            }
        }
        else
        {
            clientKey = getMachineId();
            clientId = MainDisplay.currentUser.identity.createId();
        }
        
        // send client id and key to server
        String message = "SEND_ACTIVE|" + clientId + "|" + clientKey;
        // Encode the message into bytes
        ByteBuffer buffer = ByteBuffer.wrap(message.getBytes("UTF-8"));
        // Send the message
        socket.write(buffer);
        System.out.println("Sent activation message: " + message);
        
        // Step 3: Wait for the server's response
        readResponse();
    }
    
    /**
     * Stops and releases sound, flushes resources, sets the store's timing fields, waits two
     * seconds, then asks the midlet to be destroyed.
     */
    private static void shutdownApp()
    {
        MainDisplay.resetState();
        SoundManager.stopAll();
        SoundManager.release();
        ResourceManager.getInstance().flush();
        PersistentStore.timeout = 9999;
        PersistentStore.deadline = System.currentTimeMillis() + 1000l;
        PersistentStore.enabled = true;
        ThreadUtil.sleep(2000L);
        ServerList.midlet.notifyDestroyed();
    }

    /**
     * A single read of at most 256 bytes. -1 means the server closed: the channel is closed, the
     * app shuts down and a message is shown. 0 bytes is only logged.
     */
    private static void readResponse() throws IOException
    {
        // Buffer to hold incoming data
        ByteBuffer buffer = ByteBuffer.allocate(256);
        // Read the response from the server
        int byteRead = socket.read(buffer);
        System.out.println("byteRead " + byteRead);
        if (byteRead == -1)
        {
            closeChannel();
            shutdownApp();
            MainDisplay.showMessage("Mất kết nối với máy chủ", 
                    new MenuItem("OK", MainDisplay.defaultListener, 2042002, null));
        }
        else if (byteRead > 0)
        {
            // Convert the bytes received to a String
            String response = new String(buffer.array(), 0, byteRead, "UTF-8");
            System.out.println("Received response: " + response);
            
            // Status "0" saves id and key in the format sendActivation reads and shows the content
            // with action 2024; any other status uses 2042002.
            String[] data = response.trim().split("\\|");
            String code = data[0];
            String content = data[1];
            
            if (code.equals("0"))
            {
                // OK
                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                DataOutputStream dos = new DataOutputStream(baos);
                
                dos.writeUTF(clientId);
                dos.writeUTF(clientKey);
                dos.flush();
                baos.flush();
                byte[] byteArray = baos.toByteArray();
                PersistentStore.putBytes("data_key", byteArray);
                
                MainDisplay.showMessage(content, 
                    new MenuItem("OK", MainDisplay.defaultListener, 2024, null));
            }
            else
            {
                // KO
                MainDisplay.showMessage(content, 
                    new MenuItem("OK", MainDisplay.defaultListener, 2042002, null));
            }
        }
        else
        {
            // No data received
            System.out.println("No response from server");
        }
    }
    
    /**
     * Empty hook called right after each connect.
     */
    private static void idle()
    {
    }
    
    public static void loadRemoteTexts()
    {
        // Each entry is decoded and read line by line. Each pass adds exactly one NewsBoard item,
        // the text or a fallback message, so three items are always added.
        String[] urls = {
            "aHR0cHM6Ly9mZmQ0ZmwubnNvdGllbnN2NC5jb20vdGV4dDEudHh0",
            "aHR0cHM6Ly9mZmQ0ZmwubnNvdGllbnN2NC5jb20vdGV4dDIudHh0",
            "aHR0cHM6Ly9mZmQ0ZmwubnNvdGllbnN2NC5jb20vdGV4dDMudHh0"
        };
        
        for (String url : urls)
        {
            try
            {
                String decodedUrl = new String(Base64.getDecoder().decode(url));
                URL website = new URL(decodedUrl);
                BufferedReader in = new BufferedReader(new InputStreamReader(website.openStream()));
                StringBuilder content = new StringBuilder();
                String inputLine;
                while ((inputLine = in.readLine()) != null)
                {
                    content.append(inputLine).append("\n");
                }
                in.close();
                String fullText = content.toString();
                NewsBoard.items.addElement(fullText.trim());
            }
            catch (Exception e)
            {
                NewsBoard.items.addElement("Không tải được nội dung từ link.");
            }
        }
    }
    
    /**
     * Static synchronized locks the class, the same monitor requestData uses, so a keep-alive and
     * a data request never interleave their writes and reads.
     */
    private static synchronized void sendKeepAlive() throws IOException
    {
        String message = "KEEP_ALIVE|" + clientId + "|" + clientKey;
        // Encode the message into bytes
        ByteBuffer buffer = ByteBuffer.wrap(message.getBytes("UTF-8"));
        // Send the message
        socket.write(buffer);
        System.out.println("Sent keep-alive message: " + message);
        
        // Step 3: Wait for the server's response
        readResponse();
    }
    
    public void requestData() {
        try {
            // Sends "GET_DATA|username-clientId|NSOLAN". Any exception, including a null socket,
            // is swallowed.
            String message = "GET_DATA|" + UserInfo.username + "-" + clientId + "|NSOLAN";
            // Encode the message into bytes
            ByteBuffer buffer = ByteBuffer.wrap(message.getBytes("UTF-8"));
            // Send the message
            synchronized (ServerConnection.class) {
            socket.write(buffer);
            System.out.println("Sent data message: " + message);
            
            // Step 3: Wait for the server's response
            readDataResponse();
            }
        } catch (Exception e) {
        }
    }

    public static void loadServerConfig()
    {
        String content = "";
        try
        {
            // Lines are joined without separators into one comma-separated list; on failure a
            // placeholder text is used instead.
            String encodedUrl = "aHR0cDovL2ZmZDRmbC5uc290aWVuc3Y0LmNvbS92N180MGsudHh0";
            String decodedUrl = new String(Base64.getDecoder().decode(encodedUrl));
            
            URL url = new URL(decodedUrl);
            BufferedReader in = new BufferedReader(new InputStreamReader(url.openStream()));
            StringBuilder builder = new StringBuilder();
            String line;
            while ((line = in.readLine()) != null)
            {
                builder.append(line);
            }
            in.close();
            content = builder.toString();
        }
        catch (Exception e)
        {
           content = "null Lan ơi";
        }
        
        // Remote texts are loaded before parsing; the footer is cleared and the current user
        // dropped.
        loadRemoteTexts();
        NewsBoard.footer = "";
        MainDisplay.currentUser = null;

        try
        {
            // Each entry is "name:address:port:type" and its order is its position;
            // "A:host:14444:0" gives name A, port 14444, type 0.
            String[] set = StringUtil.split(content, ",");
            
            ServerList.names = new String[set.length];
            ServerList.addresses = new String[set.length];
            ServerList.ports = new short[set.length];
            ServerList.types = new byte[set.length];
            ServerList.order = new byte[set.length];
            
            for (int i = 0; i < set.length; i++)
            {
                String item = set[i].trim();
                String[] nameUrlPort = StringUtil.split(item, ":");
                ServerList.names[i] = nameUrlPort[0];
                ServerList.addresses[i] = nameUrlPort[1];
                ServerList.ports[i] = Short.parseShort(nameUrlPort[2]);
                ServerList.types[i] = Byte.parseByte(nameUrlPort[3]);
                ServerList.order[i] = (byte) i;
            }
            
            // Saves and refreshes only if every entry parsed; any failure shows the error, leaving
            // the arrays partly filled.
            PersistentStore.save();
            MainDisplay.refresh();
            MainDisplay.activeScreen.refresh();
        }
        catch (Exception e)
        {
            MainDisplay.showError("Lỗi load danh sách server " + e.getMessage());
        }
    }

    // Whole once it holds its status and, for data of version 1, the lines that its count calls for
    private static boolean isWholeReply(String response)
    {
        // The -1 limit keeps trailing empty fields, so a reply ending in newlines still counts its
        // lines. Status 0 is whole once the pipe has arrived.
        String[] reply = response.split("\\|", -1);
        if (reply.length < 2 || Integer.parseInt(reply[0]) == 0)
            return reply.length > 1;
        String[] lines = reply[1].split("\n", -1);
        // The version 1 rule matches readDataResponse's bounds: "1|1\nS\nT\n2\na\nb\nc\nd" has 8
        // lines, count 2, needs 8, so it is whole. A first line other than 1 counts as whole at
        // once.
        return !lines[0].trim().equals("1") || lines.length > 4 && lines.length >= Integer.parseInt(lines[3]) + 6;
    }

    /**
     * Reads until the reply is whole. The reply is "version|content", where version 0 means content
     * is a message to show.
     */
    private static void readDataResponse() throws IOException
    {
        // Buffer to hold incoming data
        ByteBuffer buffer = ByteBuffer.allocate(2048);
        // Read the response from the server
        int byteRead = socket.read(buffer);
        // A reply may come in several reads: read on, growing the buffer, until it is whole
        while (byteRead > 0 && !isWholeReply(new String(buffer.array(), 0, byteRead, "UTF-8")))
        {
            // When the buffer is full, a copy twice the size is made holding the bytes so far,
            // leaving its position at byteRead.
            if (!buffer.hasRemaining())
                buffer = ByteBuffer.allocate(byteRead * 2).put(buffer.array(), 0, byteRead);
            // End of stream stops waiting, and whatever arrived is parsed as is.
            if (socket.read(buffer) < 0)
                break;
            // The position is the total held so far, since every read appends after it.
            byteRead = buffer.position();
        }
        if (byteRead > 0)
        {
            String response = new String(buffer.array(), 0, byteRead, "UTF-8");
                         
            String[] data = response.split("\\|");
            int version = Integer.parseInt(data[0]);
            String content = data[1];
            
            if (version == 0)
            {
                MainDisplay.showMessage(content, 
                    new MenuItem("OK", MainDisplay.defaultListener, 2042002, null));
                return;
            }
            else
            {
                String[] arr2 = content.split("\n");
                System.out.println("size arr2 " + arr2.length);
                
                ServerStatus.versionOk = arr2[0].trim().equals("1");
                
                if (ServerStatus.versionOk)
                {
                    String arr_servers = arr2[1];
                    String text1 = arr2[2];
                    String text2 = arr2[3];
                    String text3;
                    String text4;
                    System.out.println("Server: " + arr_servers);
                    System.out.println("Text1: " + text1);
                    System.out.println("Text2 (arr_length): " + text2);
                    
                    int length = Integer.parseInt(text2);
                    if (length < 0 || length > arr2.length - 6)
                    {
                        throw new IOException("Invalid data response");
                    }
                    StringBuffer strBuffer = new StringBuffer();
                    for(int i = 0; i < length; i++) {
                        int index = i + 4;
                        strBuffer.append(arr2[index]).append("\n");
                    }
                    text3 = arr2[length + 4];
                    text4 = arr2[length + 5];
                    
                    System.out.println("Text3: " + text3);
                    System.out.println("Text4: " + text4);
    
                    // Adds three news items in order and sets the footer.
                    NewsBoard.items.addElement(text1);
                    NewsBoard.items.addElement(strBuffer.toString());
                    NewsBoard.items.addElement(text3);
                    NewsBoard.footer = text4;
                    MainDisplay.currentUser = null;

                    try
                    {
                        String[] set = StringUtil.split(arr_servers, ",");
                        
                        ServerList.names = new String[set.length];
                        ServerList.addresses = new String[set.length];
                        ServerList.ports = new short[set.length];
                        ServerList.types = new byte[set.length];
                        ServerList.order = new byte[set.length];
                        
                        for (int i = 0; i < set.length; i++)
                        {
                            String item = set[i].trim();
                            String[] nameUrlPort = StringUtil.split(item, ":");
                            ServerList.names[i] = nameUrlPort[0];
                            ServerList.addresses[i] = nameUrlPort[1];
                            ServerList.ports[i] = Short.parseShort(nameUrlPort[2]);
                            ServerList.types[i] = Byte.parseByte(nameUrlPort[3]);
                            ServerList.order[i] = (byte) i;
                        }
                        
                        // Clears the pending screen and rebuilds ServerList before saving and
                        // refreshing.
                        MainDisplay.pendingScreen = null;
                        ServerList.rebuild();
                        PersistentStore.save();
                        MainDisplay.refresh();
                        MainDisplay.activeScreen.refresh();
                    }
                    catch (Exception e)
                    {
                        MainDisplay.showError("Lỗi load danh sách server " + e.getMessage());
                    }
                }
                else
                {
                    // Shown when the first content line is not "1".
                    MainDisplay.showError("Lỗi version ");
                }
            }
        }
    }
    
    private static void closeChannel() throws IOException
    {
        // Only an open channel is closed and the reference dropped.
        if (socket != null && socket.isOpen())
        {
            socket.close();
            socket = null;
            System.out.println("Connection closed.");
        }
    }

    public void sendActivationManually() {
        try {
            // Needs a connected socket; shows the offline status and then activates, swallowing
            // any exception.
            if (socket == null) {
                MainDisplay.showMessage("Máy chủ chưa được mở", 
                    new MenuItem("OK", MainDisplay.defaultListener, 2042002, null));
                return;
            }
            MainDisplay.showStatus(PersistentStore.offlineMessage);
            sendActivation();
        } catch (Exception e) {
        }
    }
    
    @Override
    public void run()
    {
        // Loops until running turns false through clears or cinitclone. Parsing the port or
        // connecting can throw; the exception is caught and the loop retries after 100 ms.
        while (running)
        {
            try
            {
                if (socket == null)
                {
                    connect(host, Integer.parseInt(port));
                    idle();
                }
                else
                {
                    long currentTime = System.currentTimeMillis();
                    // Sends only when more than ten seconds have passed; a failure closes the
                    // channel, shuts the app down and shows the lost-connection message.
                    if (currentTime - lastKeepAliveTime > 10000)
                    {
                        lastKeepAliveTime = currentTime;
                        try
                        {
                            sendKeepAlive();
                        }
                        catch (IOException e)
                        {
                            System.out.println("Failed to send keep-alive message.");
                            closeChannel();
                            shutdownApp();
                            MainDisplay.showMessage("Mất kết nối với máy chủ", 
                                    new MenuItem("OK", MainDisplay.defaultListener, 2042002, null));
                            e.printStackTrace();
                        }
                        
                    }
                    
                    try
                    {
                        // While connected each pass sleeps one second, then 100 ms more below.
                        Thread.sleep(1000);
                    }
                    catch (InterruptedException e)
                    {
                        e.printStackTrace();
                    }
                }
                Thread.sleep(100);
            }
            catch (Exception e)
            {
                ThreadUtil.sleep(100L);
            }
        }
    }

    /**
     * Static-initializer setup: no socket, not running, and a fresh instance.
     */
    public static void cinitclone()
    {
        socket = null;
        running = false;
        instance = new ServerConnection();
    }

    /**
     * Resets every field; running=false ends the run loop at its next check.
     */
    public static void clears()
    {
        socket = null;
        clientId = null;
        clientKey = null;
        ready = false;
        running = false;
        instance = null;
        loaded = false;
        host = null;
        port = null;
        lastKeepAliveTime = 0L;
    }
}
