/*
 * Checks the input rules under Robolectric without a connection. GestureState turns finger starts,
 * moves, holds and lifts into touch, scroll, zoom and pan calls on a recording sink, and its
 * PhysicalPointer does the same for pointer events. MouseState keeps a cursor and clicks where it
 * is, ViewportPolicy bounds zoom and pan and follows a point, and CursorOverlayView checks cursor
 * images before decoding them.
 */
package com.calvanex.display;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The rules that touch, mouse, viewport and cursor input rest on. */
@RunWith(RobolectricTestRunner.class)
public class InputRulesTest {
    private final List<String> events = new ArrayList<>();
    /**
     * Each sink call becomes one string, so a test compares the whole sequence at once.
     */
    private final GestureState.Sink sink = new GestureState.Sink() {
        @Override public void touch(String phase, float x, float y) { events.add(phase + " " + x + "," + y); }
        @Override public void scroll(float x, float y, float dx, float dy) { events.add("scroll " + dx + "," + dy); }
        // The factor is recorded as a percentage, so 110 means 1.1.
        @Override public void zoom(float factor) { events.add("zoom " + Math.round(factor * 100)); }
        @Override public void pan(float dx, float dy) { events.add("pan " + dx + "," + dy); }
    };

    @Test public void gestureTapHoldDragAndPinch() {
        GestureState gesture = new GestureState(sink, 8, true);
        gesture.start(0, 10, 10, 0);
        // A quick tap with a small move sends began and ended, both at the lift point 12,11.
        gesture.lift(0, 12, 11, true, 100);
        assertEquals(List.of("began 12.0,11.0", "ended 12.0,11.0"), events);
        events.clear();
        gesture.start(0, 10, 10, 0);
        // At 449 nothing is sent; at 450 the hold starts a touch at the start point, which the
        // later move and lift continue.
        gesture.hold(449);
        assertTrue(events.isEmpty());
        gesture.hold(450);
        gesture.move(new int[] {0}, new float[] {30}, new float[] {10});
        gesture.lift(0, 30, 10, true, 600);
        assertEquals(List.of("began 10.0,10.0", "moved 30.0,10.0", "ended 30.0,10.0"), events);
        events.clear();
        gesture.start(0, 10, 10, 0);
        // The 5 px step stays within 8 and sends nothing; the next step sends a scroll of the 15
        // px from there.
        gesture.move(new int[] {0}, new float[] {15}, new float[] {10});
        gesture.move(new int[] {0}, new float[] {30}, new float[] {10});
        gesture.lift(0, 30, 10, true, 100);
        assertEquals(List.of("scroll 15.0,0.0"), events);
        events.clear();
        gesture.start(0, 0, 0, 0);
        gesture.add(1, 0, 0, 200, 0);
        // The 220 px spread gives zoom 110, a factor of 1.1 against a 200 px start.
        gesture.move(new int[] {0, 1}, new float[] {0, 220}, new float[] {0, 0});
        gesture.add(2, 0, 0, 0, 0);
        // Once a third finger is down, further moves send nothing.
        gesture.move(new int[] {0, 1, 2}, new float[] {0, 300, 5}, new float[] {0, 0, 5});
        assertEquals(List.of("zoom 110"), events);
    }

    @Test public void viewportPanModeAndPhysicalPointer() {
        GestureState gesture = new GestureState(sink, 8, true);
        // Started with pan mode on, a held drag pans the picture by its 30 px move and sends no
        // touch.
        gesture.start(0, 10, 10, 0, true);
        gesture.hold(500);
        gesture.move(new int[] {0}, new float[] {10}, new float[] {40});
        gesture.lift(0, 10, 40, true, 600);
        assertEquals(List.of("pan 0.0,30.0"), events);
        events.clear();
        GestureState.PhysicalPointer pointer = new GestureState.PhysicalPointer(sink);
        pointer.event(android.view.MotionEvent.ACTION_DOWN, true, 1, 1);
        pointer.event(android.view.MotionEvent.ACTION_MOVE, false, 2, 2);
        pointer.event(android.view.MotionEvent.ACTION_UP, true, 3, 3);
        // The move with false cancels the began touch at its own point, 1,1, and the later up
        // sends nothing.
        assertEquals(List.of("began 1.0,1.0", "cancelled 1.0,1.0"), events);
    }

