/*
 * Turns raw text log lines into Log records, merging consecutive lines that belong to one message.
 * parse splits each line on "|||" into fields according to the token count. It checks audit lines
 * against a key handler that is created lazily and shared by all instances, and turns "|" in
 * ordinary message text into line breaks. It then uses sequence numbers to decide whether a line
 * starts a new Log or extends the one being built. One builder stays open across iterations and is
 * built only when the next message starts or the input ends, so the order of the input lines
 * decides the grouping.
 */
package com.taldezo.iam.common.domain.service.logs;

import com.taldezo.iam.common.domain.model.logs.Log;
import com.taldezo.iam.common.domain.model.logs.LogSignatureVerification;
import com.taldezo.iam.elog.api.ELogger;
import com.taldezo.iam.elog.api.ELoggerFactory;
import com.taldezo.iam.log.audit.AuditLogVerifier;
import com.taldezo.iam.log.audit.AuditLoggerKeyHandler;
import com.google.common.base.Splitter;
import com.google.common.base.Strings;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.time.FastDateFormat;

@SuppressWarnings("squid:S4973")
public class ElogParser implements LogParser {
    private static final ELogger LOG = ELoggerFactory.getLogger(ElogParser.class);

    /**
     * The separator is quoted so its pipes are matched literally rather than as regex alternation.
     */
    private static final Pattern SEPARATOR = Pattern.compile(Pattern.quote("|||"));
    /**
     * Matches one "|" together with the whitespace around it, so "a | b" becomes "a<br/>b" before
     * the text is split into message lines.
     */
    private static final Pattern VERTICAL_LINES = Pattern.compile("\\s*\\|\\s*");
    /**
     * For "MEDUSA Audit Log Message login ok [tim=T1 seq=7]", group 1 is "login ok" and group 2 is
     * "T1"; find() is used, so the match need not start at the beginning of the text.
     */
    private static final Pattern MESSAGE_AND_TIMESTAMP = Pattern.compile("MEDUSA Audit Log Message.*? (.*?) \\[tim=(.*?) seq.*");

    /**
     * Created on first use by getKeyHandler and shared by every parser instance; parse also uses
     * it as the lock around verification.
     */
    private static AuditLoggerKeyHandler keyHandler;

    /**
     * toDate tries these in order and the first that parses wins.
     */
    private static final FastDateFormat[] DATE_FORMATS = {
            FastDateFormat.getInstance("yyyy-MM-dd HH:mm:ss,SSS"),
            FastDateFormat.getInstance("dd.MM.yyyy HH:mm:ss.SSS")};

    /**
     * Returned by toDate when the timestamp is empty or no format fits, so a built Log is given a
     * non-null timestamp.
     */
    private static final Date EPOCH = new Date(0L);

