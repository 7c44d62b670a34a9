/*
 * Drives Android playback and capture for a remote audio link. Public calls record the wanted
 * token and speaker/microphone flags under the object lock, then queue a reconfigure on a single
 * control thread, which tears down the previous Session and builds a new one with audio focus,
 * communication mode, routing, an AudioTrack and an AudioRecord. Each Session runs one playback
 * thread that drains the queue filled by offer, and one capture thread that hands encoded packets
 * to the Listener. Every worker loop keeps checking live(), so a newer configure, a focus loss, a
 * device error or close makes older sessions stop themselves.
 */
package com.calvanex.display;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.pm.PackageManager;
import android.media.AudioAttributes;
import android.media.AudioDeviceInfo;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.AudioTrack;
import android.media.MediaRecorder;
import android.media.audiofx.AcousticEchoCanceler;
import android.media.audiofx.NoiseSuppressor;
import android.os.Build;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicLong;

public final class AndroidAudioEngine implements AutoCloseable {
    /**
     * Callbacks come from the control thread (state) and the capture thread (microphone), never
     * while the engine's lock is held; runtime exceptions they throw are swallowed.
     */
    public interface Listener {
        void state(long token, boolean speaker, boolean microphone, String status);
        void microphone(long token, byte[] packet);
    }

    private final Context applicationContext;
    private final AudioManager manager;
    private final Listener listener;
    /**
     * Single worker, so reconfigure, failure teardown, volume changes and the final stopSession
     * run one at a time in submission order; Session setup and teardown happen only here.
     */
    private final ExecutorService control =
            Executors.newSingleThreadExecutor(r -> new Thread(r, "audio-control"));
    /**
     * The gate holds the token, flags and a revision; live() and current() compare against it so
     * threads and tasks started under an older configuration find they are stale.
     */
    private final LegacyAudioWire.IntentGate gate = new LegacyAudioWire.IntentGate();
    private final LegacyAudioWire.Queue queue = new LegacyAudioWire.Queue();
    /**
     * These counters only feed diagnosticsString and are never reset.
     */
    private final AtomicLong receivedPCMBytes = new AtomicLong();
    private final AtomicLong playedPCMBytes = new AtomicLong();
    private final AtomicLong micPackets = new AtomicLong();

    private volatile boolean closed;
    /**
     * Desired configuration, written under the lock by configureInternal and close and read
     * without it by worker threads, hence volatile.
     */
    private volatile long token;
    private volatile boolean wantSpeaker;
    private volatile boolean wantMic;
    /**
     * Set once the track or recorder is started and cleared by stopSession; report snapshots them
     * for the listener.
     */
    private volatile boolean speakerActive;
    private volatile boolean micActive;
    private volatile int volume = 100;
    /**
     * Decibel gain applied in place to each decoded chunk before it is written; the setter stores
     * it through PlaybackGain.normalizeDb.
     */
    private volatile int playbackGainDb = 6;
    private volatile double recentMicPeak;
    private volatile String status = "音频已关闭";
    /**
     * The Session being built or running; only the control thread replaces it, and live() compares
     * by identity so a thread holding an older Session stops.
     */
    private volatile Session session;

    public AndroidAudioEngine(Context context, Listener listener) {
        // Only the application context is kept; it serves the AudioManager lookup and the
        // RECORD_AUDIO check in createRecord.
        applicationContext = context.getApplicationContext();
        manager = (AudioManager) applicationContext.getSystemService(Context.AUDIO_SERVICE);
        this.listener = listener;
    }

    public void configure(long enabledToken, boolean speakerEnabled, boolean microphoneEnabled) {
        configureInternal(enabledToken, speakerEnabled, microphoneEnabled, "音频已关闭");
    }

