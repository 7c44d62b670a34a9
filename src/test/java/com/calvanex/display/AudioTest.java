/*
 * Runs the app against ComputerStandIn through ConnectedPhone and checks sound in both directions.
 * Robolectric's ShadowAudioTrack listener records each PCM buffer the app writes, the computer's
 * received messages show what the phone asked for, and the session counts the microphone frames
 * that arrive. MicrophoneStandIn.rates is static and one test narrows it, so close() restores it
 * along with ending the phone each test connects.
 */
package com.calvanex.display;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.media.AudioTrack;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.util.ReflectionHelpers;

/** Sound both ways, with the computer stand-in in the same run. */
@RunWith(RobolectricTestRunner.class)
public class AudioTest {
    /**
     * Copy-on-write lets the test iterate and clear the list while the listener appends to it.
     */
    private final List<byte[]> played = new CopyOnWriteArrayList<>();
    /**
     * A one-element array, because the lambda cannot assign a local; it holds the last track
     * written to.
     */
    private final AudioTrack[] track = new AudioTrack[1];
    private final ShadowAudioTrack.OnAudioDataWrittenListener speakerOut = (written, pcm, format) -> {
        track[0] = written;
        // Stores a copy, independent of the array the listener is handed.
        played.add(pcm.clone());
    };
    private ConnectedPhone phone;

    @Before public void listen() { ShadowAudioTrack.addAudioDataListener(speakerOut); }

    @After public void close() {
        ShadowAudioTrack.removeAudioDataListener(speakerOut);
        // Restores both rates after the microphone test narrows them to 48 kHz only.
        MicrophoneStandIn.rates = List.of(24_000, 48_000);
        if (phone != null) phone.close();
    }

    /**
     * Largest absolute 16-bit little-endian sample: the low byte is masked and the high byte keeps
     * its sign, so bytes 00 b0 read as -20480 and give 20480; abs is taken on an int, so -32768
     * gives 32768.
     */
    private static int peak(List<byte[]> pcm) {
        int peak = 0;
        for (byte[] chunk : pcm) {
            for (int i = 0; i + 1 < chunk.length; i += 2) peak = Math.max(peak, Math.abs((short) ((chunk[i] & 0xff) | (chunk[i + 1] << 8))));
        }
        return peak;
    }

    private List<Boolean> asked(String type, String key) {
        List<Boolean> values = new java.util.ArrayList<>();
        // phone.sent first waits until the computer has everything sent so far; optBoolean reads a
        // missing key as false.
        for (JSONObject message : phone.sent(type)) values.add(message.optBoolean(key));
        return values;
    }

    @Test public void speakerPlaysTheComputersSoundWithGainAtTheVolumeSet() throws Exception {
        phone = new ConnectedPhone(new ComputerStandIn("Mac", "macos"));
        Phone.slide(phone.activity, "音量", 40);
        Phone.tap(phone.activity, "手机喇叭");
        assertTrue(asked("legacyMedia", "speaker").contains(true));
        assertTrue(Phone.until(() -> played.size() > 10, 10_000));
        // The expected peak assumes the 6 dB gain in place before the gain slider moves: 10^(6/20)
        // is about 1.995 times TONE, checked within 40.
        int gained = Math.round(ComputerStandIn.TONE * (float) Math.pow(10, 6 / 20.0));
        assertEquals(gained, peak(played), 40);
        // Volume 40 of 100 sets the track's left volume to 0.4.
        assertEquals(.4f, (float) ReflectionHelpers.getField(track[0], "mLeftVolume"), .001f);
        Phone.slide(phone.activity, "增益 dB", 0);
        played.clear();
        assertTrue(Phone.until(() -> played.size() > 10, 10_000));
        // The first two chunks after clearing are left out, since they may still carry the earlier
        // gain.
        assertEquals(ComputerStandIn.TONE, peak(played.subList(2, played.size())), 40);
    }

    @Test public void microphoneAfterPermissionSendsFramesCapturedAt48kWhen24kIsRefused() throws Exception {
        MicrophoneStandIn.rates = List.of(48_000);
        phone = new ConnectedPhone(new ComputerStandIn("Mac", "macos"));
        Phone.tap(phone.activity, "手机麦克风");
        Phone.answerPermissions(phone.controller, true);
        assertTrue(Phone.until(() -> phone.session.microphoneFrames > 5, 10_000));
        // With only 48 kHz offered the microphone opens at 48 kHz, yet each frame the computer
        // gets is still PCM_BYTES long.
        assertEquals(48_000, MicrophoneStandIn.openedRate);
        assertEquals(LegacyAudioWire.PCM_BYTES, phone.session.microphoneBytes);
        assertTrue(asked("legacyMedia", "microphone").contains(true));
        // The picture kept its surface through the permission dialog and renders again.
        assertTrue(phone.screen(), Phone.until(() -> phone.screen().contains("控制：可用"), 10_000));
    }

