/*
 * Stand-in for the phone's Wi-Fi link: one active Wi-Fi network as ConnectivityManager reports it,
 * with the IPv4 addresses that the setting phone.wifi names (address/prefix, comma-separated,
 * default 10.77.0.2/24), and the LAN segment behind it. Datagrams the app sends (Wake-on-LAN)
 * go onto that simulated segment, where they are recorded and printed; none leaves this process.
 * TCP is untouched: the computer stand-in reaches the phone over loopback.
 */
package com.calvanex.display;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.LinkAddress;
import android.net.LinkProperties;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.DatagramSocketImpl;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketAddress;
import java.net.SocketOptions;
import java.net.SocketTimeoutException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import org.robolectric.shadows.ShadowConnectivityManager;
import org.robolectric.shadows.ShadowNetwork;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowNetworkInfo;

final class WifiStandIn {
    static final String ADDRESSES = System.getProperty("phone.wifi", "10.77.0.2/24");
    /** Every datagram sent on the segment: destination and bytes. */
    static final List<DatagramPacket> SENT = new CopyOnWriteArrayList<>();
    private static boolean segmentInstalled;

    private WifiStandIn() {}

    static void install(Context context) throws Exception {
        ShadowConnectivityManager manager = shadowOf((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE));
        manager.clearAllNetworks();
        Network wifi = ShadowNetwork.newInstance(ConnectivityManager.TYPE_WIFI);
        NetworkInfo info = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI,
                0, true, NetworkInfo.State.CONNECTED);
        manager.addNetwork(wifi, info);
        manager.setActiveNetworkInfo(info);
        NetworkCapabilities capabilities = ShadowNetworkCapabilities.newInstance();
        shadowOf(capabilities).addTransportType(NetworkCapabilities.TRANSPORT_WIFI);
        manager.setNetworkCapabilities(wifi, capabilities);
        LinkProperties properties = new LinkProperties();
        for (String address : ADDRESSES.split(",")) {
            String[] parts = address.trim().split("/");
            properties.addLinkAddress(new LinkAddress(InetAddress.getByName(parts[0]), Integer.parseInt(parts[1])));
        }
        manager.setLinkProperties(wifi, properties);
        synchronized (WifiStandIn.class) {
            if (!segmentInstalled) DatagramSocket.setDatagramSocketImplFactory(Segment::new);
            segmentInstalled = true;
        }
    }

    /** A UDP socket on the simulated segment: it sends into SENT and never receives. */
    private static final class Segment extends DatagramSocketImpl {
        private final Map<Integer, Object> options = new HashMap<>();

        @Override protected void create() { }
        /**
         * A port of 0 becomes 40000 plus the number of datagrams sent so far, unlike a real
         * socket, which gets a free port from the system; two sockets bound before any send both
         * get 40000.
         */
        @Override protected void bind(int port, InetAddress address) { localPort = port == 0 ? 40_000 + SENT.size() : port; }
        @Override protected void send(DatagramPacket packet) {
            byte[] bytes = java.util.Arrays.copyOfRange(packet.getData(), packet.getOffset(), packet.getOffset() + packet.getLength());
            SENT.add(new DatagramPacket(bytes, bytes.length, packet.getAddress(), packet.getPort()));
            System.out.println("[Wi-Fi] UDP " + bytes.length + " 字节 → " + packet.getAddress().getHostAddress() + ":" + packet.getPort());
        }
        @Override protected int peek(InetAddress address) throws IOException { throw new SocketTimeoutException("nothing arrives"); }
        @Override protected int peekData(DatagramPacket packet) throws IOException { throw new SocketTimeoutException("nothing arrives"); }
        /**
         * Throws SocketTimeoutException at once, even with no timeout set, unlike a real socket,
         * which blocks until a datagram arrives or SO_TIMEOUT runs out.
         */
        @Override protected void receive(DatagramPacket packet) throws IOException { throw new SocketTimeoutException("nothing arrives"); }
        @Override protected void setTTL(byte ttl) { }
        @Override protected byte getTTL() { return 64; }
        @Override protected void setTimeToLive(int ttl) { }
        /**
         * Always 64: setTimeToLive ignores its argument here, while a real socket reports the
         * value it was given.
         */
        @Override protected int getTimeToLive() { return 64; }
        @Override protected void join(InetAddress group) { }
        @Override protected void leave(InetAddress group) { }
        @Override protected void joinGroup(SocketAddress group, NetworkInterface nic) { }
        @Override protected void leaveGroup(SocketAddress group, NetworkInterface nic) { }
        @Override protected void close() { }
        @Override public void setOption(int id, Object value) { options.put(id, value); }
        @Override public Object getOption(int id) { return options.getOrDefault(id, id == SocketOptions.SO_REUSEADDR ? Boolean.FALSE : 0); }
    }
}
