/*
 * Connects the app to ComputerStandIn through ConnectedPhone, drives the picture with touches,
 * drags, presses and two-finger moves from the Phone helpers, and checks the control messages the
 * computer received. ConnectedPhone.sent waits on a ping and its pong, so each check sees every
 * message sent before it. The tests cover touch, scroll, zoom and pan, mouse mode with its ordered
 * pointer messages and cursor following, text and keys, display mode, the cases where nothing may
 * be sent, and the cursor overlay.
 */
package com.calvanex.display;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.view.MotionEvent;
import android.view.View;

import java.util.List;
import java.util.stream.Collectors;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Controlling the computer from the picture, with the computer stand-in in the same run. */
@RunWith(RobolectricTestRunner.class)
public class InputTest {
    private ConnectedPhone phone;
    private MainActivity activity;
    private ComputerStandIn.Session session;

    /** Paired, FIT picture (320x180 in a 320x207 stage, 13.5 px bars), connected, first frame shown. */
    private void connect(ComputerStandIn stand) throws Exception {
        phone = new ConnectedPhone(stand);
        activity = phone.activity;
        session = phone.session;
    }

    @After public void close() {
        if (phone != null) phone.close();
    }

    /**
     * Each call waits for a ping round trip and returns every message of the type so far, not only
     * the new ones.
     */
    private List<JSONObject> sent(String type) { return phone.sent(type); }

    private List<String> phases(String type) {
        return sent(type).stream().map(m -> m.optString("phase")).collect(Collectors.toList());
    }

    @Test public void touchTapDragLongPressAndStylus() throws Exception {
        connect(new ComputerStandIn("Mac", "macos"));
        // The bars are 13.5 px, so this point is 80 / 320 = .25 across and 45 / 180 = .25 down the
        // picture.
        Phone.touch(activity, 80, 13.5f + 45);
        List<JSONObject> touches = sent("touch");
        assertEquals(List.of("began", "ended"), phases("touch"));
        assertEquals(.25, touches.get(0).getDouble("x"), .01);
        assertEquals(.25, touches.get(0).getDouble("y"), .01);
        // A drag without a hold scrolls and adds no touch, so the count stays at the tap's two.
        Phone.drag(activity, 100, 100, 200, 100);
        assertFalse(sent("legacyScroll").isEmpty());
        assertEquals(2, sent("touch").size());
        Phone.press(activity, 100, 100, 140, 120);
        // The press holds before moving, so after the tap's two phases come began, moved and,
        // last, ended.
        List<String> held = phases("touch").subList(2, phases("touch").size());
        assertEquals("began", held.get(0));
        assertEquals("moved", held.get(1));
        assertEquals("ended", held.get(held.size() - 1));
        int before = sent("touch").size();
        Phone.finger(activity, MotionEvent.ACTION_DOWN, 160, 100, MotionEvent.TOOL_TYPE_STYLUS);
        // The stylus down and up give the next two touch phases, began and ended.
        Phone.finger(activity, MotionEvent.ACTION_UP, 160, 100, MotionEvent.TOOL_TYPE_STYLUS);
        assertEquals(List.of("began", "ended"), phases("touch").subList(before, before + 2));
    }

    @Test public void twoFingersScrollPinchZoomsAndZoomedViewPans() throws Exception {
        connect(new ComputerStandIn("Mac", "macos"));
        // Two fingers moving together send legacyScroll.
        Phone.twoFingers(activity, new float[] {120, 100}, new float[] {200, 100}, 0, 60, 0);
        assertFalse(sent("legacyScroll").isEmpty());
        View picture = Phone.picture(activity);
        // Fingers 40 px apart, spreading by 40 each way, zoom the picture past 1.5.
        Phone.twoFingers(activity, new float[] {140, 100}, new float[] {180, 100}, 0, 0, 40);
        assertTrue(picture.getScaleX() > 1.5f);
        int scrolls = sent("legacyScroll").size();
        float before = picture.getTranslationX();
        // In the zoomed view a one-finger drag moves the picture and sends neither scroll nor
        // touch.
        Phone.drag(activity, 160, 100, 100, 100);
        assertNotEquals(before, picture.getTranslationX(), .5f);
        assertEquals(scrolls, sent("legacyScroll").size());
        assertTrue(sent("touch").isEmpty());
    }

