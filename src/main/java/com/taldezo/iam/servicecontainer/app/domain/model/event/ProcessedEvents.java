/*
 * Counts of events sent, failed and discarded in one processing run.
 */
package com.taldezo.iam.servicecontainer.app.domain.model.event;

public record ProcessedEvents(int sent, int failed, int discarded) {
}
