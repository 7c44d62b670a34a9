package com.calvanex.display;

/** How mouse input reaches hosts that have no native pointer protocol. */
final class MouseProtocol {
    private MouseProtocol() {}

    /** A macOS host that runs the side tools takes touches as mouse input. */
    static boolean macCompatible(boolean sideTools, Object host) {
        return sideTools && "macos".equals(host);
    }

    /** Pointer phases to touch phases; anything else gives null, which touch() ignores. */
    static String touchPhase(String phase) {
        if ("move".equals(phase)) return "moved";
        if ("down".equals(phase)) return "began";
        if ("up".equals(phase)) return "ended";
        if ("cancel".equals(phase)) return "cancelled";
        return null;
    }
}
