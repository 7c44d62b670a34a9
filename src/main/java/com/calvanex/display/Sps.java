/*
 * Extracts the coded and cropped picture size from one H.264 SPS unit. size() checks the start
 * code and NAL type, and unescape() strips emulation-prevention bytes into the raw payload.
 * parse() then walks the SPS fields in stream order with the bits() cursor, reading ue() and se()
 * codes. Fields it doesn't need are still read and discarded, because each one must be consumed to
 * reach the next.
 */
package com.calvanex.display;

import java.io.IOException;
import java.util.Arrays;

/** Reads the picture size out of an H.264 sequence parameter set. */
final class Sps {
    private final byte[] rbsp;
    /**
     * Bit cursor into rbsp, taking the most significant bit of each byte first; it only moves
     * forward.
     */
    private int bit;

    private Sps(byte[] rbsp) { this.rbsp = rbsp; }

    /**
     * Takes an Annex B SPS unit (start code included) and returns {codedWidth, codedHeight,
     * displayWidth, displayHeight}: the coded size in whole macroblocks, the display size after
     * the frame-cropping rectangle.
     */
    static int[] size(byte[] nal) throws IOException {
        int start = nal == null ? 0 : WireProtocol.startCode(nal, 0);
        // start is the index just after the start code, and 0 when there is none. The low five
        // bits of the header byte are the NAL type, and 7 is an SPS.
        if (start == 0 || nal.length <= start || (nal[start] & 31) != 7) throw new IOException("Invalid SPS");
        try {
            // start + 1 skips the NAL header byte. Reading past the payload surfaces as an array
            // index error from bits(), which is turned into an IOException here.
            return new Sps(unescape(nal, start + 1)).parse();
        } catch (ArrayIndexOutOfBoundsException truncated) {
            throw new IOException("Truncated SPS");
        }
    }

    /** Drops each emulation-prevention byte, the 03 of 00 00 03. */
    private static byte[] unescape(byte[] nal, int from) {
        byte[] out = new byte[nal.length - from];
        int length = 0, zeros = 0;
        for (int i = from; i < nal.length; i++) {
            int value = nal[i] & 0xff;
            // Two zeros followed by 03 drops the 03 and restarts the count, so 00 00 03 01 becomes
            // 00 00 01. A run of three or more zeros still counts as two or more.
            if (zeros >= 2 && value == 3) {
                zeros = 0;
                continue;
            }
            zeros = value == 0 ? zeros + 1 : 0;
            out[length++] = (byte) value;
        }
        return Arrays.copyOf(out, length);
    }

