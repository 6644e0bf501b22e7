/*
 * Runs a loopback TCP server whose accept loop starts a thread per connection that calls serve.
 * The default serve takes each chunk read as a message, records it and writes answer's reply. The
 * http variants instead read one request head, reply once and close. Tests use port to aim the
 * client at a peer, and the accept thread is a daemon so it does not keep the JVM alive.
 */
package app.client9;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.List;
import java.util.Vector;

/**
 * A test's own server on 127.0.0.1: answer() turns each message read into the reply written,
 * or null for none. Messages it read are kept in received.
 */
abstract class Peer {
    /**
     * A Vector, so connection threads can add while the test thread reads.
     */
    final List<String> received = new Vector<String>();
    final ServerSocket server;

    Peer() throws Exception {
        // Port 0 lets the system choose a free port; the socket is bound to loopback only, with a
        // backlog of 50.
        this(new ServerSocket(0, 50, InetAddress.getLoopbackAddress()));
    }

    Peer(ServerSocket server) {
        this.server = server;
        Thread t = new Thread(() -> {
            try {
                // Runs until accept throws, for example once the socket is closed, which ends the
                // thread silently.
                while (true) {
                    Socket s = server.accept();
                    new Thread(() -> serve(s)).start();
                }
            } catch (Exception e) {
            }
        });
        t.setDaemon(true);
        t.start();
    }

    // A socket on a free port that fits the short of ServerList.ports
    static ServerSocket shortPort() throws Exception {
        // Counts down from 32767, the largest value a Java short holds, and keeps the first port
        // that binds, so the number survives a cast to short.
        for (int port = 32767; ; port--) {
            try {
                return new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
            } catch (java.io.IOException e) {
            }
        }
    }

    int port() {
        return server.getLocalPort();
    }

    abstract String answer(String message);

    void serve(Socket s) {
        try {
            InputStream in = s.getInputStream();
            OutputStream out = s.getOutputStream();
            byte[] buffer = new byte[4096];
            int n;
            // Each read is one message: a message split across two reads gives two entries, and
            // two sent together give one; read returns −1 at end of stream, which ends the loop.
            while ((n = in.read(buffer)) > 0) {
                String message = new String(buffer, 0, n, "UTF-8");
                received.add(message);
                String reply = answer(message);
                if (reply != null) {
                    out.write(reply.getBytes("UTF-8"));
                    out.flush();
                }
            }
            s.close();
        } catch (Exception e) {
        }
    }

    // An HTTP server (or proxy) whose GETs answer body; CONNECT is refused
    static Peer http(final String body) throws Exception {
        // Sending Content-Length lets a client stop at the body's end without waiting for the
        // close.
        return http(body, true);
    }

    // Without length, the body's end is told only by closing the connection
    static Peer http(final String body, final boolean length) throws Exception {
        return new Peer() {
            String answer(String message) {
                return null;
            }

            void serve(Socket s) {
                try {
                    BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), "UTF-8"));
                    String request = in.readLine();
                    received.add(request);
                    // Reads and discards headers up to the blank line (or end of stream), so the
                    // reply is written only after the whole request head has arrived.
                    for (String header = request; header != null && header.length() > 0; header = in.readLine()) {
                    }
                    // A CONNECT, which an https request through a proxy begins with, gets 403 with
                    // the body anyway; any other method gets 200.
                    String status = request.startsWith("CONNECT") ? "403 Forbidden" : "200 OK";
                    byte[] data = body.getBytes("UTF-8");
                    OutputStream out = s.getOutputStream();
                    String contentLength = length ? "Content-Length: " + data.length + "\r\n" : "";
                    out.write(("HTTP/1.1 " + status + "\r\n" + contentLength + "Connection: close\r\n\r\n").getBytes("UTF-8"));
                    out.write(data);
                    out.flush();
                    // When no Content-Length was sent, this close is the only mark of the body's
                    // end.
                    s.close();
                } catch (Exception e) {
                }
            }
        };
    }
}
