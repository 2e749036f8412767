/*
 * Guice private module that supplies the flow's request and response infrastructure and fills
 * optional collaborators with fixed absent values. Every binding it makes is exposed. The response
 * delay condition is request-scoped, and the transformer and session termination service use
 * default implementations. The access controller, temporary locking config and username to
 * propagate are bound to Optional.empty(), while metadata and the user are fixed
 * NoMetadataProvider and NonExistentUser instances.
 */
package com.taldezo.iam.techclientreg.infrastructure.factory;

import com.taldezo.iam.common.api.domain.model.user.User;
import com.taldezo.iam.common.api.domain.model.user.UsernameToPropagate;
import com.taldezo.iam.common.application.configuration.templock.TemporaryLockingConfig;
import com.taldezo.iam.common.application.service.DefaultSessionTerminationService;
import com.taldezo.iam.common.application.service.session.SessionTerminationService;
import com.taldezo.iam.common.domain.model.user.NonExistentUser;
import com.taldezo.iam.common.infrastructure.delay.ResponseDelayCondition;
import com.taldezo.iam.core.misc.authorization.AccessController;
import com.taldezo.iam.flow.infrastructure.mapper.DefaultFlowResponseTransformer;
import com.taldezo.iam.flow.infrastructure.transfer.response.FlowResponseTransformer;
import com.taldezo.iam.flow.shared.domain.service.MetadataProvider;
import com.taldezo.iam.flow.shared.infrastructure.service.FailureResponseDelayCondition;
import com.taldezo.iam.flow.shared.infrastructure.service.NoMetadataProvider;
import com.google.inject.PrivateModule;
import com.google.inject.TypeLiteral;
import com.google.inject.servlet.RequestScoped;

import java.util.Optional;

public final class TechClientRegInfrastructureModule extends PrivateModule {

  @Override
  protected void configure() {
    // One FailureResponseDelayCondition per request, shared by all injections within it.
    bind(ResponseDelayCondition.class).to(FailureResponseDelayCondition.class)
        .in(RequestScoped.class);
    expose(ResponseDelayCondition.class);

    bind(FlowResponseTransformer.class).to(DefaultFlowResponseTransformer.class);
    expose(FlowResponseTransformer.class);

    bind(SessionTerminationService.class).to(DefaultSessionTerminationService.class);
    expose(SessionTerminationService.class);

    // Binding the empty Optional explicitly gives consumers a resolvable key that reports no
    // access controller.
    bind(new TypeLiteral<Optional<AccessController>>() {
    }).toInstance(Optional.empty());
    expose(new TypeLiteral<Optional<AccessController>>() {
    });

    bind(new TypeLiteral<Optional<TemporaryLockingConfig>>() {
    }).toInstance(Optional.empty());
    expose(new TypeLiteral<Optional<TemporaryLockingConfig>>() {
    });

    // Instance bindings hand the same object to every injection for the injector's lifetime.
    bind(MetadataProvider.class).toInstance(new NoMetadataProvider());
    expose(MetadataProvider.class);

    bind(User.class).toInstance(new NonExistentUser());
    expose(User.class);

    bind(new TypeLiteral<Optional<UsernameToPropagate>>(){}).toInstance(Optional.empty());
    expose(new TypeLiteral<Optional<UsernameToPropagate>>(){});
  }
}
