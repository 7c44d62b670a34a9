package com.calvanex.display;

/** Extra loudness for the phone speaker, applied to 16-bit little-endian PCM. */
final class PlaybackGain {
    static final int MIN_DB = 0;
    static final int MAX_DB = 12;

    private PlaybackGain() {}

    static int normalizeDb(int decibels) { return Math.max(MIN_DB, Math.min(MAX_DB, decibels)); }

    /** Scales every whole sample; results beyond the 16-bit range saturate. */
    static void applyInPlace(byte[] pcm16le, int decibels) {
        int db = normalizeDb(decibels);
        if (db == 0 || pcm16le == null) return;
        double factor = Math.pow(10, db / 20.0);
        for (int i = 0; i + 1 < pcm16le.length; i += 2) {
            int sample = (short) ((pcm16le[i] & 0xff) | (pcm16le[i + 1] << 8));
            long scaled = Math.round(sample * factor);
            int value = (int) Math.max(Short.MIN_VALUE, Math.min(Short.MAX_VALUE, scaled));
            pcm16le[i] = (byte) value;
            pcm16le[i + 1] = (byte) (value >> 8);
        }
    }
}
