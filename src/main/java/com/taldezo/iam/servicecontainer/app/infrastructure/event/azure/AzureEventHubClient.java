/*
 * Puts an Event Hubs producer client behind the domain EventHubClient. It creates batches tied to
 * an optional partition key and sends only batches it created itself, because send unwraps
 * AzureEventHubBatch.
 */
package com.taldezo.iam.servicecontainer.app.infrastructure.event.azure;

import com.taldezo.iam.servicecontainer.app.domain.service.event.EventHubBatch;
import com.taldezo.iam.servicecontainer.app.domain.service.event.EventHubClient;
import com.azure.messaging.eventhubs.EventHubProducerClient;
import com.azure.messaging.eventhubs.models.CreateBatchOptions;

import jakarta.annotation.Nullable;

import lombok.RequiredArgsConstructor;

@RequiredArgsConstructor
public final class AzureEventHubClient implements EventHubClient {

  private final EventHubProducerClient client;
  private final @Nullable String partitionKey;

  @Override
  public EventHubBatch createBatch() {
    var options = new CreateBatchOptions();
    // A null key leaves the options untouched, so batches carry no partition key.
    if (partitionKey != null) {
      options.setPartitionKey(partitionKey);
    }
    return new AzureEventHubBatch(client.createBatch(options));
  }

  @Override
  public void send(EventHubBatch batch) {
    client.send(((AzureEventHubBatch) batch).getBatch());
  }

  @Override
  public void testConnection() {
    // Fetching the hub properties is a round trip to the service, so a bad namespace, hub name or
    // credential surfaces here as an exception.
    client.getEventHubProperties();
  }

  @Override
  public void close() {
    client.close();
  }
}
