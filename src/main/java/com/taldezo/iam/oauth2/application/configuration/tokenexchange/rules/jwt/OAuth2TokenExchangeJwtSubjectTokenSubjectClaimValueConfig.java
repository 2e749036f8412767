/*
 * Configuration with no settings that picks the subject token's sub entry as a single string claim
 * value.
 */
package com.taldezo.iam.oauth2.application.configuration.tokenexchange.rules.jwt;

import com.taldezo.iam.plugin.api.annotation.config.Plugin;
import com.taldezo.iam.plugin.api.annotation.license.PluginLicenseRestriction;

import lombok.Builder;
import lombok.NoArgsConstructor;

/**
 * Because it implements the same single-value interface as the named-string configuration, either
 * one can be used where a single-value claim source is expected. Having no fields, all instances
 * are equivalent.
 */
@Plugin(description = "<p>Sets the claim value to that of the subject token's \"sub\" data.</p>" +
        "<p>Only string values are considered. If the subject token's \"sub\" data is a not a string value, " +
        "it will be ignored.</p>",
        displayName = "Subject From Subject Token (OAuth 2.0 Token Exchange)")
@PluginLicenseRestriction(moduleAffiliation = "OAuthTokenExchange")
@Builder
@NoArgsConstructor
public final class OAuth2TokenExchangeJwtSubjectTokenSubjectClaimValueConfig
        implements OAuth2TokenExchangeJwtSingleValueClaimValueConfig {
}
