/*
 * Runs the remote path end to end with ComputerStandIn, RelayStandIn and ComputerP2P.
 * remoteSession() pairs on the LAN with remote enabled and waits for "跨网已就绪" (remote ready). It
 * then drops the LAN link and lets ComputerP2P meet the phone through the relay in the chosen
 * mode. Each test checks the channel label on screen and that a touch still reaches the computer.
 */
package com.calvanex.display;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The direct path, with the computer stand-in, the relay stand-in and libxhp2p's stand-in. */
@RunWith(RobolectricTestRunner.class)
public class P2PTest {
    private ConnectedPhone phone;
    private RelayStandIn relay;
    private ComputerP2P computerSide;

    /**
     * The computer's side closes before the phone, and the relay closes last, because both ends
     * connect through it.
     */
    @After public void close() throws Exception {
        if (computerSide != null) computerSide.close();
        if (phone != null) phone.close();
        if (relay != null) relay.close();
    }

    private boolean shows(String text) { return phone.screen().contains(text); }

    /** Paired on the LAN with a relay grant, then the computer meets the phone through the relay in this mode. */
    private void remoteSession(ComputerP2P.Mode mode) throws Exception {
        relay = new RelayStandIn();
        ComputerStandIn computer = new ComputerStandIn("书房的Mac", "macos");
        computer.remote = true;
        phone = new ConnectedPhone(computer);
        assertTrue(Phone.until(() -> shows("跨网已就绪"), 10_000));
        // The LAN session is closed first, so the phone reports the computer gone before the
        // remote connection starts.
        phone.session.close();
        assertTrue(Phone.until(() -> shows("电脑已断开"), 5_000));
        computerSide = new ComputerP2P(computer, computer.relayInvitation(), mode, false);
        // computerSide.connect() blocks until the phone answers, so it runs on another thread,
        // with checked exceptions wrapped because the supplier cannot throw them. The tap on "连接"
        // lets the phone reach the computer through the relay. The returned session replaces
        // phone.session, so later sent and received checks read the remote link.
        CompletableFuture<ComputerStandIn.Session> remote = CompletableFuture.supplyAsync(() -> {
            try {
                return computerSide.connect();
            } catch (Exception failed) {
                throw new IllegalStateException(failed);
            }
        });
        Phone.tap(phone.activity, "连接", 0);
        assertTrue(phone.screen(), Phone.until(() -> remote.isDone() && !shows("[等待画面…]"), 30_000));
        phone.session = remote.get(1, TimeUnit.SECONDS);
    }

    /**
     * A single Phone.touch must add exactly two "touch" messages to what the phone has sent.
     */
    private void inputArrives() {
        int before = phone.sent("touch").size();
        Phone.touch(phone.activity, 160, 100);
        assertEquals(before + 2, phone.sent("touch").size());
    }

    /**
     * In DIRECT mode the label must read P2P direct and encrypted, and the computer's side must
     * report its relay media as retired.
     */
    @Test public void directFirstRunsOverTheChannelAndRetiresTheRelayMedia() throws Exception {
        remoteSession(ComputerP2P.Mode.DIRECT);
        assertTrue(phone.screen(), Phone.until(() -> shows("通道：P2P直连 · 已加密"), 5_000));
        inputArrives();
        assertTrue(Phone.until(() -> computerSide.mediaRetired, 5_000));
    }

    @Test public void relayFirstThenUpgradeKeepsTheSessionInOrder() throws Exception {
        remoteSession(ComputerP2P.Mode.RELAY);
        assertTrue(phone.screen(), Phone.until(() -> shows("通道：中继连接 · 已加密"), 5_000));
        inputArrives();
        // The upgrade is started from the computer's side on another thread. The test waits until
        // it is done and the label has switched to P2P direct. Input and a sideDisplayState
        // message must still work afterwards, on the same session.
        CompletableFuture<Boolean> upgraded = CompletableFuture.supplyAsync(() -> {
            try {
                return computerSide.upgrade();
            } catch (Exception failed) {
                throw new IllegalStateException(failed);
            }
        });
        assertTrue(phone.screen(), Phone.until(() -> upgraded.isDone() && shows("通道：P2P直连 · 已加密"), 30_000));
        assertTrue(upgraded.get());
        inputArrives();
        phone.session.send(new org.json.JSONObject().put("type", "sideDisplayState").put("mode", "extend"));
        assertTrue(Phone.until(() -> shows("电脑显示：extend"), 5_000));
    }

    /**
     * With no direct path available, the label stays on relay and input still arrives.
     */
    @Test public void withoutADirectPathTheSessionStaysOnTheRelay() throws Exception {
        remoteSession(ComputerP2P.Mode.UNAVAILABLE);
        assertTrue(phone.screen(), Phone.until(() -> shows("通道：中继连接 · 已加密"), 5_000));
        inputArrives();
    }
}
