/*
 * Carries out administrator-side password operations on a single user record: generating or
 * setting a password, deleting it, enforcing a change, handling password orders, restoring
 * validity after an initial password expires, and requesting a reset email. Most operations follow
 * one pattern: load the user through getAuthUserBean, change the AuthUserBean, write it back with
 * updateUser, then record the action with the signing logger. generatePassword and setPassword
 * first change the stored password through a password service. Only when that change succeeds do
 * they apply change enforcement, unlocking, order clearing and the password-changed event. A
 * builder assembles the service from the same set of providers the injection constructor takes.
 */
package com.taldezo.iam.admin.application.service.token.password;

import com.taldezo.iam.admin.api.domain.model.administrator.CurrentAdministrator;
import com.taldezo.iam.admin.application.configuration.password.PasswordTokenController;
import com.taldezo.iam.admin.application.service.user.AdminUserLockService;
import com.taldezo.iam.base.api.domain.model.exception.ViolationException;
import com.taldezo.iam.base.api.domain.model.user.UserId;
import com.taldezo.iam.common.api.domain.model.store.user.UserStore;
import com.taldezo.iam.common.application.service.password.PasswordCommonService;
import com.taldezo.iam.common.application.service.password.PasswordServiceViolationException;
import com.taldezo.iam.common.application.service.password.command.CheckPassword;
import com.taldezo.iam.common.application.service.password.command.CommonResetPassword;
import com.taldezo.iam.common.application.service.password.command.ValidatePassword;
import com.taldezo.iam.common.domain.model.password.event.UserPasswordEventFactory;
import com.taldezo.iam.common.domain.model.user.CorrespondenceLanguage;
import com.taldezo.iam.common.domain.service.exception.FeatureDisabledException;
import com.taldezo.iam.common.domain.service.token.UserSessionTokenService;
import com.taldezo.iam.core.domain.model.user.password.PasswordChangeEnforcement;
import com.taldezo.iam.core.domain.model.user.password.PasswordOrder;
import com.taldezo.iam.core.domain.service.password.AdminappPasswordResetService;
import com.taldezo.iam.core.misc.authen.PasswordPolicyCheckResult;
import com.taldezo.iam.core.misc.authen.PasswordServiceException;
import com.taldezo.iam.core.misc.authen.PredefinedLockReason;
import com.taldezo.iam.core.misc.authen.result.PasswordCheckResult;
import com.taldezo.iam.core.misc.authen.result.PasswordResetResult;
import com.taldezo.iam.core.misc.impl.persistency.AuthUserBeanImpl;
import com.taldezo.iam.core.misc.persistency.AuthUserBean;
import com.taldezo.iam.log.api.signing.SigningLogger;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import jakarta.annotation.Nullable;
import jakarta.inject.Inject;
import jakarta.inject.Provider;

import lombok.Builder;
import lombok.Value;

import java.time.Instant;
import java.util.Date;
import java.util.Locale;
import java.util.Objects;
import java.util.Optional;

/**
 * The class holds no mutable state of its own. Every dependency is a Provider resolved with get()
 * at the point of use, so the current administrator, correspondence language and settings are read
 * fresh on each call.
 */
public class PasswordAdminService {

  /**
   * Every read goes through getAuthUserBean and every write through updateUser, so both pass
   * through this store.
   */
  private final Provider<UserStore> userStore;
  private final Provider<AdminUserLockService> lockService;
  private final Provider<PasswordCommonService> passwordCommonService;
  private final Provider<SigningLogger> signingLogger;
  /**
   * The administrator's name becomes the issuer of password orders, and the administrator selects
   * the secret generator in generatePassword.
   */
  private final Provider<CurrentAdministrator> administrator;
  private final Provider<CorrespondenceLanguage> language;
  /**
   * An empty Optional means email reset is not available. canResetByEmail reports this, and
   * resetByEmail refuses to run in that case.
   */
  private final Provider<Optional<AdminappPasswordResetService>> emailSelfService;
  /**
   * Supplies the secret generator, the password service, the password policy, the password
   * settings and the check for a password renderer.
   */
  private final Provider<PasswordTokenController> passwordTokenController;
  private final Provider<UserSessionTokenService> userSessionTokenService;
  private final Provider<UserPasswordEventFactory> userPasswordEventFactory;

