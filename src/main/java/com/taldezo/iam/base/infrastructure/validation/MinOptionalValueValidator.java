/*
 * Enforces the MinOptionalValue lower bound on an OptionalValue; the bound is read once in
 * initialize and the comparison is inclusive.
 */
package com.taldezo.iam.base.infrastructure.validation;

import com.taldezo.iam.base.misc.data.OptionalValue;

import jakarta.validation.ConstraintValidator;
import jakarta.validation.ConstraintValidatorContext;

public class MinOptionalValueValidator implements ConstraintValidator<MinOptionalValue, OptionalValue<?>> {

    private long min;

    @Override
    public void initialize(MinOptionalValue constraintAnnotation) {
        min = constraintAnnotation.value();
    }

    @Override
    public boolean isValid(OptionalValue<?> optionalValue, ConstraintValidatorContext context) {
        // An absent value or an explicit null passes, leaving those cases to other constraints.
        if (!optionalValue.hasValue() || optionalValue.value() == null) {
            return true;
        }

        // The value must be a Number or a ClassCastException follows. longValue truncates, so with
        // min 3 a value of 3.7 passes and 2.9 fails.
        return ((Number) optionalValue.value()).longValue() >= min;

    }

}
