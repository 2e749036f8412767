/*
 * Exposes an empty Optional<GeolocationProvider>, so consumers that inject it receive no provider
 * and geolocation stays off.
 */
package com.taldezo.iam.transactionapproval.infrastructure.factory;

import com.taldezo.iam.common.domain.model.geolocation.GeolocationProvider;
import com.google.inject.Exposed;
import com.google.inject.PrivateModule;
import com.google.inject.Provides;

import java.util.Optional;

public final class GeolocationProviderModule extends PrivateModule {

    @Exposed
    @Provides
    Optional<GeolocationProvider> provideGeolocationProvider() {
        // Geolocations can be switched on by providing a GeolocationProvider here:
        return Optional.empty();
    }

    @Override
    protected void configure() {
    }
}
