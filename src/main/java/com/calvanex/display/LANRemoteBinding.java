package com.calvanex.display;

import java.nio.charset.StandardCharsets;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * Ties a computer's remote identity to the LAN pairing it was announced over: both ends derive
 * the same context from the pairing key and the handshake's nonces.
 */
final class LANRemoteBinding {
    private LANRemoteBinding() {}

    static byte[] derive(byte[] pairingKey, String hostId, String receiverId, String hostNonce,
            String clientNonce) throws Exception {
        return hmac(pairingKey, "AcmeApps.LANRemoteBinding.v1\n" + hostId + "\n" + receiverId
                + "\n" + hostNonce + "\n" + clientNonce);
    }

    /** What the computer's remotePairingLANIdentityProof must equal. */
    static byte[] identity(byte[] context, String desktopId, byte[] hostPublicKey, String name,
            String platform) throws Exception {
        return hmac(context, "AcmeApps.LANRemoteIdentity.v1\n" + desktopId + "\n"
                + LANPairing.b64(hostPublicKey) + "\n" + name + "\n" + platform);
    }

    /** HMAC-SHA256 of a UTF-8 transcript, as the LAN-bound proofs use it. */
    static byte[] hmac(byte[] key, String transcript) throws Exception {
        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(new SecretKeySpec(key, "HmacSHA256"));
        return mac.doFinal(transcript.getBytes(StandardCharsets.UTF_8));
    }
}
