/*
 * Stand-in for the phone's Wi-Fi link as ConnectivityManager reports it: one active Wi-Fi network
 * with the IPv4 addresses that the setting phone.wifi names (address/prefix, comma-separated). The
 * default pairs a documentation address, only shown, with a loopback-range subnet, so that what
 * the app sends to its LAN stays on this machine.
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

import java.net.InetAddress;

import org.robolectric.shadows.ShadowConnectivityManager;
import org.robolectric.shadows.ShadowNetwork;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowNetworkInfo;

final class WifiStandIn {
    static final String ADDRESSES = System.getProperty("phone.wifi", "192.0.2.10/24,127.3.0.2/24");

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
    }
}
