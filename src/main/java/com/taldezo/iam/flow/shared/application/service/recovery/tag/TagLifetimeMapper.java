/*
 * Builds a TagLifetime for the tag at a given index from the duration stored under
 * "tagTimeoutDuration" plus the index. The duration comes from DurationConverter, must pass
 * TagLifetimeLength.isValid, and is then wrapped. A missing key, a bad number and a rejected
 * length all collapse into the single MAPPING_ERROR.
 */
package com.taldezo.iam.flow.shared.application.service.recovery.tag;

import com.taldezo.iam.base.misc.result.Result;
import com.taldezo.iam.core.misc.util.ticket.Ticket;
import com.taldezo.iam.elog.api.EDefaultLogType;
import com.taldezo.iam.elog.api.ELogger;
import com.taldezo.iam.elog.api.ELoggerFactory;
import com.taldezo.iam.flow.domain.model.tag.TagLifetime;
import com.taldezo.iam.flow.domain.model.tag.TagLifetimeLength;

import jakarta.inject.Inject;

final class TagLifetimeMapper {

    private static final ELogger LOG = ELoggerFactory.getLogger(TagLifetimeMapper.class);

    enum TagLifetimeMapperError {
        MAPPING_ERROR
    }

    private static final String TICKET_KEY_TAG_TIMEOUT_DURATION = "tagTimeoutDuration";

    @Inject
    TagLifetimeMapper() {
    }

    Result<TagLifetime, TagLifetimeMapperError> fromTicket(Ticket ticket, int index) {
        Result<TagLifetimeLength, TagLifetimeMapperError> lifetime = findLifetime(ticket, index);
        // This is checked separately only so the index can be logged; the failure itself is passed
        // on unchanged.
        if (lifetime.isFailure()) {
            LOG.error(EDefaultLogType.GENERIC_LOG_TYPE, "Failed to read tag lifetime at index %d from ticket".formatted(index));
            return Result.failure(lifetime.getFailure());
        }
        return lifetime.mapResult(TagLifetime::new);
    }

    private Result<TagLifetimeLength, TagLifetimeMapperError> findLifetime(Ticket ticket, int index) {
        return DurationConverter.fromTicket(lifetimeKey(index), ticket)
                .or(error -> Result.failure(TagLifetimeMapperError.MAPPING_ERROR))
                .filter(TagLifetimeLength::isValid, TagLifetimeMapperError.MAPPING_ERROR)
                .mapResult(TagLifetimeLength::tagLifetimeLength);
    }

    /**
     * Index 3 gives "tagTimeoutDuration3"; TagWafTimeoutMapper reads its lifetime from the same
     * key.
     */
    private static String lifetimeKey(int index) {
        return TICKET_KEY_TAG_TIMEOUT_DURATION + index;
    }
}
