/*
 * Guice private module that assembles a JWT-issuing token exchange rule from its configuration.
 * Most providers turn config entries into logic via the injected PluginConfigToLogic and stay
 * private, where they can be injected into the grant token issuer that configure binds inside this
 * module; only that issuer interface and the subject and actor token validations are exposed.
 * Optional config parts become Optional bindings, so an absent scope, actor, client id or audience
 * claim yields an empty value rather than a missing binding.
 */
package com.taldezo.iam.oauth2.infrastructure.factory.rest.tokenexchange.jwt;

import com.taldezo.iam.base.api.infrastructure.plugin.ModuleForConfig;
import com.taldezo.iam.base.api.infrastructure.plugin.PluginConfigToLogic;
import com.taldezo.iam.common.api.domain.model.claims.ClaimValue;
import com.taldezo.iam.common.domain.model.claims.ClaimSet;
import com.taldezo.iam.common.domain.model.claims.StringClaimValue;
import com.taldezo.iam.common.domain.service.jwt.signature.JwtSigner;
import com.taldezo.iam.oauth2.api.domain.model.tokenexchange.OAuth2TokenExchangeTokenType;
import com.taldezo.iam.oauth2.api.domain.model.tokenexchange.jwt.OAuth2TokenExchangeJwtClaimsExtractor;
import com.taldezo.iam.oauth2.application.configuration.OAuth2AuthorizationServerConfigSpec;
import com.taldezo.iam.oauth2.application.configuration.tokenexchange.rules.jwt.OAuth2TokenExchangeJwtRuleConfig;
import com.taldezo.iam.oauth2.application.configuration.tokenexchange.rules.jwt.OAuth2TokenExchangeJwtScopeHandlingConfig;
import com.taldezo.iam.oauth2.domain.model.Issuer;
import com.taldezo.iam.oauth2.domain.model.claims.ScopeFormat;
import com.taldezo.iam.oauth2.domain.model.tokenexchange.OAuth2SubjectTokenValidation;
import com.taldezo.iam.oauth2.domain.model.tokenexchange.rules.jwt.OAuth2TokenExchangeJwtClaimValueExtractor;
import com.taldezo.iam.oauth2.domain.model.tokenexchange.rules.validation.OAuth2ActorTokenValidation;
import com.taldezo.iam.oauth2.domain.service.tokenexchange.OAuth2TokenExchangeGrantJwtTokenIssuer;
import com.taldezo.iam.oauth2.domain.service.tokenexchange.OAuth2TokenExchangeGrantJwtTokenIssuerSettings;
import com.taldezo.iam.oauth2.domain.service.tokenexchange.OAuth2TokenExchangeGrantTokenIssuer;
import com.taldezo.iam.oauth2.domain.service.tokenexchange.scope.OAuth2TokenExchangeScopeHandler;
import com.google.inject.Exposed;
import com.google.inject.PrivateModule;
import com.google.inject.Provides;

import jakarta.inject.Named;

import java.net.URI;
import java.time.Duration;
import java.util.List;
import java.util.Optional;

@ModuleForConfig(OAuth2TokenExchangeJwtRuleConfig.class)
public final class OAuth2TokenExchangeJwtRuleModule extends PrivateModule {

  public static final String SUBJECT_CLAIM_EXTRACTOR = "subjectClaimExtractor";
  public static final String ACTOR_CLAIM_EXTRACTOR = "actorClaimExtractor";
  public static final String CLIENT_ID_CLAIM_EXTRACTOR = "clientIdClaimExtractor";
  public static final String AUDIENCE_CLAIM_EXTRACTOR = "audienceClaimExtractor";

  /**
   * The issuer stays optional here; an unset issuer in the authorization server config gives an
   * empty Optional.
   */
  @Provides
  Optional<Issuer> provideAuthorizationServerIssuerId(OAuth2AuthorizationServerConfigSpec configSpec) {
    return configSpec.getIssuerId();
  }

  @Provides
  OAuth2TokenExchangeTokenType provideIssuedTokenType(OAuth2TokenExchangeJwtRuleConfig tokenExchangeRuleConfig) {
    // The configured issued token type's display value is parsed as a URI, so a value without
    // valid URI syntax makes URI.create throw an IllegalArgumentException while the binding is
    // being provided.
    return OAuth2TokenExchangeTokenType.of(URI.create(tokenExchangeRuleConfig.getIssuedTokenType().getDisplayValue()));
  }

  @Provides
  JwtSigner provideJwtSigner(OAuth2TokenExchangeJwtRuleConfig tokenExchangeRuleConfig) {
    return tokenExchangeRuleConfig.getSignature().getSigner();
  }

  @Provides
  OAuth2TokenExchangeGrantJwtTokenIssuerSettings provideOAuth2TokenExchangeGrantJwtTokenIssuerSettings(
      OAuth2TokenExchangeJwtRuleConfig tokenExchangeRuleConfig) {
    // The lifetime is read as seconds, so a configured 3600 becomes a one-hour duration; without a
    // scope claim configuration the scope format falls back to STRING_ARRAY.
    return OAuth2TokenExchangeGrantJwtTokenIssuerSettings.builder()
        .issuedAccessTokenLifetime(Duration.ofSeconds(tokenExchangeRuleConfig.getValidityLifetime()))
        .scopeFormat(tokenExchangeRuleConfig.getScopeClaim()
            .map(OAuth2TokenExchangeJwtScopeHandlingConfig::getScopeFormat)
            .orElse(ScopeFormat.STRING_ARRAY))
        .build();
  }

