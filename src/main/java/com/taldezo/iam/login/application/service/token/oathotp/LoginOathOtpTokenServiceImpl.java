package com.taldezo.iam.login.application.service.token.oathotp;

import com.taldezo.iam.base.api.domain.model.exception.ViolationException;
import com.taldezo.iam.base.api.domain.model.user.UserId;
import com.taldezo.iam.common.application.service.token.oathotp.CommonOathOtpTokenServiceImpl;
import com.taldezo.iam.common.domain.model.token.oathotp.OathOtpToken;

import jakarta.inject.Inject;

import lombok.RequiredArgsConstructor;

/**
 * Login specific OATH OTP token service. Delegates to an injected CommonOathOtpTokenServiceImpl for generic
 * functionality.
 */
@RequiredArgsConstructor(onConstructor = @__(@Inject))
public class LoginOathOtpTokenServiceImpl {

    private final CommonOathOtpTokenServiceImpl commonOathOtpTokenService;

    /**
     * Delegates to common implementation.
     */
    public OathOtpToken createToken(UserId userId) throws ViolationException {
        // Adds no login-specific step, so the created token and any ViolationException come from
        // the common service.
        return commonOathOtpTokenService.createToken(userId);
    }
}
