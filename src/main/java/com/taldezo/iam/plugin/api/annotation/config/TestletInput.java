/*
 * Runtime-retained field annotation in which only caption is required; the hint, tooltip and
 * validation pattern default to empty strings and can be left out.
 */
package com.taldezo.iam.plugin.api.annotation.config;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a String field of a testlet whose value the user enters before the test runs.
 */
@Documented
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface TestletInput {

	String caption();

	String hint() default "";

	String tooltip() default "";

	/** The pattern the entered value must match; empty for any value. */
	String validationPattern() default "";
}
