/*
 * Moves an application byte stream from a relay connection to a direct candidate connection
 * without losing or reordering data, negotiating each step with the peer through keyed control
 * messages. A peer upgradeStart creates a candidate, and ready, prepare, a relay fence exchange,
 * commit and a commit acknowledgement move the phase from PROBING through FENCING and COMMIT_SENT
 * to PROMOTED. From then on both directions use the candidate. Outgoing writes are framed into
 * records and held while the relay is fenced, then flushed to whichever transport is current.
 * Timers, transport callbacks and inbound handlers all share the phase, attempt and revision
 * fields and compare them to ignore stale work, and any protocol violation or transport failure
 * stops the session and reports it once to the sink.
 */
package com.calvanex.display;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * STOPPED is terminal: stop is idempotent, and every entry point except reusableBoundPort returns
 * early or fails its completion once stopped.
 */
final class P2PRelayUpgradeSession {
    /**
     * A null failure means the operation succeeded.
     */
    interface Completion { void done(IOException failure); }
    interface Sender { void send(byte[] bytes, Completion completion); }
    interface Control { void send(Map<String,String> value, Completion completion); }
    /**
     * fail is reached only through the session's fail method, which stops first, so it is called
     * at most once.
     */
    interface Sink { void data(byte[] payload); void confirmed(); void promoted(String route); void diagnostic(String value); void fail(IOException failure); }
    interface Events { void ready(); void data(byte[] value); void closed(IOException failure); }
    interface Candidate { void setEvents(Events events); void start(); void sendPlainData(byte[] bytes, Completion completion); int localBoundPort(); boolean isClosed(); String selectedRoute(); void close(); }
    interface CandidateFactory { Candidate create(byte[] attempt) throws Exception; }
    /**
     * Normal order is IDLE, PROBING, FENCING, COMMIT_SENT, PROMOTED; an abort returns to IDLE, and
     * STOPPED can follow any phase.
     */
    private enum Phase { IDLE, PROBING, FENCING, COMMIT_SENT, PROMOTED, STOPPED }
    /**
     * cost is the amount added to budget for this write, and it is subtracted exactly once when
     * the write completes, fails or is discarded by stop.
     */
    private static final class Write {
        final byte[] bytes; final int cost; final Completion done;
        Write(byte[] bytes, int cost, Completion done){this.bytes=bytes;this.cost=cost;this.done=done;}
    }

    private final ScheduledExecutorService owner;
    private final CandidateFactory factory;
    private final Sender relay;
    private final Control control;
    private final Sink sink;
    private Phase phase = Phase.IDLE;
    /**
     * Local permission; peerAllowed is updated from the peer's upgradeAvailability messages.
     */
    private boolean allowed = true;
    private boolean peerAllowed = true;
    /**
     * Cleared after a control send fails, after which send drops every further control message.
     */
    private boolean signalAvailable = true;
    private boolean localReady = false;
    private boolean localFenceSent = false;
    private boolean peerFenceSeen = false;
    private boolean localDrained = false;
    /**
     * While true, application writes are queued in writes instead of sent; set when fencing starts
     * and cleared by abort or after promotion has sent its direct marker.
     */
    private boolean frozen = false;
    /**
     * Limits each attempt to one abort request and one abort timeout.
     */
    private boolean abortRequested = false;
    private boolean directConfirmed = false;
    /**
     * Counts started probes; upgradeStart is rejected once two have begun, and abort does not
     * reset it.
     */
    private int attempts = 0;
    private int controlCount = 0;
    private long window = System.nanoTime();
    /**
     * Total cost of accepted writes not yet finished, capped at 1,000,000. The chunk count is the
     * payload length divided by MAX_PAYLOAD, rounded up, so a write of exactly two MAX_PAYLOAD is
     * charged two headers and one byte more is charged three.
     */
    private int budget = 0;
    private int earlySize = 0;
    /**
     * Incremented by begin, abort, signalFailed and stop, so work scheduled through later sees the
     * change and does nothing.
     */
    private long revision = 0;
    /**
     * The current 32-byte attempt id, or null while idle.
     */
    private byte[] attempt;
    private Candidate child;
    /**
     * Up to four ended attempt ids; control messages and relay records naming them are ignored.
     */
    private final List<byte[]> retired = new ArrayList<byte[]>();
    private final List<byte[]> early = new ArrayList<byte[]>();
    private final List<Write> writes = new ArrayList<Write>();
    private RelayUpgradeWire.Parser relayParser = new RelayUpgradeWire.Parser();
    /**
     * Replaced for each attempt so leftover bytes from an earlier candidate cannot join a new
     * record.
     */
    private RelayUpgradeWire.Parser directParser = new RelayUpgradeWire.Parser();
    private final RelayUpgradeWire.SendSequence sent = new RelayUpgradeWire.SendSequence();
    /**
     * One instance checks records from both the relay and direct parsers, so its state spans the
     * switch of transport.
     */
    private final RelayUpgradeWire.ReceiveSequence received = new RelayUpgradeWire.ReceiveSequence();

