/*
 * Validates Wake-on-LAN records for a paired host, keeps them in a timed envelope and builds the
 * packet that is sent. parse checks a JSON record's shape and limits and returns a copy. load
 * applies the lease to a stored {time, record} envelope and parses the record again. update builds
 * the next envelope, keeping the old targets in one case. eligible, accepts and packet decide
 * whether a send can happen, to which address, and with which bytes.
 */
package com.calvanex.display;

import java.util.Arrays;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

final class HostWake {
    /**
     * The lease is in milliseconds: 2,592,000,000 ms is 30 days, measured by load from the
     * envelope's stored time.
     */
    static final long LEASE = 2_592_000_000L;
    // Parses a dotted IPv4 address; only private ranges (10/8, 172.16/12, 192.168/16) are accepted.
    static Long ip(String value) {
        // The -1 limit keeps trailing empty fields, so "10.0.0.1." splits into five parts and is
        // rejected instead of losing its last empty field and passing as four parts.
        try { String[] p = value.split("\\.", -1); if (p.length != 4) return null; long out = 0;
            for (String s : p) { if (!s.matches("0|[1-9][0-9]{0,2}")) return null; int n = Integer.parseInt(s); if (n > 255) return null; out = (out << 8) | n; }
            // The top bits are compared with each range's prefix: 10 in 8 bits, 2753 (172·16+1) in
            // 12 bits for 172.16–172.31, and 49320 (192·256+168) in 16 bits.
            if (out >>> 24 != 10 && out >>> 20 != 2753 && out >>> 16 != 49320) return null; return out;
        } catch (Exception ignored) { return null; }
    }
    // Builds a Wake-on-LAN magic packet: 6 bytes of 0xFF followed by the MAC repeated 16 times.
    static byte[] packet(String value) {
        // Only six colon-separated hex pairs in either case are accepted; dashes or bare hex
        // return null.
        if (value == null || !value.matches("(?i)[0-9a-f]{2}(:[0-9a-f]{2}){5}")) return null;
        byte[] mac = new byte[6], out = new byte[102]; String[] p = value.split(":"); int acc = 0;
        // acc ORs every byte together so an all-zero address can be spotted after the loop.
        for (int i = 0; i < 6; i++) acc |= mac[i] = (byte) Integer.parseInt(p[i], 16);
        // The all-zero address and any address with the multicast bit (the low bit of the first
        // octet) are refused. The length is 6 + 16 × 6 = 102 bytes.
        if (acc == 0 || (mac[0] & 1) != 0) return null; Arrays.fill(out, 0, 6, (byte) 255); for (int i = 0; i < 16; i++) System.arraycopy(mac, 0, out, 6 + i * 6, 6); return out;
    }
    static JSONObject parse(JSONObject record) {
        // Any missing key or wrong type throws and is caught as null. The serialized form is
        // capped at 4096 chars, and version must be the Integer 1, so 1.0 or "1" fail.
        try { if (record.toString().length() > 4096 || !"hostWake".equals(record.getString("type")) || !(record.opt("version") instanceof Integer) || record.getInt("version") != 1) return null;
            // Round-tripping through UUID.fromString rejects non-canonical forms it would
            // tolerate, and the nil UUID is refused. name must be 1–80 chars; reason defaults to
            // empty and may have up to 64; neither may hold control characters.
            String hostId = record.getString("hostId"); if (!UUID.fromString(hostId).toString().equalsIgnoreCase(hostId) || hostId.equals("00000000-0000-0000-0000-000000000000")) return null; String name = record.getString("name"), reason = record.optString("reason", ""); if (name.isEmpty() || name.length() > 80 || name.matches("(?s).*\\p{Cntrl}.*") || reason.length() > 64 || reason.matches("(?s).*\\p{Cntrl}.*")) return null;
            // enabled must be a real Boolean, so the string "true" fails.
            if (!Arrays.asList("windows","macos").contains(record.getString("os")) || !Arrays.asList("network","awake","off","unknown").contains(record.getString("mode")) || !(record.get("enabled") instanceof Boolean)) return null;
            // An empty target list passes here; eligible rejects it later.
            JSONArray targets = record.getJSONArray("targets"); if (targets.length() > 4) return null;
            // Each target needs a valid MAC and private address and broadcast values; the built
            // packet is discarded.
            for (int i = 0; i < targets.length(); i++) { JSONObject target = targets.getJSONObject(i); if (packet(target.getString("mac")) == null || ip(target.getString("address")) == null || ip(target.getString("broadcast")) == null) return null; }
            // Re-serializing gives a copy, so later edits to the input do not reach the result.
            return new JSONObject(record.toString());
        } catch (Exception ignored) { return null; }
    }
    /**
     * A missing reason counts as empty, and null input yields false.
     */
    static boolean eligible(JSONObject record) { return record != null && record.optBoolean("enabled") && "network".equals(record.optString("mode")) && Arrays.asList("","ready","sleeping","no-target").contains(record.optString("reason","")) && record.optJSONArray("targets") != null && record.optJSONArray("targets").length() > 0; }
    /**
     * A negative age (a stored time in the future) or one past the lease yields null. A missing
     * time reads as 0, so the age is the whole of now and is rejected.
     */
    static JSONObject load(JSONObject stored, long now) { if (stored == null) return null; long age = now - stored.optLong("time"); return age >= 0 && age <= LEASE ? parse(stored.optJSONObject("record")) : null; }
    // Keeps the previously known targets when a sleeping host reports no targets of its own.
    static JSONObject update(JSONObject stored, JSONObject replacement, long now) throws Exception {
        // An invalid replacement returns the stored envelope unchanged, which may be null.
        JSONObject parsed = parse(replacement); if (parsed == null) return stored; JSONObject old = load(stored, now);
        String reason = parsed.optString("reason", "");
        // Old targets carry over only if the old record still loads and is eligible, the hostId
        // matches ignoring case, and the new record reports sleeping or no-target, network or
        // unknown mode, and zero targets.
        if (old != null && eligible(old) && old.optString("hostId").equalsIgnoreCase(parsed.optString("hostId")) && Arrays.asList("no-target","sleeping").contains(reason) && Arrays.asList("network","unknown").contains(parsed.optString("mode")) && parsed.getJSONArray("targets").length() == 0) {
            // The old time is kept, so carrying targets does not extend the lease: stored on day 0
            // and refreshed this way on day 20, it still expires on day 30.
            parsed.put("mode", "network").put("enabled", true).put("targets", old.getJSONArray("targets")); return new JSONObject().put("time", stored.getLong("time")).put("record", parsed);
        }
        return new JSONObject().put("time", now).put("record", parsed);
    }
    /**
     * optString yields "" for a missing key, so two objects that both lack it count as equal.
     */
    static boolean sameKey(JSONObject pairing, JSONObject wake) { return pairing != null && wake != null && pairing.optString("key").equals(wake.optString("key")); }
    // The target must be a host inside the local subnet and its broadcast must be the subnet's directed broadcast.
    static boolean accepts(long local, int prefix, JSONObject target) { if (prefix < 1 || prefix > 30) return false; Long address = ip(target.optString("address")), broadcast = ip(target.optString("broadcast")); long mask = (0xffffffffL << (32 - prefix)) & 0xffffffffL, network = local & mask, directed = (network | (~mask & 0xffffffffL)); return address != null && broadcast != null && (address & mask) == network && address != network && address != directed && broadcast == directed; }
}
