/*
 * Builds one exposed settings object for a custom claim with a fixed boolean value. It combines
 * the configured claim name, optional condition and static value, and builds a new settings object
 * on each injection.
 */
package com.taldezo.iam.login.rest.infrastructure.factory.shared;

import com.taldezo.iam.base.api.infrastructure.plugin.ModuleForConfig;
import com.taldezo.iam.oauth2.application.configuration.claims.CustomStaticBooleanClaimConfig;
import com.taldezo.iam.oauth2.domain.model.claims.custom.CustomStaticBooleanClaimSettings;
import com.google.inject.Exposed;
import com.google.inject.PrivateModule;
import com.google.inject.Provides;

@ModuleForConfig(CustomStaticBooleanClaimConfig.class)
public final class CustomStaticBooleanClaimExtractorModule extends PrivateModule
{
    @Exposed
    @Provides
    CustomStaticBooleanClaimSettings provideCustomStaticStringClaimExtractorSettings(
        CustomStaticBooleanClaimConfig config)
    {
        return new CustomStaticBooleanClaimSettings(config.getClaimName(), config.getClaimCondition(), config.getStaticValue());
    }

    @Override
    protected void configure()
    {
    }
}
