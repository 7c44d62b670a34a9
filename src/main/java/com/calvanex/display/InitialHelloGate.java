package com.calvanex.display;

/**
 * Orders a new link's start: the hello goes out before the video session starts, and keyframe
 * and audio requests are held back until it has.
 */
final class InitialHelloGate {
    private boolean helloSent;

    synchronized void reset() { helloSent = false; }

    void helloThenStart(Runnable hello, Runnable start) {
        hello.run();
        synchronized (this) { helloSent = true; }
        start.run();
    }

    synchronized boolean allowsKeyframe() { return helloSent; }
}
