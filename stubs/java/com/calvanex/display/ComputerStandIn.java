/*
 * Stand-in for the computer: its desktop assistant, the other end of every protocol the phone
 * speaks. It makes a LAN pairing for itself and prints its XHLAN1 and XHPAIR1 codes, connects to
 * the phone's TCP 9000, proves itself with the pairing key, then streams a small H.264 picture it
 * builds itself and prints each frame the phone sends. Started by stubs/computer.
 */
package com.calvanex.display;

import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.UUID;

import org.json.JSONObject;

public final class ComputerStandIn {
    final String hostId = UUID.randomUUID().toString();
    final String token = UUID.randomUUID().toString();
    final byte[] key = new byte[32];
    final String name;
    final String os;
    final long expires;

    public ComputerStandIn(String name, String os, long expires) {
        new SecureRandom().nextBytes(key);
        this.name = name;
        this.os = os;
        this.expires = expires;
    }

    /** A pairing that expires within the invitation window from now. */
    public ComputerStandIn(String name, String os) {
        this(name, os, System.currentTimeMillis() + LANPairing.INVITE - 30_000L);
    }

    static String url64(byte[] value) {
        return Base64.encodeToString(value, Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP);
    }

    public String lanCode() throws Exception {
        JSONObject invitation = new JSONObject().put("v", 1).put("host", hostId).put("token", token)
                .put("key", LANPairing.b64(key)).put("name", name).put("os", os).put("expires", expires);
        return "XHLAN1." + url64(invitation.toString().getBytes(StandardCharsets.UTF_8));
    }

    public String pairCode() throws Exception {
        return "XHPAIR1." + url64(new JSONObject().put("v", 1).put("lan", lanCode()).toString()
                .getBytes(StandardCharsets.UTF_8));
    }
}
