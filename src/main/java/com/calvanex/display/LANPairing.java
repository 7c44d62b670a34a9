/*
 * Parses and checks LAN pairing invitations carried in a QR payload. It also provides the shared
 * checks and crypto that the verifier uses: strict UUID and fixed-length base64 parsing,
 * HMAC-SHA256 proofs over a newline-joined transcript, random nonces, and two time windows. qr
 * strips the prefix, requires canonical unpadded URL-safe base64 and well-formed UTF-8, parses a
 * flat JSON object, then runs validate and validateInvitationTime. A QRException from the time
 * check keeps its reason, while every other failure becomes INVALID_FORMAT, so qrErrorMessage can
 * pick a message. An invitation may expire at most five minutes after now, and a used credential
 * stays live for seven days after its last successful use.
 */
package com.calvanex.display;

import android.util.Base64;

import java.nio.ByteBuffer;
import java.nio.charset.CharsetDecoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONObject;

final class LANPairing {

    /**
     * Five minutes is 300,000 ms; an expiry further ahead than this is reported as CLOCK_AHEAD
     * rather than accepted.
     */
    static final long INVITE = 5 * 60 * 1_000L;
    /**
     * Seven days is 604,800,000 ms, counted by live from the last successful use.
     */
    static final long LEASE = 7L * 24 * 60 * 60 * 1_000L;

    enum QRReason { EXPIRED, CLOCK_AHEAD, INVALID_FORMAT }
    static final class QRException extends Exception {
        final QRReason reason;

        QRException(QRReason reason) {
            super(reason.name());
            this.reason = reason;
        }
    }

    /**
     * EXPIRED is tested first, so an expiry equal to now is EXPIRED. Example: now 1,000,000 and
     * expires 1,400,000 differ by 400,000 > INVITE, giving CLOCK_AHEAD.
     */
    static void validateInvitationTime(long expires, long now) throws QRException {
        if (expires <= now) throw new QRException(QRReason.EXPIRED);
        if (!invitation(expires, now)) throw new QRException(QRReason.CLOCK_AHEAD);
    }

    /**
     * INVALID_FORMAT and any exception that is not a QRException both fall through to the generic
     * format or version message.
     */
    static String qrErrorMessage(Exception error) {
        if (error instanceof QRException) {
            QRReason reason = ((QRException) error).reason;
            if (reason == QRReason.EXPIRED) {
                return "配对二维码已过期，请在电脑助手刷新二维码后重新扫描。";
            }
            if (reason == QRReason.CLOCK_AHEAD) {
                return "手机与电脑的时间可能不一致，请将两端设为自动日期和时间，再刷新电脑二维码重新扫描。";
            }
        }
        return "配对二维码格式或版本不兼容，请更新手机与电脑助手至兼容版本，再刷新二维码重新扫描。";
    }

    static Exception failure() {
        return new Exception("请更新电脑助手，并扫描电脑的局域网配对二维码");
    }

    /**
     * Only lowercase hex in 8-4-4-4-12 groups passes; uppercase, braces, null or a non-String
     * value all throw.
     */
    static String uuid(Object value) throws Exception {
        if (value instanceof String) {
            String text = (String) value;
            if (text.matches(
                    "[0-9a-f]{8}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{12}")) {
                return text;
            }
        }
        throw failure();
    }

    static String b64(byte[] bytes) {
        return Base64.encodeToString(bytes, Base64.NO_WRAP);
    }

    // Decodes a canonical base64 string of exactly the given length.
    static byte[] bytes(Object value, int count) throws Exception {
        if (!(value instanceof String)) throw failure();
        byte[] decoded;
        try {
            decoded = Base64.decode((String) value, Base64.NO_WRAP);
        } catch (Exception e) {
            throw failure();
        }
        // Re-encoding and comparing accepts only the one canonical text for the bytes, so any
        // variant that decodes to the same bytes is refused; 32 bytes must appear as exactly 44
        // characters.
        if (decoded.length != count || !b64(decoded).equals(value)) {
            throw failure();
        }
        return decoded;
    }

    /**
     * A lastSuccessfulUse of 0 means the credential was never used, so the short invitation window
     * applies instead of the lease.
     */
    static boolean successfulAllowed(long lastSuccessfulUseMs, long expiresMs, long nowMs) {
        return lastSuccessfulUseMs == 0 ? invitation(expiresMs, nowMs) : live(lastSuccessfulUseMs, nowMs);
    }