    @Override
    public List<Log> parse(List<String> unparsedLines) {
        if (unparsedLines.isEmpty()) {
            return Collections.emptyList();
        }

        /* The following variables are used to verify the sequence number and the signature of the audit messages
           across the lines of this call. */
        long auditLogLastSeenSequenceNumber = 0;
        long auditLogLastUniqueId = 0;

        List<Log> result = new ArrayList<>(unparsedLines.size());
        // Builder for the message being assembled; continuation lines add to it, and it is built
        // only when a new message begins or after the loop.
        Log.LogBuilder lastParsedLine = null;
        String lastParsedLineSequenceNumber = null;
        // Remembers whether the latest line was preformatted, so the final Log can be flagged
        // after the loop.
        boolean preformattedMessage = false;
        
        for (String line : unparsedLines) {

            String sessionId;
            String requestId = "";
            String configContextId = null;
            String clientIp = null;
            String level;
            String timestamp;
            String seqString;
            String messageLine;
            
            // The limit of 8 keeps any further "|||" inside the last token. A single token is a
            // line without separators, and 2 or 3 tokens fall to the unrecognised branch.
            String[] tokens = SEPARATOR.split(line, 8);
            if (tokens.length == 1) {
                timestamp = "";
                level = "";
                sessionId = "";
                seqString = "";
                messageLine = tokens[0].trim();
            } else if (tokens.length >= 4 && tokens.length <= 8) {
                timestamp = tokens[0].trim();
                level = tokens[1].trim();
                sessionId = tokens[2].trim();
                if (tokens.length == 8) {
                    requestId = tokens[3].trim();
                    configContextId = tokens[4].trim();
                    clientIp = tokens[5].trim();
                    seqString = tokens[6].trim();
                    messageLine = tokens[7].trim();
                } else if (tokens.length == 6) {
                    requestId = tokens[3].trim();
                    seqString = tokens[4].trim();
                    messageLine = tokens[5].trim();
                } else if (tokens.length == 4) {
                    // the sequence number is the first three characters of the message
                    seqString = StringUtils.substring(tokens[3].trim(), 0, 3).trim();
                    // Example: "042Login ok" gives sequence "042" and message "Login ok". Shorter
                    // text gives a shorter sequence and an empty message.
                    messageLine = StringUtils.substring(tokens[3].trim(), 3).trim();
                } else {
                    requestId = tokens[3].trim();
                    String seqNrAndMessage;
                    if (tokens.length == 7) {
                        configContextId = tokens[4].trim();
                        clientIp = tokens[5].trim();
                        seqNrAndMessage = tokens[6].trim();
                    } else {
                        // tokens.length==5
                        seqNrAndMessage = tokens[4].trim();
                    }
                    // message contains sequence number at start

                    int seqLen = 0;
                    // Counts the leading digits. "17 User login" gives sequence "17" and message
                    // "User login", "17" alone gives an empty message, and "User login" has no
                    // digits, so the whole text stays the message.
                    while (seqLen < seqNrAndMessage.length() && Character.isDigit(seqNrAndMessage.charAt(seqLen))) {
                        seqLen++;
                    }
                    if (seqLen > 0) {
                        seqString = seqNrAndMessage.substring(0, seqLen).trim();
                        if (seqNrAndMessage.length() > seqLen + 1) {
                            // +1 to skip the character after the sequence number
                            messageLine = seqNrAndMessage.substring(seqLen + 1);
                        } else {
                            messageLine = "";
                        }
                    } else {
                        //no sequence number, so start of message
                        seqString = "";
                        messageLine = seqNrAndMessage;
                    }
                }
            } else {
                // unrecognised line format
                timestamp = "";
                level = "";
                sessionId = "";
                seqString = "";
                // The marker text replaces the message, while the raw line is still passed on
                // through rawMessageLine.
                messageLine = "[Log line could not be parsed]";
            }

            // if it is an audit log line:
            LogSignatureVerification veriState = LogSignatureVerification.STATUS_NO_AUDITLOG_ENTRY;

            // This local shadows the static field, so every line goes through the synchronized
            // lazy getter.
            AuditLoggerKeyHandler keyHandler = getKeyHandler();

            // Only lines the verifier recognises as audit lines are checked, and only when key
            // setup succeeded; any other line keeps STATUS_NO_AUDITLOG_ENTRY.
            if (AuditLogVerifier.isAuditLogLine(line) && keyHandler.isInitializationOk()) {

                AuditLogVerifier.VerifyStatus verificationStatus = new AuditLogVerifier.VerifyStatus();
                // The expected sequence number and unique id carried over from earlier audit lines
                // of this call let the verifier check ordering.
                verificationStatus.setLastSeenSequenceNumber(auditLogLastSeenSequenceNumber);
                verificationStatus.setLastSeenUniqueId(auditLogLastUniqueId);

                // the key handler is shared, so access to it is synchronized
                synchronized (keyHandler) {
                    AuditLogVerifier.verifyLogLine(line, timestamp, keyHandler.getVerifier(), keyHandler.getPublicKeyCrc(), verificationStatus);
                }

                // A changed unique id starts a new audit series with the counter reset to 1;
                // otherwise the counter advances by one per audit line, so ids A, A, B give 1, 2,
                // then 1.
                if (verificationStatus.getLastSeenUniqueId() != auditLogLastUniqueId) {
                    auditLogLastUniqueId = verificationStatus.getLastSeenUniqueId();
                    auditLogLastSeenSequenceNumber = 1;
                } else {
                    auditLogLastSeenSequenceNumber += 1;
                }

                veriState = toLogVerification(verificationStatus);
                
                // Try to get better message line and timestamp from the log line

                Matcher messageMatcher = MESSAGE_AND_TIMESTAMP.matcher(messageLine);
                // The example line becomes "MEDUSA Audit Log Message<br/>login ok" with timestamp
                // "T1"; that timestamp still goes through toDate, so an unparseable value yields
                // EPOCH.
                if (messageMatcher.find()) {
                    messageLine = "MEDUSA Audit Log Message" + "<br/>" + messageMatcher.group(1);
                    timestamp = messageMatcher.group(2);
                }
            }

            // Text with no letters or digits, such as a "+---+" border, keeps its pipes and
            // spacing; in all other text each "|" becomes a break.
            if (isPreformattedLine(messageLine)) {
                preformattedMessage = true;
            } else {
                messageLine = VERTICAL_LINES.matcher(messageLine).replaceAll("<br/>");
                preformattedMessage = false;
            }

            boolean isNewLogMessage = isNewLogMessage(lastParsedLine, lastParsedLineSequenceNumber, seqString);
            // The previous builder is closed only when a new message starts, so each Log is added
            // once all of its continuation lines are in.
            if (isNewLogMessage) {
                if (lastParsedLine != null) {
                    result.add(lastParsedLine.build());
                }
                lastParsedLineSequenceNumber = seqString;
                lastParsedLine = Log.builder()
                        .timestamp(toDate(timestamp))
                        .level(level)
                        .sessionId(sessionId)
                        .requestId(requestId)
                        .sequenceNumber(seqString)
                        .configContextIdentifier(Strings.isNullOrEmpty(configContextId) ? "[DEFAULT]" : configContextId)
                        .clientIp(Strings.isNullOrEmpty(clientIp) ? null : clientIp)
                        .signatureVerification(veriState)
                        .rawMessageLine(line);
                if (preformattedMessage) {
                    lastParsedLine.preformatted(true);
                }
                addMessageLine(messageLine, preformattedMessage, lastParsedLine);
            } else if (lastParsedLine != null) {
                // Continuation: the line's text goes onto the open builder, and the sequence
                // number kept for the next comparison is this line's.
                lastParsedLineSequenceNumber = seqString;
                lastParsedLine
                        .rawMessageLine(line)
                        .sequenceNumber(seqString);
                if (preformattedMessage) {
                    lastParsedLine.preformatted(true);
                }
                addMessageLine(messageLine, preformattedMessage, lastParsedLine);
            } else {
                // Reached only when no builder exists and the line has a blank sequence, for
                // example input that starts with a continuation line; it still opens a Log so its
                // text is kept.
                lastParsedLineSequenceNumber = seqString;
                lastParsedLine = Log.builder()
                        .timestamp(toDate(timestamp))
                        .level(level)
                        .sessionId(sessionId)
                        .requestId(requestId)
                        .sequenceNumber(seqString)
                        .configContextIdentifier(Strings.isNullOrEmpty(configContextId) ? "[DEFAULT]" : configContextId)
                        .clientIp(Strings.isNullOrEmpty(clientIp) ? null : clientIp)
                        .signatureVerification(veriState)
                        .rawMessageLine(line);

                if (preformattedMessage) {
                    lastParsedLine.preformatted(true);
                }
                addMessageLine(messageLine, preformattedMessage, lastParsedLine);
            }
        }
        if (lastParsedLine != null) {
            // Only the last line's preformatted state is applied here; earlier lines set the flag
            // as they were added.
            if (preformattedMessage) {  
                lastParsedLine.preformatted(true);
            }
            result.add(lastParsedLine.build());
        }

        return result;
    }

