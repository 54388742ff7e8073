// Plain stand-in for the vendor's native secure forwarding proxy: a local TCP relay, with no gateway tunnel.
package cn.com.talvevo.pnxclient.net;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

/**
 * doInit gives a handle; createLocalServer opens a listener on 127.0.0.1 that relays each connection's bytes to the
 * app address and port (the gateway, token and app settings are taken and not used) and returns "127.0.0.1:port";
 * closeLocalServer ends it (0, or -1 for an unknown URL).
 */
public class SecuritySocket {
    private static final AtomicLong HANDLES = new AtomicLong();
    private final Map<String, ServerSocket> servers = new ConcurrentHashMap<>();
    private final Map<Long, String> errors = new ConcurrentHashMap<>();

    public long doInit() { return HANDLES.incrementAndGet(); }
    public void setAppInfo(long handle, String token, String alias, int transMode, int protocolType) {}
    public void setAppAttributes(long handle, String attributes) {}

    public String createLocalServer(long handle, String gwAddress, String gwPort, String appAddress, String appPort) {
        try {
            int port = Integer.parseInt(appPort);
            ServerSocket server = new ServerSocket(0, 50, InetAddress.getByName("127.0.0.1"));
            String url = "127.0.0.1:" + server.getLocalPort();
            servers.put(url, server);
            daemon(() -> {
                while (!server.isClosed()) {
                    try {
                        Socket in = server.accept();
                        Socket out = new Socket(appAddress, port);
                        daemon(() -> pump(in, out));
                        daemon(() -> pump(out, in));
                    } catch (IOException e) {
                        // closed, or the app refused: the client's connection ends
                    }
                }
            });
            return url;
        } catch (IOException | RuntimeException e) {
            errors.put(handle, "cannot relay to " + appAddress + ":" + appPort + ": " + e);
            return null;
        }
    }

    public String getErrorMsg(long handle) { return errors.getOrDefault(handle, ""); }

    public int closeLocalServer(long handle, String url) {
        ServerSocket server = url == null ? null : servers.remove(url);
        if (server == null) return -1;
        try {
            server.close();
        } catch (IOException e) {
            return -1;
        }
        return 0;
    }

    public void disInit(long handle) { errors.remove(handle); }

    /** Copies until the end, then ends that direction; the second direction to end closes both sockets. */
    private static void pump(Socket from, Socket to) {
        try {
            InputStream in = from.getInputStream();
            OutputStream out = to.getOutputStream();
            byte[] buf = new byte[8192];
            for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
            to.shutdownOutput();
        } catch (IOException e) {
            // the other side closed
        }
        synchronized (SecuritySocket.class) {
            if (from.isClosed() || from.isOutputShutdown()) {
                try { from.close(); to.close(); } catch (IOException e) { /* already closed */ }
            }
        }
    }

    private static void daemon(Runnable r) {
        Thread t = new Thread(r, "relay");
        t.setDaemon(true);
        t.start();
    }
}