  /**
   * Package-private, so instances come from injection or from PasswordAdminServiceBuilder.build.
   */
  @Inject
  PasswordAdminService(
      Provider<UserStore> userStore,
      Provider<AdminUserLockService> lockService,
      Provider<PasswordCommonService> passwordCommonService,
      Provider<SigningLogger> signingLogger,
      Provider<CurrentAdministrator> administrator,
      Provider<CorrespondenceLanguage> language,
      Provider<Optional<AdminappPasswordResetService>> emailSelfService,
      Provider<PasswordTokenController> passwordTokenController,
      Provider<UserSessionTokenService> userSessionTokenService,
      Provider<UserPasswordEventFactory> userPasswordEventFactory) {

    this.userStore = userStore;
    this.lockService = lockService;
    this.passwordCommonService = passwordCommonService;
    this.signingLogger = signingLogger;
    this.administrator = administrator;
    this.language = language;
    this.emailSelfService = emailSelfService;
    this.passwordTokenController = passwordTokenController;
    this.userSessionTokenService = userSessionTokenService;
    this.userPasswordEventFactory = userPasswordEventFactory;
  }

  /**
   * Returns the new plaintext only when no password renderer is configured. When a renderer
   * exists, the result is empty.
   */
  public Optional<String> generatePassword(GeneratePassword generatePassword)
      throws PasswordServiceViolationException {
    // Replaces null flags with values from the password settings. This is why the requireNonNull
    // checks on both flags further down cannot fail.
    generatePassword = withDefaults(generatePassword);

    String username = generatePassword.getUsername();
    // A null username fails here, before any secret is generated or stored.
    Objects.requireNonNull(username);
    PasswordResetResult result;
    String newPassword;
    try {
      AuthUserBean user = getAuthUserBean(username);
      // The generator is chosen for the current administrator and language, and it derives the
      // string from the loaded user.
      newPassword =
          passwordTokenController
              .get()
              .getPasswordSecretGenerator(administrator.get(), language.get())
              .createString(user);
      // BY_ADMIN marks this as an administrator reset for the password service.
      result =
          passwordTokenController
              .get()
              .getPasswordService()
              .resetPassword(
                  username,
                  newPassword,
                  com.taldezo.iam.core.misc.authen.PasswordService.PasswordResetContext.BY_ADMIN);
      // A change that did not succeed ends the method here. No enforcement, unlock, session
      // handling or event follows.
      if (!result.didPasswordChangeSucceed()) {
        throw new ViolationException(
            "The password generator created a password that contradicts the password"
                + " service's policy.");
      }
    } catch (PasswordServiceException e) {
      // The service failure is logged and then rethrown wrapped. Nothing after the reset runs.
      signingLogger
          .get()
          .log(
              "There was a service exception while trying to generate a new password for user"
                  + " \"%s\".",
              new Object[] {username});
      throw new PasswordServiceViolationException(e);
    }

    // The user is loaded again after the reset instead of reusing the earlier copy. The changes
    // below therefore start from the record as it stands after resetPassword.
    AuthUserBean user = getAuthUserBean(username);
    // withDefaults guarantees a non-null value here.
    updateUserAfterPasswordGenerate(user, Objects.requireNonNull(generatePassword.getForcePasswordChange()));
    if (Objects.requireNonNull(generatePassword.getUnlockUser())) {
      lockService.get().unlockUser(UserId.userId(username));
    }
    signingLogger.get().log("Generated a new password for user \"%s\".", new Object[] {username});

    // Session handling and the changed event come only after the user record has been written.
    userSessionTokenService.get().handlePasswordChange(UserId.userId(username));
    publishPasswordChangedEvent(username);

    // Example: with a renderer configured, the caller gets Optional.empty() and the letter is
    // logged. Without one, the caller gets Optional.of(newPassword).
    if (!passwordTokenController.get().hasPasswordRenderer()) {
      signingLogger.get().log("Generated a new password for user \"%s\".", new Object[] {username});

      return Optional.of(newPassword);

    } else {
      signingLogger.get().log("Generated new password letter for user \"%s\".", new Object[] {username});

      return Optional.empty();
    }
  }

