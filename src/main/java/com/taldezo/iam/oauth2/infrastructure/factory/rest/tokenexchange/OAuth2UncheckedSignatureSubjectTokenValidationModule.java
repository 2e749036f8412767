/*
 * Configures subject-token validation for token exchange using the unchecked-signature validation
 * service. The settings restrict tokens to the configured issuers and to JWT and access-token
 * types. The service binding and the settings are the exposed parts.
 */
package com.taldezo.iam.oauth2.infrastructure.factory.rest.tokenexchange;

import com.taldezo.iam.base.api.infrastructure.plugin.ModuleForConfig;
import com.taldezo.iam.oauth2.api.domain.model.tokenexchange.OAuth2TokenExchangeTokenType;
import com.taldezo.iam.oauth2.application.configuration.OAuth2IssuerIdConfig;
import com.taldezo.iam.oauth2.application.configuration.tokenexchange.OAuth2SubjectTokenUnsignedClaimsExtractorConfig;
import com.taldezo.iam.oauth2.domain.model.tokenexchange.OAuth2TokenExchangeTokenIssuerId;
import com.taldezo.iam.oauth2.domain.service.tokenexchange.validation.OAuth2TokenExchangeTokenValidationService;
import com.taldezo.iam.oauth2.domain.service.tokenexchange.validation.OAuth2TokenExchangeValidationServiceSettings;
import com.taldezo.iam.oauth2.infrastructure.service.tokenexchange.OAuth2TokenExchangeUncheckedSignatureTokenValidationServiceImpl;
import com.google.inject.Exposed;
import com.google.inject.PrivateModule;
import com.google.inject.Provides;

import java.util.List;

@ModuleForConfig(OAuth2SubjectTokenUnsignedClaimsExtractorConfig.class)
public final class OAuth2UncheckedSignatureSubjectTokenValidationModule extends PrivateModule {

	@Provides
	@Exposed
	OAuth2TokenExchangeValidationServiceSettings provideSubjectTokenSignatureValidationServiceSettings(OAuth2SubjectTokenUnsignedClaimsExtractorConfig config) {
		// Builds the same settings as the OIDC discovery module from this config's issuers, but no
		// JWK set or discovery loaders are provided here.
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
		// Both token exchange modules expose the same OAuth2TokenExchangeTokenValidationService
		// key, so only one of them can be installed in the same injector.
		bind(OAuth2TokenExchangeTokenValidationService.class).to(OAuth2TokenExchangeUncheckedSignatureTokenValidationServiceImpl.class);
		expose(OAuth2TokenExchangeTokenValidationService.class);
	}
}
