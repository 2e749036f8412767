package com.taldezo.iam.factor.domain.model.airlock2fa;

import com.taldezo.iam.factor.domain.service.airlock2fa.SessionBasedAuthenticationAnswer;

/**
 * Result of a mobile-only message approval authentication request. Holds either
 * an immediate or a deferred answer.
 */
public final class MobileOnlyMessageApprovalAnswer extends SessionBasedAuthenticationAnswer<MobileOnlyDeferredMessageApprovalAnswer> {

    /**
     * Constructs an immediate MobileOnlyMessageApprovalAnswer with the given
     * {@link ImmediateAuthenticationAnswer}.
     *
     * @param immediateAuthenticationAnswer the immediate authentication answer
     */
    public MobileOnlyMessageApprovalAnswer(final ImmediateAuthenticationAnswer immediateAuthenticationAnswer) {
        super(immediateAuthenticationAnswer);
    }

    /**
     * Constructs a deferred MobileOnlyMessageApprovalAnswer with the given
     * {@link MobileOnlyDeferredMessageApprovalAnswer}.
     *
     * @param deferredAnswer the deferred authentication answer
     */
    public MobileOnlyMessageApprovalAnswer(final MobileOnlyDeferredMessageApprovalAnswer deferredAnswer) {
        super(deferredAnswer);
    }
}
