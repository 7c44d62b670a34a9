/*
 * The computer stand-in's side of P2PRemoteConnection and P2PRelayUpgradeSession: the signaling
 * room on the relay (role mac, its own nonce, hello/helloAck, its NativeDataChannel's offer and
 * candidates, gathered, ready, select), the media room, and, on a relay session, the upgrade to
 * the direct channel (upgradeStart, prepare, fences, commit, confirmation marker) with
 * RelayUpgradeWire records on both paths.
 */
package com.calvanex.display;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

final class ComputerP2P implements java.io.Closeable {
    /** What the computer selects: the direct channel, the relay, or the relay after saying the direct path is unavailable. */
    enum Mode { DIRECT, RELAY, UNAVAILABLE }

    private final ComputerStandIn computer;
    private final RelayInvitation invitation;
    private final Mode mode;
    private final boolean directOnly;
    private final String nonce = P2PProtocol.b64(NativeSodium.random(32));
    private final ExecutorService owner = Executors.newSingleThreadExecutor(task -> {
        Thread thread = new Thread(task, "computer-p2p");
        thread.setDaemon(true);
        return thread;
    });
    private final BlockingQueue<Map<String, String>> signals = new LinkedBlockingQueue<>();
    private final CompletableFuture<Void> channelOpen = new CompletableFuture<>();
    private final Pipe direct = new Pipe();
    private ComputerStandIn.RelayChannel signal;
    private ComputerStandIn.RelayChannel media;
    private NativeDataChannel channel;
    private String phoneNonce;
    /** The session's byte path once the phone acked the selection. */
    private Upgrade wire;
    volatile boolean closed;

    ComputerP2P(ComputerStandIn computer, RelayInvitation invitation, Mode mode, boolean directOnly) {
        this.computer = computer;
        this.invitation = invitation;
        this.mode = mode;
        this.directOnly = directOnly;
    }

    private static RelayInvitation signaling(RelayInvitation invitation) throws IOException {
        byte[] key = invitation.key();
        byte[] signalKey = NativeSodium.keyedHash(key, P2PProtocol.utf("OpenDisplay.P2P.Signaling.v1"));
        return RelayInvitation.derived(invitation.host, 9444, signalKey);
    }

    /** Received direct-channel messages, as one ordered byte stream. */
    private static final class Pipe {
        final BlockingQueue<byte[]> chunks = new LinkedBlockingQueue<>();
        final InputStream input = new ComputerStandIn.ChunkInput() {
            @Override byte[] next() throws IOException {
                try {
                    return chunks.take();
                } catch (InterruptedException stop) {
                    throw new IOException("closed");
                }
            }
        };
    }

    private void send(Map<String, String> fields) throws IOException {
        fields.put("v", "1");
        fields.put("role", "mac");
        fields.put("sender", nonce);
        if (phoneNonce != null) fields.put("receiver", phoneNonce);
        synchronized (signal.streams.output) {
            signal.streams.output.write(P2PProtocol.signalFrame(fields));
            signal.streams.output.flush();
        }
    }

    private void readSignals() {
        try {
            InputStream in = signal.streams.input;
            while (!closed) {
                byte[] header = new byte[4];
                WireProtocol.readExact(in, header, 0, 4);
                int length = ((header[0] & 0xff) << 24) | ((header[1] & 0xff) << 16) | ((header[2] & 0xff) << 8) | (header[3] & 0xff);
                byte[] payload = new byte[length];
                WireProtocol.readExact(in, payload, 0, length);
                signals.put(P2PProtocol.parseSignal(payload));
            }
        } catch (Exception ended) {
            signals.add(P2PProtocol.fields("kind", "closed"));
        }
    }

    private Map<String, String> next(String kind) throws Exception {
        while (true) {
            Map<String, String> message = signals.poll(30, TimeUnit.SECONDS);
            if (message == null || "closed".equals(message.get("kind"))) throw new IOException("signaling ended waiting for " + kind);
            if (kind.equals(message.get("kind"))) return message;
            other(message);
        }
    }

