/*
 * Wraps a native data channel as one direct peer-to-peer connection. Local SDP and candidates from
 * the native listener are checked and passed out through Events.signal. Remote offers and
 * candidates come in through receive. When gating is on, remote candidates are held until release,
 * which needs local gathering to be complete and a remote offer to be set. Outgoing bytes are
 * queued and pumped to the native channel in chunks. Fields are not synchronized, and the
 * scheduled pump and candidate tasks run on owner. fail and close end the peer once, and every
 * later call is rejected or ignored.
 */
package com.calvanex.display;

import java.io.IOException;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

final class P2PDirectPeer implements AutoCloseable {
    /**
     * Callbacks to the owner of this peer. signal carries fields meant for the remote side. closed
     * is raised only by fail and never by a plain close().
     */
    interface Events {
        void signal(Map<String, String> fields);
        void gathered(); void open(); void data(byte[] bytes); void stats(Map<String, String> stats);
        void diagnostic(String message);
        void closed(IOException cause);
    }
    /**
     * Completion for one send call: it gets null on success or an error, either at once, after the
     * last chunk is handed over, or when the peer closes.
     */
    interface Done { void done(IOException error); }
    private final ScheduledExecutorService owner; private final Events events; private final NativeDataChannel nativePeer;
    private final ArrayDeque<Write> output = new ArrayDeque<>(); private final List<Map<String, String>> waiting = new ArrayList<>();
    /**
     * gated holds remote candidates until release and requires candidate-free SDP; pinned can only
     * be true when gated is.
     */
    private final boolean gated, pinned;
    private final Expansion expansion = new Expansion();
    /**
     * Replaced on open with the selected candidate kinds, for example "P2P · DTLS · host→srflx".
     */
    private String route = "P2P · DTLS";
    /**
     * ended is set once by close, and every listener callback and public method checks it first.
     */
    private boolean ended, opened, localComplete, remoteDescription, released, pumpScheduled, ambiguousPort;
    /**
     * queued is the count of bytes not yet handed to the native channel, capped at 1 MiB.
     * localPort is the first host port seen.
     */
    private int localCount, remoteCount, queued, localPort;

