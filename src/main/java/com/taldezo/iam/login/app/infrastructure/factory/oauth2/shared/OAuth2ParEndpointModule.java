/*
 * Guice private module that wires the PAR endpoint service and its request repository. Grant
 * settings are narrowed to code grant settings, then to optional PAR settings, whose repository
 * config becomes a repository through PluginConfigToLogic. Missing code grant settings or a
 * missing PAR repository fail with a ServiceConfigurationException when injected. The validators
 * and the user agent state service are bound privately; only the endpoint service and the
 * repository are exposed.
 */
package com.taldezo.iam.login.app.infrastructure.factory.oauth2.shared;

import com.taldezo.iam.base.api.domain.model.exception.ServiceConfigurationException;
import com.taldezo.iam.base.api.infrastructure.plugin.PluginConfigToLogic;
import com.taldezo.iam.login.app.infrastructure.oauth2.par.DefaultOAuth2ParEndpointService;
import com.taldezo.iam.oauth2.application.service.par.OAuth2ParEndpointService;
import com.taldezo.iam.oauth2.domain.model.authorization.OAuth2GrantSettings;
import com.taldezo.iam.oauth2.domain.model.codegrant.OAuth2CodeGrantSettings;
import com.taldezo.iam.oauth2.domain.model.par.OAuth2ParRequestRepository;
import com.taldezo.iam.oauth2.domain.model.settings.OAuth2ParSettings;
import com.taldezo.iam.oauth2.domain.service.OpenIdProviderUserAgentStateService;
import com.taldezo.iam.oauth2.domain.service.codegrant.CommonAuthorizationCodeRequestValidator;
import com.taldezo.iam.oauth2.domain.service.codegrant.OAuth2AuthorizationCodeRequestValidator;
import com.taldezo.iam.oauth2.domain.service.codegrant.OAuth2AuthorizationCodeRequestValidatorImpl;
import com.taldezo.iam.oauth2.domain.service.codegrant.OpenIdConnectAuthenticationCodeRequestValidator;
import com.taldezo.iam.oauth2.domain.service.codegrant.OpenIdConnectAuthenticationRequestValidatorImpl;
import com.taldezo.iam.oauth2.domain.service.consent.OpenIdProviderUserAgentStateServiceImpl;
import com.google.inject.Exposed;
import com.google.inject.PrivateModule;
import com.google.inject.Provides;

import java.util.Optional;

public class OAuth2ParEndpointModule extends PrivateModule {

	@Provides
	OAuth2CodeGrantSettings provideOAuth2CodeGrantSettings(final OAuth2GrantSettings grantSettings) {
		// Not exposed, so these code grant settings are visible only to this module's own
		// bindings.
		return ServiceConfigurationException.checkPresent(grantSettings.codeGrantSettings(),
			"OAuth 2.0 / OpenID Connect Authorization Code Grant not configured");
	}

	@Provides
	Optional<OAuth2ParSettings> provideOAuth2ParSettings(final OAuth2CodeGrantSettings codeGrantSettings) {
		return codeGrantSettings.parSettings();
	}

	@Provides
	@Exposed
	OAuth2ParRequestRepository provideOAuth2ParRequestRepository(final Optional<OAuth2ParSettings> parSettings,
		final PluginConfigToLogic configToLogic) {
		// Absent PAR settings, and a repository config that getLogic maps to null, both leave the
		// Optional empty, so both end in the same "PAR repository not configured" error.
		final Optional<OAuth2ParRequestRepository> parRepositpory = parSettings.map(OAuth2ParSettings::repositoryConfig)
			.map(configToLogic::getLogic);
		return ServiceConfigurationException.checkPresent(parRepositpory, "PAR repository not configured");
	}

	@Override
	protected void configure() {
		bind(OpenIdProviderUserAgentStateService.class).to(OpenIdProviderUserAgentStateServiceImpl.class);
		bind(OAuth2AuthorizationCodeRequestValidator.class).to(OAuth2AuthorizationCodeRequestValidatorImpl.class);
		bind(OpenIdConnectAuthenticationCodeRequestValidator.class)
			.to(OpenIdConnectAuthenticationRequestValidatorImpl.class);
		// Untargeted binding: Guice builds this concrete class itself, and declaring it here
		// places it inside this private module.
		bind(CommonAuthorizationCodeRequestValidator.class);
		bind(OAuth2ParEndpointService.class).to(DefaultOAuth2ParEndpointService.class);

		expose(OAuth2ParEndpointService.class);
	}

}
