/*
 * Builds and parses "LAV1" audio frames, halves the sample rate of mono 16-bit PCM, and buffers
 * received packets in a bounded, drop-oldest queue. IntentGate holds a token and a revision
 * counter: a caller captures both and later checks with matches that input is enabled and the
 * configuration has not changed since.
 */
package com.calvanex.display;

import java.util.ArrayDeque;
import java.util.Arrays;

public final class LegacyAudioWire {
    /**
     * At 2 bytes per sample, the queue cap RATE * 2 / 5 equals 9,600 bytes, or 200 ms.
     */
    public static final int RATE = 24_000;
    /**
     * 960 bytes is 480 samples, which is 20 ms at RATE.
     */
    public static final int PCM_BYTES = 960;
    public static final int MAX_PCM_BYTES = 4096;

    private LegacyAudioWire() {}

    // Frame layout: "LAV1", one kind byte, then 16-bit PCM.
    public static byte[] decode(byte[] payload, int expectedKind) {
        // Refuses a header-only frame, a body over 4096 bytes, an odd body length, wrong magic
        // bytes or another kind, returning null rather than throwing; the kind is compared as
        // unsigned.
        if (payload == null || payload.length <= 5 || payload.length > 5 + MAX_PCM_BYTES
                || ((payload.length - 5) & 1) != 0
                || payload[0] != 'L' || payload[1] != 'A' || payload[2] != 'V' || payload[3] != '1'
                || (payload[4] & 0xff) != expectedKind) return null;
        return Arrays.copyOfRange(payload, 5, payload.length);
    }

    public static byte[] encodeMicrophone(byte[] pcm16) {
        if (pcm16 == null || pcm16.length == 0 || pcm16.length > MAX_PCM_BYTES || (pcm16.length & 1) != 0) {
            throw new IllegalArgumentException("Invalid PCM length");
        }
        byte[] frame = new byte[pcm16.length + 5];
        // Kind 2 marks microphone frames.
        frame[0] = 'L'; frame[1] = 'A'; frame[2] = 'V'; frame[3] = '1'; frame[4] = 2;
        System.arraycopy(pcm16, 0, frame, 5, pcm16.length);
        return frame;
    }

    // Halves the sample rate by averaging each pair of 16-bit little-endian samples.
    public static byte[] downsample48k(byte[] mono) {
        // A multiple of 4 means whole pairs of 2-byte samples.
        if (mono == null || (mono.length % 4) != 0) throw new IllegalArgumentException("Unaligned PCM");
        byte[] out = new byte[mono.length / 2];
        for (int in = 0, op = 0; in < mono.length; in += 4, op += 2) {
            short first = (short) ((mono[in] & 0xff) | (mono[in + 1] << 8));
            short second = (short) ((mono[in + 2] & 0xff) | (mono[in + 3] << 8));
            // The int sum cannot overflow; division truncates toward zero, so 1000 and 3001 give
            // 2000, and -1 and -2 give -1.
            int sample = (first + second) / 2;
            // Written low byte first, keeping the little-endian order of the input.
            out[op] = (byte) sample;
            out[op + 1] = (byte) (sample >> 8);
        }
        return out;
    }

    public static final class Queue {
        private final ArrayDeque<byte[]> packets = new ArrayDeque<>();
        private int bytes;
        private long dropped;

        public synchronized void offer(byte[] packet) {
            // Invalid packets are silently dropped and not counted in dropped.
            if (packet == null || packet.length == 0 || packet.length > MAX_PCM_BYTES || (packet.length & 1) != 0) return;
            // Keep at most 200 ms of audio, dropping the oldest packets first.
            while (bytes + packet.length > RATE * 2 / 5 && !packets.isEmpty()) {
                // Example: 9,000 buffered bytes plus a 960-byte packet makes 9,960 > 9,600, so the
                // oldest packets go until the new one fits.
                bytes -= packets.removeFirst().length;
                dropped++;
            }
            packets.addLast(packet);
            bytes += packet.length;
            notifyAll();
        }

        public synchronized byte[] poll() throws InterruptedException {
            // Waits once for up to 25 ms, so null is returned when nothing arrives in time.
            if (packets.isEmpty()) wait(25);
            byte[] packet = packets.pollFirst();
            if (packet != null) bytes -= packet.length;
            return packet;
        }

        /**
         * Packets discarded by clear are not added to dropped.
         */
        public synchronized void clear() { packets.clear(); bytes = 0; notifyAll(); }
        public synchronized int bytes() { return bytes; }
        public synchronized long dropped() { return dropped; }
    }

    public static final class IntentGate {
        private long token;
        private long revision;
        private boolean enabled;

        public synchronized void configure(long token, boolean touchEnabled, boolean mouseEnabled) {
            this.token = token;
            this.enabled = touchEnabled || mouseEnabled;
            // Every configure bumps revision, so a check holding an older revision fails even when
            // the token is unchanged.
            this.revision++;
        }

        public synchronized long revision() { return revision; }
        public synchronized boolean matches(long expectedToken, long expectedRevision) {
            return enabled && token == expectedToken && revision == expectedRevision;
        }
    }
}
