/*
 * Checks a pairing invitation string and extracts its LAN part plus whether it carries a
 * secure-login entry. The text after the fixed prefix must be canonical unpadded base64url of
 * strictly valid UTF-8 JSON. That JSON may contain only the keys v and lan and an optional
 * secureLogin. Any mismatch throws LANPairing.failure().
 */
package com.calvanex.display;

import android.util.Base64;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Iterator;

import org.json.JSONObject;

final class UnifiedPairing {
    /**
     * Cap in characters on the whole invitation, also used as the limit for the decoded JSON.
     */
    static final int MAX = 8192;

    final String lan;
    final boolean secureLogin;

    private UnifiedPairing(String lan, boolean secureLogin) {
        this.lan = lan;
        this.secureLogin = secureLogin;
    }

    static UnifiedPairing parse(String invitation, long now) throws Exception {
        if (invitation == null || invitation.length() > MAX || !invitation.startsWith("XHPAIR1.")) {
            throw LANPairing.failure();
        }
        String encoded = invitation.substring("XHPAIR1.".length());
        if (!encoded.matches("[A-Za-z0-9_-]+")) throw LANPairing.failure();
        byte[] data = Base64.decode(encoded, Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING);
        // Re-encoding must reproduce the input exactly, which rejects spellings with nonzero
        // unused trailing bits that would decode to the same bytes.
        if (!Base64.encodeToString(data, Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING).equals(encoded)) {
            throw LANPairing.failure();
        }
        // newDecoder() throws on malformed UTF-8 instead of substituting replacement characters.
        JSONObject object = RelayInvitation.strictFlatObject(
                StandardCharsets.UTF_8.newDecoder().decode(ByteBuffer.wrap(data)).toString(), MAX);
        // instanceof Integer rejects v stored as any other type, such as the string "1".
        if (!(object.opt("v") instanceof Integer) || object.getInt("v") != 1
                || !(object.opt("lan") instanceof String)) throw LANPairing.failure();
        Iterator<String> keys = object.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            if (!key.equals("v") && !key.equals("lan") && !key.equals("secureLogin")) {
                throw LANPairing.failure();
            }
        }
        String lan = object.getString("lan");
        // Only a normal return from LANPairing.qr with now lets parsing continue.
        LANPairing.qr(lan, now);
        boolean secureLogin = object.has("secureLogin");
        if (secureLogin) {
            if (!(object.opt("secureLogin") instanceof String)) throw LANPairing.failure();
            // The -1 limit keeps empty trailing parts, so "SL1.x." splits into three parts and
            // then fails the pattern checks, instead of becoming two.
            String[] parts = object.getString("secureLogin").split("\\.", -1);
            if (parts.length != 3 || !parts[0].equals("SL1")
                    || !parts[1].matches(
                    "[0-9a-fA-F]{8}-[0-9a-fA-F]{4}-[0-9a-fA-F]{4}-[0-9a-fA-F]{4}-[0-9a-fA-F]{12}")
                    || !parts[2].matches("[A-Za-z0-9_-]{43}")) {
                throw LANPairing.failure();
            }
            // 43 base64url characters carry 258 bits; decoding must give exactly 32 bytes and
            // re-encode identically, which forces the two spare bits to zero.
            byte[] key = Base64.decode(parts[2], Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING);
            if (key.length != 32 || !Base64.encodeToString(key,
                    Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING).equals(parts[2])) {
                throw LANPairing.failure();
            }
            // The key is only checked, then wiped; the result records just that secureLogin was
            // present.
            Arrays.fill(key, (byte) 0);
        }
        return new UnifiedPairing(lan, secureLogin);
    }
}
