/*
 * Keeps the LAN pairing state: up to 32 host rows, one optional pending invitation from a scanned
 * QR payload, and the selected host. All of it is one JSON document, encrypted with AES-GCM under
 * an Android Keystore key and held in private SharedPreferences. Each mutating method edits the
 * in-memory document and then save rewrites the whole of it. credential and authenticated serve
 * the pairing verifier during a handshake, and successful then turns a pending invitation into a
 * row or refreshes a row's last-use time. Rows also carry wake envelopes and remote bindings.
 */
package com.calvanex.display;

import android.content.Context;
import android.content.SharedPreferences;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.Arrays;
import java.util.List;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

import org.json.JSONArray;
import org.json.JSONObject;

final class LANHostStore implements LANPairingVerifier.Store {
    /**
     * valid turns false after a failed save, and from then on save and credential throw.
     */
    private static final String alias = "XHongSoft.LANPairing.AES.v1"; private JSONObject doc; private final SharedPreferences prefs; private boolean valid = true;
    /**
     * Without stored ciphertext the store starts empty. Otherwise it decrypts with the stored
     * 12-byte IV, a 128-bit tag and the alias as AAD, and a tag mismatch makes the constructor
     * throw instead of starting empty.
     */
    LANHostStore(Context context) throws Exception { prefs = context.getSharedPreferences("lan-pairing-v1", Context.MODE_PRIVATE); String cipher = prefs.getString("cipher", null); if (cipher == null) doc = new JSONObject().put("records", new JSONArray()); else {
        // The plaintext bytes are zeroed once parsed, and a document with more than 32 rows is
        // refused.
        Cipher c = Cipher.getInstance("AES/GCM/NoPadding"); c.init(Cipher.DECRYPT_MODE, key(), new GCMParameterSpec(128, LANPairing.bytes(prefs.getString("iv", null), 12))); c.updateAAD(alias.getBytes(StandardCharsets.UTF_8)); byte[] plain = c.doFinal(Base64.decode(cipher, Base64.NO_WRAP)); try { doc = new JSONObject(new String(plain, StandardCharsets.UTF_8)); } finally { Arrays.fill(plain, (byte) 0); }
        } if (doc.getJSONArray("records").length() > 32) throw LANPairing.failure(); }
    // A missing key while encrypted data exists means the data can no longer be read.
    private SecretKey key() throws Exception { KeyStore store = KeyStore.getInstance("AndroidKeyStore"); store.load(null); if (store.containsAlias(alias)) return (SecretKey) store.getKey(alias, null); if (prefs.contains("cipher")) throw LANPairing.failure();
        // A new 256-bit AES-GCM key is made only when no ciphertext exists yet.
        KeyGenerator generator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore"); generator.init(new KeyGenParameterSpec.Builder(alias, KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT).setBlockModes("GCM").setEncryptionPaddings("NoPadding").setKeySize(256).build()); return generator.generateKey();
    }
    /**
     * No IV is passed, so the cipher supplies one, which is read back through getIV and stored
     * with the ciphertext.
     */
    private void save() throws Exception { if (!valid) throw LANPairing.failure(); try { Cipher c = Cipher.getInstance("AES/GCM/NoPadding"); c.init(Cipher.ENCRYPT_MODE, key()); c.updateAAD(alias.getBytes(StandardCharsets.UTF_8)); byte[] plain = doc.toString().getBytes(StandardCharsets.UTF_8); try {
        // commit writes synchronously and a false return counts as failure. Any failure sets valid
        // false, so the in-memory document is never taken as saved.
        if (!prefs.edit().putString("cipher", LANPairing.b64(c.doFinal(plain))).putString("iv", LANPairing.b64(c.getIV())).commit()) throw LANPairing.failure(); } finally { Arrays.fill(plain, (byte) 0); } } catch (Exception exception) { valid = false; throw LANPairing.failure(); } }
    /**
     * Nothing is stored unless the host is selected and has a row. The credential call throws if
     * that host's credential is not usable now.
     */
    synchronized void acceptWake(String visibleHost, JSONObject wake) throws Exception { if (!visibleHost.equals(selected())) return; JSONObject row = find(visibleHost); if (row == null) return; credential(visibleHost, System.currentTimeMillis());
        // update returns the old envelope when the new record is invalid; a null result only
        // clears an absent wake.
        JSONObject replacement = HostWake.update(row.optJSONObject("wake"), wake, System.currentTimeMillis()); if (replacement == null) row.remove("wake"); else row.put("wake", replacement); save(); }
    /**
     * The wake record is returned only when the credential's key equals the row's key, so a
     * pending invitation with a new key gets null.
     */
    synchronized JSONObject wake(String visibleHost) throws Exception { JSONObject pairing = credential(visibleHost, System.currentTimeMillis()), row = find(visibleHost); return HostWake.sameKey(pairing, row) ? HostWake.load(row.optJSONObject("wake"), System.currentTimeMillis()) : null; }
    synchronized void bindRemote(String display, String hostId, String publicKey) throws Exception {
        // hostId must be 64 lowercase hex chars, and publicKey passes through LANPairing.bytes
        // with length 32 before it is stored.
        if (hostId == null || !hostId.matches("[0-9a-f]{64}")) throw LANPairing.failure(); LANPairing.bytes(publicKey, 32);
        // The credential must be usable and a row must exist, so a host with only a pending
        // invitation fails.
        long now = System.currentTimeMillis(); credential(display, now); JSONObject row = find(display); if (row == null) throw LANPairing.failure();
        row.put("remoteHostId", hostId).put("remotePublicKey", publicKey); save(); }
    synchronized JSONObject remoteBinding(String display) throws Exception { JSONObject row = find(display); return row == null || !row.has("remoteHostId") || !row.has("remotePublicKey") ? null : new JSONObject().put("id", row.getString("remoteHostId")).put("publicKey", row.getString("remotePublicKey")); }
    synchronized String localForRemote(String hostId, String publicKey) throws Exception {
        JSONArray rows = doc.getJSONArray("records"); for (int i = 0; i < rows.length(); i++) {
            // The first row matching both the remote id and key wins, by exact string comparison.
            JSONObject row = rows.getJSONObject(i); if (hostId.equals(row.optString("remoteHostId")) && publicKey.equals(row.optString("remotePublicKey"))) return row.getString("host"); } return null; }
    synchronized String selected() { return doc.optString("selected", null); }
    synchronized List<JSONObject> list() throws Exception { return LANHostListPolicy.rows(doc.getJSONArray("records"), doc.optJSONObject("pending"), System.currentTimeMillis()); }
    /**
     * find returns the live row, so callers change the document in place.
     */
    private JSONObject find(String host) throws Exception { JSONArray rows = doc.getJSONArray("records"); for (int i = 0; i < rows.length(); i++) if (host.equals(rows.getJSONObject(i).getString("host"))) return rows.getJSONObject(i); return null; }
    /**
     * A new scan replaces any earlier pending invitation.
     */
    synchronized void scan(String payload) throws Exception { JSONObject value = LANPairing.qr(payload, System.currentTimeMillis()); doc.put("pending", value); save(); }
    synchronized void select(String host) throws Exception { if (!LANHostListPolicy.maySelect(doc.getJSONArray("records"), doc.optJSONObject("pending"), host)) throw LANPairing.failure(); doc.put("selected", host); save(); }
    /**
     * The loop runs backward so removals don't skip rows; it also drops a matching pending
     * invitation and selection.
     */
    synchronized void forget(String host) throws Exception { JSONArray rows = doc.getJSONArray("records"); for (int i = rows.length() - 1; i >= 0; i--) if (host.equals(rows.getJSONObject(i).getString("host"))) rows.remove(i); JSONObject pending = doc.optJSONObject("pending"); if (pending != null && host.equals(pending.optString("host"))) doc.remove("pending"); if (host.equals(selected())) doc.remove("selected"); save(); }
    /**
     * Once a host is selected, every other host fails. A pending invitation for the host takes
     * precedence over its row, and a copy is returned.
     */
    @Override public synchronized JSONObject credential(String host, long now) throws Exception { if (!valid) throw LANPairing.failure(); if (selected() != null && !host.equals(selected())) throw LANPairing.failure(); JSONObject pending = doc.optJSONObject("pending"); if (pending != null && host.equals(pending.optString("host"))) { if (!LANPairing.invitation(pending.getLong("expires"), now)) throw LANPairing.failure(); return new JSONObject(pending.toString()); } JSONObject row = find(host); if (row == null) throw LANPairing.failure();
        // A never-used row within its invitation window is returned with its token; otherwise the
        // row must be live and its copy gets an empty token.
        if (row.optLong("lastSuccessfulUse") == 0 && row.has("token") && LANPairing.invitation(row.optLong("expires"), now)) return new JSONObject(row.toString()); if (!LANPairing.live(row.optLong("lastSuccessfulUse"), now)) throw LANPairing.failure(); JSONObject copy = new JSONObject(row.toString()); return copy.put("token", "");
    }
    @Override public synchronized void authenticated(JSONObject credential) throws Exception { if (!credential.getString("host").equals(selected())) throw LANPairing.failure(); JSONObject pending = doc.optJSONObject("pending");
        // The pending key, token and expiry must match. The new row gets lastSuccessfulUse 0 and
        // keeps token and expires for successful. It replaces the host's row or is appended while
        // fewer than 32 exist.
        if (pending != null && pending.getString("host").equals(credential.getString("host"))) { if (!pending.getString("key").equals(credential.getString("key")) || !pending.getString("token").equals(credential.getString("token")) || !LANPairing.invitation(pending.getLong("expires"), System.currentTimeMillis())) throw LANPairing.failure(); JSONArray rows = doc.getJSONArray("records"); JSONObject row = new JSONObject(pending.toString()).put("lastSuccessfulUse", 0); JSONObject old = find(row.getString("host")); preserveBinding(old, row); boolean replaced = false; for (int i = 0; i < rows.length(); i++) if (row.getString("host").equals(rows.getJSONObject(i).optString("host"))) { rows.put(i, row); replaced = true; break; } if (!replaced && rows.length() >= 32) throw LANPairing.failure(); if (!replaced) rows.put(row); doc.remove("pending"); save(); }
        else { JSONObject row = find(credential.getString("host")); long now = System.currentTimeMillis(); if (row == null || !row.getString("key").equals(credential.getString("key")) || (!LANPairing.live(row.optLong("lastSuccessfulUse"), now) && (row.optLong("lastSuccessfulUse") != 0 || !row.optString("token").equals(credential.optString("token")) || !LANPairing.invitation(row.optLong("expires"), now)))) throw LANPairing.failure(); }
    }
    // Carries the wake record and remote binding over to a re-paired row when the policy allows it.
    private static void preserveBinding(JSONObject old, JSONObject row) throws Exception { if (old != null && ComputerListPolicy.mayPreserveBinding(old.optString("host"), old.optString("key"), row.optString("host"), row.optString("key")) && old.has("wake")) row.put("wake", old.getJSONObject("wake")); if (old != null && ComputerListPolicy.mayPreserveBinding(old.optString("host"), old.optString("key"), row.optString("host"), row.optString("key")) && old.has("remoteHostId") && old.has("remotePublicKey")) row.put("remoteHostId", old.getString("remoteHostId")).put("remotePublicKey", old.getString("remotePublicKey")); }
    /**
     * old is looked up before the pending branch so preserveBinding can copy its wake and remote
     * data.
     */
    synchronized void successful(String host) throws Exception { long now = System.currentTimeMillis(); JSONObject old = find(host); JSONObject pending = doc.optJSONObject("pending");
        // A used pending invitation loses token and expires and is stamped with now.
        if (pending != null && host.equals(pending.optString("host"))) { if (!LANPairing.invitation(pending.getLong("expires"), now)) throw LANPairing.failure(); JSONObject row = new JSONObject(pending.toString()); preserveBinding(old, row); row.remove("token"); row.remove("expires"); row.put("lastSuccessfulUse", now); JSONArray rows = doc.getJSONArray("records"); if (old == null) { if (rows.length() >= 32) throw LANPairing.failure(); rows.put(row); } else for (int i = 0; i < rows.length(); i++) if (host.equals(rows.getJSONObject(i).optString("host"))) rows.put(i, row); doc.remove("pending"); }
        // Repeated successes within a minute are not persisted again.
        else { if (old == null) throw LANPairing.failure(); long last = old.optLong("lastSuccessfulUse"); if (!LANPairing.successfulAllowed(last, old.optLong("expires"), now)) throw LANPairing.failure(); if (last == 0) { old.remove("token"); old.remove("expires"); old.put("lastSuccessfulUse", now); } else { if (now - last < 60_000) return; old.put("lastSuccessfulUse", now); } }
        // Both the promotion path and a new last-use time end in one save.
        save(); }
}
