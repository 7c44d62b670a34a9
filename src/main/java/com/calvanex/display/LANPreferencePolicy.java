/*
 * Holds at most one commitment at a time: commit records the remote link, session, both host ids,
 * key, route nonce and time, replacing any earlier one. active and permits can answer true only
 * within ten seconds of that time and while the session still matches; clear drops the link so
 * both answer false.
 */
package com.calvanex.display;

/**
 * One short-lived commitment, made by an authenticated LAN preference probe, that lets the LAN
 * link of the same computer replace the current remote link.
 */
final class LANPreferencePolicy {
    /**
     * A commitment made at 5000 ms stays active through 14999 ms and lapses at 15000 ms.
     */
    static final long COMMIT_MILLIS = 10_000L;

    private Object remoteLink;
    private long session;
    private String localHost;
    private String remoteHostId;
    private String publicKey;
    private String routeNonce;
    private long committedAt;

    synchronized void commit(Object remoteLink, long session, String localHost, String remoteHostId,
            String publicKey, String routeNonce, long now) {
        this.remoteLink = remoteLink;
        this.session = session;
        this.localHost = localHost;
        this.remoteHostId = remoteHostId;
        this.publicKey = publicKey;
        this.routeNonce = routeNonce;
        committedAt = now;
    }

    /**
     * Also false when now is earlier than committedAt.
     */
    synchronized boolean active(long currentSession, long now) {
        return remoteLink != null && session == currentSession
                && now >= committedAt && now - committedAt < COMMIT_MILLIS;
    }

    /**
     * The link is matched by identity, the ids and key by value; a commitment stored with a null
     * route nonce is never permitted.
     */
    synchronized boolean permits(Object link, long currentSession, String localId, String remoteId,
            String key, long now) {
        return active(currentSession, now) && remoteLink == link && localHost.equals(localId)
                && remoteHostId.equals(remoteId) && publicKey.equals(key) && routeNonce != null;
    }

    synchronized void clear() {
        remoteLink = null;
        localHost = remoteHostId = publicKey = routeNonce = null;
    }
}
