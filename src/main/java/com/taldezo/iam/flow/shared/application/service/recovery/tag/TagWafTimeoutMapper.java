/*
 * Rebuilds a TagWafTimeout for the tag at an index from two optional millisecond durations: a
 * lifetime under "tagTimeoutDuration" and an idle timeout under "tagIdleTimeoutDuration", each
 * with the index appended. Each is read through DurationConverter. An absent key becomes an empty
 * Optional, while a bad number or a rejected length becomes MAPPING_ERROR. The pair must then pass
 * TagWafTimeout.isValid before the timeout is built with the injected starter and expiry
 * providers.
 */
package com.taldezo.iam.flow.shared.application.service.recovery.tag;

import com.taldezo.iam.base.misc.result.Result;
import com.taldezo.iam.core.misc.util.ticket.Ticket;
import com.taldezo.iam.elog.api.EDefaultLogType;
import com.taldezo.iam.elog.api.ELogger;
import com.taldezo.iam.elog.api.ELoggerFactory;
import com.taldezo.iam.flow.domain.model.tag.TagIdleTimeoutLength;
import com.taldezo.iam.flow.domain.model.tag.TagLifetimeLength;
import com.taldezo.iam.flow.domain.model.tag.TagWafTimeout;
import com.taldezo.iam.flow.domain.model.tag.WafTagTimeoutExpiry;
import com.taldezo.iam.flow.domain.model.tag.WafTagTimeoutStarter;

import jakarta.inject.Inject;
import jakarta.inject.Provider;

import java.util.Optional;

final class TagWafTimeoutMapper {

    private static final ELogger LOG = ELoggerFactory.getLogger(TagWafTimeoutMapper.class);

    enum TagWafTimeoutMapperError {
        MAPPING_ERROR
    }

    private static final String TICKET_KEY_TAG_TIMEOUT_DURATION = "tagTimeoutDuration";

    private static final String TICKET_KEY_TAG_IDLE_TIMEOUT_DURATION = "tagIdleTimeoutDuration";

    /**
     * These are kept as Provider objects and passed to each TagWafTimeout as they are; this class
     * never calls get on them.
     */
    private final Provider<WafTagTimeoutStarter> timeoutStarter;
    private final Provider<WafTagTimeoutExpiry> timeoutExpiry;

    @Inject
    TagWafTimeoutMapper(Provider<WafTagTimeoutStarter> timeoutStarter, Provider<WafTagTimeoutExpiry> timeoutExpiry) {
        this.timeoutStarter = timeoutStarter;
        this.timeoutExpiry = timeoutExpiry;
    }

    Result<TagWafTimeout, TagWafTimeoutMapperError> fromTicket(Ticket ticket, int index) {
        // The lifetime is read before the idle timeout, so when both are broken only the lifetime
        // failure is logged.
        Result<Optional<TagLifetimeLength>, TagWafTimeoutMapperError> lifetime = findLifetime(ticket, index);
        if (lifetime.isFailure()) {
            LOG.error(EDefaultLogType.GENERIC_LOG_TYPE, "Failed to read tag lifetime at index %d from ticket".formatted(index));
            return Result.failure(lifetime.getFailure());
        }
        Result<Optional<TagIdleTimeoutLength>, TagWafTimeoutMapperError> idleTimeout = findIdleTimeout(ticket, index);
        if (idleTimeout.isFailure()) {
            LOG.error(EDefaultLogType.GENERIC_LOG_TYPE, "Failed to read tag idle timeout at index %d from ticket".formatted(index));
            return Result.failure(idleTimeout.getFailure());
        }
        // Each value was checked on its own; here TagWafTimeout.isValid judges the two optionals
        // together, and a rejected pair yields MAPPING_ERROR.
        if (!TagWafTimeout.isValid(lifetime.get(), idleTimeout.get())) {
            LOG.error(EDefaultLogType.GENERIC_LOG_TYPE, "Missing both tag lifetime and tag idle timeout at index %d from ticket".formatted(index));
            return Result.failure(TagWafTimeoutMapperError.MAPPING_ERROR);
        }
        TagWafTimeout tagWafTimeout = new TagWafTimeout(lifetime.get(), idleTimeout.get(), timeoutStarter, timeoutExpiry);
        return Result.result(tagWafTimeout);
    }

    private Result<Optional<TagLifetimeLength>, TagWafTimeoutMapperError> findLifetime(Ticket ticket, int index) {
        return DurationConverter.fromTicket(lifetimeKey(index), ticket)
                .mapResult(Optional::of)
                .or(error -> switch (error) {
                    case NOT_FOUND -> Result.result(Optional.empty());
                    case PARSING_ERROR -> Result.failure(TagWafTimeoutMapperError.MAPPING_ERROR);
                })
                .filter(duration -> duration.map(TagLifetimeLength::isValid).orElse(true), TagWafTimeoutMapperError.MAPPING_ERROR)
                .mapResult(duration -> duration.map(TagLifetimeLength::tagLifetimeLength));
    }

    private Result<Optional<TagIdleTimeoutLength>, TagWafTimeoutMapperError> findIdleTimeout(Ticket ticket, int index) {
        return DurationConverter.fromTicket(idleTimeoutKey(index), ticket)
                .mapResult(Optional::of)
                .or(error -> switch (error) {
                    case NOT_FOUND -> Result.result(Optional.empty());
                    case PARSING_ERROR -> Result.failure(TagWafTimeoutMapperError.MAPPING_ERROR);
                })
                .filter(duration -> duration.map(TagIdleTimeoutLength::isValid).orElse(true), TagWafTimeoutMapperError.MAPPING_ERROR)
                .mapResult(duration -> duration.map(TagIdleTimeoutLength::tagIdleTimeoutLength));
    }

    private static String lifetimeKey(int index) {
        return TICKET_KEY_TAG_TIMEOUT_DURATION + index;
    }

    private static String idleTimeoutKey(int index) {
        return TICKET_KEY_TAG_IDLE_TIMEOUT_DURATION + index;
    }
}
