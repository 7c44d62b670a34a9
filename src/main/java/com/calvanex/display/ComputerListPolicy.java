/*
 * Orders saved computers and checks a stored pairing against the selection; prefer puts the
 * preferred entry first, then the later last-seen time, then the lexically smaller name.
 */
package com.calvanex.display;

final class ComputerListPolicy {
    static boolean prefer(boolean leftPreferred, long leftLastSeen, String leftName, boolean rightPreferred, long rightLastSeen, String rightName) {
        if (leftPreferred != rightPreferred) return leftPreferred;
        if (leftLastSeen != rightLastSeen) return leftLastSeen > rightLastSeen;
        return leftName.compareTo(rightName) < 0;
    }

    static boolean mayPreserveBinding(String storedComputerId, String storedServerKeyId, String selectedComputerId, String selectedServerKeyId) {
        // Empty stored ids never match, even when the selected ids are empty too.
        return !storedComputerId.isEmpty() && !storedServerKeyId.isEmpty() && storedComputerId.equals(selectedComputerId) && storedServerKeyId.equals(selectedServerKeyId);
    }

    static String shortId(String id) {
        // "ab-cd-ef12-34" becomes "abcdef12"; ids shorter than eight characters are kept whole.
        String compact = id.replace("-", "");
        return compact.substring(0, Math.min(8, compact.length()));
    }
}
