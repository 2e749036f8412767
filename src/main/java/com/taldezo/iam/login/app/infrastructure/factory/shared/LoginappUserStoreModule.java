/*
 * Exposes the Loginapp's user store per request in two forms: as a required UserStore and as an
 * Optional.
 */
package com.taldezo.iam.login.app.infrastructure.factory.shared;

import com.taldezo.iam.base.api.domain.model.exception.ServiceConfigurationException;
import com.taldezo.iam.common.api.domain.model.store.user.UserStore;
import com.taldezo.iam.login.app.misc.configuration.Loginapp;
import com.google.inject.Exposed;
import com.google.inject.PrivateModule;
import com.google.inject.Provides;
import com.google.inject.servlet.RequestScoped;

import java.util.Optional;

public final class LoginappUserStoreModule extends PrivateModule {

    @Exposed
    @Provides
    @RequestScoped
    UserStore provideUserStore(Loginapp loginapp) {
        // Injecting the plain type throws ServiceConfigurationException when no store is
        // configured. Code that can work without a store should inject Optional<UserStore>.
        return ServiceConfigurationException.checkPresent(loginapp.getUserStore(), "A User Store is required");
    }

    @Exposed
    @Provides
    @RequestScoped
    Optional<UserStore> provideOptionalUserStore(Loginapp loginapp) {
        return loginapp.getUserStore();
    }

    @Override
    protected void configure() {
        // configured by methods above
    }

}
