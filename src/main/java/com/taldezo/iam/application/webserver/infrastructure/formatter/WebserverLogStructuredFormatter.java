/*
 * Turns each java.util.logging record into one JSON line. format copies the record's fields into a
 * StructuredWebserverLog builder and adds the fixed program name and the optional label from
 * IamSystemProperties. It then hands the result to WebserverLogSerializer. juliToLog4JLogLevel
 * renames levels to lower-case names, and thrown exceptions become full stack-trace text.
 */
package com.taldezo.iam.application.webserver.infrastructure.formatter;

import com.taldezo.iam.application.webserver.infrastructure.logs.StructuredWebserverLog;
import com.taldezo.iam.application.webserver.infrastructure.logs.WebserverLogSerializer;
import com.taldezo.iam.system.property.IamSystemProperties;

import jakarta.annotation.Nullable;

import java.util.Locale;
import java.util.Optional;
import java.util.logging.Formatter;
import java.util.logging.Level;
import java.util.logging.LogRecord;

import org.apache.commons.lang3.exception.ExceptionUtils;

public final class WebserverLogStructuredFormatter extends Formatter {

    private static final String WEBSERVER_LOG_PROGRAM = "webserver";

    @Override
    public String format(final LogRecord record) {
        // One formatted instant feeds both the timestamp and time fields, so the two always match.
        final String logTimestamp = getTimestamp(record);
        final StructuredWebserverLog webserverLog = StructuredWebserverLog.builder()
                .timestamp(logTimestamp)
                .time(logTimestamp)
                .program(WEBSERVER_LOG_PROGRAM)
                .level(getLogLevel(record))
                .loggerName(getLoggerName(record))
                .sequenceNumber(getSequenceNumber(record))
                .threadId(getThreadIdentity(record))
                .sourceClass(getSourceClass(record))
                .sourceMethod(getSourceMethod(record))
                .message(getMessage(record))
                .exception(getException(record))
                .label(IamSystemProperties.getLogLabel().orElse(null))
                .build();
        final Optional<String> logJson = WebserverLogSerializer.writeLogAsJsonString(webserverLog);
        // Each record ends with a newline. If serialization yields nothing, an empty string is
        // returned and the record produces no output.
        return logJson
                .map(json -> json + "\n")
                .orElse("");
    }

    private static long getSequenceNumber(final LogRecord record) {
        return record.getSequenceNumber();
    }

    private static long getThreadIdentity(final LogRecord record) {
        return record.getLongThreadID();
    }

    private static String getTimestamp(final LogRecord record) {
        return WebserverLogSerializer.instantToIso8601Timestamp(record.getInstant());
    }

    private static String getLogLevel(final LogRecord record) {
        return juliToLog4JLogLevel(record.getLevel());
    }

    @Nullable
    private static String getLoggerName(final LogRecord record) {
        return record.getLoggerName();
    }

    @Nullable
    private static String getSourceClass(final LogRecord record) {
        return record.getSourceClassName();
    }

    @Nullable
    private static String getSourceMethod(final LogRecord record) {
        return record.getSourceMethodName();
    }

    @Nullable
    private static String getMessage(final LogRecord record) {
        // The raw stored message is taken, so any record parameters are not filled into it.
        return record.getMessage();
    }

    @Nullable
    private static String getException(final LogRecord record) {
        // A record without a throwable gives null, not an empty string. Otherwise the whole
        // printed stack trace, causes included, becomes the text.
        return Optional.ofNullable(record.getThrown())
                .map(ExceptionUtils::getStackTrace)
                .orElse(null);
    }

    /**
     * Maps by level name, not numeric value: FINER gives "trace" and CONFIG gives "debug". Any
     * other name, such as ALL, OFF or a custom level named "AUDIT", falls to the default and is
     * lower-cased with Locale.ROOT into "all", "off" or "audit".
     */
    static String juliToLog4JLogLevel(final Level logLevel) {
        // SEVERE (highest value)
        // WARNING
        // INFO
        // CONFIG
        // FINE
        // FINER
        // FINEST (lowest value)
        return switch (logLevel.getName()) {
            case "SEVERE" -> "error";
            case "WARNING" -> "warn";
            case "INFO" -> "info";
            case "CONFIG" -> "debug";
            case "FINE", "FINER", "FINEST" -> "trace";
            default -> logLevel.getName().toLowerCase(Locale.ROOT);
        };
    }
}
