/*
 * Exposes native cryptographic primitives through one dispatcher, op, selected by an integer code,
 * plus a native stream object. Every public method checks argument lengths in Java first and
 * throws IllegalArgumentException on a mismatch, so native code only sees arrays of the expected
 * sizes. A Stream is either push, which only encrypts, or pull, which only decrypts, and wraps a
 * handle that close clears.
 */
package com.calvanex.display;

import java.util.Arrays;

public final class NativeSodium {
    static {
        System.loadLibrary("xhremote");
    }

    private NativeSodium() {}

    private static void size(byte[] value, int length) {
        if (value == null || value.length != length) {
            throw new IllegalArgumentException("Invalid key or header length");
        }
    }

    /**
     * Null or more than 1048576 bytes is rejected; an empty array passes.
     */
    private static void message(byte[] value) {
        if (value == null || value.length > 1048576) {
            throw new IllegalArgumentException("Invalid message length");
        }
    }

    public static byte[] sha256(byte[] data) {
        message(data);
        return op(0, data, null, null);
    }

    public static byte[] keyedHash(byte[] key, byte[] data) {
        size(key, 32);
        message(data);
        return op(1, data, key, null);
    }

    public static byte[] publicKey(byte[] seed) {
        size(seed, 32);
        return op(2, seed, null, null);
    }

    public static boolean verify(byte[] signature, byte[] message, byte[] publicKey) {
        size(signature, 64);
        size(publicKey, 32);
        message(message);
        // Only a first result byte of 1 counts as a match; any other value yields false.
        return op(3, message, signature, publicKey)[0] == 1;
    }

    /**
     * The 64-byte native result is split into two 32-byte copies, and the combined buffer is
     * zeroed in finally so only the copies remain.
     */
    public static byte[][] boxKeyPair() {
        byte[] value = op(4, new byte[0], null, null);
        try {
            return new byte[][] {Arrays.copyOfRange(value, 0, 32),
                Arrays.copyOfRange(value, 32, 64)};
        } finally {
            memzero(value);
        }
    }

    public static byte[] sealOpen(byte[] box, byte[] publicKey, byte[] secretKey) {
        size(publicKey, 32);
        size(secretKey, 32);
        message(box);
        // Inputs under 48 bytes are refused before the native call, besides the 1 MiB upper limit.
        if (box.length < 48) throw new IllegalArgumentException("Invalid sealed box");
        return op(5, box, publicKey, secretKey);
    }

    public static byte[] sign(byte[] privateKey, byte[] data) {
        size(privateKey, 32);
        message(data);
        return op(6, data, privateKey, null);
    }

    public static byte[] random(int length) {
        if (length < 0 || length > 1048576) throw new IllegalArgumentException("Invalid random length");
        return randomNative(length);
    }

    public static void memzero(byte[] value) {
        if (value != null) Arrays.fill(value, (byte)0);
    }

    public static Stream push(byte[] key) {
        size(key, 32);
        // A push stream starts from a fresh zeroed 24-byte array passed to streamCreate; header()
        // returns a copy of that same array.
        return new Stream(key, new byte[24], true);
    }

    public static Stream pull(byte[] key, byte[] header) {
        size(key, 32);
        size(header, 24);
        // The caller's header is cloned so later changes to it do not reach this stream, and close
        // can zero the copy.
        return new Stream(key, header.clone(), false);
    }

    public static final class Stream implements AutoCloseable {
        private long handle;
        private final byte[] header;
        private final boolean push;

        private Stream(byte[] key, byte[] header, boolean push) {
            this.header = header;
            this.push = push;
            this.handle = streamCreate(key, header, push);
        }

        public synchronized byte[] header() {
            live();
            return header.clone();
        }

        public synchronized byte[] encrypt(byte[] data) {
            live();
            // Plaintext may be 0 to 65536 bytes; the decrypt bounds, 17 to 65553, are exactly
            // these limits plus 17.
            if (!push || data == null || data.length > 65536) {
                throw new IllegalArgumentException("Invalid plaintext");
            }
            return streamCrypt(handle, data, true);
        }

        public synchronized byte[] decrypt(byte[] ciphertext) {
            live();
            if (push || ciphertext == null || ciphertext.length < 17
                || ciphertext.length > 65553) {
                throw new IllegalArgumentException("Invalid ciphertext");
            }
            return streamCrypt(handle, ciphertext, false);
        }

        /**
         * Handle 0 marks a closed stream; each public method checks it under the lock, so none
         * runs after close has released the native state.
         */
        private void live() {
            if (handle == 0) throw new IllegalStateException("Stream closed");
        }

        @Override
        public synchronized void close() {
            // Repeated close calls do nothing once the handle is 0.
            if (handle != 0) {
                streamClose(handle);
                handle = 0;
                memzero(header);
            }
        }
    }

    private static native byte[] op(int operation, byte[] left, byte[] right, byte[] third);

    private static native long streamCreate(byte[] key, byte[] headerIn, boolean push);

    private static native byte[] streamCrypt(long handle, byte[] input, boolean push);

    private static native void streamClose(long handle);

    private static native byte[] randomNative(int length);
}
