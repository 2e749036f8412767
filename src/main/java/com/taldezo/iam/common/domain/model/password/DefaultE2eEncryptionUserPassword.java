/*
 * Wraps another UserPassword so that each password argument arriving end-to-end encrypted is first
 * decrypted through the PasswordDecryptionService with the held session, then handed as plain
 * Password to the wrapped instance. If decryption yields nothing, each operation returns its own
 * failure value instead of calling the wrapped password. Operations without a password argument,
 * like scheduling an enforced change or saving, pass straight through. The three collaborators are
 * supplied through the Lombok builder.
 */
package com.taldezo.iam.common.domain.model.password;

import com.taldezo.iam.common.api.domain.model.e2ee.E2eEncryptionSession;
import com.taldezo.iam.common.api.domain.model.password.Password;
import com.taldezo.iam.common.domain.model.password.policy.UserPasswordPolicy;
import com.taldezo.iam.common.domain.model.password.reset.PasswordResetResult;
import com.taldezo.iam.common.domain.service.e2ee.PasswordDecryptionService;
import com.taldezo.iam.core.misc.authen.PasswordPolicyCheckResult;
import com.taldezo.iam.core.misc.impl.authen.PasswordPolicyCheckResultImpl;
import com.taldezo.iam.elog.api.ELogger;
import com.taldezo.iam.elog.api.ELoggerFactory;

import java.util.Date;
import java.util.Optional;

import lombok.Builder;

/**
 * User password that is end-to-end encrypted. Password is decrypted before passing the information to the internal
 * User Password to complete the given operation.
 */
@Builder
public class DefaultE2eEncryptionUserPassword implements UserPassword {


  private static final ELogger LOG = ELoggerFactory.getLogger(DefaultE2eEncryptionUserPassword.class);

  private static final String PASSWORD_NOT_DECRYPTABLE_ERROR_MSG = "The provided password could not be decrypted. "
      + "Make sure that the format of the password is as expected by the configured password decryption "
      + "configuration and it was encrypted using the encryption information returned by the flow step.";

  /**
   * Receives every decrypted password and every pass-through call; all real checking, storing and
   * policy work happens here.
   */
  private final UserPassword internalUserPassword;
  /**
   * Passed with each password to the decryption service, so all decryptions of one instance use
   * the same session.
   */
  private final E2eEncryptionSession e2eEncryptionSession;
  private final PasswordDecryptionService decryptionService;

  @Override
  public UserPasswordCheckResult checkPassword(Password password) {

    // An empty Optional from the decryption service is the only failure signal handled here.
    var decryptedPassword = decryptPassword(password);
    if (decryptedPassword.isEmpty()) {
      LOG.debug("Could not end-to-end-decrypt user password.");
      // Reports passwordCheckPerformed false because the wrapped check is skipped, letting callers
      // tell an undecryptable input apart from a wrong password.
      return UserPasswordCheckResult.builder()
          .success(false)
          .passwordCheckPerformed(false)
          .passwordCheckFailure(PasswordCheckFailure.DECRYPTION_FAILED)
          .build();
    }

    return internalUserPassword.checkPassword(decryptedPassword.get());
  }

  /**
   * Both reset operations share the same early exit: on failed decryption the wrapped password is
   * not touched.
   */
  @Override
  public PasswordResetResult setPassword(Password password) {

    var decryptedPassword = decryptPassword(password);
    if (decryptedPassword.isEmpty()) {
      return PasswordResetResult.decryptionFailed();
    }
    return internalUserPassword.setPassword(decryptedPassword.get());

  }

  @Override
  public PasswordResetResult replacePassword(Password password) {

    var decryptedPassword = decryptPassword(password);
    if (decryptedPassword.isEmpty()) {
      return PasswordResetResult.decryptionFailed();
    }
    return internalUserPassword.replacePassword(decryptedPassword.get());
  }

  @Override
  public void setNextEnforcedPasswordChange(Date date) {
    internalUserPassword.setNextEnforcedPasswordChange(date);
  }

  @Override
  public PasswordChangeResult changePassword(
      Password oldPassword, Password newPassword, UserPasswordPolicy policy) {

    // The old password is decrypted first; if it fails, the new one is not decrypted at all.
    Optional<Password> oldDecryptedPassword = decryptPassword(oldPassword);
    if (oldDecryptedPassword.isEmpty()) {
      LOG.debug("Could not end-to-end-decrypt the old user password.");
      return PasswordChangeResult.decryptionFailed();
    }

    var newDecryptedPassword = decryptPassword(newPassword);
    if (newDecryptedPassword.isEmpty()) {
      LOG.info("Could not end-to-end-decrypt the new user password.");
      return PasswordChangeResult.decryptionFailed();
    }

    // The policy is forwarded unchanged, so enforcement is left to the wrapped password.
    return internalUserPassword.changePassword(
        oldDecryptedPassword.get(), newDecryptedPassword.get(), policy);
  }

  @Override
  public PasswordPolicyCheckResult checkPolicy(
      Password password, UserPasswordPolicy policy) {

    var decryptedPassword = decryptPassword(password);
    if (decryptedPassword.isEmpty()) {
      LOG.debug("Skipping policy check since password cannot be decrypted.");
      // Returns a freshly built result without consulting the policy.
      return new PasswordPolicyCheckResultImpl();
    }
    return internalUserPassword.checkPolicy(decryptedPassword.get(), policy);
  }

  @Override
  public boolean save() {
    return internalUserPassword.save();
  }

  /**
   * Single point where the session is paired with the input, used by every password-taking method.
   */
  private Optional<Password> decryptPassword(Password password) {
    return decryptionService.decryptPassword(password, e2eEncryptionSession);
  }


}