  /**
   * The Boolean is unboxed in the test below. The only caller passes a value that has already
   * passed requireNonNull.
   */
  private void updateUserAfterPasswordGenerate(AuthUserBean user, Boolean forcePasswordChange) {
    if (forcePasswordChange) {
      user.forcePasswordChange(PasswordChangeEnforcement.enforceAtNextLogin());
    } else {
      user.resetPasswordChangeEnforcement();
    }

    // One Date instance sets both fields, so the generation date and the delivery date are
    // identical.
    final Date now = new Date();
    user.setPasswordGenerationDate(now);
    user.setPasswordDeliveryDate(now);

    // The pending order is cleared because a password now exists. A single updateUser writes the
    // enforcement, both dates and the cleared order together.
    user.resetPasswordOrder();
    updateUser(user);
  }

  /**
   * Uses the same test that makes generatePassword withhold the plaintext, so a true result means
   * generated passwords are not returned.
   */
  public boolean isDirectPrintConfigured() {
    return passwordTokenController.get().hasPasswordRenderer();
  }

  /**
   * Delegates unchanged to the common password service.
   */
  public PasswordCheckResult checkPassword(CheckPassword checkPassword)
      throws PasswordServiceViolationException {
    return passwordCommonService.get().checkPassword(checkPassword);
  }

  /**
   * The settings decide enforcement and unlock. Only a successful change applies them, clears the
   * pending order and publishes the changed event.
   */
  public PasswordResetResult setPassword(PasswordAdminService.AdminSetPassword resetPassword)
      throws PasswordServiceViolationException {
    // No withDefaults step applies here. Enforcement and unlock come straight from the current
    // password settings.
    final String userId = resetPassword.getUserId();
    final PasswordResetResult result =
        passwordCommonService
            .get()
            .resetPassword(
                CommonResetPassword.builder()
                    .userId(userId)
                    .newPassword(resetPassword.getNewPassword())
                    .context(
                        com.taldezo.iam.core.misc.authen.PasswordService.PasswordResetContext
                            .BY_ADMIN)
                    .build());

    // Each helper below loads and writes the user separately, so a successful change causes
    // several store round trips, in this order: enforcement, unlock, order reset, event.
    if (result.didPasswordChangeSucceed()) {
      if (passwordTokenController.get().getPasswordSettings().isNewPasswordsMustBeChanged()) {
        enforcePasswordChangeAtNextLogin(userId);
      } else {
        resetPasswordChangeEnforcement(userId);
      }

      if (passwordTokenController.get().getPasswordSettings().isNewPasswordUnlocksUser()) {
        lockService.get().unlockUser(UserId.userId(userId));
      }

      resetPasswordOrder(userId);
      publishPasswordChangedEvent(userId);
    }

    // The result is returned whether or not the change succeeded. On failure it is the only effect
    // of the call.
    return result;
  }

  /**
   * All four conditions must hold: the user is locked, a password hash exists, a change is forced,
   * and the lock reason equals the resource key of INITIAL_PASSWORD_EXPIRED. Example: a user
   * locked for that reason but with no hash yields false.
   */
  public boolean canResetPasswordValidity(String userId) {
    Objects.requireNonNull(userId);
    AuthUserBean user = getAuthUserBean(userId);
    return user.isLocked()
        && user.getPasswordHash() != null
        && user.isPasswordChangeForced()
        && PredefinedLockReason.INITIAL_PASSWORD_EXPIRED.getResourceKey().equals(user.getLockReason());
  }

