/*
 * Contract that turns a domain event and a resource key into a translated message string.
 */
package com.taldezo.iam.common.domain.service.event;

import com.taldezo.iam.base.api.domain.model.event.DomainEvent;
import com.taldezo.iam.common.domain.model.locale.ResourceKey;

public interface DomainEventMessageProvider {
  String translate(DomainEvent domainEvent, ResourceKey messageKey);
}
