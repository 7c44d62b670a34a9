/*
 * Builds an encrypted, socket-like byte stream to a remote peer and settles it on either a relay
 * channel or a direct peer-to-peer path. All protocol state lives on one shared owner thread:
 * begin brings up a media relay channel and a separate signaling relay channel, hello and helloAck
 * exchange nonces and capabilities, a direct peer gathers candidates, and the remote side's select
 * message picks the path, which is acknowledged and then committed. Application threads wait on a
 * ready latch inside connect and on a per-write waiter, while received bytes go to an events sink
 * or a bounded input queue. A committed relay may later be promoted to direct by an upgrade
 * session that opens a direct-only connection from a derived key. Closing or failing cancels
 * timers, closes every channel, destroys key material and may remember the direct bound port for
 * reuse.
 */
package com.calvanex.display;

import android.os.Build;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

public final class P2PRemoteConnection implements RemoteTransport, P2PRelayUpgradeSession.Candidate {

    /**
     * Holds the signaling relay port and an optional STUN server list; the port must be 1 to 65535
     * and the array is cloned so later changes by the caller do not reach this object.
     */
    static final class Config {
        final int signalingPort;
        final String[] servers;

        Config() {
            // Defaults to signaling port 9444 with no server list, which makes startPeer build its
            // own STUN list.
            this(9444, null);
        }

        Config(int signalingPort, String[] servers) {
            if (signalingPort < 1 || signalingPort > 65535) throw new IllegalArgumentException();
            this.signalingPort = signalingPort;
            this.servers = servers == null ? null : servers.clone();
        }
    }

    /**
     * Moves from IDLE to NEGOTIATING in begin, to ACK when a select arrives, then to RELAY or
     * DIRECT in commit; a legacy relay commit goes straight from NEGOTIATING to RELAY, promotion
     * moves RELAY to DIRECT, and any state ends in CLOSED.
     */
    private enum State { IDLE, NEGOTIATING, ACK, RELAY, DIRECT, CLOSED }

    // Remembers recently bound direct ports per invitation for up to two minutes, at most eight entries.
    private static final class PortHints {
        /**
         * Keyed by host, port and room, each value is {port, nanoTime stored}; insertion order
         * makes the first key the oldest when trimming to eight.
         */
        private static final Map<String, long[]> values = new LinkedHashMap<>();

        /**
         * Removes the entry before checking it, so a hint is handed out at most once; returns 0
         * when there is none, when it is two minutes old or more, or when the clock reads earlier
         * than the stored time.
         */
        static synchronized int take(RelayInvitation invitation) {
            long[] value = values.remove(key(invitation));
            if (value == null) return 0;
            if (System.nanoTime() - value[1] < 0 ||
                    System.nanoTime() - value[1] >= 120_000_000_000L) return 0;
            return (int) value[0];
        }

        /**
         * Purges expired or future-dated entries first, then adds the new one and drops the oldest
         * until eight remain; for example a ninth fresh entry evicts the first one inserted.
         */
        static synchronized void store(RelayInvitation invitation, int port) {
            long now = System.nanoTime();
            Iterator<Map.Entry<String, long[]>> expired = values.entrySet().iterator();
            while (expired.hasNext()) {
                long created = expired.next().getValue()[1];
                if (now - created >= 120_000_000_000L || now < created) expired.remove();
            }
            values.put(key(invitation), new long[]{port, now});
            while (values.size() > 8) values.remove(values.keySet().iterator().next());
        }

        private static String key(RelayInvitation i) {
            return i.host + ":" + i.port + ":" + i.room;
        }
    }

    /**
     * Single daemon thread that runs every callback, timer and state change; the factory records
     * the thread so streams and connect can refuse to block on it, because the completions they
     * would wait for run on this same thread.
     */
    private static final ScheduledThreadPoolExecutor OWNER = new ScheduledThreadPoolExecutor(1, r -> {
        Thread thread = new Thread(r, "p2p-owner");
        thread.setDaemon(true);
        ownerThread = thread;
        return thread;
    });

    /**
     * Counters that a stats map must contain all of; filled in the static block.
     */
    private static final Set<String> REQUIRED;
    /**
     * Every counter name a stats map may contain; any other key rejects the whole map.
     */
    private static final Set<String> STATS;
    private static volatile Thread ownerThread;

    /**
     * Copy derived in the constructor; destroyed in closeOnOwner.
     */
    private final RelayInvitation invitation;
    private final boolean directOnly;
    private final Config config;
    /**
     * Queue that publicInput reads from; filled by deliverApplication when no events sink is set.
     */
    private final P2PByteInput input = new P2PByteInput();
    /**
     * Set once by close or fail from any thread; isClosed reads only this flag, so the connection
     * reads as closed before owner-side teardown has run.
     */
    private final AtomicBoolean closeRequested = new AtomicBoolean();
    /**
     * Released by commit on success or by close and closeOnOwner on failure, so connect never
     * waits the full timeout after a teardown.
     */
    private final CountDownLatch readyLatch = new CountDownLatch(1);
    /**
     * In-flight application writes, so close and fail can wake their writers with the error.
     */
    private final Set<Waiter> publicWrites = Collections.newSetFromMap(new ConcurrentHashMap<>());
    /**
     * Touched only on the owner thread; cancelled in closeOnOwner.
     */
    private final List<ScheduledFuture<?>> timers = new ArrayList<>();
    /**
     * Unconnected socket handed to the published callback so the caller can cancel the attempt;
     * its close and isClosed forward to this connection.
     */
    private final Socket cancellation = new Socket() {
        @Override public void close() { P2PRemoteConnection.this.close(); }
        @Override public boolean isClosed() { return P2PRemoteConnection.this.isClosed(); }
    };

