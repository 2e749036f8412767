package com.taldezo.iam.common.api.infrastructure.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Indicates that the {@link com.taldezo.iam.common.api.infrastructure.filter.ResponseDelayContainerRequestFilter} should
 * <em>not</em> be applied to the method with this annotation.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.METHOD})
public @interface DisableResponseDelay
{
}
