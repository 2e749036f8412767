/*
 * Wraps either an immediate answer or an online QR code deferred answer; each constructor forwards
 * its argument unchanged to the session-based superclass, typed on the online deferred variant.
 */
package com.taldezo.iam.factor.domain.model.airlock2fa;

import com.taldezo.iam.factor.domain.service.airlock2fa.SessionBasedAuthenticationAnswer;

public final class OnlineQrCodeMessageApprovalAnswer extends SessionBasedAuthenticationAnswer<OnlineQrCodeDeferredMessageApprovalAnswer> {

    public OnlineQrCodeMessageApprovalAnswer(ImmediateAuthenticationAnswer immediateAuthenticationAnswer) {
        super(immediateAuthenticationAnswer);
    }

    public OnlineQrCodeMessageApprovalAnswer(OnlineQrCodeDeferredMessageApprovalAnswer deferredAnswer) {
        super(deferredAnswer);
    }

}