    /**
     * Invitation for the signaling channel, derived in begin from the main key and the configured
     * signaling port.
     */
    private RelayInvitation signalInvitation;
    private P2PDirectPeer peer;
    private P2PRelayChannel media;
    private P2PRelayChannel signal;
    private P2PRelayUpgradeSession upgrade;
    private P2PRelayUpgradeSession.Events events;
    private volatile RemoteTransport.PathListener pathListener;
    private volatile String route = "unselected";
    private volatile String description = "正在探测连接";
    private State state = State.IDLE;
    private String localNonce;
    private String remoteNonce;
    private String selectedPath;
    private boolean helloConfirmed;
    private boolean gated;
    private boolean upgradeNegotiated;
    private boolean peerUpgrade;
    private boolean peerStats;
    private boolean peerGather;
    private boolean peerRegular;
    private boolean localGathered;
    private boolean remoteGathered;
    private boolean released;
    private boolean signalReady;
    private boolean mediaReady;
    private boolean localOpen;
    private boolean remoteOpen;
    private boolean descriptionReady;
    private boolean unavailable;
    private boolean retired;
    private boolean allowed = true;
    private int receivedStats;
    private int sentStats;
    private int remoteCandidates;
    /**
     * Generation counter: a timer captures its value and acts only if nothing has bumped it since,
     * so signaling readiness, commit and close cancel the legacy relay fallback.
     */
    private int deadline;
    /**
     * Bytes of an incomplete signaling frame kept between consume calls.
     */
    private byte[] signalingInput = new byte[0];
    /**
     * Application bytes that arrive in ACK on the chosen path before commit; flushed by commit, at
     * most 1 MiB in total.
     */
    private final List<byte[]> early = new ArrayList<>();
    private int earlyBytes;
    /**
     * Written on the owner thread and read by connect after the latch releases.
     */
    private volatile boolean ready;
    private volatile IOException failure;
    private volatile InetAddress address;

    private final InputStream publicInput = new InputStream() {
        // A read that blocks on the owner thread would stall the only thread that can deliver the
        // bytes it waits for.
        private void guardOwner() throws IOException {
            if (Thread.currentThread() == ownerThread) throw new IOException("Blocking read on protocol owner");
        }
        @Override public int read() throws IOException { guardOwner(); return input.read(); }
        @Override public int read(byte[] value, int offset, int length) throws IOException {
            guardOwner(); return input.read(value, offset, length);
        }
        @Override public void close() { P2PRemoteConnection.this.close(); }
    };

    private final OutputStream output = new OutputStream() {
        // Single bytes take the array path so they get the same checks and waiting.
        @Override public void write(int value) throws IOException { write(new byte[]{(byte) value}, 0, 1); }
        @Override public void write(byte[] value, int offset, int length) throws IOException {
            if (Thread.currentThread() == ownerThread) throw new IOException("Blocking write on protocol owner");
            // Locks on the stream object, so only one application write is in flight at a time and
            // writes keep their order.
            synchronized (this) {
                if (value == null) throw new NullPointerException();
                if (offset < 0 || length < 0 || offset > value.length - length) throw new IndexOutOfBoundsException();
                if (length == 0) return;
                // A single write is limited to 1,000,000 bytes; larger buffers are refused rather
                // than split.
                if (length > 1_000_000) throw new IOException("Application write too large");
                if (isClosed()) throw failure == null ? new IOException("Connection closed") : failure;
                // The copy detaches the caller's buffer before it is passed to the owner thread.
                byte[] copy = Arrays.copyOfRange(value, offset, offset + length);
                Waiter waiter = new Waiter();
                publicWrites.add(waiter);
                // The owner thread completes the waiter through sendPlainData's completion, or
                // close and fail complete it with their error.
                sendPlainData(copy, waiter);
                try {
                    // A stalled write closes the whole connection, not just this call.
                    if (!waiter.done.await(75, TimeUnit.SECONDS)) {
                        close();
                        throw new SocketTimeoutException("Remote write timed out");
                    }
                    if (waiter.error != null) throw waiter.error;
                } catch (InterruptedException error) {
                    Thread.currentThread().interrupt();
                    close();
                    throw new InterruptedIOException();
                } finally {
                    // Always unregistered so close and fail only touch writes still waiting.
                    publicWrites.remove(waiter);
                }
            }
        }
        @Override public void close() { P2PRemoteConnection.this.close(); }
    };

    /**
     * Builds a derived invitation from the given host, port and key; the temporary key copy is
     * zeroed in finally even if derivation throws.
     */
    private P2PRemoteConnection(RelayInvitation invitation, boolean directOnly, Config config)
            throws IOException {
        byte[] key = invitation.key();
        try {
            this.invitation = RelayInvitation.derived(
                    invitation.host, invitation.port, key);
        } finally {
            NativeSodium.memzero(key);
        }
        this.directOnly = directOnly;
        this.config = config;
    }

    /**
     * Uses the default Config: signaling port 9444 and the built-in STUN list.
     */
    public static P2PRemoteConnection connect(
            RelayInvitation invitation,
            SecureRelayConnection.SocketPublished published
    ) throws IOException {
        return connect(invitation, published, new Config());
    }

