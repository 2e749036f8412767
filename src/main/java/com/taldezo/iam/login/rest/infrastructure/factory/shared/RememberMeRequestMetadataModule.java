/*
 * Exposes one metadata record per HTTP request, built by the injected factory, so every consumer
 * within a request sees the same IP, user agent and geolocation.
 */
package com.taldezo.iam.login.rest.infrastructure.factory.shared;

import com.taldezo.iam.flow.shared.domain.model.rememberme.RememberMeRequestMetadata;
import com.google.inject.Exposed;
import com.google.inject.PrivateModule;
import com.google.inject.Provides;
import com.google.inject.servlet.RequestScoped;

/**
 * A plugin module that provides a {@link RememberMeRequestMetadata} instance.
 *
 */
public final class RememberMeRequestMetadataModule extends PrivateModule {

    @Provides
    @RequestScoped
    @Exposed
    RememberMeRequestMetadata provideRequestMetadata(RememberMeRequestMetadataFactory provider) {
        return provider.metadata();
    }

    @Override
    protected void configure() {
    }

}
