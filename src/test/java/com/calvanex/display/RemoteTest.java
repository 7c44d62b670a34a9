package com.calvanex.display;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Across networks: remote pairing over the LAN, remote codes, the relay and back to the LAN. */
@RunWith(RobolectricTestRunner.class)
public class RemoteTest {
    private ConnectedPhone phone;
    private RelayStandIn relay;

    /**
     * Clears away first, so the computer-side thread stops reconnecting before the phone and the
     * relay close.
     */
    @After public void close() throws Exception {
        away = false;
        if (phone != null) phone.close();
        if (relay != null) relay.close();
    }

    private static ComputerStandIn remoteComputer() {
        ComputerStandIn computer = new ComputerStandIn("书房的Mac", "macos");
        computer.remote = true;
        return computer;
    }

    /**
     * Null means no remote credential is saved for this computer.
     */
    private static String credential(ComputerStandIn computer) throws Exception {
        return new RemoteHostStore(RuntimeEnvironment.getApplication()).credential(computer.desktopId());
    }

    private boolean shows(String text) { return phone.screen().contains(text); }

    @Test public void lanBoundPairingCompletesWithoutACode() throws Exception {
        ComputerStandIn computer = remoteComputer();
        phone = new ConnectedPhone(computer);
        assertTrue(phone.screen(), Phone.until(() -> shows("跨网已就绪"), 10_000));
        assertFalse(shows("请核对电脑上显示的安全码"));
        assertNull(computer.sas);
        assertEquals(computer.relayInvitation().encodedCode(), credential(computer));
    }

    @Test public void withoutBindingThePromptShowsTheComputersCode() throws Exception {
        ComputerStandIn computer = remoteComputer();
        computer.lanBinding = false;
        phone = new ConnectedPhone(computer);
        assertTrue(phone.screen(), Phone.until(() -> computer.sas != null && shows("请核对电脑上显示的安全码：" + computer.sas), 10_000));
        assertTrue(phone.screen(), Phone.until(() -> shows("跨网已就绪"), 10_000));
        assertFalse(shows("请核对电脑上显示的安全码"));
        assertNotNull(credential(computer));
    }

    /**
     * A grant whose signature fails leaves nothing saved and shows the failure message.
     */
    @Test public void grantWithABadSignatureSavesNothing() throws Exception {
        ComputerStandIn computer = remoteComputer();
        computer.badGrantSignature = true;
        phone = new ConnectedPhone(computer);
        assertTrue(phone.screen(), Phone.until(() -> shows("跨网配对校验未通过，未保存配对"), 10_000));
        assertNull(credential(computer));
    }

    /**
     * A code typed while this computer is selected becomes its credential; a malformed code is
     * refused and leaves the saved one in place.
     */
    @Test public void remoteCodeForTheSelectedComputerIsSavedAndAMalformedOneRefused() throws Exception {
        ComputerStandIn computer = remoteComputer();
        phone = new ConnectedPhone(computer);
        Phone.until(() -> shows("跨网已就绪"), 10_000);
        String code = RelayInvitation.derived("localhost", 9443, new byte[32]).encodedCode();
        Phone.type(phone.activity, "配对码", code);
        Phone.tap(phone.activity, "添加");
        assertEquals(code, credential(computer));
        Phone.type(phone.activity, "配对码", "OD1.eyJ2IjoxfQ");
        Phone.tap(phone.activity, "添加");
        assertTrue(shows("Invalid remote invitation"));
        assertEquals(code, credential(computer));
    }

    /** Paired over the LAN, then the computer leaves the LAN and waits in its relay room. */
    private volatile boolean away;

    /**
     * Paired over the LAN, then the computer leaves the LAN: it waits in its relay room, and goes
     * back there whenever its session ends, as the computer does.
     */
    private AtomicReference<ComputerStandIn.Session> awayFromTheLan(ComputerStandIn computer) throws Exception {
        phone = new ConnectedPhone(computer);
        assertTrue(Phone.until(() -> shows("跨网已就绪"), 10_000));
        // Closing the LAN session from the computer side is how the computer leaves the LAN.
        phone.session.close();
        assertTrue(Phone.until(() -> shows("电脑已断开"), 5_000));
        AtomicReference<ComputerStandIn.Session> current = new AtomicReference<>();
        // Set before the thread starts, so its loop runs at least once.
        away = true;
        // Keeps exactly one relay session open: it connects when there is none or the last one
        // closed, otherwise checks again every 200 ms, and retries after 200 ms while the relay is
        // not up.
        Thread computerSide = new Thread(() -> {
            while (away) {
                ComputerStandIn.Session session = current.get();
                try {
                    if (session == null || session.closed) current.set(computer.connectRelay());
                    else Thread.sleep(200);
                } catch (InterruptedException stop) {
                    return;
                } catch (Exception relayNotUpYet) {
                    try {
                        Thread.sleep(200);
                    } catch (InterruptedException stop) {
                        return;
                    }
                }
            }
        }, "computer-away");
        // As a daemon, the thread cannot keep the test JVM alive if away is never cleared.
        computerSide.setDaemon(true);
        computerSide.start();
        return current;
    }