  public void resetPasswordValidity(String userId) {
    Objects.requireNonNull(userId);
    // Uses the same test that callers can query beforehand, so the exception only arises when that
    // check would have returned false.
    if (!canResetPasswordValidity(userId)) {
      throw new ViolationException(
          String.format(
              "Cannot reset the password's validity since user '%s' is either not locked due to"
                  + " initial password expiration or there is no password for the user.",
              userId));
    }
    // The unlock comes first and the user is loaded after it, so the write below starts from the
    // record in its unlocked state.
    lockService.get().unlockUser(UserId.userId(userId));
    final AuthUserBean user = getAuthUserBean(userId);
    // Moving the generation date to the current time is the change that this validity reset makes
    // to the record.
    user.setPasswordGenerationDate(new Date());
    updateUser(user);
    signingLogger.get().log("Reset the password's validity for user \"%s\".", new Object[] {userId});
  }

  /**
   * True exactly when the injected Optional holds a reset service.
   */
  public boolean canResetByEmail() {
    return emailSelfService.get().isPresent();
  }

  public boolean resetByEmail(String userId) {
    Objects.requireNonNull(userId);
    // FeatureDisabledException is thrown when the service is absent, before the user is loaded.
    if (!canResetByEmail()) {
      throw new FeatureDisabledException(userId, "Email self service is not configured");
    }
    AuthUserBean user = getAuthUserBean(userId);
    // The locale comes from the user's context data, not from the administrator's language.
    Locale displayLanguage = language.get().determineLocale(user.getContextData());
    // orElseThrow follows the presence check above, and the service's boolean becomes the method's
    // result.
    boolean success =
        emailSelfService
            .get()
            .orElseThrow()
            .requestTokenFromAdminapp(user, UserId.userId(userId), displayLanguage);

    // Only a successful request is logged. A false result passes back silently.
    if (success) {
      signingLogger.get().log("Password reset email sent for user \"%s\".", new Object[] {userId});
    }

    return success;
  }

  /**
   * Callers pass either a username or a user id string. Both are looked up as an identity and
   * converted to an AuthUserBean.
   */
  private AuthUserBean getAuthUserBean(String userName) {
    return AuthUserBeanImpl.convert(userStore.get().getByIdentity(userName));
  }

  /**
   * Writes the whole bean back. Changes made to a loaded bean stay unsaved until this call.
   */
  private void updateUser(AuthUserBean user) {
    userStore.get().update(user);
  }

  /**
   * The issuer is the current administrator's name. Unlocking follows only the settings flag, with
   * no per-call override.
   */
  public void orderPassword(UserId userId) {
    UserId issuerId = UserId.userId(administrator.get().getName());
    passwordCommonService.get().orderPassword(userId, issuerId);
    if (passwordTokenController.get().getPasswordSettings().isNewPasswordUnlocksUser()) {
      lockService.get().unlockUser(userId);
    }
  }

  /**
   * Null when the user has no pending password order.
   */
  @Nullable
  public PasswordOrder getPasswordOrder(String userId) {
    Objects.requireNonNull(userId);
    final AuthUserBean user = getAuthUserBean(userId);
    return user.getPasswordOrder();
  }

  /**
   * When no order is pending, nothing is written and nothing is logged.
   */
  public void resetPasswordOrder(String userId) {
    Objects.requireNonNull(userId);
    final AuthUserBean user = getAuthUserBean(userId);

    PasswordOrder passwordOrder = user.getPasswordOrder();
    if (passwordOrder != null) {
      user.resetPasswordOrder();
      updateUser(user);

      signingLogger.get().log("Resetting the new password order for user \"%s\".", new Object[] {userId});
    }
  }

