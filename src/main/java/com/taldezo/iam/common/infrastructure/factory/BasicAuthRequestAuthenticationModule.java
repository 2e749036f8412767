/*
 * Wires username and password checking for basic auth requests from one config object. The
 * password repository is resolved from the config through PluginConfigToLogic, and the charset and
 * username transformers become exposed settings. A module-private named UserPrincipal feeds both
 * the authentication service and the user principal service. Whether that principal service is
 * persistent or virtual depends on whether the config has a user store.
 */
package com.taldezo.iam.common.infrastructure.factory;

import com.taldezo.iam.base.api.infrastructure.plugin.ModuleForConfig;
import com.taldezo.iam.base.api.infrastructure.plugin.PluginConfigToLogic;
import com.taldezo.iam.base.misc.time.TimeProvider;
import com.taldezo.iam.common.api.domain.model.store.user.UserStore;
import com.taldezo.iam.common.api.domain.model.user.transformation.UsernameTransformation;
import com.taldezo.iam.common.application.configuration.credential.BasicAuthRequestAuthenticationConfig;
import com.taldezo.iam.common.domain.model.credential.BasicAuthSettings;
import com.taldezo.iam.common.domain.model.password.repository.UserPasswordRepository;
import com.taldezo.iam.common.domain.model.principal.MaxFailedAttempts;
import com.taldezo.iam.common.domain.model.principal.UserPrincipal;
import com.taldezo.iam.common.domain.model.principal.UserPrincipalImpl;
import com.taldezo.iam.common.domain.model.transform.UsernameTransformerUsernameTransformation;
import com.taldezo.iam.common.domain.service.password.UsernamePasswordAuthenticationService;
import com.taldezo.iam.common.domain.service.password.UsernamePasswordAuthenticationServiceImpl;
import com.taldezo.iam.common.domain.service.principal.UserPrincipalService;
import com.taldezo.iam.common.infrastructure.contextdata.ContextDataFactoryImpl;
import com.taldezo.iam.common.infrastructure.service.PersistentUserPrincipalService;
import com.taldezo.iam.common.infrastructure.service.VirtualUserPrincipalService;
import com.taldezo.iam.log.api.signing.SigningLogger;
import com.google.inject.Exposed;
import com.google.inject.PrivateModule;
import com.google.inject.Provides;

import jakarta.inject.Named;
import jakarta.inject.Provider;

import java.nio.charset.Charset;
import java.util.Optional;

/**
 * Provides the {@link UsernamePasswordAuthenticationService} used for basic auth request authentication.
 */
@ModuleForConfig(BasicAuthRequestAuthenticationConfig.class)
public final class BasicAuthRequestAuthenticationModule extends PrivateModule {

    /**
     * Binding name that keeps this module's UserPrincipal apart from any other UserPrincipal
     * binding; being private, only this module can request it.
     */
    private static final String BASIC_AUTH_REQUEST_AUTHENTICATION_USER_PRINCIPAL = "BasicAuthRequestAuthenticationUserPrincipal";

    @Provides
    UserPasswordRepository provideUserPasswordRepository(BasicAuthRequestAuthenticationConfig config, PluginConfigToLogic configToLogic) {
        // The cast assumes the logic registered for the configured repository is a
        // UserPasswordRepository; any other type fails here with ClassCastException.
        return (UserPasswordRepository) configToLogic.getLogic(config.getPasswordRepository());
    }

    @Provides
    @Exposed
    UsernameTransformation provideUsernameTransformation(BasicAuthRequestAuthenticationConfig config) {
        return new UsernameTransformerUsernameTransformation(config.getUsernameTransformers());
    }

    @Provides
    UsernamePasswordAuthenticationServiceImpl.UsernamePasswordAuthSettings provideUsernamePasswordAuthConfig(BasicAuthRequestAuthenticationConfig config) {
        return UsernamePasswordAuthenticationServiceImpl.UsernamePasswordAuthSettings.builder()
                .policyToCheckOnLogin(config.getPolicyToCheckOnLogin())
                .build();
    }

    @Provides
    @Exposed
    BasicAuthSettings provideBasicAuthSettings(BasicAuthRequestAuthenticationConfig config) {
        // Charset.forName throws if the configured name is illegal or unsupported, so a bad
        // charset fails when these settings are provided.
        return new BasicAuthSettings(Charset.forName(config.getCharsetName()));
    }

    /**
     * Unscoped, so each provider method that injects this name receives its own principal instance
     * rather than a shared one.
     */
    @Provides
    @Named(BASIC_AUTH_REQUEST_AUTHENTICATION_USER_PRINCIPAL)
    UserPrincipal provideUserPrincipal(Provider<MaxFailedAttempts> maxFailedAttempts, SigningLogger signingLogger, TimeProvider timeProvider) {
        // MaxFailedAttempts is passed as a Provider rather than a value, leaving its lookup to the
        // principal.
        return new UserPrincipalImpl(ContextDataFactoryImpl::new, maxFailedAttempts, signingLogger, timeProvider);
    }

    @Provides
    @Exposed
    UsernamePasswordAuthenticationService provideUsernamePasswordAuthenticationService(UserPasswordRepository passwordRepository,
            UsernamePasswordAuthenticationServiceImpl.UsernamePasswordAuthSettings settings,
            @Named(BASIC_AUTH_REQUEST_AUTHENTICATION_USER_PRINCIPAL) UserPrincipal userPrincipal, SigningLogger signingLogger,
            BasicAuthRequestAuthenticationConfig config) {
        // Each injected dependency is wrapped in a lambda Provider that returns the same object on
        // every call. The principal service Provider, by contrast, builds a new service on each
        // get().
        return new UsernamePasswordAuthenticationServiceImpl(() -> passwordRepository,
                () -> settings,
                () -> userPrincipal,
                createUserPrincipalService(config.getUserStore(), userPrincipal),
                signingLogger);
    }

    /**
     * Example: with a present user store, the provider yields a PersistentUserPrincipalService
     * that reads the store via userStore::get; with an empty Optional it yields a
     * VirtualUserPrincipalService. Either way, each get() creates a new instance around the given
     * principal.
     */
    private static Provider<UserPrincipalService> createUserPrincipalService(Optional<UserStore> userStore, UserPrincipal userPrincipal) {
        if (userStore.isPresent()) {
            return () -> new PersistentUserPrincipalService(userStore::get, () -> userPrincipal);
        } else {
            return () -> new VirtualUserPrincipalService(() -> userPrincipal);
        }
    }

    @Provides
    @Exposed
    @Named("BasicAuthRequestAuthenticationUserPrincipalService")
    UserPrincipalService provideUserPrincipalService(BasicAuthRequestAuthenticationConfig config,
            @Named(BASIC_AUTH_REQUEST_AUTHENTICATION_USER_PRINCIPAL) UserPrincipal userPrincipal) {
        // Shares the helper with the authentication service, so both pick the same kind of
        // principal service, but it calls get() once to hand out a concrete instance under its own
        // name.
        return createUserPrincipalService(config.getUserStore(), userPrincipal).get();
    }

    @Override
    protected void configure() {
        // nothing to configure
    }
}