    /** Messages that may come at any time: the phone's candidates, its readiness, its stats. */
    private void other(Map<String, String> message) throws Exception {
        String kind = message.get("kind");
        if ("rtc".equals(kind) && channel != null) {
            // Applied on the channel's own thread, in the order they came.
            owner.execute(() -> {
                if (message.containsKey("sdp")) channel.setRemoteDescription(message.get("sdp"), message.get("type"));
                else channel.addRemoteCandidate(message.get("candidate"), message.get("mid"));
            });
        } else if ("ready".equals(kind)) {
            phoneReady = true;
        } else if (kind != null && kind.startsWith("upgrade") && wire != null) {
            wire.control(message);
        }
    }

    private volatile boolean phoneReady;
    /** The phone closed the relay media room after choosing the direct channel. */
    volatile boolean mediaRetired;

    /**
     * Meets the phone in both rooms, negotiates and selects the path; the computer session runs
     * over it. Blocks until the phone acked the selection.
     */
    ComputerStandIn.Session connect() throws Exception {
        CompletableFuture<ComputerStandIn.RelayChannel> mediaRoom = directOnly ? null : CompletableFuture.supplyAsync(() -> {
            try {
                return ComputerStandIn.relayChannel(invitation);
            } catch (Exception failed) {
                throw new IllegalStateException(failed);
            }
        });
        signal = ComputerStandIn.relayChannel(signaling(invitation));
        Thread reader = new Thread(this::readSignals, "computer-signal");
        reader.setDaemon(true);
        reader.start();
        // The relay may be selected only once the phone has authenticated its media room: the
        // hello goes out after both sides' media proofs, and the selection follows the phone's
        // answer to it.
        if (mode != Mode.DIRECT) media = mediaRoom.get(20, TimeUnit.SECONDS);
        send(P2PProtocol.fields("kind", "hello", "nonce", nonce, "probeStats", "1", "gatherGate", "1", "regularProbe", "0", "relayUpgrade", "1"));
        phoneNonce = next("hello").get("nonce");
        send(P2PProtocol.fields("kind", "helloAck", "probeStats", "1", "gatherGate", "1", "regularProbe", "0", "relayUpgrade", "1"));
        next("helloAck");
        if (mode == Mode.UNAVAILABLE) send(P2PProtocol.fields("kind", "unavailable"));
        if (mode == Mode.DIRECT) {
            openDirect();
            media = mediaRoom.get(20, TimeUnit.SECONDS);
        }
        String path = mode == Mode.DIRECT ? "p2p" : "relay";
        send(P2PProtocol.fields("kind", "select", "path", path));
        Map<String, String> ack = next("ack");
        if (!path.equals(ack.get("path"))) throw new IOException("phone acked another path");
        ComputerStandIn.print("手机已确认通道：" + path);
        Thread control = new Thread(this::controlLoop, "computer-signal-control");
        control.setDaemon(true);
        control.start();
        if (mode == Mode.DIRECT) {
            Thread retired = new Thread(() -> {
                try {
                    while (media.streams.input.read() >= 0) { }
                } catch (IOException ended) {
                    // the phone closed its side of the media room
                }
                mediaRetired = true;
            }, "computer-media-watch");
            retired.setDaemon(true);
            retired.start();
            return computer.session(direct.input, directOutput(), this);
        }
        wire = new Upgrade();
        return computer.session(wire.input, wire.output, this);
    }

    private void controlLoop() {
        try {
            while (!closed) {
                Map<String, String> message = signals.take();
                if ("closed".equals(message.get("kind"))) return;
                other(message);
            }
        } catch (Exception ended) {
            ComputerStandIn.print("信令结束：" + ended.getMessage());
        }
    }

    /** Opens the data channel, taking the phone's answer and candidates, until both ends are open. */
    private void openDirect() throws Exception {
        openChannel();
        long end = System.currentTimeMillis() + 20_000;
        while (!(phoneReady && channelOpen.isDone()) && System.currentTimeMillis() < end) {
            Map<String, String> message = signals.poll(100, TimeUnit.MILLISECONDS);
            if (message != null) other(message);
        }
        if (!channelOpen.isDone() || !phoneReady) throw new IOException("direct channel did not open");
    }