    /**
     * Runs under the lock so the desired fields, the gate and the old session's alive flag change
     * together; the old session is only flagged here, and its devices are released later by
     * stopSession on the control thread. Clearing the queue keeps packets for the old
     * configuration from being played. The revision is read after gate.configure, so the queued
     * task carries the revision belonging to this call.
     */
    private synchronized void configureInternal(long enabledToken, boolean speakerEnabled,
                                                boolean microphoneEnabled, String message) {
        if (closed) return;
        token = enabledToken;
        gate.configure(enabledToken, speakerEnabled, microphoneEnabled);
        wantSpeaker = speakerEnabled;
        wantMic = microphoneEnabled;
        queue.clear();
        Session old = session;
        if (old != null) old.alive = false;
        long revision = gate.revision();
        control.execute(() -> reconfigure(enabledToken, speakerEnabled, microphoneEnabled,
                revision, message));
    }

    /**
     * A queued reconfigure counts only while nothing has changed since it was scheduled: e.g.
     * configure(7, true, false) quickly followed by configure(7, true, true) leaves the first
     * task's wantMic check false, so it returns without starting anything.
     */
    private boolean current(long enabledToken, boolean speakerEnabled,
                            boolean microphoneEnabled, long revision) {
        return !closed && token == enabledToken && wantSpeaker == speakerEnabled
                && wantMic == microphoneEnabled && gate.revision() == revision;
    }

    private void reconfigure(long enabledToken, boolean speakerEnabled,
                             boolean microphoneEnabled, long revision, String message) {
        // Every reconfigure first tears down whatever session exists, even a stale one, so
        // sessions never overlap on the devices.
        stopSession();
        if (!current(enabledToken, speakerEnabled, microphoneEnabled, revision)) return;
        // Both services off needs no devices; the caller's message (the default one, or the
        // focus-loss text from focusChanged) becomes the status.
        if (!speakerEnabled && !microphoneEnabled) {
            report(enabledToken, message);
            return;
        }
        Session next = new Session(enabledToken, revision);
        session = next;
        try {
            // Marked before the request so stopSession abandons focus even if the request throws
            // or is denied, and so focusChanged accepts callbacks for this session.
            next.focusAttempted = true;
            if (manager.requestAudioFocus(next.focusListener,
                    AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN_TRANSIENT) != AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
                stopSession();
                if (current(enabledToken, speakerEnabled, microphoneEnabled, revision)) {
                    report(enabledToken, "音频焦点不可用，音频已暂停，请重新开启");
                }
                return;
            }
            // A focus callback or a newer configure may have arrived during the focus request;
            // checking here avoids changing the audio mode for a session that is already replaced.
            if (!live(next) || !current(enabledToken, speakerEnabled, microphoneEnabled, revision)) {
                stopSession();
                return;
            }
            if (microphoneEnabled) {
                // The prior mode is saved, and ownsMode is set only when this code switched it, so
                // stopSession restores the mode only in that case.
                next.previousMode = manager.getMode();
                if (next.previousMode != AudioManager.MODE_IN_COMMUNICATION) {
                    manager.setMode(AudioManager.MODE_IN_COMMUNICATION);
                    next.ownsMode = true;
                }
                route(next);
            }
            // The track starts before the recorder; when the microphone is also on, the track
            // takes voice-communication usage and speech content type instead of media and music.
            if (speakerEnabled) startSpeaker(next, microphoneEnabled);
            if (microphoneEnabled) startMicrophone(next);
            // Setup takes time on this thread; if configure ran meanwhile, the just-started
            // devices are released and the newer task, already queued, does the work.
            if (!current(enabledToken, speakerEnabled, microphoneEnabled, revision)) {
                stopSession();
                return;
            }
            report(enabledToken, "音频已开启");
        } catch (Exception ex) {
            stopSession();
            if (current(enabledToken, speakerEnabled, microphoneEnabled, revision)) {
                report(enabledToken, "音频设备不可用，请检查权限和设备占用");
            }
        }
    }

    /**
     * Negative changes are losses; gains and zero are ignored. A loss keeps the token but turns
     * both services off through the normal configure path, so audio must be enabled again.
     * focusAttempted and live filter out callbacks from sessions already replaced.
     */
    private synchronized void focusChanged(Session current, int change) {
        if (change >= 0 || !current.focusAttempted || !live(current)) return;
        configureInternal(current.token, false, false,
                "音频焦点已丢失，音频已暂停，请重新开启");
    }

