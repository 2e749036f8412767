/*
 * Decides whether a response must be delayed. Any status outside the 2xx family requires a delay
 * unless the last result of the session's current flow carries a captcha-check failure or a
 * concurrent-access error.
 */
package com.taldezo.iam.flow.shared.infrastructure.service;

import com.taldezo.iam.authentication.api.domain.model.step.IdentityProvidingFlowStep;
import com.taldezo.iam.common.infrastructure.delay.ResponseDelayCondition;
import com.taldezo.iam.flow.domain.model.session.InternalFlowSession;
import com.taldezo.iam.flow.shared.api.domain.model.session.UserSession;
import com.taldezo.iam.flow.shared.domain.model.captcha.CaptchaStepError;
import com.taldezo.iam.flow.shared.domain.model.session.MultiFlowCapableUserSession;

import jakarta.inject.Inject;
import jakarta.inject.Provider;
import jakarta.ws.rs.container.ContainerResponseContext;
import jakarta.ws.rs.core.Response;

import java.util.Optional;

public final class FailureResponseDelayCondition implements ResponseDelayCondition {

    private final Provider<Optional<UserSession>> userSession;

    @Inject
    public FailureResponseDelayCondition(Provider<Optional<UserSession>> userSession) {
        this.userSession = userSession;
    }

    @Override
    public boolean responseDelayRequired(ContainerResponseContext response) {
        // For example, 401 falls in CLIENT_ERROR and 302 in REDIRECTION, so both are delayed
        // unless the error is excluded; every 2xx is never delayed.
        return Response.Status.Family.familyOf(response.getStatus()) != Response.Status.Family.SUCCESSFUL
            && !isExcludedError();
    }

    private boolean isExcludedError() {
        // With no session, a session that is not a MultiFlowCapableUserSession, no current flow
        // session or no last result, this returns false, so the failure response is still delayed.
        return userSession.get()
            .filter(MultiFlowCapableUserSession.class::isInstance)
            .map(MultiFlowCapableUserSession.class::cast)
            .flatMap(MultiFlowCapableUserSession::getCurrentFlowSession)
            .flatMap(InternalFlowSession::lastResult)
            .filter(res -> res.hasError(CaptchaStepError.CAPTCHA_CHECK_FAILED)
                || res.hasError(IdentityProvidingFlowStep.IdentityProvidingStepErrors.CONCURRENT_ACCESS))
            .isPresent();
    }
}
