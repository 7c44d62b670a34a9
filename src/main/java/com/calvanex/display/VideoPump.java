package com.calvanex.display;

import java.io.IOException;

/**
 * Hands frames from the read loop to VideoDecoder on one thread, through H264FrameQueue. A frame
 * the queue cannot take without a keyframe, decoder backpressure and decode failures all ask
 * the computer for a keyframe.
 */
final class VideoPump {
    private static final long METRICS_NANOS = 10_000_000_000L;

    interface Listener {
        void onSyncNeeded(long sessionId);

        void onFailure(long sessionId, String message);

        void onMetrics(long sessionId, String text);
    }

    private final VideoDecoder decoder;
    private final Listener listener;
    private final H264FrameQueue queue = new H264FrameQueue();
    private volatile boolean closed;
    private volatile long processing;

    VideoPump(VideoDecoder decoder, Listener listener) {
        this.decoder = decoder;
        this.listener = listener;
        Thread thread = new Thread(this::run, "video-pump");
        thread.setDaemon(true);
        thread.start();
    }

    /** A new session decodes from its own parameter sets and keyframe, on a fresh codec. */
    void startSession(long id) {
        decoder.reset();
        queue.start(id);
    }

    void stopSession() { queue.stop(); }

    void offer(byte[] frame, long session) {
        if (queue.offer(frame, session) == H264FrameQueue.Result.NEED_SYNC) listener.onSyncNeeded(session);
    }

    boolean isCurrentSession(long id) { return queue.active(id); }

    /** The session of the frame being decoded. */
    long processingGeneration() { return processing; }

    void close() {
        closed = true;
        queue.stop();
    }

    private void run() {
        long metricsAt = System.nanoTime();
        while (!closed) {
            H264FrameQueue.Frame frame;
            try {
                frame = queue.take(250);
            } catch (InterruptedException interrupted) {
                return;
            }
            if (frame == null) continue;
            processing = frame.generation;
            try {
                if (queue.current(frame)) decoder.decode(frame.bytes, decoder.generation());
            } catch (VideoDecoder.Backpressure backpressure) {
                queue.requireSync(frame.generation);
                listener.onSyncNeeded(frame.generation);
            } catch (IOException failed) {
                queue.requireSync(frame.generation);
                listener.onFailure(frame.generation, failed.getMessage());
                listener.onSyncNeeded(frame.generation);
            } finally {
                queue.complete(frame);
            }
            if (System.nanoTime() - metricsAt >= METRICS_NANOS) {
                metricsAt = System.nanoTime();
                listener.onMetrics(frame.generation, queue.metrics() + " " + decoder.metrics());
            }
        }
    }
}
