/*
 * Exposes what a custom claim needs to copy a string value from context data: the claim name, an
 * optional condition, and a value extractor pairing the context-data name with the claim name. All
 * three are read from the injected configuration on each injection.
 */
package com.taldezo.iam.login.rest.infrastructure.factory.shared;

import com.taldezo.iam.base.api.infrastructure.plugin.ModuleForConfig;
import com.taldezo.iam.oauth2.api.domain.model.claims.conditions.ClaimCondition;
import com.taldezo.iam.oauth2.application.configuration.claims.CustomContextDataStringClaimConfig;
import com.taldezo.iam.oauth2.domain.model.claims.ContextDataClaimValueExtractor;
import com.google.inject.Exposed;
import com.google.inject.PrivateModule;
import com.google.inject.Provides;

import java.util.Optional;

@ModuleForConfig(CustomContextDataStringClaimConfig.class)
public final class CustomContextDataStringClaimExtractorModule extends PrivateModule
{
    @Exposed
    @Provides
    String provideClaimName(CustomContextDataStringClaimConfig customContextDataStringClaimConfig)
    {
        return customContextDataStringClaimConfig.getClaimName();
    }

    @Exposed
    @Provides
    Optional<ClaimCondition> provideClaimCondition(
        CustomContextDataStringClaimConfig customContextDataStringClaimConfig)
    {
        return customContextDataStringClaimConfig.getClaimCondition();
    }

    @Exposed
    @Provides
    ContextDataClaimValueExtractor provideContextDataClaimValueExtractor(
        CustomContextDataStringClaimConfig customContextDataStringClaimConfig)
    {
        // The configured context-data name is an object, so it is unwrapped to its plain string
        // before being paired with the claim name.
        return new ContextDataClaimValueExtractor(
            customContextDataStringClaimConfig.getContextDataName().getContextDataName(),
            customContextDataStringClaimConfig.getClaimName());
    }

    @Override
    protected void configure()
    {
    }

}
