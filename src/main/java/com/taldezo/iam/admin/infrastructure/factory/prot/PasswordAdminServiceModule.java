/*
 * Wires the password administration service for each request. The PasswordTokenController comes
 * from an injected Optional and is unwrapped once; the user store and password service are both
 * read from it for the service's dependencies. Outside this private module, callers can see the
 * request-scoped service itself, an Optional wrapper that turns provisioning failure into an empty
 * value, and a PASSWORD-named authentication method built from the controller's settings and the
 * service.
 */
package com.taldezo.iam.admin.infrastructure.factory.prot;

import com.taldezo.iam.admin.application.configuration.password.PasswordTokenController;
import com.taldezo.iam.admin.application.service.token.password.PasswordAdminService;
import com.taldezo.iam.admin.domain.model.authmethod.AuthenticationMethod;
import com.taldezo.iam.admin.domain.model.token.password.PasswordAuthenticationMethod;
import com.taldezo.iam.base.api.domain.model.exception.ServiceConfigurationException;
import com.taldezo.iam.common.api.domain.model.store.user.UserStore;
import com.taldezo.iam.core.misc.authen.PasswordService;
import com.google.inject.Exposed;
import com.google.inject.PrivateModule;
import com.google.inject.Provides;
import com.google.inject.ProvisionException;
import com.google.inject.servlet.RequestScoped;

import jakarta.inject.Named;
import jakarta.inject.Provider;

import java.util.Optional;

public class PasswordAdminServiceModule extends PrivateModule {

    @Provides
    UserStore provideUserStore(PasswordTokenController tokenController) {
        // Only the PasswordAdminService bound in configure can see this unqualified UserStore,
        // since the module is private; it is the store the password controller holds.
        return tokenController.getUserStore();
    }

    @Provides
    PasswordService providePasswordService(PasswordTokenController tokenController) {
        return tokenController.getPasswordService();
    }

    @Provides
    PasswordTokenController providePasswordConfig(Optional<PasswordTokenController> tokenController) {
        // The user store, password service and authentication method providers all receive the
        // controller through this unwrap. If checkPresent throws here, Guice reports it as a
        // ProvisionException, which provideOptionalService turns into an empty Optional.
        return ServiceConfigurationException.checkPresent(tokenController, "PasswordTokenController required.");
    }

    @Provides
    @RequestScoped
    @Exposed
    Optional<PasswordAdminService> provideOptionalService(Provider<PasswordAdminService> passwordAdminService) {
        // A Provider is injected so that resolving the service happens inside this try. Injecting
        // the service directly would fail the Optional binding itself instead of yielding an empty
        // value when the password controller is missing.
        try {
            return Optional.of(passwordAdminService.get());
        } catch (ProvisionException e) {
            return Optional.empty();
        }
    }
    
    @Provides
    @RequestScoped
    @Exposed
    @Named("PASSWORD")
    AuthenticationMethod provideAuthMethod(PasswordTokenController passwordTokenController,
                                           Provider<PasswordAdminService> service) {
        // Unlike the Optional provider, service.get() is not guarded here, so a provisioning
        // failure propagates to whoever requests the PASSWORD method. Active-method selection and
        // auto-ordering on user creation are both read from the controller's configuration.
        return PasswordAuthenticationMethod.builder()
                .configuredId(passwordTokenController.getConfiguredId())
                .allowedAsActiveAuthMethod(passwordTokenController.getPasswordSettings()
                                                                  .isMayBeSelectedAsAuthMethod())
                .autoOrderOnUserCreate(passwordTokenController.isAutoOrderPassword())
                .passwordService(service.get())
                .build();
    }

    @Override
    protected void configure() {
        // The service is request-scoped, so the Optional wrapper and the authentication method
        // share one instance within a request. Exposing it also makes it injectable outside this
        // private module.
        bind(PasswordAdminService.class).in(RequestScoped.class);
        expose(PasswordAdminService.class);
    }
}