    /**
     * Forces the built-in speaker only when no headset, Bluetooth, USB or hearing-aid output is
     * present; with any such output the system routing is left as it is.
     */
    private void route(Session current) {
        AudioDeviceInfo[] outputs = manager.getDevices(AudioManager.GET_DEVICES_OUTPUTS);
        boolean external = false;
        for (AudioDeviceInfo output : outputs) {
            int type = output.getType();
            external |= type == AudioDeviceInfo.TYPE_WIRED_HEADSET
                    || type == AudioDeviceInfo.TYPE_WIRED_HEADPHONES
                    || type == AudioDeviceInfo.TYPE_BLUETOOTH_SCO
                    || type == AudioDeviceInfo.TYPE_BLUETOOTH_A2DP
                    || type == AudioDeviceInfo.TYPE_BLE_HEADSET
                    || type == AudioDeviceInfo.TYPE_BLE_SPEAKER
                    || type == AudioDeviceInfo.TYPE_BLE_BROADCAST
                    || type == AudioDeviceInfo.TYPE_USB_HEADSET
                    || type == AudioDeviceInfo.TYPE_USB_DEVICE
                    || type == AudioDeviceInfo.TYPE_HEARING_AID;
        }
        if (external) return;
        // From API 31 the communication-device API is used: the previous device is saved before
        // switching, and ownedDevice is set only if the switch succeeded, which stopSession checks
        // before restoring. With no built-in speaker listed nothing changes.
        if (Build.VERSION.SDK_INT >= 31) {
            for (AudioDeviceInfo device : manager.getAvailableCommunicationDevices()) {
                if (device.getType() != AudioDeviceInfo.TYPE_BUILTIN_SPEAKER) continue;
                current.previousDevice = manager.getCommunicationDevice();
                if (manager.setCommunicationDevice(device)) current.ownedDevice = device;
                return;
            }
        } else {
            // Older releases use the speakerphone flag, keeping its prior value and taking
            // ownership only when this code turned it on.
            current.previousSpeaker = manager.isSpeakerphoneOn();
            if (!current.previousSpeaker) {
                manager.setSpeakerphoneOn(true);
                current.ownsSpeaker = true;
            }
        }
    }

    private void startSpeaker(Session current, boolean communication) {
        // The buffer is at least 1920 bytes (960 16-bit mono samples); a non-positive minimum
        // means the format is unsupported and aborts setup through reconfigure's catch.
        int min = AudioTrack.getMinBufferSize(LegacyAudioWire.RATE, AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT);
        if (min <= 0) throw new IllegalStateException("track");
        current.track = new AudioTrack.Builder()
                .setAudioAttributes(new AudioAttributes.Builder()
                        .setUsage(communication ? AudioAttributes.USAGE_VOICE_COMMUNICATION
                                : AudioAttributes.USAGE_MEDIA)
                        .setContentType(communication ? AudioAttributes.CONTENT_TYPE_SPEECH
                                : AudioAttributes.CONTENT_TYPE_MUSIC)
                        .build())
                .setAudioFormat(new AudioFormat.Builder()
                        .setSampleRate(LegacyAudioWire.RATE)
                        .setChannelMask(AudioFormat.CHANNEL_OUT_MONO)
                        .setEncoding(AudioFormat.ENCODING_PCM_16BIT)
                        .build())
                .setBufferSizeInBytes(Math.max(min, 1920))
                .setTransferMode(AudioTrack.MODE_STREAM)
                .build();
        if (current.track.getState() != AudioTrack.STATE_INITIALIZED) throw new IllegalStateException("track");
        // volume is 0..100, so 75 becomes a track volume of 0.75f.
        current.track.setVolume(volume / 100f);
        current.track.play();
        speakerActive = true;
        // Playback thread: exits when the session is no longer live or the speaker is unwanted.
        // Chunks are written non-blocking, sleeping 3 ms whenever the track buffer is full (write
        // returns 0); a negative result is a device error and goes to failed.
        new Thread(() -> {
            try {
                while (live(current) && wantSpeaker) {
                    byte[] pcm = queue.poll();
                    // A null chunk is skipped and the loop tests live and wantSpeaker again.
                    if (pcm == null) continue;
                    PlaybackGain.applyInPlace(pcm, playbackGainDb);
                    int offset = 0;
                    while (offset < pcm.length && live(current)) {
                        int written = current.track.write(pcm, offset, pcm.length - offset,
                                AudioTrack.WRITE_NON_BLOCKING);
                        if (written < 0) throw new IllegalStateException("write");
                        if (written == 0) {
                            Thread.sleep(3);
                            continue;
                        }
                        offset += written;
                        // Counts only the bytes the track accepted.
                        playedPCMBytes.addAndGet(written);
                    }
                }
            } catch (Exception ex) {
                failed(current);
            }
        }, "audio-speaker").start();
    }

