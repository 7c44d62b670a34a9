/*
 * Builds, parses and checks invitation tokens of the form "OD1." followed by unpadded URL-safe
 * Base64 of a JSON object holding exactly v, host, port and key. parse accepts only a canonical
 * encoding: both Base64 layers must re-encode to the same text, and the JSON goes through a strict
 * flat parser before field checks. Both parse and derived end in the private constructor, which
 * derives room as the lowercase hex SHA-256 of the 32-byte key. encodedCode writes the same token
 * shape back, and destroy hands the key array to NativeSodium.memzero.
 */
package com.calvanex.display;

import android.util.Base64;

import java.io.IOException;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONObject;

public final class RelayInvitation {
    public final String host;
    public final int port;
    final byte[] key;
    public final String room;

    /**
     * key must be assigned before room(), because room() hashes the key field.
     */
    private RelayInvitation(String h,int p,byte[] k){host=h;port=p;key=k;room=room();}

    public byte[] key(){return key.clone();}

    /**
     * Any failure, including the NullPointerException that validHost throws for a null host, is
     * rethrown as the same IOException. The key is cloned so the caller's array is not kept.
     */
    static RelayInvitation derived(String h,int p,byte[] k) throws IOException {
        try{
            if(p<1||p>65535||k==null||k.length!=32||!validHost(h))throw new IllegalArgumentException();
            return new RelayInvitation(h,p,k.clone());
        }catch(Exception e){throw new IOException("Invalid derived invitation");}
    }
    /**
     * c&255 stops sign extension, so byte -1 prints as "ff" rather than "ffffffff". Each byte adds
     * two hex digits.
     */
    public String room(){byte[] h=NativeSodium.sha256(key);StringBuilder b=new StringBuilder(64);for(byte c:h)b.append(String.format(Locale.ROOT,"%02x",c&255));return b.toString();}

    public static RelayInvitation parse(String token){
        try{
            if(token==null||token.length()>2048||!token.startsWith("OD1."))throw new IllegalArgumentException();
            String payloadText=token.substring(4);
            // The regex allows only the URL-safe alphabet with no '=' padding, so whitespace and
            // '+' or '/' are refused before decoding.
            if(payloadText.isEmpty()||!payloadText.matches("[A-Za-z0-9_-]+"))throw new IllegalArgumentException();
            byte[] payloadBytes=Base64.decode(payloadText,Base64.URL_SAFE|Base64.NO_WRAP|Base64.NO_PADDING);
            // Re-encoding must give back the exact input, which rejects texts whose unused
            // trailing bits are not zero and so decode to the same bytes as another text.
            if(!Base64.encodeToString(payloadBytes,Base64.URL_SAFE|Base64.NO_WRAP|Base64.NO_PADDING).equals(payloadText))throw new IllegalArgumentException();
            // A decoder from newDecoder reports malformed UTF-8 by throwing instead of inserting
            // replacement characters.
            String json=StandardCharsets.UTF_8.newDecoder().decode(ByteBuffer.wrap(payloadBytes)).toString();
            JSONObject o=strictFlatObject(json,2048);
            if(o.length()!=4||!o.has("v")||!o.has("host")||!o.has("port")||!o.has("key"))throw new IllegalArgumentException();
            // The flat parser returns Integer for whole numbers in int range, so a string port, a
            // Long port, or a version other than 1 all fail here.
            Object version=o.get("v");Object portValue=o.get("port");if(!(version instanceof Integer)||((Integer)version)!=1||!(portValue instanceof Integer))throw new IllegalArgumentException();int port=(Integer)portValue;if(port<1||port>65535)throw new IllegalArgumentException();
            if(!(o.get("host") instanceof String)||!(o.get("key") instanceof String))throw new IllegalArgumentException();
            String host=o.getString("host");
            // Forty-three Base64 characters plus one '=' is the only padded form of 32 bytes. The
            // check after decoding also makes sure the last character's unused bits are zero.
            String keyText=o.getString("key");if(!validHost(host)||!keyText.matches("[A-Za-z0-9+/]{43}=" ))throw new IllegalArgumentException();
            byte[] key=Base64.decode(keyText,Base64.NO_WRAP);if(key.length!=32||!Base64.encodeToString(key,Base64.NO_WRAP).equals(keyText))throw new IllegalArgumentException();
            return new RelayInvitation(host,port,key);
        }catch(Exception e){throw new IllegalArgumentException("Invalid remote invitation");}
    }

