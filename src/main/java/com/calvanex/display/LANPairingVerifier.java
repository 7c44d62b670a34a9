/*
 * Authenticates a host on a LAN socket through three length-prefixed JSON frames. The host's
 * lanAuthOffer is read first. The receiver answers with lanAuthProof, which carries a fresh client
 * nonce and an HMAC proof under the stored pairing key. The host's lanAuthOK must then echo every
 * field and carry the matching host-role proof. A normal run tells Store of the success and
 * returns a Verified holding a derived remote context. An offer with routeProbeV must instead
 * match the caller's expected route nonce and a completed, live pairing; it returns three
 * preference proofs and leaves the store untouched.
 */
package com.calvanex.display;

import java.io.IOException;
import java.io.InputStream;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.charset.CharsetDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Arrays;

import org.json.JSONObject;

final class LANPairingVerifier {

    /**
     * credential must return an object with a "token" string and a base64 32-byte "key", plus
     * "lastSuccessfulUse" for probes; anything it throws aborts the exchange.
     */
    interface Store {
        JSONObject credential(String hostId, long nowMs) throws Exception;

        void authenticated(JSONObject credential) throws Exception;
    }

    /**
     * Holds the result of one exchange and owns context until takeContext hands it over; close
     * zeroes a context that was never taken.
     */
    static final class Verified implements AutoCloseable {
        final String host;
        final String routeNonce;
        final boolean probe;
        final String readyProof;
        final String commitProof;
        final String committedProof;
        private byte[] context;

        Verified(String host, String routeNonce, String readyProof, String commitProof, String committedProof) {
            this.host = host;
            this.routeNonce = routeNonce;
            // probe is derived from routeNonce, matching which constructor verifyOffer calls for
            // each branch.
            probe = routeNonce != null;
            this.readyProof = readyProof;
            this.commitProof = commitProof;
            this.committedProof = committedProof;
        }

        Verified(String host, String routeNonce, String readyProof, String commitProof, String committedProof,
                byte[] remoteContext) {
            this(host, routeNonce, readyProof, commitProof, committedProof);
            context = remoteContext;
        }

        /**
         * After this call the caller owns the array and must wipe it; later calls and close see
         * null.
         */
        byte[] takeContext() {
            byte[] value = context;
            context = null;
            return value;
        }

        @Override
        public void close() {
            if (context != null) Arrays.fill(context, (byte) 0);
            context = null;
        }
    }

    // Reads one frame: a 4-byte big-endian length followed by a UTF-8 JSON object.
    static JSONObject read(InputStream input) throws Exception {
        byte[] header = new byte[4];
        WireProtocol.readExact(input, header, 0, 4);
        long length = 0;
        // Accumulates in a long masked to unsigned bytes; header 00 00 01 2C gives 300.
        for (byte value : header) length = (length << 8) | (value & 0xffL);
        // Zero and anything over 4096 are refused before the buffer is allocated, so a hostile
        // header cannot force a large allocation.
        if (length < 1 || length > 4096) throw LANPairing.failure();
        byte[] bytes = new byte[(int) length];
        WireProtocol.readExact(input, bytes, 0, bytes.length);
        CharsetDecoder decoder = StandardCharsets.UTF_8.newDecoder();
        return RelayInvitation.strictFlatObject(
                decoder.decode(ByteBuffer.wrap(bytes)).toString(), 4096);
    }

    /**
     * A null expected nonce makes any probe offer fail; the untaken context is wiped when the try
     * block closes.
     */
    static String verify(Socket socket, Store store, String receiverId) throws Exception {
        try (Verified verified = authenticate(socket, store, receiverId, null)) {
            return verified.host;
        }
    }

    static final class ProbeFailure extends IOException {
        ProbeFailure() { super("LAN preference probe unavailable."); }
    }

    static Verified authenticate(
            Socket socket, Store store, String receiverId, String expectedNonce) throws Exception {
        if (store == null) throw LANPairing.failure();
        // Each blocking read in the exchange gets up to 4 seconds.
        socket.setSoTimeout(4000);
        InputStream input = socket.getInputStream();
        JSONObject offer = read(input);
        try {
            return verifyOffer(socket, store, receiverId, expectedNonce, offer);
        } catch (Exception e) {
            // Any failure after an offer that asked for a probe becomes ProbeFailure, hiding the
            // original reason; errors while reading the offer itself pass through unchanged.
            if (offer.has("routeProbeV")) throw new ProbeFailure();
            throw e;
        }
    }

