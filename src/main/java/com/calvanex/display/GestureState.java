/*
 * Turns one- and two-finger touch sequences into touch, scroll, pan and zoom calls on a Sink. The
 * caller feeds start on first contact, hold on a timer, add when a second finger lands, move for
 * each batch of positions and lift on release; each step reads and updates the shared mode field.
 * One finger held 450 ms without passing slop becomes a touch press, a quicker drag scrolls or
 * pans, and a tap sends began and ended at lift.
 */
package com.calvanex.display;

import android.view.MotionEvent;

/** Finger gesture state machine. */
public final class GestureState {
    /**
     * Phases passed to touch are "began", "moved", "ended" and "cancelled"; pan does nothing
     * unless a sink overrides it.
     */
    public interface Sink {
        void touch(String phase, float x, float y);
        void scroll(float x, float y, float dx, float dy);
        void zoom(float factor);
        default void pan(float dx, float dy) {}
    }

    public static final class PhysicalPointer {
        private final Sink sink;
        private boolean pressed;
        private float x;
        private float y;

        public PhysicalPointer(Sink sink) { this.sink = sink; }

        /** Mirrors a physical pointer into touch events. An up event is honoured
         *  even when the tool is not physical, so a pressed contact is always ended. */
        public void event(int action, boolean physicalTool, float x, float y) {
            if (action == MotionEvent.ACTION_CANCEL || (!physicalTool && action != MotionEvent.ACTION_UP)) {
                cancel();
            } else if (action == MotionEvent.ACTION_DOWN && physicalTool) {
                // A second down without an up first ends the earlier press.
                cancel();
                this.x = x;
                this.y = y;
                pressed = true;
                sink.touch("began", x, y);
            } else if (action == MotionEvent.ACTION_MOVE && pressed) {
                this.x = x;
                this.y = y;
                sink.touch("moved", x, y);
            } else if (action == MotionEvent.ACTION_UP && pressed) {
                this.x = x;
                this.y = y;
                sink.touch("ended", x, y);
                pressed = false;
            }
        }

        public void cancel() {
            if (pressed) sink.touch("cancelled", x, y);
            pressed = false;
        }
    }

    private final Sink sink;
    private final float slop;
    private final boolean zoomAllowed;
    // Modes: 0 idle, 1 one finger, 2 two fingers undecided, 3 scroll, 4 zoom, 5 ignored until release, 6 one-finger drag.
    private int mode, first, second;
    /**
     * sx and sy hold the start point, or the start centroid once two fingers are down; cx, cy and
     * span hold the previous two-finger centroid and distance, and startSpan the first one.
     */
    private float sx, sy, x, y, cx, cy, span, startSpan;
    private long began;
    private boolean held, down, viewportPan;

    public GestureState(Sink sink, float slop, boolean zoomAllowed) {
        this.sink = sink;
        this.slop = slop;
        this.zoomAllowed = zoomAllowed;
    }

    public static boolean fingerTools(int[] tools) {
        boolean all = tools.length > 0;
        for (int tool : tools) if (tool != MotionEvent.TOOL_TYPE_FINGER) all = false;
        return all;
    }

    public void cancel() {
        if (down) sink.touch("cancelled", x, y);
        down = false;
        mode = 0;
    }

    public void start(int pointerId, float startX, float startY, long at) {
        start(pointerId, startX, startY, at, false);
    }

    public void start(int pointerId, float startX, float startY, long at, boolean viewportPan) {
        cancel();
        this.viewportPan = viewportPan;
        held = false;
        first = pointerId;
        sx = startX;
        x = startX;
        sy = startY;
        y = startY;
        began = at;
        mode = 1;
    }

    public void hold(long now) {
        if (mode == 1 && now - began >= 450L) held = true;
        // The press begins at the start point, not the current one, and only while still in mode
        // 1, before the finger moved beyond slop; in viewport-pan mode only held is set.
        if (!viewportPan && mode == 1 && !down && now - began >= 450L) {
            sink.touch("began", sx, sy);
            down = true;
        }
    }

