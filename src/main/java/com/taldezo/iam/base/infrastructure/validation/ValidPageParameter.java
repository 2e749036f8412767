/*
 * Bean Validation constraint for paging input, checked by PageParameterValidator. The maximum page
 * size is configuration read by that validator, not an annotation member.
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
 * The page limit must lie between 0 and the configured maximum page size, and the offset must not be negative.
 */
@Documented
@Constraint(validatedBy = PageParameterValidator.class)
@Target({ElementType.FIELD, ElementType.METHOD, ElementType.PARAMETER, ElementType.ANNOTATION_TYPE})
@Retention(RetentionPolicy.RUNTIME)
public @interface ValidPageParameter {

    // One fixed message covers both a bad limit and a bad offset.
    String message() default "invalid page parameter";

    Class<?>[] groups() default {};

    Class<? extends Payload>[] payload() default {};
}
