/*
 * Writes every entry at info level through the elog logger named after the caller, and, when a
 * signer is available, wraps the text in the signed form that AuditLogVerifier parses. All writes
 * go through one synchronized method, so the sequence counter, the lazily created key handler and
 * the shared Signature object are used by one thread at a time. Entries written before keys load
 * or while signing is off carry no marker, no sequence number and no signature.
 */
package com.taldezo.iam.log.audit;

import com.taldezo.iam.elog.api.EDefaultLogType;
import com.taldezo.iam.elog.api.ELogType;
import com.taldezo.iam.elog.api.ELoggerFactory;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.SignatureException;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Base64;
import java.util.HexFormat;
import java.util.Optional;

/**
 * Writes the audit log under the name of the calling class. With audit log signing on (see
 * {@link AuditLoggerKeyHandler}), every entry is written as
 * "MEDUSA Audit Log Message: text [tim=... seq=n uid=u crc=c sig=...]": the sequence number counts
 * the entries of this run, the unique id tells the runs apart, the CRC names the public key, and
 * the signature covers everything before " sig=".
 */
public final class AuditLogger {

    /**
     * RETAIN_CLASS_REFERENCE is required for getCallerClass, which otherwise throws
     * UnsupportedOperationException.
     */
    private static final StackWalker STACK = StackWalker.getInstance(StackWalker.Option.RETAIN_CLASS_REFERENCE);
    private static final DateTimeFormatter TIMESTAMP = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss,SSS");
    /**
     * Masking with Long.MAX_VALUE clears the sign bit, so the id is never negative and matches the
     * verifier's digits-only uid group.
     */
    private static final long UNIQUE_ID = new SecureRandom().nextLong() & Long.MAX_VALUE;

    private static AuditLoggerKeyHandler keyHandler;
    /**
     * Starts at 0 and is pre-incremented, so the first signed entry of a run has seq=1; unsigned
     * entries do not advance it.
     */
    private static long sequenceNumber;

    /**
     * The class that an entry is written for, by name.
     */
    public record CallerClass(String name) {
    }

    public static void log(String message) {
        // getCallerClass returns the class that called log, because log is the frame that calls
        // the walker.
        write(STACK.getCallerClass().getName(), EDefaultLogType.GENERIC_LOG_TYPE, message);
    }

    public static void log(ELogType type, String message) {
        write(STACK.getCallerClass().getName(), type, message);
    }

    public static void log(Class<?> caller, String message) {
        write(caller.getName(), EDefaultLogType.GENERIC_LOG_TYPE, message);
    }

    public static void log(Class<?> caller, ELogType type, String message) {
        write(caller.getName(), type, message);
    }

    public static void log(CallerClass caller, String message) {
        write(caller.name(), EDefaultLogType.GENERIC_LOG_TYPE, message);
    }

    /**
     * Returns an entry that names the SHA-256 hash of the resource, to record which file was in use.
     */
    public static String hashResource(InputStream in, String resourceName) throws IOException {
        try {
            // Reads the whole stream into memory and leaves closing it to the caller.
            byte[] hash = MessageDigest.getInstance("SHA-256").digest(in.readAllBytes());
            return "SHA-256 hash of " + resourceName + ": " + HexFormat.of().formatHex(hash);
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Holding the lock across signing and writing keeps entries in the log in the order their
     * sequence numbers were handed out.
     */
    private static synchronized void write(String caller, ELogType type, String message) {
        ELoggerFactory.getLogger(caller).info(type, sign(message));
    }

    private static String sign(String message) {
        // The handler is built on the first write and never rebuilt; if its keys fail to load,
        // every later entry of this run stays unsigned.
        if (keyHandler == null) {
            keyHandler = new AuditLoggerKeyHandler();
        }
        Optional<Signature> signer = keyHandler.getSigner();
        if (signer.isEmpty()) {
            return message;
        }
        // For the third signed entry the text reads "...: message [tim=... seq=3 uid=<UNIQUE_ID>
        // crc=<public key CRC>", and everything up to here is what the signature covers.
        String signedText = AuditLogVerifier.MARKER + ": " + message + " [tim=" + TIMESTAMP.format(LocalDateTime.now())
                + " seq=" + ++sequenceNumber + " uid=" + UNIQUE_ID + " crc=" + keyHandler.getPublicKeyCrc();
        try {
            signer.get().update(signedText.getBytes(StandardCharsets.UTF_8));
            // The closing bracket matches the one opened before tim=, which the verifier's pattern
            // requires after the signature.
            return signedText + " sig=" + Base64.getEncoder().encodeToString(signer.get().sign()) + "]";
        } catch (SignatureException e) {
            throw new IllegalStateException("Could not sign audit log entry", e);
        }
    }

    private AuditLogger() {
        throw new AssertionError();
    }
}
