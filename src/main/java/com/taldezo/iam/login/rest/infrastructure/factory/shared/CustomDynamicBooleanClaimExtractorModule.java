/*
 * Builds one exposed settings object for a custom boolean claim with a dynamic value. It combines
 * the configured claim name, optional condition and pattern with a value provider produced from
 * the configured string provider.
 */
package com.taldezo.iam.login.rest.infrastructure.factory.shared;

import com.taldezo.iam.base.api.infrastructure.plugin.ModuleForConfig;
import com.taldezo.iam.base.api.infrastructure.plugin.PluginConfigToLogic;
import com.taldezo.iam.common.api.domain.model.valueprovider.ValueProvider;
import com.taldezo.iam.oauth2.application.configuration.claims.CustomDynamicBooleanClaimConfig;
import com.taldezo.iam.oauth2.domain.model.claims.custom.CustomDynamicBooleanClaimSettings;
import com.google.inject.Exposed;
import com.google.inject.PrivateModule;
import com.google.inject.Provides;

@ModuleForConfig(CustomDynamicBooleanClaimConfig.class)
public final class CustomDynamicBooleanClaimExtractorModule extends PrivateModule
{
    @Exposed
    @Provides
    CustomDynamicBooleanClaimSettings provideCustomDynamicBooleanClaimSettings(
        CustomDynamicBooleanClaimConfig config, PluginConfigToLogic toLogic)
    {
        // The plugin mapping's result is cast to the raw ValueProvider type; if the configured
        // plugin maps to another type, the cast throws ClassCastException during injection.
        return new CustomDynamicBooleanClaimSettings(
            config.getClaimName(), config.getClaimCondition(), (ValueProvider) toLogic.getLogic(config.getStringProvider()), config.getRegex());
    }

    @Override
    protected void configure()
    {
    }
}
