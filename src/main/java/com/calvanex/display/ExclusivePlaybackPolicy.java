package com.calvanex.display;

/**
 * Phone-only playback: the computer mutes its own speakers while the phone plays. It is asked for
 * only while the user wants it, the computer offers it and the phone speaker is playing.
 */
final class ExclusivePlaybackPolicy {
    private boolean wanted;
    private boolean available;
    private boolean speaker;
    private boolean actual;
    /** The last state asked of the computer on this link; null before any request. */
    private Boolean requested;
    private String message = "";

    void bind(boolean wantedOnLink) {
        disconnect();
        wanted = wantedOnLink;
    }

    /** Leaving the screen stops the phone speaker, so the request turns off. */
    void pause() { speaker = false; }

    void disconnect() {
        available = false;
        speaker = false;
        actual = false;
        requested = null;
        message = "";
    }

    /** Asks again for the state that is wanted now. */
    void retry() {
        requested = null;
        message = "";
    }

    void capability(boolean offered) {
        available = offered;
        if (!offered) actual = false;
    }

    void speaker(boolean engineSpeaker) { speaker = engineSpeaker; }

    void ack(boolean enabled, String text) {
        actual = enabled;
        message = text == null ? "" : text;
    }

    boolean wanted() { return wanted; }

    void wanted(boolean value) { wanted = value; }

    boolean actual() { return actual; }

    boolean available() { return available; }

    String message() { return message; }

    boolean nextUserToggleTarget() { return !wanted; }

    /** The value to send as legacyExclusiveSpeaker, or null when nothing changed. */
    Boolean nextRequest() {
        boolean next = wanted && available && speaker;
        if (requested == null ? !next : requested == next) return null;
        requested = next;
        return next;
    }
}
