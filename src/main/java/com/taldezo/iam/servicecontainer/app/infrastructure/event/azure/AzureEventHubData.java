/*
 * Wraps payload bytes in an Event Hubs EventData tagged with the application/json content type,
 * ready to be added to an AzureEventHubBatch.
 */
package com.taldezo.iam.servicecontainer.app.infrastructure.event.azure;

import com.taldezo.iam.servicecontainer.app.domain.service.event.EventHubData;
import com.azure.core.util.BinaryData;
import com.azure.messaging.eventhubs.EventData;

import lombok.Getter;

public final class AzureEventHubData implements EventHubData {

  @Getter private final EventData data;

  public AzureEventHubData(BinaryData data) {
    this.data = new EventData(data);
    this.data.setContentType("application/json");
  }
}
