/*
 * Checks that LANHostListPolicy.rows turns stored pairing records plus one optional pending
 * pairing into display rows. It checks which fields the rows leave out, when the pending pairing
 * appears, and that a host is never listed twice. pairing() fills every field, so any field that
 * is missing from a row was dropped by the policy.
 */
package com.calvanex.display;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LANHostListPolicyTest {
    /**
     * Only host and expires vary, so each test decides whether a pending pairing is still inside
     * its window by choosing expires relative to the "now" it passes.
     */
    private static JSONObject pairing(String host, long expires) throws Exception {
        return new JSONObject().put("v", 1).put("host", host).put("token", "t").put("key", "k")
                .put("name", "Mac " + host).put("os", "macos").put("expires", expires);
    }

    @Test public void rowsHideSecretsAndShowOnlyAcceptedPendingOnce() throws Exception {
        JSONArray records = new JSONArray().put(pairing("a", 0).put("lastSuccessfulUse", 42));
        // With now = 1000, pending b expires at exactly now + INVITE, the last moment
        // LANPairingTest's invitation window still accepts, so b is listed after the stored a.
        List<JSONObject> rows = LANHostListPolicy.rows(records, pairing("b", 1_000 + LANPairing.INVITE), 1_000);
        assertEquals(2, rows.size());
        for (JSONObject row : rows) {
            assertFalse(row.has("key"));
            assertFalse(row.has("token"));
        }
        assertEquals(42, rows.get(0).getLong("lastSuccessfulUse"));
        assertTrue(rows.get(1).getBoolean("pending"));
        // Pending b expiring at now itself is outside the window, so only the stored row remains;
        // on the next line, a pending pairing for the already stored host a also yields a single
        // row.
        assertEquals(1, LANHostListPolicy.rows(records, pairing("b", 1_000), 1_000).size());
        assertEquals(1, LANHostListPolicy.rows(records, pairing("a", 2_000), 1_000).size());
    }
}
