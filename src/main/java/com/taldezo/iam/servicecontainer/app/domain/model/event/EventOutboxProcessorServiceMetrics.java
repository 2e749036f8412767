/*
 * Snapshot of the outbox: unprocessed event count, load and failures.
 */
package com.taldezo.iam.servicecontainer.app.domain.model.event;

public record EventOutboxProcessorServiceMetrics(int unprocessedEventsCount, double load, int failures) {
}
