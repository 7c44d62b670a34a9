package com.calvanex.display;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** Connecting to a paired computer on the LAN, with the computer stand-in in the same run. */
@RunWith(RobolectricTestRunner.class)
public class LanConnectTest {
    private ActivityController<MainActivity> controller;
    private MainActivity activity;
    private ComputerStandIn computer;
    private ComputerStandIn.Session session;

    @Before public void open() throws Exception {
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        Phone.idle();
        computer = new ComputerStandIn("书房的Mac", "macos");
        Phone.type(activity, "配对码", computer.lanCode());
        Phone.tap(activity, "添加");
    }

    @After public void close() {
        if (session != null) session.close();
        controller.pause().stop().destroy();
    }

    private String screen() { return Phone.screen(activity); }

    static ComputerStandIn.Session connect(ComputerStandIn computer) {
        ComputerStandIn.Session[] session = new ComputerStandIn.Session[1];
        assertTrue("the phone took the computer", Phone.until(() -> {
            try {
                session[0] = computer.connect("127.0.0.1", ComputerStandIn.PORT);
                return true;
            } catch (Exception notYet) {
                return false;
            }
        }, 10_000));
        return session[0];
    }

    private boolean logoShown() {
        for (View view : Phone.views(activity)) if (view instanceof WaitingLogoView) return true;
        return false;
    }

    @Test public void connectShowsPictureAndMakesThePairingUsed() throws Exception {
        Phone.tap(activity, "保持比例");
        Phone.tap(activity, "连接", 0);
        session = connect(computer);
        assertTrue(screen(), Phone.until(() -> screen().contains("已连接局域网电脑") && !logoShown(), 10_000));
        View picture = Phone.picture(activity);
        assertTrue(screen(), Phone.until(() -> picture.getHeight() == 180, 5_000));
        assertEquals(320, picture.getWidth());
        assertEquals(14, picture.getTop());
        JSONObject row = new LANHostStore(RuntimeEnvironment.getApplication()).list().get(0);
        assertTrue(row.getLong("lastSuccessfulUse") > 0);
        assertFalse(row.getBoolean("pending"));
        assertEquals("", new LANHostStore(RuntimeEnvironment.getApplication())
                .credential(computer.hostId, System.currentTimeMillis()).getString("token"));
    }
}
