/*
 * Configures a custom claim that carries the OAuth2/OIDC session ID; it has no settings beyond the
 * claim name and condition, which logic() hands to a CustomSessionIdClaimExtractor.
 */
package com.taldezo.iam.oauth2.application.configuration.claims;

import com.taldezo.iam.oauth2.api.application.configuration.claims.ClaimConditionConfig;
import com.taldezo.iam.oauth2.api.domain.model.claims.UserClaimExtractor;
import com.taldezo.iam.oauth2.domain.model.claims.custom.CustomSessionIdClaimExtractor;
import com.taldezo.iam.plugin.api.annotation.config.Plugin;
import com.taldezo.iam.plugin.api.annotation.license.PluginLicenseRestriction;

import lombok.Builder;
import lombok.NoArgsConstructor;

/**
 * Custom claim containing the OAuth2/OIDC session ID.
 */
@Plugin(displayName = "Session ID Custom Claim", description = "A custom claim for the OAuth2/OIDC Session ID.")
@PluginLicenseRestriction(moduleAffiliation = "OAuthServer")
@NoArgsConstructor
public final class CustomSessionIdClaimConfig extends GenericCustomClaimConfig {

    @Override
    public UserClaimExtractor<?> logic() {
        // Both values are passed as getter references, so the extractor reads them from this
        // config when it needs them.
        return new CustomSessionIdClaimExtractor(this::getClaimName,this::getClaimCondition);
    }

    @Builder
    public CustomSessionIdClaimConfig(String claimName, ClaimConditionConfig claimCondition) {
        super(claimName, claimCondition);
    }
}
