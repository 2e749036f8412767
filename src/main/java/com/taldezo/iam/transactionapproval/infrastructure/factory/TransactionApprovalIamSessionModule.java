/*
 * Makes the request's FlowBasedIamSession available under several keys. It is retrieved or created
 * once per request through IamSessionService, then exposed as itself, as IamSession and as
 * StateMachineHolder, together with its SessionId and a read-only view derived from it.
 */
package com.taldezo.iam.transactionapproval.infrastructure.factory;

import com.taldezo.iam.common.domain.model.session.IamSession;
import com.taldezo.iam.common.domain.model.session.ReadOnlyIamSessionData;
import com.taldezo.iam.common.domain.model.session.SessionId;
import com.taldezo.iam.common.domain.service.SessionIdService;
import com.taldezo.iam.common.domain.service.session.IamSessionService;
import com.taldezo.iam.common.infrastructure.filter.general.IamSessionProcessing;
import com.taldezo.iam.common.infrastructure.session.SessionIdServiceImpl;
import com.taldezo.iam.flow.domain.model.session.StateMachineHolder;
import com.taldezo.iam.flow.shared.domain.model.session.FlowBasedIamSession;
import com.taldezo.iam.flow.shared.domain.service.session.ReadOnlyIamSessionDataFactory;
import com.taldezo.iam.flow.shared.infrastructure.session.FlowBasedIamSessionProcessing;
import com.google.inject.Exposed;
import com.google.inject.PrivateModule;
import com.google.inject.Provides;
import com.google.inject.servlet.RequestScoped;

import java.util.Optional;

public final class TransactionApprovalIamSessionModule extends PrivateModule {

    @Provides
    @RequestScoped
    @Exposed
    SessionId provideSessionId(IamSession iamSession) {
        // Reads the id through the IamSession key, which links to the same per-request
        // FlowBasedIamSession.
        return iamSession.sessionId();
    }

    @Provides
    @RequestScoped
    @Exposed
    FlowBasedIamSession provideIamSession(IamSessionService<FlowBasedIamSession> sessionService) {
        // Request scope means retrieveOrCreateSession runs at most once per request for this key.
        return sessionService.retrieveOrCreateSession();
    }

    @Provides
    @RequestScoped
    @Exposed
    Optional<ReadOnlyIamSessionData> provideReadOnlyIamSessionData(ReadOnlyIamSessionDataFactory readOnlyFactory,
                                                                   FlowBasedIamSession iamSession) {
        // Never empty: Optional.of throws rather than returning empty if the factory returns null.
        return Optional.of(readOnlyFactory.readOnlyIamSessionData(iamSession));
    }

    @Override
    protected void configure() {
        bind(IamSessionProcessing.class).to(FlowBasedIamSessionProcessing.class).in(RequestScoped.class);
        expose(IamSessionProcessing.class);

        bind(SessionIdService.class).to(SessionIdServiceImpl.class);
        expose(SessionIdService.class);

        // IamSession and StateMachineHolder both link to the FlowBasedIamSession key, so all three
        // resolve to the one session object of the request.
        bind(IamSession.class).to(FlowBasedIamSession.class).in(RequestScoped.class);
        expose(IamSession.class);

        bind(StateMachineHolder.class).to(FlowBasedIamSession.class).in(RequestScoped.class);
        expose(StateMachineHolder.class);
    }
}
