/*
 * Exposes the public self-service flows settings from the Loginapp configuration, once per HTTP
 * request. Consumers can take a form unwrapped through checkPresent, or an Optional that stays
 * empty when the settings are absent.
 */
package com.taldezo.iam.login.app.infrastructure.factory.shared;

import com.taldezo.iam.base.api.domain.model.exception.ServiceConfigurationException;
import com.taldezo.iam.login.app.misc.configuration.Loginapp;
import com.taldezo.iam.publicselfservice.application.configuration.PublicSelfServiceFlowsConfig;
import com.google.inject.Exposed;
import com.google.inject.PrivateModule;
import com.google.inject.Provides;
import com.google.inject.servlet.RequestScoped;

import java.util.Optional;

public final class PublicSelfServiceFlowsConfigModule extends PrivateModule {

    @Override
    protected void configure() {
        // Empty
    }

    @RequestScoped
    @Provides
    @Exposed
    PublicSelfServiceFlowsConfig providePublicSelfServiceFlowsConfig(Loginapp loginapp) {
        // Unwraps through checkPresent with a message that names the missing settings. Consumers
        // that can work without them should inject the Optional form below.
        return ServiceConfigurationException.checkPresent(loginapp.getPublicSelfServiceFlows(), "Public self-service flows settings are required");
    }

    @RequestScoped
    @Provides
    @Exposed
    Optional<PublicSelfServiceFlowsConfig> provideOptionalPublicSelfServiceFlowsConfig(Loginapp loginapp) {
        return loginapp.getPublicSelfServiceFlows();
    }

}
