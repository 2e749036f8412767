/*
 * Bean Validation constraint for the length of OptionalString values, checked by
 * SizeOptionalStringValidator. The message, groups and payload members are the ones every Jakarta
 * constraint must declare.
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
 * A present, non-null string in the annotated {@link com.taldezo.iam.base.misc.data.OptionalString} must have a length between {@link #min()} and {@link #max()}, both inclusive.
 */
@Documented
@Constraint(validatedBy = SizeOptionalStringValidator.class)
@Target({ElementType.FIELD, ElementType.METHOD, ElementType.PARAMETER, ElementType.ANNOTATION_TYPE})
@Retention(RetentionPolicy.RUNTIME)
public @interface SizeOptionalString {

    // The {min} and {max} placeholders are replaced by the bounds when a violation is reported.
    String message() default "size must be between {min} and {max}";

    Class<?>[] groups() default {};

    Class<? extends Payload>[] payload() default {};

    // With both defaults in place any length passes, so at least one bound must be set for the
    // annotation to restrict anything.
    int min() default 0;

    // Integer.MAX_VALUE leaves the upper end open.
    int max() default Integer.MAX_VALUE;
}