    /**
     * Blocks the calling thread up to 75 seconds until a path is committed or the attempt fails,
     * and returns only a ready, open connection.
     */
    static P2PRemoteConnection connect(
            RelayInvitation invitation,
            SecureRelayConnection.SocketPublished published,
            Config config
    ) throws IOException {
        // Called on the owner thread, this would wait on a latch that only that thread can
        // release.
        if (Thread.currentThread() == ownerThread)
            throw new IOException("Blocking connect on protocol owner");
        if (Build.VERSION.SDK_INT < 24)
            throw new IOException("Secure remote connection requires Android 7 or later");
        P2PRemoteConnection connection = new P2PRemoteConnection(invitation, false, config);
        try {
            // The caller gets the cancellation socket before negotiation starts; if it was closed
            // during accept, the attempt stops before start.
            if (published != null) published.accept(connection.cancellation);
            if (connection.isClosed()) throw new IOException("Attempt cancelled");
            connection.start();
            if (!connection.readyLatch.await(75, TimeUnit.SECONDS))
                throw new SocketTimeoutException("Encrypted connection timed out");
            // The latch is also released by close and teardown, so ready and closed are both
            // checked before returning.
            if (!connection.ready || connection.isClosed())
                throw connection.failure == null ?
                        new IOException("Encrypted connection failed") : connection.failure;
            return connection;
        } catch (InterruptedException error) {
            Thread.currentThread().interrupt();
            connection.close();
            throw new InterruptedIOException();
        } catch (IOException | RuntimeException error) {
            connection.close();
            if (error instanceof IOException) throw (IOException) error;
            throw new IOException("Connection failed", error);
        }
    }

    /**
     * With an events sink set, received data, ready and closed go to it instead of the input
     * queue.
     */
    @Override public void setEvents(P2PRelayUpgradeSession.Events events) { this.events = events; }

    /**
     * Only the first run of begin does work, because begin returns once state has left IDLE.
     */
    @Override public void start() { OWNER.execute(this::begin); }

    /**
     * Runs on the owner thread. It creates a fresh 32-byte local nonce, derives the signaling key
     * by keyed-hashing the invitation key with a fixed label, and starts both relay channels; a
     * direct-only connection skips the media relay.
     */
    private void begin() {
        if (state != State.IDLE || closeRequested.get()) return;
        state = State.NEGOTIATING;
        localNonce = P2PProtocol.b64(NativeSodium.random(32));
        byte[] key = invitation.key();
        byte[] signalKey = null;
        try {
            signalKey = NativeSodium.keyedHash(key, P2PProtocol.utf("OpenDisplay.P2P.Signaling.v1"));
            signalInvitation = RelayInvitation.derived(
                    invitation.host, config.signalingPort, signalKey);
        } catch (Exception error) {
            fail(io(error));
            return;
        } finally {
            // Both key copies are zeroed whether derivation succeeded or not.
            NativeSodium.memzero(key);
            NativeSodium.memzero(signalKey);
        }
        if (!directOnly) media = new P2PRelayChannel(OWNER, invitation, new P2PRelayChannel.Events() {
            @Override public void ready() {
                if (state == State.CLOSED) return;
                mediaReady = true;
                address = media.address();
                diagnostic("media authenticated");
                // If media authenticates first, a 4 second fallback commits the plain relay unless
                // signaling comes up; for example media ready stores expected 1, signaling ready
                // at 2 seconds bumps deadline to 2, and the timer at 4 seconds does nothing.
                if (state == State.NEGOTIATING && !signalReady) {
                    // Fall back to the plain relay if signaling does not come up in time.
                    int expected = ++deadline;
                    later(4_000, () -> {
                        if (deadline == expected && state == State.NEGOTIATING &&
                                !signalReady) commitLegacyRelay();
                    });
                }
            }
            @Override public void data(byte[] value) {
                // Media data before signaling is up means the peer is using the plain relay, so
                // the relay is committed first and the same bytes are delivered below.
                if (state == State.NEGOTIATING && !signalReady) commitLegacyRelay();
                if (state == State.RELAY) {
                    retireLosers();
                    deliver(value);
                } else if (state == State.ACK && "relay".equals(selectedPath)) {
                    bufferEarly(value);
                } else if (active()) {
                    fail(new IOException("Unexpected media before selection"));
                }
            }
            @Override public void closed(IOException error) {
                // Once direct is committed the relay is no longer needed, so its closing is not an
                // error.
                if (state == State.DIRECT || state == State.CLOSED) return;
                fail(error);
            }
        });
        signal = new P2PRelayChannel(OWNER, signalInvitation, new P2PRelayChannel.Events() {
            @Override public void ready() {
                if (state != State.NEGOTIATING) return;
                signalReady = true;
                // Bumping the counter cancels any pending legacy relay fallback.
                deadline++;
                if (address == null) address = signal.address();
                diagnostic("signaling authenticated");
                Map<String, String> hello = capabilities("hello");
                hello.put("nonce", localNonce);
                send(hello, null);
                // Overall limit of 55 seconds from signaling readiness to a committed path.
                later(55_000, () -> {
                    if (active()) fail(new IOException("P2P decision timed out"));
                });
            }
            @Override public void data(byte[] value) { consume(value); }
            // Losing signaling after a relay commit with an upgrade only stops the upgrade; before
            // any hello from the peer it falls back to the plain relay if media is ready; in the
            // remaining active cases it fails the connection.
            @Override public void closed(IOException error) {
                if (state == State.RELAY && upgrade != null) {
                    signalReady = false;
                    upgrade.signalFailed();
                } else if (!active()) {
                    return;
                } else if (directOnly) {
                    fail(error);
                } else if (remoteNonce == null) {
                    signalReady = false;
                    deadline++;
                    // If media is not ready yet, its own ready callback will schedule the
                    // fallback, because signalReady is now false.
                    if (mediaReady) commitLegacyRelay();
                } else {
                    fail(error);
                }
            }
        });
        if (media != null) media.start();
        signal.start();
    }

