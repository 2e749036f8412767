/*
 * Parses each signed audit line with a regular expression, then checks the key CRC, the RSA
 * signature over the text before " sig=", and the sequence number against the previous line, in
 * that order; the first check that fails names the line's error. One VerifyStatus carries the last
 * seen unique id and sequence number from call to call, so lines must pass through one status in
 * file order, with a Signature already initialized for verifying with the public key.
 */
package com.taldezo.iam.log.audit;

import lombok.Getter;
import lombok.Setter;

import java.nio.charset.StandardCharsets;
import java.security.Signature;
import java.security.SignatureException;
import java.util.Base64;
import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Checks the lines that {@link AuditLogger} signed: the signature, the public key and the order of
 * the sequence numbers within one stream (one unique id).
 */
public final class AuditLogVerifier {

    static final String MARKER = "MEDUSA Audit Log Message";

    /**
     * Group 1 is the signed text up to " sig=", groups 2 to 4 are seq, uid and crc, and group 5 is
     * the Base64 signature; find() lets other text stand before the marker.
     */
    private static final Pattern SIGNED_LINE = Pattern.compile(
            "(" + MARKER + ".* \\[tim=.+? seq=(\\d+) uid=(\\d+) crc=(\\d+)) sig=([A-Za-z0-9+/=]+)]");

    /**
     * All four reasons are padded to the same length; they are the keys of errorStatistics, which
     * the TreeMap keeps in alphabetical order.
     */
    private static final String MODIFIED = "Modified Log Lines        ";
    private static final String PARSING_ERROR = "Parsing Error             ";
    private static final String WRONG_PUBLIC_KEY = "Wrong Public Key          ";
    private static final String WRONG_SEQUENCE = "Wrong Log Sequence        ";

    public static boolean isAuditLogLine(String line) {
        return line.contains(MARKER);
    }

    /**
     * Verifies one line and adds the outcome to the status. The signed time inside the line is what
     * the signature covers; the timestamp that the log framework wrote is not part of it.
     */
    public static void verifyLogLine(String line, String timestamp, Signature verifier, long publicKeyCrc, VerifyStatus status) {
        Matcher matcher = SIGNED_LINE.matcher(line);
        // An unparseable line leaves the last seen values unchanged, so if seq 5 fails to parse,
        // the following seq 6 is compared with 4 and counted as a wrong sequence.
        if (!matcher.find()) {
            status.addError(PARSING_ERROR);
            return;
        }
        long sequenceNumber = Long.parseLong(matcher.group(2));
        long uniqueId = Long.parseLong(matcher.group(3));
        // A new unique id starts a new stream, whose first line is not compared with the last one.
        boolean inSequence = uniqueId != status.getLastSeenUniqueId() || sequenceNumber == status.getLastSeenSequenceNumber() + 1;
        // Updated before the other checks, so a line that fails its key or signature check still
        // becomes the reference for the next line.
        status.setLastSeenUniqueId(uniqueId);
        status.setLastSeenSequenceNumber(sequenceNumber);
        // Each line lands in exactly one bucket: a wrong key hides a bad signature, and a bad
        // signature hides a gap in the sequence.
        if (Long.parseLong(matcher.group(4)) != publicKeyCrc) {
            status.addError(WRONG_PUBLIC_KEY);
        } else if (!isSignatureValid(matcher.group(1), matcher.group(5), verifier)) {
            status.addError(MODIFIED);
        } else if (!inSequence) {
            status.addError(WRONG_SEQUENCE);
        } else {
            status.verifiedLines++;
        }
    }

    private static boolean isSignatureValid(String signedText, String signature, Signature verifier) {
        try {
            // Signature.verify resets the object to its state after initVerify, so the same
            // verifier can serve line after line.
            verifier.update(signedText.getBytes(StandardCharsets.UTF_8));
            return verifier.verify(Base64.getDecoder().decode(signature));
        } catch (SignatureException | IllegalArgumentException e) {
            return false;
        }
    }

    private AuditLogVerifier() {
        throw new AssertionError();
    }

    /**
     * The outcome of the lines verified so far, with the error reasons counted by name.
     */
    @Getter
    public static final class VerifyStatus {
        @Setter
        private long lastSeenSequenceNumber;
        @Setter
        private long lastSeenUniqueId;
        /**
         * Incremented by the outer class directly, since it has no setter.
         */
        private int verifiedLines;
        private int linesWithErrors;
        private final Map<String, Integer> errorStatistics = new TreeMap<>();

        /**
         * Each reason's count starts at 1 and grows by one with each further line that has that
         * reason.
         */
        private void addError(String reason) {
            linesWithErrors++;
            errorStatistics.merge(reason, 1, Integer::sum);
        }
    }
}
