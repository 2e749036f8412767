/*
 * Bean Validation constraint checked by NotNullOptionalValidator. It separates a field that was
 * left out from one that was explicitly set to null.
 */
package com.taldezo.iam.base.infrastructure.validation;

import jakarta.validation.Constraint;
import jakarta.validation.Payload;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * A present {@link com.taldezo.iam.base.misc.data.OptionalValue} must not hold {@code null}; an absent one is valid.
 */
@Documented
@Constraint(validatedBy = NotNullOptionalValidator.class)
@Target({ElementType.FIELD, ElementType.METHOD, ElementType.PARAMETER, ElementType.ANNOTATION_TYPE})
@Retention(RetentionPolicy.RUNTIME)
public @interface NotNullOptionalValue {

    // Default text reported for a present OptionalValue holding null.
    String message() default "must not be null";

    Class<?>[] groups() default {};

    Class<? extends Payload>[] payload() default {};
}
