package com.calvanex.display;

/** The computer the user chose to connect to: a LAN host, a remote host, or both. */
final class ConnectionIntent {
    final long generation;
    final String localHost;
    final String remoteHost;
    final String remotePublicKey;
    /** Published over NSD as connectNonce, so the computer can tell which selection is meant. */
    final String nonce;

    ConnectionIntent(long generation, String localHost, String remoteHost, String remotePublicKey) {
        this(generation, localHost, remoteHost, remotePublicKey, LANPairing.random());
    }

    private ConnectionIntent(long generation, String localHost, String remoteHost,
            String remotePublicKey, String nonce) {
        this.generation = generation;
        this.localHost = localHost;
        this.remoteHost = remoteHost;
        this.remotePublicKey = remotePublicKey;
        this.nonce = nonce;
    }

    boolean permitsLocal(String id) { return localHost != null && localHost.equals(id); }

    boolean permitsRemote(String id, String publicKey) {
        return remoteHost != null && remoteHost.equals(id)
                && remotePublicKey != null && remotePublicKey.equals(publicKey);
    }

    /** The same intent (generation, local host, nonce) bound to that remote computer. */
    ConnectionIntent bindRemote(String id, String publicKey) {
        return new ConnectionIntent(generation, localHost, id, publicKey, nonce);
    }
}
