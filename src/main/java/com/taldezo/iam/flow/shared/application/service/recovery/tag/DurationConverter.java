/*
 * Reads a ticket value by key and parses it as a count of milliseconds into a Duration. A missing
 * key (NOT_FOUND) is kept apart from text that is not a whole number (PARSING_ERROR).
 * StringConverter does the lookup, and tryParseDuration runs only on a value that was found.
 */
package com.taldezo.iam.flow.shared.application.service.recovery.tag;

import com.taldezo.iam.base.misc.log.LogUtil;
import com.taldezo.iam.base.misc.result.Result;
import com.taldezo.iam.core.misc.util.ticket.Ticket;
import com.taldezo.iam.elog.api.EDefaultLogType;
import com.taldezo.iam.elog.api.ELogger;
import com.taldezo.iam.elog.api.ELoggerFactory;

import java.time.Duration;

public final class DurationConverter {

    private static final ELogger LOG = ELoggerFactory.getLogger(DurationConverter.class);

    public enum DurationConverterError {
        NOT_FOUND,
        PARSING_ERROR
    }

    public static Result<Duration, DurationConverterError> fromTicket(String key, Ticket ticket) {
        return StringConverter.fromTicket(key, ticket)
                .or(error -> Result.failure(DurationConverterError.NOT_FOUND))
                .flatMap(DurationConverter::tryParseDuration);
    }

    /**
     * Long.parseLong accepts an optional sign, so "1500" gives 1.5 seconds and "-5" gives a
     * negative Duration. Text such as "", "1.5" or a number beyond the long range throws, and the
     * value is logged in quoted form.
     */
    private static Result<Duration, DurationConverterError> tryParseDuration(String value) {
        try {
            long durationMillis = Long.parseLong(value);
            Duration duration = Duration.ofMillis(durationMillis);
            return Result.result(duration);
        } catch (NumberFormatException e) {
            LOG.error(EDefaultLogType.GENERIC_LOG_TYPE, "Failed to parse duration %s".formatted(LogUtil.logSafeQuote(value)));
            return Result.failure(DurationConverterError.PARSING_ERROR);
        }
    }

    private DurationConverter() {
        throw new AssertionError();
    }
}
