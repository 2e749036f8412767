/*
 * Persistence contract for an event outbox: events are inserted with an id, type, payload and
 * tiebreaker, read back in batches through getNext, counted, and deleted by event id.
 */
package com.taldezo.iam.common.domain.service.event;

import com.taldezo.iam.base.api.domain.model.event.EventId;
import com.taldezo.iam.base.api.domain.model.event.EventType;
import com.taldezo.iam.common.api.domain.model.event.EventData;

import java.util.Collection;
import java.util.List;

import lombok.Builder;

public interface EventOutboxRepository {
  void insert(EventOutboxInsertData eventOutboxData);

  void deleteByEventIds(Collection<EventId> eventIds);

  List<EventData> getNext(int batchSize);

  int count();

  @Builder
  record EventOutboxInsertData(
      EventId eventId, EventType eventType, EventData.EventPayload payload, int tieBreaker) {}
}
