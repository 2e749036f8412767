/*
 * Reacts to second-factor authentication statuses. Only FRAUD leads to any action, and only when
 * the settings enable locking on fraud. In that case it locks the current principal, hands the
 * lock to the session token service, writes signing and helpdesk entries, and publishes a
 * user-locked event, in that order. A user who is already locked is only noted at info level, so
 * no second lock, log entries or event are produced.
 */
package com.taldezo.iam.factor.domain.service.airlock2fa;

import com.taldezo.iam.base.api.domain.model.user.UserId;
import com.taldezo.iam.common.domain.model.event.UserEventFactory;
import com.taldezo.iam.common.domain.model.principal.UserPrincipal;
import com.taldezo.iam.common.domain.service.token.UserSessionTokenService;
import com.taldezo.iam.core.misc.authen.PredefinedLockReason;
import com.taldezo.iam.elog.api.ELogger;
import com.taldezo.iam.elog.api.ELoggerFactory;
import com.taldezo.iam.factor.domain.model.airlock2fa.AuthenticationStatus;
import com.taldezo.iam.factor.domain.model.airlock2fa.AuthenticationStatusSettings;
import com.taldezo.iam.log.api.helpdesk.HelpdeskLogger;
import com.taldezo.iam.log.api.signing.SigningLogger;

import jakarta.inject.Inject;
import jakarta.inject.Provider;

import lombok.AllArgsConstructor;
import lombok.Builder;

/**
 * The Lombok builder and the injected all-args constructor both fill the same final fields. The
 * principal, event factory and token service are read through providers at call time.
 */
@Builder
@AllArgsConstructor(onConstructor_ = @Inject)
public class AuthenticationStatusService {

    private static final ELogger LOG = ELoggerFactory.getLogger(AuthenticationStatusService.class);

    private final AuthenticationStatusSettings settings;
    private final Provider<UserPrincipal> principal;
    private final SigningLogger signingLogger;
    private final HelpdeskLogger helpdeskLogger;
    private final Provider<UserEventFactory> eventFactory;
    private final Provider<UserSessionTokenService> userSessionTokenService;

    /**
     * Every status other than FRAUD is ignored.
     */
    public void handleStatus(AuthenticationStatus status) {
        if (status == AuthenticationStatus.FRAUD) {
            lockUserOnFraud();
        }
    }

    private void lockUserOnFraud() {
        if (settings.lockUserOnFraud()) {
            UserId userId = principal.get().getId();
            // orElseThrow fails with NoSuchElementException when the principal cannot be locked,
            // before any state changes.
            final var lockable = principal.get().asLockable().orElseThrow();
            // Returning early keeps a repeated fraud report from re-locking the user or producing
            // duplicate audit entries and events.
            if (lockable.isLocked()) {
                LOG.info(String.format("Tried to lock user \"%s\" because of Airlock 2FA fraud report, but user was already locked.", userId.getValue()));
                return;
            }
            // The lock uses FRAUD_REPORTED_BY_USER, and the same constant supplies both the logged
            // resource key and the event's reason.
            lockable.lock(PredefinedLockReason.FRAUD_REPORTED_BY_USER);

            userSessionTokenService.get().handleUserLocked(userId);

            String fraudResourceKey = PredefinedLockReason.FRAUD_REPORTED_BY_USER
                    .getResourceKey();
            signingLogger.log(
                    "User \"%s\" rejected the Airlock 2FA authentication/approval attempt and reported fraud - user is locked with reason \"%s\".",
                    userId.getValue(),
                    fraudResourceKey);

            helpdeskLogger.log(userId,
                    "Rejected the Airlock 2FA authentication/approval attempt and reported fraud - user is locked with reason \"%s\".",
                    fraudResourceKey);

            // Published last, so an exception in any earlier step means no event is sent even
            // though the lock may already be set.
            eventFactory.get().publishUserLockedEvent(userId, PredefinedLockReason.FRAUD_REPORTED_BY_USER);
        }
    }
}
