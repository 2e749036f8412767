/*
 * Event metadata item that holds a User-Agent request header value. The private constructor leaves
 * the static factory as the only way to build one, and type() reports one fixed standard type for
 * every instance.
 */
package com.taldezo.iam.common.domain.model.event;

import com.taldezo.iam.base.api.domain.model.event.metadata.EventMetadataItem;
import com.taldezo.iam.base.api.domain.model.event.metadata.EventMetadataItemType;
import com.taldezo.iam.base.api.domain.model.event.metadata.StandardEventMetadataItemType;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.NonNull;
import lombok.Value;
import lombok.experimental.Accessors;

/**
 * Lombok makes the field final and derives equality from it, and with fluent accessors the getter
 * is value().
 */
@Value
@AllArgsConstructor(access = AccessLevel.PRIVATE)
@SuppressFBWarnings(justification = "generated code")
@Accessors(fluent = true)
public class UserAgentRequestHeaderEventMetadataItem implements EventMetadataItem {

    /**
     * Lombok adds a null check to the constructor, so userAgentMetadata(null) throws
     * NullPointerException.
     */
    @NonNull
    String value;

    public static UserAgentRequestHeaderEventMetadataItem userAgentMetadata(String value) {
        return new UserAgentRequestHeaderEventMetadataItem(value);
    }

    @Override
    public EventMetadataItemType type() {
        return StandardEventMetadataItemType.USER_AGENT_REQUEST_HEADER;
    }

    @Override
    public String toString() {
        // Renders in header-line form, e.g. value "curl/8.0" gives "User-Agent: curl/8.0".
        return String.format("User-Agent: %s", value);
    }
}