    /**
     * The s values of every legacyPointer message, in the order received.
     */
    private List<Long> sequences() {
        return sent("legacyPointer").stream().map(m -> m.optLong("s")).collect(Collectors.toList());
    }

    @Test public void mouseModeSendsPointerEventsAndFollowsTheCursor() throws Exception {
        connect(new ComputerStandIn("Mac", "windows"));
        Phone.tap(activity, "鼠标模式");
        // In mouse mode a drag only moves the cursor; no button goes down.
        Phone.drag(activity, 100, 100, 150, 110);
        assertEquals("move", phases("legacyPointer").get(0));
        assertFalse(phases("legacyPointer").contains("down"));
        Phone.touch(activity, 150, 110);
        List<JSONObject> pointer = sent("legacyPointer");
        // The tap's down and up are the last two pointer messages, with button 0.
        JSONObject down = pointer.get(pointer.size() - 2), up = pointer.get(pointer.size() - 1);
        assertEquals("down", down.getString("phase"));
        assertEquals(0, down.getInt("button"));
        assertEquals("up", up.getString("phase"));
        Phone.press(activity, 100, 100, 140, 100);
        // Phases after those the tap left belong to the press: down and move first, up at the end.
        List<String> held = phases("legacyPointer").subList(pointer.size(), phases("legacyPointer").size());
        assertEquals(List.of("down", "move"), held.subList(0, 2));
        assertEquals("up", held.get(held.size() - 1));
        Phone.twoFingers(activity, new float[] {120, 100}, new float[] {200, 100}, 0, 40, 0);
        assertTrue(phases("legacyPointer").contains("scroll"));
        List<Long> sequences = sequences();
        // Each pointer message carries a larger s than the one before.
        for (int i = 1; i < sequences.size(); i++) assertTrue(sequences.get(i) > sequences.get(i - 1));
        View picture = Phone.picture(activity);
        // The fingers spread from 40 to 120 px apart: the picture zooms threefold.
        Phone.twoFingers(activity, new float[] {140, 100}, new float[] {180, 100}, 0, 0, 40);
        assertEquals(3f, picture.getScaleX(), .01f);
        float before = picture.getTranslationX();
        session.send(new JSONObject().put("type", "cursor").put("v", 1).put("s", 1).put("x", .98).put("y", .5));
        // A cursor near the right edge, x .98, makes the zoomed picture shift left by more than a
        // pixel.
        assertTrue(Phone.until(() -> picture.getTranslationX() < before - 1, 5_000));
    }

    @Test public void macHostWithoutPointerSupportTakesMouseAsTouchAndRevokingDropsTheLink() throws Exception {
        ComputerStandIn mac = new ComputerStandIn("Mac", "macos");
        mac.pointerSupport = false;
        connect(mac);
        Phone.tap(activity, "鼠标模式");
        Phone.touch(activity, 150, 110);
        // Without pointer support on this host, mouse mode still sends touch and legacyScroll, and
        // no legacyPointer.
        assertEquals(List.of("began", "ended"), phases("touch"));
        Phone.twoFingers(activity, new float[] {120, 100}, new float[] {200, 100}, 0, 40, 0);
        assertFalse(sent("legacyScroll").isEmpty());
        assertTrue(sent("legacyPointer").isEmpty());
        session.send(new JSONObject().put("type", "sideTools").put("version", 0));
        // A sideTools message with version 0 makes the phone close the session.
        assertTrue(Phone.until(() -> session.closed, 5_000));
    }

