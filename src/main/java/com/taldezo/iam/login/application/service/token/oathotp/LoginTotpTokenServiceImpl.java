package com.taldezo.iam.login.application.service.token.oathotp;

import com.taldezo.iam.base.api.domain.model.exception.ViolationException;
import com.taldezo.iam.base.api.domain.model.user.UserId;
import com.taldezo.iam.common.domain.model.token.oathotp.OathOtpToken;

import jakarta.inject.Inject;

import lombok.Builder;
import lombok.RequiredArgsConstructor;

/**
 * TotpTokenService implementation delegating to an injected LoginOathOtpTokenService for generic functionality.
 */
@Builder
@RequiredArgsConstructor(onConstructor = @__(@Inject))
public class LoginTotpTokenServiceImpl implements LoginTotpTokenService {

    private final LoginOathOtpTokenServiceImpl loginOathOtpTokenService;

    /**
     * Delegates to common implementation.
     *
     * @param userId {@inheritDoc}
     * @return {@inheritDoc}
     * @throws ViolationException {@inheritDoc}
     */
    @Override
    public OathOtpToken createToken(UserId userId) throws ViolationException {
        // No TOTP-specific step is applied here; the result is whatever the delegate creates.
        return loginOathOtpTokenService.createToken(userId);
    }
}
