/*
 * Defines the plugin setting for the OIDC "birthdate" standard claim, whose value comes from a
 * named context data field that holds a typed date. The object stores the field name and the claim
 * condition kept by the superclass, and logic() combines the two into a
 * DateTypedBirthdateClaimExtractor that does the actual reading.
 */
package com.taldezo.iam.oauth2.application.configuration.openid.claims;

import com.taldezo.iam.oauth2.api.application.configuration.claims.ClaimConditionConfig;
import com.taldezo.iam.oauth2.api.application.configuration.openid.claims.OpenIDConnectStandardClaimConfig;
import com.taldezo.iam.oauth2.api.domain.model.claims.UserClaimExtractor;
import com.taldezo.iam.oauth2.domain.model.claims.openid.standard.DateTypedBirthdateClaimExtractor;
import com.taldezo.iam.plugin.api.annotation.config.Plugin;
import com.taldezo.iam.plugin.api.annotation.license.PluginLicenseRestriction;
import com.taldezo.iam.plugin.api.annotation.property.StringProperty;

import lombok.Builder;
import lombok.NoArgsConstructor;

@Plugin(
        description = "The \"birthdate\" claim that will be read from a typed date context data field.",
        displayName = OpenIDConnectTypedBirthdateStandardClaimConfig.DISPLAY_NAME)
@PluginLicenseRestriction(moduleAffiliation = "OAuthServer")
@NoArgsConstructor
public final class OpenIDConnectTypedBirthdateStandardClaimConfig extends OpenIDConnectStandardClaimConfig {

    public static final String DISPLAY_NAME = "OIDC Birthdate Standard Claim (Date)";

    /**
     * Required property. logic() passes it to the extractor as it is, and this class does no check
     * of its own on a blank or null name.
     */
    @StringProperty(
            description =
                    "The context data field that should be included in the \"birthdate\" claim. " +
                            "If the context data field does not contain a typed date value, the claim will not be included in the response.",
            exampleValues = "birthdate",
            optional = false)
    private String contextDataField;

    /**
     * Builds a new extractor on each call from the current field value and getClaimCondition().
     * Any setting applied after construction therefore shows up in later calls.
     */
    public UserClaimExtractor<?> logic() {
        return new DateTypedBirthdateClaimExtractor(contextDataField, getClaimCondition());
    }

    /**
     * The Lombok builder built on this constructor exposes contextDataField and claimCondition.
     * The condition goes up to the superclass, and getClaimCondition() reads it from there.
     */
    @Builder
    public OpenIDConnectTypedBirthdateStandardClaimConfig(String contextDataField, ClaimConditionConfig claimCondition) {
        super(claimCondition);
        this.contextDataField = contextDataField;
    }
}
