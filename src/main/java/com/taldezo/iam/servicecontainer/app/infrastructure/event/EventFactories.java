/*
 * Builds the service container's UserEventFactory and keeps it in a static field that other code
 * reads through userFactory(). buildEventFactories chooses the publisher. If an outbox
 * configuration is present, events are serialized and written to the outbox through
 * OutboxEventPublisher; otherwise SilentEventPublisher is used. Until buildEventFactories or
 * setFactories has run, userFactory() returns null, so the build must happen before any event is
 * created.
 */
package com.taldezo.iam.servicecontainer.app.infrastructure.event;

import com.taldezo.iam.base.api.domain.model.event.EventId;
import com.taldezo.iam.base.domain.model.event.EventMetadataImpl;
import com.taldezo.iam.base.domain.model.event.EventPublisher;
import com.taldezo.iam.base.domain.service.event.SilentEventPublisher;
import com.taldezo.iam.base.infrastructure.event.factory.EventCreationDataFactory;
import com.taldezo.iam.base.infrastructure.event.factory.EventCreationDataFactoryImpl;
import com.taldezo.iam.base.misc.time.RealTimeProvider;
import com.taldezo.iam.common.api.domain.model.store.user.UserStore;
import com.taldezo.iam.common.application.configuration.event.OutboxRepositoryConfig;
import com.taldezo.iam.common.domain.model.event.UserEventFactory;
import com.taldezo.iam.common.domain.service.event.EventOrderingTiebreaker;
import com.taldezo.iam.common.domain.service.event.EventOutboxRepository;
import com.taldezo.iam.common.infrastructure.event.CustomEventDataProvider;
import com.taldezo.iam.common.infrastructure.event.DomainEventMapper;
import com.taldezo.iam.common.infrastructure.event.EmptyEventDataProvider;
import com.taldezo.iam.common.infrastructure.event.OutboxEventPublisher;
import com.taldezo.iam.common.infrastructure.event.OutboxEventSerializer;
import com.taldezo.iam.common.infrastructure.event.UserEventFactoryImpl;
import com.taldezo.iam.common.infrastructure.event.UserStoreEventDataProvider;
import com.taldezo.iam.common.infrastructure.repository.EventOutboxRepositoryImpl;
import com.taldezo.iam.servicecontainer.app.domain.model.event.ServiceContainerTaskEventSource;
import com.google.common.annotations.VisibleForTesting;

import java.util.Optional;

import org.mapstruct.factory.Mappers;

/**
 * Creates and provides the event factory for user events.
 */
public final class EventFactories {

    /**
     * This field is shared across the whole process, and each later call of buildEventFactories or
     * setFactories replaces it.
     */
    private static UserEventFactory userEventFactory;

    public static UserEventFactory userFactory() {
        return userEventFactory;
    }

    @VisibleForTesting
    public static void setFactories(UserEventFactory userEventFactory) {
        EventFactories.userEventFactory = userEventFactory;
    }

    public static void buildEventFactories(Optional<OutboxRepositoryConfig> outboxRepositoryConfig,
            Optional<UserStore> userStore) {
        EventPublisher eventPublisher = outboxRepositoryConfig.isPresent()
                ? createOutboxEventPublisher(outboxRepositoryConfig.get(), userStore)
                : SilentEventPublisher.get();
        EventCreationDataFactory eventCreationDataFactory = eventCreationDataFactory();
        // Both dependencies are handed over as suppliers. The publisher supplier always returns
        // the single publisher chosen above.
        var userEventFactory = new UserEventFactoryImpl(eventCreationDataFactory::newEventCreationData, () -> eventPublisher);
        setFactories(userEventFactory);
    }

    private static EventCreationDataFactory eventCreationDataFactory() {
        // Every event gets a fresh EventId, a ServiceContainerTaskEventSource as its source, and a
        // timestamp from the real clock.
        return EventCreationDataFactoryImpl.builder() //
                .eventIdSupplier(EventId::newEventId) //
                .source(new ServiceContainerTaskEventSource()) //
                .metadata(EventMetadataImpl.eventMetadata()) //
                .timeProvider(new RealTimeProvider()) //
                .build();
    }

    private static OutboxEventPublisher createOutboxEventPublisher(OutboxRepositoryConfig outboxRepositoryConfig,
            Optional<UserStore> userStore) {
        EventOutboxRepository outboxRepository = new EventOutboxRepositoryImpl(outboxRepositoryConfig.jooqConfig());
        // Mappers.getMapper loads the class named after the interface plus "Impl", which here is
        // ServiceContainerDomainEventMapperImpl.
        DomainEventMapper mapper = Mappers.getMapper(ServiceContainerDomainEventMapper.class);
        // When a user store is present, UserStoreEventDataProvider adds data from it; otherwise
        // EmptyEventDataProvider is used. The cast widens the Optional's element type so that
        // orElseGet can supply the other implementation.
        CustomEventDataProvider eventDataProvider = userStore
                .map(store -> (CustomEventDataProvider) new UserStoreEventDataProvider(() -> store))
                .orElseGet(EmptyEventDataProvider::new);
        OutboxEventSerializer outboxEventSerializer = new OutboxEventSerializer(() -> mapper, () -> eventDataProvider);
        EventOrderingTiebreaker tiebreaker = new EventOrderingTiebreaker();
        // The last argument is a predicate that returns false for every event.
        return new OutboxEventPublisher(() -> outboxRepository, () -> outboxEventSerializer, () -> tiebreaker,
                event -> false);
    }

    /**
     * Only the static methods are meant to be used, so the constructor is private.
     */
    private EventFactories() {
    }
}
