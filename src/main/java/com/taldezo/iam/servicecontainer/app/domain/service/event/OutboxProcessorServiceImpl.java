package com.taldezo.iam.servicecontainer.app.domain.service.event;

import com.taldezo.iam.common.api.domain.model.event.EventData;
import com.taldezo.iam.common.api.domain.model.event.MessageBrokerSendResult;
import com.taldezo.iam.common.domain.service.event.EventOutboxRepository;
import com.taldezo.iam.elog.api.EDefaultLogType;
import com.taldezo.iam.elog.api.ELogger;
import com.taldezo.iam.elog.api.ELoggerFactory;
import com.taldezo.iam.servicecontainer.app.domain.model.event.MessageBrokerSelector;
import com.taldezo.iam.servicecontainer.app.domain.model.event.ProcessedEvents;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;

import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.List;

/**
 * Implementation of {@link OutboxProcessorService} that processes events from an outbox table and sends them to configured message brokers.
 * Processing is serialized by a global lock.
 */
@AllArgsConstructor(access = AccessLevel.PUBLIC, onConstructor = @__(@SuppressFBWarnings(justification = "generated code")))
public final class OutboxProcessorServiceImpl implements OutboxProcessorService {
    private static final ELogger LOG = ELoggerFactory.getLogger(OutboxProcessorServiceImpl.class);
    // Static, so every instance shares this lock and outbox processing is serialized across the
    // JVM, not per instance.
    private static final Object LOCK = new Object();

    private final EventOutboxRepository repository;
    private final List<MessageBrokerSelector> messageBrokerSelectors;
    private final int batchSize;


    /**
     * Processes the next events found in the event outbox.
     * Events are sent to the message brokers that are configured for them.
     * Once processed, events are deleted from the event outbox.
     *
     * @return result of processing events from outbox
     */
    @Override
    public ProcessedEvents processOutbox() {
        synchronized (LOCK) {
            var start = Instant.now();

            // At most batchSize events are taken per call; the rest stay for later calls.
            List<EventData> nextEvents = repository.getNext(batchSize);
            if (nextEvents.isEmpty()) {
                // An empty outbox reports zero sent, failed and discarded.
                return new ProcessedEvents(0, 0, 0);
            }

            int sent = 0;
            int failed = 0;
            // Mutable copy; after each broker, the events it reports are removed so later brokers
            // only see the rest.
            List<EventData> unsentEvents = new ArrayList<>(nextEvents);

            for (var messageBroker : messageBrokerSelectors) {
                MessageBrokerSendResult result = messageBroker.sendMatchingEvents(unsentEvents);
                if (!result.sent().isEmpty()) {
                    // Sent events are deleted right after each broker, so they are already gone if
                    // a later broker throws.
                    repository.deleteByEventIds(result.sent());
                }
                unsentEvents = unsentEvents.stream()
                    .filter(event -> !result.contains(event.eventId()))
                    .toList();

                sent += result.sent().size();
                failed += result.failed().size();
            }

            // remove all events that were not handled by any message broker
            if (!unsentEvents.isEmpty()) {
                // Events still left after every broker are deleted without being sent, so they are
                // not fetched again.
                repository.deleteByEventIds(unsentEvents.stream().map(EventData::eventId).toList());
                LOG.debug("Deleted " + unsentEvents.size() + " events that were not sent to any message broker.");
            }

            if (sent > 0) {
                LOG.debug("Successfully processed and deleted " + sent + " events in " + Duration.between(start, Instant.now()).toMillis() + "ms.");
            }

            if (failed > 0) {
                LOG.error(EDefaultLogType.GENERIC_LOG_TYPE, "Failed to send " + failed + " events to message broker.");
            }

            // The third count is the number of events deleted above without being sent.
            return new ProcessedEvents(sent, failed, unsentEvents.size());
        }
    }

    /**
     * Returns the number of unprocessed events in the event outbox.
     */
    @Override
    public int getUnprocessedEventsCount() {
        return repository.count();
    }
}
