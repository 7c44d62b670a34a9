/*
 * Holds the phone-side audio state for one host link: connection, foreground, negotiated
 * capabilities, permission, the wanted services, what was requested and acknowledged, and what the
 * engine reports running. Services are enabled in stages: nextRequest asks the host,
 * acknowledgement stores its answer, engineSpeaker and engineMicrophone say what the engine may
 * run, and nativeState records what actually runs. A generation counter moves on each invalidating
 * change, and engine events with another generation are ignored. After an error, blocked halts
 * requests until wanted or retry clears it.
 */
package com.calvanex.display;

/**
 * Pure capability and currentness state for the two peer voice services.
 */
final class AudioSessionPolicy {
    /**
     * The speaker and microphone values of one request to the host, as returned by nextRequest.
     */
    static final class Request {
        final boolean speaker;
        final boolean microphone;

        Request(boolean speaker, boolean microphone) {
            this.speaker = speaker;
            this.microphone = microphone;
        }
    }

    /** Immutable snapshot of the policy fields. */
    static final class State {
        final String host;
        final String message;
        final boolean connected;
        final boolean available;
        final boolean speakerSupported;
        final boolean microphoneSupported;
        final boolean microphoneReady;
        final boolean permission;
        final boolean wantedSpeaker;
        final boolean wantedMicrophone;
        final boolean speaker;
        final boolean microphone;
        final boolean paused;
        final long generation;

        /**
         * available folds negotiation, foreground and readiness into one flag; speaker and
         * microphone here are the engine-confirmed values, not the wanted ones.
         */
        State(AudioSessionPolicy policy) {
            host = policy.host;
            message = policy.message;
            connected = policy.connected;
            available = policy.negotiated && policy.foreground && policy.ready;
            speakerSupported = policy.speakerSupported;
            microphoneSupported = policy.microphoneSupported;
            microphoneReady = policy.microphoneReady;
            permission = policy.permission;
            wantedSpeaker = policy.wantedSpeaker;
            wantedMicrophone = policy.wantedMicrophone;
            speaker = policy.actualSpeaker;
            microphone = policy.actualMicrophone;
            paused = policy.blocked;
            generation = policy.generation;
        }
    }

    private String host;
    private boolean connected;
    private boolean foreground;
    private boolean ready;
    private boolean negotiated;
    private boolean speakerSupported;
    private boolean microphoneSupported;
    private boolean microphoneReady;
    private boolean permission;
    private boolean wantedSpeaker;
    private boolean wantedMicrophone;
    /**
     * requestSent and the requested pair let nextRequest send only when something changes.
     */
    private boolean requestSent;
    private boolean requestedSpeaker;
    private boolean requestedMicrophone;
    /**
     * The host's acknowledgement; together with the request condition it decides whether the
     * engine may run a service.
     */
    private boolean ackSpeaker;
    private boolean ackMicrophone;
    /**
     * What the engine reported for the current generation; invalidate clears these.
     */
    private boolean actualSpeaker;
    private boolean actualMicrophone;
    /**
     * Set by an error or unsupported acknowledgement or by failure; while set, mayRequest is
     * false.
     */
    private boolean blocked;
    /**
     * Incremented by invalidate; nativeState, failure and maySendMicrophone drop events whose
     * generation differs.
     */
    private long generation;
    private String message = "连接电脑后可开启声音和麦克风";

    long generation() { return generation; }

    String host() { return host; }

    State state() { return new State(this); }

    /**
     * Bumping the generation and clearing the actual flags keeps acceptsSpeaker and
     * maySendMicrophone false until the engine reports again for the new generation.
     */
    private void invalidate() {
        generation++;
        actualSpeaker = false;
        actualMicrophone = false;
    }

    /**
     * A new host starts from scratch: capabilities and acknowledgements are unknown and ready is
     * false, so no request goes out until offer and ready have both run.
     */
    void bind(String target, boolean speaker, boolean microphone,
              boolean hasPermission, boolean active) {
        invalidate();
        host = target;
        connected = true;
        foreground = active;
        ready = false;
        negotiated = false;
        speakerSupported = false;
        microphoneSupported = false;
        microphoneReady = false;
        permission = hasPermission;
        wantedSpeaker = speaker;
        wantedMicrophone = microphone;
        requestSent = false;
        requestedSpeaker = false;
        requestedMicrophone = false;
        ackSpeaker = false;
        ackMicrophone = false;
        blocked = false;
        message = "正在确认电脑音频能力";
    }

    /**
     * Wanted services and permission stay as they are until the next bind.
     */
    void disconnect() {
        invalidate();
        connected = false;
        ready = false;
        negotiated = false;
        ackSpeaker = false;
        ackMicrophone = false;
        host = null;
        message = "等待重新连接电脑";
    }

    /**
     * ready is cleared too, so after foreground() requests still wait for ready().
     */
    void pause() {
        invalidate();
        foreground = false;
        ready = false;
        ackSpeaker = false;
        ackMicrophone = false;
        message = "已暂停音频，回到前台后恢复设置";
    }

    void foreground() {
        foreground = true;
        message = "正在重新确认电脑音频能力";
    }

