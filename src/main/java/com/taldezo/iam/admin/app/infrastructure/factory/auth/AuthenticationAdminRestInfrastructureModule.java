/*
 * Exposes empty Optionals for the access controller and the temporary-locking config, so code that
 * injects either key sees it as absent.
 */
package com.taldezo.iam.admin.app.infrastructure.factory.auth;

import com.taldezo.iam.common.application.configuration.templock.TemporaryLockingConfig;
import com.taldezo.iam.core.misc.authorization.AccessController;
import com.google.inject.Exposed;
import com.google.inject.PrivateModule;
import com.google.inject.Provides;

import java.util.Optional;

/**
 * For the tAdminapp at the moment, this Modules deals with no AccessController
 */
public class AuthenticationAdminRestInfrastructureModule extends PrivateModule {

    /**
     * Binds the same Optional<AccessController> key as AccessControllerModule, so Guice fails to
     * create an injector that installs both modules.
     */
    @Provides
    @Exposed
    Optional<AccessController> provideNoAccessController() {
        return Optional.empty();
    }

    @Exposed
    @Provides
    Optional<TemporaryLockingConfig> provideTemporaryLockingConfig() {
        return Optional.empty();
    }

    @Override
    protected void configure() {
        // no guice configuration
    }
}
