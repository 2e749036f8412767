package com.taldezo.iam.oauth2.infrastructure.factory.shared;

import com.taldezo.iam.core.misc.authorization.AccessController;
import com.google.inject.Exposed;
import com.google.inject.PrivateModule;
import com.google.inject.Provides;

import java.util.Optional;

/**
 * The OAuth2 service does not have an Access Controller, so an empty one is provided.
 */
public class OAuth2AccessControllerModule extends PrivateModule {
    /**
     * Always an empty Optional here, so code injecting Optional<AccessController> must handle the
     * absent case.
     */
    @Provides
    @Exposed
    Optional<AccessController> provideAccessController() {
        return Optional.empty();
    }
    @Override
    protected void configure() {
    }
}