    void ready() { ready = true; }

    /**
     * Stores the host's audio negotiation. An incapable host clears the
     * acknowledgements; the wanted services are never cleared.
     */
    void offer(boolean capable, boolean speaker, boolean microphone, boolean microphoneAllowed) {
        // Losing capability after a successful negotiation invalidates engine state; an incapable
        // first offer has nothing running to invalidate.
        if (!capable && negotiated) invalidate();
        negotiated = capable;
        speakerSupported = capable && speaker;
        microphoneSupported = capable && microphone;
        microphoneReady = capable && microphoneAllowed;
        if (!capable) {
            ackSpeaker = false;
            ackMicrophone = false;
            message = "电脑端未提供音频，请更新电脑助手";
        } else if (!wantedSpeaker && !wantedMicrophone) {
            message = "声音与麦克风均已关闭";
        }
    }

    void permission(boolean allowed) {
        // Repeating the same permission does nothing, so it does not bump the generation.
        if (permission == allowed) return;
        invalidate();
        permission = allowed;
        if (!allowed) message = "未获得手机麦克风权限";
    }

    void wanted(boolean speaker, boolean microphone) {
        // A change, or any call while blocked, invalidates; repeating the same values while not
        // blocked keeps the generation.
        if (wantedSpeaker != speaker || wantedMicrophone != microphone || blocked) invalidate();
        wantedSpeaker = speaker;
        wantedMicrophone = microphone;
        blocked = false;
        message = "正在应用音频设置";
    }

    void engineTransition() { invalidate(); }

    void retry() {
        // Clearing requestSent makes nextRequest send again even if the requested pair is
        // unchanged.
        invalidate();
        blocked = false;
        requestSent = false;
        ackSpeaker = false;
        ackMicrophone = false;
        message = "正在重新开启音频";
    }

    /**
     * The two request checks below add the wanted and support flags on top of this.
     */
    private boolean mayRequest() {
        return connected && foreground && ready && negotiated && !blocked;
    }

    boolean requestSpeaker() {
        return mayRequest() && wantedSpeaker && speakerSupported;
    }

    boolean requestMicrophone() {
        return mayRequest() && wantedMicrophone && microphoneSupported
                && microphoneReady && permission;
    }

    /**
     * Returns a request once after negotiation or reset, afterwards only
     * when the requested services change.
     */
    Request nextRequest() {
        boolean speaker = requestSpeaker();
        boolean microphone = requestMicrophone();
        // Once requests may go (negotiated, foreground and ready), the first call returns a request
        // even when both services are off, so the host learns that too.
        if (!requestSent && !mayRequest()) return null;
        // E.g. after a (true, false) request, losing foreground makes both values false, so the
        // next call returns (false, false) and the host is told to stop; a further call returns
        // null.
        if (requestSent && speaker == requestedSpeaker && microphone == requestedMicrophone) return null;
        requestSent = true;
        requestedSpeaker = speaker;
        requestedMicrophone = microphone;
        return new Request(speaker, microphone);
    }

    void acknowledgement(boolean speaker, boolean microphone, String code, String detail) {
        // && binds tighter than ||, so the blocked test applies only together with the code check:
        // while blocked, only error or unsupported acknowledgements get through, e.g. blocked with
        // code "ok" returns early.
        if (!connected || !foreground || !negotiated || blocked
                && !"error".equals(code) && !"unsupported".equals(code)) return;
        ackSpeaker = speaker;
        ackMicrophone = microphone;
        // An error or unsupported code blocks further requests and drops both acknowledgements,
        // even though the host's flags were stored just above.
        if ("error".equals(code) || "unsupported".equals(code)) {
            invalidate();
            blocked = true;
            ackSpeaker = false;
            ackMicrophone = false;
        }
        message = detail != null && !detail.isEmpty() ? detail
                : speaker || microphone ? "音频已启用" : "声音与麦克风均已关闭";
    }

    boolean engineSpeaker() { return requestSpeaker() && ackSpeaker; }

    boolean engineMicrophone() { return requestMicrophone() && ackMicrophone; }

    /**
     * The generation check stops packets from an engine set up under an earlier generation.
     */
    boolean maySendMicrophone(long eventGeneration) {
        return eventGeneration == generation && engineMicrophone() && actualMicrophone;
    }

    boolean acceptsSpeaker() { return engineSpeaker() && actualSpeaker; }

    void nativeState(long eventGeneration, boolean speaker, boolean microphone, String detail) {
        if (eventGeneration != generation) return;
        // Reported activity counts only where this side currently lets the engine run it; while
        // blocked, the message from the acknowledgement or failure is kept.
        actualSpeaker = speaker && engineSpeaker();
        actualMicrophone = microphone && engineMicrophone();
        if (!blocked && detail != null && !detail.isEmpty()) message = detail;
    }

    void failure(long eventGeneration, String detail) {
        // Stale failures are ignored; a current one blocks like an error acknowledgement until
        // wanted or retry.
        if (eventGeneration != generation) return;
        invalidate();
        blocked = true;
        ackSpeaker = false;
        ackMicrophone = false;
        message = detail;
    }
}
