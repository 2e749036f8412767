/*
 * Exposes the SAML settings from the Loginapp configuration, both as an Optional and unwrapped
 * through checkPresent.
 */
package com.taldezo.iam.login.app.infrastructure.factory.shared;

import com.taldezo.iam.base.api.domain.model.exception.ServiceConfigurationException;
import com.taldezo.iam.login.app.misc.configuration.Loginapp;
import com.taldezo.iam.saml2.application.configuration.SamlConfig;
import com.google.inject.Exposed;
import com.google.inject.PrivateModule;
import com.google.inject.Provides;

import java.util.Optional;

/**
 * Utility module to provide the {@link SamlConfig}.
 */
public class SamlConfigModule extends PrivateModule {

    /**
     * Unscoped, so the getter is called again on each injection.
     */
    @Exposed
    @Provides
    Optional<SamlConfig> provideOptionalSamlConfig(Loginapp loginapp) {
        return loginapp.getSamlSettings();
    }

    @Exposed
    @Provides
    SamlConfig provideSamlConfig(Loginapp loginapp) {
        // Same source as the Optional provider, unwrapped with checkPresent and the message shown.
        return ServiceConfigurationException.checkPresent(loginapp.getSamlSettings(), "No Saml Config available.");
    }

    @Override
    protected void configure() {
    }
}
