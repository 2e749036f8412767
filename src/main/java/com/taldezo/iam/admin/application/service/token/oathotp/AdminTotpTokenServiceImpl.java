/*
 * Time-based admin token service. Every OathOtpTokenService method is forwarded unchanged to the
 * shared AdminOathOtpTokenServiceImpl, so permission masking, persistence and audit logging all
 * happen there. The only logic of its own is resetTimeOffset, which passes an update function to
 * updateChallenge.
 */
package com.taldezo.iam.admin.application.service.token.oathotp;

import com.taldezo.iam.admin.domain.model.token.oathotp.OathOtpActivationLetter;
import com.taldezo.iam.admin.domain.model.token.oathotp.OathOtpActivationLetterOrder;
import com.taldezo.iam.base.api.domain.model.exception.ViolationException;
import com.taldezo.iam.base.api.domain.model.user.UserId;
import com.taldezo.iam.common.domain.model.token.oathotp.OathOtpToken;
import com.taldezo.iam.core.misc.impl.tokenverifier.oathotp.OtpCredBeanData;

import jakarta.inject.Inject;

import lombok.Builder;

import java.util.Optional;
import java.util.function.UnaryOperator;

@Builder
public class AdminTotpTokenServiceImpl implements AdminTotpTokenService {

    /**
     * This is the only state the class holds; every operation depends on it.
     */
    private final AdminOathOtpTokenServiceImpl adminOathOtpTokenService;

    @Inject
    public AdminTotpTokenServiceImpl(AdminOathOtpTokenServiceImpl adminOathOtpTokenService) {
        this.adminOathOtpTokenService = adminOathOtpTokenService;
    }

    @Override
    public void resetTimeOffset(UserId userId) {
        // Sets the stored offset to zero and returns the same bean-data object. Loading and
        // storing that object are left to updateChallenge in the common service.
        UnaryOperator<OtpCredBeanData> update = credBeanData -> {
            credBeanData.setOffset(0L);
            return credBeanData;
        };

        // Unlike the activation letter methods, this path does not check hasToken first.
        adminOathOtpTokenService.updateChallenge(userId, update);
    }

    @Override
    public OathOtpTokenService.OathOtpTokenType getTokenType() {
        return adminOathOtpTokenService.getTokenType();
    }

    @Override
    public void unorderActivationLetter(UserId userId) {
        adminOathOtpTokenService.unorderActivationLetter(userId);
    }

    @Override
    public void orderActivationLetter(UserId userId) {
        adminOathOtpTokenService.orderActivationLetter(userId);
    }

    @Override
    public OathOtpActivationLetterOrder getActivationLetterOrder(UserId userId) {
        return adminOathOtpTokenService.getActivationLetterOrder(userId);
    }

    @Override
    public Optional<OathOtpActivationLetter> getActivationLetter(UserId userId) {
        return adminOathOtpTokenService.getActivationLetter(userId);
    }

    @Override
    public boolean isAvailableForAdministration(UserId userId) {
        return adminOathOtpTokenService.isAvailableForAdministration(userId);
    }

    @Override
    public boolean hasToken(UserId userId) {
        return adminOathOtpTokenService.hasToken(userId);
    }

    @Override
    public boolean deleteToken(UserId userId) {
        return adminOathOtpTokenService.deleteToken(userId);
    }

    @Override
    public Optional<OathOtpToken> retrieveToken(UserId userId) {
        return adminOathOtpTokenService.retrieveToken(userId);
    }

    @Override
    public OathOtpToken createToken(UserId userId) throws ViolationException {
        return adminOathOtpTokenService.createToken(userId);
    }
}