  /**
   * Both userId and changeAfter are required and are checked before the user is loaded.
   */
  public void enforcePasswordChangeAfterDate(
      PasswordAdminService.EnforcePasswordChangeAfterDate enforcePasswordChangeAfterDate) {
    Objects.requireNonNull(enforcePasswordChangeAfterDate.getUserId());
    Objects.requireNonNull(enforcePasswordChangeAfterDate.getChangeAfter());
    final AuthUserBean user = getAuthUserBean(enforcePasswordChangeAfterDate.getUserId());
    user.forcePasswordChange(
        PasswordChangeEnforcement.enforceAfter(enforcePasswordChangeAfterDate.getChangeAfter()));
    updateUser(user);

    // The %tF conversion renders the date as ISO year-month-day in the log entry.
    signingLogger
        .get()
        .log(
            "Enforcing a password change for user \"%s\" after the date %tF.",
            new Object[] {
              enforcePasswordChangeAfterDate.getUserId(), enforcePasswordChangeAfterDate.getChangeAfter()
            });
  }

  /**
   * Loads, marks the change as enforced at next login, writes, then logs.
   */
  public void enforcePasswordChangeAtNextLogin(String userId) {
    Objects.requireNonNull(userId);
    final AuthUserBean user = getAuthUserBean(userId);
    user.forcePasswordChange(PasswordChangeEnforcement.enforceAtNextLogin());
    updateUser(user);

    signingLogger
        .get()
        .log("enforcing a password change for user \"%s\" after the next login.", new Object[] {userId});
  }

  /**
   * Clears any enforcement, whether it was tied to the next login or to a date, and then writes
   * and logs.
   */
  public void resetPasswordChangeEnforcement(String userId) {
    Objects.requireNonNull(userId);
    final AuthUserBean user = getAuthUserBean(userId);
    user.resetPasswordChangeEnforcement();
    updateUser(user);

    signingLogger
        .get()
        .log("Resetting the enforced password change for user \"%s\".", new Object[] {userId});
  }

  public void resetFailedPasswordResetAttempts(String userId) {
    Objects.requireNonNull(userId);
    final AuthUserBean user = getAuthUserBean(userId);
    // The counter is set back to zero and written back. Other password state stays unchanged.
    user.setFailedPasswordResets(0);
    updateUser(user);

    signingLogger
        .get()
        .log("Resetting failed password reset attempts for user \"%s\".", new Object[] {userId});
  }

  /**
   * Delegates unchanged to the common password service.
   */
  public Optional<PasswordChangeEnforcement> getPasswordChangeEnforcement(String userId) {
    return passwordCommonService.get().getPasswordChangeEnforcement(userId);
  }

  /**
   * Without a user id, the policy validates the password with a null user. With one, it gets a
   * bean built only from the id.
   */
  public PasswordPolicyCheckResult validatePassword(ValidatePassword validatePassword) {
    AuthUserBeanImpl impl = null;
    if (validatePassword.getUserId().isPresent()) {
      signingLogger
          .get()
          .log(
              "Validating the password of user \"%s\".",
              new Object[] {validatePassword.getUserId().get()});
      // The bean is built from the id alone, with the other two constructor arguments null. It is
      // not loaded from the store.
      impl = new AuthUserBeanImpl(validatePassword.getUserId().get(), null, null);
    }
    try {
      // The second argument is passed as null. The policy receives only the candidate password and
      // the optional user bean.
      return passwordTokenController
          .get()
          .getPasswordPolicy()
          .validatePasswordOnResetByAdmin(validatePassword.getPassword(), null, impl);
    } catch (PasswordServiceException e) {
      signingLogger
          .get()
          .log(
              "There was a service exception while validating the password of user \"%s\".",
              new Object[] {validatePassword.getUserId()});
      // The service failure is logged and rethrown wrapped as a violation.
      throw new PasswordServiceViolationException(e);
    }
  }

