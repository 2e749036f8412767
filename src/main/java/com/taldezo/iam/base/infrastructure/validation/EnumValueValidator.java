package com.taldezo.iam.base.infrastructure.validation;

import jakarta.validation.ConstraintValidator;
import jakarta.validation.ConstraintValidatorContext;

/**
 * Checks if a string representing an enum value is one of the enums values (ignoring case).
 */
public class EnumValueValidator implements ConstraintValidator<EnumValue, String> {

    private EnumValue annotation;

    @Override
    public void initialize(EnumValue anAnnotation) {
        annotation = anAnnotation;
    }

    @Override
    public boolean isValid(String valueForValidation, ConstraintValidatorContext constraintValidatorContext) {
        if (valueForValidation == null) {
            // leave null check to other constraints
            return true;
        }
        @SuppressWarnings("unchecked")
        Class<? extends Enum<?>> enumClass = annotation.enumClass();
        // getEnumConstants returns null for a class that is not an enum, and then every non-null
        // value is rejected.
        Enum<?>[] enumValues = enumClass.getEnumConstants();
        if (enumValues != null) {
            for (Enum<?> enumValue : enumValues) {
                // The match is against name(), ignoring case; "active" matches ACTIVE. toString()
                // is not consulted.
                if (valueForValidation.equalsIgnoreCase(enumValue.name())) {
                    return true;
                }
            }
        }
        return false;
    }

}
