/*
 * Exposes settings for a custom string claim built from a configured format. The claim name,
 * optional condition and format are wrapped in the same CustomStringClaimSettings type used for
 * static string claims.
 */
package com.taldezo.iam.login.rest.infrastructure.factory.shared;

import com.taldezo.iam.base.api.infrastructure.plugin.ModuleForConfig;
import com.taldezo.iam.oauth2.application.configuration.claims.CustomStringFormatClaimConfig;
import com.taldezo.iam.oauth2.domain.model.claims.custom.CustomStringClaimSettings;
import com.google.inject.Exposed;
import com.google.inject.PrivateModule;
import com.google.inject.Provides;

@ModuleForConfig(CustomStringFormatClaimConfig.class)
public final class CustomStringFormatClaimExtractorModule extends PrivateModule
{
    @Exposed
    @Provides
    CustomStringClaimSettings provideSettings(CustomStringFormatClaimConfig cfg)
    {
        return new CustomStringClaimSettings(cfg.getClaimName(), cfg.getClaimCondition(), cfg.getFormat());
    }

    @Override
    protected void configure()
    {
    }
}
