package com.taldezo.iam.servicecontainer.app.domain.service.event;

import java.io.Closeable;

public interface EventHubClient extends Closeable {

    void testConnection();

    /**
     * Create an {@link EventHubBatch}, which can be filled before being sent to the Event Hub.
     *
     * @return the batch.
     */
    EventHubBatch createBatch();

    void send(EventHubBatch batch);

    /**
     * Redeclared without throws IOException, so callers can close it without catching checked
     * exceptions.
     */
    @Override
    void close();
}