    P2PRelayUpgradeSession(ScheduledExecutorService owner, CandidateFactory factory, Sender relay, Control control, Sink sink) {
        this.owner = owner; this.factory = factory; this.relay = relay; this.control = control; this.sink = sink;
    }
    private static IOException closed(){return new IOException("Upgrade transport closed");}
    private static IOException invalid(){return RelayUpgradeWire.invalid();}
    /**
     * Null on either side compares unequal, so a null attempt matches nothing.
     */
    private static boolean eq(byte[] left,byte[] right){return left!=null&&right!=null&&Arrays.equals(left,right);}
    private boolean retired(byte[] value){for(byte[] stored:retired){if(eq(stored,value))return true;}return false;}
    /**
     * Stores a copy, skips duplicates and drops the oldest beyond four: after A, B, C, D and E are
     * remembered, A is no longer ignored.
     */
    private void remember(byte[] value){if(!retired(value)){retired.add(value.clone());if(retired.size()>4)retired.remove(0);}}

    private Map<String,String> message(String kind, byte[] attempt){Map<String,String> out=new HashMap<String,String>();out.put("kind",kind);out.put("attempt",P2PProtocol.b64(attempt));return out;}
    /**
     * Drops the message when the control channel has failed or the session is stopped or promoted;
     * a failed send calls signalFailed, which either retires the attempt or fails the session.
     */
    private void send(Map<String,String> value){if(!signalAvailable||phase==Phase.STOPPED||phase==Phase.PROMOTED)return;control.send(value,new Completion(){public void done(IOException failure){if(failure!=null)signalFailed();}});}
    /**
     * Stops before notifying, so a reentrant failure from inside the sink finds STOPPED and is
     * ignored.
     */
    private void fail(IOException failure){if(phase!=Phase.STOPPED){stop();sink.fail(failure);}}

    /**
     * Only announces permission; a probe begins only when the peer sends upgradeStart.
     */
    void start(){Map<String,String> value=new HashMap<String,String>();value.put("kind","upgradeAvailability");value.put("enabled",allowed?"1":"0");send(value);} 
    /**
     * Disabling also requests an abort, which fails the whole session if the commit has already
     * been acknowledged.
     */
    void setAllowed(boolean value){if(phase==Phase.STOPPED||phase==Phase.PROMOTED||allowed==value)return;allowed=value;Map<String,String> out=new HashMap<String,String>();out.put("kind","upgradeAvailability");out.put("enabled",value?"1":"0");send(out);if(!value)requestAbort();}
    /**
     * The work runs on the owner executor only if revision, attempt and phase are unchanged.
     * Example: an abort moves revision from 3 to 4, so a probe timer that captured 3 is skipped.
     */
    private void later(long seconds,final byte[] expected,final long expectedRevision,final Runnable work){owner.schedule(new Runnable(){public void run(){if(revision==expectedRevision&&eq(attempt,expected)&&phase!=Phase.STOPPED)work.run();}},seconds,TimeUnit.SECONDS);}

