/*
 * Carries a client-side FIDO failure reason and a message; the canonical constructor passes the
 * message through LogUtil.logSafeString, so the record always holds the log-safe form.
 */
package com.taldezo.iam.factor.domain.model.fido;

import com.taldezo.iam.base.misc.log.LogUtil;

public record FidoClientFailure(FidoClientFailureReason reason, String message) {

    public FidoClientFailure(FidoClientFailureReason reason, String message) {
        this.reason = reason;
        this.message = LogUtil.logSafeString(message);
    }

    public enum FidoClientFailureReason {
        ABORTED,
        NOT_ALLOWED,
        NOT_SUPPORTED,
        NO_WEB_AUTHN,
        UNKNOWN,
        ;
    }

}
