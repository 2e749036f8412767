/*
 * Exposes the claim name and optional claim condition configured for a custom session-ID claim.
 * Both providers are unscoped and read the injected configuration each time they are injected. No
 * other binding is added.
 */
package com.taldezo.iam.login.rest.infrastructure.factory.shared;

import com.taldezo.iam.base.api.infrastructure.plugin.ModuleForConfig;
import com.taldezo.iam.oauth2.api.domain.model.claims.conditions.ClaimCondition;
import com.taldezo.iam.oauth2.application.configuration.claims.CustomSessionIdClaimConfig;
import com.google.inject.Exposed;
import com.google.inject.PrivateModule;
import com.google.inject.Provides;

import java.util.Optional;

@ModuleForConfig(CustomSessionIdClaimConfig.class)
public final class CustomSessionIdClaimExtractorModule extends PrivateModule
{
    @Exposed
    @Provides
    String provideClaimName(CustomSessionIdClaimConfig customSessionIdClaimConfig)
    {
        return customSessionIdClaimConfig.getClaimName();
    }

    @Exposed
    @Provides
    Optional<ClaimCondition> provideClaimCondition(CustomSessionIdClaimConfig customSessionIdClaimConfig)
    {
        return customSessionIdClaimConfig.getClaimCondition();
    }

    @Override
    protected void configure()
    {
    }
}
