/*
 * Merges the roles of every RoleProvider in the injected list into one set for the given user
 * identity. A role returned by several providers ends up as a single element under Role equality.
 * The list is fetched from its Provider on each call.
 */
package com.taldezo.iam.login.domain.model.idpropagation;

import com.taldezo.iam.base.api.domain.model.plugin.LogicForConfig;
import com.taldezo.iam.common.api.domain.model.role.Role;
import com.taldezo.iam.common.api.domain.model.user.UserIdentity;
import com.taldezo.iam.flow.shared.domain.model.valueprovider.RoleProvider;
import com.taldezo.iam.login.application.configuration.targetapp.CombiningRoleProviderConfig;

import jakarta.inject.Inject;
import jakarta.inject.Provider;

import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

@LogicForConfig(CombiningRoleProviderConfig.class)
public final class CombiningRoleProvider implements RoleProvider {

    private final Provider<List<RoleProvider>> roleProviders;

    @Inject
    public CombiningRoleProvider(Provider<List<RoleProvider>> roleProviders) {
        this.roleProviders = roleProviders;
    }

    @Override
    public Set<Role> provideRoles(UserIdentity userId) {
        // An empty provider list yields an empty set. Provider order does not affect the result.
        return roleProviders.get().stream().flatMap(stringProvider -> stringProvider.provideRoles(userId).stream()).collect(Collectors.toSet());
    }
}
