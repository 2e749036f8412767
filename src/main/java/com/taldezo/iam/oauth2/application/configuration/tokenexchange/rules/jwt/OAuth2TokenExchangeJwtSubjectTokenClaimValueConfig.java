/*
 * Holds the settings for a plugin that fills a token exchange JWT claim from a named entry of the
 * subject token, where that entry may be a string, number, boolean, array or object. Lombok
 * generates a getter, a builder, an empty constructor and an all-field constructor, so an instance
 * can be created empty or built in one step.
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
 * The configuration of the json web token claim data value assignment using a configured subject token data
 * name.
 */
@Plugin(description = "<p>Sets the claim to the configured claim value of the subject token.</p>" +
        "<p>If the referenced subject token data does not contain any value, it will be ignored.</p>",
        displayName = "Claim From Subject Token (OAuth 2.0 Token Exchange)")
@PluginLicenseRestriction(moduleAffiliation = "OAuthTokenExchange")
@Getter
@Builder
@AllArgsConstructor
@NoArgsConstructor
@FieldDefaults(level = AccessLevel.PRIVATE)
public final class OAuth2TokenExchangeJwtSubjectTokenClaimValueConfig
        implements OAuth2TokenExchangeJwtClaimValueConfig {

    /**
     * Required name of the subject token entry to copy. The field is private and not final, and
     * Lombok generates no setter for it, so in code it is set through the builder or the
     * all-argument constructor.
     */
    @StringProperty(description = "The subject token claim to use. The referenced value must be a string, " +
            "number, boolean, array or object.",
            optional = false,
            exampleValues = {"sub", "username", "claim1", "roles", "context-data"})
    String subjectTokenDataName;
}
