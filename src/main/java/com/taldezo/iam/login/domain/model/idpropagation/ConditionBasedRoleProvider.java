/*
 * Grants the roles listed in the configuration only when the injected FlowCondition is fulfilled,
 * and no roles otherwise. The user identity argument is never consulted. The condition is fetched
 * through its Provider on each call, so it is evaluated when roles are requested rather than when
 * this object is built.
 */
package com.taldezo.iam.login.domain.model.idpropagation;

import com.taldezo.iam.base.api.domain.model.plugin.LogicForConfig;
import com.taldezo.iam.common.api.domain.model.role.Role;
import com.taldezo.iam.common.api.domain.model.user.UserIdentity;
import com.taldezo.iam.common.domain.model.role.RolesUtil;
import com.taldezo.iam.flow.api.domain.model.step.FlowCondition;
import com.taldezo.iam.flow.shared.domain.model.valueprovider.RoleProvider;
import com.taldezo.iam.login.application.configuration.targetapp.ConditionBasedRoleProviderConfig;

import jakarta.inject.Inject;
import jakarta.inject.Provider;

import java.util.Set;

@LogicForConfig(ConditionBasedRoleProviderConfig.class)
public final class ConditionBasedRoleProvider implements RoleProvider {

    private final Provider<FlowCondition> condition;
    private final ConditionBasedRoleProviderConfig config;

    @Inject
    public ConditionBasedRoleProvider(Provider<FlowCondition> condition, ConditionBasedRoleProviderConfig config) {
        this.condition = condition;
        this.config = config;
    }

    @Override
    public Set<Role> provideRoles(UserIdentity userId) {
        if (!condition.get().isFulfilled()) {
            // An unfulfilled condition gives an immutable empty set, not null.
            return Set.of();
        }
        return RolesUtil.rolesFrom(config.getRoles());
    }
}
