/*
 * Exposes, once per request, the self-service password reset service for admin use. It is present
 * only when a PASSWORD token controller exists and has self-service password reset configured.
 */
package com.taldezo.iam.admin.infrastructure.factory.prot;

import com.taldezo.iam.admin.application.configuration.password.PasswordTokenController;
import com.taldezo.iam.admin.domain.model.token.TokenController.TokenControllers;
import com.taldezo.iam.core.application.configuration.password.AdminappPasswordResetConfig;
import com.taldezo.iam.core.domain.service.password.AdminappPasswordResetService;
import com.google.inject.Exposed;
import com.google.inject.PrivateModule;
import com.google.inject.Provides;
import com.google.inject.servlet.RequestScoped;

import java.util.Optional;

/** Creates the self service password reset service. */
public final class EmailPwdSelfServiceModule extends PrivateModule {

    @RequestScoped
    @Provides
    @Exposed
    Optional<AdminappPasswordResetService> provide(TokenControllers tokenControllers) {
        Optional<PasswordTokenController> password = tokenControllers.ofId("PASSWORD");
        // Each step may be empty: no PASSWORD controller, or no self-service config on it, gives
        // an empty Optional rather than an error.
        return password.flatMap(PasswordTokenController::getPasswordResetSelfService)
            .map(AdminappPasswordResetConfig::getService);
    }

    @Override
    protected void configure() {}
}
