/*
 * Runs the phone side of a screen-receiving session: it accepts authenticated computers on a fixed
 * TCP port advertised over DNS-SD, or dials a remote transport for a remembered computer, and
 * keeps at most one adopted Link in peer. A per-link reader thread routes each incoming frame to
 * control handling, the audio engine or the video pump, and outgoing JSON goes through a send pump
 * keyed by sendGeneration. Counters such as epoch, callbackVersion, mediaSession, sendGeneration
 * and relayIntent are bumped on each state change, so delayed main-thread callbacks and worker
 * threads notice they are stale and do nothing. start needs a ConnectionIntent, which decides
 * which computer may be adopted; stop, pauseForBackground and resumeForeground tear down or keep
 * the link. reconcileAudio keeps the two audio policy objects in step with the engine and the
 * host.
 */
package com.calvanex.display;

import android.Manifest;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.LinkAddress;
import android.net.LinkProperties;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.nsd.NsdManager;
import android.net.nsd.NsdServiceInfo;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.text.TextUtils;
import android.view.Surface;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.UUID;

import org.json.JSONObject;

public final class ReceiverServer implements AutoCloseable {
    /**
     * Used for both the ServerSocket bind and the port published in the DNS-SD registration, so
     * both must change together.
     */
    private static final int CONTROL_PORT = 9000;
    /**
     * Outgoing JSON longer than this many UTF-8 bytes (32,768) makes send close the whole link
     * instead of queuing a truncated frame.
     */
    private static final int MAX_FRAME = 32 * 1024;
    /**
     * Incoming control JSON above 262,144 bytes is skipped without parsing; the frame still counts
     * as activity for the heartbeat timer.
     */
    private static final int MAX_CONTROL_JSON = 256 * 1024;
    /**
     * Decoder failures are counted per window: if more than 10 s have passed since the window
     * opened, the next failure opens a new window and restarts the count.
     */
    private static final long DECODER_FAILURE_WINDOW_MILLIS = 10_000;
    /**
     * The eighth failure inside one window closes the link; for example, eight failures 1 s apart
     * close it, while failures 11 s apart never pass one.
     */
    private static final int MAX_DECODER_FAILURES = 8;
    /**
     * Read timeouts (1 s on LAN sockets, 2 s on remote transports) are retried until this long
     * passes with no frame at all; then the session ends as a heartbeat failure.
     */
    private static final long FRAME_TIMEOUT_MILLIS = 20_000;
    /**
     * Limits how often a LAN host's last-successful-use record is refreshed while video frames
     * flow: at most once per minute.
     */
    private static final long LAN_ACTIVITY_TOUCH_MILLIS = 60_000L;
    /**
     * How long a connected link is kept open after the app goes to the background before the
     * deadline calls stop.
     */
    private static final long BACKGROUND_GRACE_MILLIS = 60_000L;

    /**
     * Every post, postDelayed and listener callback in this class runs on the main looper through
     * this handler.
     */
    private final Handler main = new Handler(Looper.getMainLooper());
    private final Context context;
    private final Listener listener;
    private final AndroidAudioEngine audio;
    private final SharedPreferences prefs;
    /**
     * Stable receiver identity taken from the "id" preference; the constructor generates and saves
     * a random UUID the first time.
     */
    private final String id;
    private final String name;
    private final AudioSessionPolicy audioPolicy = new AudioSessionPolicy();
    private final ExclusivePlaybackPolicy exclusivePlayback = new ExclusivePlaybackPolicy();
    /**
     * The pump hands each queued item back to writeItem for the real write and reports write
     * errors to writeFailure.
     */
    private final WireSendPump writes = new WireSendPump(this::writeItem, this::writeFailure);
    private final VideoDecoder decoder;
    private final VideoPump video;
    /**
     * Published by serve under the lock once bound; stop closes it, which is what breaks a blocked
     * accept.
     */
    private volatile ServerSocket server;
    /** The thread of the newest listener; the next one binds only after it has left accept. */
    private Thread serving;
    private volatile boolean running;
    /**
     * Bumped by start and stop; listener loops, relay attempts, posted callbacks and reader
     * threads capture it and give up once it no longer matches.
     */
    private volatile long epoch;
    /**
     * Token for scheduled relay attempts; adopt, stop and pauseForBackground bump it so a delayed
     * attempt that is already posted finds a mismatch and returns.
     */
    private long relayIntent;
    /**
     * Consecutive failed relay attempts, capped at 5, which sets the back-off delay in
     * connectRelay; reset by start and by a verified remote featureAccess.
     */
    private int relayFailures;
    private int decoderFailures;
    private long decoderFailureWindow;
    /**
     * The single adopted link; null while nothing is connected. Most checks compare a captured
     * link against it by identity.
     */
    private volatile Link peer;
    /**
     * Bumped whenever media starts or stops; the video pump session, first-frame gate and decoder
     * callbacks are all keyed by this value.
     */
    private volatile long mediaSession;
    /**
     * Becomes true only when the first decoded frame of the current media session is accepted;
     * control input and side tools stay off until then.
     */
    private volatile boolean presentationReady;
    /**
     * Set once mouse input has been sent; if the host later withdraws the matching capability, the
     * link is closed instead of left half-usable.
     */
    private volatile boolean pointerUsed;
    private volatile boolean outputReady;
    private long pointerSequence;
    private NsdManager nsd;
    private NsdManager.RegistrationListener registration;
    /**
     * Tags every queued send; bumping it (reset, drop, stop, session end) makes writeItem and
     * writeFailure ignore items and failures from an older generation.
     */
    private volatile long sendGeneration;
    private String hostDisplayMode = "";
    private volatile boolean sideTools;
    private volatile boolean macMouseCompat;
    private volatile boolean closed;
    private volatile boolean background;
    private final BackgroundGrace backgroundGrace = new BackgroundGrace();
    /**
     * post snapshots this value and drops its action if it changed before the action ran, so
     * background, resume, adopt and stop all cancel queued UI callbacks.
     */
    private volatile long callbackVersion;
    private boolean bringWindowCapability;
    /**
     * Posted delayed on the main handler while backgrounded; removed on resume or stop.
     */
    private Runnable backgroundDeadline;
    /**
     * Snapshot taken on background entry; resumeForeground reuses the link only if peer is still
     * this exact object and the selection, intent generation and active network are unchanged.
     */
    private Link backgroundPeer;
    private String backgroundSelection;
    private boolean backgroundRemote;
    private long backgroundIntent;
    private Network backgroundNetwork;
    private final RemoteHostStore hosts;
    private final LANHostStore lanHosts;
    private final LANPreferencePolicy lanPreference = new LANPreferencePolicy();
    /**
     * LAN socket being authenticated; only one at a time is allowed, and stop and background close
     * it to abort the handshake.
     */
    private Socket pendingLAN;
    /**
     * Remote transport being set up, registered through the connect callback so stop or background
     * can close it mid-handshake.
     */
    private Socket pendingRelay;
    /**
     * True while a connectRelay worker runs; scheduleRelay refuses to start a second attempt.
     */
    private boolean relayConnecting;
    /**
     * Active remote pairing exchange; pairingLink and pairingRoom record which link and room it
     * belongs to so replies can be matched.
     */
    private RemotePairingAttempt pairing;
    private Link pairingLink;
    /**
     * The link pairing was last started on; beginPairing tries at most once per link unless this
     * is cleared.
     */
    private Link pairingTried;
    private String pairingRoom;
    private volatile boolean remoteEnabled;
    private String wakeStatus = "尚未请求局域网唤醒";
    private String remoteStatus = "在电脑旁连接一次，即可准备跨网";
    /**
     * Incremented for each new ConnectionIntent so older wake workers and background snapshots can
     * tell their intent has been replaced.
     */
    private long intentGeneration;
    private ConnectionIntent connectionIntent;
    /**
     * Ensures hello is sent before video starts; keyframe requests and audio requests to the host
     * wait until it allows them.
     */
    private final InitialHelloGate initialHello = new InitialHelloGate();
    private final FirstFrameGate firstFrame = new FirstFrameGate();
    /**
     * Non-zero after a foreground resume until the host echoes a pong carrying this value;
     * meanwhile audio, video and most control messages are dropped.
     */
    private volatile long resumeBarrier;
    private volatile long mediaStartedAt;
    /**
     * Text of the last session-ending error, shown by connectionDiagnostics.
     */
    private volatile String lastTransportFailure = "尚无异常断线记录";
    private long lanActivityTouch;
    private int audioVolume;
    private int audioGainDb;
    /**
     * Last speaker, microphone and generation pushed to the audio engine; the generation starts at
     * -1 so the first reconcile always configures the engine.
     */
    private boolean appliedAudioSpeaker;
    private boolean appliedAudioMicrophone;
    private long appliedAudioGeneration = -1;

    /**
     * Panel defaults sent in hello until setPanel reports real values.
     */
    private int panelWidth = 1280;
    private int panelHeight = 720;
    private float density = 1;
    /**
     * Set from the host's legacyInput message; canControl requires it.
     */
    private volatile boolean input;
    /**
     * Set from legacyPointerSupport; chooses native pointer messages over the touch-based mouse
     * fallback.
     */
    private volatile boolean nativePointer;

    public ReceiverServer(Context context, Listener listener) {
        // Keeps the application context so the receiver does not hold on to the caller's context.
        this.context = context.getApplicationContext();
        this.listener = listener;
        prefs = this.context.getSharedPreferences("receiver", Context.MODE_PRIVATE);
        String savedId = prefs.getString("id", null);
        if (savedId == null) {
            savedId = UUID.randomUUID().toString();
            prefs.edit().putString("id", savedId).apply();
        }
        id = savedId;
        name = "Android " + Build.MODEL;
        // A store that fails to load is left null; every remote feature then checks for null and
        // the LAN path keeps working.
        RemoteHostStore loadedHosts;
        try {
            loadedHosts = new RemoteHostStore(this.context);
        } catch (Exception e) {
            loadedHosts = null;
            remoteStatus = "电脑列表无法读取；局域网接收仍可使用";
        }
        hosts = loadedHosts;
        LANHostStore loadedLANHosts;
        try {
            loadedLANHosts = new LANHostStore(this.context);
        } catch (Exception e) {
            loadedLANHosts = null;
        }
        lanHosts = loadedLANHosts;
        remoteEnabled = false;
        // Saved volume is clamped to 0..100, defaulting to 100; for example a stored 140 becomes
        // 100.
        audioVolume = Math.max(0, Math.min(100, prefs.getInt("audio.volume", 100)));
        // Gain defaults to 6 dB and goes through PlaybackGain.normalizeDb before use.
        audioGainDb = PlaybackGain.normalizeDb(prefs.getInt("audio.gainDb", 6));
        audio = new AndroidAudioEngine(
                this.context,
                new AndroidAudioEngine.Listener() {
                    @Override public void state(long generation, boolean speaker, boolean microphone, String message) {
                        audioNativeState(generation, speaker, microphone, message);
                    }

                    @Override public void microphone(long generation, byte[] encoded) {
                        audioMicrophone(generation, encoded);
                    }
                }
        );
        // The engine gets the saved volume and gain before any session configures it.
        audio.setVolumePercent(audioVolume);
        audio.setPlaybackGainDb(audioGainDb);
        // Decoder events are forwarded to firstDisplayed and videoSize, which re-check the media
        // session before they act.
        decoder = new VideoDecoder(new VideoDecoder.Listener() {
            @Override
            public void displayed(long generation) {
                firstDisplayed(generation);
            }

            @Override
            public void size(int width, int height) {
                videoSize(width, height);
            }
        });
        video = new VideoPump(decoder, new VideoPump.Listener() {
            @Override public void onSyncNeeded(long sessionId) {
                // The pump asks for a keyframe only while its session is still the current media
                // session.
                if (mediaCurrent(sessionId)) requestKeyframe();
            }

            @Override public void onFailure(long sessionId, String message) {
                decoderFailure(sessionId, message);
            }

            @Override public void onMetrics(long sessionId, String text) {
                if (mediaCurrent(sessionId)) {
                    // Metrics are logged together with send-queue depth and audio diagnostics, and
                    // only for the current session.
                    WireSendPump.Metrics send = writes.metrics();
                    android.util.Log.i("XHDisplay", "Video " + text
                            + " sendDepth=" + send.depth
                            + " sendMaxQueueMs=" + send.maxQueueDelayMs
                            + " coalesced=" + send.coalesced
                            + " audio={" + audio.diagnosticsString() + "}");
                }
            }
        });
    }

    public synchronized String wakeStatus() { return wakeStatus; }

    /**
     * Runs the action on the main thread only if, at that time, the app is not backgrounded, epoch
     * still equals sessionId and no callbackVersion bump has happened since queuing.
     */
    private void post(long sessionId, Runnable action) {
        final long version = callbackVersion;
        main.post(() -> { if (!background && epoch == sessionId && callbackVersion == version) action.run(); });
    }

