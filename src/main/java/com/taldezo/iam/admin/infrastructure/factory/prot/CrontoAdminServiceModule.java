/*
 * Binds the Cronto admin service for admin use. It also publishes a request-scoped
 * AuthenticationMethod named CRONTO, the controller id AuthenticationMethodServiceModule looks
 * methods up by. The Cronto handler, configured id and auto-order flag all come from the token
 * controller registered under CRONTO, which must be configured.
 */
package com.taldezo.iam.admin.infrastructure.factory.prot;

import com.taldezo.iam.admin.application.configuration.cronto.CrontoTokenController;
import com.taldezo.iam.admin.application.service.token.cronto.CrontoAdminService;
import com.taldezo.iam.admin.domain.model.authmethod.AuthenticationMethod;
import com.taldezo.iam.admin.domain.model.token.TokenController.TokenControllers;
import com.taldezo.iam.admin.domain.model.token.cronto.CrontoAuthenticationMethod;
import com.taldezo.iam.core.misc.cronto.CrontoHandler;
import com.google.inject.Exposed;
import com.google.inject.PrivateModule;
import com.google.inject.Provides;
import com.google.inject.servlet.RequestScoped;

import jakarta.inject.Named;

import java.util.Optional;

import static com.taldezo.iam.base.api.domain.model.exception.ServiceConfigurationException.checkPresent;

/** Creates the {@link CrontoAdminService} for admin usage. */
public class CrontoAdminServiceModule extends PrivateModule {

    @Provides
    CrontoTokenController provideTokenController(TokenControllers tokenControllers) {
        Optional<CrontoTokenController> tokenController = tokenControllers.ofId("CRONTO");
        // An absent CRONTO controller is reported through checkPresent with the given message, so
        // every binding below fails with it too.
        return checkPresent(tokenController, "Cronto token controller must be configured.");
    }

    @Provides
    CrontoHandler provideCrontoHandlerForTokenController(CrontoTokenController controller) {
        // Private to this module; bindings created here get the handler of the configured
        // controller.
        return controller.getCrontoHandler();
    }

    @Provides
    @RequestScoped
    @Exposed
    @Named("CRONTO")
    AuthenticationMethod provideAuthMethod(CrontoTokenController controller, CrontoAdminService service) {
        // The handler is read from the controller directly rather than through the binding above;
        // both yield the same controller getter result.
        return CrontoAuthenticationMethod.builder()
            .crontoHandler(controller.getCrontoHandler())
            .configuredId(controller.getConfiguredId())
            .autoOrderOnAuthMethodAdd(controller.isAutoOrder())
            .service(service)
            .build();
    }

    @Override
    protected void configure() {
        // Exposed with request scope, so each request gets one Cronto admin service.
        bind(CrontoAdminService.class).in(RequestScoped.class);
        expose(CrontoAdminService.class);
    }
}
