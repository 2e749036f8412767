package com.taldezo.iam.common.domain.service.event;

import com.taldezo.iam.base.api.domain.model.event.DomainEvent;
import com.taldezo.iam.common.domain.model.encoder.ValueMapEncoder;

/** Service to resolve string templates with data from an event */
public interface UserEventStringTemplateResolver {

  /**
   * Resolves the template with the parameters of the event.
   *
   * @param domainEvent the event to get the parameters from
   * @param template the template to resolve
   * @param valueEncoder the {@link ValueMapEncoder} to apply
   * @return the resolved template
   */
  String resolveTemplate(DomainEvent domainEvent, String template, ValueMapEncoder valueEncoder);
}
