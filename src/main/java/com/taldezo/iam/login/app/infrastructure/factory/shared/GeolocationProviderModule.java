/*
 * Exposes the geolocation provider taken from the Loginapp configuration as an Optional,
 * unwrapping it from its GeolocationProviderConfig section.
 */
package com.taldezo.iam.login.app.infrastructure.factory.shared;

import com.taldezo.iam.common.application.configuration.geolocation.GeolocationProviderConfig;
import com.taldezo.iam.common.domain.model.geolocation.GeolocationProvider;
import com.taldezo.iam.login.app.misc.configuration.Loginapp;
import com.google.inject.Exposed;
import com.google.inject.PrivateModule;
import com.google.inject.Provides;

import java.util.Optional;

public final class GeolocationProviderModule extends PrivateModule {

    @Exposed
    @Provides
    Optional<GeolocationProvider> provideGeolocationProvider(Loginapp config) {
        // map turns a missing section, or a null provider, into Optional.empty().
        return config.getGeolocationProvider().map(GeolocationProviderConfig::getProvider);
    }

    @Override
    protected void configure() {
        // nothing to do
    }

}
