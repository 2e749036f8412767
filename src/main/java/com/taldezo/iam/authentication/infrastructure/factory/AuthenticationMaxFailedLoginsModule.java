/*
 * Supplies the maximum failed login count from the target application config, keeping that int
 * binding private, and exposes MaxFailedAttempts bound to MaxFailedAttemptsImpl.
 */
package com.taldezo.iam.authentication.infrastructure.factory;

import com.taldezo.iam.authentication.application.configuration.targetapp.TargetApplicationsConfig;
import com.taldezo.iam.common.domain.model.principal.MaxFailedAttempts;
import com.taldezo.iam.common.domain.model.principal.MaxFailedAttemptsImpl;
import com.google.inject.PrivateModule;
import com.google.inject.Provides;

import java.util.Optional;

public final class AuthenticationMaxFailedLoginsModule extends PrivateModule {

	@Provides
	int provideMaxFailedLogins(Optional<TargetApplicationsConfig> authenticationConfig) {
		// orElseThrow throws NoSuchElementException when no target application config is present;
		// there is no fallback count.
		return authenticationConfig.orElseThrow().getMaxFailedLogins();
	}

	@Override
	protected void configure() {
		bind(MaxFailedAttempts.class).to(MaxFailedAttemptsImpl.class);
		expose(MaxFailedAttempts.class);
	}
}
