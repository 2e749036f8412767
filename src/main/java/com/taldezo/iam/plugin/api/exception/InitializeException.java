/*
 * Checked exception for failures while plugins or the plugin framework are being initialized;
 * ConfigurationException and PluginClassLoadingException extend it.
 */
package com.taldezo.iam.plugin.api.exception;

/**
 * A plugin or the plugin framework could not be initialized.
 */
public class InitializeException extends Exception {

	/**
	 * Message only, no cause.
	 */
	public InitializeException(String message) {
		super(message);
	}

	/**
	 * Message and underlying cause.
	 */
	public InitializeException(String message, Throwable cause) {
		super(message, cause);
	}

	/**
	 * Per Throwable(Throwable), the message becomes cause.toString(), or null when the cause is
	 * null.
	 */
	public InitializeException(Throwable cause) {
		super(cause);
	}
}