    private void status(long sessionId, String value) { post(sessionId, () -> listener.onStatus(value)); }

    /**
     * Uses whatever epoch is current, so the notification survives unless a later state change
     * bumps epoch or callbackVersion.
     */
    private void remoteChanged() { post(epoch, listener::onRemoteStateChanged); }

    /**
     * Daemon threads so a stuck handshake or wake send never keeps the process alive.
     */
    private static void worker(String name, Runnable task) {
        Thread thread = new Thread(task, name);
        thread.setDaemon(true);
        thread.start();
    }

    public synchronized void start() {
        // Does nothing without a chosen computer; also a no-op when already running, closed or
        // backgrounded.
        if (running || closed || background || connectionIntent == null) return;
        running = true;
        // The new epoch is captured by the listener thread and the relay schedule, so anything
        // from an earlier run stops matching.
        long sessionId = ++epoch;
        relayFailures = 0;
        post(sessionId, () -> {
            listener.onConnected(false);
            listener.onCapabilities(false, false);
        });
        // Passing the old listener thread lets serve join it first, since the port is held until
        // that thread leaves accept.
        Thread previous = serving;
        Thread thread = new Thread(() -> serve(sessionId, previous), "android-receiver");
        serving = thread;
        thread.setDaemon(true);
        thread.start();
        // Gives the LAN listener 2 s head start before a remote attempt, which scheduleRelay skips
        // when the intent does not permit relay.
        scheduleRelay(sessionId, 2_000);
    }

    public synchronized void pauseForBackground() {
        if (background) return;
        lanPreference.clear();
        // Release messages are queued before background is set; while backgrounded writeItem only
        // lets through touch cancels, pointer cancels and requests turning speaker, microphone or
        // exclusive speaker off.
        if (running && peer != null) {
            // A fresh send generation drops anything still queued so the release messages go out
            // without older input in front of them.
            writes.reset(++sendGeneration, peer);
            audioPolicy.pause();
            exclusivePlayback.pause();
            reconcileAudio();
            send(obj("type", "touch", "phase", "cancelled", "x", 0, "y", 0));
            if (nativePointer) send(obj("type", "legacyPointer", "phase", "cancel", "x", 0, "y", 0, "s", ++pointerSequence));
        }
        // Stops a remote transport from switching paths while the app is not in the foreground;
        // the pong barrier on resume re-enables it.
        if (peer != null && peer.remote()) peer.relay.setUpgradeAllowed(false);
        background = true;
        presentationReady = false;
        resumeBarrier = 0;
        pointerUsed = false;
        // Invalidates queued UI callbacks and any delayed relay attempt.
        ++callbackVersion;
        ++relayIntent;
        relayConnecting = false;
        closeSocket(pendingLAN);
        pendingLAN = null;
        closeSocket(pendingRelay);
        pendingRelay = null;
        if (pairing != null) {
            cancelPairing();
            pairingTried = null;
        }
        unadvertise();
        firstFrame.cancel();
        // Ends the video session and detaches the surface so no frame is decoded into a surface
        // the app may be about to lose.
        ++mediaSession;
        video.stopSession();
        decoder.setSurface(null);
        outputReady = false;
        // Only a live connection is kept; with no peer the receiver simply stops.
        if (running && peer != null) {
            backgroundPeer = peer;
            backgroundSelection = selectedHostId();
            backgroundRemote = remoteEnabled;
            backgroundIntent = connectionIntent.generation;
            backgroundNetwork = activeNetwork();
            // The grace object returns a cycle token; the deadline stops only if it is still
            // backgrounded and the grace for that same cycle has expired, so a resume and re-pause
            // in between does not trigger it early.
            long cycle = backgroundGrace.pause(SystemClock.elapsedRealtime());
            backgroundDeadline = () -> {
                synchronized (this) {
                    if (background && backgroundGrace.expired(cycle, SystemClock.elapsedRealtime())) {
                        android.util.Log.i("XHDisplay", "Background grace expired; same computer retained for foreground reconnect");
                        stop();
                    }
                }
            };
            main.postDelayed(backgroundDeadline, BACKGROUND_GRACE_MILLIS);
            android.util.Log.i("XHDisplay", "Background same-computer link retained for up to "
                    + BACKGROUND_GRACE_MILLIS + "ms");
            return;
        }
        stop();
    }

    /**
     * Returns null if the service is missing or throws, and a null snapshot can never satisfy the
     * network check in resumeForeground.
     */
    private Network activeNetwork() {
        try {
            ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            return manager == null ? null : manager.getActiveNetwork();
        } catch (RuntimeException ignored) {
            return null;
        }
    }

    public synchronized void resumeForeground() {
        if (closed) return;
        // Not backgrounded means this is a plain start request, subject to start's own guards.
        if (!background) {
            start();
            return;
        }
        // A LAN link counts as kept only if its socket is still open; a remote link only needs to
        // still be the peer object.
        boolean retained = running && peer != null && peer == backgroundPeer
                && (peer.remote() || !peer.socket.isClosed());
        // Any change of selected computer, remote toggle, intent generation or active network
        // since backgrounding forces a rebuild.
        boolean selectionStable = Objects.equals(backgroundSelection, selectedHostId())
                && backgroundRemote == remoteEnabled
                && connectionIntent != null
                && backgroundIntent == connectionIntent.generation
                && backgroundNetwork != null
                && backgroundNetwork.equals(activeNetwork());
        // BackgroundGrace makes the final call, also taking into account how long the app was
        // away.
        boolean resume = backgroundGrace.resume(SystemClock.elapsedRealtime(), retained, selectionStable);
        if (backgroundDeadline != null) {
            main.removeCallbacks(backgroundDeadline);
        }
        backgroundDeadline = null;
        background = false;
        ++callbackVersion;
        audioPolicy.foreground();
        // Rebuild path: the same selected computer is reconnected from scratch with a new epoch.
        if (!resume) {
            android.util.Log.i("XHDisplay", "Foreground rebuilding same selected computer");
            stop();
            start();
            return;
        }
        backgroundPeer = null;
        pointerUsed = false;
        presentationReady = false;
        // The new media session doubles as the resume barrier; the ping carries it and control
        // clears resumeBarrier only when a pong echoes exactly this value.
        long barrier = ++mediaSession;
        firstFrame.arm(barrier);
        mediaStartedAt = SystemClock.elapsedRealtime();
        resumeBarrier = barrier;
        send(obj("type", "ping", "t", barrier));
        video.startSession(barrier);
        // Re-registers the DNS-SD service that pauseForBackground removed.
        advertise(epoch);
        long sessionId = epoch;
        Link sessionPeer = peer;
        post(sessionId, () -> {
            listener.onConnected(true);
            listener.onCapabilities(false, false);
        });
        // Foreground reuse uses a 3 s final deadline instead of 8 s, since the host is already
        // streaming.
        watchFirstFrame(sessionId, sessionPeer, barrier, true);
        android.util.Log.i("XHDisplay", "Foreground reusing same-computer link; waiting for fresh frame barrier");
    }

    public synchronized void stop() {
        lanPreference.clear();
        // Audio is released and reconciled while running and the hello gate are still set, because
        // reconcileAudio only sends the release request to the host under those conditions.
        audioPolicy.disconnect();
        exclusivePlayback.disconnect();
        reconcileAudio();
        initialHello.reset();
        running = false;
        presentationReady = false;
        resumeBarrier = 0;
        backgroundPeer = null;
        // Cancelling the grace cycle makes any queued background deadline a no-op.
        backgroundGrace.cancel();
        if (backgroundDeadline != null) {
            main.removeCallbacks(backgroundDeadline);
        }
        backgroundDeadline = null;
        firstFrame.cancel();
        ++callbackVersion;
        // The new epoch makes serve's loop, relay workers, readSession and posted callbacks from
        // the previous run give up.
        long sessionId = ++epoch;
        ++relayIntent;
        relayConnecting = false;
        if (peer != null && peer.remote()) peer.relay.setUpgradeAllowed(false);
        if (peer != null) writes.drop(sendGeneration, peer);
        ++sendGeneration;
        ++mediaSession;
        video.stopSession();
        Link socket = peer;
        peer = null;
        // Closing the link ends its blocking read, and readSession then finds peer no longer
        // equals it and skips its own cleanup.
        if (socket != null) socket.close();
        closeSocket(pendingLAN);
        pendingLAN = null;
        closeSocket(pendingRelay);
        pendingRelay = null;
        // Closing the listening socket unblocks accept in serve so that thread can finish and
        // release the port.
        ServerSocket listening = server;
        server = null;
        if (listening != null) {
            try {
                listening.close();
            } catch (IOException ignored) {
            }
        }
        cancelPairing();
        pairingTried = null;
        macMouseCompat = false;
        nativePointer = false;
        sideTools = false;
        input = false;
        unadvertise();
        // Posted with the new epoch, so these final UI updates are not filtered out by the bump
        // above.
        post(sessionId, () -> {
            listener.onConnected(false);
            listener.onCapabilities(false, false);
            listener.onStatus("已停止");
        });
    }

    @Override public synchronized void close() {
        if (closed) return;
        // The intent is cleared first so start cannot run again; closed is then checked by start
        // and resumeForeground.
        connectionIntent = null;
        stop();
        closed = true;
        audio.close();
        writes.close();
        video.close();
        decoder.setSurface(null);
    }
    public boolean hasInput() { return canControl(); }
    /**
     * Mouse input needs control access plus either native pointer support or the macMouseCompat
     * fallback.
     */
    public boolean hasMouseInput() { return canControl() && (nativePointer || macMouseCompat); }
    public boolean hasNativePointer() { return nativePointer && canControl(); }
    public boolean isConnected() { return peer != null; }
    public boolean isRunning() { return running; }
    /**
     * Control needs a foreground receiver, a running session, an adopted peer, a displayed first
     * frame and the host's input capability.
     */
    private boolean canControl() { return !background && presentationReady && running && peer != null && input; }

    public synchronized void setOutputSurface(Surface surface) {
        // An invalid surface or a backgrounded app gives the decoder no surface at all.
        outputReady = !background && surface != null && surface.isValid();
        decoder.setSurface(outputReady ? surface : null);
        if (outputReady) {
            requestKeyframe();
            // A newly valid surface restarts the first-frame watch if the current media session
            // has not shown a frame yet, because earlier checks may have skipped keyframe requests
            // while no output existed.
            if (peer != null && firstFrame.waiting(mediaSession)) {
                watchFirstFrame(epoch, peer, mediaSession, false);
            }
        }
    }

    public synchronized void setPanel(int width, int height, float scale) {
        // Ignores non-positive sizes, non-finite or non-positive scale, and calls that change
        // nothing, so hello is not resent needlessly.
        if (width <= 0 || height <= 0 || !finite(scale) || scale <= 0
                || (panelWidth == width && panelHeight == height
                && Float.compare(density, scale) == 0)) return;
        panelWidth = width;
        panelHeight = height;
        density = scale;
        // A changed panel is announced at once unless backgrounded or awaiting the resume barrier;
        // the pong handler sends hello anyway.
        if (!background && resumeBarrier == 0) hello();
    }


    /**
     * True only for the exact link adopted in the given running session.
     */
    private boolean current(long sessionId, Link socket) { return running && epoch == sessionId && peer == socket; }

    private synchronized RemoteHostStore.Host selectedHost() {
        try {
            // A remote host is chosen only when remote mode is on, the owner allowed remote use,
            // and the intent names it; the intent must then also accept that host's id and public
            // key.
            RemoteHostStore.Host byIntent = connectionIntent == null || !remoteEnabled || hosts == null
                    || !hosts.ownerAllowed() ? null : hosts.find(connectionIntent.remoteHost);
            return byIntent != null && connectionIntent.permitsRemote(byIntent.id, byIntent.publicKey) ? byIntent : null;
        } catch (Exception e) {
            return null;
        }
    }

    private synchronized boolean mayRelay() {
        RemoteHostStore.Host host = selectedHost();
        // Relaying also needs an authorized host with a saved credential.
        return host != null && host.authorized && host.hasCredential;
    }

    /**
     * Remote features need API level 24 or later, a loaded host store and owner permission.
     */
    public boolean remoteAllowed() { return Build.VERSION.SDK_INT >= 24 && hosts != null && hosts.ownerAllowed(); }

    public synchronized String remoteStatus() { return remoteStatus; }

    public synchronized boolean pairingPending() { return pairing != null; }

    public synchronized String selectedHostId() {
        // The remote host wins when the intent names both.
        return connectionIntent == null ? null : connectionIntent.remoteHost != null
                ? connectionIntent.remoteHost : connectionIntent.localHost;
    }

    public synchronized boolean usingRemote() { return peer != null && peer.remote(); }

    public synchronized List<RemoteHostStore.Host> remoteHosts() {
        try { return hosts == null ? Collections.emptyList() : hosts.list(); } catch (Exception ignored) { return Collections.emptyList(); }
    }

