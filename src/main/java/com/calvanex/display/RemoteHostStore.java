/*
 * Keeps a JSON document of remote computers, their relay invitation codes, the selected computer
 * and an owner flag, both in memory and encrypted in private shared preferences. The constructor
 * decrypts the stored blob once, or starts an empty document when none exists. Every public method
 * is synchronized on the store and reads or edits that single document, and each edit ends with
 * save(), which re-encrypts the whole document under an AES key held in the Android keystore.
 * Lookups go through row(), a linear search by id.
 */
package com.calvanex.display;

import android.content.Context;
import android.content.SharedPreferences;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The computers reachable across networks and their relay invitations. Invitations are keys, so
 * the whole document is stored encrypted as one blob, as LANHostStore stores its own.
 */
final class RemoteHostStore {
    /**
     * Names the keystore key and is also fed as GCM associated data on both encrypt and decrypt,
     * so a blob only opens under this same string.
     */
    private static final String alias = "XHongSoft.RemoteHosts.AES.v1";
    private static final int MAX_HOSTS = 32;

    static final class Host {
        final String id;
        final String name;
        final String publicKey;
        final boolean authorized;
        final boolean hasCredential;

        /**
         * Copies the fields out of the row, so a Host is a snapshot that later edits to the
         * document don't change; the invitation itself is not copied, only whether the row has
         * one.
         */
        private Host(JSONObject row) {
            id = row.optString("id");
            name = row.optString("name");
            publicKey = row.optString("publicKey");
            authorized = row.optBoolean("authorized");
            hasCredential = row.has("credential");
        }
    }

    private final SharedPreferences prefs;
    private final JSONObject doc;

    RemoteHostStore(Context context) throws Exception {
        prefs = context.getSharedPreferences("remote-hosts-v1", Context.MODE_PRIVATE);
        // No blob means nothing was ever saved, so the empty document is used without touching the
        // keystore; key() is first called on the first save.
        String cipher = prefs.getString("cipher", null);
        if (cipher == null) {
            doc = new JSONObject().put("hosts", new JSONArray()).put("owner", false);
            return;
        }
        Cipher c = Cipher.getInstance("AES/GCM/NoPadding");
        // The stored IV is read as 12 bytes, with a 128-bit tag; doFinal throws when the blob, IV,
        // key or associated data don't match, so a damaged store fails construction instead of
        // yielding an empty list.
        c.init(Cipher.DECRYPT_MODE, key(), new GCMParameterSpec(128, LANPairing.bytes(prefs.getString("iv", null), 12)));
        c.updateAAD(alias.getBytes(StandardCharsets.UTF_8));
        byte[] plain = c.doFinal(Base64.decode(cipher, Base64.NO_WRAP));
        try {
            doc = new JSONObject(new String(plain, StandardCharsets.UTF_8));
        } finally {
            // The decrypted text is zeroed once parsed, whether or not parsing succeeded.
            Arrays.fill(plain, (byte) 0);
        }
    }

