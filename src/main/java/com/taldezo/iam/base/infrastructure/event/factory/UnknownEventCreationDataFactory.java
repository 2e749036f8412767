/*
 * Provides one shared factory for events with no known origin: each call gets a freshly generated
 * id, the unknown event source, default metadata and the real current time.
 */
package com.taldezo.iam.base.infrastructure.event.factory;

import com.taldezo.iam.base.api.domain.model.event.EventId;
import com.taldezo.iam.base.domain.model.event.EventCreationData;
import com.taldezo.iam.base.domain.model.event.EventMetadataImpl;
import com.taldezo.iam.base.domain.model.event.UnknownEventSource;
import com.taldezo.iam.base.misc.time.RealTimeProvider;
import com.taldezo.iam.base.misc.time.TimeProvider;

public final class UnknownEventCreationDataFactory implements EventCreationDataFactory {

    /**
     * Single instance handed out by unknownEventCreationDataFactory; the private constructor keeps
     * callers from making others.
     */
    private static final EventCreationDataFactory UNKNOWN_EVENT_CREATION_DATA_FACTORY = new UnknownEventCreationDataFactory();
    /**
     * Fixed to the real clock, so created-at times cannot be steered by an injected time provider.
     */
    private final TimeProvider timeProvider = new RealTimeProvider();

    private UnknownEventCreationDataFactory() {
    }

    @Override
    public EventCreationData newEventCreationData() {
        return EventCreationData.builder()
                .id(EventId.newEventId())
                .source(UnknownEventSource.unknownEventSource())
                .metadata(EventMetadataImpl.eventMetadata())
                .createdAt(timeProvider.getCurrentInstant())
                .build();
    }

    public static EventCreationDataFactory unknownEventCreationDataFactory() {
        return UNKNOWN_EVENT_CREATION_DATA_FACTORY;
    }
}
