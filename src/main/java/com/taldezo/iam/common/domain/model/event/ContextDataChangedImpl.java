/*
 * Represents a domain event recording that one or more context data entries of a user changed.
 * Lombok generates fluent getters for the three fields. The event id, creation time, source and
 * metadata are all read through from the EventCreationData, so that object alone holds the shared
 * event attributes.
 */
package com.taldezo.iam.common.domain.model.event;

import com.taldezo.iam.base.api.domain.model.event.EventId;
import com.taldezo.iam.base.api.domain.model.event.EventType;
import com.taldezo.iam.base.api.domain.model.event.metadata.EventMetadata;
import com.taldezo.iam.base.api.domain.model.event.source.EventSource;
import com.taldezo.iam.base.api.domain.model.user.UserId;
import com.taldezo.iam.base.domain.model.event.EventCreationData;
import com.taldezo.iam.common.api.domain.model.event.ContextDataChanged;

import java.time.Instant;
import java.util.Set;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.NonNull;
import lombok.ToString;
import lombok.experimental.Accessors;

@Getter
@Accessors(fluent = true)
@ToString
@EqualsAndHashCode(callSuper = false)
public final class ContextDataChangedImpl implements ContextDataChanged {

    private final EventCreationData eventCreationData;

    private final UserId userId;

    /**
     * Must hold at least one change, because the constructor rejects an empty set.
     */
    private final Set<ContextDataChange> changes;

    /**
     * Lombok inserts null checks for all three parameters before the body runs, so a null argument
     * fails with NullPointerException before any field is set.
     */
    public ContextDataChangedImpl (@NonNull final EventCreationData eventCreationData,
                                   @NonNull final UserId userId,
                                   @NonNull final Set<ContextDataChange> changes) {
        this.eventCreationData = eventCreationData;
        this.userId            = userId;
        this.changes           = changes;

        // Emptiness is checked after the fields are assigned, but throwing here still means no
        // instance leaves the constructor.
        if (changes.isEmpty()) {
            throw new IllegalArgumentException("The set of changes must not be empty in a context data changed event.");
        }
    }

    @Override
    public EventId id() {
        return eventCreationData.id();
    }

    @Override
    public Instant createdAt() {
        return eventCreationData.createdAt();
    }

    @Override
    public EventSource source() {
        return eventCreationData.source();
    }

    @Override
    public EventMetadata metadata() {
        return eventCreationData.metadata();
    }

    @Override
    public String displayName() {
        return "Context Data Changed";
    }

    @Override
    public EventType type() {
        return CommonEventTypes.CONTEXT_DATA_CHANGED;
    }
}
