package com.calvanex.display;

/** Waits for the first displayed frame of one media session; accept() succeeds once. */
final class FirstFrameGate {
    private static final long NONE = Long.MIN_VALUE;
    private long armed = NONE;

    synchronized void arm(long session) { armed = session; }

    synchronized void cancel() { armed = NONE; }

    synchronized boolean waiting(long session) { return armed != NONE && armed == session; }

    synchronized boolean accept(long session) {
        if (!waiting(session)) return false;
        armed = NONE;
        return true;
    }
}
