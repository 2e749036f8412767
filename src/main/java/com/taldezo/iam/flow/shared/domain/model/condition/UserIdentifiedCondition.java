/*
 * Holds when the current principal has a known identity, and logs that identity's id at debug
 * level when it does. Both the injected constructor and the Lombok builder create instances, and
 * the builder's single field is passed to the same one-argument constructor.
 */
package com.taldezo.iam.flow.shared.domain.model.condition;

import com.taldezo.iam.base.api.domain.model.plugin.LogicForConfig;
import com.taldezo.iam.common.domain.model.user.PrincipalInfo;
import com.taldezo.iam.elog.api.ELogger;
import com.taldezo.iam.elog.api.ELoggerFactory;
import com.taldezo.iam.flow.api.domain.model.step.FlowCondition;
import com.taldezo.iam.flow.shared.application.configuration.condition.UserIdentifiedConditionConfig;

import jakarta.inject.Inject;
import jakarta.inject.Provider;

import lombok.Builder;

/**
 * A user is identified when they can be unambiguously identified and linked with an identity.
 */
@LogicForConfig(UserIdentifiedConditionConfig.class)
@Builder
public final class UserIdentifiedCondition implements FlowCondition {

    private static final ELogger LOG = ELoggerFactory.getLogger(UserIdentifiedCondition.class);

    private final Provider<PrincipalInfo> principalInfo;

    @Inject
    public UserIdentifiedCondition(Provider<PrincipalInfo> principalInfo) {
        this.principalInfo = principalInfo;
    }

    @Override
    public boolean isFulfilled() {
        // The presence test alone decides the result, and logging does not change it.
        boolean matches = this.principalInfo.get().getKnownIdentity().isPresent();
        if (matches) {
            // The provider is queried again here, and get() on the Optional is reached only when
            // presence was just confirmed above.
            LOG.debug(String.format("User %s has been identified", this.principalInfo.get().getKnownIdentity().get().id()));
        }
        return matches;
    }

    @Override
    public String displayName() {
        return "User is identified";
    }
}
