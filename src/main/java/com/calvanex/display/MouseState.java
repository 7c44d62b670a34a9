/*
 * Turns touch input into relative mouse events and two-finger gestures. The cursor lives in 0..1
 * coordinates and moves by finger deltas. A tap gives down then up, and a still press of 450 ms or
 * more, found by polling hold, becomes a held button that is released on lift. A second finger
 * leads to zoom if the span changes (only when a Zoom is set) or scroll if the midpoint moves. Any
 * unexpected event cancels, and input is then ignored until lift; callers feed start, add, move,
 * hold and lift in event order.
 */
package com.calvanex.display;

public final class MouseState {
    public interface Sink { void pointer(String type, float x, float y, float dx, float dy); }
    public interface Zoom { void zoom(float factor); }

    private final Sink sink;
    private Zoom zoom;
    private boolean enabled;
    private boolean pressed;
    // 0 idle, 1 one finger, 2 two fingers undecided, 3 ignored until lift, 4 zooming, 5 scrolling.
    private int mode;
    private int id;
    /**
     * The cursor starts centred and keeps its position across gestures.
     */
    private float x = .5f;
    private float y = .5f;
    private float lastX;
    private float lastY;
    private float startX;
    private float startY;
    private int other;
    private float cx;
    private float cy;
    private float span;
    private float startSpan;
    private long began;
    private boolean moved;

    public MouseState(Sink sink) { this.sink = sink; }

    /**
     * Cancelling first keeps a gesture in progress from switching zoom targets midway.
     */
    public void setZoom(Zoom zoom) { cancel(); this.zoom = zoom; }

    public static String preference(String value) { return "mouse".equals(value) ? "mouse" : "touch"; }
    public void configure(boolean enabled) { cancel(); this.enabled = enabled; }
    public boolean isMultiTouch() { return mode == 2 || mode == 3 || mode == 4 || mode == 5; }

    public void cancel() {
        // A cancel event is sent only when a button is down.
        if (pressed) sink.pointer("cancel", x, y, 0, 0);
        pressed = false;
        mode = 0;
    }

    /**
     * Any earlier gesture is cancelled; when disabled, mode stays 0 and later events are ignored.
     */
    public void start(int pointerId, float touchX, float touchY, long now) {
        cancel();
        if (!enabled) return;
        mode = 1;
        id = pointerId;
        lastX = startX = touchX;
        lastY = startY = touchY;
        began = now;
        moved = false;
    }

    // A long press without movement turns into a held button.
    public void hold(long now) {
        // Fires once, only while one finger rests unmoved with no button pressed.
        if (enabled && mode == 1 && !moved && !pressed && now - began >= 450) {
            pressed = true;
            // The button goes down at the cursor, not at the finger position.
            sink.pointer("down", x, y, 0, 0);
        }
    }

    public void add(int pointerId, float firstX, float firstY, float secondX, float secondY) {
        // A second finger outside one-finger mode ignores everything until lift.
        if (mode != 1) { cancel(); mode = 3; return; }
        if (pressed) sink.pointer("cancel", x, y, 0, 0);
        pressed = false;
        mode = 2;
        other = pointerId;
        cx = (firstX + secondX) / 2f;
        cy = (firstY + secondY) / 2f;
        span = startSpan = (float) Math.hypot(secondX - firstX, secondY - firstY);
    }

    public void move(int[] ids, float[] xs, float[] ys) {
        if (!enabled || mode == 0 || mode == 3) return;
        int first = index(ids, id);
        // The tracked finger has vanished, so the gesture is dropped.
        if (first < 0) { cancel(); mode = 3; return; }
        if (mode == 1) {
            if (ids.length != 1) { cancel(); mode = 3; return; }
            float dx = xs[first] - lastX;
            float dy = ys[first] - lastY;
            lastX = xs[first];
            lastY = ys[first];
            // Example: a drift of (0.005, 0.007) from the start has length about 0.0086 > 0.008,
            // so it no longer counts as a tap or hold.
            if (Math.hypot(xs[first] - startX, ys[first] - startY) > .008) moved = true;
            // Motion is relative; the cursor moves by the finger delta and is clamped to 0..1.
            x = unit(x + dx);
            y = unit(y + dy);
            if (dx != 0 || dy != 0) sink.pointer("move", x, y, 0, 0);
            return;
        }

        int second = index(ids, other);
        if (ids.length != 2 || second < 0) { cancel(); mode = 3; return; }
        float midX = (xs[first] + xs[second]) / 2f;
        float midY = (ys[first] + ys[second]) / 2f;
        float nextSpan = (float) Math.hypot(xs[second] - xs[first], ys[second] - ys[first]);
        if (mode == 2) {
            // A span change over 0.016 takes priority over a midpoint shift over 0.008; without a
            // Zoom the gesture can only scroll.
            if (zoom != null && Math.abs(nextSpan - startSpan) > .016f) mode = 4;
            else if (Math.hypot(midX - cx, midY - cy) > .008f) mode = 5;
        }
        // The factor is new span over previous span, so 0.20 to 0.22 gives 1.1; the 0.001 floor
        // avoids dividing by a near-zero span.
        if (mode == 4 && span > .001f) zoom.zoom(nextSpan / span);
        else if (mode == 5) sink.pointer("scroll", x, y, midX - cx, midY - cy);
        // While undecided, cx and cy stay at the two-finger start so small drifts add up toward
        // the threshold; once decided, each move reports only its own delta.
        if (mode != 2) { cx = midX; cy = midY; }
        span = nextSpan;
    }

    public void lift(int pointerId, boolean completed) {
        // Any other lift cancels; a completed lift returns to idle, and an aborted one ignores
        // input until the next start.
        if (!enabled || mode != 1 || pointerId != id || !completed) {
            cancel();
            mode = completed ? 0 : 3;
            return;
        }
        // A held button is released; an unmoved touch becomes a click, and a moved one sends
        // nothing more.
        if (pressed) sink.pointer("up", x, y, 0, 0);
        else if (!moved) {
            sink.pointer("down", x, y, 0, 0);
            sink.pointer("up", x, y, 0, 0);
        }
        pressed = false;
        mode = 0;
    }

    private static int index(int[] ids, int wanted) {
        for (int i = 0; i < ids.length; i++) if (ids[i] == wanted) return i;
        return -1;
    }

    private static float unit(float value) { return Math.max(0f, Math.min(1f, value)); }
}