    P2PDirectPeer(ScheduledExecutorService owner, Events events, String[] iceServers, boolean keepCandidatesUntilRelease, boolean pin, int localPortHint) {
        this.owner = owner; this.events = events; gated = keepCandidatesUntilRelease; pinned = pin && keepCandidatesUntilRelease;
        nativePeer = new NativeDataChannel(owner, new NativeDataChannel.Listener() {
            @Override public void onDescription(String sdp, String type) {
                // Local SDP is rejected if it is over 32 KiB of UTF-8, or if it carries candidate
                // lines while gating is on, so that candidates only travel as separate messages.
                if (!ended && (P2PProtocol.utf(sdp).length > 32_768 || (!candidateFree(sdp) && keepCandidatesUntilRelease))) fail("Invalid local SDP"); else if (!ended) events.signal(P2PProtocol.fields("sdp", sdp, "type", type));
            }
            @Override public void onCandidate(String candidate, String mid) {
                // After 64 local candidates the peer fails; each accepted candidate first feeds
                // the host-port tracking.
                if (ended) return; if (++localCount > 64) fail("Too many candidates"); else { observePort(candidate); events.signal(P2PProtocol.fields("candidate", candidate, "mid", mid)); }
            }
            @Override public void onGathered() { if (!ended && !localComplete) { localComplete = true; events.gathered(); } }
            @Override public void onOpen() {
                // A selected pair that uses a relay on either side fails the peer. If the pair
                // does not have exactly two entries, route keeps its default.
                if (ended || opened) return; String[] pair = nativePeer.selectedCandidates();
                if (pair.length == 2) { String local = P2PProtocol.candidateKind(pair[0]), remote = P2PProtocol.candidateKind(pair[1]);
                    if ("relay".equals(local) || "relay".equals(remote)) { fail("Unexpected TURN path"); return; } route = "P2P · DTLS · " + local + "→" + remote; }
                opened = true; events.open(); pump();
            }
            // Data that arrives before open is dropped.
            @Override public void onData(byte[] bytes) { if (!ended && opened) events.data(bytes); }
            // Any native close while the peer is still live is treated as a failure.
            @Override public void onClosed(int code) { if (!ended) fail("Direct connection closed"); }
            @Override public void onStats(String raw) {
                if (ended) return; Map<String,String> values = new LinkedHashMap<>();
                // Tokens are split on spaces, so "a=1 b=2" gives {a=1, b=2}. Tokens with no '=' or
                // starting with '=' are skipped, and a repeated key keeps its last value.
                for (String pair : raw.split(" +")) { int equals = pair.indexOf('='); if (equals > 0) values.put(pair.substring(0, equals), pair.substring(equals + 1)); }
                events.stats(values);
            }
            @Override public void onState(int peerState, int iceState, int gatheringState) {}
        }, iceServers, pinned, localPortHint, true);
    }
    void start() { if (!nativePeer.start(false)) fail("Direct peer unavailable"); }
    /**
     * A message must be either a description (sdp and type, no candidate) or a candidate
     * (candidate and mid, no sdp or type); anything else throws.
     */
    void receive(Map<String, String> message) throws IOException {
        if (ended) throw new IOException("Closed direct peer");
        String sdp=message.get("sdp"), type=message.get("type"), candidate=message.get("candidate"), mid=message.get("mid");
        if (sdp != null && type != null) {
            // Only one remote offer is accepted. It must have no NUL, be at most 32 KiB, carry a
            // sha-256 fingerprint, and have no candidate lines when gated.
            if (remoteDescription || !"offer".equals(type) || candidate != null || sdp.indexOf('\0') >= 0 || P2PProtocol.utf(sdp).length > 32_768 || !sdp.contains("a=fingerprint:sha-256 ") || (gated && !candidateFree(sdp))) throw new IOException("Invalid paired SDP");
            if (!nativePeer.setRemoteDescription(sdp, type)) throw new IOException("Rejected paired SDP");
            // Candidates that arrived before the offer are now applied, unless gating still holds
            // them.
            remoteDescription = true; if (!gated || released) flush();
        } else if (candidate != null && mid != null && sdp == null && type == null) {
            // remoteCount is raised only after the length and NUL checks pass, so candidate 65 is
            // rejected.
            if (P2PProtocol.utf(candidate).length > 2_048 || P2PProtocol.utf(mid).length > 128 || candidate.indexOf('\0') >= 0 || mid.indexOf('\0') >= 0 || ++remoteCount > 64) throw new IOException("Invalid paired candidate");
            // A copy is queued, so later changes to the caller's map do not reach the held
            // candidate.
            if (remoteDescription && (!gated || released)) add(message); else waiting.add(new LinkedHashMap<>(message));
        } else throw new IOException("Invalid RTC signal");
    }
    void release() throws IOException {
        if (ended || !localComplete || !remoteDescription) throw new IOException("Premature candidate release");
        // Calling release again, or when gating is off, only rechecks the preconditions.
        if (gated && !released) { released = true; flush(); }
    }
    /**
     * The list is copied and cleared before adding, so candidates added during the loop cannot be
     * applied twice.
     */
    private void flush() throws IOException { List<Map<String,String>> saved=new ArrayList<>(waiting); waiting.clear(); for (Map<String,String> value : saved) add(value); }
    /**
     * From remote server-reflexive candidates that share one global IPv4 address and mid but
     * differ in port, builds extra guesses at nearby ports, at most once per peer.
     */
    private static final class Expansion {
        private boolean used; private int scheduled; private final List<Sample> samples = new ArrayList<>();
        private List<Map<String, String>> observe(String candidate, String mid) {
            List<Map<String, String>> out = new ArrayList<>();
            // At most four distinct samples are kept, and nothing more is produced once used is
            // set.
            if (used || samples.size() >= 4) return out;
            String[] parts = candidate.trim().split(" +");
            try {
                // Fields are read by position: 3 priority, 4 address, 5 port, 7 type. Only
                // component 1 UDP srflx candidates are sampled.
                if (parts.length < 8 || !parts[0].startsWith("candidate:") || !"1".equals(parts[1])
                        || !"udp".equalsIgnoreCase(parts[2]) || !"typ".equals(parts[6])
                        || !"srflx".equals(parts[7])) return out;
                int[] address = ipv4(parts[4]); if (address == null || !global(address)) return out;
                int port = Integer.parseInt(parts[5]); long priority = Long.parseLong(parts[3]);
                if (port < 1024 || port > 65535 || priority < 1 || priority > 0xffff_ffffL) return out;
                String ip = address[0] + "." + address[1] + "." + address[2] + "." + address[3];
                for (Sample sample : samples) if (sample.address.equals(ip) && sample.port == port) return out;
                samples.add(new Sample(ip, mid, port, priority)); if (samples.size() < 2) return out;
                int lowest = port, highest = port; Set<Integer> seen = new HashSet<>();
                for (Sample sample : samples) {
                    // Samples with a different address or mid turn expansion off for good.
                    if (!sample.address.equals(ip) || !sample.mid.equals(mid)) { used = true; return out; }
                    lowest = Math.min(lowest, sample.port); highest = Math.max(highest, sample.port); seen.add(sample.port);
                }
                // used is set before the span check, so a first spread wider than 5 ports also
                // turns expansion off.
                if (highest == lowest) return out; used = true; int span = highest - lowest;
                if (span > 5) return out; List<Integer> ports = new ArrayList<>();
                // Example: samples on ports 50000 and 50003 give span 3 and offsets 1..8 around
                // 50003. After removing sampled ports and repeats, 15 guesses remain: 50001,
                // 50002, 50004–50011 and 49995–49999.
                for (int value = lowest + 1; value < highest; value++) ports.add(value);
                for (int offset = 1, limit = Math.min(span + 5, 10); offset <= limit; offset++) { ports.add(port + offset); ports.add(port - offset); }
                for (int value : ports) {
                    // The cap of 20 counts guesses already scheduled by add.
                    if (out.size() + scheduled >= 20) break; if (value < 1024 || value > 65535 || !seen.add(value)) continue;
                    out.add(P2PProtocol.fields("candidate", "candidate:xhpred" + (out.size() + 1) + " 1 UDP " + Math.min(priority, 1_600_000_001L) + " " + ip + " " + value + " typ srflx", "mid", mid));
                }
            } catch (NumberFormatException ignored) {}
            return out;
        }
    }
    private static final class Sample { String address, mid; int port; long priority; Sample(String address, String mid, int port, long priority) { this.address=address; this.mid=mid; this.port=port; this.priority=priority; } }
    /**
     * Splits on CR or LF, so both line-ending styles are checked.
     */
    private static boolean candidateFree(String sdp) { for (String line : sdp.split("[\\r\\n]")) { line=line.trim(); if (line.startsWith("a=candidate:") || line.startsWith("a=end-of-candidates")) return false; } return true; }
    /**
     * Tracks UDP IPv4 host candidates. A second, different port marks the bound port as ambiguous.
     */
    private void observePort(String candidate) { String[] parts=candidate.trim().split(" +"); try { if (parts.length>=8 && "UDP".equalsIgnoreCase(parts[2]) && "typ".equals(parts[6]) && "host".equals(parts[7]) && ipv4(parts[4])!=null) { int port=Integer.parseInt(parts[5]); if (port>=1024 && port<=65535) { if (localPort!=0 && localPort!=port) ambiguousPort=true; else localPort=port; } } } catch (NumberFormatException ignored) {} }
    /**
     * Returns 0 when not pinned, when ports conflict, or when no host port was seen.
     */
    int localBoundPort() { return pinned && !ambiguousPort ? localPort : 0; }
    String route() { return route; }
    /**
     * Splitting with -1 keeps empty parts, so "1.2.3." fails. Each part needs one to three digits
     * and a value of at most 255.
     */
    private static int[] ipv4(String address) { String[] parts=address.split("\\.",-1); if (parts.length!=4) return null; int[] out=new int[4]; for(int i=0;i<4;i++){ try{ if(!parts[i].matches("[0-9]{1,3}")) return null; out[i]=Integer.parseInt(parts[i]); }catch(NumberFormatException ignored){return null;} if(out[i]>255) return null; } return out; }
    /**
     * Excludes 0/8, 10/8, 127/8, 224 and above, 100.64/10, 169.254/16, 172.16/12, 192.168/16,
     * 192.0.0/24, 192.0.2/24, 192.88.99/24, 198.18/15, 198.51.100/24 and 203.0.113/24.
     */
    private static boolean global(int[] b) { return b[0]!=0 && b[0]!=10 && b[0]!=127 && b[0]<224 && !(b[0]==100&&b[1]>=64&&b[1]<=127) && !(b[0]==169&&b[1]==254) && !(b[0]==172&&b[1]>=16&&b[1]<=31) && !(b[0]==192&&(b[1]==168||b[1]==0&&(b[2]==0||b[2]==2)||b[1]==88&&b[2]==99)) && !(b[0]==198&&(b[1]==18||b[1]==19||b[1]==51&&b[2]==100)) && !(b[0]==203&&b[1]==0&&b[2]==113); }

