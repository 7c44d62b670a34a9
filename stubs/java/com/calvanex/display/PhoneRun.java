/*
 * The app's start under Robolectric, which stands in for the phone: launches MainActivity with
 * the device stand-ins, keeps the main looper and clock in step with real time, prints the screen
 * whenever it changes, and takes typed lines as the user's finger and keyboard. Started by
 * stubs/phone; type "help" for the commands.
 */
package com.calvanex.display;

import android.app.Activity;
import android.view.MotionEvent;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/**
 * A daemon thread feeds standard-input lines into a queue, adding quit when input ends. The main
 * loop polls that queue every 20 ms and advances the looper clock by the whole milliseconds that
 * have passed. It hands each non-blank line to act, which returns false only for quit, and then
 * raises any new permission dialog. It prints the screen only when its text has changed, and on
 * quit it pauses, stops and destroys the activity.
 */
@RunWith(RobolectricTestRunner.class)
public class PhoneRun {
    private static final String HELP = "命令：tap 标签 [序号] | type 输入框提示 文字 | set 滑块 数值 | touch x y [stylus|mouse] | "
            + "drag x1 y1 x2 y2 | press x y [x2 y2] | scroll x1 y1 x2 y2 dx dy | pinch x1 y1 x2 y2 张开 | "
            + "leave | return | allow | deny | quit";

    @Test public void run() throws Exception {
        BlockingQueue<String> lines = new LinkedBlockingQueue<>();
        Thread reader = new Thread(() -> {
            try (BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8))) {
                for (String line; (line = in.readLine()) != null; ) lines.add(line);
            } catch (Exception ignored) {
            }
            lines.add("quit");
        }, "phone-input");
        reader.setDaemon(true);
        reader.start();
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        System.out.println(HELP);
        String shown = "";
        long last = System.nanoTime();
        while (true) {
            String line = lines.poll(20, TimeUnit.MILLISECONDS);
            long now = System.nanoTime();
            Phone.idleFor(Math.max(0, (now - last) / 1_000_000L));
            last += (now - last) / 1_000_000L * 1_000_000L;
            if (line != null && !line.isBlank()) {
                try {
                    if (!act(controller, line.trim())) break;
                    Phone.permissionDialog(controller);
                } catch (RuntimeException refused) {
                    System.out.println("× " + refused.getMessage());
                }
            }
            String screen = Phone.screen(controller.get());
            if (!screen.equals(shown)) {
                System.out.println("──────── 屏幕 ────────\n" + screen);
                shown = screen;
            }
        }
        controller.pause().stop().destroy();
    }

    private static boolean act(ActivityController<MainActivity> controller, String line) {
        Activity activity = controller.get();
        String[] words = line.split("\\s+");
        switch (words[0]) {
            case "tap":
                if (words.length > 2 && words[words.length - 1].matches("\\d+")) {
                    Phone.tap(activity, line.substring(4, line.lastIndexOf(' ')).trim(), Integer.parseInt(words[words.length - 1]));
                } else {
                    Phone.tap(activity, line.substring(4).trim());
                }
                return true;
            case "type":
                Phone.type(activity, words[1], line.substring(line.indexOf(words[1]) + words[1].length()).trim());
                return true;
            case "set":
                Phone.slide(activity, line.substring(4, line.lastIndexOf(' ')).trim(), Integer.parseInt(words[words.length - 1]));
                return true;
            case "touch":
                Phone.touch(activity, Float.parseFloat(words[1]), Float.parseFloat(words[2]), words.length < 4 ? MotionEvent.TOOL_TYPE_FINGER
                        : words[3].equals("stylus") ? MotionEvent.TOOL_TYPE_STYLUS : MotionEvent.TOOL_TYPE_MOUSE);
                return true;
            case "press":
                Phone.press(activity, Float.parseFloat(words[1]), Float.parseFloat(words[2]),
                        Float.parseFloat(words[words.length > 3 ? 3 : 1]), Float.parseFloat(words[words.length > 3 ? 4 : 2]));
                return true;
            case "scroll":
            case "pinch":
                boolean pinch = words[0].equals("pinch");
                Phone.twoFingers(activity, new float[] {Float.parseFloat(words[1]), Float.parseFloat(words[2])},
                        new float[] {Float.parseFloat(words[3]), Float.parseFloat(words[4])}, pinch ? 0 : Float.parseFloat(words[5]),
                        pinch ? 0 : Float.parseFloat(words[6]), pinch ? Float.parseFloat(words[5]) : 0);
                return true;
            case "drag":
                Phone.drag(activity, Float.parseFloat(words[1]), Float.parseFloat(words[2]),
                        Float.parseFloat(words[3]), Float.parseFloat(words[4]));
                return true;
            case "leave":
                controller.pause().stop();
                return true;
            case "return":
                controller.restart().resume();
                return true;
            case "allow":
            case "deny":
                Phone.answerPermissions(controller, words[0].equals("allow"));
                return true;
            case "quit":
                return false;
            default:
                System.out.println(HELP);
                return true;
        }
    }
}