    /**
     * Sent in both hello and helloAck; relayUpgrade is advertised only by connections that can
     * keep a relay.
     */
    private Map<String, String> capabilities(String kind) {
        Map<String, String> map = P2PProtocol.fields(
                "kind", kind, "probeStats", "1", "gatherGate", "1", "regularProbe", "1");
        if (!directOnly) map.put("relayUpgrade", "1");
        return map;
    }

    private boolean active() { return state == State.NEGOTIATING || state == State.ACK; }

    /**
     * Signaling stays usable after a relay commit only while a negotiated upgrade may still need
     * it.
     */
    private boolean acceptsSignal() {
        return active() || (state == State.RELAY && upgradeNegotiated);
    }

    /**
     * Wraps fields in an envelope with version, role, the local nonce as sender and, once known,
     * the remote nonce as receiver, then sends one frame. The completion, if given, gets the send
     * outcome or the reason the frame could not be sent.
     */
    private void send(Map<String, String> fields, P2PRelayUpgradeSession.Completion completion) {
        if (!acceptsSignal() || !signalReady || signal == null) {
            if (completion != null) completion.done(new IOException("Signal closed"));
            return;
        }
        Map<String, String> envelope = new LinkedHashMap<>(fields);
        envelope.put("v", "1");
        envelope.put("role", "ipad");
        envelope.put("sender", localNonce);
        if (remoteNonce != null) envelope.put("receiver", remoteNonce);
        try {
            signal.send(P2PProtocol.signalFrame(envelope), error -> {
                if (state == State.CLOSED) {
                    if (completion != null) {
                        completion.done(error == null ? new IOException("Connection closed") : error);
                    }
                } else if (error != null) {
                    // While an upgrade runs on a committed relay, a signaling send error only
                    // stops the upgrade instead of failing the connection.
                    if (state == State.RELAY && upgrade != null) {
                        signalReady = false;
                        if (completion != null) completion.done(error);
                        upgrade.signalFailed();
                    } else {
                        fail(error);
                        if (completion != null) completion.done(error);
                    }
                } else if (completion != null) completion.done(null);
            });
        } catch (IOException error) {
            fail(error);
            if (completion != null) completion.done(error);
        }
    }

    // Signaling frames carry a 4-byte big-endian length prefix.
    private void consume(byte[] value) {
        if (!acceptsSignal()) return;
        try {
            // Limit is 131080 bytes, room for two maximum frames of 65536 bytes plus their two
            // 4-byte headers.
            if (value.length > 131080 - signalingInput.length)
                throw new IOException("Signal buffer full");
            byte[] next = Arrays.copyOf(signalingInput, signalingInput.length + value.length);
            System.arraycopy(value, 0, next, signalingInput.length, value.length);
            int offset = 0;
            while (next.length - offset >= 4) {
                int length = ((next[offset] & 0xff) << 24) | ((next[offset + 1] & 0xff) << 16) |
                        ((next[offset + 2] & 0xff) << 8) | (next[offset + 3] & 0xff);
                // A frame body must be 1 to 65536 bytes; any other length fails the connection.
                if (length <= 0 || length > 65536) throw new IOException("Invalid signal frame");
                // An incomplete frame waits for more input; for example header 00 00 00 05
                // followed by 3 bytes gives 7 available, fewer than 9, so they are kept.
                if (next.length - offset < 4 + length) break;
                Map<String, String> message = P2PProtocol.parseSignal(Arrays.copyOfRange(
                        next, offset + 4,
                        offset + 4 + length));
                offset += 4 + length;
                // Only version 1 frames from the mac role are accepted.
                if (!"1".equals(message.get("v")) ||
                        !"mac".equals(message.get("role"))) throw new IOException("Wrong signaling role");
                handle(message);
                // Handling may commit or fail the connection; once signaling is no longer
                // accepted, any remaining bytes are dropped.
                if (!acceptsSignal()) {
                    signalingInput = new byte[0];
                    return;
                }
            }
            // Only the unparsed tail is kept for the next call.
            signalingInput = Arrays.copyOfRange(next, offset, next.length);
        } catch (IOException | RuntimeException error) {
            fail(io(error));
        }
    }

