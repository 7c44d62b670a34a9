/*
 * Stand-in for the computer: its desktop assistant, the other end of every protocol the phone
 * speaks. It makes a LAN pairing for itself and prints its XHLAN1 and XHPAIR1 codes and the OD1
 * code of its relay invitation, connects to the phone's TCP 9000, proves itself with the pairing
 * key, then streams a small H.264 picture it builds itself, keeps its own cursor for the phone's
 * overlay and prints each frame the phone sends. Started by stubs/computer.
 */
package com.calvanex.display;

import android.util.Base64;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import org.json.JSONObject;

public final class ComputerStandIn {
    /** The phone's address: loopback unless the setting computer.phone names another. */
    static final String PHONE = System.getProperty("computer.phone", "127.0.0.1");
    static final int PORT = 9000;
    /** The amplitude of the tone the computer plays. */
    static final int TONE = 8000;

    final String hostId = UUID.randomUUID().toString();
    final String token = UUID.randomUUID().toString();
    final byte[] key = new byte[32];
    final String name;
    final String os;
    final long expires;
    /** Receivers that completed a pairing with the token; later they present an empty one. */
    final Set<String> paired = Collections.synchronizedSet(new HashSet<>());
    int width = 640, height = 360;
    boolean legacyInput = true;
    boolean video = true;
    boolean pointerSupport = true;
    boolean bringWindow = true;
    boolean exclusiveSpeaker = true;
    /**
     * The computer's own LAN address/prefix, for the hostWake record it sends (its MAC, this
     * address and the subnet's directed broadcast); null sends none. The default lies in the
     * phone's stand-in Wi-Fi subnet.
     */
    String wakeLan = System.getProperty("computer.lan", "10.77.0.5/24");
    /** Its MAC, made from the pairing key. */
    final String mac;
    /** Answers legacyMedia with an error state, as a computer whose audio device is busy. */
    volatile boolean audioError;
    /** Offers the remote path: featureAccess, remote pairing and relay sessions. */
    boolean remote;
    /** Binds its remote identity to the LAN pairing, so remote pairing needs no code. */
    boolean lanBinding = true;
    /** Signs remote pairing grants with another key, as an impostor would. */
    boolean badGrantSignature;
    /** The Ed25519 seed of the computer's remote identity, and the relay invitation it grants. */
    private final byte[] seed = new byte[32];
    private RelayInvitation relay;
    /** Answers lanAuthProof with a proof that does not match, as a computer with another key would. */
    boolean wrongHostProof;
    /** The computer's own cursor, normalized, and the sequence of the positions it sent. */
    private double cursorX = .5, cursorY = .5;
    private long cursorSequence;

    public ComputerStandIn(String name, String os, long expires) {
        new SecureRandom().nextBytes(key);
        new SecureRandom().nextBytes(seed);
        mac = String.format("02:%02x:%02x:%02x:%02x:%02x", key[0] & 0xff, key[1] & 0xff, key[2] & 0xff, key[3] & 0xff, key[4] & 0xff);
        this.name = name;
        this.os = os;
        this.expires = expires;
    }

    /** A pairing that expires within the invitation window from now. */
    public ComputerStandIn(String name, String os) {
        this(name, os, System.currentTimeMillis() + LANPairing.INVITE - 30_000L);
    }

    static String url64(byte[] value) {
        return Base64.encodeToString(value, Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP);
    }

    public String lanCode() throws Exception {
        JSONObject invitation = new JSONObject().put("v", 1).put("host", hostId).put("token", token)
                .put("key", LANPairing.b64(key)).put("name", name).put("os", os).put("expires", expires);
        return "XHLAN1." + url64(invitation.toString().getBytes(StandardCharsets.UTF_8));
    }

    public String pairCode() throws Exception {
        return "XHPAIR1." + url64(new JSONObject().put("v", 1).put("lan", lanCode()).toString()
                .getBytes(StandardCharsets.UTF_8));
    }

    static void print(String line) { System.out.println("[电脑] " + line); }

    static {
        System.loadLibrary("computerseal");
    }

