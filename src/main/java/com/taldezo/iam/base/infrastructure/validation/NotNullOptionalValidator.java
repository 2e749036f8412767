/*
 * Rejects an OptionalValue that is present but holds null and lets an absent one pass, so a field
 * left out is treated differently from one explicitly set to null.
 */
package com.taldezo.iam.base.infrastructure.validation;

import com.taldezo.iam.base.misc.data.OptionalValue;

import jakarta.validation.ConstraintValidator;
import jakarta.validation.ConstraintValidatorContext;

public class NotNullOptionalValidator implements ConstraintValidator<NotNullOptionalValue, OptionalValue<?>> {

    @Override
    public void initialize(NotNullOptionalValue constraintAnnotation) {
        // Do nothing.
    }

    @Override
    public boolean isValid(OptionalValue<?> optionalValue, ConstraintValidatorContext context) {
        if (optionalValue.hasValue()) {
            return optionalValue.value() != null;
        }

        return true;
    }
}
