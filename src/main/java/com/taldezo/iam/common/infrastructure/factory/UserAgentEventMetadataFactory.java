/*
 * Adds the request's User-Agent header to event metadata when the header has non-blank text. The
 * header is read, filtered and wrapped as a metadata item in one Optional chain. The result is
 * handed to maybePut on a fresh metadata object.
 */
package com.taldezo.iam.common.infrastructure.factory;

import com.taldezo.iam.base.api.domain.model.event.metadata.EventMetadata;
import com.taldezo.iam.base.domain.model.event.EventMetadataImpl;
import com.taldezo.iam.base.infrastructure.event.RequestEventMetadataFactory;
import com.taldezo.iam.common.domain.model.event.UserAgentRequestHeaderEventMetadataItem;

import jakarta.inject.Inject;
import jakarta.servlet.http.HttpServletRequest;

import java.util.Optional;

import org.apache.commons.lang3.StringUtils;

public class UserAgentEventMetadataFactory implements RequestEventMetadataFactory {

    @Inject
    UserAgentEventMetadataFactory() {}

    @Override
    public EventMetadata metadata(final HttpServletRequest request) {
        return EventMetadataImpl.eventMetadata().maybePut(userAgent(request));
    }

    /**
     * A missing header and a header of only spaces both give an empty Optional, so no user agent
     * item is made.
     */
    private Optional<UserAgentRequestHeaderEventMetadataItem> userAgent(final HttpServletRequest request) {
        return Optional.ofNullable(request.getHeader("User-Agent"))
                .filter(StringUtils::isNotBlank)
                .map(UserAgentRequestHeaderEventMetadataItem::userAgentMetadata);
    }
}
