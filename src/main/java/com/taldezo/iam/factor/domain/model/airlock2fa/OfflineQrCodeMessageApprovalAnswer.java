/*
 * Wraps either an immediate answer or an offline QR code deferred answer; each constructor hands
 * its argument to the session-based superclass, typed on the offline deferred variant.
 */
package com.taldezo.iam.factor.domain.model.airlock2fa;

import com.taldezo.iam.factor.domain.service.airlock2fa.SessionBasedAuthenticationAnswer;

public final class OfflineQrCodeMessageApprovalAnswer extends SessionBasedAuthenticationAnswer<OfflineQrCodeDeferredMessageApprovalAnswer> {

    public OfflineQrCodeMessageApprovalAnswer(ImmediateAuthenticationAnswer immediate) {
        super(immediate);
    }

    public OfflineQrCodeMessageApprovalAnswer(OfflineQrCodeDeferredMessageApprovalAnswer deferred) {
        super(deferred);
    }

}
