/*
 * Exposes StaticRequestAuthenticationSettings built from the configured provided username, so
 * static request authentication can inject the settings without seeing the config.
 */
package com.taldezo.iam.common.infrastructure.factory;

import com.taldezo.iam.base.api.infrastructure.plugin.ModuleForConfig;
import com.taldezo.iam.common.application.configuration.credential.StaticRequestAuthenticationConfig;
import com.taldezo.iam.common.domain.model.credential.StaticRequestAuthenticationSettings;
import com.google.inject.Exposed;
import com.google.inject.PrivateModule;
import com.google.inject.Provides;

@ModuleForConfig(StaticRequestAuthenticationConfig.class)
public final class StaticRequestAuthenticationModule extends PrivateModule {

    /**
     * A new settings object is built for each injection because the provider is unscoped.
     */
    @Provides
    @Exposed
    StaticRequestAuthenticationSettings provideStaticRequestAuthenticationSettings(final StaticRequestAuthenticationConfig config) {
        return new StaticRequestAuthenticationSettings(config.getProvidedUsername());
    }

    @Override
    protected void configure() {
    }
}
