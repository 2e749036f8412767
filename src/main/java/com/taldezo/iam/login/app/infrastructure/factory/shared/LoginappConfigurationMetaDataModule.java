/*
 * Exposes, once per request, metadata stating whether a Loginapp configuration exists in the
 * default context and whether the configuration is active.
 */
package com.taldezo.iam.login.app.infrastructure.factory.shared;

import com.taldezo.iam.common.application.configuration.meta.ConfigurationMetaData;
import com.taldezo.iam.core.misc.util.config.Config;
import com.taldezo.iam.login.app.misc.configuration.Loginapp;
import com.taldezo.iam.plugin.api.config.ConfigurationContext;
import com.google.inject.Exposed;
import com.google.inject.PrivateModule;
import com.google.inject.Provides;
import com.google.inject.servlet.RequestScoped;

public final class LoginappConfigurationMetaDataModule extends PrivateModule {

    @RequestScoped
    @Provides
    @Exposed
    ConfigurationMetaData provide() {
        // Presence means the default-context lookup returned non-null. The request's own
        // configuration context is not consulted.
        boolean isPresent = Loginapp.get(ConfigurationContext.defaultContext()) != null;
        boolean isActive = Config.isActive();
        return ConfigurationMetaData
            .builder()
            .isPresent(isPresent)
            .isActive(isActive)
            .build();
    }

    @Override
    protected void configure() {
    }

}
