/*
 * Builds one exposed settings object for a custom claim with a fixed string value. It combines the
 * configured claim name, optional condition and static value, and creates a new object on each
 * injection.
 */
package com.taldezo.iam.login.rest.infrastructure.factory.shared;

import com.taldezo.iam.base.api.infrastructure.plugin.ModuleForConfig;
import com.taldezo.iam.oauth2.application.configuration.claims.CustomStaticStringClaimConfig;
import com.taldezo.iam.oauth2.domain.model.claims.custom.CustomStringClaimSettings;
import com.google.inject.Exposed;
import com.google.inject.PrivateModule;
import com.google.inject.Provides;

@ModuleForConfig(CustomStaticStringClaimConfig.class)
public final class CustomStaticStringClaimExtractorModule extends PrivateModule
{
    @Exposed
    @Provides
    CustomStringClaimSettings provideCustomStaticStringClaimExtractorSettings(
        CustomStaticStringClaimConfig config)
    {
        return new CustomStringClaimSettings(config.getClaimName(), config.getClaimCondition(), config.getStaticValue());
    }

    @Override
    protected void configure()
    {
    }
}
