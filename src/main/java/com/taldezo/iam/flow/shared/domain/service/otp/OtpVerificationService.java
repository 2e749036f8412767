/*
 * Contract for checking whether the current user has a token and for verifying one OTP, with four
 * possible outcomes.
 */
package com.taldezo.iam.flow.shared.domain.service.otp;

import com.taldezo.iam.common.api.domain.model.otp.UnverifiedOtp;

public interface OtpVerificationService {

    enum OtpVerificationResult {
        OTP_ACCEPTED,
        OTP_REJECTED,
        NEXT_OTP_REQUIRED,
        TOKEN_INACTIVE
    }

    boolean hasToken();

    OtpVerificationResult verifyOtp(UnverifiedOtp unverifiedOtp);

}
