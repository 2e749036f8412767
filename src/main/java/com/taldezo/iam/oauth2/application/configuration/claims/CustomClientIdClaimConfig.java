/*
 * Configures a custom claim whose value is the client ID, turning the inherited claim name and
 * condition into a CustomClientIdClaimExtractor.
 */
package com.taldezo.iam.oauth2.application.configuration.claims;

import com.taldezo.iam.oauth2.api.application.configuration.claims.ClaimConditionConfig;
import com.taldezo.iam.oauth2.api.domain.model.claims.UserClaimExtractor;
import com.taldezo.iam.oauth2.domain.model.claims.custom.CustomClientIdClaimExtractor;
import com.taldezo.iam.plugin.api.annotation.config.Plugin;
import com.taldezo.iam.plugin.api.annotation.license.PluginLicenseRestriction;

import lombok.Builder;
import lombok.NoArgsConstructor;

@Plugin(displayName = "Client ID Custom Claim",
        description = "A custom claim for the Client ID.")
@PluginLicenseRestriction(moduleAffiliation = "OAuthServer")
@NoArgsConstructor
public final class CustomClientIdClaimConfig extends GenericCustomClaimConfig {

    @Override
    public UserClaimExtractor<?> logic() {
        // Name and condition are passed as method references, so the extractor reads them when it
        // needs them.
        return new CustomClientIdClaimExtractor(this::getClaimName, this::getClaimCondition);
    }

    /**
     * Adds no settings beyond the inherited name and condition.
     */
    @Builder
    public CustomClientIdClaimConfig(String claimName, ClaimConditionConfig claimCondition) {
        super(claimName, claimCondition);
    }

}
