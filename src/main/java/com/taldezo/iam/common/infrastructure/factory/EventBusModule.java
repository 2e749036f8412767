/*
 * Wires the request-scoped event bus that serves as the EventPublisher. Subscribers come from two
 * sources: types listed in EventSubscribers, which are instantiated through the injector, and
 * subscribers from configuration. The factory merges both into one collection, which is handed to
 * the EventBus together with an optional outbox publisher. Only EventPublisher is exposed; the bus
 * and the subscriber collections stay private to this module.
 */
package com.taldezo.iam.common.infrastructure.factory;

import com.taldezo.iam.base.api.domain.model.event.DomainEventSubscriber;
import com.taldezo.iam.base.domain.model.event.EventPublisher;
import com.taldezo.iam.base.infrastructure.event.EventBus;
import com.taldezo.iam.common.infrastructure.event.ConfiguredEventSubscribers;
import com.taldezo.iam.common.infrastructure.event.EventSubscribers;
import com.taldezo.iam.common.infrastructure.event.EventSubscribersFactory;
import com.taldezo.iam.common.infrastructure.event.OutboxEventPublisher;
import com.taldezo.iam.common.infrastructure.event.ScannedEventSubscribers;
import com.google.inject.Injector;
import com.google.inject.PrivateModule;
import com.google.inject.Provides;
import com.google.inject.servlet.RequestScoped;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Optional;

public final class EventBusModule extends PrivateModule {

    @Provides
    @RequestScoped
    EventBus eventBus(Collection<DomainEventSubscriber<?>> domainEventSubscribers,
        Optional<OutboxEventPublisher> outboxPublisher) {
        // The optional outbox publisher is widened to EventPublisher by a cast inside map. When it
        // is absent, the bus receives an empty Optional.
        return new EventBus(domainEventSubscribers, outboxPublisher.map(EventPublisher.class::cast));
    }

    @Provides
    Collection<DomainEventSubscriber<?>> provideAllDomainEventSubscribers(
        ScannedEventSubscribers scannedEventSubscribers, ConfiguredEventSubscribers configuredEventSubscribers) {
        // The double cast through the raw Collection adapts the merged result to the wildcard
        // subscriber type; a cast copies nothing.
        return (Collection<DomainEventSubscriber<?>>) (Collection) EventSubscribersFactory.eventSubscribersFactory(scannedEventSubscribers, configuredEventSubscribers)
                .merge();
    }

    @Provides
    ScannedEventSubscribers provideScannedDomainEventSubscribers(EventSubscribers eventSubscribers, Injector injector) {
        // The list is presized to the number of subscriber types, since exactly one instance is
        // added per type.
        List<DomainEventSubscriber<?>> subscribers = new ArrayList<>(eventSubscribers.getSubscriberTypes().size());
        for (Class<? extends DomainEventSubscriber> subscriberType : eventSubscribers.getSubscriberTypes()) {
            // Each type is built by the injector, so its own dependencies are injected and any
            // scope on that type applies.
            DomainEventSubscriber<?> subscriber = injector.getInstance(subscriberType);
            subscribers.add(subscriber);
        }
        return ScannedEventSubscribers.scannedEventSubscribers((Collection) subscribers);
    }
    @Override
    protected void configure() {
        // Because both this binding and the eventBus provider are request-scoped, every
        // EventPublisher injected within one request is the same bus with the same subscriber set.
        bind(EventPublisher.class).to(EventBus.class).in(RequestScoped.class);
        expose(EventPublisher.class);
    }
}