    public synchronized List<JSONObject> localHosts() {
        try { return lanHosts == null ? Collections.emptyList() : lanHosts.list(); }
        catch (Exception ignored) { return Collections.emptyList(); }
    }

    /**
     * The scan runs under the lock, while the change notification is posted after leaving it.
     */
    public void importLocalPairing(String code) throws Exception {
        synchronized (this) {
            if (lanHosts == null) throw LANPairing.failure();
            lanHosts.scan(code);
        }
        remoteChanged();
    }

    public synchronized String linkedRemoteIdForLocal(String localHostId) {
        try {
            // A binding counts only if the remote host still exists and its stored public key
            // equals the key saved in the binding.
            JSONObject link = lanHosts == null ? null : lanHosts.remoteBinding(localHostId);
            RemoteHostStore.Host remote = link == null || hosts == null
                    ? null : hosts.find(link.getString("id"));
            return remote != null && remote.publicKey.equals(link.getString("publicKey"))
                    ? remote.id : null;
        } catch (Exception ignored) { return null; }
    }

    public synchronized boolean isComputerSelected(String localHostId) {
        if (connectionIntent == null) return false;
        String selected = selectedHostId();
        // Also true when the selection is the remote host bound to this LAN host.
        return Objects.equals(localHostId, selected)
                || linkedRemoteIdForLocal(localHostId) != null
                && Objects.equals(linkedRemoteIdForLocal(localHostId), selected);
    }

    public synchronized String connectionRouteLabel() {
        if (peer == null) return "未连接";
        return peer.remote() ? remoteRouteLabel(peer.relay.pathDescription()) : "局域网直连";
    }

    public synchronized String remoteIdForLocal(String localHostId) {
        try {
            // Stricter than linkedRemoteIdForLocal: the remote host must also be authorized, have
            // a credential, and remote use must be allowed.
            if (!remoteAllowed() || lanHosts == null) return null;
            JSONObject link = lanHosts.remoteBinding(localHostId);
            RemoteHostStore.Host remote = link == null ? null : hosts.find(link.getString("id"));
            return remote != null && remote.authorized && remote.hasCredential
                    && remote.publicKey.equals(link.getString("publicKey")) ? remote.id : null;
        } catch (Exception ignored) { return null; }
    }

    /**
     * Selects the LAN host and, if available, its bound remote host, then replaces the intent;
     * stop must come before the new intent so the old run is gone before start uses it.
     */
    public synchronized void connectLocalHost(String localHostId) throws Exception {
        if (lanHosts == null) throw LANPairing.failure();
        lanHosts.select(localHostId);
        String remoteId = remoteIdForLocal(localHostId);
        RemoteHostStore.Host remote = remoteId == null ? null : hosts.find(remoteId);
        if (remote != null) hosts.select(remoteId);
        stop();
        connectionIntent = new ConnectionIntent(++intentGeneration, localHostId, remoteId,
                remote == null ? null : remote.publicKey);
        remoteEnabled = remote != null;
        start();
        remoteChanged();
        // Wake status is reset, then a worker sends the wake request for the newly chosen
        // computer.
        wakeStatus = "正在检查局域网唤醒配置";
        long myIntent = connectionIntent.generation;
        long sessionId = epoch;
        // The wake result is only recorded while this exact run and intent are still current and
        // the intent still permits this LAN host.
        java.util.function.BooleanSupplier wakeCurrent = () -> {
            synchronized (ReceiverServer.this) {
                return running && !background && epoch == sessionId
                        && connectionIntent != null && connectionIntent.generation == myIntent
                        && connectionIntent.permitsLocal(localHostId);
            }
        };
        worker("lan-wake", () -> {
            try {
                JSONObject host;
                synchronized (ReceiverServer.this) {
                    if (!wakeCurrent.getAsBoolean()) return;
                    // The wake data is read from the store under the lock; the network send below
                    // runs outside it.
                    host = lanHosts.wake(localHostId);
                }
                String status = HostWakeSender.send(context, host, wakeCurrent);
                if (status != null) {
                    synchronized (ReceiverServer.this) {
                        if (wakeCurrent.getAsBoolean()) wakeStatus = status;
                    }
                }
            } catch (Exception e) {
                synchronized (ReceiverServer.this) {
                    // Any failure in preparing or sending the wake is reported as needing a fresh
                    // pairing scan, unless the intent changed first.
                    if (wakeCurrent.getAsBoolean()) wakeStatus = "需要重新扫码确认电脑配对后才能唤醒。";
                }
            }
        });
    }

    public synchronized void disconnectByUser() {
        // Clearing the intent before stop keeps start from running again until the user picks a
        // computer.
        connectionIntent = null;
        stop();
        remoteChanged();
    }

    public synchronized void forgetLocalHost(String localHostId) throws Exception {
        if (lanHosts == null) throw LANPairing.failure();
        JSONObject link = lanHosts.remoteBinding(localHostId);
        RemoteHostStore.Host remote = link == null || hosts == null ? null : hosts.find(link.getString("id"));
        boolean remoteLink = remote != null && remote.publicKey.equals(link.getString("publicKey"));
        // Disconnects first if the intent points at this LAN host or at its verified remote host,
        // then forgets both records.
        if (connectionIntent != null && (connectionIntent.permitsLocal(localHostId)
                || remoteLink && connectionIntent.permitsRemote(remote.id, remote.publicKey))) {
            disconnectByUser();
        }
        if (remoteLink) hosts.forget(remote.id);
        lanHosts.forget(localHostId);
        remoteChanged();
    }

    public synchronized void connectHost(String hostId) throws Exception {
        // Remote hosts can be chosen only when remote use is allowed.
        if (!remoteAllowed()) throw new IOException("跨网测试尚未开放");
        RemoteHostStore.Host remote = hosts.find(hostId);
        hosts.select(hostId);
        // A LAN host bound to this remote host and key is also selected, so the intent allows both
        // routes.
        String localId = lanHosts == null ? null : lanHosts.localForRemote(hostId, remote.publicKey);
        if (localId != null) lanHosts.select(localId);
        stop();
        connectionIntent = new ConnectionIntent(++intentGeneration, localId, hostId, remote.publicKey);
        remoteEnabled = true;
        start();
        remoteChanged();
    }

    public synchronized void importPairing(String code) throws Exception {
        if (!remoteAllowed()) throw new IOException("跨网测试尚未开放");
        hosts.saveCredential(code, null, true);
        remoteChanged();
    }

    public void forgetHost(String hostId) throws Exception {
        boolean selected;
        synchronized (this) {
            if (!remoteAllowed()) throw new IOException("跨网测试尚未开放");
            // Forgetting the selected computer also turns remote mode off and saves that choice.
            selected = connectionIntent != null && hostId.equals(connectionIntent.remoteHost);
            if (selected) disconnectByUser();
            hosts.forget(hostId);
            if (selected) {
                remoteEnabled = false;
                prefs.edit().putBoolean("remote-enabled", false).apply();
                remoteStatus = "已忘记电脑，可在局域网重新配对";
            }
        }
        // restart runs after the lock is released; it takes the lock itself and sends its own
        // notification.
        if (selected) restart();
        else remoteChanged();
    }

    public void useLocalConnection() { disconnectByUser(); }

    private void restart() {
        synchronized (this) {
            // Only restarts when it was running before; stop alone is enough otherwise.
            boolean wasRunning = running;
            stop();
            if (wasRunning) start();
        }
        remoteChanged();
    }

    public synchronized void prepareRemoteCurrent() {
        // Only works on a LAN peer; clearing pairingTried lets beginPairing run again on the same
        // link.
        if (peer == null || peer.remote() || !remoteAllowed()) return;
        pairingTried = null;
        beginPairing(epoch, peer);
    }

    private void serve(long sessionId, Thread previous) {
        ServerSocket listening = null;
        try {
            // A closed listener holds the port until its thread has left accept.
            if (previous != null) previous.join();
            listening = new ServerSocket();
            // Address reuse lets the bind succeed while earlier connections on the port are still
            // closing.
            listening.setReuseAddress(true);
            listening.bind(new InetSocketAddress(CONTROL_PORT));
            synchronized (this) {
                // If stop or a new start happened during join or bind, this socket is closed and
                // never published.
                if (!running || epoch != sessionId) {
                    listening.close();
                    return;
                }
                server = listening;
            }
            advertise(sessionId);
            status(sessionId, "等待电脑连接 · TCP " + CONTROL_PORT);
            while (running && epoch == sessionId) {
                Socket socket = listening.accept();
                synchronized (this) {
                    // While a peer exists, another connection is taken only when the peer is a
                    // remote link eligible for a LAN upgrade; a second LAN handshake is refused
                    // while one is pending.
                    if (background || !running || epoch != sessionId
                            || (peer != null && !eligibleLANPreference(peer))
                            || pendingLAN != null) {
                        closeSocket(socket);
                        continue;
                    }
                    pendingLAN = socket;
                }
                // Each accepted socket is authenticated on its own worker so accept can continue.
                worker("android-lan-session", () -> acceptLAN(sessionId, socket));
            }
        } catch (Exception ignored) {
            // Reported only if this listener was not stopped on purpose, since stop's close also
            // lands here.
            if (running && epoch == sessionId) status(sessionId, "监听失败：请检查 TCP " + CONTROL_PORT + " 是否被占用");
        } finally {
            if (listening != null) {
                try {
                    listening.close();
                } catch (IOException ignored) {
                }
            }
            synchronized (this) {
                // Only the listener of the current epoch clears server and the advertisement; an
                // older thread must not undo a newer run's state.
                if (epoch == sessionId) {
                    server = null;
                    unadvertise();
                }
            }
        }
    }

    /**
     * A remote peer may be replaced by a LAN route only if both the local and remote ids match the
     * intent and the LAN selection, the binding links them, and the LAN credential has an empty
     * token and a recent successful use.
     */
    private synchronized boolean eligibleLANPreference(Link remote) {
        if (connectionIntent == null || connectionIntent.localHost == null || background || !running
                || remote == null || peer != remote || !remote.remote()
                || !remoteAllowed() || lanHosts == null) return false;
        try {
            RemoteHostStore.Host host = hosts.find(remote.hostId);
            String localId = host == null ? null : lanHosts.localForRemote(remote.hostId, host.publicKey);
            if (localId == null || !connectionIntent.permitsLocal(localId)
                    || !connectionIntent.permitsRemote(remote.hostId, host.publicKey)
                    || !localId.equals(lanHosts.selected())
                    || !remote.hostId.equals(linkedRemoteIdForLocal(localId))) return false;
            JSONObject credential = lanHosts.credential(localId, System.currentTimeMillis());
            return credential.optString("token").isEmpty()
                    && LANPairing.live(credential.optLong("lastSuccessfulUse"), System.currentTimeMillis());
        } catch (Exception ignored) {
            return false;
        }
    }

    /**
     * Re-checked around each step of a probe so a change of run, intent or selection in the
     * meantime aborts it.
     */
    private synchronized boolean currentLANProbe(long sessionId, Link remote, String localId) {
        return connectionIntent != null && connectionIntent.permitsLocal(localId)
                && epoch == sessionId && eligibleLANPreference(remote)
                && Objects.equals(lanHosts.selected(), localId) && Objects.equals(linkedRemoteIdForLocal(localId), remote.hostId);
    }

    /**
     * A LAN link may replace the remote peer only if lanPreference holds a matching commitment for
     * this peer, epoch, LAN id, remote id and public key at this moment.
     */
    private synchronized boolean reservedLANReplacement(Link remote, String localId) {
        if (connectionIntent == null || !connectionIntent.permitsLocal(localId) || background || !running
                || lanHosts == null || !Objects.equals(lanHosts.selected(), localId)) return false;
        String remoteId = linkedRemoteIdForLocal(localId);
        try {
            RemoteHostStore.Host host = remoteId == null || hosts == null ? null : hosts.find(remoteId);
            return host != null && Objects.equals(selectedHostId(), remoteId)
                    && lanPreference.permits(remote, epoch, localId, remoteId,
                    host.publicKey, SystemClock.elapsedRealtime());
        } catch (Exception ignored) {
            return false;
        }
    }

