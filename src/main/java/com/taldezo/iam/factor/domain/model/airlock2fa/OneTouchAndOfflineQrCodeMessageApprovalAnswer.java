/*
 * Wraps either an immediate answer or the combined one-touch and offline QR code deferred answer;
 * both constructors only pass their argument on to the session-based superclass.
 */
package com.taldezo.iam.factor.domain.model.airlock2fa;

import com.taldezo.iam.factor.domain.service.airlock2fa.SessionBasedAuthenticationAnswer;

public final class OneTouchAndOfflineQrCodeMessageApprovalAnswer extends SessionBasedAuthenticationAnswer<OneTouchAndOfflineQrCodeDeferredMessageApprovalAnswer> {

    public OneTouchAndOfflineQrCodeMessageApprovalAnswer(ImmediateAuthenticationAnswer immediate) {
        super(immediate);
    }

    public OneTouchAndOfflineQrCodeMessageApprovalAnswer(OneTouchAndOfflineQrCodeDeferredMessageApprovalAnswer deferred) {
        super(deferred);
    }

}
