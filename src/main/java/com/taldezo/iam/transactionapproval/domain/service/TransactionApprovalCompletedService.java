/*
 * Runs when a transaction approval flow completes successfully. It writes a debug log naming the
 * principal's known identity, routed through UserIdentityLogs.orElseNotAvailable, and then
 * terminates the current user session. Both the session and the principal come from providers and
 * are fetched only when the completion handler runs.
 */
package com.taldezo.iam.transactionapproval.domain.service;

import com.taldezo.iam.common.domain.model.user.PrincipalInfo;
import com.taldezo.iam.common.domain.model.user.UserIdentityLogs;
import com.taldezo.iam.elog.api.ELogger;
import com.taldezo.iam.elog.api.ELoggerFactory;
import com.taldezo.iam.flow.domain.service.FlowCompletionService;
import com.taldezo.iam.flow.shared.api.domain.model.session.UserSession;

import jakarta.inject.Inject;
import jakarta.inject.Provider;

public final class TransactionApprovalCompletedService implements FlowCompletionService {

    private static final ELogger LOG = ELoggerFactory.getLogger(TransactionApprovalCompletedService.class);

    private final Provider<UserSession> userSession;
    private final Provider<PrincipalInfo> principalInfo;

    @Inject
    public TransactionApprovalCompletedService(Provider<UserSession> userSession, Provider<PrincipalInfo> principalInfo) {
        this.userSession = userSession;
        this.principalInfo = principalInfo;
    }

    @Override
    public void handleSuccessfulFlowCompletion() {
        // The identity is read before terminate is called, which keeps the log step ahead of
        // session teardown.
        LOG.debug("User '" + UserIdentityLogs.orElseNotAvailable(principalInfo.get().getKnownIdentity()) + "' successfully completed transaction approval.");
        userSession.get().terminate();
    }
}
