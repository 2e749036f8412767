/*
 * Turns a flow result into a password-policy validation result. When the result carries password
 * policy violation data, that data is handed to the policy validator; otherwise it counts as
 * valid.
 */
package com.taldezo.iam.flow.shared.infrastructure.mapper;

import com.taldezo.iam.base.api.domain.model.validation.ValidationResult;
import com.taldezo.iam.common.api.domain.model.password.PasswordPolicyViolation;
import com.taldezo.iam.common.application.service.password.PasswordPolicyValidator;
import com.taldezo.iam.flow.api.domain.model.flow.FlowResult;
import com.taldezo.iam.flow.shared.domain.model.password.PasswordPolicyViolationsData;

import java.util.List;

/**
 * Helper class to convert a {@link PasswordPolicyViolationsData} into a {@link
 * ValidationResult}.
 */
public final class PasswordPolicyViolationDataMapper {

  private PasswordPolicyViolationDataMapper() {}

  public static ValidationResult validatePasswordPolicy(
      FlowResult result, String fieldName) {

    // The type check on the raw data comes before the typed lookup below, so the get() there only
    // runs once the data is known to be of this type.
    if (result.data().isPresent()
        && result.data().get() instanceof PasswordPolicyViolationsData) {

      List<PasswordPolicyViolation> violations =
          result
              .data(PasswordPolicyViolationsData.class)
              .get()
              .getViolations();

      return PasswordPolicyValidator.getValidationResultForViolations(violations, fieldName);
    }

    return ValidationResult.valid();
  }
}