    private void acceptLAN(long sessionId, Socket socket) {
        Link remote;
        boolean preferenceRequest;
        synchronized (this) {
            // Captured before the handshake: any existing peer or an active preference window
            // means this is a route-upgrade attempt, whose failures should not overwrite the
            // status.
            remote = peer;
            preferenceRequest = remote != null || lanPreference.active(sessionId, SystemClock.elapsedRealtime());
        }
        Link adopted = null;
        LANPairingVerifier.Verified verified = null;
        try {
            socket.setTcpNoDelay(true);
            // 4 s limit for each handshake read; lowered to 1 s after adoption so readSession can
            // check its heartbeat timer.
            socket.setSoTimeout(4_000);
            String remoteNonce;
            synchronized (this) {
                // The nonce from hello is offered only when the current remote peer is eligible
                // for a LAN upgrade, so a probe cannot succeed otherwise.
                remoteNonce = eligibleLANPreference(remote) ? remote.preferenceNonce : null;
            }
            verified = LANPairingVerifier.authenticate(
                    socket,
                    new LANPairingVerifier.Store() {
                        // Store callbacks run during the handshake and re-check that this run and
                        // intent still allow the LAN host before the store is read or updated.
                        @Override public void authenticated(JSONObject result) throws Exception {
                            synchronized (ReceiverServer.this) {
                                requireLANIntent(sessionId, result.getString("host"));
                                lanHosts.authenticated(result);
                            }
                        }

                        @Override public JSONObject credential(String localId, long now) throws Exception {
                            synchronized (ReceiverServer.this) {
                                requireLANIntent(sessionId, localId);
                                return lanHosts.credential(localId, now);
                            }
                        }
                    },
                    id,
                    remoteNonce
            );
            // A probe only negotiates a future LAN route; the media link stays on the remote
            // transport.
            if (verified.probe) {
                preferenceRequest = true;
                synchronized (this) {
                    if (!currentLANProbe(sessionId, remote, verified.host)) return;
                }
                // Three steps: announce the route, read and check the host's commit proof, record
                // the commitment, then confirm; each step re-checks that the probe is still
                // current.
                WireProtocol.writeFrame(socket.getOutputStream(),
                        LANPreferenceWire.frame("lanRouteAvailable", verified.host, id,
                                verified.routeNonce, verified.readyProof).toString()
                                .getBytes(StandardCharsets.UTF_8));
                LANPreferenceWire.verify(LANPairingVerifier.read(socket.getInputStream()), "lanRouteCommit",
                        verified.host, id, verified.routeNonce, verified.commitProof);
                synchronized (this) {
                    if (!currentLANProbe(sessionId, remote, verified.host)) return;
                    RemoteHostStore.Host host = hosts.find(remote.hostId);
                    lanPreference.commit(remote, sessionId, verified.host, remote.hostId,
                            host.publicKey, verified.routeNonce, SystemClock.elapsedRealtime());
                }
                WireProtocol.writeFrame(socket.getOutputStream(),
                        LANPreferenceWire.frame("lanRouteCommitted", verified.host, id,
                                verified.routeNonce, verified.committedProof).toString()
                                .getBytes(StandardCharsets.UTF_8));
                android.util.Log.i("XHDisplay",
                        "Authenticated LAN preference committed; existing media retained until LAN admission");
                // Returning without adopting leaves the socket to be closed in finally; the host
                // is expected to open a new LAN connection that adopt then accepts.
                return;
            }
            socket.setSoTimeout(1_000);
            // adopt takes ownership of the handshake context; the link close wipes it.
            adopted = new Link(socket, verified.host);
            adopted.lanBinding = verified.takeContext();
            if (adopt(sessionId, adopted)) {
                status(sessionId, "已连接局域网电脑");
                // The reader runs on this worker thread until the session ends.
                readSession(sessionId, adopted);
            }
        } catch (Exception failed) {
            // The update-the-helper status is shown only for a plain first connection that failed
            // outside probe handling.
            if (!preferenceRequest && peer == null
                    && !(failed instanceof LANPairingVerifier.ProbeFailure)) {
                status(sessionId, "请更新电脑助手，并扫描电脑的局域网配对二维码");
            }
        } finally {
            if (verified != null) verified.close();
            // An adopted link is closed whole, otherwise just the socket; both are idempotent
            // after readSession.
            if (adopted != null) adopted.close(); else closeSocket(socket);
            synchronized (this) {
                if (pendingLAN == socket) pendingLAN = null;
            }
            // If this run is still live without a peer, a relay attempt is scheduled 1.5 s later.
            if (running && epoch == sessionId && !isConnected()) scheduleRelay(sessionId, 1_500);
        }
    }

    /**
     * Throws the generic pairing failure so the handshake aborts when the run or intent no longer
     * allows this LAN host.
     */
    private void requireLANIntent(long sessionId, String localId) throws Exception {
        if (background || !running || epoch != sessionId || connectionIntent == null
                || !connectionIntent.permitsLocal(localId)) {
            throw LANPairing.failure();
        }
    }

    private synchronized boolean adopt(long sessionId, Link socket) {
        // Refuses a link whose host the intent does not allow, a remote link that does not match
        // the selected remote host, a stale run, and any remote link while a LAN handshake is
        // pending.
        if (connectionIntent == null
                || (!socket.remote() && !connectionIntent.permitsLocal(socket.hostId))
                || (socket.remote() && (selectedHost() == null
                || !connectionIntent.remoteHost.equals(socket.hostId)))
                || background || !running || epoch != sessionId
                || socket.remote() && pendingLAN != null) return false;
        // With a peer already present, only a LAN link replacing a remote link under a committed
        // preference is allowed.
        if (peer != null) {
            Link current = peer;
            if (socket.remote() || !current.remote()
                    || !reservedLANReplacement(current, socket.hostId)) return false;
            // Audio choices saved for the remote host id are copied to the LAN host id so the user
            // keeps them across the route change.
            for (String prefix : new String[]{"audio.speaker.", "audio.microphone.", "audio.exclusive."}) {
                prefs.edit().putBoolean(prefix + socket.hostId,
                        prefs.getBoolean(prefix + current.hostId, false)).apply();
            }
            // The old remote media is fully torn down before the new link becomes peer.
            current.relay.setUpgradeAllowed(false);
            writes.drop(sendGeneration, current);
            audioPolicy.disconnect();
            exclusivePlayback.disconnect();
            reconcileAudio();
            firstFrame.cancel();
            ++mediaSession;
            video.stopSession();
            cancelPairing();
            peer = null;
            current.close();
            android.util.Log.i("XHDisplay", "Authenticated same-computer LAN admission replaced remote media");
        }
        // Selection is checked again because the store may have changed while the old link was
        // torn down.
        RemoteHostStore.Host selected = selectedHost();
        if (socket.remote() && (selected == null || !selected.id.equals(socket.hostId))) return false;
        if (!socket.remote() && (lanHosts == null || !Objects.equals(lanHosts.selected(), socket.hostId))) return false;
        lanPreference.clear();
        initialHello.reset();
        bringWindowCapability = false;
        hostDisplayMode = "";
        ++callbackVersion;
        ++relayIntent;
        peer = socket;
        presentationReady = false;
        resumeBarrier = 0;
        // A fresh send generation bound to the new link discards anything queued for earlier
        // links.
        writes.reset(++sendGeneration, socket);
        long barrier = ++mediaSession;
        firstFrame.arm(barrier);
        mediaStartedAt = SystemClock.elapsedRealtime();
        decoderFailureWindow = 0;
        decoderFailures = 0;
        macMouseCompat = false;
        nativePointer = false;
        sideTools = false;
        input = false;
        pointerUsed = false;
        pairingTried = null;
        // A LAN link also aborts any remote transport still connecting.
        if (!socket.remote()) {
            closeSocket(pendingRelay);
            pendingRelay = null;
        }
        if (pendingLAN == socket.socket) pendingLAN = null;
        String host = socket.hostId;
        // Audio and exclusive playback are restored from the per-host saved choices.
        exclusivePlayback.bind(prefs.getBoolean("audio.exclusive." + host, false));
        audioPolicy.bind(host, prefs.getBoolean("audio.speaker." + host, false),
                prefs.getBoolean("audio.microphone." + host, false),
                microphonePermission(), !background);
        reconcileAudio();
        // hello is sent first; the video session for this barrier starts only after that.
        initialHello.helloThenStart(this::hello, () -> video.startSession(barrier));
        post(sessionId, () -> {
            listener.onConnected(true);
            listener.onCapabilities(false, false);
        });
        watchFirstFrame(sessionId, socket, barrier, false);
        return true;
    }

    private synchronized void scheduleRelay(long sessionId, long delay) {
        if (background || !running || epoch != sessionId || peer != null || relayConnecting || !mayRelay()) return;
        // The id doubles as the new relayIntent, so scheduling again cancels any attempt already
        // queued.
        long id = ++relayIntent;
        main.postDelayed(() -> {
            synchronized (this) {
                if (background || !running || epoch != sessionId || relayIntent != id || peer != null || relayConnecting || !mayRelay()) return;
                // While a LAN handshake is pending or a LAN preference is active, the attempt is
                // put off and retried every second.
                if (pendingLAN != null || lanPreference.active(sessionId, SystemClock.elapsedRealtime())) {
                    scheduleRelay(sessionId, 1_000);
                    return;
                }
                // Marked before the worker starts, so a second scheduled run sees it and returns.
                relayConnecting = true;
            }
            worker("android-relay", () -> connectRelay(sessionId, id));
        }, delay);
    }

    private void connectRelay(long sessionId, long intent) {
        RemoteTransport transport = null;
        RelayInvitation code = null;
        boolean adopted = false;
        try {
            RemoteHostStore.Host host = selectedHost();
            if (host == null) return;
            String saved = hosts.credential(host.id);
            if (saved == null) return;
            code = RelayInvitation.parse(saved);
            status(sessionId, "正在连接“" + host.name + "”…");
            // The callback registers the transport before its handshake so stop can close it;
            // throwing there cancels an attempt that went stale.
            transport = P2PRemoteConnection.connect(code, pending -> {
                synchronized (ReceiverServer.this) {
                    if (background || !running || epoch != sessionId || relayIntent != intent || peer != null) {
                        throw new IOException("Cancelled remote attempt");
                    }
                    pendingRelay = pending;
                }
            });
            RemoteTransport relay = transport;
            Link socket;
            synchronized (this) {
                // Staleness is re-checked after connect; if it is stale, finally closes the
                // transport.
                if (background || !running || epoch != sessionId || relayIntent != intent || peer != null) return;
                pendingRelay = null;
            }
            // 2 s read timeout for the reader's heartbeat loop on the remote link.
            relay.setSoTimeout(2_000);
            socket = new Link(relay, host.id);
            // Path changes are reported for this link and run only; remotePathChanged filters
            // stale ones.
            relay.setPathListener(description -> remotePathChanged(sessionId, socket, description));
            adopted = adopt(sessionId, socket);
            if (adopted) {
                remotePathChanged(sessionId, socket, relay.pathDescription());
                readSession(sessionId, socket);
            }
        } catch (Exception failed) {
            if (running && epoch == sessionId && !isConnected()) {
                if (failed instanceof javax.net.ssl.SSLException) {
                    status(sessionId, "连接失败：服务器证书校验未通过，请检查系统时间与网络");
                } else {
                    status(sessionId, "等待所选电脑上线，将自动重试");
                }
            }
        } finally {
            if (code != null) code.destroy();
            // readSession has returned by this point, so closing here ends either a finished or a
            // never-adopted transport.
            if (transport != null) try { transport.close(); } catch (IOException ignored) { }
            synchronized (this) {
                if (epoch == sessionId) {
                    pendingRelay = null;
                    relayConnecting = false;
                    // Failures count only when not adopted, capped at 5.
                    if (!adopted) relayFailures = Math.min(5, relayFailures + 1);
                }
            }
            if (running && epoch == sessionId && !isConnected()) {
                // Back-off is 3 s doubled per failure, capped at 30 s: 1 failure waits 3,000 ms, 2
                // wait 6,000, 3 wait 12,000, 4 wait 24,000, and 5 would be 48,000 but become
                // 30,000.
                scheduleRelay(sessionId, Math.min(30_000,
                        3_000L << Math.max(0, relayFailures - 1)));
            }
        }
    }

    private void remotePathChanged(long sessionId, Link socket, String description) {
        String text = remoteRouteLabel(description);
        main.post(() -> {
            synchronized (this) {
                // Ignored unless this is still the current remote link for the selected remote
                // host.
                if (background || !current(sessionId, socket) || !socket.remote()
                        || !remoteEnabled || !Objects.equals(selectedHostId(), socket.hostId)) return;
                remoteStatus = text;
                listener.onRemoteStateChanged();
                listener.onStatus(text);
            }
        });
    }

    private static String remoteRouteLabel(String description) {
        // Checked in this order, so a description that mentions probing is labeled as
        // relay-with-probing even if it also names a direct or relay path.
        if (description != null && (description.contains("探测")
                || description.toLowerCase(Locale.ROOT).contains("prob")))
            return "中继连接 · 已加密（后台探测直连）";
        if (description != null && (description.contains("P2P")
                || description.toLowerCase(Locale.ROOT).contains("direct")))
            return "P2P直连 · 已加密";
        if (description != null && (description.contains("中继")
                || description.toLowerCase(Locale.ROOT).contains("relay")))
            return "中继连接 · 已加密";
        return "正在确认连接通道";
    }