    static native byte[] seal(byte[] message, byte[] publicKey);

    byte[] identityKey() { return NativeSodium.publicKey(seed); }

    /** The 64-hex id across networks: the SHA-256 of the identity key. */
    String desktopId() {
        StringBuilder hex = new StringBuilder();
        for (byte b : NativeSodium.sha256(identityKey())) hex.append(String.format("%02x", b & 0xff));
        return hex.toString();
    }

    /** The invitation to this computer's room on the relay (relay.host, relay.port). */
    synchronized RelayInvitation relayInvitation() throws IOException {
        if (relay == null) {
            relay = RelayInvitation.derived(System.getProperty("relay.host", "localhost"),
                    Integer.getInteger("relay.port", 9443), NativeSodium.random(32));
        }
        return relay;
    }

    /**
     * The counterpart of RemotePairingAttempt: confirm (with the code to compare unless the LAN
     * binding vouches for the phone), then a grant of the relay invitation, sealed to the phone's
     * box key and signed with the identity key.
     */
    private void pairRequest(Session session, JSONObject request) throws Exception {
        String room = request.optString("room"), requestId = request.optString("requestID");
        if (!desktopId().equals(room)) return;
        String base = requestId + "\n" + room + "\n" + request.getString("nonce") + "\n" + request.getString("receiverBoxKey");
        boolean bound = false;
        if (lanBinding && session.binding != null && request.has("lanBindingProof")) {
            bound = MessageDigest.isEqual(LANRemoteBinding.hmac(session.binding, "AcmeApps.RemotePairing.v1\nlan\n" + base),
                    LANPairing.bytes(request.opt("lanBindingProof"), 32));
        }
        session.send(new JSONObject().put("type", "remotePairStatus").put("state", "confirm").put("requestID", requestId).put("room", room));
        if (!bound) {
            byte[] digest = NativeSodium.sha256(("AcmeApps.RemotePairing.v1\nsas\n" + base + "\n" + LANPairing.b64(identityKey()))
                    .getBytes(StandardCharsets.UTF_8));
            long value = ((digest[0] & 0xffL) << 24) | ((digest[1] & 0xffL) << 16) | ((digest[2] & 0xffL) << 8) | (digest[3] & 0xffL);
            sas = String.format("%06d", value % 1_000_000L);
            print("请核对手机上的安全码：" + sas + "（替身电脑自动允许）");
        }
        if (bound) {
            grant(session, requestId, room, base, request);
            return;
        }
        // A person at the computer compares the code and allows; the stand-in allows a moment later.
        new Thread(() -> {
            try {
                Thread.sleep(1500);
                grant(session, requestId, room, base, request);
            } catch (Exception ended) {
                print("跨网授予未送达：" + ended.getMessage());
            }
        }, "computer-allow").start();
    }

    private void grant(Session session, String requestId, String room, String base, JSONObject request) throws Exception {
        String sealed = LANPairing.b64(seal(relayInvitation().encodedCode().getBytes(StandardCharsets.UTF_8),
                LANPairing.bytes(request.opt("receiverBoxKey"), 32)));
        byte[] signature = NativeSodium.sign(seed, ("AcmeApps.RemotePairing.v1\ngrant\n" + base + "\n" + sealed).getBytes(StandardCharsets.UTF_8));
        if (badGrantSignature) signature[0] ^= 1;
        session.send(new JSONObject().put("type", "remotePairGrant").put("v", 1).put("requestID", requestId).put("room", room)
                .put("sealed", sealed).put("signature", LANPairing.b64(signature)));
        print("已授予跨网邀请");
    }

    /** The cursor's picture, made here: a 12x16 arrow, black with a white edge, as PNG. */
    static byte[] cursorPng() throws IOException {
        java.awt.image.BufferedImage image = new java.awt.image.BufferedImage(12, 16, java.awt.image.BufferedImage.TYPE_INT_ARGB);
        for (int y = 0; y < 16; y++) {
            int edge = y * 11 / 15;
            for (int x = 0; x <= edge; x++) image.setRGB(x, y, x == 0 || x == edge || y == 15 ? 0xffffffff : 0xff000000);
        }
        java.io.ByteArrayOutputStream png = new java.io.ByteArrayOutputStream();
        javax.imageio.ImageIO.write(image, "png", png);
        return png.toByteArray();
    }