    @Test public void textAndKeys() throws Exception {
        connect(new ComputerStandIn("Mac", "macos"));
        Phone.type(activity, "输入要发送的文字", "你好 world");
        Phone.tap(activity, "发送文字");
        Phone.tap(activity, "回车键");
        assertEquals("你好 world", sent("legacyText").get(0).getString("text"));
        assertEquals("return", sent("legacyKey").get(0).getString("key"));
        Phone.type(activity, "输入要发送的文字", "x".repeat(4097));
        Phone.tap(activity, "发送文字");
        // A 4097-character text is not sent: the count stays at 1.
        assertEquals(1, sent("legacyText").size());
    }

    @Test public void displayModeAndBringWindow() throws Exception {
        connect(new ComputerStandIn("Mac", "macos"));
        // The bring-window button is absent before extend and again after mirror.
        assertFalse(Phone.screen(activity).contains("移动窗口到手机"));
        Phone.tap(activity, "扩展");
        assertEquals("extend", sent("sideDisplayMode").get(0).getString("mode"));
        assertTrue(Phone.until(() -> Phone.screen(activity).contains("电脑显示：extend"), 5_000));
        Phone.tap(activity, "移动窗口到手机");
        assertEquals(1, sent("sideBringWindow").size());
        assertTrue(Phone.until(() -> Phone.screen(activity).contains("已将当前窗口移到手机屏幕"), 5_000));
        Phone.tap(activity, "镜像");
        assertTrue(Phone.until(() -> !Phone.screen(activity).contains("移动窗口到手机"), 5_000));
    }

    @Test public void nothingIsSentWithoutLegacyInput() throws Exception {
        ComputerStandIn noInput = new ComputerStandIn("Mac", "macos");
        // With legacyInput off, neither touch nor text reaches the computer.
        noInput.legacyInput = false;
        connect(noInput);
        Phone.touch(activity, 150, 110);
        Phone.type(activity, "输入要发送的文字", "hi");
        Phone.tap(activity, "发送文字");
        assertTrue(sent("touch").isEmpty());
        assertTrue(sent("legacyText").isEmpty());
    }

    @Test public void nothingIsSentBeforeTheFirstFrame() throws Exception {
        ComputerStandIn noPicture = new ComputerStandIn("Mac", "macos");
        noPicture.video = false;
        // No video and no wait for a picture: a touch and a mode tap before any frame send
        // nothing.
        phone = new ConnectedPhone(noPicture, false);
        activity = phone.activity;
        Phone.touch(activity, 150, 110);
        Phone.tap(activity, "扩展");
        assertTrue(sent("touch").isEmpty());
        assertTrue(sent("sideDisplayMode").isEmpty());
    }

    private List<String> cursor() {
        // Describes the first CursorOverlayView found, or gives an empty list when there is none.
        for (View view : Phone.views(activity)) if (view instanceof CursorOverlayView) return Phone.cursor(view);
        return List.of();
    }

    @Test public void cursorShowsTheComputersImageFollowsTheMouseAndHides() throws Exception {
        connect(new ComputerStandIn("PC", "windows"));
        // FIT: the picture is 320x180; the computer's 12x16 cursor of its 640x360 screen starts at its centre.
        assertTrue(Phone.until(() -> cursor().equals(List.of("图像@160,90 6x8")), 5_000));
        Phone.tap(activity, "鼠标模式");
        // A 64 px drag in mouse mode moves the cursor 64 px on the picture, from 160 to 224.
        Phone.drag(activity, 100, 100, 164, 100);
        assertTrue(String.valueOf(cursor()), Phone.until(() -> cursor().equals(List.of("图像@224,90 6x8")), 5_000));
        // A cursor message with v 0 hides the cursor image.
        session.send(new JSONObject().put("type", "cursor").put("v", 0).put("s", 1_000));
        assertTrue(Phone.until(() -> cursor().isEmpty(), 5_000));
    }
}
