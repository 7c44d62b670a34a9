package com.calvanex.display;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.net.DatagramPacket;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Waking the computer on the LAN when connecting, after a session that told the phone how. */
@RunWith(RobolectricTestRunner.class)
public class WakeTest {
    private ConnectedPhone phone;

    @After public void close() { if (phone != null) phone.close(); }

    /** A session with the computer, then Connect again while it is away. */
    private void reconnectAfterSession(ComputerStandIn computer) throws Exception {
        // SENT is static, so it is cleared first; otherwise packets from an earlier test would
        // enter the size and isEmpty checks.
        WifiStandIn.SENT.clear();
        phone = new ConnectedPhone(computer);
        phone.session.close();
        phone.session = null;
        // Waits up to five seconds for the disconnected status before tapping, so the tap is the
        // new connect attempt and not part of the closing session.
        Phone.until(() -> phone.screen().contains("电脑已断开"), 5_000);
        Phone.tap(phone.activity, "连接", 0);
    }

    @Test public void connectSendsMagicPacketsToTheTargetsBroadcast() throws Exception {
        ComputerStandIn computer = new ComputerStandIn("Mac", "macos");
        reconnectAfterSession(computer);
        assertTrue(phone.screen(), Phone.until(() -> phone.screen().contains("已发送局域网唤醒请求"), 5_000));
        // Only port-9 datagrams are counted, so other traffic sent while connecting cannot change
        // the expected three.
        List<DatagramPacket> sent = WifiStandIn.SENT.stream().filter(p -> p.getPort() == 9).collect(Collectors.toList());
        assertEquals(3, sent.size());
        for (DatagramPacket packet : sent) {
            // The packets go to the broadcast address of the target's subnet, not to a single
            // host.
            assertEquals("10.77.0.255", packet.getAddress().getHostAddress());
            // 102 bytes = 6 bytes of 0xFF plus 16 copies of the 6-byte MAC.
            assertEquals(102, packet.getLength());
            // Six 0xFF bytes, then the computer's MAC sixteen times.
            String[] octets = computer.mac.split(":");
            for (int i = 0; i < 102; i++) {
                // At i = 6 the index (i - 6) % 6 is 0, the first octet; at i = 12 it wraps back to
                // 0, so octets repeat every six bytes up to i = 101.
                assertEquals((byte) (i < 6 ? 0xff : Integer.parseInt(octets[(i - 6) % 6], 16)), packet.getData()[i]);
            }
        }
    }

    @Test public void targetOnAnotherSubnetSaysThePhoneIsElsewhere() throws Exception {
        ComputerStandIn computer = new ComputerStandIn("Mac", "macos");
        computer.wakeLan = "10.78.0.5/24";
        reconnectAfterSession(computer);
        assertTrue(phone.screen(), Phone.until(() -> phone.screen().contains("当前网络与电脑不在同一局域网"), 5_000));
        assertTrue(WifiStandIn.SENT.isEmpty());
    }

    @Test public void withoutARecordTheStatusAsksToEnableIt() throws Exception {
        ComputerStandIn computer = new ComputerStandIn("Mac", "macos");
        // With no recorded LAN there is nowhere to send, and the status must ask the user to
        // enable the feature on the computer and connect once.
        computer.wakeLan = null;
        reconnectAfterSession(computer);
        assertTrue(phone.screen(), Phone.until(() -> phone.screen().contains("请先在电脑端开启并连接一次"), 5_000));
        assertTrue(WifiStandIn.SENT.isEmpty());
    }
}
