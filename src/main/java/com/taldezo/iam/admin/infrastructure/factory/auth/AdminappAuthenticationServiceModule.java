/*
 * Private module that binds the admin app's session termination and authentication services in
 * request scope and exposes both. It also privately provides an optional authenticator and a
 * username transformation manager, both taken from AdministratorsConfiguration. Only injections
 * made inside this module, such as the two bound implementations, can receive those private
 * bindings.
 */
package com.taldezo.iam.admin.infrastructure.factory.auth;

import com.taldezo.iam.admin.application.configuration.administrators.AdministratorsConfiguration;
import com.taldezo.iam.admin.application.service.AdminappSessionTerminationService;
import com.taldezo.iam.admin.application.service.authentication.AdminappAuthenticationService;
import com.taldezo.iam.admin.application.service.authentication.AdminappAuthenticationServiceImpl;
import com.taldezo.iam.common.application.service.session.SessionTerminationService;
import com.taldezo.iam.core.misc.authen.Authenticator;
import com.taldezo.iam.core.misc.authen.UsernameTransformationManager;
import com.google.inject.PrivateModule;
import com.google.inject.Provides;
import com.google.inject.servlet.RequestScoped;

import java.util.Optional;

/**
 * Creates the {@link AdminappAuthenticationService} for Admin app authentication.
 */
public class AdminappAuthenticationServiceModule extends PrivateModule {

    // methods

    @Override
    protected void configure() {

        // Request scope yields one instance of each service per request. Exposing them lets code
        // outside this private module inject the interfaces.
        bind(SessionTerminationService.class).to(AdminappSessionTerminationService.class).in(RequestScoped.class);
        expose(SessionTerminationService.class);

        bind(AdminappAuthenticationService.class).to(AdminappAuthenticationServiceImpl.class).in(RequestScoped.class);
        expose(AdminappAuthenticationService.class);
    }

    @Provides
    Optional<Authenticator> provideAuthenticator(final AdministratorsConfiguration adminsConfig) {
        return Optional.ofNullable(adminsConfig.getAdminAuthenticator());
    }

    /**
     * The provider is unscoped, so a new manager is built from the configured transformers on
     * every injection.
     */
    @Provides
    UsernameTransformationManager provideUsernameTransformationManager(final AdministratorsConfiguration adminsConfig) {
        return new UsernameTransformationManager(adminsConfig.getUsernameTransformers());
    }

}