    void send(byte[] bytes, Done done) {
        if (ended || !opened) { done.done(new IOException("Direct peer closed")); return; }
        // Going over the 1 MiB cap fails this write and also ends the whole peer.
        if (bytes.length > 1_048_576-queued) { done.done(new IOException("Direct queue full")); fail("Direct queue full"); return; }
        if (bytes.length == 0) { done.done(null); return; }
        // The buffer is cloned, so changes the caller makes after send are not transmitted.
        queued += bytes.length; output.addLast(new Write(bytes.clone(), done)); pump();
    }
    private void pump() {
        if (ended || !opened) return;
        // Sends up to 16 chunks of 16 KiB, stopping early when the native buffer reaches 256 KiB
        // or a send is refused.
        for (int work=16; !output.isEmpty() && work-->0; ) {
            int buffered=nativePeer.bufferedAmount();
            if (buffered<0) { fail("Direct send failed"); return; }
            if (buffered>=262_144) break;
            Write current=output.peekFirst();
            int count=Math.min(16_384,current.bytes.length-current.offset);
            if (!nativePeer.send(Arrays.copyOfRange(current.bytes,current.offset,current.offset+count))) break;
            // A done callback may close the peer, so the loop stops at once when ended is set.
            current.offset+=count; queued-=count; if (current.offset==current.bytes.length) { output.removeFirst(); current.done.done(null); if(ended) return; }
        }
        // pumpScheduled keeps at most one retry pending; the retry runs 10 ms later.
        if (!output.isEmpty() && !pumpScheduled) { pumpScheduled=true; owner.schedule(() -> { pumpScheduled=false; pump(); }, 10, TimeUnit.MILLISECONDS); }
    }
    void emitStats() { if(!ended) nativePeer.emitStats(); }
    private void add(Map<String, String> message) throws IOException {
        // The candidate goes to native first; any guesses it triggers are added later, 200 ms
        // apart, counting on from earlier batches.
        if (!nativePeer.addRemoteCandidate(message.get("candidate"), message.get("mid"))) throw new IOException("Rejected candidate");
        for (Map<String, String> extra : expansion.observe(message.get("candidate"), message.get("mid"))) {
            final int delay = ++expansion.scheduled;
            owner.schedule(new Runnable() { @Override public void run() {
                // Guesses are skipped once the peer has ended or opened, and their native results
                // are ignored.
                if (!ended && !opened) nativePeer.addRemoteCandidate(extra.get("candidate"), extra.get("mid"));
            } }, delay * 200L, TimeUnit.MILLISECONDS);
        }
    }
    /**
     * close runs before the callback, so a reentrant call from closed sees ended already set.
     */
    private void fail(String message) { if(ended) return; close(); events.closed(new IOException(message)); }
    /**
     * Pending writes are completed with an error, and events.closed is not raised here.
     */
    @Override public void close() { if(ended) return; ended=true; nativePeer.close(); waiting.clear(); while(!output.isEmpty()) output.removeFirst().done.done(new IOException("Direct peer closed")); queued=0; }
    /**
     * offset counts the bytes of this write already handed to the native channel.
     */
    private static final class Write { byte[] bytes; final Done done; int offset; Write(byte[] bytes, Done done){this.bytes=bytes; this.done=done;} }
}
