package com.calvanex.display;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The rules that remote pairing and the relay rest on. */
@RunWith(RobolectricTestRunner.class)
public class RemoteRulesTest {
    /**
     * Builds an invitation code from raw JSON: "OD1." followed by ComputerStandIn.url64 of the
     * UTF-8 bytes, the form RelayInvitation.parse reads.
     */
    private static String od1(String json) {
        return "OD1." + ComputerStandIn.url64(json.getBytes(StandardCharsets.UTF_8));
    }

    @Test public void invitationParsingIsStrict() throws Exception {
        // The key only has to have the accepted length of 32 bytes; the last refused case differs
        // from the accepted document only by being 31 bytes.
        String key = LANPairing.b64(new byte[32]);
        RelayInvitation parsed = RelayInvitation.parse(od1("{\"v\":1,\"host\":\"relay.example\",\"port\":9443,\"key\":\"" + key + "\"}"));
        assertEquals("relay.example", parsed.host);
        // The document names no room, yet parse yields one 64 characters long.
        assertEquals(64, parsed.room.length());
        // Encoding, parsing and encoding again gives the same code, so encodedCode round-trips.
        assertEquals(parsed.encodedCode(), RelayInvitation.parse(parsed.encodedCode()).encodedCode());
        // Each refused document changes one thing from the accepted one: an unknown field x, v as
        // a string, port 0, a host starting with a hyphen, an IPv4 octet above 255, and a 31-byte
        // key.
        for (String refused : new String[] {
                "{\"v\":1,\"host\":\"relay.example\",\"port\":9443,\"key\":\"" + key + "\",\"x\":1}",
                "{\"v\":\"1\",\"host\":\"relay.example\",\"port\":9443,\"key\":\"" + key + "\"}",
                "{\"v\":1,\"host\":\"relay.example\",\"port\":0,\"key\":\"" + key + "\"}",
                "{\"v\":1,\"host\":\"-relay.example\",\"port\":9443,\"key\":\"" + key + "\"}",
                "{\"v\":1,\"host\":\"256.1.1.1\",\"port\":9443,\"key\":\"" + key + "\"}",
                "{\"v\":1,\"host\":\"relay.example\",\"port\":9443,\"key\":\"" + LANPairing.b64(new byte[31]) + "\"}"}) {
            assertThrows(refused, IllegalArgumentException.class, () -> RelayInvitation.parse(od1(refused)));
        }
    }

    @Test public void flatObjectsAreStrictAndKeepIntegersAsInteger() {
        JSONObject parsed = RelayInvitation.strictFlatObject("{\"a\":1,\"b\":4294967296,\"c\":\"\\u00e9\",\"d\":null}", 100);
        assertTrue(parsed.opt("a") instanceof Integer);
        assertTrue(parsed.opt("b") instanceof Long);
        assertEquals("é", parsed.opt("c"));
        // Refused in turn: a duplicate key, a nested object, an array, a fraction, a leading zero,
        // a trailing comma, text after the object, and single quotes.
        for (String refused : new String[] {"{\"a\":1,\"a\":2}", "{\"a\":{}}", "{\"a\":[1]}", "{\"a\":1.5}",
                "{\"a\":01}", "{\"a\":1,}", "{\"a\":1} x", "{'a':1}"}) {
            assertThrows(refused, IllegalArgumentException.class, () -> RelayInvitation.strictFlatObject(refused, 100));
        }
        // The second argument bounds the input length: {"a":1} is 7 characters, so a limit of 6
        // refuses it while 100 would not.
        assertThrows(IllegalArgumentException.class, () -> RelayInvitation.strictFlatObject("{\"a\":1}", 6));
    }