    /**
     * Applies one signaling message. A hello must come first and only once, and its sender must
     * equal its nonce; every later message must name the remote nonce as sender and the local
     * nonce as receiver.
     */
    private void handle(Map<String, String> message) throws IOException {
        String kind = message.get("kind");
        if ("hello".equals(kind)) {
            // A second hello or one whose sender differs from its nonce ends the exchange.
            if (remoteNonce != null || !Objects.equals(message.get("sender"), message.get("nonce")))
                throw new IOException("Repeated hello");
            // The nonce is checked through P2PProtocol.nonce before it is stored.
            P2PProtocol.nonce(message.get("nonce"));
            if (message.containsKey("receiver") &&
                    !localNonce.equals(message.get("receiver"))) throw new IOException("Stale signaling receiver");
            remoteNonce = message.get("nonce");
            peerStats = "1".equals(message.get("probeStats"));
            peerGather = "1".equals(message.get("gatherGate"));
            peerRegular = "1".equals(message.get("regularProbe"));
            peerUpgrade = "1".equals(message.get("relayUpgrade"));
            send(capabilities("helloAck"), null);
            return;
        }
        if (remoteNonce == null || !remoteNonce.equals(message.get("sender")) ||
                !localNonce.equals(message.get("receiver"))) throw new IOException("Stale signaling transcript");
        // Upgrade control messages are only valid on a committed relay with a negotiated,
        // installed upgrade session.
        if (kind != null && kind.startsWith("upgrade")) {
            if (state != State.RELAY || !upgradeNegotiated || upgrade == null)
                throw new IOException("Unnegotiated upgrade");
            upgrade.consumeControl(message);
            return;
        }
        if ("helloAck".equals(kind)) {
            if (helloConfirmed || peer != null) throw new IOException("Repeated acknowledgement");
            // A feature stays on only if the peer advertised it in both hello and helloAck; relay
            // upgrade also needs this side not to be direct-only.
            peerStats &= "1".equals(message.get("probeStats"));
            peerGather &= "1".equals(message.get("gatherGate"));
            peerRegular &= "1".equals(message.get("regularProbe"));
            peerUpgrade &= "1".equals(message.get("relayUpgrade"));
            gated = peerGather;
            upgradeNegotiated = !directOnly && peerUpgrade;
            helloConfirmed = true;
            diagnostic("fresh nonce confirmed");
            // The direct peer is created only after the nonce exchange is confirmed in both
            // directions.
            startPeer();
            return;
        }
        switch (kind == null ? "" : kind) {
            case "gathered":
                if (!gated) throw new IOException("Unnegotiated gather barrier");
                // The remote gathered marker counts once, and only while negotiation is still open
                // and the direct path has not been given up.
                if (state == State.NEGOTIATING && !released && !unavailable && !remoteGathered) {
                    remoteGathered = true;
                    releaseGather();
                }
                break;
            case "rtc":
                if (state != State.NEGOTIATING) return;
                // Counts only messages carrying a candidate; the 65th fails the connection.
                if (message.containsKey("candidate") && ++remoteCandidates > 64)
                    throw new IOException("Too many peer candidates");
                if (peer != null) peer.receive(message);
                // A message with an sdp field means the peer's description has arrived, one of the
                // conditions for releasing the gather gate.
                if (message.containsKey("sdp")) {
                    descriptionReady = true;
                    releaseGather();
                }
                break;
            case "select":
                String path = message.get("path");
                // The chosen path must already be usable here: p2p needs the local direct peer
                // open, relay needs the media channel authenticated.
                boolean open = "p2p".equals(path) ? localOpen : mediaReady;
                if (state != State.NEGOTIATING || (!"relay".equals(path) &&
                        !"p2p".equals(path)) || !open)
                    throw new IOException("Invalid selected path");
                selectedPath = path;
                state = State.ACK;
                // The peer has 5 seconds for the ack to be sent and the path committed.
                later(5_000, () -> {
                    if (state == State.ACK) fail(new IOException("Path ACK timed out"));
                });
                send(P2PProtocol.fields("kind", "ack", "path", path), error -> {
                    // Commit happens only after the ack was written to signaling and nothing has
                    // changed the state meanwhile.
                    if (error == null && state == State.ACK) commit(path);
                });
                break;
            case "ready":
                remoteOpen = true;
                break;
            case "unavailable":
                if (state == State.NEGOTIATING) {
                    unavailable = true;
                    // A direct-only connection has nothing to fall back to, so the peer's
                    // unavailability fails it.
                    if (directOnly) fail(new IOException("Direct probe unavailable"));
                }
                break;
            case "iceStats":
                // At most 16 remote stats messages are logged; later ones are ignored.
                if (receivedStats++ >= 16) break;
                Map<String, String> remote = new LinkedHashMap<>(message);
                // Envelope fields are removed so only counters remain for validation.
                for (String field : Arrays.asList("kind", "v", "role", "sender", "receiver")) remote.remove(field);
                Map<String, String> sanitized = normalizeStats(remote);
                if (sanitized != null) diagnostic("remote iceStats " + summary(sanitized));
                break;
            default:
                throw new IOException("Unknown signaling message");
        }
    }

    /**
     * Joins entries as key=value separated by spaces; with the sorted map from normalizeStats the
     * order is stable.
     */
    private static String summary(Map<String, String> values) {
        StringBuilder builder = new StringBuilder();
        for (Map.Entry<String, String> entry : values.entrySet()) {
            builder.append(entry.getKey()).append('=').append(entry.getValue()).append(' ');
        }
        return builder.toString().trim();
    }

