/*
 * Frames binary messages as a four-byte big-endian length followed by that many payload bytes.
 * Reading waits without a time limit for the first header byte. It then creates one Progress that
 * times the other three header bytes and the whole body together, so a slow header uses up part of
 * the body's budget. Each read loop checks that Progress before and after every read, and only a
 * read that delivered bytes moves its idle mark. Small helpers also detect JSON control payloads
 * and measure Annex-B start codes.
 */
package com.calvanex.display;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.SocketTimeoutException;

/** Shared CalvaNex framing with no platform dependency. */
public final class WireProtocol {
    /** Default idle and total time budgets for reading one frame. */
    private static final long FRAME_IDLE_NANOS = 10_000_000_000L;
    /**
     * The total budget is three times the idle budget, the same ratio the three-argument readFrame
     * derives.
     */
    private static final long FRAME_HARD_NANOS = 30_000_000_000L;
    /**
     * Equals 2^24, so the largest accepted length is the only one that sets the top header byte.
     */
    public static final int MAX_FRAME = 16_777_216;

    /**
     * Supplies timestamps in the same unit as the budgets; the public readFrame passes
     * System::nanoTime.
     */
    interface Clock { long now(); }

    public static final class FrameReadException extends IOException {
        /**
         * Holds "hard" when the total budget ran out and "idle" when no bytes arrived within the
         * idle budget; the constructor picks the message text from it.
         */
        public final String reason;
        public final String phase;
        /**
         * Counts run per phase: header counts go from 1 to 4 because the first byte was read
         * before timing began, and body counts go from 0 to the frame length.
         */
        public final int received;
        public final int expected;
        public final long elapsedMillis;
        public final long stallMillis;

        private FrameReadException(String reason, String phase, int received, int expected,
                                   long elapsed, long stall) {
            super("hard".equals(reason)
                ? "电脑画面传输总时长超限，正在重新连接"
                : "电脑画面传输长时间无进展，正在重新连接");
            this.reason = reason;
            this.phase = phase;
            this.received = received;
            this.expected = expected;
            // Negative spans are clamped to zero before nanoseconds are truncated to milliseconds,
            // so 2_500_000 ns becomes 2 ms.
            elapsedMillis = Math.max(0, elapsed) / 1_000_000L;
            stallMillis = Math.max(0, stall) / 1_000_000L;
        }
    }

    private static final class Progress {
        final long started;
        final long idleBudget;
        final long hardBudget;
        /**
         * Time of the last read that delivered bytes, starting at the creation time.
         */
        long last;

        Progress(long now, long idleBudget, long hardBudget) {
            started = last = now;
            this.idleBudget = idleBudget;
            this.hardBudget = hardBudget;
        }

        /**
         * The hard budget is tested first, so it wins when both are exceeded: with idle 10 s and
         * hard 30 s, elapsed 31 s and stall 12 s throw "hard".
         */
        void check(long now, String phase, int received, int expected) throws FrameReadException {
            long elapsed = now - started;
            long stall = now - last;
            if (elapsed >= hardBudget) {
                throw new FrameReadException("hard", phase, received, expected, elapsed, stall);
            }
            if (stall >= idleBudget) {
                throw new FrameReadException("idle", phase, received, expected, elapsed, stall);
            }
        }
    }

    private WireProtocol() {}

    /** Reads one length-prefixed frame. Progress extends the idle budget; exceeding the idle
     * budget or the total budget throws a FrameReadException. */
    public static byte[] readFrame(InputStream input) throws IOException {
        return readFrame(input, System::nanoTime, FRAME_IDLE_NANOS, FRAME_HARD_NANOS);
    }

    /** Form with an injectable clock; the total budget is three times the idle budget. */
    static byte[] readFrame(InputStream input, Clock clock, long idleBudgetNanos) throws IOException {
        // multiplyExact throws ArithmeticException instead of wrapping when tripling the idle
        // budget overflows a long.
        return readFrame(input, clock, idleBudgetNanos, Math.multiplyExact(idleBudgetNanos, 3L));
    }

