/*
 * Stand-in for a person's hands and eyes on the phone under Robolectric: prints what the screen
 * shows (texts, controls and their state, the picture) and acts as finger and keyboard (tap a
 * control by its label, type into a field, touch or drag at a point of the picture, answer a
 * permission dialog).
 */
package com.calvanex.display;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.TextView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.robolectric.android.controller.ActivityController;

final class Phone {
    private Phone() {}

    static List<View> views(View view, List<View> out) {
        if (view.getVisibility() != View.VISIBLE) return out;
        out.add(view);
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) views(group.getChildAt(i), out);
        }
        return out;
    }

    static List<View> views(Activity activity) { return views(activity.getWindow().getDecorView(), new ArrayList<>()); }

    /** Every visible text and control, one a line, with its state. */
    static String screen(Activity activity) {
        StringBuilder out = new StringBuilder();
        for (View view : views(activity)) {
            if (view instanceof SurfaceView) {
                out.append("[画面 ").append(view.getWidth()).append('x').append(view.getHeight())
                        .append(" @").append(view.getLeft()).append(',').append(view.getTop())
                        .append(" ×").append(view.getScaleX()).append("]\n");
            } else if (view instanceof WaitingLogoView) {
                out.append("[等待画面…]\n");
            } else if (view instanceof CursorOverlayView) {
                List<String> drawn = cursor(view);
                out.append("[指针 ").append(drawn.isEmpty() ? "未显示" : String.join(" ", drawn)).append("]\n");
            } else if (view instanceof EditText) {
                EditText field = (EditText) view;
                out.append("[输入框 ").append(field.getHint()).append(": ").append(field.getText()).append("]\n");
            } else if (view instanceof CompoundButton) {
                CompoundButton box = (CompoundButton) view;
                out.append(box.isChecked() ? "[x] " : "[ ] ").append(box.getText()).append(state(view)).append('\n');
            } else if (view instanceof SeekBar) {
                SeekBar bar = (SeekBar) view;
                out.append("[滑块 ").append(bar.getContentDescription()).append(' ').append(bar.getProgress())
                        .append('/').append(bar.getMax()).append("]\n");
            } else if (view instanceof TextView && view.isClickable()) {
                out.append('<').append(((TextView) view).getText()).append('>').append(state(view)).append('\n');
            } else if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
                out.append(((TextView) view).getText()).append('\n');
            }
        }
        return out.toString();
    }

    /** What the cursor overlay draws: its arrow's tip, or its image's place and size, in stage pixels. */
    static List<String> cursor(View overlay) {
        List<String> calls = new ArrayList<>();
        overlay.draw(new android.graphics.Canvas() {
            float x, y;
            @Override public void translate(float dx, float dy) {
                x += dx;
                y += dy;
            }
            @Override public void drawPath(android.graphics.Path path, android.graphics.Paint paint) {
                calls.add("箭头@" + Math.round(x) + "," + Math.round(y));
            }
            @Override public void drawBitmap(android.graphics.Bitmap bitmap, android.graphics.Rect source,
                    android.graphics.RectF target, android.graphics.Paint paint) {
                calls.add("图像@" + Math.round(target.left) + "," + Math.round(target.top) + " "
                        + Math.round(target.width()) + "x" + Math.round(target.height()));
            }
        });
        return calls;
    }

    private static String state(View view) { return view.isEnabled() ? "" : "（不可用）"; }

    /** The control whose label is exactly this, else the first that starts with it. */
    static View control(Activity activity, String label) {
        View prefix = null;
        for (View view : views(activity)) {
            CharSequence text = view instanceof SeekBar ? view.getContentDescription()
                    : view instanceof TextView && view.isClickable() ? ((TextView) view).getText() : null;
            if (text == null) continue;
            if (text.toString().equals(label)) return view;
            if (prefix == null && text.toString().startsWith(label)) prefix = view;
        }
        if (prefix == null) throw new IllegalArgumentException("没有这个控件：" + label);
        return prefix;
    }

    static void tap(Activity activity, String label) {
        View view = control(activity, label);
        if (!view.isEnabled()) throw new IllegalStateException("控件不可用：" + label);
        view.performClick();
        idle();
    }

    /** Tap the n-th control with this label (the computer list repeats 连接 and 忘记). */
    static void tap(Activity activity, String label, int index) {
        int seen = 0;
        for (View view : views(activity)) {
            if (view instanceof TextView && view.isClickable() && label.contentEquals(((TextView) view).getText()) && seen++ == index) {
                view.performClick();
                idle();
                return;
            }
        }
        throw new IllegalArgumentException("没有这个控件：" + label + " #" + index);
    }

    static void slide(Activity activity, String label, int value) {
        SeekBar bar = (SeekBar) control(activity, label);
        // As a finger moves the thumb: the change is reported as the user's.
        org.robolectric.util.ReflectionHelpers.callInstanceMethod(android.widget.ProgressBar.class, bar, "setProgressInternal",
                org.robolectric.util.ReflectionHelpers.ClassParameter.from(int.class, value),
                org.robolectric.util.ReflectionHelpers.ClassParameter.from(boolean.class, true),
                org.robolectric.util.ReflectionHelpers.ClassParameter.from(boolean.class, false));
        idle();
    }

    static void type(Activity activity, String hint, String text) {
        for (View view : views(activity)) {
            if (view instanceof EditText && String.valueOf(((EditText) view).getHint()).contains(hint)) {
                ((EditText) view).setText(text);
                idle();
                return;
            }
        }
        throw new IllegalArgumentException("没有这个输入框：" + hint);
    }

    static SurfaceView picture(Activity activity) {
        for (View view : views(activity)) if (view instanceof SurfaceView) return (SurfaceView) view;
        throw new IllegalStateException("no picture");
    }

    static View stage(Activity activity) { return (View) picture(activity).getParent(); }

    /**
     * One touch event on the picture area, pointer i at points[i] (its own pixels); for
     * ACTION_POINTER_DOWN and _UP, index names the pointer that went down or up.
     */
    static void pointers(Activity activity, int action, int index, int tool, float[]... points) {
        long now = SystemClock.uptimeMillis();
        MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[points.length];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[points.length];
        for (int i = 0; i < points.length; i++) {
            properties[i] = new MotionEvent.PointerProperties();
            properties[i].id = i;
            properties[i].toolType = tool;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = points[i][0];
            coords[i].y = points[i][1];
            coords[i].pressure = 1;
            coords[i].size = 1;
        }
        MotionEvent event = MotionEvent.obtain(now, now, action | (index << MotionEvent.ACTION_POINTER_INDEX_SHIFT),
                points.length, properties, coords, 0, 0, 1, 1, 0, 0, 0, 0);
        stage(activity).dispatchTouchEvent(event);
        event.recycle();
        idle();
    }

    static void finger(Activity activity, int action, float x, float y, int tool) {
        pointers(activity, action, 0, tool, new float[] {x, y});
    }

    static void touch(Activity activity, float x, float y) { touch(activity, x, y, MotionEvent.TOOL_TYPE_FINGER); }

    /** A short touch with this tool (finger, stylus, mouse). */
    static void touch(Activity activity, float x, float y, int tool) {
        finger(activity, MotionEvent.ACTION_DOWN, x, y, tool);
        idleFor(50);
        finger(activity, MotionEvent.ACTION_UP, x, y, tool);
        idle();
    }

    /** A finger held still past the long-press time, then dragged and lifted. */
    static void press(Activity activity, float x1, float y1, float x2, float y2) {
        finger(activity, MotionEvent.ACTION_DOWN, x1, y1, MotionEvent.TOOL_TYPE_FINGER);
        idleFor(600);
        moveTo(activity, x1, y1, x2, y2);
    }

    /** Two fingers that go down at a and b and move by (dx, dy) each, a apart from b by spread. */
    static void twoFingers(Activity activity, float[] a, float[] b, float dx, float dy, float spread) {
        int finger = MotionEvent.TOOL_TYPE_FINGER;
        pointers(activity, MotionEvent.ACTION_DOWN, 0, finger, a);
        pointers(activity, MotionEvent.ACTION_POINTER_DOWN, 1, finger, a, b);
        float[] lastA = a, lastB = b;
        for (int step = 1; step <= 10; step++) {
            idleFor(16);
            float f = step / 10f;
            lastA = new float[] {a[0] + dx * f - spread * f, a[1] + dy * f};
            lastB = new float[] {b[0] + dx * f + spread * f, b[1] + dy * f};
            pointers(activity, MotionEvent.ACTION_MOVE, 0, finger, lastA, lastB);
        }
        pointers(activity, MotionEvent.ACTION_POINTER_UP, 1, finger, lastA, lastB);
        pointers(activity, MotionEvent.ACTION_UP, 0, finger, lastA);
    }

    static void drag(Activity activity, float x1, float y1, float x2, float y2) {
        finger(activity, MotionEvent.ACTION_DOWN, x1, y1, MotionEvent.TOOL_TYPE_FINGER);
        moveTo(activity, x1, y1, x2, y2);
    }

    private static void moveTo(Activity activity, float x1, float y1, float x2, float y2) {
        for (int step = 1; step <= 10; step++) {
            idleFor(16);
            finger(activity, MotionEvent.ACTION_MOVE, x1 + (x2 - x1) * step / 10, y1 + (y2 - y1) * step / 10,
                    MotionEvent.TOOL_TYPE_FINGER);
        }
        finger(activity, MotionEvent.ACTION_UP, x2, y2, MotionEvent.TOOL_TYPE_FINGER);
        idle();
    }

    /** The permission request whose dialog is up, and the one answered last. */
    private static Object dialog, answered;

    /** The system's permission dialog: the app is paused while its last request waits for an answer. */
    static void permissionDialog(ActivityController<? extends Activity> controller) {
        Object request = shadowOf(controller.get()).getLastRequestedPermission();
        if (request == null || request == answered || request == dialog) return;
        dialog = request;
        controller.pause();
        idle();
    }

    /** The person's answer to the app's last permission request, delivered as the system does, then the app resumes. */
    static void answerPermissions(ActivityController<? extends Activity> controller, boolean allow) {
        Activity activity = controller.get();
        org.robolectric.shadows.ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        if (request == null || request == answered) throw new IllegalStateException("没有待回答的权限请求");
        permissionDialog(controller);
        answered = request;
        int[] results = new int[request.requestedPermissions.length];
        if (allow) shadowOf(activity.getApplication()).grantPermissions(request.requestedPermissions);
        else shadowOf(activity.getApplication()).denyPermissions(request.requestedPermissions);
        java.util.Arrays.fill(results, allow ? android.content.pm.PackageManager.PERMISSION_GRANTED
                : android.content.pm.PackageManager.PERMISSION_DENIED);
        // Through the activity's result path, which also ends the framework's request in flight.
        shadowOf(activity).internalCallDispatchActivityResult("@android:requestPermissions:", request.requestCode, Activity.RESULT_OK,
                new android.content.Intent().putExtra(android.content.pm.PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES,
                        request.requestedPermissions).putExtra(android.content.pm.PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, results));
        controller.resume();
        idle();
    }

    /**
     * Runs the phone in step with real time until the condition holds; false after the timeout.
     */
    static boolean until(java.util.function.BooleanSupplier condition, long timeoutMillis) {
        long start = System.nanoTime(), passed = 0;
        while (true) {
            idle();
            if (condition.getAsBoolean()) return true;
            long now = (System.nanoTime() - start) / 1_000_000L;
            if (now > timeoutMillis) return false;
            try {
                Thread.sleep(10);
            } catch (InterruptedException stop) {
                return false;
            }
            idleFor(now - passed);
            passed = now;
        }
    }

    static void idle() { shadowOf(Looper.getMainLooper()).idle(); }

    /** Lets this much time pass on the phone's clock, running what falls due. */
    static void idleFor(long millis) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis)); }
}
