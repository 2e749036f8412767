/*
 * Adds advancing a user's event counter to the OATH OTP operations.
 */
package com.taldezo.iam.admin.application.service.token.oathotp;

import com.taldezo.iam.base.api.domain.model.user.UserId;

public interface HotpTokenService extends OathOtpTokenService {
    void incrementCounter(UserId userId, long incrementBy);
}
