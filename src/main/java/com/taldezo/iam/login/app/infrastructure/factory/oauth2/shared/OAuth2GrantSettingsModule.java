/*
 * Guice private module that binds the settings extractor to OAuth2SettingsExtractorImpl and uses
 * it to build the grant settings for the current authorization server, once per request scope.
 * Both the extractor and the grant settings are exposed. An AuthorizationServerId must be bound
 * elsewhere in the injector for the provider method to resolve.
 */
package com.taldezo.iam.login.app.infrastructure.factory.oauth2.shared;

import com.taldezo.iam.login.app.infrastructure.oauth2.settings.OAuth2SettingsExtractorImpl;
import com.taldezo.iam.oauth2.api.domain.model.AuthorizationServerId;
import com.taldezo.iam.oauth2.domain.model.authorization.OAuth2GrantSettings;
import com.taldezo.iam.oauth2.domain.service.settings.OAuth2SettingsExtractor;
import com.google.inject.Exposed;
import com.google.inject.PrivateModule;
import com.google.inject.Provides;
import com.google.inject.servlet.RequestScoped;

public class OAuth2GrantSettingsModule extends PrivateModule {

	@Provides
	@RequestScoped
	@Exposed
	OAuth2GrantSettings provideOAuth2GrantSettings(final OAuth2SettingsExtractor settingsExtractor,
		final AuthorizationServerId authorizationServerId) {
		return settingsExtractor.extractGrantSettings(authorizationServerId);
	}

	@Override
	protected void configure() {
		bind(OAuth2SettingsExtractor.class).to(OAuth2SettingsExtractorImpl.class);
		expose(OAuth2SettingsExtractor.class);
	}

}
