/*
 * A Guice private module exposes a request-scoped access token validation service. The service's
 * collaborators are supplied privately: the login token service, user loader and token binding
 * verifier come straight from the authorization server config. The token binding credential
 * extractor is built from the current servlet request and an optional gateway config. None of
 * these collaborators are exposed, so other modules see only the validation service.
 */
package com.taldezo.iam.oauth2.infrastructure.factory.rest;

import com.taldezo.iam.core.application.configuration.waf.AirlockGatewayConfig;
import com.taldezo.iam.oauth2.application.configuration.OAuth2AuthorizationServerConfigSpec;
import com.taldezo.iam.oauth2.domain.model.credential.OAuth2TokenBindingCredentialExtractor;
import com.taldezo.iam.oauth2.domain.service.credential.OAuth2AccessTokenValidationService;
import com.taldezo.iam.oauth2.domain.service.credential.OAuth2AccessTokenValidationServiceImpl;
import com.taldezo.iam.oauth2.domain.service.persistence.OAuth2UserLoader;
import com.taldezo.iam.oauth2.domain.service.token.OAuth2LoginTokenService;
import com.taldezo.iam.oauth2.domain.service.token.OAuth2TokenBindingVerifier;
import com.taldezo.iam.oauth2.infrastructure.credential.OAuth2TokenBindingClientCertificateCredentialExtractor;
import com.google.inject.PrivateModule;
import com.google.inject.Provides;
import com.google.inject.servlet.RequestScoped;

import jakarta.servlet.http.HttpServletRequest;

import java.util.Optional;

public class OAuth2AccessTokenValidationServiceModule extends PrivateModule {
	
	@Provides
	OAuth2LoginTokenService provideOAuth2LoginTokenService(OAuth2AuthorizationServerConfigSpec configSpec) {
		return configSpec.loginTokenService();
	}
	
	@Provides
	OAuth2UserLoader provideOAuth2UserLoader(OAuth2AuthorizationServerConfigSpec configSpec) {
		return configSpec.getUserLoader();
	}
	
	@Provides
	OAuth2TokenBindingVerifier provideOAuth2TokenBindingVerifier(OAuth2AuthorizationServerConfigSpec configSpec) {
		return configSpec.getTokenBindingVerifier();
	}
	
	@Provides
	OAuth2TokenBindingCredentialExtractor provideOAuth2TokenBindingCredentialExtractor(HttpServletRequest request, Optional<AirlockGatewayConfig> wafConfig) {
		return new OAuth2TokenBindingClientCertificateCredentialExtractor(request, wafConfig);
	}
	
	@Override
	protected void configure() {
		// Request scope is needed because the validation service depends on the per-request
		// HttpServletRequest through the credential extractor.
		bind(OAuth2AccessTokenValidationService.class).to(OAuth2AccessTokenValidationServiceImpl.class).in(RequestScoped.class);
		expose(OAuth2AccessTokenValidationService.class);
	}
}
