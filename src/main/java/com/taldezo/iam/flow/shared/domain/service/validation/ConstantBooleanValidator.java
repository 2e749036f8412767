/*
 * Validates that a Boolean equals a fixed expected value, reporting a single INVALID_VALUE error
 * under the configured field name otherwise. getInfo exposes the expected constant as validation
 * info.
 */
package com.taldezo.iam.flow.shared.domain.service.validation;

import com.taldezo.iam.base.api.domain.model.validation.GenericError;
import com.taldezo.iam.base.api.domain.model.validation.ValidationResult;
import com.taldezo.iam.base.api.domain.model.validation.Validator;
import com.taldezo.iam.base.api.domain.model.validation.info.ConstantValueValidationInfo;
import com.taldezo.iam.base.api.domain.model.validation.info.ValidationInfo;

import java.util.List;
import java.util.Objects;

import lombok.AllArgsConstructor;

/**
 * Validator for {@link Boolean} values.
 *
 * <p>Fails if the tested value is <strong>not</strong> the expected value.
 */
@AllArgsConstructor
public final class ConstantBooleanValidator implements Validator<Boolean> {

    private final String fieldName;
    private final boolean expected;

    @Override
    public ValidationResult validate(Boolean input) {
        // A null input throws NullPointerException instead of yielding a validation error.
        Objects.requireNonNull(input);
        // The Boolean is unboxed for the comparison; for example, with expected true, an input of
        // false returns one error for fieldName.
        if (input != expected) {
            return ValidationResult.singleError(fieldName, GenericError.INVALID_VALUE);
        }
        return ValidationResult.valid();
    }

    @Override
    public List<ValidationInfo> getInfo() {
        return List.of(ConstantValueValidationInfo.create(expected));
    }
}
