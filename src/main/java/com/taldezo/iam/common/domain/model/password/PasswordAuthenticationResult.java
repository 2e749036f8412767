/*
 * Immutable outcome of a password authentication: whether the password matched, whether a check
 * actually ran, an optional failure reason, optional validity information, policy violations and
 * roles from the check. Instances come from the private builder constructor, either directly or
 * through the factories for wrong and correct passwords. The constructor replaces null Optionals
 * with empty ones and rejects a correct password that carries a failure reason. Query methods
 * derive booleans from the optional fields, yielding false when a value is absent.
 */
package com.taldezo.iam.common.domain.model.password;

import com.taldezo.iam.common.api.domain.model.password.PasswordPolicyViolation;
import com.taldezo.iam.common.api.domain.model.role.Role;
import com.taldezo.iam.core.misc.authen.PasswordPolicyCheckResult;
import com.google.common.collect.ImmutableList;

import java.util.List;
import java.util.Optional;
import java.util.Set;

import lombok.AccessLevel;
import lombok.Builder;
import lombok.Getter;
import lombok.NonNull;
import lombok.Singular;
import lombok.Value;

import org.apache.commons.lang3.Validate;

@Value
public class PasswordAuthenticationResult {

  boolean passwordCorrect;
  Set<Role> passwordCheckRoles;
  boolean passwordCheckPerformed;
  /**
   * Kept private; callers read it only through isPasswordChangeEnforced and isPasswordExpired.
   */
  @Getter(AccessLevel.PRIVATE)
  Optional<PasswordValidity> passwordValidity;
  List<PasswordPolicyViolation> passwordPolicyViolations;
  Optional<PasswordCheckFailure> passwordCheckFailure;

  @Builder
  private PasswordAuthenticationResult(@NonNull Boolean passwordCorrect, Optional<PasswordValidity> passwordValidity,
      @Singular List<PasswordPolicyViolation> passwordPolicyViolations,
      Optional<PasswordCheckFailure> passwordCheckFailure, @Singular Set<Role> passwordCheckRoles,
      @NonNull Boolean passwordCheckPerformed) {
    this.passwordCorrect = passwordCorrect;
    // Null-to-empty mapping lets the query methods below call map and isPresent without null
    // checks.
    this.passwordValidity = passwordValidity != null ? passwordValidity : Optional.empty();
    this.passwordPolicyViolations = passwordPolicyViolations;
    this.passwordCheckFailure = passwordCheckFailure != null ? passwordCheckFailure : Optional.empty();
    this.passwordCheckRoles = passwordCheckRoles;
    this.passwordCheckPerformed = passwordCheckPerformed;
    // a correct password never carries a failure reason
    Validate.isTrue(!passwordCorrect || !this.passwordCheckFailure.isPresent(),
        "Password check failure must not be present if password is correct");
  }

  public boolean isPasswordChangeEnforced() {
    // Empty validity gives false; a validity whose isChangeRequired is true gives true.
    return passwordValidity.map(PasswordValidity::isChangeRequired).orElse(false);
  }

  public boolean isPasswordExpired() {
    return passwordValidity.map(PasswordValidity::isPasswordExpired).orElse(false);
  }

  public boolean hasPasswordPolicyViolations() {
    return !passwordPolicyViolations.isEmpty();
  }

  public List<PasswordPolicyViolation> getPasswordPolicyViolations() {
    // Returns a copy, so callers cannot modify the held list.
    return ImmutableList.copyOf(passwordPolicyViolations);
  }

  /**
   * Sets only the mandatory flags and the failure reason, leaving roles, violations and validity
   * empty.
   */
  public static PasswordAuthenticationResult passwordWrong(boolean passwordCheckPerformed,
      Optional<PasswordCheckFailure> passwordCheckFailure) {
    return PasswordAuthenticationResult.builder()
        .passwordCorrect(false)
        .passwordCheckPerformed(passwordCheckPerformed)
        .passwordCheckFailure(passwordCheckFailure)
        .build();
  }

  public boolean isUserLocked() {
    // For example, a failure of USER_INVALID makes this false and isUserInvalid true.
    return passwordCheckFailure.isPresent() && (passwordCheckFailure.get() == PasswordCheckFailure.USER_LOCKED);
  }

  public boolean isUserInvalid() {
    return passwordCheckFailure.isPresent() && (passwordCheckFailure.get() == PasswordCheckFailure.USER_INVALID);
  }

  public boolean isFailedDecrpytion() {
    return passwordCheckFailure.isPresent() && (passwordCheckFailure.get() == PasswordCheckFailure.DECRYPTION_FAILED);
  }

  /**
   * Returns a builder rather than a result, so callers can add validity, violations or roles
   * before build().
   */
  public static PasswordAuthenticationResultBuilder passwordCorrect() {
    return PasswordAuthenticationResult.builder().passwordCheckPerformed(true).passwordCorrect(true);
  }

  public static PasswordAuthenticationResult passwordCorrectWith(Optional<PasswordValidity> validity, PasswordPolicyCheckResult policyViolations,
                                                                 Set<Role> roles) {

    return passwordCorrect()
        .passwordValidity(validity)
        .passwordPolicyViolations(policyViolations.getViolations())
        .passwordCheckRoles(roles)
        .passwordCheckPerformed(true)
        .build();
  }

}
