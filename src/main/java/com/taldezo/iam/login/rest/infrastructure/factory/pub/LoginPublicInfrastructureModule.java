/*
 * Supplies infrastructure for the public login, where no known user is signed in. It builds a user
 * principal from fixed collaborators and binds a failure-based response delay per request. It also
 * binds a no-op user principal service, an unknown event source and an empty temporary-locking
 * configuration. Every binding is exposed so shared flow code can inject them through the
 * enclosing injector.
 */
package com.taldezo.iam.login.rest.infrastructure.factory.pub;

import com.taldezo.iam.base.api.domain.model.event.source.EventSource;
import com.taldezo.iam.base.domain.model.event.UnknownEventSource;
import com.taldezo.iam.base.misc.time.TimeProvider;
import com.taldezo.iam.common.application.configuration.templock.TemporaryLockingConfig;
import com.taldezo.iam.common.domain.model.principal.NopMaxFailedAttempts;
import com.taldezo.iam.common.domain.model.principal.UserPrincipal;
import com.taldezo.iam.common.domain.model.principal.UserPrincipalImpl;
import com.taldezo.iam.common.domain.service.principal.UserPrincipalService;
import com.taldezo.iam.common.infrastructure.contextdata.ContextDataFactoryImpl;
import com.taldezo.iam.common.infrastructure.delay.ResponseDelayCondition;
import com.taldezo.iam.flow.shared.infrastructure.service.FailureResponseDelayCondition;
import com.taldezo.iam.log.api.signing.SigningLogger;
import com.taldezo.iam.login.rest.infrastructure.factory.NopUserPrincipalService;
import com.google.inject.Exposed;
import com.google.inject.PrivateModule;
import com.google.inject.Provides;
import com.google.inject.TypeLiteral;
import com.google.inject.servlet.RequestScoped;

import java.util.Optional;

public final class LoginPublicInfrastructureModule extends PrivateModule
{
    /**
     * Unscoped, so Guice builds a new principal on each injection; each one gets constructor
     * references for context data and for NopMaxFailedAttempts, plus the injected signing logger
     * and time provider.
     */
    @Provides
    @Exposed
    UserPrincipal provideUserPrincipal(SigningLogger signingLogger, TimeProvider timeProvider)
    {
        return new UserPrincipalImpl(ContextDataFactoryImpl::new, NopMaxFailedAttempts::new, signingLogger, timeProvider);
    }

    @Override
    protected void configure()
    {
        // Request scope gives each HTTP request its own delay-condition instance instead of one
        // shared across requests.
        bind(ResponseDelayCondition.class)
            .to(FailureResponseDelayCondition.class)
            .in(RequestScoped.class);
        expose(ResponseDelayCondition.class);

        // no real user principal service in the public login
        bind(UserPrincipalService.class)
            .toInstance(new NopUserPrincipalService());
        expose(UserPrincipalService.class);

        // Every event raised through this injector gets the same unknown event source instance.
        bind(EventSource.class)
            .toInstance(UnknownEventSource.unknownEventSource());
        expose(EventSource.class);

        // no temporary locking in the public login
        bind(new TypeLiteral<Optional<TemporaryLockingConfig>>()
        {
        }).toInstance(Optional.empty());
        // The expose call needs its own TypeLiteral with the identical generic type; a raw
        // Optional key would not match the binding above, and the empty Optional would stay
        // private.
        expose(new TypeLiteral<Optional<TemporaryLockingConfig>>()
        {
        });
    }
}