    private int[] parse() throws IOException {
        int profile = bits(8);
        bits(16); // constraint flags, reserved bits and level_idc
        ue(); // seq_parameter_set_id
        int chromaFormat = 1;
        boolean separatePlanes = false;
        // Only these profile_idc values carry chroma format, bit depth and scaling matrices. Other
        // profiles keep 4:2:0 and go straight to frame numbering.
        if (profile == 100 || profile == 110 || profile == 122 || profile == 244 || profile == 44
                || profile == 83 || profile == 86 || profile == 118 || profile == 128
                || profile == 138 || profile == 139 || profile == 134 || profile == 135) {
            chromaFormat = ue();
            if (chromaFormat > 3) throw new IOException("Invalid SPS chroma format");
            if (chromaFormat == 3) separatePlanes = bits(1) == 1;
            ue(); // bit_depth_luma_minus8
            ue(); // bit_depth_chroma_minus8
            bits(1); // qpprime_y_zero_transform_bypass_flag
            if (bits(1) == 1) {
                // There are eight scaling lists, or twelve for 4:4:4. The first six are 4x4 lists
                // with 16 entries, and the rest are 8x8 lists with 64.
                for (int i = 0; i < (chromaFormat != 3 ? 8 : 12); i++) {
                    if (bits(1) == 1) scalingList(i < 6 ? 16 : 64);
                }
            }
        }
        ue(); // log2_max_frame_num_minus4
        int pocType = ue();
        if (pocType == 0) {
            ue(); // log2_max_pic_order_cnt_lsb_minus4
        } else if (pocType == 1) {
            bits(1); // delta_pic_order_always_zero_flag
            se(); // offset_for_non_ref_pic
            se(); // offset_for_top_to_bottom_field
            int cycle = ue();
            // The standard limits this cycle to 255, which also bounds the loop.
            if (cycle > 255) throw new IOException("Invalid SPS");
            for (int i = 0; i < cycle; i++) se();
        } else if (pocType != 2) {
            throw new IOException("Invalid SPS picture order type");
        }
        ue(); // max_num_ref_frames
        bits(1); // gaps_in_frame_num_value_allowed_flag
        int widthMbs = ue() + 1;
        int heightMapUnits = ue() + 1;
        int frameMbsOnly = bits(1);
        if (frameMbsOnly == 0) bits(1); // mb_adaptive_frame_field_flag
        bits(1); // direct_8x8_inference_flag
        int codedWidth = widthMbs * 16;
        // Without frame_mbs_only the map units are field pairs, so the height doubles: 68 units
        // give 1088 progressive or 2176 interlaced.
        int codedHeight = (2 - frameMbsOnly) * heightMapUnits * 16;
        int displayWidth = codedWidth, displayHeight = codedHeight;
        if (bits(1) == 1) {
            int left = ue(), right = ue(), top = ue(), bottom = ue();
            int chromaArray = separatePlanes ? 0 : chromaFormat;
            // Crop offsets count in chroma sample units: 2x2 luma samples for 4:2:0, 2x1 for
            // 4:2:2, and 1x1 for 4:4:4, monochrome or separate planes, with the vertical unit
            // doubled for field coding. A 1080p stream codes 120 by 68 macroblocks, which is 1920
            // by 1088, and crops 4 at the bottom in 4:2:0 frames: 1088 - 4 * 2 = 1080.
            int unitX = chromaArray == 0 ? 1 : chromaArray == 3 ? 1 : 2;
            int unitY = (chromaArray == 0 ? 1 : chromaArray == 1 ? 2 : 1) * (2 - frameMbsOnly);
            displayWidth = codedWidth - (left + right) * unitX;
            displayHeight = codedHeight - (top + bottom) * unitY;
        }
        // Rejects empty or negative results from oversized crops, and coded sizes above 16384.
        if (codedWidth <= 0 || codedHeight <= 0 || codedWidth > 16384 || codedHeight > 16384
                || displayWidth <= 0 || displayHeight <= 0) throw new IOException("Invalid SPS size");
        return new int[] {codedWidth, codedHeight, displayWidth, displayHeight};
    }

    private void scalingList(int size) throws IOException {
        int last = 8, next = 8;
        for (int j = 0; j < size; j++) {
            // Once next reaches 0, the rest of the list repeats last and no more deltas are read,
            // so only the bits actually present are consumed.
            if (next != 0) next = (last + se() + 256) % 256;
            last = next == 0 ? last : next;
        }
    }

    private int bits(int count) {
        int value = 0;
        for (int i = 0; i < count; i++, bit++) {
            // There is no bounds check here: past the end, rbsp throws
            // ArrayIndexOutOfBoundsException, which size() reports as truncated.
            value = (value << 1) | ((rbsp[bit >> 3] >> (7 - (bit & 7))) & 1);
        }
        return value;
    }

    /** Unsigned exp-Golomb; values beyond 31 leading zeros are refused. */
    private int ue() throws IOException {
        int zeros = 0;
        while (bits(1) == 0) {
            if (++zeros > 31) throw new IOException("Invalid SPS code");
        }
        // The value is 2^zeros - 1 plus the zeros-bit suffix: 00111 has two zeros and suffix 3,
        // giving 6. The long holds up to 2^32 - 2, and results above Integer.MAX_VALUE are
        // refused.
        long value = (1L << zeros) - 1 + (zeros == 0 ? 0 : Integer.toUnsignedLong(bits(zeros)));
        if (value > Integer.MAX_VALUE) throw new IOException("Invalid SPS code");
        return (int) value;
    }

    private int se() throws IOException {
        int code = ue();
        // Maps 1, 2, 3 and 4 to 1, -1, 2 and -2, and 0 stays 0.
        return (code & 1) == 1 ? (code + 1) / 2 : -(code / 2);
    }
}
