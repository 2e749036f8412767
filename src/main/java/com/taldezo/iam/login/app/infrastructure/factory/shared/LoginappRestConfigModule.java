/*
 * Exposes the loginapp REST configuration per request in three forms derived from the Loginapp.
 * These are the optional LoginappRestConfigSpec, a required one that fails when absent, and an
 * optional generic RestConfigSpec view. A RestConfigSpec binding delegates to the required form.
 */
package com.taldezo.iam.login.app.infrastructure.factory.shared;

import com.taldezo.iam.base.api.domain.model.exception.ServiceConfigurationException;
import com.taldezo.iam.common.application.configuration.RestConfigSpec;
import com.taldezo.iam.login.app.misc.configuration.Loginapp;
import com.taldezo.iam.login.rest.application.configuration.LoginappRestConfigSpec;
import com.google.inject.Exposed;
import com.google.inject.PrivateModule;
import com.google.inject.Provides;
import com.google.inject.servlet.RequestScoped;

import java.util.Optional;

public final class LoginappRestConfigModule extends PrivateModule {

    @Provides
    @RequestScoped
    @Exposed
    LoginappRestConfigSpec provideLoginappRestConfigSpec(Optional<LoginappRestConfigSpec> config) {
        // Throws ServiceConfigurationException when no REST config is present, so any code that
        // injects the non-optional type needs one configured.
        return ServiceConfigurationException.checkPresent(config, "Loginapp REST configuration is required.");
    }

    @Provides
    @RequestScoped
    @Exposed
    Optional<RestConfigSpec> provideOptionalRestConfigSpec(Optional<LoginappRestConfigSpec> configSpec) {
        // Retypes the value for code that asks for the generic Optional<RestConfigSpec>; an empty
        // Optional stays empty.
        return configSpec.map(RestConfigSpec.class::cast);
    }

    @Provides
    @RequestScoped
    @Exposed
    Optional<LoginappRestConfigSpec> provideOptionalLoginappRestConfigSpec(Loginapp loginapp) {
        return loginapp.getRestConfig();
    }

    @Override
    protected void configure() {
        // A linked binding to the required spec, so RestConfigSpec injection also fails when no
        // REST config exists.
        bind(RestConfigSpec.class).to(LoginappRestConfigSpec.class).in(RequestScoped.class);
        expose(RestConfigSpec.class);
    }
}
