/*
 * Rebuilds one Tag from the ticket entries whose keys end in its index: a name, the implementation
 * class name, an issue time in epoch milliseconds, and an optional timeout delegated to
 * TagTimeoutMapper. Fields are read in a fixed order, and the first failure stops the read. A
 * missing name is reported as NOT_FOUND without logging, which TagsMapper uses to find the end of
 * the list. Every other problem is logged and reported as MAPPING_ERROR or UNKNOWN_IMPLEMENTATION.
 */
package com.taldezo.iam.flow.shared.application.service.recovery.tag;

import com.taldezo.iam.base.misc.result.Result;
import com.taldezo.iam.core.misc.util.ticket.Ticket;
import com.taldezo.iam.elog.api.EDefaultLogType;
import com.taldezo.iam.elog.api.ELogger;
import com.taldezo.iam.elog.api.ELoggerFactory;
import com.taldezo.iam.flow.api.domain.model.tag.Tag;
import com.taldezo.iam.flow.api.domain.model.tag.TagName;
import com.taldezo.iam.flow.api.domain.model.tag.TagTimeout;
import com.taldezo.iam.flow.domain.model.tag.TagImpl;

import jakarta.inject.Inject;

import java.time.Instant;
import java.util.Optional;
import java.util.function.Function;

public final class TagMapper {

    private static final ELogger LOG = ELoggerFactory.getLogger(TagMapper.class);

    public enum TagMapperError {
        NOT_FOUND,
        MAPPING_ERROR,
        UNKNOWN_IMPLEMENTATION,
    }

    private static final String TICKET_KEY_TAG_NAME = "tagName";
    private static final String TICKET_KEY_TAG_CLASS = "tagClass";
    private static final String TICKET_KEY_TAG_ISSUED_AT = "tagIssuedAt";
    private final TagTimeoutMapper tagTimeoutMapper;

    @Inject
    public TagMapper(TagTimeoutMapper tagTimeoutMapper) {
        this.tagTimeoutMapper = tagTimeoutMapper;
    }

    public Result<Tag, TagMapperError> fromTicket(Ticket ticket, int index) {
        Result<TagName, TagMapperError> tagName = findTagName(ticket, index);
        // A missing name is not an error here: it tells the caller that no tag is stored at this
        // index, so it is returned without a log entry.
        if (tagName.containsFailure(TagMapperError.NOT_FOUND)) {
            return Result.failure(tagName.getFailure());
        }
        // The only failure left at this point is a name that is present but rejected by
        // TagName.isValidTagName.
        if (tagName.isFailure()) {
            LOG.error(EDefaultLogType.GENERIC_LOG_TYPE, "Failed to read tag name at index %d from ticket".formatted(index));
            return Result.failure(tagName.getFailure());
        }
        Result<String, StringConverter.StringConverterError> clazz = StringConverter.fromTicket(tagClassKey(index), ticket);
        if (clazz.isFailure()) {
            LOG.error(EDefaultLogType.GENERIC_LOG_TYPE, "Failed to read tag class at index %d from ticket".formatted(index));
            return Result.failure(TagMapperError.MAPPING_ERROR);
        }
        // The stored class name must equal the fully qualified name of TagImpl, the only
        // implementation built below; any other name gives UNKNOWN_IMPLEMENTATION.
        if (!clazz.contains(TagImpl.class.getName())) {
            LOG.error(EDefaultLogType.GENERIC_LOG_TYPE, "Unknown tag implementation %s at index %d in ticket".formatted(clazz.get(), index));
            return Result.failure(TagMapperError.UNKNOWN_IMPLEMENTATION);
        }
        Result<Instant, InstantConverter.InstantConverterError> issuedAt = InstantConverter.fromTicket(tagIssuedAtKey(index), ticket);
        if (issuedAt.isFailure()) {
            LOG.error(EDefaultLogType.GENERIC_LOG_TYPE, "Failed to read tag issued timestamp at index %d from ticket".formatted(index));
            return Result.failure(TagMapperError.MAPPING_ERROR);
        }
        // A missing timeout class comes back as an empty Optional, so a tag without a timeout
        // still maps. Only a timeout that is present but unreadable or unknown fails here.
        Result<? extends Optional<? extends TagTimeout>, TagTimeoutMapper.TagTimeoutMapperError> tagTimeout = findTagTimeout(ticket, index);
        if (tagTimeout.isFailure()) {
            LOG.error(EDefaultLogType.GENERIC_LOG_TYPE, "Failed to read tag timeout at index %d from ticket".formatted(index));
            return Result.failure(TagMapperError.MAPPING_ERROR);
        }
        // map(Function.identity()) turns the wildcard Optional<? extends TagTimeout> into an
        // Optional<TagTimeout>.
        TagImpl tag = new TagImpl(tagName.get(), issuedAt.get(), tagTimeout.get().map(Function.identity()));
        return Result.result(tag);
    }

    private Result<TagName, TagMapperError> findTagName(Ticket ticket, int index) {
        return StringConverter.fromTicket(tagNameKey(index), ticket)
                .or(error -> Result.failure(TagMapperError.NOT_FOUND))
                .filter(TagName::isValidTagName, TagMapperError.MAPPING_ERROR)
                .mapResult(TagName::tagName);
    }

    /**
     * A success is wrapped in Optional.of, and NOT_FOUND becomes a successful empty Optional. The
     * other two errors stay failures.
     */
    private Result<? extends Optional<? extends TagTimeout>, TagTimeoutMapper.TagTimeoutMapperError> findTagTimeout(Ticket ticket, int index) {
        return tagTimeoutMapper.fromTicket(ticket, index)
                .mapResult(Optional::of)
                .or(error -> switch (error) {
                    case NOT_FOUND -> Result.result(Optional.empty());
                    case MAPPER_ERROR, UNKNOWN_IMPLEMENTATION -> Result.failure(error);
                });
    }

    /**
     * For index 0 the keys are "tagName0", "tagClass0" and "tagIssuedAt0".
     */
    private static String tagNameKey(int index) {
        return TICKET_KEY_TAG_NAME + index;
    }

    private static String tagClassKey(int index) {
        return TICKET_KEY_TAG_CLASS + index;
    }

    private static String tagIssuedAtKey(int index) {
        return TICKET_KEY_TAG_ISSUED_AT + index;
    }
}
