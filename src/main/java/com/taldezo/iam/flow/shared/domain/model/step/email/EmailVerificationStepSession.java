/*
 * Keeps at most one OTP and a failed-attempt counter for email verification. mapify and demapify
 * convert that state to and from MapifiedValues under two fixed keys.
 */
package com.taldezo.iam.flow.shared.domain.model.step.email;

import static lombok.AccessLevel.PRIVATE;

import com.taldezo.iam.base.api.domain.model.exception.FailureException;
import com.taldezo.iam.base.api.domain.model.mapification.MapifiedValues;
import com.taldezo.iam.base.domain.model.mapification.MapifiedValuesBuilder;
import com.taldezo.iam.common.api.domain.model.otp.OneTimePassword;
import com.taldezo.iam.common.domain.model.otp.OtpMapifier;
import com.taldezo.iam.flow.api.domain.model.step.StepSession;

import lombok.AllArgsConstructor;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.NoArgsConstructor;

import java.util.Optional;

/**
 * Represents the intermediate state of the step {@link EmailVerificationStep} per user. It does not contain configured
 * settings.
 */
@Getter
@EqualsAndHashCode
@NoArgsConstructor
@AllArgsConstructor(access = PRIVATE)
public class EmailVerificationStepSession implements StepSession {

    private static final String OTP_KEY = "otp";
    private static final String FAILED_ATTEMPTS_KEY = "failedAttempts";

    /**
     * The default is empty, so the no-argument constructor creates a session with no OTP and zero
     * failures.
     */
    private Optional<OneTimePassword> otp = Optional.empty();
    private int failedAttempts;

    public void setOtp(OneTimePassword generatedOtp) {
        // A second call throws FailureException and keeps the first OTP, so callers check hasOtp
        // beforehand.
        if (otp.isPresent()) {
            throw new FailureException("OTP cannot be replaced");
        } else {
            otp = Optional.of(generatedOtp);
        }
    }

    public boolean hasOtp() {
        return otp.isPresent();
    }

    public void increaseFailedAttempts() {
        failedAttempts++;
    }

    public MapifiedValues mapify() {
        // An absent OTP is left out of the map, while the counter is always written; demapify
        // reads back the same keys.
        return MapifiedValuesBuilder.mapifiedValues()
                .putIfPresent(OTP_KEY, otp.map(OtpMapifier::mapifyOtp))
                .put(FAILED_ATTEMPTS_KEY, failedAttempts)
                .build();
    }

    public static EmailVerificationStepSession demapify(MapifiedValues emailVerificationStepSession) {
        // This builds the session through the private all-arguments constructor, in the order OTP
        // then failed attempts.
        return new EmailVerificationStepSession(emailVerificationStepSession.demapifyOptional(OTP_KEY,
                OtpMapifier::demapifyOtp), emailVerificationStepSession.get(FAILED_ATTEMPTS_KEY));
    }
}
