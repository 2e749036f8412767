/*
 * Event-based admin token service. Every OathOtpTokenService method is forwarded to the shared
 * AdminOathOtpTokenServiceImpl, where masking, persistence and audit logging take place. Its own
 * logic is incrementCounter, which checks the amount and then passes an update function to
 * updateChallenge so the stored counter moves forward.
 */
package com.taldezo.iam.admin.application.service.token.oathotp;

import com.taldezo.iam.admin.domain.model.token.oathotp.OathOtpActivationLetter;
import com.taldezo.iam.admin.domain.model.token.oathotp.OathOtpActivationLetterOrder;
import com.taldezo.iam.base.api.domain.model.exception.FailureException;
import com.taldezo.iam.base.api.domain.model.exception.ViolationException;
import com.taldezo.iam.base.api.domain.model.user.UserId;
import com.taldezo.iam.common.domain.model.token.oathotp.OathOtpToken;
import com.taldezo.iam.core.misc.impl.tokenverifier.oathotp.OtpCredBeanData;

import jakarta.inject.Inject;

import lombok.Builder;

import java.util.Optional;
import java.util.function.UnaryOperator;

@Builder
public class HotpTokenServiceImpl implements HotpTokenService {

    /**
     * This is the only state the class holds; all behaviour beyond incrementCounter lives in the
     * delegate.
     */
    private final AdminOathOtpTokenServiceImpl adminOathOtpTokenService;

    @Inject
    public HotpTokenServiceImpl(AdminOathOtpTokenServiceImpl adminOathOtpTokenService) {
        this.adminOathOtpTokenService = adminOathOtpTokenService;
    }

    @Override
    public void incrementCounter(UserId userId, long incrementBy) {
        // Zero and negative amounts are rejected before any credential is loaded, so the stored
        // counter can only move forward; for example, incrementBy 0 throws a FailureException.
        if (incrementBy <= 0) {
            throw new FailureException("Increment event counter amount must be greater than zero.");
        }

        // Adds to the counter already stored: a counter of 10 with incrementBy 5 becomes 15. The
        // same bean-data object is changed and returned.
        UnaryOperator<OtpCredBeanData> update = credBeanData -> {
            credBeanData.setCounter(credBeanData.getCounter() + incrementBy);
            return credBeanData;
        };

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