    private void startMicrophone(Session current) {
        // Tries the wire rate first and falls back to 48 kHz capture, which the capture loop
        // downsamples before encoding.
        current.rate = LegacyAudioWire.RATE;
        current.record = createRecord(current.rate);
        if (current.record == null) {
            current.rate = 48_000;
            current.record = createRecord(current.rate);
        }
        if (current.record == null) throw new IllegalStateException("record");
        int audioSession = current.record.getAudioSessionId();
        try {
            // Echo cancellation and noise suppression are best effort: if either cannot be created
            // or enabled, capture continues without it.
            if (AcousticEchoCanceler.isAvailable()) {
                current.aec = AcousticEchoCanceler.create(audioSession);
                if (current.aec != null) current.aec.setEnabled(true);
            }
        } catch (Exception ignored) {}
        try {
            if (NoiseSuppressor.isAvailable()) {
                current.ns = NoiseSuppressor.create(audioSession);
                if (current.ns != null) current.ns.setEnabled(true);
            }
        } catch (Exception ignored) {}
        current.record.startRecording();
        // A recorder that does not reach RECORDSTATE_RECORDING aborts setup through reconfigure's
        // catch.
        if (current.record.getRecordingState() != AudioRecord.RECORDSTATE_RECORDING) {
            throw new IllegalStateException("record");
        }
        micActive = true;
        new Thread(() -> {
            try {
                // At 48 kHz the frame is 1920 bytes, that is 960 samples or 20 ms; at the wire
                // rate it is LegacyAudioWire.PCM_BYTES.
                byte[] capture = new byte[current.rate == LegacyAudioWire.RATE ? LegacyAudioWire.PCM_BYTES : 1920];
                while (live(current) && wantMic) {
                    int filled = 0;
                    // Reads may return fewer bytes than asked, so the frame is filled in pieces;
                    // if the session dies first, the frame stays partial and the check below ends
                    // the loop.
                    while (filled < capture.length && live(current) && wantMic) {
                        int read = current.record.read(capture, filled, capture.length - filled, AudioRecord.READ_BLOCKING);
                        if (read < 0) throw new IllegalStateException("read");
                        if (read == 0) continue;
                        filled += read;
                    }
                    if (filled != capture.length) break;
                    byte[] mono = current.rate == LegacyAudioWire.RATE ? capture
                            : LegacyAudioWire.downsample48k(capture);
                    int peak = 0;
                    for (int offset = 0; offset < mono.length; offset += 2) {
                        // Little-endian 16-bit: the low byte is masked and the high byte shifted
                        // with its sign. E.g. bytes 0x00, 0x80 give -32768, whose absolute value
                        // 32768 makes recentMicPeak 1.0.
                        int sample = (short) ((mono[offset] & 0xFF) | (mono[offset + 1] << 8));
                        peak = Math.max(peak, Math.abs(sample));
                    }
                    recentMicPeak = peak / 32768.0;
                    emitMicrophone(current, LegacyAudioWire.encodeMicrophone(mono));
                }
            } catch (Exception ex) {
                failed(current);
            }
        }, "audio-microphone").start();
    }

