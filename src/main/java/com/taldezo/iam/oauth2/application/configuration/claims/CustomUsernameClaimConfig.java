/*
 * Configures a claim that carries the username and is built the same way as the role claim. The
 * no-argument logic() throws FailureException. logic(CustomClaimExtractorSettings) creates a
 * CustomUsernameClaimExtractor fed from this config and the given settings.
 */
package com.taldezo.iam.oauth2.application.configuration.claims;

import com.taldezo.iam.base.api.domain.model.exception.FailureException;
import com.taldezo.iam.common.api.domain.model.claims.Claim;
import com.taldezo.iam.oauth2.api.application.configuration.claims.ClaimConditionConfig;
import com.taldezo.iam.oauth2.api.application.configuration.claims.CustomClaimExtractorSettings;
import com.taldezo.iam.oauth2.api.domain.model.claims.UserClaimExtractor;
import com.taldezo.iam.oauth2.domain.model.claims.custom.CustomUsernameClaimExtractor;
import com.taldezo.iam.plugin.api.annotation.config.Plugin;
import com.taldezo.iam.plugin.api.annotation.license.PluginLicenseRestriction;

import lombok.Builder;
import lombok.NoArgsConstructor;

@Plugin(displayName = "Username Custom Claim",
        description = "A custom string claim containing the username.<p>If a username transformation is configured in the Authorization Server, " +
                "this claim will contain the transformed username.</p>")
@PluginLicenseRestriction(moduleAffiliation = "OAuthServer")
@NoArgsConstructor
public final class CustomUsernameClaimConfig extends GenericCustomClaimConfig {

    @Builder
    public CustomUsernameClaimConfig(String claimName, ClaimConditionConfig claimCondition) {
        super(claimName, claimCondition);
    }

    @Override
    public UserClaimExtractor<?> logic() {
        // Fails when the extractor is requested, not later when it would run.
        throw new FailureException("Illegal use of CustomUsernameClaimConfig");
    }

    @Override
    public UserClaimExtractor<? extends Claim<?>> logic(CustomClaimExtractorSettings settings) {
        // The reference settings::usernameTransformer binds the given settings object now but
        // calls usernameTransformer() only when the extractor asks. A null settings argument
        // therefore throws NullPointerException here, while the transformer itself is looked up on
        // each use.
        return new CustomUsernameClaimExtractor(this::getClaimName,
                this::getClaimCondition,
                settings::usernameTransformer);
    }

}
