package com.taldezo.iam.servicecontainer.app.domain.service.event;

import com.taldezo.iam.servicecontainer.app.domain.model.event.ProcessedEvents;

/**
 * Service for processing events from the event outbox and sending them to message brokers.
 */
public interface OutboxProcessorService {
    /**
     * Processes the next events found in the event outbox.
     * Events are sent to the message brokers that are configured for them.
     * Once processed, events are deleted from the event outbox.
     *
     * @return result of processing events from outbox
     */
    ProcessedEvents processOutbox();

    /**
     * Returns the number of unprocessed events in the event outbox.
     */
    int getUnprocessedEventsCount();
}
