/*
 * Guice private module that turns the authorization server configuration into the OAuth 2.0 and
 * OpenID Connect code grant settings, the endpoint mode, the consent config and the scope policy
 * for authorization grants. The two Optional grant settings, read from configuration, are the
 * base. The combined settings and the mode are derived from them, and the scope policy is derived
 * through the mode. None of these providers is scoped, so each injection reads the configuration
 * again.
 */
package com.taldezo.iam.login.app.infrastructure.factory.oauth2.shared;

import com.taldezo.iam.base.api.domain.model.exception.ServiceConfigurationException;
import com.taldezo.iam.oauth2.api.domain.model.OpenIdConnectSessionManagementSettings;
import com.taldezo.iam.oauth2.application.configuration.OAuth2AuthorizationServerConfigSpec;
import com.taldezo.iam.oauth2.application.configuration.OAuth2ConsentConfig;
import com.taldezo.iam.oauth2.application.configuration.scopepolicy.ScopePolicyConfig;
import com.taldezo.iam.oauth2.domain.model.authorization.OAuth2AuthorizationEndpointMode;
import com.taldezo.iam.oauth2.domain.model.settings.OAuth2AuthorizationCodeGrantSettings;
import com.taldezo.iam.oauth2.domain.model.settings.OAuth2OidcAuthorizationCodeGrantSettings;
import com.taldezo.iam.oauth2.domain.model.settings.OpenIdConnectAuthorizationCodeGrantSettings;
import com.taldezo.iam.oauth2.domain.service.scopepolicy.ScopePolicy;
import com.taldezo.iam.oauth2.infrastructure.service.ScopePolicyFactory;
import com.google.inject.Exposed;
import com.google.inject.PrivateModule;
import com.google.inject.Provides;

import jakarta.inject.Named;

import java.util.Optional;

public class OAuth2OidcSettingsModule extends PrivateModule {

	@Provides
	@Exposed
	Optional<OpenIdConnectAuthorizationCodeGrantSettings> provideOidcGrantSettings(
		final OAuth2AuthorizationServerConfigSpec asConfig) {
		return asConfig.getOidcCodeGrantSettings();
	}

	@Provides
	@Exposed
	Optional<OpenIdConnectSessionManagementSettings> provideOpenIdConnectSessionManagementSettings(
		final OAuth2AuthorizationServerConfigSpec configSpec) {
		return configSpec.getOpenIDConnectSessionManagement();
	}

	@Provides
	@Exposed
	OAuth2OidcAuthorizationCodeGrantSettings provideOAuth2OidcGrantSettings(
		final Optional<OAuth2AuthorizationCodeGrantSettings> oauth,
		final Optional<OpenIdConnectAuthorizationCodeGrantSettings> oidc) {
		// Prefers the plain OAuth 2.0 settings and falls back to OpenID Connect. If neither is
		// present, orElseThrow throws NoSuchElementException rather than a
		// ServiceConfigurationException.
		return oauth.map(OAuth2OidcAuthorizationCodeGrantSettings.class::cast).or(() -> oidc).orElseThrow();
	}

	@Provides
	@Exposed
	OAuth2AuthorizationEndpointMode provideAuthorizationEndpointMode(
		final Optional<OAuth2AuthorizationCodeGrantSettings> oauth,
		final Optional<OpenIdConnectAuthorizationCodeGrantSettings> oidc) {
		// Checks in the opposite order to the combined settings. When both are configured, the
		// mode is OIDC, while provideOAuth2OidcGrantSettings returns the OAuth 2.0 settings.
		return oidc.map(a -> OAuth2AuthorizationEndpointMode.OIDC)
			.or(() -> oauth.map(b -> OAuth2AuthorizationEndpointMode.OAUTH2))
			.orElseThrow(() -> new ServiceConfigurationException(
				"No OAuth 2.0 / OpenID Connect authorization code grant setting providable"));
	}

	@Provides
	@Named("AUTHORIZATION_GRANT_SCOPE_POLICY")
	@Exposed
	ScopePolicy provideScopePolicy(final OAuth2AuthorizationEndpointMode mode,
		final OAuth2AuthorizationServerConfigSpec configSpec) {

		final ScopePolicyConfig scopePolicyConfig;
		// The mode comes from the same two configuration getters, so this branch reads the
		// settings that produced it. For example, OIDC mode takes the OpenID Connect scope policy
		// even when OAuth 2.0 settings also exist.
		if (mode == OAuth2AuthorizationEndpointMode.OIDC) {
			scopePolicyConfig = configSpec.getOidcCodeGrantSettings()
				.map(OpenIdConnectAuthorizationCodeGrantSettings::getScopePolicy)
				.orElseThrow();
		}
		else {
			scopePolicyConfig = configSpec.getOAuth2CodeGrantSettings()
				.map(OAuth2AuthorizationCodeGrantSettings::getScopePolicy)
				.orElseThrow();
		}
		return ScopePolicyFactory.getScopePolicy(scopePolicyConfig);
	}

	@Provides
	@Exposed
	Optional<OAuth2ConsentConfig> provideOAuth2ConsentConfig(final OAuth2AuthorizationServerConfigSpec asConfig) {
		return asConfig.getConsentConfig();
	}

	@Provides
	@Exposed
	Optional<OAuth2AuthorizationCodeGrantSettings> provideOAuth2GrantSettings(
		final OAuth2AuthorizationServerConfigSpec asConfig) {
		return asConfig.getOAuth2CodeGrantSettings();
	}

	@Override
	protected void configure() {
		// bindings come from the provider methods
	}
}
