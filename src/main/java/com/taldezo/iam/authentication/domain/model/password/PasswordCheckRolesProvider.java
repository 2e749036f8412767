/*
 * Supplies roles from the PasswordCheckRolesAttribute flow attribute when the flow holds one, and
 * an empty set otherwise. The flow attribute service is resolved through its provider on each
 * call.
 */
package com.taldezo.iam.authentication.domain.model.password;

import com.taldezo.iam.authentication.domain.model.password.sessionattributes.PasswordCheckRolesAttribute;
import com.taldezo.iam.base.api.domain.model.plugin.LogicForConfig;
import com.taldezo.iam.common.api.domain.model.role.Role;
import com.taldezo.iam.common.api.domain.model.user.UserIdentity;
import com.taldezo.iam.flow.shared.api.domain.service.FlowAttributeService;
import com.taldezo.iam.flow.shared.domain.model.valueprovider.RoleProvider;
import com.taldezo.iam.login.application.configuration.targetapp.PasswordCheckRolesProviderConfig;

import jakarta.inject.Inject;
import jakarta.inject.Provider;

import java.util.Set;

/**
 * A role provider that provides the roles of the {@link PasswordCheckRolesAttribute} flow attribute, or no roles
 * if there is none.
 */
@LogicForConfig(PasswordCheckRolesProviderConfig.class)
public final class PasswordCheckRolesProvider implements RoleProvider {

    /**
     * Resolved with get() inside provideRoles, not once in the constructor.
     */
    private final Provider<FlowAttributeService> attributes;

    @Inject
    public PasswordCheckRolesProvider(Provider<FlowAttributeService> attributes) {
        this.attributes = attributes;
    }

    /**
     * When the attribute is absent, Set.of() returns an immutable empty set, so callers never
     * receive null.
     */
    public Set<Role> provideRoles(UserIdentity userId) {
        return attributes.get().findAttribute(PasswordCheckRolesAttribute.class)
                .map(PasswordCheckRolesAttribute::roles)
                .orElse(Set.of());
    }
}
