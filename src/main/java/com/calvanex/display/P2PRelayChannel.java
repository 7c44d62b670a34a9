/*
 * Connects to a relay from an invitation and moves bytes over the resulting secure connection,
 * reporting every event through the owner executor. start runs the connect and the blocking read
 * loop on a shared daemon pool. send hands copied frames to a per-channel single-thread writer
 * once the connection is published. end is the one shutdown path: it closes tracked sockets and
 * the connection, fails unfinished writes, stops the writer and posts closed. Atomic counters cap
 * inbound and outbound bytes and entries, and are released when owner tasks run or writes finish.
 */
package com.calvanex.display;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import javax.net.ssl.SSLSocket;

/**
 * Bounded encrypted relay stream driven only by ownership-token callbacks.
 *
 * <p>Reads occur on a dedicated blocking thread, and their bytes are copied before being handed to
 * the owner. Writes are serialized in submission order and retain all bytes until the callback that
 * owns the write reports completion or failure. Every socket created for the relay is tracked so
 * cancellation can close it from another thread and wake blocked connect, TLS, reads, or writes.</p>
 */
final class P2PRelayChannel implements AutoCloseable {
    /**
     * Callbacks run through the owner executor; ready and data are skipped once the channel has
     * ended, while closed is posted by the single effective call to end.
     */
    interface Events {
        void ready();
        void data(byte[] bytes);
        void closed(IOException failure);
    }

    private static final int READ_BUFFER = 16 * 1024;
    /**
     * Caps bytes read but not yet delivered to the owner; the count drops in the owner task's
     * finally block.
     */
    private static final int MAX_INBOUND = 1024 * 1024;
    private static final int MAX_INBOUND_ENTRIES = 256;
    private static final int MAX_OUTBOUND = 1024 * 1024;
    private static final int MAX_OUTBOUND_ENTRIES = 256;
    /**
     * Shared by all channels; runs the connect and read loop, and also SSL socket closes so end's
     * caller does not block on them.
     */
    private static final ExecutorService IO =
        Executors.newCachedThreadPool(runnable -> {
            Thread thread = new Thread(runnable, "p2p-relay-io");
            thread.setDaemon(true);
            return thread;
        });

    private final Executor owner;
    private final RelayInvitation invitation;
    private final Events events;
    /**
     * One thread per channel, so writes reach the stream in submission order.
     */
    private final ExecutorService writer = Executors.newSingleThreadExecutor(runnable -> {
        Thread thread = new Thread(runnable, "p2p-relay-write");
        thread.setDaemon(true);
        return thread;
    });
    private final AtomicBoolean ended = new AtomicBoolean();
    private final AtomicInteger readBytes = new AtomicInteger();
    private final AtomicInteger readItems = new AtomicInteger();
    private final AtomicInteger writeBytes = new AtomicInteger();
    private final AtomicInteger writeItems = new AtomicInteger();
    /**
     * Writes accepted but not yet finished, kept so end can fail them.
     */
    private final Set<Pending> pending =
        Collections.newSetFromMap(new ConcurrentHashMap<Pending, Boolean>());
    /**
     * Sockets reported by the connect callback before the connection exists, so end can close them
     * to wake a blocked connect or handshake.
     */
    private final List<Socket> connecting =
        Collections.synchronizedList(new ArrayList<Socket>());
    /**
     * Written by the I/O thread and read from send, address and end on other threads.
     */
    private volatile SecureRelayConnection connection;

    P2PRelayChannel(Executor owner, RelayInvitation invitation, Events events) {
        this.owner = owner;
        this.invitation = invitation;
        this.events = events;
    }

    /** Starts the connection and read loop on the blocking I/O thread. */
    void start() {
        IO.execute(() -> {
            try {
                SecureRelayConnection connected = SecureRelayConnection.connect(invitation,
                    socket -> {
                        if (ended.get()) {
                            socket.close();
                            throw new IOException("Attempt cancelled");
                        }
                        connecting.add(socket);
                        // Re-check after publishing: end() may have taken its snapshot of the
                        // tracked sockets before this one was added.
                        if (ended.get()) {
                            closeSocket(socket);
                            throw new IOException("Attempt cancelled");
                        }
                    });
                connection = connected;
                connecting.clear();
                // If end ran before the connection was published, it could not close it, so it is
                // closed here.
                if (ended.get()) {
                    connected.close();
                    return;
                }
                // end may run before this task does, hence the check on the owner thread.
                owner.execute(() -> { if (!ended.get()) events.ready(); });

                byte[] buffer = new byte[READ_BUFFER];
                InputStream input = connected.getInputStream();
                while (!ended.get()) {
                    // A blocked read is woken when end closes the connection; the resulting
                    // exception reaches end again, which then does nothing.
                    int count = input.read(buffer);
                    if (count < 0) throw new EOFException("Relay closed");
                    if (count == 0) continue;
                    int bytes = readBytes.addAndGet(count);
                    int items = readItems.incrementAndGet();
                    // With 1,040,000 bytes undelivered, a 16,384-byte read makes 1,056,384, above
                    // 1,048,576, so the reservation is rolled back and the channel fails.
                    if (bytes > MAX_INBOUND || items > MAX_INBOUND_ENTRIES) {
                        readBytes.addAndGet(-count);
                        readItems.decrementAndGet();
                        throw new IOException("Relay receive queue full");
                    }
                    // The buffer is reused by the next read, so each chunk gets its own array.
                    byte[] data = Arrays.copyOf(buffer, count);
                    owner.execute(() -> {
                        try {
                            if (!ended.get()) events.data(data);
                        } finally {
                            // Released even when the channel has ended or data throws, so the
                            // counters cannot leak.
                            readBytes.addAndGet(-data.length);
                            readItems.decrementAndGet();
                        }
                    });
                }
            } catch (IOException e) {
                end(e);
            } catch (RuntimeException e) {
                end(new IOException("Relay connection failed", e));
            } finally {
                // Covers the early return and errors no catch handles; after an earlier end the
                // compare-and-set makes this a no-op.
                end(new IOException("Relay closed"));
            }
        });
    }

