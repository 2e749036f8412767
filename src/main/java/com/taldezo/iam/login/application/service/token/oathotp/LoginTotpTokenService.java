package com.taldezo.iam.login.application.service.token.oathotp;

import com.taldezo.iam.base.api.domain.model.exception.ViolationException;
import com.taldezo.iam.base.api.domain.model.user.UserId;
import com.taldezo.iam.common.domain.model.token.oathotp.OathOtpToken;

/**
 * Interface describing the TOTP token management function.
 */
public interface LoginTotpTokenService {

    /**
     * @param userId the user for whom to generate the token
     * @return the generated token
     */
    OathOtpToken createToken(UserId userId) throws ViolationException;
}
