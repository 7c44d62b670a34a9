/*
 * Exercises NativeSodium's keyed hash, SHA-256, push and pull secret streams, and Ed25519-style
 * seed signatures, using only its byte-array API. Each test pins one property: whether output is
 * deterministic, what each output depends on, the ciphertext length, or whether tampering is
 * refused.
 */
package com.calvanex.display;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** NativeSodium as SecureRelayConnection and P2PRemoteConnection use it. */
@RunWith(RobolectricTestRunner.class)
public class NativeSodiumTest {
    private static byte[] bytes(String value) { return value.getBytes(StandardCharsets.UTF_8); }

    /**
     * The same key and label always give the same 32 bytes, while changing the label or one key
     * byte changes them. The SHA-256 of "abc" is checked against the first four bytes of the
     * standard test vector.
     */
    @Test public void keyedHashDependsOnKeyAndLabel() {
        byte[] key = new byte[32];
        byte[] out = NativeSodium.keyedHash(key, bytes("opendisplay-v1/ipad-to-mac"));
        assertEquals(32, out.length);
        assertArrayEquals(out, NativeSodium.keyedHash(key, bytes("opendisplay-v1/ipad-to-mac")));
        assertFalse(Arrays.equals(out, NativeSodium.keyedHash(key, bytes("opendisplay-v1/mac-to-ipad"))));
        key[0] = 1;
        assertFalse(Arrays.equals(out, NativeSodium.keyedHash(key, bytes("opendisplay-v1/ipad-to-mac"))));
        assertEquals("ba7816bf", hex(NativeSodium.sha256(bytes("abc"))).substring(0, 8));
    }

    /**
     * The pull stream is built from the push stream's header. A 22-byte message grows by 17 bytes
     * of overhead, and flipping the final byte of a frame makes decrypt throw. Try-with-resources
     * closes both streams.
     */
    @Test public void secretStreamRoundTripAndTamperedFrameRefused() {
        byte[] key = NativeSodium.random(32);
        try (NativeSodium.Stream push = NativeSodium.push(key);
             NativeSodium.Stream pull = NativeSodium.pull(key, push.header())) {
            byte[] first = push.encrypt(bytes("OD_REMOTE_V1_AUTH/ipad"));
            assertEquals(22 + 17, first.length);
            assertArrayEquals(bytes("OD_REMOTE_V1_AUTH/ipad"), pull.decrypt(first));
            byte[] second = push.encrypt(bytes("hello"));
            second[second.length - 1] ^= 1;
            assertThrows(RuntimeException.class, () -> pull.decrypt(second));
        }
    }

    /**
     * One flipped signature byte makes verification fail, and two random seeds give different
     * public keys.
     */
    @Test public void signatureVerifiesWithPublicKeyOfSameSeedOnly() {
        byte[] seed = NativeSodium.random(32);
        byte[] message = bytes("grant");
        byte[] signature = NativeSodium.sign(seed, message);
        assertTrue(NativeSodium.verify(signature, message, NativeSodium.publicKey(seed)));
        signature[5] ^= 1;
        assertFalse(NativeSodium.verify(signature, message, NativeSodium.publicKey(seed)));
        assertNotEquals(hex(NativeSodium.publicKey(seed)), hex(NativeSodium.publicKey(NativeSodium.random(32))));
    }

    /**
     * Masking with 0xff keeps negative bytes from sign-extending, so each byte prints as exactly
     * two lowercase hex digits.
     */
    private static String hex(byte[] value) {
        StringBuilder out = new StringBuilder();
        for (byte b : value) out.append(String.format("%02x", b & 0xff));
        return out.toString();
    }
}
