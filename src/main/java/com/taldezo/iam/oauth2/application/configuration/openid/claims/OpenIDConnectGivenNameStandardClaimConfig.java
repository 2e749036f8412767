/*
 * Configures the OpenID Connect "given_name" claim as a plugin. It stores one context data field
 * name, and logic() joins it with the inherited claim condition to build a
 * GivenNameClaimExtractor. The class only carries configuration, and instances come from either
 * the Lombok builder constructor or the empty no-argument one.
 */
package com.taldezo.iam.oauth2.application.configuration.openid.claims;

import com.taldezo.iam.oauth2.api.application.configuration.claims.ClaimConditionConfig;
import com.taldezo.iam.oauth2.api.application.configuration.openid.claims.OpenIDConnectStandardClaimConfig;
import com.taldezo.iam.oauth2.api.domain.model.claims.UserClaimExtractor;
import com.taldezo.iam.oauth2.domain.model.claims.openid.standard.GivenNameClaimExtractor;
import com.taldezo.iam.plugin.api.annotation.config.Plugin;
import com.taldezo.iam.plugin.api.annotation.license.PluginLicenseRestriction;
import com.taldezo.iam.plugin.api.annotation.property.StringProperty;

import lombok.Builder;
import lombok.NoArgsConstructor;

/**
 * {@link OpenIDConnectStandardClaimConfig} for the "given_name" claim. Extracts the given name field from context
 * data.
 */
@Plugin(description = "The \"given_name\" claim.", displayName = "OIDC Given Name Standard Claim")
@PluginLicenseRestriction(moduleAffiliation = "OAuthServer")
@NoArgsConstructor
public final class OpenIDConnectGivenNameStandardClaimConfig extends OpenIDConnectStandardClaimConfig {

    /**
     * Required property. Its sample value "givenname" matches the second placeholder in the name
     * claim's suggested format "${surname} ${givenname}".
     */
    @StringProperty(description = "The context data field that should be included in the \"given_name\" claim. If the "
          + "context data field does not contain a value or is empty, the claim will not be included in the response.",
          optional = false, exampleValues = {"givenname"})
    private String contextDataField;

    @Override
    public UserClaimExtractor<?> logic() {
        // Creates a new extractor on each call from the field's current value, which is still null
        // if only the no-argument constructor ran.
        return new GivenNameClaimExtractor(contextDataField, getClaimCondition());
    }

    @Builder
    public OpenIDConnectGivenNameStandardClaimConfig(String contextDataField, ClaimConditionConfig claimCondition) {
        // The superclass receives the condition, and logic() reads it back via
        // getClaimCondition().
        super(claimCondition);
        this.contextDataField = contextDataField;
    }
}
