/*
 * Frames records on a byte stream as a 4-byte constant, a kind byte, an 8-byte sequence, a 4-byte
 * payload length, then the payload. DATA payloads may hold 0 to 16384 bytes, while FENCE and
 * RESUME carry exactly 32. Parser rebuilds frames from chunks of any size and stops working for
 * good after its first error. SendSequence gives each DATA record the next number, and markers
 * reuse the current number without advancing it. ReceiveSequence applies the same rule to check
 * incoming records.
 */
package com.calvanex.display;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

final class RelayUpgradeWire {
    static final int DATA = 1, FENCE = 2, RESUME = 3;
    static final int MAX_PAYLOAD = 16384, MAX_FEED = 1_048_576;
    /**
     * The header is 4+1+8+4 = 17 bytes.
     */
    static final int HEADER = Integer.BYTES + Byte.BYTES + Long.BYTES + Integer.BYTES;

    static final class Record {
        final int kind; final long sequence; final byte[]payload;
        Record(int kind,long sequence,byte[]payload){this.kind=kind;this.sequence=sequence;this.payload=payload;}
    }

    static IOException invalid(){return new IOException("Invalid upgrade frame");}
    /**
     * && binds tighter than ||, so a non-DATA record throws when its kind is neither FENCE nor
     * RESUME or when its size is not 32.
     */
    static void validate(int kind,int size) throws IOException{
        if(kind==DATA){if(size<0||size>MAX_PAYLOAD)throw invalid();}
        // fence and resume markers carry a 32-byte session value
        else if(kind!=FENCE&&kind!=RESUME||size!=32)throw invalid();
    }
    static byte[] encode(Record r)throws IOException{
        validate(r.kind,r.payload.length);ByteArrayOutputStream b=new ByteArrayOutputStream();DataOutputStream o=new DataOutputStream(b);
        o.writeInt(1329878321);o.writeByte(r.kind);o.writeLong(r.sequence);o.writeInt(r.payload.length);o.write(r.payload);return b.toByteArray();
    }
    static final class Parser{
        /**
         * The buffer holds the largest legal frame, 17+16384 bytes, and validate keeps need within
         * that.
         */
        private final byte[]bytes=new byte[HEADER+MAX_PAYLOAD];
        private int have=0,need=HEADER;private boolean jammed;
        List<Record> append(byte[]input)throws IOException{
            if(jammed)throw invalid();
            try{
                if(input.length>MAX_FEED)throw invalid();
                List<Record>out=new ArrayList<>();
                for(int offset=0;offset<input.length;){
                    // Copying at most need-have bytes splits a chunk at frame boundaries, and the
                    // loop goes on with the bytes that are left.
                    int take=Math.min(need-have,input.length-offset);
                    System.arraycopy(input,offset,bytes,have,take);have+=take;offset+=take;
                    // The header is checked once, when it fills, and need then grows to the full
                    // frame. A zero-length DATA frame completes in the same pass.
                    if(need==HEADER&&have==HEADER){
                        DataInputStream in=new DataInputStream(new ByteArrayInputStream(bytes,0,HEADER));
                        if(in.readInt()!=1329878321)throw invalid();
                        int kind=in.readUnsignedByte();in.readLong();int size=in.readInt();validate(kind,size);need=HEADER+size;
                    }
                    if(have==need){
                        DataInputStream in=new DataInputStream(new ByteArrayInputStream(bytes,0,need));
                        in.readInt();int kind=in.readUnsignedByte();long sequence=in.readLong();int size=in.readInt();byte[]payload=new byte[size];in.readFully(payload);
                        out.add(new Record(kind,sequence,payload));have=0;need=HEADER;
                    }
                }
                return out;
            }catch(IOException e){jammed=true;have=0;throw e;}
        }
        /**
         * Bytes left over from a partial frame at end of stream count as an error.
         */
        void finish()throws IOException{if(jammed||have!=0){jammed=true;throw invalid();}}
    }
    static final class SendSequence{
        long next;
        SendSequence(){}SendSequence(long start){next=start;}
        /**
         * A counter equal to -1 refuses DATA. For example, a next of 0 stamps 0 and moves to 1.
         */
        byte[]data(byte[]payload)throws IOException{validate(DATA,payload.length);if(next==-1L)throw invalid();return encode(new Record(DATA,next++,payload));}
        byte[]marker(int kind,byte[]session)throws IOException{return encode(new Record(kind,next,session));}
    }
    static final class ReceiveSequence{
        long expected;
        ReceiveSequence(){}ReceiveSequence(long start){expected=start;}
        /**
         * With expected 5, DATA 5 moves it to 6, and a FENCE after that must carry 6 and leaves it
         * at 6.
         */
        void accept(Record r)throws IOException{validate(r.kind,r.payload.length);if(r.sequence!=expected)throw invalid();if(r.kind==DATA){if(expected==-1L)throw invalid();expected++;}}
    }
}