    /** The code shown for the last remote pairing that needed one. */
    volatile String sas;

    /** A remote session through the relay, on the plain relay path. */
    public Session connectRelay() throws Exception {
        RelayChannel channel = relayChannel(relayInvitation());
        print("已通过中继连接手机");
        return session(channel.streams.input, channel.streams.output, channel.socket);
    }

    Session session(InputStream in, OutputStream out, java.io.Closeable link) throws Exception {
        Session session = new Session(in, out, link, null);
        session.start();
        return session;
    }

    /** One authenticated relay room: TLS, the hello line, READY, then the computer's side of the handshake. */
    static final class RelayChannel {
        final javax.net.ssl.SSLSocket socket;
        final EncryptedStreams streams;

        RelayChannel(javax.net.ssl.SSLSocket socket, EncryptedStreams streams) {
            this.socket = socket;
            this.streams = streams;
        }
    }

    static RelayChannel relayChannel(RelayInvitation invitation) throws Exception {
        javax.net.ssl.SSLSocket socket = (javax.net.ssl.SSLSocket) javax.net.ssl.SSLSocketFactory.getDefault()
                .createSocket(invitation.host, invitation.port);
        try {
            socket.setSoTimeout(10_000);
            OutputStream raw = socket.getOutputStream();
            InputStream rawIn = socket.getInputStream();
            raw.write(("{\"v\":1,\"room\":\"" + invitation.room() + "\",\"role\":\"mac\"}\n").getBytes(StandardCharsets.UTF_8));
            raw.flush();
            socket.setSoTimeout(0);
            for (byte expected : "READY\n".getBytes(StandardCharsets.UTF_8)) {
                if (rawIn.read() != expected) throw new IOException("relay refused");
            }
            byte[] relayKey = invitation.key();
            NativeSodium.Stream push = NativeSodium.push(NativeSodium.keyedHash(relayKey, "opendisplay-v1/mac-to-ipad".getBytes(StandardCharsets.UTF_8)));
            raw.write(push.header());
            EncryptedStreams streams = new EncryptedStreams(rawIn, raw, push);
            streams.writeFrame(push.encrypt("OD_REMOTE_V1_AUTH/mac".getBytes(StandardCharsets.UTF_8)));
            raw.flush();
            byte[] header = new byte[24];
            WireProtocol.readExact(rawIn, header, 0, 24);
            streams.pull = NativeSodium.pull(NativeSodium.keyedHash(relayKey, "opendisplay-v1/ipad-to-mac".getBytes(StandardCharsets.UTF_8)), header);
            if (!java.util.Arrays.equals(streams.pull.decrypt(streams.readFrame()), "OD_REMOTE_V1_AUTH/ipad".getBytes(StandardCharsets.UTF_8))) {
                throw new IOException("phone failed the relay handshake");
            }
            return new RelayChannel(socket, streams);
        } catch (Exception failed) {
            socket.close();
            throw failed;
        }
    }

    /** One byte stream out of a series of chunks; an empty chunk ends it. */
    abstract static class ChunkInput extends InputStream {
        private byte[] current = new byte[0];
        private int position;

        abstract byte[] next() throws IOException;

        @Override public int read() throws IOException {
            byte[] one = new byte[1];
            return read(one, 0, 1) < 0 ? -1 : one[0] & 0xff;
        }

        @Override public int read(byte[] target, int offset, int length) throws IOException {
            while (position == current.length) {
                current = next();
                position = 0;
                if (current.length == 0) return -1;
            }
            int count = Math.min(length, current.length - position);
            System.arraycopy(current, position, target, offset, count);
            position += count;
            return count;
        }
    }

