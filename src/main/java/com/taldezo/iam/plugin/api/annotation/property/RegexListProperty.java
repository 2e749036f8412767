/*
 * Field annotation kept at run time for a property that holds a list of regular expressions. It
 * has the shared display and dependency settings, default patterns, bounds on the list size and
 * the matching options that RegexProperty also has. Case sensitivity reuses
 * RegexProperty.CaseSensitivitySelector, so both annotations offer the same three choices.
 */
package com.taldezo.iam.plugin.api.annotation.property;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * A list of regular expressions; the field is a List of java.util.regex.Pattern.
 */
@Documented
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface RegexListProperty {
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

	/** The patterns used when none are configured. */
	String[] defaultValue() default {};

	/**
	 * Patterns shown as examples; none by default.
	 */
	String[] exampleElements() default {};

	/**
	 * Fewest patterns allowed; the default 0 permits an empty list.
	 */
	int minElements() default 0;

	/**
	 * Most patterns allowed; Integer.MAX_VALUE by default, so in effect unlimited.
	 */
	int maxElements() default Integer.MAX_VALUE;

	/**
	 * Applies to every pattern in the list; with CONFIGURED_BY_PROPERTY the choice comes from the
	 * property named in caseSensitivityProperty, which must then be set.
	 */
	RegexProperty.CaseSensitivitySelector caseSensitivity() default RegexProperty.CaseSensitivitySelector.CASE_SENSITIVE;

	/** The Boolean property that tells whether matching is case-sensitive, for CONFIGURED_BY_PROPERTY. */
	String caseSensitivityProperty() default "";

	/** Whether a pattern must match the whole input (as opposed to a part of it). */
	boolean matchAgainstWholeInput() default true;

	/**
	 * Whether multi-line mode is used for the patterns; off by default.
	 */
	boolean isMultiLine() default false;

	/**
	 * Whether dot-all mode is used for the patterns; off by default.
	 */
	boolean useDotAll() default false;
}