    static JSONObject qr(String payload, long nowMs) throws Exception {
        try {
            // The 4096-character cap bounds the work done before any decoding.
            if (payload == null || payload.length() > 4096
                    || !payload.startsWith("XHLAN1.")) {
                throw failure();
            }
            // 7 is the length of the "XHLAN1." prefix.
            String encoded = payload.substring(7);
            // This check runs before decoding so that '=', '+', '/' and whitespace are refused
            // outright.
            if (!encoded.matches("[A-Za-z0-9_-]+")) throw failure();
            byte[] bytes = Base64.decode(
                    encoded, Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP);
            if (!Base64.encodeToString(bytes, Base64.URL_SAFE
                    | Base64.NO_PADDING | Base64.NO_WRAP).equals(encoded)) {
                throw failure();
            }
            // A decoder from newDecoder reports malformed UTF-8 instead of replacing it, so bad
            // bytes throw and end as INVALID_FORMAT.
            CharsetDecoder decoder = StandardCharsets.UTF_8.newDecoder();
            JSONObject invitation = RelayInvitation.strictFlatObject(
                    decoder.decode(ByteBuffer.wrap(bytes)).toString(), 4096);
            // validate runs first so validateInvitationTime only ever sees an integral expires
            // value.
            validate(invitation);
            validateInvitationTime(invitation.getLong("expires"), nowMs);
            return invitation;
        } catch (QRException e) {
            throw e;
        } catch (Exception e) {
            throw new QRException(QRReason.INVALID_FORMAT);
        }
    }

    static void validate(JSONObject invitation) throws Exception {
        // v must be the Integer 1; a 1.0 double or a "1" string fails.
        if (!(invitation.opt("v") instanceof Integer) || invitation.getInt("v") != 1) {
            throw failure();
        }
        uuid(invitation.opt("host"));
        uuid(invitation.opt("token"));
        // The decoded key is discarded here; only its 32-byte length and canonical form are
        // checked.
        bytes(invitation.opt("key"), 32);
        String name = invitation.getString("name");
        String os = invitation.getString("os");
        // The 60 limit counts UTF-16 chars, and an all-whitespace name is refused.
        if (name.trim().isEmpty() || name.length() > 60
                || (!os.equals("macos") && !os.equals("windows"))) {
            throw failure();
        }
        for (char character : name.toCharArray()) {
            if (Character.isISOControl(character)) throw failure();
        }
        // "expires" must be an integral number.
        if (!(invitation.opt("expires") instanceof Number)
                || invitation.getLong("expires")
                != ((Number) invitation.opt("expires")).doubleValue()) {
            // Example: 12.5 gives getLong 12, and 12 != 12.5, so a fractional expiry throws.
            throw failure();
        }
    }

    static byte[] transcript(
            String role, String hostId, String receiverId, String nonce,
            String clientNonce, String token) {
        // role leads the transcript, so a receiver proof and a host proof over the same fields
        // differ and one cannot stand in for the other.
        return ("AcmeApps.LANPairing.v1\n" + role + "\n" + hostId + "\n"
                + receiverId + "\n" + nonce + "\n" + clientNonce + "\n" + token)
                .getBytes(StandardCharsets.UTF_8);
    }

    static String proof(
            byte[] key, String role, String hostId, String receiverId,
            String nonce, String clientNonce, String token) throws Exception {
        // The result is the base64 of a 32-byte tag, which the verifier decodes back with
        // bytes(..., 32).
        Mac hmac = Mac.getInstance("HmacSHA256");
        hmac.init(new SecretKeySpec(key, "HmacSHA256"));
        return b64(hmac.doFinal(transcript(
                role, hostId, receiverId, nonce, clientNonce, token)));
    }

    /**
     * 32 random bytes encode to a 44-character base64 nonce.
     */
    static String random() {
        byte[] bytes = new byte[32];
        new SecureRandom().nextBytes(bytes);
        return b64(bytes);
    }

    static boolean invitation(long expiresMs, long nowMs) {
        // An expiry exactly INVITE ahead still passes; one already reached fails.
        return expiresMs > nowMs && expiresMs - nowMs <= INVITE;
    }

    static boolean live(long lastSuccessfulUseMs, long nowMs) {
        // A zero use time, a clock now earlier than the last use, or an age of LEASE or more all
        // fail.
        return lastSuccessfulUseMs > 0 && nowMs >= lastSuccessfulUseMs
                && nowMs - lastSuccessfulUseMs < LEASE;
    }

}
