/*
 * Result of a password change: one of four outcome codes plus any policy violations, built only
 * through the static factories because the constructor is private. changeResultOf converts the
 * core result into this type, and the is-methods test the code.
 */
package com.taldezo.iam.common.domain.model.password;

import com.taldezo.iam.common.api.domain.model.password.PasswordPolicyViolation;

import java.util.List;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.experimental.FieldDefaults;

@Getter
@FieldDefaults(makeFinal = true, level = AccessLevel.PRIVATE)
@AllArgsConstructor(access = AccessLevel.PRIVATE)
public class PasswordChangeResult {

  /**
   * Package-private, so outside callers see the outcome only through the is-methods.
   */
  enum ChangePasswordResultCode {
    SUCCESS,
    OLD_PASSWORD_WRONG,
    DECRYPTION_FAILED,
    POLICY_VIOLATED,
  }

  ChangePasswordResultCode result;
  List<PasswordPolicyViolation> policyViolations;

  public static PasswordChangeResult success() {
    return new PasswordChangeResult(ChangePasswordResultCode.SUCCESS, List.of());
  }

  public static PasswordChangeResult oldPasswordWrong() {
    return new PasswordChangeResult(ChangePasswordResultCode.OLD_PASSWORD_WRONG, List.of());
  }

  public static PasswordChangeResult decryptionFailed() {
    return new PasswordChangeResult(ChangePasswordResultCode.DECRYPTION_FAILED, List.of());
  }

  public static PasswordChangeResult policyViolated(List<PasswordPolicyViolation> violations) {
    // Only this factory carries violations; it stores a copy of the given list, and the others
    // store an empty list.
    return new PasswordChangeResult(ChangePasswordResultCode.POLICY_VIOLATED, List.copyOf(violations));
  }

  /**
   * Checks run in order: a wrong existing password wins even if the policy was also violated, and
   * anything else counts as success.
   */
  public static PasswordChangeResult changeResultOf(
      com.taldezo.iam.core.misc.authen.result.PasswordChangeResult result) {
    if (result.isExistingPasswordWrong()) {
      return PasswordChangeResult.oldPasswordWrong();
    }
    if (result.isPasswordPolicyViolated()) {
      return PasswordChangeResult.policyViolated(result.getPasswordPolicyViolations());
    }

    return PasswordChangeResult.success();

  }

  public boolean isSuccessful() {
    return result == ChangePasswordResultCode.SUCCESS;
  }

  public boolean isOldPasswordWrong() {
    return result == ChangePasswordResultCode.OLD_PASSWORD_WRONG;
  }

  public boolean isDecryptionFailed() {
    return result == ChangePasswordResultCode.DECRYPTION_FAILED;
  }

  public boolean isPolicyViolated() {
    return result == ChangePasswordResultCode.POLICY_VIOLATED;
  }
}
