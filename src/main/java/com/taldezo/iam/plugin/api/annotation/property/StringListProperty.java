/*
 * Field annotation kept at run time for a property holding a list of Strings. It has the shared
 * display and dependency settings and default elements. Elements are checked one by one against
 * allowedValues and validationRegex, and the list as a whole against the size bounds and the
 * unique flag.
 */
package com.taldezo.iam.plugin.api.annotation.property;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * A list of Strings.
 */
@Documented
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface StringListProperty {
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

	/** The elements used when none are configured. */
	String[] defaultValue() default {};

	/** The only values allowed as elements; empty for any value. */
	String[] allowedValues() default {};

	/**
	 * Elements shown as examples; none by default.
	 */
	String[] exampleElements() default {};

	/** The pattern every element must match; empty for any value. */
	String validationRegex() default "";

	/**
	 * Fewest elements allowed; the default 0 permits an empty list.
	 */
	int minElements() default 0;

	/**
	 * Most elements allowed; Integer.MAX_VALUE by default, so in effect unlimited.
	 */
	int maxElements() default Integer.MAX_VALUE;

	/** No element may occur twice. */
	boolean unique() default false;
}
