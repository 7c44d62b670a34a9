package com.calvanex.display;

/**
 * The 60 s in which a link parked in the background may be reused. Each pause starts a new cycle,
 * so a deadline from an older pause never expires a newer one.
 */
final class BackgroundGrace {
    static final long GRACE_MILLIS = 60_000L;

    private long cycle;
    private long pausedAt;
    private boolean paused;

    synchronized long pause(long now) {
        paused = true;
        pausedAt = now;
        return ++cycle;
    }

    synchronized boolean expired(long pauseCycle, long now) {
        return paused && cycle == pauseCycle && now - pausedAt >= GRACE_MILLIS;
    }

    /** Ends the pause; true when the parked link may be reused. */
    synchronized boolean resume(long now, boolean retained, boolean selectionStable) {
        boolean reuse = paused && now - pausedAt < GRACE_MILLIS && retained && selectionStable;
        cancel();
        return reuse;
    }

    synchronized void cancel() {
        paused = false;
        ++cycle;
    }
}
