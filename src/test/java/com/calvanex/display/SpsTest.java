/*
 * Checks that Sps.size returns four sizes for units written in hex, the first pair before cropping
 * and the second after, and that it throws IOException on two malformed units.
 */
package com.calvanex.display;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertThrows;

import java.io.IOException;

import org.junit.Test;

public class SpsTest {
    static byte[] hex(String value) {
        byte[] out = new byte[value.length() / 2];
        // Each output byte comes from two hex digits, so an odd final digit is dropped by the
        // halved length; the byte cast turns values above 0x7f into negative bytes.
        for (int i = 0; i < out.length; i++) out[i] = (byte) Integer.parseInt(value.substring(2 * i, 2 * i + 2), 16);
        return out;
    }

    @Test public void sizeWithoutCropping() throws IOException {
        // Equal pairs show that with no cropping the displayed size is the coded size.
        assertArrayEquals(new int[] {320, 240, 320, 240}, Sps.size(hex("000000016742001eda0507e4")));
    }

    @Test public void croppingGivesDisplaySize() throws IOException {
        // 120 x 68 macroblocks with four chroma rows (eight lines) cropped at the bottom.
        assertArrayEquals(new int[] {1920, 1088, 1920, 1080}, Sps.size(hex("000000016742001eda01e0089f95")));
    }

    @Test public void malformedUnitsAreRefused() {
        assertThrows(IOException.class, () -> Sps.size(hex("0000000168ce3c80")));
        assertThrows(IOException.class, () -> Sps.size(hex("000000016742001e")));
    }
}
