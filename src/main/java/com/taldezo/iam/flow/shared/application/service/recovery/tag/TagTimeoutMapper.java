/*
 * Chooses how to rebuild a tag's timeout from the class name stored under "tagTimeoutClass" plus
 * the index. TagLifetime is handed to TagLifetimeMapper and TagWafTimeout to TagWafTimeoutMapper.
 * Delegate failures are folded into MAPPER_ERROR, and an absent class name becomes NOT_FOUND,
 * which TagMapper reads as a tag with no timeout. Any other name becomes UNKNOWN_IMPLEMENTATION.
 */
package com.taldezo.iam.flow.shared.application.service.recovery.tag;

import com.taldezo.iam.base.misc.result.Result;
import com.taldezo.iam.core.misc.util.ticket.Ticket;
import com.taldezo.iam.elog.api.EDefaultLogType;
import com.taldezo.iam.elog.api.ELogger;
import com.taldezo.iam.elog.api.ELoggerFactory;
import com.taldezo.iam.flow.api.domain.model.tag.TagTimeout;
import com.taldezo.iam.flow.domain.model.tag.TagLifetime;
import com.taldezo.iam.flow.domain.model.tag.TagWafTimeout;

import jakarta.inject.Inject;

public final class TagTimeoutMapper {

    private static final ELogger LOG = ELoggerFactory.getLogger(TagTimeoutMapper.class);

    public enum TagTimeoutMapperError {
        NOT_FOUND,
        MAPPER_ERROR,
        UNKNOWN_IMPLEMENTATION
    }

    private static final String TICKET_KEY_TAG_TIMEOUT_CLASS = "tagTimeoutClass";

    private final TagLifetimeMapper tagLifetimeMapper;
    private final TagWafTimeoutMapper tagWafTimeoutMapper;

    @Inject
    public TagTimeoutMapper(TagLifetimeMapper tagLifetimeMapper, TagWafTimeoutMapper tagWafTimeoutMapper) {
        this.tagLifetimeMapper = tagLifetimeMapper;
        this.tagWafTimeoutMapper = tagWafTimeoutMapper;
    }

    public Result<? extends TagTimeout, TagTimeoutMapperError> fromTicket(Ticket ticket, int index) {
        Result<String, StringConverter.StringConverterError> clazz = StringConverter.fromTicket(tagTimeoutClassKey(index), ticket);
        // StringConverter's only failure is NOT_FOUND, so after this check clazz holds a value and
        // the clazz.get() calls below run only on success.
        if (clazz.containsFailure(StringConverter.StringConverterError.NOT_FOUND)) {
            return Result.failure(TagTimeoutMapperError.NOT_FOUND);
        }
        // Names are compared against fully qualified class names, so a stored simple name such as
        // "TagLifetime" falls through to UNKNOWN_IMPLEMENTATION.
        if (TagLifetime.class.getName().equals(clazz.get())) {
            return tagLifetimeMapper.fromTicket(ticket, index)
                    .or(error -> Result.failure(TagTimeoutMapperError.MAPPER_ERROR));
        }
        if (TagWafTimeout.class.getName().equals(clazz.get())) {
            return tagWafTimeoutMapper.fromTicket(ticket, index)
                    .or(error -> Result.failure(TagTimeoutMapperError.MAPPER_ERROR));
        }
        LOG.error(EDefaultLogType.GENERIC_LOG_TYPE, "Unknown tag timeout implementation %s at index %d in ticket".formatted(clazz.get(), index));
        return Result.failure(TagTimeoutMapperError.UNKNOWN_IMPLEMENTATION);
    }

    private static String tagTimeoutClassKey(int index) {
        return TICKET_KEY_TAG_TIMEOUT_CLASS + index;
    }
}
