/*
 * Exposes an optional TemporaryLocking built from an optional TemporaryLockingConfig. When the
 * config is present, its strategy config produces the locking strategy, which is combined with the
 * injected TimeProvider into a TemporaryLockingImpl. When the config is absent, the binding is an
 * empty Optional.
 */
package com.taldezo.iam.common.infrastructure.factory;

import com.taldezo.iam.base.misc.time.TimeProvider;
import com.taldezo.iam.common.api.application.configuration.locking.TemporaryLockingStrategyConfig;
import com.taldezo.iam.common.api.domain.model.locking.TemporaryLockingStrategy;
import com.taldezo.iam.common.application.configuration.templock.TemporaryLockingConfig;
import com.taldezo.iam.common.domain.model.templock.TemporaryLocking;
import com.taldezo.iam.common.domain.model.templock.TemporaryLockingImpl;
import com.google.inject.Exposed;
import com.google.inject.PrivateModule;
import com.google.inject.Provides;

import java.util.Optional;

public class TemporaryLockingModule extends PrivateModule {

    @Exposed
    @Provides
    Optional<TemporaryLocking> provideTemporaryLocking(
            final Optional<TemporaryLockingConfig> temporaryLockingConfig,
            final TimeProvider timeProvider) {
        // An absent config yields an empty Optional without building a strategy or locking object.
        return temporaryLockingConfig.map(config -> {
            TemporaryLockingStrategyConfig strategyConfig = config.getTemporaryLockingStrategyConfig();
            // The strategy comes from the strategy config itself rather than through
            // PluginConfigToLogic.
            TemporaryLockingStrategy strategy = strategyConfig.getLogic();
            return new TemporaryLockingImpl(strategy, timeProvider);
        });
    }

    @Override
    protected void configure() {
    }
}