    /** The computer's own data channel, as offerer; its description and candidates go to the phone. */
    private void openChannel() {
        owner.execute(() -> {
            channel = new NativeDataChannel(owner, new NativeDataChannel.Listener() {
                @Override public void onDescription(String sdp, String type) { signalQuietly(P2PProtocol.fields("kind", "rtc", "sdp", sdp, "type", type)); }
                @Override public void onCandidate(String candidate, String mid) {
                    signalQuietly(P2PProtocol.fields("kind", "rtc", "candidate", candidate, "mid", mid));
                }
                @Override public void onState(int peer, int ice, int gathering) { }
                @Override public void onGathered() { signalQuietly(P2PProtocol.fields("kind", "gathered")); }
                @Override public void onOpen() {
                    signalQuietly(P2PProtocol.fields("kind", "ready"));
                    channelOpen.complete(null);
                }
                @Override public void onData(byte[] data) { direct.chunks.add(data); }
                @Override public void onClosed(int status) { direct.chunks.add(new byte[0]); }
                @Override public void onStats(String report) { }
            }, new String[0], true, 0);
            channel.start(true);
        });
    }

    private void signalQuietly(Map<String, String> fields) {
        try {
            send(fields);
        } catch (IOException ended) {
            ComputerStandIn.print("信令发送失败：" + ended.getMessage());
        }
    }

    /** Bytes to the direct channel, in messages of at most 16 KiB. */
    private OutputStream directOutput() {
        return new OutputStream() {
            @Override public void write(int value) throws IOException { write(new byte[] {(byte) value}, 0, 1); }

            @Override public synchronized void write(byte[] source, int offset, int length) throws IOException {
                for (int done = 0; done < length; ) {
                    int count = Math.min(16_384, length - done);
                    byte[] chunk = Arrays.copyOfRange(source, offset + done, offset + done + count);
                    while (channel.bufferedAmount() > 1 << 20) {
                        try {
                            Thread.sleep(2);
                        } catch (InterruptedException stop) {
                            throw new IOException("closed");
                        }
                    }
                    if (!channel.send(chunk)) throw new IOException("direct channel closed");
                    done += count;
                }
            }
        };
    }

    /** Asks to move this relay session to the direct path; true once the phone promoted it. */
    boolean upgrade() throws Exception {
        return wire != null && wire.start();
    }

    /**
     * The relay session's byte path, in RelayUpgradeWire records, and its move to the direct
     * channel: the computer fences the relay after upgradePrepare and commits once the phone says
     * it drained; after the commit ack its confirmation marker leads on the direct path.
     */
    private final class Upgrade {
        private final RelayUpgradeWire.SendSequence sent = new RelayUpgradeWire.SendSequence();
        private final RelayUpgradeWire.ReceiveSequence received = new RelayUpgradeWire.ReceiveSequence();
        private final Pipe plain = new Pipe();
        private final ArrayDeque<byte[]> held = new ArrayDeque<>();
        private boolean frozen;
        private OutputStream path;
        private ComputerP2P child;
        private byte[] attempt;
        private final CompletableFuture<Boolean> promoted = new CompletableFuture<>();
        private final CompletableFuture<Map<String, String>> ready = new CompletableFuture<>();
        private final CompletableFuture<Map<String, String>> drained = new CompletableFuture<>();
        private final CompletableFuture<Map<String, String>> commitAck = new CompletableFuture<>();
        private final CompletableFuture<Void> phoneFence = new CompletableFuture<>();
        final InputStream input = plain.input;

        Upgrade() {
            path = media.streams.output;
            Thread relayReader = new Thread(() -> readRecords(media.streams.input, false), "computer-relay-records");
            relayReader.setDaemon(true);
            relayReader.start();
        }

        private void readRecords(InputStream in, boolean directPath) {
            RelayUpgradeWire.Parser parser = new RelayUpgradeWire.Parser();
            byte[] buffer = new byte[32 * 1024];
            try {
                for (int n; (n = in.read(buffer)) >= 0; ) {
                    for (RelayUpgradeWire.Record record : parser.append(Arrays.copyOf(buffer, n))) {
                        received.accept(record);
                        if (record.kind == RelayUpgradeWire.DATA) plain.chunks.add(record.payload);
                        else if (record.kind == RelayUpgradeWire.FENCE && !directPath) {
                            phoneFence.complete(null);
                            return;
                        }
                    }
                }
            } catch (IOException ended) {
                // the path closed
            }
            if (directPath || !phoneFence.isDone()) plain.chunks.add(new byte[0]);
        }