    private void readSession(long sessionId, Link socket) {
        long receivedAt = SystemClock.elapsedRealtime();
        long frameCount = 0;
        long byteCount = 0;
        String disconnectReason = null;
        try {
            InputStream input = socket.input();
            long activityAt = SystemClock.elapsedRealtime();
            // Loops only while this link is still peer in this run; stop or a replacement ends it
            // at the next read.
            while (current(sessionId, socket)) {
                byte[] frame;
                try {
                    frame = WireProtocol.readFrame(input);
                } catch (SocketTimeoutException idle) {
                    // Idle timeouts are retried until FRAME_TIMEOUT_MILLIS passes with no frame,
                    // then the thrown exception ends the session.
                    if (SystemClock.elapsedRealtime() - activityAt > FRAME_TIMEOUT_MILLIS) {
                        throw new IOException("电脑心跳超时");
                    }
                    continue;
                }
                activityAt = SystemClock.elapsedRealtime();
                frameCount += 1;
                byteCount += frame.length;
                if (!current(sessionId, socket)) break;
                if (WireProtocol.isControlJSON(frame)) {
                    if (frame.length > MAX_CONTROL_JSON) continue;
                    String textFrame = new String(frame, StandardCharsets.UTF_8);
                    JSONObject message = new JSONObject(textFrame);
                    String messageType = message.optString("type");
                    // These identity and pairing messages are re-parsed with a strict flat-object
                    // parser capped at 8,192 bytes before they reach control.
                    if (java.util.Arrays.asList("hostOffer", "hostProof", "featureAccess",
                            "remotePairStatus", "remotePairGrant").contains(messageType)) {
                        message = RelayInvitation.strictFlatObject(textFrame, 8_192);
                    }
                    control(message, sessionId, socket);
                } else if (frame.length >= 4 && frame[0] == 'L' && frame[1] == 'A' && frame[2] == 'V' && frame[3] == '1') {
                    synchronized (this) {
                        // Audio and video are dropped while backgrounded or before the resume
                        // barrier is acknowledged.
                        if (!background && resumeBarrier == 0 && current(sessionId, socket) && audioPolicy.acceptsSpeaker()) {
                            audio.offer(audioPolicy.generation(), frame);
                        }
                    }
                } else {
                    synchronized (this) {
                        if (!background && resumeBarrier == 0 && current(sessionId, socket)) {
                            // Video on a LAN link with a shown frame refreshes the host's success
                            // time once per LAN_ACTIVITY_TOUCH_MILLIS.
                            if (!socket.remote() && presentationReady
                                    && SystemClock.elapsedRealtime() - lanActivityTouch >= LAN_ACTIVITY_TOUCH_MILLIS) {
                                lanHosts.successful(socket.hostId);
                                lanActivityTouch = SystemClock.elapsedRealtime();
                            }
                            video.offer(frame, mediaSession);
                        }
                    }
                }
            }
        } catch (Exception failed) {
            // Diagnostics are recorded only when the link ended on its own, not when stop or a
            // replacement closed it.
            if (current(sessionId, socket)) {
                StringBuilder diagnostic = new StringBuilder();
                diagnostic.append("transport=")
                        .append(socket.remote() ? remoteRouteLabel(socket.relay.pathDescription())
                                : "局域网直连")
                        .append(", kind=")
                        .append(failed.getClass().getSimpleName())
                        .append(", durationMs=")
                        .append(SystemClock.elapsedRealtime() - receivedAt)
                        .append(", frames=").append(frameCount)
                        .append(", bytes=").append(byteCount);
                if (failed instanceof WireProtocol.FrameReadException) {
                    WireProtocol.FrameReadException frameFailure = (WireProtocol.FrameReadException) failed;
                    diagnostic.append(", reason=").append(frameFailure.reason)
                            .append(", phase=").append(frameFailure.phase)
                            .append(", received=").append(frameFailure.received)
                            .append(", expected=").append(frameFailure.expected)
                            .append(", elapsedMs=").append(frameFailure.elapsedMillis)
                            .append(", stallMs=").append(frameFailure.stallMillis);
                } else if ("电脑心跳超时".equals(failed.getMessage())) {
                    diagnostic.append(", reason=heartbeat");
                }
                lastTransportFailure = diagnostic.toString();
                android.util.Log.w("XHDisplay", "Session ended " + lastTransportFailure);
                // Remote links always report a reconnect status; a LAN peer's clean close gets a
                // waiting status; everything else shows the exception message.
                disconnectReason = socket.remote() ? "连接中断，正在重连"
                        : failed instanceof EOFException && "Peer closed".equals(failed.getMessage())
                        ? "电脑已断开，等待重新连接" : "连接结束：" + failed.getMessage();
            }
        } finally {
            socket.close();
            synchronized (this) {
                // Cleanup only applies if this link is still peer; stop and adopt already did it
                // otherwise.
                if (peer == socket) {
                    audioPolicy.disconnect();
                    exclusivePlayback.disconnect();
                    reconcileAudio();
                    ++callbackVersion;
                    presentationReady = false;
                    resumeBarrier = 0;
                    firstFrame.cancel();
                    writes.drop(sendGeneration, socket);
                    ++sendGeneration;
                    ++mediaSession;
                    video.stopSession();
                    peer = null;
                    macMouseCompat = false;
                    nativePointer = false;
                    sideTools = false;
                    input = false;
                    cancelPairing();
                    pairingTried = null;
                    String finalReason = disconnectReason;
                    post(sessionId, () -> {
                        // Checked again on the main thread so a link adopted in the meantime is
                        // not shown as disconnected.
                        if (peer == null) {
                            listener.onConnected(false);
                            listener.onCapabilities(false, false);
                            listener.onRemoteStateChanged();
                            if (finalReason != null) listener.onStatus(finalReason);
                        }
                    });
                }
            }
            // Tries a remote route 2 s later; scheduleRelay returns if a new peer exists or the
            // run ended.
            scheduleRelay(sessionId, 2_000);
        }
    }

    private synchronized void control(JSONObject message, long sessionId, Link socket) throws Exception {
        if (!current(sessionId, socket)) return;
        String type = message.optString("type");
        // Wake details are stored from the current LAN link even while backgrounded or before the
        // resume barrier.
        if ("hostWake".equals(type)) {
            if (!socket.remote() && intentCurrent(sessionId, socket) && peer == socket && lanHosts != null) {
                try { lanHosts.acceptWake(socket.hostId, message); } catch (Exception ignored) { }
            }
            return;
        }
        // Backgrounded or waiting for the barrier: only ping, pong and messages withdrawing a
        // capability get through.
        if (background || resumeBarrier != 0) {
            // While backgrounded or awaiting the resume barrier, only keepalives
            // and capability revocations are handled.
            boolean deprecatedLegacyInput = "legacyInput".equals(type)
                    && message.optInt("version") < 1;
            boolean deprecatedLegacyPointer = "legacyPointerSupport".equals(type)
                    && message.optInt("version") < 1;
            boolean deprecatedSideTools = "sideTools".equals(type)
                    && message.optInt("version") < 1;
            boolean deprecatedAudio = "legacyAV".equals(type)
                    && message.optInt("version") < 1;
            boolean deprecatedPairing = "featureAccess".equals(type)
                    && Boolean.FALSE.equals(message.opt("remotePreview"));
            if (!"ping".equals(type) && !"pong".equals(type)
                    && !deprecatedLegacyInput && !deprecatedLegacyPointer
                    && !deprecatedSideTools && !deprecatedPairing
                    && !deprecatedAudio) return;
        }
        // The barrier is cleared only by a pong whose t equals it numerically; then the remote
        // upgrade, hello, a keyframe request and LAN pairing resume.
        if ("pong".equals(type) && !background && resumeBarrier != 0
                && message.opt("t") instanceof Number
                && ((Number) message.opt("t")).doubleValue() == resumeBarrier) {
            resumeBarrier = 0;
            if (socket.remote()) socket.relay.setUpgradeAllowed(true);
            hello();
            requestKeyframe();
            if (!socket.remote() && pairingTried == null) beginPairing(sessionId, socket);
            android.util.Log.i("XHDisplay", "Foreground barrier acknowledged afterMs="
                    + Math.max(0, SystemClock.elapsedRealtime() - mediaStartedAt));
            return;
        }
        if ("ping".equals(type)) send(obj("type", "pong", "t", message.opt("t"), "mt", System.currentTimeMillis()));
        else if ("cursor".equals(type)) cursor(message, sessionId);
        else if ("cursorImg".equals(type)) cursorImage(message, sessionId);
        else if ("legacyInput".equals(type)) {
            // Any version below 1, or none, turns input off; withdrawing it after mouse use closes
            // the link.
            input = message.optInt("version") >= 1;
            if (!input && pointerUsed) { pointerUsed = false; socket.close(); }
            capabilities(sessionId);
        } else if ("legacyPointerSupport".equals(type)) {
            // Native pointer needs the version stored as an Integer, so a fractional value such as
            // 1.5 does not count.
            nativePointer = message.opt("version") instanceof Integer && message.optInt("version") >= 1;
            if (!nativePointer && pointerUsed) { pointerUsed = false; socket.close(); }
            capabilities(sessionId);
        } else if ("sideTools".equals(type)) {
            sideTools = message.optInt("version") >= 1;
            boolean previous = macMouseCompat;
            // MouseProtocol decides macMouseCompat from sideTools and the host field; losing it
            // after mouse use closes the link.
            macMouseCompat = MouseProtocol.macCompatible(sideTools, message.opt("host"));
            if (previous && !macMouseCompat && pointerUsed) { pointerUsed = false; socket.close(); }
            JSONObject info = message.optJSONObject("capabilities");
            bringWindowCapability = sideTools && info != null && info.optBoolean("bringWindow", false);
            // Without a capabilities object, sideTools alone enables exclusive speaker; with one,
            // its exclusiveSpeaker flag must be true.
            exclusivePlayback.capability(sideTools && (info == null || info.optBoolean("exclusiveSpeaker", false)));
            reconcileAudio();
            capabilities(sessionId);
        } else if ("sideDisplayState".equals(type)) {
            // While transitioning, the mode is recorded as "transitioning"; otherwise the message
            // falls back to the error field.
            String value = message.optBoolean("transitioning", false)
                    ? "transitioning" : message.optString("mode");
            String text = message.optBoolean("transitioning", false)
                    ? "正在切换…" : message.optString("message", message.optString("error"));
            hostDisplayMode = value;
            post(sessionId, () -> listener.onDisplayState(value, text));
        } else if ("sideWindowState".equals(type)) {
            String value = boundedAudioMessage(message.optString("message",
                    message.optString("error", "电脑已处理窗口移动请求")));
            post(sessionId, () -> listener.onWindowAction(value));
        } else if ("legacyAV".equals(type)) {
            // The offer is unsupported unless version is numeric and at least 1; missing flags
            // default to true.
            boolean supported = message.opt("version") instanceof Number
                    && message.optInt("version") >= 1;
            audioPolicy.offer(supported, message.optBoolean("speaker", true),
                    message.optBoolean("microphone", true),
                    message.optBoolean("microphoneReady", true));
            reconcileAudio();
        } else if ("legacyMediaStatus".equals(type)) {
            String state = message.optString("state");
            String audioStatus = boundedAudioMessage(message.optString("message"));
            // Only an explicit true counts as acknowledged speaker or microphone.
            audioPolicy.acknowledgement(Boolean.TRUE.equals(message.opt("speaker")),
                    Boolean.TRUE.equals(message.opt("microphone")), state, audioStatus);
            reconcileAudio();
            if ("error".equals(state) || "unsupported".equals(state)) {
                String failure = audioStatus.isEmpty() ? "电脑端音频暂不可用，请重试" : audioStatus;
                post(sessionId, () -> listener.onAudioError(failure));
            }
        } else if ("legacyExclusiveSpeakerState".equals(type)) {
            exclusivePlayback.ack(Boolean.TRUE.equals(message.opt("enabled")),
                    boundedAudioMessage(message.optString("message")));
            audioChanged();
        } else if ("featureAccess".equals(type)) featureAccess(message, sessionId, socket);
        else if ("remotePairStatus".equals(type)) pairStatus(message, sessionId, socket);
        else if ("remotePairGrant".equals(type)) pairGrant(message, sessionId, socket);
    }

