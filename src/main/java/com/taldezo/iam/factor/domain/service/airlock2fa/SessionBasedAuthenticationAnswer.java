/*
 * Holds the outcome of a session-based authentication step as exactly one of two kinds: an
 * immediate answer or a deferred one of type D. Each constructor fills one side and leaves the
 * other empty, so callers branch on which Optional is present. The nested final subclasses fix D
 * to the deferred type of one mode (one-touch, online QR code, mobile-only, offline QR code). That
 * way deferred() returns the concrete type without casts.
 */
package com.taldezo.iam.factor.domain.service.airlock2fa;

import com.taldezo.iam.factor.domain.model.airlock2fa.DeferredAuthenticationAnswer;
import com.taldezo.iam.factor.domain.model.airlock2fa.ImmediateAuthenticationAnswer;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.util.Optional;

/**
 * Instances are immutable once built, because both fields are final and hold Optionals.
 */
public class SessionBasedAuthenticationAnswer<D extends DeferredAuthenticationAnswer> {

    /**
     * Invariant: exactly one of immediate and deferred is present. No constructor sets both or
     * neither.
     */
    private final Optional<ImmediateAuthenticationAnswer> immediate;
    private final Optional<D> deferred;

    /**
     * Optional.of throws NullPointerException on null, so a null answer is rejected here instead
     * of producing an object with both sides empty.
     */
    public SessionBasedAuthenticationAnswer(ImmediateAuthenticationAnswer immediate) {
        this.immediate = Optional.of(immediate);
        this.deferred = Optional.empty();
    }

    public SessionBasedAuthenticationAnswer(D deferred) {
        this.immediate = Optional.empty();
        this.deferred = Optional.of(deferred);
    }

    /**
     * The stored Optional is returned directly. This exposes no mutable state, because Optional
     * instances are immutable.
     */
    @SuppressFBWarnings(justification = "generated code")
    public Optional<ImmediateAuthenticationAnswer> immediate() {
        return immediate;
    }

    @SuppressFBWarnings(justification = "generated code")
    public Optional<D> deferred() {
        return deferred;
    }

    /**
     * Passing a null literal to these constructors would not compile, because both overloads would
     * match. Callers must pass a typed reference.
     */
    public static final class OneTouchAuthenticationAnswer extends
            SessionBasedAuthenticationAnswer<DeferredAuthenticationAnswer.OneTouchDeferredAuthenticationAnswer> {

        public OneTouchAuthenticationAnswer(ImmediateAuthenticationAnswer immediateAnswer) {
            super(immediateAnswer);
        }

        public OneTouchAuthenticationAnswer(DeferredAuthenticationAnswer.OneTouchDeferredAuthenticationAnswer deferredAnswer) {
            super(deferredAnswer);
        }
    }

    public static final class OnlineQrCodeAuthenticationAnswer extends
            SessionBasedAuthenticationAnswer<DeferredAuthenticationAnswer.OnlineQrCodeDeferredAuthenticationAnswer> {

        public OnlineQrCodeAuthenticationAnswer(ImmediateAuthenticationAnswer immediateAnswer) {
            super(immediateAnswer);
        }

        public OnlineQrCodeAuthenticationAnswer(DeferredAuthenticationAnswer.OnlineQrCodeDeferredAuthenticationAnswer deferredAnswer) {
            super(deferredAnswer);
        }
    }

    public static final class MobileOnlyAuthenticationAnswer extends
            SessionBasedAuthenticationAnswer<DeferredAuthenticationAnswer.MobileOnlyDeferredAuthenticationAnswer> {

        public MobileOnlyAuthenticationAnswer(ImmediateAuthenticationAnswer immediateAnswer) {
            super(immediateAnswer);
        }

        public MobileOnlyAuthenticationAnswer(DeferredAuthenticationAnswer.MobileOnlyDeferredAuthenticationAnswer deferredAnswer) {
            super(deferredAnswer);
        }
    }

    public static final class OfflineQrCodeAuthenticationAnswer extends
            SessionBasedAuthenticationAnswer<DeferredAuthenticationAnswer.OfflineQrCodeDeferredAuthenticationAnswer> {

        public OfflineQrCodeAuthenticationAnswer(ImmediateAuthenticationAnswer immediateAnswer) {
            super(immediateAnswer);
        }

        public OfflineQrCodeAuthenticationAnswer(DeferredAuthenticationAnswer.OfflineQrCodeDeferredAuthenticationAnswer deferredAnswer) {
            super(deferredAnswer);
        }
    }
}