    /**
     * Synchronized so that concurrent parse calls create a single shared handler.
     */
    private static synchronized AuditLoggerKeyHandler getKeyHandler() {
        if (keyHandler == null) {
            keyHandler = new AuditLoggerKeyHandler();
        }
        return keyHandler;
    }

    /**
     * Transform an audit log message verification status to the corresponding {@link LogSignatureVerification}.
     * <p>
     * If the status has neither exactly one verified line nor exactly one line with errors, then
     * {@link LogSignatureVerification#STATUS_NO_AUDITLOG_ENTRY} will be returned.
     */
    @SuppressWarnings("java:S3776")
    private LogSignatureVerification toLogVerification(AuditLogVerifier.VerifyStatus verificationStatus) {
        LogSignatureVerification veriState = LogSignatureVerification.STATUS_NO_AUDITLOG_ENTRY;

        if (verificationStatus.getVerifiedLines() == 1) {
            veriState = LogSignatureVerification.STATUS_VERIFIED;
        }
        // Errors are checked after the verified count, so a status reporting both one verified
        // line and one error line maps to an error state. Keys are compared exactly, trailing
        // padding included, and any other key falls through to STATUS_UNKNOWN.
        if (verificationStatus.getLinesWithErrors() == 1) {
            if (verificationStatus.getErrorStatistics().containsKey("Modified Log Lines        ")) {
                veriState = LogSignatureVerification.STATUS_TAMPERED;
            } else if (verificationStatus.getErrorStatistics().containsKey("Parsing Error             ")) {
                veriState = LogSignatureVerification.STATUS_UNKNOWN;
            } else if (verificationStatus.getErrorStatistics().containsKey("Wrong Public Key          ")) {
                veriState = LogSignatureVerification.STATUS_WRONG_PUBLIC_KEY;
            } else if (verificationStatus.getErrorStatistics().containsKey("Wrong Log Sequence        ")) {
                veriState = LogSignatureVerification.STATUS_VERIFIED_NOT_IN_ORDER;
            } else {
                // unexpected error reason
                if (LOG.isDebugEnabled()) {
                    LOG.debug("Fall through to STATUS_UNKNOWN, internal error in AuditLogVerifier.verifyLogLine?");
                }
                veriState = LogSignatureVerification.STATUS_UNKNOWN;
            }
        }
        return veriState;
    }

