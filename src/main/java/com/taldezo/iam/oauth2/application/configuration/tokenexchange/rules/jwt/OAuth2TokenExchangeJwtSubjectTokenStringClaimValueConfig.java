/*
 * Holds the settings for a plugin that fills a single-value token exchange JWT claim from a named
 * subject token entry that must be a string. It implements the same single-value interface as the
 * fixed subject configuration, but it names its source entry instead of always reading the same
 * one. Lombok generates the getter, the builder and both constructors.
 */
package com.taldezo.iam.oauth2.application.configuration.tokenexchange.rules.jwt;

import com.taldezo.iam.plugin.api.annotation.config.Plugin;
import com.taldezo.iam.plugin.api.annotation.license.PluginLicenseRestriction;
import com.taldezo.iam.plugin.api.annotation.property.StringProperty;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.experimental.FieldDefaults;

/**
 * A single value JSON Web Token claim configuration to refer to the value of a subject token data.
 */
@Plugin(description = "<p>Will set the claim to the configured data value of the subject token.</p>" +
        "<p>Only string values are considered. If the configured data value of the subject token contains a non string value, " +
        "it will be ignored.</p>",
        displayName = "String From Subject Token (OAuth 2.0 Token Exchange)")
@PluginLicenseRestriction(moduleAffiliation = "OAuthTokenExchange")
@Getter
@Builder
@AllArgsConstructor
@NoArgsConstructor
@FieldDefaults(level = AccessLevel.PRIVATE)
public final class OAuth2TokenExchangeJwtSubjectTokenStringClaimValueConfig
        implements OAuth2TokenExchangeJwtSingleValueClaimValueConfig {

    /**
     * Required name of the subject token entry to read. Its examples leave out array or object
     * entries such as roles, because only a string value qualifies here.
     */
    @StringProperty(description = "The subject token claim to use. The referenced value must be a string.",
            optional = false,
            exampleValues = {"sub", "username", "claim1"})
    String subjectTokenDataName;
}
