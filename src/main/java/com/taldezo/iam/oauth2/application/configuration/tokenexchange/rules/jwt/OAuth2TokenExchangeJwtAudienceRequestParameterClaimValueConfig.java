/*
 * Configuration with no properties for a claim value taken from the token exchange audience
 * request parameter. Its description states that one parameter gives a single string, several give
 * an array, and an absent or empty parameter leaves the value unset.
 */
package com.taldezo.iam.oauth2.application.configuration.tokenexchange.rules.jwt;

import com.taldezo.iam.plugin.api.annotation.config.Plugin;
import com.taldezo.iam.plugin.api.annotation.license.PluginLicenseRestriction;

import lombok.Builder;
import lombok.NoArgsConstructor;

/**
 * It implements the single-or-array interface because the shape of the value depends on how many
 * audience parameters the request carries.
 */
@PluginLicenseRestriction(moduleAffiliation = "OAuthTokenExchange")
@Plugin(displayName = "Audience From Request Parameter (OAuth 2.0 Token Exchange)",
    description = "Sets the claim value to that of the token exchange \"audience\" request parameter." +
                  "<p>If the request does not contain an \"audience\" parameter or if the request's \"audience\" parameter " +
                  "is an empty array, the claim value will not be set (unless when the claim is required, " +
                  "for example for the \"aud\" target claim).</p>" +
                  "<p>If the request contains one \"audience\" parameter, the claim value will be set to a single string value. " +
                  "If the request contains multiple \"audience\" parameters, the claim value will be set to an array.</p>")
@Builder
@NoArgsConstructor
public final class OAuth2TokenExchangeJwtAudienceRequestParameterClaimValueConfig
    implements OAuth2TokenExchangeJwtSingleValueOrArrayValueClaimValueConfig {
}
