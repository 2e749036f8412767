/*
 * Sends a batch of EventData and reports the per-event outcome as a MessageBrokerSendResult.
 */
package com.taldezo.iam.common.api.domain.model.event;

import java.util.List;

public interface MessageBrokerConnector {

  MessageBrokerSendResult send(List<EventData> events);
}
