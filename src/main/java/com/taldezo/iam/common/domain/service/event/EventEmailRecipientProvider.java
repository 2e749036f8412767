package com.taldezo.iam.common.domain.service.event;

import com.taldezo.iam.base.api.domain.model.email.EmailAddress;
import com.taldezo.iam.base.api.domain.model.event.DomainEvent;
import com.taldezo.iam.base.api.domain.model.plugin.LogicForConfig;
import com.taldezo.iam.common.application.configuration.event.EventEmailRecipientConfig;

import java.util.Optional;

/** Resolves the recipient email address for a domain event. */
@LogicForConfig({
  // Implementations serve the loginapp, adminapp and general recipient configs. An empty result
  // means no address could be resolved for the event.
  EventEmailRecipientConfig.LoginappEventEmailRecipientConfig.class,
  EventEmailRecipientConfig.AdminappEventEmailRecipientConfig.class,
  EventEmailRecipientConfig.class
})
public interface EventEmailRecipientProvider {
  /**
   * @return the email address resolved from the {@link EventEmailRecipientConfig} or empty
   */
  Optional<EmailAddress> provideRecipientAddress(DomainEvent domainEvent);
}
