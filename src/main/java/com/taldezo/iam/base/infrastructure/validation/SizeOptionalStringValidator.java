/*
 * Bean Validation check for OptionalString fields: an absent value or a present null passes, and a
 * present string passes only when its length lies between the annotation's min and max, both
 * bounds inclusive.
 */
package com.taldezo.iam.base.infrastructure.validation;

import com.taldezo.iam.base.misc.data.OptionalString;

import jakarta.validation.ConstraintValidator;
import jakarta.validation.ConstraintValidatorContext;

public class SizeOptionalStringValidator implements ConstraintValidator<SizeOptionalString, OptionalString> {

    private int min;
    private int max;

    @Override
    public void initialize(final SizeOptionalString constraintAnnotation) {
        min = constraintAnnotation.min();
        max = constraintAnnotation.max();
    }

    @Override
    public boolean isValid(final OptionalString optionalValue, final ConstraintValidatorContext context) {
        if (!optionalValue.hasValue()) {
            return true;
        }
        final String value = optionalValue.value();
        if (value == null) {
            return true;
        }
        // Example: with min 2 and max 5, "abc" (length 3) passes, while "" and "abcdef" fail.
        return value.length() >= min && value.length() <= max;
    }
}
