/*
 * Immutable holder of the values every event starts from: id, source, metadata and creation
 * instant. It is built through the Lombok builder, read through fluent accessors, and build()
 * throws if any field is null.
 */
package com.taldezo.iam.base.domain.model.event;

import com.taldezo.iam.base.api.domain.model.event.EventId;
import com.taldezo.iam.base.api.domain.model.event.metadata.EventMetadata;
import com.taldezo.iam.base.api.domain.model.event.source.EventSource;

import java.time.Instant;

import lombok.Builder;
import lombok.NonNull;
import lombok.Value;
import lombok.experimental.Accessors;

@Builder
@Value
@Accessors(fluent = true)
public class EventCreationData {

    @NonNull
    EventId id;

    @NonNull
    EventSource source;

    @NonNull
    EventMetadata metadata;

    @NonNull
    Instant createdAt;


}
