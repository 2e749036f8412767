/*
 * Field annotation kept at run time for a property whose value is another plugin. An unset value
 * can fall back to a default plugin class or to a global plugin named by id, matched against
 * GlobalPluginProperty.id. The value may also vary per configuration context unless
 * supportsContexts is turned off.
 */
package com.taldezo.iam.plugin.api.annotation.property;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * A property whose value is another plugin, assignable to the field's type.
 */
@Documented
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface PluginProperty {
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

	/** The plugin class used (with its defaults) when none is configured; Object.class for none. */
	Class<?> defaultValue() default Object.class;

	/**
	 * Plugin classes shown as examples; none by default.
	 */
	Class<?>[] exampleValues() default {};

	/** The id of a global plugin used when none is configured; empty for none. */
	String globalPluginReference() default "";

	/** Whether the property may have other values in other configuration contexts. */
	boolean supportsContexts() default true;
}
