/*
 * Wires the extended session repository inside a private Guice module. The session repository
 * config supplies a JooqConfig, and that config plus the persist-claims flag become
 * OAuth2SessionRepositorySettings. The repository implementation bound here is the only binding
 * exposed outside the module.
 */
package com.taldezo.iam.oauth2.infrastructure.factory.rest.session;

import com.taldezo.iam.base.api.domain.model.exception.FailureException;
import com.taldezo.iam.database.infrastructure.JooqConfig;
import com.taldezo.iam.oauth2.application.configuration.OAuth2AuthorizationServerConfigSpec;
import com.taldezo.iam.oauth2.domain.model.session.OAuth2ExtendedSessionRepository;
import com.taldezo.iam.oauth2.infrastructure.repository.OAuth2ExtendedSessionRepositoryImpl;
import com.taldezo.iam.oauth2.infrastructure.repository.OAuth2SessionRepositorySettings;
import com.google.inject.PrivateModule;
import com.google.inject.Provides;

/**
 * Module for {@link OAuth2ExtendedSessionRepository}
 */
public final class OAuth2ExtendedSessionRepositoryModule extends PrivateModule {

	@Provides
	JooqConfig provideJooqConfig(OAuth2AuthorizationServerConfigSpec apiConfig) {
		// An absent session repository config raises FailureException when this binding is
		// provisioned. The resulting JooqConfig stays private to this module.
		return apiConfig.getSessionRepositoryConfig()
				.orElseThrow(() -> new FailureException("OAuth2 session repository is missing."))
				.jooqConfig();
	}

	@Provides
	OAuth2SessionRepositorySettings provideOAuth2ExtendedSessionRepository(
			JooqConfig jooqConfig,
			OAuth2AuthorizationServerConfigSpec apiConfig
	) {
		return new OAuth2SessionRepositorySettings(
				jooqConfig,
				apiConfig.isPersistClaimsInDatabase()
		);
	}

	@Override
	protected void configure() {
		bind(OAuth2ExtendedSessionRepository.class).to(OAuth2ExtendedSessionRepositoryImpl.class);
		expose(OAuth2ExtendedSessionRepository.class);
	}
}
