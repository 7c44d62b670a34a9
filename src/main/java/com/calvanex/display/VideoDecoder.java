/*
 * Decodes an H.264 Annex B stream, fed in byte chunks, into a Surface using MediaCodec, and builds
 * the decoder lazily from the latest SPS and PPS once a keyframe arrives. A shared generation
 * counter ties each decoder and each decode call to one surface epoch. setSurface and reset bump
 * it through invalidate, decode drops chunks captured under an older value, and drain renders only
 * when the codec was configured in the current epoch. Output is drained eagerly and only the
 * newest frame is kept. Size changes and the first displayed frame are reported through Listener.
 */
package com.calvanex.display;

import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.Surface;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicLong;

final class VideoDecoder {
    /**
     * Thrown when no input buffer frees up before the deadline; being an IOException, it also
     * tears down the codec in decode, so decoding resumes only at the next keyframe.
     */
    static final class Backpressure extends IOException {
        Backpressure() { super("Decoder backpressure; sync required"); }
    }

    interface Listener {
        void size(int width, int height);
        /**
         * Called on the main thread at most once per codec, with the generation that codec was
         * configured for.
         */
        default void displayed(long generation) { /* no first-frame telemetry by default */ }
    }

    private final Listener listener;
    /**
     * Lock that makes the generation bump in invalidate atomic with the render decision in drain,
     * so no frame is rendered after its surface epoch has ended.
     */
    private final Object renderGate = new Object();
    private final AtomicLong generation = new AtomicLong();
    /**
     * Parameter sets are kept with their start code prefix; a change to either forces a new codec,
     * and reset clears both.
     */
    private byte[] sps;
    private byte[] pps;
    private MediaCodec codec;
    private boolean lowLatency;
    private Surface surface;
    /**
     * Generation that was current when the live codec was configured; drain compares it with
     * generation before rendering.
     */
    private long codecGeneration;
    /**
     * Counters shown by metrics; any output buffer released without display counts as skipped.
     */
    private long rendered;
    private long skipped;

    VideoDecoder(Listener listener) { this.listener = listener; }

    /**
     * The same surface is a no-op; otherwise the old codec is dropped because it was configured
     * against the previous surface, and a new one is built on the next keyframe.
     */
    synchronized void setSurface(Surface nextSurface) {
        if (surface == nextSurface) return;
        invalidate();
        releaseCodec();
        this.surface = nextSurface;
    }

    long generation() { return generation.get(); }

    /**
     * Locks only renderGate, not this object, so another thread can end the epoch while decode
     * holds the monitor; decode rechecks the generation before configuring.
     */
    void invalidate() { synchronized (renderGate) { generation.incrementAndGet(); } }

    synchronized String metrics() {
        return "rendered=" + rendered + " skippedOutput=" + skipped + " lowLatency=" + lowLatency;
    }

    /**
     * Unlike setSurface, this also forgets SPS and PPS, so no decoder is created until both arrive
     * again together with a keyframe.
     */
    synchronized void reset() {
        invalidate();
        releaseCodec();
        sps = null;
        pps = null;
    }

    /**
     * Stop and release errors are swallowed so teardown always clears the field.
     */
    private void releaseCodec() {
        if (codec == null) return;
        try { codec.stop(); } catch (Exception ignored) { /* ignore */ }
        try { codec.release(); } catch (Exception ignored) { /* ignore */ }
        codec = null;
    }

    /**
     * Codec, surface and generation are captured now so the callback can tell whether any of them
     * changed before the first frame reached the display; a one-element array holds the once flag
     * because the lambda cannot assign a local.
     */
    private void observeFirstDisplay() {
        MediaCodec observedCodec = codec;
        Surface observedSurface = surface;
        long observedGeneration = codecGeneration;
        boolean[] reported = new boolean[1];
        observedCodec.setOnFrameRenderedListener((renderedCodec, presentationUs, systemNanos) -> {
            synchronized (this) {
                if (reported[0] || renderedCodec != observedCodec || codec != observedCodec) return;
                Surface current = surface;
                if (current != observedSurface || current == null || !current.isValid() || generation.get() != observedGeneration) return;
                reported[0] = true;
                // Unregistering after the first report keeps later frames from reaching the
                // callback.
                renderedCodec.setOnFrameRenderedListener(null, null);
                listener.displayed(observedGeneration);
            }
        }, new Handler(Looper.getMainLooper()));
    }

