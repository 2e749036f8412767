package com.taldezo.iam.common.api.infrastructure.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a resource as exempted from the system availability check. This check will prevent any modifying operations
 * as long as the system is in maintenance mode.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.METHOD, ElementType.TYPE})
public @interface DisableSystemAvailabilityCheck {
}