    private void begin(final byte[] id){
        // Resets every per-attempt flag and the early buffer before the candidate exists, so its
        // events start from a clean state.
        attempts++;revision++;attempt=id.clone();phase=Phase.PROBING;localReady=false;localFenceSent=false;peerFenceSeen=false;localDrained=false;abortRequested=false;directConfirmed=false;early.clear();earlySize=0;directParser=new RelayUpgradeWire.Parser();sink.diagnostic("upgrade probe started");
        try{
            // child and rev are set before events are attached, so the current check below accepts
            // this candidate's first event.
            final Candidate c=factory.create(id.clone());child=c;final long rev=revision;
            c.setEvents(new Events(){
                private boolean current(){return child==c&&revision==rev&&eq(attempt,id)&&phase!=Phase.STOPPED;}
                // A route of relay or unselected, a closed candidate or a withdrawn permission on
                // either side turns readiness into an abort request.
                public void ready(){if(!current()||phase!=Phase.PROBING)return;String route=c.selectedRoute();if(!allowed||!peerAllowed||c.isClosed()||route==null||route.equals("relay")||route.equals("unselected")){requestAbort();return;}localReady=true;sink.diagnostic("upgrade probe ready");send(message("upgradeReady",id));}
                // direct data arriving before promotion is buffered, up to 1 MiB
                public void data(byte[] value){if(!current())return;if(phase==Phase.PROMOTED)receiveDirect(value);else if(phase==Phase.COMMIT_SENT){if(value.length>1048576-earlySize){fail(invalid());return;}earlySize+=value.length;early.add(value.clone());}else requestAbort();}
                // After the commit the relay is fenced, so losing the candidate fails the session;
                // before that it only aborts the attempt.
                public void closed(IOException failure){if(!current())return;if(phase==Phase.PROMOTED||phase==Phase.COMMIT_SENT)fail(failure==null?P2PRelayUpgradeSession.closed():failure);else requestAbort();}
            });
            // The attempt must reach PROMOTED within 50 seconds; a factory failure also ends in an
            // abort request for the already recorded attempt.
            c.start();later(50,id,rev,new Runnable(){public void run(){if(phase!=Phase.PROMOTED)requestAbort();}});
        }catch(Exception failure){requestAbort();}
    }

    /**
     * Allows 128 control messages per fixed 60-second window, so the 129th in one window throws.
     * Apart from availability, each message must carry a base64 attempt id of 32 bytes; retired
     * ids are ignored, and every other kind must name the current attempt. Violations are thrown
     * to the caller rather than passed to fail.
     */
    void consumeControl(Map<String,String>value)throws IOException{if(phase==Phase.STOPPED||phase==Phase.PROMOTED)return;long now=System.nanoTime();if(now-window>=TimeUnit.SECONDS.toNanos(60)){window=now;controlCount=0;}if(++controlCount>128)throw invalid();String kind=value.get("kind");if(kind==null)throw invalid();if("upgradeAvailability".equals(kind)){String enabled=value.get("enabled");if((!"0".equals(enabled)&&!"1".equals(enabled)))throw invalid();peerAllowed="1".equals(enabled);if(!peerAllowed)requestAbort();return;}byte[] id;try{id=P2PProtocol.fromB64(value.get("attempt"));}catch(Exception bad){throw invalid();}if(id==null||id.length!=32)throw invalid();if(retired(id))return;if("upgradeStart".equals(kind)){if(phase!=Phase.IDLE||attempts>=2)throw invalid();if(allowed&&peerAllowed)begin(id);else{remember(id);send(message("upgradeAbortRequest",id));}return;}if(!eq(attempt,id))throw invalid();switch(kind){
 case "upgradeReady":if(phase!=Phase.PROBING)throw invalid();break;
 // A prepare that arrives before local readiness or without permission on both sides aborts the
 // attempt rather than failing the session.
 case "upgradePrepare":if(phase!=Phase.PROBING||!localReady||!allowed||!peerAllowed){requestAbort();return;}startFence(id);break;
 // The acknowledgement goes straight to control, bypassing the signalAvailable check, and its
 // failure fails the session; promotion waits until it has been sent.
 case "upgradeCommit":if(phase!=Phase.FENCING||!localDrained||child==null)throw invalid();if(allowed&&peerAllowed){phase=Phase.COMMIT_SENT;control.send(message("upgradeCommitAck",id),new Completion(){public void done(IOException failure){if(!eq(attempt,id)||phase!=Phase.COMMIT_SENT)return;if(failure!=null)fail(failure);else promote(id);}});}else fail(closed());break;
 // Once the commit is acknowledged, an abort is a violation.
 case "upgradeAbort":if(phase==Phase.COMMIT_SENT)throw invalid();abort(id);break;
 default:throw invalid();
 }}

