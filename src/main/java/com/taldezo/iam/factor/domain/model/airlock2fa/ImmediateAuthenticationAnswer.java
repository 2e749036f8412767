/*
 * Models an authentication answer decided at once: an allow or deny result, optionally with a
 * known status and the device id. Because the constructor is private, the four static factories
 * are the only way to build the implementation, one for each mix of present and absent status and
 * device id. Each factory wraps its arguments in Optional itself, so neither accessor ever returns
 * null.
 */
package com.taldezo.iam.factor.domain.model.airlock2fa;

import com.taldezo.iam.airlock2fa.api.domain.model.Airlock2FADeviceId;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import lombok.Getter;
import lombok.Value;

import java.util.Optional;

public interface ImmediateAuthenticationAnswer {
    enum ImmediateAuthenticationResult {
        /**
         * getValue gives the lowercase string form, so ALLOW maps to "allow" and DENY to "deny".
         */
        ALLOW("allow"),
        DENY("deny");

        @SuppressFBWarnings("EI_EXPOSE_REP")
        ImmediateAuthenticationResult(final String value) {
            this.value = value;
        }

        @SuppressFBWarnings("EI_EXPOSE_REP")
        @Getter
        private final String value;
    }

    ImmediateAuthenticationResult getResult();

    Optional<AuthenticationStatus> getKnownStatus();

    Optional<Airlock2FADeviceId> getDeviceId();

    @Value
    class ImmediateAuthenticationAnswerImpl implements ImmediateAuthenticationAnswer {
        ImmediateAuthenticationResult result;
        Optional<AuthenticationStatus> knownStatus;
        Optional<Airlock2FADeviceId> deviceId;

        /**
         * Example: immediateAuthenticationAnswer(DENY) yields result DENY with both getKnownStatus
         * and getDeviceId empty.
         */
        public static ImmediateAuthenticationAnswerImpl immediateAuthenticationAnswer(final ImmediateAuthenticationResult result) {
            return new ImmediateAuthenticationAnswerImpl(result, Optional.empty(), Optional.empty());
        }

        public static ImmediateAuthenticationAnswerImpl immediateAuthenticationAnswer(final ImmediateAuthenticationResult result, final Airlock2FADeviceId deviceId) {
            // Optional.of throws NullPointerException when deviceId is null, so use the
            // one-argument factory when no device is known.
            return new ImmediateAuthenticationAnswerImpl(result, Optional.empty(), Optional.of(deviceId));
        }

        public static ImmediateAuthenticationAnswerImpl immediateAuthenticationAnswer(final ImmediateAuthenticationResult result, final AuthenticationStatus status) {
            return new ImmediateAuthenticationAnswerImpl(result, Optional.of(status), Optional.empty());
        }

        public static ImmediateAuthenticationAnswerImpl immediateAuthenticationAnswer(final ImmediateAuthenticationResult result, final AuthenticationStatus status, final Airlock2FADeviceId deviceId) {
            return new ImmediateAuthenticationAnswerImpl(result, Optional.of(status), Optional.of(deviceId));
        }

        /**
         * Private so that every instance comes from a factory, which builds the Optionals itself.
         */
        @SuppressFBWarnings("EI_EXPOSE_REP2")
        private ImmediateAuthenticationAnswerImpl(
                final ImmediateAuthenticationResult result, final Optional<AuthenticationStatus> knownStatus, final Optional<Airlock2FADeviceId> deviceId) {
            this.result = result;
            this.knownStatus = knownStatus;
            this.deviceId = deviceId;
        }
    }
}
