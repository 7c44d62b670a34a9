/*
 * Opens a TCP connection to a relay, wraps it in TLS with certificate and hostname checks, and
 * then runs an application handshake. The handshake derives one key for each direction from the
 * invitation key, announces a room, waits for the relay's READY line and exchanges encrypted proof
 * strings. After that, callers see plain byte streams. PlainOutput splits writes into chunks,
 * encrypts each through the push stream and sends it as a length-prefixed frame. PlainInput reads
 * frames, decrypts them through the pull stream and returns the plaintext. Either stream's close
 * closes the whole connection.
 */
package com.calvanex.display;

import android.os.Build;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketException;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

/** Complete encrypted byte stream exposed as an ordinary authenticated remote transport. */
public final class SecureRelayConnection implements RemoteTransport {
    /**
     * The TLS layer wraps rawSocket with auto-close, so closing this socket also closes the raw
     * one.
     */
    private final SSLSocket socket;
    private final Socket rawSocket;
    /**
     * Guards close so its cleanup runs once, even when several threads or both streams call it.
     */
    private final AtomicBoolean closeStarted = new AtomicBoolean();
    private final InputStream wireIn;
    private final OutputStream wireOut;
    private final PlainInput input = new PlainInput();
    private final PlainOutput output = new PlainOutput();
    /**
     * Outgoing and incoming cipher states; handshake assigns them, and either stays null if
     * handshake failed before reaching it.
     */
    private NativeSodium.Stream push;
    private NativeSodium.Stream pull;
    /**
     * Set at the start of close so isClosed reports true before the socket closes finish.
     */
    private volatile boolean closed;

    private SecureRelayConnection(SSLSocket socket, Socket rawSocket)
            throws IOException { this.socket = socket; this.rawSocket = rawSocket; wireIn = socket.getInputStream(); wireOut = socket.getOutputStream(); }

    /**
     * Blocks until the connection is authenticated or fails; each failure closes both sockets and
     * surfaces as an IOException.
     */
    public static SecureRelayConnection connect(RelayInvitation invitation,
            SocketPublished published) throws IOException {
        if (Build.VERSION.SDK_INT < 24) {
            throw new IOException("Secure remote connection requires Android 7 or later");
        }
        // Created unconnected so the deadline task and the callback can reach it before the
        // blocking connect starts.
        Socket raw = new Socket();
        AtomicReference<SSLSocket> tlsSocket = new AtomicReference<>();
        AtomicBoolean complete = new AtomicBoolean();
        ScheduledExecutorService deadline = Executors
                .newSingleThreadScheduledExecutor(task -> {
                    Thread thread = new Thread(task, "remote-handshake-deadline");
                    thread.setDaemon(true);
                    return thread;
                });
        // After 75 seconds, closes whichever sockets exist to abort a stuck connect or handshake;
        // the complete flag lets only one of this task and the success path claim the outcome.
        ScheduledFuture<?> timer = deadline.schedule(() -> {
            if (complete.compareAndSet(false, true)) {
                closeQuietly(tlsSocket.get());
                closeQuietly(raw);
            }
        }, 75L,
                TimeUnit.SECONDS);
        SecureRelayConnection connection = null;
        try {
            raw.setTcpNoDelay(true);
            // Hands the socket to the caller before the blocking connect, so the caller can hold
            // or close it while this thread waits.
            if (published != null) published.accept(raw);
            raw.connect(new InetSocketAddress(invitation.host, invitation.port), 10_000);
            // The final true makes closing the TLS socket also close raw.
            SSLSocket candidate = (SSLSocket) ((SSLSocketFactory)
                    SSLSocketFactory.getDefault()).createSocket(raw,
                    invitation.host, invitation.port, true);
            tlsSocket.set(candidate);
            SSLParameters sslParameters = candidate.getSSLParameters();
            // With this set, the TLS handshake also checks that the certificate names
            // invitation.host, on top of the default factory's chain validation.
            sslParameters.setEndpointIdentificationAlgorithm("HTTPS");
            candidate.setSSLParameters(sslParameters);
            if (published != null) published.accept(candidate);
            // Bounds each blocking read during the handshake; it is reset to 0, meaning no
            // timeout, once connected.
            candidate.setSoTimeout(75_000);
            candidate.startHandshake();
            connection = new SecureRelayConnection(candidate, raw);
            connection.handshake(invitation);
            // If the deadline task already claimed completion, it has closed the sockets, so a
            // handshake that finished at the same moment is still treated as timed out.
            if (!complete.compareAndSet(false, true) || candidate.isClosed()) {
                throw new IOException("Remote handshake deadline exceeded");
            }
            timer.cancel(false);
            candidate.setSoTimeout(0);
            return connection;
        } catch (Exception exception) {
            // connection exists only after startHandshake succeeded; closing it also releases any
            // cipher streams handshake created.
            if (connection != null) {
                try { connection.close(); } catch (IOException ignored) {}
            }
            closeQuietly(tlsSocket.get());
            closeQuietly(raw);
            if (exception instanceof IOException) throw (IOException) exception;
            throw new IOException("Remote handshake failed", exception);
        } finally {
            // Setting complete here stops a still-pending deadline task from closing a connection
            // that was returned.
            complete.set(true);
            timer.cancel(false);
            deadline.shutdownNow();
        }
    }

