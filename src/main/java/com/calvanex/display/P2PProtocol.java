/*
 * Helpers for the P2P signalling messages. They cover canonical base64 of at most 128 characters,
 * fixed-length nonces, building ordered string maps, and framing them as length-prefixed JSON.
 * They also parse signal payloads back into string maps under size and field limits, and read the
 * candidate type from a candidate line.
 */
package com.calvanex.display;

import android.util.Base64;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONObject;

/** Framing, base64 encoding, and strict JSON handling for the P2P negotiation. */
final class P2PProtocol {
    private P2PProtocol() {}

    static byte[] utf(String value) { return value.getBytes(StandardCharsets.UTF_8); }
    static String b64(byte[] bytes) { return Base64.encodeToString(bytes, Base64.NO_WRAP); }

    /**
     * The input must be at most 128 characters, and re-encoding the decoded bytes must give back
     * exactly the input. This rejects whitespace, missing padding and any other non-canonical
     * form.
     */
    static byte[] fromB64(String value) throws IOException {
        try {
            if (value == null || value.length() > 128) throw new IllegalArgumentException();
            byte[] decoded = Base64.decode(value, Base64.NO_WRAP);
            if (!b64(decoded).equals(value)) throw new IllegalArgumentException();
            return decoded;
        } catch (IllegalArgumentException ignored) { throw new IOException("Invalid protocol encoding"); }
    }

    /**
     * 32 bytes is 44 characters in padded base64.
     */
    static byte[] nonce(String encoded) throws IOException {
        byte[] n = fromB64(encoded); if (n.length != 32) throw new IOException("Invalid nonce length"); return n;
    }

    /**
     * Arguments alternate key and value. An odd count throws, and a repeated key keeps its last
     * value.
     */
    static Map<String, String> fields(String... values) {
        if (values.length % 2 != 0) throw new IllegalArgumentException();
        Map<String, String> out = new LinkedHashMap<>();
        for (int i = 0; i < values.length; i += 2) out.put(values[i], values[i + 1]);
        return out;
    }

    /**
     * The frame is a 4-byte big-endian length followed by UTF-8 JSON, so a 20-byte payload gives a
     * 24-byte frame that starts 00 00 00 14.
     */
    static byte[] signalFrame(Map<String, String> fields) throws IOException {
        try {
            JSONObject object = new JSONObject();
            for (Map.Entry<String, String> entry : fields.entrySet()) object.put(entry.getKey(), entry.getValue());
            byte[] payload = utf(object.toString());
            if (payload.length == 0 || payload.length > 65_536) throw new IOException("Signal too large");
            ByteBuffer frame = ByteBuffer.allocate(4 + payload.length);
            return frame.putInt(payload.length).put(payload).array();
        } catch (IOException error) { throw error; } catch (Exception ignored) { throw new IOException("Invalid signal"); }
    }

    /**
     * The payload has no length prefix. Malformed UTF-8 raises a CharacterCodingException, which
     * is an IOException and so is rethrown unchanged.
     */
    static Map<String, String> parseSignal(byte[] payload) throws IOException {
        try {
            if (payload.length == 0 || payload.length > 65_536) throw new IOException("Invalid signal size");
            JSONObject object = RelayInvitation.strictFlatObject(StandardCharsets.UTF_8.newDecoder().decode(
                    ByteBuffer.wrap(payload)).toString(), 65_536);
            if (object.length() > 64) throw new IOException("Too many signal fields");
            Map<String, String> out = new LinkedHashMap<>();
            for (Iterator<String> keys = object.keys(); keys.hasNext(); ) {
                String key = keys.next(); Object value = object.get(key);
                // Keys are limited to 128 characters, and every value must be a JSON string.
                if (key.length() > 128 || !(value instanceof String)) throw new IOException("Invalid signal field");
                out.put(key, (String) value);
            }
            return out;
        } catch (IOException error) { throw error; } catch (Exception ignored) { throw new IOException("Invalid authenticated signal"); }
    }

    /**
     * Returns the word after the first "typ" when it is host, srflx, prflx or relay, so "... typ
     * srflx raddr ..." gives "srflx". Any other case gives "unknown".
     */
    static String candidateKind(String value) {
        String[] words = value.trim().split(" +");
        for (int i = 0; i + 1 < words.length; i++) {
            if ("typ".equals(words[i])) {
                return Arrays.asList("host", "srflx", "prflx", "relay").contains(words[i + 1])
                        ? words[i + 1] : "unknown";
            }
        }
        return "unknown";
    }
}