    private static boolean validHost(String host)throws Exception{
        if(host.isEmpty()||host.length()>253)return false;
        // Any host containing ':' must resolve through InetAddress to an Inet6Address.
        if(host.indexOf(':')>=0){if(!host.matches("[0-9a-fA-F:.]+"))return false;return InetAddress.getByName(host) instanceof Inet6Address;}
        if(host.matches("[0-9.]+")){String[]p=host.split("\\.",-1);if(p.length!=4)return false;for(String s:p)if(!s.matches("0|[1-9][0-9]{0,2}")||Integer.parseInt(s)>255)return false;return true;}
        for(String l:host.split("\\.",-1))if(!l.matches("[A-Za-z0-9](?:[A-Za-z0-9-]{0,61}[A-Za-z0-9])?"))return false;
        return true;
    }

    /**
     * The key is written as standard padded Base64, which matches the pattern parse expects. parse
     * does not depend on the order of the JSON keys.
     */
    public String encodedCode()throws Exception{JSONObject o=new JSONObject();o.put("v",1);o.put("host",host);o.put("port",port);o.put("key",Base64.encodeToString(key,Base64.NO_WRAP));return "OD1."+Base64.encodeToString(o.toString().getBytes(StandardCharsets.UTF_8),Base64.URL_SAFE|Base64.NO_WRAP|Base64.NO_PADDING);} 
    public void destroy(){NativeSodium.memzero(key);}
    /**
     * Host and key are left out of the text.
     */
    @Override public String toString(){return"RelayInvitation(redacted)";}

    /** Keep the token strict: one small object, no nesting, duplicates, comments, or lenient JSON. */
    public static JSONObject strictFlatObject(String json,int maxBytes){
        // The parser's LinkedHashMap is copied into a JSONObject only after all strictness checks
        // pass.
        return new JSONObject(new FlatParser(json,maxBytes).parse());
    }

    /**
     * A recursive-descent reader keeps a cursor i into s. Its values can only be strings, true,
     * false, null or integers, so objects, arrays, fractions and exponents as values are all
     * rejected.
     */
    private static final class FlatParser{
        private final String s; private int i;
        /**
         * The limit is compared against the string's char count.
         */
        FlatParser(String json,int maxBytes){if(json==null||maxBytes<0||json.length()>maxBytes)throw invalid();s=json;}
        private static IllegalArgumentException invalid(){return new IllegalArgumentException("Invalid flat JSON object");}
        private void ws(){while(i<s.length()){char c=s.charAt(i);if(c!=' '&&c!='\t'&&c!='\r'&&c!='\n')break;i++;}}
        private boolean take(char c){ws();if(i<s.length()&&s.charAt(i)==c){i++;return true;}return false;}
        private void require(char c){if(!take(c))throw invalid();}
        /**
         * "{}" is accepted. A repeated key throws, and anything other than whitespace after the
         * closing brace throws.
         */
        Map<String,Object> parse(){Map<String,Object>m=new LinkedHashMap<>();require('{');if(!take('}')){while(true){ws();String k=string();if(m.containsKey(k))throw invalid();require(':');m.put(k,value());if(take('}'))break;require(',');}}ws();if(i!=s.length())throw invalid();return m;}
        /**
         * Numbers stop after a lone leading 0, so "01" leaves '1' to fail at the next comma check.
         * Values that overflow long throw NumberFormatException, which becomes invalid.
         */
        private Object value(){ws();if(i>=s.length())throw invalid();char c=s.charAt(i);if(c=='"')return string();for(String w:new String[]{"true","false","null"})if(s.startsWith(w,i)){i+=w.length();return w.equals("null")?JSONObject.NULL:Boolean.valueOf(w);}int start=i;if(c=='-')i++;if(i>=s.length())throw invalid();char d=s.charAt(i);if(d=='0')i++;else if(d>='1'&&d<='9')while(++i<s.length()&&s.charAt(i)>='0'&&s.charAt(i)<='9');else throw invalid();try{long v=Long.parseLong(s.substring(start,i));return v>=Integer.MIN_VALUE&&v<=Integer.MAX_VALUE?(Object)(int)v:v;}catch(NumberFormatException e){throw invalid();}}
        private String string(){if(i>=s.length()||s.charAt(i++)!='"')throw invalid();StringBuilder b=new StringBuilder();while(i<s.length()){char c=s.charAt(i++);if(c=='"')return b.toString();if(c<0x20)throw invalid();if(c!='\\'){b.append(c);continue;}if(i>=s.length())throw invalid();c=s.charAt(i++);switch(c){case '"':case '\\':case '/':b.append(c);break;case 'b':b.append('\b');break;case 'f':b.append('\f');break;case 'n':b.append('\n');break;case 'r':b.append('\r');break;case 't':b.append('\t');break;case 'u':int h=0;for(int k=0;k<4;k++){if(i>=s.length())throw invalid();int x=s.charAt(i++),d;if(x>='0'&&x<='9')d=x-'0';else if(x>='a'&&x<='f')d=x-'a'+10;else if(x>='A'&&x<='F')d=x-'A'+10;else d=-1;if(d<0)throw invalid();h=h<<4|d;}b.append((char)h);break;default:throw invalid();}}throw invalid();}
    }
}
