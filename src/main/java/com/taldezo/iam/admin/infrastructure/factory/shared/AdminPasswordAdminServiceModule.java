/*
 * Supplies the admin password service from the administrators configuration after installing the
 * configured admin password policy on it. It also exposes a request-scoped
 * AdminPasswordAdminService that is built inside this private module.
 */
package com.taldezo.iam.admin.infrastructure.factory.shared;

import com.taldezo.iam.admin.application.configuration.administrators.AdministratorsConfiguration;
import com.taldezo.iam.admin.application.service.token.password.AdminPasswordAdminService;
import com.taldezo.iam.core.misc.authen.PasswordService;
import com.taldezo.iam.core.misc.authen.PasswordServiceException;
import com.taldezo.iam.core.misc.impl.authen.NullPasswordPolicy;
import com.google.common.base.MoreObjects;
import com.google.inject.PrivateModule;
import com.google.inject.Provides;
import com.google.inject.servlet.RequestScoped;

import java.util.Optional;

public class AdminPasswordAdminServiceModule extends PrivateModule {
    @Provides
    Optional<PasswordService> providePasswordService(AdministratorsConfiguration adminsConfiguration) {
        Optional<PasswordService> passwordService = adminsConfiguration.getAdminPasswordService();
        if (passwordService.isPresent()) {
            try {
                // firstNonNull falls back to NULL_PASSWORD_POLICY when no admin policy is
                // configured. The setter is called on the instance held by the configuration.
                passwordService.get().setPasswordPolicy(
                        MoreObjects.firstNonNull(adminsConfiguration.getAdminPasswordPolicy(), NullPasswordPolicy.NULL_PASSWORD_POLICY));
            } catch (PasswordServiceException e) {
                // If the policy cannot be set, the service is dropped and an empty Optional is
                // supplied, the same result as when no password service is configured.
                return Optional.empty();
            }
        }
        return passwordService;
    }

    @Override
    protected void configure() {
        // Each HTTP request gets its own instance, so the service can only be resolved while a
        // request scope is active.
        bind(AdminPasswordAdminService.class).in(RequestScoped.class);
        expose(AdminPasswordAdminService.class);
    }
}
