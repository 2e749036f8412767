/*
 * Configures a custom claim whose value is a string item read from the user's context data;
 * logic() wires the claim name, the claim condition and a context data value extractor into a
 * CustomContextDataStringClaimExtractor.
 */
package com.taldezo.iam.oauth2.application.configuration.claims;

import com.taldezo.iam.core.application.configuration.contextdata.StringContextDataItemNameConfig;
import com.taldezo.iam.oauth2.api.application.configuration.claims.ClaimConditionConfig;
import com.taldezo.iam.oauth2.api.domain.model.claims.UserClaimExtractor;
import com.taldezo.iam.oauth2.domain.model.claims.ContextDataClaimValueExtractor;
import com.taldezo.iam.oauth2.domain.model.claims.custom.CustomContextDataStringClaimExtractor;
import com.taldezo.iam.plugin.api.annotation.config.Plugin;
import com.taldezo.iam.plugin.api.annotation.license.PluginLicenseRestriction;
import com.taldezo.iam.plugin.api.annotation.property.PluginProperty;

import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;

@Plugin(displayName = "Context Data String Custom Claim", description = "A custom context data string claim.")
@PluginLicenseRestriction(moduleAffiliation = "OAuthServer")
@Getter
@NoArgsConstructor
public final class CustomContextDataStringClaimConfig extends GenericCustomClaimConfig {

    /**
     * Required; its item name is read each time the extractor's value supplier is called, not when
     * logic() runs.
     */
    @PluginProperty(description = "The context data field that should be included in the claim."
            + " If the value is missing or is not of type string, the claim will not be included in the response.",
            optional = false)
    private StringContextDataItemNameConfig contextDataName;

    @Override
    public UserClaimExtractor<?> logic() {
        // Name and condition are passed as method references, so the extractor calls this config's
        // getters whenever it needs the values instead of receiving them here.
        return new CustomContextDataStringClaimExtractor(
                this::getClaimName,
                this::getClaimCondition,
                () -> new ContextDataClaimValueExtractor(contextDataName.getContextDataName(), getClaimName())
        );
    }

    /**
     * Builder entry point; the base class keeps claimName and claimCondition.
     */
    @Builder
    public CustomContextDataStringClaimConfig(String claimName, StringContextDataItemNameConfig contextDataName,
            ClaimConditionConfig claimCondition) {
        super(claimName, claimCondition);
        this.contextDataName = contextDataName;
    }

}
