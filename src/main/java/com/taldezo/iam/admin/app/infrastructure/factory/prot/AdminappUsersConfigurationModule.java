/*
 * Exposes the admin app's Optional users configuration as its own request-scoped binding, so other
 * modules can inject Optional<UsersConfiguration> directly.
 */
package com.taldezo.iam.admin.app.infrastructure.factory.prot;

import com.taldezo.iam.admin.application.configuration.Adminapp;
import com.taldezo.iam.admin.application.configuration.users.UsersConfiguration;
import com.google.inject.Exposed;
import com.google.inject.PrivateModule;
import com.google.inject.Provides;
import com.google.inject.servlet.RequestScoped;

import java.util.Optional;

public class AdminappUsersConfigurationModule extends PrivateModule {

    @Provides
    @Exposed
    @RequestScoped
    Optional<UsersConfiguration> provideUsersConfiguration(Adminapp adminapp) {
        // Returns the Optional unchanged, so injectors get an empty Optional rather than null when
        // Adminapp has none.
        return adminapp.getUsersConfiguration();
    }

    @Override
    protected void configure() {
    }
}