  /**
   * Deletes the password and places a new password order for the user. In order to prevent
   * impossible credentials, related internal values are also reset.
   *
   * @param userId the user to delete the password
   */
  public void deletePassword(String userId) {
    Objects.requireNonNull(userId);

    final AuthUserBean user = getAuthUserBean(userId);
    user.deletePassword();
    // The new order names the current administrator as issuer and the current instant as its date.
    user.setPasswordOrder(
        PasswordOrder.builder().issuer(administrator.get().getName()).dateOfOrder(Instant.now()).build());
    // The latest change timestamp and, below, the generation date are cleared, so no password
    // dates remain once the hash is gone.
    user.setLatestPasswordChangeTimestamp(null);
    // Do not enforce the password change per default
    user.resetPasswordChangeEnforcement();
    user.setPasswordGenerationDate(null);

    updateUser(user);
    // Session handling runs after the write, just as it does in generatePassword.
    userSessionTokenService.get().handlePasswordChange(UserId.userId(userId));
    signingLogger.get().log("Deleting password for user \"%s\".", new Object[] {userId});
  }

  /**
   * Converts the string into a UserId before publishing the event.
   */
  private void publishPasswordChangedEvent(String userId) {
    userPasswordEventFactory.get().publishPasswordChangedEvent(UserId.userId(userId));
  }

  /**
   * A null flag means the password settings decide, as resolved by withDefaults.
   */
  @Value
  @Builder
  public static class GeneratePassword {

    String username;

    @Nullable Boolean forcePasswordChange;

    @Nullable Boolean unlockUser;
  }

  /**
   * Carries the target user id and the new password into setPassword.
   */
  @Value
  @Builder
  public static class AdminSetPassword {

    String userId;

    String newPassword;
  }

  /** @param changeAfter date after which a password is to be changed. Mandatory value */
  @Value
  @Builder
  public static class EnforcePasswordChangeAfterDate {

    String userId;

    Date changeAfter;
  }

  /**
   * Builds a new copy and leaves the argument unchanged. Explicit flags take precedence over
   * settings. Example: forcePasswordChange null, unlockUser false, settings must-change true and
   * unlocks true give force true and unlock false.
   */
  private GeneratePassword withDefaults(GeneratePassword generatePassword) {
    final GeneratePassword.GeneratePasswordBuilder builder = GeneratePassword.builder();
    builder.username(generatePassword.getUsername());

    if (generatePassword.getForcePasswordChange() == null) {
      builder.forcePasswordChange(
          passwordTokenController.get().getPasswordSettings().isNewPasswordsMustBeChanged());
    } else {
      builder.forcePasswordChange(generatePassword.getForcePasswordChange());
    }

    if (generatePassword.getUnlockUser() == null) {
      builder.unlockUser(
          passwordTokenController.get().getPasswordSettings().isNewPasswordUnlocksUser());
    } else {
      builder.unlockUser(generatePassword.getUnlockUser());
    }
    return builder.build();
  }

  /**
   * Returns an empty builder. Each provider has to be set through its setter.
   */
  @SuppressFBWarnings(justification = "generated code")
  public static PasswordAdminServiceBuilder builder() {
    return new PasswordAdminServiceBuilder();
  }

  /**
   * Collects the providers one by one as an alternative to injection.
   */
  @SuppressFBWarnings(justification = "generated code")
  public static class PasswordAdminServiceBuilder {

    @SuppressFBWarnings(justification = "generated code")
    private Provider<UserStore> userStore;

    @SuppressFBWarnings(justification = "generated code")
    private Provider<AdminUserLockService> lockService;

    @SuppressFBWarnings(justification = "generated code")
    private Provider<PasswordCommonService> passwordCommonService;

    @SuppressFBWarnings(justification = "generated code")
    private Provider<SigningLogger> signingLogger;

    @SuppressFBWarnings(justification = "generated code")
    private Provider<CurrentAdministrator> administrator;

    @SuppressFBWarnings(justification = "generated code")
    private Provider<CorrespondenceLanguage> language;

    @SuppressFBWarnings(justification = "generated code")
    private Provider<Optional<AdminappPasswordResetService>> emailSelfService;

    @SuppressFBWarnings(justification = "generated code")
    private Provider<PasswordTokenController> passwordTokenController;

    @SuppressFBWarnings(justification = "generated code")
    private Provider<UserSessionTokenService> userSessionTokenService;

    @SuppressFBWarnings(justification = "generated code")
    private Provider<UserPasswordEventFactory> userPasswordEventFactory;

