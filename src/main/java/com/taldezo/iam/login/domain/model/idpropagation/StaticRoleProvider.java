/*
 * Returns the same configured roles for any user, ignoring the identity argument. The Role values
 * are rebuilt from the configuration through RolesUtil on each call.
 */
package com.taldezo.iam.login.domain.model.idpropagation;

import com.taldezo.iam.base.api.domain.model.plugin.LogicForConfig;
import com.taldezo.iam.common.api.domain.model.role.Role;
import com.taldezo.iam.common.api.domain.model.user.UserIdentity;
import com.taldezo.iam.common.domain.model.role.RolesUtil;
import com.taldezo.iam.flow.shared.domain.model.valueprovider.RoleProvider;
import com.taldezo.iam.login.application.configuration.targetapp.StaticRolesProviderConfig;

import jakarta.inject.Inject;

import java.util.Set;

@LogicForConfig(StaticRolesProviderConfig.class)
public class StaticRoleProvider implements RoleProvider {

    /**
     * The configuration is the only input; no per-request state is held.
     */
    private final StaticRolesProviderConfig config;

    @Inject
    public StaticRoleProvider(StaticRolesProviderConfig config) {
        this.config = config;
    }

    @Override
    public Set<Role> provideRoles(UserIdentity userId) {
        return RolesUtil.rolesFrom(config.getRoles());
    }
}
