/*
 * Builds the outbox payload for a domain event in two stages. A base mapping adds id, type,
 * creation time and the application identifier as source, plus the user id for user events.
 * Mapper-derived data and source and provider-supplied custom data are then added on top. A new
 * builder is created for each call.
 */
package com.taldezo.iam.common.infrastructure.event;

import com.taldezo.iam.base.api.domain.model.event.DomainEvent;
import com.taldezo.iam.common.api.domain.model.event.EventData;
import com.taldezo.iam.common.api.domain.model.event.UserEvent;
import com.taldezo.iam.core.misc.util.config.Config;

import jakarta.inject.Inject;
import jakarta.inject.Provider;

import java.util.Map;

public final class OutboxEventSerializer {

    private final Provider<DomainEventMapper> domainEventMapper;
    private final Provider<CustomEventDataProvider> customDataProvider;

    @Inject
    public OutboxEventSerializer(Provider<DomainEventMapper> domainEventMapper, Provider<CustomEventDataProvider> customDataProvider) {
        this.domainEventMapper = domainEventMapper;
        this.customDataProvider = customDataProvider;
    }

    /**
     * The mapper is fetched from its provider twice, once for data and once for source, and both
     * results go into the builder that already holds the base fields. For a UserEvent the data
     * section therefore receives the userId map first and the mapper's data afterwards.
     */
    public EventData.EventPayload serialize(DomainEvent event) {
        return baseEventMapping(event)
            .addData(domainEventMapper.get().toEventPayloadData(event).data())
            .addSource(domainEventMapper.get().toEventPayloadSource(event.source()).source())
            .addCustomData(customDataProvider.get().provideCustomData(event))
            .build();
    }

    private EventPayloadBuilder baseEventMapping(DomainEvent event) {
        final var builder = new EventPayloadBuilder()
            .addEventId(event.id().value())
            .addEventType(event.type().name())
            .addOccurredAt(event.createdAt())
            .addSource(Map.of("application", Config.getAppIdentifier().id()));

        // Only user events get a userId entry; every other event starts with no data from the base
        // mapping.
        if (event instanceof UserEvent) {
            final var data = Map.<String, Object> of("userId", ((UserEvent)event).userId().getValue());
            builder.addData(data);
        }
        return builder;
    }
}
