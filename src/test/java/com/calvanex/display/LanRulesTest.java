/*
 * Covers the rules below the LAN session. LANPairingVerifier runs a handshake over a real loopback
 * socket against ComputerStandIn. The file also checks how LANHostStore moves a pairing from
 * pending to accepted and drops its token, the result codes of H264FrameQueue, when VideoDecoder
 * reports picture sizes, and the geometry each VideoSizingMode computes.
 */
package com.calvanex.display;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.graphics.SurfaceTexture;
import android.view.Surface;

import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The rules the LAN session rests on. */
@RunWith(RobolectricTestRunner.class)
public class LanRulesTest {
    /**
     * As the frame-queue test shows, the queue treats KEYFRAME as a sync point and SLICE as a
     * frame that depends on one.
     */
    static final byte[] KEYFRAME = SpsTest.hex("000000016742001eda0507e4" + "0000000168ce3c80" + "0000000165888400");
    static final byte[] SLICE = SpsTest.hex("00000001419a0000");

    /** The phone's side of one handshake with the computer stand-in; the store records authentications. */
    private static String handshake(ComputerStandIn computer, JSONObject credential, List<JSONObject> authenticated) throws Exception {
        // Port 0 takes a free ephemeral port. The computer dials from another thread while this
        // thread accepts and verifies, and its own exceptions are ignored because only the phone's
        // verdict matters. The finally block waits up to 10 s for the computer's thread, so no
        // handshake outlives its test.
        try (ServerSocket server = new ServerSocket(0)) {
            CompletableFuture<Void> computerSide = CompletableFuture.runAsync(() -> {
                try {
                    computer.connect("127.0.0.1", server.getLocalPort()).close();
                } catch (Exception refused) {
                    // the phone's verdict is what is checked
                }
            });
            try (Socket socket = server.accept()) {
                return LANPairingVerifier.verify(socket, new LANPairingVerifier.Store() {
                    // This store returns the same credential for any host id and time, and records
                    // every credential it is told has authenticated.
                    @Override public JSONObject credential(String hostId, long nowMs) { return credential; }
                    @Override public void authenticated(JSONObject value) { authenticated.add(value); }
                }, "receiver-1");
            } finally {
                computerSide.get(10, TimeUnit.SECONDS);
            }
        }
    }

    private static JSONObject credential(ComputerStandIn computer) throws Exception {
        return LANPairing.qr(computer.lanCode(), System.currentTimeMillis());
    }

    /**
     * A matching proof returns the host id and reports one authentication. With a wrong proof,
     * verify throws and the list still holds only that one entry.
     */
    @Test public void verifierAcceptsOnlyTheHostProofOfThePairingKey() throws Exception {
        ComputerStandIn computer = new ComputerStandIn("Mac", "macos");
        List<JSONObject> authenticated = new ArrayList<>();
        assertEquals(computer.hostId, handshake(computer, credential(computer), authenticated));
        assertEquals(1, authenticated.size());
        computer.wrongHostProof = true;
        assertThrows(Exception.class, () -> handshake(computer, credential(computer), authenticated));
        assertEquals(1, authenticated.size());
    }

    @Test public void storePromotesPendingOnlyWithItsKeyAndDropsTokenOnSuccess() throws Exception {
        // KeyStoreStandIn.install() runs before the store is created, because LANHostStore depends
        // on it.
        KeyStoreStandIn.install();
        LANHostStore store = new LANHostStore(RuntimeEnvironment.getApplication());
        ComputerStandIn computer = new ComputerStandIn("Mac", "macos");
        store.scan(computer.lanCode());
        store.select(computer.hostId);
        JSONObject pending = store.credential(computer.hostId, System.currentTimeMillis());
        // A copy of the pending credential with its key replaced by 32 zero bytes is refused. Only
        // the credential carrying its own key may promote the pairing.
        assertThrows(Exception.class, () -> store.authenticated(new JSONObject(pending.toString()).put("key", LANPairing.b64(new byte[32]))));
        // Promotion alone clears pending but keeps lastSuccessfulUse at 0 and keeps the token.
        // Only successful() stamps the time and blanks the token, and a new store instance sees
        // the blank token, so the change is persisted.
        store.authenticated(pending);
        JSONObject row = store.list().get(0);
        assertFalse(row.getBoolean("pending"));
        assertEquals(0, row.getLong("lastSuccessfulUse"));
        assertEquals(computer.token, store.credential(computer.hostId, System.currentTimeMillis()).getString("token"));
        store.successful(computer.hostId);
        assertTrue(store.list().get(0).getLong("lastSuccessfulUse") > 0);
        assertEquals("", store.credential(computer.hostId, System.currentTimeMillis()).getString("token"));
        assertEquals("", new LANHostStore(RuntimeEnvironment.getApplication()).credential(computer.hostId, System.currentTimeMillis()).getString("token"));
    }

