/*
 * Configures a claim that carries the user's roles. Unlike the static and format configs, it needs
 * runtime settings. The no-argument logic() therefore throws FailureException, and only
 * logic(CustomClaimExtractorSettings) builds a CustomUserRoleClaimExtractor.
 */
package com.taldezo.iam.oauth2.application.configuration.claims;

import com.taldezo.iam.base.api.domain.model.exception.FailureException;
import com.taldezo.iam.common.api.domain.model.claims.Claim;
import com.taldezo.iam.oauth2.api.application.configuration.claims.ClaimConditionConfig;
import com.taldezo.iam.oauth2.api.application.configuration.claims.CustomClaimExtractorSettings;
import com.taldezo.iam.oauth2.api.domain.model.claims.UserClaimExtractor;
import com.taldezo.iam.oauth2.domain.model.claims.custom.CustomUserRoleClaimExtractor;
import com.taldezo.iam.plugin.api.annotation.config.Plugin;
import com.taldezo.iam.plugin.api.annotation.license.PluginLicenseRestriction;

import lombok.Builder;
import lombok.NoArgsConstructor;

/**
 * Config for custom role claim.
 */
@Plugin(displayName = "User Roles Custom Claim",
        description = "A custom claim introducing a JSON Array containing the user's persistent roles in the response.<p>If a role transformation is configured in the Authorization Server, " +
                "this claim will contain the transformed roles.</p>")
@PluginLicenseRestriction(moduleAffiliation = "OAuthServer")
@NoArgsConstructor
public final class CustomUserRoleClaimConfig extends GenericCustomClaimConfig {

    @Builder
    public CustomUserRoleClaimConfig(String claimName, ClaimConditionConfig claimCondition) {
        super(claimName, claimCondition);
    }

    @Override
    public UserClaimExtractor<?> logic() {
        // Callers must choose the overload that takes settings. Reaching this one fails at once,
        // when the extractor is requested, rather than handing back an extractor.
        throw new FailureException("Illegal use of CustomUserRoleClaimConfig");
    }

    @Override
    public UserClaimExtractor<? extends Claim<?>> logic(CustomClaimExtractorSettings settings) {
        // Method references are passed instead of values, so the extractor reads the claim name,
        // the condition and the role transformation each time it calls them. It keeps a link to
        // this config and to settings, so later changes to either are seen.
        return new CustomUserRoleClaimExtractor(this::getClaimName,
                this::getClaimCondition,
                settings::roleTransformation);
    }
}
