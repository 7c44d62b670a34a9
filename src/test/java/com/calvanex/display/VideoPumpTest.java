package com.calvanex.display;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class VideoPumpTest {
    static final byte[] KEYFRAME = SpsTest.hex("000000016742001eda0507e4" + "0000000168ce3c80" + "0000000165888400");
    static final byte[] SLICE = SpsTest.hex("00000001419a0000");

    @Test public void nonKeyframeAsksForSyncAndKeyframeGoesToDecoder() throws Exception {
        List<Long> syncs = new CopyOnWriteArrayList<>();
        VideoDecoder decoder = new VideoDecoder((width, height) -> { });
        VideoPump pump = new VideoPump(decoder, new VideoPump.Listener() {
            @Override public void onSyncNeeded(long sessionId) { syncs.add(sessionId); }
            @Override public void onFailure(long sessionId, String message) { }
            @Override public void onMetrics(long sessionId, String text) { }
        });
        pump.startSession(7);
        pump.offer(SLICE, 7);
        assertEquals(List.of(7L), syncs);
        assertEquals(0, pump.processingGeneration());
        pump.offer(KEYFRAME, 7);
        pump.offer(SLICE, 7);
        long end = System.currentTimeMillis() + 5000;
        while (pump.processingGeneration() != 7 && System.currentTimeMillis() < end) Thread.sleep(10);
        assertEquals(7, pump.processingGeneration());
        assertEquals(List.of(7L), syncs);
        assertTrue(pump.isCurrentSession(7));
        pump.stopSession();
        assertTrue(!pump.isCurrentSession(7));
        pump.close();
    }
}