    /** Plain bytes over the relay's encrypted frames (4-byte length, secretstream ciphertext). */
    static final class EncryptedStreams {
        private final InputStream raw;
        private final OutputStream rawOut;
        private final NativeSodium.Stream push;
        NativeSodium.Stream pull;

        EncryptedStreams(InputStream raw, OutputStream rawOut, NativeSodium.Stream push) {
            this.raw = raw;
            this.rawOut = rawOut;
            this.push = push;
        }

        void writeFrame(byte[] cipher) throws IOException {
            int n = cipher.length;
            rawOut.write(new byte[] {(byte) (n >>> 24), (byte) (n >>> 16), (byte) (n >>> 8), (byte) n});
            rawOut.write(cipher);
        }

        byte[] readFrame() throws IOException {
            byte[] header = new byte[4];
            WireProtocol.readExact(raw, header, 0, 4);
            int n = ((header[0] & 0xff) << 24) | ((header[1] & 0xff) << 16) | ((header[2] & 0xff) << 8) | (header[3] & 0xff);
            if (n < 17 || n > 65_553) throw new IOException("bad relay frame");
            byte[] cipher = new byte[n];
            WireProtocol.readExact(raw, cipher, 0, n);
            return cipher;
        }

        final InputStream input = new ChunkInput() {
            @Override byte[] next() throws IOException { return pull.decrypt(readFrame()); }
        };

        final OutputStream output = new OutputStream() {
            @Override public void write(int value) throws IOException { write(new byte[] {(byte) value}, 0, 1); }

            @Override public synchronized void write(byte[] source, int offset, int length) throws IOException {
                for (int done = 0; done < length; ) {
                    int count = Math.min(65_536, length - done);
                    writeFrame(push.encrypt(java.util.Arrays.copyOfRange(source, offset + done, offset + done + count)));
                    done += count;
                }
            }

            @Override public void flush() throws IOException { rawOut.flush(); }
        };
    }

    /** One connection to the phone's TCP 9000, authenticated, then the session on its threads. */
    public Session connect(String phone, int port) throws Exception {
        Socket socket = new Socket(phone, port);
        socket.setTcpNoDelay(true);
        try {
            String[] handshake = authenticate(socket, null);
            socket.setSoTimeout(0);
            Session session = new Session(socket.getInputStream(), socket.getOutputStream(), socket,
                    LANRemoteBinding.derive(key, hostId, handshake[0], handshake[1], handshake[2]));
            session.start();
            return session;
        } catch (Exception refused) {
            socket.close();
            throw refused;
        }
    }

    /**
     * The computer's side of lanAuthOffer, lanAuthProof and lanAuthOK; with a route nonce, as a
     * LAN preference probe. Returns the phone's id, this side's nonce, the phone's nonce and token.
     */
    private String[] authenticate(Socket socket, String routeNonce) throws Exception {
        socket.setSoTimeout(5000);
        String nonce = LANPairing.random();
        OutputStream out = socket.getOutputStream();
        JSONObject offer = new JSONObject().put("type", "lanAuthOffer").put("v", 1).put("host", hostId).put("nonce", nonce);
        if (routeNonce != null) offer.put("routeProbeV", 1).put("routeNonce", routeNonce);
        WireProtocol.writeFrame(out, offer.toString().getBytes(StandardCharsets.UTF_8));
        JSONObject proof = new JSONObject(new String(WireProtocol.readFrame(socket.getInputStream()), StandardCharsets.UTF_8));
        String receiver = proof.optString("receiver"), clientNonce = proof.optString("clientNonce");
        String presented = proof.optString("token");
        boolean tokenKnown = token.equals(presented) || presented.isEmpty() && paired.contains(receiver);
        if (!"lanAuthProof".equals(proof.opt("type")) || !hostId.equals(proof.opt("host")) || !nonce.equals(proof.opt("nonce"))
                || !tokenKnown || !MessageDigest.isEqual(LANPairing.proof(key, "receiver", hostId, receiver, nonce, clientNonce, presented)
                .getBytes(StandardCharsets.UTF_8), proof.optString("proof").getBytes(StandardCharsets.UTF_8))) {
            print("手机的配对证明不符，拒绝连接");
            throw new IOException("receiver proof refused");
        }
        String answer = LANPairing.proof(key, "host", hostId, receiver, nonce, clientNonce, presented);
        if (wrongHostProof) answer = LANPairing.b64(new byte[32]);
        WireProtocol.writeFrame(out, new JSONObject().put("type", "lanAuthOK").put("v", 1).put("host", hostId)
                .put("receiver", receiver).put("nonce", nonce).put("clientNonce", clientNonce).put("token", presented)
                .put("proof", answer).toString().getBytes(StandardCharsets.UTF_8));
        if (token.equals(presented)) paired.add(receiver);
        print("已通过手机 " + receiver + " 的配对验证");
        return new String[] {receiver, nonce, clientNonce, presented};
    }