    /**
     * Pulls every ready output buffer without blocking, up to 128 per call, and keeps only the
     * newest; older ones are released unrendered and counted as skipped, trading frames for
     * latency.
     */
    synchronized void drain() {
        if (codec == null) return;
        MediaCodec.BufferInfo out = new MediaCodec.BufferInfo();
        int pendingIndex = -1;
        for (int i = 0; i < 128; i++) {
            int index = codec.dequeueOutputBuffer(out, 0L);
            if (index == MediaCodec.INFO_TRY_AGAIN_LATER) break;
            if (index >= 0) {
                if (pendingIndex >= 0) { codec.releaseOutputBuffer(pendingIndex, false); skipped++; }
                pendingIndex = index;
            } else if (index == MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED) {
                codec.setVideoScalingMode(MediaCodec.VIDEO_SCALING_MODE_SCALE_TO_FIT);
            } else if (index == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                codec.setVideoScalingMode(MediaCodec.VIDEO_SCALING_MODE_SCALE_TO_FIT);
                MediaFormat format = codec.getOutputFormat();
                int width = format.getInteger(MediaFormat.KEY_WIDTH);
                int height = format.getInteger(MediaFormat.KEY_HEIGHT);
                // Crop bounds are inclusive, so crop-left 0 and crop-right 1919 give a width of
                // 1920.
                if (format.containsKey("crop-right")) width = format.getInteger("crop-right") - format.getInteger("crop-left") + 1;
                if (format.containsKey("crop-bottom")) height = format.getInteger("crop-bottom") - format.getInteger("crop-top") + 1;
                listener.size(width, height);
            }
        }
        // Rendering is decided under renderGate so an invalidate cannot slip between the check and
        // the release.
        if (pendingIndex >= 0) {
            synchronized (renderGate) {
                boolean render = codecGeneration == generation.get() && surface != null && surface.isValid();
                codec.releaseOutputBuffer(pendingIndex, render);
                if (render) rendered++; else skipped++;
            }
        }
    }

