/*
 * Buffers H.264 access units between a producer calling offer and a consumer calling take and then
 * complete, with at most one frame in flight. A generation number ties frames to one stream
 * session, and a discontinuity counter changes on every flush or resync so current can tell the
 * consumer a taken frame is out of date. After start, stop, an overflow or a malformed unit, input
 * is refused until a unit carrying SPS, PPS and an IDR slice arrives.
 */
package com.calvanex.display;

import java.util.ArrayDeque;

public final class H264FrameQueue {
    /**
     * The limits count the in-flight frame as well as the pending ones.
     */
    public static final int MAX_FRAMES = 6;
    public static final int MAX_BYTES = 24 * 1024 * 1024;
    public static final int MAX_FRAME_BYTES = 16 * 1024 * 1024;

    public static final class Frame {
        public final byte[] bytes;
        public final long generation;
        public final long discontinuity;
        public final long enqueuedNanos = System.nanoTime();

        Frame(byte[] bytes, long generation, long discontinuity) { this.bytes = bytes; this.generation = generation; this.discontinuity = discontinuity; }
    }

    public enum Result { ACCEPTED, RESYNCED, NEED_SYNC, STALE, STOPPED }

    private final ArrayDeque<Frame> pending = new ArrayDeque<>();
    private Frame inFlight;
    private long generation;
    private long discontinuity;
    private boolean active;
    private boolean awaitingIDR = true;
    private long overflows;
    private long rejected;
    private int queuedBytes;
    private int highFrames;
    private int highBytes;

    public synchronized void start(long newGeneration) {
        generation = newGeneration;
        active = true;
        // Bumping discontinuity makes current false for a frame already taken in the old session.
        ++discontinuity;
        clear();
        awaitingIDR = true;
        notifyAll();
    }

    public synchronized void stop() {
        active = false;
        ++discontinuity;
        clear();
        awaitingIDR = true;
        notifyAll();
    }

    private void clear() {
        pending.clear();
        queuedBytes = 0;
    }

    public synchronized void requireSync(long expectedGeneration) {
        if (!active || generation != expectedGeneration) return;
        ++discontinuity;
        clear();
        awaitingIDR = true;
        notifyAll();
    }

    public synchronized Result offer(byte[] bytes, long expectedGeneration) {
        if (!active) return Result.STOPPED;
        if (expectedGeneration != generation) return Result.STALE;
        int syncFlags = inspect(bytes);
        if (syncFlags < 0) {
            ++rejected;
            requireSync(expectedGeneration);
            return Result.NEED_SYNC;
        }
        // A keyframe needs all three bits: SPS (1), PPS (2) and IDR slice (4), summing to 7.
        boolean keyframe = (syncFlags & (1 | 2 | 4)) == 7;
        if (awaitingIDR && !keyframe) {
            ++rejected;
            return Result.NEED_SYNC;
        }
        // Overflow flushes all pending frames and waits for the next keyframe rather than dropping
        // only the oldest.
        if (frames() + 1 > MAX_FRAMES || totalBytes() + bytes.length > MAX_BYTES) {
            ++overflows;
            ++discontinuity;
            clear();
            awaitingIDR = true;
        }
        if (awaitingIDR && !keyframe) return Result.NEED_SYNC;
        // After a flush the in-flight frame still counts: a 10 MB frame in flight plus a 15 MB
        // keyframe exceeds 24 MB, so the keyframe is rejected.
        if (frames() + 1 > MAX_FRAMES || totalBytes() + bytes.length > MAX_BYTES) {
            ++rejected;
            return Result.NEED_SYNC;
        }
        // The first frame after a sync request gets a fresh discontinuity value, separating it
        // from anything taken earlier.
        boolean resynced = awaitingIDR;
        if (resynced) ++discontinuity;
        awaitingIDR = false;
        pending.addLast(new Frame(bytes, generation, discontinuity));
        queuedBytes += bytes.length;
        highFrames = Math.max(highFrames, frames());
        highBytes = Math.max(highBytes, totalBytes());
        notifyAll();
        return resynced ? Result.RESYNCED : Result.ACCEPTED;
    }

    public synchronized Frame take(long timeoutMs) throws InterruptedException {
        // Waits once, for up to timeoutMs or a notify; returns null if nothing is pending, a frame
        // is still in flight, or the queue is stopped.
        if (pending.isEmpty()) wait(timeoutMs);
        if (inFlight != null || pending.isEmpty() || !active) return null;
        inFlight = pending.removeFirst();
        queuedBytes -= inFlight.bytes.length;
        return inFlight;
    }

    public synchronized void complete(Frame frame) {
        // Completing a frame that is not the one in flight, such as on a repeated call, does
        // nothing.
        if (inFlight != frame) return;
        inFlight = null;
        notifyAll();
    }

    public synchronized boolean current(Frame frame) {
        return active && generation == frame.generation && discontinuity == frame.discontinuity;
    }

    public synchronized boolean active(long expectedGeneration) { return active && generation == expectedGeneration; }
    public synchronized long discontinuity() { return discontinuity; }
    public synchronized long generation() { return generation; }
    public synchronized boolean isActive() { return active; }
    public synchronized boolean awaitingIDR() { return awaitingIDR; }
    public synchronized int frames() { return pending.size() + (inFlight == null ? 0 : 1); }
    public synchronized int totalBytes() { return queuedBytes + (inFlight == null ? 0 : inFlight.bytes.length); }
    public synchronized String metrics() {
        return "frames=" + frames() + " bytes=" + totalBytes() + " highFrames=" + highFrames +
                " highBytes=" + highBytes + " overflows=" + overflows + " rejected=" + rejected +
                " awaitingIDR=" + awaitingIDR;
    }

    static int inspect(byte[] bytes) {
        if (bytes == null || bytes.length == 0 || bytes.length > MAX_FRAME_BYTES) return -1;
        int flags = 0;
        int nal = 0;
        int firstNal = -1;
        while (nal < bytes.length) {
            // A nonzero startCode result is used as the start-code length; bytes before the first
            // start code are skipped.
            int prefix = WireProtocol.startCode(bytes, nal);
            if (prefix == 0) {
                ++nal;
                continue;
            }
            if (firstNal < 0) firstNal = nal;
            int body = nal + prefix;
            int next = body;
            while (next < bytes.length && WireProtocol.startCode(bytes, next) == 0) ++next;
            // A start code with no payload before the next start code or the end of the data is
            // rejected.
            if (next <= body) return -1;
            // The NAL unit type is the low five bits of the header byte.
            int type = bytes[body] & 0x1f;
            if (type == 7 || type == 8) {
                // Bounds the size of SPS/PPS units.
                if (next - nal > 64 * 1024) return -1;
                flags |= type == 7 ? 1 : 2;
            }
            if (type == 5) flags |= 4;
            nal = next;
        }
        // Data without any start code is rejected; otherwise the flags report which of SPS, PPS
        // and IDR appeared.
        return firstNal < 0 ? -1 : flags;
    }
}