    /**
     * Creates and starts the direct peer. A remembered port is reused only when both sides agreed
     * on the gather gate and regular probing, and without configured servers it uses STUN on the
     * relay host at port 3478 plus a public STUN server.
     */
    private void startPeer() {
        int inheritedPort = gated && peerRegular ? PortHints.take(invitation) : 0;
        String[] servers = config.servers != null ? config.servers : new String[]{
                "stun:" + invitation.host + ":3478",
                "stun:stun.cloudflare.com:3478"
        };
        try {
            peer = new P2PDirectPeer(OWNER, new P2PDirectPeer.Events() {
                @Override public void signal(Map<String, String> fields) {
                    // Peer signaling stops once direct has been declared unavailable or
                    // negotiation is over.
                    if (state == State.NEGOTIATING && !unavailable) {
                        Map<String, String> copy = new LinkedHashMap<>(fields);
                        copy.put("kind", "rtc");
                        send(copy, null);
                    }
                }
                @Override public void gathered() {
                    if (state == State.NEGOTIATING && !localGathered) {
                        localGathered = true;
                        // With the gate, this side announces its own gathering and tries to
                        // release, since the remote marker and description may already be in.
                        if (gated) {
                            send(P2PProtocol.fields("kind", "gathered"), null);
                            releaseGather();
                            // If the gate is still closed 8 seconds after local gathering, direct
                            // is given up: direct-only fails, otherwise the peer is told
                            // unavailable.
                            later(8_000, () -> {
                                if (state == State.NEGOTIATING && !released) {
                                    released = true;
                                    unavailable = true;
                                    if (directOnly) {
                                        fail(new IOException("Gather timed out"));
                                    } else {
                                        send(P2PProtocol.fields("kind", "unavailable"), null);
                                    }
                                }
                            });
                        }
                    }
                }
                @Override public void open() {
                    if (state != State.NEGOTIATING) return;
                    localOpen = true;
                    // Tells the remote side the direct path is open.
                    send(P2PProtocol.fields("kind", "ready"), null);
                }
                @Override public void data(byte[] value) {
                    // The first direct bytes after commit retire the unused relay and signaling
                    // channels.
                    if (state == State.DIRECT) {
                        retireLosers();
                        deliver(value);
                    } else if (state == State.ACK &&
                            "p2p".equals(selectedPath)) {
                        bufferEarly(value);
                    } else if (active()) {
                        fail(new IOException("Early direct application bytes"));
                    }
                }
                @Override public void closed(IOException error) {
                    if (state == State.RELAY || state == State.CLOSED) return;
                    // After the relay has been chosen, a failing direct peer does not matter.
                    if (state == State.ACK &&
                            "relay".equals(selectedPath)) return;
                    if (state == State.NEGOTIATING) {
                        unavailable = true;
                        if (directOnly) fail(error);
                        else send(P2PProtocol.fields("kind", "unavailable"), null);
                    } else {
                        fail(error);
                    }
                }
                @Override public void stats(Map<String, String> values) {
                    // Stats are only sent during negotiation after hello is confirmed, at most 16
                    // times, and only valid maps count.
                    if (!active() || !helloConfirmed || sentStats >= 16) return;
                    Map<String, String> sanitized = normalizeStats(values);
                    if (sanitized == null) return;
                    sentStats++;
                    diagnostic("local iceStats " + summary(sanitized));
                    // Stats are shared with the remote side only if it agreed to receive them.
                    if (peerStats) {
                        Map<String, String> copy = new LinkedHashMap<>(sanitized);
                        copy.put("kind", "iceStats");
                        send(copy, null);
                    }
                }
                @Override public void diagnostic(String message) { P2PRemoteConnection.this.diagnostic(message); }
            }, servers, gated, gated && peerRegular, inheritedPort);
            if (gated) diagnostic("gather gate negotiated");
            if (gated && peerRegular) diagnostic("regular NAT staged IPv4 enabled");
            peer.start();
            scheduleStats();
        } catch (LinkageError | RuntimeException error) {
            unavailable = true;
            if (directOnly) fail(new IOException("Native direct transport unavailable"));
            else send(P2PProtocol.fields("kind", "unavailable"), null);
        }
    }

    /**
     * Asks the peer for stats every 5 seconds while negotiating, until 16 valid maps have been
     * sent.
     */
    private void scheduleStats() {
        later(5_000, () -> {
            if (!active() || peer == null) return;
            peer.emitStats();
            if (sentStats < 16) scheduleStats();
        });
    }

    /**
     * Releases the gate once, only when both sides have gathered and the remote description has
     * arrived; released is set before the call so a failure is not retried.
     */
    private void releaseGather() {
        if (state != State.NEGOTIATING || unavailable || !gated || !localGathered ||
                !remoteGathered || !descriptionReady || released || peer == null) return;
        try {
            released = true;
            peer.release();
            diagnostic("gather gate released");
        } catch (IOException error) {
            unavailable = true;
            if (directOnly) fail(error);
            else send(P2PProtocol.fields("kind", "unavailable"), null);
        }
    }

    /**
     * Only for the case where signaling never came up but the media relay did.
     */
    private void commitLegacyRelay() {
        if (!signalReady && mediaReady && state == State.NEGOTIATING) commit("relay");
    }

    /**
     * Commits the chosen path: state, route and description are set, listeners and the waiting
     * connect are released, the upgrade starts, and bytes buffered during ACK are delivered in
     * order.
     */
    private void commit(String path) {
        if (!active()) return;
        deadline++;
        state = "p2p".equals(path) ? State.DIRECT : State.RELAY;
        if (state == State.RELAY) {
            // On relay the direct peer is closed; an upgrade opens its own direct connection
            // later.
            if (peer != null) {
                peer.close();
                peer = null;
            }
            if (upgradeNegotiated) installUpgrade();
        }
        route = state == State.DIRECT && peer != null ? peer.route() : "relay";
        description = state == State.DIRECT ? "P2P直连 · 已加密" : "中继连接 · 已加密";
        notifyPath();
        ready = true;
        readyLatch.countDown();
        if (events != null) events.ready();
        if (upgrade != null) upgrade.start();
        // Buffered bytes are copied out first so delivery can run with a cleared early buffer; the
        // loop stops if a delivery fails the connection.
        List<byte[]> buffered = new ArrayList<>(early);
        early.clear();
        earlyBytes = 0;
        for (byte[] value : buffered) {
            if (state != State.RELAY && state != State.DIRECT) break;
            retireLosers();
            deliver(value);
        }
    }