    /**
     * Chunks captured under an older generation are dropped before any parsing.
     */
    synchronized void decode(byte[] encoded, long capturedGeneration) throws IOException {
        if (capturedGeneration != generation.get()) return;
        boolean configChanged = false, keyframe = false, slice = false;
        int firstStart = -1;
        // Splits the chunk at start codes: startCode gives the prefix length at an offset, or 0
        // when there is none, and each NAL unit runs to the next start code or to the end.
        for (int i = 0; i < encoded.length;) {
            int prefix = WireProtocol.startCode(encoded, i);
            if (prefix == 0) { i++; continue; }
            if (firstStart < 0) firstStart = i;
            int nalStart = i + prefix, end = nalStart;
            while (end < encoded.length && WireProtocol.startCode(encoded, end) == 0) end++;
            if (nalStart >= end) throw new IOException("Empty NAL");
            // The low five bits are the H.264 NAL unit type: 7 is SPS, 8 is PPS, 5 is an IDR slice
            // and 1 is a non-IDR slice.
            int type = encoded[nalStart] & 31;
            // Copies include the start code prefix, which is also how they are later handed over
            // as csd-0 and csd-1.
            if (type == 7) { byte[] nextSps = Arrays.copyOfRange(encoded, i, end); if (!Arrays.equals(sps, nextSps)) { sps = nextSps; configChanged = true; } }
            if (type == 8) { byte[] nextPps = Arrays.copyOfRange(encoded, i, end); if (!Arrays.equals(pps, nextPps)) { pps = nextPps; configChanged = true; } }
            if (type == 1 || type == 5) slice = true;
            if (type == 5) keyframe = true;
            i = end;
        }
        if (firstStart < 0) throw new IOException("Missing Annex B start code");
        // A changed parameter set makes the current codec unusable, so it is dropped and rebuilt
        // at the next keyframe.
        if (configChanged) releaseCodec();
        Surface outputSurface = surface;
        // Without a usable surface the chunk is discarded, though the parameter sets parsed above
        // are still kept.
        if (outputSurface == null || !outputSurface.isValid()) return;
        try {
            if (codec == null) {
                // A fresh decoder can start only from a keyframe with both parameter sets known;
                // every other chunk is dropped until then.
                if (sps == null || pps == null || !keyframe) return;
                // The first two entries are the size the decoder is configured and checked with;
                // the last two are what the listener is told.
                int[] dimensions = Sps.size(sps);
                if (dimensions[0] > 1920 || dimensions[1] > 1920) {
                    throw new IOException("H264 size " + dimensions[0] + "x" + dimensions[1] + " exceeds safe Android limit 1920x1920; reduce host resolution");
                }
                MediaFormat format = MediaFormat.createVideoFormat("video/avc", dimensions[0], dimensions[1]);
                format.setByteBuffer("csd-0", ByteBuffer.wrap(sps));
                format.setByteBuffer("csd-1", ByteBuffer.wrap(pps));
                // 16 << 20 is 16 MiB, the largest input chunk the decoder is told to expect.
                format.setInteger(MediaFormat.KEY_MAX_INPUT_SIZE, 16 << 20);
                format.setInteger(MediaFormat.KEY_PRIORITY, 0);
                codec = MediaCodec.createDecoderByType("video/avc");
                MediaCodecInfo.CodecCapabilities capabilities = codec.getCodecInfo().getCapabilitiesForType("video/avc");
                MediaCodecInfo.VideoCapabilities videoCapabilities = capabilities.getVideoCapabilities();
                // Low latency mode needs API 30 and decoder support; the result is also reported
                // by metrics.
                lowLatency = Build.VERSION.SDK_INT >= Build.VERSION_CODES.R && capabilities.isFeatureSupported(MediaCodecInfo.CodecCapabilities.FEATURE_LowLatency);
                if (lowLatency) format.setInteger(MediaFormat.KEY_LOW_LATENCY, 1);
                if (videoCapabilities == null || !videoCapabilities.isSizeSupported(dimensions[0], dimensions[1]))
                    throw new IOException("H264 size " + dimensions[0] + "x" + dimensions[1] + " is unsupported by this decoder; reduce host resolution");
                codecGeneration = capturedGeneration;
                // setSurface() can invalidate the generation while this thread is parsing/configuring.
                // Refuse to configure or expose a decoder tied to a dead generation/Surface.
                if (capturedGeneration != generation.get()) { releaseCodec(); return; }
                codec.configure(format, surface, null, 0);
                // Registered before start so the first rendered frame cannot be missed.
                observeFirstDisplay();
                codec.start();
                codec.setVideoScalingMode(MediaCodec.VIDEO_SCALING_MODE_SCALE_TO_FIT);
                Log.i("XHDisplay", "Decoder=" + codec.getName() + " coded=" + dimensions[0] + "x" + dimensions[1] + " lowLatency=" + lowLatency);
                listener.size(dimensions[2], dimensions[3]);
            }
            // Chunks carrying only parameter sets or other non-slice units are not queued.
            if (!slice) return;
            // Waits up to 150 ms for an input buffer, polling 5 ms at a time and draining output
            // between tries, and gives up early if the epoch ends.
            long deadline = System.nanoTime() + 150_000_000L;
            int input;
            while ((input = codec.dequeueInputBuffer(5_000L)) < 0) {
                if (capturedGeneration != generation.get()) return;
                drain();
                if (System.nanoTime() > deadline) throw new Backpressure();
            }
            if (capturedGeneration != generation.get()) return;
            ByteBuffer buffer = codec.getInputBuffer(input);
            // Bytes before the first start code are never sent to the decoder.
            if (buffer == null || buffer.capacity() < encoded.length - firstStart) throw new IOException("Decoder buffer too small");
            buffer.clear();
            buffer.put(encoded, firstStart, encoded.length - firstStart);
            // The timestamp is the monotonic clock in microseconds at queue time, not a capture
            // time.
            codec.queueInputBuffer(input, 0, encoded.length - firstStart, System.nanoTime() / 1000L, 0);
            drain();
        } catch (IOException exception) {
            releaseCodec();
            throw exception;
        } catch (Exception exception) {
            releaseCodec();
            throw new IOException("H264 decoder failed", exception);
        }
    }
}
