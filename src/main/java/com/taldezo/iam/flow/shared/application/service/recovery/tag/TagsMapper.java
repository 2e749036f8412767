/*
 * Collects every tag in a ticket by asking TagMapper for index 0, 1, 2 and so on until it reports
 * NOT_FOUND. Any other failure at any index discards the tags read so far and returns
 * MAPPING_ERROR. Example: entries for indices 0 and 1 with no "tagName2" give a set of two tags.
 */
package com.taldezo.iam.flow.shared.application.service.recovery.tag;

import com.taldezo.iam.base.misc.result.Result;
import com.taldezo.iam.core.misc.util.ticket.Ticket;
import com.taldezo.iam.elog.api.EDefaultLogType;
import com.taldezo.iam.elog.api.ELogger;
import com.taldezo.iam.elog.api.ELoggerFactory;
import com.taldezo.iam.flow.api.domain.model.tag.Tag;

import jakarta.inject.Inject;

import java.util.HashSet;
import java.util.Set;

public final class TagsMapper {

    private static final ELogger LOG = ELoggerFactory.getLogger(TagsMapper.class);

    public enum TagsMapperError {
        NOT_UNIQUE,
        MAPPING_ERROR
    }

    private final TagMapper tagMapper;

    @Inject
    public TagsMapper(TagMapper tagMapper) {
        this.tagMapper = tagMapper;
    }

    public Result<Set<Tag>, TagsMapperError> fromTicket(Ticket ticket) {
        // A tag that equals one already read, by equals and hashCode, is kept only once, and the
        // iteration order is unspecified.
        Set<Tag> tags = new HashSet<>();
        int index = 0;
        // tags are stored under consecutive indices; the first missing index ends the list
        while (true) {
            Result<Tag, TagMapper.TagMapperError> tag = tagMapper.fromTicket(ticket, index);
            if (tag.containsFailure(TagMapper.TagMapperError.NOT_FOUND)) {
                break;
            }
            if (tag.isFailure()) {
                LOG.error(EDefaultLogType.GENERIC_LOG_TYPE, "Failed to read tag at index %d from ticket".formatted(index));
                return Result.failure(TagsMapperError.MAPPING_ERROR);
            }
            tags.add(tag.get());
            ++index;
        }
        return Result.result(tags);
    }
}
