/*
 * Stand-in for the phone's hardware H.264 decoder. Robolectric's MediaCodec has no codecs and
 * never reports a frame as rendered, so this registers an AVC decoder (up to 1920x1920) that
 * accepts the stream's size, reports its output format with the SPS's cropping rectangle, and, as
 * a device does, tells the codec's OnFrameRenderedListener of each frame released to the Surface.
 * It draws nothing.
 */
package com.calvanex.display;

import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaCrypto;
import android.media.MediaFormat;
import android.view.Surface;

import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.Map;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.MediaCodecInfoBuilder;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaCodecList;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

public final class DecoderStandIn {
    private DecoderStandIn() {}

    static void install() {
        MediaFormat limits = MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, 1920, 1920);
        MediaCodecInfo.CodecProfileLevel level = new MediaCodecInfo.CodecProfileLevel();
        level.profile = MediaCodecInfo.CodecProfileLevel.AVCProfileHigh;
        level.level = MediaCodecInfo.CodecProfileLevel.AVCLevel52;
        ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder().setName("c2.standin.avc.decoder")
                .setIsEncoder(false).setIsHardwareAccelerated(true)
                .setCapabilities(MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder().setMediaFormat(limits)
                        .setIsEncoder(false).setProfileLevels(new MediaCodecInfo.CodecProfileLevel[] {level})
                        .setColorFormats(new int[] {MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface}).build())
                .build());
        ShadowMediaCodec.addDecoder(MediaFormat.MIMETYPE_VIDEO_AVC, new ShadowMediaCodec.CodecConfig(4 << 20, 64,
                new ShadowMediaCodec.CodecConfig.Codec() {
                    @Override public void process(ByteBuffer in, ByteBuffer out) { in.position(in.limit()); }

                    /** The output format is the configured one with the SPS's display rectangle. */
                    @Override public void onConfigured(MediaFormat format, Surface surface, MediaCrypto crypto, int flags) {
                        ByteBuffer csd = format.getByteBuffer("csd-0");
                        byte[] sps = new byte[csd.remaining()];
                        csd.duplicate().get(sps);
                        try {
                            int[] size = Sps.size(sps);
                            format.setInteger("crop-left", 0);
                            format.setInteger("crop-top", 0);
                            format.setInteger("crop-right", size[2] - 1);
                            format.setInteger("crop-bottom", size[3] - 1);
                        } catch (Exception unreadable) {
                            throw new IllegalArgumentException("SPS the decoder cannot read", unreadable);
                        }
                    }
                }));
    }

    /** MediaCodec as a device runs it: a frame released for rendering is reported as rendered. */
    @Implements(MediaCodec.class)
    public static class RenderingCodec extends ShadowMediaCodec {
        @RealObject private MediaCodec codec;

        @Override @Implementation
        protected void releaseOutputBuffer(int index, boolean render) {
            super.releaseOutputBuffer(index, render);
            if (!render) return;
            Map<String, Object> event = new HashMap<>();
            event.put("0-media-time-us", System.nanoTime() / 1000L);
            event.put("0-system-nano", System.nanoTime());
            int what = ReflectionHelpers.getStaticField(MediaCodec.class, "EVENT_FRAME_RENDERED");
            ReflectionHelpers.callInstanceMethod(codec, "postEventFromNative", ClassParameter.from(int.class, what),
                    ClassParameter.from(int.class, 0), ClassParameter.from(int.class, 0), ClassParameter.from(Object.class, event));
        }
    }
}
