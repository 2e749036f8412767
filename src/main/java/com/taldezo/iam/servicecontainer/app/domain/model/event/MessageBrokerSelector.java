/*
 * Pairs an event filter with a supplier of a broker connector, so that each broker receives only
 * the events that pass its filter.
 */
package com.taldezo.iam.servicecontainer.app.domain.model.event;

import com.taldezo.iam.common.api.domain.model.event.EventData;
import com.taldezo.iam.common.api.domain.model.event.MessageBrokerConnector;
import com.taldezo.iam.common.api.domain.model.event.MessageBrokerSendResult;

import lombok.RequiredArgsConstructor;

import java.util.List;
import java.util.function.Predicate;
import java.util.function.Supplier;

@RequiredArgsConstructor
public final class MessageBrokerSelector {

    private final Predicate<EventData> filter;
    private final Supplier<MessageBrokerConnector> messageBroker;


    public MessageBrokerSendResult sendMatchingEvents(List<EventData> events) {
        final List<EventData> toSend = events.stream().filter(filter).toList();
        // The supplier is called only when at least one event matches, so a batch with no matches
        // never reaches the broker and yields an empty result.
        if (!toSend.isEmpty()) {
            return messageBroker.get().send(toSend);
        } else {
            return MessageBrokerSendResult.empty();
        }
    }
}
