/*
 * Exposes the claim name and optional claim condition configured for a custom client-ID claim.
 * Both providers are unscoped and read the injected configuration on each injection. No other
 * binding is added.
 */
package com.taldezo.iam.login.rest.infrastructure.factory.shared;

import com.taldezo.iam.base.api.infrastructure.plugin.ModuleForConfig;
import com.taldezo.iam.oauth2.api.domain.model.claims.conditions.ClaimCondition;
import com.taldezo.iam.oauth2.application.configuration.claims.CustomClientIdClaimConfig;
import com.google.inject.Exposed;
import com.google.inject.PrivateModule;
import com.google.inject.Provides;

import java.util.Optional;

@ModuleForConfig(CustomClientIdClaimConfig.class)
public final class CustomClientIdClaimExtractorModule extends PrivateModule
{
    @Exposed
    @Provides
    String provideClaimName(CustomClientIdClaimConfig customClientIdClaimConfig)
    {
        return customClientIdClaimConfig.getClaimName();
    }

    @Exposed
    @Provides
    Optional<ClaimCondition> provideClaimCondition(CustomClientIdClaimConfig customClientIdClaimConfig)
    {
        return customClientIdClaimConfig.getClaimCondition();
    }

    @Override
    protected void configure()
    {
    }
}