    /**
     * During a remote session: proves over the LAN that this computer is there (the probe with the
     * phone's lanPreferenceNonce), commits the route, then connects on the LAN as usual.
     */
    public Session preferLan(String phone, int port, String routeNonce) throws Exception {
        try (Socket socket = new Socket(phone, port)) {
            String[] handshake = authenticate(socket, routeNonce);
            String receiver = handshake[0];
            String[] proof = new String[3];
            String[] phases = {"ready", "commit", "committed"};
            for (int i = 0; i < 3; i++) {
                proof[i] = LANPreferenceWire.proof(key, phases[i], hostId, receiver, routeNonce, handshake[1], handshake[2], handshake[3]);
            }
            LANPreferenceWire.verify(new JSONObject(new String(WireProtocol.readFrame(socket.getInputStream()), StandardCharsets.UTF_8)),
                    "lanRouteAvailable", hostId, receiver, routeNonce, proof[0]);
            WireProtocol.writeFrame(socket.getOutputStream(), LANPreferenceWire.frame("lanRouteCommit", hostId, receiver, routeNonce,
                    proof[1]).toString().getBytes(StandardCharsets.UTF_8));
            LANPreferenceWire.verify(new JSONObject(new String(WireProtocol.readFrame(socket.getInputStream()), StandardCharsets.UTF_8)),
                    "lanRouteCommitted", hostId, receiver, routeNonce, proof[2]);
            print("手机已承诺改走局域网");
        }
        // The phone takes one LAN handshake at a time and may still be closing the probe's, so the
        // connect is tried again while the commitment holds.
        for (long end = System.currentTimeMillis() + LANPreferencePolicy.COMMIT_MILLIS; ; Thread.sleep(200)) {
            try {
                return connect(phone, port);
            } catch (IOException refused) {
                if (System.currentTimeMillis() > end) throw refused;
            }
        }
    }

    /** A LAN session: capabilities, a picture, keepalive, and every frame the phone sends printed. */
    public final class Session implements AutoCloseable {
        private final InputStream in;
        private final OutputStream out;
        private final java.io.Closeable link;
        /** The LAN binding context of this session's handshake; null over the relay. */
        final byte[] binding;
        private final H264StandIn encoder = new H264StandIn(width, height);
        /** Every control message the phone sent, in order. */
        final List<JSONObject> received = new ArrayList<>();
        volatile boolean closed;
        private volatile boolean keyframeWanted = true;
        /** Whether the phone asked for the computer's sound, and how many microphone frames came. */
        volatile boolean speaker;
        volatile int microphoneFrames;
        volatile int microphoneBytes;
        private long pings;
        /** Whether the phone's hello offered the cursor overlay, which then gets this computer's cursor. */
        private boolean cursorOverlay;

        Session(InputStream in, OutputStream out, java.io.Closeable link, byte[] binding) {
            this.in = in;
            this.out = out;
            this.link = link;
            this.binding = binding;
        }

