/*
 * Exposes what a custom claim needs to turn a LocalDate held in context data into a string claim:
 * the claim name, an optional condition, a value extractor and a formatting function. The value
 * extractor pairs the context-data name with the claim name. Every value is read from the injected
 * configuration on each injection.
 */
package com.taldezo.iam.login.rest.infrastructure.factory.shared;

import com.taldezo.iam.base.api.infrastructure.plugin.ModuleForConfig;
import com.taldezo.iam.oauth2.api.domain.model.claims.conditions.ClaimCondition;
import com.taldezo.iam.oauth2.application.configuration.claims.CustomContextDataLocalDateAsStringClaimConfig;
import com.taldezo.iam.oauth2.domain.model.claims.ContextDataClaimValueExtractor;
import com.google.inject.Exposed;
import com.google.inject.PrivateModule;
import com.google.inject.Provides;

import java.time.LocalDate;
import java.util.Optional;
import java.util.function.Function;

@ModuleForConfig(CustomContextDataLocalDateAsStringClaimConfig.class)
public final class CustomContextDataLocalDateAsStringClaimExtractorModule extends PrivateModule
{
    @Exposed
    @Provides
    String provideClaimName(CustomContextDataLocalDateAsStringClaimConfig customContextDataLocalDateAsStringClaimConfig)
    {
        return customContextDataLocalDateAsStringClaimConfig.getClaimName();
    }

    @Exposed
    @Provides
    Optional<ClaimCondition> provideClaimCondition(
        CustomContextDataLocalDateAsStringClaimConfig customContextDataLocalDateAsStringClaimConfig)
    {
        return customContextDataLocalDateAsStringClaimConfig.getClaimCondition();
    }

    @Exposed
    @Provides
    ContextDataClaimValueExtractor provideContextDataClaimValueExtractor(
        CustomContextDataLocalDateAsStringClaimConfig customContextDataLocalDateAsStringClaimConfig)
    {
        // Unwraps the configured context-data name object to its plain string, then pairs it with
        // the same claim name the claim-name provider exposes.
        return new ContextDataClaimValueExtractor(
            customContextDataLocalDateAsStringClaimConfig.getContextDataName().getContextDataName(),
            customContextDataLocalDateAsStringClaimConfig.getClaimName());
    }

    @Exposed
    @Provides
    Function<LocalDate, String> provideDateFormatter(CustomContextDataLocalDateAsStringClaimConfig customContextDataLocalDateAsStringClaimConfig)
    {
        // getDateFormatter is evaluated when the provider runs, so a null formatter fails with
        // NullPointerException at that point; the returned function then formats each LocalDate
        // with that formatter.
        return customContextDataLocalDateAsStringClaimConfig.getDateFormatter()::format;
    }

    @Override
    protected void configure()
    {
    }

}
