/*
 * Stand-in for the relay server: TLS with the certificate for localhost that the build makes
 * (setting relay.keystore), on the ports that relay.ports names (default 9443, the invitations'
 * port, and 9444, the P2P signaling port). Each peer sends one hello line
 * {"v":1,"room":…,"role":…}; a phone (ipad) and a computer (mac) in one room both get READY, then
 * their bytes are carried both ways unchanged. Started by stubs/relay.
 */
package com.calvanex.display;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONObject;

public final class RelayStandIn implements AutoCloseable {
    static final String KEYSTORE = System.getProperty("relay.keystore", "target/relay.p12");
    static final String PORTS = System.getProperty("relay.ports", "9443,9444");

    private final List<ServerSocket> servers = new ArrayList<>();
    private final List<Socket> peers = new ArrayList<>();
    /** Who waits, by room, port and role. */
    private final Map<String, Waiting> waiting = new HashMap<>();
    private volatile boolean closed;

    public RelayStandIn() throws Exception {
        KeyStore store = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream(KEYSTORE)) {
            store.load(in, "changeit".toCharArray());
        }
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(store, "changeit".toCharArray());
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(keys.getKeyManagers(), null, null);
        for (String port : PORTS.split(",")) {
            ServerSocket server = tls.getServerSocketFactory().createServerSocket();
            server.setReuseAddress(true);
            server.bind(new java.net.InetSocketAddress(InetAddress.getLoopbackAddress(), Integer.parseInt(port.trim())));
            servers.add(server);
            thread("relay-accept-" + port, () -> accept(server));
        }
        print("中继已在 " + PORTS + " 端口监听（TLS）");
    }

    static void print(String line) { System.out.println("[中继] " + line); }

    private static void thread(String name, Runnable task) {
        Thread thread = new Thread(task, name);
        thread.setDaemon(true);
        thread.start();
    }

    private void accept(ServerSocket server) {
        while (!closed) {
            try {
                Socket peer = server.accept();
                synchronized (this) {
                    peers.add(peer);
                }
                thread("relay-peer", () -> join(peer));
            } catch (IOException stopped) {
                return;
            }
        }
    }

    /** A peer waiting in its room: its partner is handed over, or null once it has left. */
    private static final class Waiting {
        final CompletableFuture<Socket> partner = new CompletableFuture<>();
    }

    /** Reads the hello line, then meets the other role in the room. */
    private void join(Socket peer) {
        try {
            InputStream in = peer.getInputStream();
            ByteArrayOutputStream line = new ByteArrayOutputStream();
            for (int b; (b = in.read()) != '\n'; ) {
                if (b < 0 || line.size() > 1024) throw new IOException("no hello");
                line.write(b);
            }
            JSONObject hello = new JSONObject(line.toString(StandardCharsets.UTF_8));
            String role = hello.optString("role");
            if (!role.equals("ipad") && !role.equals("mac")) throw new IOException("no role");
            meet(peer, hello.getString("room"), role);
        } catch (Exception failed) {
            close(peer);
        }
    }

    /**
     * Pairs a phone (ipad) with a computer (mac) of the same room: with the other role's peer
     * waiting there, else waits for it until this peer hangs up. A newer peer of the same role
     * takes the older one's place.
     */
    private void meet(Socket peer, String room, String role) throws IOException {
        String place = room + "@" + peer.getLocalPort();
        String other = role.equals("ipad") ? "mac" : "ipad";
        Waiting self = new Waiting();
        synchronized (this) {
            Waiting there = waiting.remove(place + "/" + other);
            if (there != null && there.partner.complete(peer)) {
                print(role + " 进入房间 " + room.substring(0, 8) + "…，开始转发");
                return;
            }
            Waiting older = waiting.put(place + "/" + role, self);
            if (older != null) older.partner.complete(null);
        }
        print(role + " 在房间 " + room.substring(0, 8) + "… 等待对端");
        // Nothing comes before READY: a byte, the end of the stream or an error means the peer left.
        peer.setSoTimeout(200);
        while (!self.partner.isDone()) {
            try {
                peer.getInputStream().read();
            } catch (java.net.SocketTimeoutException stillThere) {
                continue;
            } catch (IOException left) {
                // left too
            }
            synchronized (this) {
                waiting.remove(place + "/" + role, self);
            }
            Socket partner = self.partner.complete(null) ? null : self.partner.join();
            close(peer);
            if (partner != null) meet(partner, room, other);
            return;
        }
        Socket partner = self.partner.join();
        if (partner == null) {
            close(peer);
            return;
        }
        peer.setSoTimeout(0);
        for (Socket side : new Socket[] {peer, partner}) {
            side.getOutputStream().write("READY\n".getBytes(StandardCharsets.UTF_8));
            side.getOutputStream().flush();
        }
        thread("relay-pipe", () -> pipe(partner, peer));
        pipe(peer, partner);
    }

    private static void pipe(Socket from, Socket to) {
        byte[] buffer = new byte[64 * 1024];
        try {
            InputStream in = from.getInputStream();
            OutputStream out = to.getOutputStream();
            for (int n; (n = in.read(buffer)) >= 0; ) {
                out.write(buffer, 0, n);
                out.flush();
            }
        } catch (IOException ended) {
            // either side went away
        }
        close(from);
        close(to);
    }

    private static void close(Socket socket) {
        try {
            socket.close();
        } catch (IOException ignored) {
        }
    }

    @Override public synchronized void close() {
        closed = true;
        for (ServerSocket server : servers) {
            try {
                server.close();
            } catch (IOException ignored) {
            }
        }
        for (Socket peer : peers) close(peer);
        print("中继已关闭");
    }

    public static void main(String[] args) throws Exception {
        new RelayStandIn();
        Thread.currentThread().join();
    }
}
