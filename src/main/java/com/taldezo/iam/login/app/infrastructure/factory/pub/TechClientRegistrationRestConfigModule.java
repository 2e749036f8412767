/*
 * Guice private module that exposes the technical client registration REST config, taken per
 * request from the login app configuration and required to be present.
 */
package com.taldezo.iam.login.app.infrastructure.factory.pub;

import com.taldezo.iam.base.api.domain.model.exception.ServiceConfigurationException;
import com.taldezo.iam.login.app.misc.configuration.Loginapp;
import com.taldezo.iam.techclientreg.application.configuration.TechClientRegistrationRestConfig;
import com.google.inject.Exposed;
import com.google.inject.PrivateModule;
import com.google.inject.Provides;
import com.google.inject.servlet.RequestScoped;

public final class TechClientRegistrationRestConfigModule extends PrivateModule {
    @RequestScoped
    @Provides
    @Exposed
    TechClientRegistrationRestConfig provideTechClientRegistrationRestConfig(Loginapp loginapp) {
        // The type witness fixes checkPresent's generic result type. If the login app has no
        // technical client registration settings, this fails with the message below in each
        // request that needs the config.
        return ServiceConfigurationException
                .<TechClientRegistrationRestConfig>checkPresent(loginapp.getTechnicalClientRegistrationConfig(),
                        "Technical client registration settings are required");
    }

    @Override
    protected void configure() {
        // Intentionally empty
    }
}
