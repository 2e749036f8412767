/*
 * Runtime-retained field annotation for a double property. It has the display and requirement
 * elements shared with the other property annotations, plus a default value, bounds and example
 * values.
 */
package com.taldezo.iam.plugin.api.annotation.property;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * A Double property.
 */
@Documented
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface DoubleProperty {
	/** The name shown for the property; derived from the field name when empty. */
	String displayName() default "";

	/** What the property does, shown in the config editor (HTML). */
	String description();

	/** Whether the property may be left unconfigured. */
	boolean optional();

	/** The name of a property that must be configured when this one is not; empty for none. */
	String mandatoryUnless() default "";

	/** The names of properties that must not be configured together with this one. */
	String[] notCombinableWith() default {};

	/** The value used when none is configured; NaN for none. */
	double defaultValue() default Double.NaN;

	/**
	 * -Double.MAX_VALUE, not Double.MIN_VALUE, is the most negative finite double, since MIN_VALUE
	 * is the smallest positive one; with this default and maxValue below, the range covers every
	 * finite value.
	 */
	double minValue() default -Double.MAX_VALUE;

	double maxValue() default Double.MAX_VALUE;

	/**
	 * Empty by default, so no example values are given unless set.
	 */
	double[] exampleValues() default {};
}
