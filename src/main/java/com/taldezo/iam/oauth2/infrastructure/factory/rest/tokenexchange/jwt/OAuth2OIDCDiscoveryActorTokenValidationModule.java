/*
 * Guice private module that sets up actor-token validation backed by OIDC discovery, tied to its
 * configuration class through the ModuleForConfig annotation. Every value comes from the injected
 * config: its remote JWK set loader and discovery loader are exposed unchanged, and a settings
 * object limits accepted actor tokens to JWTs from the configured issuers. configure binds the
 * validation service interface to the discovery implementation, so that implementation is built
 * inside this module and can receive these provided values.
 */
package com.taldezo.iam.oauth2.infrastructure.factory.rest.tokenexchange.jwt;

import com.taldezo.iam.base.api.infrastructure.plugin.ModuleForConfig;
import com.taldezo.iam.common.domain.service.jwt.signature.RemoteJWKSetLoader;
import com.taldezo.iam.oauth2.api.domain.model.tokenexchange.OAuth2TokenExchangeTokenType;
import com.taldezo.iam.oauth2.application.configuration.OAuth2IssuerIdConfig;
import com.taldezo.iam.oauth2.application.configuration.tokenexchange.rules.jwt.OAuth2OIDCDiscoveryActorTokenValidationConfig;
import com.taldezo.iam.oauth2.domain.model.tokenexchange.OAuth2TokenExchangeTokenIssuerId;
import com.taldezo.iam.oauth2.domain.service.tokenexchange.RemoteDiscoveryLoader;
import com.taldezo.iam.oauth2.domain.service.tokenexchange.validation.OAuth2TokenExchangeTokenValidationService;
import com.taldezo.iam.oauth2.domain.service.tokenexchange.validation.OAuth2TokenExchangeValidationServiceSettings;
import com.taldezo.iam.oauth2.infrastructure.service.tokenexchange.OAuth2TokenExchangeOidcDiscoveryTokenValidationServiceImpl;
import com.google.inject.Exposed;
import com.google.inject.PrivateModule;
import com.google.inject.Provides;

@ModuleForConfig(OAuth2OIDCDiscoveryActorTokenValidationConfig.class)
public final class OAuth2OIDCDiscoveryActorTokenValidationModule extends PrivateModule {

  @Provides
  @Exposed
  RemoteJWKSetLoader provideRemoteJWKSetLoader(OAuth2OIDCDiscoveryActorTokenValidationConfig config) {
    return config.getRemoteJwksLoader();
  }

  @Provides
  @Exposed
  RemoteDiscoveryLoader provideDiscoveryLoader(OAuth2OIDCDiscoveryActorTokenValidationConfig config) {
    return config.getRemoteDiscoveryLoader();
  }

  @Provides
  @Exposed
  @SuppressWarnings("PMD.LinguisticNaming")
  OAuth2TokenExchangeValidationServiceSettings provideSubjectTokenSignatureValidationServiceSettings(
      OAuth2OIDCDiscoveryActorTokenValidationConfig config) {
    // Each configured issuer entry is reduced to its issuer id and wrapped as a token issuer id,
    // keeping config order; an empty issuer list in config yields an empty allowed list.
    return OAuth2TokenExchangeValidationServiceSettings.builder()
        .allowedIssuers(config.getAllowedTokenIssuers().stream().map(OAuth2IssuerIdConfig::getIssuerId).map(
            OAuth2TokenExchangeTokenIssuerId::tokenIssuerId).toList())
        .tokenKind(OAuth2TokenExchangeValidationServiceSettings.TokenKind.ACTOR_TOKEN)
        .allowedTokenType(OAuth2TokenExchangeTokenType.JWT)
        .build();
  }

  @Override
  protected void configure() {
    // Only the interface is exposed; the implementation class itself stays private to this module.
    bind(OAuth2TokenExchangeTokenValidationService.class)
        .to(OAuth2TokenExchangeOidcDiscoveryTokenValidationServiceImpl.class);
    expose(OAuth2TokenExchangeTokenValidationService.class);
  }
}
