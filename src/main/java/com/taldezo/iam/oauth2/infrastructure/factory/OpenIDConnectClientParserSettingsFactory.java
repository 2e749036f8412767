/*
 * Builds the settings for the OpenID Connect client parser from the SSO flow client settings and
 * the redirect URI service. Claim requests are mapped with ClaimRequestSettingsFactory, as they
 * are for the communicator settings, so both get separate lists mapped from the same config.
 */
package com.taldezo.iam.oauth2.infrastructure.factory;

import com.taldezo.iam.base.api.domain.model.exception.FailureException;
import com.taldezo.iam.oauth2.api.domain.model.OAuth2ClientId;
import com.taldezo.iam.oauth2.application.configuration.OpenIDConnectSsoFlowClientSettingsBase;
import com.taldezo.iam.oauth2.domain.model.client.communication.OpenIDConnectClientParserSettings;
import com.taldezo.iam.oauth2.domain.service.client.OAuth2RedirectUriService;

import java.net.URI;
import java.util.Optional;

import org.apache.commons.lang3.StringUtils;

public final class OpenIDConnectClientParserSettingsFactory
{
  private OpenIDConnectClientParserSettingsFactory()
  {
  }

  public static OpenIDConnectClientParserSettings initParserSettings(OpenIDConnectSsoFlowClientSettingsBase settings,
                                                                    OAuth2RedirectUriService redirectUriService)
  {
    // The redirect URI is required here: when the service returns none, FailureException is thrown
    // and no parser settings are built. Custom issuer and audience claim names become
    // Optional.empty when null or blank, so "" or "  " behaves like having no custom claim. The
    // authorization endpoint URI is parsed lazily by its supplier.
    return OpenIDConnectClientParserSettings.builder()
                                            .clientId(OAuth2ClientId.oAuth2ClientId(settings.getClientId()))
                                            .redirectUri(redirectUriService.redirectUri()
                                                                           .orElseThrow(() -> new FailureException("invalid redirection URI")))
                                            .authorizationEndpointUri(() -> URI.create(settings.getAuthorizationEndpointURL()))
                                            .customIssuerClaim(Optional.ofNullable(settings.getCustomIssuerClaim()).filter(StringUtils::isNotBlank))
                                            .customAudienceClaim(Optional.ofNullable(settings.getCustomAudienceClaim()).filter(StringUtils::isNotBlank))
                                            .audienceClaimValidationMethod(settings.getAudienceClaimValidationMethod())
                                            .acrValuesClaim(settings.getAcrValuesClaim())
                                            .claimRequestSettings(ClaimRequestSettingsFactory.mapClaimRequestSettings(settings.getClaimsToRequest()))
                                            .enableAcrValidation(settings.isEnableAcrValidation())
                                            .includeNonce(settings.isIncludeNonce())
                                            .build();
  }
}
