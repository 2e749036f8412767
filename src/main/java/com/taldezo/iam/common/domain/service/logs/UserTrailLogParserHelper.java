/*
 * Converts between Log and UserTrailLog by packing the user-trail identifiers into one message
 * text and reading them back out. mapToLog writes "uid:<target> - provided_uid:<provided> -
 * <message>" and fills the sequence, missing ids and signature status with fixed values.
 * mapToUserTrailLog joins a Log's message lines and parses the same three parts using the " - "
 * separator. Parts that are missing or blank come back as "n/a", which hasNonEmptyTargetIdField
 * treats as absent.
 */
package com.taldezo.iam.common.domain.service.logs;

import com.taldezo.iam.common.domain.model.logs.Log;
import com.taldezo.iam.common.domain.model.logs.LogSignatureVerification;
import com.taldezo.iam.log.usertrail.UserTrailLog;

import java.util.Date;

import org.apache.commons.lang3.StringUtils;

/** Maps between {@link Log} and {@link UserTrailLog}. */
public final class UserTrailLogParserHelper {
    /**
     * Every Log produced by mapToLog carries this same sequence number.
     */
    private static final String STATIC_SEQUENCE_NUMBER = "001";
    // Separator between the fields of the formatted log message.
    private static final String MESSAGE_SEPARATOR = " - ";
    /**
     * Placeholder written for an identifier or message that could not be parsed.
     */
    private static final String EMPTY_LOG_FIELD = "n/a";

    public static Log mapToLog(UserTrailLog userTrailLog) {
        // A missing session or request id is filled with a fixed string of zeros rather than left
        // empty.
        return Log.builder()
                .timestamp(Date.from(userTrailLog.createdAt()))
                .level(userTrailLog.logLevel())
                .sessionId(userTrailLog.sessionId().orElse("000000000000000000"))
                .requestId(userTrailLog.requestId().orElse("000000000000000000"))
                .sequenceNumber(STATIC_SEQUENCE_NUMBER)
                .messageLine(formatMessage(userTrailLog))
                .configContextIdentifier(userTrailLog.configurationContext())
                .clientIp(userTrailLog.clientIp().orElse(null))
                .signatureVerification(LogSignatureVerification.STATUS_NO_AUDITLOG_ENTRY)
                .build();
    }

    public static UserTrailLog mapToUserTrailLog(Log log) {
        // Joining with spaces lets a message split over several lines parse as one text. For
        // example, "uid:u7 - provided_uid:p7 - Logged in" gives target "u7", provided id "p7" and
        // message "Logged in".
        String logMessage = String.join(" ", log.getMessageLines());

        String targetId = parseTargetIdFromLogMessage(logMessage);
        String authenteeProvidedId = parseAuthenteeProvidedIdFromLogMessage(logMessage);
        String nonEmptyConfigurationContext = useDefaultConfigurationContextWhenBlank(log.getConfigContextIdentifier());
        String parsedMessage = parseMessageFromLogMessage(logMessage);

        // The parsed target id fills both targetId and authenteeId.
        return UserTrailLog.builder()
                .createdAt(log.getTimestamp().toInstant())
                .logLevel(log.getLevel())
                .targetId(targetId)
                .authenteeId(targetId)
                .authenteeProvidedId(authenteeProvidedId)
                .sessionId(log.getSessionId())
                .requestId(log.getRequestId())
                .configurationContext(nonEmptyConfigurationContext)
                .message(parsedMessage)
                .clientIp(log.getClientIp())
                .build();
    }

    public static boolean hasNonEmptyTargetIdField(UserTrailLog logEntry) {
        return StringUtils.isNotBlank(logEntry.targetId()) && !EMPTY_LOG_FIELD.equals(logEntry.targetId());
    }

    private static String formatMessage(UserTrailLog log) {
        return String.format("uid:%s - provided_uid:%s - %s", log.targetId(), log.authenteeProvidedId(), log.message());
    }

    private static String useDefaultConfigurationContextWhenBlank(String configContext) {
        return StringUtils.isBlank(configContext) ? "[DEFAULT]"
                : configContext;
    }

    private static String parseTargetIdFromLogMessage(String logMessage) {
        // Takes the text from the first "uid:" up to the next " - "; no match or a blank result
        // gives "n/a".
        String targetId = StringUtils.substringBetween(logMessage,
                "uid:", MESSAGE_SEPARATOR);
        return StringUtils.isBlank(targetId) ? EMPTY_LOG_FIELD : targetId;
    }

    private static String parseAuthenteeProvidedIdFromLogMessage(String logMessage) {
        String authenteeProvidedId = StringUtils.substringBetween(logMessage, "provided_uid:",
                MESSAGE_SEPARATOR);
        return StringUtils.isBlank(authenteeProvidedId) ? EMPTY_LOG_FIELD : authenteeProvidedId;
    }

    private static String parseMessageFromLogMessage(String logMessage) {
        // A limit of 3 keeps later separators inside the message, so "uid:a - provided_uid:b - x -
        // y" gives "x - y". With fewer than two separators, the whole text is used.
        String[] messageParts = StringUtils.splitByWholeSeparator(logMessage, MESSAGE_SEPARATOR, 3);
        String message = messageParts.length == 3 ? messageParts[2].trim()
                : logMessage; // no separated message part: use the full message.
        return StringUtils.isBlank(message) ? EMPTY_LOG_FIELD : message;
    }

    private UserTrailLogParserHelper() {
        // The class has only static members, and even a reflective instantiation fails here.
        throw new AssertionError();
    }
}
