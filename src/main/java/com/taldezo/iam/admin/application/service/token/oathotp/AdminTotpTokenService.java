/*
 * Adds resetting a user's stored time offset to the OATH OTP operations.
 */
package com.taldezo.iam.admin.application.service.token.oathotp;

import com.taldezo.iam.base.api.domain.model.user.UserId;

public interface AdminTotpTokenService extends OathOtpTokenService {
    void resetTimeOffset(UserId userId);
}