    /** Form with an injectable clock and explicit idle and total budgets. */
    static byte[] readFrame(InputStream input, Clock clock, long idleBudgetNanos,
                            long hardBudgetNanos) throws IOException {
        if (idleBudgetNanos <= 0 || hardBudgetNanos <= 0) {
            throw new IllegalArgumentException("positive frame budgets required");
        }
        // No budget applies yet, so a connection that is quiet between frames can wait
        // indefinitely.
        int first = input.read();
        if (first < 0) throw new EOFException("Peer closed");
        Progress progress = new Progress(clock.now(), idleBudgetNanos, hardBudgetNanos);
        byte[] rest = new byte[3];
        readFramePart(input, rest, clock, progress, "header", 1, 4);
        // Builds the unsigned big-endian value in a long so no sign bit interferes; bytes 00 00 01
        // 00 give 256.
        long length = ((long) first << 24) | ((rest[0] & 0xFFL) << 16)
            | ((rest[1] & 0xFFL) << 8) | (rest[2] & 0xFFL);
        // Zero and oversize lengths are rejected before allocation, which also keeps the int casts
        // below in range.
        if (length == 0 || length > MAX_FRAME) throw new IOException("Invalid frame length: " + length);
        byte[] payload = new byte[(int) length];
        readFramePart(input, payload, clock, progress, "body", 0, (int) length);
        return payload;
    }

    private static void readFramePart(InputStream input, byte[] target, Clock clock, Progress progress,
                                      String phase, int base, int expected)
        throws IOException {
        int offset = 0;
        while (offset < target.length) {
            // Checking before the read catches time spent between calls, such as the gap between
            // the header and the body.
            progress.check(clock.now(), phase, base + offset, expected);
            boolean advanced;
            try {
                int read = input.read(target, offset, target.length - offset);
                if (read < 0) throw new EOFException("Truncated frame");
                if (read != 0) {
                    offset += read;
                    advanced = true;
                } else {
                    // A zero-length read falls back to a blocking single-byte read.
                    int value = input.read();
                    if (value < 0) throw new EOFException("Truncated frame");
                    target[offset++] = (byte) value;
                    advanced = true;
                }
            } catch (SocketTimeoutException timeout) {
                // A socket read timeout counts as no progress; the loop retries until data arrives
                // or a budget check throws.
                advanced = false;
            }
            // Check the budgets after each read; progress resets the idle timer.
            long now = clock.now();
            progress.check(now, phase, base + offset, expected);
            // The mark moves only after the check passes, so a read that succeeded late can still
            // throw on the same pass.
            if (advanced) progress.last = now;
        }
    }

    /**
     * Fills exactly length bytes with no time budget, using the same zero-read fallback; an early
     * end of stream throws EOFException.
     */
    static void readExact(InputStream input, byte[] target, int offset, int length)
        throws IOException {
        while (length > 0) {
            int read = input.read(target, offset, length);
            if (read < 0) throw new EOFException("Truncated frame");
            if (read == 0) {
                int value = input.read();
                if (value < 0) throw new EOFException("Truncated frame");
                target[offset] = (byte) value;
                offset++;
                length--;
                continue;
            }
            offset += read;
            length -= read;
        }
    }

    public static void writeFrame(OutputStream output, byte[] payload) throws IOException {
        if (payload.length == 0 || payload.length > MAX_FRAME) {
            throw new IOException("Invalid outgoing frame length");
        }
        int length = payload.length;
        // Most significant byte first, matching the shifts that readFrame decodes.
        output.write(new byte[]{(byte) (length >>> 24), (byte) (length >>> 16),
            (byte) (length >>> 8), (byte) length});
        output.write(payload);
        output.flush();
    }

    /** Control frames start with '{' and contain no NUL bytes. */
    public static boolean isControlJSON(byte[] payload) {
        // Empty payloads and those not starting with '{' are rejected first; then any zero byte
        // anywhere also rejects.
        if (payload.length == 0 || payload[0] != '{') return false;
        for (byte value : payload) {
            if (value == 0) return false;
        }
        return true;
    }

    /** Returns an Annex-B start-code length, preferring four-byte boundaries. */
    static int startCode(byte[] data, int offset) {
        // Returns 4 for 00 00 00 01 and 3 for 00 00 01, else 0. The bounds tests keep indexes
        // inside the array, so {0,0,0} at offset 0 returns 0.
        if (offset + 3 < data.length && data[offset] == 0 && data[offset + 1] == 0
            && data[offset + 2] == 0 && data[offset + 3] == 1) return 4;
        if (offset + 2 < data.length && data[offset] == 0 && data[offset + 1] == 0
            && data[offset + 2] == 1) return 3;
        return 0;
    }
}
