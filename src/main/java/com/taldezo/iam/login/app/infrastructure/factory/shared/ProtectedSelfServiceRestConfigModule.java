/*
 * Supplies the protected self-service configuration from the Loginapp configuration, once per HTTP
 * request. It comes in a required form that is unwrapped with checkPresent and an optional form.
 * The required flows provider depends on the required services provider in this module, so both
 * levels are unwrapped in turn. The optional provider chains the two Optionals instead.
 */
package com.taldezo.iam.login.app.infrastructure.factory.shared;

import com.taldezo.iam.base.api.domain.model.exception.ServiceConfigurationException;
import com.taldezo.iam.login.app.misc.configuration.Loginapp;
import com.taldezo.iam.selfservice.application.configuration.ProtectedSelfServiceFlowsConfig;
import com.taldezo.iam.selfservice.application.configuration.ProtectedSelfServicesConfig;
import com.google.inject.Exposed;
import com.google.inject.PrivateModule;
import com.google.inject.Provides;
import com.google.inject.servlet.RequestScoped;

import java.util.Optional;

public final class ProtectedSelfServiceRestConfigModule extends PrivateModule {

    @Override
    protected void configure() {

    }

    @RequestScoped
    @Provides
    @Exposed
    ProtectedSelfServiceFlowsConfig provideSelfServiceRestConfig(ProtectedSelfServicesConfig protectedSelfServicesConfig) {
        // Receives its argument from provideProtectedSelfServicesConfig below, so the services
        // level is unwrapped before the flows level.
        return ServiceConfigurationException.checkPresent(protectedSelfServicesConfig.getSelfServiceFlows(), "Protected self-service flows configuration is required.");
    }

    @RequestScoped
    @Provides
    @Exposed
    ProtectedSelfServicesConfig provideProtectedSelfServicesConfig(Loginapp loginapp) {
        return ServiceConfigurationException.checkPresent(loginapp.getProtectedSelfServices(), "Protected self-services configuration is required");
    }

    @RequestScoped
    @Provides
    @Exposed
    Optional<ProtectedSelfServiceFlowsConfig> provideOptionalSelfServiceRestConfig(Loginapp loginapp) {
        // Gives an empty Optional when either the self-services block or its flows are absent,
        // without using checkPresent.
        return loginapp.getProtectedSelfServices().flatMap(ProtectedSelfServicesConfig::getSelfServiceFlows);
    }

}