    private static void closeQuietly(Socket value) {
        try { if (value != null) value.close(); } catch (IOException ignored) {}
    }

    /**
     * Receives each socket as soon as it exists; an exception thrown from it aborts connect.
     */
    public interface SocketPublished { void accept(Socket socket) throws IOException; }

    /**
     * The relay must answer the hello with READY before the header and proof are sent. The pull
     * stream can only be built once the peer's 24-byte header has arrived. The invitation key and
     * both derived keys are zeroed on every exit.
     */
    private void handshake(RelayInvitation invitation) throws IOException {
        byte[] key = invitation.key(); byte[] out = null; byte[] in = null;
        try {
            // Each direction gets its own key, derived from the shared invitation key with a
            // distinct label, so the two streams never share a key.
            out = NativeSodium.keyedHash(key, bytes("opendisplay-v1/ipad-to-mac"));
            in = NativeSodium.keyedHash(key, bytes("opendisplay-v1/mac-to-ipad"));
            push = NativeSodium.push(out);
            byte[] hello = ("{\"v\":1,\"room\":\"" + invitation.room()
                    + "\",\"role\":\"ipad\"}\n").getBytes(StandardCharsets.UTF_8);
            wireOut.write(hello); wireOut.flush();
            // Reads one byte at a time and compares unsigned values, so end of stream (-1) or any
            // wrong byte fails at once without reading past the line.
            byte[] expectedReady = bytes("READY\n");
            for (byte expected : expectedReady)
                if (wireIn.read() != (expected & 0xff))
                    throw new IOException("Invalid relay READY");
            wireOut.write(push.header());
            writeFrame(push.encrypt(bytes("OD_REMOTE_V1_AUTH/ipad")));
            wireOut.flush();
            byte[] pullHeader = new byte[24];
            readFully(wireIn, pullHeader);
            pull = NativeSodium.pull(in, pullHeader);
            // The peer proves it holds the same key by sending the expected label encrypted under
            // the in key.
            byte[] proof = pull.decrypt(readFrame());
            try {
                if (!Arrays.equals(proof,
                        bytes("OD_REMOTE_V1_AUTH/mac"))) {
                    throw new IOException("Invalid remote authentication");
                }
            } finally { NativeSodium.memzero(proof); }
        } finally {
            NativeSodium.memzero(key); NativeSodium.memzero(out); NativeSodium.memzero(in);
        }
    }

    private static byte[] bytes(String value) {
        return value.getBytes(StandardCharsets.UTF_8);
    }

    /**
     * Loops because one read may return fewer bytes than asked; throws EOFException if the stream
     * ends first.
     */
    private static void readFully(InputStream stream, byte[] target)
            throws IOException {
        int offset = 0;
        while (offset < target.length) {
            int read = stream.read(target, offset, target.length - offset);
            if (read < 0) throw new EOFException("Remote closed");
            if (read > 0) offset += read;
        }
    }

    /**
     * Prefixes the ciphertext with its length as four big-endian bytes, so 300 bytes is written as
     * 00 00 01 2C. Does not flush.
     */
    private void writeFrame(byte[] cipher) throws IOException {
        int length = cipher.length;
        wireOut.write(new byte[] {(byte) (length >>> 24), (byte) (length >>> 16),
                (byte) (length >>> 8), (byte) length});
        wireOut.write(cipher);
    }

    private byte[] readFrame() throws IOException {
        byte[] header = new byte[4]; readFully(wireIn, header);
        byte[] cipher = new byte[frameLength(header)]; readFully(wireIn, cipher);
        return cipher;
    }

    /**
     * Decodes four big-endian bytes into a long, with part & 0xff keeping bytes such as 0xFF from
     * sign-extending. The bounds allow 17 to 65553 bytes, which is PlainOutput's 65536-byte
     * plaintext cap plus 17. Larger values are rejected before an array of that size is allocated.
     */
    private static int frameLength(byte[] header) throws IOException {
        long value = 0;
        for (byte part : header) value = (value << 8) | (part & 0xffL);
        if (value < 17L || value > 65_553L) {
            throw new IOException("Invalid encrypted frame length");
        }
        return (int) value;
    }

    @Override public InputStream getInputStream() { return input; }

    @Override public OutputStream getOutputStream() { return output; }

    @Override public InetAddress getInetAddress() { return socket.getInetAddress(); }

    @Override public void setSoTimeout(int milliseconds) throws SocketException {
        socket.setSoTimeout(milliseconds);
    }

    /**
     * Also true when the TLS socket was closed elsewhere, such as by the deadline task.
     */
    @Override public boolean isClosed() {
        return closed || socket.isClosed();
    }

