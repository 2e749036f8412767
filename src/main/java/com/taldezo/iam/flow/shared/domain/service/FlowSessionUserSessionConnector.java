/*
 * Defines how a flow session is created from a user session, and how a finished flow session is
 * handed back to that user session.
 */
package com.taldezo.iam.flow.shared.domain.service;

import com.taldezo.iam.flow.application.configuration.flow.FlowConfigHash;
import com.taldezo.iam.flow.domain.model.session.InternalFlowSession;
import com.taldezo.iam.flow.shared.domain.model.session.MultiFlowCapableUserSession;

public interface FlowSessionUserSessionConnector {
    /**
     * Receives the user session so that an implementation can decide, from its state, whether and
     * how the new flow session is built.
     */
    InternalFlowSession createFlowSessionFromUserSession(FlowConfigHash flowConfigHash,
                                                         MultiFlowCapableUserSession userSession);

    /**
     * MultiFlowManagerImpl calls this when a flow succeeds, before the flow session is terminated.
     */
    void finalizeFlowSessionToUserSession(InternalFlowSession flowSession, MultiFlowCapableUserSession userSession);
}