    /**
     * Installs the relay upgrade session. Its factory derives the next key by keyed-hashing the
     * current key with the label, remote nonce, local nonce and the session's material, then
     * builds a direct-only connection to the same host and port.
     */
    private void installUpgrade() {
        upgrade = new P2PRelayUpgradeSession(OWNER, material -> {
            byte[] remoteNonceBytes = P2PProtocol.nonce(remoteNonce);
            byte[] localNonceBytes = P2PProtocol.nonce(localNonce);
            byte[] currentKey = invitation.key();
            byte[] nextKey = null;
            try {
                ByteArrayOutputStream salt = new ByteArrayOutputStream();
                salt.write(P2PProtocol.utf("OpenDisplay.P2P.RelayUpgrade.v1"));
                salt.write(remoteNonceBytes);
                salt.write(localNonceBytes);
                salt.write(material);
                nextKey = NativeSodium.keyedHash(currentKey, salt.toByteArray());
                RelayInvitation next = RelayInvitation.derived(
                        invitation.host, invitation.port, nextKey);
                try {
                    return new P2PRemoteConnection(next, true, config);
                } finally {
                    // The new connection derives its own copy in its constructor, so this
                    // temporary invitation is destroyed right away.
                    next.destroy();
                }
            } finally {
                NativeSodium.memzero(currentKey);
                NativeSodium.memzero(nextKey);
                NativeSodium.memzero(localNonceBytes);
                NativeSodium.memzero(remoteNonceBytes);
            }
        }, (value, completion) -> {
            // Relay frames for the upgrade go over the media channel while it exists.
            if (media == null) completion.done(new IOException("Relay closed"));
            else media.send(value, completion);
        }, this::send, new P2PRelayUpgradeSession.Sink() {
            @Override public void data(byte[] value) { deliverApplication(value); }
            @Override public void fail(IOException error) { P2PRemoteConnection.this.fail(error); }
            @Override public void promoted(String route) {
                // Promotion only applies to a committed relay; it changes the reported route and
                // description without a new commit.
                if (state != State.RELAY) return;
                state = State.DIRECT;
                P2PRemoteConnection.this.route = route;
                description = "P2P直连 · 已加密";
                notifyPath();
            }
            @Override public void confirmed() { retireLosers(); }
            @Override public void diagnostic(String message) { P2PRemoteConnection.this.diagnostic(message); }
        });
        // Applies a setUpgradeAllowed(false) that arrived before the session existed.
        if (!allowed) upgrade.setAllowed(false);
    }

    /**
     * Closes the channels the committed path no longer needs, once. On relay with an upgrade it is
     * deferred, because the upgrade still needs signaling; on plain relay only signaling is
     * closed.
     */
    private void retireLosers() {
        if (retired || (state == State.RELAY && upgrade != null)) return;
        retired = true;
        if (state == State.DIRECT && media != null) {
            media.close();
            media = null;
        }
        if (signal != null) {
            signal.close();
            signal = null;
        }
    }

    /**
     * With an upgrade present, relay bytes go through it first.
     */
    private void deliver(byte[] value) {
        if (upgrade != null) upgrade.receiveRelay(value);
        else deliverApplication(value);
    }

    private void deliverApplication(byte[] value) {
        if (state == State.CLOSED || closeRequested.get()) return;
        if (events != null) events.data(value);
        else if (!input.append(value)) fail(new IOException("Application receive queue full"));
    }

    private void bufferEarly(byte[] value) {
        // Early bytes are capped at 1,048,576 in total; the check is written as a subtraction so
        // the sum cannot overflow.
        if (value.length > 1048576 - earlyBytes) {
            fail(new IOException("Early stream full"));
            return;
        }
        earlyBytes += value.length;
        early.add(value.clone());
    }

    /**
     * Copies the data, then picks the route on the owner thread: the upgrade session if present,
     * otherwise the direct peer or the media relay for the committed state.
     */
    @Override public void sendPlainData(byte[] value, P2PRelayUpgradeSession.Completion completion) {
        byte[] copy = value.clone();
        OWNER.execute(() -> {
            if (state == State.CLOSED || closeRequested.get()) {
                completion.done(new IOException("Connection closed"));
            } else if (upgrade != null && (state == State.RELAY || state == State.DIRECT)) {
                upgrade.sendApplication(copy, completion);
            } else if (state == State.DIRECT && peer != null) {
                peer.send(copy, completion::done);
            } else if (state == State.RELAY && media != null) {
                media.send(copy, completion);
            } else {
                completion.done(new IOException("Path not committed"));
            }
        });
    }

    /**
     * Records the error, marks the connection closed, ends reads and wakes writers, then tears
     * down on the current thread.
     */
    private void fail(IOException error) {
        failure = error;
        closeRequested.set(true);
        input.end(error);
        for (Waiter waiter : publicWrites) waiter.done(error);
        closeOnOwner(error);
    }

    private void closeOnOwner(IOException error) {
        if (state == State.CLOSED) return;
        // Read before the peer and upgrade are closed, while the bound port is still known.
        int port = localBoundPort();
        // Only a direct path that used the gather gate and regular probing, on a port of 1024 or
        // more, is remembered for the next attempt with this invitation.
        if (state == State.DIRECT && gated && peerRegular && port >= 1024) {
            PortHints.store(invitation, port);
        }
        state = State.CLOSED;
        // Bumping the counter stops any timer already running from acting on the closed
        // connection.
        deadline++;
        for (ScheduledFuture<?> timer : timers) timer.cancel(false);
        timers.clear();
        if (upgrade != null) {
            upgrade.stop();
            upgrade = null;
        }
        if (media != null) {
            media.close();
            media = null;
        }
        if (signal != null) {
            signal.close();
            signal = null;
        }
        if (peer != null) {
            peer.close();
            peer = null;
        }
        early.clear();
        earlyBytes = 0;
        signalingInput = new byte[0];
        // Key material of both invitations is destroyed once nothing can use it.
        invitation.destroy();
        if (signalInvitation != null) signalInvitation.destroy();
        // Releases connect in case teardown happened before any commit.
        readyLatch.countDown();
        if (events != null) {
            events.closed(error == null ? new IOException("Connection closed") : error);
        }
    }

    /**
     * Safe from any thread; only the first call acts. Readers, writers and connect are woken at
     * once, then teardown runs on the owner thread.
     */
    @Override public void close() {
        if (!closeRequested.compareAndSet(false, true)) return;
        IOException error = new IOException("Connection closed");
        failure = error;
        input.end(error);
        for (Waiter waiter : publicWrites) waiter.done(error);
        readyLatch.countDown();
        OWNER.execute(() -> closeOnOwner(error));
    }

