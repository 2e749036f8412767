/*
 * Represents why identifying a user from supplied user data failed, as one error kind plus an
 * optional validation result. The static factories are the intended way to build each case. Only
 * the invalid and missing cases carry a validation result; the not-unique and not-found cases
 * leave it empty. Lombok's @NonNull on the components makes construction reject null for either
 * field.
 */
package com.taldezo.iam.flow.shared.domain.model.userdata;

import com.taldezo.iam.base.api.domain.model.validation.GenericError;
import com.taldezo.iam.base.api.domain.model.validation.ValidationResult;
import com.taldezo.iam.base.api.domain.model.validation.ValidatorError;

import java.util.List;
import java.util.Optional;

import lombok.NonNull;

public record IdentificationByUserDataFailure(
    @NonNull IdentificationByUserDataError error,
    @NonNull Optional<ValidationResult> validationResult) {

  public static enum IdentificationByUserDataError {
    USER_DATA_INVALID,
    USER_DATA_NOT_UNIQUE,
    USER_DATA_MISSING,
    USER_DATA_NOT_FOUND;
  }

  /**
   * The comparison is plain enum equality, so passing null returns false rather than throwing.
   */
  public boolean hasError(final IdentificationByUserDataError expectedError) {
    return error().equals(expectedError);
  }

  public static IdentificationByUserDataFailure userDataInvalid(
      final ValidationResult validationResult) {
    return new IdentificationByUserDataFailure(
        IdentificationByUserDataError.USER_DATA_INVALID, Optional.of(validationResult));
  }

  /**
   * Turns each missing item name into a REQUIRED validator error on that name, so ["email",
   * "phone"] yields two errors.
   */
  public static IdentificationByUserDataFailure userDataMissing(
      final List<String> contextDataItemNames) {
    var validatorErrors =
        contextDataItemNames.stream()
            .map(name -> ValidatorError.validatorError(name, GenericError.REQUIRED))
            .toList();
    // An empty name list would otherwise produce an invalid result with no errors, so a single
    // unnamed INVALID_VALUE error is used instead.
    if (contextDataItemNames.isEmpty()) {
      validatorErrors = List.of(ValidatorError.validatorError(GenericError.INVALID_VALUE));
    }
    return new IdentificationByUserDataFailure(
        IdentificationByUserDataError.USER_DATA_MISSING,
        Optional.of(ValidationResult.invalid(validatorErrors)));
  }

  /**
   * No validation detail applies here, so the validation result is left empty.
   */
  public static IdentificationByUserDataFailure userDataNotUnique() {
    return new IdentificationByUserDataFailure(
        IdentificationByUserDataError.USER_DATA_NOT_UNIQUE, Optional.empty());
  }

  public static IdentificationByUserDataFailure userDataNotFound() {
    return new IdentificationByUserDataFailure(
        IdentificationByUserDataError.USER_DATA_NOT_FOUND, Optional.empty());
  }
}
