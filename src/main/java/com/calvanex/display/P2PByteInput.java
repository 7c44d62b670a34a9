/*
 * Turns chunks pushed by append into a blocking InputStream whose reads wait on this object's
 * monitor until data arrives, end is called, or the optional timeout passes. append, end and
 * timeout notify waiting readers, and buffered data is capped at 1 MiB.
 */
package com.calvanex.display;

import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.net.SocketTimeoutException;
import java.util.ArrayDeque;

final class P2PByteInput extends InputStream {
    private static final int MAX_BUFFERED = 1024 * 1024;

    private final ArrayDeque<byte[]> chunks = new ArrayDeque<>();
    private int size;
    private int offset;
    private boolean ended;
    private IOException error;
    private int timeout;

    synchronized boolean append(byte[] chunk) {
        if (ended) return false;
        // Overflow returns false rather than blocking, and the chunk is cloned so the caller may
        // reuse its array; empty chunks are accepted but not stored.
        if (chunk.length > MAX_BUFFERED - size) return false;
        if (chunk.length > 0) {
            chunks.addLast(chunk.clone());
            size += chunk.length;
            notifyAll();
        }
        return true;
    }

    /**
     * Unread data is discarded, so later reads return -1 or throw the cause at once.
     */
    synchronized void end(IOException cause) {
        ended = true;
        error = cause;
        chunks.clear();
        size = 0;
        offset = 0;
        notifyAll();
    }

    synchronized void timeout(int milliseconds) {
        if (milliseconds < 0) throw new IllegalArgumentException();
        timeout = milliseconds;
        notifyAll();
    }

    @Override
    public synchronized int read(byte[] destination, int start, int length) throws IOException {
        if (destination == null) throw new NullPointerException();
        if (start < 0 || length < 0 || start > destination.length - length) {
            throw new IndexOutOfBoundsException();
        }
        if (length == 0) return 0;
        // A timeout of 0 waits without limit.
        long deadline = timeout == 0 ? Long.MAX_VALUE : System.nanoTime() + (long)timeout * 1_000_000L;
        while (chunks.isEmpty() && !ended) {
            try {
                if (timeout == 0) {
                    wait();
                } else {
                    long remaining = deadline - System.nanoTime();
                    if (remaining <= 0) throw new SocketTimeoutException("Remote read timed out");
                    // At least 1 ms so a remainder under one millisecond does not become wait(0),
                    // which would wait without limit.
                    wait(Math.max(1L, remaining / 1_000_000L));
                }
            } catch (InterruptedException exception) {
                Thread.currentThread().interrupt();
                throw new InterruptedIOException();
            }
        }
        if (ended) {
            if (error != null) throw error;
            return -1;
        }
        // Only the head chunk is copied, so a read may return fewer bytes than asked; with chunks
        // of 10 and 5 bytes, a 12-byte read returns 10 and the next returns 5.
        byte[] first = chunks.peekFirst();
        int count = Math.min(length, first.length - offset);
        System.arraycopy(first, offset, destination, start, count);
        offset += count;
        size -= count;
        if (offset == first.length) {
            chunks.removeFirst();
            offset = 0;
        }
        return count;
    }

    @Override
    public int read() throws IOException {
        byte[] single = new byte[1];
        // Masking gives 0 to 255, so byte 0xff is not confused with the -1 end of stream.
        return read(single, 0, 1) < 0 ? -1 : single[0] & 0xff;
    }
}
