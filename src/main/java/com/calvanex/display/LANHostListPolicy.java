package com.calvanex.display;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/** What of the LAN pairing document the computer list may show and select. */
final class LANHostListPolicy {
    private LANHostListPolicy() {}

    /**
     * One row per stored computer, then the pending invitation while it is still accepted and
     * names a computer not stored yet. Rows carry no key or token.
     */
    static List<JSONObject> rows(JSONArray records, JSONObject pending, long now) throws Exception {
        List<JSONObject> rows = new ArrayList<>();
        for (int i = 0; i < records.length(); i++) rows.add(row(records.getJSONObject(i), false));
        if (pending != null && LANPairing.invitation(pending.optLong("expires"), now)
                && !stored(records, pending.optString("host"))) {
            rows.add(row(pending, true));
        }
        return rows;
    }

    /** A stored computer or the pending invitation may be selected. */
    static boolean maySelect(JSONArray records, JSONObject pending, String host) throws Exception {
        return host != null && (stored(records, host)
                || pending != null && host.equals(pending.optString("host")));
    }

    private static boolean stored(JSONArray records, String host) throws Exception {
        for (int i = 0; i < records.length(); i++) {
            if (host.equals(records.getJSONObject(i).optString("host"))) return true;
        }
        return false;
    }

    private static JSONObject row(JSONObject source, boolean pending) throws Exception {
        return new JSONObject().put("host", source.getString("host"))
                .put("name", source.optString("name"))
                .put("os", source.optString("os"))
                .put("lastSuccessfulUse", source.optLong("lastSuccessfulUse"))
                .put("pending", pending);
    }
}
