/*
 * Base class for domain events that keeps the shared creation data and a display name, and answers
 * id, creation time, source and metadata by handing each call to that creation data. Subclasses
 * pass both values to the Lombok all-args constructor, and the NonNull checks there make it throw
 * for a null argument.
 */
package com.taldezo.iam.base.domain.model.event;

import com.taldezo.iam.base.api.domain.model.event.DomainEvent;
import com.taldezo.iam.base.api.domain.model.event.EventId;
import com.taldezo.iam.base.api.domain.model.event.metadata.EventMetadata;
import com.taldezo.iam.base.api.domain.model.event.source.EventSource;

import java.time.Instant;

import lombok.AllArgsConstructor;
import lombok.NonNull;

@AllArgsConstructor
public abstract class AbstractDomainEvent implements DomainEvent {

    @NonNull
    private final EventCreationData eventCreationData;

    @NonNull
    private final String displayName;

    public EventId id() {
        return eventCreationData.id();
    }

    public Instant createdAt() {
        return eventCreationData.createdAt();
    }

    public EventSource source() {
        return eventCreationData.source();
    }

    public EventMetadata metadata() {
        return eventCreationData.metadata();
    }

    @Override
    public String displayName() {
        return displayName;
    }

}
