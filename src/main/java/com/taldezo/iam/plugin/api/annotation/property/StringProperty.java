/*
 * Field annotation kept at run time for a single String property. Next to the shared display and
 * dependency settings it restricts values in several ways that can be combined: a fixed set of
 * allowed values, a validation pattern and bounds on the trimmed length. suggestedValues only
 * offers choices without limiting input. The flags control how the value is edited and stored: as
 * a secret, as multi-line text, or with one pair of surrounding quotes removed.
 */
package com.taldezo.iam.plugin.api.annotation.property;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * A String property. Sensitive values (passwords, secrets) are handled as passwords: they are never shown and may be stored scrambled or in an external storage.
 */
@Documented
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface StringProperty {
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

	/** The value used when none is configured; empty for none. */
	String defaultValue() default "";

	/** The only values allowed; empty for any value. */
	String[] allowedValues() default {};

	/** Values offered for selection, while other values are allowed too. */
	String[] suggestedValues() default {};

	/**
	 * Values shown as examples, apart from the suggested values offered for selection; none by
	 * default.
	 */
	String[] exampleValues() default {};

	/** The pattern a configured value must match; empty for any value. */
	String validationRegex() default "";

	/** The minimum length of the trimmed value. */
	int minLength() default 0;

	/** The maximum length of the trimmed value. */
	int maxLength() default Integer.MAX_VALUE;

	/** A password or secret. */
	boolean isSensitive() default false;

	/** Edited in a multi-line text field. */
	boolean isMultiLineText() default false;

	/** Removes one pair of double quotes around the configured value. */
	boolean removeQuotes() default false;
}
