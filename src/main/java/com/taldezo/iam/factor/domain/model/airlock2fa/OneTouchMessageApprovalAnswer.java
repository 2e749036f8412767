/*
 * Wraps either an immediate answer or a one-touch deferred answer, passing each to the
 * session-based superclass, whose type parameter fixes which deferred type it holds.
 */
package com.taldezo.iam.factor.domain.model.airlock2fa;

import com.taldezo.iam.factor.domain.service.airlock2fa.SessionBasedAuthenticationAnswer;

public final class OneTouchMessageApprovalAnswer extends SessionBasedAuthenticationAnswer<OneTouchDeferredMessageApprovalAnswer> {

    public OneTouchMessageApprovalAnswer(ImmediateAuthenticationAnswer immediate) {
        super(immediate);
    }

    public OneTouchMessageApprovalAnswer(OneTouchDeferredMessageApprovalAnswer deferred) {
        super(deferred);
    }

}