    private SecretKey key() throws Exception {
        KeyStore store = KeyStore.getInstance("AndroidKeyStore");
        store.load(null);
        if (store.containsAlias(alias)) return (SecretKey) store.getKey(alias, null);
        // A blob with no key to open it can't be recovered, and a new key could not read it, so
        // this refuses instead of generating one.
        if (prefs.contains("cipher")) throw LANPairing.failure();
        KeyGenerator generator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore");
        generator.init(new KeyGenParameterSpec.Builder(alias, KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
                .setBlockModes("GCM").setEncryptionPaddings("NoPadding").setKeySize(256).build());
        return generator.generateKey();
    }

    private void save() throws Exception {
        Cipher c = Cipher.getInstance("AES/GCM/NoPadding");
        // No IV is given, so the cipher picks a fresh one on each save; it is stored next to the
        // ciphertext.
        c.init(Cipher.ENCRYPT_MODE, key());
        c.updateAAD(alias.getBytes(StandardCharsets.UTF_8));
        byte[] plain = doc.toString().getBytes(StandardCharsets.UTF_8);
        try {
            // commit(), not apply(), so the write has finished on return. Both values go in one
            // edit so the blob and its IV stay paired, and a false result throws.
            if (!prefs.edit().putString("cipher", LANPairing.b64(c.doFinal(plain)))
                    .putString("iv", LANPairing.b64(c.getIV())).commit()) throw LANPairing.failure();
        } finally {
            Arrays.fill(plain, (byte) 0);
        }
    }

    synchronized boolean ownerAllowed() { return doc.optBoolean("owner"); }

    synchronized void setOwnerAllowed(boolean allowed) throws Exception {
        // Skips the encrypt and write when nothing changes.
        if (ownerAllowed() == allowed) return;
        doc.put("owner", allowed);
        save();
    }

    private JSONObject row(String id) throws Exception {
        JSONArray hosts = doc.getJSONArray("hosts");
        for (int i = 0; i < hosts.length(); i++) {
            // Each row needs a string id, because getString throws on a row without one; the first
            // match wins.
            if (hosts.getJSONObject(i).getString("id").equals(id)) return hosts.getJSONObject(i);
        }
        return null;
    }

    synchronized Host find(String id) throws Exception {
        JSONObject row = id == null ? null : row(id);
        return row == null ? null : new Host(row);
    }

    synchronized List<Host> list() throws Exception {
        List<Host> list = new ArrayList<>();
        JSONArray hosts = doc.getJSONArray("hosts");
        for (int i = 0; i < hosts.length(); i++) list.add(new Host(hosts.getJSONObject(i)));
        return list;
    }

    synchronized void select(String id) throws Exception {
        // Only an enrolled id can be selected.
        if (id == null || row(id) == null) throw LANPairing.failure();
        doc.put("selected", id);
        save();
    }

    synchronized String selectedId() { return doc.optString("selected", null); }

    /** Removes the computer with its invitation; forgetting the selected one clears the selection. */
    synchronized void forget(String id) throws Exception {
        JSONArray hosts = doc.getJSONArray("hosts");
        // Walks backwards so remove(i) doesn't shift rows not yet visited, and every row with this
        // id goes. id must be non-null because it is dereferenced for the selection check. The
        // document is saved even when no row matched.
        for (int i = hosts.length() - 1; i >= 0; i--) {
            if (hosts.getJSONObject(i).getString("id").equals(id)) hosts.remove(i);
        }
        if (id.equals(selectedId())) doc.remove("selected");
        save();
    }

    /** Adds the computer or renames it; a saved invitation is kept. */
    synchronized Host enroll(String id, String name, String platform, String publicKey,
            boolean authorized) throws Exception {
        JSONObject row = row(id);
        if (row == null) {
            JSONArray hosts = doc.getJSONArray("hosts");
            // The cap of 32 applies only to new ids: with 32 hosts stored, an existing id can
            // still be renamed, while a new one throws.
            if (hosts.length() >= MAX_HOSTS) throw LANPairing.failure();
            row = new JSONObject().put("id", id);
            hosts.put(row);
        }
        // Overwrites these four fields but not credential, so enrolling again keeps the saved
        // invitation.
        row.put("name", name).put("platform", platform).put("publicKey", publicKey)
                .put("authorized", authorized);
        save();
        return new Host(row);
    }

    /**
     * Saves an OD1 relay invitation for the computer, the selected one when hostId is null. A
     * malformed code throws RelayInvitation.parse's own error and changes nothing.
     */
    synchronized void saveCredential(String code, String hostId, boolean authorized) throws Exception {
        // Parsing validates the code before any lookup or change; the parsed copy is destroyed at
        // once because only the string is stored.
        RelayInvitation.parse(code).destroy();
        JSONObject row = row(hostId == null ? selectedId() : hostId);
        // Reached when hostId is null and nothing is selected, or when the id isn't enrolled.
        if (row == null) throw new IllegalStateException("请先在局域网连接这台电脑");
        row.put("credential", code).put("authorized", authorized);
        save();
    }

    synchronized String credential(String id) throws Exception {
        JSONObject row = id == null ? null : row(id);
        return row == null ? null : row.optString("credential", null);
    }
}
