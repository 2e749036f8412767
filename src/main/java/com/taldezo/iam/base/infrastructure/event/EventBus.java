/*
 * Publishes each domain event first to an optional outbox publisher and then to every subscriber
 * whose declared type accepts the event's runtime class. Each delivery runs inside catchException,
 * so a failure is logged as a warning and neither stops later deliveries nor reaches the caller.
 */
package com.taldezo.iam.base.infrastructure.event;

import com.taldezo.iam.base.api.domain.model.event.DomainEvent;
import com.taldezo.iam.base.api.domain.model.event.DomainEventSubscriber;
import com.taldezo.iam.base.domain.model.event.EventPublisher;
import com.taldezo.iam.elog.api.EDefaultLogType;
import com.taldezo.iam.elog.api.ELogger;
import com.taldezo.iam.elog.api.ELoggerFactory;

import java.util.Collection;
import java.util.Optional;

import lombok.AllArgsConstructor;

@AllArgsConstructor
public final class EventBus implements EventPublisher {

    private static final ELogger LOG = ELoggerFactory.getLogger(EventBus.class);

    private final Collection<DomainEventSubscriber<?>> domainEventSubscribers;
    /**
     * When empty, events go only to the in-process subscribers.
     */
    private final Optional<EventPublisher> outboxPublisher;

    @Override
    public void publish(DomainEvent domainEvent) {
        outboxPublisher.ifPresent(eventPublisher -> catchException(() -> eventPublisher.publish(domainEvent), "publishing to outbox"));
        domainEventSubscribers.forEach(domainEventSubscriber -> handleEvent(domainEventSubscriber, domainEvent));
    }

    private static void handleEvent(DomainEventSubscriber domainEventSubscriber, DomainEvent domainEvent) {
        // Matches subtypes too: a subscriber declared for a supertype receives every event whose
        // class extends it.
        if (domainEventSubscriber.forType().isAssignableFrom(domainEvent.getClass())) {
            catchException(() -> domainEventSubscriber.handleEvent(domainEvent),
                    "handling " + domainEvent.displayName() + " event in " + domainEventSubscriber.getClass().getSimpleName());
        }
    }

    /**
     * Catches only Exception, so an Error still propagates out of publish and skips the remaining
     * deliveries.
     */
    private static void catchException(Runnable action, String description) {
        try {
            action.run();
        } catch (Exception e) {
            LOG.warn(EDefaultLogType.GENERIC_LOG_TYPE, e.getClass().getSimpleName() + " while " + description + ": " + e.getMessage(), e);
        }
    }

}
