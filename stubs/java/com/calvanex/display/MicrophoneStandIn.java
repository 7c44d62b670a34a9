/*
 * Stand-in for the phone's microphone under Robolectric: AudioRecord opens only at the sample
 * rates the setting phone.mic.rates names (default 24000,48000; a rate left out is refused as a
 * device refuses it) and captures a 440 Hz tone at the pace a real device delivers samples.
 */
package com.calvanex.display;

import android.media.AudioRecord;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

@Implements(AudioRecord.class)
public class MicrophoneStandIn {
    static volatile List<Integer> rates = Arrays.stream(System.getProperty("phone.mic.rates", "24000,48000").split(","))
            .map(String::trim).map(Integer::valueOf).collect(Collectors.toList());
    /** The rate of the last capture that started. */
    static volatile int openedRate;

    @RealObject private AudioRecord record;
    private long samples;
    private long startedNanos;

    @Implementation
    protected static int native_get_min_buff_size(int sampleRate, int channels, int format) {
        return rates.contains(sampleRate) ? sampleRate / 25 * 2 : AudioRecord.ERROR_BAD_VALUE;
    }

    @Implementation
    protected int native_start(int event, int session) {
        openedRate = record.getSampleRate();
        startedNanos = System.nanoTime();
        return AudioRecord.SUCCESS;
    }

    /** 16-bit little-endian mono; a blocking read waits until the samples would have been captured. */
    @Implementation
    protected int native_read_in_byte_array(byte[] data, int offset, int size, boolean blocking) {
        int rate = record.getSampleRate(), count = size / 2;
        long due = startedNanos + (samples + count) * 1_000_000_000L / rate;
        try {
            while (blocking && System.nanoTime() < due) Thread.sleep(Math.max(1, (due - System.nanoTime()) / 1_000_000L));
        } catch (InterruptedException stopped) {
            return AudioRecord.ERROR_INVALID_OPERATION;
        }
        for (int i = 0; i < count; i++, samples++) {
            int sample = (int) Math.round(6000 * Math.sin(2 * Math.PI * 440 * samples / rate));
            data[offset + 2 * i] = (byte) sample;
            data[offset + 2 * i + 1] = (byte) (sample >> 8);
        }
        return count * 2;
    }
}
