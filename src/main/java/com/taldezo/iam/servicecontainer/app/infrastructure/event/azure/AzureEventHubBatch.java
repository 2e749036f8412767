/*
 * Adapts an Azure Event Hubs batch to the domain EventHubBatch interface, passing additions, count
 * and size limit to the wrapped SDK batch that AzureEventHubClient creates and later sends.
 */
package com.taldezo.iam.servicecontainer.app.infrastructure.event.azure;

import com.taldezo.iam.servicecontainer.app.domain.service.event.EventHubBatch;
import com.taldezo.iam.servicecontainer.app.domain.service.event.EventHubData;
import com.azure.messaging.eventhubs.EventDataBatch;

import lombok.Getter;
import lombok.RequiredArgsConstructor;

@RequiredArgsConstructor
public final class AzureEventHubBatch implements EventHubBatch {

  @Getter private final EventDataBatch batch;

  @Override
  public boolean tryAdd(EventHubData data) {
    // The cast means only AzureEventHubData can be added; false means the event did not fit.
    return batch.tryAdd(((AzureEventHubData) data).getData());
  }

  @Override
  public int getCount() {
    return batch.getCount();
  }

  @Override
  public int getMaxSizeInBytes() {
    return batch.getMaxSizeInBytes();
  }
}
