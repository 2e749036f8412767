/*
 * Pairs a validity flag with a list of errors, built through Lombok's builder. The factories
 * choose the flag and errors, and invalidResult(List) refuses an empty list. mergeWith later
 * rewrites both fields in place, and equality and hash code are generated over both.
 */
package com.taldezo.iam.base.api.domain.model.validation;

import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.Singular;

@AllArgsConstructor(access = AccessLevel.PACKAGE)
@Builder
@EqualsAndHashCode
final class ValidationResultImpl implements ValidationResult {

    @Getter
    @Singular
    private List<ValidatorError> errors;

    private boolean valid;

    static ValidationResultImpl valid() {
        return builder().valid(true)
                .errors(Collections.emptyList())
                .build();
    }

    static ValidationResultImpl invalidResult(ValidatorError error) {
        return builder().valid(false)
                .error(error)
                .build();
    }

    static ValidationResultImpl invalidResult(List<ValidatorError> errors) {
        if (errors.isEmpty()) {
            throw new IllegalArgumentException("errors must not be empty for invalid result");
        }
        return builder().valid(false)
                .errors(errors)
                .build();
    }

    static ValidationResultImpl invalidResult() {
        return builder().valid(false)
                .errors(Collections.emptyList())
                .build();
    }

    @Override
    public boolean isValid() {
        return valid;
    }

    @Override
    public String getFailure() {
        // Error messages are joined with ", ", so two errors with messages "A" and "B" give "A,
        // B"; an invalid result with no errors also gives "".
        return valid ? "" : errors.stream()
                .map(ValidatorError::getMessage)
                .collect(Collectors.joining(", "));
    }

    @Override
    public <T extends ValidationResultType> boolean contains(T validationResultType) {
        if (valid) {
            return false;
        }

        return errors.stream().anyMatch(r -> r.getType().equals(validationResultType));
    }

    @Override
    public String toString() {
        return valid ? "VALID" : "INVALID: " + getFailure();
    }

    @Override
    public ValidationResult mergeWith(ValidationResult validation) {
        // Valid stays true only if both sides are valid, and errors become a new list holding this
        // result's errors followed by the other's.
        this.valid = isValid() && validation.isValid();
        this.errors = Stream.concat(errors.stream(), validation.getErrors().stream())
                .collect(Collectors.toList());
        return this;
    }

    @Override
    public boolean hasError(String field, ValidationResultType type) {
        if (isValid()) {
            return false;
        }
        // A null field throws NullPointerException here once the result is invalid and has at
        // least one error.
        return getErrors().stream().anyMatch(error -> field.equals(error.getField()) && type.equals(error.getType()));
    }
}
