/*
 * Configures the OpenID Connect birthdate claim. The required context data field name and a date
 * pattern are kept here, while the claim condition is kept by the superclass. logic() combines all
 * three into a StringBirthdateClaimExtractor, which reads the field as text and parses it with the
 * pattern.
 */
package com.taldezo.iam.oauth2.application.configuration.openid.claims;

import com.taldezo.iam.oauth2.api.application.configuration.claims.ClaimConditionConfig;
import com.taldezo.iam.oauth2.api.application.configuration.openid.claims.OpenIDConnectStandardClaimConfig;
import com.taldezo.iam.oauth2.api.domain.model.claims.UserClaimExtractor;
import com.taldezo.iam.oauth2.domain.model.claims.openid.standard.StringBirthdateClaimExtractor;
import com.taldezo.iam.plugin.api.annotation.config.Plugin;
import com.taldezo.iam.plugin.api.annotation.license.PluginLicenseRestriction;
import com.taldezo.iam.plugin.api.annotation.property.StringProperty;

import java.time.format.DateTimeFormatter;

import lombok.Builder;
import lombok.NoArgsConstructor;

/**
 * Config for the "birthdate" claim, read from a string context data field that is parsed with the
 * configured pattern.
 */
@Plugin(
        description = "The \"birthdate\" claim that will be read from a string context data field.",
        displayName = OpenIDConnectStringBirthdateStandardClaimConfig.DISPLAY_NAME)
@PluginLicenseRestriction(moduleAffiliation = "OAuthServer")
@NoArgsConstructor
public final class OpenIDConnectStringBirthdateStandardClaimConfig extends OpenIDConnectStandardClaimConfig {

    /**
     * A constant so that the Plugin annotation above can use it as its display name, because
     * annotation values must be compile-time constants.
     */
    public static final String DISPLAY_NAME = "OIDC Birthdate Standard Claim (String)";

    @StringProperty(
            description =
                    "The context data field that should be included in the \"birthdate\" claim. " +
                            "If the value cannot be parsed with the pattern, the claim will not be included in the response.",
            exampleValues = "birthdate",
            optional = false)
    private String contextDataField;

    /**
     * Defaults to yyyy-MM-dd; dd.MM.yyyy instead expects day, month and four-digit year separated
     * by dots. The pattern is only compiled in logic(), so a pattern that DateTimeFormatter
     * rejects surfaces there as IllegalArgumentException.
     */
    @StringProperty(
            description = "The pattern with which the context data value is parsed.",
            defaultValue = "yyyy-MM-dd",
            suggestedValues = { "yyyy-MM-dd", "dd.MM.yyyy", "MM/dd/yyyy" },
            optional = true)
    private String pattern;

    /**
     * Builds a new extractor on each call from the configured field name, the pattern and the
     * claim condition kept by the superclass.
     */
    public UserClaimExtractor<?> logic() {
        // The pattern is compiled anew on each call, and the condition from the superclass is
        // passed through unchanged.
        return new StringBirthdateClaimExtractor(DateTimeFormatter.ofPattern(pattern), contextDataField, getClaimCondition());
    }

    /**
     * Lombok's builder goes through this constructor, so claimCondition reaches the superclass.
     * The property defaults from the annotations do not apply here, and each value is stored
     * exactly as given.
     */
    @Builder
    public OpenIDConnectStringBirthdateStandardClaimConfig(String contextDataField, String pattern, ClaimConditionConfig claimCondition) {
        super(claimCondition);
        this.contextDataField = contextDataField;
        this.pattern = pattern;
    }
}
