/*
 * Authenticates a user by password. Both checkPassword overloads first reject a principal that is
 * locked or explicitly invalid, then load the stored UserPassword from the repository and compare
 * against it. On a correct password the stored password or next enforced change date may be
 * updated; the data is saved and the principal reloaded only when something changed, and then the
 * login password policy is checked. Each outcome is written to the signing logger. Collaborators
 * are held as Providers and resolved with get() at each use, so every call sees the current
 * repository, settings and principal.
 */
package com.taldezo.iam.common.domain.service.password;

import com.taldezo.iam.common.api.domain.model.e2ee.E2eEncryptionSession;
import com.taldezo.iam.common.api.domain.model.password.Password;
import com.taldezo.iam.common.api.domain.model.password.PasswordPolicyViolation;
import com.taldezo.iam.common.api.domain.model.user.UserIdentity;
import com.taldezo.iam.common.api.domain.model.user.validity.UserValidity;
import com.taldezo.iam.common.domain.model.password.PasswordAuthenticationResult;
import com.taldezo.iam.common.domain.model.password.PasswordCheckFailure;
import com.taldezo.iam.common.domain.model.password.PasswordValidity;
import com.taldezo.iam.common.domain.model.password.UserPassword;
import com.taldezo.iam.common.domain.model.password.UserPasswordCheckResult;
import com.taldezo.iam.common.domain.model.password.policy.PasswordPolicyAdapter;
import com.taldezo.iam.common.domain.model.password.repository.UserPasswordRepository;
import com.taldezo.iam.common.domain.model.principal.UserPrincipal;
import com.taldezo.iam.common.domain.model.user.Lockable;
import com.taldezo.iam.common.domain.service.principal.UserPrincipalService;
import com.taldezo.iam.core.misc.authen.PasswordPolicy;
import com.taldezo.iam.core.misc.authen.PasswordPolicyCheckResult;
import com.taldezo.iam.log.api.signing.SigningLogger;

import jakarta.inject.Inject;
import jakarta.inject.Provider;

import lombok.Builder;
import lombok.Value;

import java.util.Date;
import java.util.Optional;
import java.util.stream.Collectors;

public final class UsernamePasswordAuthenticationServiceImpl implements UsernamePasswordAuthenticationService {

  private final Provider<UserPasswordRepository> passwordRepository;
  private final Provider<UsernamePasswordAuthSettings> settings;
  /**
   * Current principal, consulted only by the identity-based overload to decide locked or invalid
   * status.
   */
  private final Provider<UserPrincipal> principal;
  private final Provider<UserPrincipalService> userPrincipalService;
  private final SigningLogger signingLogger;

  @Builder
  public @Inject UsernamePasswordAuthenticationServiceImpl(Provider<UserPasswordRepository> passwordRepository,
                                                           Provider<UsernamePasswordAuthSettings> settings,
                                                           Provider<UserPrincipal> principal,
                                                           Provider<UserPrincipalService> userPrincipalService,
                                                           SigningLogger signingLogger) {
    this.passwordRepository = passwordRepository;
    this.settings = settings;
    this.principal = principal;
    this.userPrincipalService = userPrincipalService;
    this.signingLogger = signingLogger;
  }

  @Override
  public PasswordAuthenticationResult checkPassword(UserPrincipal userPrincipal, Password passwordToCheck) {
    // A missing identity fails too, but the failure info comes only from lock and validity, so a
    // valid, unlocked principal without identity yields passwordWrong(false, empty).
    if (userPrincipal.getIdentity().isEmpty() || invalidOrLockedPrincipal(userPrincipal)) {
      return passwordAuthenticationFailed(userPrincipal);
    }

    return checkPasswordOfUser(userPrincipal.getIdentity().orElseThrow(), passwordToCheck);
  }

  @Override
  public PasswordAuthenticationResult checkPassword(UserIdentity userId, Password passwordToCheck) {
    // Lock and validity are taken from the injected current principal, not from the owner of
    // userId, while the password itself is checked for userId.
    if (invalidOrLockedPrincipal(principal.get())) {
      return passwordAuthenticationFailed(principal.get());
    }

    return checkPasswordOfUser(userId, passwordToCheck);
  }

  private PasswordAuthenticationResult checkPasswordOfUser(UserIdentity userId, Password passwordToCheck) {
    UserPassword userPassword = passwordRepository.get().getUserPassword(userId);
    UserPasswordCheckResult checkResult = userPassword.checkPassword(passwordToCheck);
    // A failed comparison returns before any stored data is touched or the policy is checked.
    if (!checkResult.success()) {
      return processFailure(userId, checkResult);
    }

    // Stored-password updates are applied before the policy check, so they are saved whatever the
    // policy result turns out to be.
    applyPasswordUpdates(userId, passwordToCheck, userPassword, checkResult);

    // The adapter defers to the login policy from settings, passing the plain password value, the
    // hash function and the user it receives; settings are read inside the lambda, at the moment
    // the lambda runs.
    PasswordPolicyCheckResult policyCheckResult = userPassword.checkPolicy(
        passwordToCheck,
        new PasswordPolicyAdapter(
            arguments -> settings.get()
                .getPolicyToCheckOnLogin()
                .validatePasswordOnLogin(arguments.getPassword().getValue(), arguments.getHashFunction(), arguments.getUser())
        )
    );
    successLogFor(userId, policyCheckResult);

    return PasswordAuthenticationResult.passwordCorrectWith(
        checkResult.validity(),
        policyCheckResult,
        checkResult.roles()
    );
  }

