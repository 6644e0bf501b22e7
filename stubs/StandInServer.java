// Stand-in for the operator's services and the game's server, which are not part of this
// client: run with `java stubs/StandInServer.java`. It listens on 127.0.0.1 only.
//   8080  HTTP: /config answers the activation service's address; any proxied GET answers a
//         server list "name:host:port:type,..."; CONNECT (https) is refused.
//   8081  activation: a licence service that always refuses (SEND_ACTIVE and KEEP_ALIVE get
//         "1|reason", GET_DATA gets "0|reason").
//   8082  game server: prints each request it receives.
import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

public class StandInServer {
    static final InetAddress HOST = InetAddress.getLoopbackAddress();

    public static void main(String[] args) throws Exception {
        listen(8080, StandInServer::http);
        listen(8081, StandInServer::activation);
        listen(8082, StandInServer::game);
        System.out.println("Stand-in server on 127.0.0.1:8080 (http), 8081 (activation), 8082 (game)");
        Thread.currentThread().join();
    }

    interface Handler { void handle(Socket s) throws Exception; }

    static void listen(int port, Handler handler) throws Exception {
        ServerSocket server = new ServerSocket(port, 50, HOST);
        new Thread(() -> {
            while (true) {
                try {
                    Socket s = server.accept();
                    new Thread(() -> {
                        try (s) { handler.handle(s); } catch (Exception e) { System.out.println(port + ": " + e); }
                    }).start();
                } catch (Exception e) {
                    return;
                }
            }
        }).start();
    }

    static void http(Socket s) throws Exception {
        BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.UTF_8));
        String request = in.readLine();
        if (request == null) return;
        while (true) {
            String header = in.readLine();
            if (header == null || header.isEmpty()) break;
        }
        System.out.println("http: " + request);
        String[] parts = request.split(" ");
        String status = "200 OK";
        String body;
        if (parts[0].equals("CONNECT")) {
            status = "403 Forbidden";
            body = "no tunnels here";
        } else if (parts[1].equals("/config")) {
            body = "127.0.0.1:8081";
        } else {
            StringBuilder list = new StringBuilder();
            for (int i = 1; i <= 15; i++)
                list.append(i > 1 ? "," : "").append("Server ").append(i).append(":127.0.0.1:8082:").append(i % 3);
            body = list.toString();
        }
        byte[] data = body.getBytes(StandardCharsets.UTF_8);
        OutputStream out = s.getOutputStream();
        out.write(("HTTP/1.1 " + status + "\r\nContent-Type: text/plain\r\nContent-Length: " + data.length
                + "\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.UTF_8));
        out.write(data);
        out.flush();
    }

    static void activation(Socket s) throws Exception {
        InputStream in = s.getInputStream();
        OutputStream out = s.getOutputStream();
        byte[] buffer = new byte[1024];
        int n;
        while ((n = in.read(buffer)) > 0) {
            String message = new String(buffer, 0, n, StandardCharsets.UTF_8);
            System.out.println("activation: " + message);
            String reply = message.startsWith("GET_DATA") ? "0|Chưa kích hoạt, không có dữ liệu."
                    : "1|Mã kích hoạt không hợp lệ.";
            out.write(reply.getBytes(StandardCharsets.UTF_8));
            out.flush();
        }
    }

    static void game(Socket s) throws Exception {
        InputStream in = s.getInputStream();
        byte[] buffer = new byte[1024];
        int n;
        while ((n = in.read(buffer)) > 0)
            System.out.println("game: " + new String(buffer, 0, n, StandardCharsets.UTF_8));
    }
}
