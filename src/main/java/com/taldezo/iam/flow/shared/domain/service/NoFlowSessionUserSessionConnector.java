package com.taldezo.iam.flow.shared.domain.service;

import com.taldezo.iam.flow.application.configuration.flow.FlowConfigHash;
import com.taldezo.iam.flow.domain.model.session.InternalFlowSession;
import com.taldezo.iam.flow.domain.service.FlowNotAllowedException;
import com.taldezo.iam.flow.shared.domain.model.session.FlowSessionImpl;
import com.taldezo.iam.flow.shared.domain.model.session.MultiFlowCapableUserSession;

import jakarta.inject.Inject;

import java.util.Set;

/**
 * Default implementation that only allows new flow sessions in a pristine user session,
 * otherwise throws a FlowNotAllowedException.
 * As no data exchange is needed in the default case, the finalization method is empty.
 */
public final class NoFlowSessionUserSessionConnector implements FlowSessionUserSessionConnector {

    /**
     * Has no state, so a no-argument constructor is all that injection needs.
     */
    @Inject
    public NoFlowSessionUserSessionConnector() {
    }

    @Override
    public InternalFlowSession createFlowSessionFromUserSession(FlowConfigHash flowConfigHash,
                                                                MultiFlowCapableUserSession userSession) {
        // Any existing state in the user session blocks a new flow.
        if (!userSession.isPristine()) {
            throw new FlowNotAllowedException();
        }
        userSession.clear();
        // The new flow session starts with an empty set, so nothing is taken over from the user
        // session.
        return new FlowSessionImpl(flowConfigHash, Set.of());
    }

    @Override
    public void finalizeFlowSessionToUserSession(InternalFlowSession flowSession, MultiFlowCapableUserSession userSession) {
        // nothing to do for default variant, no data exchange needed
    }
}