    /**
     * The check runs under the lock so it sees the same state that configureInternal and close
     * update; the listener is called outside it and its runtime exceptions are ignored, so a
     * throwing listener does not end capture.
     */
    private void emitMicrophone(Session current, byte[] packet) {
        boolean accepted;
        synchronized (this) {
            accepted = live(current) && wantMic;
        }
        if (!accepted) return;
        try {
            micPackets.incrementAndGet();
            listener.microphone(current.token, packet);
        } catch (RuntimeException ignored) {}
    }

    @SuppressLint("MissingPermission")
    private AudioRecord createRecord(int sampleRate) {
        // Returns null rather than throwing when permission is missing, the format is unsupported,
        // construction throws or the recorder fails to initialize; startMicrophone then tries the
        // fallback rate.
        if (applicationContext.checkSelfPermission(Manifest.permission.RECORD_AUDIO)
                != PackageManager.PERMISSION_GRANTED) return null;
        AudioRecord created = null;
        try {
            int min = AudioRecord.getMinBufferSize(sampleRate, AudioFormat.CHANNEL_IN_MONO,
                    AudioFormat.ENCODING_PCM_16BIT);
            if (min <= 0) return null;
            created = new AudioRecord(MediaRecorder.AudioSource.VOICE_COMMUNICATION,
                    sampleRate, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT,
                    Math.max(min, (sampleRate / 25) * 2));
            if (created.getState() == AudioRecord.STATE_INITIALIZED) return created;
        } catch (Exception ignored) {}
        // A recorder that was built but did not initialize is released here.
        if (created != null) created.release();
        return null;
    }

    /**
     * A session is live only while the engine is open, its alive flag is set, it is still the
     * installed session, the token is unchanged and the gate still matches its token and revision;
     * every worker loop and callback relies on this.
     */
    private boolean live(Session current) {
        return !closed && current.alive && session == current && token == current.token
                && gate.matches(current.token, current.revision);
    }

    /**
     * Called from worker threads on a device error. Teardown goes to the control thread, and live
     * is checked again there because a reconfigure may have replaced the session while the task
     * waited; if playback and capture both fail, the second task finds the session gone and does
     * nothing.
     */
    private synchronized void failed(Session current) {
        if (!live(current)) return;
        control.execute(() -> {
            if (live(current)) {
                stopSession();
                report(current.token, "音频设备已停止，请重新开启");
            }
        });
    }

    /**
     * Accepts remote audio only for the current token while the speaker is wanted; packets that
     * decode to null are dropped. Holding the lock orders this against configureInternal, so a
     * packet cannot pass the token check and then land after that call cleared the queue.
     */
    public synchronized void offer(long enabledToken, byte[] packet) {
        if (closed || token != enabledToken || !wantSpeaker) return;
        byte[] pcm = LegacyAudioWire.decode(packet, 1);
        if (pcm == null) return;
        receivedPCMBytes.addAndGet(pcm.length);
        queue.offer(pcm);
    }

    public void setPlaybackGainDb(int value) {
        playbackGainDb = PlaybackGain.normalizeDb(value);
    }

    /**
     * Clamps to 0..100, e.g. 150 becomes 100 and -5 becomes 0; the track is updated on the control
     * thread so it never overlaps with stopSession releasing that track.
     */
    public synchronized void setVolumePercent(int value) {
        if (closed) return;
        volume = Math.max(0, Math.min(100, value));
        control.execute(() -> {
            Session current = session;
            if (current == null || current.track == null) return;
            try { current.track.setVolume(volume / 100f); } catch (Exception ignored) {}
        });
    }

    /**
     * Reads each field separately without the lock, so the values may come from slightly different
     * moments.
     */
    public String diagnosticsString() {
        return "playbackGainDb=" + playbackGainDb
                + ", receivedPCMBytes=" + receivedPCMBytes.get()
                + ", playedPCMBytes=" + playedPCMBytes.get()
                + ", micPackets=" + micPackets.get()
                + ", recentMicPeak=" + recentMicPeak
                + ", speaker=" + speakerActive
                + ", microphone=" + micActive
                + ", queuedBytes=" + queue.bytes()
                + ", droppedPackets=" + queue.dropped()
                + ", " + status;
    }

