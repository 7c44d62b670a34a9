/*
 * Covers the rules beneath pairing and the computer list. UnifiedPairing.parse reads "XHPAIR1."
 * codes, and LANPairing.validate checks invitation fields strictly. The file also checks
 * LANPairing's invitation and lease windows, ComputerListPolicy's order and short ids, and
 * LANHostStore's selection and forget behaviour. invitation() returns a valid baseline that each
 * refusal test changes in one field.
 */
package com.calvanex.display;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import java.nio.charset.StandardCharsets;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The rules that pairing by code and the computer list rest on. */
@RunWith(RobolectricTestRunner.class)
public class PairingRulesTest {
    /**
     * Encodes the JSON with ComputerStandIn.url64 after the "XHPAIR1." prefix, so each test can
     * hand-build codes with unexpected fields or types.
     */
    private static String pair(JSONObject body) {
        return "XHPAIR1." + ComputerStandIn.url64(body.toString().getBytes(StandardCharsets.UTF_8));
    }

    @Test public void unifiedPairingAcceptsOnlyItsOwnFields() throws Exception {
        long now = System.currentTimeMillis();
        String lan = new ComputerStandIn("Mac", "macos").lanCode();
        String key = ComputerStandIn.url64(new byte[32]);
        UnifiedPairing parsed = UnifiedPairing.parse(pair(new JSONObject().put("v", 1).put("lan", lan)
                .put("secureLogin", "SL1.0a1b2c3d-0000-4000-8000-00000000000f." + key)), now);
        assertEquals(lan, parsed.lan);
        assertTrue(parsed.secureLogin);
        // A code is refused for an unknown field, a string "1" version, a secureLogin with a
        // trailing dot, or a "=" appended to the whole code.
        assertThrows(Exception.class, () -> UnifiedPairing.parse(pair(new JSONObject().put("v", 1).put("lan", lan).put("extra", 1)), now));
        assertThrows(Exception.class, () -> UnifiedPairing.parse(pair(new JSONObject().put("v", "1").put("lan", lan)), now));
        assertThrows(Exception.class, () -> UnifiedPairing.parse(pair(new JSONObject().put("v", 1).put("lan", lan)
                .put("secureLogin", "SL1.0a1b2c3d-0000-4000-8000-00000000000f." + key + ".")), now));
        assertThrows(Exception.class, () -> UnifiedPairing.parse(pair(new JSONObject().put("v", 1).put("lan", lan)) + "=", now));
    }

    private static JSONObject invitation() throws Exception {
        return new JSONObject().put("v", 1).put("host", "0a1b2c3d-0000-4000-8000-00000000000f")
                .put("token", "0a1b2c3d-0000-4000-8000-0000000000ff").put("key", LANPairing.b64(new byte[32]))
                .put("name", "Mac").put("os", "macos").put("expires", 10L);
    }

    @Test public void invitationFieldsAreValidatedStrictly() throws Exception {
        LANPairing.validate(invitation());
        // An upper-case host id, an os of "linux", a name with a newline, a blank name, a
        // fractional expires and a 31-byte key are each refused.
        assertThrows(Exception.class, () -> LANPairing.validate(invitation().put("host", "0A1B2C3D-0000-4000-8000-00000000000F")));
        assertThrows(Exception.class, () -> LANPairing.validate(invitation().put("os", "linux")));
        assertThrows(Exception.class, () -> LANPairing.validate(invitation().put("name", "Mac\n")));
        assertThrows(Exception.class, () -> LANPairing.validate(invitation().put("name", " ")));
        assertThrows(Exception.class, () -> LANPairing.validate(invitation().put("expires", 10.5)));
        assertThrows(Exception.class, () -> LANPairing.validate(invitation().put("key", LANPairing.b64(new byte[31]))));
    }

    /**
     * invitation(expires, now) accepts expires = now + INVITE but refuses one ms more and expires
     * equal to now. live(t, now) holds when now - t is LEASE - 1, and not when it is LEASE or
     * negative.
     */
    @Test public void invitationTimeWindow() {
        assertTrue(LANPairing.invitation(LANPairing.INVITE, 0));
        assertFalse(LANPairing.invitation(LANPairing.INVITE + 1, 0));
        assertFalse(LANPairing.invitation(0, 0));
        assertTrue(LANPairing.live(1, LANPairing.LEASE));
        assertFalse(LANPairing.live(1, LANPairing.LEASE + 1));
        assertFalse(LANPairing.live(10, 9));
    }

    /**
     * A true flag wins even with the smaller number; otherwise the larger number wins, and equal
     * numbers fall back to the name in ascending order. shortId drops hyphens, and the first
     * example shows it keeps eight characters.
     */
    @Test public void computerListOrder() {
        assertTrue(ComputerListPolicy.prefer(true, 0, "b", false, 9, "a"));
        assertTrue(ComputerListPolicy.prefer(false, 9, "b", false, 1, "a"));
        assertTrue(ComputerListPolicy.prefer(false, 1, "a", false, 1, "b"));
        assertFalse(ComputerListPolicy.prefer(false, 1, "b", false, 1, "a"));
        assertEquals("0a1b2c3d", ComputerListPolicy.shortId("0a1b2c3d-0000-4000"));
        assertEquals("abcdef", ComputerListPolicy.shortId("ab-cd-ef"));
    }

    /**
     * Selecting a host before it is scanned throws. After scanning, the selection survives into a
     * new store instance, and asking for another host's credential throws. forget() clears the
     * selection, the list and the credential.
     */
    @Test public void storeSelectsOnlyKnownHostsAndForgetClearsSelection() throws Exception {
        KeyStoreStandIn.install();
        Context context = RuntimeEnvironment.getApplication();
        LANHostStore store = new LANHostStore(context);
        ComputerStandIn computer = new ComputerStandIn("Mac", "macos");
        assertThrows(Exception.class, () -> store.select(computer.hostId));
        store.scan(computer.lanCode());
        store.select(computer.hostId);
        assertEquals(computer.hostId, store.selected());
        assertThrows(Exception.class, () -> store.credential("0a1b2c3d-0000-4000-8000-00000000000f", System.currentTimeMillis()));
        assertEquals(computer.token, store.credential(computer.hostId, System.currentTimeMillis()).getString("token"));
        assertEquals(computer.hostId, new LANHostStore(context).selected());
        store.forget(computer.hostId);
        assertEquals(null, store.selected());
        assertTrue(store.list().isEmpty());
        assertThrows(Exception.class, () -> store.credential(computer.hostId, System.currentTimeMillis()));
    }
}
