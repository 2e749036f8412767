/*
 * Holds the settings for a boolean claim decided by testing a provided string against a regular
 * expression: a string value provider and the pattern to test. No extractor is built in this
 * class, and all fields are private with Lombok getters, so the evaluation is done by code that
 * reads these getters.
 */
package com.taldezo.iam.oauth2.application.configuration.claims;

import com.taldezo.iam.common.api.application.configuration.valueprovider.StringValueProviderConfig;
import com.taldezo.iam.oauth2.api.application.configuration.claims.ClaimConditionConfig;
import com.taldezo.iam.plugin.api.annotation.config.Plugin;
import com.taldezo.iam.plugin.api.annotation.license.PluginLicenseRestriction;
import com.taldezo.iam.plugin.api.annotation.property.PluginProperty;
import com.taldezo.iam.plugin.api.annotation.property.RegexProperty;

import lombok.AccessLevel;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.experimental.FieldDefaults;

import java.util.regex.Pattern;

/**
 * Custom claim containing a boolean value, determined by matching a provided string against a regex.
 */
@Plugin(displayName = "Dynamic Boolean Custom Claim",
        description = "A custom boolean claim whose value is determined by whether the value of a String Provider " +
                "matches a specific regex.\n")
@PluginLicenseRestriction(moduleAffiliation = "OAuthServer")
@FieldDefaults(level = AccessLevel.PRIVATE)
@Getter
@NoArgsConstructor
public final class CustomDynamicBooleanClaimConfig extends PersistedCustomClaimConfig {

    /**
     * Required setting supplying the string to test; exposed through getStringProvider().
     */
    @PluginProperty(description = "Value provider used to get a string value to be matched against the regular expression below.\n"
            + "<p>Note: If the string value provider returns null, it is interpreted as an empty string."
            + " In case the Regex matches empty strings, the value would be true.</p>\n",
            optional = false)
    private StringValueProviderConfig stringProvider;

    /**
     * Stored as a compiled Pattern rather than as text; with the example ".*TENANT.*", a value
     * like "MY_TENANT_A" matches and gives true.
     */
    @RegexProperty(optional = false,
            exampleValues = {"true", ".*TENANT.*", "^$"},
            description = "The regex used to match the String from the String Provider. A match results in a boolean value of true; otherwise, false.")
    private Pattern regex;

    /**
     * Passes claimName and claimCondition to PersistedCustomClaimConfig and keeps the provider and
     * regex as given.
     */
    @Builder
    public CustomDynamicBooleanClaimConfig(String claimName, ClaimConditionConfig claimCondition, StringValueProviderConfig stringProvider, Pattern regex) {
        super(claimName, claimCondition);
        this.stringProvider = stringProvider;
        this.regex = regex;
    }
}
