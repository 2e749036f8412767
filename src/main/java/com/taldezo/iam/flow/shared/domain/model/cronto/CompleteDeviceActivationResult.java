package com.taldezo.iam.flow.shared.domain.model.cronto;

import com.taldezo.iam.base.api.domain.model.exception.FailureException;
import com.taldezo.iam.core.misc.impl.token.cronto.CrontoDeviceToken;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.ToString;

import java.util.Optional;

/**
 * Outcome of the Cronto application registration ({@link CrontoActivationStep}). In case {@link #isSuccessful()} is
 * {@code true} the result contains the token of the registered device (Cronto app instance). In case the result is not successful,
 * a {@link FailureReason} is set.
 */
@Getter
@ToString(doNotUseGetters = true)
@EqualsAndHashCode(doNotUseGetters = true)
public final class CompleteDeviceActivationResult {

    /**
     * Exactly one of the two Optionals is present. The private constructor is reached only through
     * of() and failure(), which keep this rule.
     */
    private final Optional<CrontoDeviceToken> deviceToken;
    private final Optional<FailureReason> failureReason;

    /**
     * Success is defined only by a present device token.
     */
    public boolean isSuccessful() {
        return deviceToken.isPresent();
    }

    /**
     * Call this only after isSuccessful() returned true; otherwise it throws FailureException.
     */
    public CrontoDeviceToken getDeviceToken() {
        return deviceToken.orElseThrow(() -> new FailureException("Cannot get device token from unsuccessful result"));
    }

    /**
     * Valid only for failed results; a successful result throws here.
     */
    public FailureReason getFailureReason() {
        return failureReason.orElseThrow(() -> new FailureException("Cannot get failure reason from successful result"));
    }

    @SuppressFBWarnings(justification = "generated code")
    private CompleteDeviceActivationResult(Optional<CrontoDeviceToken> deviceToken, Optional<FailureReason> failureReason) {
        this.deviceToken = deviceToken;
        this.failureReason = failureReason;
    }

    public enum FailureReason {
        /**
         * The Cronto challenge that was solved in the activation step was not correct.
         */
        CRONTO_OTP_WRONG,
        CRONTO_DEVICE_ALREADY_EXISTS,
        INVALID_CRONTO_LABEL
    }

    /**
     * Creates a successful result with the given device token.
     *
     * @param device the registered device of the Cronto application registered in the provided step
     * @return the result
     */
    public static CompleteDeviceActivationResult of(CrontoDeviceToken device) {
        // Optional.of rejects null, so a successful result always holds a device token.
        return new CompleteDeviceActivationResult(Optional.of(device), Optional.empty());
    }

    /**
     * Creates a failed result with the given failure reason.
     *
     * @param reason the reason of the registration failure
     * @return the result
     */
    public static CompleteDeviceActivationResult failure(FailureReason reason) {
        return new CompleteDeviceActivationResult(Optional.empty(), Optional.of(reason));
    }
}
