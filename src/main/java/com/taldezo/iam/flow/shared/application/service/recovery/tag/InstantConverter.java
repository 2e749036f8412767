/*
 * Reads a ticket value by key and turns it into an Instant, reading the text as milliseconds since
 * the Unix epoch. A missing key maps to NOT_FOUND and unparsable text maps to PARSING_ERROR, so
 * callers can treat absence and corruption differently.
 */
package com.taldezo.iam.flow.shared.application.service.recovery.tag;

import com.taldezo.iam.base.misc.log.LogUtil;
import com.taldezo.iam.base.misc.result.Result;
import com.taldezo.iam.core.misc.util.ticket.Ticket;
import com.taldezo.iam.elog.api.EDefaultLogType;
import com.taldezo.iam.elog.api.ELogger;
import com.taldezo.iam.elog.api.ELoggerFactory;

import java.time.Instant;

public final class InstantConverter {

    private static final ELogger LOG = ELoggerFactory.getLogger(InstantConverter.class);

    public enum InstantConverterError {
        NOT_FOUND,
        PARSING_ERROR
    }

    public static Result<Instant, InstantConverterError> fromTicket(String key, Ticket ticket) {
        return StringConverter.fromTicket(key, ticket)
                .or(error -> Result.failure(InstantConverterError.NOT_FOUND))
                .flatMap(InstantConverter::tryParseInstant);
    }

    /**
     * Example: "1000" gives one second after the epoch and "-1000" one second before it. Every
     * long fits the Instant range, so only the parse step can fail.
     */
    private static Result<Instant, InstantConverterError> tryParseInstant(String value) {
        try {
            long instantMillis = Long.parseLong(value);
            Instant instant = Instant.ofEpochMilli(instantMillis);
            return Result.result(instant);
        } catch (NumberFormatException e) {
            LOG.error(EDefaultLogType.GENERIC_LOG_TYPE, "Failed to parse instant %s".formatted(LogUtil.logSafeQuote(value)));
            return Result.failure(InstantConverterError.PARSING_ERROR);
        }
    }

    private InstantConverter() {
        throw new AssertionError();
    }
}
