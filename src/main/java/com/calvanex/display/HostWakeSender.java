/*
 * Sends Wake-on-LAN packets for a selected wake record over the device's active network. It
 * returns a user-facing status message, or null once the active check says to stop. It checks
 * eligibility, transport and link properties first. Packets go only to targets whose subnet
 * matches one of the link's addresses.
 */
package com.calvanex.display;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.LinkAddress;
import android.net.LinkProperties;
import android.net.Network;
import android.net.NetworkCapabilities;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.function.BooleanSupplier;

import org.json.JSONArray;
import org.json.JSONObject;

final class HostWakeSender {
    static String send(Context context, JSONObject selected, BooleanSupplier active) {
        // active is polled here and before every send; false aborts with null rather than a
        // message.
        if (!active.getAsBoolean()) return null;
        if (!HostWake.eligible(selected)) return "尚无可用的局域网唤醒配置，请先在电脑端开启并连接一次；正在继续等待电脑连接。";
        try { ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE); Network network = manager.getActiveNetwork(); NetworkCapabilities capabilities = manager.getNetworkCapabilities(network);
            // No active network gives null capabilities. Any VPN or cellular transport, or the
            // lack of both Wi-Fi and Ethernet, stops the send.
            if (capabilities == null || capabilities.hasTransport(NetworkCapabilities.TRANSPORT_VPN) || capabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) || !(capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) || capabilities.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET)))
                return "请连接电脑所在的 Wi-Fi/以太网后重试唤醒；正在继续等待电脑连接。";
            LinkProperties properties = manager.getLinkProperties(network); if (properties == null) return "未取得局域网地址，正在继续等待电脑连接。";
            JSONArray targets = selected.getJSONArray("targets"); boolean attempted = false;
            // Binding to the active network keeps the packets on that link, and broadcast is
            // enabled for the directed broadcast address.
            try (DatagramSocket socket = new DatagramSocket()) { network.bindSocket(socket); socket.setBroadcast(true);
                // A target matches if any link address's subnet accepts it; IPv6 addresses fail ip
                // and are skipped.
                for (int i = 0; i < targets.length() && i < 4; i++) { JSONObject target = targets.getJSONObject(i); boolean matched = false; for (LinkAddress address : properties.getLinkAddresses()) { Long local = HostWake.ip(address.getAddress().getHostAddress()); if (local != null && HostWake.accepts(local, address.getPrefixLength(), target)) matched = true; }
                    // Each matched target gets three packets to UDP port 9, and attempted turns
                    // true after the first.
                    if (!matched) continue; byte[] bytes = HostWake.packet(target.getString("mac")); for (int repeat = 0; repeat < 3; repeat++) { if (!active.getAsBoolean()) return null; socket.send(new DatagramPacket(bytes, bytes.length, InetAddress.getByName(target.getString("broadcast")), 9)); attempted = true; } }
            }
            // The message tells "sent" apart from "no target on this network"; any exception above
            // gives a separate failure message.
            return attempted ? "已发送局域网唤醒请求，是否唤醒取决于电脑硬件与系统配置；正在等待电脑连接。" : "当前网络与电脑不在同一局域网，无法发送唤醒请求；正在继续等待电脑连接。";
        } catch (Exception ignored) { return "局域网唤醒请求未能发送，正在继续等待电脑连接。"; }
    }
}
