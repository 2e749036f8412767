/*
 * Chooses a WAF credential timeout from a value read from context data. getTimeout compares that
 * value with each rule's timeout identifier. The first match gives a timeout with the rule's idle
 * timeout and its lifetime, if it has one. With no match, the configured defaults are used
 * instead.
 */
package com.taldezo.iam.login.domain.model.targetapp;

import com.taldezo.iam.base.api.domain.model.plugin.LogicForConfig;
import com.taldezo.iam.common.domain.model.auth.idpropagation.WafCredentialIdleTimeout;
import com.taldezo.iam.common.domain.model.auth.idpropagation.WafCredentialLifetime;
import com.taldezo.iam.common.domain.model.auth.idpropagation.WafCredentialTimeout;
import com.taldezo.iam.common.domain.model.valueprovider.contextdata.ContextDataStringValueProvider;
import com.taldezo.iam.login.application.configuration.targetapp.UserSpecificTimeoutProviderConfig;

import jakarta.inject.Inject;

import java.util.List;
import java.util.Optional;

import lombok.Getter;

@LogicForConfig(UserSpecificTimeoutProviderConfig.class)
@Getter
public class UserSpecificTimeoutProvider implements TimeoutProvider {

    private final ContextDataStringValueProvider contextDataStringValueProvider;
    /**
     * List order matters: the first rule whose identifier equals the context value wins.
     */
    private final List<RoleTimeoutRule> roleTimeoutRuleList;
    private final Optional<WafCredentialIdleTimeout> defaultIdleTimeout;
    private final Optional<WafCredentialLifetime> defaultLifeTime;

    @Inject
    public UserSpecificTimeoutProvider(final ContextDataStringValueProvider contextDataStringValueProvider,
                                       final List<RoleTimeoutRule> roleTimeoutRuleList,
                                       final Optional<WafCredentialIdleTimeout> defaultIdleTimeout,
                                       final Optional<WafCredentialLifetime> defaultLifeTime) {
        this.contextDataStringValueProvider = contextDataStringValueProvider;
        this.roleTimeoutRuleList = roleTimeoutRuleList;
        this.defaultIdleTimeout = defaultIdleTimeout;
        this.defaultLifeTime = defaultLifeTime;
    }

    @Override
    public Optional<WafCredentialTimeout> getTimeout() {
        // Read once per call, so every rule is compared against the same value.
        final String contextDataValue = this.contextDataStringValueProvider.getValue();
        return this.roleTimeoutRuleList.stream()
            .filter(roleTimeoutRule -> roleTimeoutRule.getTimeoutIdentifier().equals(contextDataValue))
            .map(c -> WafCredentialTimeout.builder(WafCredentialIdleTimeout.idleTimeout(c.getIdleTimeout()))
                .lifetime(c.getLifetime().map(WafCredentialLifetime::lifetime)).build())
            .findFirst()
            .or(() -> WafCredentialTimeout.wafCredentialTimeout(this.defaultIdleTimeout, this.defaultLifeTime));
    }
}
