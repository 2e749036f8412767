/*
 * Checks an optional password against the password policy through the admin password service. It
 * turns the policy result into a field-level validation result under the name password. A null
 * password is accepted without consulting any service; a non-null one requires the service to be
 * configured.
 */
package com.taldezo.iam.admin.application.service.user.validation;

import com.taldezo.iam.admin.application.service.token.password.PasswordAdminService;
import com.taldezo.iam.base.api.domain.model.exception.ServiceConfigurationException;
import com.taldezo.iam.base.api.domain.model.validation.ValidationResult;
import com.taldezo.iam.base.api.domain.model.validation.Validator;
import com.taldezo.iam.common.api.domain.model.password.Password;
import com.taldezo.iam.common.application.service.password.PasswordPolicyValidator;
import com.taldezo.iam.common.application.service.password.command.ValidatePassword;
import com.taldezo.iam.core.misc.authen.PasswordPolicyCheckResult;

import java.util.Optional;

import lombok.AllArgsConstructor;
import lombok.Builder;

@Builder
@AllArgsConstructor
public class UserPasswordValidator implements Validator<Password> {

  private final Optional<PasswordAdminService> passwordService;
  private final PasswordPolicyValidator passwordPolicyValidator;

  @Override
  public ValidationResult validate(Password password) {
    if (password != null && passwordService.isEmpty()) {
      // this is only a safety net for an implementation error, ignore this branch for test coverage
      throw new ServiceConfigurationException(
          "a password service is required to validate a password");
    }

    if (password != null) {
      // The password is checked with no user id, so the policy check is not tied to any existing
      // user.
      final PasswordPolicyCheckResult result =
          passwordService
              .get()
              .validatePassword(
                  ValidatePassword.builder()
                      .userId(Optional.empty())
                      .password(password.getValue())
                      .build());

      return passwordPolicyValidator.validate(result, "password");
    }
    // Reached only for a null password, which counts as valid.
    return ValidationResult.valid();
  }
}
