/*
 * Rejects a username already held by a user in the UserStore, reporting NOT_UNIQUE on the username
 * field.
 */
package com.taldezo.iam.admin.application.service.user.validation;

import com.taldezo.iam.base.api.domain.model.validation.GenericError;
import com.taldezo.iam.base.api.domain.model.validation.ValidationResult;
import com.taldezo.iam.base.api.domain.model.validation.Validator;
import com.taldezo.iam.common.api.domain.model.store.user.UserStore;

import lombok.RequiredArgsConstructor;

@RequiredArgsConstructor
public class UsernameUniquenessValidator implements Validator<String> {

  private final UserStore userStore;

  @Override
  public ValidationResult validate(String username) {
    // No user is excluded from the lookup, so any existing match by identity fails the check.
    if (userStore.findByIdentity(username).isPresent()) {
      return ValidationResult.singleError("username", GenericError.NOT_UNIQUE);
    }
    return ValidationResult.valid();
  }
}
