/*
 * Turns a map of raw session attribute strings into a UserSessionScopedFlowAttribute by
 * reflectively calling a supplied creator method, and carries an index exposed through the fluent
 * index() getter. Any failure of that call is logged as a warning and reported as an empty
 * Optional instead of being thrown. The warning sink is the class logger by default and can be
 * replaced in tests.
 */
package com.taldezo.iam.flow.shared.application.service.recovery;

import com.taldezo.iam.elog.api.EDefaultLogType;
import com.taldezo.iam.elog.api.ELogger;
import com.taldezo.iam.elog.api.ELoggerFactory;
import com.taldezo.iam.flow.shared.api.domain.model.session.UserSessionScopedFlowAttribute;
import com.google.common.annotations.VisibleForTesting;

import lombok.Getter;
import lombok.experimental.Accessors;

import java.lang.reflect.Method;
import java.util.Map;
import java.util.Optional;
import java.util.function.BiConsumer;

@Accessors(fluent = true)
final class SessionAttributeReader {

    private static final ELogger LOG = ELoggerFactory.getLogger(SessionAttributeReader.class);
    private static final String IGNORING = "Ignoring session attribute: ";

    private final Method creatorMethod;
    @Getter
    private final int index;
    /**
     * Receives both the message and the caught exception, so the cause reaches the log.
     */
    private final BiConsumer<String, Exception> warnLoggerWithException;

    static SessionAttributeReader sessionAttributeReader(final Method creatorMethod, final int index) {
        return sessionAttributeReader(creatorMethod, index, (m, e) -> logWarn(m, e));
    }

    @VisibleForTesting
    static SessionAttributeReader sessionAttributeReader(final Method creatorMethod,
                                                         final int index,
                                                         final BiConsumer<String, Exception> warnLoggerWithException) {
        return new SessionAttributeReader(creatorMethod, index, warnLoggerWithException);
    }

    private SessionAttributeReader(final Method creatorMethod,
                                   final int index,
                                   final BiConsumer<String, Exception> warnLoggerWithException) {
        this.creatorMethod = creatorMethod;
        this.index = index;
        this.warnLoggerWithException = warnLoggerWithException;
    }

    Optional<UserSessionScopedFlowAttribute<?>> attribute(final Map<String, String> rawAttributes) {
        try {
            // The null target means creatorMethod must be static; an instance method fails with
            // NullPointerException, which is caught below. A null return becomes empty.
            return Optional.ofNullable((UserSessionScopedFlowAttribute<?>)creatorMethod.invoke(null, rawAttributes));
        } catch (final Exception e) {
            warning(IGNORING + "Could not create session attribute, the deserialization method had a problem: ", e);
            return Optional.empty();
        }
    }

    private void warning(final String message, final Exception e) {
        warnLoggerWithException.accept(message, e);
    }

    private static void logWarn(final String message, final Exception e) {
        LOG.warn(EDefaultLogType.GENERIC_LOG_TYPE, message, e);
    }
}
