/*
 * Builds and checks the version-1 frames of the LAN preference probe. proof makes an HMAC over a
 * newline-joined transcript, frame wraps a proof with the route fields, and verify rejects a
 * received frame unless every field and its proof match what the receiver expects.
 */
package com.calvanex.display;

import java.security.MessageDigest;

import org.json.JSONObject;

/** The frames of the LAN preference probe, each carrying a proof for its phase. */
final class LANPreferenceWire {
    private LANPreferenceWire() {}

    /** HMAC-SHA256 under the pairing key over this protocol's label, the phase and the handshake. */
    static String proof(byte[] pairingKey, String phase, String hostId, String receiverId,
            String routeNonce, String hostNonce, String clientNonce, String token) throws Exception {
        // The phase is part of the transcript, so a proof made for one phase does not verify as
        // another.
        return LANPairing.b64(LANRemoteBinding.hmac(pairingKey, "AcmeApps.LANPreference.v1\n" + phase
                + "\n" + hostId + "\n" + receiverId + "\n" + routeNonce + "\n" + hostNonce + "\n"
                + clientNonce + "\n" + token));
    }

    static JSONObject frame(String type, String host, String receiver, String routeNonce,
            String proof) throws Exception {
        return new JSONObject().put("type", type).put("v", 1).put("host", host)
                .put("receiver", receiver).put("routeNonce", routeNonce).put("proof", proof);
    }

    static void verify(JSONObject message, String type, String host, String receiver,
            String routeNonce, String proof) throws Exception {
        // v must be a JSON integer equal to 1, so a string "1" fails; the proofs are compared with
        // MessageDigest.isEqual, whose running time does not depend on where they first differ.
        if (!type.equals(message.opt("type")) || !(message.opt("v") instanceof Integer)
                || message.getInt("v") != 1 || !host.equals(message.opt("host"))
                || !receiver.equals(message.opt("receiver"))
                || !routeNonce.equals(message.opt("routeNonce"))
                || !MessageDigest.isEqual(LANPairing.bytes(message.opt("proof"), 32),
                        LANPairing.bytes(proof, 32))) {
            // Every mismatch throws the same LANPairing.failure(), without saying which field
            // differed.
            throw LANPairing.failure();
        }
    }
}
