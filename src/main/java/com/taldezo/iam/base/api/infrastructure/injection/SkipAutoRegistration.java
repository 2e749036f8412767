package com.taldezo.iam.base.api.infrastructure.injection;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Mark a class with this annotation to skip auto-registration into injection container.
 */
@Documented
@Retention(RetentionPolicy.RUNTIME)
@Target(value = {ElementType.TYPE})
public @interface SkipAutoRegistration {

    // Kept at runtime so it can be read by reflection; giving a value is optional.
    String value() default "";

}
