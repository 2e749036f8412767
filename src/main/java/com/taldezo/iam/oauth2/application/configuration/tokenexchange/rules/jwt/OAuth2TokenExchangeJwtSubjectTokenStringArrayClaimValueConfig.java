/*
 * Holds the settings for a plugin that fills an array-valued token exchange JWT claim from a
 * string array in the subject token, optionally narrowed by regular expressions. The source entry
 * name is required and the filter list is optional, so a reader of these settings needs both
 * getters. Lombok generates the getters, the builder and both constructors, and the fields are
 * private and not final.
 */
package com.taldezo.iam.oauth2.application.configuration.tokenexchange.rules.jwt;

import com.taldezo.iam.plugin.api.annotation.config.Plugin;
import com.taldezo.iam.plugin.api.annotation.license.PluginLicenseRestriction;
import com.taldezo.iam.plugin.api.annotation.property.RegexListProperty;
import com.taldezo.iam.plugin.api.annotation.property.StringProperty;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.experimental.FieldDefaults;

import java.util.List;
import java.util.regex.Pattern;

/**
 * The configuration of the json web token claim array data value assignment using a configured subject token data name.
 */
@Plugin(description = """
            <p>Sets the claim to the configured string-array data value of the subject token.</p>
            <p>Only string-array values will be considered. If the referenced subject token data is not an array or if its
            elements are not all strings, it will be ignored and the claim value will not be set.</p>
            <p>If the configured subject token data is not present, is an empty array, or none of its values match a
            configured pattern, the claim value will not be set.</p>
            """,
        displayName = "String-Array From Subject Token (OAuth 2.0 Token Exchange)")
@PluginLicenseRestriction(moduleAffiliation = "OAuthTokenExchange")
@Getter
@Builder
@AllArgsConstructor
@NoArgsConstructor
@FieldDefaults(level = AccessLevel.PRIVATE)
public final class OAuth2TokenExchangeJwtSubjectTokenStringArrayClaimValueConfig
        implements OAuth2TokenExchangeJwtArrayValueClaimValueConfig {

    /**
     * Required name of the subject token entry whose string array is read. Unlike the single-value
     * configurations, its example names include array claims such as aud and roles.
     */
    @StringProperty(description = "The subject token claim to use. The referenced value must be a string array.",
            optional = false,
            exampleValues = {"aud", "claim1", "roles", "context-data"})
    String subjectTokenDataName;

    /**
     * Optional list of compiled patterns. When the list is given, minElements requires at least
     * one entry, so an empty list is not a way to switch filtering off. For example, with the
     * filters subject-.* and [a-z]+, the element subject-1 matches the first pattern and is kept,
     * while ABC matches neither and is dropped. If every element is dropped, the claim stays
     * unset.
     */
    @RegexListProperty(description = """
            </p>An optional list of regular expressions. If the list is configured, only values in the configured
            subject token data matching at least one of the regular expressions will be added. Claim values that do
            not match any of the configured regular expressions will be ignored. If the list is not configured, all
            the values in the configured subject token data will be added.</p>
            <p>If the list is configured and none of the subject token data values match any of the configured patterns,
            the claim value will not be set.</p>""",
            optional = true,
            minElements = 1,
            exampleElements = {"subject-.*", "valueOne|valueTwo", "[a-z]+"})
    List<Pattern> valueFilters;
}