  @Provides
  Optional<OAuth2TokenExchangeScopeHandler> provideOptionalOAuth2TokenExchangeScopeHandler(
      OAuth2TokenExchangeJwtRuleConfig tokenExchangeRuleConfig, PluginConfigToLogic pluginConfigToLogic) {
    // Returns an empty Optional when no scope claim is configured, so no scope handler is present
    // for this rule.
    return tokenExchangeRuleConfig.getScopeClaim().map(pluginConfigToLogic::getLogic);
  }

  @Provides
  @Named(SUBJECT_CLAIM_EXTRACTOR)
  OAuth2TokenExchangeJwtClaimValueExtractor<StringClaimValue> provideOAuth2TokenExchangeJwtSubjectClaimValueExtractor(
      OAuth2TokenExchangeJwtRuleConfig tokenExchangeRuleConfig, PluginConfigToLogic pluginConfigToLogic) {
    // The subject extractor is bound directly rather than as an Optional, unlike the actor, client
    // id and audience extractors below.
    return pluginConfigToLogic.getLogic(tokenExchangeRuleConfig.getSubjectClaim());
  }

  @Provides
  @Named(ACTOR_CLAIM_EXTRACTOR)
  @SuppressWarnings("java:S3655")
  Optional<OAuth2TokenExchangeJwtClaimValueExtractor<ClaimSet>> provideOAuth2TokenExchangeJwtActorClaimValueExtractor(
      OAuth2TokenExchangeJwtRuleConfig tokenExchangeRuleConfig, PluginConfigToLogic pluginConfigToLogic) {
    return tokenExchangeRuleConfig.getActorClaim().map(pluginConfigToLogic::getLogic);
  }

  @Provides
  @Named(CLIENT_ID_CLAIM_EXTRACTOR)
  @SuppressWarnings("java:S3655")
  Optional<OAuth2TokenExchangeJwtClaimValueExtractor<StringClaimValue>> provideOAuth2TokenExchangeJwtClientIdClaimValueExtractor(
      OAuth2TokenExchangeJwtRuleConfig tokenExchangeRuleConfig, PluginConfigToLogic pluginConfigToLogic) {
    return tokenExchangeRuleConfig.getClientIdClaim().map(pluginConfigToLogic::getLogic);
  }

  @Provides
  @Named(AUDIENCE_CLAIM_EXTRACTOR)
  @SuppressWarnings("java:S3655")
  Optional<OAuth2TokenExchangeJwtClaimValueExtractor<ClaimValue>> provideOAuth2TokenExchangeJwtAudienceClaimValueExtractor(
      OAuth2TokenExchangeJwtRuleConfig tokenExchangeRuleConfig, PluginConfigToLogic pluginConfigToLogic) {
    return tokenExchangeRuleConfig.getAudienceClaim().map(pluginConfigToLogic::getLogic);
  }

  @Provides
  List<OAuth2TokenExchangeJwtClaimsExtractor<ClaimValue>> provideOAuth2TokenExchangeJwtCustomClaimExtractors(
      OAuth2TokenExchangeJwtRuleConfig tokenExchangeRuleConfig, PluginConfigToLogic pluginConfigToLogic) {
    // Each custom claim config is converted in list order; the explicit type witness fixes the
    // element type of the generic getLogic call, and an empty config list gives an empty list.
    return tokenExchangeRuleConfig.getCustomClaims()
        .stream()
        .<OAuth2TokenExchangeJwtClaimsExtractor<ClaimValue>>map(pluginConfigToLogic::getLogic)
        .toList();
  }

  @Provides
  @Exposed
  OAuth2SubjectTokenValidation provideOAuth2SubjectTokenValidation(OAuth2TokenExchangeJwtRuleConfig tokenExchangeRuleConfig,
                                                                   PluginConfigToLogic pluginToLogic) {
    // Subject token validation has no fallback, unlike the actor validation below.
    return pluginToLogic.getLogic(tokenExchangeRuleConfig.getSubjectTokenValidation());
  }

  @Provides
  @Exposed
  @SuppressWarnings("java:S3655")
  OAuth2ActorTokenValidation provideOAuth2ActorTokenValidation(OAuth2TokenExchangeJwtRuleConfig tokenExchangeRuleConfig,
                                                               PluginConfigToLogic pluginConfigToLogic) {
    // A null actor validation entry in the config maps to an empty Optional, so the rule falls
    // back to OAuth2ActorTokenValidation.ALWAYS_VALID; the type witness lets the generic getLogic
    // result be inferred as OAuth2ActorTokenValidation.
    return Optional.ofNullable(tokenExchangeRuleConfig.getActorTokenValidation())
        .<OAuth2ActorTokenValidation>map(pluginConfigToLogic::getLogic)
        .orElse(OAuth2ActorTokenValidation.ALWAYS_VALID);
  }

  @Override
  protected void configure() {
    // Binding inside the private module lets the JWT issuer receive the private bindings above,
    // while only the OAuth2TokenExchangeGrantTokenIssuer interface leaves the module.
    bind(OAuth2TokenExchangeGrantTokenIssuer.class).to(OAuth2TokenExchangeGrantJwtTokenIssuer.class);
    expose(OAuth2TokenExchangeGrantTokenIssuer.class);
  }
}
