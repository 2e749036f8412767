/*
 * Writes domain events to an outbox through the repository instead of delivering them directly.
 * Each published event is either dropped by a predicate or turned into an insert record carrying
 * its id, type, a tiebreaker sequence and a serialized payload. All collaborators are held as
 * providers and resolved inside each publish call, so every call uses whatever instance the
 * container supplies at that moment. No state is kept between calls.
 */
package com.taldezo.iam.common.infrastructure.event;

import com.taldezo.iam.base.api.domain.model.event.DomainEvent;
import com.taldezo.iam.base.domain.model.event.EventPublisher;
import com.taldezo.iam.base.misc.log.LogUtil;
import com.taldezo.iam.common.domain.service.event.EventOrderingTiebreaker;
import com.taldezo.iam.common.domain.service.event.EventOutboxRepository;
import com.taldezo.iam.elog.api.ELogger;
import com.taldezo.iam.elog.api.ELoggerFactory;

import jakarta.inject.Provider;

import java.util.function.Predicate;

public final class OutboxEventPublisher implements EventPublisher {

    private static final ELogger LOG = ELoggerFactory.getLogger(OutboxEventPublisher.class);

    private final Provider<EventOutboxRepository> eventOutboxRepository;
    private final Provider<OutboxEventSerializer> outboxEventSerializer;
    private final Provider<EventOrderingTiebreaker> tiebreaker;
    /**
     * Events for which this predicate returns true are logged at debug level and never reach the
     * outbox.
     */
    private final Predicate<DomainEvent> skipEvent;

    public OutboxEventPublisher(
        Provider<EventOutboxRepository> eventOutboxRepository,
        Provider<OutboxEventSerializer> outboxEventSerializer,
        Provider<EventOrderingTiebreaker> tiebreaker,
        Predicate<DomainEvent> skipEvent) {
        this.eventOutboxRepository = eventOutboxRepository;
        this.outboxEventSerializer = outboxEventSerializer;
        this.tiebreaker = tiebreaker;
        this.skipEvent = skipEvent;
    }

    @Override
    public void publish(DomainEvent event) {
        if (skipEvent.test(event)) {
            LOG.debug("Skipping " + LogUtil.quote(event.displayName()) + " event publishing to outbox.");
            return;
        }
        LOG.info("Publishing " + LogUtil.quote(event.displayName()) + " event to outbox.");
        final var insertData = EventOutboxRepository.EventOutboxInsertData.builder()
            .eventId(event.id())
            .eventType(event.type())
            .tieBreaker(tiebreaker.get().nextSequence())
            .payload(outboxEventSerializer.get().serialize(event))
            .build();
        // The insert runs only after the whole record has been built, so a failure in the
        // serializer or tiebreaker leaves no outbox row behind.
        eventOutboxRepository.get().insert(insertData);
    }
}