    /** The phone's relay handshake against a peer whose first encrypted frame has this length. */
    private static IOException handshakeWithFrameLength(int length) throws Exception {
        try (RelayStandIn relay = new RelayStandIn()) {
            RelayInvitation invitation = RelayInvitation.derived("localhost", 9443, NativeSodium.random(32));
            // Plays the computer's side of the relay: it joins the room as role mac, waits for one
            // line back, then writes 24 bytes, the announced frame length and the frame body.
            CompletableFuture<Void> mac = CompletableFuture.runAsync(() -> {
                try (SSLSocket socket = (SSLSocket) SSLSocketFactory.getDefault().createSocket("localhost", 9443)) {
                    OutputStream out = socket.getOutputStream();
                    out.write(("{\"v\":1,\"room\":\"" + invitation.room() + "\",\"role\":\"mac\"}\n").getBytes(StandardCharsets.UTF_8));
                    out.flush();
                    InputStream in = socket.getInputStream();
                    while (in.read() != '\n') { }
                    out.write(new byte[24]);
                    // The length goes out as four big-endian bytes; for 16 they are 0, 0, 0, 16.
                    out.write(new byte[] {(byte) (length >>> 24), (byte) (length >>> 16), (byte) (length >>> 8), (byte) length});
                    // Sends at most 70,000 body bytes, which covers both 17 and 65,554.
                    out.write(new byte[Math.min(length, 70_000)]);
                    out.flush();
                    // Stays in the room until the phone hangs up, so the relay delivers all of it.
                    while (in.read() >= 0) { }
                } catch (IOException ended) {
                    // the phone hangs up
                }
            });
            // The phone's connect must fail with an IOException, whose message the tests compare.
            IOException failure = assertThrows(IOException.class, () -> SecureRelayConnection.connect(invitation, null));
            mac.get(10, TimeUnit.SECONDS);
            return failure;
        }
    }

    @Test public void relayFramesOutsideTheirBoundsAreRefused() throws Exception {
        // Both 16 and 65,554 fail on the length check itself, while 17 passes it and the handshake
        // then fails with a different message.
        assertEquals("Invalid encrypted frame length", handshakeWithFrameLength(16).getMessage());
        assertEquals("Invalid encrypted frame length", handshakeWithFrameLength(65_554).getMessage());
        assertFalse("Invalid encrypted frame length".equals(handshakeWithFrameLength(17).getMessage()));
    }

    @Test public void byteInputBoundsTimesOutAndEnds() throws Exception {
        P2PByteInput input = new P2PByteInput();
        assertTrue(input.append(new byte[] {1, 2, 3}));
        // Appending 1 MiB on top of the 3 buffered bytes is refused and reported as false.
        assertFalse(input.append(new byte[1024 * 1024]));
        byte[] two = new byte[2];
        assertEquals(2, input.read(two, 0, 2));
        assertArrayEquals(new byte[] {1, 2}, two);
        input.timeout(20);
        // With a 20 ms timeout the read returns the one byte left, even though two were asked for.
        assertEquals(1, input.read(two, 0, 2));
        // With nothing buffered, the next read waits 20 ms and then throws SocketTimeoutException.
        assertThrows(SocketTimeoutException.class, () -> input.read(two, 0, 2));
        input.append(new byte[] {4});
        IOException closed = new IOException("closed");
        input.end(closed);
        // After end, read throws the very exception passed to end, and the byte 4 appended just
        // before it is not returned.
        assertEquals(closed, assertThrows(IOException.class, () -> input.read(two, 0, 2)));
        // Once ended, the input takes no more bytes.
        assertFalse(input.append(new byte[] {5}));
    }

