/*
 * Always supplies an empty Optional<GeolocationProvider>, exposed through @Exposed, so any code
 * injecting it finds no geolocation provider. configure adds nothing.
 */
package com.taldezo.iam.admin.infrastructure.factory.shared;

import com.taldezo.iam.common.domain.model.geolocation.GeolocationProvider;
import com.google.inject.Exposed;
import com.google.inject.PrivateModule;
import com.google.inject.Provides;

import java.util.Optional;

public final class GeolocationProviderModule extends PrivateModule {

    @Exposed
    @Provides
    Optional<GeolocationProvider> provideGeolocationProvider() {
        return Optional.empty();
    }

    @Override
    protected void configure() {
    }
}