        private void start() throws Exception {
            if (legacyInput) send(new JSONObject().put("type", "legacyInput").put("version", 1));
            if (pointerSupport) send(new JSONObject().put("type", "legacyPointerSupport").put("version", 1));
            send(new JSONObject().put("type", "sideTools").put("version", 1).put("host", os).put("capabilities",
                    new JSONObject().put("bringWindow", bringWindow).put("exclusiveSpeaker", exclusiveSpeaker)));
            send(new JSONObject().put("type", "legacyAV").put("version", 1).put("speaker", true)
                    .put("microphone", true).put("microphoneReady", true));
            send(new JSONObject().put("type", "sideDisplayState").put("mode", "mirror"));
            if (wakeLan != null && binding != null) send(wakeRecord());
            if (remote) send(featureAccess());
            thread("computer-read", this::read);
            thread("computer-stream", this::stream);
            thread("computer-sound", this::sound);
        }

        private void thread(String name, Runnable task) {
            Thread thread = new Thread(task, name);
            thread.setDaemon(true);
            thread.start();
        }

        synchronized void send(JSONObject message) throws IOException {
            WireProtocol.writeFrame(out, message.toString().getBytes(StandardCharsets.UTF_8));
        }

        synchronized void sendFrame(byte[] frame) throws IOException { WireProtocol.writeFrame(out, frame); }

        /** Ten pictures a second, a keyframe whenever one is wanted, a ping every two seconds. */
        private void stream() {
            try {
                for (long tick = 0; !closed; tick++) {
                    if (video) sendFrame(keyframeWanted ? encoder.keyframe() : encoder.frame());
                    keyframeWanted = false;
                    if (tick % 20 == 19) send(new JSONObject().put("type", "ping").put("t", ++pings));
                    Thread.sleep(100);
                }
            } catch (Exception ended) {
                close();
            }
        }

        private void read() {
            try {
                while (!closed) {
                    byte[] frame = WireProtocol.readFrame(in);
                    if (WireProtocol.isControlJSON(frame)) control(new JSONObject(new String(frame, StandardCharsets.UTF_8)));
                    else binary(frame);
                }
            } catch (Exception ended) {
                if (!closed) print("手机已断开：" + ended.getMessage());
                close();
            }
        }

        /** How the phone can wake this computer: a hostWake record with one target. */
        private JSONObject wakeRecord() throws Exception {
            String[] parts = wakeLan.split("/");
            long address = 0;
            for (String octet : parts[0].split("\\.")) address = (address << 8) | Integer.parseInt(octet);
            long host = (1L << (32 - Integer.parseInt(parts[1]))) - 1;
            long broadcast = address | host;
            String directed = (broadcast >> 24 & 255) + "." + (broadcast >> 16 & 255) + "." + (broadcast >> 8 & 255) + "." + (broadcast & 255);
            return new JSONObject().put("type", "hostWake").put("version", 1).put("hostId", hostId).put("name", name)
                    .put("os", os).put("mode", "network").put("enabled", true).put("reason", "ready")
                    .put("targets", new org.json.JSONArray().put(new JSONObject().put("mac", mac).put("address", parts[0])
                            .put("broadcast", directed)));
        }

        /** While the phone wants the sound: 20 ms LAV1 kind-1 frames of a 24 kHz mono 440 Hz tone. */
        private void sound() {
            long samples = 0, started = System.nanoTime();
            try {
                while (!closed) {
                    if (!speaker) {
                        Thread.sleep(20);
                        started = System.nanoTime();
                        samples = 0;
                        continue;
                    }
                    byte[] frame = new byte[5 + LegacyAudioWire.PCM_BYTES];
                    System.arraycopy(new byte[] {'L', 'A', 'V', '1', 1}, 0, frame, 0, 5);
                    for (int i = 0; i < LegacyAudioWire.PCM_BYTES / 2; i++, samples++) {
                        int sample = (int) Math.round(TONE * Math.sin(2 * Math.PI * 440 * samples / LegacyAudioWire.RATE));
                        frame[5 + 2 * i] = (byte) sample;
                        frame[6 + 2 * i] = (byte) (sample >> 8);
                    }
                    sendFrame(frame);
                    long due = started + samples * 1_000_000_000L / LegacyAudioWire.RATE;
                    Thread.sleep(Math.max(0, (due - System.nanoTime()) / 1_000_000L));
                }
            } catch (Exception ended) {
                close();
            }
        }