    /**
     * The status is stored even when the token has changed, but the listener is notified only for
     * the current token; the active flags are captured under the lock together with the status.
     */
    private void report(long enabledToken, String message) {
        boolean notify;
        boolean eventSpeaker;
        boolean eventMicrophone;
        synchronized (this) {
            status = message;
            notify = !closed && token == enabledToken;
            eventSpeaker = speakerActive;
            eventMicrophone = micActive;
        }
        if (notify) {
            try { listener.state(enabledToken, eventSpeaker, eventMicrophone, message); }
            catch (RuntimeException ignored) {}
        }
    }

    /**
     * Runs only on the control thread. Engine-wide flags and the queue are cleared first, then the
     * session's devices are released step by step, each failure ignored so later steps still run.
     * Routing and mode are restored only if they still hold what this session set, so values
     * changed elsewhere meanwhile are left alone.
     */
    private void stopSession() {
        Session current = session;
        session = null;
        speakerActive = false;
        micActive = false;
        queue.clear();
        if (current == null) return;
        current.alive = false;
        if (current.record != null) {
            try { current.record.stop(); } catch (Exception ignored) {}
            try { current.record.release(); } catch (Exception ignored) {}
        }
        if (current.track != null) {
            try { current.track.pause(); current.track.flush(); current.track.release(); } catch (Exception ignored) {}
        }
        if (current.aec != null) try { current.aec.release(); } catch (Exception ignored) {}
        if (current.ns != null) try { current.ns.release(); } catch (Exception ignored) {}
        try {
            if (Build.VERSION.SDK_INT >= 31 && current.ownedDevice != null) {
                AudioDeviceInfo active = manager.getCommunicationDevice();
                if (active != null && active.getId() == current.ownedDevice.getId()) {
                    if (current.previousDevice != null) manager.setCommunicationDevice(current.previousDevice);
                    else manager.clearCommunicationDevice();
                }
            }
            if (current.ownsSpeaker && manager.isSpeakerphoneOn()) manager.setSpeakerphoneOn(current.previousSpeaker);
            if (current.ownsMode && manager.getMode() == AudioManager.MODE_IN_COMMUNICATION) {
                manager.setMode(current.previousMode);
            }
            // Focus is abandoned whenever it was requested, whether or not it was granted.
            if (current.focusAttempted) manager.abandonAudioFocus(current.focusListener);
        } catch (Exception ignored) {}
    }

    @Override
    public synchronized void close() {
        // Repeated calls do nothing. Everything that workers and queued tasks check is turned off
        // under the lock; the release is queued last, and shutdown still runs already queued
        // tasks, while earlier reconfigure tasks see closed and build nothing.
        if (closed) return;
        closed = true;
        gate.configure(token, false, false);
        wantMic = false;
        wantSpeaker = false;
        Session current = session;
        if (current != null) current.alive = false;
        queue.clear();
        control.execute(this::stopSession);
        control.shutdown();
    }

    /**
     * Per-configuration devices plus what was changed on the AudioManager so teardown can undo it.
     * alive and focusAttempted are volatile because worker threads and focus callbacks read them.
     */
    private final class Session {
        final long token;
        final long revision;
        final AudioManager.OnAudioFocusChangeListener focusListener;
        volatile boolean alive = true;
        volatile boolean focusAttempted;
        AudioTrack track;
        AudioRecord record;
        AcousticEchoCanceler aec;
        NoiseSuppressor ns;
        AudioDeviceInfo ownedDevice;
        AudioDeviceInfo previousDevice;
        boolean ownsSpeaker;
        boolean previousSpeaker;
        boolean ownsMode;
        int previousMode;
        int rate;

        Session(long token, long revision) {
            this.token = token;
            this.revision = revision;
            // The listener is bound to this Session so each focus callback can be matched to the
            // session that asked for focus.
            this.focusListener = change -> focusChanged(this, change);
        }
    }
}