    @Test public void pairingGrantIsOpenedOnlyWhenItIsThisAttemptsSignedAndSealed() throws Exception {
        // The seed plays the computer's Ed25519 signing key; its public key is what the attempt
        // verifies against.
        byte[] seed = NativeSodium.random(32);
        String room = "a".repeat(64);
        RemotePairingAttempt attempt = new RemotePairingAttempt(room, NativeSodium.publicKey(seed));
        JSONObject request = attempt.request();
        // Repeated calls to request() reuse the same requestID, so a grant answers the attempt and
        // not a single request.
        assertEquals(request.getString("requestID"), attempt.request().getString("requestID"));
        // Mirrors the tail of the attempt's transcript: requestID, room, nonce and receiverBoxKey,
        // each separated by a newline.
        String base = request.getString("requestID") + "\n" + room + "\n" + request.getString("nonce") + "\n"
                + request.getString("receiverBoxKey");
        String code = RelayInvitation.derived("localhost", 9443, new byte[32]).encodedCode();
        String sealed = LANPairing.b64(ComputerStandIn.seal(code.getBytes(StandardCharsets.UTF_8),
                LANPairing.bytes(request.getString("receiverBoxKey"), 32)));
        // Signs the grant transcript the way open() checks it: the grant purpose line, the base,
        // then the sealed text.
        byte[] signature = NativeSodium.sign(seed, ("AcmeApps.RemotePairing.v1\ngrant\n" + base + "\n" + sealed).getBytes(StandardCharsets.UTF_8));
        JSONObject grant = new JSONObject().put("type", "remotePairGrant").put("v", 1).put("requestID", request.getString("requestID"))
                .put("room", room).put("sealed", sealed).put("signature", LANPairing.b64(signature));
        // The grant goes through JSON text first, so v arrives as an Integer, as open() requires.
        assertEquals(code, attempt.open(new JSONObject(grant.toString())).encodedCode());
        assertThrows(Exception.class, () -> attempt.open(new JSONObject(grant.toString()).put("requestID", "other")));
        assertThrows(Exception.class, () -> attempt.open(new JSONObject(grant.toString()).put("room", "b".repeat(64))));
        // v sent as the string "1" fails the Integer check even though its value matches.
        assertThrows(Exception.class, () -> attempt.open(new JSONObject(grant.toString()).put("v", "1")));
        byte[] forged = signature.clone();
        // Flipping a single bit of the signature is enough for verification to fail.
        forged[0] ^= 1;
        assertThrows(Exception.class, () -> attempt.open(new JSONObject(grant.toString()).put("signature", LANPairing.b64(forged))));
        // Sealed to another box key but validly signed, so the signature passes and the seal
        // cannot be opened with this attempt's keys.
        String sealedElsewhere = LANPairing.b64(ComputerStandIn.seal(code.getBytes(StandardCharsets.UTF_8), NativeSodium.boxKeyPair()[0]));
        byte[] signedElsewhere = NativeSodium.sign(seed, ("AcmeApps.RemotePairing.v1\ngrant\n" + base + "\n" + sealedElsewhere).getBytes(StandardCharsets.UTF_8));
        assertThrows(Exception.class, () -> attempt.open(new JSONObject(grant.toString()).put("sealed", sealedElsewhere)
                .put("signature", LANPairing.b64(signedElsewhere))));
        // close zeroes the attempt's box secret.
        attempt.close();
    }

    @Test public void featureAccessWithAForgedIdentityDropsTheLink() throws Exception {
        ComputerStandIn computer = new ComputerStandIn("Mac", "macos");
        try (ConnectedPhone phone = new ConnectedPhone(computer)) {
            // The identity proof is not derived from the LAN binding, so it cannot equal the
            // expected value.
            phone.session.send(new JSONObject().put("type", "featureAccess").put("remotePreview", true)
                    .put("hostID", computer.desktopId()).put("hostPublicKey", LANPairing.b64(computer.identityKey()))
                    .put("hostName", "Mac").put("hostOS", "macos").put("remotePairingVersion", 1)
                    .put("remotePairingLANBindingV", 1).put("remotePairingLANIdentityProof", LANPairing.b64(new byte[32])));
            assertTrue(Phone.until(() -> phone.session.closed, 5_000));
        }
    }

    @Test public void featureAccessWithAnotherPlatformThanThePairingDropsTheLink() throws Exception {
        ComputerStandIn computer = new ComputerStandIn("Mac", "macos");
        try (ConnectedPhone phone = new ConnectedPhone(computer)) {
            // The platform says windows while the computer was paired as macos.
            phone.session.send(new JSONObject().put("type", "featureAccess").put("remotePreview", true)
                    .put("hostID", computer.desktopId()).put("hostPublicKey", LANPairing.b64(computer.identityKey()))
                    .put("hostName", "Mac").put("hostOS", "windows").put("remotePairingVersion", 1));
            assertTrue(Phone.until(() -> phone.session.closed, 5_000));
        }
    }
}