        private void binary(byte[] frame) {
            byte[] pcm = LegacyAudioWire.decode(frame, 2);
            if (pcm == null) {
                print("收到二进制帧 " + frame.length + " 字节");
                return;
            }
            if (microphoneFrames++ % 50 == 0) print("收到手机麦克风 LAV1 帧 " + pcm.length + " 字节（第 " + microphoneFrames + " 帧）");
            microphoneBytes = pcm.length;
        }

        private void control(JSONObject message) throws Exception {
            print("收到 " + message);
            synchronized (received) {
                received.add(message);
                received.notifyAll();
            }
            String type = message.optString("type");
            if ("ping".equals(type)) send(new JSONObject().put("type", "pong").put("t", message.opt("t")));
            else if ("kf".equals(type)) keyframeWanted = true;
            else if ("hello".equals(type) && message.optInt("cursorOverlayV") >= 1 && !cursorOverlay) {
                cursorOverlay = true;
                send(new JSONObject().put("type", "cursorImg").put("png", LANPairing.b64(cursorPng()))
                        .put("nw", 12.0 / width).put("nh", 16.0 / height).put("ax", 0).put("ay", 0));
                sendCursor();
            } else if ("legacyPointer".equals(type) && message.has("x") && message.has("y")) {
                boolean moved;
                synchronized (ComputerStandIn.this) {
                    moved = cursorX != message.getDouble("x") || cursorY != message.getDouble("y");
                    cursorX = message.getDouble("x");
                    cursorY = message.getDouble("y");
                }
                if (moved && cursorOverlay) sendCursor();
            } else if ("sideDisplayMode".equals(type)) {
                send(new JSONObject().put("type", "sideDisplayState").put("mode", message.optString("mode")));
            } else if ("legacyMedia".equals(type)) {
                boolean error = audioError && (message.optBoolean("speaker") || message.optBoolean("microphone"));
                speaker = !error && message.optBoolean("speaker");
                send(new JSONObject().put("type", "legacyMediaStatus").put("state", error ? "error" : "ok")
                        .put("speaker", speaker).put("microphone", !error && message.optBoolean("microphone"))
                        .put("message", error ? "电脑端音频设备被占用" : ""));
            } else if ("legacyExclusiveSpeaker".equals(type)) {
                boolean enabled = message.optBoolean("enabled");
                send(new JSONObject().put("type", "legacyExclusiveSpeakerState").put("enabled", enabled)
                        .put("message", enabled ? "电脑扬声器已静音" : "电脑扬声器已恢复"));
            } else if ("remotePairRequest".equals(type)) {
                pairRequest(this, message);
            } else if ("sideBringWindow".equals(type)) {
                send(new JSONObject().put("type", "sideWindowState").put("message", "已将当前窗口移到手机屏幕"));
            }
        }

        /** Where this computer's cursor is now. */
        private void sendCursor() throws Exception {
            synchronized (ComputerStandIn.this) {
                send(new JSONObject().put("type", "cursor").put("v", 1).put("s", ++cursorSequence).put("x", cursorX).put("y", cursorY));
            }
        }

        /** Waits up to ten seconds for the phone to send a message of this type. */
        JSONObject await(String type) throws InterruptedException {
            long end = System.currentTimeMillis() + 10_000;
            synchronized (received) {
                while (System.currentTimeMillis() < end) {
                    for (JSONObject message : received) if (type.equals(message.optString("type"))) return message;
                    received.wait(50);
                }
            }
            throw new AssertionError("phone sent no " + type + ": " + received);
        }

        /** Who this computer is across networks; on the LAN bound to this session's handshake. */
        private JSONObject featureAccess() throws Exception {
            byte[] publicKey = identityKey();
            JSONObject message = new JSONObject().put("type", "featureAccess").put("remotePreview", true)
                    .put("hostID", desktopId()).put("hostPublicKey", LANPairing.b64(publicKey)).put("hostName", name)
                    .put("hostOS", os).put("remotePairingVersion", 1);
            if (lanBinding && binding != null) {
                message.put("remotePairingLANBindingV", 1).put("remotePairingLANIdentityProof",
                        LANPairing.b64(LANRemoteBinding.identity(binding, desktopId(), publicKey, name, os)));
            }
            return message;
        }

