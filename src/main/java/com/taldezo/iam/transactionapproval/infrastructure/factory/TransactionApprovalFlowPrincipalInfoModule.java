/*
 * Exposes a PrincipalInfo that falls back step by step to the most specific identity available for
 * the request.
 */
package com.taldezo.iam.transactionapproval.infrastructure.factory;

import com.taldezo.iam.common.domain.model.user.PrincipalInfo;
import com.taldezo.iam.common.domain.model.user.PrincipalInfoImpl;
import com.taldezo.iam.flow.domain.model.session.FlowSessionManager;
import com.taldezo.iam.flow.shared.api.domain.model.session.UserSession;
import com.taldezo.iam.flow.shared.domain.model.user.TentativeFlowUserId;
import com.taldezo.iam.flow.shared.infrastructure.factor.PrincipalInfoFactory;
import com.google.inject.Exposed;
import com.google.inject.PrivateModule;
import com.google.inject.Provides;

import java.util.Optional;

public final class TransactionApprovalFlowPrincipalInfoModule extends PrivateModule {

    @Exposed
    @Provides
    PrincipalInfo providePrincipalInfo(Optional<UserSession> userSession,
                                       FlowSessionManager flowManager, TentativeFlowUserId tentativeUserId) {
        // Tried in this order: a session with a userId gives an authenticated identity, and a
        // session without one asks PrincipalInfoFactory for a tentative identity. If there is no
        // session, or that lookup is empty, TentativeFlowUserId is tried. If all of these fail,
        // the identity is unknown.
        return userSession.flatMap(session -> session.userId().map(PrincipalInfoImpl::forAuthenticatedIdentity)
                        .or(() -> PrincipalInfoFactory.createInfoForTentativeId(flowManager)))
                .or(() -> tentativeUserId.getUserIdentity().map(PrincipalInfoImpl::forTentativeIdentity))
                .orElseGet(PrincipalInfoImpl::forUnknownIdentity);
    }

    @Override
    protected void configure() {
    }
}