    @Override public boolean isClosed() { return closeRequested.get(); }
    @Override public String selectedRoute() { return route; }

    /**
     * Prefers the upgrade session's reusable port, otherwise the direct peer's, and 0 when neither
     * exists.
     */
    @Override public int localBoundPort() {
        P2PRelayUpgradeSession current = upgrade;
        if (current != null) return current.reusableBoundPort();
        P2PDirectPeer direct = peer;
        return direct == null ? 0 : direct.localBoundPort();
    }

    @Override public String pathDescription() { return description; }

    @Override public void setPathListener(RemoteTransport.PathListener listener) {
        pathListener = listener;
        // Replays the current description on the owner thread, unless the connection has closed or
        // another listener replaced this one.
        OWNER.execute(() -> {
            if (!isClosed() && listener == pathListener) notifyPath();
        });
    }

    private void notifyPath() {
        RemoteTransport.PathListener listener = pathListener;
        if (listener != null) listener.changed(description);
        // The log shows only relay, routes starting with P2P, or unselected.
        String normalized = route.equals("relay")
                ? "relay"
                : route.startsWith("P2P")
                        ? route
                        : "unselected";
        diagnostic("selected transport " + normalized);
    }

    /**
     * Stored so an upgrade session installed later starts with the same setting.
     */
    @Override public void setUpgradeAllowed(boolean value) {
        OWNER.execute(() -> {
            allowed = value;
            if (upgrade != null) upgrade.setAllowed(value);
        });
    }

    @Override public InputStream getInputStream() { return publicInput; }
    @Override public InetAddress getInetAddress() { return address; }
    /**
     * Zero is allowed and passed through; only negative values are rejected.
     */
    @Override public void setSoTimeout(int value) throws SocketException {
        if (value < 0) throw new SocketException("Invalid timeout");
        input.timeout(value);
    }
    @Override public OutputStream getOutputStream() { return output; }

    /**
     * Drops finished timers before adding one so the list does not grow; the action runs only if
     * the connection is not closed by then.
     */
    private void later(long delay, Runnable action) {
        Iterator<ScheduledFuture<?>> iterator = timers.iterator();
        while (iterator.hasNext()) if (iterator.next().isDone()) iterator.remove();
        ScheduledFuture<?> timer = OWNER.schedule(() -> {
            if (state != State.CLOSED) action.run();
        }, delay, TimeUnit.MILLISECONDS);
        timers.add(timer);
    }

    private void diagnostic(String message) { Log.i("XHDisplay", "p2p " + message); }

    /**
     * Wraps non-IO exceptions so callers see one exception type.
     */
    private static IOException io(Exception error) {
        return error instanceof IOException ? (IOException) error : new IOException("P2P protocol failed", error);
    }

    /**
     * Returns null unless every required counter is present, no unknown key appears, and every
     * value is 1 to 13 digits no larger than 1,000,000,000,000; values are re-rendered without
     * leading zeros, so 0012 becomes 12, in a key-sorted map.
     */
    private static Map<String, String> normalizeStats(Map<String, String> stats) {
        if (!stats.keySet().containsAll(REQUIRED) || !STATS.containsAll(stats.keySet())) return null;
        Map<String, String> result = new TreeMap<>();
        for (Map.Entry<String, String> entry : stats.entrySet()) {
            // At most 13 digits keeps parseLong from overflowing; the size check below rejects
            // values between 1e12 and 9,999,999,999,999.
            if (!entry.getValue().matches("[0-9]{1,13}")) return null;
            try {
                long value = Long.parseLong(entry.getValue());
                if (value > 1_000_000_000_000L) return null;
                result.put(entry.getKey(), Long.toString(value));
            } catch (NumberFormatException ignored) {
                return null;
            }
        }
        return result;
    }

    static {
        // Cancelled timers leave the executor queue at once instead of waiting for their delay.
        OWNER.setRemoveOnCancelPolicy(true);
        REQUIRED = new HashSet<>(Arrays.asList(
                "bindTxAttempt", "bindRxRequest", "bindTxResponse", "bindRxSuccess", "peerRxPreverify",
                "verifyFail", "unknownTransaction", "roleConflict", "prflxAdded", "serverSuccess",
                "sendFailure", "networkUnreachable", "overlap"));
        STATS = new HashSet<>(REQUIRED);
        STATS.addAll(Arrays.asList(
                "regularStageStarts", "regularHardDelays", "regularLowPhases",
                "regularLowAccepted", "regularUnsupported", "regularPoisoned",
                "directUdpRx", "directUdpRemoteSource", "directUdpUnmatchedSource",
                "directUdpServerSource", "directUdpStateIgnored", "directUdpStunRecognized",
                "directUdpStunParseFailed", "directUdpNonStun", "directUdpBindingRequest",
                "directUdpBindingSuccess", "directUdpBindingError", "elapsedMs",
                "publicV4CheckAttempt", "publicV4SocketAccepted", "publicV4SocketRejected",
                "mappingSamples", "mappingStable", "mappingVaries"));
    }

    /**
     * Completion for one blocking write; the first outcome wins and later calls are ignored, so a
     * late send result cannot replace a close error.
     */
    private static final class Waiter implements P2PRelayUpgradeSession.Completion {
        final CountDownLatch done = new CountDownLatch(1);
        final AtomicBoolean finished = new AtomicBoolean();
        volatile IOException error;
        @Override public void done(IOException failure) {
            if (finished.compareAndSet(false, true)) {
                error = failure;
                done.countDown();
            }
        }
    }
}
