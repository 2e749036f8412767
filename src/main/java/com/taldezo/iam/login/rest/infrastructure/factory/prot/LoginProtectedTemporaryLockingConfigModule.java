/*
 * Exposes the temporary locking config as always empty.
 */
package com.taldezo.iam.login.rest.infrastructure.factory.prot;

import com.taldezo.iam.common.application.configuration.templock.TemporaryLockingConfig;
import com.google.inject.Exposed;
import com.google.inject.PrivateModule;
import com.google.inject.Provides;

import java.util.Optional;

public class LoginProtectedTemporaryLockingConfigModule extends PrivateModule {

	@Provides
	@Exposed
	Optional<TemporaryLockingConfig> provideTemporaryLockingConfig() {
		// Constant empty Optional, so anything that injects it sees temporary locking as not
		// configured for these endpoints.
		return Optional.empty();
	}

	@Override
	protected void configure() {
	}


}
