package com.calvanex.display;

import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.util.Locale;
import java.util.UUID;

import org.json.JSONObject;

/**
 * One request, over a LAN session, for a relay invitation to the computer. The computer answers
 * with a grant that it signs with its Ed25519 key and seals to this attempt's box key, so the
 * invitation's key never travels in the clear.
 */
final class RemotePairingAttempt implements AutoCloseable {
    private final String hostId;
    private final byte[] hostPublicKey;
    private final String requestId = UUID.randomUUID().toString();
    private final String nonce = LANPairing.random();
    private final byte[] boxPublic;
    private final byte[] boxSecret;
    private byte[] lanBinding;
    private String rejoinProof;

    RemotePairingAttempt(String hostId, byte[] hostPublicKey) {
        this.hostId = hostId;
        this.hostPublicKey = hostPublicKey.clone();
        byte[][] pair = NativeSodium.boxKeyPair();
        boxPublic = pair[0];
        boxSecret = pair[1];
    }

    /** The LAN binding context: the computer may then grant without a code being compared. */
    synchronized void bindLAN(byte[] context) {
        if (context == null || context.length != 32) throw new IllegalArgumentException("Invalid LAN binding");
        lanBinding = context.clone();
    }

    synchronized boolean hasLANBinding() { return lanBinding != null; }

    /** Proves knowledge of the invitation already saved for this computer. */
    synchronized void authenticate(RelayInvitation current) {
        byte[] key = current.key();
        try {
            rejoinProof = LANPairing.b64(NativeSodium.keyedHash(key, bytes(transcript("rejoin"))));
        } finally {
            NativeSodium.memzero(key);
        }
    }

    synchronized JSONObject request() throws Exception {
        JSONObject request = new JSONObject().put("type", "remotePairRequest").put("v", 1)
                .put("requestID", requestId).put("room", hostId)
                .put("receiverBoxKey", LANPairing.b64(boxPublic)).put("nonce", nonce);
        if (lanBinding != null) {
            request.put("lanBindingProof", LANPairing.b64(LANRemoteBinding.hmac(lanBinding, transcript("lan"))));
        }
        if (rejoinProof != null) request.put("rejoinProof", rejoinProof);
        return request;
    }

    /** Six digits that both ends derive from the request, shown to be compared by a person. */
    synchronized String sas() {
        byte[] digest = NativeSodium.sha256(bytes(transcript("sas") + "\n" + LANPairing.b64(hostPublicKey)));
        long value = ((digest[0] & 0xffL) << 24) | ((digest[1] & 0xffL) << 16)
                | ((digest[2] & 0xffL) << 8) | (digest[3] & 0xffL);
        return String.format(Locale.ROOT, "%06d", value % 1_000_000L);
    }

    /** The granted invitation, once its signature and seal check out; anything else throws. */
    synchronized RelayInvitation open(JSONObject grant) throws Exception {
        Object sealedText = grant.opt("sealed");
        if (!"remotePairGrant".equals(grant.opt("type")) || !(grant.opt("v") instanceof Integer)
                || grant.getInt("v") != 1 || !requestId.equals(grant.opt("requestID"))
                || !hostId.equals(grant.opt("room")) || !(sealedText instanceof String)) {
            throw LANPairing.failure();
        }
        byte[] sealed = Base64.decode((String) sealedText, Base64.NO_WRAP);
        if (!LANPairing.b64(sealed).equals(sealedText)) throw LANPairing.failure();
        byte[] signature = LANPairing.bytes(grant.opt("signature"), 64);
        if (!NativeSodium.verify(signature, bytes(transcript("grant") + "\n" + sealedText), hostPublicKey)) {
            throw LANPairing.failure();
        }
        byte[] code = NativeSodium.sealOpen(sealed, boxPublic, boxSecret);
        try {
            return RelayInvitation.parse(new String(code, StandardCharsets.UTF_8));
        } finally {
            NativeSodium.memzero(code);
        }
    }

    private String transcript(String purpose) {
        return "AcmeApps.RemotePairing.v1\n" + purpose + "\n" + requestId + "\n" + hostId + "\n"
                + nonce + "\n" + LANPairing.b64(boxPublic);
    }

    private static byte[] bytes(String value) { return value.getBytes(StandardCharsets.UTF_8); }

    @Override public synchronized void close() {
        NativeSodium.memzero(boxSecret);
        NativeSodium.memzero(lanBinding);
        lanBinding = null;
    }
}
