/*
 * A no-op OtpHistoryService that stores nothing and never reports an OTP as already used, so
 * callers never detect a replay.
 */
package com.taldezo.iam.flow.shared.domain.service.otp;

import com.taldezo.iam.base.api.domain.model.user.UserId;
import com.taldezo.iam.common.api.domain.model.otp.UnverifiedOtp;

import jakarta.inject.Inject;

public final class NoOtpHistoryService implements OtpHistoryService {

    @Inject
    public NoOtpHistoryService() {
    }

    @Override
    public boolean otpAlreadyUsed(final UserId userId, final UnverifiedOtp unverifiedOtp) {
        // This is a constant false, so a caller always goes on to the real verification.
        return false;
    }

    @Override
    public void rememberUsedOtp(final UserId userId, final UnverifiedOtp unverifiedOtp) {
    }

}
