/*
 * Decides at logout whether the current user should be locked because the WAF session termination
 * reason reports client fingerprinting penalty points at or above a configured threshold, and if
 * so locks the user. isApplicable is the gate: it needs an existing principal, a configured
 * threshold and a reported point total. execute does not repeat those checks. It calls
 * asLockable().orElseThrow(), so it expects to run only after the gate passed. Every collaborator
 * is fetched through its Provider at call time, not at construction.
 */
package com.taldezo.iam.login.domain.model.fingerprinting;

import com.taldezo.iam.base.api.domain.model.user.UserId;
import com.taldezo.iam.common.domain.model.logoutaction.LogoutAction;
import com.taldezo.iam.common.domain.model.principal.UserPrincipal;
import com.taldezo.iam.common.domain.model.session.WafSessionTerminationReason;
import com.taldezo.iam.common.domain.model.user.Lockable;
import com.taldezo.iam.common.domain.service.request.AirlockEnvCookiesInformationService;
import com.taldezo.iam.common.domain.service.token.UserSessionTokenService;
import com.taldezo.iam.core.misc.authen.PredefinedLockReason;
import com.taldezo.iam.log.api.signing.SigningLogger;

import jakarta.inject.Inject;
import jakarta.inject.Provider;

import java.util.Optional;

public final class ClientFingerprintingLogoutAction implements LogoutAction {

    private final Provider<AirlockEnvCookiesInformationService> environmentCookieService;
    private final Provider<UserPrincipal> principal;
    private final Provider<Optional<ClientFingerprintingLockoutThreshold>> thresholdProvider;
    private final Provider<SigningLogger> signingLogger;
    private final Provider<UserSessionTokenService> userSessionTokenService;

    @Inject
    public ClientFingerprintingLogoutAction(
            Provider<AirlockEnvCookiesInformationService> environmentCookieService,
            Provider<UserPrincipal> principal,
            Provider<Optional<ClientFingerprintingLockoutThreshold>> thresholdProvider,
            Provider<SigningLogger> signingLogger,
            Provider<UserSessionTokenService> userSessionTokenService) {
        this.environmentCookieService = environmentCookieService;
        this.principal = principal;
        this.thresholdProvider = thresholdProvider;
        this.signingLogger = signingLogger;
        this.userSessionTokenService = userSessionTokenService;
    }

    @Override
    public boolean isApplicable() {
        // With no principal there is no user to lock, so neither the threshold nor the cookies are
        // read.
        if (!principal.get().exists()) {
            return false;
        }

        Optional<ClientFingerprintingLockoutThreshold> threshold = thresholdProvider.get();
        if (threshold.isPresent()) {
            // Yields false when no termination reason is present, when it is another kind of
            // reason, or when it carries no point total. The comparison is inclusive: with
            // threshold 10, a total of 10 gives true and 9 gives false.
            return environmentCookieService
                    .get()
                    .getWafSessionTerminationReason()
                    .filter(r -> r instanceof WafSessionTerminationReason.ClientFingerprinting)
                    .map(r -> (WafSessionTerminationReason.ClientFingerprinting) r)
                    .flatMap(WafSessionTerminationReason.ClientFingerprinting::totalPenaltyPoints)
                    .map(points -> points >= threshold.get().threshold())
                    .orElse(false);
        }
        // An absent threshold means this lockout is not configured, so the action never applies.
        return false;
    }

    @Override
    public void execute() {
        UserId userId = principal.get().getId();
        // Throws NoSuchElementException if the principal offers no lockable view.
        Lockable lockable = principal.get().asLockable().orElseThrow();
        // A lock that allows self unlock is overwritten with the fingerprinting reason. A lock
        // without self unlock is left untouched and only logged.
        if (lockable.isLocked()) {
            if (!lockable.isSelfUnlockSupported()) {
                signingLogger.get().log("Tried to lock user \"%s\" because of Client Fingerprinting, but user was already locked.".formatted(userId.getValue()));
                return;
            } else {
                signingLogger.get().log("User \"%s\" was already locked with a reason that allowed self unlock. Client Fingerprinting is thus set as the new lock reason and self unlock is disabled.".formatted(userId.getValue()));
            }
        } else {
            signingLogger.get().log("Client Fingerprinting Lockout Threshold reached: Locking user \"%s\"".formatted(userId.getValue()));
        }
        lockable.lock(PredefinedLockReason.WAF_SESSION_TERMINATION);
        // Reached after both a fresh lock and a relock, so the token service is told about every
        // lock this method sets.
        userSessionTokenService.get().handleUserLocked(userId);
    }
}
