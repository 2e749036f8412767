package com.taldezo.iam.servicecontainer.app.domain.service.event;

/**
 * A data object to be sent to an Event Hub.
 */
public interface EventHubData {
}
