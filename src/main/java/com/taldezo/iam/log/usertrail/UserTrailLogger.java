/*
 * Builds one entry per call from the target user and the current log context, writes it to the
 * log, then hands it to the registered appender. Appenders are registered in static state shared
 * by all threads, so define and unhook calls take effect for every later log call. Blank context
 * values count as absent and are replaced by defaults before the entry is built.
 */
package com.taldezo.iam.log.usertrail;

import com.taldezo.iam.elog.api.ELogContext;
import com.taldezo.iam.elog.api.ELogger;
import com.taldezo.iam.elog.api.ELoggerFactory;

import java.time.Instant;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Writes the user trail: what happened to a user, with the acting user and the request taken from
 * the log context. Every entry goes to the log as "uid:X - provided_uid:Y - message" (the form the
 * user trail import parses), and to the appender defined for the entry's configuration context,
 * or else to the default context's appender.
 */
public final class UserTrailLogger {

    private static final ELogger LOG = ELoggerFactory.getLogger(UserTrailLogger.class);

    private static final String EMPTY_FIELD = "n/a";
    private static final String DEFAULT_CONTEXT = "[DEFAULT]";

    /**
     * A ConcurrentHashMap rejects null keys and values, so registering a null context or a null
     * appender throws NullPointerException.
     */
    private static final Map<String, UserTrailLogAppender> CONTEXT_APPENDERS = new ConcurrentHashMap<>();
    private static volatile UserTrailLogAppender defaultContextAppender;

    public static void log(String targetUser, String message) {
        ELogContext context = ELoggerFactory.getLogContext();
        // A null or blank target is stored and logged as "n/a".
        String targetId = nonBlank(Optional.ofNullable(targetUser)).orElse(EMPTY_FIELD);
        UserTrailLog entry = UserTrailLog.builder()
                .createdAt(Instant.now())
                .logLevel("INFO")
                .targetId(targetId)
                .authenteeId(value(context, "UID").orElse(targetId))
                .authenteeProvidedId(value(context, "PROVIDED_UID").orElse(EMPTY_FIELD))
                .message(message)
                .configurationContext(value(context, "CONFIG_CONTEXT").orElse(DEFAULT_CONTEXT))
                .requestId(value(context, "REQUEST_ID").orElse(null))
                .sessionId(value(context, "GSID").orElse(null))
                .clientIp(value(context, "CLIENT_IP").orElse(null))
                .build();
        // The uid field is the target user, not the acting user.
        LOG.info(String.format("uid:%s - provided_uid:%s - %s", targetId, entry.authenteeProvidedId(), message));
        // With neither a context appender nor a default one, the entry reaches only the log.
        UserTrailLogAppender appender = CONTEXT_APPENDERS.getOrDefault(entry.configurationContext(), defaultContextAppender);
        if (appender != null) {
            try {
                appender.append(entry);
            } catch (RuntimeException e) {
                // The entry is in the log already; a failing store must not fail the user's request.
                LOG.error("Could not store user trail entry for user " + targetId, e);
            }
        }
    }

    public static void defineUserTrailLogAppenderForDefaultContext(UserTrailLogAppender appender) {
        defaultContextAppender = appender;
    }

    public static void defineUserTrailLogAppenderForContext(String contextIdentifier, UserTrailLogAppender appender) {
        CONTEXT_APPENDERS.put(contextIdentifier, appender);
    }

    /**
     * Clears both the per-context appenders and the default, so afterwards entries only go to the
     * log.
     */
    public static void unhookAllUserTrailLogAppenders() {
        CONTEXT_APPENDERS.clear();
        defaultContextAppender = null;
    }

    private static Optional<String> value(ELogContext context, String key) {
        // Blank strings from the context are treated like missing ones.
        return nonBlank(context.getAsString(key));
    }

    private static Optional<String> nonBlank(Optional<String> value) {
        return value.filter(it -> !it.isBlank());
    }

    private UserTrailLogger() {
        throw new AssertionError();
    }
}
