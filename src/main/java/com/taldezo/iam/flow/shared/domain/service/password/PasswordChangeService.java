/*
 * Loads the user's stored password, lets it apply the change against the current password policy,
 * and reports the outcome in the signing log. The log names the current principal, not the
 * identity passed in. The result flags are checked independently, so a result with several flags
 * set produces one log line per flag. Only a successful result triggers a save, and the principal
 * is reloaded only when that save reports success. The remaining methods pass straight through to
 * the password repository.
 */
package com.taldezo.iam.flow.shared.domain.service.password;

import com.taldezo.iam.common.api.domain.model.e2ee.E2eEncryptionSession;
import com.taldezo.iam.common.api.domain.model.password.Password;
import com.taldezo.iam.common.api.domain.model.user.UserIdentity;
import com.taldezo.iam.common.domain.model.password.PasswordChangeResult;
import com.taldezo.iam.common.domain.model.password.UserPassword;
import com.taldezo.iam.common.domain.model.password.policy.UserPasswordPolicy;
import com.taldezo.iam.common.domain.model.password.repository.UserPasswordRepository;
import com.taldezo.iam.common.domain.model.principal.UserPrincipal;
import com.taldezo.iam.common.domain.service.principal.UserPrincipalService;
import com.taldezo.iam.log.api.signing.SigningLogger;

import jakarta.inject.Inject;
import jakarta.inject.Provider;

import java.util.Optional;

/**
 * Changes a user's password using the {@link UserPasswordRepository}, logs the outcome and reloads the principal
 * via the {@link UserPrincipalService} once the changed password has been saved.
 */
public class PasswordChangeService {

    private final Provider<UserPasswordRepository> passwordRepository;
    private final Provider<UserPasswordPolicy> passwordPolicy;
    private final Provider<UserPrincipal> principal;
    private final Provider<UserPrincipalService> userPrincipalService;
    private final SigningLogger signingLogger;

    @Inject
    public PasswordChangeService(final Provider<UserPasswordRepository> passwordRepository,
                                 final Provider<UserPasswordPolicy> passwordPolicy,
                                 final Provider<UserPrincipal> principal,
                                 final Provider<UserPrincipalService> userPrincipalService,
                                 final SigningLogger signingLogger) {
        this.passwordRepository = passwordRepository;
        this.passwordPolicy = passwordPolicy;
        this.principal = principal;
        this.userPrincipalService = userPrincipalService;
        this.signingLogger = signingLogger;
    }

    public PasswordChangeResult changePassword(final UserIdentity userId, final Password oldPassword,
                                               final Password newPassword) {
        // Repository and policy are looked up through their providers on each call, and the change
        // itself is carried out by UserPassword.
        UserPassword userPassword = passwordRepository.get().getUserPassword(userId);
        PasswordChangeResult result = userPassword.changePassword(oldPassword, newPassword, passwordPolicy.get());

        if (result.isDecryptionFailed()) {
            signingLogger.log("Password change for user '%s' failed because decryption of a password failed", principal.get().getName());
        }

        if (result.isOldPasswordWrong()) {
            signingLogger.log("Password change for user '%s' failed because old password was wrong", principal.get().getName());
        }

        if (result.isPolicyViolated()) {
            signingLogger.log("Password change for user '%s' failed because of password policy violation", principal.get().getName());
        }

        // The result goes back to the caller in every case, and persisting happens only here,
        // after a successful change.
        if (result.isSuccessful()) {
            saveUser(userPassword);
            signingLogger.log("Password change for user '%s' succeeded", principal.get().getName());
        }

        return result;
    }

    private void saveUser(final UserPassword userPassword) {
        boolean userSaved = userPassword.save();
        // Reloading after a save lets the principal reflect the stored password; if save returns
        // false, the principal is left as it was.
        if (userSaved) {
            userPrincipalService.get().reloadPrincipal();
        }
    }

    public Optional<E2eEncryptionSession> createNewE2eEncryptionSession(final E2eEncryptionSession.E2eEncryptionUseCase useCase) {
        // This delegates to whichever repository the provider yields at call time.
        return passwordRepository.get().createNewE2eEncryptionSession(useCase);
    }

    public void handleFailedPasswordChange() {
        // This lets the repository react to a failed change; nothing in this class calls it
        // itself.
        passwordRepository.get().handleFailedAction();
    }
}
