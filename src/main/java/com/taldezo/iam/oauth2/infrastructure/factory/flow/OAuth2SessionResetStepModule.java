/*
 * A Guice private module, selected for the session-reset step configuration, binds and exposes the
 * global sessions repository. Its implementation is fed by a privately provided
 * OAuth2SessionRepositorySettings, which is built from the step's session repository database
 * settings.
 */
package com.taldezo.iam.oauth2.infrastructure.factory.flow;

import com.taldezo.iam.base.api.infrastructure.plugin.ModuleForConfig;
import com.taldezo.iam.oauth2.application.configuration.step.OAuth2SessionResetStepConfig;
import com.taldezo.iam.oauth2.domain.model.session.OAuth2GlobalSessionsRepository;
import com.taldezo.iam.oauth2.infrastructure.repository.OAuth2GlobalSessionsRepositoryImpl;
import com.taldezo.iam.oauth2.infrastructure.repository.OAuth2SessionRepositorySettings;
import com.google.inject.PrivateModule;
import com.google.inject.Provides;

@ModuleForConfig(OAuth2SessionResetStepConfig.class)
public class OAuth2SessionResetStepModule extends PrivateModule {
	
	@Provides
	OAuth2SessionRepositorySettings provideOAuth2SessionRepositorySettings(OAuth2SessionResetStepConfig config) {
		// Only the database settings vary with the config; the second constructor argument is
		// fixed to false for this step.
		return new OAuth2SessionRepositorySettings(config.getSessionRepository().jooqConfig(), false);
	}
	
	@Override
	protected void configure() {
		bind(OAuth2GlobalSessionsRepository.class).to(OAuth2GlobalSessionsRepositoryImpl.class);
		expose(OAuth2GlobalSessionsRepository.class);
	}
}