    private synchronized void featureAccess(JSONObject message, long sessionId, Link socket) throws Exception {
        // Handles whether the host allows remote use and, for a valid identity, enrolls that host
        // and binds it to the current intent.
        if (!intentCurrent(sessionId, socket)) return;
        // remotePreview must be a real boolean; a false value withdraws owner permission and drops
        // a remote link.
        if (hosts == null || !(message.opt("remotePreview") instanceof Boolean)) return;
        if (!message.getBoolean("remotePreview")) {
            hosts.setOwnerAllowed(false);
            cancelPairing();
            remoteStatus = "此电脑账号未开放跨网测试";
            remoteChanged();
            if (socket.remote()) socket.close();
            return;
        }
        String desktopId = message.optString("hostID");
        String publicKey = message.optString("hostPublicKey");
        String computerName = message.optString("hostName");
        String platform = message.optString("hostOS");
        // Host id must be 64 lowercase hex characters, the name 1 to 60 characters and not blank,
        // and the platform one of the two accepted values.
        if (!desktopId.matches("[0-9a-f]{64}") || computerName.trim().isEmpty()
                || computerName.length() > 60 || !("macos".equals(platform)
                || "windows".equals(platform))) {
            if (socket.remote()) throw new IOException("跨网电脑身份信息不完整");
            remoteStatus = "电脑暂未提供跨网配对信息，请更新电脑助手";
            remoteChanged();
            return;
        }
        // Control characters anywhere in the name reject the whole message.
        for (int i = 0; i < computerName.length(); i++) {
            if (Character.isISOControl(computerName.charAt(i))) throw new IOException("电脑名称无效");
        }
        JSONObject lanCredential = socket.remote() ? null
                : lanHosts == null ? null : lanHosts.credential(socket.hostId, System.currentTimeMillis());
        // On LAN, the stated platform must equal the one saved with the pairing credential.
        if (!socket.remote() && (lanCredential == null || !platform.equals(lanCredential.optString("os")))) {
            throw new IOException("Computer platform identity changed");
        }
        // A Windows host without a LAN binding stays LAN-only.
        if (!socket.remote() && "windows".equals(lanCredential.optString("os"))
                && !message.has("remotePairingLANBindingV")) {
            remoteStatus = "局域网已连接；请将 Windows 助手升级到配套版本以自动准备跨网";
            remoteChanged();
            return;
        }
        // The host public key must decode to 32 bytes, else LANPairing.bytes fails and the message
        // is rejected.
        byte[] host = LANPairing.bytes(publicKey, 32);
        if (message.has("remotePairingLANBindingV")) {
            // A binding proof requires version exactly 1 on a LAN link that kept its handshake
            // context, and the proof must match, in constant time, the identity derived from that
            // context and the announced fields.
            if (!(message.opt("remotePairingLANBindingV") instanceof Integer)
                    || message.getInt("remotePairingLANBindingV") != 1 || socket.remote()
                    || socket.lanBinding == null || !java.security.MessageDigest.isEqual(
                            LANPairing.bytes(
                                    message.opt("remotePairingLANIdentityProof"), 32),
                            LANRemoteBinding.identity(socket.lanBinding, desktopId, host,
                                    computerName, platform))) {
                throw new IOException("LAN remote identity verification failed");
            }
        }
        // A remote link must announce the same host id it was opened for.
        if (socket.remote() && socket.hostId != null && !socket.hostId.equals(desktopId)) {
            throw new IOException("所选电脑身份不匹配");
        }
        RemoteHostStore.Host known = hosts.find(desktopId);
        // A known host id that now reports a different public key is rejected.
        if (known != null && !known.publicKey.equals(publicKey)) {
            throw new IOException("电脑身份发生变化，请重新配对");
        }
        hosts.setOwnerAllowed(true);
        RemoteHostStore.Host entry = hosts.enroll(desktopId, computerName, platform, publicKey, true);
        socket.announcedHostId = desktopId;
        // On a LAN link, the remote identity is bound to the LAN host and folded into the intent,
        // which switches remote mode on.
        if (!socket.remote() && socket.hostId != null && lanHosts != null) {
            ConnectionIntent bound = connectionIntent.bindRemote(desktopId, publicKey);
            lanHosts.bindRemote(socket.hostId, desktopId, publicKey);
            hosts.select(entry.id);
            connectionIntent = bound;
            remoteEnabled = true;
        }
        if (hosts.selectedId() == null) hosts.select(entry.id);
        if (socket.remote()) {
            // A remote link is accepted only for the currently selected host.
            if (!entry.id.equals(hosts.selectedId())) throw new IOException("Unexpected remote computer");
            relayFailures = 0;
            remoteStatus = connectionRouteLabel();
        } else if (entry.id.equals(hosts.selectedId())) {
            remoteStatus = entry.hasCredential ? "跨网已就绪 · 外出后打开电脑列表连接" : "仅局域网 · 正在准备跨网";
            if (message.has("remotePairingLANBindingV")
                    && (!(message.opt("remotePairingLANBindingV") instanceof Integer)
                    || message.optInt("remotePairingLANBindingV") != 1)) {
                throw new IOException("Unsupported LAN remote binding");
            }
            socket.lanBindingRequired = message.has("remotePairingLANBindingV");
            // Pairing starts only for pairing version 1; otherwise a host without a credential
            // gets a scan prompt.
            if (message.opt("remotePairingVersion") instanceof Integer
                    && message.getInt("remotePairingVersion") == 1) {
                beginPairing(sessionId, socket);
            } else if (!entry.hasCredential) {
                remoteStatus = "请在电脑生成跨网二维码，再从帮助中扫一扫";
            }
        }
        remoteChanged();
    }

    private void beginPairing(long sessionId, Link socket) {
        // One attempt at a time, at most once per link, only on a current LAN link whose announced
        // host is the selected one.
        if (background || hosts == null || !remoteAllowed() || socket.remote()
                || pairing != null || pairingTried == socket || !current(sessionId, socket)) return;
        try {
            RemoteHostStore.Host host = hosts.find(hosts.selectedId());
            if (host == null || !host.id.equals(socket.announcedHostId)) return;
            pairingTried = socket;
            RemotePairingAttempt attempt = new RemotePairingAttempt(host.id,
                    LANPairing.bytes(host.publicKey, 32));
            pairing = attempt;
            if (socket.lanBindingRequired) attempt.bindLAN(socket.lanBinding);
            pairingLink = socket;
            pairingRoom = host.id;
            // With a saved credential, the attempt is first authenticated with it.
            String saved = hosts.credential(host.id);
            if (saved != null) {
                RelayInvitation rejoin = RelayInvitation.parse(saved);
                try {
                    attempt.authenticate(rejoin);
                } finally {
                    rejoin.destroy();
                }
            }
            remoteStatus = "正在安全准备跨网…";
            send(attempt.request());
            remoteChanged();
            // After 30 s with the same attempt still active on the current link, pairing is
            // cancelled with a timeout status.
            main.postDelayed(() -> {
                synchronized (this) {
                    if (pairing == attempt && current(sessionId, socket)) {
                        remoteStatus = "跨网准备超时，可在电脑列表重试";
                        cancelPairing();
                        remoteChanged();
                    }
                }
            }, 30_000);
        } catch (Exception ignored) {
            // Any setup failure drops the attempt; pairingTried stays set, so no automatic retry
            // occurs on this link.
            cancelPairing();
            remoteStatus = "无法准备跨网配对，可在电脑列表重试";
            remoteChanged();
        }
    }

    private boolean matchingPair(JSONObject message, Link socket) throws Exception {
        // A reply matches only on the same link, same room and same request id as the active
        // attempt.
        return pairing != null && pairingLink == socket && pairingRoom.equals(message.opt("room"))
                && pairing.request().getString("requestID").equals(message.opt("requestID"));
    }

    private synchronized void pairStatus(JSONObject message, long sessionId, Link socket) throws Exception {
        if (!intentCurrent(sessionId, socket)) return;
        if (!matchingPair(message, socket)) return;
        String state = message.optString("state");
        // With a LAN binding, confirmation is automatic; without one, the short code from the
        // attempt is shown for the user to compare.
        if ("confirm".equals(state) && pairing.hasLANBinding()) {
            remoteStatus = "正在根据扫码信任自动准备跨网…";
        } else if ("confirm".equals(state)) {
            remoteStatus = "请在电脑核对安全码并允许配对";
            String code = pairing.sas();
            RemotePairingAttempt active = pairing;
            post(sessionId, () -> {
                if (isCurrentPairing(active)) listener.onRemotePairingPrompt(code);
            });
        } else if ("checking-usb".equals(state)) {
            remoteStatus = "电脑正在检查配对状态";
        } else if (java.util.Arrays.asList("denied", "failed", "expired", "cancelled", "busy").contains(state)) {
            remoteStatus = "电脑未完成跨网授权，可在电脑列表重试";
            cancelPairing();
        }
        remoteChanged();
    }

    private synchronized void pairGrant(JSONObject message, long sessionId, Link socket) throws Exception {
        // A grant is accepted only if the intent's remote host is the room being paired and that
        // room is still selected.
        if (!intentCurrent(sessionId, socket) || connectionIntent.remoteHost == null
                || !connectionIntent.remoteHost.equals(pairingRoom)) return;
        if (!matchingPair(message, socket) || !remoteAllowed()
                || !pairingRoom.equals(hosts.selectedId())) return;
        String requestID = pairing.request().getString("requestID");
        String room = pairingRoom;
        RelayInvitation granted = null;
        try {
            // Opening the grant verifies it and yields the credential, which is saved before the
            // ack is sent; the invitation is destroyed in every case.
            granted = pairing.open(message);
            hosts.saveCredential(granted.encodedCode(), null, true);
            remoteStatus = "跨网已就绪 · 外出后打开电脑列表即可连接";
            send(obj("type", "remotePairAck", "v", 1, "requestID", requestID, "room", room));
        } catch (Exception ignored) {
            remoteStatus = "跨网配对校验未通过，未保存配对";
        } finally {
            if (granted != null) granted.destroy();
            cancelPairing();
            remoteChanged();
        }
    }

    private synchronized boolean intentCurrent(long sessionId, Link socket) {
        // Remote links must match the intent's remote host; LAN links must be allowed by the
        // intent.
        return current(sessionId, socket) && connectionIntent != null
                && (socket.remote()
                ? connectionIntent.remoteHost != null && connectionIntent.remoteHost.equals(socket.hostId)
                : connectionIntent.permitsLocal(socket.hostId));
    }

    private synchronized boolean isCurrentPairing(RemotePairingAttempt attempt) {
        return pairing == attempt;
    }

    private void cancelPairing() {
        // Leaves pairingTried alone, so the same link does not automatically pair again.
        if (pairing != null) pairing.close();
        pairing = null;
        pairingLink = null;
        pairingRoom = null;
    }

    private void capabilities(long sessionId) {
        boolean value = canControl();
        // Side tools are only reported once the first frame has been shown.
        boolean side = presentationReady && sideTools;
        post(sessionId, () -> listener.onCapabilities(value, side));
    }


    private synchronized void hello() {
        // Declares panel size and scale, the protocol features this receiver supports and decode
        // limits of 1920 by 1920 at 30 frames per second.
        JSONObject value = obj(
                "type", "hello", "pixelsWide", panelWidth, "pixelsHigh", panelHeight,
                "scale", density,
                "panel", obj("pixelsWide", panelWidth, "pixelsHigh", panelHeight, "scale", density),
                "device", "Android", "name", name, "id", id, "legacyInput", 1, "pointerV", 1,
                "cursorOverlayV", 1, "legacyAV", 1, "sideTools", 1, "maxEncodeWide", 1920, "maxEncodeHigh", 1920, "displayMaxFrameRate", 30
        );
        // The LAN preference nonce is added only while the remote peer is eligible for a LAN
        // upgrade.
        if (eligibleLANPreference(peer)) {
            try {
                value.put("lanPreferenceV", 1).put("lanPreferenceNonce", peer.preferenceNonce);
            } catch (Exception ignored) {
            }
        }
        send(value);
    }

    private static JSONObject obj(Object... values) {
        // Takes alternating key-value pairs; a non-string key or a trailing key without a value
        // ends up as IllegalArgumentException.
        JSONObject object = new JSONObject();
        try {
            for (int index = 0; index < values.length; index += 2) {
                object.put((String) values[index], values[index + 1]);
            }
            return object;
        } catch (Exception impossible) {
            throw new IllegalArgumentException(impossible);
        }
    }

    private void firstDisplayed(long generation) {
        // The media session is captured when the decoder reports, so a frame from an older session
        // is rejected on the main thread.
        long sessionId = mediaSession;
        post(epoch, () -> {
            // The gate accepts one first frame per session, so the work below runs once per media
            // session.
            if (!mediaCurrent(sessionId) || decoder.generation() != generation || !firstFrame.accept(sessionId)) return;
            presentationReady = true;
            android.util.Log.i("XHDisplay", "First displayed frame afterConnectMs="
                    + Math.max(0, SystemClock.elapsedRealtime() - mediaStartedAt));
            Link current = peer;
            if (current != null && !current.remote()) {
                try {
                    // The first shown frame records a successful LAN use; if that fails the link
                    // is closed and readSession cleans up.
                    lanHosts.successful(current.hostId);
                } catch (Exception failed) {
                    // Close synchronously; readSession cleans up if this is
                    // still the current session.
                    current.close();
                    return;
                }
            }
            synchronized (this) {
                audioPolicy.ready();
                reconcileAudio();
            }
            listener.onFirstFrame();
            listener.onCapabilities(input, sideTools);
        });
    }

