/*
 * Guice private module for running without a flow: it binds and exposes placeholders for the
 * flow-related types other modules inject. The optional configuration, username-to-propagate and
 * login statistics bindings are all Optional.empty(). The serializer is a
 * NoStateMachineSerializer, and OptionalFlow is the without-flow instance. The three flow session
 * interfaces all resolve to FlowSessionImpl, whose provider method throws. Injecting any of them
 * therefore fails when it is provisioned, not when the injector starts.
 */
package com.taldezo.iam.flow.shared.infrastructure;

import com.taldezo.iam.common.api.domain.model.user.UsernameToPropagate;
import com.taldezo.iam.common.application.service.DefaultSessionTerminationService;
import com.taldezo.iam.common.application.service.session.SessionTerminationService;
import com.taldezo.iam.flow.api.domain.model.session.FlowSession;
import com.taldezo.iam.flow.domain.model.flow.OptionalFlow;
import com.taldezo.iam.flow.domain.model.session.InternalFlowSession;
import com.taldezo.iam.flow.infrastructure.serialization.NoStateMachineSerializer;
import com.taldezo.iam.flow.infrastructure.serialization.StateMachineSerializer;
import com.taldezo.iam.flow.shared.api.domain.model.session.UserDependentFlowSession;
import com.taldezo.iam.flow.shared.application.configuration.FlowUserNameTransformerConfig;
import com.taldezo.iam.flow.shared.domain.model.session.FlowSessionImpl;
import com.taldezo.iam.flow.shared.domain.model.user.UserLoginStatistics;
import com.google.inject.Exposed;
import com.google.inject.PrivateModule;
import com.google.inject.Provides;
import com.google.inject.TypeLiteral;
import com.google.inject.servlet.RequestScoped;

import java.util.Optional;

public final class NoFlowModule extends PrivateModule {

    @Provides
    @Exposed
    FlowSessionImpl provideFlowSession() {
        // Every request for FlowSessionImpl, and through the bindings below for FlowSession,
        // InternalFlowSession and UserDependentFlowSession, ends here with
        // UnsupportedOperationException.
        throw new UnsupportedOperationException("FlowSession not provided");
    }

    @Override
    protected void configure() {
        bind(new TypeLiteral<Optional<FlowUserNameTransformerConfig>>() {}).toInstance(Optional.empty());
        
        expose(new TypeLiteral<Optional<FlowUserNameTransformerConfig>>() {});

        // Request-scoped, so one instance is shared per HTTP request, and provisioning needs an
        // active Guice servlet request scope.
        bind(SessionTerminationService.class)
                .to(DefaultSessionTerminationService.class)
                .in(RequestScoped.class);

        expose(SessionTerminationService.class);

        bind(StateMachineSerializer.class).toInstance(new NoStateMachineSerializer());
        expose(StateMachineSerializer.class);
        bind(OptionalFlow.class).toInstance(OptionalFlow.withoutFlow());
        expose(OptionalFlow.class);
        // Linked to FlowSessionImpl, so resolution goes through the throwing provider method
        // above.
        bind(FlowSession.class).to(FlowSessionImpl.class);
        expose(FlowSession.class);
        bind(InternalFlowSession.class).to(FlowSessionImpl.class);
        expose(InternalFlowSession.class);
        bind(UserDependentFlowSession.class).to(FlowSessionImpl.class);
        expose(UserDependentFlowSession.class);
        bind(new TypeLiteral<Optional<UsernameToPropagate>>() {})
                .toInstance(Optional.empty());
        expose(new TypeLiteral<Optional<UsernameToPropagate>>() {});
        bind(new TypeLiteral<Optional<UserLoginStatistics>>() {}).toInstance(Optional.empty());
        expose(new TypeLiteral<Optional<UserLoginStatistics>>() {});
    }
}
