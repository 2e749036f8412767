/*
 * Bean Validation constraint whose check is carried out by EnumValueValidator. The message, groups
 * and payload members are the ones every Jakarta constraint must declare.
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
 * The annotated string, if not null, must be the name of one of the constants of {@link #enumClass()}, ignoring case.
 */
@Documented
@Constraint(validatedBy = EnumValueValidator.class)
@Target({ElementType.FIELD, ElementType.METHOD, ElementType.PARAMETER, ElementType.ANNOTATION_TYPE})
@Retention(RetentionPolicy.RUNTIME)
public @interface EnumValue {

    // Default text reported when a value matches no constant name.
    String message() default "must be one of the values of the enumeration";

    Class<?>[] groups() default {};

    Class<? extends Payload>[] payload() default {};

    // The enumeration whose constant names are the accepted values. It has no default, so every
    // use of the annotation must name one.
    Class<? extends Enum<?>> enumClass();
}
