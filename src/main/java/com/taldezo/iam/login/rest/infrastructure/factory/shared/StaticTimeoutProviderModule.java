/*
 * Exposes the idle timeout and the lifetime from the static timeout provider config as optional
 * durations, each read as a number of seconds.
 */
package com.taldezo.iam.login.rest.infrastructure.factory.shared;

import com.taldezo.iam.base.api.infrastructure.plugin.ModuleForConfig;
import com.taldezo.iam.common.domain.model.auth.idpropagation.WafCredentialIdleTimeout;
import com.taldezo.iam.common.domain.model.auth.idpropagation.WafCredentialLifetime;
import com.taldezo.iam.login.application.configuration.targetapp.StaticTimeoutProviderConfig;
import com.google.inject.Exposed;
import com.google.inject.PrivateModule;
import com.google.inject.Provides;

import java.time.Duration;
import java.util.Optional;

@ModuleForConfig(StaticTimeoutProviderConfig.class)
public final class StaticTimeoutProviderModule extends PrivateModule {

    @Override
    protected void configure() {
    }

    @Exposed
    @Provides
    Optional<WafCredentialIdleTimeout> provideIdleTimeout(final StaticTimeoutProviderConfig config) {
        // A null setting gives an empty Optional. For example, 1800 becomes a 30-minute idle
        // timeout.
        return Optional.ofNullable(config.getIdleTimeout())
            .map(Duration::ofSeconds)
            .map(WafCredentialIdleTimeout::idleTimeout);
    }

    @Exposed
    @Provides
    Optional<WafCredentialLifetime> provideLifeTime(final StaticTimeoutProviderConfig config) {
        // The lifetime is converted the same way, so 3600 becomes a one-hour lifetime. The two
        // values are independent, and either may be absent.
        return Optional.ofNullable(config.getLifetime())
            .map(Duration::ofSeconds)
            .map(WafCredentialLifetime::lifetime);
    }
}
