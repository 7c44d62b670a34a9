/*
 * Drives MainActivity under Robolectric against a ComputerStandIn on loopback. Before each test,
 * open() types the computer's LAN code and taps add, so every test begins with exactly one pending
 * pairing, and "连接" at index 0 targets it. After the phone is told to connect, connect() lets the
 * computer dial in and returns the live session. Tests then check screen text, whether a
 * WaitingLogoView is present, the picture geometry, and what LANHostStore keeps after a success or
 * a refused proof. close() shuts the session before tearing the activity down.
 */
package com.calvanex.display;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Canvas;
import android.graphics.Paint;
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

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** Connecting to a paired computer on the LAN, with the computer stand-in in the same run. */
@RunWith(RobolectricTestRunner.class)
public class LanConnectTest {
    private ActivityController<MainActivity> controller;
    private MainActivity activity;
    private ComputerStandIn computer;
    /**
     * The computer's side of the current link; tests may replace it on reconnect, and close()
     * shuts whichever one is current.
     */
    private ComputerStandIn.Session session;

    @Before public void open() throws Exception {
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        Phone.idle();
        computer = new ComputerStandIn("书房的Mac", "macos");
        Phone.type(activity, "配对码", computer.lanCode());
        Phone.tap(activity, "添加");
    }

    /**
     * The session is closed first so its socket is not left open while the activity is destroyed.
     */
    @After public void close() {
        if (session != null) session.close();
        controller.pause().stop().destroy();
    }

    private String screen() { return Phone.screen(activity); }

    /**
     * The phone's listener may not be open yet, so the dial is retried until it succeeds or 10 s
     * pass. A one-element array carries the session out of the lambda, which cannot assign a local
     * variable.
     */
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

    /**
     * The waiting logo counts as shown whenever any WaitingLogoView is among the activity's views.
     */
    private boolean logoShown() {
        for (View view : Phone.views(activity)) if (view instanceof WaitingLogoView) return true;
        return false;
    }

    /**
     * "保持比例" (keep aspect ratio) is chosen before connecting, so the computer's 320x180 picture
     * keeps that size and sits 14 px from the top. A success stamps lastSuccessfulUse, clears
     * pending, and empties the stored token, as LanRulesTest also shows for the store directly.
     */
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

    /**
     * The Canvas subclass records the paint alpha of every drawArc call. Before any connection
     * exists the logo must draw exactly one arc, at full alpha 255.
     */
    @Test public void waitingLogoDrawsItsRotatingArcOpaque() {
        List<Integer> arcAlphas = new ArrayList<>();
        Canvas canvas = new Canvas() {
            @Override public void drawArc(float left, float top, float right, float bottom,
                                          float start, float sweep, boolean center, Paint paint) {
                arcAlphas.add(paint.getAlpha());
            }
        };
        for (View view : Phone.views(activity)) if (view instanceof WaitingLogoView) view.draw(canvas);
        assertEquals(Collections.singletonList(255), arcAlphas);
    }

    /**
     * With a wrong host proof, the phone shows "请更新电脑助手，并扫描电脑的局域网配对二维码" (update the helper and
     * scan the LAN pairing QR code) and closes the link itself. The logo stays up, and the row
     * remains pending with lastSuccessfulUse 0.
     */
    @Test public void computerWithAWrongProofIsRefusedAndNothingStored() throws Exception {
        Phone.tap(activity, "连接", 0);
        computer.wrongHostProof = true;
        session = connect(computer);
        assertTrue(screen(), Phone.until(() -> screen().contains("请更新电脑助手，并扫描电脑的局域网配对二维码"), 5_000));
        assertTrue(Phone.until(() -> session.closed, 5_000));
        assertTrue(screen(), logoShown());
        assertFalse(screen(), screen().contains("已连接局域网电脑"));
        JSONObject row = new LANHostStore(RuntimeEnvironment.getApplication()).list().get(0);
        assertTrue(row.getBoolean("pending"));
        assertEquals(0, row.getLong("lastSuccessfulUse"));
    }

    /**
     * The keyframe count is read before the "刷新画面" (refresh picture) tap, so only a keyframe
     * message that arrives afterwards passes. "断开" (disconnect) must close the computer's session
     * and leave "已停止" and "状态：未连接" on screen.
     */
    @Test public void refreshAsksForAPictureAndDisconnectEndsTheSession() throws Exception {
        Phone.tap(activity, "连接", 0);
        session = connect(computer);
        assertTrue(Phone.until(() -> screen().contains("控制：可用"), 10_000));
        int keyframes = ConnectedPhone.received(session, "kf").size();
        Phone.tap(activity, "刷新画面");
        assertTrue(Phone.until(() -> ConnectedPhone.received(session, "kf").size() > keyframes, 5_000));
        Phone.tap(activity, "断开");
        assertTrue(Phone.until(() -> session.closed, 5_000));
        assertTrue(screen(), screen().contains("已停止") && screen().contains("状态：未连接"));
    }

    @Test public void keepaliveLossAndReturn() throws Exception {
        Phone.tap(activity, "连接", 0);
        session = connect(computer);
        assertTrue(Phone.until(() -> !logoShown(), 10_000));
        // A condition that is never true makes Phone.until serve as a plain 2.5 s wait, after
        // which one "pong" with t = 1 must have reached the computer.
        Phone.until(() -> false, 2_500);
        assertEquals(1, session.await("pong").getInt("t"));
        session.close();
        // Closing from the computer's side brings back the logo and "电脑已断开，等待重新连接" (computer
        // disconnected, waiting to reconnect), and a fresh connect() then restores the picture.
        assertTrue(screen(), Phone.until(() -> screen().contains("电脑已断开，等待重新连接") && logoShown(), 10_000));
        session = connect(computer);
        assertTrue(screen(), Phone.until(() -> screen().contains("已连接局域网电脑") && !logoShown(), 10_000));
    }

    /**
     * A 10 s pause in the background leaves the session open: after resuming, a second hello
     * arrives and "局域网直连" shows again. A 61 s pause ends the session, so after that resume the
     * computer has to connect anew.
     */
    @Test public void returningWithinGraceKeepsTheLinkAndLaterRebuilds() throws Exception {
        Phone.tap(activity, "连接", 0);
        session = connect(computer);
        assertTrue(Phone.until(() -> !logoShown(), 10_000));
        controller.pause().stop();
        Phone.idleFor(10_000);
        controller.restart().resume();
        // On the kept link the phone says hello again once the computer answered its barrier ping.
        assertTrue(Phone.until(() -> ConnectedPhone.received(session, "hello").size() == 2, 10_000));
        assertFalse(session.closed);
        assertTrue(screen(), Phone.until(() -> screen().contains("局域网直连") && screen().contains("控制：可用"), 10_000));

        controller.pause().stop();
        Phone.idleFor(61_000);
        assertTrue(Phone.until(() -> session.closed, 5_000));
        controller.restart().resume();
        session = connect(computer);
        assertTrue(screen(), Phone.until(() -> !logoShown(), 10_000));
    }
}