    private void watchFirstFrame(long sessionId, Link socket, long barrier, boolean foreground) {
        // All three delays count from now, not from each other: keyframe requests at 0.7 s and 2
        // s, then a rebuild at 3 s (foreground) or 8 s if a surface exists and still no frame has
        // shown.
        long[] delays = {700, 2_000, foreground ? 3_000 : 8_000};
        for (long delay : delays) {
            main.postDelayed(() -> {
                synchronized (this) {
                    if (background || !current(sessionId, socket) || mediaSession != barrier || !firstFrame.waiting(barrier)) return;
                    // Without a ready surface the final check only skips, so a missing surface
                    // never causes a rebuild.
                    if (delay == (foreground ? 3_000 : 8_000) && outputReady) {
                        android.util.Log.w("XHDisplay", "First frame timeout; rebuilding connection");
                        stop();
                        start();
                        return;
                    }
                    if (outputReady && resumeBarrier == 0) requestKeyframe();
                }
            }, delay);
        }
    }

    private boolean mediaCurrent(long sessionId) {
        // Also requires the video pump to be on the same session, not only this class.
        return !background && running && peer != null && mediaSession == sessionId && video.isCurrentSession(sessionId);
    }

    private void videoSize(int width, int height) {
        // Uses the pump's processing generation, the session the size belongs to, rather than
        // mediaSession.
        long sessionId = video.processingGeneration();
        long controlSession = epoch;
        if (!mediaCurrent(sessionId)) return;
        post(controlSession, () -> {
            if (mediaCurrent(sessionId)) listener.onVideoSize(width, height);
        });
    }

    private void decoderFailure(long sessionId, String message) {
        // Failures from old sessions are ignored both before and after posting.
        if (!mediaCurrent(sessionId)) return;
        android.util.Log.w("XHDisplay", message);
        main.post(() -> {
            synchronized (this) {
                if (!mediaCurrent(sessionId)) return;
                long now = SystemClock.elapsedRealtime();
                if (now - decoderFailureWindow > DECODER_FAILURE_WINDOW_MILLIS) {
                    decoderFailureWindow = now;
                    decoderFailures = 0;
                }
                decoderFailures += 1;
                if (decoderFailures >= MAX_DECODER_FAILURES) {
                    listener.onStatus("视频解码持续失败，请降低电脑端画面分辨率后重试");
                    Link socket = peer;
                    if (socket != null) socket.close();
                }
            }
        });
    }

    private void writeItem(WireSendPump.Item item) throws IOException {
        Link link = (Link) item.peer;
        // Items for an old link or send generation are skipped, not written.
        if (!running || peer != link || sendGeneration != item.epoch) return;
        // Microphone audio is re-checked at write time, since policy may have changed while it was
        // queued.
        if (item.motion == WireSendPump.Motion.MEDIA && !audioSendAllowed(item.target, link)) return;
        // While backgrounded, only ping, pong and release messages go out; anything unparsable is
        // dropped.
        if (background && !"ping".equals(item.target) && !"pong".equals(item.target)) {
            try {
                JSONObject control = new JSONObject(new String(item.bytes, StandardCharsets.UTF_8));
                String phase = control.optString("phase");
                boolean releasing =
                        "touch".equals(item.target) && "cancelled".equals(phase)
                        || "legacyPointer".equals(item.target) && "cancel".equals(phase)
                        || "legacyMedia".equals(item.target)
                        && Boolean.FALSE.equals(control.opt("speaker"))
                        && Boolean.FALSE.equals(control.opt("microphone"))
                        || "legacyExclusiveSpeaker".equals(item.target)
                        && Boolean.FALSE.equals(control.opt("enabled"));
                if (!releasing) return;
            } catch (Exception blocked) {
                return;
            }
        }
        WireProtocol.writeFrame(link.output(), item.bytes);
    }

    private void writeFailure(long generation, Object target, Exception failed) {
        // A failure from an old generation or link is ignored; otherwise the link is closed and
        // its reader handles the rest.
        if (!running || peer != target || sendGeneration != generation) return;
        android.util.Log.w("XHDisplay", "Control transport closed");
        ((Link) target).close();
    }

    private void send(JSONObject value) {
        // Peer and generation are captured together so the item is tied to the link current at
        // queue time.
        Link socket = peer;
        long queuedGeneration = sendGeneration;
        if (socket == null || !running || peer != socket) return;
        byte[] bytes = value.toString().getBytes(StandardCharsets.UTF_8);
        if (bytes.length > MAX_FRAME) { socket.close(); return; }
        String target = value.optString("type");
        String phase = value.optString("phase");
        // Touch moves and pointer moves get their own motion kinds; everything else is an edge
        // event.
        WireSendPump.Motion motion = WireSendPump.Motion.EDGE;
        if ("touch".equals(target) && "moved".equals(phase)) motion = WireSendPump.Motion.TOUCH_MOVED;
        else if ("legacyPointer".equals(target) && "move".equals(phase)) motion = WireSendPump.Motion.LEGACY_POINTER_MOVE;
        writes.enqueue(queuedGeneration, socket, target, motion, bytes);
    }

    private boolean microphonePermission() {
        return context.checkSelfPermission(Manifest.permission.RECORD_AUDIO)
                == PackageManager.PERMISSION_GRANTED;
    }

    private static String boundedAudioMessage(String message) {
        // Host messages are cut to 480 characters; null becomes an empty string.
        return message == null ? "" : message.substring(0, Math.min(480, message.length()));
    }

    public synchronized boolean canBringWindow() {
        // Also needs the host's bringWindow capability and the host currently in extend mode.
        return canControl() && sideTools && bringWindowCapability && "extend".equals(hostDisplayMode);
    }

    public synchronized void bringCurrentWindow() {
        if (!canBringWindow()) throw new IllegalStateException("请先连接扩展屏并等待画面就绪");
        send(obj("type", "sideBringWindow", "enabled", true));
    }

    public synchronized AudioSessionPolicy.State audioState() { return audioPolicy.state(); }
    public synchronized int audioVolume() { return audioVolume; }
    public synchronized int audioGainDb() { return audioGainDb; }

    public synchronized void setAudioGainDb(int decibels) {
        audioGainDb = PlaybackGain.normalizeDb(decibels);
        prefs.edit().putInt("audio.gainDb", audioGainDb).apply();
        audio.setPlaybackGainDb(audioGainDb);
        audioChanged();
    }
    public synchronized boolean exclusiveWanted() { return exclusivePlayback.wanted(); }
    public synchronized boolean exclusiveActual() { return exclusivePlayback.actual(); }
    public synchronized boolean exclusiveAvailable() { return exclusivePlayback.available(); }
    public synchronized String exclusiveMessage() { return exclusivePlayback.message(); }

    public synchronized void toggleExclusivePlayback() {
        setExclusivePlayback(exclusivePlayback.nextUserToggleTarget());
    }

    public synchronized void setExclusivePlayback(boolean enabled) {
        // Needs a peer with the capability, and turning it on needs the phone speaker already
        // wanted.
        if (peer == null || !exclusivePlayback.available()) {
            throw new IllegalStateException("当前电脑暂未提供仅手机播放");
        }
        if (enabled && !audioPolicy.state().wantedSpeaker) {
            throw new IllegalStateException("请先开启手机喇叭");
        }
        exclusivePlayback.wanted(enabled);
        // Saved per audio host, the same key adopt reads back on the next connection.
        prefs.edit().putBoolean("audio.exclusive." + audioPolicy.host(), enabled).apply();
        reconcileAudio();
    }
    public synchronized String audioHost() { return audioPolicy.host(); }

    /** The current connection while running in the foreground, otherwise null. */
    public synchronized Object audioConsentConnection() {
        // Returns the link object itself so callers can compare identity across calls.
        return running && !background ? peer : null;
    }

    public synchronized void setAudioEnabled(boolean speaker, boolean microphone) {
        if (microphone && !microphonePermission()) throw new IllegalStateException("请先允许手机麦克风权限");
        setAudioWanted(speaker, microphone);
    }

    public synchronized void setSpeakerEnabled(boolean speaker) {
        setAudioWanted(speaker, audioPolicy.state().wantedMicrophone);
    }

    public synchronized void setMicrophoneEnabled(boolean microphone) {
        if (microphone && !microphonePermission()) throw new IllegalStateException("请先允许手机麦克风权限");
        setAudioWanted(audioPolicy.state().wantedSpeaker, microphone);
    }

    private void setAudioWanted(boolean speaker, boolean microphone) {
        String host = audioPolicy.host();
        // A connected peer with a bound audio host is required; the choice is saved per host
        // before reconciling.
        if (peer == null || host == null) throw new IllegalStateException("请先连接已配对电脑");
        audioPolicy.wanted(speaker, microphone);
        prefs.edit()
                .putBoolean("audio.speaker." + host, speaker)
                .putBoolean("audio.microphone." + host, microphone)
                .apply();
        reconcileAudio();
    }

    public synchronized void setAudioVolume(int percent) {
        audioVolume = Math.max(0, Math.min(100, percent));
        prefs.edit().putInt("audio.volume", audioVolume).apply();
        audio.setVolumePercent(audioVolume);
        audioChanged();
    }

    public synchronized void refreshAudioPermission() {
        audioPolicy.permission(microphonePermission());
        reconcileAudio();
    }

    public synchronized void retryAudio() {
        audioPolicy.retry();
        exclusivePlayback.retry();
        reconcileAudio();
    }

    public String connectionDiagnostics() {
        return "当前通道=" + connectionRouteLabel() + "\n最近异常断线："
                + lastTransportFailure;
    }

    public synchronized String audioDiagnostics() {
        AudioSessionPolicy.State state = audioPolicy.state();
        return "协商=" + state.available + ", 手机喇叭=" + state.speaker
                + ", 手机麦克风=" + state.microphone + ", 音量=" + audioVolume + "%\n"
                + audio.diagnosticsString() + "\n" + state.message;
    }

    private void reconcileAudio() {
        // Permission is refreshed first since it can change outside the app.
        audioPolicy.permission(microphonePermission());
        AudioSessionPolicy.Request next = audioPolicy.nextRequest();
        // Requests to the host are sent only after hello.
        if (next != null && peer != null && running && initialHello.allowsKeyframe()) {
            send(obj("type", "legacyMedia",
                    "speaker", next.speaker, "microphone", next.microphone));
        }
        long generation = audioPolicy.generation();
        boolean speaker = audioPolicy.engineSpeaker();
        boolean microphone = audioPolicy.engineMicrophone();
        // A new speaker or microphone state within the already applied generation forces a new
        // generation, so engine callbacks from the old configuration are ignored.
        if (generation == appliedAudioGeneration
                && (speaker != appliedAudioSpeaker || microphone != appliedAudioMicrophone)) {
            // The engine state changed within the applied generation; move to a new generation.
            audioPolicy.engineTransition();
            generation = audioPolicy.generation();
        }
        // The engine is reconfigured only when generation or either flag differs from what was
        // last applied.
        if (generation != appliedAudioGeneration || speaker != appliedAudioSpeaker
                || microphone != appliedAudioMicrophone) {
            appliedAudioGeneration = generation;
            appliedAudioSpeaker = speaker;
            appliedAudioMicrophone = microphone;
            audio.configure(generation, speaker, microphone);
        }
        // Exclusive playback follows the engine speaker state after reconfiguring.
        exclusivePlayback.speaker(audioPolicy.engineSpeaker());
        Boolean exclusive = exclusivePlayback.nextRequest();
        if (exclusive != null && peer != null && running && initialHello.allowsKeyframe()) {
            send(obj("type", "legacyExclusiveSpeaker", "enabled", exclusive));
        }
        audioChanged();
    }

    private void audioChanged() {
        long sessionId = epoch;
        long generation = audioPolicy.generation();
        AudioSessionPolicy.State state = audioPolicy.state();
        int volume = audioVolume;
        post(sessionId, () -> {
            synchronized (this) {
                // Dropped if the audio generation moved on before the UI update ran.
                if (audioPolicy.generation() != generation) return;
            }
            listener.onAudioState(state, volume);
        });
    }

    private void audioNativeState(long generation, boolean speaker, boolean microphone, String message) {
        synchronized (this) {
            if (generation != audioPolicy.generation() || closed) return;
            // The engine losing a speaker or microphone it was configured for is treated as a
            // failure for this generation.
            if ((appliedAudioSpeaker && !speaker)
                    || (appliedAudioMicrophone && !microphone)) {
                String error = boundedAudioMessage(message);
                // An empty engine message is replaced with a default retry hint.
                if (error.isEmpty()) error = "音频设备已暂停，请点重试音频";
                audioPolicy.failure(generation, error);
                reconcileAudio();
                String shown = error;
                post(epoch, () -> listener.onAudioError(shown));
                return;
            }
            audioPolicy.nativeState(generation, speaker, microphone,
                    boundedAudioMessage(message));
            audioChanged();
        }
    }