    @Test public void mouseClicksAtTheCursorAndMovesByDeltas() {
        List<String> pointer = new ArrayList<>();
        MouseState mouse = new MouseState((type, x, y, dx, dy) -> pointer.add(type + " " + x + "," + y));
        mouse.start(0, .1f, .1f, 0);
        mouse.lift(0, true);
        // Before configure(true), mouse input sends nothing.
        assertTrue(pointer.isEmpty());
        mouse.configure(true);
        mouse.start(0, .1f, .1f, 0);
        mouse.move(new int[] {0}, new float[] {.9f}, new float[] {.1f});
        mouse.lift(0, true);
        // The .8 horizontal delta takes the cursor to the right edge, 1.0, with y at .5; the drag
        // sends only a move.
        assertEquals(List.of("move 1.0,0.5"), pointer);
        pointer.clear();
        mouse.start(0, .2f, .2f, 0);
        mouse.lift(0, true);
        // A tap clicks where the cursor is, not at .2,.2.
        assertEquals(List.of("down 1.0,0.5", "up 1.0,0.5"), pointer);
        pointer.clear();
        mouse.start(0, .2f, .2f, 0);
        mouse.hold(450);
        mouse.lift(0, false);
        // A hold followed by a lift with false sends down and then cancel instead of up.
        assertEquals(List.of("down 1.0,0.5", "cancel 1.0,0.5"), pointer);
        assertEquals("touch", MouseState.preference("Mouse"));
    }

    @Test public void viewportZoomsWithinBoundsAndFollowsInsideTheMargin() {
        ViewportPolicy viewport = new ViewportPolicy();
        // At zoom 1 the 400x225 picture has no room to pan, so pan leaves x at 0.
        viewport.size(400, 300, 400, 225);
        assertFalse(viewport.canPan());
        viewport.pan(50, 0);
        assertEquals(0, viewport.x, 0);
        viewport.scale(10);
        assertEquals(4, viewport.zoom, 0);
        viewport.scale(.01f);
        assertEquals(1, viewport.zoom, 0);
        viewport.scale(2);
        // At zoom 2 the picture is 800 px wide and centred with its left edge at -200, so view x
        // 100 is source (100 + 200) / 800 = .375.
        assertEquals(.375f, viewport.sourceX(100), .001f);
        viewport.pan(1000, 0);
        // Pan is clamped to 200, one side of the 400 px the picture overhangs; the left edge is
        // then at 0.
        assertEquals(200, viewport.x, 0);
        // Source .4 sits at 320 px, inside 48 px from the 400 px edge, so follow leaves the view;
        // .9 would sit at 720 and is brought to 352.
        assertFalse(viewport.follow(.4f, .5f, true));
        assertTrue(viewport.follow(.9f, .5f, true));
        assertEquals(.9f, viewport.sourceX(400 - 48), .001f);
        assertTrue(viewport.follow(1f, .5f, true));
        // Following source 1 needs the far right, clamped at x -200.
        assertEquals(-200, viewport.x, 0);
        // With the last argument false, follow reports no move.
        assertFalse(viewport.follow(0f, .5f, false));
    }

    /** An 8x8 opaque red PNG. */
    private static final String RED_PNG = "iVBORw0KGgoAAAANSUhEUgAAAAgAAAAICAYAAADED76LAAAAEklEQVR42mP4z8DwHx9mGBkKAMLXf4HVAzL9AAAAAElFTkSuQmCC";

    @Test public void cursorImagesAreCheckedBeforeDecoding() {
        // A different base64 string, a trailing newline, and one character over MAX_BASE64_LENGTH
        // are each refused.
        assertNotNull(CursorOverlayView.decodePng(RED_PNG));
        assertNull(CursorOverlayView.decodePng("R0lGODlhAQABAAAAACw="));
        assertNull(CursorOverlayView.decodePng(RED_PNG + "\n"));
        assertNull(CursorOverlayView.decodePng("A".repeat(CursorOverlayView.MAX_BASE64_LENGTH + 1)));
        // A zero, a value above 1 or a NaN makes the metrics invalid, and decodeImage refuses a
        // negative metric even for a good PNG.
        assertTrue(CursorOverlayView.validImageMetrics(1, 1, 0, 1));
        assertFalse(CursorOverlayView.validImageMetrics(0, .1f, 0, 0));
        assertFalse(CursorOverlayView.validImageMetrics(.1f, .1f, 1.01f, 0));
        assertFalse(CursorOverlayView.validImageMetrics(Float.NaN, .1f, 0, 0));
        assertNull(CursorOverlayView.decodeImage(RED_PNG, .1f, .1f, -.1f, 0));
    }
}
