/*
 * Pins the rules of the direct path. P2PProtocol frames and parses signals, RelayUpgradeWire
 * frames records and numbers their sequence, P2PDirectPeer limits the signalling it accepts, and
 * P2PRelayUpgradeSession validates upgrade control messages. The peer and the session are driven
 * on a single-thread owner executor. receive() submits each call there and rethrows the original
 * cause, so assertThrows sees the peer's own IOException rather than an ExecutionException.
 */
package com.calvanex.display;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The rules the direct path rests on. */
@RunWith(RobolectricTestRunner.class)
public class P2PRulesTest {
    @Test public void signalFramesRoundTripAndRefuseWhatIsNotAFlatStringMap() throws Exception {
        byte[] frame = P2PProtocol.signalFrame(P2PProtocol.fields("a", "b"));
        // The JSON {"a":"b"} is 9 bytes, so the frame starts with a 4-byte big-endian length of 9,
        // and the remainder parses back to the same map.
        assertArrayEquals(new byte[] {0, 0, 0, 9}, Arrays.copyOf(frame, 4));
        assertEquals(Map.of("a", "b"), P2PProtocol.parseSignal(Arrays.copyOfRange(frame, 4, frame.length)));
        // A number value, a null, a duplicated key and a top-level array are all refused; only a
        // flat map of distinct string keys to strings passes.
        for (String refused : new String[] {"{\"a\":1}", "{\"a\":null}", "{\"a\":\"b\",\"a\":\"c\"}", "[\"a\"]"}) {
            assertThrows(refused, IOException.class, () -> P2PProtocol.parseSignal(refused.getBytes(StandardCharsets.UTF_8)));
        }
        // 0xc3 followed by a quote is an incomplete UTF-8 sequence, so undecodable bytes are
        // refused, not replaced.
        assertThrows(IOException.class, () -> P2PProtocol.parseSignal(new byte[] {'{', '"', (byte) 0xc3, '"', '}'}));
        // A nonce must decode to 32 bytes, so 31 is refused, and "AAAA=" with stray padding fails
        // to decode. candidateKind takes the word after "typ" and maps types it does not know to
        // "unknown".
        assertThrows(IOException.class, () -> P2PProtocol.nonce(P2PProtocol.b64(new byte[31])));
        assertThrows(IOException.class, () -> P2PProtocol.fromB64("AAAA="));
        assertEquals("srflx", P2PProtocol.candidateKind("candidate:1 1 UDP 1 1.2.3.4 5 typ srflx raddr"));
        assertEquals("unknown", P2PProtocol.candidateKind("candidate:1 1 UDP 1 1.2.3.4 5 typ other"));
    }

    @Test public void upgradeRecordsParseAcrossChunksAndKeepTheirSequence() throws Exception {
        RelayUpgradeWire.SendSequence sent = new RelayUpgradeWire.SendSequence();
        byte[] session = new byte[32];
        // The sender numbers three records: data {1, 2}, a FENCE marker carrying a 32-byte
        // session, and an empty data record.
        byte[] stream = concat(sent.data(new byte[] {1, 2}), sent.marker(RelayUpgradeWire.FENCE, session), sent.data(new byte[0]));
        RelayUpgradeWire.Parser parser = new RelayUpgradeWire.Parser();
        // Splitting the stream after 10 bytes still yields all three records. The marker and the
        // data after it both carry sequence 1.
        List<RelayUpgradeWire.Record> records = new ArrayList<>(parser.append(Arrays.copyOf(stream, 10)));
        records.addAll(parser.append(Arrays.copyOfRange(stream, 10, stream.length)));
        assertEquals(3, records.size());
        assertEquals(1, records.get(1).sequence);
        assertEquals(1, records.get(2).sequence);
        RelayUpgradeWire.ReceiveSequence received = new RelayUpgradeWire.ReceiveSequence();
        for (RelayUpgradeWire.Record record : records) received.accept(record);
        // The receiver takes the three records in order, then refuses a DATA record numbered 5
        // because it skips ahead.
        assertThrows(IOException.class, () -> received.accept(new RelayUpgradeWire.Record(RelayUpgradeWire.DATA, 5, new byte[1])));
        parser.finish();
        // Once a corrupted first byte makes the parser throw, it stays jammed and refuses even the
        // valid stream.
        byte[] bad = stream.clone();
        bad[0] ^= 1;
        RelayUpgradeWire.Parser jammed = new RelayUpgradeWire.Parser();
        assertThrows(IOException.class, () -> jammed.append(bad));
        assertThrows(IOException.class, () -> jammed.append(stream));
        // encode refuses a FENCE payload of 31 bytes, and SendSequence refuses data one byte over
        // MAX_PAYLOAD. A parser holding 5 bytes of an unfinished record fails in finish().
        assertThrows(IOException.class, () -> RelayUpgradeWire.encode(new RelayUpgradeWire.Record(RelayUpgradeWire.FENCE, 0, new byte[31])));
        assertThrows(IOException.class, () -> sent.data(new byte[RelayUpgradeWire.MAX_PAYLOAD + 1]));
        RelayUpgradeWire.Parser partial = new RelayUpgradeWire.Parser();
        partial.append(Arrays.copyOf(stream, 5));
        assertThrows(IOException.class, partial::finish);
    }