    private void audioMicrophone(long generation, byte[] wire) {
        synchronized (this) {
            Link socket = peer;
            // Microphone data is only queued in the foreground after the barrier, when policy
            // allows this generation and the data decodes as valid wire audio.
            if (background || resumeBarrier != 0 || !running || socket == null
                    || !audioPolicy.maySendMicrophone(generation)
                    || LegacyAudioWire.decode(wire, 2) == null) return;
            // The target string carries the generation, which audioSendAllowed checks again at
            // write time.
            writes.enqueueMedia(sendGeneration, socket, "mic:" + generation, wire);
        }
    }

    private synchronized boolean audioSendAllowed(String target, Link socket) {
        // The queued generation must equal the current one; for example, after a reconfigure to
        // generation 5, items tagged "mic:4" are skipped.
        return !background && resumeBarrier == 0 && peer == socket
                && target.equals("mic:" + audioPolicy.generation())
                && audioPolicy.maySendMicrophone(audioPolicy.generation());
    }

    private static Float number(JSONObject message, String key) {
        Object value = message.opt(key);
        // Non-numbers and NaN or infinite values give null.
        if (!(value instanceof Number)) return null;
        float out = ((Number) value).floatValue();
        return finite(out) ? out : null;
    }

    private void cursor(JSONObject message, long sessionId) {
        Object rawVisibility = message.opt("v");
        Object rawSequence = message.opt("s");
        // Visibility must be numeric and the sequence an integral JSON value.
        if (!(rawVisibility instanceof Number) || !(rawSequence instanceof Integer || rawSequence instanceof Long)) return;
        double value = ((Number) rawVisibility).doubleValue();
        long sequence = ((Number) rawSequence).longValue();
        // Visibility must be exactly 0 or 1 and the sequence non-negative.
        if ((value != 0 && value != 1) || sequence < 0) return;
        Float x = number(message, "x");
        Float y = number(message, "y");
        // A visible cursor needs both coordinates within 0..1; a hidden one uses 0 for missing
        // coordinates.
        if (value == 1 && (x == null || y == null || x < 0 || x > 1 || y < 0 || y > 1)) return;
        float px = x == null ? 0 : x;
        float py = y == null ? 0 : y;
        post(sessionId, () -> listener.onCursor(px, py, value == 1, sequence));
    }

    private void cursorImage(JSONObject message, long sessionId) {
        Float width = number(message, "nw");
        Float height = number(message, "nh");
        Float anchorX = number(message, "ax");
        Float anchorY = number(message, "ay");
        Object data = message.opt("png");
        if (width == null || height == null || anchorX == null || anchorY == null || !(data instanceof String)) return;
        // Images that fail to decode are dropped without notice.
        Bitmap image = CursorOverlayView.decodeImage((String) data, width, height, anchorX, anchorY);
        if (image != null) post(sessionId, () -> listener.onCursorImage(image, width, height, anchorX, anchorY));
    }

    private static boolean finite(float value) { return !Float.isNaN(value) && !Float.isInfinite(value); }
    /**
     * Clamps to 0..1; for example 1.2 becomes 1 and -0.1 becomes 0.
     */
    private static float unit(float value) { return Math.max(0, Math.min(1, value)); }

    public void touch(String phase, float normalizedX, float normalizedY) {
        // Only the four touch phases are accepted; positions are clamped, not rejected.
        if (!canControl() || !finite(normalizedX) || !finite(normalizedY)
                || !java.util.Arrays.asList("began", "moved", "ended", "cancelled").contains(phase)) return;
        send(obj("type", "touch", "phase", phase, "x", unit(normalizedX), "y", unit(normalizedY)));
    }

    public void scroll(float normalizedX, float normalizedY, float deltaX, float deltaY) {
        if (!canControl() || !finite(normalizedX) || !finite(normalizedY)
                || !finite(deltaX) || !finite(deltaY)) return;
        // Position is clamped but the deltas are sent unclamped.
        send(obj("type", "legacyScroll", "x", unit(normalizedX), "y", unit(normalizedY), "dx", deltaX, "dy", deltaY));
    }

    /**
     * Sends mouse input as native pointer events, or as touch and scroll
     * events for Mac-compatible hosts without native pointer support.
     */
    public synchronized void pointer(String phase, float normalizedX, float normalizedY, float deltaX, float deltaY) {
        // Deltas must be finite even for phases that do not send them.
        if (background || !hasMouseInput() || !finite(normalizedX) || !finite(normalizedY)
                || !finite(deltaX) || !finite(deltaY)
                || !java.util.Arrays.asList("move", "down", "up", "cancel", "scroll").contains(phase)) return;
        // Without native pointer, macMouseCompat maps mouse phases to touch phases and scroll to
        // legacyScroll.
        if (!nativePointer && macMouseCompat) {
            pointerUsed = true;
            if ("scroll".equals(phase)) scroll(normalizedX, normalizedY, deltaX, deltaY);
            else touch(MouseProtocol.touchPhase(phase), normalizedX, normalizedY);
            return;
        }
        // Each native pointer message gets the next sequence number; down and up carry button 0
        // and scroll carries the deltas.
        JSONObject message = obj("type", "legacyPointer", "phase", phase,
                "x", unit(normalizedX), "y", unit(normalizedY), "s", ++pointerSequence);
        try {
            if ("down".equals(phase) || "up".equals(phase)) message.put("button", 0);
            if ("scroll".equals(phase)) message.put("dx", deltaX).put("dy", deltaY);
        } catch (Exception ignored) { return; }
        pointerUsed = true;
        send(message);
    }

    public void text(String value) {
        // Text over 4,096 characters is dropped, not split.
        if (!canControl() || value == null || value.length() > 4_096) return;
        send(obj("type", "legacyText", "text", value));
    }

    public void key(String name) {
        // Key names longer than 32 characters are ignored.
        if (!canControl() || name == null || name.length() > 32) return;
        send(obj("type", "legacyKey", "key", name));
    }

    public void requestMode(String raw) {
        // Mode changes need a shown frame and side tools; only mirror and extend are accepted.
        if (background || !presentationReady || !sideTools
                || !("mirror".equals(raw) || "extend".equals(raw))) return;
        send(obj("type", "sideDisplayMode", "mode", raw));
    }

    public synchronized void requestKeyframe() {
        // Keyframes are requested only after hello, in the foreground, with the barrier cleared
        // and a surface ready.
        if (!initialHello.allowsKeyframe() || background || resumeBarrier != 0 || !outputReady) return;
        send(obj("type", "kf"));
    }

    public String addresses() {
        LinkedHashSet<String> values = new LinkedHashSet<>();
        try {
            ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            if (manager == null) return "未连接 Wi-Fi/以太网";
            for (Network network : manager.getAllNetworks()) {
                NetworkCapabilities capabilities = manager.getNetworkCapabilities(network);
                // Only Wi-Fi or Ethernet networks count, and any network also reporting cellular
                // or VPN transport is skipped.
                if (capabilities == null || (!capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) && !capabilities.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET)) || capabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) || capabilities.hasTransport(NetworkCapabilities.TRANSPORT_VPN)) continue;
                LinkProperties properties = manager.getLinkProperties(network);
                if (properties == null) continue;
                for (LinkAddress address : properties.getLinkAddresses()) {
                    InetAddress inetAddress = address.getAddress();
                    // IPv4, non-loopback addresses only; the ordered set removes duplicates and
                    // keeps discovery order.
                    if (inetAddress instanceof Inet4Address && !inetAddress.isLoopbackAddress()) values.add(inetAddress.getHostAddress());
                }
            }
        } catch (Exception ignored) {
        }
        // All addresses are joined with a dot separator, or a not-connected message if none were
        // found.
        return values.isEmpty() ? "未连接 Wi-Fi/以太网" : TextUtils.join(" · ", values);
    }

    private static void closeSocket(Socket value) { if (value != null) try { value.close(); } catch (IOException ignored) { } }

    private void advertise(long sessionId) {
        // Registers on the main thread only for the current run with a LAN host selected and no
        // registration already present.
        main.post(() -> {
            synchronized (this) {
                if (background || !running || epoch != sessionId || registration != null || connectionIntent == null
                        || connectionIntent.localHost == null) return;
                nsd = (NsdManager) context.getSystemService(Context.NSD_SERVICE);
                if (nsd == null) return;
                NsdServiceInfo info = new NsdServiceInfo();
                info.setServiceName(name);
                info.setServiceType("_opensidecar._tcp.");
                info.setPort(CONTROL_PORT);
                info.setAttribute("connectV", "1");
                // The TXT record carries the selected LAN host and the intent nonce, plus a fresh
                // random ready value for each registration.
                info.setAttribute("connectHost", connectionIntent.localHost);
                info.setAttribute("connectNonce", connectionIntent.nonce);
                info.setAttribute("id", id);
                info.setAttribute("ready", UUID.randomUUID().toString());
                info.setAttribute("device", "Android");
                info.setAttribute("name", name);
                NsdManager manager = nsd;
                NsdManager.RegistrationListener listener = new NsdManager.RegistrationListener() {
                    @Override public void onServiceRegistered(NsdServiceInfo registered) {
                        synchronized (ReceiverServer.this) {
                            // A registration that completes after stop, background or a
                            // replacement removes itself.
                            if (registration != this || background || !running || epoch != sessionId) {
                                try {
                                    manager.unregisterService(this);
                                } catch (Exception ignored) {
                                }
                            }
                        }
                    }

                    @Override public void onRegistrationFailed(NsdServiceInfo failed, int error) {
                        synchronized (ReceiverServer.this) {
                            // A failure is reported only for the live registration, which is
                            // cleared so a later advertise can retry.
                            if (registration == this) {
                                registration = null;
                                status(sessionId, "NSD 失败 " + error + "；可通过 IP 连接");
                            }
                        }
                    }

                    @Override public void onServiceUnregistered(NsdServiceInfo removedInfo) {
                    }

                    @Override public void onUnregistrationFailed(NsdServiceInfo failedInfo, int error) {
                    }
                };
                registration = listener;
                try {
                    manager.registerService(info, NsdManager.PROTOCOL_DNS_SD, listener);
                } catch (Exception failed) {
                    if (registration == listener) registration = null;
                    status(sessionId, "NSD 不可用；可通过 IP 连接");
                }
            }
        });
    }

    private void unadvertise() {
        // The field is cleared at once under the caller's lock; the unregister itself runs on the
        // main thread.
        NsdManager.RegistrationListener listener = registration;
        registration = null;
        NsdManager manager = nsd;
        main.post(() -> {
            if (listener != null && manager != null) {
                try {
                    manager.unregisterService(listener);
                } catch (Exception ignored) {
                }
            }
        });
    }

    /**
     * Callbacks are delivered on the main thread via post; most have empty defaults.
     */
    public interface Listener {
        void onStatus(String message);
        void onConnected(boolean connected);
        void onCapabilities(boolean canControl, boolean canRunSideTools);
        void onDisplayState(String mode, String message);
        void onVideoSize(int width, int height);
        default void onAudioState(AudioSessionPolicy.State state, int volumePercent) {}
        default void onAudioError(String message) {}
        default void onRemoteStateChanged() {}
        default void onFirstFrame() {}
        default void onRemotePairingPrompt(String pin) {}
        default void onCursor(float normalizedX, float normalizedY, boolean visible, long sequence) {}
        default void onCursorImage(Bitmap image, float pixelWidth, float pixelHeight, float anchorX, float anchorY) {}
        default void onWindowAction(String message) {}
    }

    /**
     * Wraps either a LAN socket or a remote transport, never both; remote() tells which.
     */
    static final class Link implements AutoCloseable {
        final Socket socket;
        final RemoteTransport relay;
        final String hostId;
        final String preferenceNonce;
        /**
         * Starts as hostId; a verified featureAccess replaces it, and beginPairing requires it to
         * equal the selected host.
         */
        String announcedHostId;
        /**
         * Handshake context from LAN authentication, used for binding proofs and wiped on close.
         */
        byte[] lanBinding;
        boolean lanBindingRequired;

        Link(Socket socket, String hostId) {
            this.socket = socket;
            relay = null;
            this.hostId = hostId;
            preferenceNonce = null;
            announcedHostId = hostId;
        }

        Link(RemoteTransport relay, String hostId) {
            socket = null;
            this.relay = relay;
            this.hostId = hostId;
            // Only remote links get a preference nonce, which hello and the LAN probe use to tie a
            // LAN route to this link.
            preferenceNonce = LANPairing.random();
            announcedHostId = hostId;
        }

        InputStream input() throws IOException { return socket != null ? socket.getInputStream() : relay.getInputStream(); }
        OutputStream output() throws IOException { return socket != null ? socket.getOutputStream() : relay.getOutputStream(); }
        boolean remote() { return relay != null; }
        @Override public void close() {
            // Wipe the LAN binding secret before closing the transport.
            if (lanBinding != null) java.util.Arrays.fill(lanBinding, (byte) 0);
            lanBinding = null;
            try {
                if (socket != null) socket.close();
                else relay.close();
            } catch (IOException ignored) {
            }
        }
    }
}
