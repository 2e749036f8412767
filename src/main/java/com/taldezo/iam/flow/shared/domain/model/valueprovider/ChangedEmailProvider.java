/*
 * Supplies the new email address recorded in the flow's email change description, as a plain
 * string. It returns null when there is no such attribute or the attribute holds no address.
 */
package com.taldezo.iam.flow.shared.domain.model.valueprovider;

import com.taldezo.iam.base.api.domain.model.email.EmailAddress;
import com.taldezo.iam.base.api.domain.model.plugin.LogicForConfig;
import com.taldezo.iam.common.api.domain.model.valueprovider.ValueProvider;
import com.taldezo.iam.flow.shared.api.domain.service.FlowAttributeService;
import com.taldezo.iam.flow.shared.application.configuration.valueprovider.ChangedEmailProviderConfig;
import com.taldezo.iam.flow.shared.domain.model.step.email.EmailChangeDescription;

import jakarta.inject.Inject;
import jakarta.inject.Provider;

/** {@link ValueProvider} for changed email addresses. */
@LogicForConfig(ChangedEmailProviderConfig.class)
public final class ChangedEmailProvider implements ValueProvider<String> {

  private final Provider<FlowAttributeService> attributes;

  @Inject
  public ChangedEmailProvider(final Provider<FlowAttributeService> attributes) {
    this.attributes = attributes;
  }

  @Override
  public String getValue() {
    // The attribute service is resolved on each call, so the value follows the current flow
    // attributes.
    return attributes
        .get()
        .findAttribute(EmailChangeDescription.class)
        .flatMap(EmailChangeDescription::getEmailAddress)
        .map(EmailAddress::value)
        .orElse(null);
  }
}