    private static byte[] concat(byte[]... parts) {
        int length = 0;
        for (byte[] part : parts) length += part.length;
        byte[] out = new byte[length];
        int offset = 0;
        for (byte[] part : parts) {
            System.arraycopy(part, 0, out, offset, part.length);
            offset += part.length;
        }
        return out;
    }

    /**
     * Ignores every peer callback, so these tests see only what receive and send return or throw.
     */
    private static final P2PDirectPeer.Events NO_EVENTS = new P2PDirectPeer.Events() {
        @Override public void signal(Map<String, String> fields) { }
        @Override public void gathered() { }
        @Override public void open() { }
        @Override public void data(byte[] bytes) { }
        @Override public void stats(Map<String, String> stats) { }
        @Override public void diagnostic(String message) { }
        @Override public void closed(IOException cause) { }
    };

    @Test public void directPeerTakesOneOfferWithAFingerprintAndBoundedCandidates() throws Exception {
        ScheduledExecutorService owner = Executors.newSingleThreadScheduledExecutor();
        try {
            // The peer is built on the owner thread, the same thread that later runs every call to
            // it.
            P2PDirectPeer peer = owner.submit(() -> new P2PDirectPeer(owner, NO_EVENTS, new String[0], true, false, 0)).get();
            String offer = "v=0\r\na=fingerprint:sha-256 " + "AB".repeat(32) + "\r\n";
            // An offer without a fingerprint, an offer with an inline candidate, and an answer are
            // all refused. One offer is then accepted, and a second offer is refused.
            assertThrows(IOException.class, () -> receive(owner, peer, P2PProtocol.fields("sdp", "v=0\r\n", "type", "offer")));
            assertThrows(IOException.class, () -> receive(owner, peer, P2PProtocol.fields("sdp", offer + "a=candidate:1 1 UDP 1 127.0.0.1 9 typ host\r\n", "type", "offer")));
            assertThrows(IOException.class, () -> receive(owner, peer, P2PProtocol.fields("sdp", offer, "type", "answer")));
            receive(owner, peer, P2PProtocol.fields("sdp", offer, "type", "offer"));
            assertThrows(IOException.class, () -> receive(owner, peer, P2PProtocol.fields("sdp", offer, "type", "offer")));
            // A candidate of 2049 characters is refused. Exactly 64 candidates are taken, the 65th
            // is refused, and a message with an unknown field is refused.
            assertThrows(IOException.class, () -> receive(owner, peer, P2PProtocol.fields("candidate", "x".repeat(2049), "mid", "0")));
            for (int i = 0; i < 64; i++) receive(owner, peer, P2PProtocol.fields("candidate", "candidate:" + i + " 1 UDP 1 127.0.0.1 9 typ host", "mid", "0"));
            assertThrows(IOException.class, () -> receive(owner, peer, P2PProtocol.fields("candidate", "candidate:65 1 UDP 1 127.0.0.1 9 typ host", "mid", "0")));
            assertThrows(IOException.class, () -> receive(owner, peer, P2PProtocol.fields("other", "x")));
            List<IOException> done = new ArrayList<>();
            // Sending in this state completes with an IOException reading "Direct peer closed"
            // instead of throwing.
            owner.submit(() -> peer.send(new byte[] {1}, done::add)).get();
            assertEquals("Direct peer closed", done.get(0).getMessage());
            owner.submit(peer::close).get();
        } finally {
            owner.shutdownNow();
            owner.awaitTermination(5, TimeUnit.SECONDS);
        }
    }

