/*
 * Checks WireSendPump's queue rules with a writer that blocks on its first item until the test
 * releases it. While the pump thread is stuck, later enqueues pile up in the queue, so the test
 * can see what coalescing, reset and drop do to queued items before anything else is written. One
 * test shows which moves merge; the other shows that reset and drop remove queued items by
 * generation.
 */
package com.calvanex.display;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

public class WireSendPumpTest {
    private final List<String> written = new ArrayList<>();
    private final CountDownLatch firstWrite = new CountDownLatch(1);
    private final CountDownLatch release = new CountDownLatch(1);

    private WireSendPump pump() {
        // Every write counts down firstWrite, then waits on release for up to five seconds; once
        // release is counted down, all later writes pass at once.
        return new WireSendPump(item -> {
            firstWrite.countDown();
            try {
                release.await(5, TimeUnit.SECONDS);
            } catch (InterruptedException ignored) {
            }
            synchronized (written) {
                written.add(new String(item.bytes));
                written.notifyAll();
            }
        }, (generation, peer, failed) -> { });
    }

    private List<String> awaitWritten(int count) throws InterruptedException {
        synchronized (written) {
            long end = System.currentTimeMillis() + 5000;
            while (written.size() < count && System.currentTimeMillis() < end) written.wait(100);
            return new ArrayList<>(written);
        }
    }

    @Test public void queuedMovesOfOneKindCoalesceBetweenEdges() throws Exception {
        WireSendPump pump = pump();
        Object peer = new Object();
        pump.enqueue(1, peer, "touch", WireSendPump.Motion.EDGE, "began".getBytes());
        // From here on began is inside the writer, so every item below stays queued and coalescing
        // acts on the queue alone.
        assertTrue(firstWrite.await(5, TimeUnit.SECONDS));
        pump.enqueue(1, peer, "touch", WireSendPump.Motion.TOUCH_MOVED, "m1".getBytes());
        // The expected order traces the rule: m2 replaces the queued m1, the one merge counted; m3
        // stays apart from m2 because p1 sits between them, and m4 stays apart from m3 because the
        // ended edge sits between them.
        pump.enqueue(1, peer, "touch", WireSendPump.Motion.TOUCH_MOVED, "m2".getBytes());
        pump.enqueue(1, peer, "legacyPointer", WireSendPump.Motion.LEGACY_POINTER_MOVE, "p1".getBytes());
        pump.enqueue(1, peer, "touch", WireSendPump.Motion.TOUCH_MOVED, "m3".getBytes());
        pump.enqueue(1, peer, "touch", WireSendPump.Motion.EDGE, "ended".getBytes());
        pump.enqueue(1, peer, "touch", WireSendPump.Motion.TOUCH_MOVED, "m4".getBytes());
        // Read before release, while all six items are still queued.
        assertEquals(1, pump.metrics().coalesced);
        release.countDown();
        assertEquals(List.of("began", "m2", "p1", "m3", "ended", "m4"), awaitWritten(6));
        pump.close();
    }

    @Test public void resetDropsOtherGenerationsAndDropRemovesOne() throws Exception {
        WireSendPump pump = pump();
        Object peer = new Object();
        pump.enqueue(1, peer, "hello", WireSendPump.Motion.EDGE, "first".getBytes());
        assertTrue(firstWrite.await(5, TimeUnit.SECONDS));
        pump.enqueue(1, peer, "touch", WireSendPump.Motion.EDGE, "old".getBytes());
        pump.enqueueMedia(1, peer, "mic:1", "oldMic".getBytes());
        // Reset to generation 2 discards the queued generation-1 items old and oldMic, the media
        // item included; first was already with the writer, so it is still written.
        pump.reset(2, peer);
        pump.enqueue(2, peer, "touch", WireSendPump.Motion.EDGE, "new".getBytes());
        pump.enqueue(3, peer, "touch", WireSendPump.Motion.EDGE, "dropped".getBytes());
        // Drop of generation 3 removes only dropped; last is generation 2 and is enqueued
        // afterwards, so it goes out.
        pump.drop(3, peer);
        pump.enqueue(2, peer, "touch", WireSendPump.Motion.EDGE, "last".getBytes());
        release.countDown();
        assertEquals(List.of("first", "new", "last"), awaitWritten(3));
        // The pause gives any wrongly kept item time to reach the writer, so a fourth write would
        // show in the second count.
        Thread.sleep(100);
        assertEquals(3, awaitWritten(3).size());
        pump.close();
    }
}
