package com.taldezo.iam.servicecontainer.app.domain.service.event;

/**
 * Collects events so they can be sent to an Event Hub together in one send call.
 */
public interface EventHubBatch {

    /**
     * Try to add an event to the batch.
     *
     * @param eventData The event to add to the batch.
     * @see EventHubBatch#getMaxSizeInBytes()
     */
    boolean tryAdd(EventHubData eventData);

    /**
     * The count of EventData in this batch.
     */
    int getCount();

    /**
     * The maximum size of the batch, in bytes.
     */
    int getMaxSizeInBytes();


}
