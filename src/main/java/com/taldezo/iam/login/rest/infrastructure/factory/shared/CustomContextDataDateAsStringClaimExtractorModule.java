/*
 * Exposes what a custom claim needs to turn a date held in context data into a string claim: the
 * claim name, an optional condition, a value extractor and a formatting function. The value
 * extractor pairs the context-data name with the claim name. Each value is read straight from the
 * injected configuration when it is injected.
 */
package com.taldezo.iam.login.rest.infrastructure.factory.shared;

import com.taldezo.iam.base.api.infrastructure.plugin.ModuleForConfig;
import com.taldezo.iam.oauth2.api.domain.model.claims.conditions.ClaimCondition;
import com.taldezo.iam.oauth2.application.configuration.claims.CustomContextDataDateAsStringClaimConfig;
import com.taldezo.iam.oauth2.domain.model.claims.ContextDataClaimValueExtractor;
import com.google.inject.Exposed;
import com.google.inject.PrivateModule;
import com.google.inject.Provides;

import java.util.Date;
import java.util.Optional;
import java.util.function.Function;

@ModuleForConfig(CustomContextDataDateAsStringClaimConfig.class)
public final class CustomContextDataDateAsStringClaimExtractorModule extends PrivateModule
{
    @Exposed
    @Provides
    String provideClaimName(CustomContextDataDateAsStringClaimConfig customContextDataDateAsStringClaimConfig)
    {
        return customContextDataDateAsStringClaimConfig.getClaimName();
    }

    @Exposed
    @Provides
    Optional<ClaimCondition> provideClaimCondition(CustomContextDataDateAsStringClaimConfig customContextDataDateAsStringClaimConfig)
    {
        return customContextDataDateAsStringClaimConfig.getClaimCondition();
    }

    @Exposed
    @Provides
    ContextDataClaimValueExtractor provideContextDataClaimValueExtractor(
        CustomContextDataDateAsStringClaimConfig customContextDataDateAsStringClaimConfig)
    {
        // Unwraps the configured context-data name object to its plain string before pairing it
        // with the claim name.
        return new ContextDataClaimValueExtractor(
            customContextDataDateAsStringClaimConfig.getContextDataName().getContextDataName(),
            customContextDataDateAsStringClaimConfig.getClaimName());
    }

    @Exposed
    @Provides
    Function<Date, String> provideDataFormat(CustomContextDataDateAsStringClaimConfig customContextDataDateAsStringClaimConfig)
    {
        // getDateFormat is evaluated when the provider runs, so a null formatter throws
        // NullPointerException there rather than at formatting time; each later call formats the
        // given Date with that same object.
        return customContextDataDateAsStringClaimConfig.getDateFormat()::format;
    }

    @Override
    protected void configure()
    {
    }

}