    /**
     * The queue reports STOPPED before start, and STALE for a generation other than the one
     * started (2 against 1). A slice before any keyframe gets NEED_SYNC, and a keyframe then gets
     * RESYNCED. The keyframe plus MAX_FRAMES - 1 slices fill the queue, so one more slice gets
     * NEED_SYNC and empties it to 0 frames until the next keyframe. inspect returns -1 for two
     * bare start codes and for bytes without a start code.
     */
    @Test public void frameQueueWaitsForKeyframeAndResyncsAfterOverflow() {
        H264FrameQueue queue = new H264FrameQueue();
        assertEquals(H264FrameQueue.Result.STOPPED, queue.offer(KEYFRAME, 1));
        queue.start(1);
        assertEquals(H264FrameQueue.Result.STALE, queue.offer(KEYFRAME, 2));
        assertEquals(H264FrameQueue.Result.NEED_SYNC, queue.offer(SLICE, 1));
        assertEquals(H264FrameQueue.Result.RESYNCED, queue.offer(KEYFRAME, 1));
        for (int i = 1; i < H264FrameQueue.MAX_FRAMES; i++) assertEquals(H264FrameQueue.Result.ACCEPTED, queue.offer(SLICE, 1));
        assertEquals(H264FrameQueue.Result.NEED_SYNC, queue.offer(SLICE, 1));
        assertEquals(0, queue.frames());
        assertEquals(H264FrameQueue.Result.RESYNCED, queue.offer(KEYFRAME, 1));
        assertEquals(-1, H264FrameQueue.inspect(SpsTest.hex("0000000100000001")));
        assertEquals(-1, H264FrameQueue.inspect(SpsTest.hex("6742")));
    }

    /**
     * A slice before any keyframe reports no size. The 320x180 keyframe and frame, then the
     * 176x144 keyframe with new parameter sets, give four reports ending in 176x144. After reset,
     * a non-key frame adds nothing, and a two-byte input fails with IOException.
     */
    @Test public void decoderConfiguresOnKeyframeAndRebuildsOnNewParameterSets() throws Exception {
        List<String> sizes = new ArrayList<>();
        VideoDecoder decoder = new VideoDecoder((width, height) -> sizes.add(width + "x" + height));
        decoder.setSurface(new Surface(new SurfaceTexture(0)));
        decoder.decode(SLICE, decoder.generation());
        assertTrue(sizes.isEmpty());
        decoder.decode(new H264StandIn(320, 180).keyframe(), decoder.generation());
        decoder.decode(new H264StandIn(320, 180).frame(), decoder.generation());
        decoder.decode(new H264StandIn(176, 144).keyframe(), decoder.generation());
        assertEquals(List.of("320x180", "320x180", "176x144", "176x144"), sizes);
        decoder.reset();
        decoder.decode(new H264StandIn(176, 144).frame(), decoder.generation());
        assertEquals(4, sizes.size());
        assertThrows(java.io.IOException.class, () -> decoder.decode(SpsTest.hex("6742"), decoder.generation()));
    }

    /**
     * Placing 1920x1080 in a 1000x1000 view: FIT scales by 1000/1920 to height 562.5, centred at
     * top (1000 - 562.5) / 2 = 218.75. FILL scales by 1000/1080 to width 1777.8, so left = (1000 -
     * 1777.8) / 2 = -388.9. sourceY(500) = (500 - 218.75) / 562.5 = 0.5. A zero-width view gives
     * NaN, and an unknown name falls back to STRETCH.
     */
    @Test public void sizingModesPlaceThePicture() {
        VideoSizingMode.Geometry fit = VideoSizingMode.FIT.geometry(1920, 1080, 1000, 1000);
        assertArrayEquals(new float[] {0, 218.75f, 1000, 562.5f}, new float[] {fit.left, fit.top, fit.width, fit.height}, .01f);
        VideoSizingMode.Geometry fill = VideoSizingMode.FILL.geometry(1920, 1080, 1000, 1000);
        assertArrayEquals(new float[] {-388.9f, 0, 1777.8f, 1000}, new float[] {fill.left, fill.top, fill.width, fill.height}, .1f);
        VideoSizingMode.Geometry stretch = VideoSizingMode.STRETCH.geometry(1920, 1080, 1000, 1000);
        assertEquals(1000, stretch.height, 0);
        assertTrue(Float.isNaN(VideoSizingMode.FIT.geometry(1920, 1080, 0, 1000).sourceX(5)));
        assertEquals(.5f, fit.sourceY(500), .001f);
        assertEquals(VideoSizingMode.STRETCH, VideoSizingMode.fromRawName("unknown"));
    }
}
