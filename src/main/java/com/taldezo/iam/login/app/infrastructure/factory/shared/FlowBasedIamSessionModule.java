/*
 * Guice private module that provides the IAM session for a request. A writable flow-based session
 * is retrieved or created once per request and exposed as itself and as the IAM session and
 * state-machine holder. Read-only session data comes from that session on normal endpoints. On
 * endpoints marked session-less it comes from a separately loaded read-only snapshot instead,
 * because requesting the writable session there fails. Session processing, the session ID service
 * and the read-only data factories are bound alongside.
 */
package com.taldezo.iam.login.app.infrastructure.factory.shared;

import com.taldezo.iam.base.api.domain.model.exception.FailureException;
import com.taldezo.iam.base.domain.model.mapification.LazySupplier;
import com.taldezo.iam.common.domain.model.session.IamSession;
import com.taldezo.iam.common.domain.model.session.ReadOnlyIamSessionData;
import com.taldezo.iam.common.domain.service.SessionIdService;
import com.taldezo.iam.common.domain.service.session.IamSessionService;
import com.taldezo.iam.common.infrastructure.filter.general.IamSessionProcessing;
import com.taldezo.iam.common.infrastructure.request.RequestMethodInfo;
import com.taldezo.iam.common.infrastructure.session.SessionIdServiceImpl;
import com.taldezo.iam.flow.domain.model.session.StateMachineHolder;
import com.taldezo.iam.flow.shared.domain.model.session.FlowBasedIamSession;
import com.taldezo.iam.flow.shared.domain.service.session.ReadOnlyIamSessionDataFactory;
import com.taldezo.iam.flow.shared.domain.service.session.ReadOnlyIamSessionDataFactoryImpl;
import com.taldezo.iam.flow.shared.domain.service.session.ReadOnlyUserSessionDataFactory;
import com.taldezo.iam.flow.shared.infrastructure.session.FlowBasedIamSessionProcessing;
import com.taldezo.iam.login.app.infrastructure.session.LoginappReadOnlyUserSessionDataFactory;
import com.google.inject.Exposed;
import com.google.inject.PrivateModule;
import com.google.inject.Provides;
import com.google.inject.servlet.RequestScoped;

import jakarta.inject.Provider;

import java.util.Optional;

public final class FlowBasedIamSessionModule extends PrivateModule {

    @Provides
    @RequestScoped
    @Exposed
    FlowBasedIamSession provideFlowBasedIamSession(RequestMethodInfo requestMethodInfo,
            IamSessionService<FlowBasedIamSession> sessionService) {
        // Guard: session-less endpoints must not use the writable session. The exception message
        // carries the request URI to show which endpoint broke this rule.
        if (requestMethodInfo.sessionLessEndpoint()) {
            throw new FailureException("Writable IAM session is used on an endpoint that is marked as session-less: "
                    + requestMethodInfo.requestUri());
        }
        // Request scope makes this run at most once per request, so every injection within a
        // request shares one session object.
        return sessionService.retrieveOrCreateSession();
    }

    @Provides
    @Exposed
    Optional<ReadOnlyIamSessionData> provideReadOnlyIamSessionData(RequestMethodInfo requestMethodInfo,
            LazySupplier<Void, Optional<ReadOnlyIamSessionData>> loadedData,
            ReadOnlyIamSessionDataFactory readOnlyIamSessionDataFactory, Provider<FlowBasedIamSession> iamSession) {
        // Session-less endpoints read through the request-scoped supplier, so all injections
        // within the request share one supplier instance.
        if (requestMethodInfo.sessionLessEndpoint()) {
            return loadedData.get();
        }
        // The Provider defers resolving the writable session until after the session-less check.
        // Injecting the session directly would run its provider, and its failure, on session-less
        // endpoints. The result is unscoped, so it is rebuilt from the session on each injection.
        return Optional.of(readOnlyIamSessionDataFactory.readOnlyIamSessionData(iamSession.get()));
    }

    @Provides
    @RequestScoped
    LazySupplier<Void, Optional<ReadOnlyIamSessionData>> provideLoadedReadOnlySessionData(
            IamSessionService<FlowBasedIamSession> sessionService) {
        // The Void input is null and the function ignores it. Loading goes to the session
        // service's read-only retrieval.
        return new LazySupplier<>(null, x -> sessionService.retrieveReadOnlySessionData());
    }

    @Override
    protected void configure() {
        // Session processing is request scoped and exposed, so the enclosing injector gets one
        // instance per request.
        bind(IamSessionProcessing.class).to(FlowBasedIamSessionProcessing.class).in(RequestScoped.class);
        expose(IamSessionProcessing.class);

        bind(SessionIdService.class).to(SessionIdServiceImpl.class);
        expose(SessionIdService.class);

        // IamSession and StateMachineHolder are linked to FlowBasedIamSession, whose
        // request-scoped provider above supplies the instance, so all three keys yield the same
        // object within a request.
        bind(IamSession.class).to(FlowBasedIamSession.class).in(RequestScoped.class);
        expose(IamSession.class);

        bind(StateMachineHolder.class).to(FlowBasedIamSession.class).in(RequestScoped.class);
        expose(StateMachineHolder.class);

        // These factories are not exposed. The read-only data provider above uses the first one.
        bind(ReadOnlyIamSessionDataFactory.class).to(ReadOnlyIamSessionDataFactoryImpl.class);
        bind(ReadOnlyUserSessionDataFactory.class).to(LoginappReadOnlyUserSessionDataFactory.class);
    }
}
