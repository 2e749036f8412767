/*
 * Describes the outcome of a validation as a validity flag plus a list of field errors. Its static
 * factories delegate to the package-private implementation.
 */
package com.taldezo.iam.base.api.domain.model.validation;

import java.util.List;

public interface ValidationResult {

    boolean isValid();

    default boolean isNotValid() {
        return !isValid();
    }

    String getFailure();

    <T extends ValidationResultType> boolean contains(T type);

    List<ValidatorError> getErrors();

    static ValidationResult singleError(String field, ValidationResultType type) {
        return ValidationResultImpl.invalidResult(ValidatorError.validatorError(field, type));
    }

    static ValidationResult valid() {
        return ValidationResultImpl.valid();
    }

    static ValidationResult invalid(List<ValidatorError> errors) {
        return ValidationResultImpl.invalidResult(errors);
    }

    static ValidationResult invalid(ValidatorError error) {
        return ValidationResultImpl.invalidResult(error);
    }

    static ValidationResult invalid(ValidatorError.ValidatorErrorBuilder error) {
        return invalid(error.build());
    }

    /**
     * Yields an invalid result with no errors, whereas invalid(List) rejects an empty list.
     */
    static ValidationResult invalid() {
        return ValidationResultImpl.invalidResult();
    }

    boolean hasError(String field, ValidationResultType type);

    /**
     * The shown implementation modifies and returns the receiver rather than creating a new
     * result.
     */
    ValidationResult mergeWith(ValidationResult validation);

}
