/*
 * Initialization failure because a class could not be loaded; its message names the class.
 */
package com.taldezo.iam.plugin.api.exception;

/**
 * A plugin class, or a class that a plugin class needs, could not be loaded.
 */
public class PluginClassLoadingException extends InitializeException {

	/**
	 * For class a.b.Foo and a cause with message "missing": "Class could not be loaded: a.b.Foo
	 * (missing)". When the cause or its message is null, the brackets are left out.
	 */
	public PluginClassLoadingException(String className, Throwable cause) {
		super("Class could not be loaded: " + className
				+ (cause == null || cause.getMessage() == null ? "" : " (" + cause.getMessage() + ")"), cause);
	}
}
