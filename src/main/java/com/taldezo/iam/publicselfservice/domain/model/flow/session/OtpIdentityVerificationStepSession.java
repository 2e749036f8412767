/*
 * Tracks one OTP identity-verification attempt: the OTP once generated, how many checks have
 * failed, and the failure limit. The OTP may be set only once. increaseFailedAttempts counts
 * failures, and isRetryPossible and getRemainingAttempts compare that count with the limit. mapify
 * and demapify convert the state to and from MapifiedValues and leave out the OTP key when no OTP
 * exists.
 */
package com.taldezo.iam.publicselfservice.domain.model.flow.session;

import com.taldezo.iam.base.api.domain.model.exception.FailureException;
import com.taldezo.iam.base.api.domain.model.mapification.MapifiedValues;
import com.taldezo.iam.base.domain.model.mapification.MapifiedValuesBuilder;
import com.taldezo.iam.common.api.domain.model.otp.OneTimePassword;
import com.taldezo.iam.common.domain.model.otp.OtpMapifier;
import com.taldezo.iam.flow.api.domain.model.step.StepSession;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.EqualsAndHashCode;
import lombok.Getter;

import java.util.Optional;

@EqualsAndHashCode
@AllArgsConstructor(access = AccessLevel.PRIVATE)
public class OtpIdentityVerificationStepSession implements StepSession {

    private static final String OTP_KEY = "otp";
    private static final String FAILED_ATTEMPTS_KEY = "failedAttempts";
    private static final String MAX_FAILED_ATTEMPTS_KEY = "maxFailedAttempts";

    /**
     * Empty until setOtp is called. There is no way to clear it once it is set.
     */
    @Getter
    private Optional<OneTimePassword> otp;
    private int failedAttempts;
    private final int maxFailedAttempts;

    /**
     * Starts with no OTP and zero failures. The private all-args constructor is used only by
     * demapify.
     */
    public OtpIdentityVerificationStepSession(int maxFailedAttempts) {
        this.otp = Optional.empty();
        this.failedAttempts = 0;
        this.maxFailedAttempts = maxFailedAttempts;
    }

    public boolean hasOtp() {
        return this.otp.isPresent();
    }

    /**
     * Throws FailureException when an OTP is already stored, so the first generated OTP is kept.
     * Optional.of throws NullPointerException for a null argument.
     */
    public void setOtp(OneTimePassword generatedOtp) {
        if (this.otp.isPresent()) {
            throw new FailureException("OTP cannot be replaced");
        }
        this.otp = Optional.of(generatedOtp);
    }

    public void increaseFailedAttempts() {
        this.failedAttempts++;
    }

    /**
     * The limit counts failures that may still be followed by another try. With max 3, retry is
     * possible after 3 failures but not after 4.
     */
    public boolean isRetryPossible() {
        return failedAttempts <= maxFailedAttempts;
    }

    /**
     * The result matches isRetryPossible. With max 3, one failure leaves 3, four failures leave 0,
     * and more failures give negative numbers.
     */
    public int getRemainingAttempts() {
        return maxFailedAttempts - failedAttempts + 1;
    }

    /**
     * putIfPresent writes no otp key for an empty Optional. demapifyOptional turns that absence
     * back into Optional.empty.
     */
    public MapifiedValues mapify() {
        return MapifiedValuesBuilder.mapifiedValues()
                .putIfPresent(OTP_KEY, otp.map(OtpMapifier::mapifyOtp))
                .put(FAILED_ATTEMPTS_KEY, failedAttempts)
                .put(MAX_FAILED_ATTEMPTS_KEY, maxFailedAttempts)
                .build();
    }

    public static OtpIdentityVerificationStepSession demapify(MapifiedValues values) {
        return new OtpIdentityVerificationStepSession(
                values.demapifyOptional(OTP_KEY, OtpMapifier::demapifyOtp),
                values.get(FAILED_ATTEMPTS_KEY),
                values.get(MAX_FAILED_ATTEMPTS_KEY));
    }
}
