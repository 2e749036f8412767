/*
 * Field annotation kept at run time for a property that maps Strings to plugins. It has the shared
 * display and dependency settings plus bounds on the number of entries.
 */
package com.taldezo.iam.plugin.api.annotation.property;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * A property whose value is a map from Strings to plugins; the field is a Map.
 */
@Documented
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface PluginMapProperty {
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

	/**
	 * Fewest entries allowed; the default 0 permits an empty map.
	 */
	int minElements() default 0;

	/**
	 * Most entries allowed; Integer.MAX_VALUE by default, so in effect unlimited.
	 */
	int maxElements() default Integer.MAX_VALUE;
}
