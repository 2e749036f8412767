/*
 * Creates Airlock 2FA accounts for users and reports whether a user already has one. createAccount
 * refuses users already in the repository and starts an enrollment for a new remote user with
 * fixed activation settings. It then stores the pair of user ID and returned account ID. Finally
 * it writes a signing log entry and, when a helpdesk logger was injected, a helpdesk entry.
 * hasAccount relies only on the same repository lookup.
 */
package com.taldezo.iam.factor.infrastructure.rest.airlock2fa.futurae;

import com.taldezo.iam.airlock2fa.api.domain.model.Airlock2FAAccountId;
import com.taldezo.iam.base.api.domain.model.exception.EntityNotUniqueException;
import com.taldezo.iam.base.api.domain.model.user.UserId;
import com.taldezo.iam.factor.domain.model.airlock2fa.Airlock2FAAccountDisplayName;
import com.taldezo.iam.factor.domain.model.airlock2fa.Airlock2FAUser;
import com.taldezo.iam.factor.domain.model.airlock2fa.activation.Airlock2FAActivationSettings;
import com.taldezo.iam.factor.domain.service.airlock2fa.Airlock2FAAdminApiUserAccountService;
import com.taldezo.iam.factor.domain.service.airlock2fa.enrollment.Airlock2FAAdminApiEnrollmentService;
import com.taldezo.iam.factor.domain.service.airlock2fa.repository.Airlock2FAUserRepository;
import com.taldezo.iam.log.api.helpdesk.HelpdeskLogger;
import com.taldezo.iam.log.api.signing.SigningLogger;

import jakarta.annotation.Nullable;
import jakarta.inject.Inject;

import java.time.Duration;
import java.util.Optional;

import lombok.Builder;
import lombok.NonNull;

import static java.lang.String.format;

public final class FuturaeAdminApiApiUserAccountServiceImpl implements Airlock2FAAdminApiUserAccountService {
    /**
     * Fixed settings for the enrollment started by createAccount: a one-minute enrollment timeout,
     * with activation-flow binding, recovery-flow binding and the short activation code all
     * switched off. Only the account ID is taken from the answer, and no activation data reaches
     * the caller.
     */
    private static final Airlock2FAActivationSettings ACTIVATION_SETTINGS_FOR_ACCOUNT_CREATION_WITHOUT_DEVICE_REGISTRATION =
            Airlock2FAActivationSettings.builder()
                    .enrollmentTimeout(Duration.ofMinutes(1))
                    .recoveryFlowBindingEnabled(false)
                    .activationFlowBindingEnabled(false)
                    .provideActivationCodeShortEnabled(false)
                    .build();

    private final Airlock2FAUserRepository userRepository;
    private final Airlock2FAAdminApiEnrollmentService enrollmentService;
    private final SigningLogger signingLogger;
    private final Optional<HelpdeskLogger> helpdeskLogger;

    @Builder
    @Inject
    FuturaeAdminApiApiUserAccountServiceImpl(@NonNull Airlock2FAUserRepository userRepository,
            @NonNull Airlock2FAAdminApiEnrollmentService enrollmentService, @NonNull SigningLogger signingLogger,
            @Nullable HelpdeskLogger helpdeskLogger) {
        this.userRepository = userRepository;
        this.enrollmentService = enrollmentService;
        this.signingLogger = signingLogger;
        // The helpdesk logger may be absent at injection; wrapping it lets logAccountCreated skip
        // it without null checks, while the Lombok @NonNull parameters throw NullPointerException
        // when null.
        this.helpdeskLogger = Optional.ofNullable(helpdeskLogger);
    }

    @Override
    public Airlock2FAAccountId createAccount(UserId userId, Optional<Airlock2FAAccountDisplayName> enrollmentDisplayName) {
        if (userRepository.findBy(userId).isPresent()) {
            // Rejecting first means no remote enrollment is started for a user who already has an
            // account.
            throw new EntityNotUniqueException("User already has an Airlock 2FA account");
        }
        Airlock2FAAdminApiEnrollmentService.StartEnrollmentAnswer startEnrollmentAnswer = enrollmentService.startEnrollmentForNewUser(
                enrollmentDisplayName,
                ACTIVATION_SETTINGS_FOR_ACCOUNT_CREATION_WITHOUT_DEVICE_REGISTRATION);
        Airlock2FAAccountId accountId = startEnrollmentAnswer.getAccountId();
        // The local record is written only after the enrollment service has returned an account
        // ID; if that call throws, nothing is inserted or logged.
        userRepository.insert(Airlock2FAUser.airlock2FAUser(userId, accountId));
        logAccountCreated(userId, accountId);
        return accountId;
    }

    private void logAccountCreated(UserId userId, Airlock2FAAccountId accountId) {
        signingLogger.log(format("Airlock 2FA account with ID '%s' created for user '%s'", accountId, userId));
        helpdeskLogger.ifPresent(logger -> logger.log(userId.getValue(), "Airlock 2FA account created."));
    }

    @Override
    public boolean hasAccount(UserId userId) {
        return userRepository.findBy(userId).isPresent();
    }
}
