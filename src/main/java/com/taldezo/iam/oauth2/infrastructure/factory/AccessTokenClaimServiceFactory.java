/*
 * Turns access token settings into an OAuth2AccessTokenClaimsService. The public entry point
 * gathers the user store, username transformer, role transformation provider, claim persistence
 * flag and the caller's static client extension provider into an AccessTokenClaimsSettings. It
 * unwraps the required session service from its Optional and hands all of these, with the optional
 * JWT format settings, to a private step that fills the service builder. That step reads every
 * value from the two settings objects and uses fixed fallbacks where JWT format settings are
 * absent. The class holds no state, so each call runs the builder afresh.
 */
package com.taldezo.iam.oauth2.infrastructure.factory;

import com.taldezo.iam.base.api.domain.model.exception.FailureException;
import com.taldezo.iam.oauth2.api.domain.model.claims.UserClaimExtractor;
import com.taldezo.iam.oauth2.application.configuration.token.AccessTokenClaimsSettings;
import com.taldezo.iam.oauth2.domain.model.settings.JwtAccessTokenFormatSettings;
import com.taldezo.iam.oauth2.domain.model.settings.OAuth2AccessTokenSettings;
import com.taldezo.iam.oauth2.domain.model.token.OAuth2ClientAccessTokenExtensionProvider;
import com.taldezo.iam.oauth2.domain.service.OAuth2AccessTokenClaimsService;
import com.taldezo.iam.oauth2.domain.service.OAuth2GrantsSessionService;
import com.taldezo.iam.oauth2.infrastructure.service.OAuth2AccessTokenClaimsServiceImpl;

import java.util.Collections;
import java.util.List;
import java.util.Optional;

/**
 * Factory to create access token claims services from access token settings.
 */
public final class AccessTokenClaimServiceFactory
{
  /**
   * Create an {@link OAuth2AccessTokenClaimsService} instance from the provided {@link OAuth2AccessTokenSettings}.
   *
   * @param accessTokenSettings                      {@link OAuth2AccessTokenSettings}
   * @param defaultUserClaimExtractors               default user claim extractors
   * @param staticClientAccessTokenExtensionProvider provider of static client access token extensions
   * @return {@link OAuth2AccessTokenClaimsService} instance
   * @throws FailureException if the OAuth 2.0 session repository is not configured
   */
  public static OAuth2AccessTokenClaimsService getClaimsService(OAuth2AccessTokenSettings accessTokenSettings,
                                                                List<UserClaimExtractor<?>> defaultUserClaimExtractors,
                                                                OAuth2ClientAccessTokenExtensionProvider staticClientAccessTokenExtensionProvider)
  {
    // Fails with FailureException before the service is built when no session service is
    // configured.
    return accessTokenClaimsService(accessTokenSettings.settings(),
                                    new AccessTokenClaimsSettings(accessTokenSettings.userStore(),
                                                                  accessTokenSettings.usernameTransformer(),
                                                                  accessTokenSettings.roleTransformationProvider(),
                                                                  accessTokenSettings.persistClaims(),
                                                                  staticClientAccessTokenExtensionProvider),
                                    accessTokenSettings.sessionService()
                                                       .orElseThrow(() -> new FailureException(
                                                         "OAuth 2.0 session repository not configured")),
                                    defaultUserClaimExtractors);
  }

  /**
   * Maps the optional JWT access token format settings and the gathered claims settings onto the
   * service builder. Only the user store, username transformer, client extension provider and
   * persisted-claims flag are read from accessTokenClaimsSettings. The session service arrives
   * already taken out of its Optional by the caller, so this step does no presence check of its
   * own.
   */
  private static OAuth2AccessTokenClaimsService accessTokenClaimsService(Optional<JwtAccessTokenFormatSettings> settings,
                                                                         AccessTokenClaimsSettings accessTokenClaimsSettings,
                                                                         OAuth2GrantsSessionService sessionService,
                                                                         List<UserClaimExtractor<?>> defaultUserClaimExtractors)
  {
    // With no JWT format settings, every JWT-derived value falls back: distributed claims and
    // issuer become null, the sub claim is left out (false) and the default audience is an empty
    // list. Distributed claims go through flatMap because the format settings expose them as an
    // Optional of their own, so they end up null when either the settings or the claims are
    // missing. The issuer is null, and the audience an empty list, also when present settings
    // return null for them, because map turns a null result into an empty Optional.
    return OAuth2AccessTokenClaimsServiceImpl.builder()
                                             .userStore(accessTokenClaimsSettings.userStore())
                                             .defaultUserClaimExtractors(defaultUserClaimExtractors)
                                             .clientExtensionProvider(accessTokenClaimsSettings.clientExtensionProvider())
                                             .defaultDistributedClaims(settings.flatMap(JwtAccessTokenFormatSettings::distributedClaims)
                                                                               .orElse(null))
                                             .includeSubClaim(settings.map(JwtAccessTokenFormatSettings::includeSubjectClaim).orElse(false))
                                             .issuer(settings.map(JwtAccessTokenFormatSettings::issuer).orElse(null))
                                             .defaultAudience(settings.map(JwtAccessTokenFormatSettings::audience).orElseGet(Collections::emptyList))
                                             .usernameTransformer(accessTokenClaimsSettings.usernameTransformer())
                                             .isUsePersistedClaims(accessTokenClaimsSettings.isUsePersistedClaims())
                                             .sessionService(sessionService)
                                             .build();
  }
}
