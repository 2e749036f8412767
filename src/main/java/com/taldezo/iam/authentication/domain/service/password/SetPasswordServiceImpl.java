/*
 * Sets a user's password only after it passes the password policy, then records the outcome. The
 * user's password record is loaded from the repository and checked against the policy. On a
 * violation, the record is left untouched and a failure result carrying the violations is
 * returned. Otherwise the record sets the password itself. On success the record is saved, the
 * principal is reloaded if the save reports true, the session token service is told about the
 * change, and a signed log entry is written. Every dependency is resolved through its Provider at
 * the point of use.
 */
package com.taldezo.iam.authentication.domain.service.password;

import com.taldezo.iam.common.api.domain.model.e2ee.E2eEncryptionSession;
import com.taldezo.iam.common.api.domain.model.password.Password;
import com.taldezo.iam.common.api.domain.model.user.UserIdentity;
import com.taldezo.iam.common.domain.model.password.UserPassword;
import com.taldezo.iam.common.domain.model.password.policy.UserPasswordPolicy;
import com.taldezo.iam.common.domain.model.password.repository.UserPasswordRepository;
import com.taldezo.iam.common.domain.model.password.reset.PasswordResetResult;
import com.taldezo.iam.common.domain.model.principal.UserPrincipal;
import com.taldezo.iam.common.domain.service.principal.UserPrincipalService;
import com.taldezo.iam.common.domain.service.token.UserSessionTokenService;
import com.taldezo.iam.core.misc.authen.PasswordPolicyCheckResult;
import com.taldezo.iam.log.api.signing.SigningLogger;

import jakarta.inject.Inject;
import jakarta.inject.Provider;

import java.util.Optional;

/**
 * Password service for setting a user's password after checking it against the password policy.
 */
public final class SetPasswordServiceImpl implements SetPasswordService {

    /**
     * Each Provider is only asked for its instance via get() inside a method call, never in the
     * constructor, so lookup is deferred until a password operation actually runs.
     */
    private final Provider<UserPasswordRepository> passwordRepository;
    private final Provider<UserPasswordPolicy> passwordPolicy;
    private final Provider<UserPrincipal> principal;
    private final Provider<UserPrincipalService> userPrincipalService;
    private final Provider<SigningLogger> signingLogger;
    private final Provider<UserSessionTokenService> sessionTokenService;

    /**
     * Creates a new instance.
     */
    @Inject
    public SetPasswordServiceImpl(Provider<UserPasswordRepository> passwordRepository,
            Provider<UserPasswordPolicy> passwordPolicy, Provider<UserPrincipal> principal,
            Provider<UserPrincipalService> userPrincipalService,
            Provider<SigningLogger> signingLogger,
            Provider<UserSessionTokenService> sessionTokenService) {
        this.passwordRepository = passwordRepository;
        this.passwordPolicy = passwordPolicy;
        this.principal = principal;
        this.userPrincipalService = userPrincipalService;
        this.signingLogger = signingLogger;
        this.sessionTokenService = sessionTokenService;
    }

    @Override
    public PasswordResetResult setPassword(UserIdentity userId, Password newPassword) {
        UserPassword userPassword = passwordRepository.get().getUserPassword(userId);
        PasswordPolicyCheckResult policyCheckResult =
                userPassword.checkPolicy(newPassword, passwordPolicy.get());
        // Returning here means userPassword.setPassword is never reached for a policy-violating
        // password, so no decryption or save is attempted.
        if (!policyCheckResult.isValid()) {
            signingLogger.get().log(
                    "Setting password for user '%s' failed because of password policy violation",
                    principal.get().getName());
            return PasswordResetResult.failure(policyCheckResult.getViolations());
        }
        // The decryption and success checks below are independent ifs, so the result's own flags
        // decide which of the log entries and side effects happen.
        PasswordResetResult result = userPassword.setPassword(newPassword);
        if (result.isDecryptionFailed()) {
            signingLogger.get().log(
                    "Setting password for user '%s' failed because decryption of a password failed",
                    principal.get().getName());
        }
        if (result.isSuccessful()) {
            // The save comes before the session token notification and the success log. If the
            // current principal has no identity, orElseThrow raises NoSuchElementException after
            // the password has already been saved.
            saveUser(userPassword);
            sessionTokenService.get()
                    .handlePasswordChange(principal.get().getIdentity().orElseThrow().id());
            signingLogger.get()
                    .log("Setting password for user '%s' succeeded", principal.get().getName());
        }
        return result;
    }

    @Override
    public Optional<E2eEncryptionSession> createNewE2eEncryptionSession(
            E2eEncryptionSession.E2eEncryptionUseCase useCase) {
        // Pure delegation; an empty Optional from the repository is passed straight back to the
        // caller.
        return passwordRepository.get().createNewE2eEncryptionSession(useCase);
    }

    @Override
    public void handleFailedSetPasswordAttempt() {
        // Delegates failure bookkeeping to the repository's handleFailedAction. This class never
        // calls it itself, even when setPassword fails.
        passwordRepository.get().handleFailedAction();
    }

    private void saveUser(UserPassword userPassword) {
        // The principal is reloaded only when save returns true, so after an unsaved change the
        // cached principal keeps its previous state.
        boolean userSaved = userPassword.save();
        if (userSaved) {
            userPrincipalService.get().reloadPrincipal();
        }
    }

}
