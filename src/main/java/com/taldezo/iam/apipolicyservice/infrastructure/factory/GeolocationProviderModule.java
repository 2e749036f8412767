/*
 * Exposes an empty Optional for the geolocation provider, so code that injects it sees no provider
 * in the API Policy Service; nothing else is bound.
 */
package com.taldezo.iam.apipolicyservice.infrastructure.factory;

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
