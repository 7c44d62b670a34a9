/*
 * The computer's video encoder, as a stand-in: builds a Baseline H.264 stream for a given size on
 * its own, with a keyframe of I_PCM macroblocks in one flat colour and P frames that skip every
 * macroblock. Each access unit is Annex B with 4-byte start codes.
 */
package com.calvanex.display;

import java.io.ByteArrayOutputStream;

final class H264StandIn {
    private final int width, height, widthMbs, heightMbs;
    private int frameNum;
    private int idrId;

    H264StandIn(int width, int height) {
        this.width = width;
        this.height = height;
        widthMbs = (width + 15) / 16;
        heightMbs = (height + 15) / 16;
    }

    private static final class Bits {
        private final ByteArrayOutputStream out = new ByteArrayOutputStream();
        private int current, count;

        Bits bit(int value) {
            current = (current << 1) | (value & 1);
            if (++count == 8) {
                out.write(current);
                current = count = 0;
            }
            return this;
        }

        Bits bits(int value, int n) {
            for (int i = n - 1; i >= 0; i--) bit(value >> i);
            return this;
        }

        Bits ue(int value) {
            int coded = value + 1, length = 32 - Integer.numberOfLeadingZeros(coded);
            return bits(0, length - 1).bits(coded, length);
        }

        Bits se(int value) { return ue(value <= 0 ? -2 * value : 2 * value - 1); }

        boolean aligned() { return count == 0; }

        /** rbsp_stop_one_bit and alignment. */
        byte[] trailing() {
            bit(1);
            while (count != 0) bit(0);
            return out.toByteArray();
        }
    }

    /** Start code, NAL header, then the payload with emulation-prevention bytes. */
    private static void nal(ByteArrayOutputStream unit, int refIdc, int type, byte[] rbsp) {
        unit.write(0);
        unit.write(0);
        unit.write(0);
        unit.write(1);
        unit.write((refIdc << 5) | type);
        int zeros = 0;
        for (byte value : rbsp) {
            int b = value & 0xff;
            if (zeros >= 2 && b <= 3) {
                unit.write(3);
                zeros = 0;
            }
            unit.write(b);
            zeros = b == 0 ? zeros + 1 : 0;
        }
    }

    private byte[] sps() {
        Bits bits = new Bits().bits(66, 8).bits(0xc0, 8).bits(widthMbs * heightMbs > 1620 ? 40 : 30, 8)
                .ue(0).ue(0).ue(2).ue(1).bit(0).ue(widthMbs - 1).ue(heightMbs - 1).bit(1).bit(1);
        int right = widthMbs * 16 - width, bottom = heightMbs * 16 - height;
        if (right > 0 || bottom > 0) bits.bit(1).ue(0).ue(right / 2).ue(0).ue(bottom / 2);
        else bits.bit(0);
        return bits.bit(0).trailing();
    }

    private static byte[] pps() {
        return new Bits().ue(0).ue(0).bit(0).bit(0).ue(0).ue(0).ue(0).bit(0).bits(0, 2)
                .se(0).se(0).se(0).bit(1).bit(0).bit(0).trailing();
    }

    /** SPS, PPS and an IDR picture in one access unit, in a colour that changes per keyframe. */
    byte[] keyframe() {
        frameNum = 0;
        ByteArrayOutputStream unit = new ByteArrayOutputStream();
        nal(unit, 3, 7, sps());
        nal(unit, 3, 8, pps());
        Bits slice = new Bits().ue(0).ue(7).ue(0).bits(0, 4).ue(idrId++ % 65536).bit(0).bit(0).se(0).ue(1);
        int luma = 60 + (idrId * 37) % 160, chroma = 90 + (idrId * 53) % 80;
        for (int mb = 0; mb < widthMbs * heightMbs; mb++) {
            slice.ue(25);
            while (!slice.aligned()) slice.bit(0);
            for (int i = 0; i < 256; i++) slice.bits(luma, 8);
            for (int i = 0; i < 128; i++) slice.bits(chroma, 8);
        }
        nal(unit, 3, 5, slice.trailing());
        return unit.toByteArray();
    }

    /** A P picture that repeats the previous one. */
    byte[] frame() {
        frameNum = (frameNum + 1) % 16;
        ByteArrayOutputStream unit = new ByteArrayOutputStream();
        nal(unit, 2, 1, new Bits().ue(0).ue(5).ue(0).bits(frameNum, 4).bit(0).bit(0).bit(0).se(0).ue(1)
                .ue(widthMbs * heightMbs).trailing());
        return unit.toByteArray();
    }
}
