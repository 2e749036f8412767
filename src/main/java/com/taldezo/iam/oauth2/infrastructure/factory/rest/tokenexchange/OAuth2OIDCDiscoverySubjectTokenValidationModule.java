/*
 * Configures subject-token validation for token exchange that relies on OIDC discovery. The module
 * exposes the remote JWK set loader and the discovery loader taken from its config. It builds
 * validation settings limited to the configured issuers and to JWT and access-token types, and it
 * binds the discovery-based validation service as the exposed implementation.
 */
package com.taldezo.iam.oauth2.infrastructure.factory.rest.tokenexchange;

import com.taldezo.iam.base.api.infrastructure.plugin.ModuleForConfig;
import com.taldezo.iam.common.domain.service.jwt.signature.RemoteJWKSetLoader;
import com.taldezo.iam.oauth2.api.domain.model.tokenexchange.OAuth2TokenExchangeTokenType;
import com.taldezo.iam.oauth2.application.configuration.OAuth2IssuerIdConfig;
import com.taldezo.iam.oauth2.application.configuration.tokenexchange.OAuth2OIDCDiscoverySubjectTokenValidationConfig;
import com.taldezo.iam.oauth2.domain.model.tokenexchange.OAuth2TokenExchangeTokenIssuerId;
import com.taldezo.iam.oauth2.domain.service.tokenexchange.RemoteDiscoveryLoader;
import com.taldezo.iam.oauth2.domain.service.tokenexchange.validation.OAuth2TokenExchangeTokenValidationService;
import com.taldezo.iam.oauth2.domain.service.tokenexchange.validation.OAuth2TokenExchangeValidationServiceSettings;
import com.taldezo.iam.oauth2.infrastructure.service.tokenexchange.OAuth2TokenExchangeOidcDiscoveryTokenValidationServiceImpl;
import com.google.inject.Exposed;
import com.google.inject.PrivateModule;
import com.google.inject.Provides;

import java.util.List;

/**
 * The annotation ties this module to OAuth2OIDCDiscoverySubjectTokenValidationConfig, the type
 * that every provider here takes as input.
 */
@ModuleForConfig(OAuth2OIDCDiscoverySubjectTokenValidationConfig.class)
public final class OAuth2OIDCDiscoverySubjectTokenValidationModule extends PrivateModule {

	@Provides
	@Exposed
	RemoteJWKSetLoader provideRemoteJWKSetLoader(OAuth2OIDCDiscoverySubjectTokenValidationConfig config) {
		// The loader instance is whatever the config holds; nothing is constructed here.
		return config.getRemoteJwksLoader();
	}

	@Provides
	@Exposed
	RemoteDiscoveryLoader provideDiscoveryLoader(OAuth2OIDCDiscoverySubjectTokenValidationConfig config) {
		return config.getRemoteDiscoveryLoader();
	}

	@Provides
	@Exposed
	OAuth2TokenExchangeValidationServiceSettings provideSubjectTokenSignatureValidationServiceSettings(OAuth2OIDCDiscoverySubjectTokenValidationConfig config) {
		// Each configured issuer id is wrapped as a token issuer id in config order. An empty
		// issuer list gives an empty allowed list, and toList() returns an unmodifiable list.
		return OAuth2TokenExchangeValidationServiceSettings.builder()
				.allowedIssuers(config.getAllowedTokenIssuers().stream()
						.map(OAuth2IssuerIdConfig::getIssuerId)
						.map(OAuth2TokenExchangeTokenIssuerId::tokenIssuerId)
						.toList()
				)
				.tokenKind(OAuth2TokenExchangeValidationServiceSettings.TokenKind.SUBJECT_TOKEN)
				.allowedTokenTypes(List.of(
						OAuth2TokenExchangeTokenType.JWT,
						OAuth2TokenExchangeTokenType.ACCESS_TOKEN
				))
				.build();
	}

	@Override
	protected void configure() {
		bind(OAuth2TokenExchangeTokenValidationService.class).to(OAuth2TokenExchangeOidcDiscoveryTokenValidationServiceImpl.class);
		expose(OAuth2TokenExchangeTokenValidationService.class);
	}
}