    /**
     * Runs peer.receive on the owner thread, waits for it, and rethrows the failure's cause in
     * place of the ExecutionException wrapper.
     */
    private static void receive(ScheduledExecutorService owner, P2PDirectPeer peer, Map<String, String> message) throws Exception {
        try {
            owner.submit(() -> {
                peer.receive(message);
                return null;
            }).get();
        } catch (java.util.concurrent.ExecutionException failed) {
            throw (Exception) failed.getCause();
        }
    }

    @Test public void upgradeSessionRefusesUnnegotiatedOrMalformedControl() throws Exception {
        ScheduledExecutorService owner = Executors.newSingleThreadScheduledExecutor();
        List<String> events = new ArrayList<>();
        try {
            // Here, finding a candidate always fails, and relay sends complete at once. Control
            // sends record their kind, and the sink records data, promotion and failure, so events
            // lists what the session did in order.
            P2PRelayUpgradeSession session = new P2PRelayUpgradeSession(owner, attempt -> { throw new IOException("no candidate"); },
                    (bytes, completion) -> completion.done(null), (value, completion) -> {
                        events.add(value.get("kind"));
                        completion.done(null);
                    }, new P2PRelayUpgradeSession.Sink() {
                        @Override public void data(byte[] payload) { events.add("data"); }
                        @Override public void confirmed() { }
                        @Override public void promoted(String route) { events.add("promoted"); }
                        @Override public void diagnostic(String value) { }
                        @Override public void fail(IOException failure) { events.add("fail"); }
                    });
            String attempt = P2PProtocol.b64(new byte[32]);
            // The session refuses "yes" as an enabled value, a 16-byte attempt id, and a commit
            // before any start.
            assertThrows(IOException.class, () -> session.consumeControl(P2PProtocol.fields("kind", "upgradeAvailability", "enabled", "yes")));
            assertThrows(IOException.class, () -> session.consumeControl(P2PProtocol.fields("kind", "upgradeStart", "attempt", P2PProtocol.b64(new byte[16]))));
            assertThrows(IOException.class, () -> session.consumeControl(P2PProtocol.fields("kind", "upgradeCommit", "attempt", attempt)));
            // A start with a 32-byte attempt is accepted, and with candidate lookup failing the
            // session sends an upgradeAbortRequest. Another start with a different attempt id is
            // then refused.
            session.consumeControl(P2PProtocol.fields("kind", "upgradeStart", "attempt", attempt));
            assertTrue(events.toString(), events.contains("upgradeAbortRequest"));
            assertThrows(IOException.class, () -> session.consumeControl(P2PProtocol.fields("kind", "upgradeStart", "attempt", P2PProtocol.b64(new byte[] {1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16, 17, 18, 19, 20, 21, 22, 23, 24, 25, 26, 27, 28, 29, 30, 31, 32}))));
            RelayUpgradeWire.SendSequence peer = new RelayUpgradeWire.SendSequence();
            // Relay data numbered from a fresh sequence reaches the sink. Data from a sequence
            // starting at 9 is out of order and is reported through fail(), not thrown.
            session.receiveRelay(peer.data(new byte[] {7}));
            assertTrue(events.contains("data"));
            assertFalse(events.contains("fail"));
            session.receiveRelay(new RelayUpgradeWire.SendSequence(9).data(new byte[] {7}));
            assertTrue(events.contains("fail"));
        } finally {
            owner.shutdownNow();
        }
    }
}
