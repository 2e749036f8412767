/*
 * Field annotation kept at run time for a single regular-expression property. Beyond the shared
 * display and dependency settings it holds a default pattern, example patterns and matching
 * options. It also declares CaseSensitivitySelector, the enum that RegexListProperty reuses.
 */
package com.taldezo.iam.plugin.api.annotation.property;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * A regular expression property; the field is a java.util.regex.Pattern.
 */
@Documented
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface RegexProperty {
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

	/** How the case sensitivity of the pattern is chosen. */
	enum CaseSensitivitySelector {
		/**
		 * Matching always tells upper from lower case; this is the default choice.
		 */
		CASE_SENSITIVE,
		/**
		 * Matching always ignores case.
		 */
		CASE_INSENSITIVE,
		/** Given by the Boolean property named in caseSensitivityProperty. */
		CONFIGURED_BY_PROPERTY
	}

	/** The pattern used when none is configured; empty for none. */
	String defaultValue() default "";

	/**
	 * Patterns shown as examples; none by default.
	 */
	String[] exampleValues() default {};

	/**
	 * Case sensitive unless set otherwise; with CONFIGURED_BY_PROPERTY, caseSensitivityProperty
	 * must name the Boolean property that decides.
	 */
	CaseSensitivitySelector caseSensitivity() default CaseSensitivitySelector.CASE_SENSITIVE;

	/** The Boolean property that tells whether matching is case-sensitive, for CONFIGURED_BY_PROPERTY. */
	String caseSensitivityProperty() default "";

	/** Whether the pattern must match the whole input (as opposed to a part of it). */
	boolean matchAgainstWholeInput() default true;

	/**
	 * Whether multi-line mode is used; off by default.
	 */
	boolean isMultiLine() default false;

	/**
	 * Whether dot-all mode is used; off by default.
	 */
	boolean useDotAll() default false;
}