        @Override public void close() {
            closed = true;
            try {
                link.close();
            } catch (IOException ignored) {
            }
        }
    }

    /**
     * Prints the pairing codes, then keeps connecting to the phone until it takes the computer: on
     * the LAN, or through the relay after one of the lines "relay" (the plain relay), "p2p" (the
     * direct channel first), "relay-p2p" (the relay, then "upgrade" moves it to the direct channel),
     * "no-direct" (the direct path reported unavailable); "lan" goes back, and "prefer-lan" runs
     * the LAN preference probe during a relay session. Other lines: kf (a new keyframe), send {json}
     * (any control message), quit.
     */
    public static void main(String[] args) throws Exception {
        ComputerStandIn computer = new ComputerStandIn(System.getProperty("computer.name", "替身电脑"),
                System.getProperty("computer.os", "macos"));
        String[] size = System.getProperty("computer.size", "640x360").split("x");
        computer.width = Integer.parseInt(size[0]);
        computer.height = Integer.parseInt(size[1]);
        computer.remote = true;
        computer.lanBinding = Boolean.parseBoolean(System.getProperty("computer.lanBinding", "true"));
        print("局域网配对码：" + computer.lanCode());
        print("统一配对码：" + computer.pairCode());
        print("跨网邀请码：" + computer.relayInvitation().encodedCode());
        Session[] current = new Session[1];
        String[] via = {"lan"};
        ComputerP2P[] p2p = new ComputerP2P[1];
        Thread connector = new Thread(() -> {
            while (true) {
                try {
                    if (current[0] == null || current[0].closed) {
                        String path = via[0];
                        if (path.equals("lan")) current[0] = computer.connect(PHONE, PORT);
                        else if (path.equals("relay")) current[0] = computer.connectRelay();
                        else {
                            p2p[0] = new ComputerP2P(computer, computer.relayInvitation(), path.equals("p2p") ? ComputerP2P.Mode.DIRECT
                                    : path.equals("no-direct") ? ComputerP2P.Mode.UNAVAILABLE : ComputerP2P.Mode.RELAY, false);
                            current[0] = p2p[0].connect();
                        }
                        print("已连接手机（" + path + "）");
                        synchronized (via) {
                            // A path typed while this connect was finishing ends it, so the next connect takes that path.
                            if (!via[0].equals(path)) current[0].close();
                        }
                    }
                } catch (Exception notYet) {
                    current[0] = null;
                }
                try {
                    Thread.sleep(2000);
                } catch (InterruptedException stop) {
                    return;
                }
            }
        }, "computer-connect");
        connector.setDaemon(true);
        connector.start();
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line; (line = in.readLine()) != null && !line.trim().equals("quit"); ) {
            Session session = current[0];
            if (java.util.Arrays.asList("lan", "relay", "p2p", "relay-p2p", "no-direct").contains(line.trim())) {
                synchronized (via) {
                    via[0] = line.trim();
                    session = current[0];
                }
                if (session != null) session.close();
            } else if (line.trim().equals("upgrade") && p2p[0] != null) {
                print(p2p[0].upgrade() ? "已升级为直连" : "升级未完成");
            } else if (session == null) {
                print("尚未连接手机");
            } else if (line.trim().equals("prefer-lan")) {
                String nonce = session.await("hello").optString("lanPreferenceNonce", null);
                if (nonce == null) print("手机未提供局域网优先凭据");
                else {
                    via[0] = "lan";
                    current[0] = computer.preferLan(PHONE, PORT, nonce);
                }
            } else if (line.trim().equals("kf")) {
                session.keyframeWanted = true;
            } else if (line.startsWith("send ")) {
                session.send(new JSONObject(line.substring(5)));
            }
        }
    }
}
