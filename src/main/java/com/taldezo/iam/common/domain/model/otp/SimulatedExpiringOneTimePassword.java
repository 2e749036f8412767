package com.taldezo.iam.common.domain.model.otp;

import com.taldezo.iam.base.api.domain.model.exception.FailureException;
import com.taldezo.iam.base.misc.time.TimeProvider;
import com.taldezo.iam.common.api.domain.model.otp.OneTimePassword;
import com.taldezo.iam.common.api.domain.model.otp.Otp;
import com.taldezo.iam.common.api.domain.model.otp.OtpEqualityStrategy;
import com.taldezo.iam.common.api.domain.model.otp.UnverifiedOtp;
import com.google.common.annotations.VisibleForTesting;

import lombok.AllArgsConstructor;
import lombok.Getter;

import java.time.Duration;

/**
 * A special one-time password that never verifies successfully, but reports expiry like a regular expiring one.
 */
@Getter
@AllArgsConstructor
public final class SimulatedExpiringOneTimePassword implements OneTimePassword {

    /**
     * Fixed value. verify turns SUCCESS into WRONG_VALUE, so even input equal to this never
     * succeeds.
     */
    @VisibleForTesting
    static final Otp SIMULATED_OTP = Otp.otp("simulated");


    private final OneTimePassword invalidOneTimePassword;


    /**
     * Wraps a real expiring code, so the deadline behaves exactly like one created with the same
     * validity.
     */
    SimulatedExpiringOneTimePassword(Duration validity, TimeProvider timeProvider) {
        invalidOneTimePassword = new ExpiringOneTimePassword(SIMULATED_OTP, validity, timeProvider);
    }


    @Override
    public OneTimeCodeVerificationResult verify(final UnverifiedOtp otherValue, OtpEqualityStrategy strategy) {
        // A switch expression over the enum must be exhaustive, so adding a result constant forces
        // a decision here.
        return switch (invalidOneTimePassword.verify(otherValue, strategy)) {
            case EXPIRED -> OneTimeCodeVerificationResult.EXPIRED;
            case SUCCESS, WRONG_VALUE -> OneTimeCodeVerificationResult.WRONG_VALUE;
        };
    }
    
    @Override
    public SimulatedExpiringOneTimePassword renewValidity() {
        // Restarts the wrapped code's validity. The renewed code still never verifies
        // successfully.
        return new SimulatedExpiringOneTimePassword(this.invalidOneTimePassword.renewValidity());
    }
    
    /**
     * A simulated expiring one-time code does not contain any value which it would check against.
     *
     * @return nothing
     * @throws FailureException - always, as this method should not be used for simulated OTPs
     */
    public Otp value() {
        throw new FailureException("A simulated expiring one-time code does not have any value!");
    }
}