    /**
     * Writes are frozen before the relay fence marker is sent, so no application data follows it
     * on the relay. The 5-second timer aborts an attempt still fencing and fails one stuck in
     * COMMIT_SENT.
     */
    private void startFence(final byte[] id){if(phase!=Phase.PROBING||!eq(attempt,id))return;phase=Phase.FENCING;frozen=true;sink.diagnostic("upgrade relay fence started");try{relay.send(sent.marker(RelayUpgradeWire.FENCE,id),new Completion(){public void done(IOException failure){if(!eq(attempt,id)||phase!=Phase.FENCING)return;if(failure!=null){fail(failure);return;}localFenceSent=true;drained(id);}});}catch(IOException failure){fail(failure);return;}later(5,id,revision,new Runnable(){public void run(){if(phase==Phase.COMMIT_SENT)fail(closed());else if(phase==Phase.FENCING)requestAbort();}});}
    /**
     * Needs both the local fence sent and the peer fence seen, and reports upgradeDrained only
     * once per attempt.
     */
    private void drained(byte[] id){if(phase!=Phase.FENCING||!localFenceSent||!peerFenceSeen||localDrained)return;localDrained=true;sink.diagnostic("upgrade relay drained");send(message("upgradeDrained",id));}
    /**
     * The abort timer fails the session unless the peer's abort arrives within 5 seconds; abort
     * bumps revision and cancels it.
     */
    private void requestAbort(){if(attempt==null||phase==Phase.STOPPED||phase==Phase.PROMOTED)return;if(phase==Phase.COMMIT_SENT){fail(closed());return;}if(abortRequested)return;abortRequested=true;final byte[] id=attempt;send(message("upgradeAbortRequest",id));later(5,id,revision,new Runnable(){public void run(){if(phase!=Phase.PROMOTED)fail(closed());}});}
    /**
     * Returns to IDLE on the relay, unfreezes and flushes queued writes onto the relay in their
     * original order.
     */
    private void abort(byte[] id){if(phase==Phase.COMMIT_SENT||phase==Phase.PROMOTED||phase==Phase.STOPPED||(attempt!=null&&!eq(attempt,id))){fail(invalid());return;}remember(id);revision++;Candidate old=child;child=null;attempt=null;phase=Phase.IDLE;if(old!=null)old.close();early.clear();earlySize=0;localFenceSent=false;peerFenceSeen=false;localDrained=false;frozen=false;sink.diagnostic("upgrade probe aborted; relay retained");flush();}
    /**
     * Once fencing, committed or the peer fence has been seen, the relay cannot resume, so the
     * session fails; otherwise the attempt is retired and the session stays on the relay without
     * further control messages.
     */
    void signalFailed(){if(phase==Phase.STOPPED||phase==Phase.PROMOTED)return;signalAvailable=false;if(phase==Phase.FENCING||phase==Phase.COMMIT_SENT||peerFenceSeen){fail(closed());return;}Candidate old=child;child=null;byte[] retiredAttempt=attempt;if(retiredAttempt!=null)remember(retiredAttempt);attempt=null;revision++;phase=Phase.IDLE;if(old!=null)old.close();sink.diagnostic("upgrade signal unavailable; relay retained");}

    // relay record kinds: 1 data, 2 fence, 3 abort
    void receiveRelay(byte[] value){
        // Relay bytes are still parsed after promotion so that data arriving there is detected as
        // a violation.
        if(phase==Phase.STOPPED)return;
        // The phase is rechecked for each record because sink callbacks or abort can stop the
        // session. An abort record that arrives while idle is remembered, so a later upgradeStart
        // with that id is ignored.
        try{for(RelayUpgradeWire.Record record:relayParser.append(value)){if(phase==Phase.STOPPED)return;received.accept(record);if(record.kind==RelayUpgradeWire.DATA){if(peerFenceSeen||phase==Phase.PROMOTED)throw invalid();sink.data(record.payload);}else if(record.kind==RelayUpgradeWire.FENCE){if(retired(record.payload))continue;if(!eq(attempt,record.payload)||peerFenceSeen||(phase!=Phase.PROBING&&phase!=Phase.FENCING))throw invalid();peerFenceSeen=true;drained(record.payload);}else if(record.kind==3){if(phase==Phase.COMMIT_SENT||phase==Phase.PROMOTED)throw invalid();if(retired(record.payload))continue;if(attempt==null)remember(record.payload);else if(eq(attempt,record.payload))abort(record.payload);else throw invalid();}else throw invalid();}}catch(IOException failure){fail(failure);}
    }

