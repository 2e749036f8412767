/*
 * Controls how a transaction approval flow session is opened from a user session and finalized
 * back into it. Creation is refused unless the user session is ACTIVE, has no user id and carries
 * no tags. Finalizing copies nothing back.
 */
package com.taldezo.iam.transactionapproval.domain.service;

import com.taldezo.iam.flow.application.configuration.flow.FlowConfigHash;
import com.taldezo.iam.flow.domain.model.session.InternalFlowSession;
import com.taldezo.iam.flow.domain.service.FlowNotAllowedException;
import com.taldezo.iam.flow.shared.api.domain.model.session.UserSessionStatus;
import com.taldezo.iam.flow.shared.domain.model.session.FlowSessionImpl;
import com.taldezo.iam.flow.shared.domain.model.session.MultiFlowCapableUserSession;
import com.taldezo.iam.flow.shared.domain.service.FlowSessionUserSessionConnector;

import jakarta.inject.Inject;

import java.util.Set;

public final class TransactionApprovalFlowSessionUserSessionConnector implements FlowSessionUserSessionConnector {

    @Inject
    public TransactionApprovalFlowSessionUserSessionConnector() {
    }

    @Override
    public InternalFlowSession createFlowSessionFromUserSession(FlowConfigHash flowConfigHash, MultiFlowCapableUserSession userSession) {
        // For example, an ACTIVE session with no user id and no tags gets a new flow session with
        // an empty set. The same session with one tag, or with any status other than ACTIVE,
        // throws FlowNotAllowedException.
        if (userSession.userId().isPresent() || !userSession.getTags().isEmpty() || userSession.getStatus() != UserSessionStatus.ACTIVE) {
            throw new FlowNotAllowedException();
        }
        return new FlowSessionImpl(flowConfigHash, Set.of());
    }

    @Override
    public void finalizeFlowSessionToUserSession(InternalFlowSession flowSession, MultiFlowCapableUserSession userSession) {
        // nothing to do
    }
}
