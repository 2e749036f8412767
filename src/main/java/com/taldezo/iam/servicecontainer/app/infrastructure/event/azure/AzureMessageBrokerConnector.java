/*
 * Sends domain events to Azure Event Hubs as JSON. Payloads are serialised and packed into as few
 * batches as will fit, then sent through the EventHubClient. The outcome is all or nothing: every
 * event id is reported either as succeeded or as failed.
 */
package com.taldezo.iam.servicecontainer.app.infrastructure.event.azure;

import static com.taldezo.iam.elog.api.ELoggerFactory.getLogger;
import static com.taldezo.iam.elog.api.LogTypes.EXTERNAL_SERVICE_ACCESS;

import com.taldezo.iam.base.api.domain.model.event.EventId;
import com.taldezo.iam.base.api.domain.model.exception.FailureException;
import com.taldezo.iam.common.api.domain.model.event.EventData;
import com.taldezo.iam.common.api.domain.model.event.MessageBrokerConnector;
import com.taldezo.iam.common.api.domain.model.event.MessageBrokerSendResult;
import com.taldezo.iam.elog.api.ELogger;
import com.taldezo.iam.servicecontainer.app.domain.service.event.EventHubClient;
import com.taldezo.iam.servicecontainer.app.domain.service.event.EventHubData;
import com.azure.core.amqp.exception.AmqpException;
import com.azure.core.util.BinaryData;

import jakarta.annotation.Nonnull;

import java.util.List;

import lombok.RequiredArgsConstructor;

@RequiredArgsConstructor
public final class AzureMessageBrokerConnector implements MessageBrokerConnector {

  private static final ELogger LOG = getLogger(AzureMessageBrokerConnector.class);

  private final EventHubClient client;

  @Override
  public MessageBrokerSendResult send(List<EventData> events) {
    // Serialisation runs before the try, so an exception from BinaryData.fromObject propagates to
    // the caller instead of becoming a failure result.
    var azureEvents = prepareEventData(events);
    var eventIds = getEventIds(events);

    try {
      sendEvents(azureEvents);
    } catch (AmqpException e) {
      // Transient AMQP errors are logged at error level and others at fatal; both return failures.
      if (e.isTransient()) {
        LOG.error(
            EXTERNAL_SERVICE_ACCESS,
            "Received error from Azure Event Hub while sending events: %s"
                .formatted(e.getMessage()));
      } else {
        LOG.fatal(
            EXTERNAL_SERVICE_ACCESS,
            "Client error while connecting to Azure Event Hub: %s".formatted(e.getMessage()));
      }

      // Every id is reported as failed, even ids from batches already sent earlier in this call.
      return MessageBrokerSendResult.allFailures(eventIds);
    } catch (Exception e) {
      LOG.fatal(
          EXTERNAL_SERVICE_ACCESS,
          "General error while sending events to Azure Event Hub: %s".formatted(e.getMessage()));
      return MessageBrokerSendResult.allFailures(eventIds);
    }

    return MessageBrokerSendResult.allSucceeded(eventIds);
  }

  private void sendEvents(List<EventHubData> events) {
    // Batches are filled greedily: with events A, B and C where C does not fit, A and B go into
    // the first batch, which is sent, and C starts a second batch that is sent after the loop.
    var currentBatch = client.createBatch();

    for (EventHubData eventData : events) {
      if (currentBatch.tryAdd(eventData)) {
        continue;
      }

      client.send(currentBatch);

      currentBatch = client.createBatch();

      // An event too large even for an empty batch aborts the whole send, with the size limit in
      // the message.
      if (!currentBatch.tryAdd(eventData)) {
        throw new FailureException(
            "Event is too large for an empty batch. Max size: " + currentBatch.getMaxSizeInBytes());
      }
    }

    // An empty event list sends nothing and still reports success for an empty id list.
    if (currentBatch.getCount() > 0) {
      client.send(currentBatch);
    }
  }

  @Nonnull
  private static List<EventHubData> prepareEventData(List<EventData> events) {
    return events.stream()
        .map(e -> e.payload().value())
        .map(BinaryData::fromObject)
        .map(AzureEventHubData::new)
        .map(EventHubData.class::cast)
        .toList();
  }

  private static List<EventId> getEventIds(List<EventData> events) {
    return events.stream().map(EventData::eventId).toList();
  }
}
