/*
 * Binds and exposes the global sessions repository implementation. It privately provides
 * OAuth2SessionRepositorySettings built from the session repository config's JooqConfig and the
 * persist-claims flag.
 */
package com.taldezo.iam.oauth2.infrastructure.factory.rest.session;

import com.taldezo.iam.base.api.domain.model.exception.FailureException;
import com.taldezo.iam.oauth2.application.configuration.OAuth2AuthorizationServerConfigSpec;
import com.taldezo.iam.oauth2.application.configuration.session.OAuth2SessionRepositoryConfig;
import com.taldezo.iam.oauth2.domain.model.session.OAuth2GlobalSessionsRepository;
import com.taldezo.iam.oauth2.infrastructure.repository.OAuth2GlobalSessionsRepositoryImpl;
import com.taldezo.iam.oauth2.infrastructure.repository.OAuth2SessionRepositorySettings;
import com.google.inject.PrivateModule;
import com.google.inject.Provides;

/**
 * Module for {@link OAuth2GlobalSessionsRepository}.
 */
public final class OAuth2SessionRepositoryModule extends PrivateModule {

	@Override
	protected void configure() {
		bind(OAuth2GlobalSessionsRepository.class).to(OAuth2GlobalSessionsRepositoryImpl.class);
		expose(OAuth2GlobalSessionsRepository.class);
	}

	@Provides
	OAuth2SessionRepositorySettings provideOAuth2SessionRepositorySettings(
			OAuth2AuthorizationServerConfigSpec apiConfig
	) {
		// A missing session repository config fails with FailureException when the settings are
		// provisioned.
		final OAuth2SessionRepositoryConfig sessionRepositoryConfig = apiConfig.getSessionRepositoryConfig()
				.orElseThrow(() -> new FailureException("OAuth 2.0 session repository not configured"));

		// Builds the same settings shape as the extended session repository module, but reads the
		// JooqConfig directly instead of through a separate provider.
		return new OAuth2SessionRepositorySettings(sessionRepositoryConfig.jooqConfig(), apiConfig.isPersistClaimsInDatabase());
	}
}