  @Override
  public Optional<E2eEncryptionSession> createNewE2eEncryptionSession() {
    // Delegates to the repository with the PASSWORD_CHECK use case; whatever Optional the
    // repository returns is passed through unchanged.
    return passwordRepository.get()
        .createNewE2eEncryptionSession(E2eEncryptionSession.E2eEncryptionUseCase.PASSWORD_CHECK);
  }

  @Override
  public void handleFailedPasswordCheck() {
    passwordRepository.get().handleFailedAction();
  }

  /**
   * Locked takes precedence over invalid; if neither holds, info stays empty. The false flag marks
   * that no password comparison was performed, matching the passwordCheckPerformed value used in
   * processFailure.
   */
  private static PasswordAuthenticationResult passwordAuthenticationFailed(UserPrincipal userPrincipal) {
    Optional<PasswordCheckFailure> info = Optional.empty();
    if (lockedPrincipal(userPrincipal)) {
      info = Optional.of(PasswordCheckFailure.USER_LOCKED);
    } else if (invalidPrincipal(userPrincipal)) {
      info = Optional.of(PasswordCheckFailure.USER_INVALID);
    }
    return PasswordAuthenticationResult.passwordWrong(false, info);
  }

  private static boolean invalidOrLockedPrincipal(UserPrincipal userPrincipal) {
    return invalidPrincipal(userPrincipal)
        || lockedPrincipal(userPrincipal);
  }

  private static boolean lockedPrincipal(UserPrincipal userPrincipal) {
    // A principal that is not lockable counts as unlocked.
    return userPrincipal.asLockable().map(Lockable::isLocked).orElse(false);
  }

  private static boolean invalidPrincipal(UserPrincipal userPrincipal) {
    // A principal without validity information counts as valid; only an explicit isValid() of
    // false makes it invalid.
    return !userPrincipal.getValidity().map(UserValidity::isValid).orElse(true);
  }

  private PasswordAuthenticationResult processFailure(UserIdentity userId, UserPasswordCheckResult checkResult) {
    // For a failure named X the log line reads "Password check for user 'u' failed with: X"; with
    // no reason the suffix is empty.
    String passwordCheckFailureDescription = checkResult.passwordCheckFailure()
        .map(failure -> " with: " + failure.name())
        .orElse("");
    signingLogger.log("Password check for user '%s' failed%s", userId.id(), passwordCheckFailureDescription);
    return PasswordAuthenticationResult.passwordWrong(checkResult.passwordCheckPerformed(), checkResult.passwordCheckFailure());
  }

  private void successLogFor(UserIdentity userId, PasswordPolicyCheckResult policyCheckResult) {
    if (policyCheckResult.isValid()) {
      signingLogger.log("Password for user '%s' was correct", userId.id());
    } else {
      // Violations are logged as their string resource keys joined by ", ", together with their
      // count.
      String violations = policyCheckResult.getViolations().stream()
          .map(PasswordPolicyViolation::getStringResourceKey)
          .collect(Collectors.joining(", "));
      signingLogger.log("Password for user '%s' was correct, but found %d policy violations: %s",
          userId.id(), policyCheckResult.getViolations().size(), violations);
    }
  }

  private void applyPasswordUpdates(UserIdentity userId, Password password,
                                    UserPassword userPassword,
                                    UserPasswordCheckResult checkResult) {
    // Both helpers run before the condition so that each takes effect; putting them inline in the
    // if would let || skip the date update whenever the password was replaced.
    boolean updatedPassword = updatedPassword(userId, password, userPassword, checkResult);
    boolean updatedNextEnforcementDate = updatedEnforcementDate(userId, userPassword, checkResult);

    // save() is called only when something changed, and the principal is reloaded only when save
    // returns true.
    if ((updatedPassword || updatedNextEnforcementDate) && userPassword.save()) {
      userPrincipalService.get().reloadPrincipal();
    }
  }

  private boolean updatedPassword(UserIdentity userId, Password password,
                                  UserPassword userPassword,
                                  UserPasswordCheckResult checkResult) {
    // Whether the replacement succeeded, not whether it was requested, decides if a save is
    // needed.
    if (checkResult.shouldUpdatePassword()) {
      signingLogger.log("Updating the password for user '%s'", userId.id());
      return userPassword.replacePassword(password).isSuccessful();
    }
    return false;
  }

  /**
   * The date moves only when validity is present, the next enforcement date has not expired and a
   * last-change expiry date exists; if any of these is missing, the stored date stays untouched
   * and false is returned.
   */
  private boolean updatedEnforcementDate(UserIdentity userId, UserPassword userPassword, UserPasswordCheckResult checkResult) {
    if (checkResult.validity().isEmpty()) {
      return false;
    }

    PasswordValidity validity = checkResult.validity().orElseThrow();
    if (validity.nextEnforcementDateExpired()) {
      return false;
    }

    if (validity.lastPasswordChangeExpiredAt().isEmpty()) {
      return false;
    }

    Date lastPasswordChangeExpiredAt = validity.lastPasswordChangeExpiredAt().orElseThrow();
    signingLogger.log("Updating the next enforced password change date for user '%s' to %tc", userId.id(), lastPasswordChangeExpiredAt);
    // The date is only set on the in-memory UserPassword here; it is persisted later by the save
    // in applyPasswordUpdates.
    userPassword.setNextEnforcedPasswordChange(lastPasswordChangeExpiredAt);

    return true;
  }

  /**
   * Immutable Lombok value holding the policy that checkPasswordOfUser applies on login, with a
   * generated builder.
   */
  @Value
  @Builder
  public static class UsernamePasswordAuthSettings {
    PasswordPolicy policyToCheckOnLogin;
  }
}
