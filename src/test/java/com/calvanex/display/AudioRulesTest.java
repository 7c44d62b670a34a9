/*
 * Checks AudioSessionPolicy, LegacyAudioWire, PlaybackGain and ExclusivePlaybackPolicy directly,
 * with no activity. Each policy test drives one object through a sequence of calls and reads
 * nextRequest after each change, where null means there is nothing new to ask of the computer.
 */
package com.calvanex.display;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The rules that sound both ways rests on. */
public class AudioRulesTest {
    @Test public void policyRequestsOnlyWhenReadyNegotiatedAndChanged() {
        AudioSessionPolicy policy = new AudioSessionPolicy();
        policy.bind("mac", true, true, false, true);
        assertNull(policy.nextRequest());
        // Offered capabilities alone give no request; ready() has to come first.
        policy.offer(true, true, true, true);
        assertNull("nothing before ready", policy.nextRequest());
        policy.ready();
        AudioSessionPolicy.Request first = policy.nextRequest();
        assertTrue(first.speaker);
        assertFalse("no permission, no microphone", first.microphone);
        // Asking again with nothing changed gives null.
        assertNull(policy.nextRequest());
        policy.permission(true);
        assertTrue(policy.nextRequest().microphone);
        policy.acknowledgement(true, true, "ok", "");
        assertTrue(policy.engineSpeaker());
        long generation = policy.generation();
        // An error acknowledgement turns the speaker off, pauses the session and raises the
        // generation.
        policy.acknowledgement(false, false, "error", "busy");
        assertFalse(policy.engineSpeaker());
        assertTrue(policy.state().paused);
        assertTrue(policy.generation() > generation);
        policy.retry();
        assertTrue(policy.nextRequest().speaker);
        policy.pause();
        assertFalse(policy.requestSpeaker());
        // After pause the microphone may not send, even with the current generation.
        assertFalse(policy.maySendMicrophone(policy.generation()));
    }

    @Test public void wireDecodesOnlyWholeFramesOfItsKindAndQueueKeeps200ms() throws Exception {
        byte[] mic = LegacyAudioWire.encodeMicrophone(new byte[] {1, 2, 3, 4});
        // Kind 2 is the kind encodeMicrophone writes; the same bytes read as kind 1, the frame cut
        // one byte short, and a five-byte frame with no payload all give null.
        assertArrayEquals(new byte[] {1, 2, 3, 4}, LegacyAudioWire.decode(mic, 2));
        assertNull(LegacyAudioWire.decode(mic, 1));
        assertNull(LegacyAudioWire.decode(java.util.Arrays.copyOf(mic, mic.length - 1), 2));
        assertNull(LegacyAudioWire.decode(new byte[] {'L', 'A', 'V', '1', 2}, 2));
        // Two little-endian samples, -3 (fd ff) and 0, become one sample, -1 (ff ff).
        assertArrayEquals(new byte[] {(byte) 0xff, (byte) 0xff}, LegacyAudioWire.downsample48k(new byte[] {(byte) 0xfd, (byte) 0xff, 0, 0}));
        LegacyAudioWire.Queue queue = new LegacyAudioWire.Queue();
        // Twelve frames offered and two dropped: the ten kept fill RATE * 2 / 5 bytes, the limit
        // the test name calls 200 ms.
        for (int i = 0; i < 12; i++) queue.offer(new byte[LegacyAudioWire.PCM_BYTES]);
        assertEquals(LegacyAudioWire.RATE * 2 / 5, queue.bytes());
        assertEquals(2, queue.dropped());
        // A 3-byte chunk leaves the byte count unchanged at the limit.
        queue.offer(new byte[3]);
        assertEquals(LegacyAudioWire.RATE * 2 / 5, queue.bytes());
    }

    @Test public void gainSaturatesAndIsClamped() {
        byte[] pcm = {(byte) 0x00, (byte) 0x50, (byte) 0x00, (byte) 0xb0, 100, 0};
        // At 6 dB the factor is about 1.995: 0x5000 (20480) would pass 32767 and saturates to
        // 0x7fff, 0xb000 (-20480) saturates to 0x8000, and 100 becomes 200.
        PlaybackGain.applyInPlace(pcm, 6);
        assertArrayEquals(new byte[] {(byte) 0xff, (byte) 0x7f, (byte) 0x00, (byte) 0x80, (byte) 200, 0}, pcm);
        // Values outside 0..MAX_DB are clamped to its ends.
        assertEquals(PlaybackGain.MAX_DB, PlaybackGain.normalizeDb(99));
        assertEquals(0, PlaybackGain.normalizeDb(-5));
        byte[] silent = {10, 0};
        // At 0 dB the samples stay as they were.
        PlaybackGain.applyInPlace(silent, 0);
        assertArrayEquals(new byte[] {10, 0}, silent);
    }

    @Test public void exclusiveRequestsFollowWishCapabilityAndSpeaker() {
        ExclusivePlaybackPolicy policy = new ExclusivePlaybackPolicy();
        // Wanting exclusive playback is not enough: there is no request until capability and
        // speaker are both true.
        policy.bind(true);
        assertNull(policy.nextRequest());
        policy.capability(true);
        policy.speaker(true);
        assertEquals(Boolean.TRUE, policy.nextRequest());
        assertNull(policy.nextRequest());
        policy.speaker(false);
        assertEquals(Boolean.FALSE, policy.nextRequest());
        policy.speaker(true);
        assertEquals(Boolean.TRUE, policy.nextRequest());
        // Pausing asks for FALSE but keeps wanted() true, so retry() and the speaker bring back a
        // TRUE request.
        policy.pause();
        assertEquals(Boolean.FALSE, policy.nextRequest());
        assertTrue(policy.wanted());
        policy.retry();
        policy.speaker(true);
        assertEquals(Boolean.TRUE, policy.nextRequest());
        policy.ack(true, "muted");
        assertTrue(policy.actual());
        // Losing capability clears the acknowledged state and asks for FALSE; the next user toggle
        // target is then false.
        policy.capability(false);
        assertFalse(policy.actual());
        assertEquals(Boolean.FALSE, policy.nextRequest());
        assertFalse(policy.nextUserToggleTarget());
    }
}
