package com.calvanex.display;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.SocketException;

/** The byte stream of a remote session, whichever path (relay or direct) carries it. */
public interface RemoteTransport {
    /** Told the new path description each time the selected path changes. */
    interface PathListener { void changed(String description); }

    InputStream getInputStream();

    OutputStream getOutputStream();

    InetAddress getInetAddress();

    void setSoTimeout(int milliseconds) throws SocketException;

    boolean isClosed();

    void close() throws IOException;

    /** A transport with one fixed path is the relay. */
    default String pathDescription() { return "relay"; }

    default void setPathListener(PathListener listener) { }

    default void setUpgradeAllowed(boolean allowed) { }
}
