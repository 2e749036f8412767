/*
 * Validates a username's format by delegating to the default UsernameValidator and returning its
 * result unchanged; it keeps no state.
 */
package com.taldezo.iam.admin.application.service.user.validation;

import com.taldezo.iam.base.api.domain.model.validation.ValidationResult;
import com.taldezo.iam.base.api.domain.model.validation.Validator;
import com.taldezo.iam.core.domain.model.user.validation.UsernameValidator;

public class UsernameFormatValidator implements Validator<String> {

  @Override
  public ValidationResult validate(String username) {
    return UsernameValidator.defaultValidator().validate(username);
  }
}