    private static Verified verifyOffer(
            Socket socket, Store store, String receiverId, String expectedNonce,
            JSONObject offer) throws Exception {
        try {
            if (!"lanAuthOffer".equals(offer.opt("type"))
                    || !(offer.opt("v") instanceof Integer)
                    || offer.getInt("v") != 1) {
                throw LANPairing.failure();
            }
            String hostId = LANPairing.uuid(offer.opt("host"));
            String hostNonce = LANPairing.b64(
                    LANPairing.bytes(offer.opt("nonce"), 32));
            boolean probe = offer.has("routeProbeV");
            String routeNonce;
            if (probe) {
                // The route nonce must equal expectedNonce as text before it is also checked as
                // canonical 32-byte base64.
                if (!(offer.opt("routeProbeV") instanceof Integer)
                        || offer.getInt("routeProbeV") != 1
                        || expectedNonce == null
                        || !expectedNonce.equals(offer.opt("routeNonce"))) {
                    throw LANPairing.failure();
                }
                routeNonce = LANPairing.b64(
                        LANPairing.bytes(offer.opt("routeNonce"), 32));
            } else if (offer.has("routeNonce")) {
                // A routeNonce without routeProbeV is refused rather than ignored.
                throw LANPairing.failure();
            } else {
                routeNonce = null;
            }

            // One timestamp serves both the store lookup and the lease check, so the two cannot
            // disagree.
            long nowMs = System.currentTimeMillis();
            JSONObject credential = store.credential(hostId, nowMs);
            String token = credential.getString("token");
            String clientNonce = LANPairing.random();
            // A route probe is only allowed for a completed pairing with a live lease.
            if (probe && (!token.isEmpty()
                    || !LANPairing.live(credential.optLong("lastSuccessfulUse"), nowMs))) {
                throw LANPairing.failure();
            }
            // The decoded key is a fresh array, which the finally block zeroes once proofs and the
            // derived context are built.
            byte[] pairingKey = LANPairing.bytes(credential.opt("key"), 32);
            try {
                // Signed with role "receiver"; the host must reply with the "host" role over the
                // same six fields.
                JSONObject response = new JSONObject()
                        .put("type", "lanAuthProof").put("v", 1)
                        .put("host", hostId).put("receiver", receiverId)
                        .put("nonce", hostNonce)
                        .put("clientNonce", clientNonce).put("token", token)
                        .put("proof", LANPairing.proof(pairingKey, "receiver",
                                hostId, receiverId, hostNonce, clientNonce, token));
                WireProtocol.writeFrame(socket.getOutputStream(),
                        response.toString().getBytes(StandardCharsets.UTF_8));
                JSONObject result = read(socket.getInputStream());
                // Every echoed field must match exactly, and the proofs are compared as 32-byte
                // arrays with MessageDigest.isEqual rather than as strings.
                if (!"lanAuthOK".equals(result.opt("type"))
                        || !(result.opt("v") instanceof Integer)
                        || result.getInt("v") != 1
                        || !hostId.equals(result.opt("host"))
                        || !receiverId.equals(result.opt("receiver"))
                        || !hostNonce.equals(result.opt("nonce"))
                        || !clientNonce.equals(result.opt("clientNonce"))
                        || !token.equals(result.opt("token"))
                        || !MessageDigest.isEqual(
                                LANPairing.bytes(result.opt("proof"), 32),
                                LANPairing.bytes(LANPairing.proof(pairingKey, "host",
                                        hostId, receiverId, hostNonce, clientNonce,
                                        token), 32))) {
                    throw LANPairing.failure();
                }
                if (!probe) {
                    // Only a full, non-probe authentication is reported to the store; after that
                    // the socket timeout drops to one second.
                    store.authenticated(credential);
                    socket.setSoTimeout(1000);
                    // derive runs while pairingKey is still intact, before the finally block
                    // zeroes it.
                    return new Verified(hostId, null, null, null, null,
                            LANRemoteBinding.derive(pairingKey, hostId, receiverId,
                                    hostNonce, clientNonce));
                }
                // The three proofs use the labels ready, commit and committed over the same
                // fields, so none can be replayed in place of another.
                return new Verified(hostId, routeNonce,
                        LANPreferenceWire.proof(pairingKey, "ready", hostId, receiverId,
                                routeNonce, hostNonce, clientNonce, token),
                        LANPreferenceWire.proof(pairingKey, "commit", hostId, receiverId,
                                routeNonce, hostNonce, clientNonce, token),
                        LANPreferenceWire.proof(pairingKey, "committed", hostId, receiverId,
                                routeNonce, hostNonce, clientNonce, token));
            } finally {
                Arrays.fill(pairingKey, (byte) 0);
            }
        } catch (Throwable error) {
            // Rethrows the caught throwable unchanged, Errors included, without wrapping or
            // declaring it.
            throw sneakyThrow(error);
        }
    }

    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable error) throws T {
        throw (T) error;
    }
}
