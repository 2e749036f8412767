/*
 * Guice private module that configures actor-token validation from its configuration class, named
 * by ModuleForConfig. It exposes settings that restrict actor tokens to the JWT type and to the
 * configured issuers, and binds the validation service interface to
 * OAuth2TokenExchangeUncheckedSignatureTokenValidationServiceImpl, exposing only the interface.
 * Unlike the discovery-based actor module, it provides no JWK set or discovery loader, so the
 * implementation gets no key source from here.
 */
package com.taldezo.iam.oauth2.infrastructure.factory.rest.tokenexchange.jwt;

import com.taldezo.iam.base.api.infrastructure.plugin.ModuleForConfig;
import com.taldezo.iam.oauth2.api.domain.model.tokenexchange.OAuth2TokenExchangeTokenType;
import com.taldezo.iam.oauth2.application.configuration.OAuth2IssuerIdConfig;
import com.taldezo.iam.oauth2.application.configuration.tokenexchange.rules.jwt.OAuth2ActorTokenUnsignedClaimsExtractorConfig;
import com.taldezo.iam.oauth2.domain.model.tokenexchange.OAuth2TokenExchangeTokenIssuerId;
import com.taldezo.iam.oauth2.domain.service.tokenexchange.validation.OAuth2TokenExchangeTokenValidationService;
import com.taldezo.iam.oauth2.domain.service.tokenexchange.validation.OAuth2TokenExchangeValidationServiceSettings;
import com.taldezo.iam.oauth2.infrastructure.service.tokenexchange.OAuth2TokenExchangeUncheckedSignatureTokenValidationServiceImpl;
import com.google.inject.Exposed;
import com.google.inject.PrivateModule;
import com.google.inject.Provides;

@ModuleForConfig(OAuth2ActorTokenUnsignedClaimsExtractorConfig.class)
public final class OAuth2UncheckedSignatureActorTokenValidationModule extends PrivateModule {

  @Provides
  @Exposed
  OAuth2TokenExchangeValidationServiceSettings provideSubjectTokenSignatureValidationServiceSettings(
      OAuth2ActorTokenUnsignedClaimsExtractorConfig config) {
    // Issuer entries are mapped to token issuer ids in config order; an empty config list leaves
    // the allowed list empty.
    return OAuth2TokenExchangeValidationServiceSettings.builder()
        .allowedIssuers(config.getAllowedTokenIssuers().stream().map(OAuth2IssuerIdConfig::getIssuerId).map(
            OAuth2TokenExchangeTokenIssuerId::tokenIssuerId).toList())
        .tokenKind(OAuth2TokenExchangeValidationServiceSettings.TokenKind.ACTOR_TOKEN)
        .allowedTokenType(OAuth2TokenExchangeTokenType.JWT)
        .build();
  }

  @Override
  protected void configure() {
    // The implementation is built inside this module, so it can receive the settings provided
    // above.
    bind(OAuth2TokenExchangeTokenValidationService.class)
        .to(OAuth2TokenExchangeUncheckedSignatureTokenValidationServiceImpl.class);
    expose(OAuth2TokenExchangeTokenValidationService.class);
  }
}
