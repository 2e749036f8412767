/*
 * Holds when any role supplied by any injected role provider for the principal's known identity
 * matches the configured pattern in its formatted form. An unidentified principal produces no
 * roles, and an empty provider list produces no roles either, so both give false.
 */
package com.taldezo.iam.flow.shared.domain.model.condition;

import com.taldezo.iam.base.api.domain.model.plugin.LogicForConfig;
import com.taldezo.iam.base.misc.log.LogUtil;
import com.taldezo.iam.common.api.domain.model.user.UserIdentity;
import com.taldezo.iam.common.domain.model.user.PrincipalInfo;
import com.taldezo.iam.flow.api.domain.model.step.FlowCondition;
import com.taldezo.iam.flow.shared.application.configuration.condition.RoleMatchingConditionConfig;
import com.taldezo.iam.flow.shared.domain.model.valueprovider.RoleProvider;

import jakarta.inject.Inject;
import jakarta.inject.Provider;

import java.util.Collection;
import java.util.List;
import java.util.Optional;

/**
 * Indicates whether the user's roles match a given regex.
 */
@LogicForConfig(RoleMatchingConditionConfig.class)
public class RoleMatchingCondition implements FlowCondition {

    private final Provider<List<RoleProvider>> roleProviders;
    private final Provider<PrincipalInfo> principalInfo;
    private final RoleMatchingConditionConfig config;

    @Inject
    public RoleMatchingCondition(Provider<List<RoleProvider>> roleProviders,
                                 Provider<PrincipalInfo> principalInfo,
                                 RoleMatchingConditionConfig config) {
        this.roleProviders = roleProviders;
        this.principalInfo = principalInfo;
        this.config = config;
    }

    @Override
    public boolean isFulfilled() {
        // The identity is read once and reused for every provider, so they are all asked about the
        // same identity.
        Optional<UserIdentity> userIdentity = principalInfo.get().getKnownIdentity();
        // Each provider's roles are flattened into one stream, and anyMatch stops at the first
        // match, so the remaining providers are not asked.
        return roleProviders.get().stream()
                .flatMap(p -> userIdentity.stream().map(p::provideRoles).flatMap(Collection::stream))
                .anyMatch(r -> r.formatRole().matches(config.getRolePattern().pattern()));
    }

    @Override
    public String displayName() {
        // The display name includes the quoted pattern so that conditions with different patterns
        // can be told apart.
        return "User Role Matches " + LogUtil.quote(config.getRolePattern());
    }
}
