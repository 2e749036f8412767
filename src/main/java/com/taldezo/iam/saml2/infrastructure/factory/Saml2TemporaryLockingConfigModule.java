/*
 * Exposes a temporary locking configuration that is always empty, so consumers accepting the
 * optional see no locking settings in the SAML2 module.
 */
package com.taldezo.iam.saml2.infrastructure.factory;

import com.taldezo.iam.common.application.configuration.templock.TemporaryLockingConfig;
import com.google.inject.Exposed;
import com.google.inject.PrivateModule;
import com.google.inject.Provides;

import java.util.Optional;

public class Saml2TemporaryLockingConfigModule extends PrivateModule {

	@Override
	protected void configure() {
		// no binding
	}

	@Provides
	@Exposed
	Optional<TemporaryLockingConfig> provideTemporaryLockingConfig() {
		// currently no configuration available
		return Optional.empty();
	}
}