    public void add(int pointerId, float firstX, float firstY, float secondX, float secondY) {
        if (mode == 1 || mode == 6) {
            // A pressed touch is cancelled because two fingers now mean scroll or zoom; their
            // centroid becomes the new start point.
            if (down) sink.touch("cancelled", x, y);
            down = false;
            second = pointerId;
            cx = (firstX + secondX) / 2f;
            cy = (firstY + secondY) / 2f;
            startSpan = span = distance(firstX, firstY, secondX, secondY);
            sx = cx;
            sy = cy;
            mode = 2;
        } else {
            cancel();
            mode = 5;
        }
    }

    public void move(int[] pointerIds, float[] xs, float[] ys) {
        if (mode == 0 || mode == 5) return;
        int firstIndex = find(pointerIds, first);
        if (firstIndex < 0) {
            cancel();
            mode = 5;
            return;
        }
        if (mode == 1 || mode == 6) {
            if (pointerIds.length != 1) {
                cancel();
                mode = 5;
                return;
            }
            float previousX = x;
            float previousY = y;
            x = xs[firstIndex];
            y = ys[firstIndex];
            // Once a press has begun the finger sends moved touches and never turns into a drag.
            if (mode == 1 && !down && distance(sx, sy, x, y) > slop) mode = 6;
            if (down) {
                sink.touch("moved", x, y);
            } else if (mode == 6) {
                // Deltas are per event, measured from the previous position rather than the start.
                if (viewportPan) sink.pan(x - previousX, y - previousY);
                else sink.scroll(x, y, x - previousX, y - previousY);
            }
        } else {
            int secondIndex = find(pointerIds, second);
            if (pointerIds.length != 2 || secondIndex < 0) {
                cancel();
                mode = 5;
                return;
            }
            float currentCx = (xs[firstIndex] + xs[secondIndex]) / 2f;
            float currentCy = (ys[firstIndex] + ys[secondIndex]) / 2f;
            float currentSpan = distance(xs[firstIndex], ys[firstIndex], xs[secondIndex], ys[secondIndex]);
            if (mode == 2) {
                // Zoom is tested before centroid travel and wins once the span changes by more
                // than twice slop: with slop 10 and start span 200, a span of 221 picks zoom.
                if (zoomAllowed && Math.abs(currentSpan - startSpan) > slop * 2f) mode = 4;
                else if (distance(sx, sy, currentCx, currentCy) > slop) mode = 3;
            }
            // The factor is relative to the previous span, so successive factors multiply to
            // current over start span: 200 to 220 gives 1.1. Spans of 1 or less are skipped to
            // avoid dividing by a near-zero distance.
            if (mode == 4 && span > 1f) sink.zoom(currentSpan / span);
            else if (mode == 3) sink.scroll(currentCx, currentCy, currentCx - cx, currentCy - cy);
            cx = currentCx;
            cy = currentCy;
            span = currentSpan;
        }
    }

    public void lift(int pointerId, float finalX, float finalY, boolean noFingersRemain) {
        // Without an explicit time, a held gesture counts as lifted at exactly 450 ms and any
        // other as lifted at once.
        lift(pointerId, finalX, finalY, noFingersRemain, held ? began + 450L : began);
    }

    public void lift(int pointerId, float finalX, float finalY, boolean noFingersRemain, long liftedAt) {
        // In viewport-pan mode a long, unmoved press ends with no touch events, since hold never
        // sent began.
        if (viewportPan && liftedAt - began >= 450L && mode == 1) {
            down = false;
            mode = noFingersRemain ? 0 : 5;
            return;
        }
        // A tap of the first finger sends began, unless hold already did, and ended at the lift
        // point.
        if (mode == 1 && pointerId == first && noFingersRemain) {
            x = finalX;
            y = finalY;
            if (!down) sink.touch("began", x, y);
            sink.touch("ended", x, y);
            down = false;
            mode = 0;
        } else {
            if (down) sink.touch("cancelled", x, y);
            down = false;
            mode = noFingersRemain ? 0 : 5;
        }
    }

    private static int find(int[] ids, int id) { for (int i = 0; i < ids.length; ++i) if (ids[i] == id) return i; return -1; }
    private static float distance(float ax, float ay, float bx, float by) { return (float) Math.hypot(bx - ax, by - ay); }
}
