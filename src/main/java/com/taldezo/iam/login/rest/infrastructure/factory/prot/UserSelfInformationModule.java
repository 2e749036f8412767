/*
 * Derives the optional user self-information config from the login REST configuration. The
 * self-service section is mandatory, while the self-information part within it is optional.
 */
package com.taldezo.iam.login.rest.infrastructure.factory.prot;

import com.taldezo.iam.base.api.domain.model.exception.ServiceConfigurationException;
import com.taldezo.iam.login.rest.application.configuration.LoginappRestConfigSpec;
import com.taldezo.iam.login.rest.application.configuration.UserSelfInformationConfig;
import com.taldezo.iam.login.rest.application.configuration.UserSelfServiceConfig;
import com.google.inject.Exposed;
import com.google.inject.PrivateModule;
import com.google.inject.Provides;
import com.google.inject.servlet.RequestScoped;

import java.util.Optional;

/**
 * Provide information what user self information attributes to switch on.
 */
public class UserSelfInformationModule extends PrivateModule {

    @Provides
    UserSelfServiceConfig provideUserProvisioningConfig(LoginappRestConfigSpec loginappRestConfig) {
        // This binding is not exposed, so other modules cannot inject this UserSelfServiceConfig.
        // A missing self-service section goes to checkPresent with the message given here.
        return ServiceConfigurationException.checkPresent(loginappRestConfig.getUserSelfServiceSettings(),
                "User provisioning settings are required");
    }

    @Provides
    @Exposed
    @RequestScoped
    Optional<UserSelfInformationConfig> provideUserSelfInformation(UserSelfServiceConfig userSelfServiceConfig) {
        // Exposed per request as an Optional, so an empty value means no self-information section
        // is configured, which UserSelfInformationGroupModule maps to an empty list.
        return userSelfServiceConfig.getUserInformationSelfService();
    }

    @Override
    protected void configure() {
    }
}
