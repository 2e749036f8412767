/*
 * Contract for recording the one-time passwords a user has used and asking whether a given one was
 * used before.
 */
package com.taldezo.iam.flow.shared.domain.service.otp;

import com.taldezo.iam.base.api.domain.model.user.UserId;
import com.taldezo.iam.common.api.domain.model.otp.UnverifiedOtp;

public interface OtpHistoryService {

    boolean otpAlreadyUsed(final UserId userId, final UnverifiedOtp unverifiedOtp);

    void rememberUsedOtp(final UserId userId, final UnverifiedOtp unverifiedOtp);

}