    @Test public void connectThroughTheRelayAfterItComesUp() throws Exception {
        ComputerStandIn computer = remoteComputer();
        AtomicReference<ComputerStandIn.Session> remote = awayFromTheLan(computer);
        Phone.tap(phone.activity, "连接", 0);
        assertTrue(phone.screen(), Phone.until(() -> shows("等待所选电脑上线，将自动重试"), 15_000));
        // The relay starts only after the phone is already waiting, so the connection must come
        // from the phone's automatic retry.
        relay = new RelayStandIn();
        assertTrue(phone.screen(), Phone.until(() -> shows("通道：中继连接 · 已加密") && !shows("[等待画面…]"), 30_000));
        // Points the helper at the relay session, so sent() pings over the path in use.
        phone.session = remote.get();
        Phone.touch(phone.activity, 160, 100);
        // One tap at (160, 100) must reach the computer as two touch messages.
        assertEquals(2, phone.sent("touch").size());
    }

    @Test public void lanPreferenceProbeBringsTheSessionBackToTheLanWithItsAudio() throws Exception {
        // The relay is up before the phone connects, unlike the test above.
        relay = new RelayStandIn();
        ComputerStandIn computer = remoteComputer();
        AtomicReference<ComputerStandIn.Session> remote = awayFromTheLan(computer);
        Phone.tap(phone.activity, "连接", 0);
        assertTrue(phone.screen(), Phone.until(() -> shows("通道：中继连接 · 已加密") && !shows("[等待画面…]"), 20_000));
        phone.session = remote.get();
        Phone.tap(phone.activity, "手机喇叭");
        assertTrue(phone.sent("legacyMedia").stream().anyMatch(m -> m.optBoolean("speaker")));
        // The nonce from the relay session's hello is what the LAN probe presents.
        String nonce = phone.session.await("hello").getString("lanPreferenceNonce");
        ComputerStandIn.Session relaySession = phone.session;
        // Like the computer, the probe is tried again until the phone takes it.
        CompletableFuture<ComputerStandIn.Session> lan = CompletableFuture.supplyAsync(() -> {
            // Tries at most 21 times, 500 ms apart, before giving up.
            for (int attempt = 0; ; attempt++) {
                try {
                    return computer.preferLan("127.0.0.1", ComputerStandIn.PORT, nonce);
                } catch (Exception refused) {
                    if (attempt == 20) throw new IllegalStateException(refused);
                    try {
                        Thread.sleep(500);
                    } catch (InterruptedException stop) {
                        throw new IllegalStateException(stop);
                    }
                }
            }
        });
        assertTrue(phone.screen(), Phone.until(() -> lan.isDone() && shows("通道：局域网直连") && !shows("[等待画面…]"), 20_000));
        phone.session = lan.get();
        // Moving to the LAN closes the relay session.
        assertTrue(Phone.until(() -> relaySession.closed, 5_000));
        // The phone-speaker request is sent again on the LAN session, so audio follows the session
        // back.
        assertTrue(Phone.until(() -> phone.sent("legacyMedia").stream().anyMatch(m -> m.optBoolean("speaker")), 5_000));
    }

    @Test public void forgettingTheComputerDropsItsRemoteCredential() throws Exception {
        ComputerStandIn computer = remoteComputer();
        phone = new ConnectedPhone(computer);
        assertTrue(Phone.until(() -> shows("跨网已就绪"), 10_000));
        // Forgetting removes the host record and its remote credential together.
        Phone.tap(phone.activity, "忘记", 0);
        assertTrue(shows("尚未添加电脑"));
        assertNull(credential(computer));
        assertNull(new RemoteHostStore(RuntimeEnvironment.getApplication()).find(computer.desktopId()));
    }
}