    @SuppressFBWarnings(justification = "generated code")
    PasswordAdminServiceBuilder() {}

    @SuppressFBWarnings(justification = "generated code")
    public PasswordAdminService.PasswordAdminServiceBuilder userStore(
        Provider<UserStore> userStore) {
      this.userStore = userStore;
      return this;
    }

    @SuppressFBWarnings(justification = "generated code")
    public PasswordAdminService.PasswordAdminServiceBuilder lockService(
        Provider<AdminUserLockService> lockService) {
      this.lockService = lockService;
      return this;
    }

    @SuppressFBWarnings(justification = "generated code")
    public PasswordAdminService.PasswordAdminServiceBuilder passwordCommonService(
        Provider<PasswordCommonService> passwordCommonService) {
      this.passwordCommonService = passwordCommonService;
      return this;
    }

    @SuppressFBWarnings(justification = "generated code")
    public PasswordAdminService.PasswordAdminServiceBuilder signingLogger(
        Provider<SigningLogger> signingLogger) {
      this.signingLogger = signingLogger;
      return this;
    }

    @SuppressFBWarnings(justification = "generated code")
    public PasswordAdminService.PasswordAdminServiceBuilder administrator(
        Provider<CurrentAdministrator> administrator) {
      this.administrator = administrator;
      return this;
    }

    @SuppressFBWarnings(justification = "generated code")
    public PasswordAdminService.PasswordAdminServiceBuilder language(
        Provider<CorrespondenceLanguage> language) {
      this.language = language;
      return this;
    }

    @SuppressFBWarnings(justification = "generated code")
    public PasswordAdminService.PasswordAdminServiceBuilder emailSelfService(
        Provider<Optional<AdminappPasswordResetService>> emailSelfService) {
      this.emailSelfService = emailSelfService;
      return this;
    }

    @SuppressFBWarnings(justification = "generated code")
    public PasswordAdminService.PasswordAdminServiceBuilder passwordTokenController(
        Provider<PasswordTokenController> passwordTokenController) {
      this.passwordTokenController = passwordTokenController;
      return this;
    }

    @SuppressFBWarnings(justification = "generated code")
    public PasswordAdminService.PasswordAdminServiceBuilder userSessionTokenService(
        Provider<UserSessionTokenService> userSessionTokenService) {
      this.userSessionTokenService = userSessionTokenService;
      return this;
    }

    @SuppressFBWarnings(justification = "generated code")
    public PasswordAdminService.PasswordAdminServiceBuilder userPasswordEventFactory(
        Provider<UserPasswordEventFactory> userPasswordEventFactory) {
      this.userPasswordEventFactory = userPasswordEventFactory;
      return this;
    }

    /**
     * Passes the fields in constructor order. A provider that was never set stays null until a
     * service method resolves it.
     */
    @SuppressFBWarnings(justification = "generated code")
    public PasswordAdminService build() {
      return new PasswordAdminService(
          userStore,
          lockService,
          passwordCommonService,
          signingLogger,
          administrator,
          language,
          emailSelfService,
          passwordTokenController,
          userSessionTokenService,
          userPasswordEventFactory);
    }

    /**
     * Prints the Provider objects themselves, so the values they supply are not resolved or shown.
     */
    @Override
    @SuppressFBWarnings(justification = "generated code")
    public String toString() {
      return "PasswordAdminService.PasswordAdminServiceBuilder(userStore="
          + this.userStore
          + ", lockService="
          + this.lockService
          + ", passwordCommonService="
          + this.passwordCommonService
          + ", signingLogger="
          + this.signingLogger
          + ", administrator="
          + this.administrator
          + ", language="
          + this.language
          + ", emailSelfService="
          + this.emailSelfService
          + ", passwordTokenController="
          + this.passwordTokenController
          + ", userSessionTokenService="
          + this.userSessionTokenService
          + ", userPasswordEventFactory="
          + this.userPasswordEventFactory
          + ")";
    }
  }
}
