/*
 * Retained at runtime so the framework can read the note by reflection; both elements have
 * defaults, so a bare @DeprecatedPlugin is valid.
 */
package com.taldezo.iam.plugin.api.annotation.config;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a plugin as deprecated; the config editor shows the description and the replacement.
 */
@Documented
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface DeprecatedPlugin {

	/**
	 * Empty by default, meaning no description is given.
	 */
	String description() default "";

	/** The plugin to use instead; Object.class for none. */
	Class<?> useInstead() default Object.class;
}
