/*
 * Supplies an empty temporary locking config, so consumers that inject this Optional see locking
 * as not configured.
 */
package com.taldezo.iam.oauth2.infrastructure.factory.shared;

import com.taldezo.iam.common.application.configuration.templock.TemporaryLockingConfig;
import com.google.inject.Exposed;
import com.google.inject.PrivateModule;
import com.google.inject.Provides;

import java.util.Optional;

public class OAuth2TemporaryLockingConfigModule extends PrivateModule {

    @Provides
    @Exposed
    Optional<TemporaryLockingConfig> provideTemporaryLockingConfig() {
        // Returns an empty Optional on each call, so no injection point ever receives a locking
        // config from this module.
        return Optional.empty();
    }

    @Override
    protected void configure() {
    }
}
