/*
 * Configuration for copying the subject token's audience into an issued JWT claim, with optional
 * regular expression filters deciding which audience entries are kept. It implements the
 * single-or-array marker because, per its description, the claim becomes a string when one value
 * survives filtering and an array when several do. It holds only the filter list; parsing and
 * filtering happen where the configuration is consumed.
 */
package com.taldezo.iam.oauth2.application.configuration.tokenexchange.rules.jwt;

import com.taldezo.iam.plugin.api.annotation.config.Plugin;
import com.taldezo.iam.plugin.api.annotation.license.PluginLicenseRestriction;
import com.taldezo.iam.plugin.api.annotation.property.RegexListProperty;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;

import java.util.List;
import java.util.regex.Pattern;

/**
 * A worked case from the description: with filter audience-.* and a subject token aud of
 * ["audience-a","other"], only audience-a survives, so the claim is set as the string audience-a.
 * An aud of ["x"] with the same filter leaves nothing, and the claim is not set.
 */
@Plugin(
        displayName = "Audience From Subject Token (OAuth 2.0 Token Exchange)",
        description = "<p>Sets the claim value to that of the subject token's \"aud\" claim value.</p>\n" +
                "<p>If present, the subject token's \"aud\" data is parsed as either a single string audience value or an array of\n" +
                "string audience values as per\n" +
                "<a href=\"https://www.rfc-editor.org/rfc/rfc7519.html#section-4.1.3\" target=\"_blank\">RFC7519</a>. If the subject\n" +
                "token's \"aud\" data is present but does not conform with the specification, the token exchange request will lead\n" +
                "to an invalid request error.</p>\n" +
                "<p>If the subject token's \"aud\" data is single-valued after removing non-allowed values (i.e. it is either a\n" +
                "string or an array with a single element after removing the values not matching any of the configured patterns)\n" +
                "and conforms with the specification, the claim value will be set to a string. If the subject token's \"aud\" data\n" +
                "is multi-valued and conforms with the specification, the claim value will be set to an array.</p>\n" +
                "<p>If the subject token's \"aud\" data is not present, is an empty array or none of the values match the\n" +
                "configured filters, the claim value will not be set.</p>"
)
@PluginLicenseRestriction(moduleAffiliation = "OAuthTokenExchange")
@Getter
@Builder
@NoArgsConstructor
@AllArgsConstructor
public final class OAuth2TokenExchangeJwtSubjectTokenAudienceClaimValueConfig implements OAuth2TokenExchangeJwtSingleValueOrArrayValueClaimValueConfig {

    // The patterns are held already compiled. A value is kept if it matches any one of them, and
    // leaving the list unset means no filtering. An unset list here is null, not empty, so
    // consumers must treat null as accepting every value.
    @RegexListProperty(
            description = "<p>An optional list of regular expressions. If the list is configured, only values in in the subject token's\n" +
                    "\"aud\" data matching at least one of the regular expressions will be added. Values that do not match any\n" +
                    "of the configured regular expressions will be ignored. If the list is not configured, all the values in the\n" +
                    "subject token's \"aud\" claim will be added.</p>",
            exampleElements = {"audience-.*", "valueOne|valueTwo", "[a-z]+"},
            optional = true,
            minElements = 1
     )
    private List<Pattern> valueFilters;

}
