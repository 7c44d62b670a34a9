/*
 * Starts MainActivity under Robolectric for each test and drives it through the Phone helpers,
 * reading the whole screen as text. The tests check the first screen's status, phone address and
 * empty computer list, adding a computer by a code from ComputerStandIn and forgetting it, and the
 * message each refused code shows. Each refused code leaves the list empty.
 */
package com.calvanex.display;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** The app's start: its status, the computer list, pairing by code and forgetting. */
@RunWith(RobolectricTestRunner.class)
public class AppStartTest {
    private ActivityController<MainActivity> controller;
    private MainActivity activity;

    @Before public void open() {
        // setup() takes the activity through create, start and resume, so each test begins on a
        // shown screen.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        Phone.idle();
    }

    /**
     * Pauses, stops and destroys in that order, ending the activity this test built.
     */
    @After public void close() { controller.pause().stop().destroy(); }

    private String screen() { return Phone.screen(activity); }

    /**
     * Types the code into the field labelled 配对码 and taps 添加, as a user pasting a code would.
     */
    private void paste(String code) {
        Phone.type(activity, "配对码", code);
        Phone.tap(activity, "添加");
    }

    @Test public void opensWithStatusAddressesAndEmptyList() {
        String screen = screen();
        assertTrue(screen, screen.contains("尚未连接电脑"));
        assertTrue(screen, screen.contains("手机地址：10.77.0.2"));
        assertTrue(screen, screen.contains("尚未添加电脑"));
    }

    @Test public void lanCodeAddsComputerAndForgetRemovesIt() throws Exception {
        ComputerStandIn computer = new ComputerStandIn("书房的Mac", "macos");
        paste(computer.lanCode());
        // The entry shows the computer's name and its shortened host id joined by " · ".
        assertTrue(screen(), screen().contains("书房的Mac · " + ComputerListPolicy.shortId(computer.hostId)));
        assertTrue(screen().contains("已添加电脑"));
        // The trailing 0 picks the first 忘记 button, which belongs to the only entry here.
        Phone.tap(activity, "忘记", 0);
        assertFalse(screen(), screen().contains("书房的Mac"));
        assertTrue(screen().contains("尚未添加电脑"));
    }

    @Test public void pairCodeCarryingLanCodeAddsComputer() throws Exception {
        paste(new ComputerStandIn("办公室电脑", "windows").pairCode());
        assertTrue(screen(), screen().contains("办公室电脑"));
    }

    @Test public void refusedCodesShowTheirOwnMessageAndAddNothing() throws Exception {
        long now = System.currentTimeMillis();
        // A time one millisecond in the past makes the code already expired.
        paste(new ComputerStandIn("过期", "macos", now - 1).lanCode());
        assertTrue(screen(), screen().contains("配对二维码已过期"));
        // A time a minute beyond now plus LANPairing.INVITE is refused with the clock-mismatch
        // message, not as expired.
        paste(new ComputerStandIn("超前", "macos", now + LANPairing.INVITE + 60_000).pairCode());
        assertTrue(screen(), screen().contains("手机与电脑的时间可能不一致"));
        paste("XHLAN1.not-a-code");
        assertTrue(screen(), screen().contains("配对二维码格式或版本不兼容"));
        paste("OD1.%%");
        assertTrue(screen(), screen().contains("跨网测试尚未开放"));
        // None of the four codes added an entry.
        assertTrue(screen(), screen().contains("尚未添加电脑"));
    }
}