    /**
     * An empty string has no letters or digits and so counts as preformatted; addMessageLine then
     * drops it as blank.
     */
    private boolean isPreformattedLine(String messageLine) {
        if (messageLine == null) {
            return false;
        }
        for (int i = 0; i < messageLine.length(); i++) {
            if (Character.isLetter(messageLine.charAt(i)) || Character.isDigit(messageLine.charAt(i))) {
                return false;
            }
        }
        // No digits or letters, all is special characters. 
        return true;
    }

    /**
     * Blank sequences continue the current Log, and any sequence starts one when nothing is open.
     * Otherwise a number that directly follows the previous one (041 then 042) continues, and any
     * other number (042 then 042, or 045) starts a new Log. A non-numeric current sequence
     * continues, and a non-numeric previous one starts a new Log only when the current number is
     * 1.
     */
    private boolean isNewLogMessage(Log.LogBuilder lastParsedLine, String lastParsedLineSequenceNumber, String seqString) {
        if (StringUtils.isBlank(seqString)) {
            return false;
        }
        if (lastParsedLine == null || lastParsedLineSequenceNumber == null) {
            return true;
        }
        long currentSeqNo;
        try {
            currentSeqNo = Long.parseLong(seqString);
        } catch (NumberFormatException e) {
            return false;
        }
        try {
            long lastSeqNo = Long.parseLong(lastParsedLineSequenceNumber);
            return currentSeqNo != lastSeqNo + 1;
        } catch (NumberFormatException e) {
            return currentSeqNo == 1;
        }
    }

    /**
     * Transform a string date to a {@link Date} object.
     *
     * @return never {@code null}. If no date can be parsed from {@code value} {@link #EPOCH} will be returned.
     */
    private static Date toDate(String value) {
        if (Strings.isNullOrEmpty(value)) {
            return EPOCH;
        }
        // A ParseException just moves on to the next format.
        for (FastDateFormat format : DATE_FORMATS) {
            try {
                return format.parse(value);
            } catch (ParseException e) {
                // can be ignored
            }
        }
        return EPOCH;
    }

    /**
     * Ordinary text is split on "<br/>", trimmed, and stripped of empty pieces, so "a<br/> <br/>b"
     * adds "a" and "b". Preformatted text is added whole, keeping its inner spacing, unless it is
     * blank.
     */
    private void addMessageLine(String messageLine, boolean isPreformatted, Log.LogBuilder log) {
        if (!isPreformatted && hasHtmlBreak(messageLine)) {
            for (String nextLine : Splitter.on("<br/>").trimResults().omitEmptyStrings().split(messageLine)) {
                log.messageLine(nextLine);
            }
        } else {
            if (StringUtils.isNotBlank(messageLine)) {
                log.messageLine(messageLine);
            }
        }
    }

    private boolean hasHtmlBreak(String message) {
        return org.apache.commons.lang3.Strings.CS.contains(message, "<br/>");
    }

}
