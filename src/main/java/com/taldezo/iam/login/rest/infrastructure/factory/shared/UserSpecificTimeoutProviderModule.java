/*
 * Turns the second counts in the injected UserSpecificTimeoutProviderConfig into domain timeout
 * values and exposes them from this private Guice module. It exposes an optional default idle
 * timeout, an optional default lifetime, and one RoleTimeoutRule per configured role rule. A
 * missing default becomes an empty Optional instead of a null binding.
 */
package com.taldezo.iam.login.rest.infrastructure.factory.shared;

import com.taldezo.iam.base.api.infrastructure.plugin.ModuleForConfig;
import com.taldezo.iam.common.domain.model.auth.idpropagation.WafCredentialIdleTimeout;
import com.taldezo.iam.common.domain.model.auth.idpropagation.WafCredentialLifetime;
import com.taldezo.iam.login.application.configuration.targetapp.UserSpecificTimeoutProviderConfig;
import com.taldezo.iam.login.domain.model.targetapp.RoleTimeoutRule;
import com.google.inject.Exposed;
import com.google.inject.PrivateModule;
import com.google.inject.Provides;

import java.time.Duration;
import java.util.List;
import java.util.Optional;

@ModuleForConfig(UserSpecificTimeoutProviderConfig.class)
public class UserSpecificTimeoutProviderModule extends PrivateModule {

    @Override
    protected void configure() {
    }

    @Exposed
    @Provides
    Optional<WafCredentialIdleTimeout> provideDefaultIdleTimeout(UserSpecificTimeoutProviderConfig config) {
        // A null config value gives Optional.empty; otherwise seconds become a Duration, so 900
        // becomes PT15M wrapped as an idle timeout.
        return Optional.ofNullable(config.getDefaultIdleTimeout())
                .map(Duration::ofSeconds)
                .map(WafCredentialIdleTimeout::idleTimeout);
    }

    @Exposed
    @Provides
    Optional<WafCredentialLifetime> provideDefaultLifeTime(UserSpecificTimeoutProviderConfig config) {
        // Same conversion as the idle timeout: null gives empty, and 3600 becomes a one-hour
        // lifetime.
        return Optional.ofNullable(config.getDefaultLifetime())
                .map(Duration::ofSeconds)
                .map(WafCredentialLifetime::lifetime);
    }

    @Exposed
    @Provides
    List<RoleTimeoutRule> provideRoleTimeoutRuleList(UserSpecificTimeoutProviderConfig configs) {
        // Each rule keeps its identifier and config order; the idle timeout is always converted,
        // while a null lifetime becomes an empty Optional, and Stream.toList returns an
        // unmodifiable list.
        return configs.getRoleTimeoutRules().stream()
                .map(roleTimeoutRuleConfig ->
                        new RoleTimeoutRule(roleTimeoutRuleConfig.getTimeoutIdentifier(),
                                Duration.ofSeconds(roleTimeoutRuleConfig.getIdleTimeout()),
                                Optional.ofNullable(roleTimeoutRuleConfig.getLifetime()).map(Duration::ofSeconds)))
                .toList();
    }

}
