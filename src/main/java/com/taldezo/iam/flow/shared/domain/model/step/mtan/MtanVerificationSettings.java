/*
 * Immutable mTAN limits and display options, built via a Lombok builder; the step session copies
 * the wrong-check limit, resend limit and IAK flag from it.
 */
package com.taldezo.iam.flow.shared.domain.model.step.mtan;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.experimental.FieldDefaults;

import static lombok.AccessLevel.PRIVATE;

/**
 * Configuration for validation and generation of mTANs.
 */
@Builder
@Getter
@AllArgsConstructor
@FieldDefaults(level = PRIVATE, makeFinal = true)
public class MtanVerificationSettings {
    /**
     * The session keeps allowing OTP attempts while failures are at most this value, so 2 still
     * allows attempts after two failures.
     */
    int maxWrongOtpChecks;
    int maxOtpResends;
    boolean resendSameOtp;
    boolean isIakRequired;
    int visiblePhoneNumberDigits;
    boolean otpCaseSensitive;
}
