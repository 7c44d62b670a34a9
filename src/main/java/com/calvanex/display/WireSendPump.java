/*
 * Callers on any thread enqueue byte items, and a single daemon thread takes them in FIFO order.
 * It passes each one to the Writer outside the lock, so a slow write never blocks enqueue. All
 * queue state is guarded by the pump's monitor, with wait and notifyAll handing items over. Items
 * are tagged with a generation and a peer: reset and drop prune by that pair, and a failed write
 * drops the rest of its pair before Failure is told.
 */
package com.calvanex.display;

import java.io.IOException;
import java.util.ArrayDeque;
import java.util.Iterator;

/**
 * One writer thread for everything sent to the computer. Queued moves of one kind coalesce into
 * the newest, microphone media is bounded, and a reset or drop discards a generation's items.
 */
final class WireSendPump {
    static final int MAX_MEDIA = 16;

    interface Writer { void writeItem(Item item) throws IOException; }

    interface Failure { void writeFailure(long generation, Object peer, Exception failed); }

    enum Motion { EDGE, TOUCH_MOVED, LEGACY_POINTER_MOVE, MEDIA }

    static final class Item {
        final Object peer;
        final long epoch;
        final String target;
        final Motion motion;
        /**
         * Not final because coalescing swaps in newer bytes. Only queued items are rewritten,
         * under the lock, so an item already taken by the writer keeps its bytes.
         */
        byte[] bytes;
        /**
         * Set when the item is first queued and kept through coalescing, so the delay metric
         * counts from the oldest move the item now stands for.
         */
        final long queuedAt = System.nanoTime();

        Item(Object peer, long epoch, String target, Motion motion, byte[] bytes) {
            this.peer = peer;
            this.epoch = epoch;
            this.target = target;
            this.motion = motion;
            this.bytes = bytes;
        }
    }

    static final class Metrics {
        final int depth;
        final long maxQueueDelayMs;
        final long coalesced;

        Metrics(int depth, long maxQueueDelayMs, long coalesced) {
            this.depth = depth;
            this.maxQueueDelayMs = maxQueueDelayMs;
            this.coalesced = coalesced;
        }
    }

    private final Writer writer;
    private final Failure failure;
    private final ArrayDeque<Item> queue = new ArrayDeque<>();
    private boolean closed;
    private long coalesced;
    private long maxQueueDelayNanos;

    WireSendPump(Writer writer, Failure failure) {
        this.writer = writer;
        this.failure = failure;
        Thread thread = new Thread(this::run, "wire-send");
        thread.setDaemon(true);
        thread.start();
    }

    synchronized void enqueue(long generation, Object peer, String target, Motion motion, byte[] bytes) {
        if (closed) return;
        // Only these two motions coalesce; EDGE is always appended.
        if (motion == Motion.TOUCH_MOVED || motion == Motion.LEGACY_POINTER_MOVE) {
            // The newest item that is not media decides: a move of the same kind is replaced in
            // place, anything else keeps the order.
            Iterator<Item> newest = queue.descendingIterator();
            while (newest.hasNext()) {
                Item item = newest.next();
                if (item.motion == Motion.MEDIA) continue;
                // Peers are compared by identity and target by equals, so a queued move needs a
                // non-null target. For example, [TOUCH_MOVED a, MEDIA m] plus TOUCH_MOVED b for
                // the same peer, generation and target rewrites a with b's bytes. With
                // [TOUCH_MOVED a, EDGE e], b is appended instead.
                if (item.motion == motion && item.epoch == generation && item.peer == peer
                        && item.target.equals(target)) {
                    item.bytes = bytes;
                    coalesced++;
                    return;
                }
                break;
            }
        }
        queue.addLast(new Item(peer, generation, target, motion, bytes));
        notifyAll();
    }

    /** Past MAX_MEDIA queued media items, the oldest one is dropped. */
    synchronized void enqueueMedia(long generation, Object peer, String target, byte[] bytes) {
        if (closed) return;
        int media = 0;
        for (Item item : queue) if (item.motion == Motion.MEDIA) media++;
        // Dropping one before adding keeps the queued media at 16 or fewer; items of other kinds
        // are never counted or dropped.
        if (media >= MAX_MEDIA) {
            Iterator<Item> oldest = queue.iterator();
            while (oldest.hasNext()) {
                if (oldest.next().motion == Motion.MEDIA) {
                    oldest.remove();
                    break;
                }
            }
        }
        queue.addLast(new Item(peer, generation, target, Motion.MEDIA, bytes));
        notifyAll();
    }

    /** Keeps only the items of this generation and peer. */
    synchronized void reset(long generation, Object peer) {
        // Peers are compared by identity, so items for a different peer object go even if it is
        // equal to this one.
        queue.removeIf(item -> item.epoch != generation || item.peer != peer);
    }

    synchronized void drop(long generation, Object peer) {
        queue.removeIf(item -> item.epoch == generation && item.peer == peer);
    }

    /** The queue now and the longest wait since the last call. */
    synchronized Metrics metrics() {
        // The delay maximum restarts at each call, while coalesced is a running total.
        Metrics value = new Metrics(queue.size(), maxQueueDelayNanos / 1_000_000L, coalesced);
        maxQueueDelayNanos = 0;
        return value;
    }

    synchronized void close() {
        closed = true;
        // Wakes the writer, which then returns. A write already under way still finishes, and
        // later enqueues are ignored.
        queue.clear();
        notifyAll();
    }

    private void run() {
        while (true) {
            Item item;
            synchronized (this) {
                while (!closed && queue.isEmpty()) {
                    try {
                        wait();
                    } catch (InterruptedException interrupted) {
                        return;
                    }
                }
                if (closed) return;
                // Removed under the lock before the write, so coalescing can no longer touch it.
                item = queue.removeFirst();
                maxQueueDelayNanos = Math.max(maxQueueDelayNanos, System.nanoTime() - item.queuedAt);
            }
            try {
                writer.writeItem(item);
            } catch (Exception failed) {
                drop(item.epoch, item.peer);
                failure.writeFailure(item.epoch, item.peer, failed);
            }
        }
    }
}
