/*
 * Looks up the token controller registered under the id PASSWORD and exposes it as a
 * request-scoped Optional. Modules that need it, such as the password admin module, decide for
 * themselves whether its absence is an error.
 */
package com.taldezo.iam.admin.infrastructure.factory.prot;

import com.taldezo.iam.admin.application.configuration.password.PasswordTokenController;
import com.taldezo.iam.admin.domain.model.token.TokenController;
import com.google.inject.Exposed;
import com.google.inject.PrivateModule;
import com.google.inject.Provides;
import com.google.inject.servlet.RequestScoped;

import jakarta.inject.Provider;

import java.util.Optional;

public class PasswordTokenControllerModule extends PrivateModule {

    @Provides
    @RequestScoped
    @Exposed
    Optional<PasswordTokenController> provide(Provider<TokenController.TokenControllers> tokenControllers) {
        // The Provider delays reading the controller collection until the request is being served.
        return tokenControllers.get().ofId("PASSWORD");
    }

    @Override
    protected void configure() {
        // required for injection
    }
}