    /**
     * Each call completes once: early rejections call the completion directly on the caller's
     * thread, accepted writes report through Pending.finish on the owner executor.
     */
    void send(byte[] bytes,
              P2PRelayUpgradeSession.Completion completion) {
        if (ended.get() || connection == null) {
            completion.done(new IOException("Relay closed"));
            return;
        }
        if (bytes.length == 0) {
            completion.done(null);
            return;
        }
        // Space is reserved first and rolled back if over either cap, so concurrent senders cannot
        // jointly overshoot.
        int queuedBytes = writeBytes.addAndGet(bytes.length);
        int queuedItems = writeItems.incrementAndGet();
        // Bound both the queued bytes and the number of queued frames.
        if (queuedBytes > MAX_OUTBOUND || queuedItems > MAX_OUTBOUND_ENTRIES) {
            writeBytes.addAndGet(-bytes.length);
            writeItems.decrementAndGet();
            completion.done(new IOException("Relay write queue full"));
            // An overflowing queue fails the whole channel, not just this frame.
            end(new IOException("Relay write queue full"));
            return;
        }
        Pending request = new Pending(bytes, completion);
        // Registered before submission so an end running in between still finishes this request.
        pending.add(request);
        try {
            writer.execute(() -> {
                IOException failure = null;
                try {
                    // A task queued before end may still run; this avoids writing to a closed
                    // connection.
                    if (ended.get()) throw new IOException("Relay closed");
                    OutputStream output = connection.getOutputStream();
                    output.write(request.bytes);
                    output.flush();
                } catch (IOException e) {
                    failure = e;
                } catch (RuntimeException e) {
                    failure = new IOException("Relay send failed", e);
                }
                // A no-op if end already finished this request.
                request.finish(failure);
                if (failure != null) end(failure);
            });
        } catch (RejectedExecutionException rejected) {
            // The writer rejects tasks after shutdownNow, which happens when end races with this
            // send.
            request.finish(new IOException("Relay closed"));
        }
    }

    /**
     * Null until start has published the connection.
     */
    InetAddress address() {
        SecureRelayConnection current = connection;
        return current == null ? null : current.getInetAddress();
    }

    private static void closeSocket(Socket socket) {
        try {
            socket.close();
        } catch (IOException ignored) {
        }
    }

    private void end(IOException failure) {
        // Only the first caller proceeds; later calls, including the read loop's finally, return
        // here.
        if (!ended.compareAndSet(false, true)) return;
        List<Socket> sockets;
        // Locks the list that the synchronized wrapper itself locks, so snapshot and clear cannot
        // interleave with add; the callback's second check catches sockets added afterwards.
        synchronized (connecting) {
            sockets = new ArrayList<>(connecting);
            connecting.clear();
        }
        for (Socket socket : sockets) {
            // Plain sockets close inline; SSL sockets close on the I/O pool so this thread does
            // not wait on them.
            if (!(socket instanceof SSLSocket)) closeSocket(socket);
        }
        for (Socket socket : sockets) {
            if (socket instanceof SSLSocket) IO.execute(() -> closeSocket(socket));
        }
        SecureRelayConnection current = connection;
        if (current != null) {
            try {
                current.close();
            } catch (IOException ignored) {
            }
        }
        // Copied because finish removes each request from the set.
        for (Pending request : new ArrayList<>(pending)) request.finish(failure);
        // Drops queued writes, which were all finished above, and interrupts one in progress.
        writer.shutdownNow();
        owner.execute(() -> events.closed(failure));
    }

    @Override
    public void close() {
        end(new IOException("Relay closed"));
    }

    private final class Pending {
        final byte[] bytes;
        final P2PRelayUpgradeSession.Completion completion;
        final AtomicBoolean finished = new AtomicBoolean();

        Pending(byte[] bytes, P2PRelayUpgradeSession.Completion completion) {
            // Cloned so the caller may reuse its array after send returns.
            this.bytes = bytes.clone();
            this.completion = completion;
        }

        void finish(IOException failure) {
            // Guards against the writer and end both finishing the same request; counters are
            // released exactly once.
            if (!finished.compareAndSet(false, true)) return;
            pending.remove(this);
            writeBytes.addAndGet(-bytes.length);
            writeItems.decrementAndGet();
            owner.execute(() -> completion.done(failure));
        }
    }
}