    @Test public void refusedMicrophonePermissionShowsWhyAndSendsNothingUntilAllowed() throws Exception {
        phone = new ConnectedPhone(new ComputerStandIn("Mac", "macos"));
        Phone.tap(phone.activity, "手机麦克风");
        Phone.answerPermissions(phone.controller, false);
        assertTrue(phone.screen().contains("未获得手机麦克风权限"));
        // After the refusal the microphone toggle shows unchecked.
        assertTrue(phone.screen().contains("[ ] 手机麦克风"));
        assertFalse(asked("legacyMedia", "microphone").contains(true));
        assertEquals(0, phone.session.microphoneFrames);
        // Asked again after the refusal, an allow turns the microphone on.
        Phone.tap(phone.activity, "手机麦克风");
        Phone.answerPermissions(phone.controller, true);
        assertTrue(Phone.until(() -> phone.session.microphoneFrames > 0, 10_000));
        assertFalse(phone.screen().contains("未获得手机麦克风权限"));
    }

    @Test public void phoneOnlyPlaybackFollowsTheSpeakerAndTheScreen() throws Exception {
        phone = new ConnectedPhone(new ComputerStandIn("Mac", "macos"));
        Phone.tap(phone.activity, "手机喇叭");
        // Waits for the phone-only option to stop showing as unavailable once the speaker is on;
        // the result is not asserted.
        Phone.until(() -> !phone.screen().contains("仅手机播放：关 >（不可用）"), 5_000);
        Phone.tap(phone.activity, "仅手机播放");
        assertEquals(List.of(true), asked("legacyExclusiveSpeaker", "enabled"));
        assertTrue(phone.screen(), Phone.until(() -> phone.screen().contains("电脑已静音"), 5_000));
        Phone.tap(phone.activity, "手机喇叭");
        // Turning the speaker off asks the computer to end exclusive playback.
        assertEquals(List.of(true, false), asked("legacyExclusiveSpeaker", "enabled"));
        Phone.tap(phone.activity, "手机喇叭");
        assertTrue(Phone.until(() -> asked("legacyExclusiveSpeaker", "enabled").size() == 3, 5_000));
        phone.controller.pause();
        // Pausing the activity sends a final false, after the true that turning the speaker back
        // on brought.
        assertEquals(List.of(true, false, true, false), asked("legacyExclusiveSpeaker", "enabled"));
        // Resumes so that close() can pause, stop and destroy in order.
        phone.controller.resume();
    }

    @Test public void computerAudioErrorShowsAndRetryAsksAgain() throws Exception {
        ComputerStandIn busy = new ComputerStandIn("Mac", "macos");
        busy.audioError = true;
        phone = new ConnectedPhone(busy);
        Phone.tap(phone.activity, "手机喇叭");
        assertTrue(Phone.until(() -> phone.screen().contains("电脑端音频设备被占用"), 5_000));
        int asks = asked("legacyMedia", "speaker").size();
        busy.audioError = false;
        Phone.tap(phone.activity, "重试音频");
        // One tap of 重试音频 sends exactly one more speaker request.
        assertEquals(asks + 1, asked("legacyMedia", "speaker").size());
        assertTrue(Phone.until(() -> played.size() > 3, 10_000));
    }

    @Test public void volumeAndGainStayAcrossARestart() throws Exception {
        ActivityController<MainActivity> first = Robolectric.buildActivity(MainActivity.class).setup();
        Phone.slide(first.get(), "音量", 35);
        Phone.slide(first.get(), "增益 dB", 3);
        // The first activity is destroyed before the second is built, so the second has to read
        // the values back rather than share them.
        first.pause().stop().destroy();
        ActivityController<MainActivity> second = Robolectric.buildActivity(MainActivity.class).setup();
        String screen = Phone.screen(second.get());
        // The sliders show volume 35 of 100 and gain 3 of 12 dB.
        assertTrue(screen, screen.contains("[滑块 音量 35/100]"));
        assertTrue(screen, screen.contains("[滑块 增益 dB 3/12]"));
        second.pause().stop().destroy();
    }
}