        final OutputStream output = new OutputStream() {
            @Override public void write(int value) throws IOException { write(new byte[] {(byte) value}, 0, 1); }

            @Override public void write(byte[] source, int offset, int length) throws IOException {
                synchronized (Upgrade.this) {
                    for (int done = 0; done < length; ) {
                        int count = Math.min(RelayUpgradeWire.MAX_PAYLOAD, length - done);
                        byte[] payload = Arrays.copyOfRange(source, offset + done, offset + done + count);
                        // Held payloads are numbered only once they go out, after the confirmation marker.
                        if (frozen) held.add(payload);
                        else path.write(sent.data(payload));
                        done += count;
                    }
                }
            }

            @Override public void flush() throws IOException {
                synchronized (Upgrade.this) {
                    if (!frozen) path.flush();
                }
            }
        };

        void control(Map<String, String> message) {
            String kind = message.get("kind");
            if ("upgradeReady".equals(kind)) ready.complete(message);
            else if ("upgradeDrained".equals(kind)) drained.complete(message);
            else if ("upgradeCommitAck".equals(kind)) commitAck.complete(message);
            else if ("upgradeAbortRequest".equals(kind) || "upgradeAbort".equals(kind)) promoted.complete(false);
        }

        boolean start() throws Exception {
            attempt = NativeSodium.random(32);
            ByteArrayOutputStream salt = new ByteArrayOutputStream();
            salt.write(P2PProtocol.utf("OpenDisplay.P2P.RelayUpgrade.v1"));
            salt.write(P2PProtocol.nonce(nonce));
            salt.write(P2PProtocol.nonce(phoneNonce));
            salt.write(attempt);
            byte[] key = invitation.key();
            RelayInvitation next = RelayInvitation.derived(invitation.host, invitation.port, NativeSodium.keyedHash(key, salt.toByteArray()));
            String id = P2PProtocol.b64(attempt);
            send(P2PProtocol.fields("kind", "upgradeStart", "attempt", id));
            child = new ComputerP2P(computer, next, Mode.DIRECT, true);
            child.connectChannel();
            ready.get(30, TimeUnit.SECONDS);
            send(P2PProtocol.fields("kind", "upgradePrepare", "attempt", id));
            synchronized (this) {
                frozen = true;
                path.write(sent.marker(RelayUpgradeWire.FENCE, attempt));
                path.flush();
            }
            phoneFence.get(10, TimeUnit.SECONDS);
            drained.get(10, TimeUnit.SECONDS);
            send(P2PProtocol.fields("kind", "upgradeCommit", "attempt", id));
            commitAck.get(10, TimeUnit.SECONDS);
            OutputStream directPath = child.directOutput();
            Thread directReader = new Thread(() -> readRecords(child.direct.input, true), "computer-direct-records");
            directReader.setDaemon(true);
            directReader.start();
            synchronized (this) {
                path = directPath;
                path.write(sent.marker(RelayUpgradeWire.FENCE, attempt));
                while (!held.isEmpty()) path.write(sent.data(held.removeFirst()));
                frozen = false;
            }
            promoted.complete(true);
            ComputerStandIn.print("已从中继升级为直连");
            return promoted.get();
        }
    }

    /** For an upgrade's child: signaling and the direct channel only, with the p2p selection. */
    private void connectChannel() throws Exception {
        signal = ComputerStandIn.relayChannel(signaling(invitation));
        Thread reader = new Thread(this::readSignals, "computer-signal");
        reader.setDaemon(true);
        reader.start();
        send(P2PProtocol.fields("kind", "hello", "nonce", nonce, "probeStats", "1", "gatherGate", "1", "regularProbe", "0"));
        phoneNonce = next("hello").get("nonce");
        send(P2PProtocol.fields("kind", "helloAck", "probeStats", "1", "gatherGate", "1", "regularProbe", "0"));
        next("helloAck");
        openDirect();
        send(P2PProtocol.fields("kind", "select", "path", "p2p"));
        next("ack");
    }

    @Override public synchronized void close() {
        if (closed) return;
        closed = true;
        if (wire != null && wire.child != null) wire.child.close();
        if (channel != null) owner.execute(channel::close);
        for (ComputerStandIn.RelayChannel room : new ComputerStandIn.RelayChannel[] {signal, media}) {
            if (room == null) continue;
            try {
                room.socket.close();
            } catch (IOException ignored) {
            }
        }
        direct.chunks.add(new byte[0]);
        owner.shutdown();
    }
}