    private void promote(byte[] id){
        // Arriving here without the committed attempt and its candidate fails the session.
        if(phase!=Phase.COMMIT_SENT||!eq(attempt,id)||child==null){fail(closed());return;}
        // sink.promoted may stop the session reentrantly, hence the recheck.
        phase=Phase.PROMOTED;frozen=true;sink.diagnostic("upgrade direct promoted");sink.promoted(child.selectedRoute());if(phase!=Phase.PROMOTED)return;
        // The direct fence marker confirms the switch to the peer; only then are queued writes
        // flushed to the candidate and the buffered early data parsed in order. The peer's own
        // marker must follow within 5 seconds.
        try{child.sendPlainData(sent.marker(RelayUpgradeWire.FENCE,id),new Completion(){public void done(IOException failure){if(failure!=null)fail(failure);}});}catch(IOException failure){fail(failure);return;}if(phase!=Phase.PROMOTED)return;frozen=false;flush();List<byte[]> items=new ArrayList<byte[]>(early);early.clear();earlySize=0;for(byte[] item:items){if(phase!=Phase.PROMOTED)return;receiveDirect(item);}later(5,id,revision,new Runnable(){public void run(){if(phase==Phase.PROMOTED&&!directConfirmed)fail(closed());}});
    }
    // direct record kinds: 1 data, 2 confirmation marker
    private void receiveDirect(byte[] value){if(phase!=Phase.PROMOTED)return;try{for(RelayUpgradeWire.Record record:directParser.append(value)){if(phase!=Phase.PROMOTED)return;received.accept(record);if(record.kind==RelayUpgradeWire.DATA){if(!directConfirmed)throw invalid();sink.data(record.payload);}else if(record.kind==RelayUpgradeWire.FENCE){if(directConfirmed||!eq(record.payload,attempt))throw invalid();directConfirmed=true;sink.diagnostic("upgrade direct confirmed");sink.confirmed();}else throw invalid();}}catch(IOException failure){fail(failure);}}

    // cost counts 17 bytes of framing per 16384-byte chunk
    void sendApplication(byte[] value,final Completion completion){if(phase==Phase.STOPPED){completion.done(closed());return;}if(value.length==0){completion.done(null);return;}if(value.length>1000000){completion.done(invalid());fail(invalid());return;}int chunks=(value.length+RelayUpgradeWire.MAX_PAYLOAD-1)/RelayUpgradeWire.MAX_PAYLOAD;int cost=value.length+chunks*RelayUpgradeWire.HEADER;if(cost>1000000-budget){completion.done(invalid());fail(invalid());return;}budget+=cost;Write item=new Write(value.clone(),cost,completion);if(frozen)writes.add(item);else sendNow(item);}
    /**
     * The transport is chosen once per write, so every chunk takes the same path. The caller's
     * completion fires once, after every chunk has completed, with the first failure: if the
     * second of three chunks fails, the third completion reports that failure, releases budget and
     * fails the session.
     */
    private void sendNow(final Write item){if(phase==Phase.STOPPED){budget-=item.cost;item.done.done(closed());return;}try{List<byte[]> records=new ArrayList<byte[]>();for(int offset=0;offset<item.bytes.length;offset+=RelayUpgradeWire.MAX_PAYLOAD)records.add(sent.data(Arrays.copyOfRange(item.bytes,offset,Math.min(item.bytes.length,offset+RelayUpgradeWire.MAX_PAYLOAD))));final int[] remaining={records.size()};final IOException[] first={null};final boolean direct=phase==Phase.PROMOTED;for(byte[] record:records){Completion join=new Completion(){public void done(IOException failure){if(failure!=null&&first[0]==null)first[0]=failure;remaining[0]--;if(remaining[0]==0){budget-=item.cost;item.done.done(first[0]);if(first[0]!=null)fail(first[0]);}}};if(phase==Phase.STOPPED)join.done(closed());else if(direct&&child!=null)child.sendPlainData(record,join);else relay.send(record,join);}}catch(IOException failure){budget-=item.cost;item.done.done(failure);fail(failure);}}
    /**
     * Works on a copy and clears the queue first, keeping queued writes in order.
     */
    private void flush(){List<Write> items=new ArrayList<Write>(writes);writes.clear();for(Write item:items)sendNow(item);} 

    /**
     * The revision bump cancels pending timers; queued writes fail with closed and release their
     * budget, while writes already sent release it from their own completions.
     */
    void stop(){if(phase==Phase.STOPPED)return;phase=Phase.STOPPED;revision++;Candidate old=child;child=null;if(old!=null)old.close();List<Write> items=new ArrayList<Write>(writes);writes.clear();for(Write item:items){budget-=item.cost;item.done.done(closed());}early.clear();earlySize=0;}
    /** Returns the local bound port of the current candidate, or zero when there is none. */
    int reusableBoundPort(){Candidate localChild=child;return localChild==null?0:localChild.localBoundPort();}
}
