/*
 * Builds the public self-service settings once per request from the flows config and exposes them
 * to the parent injector.
 */
package com.taldezo.iam.publicselfservice.infrastructure.factory.shared;

import com.taldezo.iam.publicselfservice.application.configuration.PublicSelfServiceFlowsConfig;
import com.taldezo.iam.publicselfservice.application.configuration.flow.PublicSelfServiceSettings;
import com.google.inject.Exposed;
import com.google.inject.PrivateModule;
import com.google.inject.Provides;
import com.google.inject.servlet.RequestScoped;

import java.util.Optional;

public class PublicSelfServiceSettingsModule extends PrivateModule {
	@Exposed
	@Provides
	@RequestScoped
	PublicSelfServiceSettings providePublicSelfServiceSettings(PublicSelfServiceFlowsConfig config) {
		// A null maximum number of unlocks becomes an empty Optional; the maximum of failed
		// attempts is passed unchanged.
		return new PublicSelfServiceSettings(config.getMaxFailedAttempts(), Optional.ofNullable(config.getMaxNumberOfUnlocks()));
	}

	@Override
	protected void configure() {}
}
