package com.calvanex.display;

import static org.junit.Assert.assertTrue;

import java.util.List;
import java.util.stream.Collectors;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

/** The app started, a computer stand-in paired by its code and connected on the LAN. */
final class ConnectedPhone implements AutoCloseable {
    final ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
    final MainActivity activity = controller.get();
    final ComputerStandIn computer;
    ComputerStandIn.Session session;

    /** With a picture, FIT (320x180 in the 320x207 stage), waits for the first frame. */
    ConnectedPhone(ComputerStandIn computer) throws Exception {
        this(computer, true);
    }

    ConnectedPhone(ComputerStandIn computer, boolean waitForPicture) throws Exception {
        this.computer = computer;
        Phone.type(activity, "配对码", computer.lanCode());
        Phone.tap(activity, "添加");
        Phone.tap(activity, "保持比例");
        Phone.tap(activity, "连接", 0);
        session = LanConnectTest.connect(computer);
        assertTrue(Phone.until(() -> screen().contains("已连接局域网电脑")
                && (!waitForPicture || Phone.picture(activity).getHeight() == 180 && !screen().contains("[等待画面…]")), 10_000));
        Phone.until(() -> false, 300);
    }

    String screen() { return Phone.screen(activity); }

    private long barrier = 1_000_000;

    /**
     * The control messages of this type the computer has received, once all that the phone sent
     * before has arrived: the phone answers a ping the computer sends now after them, in order.
     */
    List<JSONObject> sent(String type) {
        long t = ++barrier;
        try {
            session.send(new JSONObject().put("type", "ping").put("t", t));
        } catch (Exception failed) {
            throw new AssertionError(failed);
        }
        assertTrue("pong " + t, Phone.until(() -> received(session, "pong").stream().anyMatch(m -> m.optLong("t") == t), 10_000));
        return received(session, type);
    }

    /** The control messages of this type that the computer has received so far. */
    static List<JSONObject> received(ComputerStandIn.Session session, String type) {
        synchronized (session.received) {
            return session.received.stream().filter(m -> type.equals(m.optString("type"))).collect(Collectors.toList());
        }
    }

    @Override public void close() {
        if (session != null) session.close();
        controller.pause().stop().destroy();
    }
}
