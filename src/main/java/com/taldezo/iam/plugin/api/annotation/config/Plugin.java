package com.taldezo.iam.plugin.api.annotation.config;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a class as a plugin: a class that can be configured in the configuration file and is
 * instantiated by the plugin framework (it needs a public no-argument constructor).
 */
@Documented
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface Plugin {

	/** The name shown for the plugin; derived from the class name when empty. */
	String displayName() default "";

	/** What the plugin does, shown in the config editor (HTML). */
	String description();

	/** The short type name used in YAML configuration files; derived from the class name when empty. */
	String typeShortName() default "";
}
