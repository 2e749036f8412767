package com.taldezo.iam.plugin.api.annotation.config;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a static method of a plugin class that validates a whole plugin configuration. It takes
 * the plugin configuration, the configuration environment, the configuration context and the
 * validation environment, and throws a configuration exception when the configuration is wrong.
 */
@Documented
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface ConfigurationValidator {

	/**
	 * The validator checks only the plugin's own values, so it may be skipped for a plugin that was
	 * already validated in another context and has no context-specific values.
	 */
	boolean localOnly() default false;
}
