/*
 * Builds the OpenID Connect UserInfo service, or nothing when the configuration does not support
 * it. Both an OIDC authorization-code grant and a UserInfo endpoint configuration must be present;
 * if either is missing, a configuration-error warning is logged and an empty Optional is returned.
 * Claim extractors are listed with standard claims first and custom claims after them. Every
 * custom claim receives settings built from the username transformer and the role transformation
 * provider. The service is built from the extractors, the distributed claims, the username
 * transformer, an integration logger and the reporting service.
 */
package com.taldezo.iam.login.app.misc.oauth2.provider.servlet.v3.settings;

import com.taldezo.iam.elog.api.ELogger;
import com.taldezo.iam.elog.api.ELoggerFactory;
import com.taldezo.iam.log.IntegrationLogger;
import com.taldezo.iam.login.app.misc.configuration.oauth.as.OAuth2ASConfig;
import com.taldezo.iam.login.app.misc.configuration.oauth.as.oauth2.OpenIDConnectUserInfoEndpointConfig;
import com.taldezo.iam.login.app.misc.configuration.oauth.as.oauth2.OpenIdConnectAuthorizationCodeGrantConfig;
import com.taldezo.iam.oauth2.api.application.configuration.claims.CustomClaimExtractorSettings;
import com.taldezo.iam.oauth2.api.application.configuration.claims.OAuth2UsernameTransformer;
import com.taldezo.iam.oauth2.api.application.configuration.openid.claims.OpenIDConnectStandardClaimConfig;
import com.taldezo.iam.oauth2.api.domain.model.claims.UserClaimExtractor;
import com.taldezo.iam.oauth2.api.domain.service.roles.RoleTransformationProvider;
import com.taldezo.iam.oauth2.application.configuration.claims.GenericCustomClaimConfig;
import com.taldezo.iam.oauth2.application.service.userinfo.OpenIDConnectUserInfoService;
import com.taldezo.iam.oauth2.application.service.userinfo.OpenIDConnectUserInfoServiceImpl;
import com.taldezo.iam.oauth2.domain.service.reporting.OAuth2ReportingService;
import com.taldezo.iam.plugin.api.config.LogTypes;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

public final class OAuth2V3UserInfoServiceFactory {

  private static final ELogger LOG =
      ELoggerFactory.getLogger(OAuth2V3UserInfoServiceFactory.class);

  /**
   * The OIDC grant is checked first. When both the grant and the endpoint are missing, only the
   * grant warning is logged and the endpoint check is never reached.
   */
  public static Optional<OpenIDConnectUserInfoService> userInfoService(
    final OAuth2ASConfig asConfig, final OAuth2ReportingService reporting) {
    final Optional<OpenIdConnectAuthorizationCodeGrantConfig> oidcConfig =
        asConfig.getOauth2Grants().getOIDCAuthorizationCodeGrant();

    if (oidcConfig.isEmpty()) {
      LOG.warn(
          LogTypes.CONFIGURATION_ERROR,
          "The UserInfo Endpoint is available only for OpenID Connect Authorization Code Grant.");
      return Optional.empty();
    }

    final Optional<OpenIDConnectUserInfoEndpointConfig> endpointConfig =
        asConfig.getUserInfoEndpointConfig();

    if (endpointConfig.isEmpty()) {
      LOG.warn(
          LogTypes.CONFIGURATION_ERROR,
          "The UserInfo Endpoint is not enabled.");
      return Optional.empty();
    }

    // get() cannot fail here because an empty endpoint configuration has already returned above.
    final List<UserClaimExtractor<?>> claimExtractors =
        claimExtractors(
            endpointConfig.get(),
            asConfig.getUsernameTransformer(),
            asConfig.getRoleTransformationProvider());

    return Optional.of(
        OpenIDConnectUserInfoServiceImpl.builder()
            .userClaimExtractors(claimExtractors)
            .distributedClaims(endpointConfig.get().distributedClaims())
            .usernameTransformer(asConfig.getUsernameTransformer())
            .logger(
                IntegrationLogger.getLogger(
                    OpenIDConnectUserInfoServiceImpl.class,
                    asConfig.isIntegrationLogEnabled()))
            .reportingService(reporting)
            .build());
  }

  /**
   * Standard claims come before custom claims, each group in configuration order. All custom
   * claims share one settings instance, and the result is an empty list when neither group has
   * entries.
   */
  private static List<UserClaimExtractor<?>> claimExtractors(
      final OpenIDConnectUserInfoEndpointConfig endpointConfig,
      final OAuth2UsernameTransformer usernameTransformer,
      final RoleTransformationProvider roleTransformation) {
    final CustomClaimExtractorSettings settings =
        new CustomClaimExtractorSettings(usernameTransformer, roleTransformation);

    final List<UserClaimExtractor<?>> result = new ArrayList<>();

    for (final OpenIDConnectStandardClaimConfig standardClaim : endpointConfig.getStandardClaims()) {
      result.add(standardClaim.logic());
    }

    for (final GenericCustomClaimConfig customClaim : endpointConfig.getCustomClaims()) {
      result.add(customClaim.logic(settings));
    }

    return result;
  }

  /**
   * Throwing means that even a reflective call to this constructor cannot create an instance.
   */
  private OAuth2V3UserInfoServiceFactory() {
    throw new AssertionError();
  }
}
