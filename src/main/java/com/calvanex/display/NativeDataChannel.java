/*
 * Wraps a native peer connection and data channel behind a handle created in the constructor and
 * released once by close. Outgoing calls check the closed flag, then pass the handle to the
 * matching native method. Incoming notifications go through the private event methods, which hand
 * each one to the owner executor; the constructor probes that executor and rejects one that runs
 * tasks inline. Tasks queued on the executor are dropped once the channel is closed. Received data
 * counts against byte and message limits until the listener has taken it, and overflow reports
 * closure reason 4 instead of queueing more.
 */
package com.calvanex.display;

import java.util.concurrent.Executor;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

public final class NativeDataChannel implements AutoCloseable {
    static {
        System.loadLibrary("xhp2p");
    }

    public interface Listener {
        void onDescription(String sdp, String type);

        void onCandidate(String candidate, String mid);

        void onState(int peer, int ice, int gathering);

        void onGathered();

        void onOpen();

        void onData(byte[] data);

        void onClosed(int status);

        void onStats(String report);
    }

    /**
     * Largest payload send accepts, 16 KiB; longer arrays are refused, not split.
     */
    private static final int MAX_MESSAGE = 16 * 1024;
    /**
     * Inbound limits: at most 1 MiB and 256 messages may be posted to the executor and still
     * undelivered at once.
     */
    private static final int MAX_QUEUE_BYTES = 1024 * 1024;
    private static final int MAX_QUEUED_MESSAGES = 256;

    private final Executor owner;
    private final Listener listener;
    private final AtomicInteger queuedBytes = new AtomicInteger();
    private final AtomicInteger queuedMessages = new AtomicInteger();
    private final AtomicBoolean closed = new AtomicBoolean();
    private final AtomicBoolean terminalNotified = new AtomicBoolean();
    private volatile long handle;
    /**
     * These hold the latest reported values, -1 until an event of that kind arrives, and are read
     * and written only inside executor tasks, so onState always receives all three together.
     */
    private int peerState = -1;
    private int iceState = -1;
    private int gatheringState = -1;

    public NativeDataChannel(Executor owner, Listener listener, String[] servers, boolean allowLocal, int port) {
        this(owner, listener, servers, allowLocal, port, false);
    }

    public NativeDataChannel(Executor owner, Listener listener, String[] servers,
                             boolean allowLocal, int port, boolean reducedDatagrams) {
        // Port 0 is accepted along with 1024 to 65535; 80 or 70000 is rejected, as is a fifth
        // server entry.
        if (owner == null || listener == null || servers == null
                || servers.length > 4 || port < 0 || port > 65535
                || (port > 0 && port < 1024)) {
            throw new IllegalArgumentException("invalid native configuration");
        }
        // Reject executors that run tasks inline on the calling thread.
        AtomicBoolean inline = new AtomicBoolean();
        AtomicBoolean called = new AtomicBoolean();
        Thread caller = Thread.currentThread();
        // The probe flags itself only if it runs on this thread before inline is set, which
        // happens when execute runs the task itself; running it later on any thread leaves called
        // false.
        owner.execute(() -> {
            if (Thread.currentThread() == caller && !inline.get()) {
                called.set(true);
            }
        });
        inline.set(true);
        if (called.get()) {
            throw new IllegalArgumentException("callback executor must be asynchronous");
        }
        this.owner = owner;
        this.listener = listener;
        this.handle = nCreate(servers, allowLocal, port, reducedDatagrams);
        if (handle == 0) throw new IllegalStateException("native peer creation failed");
    }

    public boolean start(boolean offerer) {
        return !closed.get() && nStart(handle, offerer);
    }

    public boolean setRemoteDescription(String sdp, String type) {
        return !closed.get() && nDescription(handle, sdp, type);
    }

    public boolean addRemoteCandidate(String candidate, String mid) {
        return !closed.get() && nCandidate(handle, candidate, mid);
    }

    /**
     * Accepts 1 to 16384 bytes; null, empty, oversized or post-close sends return false without
     * reaching native code.
     */
    public boolean send(byte[] data) {
        return data != null && data.length > 0 && data.length <= MAX_MESSAGE && !closed.get()
                && nSend(handle, data);
    }

    public int bufferedAmount() {
        return closed.get() ? -1 : nBuffered(handle);
    }

    public String[] selectedCandidates() {
        return closed.get() ? new String[0] : nSelected(handle);
    }

    /**
     * The report is pulled on the calling thread, then delivered through the executor like any
     * other event.
     */
    public void emitStats() {
        if (!closed.get()) {
            String report = nStats(handle);
            if (report != null && !report.isEmpty()) eventStats(report);
        }
    }

    public int localBoundPort() {
        return closed.get() ? 0 : nPort(handle);
    }

    @Override
    public void close() {
        // compareAndSet lets the native release run at most once under concurrent close calls, and
        // the handle is cleared before release.
        if (closed.compareAndSet(false, true)) {
            long value = handle;
            handle = 0;
            nClose(value);
        }
    }

    /**
     * Events queued before close but run after it are dropped, onClosed included.
     */
    private void post(Runnable event) {
        owner.execute(() -> { if (!closed.get()) event.run(); });
    }

    private void eventDescription(String sdp, String type) {
        post(() -> listener.onDescription(sdp, type));
    }

    private void eventCandidate(String candidate, String mid) {
        post(() -> listener.onCandidate(candidate, mid));
    }

    /**
     * Kind 1 updates the peer state, 2 the ICE state, any other value the gathering state;
     * onGathered follows onState only for kind 3 with state 2.
     */
    private void eventState(int kind, int state) {
        post(() -> {
            if (kind == 1) peerState = state;
            else if (kind == 2) iceState = state;
            else gatheringState = state;
            listener.onState(peerState, iceState, gatheringState);
            if (kind == 3 && state == 2) listener.onGathered();
        });
    }

    private void eventOpen() {
        post(listener::onOpen);
    }

    /**
     * Counters are reserved before posting and rolled back when either limit is exceeded; with 256
     * messages pending, the 257th is dropped and reason 4 is reported.
     */
    private void eventData(byte[] data) {
        int bytes = queuedBytes.addAndGet(data.length);
        int messages = queuedMessages.incrementAndGet();
        if (bytes > MAX_QUEUE_BYTES || messages > MAX_QUEUED_MESSAGES) {
            queuedBytes.addAndGet(-data.length);
            queuedMessages.decrementAndGet();
            eventClosed(4);
            return;
        }
        // Uses execute rather than post so the finally block releases the reservation even when
        // closed or when the listener throws.
        owner.execute(() -> {
            try {
                if (!closed.get()) listener.onData(data);
            } finally {
                queuedBytes.addAndGet(-data.length);
                queuedMessages.decrementAndGet();
            }
        });
    }

    /**
     * terminalNotified lets onClosed fire once per channel, so repeated overflows report only the
     * first reason.
     */
    private void eventClosed(int reason) {
        post(() -> { if (terminalNotified.compareAndSet(false, true)) listener.onClosed(reason); });
    }

    private void eventStats(String report) {
        post(() -> listener.onStats(report));
    }

    private native long nCreate(String[] servers, boolean allowLocal, int port,
                                boolean reducedDatagrams);
    private native boolean nStart(long handle, boolean offerer);
    private native boolean nDescription(long handle, String sdp, String type);
    private native boolean nCandidate(long handle, String candidate, String mid);
    private native boolean nSend(long handle, byte[] data);
    private native int nBuffered(long handle);
    private native String[] nSelected(long handle);
    private native String nStats(long handle);
    private native int nPort(long handle);
    private native void nClose(long handle);
}
