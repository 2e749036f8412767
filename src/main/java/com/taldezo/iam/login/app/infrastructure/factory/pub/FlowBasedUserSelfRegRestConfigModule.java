/*
 * Guice private module that exposes the flow-based self-registration REST config, taken per
 * request from the login app configuration and required to be present.
 */
package com.taldezo.iam.login.app.infrastructure.factory.pub;

import com.taldezo.iam.base.api.domain.model.exception.ServiceConfigurationException;
import com.taldezo.iam.login.app.misc.configuration.Loginapp;
import com.taldezo.iam.userselfreg.application.configuration.FlowBasedUserSelfRegRestConfig;
import com.google.inject.Exposed;
import com.google.inject.PrivateModule;
import com.google.inject.Provides;
import com.google.inject.servlet.RequestScoped;

public final class FlowBasedUserSelfRegRestConfigModule extends PrivateModule {
    @Provides
    @RequestScoped
    @Exposed
    FlowBasedUserSelfRegRestConfig provideSelfRegistrationFlows(Loginapp loginapp) {
        // The type witness fixes checkPresent's generic result type. If the login app has no
        // self-registration flows, this fails with the message below in each request that needs
        // the config.
        return ServiceConfigurationException
                .<FlowBasedUserSelfRegRestConfig>checkPresent(loginapp.getSelfRegistrationFlows(),
                        "A flow-based user self-registration configuration is required.");
    }

    @Override
    protected void configure() {
        // Intentionally empty
    }
}
