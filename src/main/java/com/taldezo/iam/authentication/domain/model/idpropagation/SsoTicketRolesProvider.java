/*
 * Supplies a user's roles from the SSO session attribute held among the current flow's attributes.
 * When that attribute is absent the result is an empty set rather than null, so callers can
 * iterate it directly.
 */
package com.taldezo.iam.authentication.domain.model.idpropagation;

import com.taldezo.iam.authentication.application.configuration.idpropagation.SsoTicketRolesProviderConfig;
import com.taldezo.iam.authentication.domain.model.sso.SsoFlowSessionAttribute;
import com.taldezo.iam.base.api.domain.model.plugin.LogicForConfig;
import com.taldezo.iam.common.api.domain.model.role.Role;
import com.taldezo.iam.common.api.domain.model.user.UserIdentity;
import com.taldezo.iam.flow.shared.api.domain.service.FlowAttributeService;
import com.taldezo.iam.flow.shared.domain.model.valueprovider.RoleProvider;

import jakarta.inject.Inject;
import jakarta.inject.Provider;

import java.util.Collections;
import java.util.Set;

/**
 * A RoleProvider that reads the associated roles from the {@link SsoFlowSessionAttribute} of the flow.
 */
@LogicForConfig(SsoTicketRolesProviderConfig.class)
public final class SsoTicketRolesProvider implements RoleProvider {
  /**
   * Resolved through get() on each provideRoles call rather than once at construction.
   */
  private final Provider<FlowAttributeService> attributes;

  @Inject
  public SsoTicketRolesProvider(Provider<FlowAttributeService> attributes) {
    this.attributes = attributes;
  }

  @Override
  public Set<Role> provideRoles(UserIdentity userId) {
    return attributes.get().findAttribute(SsoFlowSessionAttribute.class).map(SsoFlowSessionAttribute::getRoles)
        .orElse(Collections.emptySet());
  }
}
