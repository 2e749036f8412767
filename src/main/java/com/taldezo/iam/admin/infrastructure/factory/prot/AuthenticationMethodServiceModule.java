/*
 * Builds the request-scoped AuthenticationMethodService and the inputs it draws on: settings read
 * from the users configuration, and a list of authentication methods. The list holds one entry per
 * user-specific token controller, in controller order. A generic controller config builds its own
 * method. Any other controller is looked up in the injector under its controller id, which is the
 * name the FIDO, Cronto and certificate modules expose their methods under. Only the service
 * leaves this private module.
 */
package com.taldezo.iam.admin.infrastructure.factory.prot;

import com.taldezo.iam.admin.api.domain.service.user.ManagedUserRepository;
import com.taldezo.iam.admin.application.configuration.generic.GenericTokenControllerConfig;
import com.taldezo.iam.admin.application.configuration.users.UsersConfiguration;
import com.taldezo.iam.admin.application.service.authmethod.AuthenticationMethodService;
import com.taldezo.iam.admin.application.service.authmethod.AuthenticationMethodSettings;
import com.taldezo.iam.admin.domain.model.authmethod.AuthenticationMethod;
import com.taldezo.iam.admin.domain.model.token.TokenController;
import com.taldezo.iam.admin.domain.model.user.UserSpecificSettings;
import com.taldezo.iam.admin.infrastructure.factory.TokenServiceFactory;
import com.google.inject.Injector;
import com.google.inject.Key;
import com.google.inject.PrivateModule;
import com.google.inject.Provides;
import com.google.inject.name.Names;
import com.google.inject.servlet.RequestScoped;

import jakarta.inject.Provider;

import java.util.List;
import java.util.Optional;

import static com.taldezo.iam.base.api.domain.model.exception.ServiceConfigurationException.checkPresent;

/** Creates the {@link AuthenticationMethodService} for admin usage. */
public final class AuthenticationMethodServiceModule extends PrivateModule {

    @Provides
    AuthenticationMethodSettings provideAuthenticationMethodSettings(Optional<UsersConfiguration> usersConfiguration) {
        // Users must be configured; checkPresent unwraps the Optional and reports an empty one
        // with the given message instead of building settings from nothing.
        UsersConfiguration usersConfig = checkPresent(usersConfiguration, "users are not configured");
        return new AuthenticationMethodSettings(
            usersConfig.getAdditionalAuthMethodProperties(),
            usersConfig.isEnableMultipleNextAuthMethods()
        );
    }

    @Provides
    List<AuthenticationMethod> provideAuthenticationMethods(
        UserSpecificSettings userSpecificSettings,
        ManagedUserRepository userRepository, Injector injector, Provider<TokenServiceFactory> tokenServiceFactory) {
        // The provider has no scope, so the list is rebuilt on each injection. Stream.toList gives
        // an unmodifiable list, and one controller whose method cannot be produced aborts the
        // whole list.
        return userSpecificSettings.getTokenControllers().stream()
                .map(controller -> authMethodOf(controller, userRepository, injector, tokenServiceFactory))
                .toList();
    }

    private static AuthenticationMethod authMethodOf(TokenController controller, ManagedUserRepository userRepository, Injector injector,
        Provider<TokenServiceFactory> tokenServiceFactory) {
        // isAssignableFrom also accepts subclasses of GenericTokenControllerConfig; such configs
        // build their method from the repository and the lazily resolved token service factory.
        if (GenericTokenControllerConfig.class.isAssignableFrom(controller.getClass())) {
            var config = (GenericTokenControllerConfig) controller;
            return config.authenticationMethod(userRepository, tokenServiceFactory);
        }
        // Every other controller needs an AuthenticationMethod bound under a name equal to its id,
        // e.g. id FIDO resolves the binding FidoAdminModule exposes; Guice throws when no such
        // binding exists.
        return injector.getInstance(Key.get(AuthenticationMethod.class, Names.named(controller.getTokenControllerId())));
    }

    @Override
    protected void configure() {
        bind(AuthenticationMethodService.class).in(RequestScoped.class);
        expose(AuthenticationMethodService.class);
    }

}
