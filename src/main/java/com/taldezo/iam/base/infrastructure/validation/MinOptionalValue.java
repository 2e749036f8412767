/*
 * Bean Validation constraint for OptionalValue numbers, checked by MinOptionalValueValidator. The
 * message, groups and payload members are the ones every Jakarta constraint must declare.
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
 * A present, non-null number in the annotated {@link com.taldezo.iam.base.misc.data.OptionalValue} must be at least {@link #value()}.
 */
@Documented
@Constraint(validatedBy = MinOptionalValueValidator.class)
@Target({ElementType.FIELD, ElementType.METHOD, ElementType.PARAMETER, ElementType.ANNOTATION_TYPE})
@Retention(RetentionPolicy.RUNTIME)
public @interface MinOptionalValue {

    // The {value} placeholder is replaced by the bound when a violation is reported. Example:
    // value 5 gives "must be greater than or equal to 5".
    String message() default "must be greater than or equal to {value}";

    Class<?>[] groups() default {};

    Class<? extends Payload>[] payload() default {};

    // Inclusive lower bound with no default, so every use must give one.
    long value();
}
