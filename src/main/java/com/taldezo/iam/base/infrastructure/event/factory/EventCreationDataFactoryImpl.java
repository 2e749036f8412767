/*
 * Builds event creation data from injected parts: each call takes a new id from the supplier and
 * the current instant from the time provider, while the same source and metadata objects are
 * reused on every call.
 */
package com.taldezo.iam.base.infrastructure.event.factory;

import com.taldezo.iam.base.api.domain.model.event.EventId;
import com.taldezo.iam.base.api.domain.model.event.metadata.EventMetadata;
import com.taldezo.iam.base.api.domain.model.event.source.EventSource;
import com.taldezo.iam.base.domain.model.event.EventCreationData;
import com.taldezo.iam.base.misc.time.TimeProvider;

import jakarta.inject.Inject;

import java.util.function.Supplier;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.NonNull;
import lombok.experimental.FieldDefaults;

@AllArgsConstructor(access = AccessLevel.PACKAGE, onConstructor_ = @Inject)
@Builder(access = AccessLevel.PUBLIC)
@FieldDefaults(level = AccessLevel.PRIVATE, makeFinal = true)
public final class EventCreationDataFactoryImpl implements EventCreationDataFactory {
    @NonNull
    Supplier<EventId> eventIdSupplier;
    @NonNull
    EventSource source;
    @NonNull
    EventMetadata metadata;
    @NonNull
    TimeProvider timeProvider;

    @Override
    public EventCreationData newEventCreationData() {
        return EventCreationData.builder()
                .id(eventIdSupplier.get())
                .source(source)
                .metadata(metadata)
                .createdAt(timeProvider.getCurrentInstant())
                .build();
    }
}
