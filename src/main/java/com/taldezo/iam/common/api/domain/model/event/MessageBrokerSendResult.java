/*
 * Outcome of a broker send, split into the ids of sent events and the ids of failed events.
 * Factories build the empty, all-failed and all-succeeded cases, each with an empty list on the
 * unused side.
 */
package com.taldezo.iam.common.api.domain.model.event;

import com.taldezo.iam.base.api.domain.model.event.EventId;

import java.util.Collections;
import java.util.List;

public record MessageBrokerSendResult(List<EventId> sent, List<EventId> failed) {

  /**
   * This is true when the id is in either list, so it reports that the event appears in the
   * result, not that the send succeeded.
   */
  public boolean contains(EventId eventId) {
    return sent.contains(eventId) || failed.contains(eventId);
  }

  public static MessageBrokerSendResult empty() {
    return new MessageBrokerSendResult(Collections.emptyList(), Collections.emptyList());
  }

  public static MessageBrokerSendResult allFailures(List<EventId> failed) {
    return new MessageBrokerSendResult(Collections.emptyList(), failed);
  }

  public static MessageBrokerSendResult allSucceeded(List<EventId> sent) {
    return new MessageBrokerSendResult(sent, Collections.emptyList());
  }
}