    /**
     * Returns at once; only the raw socket is closed on the calling thread.
     */
    @Override public void close() throws IOException {
        if (!closeStarted.compareAndSet(false, true)) return;
        closed = true;
        try { rawSocket.close(); }
        finally {
            // Closing the raw socket above unblocks pending peer operations; the
            // TLS socket is closed and the native streams released on a worker.
            Thread cleanup = new Thread(() -> {
                try { closeQuietly(socket); }
                finally {
                    try { if (push != null) push.close(); }
                    finally { if (pull != null) pull.close(); }
                }
            }, "remote-close-cleanup");
            cleanup.setDaemon(true); cleanup.start();
        }
    }

    /**
     * Progress through a frame lives in fields rather than locals, so if a socket timeout
     * interrupts a read, the next call resumes mid-frame instead of losing bytes.
     */
    private final class PlainInput extends InputStream {
        private final byte[] header = new byte[4];
        private int headerPos;
        private byte[] cipher;
        private int cipherPos;
        /**
         * plain holds the last decrypted frame and pos the next unread byte; both start empty so
         * the first read fetches a frame.
         */
        private byte[] plain = new byte[0]; private int pos;
        @Override public synchronized int read() throws IOException {
            byte[] one = new byte[1]; int n = read(one, 0, 1);
            return n < 0 ? -1 : one[0] & 0xff;
        }
        /**
         * Serves leftover plaintext first and reads another frame only when it is used up. It may
         * return fewer bytes than asked, and never more than one frame holds.
         */
        @Override public synchronized int read(byte[] target, int offset, int length)
                throws IOException {
            if (target == null) throw new NullPointerException();
            if (offset < 0 || length < 0 || offset > target.length - length) {
                throw new IndexOutOfBoundsException();
            }
            if (length == 0) return 0;
            // Loops rather than decrypting once, in case a frame decrypts to zero plaintext bytes.
            while (pos == plain.length) {
                if (isClosed()) throw new SocketException("Remote closed");
                while (headerPos < header.length) {
                    int read = wireIn.read(header, headerPos, header.length - headerPos);
                    if (read < 0) {
                        // End of stream exactly at a frame boundary is a normal end (-1); ending
                        // inside a header is an error.
                        if (headerPos != 0) throw new EOFException("Truncated frame");
                        return -1;
                    }
                    headerPos += read;
                }
                // cipher is still set when a partly read body is resumed, so its length is not
                // decoded again.
                if (cipher == null) cipher = new byte[frameLength(header)];
                while (cipherPos < cipher.length) {
                    int read = wireIn.read(cipher, cipherPos, cipher.length - cipherPos);
                    if (read < 0) throw new EOFException("Truncated frame");
                    cipherPos += read;
                }
                // Wipes the previous frame's plaintext before it is replaced.
                NativeSodium.memzero(plain);
                try { plain = pull.decrypt(cipher); }
                catch (RuntimeException exception) {
                    try {
                        close();
                    } catch (IOException ignored) {
                    }
                    throw new IOException("Remote authentication failed", exception);
                }
                finally {
                    // Runs on success and on failure, resetting frame state so the next frame
                    // starts from a fresh header.
                    NativeSodium.memzero(cipher); cipher = null;
                    headerPos = 0; cipherPos = 0;
                }
                pos = 0;
            }
            int count = Math.min(length, plain.length - pos);
            System.arraycopy(plain, pos, target, offset, count);
            pos += count;
            return count;
        }
        @Override public void close() throws IOException { SecureRelayConnection.this.close(); }
    }

    /**
     * Each write call becomes one or more encrypted frames written to the TLS stream; flush
     * forwards to the TLS stream.
     */
    private final class PlainOutput extends OutputStream {
        @Override public synchronized void write(int value) throws IOException {
            write(new byte[] {(byte) value});
        }
        @Override public synchronized void write(byte[] source, int offset, int length)
                throws IOException {
            if (source == null) throw new NullPointerException();
            if (offset < 0 || length < 0 || offset > source.length - length) {
                throw new IndexOutOfBoundsException();
            }
            if (isClosed()) throw new SocketException("Remote closed");
            int remaining = length;
            while (remaining > 0) {
                try {
                    // Chunks of at most 65536 bytes keep each frame within frameLength's upper
                    // bound; a 150000-byte write becomes frames for 65536, 65536 and 18928 bytes.
                    int count = Math.min(remaining, 65_536);
                    // The copy is wiped after encryption so plaintext does not linger in this
                    // temporary buffer.
                    byte[] chunk = Arrays.copyOfRange(source, offset, offset + count);
                    try { writeFrame(push.encrypt(chunk)); }
                    finally { NativeSodium.memzero(chunk); }
                    offset += count; remaining -= count;
                } catch (RuntimeException exception) {
                    throw new IOException("Remote encryption failed", exception);
                } catch (IOException exception) {
                    try {
                        close();
                    } catch (IOException ignored) {
                    }
                    throw exception;
                }
            }
        }
        @Override public synchronized void flush() throws IOException { wireOut.flush(); }
        @Override public void close() throws IOException { SecureRelayConnection.this.close(); }
    }
}
