/*
 * Exposes an empty Optional<TemporaryLockingConfig>, so every consumer of this binding sees
 * temporary locking as not configured; configure() adds nothing else.
 */
package com.taldezo.iam.admin.infrastructure.factory.prot;

import com.taldezo.iam.common.application.configuration.templock.TemporaryLockingConfig;
import com.google.inject.Exposed;
import com.google.inject.PrivateModule;
import com.google.inject.Provides;

import java.util.Optional;

/**
 * Provides an empty configuration for temporary locking.
 */
public class AdminTemporaryLockingConfigModule extends PrivateModule {

    @Provides
    @Exposed
    Optional<TemporaryLockingConfig> provideTemporaryLockingConfig() {
        return Optional.empty();
    }

    @Override
    protected void configure() {
    }

}
